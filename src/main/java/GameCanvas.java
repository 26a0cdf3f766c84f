import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas that handles game rendering, input, and the game loop.
 * <p>
 * Draws into a back buffer from a background thread, switches between the title
 * screen and the board screen, and manages pausing and shutdown.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /** Screen dimensions */
    public static int screenWidth;
    public static int screenHeight;

    /** Graphics and buffer objects */
    public static Graphics bufferGraphics;
    public static Image backBuffer;

    /** Track if view has been shown */
    public boolean shown;

    /** Pause status */
    public volatile boolean paused;

    /** Flag to signal game loop termination */
    public static boolean loopDone;

    /**
     * 0 runs the title screen and 1 the board screen; updateState switches between them.
     */
    public static byte state;

    /** Last frame timestamp for frame rate control */
    public static long lastFrameTime;

    /** Random number generator */
    public static Random random;

    /** Main game thread */
    public Thread gameThread;

    /** Reference to the MIDlet */
    public static JewelQuestdbi midlet;

    /** Font for text rendering */
    public static BitmapFont mainFont;
    /** Alternative font for specific text rendering */
    public static BitmapFont altFont;

    /** Current game screen */
    public static BoardScreen boardScreen;
    /** Title/menu screen */
    public static TitleScreen titleScreen;

    /** Input handler */
    public static Input inputHandler;

    /** Singleton instance of this canvas */
    public static GameCanvas instance;
    /** Sound effects bank */
    public static SoundEffectBank sounds;

    /** Flags for pending operations when leaving the board screen */
    public static boolean gameEnded;
    public static boolean skipPromptRequested;

    /** Pause requested flag */
    public volatile boolean pauseRequested;

    /** Suspend requested flag */
    public volatile boolean suspendRequested;

    /** Thread stopped flag */
    public volatile boolean threadStopped;

    /** Stop requested flag */
    public volatile boolean stopRequested;

    /** Set when the player chose to quit the game */
    public boolean quitRequested;

    /** Text labels for menu options - can be overridden by app properties */
    public static String selectLabel = "Select";
    public static String backLabel = "Back";
    public static String nextLabel = "Next";
    public static String menuLabel = "Menu";

    static {
        loopDone = false;
        // Seeded from the clock when the class loads, so sequences differ between runs.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Constructor that switches the canvas to full screen mode.
     */
    public GameCanvas() {
        // Full-screen mode is set before the two-argument constructor reads the canvas size for
        // the back buffer.
        setFullScreenMode(true);
    }

    /**
     * Translates a key code before it is passed to the input handler.
     *
     * @param keyCode The key code
     * @return The translated key code
     */
    public final int translateKeyCode(int keyCode) {
        switch (keyCode) {
            case -5:
                keyCode = -10;
                break;
            default:
                break;
        }
        return keyCode;
    }

    /**
     * Handles key release events by invoking handleKeyRelease.
     *
     * @param keyCode The key code that was released
     */
    public void keyReleased(int keyCode) {
        // -5 becomes KEY_NUM5 before translation. KeyMapper maps -5, -10 and KEY_NUM5 all to FIRE,
        // so the key keeps the same action.
        if (keyCode == -5) {
            keyCode = KEY_NUM5;
        }
        handleKeyRelease(translateKeyCode(keyCode));
    }

    /**
     * Handles key press events by invoking handleKeyPress.
     *
     * @param keyCode The key code that was pressed
     */
    public void keyPressed(int keyCode) {
        // Same -5 to KEY_NUM5 conversion as keyReleased, so a press and its release carry the same
        // code.
        if (keyCode == -5) {
            keyCode = KEY_NUM5;
        }
        handleKeyPress(translateKeyCode(keyCode));
    }

    /**
     * Does nothing.
     *
     * @param flag Unused
     * @param flag1 Unused
     */
    public final void onStateChanged(boolean flag, boolean flag1) {
    }

    /**
     * Does nothing.
     */
    public final void onFrameStart() {
    }

    /**
     * Does nothing.
     */
    public final void onFrameEnd() {
    }

    /**
     * Updates the current screen based on game state.
     */
    private final void updateScreen() {
        switch (state) {
            case 0:
                titleScreen.render();
                break;

            case 1:
                boardScreen.paint();
                break;
        }
    }

    /**
     * Sleeps to maintain desired frame rate by calculating elapsed time since last frame.
     *
     * @param frameMillis Desired time between frames in milliseconds
     */
    private final void sleepRemaining(int frameMillis) {
        try {
            // Example: with frameMillis = 83 and 30 ms spent since lastFrameTime, it sleeps 53 ms.
            // A frame over 83 ms skips the sleep.
            frameMillis = (int) (frameMillis - (System.currentTimeMillis() - lastFrameTime));

            if (frameMillis > 0) {
                Thread.sleep(frameMillis);
            }
        } catch (InterruptedException e) {
            ResourceLoader.printException(e);
        }
    }

    /**
     * Updates game state and handles transitions between screens.
     */
    private final void updateState() {
        // Taken before update and drawing, so the time measured in sleepRemaining covers both and
        // the repaint.
        lastFrameTime = System.currentTimeMillis();

        switch (state) {
            case 0:
                // A pause raised by hideNotify while the title screen runs sends it to state 24
                // before its next update.
                if (pauseRequested) {
                    pauseRequested = false;
                    titleScreen.setState(24);
                }

                titleScreen.update();

                if (titleScreen.transIn) {
                    titleScreen.transIn = false;
                    sounds.stopAll();
                    state = 1;
                }

                break;

            case 1:
                boardScreen.update();

                // A pending pause wins over the skip prompt, which wins over the game's end; a plain
                // exit returns the title to state 1.
                if (boardScreen.levelDone) {
                    boardScreen.levelDone = false;
                    state = 0;

                    if (pauseRequested) {
                        pauseRequested = false;
                        titleScreen.setState(1);
                        titleScreen.setState(24);
                        // -2 is the board state that handleKeyPress tests for its -6 remap.
                        boardScreen.state = -2;
                    } else if (skipPromptRequested) {
                        skipPromptRequested = false;
                        titleScreen.setState(22);
                    } else if (gameEnded) {
                        gameEnded = false;
                        titleScreen.setState(1);
                        titleScreen.recordFinalScore();
                    } else {
                        titleScreen.setState(1);
                        boardScreen.state = -2;
                    }

                    // Restores a full-screen clip on the shared buffer, whatever clip was last
                    // set, before the title screen draws.
                    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                }

                break;
        }

        inputHandler.flush();
    }

    /**
     * Stops the game thread and waits for it to finish.
     */
    public final void stopAndWait() {
        // pause marks the thread suspended, but run checks stopRequested outside the paused
        // branch, so the loop still exits. This blocks until run sets threadStopped; run then
        // calls notifyDestroyed.
        pause();

        stopRequested = true;

        while (!threadStopped) {
            Thread.yield();
        }

        gameThread = null;
    }

    /**
     * Pauses the game thread.
     */
    public final void pause() {
        // Only the first call sets suspendRequested, so run ends the level and flushes input once
        // per pause.
        if (!paused) {
            paused = true;
            suspendRequested = true;
        }
    }

    /**
     * Starts the game thread if it is neither paused nor shown yet.
     */
    public final void resume() {
        inputHandler.flush();

        // Thread.start may be called only once. shown stays true after the first showNotify, so
        // later resumes never start the thread again.
        if (!paused && !shown) {
            gameThread.start();
        }

    }

    /**
     * Handles key release events for game input.
     *
     * @param keyCode The key code that was released
     */
    public final void handleKeyRelease(int keyCode) {
        inputHandler.release(keyCode);
    }

    /**
     * Handles key press events, with special handling for different screen states.
     *
     * @param keyCode The key code that was pressed
     */
    public final void handleKeyPress(int keyCode) {
        // In these title draw states, while the board state is -2, -6 is sent as KEY_NUM5.
        // KeyMapper then maps it to FIRE instead of LEFT.
        if ((TitleScreen.drawState == 1 || TitleScreen.drawState == 13 || TitleScreen.drawState == 15 || TitleScreen.drawState == 17 || TitleScreen.drawState == 16 || TitleScreen.drawState == 19 || TitleScreen.drawState == 18 || TitleScreen.drawState == 20 || TitleScreen.drawState == 21)
                && boardScreen.state == -2) {
            if (keyCode == -6) {
                keyCode = KEY_NUM5;
            }
        }

        inputHandler.press(keyCode);
    }

    /**
     * Called when the canvas becomes visible.
     */
    public void showNotify() {
        lastFrameTime = System.currentTimeMillis();
        shown = true;
        paused = false;
    }

    /**
     * Called when the canvas is no longer visible.
     */
    public void hideNotify() {
        sounds.stopAll();
        // The next frame sends the title screen to state 24, or takes the pause path when the
        // board reports levelDone.
        pauseRequested = true;

        if (sounds != null) {
            sounds.stopAll();
        }

        pause();
    }

    /**
     * Sets the clipping rectangle for the buffer graphics.
     *
     * @param x X coordinate of the rectangle
     * @param y Y coordinate of the rectangle
     * @param width Width of the rectangle
     * @param height Height of the rectangle
     */
    public static void setClipRect(int x, int y, int width, int height) {
        bufferGraphics.setClip(x, y, width, height);
    }

    /**
     * Draws an image at the specified position.
     *
     * @param image The Image to draw
     * @param x X coordinate to draw at
     * @param y Y coordinate to draw at
     */
    public static void drawImage(Image image, int x, int y) {
        bufferGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the buffer to the screen.
     *
     * @param g The screen graphics
     */
    public void paint(Graphics g) {
        // While paused, the screen is not refreshed from the back buffer.
        if (!paused) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The main game loop that runs on a background thread.
     */
    public void run() {
        loopDone = false;

        while (!loopDone) {
            if (!paused) {
                updateState();
                updateScreen();

                // paused is checked again because hideNotify may set it during the update.
                if (!paused) {
                    repaint();
                    // serviceRepaints blocks until paint has copied the buffer, so the next update
                    // cannot draw into it mid-copy.
                    serviceRepaints();
                }
            }

            // Handled on the game thread, so endLevel and the input flush run between frames
            // rather than inside hideNotify.
            if (suspendRequested) {
                suspendRequested = false;

                if (boardScreen != null) {
                    boardScreen.endLevel();
                }

                inputHandler.flush();
            }

            // The loop ends only after this pass finishes, including its sleep.
            if (stopRequested) {
                loopDone = true;
            }

            // 83 ms per frame, about 12 frames per second.
            sleepRemaining(83);
        }

        sounds.stopAll();
        // Set only after sounds stop; this releases stopAndWait.
        threadStopped = true;
        midlet.notifyDestroyed();
    }

    /**
     * Creates a new board screen instance.
     */
    public static void createScreen() {
        boardScreen = new BoardScreen();
    }

    /**
     * Constructor that initializes labels, the back buffer, fonts, screens and sound.
     *
     * @param midlet The MIDlet instance
     */
    public GameCanvas(JewelQuestdbi midlet) {
        this();
        String s = midlet.getAppProperty("Select-String");
        // Each label property, when present, replaces its default.
        if (s != null) {
            selectLabel = s;
        }
        s = midlet.getAppProperty("Back-String");
        if (s != null) {
            backLabel = s;
        }
        // The pause label is read but not used
        if (midlet.getAppProperty("Pause-String") != null) {
        }
        s = midlet.getAppProperty("Next-String");
        if (s != null) {
            nextLabel = s;
        }
        s = midlet.getAppProperty("Menu-String");
        if (s != null) {
            menuLabel = s;
        }
        // The resume label is read but not used
        if (midlet.getAppProperty("Resume-String") != null) {
        }
        shown = false;
        paused = false;
        pauseRequested = false;
        suspendRequested = false;
        threadStopped = false;
        stopRequested = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameCanvas.instance = this;
        gameEnded = false;
        backBuffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = backBuffer.getGraphics();
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        GameCanvas.midlet = midlet;
        mainFont = new BitmapFont("/pics/fnt1.png", "/fnt1.font", "/fnt1.def");
        mainFont.load("/data/en.dat");
        // The alternate font uses the same files, with mainFont as fallback. If building it
        // throws, altFont is the same object as mainFont.
        try {
            altFont = new BitmapFont("/pics/fnt1.png", "/fnt1.font", "/fnt1.def");
            altFont.setFallback(mainFont);
        } catch (Exception exception) {
            altFont = mainFont;
        }
        titleScreen = new TitleScreen();
        titleScreen.resetTitle();
        state = 0;
        // Created here but started only by resume.
        gameThread = new Thread(this);
        inputHandler = new Input(this);
        sounds = ResourceLoader.getSounds();

        // Profile flag 1 decides whether sound is on, overriding the enabled state set in
        // getSounds.
        if (Profile.isFlagSet(1)) {
            sounds.setEnabled(true);
        } else {
            sounds.setEnabled(false);
        }

        Profile.selectSlot(-1);
    }

    public void commandAction(Command command, Displayable displayable) {
    }

}
