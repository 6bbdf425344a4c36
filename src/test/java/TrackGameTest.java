import static org.junit.Assert.*;

import org.junit.Test;

// Mini-game type 6 (runTrackGame), the downhill track, played through the real MIDlet.
public class TrackGameTest {
   // One frame of steering: toward the nearest bonus unit below the player, else the middle of
   // the track, away from enemies ahead, always inside the edges. Returns the key now held.
   static int steer(int held) {
      int[] t = GameScreen.screenData;
      int r = GameScreen.characterSizes[t[11]];
      int x = t[14], y = t[15], edge = GameScreen.trackLeftEdgeAt(y - r);
      int want = edge + t[6] / 2, near = 9999;
      for (int u = 111; u < 551; u += 11) {
         if (t[u] >= 1 && t[u] <= 3 && t[u + 1] == 0 && t[u + 7] > y - 5 && t[u + 7] - y < near) {
            near = t[u + 7] - y;
            want = t[u + 6];
         }
      }
      for (int u = 111; u < 551; u += 11) {
         if (t[u] != 0 && t[u + 1] == 1 && t[u + 7] > y - 20 && t[u + 7] - y < 90 && Math.abs(t[u + 6] - want) < 40) {
            want = t[u + 6] + (t[u + 6] > x ? -45 : 45);
         }
      }
      want = Math.max(edge + r + 6, Math.min(edge + t[6] - r - 6, want));
      int key = want > x + 3 ? Play.RIGHT : want < x - 3 ? Play.LEFT : 0;
      if (held != 0 && key != held) {
         GloftFABA.canvas.keyReleased(held);
      }
      // A scrape or a bump clears the held keys, so the key is pressed again.
      if (key != 0 && (key != held || GameScreen.keyHeld == 0)) {
         GloftFABA.canvas.keyPressed(key);
      }
      return key;
   }

   @Test
   public void collectingBonusesToTheTrackEndWinsAndScrapingAnEdgeUntilNoLivesAreLeftLoses() throws Exception {
      Play.toGame(1, 0);
      int lives = GameScreen.seriesLives;
      boolean enemy = false;
      int key = 0;
      for (int f = 0; GameScreen.state != 10; f++) {
         assertTrue("the round ends within 60 s", f < 600);
         int[] t = GameScreen.screenData;
         if (GameScreen.state == 9 && t[0] == 1) {
            key = steer(key);
         }
         for (int u = 111; u < 551; u += 11) {
            enemy |= t[u] != 0 && t[u + 1] == 1;
         }
         Play.frames(1);
      }
      if (key != 0) {
         GloftFABA.canvas.keyReleased(key);
      }
      int[] t = GameScreen.screenData;
      assertTrue("enemies come", enemy);
      assertTrue("past the track end", t[15] > t[7]);
      assertTrue("energy " + t[10] + " reaches the goal " + t[23], t[10] >= t[23]);
      assertEquals("won", 0, t[41]);
      Play.waitScreen(51);
      Play.waitFor("a series life won", () -> GameScreen.seriesLives == lives + 1, 20000);

      Play.waitScreen(6);
      assertEquals(1, GameScreen.levelIndex);
      // With a friction step twice the steering step, the player stops after a tap.
      Play.waitFor("play", () -> GameScreen.state == 9, 10000);
      GameScreen.levelData[4][311] = 4;
      Play.restart();
      Play.press(Play.RIGHT);
      Play.frames(3);
      assertEquals(0, GameScreen.screenData[12]);
      for (int f = 0; GameScreen.state != 10; f += 6) {
         assertTrue("the lives run out within 40 s", f < 400);
         Play.hold(Play.LEFT, 5);
      }
      assertEquals(0, GameScreen.screenData[40]);
      assertEquals("lost", 1, GameScreen.screenData[41]);
      Play.waitScreen(51);
      Play.waitFor("the series life lost again", () -> GameScreen.seriesLives == lives, 20000);
   }
}
