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
         int[] s = GameScreen.screenData;
         if (s != null && GameScreen.state == 9 && s[0] == 0) {
            if (right && !boosted && s[4] == 100) {
               Play.press('0');
               assertEquals("boost", 1, GameScreen.screenData[22]);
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
      // A level whose misses cost no health: a zero-length hold note (kind 70), then 13 notes
      // at once, the last while all 12 note slots are taken. The hold ends at its first held
      // tick, and the round ends after the last note.
      Play.waitFor("play", () -> GameScreen.state == 9, 10000);
      GameScreen.levelData[3][20] = 0;
      int[] chart = new int[14 * 3];
      for (int n = 0; n < 14; n++) {
         chart[n * 3] = n == 0 ? 1000 : 4000 + n * 10;
         chart[n * 3 + 2] = n == 0 ? 70 : 10;
      }
      GameScreen.noteCharts[0] = chart;
      Play.restart();
      Play.waitFor("the hold note", () -> GameScreen.screenData[68] == 1 && GameScreen.screenData[68 + 3] <= 20, 10000);
      Play.hold(LANE_KEYS[GameScreen.screenData[68 + 7]], 4);
      assertEquals("the hold is hit", 1, GameScreen.screenData[2]);
      assertEquals(0, GameScreen.screenData[68]);
      Play.waitFor("the round's end", () -> GameScreen.state == 10, 20000);
      assertTrue("lost", GameScreen.roundLost);
      Play.waitScreen(51);
      Play.waitScreen(5);

      int lives = GameScreen.seriesLives;
      playRound(false);
      Play.waitScreen(51);
      assertTrue("lost", GameScreen.roundLost);
      Play.waitScreen(5);
      assertEquals(lives - 1, GameScreen.seriesLives);
      playRound(true);
      Play.waitScreen(51);
      assertTrue("won", GameScreen.roundWon);
      Play.waitFor("a life back", () -> GameScreen.seriesLives == lives, 20000);
   }
}
