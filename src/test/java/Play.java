import static org.junit.Assert.assertTrue;

// Starts the real MIDlet headless in MicroEmulator and plays it with keys.
public final class Play {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, BACK = -7;

   static void start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GloftFABA"});
      waitFor("the canvas", () -> GloftFABA.canvas != null, 10000);
   }

   static int screen() {
      return GameScreen.levelTypes[GameScreen.currentLevelIndex];
   }

   interface Cond {
      boolean holds();
   }

   static void waitFor(String what, Cond c, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!c.holds()) {
         assertTrue("timed out waiting for " + what + " (screen " + screen() + ", state " + GameScreen.state + ")",
               System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   // Waits until the screen is shown and has run its first update.
   static void waitScreen(int type) throws Exception {
      waitFor("screen " + type, () -> screen() == type && !GameScreen.needsInit, 20000);
      frames(2);
   }

   static void frames(int n) throws Exception {
      int end = GameScreen.frameTick + n;
      waitFor(n + " frames", () -> GameScreen.frameTick >= end, 1000L * n + 5000);
   }

   // A press and release, seen by one frame.
   static void press(int key) throws Exception {
      GloftFABA.canvas.keyPressed(key);
      frames(1);
      GloftFABA.canvas.keyReleased(key);
      frames(1);
   }

   static void hold(int key, int n) throws Exception {
      GloftFABA.canvas.keyPressed(key);
      frames(n);
      GloftFABA.canvas.keyReleased(key);
      frames(1);
   }

   // From the start to the main menu, answering the sound question with no.
   static void toMainMenu() throws Exception {
      start();
      waitScreen(55);
      press(FIRE);
      waitScreen(3);
      press(BACK);
      waitScreen(2);
   }
}
