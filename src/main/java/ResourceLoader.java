import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Utility class for loading resources such as images and sound effects.
 * Manages caching of images and provides methods for loading resources from the JAR.
 */
public class ResourceLoader {
    /** Reference to the MIDlet. */
    public static MIDlet midlet;

    /** Language code from app properties. */
    public static String language = "";

    /** Cached item images (gems, etc.). */
    public static Image[] itemImages;

    /** Cached cursed animation image. */
    public static Image cursedAnimImage;

    /** Cached gold coin image. */
    public static Image goldImage;

    /** Cached silver coin image. */
    public static Image silverImage;

    /** Cached cursor image. */
    public static Image cursorImage;

    /** Cached dirt tile image. */
    public static Image dirtImage;

    /** Cached hint image. */
    public static Image hintImage;

    /** Cached background images. */
    public static Image[] backgroundImages;

    /** Cached parchment image. */
    public static Image parchImage;

    /** Cached timer head image. */
    public static Image timerHeadImage;

    /** Cached timer end image. */
    public static Image timerEndImage;

    /** Cached pause screen image. */
    public static Image pauseImage;

    /** Cached level complete image. */
    public static Image completeImage;

    /** Cached time's up image. */
    public static Image timesUpImage;

    /** Cached no moves image. */
    public static Image noMovesImage;

    /** Cached relic images. */
    public static Image[] relicImages;

    /** Cached gold relic images. */
    public static Image[] relicGoldImages;

    /** Cached stone tile image. */
    public static Image stoneTileImage;

    /** Splash page images. */
    public static Image[] splashImages;

    /** Image loaded from /pics/tsbg.png. */
    public static Image titleBackground;

    /** Image loaded from /pics/tst.png. */
    public static Image titleImage;

    /** Left-right arrows image. */
    public static Image leftRightArrows;

    /** Up-down arrows image. */
    public static Image upDownArrows;

    /** Sound effect bank. */
    public static SoundEffectBank sounds;

    /**
     * Initializes the resource loader with the MIDlet reference and reads the language property.
     *
     * @param midlet The MIDlet instance
     */
    public static void initLanguage(MIDlet midlet) {
        // JewelQuestdbi calls this only when the lobby URI property is present. A missing language
        // property becomes an empty string, and a present one is trimmed.
        ResourceLoader.midlet = midlet;
        language = ResourceLoader.midlet.getAppProperty("UNITYLANGUAGE");
        if (language != null) {
            language = language.trim();
        } else {
            language = "";
        }
    }

    /**
     * Gets or creates the sound effect bank with all game sounds loaded.
     *
     * @return The SoundEffectBank instance
     */
    public static SoundEffectBank getSounds() {
        // The bank is built once and cached, so later calls return the same bank. GameCanvas then
        // overrides the enabled flag from the profile.
        if (sounds == null) {
            sounds = new SoundEffectBank();
            sounds.setEnabled(true);
            sounds.setVoiceCount(8);
            sounds.loadSound(0, "/gemclick");
            sounds.prepare(0);
            sounds.loadSound(1, "/gemland");
            sounds.prepare(1);
            sounds.loadSound(2, "/match");
            sounds.prepare(2);
            // Slot 3 is not loaded. Each loaded slot is prepared straight after loading.
            sounds.loadSound(4, "/mismatch");
            sounds.prepare(4);
            sounds.loadSound(5, "/gamewin");
            sounds.prepare(5);
            sounds.loadSound(6, "/hint");
            sounds.prepare(6);
            sounds.loadSound(7, "/title");
            sounds.prepare(7);
        }

        return sounds;
    }

    /**
     * Gets or loads the "No Moves" message image.
     *
     * @return Image for the no moves message
     */
    public static Image getNoMovesImage() {
        if (noMovesImage == null) {
            noMovesImage = loadImage("/pics/nomoves.png");
        }

        return noMovesImage;
    }

    /**
     * Gets or loads the "Time's Up" message image.
     *
     * @return Image for the time's up message
     */
    public static Image getTimesUpImage() {
        if (timesUpImage == null) {
            timesUpImage = loadImage("/pics/timesup.png");
        }

        return timesUpImage;
    }

    /**
     * Gets or loads the "Level Complete" message image.
     *
     * @return Image for the level complete message
     */
    public static Image getCompleteImage() {
        if (completeImage == null) {
            completeImage = loadImage("/pics/complete.png");
        }

        return completeImage;
    }

    /**
     * Gets or loads the pause screen image.
     *
     * @return Image for the pause screen
     */
    public static Image getPauseImage() {
        if (pauseImage == null) {
            pauseImage = loadImage("/pics/pause.png");
        }

        return pauseImage;
    }

    /**
     * Gets or loads the timer end image.
     *
     * @return Image for the timer end display
     */
    public static Image getTimerEndImage() {
        if (timerEndImage == null) {
            timerEndImage = loadImage("/pics/timerend.png");
        }

        return timerEndImage;
    }

    /**
     * Gets or loads the timer head image.
     *
     * @return Image for the timer head
     */
    public static Image getTimerHeadImage() {
        if (timerHeadImage == null) {
            timerHeadImage = loadImage("/pics/timerhead.png");
        }

        return timerHeadImage;
    }

    /**
     * Gets or loads the stone tile image.
     *
     * @return Stone tile image
     */
    public static Image getStoneTileImage() {
        if (stoneTileImage == null) {
            stoneTileImage = loadImage("/pics/stone_tile.png");
        }

        return stoneTileImage;
    }

    /**
     * Gets or loads a gold relic image for the specified level.
     *
     * @param level Level number (0-4)
     * @return Gold relic image for the level
     */
    public static Image getRelicGoldImage(int level) {
        // level must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException. The array
        // is created on first use, and each level is loaded on first request.
        if (relicGoldImages == null) {
            relicGoldImages = new Image[5];
        }

        if (relicGoldImages[level] == null) {
            relicGoldImages[level] = ResourceLoader.loadImage("/pics/relic" + level + "gold.png");
        }

        return relicGoldImages[level];
    }

    /**
     * Gets or loads a relic image for the specified level.
     *
     * @param level Level number (0-4)
     * @return Relic image for the level
     */
    public static Image getRelicImage(int level) {
        // Same 0 to 4 range and on-demand loading as getRelicGoldImage.
        if (relicImages == null) {
            relicImages = new Image[5];
        }

        if (relicImages[level] == null) {
            relicImages[level] = ResourceLoader.loadImage("/pics/relic" + level + ".png");
        }

        return relicImages[level];
    }

    /**
     * Gets or loads the background image for the specified level.
     *
     * @param level Level number (0-4)
     * @return Background image for the level
     */
    public static Image getBackground(int level) {
        // Same 0 to 4 range and on-demand loading as getRelicGoldImage.
        if (backgroundImages == null) {
            backgroundImages = new Image[5];
        }

        if (backgroundImages[level] == null) {
            backgroundImages[level] = ResourceLoader.loadImage("/pics/bg" + level + ".png");
        }

        return backgroundImages[level];
    }

    /**
     * Gets or loads the hint image.
     *
     * @return Image for the hint
     */
    public static Image getHintImage() {
        if (hintImage == null) {
            hintImage = loadImage("/pics/hint.png");
        }

        return hintImage;
    }

    /**
     * Gets or loads the dirt tile image.
     *
     * @return Dirt tile image
     */
    public static Image getDirtImage() {
        if (dirtImage == null) {
            dirtImage = loadImage("/pics/dirt.png");
        }

        return dirtImage;
    }

    /**
     * Gets or loads the cursor image.
     *
     * @return Cursor image
     */
    public static Image getCursorImage() {
        if (cursorImage == null) {
            cursorImage = loadImage("/pics/cursor.png");
        }

        return cursorImage;
    }

    /**
     * Gets or loads the silver coin image.
     *
     * @return Silver coin image
     */
    public static Image getSilverImage() {
        if (silverImage == null) {
            silverImage = loadImage("/pics/silver.png");
        }

        return silverImage;
    }

    /**
     * Gets or loads the gold coin image.
     *
     * @return Gold coin image
     */
    public static Image getGoldImage() {
        if (goldImage == null) {
            goldImage = loadImage("/pics/gold.png");
        }

        return goldImage;
    }

    /**
     * Gets or loads the parchment image.
     *
     * @return Parchment image
     */
    public static Image getParchImage() {
        if (parchImage == null) {
            parchImage = loadImage("/pics/parch.png");
        }

        return parchImage;
    }

    /**
     * Loads all item (gem) images from resources.
     *
     * @return Array of item images (index 0 is null, 1-10 are gems)
     */
    private static Image[] loadItemImages() {
        // Index 0 stays null, so an array index equals the file number, from item1m to item10m.
        Image[] images = new Image[11];
        images[0] = null;

        for (int i = 1; i <= 10; i++) {
            images[i] = loadImage("/pics/item" + i + "m.png");
        }

        return images;
    }

    /**
     * Gets the height of item images in pixels.
     *
     * @return Height of the item images
     */
    public static int getItemHeight() {
        if (itemImages == null) {
            itemImages = loadItemImages();
        }

        // Index 1 is read because index 0 is empty, so only item1m's height is returned.
        return itemImages[1].getHeight();
    }

    /**
     * Gets or loads the cursed animation image.
     *
     * @return Cursed animation image
     */
    public static Image getCursedAnimImage() {
        if (cursedAnimImage == null) {
            cursedAnimImage = loadImage("/pics/cursedanim.png");
        }

        return cursedAnimImage;
    }

    /**
     * Gets the array of item images (gems).
     *
     * @return Array of item images
     */
    public static Image[] getItemImages() {
        if (itemImages == null) {
            itemImages = loadItemImages();
        }

        return itemImages;
    }

    /**
     * Unloads the splash page images from memory.
     */
    public static void unloadSplashImages() {
        // Must follow loadTitleImages, since splashImages is dereferenced without a null check.
        // The title screen and arrow images stay loaded.
        for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = null;
        }

        splashImages = null;
        System.gc();
    }

    /**
     * Loads the splash page and title screen images from resources.
     */
    public static void loadTitleImages() {
        splashImages = new Image[3];
        splashImages[0] = loadImage("/pics/iplay.png");
        splashImages[1] = loadImage("/pics/iwin.png");
        splashImages[2] = loadImage("/pics/bbb.png");
        titleBackground = loadImage("/pics/tsbg.png");
        titleImage = loadImage("/pics/tst.png");
        leftRightArrows = loadImage("/pics/lrarrows.png");
        upDownArrows = loadImage("/pics/udarrows.png");
    }

    /**
     * Unloads level-specific images from memory to free space.
     */
    public static void unloadLevelImages() {
        // The arrays are kept and only their slots cleared, so the getters reload each image on
        // its next request.
        if (backgroundImages != null) {
            for (int i = 0; i < 5; i++) {
                backgroundImages[i] = null;
            }
        }

        // The gold array is cleared under the plain relic array's null check, so it must exist
        // whenever relicImages does. loadLevelImages allocates both together.
        if (relicImages != null) {
            for (int i = 0; i < 5; i++) {
                relicImages[i] = null;
                relicGoldImages[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Loads the level-specific images from resources.
     *
     * @param level Current level number (0-4)
     */
    public static void loadLevelImages(int level) {
        // Fills one level's background and both relic slots. Other levels' slots are left as they
        // are.
        getBackground(level);
        getRelicImage(level);
        getRelicGoldImage(level);
    }

    /**
     * Loads an image from the JAR resources.
     *
     * @param resourceName Name or path of the resource to load
     * @return Loaded Image, or null if loading failed
     */
    public static Image loadImage(String resourceName) {
        Image image = null;

        try {
            // Image.createImage throws rather than returning null. A missing or undecodable file is
            // logged and null is returned.
            image = Image.createImage(resourceName);
        } catch (Exception e) {
            logError("Couldn't load " + resourceName);
            printException(e);
        }

        return image;
    }

    /**
     * Prints the stack trace of an exception to stderr.
     *
     * @param e The exception to print
     */
    public static void printException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Logs an error message to stderr.
     *
     * @param message Error message to log
     */
    public static void logError(String message) {
        System.err.println(message);
    }

    /**
     * Logs an info message to stdout.
     *
     * @param message Info message to log
     */
    public static void logInfo(String message) {
        System.out.println(message);
    }

    /**
     * Reads a resource file from the JAR and returns its contents as a byte array.
     *
     * @param filename Name or path of the resource to read
     * @return Byte array containing the file contents, or null if reading failed
     */
    public static byte[] readResource(String filename) {
        byte[] retval = null;
        // Names starting with '/' are looked up from the JAR root, while a relative name would
        // resolve against the package of the Thread class. A missing resource returns null.
        InputStream is = Thread.currentThread().getClass().getResourceAsStream(filename);
        if (is != null) try {
            // Copies in 1024-byte chunks until read returns -1 at end of stream. An IOException is
            // printed and null is returned.
            byte[] buffer = new byte[1024];
            int count = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((count = is.read(buffer)) > 0) baos.write(buffer, 0, count);
            retval = baos.toByteArray();
            baos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Detects the MIME type of audio data from its byte array.
     *
     * @param bytes The byte array containing audio data
     * @return MIME type string (e.g., "audio/midi", "audio/mp3")
     */
    public static String detectMimeType(byte[] bytes) {
        // Sniffs the leading magic bytes, with 0xFF taken as an MP3 frame sync. Needs at least one
        // byte, and nine for a RIFF header; shorter arrays throw. Anything unrecognised falls back
        // to audio/midi, including a RIFF file with another letter at byte 8.
        if (bytes[0] == 'R') {
            if (bytes[8] == 'W') return "audio/x-wav";
            else if (bytes[8] == 'Q') return "audio/vnd.qcelp";
        } else if (bytes[0] == 'M' && bytes[1] == 'T') return "audio/midi";
        else if (bytes[0] == '#') return "audio/amr";
        else if (bytes[0] == 'M' && bytes[1] == 'M') {
            // Byte 15 holds the length of the header block that precedes the track data
            int body = 15;
            int toc = bytes[body++];
            body = body + toc;
            // Example: if byte 15 is 5, body moves to 16 and then to 21, so bytes 21 to 23 are
            // compared.
            if (bytes[body] == 'A' && bytes[body + 1] == 'T' && bytes[body + 2] == 'R') return "audio/adpmc";
            else if (bytes[body] == 'M' && bytes[body + 1] == 'T' && bytes[body + 2] == 'R') return "audio/adpmc";
            else if (bytes[body] == 'M' && bytes[body + 1] == 'M' && bytes[body + 2] == 'M') return "audio/smaf-phrase";
        } else if (bytes[0] == (byte) 0xff) return "audio/mp3";
        return "audio/midi";
    }
}
