/*
 * Checks resource loading. A deflated stream must come back whole through the private readStream,
 * and each loading stage, driven call by call through loadStep the way the loading screen drives
 * it, must leave behind the strings, sprites and tables its screens read. load sets the three
 * stage fields before stepping, because loadStep reads them. The stage test first reaches the main
 * menu and hides the canvas before it drives the stages itself.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourcesTest {
   int blocks;

   // Loads a stage the way the loading screen does and counts the blocks it reads.
   void load(int stage, boolean game, int level) {
      GameScreen.loadingStage = stage;
      GameScreen.loadingUsesSubStage = game;
      GameScreen.loadingSubStage = level;
      blocks = 0;
      // Only calls that return false are counted; the final call that reports the stage done is
      // not.
      while (!GameScreen.loadStep()) {
         blocks++;
      }
      // The first call is the freeing pass; the loading screen gives a stage 29 more calls.
      assertTrue("stage " + stage + " needs " + (blocks - 1) + " blocks", blocks - 1 <= 29);
   }

   // A file that arrives in pieces, as from a packed jar, is read whole.
   @Test
   public void aFileReadInPiecesIsReadWhole() throws Exception {
      byte[] file = new byte[20000];
      // A fixed seed gives the same 20000 bytes on every run, and random bytes hardly compress.
      new java.util.Random(1).nextBytes(file);
      java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
      java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(packed);
      out.write(file);
      out.close();
      // readStream is private and static, so it is reached by reflection and invoked with a null
      // target.
      java.lang.reflect.Method read = GameScreen.class.getDeclaredMethod("readStream", java.io.InputStream.class);
      read.setAccessible(true);
      assertArrayEquals(file, (byte[]) read.invoke(null, new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(packed.toByteArray()))));
   }

   @Test
   public void everyStageLoadsWhatItsScreensRead() throws Exception {
      Play.toMainMenu();
      GloftFABA.canvas.hideNotify();
      Thread.sleep(300);
      assertEquals(194, GameScreen.strings.length);
      assertTrue(GameScreen.strings[73].indexOf("X.X.X") >= 0);
      for (int i = 1; i <= 12; i++) {
         assertNotNull("sprite " + i, GameScreen.sprites[i].cachedImages[0]);
      }
      assertNotNull(GameScreen.sprites[1].cachedImages[2]);
      assertEquals(42, GameScreen.levelData[2].length);
      for (int i = 0; i < 11; i++) {
         assertEquals('M', GameScreen.soundData[i][0]);
      }
      // Indexed by stage. For example, stage 5 needs sprites 27 to 33 and at least 9 rows of 46
      // bytes, which is 414 bytes of level data.
      int[][] spritesOf = {{}, {}, {0, 16, 17}, {14, 15, 16, 17, 18, 19, 20}, {21, 22, 23, 24, 25, 26}, {27, 28, 29, 30, 31, 32, 33},
            {34, 35, 36}, {37, 38, 39, 26}, {40, 41, 42}, {43, 44, 36}};
      int[] rowBytes = {0, 0, 0, 21, 31, 46, 3, 12, 25, 10};
      for (int stage = 3; stage <= 9; stage++) {
         // Stage 2 is loaded before each game stage. Sprites 1, 2, 3, 4, 8 and 9 must still be
         // present after every game stage.
         load(2, false, 0);
         load(stage, true, 1);
         for (int k : spritesOf[stage]) {
            assertNotNull("stage " + stage + " sprite " + k, GameScreen.sprites[k]);
         }
         for (int k : new int[] {1, 2, 3, 4, 8, 9}) {
            assertNotNull("stage " + stage + " sprite " + k, GameScreen.sprites[k]);
         }
         assertTrue(GameScreen.levelData[stage].length >= 9 * rowBytes[stage]);
      }
      load(3, true, 1);
      assertNull(GameScreen.noteCharts[0]);
      assertEquals(0, GameScreen.noteCharts[1].length % 3);
      load(4, true, 1);
      assertEquals(4096, GameScreen.lookupTrig(0));
      load(5, true, 1);
      // The table's length is the product of its entries 2 and 3, plus 4.
      assertEquals(GameScreen.levelTables[1][0][2] * GameScreen.levelTables[1][0][3] + 4, GameScreen.levelTables[1][0].length);
      load(6, true, 9);
      assertEquals(5, GameScreen.levelTables[18].length);
      load(7, true, 1);
      assertNotNull(GameScreen.levelTables[20]);
      // Stage 7 loads table 20 but not table 19.
      assertNull(GameScreen.levelTables[19]);
      load(2, false, 0);
      assertNotNull(GameScreen.sprites[0]);
      // Going back to stage 1 frees sprite 0 and leaves sprite 10 loaded.
      load(1, false, 0);
      assertNull(GameScreen.sprites[0]);
      assertNotNull(GameScreen.sprites[10]);

      // A sprite whose head palette is for another level keeps the palette that this level wants.
      GameScreen.configEntries = new int[] {0x100, 1 << 3, 1 << 16, 0, 0x101, 1 << 3, 1 << 17, 0};
      // Only the first configEntryCount entries, four ints each, are used.
      GameScreen.configEntryCount = 2;
      // Slot 0 is filled beforehand, so the assertion shows that stage 3 keeps this sprite instead
      // of freeing it.
      GameScreen.sprites[0] = new Sprite();
      load(3, true, 1);
      assertNotNull(GameScreen.sprites[0]);
   }
}
