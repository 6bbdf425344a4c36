import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite: frames, animations, palettes and, for fonts, a glyph map.
 *
 * Data read by load (big-endian, as DataInputStream reads it):
 *   byte  paletteCount; int colour (0xRRGGBB) per palette
 *   short frameCount;   per frame: short x, short y, short w, short h (the box about the frame's origin)
 *   short animCount;    per animation: byte steps; per step: short frame, byte ticks
 *   byte  charHeight; byte lineSpacing; short glyphCount; per glyph: short char, short frame
 * A frame is drawn as its box: the outline in the palette's colour, filled with a darker shade.
 */
public final class Sprite {
   public static int lastStringWidth;

   public int paletteCount;
   public Image[][] cachedImages;
   public int[] frameBoxes;
   public int charHeight;
   public int lineSpacing;

   byte[] data;
   int[] colours;
   short[][] animFrames;
   byte[][] animTicks;
   char[] glyphChars;
   short[] glyphFrames;
   int palette;
   boolean blink;

   // Animation slots: animation, step, ticks shown, loop and done flags.
   int[] slotAnim = new int[400];
   int[] slotStep = new int[400];
   int[] slotTick = new int[400];
   boolean[] slotLoop = new boolean[400];
   boolean[] slotDone = new boolean[400];

   public Sprite() {
      for (int i = 0; i < 400; i++) {
         slotAnim[i] = -1;
      }
   }

   public void load(byte[] block, int offset) {
      data = block;
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(block, offset, block.length - offset));
         paletteCount = in.readByte();
         colours = new int[paletteCount];
         for (int i = 0; i < paletteCount; i++) {
            colours[i] = in.readInt();
         }
         frameBoxes = new int[4 * in.readShort()];
         for (int i = 0; i < frameBoxes.length; i++) {
            frameBoxes[i] = in.readShort();
         }
         int anims = in.readShort();
         animFrames = new short[anims][];
         animTicks = new byte[anims][];
         for (int a = 0; a < anims; a++) {
            int steps = in.readByte();
            animFrames[a] = new short[steps];
            animTicks[a] = new byte[steps];
            for (int s = 0; s < steps; s++) {
               animFrames[a][s] = in.readShort();
               animTicks[a][s] = in.readByte();
            }
         }
         charHeight = in.readByte();
         lineSpacing = in.readByte();
         int glyphs = in.readShort();
         glyphChars = new char[glyphs];
         glyphFrames = new short[glyphs];
         for (int i = 0; i < glyphs; i++) {
            glyphChars[i] = in.readChar();
            glyphFrames[i] = in.readShort();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      cachedImages = new Image[paletteCount][];
   }

   // Builds the frame images of one palette; the other arguments ask for the whole range.
   public void buildImages(int pal, int first, int last, int unused) {
      int frames = frameBoxes.length / 4;
      cachedImages[pal] = new Image[frames];
      for (int f = 0; f < frames; f++) {
         int w = frameBoxes[4 * f + 2];
         int h = frameBoxes[4 * f + 3];
         if (w <= 0 || h <= 0) {
            continue;
         }
         int[] rgb = new int[w * h];
         int colour = 0xFF000000 | colours[pal];
         int fill = 0xFF000000 | colours[pal] >> 2 & 0x3F3F3F;
         for (int i = 0; i < rgb.length; i++) {
            rgb[i] = fill;
         }
         for (int x = 0; x < w; x++) {
            rgb[x] = colour;
            rgb[(h - 1) * w + x] = colour;
         }
         for (int y = 0; y < h; y++) {
            rgb[y * w] = colour;
            rgb[y * w + w - 1] = colour;
         }
         cachedImages[pal][f] = Image.createRGBImage(rgb, w, h, true);
      }
   }

   public void clearData() {
      data = null;
   }

   public void setPalette(int p) {
      palette = p;
   }

   public int getPalette() {
      return palette;
   }

   public void setBlink(int on) {
      blink = on != 0;
   }

   public void setAnimation(int slot, int anim, boolean loop) {
      slotAnim[slot] = anim;
      slotStep[slot] = 0;
      slotTick[slot] = 0;
      slotLoop[slot] = loop;
      slotDone[slot] = false;
   }

   public int getAnimation(int slot) {
      return slotAnim[slot];
   }

   public void resetAnimation(int slot) {
      setAnimation(slot, slotAnim[slot], slotLoop[slot]);
      blink = false;
   }

   public boolean isAnimationDone(int slot) {
      return slotDone[slot];
   }

   // Advances the slot by one tick unless frozen.
   public void updateAnimation(int slot, boolean frozen) {
      int a = slotAnim[slot];
      if (frozen || a < 0 || slotDone[slot]) {
         return;
      }
      if (++slotTick[slot] < animTicks[a][slotStep[slot]]) {
         return;
      }
      slotTick[slot] = 0;
      if (++slotStep[slot] >= animFrames[a].length) {
         if (slotLoop[slot]) {
            slotStep[slot] = 0;
         } else {
            slotStep[slot] = animFrames[a].length - 1;
            slotDone[slot] = true;
         }
      }
   }

   // The frame that the slot shows now.
   public int getFrame(int slot) {
      return slotAnim[slot] < 0 ? 0 : animFrames[slotAnim[slot]][slotStep[slot]];
   }

   public void drawAnimation(Graphics g, int slot, int x, int y, int flags, int a6, int a7) {
      if (slotAnim[slot] >= 0) {
         drawFrame(g, getFrame(slot), x, y, flags, 0, 0);
      }
   }

   // Draws a frame with its origin at (x, y); flags bit 0 mirrors it horizontally, bit 1 vertically.
   public void drawFrame(Graphics g, int frame, int x, int y, int flags, int a6, int a7) {
      int bx = frameBoxes[4 * frame];
      int by = frameBoxes[4 * frame + 1];
      int w = frameBoxes[4 * frame + 2];
      drawImage(g, frame, (flags & 1) != 0 ? x - bx - w : x + bx, (flags & 2) != 0 ? y - by - frameBoxes[4 * frame + 3] : y + by, flags);
   }

   // Draws a map tile with its top-left corner at (x, y).
   public void drawTile(Graphics g, int frame, int x, int y, int flipX) {
      drawImage(g, frame, x, y, flipX);
   }

   void drawImage(Graphics g, int frame, int x, int y, int flags) {
      Image[] images = cachedImages == null ? null : cachedImages[palette];
      if (blink || images == null || images[frame] == null) {
         return;
      }
      Image img = images[frame];
      int transform = (flags & 3) == 1 ? 2 : (flags & 3) == 2 ? 1 : (flags & 3) == 3 ? 3 : 0;
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public int getLineGap(int unused) {
      return lineSpacing;
   }

   int glyphFrame(char c) {
      for (int i = 0; i < glyphChars.length; i++) {
         if (glyphChars[i] == c) {
            return glyphFrames[i];
         }
      }
      return -1;
   }

   // Width of one line; ~N and ^N palette codes take no room.
   int lineWidth(String s) {
      int w = 0;
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if ((c == '~' || c == '^') && i + 1 < s.length()) {
            i++;
            continue;
         }
         int f = glyphFrame(c);
         w += (f < 0 ? charHeight / 2 : frameBoxes[4 * f + 2]) + 1;
      }
      return w;
   }

   public void measureString(String s) {
      lastStringWidth = lineWidth(s);
   }

   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      measureString(s);
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= lastStringWidth / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= lastStringWidth;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= charHeight / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= charHeight;
      }
      int saved = palette;
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if ((c == '~' || c == '^') && i + 1 < s.length()) {
            int p = s.charAt(++i) - '0';
            palette = p >= 0 && p < paletteCount ? p : saved;
            continue;
         }
         int f = glyphFrame(c);
         if (f >= 0) {
            drawImage(g, f, x, y, 0);
            x += frameBoxes[4 * f + 2] + 1;
         } else {
            x += charHeight / 2 + 1;
         }
      }
      palette = saved;
   }

   // Splits a text at '|' and wraps it at width; each line carries the palette code in force.
   String[] wrap(String s, int width) {
      java.util.Vector lines = new java.util.Vector();
      String code = "";
      String line = "";
      for (int from = 0, end; from <= s.length(); from = end + 1) {
         for (end = from; end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '|'; end++) {
         }
         String word = s.substring(from, end);
         boolean full = line.length() > 0 && lineWidth(line + " " + word) > width;
         if (full) {
            lines.addElement(code + line);
            code = lastCode(line, code);
         }
         line = line.length() == 0 || full ? word : line + " " + word;
         if (end == s.length() || s.charAt(end) == '|') {
            lines.addElement(code + line);
            code = lastCode(line, code);
            line = "";
         }
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   static String lastCode(String line, String code) {
      int i = Math.max(line.lastIndexOf('~'), line.lastIndexOf('^'));
      return i >= 0 && i + 1 < line.length() ? line.substring(i, i + 2) : code;
   }

   // Mode 0 draws all lines, 1 returns the height, 2 draws lines firstLine.. firstLine + lineCount - 1
   // from y down, 3 returns the number of lines.
   public int drawText(Graphics g, String s, int x, int y, int width, int firstLine, int lineCount, int anchor, int mode, boolean flag) {
      String[] lines = wrap(s, width);
      int advance = charHeight + lineSpacing;
      if (mode == 1) {
         return lines.length * advance;
      }
      if (mode == 3) {
         return lines.length;
      }
      if (mode != 2) {
         firstLine = 0;
         lineCount = lines.length;
         if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines.length * advance / 2;
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines.length * advance;
         }
      }
      int h = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
      for (int i = firstLine; i < firstLine + lineCount && i < lines.length; i++) {
         if (i >= 0) {
            drawString(g, lines[i], x, y, h | Graphics.TOP);
         }
         y += advance;
      }
      return 0;
   }
}
