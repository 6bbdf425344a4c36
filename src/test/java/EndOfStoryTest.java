/*
 * Turns on cheat mode and checks that the third tier item (kind 1) ignores FIRE. It then opens
 * tier 1's map on screen 62 and stars seven slots, so completedFlag reads 1. The item below on
 * screen 59 leads through screens 53 and 2, after which the third item is kind 2 and opens tier 2
 * with completedFlag 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Tier select and end of story: tier 2 is locked until all of tier 1 is cleared (here by the map cheat).
public class EndOfStoryTest {
   @Test
   public void clearingTierOneShowsTheEndMessageAndOpensTierTwo() throws Exception {
      Play.toMainMenu();
      Play.cheat();
      Play.press(Play.FIRE);
      Play.waitScreen(59);
      assertEquals(1, GameScreen.menuItemKinds[2]);
      Play.press(Play.DOWN);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.frames(5);
      // Five frames after FIRE the screen is still 59, so a kind 1 item does not open.
      assertEquals(59, Play.screen());
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      Play.waitScreen(62);
      assertEquals(1, GameScreen.currentTier);
      StorySeriesTest.step(4);
      // '*' on the slots 0, 1, 2, 3, 6, 5, 4.
      for (int k : new int[] {0, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.DOWN, Play.LEFT, Play.LEFT}) {
         if (k != 0) {
            Play.press(k);
         }
         Play.press('*');
      }
      assertEquals(1, GameScreen.completedFlag);
      Play.press(Play.BACK);
      Play.waitScreen(59);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitScreen(53);
      Play.press(Play.FIRE);
      Play.waitScreen(2);
      assertFalse(GameScreen.storyEndPending);
      Play.press(Play.FIRE);
      Play.waitScreen(59);
      assertEquals(2, GameScreen.menuItemKinds[2]);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      Play.waitScreen(62);
      assertEquals(2, GameScreen.currentTier);
      assertEquals(2, GameScreen.completedFlag);
      Play.press(Play.BACK);
      Play.waitScreen(59);
      Play.press(Play.BACK);
      Play.waitScreen(2);
   }
}
