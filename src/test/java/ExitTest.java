import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: exit asks first; no returns to the main menu, yes ends the game loop and the MIDlet.
 */
public class ExitTest {

    @Test
    public void noReturnsYesEndsTheGame() {
        Host.startToMainMenu();
        Host.chooseFromMainMenu(10, 15);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);

        Host.chooseFromMainMenu(10, 15);
        Host.press(Host.SELECT);
        Host.waitFor("the game thread to end", () -> GameCanvas.instance.threadStopped);
        assertTrue(GameCanvas.instance.quitRequested);
        assertTrue(GameCanvas.loopDone);
    }
}
