import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Units occupy state2[111..550] as 40 records of 11 ints. Fields: 0 state (0 free; 1 to 3 active;
 * 4 collected), 1 type, 2 sprite, 3 subtype, 5 direction +1/-1, 6 x, 7 track position, 8-9
 * pre-move copy, 10 counter or link.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int gameMode;
    public static boolean animating2;
    public static byte[][] animSequences;
    public static byte[] walkFrames;
    public static byte[] jumpFrames;
    public static byte[] idleFrames;
    public static byte[] bonusValues;
    public static byte[][] hitBoxes;
    public static byte[] characterSizes;
    public static short[] spawnPoints;
    public static byte[][] collisionMap;
    public static int[] state2;
    public static Random random = new Random();
    public static Graphics bufferGraphics;
    public static Image fontImage;
    public static Graphics graphics;
    public static Image backImage;
    public static Graphics screenGraphics;
    public static int[] colorPalette;
    public static int[] rowOffsets;
    public static int[] bitMasks;
    public static int gameState;
    public static int count;
    public static int focusIndex;
    public static int mode;
    public static int[] bonusSlots;
    public static byte[] byteBuffer;
    public static int frameCounter;
    public static Sprite[] sprites;
    public static byte[][] levelData;

    public static final void spawnWave() {
        // Outside mode 2, no rows are spawned once the new row (404 past the scroll) would lie
        // within 204 of the track end.
        if (gameMode != 2 && state2[2] + 204 + 200 > state2[7] - 204) {
            return;
        }
        if (state2[2] - state2[25] > state2[24]) {
            state2[25] = state2[2];
            state2[53]--;
            boolean bonusRow = true;
            int unitCount;
            if (state2[53] == 0) {
                // countdown reached zero: this row holds enemies, restart the countdown
                state2[53] = (random.nextInt() & Integer.MAX_VALUE)
                        % (state2[68 + state2[11]] + 1 - (state2[68 + state2[11]] - 1) + 1)
                        + (state2[68 + state2[11]] - 1);
                bonusRow = false;
                // The count grows with player progress state2[15]/state2[7]. For min 2, max 4 and
                // halfway: 2 + 3*1/2 = 3. At the very end it would be 5, so the clamp holds it at
                // 4.
                unitCount = clamp(state2[28] + (state2[29] - state2[28] + 1) * state2[15] / state2[7],
                        state2[28], state2[29]);
            } else {
                unitCount = clamp(state2[26] + (state2[27] - state2[26] + 1) * state2[15] / state2[7],
                        state2[26], state2[27]);
            }
            int rowY = state2[2] + 204 + 200;
            // A unit count of 0 would divide by zero here, so the minimum counts must be at least
            // 1.
            int laneStep = state2[6] / unitCount;
            int firstLane = trackYAt(rowY) + (laneStep >> 1);
            int[] spawned = new int[unitCount];
            for (int i = 0; i < unitCount; i++) {
                int slot;
                if ((slot = findFreeSlot()) == -1) {
                    return;
                }
                // From here the slot is marked in use, so findFreeSlot skips it during the rest of
                // the row.
                state2[111 + slot * 11 + 0] = 1;
                if (bonusRow) {
                    state2[111 + slot * 11 + 1] = 0;
                    state2[111 + slot * 11 + 2] = 23;
                    // On bonus rows, about 1 unit in 16 gets subtype 0.
                    if ((random.nextInt() & Integer.MAX_VALUE) % 16 + 0 == 0) {
                        state2[111 + slot * 11 + 3] = 0;
                    } else {
                        state2[111 + slot * 11 + 3] = randomSetBit((long) state2[34]);
                    }
                } else {
                    state2[111 + slot * 11 + 1] = 1;
                    state2[111 + slot * 11 + 2] = 24;
                    state2[111 + slot * 11 + 3] = randomSetBit((long) state2[35]);
                }
                state2[111 + slot * 11 + 10] = 0;
                state2[111 + slot * 11 + 5] = (random.nextInt() & Integer.MAX_VALUE) % 2 + 0 == 1 ? 1 : -1;
                // Jitter of 10 to 20 in the unit's direction, applied to both x and track
                // position. x is then kept 15 inside the track edges at the final position.
                state2[111 + slot * 11 + 6] = firstLane + i * laneStep
                        + state2[111 + slot * 11 + 5] * ((random.nextInt() & Integer.MAX_VALUE) % 11 + 10);
                state2[111 + slot * 11 + 7] = rowY
                        + state2[111 + slot * 11 + 5] * ((random.nextInt() & Integer.MAX_VALUE) % 11 + 10);
                int trackY = trackYAt(state2[111 + slot * 11 + 7]);
                state2[111 + slot * 11 + 6] = clamp(state2[111 + slot * 11 + 6], trackY + 15,
                        trackY + state2[6] - 15);
                byte animation = animSequences[state2[111 + slot * 11 + 1]][state2[111 + slot * 11 + 3]];
                sprites[state2[111 + slot * 11 + 2]].setAnimation(7 + slot, animation, true);
                // This checks subtype 5 on both enemy and bonus rows. Units already placed in the
                // row are freed, the leader keeps its slot, and the remaining units are not
                // spawned.
                if (state2[111 + slot * 11 + 3] == 5) {
                    // a leader replaces the rest of the row with its own followers
                    for (int k = 0; k < unitCount; k++) {
                        if (spawned[k] > 0) {
                            state2[111 + (spawned[k] - 1) * 11 + 0] = 0;
                        }
                    }
                    spawnFollowers(slot);
                    return;
                }
                // Slots are stored plus one, so the array's default 0 means "nothing spawned
                // here". Slot 0 is a real slot.
                spawned[i] = slot + 1;
            }
        }
    }

    public static final void spawnFollowers(int unitIndex) {
        int baseZ = trackYAt(state2[111 + unitIndex * 11 + 7]);
        int spawnCount = (random.nextInt() & Integer.MAX_VALUE)
                % 4 + 3;

        for (int i = 0; i < spawnCount; i++) {
            int slot = findFreeSlot();
            if (slot == -1)
                return;

            // Followers line up behind the leader, 15 per step against its direction. The first
            // one that would fall inside the 15 margin of a track edge ends the group, so fewer
            // than 3 may appear.
            int laneYOffset = 15 * (i + 1)
                    * state2[111 + unitIndex * 11 + 5];
            int newLaneY = state2[111 + unitIndex * 11 + 6]
                    - laneYOffset;
            if (newLaneY < baseZ + 15
                    || newLaneY > baseZ + state2[6] - 15)
                return;

            state2[111 + slot * 11 + 0] = 1;
            state2[111 + slot * 11 + 1] = 0;
            state2[111 + slot * 11 + 2] = 23;
            state2[111 + slot * 11 + 3] = (random.nextInt() & Integer.MAX_VALUE)
                    % 2 == 0 ? 6 : 7;
            state2[111 + slot * 11 + 5] = state2[111 + unitIndex * 11 + 5];
            state2[111 + slot * 11 + 6] = newLaneY;
            state2[111 + slot * 11 + 7] = state2[111 + unitIndex * 11 + 7];
            // Field 10 of a follower holds its leader's slot. Cases 6/7 in moveUnit stop the
            // follower once the leader's field 10 goes negative.
            state2[111 + slot * 11 + 10] = unitIndex;

            sprites[state2[111 + slot * 11 + 2]].setAnimation(7 + slot,
                    animSequences[state2[111 + slot * 11 + 1]][state2[111 + slot * 11 + 3]],
                    true);
        }
    }

    // each unit occupies 11 ints of state2 starting at 111; field 0 is its state, 0 meaning free
    public static final int findFreeSlot() {
        int maxUnits = 40;
        for (int i = 0; i < maxUnits; i++) {
            if (state2[111 + i * 11 + 0] == 0) {
                return i;
            }
        }
        return -1;
    }

    public static final void updateAllUnits() {
        int maxUnits = 40;

        for (int i = 0; i < maxUnits; i++) {
            // Every unit's position is snapshotted before any unit moves. setUnitDirection
            // restores these copies, so reordering these loops would let a blocked unit keep part
            // of its move.
            state2[111 + i * 11 + 8] = state2[111 + i * 11 + 6];
            state2[111 + i * 11 + 9] = state2[111 + i * 11 + 7];
        }

        for (int i = 0; i < maxUnits; i++) {
            if (state2[111 + i * 11 + 0] == 1
                    || state2[111 + i * 11 + 0] == 2
                    || state2[111 + i * 11 + 0] == 3) {
                moveUnit(i);

                if (state2[0] == 1) {
                    onHitPlayer(i);
                }

                // A unit collected in onHitPlayer (state 4) now holds player-relative coordinates,
                // so it must skip the pair and edge checks.
                if (state2[111 + i * 11 + 0] != 4) {
                    checkUnitPairs(i);
                    bounceUnit(i);
                }
            }
        }
    }

    public static final void moveUnit(int unitIndex) {
        int dx = state2[111 + unitIndex * 11 + 7] - state2[15];
        int dy = state2[111 + unitIndex * 11 + 6] - state2[14];
        // dx is distance along the track and has no lower bound, so units already behind the
        // player also count as near.
        boolean isNearPlayer = dx < 80 && Math.abs(dy) < 60;

        int type = state2[111 + unitIndex * 11 + 1];
        int subtype = state2[111 + unitIndex * 11 + 3];
        byte unitSpeed = collisionMap[type][subtype];
        int unitState = state2[111 + unitIndex * 11 + 0];
        int spriteIndex = state2[111 + unitIndex * 11 + 2];

        if (type == 0 && unitState == 1 && isNearPlayer) {
            unitState = 2;
            state2[111 + unitIndex * 11 + 0] = unitState;
            sprites[spriteIndex].setAnimation(7 + unitIndex,
                    walkFrames[subtype], false);
        }

        if (unitState == 2) {
            Sprite unitSprite = sprites[spriteIndex];
            if (unitSprite.isAnimationFinished(7 + unitIndex)) {
                unitState = 3;
                state2[111 + unitIndex * 11 + 0] = unitState;

                if (isCollectible(unitIndex)) {
                    if (subtype == 5) {
                        if (state2[111 + unitIndex * 11 + 10] >= 0) {
                            state2[111 + unitIndex * 11 + 10] = -1;
                        }
                    } else {
                        if (state2[111 + unitIndex * 11 + 10] >= 0 &&
                                state2[111 + state2[111 + unitIndex * 11 + 10] * 11
                                        + 10] >= 0) {
                            state2[111 + state2[111 + unitIndex * 11 + 10] * 11
                                    + 10] = -1;
                        }
                    }
                } else {
                    // A non-collectible unit turns to move away from the player in x once its walk
                    // animation ends.
                    state2[111 + unitIndex * 11 + 5] = (state2[111 + unitIndex * 11 + 6] > state2[14])
                            ? 1
                            : -1;
                }

                sprites[spriteIndex].setAnimation(7 + unitIndex,
                        jumpFrames[subtype], true);
            }
        }

        // No movement while the state-2 animation plays.
        if (unitState == 2)
            return;

        if (type != 0) {
            if (subtype == 2) {
                state2[111 + unitIndex * 11 + 6] += state2[111 + unitIndex * 11 + 5]
                        * unitSpeed;
            }
            return;
        }

        switch (subtype) {
            case 1:
                // Moves only while the unit is within 204 ahead of the scroll position and not
                // stopped by a -1 link.
                if (state2[111 + unitIndex * 11 + 10] != -1 &&
                        state2[111 + unitIndex * 11 + 7] - state2[2] < 204) {
                    // The post-increment flips direction on counter values 0, 5, 10 and so on, so
                    // the first move already reverses the spawned direction.
                    if (state2[111 + unitIndex * 11 + 10]++ % 5 == 0) {
                        state2[111 + unitIndex * 11 + 5] = -state2[111 + unitIndex * 11 + 5];
                    }

                    state2[111 + unitIndex * 11 + 6] += state2[111 + unitIndex * 11 + 5]
                            * unitSpeed;
                    state2[111 + unitIndex * 11 + 7] += unitSpeed;
                }
                break;

            case 2:
            case 3:
            case 4:
                if (state2[111 + unitIndex * 11 + 10] >= 0 &&
                        state2[111 + unitIndex * 11 + 7] - state2[2] < 204) {
                    state2[111 + unitIndex * 11 + 7] += unitSpeed;
                }
                break;

            case 5:
                if (state2[111 + unitIndex * 11 + 10] >= 0) {
                    state2[111 + unitIndex * 11 + 6] += state2[111 + unitIndex * 11 + 5]
                            * unitSpeed;
                }
                break;

            case 6:
            case 7:
                if (state2[111 + unitIndex * 11 + 10] >= 0 &&
                        state2[111 + state2[111 + unitIndex * 11 + 10] * 11
                                + 10] >= 0) {
                    state2[111 + unitIndex * 11 + 6] += state2[111 + unitIndex * 11 + 5]
                            * unitSpeed;
                }
                break;
        }
    }

    public static final void onHitPlayer(int unitIndex) {
        if (unitsOverlap(unitIndex, -1)) {
            boolean isEnemy = false;
            if (state2[111 + unitIndex * 11 + 1] == 1) {
                int dodgeChance = 0;
                tryLaunchAttack(unitIndex);
            } else {
                adjustEnergy(true, bonusValues[state2[111 + unitIndex * 11 + 3]]);
                state2[111 + unitIndex * 11 + 0] = 4;
                // From here the unit's x/y are offsets from the player. drawUnits adds
                // state2[14]/state2[15] back for state 4, so the pickup follows the player while
                // its animation plays.
                state2[111 + unitIndex * 11 + 6] -= state2[14];
                state2[111 + unitIndex * 11 + 7] -= state2[15];
                sprites[state2[111 + unitIndex * 11 + 2]].setAnimation(7 + unitIndex,
                        idleFrames[state2[111 + unitIndex * 11 + 3]], false);
                state2[5] = 5;
                state2[4] = bonusValues[state2[111 + unitIndex * 11 + 3]];
            }
        }
    }

    public static final void checkUnitPairs(int unitIndex) {
        // Starting at unitIndex + 1 visits each pair once per tick. Both units are turned by the
        // two calls below.
        for (int k = unitIndex + 1; k < 40; k++) {
            int kState = state2[111 + k * 11 + 0];
            if ((kState == 1 || kState == 2 || kState == 3) &&
                    unitsOverlap(unitIndex, k)) {
                setUnitDirection(unitIndex, k,
                        state2[111 + unitIndex * 11 + 6] < state2[111 + k * 11 + 6]);
                setUnitDirection(k, unitIndex,
                        state2[111 + k * 11 + 6] < state2[111 + unitIndex * 11 + 6]);
            }
        }
    }

    public static final void bounceUnit(int i) {
        int trackY = trackYAt(state2[111 + i * 11 + 7]);
        byte size = hitBoxes[state2[111 + i * 11 + 1]][state2[111 + i * 11 + 3]];
        if (state2[111 + i * 11 + 6] - size - 15 < trackY ||
                state2[111 + i * 11 + 6] + size + 15 > trackY + state2[6]) {
            if (state2[111 + i * 11 + 1] == 0) {
                if (state2[111 + i * 11 + 3] == 5) {
                    if (state2[111 + i * 11 + 10] >= 0) {
                        state2[111 + i * 11 + 10] = -1;
                    }
                } else {
                    if (state2[111 + i * 11 + 3] == 1) {
                        // A zigzag unit at an edge turns toward the track centre. Other type-0
                        // subtypes besides the leader are left unchanged.
                        state2[111 + i * 11 + 5] = state2[111 + i * 11 + 6] > trackY + (state2[6] >> 1) ? -1
                                : 1;
                    }
                }
            } else {
                state2[111 + i * 11 + 5] = -state2[111 + i * 11 + 5];
            }
        }
    }

    public static final void setUnitDirection(int unitIndex, int targetIndex, boolean targetIsRight) {
        if (isCollectible(unitIndex)) {
            return;
        }

        if (state2[111 + unitIndex * 11 + 1] == 0 &&
                state2[111 + unitIndex * 11 + 3] == 1) {
            if (isCollectible(targetIndex) || isSpecialUnit(targetIndex)) {
                // A zigzag unit touching a collectible or special unit stops for good (link -1).
                state2[111 + unitIndex * 11 + 10] = -1;
            } else {
                state2[111 + unitIndex * 11 + 5] = (targetIsRight) ? -1 : 1;
            }
        } else {
            state2[111 + unitIndex * 11 + 5] = (targetIsRight) ? -1 : 1;
        }
        // The move is undone by restoring the snapshot taken in updateAllUnits. Field 5 now points
        // away from the other unit: -1 when the target has the larger x.
        state2[111 + unitIndex * 11 + 6] = state2[111 + unitIndex * 11 + 8];
        state2[111 + unitIndex * 11 + 7] = state2[111 + unitIndex * 11 + 9];
    }

    public static final boolean unitsOverlap(int unit1, int unit2) {
        if (unit2 < 0) {
            if (isSpecialUnit(unit1)) {
                return checkCollision(unit1, unit2);
            }
        } else if (isSpecialUnit(unit1) || isSpecialUnit(unit2)) {
            return checkCollision(unit1, unit2);
        }

        byte radius1 = hitBoxes[state2[111 + unit1 * 11 + 1]][state2[111 + unit1 * 11 + 3]];
        int x1 = state2[111 + unit1 * 11 + 6];
        int y1 = state2[111 + unit1 * 11 + 7] - radius1;

        byte radius2;
        int x2;
        int y2;

        if (unit2 < 0) {
            radius2 = characterSizes[state2[11]];
            x2 = state2[14];
            y2 = state2[15] - radius2;
        } else {
            radius2 = hitBoxes[state2[111 + unit2 * 11 + 1]][state2[111 + unit2 * 11 + 3]];
            x2 = state2[111 + unit2 * 11 + 6];
            y2 = state2[111 + unit2 * 11 + 7] - radius2;
        }

        // Circle centres are raised by their radius above the foot point. Against the player, the
        // unit's foot must also be below the player's centre.
        return (unit2 < 0) ? (y1 + radius1 > y2 &&
                approxDistance(x1, y1, x2, y2) <= radius1 + radius2)
                : (approxDistance(x1, y1, x2, y2) <= radius1 + radius2);
    }

    public static final boolean checkCollision(int unit, int target) {
        int frame;
        int frame2;

        int spriteA = state2[111 + unit * 11 + 2];
        int spriteB = 0;

        int spriteIdA = 7 + unit;
        int spriteIdB = 0;

        int ux = state2[111 + unit * 11 + 6];
        int uy = state2[111 + unit * 11 + 7];
        int tx = 0;
        int ty = 0;
        int offsetY = 0;

        if (target < 0) {
            spriteB = 22;
            spriteIdB = 1;
            tx = state2[14];
            ty = state2[15];
            offsetY = state2[17];
        } else {
            spriteB = state2[111 + target * 11 + 2];
            spriteIdB = 7 + target;
            tx = state2[111 + target * 11 + 6];
            ty = state2[111 + target * 11 + 7];
        }

        frame = sprites[spriteA].getFrame(spriteIdA);
        frame2 = sprites[spriteB].getFrame(spriteIdB);

        // In this branch the player's point (x, y, with state2[17] as the lower y bound) is tested
        // against the unit's frame rect, which holds 4 ints per frame: x, y, w, h. A hit also
        // changes game state and records the unit in state2[49], so this is not a pure query.
        if (target < 0) {
            boolean cmy = tx > sprites[spriteA].frameRects[4 * frame]
                    + ux
                    && tx < sprites[spriteA].frameRects[4 * frame + 2]
                    + sprites[spriteA].frameRects[4 * frame]
                    + ux
                    && ty > sprites[spriteA].frameRects[1 + 4 * frame]
                    + uy
                    && offsetY < sprites[spriteA].frameRects[1 + 4 * frame + 2]
                    + sprites[spriteA].frameRects[1 + 4 * frame]
                    + uy;

            if (cmy) {
                state2[0] = 4;
                sprites[22].setAnimation(1, 13 + state2[11], false);
                sprites[22].setAnimation(2, 12, false);
                state2[49] = unit;
            }

            return cmy;
        }

        // The unit's rect is widened by 3 on each side and by 6 above and below before testing
        // against the other unit.
        return rectsOverlap(
                sprites[spriteA].frameRects[4 * frame] + ux - 3,
                sprites[spriteA].frameRects[1 + 4 * frame] + uy - 6,
                sprites[spriteA].frameRects[4 * frame]
                        + sprites[spriteA].frameRects[4 * frame + 2] + ux
                        + 3,
                sprites[spriteA].frameRects[1 + 4 * frame + 2]
                        + sprites[spriteA].frameRects[1 + 4 * frame]
                        + uy + 6,
                sprites[spriteB].frameRects[4 * frame2] + tx,
                sprites[spriteB].frameRects[1 + 4 * frame2] + ty,
                sprites[spriteB].frameRects[4 * frame2 + 2]
                        + sprites[spriteB].frameRects[4 * frame2] + tx,
                sprites[spriteB].frameRects[1 + 4 * frame2 + 2]
                        + sprites[spriteB].frameRects[1 + 4 * frame2] + ty);
    }

    public static final void updatePlayer() {
        if (state2[0] == 2)
            return;

        // The camera x moves by state2[12] >> 9. It is then kept within 26 of the player, offset
        // by 104.
        state2[1] += state2[12] >> 1 >> 8;
        state2[1] = clamp(state2[1], state2[14] - 26 - 104,
                state2[14] + 26 - 104);

        int minY = trackYAt(state2[15]);
        // Only when the track plus 30 is wider than 208 is the camera also held within 15 of the
        // track edges.
        if (state2[6] + 30 > 208) {
            state2[1] = clamp(state2[1], minY - 15, minY + state2[6] + 15 - 208);
        }

        int segmentCount = 10;
        int oldSeg = findTrackSegment(state2[2]);
        state2[3] = state2[2];

        if (state2[0] == 4) {
            state2[2] += 5;
        } else {
            state2[2] = state2[15] - spawnPoints[state2[11]];
        }

        if (gameMode != 2) {
            // Outside mode 2 the scroll never passes state2[7] - 204.
            state2[2] = clamp(state2[2], 0, state2[7] - 204);
        }

        int seg = findTrackSegment(state2[2]);
        // The second test catches the wrap of the 10-entry segment ring, e.g. 9 -> 0. If more than
        // one segment is crossed in a single tick, no build happens.
        if (seg == oldSeg + 1 || (seg + segmentCount) == oldSeg + 1)
            buildTrackSegment(seg - 2);
    }

    /**
     * Order is by field 7 (track position), ascending, not by x. state2[551..590] receive the draw
     * order, and state2[55] the count.
     */
    public static final void sortUnitsByX() {
        int maxUnits = 40;
        for (int i = 0; i < maxUnits; i++) {
            state2[551 + i] = -1;
        }

        state2[55] = 0;
        for (int j = 0; j < maxUnits; j++) {
            int state = state2[111 + j * 11 + 0];
            if (state != 0) {
                state2[55]++;
                insertSorted(j);
            }
        }
    }

    public static final void insertSorted(int unitIndex) {
        int maxUnits = 40;

        int pos = -1;
        for (int k = 0; k < maxUnits; k++) {
            // Inserting before the first strictly greater entry keeps equal keys in slot order.
            if (state2[551 + k] == -1 ||
                    (state2[111 + (state2[551 + k]) * 11 + 7] >
                            state2[111 + unitIndex * 11 + 7])) {
                pos = k;
                break;
            }
        }

        // At most 40 inserts follow a reset, so a -1 entry always exists and pos is never -1.
        if (pos == maxUnits - 1) {
            state2[551 + pos] = unitIndex;
            return;
        }

        for (int k = maxUnits - 1; k > pos; k--) {
            state2[551 + k] = state2[551 + k - 1];
        }

        state2[551 + pos] = unitIndex;
    }

    public static final void drawUnits(Graphics g, int mode) {
        boolean animate = state2[0] == 1;
        for (int i = 0; i < state2[55]; i++) {
            int unitIndex = state2[551 + i];
            if (unitIndex < 0 || state2[111 + unitIndex * 11 + 0] == 0) {
                continue;
            }

            boolean check = false;
            // Mode 0 draws special units only. Mode 1 draws units ahead of the player (smaller
            // field 7). Mode 2 draws the rest plus collected units.
            if (mode == 0) {
                check = isSpecialUnit(unitIndex);
            } else if (isSpecialUnit(unitIndex)) {
                check = false;
            } else if (state2[111 + unitIndex * 11 + 0] == 4) {
                check = (mode == 2);
            } else if (mode == 2 && state2[111 + unitIndex * 11 + 7] >= state2[15] || mode == 1 &&
                    state2[111 + unitIndex * 11 + 7] < state2[15]) {
                check = true;
            }

            if (!check) {
                continue;
            }

            if (state2[111 + unitIndex * 11 + 0] != 0) {
                int screenY;
                if (state2[111 + unitIndex * 11 + 0] == 4) {
                    sprites[state2[111 + unitIndex * 11 + 2]].draw(g, 7 + unitIndex,
                            state2[111 + unitIndex * 11 + 6] + state2[14] -
                                    state2[1] + state2[39],
                            state2[111 + unitIndex * 11 + 7] + state2[15] -
                                    state2[2] + state2[39],
                            state2[111 + unitIndex * 11 + 5] == 1 ? 1 : 0, 0, 0);
                    if (animate) {
                        sprites[state2[111 + unitIndex * 11 + 2]].advance(7 + unitIndex,
                                animating2);
                    }
                } else {
                    screenY = (state2[111 + unitIndex * 11 + 7] -
                            state2[2]);
                    if (!animating2 && state2[0] == 1 &&
                            state2[111 + unitIndex * 11 + 1] == 0 &&
                            (state2[111 + unitIndex * 11 + 3] == 6 ||
                                    state2[111 + unitIndex * 11 + 3] == 7)) {
                        // Subtypes 6/7 shake by -3..3 pixels while play runs and animating2 is
                        // false.
                        screenY += (random.nextInt() & Integer.MAX_VALUE) % 7 + 0 - 3;
                    }
                    sprites[state2[111 + unitIndex * 11 + 2]].draw(g, 7 + unitIndex,
                            state2[111 + unitIndex * 11 + 6] - state2[1] +
                                    state2[39],
                            screenY + state2[39],
                            state2[111 + unitIndex * 11 + 5] == 1 ? 1 : 0, 0, 0);
                    if (animate) {
                        sprites[state2[111 + unitIndex * 11 + 2]].advance(7 + unitIndex,
                                animating2);
                    }

                    if (state2[111 + unitIndex * 11 + 1] == 1) {
                        if (isSpecialUnit(unitIndex)) {
                            sprites[26].drawFrame(g, 2,
                                    state2[111 + unitIndex * 11 + 6] - state2[1] +
                                            state2[39],
                                    screenY + state2[39] - 10, 0,
                                    0, 0);
                        } else {
                            sprites[26].drawFrame(g, 2,
                                    state2[111 + unitIndex * 11 + 6] - state2[1] +
                                            state2[39],
                                    screenY + state2[39] -
                                            2 * hitBoxes[state2[111 + unitIndex * 11 + 1]][state2[111 + unitIndex * 11 + 3]],
                                    0, 0, 0);
                        }

                        // The unit is more than 50 past the bottom of a 204-high view, so an
                        // indicator is drawn at y 196 instead.
                        if (screenY - 204 > 50) {
                            sprites[26].drawFrame(g, 3,
                                    state2[111 + unitIndex * 11 + 6] - state2[1], 196, 0, 0, 0);
                        }
                    }
                }
            }

            // Units are freed inside the draw loop: collected ones after their animation ends,
            // others once the scroll has passed them. This only happens for units drawn in the
            // current pass.
            if (state2[111 + unitIndex * 11 + 0] == 4) {
                if (sprites[state2[111 + unitIndex * 11 + 2]].isAnimationFinished(7 + unitIndex)) {
                    state2[111 + unitIndex * 11 + 0] = 0;
                }
            } else if (state2[111 + unitIndex * 11 + 0] != 0 && state2[2] - state2[111 + unitIndex * 11 + 7] > 0) {
                state2[111 + unitIndex * 11 + 0] = 0;
            }

        }
    }

    public static final void adjustEnergy(boolean add, int change) {
        if (state2[0] == 2) {
            return;
        }

        int oldTier = state2[11];

        if (add) {
            state2[10] += change;
        } else {
            int val2 = state2[10];
            // A loss keeps 80%, floored at state2[57]. For example, 250 becomes 200.
            state2[10] = state2[10] * 8 / 10;

            if (state2[10] < state2[57 + 0]) {
                state2[10] = state2[57 + 0];
            }

            state2[4] = state2[10] - val2;
            state2[5] = 5;
        }

        int i;
        // The tier is the number of thresholds state2[58..59] reached, 0 to 2. With thresholds 100
        // and 200, an energy of 150 gives tier 1.
        for (i = 1; i < 3; i++) {
            if (state2[10] < state2[57 + i]) {
                break;
            }
        }

        state2[11] = i - 1;

        if (oldTier != state2[11]) {
            sprites[22].setAnimation(1, 0 + state2[11], false);
        }
    }

    public static final void tickTimer(boolean flag) {
        // In mode 0 the timer stops once the scroll has reached the track end.
        if (gameMode == 0 && state2[2] >= state2[7] - 204) {
            return;
        }

        if (state2[0] != 2) {
            state2[40]--;
            // This fires only on the tick the counter goes from 1 to 0.
            if (state2[40] == 0) {
                if (flag) {
                    state2[41] = 1;
                    state2[0] = 6;
                } else {
                    state2[0] = 3;
                }
                sprites[25].setAnimation(4, 2, false);
            } else {
                state2[54] = 2;
            }
        }
    }

    public static final boolean isSpecialUnit(int index) {
        return (state2[111 + index * 11 + 1] == 1 && state2[111 + index * 11 + 3] == 0);
    }

}
