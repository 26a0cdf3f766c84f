/*
 * Uses the Cheats property, where '*' completes a level, to play through level, world and game
 * endings by setting the board's world and level just before a completion. It waits on BoardScreen
 * states: -3 for level complete, -5 for the progress screen, -1 for a message and 0 for play. At
 * the end of the game it checks the high-score table and the profile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10's winning side, with the Cheats property's '*' completing a level: the bonus, the
 * progress screen, the next level, a world's message, and the end of the game after world 5.
 */
public class WinTest {

    @Test
    public void levelsAndWorldsCompleteUntilTheGameEnds() {
        Host.startToMainMenu("Cheats: 1");
        Host.newGame(0, '2');
        BoardScreen board = GameCanvas.boardScreen;

        Host.press('*');
        Host.waitFor("level complete", () -> board.state == -3);
        assertTrue(board.bonus > 0);
        // After the first completion the score equals the bonus.
        assertEquals(board.bonus, BoardScreen.score);
        Host.press(Host.SELECT);
        Host.waitFor("the progress screen", () -> board.state == -5);
        Host.press(Host.SELECT);
        Host.waitFor("the next level", () -> board.state == 0);
        assertEquals(1, board.level);

        // Completing level 24 of the first world leads to message 69 and then world index 1, level
        // 0, instead of the progress path to the next level.
        board.level = 24;
        Host.press('*');
        Host.waitFor("level complete", () -> board.state == -3);
        Host.press(Host.SELECT);
        // These two selects step past the level-complete and progress screens.
        Host.press(Host.SELECT);
        Host.waitFor("the world's message", () -> board.state == -1);
        assertEquals(69, board.messageCode);
        Host.pageThroughMessage();
        Host.waitFor("world 2", () -> board.state == 0);
        assertEquals(1, board.world);
        assertEquals(0, board.level);

        // World index 4 is the fifth world, so completing its level 9 ends the game with message
        // 73.
        board.world = 4;
        board.level = 9;
        Host.press('*');
        Host.waitFor("level complete", () -> board.state == -3);
        int score = BoardScreen.score;
        Host.press(Host.SELECT);
        Host.press(Host.SELECT);
        Host.waitFor("the last message", () -> board.state == -1);
        assertEquals(73, board.messageCode);
        Host.pageThroughMessage();
        Host.waitFor("the main menu", () -> GameCanvas.state == 0 && TitleScreen.state == 1);
        // The final score becomes the top high score under the name from profile slot 0, and
        // profile save entry 2 is reset to 0.
        assertEquals(score, GameCanvas.titleScreen.model.scores[0]);
        assertArrayEquals(Profile.slotData[0], GameCanvas.titleScreen.model.names[0]);
        assertEquals(0, Profile.saveData[2]);
    }
}
