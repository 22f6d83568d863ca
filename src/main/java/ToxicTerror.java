/*
 * MIDlet entry point that builds the game canvas and shows it on start; quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ToxicTerror extends MIDlet {

    private static GameCanvas screen;
    public static Display display;

    protected final void destroyApp (boolean unconditional) {
    }

    public final void quit() {
        // notifyDestroyed does not invoke destroyApp, so cleanup must happen before this call.
        notifyDestroyed();
    }

    protected final void pauseApp () {
    }

    protected final void startApp () {
        // Runs on every startApp, including resumes after pauseApp, so each resume replaces the
        // canvas with a fresh one.
        screen = new GameCanvas (this);
        display = Display.getDisplay(this);
        display.setCurrent (screen);
    }
}
