/*
 * Starts the app: the first startApp creates one c, makes it current and runs it on a new thread;
 * later calls only re-show it, and destroyApp calls c.aS() then drops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSPBK extends MIDlet {
    public GloftSPBK() {
        System.gc();
    }

    public final void startApp() {
        if (display == null)
            display = Display.getDisplay(this);

        // Keeps a second thread from starting when startApp runs again after a pause.
        if (game == null) {
            game = new c();
            display.setCurrent(game);
            new Thread(game).start();
        } else
            display.setCurrent(game);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            c.aS();
            game = null;
        }
        notifyDestroyed();
    }

    public static c game = null;
    public static Display display = null;
}
