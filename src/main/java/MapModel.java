/**
 * The high-score table, best first, kept in the record store.
 * <p>
 * The record holds the count, then for each entry the score (four bytes, high byte first) and
 * the name (NAME_SIZE glyph codes, ended by 0).
 */
public class MapModel {

    /** Record store name */
    private static final String STORE = "scores";

    /** Most entries kept */
    private static final int MAX = 10;

    /** Bytes of a name: three glyph codes and the ending 0 */
    private static final int NAME_SIZE = 4;

    /** Number of entries */
    public int count;

    /** Scores, best first */
    public int[] scores = new int[MAX];

    /** Names of the entries as glyph codes, each ended by 0 */
    public byte[][] names = new byte[MAX][NAME_SIZE];

    /**
     * Creates the table and reads it from the record store.
     */
    public MapModel() {
        load();
    }

    /**
     * Reads the table from the record store; with none stored it is empty.
     */
    public final void load() {
        byte[] data = Profile.readRecord(STORE);
        count = data == null ? 0 : data[0];
        int pos = 1;
        for (int i = 0; i < count; i++) {
            scores[i] = data[pos] << 24 | (data[pos + 1] & 0xFF) << 16
                    | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
            System.arraycopy(data, pos + 4, names[i], 0, NAME_SIZE);
            pos += 4 + NAME_SIZE;
        }
    }

    /**
     * Enters a score in its place and saves the table; a score below the tenth is left out.
     *
     * @param name  Glyph codes of the name, ended by 0
     * @param score The score
     */
    public final void addScore(byte[] name, int score) {
        int place = count;
        while (place > 0 && scores[place - 1] < score) {
            place--;
        }
        if (place >= MAX) {
            return;
        }
        if (count < MAX) {
            count++;
        }
        for (int i = count - 1; i > place; i--) {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[place] = score;
        names[place] = new byte[NAME_SIZE];
        for (int i = 0; i < NAME_SIZE - 1 && i < name.length && name[i] != 0; i++) {
            names[place][i] = name[i];
        }
        save();
    }

    /**
     * Empties the table and saves it.
     */
    public final void clear() {
        count = 0;
        save();
    }

    /**
     * Writes the table to the record store.
     */
    private final void save() {
        byte[] data = new byte[1 + count * (4 + NAME_SIZE)];
        data[0] = (byte) count;
        int pos = 1;
        for (int i = 0; i < count; i++) {
            data[pos] = (byte) (scores[i] >> 24);
            data[pos + 1] = (byte) (scores[i] >> 16);
            data[pos + 2] = (byte) (scores[i] >> 8);
            data[pos + 3] = (byte) scores[i];
            System.arraycopy(names[i], 0, data, pos + 4, NAME_SIZE);
            pos += 4 + NAME_SIZE;
        }
        Profile.writeRecord(STORE, data);
    }
}
