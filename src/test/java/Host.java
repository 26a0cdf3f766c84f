import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in-process in the host, with the system class loader so that the tests see
 * the game's static fields, and drives it with key presses.
 */
public class Host {

    /** Key codes that the host sends */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            SELECT = -5, CLEAR = -8;

    /** First exception that escaped a thread */
    static volatile Throwable uncaught;

    /**
     * Starts the MIDlet and waits for the game thread to run.
     *
     * @param properties App properties, each a "Name: value" line of a JAD file
     */
    static void start(String... properties) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (uncaught == null) {
                uncaught = e;
            }
        });
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader",
                "system", "--resizableDevice", "240", "320", "JewelQuestdbi"));
        if (properties.length > 0) {
            try {
                File jad = File.createTempFile("props", ".jad");
                jad.deleteOnExit();
                try (FileWriter out = new FileWriter(jad)) {
                    out.write(String.join("\n", properties) + "\n");
                }
                args.add("--propertiesjad");
                args.add(jad.getPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        Headless.main(args.toArray(new String[0]));
        waitFor("the game canvas", () -> GameCanvas.instance != null);
    }

    /**
     * Starts the MIDlet and opens the main menu from the start screen.
     */
    static void startToMainMenu(String... properties) {
        start(properties);
        waitFor("the start screen", () -> TitleScreen.state == 21);
        press(SELECT);
        waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    /**
     * Moves the cursor of the main menu to an item and selects it.
     *
     * @param item  String id of the item
     * @param state Title state that the item opens
     */
    static void chooseFromMainMenu(int item, int state) {
        waitFor("the main menu", () -> TitleScreen.state == 1);
        int index = 0;
        while (TitleScreen.menuItems[index] != item) {
            index++;
        }
        while (TitleScreen.selection != index) {
            int before = TitleScreen.selection;
            press(DOWN);
            waitFor("the cursor", () -> TitleScreen.selection != before);
        }
        press(SELECT);
        waitFor("title state " + state, () -> TitleScreen.state == state);
    }

    /**
     * Waits up to 20 seconds for a condition, failing on a time-out or an uncaught exception.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertNull("uncaught exception", uncaught);
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertNull("uncaught exception", uncaught);
    }

    /**
     * Presses and releases a key.
     */
    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
    }
}
