#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after maven-dependency-plugin copied the androidx libraries to
# target/libs. Puts their classes on the classpath (target/classes for the app's, test-classes for
# the tests'), then has Debian's aapt build the app's resource apk and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar gen && mkdir -p aar gen classes test-classes
res=() packages=()
for set in main test; do
  out=classes; [ $set = test ] && out=test-classes
  for lib in libs/$set/*; do
    name=$set-$(basename "${lib%.*}")
    case $lib in
      *.jar) unzip -qo "$lib" -d $out ;;
      *.aar)
        unzip -qo "$lib" -d aar/$name
        unzip -qo aar/$name/classes.jar -d $out
        [ $set = main ] || continue
        # aapt v1 knows neither the <id name=""/> shorthand nor the API 31 attr android:lStar.
        find aar/$name/res -name '*.xml' -path '*values*' -exec sed -i \
          -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
          -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} + 2>/dev/null || true
        [ -d aar/$name/res ] && res+=(-S aar/$name/res)
        [ -s aar/$name/R.txt ] && packages+=("$(grep -o 'package="[^"]*"' aar/$name/AndroidManifest.xml | cut -d'"' -f2)")
        ;;
    esac
  done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
