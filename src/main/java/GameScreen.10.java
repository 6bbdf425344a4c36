import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static Random random = new Random();
	public static Image spriteSheet;
	public static Graphics bufferGraphics;
	public static Image fontImage;
	public static Graphics graphics;
	public static Graphics screenGraphics;
	public static int focusIndex;
	public static Sprite[] sprites;
	public static byte[][] tableData;
	public static String[] strings;
	public static byte[][][] levelTables;
	public static boolean cheatMode;
	public static int cheatStep;
	public static int lastStep;
	public static boolean fireHeld;
	public static boolean fireRequested;
	public static int[] animPositions;
	public static int scrollX;
	public static int scrollY;
	public static int[] dropSlots;
	public static int[] frameTimers;
	public static int countAb;
	public static int countAd;
	public static byte levelIndex;
	public static int state;
	public static boolean animating2;
	public static final int[] normalPalette;
	public static final int[] highlightPalette;
	public static Graphics canvasGraphics;
	public static int keyPressed;
	public static int keyHeld;
	public static boolean needsRepaint;
	public static int[] state2;

	/**
	 * Only slots 2 and up receive pieces. The type repeats the previous pick while state2[43]
	 * counts down, otherwise a fresh type is drawn from level table 9+levelIndex.
	 */
	public static final void spawnPiece(int index)
	{
		if (index < 2) return;
		// Rows carry a 4-byte header, so var5 is the highest pick. For example, a row length of 12
		// gives picks 0..7.
		int var5 = levelTables[9 + levelIndex][0].length - 4 - 1;
		int var3;
		int var2;
		if (state2[43] > 0)
		{
			state2[43]--;
			var2 = state2[38];
			var3 = state2[39];
		}
		else
		{
			do
			{
				// Masking the sign bit keeps the remainder non-negative. The draw repeats while
				// canPlace rejects, so the table must hold at least one acceptable type or this
				// loop never ends.
				var2 = (random.nextInt() & 2147483647) % (var5 - 0 + 1) + 0;
			} while (canPlace(var3 = levelTables[9 + levelIndex][0][var2 + 4]));
			// The repeat count is drawn from row 1 minus 1 up to row 2 minus 1. For example, 2 and
			// 4 give 1..3 repeats. Row 2 must not be below row 1.
			state2[43] = (random.nextInt() & 2147483647) % (levelTables[9 + levelIndex][2][var2 + 4] - 1 - (levelTables[9 + levelIndex][1][var2 + 4] - 1) + 1) + (levelTables[9 + levelIndex][1][var2 + 4] - 1);
		}
		int var4 = state2[40];
		// A repeated type 7 adds a flat 120. Otherwise the previous type's row-4 weight and the
		// new type's row-3 weight, each times 10, are added to state2[46]. The first spawn, with
		// state2[39] at -1, adds only state2[46].
		if (var3 == 7 && var3 == state2[39]) var4 += 120;
		else var4 += (state2[39] == -1? 0: levelTables[9 + levelIndex][4][state2[38] + 4] * 10 + levelTables[9 + levelIndex][3][var2 + 4] * 10) + state2[46];
		// Slot fields sit at 47+index with stride 50: +50 type, +200 the value above, +250 starts
		// at 160.
		state2[47 + index + 0] = 0;
		state2[47 + index + 50] = var3;
		state2[47 + index + 200] = var4;
		state2[47 + index + 250] = 160;
		state2[47 + index + 100] = 0;
		spawnEntity(state2[47 + index + 50], index);
		// The previous pick is updated only now because the value above still needed the old
		// state2[38] and state2[39].
		state2[38] = var2;
		state2[39] = var3;
		state2[40] = var4;
		state2[44]++;
		// Types 30+ and 20..29 are remembered separately so canPlace rejects them as repeats.
		// state2[44] counts spawns since the last one.
		if (var3 >= 30)
		{
			state2[42] = var3;
			state2[44] = 0;
		}
		else if (var3 >= 20)
		{
			state2[41] = var3;
			state2[44] = 0;
		}
		state2[45]++;
		// Every tableData[6][32]-th spawn, state2[46] decays by tableData[6][31]*10, floored at 0.
		// A zero divisor byte throws ArithmeticException once state2[46] is nonzero.
		if (state2[46] != 0 && state2[45] % (tableData[6][32] & 255) == 0)
		{
			state2[46] -= (tableData[6][31] & 255) * 10;
			if (state2[46] < 0) state2[46] = 0;
		}
	}

	// Returns true when the piece type has to be rejected and another one drawn.
	public static final boolean canPlace(int index)
	{
		boolean var2 = true;
		// On the first spawn only types below 20 are accepted.
		if (state2[39] == -1)
		{
			if (index < 20) var2 = false;
		}
		else if (state2[39] == index || state2[41] == index || state2[42] == index)
		{
		}
		else if (index < 20) var2 = false;
		else if (state2[44] > 10) var2 = false;
		return var2;
	}

	public static final void handleState2(int phase)
	{
		// Phase 0 builds state, 1 steps a frame, 2 draws, 3 releases.
		if (phase == 0)
		{
			state2 = new int[617];
			// Table 7 holds 12 bytes per level; for example, level 2 reads bytes 24..34. The & 255
			// reads them as unsigned.
			state2[23] = tableData[7][0 + 12 * levelIndex] & 255;
			state2[24] = tableData[7][1 + 12 * levelIndex] & 255;
			state2[25] = tableData[7][2 + 12 * levelIndex] & 255;
			// These values are stored as fixed point with 8 fraction bits, like setPosition.
			state2[48] = (tableData[7][3 + 12 * levelIndex] & 255) << 8;
			state2[49] = (tableData[7][4 + 12 * levelIndex] & 255) << 8;
			state2[50] = (tableData[7][5 + 12 * levelIndex] & 255) << 8;
			state2[51] = (tableData[7][6 + 12 * levelIndex] & 255) << 8;
			state2[52] = (tableData[7][7 + 12 * levelIndex] & 255) << 8;
			state2[53] = (tableData[7][8 + 12 * levelIndex] & 255) << 8;
			state2[54] = (tableData[7][9 + 12 * levelIndex] & 255) << 8;
			state2[2] = tableData[7][10 + 12 * levelIndex] & 255;
			state2[29] = tableData[7][108] & 255;
			state2[30] = tableData[7][109] & 255;
			state2[20] = 5;
			state2[26] = 73;
			state2[27] = 187;
			state2[41] = 0;
			state2[55] = -50;
			state2[62] = 168;
			state2[63] = -1;
			resetGame();
			// Entity 0 is the 44-wide paddle and entities 1..3 are the top, left and right edges.
			// Level entities therefore start at index 4, where the draw passes begin.
			addEntity(0, state2[26], state2[27], state2[26] + 44, state2[27]);
			addEntity(1, 0, 30, 207, 30);
			addEntity(1, 0, 54, 0, 204);
			addEntity(1, 207, 54, 207, 204);
			layoutLevel();
			sprites[37].setAnimation(0, 0, true);
			sprites[38].setAnimation(1, 38, true);
			sprites[38].setAnimation(2, 40, true);
			sprites[38].setAnimation(3, 38, true);
			for (int var5 = 0; var5 < 4; var5++) sprites[38].setAnimation(8 + var5, 59 + var5, true);
			// The range is 10..100 inclusive.
			state2[60] = (random.nextInt() & 2147483647) % 91 + 10;
			// The background is built once and reused until phase 3 clears it.
			if (spriteSheet == null)
			{
				spriteSheet = Image.createImage(208, 204);
				bufferGraphics = spriteSheet.getGraphics();
				sprites[39].drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
				sprites[38].drawFrame(bufferGraphics, 118, 0, 108, 0, 0, 0);
			}
			playSound(1, -1);
			state = 7;
		}
		if (phase == 1)
		{
			if (state == 9) updatePlayer2();
			if (state != 17)
			{
				updateEnemies();
				updateUnits();
			}
			if (state == 9)
			{
				updateMovement();
				updateDrops();
				updateTargetCycle();
				state2[42]++;
			}
			updateGameState();
		}
		if (phase == 2)
		{
			// In state 17 the scene is redrawn only on needsRepaint, but renderScreen runs every
			// time.
			if (state != 17 || needsRepaint)
			{
				// While state2[65] counts down, colour bands replace the cached background.
				if (state2[65] > 0) drawBands(canvasGraphics, state2[64] == 2? normalPalette: highlightPalette);
				else canvasGraphics.drawImage(spriteSheet, 0, 0, 0);
				sprites[38].drawAnimation(canvasGraphics, 2, state2[15], state2[16], 0, 0, 0);
				sprites[38].updateAnimation(2, animating2);
				sprites[38].drawFrame(canvasGraphics, 118, 0, 108, 0, 0, 0);
				state2[33] = 4;
				// Entity i uses animation slot i+12, as set in addEntity.
				int var4 = state2[33] + 12;
				// Kind-3 entities are drawn first, behind everything.
				while (state2[33] < state2[32])
				{
					if (state2[70 + state2[33] + 0] == 3)
					{
						sprites[38].drawAnimation(canvasGraphics, var4, (state2[70 + state2[33] + 188] + state2[70 + state2[33] + 282]) / 2, state2[70 + state2[33] + 235], 0, 0, 0);
						sprites[38].updateAnimation(var4, animating2);
					}
					state2[33]++;
					var4++;
				}
				state2[33] = 4;
				var4 = state2[33] + 12;
				// Kind 1/2 entities are drawn up to the player's y. This stops at the first lower
				// entity, so entities must be stored in ascending y, as layoutLevel's row order
				// gives.
				while (state2[33] < state2[32] && state2[70 + state2[33] + 235] <= state2[16])
				{
					if (state2[70 + state2[33] + 0] == 1 || state2[70 + state2[33] + 0] == 2)
					{
						sprites[38].drawAnimation(canvasGraphics, var4, (state2[70 + state2[33] + 188] + state2[70 + state2[33] + 282]) / 2, state2[70 + state2[33] + 235], 0, 0, 0);
						sprites[38].updateAnimation(var4, animating2);
						if (state2[70 + state2[33] + 47] == 6 && state2[70 + state2[33] + 376] == 4) sprites[38].drawFrame(canvasGraphics, 117, (state2[70 + state2[33] + 188] + state2[70 + state2[33] + 282]) / 2, state2[70 + state2[33] + 235], 0, 0, 0);
					}
					state2[33]++;
					var4++;
				}
				// In player modes 2 and 3 the three effect slots are drawn back to front with the
				// player on top. Otherwise the player is raised by height state2[17].
				if (state2[18] != 2 && state2[18] != 3) {
					sprites[38].drawAnimation(canvasGraphics, 3, state2[15], state2[16] - state2[17], 0, 0, 0);
					sprites[38].updateAnimation(3, animating2);
					int var5 = 0;
					while (var5 < 3)
					{
						if (state2[70 + var5 + 517 + 15 + 0] == 1) sprites[38].drawFrame(canvasGraphics, 124 + state2[70 + var5 + 517 + 15 + 3], state2[70 + var5 + 517 + 15 + 6], state2[70 + var5 + 517 + 15 + 9] - state2[70 + var5 + 517 + 15 + 12], 0, 0, 0);
						var5++;
					}
				} else {
					int var5 = 2;
					while (var5 >= 0)
					{
						if (state2[70 + var5 + 517 + 15 + 0] == 1)
						{
							sprites[38].drawAnimation(canvasGraphics, 8 + var5 + 1, state2[70 + var5 + 517 + 15 + 6], state2[70 + var5 + 517 + 15 + 9], 0, 0, 0);
							sprites[38].updateAnimation(8 + var5 + 1, animating2);
						}
						var5--;
					}
					sprites[38].drawAnimation(canvasGraphics, 8, state2[15], state2[16], 0, 0, 0);
					sprites[38].updateAnimation(8, animating2);
				}
				// This pass resumes at the index where the earlier pass stopped.
				while (state2[33] < state2[32])
				{
					if (state2[70 + state2[33] + 0] == 1 || state2[70 + state2[33] + 0] == 2)
					{
						sprites[38].drawAnimation(canvasGraphics, var4, (state2[70 + state2[33] + 188] + state2[70 + state2[33] + 282]) / 2, state2[70 + state2[33] + 235], 0, 0, 0);
						sprites[38].updateAnimation(var4, animating2);
						if (state2[70 + state2[33] + 47] == 6 && state2[70 + state2[33] + 376] == 4) sprites[38].drawFrame(canvasGraphics, 117, (state2[70 + state2[33] + 188] + state2[70 + state2[33] + 282]) / 2, state2[70 + state2[33] + 235], 0, 0, 0);
					}
					state2[33]++;
					var4++;
				}
				int var5 = 0;
				while (var5 < 3)
				{
					if (state2[70 + var5 + 517 + 0] == 1)
					{
						sprites[38].drawAnimation(canvasGraphics, 5 + var5, state2[70 + var5 + 517 + 6], state2[70 + var5 + 517 + 9], 0, 0, 0);
						sprites[38].updateAnimation(5 + var5, animating2);
					}
					var5++;
				}
				if (state2[58] == 1) {
					drawTooltip(canvasGraphics, strings[165 + state2[59]], 2, true, (state2[70 + state2[57] + 188] + state2[70 + state2[57] + 282]) / 2, state2[70 + state2[57] + 235] - 40, 10, 40, 0);
				}
				// state2[258], [305] and [352] are entity 0's x, y and x2 (base 70 plus field
				// offsets).
				if (state2[63] != 0) drawTooltip(canvasGraphics, strings[state2[62]], 2, true, (state2[258] + state2[352]) / 2, state2[305] - 40, 10, 60, 0);
				if (state2[55] != 0)
				{
					sprites[26].drawFrame(canvasGraphics, 1, state2[258], state2[305], 0, 0, 0);
					sprites[26].drawFrame(canvasGraphics, 0, state2[352], state2[305], 0, 0, 0);
				}
				sprites[37].drawAnimation(canvasGraphics, 0, (state2[258] + state2[352]) / 2, state2[305], 0, 0, 0);
				sprites[37].updateAnimation(0, animating2);
				var5 = 0;
				// Life icons run right to left 13 px apart; 5 lives give x 195, 182, 169, 156,
				// 143.
				while (var5 < state2[20])
				{
					sprites[38].drawAnimation(canvasGraphics, 1, 195 - var5 * 13, 197, 0, 0, 0);
					var5++;
				}
				sprites[38].updateAnimation(1, animating2);
			}
			renderScreen(canvasGraphics);
		}
		if (phase == 3)
		{
			// Dropping the image and state makes the next phase 0 rebuild both.
			stopCurrentSound();
			bufferGraphics = null;
			spriteSheet = null;
			state2 = null;
		}
	}

	/**
	 * Coordinates are fixed point with 8 fraction bits; state2[15..17] keep whole pixels. For
	 * example, 4736 gives 18.
	 */
	public static final void setPosition(int x, int y, int z)
	{
		state2[12] = x;
		state2[13] = y;
		state2[14] = z;
		state2[15] = state2[12] >> 8;
		state2[16] = state2[13] >> 8;
		state2[17] = state2[14] >> 8;
	}

	/**
	 * This is the inverse, with the fraction cleared; 18 gives 4608.
	 */
	public static final void setCellPosition(int x, int y, int z)
	{
		state2[15] = x;
		state2[16] = y;
		state2[17] = z;
		state2[12] = state2[15] << 8;
		state2[13] = state2[16] << 8;
		state2[14] = state2[17] << 8;
	}

	/**
	 * Appends at state2[32]. Fields are strided 47 apart from base 70 (+0 kind, +47 type,
	 * +188/+235 start, +282/+329 end), so at most 47 entities fit.
	 */
	public static final void addEntity(int type, int x, int y, int x2, int y2)
	{
		state2[70 + state2[32] + 0] = 1;
		state2[70 + state2[32] + 47] = type;
		state2[70 + state2[32] + 188] = x;
		state2[70 + state2[32] + 235] = y;
		state2[70 + state2[32] + 282] = x2;
		state2[70 + state2[32] + 329] = y2;
		int var8 = state2[32] + 12;
		switch (type) {
		case 2:
			state2[70 + state2[32] + 94] = 100;
			state2[46] += state2[70 + state2[32] + 94];
			sprites[38].setAnimation(var8, 2, true);
			break;
		case 3:
			state2[70 + state2[32] + 94] = 100;
			state2[46] += state2[70 + state2[32] + 94];
			// A random 0 or 1 picks direction +6 or -6, and the animation follows the sign.
			state2[70 + state2[32] + 141] = (random.nextInt() & 2147483647) % (1 - 0 + 1) + 0 == 0? 6: -6;
			sprites[38].setAnimation(var8, state2[70 + state2[32] + 141] < 0? 8: 10, true);
			break;
		case 4:
			state2[70 + state2[32] + 94] = 100;
			state2[46] += state2[70 + state2[32] + 94];
			sprites[38].setAnimation(var8, 16, true);
			break;
		case 5:
			state2[70 + state2[32] + 94] = 100;
			state2[46] += state2[70 + state2[32] + 94];
			state2[70 + state2[32] + 141] = (random.nextInt() & 2147483647) % (1 - 0 + 1) + 0 == 0? 6: -6;
			sprites[38].setAnimation(var8, state2[70 + state2[32] + 141] < 0? 26: 28, true);
			break;
		case 6:
			// Type 6 becomes kind 3 and is drawn in the back pass. Its direction depends on which
			// side of state2[45] it lies. Each one takes the next animation block, 5 apart.
			state2[70 + state2[32] + 0] = 3;
			state2[70 + state2[32] + 376] = 0;
			state2[70 + state2[32] + 141] = state2[70 + state2[32] + 235] <= state2[45]? 2: -2;
			sprites[38].setAnimation(var8, 44 + state2[44] * 5, true);
			state2[44]++;
			break;
		}
		state2[32]++;
	}

	public static final void setEntityData(int index, int type, int x, int y, int x2, int y2)
	{
		state2[70 + index + 0] = 1;
		state2[70 + index + 47] = type;
		state2[70 + index + 188] = x;
		state2[70 + index + 235] = y;
		state2[70 + index + 282] = x2;
		state2[70 + index + 329] = y2;
	}

	public static final void layoutLevel()
	{
		boolean var7 = false;
		int var8 = 0;
		byte var2 = levelTables[19 + levelIndex][0][2];
		byte var1 = levelTables[19 + levelIndex][0][3];
		// The grid of 18-px cells is centred; for example, 10 columns leave (207-180)/2 = 13 px.
		int var5 = (207 - 18 * var2) / 2;
		int var6 = (217 - 18 * var1) / 2;
		int var4 = levelTables[19 + levelIndex][0].length - 4;
		while (var8 < var4)
		{
			byte var3;
			if ((var3 = levelTables[19 + levelIndex][0][var8 + 4]) > 0) {
				// Cell value 5 makes no entity. It lowers state2[45] to that row's bottom edge and
				// triggers drawDividers once, which otherwise runs after the loop.
				if (var3 == 5) {
					if (state2[45] < var6 + (var8 / var2 + 1) * 18) state2[45] = var6 + (var8 / var2 + 1) * 18;
					if (!var7)
					{
						drawDividers();
						var7 = true;
					}
				} else {
					// Any other value v becomes type v+1, 18 px wide minus one, with y on the
					// row's bottom edge.
					addEntity(var3 - 1 + 2, var5 + var8 % var2 * 18, var6 + (var8 / var2 + 1) * 18, var5 + (var8 % var2 + 1) * 18 - 1, var6 + (var8 / var2 + 1) * 18);
					state2[40]++;
				}
			}
			var8++;
		}
		if (!var7) drawDividers();
		state2[67] = 14;
		int var10 = 0;
		while (var10 < 3)
		{
			int var11;
			do
			{
				// Picks 3 distinct indices in 0..min(9, state2[40]-1) into a bit mask. state2[40]
				// must be at least 3, or this never ends.
				var11 = (random.nextInt() & 2147483647) % ((9 < state2[40] - 1? 9: state2[40] - 1) - 0 + 1) + 0;
			} while ((state2[66] & 1 << var11) != 0);
			state2[66] |= 1 << var11;
			var10++;
		}
	}

	public static final void updatePlayer2()
	{
		switch (state2[19]) {
		case 0:
			if (state2[1] == 0)
			{
				// Before launch the aim point follows the paddle centre, shifted 13 px toward the
				// motion.
				int lv18 = 0;
				int lv20 = 182;
				if ((keyPressed & 262176) != 0)
				{
					state2[1] = 1;
					startAdvance(0, state2[49], false);
					state2[19] = 2;
					sprites[37].setAnimation(0, 3, false);
					// Launch turns a negative state2[55] positive so it counts down below.
					if (state2[55] < 0) state2[55] = -state2[55];
					if (state2[63] < 0) state2[63] = 0;
				}
				else if ((keyHeld & 32784) != 0)
				{
					lv18 = -13;
					lv20 = 186;
					state2[26] -= state2[22];
					// x is clamped to -13..176, so the right end reaches at most 220.
					if (state2[26] < -13) state2[26] = -13;
					if (sprites[37].getAnimation(0) != 1) sprites[37].setAnimation(0, 1, true);
				}
				else if ((keyHeld & 65600) != 0)
				{
					lv18 = 13;
					lv20 = 186;
					state2[26] += state2[22];
					if (state2[26] > 176) state2[26] = 176;
					if (sprites[37].getAnimation(0) != 2) sprites[37].setAnimation(0, 2, true);
				}
				else if (sprites[37].getAnimation(0) != 0) sprites[37].setAnimation(0, 0, true);
				setEntityData(0, 0, state2[26], state2[27], state2[26] + 44, state2[27]);
				setCellPosition(state2[26] + 22 + lv18, lv20, 0);
				if ((keyHeld & 32784) != 0 || (keyHeld & 65600) != 0)
				{
					// Speed grows by state2[25] per held frame, capped at state2[24]. Once the
					// piece is launched, starting to move resets it to state2[23].
					state2[22] += state2[25];
					if (state2[22] > state2[24]) state2[22] = state2[24];
					if (sprites[38].getAnimation(3) != 39) sprites[38].setAnimation(3, 39, true);
				}
				else if (sprites[38].getAnimation(3) != 38) sprites[38].setAnimation(3, 38, true);
			}
			else if ((keyHeld & 32784) != 0)
			{
				state2[19] = 1;
				state2[22] = state2[23];
				sprites[37].setAnimation(0, 6, false);
			}
			else if ((keyHeld & 65600) != 0)
			{
				state2[19] = 1;
				state2[22] = state2[23];
				sprites[37].setAnimation(0, 7, false);
			}
			break;
		case 1:
			if ((keyHeld & 32784) != 0)
			{
				state2[26] -= state2[22];
				if (state2[26] < -13) state2[26] = -13;
				if (sprites[37].getAnimation(0) != 6) sprites[37].setAnimation(0, 6, false);
			}
			else if ((keyHeld & 65600) != 0)
			{
				state2[26] += state2[22];
				if (state2[26] > 176) state2[26] = 176;
				if (sprites[37].getAnimation(0) != 7) sprites[37].setAnimation(0, 7, false);
			}
			else
			{
				state2[19] = 0;
				sprites[37].setAnimation(0, 0, true);
			}
			setEntityData(0, 0, state2[26], state2[27], state2[26] + 44, state2[27]);
			if ((keyHeld & 32784) != 0 || (keyHeld & 65600) != 0)
			{
				state2[22] += state2[25];
				if (state2[22] > state2[24]) state2[22] = state2[24];
			}
			break;
		case 2:
			if (sprites[37].isAnimationDone(0))
			{
				state2[19] = 0;
				sprites[37].setAnimation(0, 0, true);
			}
			if ((keyHeld & 32784) != 0)
			{
				state2[19] = 1;
				state2[22] = state2[23];
				sprites[37].setAnimation(0, 6, false);
			}
			else if ((keyHeld & 65600) != 0)
			{
				state2[19] = 1;
				state2[22] = state2[23];
				sprites[37].setAnimation(0, 7, false);
			}
			break;
		case 3:
			// When state2[21] runs out, the paddle snaps to entity 0's left end, or right end
			// minus 44, chosen by the facing animation.
			state2[21]--;
			if (state2[21] <= 0)
			{
				state2[19] = 0;
				if (sprites[37].getAnimation(0) == 6) state2[26] = state2[258];
				else state2[26] = state2[352] - 44;
				sprites[37].setAnimation(0, 0, true);
				setEntityData(0, 0, state2[26], state2[27], state2[26] + 44, state2[27]);
			}
			break;
		case 5:
			// After the dying animation a life is spent. The round restarts while lives remain; at
			// zero the block below ends the turn once, guarded by state2[41].
			if (sprites[37].isAnimationDone(0))
			{
				state2[20]--;
				if (state2[20] > 0)
				{
					state2[1] = 0;
					resetGame();
					if (state2[55] != 0) state2[55] = 0;
					state2[19] = 0;
					sprites[37].setAnimation(0, 0, true);
				}
			}
			break;
		}
		switch (state2[28]) {
		case 2:
		case 3:
			// Blinks 3 frames on, 3 off.
			if (state2[42] % 6 < 3) sprites[37].setBlink(1);
			else sprites[37].setBlink(0);
			break;
		}
		if (state2[20] == 1 && sprites[38].getAnimation(1) != 67) sprites[38].setAnimation(1, 67, true);
		else if (state2[20] != 1 && sprites[38].getAnimation(1) != 38) sprites[38].setAnimation(1, 38, true);
		if (state2[20] <= 0 && state2[41] == 0)
		{
			state2[41] = 1;
			setTurn(false);
			sprites[37].setAnimation(0, 5, true);
		}
		if (state2[63] > 0) state2[63]--;
		if (state2[55] > 0) state2[55]--;
		if (state2[65] > 0) state2[65]--;
	}

}
