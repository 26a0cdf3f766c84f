/*
 * Drives a board started in slot 0 to check cursor moves and wrapping, cells the cursor skips,
 * scoring the hinted move, a swap that makes no match, the hint countdown and the time bar. It
 * also checks that '#' switches sound and that '*', '0' and '9' change nothing without the Cheats
 * property.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 10 to 12 without the Cheats property: moving, swapping, the hint and the time bar, the
 * sound key, and the cheat keys doing nothing.
 */
public class PlayTest {

    @BeforeClass
    public static void start() {
        Host.startToMainMenu();
        Host.newGame(0, '2');
    }

    @Test
    public void cursorSwapsHintAndTime() {
        BoardScreen board = GameCanvas.boardScreen;
        // From column 6, two RIGHT presses reach 7 and then wrap to 0.
        Host.moveCursorTo(6, 4);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.waitFor("the cursor to wrap", () -> board.cursorCol == 0);
        // With flag 0 at column 1, RIGHT from column 0 passes over that cell and lands on 2. The
        // flag is then set back to 1.
        board.flags[1][4] = 0;
        Host.press(Host.RIGHT);
        Host.waitFor("the off-board cell skipped", () -> board.cursorCol == 2);
        board.flags[1][4] = 1;

        // the move that the hint would show clears and scores
        Host.moveCursorTo(board.hintX1, board.hintY1);
        Host.press(Host.SELECT);
        Host.waitFor("a picked tile", () -> board.state == 1);
        // The key follows the hint's second cell: for example, a larger hintX2 gives RIGHT.
        Host.press(board.hintX2 > board.hintX1 ? Host.RIGHT : board.hintX2 < board.hintX1
                ? Host.LEFT : board.hintY2 > board.hintY1 ? Host.DOWN : Host.UP);
        Host.waitFor("the match scored", () -> BoardScreen.score > 0 && board.markedCount > 0);
        Host.waitFor("play again", () -> board.state == 0);

        // a swap of two equal tiles makes no match and swaps back
        int score = BoardScreen.score;
        int col = 0;
        int row = 0;
        // Scans the rows for two equal tiles side by side. Column 6 is the last start, so col + 1
        // stays on the board.
        while (board.tiles[col][row] != board.tiles[col + 1][row]) {
            col = col == 6 ? 0 : col + 1;
            row = col == 0 ? row + 1 : row;
        }
        Host.moveCursorTo(col, row);
        Host.press(Host.SELECT);
        Host.press(Host.RIGHT);
        Host.waitFor("the swap back", () -> board.state == 8);
        Host.waitFor("play again", () -> board.state == 0);
        assertEquals(score, BoardScreen.score);

        // Setting the countdown low makes the hint arrows appear without waiting for the full
        // delay.
        board.countdown = 3;
        Host.waitFor("the hint arrows", () -> board.countdown <= 0);
        int time = board.timeLeft;
        Host.waitFor("the time running down", () -> board.timeLeft < time - 5);
    }

    @Test
    public void soundKeySwitchesAndCheatKeysNeedTheProperty() {
        BoardScreen board = GameCanvas.boardScreen;
        Host.press('#');
        Host.waitFor("sound off", () -> !Profile.isFlagSet(1));
        assertFalse(GameCanvas.sounds.enabled);
        Host.press('#');
        Host.waitFor("sound on", () -> Profile.isFlagSet(1));
        assertTrue(GameCanvas.sounds.enabled);

        int level = board.level;
        byte[][] tiles = board.tiles;
        Host.press('*');
        Host.press('0');
        Host.press('9');
        // The test waits for sound to go off as its sign that the keys before this press were
        // handled; the next '#' turns sound back on.
        Host.press('#');
        Host.waitFor("the keys handled", () -> !Profile.isFlagSet(1));
        Host.press('#');
        assertEquals(0, board.state);
        assertEquals(level, board.level);
        assertFalse(board.infiniteTime);
        assertArrayEquals(tiles, board.tiles);
    }
}
