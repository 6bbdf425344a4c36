import static org.junit.Assert.*;

import org.junit.Test;

// The rhythm game's boost: '0' at full power starts it, it drains one power every third update
// and ends once the power is spent (the game test ends its round before that).
public class RhythmBoostTest {
   @Test
   public void boostStartsAtFullPowerAndEndsWhenPowerIsSpent() {
      for (int i = 14; i <= 16; i++) {
         GameScreen.sprites[i] = new Sprite();
      }
      GameScreen.screenData = new int[164];
      GameScreen.screenData[4] = 100;
      GameScreen.keyPressed = 1;
      GameScreen.updateBoost();
      GameScreen.keyPressed = 0;
      assertEquals(1, GameScreen.screenData[22]);
      int updates = 0;
      while (GameScreen.screenData[22] == 1 && updates < 400) {
         GameScreen.screenData[7]--;
         GameScreen.updateBoost();
         updates++;
      }
      assertEquals(0, GameScreen.screenData[22]);
      assertEquals(301, updates);
   }
}
