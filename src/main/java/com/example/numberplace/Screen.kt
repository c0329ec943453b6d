/*
 * Names the three screens SudokuApp switches between through currentScreen.
 */
package com.example.numberplace

enum class Screen {
  Title, Game, Congratulation,
}
