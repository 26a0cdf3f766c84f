/*
 * Checks pausing on a board, leaving a level, and the host hiding the canvas and ending the app.
 * The tests run in name order. The second uses the MIDlet the first left on the main menu, and
 * starts one only if no canvas exists.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11: pausing with the left soft key, the host hiding the game, and leaving the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @Test
    public void pauseResumeHideAndLeave() throws InterruptedException {
        Host.startToMainMenu();
        Host.newGame(0, '2');
        BoardScreen board = GameCanvas.boardScreen;

        Host.press(Host.SELECT);
        Host.waitFor("a picked tile", () -> board.state == 1);
        Host.press(Host.LEFT_SOFT);
        // Pausing while a tile is picked keeps the pick: SELECT goes back to state 1, not 0.
        Host.waitFor("the pause", () -> board.state == -2);
        Host.press(Host.SELECT);
        Host.waitFor("the picked tile again", () -> board.state == 1);
        Host.press(Host.SELECT);
        Host.waitFor("play", () -> board.state == 0);

        // the right soft key leaves the level and saves the board
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> GameCanvas.state == 0 && TitleScreen.state == 1);
        assertEquals(1, Profile.saveData[2]);

        Host.chooseFromMainMenu(5, 17);
        Host.press(Host.SELECT);
        Host.waitFor("the slot menu", () -> TitleScreen.state == 18);
        Host.press(Host.SELECT);
        Host.waitFor("the board", () -> GameCanvas.state == 1 && board.state == 0);
        // Clearing the flag first means the assertion below shows that hiding the game saved the
        // board again.
        Profile.saveData[2] = 0;
        GameCanvas.instance.hideNotify();
        Thread.sleep(1000);
        GameCanvas.instance.showNotify();
        // After being hidden, the game comes back on the title's pause screen, not on the board.
        Host.waitFor("the title's pause screen", () -> TitleScreen.state == 24);
        assertEquals(1, Profile.saveData[2]);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    /** Runs after the test above, on the main menu that it leaves. */
    @Test
    public void theHostEndsTheGameWhileHidden() throws InterruptedException {
        if (GameCanvas.instance == null) {
            Host.startToMainMenu();
        }
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
        GameCanvas.instance.hideNotify();
        Thread.sleep(1000);
        // destroyApp runs on its own thread while the game is hidden, and the wait checks that the
        // game loop ends.
        new Thread(() -> GameCanvas.midlet.destroyApp(true)).start();
        Host.waitFor("the game loop to end", () -> GameCanvas.instance.threadStopped);
    }
}
