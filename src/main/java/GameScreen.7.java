import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state lives in the flat int array state2; the constants below are offsets into it, and
 * every method here is static and reads or writes that shared array.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	// indices into state2
	private static final int STATE = 0;
	private static final int TW = 1;
	private static final int TH = 2;
	private static final int MAP_W = 3;
	private static final int MAP_H = 4;
	private static final int COOLDOWN_TIMER = 13;
	private static final int SNAKE_INTELLIGENCE = 14;
	private static final int COUNTDOWN_RESET = 16;
	private static final int COUNTDOWN_TIMER = 17;
	private static final int CYCLES = 18;
	private static final int COVER_POINT_X = 20;
	private static final int LINE = 21;
	private static final int PORTAL_ANIM_STATE = 30;
	private static final int RENDER_OFFSET_X = 31;
	private static final int RENDER_OFFSET_Y = 32;
	private static final int PLAYER_INDEX = 34;
	private static final int AT_MOUSE_POINTER = 37;
	private static final int SHOW_HEART_X = 42;
	private static final int SHOW_HEART_Y = 43;
	/**
	 * Two candy records of three ints occupy 944..949, which ends right before MARKER_OFFSETS at
	 * 950.
	 */
	private static final int CANDIES = 944;
	/**
	 * Four x/y pairs occupy 950..957, one pair per marker bit in AT_MOUSE_POINTER.
	 */
	private static final int MARKER_OFFSETS = 950;
	/**
	 * Actor i starts at 966 + i * 8; 13 records end at 1069, so state2 needs at least 1070
	 * entries.
	 */
	private static final int ACTORS = 966;

	// candy records, 3 ints each
	private static final int CANDY_COUNT = 2;
	private static final int CANDY_ACTIVE = 0;
	private static final int CANDY_COL = 1;
	private static final int CANDY_ROW = 2;

	// actor records, 8 ints each
	private static final int ACTOR_COUNT = 13;
	private static final int ACTOR_ACTIVE = 0;
	private static final int ACTOR_STATE = 1;
	private static final int ACTOR_ID = 2;
	private static final int ACTOR_DIR = 3;
	private static final int ACTOR_X = 4;
	private static final int ACTOR_Y = 5;
	private static final int ACTOR_VEL = 6;
	private static final int ACTOR_ANIM_STATE = 7;

	// actor types
	private static final int ACTIVE_PLAYER = 1;
	private static final int ACTIVE_ITEM = 3;
	private static final int ACTIVE_ENEMY = 4;

	// actor states
	private static final int ACTOR_STATE_INACTIVE = 1;
	private static final int ACTOR_STATE_FREE = 2;
	private static final int ACTOR_STATE_COUNTDOWN = 3;
	private static final int ACTOR_STATE_KISSING = 4;
	private static final int ACTOR_STATE_CAUGHT = 5;
	/**
	 * ATTACK has the same value as CAUGHT, so a player check for ATTACK also matches an enemy
	 * CAUGHT value and the reverse.
	 */
	private static final int ACTOR_STATE_ATTACK = 5;
	private static final int ACTOR_STATE_DAZED = 6;
	/**
	 * KNIFING has the same value as DAZED, so the two names differ only in which actor's state
	 * they are compared with.
	 */
	private static final int ACTOR_STATE_KNIFING = 6;
	private static final int ACTOR_STATE_KISSED = 8;

	// enemy ids
	private static final int ACTOR_SLIME = 0;
	private static final int ACTOR_SKELETON = 1;
	private static final int ACTOR_SNAKE = 2;

	// directions as bit flags
	private static final int DIR_NONE = 0;
	private static final int DIR_UP = 1;
	private static final int DIR_DOWN = 2;
	private static final int DIR_LEFT = 4;
	private static final int DIR_RIGHT = 8;

	private static final int STATE_GAME_OVER = 2;

	private static final int SPRITE_INDEX_GIRL = 27;
	private static final int SPRITE_INDEX_TILE = 28;
	private static final int SPRITE_INDEX_ENEMY1 = 29;
	private static final int SPRITE_INDEX_ENEMY2 = 30;
	private static final int SPRITE_INDEX_SNAKE = 31;

	private static final int MARKER_FRAME_INDEX = 4;
	private static final int SHADOW_FRAME_INDEX = 41;
	private static final int PLAYER_COVER_FRAME_INDEX = 2;
	private static final int HEART_SLOT = 1;
	private static final int MAP_OFFSET_INDEX = 4;

	// animations
	private static final int ANIM_WALK = 0;
	private static final int ANIM_ENEMY_WEAKED_KISSING_BEGIN = 4;
	private static final int ANIM_ENEMY_WEAKED_KISSING_END = 7;
	private static final int ANIM_ENEMY_WEAKED_KNIFING_BEGIN = 8;
	private static final int ANIM_ENEMY_WEAKED_KNIFING_END = 11;
	private static final int ANIM_ENEMY_DAZED = 12;
	private static final int ANIM_ENEMY_CAUGHT_KISSING = 16;
	private static final int ANIM_ENEMY_CAUGHT_KISSING_END = 19;
	private static final int ANIM_ENEMY_KISSING = 21;
	private static final int ANIM_SNAKE_SPEED_BEGIN = 22;
	private static final int ANIM_SNAKE_SPEED_END = 25;
	private static final int ANIM_PLAYER_KISSED = 24;
	private static final int ANIM_PLAYER_PICKUP = 28;
	private static final int ANIM_HEART = 35;

	/**
	 * Number of ticks written to COOLDOWN_TIMER when the player picks up an item.
	 */
	private static final int COOLDOWN_DURATION = 150;
	/**
	 * A shift of 3 multiplies by 8: a velocity of 2 slides a caught enemy 16 pixels per tick.
	 */
	private static final int ENEMY_TO_PIXEL_SHIFT = 3;

	public static Random random = new Random();
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static Image layerImage;
	public static Graphics layerGraphics;
	public static Image overlayImage;
	public static Graphics overlayGraphics;
	public static int[] pixelData;
	public static int[] maskData;
	public static int[] scratchData;
	public static int canvasWidth;
	public static int canvasHeight;
	public static byte[][] mapData;
	public static AnimatedSprite[] sprites;
	public static byte[][] levelData;
	public static byte[][][] resourceData;
	public static int[][] tableData;
	public static int cursorX;
	public static int cursorY;
	public static boolean running;
	public static boolean paused;
	public static int frameCounter;
	public static int tickCounter;
	public static int stepCounter;
	public static int[] keyBuffer;
	public static boolean animating2;
	public static int[] state2;

//********render********
	public static final void drawMarkers(Graphics g, int x, int y) {
		int i;
		// mark of mouse position
		for (i = 0; i < 4; i++) {
			if ((state2[AT_MOUSE_POINTER] & (1 << i)) != 0) {
				sprites[SPRITE_INDEX_TILE].draw(g,
						MARKER_FRAME_INDEX + i,
						state2[RENDER_OFFSET_X] + state2[MARKER_OFFSETS + (i * 2) + 0] + x,
						state2[RENDER_OFFSET_Y] + state2[MARKER_OFFSETS + (i * 2) + 1] + y,
						0, 0, 0);
				sprites[SPRITE_INDEX_TILE].update(MARKER_FRAME_INDEX + i, animating2);
			}
		}
	}

	/**
	 * Picks up at most one item per call: the first free item whose Manhattan distance to the
	 * player is under 6 pixels.
	 */
	public static final void checkPlayerCollision() {
		int i;
		// check if the player reaches an item
		for (i = 0; i < ACTOR_COUNT; i++) {
			// Manhattan distance: dx 3 and dy 2 give 5, which counts as a hit; 3 and 3 give 6,
			// which does not.
			if (((state2[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ITEM))
					&& ((state2[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_FREE))
					&& (Math.abs(state2[(i * 8) + ACTORS + ACTOR_X] - state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X]) + Math.abs(state2[(i * 8) + ACTORS
							+ ACTOR_Y] - state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y]) < 6)) {

				state2[(i * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_INACTIVE;
				sprites[SPRITE_INDEX_GIRL].setAnimation(state2[(state2[PLAYER_INDEX] * 8) + ACTORS
						+ ACTOR_ANIM_STATE], ANIM_PLAYER_PICKUP + state2[(i * 8) + ACTORS + ACTOR_ID],
						false);
				state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_KISSING;
				// Enemies show their weakened animations while this timer is above zero.
				state2[COOLDOWN_TIMER] = COOLDOWN_DURATION;
				return;
			}
		}
	}

	/**
	 * Runs once per tick for every enemy record; state drives which branch runs, and other record
	 * types are skipped.
	 */
	public static final void updateActors() {
		int actorIndex, spriteIndex;
		int row, col;
		int dirs;
		boolean canMove2;
		int chase;
		int dir;
		int vel;

		for (actorIndex = 0; actorIndex < ACTOR_COUNT; actorIndex++) {

			// update all enemies
			if (state2[(actorIndex * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ENEMY) {
				spriteIndex = getGirlSpriteIndex(state2[(actorIndex * 8) + ACTORS + ACTOR_ID]);
				// get current row and col
				col = state2[(actorIndex * 8) + ACTORS + ACTOR_X] / state2[TW];
				// Tile coordinates are taken before any move in this tick, so later steps use the
				// tile the enemy started on.
				row = state2[(actorIndex * 8) + ACTORS + ACTOR_Y] / state2[TH];

				// animations
				// countdown first
				if (state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_COUNTDOWN) {
					// check anim complete
					if (sprites[spriteIndex].isAnimationDone(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE])) {
						// start to move
						state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_FREE;

						// With bounds set, border tiles count as blocked, so a released enemy
						// never starts toward the edge.
						state2[(actorIndex * 8) + ACTORS + ACTOR_DIR] = pickRandomDirection(getAvailableDirections(col, row, true, false));
						sprites[spriteIndex].setAnimation(state2[(actorIndex * 8) + ACTORS
								+ ACTOR_ANIM_STATE],
								(state2[COOLDOWN_TIMER] > 0 ? ANIM_ENEMY_WEAKED_KISSING_BEGIN :
										ANIM_WALK)
										+ directionIndex(state2[(actorIndex * 8) + ACTORS + ACTOR_DIR]), true);
					}
				} else if (state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_FREE) {

					// Short-circuit order: a trapped enemy is never tested against the player in
					// the same tick.
					if (tryTrapActor(spriteIndex, actorIndex) || tryInteractWithPlayer(spriteIndex, actorIndex)) {
						// enemy is trapped or caught
					} else {

						// snake in its dash animation
						canMove2 = state2[(actorIndex * 8) + ACTORS + ACTOR_ID] == ACTOR_SNAKE
								&& sprites[spriteIndex].getAnimation(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE]) >=
										ANIM_SNAKE_SPEED_BEGIN
								&& sprites[spriteIndex].getAnimation(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE]) <=
										ANIM_SNAKE_SPEED_END ? true :
										false;

						// enemies move at half speed while the player kisses or knifes
						vel = state2[(actorIndex * 8) + ACTORS + ACTOR_VEL];
						if ((state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KNIFING) || (state2[(state2[PLAYER_INDEX] * 8) + ACTORS
								+ ACTOR_STATE] == ACTOR_STATE_KISSING)) {
							// Halves the speed, for example 3 becomes 1, while the player kisses
							// or knifes.
							vel >>= 1;
						}

						// While the snake's dash animation plays it does not choose a new
						// direction.
						if (canMove2) {
							// wait for the dash to finish
							if (sprites[SPRITE_INDEX_SNAKE].isAnimationDone(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE])) {
								// walk again and land on the next tile
								sprites[spriteIndex].setAnimation(state2[(actorIndex * 8) + ACTORS
										+ ACTOR_ANIM_STATE],
										ANIM_WALK + directionIndex(state2[(actorIndex
												* 8) + ACTORS + ACTOR_DIR]),
										true);
								// The dash ends by moving one whole tile: TW for horizontal
								// directions, TH for vertical ones.
								moveActor(actorIndex, (state2[(actorIndex * 8) + ACTORS + ACTOR_DIR] == DIR_LEFT || state2[(actorIndex * 8) + ACTORS
										+ ACTOR_DIR] == DIR_RIGHT ? state2[TW] : state2[TH]));
							}
						} else if (isNearTileCenter(state2[(actorIndex * 8) + ACTORS + ACTOR_X],
								state2[(actorIndex * 8) + ACTORS + ACTOR_Y],
								vel)) {

							// the snake sometimes looks two tiles ahead
							if ((state2[(actorIndex * 8) + ACTORS + ACTOR_ID] == ACTOR_SNAKE)
									&& (random.nextInt() & 0x7FFFFFFF) % 101 + 0 < state2[SNAKE_INTELLIGENCE]) {
								// SNAKE_INTELLIGENCE works as a percentage: the roll is 0..100, so
								// 0 never looks ahead and 101 or more always does.
								dirs = getAvailableDirections(col, row, true, true);
							} else {
								dirs = getAvailableDirections(col, row, true, false);
								// slimes do not turn back unless cornered
								if ((state2[(actorIndex * 8) + ACTORS + ACTOR_ID] == ACTOR_SLIME)
										&& (countBits(dirs) > 1)) {
									// A dead end leaves one bit, so the slime may still turn back
									// there.
									dirs &= ~getOppositeDirection(state2[(actorIndex * 8) + ACTORS + ACTOR_DIR]);
								}
							}

							// more than one way: prefer the ones towards (or away from) the player
							if (countBits(dirs) != 1) {
								// wander while the blink timer runs
								chase = (state2[PORTAL_ANIM_STATE] >= 0) ? 15 : chooseDirectionTowards(state2[(actorIndex * 8) + ACTORS
										+ ACTOR_X],
										state2[(actorIndex * 8) + ACTORS + ACTOR_Y],
										state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X],
										state2[(state2[PLAYER_INDEX] * 8) + ACTORS
												+ ACTOR_Y],
										state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING);
								// The chase mask only narrows the choice; if none of its
								// directions is open, all open ones stay.
								if ((dirs & chase) != 0) {
									dirs &= chase;
								}
							}

							dir = pickRandomDirection(dirs);
							// turn and update the animation
							setActorType(dir, actorIndex, canMoveTo(col, row,
									dir,
									false, false));
						}

						// Runs for every free enemy that was not trapped or caught, including
						// during a snake dash.
						moveActor(actorIndex, vel);

						refreshActorFrame(actorIndex);
					}
				} else if (state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING) {
					// check anim complete
					if (sprites[spriteIndex].isAnimationDone(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE])) {
						// start to move
						state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_FREE;
						sprites[spriteIndex].setAnimation(state2[(actorIndex * 8) + ACTORS
								+ ACTOR_ANIM_STATE], ANIM_WALK
								+ directionIndex(state2[(actorIndex * 8) + ACTORS + ACTOR_DIR]), true);
						// get up and go
						tickTimer();
					}
				} else if (state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_CAUGHT
						|| state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_DAZED) {
					// slides only in valid kissing anime frames
					if (sprites[spriteIndex].getAnimation(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE]) >= ANIM_ENEMY_CAUGHT_KISSING
							&& sprites[spriteIndex]
									.getAnimation(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE]) <=
									ANIM_ENEMY_CAUGHT_KISSING_END) {
						// check move
						moveActor(actorIndex, state2[(actorIndex * 8) + ACTORS
								+ ACTOR_VEL] << ENEMY_TO_PIXEL_SHIFT);
					}

					// check anim complete
					if (sprites[spriteIndex].isAnimationDone(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE])) {
						// leave the field and restart the countdown
						state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_INACTIVE;
						// A quarter of the reset value: 200 becomes 50.
						state2[COUNTDOWN_TIMER] = state2[COUNTDOWN_RESET] >> 2;
					}
				}
			}
		}
	}

	/**
	 * Keeps an enemy's animation in line with the player's weakened state; a negative cooldown
	 * leaves the animation untouched.
	 */
	public static final void refreshActorFrame(int actorIndex) {
		int spriteIndex = getGirlSpriteIndex(state2[(actorIndex * 8) + ACTORS + ACTOR_ID]);
		int animIndexOffset = 0;
		int frame = sprites[spriteIndex].getAnimation(state2[(actorIndex * 8) + ACTORS
				+ ACTOR_ANIM_STATE]);

		// check weaken
		if (state2[COOLDOWN_TIMER] > 0) {
			if (state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] ==
					ACTOR_STATE_KISSING) {
				// An animation already in the weakened range is left alone, so it is not restarted
				// every tick.
				if (frame < ANIM_ENEMY_WEAKED_KISSING_BEGIN || frame > ANIM_ENEMY_WEAKED_KISSING_END) {
					animIndexOffset = ANIM_ENEMY_WEAKED_KISSING_BEGIN;
				}
			} else if (state2[(state2[PLAYER_INDEX] * 8) + ACTORS +
					ACTOR_STATE] == ACTOR_STATE_KNIFING) {
				if (frame < ANIM_ENEMY_WEAKED_KNIFING_BEGIN || frame > ANIM_ENEMY_WEAKED_KNIFING_END) {
					animIndexOffset = ANIM_ENEMY_WEAKED_KNIFING_BEGIN;
				}
			}
			if (animIndexOffset != 0) {
				sprites[spriteIndex].setAnimation(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE],
						animIndexOffset + directionIndex(state2[(actorIndex *
								8) + ACTORS + ACTOR_DIR]), true);
			}
		} else if (state2[COOLDOWN_TIMER] == 0) {
			// end weak
			sprites[spriteIndex].setAnimation(state2[(actorIndex * 8) + ACTORS
					+ ACTOR_ANIM_STATE], ANIM_WALK
					+ directionIndex(state2[(actorIndex * 8) + ACTORS + ACTOR_DIR]), true);
		}
	}

	/**
	 * On a trap the enemy becomes DAZED and plays a non-looping dazed animation; returns true so
	 * the caller skips movement.
	 */
	public static final boolean tryTrapActor(int spriteIndex, int actorIndex) {
		if (isNearEnemy(state2[(actorIndex * 8) + ACTORS + ACTOR_X],
				state2[(actorIndex * 8) + ACTORS + ACTOR_Y])) {
			state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_DAZED;
			sprites[spriteIndex].setAnimation(state2[(actorIndex * 8) + ACTORS
					+ ACTOR_ANIM_STATE], ANIM_ENEMY_DAZED + directionIndex(state2[(actorIndex * 8) + ACTORS
							+ ACTOR_DIR]), false);

			return true;
		}
		return false;
	}

	/**
	 * Uses the same under-6-pixel Manhattan test as item pickup; returns true when the enemy's
	 * state changed this tick.
	 */
	public static final boolean tryInteractWithPlayer(int spriteIndex, int actorIndex) {
		if (Math.abs(state2[(actorIndex * 8) + ACTORS + ACTOR_X] - state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X])
				+ Math.abs(state2[(actorIndex * 8) + ACTORS + ACTOR_Y] - state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y]) < 6) {
			// player kissing or attacking
			if ((state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING)
					|| (state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_ATTACK)) {
				// set enemy caught
				state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_CAUGHT;
				// The caught enemy takes the player's direction, so its slide pushes it the way
				// the player faces.
				state2[(actorIndex * 8) + ACTORS + ACTOR_DIR] = state2[(state2[PLAYER_INDEX] * 8) +
						ACTORS + ACTOR_DIR];

				// Only a kiss catch plays the 16..19 animation that slides; an ATTACK catch plays
				// the dazed animation and stays in place.
				sprites[spriteIndex].setAnimation(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE],
						(state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING
								?
								ANIM_ENEMY_CAUGHT_KISSING
								: ANIM_ENEMY_DAZED) + directionIndex(state2[(actorIndex * 8) + ACTORS + ACTOR_DIR]), false);

				// show hearts
				if (state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING) {
					state2[SHOW_HEART_X] = state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X];
					state2[SHOW_HEART_Y] = state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y];
					sprites[SPRITE_INDEX_GIRL].setAnimation(HEART_SLOT, ANIM_HEART, false);
				}

				return true;
			} else {
				// try kiss player if no anime and move complete
				if (canMove(false)) {
					// enemy kisses the player
					state2[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_KISSING;
					// move enemy to player
					state2[(actorIndex * 8) + ACTORS + ACTOR_X] = state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X];
					// The enemy takes the player's exact position before the snap below moves it
					// to that tile's center.
					state2[(actorIndex * 8) + ACTORS + ACTOR_Y] = state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y];
					// snap enemy to its tile
					snapActorToGrid(false, actorIndex);

					// enemy kissing
					sprites[spriteIndex].setAnimation(state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE],
							ANIM_ENEMY_KISSING, false);
					// player is kissed
					state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_KISSED;
					sprites[SPRITE_INDEX_GIRL].setAnimation(state2[(state2[PLAYER_INDEX] * 8) + ACTORS
							+ ACTOR_ANIM_STATE], ANIM_PLAYER_KISSED, false);

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Any direction other than up, down or left, including DIR_NONE or -1, moves the actor right.
	 */
	public static final void moveActor(int actorIndex, int pixels) {

		if (state2[(actorIndex * 8) + ACTORS + ACTOR_DIR] == DIR_UP) {
			state2[(actorIndex * 8) + ACTORS + ACTOR_Y] -= pixels;
		} else if (state2[(actorIndex * 8) + ACTORS + ACTOR_DIR] == DIR_DOWN) {
			state2[(actorIndex * 8) + ACTORS + ACTOR_Y] += pixels;
		} else if (state2[(actorIndex * 8) + ACTORS + ACTOR_DIR] == DIR_LEFT) {
			state2[(actorIndex * 8) + ACTORS + ACTOR_X] -= pixels;
		} else {
			state2[(actorIndex * 8) + ACTORS + ACTOR_X] += pixels;
		}
	}

	/**
	 * Sorting swaps whole 8-int records, so actor indices change from frame to frame and only
	 * PLAYER_INDEX is refreshed.
	 */
	public static final void sortActorsByY() {
		int i, j, k;

		// sort actors by y so they are drawn back to front
		for (i = 0; i < ACTOR_COUNT; i++) {
			for (j = i + 1; j < ACTOR_COUNT; j++) {
				// Strict comparison: records with equal y are not swapped.
				if (state2[(j * 8) + ACTORS + ACTOR_Y] < state2[(i * 8) + ACTORS + ACTOR_Y]) {
					for (k = 0; k < 8; k++) {
						swapActorField(i, j, k);
					}
				}
			}
		}

		// If no player record exists, PLAYER_INDEX keeps its previous value.
		for (i = 0; i < ACTOR_COUNT; i++) {
			if (state2[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_PLAYER) {
				state2[PLAYER_INDEX] = i;
				break;
			}
		}
	}

	public static final void swapActorField(int actor1, int actor2, int field) {
		int temp;
		temp = state2[(actor1 * 8) + ACTORS + field];
		state2[(actor1 * 8) + ACTORS + field] = state2[(actor2 * 8) + ACTORS + field];
		state2[(actor2 * 8) + ACTORS + field] = temp;
	}

	/**
	 * Caught or dazed enemies and the kissed player are drawn here before the range passes, so
	 * everything else is drawn over them.
	 */
	public static final void drawActors(Graphics g, int x, int y) {
		int i;
		int spriteIndex;
		// caught enemies and the kissed player are drawn first
		for (i = 0; i < ACTOR_COUNT; i++) {
			if (state2[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ENEMY &&
					(state2[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_CAUGHT
							|| state2[(i * 8) + ACTORS + ACTOR_STATE] ==
									ACTOR_STATE_DAZED
							)) {

				spriteIndex = getGirlSpriteIndex(state2[(i * 8) + ACTORS + ACTOR_ID]);

				sprites[spriteIndex].draw(g, state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE],
						state2[RENDER_OFFSET_X] + state2[(i * 8) + ACTORS + ACTOR_X] + x,
						state2[RENDER_OFFSET_Y] + state2[(i * 8) +
								ACTORS + ACTOR_Y] + y,
						0, 0, 0);

				sprites[spriteIndex].update(state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE], animating2);
			} else if (state2[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_PLAYER &&
					state2[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSED) {
				sprites[SPRITE_INDEX_GIRL].draw(g, state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE],
						state2[RENDER_OFFSET_X] + state2[(i * 8) +
								ACTORS + ACTOR_X] + x,
						state2[RENDER_OFFSET_Y] + state2[(i * 8) +
								ACTORS + ACTOR_Y] + y,
						0, 0, 0);

				sprites[SPRITE_INDEX_GIRL].update(state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE], animating2);
			}
		}
	}

	/**
	 * Draws actors whose y lies in the half-open range (min, max]; a min of -1 includes y = 0.
	 */
	public static final void drawActorsInRange(Graphics g, int min, int max, int x, int y) {
		int i, m;
		int spriteIndex;
		for (i = 0; i < ACTOR_COUNT; i++) {
			m = state2[(i * 8) + ACTORS + ACTOR_Y];
			if (m > min && m <= max) {
				if (state2[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ENEMY &&
						state2[(i * 8) + ACTORS + ACTOR_STATE] >= ACTOR_STATE_FREE && state2[(i * 8) +
								ACTORS + ACTOR_STATE] <= ACTOR_STATE_KISSING) {
					// Enemies in states FREE through KISSING get a shadow under the sprite.
					sprites[SPRITE_INDEX_TILE].drawFrame(g, SHADOW_FRAME_INDEX,
							state2[RENDER_OFFSET_X] + state2[(i * 8) + ACTORS + ACTOR_X] + x,
							state2[RENDER_OFFSET_Y] + state2[(i * 8) +
									ACTORS + ACTOR_Y] + y,
							0, 0, 0);

					spriteIndex = getGirlSpriteIndex(state2[(i * 8) + ACTORS + ACTOR_ID]);

					sprites[spriteIndex].draw(g, state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE],
							state2[RENDER_OFFSET_X] + state2[(i * 8) + ACTORS + ACTOR_X] + x,
							state2[RENDER_OFFSET_Y] + state2[(i * 8) +
									ACTORS + ACTOR_Y] + y,
							0, 0, 0);

					sprites[spriteIndex].update(state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE], animating2);
				} else if (state2[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_PLAYER &&
						state2[(i * 8) + ACTORS + ACTOR_STATE] != ACTOR_STATE_KISSED) {
					// the player blinks while the timer runs
					if (state2[PORTAL_ANIM_STATE] < 0 || state2[PORTAL_ANIM_STATE] % 4 < 2 || state2[STATE] == STATE_GAME_OVER) {

						// Blinking: timer values 0 and 1 of every four are drawn, 2 and 3 are not.
						sprites[SPRITE_INDEX_GIRL].draw(g, state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE],
								state2[RENDER_OFFSET_X] + state2[(i * 8) +
										ACTORS + ACTOR_X] + x,
								state2[RENDER_OFFSET_Y] + state2[(i * 8) +
										ACTORS + ACTOR_Y] + y,
								0, 0, 0);

						sprites[SPRITE_INDEX_GIRL].update(state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE], animating2);
					}
				} else if (state2[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ITEM &&
						state2[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_FREE) {
					sprites[SPRITE_INDEX_TILE].draw(g, state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE],
							state2[RENDER_OFFSET_X] + state2[(i * 8) + ACTORS + ACTOR_X] + x,
							state2[RENDER_OFFSET_Y] + state2[(i * 8) +
									ACTORS + ACTOR_Y] + y,
							0, 0, 0);

					sprites[SPRITE_INDEX_TILE].update(state2[(i * 8) + ACTORS + ACTOR_ANIM_STATE], animating2);
				}
			}
		}
	}

	/**
	 * Sorting comes first so draw order and PLAYER_INDEX are current before anything is drawn.
	 */
	public static final void renderScene(Graphics g, int x, int y) {
		// draw stuff
		sortActorsByY();
		drawActors(g, x, y);
		if ((state2[CYCLES] == 0)) {
			// Without cycles a single pass covers the whole map height TH * MAP_H.
			drawActorsInRange(g, -1, state2[TH] * state2[MAP_H], x, y);
		} else {
			// draw map and guys
			drawActorsInRange(g, -1, state2[LINE], x, y);

			// Actors with y up to LINE are drawn before the cover frame and the rest after it, so
			// an actor exactly on LINE ends up under it.
			sprites[SPRITE_INDEX_TILE].draw(g, PLAYER_COVER_FRAME_INDEX,
					state2[RENDER_OFFSET_X] + state2[COVER_POINT_X] + x,
					state2[RENDER_OFFSET_Y] + state2[LINE] + y,
					0, 0, 0);
			sprites[SPRITE_INDEX_TILE].update(PLAYER_COVER_FRAME_INDEX, animating2);
			// cross line
			drawActorsInRange(g, state2[LINE], state2[TH] * state2[MAP_H], x, y);
		}
	}

//********access********
	public static final int findActorIndex(int active) {
		// Type 0 matches a record in any state; other types match only an INACTIVE record. Returns
		// -1 when none matches.
		int i;
		// first actor of this type that is inactive (any state for type 0)
		for (i = 0; i < ACTOR_COUNT; i++) {
			if ((state2[(i * 8) + ACTORS + ACTOR_ACTIVE] == active) &&
					(active == 0 || state2[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_INACTIVE)) {
				return i;
			}
		}
		return -1;
	}

	public static final int getGirlSpriteIndex(int id) {
		int spriteIndex;
		if (id == ACTOR_SLIME) {
			spriteIndex = SPRITE_INDEX_ENEMY1;
		} else if (id == ACTOR_SKELETON) {
			spriteIndex = SPRITE_INDEX_ENEMY2;
		} else if (id == ACTOR_SNAKE) {
			spriteIndex = SPRITE_INDEX_SNAKE;
		} else {
			// Callers index sprites[] with the result directly, and -1 is not a valid index there.
			spriteIndex = -1;
			System.out.println("----------Girl Error!---------");
		}
		return spriteIndex;
	}

	/**
	 * valid is the canMoveTo result for the next tile, so true means that tile is blocked.
	 */
	public static final void setActorType(int dir, int actorIndex, boolean valid) {
		int spriteIndex;
		// the snake dashes when the next tile is blocked
		if (state2[(actorIndex * 8) + ACTORS + ACTOR_ID] == ACTOR_SNAKE && valid) {
			// A snake facing a blocked tile restarts its dash even when its direction is
			// unchanged.
			state2[(actorIndex * 8) + ACTORS + ACTOR_DIR] = dir;
			// ensure there are no offsets
			snapActorToGrid(false, actorIndex);
			// force set anime if valid
			sprites[SPRITE_INDEX_SNAKE].setAnimation(
					state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE],
					ANIM_SNAKE_SPEED_BEGIN
							+ directionIndex(state2[(actorIndex * 8) + ACTORS + ACTOR_DIR]),
					false);
		} else if (state2[(actorIndex * 8) + ACTORS + ACTOR_DIR] != dir) {
			// Other actors are snapped and re-animated only on a real turn; keeping the same
			// direction leaves any offset within the tile.
			state2[(actorIndex * 8) + ACTORS + ACTOR_DIR] = dir;
			// ensure there are no offsets
			snapActorToGrid(false, actorIndex);
			// change anime
			spriteIndex = getGirlSpriteIndex(state2[(actorIndex * 8) + ACTORS + ACTOR_ID]);
			int frame = sprites[spriteIndex].getAnimation(
					state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE]);
			sprites[spriteIndex].setAnimation(
					state2[(actorIndex * 8) + ACTORS + ACTOR_ANIM_STATE],
					frameFor(frame, state2[(actorIndex * 8) + ACTORS +
						ACTOR_DIR]),
					true);
		}
	}

	/**
	 * Only single flags have an opposite; masks and DIR_NONE give DIR_NONE.
	 */
	public static final int getOppositeDirection(int dir) {
		return (dir == DIR_UP) ? DIR_DOWN :
				(dir == DIR_DOWN) ? DIR_UP :
						(dir == DIR_LEFT) ? DIR_RIGHT :
								(dir == DIR_RIGHT) ? DIR_LEFT :
										DIR_NONE;
	}

	/**
	 * Returns a uniformly chosen set bit of the low four bits of dirs.
	 */
	public static final int pickRandomDirection(int dirs) {
		int i, j;
		int pick;

		// Masking the sign bit keeps the modulus non-negative. A mask with no bits makes the
		// divisor zero and throws ArithmeticException. With DOWN|RIGHT (10), pick is 0 or 1, and 1
		// returns RIGHT (8).
		pick = (random.nextInt() & 0x7FFFFFFF) % (countBits(dirs) - 1 - 0 + 1) + 0;
		j = -1;
		for (i = 0; i < 4; i++) {
			if (((1 << i) & dirs) != 0) {
				if ((++j) == pick) {
					return (1 << i);
				}
			}
		}

		// no direction found
		return -1;
	}

	/**
	 * True when both axes are within warp of the tile center. With TW 16, x 70 gives 70 % 16 = 6
	 * and |6 - 8| = 2, so a warp of 3 passes. A step of warp pixels cannot jump over this window,
	 * whose width is 2 * warp - 1.
	 */
	public static final boolean isNearTileCenter(int x, int y, int warp) {
		return Math.abs((x % state2[TW]) - (state2[TW] >> 1)) < warp
				&& Math.abs((y % state2[TH]) - (state2[TH] >> 1)) < warp;
	}

	// true when the tile in that direction is blocked
	public static final boolean canMoveTo(int col, int row, int dir, boolean bounds, boolean chain) {
		// Returns true when blocked. The target tile wraps to the opposite edge, by one tile only.
		int col2, row2;
		boolean canMove1;

		col2 = col;
		row2 = row;
		// up=1 down=2 left=4 right=8
		// decrement rows > up
		if (dir == DIR_UP) {
			row2--;
			// increment rows > down
		} else if (dir == DIR_DOWN) {
			row2++;
			// decrement cols > left
		} else if (dir == DIR_LEFT) {
			col2--;
			// increment > right
		} else if (dir == DIR_RIGHT) {
			col2++;
		}

		// wrap around the map edges
		if (col2 == -1) {
			col2 = state2[MAP_W] - 1;
		} else if (col2 == state2[MAP_W]) {
			col2 = 0;
		}
		if (row2 == -1) {
			row2 = state2[MAP_H] - 1;
		} else if (row2 == state2[MAP_H]) {
			row2 = 0;
		}
		// the border counts as blocked
		if (bounds) {
			// With bounds set, every tile in the outer row or column counts as blocked whatever
			// the map holds.
			canMove1 = col2 == 0 || col2 == state2[MAP_W] - 1 || row2 == 0 || row2
					== state2[MAP_H] -
							1
					||
					mapData[0][MAP_OFFSET_INDEX + (row2 *
							state2[MAP_W]) +
							col2] >= 0;

		} else {
			// Map cells start after a 4-byte header and are stored row by row. Bytes are signed,
			// so values of 128 and above read as negative and are passable.
			int x = mapData[0][MAP_OFFSET_INDEX + (row2 * state2[MAP_W]) +
					col2];
			// walls are non-negative
			canMove1 = x >= 0;
		}

		// also check the tile after it
		if (chain) {
			boolean canMove2;

			// The wrapped tile is checked too, and the direction counts as blocked only when both
			// tiles are blocked; this gives the snake its jump over one wall tile.
			canMove2 = canMoveTo(col2, row2, dir, bounds, false);

			return canMove1 && canMove2;
		} else {
			return canMove1;
		}
	}

	/**
	 * With active set, index is ignored and the player record is snapped instead.
	 */
	public static final void snapActorToGrid(boolean active, int index) {
		// player?
		if (active) {
			state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X] = snapToGrid(state2[(state2[PLAYER_INDEX] * 8) +
					ACTORS + ACTOR_X], state2[TW]);
			state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y] = snapToGrid(state2[(state2[PLAYER_INDEX] * 8) +
					ACTORS + ACTOR_Y], state2[TH]);
		} else {
			state2[(index * 8) + ACTORS + ACTOR_X] = snapToGrid(state2[(index * 8) + ACTORS
					+ ACTOR_X], state2[TW]);
			state2[(index * 8) + ACTORS + ACTOR_Y] = snapToGrid(state2[(index * 8) + ACTORS
					+ ACTOR_Y], state2[TH]);
		}
	}

	/**
	 * Returns the center of the tile: c 37 with s 16 gives 2 * 16 + 8 = 40.
	 */
	public static final int snapToGrid(int c, int s) {
		// center of the tile
		return (c / s) * s + (s >> 1);
	}

	/**
	 * Sets a direction bit when canMoveTo reports that direction not blocked; the result ranges
	 * from 0 to 15.
	 */
	public static final int getAvailableDirections(int col, int row, boolean bounds, boolean chain) {
		return ((canMoveTo(col, row, DIR_UP, bounds, chain)) ? 0 : DIR_UP)
				| ((canMoveTo(col, row, DIR_DOWN, bounds, chain)) ? 0 : DIR_DOWN)
				| ((canMoveTo(col, row, DIR_LEFT, bounds, chain)) ? 0 : DIR_LEFT)
				| ((canMoveTo(col, row, DIR_RIGHT, bounds, chain)) ? 0 : DIR_RIGHT);
	}

	/**
	 * Returns the two directions toward the target, their opposites when block is set, or, on a
	 * 30-in-101 roll, all four.
	 */
	public static final int chooseDirectionTowards(int x1, int y1, int x2, int y2, boolean block) {
		int chase;
		// Equal coordinates resolve to LEFT and UP.
		int x = x1 < x2 ? DIR_RIGHT : DIR_LEFT;
		int y = y1 < y2 ? DIR_DOWN : DIR_UP;

		chase = x | y;
		// flee while the player is kissing
		if (block) {
			// XOR with 0xF turns toward into away: RIGHT|UP (9) becomes DOWN|LEFT (6).
			chase = chase ^ 0xF;
		}
		// otherwise wander now and then
		else if ((random.nextInt() & 0x7FFFFFFF) % 101 + 0 < 30) {
			chase = 0xF;
		}

		return chase;
	}

	public static final int countBits(int dirs) {
		int i, bits = 0;
		for (i = 0; i < 4; i++) {
			if (((1 << i) & dirs) != 0) {
				bits++;
			}
		}
		return bits;
	}

	/**
	 * True when an item record of any state, an active candy, any marker pair or the player
	 * matches the given values.
	 */
	public static final boolean isOccupied(int col, int row) {

		for (int i = 0; i < ACTOR_COUNT; i++) {
			if (state2[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ITEM
					&& col == state2[(i * 8) + ACTORS + ACTOR_X] && row == state2[(i * 8) + ACTORS + ACTOR_Y]) {

				return true;
			}
		}

		for (int i = 0; i < CANDY_COUNT; i++) {
			if (state2[(i * 3) + CANDIES + CANDY_ACTIVE] == 1 &&
					col == state2[(i * 3) + CANDIES + CANDY_COL] && row == state2[(i * 3) + CANDIES + CANDY_ROW]) {
				return true;
			}
		}

		for (int i = 0; i < 4; i++) {
			if (col == state2[MARKER_OFFSETS + (i * 2) + 0]
					&& row == state2[MARKER_OFFSETS + (i * 2) + 1]) {
				return true;
			}
		}

		if (col == state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X] && row == state2[(state2[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y]) {
			return true;
		}

		return false;
	}

}
