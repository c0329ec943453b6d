/*
 * Draws the number place game with Jetpack Compose: a level picker, the 9x9 board with a number
 * pad, and a final congratulation screen. SudokuApp reads currentScreen from one SudokuViewModel
 * and shows one of the three screens. Each screen gets its data and callbacks from that model, and
 * taps go back as calls such as setLevel, startGame, onCellSelected, onNumberInput, goToTitle and
 * finalizeReset. None of the composables keep state of their own, so each redraw shows only what
 * the model exposes at that moment.
 */
package com.example.numberplace

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.numberplace.ui.theme.NumberPlaceTheme

/**
 * [MainActivity] 数独アプリの画面を表示するアクティビティ
 */
class MainActivity : ComponentActivity() {
  /**
   * enableEdgeToEdge lets content draw under the system bars, and the Scaffold's innerPadding is
   * passed to SudokuApp so the game itself stays clear of them.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent {
      NumberPlaceTheme {
        Scaffold(modifier=Modifier.fillMaxSize()){ innerPadding ->
          SudokuApp(modifier=Modifier.padding(innerPadding))
        }
      }
    }
  }
}

/**
 * Chooses which screen to draw from model.currentScreen, passing each one only the model data and
 * callbacks it needs.
 */
@Composable
fun SudokuApp(
    modifier: Modifier = Modifier,
    // ViewModelStoreOwnerからViewModelを取得（なければ生成）
    model: SudokuViewModel = viewModel()
) {
    Box(modifier) {
        when (model.currentScreen) {
            // setLevel runs before startGame, so the game is started only after the chosen level
            // has been stored.
            Screen.Title -> TitleScreen(model.clearCounts) { level ->
                model.setLevel(level)
                model.startGame()
            }
            Screen.Game -> {
                GameScreen(model)
            }
            // The congratulation screen gets no model data, only the reset action.
            Screen.Congratulation -> CongratulationScreen {
                // リセットボタンが押されたときの処理
                model.finalizeReset()
            }
        }
    }
}

/**
 * Shows levels 1 to 9 as a 3x3 grid of tiles and, once all nine are mastered, an extra level 10
 * button. clearCounts is indexed by level number, so it must hold at least 11 entries: index 10 is
 * read for the master stage, and index 0 is never read because level 1 is special-cased.
 */
@Composable
fun TitleScreen(clearCounts: IntArray, onLevelSelect: (Int) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Number Place", fontSize = 48.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(32.dp))
        Text("Select Level to Start", fontSize = 22.sp, fontWeight = FontWeight.Medium)

        Spacer(Modifier.height(24.dp))

        // 1-9のグリッド配置
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            for (row in 0 until 3) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (col in 1..3) {
                        // Maps the two loops to levels 1 to 9 row by row, for example row 1, col 2
                        // gives 1 * 3 + 2 = 5.
                        val level = row * 3 + col
                        // A level opens once the level before it has 10 clears, so level 4 checks
                        // clearCounts[3] >= 10. Level 1 is always open, which also keeps the
                        // lookup from reaching index 0.
                        val isUnlocked = level == 1 || clearCounts[level-1] >= 10
                        // Locked tiles are greyed out and their clickable is disabled, so
                        // onLevelSelect only ever receives an unlocked level.
                        Box(
                            modifier = Modifier
                                .size(85.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(
                                    if (isUnlocked) MaterialTheme.colorScheme.primaryContainer
                                    else Color.LightGray.copy(alpha = 0.5f)
                                )
                                .clickable(enabled = isUnlocked) { onLevelSelect(level) },
                            contentAlignment = Alignment.Center
                        ) {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally){
                                Text(
                                    text = "$level",
                                    fontSize = 28.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = if (isUnlocked) MaterialTheme.colorScheme.onPrimaryContainer else Color.Gray
                                )
                                // Shows this level's own clear count against the 10 clears that
                                // open the next level.
                                Text(
                                    text = "${clearCounts[level]}/10",
                                    fontSize = 12.sp,
                                    color = if (isUnlocked) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f) else Color.Gray
                                )
                                if (!isUnlocked) {
                                    Icon(Icons.Default.Lock, "Locked", modifier = Modifier.size(16.dp), tint = Color.Gray)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The master button appears only when every level 1 to 9 has at least 10 clears; a single
        // level at 9 hides it.
        val isMaster = (1..9).all { clearCounts[it] >= 10 }
        if (isMaster) {
            Spacer(Modifier.height(24.dp))
            // Level 10 goes through the same onLevelSelect path as the tiles, and its counter
            // reads clearCounts[10] against a goal of 100.
            Button(
                onClick = { onLevelSelect(10) },
                modifier = Modifier.fillMaxWidth(0.8f).height(80.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD700), contentColor = Color.Black)
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("MASTER STAGE", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Clear Count: ${clearCounts[10]}/100", fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Lays a Back button in the top-right corner over the centered board and number pad. Back and the
 * next-stage button both call goToTitle.
 */
@Composable
fun GameScreen(viewModel: SudokuViewModel) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { viewModel.goToTitle() },
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)
        ) {
            Text("Back", fontWeight = FontWeight.Bold)
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The Clear! banner and its button appear only while isSolved is true; since they sit
            // in the same centered column, they push the board and pad down.
            if (viewModel.isSolved) {
                Text("Clear!", color = Color(0xFF4CAF50), fontSize = 48.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Button(
                    onClick = { viewModel.goToTitle() },
                    modifier = Modifier.padding(bottom = 16.dp)
                ) {
                    Text("次のステージへ")
                }
            }

            // 盤面
            SudokuGrid(
                grid = viewModel.grid,
                fixedCells = viewModel.fixedCells,
                selectedCell = viewModel.selectedCell,
                onCellClick = { r, c -> viewModel.onCellSelected(r, c) }
            )
            Spacer(Modifier.height(32.dp))
            // 数字選択パッド
            NumberPad { num ->
                viewModel.onNumberInput(num)
            }
        }
    }
}

/**
 * Keeps no state of its own; its only action is the reset button, which forwards straight to
 * onResetClick.
 */
@Composable
fun CongratulationScreen(onResetClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFFFF9C4)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Star, null, modifier = Modifier.size(120.dp), tint = Color(0xFFFFD700))
        Text("Congratulation!", fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFFE65100))
        Spacer(Modifier.height(16.dp))
        Text("You've mastered all stages!", fontSize = 18.sp, color = Color.DarkGray)

        Spacer(Modifier.height(64.dp))

        // 最終リセットボタン
        Button(
            onClick = onResetClick,
            modifier = Modifier.width(250.dp).height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
        ) {
            Text("GOAL & RESET", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// --- 盤面コンポーネント ---
@Composable
fun SudokuGrid(grid: Array<IntArray>, fixedCells: Array<BooleanArray>, selectedCell: Pair<Int, Int>?, onCellClick: (Int, Int) -> Unit) {
    // Expects 9x9 arrays for grid and fixedCells, indexed [row][column]. A value of 0 in grid is
    // an empty cell and draws no text, and selectedCell is (row, column) or null for no selection.
    Column(
        modifier = Modifier.padding(8.dp).border(2.dp, Color.Black)
    ) {
        for (r in 0 until 9) {
            Row {
                for (c in 0 until 9) {
                    // With selectedCell null, both safe calls yield null, the comparisons fail,
                    // and no cell is highlighted.
                    val isSelected = selectedCell?.first == r && selectedCell?.second == c
                    val isFixed = fixedCells[r][c]
                    // Every cell gets a thin light grey border, then 2dp of right and bottom
                    // padding after columns and rows 2 and 5 (c % 3 == 2 but not 8). The
                    // background and click area stop short of that padding, leaving a wider line
                    // between 3x3 blocks. The last column and row skip it because the outer 2dp
                    // black border already closes the grid.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .border(0.5.dp, Color.LightGray)
                            .padding(
                                end = if (c % 3 == 2 && c < 8) 2.dp else 0.dp,
                                bottom = if (r % 3 == 2 && r < 8) 2.dp else 0.dp
                            )
                            .background(
                                color = when {
                                    // Selection is checked first, so a selected fixed cell shows
                                    // the selection colour instead of the grey.
                                    isSelected -> Color(0xFFBBDEFB) // 選択中の色
                                    isFixed -> Color(0xFFF5F5F5)    // 元からある数字の色
                                    else -> Color.White
                                }
                            )
                            .clickable { onCellClick(r, c) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Fixed values use normal weight and player entries bold, so givens and
                        // input differ by more than background colour.
                        if (grid[r][c] != 0) {
                            Text(
                                text = grid[r][c].toString(),
                                fontWeight = if (isFixed) FontWeight.Normal else FontWeight.Bold,
                                color = Color.Black,
                                fontSize = 22.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sends 1 to 9 from a 3x3 grid of buttons and 0 from the Del button, the same value the grid draws
 * as an empty cell.
 */
@Composable
fun NumberPad(onNumberClick: (Int) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // 3行表示 (1-9)
        for (row in 0 until 3) {
            Row {
                for (col in 1..3) {
                    // Numbers the keys row by row, so row 2, col 3 gives 2 * 3 + 3 = 9, the last
                    // key.
                    val num = row * 3 + col
                    Button(
                        onClick = { onNumberClick(num) },
                        modifier = Modifier
                            .padding(6.dp)
                            .size(64.dp),
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(text = "$num", fontSize = 24.sp)
                    }
                }
            }
        }
        // Del Button
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { onNumberClick(0) },
            modifier = Modifier.width(210.dp).height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.LightGray)
        ) {
            Icon(Icons.Default.Close, null)
            Spacer(Modifier.width(8.dp))
            Text("Del", fontSize = 20.sp)
        }
    }
}
