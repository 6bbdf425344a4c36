import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Random random = new Random();
    public static Image spriteSheet;
    public static Graphics bufferGraphics;
    public static Image fontImage;
    public static Graphics graphics;
    public static int[] rowOffsets;
    public static int[] bitMasks;
    public static int shownHealth;
    public static int shownPower;
    public static int focusIndex;
    public static int mode;
    public static byte[][] mapData;
    public static int screenWidth;
    public static boolean enabled;
    public static int screenHeight;
    public static int counter;
    public static short[][] slotStates;
    public static int[] bonusSlots;
    public static byte[] byteBuffer;
    public static int frameCounter;
    public static Sprite[] sprites;
    public static byte[][] levelData;
    public static byte[][] frameData;
    public static String[] strings;
    public static byte[][][] frameData2;
    public static int[][] levelFlags;
    public static int gameMode;
    public static boolean levelWon;
    public static boolean levelLost;
    public static byte levelIndex;
    public static int state;
    public static boolean animationFlag;
    public static long startTime;
    public static long lastTick;
    public static Graphics canvasGraphics;
    public static int frameTick;
    public static int keyPressed;
    public static int keyHeld;
    public static boolean needsRepaint;
    // Note slots: 12 records of 8 ints starting at index 68.
    public static int[] state2;
    public static int shakeX;
    public static int shakeY;

    public static final boolean isCollectible(int index) {
        if (state2[111 + ((index) * 11) + (1)] == 0
            && (state2[111 + ((index) * 11) + (3)] == 5
            || state2[111 + ((index) * 11) + (3)] == 6
            || state2[111 + ((index) * 11) + (3)] == 7)) {
            return true;
        }
        return false;
    }

    public static final void drawRadar(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawRect(5, 30, 34, 45);
        graphics.setClip(6, 31, 33, 44);
        // This tiles every 15 px to cover the clipped 33x44 box.
        for (int row = 31; row < 75; row += 15) {
            for (int col = 6; col < 39; col += 15) {
                sprites[9].drawFrame(graphics, 2, col, row, 0, 0, 0);
            }
        }
        int originX = state2[14] - 208;
        int originY = state2[2];
        if (gameMode != 2) {
            originY = clamp(originY, 0, state2[7] - 408);
        }
        // Offsets are divided by 12 to fit the box.
        int centerX = 5 + (state2[14] - originX) / 12;
        int centerY = 30 + (state2[15] - originY) / 12;
        graphics.fillRect(centerX - 1, centerY - 1, 3, 3);
        graphics.drawLine(centerX, centerY - 2, centerX, centerY + 2);
        graphics.drawLine(centerX - 2, centerY, centerX + 2, centerY);
        for (int slot = 0; slot < state2[55]; slot++) {
            int unitIndex;
            if ((unitIndex = state2[551 + slot]) >= 0 && state2[111 + ((unitIndex) * 11) + (0)] != 0 && state2[111 + ((unitIndex) * 11) + (0)] != 4) {
                int screenX = 5 + (state2[111 + ((unitIndex) * 11) + (6)] - originX) / 12;
                int screenY = 30 + (state2[111 + ((unitIndex) * 11) + (7)] - originY) / 12;
                if (state2[111 + ((unitIndex) * 11) + (1)] == 0) {
                    graphics.setColor(65280);
                    graphics.fillRect(screenX, screenY, 3, 3);
                } else {
                    graphics.setColor(16711680);
                    if (isUnitAirborne(unitIndex)) {
                        graphics.drawLine(screenX - 4, screenY - 1, screenX + 4,
                            screenY - 1);
                        graphics.drawLine(screenX - 4 - 1, screenY, screenX + 4 + 1,
                            screenY);
                        graphics.drawLine(screenX - 4, screenY + 1, screenX + 4,
                            screenY + 1);
                    } else {
                        graphics.drawLine(screenX, screenY - 2, screenX, screenY - 2);
                        graphics.drawLine(screenX - 1, screenY - 1, screenX + 1, screenY - 1);
                        graphics.drawLine(screenX - 2, screenY, screenX + 2, screenY);
                        graphics.drawLine(screenX - 2, screenY + 1, screenX + 2, screenY + 1);
                    }
                }
            }
        }
        graphics.setColor(16711680);
        for (int i = 0; i < 10; i++) {
            int next;
            // This wraps 9 to 0 so the last point joins the first.
            if ((next = i + 1) >= 10) {
                next -= 10;
            }
            if (state2[71 + ((next) * 4) + (3)] > state2[71 + ((i) * 4) + (3)]) {
                graphics.drawLine(3 + (state2[71 + ((i) * 4) + (2)] - originX) / 12,
                    30 + (state2[71 + ((i) * 4) + (3)] - originY) / 12,
                    3 + (state2[71 + ((next) * 4) + (2)] - originX) / 12,
                    30 + (state2[71 + ((next) * 4) + (3)] - originY) / 12);
                graphics.drawLine(7 + (state2[71 + ((i) * 4) + (2)] + state2[6] - originX) / 12,
                    30 + (state2[71 + ((i) * 4) + (3)] - originY) / 12,
                    7 + (state2[71 + ((next) * 4) + (2)] + state2[6] - originX) / 12,
                    30 + (state2[71 + ((next) * 4) + (3)] - originY) / 12);
            }
        }
    }

    // Phases: 0 init, 1 update, 2 paint, 8 result, 3 cleanup.
    public static final void onPhase(int phase) {
        if (phase == 0) {
            // A fresh array on each init, so every field not set below starts at 0.
            state2 = new int[164];
            // Each level has a 21-byte record in levelData[3]; & 0xff reads the bytes as 0..255.
            state2[8] = levelData[3][0 + 21 * levelIndex] & 0xff;
            state2[10] = levelData[3][10 + 21 * levelIndex] & 0xff;
            state2[11] = levelData[3][11 + 21 * levelIndex] & 0xff;
            state2[12] = levelData[3][12 + 21 * levelIndex] & 0xff;
            state2[13] = levelData[3][13 + 21 * levelIndex] & 0xff;
            // These three are stored times 100. state2[16] is the score needed to win, and
            // reaching state2[14] or state2[15] sets tier 1 or 2 in updateLevelStatus.
            state2[14] = 100 * (levelData[3][14 + 21 * levelIndex] & 0xff);
            state2[15] = 100 * (levelData[3][15 + 21 * levelIndex] & 0xff);
            state2[16] = 100 * (levelData[3][16 + 21 * levelIndex] & 0xff);
            state2[28] = levelData[3][17 + 21 * levelIndex] & 0xff;
            state2[17] = levelData[3][18 + 21 * levelIndex] & 0xff;
            state2[45] = levelData[3][19 + 21 * levelIndex] & 0xff;
            state2[18] = levelData[3][20 + 21 * levelIndex] & 0xff;
            state2[49] = 8 + state2[28];
            for (int i = 0; i < 12; i++) {
                state2[68 + ((i) * 8) + (0)] = 0;
            }
            clearFlag(1);
            setFlag(16);
            state2[31] = levelData[3][0 + 21 * levelIndex] & 0xff;
            state2[29] = -1;
            // Each note entry takes three ints, so this is the note count.
            state2[32] = levelFlags[levelIndex].length / 3;
            state2[35] = 0;
            state2[40] = -1;
            state2[47] = 1;
            state2[54] = 0;
            state2[55] = 2;
            state2[56] = -1;
            mode = 0;
            state2[58] = 0;
            if (state2[8] > 1) {
                sprites[15].setAnimation(0, 0, true);
                state2[37] = 19;
                state2[38] = 164;
                state2[39] = 102;
                state2[41] = 168;
                state2[48] = 0;
            } else {
                sprites[15].setAnimation(0, 5, true);
                state2[37] = 18;
                state2[38] = 144;
                state2[39] = 162;
                state2[41] = 130;
                state2[48] = 20;
            }
            state2[6] = 0;
            state2[22] = 0;
            state2[1] = 0;
            state2[4] = 0;
            state2[36] = 50;
            state2[25] = 5;
            sprites[15].setAnimation(10, 3, true);
            sprites[20].setAnimation(5, 11, true);
            sprites[16].setAnimation(6, 0, false);
            state2[44] = 18;
            sprites[state2[44]].setAnimation(7, 0, true);
            sprites[14].setAnimation(11, 15, true);
            sprites[19].setAnimation(8, 1, true);
            clearFlag(4);
            // The background is built once and kept until phase 3 frees it; a re-init reuses it.
            if (spriteSheet == null) {
                // -1 never equals a real value, so phase 2 draws both bars on the first frame.
                shownHealth = -1;
                shownPower = -1;
                spriteSheet = Image.createImage(208, 204);
                bufferGraphics = spriteSheet.getGraphics();
                bufferGraphics.setColor(285060);
                bufferGraphics.fillRect(0, 0, 208, 204);
                sprites[15].drawFrame(bufferGraphics, 0, 104, 102, 0, 0, 0);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, state2[38], 208, 204);
                sprites[15].drawAnimation(bufferGraphics, 10, 104, state2[38], 0, 0, 0);
                sprites[15].advanceAnimation(10, animationFlag);
                sprites[1].setPalette(1);
                sprites[1].drawString(bufferGraphics, new StringBuffer().append(strings[138]).append(" X ").toString(), 5, 4, 20);
            }
            state = 7;
        }
        if (phase == 1) {
            if (state == 9) {
                // Flag 16 is set by init, so this branch runs only on the first playing update.
                if (hasFlag(16)) {
                    // 130 is the spawn distance and 90 ms is the assumed tick, so this is the
                    // travel time in ms from spawn to target. At speed 10 it is 11700 / 10 = 1170
                    // ms.
                    state2[42] = 11700 / state2[10];
                    state2[34] = levelFlags[levelIndex][0];
                    startTime = System.currentTimeMillis();
                    lastTick = System.currentTimeMillis();
                    state2[43] = 0;
                    state2[43] = state2[34];
                    // The clock starts at the first spawn time, so this is that time plus the
                    // travel time. The music therefore starts as the first note reaches the
                    // target.
                    state2[59] = state2[43] + state2[42] - state2[34];
                    clearFlag(16);
                } else {
                    int elapsed = (int) (System.currentTimeMillis() - lastTick);
                    lastTick = System.currentTimeMillis();
                    // A gap over 200 ms counts as a single 90 ms tick, so a stall does not jump
                    // the clock ahead and spawn a burst of notes at once.
                    if (elapsed > 200) {
                        elapsed = 90;
                    }
                    state2[43] += elapsed;
                    // Flag 1 makes the music start only once.
                    if (!hasFlag(1) && state2[43] >= state2[59]) {
                        System.currentTimeMillis();
                        state2[56] = 100;
                        playSound(state2[49], 0);
                        setFlag(1);
                    }
                    if (state2[0] == 0) {
                        // This starts at -1, so the pre-decrement cannot reach zero until
                        // spawnWave arms it after the last note.
                        if (--state2[40] == 0) {
                            if (state2[1] >= state2[16]) {
                                sprites[16].setAnimation(6, 3, false);
                                state2[0] = 1;
                            } else {
                                state2[0] = 2;
                                sprites[16].setAnimation(6, 4, false);
                            }
                            setTurn(state2[1] >= state2[16]);
                            clearFlag(4);
                            return;
                        }
                        spawnWave();
                        int hitFlag = 0;
                        int anyActive = 0;
                        for (int slot = 0; slot < 12; slot++) {
                            if (state2[68 + ((slot) * 8) + (0)] != 0) {
                                if (state2[68 + ((slot) * 8) + (0)] == 1) {
                                    state2[68 + ((slot) * 8) + (5)] -= state2[10];
                                    if (state2[68 + ((slot) * 8) + (0)] != 3) {
                                        state2[68 + ((slot) * 8) + (3)] -= state2[10];
                                    }
                                    if (isNearTarget(slot)) {
                                        if ((keyPressed & bitMasks[state2[68 + ((slot) * 8) + (7)]]) != 0) {
                                            if (state2[68 + ((slot) * 8) + (6)] == -1) {
                                                state2[68 + ((slot) * 8) + (0)] = 2;
                                                sprites[14].setAnimation(12 + slot, 10 + state2[68 + ((slot) * 8) + (7)], false);
                                                applyResult(true);
                                            } else {
                                                state2[68 + ((slot) * 8) + (0)] = 3;
                                                // This rebases the hold so the target is 0 and field
                                                // 5 is the remaining hold length.
                                                state2[68 + ((slot) * 8) + (5)] -= state2[68 + ((slot) * 8) + (3)];
                                                state2[68 + ((slot) * 8) + (3)] = 0;
                                                sprites[14].setAnimation(11, 16, true);
                                                sprites[14].setAnimation(12 + slot, 10 + state2[68 + ((slot) * 8) + (7)], true);
                                            }
                                        } else if ((keyPressed & 0x7c174) != 0) {
                                            if (state2[68 + ((slot) * 8) + (6)] == -1) {
                                                hitFlag = 1;
                                                state2[68 + ((slot) * 8) + (0)] = 4;
                                            }
                                        }
                                    } else if (isOffScreen(slot, false)) {
                                        hitFlag = 1;
                                        state2[68 + ((slot) * 8) + (0)] = 0;
                                    }
                                } else if (state2[68 + ((slot) * 8) + (0)] == 4) {
                                    // A missed note keeps scrolling until it passes -15, then
                                    // frees its slot.
                                    if (state2[68 + ((slot) * 8) + (3)] < -15) {
                                        state2[68 + ((slot) * 8) + (0)] = 0;
                                    } else {
                                        state2[68 + ((slot) * 8) + (3)] -= state2[10];
                                    }
                                } else if (state2[68 + ((slot) * 8) + (0)] == 2) {
                                    // The slot stays taken until the hit animation ends.
                                    if (sprites[14].isAnimationDone(12 + slot)) {
                                        state2[68 + ((slot) * 8) + (0)] = 0;
                                    }
                                } else if (state2[68 + ((slot) * 8) + (0)] == 3) {
                                    state2[68 + ((slot) * 8) + (5)] -= state2[10];
                                    if ((keyHeld & bitMasks[state2[68 + ((slot) * 8) + (7)]]) != 0) {
                                        // Field 5 minus field 3 is always a multiple of the speed
                                        // (see spawnWave), so stepping by the speed lands exactly
                                        // on equality. Example at speed 10 with kind 180: the gap
                                        // is 20 at the press, then 10, then 0.
                                        if (state2[68 + ((slot) * 8) + (5)] == state2[68 + ((slot) * 8) + (3)]) {
                                            state2[68 + ((slot) * 8) + (0)] = 0;
                                            applyResult(true);
                                        } else {
                                            addScore(multiplier(state2[3]) * 10);
                                        }
                                    } else {
                                        hitFlag = 1;
                                        state2[68 + ((slot) * 8) + (0)] = 0;
                                    }
                                }
                                if (isNearTarget(slot)) {
                                    anyActive = 1;
                                }
                            }
                        }
                        // A press with no note in the window is also a miss. hitFlag makes any
                        // number of misses in one tick cost a single applyResult(false).
                        if (anyActive == 0 && (keyPressed & 0x7c174) != 0) {
                            hitFlag = 1;
                        }
                        if (hitFlag != 0) {
                            applyResult(false);
                        }
                        // state2[2] is the streak. A streak of 0-3 gives tier 0, 4-7 gives tier 2,
                        // and 8 or more gives tier 4, or 8 during boost. A tier of 4 or more
                        // drives the fast reactions below.
                        state2[3] = speedFor(state2[2]);
                        if (state2[3] >= 4) {
                            if (state2[54] == 0) {
                                state2[54] = 1;
                            }
                            if (state2[22] == 1) {
                                rollEvent(159);
                            } else {
                                rollEvent(151);
                            }
                        } else {
                            state2[54] = 0;
                        }
                        updateBoost();
                        updateCharacter();
                        updateLevelStatus();
                    }
                }
            }
            // These run on every update, whatever the state.
            state2[7]--;
            state2[47]++;
            updateGameState();
        }
        if (phase == 2) {
            if (state != 17 || needsRepaint) {
                Graphics g = canvasGraphics;
                if (state2[36] != shownHealth) {
                    shownHealth = state2[36];
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(3, 190, 62, 4);
                    bufferGraphics.setColor(65280);
                    // The bar is 62 px at 100, so health 50 fills 31 px.
                    bufferGraphics.fillRect(3, 190, 62 * state2[36] / 100, 4);
                    sprites[20].drawFrame(bufferGraphics, 10, 2, 189, 0, 0, 0);
                }
                // The power bar is redrawn every frame while boosting or full, not only when the
                // value changes.
                if (state2[4] != shownPower || state2[22] == 1 || state2[4] == 100) {
                    shownPower = state2[4];
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(143, 190, 62, 4);
                    bufferGraphics.setColor(65280);
                    bufferGraphics.fillRect(143, 190, 62 * state2[4] / 100, 4);
                    sprites[20].drawFrame(bufferGraphics, 10, 142, 189, 0, 0, 0);
                }
                g.drawImage(spriteSheet, 0, 0, 0);
                if (hasFlag(4)) {
                    sprites[state2[44]].drawAnimation(g, 7, 59 + shakeX, 134 - state2[48] + shakeY, 0, 0, 0);
                    sprites[state2[44]].advanceAnimation(7, animationFlag);
                    sprites[19].drawAnimation(g, 8, 158 + shakeX, 134 - state2[48] + shakeY, 0, 0, 0);
                    sprites[19].advanceAnimation(8, animationFlag);
                } else {
                    sprites[state2[44]].drawAnimation(g, 7, 59 + shakeX, 134 - state2[48] + shakeY, 0, 0, 0);
                    sprites[state2[44]].drawAnimation(g, 7, 158 + shakeX, 134 - state2[48] + shakeY, 0, 0, 0);
                    sprites[state2[44]].advanceAnimation(7, animationFlag);
                }
                sprites[16].drawAnimation(g, 6, 104 + shakeX, 144 - state2[48] + shakeY, 0, 0, 0);
                sprites[16].advanceAnimation(6, animationFlag);
                sprites[15].drawFrame(g, state2[37], 104, state2[39], 0, 0, 0);
                sprites[14].drawAnimation(g, 11, 104, state2[39], 0, 0, 0);
                sprites[14].advanceAnimation(11, animationFlag);
                if (sprites[14].getAnimation(11) != 15 && sprites[14].isAnimationDone(11)) {
                    sprites[14].setAnimation(11, 15, true);
                }
                if (state2[22] == 1 || state2[4] == 100) {
                    sprites[20].drawAnimation(g, 5, 143 + shakeX, 190 + shakeY, 0, 0, 0);
                    sprites[20].advanceAnimation(5, animationFlag);
                }
                // This blinks, showing on two frames of every four while power is full and boost
                // is off.
                if (state2[22] != 1 && state2[4] == 100 && frameTick % 4 < 2) {
                    drawTooltip(canvasGraphics, new StringBuffer().append(strings[174]).append(" 0").toString(), 2, true, 204 + shakeX, state2[41] + shakeY, 0,
                        208, 1);
                }
                drawActors(g);
                String s1 = padNumber(state2[1], 5);
                String s2 = padNumber(state2[16], 5);
                sprites[1].drawString(g,
                    new StringBuffer().append(s1).append("~").append(2).append("/").append(s2).append("#")
                    .toString(), 106, 4, 20);
                if (mode > 0 && focusIndex != -1) {
                    if (focusIndex == 1) {
                        sprites[1].setPalette(1);
                        sprites[1].drawString(g, strings[state2[57]], 122, state2[23] - 20, 20);
                    } else if (focusIndex == 2) {
                        sprites[1].setPalette(2);
                        sprites[1].drawString(g, strings[state2[57]], 122, state2[23] - 20, 20);
                    }
                    sprites[1].setPalette(0);
                    mode--;
                    if (mode == 0) {
                        focusIndex = -1;
                    }
                }
                // The popup text rises 2 px per frame for the 5 frames counted by mode.
                state2[23] -= 2;
                sprites[1].setPalette(1);
                sprites[1].drawString(g, new StringBuffer().append(state2[3]).append("").toString(), 65, 4, 20);
                sprites[1].setPalette(0);
                sprites[1].drawString(g, strings[143], 3, 173, 20);
                sprites[1].setPalette(2);
                sprites[1].drawString(g, strings[144], 143, 173, 20);
            }
            renderScreen(canvasGraphics);
        }
        if (phase == 8) {
            // Winning needs both health above 0 and the score target.
            if (state2[36] > 0 && state2[1] >= state2[16]) {
                levelWon = true;
            } else {
                levelLost = true;
            }
        }
        if (phase == 3) {
            // After this, state2 is null, so every phase except 0 would fail until phase 0 runs
            // again.
            stopSound(state2[49]);
            bufferGraphics = null;
            spriteSheet = null;
            state2 = null;
        }
    }

    public static final void updateBoost() {
        if (state2[22] == 1) {
            // This is checked before the drain, so boost ends on the update after power reaches 0,
            // and power is reset to exactly 0.
            if (state2[4] <= 0) {
                state2[22] = 0;
                clearFlag(4);
                // Masking the sign bit keeps the remainder in 0..2; a plain % on a negative int
                // would give a negative clip.
                sprites[16].setAnimation(6, 0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), false);
                state2[4] = 0;
                sprites[15].setAnimation(10, 3, true);
                refreshItemSprites(false);
            }
            // Power drains one point every third update, since state2[7] drops by one on every
            // update.
            if (state2[7] % 3 == 0) {
                state2[4]--;
            }
        }
        // Boost can start only at full power, when key bit 1 is pressed.
        if (state2[4] == 100 && (keyPressed & 1) != 0) {
            setShake(5, 0);
            state2[22] = 1;
            sprites[16].setAnimation(6, 5, false);
            sprites[15].setAnimation(10, 4, true);
            refreshItemSprites(true);
        }
    }

    public static final void refreshItemSprites(boolean enabled) {
        for (int slot = 0; slot < 12; slot++) {
            if (state2[68 + ((slot) * 8) + (0)] == 1) {
                sprites[14].setAnimation(12 + slot, (enabled ? 5 : 0) + state2[68 + ((slot) * 8) + (7)], true);
            }
        }
    }

    public static final void updateCharacter() {
        int menuPick = sprites[16].getAnimation(6);
        if (sprites[16].isAnimationDone(6)) {
            if (state2[22] == 1) {
                menuPick = 5;
                sprites[16].setAnimation(6, 5, false);
            } else {
                menuPick = 0 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                sprites[16].setAnimation(6, menuPick, false);
            }
        }
        if (state2[22] == 1) {
            if (state2[3] >= 4 && menuPick != 6) {
                sprites[16].setAnimation(6, 6, false);
            } else if (hasFlag(2) && menuPick != 4) {
                clearFlag(4);
                sprites[16].setAnimation(6, 4, false);
            }
        } else if (state2[3] >= 4 && menuPick != 3) {
            sprites[16].setAnimation(6, 3, false);
        } else if (hasFlag(2) && menuPick != 4) {
            sprites[16].setAnimation(6, 4, false);
        }
        int spriteFrame = sprites[state2[44]].getAnimation(7);
        int targetMenu, targetFrame;
        if (state2[22] == 1) {
            targetMenu = 19;
            int unusedA = 0;
            targetFrame = 4;
            int unusedB = 0;
        } else if (state2[36] <= 50) {
            targetMenu = 18;
            int unusedA = 0;
            targetFrame = 1;
            int unusedB = 0;
        } else {
            targetMenu = 17;
            int unusedA = 0;
            targetFrame = 1;
            int unusedB = 0;
        }
        // When the reaction clip ends, the character returns to idle clip 0.
        if ((spriteFrame == targetFrame || spriteFrame == 2) && sprites[state2[44]].isAnimationDone(7)) {
            spriteFrame = 0;
            clearFlag(4);
            sprites[state2[44]].setAnimation(7, 0, true);
        }
        // Boost uses set 19, health 50 or less uses set 18, otherwise set 17. Switching sets
        // restarts at clip 0.
        if (state2[44] != targetMenu) {
            state2[44] = targetMenu;
            sprites[state2[44]].setAnimation(7, 0, true);
        } else if (state2[3] >= 4 && spriteFrame != targetFrame) {
            if (targetFrame == 4) {
                setFlag(4);
            }
            sprites[state2[44]].setAnimation(7, targetFrame, false);
        } else if (hasFlag(2) && spriteFrame != 2) {
            clearFlag(2);
            sprites[state2[44]].setAnimation(7, 2, false);
        }
    }

    public static final void updateLevelStatus() {
        if (state2[1] >= state2[15]) {
            state2[6] = 2;
        } else if (state2[1] >= state2[14]) {
            state2[6] = 1;
        }
        if (state2[36] <= 0) {
            state2[0] = 2;
            setTurn(false);
        }
    }

    public static final void addScore(int points) {
        String before = padNumber(state2[1], 5);
        state2[1] += points;
        String after = padNumber(state2[1], 5);
        int matching;
        // Count the leading digits that did not change.
        for (matching = 0; matching < 5 && before.charAt(matching) == after.charAt(matching); matching++) {
        }
        // For example, "00190" becoming "00200" gives 2. Init sets 5, meaning all digits
        // unchanged.
        state2[25] = matching;
        sprites[20].setAnimation(4, 14, false);
    }

    public static final void applyResult(boolean success) {
        if (success) {
            state2[58] = 0;
            clearFlag(2);
            state2[2]++;
            addScore(multiplier(state2[3]) * 10);
            state2[36] += state2[45];
            // Health starts at 50 and is capped at 100 here. Misses subtract state2[18] with no
            // floor; updateLevelStatus fails the level at 0 or below.
            if (state2[36] >= 100) {
                state2[36] = 100;
            }
            // Power does not build while boosting.
            if (state2[22] != 1) {
                state2[4] += state2[17];
            }
            if (state2[4] >= 100) {
                state2[4] = 100;
            }
            sprites[14].setAnimation(11, 16, false);
            if (isBonusWave(state2[2])) {
                state2[7] = 8;
            }
            focusIndex = 1;
            mode = 5;
            state2[57] = 139 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
            state2[23] = state2[39] - 20;
            int unused = 0;
            state2[56] = 100;
        } else {
            state2[58]++;
            // This cycles 0, 1, 2 on every miss.
            state2[55] = (state2[55] + 1) % 3;
            rollEvent(155);
            setFlag(2);
            clearFlag(4);
            state2[2] = 0;
            // Misses cost no health during boost.
            if (state2[22] != 1) {
                state2[36] -= state2[18];
            }
            sprites[14].setAnimation(11, 17, false);
            focusIndex = 2;
            mode = 5;
            state2[57] = 142;
            state2[23] = state2[39] - 20;
            int unusedResult = 0;
            state2[56] = 0;
        }
    }

    public static final void spawnWave() {
        // Entries are triplets of time, row and kind. The index starts at -1, and this bound keeps
        // the incremented index at most count - 1.
        if (state2[43] >= state2[34] && state2[29] <= state2[32] - 2) {
            state2[29]++;
            int slot = 0;
            // If all 12 slots are busy, the note is skipped, yet the entry index still advances.
            while (slot < 12) {
                if (state2[68 + ((slot) * 8) + (0)] != 0) {
                    slot++;
                    continue;
                } else {
                    state2[68 + ((slot) * 8) + (0)] = 1;
                    state2[68 + ((slot) * 8) + (1)] = levelFlags[levelIndex][(state2[29]) * 3 + (1)];
                    state2[68 + ((slot) * 8) + (3)] = 130;
                    state2[68 + ((slot) * 8) + (2)] = levelFlags[levelIndex][(state2[29]) * 3 + (1)];
                    state2[68 + ((slot) * 8) + (7)] = (random.nextInt() & 0x7fffffff) % 5 + 0;
                    // A fresh lane 0..4 picks both the key mask from bitMasks and the note's
                    // sprite clip.
                    int kind;
                    if ((kind = levelFlags[levelIndex][(state2[29]) * 3 + (2)]) > 63) {
                        // A kind over 63 makes a hold note whose end lies speed * (kind / 90) past
                        // its head. Kind 180 at speed 10 gives 130 + 20 = 150, and kinds 64 to 89
                        // give a zero-length hold.
                        state2[68 + ((slot) * 8) + (5)] = state2[68 + ((slot) * 8) + (3)] + state2[10] * (kind / 90);
                        state2[68 + ((slot) * 8) + (6)] = rowOffsets[state2[68 + ((slot) * 8) + (1)]];
                    } else {
                        state2[68 + ((slot) * 8) + (6)] = -1;
                    }
                    sprites[14].setAnimation(12 + slot, (state2[22] == 1 ? 5 : 0) + state2[68 + ((slot) * 8) + (7)], true);
                    break;
                }
            }
            if (state2[29] < state2[32] - 1) {
                state2[34] = levelFlags[levelIndex][(state2[29] + 1) * 3];
                return;
            } else {
                if (state2[68 + ((slot) * 8) + (6)] == -1) {
                    // This is the number of ticks for the last note to cover the 130 distance (or
                    // reach its hold end), plus 12 ticks of slack before the result.
                    state2[40] = 12 + 130 / state2[10];
                } else {
                    state2[40] = 12 + state2[68 + ((slot) * 8) + (5)] / state2[10];
                }
            }
        }
    }

    public static final boolean isNearTarget(int slot) {
        int value;
        // The hit window is -15 to 15 inclusive. At speed 10 a note is inside it for three ticks
        // (10, 0, -10).
        if ((value = state2[68 + ((slot) * 8) + (3)]) <= 15 && value >= -15) {
            return true;
        }
        return false;
    }

    public static final boolean isOffScreen(int slot, boolean unusedFlag) {
        if (state2[68 + ((slot) * 8) + (3)] < -15) {
            return true;
        }
        return false;
    }

    public static final int multiplier(int value) {
        // A zero tier still scores, so a hit is worth 10, 20, 40 or 80 points.
        if (value == 0) {
            return 1;
        }
        return value * 1;
    }

    public static final int speedFor(int value) {
        int capped;
        // Integer division makes the tiers steps. Capping at 8 keeps the result at most 4, or at
        // most 8 during boost.
        return (capped = value > 8 ? 8 : value) / 4 * 2 * (state2[22] == 1 ? 2 : 1);
    }

    /**
     * After the increment in applyResult the streak is at least 1, so this is true only at 4 and
     * 8. Those are the streaks where speedFor moves up a tier.
     */
    public static final boolean isBonusWave(int wave) {
        if (wave > 8) {
            return false;
        }
        if (wave % 4 == 0) {
            return true;
        }
        return false;
    }

}
