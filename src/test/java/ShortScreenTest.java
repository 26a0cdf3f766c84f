/*
 * Starts a game on a host whose height property is 300 and checks that the canvas still reports a
 * 300-pixel screen once play has run.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 10 on a screen that is not 320 pixels high.
 */
public class ShortScreenTest {

    @Test
    public void playKeepsTheScreenHeight() {
        Host.height = "300";
        Host.startToMainMenu();
        Host.newGame(0, '2');
        BoardScreen board = GameCanvas.boardScreen;
        int time = board.timeLeft;
        // Play has run once the timer falls more than five below its starting value.
        Host.waitFor("frames of play", () -> board.timeLeft < time - 5);
        assertEquals(300, GameCanvas.screenHeight);
    }
}
