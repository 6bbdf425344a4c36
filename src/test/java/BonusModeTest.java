import static org.junit.Assert.*;

import org.junit.Test;

// Bonus mode (through cheat mode): one life, data row 9; '#' goes to 51 and its retry prompt;
// the game's own end offers a retry, "no" goes back to the bonus menu.
public class BonusModeTest {
   @Test
   public void aLockedItemStartsByCheatAndEndsBackInTheBonusMenu() throws Exception {
      Play.toMainMenu();
      Play.cheat();
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitScreen(72);
      assertEquals(1, GameScreen.menuItemKinds[2]);
      Play.press(Play.DOWN);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitScreen(51);
      assertEquals(1, GameScreen.seriesLives);
      assertEquals(9, GameScreen.levelIndex);
      assertEquals(5, GameScreen.selectedGame);
      Play.waitFor("play", () -> Play.screen() == 10 && GameScreen.state == 9, 30000);
      Play.frames(2);
      Play.press('#');
      Play.waitFor("the retry prompt", () -> Play.screen() == 51 && GameScreen.state == 16, 40000);
      Play.frames(2);
      Play.press(Play.FIRE);
      Play.waitFor("the game's end", () -> Play.screen() == 10 && GameScreen.state == 11, 120000);
      Play.frames(2);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitScreen(72);
      assertEquals(0, GameScreen.bonusLevelStates[2]);
      Play.press(Play.BACK);
      Play.waitScreen(2);
   }
}
