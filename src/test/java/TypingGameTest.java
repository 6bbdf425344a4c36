import static org.junit.Assert.*;

import org.junit.Test;

// Type 11, the typing game: a round lost by wrong keys, then the retry won by typing each unit's
// codes (read off slotStates as a player reads them off the screen).
public class TypingGameTest {
   static final int[] CODE_KEYS = {Play.UP, Play.DOWN, Play.LEFT, Play.RIGHT, Play.FIRE};

   // Starts a waiting unit with its first code (a lane-140 unit first: it reaches the middle
   // soonest), then types the active unit's next code, or the following code's key to fail it.
   // Returns how many units had spawned when the round ended.
   static int playRound(boolean right) throws Exception {
      int spawned = 0;
      while (Play.screen() == 11) {
         int[] s = GameScreen.screenData;
         if (s != null && GameScreen.state == 9 && s[0] == 1) {
            spawned = s[21];
            int code = -1;
            if (s[1] >= 0) {
               code = (GameScreen.slotStates[s[1]][8 + s[2]] + (right ? 0 : 1)) % 5;
            } else if (s[1] == -1) {
               for (short[] u : GameScreen.slotStates) {
                  if (u[0] == 0 && (code < 0 || u[6] == 140)) {
                     code = u[8];
                  }
               }
            }
            if (code >= 0) {
               Play.press(CODE_KEYS[code]);
               continue;
            }
         }
         Play.frames(1);
      }
      return spawned;
   }

   @Test
   public void wrongCodesLoseAndRightCodesWin() throws Exception {
      Play.toGame(6, 0);
      int lives = GameScreen.seriesLives;
      assertTrue("lost before all 15 spawned", playRound(false) < 15);
      Play.waitScreen(51);
      assertTrue("lost", GameScreen.roundLost);
      Play.waitScreen(11);
      assertEquals(lives - 1, GameScreen.seriesLives);
      assertEquals(15, playRound(true));
      Play.waitScreen(51);
      assertTrue("won", GameScreen.roundWon);
      Play.waitFor("a life back", () -> GameScreen.seriesLives == lives, 20000);
   }
}
