package com.example.numberplace

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier

import com.example.numberplace.ui.theme.NumberPlaceTheme

/**
 * [MainActivity] 数独アプリの画面を表示するアクティビティ
 */
class MainActivity : ComponentActivity() {
  /**
   * enableEdgeToEdge runs before setContent so the first frame already draws behind the system
   * bars.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent {
      NumberPlaceTheme {
        // Scaffold supplies innerPadding for those bars; SudokuApp must apply it or content sits
        // under them.
        Scaffold(modifier=Modifier.fillMaxSize()){ innerPadding ->
          SudokuApp(modifier=Modifier.padding(innerPadding))
        }
      }
    }
  }
}
