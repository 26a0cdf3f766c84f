/*
 * Turns device key codes into game action numbers. With nativeKeysEnabled set, the platform's
 * getGameAction decides alone, and 999 comes back if it throws. Otherwise a fixed table of key
 * code and action pairs is searched first, and only codes missing from it reach getGameAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KeyMapper {

    /**
     * Starts false, so the table below is used unless something sets this flag.
     */
    public static boolean nativeKeysEnabled;

    static {
        nativeKeysEnabled = false;
    }

    /*
     * 	Maps a key code to a game action.
     */
    public static int mapKeyCode(Canvas canvas, int key) {
        if (nativeKeysEnabled) {
            try {
                return canvas.getGameAction(key);
            } catch (Exception e) {
                System.out.println("invalid getGameAction key");
                return 999;
            }
        }

        // Pairs of key code and game action
        int[][] keyMap =
                {
                        {-1, 1},
                        {-4, 5},
                        {-2, 6},
                        {-3, 2},
                        {-6, 2},
                        {-7, 5},
                        {-5, 8},
                        {-10, 8},
                        {49, 0},
                        {50, 1},
                        {51, 0},
                        {52, 2},
                        {53, 8},
                        {54, 5},
                        {55, 9},
                        {56, 6},
                        {57, 10},
                        {48, 0},
                        {42, 11},
                        {35, 12},
                };

        // Linear search where the first match wins; several codes share one action, for example
        // -3, -6 and 52 all give 2.
        for (int i = 0; i < keyMap.length; i++) {
            if (keyMap[i][0] == key) {
                return keyMap[i][1];
            }
        }

        // 999 is returned when getGameAction throws for a code that is not in the table.
        int action = 999;
        try {
            action = canvas.getGameAction(key);
        } catch (Exception e) {
        }

        return action;
    }

    public static void initDisplay(MIDlet midlet) {
        Display.getDisplay(midlet);
    }
}
