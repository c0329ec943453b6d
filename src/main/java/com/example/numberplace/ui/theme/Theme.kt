package com.example.numberplace.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's theme: Material 3's default colour scheme, typography and shapes around [content].
 */
@Composable
fun NumberPlaceTheme(content: @Composable () -> Unit) {
  // Only content is passed, so every other theme parameter keeps its default.
  MaterialTheme(content = content)
}
