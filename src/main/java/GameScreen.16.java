import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Main game canvas: screen-state handlers, menu setup and drawing calls,
// the screen queue, the frame loop and the key mapping.
public final class GameScreen extends GameCanvas implements Runnable {
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static Random random = new Random();
    public static Image fontImage;
    public static Graphics fontGraphics;
    public static Image spriteSheet;
    public static Graphics spriteSheetGraphics;
    public static Graphics graphics;
    public static int[] intTable;
    public static int activeValue;
    public static byte[][] levelData;
    public static boolean optionFlag;
    public static Sprite[] sprites;
    public static byte[][] resourceData;
    public static String[] strings;
    public static int centerX;
    public static int centerY;
    public static boolean resultFlag;
    public static boolean toggleFlag;
    public static int gameMode;
    public static int lastStep;
    public static byte phase;
    public static boolean fireHeld;
    public static boolean fireRequested;
    public static int[] animPositions;
    public static int primaryState;
    public static int secondaryState;
    public static int[] dropSlots;
    public static int[] slotValues;
    public static int selectedIndex;
    public static int menuType;
    public static int menuTop;
    public static int menuItemCount;
    public static int menuAlign;
    public static int menuStep;
    public static int ballSpeed;
    public static long ballTimer;
    public static byte levelIndex;
    public static int hitCount;
    public static int missCount;
    public static int gameState;
    public static int comboCount;
    public static int listOffset;
    public static int animFrame;
    public static int bestScore;
    public static byte soundId;
    public static boolean paused2;
    public static boolean hasItemA;
    public static boolean hasItemB;
    public static boolean hasItemC;
    public static boolean paused3;
    public static int currentMessage;
    public static boolean animating2;
    public static boolean animating;
    public static short[] animOffsets;
    public static short[] animLengths;
    public static Player[] players;
    public static int currentPlayer;
    public static int queuedSound;
    public static int pausedSound;
    public static String statusText;
    public static int textIndex;
    public static byte completedFlag;
    public static long lastFrameTime;
    public static Graphics canvasGraphics;
    public static int flags;
    public static long frameStartTime;
    public static int frameTick;
    public static int currentLevelIndex;
    public static int lastInput;
    public static boolean popRequested;
    public static boolean needsInit;
    public static int[] levelTypes;
    public static int inputHold;
    public static int keyPressed;
    public static int inputReleased;
    public static int keyHeld;
    public static int keysReleasedMask;
    public static boolean needsRepaint;
    public static boolean redrawPending;
    public static int[] state2;
    public static boolean exitRequested;
    public static int shakeX;
    public static int shakeY;
    public static int repeatDelay;

    public static final void runOptionsScreen2(int mode) {
        if (mode == 0) {
            initMenu(6, 1, 0);
            addMenuItem(strings[39], 0, true);
            addMenuItem(strings[40], 1, true);
            int choice = 0;
            // The third entry's kind follows completedFlag: 0 gives 1, 1 gives 2, any other value
            // 0.
            if (completedFlag == 0) {
                choice = 1;
            } else if (completedFlag == 1) {
                choice = 2;
            }
            addMenuItemWithKind(strings[41], 2, choice);
            setSelection(0, 1);
            needsRepaint = true;
        }

        if (mode == 1) {
            if ((keyPressed & 0x20100) != 0) {
                moveSelectionDown();
                goToNextScreen(selectedIndex);
            } else if ((keyPressed & 0x4004) != 0) {
                moveSelectionUp();
                goToNextScreen(selectedIndex);
            } else if ((keyPressed & 0x41020) != 0) {
                // The third entry cannot be confirmed while completedFlag is 0. Confirming it at 1
                // moves completedFlag to 2; the chosen row is kept in phase for screen 62.
                if (completedFlag != 0 || selectedIndex != 2) {
                    phase = (byte) selectedIndex;
                    if (phase == 2 && completedFlag == 1)
                        completedFlag = 2;
                    pushScreen(62);
                    requestPopScreen();
                }
            } else if ((keyPressed & 0x2000) != 0) {
                pushScreen(2);
                requestPopScreen();
            }
            // Every update clears all key state, so one press acts at most once, and forces a
            // redraw.
            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keyHeld = 0;
            needsRepaint = true;
        }

        if (mode == 2 && needsRepaint) {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[16]);
            drawMenuList(canvasGraphics, sprites[1], 104, 124, 20);
            drawSelectionMarkers(canvasGraphics, true);
        }

        if (mode == 3) {
            clearMenu();
            state2 = null;
        }

    }

    /**
     * Passes -1 to setSelection only while the cursor rests on the third entry with completedFlag
     * 0, the case in which confirming is ignored.
     */
    public static final void goToNextScreen(int choice) {
        if (2 == choice && completedFlag == 0)
            setSelection(-1, 1);
        else
            setSelection(0, 1);
    }

    public static final void runLevelSelectScreen(int mode) {
        if (mode == 0) {
            initMenu(6, 1, 0);
            // Nine rows, strings[42] followed by 1-9; the confirmed row index goes to startLevel
            // together with lastStep + 5.
            for (int row = 0; row < 9; row++)
                addMenuItem(new StringBuffer().append(strings[42]).append(" ").append(row + 1).toString(), row, true);
            setSelection(0, 1);
            needsRepaint = true;
        }

        if (mode == 1) {
            if ((keyPressed & 0x20100) != 0) {
                moveSelectionDown();

            } else if ((keyPressed & 0x4004) != 0) {
                moveSelectionUp();

            } else if ((keyPressed & 0x41020) != 0) {
                startLevel(lastStep + 5, (byte) selectedIndex);

            } else if ((keyPressed & 0x2000) != 0) {
                pushScreen(62);
                requestPopScreen();
            }

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keyHeld = 0;
            needsRepaint = true;
        }

        if (mode == 2 && needsRepaint) {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[79 + lastStep]);
            drawMenuList(canvasGraphics, sprites[1], 104, 124, 20);
            drawSelectionMarkers(canvasGraphics, true);
        }

        if (mode == 3) {
            onLevelSelectClosed();
            clearMenu();
            state2 = null;
        }

    }

    public static final void runConfirmScreen(int mode) {
        if (mode == 0) {
            // state2[0] is 0 while asking and 1 once progress has been reset; the draw pass reads
            // it, so it must exist before mode 2.
            state2 = new int[1];
            initMenu(-1, 1, 0);
            addMenuItem(strings[32], 0, true);
            addMenuItem(strings[33], 1, true);
            // The cursor starts on row 1.
            selectedIndex = 1;
            setSelection(0, 1);
            needsRepaint = true;
        }

        if (mode == 1) {
            if (state2[0] == 0) {
                if ((keyPressed & 0x20100) != 0) {
                    moveSelectionDown();

                } else if ((keyPressed & 0x4004) != 0) {
                    moveSelectionUp();

                } else if ((keyPressed & 0x41020) != 0) {
                    // dropSlots gives the id of the selected row: 0 resets progress and shows
                    // strings[20], after which only confirm leaves; 1 leaves for screen 57.
                    switch (dropSlots[selectedIndex]) {
                        case 0:
                            resetProgress();
                            state2[0] = 1;
                            setSelection(0, -1);
                            break;
                        case 1:
                            pushScreen(57);
                            requestPopScreen();
                            break;
                    }
                } else if ((keyPressed & 0x2000) != 0) {
                    pushScreen(57);
                    requestPopScreen();
                }
            } else if ((keyPressed & 0x41020) != 0) {
                pushScreen(57);
                requestPopScreen();
            }

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keyHeld = 0;
            needsRepaint = true;
        }

        if (mode == 2 && needsRepaint) {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[17]);
            if (state2[0] == 0) {
                sprites[1].selectPalette(0);
                sprites[1].drawWrappedText(canvasGraphics, strings[19], 104, 70, 200, -1, -1, 17, 0, true);
                drawMenuList(canvasGraphics, sprites[1], 104, 150, 20);
            } else {
                sprites[1].selectPalette(0);
                sprites[1].drawWrappedText(canvasGraphics, strings[20], 104, 102, 200, -1, -1, 17, 0, true);
            }
            drawSelectionMarkers(canvasGraphics, true);
        }

        if (mode == 3)
            clearMenu();

    }

    public static final void runMenuScreen(int mode) {
        if (mode == 0) {
            state2 = new int[1];
            selectedIndex = 0;
            sprites[8].setAnimation(0, 3, true);
            sprites[8].setAnimation(1, 4, true);
            setSelection(-1, 1);
            needsRepaint = true;
        }

        if (mode == 1) {
            // Seven pages, 0-6, wrapping at both ends.
            if ((keyPressed & 0x8010) != 0) {
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = 6;

            } else if ((keyPressed & 0x10040) != 0) {
                selectedIndex++;
                if (selectedIndex >= 7)
                    selectedIndex = 0;
            }
            if ((keyPressed & 0x2000) != 0) {
                pushScreen(2);
                requestPopScreen();
            }

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keyHeld = 0;
        }

        // Drawn every frame regardless of needsRepaint, since the side animations advance here.
        // The page index picks frame 7 + index and strings 79 + index and 97 + index.
        if (mode == 2) {
            sprites[1].selectPalette(0);
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[13]);
            sprites[12].drawFrame(canvasGraphics, 7 + selectedIndex, 104, 96, 0, 0, 0);
            sprites[1].drawText(canvasGraphics, new StringBuffer().append("^1").append(strings[79 + selectedIndex]).toString(), 104, 128, 3);
            sprites[8].drawAnimation(canvasGraphics, 0, 20, 94, 0, 0, 0);
            sprites[8].updateAnimation(0, animating2);
            sprites[8].drawAnimation(canvasGraphics, 1, 188, 94, 0, 0, 0);
            sprites[8].updateAnimation(1, animating2);
            sprites[2].selectPalette(0);
            sprites[2].drawWrappedText(canvasGraphics, strings[97 + selectedIndex], 104, 168, 198, -1, -1, 3, 0, true);
            drawSelectionMarkers(canvasGraphics, true);
        }

        if (mode == 3)
            state2 = null;
    }

    public static final void runGameScreen(int mode) {
        if (mode == 0) {
            // Five slots of three ints each: current x, y, target x. Slots 0-2 sit on y 109 at x
            // 59, 103 and 147; slots 3 and 4 on y 128 at x 73 and 131. The off-screen x is 210 px
            // left of slots 0 and 3 and 210 px right of the others.
            animPositions = new int[15];

            for (int slot = 0; slot < 5; slot++) {
                if (slot < 3) {
                    animPositions[slot * 3 + 1] = 109;
                    animPositions[slot * 3 + 0] = 59 + slot * 44;
                    animPositions[slot * 3 + 2] = animPositions[slot * 3 + 0] + (slot < 1 ? -1 : 1) * 210;
                } else {
                    animPositions[slot * 3 + 1] = 128;
                    animPositions[slot * 3 + 0] = 73 + (slot - 3) * 58;
                    animPositions[slot * 3 + 2] = animPositions[slot * 3 + 0] + (slot == 3 ? -1 : 1) * 210;
                }

                // Slots below soundId start at home with the off-screen x as target, so one can
                // slide out when a slot is lost.
                if (slot < soundId || (soundId == 5 && fireHeld)) {
                    continue;
                }

                // slots past the current count start off-screen and slide in
                int tmp = animPositions[slot * 3 + 0];
                animPositions[slot * 3 + 0] = animPositions[slot * 3 + 2];
                animPositions[slot * 3 + 2] = tmp;
            }

            System.currentTimeMillis();
            sprites[0].setAnimation(0, 0, true);
            sprites[0].setAnimation(1, 1, true);
            sprites[0].setAnimation(2, 2, true);
            sprites[0].setAnimation(4, 4, true);
            sprites[0].setAnimation(3, 3, true);
            gameState = 0;

            if (animating) {
                playSound(6, 0);
                listOffset = 3000;
                ballTimer = System.currentTimeMillis();
                // Masking off the sign bit keeps the remainder non-negative, so the result is
                // always 0, 1 or 2.
                setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
            } else {
                setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, false, true);
            }
            // A hitCount of 12 starts the round in state 12 and resets hitCount to 0, since
            // gameState is still 0 here.
            if (hitCount == 12) {
                hitCount = gameState;
                gameState = 12;
            }
            setSelection(2, -1);
        }

        if (mode == 1) {


            switch (gameState) {
                case 0:
                    int flag = 0;
                    if (animating) {
                        // Subtracts the time since ballTimer on every frame; dropping below 0 ends
                        // the opening wait.
                        listOffset -= (int) (System.currentTimeMillis() - ballTimer);

                        if (listOffset < 0)
                            flag = 1;
                    } else if (sprites[16].isAnimationDone(6)) {
                        flag = 1;
                    }

                    // fireHeld leads to state 1, fireRequested to state 2, which also calls
                    // playSound(-1, 0); with neither set, state 3 starts the next round.
                    if (flag != 0) {
                        if (fireHeld) {
                            setSlotStates(3, 1, false, true);
                            gameState = 1;
                        } else if (fireRequested) {
                            setSlotStates(4, 2, false, true);
                            gameState = 2;
                            playSound(-1, 0);
                        } else {

                            if (!animating)
                                setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                            listOffset = 1000;
                            gameState = 3;
                        }
                        animating = false;
                    }

                    break;
                case 1:
                case 2:
                    if (sprites[16].isAnimationDone(6)) {
                        setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                        // State 1 plays sound 2 or 4 at random, state 2 sound 3 or 5.
                        playSound((gameState == 1 ? (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 2 : 4 : (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 3 : 5), 0);

                        animFrame = 0;
                        gameState = 13;

                        if (fireHeld) {
                            if (isFinalLevel()) {
                                currentMessage = 58;
                            } else {
                                currentMessage = 49 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                            }
                        } else if (fireRequested) {
                            if (soundId == 1) {
                                currentMessage = 59;
                            } else {
                                currentMessage = 52 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                            }
                        }
                    }

                    break;
                case 3:
                    animFrame = 0;
                    gameState = 4;
                    break;
                case 4:
                    // Post-increment: the wait lasts 33 frames before state 5.
                    if (animFrame++ >= 32) {
                        listOffset = 800;
                        gameState = 5;
                        sprites[0].setAnimation(5, 5, true);
                    }
                    break;
                case 5:
                    listOffset -= (int) (System.currentTimeMillis() - ballTimer);

                    if (listOffset < 0) {
                        ballSpeed = 0;
                        gameState = 6;
                    }
                    break;
                case 13:

                    // Waits 41 frames, or 81 on the final level, before acting on the result.
                    if (animFrame++ >= (isFinalLevel() ? 80 : 40)) {
                        if (isFinalLevel()) {
                            // Screen 0 is pushed before 62, so it runs next and 62 after it.
                            centerX = 1;
                            resultFlag = false;
                            centerY = levelIndex;
                            pushScreen(0);
                            pushScreen(62);
                            requestPopScreen();
                            break;
                        }

                        if (fireHeld) {
                            // At soundId 5 all slots are filled, so a further success advances
                            // levelIndex instead.
                            if (soundId < 5) {
                                soundId++;
                                // After the increment, slot soundId - 1 is the one sliding in, the
                                // same index state 14 moves. On a loss the decremented soundId is
                                // the leaving slot, as state 15 expects.
                                sprites[17].setAnimation(7 + soundId - 1, 3, true);
                                gameState = 14;
                            } else {
                                levelIndex++;
                                listOffset = 1000;
                                gameState = 3;
                            }
                        } else {
                            soundId--;
                            sprites[17].setAnimation(7 + soundId, 3, true);
                            gameState = 15;
                        }
                    }
                    break;
                case 14:
                case 15:
                    int slot = gameState == 14 ? soundId - 1 : soundId;
                    if (animPositions[slot * 3 + 0] != animPositions[slot * 3 + 2]) {
                        // Moves 6 px per frame; the 210 px offset is a multiple of 6 (35 frames),
                        // so the slot lands exactly on its target and the != test ends the slide.
                        animPositions[slot * 3 + 0] += (animPositions[slot * 3 + 0] > animPositions[slot * 3 + 2] ? -1 : 1) * 6;
                        break;
                    }
                    // Losing the last slot opens the retry prompt (state 16); input is cleared so
                    // the press that ended the round cannot answer it.
                    if (gameState == 15 && soundId == 0) {
                        gameState = 16;
                        animating2 = true;
                        initMenu(-1, 1, 0);
                        addMenuItem(strings[32], 0, true);
                        addMenuItem(strings[33], 1, true);
                        setSelection(0, -1);
                        inputHold = 0;
                        inputReleased = 0;
                        keyPressed = 0;
                        keyHeld = 0;
                        break;
                    }

                    if (fireHeld && (gameMode == 0 || gameMode == 1)) {
                        // gameMode 0 advances levelIndex by 3, gameMode 1 by 1, any other mode not
                        // at all.
                        levelIndex += gameMode == 0 ? 3 : 1;
                    }

                    setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                    listOffset = 1000;
                    gameState = 3;
                    break;
                case 16:
                    if ((keyPressed & 0x20100) != 0) {
                        moveSelectionDown();
                    } else if ((keyPressed & 0x4004) != 0) {
                        moveSelectionUp();
                    } else if ((keyPressed & 0x41020) != 0) {
                        // Row id 0 retries through startLevel: gameMode 0 replays phase, other
                        // modes levelIndex. Row id 1 pushes screen 0 and then 2.
                        switch (dropSlots[selectedIndex]) {
                            case 0:
                                if (gameMode == 0) {
                                    startLevel(bestScore, phase);
                                    break;
                                }
                                startLevel(bestScore, levelIndex);
                                break;
                            case 1:
                                centerX = 1;
                                resultFlag = false;
                                centerY = levelIndex;
                                pushScreen(0);
                                pushScreen(2);
                                requestPopScreen();
                                break;
                        }
                        animating2 = false;
                    }

                    inputHold = 0;
                    inputReleased = 0;
                    keyPressed = 0;
                    keyHeld = 0;
            }

            System.currentTimeMillis();
            updateGameState();
        }

        if (mode == 2) {
            // In state 17 the scene is repainted only when needsRepaint is set; renderScreen still
            // runs every frame.
            if (gameState != 17 || needsRepaint) {
                Graphics g = canvasGraphics;
                g.setColor(0x0D0438);
                g.fillRect(0, 0, 208, 204);
                g.setColor(0xFF78B0);
                // The lower band covers 127 px from y 77, down to the buffer bottom at 204.
                g.fillRect(0, 77, 208, 127);
                sprites[0].drawAnimation(g, 0, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(0, animating2);
                sprites[0].drawAnimation(g, 1, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(1, animating2);
                sprites[0].drawAnimation(g, 2, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(2, animating2);
                sprites[0].drawAnimation(g, 4, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(4, animating2);
				
                for (int slot = 0; slot < 5; slot++) {
                    // Mirror flag 1 while a slot moves right, so it faces the way it travels.
                    sprites[17].drawAnimation(g, 7 + slot, animPositions[slot * 3 + 0], animPositions[slot * 3 + 1], animPositions[slot * 3 + 0] < animPositions[slot * 3 + 2] ? 1 : 0, 0, 0);
                    sprites[17].updateAnimation(7 + slot, animating2);
                }

                sprites[16].drawAnimation(g, 6, 104, 154, 0, 0, 0);
                sprites[16].updateAnimation(6, animating2);
                g.setColor(0);
                // The black strip covers y 174-203 over the slots and sprites[16]; layer 3 of
                // sprites[0] is drawn after it and stays on top.
                g.fillRect(0, 174, 208, 30);
                sprites[0].drawAnimation(g, 3, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(3, animating2);
            }
            renderScreen(canvasGraphics);
        }

        if (mode == 3) {
            // Cleared on exit so the next round does not start with the previous result.
            fireHeld = false;
            fireRequested = false;
        }
    }

    /**
     * The first argument selects the animation of layer 6 in sprites[16]; the second goes to all
     * five slot layers 7-11 of sprites[17].
     */
    public static final void setSlotStates(int slot, int state, boolean animate, boolean flag) {
        sprites[16].setAnimation(6, slot, animate);
        for (int index = 0; index < 5; index++)
            sprites[17].setAnimation(7 + index, state, flag);
    }

    /**
     * Dispatches on the type at the head of the queue; -1 or any type not listed runs nothing.
     */
    public static final void runCurrentScreen(int mode) {
        if (levelTypes[currentLevelIndex] == 6) {
            runPhase2(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 5) {
            onPhase(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 7) {
            runStartScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 8) {
            handleState(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 9) {
            handleState2(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 10) {
            loadStage(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 11) {
            runPhase(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 0) {
            updateIntroScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 1) {
            updateSplashScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 2) {
            updateMainMenu(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 3) {
            updateMenuScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 4) {
            updateWaitScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 62) {
            runBattleTurn(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 72) {
            runItemMenu(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 52) {
            runTutorialPrompt(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 53) {
            runMessageScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 54) {
            runCreditsScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 55) {
            runOptionsScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 56) {
            runToggleScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 57) {
            runSoundScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 58) {
            runRosterScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 59) {
            runOptionsScreen2(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 60) {
            runLevelSelectScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 50) {
            runMenuScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 51) {
            runGameScreen(mode);
            return;
        }
        if (levelTypes[currentLevelIndex] == 63) {
            runConfirmScreen(mode);
            return;
        }
    }

    /**
     * Guarded by exitRequested, so repeated hide events pause only once. The playing sound is kept
     * in pausedSound before it is stopped so resumeGame can restart it, and input is cleared so
     * keys held when hidden do not act on return.
     */
    public static final void pauseGame() {
        if (exitRequested)
            return;
        exitRequested = true;
        if (gameState != 17) {
            lastFrameTime = System.currentTimeMillis();
        }
        flags |= 2;
        pausedSound = currentPlayer;
        stopCurrentSound();
        inputHold = 0;
        inputReleased = 0;
        keyPressed = 0;
        keyHeld = 0;
    }

    /**
     * On gameplay types 5-11 and 51 with primaryState or secondaryState at 2, the game switches to
     * state 17 and keeps the interrupted gameState in missCount. Types 55, 56 and 63 reopen with
     * the cursor on row 1.
     */
    public static final void resumeGame() {
        if (!exitRequested)
            return;
        exitRequested = false;
        flags &= ~2;
        redrawPending = true;
        needsRepaint = true;
        if (levelTypes[currentLevelIndex] >= 5 && levelTypes[currentLevelIndex] <= 11 || levelTypes[currentLevelIndex] == 51) {
            if (primaryState == 2 || secondaryState == 2) {
                setSelection(0, 1);
                queuedSound = pausedSound;
                setSelection(0, 1);
                paused2 = true;
                needsRepaint = true;
                repeatDelay = 10;
                missCount = gameState;
                gameState = 17;
                animating2 = true;
                paused2 = true;
            } else if (gameState == 17) {
                if (hasItemA || hasItemB || hasItemC) {
                    selectedIndex = 1;
                }
            } else if (gameState == 16 || gameState == 11) {
                selectedIndex = 0;
            }
        } else if (levelTypes[currentLevelIndex] == 55 || levelTypes[currentLevelIndex] == 56 || levelTypes[currentLevelIndex] == 63) {
            selectedIndex = 1;
        }
        // Only sounds 0 and 1 are restarted, after an 800 ms pause, with loop count -1, and never
        // on screen type 0. pausedSound returns to -1 either way.
        if (pausedSound == 0 || pausedSound == 1) {
            try {
                Thread.sleep(800L);
            } catch (Exception ex) {
            }
            if (levelTypes[currentLevelIndex] != 0) {
                playSound(pausedSound, -1);
            }
        }
        pausedSound = -1;
        inputHold = 0;
        inputReleased = 0;
        keyPressed = 0;
        keyHeld = 0;
    }

    // Appends a screen to the 8-entry circular screen queue.
    public static final boolean pushScreen(int screen) {
        // The queue holds at most seven screens: one of the eight entries always stays unused so a
        // full queue differs from the state currentLevelIndex == lastInput. A push into a full
        // queue is dropped and returns false.
        if ((lastInput + 1 & 7) == currentLevelIndex)
            return false;
        levelTypes[lastInput] = screen;
        lastInput = ++lastInput & 7;
        return true;
    }

    /**
     * This only flags the pop; renderFrame carries it out after the current screen's draw pass, so
     * callers push the next screen first and then request the pop.
     */
    public static final boolean requestPopScreen() {
        if (currentLevelIndex != lastInput) {
            popRequested = true;
            return true;
        }
        return false;
    }

    /**
     * Every screen handler takes a mode: 0 init, 1 update, 2 draw, 3 cleanup. Frames are skipped
     * while flags bit 2 is set; draw, pop handling and key-edge clearing happen only while bit 1
     * is set.
     */
    public final void renderFrame(Graphics gfx) {
        if ((flags & 2) != 0)
            return;
        canvasGraphics = gfx;
        // Input must be sampled before mode 1 so the handlers see this frame's keys.
        readInput();
        if (redrawPending) {
            redrawPending = false;
            needsRepaint = true;
        }
        if (needsInit) {
            runCurrentScreen(0);
            needsInit = false;
        }
        runCurrentScreen(1);
        if ((flags & 1) != 0) {
            runCurrentScreen(2);
            // Pop order: mode 3 cleanup of the old screen, then the head advances by one modulo 8,
            // and needsInit makes the next frame start the new screen with mode 0. The old entry
            // is left in levelTypes.
            if (popRequested) {
                runCurrentScreen(3);
                System.gc();
                popRequested = false;
                needsInit = true;
                if (currentLevelIndex != lastInput) {
                    currentLevelIndex = ++currentLevelIndex & 7;
                }
            }
            frameTick++;
            needsRepaint = false;
            clearKeyEdges();
            updateShake();
        } else {
            needsRepaint = false;
        }
    }

    public static final void setShake(int x, int y) {
        shakeX = x;
        shakeY = y;
    }

    // Shake offsets flip sign and shrink by one each frame until they reach zero.
    public static final void updateShake() {
        // For example, 4 becomes -3, 2, -1 and then 0.
        if (shakeX != 0)
            if (shakeX > 0)
                shakeX = -1 * (shakeX - 1);
            else
                shakeX = -1 * (shakeX + 1);
        if (shakeY != 0)
            if (shakeY > 0)
                shakeY = -1 * (shakeY - 1);
            else
                shakeY = -1 * (shakeY + 1);
    }

    /**
     * Key events stay enabled by super(false), so keyPressed, keyRepeated and keyReleased receive
     * them.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        backBuffer = Image.createImage(208, 204);
        backBufferGraphics = backBuffer.getGraphics();
        currentLevelIndex = 0;
        lastInput = 0;
        popRequested = false;
        needsInit = true;
        // Unused queue entries hold -1, which runCurrentScreen ignores.
        levelTypes = new int[8];
        for (int index = 0; index < 8; index++)
            levelTypes[index] = -1;
        System.currentTimeMillis();
        frameTick = 0;
        // centerX, resultFlag and centerY are set before screen 0 is pushed, as on the game-over
        // paths in runGameScreen.
        centerX = 0;
        resultFlag = false;
        centerY = levelIndex;
        // Screen 0 runs first; screen 1 follows once screen 0 requests a pop.
        pushScreen(0);
        pushScreen(1);
        loadConfig();
    }

    public final void run() {
        // Bit 1 of flags keeps the loop running; bit 2, set by pauseGame, suspends frames without
        // ending it.
        flags |= 1;
        while ((flags & 1) != 0) {
            frameStartTime = System.currentTimeMillis();
            if ((flags & 2) == 0) {
                try {
                    Graphics graphics = getGraphics();
                    renderFrame(backBufferGraphics);
                    // The 208x204 back buffer is drawn 2 px down, and the two fills black out rows
                    // 0-1 and 206-207. Anchor 20 is TOP | LEFT.
                    graphics.drawImage(backBuffer, 0, 2, 20);

                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 208, 2);
                    graphics.fillRect(0, 206, 208, 2);

                    flushGraphics();
                } catch (Throwable t) {
                    // A failure inside a frame is printed and the loop goes on with the next
                    // frame.
                    t.printStackTrace();
                }
            }
            try {
                // Busy-waits until 1000 / repeatDelay ms have passed since the frame began, e.g.
                // repeatDelay 10 gives 100 ms frames. The wait also ends if the clock moves
                // backwards.
                while (System.currentTimeMillis() - frameStartTime < 1000 / repeatDelay && System.currentTimeMillis() >= frameStartTime)
                    Thread.yield();
            } catch (Exception ex) {
            }
            // Clearing bit 1 ends the loop; the app is then destroyed below.
            if (Loader.quitRequest != null) {
                flags ^= 1;
                break;
            }
        }
        Display.getDisplay(GloftFABA.instance).setCurrent(null);
        GloftFABA.instance.destroyApp(true);
    }

    /**
     * Drawing happens in run through getGraphics and flushGraphics, so the system paint does
     * nothing.
     */
    public final void paint(Graphics gfx) {
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        // Frames run at 100 ms when the canvas is shown again.
        repeatDelay = 10;
        pauseGame();
    }

    /**
     * A new press replaces both masks rather than adding to them, so only the latest key counts as
     * pressed and held.
     */
    protected final void keyPressed(int keyCode) {
        int mask = mapKeyToMask(keyCode);
        inputHold = inputReleased = mask;
    }

    /**
     * Repeats add to the held mask but never to the press mask; codes -6 and -7 are not repeated
     * at all.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode == -6 || keyCode == -7)
            return;
        int mask = mapKeyToMask(keyCode);
        inputReleased |= mask;
    }

    protected final void keyReleased(int keyCode) {
        int mask = mapKeyToMask(keyCode);
        keysReleasedMask |= mask;
    }

    /**
     * Snapshot the event fields into keyHeld and keyPressed before applying releases, so a key
     * pressed and released within one frame still shows in keyPressed for that frame. Released
     * bits are then removed from the held set, and inputHold is rebuilt from what is still held.
     */
    private void readInput() {
        keyHeld = inputReleased;
        keyPressed = inputHold;
        if (keysReleasedMask != 0)
            inputHold = inputReleased &= ~keysReleasedMask;
        keysReleasedMask = 0;
    }

    /**
     * A press is reported for one frame only: once the handlers have seen it, inputHold is
     * cleared, unless a different key pressed in the meantime has replaced it.
     */
    private void clearKeyEdges() {
        if ((keyPressed & inputHold) != 0)
            inputHold = 0;
    }

    /**
     * Screens test combined masks: 0x20100 is codes ±2 or '8', 0x4004 is ±1 or '2', 0x41020 is ±5,
     * ±6 or '5', 0x2000 is ±7, 0x8010 is ±3 or '4', 0x10040 is ±4 or '6'. Unlisted codes map to 0
     * and have no effect.
     */
    protected final int mapKeyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
            case 7:
                return 8192;
            case -6:
            case 6:
                return 4096;
            case -5:
            case 5:
                return 262144;
            case -4:
            case 4:
                return 65536;
            case -3:
            case 3:
                return 32768;
            case -2:
            case 2:
                return 131072;
            case -1:
            case 1:
                return 16384;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }
}
