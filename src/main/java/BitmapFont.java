import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a strip of glyph images, and the game's string table.
 * <p>
 * Text is held as glyph codes: 0 ends a string, 1 breaks a line, 2 is the space and the glyphs of
 * the font follow from 3, in the order of the characters file.
 */
public class BitmapFont {

    /** Code of the space, which advances by spaceWidth and draws nothing */
    private static final byte SPACE = 2;

    /** Code of the first glyph in the strip */
    private static final int FIRST_GLYPH = 3;

    /** Distance between two lines of text */
    public byte lineHeight;

    /** Advance of the space */
    public int spaceWidth;

    /** Glyph code of each ASCII character; characters without a glyph give the space */
    public byte[] charMap;

    /** Glyph codes of all strings, each ended by 0 */
    public byte[] stringData;

    /** Start of each string in stringData, by string id */
    public short[] stringOffsets;

    /** The glyph strip */
    private Image image;

    /** Width of each glyph */
    private int[] widths;

    /** Left edge of each glyph in the strip */
    private int[] offsets;

    /** Font that draws the glyphs that this one lacks */
    private BitmapFont fallback;

    /**
     * Loads a font.
     *
     * @param image   Resource of the glyph strip
     * @param metrics Resource of the metrics: line height, space width, then the glyph widths
     * @param chars   Resource of the characters, in glyph order
     */
    public BitmapFont(String image, String metrics, String chars) {
        this.image = ResourceLoader.loadImage(image);

        String[] values = split(readText(metrics), " \r\n", false);
        lineHeight = (byte) Integer.parseInt(values[0]);
        spaceWidth = Integer.parseInt(values[1]);

        widths = new int[values.length - 2];
        offsets = new int[widths.length];
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = Integer.parseInt(values[i + 2]);
            offsets[i] = x;
            x += widths[i];
        }

        charMap = new byte[128];
        for (int i = 0; i < charMap.length; i++) {
            charMap[i] = SPACE;
        }
        String def = readText(chars);
        for (int i = 0; i < def.length() && i < widths.length; i++) {
            charMap[def.charAt(i) & 0x7F] = (byte) (FIRST_GLYPH + i);
        }
    }

    /**
     * Loads the string table: one string a line in id order, '|' breaking a line inside a string.
     *
     * @param resource Resource of the strings
     */
    public final void load(String resource) {
        String text = readText(resource);
        String[] lines = split(text, "\n", true);
        stringData = new byte[text.length() + lines.length];
        stringOffsets = new short[lines.length];

        int pos = 0;
        for (int id = 0; id < lines.length; id++) {
            stringOffsets[id] = (short) pos;
            byte[] codes = encodeText(lines[id]);
            System.arraycopy(codes, 0, stringData, pos, codes.length);
            pos += codes.length;
        }
    }

    /**
     * Sets the font that draws glyphs missing from this one.
     *
     * @param font The fallback font
     */
    public final void setFallback(BitmapFont font) {
        fallback = font;
    }

    /**
     * Turns text into glyph codes, ended by 0.
     *
     * @param text The text; '|' breaks a line
     * @return The glyph codes
     */
    public final byte[] encodeText(String text) {
        byte[] codes = new byte[text.length() + 1];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            codes[i] = c == '|' ? 1 : charMap[c & 0x7F];
        }
        return codes;
    }

    /**
     * Writes a number as glyph codes, with '-' before a negative one and 0 after the digits.
     *
     * @param value  The number
     * @param text   Where to write
     * @param offset Where the number starts in text
     * @return The count of codes written before the 0
     */
    public final int formatNumber(int value, byte[] text, int offset) {
        int count = 0;
        long v = value;
        if (v < 0) {
            text[offset + count++] = charMap['-'];
            v = -v;
        }
        int digits = 1;
        for (long d = v; d >= 10; d /= 10) {
            digits++;
        }
        for (int i = digits - 1; i >= 0; i--) {
            text[offset + count + i] = charMap['0' + (int) (v % 10)];
            v /= 10;
        }
        count += digits;
        text[offset + count] = 0;
        return count;
    }

    /**
     * Counts the codes of a text before its ending 0.
     *
     * @param text Glyph codes
     * @return The length
     */
    public final int textLength(byte[] text) {
        int i = 0;
        while (text[i] != 0) {
            i++;
        }
        return i;
    }

    public final int textWidth(int id) {
        return lineWidth(stringData, stringOffsets[id]);
    }

    public final int textWidth(byte[] text) {
        return lineWidth(text, 0);
    }

    public final int textWidth(String text) {
        return lineWidth(encodeText(text), 0);
    }

    /**
     * Measures one line of a string.
     *
     * @param id   String id
     * @param line Line number, from 0
     * @return The width in pixels
     */
    public final int lineWidth(int id, int line) {
        int pos = stringOffsets[id];
        for (; line > 0 && stringData[pos] != 0; pos++) {
            if (stringData[pos] == 1) {
                line--;
            }
        }
        return lineWidth(stringData, pos);
    }

    public final void drawString(Graphics g, int x, int y, int id) {
        drawLine(g, x, y, stringData, stringOffsets[id]);
    }

    public final void drawString(Graphics g, int x, int y, String text) {
        drawLine(g, x, y, encodeText(text), 0);
    }

    public final void drawText(Graphics g, int x, int y, byte[] text) {
        drawLine(g, x, y, text, 0);
    }

    public final void drawCentered(Graphics g, int cx, int y, int id) {
        drawLine(g, cx - (textWidth(id) >> 1), y, stringData, stringOffsets[id]);
    }

    public final void drawCentered(Graphics g, int cx, int y, byte[] text) {
        drawLine(g, cx - (textWidth(text) >> 1), y, text, 0);
    }

    public final void drawCentered(Graphics g, int cx, int y, String text) {
        drawCentered(g, cx, y, encodeText(text));
    }

    /**
     * Draws lines of a string.
     *
     * @return Where the next line starts in the string, 0 when the string ended
     * @see #drawTextBlock(Graphics, int, int, int, byte[], int, boolean, int)
     */
    public final int drawTextBlock(Graphics g, int x, int y, int lines, int id, int start,
            boolean centred, int lineHeight) {
        int base = stringOffsets[id];
        int next = drawTextBlock(g, x, y, lines, stringData, base + start, centred, lineHeight);
        return next == 0 ? 0 : next - base;
    }

    /**
     * Draws lines of a text, one under the other.
     *
     * @param g          Where to draw
     * @param x          Left edge, or the centre when centred
     * @param y          Top of the first line
     * @param lines      Most lines to draw
     * @param text       Glyph codes
     * @param start      Where the first line starts in text
     * @param centred    Whether each line is centred on x
     * @param lineHeight Distance between the lines
     * @return Where the next line starts in text, 0 when the text ended
     */
    public final int drawTextBlock(Graphics g, int x, int y, int lines, byte[] text, int start,
            boolean centred, int lineHeight) {
        int pos = start;
        for (int i = 0; i < lines; i++) {
            int left = centred ? x - (lineWidth(text, pos) >> 1) : x;
            pos = drawLine(g, left, y, text, pos);
            if (text[pos] == 0) {
                return 0;
            }
            pos++;
            y += lineHeight;
        }
        return pos;
    }

    /**
     * Measures the line that starts at pos.
     */
    private final int lineWidth(byte[] text, int pos) {
        int width = 0;
        for (; text[pos] > 1; pos++) {
            width += text[pos] == SPACE ? spaceWidth : widths[text[pos] - FIRST_GLYPH];
        }
        return width;
    }

    /**
     * Draws the line that starts at pos with Graphics.drawRegion, which leaves the clip alone.
     *
     * @return Where the line ends: the 0 or the line break
     */
    private final int drawLine(Graphics g, int x, int y, byte[] text, int pos) {
        if (image == null && fallback != null) {
            return fallback.drawLine(g, x, y, text, pos);
        }
        for (; text[pos] > 1; pos++) {
            int glyph = text[pos] - FIRST_GLYPH;
            if (text[pos] == SPACE) {
                x += spaceWidth;
            } else {
                if (image != null) {
                    g.drawRegion(image, offsets[glyph], 0, widths[glyph], image.getHeight(), 0,
                            x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += widths[glyph];
            }
        }
        return pos;
    }

    /**
     * Reads a text resource.
     */
    private final String readText(String resource) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            for (int c = in.read(); c >= 0; c = in.read()) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            ResourceLoader.printException(e);
        }
        return text.toString();
    }

    /**
     * Splits text at any of the separators.
     */
    private static String[] split(String text, String separators, boolean keepEmpty) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || separators.indexOf(text.charAt(i)) >= 0) {
                if (i > start || keepEmpty) {
                    parts.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
