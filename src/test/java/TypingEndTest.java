import static org.junit.Assert.*;

import org.junit.Test;

// The typing game's other win: the health bar runs out after the last unit has spawned, with a
// unit still on its lane (the game test ends its won round with the lanes empty).
public class TypingEndTest {
   @Test
   public void healthOutAfterAllSpawnedWins() {
      GameScreen.sprites[44] = new Sprite();
      GameScreen.screenData = new int[43];
      GameScreen.screenData[1] = -1;
      GameScreen.screenData[21] = 15;
      GameScreen.screenData[22] = 15;
      short[] unit = GameScreen.slotStates[0];
      java.util.Arrays.fill(unit, (short) -1);
      unit[0] = 4;
      unit[4] = 1;
      unit[5] = 100;
      unit[6] = 113;
      unit[7] = 32;
      GameScreen.state = 9;
      GameScreen.screenData[0] = 1;
      GameScreen.updateTypingUnits();
      assertEquals(2, GameScreen.screenData[0]);
      GameScreen.runTypingGame(1);
      assertEquals(10, GameScreen.state);
      assertTrue(GameScreen.roundWon);
   }
}
