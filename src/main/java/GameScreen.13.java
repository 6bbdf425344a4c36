import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Random random = new Random();
    public static Image spriteSheet;
    public static Graphics bufferGraphics;
    public static Image fontImage;
    public static Image backImage;
    public static Graphics screenGraphics;
    public static int[] colorPalette;
    public static int[] rowOffsets;
    public static int[] bitMasks;
    public static int activeMenu;
    public static short[][] slotStates;
    public static byte[] byteBuffer;
    public static Sprite[] sprites;
    public static byte[][] levelData;
    public static int gameMode;
    public static int scrollY;
    public static int[] dropSlots;
    public static int[] frameTimers;
    public static int counter;
    public static int ballX;
    public static int ballY;
    public static int ballSpeed;
    public static long ballTimer;
    public static byte levelIndex;
    public static int hitCount;
    public static int missCount;
    public static int state;
    public static int comboCount;
    public static int listOffset;
    public static int animFrame;
    public static int bestScore;
    public static byte soundId;
    public static boolean paused2;
    public static boolean animating2;
    public static Graphics canvasGraphics;
    public static int frameTick;
    public static boolean needsRepaint;
    public static int[] state2;

    public static final void drawSlotSprites() {
        for (int s = 0; s < 3; s++) {
            // Only counters in 1..10 are in flight. Higher counters are still waiting, and
            // counters of 0 or below are finished.
            if (state2[34 + s * 3 + 0] > 0 && state2[34 + s * 3 + 0] <= 10) {
                sprites[44].drawPart(canvasGraphics, 9 + s, state2[34 + s * 3 + 1], state2[34 + s * 3 + 2], 0, 0, 0);
                sprites[44].animatePart(9 + s, animating2);
            }
        }
    }

    public static final void drawSlotGrid(Graphics g, boolean aboveInfo) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // The grid is drawn in two passes split at y state2[13]. Every pad falls in
                // exactly one pass, so layering against what is drawn between the passes stays
                // consistent.
                if (aboveInfo && 134 + row * 22 > state2[13] || !aboveInfo && 134 + row * 22 <= state2[13])
                    if (state2[52 + (row * 3 + col) * 7 + 0] != -1) {
                        // Rows are sheared 20 pixels left per row. For example, row 1, column 2
                        // gives x 170 and y 156.
                        int xx = 70 + col * 60 - row * 20;
                        int yy = 134 + row * 22;
                        sprites[42].drawPartStatic(g, 6, xx, yy, 0, 0, 0);
                        // highlight the currently targeted pad while idle
                        if (state2[0] == 0 && row * 3 + col == state2[25] && state2[52 + (row * 3 + col) * 7 + 0] == 0 && state2[11] == 0) {
                            sprites[42].drawPart(g, 5, xx, yy + 0, 0, 0, 0);
                            sprites[42].animatePart(5, animating2);
                        }
                        // Pads are labelled 1..9 in row-major order.
                        sprites[1].drawString(g, "" + (row * 3 + col + 1), xx, yy + 7, 33);
                    }
            }
            for (int col = 0; col < 3; col++) {
                int pad = row * 3 + col;
                if ((aboveInfo && state2[52 + pad * 7 + 4] > state2[13] || !aboveInfo && state2[52 + pad * 7 + 4] <= state2[13]) && state2[52 + pad * 7 + 0] != -1) {
                    sprites[40].drawPart(g, 8 + pad, state2[52 + pad * 7 + 3], state2[52 + pad * 7 + 4] - state2[52 + pad * 7 + 5], state2[52 + pad * 7 + 6] == 1 ? 0 : 1, 0, 0);
                    sprites[40].animatePart(8 + pad, animating2);
                }
            }
        }
    }

    public static final void updateScroll() {
        if (sprites[41].getAnimation(3) == 6 && sprites[41].isAnimationDone(3)) sprites[41].setAnimation(3, state2[27] > 0 ? 7 : 5, true);
        // Gravity is skipped in state 3 and reduced to 4/9 on the first throw, matching the 2/3
        // launch scaling.
        if (state2[0] != 3) state2[9] -= state2[32] == 1 ? state2[1] * 4 / 9 : state2[1];
        state2[3] += state2[7];
        state2[4] += state2[8];
        state2[5] += state2[9];
        int old = state2[6];
        state2[6] = state2[5] >> 8;
        // The height has just fallen through 28, the pad level. The horizontal velocity flips and
        // is applied once more, so the ball does not sink into the pad.
        if (old >= 28 && state2[6] < 28) {
            state2[19]--;
            state2[52 + state2[25] * 7 + 1] = 0;
            state2[7] = -state2[7];
            state2[8] = -state2[8];
            state2[3] += state2[7];
            state2[4] += state2[8];
            sprites[42].setAnimation(6, 4, false);
            setSlotState(state2[25], 3, false);
            if (state2[13] == state2[52 + state2[25] * 7 + 4]) {
                state2[11] = 2;
                state2[14] = state2[52 + state2[25] * 7 + 3] + state2[52 + state2[25] * 7 + 6] * (state2[19] > 0 ? 27 : 50) * (isSlotArmed(state2[25]) ? -1 : 1);
                state2[15] = state2[14] > state2[12] ? 0 : 1;
            } else {
                state2[11] = 1;
                state2[14] = ((random.nextInt() & 0x7FFFFFFF) % 2 > 0 ? 238 : -30);
                state2[15] = state2[14] > state2[12] ? 0 : 1;
            }
        }
    }

    public static final void resetBall() {
        state2[1] = state2[35];
        // Both start x values lie outside the 208-pixel-wide clip, so the ball enters from off
        // screen.
        state2[3] = ((random.nextInt() & 0x7FFFFFFF) % 2 > 0 ? 248 : -40) << 8;
        state2[4] = 134 << 8;
        state2[5] = 50 << 8;
        state2[6] = 50;
        state2[32] = 0;
        launchBall(true);
    }

    public static final void launchBall(boolean first) {
        state2[32]++;
        int pos2 = 0;
        int pos1 = 0;
        if (state2[27] > 0) {
            if (state2[28] == 0) pos2 = state2[25];
            else pos2 = state2[26];
            pos1 = state2[29];
        } else {
            pos2 = pickTargetIndex(state2[25]);
            int r = (random.nextInt() & 0x7FFFFFFF) % 101;
            while (r > state2[43 + pos1 * 3 + 1]) pos1++;
        }
        if (!first && state2[27] <= 0) {
            if (pos1 == 1) {
                int r = (random.nextInt() & 0x7FFFFFFF) % 101;
                if (r <= state2[39]) {
                    state2[28] = 0;
                    state2[27] = state2[40];
                }
            } else if (pos1 == 2) {
                int r = (random.nextInt() & 0x7FFFFFFF) % 101;
                if (r <= state2[41]) {
                    state2[28] = 1;
                    state2[27] = state2[42];
                }
            }
        }
        // Flight time follows h = g*t*t/2, so time is the root of 2*height/gravity, with height in
        // 8.8 fixed point. For example, height 40 and gravity 80 give 2*(40<<8)/80 = 256 under the
        // root. state2[1] must be nonzero, and the quotient must leave time above zero, or the
        // divisions below throw.
        int time = sqrtLong((long) ((2 * (state2[43 + pos1 * 3 + 0] << 8)) / state2[1]));
        // The horizontal step is spread over 2*time because the ball rises for time ticks and
        // falls for as many again.
        state2[7] = ((state2[52 + pos2 * 7 + 3] << 8) - state2[3]) / (2 * time);
        state2[8] = ((state2[52 + pos2 * 7 + 4] << 8) - state2[4]) / (2 * time);
        state2[9] = (state2[1] * time);
        // On the first throw, speeds are scaled by 2/3, and updateScroll scales gravity by 4/9,
        // which is (2/3)^2. The peak height and landing point stay the same while the flight takes
        // 3/2 as long.
        if (state2[32] == 1) {
            state2[7] = state2[7] * 2 / 3;
            state2[8] = state2[8] * 2 / 3;
            state2[9] = state2[9] * 2 / 3;
        }
        sprites[41].setAnimation(3, 6, false);
        state2[26] = state2[25];
        state2[25] = pos2;
        state2[29] = pos1;
        state2[30] = 20;
    }

    public static final int pickTargetIndex(int snipe) {
        // Clearing bit snipe keeps the current pad out of the mask, so the next target is never
        // the pad just used.
        return randomSetBit((long) (state2[18] & ~(1 << snipe)));
    }

    public static final int getLevelValue() {
        return randomSetBit((long) (state2[38] ^ 0xba));
    }

    public static final void updateState() {
        if (state2[11] == 0 || state2[11] == 1 || state2[11] == 2 || state2[11] == 5) {
            int step = state2[11] == 0 ? 8 : 16;
            // Moves state2[12] toward state2[14] by a fixed step and snaps once within a step. For
            // example, going from 100 to 130 with step 8 gives 108, 116, 124, then 130.
            if (Math.abs(state2[12] - state2[14]) > step)
                state2[12] += step * (state2[12] > state2[14] ? -1 : 1);
            else {
                state2[12] = state2[14];
                if (state2[11] == 0) {
                    // 30 + 0..148 keeps the idle target within 30..178.
                    state2[14] = 30 + (random.nextInt() & 0x7FFFFFFF) % 149;
                    state2[15] = state2[14] > state2[12] ? 0 : 1;
                } else if (state2[11] == 1) {
                    state2[11] = 2;
                    state2[14] = state2[52 + state2[25] * 7 + 3] + state2[52 + state2[25] * 7 + 6] * (state2[19] > 0 ? 27 : 50) * (isSlotArmed(state2[25]) ? -1 : 1);
                    state2[13] = state2[52 + state2[25] * 7 + 4];
                    state2[15] = state2[14] > state2[12] ? 0 : 1;
                } else if (state2[11] == 2) {
                    if (state2[19] <= 0) {
                        state2[11] = 4;
                        sprites[41].setAnimation(4, 9, true);
                        state2[15] = state2[52 + state2[25] * 7 + 3] > state2[12] ? 0 : 1;
                        state2[52 + state2[25] * 7 + 0] = 4;
                        state2[52 + state2[25] * 7 + 4] = 134 + state2[25] / 3 * 22 + 7;
                        state2[52 + state2[25] * 7 + 5] = 0;
                        setSlotState(state2[25], 10, false);
                    } else {
                        state2[11] = 3;
                        state2[37] = 0;
                        sprites[41].setAnimation(4, 2, false);
                        setSlotState(state2[25], 4, false);
                        state2[15] = state2[52 + state2[25] * 7 + 3] > state2[12] ? 0 : 1;
                    }
                } else if (state2[11] == 5) {
                    state2[0] = 4;
                    if (gameMode == 2)
                        setTurn(updateBestScore(2, state2[20]));
                    else setTurn(false);
                }
            }
        } else if (state2[11] == 3) {
            int f = sprites[41].getAnimation(4);
            boolean fin = sprites[41].isAnimationDone(4);
            // Each finish of frame 2 counts one round. After the third finish of frame 3, the ball
            // and pulse restart and play returns to idle.
            if (f == 2 && fin) {
                state2[37]++;
                sprites[41].setAnimation(4, 3, false);
            } else if (f == 3 && fin) {
                if (state2[37] < 3) sprites[41].setAnimation(4, 2, false);
                else {
                    resetBall();
                    resetPulse();
                    state2[0] = 0;
                    state2[11] = 0;
                    sprites[41].setAnimation(4, 0, true);
                }
            }
        }
    }

    public static final void pulseAlpha() {
        int f = 0;
        if ((f = sprites[42].getAnimation(6)) == 3) {
            state2[33] += state2[34] * 5;
            // The value bounces between 10 and 168 in steps of 5, and only while animation 6 shows
            // frame 3.
            if (state2[33] >= 168) {
                state2[33] = 168;
                state2[34] = -1;
            } else if (state2[33] <= 10) {
                state2[33] = 10;
                state2[34] = 1;
            }
        }
    }

    public static final void resetPulse() {
        sprites[42].setAnimation(6, 3, true);
        state2[34] = -1;
        state2[33] = 168;
    }

    public static final void clearSlots() {
        for (int i = 0; i < 6; i++) {
            // -1 in field 0 marks a slot free. The spawn and draw code test for that value.
            slotStates[i][0] = -1;
            for (int j = 3; j < 15; j++)
                slotStates[i][j] = -1;
        }
        state2[1] = -1;
        for (int i = 0; i < 5; i++) byteBuffer[i] = 0;
        // The free count must match the 5 byteBuffer entries just cleared.
        state2[10] = 5;
    }

    public static final void resetSlotTimers() {
        for (int i = 0; i < 3; i++) state2[34 + i * 3 + 0] = -1;
        state2[26] = 0;
    }

    public static final void initSlotAnimation() {
        if (state2[26] == 0) {
            for (int k = 0; k < 3; k++) {
                // Counters of 10, 12 and 14 delay the second and third entries by 2 and 4 ticks.
                // Values above 10 mean waiting and are not drawn.
                state2[34 + k * 3 + 0] = 10 + 2 * k;
                state2[34 + k * 3 + 1] = 104;
                state2[34 + k * 3 + 2] = 140;
            }
            state2[26] = 1;
        }
    }

    public static final void updateSlotAnimation() {
        // Maps state2[24] from 0..100 onto 67..138. For example, 100 gives 138 and 50 gives 102.
        int py = 67 + state2[24] * 71 / 100;
        for (int k = 0; k < 3; k++) {
            if (state2[34 + k * 3 + 0] <= 0) {
                // The third entry finishes last, so clearing state2[26] here lets
                // initSlotAnimation start a new burst.
                if (k == 2) state2[26] = 0;
            } else  if (state2[34 + k * 3 + 0] <= 10) {
                state2[34 + k * 3 + 2] -= 13;
                // Dividing by the ticks left makes the final step cover the remaining distance.
                // For example, at counter 1 the x lands exactly on py.
                state2[34 + k * 3 + 1] += (py - state2[34 + k * 3 + 1]) / state2[34 + k * 3 + 0];
                state2[34 + k * 3 + 0]--;
            } else state2[34 + k * 3 + 0]--;
        }
    }

    public static final void spawnEnemies() {
        if (state2[21] >= state2[22]) return;
        if (--state2[7] <= 0) {
            for (int s = 0; s < 2; s++)
                if (slotStates[0 + s][0] == -1) {
                    // A true result means the spawn limit was reached, so no other lane spawns
                    // this tick.
                    if (spawnItem(0 + s, 1, 0, 113))
                        return;
                    // Reload to state2[5] plus 0..state2[6]. state2[6] must be at least 0, or the
                    // modulus divides by zero.
                    state2[7] = state2[5] + ((random.nextInt() & 0x7FFFFFFF) % (state2[6] - 0 + 1) + 0);
                    // At most one slot per lane is filled per tick.
                    break;
                }
        }
        // Short-circuit: a lane's timer does not count down until state2[25] unlocks that lane.
        if (state2[25] >= 3 && --state2[8] <= 0) {
            for (int s = 0; s < 2; s++)
                if (slotStates[2 + s][0] == -1) {
                    if (spawnItem(2 + s, -1, 208, 140))
                        return;
                    state2[8] = state2[5] + ((random.nextInt() & 0x7FFFFFFF) % (state2[6] - 0 + 1) + 0);
                    break;
                }
        }
        if (state2[25] >= 2 && --state2[9] <= 0) {
            for (int s = 0; s < 2; s++)
                if (slotStates[4 + s][0] == -1) {
                    if (spawnItem(4 + s, -1, 208, 163))
                        return;
                    state2[9] = state2[5] + ((random.nextInt() & 0x7FFFFFFF) % (state2[6] - 0 + 1) + 0);
                    break;
                }
        }
    }

    public static final boolean spawnItem(int slot, int direction, int x, int type) {
        // With no free byteBuffer entry, the slot is left untouched and stays free.
        if (state2[10] <= 0) return false;
        slotStates[slot][0] = 0;
        if (type == 140) slotStates[slot][1] = (short) (4 + (random.nextInt() & 0x7FFFFFFF) % 2);
        else slotStates[slot][1] = (short) (0 + (random.nextInt() & 0x7FFFFFFF) % 4);
        setUnitFrame(slot, slotStates[slot][1] * 5, true);
        if (type == 140) {
            // The side is taken from the parity of frameTick: even ticks start at x 0 moving
            // right, odd ticks at 208 moving left.
            slotStates[slot][4] = frameTick % 2 == 0 ? (short) 1 : (short) -1;
            slotStates[slot][5] = frameTick % 2 == 0 ? (short) 0 : (short) 208;
        } else {
            slotStates[slot][4] = (short) direction;
            slotStates[slot][5] = (short) x;
        }
        slotStates[slot][6] = (short) type;
        if (slotStates[slot][6] == 163 || slotStates[slot][6] == 140 && slotStates[slot][4] == 1)
            slotStates[slot][2] = 1;
        else slotStates[slot][2] = 2;
        int num;
        if (type == 140) {
            num = state2[18] + (random.nextInt() & 0x7FFFFFFF) % (state2[19] - state2[18] + 1);
        } else {
            num = state2[17] + (random.nextInt() & 0x7FFFFFFF) % (state2[16] - state2[17] + 1);
        }
        slotStates[slot][7] = (short) (num * 16);
        // pick one of the still free entries with equal chance
        int r = (random.nextInt() & 0x7FFFFFFF) % 100 + 1;
        // state2[10] counts the free byteBuffer entries. It must be above zero here, which the
        // guard at the top of spawnItem ensures.
        int pz = 100 / state2[10];
        int rep = 1;
        for (int p = 0; p < 5; p++) {
            if (byteBuffer[p] == 0) {
                // Each free entry covers 100/free of the range. Because of the integer division,
                // the last free entry is forced once reached. With 3 free entries, r 1..33 takes
                // the first, 34..66 the second, and 67..100 the third.
                if (r <= pz || rep == state2[10]) {
                    state2[10]--;
                    byteBuffer[p] = 1;
                    slotStates[slot][8] = (short) p;
                    sprites[44].setAnimation(18 + slot * 7, 58 + p, true);
                    break;
                } else {
                    rep++;
                    pz += 100 / state2[10];
                }
            }
        }
        for (int k = 1; k < num; k++) {
            slotStates[slot][8 + k] = (short) (0 + (random.nextInt() & 0x7FFFFFFF) % 5);
            sprites[44].setAnimation(18 + slot * 7 + k, 35 + slotStates[slot][8 + k], true);
        }
        int mindex;
        if (state2[30] <= 0 && ((mindex = 0 + (random.nextInt() & 0x7FFFFFFF) % 5) % 2 == 0)) {
            state2[30] = 40;

            if (type == 113) {
                state2[31] = 16;
                state2[29] = 179 + mindex;
            } else if (type == 140) {
                state2[31] = direction == 1 ? 16 : 140;
                state2[29] = 185 + mindex;
            } else {
                state2[31] = 140;
                state2[29] = 179 + mindex;
            }
        }

        state2[21]++;
        // In mode 2, reaching the limit steps state2[32] through 0, 3, 6, 9, restarts the count
        // and reloads the parameters, so spawning never ends there.
        if (state2[21] == state2[22]) {
            if (gameMode == 2) {
                if (state2[32] == 0) state2[32] = 3;
                else if (state2[32] == 3) state2[32] = 6;
                else if (state2[32] == 6) state2[32] = 9;
                state2[21] = 0;
                loadLevelParams();
                return false;
            }
            return true;
        }
        return false;
    }

    public static final void updateHud() {
        if (sprites[43].isAnimationDone(0)) {
            state2[20] = 1;
            sprites[43].setAnimation(0, 0, true);
            sprites[43].setAnimation(2, 1, true);
        } else if (sprites[43].isAnimationDone(2)) sprites[43].setAnimation(2, 1, true);
        if (sprites[43].isAnimationDone(3)) {
            state2[20] = 1;
            sprites[43].setAnimation(3, 9, true);
            sprites[43].setAnimation(5, 10, true);
        } else if (sprites[43].isAnimationDone(5)) sprites[43].setAnimation(5, 10, true);
        int f = sprites[43].getAnimation(0);
        int fd = sprites[43].getAnimation(3);
        int d2 = sprites[43].getAnimation(2);
        int d5 = sprites[43].getAnimation(5);
        if (f >= 5) {
            state2[14] = -1;
            sprites[43].setAnimation(1, 18, true);
        } else {
            if (!sprites[43].isAnimationDone(1)) {
                if (sprites[43].getAnimation(1) <= 23) {
                    // state2[1] of -1 means no selection, and the slot lookup is skipped.
                    if (state2[1] >= 0 && slotStates[state2[1]][2] == 1) {
                        int n = 1;
                        if (slotStates[state2[1]][6] == 163) {
                            // Y is the unit's x minus half its width toward its heading. It is
                            // banded at 69 and 138 into n = 4, 3 or 2.
                            int Y = slotStates[state2[1]][5] - ((slotStates[state2[1]][4] * slotStates[state2[1]][7]) / 2);
                            if (Y < 69) n = 4;
                            else if (Y < 138) n = 3;
                            else n = 2;
                        }
                        // The animation is reset only when n changes, so it is not restarted every
                        // frame.
                        if (state2[14] != n) {
                            state2[14] = n;
                            sprites[43].setAnimation(1, 19 + state2[14], true);
                        }
                    } else {
                        if (state2[14] != 0) {
                            state2[14] = 0;
                            sprites[43].setAnimation(1, 19 + state2[14], true);
                        }
                    }
                }
            } else if (d2 == 1) {
                state2[14] = 0;
                sprites[43].setAnimation(1, 19, true);
            }
        }
        if (fd >= 14) {
            state2[15] = -1;
            sprites[43].setAnimation(4, 18, true);
        } else {
            if (!sprites[43].isAnimationDone(4)) {
                if (sprites[43].getAnimation(4) <= 38) {
                    if (state2[1] >= 0 && slotStates[state2[1]][2] == 2) {
                        int n = 1;
                        if (slotStates[state2[1]][6] == 113) {
                            int Y = slotStates[state2[1]][5] - ((slotStates[state2[1]][4] * slotStates[state2[1]][7]) / 2);
                            if (Y < 69) n = 4;
                            else if (Y < 138) n = 3;
                            else n = 2;
                        }
                        if (state2[15] != n) {
                            state2[15] = n;
                            sprites[43].setAnimation(4, 34 + state2[15], true);
                        }
                    } else {
                        if (state2[15] != 0) {
                            state2[15] = 0;
                            sprites[43].setAnimation(4, 34 + state2[15], true);
                        }
                    }
                }
            } else if (d5 == 10) {
                state2[15] = 0;
                sprites[43].setAnimation(4, 34, true);
            }
        }
    }

    // phase 0: init, 1: update, 2: draw, 3: shutdown
    public static final void runPhase(int phase) {
        if (phase == 0) {
            state2 = new int[43];
            if (gameMode == 2) {
                state2[32] = 0;
                loadLevelParams();
            } else {
                // levelData[9] holds 10 bytes per level. & 0xff reads each byte as 0..255.
                state2[4] = levelData[9][9 + 10 * levelIndex] & 0xff;
                state2[5] = levelData[9][0 + 10 * levelIndex] & 0xff;
                // The random spread for spawn timers is a third of the base delay.
                state2[6] = state2[5] / 3;
                state2[11] = levelData[9][2 + 10 * levelIndex] & 0xff;
                state2[12] = levelData[9][1 + 10 * levelIndex] & 0xff;
                state2[17] = levelData[9][3 + 10 * levelIndex] & 0xff;
                state2[16] = levelData[9][4 + 10 * levelIndex] & 0xff;
                state2[18] = levelData[9][5 + 10 * levelIndex] & 0xff;
                state2[19] = levelData[9][6 + 10 * levelIndex] & 0xff;
                state2[22] = levelData[9][7 + 10 * levelIndex] & 0xff;
                state2[25] = levelData[9][8 + 10 * levelIndex] & 0xff;
            }
            state2[0] = 0;
            sprites[43].setAnimation(0, 0, true);
            sprites[43].setAnimation(3, 9, true);
            sprites[43].setAnimation(6, 49, true);
            state2[14] = 0;
            state2[15] = 0;
            sprites[43].setAnimation(1, 19 + state2[14], true);
            sprites[43].setAnimation(4, 34 + state2[15], true);
            sprites[43].setAnimation(2, 1, true);
            sprites[43].setAnimation(5, 10, true);
            for (int i = 0; i < 3; i++) sprites[44].setAnimation(9 + i, 63, true);
            sprites[44].setAnimation(7, 57, true);
            sprites[44].setAnimation(8, 57, true);
            state2[20] = 1;
            state2[33] = 0;
            clearSlots();
            playSound(10, -1);
            state2[24] = 100;
            state = 7;
        }
        if (phase == 1) {
            if (state == 9) {
                switch (state2[0]) {
                    case 0:
                        clearSlots();
                        resetSlotTimers();
                        setPendingAttack(-1, -1);
                        state2[21] = 0;
                        state2[30] = 0;

                        // The three lane timers start staggered by thirds of state2[5]. For
                        // example, 90 gives ranges 0..30, 30..60 and 60..90.
                        state2[7] = (0 + (random.nextInt() & 0x7FFFFFFF) % (state2[6] - 0 + 1));
                        state2[8] = (0 + (random.nextInt() & 0x7FFFFFFF) % (state2[6] - 0 + 1) + (state2[5] / 3));
                        state2[9] = (0 + (random.nextInt() & 0x7FFFFFFF) % (state2[6] - 0 + 1) + (2 * state2[5] / 3));

                        state2[13] = 100;
                        state2[24] = 100;
                        state2[0] = 1;
                        break;
                    case 1:

                        updateSlotAnimation();

                        spawnEnemies();
                        updateUnits2();

                        updateHud();
                        // state2[24] follows state2[13] by 1 per tick. Once equal, both drop by 1
                        // every fourth tick.
                        if (state2[24] != state2[13]) {
                            int dir = state2[13] > state2[24] ? 1 : -1;
                            state2[24] += dir * 1;
                        } else {
                            if (frameTick % 4 == 0) {
                                state2[13]--;
                                state2[24]--;
                            }
                        }
                        state2[30]--;
                        state2[28]--;

                        break;
                    case 2:
                        if (gameMode == 2) setTurn(updateBestScore(3, state2[33]));
                        else setTurn(state2[21] >= state2[22]);
                        break;
                }
            }
            updateGameState();
        }
        if (phase == 2) {
            if (state != 17 || needsRepaint) {
                canvasGraphics.setClip(0, 0, 208, 204);
                drawBackground(canvasGraphics);
                // Drawn back to front: lane 0 units, HUD layers, lane 1, lane 2, then overlays.
                for (int p = 0; p < 2; p++) {
                    if (slotStates[0 + p][0] != -1) {
                        drawUnit(canvasGraphics, 0 + p, 61, true);
                    }
                }
                sprites[43].drawPart(canvasGraphics, 6, 104, 140, 0, 0, 0);
                sprites[43].animatePart(6, animating2);
                if (sprites[43].getAnimation(0) < 5) {
                    sprites[43].drawPart(canvasGraphics, 3, 104, 140, 0, 0, 0);
                    sprites[43].animatePart(3, animating2);
                    sprites[43].drawPart(canvasGraphics, 4, 104, 140, 0, 0, 0);
                    sprites[43].animatePart(4, animating2);
                    sprites[43].drawPart(canvasGraphics, 5, 104, 140, 0, 0, 0);
                    sprites[43].animatePart(5, animating2);
                }
                if (sprites[43].getAnimation(3) < 14) {
                    sprites[43].drawPart(canvasGraphics, 0, 104, 140, 0, 0, 0);
                    sprites[43].animatePart(0, animating2);
                    sprites[43].drawPart(canvasGraphics, 1, 104, 140, 0, 0, 0);
                    sprites[43].animatePart(1, animating2);
                    sprites[43].drawPart(canvasGraphics, 2, 104, 140, 0, 0, 0);
                    sprites[43].animatePart(2, animating2);
                }

                for (int p = 2; p < 4; p++) {
                    if (slotStates[p][0] != -1) {
                        drawUnit(canvasGraphics, p, 85, slotStates[p][2] == 1);
                    }
                }
                for (int p = 4; p < 6; p++) {
                    if (slotStates[p][0] != -1) {
                        drawUnit(canvasGraphics, p, 175, false);
                    }
                }
                drawMessage(canvasGraphics);
                drawSlotSprites();
                drawHealthBar(canvasGraphics);
                drawStatus(canvasGraphics);
            }
            renderScreen(canvasGraphics);
        }
        if (phase == 3) {
            stopCurrentSound();
            // After shutdown, state2 is null until phase 0 runs again.
            state2 = null;
        }
    }

}
