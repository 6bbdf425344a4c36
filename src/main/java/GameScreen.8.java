import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Random random = new Random();
    public static Image spriteSheet;
    public static Graphics bufferGraphics;
    public static Image labelImage;
    public static Graphics labelGraphics;
    public static Image backImage;
    public static Graphics screenGraphics;
    public static int tempValue;
    public static int tempCount;
    public static byte[][] mapData;
    public static int lastLivesDrawn;
    public static boolean hudRedraw;
    public static int screenWidth;
    public static int screenHeight;
    public static Sprite[] sprites;
    public static byte[][] levelData;
    public static String[] strings;
    public static byte[][][] levelLayouts;
    public static int[][] positionTable;
    public static int auxCounter;
    public static int auxTimer;
    public static boolean actionPending;
    public static int gameMode;
    public static boolean modeFlag;
    public static int[] intTable;
    public static boolean resumeFlag;
    public static byte stateByte;
    public static boolean pauseRequested;
    public static boolean gameOverRequested;
    public static byte levelIndex;
    public static int state;
    public static int pendingState;
    public static boolean animating;
    public static int[] bestScores;
    public static Graphics canvasGraphics;
    public static boolean forceRedraw;
    // Object slots start at index 47, each attribute in a block of 50 entries.
    public static int[] state2;

    public static final void loadLevel(boolean isRestart) {
        if (!isRestart) {
            clearActors();
            for (int i = 0; i < 2; i++) {
                // Grid cells become pixel centres. Cell c with width w maps to w/2 + c*w, so w =
                // 16 and c = 3 gives 56.
                state2[944 + i * 3 + 1] = (state2[1] >> 1) + state2[1] * levelData[5][0 + i * 2 + 46 * levelIndex];
                state2[944 + i * 3 + 2] = (state2[2] >> 1) + state2[2] * levelData[5][0 + i * 2 + 1 + 46 * levelIndex];
                if (state2[944 + i * 3 + 1] < 0) {
                    state2[944 + i * 3 + 0] = 0;
                } else {
                    state2[944 + i * 3 + 0] = 1;
                }
            }
            state2[26] = 0;
            for (int i = 0; i < 4; i++) {
                state2[958 + i * 2 + 0] = levelData[5][4 + i * 2 + 46 * levelIndex];
                state2[958 + i * 2 + 1] = levelData[5][4 + i * 2 + 1 + 46 * levelIndex];
                // An entry of -1 marks an unused pair and is not counted in state2[26].
                if (state2[958 + i * 2 + 0] != -1) {
                    state2[26]++;
                }
            }
            for (int i = 0; i < 4; i++) {
                state2[950 + i * 2 + 0] = levelData[5][22 + i * 2 + 46 * levelIndex];
                if (state2[950 + i * 2 + 0] >= 0) {
                    // Each present entry sets its own bit in state2[37], so four entries use bits
                    // 0 to 3.
                    state2[37] |= 1 << i;
                    state2[950 + i * 2 + 1] = levelData[5][22 + i * 2 + 1 + 46 * levelIndex];
                    // (1 + 2c) * (w >> 1) is the same cell centre as above. For example, c = 3 and
                    // w = 16 gives 7 * 8 = 56.
                    state2[950 + i * 2 + 0] = (1 + 2 * state2[950 + i * 2 + 0]) * (state2[1] >> 1);
                    state2[950 + i * 2 + 1] = (1 + 2 * state2[950 + i * 2 + 1]) * (state2[2] >> 1);
                    sprites[28].setAnimation(4 + i, 17, true);
                }
            }
            state2[23] = levelData[5][12 + 46 * levelIndex];
            state2[24] = 10 * levelData[5][13 + 46 * levelIndex];
            for (int i = 0; i < 4; i++) {
                int slot = findActorIndex(0);
                state2[966 + slot * 8 + 2] = levelData[5][30 + i * 3 + 46 * levelIndex];
                if (state2[966 + slot * 8 + 2] != -1) {
                    state2[966 + slot * 8 + 0] = 3;
                    state2[966 + slot * 8 + 1] = 2;
                    state2[966 + i * 8 + 4] = (state2[1] >> 1) + state2[1] * levelData[5][30 + i * 3 + 1 + 46 * levelIndex];
                    state2[966 + i * 8 + 5] = (state2[2] >> 1) + state2[2] * levelData[5][30 + i * 3 + 2 + 46 * levelIndex];
                    state2[966 + slot * 8 + 7] = 308 + slot;
                    sprites[28].setAnimation(state2[966 + slot * 8 + 7], 5 + state2[966 + i * 8 + 2], true);
                }
            }
            // Masking with 0xff reads the signed byte as 0 to 255.
            state2[14] = levelData[5][415] & 0xff;
            state2[15] = levelData[5][416] & 0xff;
            state2[16] = levelData[5][417] & 0xff;
        }
        // This block and the player setup below run on both a fresh load and a restart. A restart
        // rebuilds only these actors and the player and keeps the rest of the level.
        for (int i = 0; i < 4; i++) {
            int slot = findActorIndex(0);
            state2[966 + slot * 8 + 2] = levelData[5][14 + i * 2 + 46 * levelIndex];
            if (state2[966 + slot * 8 + 2] != -1) {
                state2[966 + slot * 8 + 0] = 4;
                state2[966 + slot * 8 + 1] = 1;
                state2[966 + slot * 8 + 6] = levelData[5][14 + i * 2 + 1 + 46 * levelIndex];
                state2[966 + slot * 8 + 7] = 308 + slot;
            }
        }

        state2[35] = levelData[5][44 + 46 * levelIndex];
        state2[36] = levelData[5][45 + 46 * levelIndex];
        state2[34] = findActorIndex(0);
        state2[966 + state2[34] * 8 + 0] = 1;
        state2[966 + state2[34] * 8 + 1] = 2;
        state2[966 + state2[34] * 8 + 4] = (1 + 2 * state2[35]) * (state2[1] >> 1);
        state2[966 + state2[34] * 8 + 5] = (1 + 2 * state2[36]) * (state2[2] >> 1);
        state2[966 + state2[34] * 8 + 6] = levelData[5][414] & 0xff;
        state2[966 + state2[34] * 8 + 3] = 1;
        // Each actor's animation id is 308 plus its slot, and this id is shared by sprites[27] and
        // sprites[28].
        state2[966 + state2[34] * 8 + 7] = 308 + state2[34];
        state2[13] = -1;

        if (!isRestart) {
            placeItems();
        }

        sprites[27].setAnimation(state2[966 + state2[34] * 8 + 7], 25, true);
        state2[0] = 0;
        state2[10] = 0;
        state2[18] = 0;
        state2[17] = 0;
        state2[25] = 20;
        if (!isRestart) {
            // State2[27] is set only on a fresh load, so a restart keeps the count left by
            // handleTimer.
            state2[27] = 3;
        }
    }

    /**
     * Uses one of the counter's units and puts the player back on the start cell. When none are
     * left it sets state2[0] to 3 and leaves the player untouched.
     */
    public static final void handleTimer() {
        state2[27]--;
        if (state2[27] <= 0) {
            state2[0] = 3;
            return;
        }
        state2[30] = 50;
        state2[966 + state2[34] * 8 + 1] = 2;
        state2[966 + state2[34] * 8 + 4] = (1 + 2 * state2[35]) * (state2[1] >> 1);
        state2[966 + state2[34] * 8 + 5] = (1 + 2 * state2[36]) * (state2[2] >> 1);
        state2[966 + state2[34] * 8 + 3] = 1;
        state2[10] = 0;
        sprites[27].setAnimation(state2[966 + state2[34] * 8 + 7], 26, false);
    }

    // action 0 initialises, 1 updates, 2 paints, 3 releases the stage.
    public static final void updateStateAction(int action) {
        if (action == 0) {
            state2 = new int[447];
            state2[31] = 208;
            state2[30] = 4;
            lastLivesDrawn = -1;
            hudRedraw = false;
            if (backImage == null) {
                backImage = Image.createImage(screenWidth, screenHeight);
                screenGraphics = backImage.getGraphics();
                paintBackground(screenGraphics);
            }
            if (spriteSheet == null) {
                spriteSheet = Image.createImage(state2[31], state2[31]);
                bufferGraphics = spriteSheet.getGraphics();
            }
            if (labelImage == null) {
                labelImage = Image.createImage(120, 30);
                labelGraphics = labelImage.getGraphics();
                labelGraphics.setColor(0);
                labelGraphics.fillRect(0, 0, 120, 30);
                sprites[1].drawText(labelGraphics, new StringBuffer().append("~1").append(strings[173]).toString(), 60, 15, 120, -1, -1, 3, 0, true);
            }
            state2[35] = levelData[6][0 + 3 * levelIndex] & 0xff;
            initStage();
            state2[7] = 5;
            state2[5] = 0;
            // These values are stored shifted left 8 bits, as 8.8 fixed point.
            state2[26] = (levelData[6][1 + 3 * levelIndex] & 0xff) << 8;
            state2[27] = (levelData[6][2 + 3 * levelIndex] & 0xff) << 8;
            state2[3] = 1;
            sprites[35].setAnimation(4, 26, true);
            sprites[36].setAnimation(1, 0, true);
            sprites[36].setAnimation(2, 1, true);
            sprites[36].setAnimation(3, 2, true);
            state2[2] = 0;
            state2[1] = 0;
            state2[23] = 0;
            playSound(9, -1);
            pendingState = -1;
            state = 7;
        }
        if (action == 1) {
            if (state != 17) {
                if (state2[23] == 0) {
                    updatePlayer();
                    if (state == 9 || state == 8) {
                        state2[20] = -1;
                        state2[21] = -1;
                        for (int i = 0; i < state2[25]; i++) {
                            if (state2[47 + i + 0] == 0) {
                                // A slot wakes up once its x is within 50 pixels of the right edge
                                // of the 208-wide view.
                                if (state2[4] + state2[31] >= state2[47 + i + 200] - 50) {
                                    state2[47 + i + 0] = 1;
                                }
                            } else if (state2[47 + i + 0] == 1) {
                                updateUnit(i);
                                // Only active slots at or ahead of the player's x, state2[12],
                                // compete to be the nearest target.
                                if (state2[47 + i + 0] == 1 && state2[47 + i + 200] - state2[12] >= 0) {
                                    if (state2[20] == -1) {
                                        // On the first match the scan runs forward from i to the
                                        // first slot whose type is neither 13 nor 14. Types 13 and
                                        // 14 are never chosen as the target.
                                        int j = i;
                                        while (true) {
                                            if (j >= state2[25]) {
                                                break;
                                            }
                                            if (state2[47 + j + 50] != 13 && state2[47 + j + 50] != 14) {
                                                state2[20] = j;
                                                state2[21] = state2[47 + j + 200] - state2[12];
                                                break;
                                            }
                                            j++;
                                        }
                                    } else if (state2[47 + i + 200] - state2[12] < state2[21] && state2[47 + i + 50] != 13
                                            && state2[47 + i + 50] != 14) {
                                        state2[20] = i;
                                        state2[21] = state2[47 + i + 200] - state2[12];
                                    }
                                }
                            }
                            // A slot retires once it is 50 pixels behind the left edge and its
                            // block-100 value is no longer positive. In mode 2 the slot is
                            // refilled at once instead of ending the level.
                            if ((state2[47 + i + 0] == 1 || state2[47 + i + 0] == 2) && state2[47 + i + 200] <= state2[4] - 50
                                    && state2[47 + i + 100] <= 0) {
                                state2[47 + i + 0] = 3;
                                state2[24]++;
                                if (gameMode == 2) {
                                    respawnObject(i);
                                }
                            }
                        }
                        // The level ends only when every counted slot has retired and the phase in
                        // state2[6] is 1. State2[23] keeps this from firing twice.
                        if (gameMode != 2 && state2[23] == 0 && state2[24] >= state2[25] && state2[6] == 1) {
                            state2[23] = 1;
                            endLevel(true);
                            state2[3] = 1;
                            state2[5] = 0;
                        }
                    }
                    if (state2[3] == 0) {
                        // In follow mode the camera keeps the player state2[16] pixels from the
                        // left edge, which is 130 after initStage.
                        state2[4] = state2[12] - state2[16];
                    } else if (state2[3] == 1) {
                        // In scrolling mode the speed is 8.8 fixed point. For example, state2[5] =
                        // 384 moves 1 pixel per frame.
                        state2[4] += state2[5] >> 8;
                    }
                } else if (state2[7] > 0) {
                    moveCamera(state2[14] + state2[8], state2[15] + state2[9]);
                } else if (state2[6] == 13) {
                    for (int i = 2; i < state2[25]; i++) {
                        if (state2[47 + i + 50] == 7) {
                            state2[47 + i + 200] += state2[47 + i + 100];
                        }
                    }
                }
                // The current player position is saved as the previous position for the next
                // frame.
                state2[10] = state2[12];
                state2[11] = state2[13];
                // A nonzero value flips sign every frame, so it alternates around zero.
                if (state2[29] != 0) {
                    state2[29] = -state2[29];
                }
            }
            updateAnimations();
        }
        if (action == 2) {
            if (state != 17 || forceRedraw) {
                bufferGraphics.setClip(0, 0, state2[31], state2[31]);
                // The background is drawn twice, one screen width apart, so it wraps. For example,
                // camera 300 with width 208 gives scrollX 92, and the copies land at x -92 and
                // 116.
                int scrollX = state2[4] % screenWidth;
                // The buffer is square, so any part below the screen height gets a plain fill
                // instead of background.
                if (state2[31] > screenHeight) {
                    bufferGraphics.setColor(14604246);
                    bufferGraphics.fillRect(0, screenHeight, state2[31], state2[31] - screenHeight);
                }
                bufferGraphics.drawImage(backImage, 0 - scrollX, 0, 0);
                bufferGraphics.drawImage(backImage, 0 - scrollX + screenWidth, 0, 0);
                if (state2[6] != 3) {
                    // State2[30] is added to every y coordinate, so one value shifts the whole
                    // playfield vertically.
                    sprites[34].drawFrameAt(bufferGraphics, 70, state2[12] - state2[4], 160 + state2[30], 0, 0, 0);
                }
                for (int i = 0; i < 50; i++) {
                    if ((state2[47 + i + 0] == 1 || state2[47 + i + 0] == 2 || state2[47 + i + 0] == 4)
                            && (state2[47 + i + 50] == 3 || state2[47 + i + 50] == 4)) {
                        sprites[34].drawFrameAt(bufferGraphics, 70, state2[47 + i + 200] - state2[4], 160 + state2[30], 0, 0, 0);
                    }
                }
                // Slots with block-350 value 0 are drawn before the player and slots with value 1
                // after, so the block decides which side of the player a slot appears on.
                for (int i = 0; i < 50; i++) {
                    if ((state2[47 + i + 0] == 1 || state2[47 + i + 0] == 2 || state2[47 + i + 0] == 4) && state2[47 + i + 350] == 0) {
                        sprites[35].drawFrame(bufferGraphics, 5 + i, state2[47 + i + 200] - state2[4], state2[47 + i + 250] + state2[30], 0, 0, 0);
                        sprites[35].setAnimating(5 + i, animating);
                        if (state2[47 + i + 50] == 13) {
                            sprites[2].drawText(bufferGraphics, new StringBuffer().append(strings[174]).append(" 5").toString(),
                                    state2[47 + i + 200] - state2[4], state2[47 + i + 250] - 10 + state2[30], 208, -1, -1, 17, 0,
                                    true);
                        } else if (state2[47 + i + 50] == 14) {
                            sprites[2].drawText(bufferGraphics, new StringBuffer().append(strings[174]).append(" 5").toString(),
                                    state2[47 + i + 200] - state2[4], state2[47 + i + 250] - 32 + state2[30], 208, -1, -1, 17, 0,
                                    true);
                        }
                    }
                }
                sprites[34].drawFrame(bufferGraphics, 0, state2[12] - state2[4], state2[13] + state2[30], 0, 0, 0);
                sprites[34].setAnimating(0, animating);
                if (state2[6] == 5 && state == 9) {
                    sprites[34].drawFrameAt(bufferGraphics, 71, state2[12] - state2[4] - 20, state2[13] - 35 + state2[30], 0, 0, 0);
                    bufferGraphics.setColor(16711680);
                    // The bar grows up from the bottom of a 29-pixel frame. For example, 50 gives
                    // 29 * 50 / 100 = 14 pixels.
                    int barHeight = 29 * state2[22] / 100;
                    bufferGraphics.fillRect(state2[12] - state2[4] - 20, state2[13] - 35 + 29 - barHeight + state2[30], 4, barHeight);
                }
                for (int i = 0; i < 50; i++) {
                    if ((state2[47 + i + 0] == 1 || state2[47 + i + 0] == 2 || state2[47 + i + 0] == 4) && state2[47 + i + 350] == 1) {
                        sprites[35].drawFrame(bufferGraphics, 5 + i, state2[47 + i + 200] - state2[4], state2[47 + i + 250] + state2[30], 0, 0, 0);
                        sprites[35].setAnimating(5 + i, animating);
                    }
                }
                drawOverlay(canvasGraphics);
                if (state2[6] == 9 && state2[22] == 0) {
                    canvasGraphics.setColor(0);
                    // Transforms 5 and 6 rotate the 120x30 label by 90 and 270 degrees into the
                    // 30-wide vertical strip at x 89. Transforms 3 and 0 keep it horizontal,
                    // rotated 180 degrees or upright.
                    if (state2[1] != 2 && state2[1] != 0) {
                        int k = 0;
                        canvasGraphics.fillRect(89, 0, 30, 204);
                        if (state2[1] == 3) {
                            canvasGraphics.drawRegion(labelImage, 0, 0, 120, 30, 5, 89, 42, 0);
                        } else {
                            canvasGraphics.drawRegion(labelImage, 0, 0, 120, 30, 6, 89, 42, 0);
                        }
                    } else {
                        int k = 0;
                        canvasGraphics.fillRect(0, 87, 208, 30);
                        if (state2[1] == 2) {
                            canvasGraphics.drawRegion(labelImage, 0, 0, 120, 30, 3, 44, 87, 0);
                        } else {
                            canvasGraphics.drawRegion(labelImage, 0, 0, 120, 30, 0, 44, 87, 0);
                        }
                    }
                }
                canvasGraphics.setClip(0, 0, 208, 204);
                if (gameMode == 2) {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 190, 208, 14);
                    // In mode 2 the HUD shows distance as state2[4] / 10 against bestScores[1].
                    sprites[1].drawText(canvasGraphics,
                            new StringBuffer().append("~1").append(state2[4] / 10).append("~").append(0).append("M / ")
                            .append("~").append(2).append(bestScores[1]).append("~").append(0).append("M").toString(), 104, 198,
                            208, -1, -1, 3, 0, true);
                } else {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 190, 208, 14);
                    sprites[34].drawFrameAt(canvasGraphics, 72, 44, 204, 0, 0, 0);
                    sprites[34].drawFrameAt(canvasGraphics, 73, 176, 204, 0, 0, 0);
                    // The guard avoids dividing by zero. The marker moves across 137 pixels
                    // starting at x 47.
                    sprites[34].drawFrameAt(canvasGraphics, 74, 47 + (state2[37] > 0 ? (state2[4] - state2[36]) * 137 / state2[37] : 0), 204, 0, 0, 0);
                }
                // The top bar is cleared and the life icons redrawn whenever the count changes or
                // the state is not 9. Icons are spaced 15 pixels apart starting at x 10.
                if (lastLivesDrawn != state2[7] || 9 != state || hudRedraw) {
                    hudRedraw = true;
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, 208, 14);
                    lastLivesDrawn = state2[7];
                    for (int i = 0; i < state2[7]; i++) {
                        sprites[35].drawFrame(canvasGraphics, 4, 10 + i * 15, 3, 0, 0, 0);
                    }
                    sprites[35].setAnimating(4, animating);
                }
                if (state2[6] == 9 && state2[22] == 1) {
                    sprites[36].drawFrame(canvasGraphics, 3, 0, 0, 0, 0, 0);
                    sprites[36].setAnimating(3, animating);
                } else {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(112, 3, 28, 7);
                    canvasGraphics.fillRect(172, 3, 28, 7);
                }
                sprites[36].drawFrame(canvasGraphics, 1, 112, 3, 0, 0, 0);
                sprites[36].setAnimating(1, animating);
                sprites[36].drawFrame(canvasGraphics, 2, 172, 3, 0, 0, 0);
                sprites[36].setAnimating(2, animating);
            }
            finishPaint(canvasGraphics);
        }
        // A request with lives left asks for a pause, and one with none left asks for game over.
        if (action == 8) {
            if (state2[7] > 0) {
                pauseRequested = true;
            } else {
                gameOverRequested = true;
            }
        }
        if (action == 3) {
            releaseResources();
            // Nulling these images makes the next action 0 recreate them, because creation is
            // guarded by null checks.
            state2 = null;
            bufferGraphics = null;
            spriteSheet = null;
            labelGraphics = null;
            labelImage = null;
            backImage = null;
            screenGraphics = null;
        }
    }

    /**
     * In mode 2 the stage is 48 refilled slots. In other modes the slots come from levelLayouts[9
     * + levelIndex], skipping its first four columns.
     */
    public static final void initStage() {
        if (gameMode == 2) {
            state2[38] = -1;
            state2[39] = -1;
            state2[40] = 800;
            state2[41] = 20;
            state2[42] = 30;
            state2[43] = 0;
            state2[44] = 0;
            state2[46] = (levelData[6][30] & 0xff) * 10;
            state2[25] = 48;
            for (int i = 0; i < state2[25]; i++) {
                respawnObject(i + 2);
                // Refilled objects and state2[40] are pushed 5000 pixels right to match the start
                // x used by the layout branch.
                state2[47 + i + 2 + 200] += 5000;
            }
            state2[40] += 5000;
        } else {
            state2[25] = levelLayouts[9 + levelIndex][0].length - 4;
            int position = 5000;
            for (int i = 0; i < state2[25]; i++) {
                // Objects are laid out left to right from x 5000, and each layout gap widens the
                // spacing. For example, a gap of 3 adds (31) * 176 / 240 = 22 pixels, since
                // integer division drops the fraction.
                position += (levelLayouts[9 + levelIndex][1][i + 4] * 10 + 1) * 176 / 240;
                // In mode 1, types 13 and 14 start already retired and counted. This lets the
                // end-of-level check pass without them.
                if (gameMode == 1 && (levelLayouts[9 + levelIndex][0][i + 4] == 13 || levelLayouts[9 + levelIndex][0][i + 4] == 14)) {
                    state2[47 + i + 2 + 0] = 3;
                    state2[24]++;
                } else {
                    state2[47 + i + 2 + 0] = 0;
                }
                state2[47 + i + 2 + 50] = levelLayouts[9 + levelIndex][0][i + 4];
                state2[47 + i + 2 + 200] = position;
                // Layout heights are measured upward from the baseline, so y = 160 - height.
                state2[47 + i + 2 + 250] = 160 - levelLayouts[9 + levelIndex][2][i + 4];
                spawnZombie(state2[47 + i + 2 + 50], i + 2);
            }
            // The negated x of the last object is kept in state2[37].
            state2[37] = -position;
        }
        state2[47] = 2;
        state2[97] = 2;
        state2[247] = 130;
        state2[297] = 160;
        state2[8] = 0;
        state2[16] = state2[247];
        setPlayerPos(state2[247], state2[297]);
        state2[6] = 5;
        state2[19] = 0;
        sprites[34].setAnimation(0, 4, true);
        sprites[35].setAnimation(5, 5, true);
        // Slot 1 starts 300 pixels left of the origin on the same baseline as the player.
        state2[48] = 1;
        state2[98] = 11;
        state2[148] = state2[35] - 2;
        state2[248] = -300;
        state2[298] = 160;
        sprites[35].setAnimation(6, 14, true);
        // The count is raised by two only after the loop, because the loop counted only layout
        // objects.
        state2[25] += 2;
    }

    /**
     * Picks the animation of sprites[35] entry 5 + slot for an object type. Type 3 also sets the
     * slot's block-100 value to -10. Types 20 to 23, 30 and 31 share one animation, and any other
     * type leaves the animation unchanged.
     */
    public static final void spawnZombie(int type, int slot) {
        switch (type) {
            case 0:
                sprites[35].setAnimation(5 + slot, 0, true);
                return;
            case 1:
                sprites[35].setAnimation(5 + slot, 3, true);
                return;
            case 2:
                sprites[35].setAnimation(5 + slot, 4, true);
                return;
            case 3:
                state2[47 + slot + 100] = -10;
                sprites[35].setAnimation(5 + slot, 18, true);
                return;
            case 4:
                sprites[35].setAnimation(5 + slot, 7, true);
                return;
            case 5:
                sprites[35].setAnimation(5 + slot, 29, true);
                return;
            case 6:
                sprites[35].setAnimation(5 + slot, 30, true);
                return;
            case 7:
                sprites[35].setAnimation(5 + slot, 25, true);
                return;
            case 8:
                sprites[35].setAnimation(5 + slot, 35, true);
                return;
            case 9:
                sprites[35].setAnimation(5 + slot, 33, true);
                return;
            case 10:
                sprites[35].setAnimation(5 + slot, 37, true);
                return;
            case 11:
                sprites[35].setAnimation(5 + slot, 12, true);
                return;
            case 12:
                sprites[35].setAnimation(5 + slot, 1, true);
                return;
            case 13:
                sprites[35].setAnimation(5 + slot, 31, true);
                return;
            case 14:
                sprites[35].setAnimation(5 + slot, 32, true);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
            case 31:
                sprites[35].setAnimation(5 + slot, 39, true);
                return;
            default:
                break;
        }
    }
}
