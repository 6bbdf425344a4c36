import static org.junit.Assert.*;

import org.junit.Test;

// Type 10, pads: the falling ball is hit with the key of its target pad (the plus of pads
// 1, 3, 4, 5, 7 is UP, LEFT, FIRE, RIGHT, DOWN).
public class PadsGameTest {
   static final int[] PAD_KEYS = {'1', Play.UP, '3', Play.LEFT, Play.FIRE, Play.RIGHT, '7', Play.DOWN, '9'};

   static int[] s() {
      return GameScreen.screenData;
   }

   static boolean padIdle() {
      return GameScreen.sprites[40].getAnimation(8 + s()[25]) % 11 == 2;
   }

   @Test
   public void losesAThrowThenHitsFiveBallsToWinTheRound() throws Exception {
      Play.toGame(5, 0);
      Play.waitFor("the first ball", () -> GameScreen.state == 9 && s()[0] == 0, 20000);
      assertEquals(3, s()[19]);

      // The first ball is let fall: a throw is lost, and a press once it is below the pads scores nothing.
      Play.waitFor("a lost throw", () -> s()[19] == 2, 20000);
      Play.waitFor("the pad idle", PadsGameTest::padIdle, 5000);
      Play.press(PAD_KEYS[s()[25]]);
      Play.waitFor("the next ball", () -> s()[11] == 0 && s()[0] == 0, 10000);
      assertEquals(0, s()[20]);

      // Then each ball is hit as it comes down onto its pad.
      long end = System.currentTimeMillis() + 60000;
      while (GameScreen.state == 9) {
         assertTrue("timed out playing", System.currentTimeMillis() < end);
         int[] s = s();
         if (s[0] == 0 && s[9] < 0 && s[6] <= 56 && padIdle()) {
            Play.press(PAD_KEYS[s[25]]);
         } else {
            Play.frames(1);
         }
      }
      assertEquals(5, s()[20]);
      assertEquals(2, s()[19]);
      assertEquals("new pads fill the plus", 0xba, s()[18]);
      assertTrue(GameScreen.roundWon);

      // Back in the between-games scene the win adds a life slot.
      Play.waitFor("a life won in the between-games scene", () -> Play.screen() == 51 && GameScreen.state == 14, 20000);
      assertEquals(4, GameScreen.seriesLives);
   }
}
