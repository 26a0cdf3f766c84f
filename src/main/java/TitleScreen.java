/*
 * Runs the title-side menus as a state machine. update() reads input once per frame and moves
 * between states through setState(); render() then draws the current state onto the shared
 * back-buffer graphics. Most fields are static, so the cursor, scroll positions and state are
 * shared by every instance, and setState() resets the cursor, picks the main menu list, lays out
 * the instruction pages and remembers the state a pause returns to. update() should run before
 * render() each frame, because it sets drawState, which drawBackground() reads to decide on the
 * soft-key labels. Name entry turns keypad presses into letters through handleNameInput() and
 * cycleChar().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the menu flow from the splash images through save-slot, level and name selection until a
 * choice hands control to the board screen through GameCanvas.boardScreen.
 */
public class TitleScreen {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // States
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int S_SPLASH = 0;
    /**
     * State codes are not contiguous. update() and render() switch on them, and a code with no
     * case in either switch reaches its default branch, which does nothing.
     */
    private static final int S_MAINMENU = 1;
    private static final int S_CREDITS = 2;
    private static final int S_TEXT_SCROLL = 3;          // instructions
    private static final int S_HIGHSCORES = 4;
    private static final int S_MESSAGE = 5;
    private static final int S_LOBBY_WAIT = 6;
    private static final int S_SOUNDTEST = 8;
    private static final int S_INFO = 9;
    private static final int S_OPTIONS = 13;
    private static final int S_CONFIRM_RESET = 14;
    private static final int S_CONFIRM_EXIT = 15;
    private static final int S_CONFIRM_OVERWRITE = 16;
    private static final int S_SLOT_EDIT = 17;           // save slot selection
    private static final int S_SLOT_MENU = 18;           // menu for an occupied slot
    private static final int S_LEVEL_SELECT = 19;        // world / level selection
    private static final int S_NEW_GAME = 20;            // name entry
    private static final int S_START_SCREEN = 21;        // after the splash screens
    private static final int S_PROMPT = 22;
    private static final int S_CONFIRM_OPTIONS = 23;
    private static final int S_PAUSE = 24;

    // Draw state for the name entry while the name field is selected
    private static final int DRAW_NAME_FIELD = 9999;

    /**
     * Fill colour for every menu background in drawBackground(), and also set just before the
     * world title on the level select screen.
     */
    private static final int C_BACKGROUND_SKY = 0x5B361B;
    /**
     * Fill colour of the selection box drawn by highlight(), the save-slot boxes and the
     * sound-test cursor.
     */
    private static final int C_CURSOR = 0xCC9967;

    // Level select rows
    private static final int WORLD_ROW = 0;
    /**
     * WORLD_ROW and LEVEL_ROW index m_moveArrowLeftTL and m_moveArrowRightTL, one entry for each
     * adjustable row of the level select screen.
     */
    private static final int LEVEL_ROW = 1;

    /**
     * Number of update() frames for which a freshly typed letter can still be replaced by pressing
     * the same key again; after that, the next press appends a new letter.
     */
    private static final int CHAR_LETTER_ANIM_FRAMES = 10;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static int state = S_MAINMENU;
    /**
     * Read only by the sound-test drawing, which lights this many of its ten volume bars.
     */
    public static int m_volume = 5;
    /**
     * Cursor index into whichever list the current state shows; setState() sets it back to 0 on
     * every change.
     */
    public static int selection;
    /**
     * Countdown of update() frames before the splash sequence moves to the next image.
     */
    public int frameCount;
    /**
     * Index of the splash image being shown; render() also uses it to choose that page's
     * background colour.
     */
    public int pageIndex;
    /**
     * Set to true whenever a choice hands control to the board screen (continue, play, finished
     * name entry, answering the prompt); within this class only the constructor sets it back to
     * false.
     */
    public boolean transIn;
    /**
     * Text id drawn in S_MESSAGE; 0 draws no text.
     */
    public static int messageTextId;
    /**
     * State that S_HIGHSCORES and S_MESSAGE return to when their screen is confirmed.
     */
    public static int returnState;
    /**
     * Start position passed to the credits text drawing; when the credits wrap it takes the value
     * last stored in m_scrollPosNext.
     */
    public static int m_scrollPosPage;
    /**
     * Position returned by the one-line credits draw; update() restarts the credits from the
     * screen bottom when it is 0 and continues from the top otherwise.
     */
    public static int m_scrollPosNext;
    public static boolean newGameChosen;
    /**
     * Level selection values are kept 1-based for display; startNewGame() receives them minus one.
     */
    public static int m_level;
    public static int m_maxLevel;
    public static int m_worldLevel;
    public static int m_maxWorldLevel;
    /**
     * Count of whole text rows that fit on the screen, computed once in the constructor from the
     * font's normal line height; the instruction page layout and the text scroll drawing both
     * depend on it.
     */
    public static int visibleRows;
    /**
     * Set by render() to the number of rows each state draws; in the text scroll it is also the
     * line count passed to drawTextBlock().
     */
    public static int itemCount;
    /**
     * Digit buffers filled by formatNumber() and drawn as the level and world numbers on the level
     * select screen.
     */
    public static byte [] m_levelText = new byte[3];
    public static byte [] m_worldText = new byte[2];
    /**
     * Vertical sprite offsets of the left and right arrows for each row; update() clears them each
     * frame and sets one for a single frame when that arrow's key is pressed.
     */
    public static int m_moveArrowLeftTL[] = new int[2];
    public static int m_moveArrowRightTL[] = new int[2];
    /**
     * Top of the menu area: title image height plus half a line. render() adds 30 while drawing
     * and subtracts it again afterwards, so every state and drawBackground() share the same
     * shifted origin.
     */
    public static int baseY;
    /**
     * The sound toggles in S_OPTIONS only raise these flags; the next update() writes the change
     * to the profile and clears them.
     */
    public boolean m_soundTurnedOff = false;
    public boolean m_soundTurnedOn = false;
    /**
     * Text ids of the current main menu entries; it points at one of the two constant arrays and
     * is chosen again each time S_MAINMENU is entered.
     */
    public static int[] menuItems;
    /**
     * Instruction text and its page start offsets, built once on the first entry to S_TEXT_SCROLL
     * and reused afterwards.
     */
    public static byte[] menuText;
    /**
     * Byte offsets into menuText where each page begins. Entry 0 is always 0, and the first 0
     * after it ends the list, so a following 0 marks the last page.
     */
    public static short[] menuLineStarts;
    /**
     * Index of the instruction page being shown; it is both read from and indexes menuLineStarts.
     */
    public static int menuScroll;
    /**
     * State that S_PAUSE returns to; setState() records it only when entering the pause from a
     * state other than S_PAUSE.
     */
    public static int resumeState;

    /**
     * With a saved game the list starts with 5, which update() treats as continue; without one it
     * starts with 4, which sets newGameChosen. Both then lead to slot selection.
     */
    public static final int [] MENU_CONTINUE = { 5, 4, 6, 7, 8, 9, 10 };
    public static final int [] MENU_NEWGAME = { 4, 6, 7, 8, 9, 10 };

    /**
     * Points at MENU_OPTIONS once options are opened, so writing optionItems[0] changes the label
     * stored in MENU_OPTIONS itself and the choice persists between visits.
     */
    public int[] optionItems;
    public int[] MENU_OPTIONS = { 47, 20 };
    /**
     * Index 0 holds 52, which update() treats as yes; every other entry counts as no.
     */
    public int[] MENU_YES_NO = { 52, 53 };
    /**
     * Only the length of this array and the drawn labels come from it; update() acts on the
     * selection index (0 continue, 1 level select, 2 back), not on these ids.
     */
    public int[] m_menuSlot = { 54, 55, 20 };

    /**
     * Per-slot name bytes loaded when slot selection is opened from the main menu; a slot whose
     * first byte is 0 is empty.
     */
    public byte [][] slotNames;
    /**
     * Current y of the scrolling credits or high score list; it counts down each frame and jumps
     * back when the text has scrolled off.
     */
    public int m_scrollOffset;
    /**
     * Line count for the credits text: the visible rows plus two, for example 320 / 16 + 2 = 22.
     */
    public int m_creditsPageCount;
    /**
     * High score table that render() lists and recordFinalScore() adds to.
     */
    public MapModel model;
    public static Thread worker;

    /**
     * handleNameInput() and cycleChar() cap this buffer at 10 characters and m_name at 3, by
     * checking which of the two buffers they were given.
     */
    public static StringBuffer codeBuffer = new StringBuffer( 10 );
    public static StringBuffer m_name = new StringBuffer( 3 );

    // Letter character index
    public static int charIndex = -1;
    /**
     * Key mask of the last letter or digit key pressed, used to tell a repeat of the same key from
     * a switch to another key.
     */
    public static int m_lastKeyPressed = -1;

    // char key select
    public static int CHAR_LETTER_ANIM = -1;
    /**
     * While true, the next letter key appends a new letter; while false, it replaces the last
     * letter with the next one in that key's set.
     */
    public static boolean CHAR_LETTER_ANIMFRESH = true;
    /**
     * State used for drawing and for the back-key checks; it equals state, except that the name
     * field of S_NEW_GAME gets its own value so soft keys and back handling can treat it as a
     * separate screen.
     */
    public static int drawState;
    /**
     * Marks that render() has added 5 to the font line height for the main menu, so the matching
     * subtraction runs exactly once.
     */
    public static boolean largeFont;

    // c'tor
    public TitleScreen() {
        // Title images must be loaded before baseY is computed from the title image height below.
        transIn = false;

        ResourceLoader.loadTitleImages();

        model = new MapModel();

        // Chooses the main menu list now; setState(S_MAINMENU) chooses it again later, because a
        // save can appear in between.
        if( Profile.hasSavedGame() ) {
            menuItems = MENU_CONTINUE;
        } else {
            menuItems = MENU_NEWGAME;
        }

        // Computed with the normal font line height; for example, a 320 pixel screen with 16 pixel
        // lines gives 20 rows.
        visibleRows = GameCanvas.screenHeight / GameCanvas.mainFont.lineHeight;

        // For example, a 100 pixel title image and 16 pixel lines give baseY = 100 + 8 = 108.
        baseY = ResourceLoader.titleImage.getHeight() + ( GameCanvas.mainFont.lineHeight >> 1 );
    }

    /**
     * Restarts the splash sequence at its first image with a 30-frame countdown. setState() leaves
     * pageIndex and frameCount alone, so resetting them after the call is safe.
     */
    public final void resetTitle() {
        setState( S_SPLASH );

        pageIndex = 0;
        frameCount = 30;
    }

    /**
     * Switches the title state and resets the cursor. Any extra work for the target state runs
     * first, while state still holds the old value: choosing the main menu list, playing sound 7
     * for the start screen, saving the pause return state, or building the instruction pages.
     */
    public static void setState( int newState ) {

        // pick the main menu depending on whether a saved game exists
        if( newState == S_MAINMENU ) {
            // Re-checked on every entry, so the continue entry appears as soon as a save exists.
            menuItems = Profile.hasSavedGame() ?
                MENU_CONTINUE : MENU_NEWGAME;
        }

        if( newState == S_START_SCREEN ) {
            GameCanvas.sounds.play( 7 );
        }

        // remember what actual state we were in that we're paused in
        if( newState == S_PAUSE && state != S_PAUSE ) {
            // Without the guard, pausing while already paused would make the pause return to
            // itself.
            resumeState = state;
        }

        if( newState == S_TEXT_SCROLL ) { // load text

            // Every entry to the instructions starts at the first page, even though the page
            // layout is only built once.
            menuScroll = 0;
            GameCanvas.instance.onFrameEnd();

            // set up the text for the info screens
            if( menuText == null ) {
                // The three joined strings, plus their terminating 0, must fit in 2048 bytes, and
                // the layout may produce at most 31 page starts plus the terminator, or the writes
                // below run past the arrays.
                menuText = new byte[2048];
                menuLineStarts = new short[32];

                int i = 0;
                int j = 0;
                // The font keeps all strings in one byte array; stringOffsets gives the start of
                // each 0-terminated string.
                byte [] data = GameCanvas.mainFont.stringData;
                short [] offsets = GameCanvas.mainFont.stringOffsets;

                // join the strings 13, 14 and 17
                for( ; data[offsets[13]+i] != 0 ; ) {
                    // Copies one string without its terminating 0, so the next string follows
                    // directly. The final terminator comes from the zero-filled new array.
                    menuText[j++] = data[offsets[13]+i++];
                }
                // i restarts for each string while j keeps growing, so strings 13, 14 and 17 end
                // up back to back in menuText.
                i = 0;
                for( ; data[offsets[14]+i] != 0 ; ) {
                    menuText[j++] = data[offsets[14]+i++];
                }
                i = 0;
                for( ; data[offsets[17]+i] != 0 ; ) {
                    menuText[j++] = data[offsets[17]+i++];
                }

                // calculate max lines on all but first screen
                int restLines = visibleRows - 2;
                // calc max lines on first screen
                int firstLines = visibleRows - 1;

                // currentCount counts line breaks on the current page; writeIndex is the next free
                // slot in menuLineStarts, starting at 1 because page 0 always begins at offset 0.
                int currentCount = 0;
                int currentIndex = 0;
                int writeIndex = 1;

                menuLineStarts[0] = 0;

                // Scans to the terminator, starting a new page after the first page has firstLines
                // breaks and after each later page has restLines breaks. For example, with
                // visibleRows 10, page 0 ends after 9 breaks and every later page after 8,
                // matching the row counts render() draws.
                while( menuText[currentIndex] != 0 ) {
                    // 1 is the line break
                    if( menuText[currentIndex] == 1 ) {
                        // Byte value 1 is the line break in this text, so only those bytes count
                        // toward the page limit.
                        currentCount++;

                        // check with different line limits depending upon first screen.
                        if(
                            ( writeIndex == 1 && currentCount == firstLines ) ||
                            ( writeIndex != 1 && currentCount == restLines )) {
                            // A break that is the last byte of the text would start an empty page,
                            // so no page start is recorded for it.
                            if( menuText[currentIndex + 1] != 0 ) {
                                // The new page begins at the byte after the break; the cast to
                                // short limits offsets to 32767, well above the 2048-byte buffer.
                                menuLineStarts[writeIndex++] = (short)( currentIndex + 1 );
                                currentCount = 0;
                            }
                        }
                    }
                    currentIndex++;
                }
                // The 0 after the last page start is how update() and render() detect the final
                // page.
                menuLineStarts[writeIndex] = 0;
            }
        }

        // The state is assigned only after the layout work, so the branches above still see the
        // previous state.
        state = newState;
        selection = 0;
    }

    /**
     * Fills the cursor box centred on the screen, 10 pixels wider than the text on each side. For
     * example, text 60 wide on a 240 pixel screen gives x = (240 - 60) / 2 - 10 = 80 and width 80.
     */
    public static void highlight( Graphics g, int width, int y ) {
        g.setColor( C_CURSOR );
        g.fillRect( (( GameCanvas.screenWidth - width ) >> 1 ) - 10, y, width + 20, GameCanvas.mainFont.lineHeight );
    }

    /**
     * Runs once per frame before render(). It handles back keys first, applies deferred sound
     * changes, then lets the current state's case read input. A back key that changes state lets
     * the new state's case run in the same frame, with the cursor at 0.
     */
    public final void update() {

        // Assume we are going to draw the current state
        drawState = state;
        // The name field is singled out so drawBackground() and the back handling below treat it
        // as its own screen.
        if( state == S_NEW_GAME && selection == 0 ) {
            drawState = DRAW_NAME_FIELD;
        }

        // Back to main menu
        if(( drawState == S_OPTIONS ) || ( drawState == S_CONFIRM_EXIT ) || ( drawState == S_SLOT_EDIT ) ) {
            // Mask 1 << 18 leaves these three screens for the main menu.
            if( Input.wasPressed( 1 << 18 ) != 0 ) {
                setState( S_MAINMENU );
            }
        }

        // Back to slot selection
        if(( drawState == S_CONFIRM_OVERWRITE ) || ( drawState == S_NEW_GAME ) ||
            ( drawState == S_SLOT_MENU ) || ( drawState == DRAW_NAME_FIELD ) ) {
            // The same mask returns every name and slot sub-screen to slot selection.
            if( Input.wasPressed( 1 << 18 ) != 0 ) {
                setState( S_SLOT_EDIT );
            }
        }

        // Back to the slot menu
        if( drawState == S_LEVEL_SELECT ) {
            if( Input.wasPressed( 1 << 18 ) != 0 ) {
                setState( S_SLOT_MENU );
            }
        }

        // Applied here, one frame after the toggle in S_OPTIONS. Flag 1 is the profile setting
        // that the options screen reads to label the sound entry.
        if( m_soundTurnedOff ) {
            m_soundTurnedOff = false;
            Profile.clearFlag( 1 );
        }

        if( m_soundTurnedOn ) {
            m_soundTurnedOn = false;

            // Sound 7 is played as audible feedback that sound is on again, and is the same sound
            // played when entering the start screen.
            GameCanvas.sounds.play( 7 );
            Profile.setFlag( 1 );
        }

        switch( state ) {
            case S_SPLASH:
                // The countdown starts at 30 and changes page when it drops below 0, so each
                // splash image stays for 31 update() frames.
                if(( --frameCount ) < 0 ) {
                    pageIndex++;

                    // If we're still on a splash screen...
                    if( pageIndex < ResourceLoader.splashImages.length ) {
                        frameCount = 30;
                    } else {

                        // Otherwise, create the main menu screen.
                        ResourceLoader.unloadSplashImages();
                        GameCanvas.createScreen();

                        setState( S_START_SCREEN );
                    }
                }
                break;

            case S_MAINMENU:

                // Masks 1 and 2 move the cursor up and down through the menu, wrapping at both
                // ends.
                if( Input.wasPressed( 1 ) != 0 ) {
                    moveCursor( 0, menuItems.length );

                } else if( Input.wasPressed( 2 ) != 0 ) {
                    moveCursor( 1, menuItems.length );

                } else if( Input.wasPressed( 16 ) != 0 ) {
                    // Dispatches on the text id under the cursor, not on its position, because the
                    // two main menu lists place the same entries at different indexes.
                    switch( menuItems[selection] ) {
                        case 4:
                        case 5:
                            // Entry 4 (new game) and entry 5 (continue) share slot selection;
                            // newGameChosen decides what confirming a slot does there.
                            newGameChosen = ( menuItems[selection] == 4 );
                            setState( S_SLOT_EDIT );
                            // Loaded after setState(), which does not read it, and before render()
                            // draws the slot names.
                            slotNames = Profile.loadSlotNames();
                            break;
                        case 6:
                            // Toggle the sound item depending on the current setting
                            optionItems = MENU_OPTIONS;
                            if( Profile.isFlagSet( 1 )) {
                                optionItems[0] = 46;
                            } else {
                                optionItems[0] = 47;
                            }
                            setState( S_OPTIONS );
                            break;
                        case 7:
                            setState( S_TEXT_SCROLL );
                            break;
                        case 8:
                            if( JewelQuestdbi.bUnityEnabled ) {
                                setState( S_LOBBY_WAIT );
                                // The lobby wait screen is shown while the worker thread started
                                // here runs; it receives this screen object.
                                worker = new InitThread( this );
                                worker.start();
                            } else {
                                setState( S_HIGHSCORES );
                                // Set after setState(), which leaves returnState untouched, so the
                                // high score screen returns to the main menu.
                                returnState = S_MAINMENU;
                            }
                            break;
                        case 9:
                            // Credits start just below the screen and scroll up from there.
                            m_scrollOffset = GameCanvas.screenHeight;
                            m_creditsPageCount = GameCanvas.screenHeight / GameCanvas.mainFont.lineHeight + 2;
                            setState( S_CREDITS );
                            m_scrollPosPage = 0;
                            break;
                        case 10:
                            setState( S_CONFIRM_EXIT );
                            break;
                        // Reloads the high score model before showing it, and starts the list at
                        // the screen bottom.
                        case 49:
                            m_scrollOffset = GameCanvas.screenHeight;
                            model.load();
                            setState( S_HIGHSCORES );
                            returnState = S_MAINMENU;
                            break;
                        default: // This should never occur
                            ResourceLoader.logError( "Unknown TitleScreen State!" );
                            break;
                    }
                }
                break;

            case S_CREDITS:
                // Scrolls 2 pixels per frame. Once the text is a full line above the top, it
                // either restarts from the bottom or draws the next part from y 0, depending on
                // where the last draw ended.
                m_scrollOffset -= 2;
                if( m_scrollOffset < 0 - GameCanvas.mainFont.lineHeight ) {
                    // A next position of 0 from drawTextBlock() restarts the credits from the
                    // bottom of the screen.
                    m_scrollOffset = m_scrollPosNext == 0 ? GameCanvas.screenHeight : 0;
                    m_scrollPosPage = m_scrollPosNext;
                }

                if( Input.wasPressed( 16 ) != 0 ) {
                    setState( S_MAINMENU );
                }
                break;

            case S_TEXT_SCROLL:
                // 262144 is the same mask as 1 << 18 checked for the back keys.
                if( Input.wasPressed( 262144 ) != 0 ) {
                    setState( S_MAINMENU );
                }

                // Next page
                if( Input.wasPressed( 18 ) != 0 ) {
                    // The page after the current one has a start of 0, so this is the last page.
                    // Only a press that also matches mask 16 leaves it, and onFrameStart() is
                    // called before returning to the main menu.
                    if(( menuLineStarts[menuScroll + 1] ) == 0 ) { // its the last screen
                        if( Input.wasPressed( 16 ) != 0 ) {
                            GameCanvas.instance.onFrameStart();
                            setState( S_MAINMENU );
                        }

                    } else {
                        // Not the last page, so the mask moves forward one page.
                        menuScroll++;
                    }
                }

                // Previous page
                if( Input.wasPressed( 1 ) != 0 && menuScroll > 0 ) {
                    // Mask 1 goes back a page; the guard stops at page 0.
                    menuScroll--;
                }
                break;

            case S_HIGHSCORES: {
                // Scrolls up 1 pixel per frame and restarts once the whole list has passed the
                // clip top. For example, a 320 pixel screen, 16 pixel lines and 10 scores give a
                // threshold of 176 - 16 - 160 = 0.
                m_scrollOffset--;

                final byte height = GameCanvas.mainFont.lineHeight;
                final int middleHeight = ( GameCanvas.screenHeight >> 1 ) + height;
                if( m_scrollOffset < middleHeight - height - ( height * model.count )) {
                    m_scrollOffset = GameCanvas.screenHeight;
                }
            }
            // fall through
            case S_MESSAGE:
                // High scores fall through to here as well, so confirming either screen returns to
                // returnState.
                if( Input.wasPressed( 16 ) != 0 ) {
                    setState( returnState );
                }
                break;

            case S_OPTIONS:
                // The options list wraps with the same up and down masks as the main menu.
                if( Input.wasPressed( 1 ) != 0 ) {
                    moveCursor( 0, optionItems.length );
                } else if( Input.wasPressed( 2 ) != 0 ) {
                    moveCursor( 1, optionItems.length );
                } else if( Input.wasPressed( 16 ) != 0 ) {
                    switch( optionItems[selection] ) {
                        case 20:
                            setState( S_MAINMENU );
                            break;
                        case 46: // sound off
                            // Turning sound off relabels the entry, stops playback at once and
                            // disables sound; the profile flag is cleared on the next update().
                            optionItems[0] = 47;
                            GameCanvas.sounds.stopAll();
                            GameCanvas.sounds.setEnabled( false );
                            m_soundTurnedOff = true;
                            break;
                        case 47: // sound on
                            // Turning sound on relabels the entry and re-enables sound; the flag
                            // set and feedback sound follow on the next update().
                            optionItems[0] = 46;
                            GameCanvas.sounds.setEnabled( true );
                            m_soundTurnedOn = true;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case S_CONFIRM_RESET:
            case S_CONFIRM_EXIT:
            case S_CONFIRM_OVERWRITE:
            case S_PROMPT:
            case S_CONFIRM_OPTIONS:
                // All five confirmation screens share the two-entry yes/no list and cursor
                // handling; only the outcome depends on the state.
                if( Input.wasPressed( 1 ) != 0 ) {
                    moveCursor( 0, MENU_YES_NO.length );
                } else if( Input.wasPressed( 2 ) != 0 ) {
                    moveCursor( 1, MENU_YES_NO.length );
                } else if( Input.wasPressed( 16 ) != 0 ) {
                    // Yes: clearing the scores keeps the reset screen open, the prompt fails the
                    // level on the board screen, exit raises both quit flags on the canvas, and
                    // the remaining two screens move on to name entry.
                    if( MENU_YES_NO[selection] == 52 ) { // yes
                        if( state == S_CONFIRM_RESET ) {
                            model.clear();
                        } else if( state == S_PROMPT ) {
                            GameCanvas.boardScreen.failLevel();
                            transIn = true;
                        } else if( state == S_CONFIRM_EXIT ) {
                            GameCanvas.instance.quitRequested = true;
                            GameCanvas.instance.stopRequested = true;
                        } else {
                            setState( S_NEW_GAME );
                        }
                    } else if( state == S_CONFIRM_OVERWRITE ) {
                        setState( S_SLOT_EDIT );
                    } else if( state == S_PROMPT ) {
                        GameCanvas.boardScreen.declinePrompt();
                        transIn = true;
                    } else if( state == S_CONFIRM_OPTIONS ) {
                        setState( S_OPTIONS );
                    } else {
                        setState( S_MAINMENU );
                    }
                }
                break;

            case S_SLOT_EDIT:
                // Four rows: three save slots, then back.
                if( Input.wasPressed( 1 ) != 0 ) {
                    moveCursor( 0, 4 );
                } else if( Input.wasPressed( 2 ) != 0 ) {
                    moveCursor( 1, 4 );
                } else if( Input.wasPressed( 16 ) != 0 ) {
                    if( selection < 3 ) {
                        if( newGameChosen ) {
                            // The slot is selected before the overwrite check, so name entry later
                            // applies to this slot whether or not it was occupied.
                            Profile.selectSlot( selection );
                            if( slotNames[selection][0] != 0 ) {
                                setState( S_CONFIRM_OVERWRITE );
                            } else {
                                setState( S_NEW_GAME );
                            }
                        } else {
                            // only occupied slots can be opened
                            if( slotNames[selection][0] != 0 ) {
                                // When continuing, an empty slot ignores the confirm, so the
                                // cursor stays in place.
                                Profile.selectSlot( selection );
                                setState( S_SLOT_MENU );
                            }
                        }
                    } else {
                        setState( S_MAINMENU );
                    }
                }
                break;

            case S_SLOT_MENU:
                if( Input.wasPressed( 1 ) != 0 ) {
                    moveCursor( 0, m_menuSlot.length );
                } else if( Input.wasPressed( 2 ) != 0 ) {
                    moveCursor( 1, m_menuSlot.length );
                } else if( Input.wasPressed( 16 ) != 0 ) {
                    // Dispatches on the cursor position, matching the order of m_menuSlot.
                    switch( selection ) {
                        case 0: // continue
                            // Continue loads the slot's saved game on the board screen and hands
                            // control to it.
                            transIn = true;
                            GameCanvas.boardScreen.loadSavedGame();
                            break;
                        case 1: // level select
                            setState( S_LEVEL_SELECT );

                            // Load the selectable levels.
                            m_maxLevel = Profile.saveData[6] + 1;
                            m_maxWorldLevel = Profile.saveData[5] + 1;
                            m_worldLevel = m_maxWorldLevel;
                            // The display buffers are refreshed whenever a value changes, so
                            // render() only draws the stored digits.
                            GameCanvas.mainFont.formatNumber( m_worldLevel, m_worldText, 0 );
                            m_level = m_maxLevel;
                            GameCanvas.mainFont.formatNumber( m_level, m_levelText, 0 );
                            break;
                        case 2: // back
                            setState( S_SLOT_EDIT );
                            break;
                        default:
                            break;
                    }
                }
                break;

            case S_LEVEL_SELECT:

                // Setup whether or not each arrow is doing its thing.
                m_moveArrowLeftTL[WORLD_ROW] = 0;
                m_moveArrowLeftTL[LEVEL_ROW] = 0;
                m_moveArrowRightTL[WORLD_ROW] = 0;
                m_moveArrowRightTL[LEVEL_ROW] = 0;

                if( Input.wasPressed( 1 ) != 0 ) {
                    // Four rows: world, level, play and back.
                    moveCursor( 0, 4 );

                } else if( Input.wasPressed( 2 ) != 0 ) {
                    moveCursor( 1, 4 );

                } else if( Input.wasPressed( 16 ) != 0 ) {
                    if( selection == 2 ) {

                        // Selection from the user is one above the actual value
                        GameCanvas.boardScreen.startNewGame( m_level - 1, m_worldLevel - 1 );

                        transIn = true;

                    } else if( selection == 3 ) { // back
                        // Back returns to the slot menu; the world and level rows ignore the
                        // confirm key.
                        setState( S_SLOT_MENU );
                    }

                // Decrease world and level selection values
                } else if( Input.wasPressed( 4 ) != 0 ) {
                    if( selection == 0 ) {
                        // Shifting the arrow up by half its image height shows the other half of
                        // the sprite through the half-height clip in render().
                        m_moveArrowLeftTL[WORLD_ROW] = ResourceLoader.leftRightArrows.getHeight() >> 1;

                        // Decrement world level
                        m_worldLevel--;
                        // Going below world 1 wraps to the highest unlocked world.
                        if( m_worldLevel == 0 ) {
                            m_worldLevel = m_maxWorldLevel;
                        }
                        GameCanvas.mainFont.formatNumber( m_worldLevel, m_worldText, 0 );

                    } else if( selection == 1 ) {
                        m_moveArrowLeftTL[LEVEL_ROW] = ResourceLoader.leftRightArrows.getHeight() >> 1;

                        // Decrement level
                        m_level--;
                        // Going below level 1 wraps to the last unlocked level in the highest
                        // world and to level 25 in earlier ones. For example, with 3 worlds and 7
                        // levels reached, world 2 wraps to 25 and world 3 to 7.
                        if( m_level == 0 ) {
                            if( m_worldLevel == m_maxWorldLevel ) {
                                m_level = m_maxLevel;
                            } else {
                                m_level = 25;
                            }
                        }
                        GameCanvas.mainFont.formatNumber( m_level, m_levelText, 0 );
                    }

                // Increase world and level selection values
                } else if( Input.wasPressed( 8 ) != 0 ) {
                    if( selection == 0 ) {
                        m_moveArrowRightTL[WORLD_ROW] = ResourceLoader.leftRightArrows.getHeight() >> 1;

                        // Increment world level
                        m_worldLevel++;
                        // Going past the highest unlocked world wraps back to world 1.
                        if( m_worldLevel > m_maxWorldLevel ) {
                            m_worldLevel = 1;
                        }
                        GameCanvas.mainFont.formatNumber( m_worldLevel, m_worldText, 0 );

                    } else if( selection == 1 ) {
                        m_moveArrowRightTL[LEVEL_ROW] = ResourceLoader.leftRightArrows.getHeight() >> 1;

                        // Increment level
                        m_level++;
                        // In the highest world the level wraps after the last unlocked level,
                        // elsewhere after 25. For example, with 7 levels reached, level 7 in the
                        // last world goes to 1.
                        if(( m_worldLevel == m_maxWorldLevel ) && ( m_level > m_maxLevel )) {
                            m_level = 1;
                        } else if( m_level > 25 ) {
                            m_level = 1;
                        }
                        GameCanvas.mainFont.formatNumber( m_level, m_levelText, 0 );
                    }
                }

                // Don't allow a higher level than unlocked in the last world.
                if(( m_worldLevel == m_maxWorldLevel ) && ( m_level > m_maxLevel )) {
                    // Covers a world change that lands on the highest world with a level above its
                    // limit. For example, level 20 in world 2, moved right into world 3 with 7
                    // levels reached, becomes 7.
                    m_level = m_maxLevel;
                    GameCanvas.mainFont.formatNumber( m_level, m_levelText, 0 );
                }
                break;

            case S_NEW_GAME:

                // move cursor
                if( Input.wasPressed( 1048576 ) != 0 ) {
                    // Name entry uses its own up and down masks, and three rows: name, continue
                    // and cancel.
                    moveCursor( 0, 3 );

                } else if( Input.wasPressed( 2097152 ) != 0 ) {
                    moveCursor( 1, 3 );

                // Make the selection
                } else {
                    // When neither cursor mask was pressed, the row under the cursor handles
                    // input. On the name row that means letter input is read every frame.
                    switch( selection ) {

                        case 0: // Name entry

                            // Time out the letter that is currently cycling.
                            if( CHAR_LETTER_ANIM >= 0 ) {
                                // Counts down the replace window of the last letter; when it runs
                                // out, the next key starts a new letter.
                                --CHAR_LETTER_ANIM;

                                if( CHAR_LETTER_ANIM < 0 ) {
                                    CHAR_LETTER_ANIMFRESH = true;
                                    charIndex = -1;
                                }
                            }

                            handleNameInput( m_name );
                            break;
                        case 1: // Continue
                            if( Input.wasPressed( 16 ) != 0 ) {
                                // A name of at least one character is required; otherwise sound 4
                                // plays and the screen stays open.
                                if( m_name.length() > 0 ) {

                                    // The typed name is converted to font bytes before being
                                    // stored in the profile, and the profile is marked changed.
                                    Profile.setPlayerName( GameCanvas.mainFont.encodeText( m_name.toString() ) );
                                    Profile.setModified( true );

                                    GameCanvas.boardScreen.loadSavedGame();
                                    GameCanvas.boardScreen.showIntro();
                                    // The main menu offers continue from now on, because a slot
                                    // has just been filled.
                                    menuItems = MENU_CONTINUE;

                                    transIn = true;

                                } else {
                                    GameCanvas.sounds.play( 4 );
                                }
                            }
                            break;
                        case 2: // Cancel
                            if( Input.wasPressed( 16 ) != 0 ) {
                                setState( S_SLOT_EDIT );
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case S_START_SCREEN:
                // The start screen waits for mask 16 before opening the main menu.
                if( Input.wasPressed( 16 ) != 0 ) {
                    setState( S_MAINMENU );
                }
                break;

            case S_PAUSE:
                // Mask 262144, the same as 1 << 18, returns to the state saved when the pause
                // began.
                if( Input.wasPressed( 262144 ) != 0 ) {
                    setState( resumeState );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the current state into the back buffer. Temporary changes (5 extra pixels of line
     * height on the main menu, 30 extra pixels of baseY for every state) are undone at the end, so
     * they hold only during this call.
     */
    public final void render() {

        // Only the main menu uses taller lines; render() never changes the state, so the matching
        // subtraction at the end always runs.
        if( state == S_MAINMENU && !largeFont ) {
            GameCanvas.mainFont.lineHeight += 5;
            largeFont = true;
        }

        // Shift the menus down, restored at the bottom
        baseY += 30;
        Graphics g = GameCanvas.bufferGraphics;

        switch( state ) {
            case S_SPLASH: {
                // The splash page takes no input, so it lists no items.
                itemCount = 0;

                // Choose the splash screen background color
                if( pageIndex == 1 ) {
                    // Pages 1 and 2 have their own background colours; every other page uses
                    // white.
                    g.setColor( 0x71AFD4 );
                } else if( pageIndex == 2 ) {
                    g.setColor( 0 ); // black
                } else {
                    g.setColor( 0xFFFFFF ); // white
                }
                g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                // The subtraction binds tighter than the shift, so the image is centred. For
                // example, (240 - 100) >> 1 = 70.
                Image img = ResourceLoader.splashImages[pageIndex];
                g.drawImage( img, GameCanvas.screenWidth - img.getWidth() >> 1, GameCanvas.screenHeight - img.getHeight() >> 1, Graphics.TOP | Graphics.LEFT );
                break;
            }

            case S_MAINMENU: {
                itemCount = menuItems.length;
                drawBackground( g, -1 );

                GameCanvas.boardScreen.state = -2;
                final byte height = GameCanvas.mainFont.lineHeight;
                final int middleWidth = GameCanvas.screenWidth >> 1;
                // Menu entries start at the shifted baseY and go down one line height at a time.
                int middleHeight = baseY;
                for( int i = 0; i < menuItems.length; ++i ) {

                    // draw cursor rectangle
                    if( i == selection ) {
                        // Measures the highlighted entry so the cursor box fits its text.
                        final int width = GameCanvas.mainFont.lineWidth( menuItems[i], 0 );
                        highlight( g, width, middleHeight );
                    }

                    // Draw main menu strings
                    GameCanvas.mainFont.drawCentered(
                        GameCanvas.bufferGraphics,
                        middleWidth,
                        middleHeight,
                        menuItems[i] );

                    middleHeight += height;
                }
                break;
            }

            case S_CREDITS:
                itemCount = visibleRows;

                // Scrolling background for credits
                drawBackground( g, -1 );
                // drawBackground() sets the same full-screen clip, but it is set again before the
                // text.
                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

                // Draws one line of the credits from the current start and keeps the returned
                // position, which update() uses when the credits wrap.
                m_scrollPosNext = GameCanvas.mainFont.drawTextBlock(
                    g,
                    GameCanvas.screenWidth >> 1,
                    m_scrollOffset,
                    1,
                    12,
                    m_scrollPosPage,
                    true,
                    GameCanvas.mainFont.lineHeight );

                // Draws the remaining lines from the same start and offset.
                GameCanvas.mainFont.drawTextBlock(
                    g,
                    GameCanvas.screenWidth >> 1,
                    m_scrollOffset,
                    m_creditsPageCount - 1,
                    12,
                    m_scrollPosPage,
                    true,
                    GameCanvas.mainFont.lineHeight );
                break;

            case S_TEXT_SCROLL: {
                drawBackground( g, -1 );

                // The clip windows below are a quarter of the arrow image high and show one slice
                // of it: the up arrow is drawn one slice higher, so its window shows the second
                // slice, while the down arrow shows the first.
                final int indicatorHeight = ResourceLoader.upDownArrows.getHeight() >> 2;
                final int indicatorWidth = ResourceLoader.upDownArrows.getWidth();
                byte ypos;

                // The first page draws from y 0 with visibleRows - 1 lines, and later pages leave
                // the top row for the up arrow with visibleRows - 2 lines. These counts match
                // firstLines and restLines in setState().
                if( menuScroll == 0 ) {
                    ypos = 0;
                    itemCount = visibleRows - 1;
                } else {
                    ypos = GameCanvas.mainFont.lineHeight;
                    itemCount = visibleRows - 2;
                    // Centres the arrow slice vertically within the top text row and horizontally
                    // on the screen.
                    final int yy = GameCanvas.mainFont.lineHeight - indicatorHeight >> 1;
                    final int xx = GameCanvas.screenWidth - indicatorWidth >> 1;

                    // up arrow
                    g.setClip( xx, yy, indicatorWidth, indicatorHeight );
                    GameCanvas.drawImage( ResourceLoader.upDownArrows, xx, yy - indicatorHeight );
                }

                // The down arrow appears only when another page follows, which is the same test
                // update() uses to find the last page.
                if( menuLineStarts[( menuScroll + 1 )] != 0 ) {
                    final int xx = GameCanvas.screenWidth - indicatorWidth >> 1;
                    // Places the down arrow centred within the bottom row, visibleRows - 1 lines
                    // down.
                    final int yy = GameCanvas.mainFont.lineHeight * ( visibleRows - 1 ) + ( GameCanvas.mainFont.lineHeight + indicatorHeight >> 1 );

                    // down arrow
                    g.setClip( xx, yy, indicatorWidth, indicatorHeight );
                    GameCanvas.drawImage( ResourceLoader.upDownArrows, xx, yy );
                }

                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

                // Text 20 is right-aligned 4 pixels from the right edge and 2 pixels above the
                // bottom.
                final int xr = GameCanvas.screenWidth - 4 - GameCanvas.mainFont.textWidth( 20 );
                final int yr = GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight - 2;

                GameCanvas.mainFont.drawString( g, xr, yr, 20 );
                // Draws itemCount lines from the current page's start offset, beginning 10 pixels
                // from the left.
                GameCanvas.mainFont.drawTextBlock(
                    g,
                    10,
                    ypos,
                    itemCount,
                    menuText,
                    menuLineStarts[menuScroll],
                    false,
                    GameCanvas.mainFont.lineHeight );
                break;
            }

            case S_HIGHSCORES: {
                itemCount = visibleRows;
                // The high score screen draws header 8 above the list.
                drawBackground( g, 8 );

                final byte height = GameCanvas.mainFont.lineHeight;
                g.setColor( 0xFFFFFF );
                int y = m_scrollOffset;
                // The list is clipped to the lower half of the screen below one line, so scrolled
                // lines vanish above that edge.
                final int top = ( GameCanvas.screenHeight >> 1 ) + height;
                g.setClip( 0, top, GameCanvas.screenWidth, GameCanvas.screenHeight - top );

                for( int i = 0; i < model.count; ++i ) {
                    // "score : name"
                    byte [] scoreText = new byte[15];
                    GameCanvas.mainFont.formatNumber( model.scores[i], scoreText, 0 );

                    // The separator is three font glyphs followed by a 0 terminator, so
                    // textLength() can measure it like the other parts.
                    byte [] separator = new byte[4];
                    separator[0] = GameCanvas.mainFont.charMap[32];
                    separator[1] = GameCanvas.mainFont.charMap[58];
                    separator[2] = GameCanvas.mainFont.charMap[32];
                    separator[3] = 0;

                    final int scoreLength = GameCanvas.mainFont.textLength( scoreText );
                    final int separatorLength = GameCanvas.mainFont.textLength( separator );
                    final int nameLength = GameCanvas.mainFont.textLength( model.names[i] );

                    // The row buffer has 50 bytes, so score, separator and name together must stay
                    // below that to leave room for the terminator.
                    byte [] line = new byte[50];
                    System.arraycopy( scoreText, 0, line, 0, scoreLength );
                    System.arraycopy( separator, 0, line, scoreLength, separatorLength );
                    System.arraycopy( model.names[i], 0, line, scoreLength + separatorLength, nameLength );
                    // drawCentered() reads the row up to this 0.
                    line[scoreLength + separatorLength + nameLength] = 0;

                    GameCanvas.mainFont.drawCentered( GameCanvas.bufferGraphics, GameCanvas.screenWidth >> 1, y, line );
                    y += height;
                }
                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
                break;
            }

            case S_MESSAGE: {
                drawBackground( g, -1 );
                final byte height = GameCanvas.mainFont.lineHeight;
                // Id 0 means no message, so only the background is drawn.
                if( messageTextId != 0 ) {
                    // Draws up to four lines of the message, 4 pixels from the left, starting at
                    // the shifted baseY.
                    GameCanvas.mainFont.drawTextBlock( g, 4, baseY, 4, messageTextId, 0, false, height );
                }
                break;
            }

            case S_LOBBY_WAIT:
                drawBackground( g, 18 );
                break;

            case S_SOUNDTEST: {
                itemCount = 3;

                drawBackground( g, 11 );

                final byte height = GameCanvas.mainFont.lineHeight;
                final int y = baseY + ( GameCanvas.mainFont.lineHeight << 1 );

                g.setColor( C_CURSOR );
                // The sound-test panel is 80 pixels wide and centred: (240 - 80) >> 1 = 80 on a
                // 240 pixel screen.
                final int x = GameCanvas.screenWidth - 80 >> 1;
                // The cursor bar moves one line height for each selection step.
                g.fillRect( x, y + height * selection + 5, 80, 11 );

                // volume bar
                for( int i = 0; i < 10; ++i ) {
                    // Bars below m_volume are lit. For example, volume 5 lights the first five of
                    // ten bars, each 6 pixels apart.
                    if( i < m_volume ) {
                        g.setColor( 0x00FF00 );
                    } else {
                        g.setColor( 0 ); // black
                    }
                    g.fillRect( x + 11 + i * 6, y + 7, 4, 6 );
                }

                // Texts 65 and 64 sit at the left and right ends of the bar.
                GameCanvas.mainFont.drawString( GameCanvas.bufferGraphics, x + 11 - 8, y + 5, 65 );
                GameCanvas.mainFont.drawString( GameCanvas.bufferGraphics, x + 11 + 60, y + 5, 64 );
                GameCanvas.mainFont.drawCentered( GameCanvas.bufferGraphics, GameCanvas.screenWidth >> 1, y + height + 4, 19 );
                GameCanvas.mainFont.drawCentered( GameCanvas.bufferGraphics, GameCanvas.screenWidth >> 1, y + ( height << 1 ) + 4, 20 );
                break;
            }

            case S_INFO:
                drawBackground( g, 27 );
                break;

            case S_OPTIONS: {
                itemCount = optionItems.length;
                drawBackground( g, 6 );

                final byte height = GameCanvas.mainFont.lineHeight;
                final int middleWidth = GameCanvas.screenWidth >> 1;
                // The entries start two lines below baseY, where drawBackground() has drawn the
                // header.
                int middleHeight = baseY + ( GameCanvas.mainFont.lineHeight << 1 );

                for( int i = 0; i < optionItems.length; ++i ) {
                    // draw cursor rectangle
                    if( i == selection ) {
                        final int width = GameCanvas.mainFont.lineWidth( optionItems[i], 0 );
                        highlight( g, width, middleHeight );
                    }

                    GameCanvas.mainFont.drawCentered(
                        GameCanvas.bufferGraphics,
                        middleWidth,
                        middleHeight,
                        optionItems[i] );

                    middleHeight += height;
                }
                break;
            }

            case S_CONFIRM_RESET:
            case S_CONFIRM_EXIT:
            case S_CONFIRM_OVERWRITE:
            case S_PROMPT:
            case S_CONFIRM_OPTIONS: {
                itemCount = 2;

                // The header text differs for each confirmation state while the yes and no entries
                // are shared.
                if(( state == S_CONFIRM_EXIT ) || ( state == S_CONFIRM_OPTIONS )) {
                    drawBackground( g, 51 );
                } else if( state == S_CONFIRM_RESET ) {
                    drawBackground( g, 50 );
                } else if( state == S_PROMPT ) {
                    drawBackground( g, 87 );
                } else {
                    drawBackground( g, 58 );
                }

                final byte height = GameCanvas.mainFont.lineHeight;
                final int middleWidth = GameCanvas.screenWidth >> 1;
                int middleHeight = baseY + ( GameCanvas.mainFont.lineHeight << 1 );

                for( int i = 0; i < MENU_YES_NO.length; ++i ) {

                    // draw cursor rectangle
                    if( i == selection ) {
                        final int width = GameCanvas.mainFont.lineWidth( MENU_YES_NO[i], 0 );
                        highlight( g, width, middleHeight );
                    }

                    // draw text
                    GameCanvas.mainFont.drawCentered(
                        GameCanvas.bufferGraphics,
                        middleWidth,
                        middleHeight,
                        MENU_YES_NO[i] );

                    middleHeight += height;
                }

                if( state == S_PROMPT ) {
                    // The prompt adds two more centred lines of text 88 below the yes and no
                    // entries.
                    GameCanvas.mainFont.drawTextBlock( g, GameCanvas.screenWidth >> 1, middleHeight, 2, 88, 0, true, GameCanvas.mainFont.lineHeight );
                }
                break;
            }

            case S_SLOT_EDIT: {
                itemCount = 5;

                drawBackground( g, 57 );
                final int middleHeight = baseY + ( GameCanvas.mainFont.lineHeight << 1 );

                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

                // save slots, empty ones show a placeholder string
                for( int i = 0; i < 3; ++i ) {

                    // is this the element currently selected?
                    if( i == selection ) {
                        // An empty slot is measured by its placeholder text 59, so the cursor box
                        // fits what is drawn.
                        final int width = ( slotNames[i][0] != 0 ) ?
                                          GameCanvas.mainFont.textWidth( slotNames[i] ) : GameCanvas.mainFont.lineWidth( 59, 0 );
                        final int x = ( GameCanvas.screenWidth - width >> 1 ) - 10;

                        g.setColor( C_CURSOR );
                        g.fillRect( x, middleHeight + ( GameCanvas.mainFont.lineHeight * i ), width + 20, GameCanvas.mainFont.lineHeight );
                    }
                    if( slotNames[i][0] != 0 ) {
                        GameCanvas.mainFont.drawCentered(
                            g,
                            GameCanvas.screenWidth >> 1,
                            middleHeight + ( GameCanvas.mainFont.lineHeight * i ),
                            slotNames[i] );
                    } else {
                        GameCanvas.mainFont.drawCentered(
                            g,
                            GameCanvas.screenWidth >> 1,
                            middleHeight + ( GameCanvas.mainFont.lineHeight * i ),
                            59 );
                    }
                }

                // Back sits on row 4, leaving row 3 empty, so its cursor is placed at selection +
                // 1.
                if( selection == 3 ) {
                    final int width = GameCanvas.mainFont.lineWidth( 20, 0 );
                    final int x = ( GameCanvas.screenWidth - width >> 1 ) - 10;
                    final int y = middleHeight + ( GameCanvas.mainFont.lineHeight * ( selection + 1 ) );
                    g.setColor( C_CURSOR );
                    g.fillRect( x, y, width + 20, GameCanvas.mainFont.lineHeight );
                }

                // back
                GameCanvas.mainFont.drawCentered(
                    g,
                    GameCanvas.screenWidth >> 1,
                    middleHeight + ( GameCanvas.mainFont.lineHeight * 4 ),
                    20 );
                break;
            }

            case S_SLOT_MENU: {
                // The slot menu has no header text; its entries start two lines below baseY.
                itemCount = m_menuSlot.length;
                drawBackground( g, -1 );

                final byte height = GameCanvas.mainFont.lineHeight;
                final int middleWidth = GameCanvas.screenWidth >> 1;
                int middleHeight = baseY + ( GameCanvas.mainFont.lineHeight << 1 );

                for( int i = 0; i < m_menuSlot.length; ++i ) {

                    // draw cursor rectangle
                    if( i == selection ) {
                        highlight( g, GameCanvas.mainFont.lineWidth( m_menuSlot[i], 0 ), middleHeight );
                    }

                    // draw text
                    GameCanvas.mainFont.drawCentered(
                        GameCanvas.bufferGraphics,
                        middleWidth,
                        middleHeight,
                        m_menuSlot[i] );

                    middleHeight += height;
                }
                break;
            }

            case S_LEVEL_SELECT: {
                itemCount = 7;

                drawBackground( g, -1 );

                final int centerWidth = GameCanvas.screenWidth >> 1;
                int centerHeight = baseY;
                final byte step = GameCanvas.mainFont.lineHeight;
                // Each arrow is clipped to half the image width and height. The left arrow is
                // drawn half a width further left, so its window shows the right half; the
                // vertical offset from update() picks the upper or lower half.
                final int halfWidth = ResourceLoader.leftRightArrows.getWidth() >> 1;
                final int halfHeight = ResourceLoader.leftRightArrows.getHeight() >> 1;
                final int leftRightSpacing = 10;

                // Both rows use the width of text 93 for the cursor and arrow positions, so the
                // arrows stay in place whatever digits are shown.
                final int numberWidth = GameCanvas.mainFont.textWidth( 93 );

                // World #
                g.setColor( C_BACKGROUND_SKY );
                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    centerWidth,
                    centerHeight,
                    61 );
                centerHeight += step;

                // Row 0 of the level select cursor highlights the world number.
                if( 0 == selection ) {
                    highlight( g, numberWidth, centerHeight );
                }

                // Print # of world
                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    centerWidth,
                    centerHeight,
                    m_worldText );

                // arrow on the left side
                GameCanvas.setClipRect(
                    centerWidth - numberWidth - halfWidth - leftRightSpacing,
                    centerHeight + 2,
                    halfWidth, halfHeight );

                GameCanvas.drawImage(
                    ResourceLoader.leftRightArrows,
                    centerWidth - numberWidth - halfWidth - leftRightSpacing - halfWidth,
                    centerHeight + 2 - m_moveArrowLeftTL[WORLD_ROW] );

                // arrow on the right side
                GameCanvas.setClipRect(
                    centerWidth + numberWidth + leftRightSpacing,
                    centerHeight + 2,
                    halfWidth, halfHeight );

                GameCanvas.drawImage(
                    ResourceLoader.leftRightArrows,
                    centerWidth + numberWidth + leftRightSpacing,
                    centerHeight + 2 - m_moveArrowRightTL[WORLD_ROW] );

                // offset one row
                GameCanvas.setClipRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
                // Moves down one row to the level subtitle.
                centerHeight += step;

                // Level # sub-title
                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    centerWidth,
                    centerHeight,
                    62 );
                centerHeight += step;

                // Row 1 of the cursor highlights the level number.
                if( 1 == selection ) {
                    highlight( g, numberWidth, centerHeight );
                }

                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    centerWidth,
                    centerHeight,
                    m_levelText );

                // arrow on the left side
                GameCanvas.setClipRect(
                    centerWidth - numberWidth - halfWidth - leftRightSpacing,
                    centerHeight + 2,
                    halfWidth, halfHeight );

                GameCanvas.drawImage(
                    ResourceLoader.leftRightArrows,
                    centerWidth - numberWidth - halfWidth - leftRightSpacing - halfWidth,
                    centerHeight + 2 - m_moveArrowLeftTL[LEVEL_ROW] );

                // arrow on the right side
                GameCanvas.setClipRect(
                    centerWidth + numberWidth + leftRightSpacing,
                    centerHeight + 2,
                    halfWidth, halfHeight );

                GameCanvas.drawImage(
                    ResourceLoader.leftRightArrows,
                    centerWidth + numberWidth + leftRightSpacing,
                    centerHeight + 2 - m_moveArrowRightTL[LEVEL_ROW] );

                // offset one row
                GameCanvas.setClipRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
                // Leaves an empty row between the level number and the play entry.
                centerHeight += step + step;

                // Play game sub-title
                if( 2 == selection ) {
                    highlight( g, GameCanvas.mainFont.lineWidth( 54, 0 ), centerHeight );
                }

                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    centerWidth,
                    centerHeight,
                    54 );

                // offset one row
                centerHeight += step;

                // Back sub-title
                if( 3 == selection ) {
                    highlight( g, GameCanvas.mainFont.lineWidth( 20, 0 ), centerHeight );
                }

                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    centerWidth,
                    centerHeight,
                    20 );

                break;
            }

            case S_NEW_GAME: {
                // Name entry shows the title, the typed name, an empty row, continue and cancel.
                itemCount = 5;
                drawBackground( g, -1 );
                final int middleWidth = GameCanvas.screenWidth >> 1;
                int middleHeight = baseY;
                final byte height = GameCanvas.mainFont.lineHeight;

                // Name title
                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    middleWidth,
                    middleHeight,
                    32 );
                middleHeight += height;

                if( 0 == selection ) {
                    // The box follows the typed name's width and grows as letters are added.
                    highlight( g, GameCanvas.mainFont.textWidth( m_name.toString() ), middleHeight );
                }

                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    middleWidth,
                    middleHeight,
                    m_name.toString() );

                // offset two rows
                middleHeight += height + height;

                if( 1 == selection ) {
                    highlight( g, GameCanvas.mainFont.lineWidth( 54, 0 ), middleHeight );
                }

                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    middleWidth,
                    middleHeight,
                    54 );

                // offset one row
                middleHeight += height;

                if( 2 == selection ) {
                    highlight( g, GameCanvas.mainFont.lineWidth( 20, 0 ), middleHeight );
                }

                GameCanvas.mainFont.drawCentered(
                    GameCanvas.bufferGraphics,
                    middleWidth,
                    middleHeight,
                    20 );

                break;
            }

            case S_START_SCREEN:
                // Text 66 is centred two lines above the bottom of the screen.
                itemCount = 1;

                drawBackground( g, -1 );
                GameCanvas.mainFont.drawCentered(
                    g,
                    GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight - ( GameCanvas.mainFont.lineHeight << 1 ),
                    66 );
                break;

            case S_PAUSE: {
                // The pause screen shows header 90 and text 79 in the bottom-right corner, 2
                // pixels from the edges.
                drawBackground( GameCanvas.bufferGraphics, 90 );

                final int amount = GameCanvas.mainFont.textWidth( 79 );
                final int x = GameCanvas.screenWidth - amount - 2;
                final int y = GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight - 2 ;

                GameCanvas.mainFont.drawString( GameCanvas.bufferGraphics, x, y, 79 );
                break;
            }

            default: // nothing
                break;
        }

        // Reset offset to relative to the top
        baseY -= 30;

        // Undoes the line height increase from the top of render(), so other screens and update()
        // see the normal height.
        if( state == S_MAINMENU && largeFont ) {
            GameCanvas.mainFont.lineHeight -= 5;
            largeFont = false;
        }
    }

    /**
     * Clears to the background colour, centres the optional background image and the title image,
     * and draws the header text. Soft-key labels appear only on the menu states listed below,
     * judged by drawState from the last update().
     */
    private static void drawBackground( Graphics g, int headerText ) {
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

        g.setColor( C_BACKGROUND_SKY );
        g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

        // render the background if one exists
        if( ResourceLoader.titleBackground != null ) {
            // The background image is centred with the same subtract-then-shift rule as the splash
            // images.
            g.drawImage(
                ResourceLoader.titleBackground,
                GameCanvas.screenWidth - ResourceLoader.titleBackground.getWidth() >> 1,
                GameCanvas.screenHeight - ResourceLoader.titleBackground.getHeight() >> 1,
                Graphics.TOP | Graphics.LEFT );
        }

        // no title image on the credits and the instructions
        if(( state != S_CREDITS ) &&
            ( state != S_TEXT_SCROLL )) {

            // The title image is centred along the top edge; baseY is measured from its height.
            g.drawImage(
                ResourceLoader.titleImage,
                GameCanvas.screenWidth - ResourceLoader.titleImage.getWidth() >> 1,
                0,
                Graphics.TOP | Graphics.LEFT );
        }

        // Draw header text
        if( headerText != -1 ) {
            // The header sits on the first text row in the instructions and at baseY elsewhere.
            // Because render() has already shifted baseY, headers and entries share the offset.
            GameCanvas.mainFont.drawCentered(
                GameCanvas.bufferGraphics,
                GameCanvas.screenWidth >> 1,
                ( state == S_TEXT_SCROLL ) ? (int) GameCanvas.mainFont.lineHeight : baseY,
                headerText );
        }

        // only draw the soft keys on menu screens
        if(( drawState == S_MAINMENU ) ||
            ( drawState == S_OPTIONS ) ||
            ( drawState == S_CONFIRM_EXIT ) ||
            ( drawState == S_SLOT_EDIT ) ||
            ( drawState == S_CONFIRM_OVERWRITE ) ||
            ( drawState == S_SLOT_MENU ) ||
            ( drawState == S_NEW_GAME ) ||
            ( drawState == S_LEVEL_SELECT ) ||
            ( drawState == DRAW_NAME_FIELD ) ) {

            // The select label is drawn 5 pixels from the left and 15 pixels above the bottom.
            GameCanvas.mainFont.drawString( g, 5, GameCanvas.screenHeight - 15, GameCanvas.selectLabel );

            // render 'back' button unless on main menu
            if( drawState != S_MAINMENU ) {
                // The back label is right-aligned 5 pixels from the edge. The main menu has no
                // back action, so it gets no back label.
                GameCanvas.mainFont.drawString(
                    g,
                    GameCanvas.screenWidth - 5 - GameCanvas.mainFont.textWidth( GameCanvas.backLabel ),
                    GameCanvas.screenHeight - 15,
                    GameCanvas.backLabel );
            }
        }
    }

    /**
     * dir 0 moves up and dir 1 moves down, both wrapping within elements entries; any other dir
     * leaves the cursor unchanged. For example, with 4 entries, moving up from 0 gives 3.
     */
    private final void moveCursor( final int dir, final int elements ) {

        // Move up, wrapping around
        if( dir == 0 ) {
            --selection;
            if( selection < 0 ) {
                selection = elements - 1;
            }

        // Move down, wrapping around
        } else if( dir == 1 ) {
            ++selection;
            if( selection >= elements ) {
                selection = 0;
            }
        }
    }

    /**
     * Adds the finished game's score to the high score model, together with the current slot's
     * entry from Profile.slotData, and returns to the main menu, which then re-checks for a saved
     * game.
     */
    public final void recordFinalScore() {

        // Record the score of the finished game and return to the main menu
        model.addScore( Profile.slotData[Profile.currentSlot], BoardScreen.score );

        setState( S_MAINMENU );
    }

    /**
     * Checks one key mask per frame in a fixed order, and only the first pressed mask is handled.
     * Backspace and the two digit keys edit text directly; each letter key passes its letter set
     * to cycleChar().
     */
    private final void handleNameInput( final StringBuffer text ) {

        // backspace
        if( Input.wasPressed( 4194304 ) != 0 ) {
            if(( text.length() > 0 )) {
                text.setLength( text.length() - 1 );
                // After a deletion the next letter appends instead of replacing what is now the
                // last character.
                CHAR_LETTER_ANIMFRESH = true;
            }

        } else if( Input.wasPressed( 64 ) != 0 ) {
            // Digits are appended only below the buffer's limit: 10 for codeBuffer and 3 for
            // m_name.
            if(( text == codeBuffer && text.length() < 10 ) ||
                ( text == m_name && text.length() < 3 )) {
                text.append( '0' );
            }

            // Recording the digit key means any letter key that follows counts as a different key,
            // so a cycling letter is finished.
            m_lastKeyPressed = 64;
            CHAR_LETTER_ANIMFRESH = true;

        } else if( Input.wasPressed( 256 ) != 0 ) {
            if(( text == codeBuffer && text.length() < 10 ) ||
                ( text == m_name && text.length() < 3 )) {
                text.append( '1' );
            }

            m_lastKeyPressed = 256;
            CHAR_LETTER_ANIMFRESH = true;

        // pressing another key starts a new letter
        } else if( Input.wasPressed( 512 ) != 0 ) {
            // A different key from the one that started the cycling letter ends that letter. The
            // new letter then starts at its set's first entry and is appended rather than
            // replacing.
            if( charIndex != -1 && m_lastKeyPressed != 512 ) {
                CHAR_LETTER_ANIMFRESH = true;
                charIndex = -1;
            }

            // The same key pressed again within the window advances the set. For example, two
            // quick presses of mask 512 give 'A', then replace it with 'B'.
            cycleChar( new char[] { 'A', 'B', 'C' }, text );
            m_lastKeyPressed = 512;

        } else if( Input.wasPressed( 1024 ) != 0 ) {
            if( charIndex != -1 && m_lastKeyPressed != 1024 ) {
                CHAR_LETTER_ANIMFRESH = true;
                charIndex = -1;
            }

            cycleChar( new char[] { 'D', 'E', 'F' }, text );
            m_lastKeyPressed = 1024;

        } else if( Input.wasPressed( 2048 ) != 0 ) {
            if( charIndex != -1 && m_lastKeyPressed != 2048 ) {
                CHAR_LETTER_ANIMFRESH = true;
                charIndex = -1;
            }

            cycleChar( new char[] { 'G', 'H', 'I' }, text );
            m_lastKeyPressed = 2048;

        } else if( Input.wasPressed( 4096 ) != 0 ) {
            if( charIndex != -1 && m_lastKeyPressed != 4096 ) {
                CHAR_LETTER_ANIMFRESH = true;
                charIndex = -1;
            }

            cycleChar( new char[] { 'J', 'K', 'L' }, text );
            m_lastKeyPressed = 4096;

        } else if( Input.wasPressed( 8192 ) != 0 ) {
            if( charIndex != -1 && m_lastKeyPressed != 8192 ) {
                CHAR_LETTER_ANIMFRESH = true;
                charIndex = -1;
            }

            cycleChar( new char[] { 'M', 'N', 'O' }, text );
            m_lastKeyPressed = 8192;

        } else if( Input.wasPressed( 16384 ) != 0 ) {
            if( charIndex != -1 && m_lastKeyPressed != 16384 ) {
                CHAR_LETTER_ANIMFRESH = true;
                charIndex = -1;
            }

            cycleChar( new char[] { 'P', 'Q', 'R', 'S' }, text );
            m_lastKeyPressed = 16384;

        } else if( Input.wasPressed( 32768 ) != 0 ) {
            if( charIndex != -1 && m_lastKeyPressed != 32768 ) {
                CHAR_LETTER_ANIMFRESH = true;
                charIndex = -1;
            }

            cycleChar( new char[] { 'T', 'U', 'V' }, text );
            m_lastKeyPressed = 32768;

        } else if( Input.wasPressed( 65536 ) != 0 ) {
            if( charIndex != -1 && m_lastKeyPressed != 65536 ) {
                CHAR_LETTER_ANIMFRESH = true;
                charIndex = -1;
            }

            cycleChar( new char[] { 'W', 'X', 'Y', 'Z' }, text );
            m_lastKeyPressed = 65536;
        }
    }

    /**
     * Advances charIndex through the key's letter set, wrapping to the start. For codeBuffer it
     * appends the set's last letter at once, with no cycling. For the name it appends a new letter
     * while CHAR_LETTER_ANIMFRESH is set, otherwise replaces the last one, and restarts the
     * replace window.
     */
    private final void cycleChar( final char [] chars, final StringBuffer text ) {

        // Starting from -1, the first press picks index 0.
        ++charIndex;

        // Sets have three or four letters; for example, the fourth press on 'P'..'S' shows 'S' and
        // the fifth wraps to 'P'.
        if( charIndex >= chars.length ) {
            charIndex = 0;
        }

        if( text == codeBuffer ) {

            // codes take the last character of the key directly
            if( codeBuffer.length() < 10 ) {
                // Codes take the set's last letter, up to 10 characters, and charIndex is reset so
                // each press starts over.
                codeBuffer.append( chars[chars.length - 1] );
            }
            charIndex = -1;

        } else {

            if( CHAR_LETTER_ANIMFRESH ) {

                // watch for buffer overrun
                if( text.length() < 3 ) {
                    // A new letter is appended only while the name has fewer than three
                    // characters.
                    text.append( chars[charIndex] );
                }

            } else {
                // replace the letter that is still cycling
                text.setCharAt( m_name.length() - 1, chars[charIndex] );
            }
            // Each letter key press restarts the window during which the same key replaces this
            // letter.
            CHAR_LETTER_ANIM = CHAR_LETTER_ANIM_FRAMES;
        }

        // Cleared after every call, so until the window runs out or another key is pressed,
        // further presses replace the last letter.
        CHAR_LETTER_ANIMFRESH = false;
    }
}
