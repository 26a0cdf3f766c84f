import org.junit.Test;

/**
 * Job 1: the game starts in the host, shows its splash pages and the start screen, and select
 * opens the main menu.
 */
public class StartTest {

    @Test
    public void splashPagesThenStartScreenThenMainMenu() {
        Host.startToMainMenu();
    }
}
