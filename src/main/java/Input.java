import javax.microedition.lcdui.Canvas;

/**
 * Turns key events into the bit masks that the screens test with {@link #wasPressed(int)}.
 * <p>
 * Key events arrive on the host's thread, so presses are queued and handed to the game one at a
 * time by {@link #flush()}: a press counts from the next update until the flush after it, and none
 * is lost between frames, even when two come in the same frame.
 */
public class Input {

    /** Pairs of key code and bit, for the keys that have a bit of their own */
    private static final int[][] KEY_BITS = {
            {Canvas.KEY_STAR, 32},
            {Canvas.KEY_NUM0, 64},
            {Canvas.KEY_POUND, 128},
            {-6, 1 << 17},
            {-7, 1 << 18},
            {-1, 1 << 20},
            {-2, 1 << 21},
            {-8, 1 << 22},
    };

    /** Bits of the presses not yet handed on, oldest first */
    private static final int[] queue = new int[16];

    /** Number of queued presses */
    private static int queued;

    /** Bits that the current update sees */
    private static int pressed;

    /** Canvas whose game actions are read */
    private final GameCanvas canvas;

    /**
     * Creates the input handler for the given canvas.
     *
     * @param canvas The canvas that receives the key events
     */
    public Input(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Records a key press.
     *
     * @param key The key code
     */
    public final void press(int key) {
        int bits = 0;

        switch (KeyMapper.mapKeyCode(canvas, key)) {
            case Canvas.UP:
                bits = 1;
                break;
            case Canvas.DOWN:
                bits = 2;
                break;
            case Canvas.LEFT:
                bits = 4;
                break;
            case Canvas.RIGHT:
                bits = 8;
                break;
            case Canvas.FIRE:
                bits = 16;
                break;
            default:
                break;
        }

        // '1' to '9' give 256 to 65536
        if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
            bits |= 256 << (key - Canvas.KEY_NUM1);
        }

        for (int i = 0; i < KEY_BITS.length; i++) {
            if (KEY_BITS[i][0] == key) {
                bits |= KEY_BITS[i][1];
            }
        }

        synchronized (Input.class) {
            if (bits != 0 && queued < queue.length) {
                queue[queued++] = bits;
            }
        }
    }

    /**
     * Records a key release. Presses stay latched until they are flushed, so nothing changes.
     *
     * @param key The key code
     */
    public final void release(int key) {
    }

    /**
     * Ends the current frame's press and hands on the oldest queued one.
     */
    public final void flush() {
        synchronized (Input.class) {
            pressed = queued > 0 ? queue[0] : 0;
            if (queued > 0) {
                System.arraycopy(queue, 1, queue, 0, --queued);
            }
        }
    }

    /**
     * Tells which of the given bits were pressed.
     *
     * @param mask The bits to test
     * @return The pressed bits of mask, 0 when none
     */
    public static int wasPressed(int mask) {
        return pressed & mask;
    }
}
