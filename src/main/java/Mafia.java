/*
 * MIDlet entry point: each startApp call builds a new GameCanvas, makes it the current display and
 * runs it on its own thread, destroying the application if starting that thread throws an Error.
 * destroyApp clears the display and signals destruction, ignoring any exception; pauseApp only
 * signals the pause, and commandAction does nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Mafia extends MIDlet implements CommandListener {

    private GameCanvas gameCanvas;

    public final void destroyApp(boolean unconditional) {
        try {
            Display.getDisplay(this).setCurrent(null);
            this.notifyDestroyed();
        } catch (Exception ex) {
            return;
        }
    }

    protected final void pauseApp() {
        this.notifyPaused();
    }

    protected final void startApp() {
        this.gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(this.gameCanvas);

        try {
            new Thread(this.gameCanvas).start();
        } catch (Error e) {
            this.destroyApp(false);
            this.notifyDestroyed();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }
}
