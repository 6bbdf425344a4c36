import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Random random = new Random();

    public static Image bufferImage;

    public static Graphics bufferGraphics;

    public static Image backgroundImage;

    public static Graphics backgroundGraphics;

    public static Image overlayImage;

    public static Graphics overlayGraphics;

    public static int[] colors;

    public static int menuSelection;

    public static byte[][] levelMap;

    public static boolean soundEnabled;

    public static int[] keyMap;

    public static byte[] saveData;

    public static int currentLevel;

    public static Sprite[] sprites;

    public static byte[][] tileSets;

    public static byte[][] frameData;

    public static String[] menuTexts;

    public static byte[][][] levels;

    public static int[][] spriteOffsets;

    public static int cameraX;

    public static int cameraY;

    public static boolean musicOn;

    public static boolean vibrationOn;

    public static boolean resourcesLoaded;

    public static int score;

    public static boolean gamePaused;

    public static boolean gameOver;

    public static int lives;

    public static int bestScore;

    public static int[] highScores;

    public static boolean pausedAfterClear;

    public static boolean pausedDuringPlay;

    public static byte levelIndex;

    public static int screenState;

    public static boolean animationPaused;

    public static Graphics gameGraphics;

    public static int frameCount;

    public static int keyState;

    public static boolean fullRedraw;

    // Game state; pellet records of 3 ints start at 44, beam records of 8 ints at 68,
    // actor records of 8 ints at 966 (the player is actor gameData[34]).
    public static int[] gameData;

    public static final void drawActors(Graphics g) {
        int rectX = 0;
        int rectY = 0;
        int rectWidth = 0;
        int rectHeight = 0;
        int k = 0;

        // Up to 12 beam records. Field 0 non-zero means active, field 1 is the direction (0 right,
        // 1 left, 2 down, 3 up), fields 3 and 5 are the head and end distances from centre x 104,
        // field 6 of -1 means only the head is drawn, and field 7 is the colour index.
        for(int i = 0; i < 12; ++i) {
            if(gameData[68 + i * 8 + 0] != 0) {
                int headX = 104;
                int endX = 104;
                int headY;
                int endY = headY = gameData[39];
                boolean hasBeam = gameData[68 + i * 8 + 6] != -1;
                if(gameData[68 + i * 8 + 1] == 0) {
                    // Rightward example: head 10 and end 50 give headX 114, endX 154 and an 18 px
                    // tall bar from x 114, 40 px wide, centred on headY by the -9.
                    headX = 104 + gameData[68 + i * 8 + 3];
                    if(hasBeam) {
                        endX = 104 + gameData[68 + i * 8 + 5];
                        rectX = headX;
                        rectY = headY - 9;
                        rectWidth = endX - headX;
                        rectHeight = 18;
                    }
                } else if(gameData[68 + i * 8 + 1] == 1) {
                    headX = 104 - gameData[68 + i * 8 + 3];
                    if(hasBeam) {
                        rectX = endX = 104 - gameData[68 + i * 8 + 5];
                        rectY = endY - 9;
                        rectWidth = headX - endX;
                        rectHeight = 18;
                    }
                } else if(gameData[68 + i * 8 + 1] == 2) {
                    headY += gameData[68 + i * 8 + 3];
                    if(hasBeam) {
                        endY += gameData[68 + i * 8 + 5];
                        // Vertical bars span x 95..113, the same 18 px centred on x 104.
                        rectX = 95;
                        rectY = headY;
                        rectWidth = 18;
                        rectHeight = endY - headY;
                    }
                } else if(gameData[68 + i * 8 + 1] == 3) {
                    headY -= gameData[68 + i * 8 + 3];
                    if(hasBeam) {
                        endY -= gameData[68 + i * 8 + 5];
                        rectX = 95;
                        rectY = endY;
                        rectWidth = 18;
                        rectHeight = headY - endY;
                    }
                }

                if(hasBeam) {
                    // While gameData[22] is 1, every beam alternates white and dark blue each
                    // frame; otherwise type 3 beams flash to colours[5 + colour] on even frames.
                    if(gameData[22] == 1 && frameCount % 2 == 0) {
                        gameGraphics.setColor(0xFFFFFF);
                    } else if(gameData[22] == 1) {
                        gameGraphics.setColor(0x1A1364);
                    } else if(gameData[68 + i * 8 + 0] == 3 && frameCount % 2 == 0) {
                        gameGraphics.setColor(colors[5 + gameData[68 + i * 8 + 7]]);
                    } else {
                        gameGraphics.setColor(colors[gameData[68 + i * 8 + 7]]);
                    }

                    // Bars whose left edge is at or past the 208 px screen width are not filled;
                    // the end frame and head are still drawn.
                    if(rectX < 208) {
                        gameGraphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                    }

                    if(gameData[22] == 1 && frameCount % 2 == 0) {
                        k = gameData[68 + i * 8 + 6] + 5;
                        sprites[14].drawFrame(gameGraphics, k, endX, endY, 0, 0, 0);
                    } else if(gameData[22] == 1) {
                        k = 48 + gameData[68 + i * 8 + 1];
                        sprites[14].drawFrame(gameGraphics, k, endX, endY, 0, 0, 0);
                    } else if(gameData[68 + i * 8 + 0] == 3 && frameCount % 2 == 0) {
                        k = gameData[68 + i * 8 + 6] + 5;
                        sprites[14].drawFrame(gameGraphics, k, endX, endY, 0, 0, 0);
                    } else {
                        k = gameData[68 + i * 8 + 6] + gameData[68 + i * 8 + 7];
                        sprites[14].drawFrame(gameGraphics, k, endX, endY, 0, 0, 0);
                    }
                }

                sprites[14].drawAnimation(gameGraphics, 12 + i, headX, headY, 0, 0, 0);
                sprites[14].updateAnimation(12 + i, animationPaused);
            }
        }
    }

    public static final boolean rollEvent(int event) {
        // A non-negative gameData[53] means an event is still pending (set to 15 below), so
        // nothing new is rolled until it drops below zero.
        if(gameData[53] >= 0) {
            return false;
        } else {
            // Masking the sign bit makes the value non-negative before % 101, giving 0..100;
            // values 0..29 pass, so 30 of 101 outcomes fire.
            if(0 + (random.nextInt() & Integer.MAX_VALUE) % 101 + 0 < 30) {
                byte b = 0;
                int v = 0;

                // Events 151 and 155 pick one of four variants from the frame counter, others one
                // of two; the variant is added to the event number.
                if(event == 151) {
                    b = (byte)(frameCount % 4);
                } else if(event == 155) {
                    b = (byte)(frameCount % 4);
                } else {
                    b = (byte)(frameCount % 2);
                }

                boolean flag = (byte)(frameCount % 2) != 0;
                gameData[52] = event + b;
                gameData[50] = flag ? 39 : 120;
                gameData[51] = flag ? 164 : 168;
                gameData[53] = 15;
                return true;
            } else {
                return false;
            }
        }
    }

    public static final boolean hasFlag(int flag) {
        return (gameData[46] & flag) != 0;
    }

    public static final void setFlag(int flag) {
        gameData[46] |= flag;
    }

    public static final void clearFlag(int flag) {
        gameData[46] &= ~flag;
    }

    public static final void handleCommand(int cmd) {
        if(cmd == 0) {
            // 1070 ints leave room for 13 actor records of 8 ints after offset 966 (966 + 13 * 8 =
            // 1070), so an actor index above 12 runs off the end.
            gameData = new int[1070];
            setupLevel(false);
            initTileMap(32, 33, levelMap, 4, gameData[3], gameData[4], gameData[1], gameData[2]);
            gameData[42] = -100;
            gameData[43] = -100;
            sprites[27].setAnimation(1, 35, false);
            playSound(8, -1);
            screenState = 7;
        }

        if(cmd == 1) {
            if(screenState == 9) {
                if(gameData[0] == 0) {
                    // State 0 only waits for the first direction key while the player sits in
                    // animation 25.
                    updatePlayer();
                } else if(gameData[0] == 1) {
                    spawnEnemy();
                    collectPellets();
                    updateEnemies();
                    checkPortals();
                    checkEnemyCollisions();
                    updatePlayer();
                    updateMovingHazard();
                    // all pellets eaten
                    if(gameData[11] == gameData[12]) {
                        // gameData[11] is the pellet total and gameData[12] the eaten count, so
                        // the round is cleared on the update that eats the last pellet.
                        gameData[0] = 2;
                        sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7], 32, true);
                    }
                } else if(gameData[0] == 2) {
                    endRound(true);
                } else if(gameData[0] == 3 && sprites[27].isAnimationDone(gameData[966 + gameData[34] * 8 + 7])) {
                    endRound(false);
                }
            }
            updateFrame();
        }

        if(cmd == 2) {
            // Screen state 17 keeps the last world frame unless a full redraw is requested; the
            // overlay is drawn every time.
            if(screenState != 17 || fullRedraw) {
                Graphics g = gameGraphics;
                int mapWidth = gameData[1] * gameData[3];
                // The extra 26 px is the HUD strip drawn at y 178..204, so the bottom map rows can
                // scroll clear of it.
                int mapHeight = gameData[2] * gameData[4] + 26;

                // keep the player centred on screen, clamped to the map edges
                int cameraLeft;
                // 104 and 102 are half of the 208x204 view. On a 400 px wide map, player x 350
                // gives 350 + 104 > 400, so cameraLeft = -(400 - 208) = -192 and the right map
                // edge meets the screen edge.
                if(gameData[966 + gameData[34] * 8 + 4] - 104 < 0) {
                    cameraLeft = 0;
                } else if(gameData[966 + gameData[34] * 8 + 4] + 104 > mapWidth) {
                    cameraLeft = -(mapWidth - 208);
                } else {
                    cameraLeft = -(gameData[966 + gameData[34] * 8 + 4] - 104);
                }
                // The margin gameData[31] is subtracted here and added back by the pellet and
                // effect draws below, so a map x lands on screen at x + cameraLeft.
                int offsetX = cameraLeft - gameData[31];

                int cameraTop;
                if(gameData[966 + gameData[34] * 8 + 5] - 102 < 0) {
                    cameraTop = 0;
                } else if(gameData[966 + gameData[34] * 8 + 5] + 102 > mapHeight) {
                    cameraTop = -(mapHeight - 204);
                } else {
                    cameraTop = -(gameData[966 + gameData[34] * 8 + 5] - 102);
                }
                int offsetY = cameraTop - gameData[32];

                g.setColor(0);
                g.fillRect(0, 0, 208, 204);
                drawMap(g, offsetX, offsetY);
                drawItems(g, offsetX, offsetY);
                drawPellets(g, offsetX, offsetY);
                drawCharacters(g, offsetX, offsetY);
                if(!sprites[27].isAnimationDone(1)) {
                    sprites[27].drawAnimation(gameGraphics, 1, gameData[31] + gameData[42] + offsetX, gameData[32] + gameData[43] + offsetY, 0, 0, 0);
                    sprites[27].updateAnimation(1, animationPaused);
                }

                g.setColor(0);
                g.fillRect(0, 178, 208, 26);
                sprites[28].drawFrame(g, 25, 24, 191, 0, 0, 0);
                sprites[1].selectStyle(2);
                sprites[1].drawString(gameGraphics, padNumber(gameData[12], 3), 83, 191, 10);
                sprites[1].selectStyle(1);
                sprites[1].drawString(gameGraphics, new StringBuffer().append("/").append(padNumber(gameData[11], 3)).toString(), 83, 191, 6);
                sprites[28].drawFrame(g, 26, 142, 191, 0, 0, 0);
                // One icon per unit of gameData[27], 12 px apart from x 165.
                for(int i = 0; i < gameData[27]; i++) {
                    sprites[28].drawFrame(g, 24, 165 + i * 12, 191, 0, 0, 0);
                }
            }
            drawOverlay(gameGraphics);
        }

        if(cmd == 8) {
            if(gameData[0] == 2) {
                // Records whether the pause came after a cleared round or mid-play.
                pausedAfterClear = true;
            } else {
                pausedDuringPlay = true;
            }
        }

        if(cmd == 3) {
            releaseImages();
            releaseSounds();
            gameData = null;
            levelMap = (byte[][]) null;
        }
    }

    public static final void loadLevel() {
        levelMap = levels[0 + levelIndex];
        gameData[1] = levelMap[0][0];
        gameData[2] = levelMap[0][1];
        gameData[3] = levelMap[0][2];
        gameData[4] = levelMap[0][3];
        // Shift binds looser than minus, so this is (208 - map width) / 2 rounded down: 10 columns
        // of 16 px give (208 - 160) >> 1 = 24. A map wider than the screen gives a negative
        // margin.
        gameData[31] = 208 - gameData[1] * gameData[3] >> 1;
        gameData[32] = 0;
    }

    public static final void drawMap(Graphics graphics, int x, int y) {
        drawTiles(graphics, x * -1 - gameData[31], y * -1 + gameData[32]);
        graphics.setClip(0, 0, 208, 204);
    }

    public static final void initPellets() {
        gameData[11] = 0;
        for(int row = 0; row < gameData[4]; row++) {
            for(int col = 0; col < gameData[3]; col++) {
                byte tile;
                // Each cell holding -1 in the row-major tile data after the 4 header bytes gets a
                // pellet at the cell centre: with 16 px cells, column 2, row 1 gives (40, 24). The
                // frame offset by cell index mod 4 staggers the pellet animations.
                if((tile = levelMap[0][4 + row * gameData[3] + col]) == -1) {
                    int frame = 0 + (row * gameData[3] + col) % 4;
                    int x = col * gameData[1] + (gameData[1] >> 1);
                    int y = row * gameData[2] + (gameData[2] >> 1);
                    if(!isExcludedCell(x, y)) {
                        sprites[28].setAnimation(8 + gameData[11], frame, true);
                        gameData[44 + gameData[11] * 3 + 0] = 0;
                        gameData[44 + gameData[11] * 3 + 1] = x;
                        gameData[44 + gameData[11] * 3 + 2] = y;
                        gameData[11]++;
                    }
                }
            }
        }
    }

    public static final void collectPellets() {
        for(int i = 0; i < gameData[11]; i++) {
            if(gameData[44 + i * 3 + 0] == 0) {
                // A Manhattan distance under 6 px counts as eaten. A pellet leaves state 0 at
                // once, so gameData[12] counts it only once; it turns to state 2 and stops being
                // drawn when its animation 4 ends.
                if(Math.abs(gameData[44 + i * 3 + 1] - gameData[966 + gameData[34] * 8 + 4])
                        + Math.abs(gameData[44 + i * 3 + 2] - gameData[966 + gameData[34] * 8 + 5]) < 6) {
                    sprites[28].setAnimation(8 + i, 4, false);
                    gameData[44 + i * 3 + 0] = 1;
                    gameData[12]++;
                }
            } else if(gameData[44 + i * 3 + 0] == 1 && sprites[28].isAnimationDone(8 + i)) {
                gameData[44 + i * 3 + 0] = 2;
            }
        }
    }

    public static final void drawPellets(Graphics graphics, int x, int y) {
        for(int i = 0; i < gameData[11]; i++) {
            if(gameData[44 + i * 3 + 0] != 2) {
                if(sprites[28].getAnimation(8 + i) == 4) {
                    sprites[28].drawAnimation(graphics, 8 + i, gameData[31] + gameData[44 + i * 3 + 1] + x,
                            gameData[32] + gameData[44 + i * 3 + 2] + y, 0, 0, 0);
                    sprites[28].updateAnimation(8 + i, animationPaused);
                } else {
                    graphics.setColor(16773632);
                    graphics.fillArc(gameData[31] + gameData[44 + i * 3 + 1] + x - 2,
                            gameData[32] + gameData[44 + i * 3 + 2] + y - 2, 4, 5, 0, 360);
                }
            }
        }
    }

    public static final void spawnEnemy() {
        int index;
        // The counter is decremented on every call; a spawn happens only on the call where it was
        // exactly 0 before the decrement and findActorIndex returns a non-negative index.
        if(gameData[17]-- == 0 && (index = findActorIndex(4)) >= 0) {
            int spawnPoint = (random.nextInt() & 0x7fffffff) % 2 + 0;
            gameData[966 + index * 8 + 4] = gameData[944 + spawnPoint * 3 + 1];
            gameData[966 + index * 8 + 5] = gameData[944 + spawnPoint * 3 + 2];
            gameData[966 + index * 8 + 1] = 3;
            int spriteSet = getGirlSpriteIndex(gameData[966 + index * 8 + 2]);
            sprites[spriteSet].setAnimation(gameData[966 + index * 8 + 7], 20, false);
            gameData[17] = gameData[15];
        }
    }

    public static final boolean isPlayerVulnerable(boolean checkAll) {
        // Vulnerable only after the invulnerability timer gameData[30] has run out, while playing,
        // and outside states 4, 7 (portal travel) and 8 (dying).
        if(gameData[30] <= 0 && gameData[0] == 1) {
            if(checkAll) {
                if(gameData[966 + gameData[34] * 8 + 1] != 4 && gameData[966 + gameData[34] * 8 + 1] != 7
                        && gameData[966 + gameData[34] * 8 + 1] != 8) {
                    return true;
                }
            } else if(gameData[966 + gameData[34] * 8 + 1] != 4 && gameData[966 + gameData[34] * 8 + 1] != 7
                    && gameData[966 + gameData[34] * 8 + 1] != 8 && gameData[966 + gameData[34] * 8 + 1] != 8) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final void updatePlayer() {
        // Counts down the invulnerability timer, which is set to 50 after a portal trip.
        gameData[30]--;
        gameData[10] = readKeyDirection(gameData[10]);
        int animation = sprites[27].getAnimation(gameData[966 + gameData[34] * 8 + 7]);
        boolean finished = sprites[27].isAnimationDone(gameData[966 + gameData[34] * 8 + 7]);
        if(gameData[966 + gameData[34] * 8 + 1] == 7) {
            // travelling through a portal
            if(animation == 33) {
                if(finished) {
                    // The jump to the destination portal happens when entry animation 33 ends;
                    // exit animation 34 then plays.
                    gameData[966 + gameData[34] * 8 + 4] = gameData[950 + gameData[40] * 2 + 0];
                    gameData[966 + gameData[34] * 8 + 5] = gameData[950 + gameData[40] * 2 + 1];
                    sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7], 34, false);
                    return;
                }
            } else if(animation == 34 && finished) {
                sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7], gameData[39], true);
                gameData[966 + gameData[34] * 8 + 1] = gameData[38];
                gameData[30] = 50;
                return;
            }
        } else if(gameData[966 + gameData[34] * 8 + 1] == 8) {
            if(finished) {
                loseLife();
                return;
            }
        } else {
            if(animation >= 0 && animation <= 19) {
                // States 3 and 5 double the step; a hazard in state 4 freezes the player.
                int speed = gameData[966 + gameData[34] * 8 + 1] != 3 && gameData[966 + gameData[34] * 8 + 1] != 5
                        ? gameData[966 + gameData[34] * 8 + 6]
                        : gameData[966 + gameData[34] * 8 + 6] << 1;
                if(gameData[18] == 4) {
                    speed = 0;
                }
                boolean centered;
                // Turns are taken only near a tile centre and only into an open direction; the
                // buffered key in gameData[10] is kept until usable, since readKeyDirection falls
                // back to it when no key is held.
                if(centered = isNearTileCenter(gameData[966 + gameData[34] * 8 + 4], gameData[966 + gameData[34] * 8 + 5], speed)) {
                    int directions = getAvailableDirections(gameData[966 + gameData[34] * 8 + 4] / gameData[1],
                            gameData[966 + gameData[34] * 8 + 5] / gameData[2], false, false);
                    if((gameData[10] & directions) != 0 && gameData[966 + gameData[34] * 8 + 3] != gameData[10]) {
                        gameData[966 + gameData[34] * 8 + 3] = gameData[10];
                        gameData[10] = 0;
                        snapActorToGrid(true, 0);
                        sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7],
                                frameFor(animation, gameData[966 + gameData[34] * 8 + 3]), true);
                    }
                }
                if(centered && isDirectionBlocked(gameData[966 + gameData[34] * 8 + 4] / gameData[1],
                        gameData[966 + gameData[34] * 8 + 5] / gameData[2], gameData[966 + gameData[34] * 8 + 3], false, false)) {
                    snapActorToGrid(true, 0);
                } else {
                    // Direction bits: 1 moves up (y decreases), 2 down, 4 left, anything else
                    // right.
                    if(gameData[966 + gameData[34] * 8 + 3] == 1) {
                        gameData[966 + gameData[34] * 8 + 5] -= speed;
                    } else if(gameData[966 + gameData[34] * 8 + 3] == 2) {
                        gameData[966 + gameData[34] * 8 + 5] += speed;
                    } else if(gameData[966 + gameData[34] * 8 + 3] == 4) {
                        gameData[966 + gameData[34] * 8 + 4] -= speed;
                    } else {
                        gameData[966 + gameData[34] * 8 + 4] += speed;
                    }
                    // wrap around the map edges
                    if(gameData[966 + gameData[34] * 8 + 4] < 0) {
                        gameData[966 + gameData[34] * 8 + 4] = gameData[1] * gameData[3] + gameData[966 + gameData[34] * 8 + 4];
                    } else if(gameData[966 + gameData[34] * 8 + 4] >= gameData[1] * gameData[3]) {
                        gameData[966 + gameData[34] * 8 + 4] = gameData[966 + gameData[34] * 8 + 4] - gameData[1] * gameData[3];
                    }
                    if(gameData[966 + gameData[34] * 8 + 5] < 0) {
                        gameData[966 + gameData[34] * 8 + 5] = gameData[2] * gameData[4] + gameData[966 + gameData[34] * 8 + 5];
                    } else if(gameData[966 + gameData[34] * 8 + 5] >= gameData[2] * gameData[4]) {
                        gameData[966 + gameData[34] * 8 + 5] = gameData[966 + gameData[34] * 8 + 5] - gameData[2] * gameData[4];
                    }
                }
            } else if(animation >= 28 && animation <= 31) {
                if(finished) {
                    // Animations 28..31 hand over to the matching row of four moving frames:
                    // animation 29 facing right (index 3) continues as 4 + 4 + 3 = 11.
                    sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7],
                            4 + (animation - 28) * 4 + directionIndex(gameData[966 + gameData[34] * 8 + 3]), true);
                }
            } else if(animation == 25) {
                if(gameData[10] != 0) {
                    gameData[966 + gameData[34] * 8 + 3] = gameData[10];
                    gameData[0] = 1;
                    sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7],
                            0 + directionIndex(gameData[966 + gameData[34] * 8 + 3]), true);
                    // Recursing once lets the player move on the same frame the first key is
                    // pressed; the new animation is in 0..3, so the nested call takes the movement
                    // branch and does not recurse again.
                    updatePlayer();
                }
            } else if(animation == 26 && finished) {
                sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7], 25, true);
            }
            // The timer gameData[13] pauses while a hazard is being destroyed and switches the
            // player to state 2 on the frame it reaches exactly 0.
            if(gameData[18] != 4) {
                gameData[13]--;
            }
            if(gameData[13] == 0) {
                gameData[966 + gameData[34] * 8 + 1] = 2;
                sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7],
                        0 + directionIndex(gameData[966 + gameData[34] * 8 + 3]), true);
            }
        }
    }

    public static final void updateMovingHazard() {
        if(gameData[26] == 0) {
            return;
        }
        if(gameData[18] == 0) {
            gameData[25]--;
            if(gameData[25] < 0) {
                gameData[18] = 1;
                // Picks a lane in 0..gameData[26]-1 from records of 2 ints at 958: field 0 of 0
                // means a horizontal lane, field 1 is the row or column it runs along. The hazard
                // starts 20 px outside the edge it enters from.
                int lane = (random.nextInt() & 0x7fffffff) % (gameData[26] - 1 - 0 + 1) + 0;
                if(gameData[958 + lane * 2 + 0] == 0) {
                    if((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
                        gameData[19] = 8;
                        gameData[20] = -20;
                    } else {
                        gameData[19] = 4;
                        gameData[20] = gameData[1] * gameData[3] + 20;
                    }
                    gameData[21] = (gameData[2] >> 1) + gameData[2] * gameData[958 + lane * 2 + 1];
                } else {
                    if((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
                        gameData[19] = 2;
                        gameData[21] = -20;
                    } else {
                        gameData[19] = 1;
                        gameData[21] = gameData[2] * gameData[4] + 20;
                    }
                    gameData[20] = (gameData[1] >> 1) + gameData[1] * gameData[958 + lane * 2 + 1];
                }
                sprites[28].setAnimation(2, 9 + directionIndex(gameData[19]), true);
                return;
            }
        } else if(gameData[18] == 1) {
            checkHazardCollision();
            boolean offScreen;
            if(gameData[19] == 1) {
                gameData[21] -= gameData[23];
                offScreen = gameData[21] < -20;
            } else if(gameData[19] == 2) {
                gameData[21] += gameData[23];
                offScreen = gameData[21] > gameData[2] * gameData[4] + 20;
            } else if(gameData[19] == 4) {
                gameData[20] -= gameData[23];
                offScreen = gameData[20] < -20;
            } else {
                gameData[20] += gameData[23];
                offScreen = gameData[20] > gameData[1] * gameData[3] + 20;
            }
            // Once 20 px past the far edge, the hazard waits gameData[24] frames before the next
            // run.
            if(offScreen) {
                gameData[18] = 0;
                gameData[25] = gameData[24];
                return;
            }
        } else if(gameData[18] == 4 && sprites[28].isAnimationDone(2)) {
            gameData[18] = 0;
            gameData[25] = gameData[24];
        }
    }

    public static final void checkHazardCollision() {
        if(hitsHazard(gameData[966 + gameData[34] * 8 + 4], gameData[966 + gameData[34] * 8 + 5])) {
            // In state 4 the player destroys the hazard instead of being hit.
            if(gameData[966 + gameData[34] * 8 + 1] == 4) {
                gameData[18] = 4;
                sprites[28].setAnimation(2, 18, false);
                return;
            }
            if(isPlayerVulnerable(false)) {
                gameData[966 + gameData[34] * 8 + 1] = 8;
                // The dying player faces the way the hazard travelled.
                gameData[966 + gameData[34] * 8 + 3] = gameData[19];
                sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7],
                        20 + directionIndex(gameData[966 + gameData[34] * 8 + 3]), false);
            }
        }
    }

    public static final boolean hitsHazard(int x, int y) {
        if(gameData[18] == 0) {
            return false;
        }
        int rangeX;
        int rangeY;
        // Horizontal runs use a wide, short box (|dx| < 16, |dy| < 9); vertical runs use a narrow,
        // tall one (|dx| < 7, |dy| < 13).
        if(gameData[19] != 1 && gameData[19] != 2) {
            rangeX = 16;
            rangeY = 9;
        } else {
            rangeX = 7;
            rangeY = 13;
        }
        return Math.abs(x - gameData[20]) < rangeX && Math.abs(y - gameData[21]) < rangeY;
    }

    public static final int frameFor(int baseFrame, int direction) {
        // Clearing the low two bits picks the row of four frames, then the direction selects
        // within it: base 6 facing right gives 4 + 3 = 7.
        return (baseFrame >> 2 << 2) + directionIndex(direction);
    }

    public static final int directionIndex(int direction) {
        // Directions other than the single bits 1, 2, 4 and 8 give -1.
        byte index = -1;

        if(direction == 1) {
            index = 0;
        } else if(direction == 2) {
            index = 1;
        } else if(direction == 4) {
            index = 2;
        } else if(direction == 8) {
            index = 3;
        }

        return index;
    }

    public static final int readKeyDirection(int fallback) {
        int result = fallback;

        // Each mask covers two key bits; when several are held, up wins over down, down over left,
        // left over right.
        if((keyState & 0x4004) != 0) {
            result = 1;
        } else if((keyState & 0x20100) != 0) {
            result = 2;
        } else if((keyState & 0x8010) != 0) {
            result = 4;
        } else if((keyState & 0x10040) != 0) {
            result = 8;
        }

        return result;
    }

    public static final void checkPortals() {
        boolean onPortal = false;
        int portal = 0;
        while(portal < 4) {
            if((gameData[37] & 1 << portal) == 0 || Math.abs(gameData[950 + portal * 2 + 0] - gameData[966 + gameData[34] * 8 + 4])
                    + Math.abs(gameData[950 + portal * 2 + 1] - gameData[966 + gameData[34] * 8 + 5]) >= 6) {
                portal++;
                continue;
            }
            onPortal = true;
            // gameData[41] latches once the player steps on a portal and clears only on a frame
            // spent off every portal, so arriving on the destination portal does not send the
            // player straight back.
            if(gameData[41] == 0) {
                // The state and animation saved here are restored when the exit animation 34 ends.
                gameData[38] = gameData[966 + gameData[34] * 8 + 1];
                gameData[39] = sprites[27].getAnimation(gameData[966 + gameData[34] * 8 + 7]);
                gameData[966 + gameData[34] * 8 + 1] = 7;
                sprites[27].setAnimation(gameData[966 + gameData[34] * 8 + 7], 33, false);
                // The entered portal's bit is removed from the active mask gameData[37]; the
                // destination is taken from the remaining bits and stored in gameData[40] for
                // updatePlayer to jump to.
                int otherPortals = gameData[37] & ~(1 << portal);
                gameData[40] = bitIndex((long) otherPortals);
                gameData[41] = 1;
            }
            break;
        }
        if(!onPortal) {
            gameData[41] = 0;
        }
    }
}
