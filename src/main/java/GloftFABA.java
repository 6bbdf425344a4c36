/*
 * MIDlet entry point that creates the display and game canvas once, shows the canvas and starts
 * its thread on first launch; later starts only re-show it. Exit may first pass a stored URL to
 * the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFABA extends MIDlet {
   public static GloftFABA instance;
   public static GameScreen canvas = null;
   public static Display display = null;

   public GloftFABA() {
      instance = this;
   }

   public final void startApp() {
      if(display == null) {
         display = Display.getDisplay(this);
      }

      // The null check keeps a resume from starting a second game thread.
      if(canvas == null) {
         canvas = new GameScreen();
         display.setCurrent(canvas);
         (new Thread(canvas)).start();
      } else {
         display.setCurrent(canvas);
      }

   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      // Open the pending URL, if any, before exiting
      if(AppConfig.url != null) {
         // Any failure is ignored so notifyDestroyed still runs.
         try {
            instance.platformRequest(AppConfig.url);
         } catch (Exception e) {
         }
      }

      this.notifyDestroyed();
   }
}
