import static org.junit.Assert.*;

import org.junit.Test;

// Type 5, the rhythm game: a loss by wrong keys, then the retry won by the right lane keys.
public class RhythmGameTest {
   static final int[] LANE_KEYS = {Play.UP, Play.DOWN, Play.LEFT, Play.RIGHT, Play.FIRE};

   // Plays one round to its end: at each note in the window, the lane key (held, for the hold
   // note) or the next lane's key; '0' starts the boost once power is full.
   static void playRound(boolean right) throws Exception {
      boolean boosted = false;
      while (Play.screen() == 5) {
         int[] s = GameScreen.state2;
         if (s != null && GameScreen.state == 9 && s[0] == 0) {
            if (right && !boosted && s[4] == 100) {
               Play.press('0');
               assertEquals("boost", 1, GameScreen.state2[22]);
               boosted = true;
               continue;
            }
            for (int i = 0; i < 12; i++) {
               int at = 68 + i * 8;
               if (s[at] == 1 && s[at + 3] >= 0 && s[at + 3] <= 20) {
                  Play.hold(LANE_KEYS[(s[at + 7] + (right ? 0 : 1)) % 5], 4);
                  break;
               }
            }
         }
         Play.frames(1);
      }
      assertEquals(right, boosted);
   }

   @Test
   public void missedNotesLoseAndHitNotesWin() throws Exception {
      Play.toGame(0, 0);
      int lives = GameScreen.soundId;
      playRound(false);
      Play.waitScreen(51);
      assertTrue("lost", GameScreen.fireRequested);
      Play.waitScreen(5);
      assertEquals(lives - 1, GameScreen.soundId);
      playRound(true);
      Play.waitScreen(51);
      assertTrue("won", GameScreen.fireHeld);
      Play.waitFor("a life back", () -> GameScreen.soundId == lives, 20000);
   }
}
