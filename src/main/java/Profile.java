import javax.microedition.rms.RecordStore;

/**
 * The player's profile in the record store: option flags and three save slots, each with a name
 * and a saved game.
 * <p>
 * The record holds the flags in its first byte, then for each slot the name (NAME_SIZE glyph
 * codes, ended by 0) and the saved game (SAVE_SIZE bytes).
 */
public class Profile {

    /** Record store name */
    private static final String STORE = "profile";

    /** Bytes of a saved game; see saveData */
    private static final int SAVE_SIZE = 141;

    /** Bytes of a slot name: three glyph codes and the ending 0 */
    private static final int NAME_SIZE = 4;

    /** Number of save slots */
    private static final int SLOTS = 3;

    /**
     * The saved game of the current slot: [0] level, [1] lives, [2] 1 when a board is in
     * progress, [3] world, [4] streak, [5] world reached, [6] level reached, [7..10] score,
     * [11..12] time left, [13..76] flags and [77..140] tiles, row by row.
     */
    public static byte[] saveData = new byte[SAVE_SIZE];

    /** The slot names as glyph codes; an empty slot starts with 0 */
    public static byte[][] slotData = new byte[SLOTS][NAME_SIZE];

    /** The current slot, -1 for none */
    public static int currentSlot = -1;

    /** The saved games of all slots */
    private static byte[][] saves = new byte[SLOTS][SAVE_SIZE];

    /** Option flags, one bit each; flag 1 is sound */
    private static int flags = 1 << 1;

    /** Whether the profile changed since it was last written */
    private static boolean modified;

    static {
        load();
    }

    /**
     * Reads the profile from the record store, keeping the defaults when there is none.
     */
    private static void load() {
        byte[] data = readRecord(STORE);
        if (data != null) {
            flags = data[0];
            int pos = 1;
            for (int i = 0; i < SLOTS; i++) {
                System.arraycopy(data, pos, slotData[i], 0, NAME_SIZE);
                pos += NAME_SIZE;
                System.arraycopy(data, pos, saves[i], 0, SAVE_SIZE);
                pos += SAVE_SIZE;
            }
        }
    }

    /**
     * Reads the first record of a record store.
     *
     * @param name Record store name
     * @return The record, null when there is none
     */
    static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ResourceLoader.printException(e);
        }
        return data;
    }

    /**
     * Writes the first record of a record store.
     *
     * @param name Record store name
     * @param data The record
     * @return True when it was written
     */
    static boolean writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            ResourceLoader.printException(e);
            return false;
        }
    }

    /**
     * Writes the profile to the record store if it changed.
     */
    public static void flush() {
        if (!modified) {
            return;
        }
        byte[] data = new byte[1 + SLOTS * (NAME_SIZE + SAVE_SIZE)];
        data[0] = (byte) flags;
        int pos = 1;
        for (int i = 0; i < SLOTS; i++) {
            System.arraycopy(slotData[i], 0, data, pos, NAME_SIZE);
            pos += NAME_SIZE;
            System.arraycopy(saves[i], 0, data, pos, SAVE_SIZE);
            pos += SAVE_SIZE;
        }
        modified = !writeRecord(STORE, data);
    }

    /**
     * Tells whether any slot is in use.
     */
    public static boolean hasSavedGame() {
        for (int i = 0; i < SLOTS; i++) {
            if (slotData[i][0] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the slot names.
     */
    public static byte[][] loadSlotNames() {
        return slotData;
    }

    /**
     * Makes a slot current, so that saveData is its saved game.
     *
     * @param slot Slot number, -1 for none
     */
    public static void selectSlot(int slot) {
        currentSlot = slot;
        saveData = slot < 0 ? new byte[SAVE_SIZE] : saves[slot];
    }

    /**
     * Starts a new game in the current slot under the given name: 5 lives, the rest 0.
     *
     * @param name Glyph codes of the name, ended by 0
     */
    public static void setPlayerName(byte[] name) {
        byte[] slotName = slotData[currentSlot];
        for (int i = 0; i < NAME_SIZE; i++) {
            slotName[i] = i < NAME_SIZE - 1 && i < name.length ? name[i] : 0;
        }
        for (int i = 0; i < SAVE_SIZE; i++) {
            saveData[i] = 0;
        }
        saveData[1] = 5;
    }

    /**
     * Marks whether the profile must be written at the next flush.
     */
    public static void setModified(boolean changed) {
        modified = changed;
    }

    /**
     * Stores the progress values of the game and marks the board as not in progress.
     */
    public static void storeProgress(int lives, int score, int level, int world, int streak) {
        saveData[0] = (byte) level;
        saveData[1] = (byte) lives;
        saveData[2] = 0;
        saveData[3] = (byte) world;
        saveData[4] = (byte) streak;
        saveData[7] = (byte) (score >> 24);
        saveData[8] = (byte) (score >> 16);
        saveData[9] = (byte) (score >> 8);
        saveData[10] = (byte) score;
        modified = true;
    }

    /**
     * Stores the game with the board in progress.
     *
     * @param flags Cell flags, [column][row]
     * @param tiles Cell tiles, [column][row]
     */
    public static void storeGame(int lives, int score, int level, int world, int streak,
            int timeLeft, byte[][] flags, byte[][] tiles) {
        storeProgress(lives, score, level, world, streak);
        saveData[2] = 1;
        saveData[11] = (byte) (timeLeft >> 8);
        saveData[12] = (byte) timeLeft;
        int pos = 13;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                saveData[pos] = flags[col][row];
                saveData[pos + 64] = tiles[col][row];
                pos++;
            }
        }
    }

    /**
     * Marks whether a board is in progress in the current slot.
     */
    public static void setGameInProgress(boolean inProgress) {
        saveData[2] = (byte) (inProgress ? 1 : 0);
        modified = true;
    }

    public static boolean isFlagSet(int flag) {
        return (flags & (1 << flag)) != 0;
    }

    /**
     * Sets an option flag and writes it to the record store.
     */
    public static void setFlag(int flag) {
        flags |= 1 << flag;
        modified = true;
        flush();
    }

    /**
     * Clears an option flag and writes it to the record store.
     */
    public static void clearFlag(int flag) {
        flags &= ~(1 << flag);
        modified = true;
        flush();
    }
}
