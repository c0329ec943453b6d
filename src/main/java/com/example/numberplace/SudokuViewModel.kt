/*
 * Holds a sudoku game's state for Compose: current screen, chosen level, grid, given cells,
 * selection, solved flag, and per-level clear counts stored in SharedPreferences. startGame builds
 * a puzzle from a fixed solved grid by relabelling digits, shuffling rows and columns inside their
 * bands, then blanking cells. onNumberInput writes into a copied grid and checkSolved validates
 * every row, column and box. A first solve raises and saves the count for selectedLevel, which
 * goToTitle reads to pick the congratulation screen.
 */
package com.example.numberplace

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

class SudokuViewModel(application: Application) : AndroidViewModel(application) {

    private val sharedPreferences: SharedPreferences = application.getSharedPreferences("sudoku_prefs", Context.MODE_PRIVATE)

    var currentScreen by mutableStateOf(Screen.Title)
        private set
    
    var selectedLevel by mutableStateOf(1)
        private set
    
    /**
     * Index 0 is unused; indices 1..10 hold counts for each level under keys
     * "clear_count_<level>". The array is replaced rather than edited so the state change is
     * observed.
     */
    var clearCounts: IntArray by mutableStateOf(IntArray(11))
        private set

    private val solvedGridBase = arrayOf(
        intArrayOf(5, 3, 4, 6, 7, 8, 9, 1, 2),
        intArrayOf(6, 7, 2, 1, 9, 5, 3, 4, 8),
        intArrayOf(1, 9, 8, 3, 4, 2, 5, 6, 7),
        intArrayOf(8, 5, 9, 7, 6, 1, 4, 2, 3),
        intArrayOf(4, 2, 6, 8, 5, 3, 7, 9, 1),
        intArrayOf(7, 1, 3, 9, 2, 4, 8, 5, 6),
        intArrayOf(9, 6, 1, 5, 3, 7, 2, 8, 4),
        intArrayOf(2, 8, 7, 4, 1, 9, 6, 3, 5),
        intArrayOf(3, 4, 5, 2, 8, 6, 1, 7, 9)
    )

    var grid by mutableStateOf(Array(9) { IntArray(9) })
        private set
    var fixedCells by mutableStateOf(Array(9) { BooleanArray(9) })
        private set
    var selectedCell by mutableStateOf<Pair<Int, Int>?>(null)
        private set
    var isSolved by mutableStateOf(false)
        private set

    init {
        loadClearCounts()
    }

    private fun loadClearCounts() {
        val counts = IntArray(11)
        for (i in 1..10) {
            // A level with no stored key reads as 0.
            counts[i] = sharedPreferences.getInt("clear_count_$i", 0)
        }
        clearCounts = counts
    }

    private fun saveClearCount(level: Int, count: Int) {
        sharedPreferences.edit().putInt("clear_count_$level", count).apply()
    }

    fun finalizeReset() {
        // clear() removes every key in the "sudoku_prefs" file, not only the clear counts.
        sharedPreferences.edit().clear().apply()
        clearCounts = IntArray(11)
        currentScreen = Screen.Title
    }

    fun setLevel(level: Int) {
        selectedLevel = level
    }

    fun startGame() {
        generateProblem(selectedLevel)
        selectedCell = null
        isSolved = false
        currentScreen = Screen.Game
    }

    private fun generateProblem(level: Int) {
        // Relabel the digits and shuffle rows/columns within each band so the grid stays valid
        val base = Array(9) { solvedGridBase[it].clone() }
        val digitMapping = (1..9).shuffled()
        // A base value v becomes digitMapping[v - 1].
        for (r in 0..8) { for (c in 0..8) { base[r][c] = digitMapping[base[r][c] - 1] } }
        for (i in 0..2) {
            val indices = (0..2).shuffled()
            // Rows move only within their band of three, so each 3x3 box keeps the same set of
            // digits.
            val rows = (i * 3 until (i + 1) * 3).map { base[it] }
            for (j in 0..2) { base[i * 3 + j] = rows[indices[j]] }
        }
        for (i in 0..2) {
            val indices = (0..2).shuffled()
            for (j in 0..8) {
                // slice copies the three values before they are written back, so every position
                // reads the original order.
                val subCols = base[j].slice(i * 3 until (i + 1) * 3)
                for (k in 0..2) { base[j][i * 3 + k] = subCols[indices[k]] }
            }
        }
        // Number of given clues: 17 on the hardest level, otherwise fewer as the level rises
        val cellsToRemove = 81 - (if (level == 10) 17 else 55 - (level * 4))
        // Taking the first cellsToRemove entries of a shuffled 0..80 list blanks distinct cells;
        // index 40 maps to row 4, column 4.
        val cells = (0..80).shuffled()
        for (i in 0 until cellsToRemove) {
            base[cells[i] / 9][cells[i] % 9] = 0
        }
        grid = base
        // Every cell still non-zero becomes a given that onNumberInput refuses to overwrite.
        fixedCells = Array(9) { r -> BooleanArray(9) { c -> grid[r][c] != 0 } }
    }

    fun goToTitle() {
        // The congratulation screen appears only when leaving level 10 once its count reaches 100.
        if (selectedLevel == 10 && clearCounts[10] >= 100) {
            currentScreen = Screen.Congratulation
        } else {
            currentScreen = Screen.Title
        }
    }

    fun onCellSelected(row: Int, col: Int) { selectedCell = row to col }

    fun onNumberInput(number: Int) {
        val (r, c) = selectedCell ?: return
        if (isSolved || fixedCells[r][c]) return
        // Rows are copied so the grid state gets a new reference and recomposes.
        val newGrid = Array(9) { grid[it].clone() }
        newGrid[r][c] = number
        grid = newGrid
        checkSolved()
    }

    private fun checkSolved() {
        for (r in 0..8) { for (c in 0..8) { if (grid[r][c] == 0) { isSolved = false; return } } }
        for (i in 0..8) {
            if (!isValidSet(grid[i])) { isSolved = false; return }
            val col = IntArray(9) { grid[it][i] }
            if (!isValidSet(col)) { isSolved = false; return }
        }
        for (i in 0..8 step 3) {
            for (j in 0..8 step 3) {
                val block = mutableListOf<Int>()
                for (r in i until i + 3) { for (c in j until j + 3) { block.add(grid[r][c]) } }
                if (!isValidSet(block.toIntArray())) { isSolved = false; return }
            }
        }
        // This guard and onNumberInput's early return on isSolved keep a solve from being counted
        // twice.
        if (!isSolved) {
            isSolved = true
            val newCounts = clearCounts.clone()
            newCounts[selectedLevel]++
            clearCounts = newCounts
            saveClearCount(selectedLevel, newCounts[selectedLevel])
        }
    }

    private fun isValidSet(set: IntArray): Boolean {
        // Rejects 0, values outside 1..9 and repeats, so only nine distinct digits 1..9 pass.
        val present = BooleanArray(10); for (num in set) { if (num < 1 || num > 9 || present[num]) return false; present[num] = true }; return true
    }
}
