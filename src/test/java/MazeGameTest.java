import static org.junit.Assert.*;

import org.junit.Test;

// Type 7, the maze, on the one-corridor level: item, start, four pellets, the slime's spawn.
public class MazeGameTest {
   static int player(int field) {
      return GameScreen.screenData[966 + GameScreen.screenData[34] * 8 + field];
   }

   @Test
   public void itemThenRightWinsAndRightAtOnceLosesThreeLivesToTheSlime() throws Exception {
      Play.toGame(2, 0);
      assertEquals(4, GameScreen.screenData[11]);
      Play.waitFor("play", () -> GameScreen.state == 9, 5000);
      // The same item as the second of the level's items, after an unused first one.
      byte[] row = GameScreen.levelData[5];
      System.arraycopy(row, 30, row, 33, 3);
      row[30] = -1;
      Play.restart();
      Play.press(Play.LEFT);
      Play.waitFor("the item", () -> player(1) == 4, 3000);
      Play.press(Play.RIGHT);
      Play.waitFor("the result", () -> GameScreen.state == 10, 10000);
      assertTrue(GameScreen.roundWon);
      assertEquals(4, GameScreen.screenData[12]);
      Play.waitScreen(51);

      // Free play goes on with the next row; going right at once meets the slime unpowered.
      Play.waitFor("the next round", () -> Play.screen() == 7 && GameScreen.state == 9, 30000);
      assertEquals(1, GameScreen.levelIndex);
      Play.press(Play.RIGHT);
      Play.waitFor("a kiss", () -> GameScreen.screenData[27] == 2, 10000);
      assertEquals(1, GameScreen.screenData[0]);
      assertEquals(40, player(4));
      Play.waitFor("the result", () -> GameScreen.state == 10, 40000);
      assertTrue(GameScreen.roundLost);
      assertEquals(3, GameScreen.screenData[0]);
      Play.waitScreen(51);
   }
}
