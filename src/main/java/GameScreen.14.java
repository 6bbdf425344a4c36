import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable {
    public static Random random = new Random();
    public static Image spriteSheet;
    public static Graphics bufferGraphics;
    public static Image fontImage;
    public static Image backImage;
    public static Graphics screenGraphics;
    public static int[] lookupTable;
    public static int[] rowOffsets;
    public static int[] bitMasks;
    public static int count;
    public static int mode;
    public static int activeMenu;
    public static short[][] slotStates;
    public static int[] bonusSlots;
    public static byte[] byteBuffer;
    public static int frameCounter;
    public static Sprite[] sprites;
    public static byte[][] levelData;
    public static String[] strings;
    public static int centerX;
    public static int centerY;
    public static boolean gameOver;
    public static boolean paused;
    public static boolean drawn;
    public static int gameMode;
    public static boolean introDone;
    public static boolean cheatMode;
    public static int cheatStep;
    public static int lastStep;
    public static int[] dropSlots;
    public static String[] menuLabels;
    public static int selectedIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuBottom;
    public static int menuStep;
    public static int ballX;
    public static int ballY;
    public static byte savedCenterY;
    public static int state;
    public static byte soundId;
    public static boolean paused2;
    public static int currentMessage;
    public static boolean animating2;
    public static short[] shortTable;
    public static int gc;
    public static boolean soundEnabled;
    public static int backgroundColor;
    public static int[] bestScores;
    public static Graphics canvasGraphics;
    public static long elapsedMs;
    public static int frameTick;
    public static int inputHold;
    public static int keyPressed;
    public static int inputReleased;
    public static int keyHeld;
    public static boolean needsRepaint;
    public static int[] state2;
    static int loadCursor;

    public static final void updateUnits2() {
        // state2[1] holds the unit taking keys: -1 means none, -2 means one was just released. The
        // -2 lasts until the next call, so no unit can start a sequence in the same frame another
        // one ended.
        if (state2[1] == -2) {
            state2[1] = -1;
        }
        int allIdle = 1;
        for (int unit = 0; unit < 6; ++unit) {
            if (slotStates[unit][0] == -1) continue;
            allIdle = 0;
            // The unit named by state2[27] stays put while a pending attack (state2[28] > 0) is
            // set. Phase 5 units move 30 sideways and 15 up per frame, phase 6 units never move,
            // and the rest move state2[4] per frame in their direction.
            if (state2[28] <= 0 || unit != state2[27]) {
                if (slotStates[unit][0] == 5) {
                    short[] unitState = slotStates[unit];
                    int index = 5;
                    unitState[index] = (short)(unitState[index] + slotStates[unit][4] * 30);
                    int index2 = 6;
                    unitState[index2] = (short)(unitState[index2] - 15);
                } else if (slotStates[unit][0] != 6) {
                    short[] unitState = slotStates[unit];
                    int index = 5;
                    unitState[index] = (short)(unitState[index] + slotStates[unit][4] * state2[4]);
                }
            }
            if (sprites[44].isAnimationDone(12 + unit) && slotStates[unit][0] <= 4) {
                // When the body animation ends in phases up to 4, the unit returns to its looping
                // base frame, type * 5.
                GameScreen.setUnitFrame(unit, slotStates[unit][1] * 5, true);
            }
            if (slotStates[unit][0] == 0) {
                if (GameScreen.hasUnitEscaped(unit, true)) {
                    GameScreen.removeUnit(unit);
                    GameScreen.playUnitAction(unit, false);
                    if (!GameScreen.handleUnitCollision(unit)) {
                        slotStates[unit][0] = 4;
                    }
                    continue;
                }
                // A waiting unit starts only when its first code matches a pressed key, and only
                // while no unit is active or just released.
                if (state2[1] != -1 || (keyPressed & bonusSlots[slotStates[unit][8]]) == 0) continue;
                state2[1] = unit;
                slotStates[unit][0] = 1;
                // state2[2] is the index of the next code to type; this press consumed the first
                // one.
                state2[2] = 1;
                sprites[44].setAnimation(18 + unit * 7, 41 + slotStates[unit][8], false);
                // Type 2 units also start an animation on channel 2 or 5, chosen by
                // slotStates[unit][2].
                if (slotStates[state2[1]][1] != 2) continue;
                if (slotStates[state2[1]][2] == 1) {
                    sprites[43].setAnimation(2, 4, false);
                    continue;
                }
                sprites[43].setAnimation(5, 13, false);
                continue;
            }
            if (slotStates[unit][0] == 1) {
                // Finished code animations restart looped: typed slots use 46 + code, pending ones
                // 35 + code.
                for (int slot = 0; slot < 7; ++slot) {
                    int frameSlot;
                    if (slotStates[unit][8 + slot] == -1 || !sprites[44].isAnimationDone(frameSlot = 18 + unit * 7 + slot)) continue;
                    if (state2[2] > slot) {
                        sprites[44].setAnimation(frameSlot, 46 + slotStates[unit][8 + slot], true);
                        continue;
                    }
                    sprites[44].setAnimation(frameSlot, 35 + slotStates[unit][8 + slot], true);
                }
                if (GameScreen.hasUnitEscaped(unit, true)) {
                    GameScreen.removeUnit(unit);
                    GameScreen.playUnitAction(unit, false);
                    if (!GameScreen.handleUnitCollision(unit)) {
                        slotStates[unit][0] = 4;
                    }
                    continue;
                }
                // The expected key is the bonusSlots mask of the code at slot state2[2].
                if ((keyPressed & bonusSlots[slotStates[unit][8 + state2[2]]]) != 0) {
                    if (slotStates[unit][1] == 5 || slotStates[unit][1] == 4) {
                        GameScreen.setUnitFrame(unit, slotStates[unit][1] * 5, true);
                    }
                    sprites[44].setAnimation(18 + unit * 7 + state2[2], 41 + slotStates[unit][8 + state2[2]], false);
                    int index = 2;
                    state2[index] = state2[index] + 1;
                    if (slotStates[state2[1]][1] == 2) {
                        if (slotStates[state2[1]][2] == 1) {
                            sprites[43].setAnimation(2, 4, false);
                        } else {
                            sprites[43].setAnimation(5, 13, false);
                        }
                    }
                    // A sequence ends after 7 codes or at the first -1 code. With codes 3, 1, -1
                    // it completes on the second correct key.
                    if (state2[2] != 7 && slotStates[unit][8 + state2[2]] >= 0) continue;
                    state2[13] = GameScreen.state2[13] + GameScreen.state2[11];
                    // removeUnit runs last because it reads slotStates[unit][8] as a byteBuffer
                    // index and then overwrites every code with -1.
                    GameScreen.initSlotAnimation();
                    GameScreen.playUnitAction(unit, true);
                    GameScreen.removeUnit(unit);
                    slotStates[unit][0] = 2;
                    continue;
                }
                // Any key other than the expected one fails the sequence
                if ((keyPressed & ~0x3c00) == 0) continue;
                // Reached only when a key outside the 0x3c00 bits was pressed. Those bits alone,
                // or no key, leave the sequence as it is.
                sprites[44].setAnimation(18 + unit * 7 + state2[2], 51 + slotStates[unit][8 + state2[2]], false);
                GameScreen.playUnitAction(unit, false);
                slotStates[unit][0] = 3;
                continue;
            }
            if (slotStates[unit][0] == 3) {
                // Waits on the animation of the slot that failed, which is why state2[2] is reset
                // only afterwards.
                if (!sprites[44].isAnimationDone(18 + unit * 7 + state2[2])) continue;
                GameScreen.removeUnit(unit);
                state2[2] = 0;
                state2[1] = -2;
                slotStates[unit][0] = 4;
                continue;
            }
            if (slotStates[unit][0] == 2) {
                // Phases 2 and 4 test the tail, not the head, so the whole unit is off screen
                // before its slot is freed. A true collision result keeps the unit.
                if (!GameScreen.hasUnitEscaped(unit, false) || GameScreen.handleUnitCollision(unit)) continue;
                slotStates[unit][0] = -1;
                continue;
            }
            if (slotStates[unit][0] == 4) {
                if (!GameScreen.hasUnitEscaped(unit, false) || GameScreen.handleUnitCollision(unit)) continue;
                slotStates[unit][0] = -1;
                continue;
            }
            if (slotStates[unit][0] == 5) {
                // A phase 5 unit is freed only once state2[28] has gone negative.
                if (!GameScreen.hasUnitEscaped(unit, false) || state2[28] >= 0) continue;
                slotStates[unit][0] = -1;
                continue;
            }
            if (slotStates[unit][0] != 6 || !sprites[44].isAnimationDone(12 + unit)) continue;
            slotStates[unit][0] = -1;
        }
        // state2[13] is clamped to 100 only while state2[24] is still positive.
        if (state2[24] <= 0) {
            state2[0] = 2;
        } else if (state2[13] > 100) {
            state2[13] = 100;
        }
        // Outside game mode 2 the round ends once every slot is empty and state2[21] has reached
        // state2[22].
        if (gameMode != 2 && allIdle != 0 && state2[21] >= state2[22]) {
            state2[0] = 2;
        }
    }

    /**
     * Expects slotStates[unit][8] to still hold a code, since it indexes byteBuffer. Afterwards
     * all 7 code slots read -1, state2[10] counts the removal, and an active unit is marked
     * released (-2).
     */
    public static final void removeUnit(int unit) {
        GameScreen.byteBuffer[slotStates[unit][8]] = 0;
        for (int slot = 8; slot < 15; ++slot) {
            slotStates[unit][slot] = -1;
        }
        int index = 10;
        state2[index] = state2[index] + 1;
        if (state2[1] == unit) {
            state2[1] = -2;
        }
    }

    /**
     * With first true the head position (index 5) is tested; otherwise the tail is tested, which
     * is head minus direction times length. Example: head 220, direction 1, length 40 gives tail
     * 180, so only the head has passed 208.
     */
    public static final boolean hasUnitEscaped(int unit, boolean first) {
        boolean escaped = false;
        int position = slotStates[unit][5];
        if (!first) {
            position = slotStates[unit][5] - slotStates[unit][4] * slotStates[unit][7];
        }
        // In the y == 140 lane, escaping means reaching the target. Elsewhere it means leaving
        // either side or rising above 0.
        if (slotStates[unit][6] == 140) {
            if (GameScreen.isUnitAtTarget(unit)) {
                escaped = true;
            }
        } else if (slotStates[unit][4] == 1 && position > 208 || slotStates[unit][4] == -1 && position < 0 || slotStates[unit][6] < 0) {
            escaped = true;
        }
        return escaped;
    }

    public static final void drawBackground(Graphics graphics) {
        graphics.setColor(13156286);
        graphics.fillRect(0, 0, 208, 204);
        sprites[36].drawFrame(graphics, 6, state2[3], 0, 0, 0, 0);
        // The 402-pixel strip scrolls left. A second copy fills the gap once the first ends before
        // the right edge at 208. Example: offset -300 draws the copy at 102.
        if (state2[3] + 402 < 208) {
            sprites[36].drawFrame(graphics, 6, state2[3] + 402, 0, 0, 0, 0);
        }
        if (state2[20] > 0 && GameScreen.state != 17 && !animating2) {
            int index = 3;
            state2[index] = state2[index] - 2;
            // Wraps only after the strip is fully off screen, so the offset stays between -402 and
            // 0 after each step.
            if (state2[3] + 402 < 0) {
                int index2 = 3;
                state2[index2] = state2[index2] + 402;
            }
        }
    }

    public static final void drawStatus(Graphics graphics) {
        String string;
        if (GameScreen.gameMode == 2) {
            string = new StringBuffer().append("").append(GameScreen.state2[33]).append("~").append(0).append(" / ~").append(2).append("").append(bestScores[3]).toString();
            sprites[1].setFontStyle(1);
            sprites[1].drawString(graphics, string, 104, 207, 33);
            sprites[1].measureString(string);
            // measureString sets Sprite.lastStringWidth, which places the icon 10 pixels left of
            // the centred text.
            sprites[44].drawAnimation(graphics, 8, 104 - (Sprite.lastStringWidth >> 1) - 10, 197, 0, 0, 0);
            sprites[44].advanceAnimation(8, GameScreen.animating2);
        } else {
            sprites[43].drawFrame(graphics, 125, 40, 202, 0, 0, 0);
            // Example: state2[21] of 5 with state2[22] of 10 places the marker at 40 + 67 = 107.
            int seekX = 40 + state2[21] * 135 / state2[22];
            sprites[43].drawFrame(graphics, 126, seekX, 202, 0, 0, 0);
        }
    }

    public static final void drawHealthBar(Graphics graphics) {
        graphics.setColor(16711680);
        graphics.fillRect(67, 6, 71, 3);
        // Below 20 the bar alternates colour on every other frameTick.
        if (state2[24] < 20 && frameTick % 2 == 0) {
            graphics.setColor(16757760);
        } else {
            graphics.setColor(16773120);
        }
        // Fill width maps 0..100 onto 0..71 pixels; 50 gives 35.
        graphics.fillRect(67, 6, state2[24] * 71 / 100, 3);
        sprites[44].drawFrame(graphics, 32, 67, 6, 0, 0, 0);
        sprites[44].drawAnimation(graphics, 7, 67 + state2[24] * 71 / 100, 6, 0, 0, 0);
        sprites[44].advanceAnimation(7, GameScreen.animating2);
    }

    public static final void drawMessage(Graphics graphics) {
        if (state2[30] > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(state2[31], 18, 48, 21);
            sprites[44].drawFrame(graphics, 120, state2[31], 18, 0, 0, 0);
            sprites[2].drawTextBox(graphics, GameScreen.strings[state2[29]], state2[31] + 24, 18, 48, -1, -1, 17, 0, true);
        }
    }

    public static final void drawUnit(Graphics graphics, int unit, int frame, boolean direction) {
        // The body is drawn at its midpoint, half the length behind the head. Code slots follow
        // every 16 pixels behind the head.
        sprites[44].drawAnimation(graphics, 12 + unit, slotStates[unit][5] - slotStates[unit][4] * slotStates[unit][7] / 2, slotStates[unit][6], direction ? 1 : 0, 0, 0);
        sprites[44].advanceAnimation(12 + unit, animating2);
        for (int slot = 0; slot < 7; ++slot) {
            if (slotStates[unit][8 + slot] < 0) continue;
            sprites[44].drawAnimation(graphics, 18 + unit * 7 + slot, slotStates[unit][5] - slotStates[unit][4] * slot * 16, frame, 0, 0, 0);
            sprites[44].advanceAnimation(18 + unit * 7 + slot, animating2);
        }
    }

    public static final int getUnitSpriteIndex(int unit, boolean first) {
        short unitType;
        switch (unitType = slotStates[unit][1]) {
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                if (first) {
                    return 2;
                }
                return 3;
            }
            case 4: 
            case 5: {
                if (first) {
                    return 3;
                }
                return 2;
            }
        }
        return -1;
    }

    public static final void setUnitFrame(int unit, int frame, boolean loop) {
        slotStates[unit][3] = (short)frame;
        sprites[44].setAnimation(12 + unit, frame, loop);
    }

    public static final boolean playUnitSound(int unit, int variant, boolean hit) {
        if (slotStates[unit][2] == 1) {
            sprites[43].setAnimation(0, 0 + variant, hit);
            if (variant >= 5) {
                // A variant of 5 or more zeroes state2[20], which stops the background scroll in
                // drawBackground.
                state2[20] = 0;
                sprites[43].setAnimation(2, 18, true);
            }
        } else {
            sprites[43].setAnimation(3, 9 + variant, hit);
            if (variant >= 5) {
                state2[20] = 0;
                sprites[43].setAnimation(5, 18, true);
            }
        }
        return true;
    }

    public static final void playUnitAction(int unit, boolean hit) {
        if (hit) {
            int index = 33;
            // state2[33] counts hits; drawStatus shows it in mode 2.
            state2[index] = state2[index] + 1;
            int spriteIndex = GameScreen.getUnitSpriteIndex(unit, true);
            // Frames come in blocks of 5 per unit type: base + 0 idle, + 1 hit, + 2 miss.
            GameScreen.setUnitFrame(unit, slotStates[unit][1] * 5 + 1, true);
            if (slotStates[unit][2] == 1) {
                sprites[43].setAnimation(1, 24 + state2[14], false);
                sprites[43].setAnimation(2, 0 + spriteIndex, false);
            } else {
                sprites[43].setAnimation(4, 39 + state2[15], false);
                sprites[43].setAnimation(5, 9 + spriteIndex, false);
            }
        } else {
            // Misses subtract state2[12] from state2[13]; completed sequences add state2[11] in
            // updateUnits2.
            int index = 13;
            state2[index] = state2[index] - state2[12];
            int spriteIndex = GameScreen.getUnitSpriteIndex(unit, false);
            int frame = GameScreen.slotStates[unit][1] * 5 + 2;
            GameScreen.setUnitFrame(unit, frame, slotStates[unit][1] == 5 || slotStates[unit][1] == 4);
            if (GameScreen.slotStates[unit][2] == 1) {
                sprites[43].setAnimation(1, 29 + GameScreen.state2[14], false);
                sprites[43].setAnimation(2, 0 + spriteIndex, false);
            } else {
                sprites[43].setAnimation(4, 44 + GameScreen.state2[15], false);
                sprites[43].setAnimation(5, 9 + spriteIndex, false);
            }
        }
    }

    /**
     * Only types 4 and 5 react, and only on reaching the target. Returns true when the unit was
     * taken over here, so callers skip their own phase change.
     */
    public static final boolean handleUnitCollision(int unit) {
        short unitType;
        if ((unitType = slotStates[unit][1]) == 5) {
            if (GameScreen.isUnitAtTarget(unit)) {
                if (slotStates[unit][0] == 2) {
                    slotStates[unit][0] = 5;
                    // Recentres on 104 using the old direction before flipping it. Direction 1 and
                    // length 40 give head 84, and after the flip the tail is at 124.
                    slotStates[unit][5] = (short)(104 - slotStates[unit][4] * slotStates[unit][7] / 2);
                    setUnitFrame(unit, 28, true);
                    playUnitSound(unit, 5, false);
                    short[] unitState = slotStates[unit];
                    int index = 4;
                    unitState[index] = (short)(unitState[index] * -1);
                    // Holds this unit still until state2[28] is changed.
                    GameScreen.setPendingAttack(unit, 5);
                } else {
                    // Any other phase becomes a one-shot phase 6 animation, which updateUnits2
                    // frees when it ends.
                    slotStates[unit][0] = 6;
                    slotStates[unit][5] = (short)(104 + slotStates[unit][4] * slotStates[unit][7] / 2);
                    GameScreen.setUnitFrame(unit, 29, false);
                    GameScreen.playUnitSound(unit, 6, false);
                }
                return true;
            }
        } else if (unitType == 4 && GameScreen.isUnitAtTarget(unit)) {
            if (slotStates[unit][0] == 2) {
                slotStates[unit][0] = 5;
                slotStates[unit][5] = (short)(104 - slotStates[unit][4] * slotStates[unit][7] / 2);
                GameScreen.setUnitFrame(unit, 23, true);
                GameScreen.playUnitSound(unit, 5, false);
                short[] unitState = slotStates[unit];
                int index = 4;
                unitState[index] = (short)(unitState[index] * -1);
                GameScreen.setPendingAttack(unit, 5);
            } else {
                slotStates[unit][0] = 6;
                slotStates[unit][5] = (short)(104 + slotStates[unit][4] * slotStates[unit][7] / 2);
                GameScreen.setUnitFrame(unit, 24, false);
                GameScreen.playUnitSound(unit, 7, false);
            }
            return true;
        }
        return false;
    }

    public static final boolean isUnitAtTarget(int unit) {
        if (slotStates[unit][6] != 140) {
            return false;
        }
        int entry = sprites[44].getFrameIndex(12 + unit);
        // The two frameBounds[4 * entry] terms cancel, leaving half of frameBounds[4 * entry + 2].
        int halfWidth = (GameScreen.sprites[44].frameBounds[4 * entry + 2] + GameScreen.sprites[44].frameBounds[4 * entry + 0] - GameScreen.sprites[44].frameBounds[4 * entry + 0]) / 2;
        // The limits 83 and 125 lie symmetric about the centre 104. The body centre, plus or minus
        // half the frame width, is checked against them.
        if (slotStates[unit][4] == 1 && slotStates[unit][5] - slotStates[unit][7] / 2 + halfWidth > 83 || slotStates[unit][4] == -1 && slotStates[unit][5] + slotStates[unit][7] / 2 - halfWidth < 125) {
            return true;
        }
        return false;
    }

    public static final void setPendingAttack(int attacker, int type) {
        GameScreen.state2[27] = attacker;
        GameScreen.state2[28] = type;
    }

    /**
     * Each level takes 10 consecutive bytes of levelData[9], selected by state2[32]; & 255 reads
     * them as 0..255.
     */
    public static final void loadLevelParams() {
        GameScreen.state2[4] = levelData[9][9 + 10 * state2[32]] & 255;
        GameScreen.state2[5] = levelData[9][0 + 10 * state2[32]] & 255;
        GameScreen.state2[6] = GameScreen.state2[5] / 3;
        GameScreen.state2[11] = levelData[9][2 + 10 * state2[32]] & 255;
        GameScreen.state2[12] = levelData[9][1 + 10 * state2[32]] & 255;
        GameScreen.state2[17] = levelData[9][3 + 10 * state2[32]] & 255;
        GameScreen.state2[16] = levelData[9][4 + 10 * state2[32]] & 255;
        GameScreen.state2[18] = levelData[9][5 + 10 * state2[32]] & 255;
        GameScreen.state2[19] = levelData[9][6 + 10 * state2[32]] & 255;
        // state2[22] divides the progress bar position in drawStatus, so this byte must not be
        // zero.
        GameScreen.state2[22] = levelData[9][7 + 10 * state2[32]] & 255;
        GameScreen.state2[25] = levelData[9][8 + 10 * state2[32]] & 255;
    }

    /**
     * Phase 0 sets up, 1 updates, 2 draws and 3 cleans up; the other screen handlers follow the
     * same scheme.
     */
    public static final void updateIntroScreen(int state) {
        String title;
        String subtitle;
        if (state == 0) {
            GameScreen.setSelection(-1, -1);
            frameCounter = 0;
            loadCursor = 0;
            // state2 is dropped before loading; updateMainMenu allocates its own.
            GameScreen.state2 = null;
            System.gc();
        }
        if (state == 1) {
            if (paused) {
                if (GameScreen.loadStep()) {
                    GameScreen.loadPlayers();
                    GameScreen.requestPopScreen();
                }
                drawn = false;
            } else if (frameCounter < 30) {
                int n = 0;
                boolean loaded = GameScreen.loadStep();
                if (centerX == 0 && loaded) {
                    frameCounter = 30;
                } else {
                    ++frameCounter;
                }
            } else {
                GameScreen.loadPlayers();
                GameScreen.requestPopScreen();
            }
        }
        if (state == 2) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            if (drawn && centerX != 0) {
                title = null;
                subtitle = null;
                if (gameOver) {
                    if (GameScreen.gameMode == 0) {
                        title = GameScreen.strings[6];
                        subtitle = GameScreen.strings[79 + GameScreen.lastStep];
                    } else if (GameScreen.gameMode == 1) {
                        title = GameScreen.strings[8];
                        subtitle = GameScreen.strings[79 + lastStep];
                    } else {
                        title = GameScreen.strings[9];
                        subtitle = GameScreen.strings[79 + GameScreen.lastStep];
                    }
                } else {
                    title = GameScreen.strings[71];
                    subtitle = GameScreen.strings[72];
                }
                if (sprites[1] != null) {
                    sprites[1].setFontStyle(2);
                }
                int fillWidth = 0;
                if (sprites[1] != null) {
                    sprites[1].drawString(canvasGraphics, title, 104, 82, 3);
                }
                // Black bars slide away to reveal the title, then the subtitle
                if (frameCounter <= 15) {
                    fillWidth = 0;
                    canvasGraphics.setColor(0);
                    // Example: frameCounter 5 starts the bar at 80 plus half the title width, and
                    // the bar is 128 pixels wide.
                    canvasGraphics.fillRect(16 * frameCounter + (Sprite.lastStringWidth >> 1), 67, 208 - 16 * frameCounter, 30);
                } else {
                    GameScreen.sprites[1].setFontStyle(1);
                    GameScreen.sprites[1].drawString(canvasGraphics, subtitle, 104, 122, 3);
                    // frameCounter 16 gives 204, 28 gives 12, and 29 or 30 leave nothing to cover.
                    fillWidth = -20 + 16 * (30 - frameCounter);
                    GameScreen.canvasGraphics.setColor(0);
                    if (fillWidth > 0) {
                        canvasGraphics.fillRect(0, 107, fillWidth, 30);
                    }
                }
                if (sprites[1] != null) {
                    sprites[1].setFontStyle(0);
                }
                if (gameOver) {
                    sprites[2].drawTextBox(canvasGraphics, strings[97 + GameScreen.lastStep], 104, 166, 198, -1, -1, 3, 0, true);
                }
            }
            drawn = true;
        }
        if (state == 3) {
            System.gc();
            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keyHeld = 0;
        }
    }

    public static final void updateSplashScreen(int state) {
        if (state == 0) {
            elapsedMs = System.currentTimeMillis();
            sprites[45].setAnimation(0, 0, false);
        }
        if (state == 1) {
            if (sprites[45].isAnimationDone(0)) {
                centerX = 1;
                gameOver = false;
                centerY = savedCenterY;
                GameScreen.pushScreen(0);
                GameScreen.pushScreen(4);
                GameScreen.pushScreen(55);
                GameScreen.pushScreen(3);
                GameScreen.pushScreen(2);
                GameScreen.requestPopScreen();
            }
        }
        if (state == 2) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            sprites[45].drawAnimation(canvasGraphics, 0, 104, 102, 0, 0, 0);
            sprites[45].advanceAnimation(0, animating2);
        }
        if (state == 3) {
            loadTexts();
            initSaveData();
            loadProgress();
            Loader.release();
        }
    }

    public static final void updateMenuScreen(int state) {
        if (state == 0) {
            GameScreen.setupScrollText(strings[70], 208, 184, 0, backgroundColor);
            GameScreen.setSelection(-1, 3);
        }
        if (state == 1 && ((keyPressed & 8192) != 0 || GameScreen.scrollBy(2))) {
            GameScreen.requestPopScreen();
            // Cleared so the next screen does not see the key that closed this one.
            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keyHeld = 0;
        }
        if (state == 2) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            // Clip to the scroll area, then restore the full screen for the markers.
            canvasGraphics.setClip(0, 10, 208, 184);
            GameScreen.drawScrollText(canvasGraphics, 104, 10, backgroundColor);
            canvasGraphics.setClip(0, 0, 208, 204);
            GameScreen.drawSelectionMarkers(canvasGraphics, false);
        }
        if (state == 3) {
            GameScreen.runGc();
        }
    }

    public static final void updateWaitScreen(int state) {
        if (state == 0) {
            elapsedMs = System.currentTimeMillis();
            // Raised here and lowered in phase 3; the two changes must stay paired.
            GameScreen.sprites[2].lineSpacing = GameScreen.sprites[2].lineSpacing + 1;
            setSelection(-1, -1);
        }
        if (state == 1) {
            if (System.currentTimeMillis() - elapsedMs > 2000L) {
                GameScreen.requestPopScreen();
            }
            // Input is dropped every frame, so keys neither skip this two-second screen nor carry
            // past it.
            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keyHeld = 0;
        }
        if (state == 2) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            sprites[5].drawFrame(canvasGraphics, 0, 104, 70, 0, 0, 0);
            sprites[2].drawTextBox(canvasGraphics, GameScreen.strings[43], 104, 148, 188, -1, -1, 3, 0, true);
        }
        if (state == 3) {
            GameScreen.sprites[2].lineSpacing = GameScreen.sprites[2].lineSpacing - 1;
        }
    }

    public static final void updateMainMenu(int state) {
        if (state == 0) {
            // Here state2 holds the menu layout: [0] is 0 while sliding in and 1 when ready; [1]
            // and [2] are x positions.
            state2 = new int[3];
            GameScreen.initMenu(3, 1, 0);
            GameScreen.addMenuItem(GameScreen.strings[6], 59, true);
            if (GameScreen.isThirdModeUnlocked() || cheatMode) {
                GameScreen.addMenuItem(GameScreen.strings[9], 72, true);
            }
            if (GameScreen.cheatPlayable() || cheatMode) {
                GameScreen.addMenuItem(GameScreen.strings[8], 71, true);
            }
            if (Loader.featureEnabled) {
                GameScreen.addMenuItemWithKind(GameScreen.strings[12], 52, 3);
                GameScreen.sprites[12].setAnimation(396, 6, true);
            }
            GameScreen.addMenuItem(GameScreen.strings[11], 57, true);
            GameScreen.addMenuItem(GameScreen.strings[10], 58, true);
            GameScreen.addMenuItem(GameScreen.strings[13], 50, true);
            GameScreen.addMenuItem(GameScreen.strings[14], 54, true);
            GameScreen.addMenuItem(GameScreen.strings[15], 56, true);
            if (introDone) {
                state2[0] = 0;
                state2[1] = 64;
                state2[2] = 0;
            } else {
                state2[0] = 1;
                state2[1] = 104;
                state2[2] = 132;
            }
            GameScreen.playSound(0, -1);
            GameScreen.sprites[7].setAnimation(2, 4, true);
            GameScreen.setSelection(introDone ? -1 : 0, -1);
            GameScreen.needsRepaint = true;
        }
        if (state == 1) {
            if (introDone) {
                if ((keyPressed & -1) != 0) {
                    introDone = false;
                }
            } else if (state2[0] == 0) {
                int index = 1;
                state2[index] = state2[index] + 5;
                int index2 = 2;
                state2[index2] = state2[index2] + 16;
                // Starting at 64 in steps of 5, [1] lands on 104 after 8 frames, while [2] moves
                // 128 pixels.
                if (state2[1] >= 104) {
                    state2[1] = 104;
                    state2[0] = 1;
                    GameScreen.setSelection(0, -1);
                }
            } else {
                // A fixed six-key sequence toggles cheat mode
                if ((keyPressed & 8) != 0 && cheatStep == 0 || (keyPressed & 128) != 0 && cheatStep == 1 || (keyPressed & 4) != 0 && cheatStep == 2 || (keyPressed & 8) != 0 && cheatStep == 3 || (keyPressed & 128) != 0 && cheatStep == 4 || (keyPressed & 4) != 0 && cheatStep == 5) {
                    ++cheatStep;
                    if (cheatStep == 6) {
                        cheatMode = !cheatMode;
                        GameScreen.pushScreen(2);
                        GameScreen.requestPopScreen();
                        cheatStep = 0;
                    }
                } else if ((keyPressed & -1) != 0) {
                    // Any other key restarts the sequence from the first step.
                    cheatStep = 0;
                }
                if ((keyPressed & 131328) != 0) {
                    GameScreen.moveSelectionDown();
                } else if ((keyPressed & 16388) != 0) {
                    GameScreen.moveSelectionUp();
                } else if ((keyPressed & 266272) != 0) {
                    GameScreen.playSound(7, 0);
                    if (GameScreen.dropSlots[selectedIndex] == 59) {
                        gameMode = 0;
                    } else if (GameScreen.dropSlots[selectedIndex] == 71) {
                        gameMode = 1;
                        // After 71 is chosen once, this entry pushes 62 instead.
                        dropSlots[selectedIndex] = 62;
                    } else if (GameScreen.dropSlots[selectedIndex] == 72) {
                        gameMode = 2;
                    }
                    GameScreen.pushScreen(GameScreen.dropSlots[selectedIndex]);
                    GameScreen.requestPopScreen();
                }
            }
            // Input is cleared on every update so each press is handled once.
            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keyHeld = 0;
            GameScreen.needsRepaint = true;
        }
        if (state == 2 && GameScreen.needsRepaint) {
            GameScreen.drawBackdropBands(canvasGraphics);
            sprites[7].drawFrame(canvasGraphics, 0, 104, 15, 0, 0, 0);
            sprites[7].drawFrame(canvasGraphics, 1, state2[1], 90, 0, 0, 0);
            if (soundEnabled) {
                sprites[9].drawFrame(canvasGraphics, 3, 0, 0, 0, 0, 0);
                sprites[7].drawAnimation(canvasGraphics, 2, 20, 5, 0, 0, 0);
                sprites[7].advanceAnimation(2, animating2);
                sprites[2].drawTextBox(canvasGraphics, GameScreen.strings[69], 104, 5, 208, -1, -1, 3, 0, true);
            }
            if (introDone || state2[0] == 0) {
                sprites[6].drawFrame(canvasGraphics, 0, state2[2], 0, 0, 0, 0);
            }
            if (introDone) {
                sprites[6].drawFrame(canvasGraphics, 1, 104, 200, 0, 0, 0);
            }
            if (introDone && frameTick % 10 < 5) {
                sprites[1].drawTextBox(canvasGraphics, GameScreen.strings[44], 104, 153, 208, -1, -1, 3, 0, true);
            }
            if (state2[0] == 1) {
                GameScreen.drawMenuList(canvasGraphics, GameScreen.sprites[1], 104, 157, 22);
            }
            if (GameScreen.cheatMode) {
                sprites[1].drawString(canvasGraphics, "CHEAT MODE", 5, 47, 20);
            }
            GameScreen.drawSelectionMarkers(canvasGraphics, true);
        }
        if (state == 3) {
            GameScreen.state2 = null;
            GameScreen.clearMenu();
        }
    }

}
