import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 13: slots, names, progress and options survive a restart of the MIDlet on the same record
 * store. The second start runs in a JVM of its own, on the record store files that the first
 * left.
 */
public class RestartTest {

    @Test
    public void savedSlotAndOptionsSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        Host.startWithStore("file");
        Host.waitFor("the start screen", () -> TitleScreen.state == 21);
        Host.press(Host.SELECT);
        Host.chooseFromMainMenu(6, 13);
        Host.press(Host.SELECT);
        Host.waitFor("sound off", () -> !Profile.isFlagSet(1));
        Host.press(Host.RIGHT_SOFT);
        Host.newGame(1, '8', '6');
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> GameCanvas.state == 0 && TitleScreen.state == 1);

        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java")
                .getPath(), "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(), "-cp",
                System.getProperty("java.class.path"), "RestartTest").redirectErrorStream(true)
                .start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(second.getInputStream()))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                output.append(line).append('\n');
            }
        }
        assertEquals(output.toString(), 0, second.waitFor());
        assertEquals(output.toString(), describe(), output.substring(output.indexOf("menu=")));
    }

    /**
     * The second start: prints what the game read back from the record store, then ends.
     */
    public static void main(String[] args) {
        Host.startWithStore("file");
        Host.waitFor("the start screen", () -> TitleScreen.state == 21);
        Profile.selectSlot(1);
        System.out.print(describe());
        System.exit(0);
    }

    private static String describe() {
        return "menu=" + Arrays.toString(TitleScreen.menuItems) + "\nsound="
                + Profile.isFlagSet(1) + "\nnames=" + Arrays.deepToString(Profile.slotData)
                + "\nsave=" + Arrays.toString(Profile.saveData) + "\n";
    }
}
