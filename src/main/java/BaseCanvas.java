import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Base canvas class that implements CommandListener.
 * <p>
 * Provides a synchronized, empty implementation of the CommandListener interface.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {
    /**
     * Handles command events. Currently empty.
     *
     * @param command     The command that was triggered
     * @param displayable The displayable where the command was triggered
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
    }
}
