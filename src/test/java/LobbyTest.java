import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Job 6 with the lobby property: the high-score item shows the waiting screen, then the table.
 */
public class LobbyTest {

    @Test
    public void highScoresGoThroughTheWaitingScreen() {
        Host.startToMainMenu("PCS-Game-Lobby-URI: http://localhost/lobby");
        Host.chooseFromMainMenu(8, 4);
        assertNotNull("the waiting screen's thread", TitleScreen.worker);
        Host.waitFor("the high scores", () -> TitleScreen.returnState == 1);
        Host.press(Host.SELECT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }
}
