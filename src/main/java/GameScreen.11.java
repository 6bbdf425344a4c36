import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Random random = new Random();
    public static Image spriteSheet;
    public static Image fontImage;
    public static Graphics graphics;
    public static Sprite[] sprites;

    public static int lastClickIndex;

    public static int[] actorOrder;
    public static boolean pendingReset;
    public static boolean isPaused;
    public static boolean fireHeld;

    public static int[] bgInts;
    public static int bgCount;
    public static int bgIndex;
    public static int[] animPositions;
    public static int[] animTimers;

    public static String[] menuLabels;
    public static int menuCount;

    public static int[] state2;

    /**
     * Per-entity fields are blocks of 47 starting at 70 (offsets 0, 47, 94 ... 470), indexed by
     * entity. Enemies run from 4 to [32]. Sprite slot i stays at 12 + index.
     */
    public static final void updateEnemies() {
        // Rebuilt each call as the sum of positive field-94 values.
        state2[47] = 0;
        state2[33] = 4;
        int i = 12 + state2[33];
        while (state2[33] < state2[32]) {
            if (state2[70 + state2[33] + 0] == 1) {
                if (state2[70 + state2[33] + 47] == 5) {
                    if (sprites[38].getAnimation(i) == 35 || sprites[38].getAnimation(i) == 36) {
                        if (sprites[38].isAnimationDone(i)) {
                            if (state2[70 + state2[33] + 423] == 1) {
                                if (sprites[38].getAnimation(i) == 35) {
                                    // Field 376 holds the speed saved at the hit. Stage 1 resumes
                                    // at half of it after animation 35 and at full speed after 36.
                                    // Division truncates, so -5 becomes -2.
                                    state2[70 + state2[33] + 141] = state2[70 + state2[33] + 376] / 2;
                                } else {
                                    state2[70 + state2[33] + 141] = state2[70 + state2[33] + 376];
                                }
                                // Negative speed picks 26 + stage, otherwise 28 + stage; stage 1
                                // moving left shows 27.
                                sprites[38].setAnimation(i, state2[70 + state2[33] + 141] < 0 ? 26 + state2[70 + state2[33] + 423] : 28 + state2[70 + state2[33] + 423], true);
                            } else if (state2[70 + state2[33] + 423] == 2) {
                                sprites[38].setAnimation(i, 30, true);
                            }
                        }
                    } else if (sprites[38].getAnimation(i) == 33 + state2[70 + state2[33] + 423]) {
                        if (sprites[38].isAnimationDone(i)) {
                            // Setting [1] to 1 resumes the movement case of updateMovement.
                            state2[1] = 1;
                            sprites[38].setAnimation(i, 31 + state2[70 + state2[33] + 423], false);
                        }
                    } else if (sprites[38].getAnimation(i) == 31 + state2[70 + state2[33] + 423]) {
                        if (sprites[38].isAnimationDone(i)) {
                            state2[70 + state2[33] + 141] = state2[70 + state2[33] + 376];
                            sprites[38].setAnimation(i, state2[70 + state2[33] + 141] < 0 ? 26 + state2[70 + state2[33] + 423] : 28 + state2[70 + state2[33] + 423], true);
                        }
                    } else {
                        // reverse at the left (0) and right (207) edges
                        if ((state2[70 + state2[33] + 141] > 0 && state2[70 + state2[33] + 282] + state2[70 + state2[33] + 141] >= 207) || (state2[70 + state2[33] + 141] < 0 && state2[70 + state2[33] + 188] + state2[70 + state2[33] + 141] <= 0)) {
                            state2[70 + state2[33] + 141] = -state2[70 + state2[33] + 141];
                            sprites[38].setAnimation(i, state2[70 + state2[33] + 141] < 0 ? 26 + state2[70 + state2[33] + 423] : 28 + state2[70 + state2[33] + 423], true);
                        }
                        // Moving after the reversal test means a flipped speed carries the enemy
                        // away from the edge on this same tick.
                        state2[70 + state2[33] + 188] += state2[70 + state2[33] + 141];
                        state2[70 + state2[33] + 282] += state2[70 + state2[33] + 141];
                    }
                } else if (state2[70 + state2[33] + 47] == 4) {
                    if (sprites[38].getAnimation(i) == 23 || sprites[38].getAnimation(i) == 24) {
                        if (sprites[38].isAnimationDone(i)) {
                            sprites[38].setAnimation(i, 16 + state2[70 + state2[33] + 423], true);
                        }
                    } else if (sprites[38].getAnimation(i) == 21 + state2[70 + state2[33] + 423]) {
                        if (sprites[38].isAnimationDone(i)) {
                            state2[1] = 1;
                            sprites[38].setAnimation(i, 19 + state2[70 + state2[33] + 423], false);
                        }
                    } else if (sprites[38].getAnimation(i) == 19 + state2[70 + state2[33] + 423]) {
                        if (sprites[38].isAnimationDone(i)) {
                            sprites[38].setAnimation(i, 16 + state2[70 + state2[33] + 423], true);
                        }
                    }
                } else if (state2[70 + state2[33] + 47] == 3) {
                    if (sprites[38].getAnimation(i) == 13 || sprites[38].getAnimation(i) == 14) {
                        if (sprites[38].isAnimationDone(i)) {
                            if (state2[70 + state2[33] + 423] == 1) {
                                if (sprites[38].getAnimation(i) == 13) {
                                    state2[70 + state2[33] + 141] = state2[70 + state2[33] + 376] / 2;
                                } else {
                                    state2[70 + state2[33] + 141] = state2[70 + state2[33] + 376];
                                }
                                sprites[38].setAnimation(i, state2[70 + state2[33] + 141] < 0 ? 8 + state2[70 + state2[33] + 423] : 10 + state2[70 + state2[33] + 423], true);
                            } else if (state2[70 + state2[33] + 423] == 2) {
                                sprites[38].setAnimation(i, 12, true);
                            }
                        }
                    } else {
                        // reverse at the left (0) and right (207) edges
                        if ((state2[70 + state2[33] + 141] > 0 && state2[70 + state2[33] + 282] + state2[70 + state2[33] + 141] >= 207) || (state2[70 + state2[33] + 141] < 0 && state2[70 + state2[33] + 188] + state2[70 + state2[33] + 141] <= 0)) {
                            state2[70 + state2[33] + 141] = -state2[70 + state2[33] + 141];
                            sprites[38].setAnimation(i, state2[70 + state2[33] + 141] < 0 ? 8 + state2[70 + state2[33] + 423] : 10 + state2[70 + state2[33] + 423], true);
                        }
                        state2[70 + state2[33] + 188] += state2[70 + state2[33] + 141];
                        state2[70 + state2[33] + 282] += state2[70 + state2[33] + 141];
                    }
                } else if (state2[70 + state2[33] + 47] == 2) {
                    if (sprites[38].getAnimation(i) == 5 || sprites[38].getAnimation(i) == 6) {
                        if (sprites[38].isAnimationDone(i)) {
                            sprites[38].setAnimation(i, 2 + state2[70 + state2[33] + 423], true);
                        }
                    }
                }
            } else if (state2[70 + state2[33] + 0] == 2) {
                // A destroyed enemy loops animation 1 once its stage's hit animation has finished.
                if ((sprites[38].getAnimation(i) == 5 + state2[70 + state2[33] + 423] || sprites[38].getAnimation(i) == 13 + state2[70 + state2[33] + 423] || sprites[38].getAnimation(i) == 23 + state2[70 + state2[33] + 423] || sprites[38].getAnimation(i) == 35 + state2[70 + state2[33] + 423]) && sprites[38].isAnimationDone(i)) {
                    sprites[38].setAnimation(i, 1, true);
                }
            }
            if (state2[70 + state2[33] + 94] > 0) {
                state2[47] += state2[70 + state2[33] + 94];
            }
            state2[33]++;
            i++;
        }
        if (state2[40] <= 0 && state2[41] == 0) {
            // no enemies left: trigger only once
            state2[41] = 1;
            setTurn(true);
        }
    }

    public static final void updateUnits() {
        if (state2[45] == 0) {
            return;
        }

        state2[33] = state2[43];
        int i = 12 + state2[33];
        // One more unit starts when [44] * [46] exceeds four times the total in [47] built by
        // updateEnemies. Each start uses up one of [44].
        if (state2[44] * state2[46] > state2[47] * 4) {
            state2[44]--;
            int i7;
            do {
                i7 = random.nextInt() & Integer.MAX_VALUE;
                // Masking the sign bit keeps the remainder in 0..2. The loop repeats until the
                // pick lands on a unit in state 0.
                i7 %= 2 - 0 + 1;
                i7 += 0;
            } while (state2[70 + state2[33] + i7 + 376] != 0);
            state2[70 + state2[33] + i7 + 376] = 1;
        }
        while (state2[33] < state2[43] + 3) {
            // Each of the three units owns five animations starting at 44 + 5 * offset: 44..48 for
            // the first, 49..53 for the second.
            int i6 = state2[33] - state2[43];
            switch (state2[70 + state2[33] + 376]) {
                case 0:
                    if (state2[16] < state2[70 + state2[33] + 235] - 30) {
                        if (sprites[38].getAnimation(i) != 46 + i6 * 5) {
                            sprites[38].setAnimation(i, 46 + i6 * 5, true);
                        }
                    } else if (state2[16] > state2[70 + state2[33] + 235] + 30) {
                        if (sprites[38].getAnimation(i) != 44 + i6 * 5) {
                            sprites[38].setAnimation(i, 44 + i6 * 5, true);
                        }
                    } else if (sprites[38].getAnimation(i) != 45 + i6 * 5) {
                        sprites[38].setAnimation(i, 45 + i6 * 5, true);
                    }
                    break;
                case 1:
                    boolean z2 = false;
                    int i8 = 0;
                    while (true) {
                        if (i8 >= 3) {
                            break;
                        } else {
                            // A unit leaves state 1 only while no unit of its group is in state 3
                            // with its left end under 50.
                            if (state2[70 + state2[43] + i8 + 376] == 3 && state2[70 + state2[43] + i8 + 188] < 50) {
                                z2 = true;
                                break;
                            }
                            i8++;
                        }
                    }
                    if (!z2) {
                        state2[70 + state2[33] + 376] = 2;
                        sprites[38].setAnimation(i, 47 + i6 * 5, false);
                    }
                    break;
                case 2:
                    if (sprites[38].getAnimation(i) == 47 + i6 * 5) {
                        if (sprites[38].isAnimationDone(i)) {
                            sprites[38].setAnimation(i, 48 + i6 * 5, true);
                        }
                    } else if (Math.abs(state2[70 + state2[33] + 235] - state2[45]) <= 2) {
                        state2[70 + state2[33] + 376] = 3;
                        state2[70 + state2[33] + 141] = 2;
                        state2[70 + state2[33] + 235] = state2[70 + state2[33] + 329] = state2[45];
                        state2[70 + state2[33] + 0] = 1;
                    } else {
                        state2[70 + state2[33] + 235] += state2[70 + state2[33] + 141];
                        state2[70 + state2[33] + 329] = state2[70 + state2[33] + 235];
                    }
                    break;
                case 3:
                    state2[70 + state2[33] + 188] += state2[70 + state2[33] + 141];
                    state2[70 + state2[33] + 282] += state2[70 + state2[33] + 141];
                    break;
                case 4:
                    // State 4 becomes 3 and still moves this tick.
                    state2[70 + state2[33] + 376] = 3;
                    state2[70 + state2[33] + 188] += state2[70 + state2[33] + 141];
                    state2[70 + state2[33] + 282] += state2[70 + state2[33] + 141];
                    break;
            }
            state2[33]++;
            i++;
        }
    }

    public static final void updateMovement() {
        switch (state2[1]) {
            case 1:
                shiftHistory(true);
                state2[6] = state2[4];
                while (state2[6] > 0) {
                    state2[37] = 0;
                    state2[9] = 0;
                    state2[10] = 0;
                    state2[36] = -1;
                    state2[7] = state2[12];
                    state2[8] = state2[13];
                    // Positions keep 8 fractional bits (pixel = value >> 8). The remaining
                    // distance in [6] times the table value is shifted right by 12 before adding.
                    // For y the angle becomes 90 minus the angle and the result is negated,
                    // matching the negated y arguments passed to angleBetween.
                    state2[12] += clampFixed(state2[6] * lookupTrig(state2[3])) >> 12;
                    state2[13] += clampFixed(-state2[6] * lookupTrig(90 - state2[3])) >> 12;
                    // Homing: once the remaining distance in pixels reaches the target's centre,
                    // snap onto that centre and stop homing.
                    if (state2[68] == 1 && (state2[6] >> 8) >= approxDistance(state2[15], state2[16], (state2[70 + state2[69] + 188] + state2[70 + state2[69] + 282]) / 2, state2[70 + state2[69] + 235])) {
                        state2[12] = (state2[70 + state2[69] + 188] + state2[70 + state2[69] + 282]) / 2 << 8;
                        state2[13] = state2[70 + state2[69] + 235] << 8;
                        state2[68] = 0;
                    }
                    // find the nearest segment crossed during this step
                    state2[33] = 0;
                    while (state2[33] < state2[32]) {
                        // Bit n of [38] keeps segment n out of hit tests, so segment indices must
                        // stay below 32.
                        if (state2[70 + state2[33] + 0] == 1 && (state2[38] & 1 << state2[33]) == 0 && boundsOverlap(state2[33])) {
                            int i = state2[70 + state2[33] + 188];
                            int i2 = state2[70 + state2[33] + 235];
                            int i3 = state2[70 + state2[33] + 282];
                            int i4 = state2[70 + state2[33] + 329];
                            int i5 = state2[7] >> 8;
                            int i6 = state2[8] >> 8;
                            int i7 = state2[12] >> 8;
                            int i8 = state2[13] >> 8;
                            // The crossing point in [34],[35] counts only inside the overlap of
                            // both bounding boxes. Each nested ternary is the larger of the two
                            // minimums or the smaller of the two maximums.
                            if (computeIntersection(i, i2, i3, i4, i5, i6, i7, i8) && state2[34] >= ((i < i3 ? i : i3) > (i5 < i7 ? i5 : i7) ? i < i3 ? i : i3 : i5 < i7 ? i5 : i7) && state2[34] <= ((i > i3 ? i : i3) < (i5 > i7 ? i5 : i7) ? i > i3 ? i : i3 : i5 > i7 ? i5 : i7) && state2[35] >= ((i2 < i4 ? i2 : i4) > (i6 < i8 ? i6 : i8) ? i2 < i4 ? i2 : i4 : i6 < i8 ? i6 : i8) && state2[35] <= ((i2 > i4 ? i2 : i4) < (i6 > i8 ? i6 : i8) ? i2 > i4 ? i2 : i4 : i6 > i8 ? i6 : i8)) {
                                int i9 = approxDistance(i5, i6, state2[34], state2[35]);
                                // Of all segments crossed in this step, only the one nearest the
                                // step's start point is kept.
                                if (state2[36] == -1 || (state2[36] != -1 && i9 < state2[11])) {
                                    state2[36] = state2[33];
                                    state2[9] = state2[34];
                                    state2[10] = state2[35];
                                    state2[11] = i9;
                                }
                            }
                        }
                        state2[33]++;
                    }
                    // No crossing means the whole remaining distance was covered. Zeroing [6] ends
                    // the loop.
                    if (state2[36] < 0) {
                        state2[6] = 0;
                        continue;
                    }
                    updateHitFlags();
                    // The pixels travelled to the hit are turned back into fixed point before
                    // subtracting, so a hit 10 pixels away removes 2560.
                    state2[6] -= state2[11] << 8;
                    selectTarget(state2[36]);
                    state2[12] = state2[9] << 8;
                    state2[13] = state2[10] << 8;
                    // A false return means updateUnit2 started a new advance, so the rest of this
                    // step is dropped.
                    if (!updateUnit2(state2[36])) {
                        break;
                    }
                }
                // [5] falls by 512 each tick. At the floor, [14] is clamped to 0 and [5] restarts
                // from [56]. Type 1 hits lower [56], so each rebound is smaller.
                state2[14] += state2[5];
                state2[5] -= 512;
                if (state2[14] <= 0) {
                    state2[14] = 0;
                    state2[5] = state2[56];
                }
                setPosition(state2[12], state2[13], state2[14]);
                // Keeps x within 1..206, inside the 0..207 field used for edge reversal.
                if (state2[15] <= 0) {
                    state2[15] = 1;
                } else if (state2[15] >= 207) {
                    state2[15] = 206;
                }
                setCellPosition(state2[15], state2[16], state2[17]);
                if (state2[68] == 1) {
                    state2[3] = angleBetween(state2[15], -state2[16], (state2[70 + state2[69] + 188] + state2[70 + state2[69] + 282]) / 2, -state2[70 + state2[69] + 235]);
                }
                if (state2[19] != 5 && state2[16] > state2[305] + 40) {
                    state2[19] = 5;
                    sprites[37].setAnimation(0, 5, false);
                    return;
                }
                return;
            default:
                shiftHistory(false);
                return;
        }
    }

    /**
     * Three drop slots sit at 587 + slot + 3k, holding active, kind, x, y and fall speed.
     */
    public static final void updateDrops() {
        for (int i = 0; i < 3; i++) {
            if (state2[70 + i + 517 + 0] == 1) {
                // A catch needs this tick's fall to cross row [305] (above it now, at or past it
                // after adding the speed) with x in [258]..[352].
                if (state2[70 + i + 517 + 9] < state2[305] && state2[70 + i + 517 + 9] + state2[70 + i + 517 + 12] >= state2[305] && state2[70 + i + 517 + 6] >= state2[258] && state2[70 + i + 517 + 6] <= state2[352]) {
                    // drop reaches the catch line within the catcher's span: collect it
                    state2[70 + i + 517 + 0] = 0;
                    // Kind 1 adds to [20]. Other kinds wait in [28], and updateUnit2 applies kinds
                    // 2 and 3 on the next type 0 hit.
                    state2[62] = 169 + state2[70 + i + 517 + 3] - 1;
                    state2[63] = 30;
                    if (state2[70 + i + 517 + 3] == 1) {
                        state2[20]++;
                    } else {
                        state2[28] = state2[70 + i + 517 + 3];
                    }
                } else {
                    state2[70 + i + 517 + 9] += state2[70 + i + 517 + 12];
                    // Missed drops are freed 40 below the catch row.
                    if (state2[70 + i + 517 + 9] > state2[305] + 40) {
                        state2[70 + i + 517 + 0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Bit [31] of [66] decides whether this destroy releases a drop. [31] counts every call, so
     * the mask is read in destroy order. The kind is a set bit of [67], which is then cleared, so
     * each kind drops at most once.
     */
    public static final void dropBomb(int i) {
        state2[40]--;
        state2[70 + i + 0] = 2;
        if ((state2[66] & 1 << state2[31]) != 0) {
            for (int i2 = 0; i2 < 3; i2++) {
                if (state2[70 + i2 + 517 + 0] == 0) {
                    state2[70 + i2 + 517 + 0] = 1;
                    state2[70 + i2 + 517 + 3] = randomSetBit((long) state2[67]);
                    state2[67] &= ~(1 << state2[70 + i2 + 517 + 3]);
                    state2[70 + i2 + 517 + 6] = (state2[70 + i + 188] + state2[70 + i + 282]) / 2;
                    state2[70 + i2 + 517 + 9] = state2[70 + i + 235];
                    state2[70 + i2 + 517 + 12] = 5;
                    sprites[38].setAnimation(5 + i2, 41 + state2[70 + i2 + 517 + 3] - 1, true);
                    break;
                }
            }
        }
        state2[31]++;
    }

    public static final void resetGame() {
        setCellPosition(state2[26] + 22, 182, 0);
        sprites[38].setAnimation(3, 38, true);
        // Keeps segment 0 out of hit tests.
        state2[38] = 1;
        state2[37] = 0;
        state2[18] = 0;
        state2[28] = 0;
        sprites[37].resetAnimation(0);
        resetSlots();
    }

    public static final void startAdvance(int i, int i2, boolean z) {
        if (z) {
            if (i == 0 || i == 1) {
                // The angle is drawn evenly from a window of width [30] centred on 90, so a spread
                // of 60 gives 60..120. Direction 1 adds 180.
                int i3 = (180 - state2[30]) / 2;
                int i4 = random.nextInt() & Integer.MAX_VALUE;
                int i5 = 0;
                i4 %= state2[30] - 0 + 1;
                state2[3] = i3 + (i5 + i4);
                if (i == 1) {
                    state2[3] += 180;
                }
                state2[4] = i2;
                state2[5] = state2[56] = state2[50];
                setCellPosition(state2[15], state2[16], 0);
                sprites[38].setAnimation(3, 39, true);
            }
        } else if (i == 0 || i == 1) {
            // angle follows the position across the [258]..[352] span, jittered by 5 either way
            int i6 = (180 - state2[29]) / 2;
            // [352] must differ from [258]. Example: a spread [29] of 60 puts the base at 60, and
            // x halfway across adds 30, giving 90 before the jitter.
            state2[3] = i6 + ((state2[352] - state2[15]) * state2[29] / (state2[352] - state2[258]));
            int i7 = random.nextInt() & Integer.MAX_VALUE;
            i7 %= 1 - 0 + 1;
            // This parses as (0 + i7) == 0 ? 5 : -5, so the angle moves by exactly 5 one way or
            // the other.
            state2[3] += 0 + i7 == 0 ? 5 : -5;
            if (i == 1) {
                state2[3] += 180;
            }
            state2[4] = i2;
            state2[5] = state2[56] = state2[50];
            setCellPosition(state2[15], state2[16], 0);
            sprites[38].setAnimation(3, 39, true);
        }
    }

    /**
     * Returns false only when a type 4 or 5 hit from below launches a new advance. In that case
     * the damage and slowdown after the switch are skipped.
     */
    public static final boolean updateUnit2(int i) {
        boolean z = true;
        int i2 = 12 + i;
        switch (state2[70 + i + 47]) {
            case 0:
                if (state2[40] == 1) {
                    // one enemy left: aim at it if it is of type 2 or 3
                    int i3 = 0;
                    int i4 = 4;
                    while (true) {
                        if (i4 >= state2[32]) {
                            break;
                        } else if (state2[70 + i4 + 0] == 1) {
                            i3 = i4;
                            break;
                        } else {
                            i4++;
                        }
                    }
                    if (i3 > 0 && (state2[70 + i3 + 47] == 2 || state2[70 + i3 + 47] == 3)) {
                        state2[68] = 1;
                        state2[69] = i3;
                        state2[3] = angleBetween(state2[9], -state2[10], (state2[70 + i3 + 188] + state2[70 + i3 + 282]) / 2, -state2[70 + i3 + 235]);
                    }
                }
                if (state2[19] == 0) {
                    state2[19] = 2;
                    sprites[37].setAnimation(0, 3, false);
                }
                state2[5] = state2[56] = state2[50];
                // Kind 3 sets [61] on a hit, and the next type 0 hit ends it and restores speed
                // [49]. Kind 2 ends at its first hit in types 2..5.
                if (state2[18] == 3 && state2[61] == 1) {
                    state2[4] = state2[49];
                    state2[18] = 0;
                }
                // A pending kind 2 or 3 becomes active: speed [48], and sprites 8..11 show 59..62
                // for kind 2 or 63..66 for kind 3.
                if (state2[28] == 2 || state2[28] == 3) {
                    state2[4] = state2[48];
                    int[] stateRef = state2;
                    state2[18] = state2[28];
                    stateRef[28] = 0;
                    state2[61] = 0;
                    sprites[37].resetAnimation(0);
                    int i5 = 0;
                    while (i5 < 4) {
                        int i6 = 8 + i5;
                        int i7 = (state2[18] == 2 ? 59 : 63) + i5;
                        i5++;
                        sprites[38].setAnimation(i6, i7, true);
                    }
                    state2[64] = state2[18];
                    state2[65] = 30;
                    break;
                }
                break;
            case 1:
                // Each type 1 hit lowers the rebound speed [56] by [54], not below 0, and cancels
                // upward motion.
                state2[56] -= state2[54];
                if (state2[56] < 0) {
                    state2[56] = 0;
                }
                if (state2[5] > 0) {
                    state2[5] = 0;
                    break;
                }
                break;
            case 2:
                // With kind 2 or 3 active, field 94 is zeroed, so the check after the switch
                // destroys the enemy at once.
                if (state2[18] == 2 || state2[18] == 3) {
                    if (state2[18] == 2) {
                        state2[4] = state2[49];
                        state2[18] = 0;
                    } else {
                        state2[61] = 1;
                    }
                    state2[70 + i + 94] = 0;
                    sprites[38].setAnimation(i2, 0, false);
                } else {
                    state2[70 + i + 94] -= state2[2];
                    sprites[38].setAnimation(i2, 5 + state2[70 + i + 423], false);
                }
                break;
            case 3:
                if (state2[18] == 2 || state2[18] == 3) {
                    if (state2[18] == 2) {
                        state2[4] = state2[49];
                        state2[18] = 0;
                    } else {
                        state2[61] = 1;
                    }
                    state2[70 + i + 94] = 0;
                    sprites[38].setAnimation(i2, 0, false);
                } else {
                    state2[70 + i + 376] = state2[70 + i + 141];
                    state2[70 + i + 141] = 0;
                    state2[70 + i + 94] -= state2[2];
                    sprites[38].setAnimation(i2, 13 + state2[70 + i + 423], false);
                }
                break;
            case 4:
                if (state2[18] == 2 || state2[18] == 3) {
                    if (state2[18] == 2) {
                        state2[4] = state2[49];
                        state2[18] = 0;
                    } else {
                        state2[61] = 1;
                    }
                    state2[70 + i + 94] = 0;
                    sprites[38].setAnimation(i2, 0, false);
                } else if (state2[8] < state2[13] || state2[70 + i + 470] != 0 || state2[70 + i + 423] == 2) {
                    state2[70 + i + 94] -= state2[2];
                    sprites[38].setAnimation(i2, 23 + state2[70 + i + 423], false);
                } else {
                    state2[70 + i + 470] = 1;
                    z = false;
                    state2[1] = 2;
                    startAdvance(1, state2[51], true);
                    sprites[38].setAnimation(i2, 21 + state2[70 + i + 423], false);
                }
                break;
            case 5:
                if (state2[18] == 2 || state2[18] == 3) {
                    if (state2[18] == 2) {
                        state2[4] = state2[49];
                        state2[18] = 0;
                    } else {
                        state2[61] = 1;
                    }
                    state2[70 + i + 94] = 0;
                    sprites[38].setAnimation(i2, 0, false);
                } else if (state2[8] < state2[13] || state2[70 + i + 470] != 0 || state2[70 + i + 423] == 2) {
                    // During animation 31 + stage the speed is already 0, so saving it then would
                    // overwrite the stored speed.
                    if (sprites[38].getAnimation(i2) != 31 + state2[70 + i + 423]) {
                        state2[70 + i + 376] = state2[70 + i + 141];
                    }
                    state2[70 + i + 141] = 0;
                    state2[70 + i + 94] -= state2[2];
                    sprites[38].setAnimation(i2, 35 + state2[70 + i + 423], false);
                } else {
                    state2[70 + i + 470] = 1;
                    z = false;
                    state2[1] = 2;
                    state2[70 + i + 376] = state2[70 + i + 141];
                    state2[70 + i + 141] = 0;
                    startAdvance(1, state2[51], true);
                    sprites[38].setAnimation(i2, 33 + state2[70 + i + 423], false);
                }
                break;
            case 6:
                if (state2[18] == 2) {
                    state2[18] = 0;
                }
                // State 4 is turned into 3 and moved by updateUnits.
                state2[70 + i + 376] = 4;
                break;
        }
        if (z) {
            if (state2[70 + i + 47] == 2 || state2[70 + i + 47] == 3 || state2[70 + i + 47] == 4 || state2[70 + i + 47] == 5) {
                // Stage becomes 2 once one more hit of [2] would finish the enemy; otherwise the
                // first hit sets stage 1.
                if (state2[70 + i + 94] <= state2[2]) {
                    state2[70 + i + 423] = 2;
                } else if (state2[70 + i + 423] == 0) {
                    state2[70 + i + 423] = 1;
                }
                if (state2[70 + i + 94] <= 0) {
                    dropBomb(i);
                }
            }
            if (state2[70 + i + 47] == 1) {
                state2[4] -= state2[53];
            } else {
                state2[4] -= state2[52];
            }
            // The floor of 2048 is 8 pixels in 8-bit fixed point.
            if (state2[4] < 2048) {
                state2[4] = 2048;
            }
        }
        return z;
    }
}
