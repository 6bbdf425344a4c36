import static org.junit.Assert.*;

import org.junit.Test;

public class RunnerGameTest {
   // Waits for the round's result banner (state 10) and then for the series lives on screen 51.
   static void result(boolean win, int seriesLives) throws Exception {
      Play.waitFor("the result banner", () -> GameScreen.state == 10, 60000);
      assertEquals(win, GameScreen.roundWon);
      assertEquals(win, GameScreen.screenData[7] > 0);
      Play.waitFor("the series lives", () -> Play.screen() == 51 && GameScreen.seriesLives == seriesLives, 30000);
   }

   @Test
   public void losesUntouchedAndWinsByJumpingTheHurdles() throws Exception {
      Play.toGame(3, 0);
      // No key: the player runs into every hurdle, one life each, and the round is lost.
      result(false, 2);
      // Same level again: any key jumps the nearest hurdle once it is close.
      Play.waitScreen(8);
      for (int i = 0; i < 600 && GameScreen.state != 10; i++) {
         int[] s = GameScreen.screenData;
         if (s != null && GameScreen.state == 9 && s[6] == 1 && s[20] >= 0 && s[21] > 30 && s[21] <= 50) {
            Play.press(Play.FIRE);
         } else {
            Play.frames(1);
         }
      }
      assertEquals(5, GameScreen.screenData[7]);
      result(true, 3);
   }
}
