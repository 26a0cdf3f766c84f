/*
 * Drives the main menu and each title screen it opens through the host by pressing keys and
 * waiting on the title screen's static state. Every test starts from the main menu and must end
 * back there, at TitleScreen state 1, so that the next test can begin. The options test also reads
 * the profile record store to check that the sound toggle is saved. The sound loop-count test
 * builds a SoundPlayer directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2 to 6: the main menu and the title screens that it opens, each left again for the main
 * menu.
 */
public class TitleJobsTest {

    /**
     * This runs once for the whole class, so the tests share one running game and depend on each
     * other leaving it at the main menu.
     */
    @BeforeClass
    public static void start() {
        Host.startToMainMenu();
    }

    @Test
    public void mainMenuWrapsAndTheLeftSoftKeySelects() {
        assertArrayEquals(TitleScreen.MENU_NEWGAME, TitleScreen.menuItems);
        Host.press(Host.UP);
        // Up is expected to wrap to index 5, the last item, and down from there to wrap back to
        // index 0.
        Host.waitFor("the last item", () -> TitleScreen.selection == 5);
        Host.press(Host.DOWN);
        Host.waitFor("the first item", () -> TitleScreen.selection == 0);

        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the slot list", () -> TitleScreen.state == 17);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    @Test
    public void optionsSwitchTheSoundAndKeepItInTheProfile() throws Exception {
        Host.chooseFromMainMenu(6, 13);
        // Item 46 is the label shown while sound is on, and 47 while it is off, as the two toggles
        // below confirm.
        assertEquals(46, GameCanvas.titleScreen.optionItems[0]);

        Host.press(Host.SELECT);
        // Select toggles the sound, and the wait is on profile flag 1.
        Host.waitFor("sound off in the profile", () -> !Profile.isFlagSet(1));
        assertEquals(47, GameCanvas.titleScreen.optionItems[0]);
        assertFalse(GameCanvas.sounds.enabled);
        // The saved record's bit value 2 is checked as well, so the toggle must reach the record
        // store and not stay only in memory.
        assertEquals(0, storedFlags() & 2);

        Host.press(Host.SELECT);
        Host.waitFor("sound on in the profile", () -> Profile.isFlagSet(1));
        assertEquals(46, GameCanvas.titleScreen.optionItems[0]);
        assertTrue(GameCanvas.sounds.enabled);
        assertEquals(2, storedFlags() & 2);

        // Down moves to the second option, and selecting it returns to the main menu; the screen
        // is then reopened to check that the right soft key also leaves it.
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
        Host.chooseFromMainMenu(6, 13);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    @Test
    public void aSoundLoadedForThreePlaysKeepsItsLoopCount() {
        // A one-byte array is enough here, since only the stored loop count is checked.
        assertEquals(3, new SoundPlayer(new byte[] {0}, 3).loopCount);
    }

    @Test
    public void instructionsPageOnAndBack() {
        Host.chooseFromMainMenu(7, 3);
        // A non-zero start for line index 1 means a second page exists; the paging loop below
        // stops at a zero entry.
        assertTrue("more than one page", TitleScreen.menuLineStarts[1] != 0);

        Host.press(Host.DOWN);
        Host.waitFor("the second page", () -> TitleScreen.menuScroll == 1);
        Host.press(Host.UP);
        Host.waitFor("the first page", () -> TitleScreen.menuScroll == 0);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);

        Host.chooseFromMainMenu(7, 3);
        // Select moves forward one page until the next page's start is zero, meaning the last
        // page; one more select then leaves for the main menu.
        while (TitleScreen.menuLineStarts[TitleScreen.menuScroll + 1] != 0) {
            int page = TitleScreen.menuScroll;
            Host.press(Host.SELECT);
            Host.waitFor("the next page", () -> TitleScreen.menuScroll == page + 1);
        }
        Host.press(Host.SELECT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    @Test
    public void creditsScrollLineByLineAndStartOver() {
        Host.chooseFromMainMenu(9, 2);
        // The scroll must first pass the first line and then return to zero, which shows the
        // credits starting over rather than stopping.
        Host.waitFor("the second line at the top", () -> TitleScreen.m_scrollPosPage > 0);
        Host.waitFor("the credits starting over", () -> TitleScreen.m_scrollPosPage == 0);
        Host.press(Host.SELECT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    @Test
    public void highScoresShowTheTableScrolling() {
        TitleScreen title = GameCanvas.titleScreen;
        // Scores are added to the model before the screen opens, with names encoded by the main
        // font.
        title.model.addScore(GameCanvas.mainFont.encodeText("ANN"), 1200);
        title.model.addScore(GameCanvas.mainFont.encodeText("BOB"), 3400);

        Host.chooseFromMainMenu(8, 4);
        int start = title.m_scrollOffset;
        Host.waitFor("the table scrolling", () -> title.m_scrollOffset < start - 10);
        // Although 3400 was added after 1200, it lands in row 0.
        assertEquals(3400, title.model.scores[0]);
        Host.press(Host.SELECT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    /**
     * The option flags as the record store holds them.
     */
    private static int storedFlags() throws Exception {
        // false opens only an existing store; the first byte of record 1 holds the option flags.
        RecordStore store = RecordStore.openRecordStore("profile", false);
        int flags = store.getRecord(1)[0];
        store.closeRecordStore();
        return flags;
    }
}
