import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static Random random = new Random();

    public static Image spriteSheet;
    public static Graphics graphics;
    public static Image backImage;
    public static int mode;
    public static byte[][] mapData;
    public static boolean paused3;
    public static int screenWidth;
    public static int screenHeight;
    public static Sprite[] sprites;
    public static int gameMode;
    public static boolean introDone;
    public static boolean cheatMode;
    public static byte phase;
    public static int state;
    public static int comboCount;
    public static int keyPressed;
    // Shared game state; per-unit values live at 47 + unit + a multiple of 50
    public static int[] state2;

    /**
     * Handles one unit's contact with the player according to its kind at +50. Slots used: +0
     * status, +100/+150 x/y speed in pixels, +200/+250 x/y, +300 speed threshold, +350 flag.
     * Status 3 ends the unit and is counted in state2[24].
     */
    public static final void updateUnit(int unit)
    {
        int kind;
        switch (kind = state2[47 + unit + 50])
        {
            case 0:
            case 12:
                // The state check stops a hit from restarting state 4 every frame while the player
                // is already in it. hitsPlayer still runs first.
                if (hitsPlayer(unit) &&
                        state2[6] != 4)
                {
                    state2[47 + unit + 0] = 2;
                    state2[9] = 0;
                    state2[6] = 4;
                    sprites[34].setAnimation(0, 19, false);
                    if (kind == 12)
                        sprites[35].setAnimation(5 + unit, 2, true);
                    // If state2[19] names a status-1 kind-4 unit, that unit gets its boost and
                    // threshold back. The > 0 test also skips unit 0.
                    if (state2[19] > 0 && state2[47 + state2[19] + 0] == 1 &&
                            state2[47 + state2[19] + 50] == 4)
                    {
                        int slot = 0;
                        // Gives the unit the player's boosted speed in pixels. + binds before >>,
                        // so this is (state2[5] + 563) >> 8; e.g. state2[5] 1024 gives 1587 >> 8 =
                        // 6. Unit speeds are whole pixels per frame, while player speeds are 8.8
                        // fixed point.
                        state2[47 + state2[19] + 100] = (state2[5] + 563 >> 8);
                        // Rounds the unit's offset from state2[4] up to the next step of a
                        // 23-pixel grid that starts at 20. Example: offset 100 gives 20 + (80 / 23
                        // + 1) * 23 = 112.
                        state2[47 + state2[19] + 300] = 20 + ((state2[47 + state2[19] + 200] -
                                state2[4] - 20) / 23 + 1) * 23;
                    }
                }
                break;
            case 1:
                if (hitsPlayer(unit))
                {
                    state2[47 + unit + 0] = 2;
                    state2[6] = 3;
                    state2[8] = 0;
                    state2[9] = 0;
                    setPlayerPos(state2[47 + unit + 200], state2[47 + unit + 250]);
                    sprites[34].setAnimation(0, 18, false);
                }
                break;
            case 2:
            case 11:
                if (hitsPlayer(unit))
                {
                    state2[47 + unit + 0] = 2;
                    state2[8] = 0;
                    setPlayerPos(state2[47 + unit + 200], state2[47 + unit + 250]);
                    state2[6] = 5;
                    state2[19] = unit;
                    state2[22] = 50;
                    sprites[34].setAnimation(0, 4, true);
                    if (kind == 2)
                    {
                        sprites[35].setAnimation(5 + unit, 5, true);
                    } else
                    {
                        sprites[35].setAnimation(5 + unit, 15, true);
                    }
                }
                break;
            case 3:
                if (sprites[35].getAnimation(5 + unit) == 18)
                {
                    if (hitsPlayer(unit))
                    {
                        if (state2[6] == 7)
                        {
                            state2[47 + unit + 100] = 0;
                            sprites[35].setAnimation(5 + unit, 21, false);
                        } else
                        {
                            state2[8] = 0;
                            state2[19] = unit;
                            state2[6] = 8;
                            state2[47 + unit + 100] = 0;
                            state2[47 + unit + 200] = state2[12];
                            state2[47 + unit + 350] = 1;
                            state2[47 + unit + 0] = 2;
                            sprites[34].setAnimation(0, 8, false);
                            sprites[35].setAnimation(5 + unit, 22, true);
                        }
                    } else if (unit > 0 && state2[47 + unit + 200] - state2[47 + unit - 1 + 200] > 0 &&
                            state2[47 + unit + 200] - state2[47 + unit - 1 + 200] < 40)
                    {
                        state2[47 + unit + 150] = -12;
                        sprites[35].setAnimation(5 + unit, 20, false);
                    }
                } else if (sprites[35].getAnimation(5 + unit) == 21)
                {
                    // When the animation finishes, the first pass launches the unit at (45, -15).
                    // Later passes wait until x is past state2[4] + state2[31] + 50, then clear
                    // the unit and set status 3.
                    if (sprites[35].isAnimationFinished(5 + unit))
                        if (state2[47 + unit + 100] == 0)
                        {
                            state2[47 + unit + 100] = 45;
                            state2[47 + unit + 150] = -15;
                        } else if (state2[47 + unit + 200] > state2[4] + state2[31] + 50)
                        {
                            // stateAlias and stateAlias2 are state2 itself, so these four writes
                            // zero this unit's position and speeds.
                            int[] stateAlias = state2;
                            state2[47 + unit + 250] = 0;
                            stateAlias[47 + unit + 200] = 0;
                            int[] stateAlias2 = state2;
                            state2[47 + unit + 150] = 0;
                            stateAlias2[47 + unit + 100] = 0;
                            state2[47 + unit + 0] = 3;
                            state2[24]++;
                            if (gameMode == 2)
                                spawnPiece(unit);
                        }
                } else if (sprites[35].getAnimation(5 + unit) == 20)
                {
                    // Adds 5 a frame to the downward speed. y is clamped at 160 before the
                    // position update at the end of updateUnit, so the unit rests exactly there.
                    state2[47 + unit + 150] += 5;
                    if (state2[47 + unit + 250] + state2[47 + unit + 150] > 160)
                    {
                        state2[47 + unit + 150] = 0;
                        state2[47 + unit + 250] = 160;
                        sprites[35].setAnimation(5 + unit, 18, true);
                    }
                }
                break;
            case 4:
                // The boosted speed holds only until the unit's offset from state2[4] passes the
                // threshold in +300. After that it drops back to state2[5] >> 8.
                if (state2[47 + unit + 100] > state2[5] >> 8 &&
                        state2[47 + unit + 200] - state2[4] > state2[47 + unit + 300])
                    state2[47 + unit + 100] = state2[5] >> 8;
                if (sprites[35].getAnimation(5 + unit) == 7)
                {
                    if (state2[47 + unit + 200] - state2[12] < 80)
                        sprites[35].setAnimation(5 + unit, 8, false);
                } else if (sprites[35].getAnimation(5 + unit) == 8)
                {
                    // Pins the unit at offset 20 and sends the player at state2[5] + 563 toward
                    // offset 89. The unit's own speed becomes the base speed in pixels.
                    if (state2[47 + unit + 200] < state2[4] + 20)
                    {
                        state2[22] = 0;
                        state2[19] = unit;
                        state2[8] = state2[5] + 563;
                        state2[18] = 1;
                        state2[17] = 89;
                        state2[3] = 1;
                        state2[47 + unit + 200] = state2[4] + 20;
                        state2[47 + unit + 100] = state2[5] >> 8;
                        sprites[35].setAnimation(5 + unit, 9, true);
                    }
                } else if (sprites[35].getAnimation(5 + unit) == 9)
                {
                    if (state2[6] == 3)
                    {
                        state2[19] = -1;
                        state2[47 + unit + 0] = 2;
                        state2[47 + unit + 100] = 0;
                        sprites[35].setAnimation(5 + unit, 7, true);
                    } else
                    {
                        // Hops over the first unit with status 1 or 2 that is 1 to 39 pixels
                        // ahead. state2[25] bounds the scan.
                        for (int other = 0; other < state2[25]; other++)
                            if ((state2[47 + other + 0] == 1 || state2[47 + other + 0] == 2) &&
                                    state2[47 + other + 200] - state2[47 + unit + 200] > 0 &&
                                    state2[47 + other + 200] - state2[47 + unit + 200] < 40)
                            {
                                state2[47 + unit + 150] = -20;
                                sprites[35].setAnimation(5 + unit, 11, false);
                                break;
                            }
                        // If x plus this frame's speed reaches the player while the player is in
                        // state 1, the player is caught.
                        if (state2[47 + unit + 200] + state2[47 + unit + 100] >= state2[12] &&
                                state2[6] == 1)
                        {
                            state2[8] = 0;
                            state2[19] = unit;
                            state2[6] = 6;
                            state2[47 + unit + 100] = 0;
                            state2[47 + unit + 150] = 0;
                            state2[47 + unit + 200] = state2[12];
                            state2[47 + unit + 350] = 1;
                            state2[47 + unit + 0] = 2;
                            state2[16] = 58;
                            state2[3] = 0;
                            sprites[34].setAnimation(0, 11, false);
                            sprites[35].setAnimation(5 + unit, 10, true);
                        }
                    }
                } else if (sprites[35].getAnimation(5 + unit) == 11)
                {
                    state2[47 + unit + 150] += 5;
                    if (state2[47 + unit + 250] + state2[47 + unit + 150] > 160)
                    {
                        state2[22]++;
                        state2[47 + unit + 150] = 0;
                        state2[47 + unit + 250] = 160;
                        // After 6 landings the unit lets go, and the player heads back to offset
                        // 58 at state2[5] - 563.
                        if (state2[22] >= 6)
                        {
                            state2[19] = -1;
                            state2[8] = state2[5] - 563;
                            state2[18] = 2;
                            state2[17] = 58;
                            state2[47 + unit + 0] = 2;
                            state2[47 + unit + 100] = 0;
                            sprites[35].setAnimation(5 + unit, 7, true);
                        } else
                        {
                            sprites[35].setAnimation(5 + unit, 9, true);
                        }
                    }
                }
                break;
            case 5:
                if (hitsPlayer(unit))
                {
                    state2[47 + unit + 0] = 3;
                    state2[24]++;
                    if (gameMode == 2)
                        spawnPiece(unit);
                    if (state2[7] < 5)
                        state2[7]++;
                }
                break;
            case 6:
                if (hitsPlayer(unit))
                {
                    state2[47 + unit + 0] = 3;
                    state2[24]++;
                    if (gameMode == 2)
                        spawnPiece(unit);
                    if (state2[7] < 5)
                        state2[7] = 5;
                }
                break;
            case 7:
                if (sprites[35].getAnimation(5 + unit) == 25)
                {
                    int unitFrame = sprites[35].getFrame(5 + unit);
                    if (state2[6] == 11 && state2[19] == unit)
                    {
                        // frameBoxes holds four ints per frame: x offset, y offset, width, height.
                        // So +0 plus +2 is the box's right edge relative to the unit.
                        if (state2[12] > sprites[35].frameBoxes[unitFrame * 4 + 2] +
                                sprites[35].frameBoxes[unitFrame * 4 + 0] + state2[47 + unit + 200])
                        {
                            state2[6] = 4;
                            sprites[34].setAnimation(0, 19, false);
                            state2[19] = -1;
                        }
                    } else if (state2[11] < 124 && state2[13] >= 124 && state2[12] >= sprites[35].frameBoxes[unitFrame * 4 + 0] +
                            state2[47 + unit + 200] && state2[12] <= sprites[35].frameBoxes[unitFrame * 4 + 2] +
                            sprites[35].frameBoxes[unitFrame * 4 + 0] + state2[47 + unit + 200])
                    {
                        state2[19] = unit;
                        state2[9] = 0;
                        state2[6] = 11;
                        setPlayerPos(state2[12], 124);
                        sprites[34].setAnimation(0, 0, true);
                    }
                    // This zone reaches 30 pixels left of the box. Entering it sends every kind-7
                    // unit from index 2 on at minus the player's speed in pixels; e.g. state2[8]
                    // 768 gives -3.
                    if (state2[6] != 11 && state2[6] != 13 && state2[13] >= 124 &&
                            state2[12] >= sprites[35].frameBoxes[unitFrame * 4 + 0] +
                                    state2[47 + unit + 200] - 30 && state2[12] <= sprites[35].frameBoxes[unitFrame * 4 + 2] +
                            sprites[35].frameBoxes[unitFrame * 4 + 0] + state2[47 + unit + 200])
                    {
                        for (int other = 2; other < state2[25]; other++)
                            if (state2[47 + other + 50] == 7)
                            {
                                state2[47 + other + 100] = -(state2[8] >> 8);
                                state2[47 + other + 350] = 1;
                            }
                        state2[8] = 0;
                        state2[9] = 0;
                        state2[6] = 13;
                        sprites[34].setAnimation(0, 23, false);
                    }
                }
                break;
            case 8:
                if (hitsPlayer(unit))
                {
                    state2[8] = 0;
                    state2[9] = 0;
                    setPlayerPos(state2[12], state2[47 + unit + 250]);
                    state2[19] = unit;
                    state2[6] = 6;
                    state2[47 + unit + 100] = 0;
                    state2[47 + unit + 200] = state2[12];
                    state2[47 + unit + 350] = 1;
                    state2[47 + unit + 0] = 2;
                    sprites[34].setAnimation(0, 12, false);
                    sprites[35].setAnimation(5 + unit, 36, false);
                }
                break;
            case 9:
                if (hitsPlayer(unit))
                {
                    state2[9] = 0;
                    state2[19] = unit;
                    state2[6] = 4;
                    state2[47 + unit + 0] = 2;
                    sprites[34].setAnimation(0, 19, false);
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
            case 31:
                if (hitsPlayer(unit))
                {
                    state2[19] = unit;
                    state2[47 + unit + 0] = 4;
                    state2[29] = 10;
                    state2[28] = 10;
                    state2[6] = 9;
                    state2[22] = 0;
                }
                break;
            default:
                break;
            case 10:
                if (sprites[35].getAnimation(5 + unit) == 37)
                {
                    if (state2[47 + unit + 200] - state2[12] < 50)
                        sprites[35].setAnimation(5 + unit, 38, false);
                } else if (hitsPlayer(unit))
                {
                    // -2611 in 8.8 is about 10.2 pixels per frame to the left.
                    state2[8] = -2611;
                    state2[9] = 0;
                    state2[6] = 10;
                    setPlayerPos(state2[12], state2[47 + unit + 250]);
                    state2[47 + unit + 0] = 2;
                    sprites[34].setAnimation(0, 22, false);
                }
                break;
        }
        // Every unit moves by its pixel speed after its kind's handling, so speeds set above take
        // effect in the same call.
        state2[47 + unit + 200] += state2[47 + unit + 100];
        state2[47 + unit + 250] += state2[47 + unit + 150];
    }

    public static final void updateGame()
    {
        if (state == 9 || state == 8)
        {
            switch (state2[6])
            {
                case 1:
                    // Only key bits outside the mask 0x3c00 count. state2[20] is read as a unit
                    // index, so negative values are skipped.
                    if ((keyPressed & ~0x3c00) != 0 && state2[20] >= 0)
                        switch (state2[47 + state2[20] + 50])
                        {
                            case 0:
                            case 1:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 12:
                                // Gravity of 1356 is added after each move. So -5222 rises for
                                // four frames, covering 12752, about 50 pixels. -6038 rises for
                                // five frames, about 65 pixels.
                                state2[6] = 2;
                                if (state2[47 + state2[20] + 50] == 7)
                                    state2[9] = -6038;
                                else
                                    state2[9] = -5222;
                                sprites[34].setAnimation(0, 2, false);
                                break;
                            case 3:
                                state2[6] = 7;
                                sprites[34].setAnimation(0, 6, false);
                                break;
                            default:
                                break;
                        }
                    break;
                case 3:
                    if (sprites[34].isAnimationFinished(0))
                    {
                        // Each finished animation here takes one from state2[7]. At zero the
                        // player stays in this state and play ends below.
                        state2[7]--;
                        if (state2[7] > 0)
                        {
                            state2[6] = 1;
                            state2[8] = state2[5];
                            setPlayerPos(state2[12] + 35, state2[13]);
                            sprites[34].setAnimation(0, 0, true);
                        }
                    }
                    break;
                case 4:
                    // Waits for both the animation and landing at y 160. Against a kind-9 unit,
                    // the player must then be 70 pixels past it.
                    if (sprites[34].isAnimationFinished(0) && state2[13] == 160)
                    {
                        if (state2[47 + state2[19] + 50] == 9)
                        {
                            if (state2[12] - state2[47 + state2[19] + 200] >= 70)
                            {
                                state2[8] = 0;
                                state2[9] = 0;
                                state2[6] = 6;
                                sprites[34].setAnimation(0, 14, false);
                                sprites[35].setAnimation(5 + state2[19], 34, false);
                            }
                        } else
                        {
                            state2[7]--;
                            if (state2[7] > 0)
                            {
                                state2[6] = 1;
                                state2[8] = state2[5];
                                sprites[34].setAnimation(0, 0, true);
                            }
                        }
                    }
                    break;
                case 5:
                    if (state == 8)
                    {
                        // Index 248 is unit 1's x slot (47 + 1 + 200).
                        if (state2[248] == -300)
                            break;
                        if (state2[248] >= 0 && sprites[34].getAnimation(0) == 4)
                        {
                            sprites[34].setAnimation(0, 5, true);
                        } else if (state2[248] >= 58)
                        {
                            state2[6] = 1;
                            // Converts the pixel value in state2[35] to 8.8 fixed point.
                            state2[5] = state2[35] << 8;
                            state2[8] = state2[5] - 563;
                            state2[18] = 2;
                            state2[17] = 58;
                            sprites[34].setAnimation(0, 0, true);
                            sprites[35].setAnimation(5 + state2[19], 4, true);
                            state2[19] = -1;
                        }
                    } else
                    {
                        // This value starts at 50 and drains 5 a frame, and a frame with a key
                        // outside 0x3c00 nets +10. With no input it goes below 0 after 11 frames.
                        // With input every frame it passes 100 after 6.
                        state2[22] -= 5;
                        if ((keyPressed & ~0x3c00) != 0)
                            state2[22] += 15;
                        if (state2[22] < 0)
                        {
                            state2[6] = 6;
                            state2[47 + state2[19] + 350] = 1;
                            if (state2[47 + state2[19] + 50] == 2)
                            {
                                sprites[34].setAnimation(0, 13, false);
                                sprites[35].setAnimation(5 + state2[19], 6, true);
                            } else
                            {
                                sprites[34].setAnimation(0, 11, false);
                                sprites[35].setAnimation(5 + state2[19], 16, true);
                            }
                        }
                        if (state2[22] > 100)
                        {
                            state2[6] = 1;
                            state2[8] = state2[5];
                            sprites[34].setAnimation(0, 0, true);
                            if (state2[47 + state2[19] + 50] == 2)
                                sprites[35].setAnimation(5 + state2[19], 4, true);
                            else
                                sprites[35].setAnimation(5 + state2[19], 12, true);
                            state2[19] = -1;
                        }
                    }
                    break;
                case 6:
                    if (sprites[34].isAnimationFinished(0))
                    {
                        state2[7]--;
                        if (state2[7] > 0)
                        {
                            state2[6] = 1;
                            state2[8] = state2[5];
                            if (state2[47 + state2[19] + 50] == 2)
                                sprites[35].setAnimation(5 + state2[19], 4, true);
                            else if (state2[47 + state2[19] + 50] == 4)
                                sprites[35].setAnimation(5 + state2[19], 7, true);
                            else if (state2[47 + state2[19] + 50] == 8)
                                sprites[35].setAnimation(5 + state2[19], 35, true);
                            else if (state2[47 + state2[19] + 50] == 9)
                                sprites[35].setAnimation(5 + state2[19], 33, true);
                            else if (state2[47 + state2[19] + 50] == 11)
                                sprites[35].setAnimation(5 + state2[19], 12, true);
                            sprites[34].setAnimation(0, 0, true);
                            state2[47 + state2[19] + 350] = 0;
                            state2[19] = -1;
                            break;
                        }
                        // Once the count is gone the player loops animation 11, except against
                        // kind 8.
                        if (state2[47 + state2[19] + 50] != 8)
                            sprites[34].setAnimation(0, 11, true);
                    }
                    break;
                case 7:
                    if (sprites[34].isAnimationFinished(0))
                    {
                        state2[6] = 1;
                        sprites[34].setAnimation(0, 0, true);
                    }
                    break;
                case 8:
                    if (sprites[34].isAnimationFinished(0))
                    {
                        state2[7]--;
                        if (state2[7] > 0)
                        {
                            state2[6] = 1;
                            state2[8] = state2[5];
                            state2[47 + state2[19] + 350] = 0;
                            state2[47 + state2[19] + 100] = -10;
                            sprites[34].setAnimation(0, 0, true);
                            sprites[35].setAnimation(5 + state2[19], 18, true);
                            state2[19] = -1;
                            break;
                        }
                        sprites[34].setAnimation(0, 8, true);
                    }
                    break;
                case 9:
                    // Runs three stages of 10 frames each, tracked in state2[22]. The pickup is
                    // applied 20 frames after the touch, and state 1 resumes after 30.
                    state2[28]--;
                    if (state2[28] <= 0)
                        if (state2[22] == 0)
                        {
                            state2[28] = 10;
                            state2[22] = 1;
                        } else if (state2[22] == 1)
                        {
                            state2[28] = 10;
                            state2[22] = 2;
                            // Kinds 20 to 23 set state2[1] to 0..3, and kinds 30 and 31 set
                            // state2[2] to 0 or 1. paintCharacter reads both values to choose the
                            // transform.
                            if (state2[47 + state2[19] + 50] >= 30)
                                state2[2] = state2[47 + state2[19] + 50] - 30;
                            else if (state2[47 + state2[19] + 50] >= 20)
                                state2[1] = state2[47 + state2[19] + 50] - 20;
                            state2[47 + state2[19] + 0] = 2;
                            state2[19] = -1;
                        } else
                        {
                            state2[29] = 0;
                            state2[6] = 1;
                            paused3 = true;
                        }
                    break;
                case 10:
                    if (sprites[34].isAnimationFinished(0))
                    {
                        state2[7]--;
                        if (state2[7] > 0)
                        {
                            state2[6] = 1;
                            state2[8] = state2[5];
                            sprites[34].setAnimation(0, 0, true);
                        }
                    }
                    break;
                case 11:
                    if ((keyPressed & ~0x3c00) != 0)
                    {
                        state2[6] = 2;
                        if (state2[47 + state2[19] + 1 + 50] == 7)
                        {
                            int dist = state2[47 + state2[19] + 1 + 200] - state2[47 + state2[19] + 200];
                            int speed = state2[5] + 512;
                            // Picks a launch speed that lands on the following unit. Covering dist
                            // pixels at speed (8.8 per frame) takes (dist << 8) / speed frames,
                            // half of them rising, and gravity adds 1356 per frame. Example: dist
                            // 100 and state2[5] 512 give speed 1024 and 25600 / 2048 = 12 frames
                            // up, so state2[9] = -16272. Only a following unit of kind 7 gets
                            // this.
                            state2[9] = -1356 * ((dist << 8) / (speed * 2));
                        } else
                        {
                            state2[9] = -5222;
                        }
                        sprites[34].setAnimation(0, 2, false);
                        state2[19] = -1;
                    }
                    break;
                case 13:
                    if (sprites[34].isAnimationFinished(0) && state2[13] == 160)
                    {
                        state2[7] = 0;
                        sprites[34].setAnimation(0, 21, true);
                    }
                    break;
                default:
                    break;
            }
            // state2[18] moves the player toward offset state2[17] from state2[4]. Value 1 stops
            // at or past it and 2 stops at or before it; the position is then snapped there and
            // speed reset to state2[5].
            if (state2[18] == 1)
            {
                if (state2[12] >= state2[4] + state2[17])
                {
                    state2[8] = state2[5];
                    state2[12] = state2[4] + state2[17];
                    state2[18] = 0;
                }
            } else if (state2[18] == 2 && state2[12] <= state2[4] + state2[17])
            {
                state2[8] = state2[5];
                state2[12] = state2[4] + state2[17];
                state2[18] = 0;
                state2[16] = state2[17];
                state2[3] = 0;
                // Indexes 48 and 148 are unit 1's status and x speed (47 + 1 + 0, 47 + 1 + 100).
                // The x of units 2 and up is shifted by state2[4] - 5000.
                if (state == 8)
                {
                    state2[48] = 2;
                    state2[148] = 0;
                    for (int other = 2; other < state2[25]; other++)
                        state2[47 + other + 200] = state2[47 + other + 200] - 5000 + state2[4];
                    if (gameMode == 2)
                        state2[40] = state2[40] - 5000 + state2[4];
                    state2[37] = -state2[37] - 5000 + state2[4];
                    comboCount = 0;
                }
            }
        }
        // This check runs every frame, even outside states 8 and 9. Once the count in state2[7] is
        // used up, play ends.
        if (state2[7] <= 0)
        {
            state2[23] = 1;
            if (gameMode == 2)
                setTurn(updateBestScore(1, state2[4] / 10));
            else
                setTurn(false);
        } else
        {
            // The player moves by its 8.8 speed before gravity is added, so the first frame of a
            // jump uses the full launch speed.
            setPlayerFixedPos(state2[14] + state2[8], state2[15] + state2[9]);
            // gravity while airborne
            if (state2[6] == 2 || state2[6] == 4 || state2[6] == 13)
                state2[9] += 1356;
            // y 160 is the floor; landing clears vertical speed and snaps to it. Only state 2
            // returns to state 1 here; states 4 and 13 check for y 160 in their own cases.
            if (state2[13] > 160)
            {
                state2[9] = 0;
                setPlayerPos(state2[12], 160);
                if (state2[6] == 2)
                {
                    state2[6] = 1;
                    sprites[34].setAnimation(0, 0, true);
                }
            }
        }
    }

    public static final boolean hitsPlayer(int unit)
    {
        // No contact is reported while the player is in state 3.
        if (state2[6] == 3)
            return false;
        int playerFrame = sprites[34].getFrame(0);
        int unitFrame = sprites[35].getFrame(5 + unit);
        // Each box becomes a corner pair: left = x offset + position, right = left + width. The
        // player uses sprite 34 entry 0, and the unit uses sprite 35 entry 5 + unit.
        if (rectsOverlap(sprites[34].frameBoxes[playerFrame * 4 + 0] +
                state2[12], sprites[34].frameBoxes[playerFrame * 4 + 1] + state2[13],
                sprites[34].frameBoxes[playerFrame * 4 + 2] + sprites[34].frameBoxes[playerFrame * 4 + 0] +
                        state2[12], sprites[34].frameBoxes[playerFrame * 4 + 3] +
                        sprites[34].frameBoxes[playerFrame * 4 + 1] + state2[13],
                sprites[35].frameBoxes[unitFrame * 4 + 0] +
                        state2[47 + unit + 200], sprites[35].frameBoxes[unitFrame * 4 + 1] +
                        state2[47 + unit + 250], sprites[35].frameBoxes[unitFrame * 4 + 2] +
                        sprites[35].frameBoxes[unitFrame * 4 + 0] + state2[47 + unit + 200],
                sprites[35].frameBoxes[unitFrame * 4 + 3] + sprites[35].frameBoxes[unitFrame * 4 + 1] +
                        state2[47 + unit + 250]))
            return true;
        return false;
    }

    // Sets the player position in 8.8 fixed point and derives the pixel position
    public static final void setPlayerFixedPos(int x, int y)
    {
        state2[14] = x;
        state2[15] = y;
        // >> 8 rounds down, so -1 stays -1 rather than 0, and 4736 gives 18.
        state2[12] = state2[14] >> 8;
        state2[13] = state2[15] >> 8;
    }

    // Sets the player position in pixels and derives the 8.8 fixed point position
    public static final void setPlayerPos(int x, int y)
    {
        state2[12] = x;
        state2[13] = y;
        // Positions set here are whole pixels, with no fraction kept.
        state2[14] = state2[12] << 8;
        state2[15] = state2[13] << 8;
    }

    public static final void paintBackground(Graphics graphics)
    {
        // The gradient's height grows with state2[30]. The two bands below sit flush with the
        // bottom: 61 pixels above a 23-pixel strip.
        fillGradient(graphics, 0, 0, screenWidth, 95 + state2[30], 0x0c93ff,
                0x67cdff, 1, false);
        graphics.setColor(0xc8bfbe);
        graphics.fillRect(0, screenHeight - 61 - 23, screenWidth, 61);
        graphics.setColor(0xded7d6);
        graphics.fillRect(0, screenHeight - 23, screenWidth, 23);
        sprites[36].draw(graphics, 0, 0, 0, 0, 0, 0);
        sprites[36].draw(graphics, 1, 0, 0, 0, 0, 0);
    }

    public static final void paintCharacter(Graphics graphics)
    {
        // The clip covers 176 rows from y 14. At least the lower 32 rows of the 208-pixel region
        // are hidden.
        graphics.setClip(0, 14, 208, 176);
        // Transforms follow the MIDP Sprite constants: state2[1] values 1, 2 and 3 rotate 270, 180
        // and 90 degrees, and any other value does not rotate. A nonzero state2[2] picks the
        // mirrored variant. state2[29] shifts the image along x for 1 and 3 and along y otherwise.
        if (state2[1] == 1)
            graphics.drawRegion(spriteSheet, 0, 0, 208, 208, state2[2] == 0 ? 6 : 4,
                    state2[29], 14, 0);
        else if (state2[1] == 2)
            graphics.drawRegion(spriteSheet, 0, 0, 208, 208, state2[2] == 0 ? 3 : 1,
                    0, 14 + state2[29], 0);
        else if (state2[1] == 3)
            graphics.drawRegion(spriteSheet, 0, 0, 208, 208, state2[2] == 0 ? 5 : 7,
                    state2[29], 14, 0);
        else
            graphics.drawRegion(spriteSheet, 0, 0, 208, 208, state2[2] == 0 ? 0 : 2, 0,
                    14 + state2[29], 0);
    }
}
