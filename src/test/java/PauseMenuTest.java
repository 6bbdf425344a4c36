/*
 * Pauses game type 1 with LSK, checking state 17, the saved state 9 and frozen animations. It then
 * works through the pause items with Play.choose: resume, the sound toggle, help, a confirmed
 * return to play on screen 6, an item setting flags bit 0, and a confirmed exit. hideNotify stops
 * frameTick.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest {
   static void pause() throws Exception {
      Play.press(Play.LSK);
      assertEquals(17, GameScreen.state);
      assertEquals(9, GameScreen.stateBeforePause);
      assertTrue(GameScreen.animationsFrozen);
   }

   @Test
   public void eachPauseItemAndTheInterruption() throws Exception {
      Play.toGame(1, 0);
      Play.waitFor("play", () -> GameScreen.state == 9, 10000);
      pause();
      Play.press(Play.FIRE);
      assertEquals(9, GameScreen.state);
      assertFalse(GameScreen.animationsFrozen);

      pause();
      boolean sound = GameScreen.soundEnabled;
      Play.choose(2);
      assertEquals(!sound, GameScreen.soundEnabled);
      assertEquals(GameScreen.strings[sound ? 26 : 25], GameScreen.menuLabels[GameScreen.selectedIndex]);
      Play.choose(5);
      assertTrue(GameScreen.helpPanelOpen);
      Play.press(Play.BACK);
      assertFalse(GameScreen.helpPanelOpen);
      assertEquals(17, GameScreen.state);

      Play.choose(1);
      // Confirmation items open on index 1, where FIRE declines and keeps the pause; UP then FIRE
      // accepts.
      assertEquals(1, GameScreen.selectedIndex);
      Play.press(Play.FIRE);
      assertEquals(17, GameScreen.state);
      Play.choose(1);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      assertEquals(9, GameScreen.state);
      assertEquals(6, Play.screen());

      GloftFABA.canvas.hideNotify();
      int tick = GameScreen.frameTick;
      Thread.sleep(500);
      assertEquals(tick, GameScreen.frameTick);
      GloftFABA.canvas.showNotify();
      Play.frames(1);
      // After showNotify the game is paused, not resumed, with state 9 kept to return to.
      assertEquals(17, GameScreen.state);
      assertEquals(9, GameScreen.stateBeforePause);

      Play.choose(9);
      assertEquals(1, GameScreen.selectedIndex);
      Play.press(Play.FIRE);
      assertEquals(17, GameScreen.state);
      assertEquals(1, GameScreen.flags & 1);
      Play.choose(6);
      assertEquals(1, GameScreen.selectedIndex);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      Play.waitScreen(2);
   }
}
