/*
 * Walks the story map with direction keys, checking the selected slot after each move, and shows
 * that FIRE on slot 1 keeps the map open until the '*' cheat rates slots 1 and 0. Re-entering the
 * map clears the pending notice, and FIRE on slot 2 starts game type 7 on screen 51.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Map: moves follow the neighbour table, locked slots refuse, notices on the next visit, entering a new slot.
public class MapTest {
   @Test
   public void movesFollowLinksNoticesShowOnTheNextVisitAndANewSlotStarts() throws Exception {
      Play.toStoryMap();
      StorySeriesTest.step(4);
      int[] keys = {Play.RIGHT, Play.DOWN, Play.RIGHT, Play.UP, Play.LEFT};
      int[] slots = {1, 4, 5, 2, 1};
      for (int i = 0; i < keys.length; i++) {
         Play.press(keys[i]);
         assertEquals(slots[i], GameScreen.selectedGame);
      }
      Play.press(Play.FIRE);
      Play.frames(5);
      assertEquals(62, Play.screen());
      // Cheat '*' rates slot 1, then slot 0 (which opens 1 and 2).
      Play.press('*');
      Play.press(Play.LEFT);
      Play.press('*');
      assertEquals(1, GameScreen.bonusLevelStates[0]);
      assertEquals(1, GameScreen.firstClearNoticePending);
      Play.press(Play.BACK);
      Play.waitScreen(59);
      Play.press(Play.FIRE);
      Play.waitScreen(62);
      StorySeriesTest.step(2);
      StorySeriesTest.step(3);
      StorySeriesTest.step(4);
      assertEquals(0, GameScreen.firstClearNoticePending);
      assertEquals(2, GameScreen.bonusLevelStates[0]);
      // Slot 2 has rating -1 until it is entered; starting it sets the rating to 0.
      assertEquals(-1, GameScreen.levelRatings[2]);
      Play.press(Play.RIGHT);
      Play.press(Play.RIGHT);
      Play.press(Play.FIRE);
      Play.waitScreen(51);
      assertEquals(0, GameScreen.levelRatings[2]);
      assertEquals(7, GameScreen.gameType);
   }
}
