/*
 * Two tests run in name order, and the second starts from the main menu that the first leaves.
 * Start-up shows screen 4, then asks about sound on screen 55, answered with UP and FIRE. The exit
 * prompt on screen 56 is refused with FIRE and with BACK, then accepted.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start-up answering "yes" to sound, then exit (the MIDlet ends).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuStartExitTest {
   @Test
   public void a_startUpWithSoundYes() throws Exception {
      Play.start();
      Play.waitScreen(4);
      Play.press(Play.FIRE);
      assertEquals(4, Play.screen());
      Play.waitScreen(55);
      assertEquals(1, GameScreen.selectedIndex);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      Play.waitScreen(3);
      assertTrue(GameScreen.soundEnabled);
      int pos = GameScreen.scrollPos;
      Play.frames(5);
      assertTrue(GameScreen.scrollPos > pos);
      Play.press(Play.BACK);
      Play.waitScreen(2);
      // 400 is Player.STARTED in the Mobile Media API, so players[0] is playing.
      assertEquals(400, GameScreen.players[0].getState());
   }

   @Test
   public void b_exitNoReturnsYesEndsTheMidlet() throws Exception {
      Play.press(Play.FIRE);
      Play.frames(10);
      for (int key : new int[] {Play.FIRE, Play.BACK}) {
         Play.press(Play.UP);
         Play.press(Play.FIRE);
         Play.waitScreen(56);
         // The prompt opens on index 1 each time, so FIRE and BACK both decline it.
         assertEquals(1, GameScreen.selectedIndex);
         Play.press(key);
         Play.waitScreen(2);
      }
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      Play.waitScreen(56);
      Play.press(Play.UP);
      GloftFABA.canvas.keyPressed(Play.FIRE);
      Play.waitFor("destroyApp", () -> org.microemu.MIDletBridge.getMIDletContext(GloftFABA.instance) == null, 5000);
      assertEquals(0, GameScreen.flags & 1);
   }
}
