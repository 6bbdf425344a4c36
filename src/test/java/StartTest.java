/*
 * Runs the real start from the splash to the main menu, pressing fire once at screen 55, and
 * checks that the 194 strings are loaded by screen 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void startsThroughSplashWaitScreenSoundQuestionAndIntroToMainMenu() throws Exception {
      Play.start();
      Play.waitScreen(4);
      assertNotNull(GameScreen.strings);
      assertEquals(194, GameScreen.strings.length);
      Play.waitScreen(55);
      Play.press(Play.FIRE);
      Play.waitScreen(3);
      Play.waitScreen(2);
   }
}
