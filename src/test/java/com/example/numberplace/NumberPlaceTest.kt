/*
 * Robolectric UI tests that start MainActivity through ActivityScenario and drive it with the
 * Compose test rule, covering the title screen, level unlocking, puzzle givens, pad input, clears
 * and the master stage. Each test runs inside launch, which seeds clear counts in
 * SharedPreferences, starts the activity and stores its SudokuViewModel in model for the helpers
 * to read. The solution and fill helpers compute a completion of the current grid by backtracking.
 * Tests then enter it either by clicking cells and pad buttons or by calling the view model
 * directly.
 */
package com.example.numberplace

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Every test runs on the same 420dp by 1000dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1000dp")
class NumberPlaceTest {
    /**
     * The rule is empty because ActivityScenario in launch starts the activity; the rule only
     * finds and clicks whatever that activity composes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Set in launch's onActivity callback, so helpers that read it work only inside a launch
     * block.
     */
    private lateinit var model: SudokuViewModel

    /**
     * The app writes clear counts here, as solvingShowsClearAndSavesCount checks under the key
     * clear_count_1.
     */
    private fun prefs() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("sudoku_prefs", Context.MODE_PRIVATE)

    /** Saves [counts] (level to clears) the way an earlier run would have, then starts the app. */
    private fun launch(vararg counts: Pair<Int, Int>, test: (ActivityScenario<MainActivity>) -> Unit) {
        // A device process has one Application, which AndroidViewModelFactory keeps; Robolectric
        // gives each test its own, so the factory kept from an earlier test is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // commit writes synchronously, so the seeded counts are stored before the activity starts
        // and reads them.
        prefs().edit().apply { counts.forEach { (level, n) -> putInt("clear_count_$level", n) } }.commit()
        // use closes the scenario after the test body, so a second launch in the same test gets a
        // new activity that reads the saved preferences.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { model = ViewModelProvider(it)[SudokuViewModel::class.java] }
            test(scenario)
        }
    }

    /**
     * When the same text shows more than once, the last matching node in the tree is clicked; the
     * tests rely on the wanted button being that one.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    /**
     * Skips one clickable node ahead of the grid and assumes the 81 cells follow in row-major
     * order, so cell(2, 3) is node 1 + 18 + 3 = 22.
     */
    private fun cell(r: Int, c: Int) = rule.onAllNodes(hasClickAction())[1 + r * 9 + c]
    /**
     * Counts non-zero cells, which right after a start is the number of givens.
     */
    private fun givens() = model.grid.sumOf { row -> row.count { it != 0 } }

    /** A completion of the current grid, found by backtracking; each row, column and box holds 1 to 9. */
    private fun solution(): Array<IntArray> = Array(9) { model.grid[it].clone() }.also { g ->
        assertTrue(fill(g))
        for (i in 0..8) {
            // For each i, unit three is box i: i = 5 starts at row 5 / 3 * 3 = 3 and column 5 % 3
            // * 3 = 6, and each offset it adds it / 3 rows and it % 3 columns.
            val units = listOf(g[i].toList(), g.map { it[i] }, (0..8).map { g[i / 3 * 3 + it / 3][i % 3 * 3 + it % 3] })
            assertTrue(units.all { it.toSet() == (1..9).toSet() })
        }
    }

    /**
     * Fills g in place; it returns true once no zero remains, or false if no digit fits the first
     * empty cell found in row-major order.
     */
    private fun fill(g: Array<IntArray>): Boolean {
        val i = (0 until 81).firstOrNull { g[it / 9][it % 9] == 0 } ?: return true
        val r = i / 9; val c = i % 9
        for (d in 1..9) {
            // A digit is skipped if row r, column c or the box already holds it; for r = 4, c = 7
            // the box starts at (3, 6).
            if ((0..8).any { g[r][it] == d || g[it][c] == d || g[r / 3 * 3 + it / 3][c / 3 * 3 + it % 3] == d }) continue
            g[r][c] = d
            if (fill(g)) return true
        }
        // The loop leaves the last digit it tried in the cell, so the cell is reset to let the
        // caller try its next digit on an unchanged grid.
        g[r][c] = 0
        return false
    }

    /**
     * Bypasses the UI, entering each missing digit through onCellSelected and onNumberInput.
     */
    private fun solveInModel() {
        val s = solution()
        for (r in 0..8) for (c in 0..8) if (model.grid[r][c] == 0) { model.onCellSelected(r, c); model.onNumberInput(s[r][c]) }
    }

    @Test fun startShowsTitleScreen() = launch {
        rule.onNodeWithText("Number Place").assertExists()
        rule.onNodeWithText("Select Level to Start").assertExists()
    }

    @Test fun appAppliesScaffoldPaddingToScreens() = launch { s ->
        s.onActivity { it.setContent { SudokuApp(Modifier.padding(top = 100.dp)) } }
        click("1")
        assertTrue(rule.onNodeWithText("Back").getUnclippedBoundsInRoot().top >= 100.dp)
    }

    /**
     * Level 1 has 10 clears and level 2 only 9, so level 2 opens, level 3 stays locked and 7 lock
     * icons remain.
     */
    @Test fun titleUnlocksLevelAfterTenClearsOfThePrevious() = launch(1 to 10, 2 to 9) {
        rule.onNodeWithText("10/10").assertExists()
        rule.onNodeWithText("9/10").assertExists()
        rule.onAllNodesWithContentDescription("Locked").assertCountEquals(7)
        click("3")
        rule.onNodeWithText("Select Level to Start").assertExists()
        click("2")
        rule.onNodeWithText("Back").assertExists()
        assertEquals(2, model.selectedLevel)
    }

    @Test fun tappingLevelStartsValidPuzzleWithFixedGivens() = launch {
        click("1")
        rule.onNodeWithText("Back").assertExists()
        assertEquals(51, givens())
        solution()
    }

    @Test fun everyLevelGivesItsClueCountAsFixedCells() = launch {
        for (level in 1..10) {
            model.setLevel(level)
            model.startGame()
            // For example level 3 gives 43 clues, level 9 gives 19, and level 10 gives 17.
            assertEquals(if (level == 10) 17 else 55 - 4 * level, givens())
            for (r in 0..8) assertArrayEquals(BooleanArray(9) { model.grid[r][it] != 0 }, model.fixedCells[r])
            solution()
        }
    }

    @Test fun padWritesAndDeletesInSelectedCell() = launch {
        click("1")
        val i = (0 until 81).first { model.grid[it / 9][it % 9] == 0 }
        cell(i / 9, i % 9).performClick()
        assertEquals(i / 9 to i % 9, model.selectedCell)
        click("5")
        assertEquals(5, model.grid[i / 9][i % 9])
        click("Del")
        assertEquals(0, model.grid[i / 9][i % 9])
    }

    @Test fun inputIsRefusedWithoutSelectionOnGivensAndOnSolvedBoard() = launch {
        click("1")
        // The checks compare references, so they pass only while the model keeps this same grid
        // object.
        val before = model.grid
        click("5")
        assertTrue(before === model.grid)
        val given = (0 until 81).first { model.fixedCells[it / 9][it % 9] }
        model.onCellSelected(given / 9, given % 9)
        model.onNumberInput(0)
        assertTrue(before === model.grid)
        solveInModel()
        val solved = model.grid
        val empty = (0 until 81).first { !model.fixedCells[it / 9][it % 9] }
        model.onCellSelected(empty / 9, empty % 9)
        model.onNumberInput(0)
        assertTrue(solved === model.grid)
        // Solving through the view model alone still records one clear for level 1.
        assertEquals(1, model.clearCounts[1])
    }

    @Test fun solvingShowsClearAndSavesCount() = launch {
        click("1")
        val s = solution()
        for (r in 0..8) for (c in 0..8) if (model.grid[r][c] == 0) { cell(r, c).performClick(); click("${s[r][c]}") }
        rule.onNodeWithText("Clear!").assertExists()
        assertEquals(1, prefs().getInt("clear_count_1", 0))
        click("次のステージへ")
        rule.onNodeWithText("1/10").assertExists()
    }

    @Test fun backReturnsToTitle() = launch {
        click("1")
        click("Back")
        rule.onNodeWithText("Select Level to Start").assertExists()
    }

    /**
     * The spread gives levels 1 to 9 ten clears each, and level 10 gets 3.
     */
    @Test fun masterStageOpensAfterTenClearsOfEveryLevel() = launch(*Array(9) { it + 1 to 10 }, 10 to 3) {
        rule.onNodeWithText("Clear Count: 3/100").assertExists()
        click("MASTER STAGE")
        assertEquals(10, model.selectedLevel)
        assertEquals(17, givens())
    }

    /**
     * Leaving the master stage by Back first shows that an unsolved game leads straight back to
     * the title; the solve then makes the 100th master clear.
     */
    @Test fun hundredthMasterClearLeadsToCongratulationAndReset() = launch(*Array(9) { it + 1 to 10 }, 10 to 99) {
        click("MASTER STAGE")
        click("Back")
        rule.onNodeWithText("Select Level to Start").assertExists()
        click("MASTER STAGE")
        solveInModel()
        click("次のステージへ")
        rule.onNodeWithText("Congratulation!").assertExists()
        click("GOAL & RESET")
        rule.onNodeWithText("Select Level to Start").assertExists()
        rule.onAllNodesWithText("MASTER STAGE").assertCountEquals(0)
        // GOAL & RESET removes every saved preference.
        assertTrue(prefs().all.isEmpty())
    }

    /**
     * Two launches in one test share the preferences, so the second activity must show the clear
     * that the first one saved.
     */
    @Test fun newStartShowsCountsSavedBefore() {
        launch { click("1"); solveInModel() }
        launch { rule.onNodeWithText("1/10").assertExists() }
    }
}
