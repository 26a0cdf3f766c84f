/*
 * Drives the running game with the host's key presses to check continuing a saved slot: the board
 * in progress comes back, the level select offers the worlds and levels recorded in the save data,
 * loadSavedGame reads back what Profile stores, and Continue will not open an empty slot. All
 * tests share one MIDlet and its static fields. They run in name order, and each leaves the main
 * menu showing for the next one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9 and 13: continuing a saved slot, the level select, and the saved game's byte layout.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

    /**
     * Runs once before the tests, so slot 0 holds the first board left with the right soft key,
     * which the first test continues.
     */
    @BeforeClass
    public static void start() {
        Host.startToMainMenu();
        Host.newGame(0, '2');
        Host.press(Host.RIGHT_SOFT);
        // Both states are checked because the canvas and the title screen change separately.
        Host.waitFor("the main menu", () -> GameCanvas.state == 0 && TitleScreen.state == 1);
    }

    @Test
    public void continueRestoresTheBoardInProgress() {
        BoardScreen board = GameCanvas.boardScreen;
        // The copies hold the values as they were left, since the tiles array is overwritten below
        // and the load may write into the same arrays.
        byte[][] flags = copy(board.flags);
        byte[][] tiles = copy(board.tiles);
        int time = board.timeLeft;
        int lives = board.lives;
        int score = BoardScreen.score;
        // Changing tiles, lives and score in place means the assertions after Continue can only
        // pass if these values are read back from the save.
        for (byte[] column : board.tiles) {
            java.util.Arrays.fill(column, (byte) 1);
        }
        board.lives = 9;
        BoardScreen.score = 777;

        openSlotMenu();
        Host.press(Host.SELECT);
        Host.waitFor("the board", () -> GameCanvas.state == 1 && board.state == 0);
        assertArrayEquals(flags, board.flags);
        assertArrayEquals(tiles, board.tiles);
        assertEquals(lives, board.lives);
        assertEquals(score, BoardScreen.score);
        // Time may run down a little between leaving and these checks, so up to 99 below the saved
        // value is accepted, but never more than it.
        assertTrue(board.timeLeft <= time && board.timeLeft > time - 100);

        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> GameCanvas.state == 0 && TitleScreen.state == 1);
    }

    @Test
    public void levelSelectOffersWhatWasReached() {
        // The select then shows 3 and 5, one above the stored 2 and 4, and the free-play board
        // below starts at world 2, level 4.
        Profile.saveData[5] = 2;
        Profile.saveData[6] = 4;
        openSlotMenu();
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the level select", () -> TitleScreen.state == 19);
        assertEquals(3, TitleScreen.m_worldLevel);
        assertEquals(5, TitleScreen.m_level);

        // From world 3, the last one reached, RIGHT wraps to 1 and LEFT wraps back to 3.
        pressAndWait(Host.RIGHT, () -> TitleScreen.m_worldLevel == 1);
        pressAndWait(Host.LEFT, () -> TitleScreen.m_worldLevel == 3);
        pressAndWait(Host.LEFT, () -> TitleScreen.m_worldLevel == 2);
        pressAndWait(Host.DOWN, () -> TitleScreen.selection == 1);
        // In world 2, an earlier world, the level can go past 5: RIGHT from 5 reaches 6.
        pressAndWait(Host.LEFT, () -> TitleScreen.m_level == 4);
        pressAndWait(Host.RIGHT, () -> TitleScreen.m_level == 5);
        pressAndWait(Host.RIGHT, () -> TitleScreen.m_level == 6);
        // back in the last world reached, the level is held to the one reached there
        pressAndWait(Host.UP, () -> TitleScreen.selection == 0);
        pressAndWait(Host.RIGHT, () -> TitleScreen.m_worldLevel == 3);
        assertEquals(5, TitleScreen.m_level);
        pressAndWait(Host.DOWN, () -> TitleScreen.selection == 1);
        // In the last world the levels wrap between 1 and 5, so 5 is the top there.
        pressAndWait(Host.RIGHT, () -> TitleScreen.m_level == 1);
        pressAndWait(Host.LEFT, () -> TitleScreen.m_level == 5);

        pressAndWait(Host.DOWN, () -> TitleScreen.selection == 2);
        Host.press(Host.SELECT);
        // The screen is read after the key, and the wait checks that same screen.
        BoardScreen board = GameCanvas.boardScreen;
        Host.waitFor("the free-play board", () -> GameCanvas.state == 1 && board.state == 0);
        assertTrue(board.freePlay);
        assertEquals(2, board.world);
        assertEquals(4, board.level);

        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> GameCanvas.state == 0 && TitleScreen.state == 1);
        // Walks back out one screen at a time, checking that each leads to the one before and
        // ending on the main menu.
        openSlotMenu();
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the level select", () -> TitleScreen.state == 19);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the slot menu", () -> TitleScreen.state == 18);
        Host.press(Host.UP);
        Host.press(Host.SELECT);
        Host.waitFor("the slot list", () -> TitleScreen.state == 17);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    @Test
    public void savedGameLayoutIsReadBackByTheBoard() {
        BoardScreen board = GameCanvas.boardScreen;
        byte[][] flags = new byte[8][8];
        byte[][] tiles = new byte[8][8];
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                // The eight diagonal cells get 0x81, and the test expects markedCount 8 to match
                // them.
                flags[c][r] = (byte) (r == 7 && c == 2 ? 2 : c == r ? 0x81 : 1);
                // Since r*5 adds a multiple of 5, each value depends only on the column: column 2
                // gives 1 + 6 % 5 = 2.
                tiles[c][r] = (byte) (1 + (c * 3 + r * 5) % 5);
            }
        }
        Profile.storeGame(3, 123456, 7, 2, 1, 1000, flags, tiles);
        board.loadSavedGame();
        assertEquals(3, board.lives);
        assertEquals(123456, BoardScreen.score);
        assertEquals(7, board.level);
        assertEquals(2, board.world);
        assertEquals(1, board.streak);
        assertEquals(1000, board.timeLeft);
        assertArrayEquals(flags, board.flags);
        assertArrayEquals(tiles, board.tiles);
        assertEquals(8, board.markedCount);
        assertEquals(150000, board.nextLifeScore);

        // progress alone leaves no board in progress: the saved level starts afresh
        Profile.storeProgress(2, 500, 3, 1, 0);
        // The asserts below take storeProgress's third and fourth arguments as the level and
        // world.
        board.loadSavedGame();
        assertEquals(3, board.level);
        assertEquals(1, board.world);
        assertEquals(board.timeLimit, board.timeLeft);
        assertEquals(0, board.state);
    }

    @Test
    public void continueRefusesAnEmptySlot() {
        Host.chooseFromMainMenu(5, 17);
        // Slot 1 is left empty by the setup. After SELECT, the cursor still moves to slot 2 and
        // the state stays on the slot list.
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.press(Host.DOWN);
        Host.waitFor("the next slot", () -> TitleScreen.selection == 2);
        assertEquals(17, TitleScreen.state);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    /**
     * Opens the menu of slot 0 from the main menu's Continue.
     */
    private static void openSlotMenu() {
        // Item 5 is Continue. The cursor starts on slot 0, so SELECT opens that slot's menu.
        Host.chooseFromMainMenu(5, 17);
        Host.press(Host.SELECT);
        Host.waitFor("the slot menu", () -> TitleScreen.state == 18);
    }

    private static void pressAndWait(int key, java.util.function.BooleanSupplier condition) {
        // Waiting after each key lets the next key act on the screen as the last one left it.
        Host.press(key);
        Host.waitFor("the key's effect", condition);
    }

    private static byte[][] copy(byte[][] cells) {
        byte[][] copy = new byte[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            // Each row is cloned, so the copy shares no rows with the board's arrays.
            copy[i] = cells[i].clone();
        }
        return copy;
    }
}
