import static org.junit.Assert.*;

import org.junit.Test;

// Free play: level select row 8 (index 7), a win goes to the next level, a win at index 8 returns to the map.
public class FreePlayTest {
   @Test
   public void winsGoUpOneLevelAndTheLastLevelReturnsToTheMap() throws Exception {
      Play.toGame(0, 7);
      assertEquals(1, GameScreen.gameMode);
      assertEquals(7, GameScreen.levelIndex);
      StorySeriesTest.round(5, '*');
      StorySeriesTest.round(5, '*');
      assertEquals(8, GameScreen.levelIndex);
      assertEquals(58, GameScreen.currentMessage);
      Play.waitScreen(62);
      assertEquals(0, GameScreen.levelRatings[0]);
      Play.press(Play.BACK);
      Play.waitScreen(2);
   }
}
