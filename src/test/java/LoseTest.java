import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10's losing side: time up and no move cost a life and replay the level, the skip prompt
 * after three losses in a row, and game over into the high-score table; with the Cheats property
 * for the '0' and '9' keys.
 */
public class LoseTest {

    @Test
    public void livesAreLostUntilGameOver() {
        Host.startToMainMenu("Cheats: 1");
        Host.newGame(0, '2');
        BoardScreen board = GameCanvas.boardScreen;

        Host.press('9');
        Host.waitFor("endless time", () -> board.infiniteTime);
        int time = board.timeLeft;
        Host.press('9');
        Host.waitFor("time again", () -> !board.infiniteTime);
        assertTrue(board.timeLeft >= time - 1);

        board.timeLeft = 0;
        Host.waitFor("time up", () -> board.state == -4);
        assertEquals(BoardScreen.timesUpImage, BoardScreen.endImage);
        assertEquals(4, board.lives);
        replay(board);

        Host.press('0');
        Host.waitFor("no moves", () -> board.state == -4);
        assertEquals(BoardScreen.noMovesImage, BoardScreen.endImage);
        replay(board);

        // the third loss in a row offers to skip the level; yes costs a life and moves on
        loseToPrompt(board);
        Host.press(Host.SELECT);
        Host.waitFor("the progress screen", () -> GameCanvas.state == 1 && board.state == -5);
        assertEquals(1, board.lives);
        assertEquals(1, board.level);
        Host.press(Host.SELECT);
        Host.waitFor("the next level", () -> board.state == 0);

        // no replays the level
        board.lives = 5;
        board.streak = 2;
        loseToPrompt(board);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the level again", () -> GameCanvas.state == 1 && board.state == 0);
        assertEquals(1, board.level);
        assertEquals(4, board.lives);

        board.lives = 1;
        board.timeLeft = 0;
        Host.waitFor("time up", () -> board.state == -4);
        Host.press(Host.SELECT);
        Host.waitFor("game over", () -> board.state == -1);
        assertEquals(74, board.messageCode);
        Host.pageThroughMessage();
        Host.waitFor("the main menu", () -> GameCanvas.state == 0 && TitleScreen.state == 1);
        assertEquals(BoardScreen.score, GameCanvas.titleScreen.model.scores[0]);
        assertArrayEquals(Profile.slotData[0], GameCanvas.titleScreen.model.names[0]);
    }

    private static void replay(BoardScreen board) {
        int level = board.level;
        Host.press(Host.SELECT);
        Host.waitFor("the level again", () -> board.state == 0);
        assertEquals(level, board.level);
    }

    private static void loseToPrompt(BoardScreen board) {
        board.timeLeft = 0;
        Host.waitFor("time up", () -> board.state == -4);
        Host.press(Host.SELECT);
        Host.waitFor("the skip prompt", () -> GameCanvas.state == 0 && TitleScreen.state == 22);
    }
}
