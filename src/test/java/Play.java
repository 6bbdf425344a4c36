import static org.junit.Assert.assertTrue;

// Starts the real MIDlet headless in MicroEmulator and plays it with keys.
public final class Play {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, BACK = -7;

   static void start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GloftFABA", "--propertiesjad", "GloftFABA.jad"});
      waitFor("the canvas", () -> GloftFABA.canvas != null, 10000);
   }

   static int screen() {
      return GameScreen.screenQueue[GameScreen.screenQueueHead];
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

   // Moves the menu cursor down to the item of the given action and runs it.
   static void choose(int action) throws Exception {
      while (GameScreen.menuActions[GameScreen.selectedIndex] != action) {
         press(DOWN);
      }
      press(FIRE);
   }

   // Pause, Restart, "yes": the game starts again from its data, straight into play.
   static void restart() throws Exception {
      press(LSK);
      choose(1);
      press(UP);
      press(FIRE);
      waitFor("play", () -> GameScreen.state == 9, 5000);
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

   // Cheat mode from the main menu: the first key slides the menu in, then 3 7 2 3 7 2.
   static void cheat() throws Exception {
      press(FIRE);
      frames(10);
      for (int k : new int[] {'3', '7', '2', '3', '7', '2'}) {
         press(k);
      }
      waitScreen(2);
      frames(10);
   }

   // From the start to mini-game slot g (type 5 + g) at level row: cheat mode, free play, the
   // map (slots 0..3 along the top row, 4..6 below), the level select.
   static void toGame(int g, int row) throws Exception {
      toMainMenu();
      cheat();
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitScreen(62);
      frames(20);
      if (g >= 4) {
         press(DOWN);
      }
      for (int i = g >= 4 ? 4 : 0; i < g; i++) {
         press(RIGHT);
      }
      press(FIRE);
      waitScreen(60);
      for (int i = 0; i < row; i++) {
         press(DOWN);
      }
      press(FIRE);
      waitScreen(51);
      waitScreen(5 + g);
   }

   // From the start to the story map of tier 0, in cheat mode.
   static void toStoryMap() throws Exception {
      toMainMenu();
      cheat();
      press(FIRE);
      waitScreen(59);
      press(FIRE);
      waitScreen(62);
   }
}
