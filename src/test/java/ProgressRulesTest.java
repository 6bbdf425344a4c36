import static org.junit.Assert.*;

import org.junit.Test;

// Progression rules that the played tests do not reach: unlock order, first clears across tiers, bonus states, tier completion.
public class ProgressRulesTest {
   static byte rating(int tier, int game) {
      return GameScreen.levelRatings[tier * 7 + game];
   }

   @Test
   public void clearsUnlockInOrderAndFlagOnlyFirstClears() throws Exception {
      Play.toMainMenu();
      GameScreen.resetProgress();
      assertFalse(GameScreen.anyFirstGameCleared());
      GameScreen.markCell(2, 0, 3);
      assertTrue(GameScreen.anyFirstGameCleared());
      assertEquals(-1, rating(2, 1));
      assertEquals(-2, rating(2, 3));
      assertEquals(0, GameScreen.tierNoticeSeen[2]);
      assertFalse(GameScreen.anyBonusGameUnlocked());
      GameScreen.markCell(2, 1, 2);
      assertEquals(-2, rating(2, 3));
      assertTrue(GameScreen.anyBonusGameNew());
      GameScreen.bonusLevelStates[3] = 3;
      GameScreen.acknowledgeUnlocks();
      assertArrayEquals(new byte[] {2, 0, 0, 3}, GameScreen.bonusLevelStates);
      assertFalse(GameScreen.anyBonusGameNew());
      GameScreen.markCell(2, 2, 1);
      assertEquals(-1, rating(2, 6));
      // A column already cleared in another tier is no first clear.
      GameScreen.firstClearNoticePending = 0;
      GameScreen.markCell(0, 1, 4);
      assertEquals(0, GameScreen.firstClearNoticePending);
      assertEquals(-2, rating(0, 2));
      // Only tier 1 completes the story, once.
      for (int g = 0; g < 7; g++) {
         GameScreen.markCell(2, g, 5);
      }
      assertEquals(0, GameScreen.completedFlag);
      for (int g = 0; g < 7; g++) {
         GameScreen.markCell(1, g, 5);
      }
      assertEquals(1, GameScreen.completedFlag);
      assertTrue(GameScreen.storyEndPending);
      assertArrayEquals(new byte[] {2, 1, 1, 3}, GameScreen.bonusLevelStates);
   }
}
