import static org.junit.Assert.*;

import org.junit.Test;

// Between-games scene and progression: a story series of three wins with one loss, back to the map.
public class StorySeriesTest {
   // Waits for play in game `type`, wins ('*') or loses ('#') it by cheat, and waits for the result in 51.
   static void round(int type, int key) throws Exception {
      Play.waitFor("play", () -> Play.screen() == type && GameScreen.state == 9, 30000);
      Play.frames(2);
      Play.press(key);
      Play.waitFor("the result", () -> Play.screen() == 51 && GameScreen.state == 13, 30000);
   }

   static void step(int s) throws Exception {
      Play.waitFor("map step " + s, () -> Play.screen() == 62 && GameScreen.screenData[2] == s, 20000);
      Play.frames(2);
   }

   static boolean message(int from, int to) {
      return GameScreen.currentMessage >= from && GameScreen.currentMessage <= to;
   }

   @Test
   public void threeWinsWithALossRateTheGameAndUnlockTheNextTwo() throws Exception {
      Play.toStoryMap();
      Play.frames(3);
      Play.press(Play.FIRE);
      Play.waitScreen(51);
      assertEquals(3, GameScreen.seriesLives);
      round(5, '#');
      assertTrue(message(52, 54));
      round(5, '*');
      assertEquals(0, GameScreen.levelIndex);
      assertEquals(2, GameScreen.seriesLives);
      assertTrue(message(49, 51));
      round(5, '*');
      assertEquals(3, GameScreen.levelIndex);
      assertEquals(3, GameScreen.seriesLives);
      round(5, '*');
      assertEquals(6, GameScreen.levelIndex);
      assertEquals(58, GameScreen.currentMessage);
      assertEquals(4, GameScreen.levelRatings[0]);
      assertEquals(-1, GameScreen.levelRatings[1]);
      assertEquals(-1, GameScreen.levelRatings[2]);
      assertEquals(-2, GameScreen.levelRatings[3]);
      assertTrue(GameScreen.anyFirstGameCleared());
      // The map: the new slots appear, then the tier notice, then the first-clear notice.
      Play.waitScreen(62);
      step(1);
      step(2);
      step(4);
      assertEquals(1, GameScreen.tierNoticeSeen[0]);
      assertEquals(0, GameScreen.firstClearNoticePending);
      assertFalse(GameScreen.anyBonusGameUnlocked());
   }
}
