/*
 * Checks BoardScreen's level rules by building fixed boards and stepping update() one frame at a
 * time, with key presses routed through GameCanvas and Input.flush. start() must run first: it
 * waits for the title screen, then pauses the game thread so it neither flushes Input's static
 * queue nor updates a board. Each test builds boards with board(), plants runs, swaps through
 * swap(), then uses runTo() to reach a state and asserts on flags, tiles, cell scores and the
 * static BoardScreen.score. board() resets that score, so the tests share no totals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a level, driven through a board's own state and update() with the keys that the
 * canvas hands on, one frame at a time. The game thread is paused so that it neither flushes the
 * keys nor updates anything in between.
 */
public class BoardRulesTest {

    @BeforeClass
    public static void start() throws InterruptedException {
        Host.start();
        Host.waitFor("the start screen", () -> TitleScreen.state == 21);
        GameCanvas.instance.pause();
        // The sleep leaves the pause time to take hold before any test touches the shared input.
        Thread.sleep(300);
    }

    /**
     * A board of the given world whose tiles hold no run and no move: tile 1 + (column + 2 row)
     * mod 5. Row 0 is off the board unless refill is asked for, so that no random tile falls in.
     */
    private static BoardScreen board(int world, boolean refill) {
        BoardScreen board = new BoardScreen();
        board.startNewGame(0, world);
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                boolean on = refill || r > 0;
                board.flags[c][r] = (byte) (on ? 1 : 0);
                // No three in a line can match: across a row the tile rises by 1 mod 5, down a
                // column by 2 mod 5. For example, row 3, columns 0 to 2, gives tiles 2, 3 and 4.
                board.tiles[c][r] = (byte) (on ? 1 + (c + 2 * r) % 5 : 0);
            }
        }
        // Lives, marks and the static score are set by hand, so every test starts from the same
        // totals.
        board.markedCount = 0;
        board.lives = 3;
        BoardScreen.score = 0;
        return board;
    }

    /**
     * Plants a run of tile 7 that swapping (2,4) up completes on row 3, columns 0 to 2.
     */
    private static void plantMatch(BoardScreen board) {
        board.tiles[0][3] = 7;
        board.tiles[1][3] = 7;
        // The tile at (2,4) swapped up with (2,3) joins (0,3) and (1,3) into a run of three.
        board.tiles[2][4] = 7;
    }

    /**
     * Plants a run of tile 9 that swapping (7,6) down completes on row 7: the one move left.
     */
    private static void plantMove(BoardScreen board) {
        board.tiles[5][7] = 9;
        board.tiles[6][7] = 9;
        board.tiles[7][6] = 9;
    }

    /** One frame: the key, if any, is pressed and handed on, then the board updates. */
    private static void step(BoardScreen board, int key) {
        if (key != 0) {
            // With no key, flush still runs and sets the pressed bits to 0, so a press lasts one
            // update only.
            GameCanvas.instance.keyPressed(key);
        }
        GameCanvas.inputHandler.flush();
        board.update();
    }

    private static void swap(BoardScreen board, int col, int row, int direction) {
        board.cursorCol = col;
        board.cursorRow = row;
        step(board, Host.SELECT);
        // State 1 must follow the select press before the direction is sent.
        assertEquals(1, board.state);
        step(board, direction);
    }

    private static void runTo(BoardScreen board, int state) {
        // The 40-frame cap turns a stuck board into a failed assert instead of an endless loop.
        for (int i = 0; i < 40 && board.state != state; i++) {
            step(board, 0);
        }
        assertEquals(state, board.state);
    }

    @Test
    public void matchClearsTurnsGoldAndRefillsNoMatchSwapsBack() {
        BoardScreen board = board(0, true);
        plantMatch(board);
        byte[][] before = new byte[3][];
        for (int c = 0; c < 3; c++) {
            before[c] = board.tiles[c].clone();
        }
        swap(board, 2, 4, Host.UP);
        assertEquals(6, board.state);
        runTo(board, 5);
        for (int c = 0; c < 3; c++) {
            assertEquals(0, board.tiles[c][3]);
            assertTrue((board.flags[c][3] & 0x80) != 0);
            // Three cleared cells at 51 each make the 153 asserted below.
            assertEquals(51, board.cellScores[c][3]);
        }
        assertEquals(3, board.markedCount);
        assertEquals(153, BoardScreen.score);

        // settling: each column drops one cell and a new tile comes in at the top
        runTo(board, 2);
        // After one more frame, each column has dropped by one: row 2's old tile is in row 3, row
        // 0's is in row 1, and row 0 holds a new tile.
        step(board, 0);
        for (int c = 0; c < 3; c++) {
            assertEquals(before[c][2], board.tiles[c][3]);
            assertEquals(before[c][0], board.tiles[c][1]);
            assertTrue(board.tiles[c][0] >= 1 && board.tiles[c][0] <= BoardScreen.tileKinds);
        }

        BoardScreen other = board(0, true);
        swap(other, 3, 4, Host.RIGHT);
        assertEquals(7, other.state);
        runTo(other, 8);
        runTo(other, 0);
        // The swap without a run is undone: the tiles are back to the pattern's 2 and 3, and no
        // points are given.
        assertEquals(2, other.tiles[3][4]);
        assertEquals(3, other.tiles[4][4]);
        assertEquals(3, other.cursorCol);
        assertEquals(0, BoardScreen.score);
    }

    @Test
    public void worldThreeCracksFirstThenTurnsGold() {
        BoardScreen board = board(3, false);
        plantMatch(board);
        plantMove(board);
        swap(board, 2, 4, Host.UP);
        runTo(board, 5);
        for (int c = 0; c < 3; c++) {
            // In world 3 the first match only cracks the cells (0x21) for 75 plus 3. The second
            // match turns them gold (0xA1) for 150 plus 3 more.
            assertEquals(0x21, board.flags[c][3]);
        }
        assertEquals(75 + 3, BoardScreen.score);

        runTo(board, 0);
        board.tiles[0][3] = 8;
        board.tiles[1][3] = 8;
        board.tiles[2][4] = 8;
        swap(board, 2, 4, Host.UP);
        runTo(board, 5);
        for (int c = 0; c < 3; c++) {
            assertEquals((byte) 0xA1, board.flags[c][3]);
        }
        assertEquals(78 + 150 + 3, BoardScreen.score);

        // under an off-board cell a match turns gold at once
        runTo(board, 0);
        board.tiles[3][1] = 9;
        board.tiles[4][1] = 9;
        board.tiles[5][2] = 9;
        swap(board, 5, 2, Host.UP);
        runTo(board, 5);
        // Cell (3,1) sits under the off-board row 0, so it goes straight to gold.
        assertEquals((byte) 0xA1, board.flags[3][1]);
    }

    @Test
    public void buriedTilesLoseALayerInWorldsThatHaveThem() {
        BoardScreen flat = new BoardScreen();
        flat.startNewGame(0, 2);
        BoardScreen buried = new BoardScreen();
        buried.startNewGame(0, 1);
        int flatCount = 0;
        int buriedCount = 0;
        for (int c = 0; c < 8; c++) {
            // A flag of 2 marks a buried cell in the bottom row: world 2 has none, world 1 has
            // some.
            flatCount += flat.flags[c][7] == 2 ? 1 : 0;
            buriedCount += buried.flags[c][7] == 2 ? 1 : 0;
        }
        assertEquals(0, flatCount);
        assertTrue(buriedCount > 0);

        BoardScreen board = board(1, false);
        plantMatch(board);
        board.flags[1][3] = 2;
        swap(board, 2, 4, Host.UP);
        runTo(board, 5);
        // The buried cell loses a layer (0x41) and keeps its tile. After settling, its flag is a
        // plain 1.
        assertEquals(0x41, board.flags[1][3]);
        assertEquals(7, board.tiles[1][3]);
        assertEquals(100 + 2, BoardScreen.score);
        runTo(board, 2);
        assertEquals(1, board.flags[1][3]);
    }

    @Test
    public void cursedTilesCostPointsAndStripTheGold() {
        BoardScreen board = board(2, false);
        board.tiles[0][3] = 10;
        board.tiles[1][3] = 10;
        board.tiles[2][4] = 10;
        board.flags[0][3] = (byte) 0x81;
        board.flags[1][3] = (byte) 0xA1;
        board.markedCount = 2;
        BoardScreen.score = 1000;
        swap(board, 2, 4, Host.UP);
        runTo(board, 5);
        for (int c = 0; c < 3; c++) {
            // Cursed tile 10 takes the gold off: each cell scores -75, both marks go, and the
            // total becomes 1000 - 225 + 3.
            assertEquals(0x11, board.flags[c][3]);
            assertEquals(-75, board.cellScores[c][3]);
        }
        assertEquals(0, board.markedCount);
        assertEquals(1000 - 225 + 3, BoardScreen.score);
    }

    @Test
    public void cascadesRaiseTheComboAndScoreGivesAnExtraLife() {
        BoardScreen board = board(0, false);
        plantMatch(board);
        board.tiles[0][2] = 8;
        board.tiles[0][4] = 8;
        board.tiles[0][5] = 8;
        BoardScreen.score = 49900;
        swap(board, 2, 4, Host.UP);
        runTo(board, 5);
        // 49900 + 153 = 50053 passes 50000. That gives a fourth life, sets the next threshold to
        // 100000 and starts an 18-frame message.
        assertEquals(50053, BoardScreen.score);
        assertEquals(4, board.lives);
        assertEquals(18, board.messageTimer);
        assertEquals(100000, board.nextLifeScore);

        // the column settles into a second run of 8: combo 2
        runTo(board, 2);
        runTo(board, 5);
        assertEquals(2, board.combo);
        // The second run of 8 scores at combo 2: 100 + 3 * 2 more.
        assertEquals(50053 + 100 + 3 * 2, BoardScreen.score);
        assertEquals(52, board.cellScores[0][4]);
        for (int i = 0; i < 40 && board.state > 0; i++) {
            step(board, 0);
        }
        // Once the board is idle again, the combo is back to 0.
        assertEquals(0, board.combo);
    }

    @Test
    public void moveSearchFindsTheMoveOrTheLevelIsLost() {
        BoardScreen board = board(0, false);
        plantMatch(board);
        plantMove(board);
        swap(board, 2, 4, Host.UP);
        runTo(board, 0);
        // The only move left is reported as the hint pair (7,6) and (7,7).
        assertEquals(7, board.hintX1);
        assertEquals(6, board.hintY1);
        assertEquals(7, board.hintX2);
        assertEquals(7, board.hintY2);

        BoardScreen stuck = board(0, false);
        plantMatch(stuck);
        swap(stuck, 2, 4, Host.UP);
        // With no move left, the level ends in state -4. Lives drop from 3 to 2, the streak
        // becomes 1, and the no-moves image is shown.
        runTo(stuck, -4);
        assertEquals(2, stuck.lives);
        assertEquals(1, stuck.streak);
        assertEquals(BoardScreen.noMovesImage, BoardScreen.endImage);
    }

    @Test
    public void allGoldCompletesTheLevelWithTheTimeBonus() {
        BoardScreen board = board(0, false);
        for (int c = 0; c < 8; c++) {
            for (int r = 1; r < 8; r++) {
                // Every on-board cell is gold except the three that the planted match clears.
                board.flags[c][r] = (byte) (r == 3 && c < 3 ? 1 : 0x81);
            }
        }
        plantMatch(board);
        board.timeLeft = board.timeLimit / 4;
        swap(board, 2, 4, Host.UP);
        runTo(board, -3);
        assertEquals(10000 * board.timeLeft / board.timeLimit, board.bonus);
        // With a quarter of the time left, the bonus is about 10000 / 4 = 2500, so it is above
        // 2000.
        assertTrue(board.bonus > 2000);
        assertEquals(153 + board.bonus, BoardScreen.score);
        assertEquals(1, board.level);
        assertEquals(-1, board.messageCode);
    }
}
