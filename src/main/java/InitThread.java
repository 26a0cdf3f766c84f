/**
 * Thread that switches the title screen into its next state.
 */
public class InitThread extends Thread {
    /**
     * Reference to the title screen.
     */
    public final TitleScreen titleScreen;

    /**
     * Creates a new thread for the given title screen.
     *
     * @param titleScreen The title screen
     */
    public InitThread(TitleScreen titleScreen) {
        this.titleScreen = titleScreen;
    }

    /**
     * Sets the title screen to state 4 and resets its scroll position to the screen height.
     * <p>
     * If an exception occurs, it prints the stack trace and switches to state 5 instead.
     */
    public final void run() {
        // Any exception from entering state 4 falls back to state 5 with message text 38.
        // returnState is 1 on both paths, and scrolling starts one screen height down.
        try {
            TitleScreen.setState(4);
            TitleScreen.returnState = 1;
            titleScreen.m_scrollOffset = GameCanvas.screenHeight;
        } catch (Exception e) {
            ResourceLoader.printException(e);
            TitleScreen.messageTextId = 38;
            TitleScreen.setState(5);
            TitleScreen.returnState = 1;
            return;
        }
    }
}
