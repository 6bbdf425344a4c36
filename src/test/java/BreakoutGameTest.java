import static org.junit.Assert.*;

import org.junit.Test;

// Type 9, breakout: loses one ball, then steers the paddle under the ball until no brick is left.
public class BreakoutGameTest {
   static int held;

   static void hold(int key) {
      if (held == key) return;
      if (held != 0) GloftFABA.canvas.keyReleased(held);
      if (key != 0) GloftFABA.canvas.keyPressed(key);
      held = key;
   }

   // Paddle centre under the ball, off to one side to send it toward the nearest brick.
   static int aim(int[] s) {
      int x = s[15], near = x, best = 999;
      for (int e = 4; e < s[32]; e++) {
         int c = (s[70 + e + 188] + s[70 + e + 282]) / 2;
         if (s[70 + e] == 1 && s[70 + e + 47] == 2 && Math.abs(c - x) < best) {
            best = Math.abs(c - x);
            near = c;
         }
      }
      return near < x - 9 ? x + 15 : near > x + 9 ? x - 15 : x;
   }

   @Test
   public void losesABallThenClearsTheBricksToAWinAndReturnsToTheScene() throws Exception {
      Play.toGame(4, 0);
      Play.waitFor("play", () -> GameScreen.state == 9, 10000);
      int[] s = GameScreen.screenData;
      assertEquals(5, s[20]);
      assertTrue("bricks", s[40] >= 3);
      // Hit masks are ints: every segment must have an index below 32.
      assertTrue("segments", s[32] <= 32);
      Play.press(Play.FIRE);
      for (int i = 0; i < 200 && s[20] == 5; i++) {
         hold(s[15] < 104 ? Play.RIGHT : Play.LEFT);
         Play.frames(1);
      }
      hold(0);
      assertEquals("a ball lost costs a life", 4, s[20]);
      assertEquals(0, s[1]);
      for (int i = 0; i < 1500 && GameScreen.state == 9; i++) {
         if (s[1] == 0) {
            hold(0);
            Play.press(Play.FIRE);
            continue;
         }
         int c = s[26] + 22, to = aim(s);
         hold(c < to - 3 ? Play.RIGHT : c > to + 3 ? Play.LEFT : 0);
         Play.frames(1);
      }
      hold(0);
      assertEquals(10, GameScreen.state);
      assertEquals(0, s[40]);
      assertTrue("won", GameScreen.roundWon);
      Play.waitScreen(51);
   }

   @Test
   public void aPathAlongABarDoesNotCrossIt() {
      GameScreen.screenData = new int[617];
      assertFalse(GameScreen.computeIntersection(0, 10, 20, 10, 5, 10, 30, 10));
   }
}
