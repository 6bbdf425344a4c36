import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  public static Random random = new Random();
  public static Image spriteSheet;
  public static Graphics bufferGraphics;
  public static Image backImage;
  public static Graphics backGraphics;
  public static Image overlayImage;
  public static Graphics overlayGraphics;

  public static byte[][] mapData;
  public static int timer;
  public static int subTimer;

  public static short[][] slotStates;
  public static int[] bonusSlots;

  public static int frameCounter;
  public static Sprite[] sprites;
  public static byte[][] levelTables;

  public static String[] strings;
  public static int gameMode;
  public static byte levelIndex;
  public static int state;
  public static boolean animating2;
  public static int[] bestScores;

  public static Image mapImage;
  public static Graphics mapGraphics;
  public static byte[][] backgroundTiles;
  public static int mapOffset;
  public static int mapWidth;
  public static int mapHeight;

  public static int backSpriteLayer;
  public static int frontSpriteLayer;
  public static int tileWidth;
  public static int tileHeight;
  public static int lifeCount;
  public static int ammoCount;
  public static int cachedLeft;
  public static int bonusPoints;
  public static int cachedTop;
  public static int bulletCount;

  public static byte[] bonusValues;
  public static byte[][] hitBoxes;
  public static byte[] characterSizes;
  public static short[] spawnPoints;

  public static Graphics canvasGraphics;

  public static int inputHold;
  public static int inputReleased;
  public static int keyPressed;
  public static int keyHeld;

  public static boolean needsRepaint;

  public static int[] state2;

  public static final void drawViewport(Graphics graphics, int startX, int startY) {
    int beginX = startX / tileWidth;
    // Spans are inclusive, so one extra column is drawn. With 16-pixel tiles, 208/16 = 13 gives 14
    // columns, covering a partly visible tile.
    int endX = beginX + 208 / tileWidth;
    int beginY = startY / tileHeight;
    int endY = beginY + 204 / tileHeight;
    // -1 in cachedLeft means nothing is cached. The whole view is then drawn and its bounds kept
    // in cachedLeft, cachedTop, bonusPoints and bulletCount.
    if (cachedLeft == -1) {
      drawTileRange(beginX, beginY, endX, endY);
      cachedLeft = beginX;
      cachedTop = beginY;
      bonusPoints = endX;
      bulletCount = endY;
    }

    // Only the newly exposed columns and rows are redrawn into the wrapping buffer.
    if (cachedLeft != beginX) {
      int nx1;
      int nx2;
      if (cachedLeft < beginX) {

        nx1 = bonusPoints + 1;
        nx2 = endX;
      } else {

        nx1 = beginX;
        nx2 = cachedLeft - 1;
      }
      // New columns use the new row span and new rows use the new column span, so a diagonal move
      // covers the corner in both passes.
      drawTileRange(nx1, beginY, nx2, endY);

      cachedLeft = beginX;
      bonusPoints = endX;
    }

    if (cachedTop != beginY) {
      int ny1;
      int ny2;
      if (cachedTop < beginY) {

        ny1 = bulletCount + 1;
        ny2 = endY;
      } else {

        ny1 = beginY;
        ny2 = cachedTop - 1;
      }
      drawTileRange(beginX, ny1, endX, ny2);

      cachedTop = beginY;
      bulletCount = endY;
    }

    // The buffer wraps around, so it is copied to the screen in up to four pieces.
    int cx = startX % lifeCount;
    int cy = startY % ammoCount;
    int sx = (startX + 208) % lifeCount;
    int sy = (startY + 204) % ammoCount;

    // sx at or below cx means the 208-pixel span wraps past the buffer's right edge. The same
    // holds for sy and the bottom edge.
    if (sx > cx) {

      if (sy > cy) {

        drawClippedImage(graphics, cx, cy, 208, 204, 0, 0);
      } else {

        drawClippedImage(graphics, cx, cy, 208, 204 - sy, 0, 0);
        drawClippedImage(graphics, cx, 0, 208, sy, 0, 204 - sy);
      }
    } else {

      if (sy > cy) {

        drawClippedImage(graphics, cx, cy, 208 - sx, 204, 0, 0);
        drawClippedImage(graphics, 0, cy, sx, 204, 208 - sx, 0);
      } else {

        drawClippedImage(graphics, cx, cy, 208 - sx, 204 - sy, 0, 0);
        drawClippedImage(graphics, cx, 0, 208 - sx, sy, 0, 204 - sy);
        drawClippedImage(graphics, 0, cy, sx, 204 - sy, 208 - sx, 0);
        drawClippedImage(graphics, 0, 0, sx, sy, 208 - sx, 204 - sy);
      }
    }
  }

  public static final void drawTileRange(int i, int j, int k, int l) {
    int y = j * tileHeight % ammoCount;
    for (int ty = j; ty <= l; ty++) {

      int x = i * tileWidth % lifeCount;
      for (int tx = i; tx <= k; tx++) {
        if (tx < mapWidth && ty < mapHeight) {
          mapGraphics.setClip(x, y, tileWidth, tileHeight);
          byte tile;
          // Tiles are row-major from mapOffset. The low 7 bits pick the frame and the top bit
          // flips it. An empty back tile (-1) is filled black, while an empty front tile leaves
          // the back showing.
          if ((tile = backgroundTiles[1][mapOffset + ty * mapWidth + tx]) != -1) {
            int frame = tile & 0x7f;

            int flip = ((tile & 0x80) == 0 ? 0 : 1);
            sprites[backSpriteLayer].drawTile(mapGraphics, frame, x, y, flip);
          } else {
            mapGraphics.setColor(0);
            mapGraphics.fillRect(x, y, tileWidth, tileHeight);
          }
          if ((tile = mapData[0][mapOffset + ty * mapWidth + tx]) != -1) {
            int frame = tile & 0x7f;

            int flip = ((tile & 0x80) == 0 ? 0 : 1);
            sprites[frontSpriteLayer].drawTile(mapGraphics, frame, x, y, flip);
          }
          if ((x += tileWidth) >= lifeCount) {
            x -= lifeCount;
          }
        }
      }
      if ((y += tileHeight) >= ammoCount) {
        y -= ammoCount;
      }
    }
  }

  public static final void drawClippedImage(Graphics graphics, int src_x, int src_y, int width, int height, int dest_x, int dest_y) {
    graphics.setClip(dest_x, dest_y, width, height);
    // Anchor 20 is TOP|LEFT. The whole buffer is offset so (src_x, src_y) lands on (dest_x,
    // dest_y), and the clip keeps only that piece.
    graphics.drawImage(mapImage, dest_x - src_x, dest_y - src_y, 20);
  }

  public static final void runPhase2(int phase) {
    switch (phase) {
    case 0:
      state2 = new int[591];
      // Each level has a 31-byte record in levelTables[4], read unsigned. Bytes shifted by 8
      // become 8.8 fixed-point speeds.
      state2[6] = (levelTables[4][0 + levelIndex * 31] & 0xff) * 10;
      state2[7] = (levelTables[4][1 + levelIndex * 31] & 0xff) * 1000;
      state2[8] = (levelTables[4][2 + levelIndex * 31] & 0xff) * 10;
      state2[9] = (levelTables[4][3 + levelIndex * 31] & 0xff) * 10;
      state2[19] = (levelTables[4][4 + levelIndex * 31] & 0xff) << 8;
      state2[20] = levelTables[4][5 + levelIndex * 31] & 0xff;
      state2[21] = (levelTables[4][6 + levelIndex * 31] & 0xff) << 8;
      state2[22] = (levelTables[4][7 + levelIndex * 31] & 0xff) << 8;
      for (int i = 0; i < 3; i++) {
        state2[57 + i] = levelTables[4][8 + i + levelIndex * 31] & 0xff;
      }
      state2[23] = levelTables[4][11 + levelIndex * 31] & 0xff;
      state2[24] = levelTables[4][12 + levelIndex * 31] & 0xff;
      state2[26] = levelTables[4][13 + levelIndex * 31] & 0xff;
      state2[27] = levelTables[4][14 + levelIndex * 31] & 0xff;
      state2[28] = levelTables[4][15 + levelIndex * 31] & 0xff;
      state2[29] = levelTables[4][16 + levelIndex * 31] & 0xff;
      for (int i = 0; i < 3; i++) {
        state2[68 + i] = levelTables[4][17 + i + levelIndex * 31] & 0xff;
      }
      state2[53] = state2[68];
      for (int i = 0; i < 8; i++) {
        if ((levelTables[4][20 + i + levelIndex * 31] & 0xff) == 1) {
          state2[34] |= 1 << i;
        }
      }
      for (int i = 0; i < 3; i++) {
        if ((levelTables[4][28 + i + levelIndex * 31] & 0xff) == 1) {
          state2[35] |= 1 << i;
        }
      }
      state2[36] = (levelTables[4][310] & 0xff) << 8;
      state2[37] = (levelTables[4][311] & 0xff) << 8;
      // initTrack takes its length range from state2[8] and state2[9], so they must be set first.
      initTrack();
      sprites[21].setAnimation(6, 0, true);
      state2[10] = state2[57];
      sprites[22].setAnimation(1, 0, false);
      state2[14] = state2[6] >> 1;
      state2[15] = spawnPoints[state2[11]];
      // This centres the camera on the player, since 104 is half the view width.
      state2[1] = state2[14] - 104;
      state2[2] = 0;
      state2[13] = state2[19];
      state2[25] = state2[2];
      state2[0] = 1;
      state2[38] = -1;
      state2[40] = 5;
      playSound(0, -1);
      state = 7;
      break;
    case 1:
      if (state == 9) {
        if (state2[0] == 1 || state2[0] == 4) {
          if (state2[0] == 1) {
            updatePlayerMovement();
          }
          constrainPlayerToTrack();
          updateBonuses();
          updateHazards();
          updateEnemies();
          if (state2[0] == 4) {
            if (sprites[22].isAnimationDone(1)) {
              // The player respawns at the spawn offset below the current camera top once the hit
              // animation ends.
              state2[15] = state2[2] + spawnPoints[state2[11]];
              state2[0] = 1;
              resetTrack(true);
              setEffect(false, 0);
            }
          }
          state2[38]--;
          state2[42]--;
          state2[43]--;
          state2[5]--;
          // Screen shake while the hit timer runs.
          if (state2[38] > 0) {
            state2[39] = (4 * (state2[38] % 2 == 0 ? 1 : -1));
          } else {
            state2[39] = 0;
          }
        } else if (state2[0] == 7) {
          // The test reads the value before decrementing, so a count of 3 waits four frames.
          if (state2[54]-- == 0) {
            state2[0] = 1;
          }
        } else if ((state2[0] == 2) || (state2[0] == 5)) {
          state2[41] = (state2[0] == 2 ? 0 : 1);
          state2[0] = 6;
        } else if (state2[0] == 3) {
          int anim = sprites[25].getAnimation(4);
          boolean done = sprites[25].isAnimationDone(4);
          if (anim == 2 && done) {
            sprites[25].setAnimation(4, 3, false);
            state2[56] = 1;
          } else if (anim == 3 && done) {
            state2[41] = 1;
            state2[0] = 6;
          }
        } else if (state2[0] == 6) {
          if (gameMode == 2) {
            setTurn(updateBestScore(0, state2[10]));
          } else {
            setTurn(state2[41] == 0);
          }
        }
      }
      updateGameState();
      break;
    case 2:
      // While state is 17 the scene is redrawn only when needsRepaint is set. renderScreen still
      // runs on every call.
      if (state != 17 || needsRepaint) {
        Graphics g = canvasGraphics;
        boolean playing = state2[0] != 7;
        g.setColor(13887473);
        g.fillRect(0, 0, 208, 204);

        // % keeps the sign of state2[1], so a negative camera x yields a positive start, which is
        // moved back one 33-pixel tile.
        int startX = -(state2[1] % 33);
        int startY = -(state2[2] % 66);
        if (startX > 0) {
          startX -= 33;
        }
        for (int i = startY; i < 204; i += 66) {
          for (int j = startX; j < 208; j += 33) {
            sprites[21].drawFrame(g, 2, j + state2[39], i + state2[39], 0, 0, 0);
          }
        }

        drawHud();

        drawLayer(g, 0);
        drawLayer(g, 1);
        drawTrackMarkers(g, false);

        int bx;
        int by;
        bx = state2[14] - state2[1];
        by = state2[15] - state2[2];
        if (state2[0] == 1 || state2[0] == 4 || state2[0] == 7) {
          sprites[22].drawAnimation(g, 1, bx + state2[39], by + state2[39], 0, 0, 0);
          if (playing) {
            sprites[22].advanceAnimation(1, animating2);
          }
          if ((state2[5] > 0) && (state2[4] != 0)) {
            String bonusMsg;
            if (state2[4] > 0) {
              bonusMsg = "+" + state2[4];
            } else {
              bonusMsg = "-" + (-state2[4]);
            }
            sprites[1].setPalette(state2[4] == bonusValues[0] ? 1 : 2);
            sprites[1].drawString(g, bonusMsg, bx, by - characterSizes[state2[11]] - (5 - state2[5]) * 3, 3);
          }
          if (state2[0] == 4) {
            sprites[22].drawAnimation(g, 2, bx + state2[39], by + state2[39], 0, 0, 0);
            if (playing) {
              sprites[22].advanceAnimation(2, animating2);
            }
            sprites[24].drawFrame(g, 5, state2[111 + state2[49] * 11 + 6] - state2[1] + state2[39], state2[111 + state2[49] * 11 + 7] - state2[2] + state2[39], 0, 0, 0);
          }
          if (state2[2] < state2[82]) {
            if (state2[0] != 4) {
              sprites[26].drawFrame(g, 1, bx + state2[39] - characterSizes[state2[11]], by + state2[39] - (characterSizes[state2[11]] >> 1), 0, 0, 0);
              sprites[26].drawFrame(g, 0, bx + state2[39] + characterSizes[state2[11]], by + state2[39] - (characterSizes[state2[11]] >> 1), 0, 0, 0);
            }
          }
        }
        drawLayer(g, 2);
        drawTrackMarkers(g, true);

        if (!sprites[25].isAnimationDone(3)) {
          sprites[25].drawAnimation(g, 3, state2[47] - state2[1] + state2[39], state2[48] - state2[2] + state2[39], 0, 0, 0);
          if (playing) {
            sprites[25].advanceAnimation(3, animating2);
          }
        }
        if (state2[0] == 3) {
          sprites[25].drawAnimation(g, 4, bx + state2[39], by + state2[39], 0, 0, 0);
          if (playing) {
            sprites[25].advanceAnimation(4, animating2);
          }
        }
        if (state2[56] == 1) {
          sprites[25].drawFrame(g, 12, bx + state2[39], by + state2[39], 0, 0, 0);
        }
        if (state2[40] == 1) {
          sprites[21].drawAnimation(g, 6, 5, 5, 0, 0, 0);
          if (playing) {
            sprites[21].advanceAnimation(6, animating2);
          }
        } else {
          // Lives show as icons 17 pixels apart. A single remaining life shows as one animated
          // icon.
          for (int i = 0; i < state2[40]; i++) {
            sprites[21].drawFrame(g, 0, 5 + 17 * i, 5, 0, 0, 0);
          }
        }

        if (gameMode == 2) {
          sprites[1].drawString(canvasGraphics, "~1" + state2[10] + "~" + "0" + "/" + "~" + "2" + bestScores[0], 180, 15, 10);
        } else {
          sprites[1].drawString(canvasGraphics, "~0" + strings[128] + " ~" + "2" + state2[23], 180, 15, 10);
        }

        if (state2[0] == 1) {
          state2[50]--;
          if (state2[50] < 0) {
            state2[50] = 60;
            // Every 60 frames a new hint index from 145 to 150 is picked. Masking keeps the value
            // non-negative before %.
            state2[51] = (145 + ((random.nextInt() & 0x7FFFFFFF) % 6 + 0));
          }

          // Hints show only in the first half of each cycle and not within one screen of the end.
          if ((state2[2] < state2[7] - 204) && (gameMode != 2) && (state2[50] > 30)) {
            drawTooltip(g, strings[state2[51]], 2, false, bx, by - 2 * characterSizes[state2[11]] - 20, 30, 60, 0);
          }
        }
        if (gameMode != 2) {
          // Progress bar on the right edge.
          g.setColor(0);
          g.drawRect(189, 30, 5, 160);
          g.setColor(16776960);
          g.fillRect(190, 31, 4, 159);
          // state2[7] must be nonzero. At y 500 of length 1000 the marker sits at 30 + 80 = 110,
          // and it never goes past 190.
          int pos = 30 + state2[15] * 160 / state2[7];
          if (pos > 190) {
            pos = 190;
          }
          sprites[25].drawFrame(g, 14, 191, 190, 0, 0, 0);
          sprites[25].drawFrame(g, 15 + state2[11], 191, pos, 0, 0, 0);
          sprites[2].drawString(g, "" + state2[10], 192, pos, 3);
        }
        renderRadarFrame(g);
      }
      renderScreen(canvasGraphics);
      break;

    case 3:
      stopCurrentSound();
      // Phases 1 and 2 must not run again until phase 0 rebuilds state2.
      state2 = null;
    }
  }

  public static final void updatePlayerMovement() {
    state2[16] = state2[14];
    state2[17] = state2[15];
    // Input is cleared while the stun timer state2[42] runs. Every hit sets it to 10.
    if ((state2[0] == 2) || (state2[42] > 0)) {
      inputHold = (keyPressed = inputReleased = keyHeld = 0);
    }

    int control = 0;
    if ((keyHeld & 0x8010) != 0 && state2[12] > -state2[21]) {
      control = -state2[36];
    } else if ((keyHeld & 0x10040) != 0 && state2[12] < state2[21]) {
      control = state2[36];
    }
    if (control != 0) {
      // Pressing toward the current motion adds three steps per frame. Pressing from standstill or
      // against the motion adds one.
      state2[12] += (state2[12] * control > 0 ? control * 3 : control);
    } else if (state2[12] != 0) {
      state2[12] += (state2[12] > 0 ? -1 : 1) * state2[37];
    }
    if (state2[12] > state2[21]) {
      state2[12] = state2[21];
    } else if (state2[12] < -state2[21]) {
      state2[12] = -state2[21];
    }

    // Gravity is four times stronger while moving upward.
    state2[13] += (state2[13] < 0 ? state2[20] << 2 : state2[20]);
    if (state2[13] > state2[22]) {
      state2[13] = state2[22];
    }

    // Velocities are 8.8 fixed point, so 384 moves one pixel per frame, and the fraction is lost
    // each frame.
    state2[14] += state2[12] >> 8;
    state2[15] += state2[13] >> 8;

    int anim = 0;
    if (sprites[22].isAnimationDone(1)) {
      if (state2[12] == 0) {
        sprites[22].setAnimation(1, 0 + state2[11], false);
      } else if (state2[12] < 0) {
        sprites[22].setAnimation(1, 9 + state2[11], false);
      } else {
        sprites[22].setAnimation(1, 6 + state2[11], false);
      }
    }

    if (gameMode != 2) {
      // Falling four character sizes below the view ends the run. It becomes state 2 if state2[10]
      // has reached state2[23], otherwise 5.
      if (state2[15] > state2[2] + 204 + 4 * characterSizes[state2[11]]) {
        state2[0] = ((state2[10] >= state2[23]) ? 2 : 5);
      }
    }
  }

  public static final void initTrack() {
    int winWays = 0;

    state2[71] = 1;
    // Segment 0 is flat (slope 1), starts at distance 0 with its edge at 0, and has a length in
    // [state2[8], state2[9]].
    state2[72] = ((random.nextInt() & 0x7FFFFFFF) % (state2[9] - state2[8] + 1) + state2[8]);
    state2[73] = (state2[74] = 0);
    for (int i = 1; i < 10; i++) {
      buildTrackSegment(i);
    }
    state2[46] = 0;
  }

  // Each track segment takes four slots: slope, length, left edge, start distance.
  public static final void buildTrackSegment(int seg) {
    if (seg < 0) {
      // Only one lap is wrapped, so seg must be at least -10.
      seg += 10;
    }
    int last;
    if ((last = seg - 1) < 0) {
      last += 10;
    }

    state2[71 + seg * 4 + 0] = ((random.nextInt() & 0x7FFFFFFF) % 3 + 0);
    state2[71 + seg * 4 + 1] = ((random.nextInt() & 0x7FFFFFFF) % (state2[9] - state2[8] + 1) + state2[8]);

    // The left edge continues from where the previous segment ended. Slopes 0..2 act as -1, 0 or
    // +1, and the edge moves a third of the length, so slope 2 with length 90 moves it right by
    // 30.
    state2[71 + seg * 4 + 2] = (state2[(71 + last * 4 + 2)] + (state2[(71 + last * 4 + 0)] - 1)
        * state2[(71 + last * 4 + 1)] * 10 / 30);

    state2[71 + seg * 4 + 3] = (state2[(71 + last * 4 + 3)] + state2[(71 + last * 4 + 1)]);
  }

  public static final void constrainPlayerToTrack() {
    // The test uses the distance at the top of the character.
    int track_y = trackYAt(state2[15] - characterSizes[state2[11]]);
    boolean flag = false;
    if (state2[14] - characterSizes[state2[11]] < track_y) {
      flag = true;
      // The track spans track_y to track_y + state2[6]. Crossing either side pushes the player 7
      // pixels back inside at full sideways speed away from that side.
      state2[14] = (track_y + characterSizes[state2[11]] + 7);
      state2[12] = state2[21];
      state2[47] = track_y;
    } else if (state2[14] + characterSizes[state2[11]] > (track_y + state2[6])) {
      flag = true;
      state2[14] = (track_y + state2[6] - characterSizes[state2[11]] - 7);
      state2[12] = -state2[21];
      state2[47] = (track_y + state2[6]);
    }

    if (flag) {
      sprites[22].setAnimation(1, 3 + state2[11], false);

      state2[13] = state2[13] >> 1;
      state2[38] = 10;
      state2[42] = 10;
      // The track is reset at most once per 25-frame cooldown. Further scrapes in that window only
      // shake and stun.
      if (state2[43] < 0) {
        resetTrack(false);
        state2[43] = 25;
      }

      state2[48] = (state2[15] - characterSizes[state2[11]]);
      sprites[25].setAnimation(3, 4, false);
    }
  }

  public static final int findTrackSegment(int distance) {
    for (int i = 0; i < 10; i++) {
      int next;
      if ((next = i + 1) >= 10) {
        next -= 10;
      }
      // Start distances rise along the ring of ten segments. A segment matches only when its
      // successor starts later, so the newest one, whose successor is the oldest, never matches,
      // and distances outside the covered span give -1.
      if (distance >= state2[71 + i * 4 + 3] && (distance < state2[(71 + next * 4 + 3)])) {
        return i;
      }
    }
    return -1;
  }

  public static final int trackYAt(int distance) {
    int seg = findTrackSegment(distance);
    return state2[71 + seg * 4 + 2] + (distance - state2[71 + seg * 4 + 3]) * (state2[(71 + seg * 4 + 0)] - 1) * 10 / 30;
  }

  public static final boolean tryLaunchAttack(int enemy) {
    // Attacks are refused during respawn and until state2[43] is below -1. A call landing exactly
    // at -1 pushes the cooldown back up to 4.
    if (state2[0] == 4 || state2[43] >= -1) {
      if (state2[43] == -1) {
        state2[43] += 5;
      }
      return false;
    }
    int r = characterSizes[state2[11]];
    // Enemy records are 11 ints starting at 111, after the ten four-slot track segments in
    // 71..110.
    int fgy = hitBoxes[state2[111 + enemy * 11 + 1]][state2[111 + enemy * 11 + 3]];

    int x = state2[111 + enemy * 11 + 6];
    int y = state2[111 + enemy * 11 + 7] - fgy;

    // Reflect the velocity off the contact direction.
    int angle = angleBetween(state2[14], state2[15], x, y);
    // The incoming direction is mirrored about the contact angle, and the added 180 sends it back
    // the way it came.
    int a2 = 2 * angle + 180 - angleBetween(0, 0, state2[12], state2[13]);
    int spd = sqrtLong((long) (state2[12] * state2[12] + state2[13] * state2[13]));

    // lookupTrig results are in 1/4096 units. The rebound keeps 160% of the speed sideways and 60%
    // vertically, so speed 1000 with a table value of 4096 gives 1600.
    state2[12] = ((spd * lookupTrig(a2) >> 12) * 160 / 100);
    state2[13] = ((spd * lookupTrig(90 - a2) >> 12) * 60 / 100);
    if (state2[43] < 0) {
      resetTrack(false);
    }
    state2[38] = 10;
    state2[42] = 10;
    state2[43] = 25;
    sprites[22].setAnimation(1, 3 + state2[11], false);
    state2[47] = (state2[14] + (r * lookupTrig(angle) >> 12));
    state2[48] = (state2[15] + (r * lookupTrig(90 - angle) >> 12));
    sprites[25].setAnimation(3, 4, false);

    return true;
  }

  public static final void drawTrackMarkers(Graphics graphics, boolean placement) {
    int bonus = 0;

    for (int i = state2[2] - state2[2] % 30; i < state2[2] + 204 + 30; i += 30) {
      // Markers at or below the player's distance are drawn after the player so they overlap it.
      // Those above are drawn before.
      if ((placement && i >= state2[15]) || (!placement && i < state2[15])) {
        int off = ((i / 30 & 0x1) == 1 ? -1 : 1) * 5;
        int x;
        // Rows alternate by ±5 pixels, and markers repeat every 70 pixels outward from each edge
        // until off screen (278 = 208 + 70).
        for (int j = (x = trackYAt(i)) - state2[1] - 10; j > -70; j -= 70) {
          sprites[21].drawFrame(graphics, 1, j + off + state2[39], i - state2[2] + state2[39], 0, 0, 0);
        }
        for (int j = x + state2[6] - state2[1] + 10; j < 278; j += 70) {
          sprites[21].drawFrame(graphics, 1, j + off + state2[39], i - state2[2] + state2[39], 1, 0, 0);
        }
      }
    }
  }
}
