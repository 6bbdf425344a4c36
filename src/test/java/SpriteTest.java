/*
 * Builds a small sprite in memory, in the binary layout that Sprite.load reads, and checks
 * loading, animation stepping and text layout against it. sprite() writes the palette, frame
 * boxes, animations and a one-glyph font with a DataOutputStream and passes the bytes to load at
 * an offset. Each test builds its own copy, so no state passes between tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class SpriteTest {
   // One palette, frames 0..2 (frame 2 is a 4x6 glyph for 'A'), animation 0 = frame 0 for 2 ticks
   // then frame 1 for 1 tick, animation 1 = frame 2 for 1 tick; font height 6, line spacing 1.
   static Sprite sprite() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Palette count, then its one colour.
      out.writeByte(1);
      out.writeInt(0xFFFFFF);
      // Frame count, then four shorts per frame.
      out.writeShort(3);
      int[] boxes = {-8, -16, 16, 16, -4, -8, 8, 8, 0, 0, 4, 6};
      for (int b : boxes) {
         out.writeShort(b);
      }
      // Animation count. Each animation is a step count followed by a frame short and a tick byte
      // per step.
      out.writeShort(2);
      out.writeByte(2);
      out.writeShort(0);
      out.writeByte(2);
      out.writeShort(1);
      out.writeByte(1);
      out.writeByte(1);
      out.writeShort(2);
      out.writeByte(1);
      // Font height, line spacing, glyph count, then each glyph's char and the frame that draws
      // it.
      out.writeByte(6);
      out.writeByte(1);
      out.writeShort(1);
      out.writeChar('A');
      out.writeShort(2);
      Sprite s = new Sprite();
      // Three leading bytes show that load reads from the offset it is given, not from zero.
      byte[] block = new byte[bytes.size() + 3];
      System.arraycopy(bytes.toByteArray(), 0, block, 3, bytes.size());
      s.load(block, 3);
      return s;
   }

   @Test
   public void loadReadsPalettesFramesAnimationsAndFont() throws Exception {
      Sprite s = sprite();
      assertEquals(1, s.paletteCount);
      assertArrayEquals(new int[] {-8, -16, 16, 16, -4, -8, 8, 8, 0, 0, 4, 6}, s.frameBoxes);
      assertEquals(6, s.charHeight);
      assertEquals(1, s.getLineGap(0));
      s.measureString("AA");
      assertEquals(10, Sprite.lastStringWidth);
   }

   @Test
   public void animationsRestartLoopFreezeAndFinish() throws Exception {
      Sprite s = sprite();
      // 399 and 5 are separate slots, each with its own animation state.
      s.setAnimation(399, 0, true);
      assertEquals(0, s.getAnimation(399));
      // Updates passed true leave the frame unchanged: after two of them the animation is still on
      // frame 0.
      s.updateAnimation(399, true);
      s.updateAnimation(399, true);
      assertEquals(0, s.getFrame(399));
      // Frame 0 lasts 2 ticks, so two ticks reach frame 1. Frame 1 lasts 1 tick, so the third tick
      // wraps back to frame 0, and a looping animation never reports done.
      s.updateAnimation(399, false);
      s.updateAnimation(399, false);
      assertEquals(1, s.getFrame(399));
      s.updateAnimation(399, false);
      assertEquals(0, s.getFrame(399));
      assertFalse(s.isAnimationDone(399));

      // Not looping: after 3 ticks the animation is done and stays on its last frame, 1.
      // setAnimation clears the done flag and returns to frame 0.
      s.setAnimation(5, 0, false);
      for (int i = 0; i < 2; i++) {
         s.updateAnimation(5, false);
      }
      assertFalse(s.isAnimationDone(5));
      s.updateAnimation(5, false);
      assertTrue(s.isAnimationDone(5));
      assertEquals(1, s.getFrame(5));
      s.setAnimation(5, 0, false);
      assertFalse(s.isAnimationDone(5));
      assertEquals(0, s.getFrame(5));
   }

   @Test
   public void textWrapsAtWidthAndBarsAndCountsHeight() throws Exception {
      Sprite s = sprite();
      // "AA" is 10 pixels, a space 4: two words fit in 24, not in 20.
      assertEquals(1, s.drawText(null, "AA AA", 0, 0, 24, -1, -1, 20, 3, true));
      assertEquals(2, s.drawText(null, "AA AA", 0, 0, 20, -1, -1, 20, 3, true));
      // The '|' starts a new line, and the "AA AA" after it wraps at width 20 as before, giving 3
      // lines.
      assertEquals(3, s.drawText(null, "~1AA|AA AA", 0, 0, 20, -1, -1, 20, 3, true));
      // With 1 in that argument, the result is the height in pixels: 3 lines of height 6 plus gap
      // 1 is 21.
      assertEquals(3 * (6 + 1), s.drawText(null, "~1AA|AA AA", 0, 0, 20, -1, -1, 20, 1, true));
   }
}
