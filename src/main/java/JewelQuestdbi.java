import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The main MIDlet class for Jewel Quest.
 */
public class JewelQuestdbi extends MIDlet {
  /** The display object handling screen changes. */
  public Display display;

  /** The main canvas that draws and updates the game. */
  public GameCanvas canvas;

  /** True when the game lobby URI property is present. */
  public static boolean bUnityEnabled;

  /** True when the cheats property is present. */
  public static boolean bCheatsEnabled;

  /** Game version string from app properties. */
  public static String version;

  public static boolean bNetworkAvailable;

  public JewelQuestdbi() {
    version = getAppProperty("MIDlet-Version");
    bUnityEnabled = getAppProperty("PCS-Game-Lobby-URI") != null;
    bCheatsEnabled = getAppProperty("Cheats") != null;
    // Language is read only when the lobby URI property exists; otherwise ResourceLoader keeps its
    // empty default and has no MIDlet reference.
    if (bUnityEnabled) {
      ResourceLoader.initLanguage(this);
    }
    display = Display.getDisplay(this);
    canvas = new GameCanvas(this);
  }

  /**
   * Resumes the canvas and makes it the current screen.
   */
  public void showCanvas() throws MIDletStateChangeException {
    // resume starts the game thread only on the first start, before showNotify sets shown. After
    // pauseApp, a later start just lets showNotify clear paused.
    canvas.resume();
    display.setCurrent(canvas);
    canvas.showNotify();
  }

  /**
   * Pauses the game canvas.
   */
  public void pauseApp() {
    canvas.pause();
  }

  /**
   * Stops the canvas thread and releases game resources.
   */
  public void destroyApp(boolean unconditional) {
    // The null check makes every destroy call after the first do nothing.
    if (canvas != null) {
      canvas.stopAndWait();
      canvas = null;
    }
  }

  /**
   * Starts the game by fetching the display and resuming the canvas.
   */
  public void startApp() throws MIDletStateChangeException {
    KeyMapper.initDisplay(this);
    showCanvas();
  }

}
