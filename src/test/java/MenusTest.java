/*
 * Six tests run in name order on one session opened by toMainMenu. Each ends on the main menu
 * (screen 2) so the next can begin there, and later tests rely on progress left by earlier ones.
 * The helpers reach menu items by action code, toggle cheat mode, wait for the map's input step
 * before pressing '*', and read or replace the saved record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Main menu, cheat mode, saving, records, options, help, credits and
// more games, in one session that starts with "no" to sound.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
   @BeforeClass
   public static void toMainMenu() throws Exception {
      Play.toMainMenu();
   }

   // From the main menu: moves to the item with this action, selects it, waits for the screen.
   static void choose(int action, int screen) throws Exception {
      // The loop has no bound, so the action must be on the menu; DOWN moves one item at a time
      // and wraps past the end.
      while (GameScreen.menuActions[GameScreen.selectedIndex] != action) {
         Play.press(Play.DOWN);
      }
      Play.press(Play.FIRE);
      Play.waitScreen(screen);
   }

   static void cheatCode() throws Exception {
      // The same six keys switch cheat mode on and off; b_ types them twice.
      for (int k : new int[] {'3', '7', '2', '3', '7', '2'}) {
         Play.press(k);
      }
      Play.waitScreen(2);
   }

   // Stars the selected map cell with '*' once the map takes input.
   static void star() throws Exception {
      Play.waitFor("the map's input step", () -> GameScreen.screenData[2] == 4, 20000);
      Play.press('*');
   }

   @Test
   public void a_mainMenu() throws Exception {
      assertFalse(GameScreen.soundEnabled);
      assertNotEquals(400, GameScreen.players[0].getState());
      assertEquals(0, GameScreen.screenData[0]);
      Play.press(Play.FIRE);
      Play.frames(10);
      // FIRE turns screen field 0 from 0 to 1 within ten frames, after which the menu holds seven
      // actions.
      assertEquals(1, GameScreen.screenData[0]);
      assertArrayEquals(new int[] {59, 52, 57, 58, 50, 54, 56}, java.util.Arrays.copyOf(GameScreen.menuActions, GameScreen.menuCount));
      // Selection wraps both ways: UP from 0 gives 6, then two DOWN presses give 0 and 1.
      Play.press(Play.UP);
      assertEquals(6, GameScreen.selectedIndex);
      Play.press(Play.DOWN);
      Play.press(Play.DOWN);
      assertEquals(1, GameScreen.selectedIndex);
      Play.press(Play.UP);
      choose(59, 59);
      assertEquals(0, GameScreen.gameMode);
      Play.press(Play.BACK);
      Play.waitScreen(2);
   }

   @Test
   public void b_cheatModeStarsMapCellsAndUnlocksMenuItems() throws Exception {
      cheatCode();
      assertTrue(GameScreen.cheatMode);
      assertEquals(9, GameScreen.menuCount);
      choose(59, 59);
      Play.press(Play.FIRE);
      Play.waitScreen(62);
      star();
      Play.press(Play.RIGHT);
      star();
      assertEquals(5, GameScreen.levelRatings[0]);
      assertEquals(5, GameScreen.levelRatings[1]);
      Play.press(Play.BACK);
      Play.waitScreen(59);
      Play.press(Play.BACK);
      Play.waitScreen(2);
      cheatCode();
      assertFalse(GameScreen.cheatMode);
      // With cheat mode off again the menu still has nine items, with 72 and 71 after 59.
      assertArrayEquals(new int[] {59, 72, 71, 52, 57, 58, 50, 54, 56}, java.util.Arrays.copyOf(GameScreen.menuActions, GameScreen.menuCount));
   }

   // Reads record 1 of "FT_GL", or writes it when rec is not null.
   static byte[] record(byte[] rec) throws Exception {
      // Opening with false requires the store to exist; the record read after setRecord returns
      // the bytes just written.
      RecordStore rs = RecordStore.openRecordStore("FT_GL", false);
      if (rec != null) {
         rs.setRecord(1, rec, 0, rec.length);
      }
      byte[] r = rs.getRecord(1);
      rs.closeRecordStore();
      return r;
   }

   @Test
   public void c_progressIsSavedAndReadBack() throws Exception {
      byte[] rec = record(null);
      // A saved record is 100 bytes; bytes 1 and 2 read 5 after the two stars in b_.
      assertEquals(100, rec.length);
      assertEquals(5, rec[1]);
      assertEquals(5, rec[2]);
      assertEquals(1, rec[41]);
      GameScreen.levelRatings[1] = 0;
      GameScreen.loadProgress();
      assertEquals(5, GameScreen.levelRatings[1]);
      // A 99-byte record makes loadProgress fall back to rating -2, bonus state 0 and best score
      // 1000, and afterwards the record is 100 bytes again.
      record(new byte[99]);
      GameScreen.loadProgress();
      assertEquals(-2, GameScreen.levelRatings[1]);
      assertEquals(0, GameScreen.bonusLevelStates[0]);
      assertEquals(1000, GameScreen.bestScores[1]);
      assertEquals(100, record(null).length);
      // Writing back the saved bytes restores the rated cells that e_ checks.
      record(rec);
      GameScreen.loadProgress();
   }

   @Test
   public void d_records() throws Exception {
      choose(58, 58);
      // RIGHT cycles the pages 1, 2, 3, 0, and LEFT from 0 gives 3.
      for (int page : new int[] {1, 2, 3, 0}) {
         Play.press(Play.RIGHT);
         assertEquals(page, GameScreen.screenData[0]);
      }
      Play.press(Play.LEFT);
      assertEquals(3, GameScreen.screenData[0]);
      for (int i = 0; i < 6; i++) {
         Play.press(Play.DOWN);
      }
      assertEquals(1, GameScreen.screenData[1]);
      Play.press(Play.UP);
      assertEquals(0, GameScreen.screenData[1]);
      Play.press(Play.BACK);
      Play.waitScreen(2);
   }

   @Test
   public void e_optionsSoundAndResetProgress() throws Exception {
      choose(57, 57);
      Play.press(Play.FIRE);
      assertTrue(GameScreen.soundEnabled);
      assertEquals(GameScreen.strings[25], GameScreen.menuLabels[0]);
      Play.press(Play.BACK);
      Play.waitScreen(2);
      assertEquals(400, GameScreen.players[0].getState());
      choose(57, 57);
      Play.press(Play.FIRE);
      assertFalse(GameScreen.soundEnabled);
      assertEquals(GameScreen.strings[26], GameScreen.menuLabels[0]);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitScreen(63);
      // FIRE straight away keeps progress, so the rating stays 5; UP then FIRE below clears it,
      // both in memory and in the record.
      Play.press(Play.FIRE);
      Play.waitScreen(57);
      assertEquals(5, GameScreen.levelRatings[0]);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitScreen(63);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      assertEquals(0, GameScreen.levelRatings[0]);
      assertEquals(0, record(null)[1]);
      Play.press(Play.FIRE);
      Play.waitScreen(57);
      Play.press(Play.BACK);
      Play.waitScreen(2);
      assertNotEquals(400, GameScreen.players[0].getState());
      assertEquals(7, GameScreen.menuCount);
   }

   @Test
   public void f_helpCreditsAndMoreGames() throws Exception {
      choose(50, 50);
      for (int i = 1; i <= 14; i++) {
         Play.press(i <= 7 ? Play.RIGHT : Play.LEFT);
         // Help pages wrap at seven: seven RIGHT presses give 1 to 6 then 0, and seven LEFT
         // presses give 6 down to 0.
         assertEquals(i <= 7 ? i % 7 : 14 - i, GameScreen.selectedIndex);
      }
      Play.press(Play.BACK);
      Play.waitScreen(2);
      choose(54, 54);
      // The credits text ends with string 73, its X.X.X placeholder replaced by 1.0.0.
      assertTrue(GameScreen.scrollText.endsWith(GameScreen.strings[73].replace("X.X.X", "1.0.0")));
      assertEquals(-1, GameScreen.scrollText.indexOf("X.X.X"));
      int pos = GameScreen.scrollPos;
      Play.frames(5);
      assertTrue(GameScreen.scrollPos > pos);
      Play.press(Play.BACK);
      Play.waitScreen(2);
      // FIRE, LSK and BACK each leave the more-games screen for the main menu.
      for (int key : new int[] {Play.FIRE, Play.LSK, Play.BACK}) {
         choose(52, 52);
         assertEquals(GameScreen.strings[45], Loader.title);
         assertEquals(1, GameScreen.moreGamesVisited);
         Play.press(key);
         Play.waitScreen(2);
      }
   }
}
