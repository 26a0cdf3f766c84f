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

    /** Screen height of the device that the host shows */
    static String height = "320";

    /**
     * Starts the MIDlet and waits for the game thread to run.
     *
     * @param properties App properties, each a "Name: value" line of a JAD file
     */
    static void start(String... properties) {
        startWithStore("memory", properties);
    }

    /**
     * Starts the MIDlet on the given kind of record store and waits for the game thread to run.
     *
     * @param rms        "memory", or "file" for stores under user.home that outlive the JVM
     * @param properties App properties, each a "Name: value" line of a JAD file
     */
    static void startWithStore(String rms, String... properties) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (uncaught == null) {
                uncaught = e;
            }
        });
        List<String> args = new ArrayList<>(Arrays.asList("--rms", rms, "--appclassloader",
                "system", "--resizableDevice", "240", height, "JewelQuestdbi"));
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
     * Starts a new game from the main menu in an empty slot: enters the name with the keys,
     * chooses Continue, pages through the intro and waits for the first board.
     *
     * @param slot Slot number, 0 to 2
     * @param keys Key codes that type the name, each waited for
     */
    static void newGame(int slot, int... keys) {
        chooseFromMainMenu(4, 17);
        for (int i = 0; i < slot; i++) {
            int before = TitleScreen.selection;
            press(DOWN);
            waitFor("the cursor", () -> TitleScreen.selection != before);
        }
        press(SELECT);
        waitFor("the name entry", () -> TitleScreen.state == 20);
        for (int key : keys) {
            String before = TitleScreen.m_name.toString();
            press(key);
            waitFor("the name to change", () -> !TitleScreen.m_name.toString().equals(before));
        }
        press(DOWN);
        press(SELECT);
        waitFor("the intro", () -> GameCanvas.state == 1 && GameCanvas.boardScreen.state == -1);
        pageThroughMessage();
        waitFor("the first board", () -> GameCanvas.boardScreen.state == 0);
    }

    /**
     * Pages with the left soft key through the message that the board shows, to its end.
     */
    static void pageThroughMessage() {
        BoardScreen board = GameCanvas.boardScreen;
        while (board.state == -1 && GameCanvas.state == 1) {
            int page = board.pageStart;
            press(LEFT_SOFT);
            waitFor("the next page", () -> board.pageStart != page || board.state != -1
                    || GameCanvas.state != 1);
        }
    }

    /**
     * Moves the board's cursor with the arrow keys, one step at a time.
     */
    static void moveCursorTo(int col, int row) {
        BoardScreen board = GameCanvas.boardScreen;
        while (board.cursorCol != col || board.cursorRow != row) {
            int before = board.cursorCol * 8 + board.cursorRow;
            press(board.cursorCol < col ? RIGHT : board.cursorCol > col ? LEFT
                    : board.cursorRow < row ? DOWN : UP);
            waitFor("the cursor", () -> board.cursorCol * 8 + board.cursorRow != before);
        }
    }

    /**
     * Presses and releases a key.
     */
    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
    }
}
