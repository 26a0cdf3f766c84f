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
     */
    static void start() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (uncaught == null) {
                uncaught = e;
            }
        });
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "JewelQuestdbi"});
        waitFor("the game canvas", () -> GameCanvas.instance != null);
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
