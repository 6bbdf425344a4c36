import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static Random random = new Random();
	public static Image backImage;
	public static Graphics backGraphics;
	public static Image layerImage;
	public static Graphics layerGraphics;
	public static Image overlayImage;
	public static Graphics overlayGraphics;
	public static int[] paletteColors;
	public static int[] offsetTable;
	public static int[] keyMasks;
	public static int cursorIndex;
	public static int cursorRow;
	public static int cursorColumn;
	public static int cursorCount;
	public static byte[][] tileMaps;
	public static int tileMapIndex;
	public static boolean tileMapLoaded;
	public static int fieldWidth;
	public static int fieldHeight;
	public static short[][] gridValues;
	public static int[] inputKeyMasks;
	public static byte[] flagBytes;
	public static int flagCount;
	public static Sprite[] sprites;
	public static byte[][] levelData;
	public static byte[][] resourceData;
	public static String[] strings;
	public static byte[][][] frameData;
	public static int[][] intTables;
	public static int sp_OSPselect;
	public static int sp_OSPstring;
	public static boolean sp_OSPtitle;
	public static boolean loadingDone;
	public static boolean loadingStarted;
	public static int gameMode;
	public static boolean firstRun;
	public static boolean sp_cheat;
	public static int loadStep;
	public static int loadTotal;
	public static int loadProgress;
	public static int[] bonusLevels;
	public static boolean restartPending;
	public static byte phase;
	public static boolean fireHeld;
	public static boolean fireRequested;
	public static int[] valueBuffer;
	public static int sp_hScrollPos;
	public static int sp_vScrollPos;
	public static int[] dropSlots;
	public static int[] frameTimers;
	public static String[] menuLabels;
	public static int selectedIndex;
	public static int menuCount;
	public static int visibleRows;
	public static int scrollOffset;
	public static int enabledCount;
	public static int ballX;
	public static int ballY;
	public static int ballSpeed;
	public static long ballTimer;
	public static byte levelIndex;
	public static int hitCount;
	public static int missCount;
	public static int state;
	public static int comboCount;
	public static int bonusTime;
	public static int animFrame;
	public static int bestScore;
	public static byte soundId;
	public static boolean paused2;
	public static boolean hasItemA;
	public static boolean hasItemB;
	public static boolean hasItemC;
	public static boolean confirmOpen;
	public static int pendingAction;
	public static boolean animating;
	public static boolean menuVisible;
	public static short[] slideOffsets;
	public static short[] scrollOffsets;
	public static Player[] players;
	public static int currentPlayer;
	public static int savedPlayer;
	public static int queuedPlayer;
	public static boolean soundEnabled;
	public static String statusText;
	public static int scoreTotal;
	public static int scoreBonus;
	public static int scoreTime;
	public static int scoreHits;
	public static int statValue;
	public static int statMax;
	public static int statStep;
	public static int statDelay;
	public static int speedFactor;
	public static int zoomFactor;
	public static byte iconMode;
	public static byte[] saveData;
	public static byte[] settingsData;
	public static byte settingsVersion;
	public static int[] levelScores;
	public static byte[] levelFlags;
	public static byte unlockedLevels;
	public static Image tileImage;
	public static Graphics tileGraphics;
	public static byte[][] tileData;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int targetX;
	public static int targetY;
	public static int moveX;
	public static int moveY;
	public static int frameX;
	public static int frameY;
	public static int frameStep;
	public static int frameDelay;
	public static int frameCount;
	public static byte[][] animSequences;
	public static byte[] startFrames;
	public static byte[] walkFrames;
	public static byte[] endFrames;
	public static byte[] frameDurations;
	public static byte[][] frameCounts;
	public static byte[] frameWidths;
	public static short[] frameHeights;
	public static byte[][] frameOffsets;
	public static long startTime;
	public static long lastFrameTime;
	public static long elapsedTime;
	public static final int[] skyColors;
	public static final int[] warmColors;
	public static int colorIndex;
	public static int[] keyCodeMasks;
	public static Graphics screenGraphics;
	public static int optionFlag;
	public static long frameStart;
	public static long frameEnd;
	public static int frameDuration;
	public static int currentLevelIndex;
	public static int levelCount;
	public static boolean keysLocked;
	public static boolean inputEnabled;
	public static int[] levelTypes;
	public static int inputHold;
	public static int keyPressed;
	public static int inputReleased;
	public static int keyHeld;
	public static int lastKey;
	public static boolean needsRepaint;
	public static boolean fullRepaint;
	public static int[] keyStates;
	public static boolean running;
	public static int frameRate;
	public static int tick;
	public static int repeatDelay;
	static DataInputStream dataStream;
	static String[] textLines;
	static int[] lineStarts;
	static int[] lineWidths;
	static int lineCount;
	static int resourceIndex;
	static int readStep;
	static int readOffset;
	static int readLength;
	static int chunkIndex;
	static int chunkCount;
	static int chunkOffset;
	static int chunkSize;
	static byte[] readBuffer;
	static int bufferPosition;
	static long randomSeed;
	static long randomState;
	static int bitCount;
	static byte[] decodeBuffer;
	static short[] decodeTable;

	static
	{
		int[] colorBands = {16719971, 0, 228, 208, 1, 16777215, 0, 229, 208, 1, 16628713, 0, 230, 33, 6, 16743340, 33, 230, 175,
				6, 16743340, 0, 236, 33, 1, 16719971, 33, 236, 175, 1, 16628713, 0, 237, 33, 1, 16719971, 33, 237, 175,
				1, 16743340, 0, 238, 33, 2, 16743340, 33, 238, 175, 2};
		short[] pathPoints = {73, 108, 96, 106, 112, 111, 130, 113, 143, 133, 141, 146, 141, 170, 120, 182, 61, 180, 35, 181,
				31, 166, 32, 146, 34, 126, 52, 103};
		short[] borderPoints = {32, 0, 42, 0, 97, 0, 104, 0, 169, 0, 184, 0, 208, 35, 208, 43, 208, 95, 208, 115, 208, 141, 208,
				146, 208, 192, 193, 203, 143, 203, 135, 203, 34, 203, 22, 203, 0, 198, 0, 194, 0, 173, 0, 169, 0, 148,
				0, 140, 0, 108, 0, 102, 0, 64, 0, 18};
		paletteColors = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
		offsetTable = new int[]{25, 31, 13, 19};
		keyMasks = new int[]{16388, 131328, 32784, 65600, 262176};
		cursorIndex = -1;
		cursorRow = -1;
		cursorColumn = -1;
		cursorCount = 0;
		tileMapIndex = -1;
		tileMapLoaded = false;
		fieldWidth = 402;
		fieldHeight = 154;
		gridValues = new short[6][15];
		inputKeyMasks = new int[]{16388, 131328, 32784, 65600, 262176};
		flagBytes = new byte[5];
		sprites = new Sprite[46];
		levelData = new byte[10][];
		resourceData = new byte[11][];
		frameData = new byte[28][][];
		intTables = new int[9][];
		firstRun = true;
		sp_cheat = false;
		loadStep = 0;
		bonusLevels = new int[]{1, 3, 5, 6};
		restartPending = false;
		slideOffsets = new short[]{51, 0, -10, 0};
		scrollOffsets = new short[]{-104, 0, -52, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -51, 0, -102, 0, -204};
		players = new Player[11];
		// -1 means no player; the check in state 17 relies on it.
		currentPlayer = -1;
		savedPlayer = -1;
		queuedPlayer = -1;
		speedFactor = 1;
		zoomFactor = 1;
		iconMode = 0;
		animSequences = new byte[][]{{0, 15, 7, 11, 3, 19, 23, 27}, {2, 0, 1}};
		startFrames = new byte[]{1, 17, 9, 13, 5, 21, 25, 29};
		walkFrames = new byte[]{1, 18, 10, 14, 6, 21, 25, 29};
		endFrames = new byte[]{2, 16, 8, 12, 4, 20, 24, 28};
		frameDurations = new byte[]{10, 2, 2, 2, 1, 2, 1, 1};
		byte[][] emptyFrames = {{-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1}};
		frameCounts = new byte[][]{{6, 6, 7, 7, 4, 7, 5, 5}, {32, 12, 15}};
		frameWidths = new byte[]{17, 25, 34};
		frameHeights = new short[]{71, 90, 88};
		frameOffsets = new byte[][]{{0, 8, 2, 2, 1, 2, 2, 2}, {0, 0, 5}};
		skyColors = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
				3333617, 7598335, 5434879, 2280929, 11204351};
		warmColors = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792,
				16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
		colorIndex = 0;
		keyCodeMasks = new int[]{2, 16388, 8, 32784, 262176, 65600, 128, 131328, 512};
		repeatDelay = 10;
		resourceIndex = -1;
		readStep = 1;
		readOffset = 0;
		readLength = 0;
		chunkIndex = 0;
		chunkCount = 0;
		chunkOffset = 0;
		chunkSize = 0;
	}

	public static final void setSelection(int hPos, int vScheme)
	{
		if (sp_hScrollPos == hPos && sp_vScrollPos == vScheme)
		{
			return;
		}
		sp_hScrollPos = hPos;
		sp_vScrollPos = vScheme;
	}

	public static final void drawSelectionMarkers(final Graphics g, final boolean skipBackgroundX)
	{
		// A value of -1 hides the marker. setSelection(-1, -1) hides both markers.
		if (sp_hScrollPos > -1)
		{
			sprites[3].drawFrame(g, sp_hScrollPos, 0, 196, 0, 0, 0);
		}

		if (sp_vScrollPos > -1)
		{
			sprites[3].drawFrame(g, sp_vScrollPos, 198, 196, 0, 0, 0);
		}
	}

	/**
	 * Cosine of an angle in degrees, read from the fixed-point quarter table in levelData[0].
	 */
	public static final int lookupTrig(int index)
	{
		int angle;
		if ((angle = index % 360) < 0)
		{
			angle += 360;
		}

		// Java's % keeps the sign of the dividend, so a negative index needs 360 added to land in
		// 0..359. For example, -30 gives -30, which becomes 330 and then reads entry 30 through
		// the last branch. Each entry is a big-endian signed 16-bit value stored as two bytes, so
		// levelData[0] must hold at least 91 entries (182 bytes) for angles 0 to 90.
		if (angle <= 90)		return (short) (((levelData[0][angle << 1] & 255) << 8) | (levelData[0][(angle << 1) + 1] & 255));
		// The quarter table is folded by symmetry, and only angles 0..90 are ever read. For
		// example, 120 returns the negated entry for 60, and 200 returns the negated entry for 20.
		if (angle <= 180)		return -(short) (((levelData[0][(180 - angle) << 1] & 255) << 8) | (levelData[0][((180 - angle) << 1) + 1] & 255));
		if (angle <= 270)		return -(short) (((levelData[0][(angle - 180) << 1] & 255) << 8) | (levelData[0][((angle - 180) << 1) + 1] & 255));
								return (short) (((levelData[0][(360 - angle) << 1] & 255) << 8) | (levelData[0][((360 - angle) << 1) + 1] & 255));
	}

	/**
	 * Starts a new menu.
	 *
	 * @param maxRows  maximum visible menu rows (-1 for unlimited)
	 * @param y        palette of the selected item
	 * @param x        palette of the other items
	 */
	public static final void initMenu(int maxRows, int y, int x)
	{
		clearMenu();
		dropSlots = new int[20];        // Action identifiers
		frameTimers = new int[20];      // Menu item types
		menuLabels = new String[20];
		selectedIndex = 0;
		menuCount = 0;
		visibleRows = maxRows;
		scrollOffset = 0;
		ballX = x;
		ballY = y;

		sprites[8].setAnimation(399, 0, true);
		sprites[8].setAnimation(398, 1, true);
		sprites[8].setAnimation(397, 2, true);
	}

	public static final void clearMenu()
	{
		menuCount = 0;
		dropSlots = null;
		frameTimers = null;
		dropSlots = null;
		System.gc();
	}

	public static final void addMenuItem(String text, int action, boolean hideFromList)
	{
		// Item kind 0 draws no icon, while kind 2 adds frame 28 of sprites[12] beside the label.
		addMenuItemWithKind(text, action, hideFromList ? 0 : 2);
	}

	public static final void addMenuItemWithKind(String text, int action, int itemKind)
	{
		// The arrays have a fixed capacity of 20 and exist only after initMenu. A 21st item, or a
		// call after clearMenu, throws.
		menuLabels[menuCount] = text;
		dropSlots[menuCount] = action;
		frameTimers[menuCount] = itemKind;
		menuCount++;

		// Items of kind 1 never move enabledCount, so wrapping upward lands on the last item added
		// with another kind.
		if (itemKind != 1)
		{
			enabledCount = menuCount;
		}
	}

	public static final void refreshMenu()
	{
		// Every selection move passes through here, so moving through a menu makes no sound on
		// level type 2.
		if (levelTypes[currentLevelIndex] == 2)
		{
			return;
		}
		playSound(-1, 0);
	}

	public static final void moveSelectionUp()
	{
		refreshMenu();

		if (menuCount > 1)
		{
			// Adding menuCount before subtracting keeps the value non-negative, so moving up from
			// item 0 wraps to the last item. For example, with 5 items, 0 goes to 4.
			selectedIndex = (selectedIndex + menuCount - 1) % menuCount;

			if (visibleRows > 0 && visibleRows < menuCount)
			{
				// Wrapping to the last item shows the final page. Otherwise the view scrolls early
				// enough to keep one row visible above the selection.
				if (selectedIndex == enabledCount - 1)
				{
					scrollOffset = enabledCount - visibleRows;
				}
				else if (selectedIndex < scrollOffset + 1)
				{
					scrollOffset = selectedIndex - 1;
				}

				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}
			}
		}
	}

	public static final void moveSelectionDown()
	{
		refreshMenu();

		if (menuCount > 1)
		{
			selectedIndex = (selectedIndex + 1) % menuCount;

			if (visibleRows > 0 && visibleRows < menuCount)
			{
				if (selectedIndex == 0)
				{
					scrollOffset = 0;
				}
				else if (selectedIndex > scrollOffset + visibleRows - 2)
				{
					scrollOffset = selectedIndex - visibleRows + 2;
				}
				// The offset is clamped so the window never runs past the last item.
				if (scrollOffset > menuCount - visibleRows)
				{
					scrollOffset = menuCount - visibleRows;
				}
			}
		}
	}

	public static final void drawMenuList(final Graphics g, final Sprite sprite, final int x, final int y, final int lineHeight)
	{
		// Palette to restore after drawing the menu
		final int savePalette = sprite.getPalette();

		// Number of visible items (clamped to available items)
		int visibleCount = menuCount;
		if (visibleRows > 0 && visibleRows < menuCount)
		{
			visibleCount = visibleRows;
		}

		// Starting Y offset for vertical centering
		int startY = -(visibleCount - 1) * lineHeight / 2;

		// Only the window scrollOffset .. scrollOffset+visibleCount is drawn, so callers must keep
		// scrollOffset within range. The move methods do this.
		for (int i = scrollOffset; i < scrollOffset + visibleCount; i++)
		{
			if (i == selectedIndex)
			{
				sprite.setPalette(ballY);
			}
			else
			{
				sprite.setPalette(ballX);
			}

			if (frameTimers[i] == 3)
			{
				sprite.setPalette(2);
			}

			sprite.measureText(menuLabels[i]);
			if (i == scrollOffset + 2 && levelTypes[currentLevelIndex] == 57)
			{
				sprite.drawString(g, menuLabels[i], x, y + startY, 3);
			}
			else
			{
				sprite.drawString(g, menuLabels[i], x, y + startY, 3);
			}

			if (frameTimers[i] == 2)
			{
				sprites[12].drawFrame(g, 28, 10, y + startY, 0, 0, 0);
			}
			else if (frameTimers[i] == 1)
			{
				sprites[12].drawFrame(g, 17, 10, y + startY, 0, 0, 0);
			}
			else if (frameTimers[i] == 3 && iconMode == 0)
			{
				sprites[12].drawAnimation(g, 396, x - Sprite.textWidth / 2 - 40, y + startY, 0, 0, 0);
				sprites[12].updateAnimation(396, animating);
			}

			// Selection cursor
			if (i == selectedIndex)
			{
				sprites[8].drawAnimation(g, 399, x + Sprite.textWidth / 2 + 18, y + startY, 0, 0, 0);
				sprites[8].updateAnimation(399, false);
			}

			startY += lineHeight;
		}

		// Scroll indicators
		if (scrollOffset > 0)
		{
			sprites[8].drawAnimation(g, 398, 104, y - visibleCount * lineHeight / 2 - 2, 0, 0, 0);
			sprites[8].updateAnimation(398, animating);
		}
		if (scrollOffset + visibleCount < menuCount && scrollOffset != -1)
		{
			sprites[8].drawAnimation(g, 397, 104, y + visibleCount * lineHeight / 2 + 2, 0, 0, 0);
			sprites[8].updateAnimation(397, animating);
		}

		sprite.setPalette(savePalette);
	}

	public static final void drawMessagePanel(final Graphics g, final String text)
	{
		sprites[7].drawFrame(g, 2, 104, 0, 0, 0, 0);
		sprites[1].drawTextBox(g, text, 104, 35, 90, -1, -1, 3, 0, true);
	}

	public static final void drawBackdropBands(final Graphics g)
	{
		int row = 0;
		for (int i = 0; i < 7; i++)
		{
			sprites[8].drawFrame(g, 0, i * 33, 0, 0, 0, 0);
		}
	}

	public static final void drawScrollRegion(final Graphics g, final int baseY, final int length, final boolean bgPaint)
	{
		if (bgPaint)
		{
			int startX = 0;
			int startY = 0;
			for (int y = 0; y < 1; y++)
			{
				for (int x = 0; x < 1; x++)
				{
					sprites[9].drawFrame(g, 0, x * 225, y * 225, 0, 0, 0);
				}
			}
		}

		// Drawing is limited to the band between baseY and baseY+length. Afterwards the clip is
		// always reset to the full 208x204 area, not to whatever clip the caller had set.
		g.setClip(0, baseY, 208, length);

		drawBackdropBands(g);

		g.setColor(0);
		// 5-pixel black strips edge the top and bottom of the band.
		g.fillRect(0, baseY, 208, 5);
		g.fillRect(0, baseY + length - 5, 208, 5);

		g.setClip(0, 0, 208, 204);
	}

	public static final void drawShakeEffect(final Graphics g)
	{
		if (ballSpeed >= 16)
		{
			return;
		}
		g.setColor(0);

		// oscillate rises from 0 to 8 and falls back to 0 as ballSpeed runs from 0 to 15. For
		// example, ballSpeed 10 gives 6.
		final int oscillate = ballSpeed <= 8 ? ballSpeed : 16 - ballSpeed;
		int offset = 0;

		for (int x = 0; x < 1; x++)
		{
			// top
			sprites[9].drawFrame(g, 1, x * 225, -96 + oscillate * 12 + 102, 0, 0, 0);
			// bottom
			sprites[9].drawFrame(g, 1, x * 225, 198 - oscillate * 12, 2, 0, 0);
		}

		// At oscillate 8 the top bar covers 0..102 and the bottom bar covers 102..204, so the
		// screen is fully black. States 6 and 12 switch screens at exactly that tick, ballSpeed 8.
		g.fillRect(0, -96 + oscillate * 12, 208, 102);	// top
		g.fillRect(0, 198 - oscillate * 12, 208, 102);	// bottom
	}

	/**
	 * Per-tick state machine: screen transitions, the failure menu,
	 * the combo timer and the in-game pause menu (state 17).
	 */
	public static final void updateGameState()
	{
		switch (state)
		{
		case 8:
		case 9:
		case 10:
			// These shortcuts only apply in states 8 to 10 with sp_cheat set. Both run the
			// state-12 transition from ballSpeed 0. markCell is called only in game mode 0 when
			// levelIndex is 6, 7 or 8, since levelIndex / 3 == 2.
			if (sp_cheat && (keyPressed & 0x800) != 0)
			{
				if (gameMode == 0 && levelIndex / 3 == 2)
				{
					markCell(phase, bestScore - 5, soundId);
				}
				repeatDelay = 10;
				fireHeld = true;
				ballSpeed = 0;
				state = 12;
				inputHold = inputReleased = keyPressed = keyHeld = 0;
				break;
			}
			if (sp_cheat && (keyPressed & 0x400) != 0)
			{
				repeatDelay = 10;
				fireRequested = true;
				ballSpeed = 0;
				state = 12;
				inputHold = inputReleased = keyPressed = keyHeld = 0;
			}
			break;

		default:
			break;
		}

		switch (state)
		{
			case 6:
				ballSpeed++;
				// This is the midpoint of the wipe, when drawShakeEffect has the screen covered.
				// The screens are pushed here, and the effect then opens again until ballSpeed
				// reaches 16.
				if (ballSpeed == 8)
				{
					setSelection(-1, -1);
					sp_OSPselect = 3 + bestScore - 5;
					sp_OSPtitle = true;
					sp_OSPstring = levelIndex;
					pushScreen(0);
					pushScreen(bestScore);
					requestPopScreen();
					break;
				}
				if (ballSpeed >= 16)
				{
					// A remaining combo time resumes the countdown in state 8; otherwise play goes
					// to state 9.
					if (comboCount != 0)
					{
						state = 8;
						break;
					}
					state = 9;
				}
				break;

			case 7:
				setSelection(2, -1);
				state = 6;
				break;

			case 8:
				// Combo timer counts down by the elapsed time
				if (comboCount >= 0 && System.currentTimeMillis() - ballTimer < 500L)
				{
					comboCount -= (int) (System.currentTimeMillis() - ballTimer);
					if (comboCount < 0)
					{
						comboCount = 0;
						state = 9;
						inputHold = inputReleased = keyPressed = keyHeld = 0;
					}
				}
				break;

			case 9:
				ballTimer = System.currentTimeMillis();
				break;

			case 10:
				// The post-increment means the branch runs once animFrame was already 32 before
				// this tick.
				if (animFrame++ >= 32)
				{
					if (gameMode == 2)
					{
						initMenu(-1, 1, 0);
						addMenuItem(strings[32], 0, true);
						addMenuItem(strings[33], 1, true);
						setSelection(0, -1);
						stopCurrentSound();
						state = 11;
						animating = true;
					}
					else
					{
						runCurrentScreen(8);
						if (fireHeld && gameMode == 0 && levelIndex / 3 == 2)
						{
							markCell(phase, bestScore - 5, soundId);
						}
						ballSpeed = 0;
						state = 12;
						inputHold = inputReleased = keyPressed = keyHeld = 0;
					}
				}
				ballTimer = System.currentTimeMillis();
				break;

			case 11:
				if ((keyPressed & 0x20100) != 0)
				{
					moveSelectionDown();
				}
				else if ((keyPressed & 0x4004) != 0)
				{
					moveSelectionUp();
				}
				else if ((keyPressed & 0x41020) != 0)
				{
					switch (dropSlots[selectedIndex])
					{
						case 0:
							runCurrentScreen(0);
							if (comboCount != 0)
							{
								state = 8;
							}
							else
							{
								state = 9;
							}
							setSelection(2, -1);
							break;
						case 1:
							runCurrentScreen(8);
							sp_OSPselect = 1;
							sp_OSPtitle = false;
							sp_OSPstring = levelIndex;
							pushScreen(0);
							pushScreen(72);
							requestPopScreen();
							break;
						default:
							break;
					}
					animating = false;
				}
				// Keys are cleared every tick, so a held key acts only once per press.
				inputHold = inputReleased = keyPressed = keyHeld = 0;
				break;

			case 12:
				ballSpeed++;
				if (ballSpeed == 8)
				{
					comboCount = 0;
					sp_OSPselect = 2;
					sp_OSPtitle = false;
					sp_OSPstring = levelIndex;
					pushScreen(0);
					pushScreen(51);
					requestPopScreen();
					hitCount = state;
					setSelection(-1, -1);
					break;
				}
				if (ballSpeed >= 16)
				{
					// hitCount was set to the state value at the midpoint tick, so this returns to
					// that value once the wipe completes.
					state = hitCount;
				}
				break;

			case 17:
				if (currentPlayer != 7 && currentPlayer != -1 && currentPlayer != -1)
				{
					stopCurrentSound();
				}
				if ((keyPressed & 0x41020) != 0)
				{
					switch (dropSlots[selectedIndex])
					{
						case 0:
							resumeGame();
							break;
						case 1:
							initMenu(-1, 1, 0);
							addMenuItem(strings[32], 12, true);
							addMenuItem(strings[33], 13, true);
							// Confirmation sub-menus open with the second item (strings[33])
							// preselected.
							selectedIndex = 1;
							hasItemC = true;
							break;
						case 2:
							// The label is rewritten in place so the toggle takes effect without
							// rebuilding the menu.
							soundEnabled = !soundEnabled;
							playSound(7, 0);
							menuLabels[selectedIndex] = soundEnabled ? strings[25] : strings[26];
							break;
						case 5:
							if (!confirmOpen)
							{
								confirmOpen = true;
								setSelection(-1, 1);
								needsRepaint = true;
							}
							break;
						case 6:
							initMenu(-1, 1, 0);
							addMenuItem(strings[32], 7, true);
							addMenuItem(strings[33], 8, true);
							selectedIndex = 1;
							hasItemA = true;
							break;
						case 7:
							comboCount = 0;
							if (restartPending)
							{
								restartPending = false;
							}
							sp_OSPselect = 1;
							sp_OSPtitle = false;
							sp_OSPstring = levelIndex;
							pushScreen(0);
							pushScreen(2);
							requestPopScreen();
							animating = false;
							break;
						case 8:
							hasItemA = false;
							paused2 = true;
							break;
						case 9:
							initMenu(-1, 1, 0);
							addMenuItem(strings[32], 10, true);
							addMenuItem(strings[33], 11, true);
							selectedIndex = 1;
							hasItemB = true;
							break;
						case 10:
							optionFlag ^= 1;
							break;
						case 11:
							hasItemB = false;
							paused2 = true;
							break;
						case 12:
							runCurrentScreen(0);
							if (comboCount != 0)
							{
								state = 8;
							}
							else
							{
								state = 9;
							}
							animating = false;
							hasItemC = false;
							setSelection(2, -1);
							break;
						case 13:
							hasItemC = false;
							paused2 = true;
							break;
						default:
							break;
					}
				}
				else if ((keyPressed & 0x2000) != 0)
				{
					// Back closes the innermost open layer first: the confirm panel, then any
					// sub-menu, and only then leaves the pause menu. Setting paused2 makes the
					// next block rebuild the main pause menu.
					if (confirmOpen)
					{
						confirmOpen = false;
						paused2 = true;
						setSelection(0, 1);
					}
					else if (hasItemC)
					{
						hasItemC = false;
						paused2 = true;
					}
					else if (hasItemA)
					{
						hasItemA = false;
						paused2 = true;
					}
					else if (hasItemB)
					{
						hasItemB = false;
						paused2 = true;
					}
					else
					{
						resumeGame();
					}
				}
				else if ((keyPressed & 0x20100) != 0 && !confirmOpen)
				{
					moveSelectionDown();
				}
				else if ((keyPressed & 0x4004) != 0 && !confirmOpen)
				{
					moveSelectionUp();
				}
				inputHold = inputReleased = keyPressed = keyHeld = 0;
				inputReleased = 0;
				inputHold = 0;
				break;

			default:
				break;
		}

		// Updating this every tick makes state 8 measure only the time since the previous tick.
		ballTimer = System.currentTimeMillis();

		// Open the in-game pause menu
		if ((keyPressed & 0x1000) != 0
			&& state != 17 && state != 16
			&& (state != 12 || ballSpeed != 8)
			&& (state != 6 || ballSpeed != 8)
			&& state != 11)
		{
			setSelection(0, 1);
			// The state before pausing is kept in missCount so the rebuilt menu can decide which
			// items to offer.
			missCount = state;
			state = 17;
			animating = true;
			paused2 = true;
			needsRepaint = true;
			savedPlayer = currentPlayer;
			stopCurrentSound();
			lastFrameTime = System.currentTimeMillis();
			inputHold = inputReleased = keyPressed = keyHeld = 0;
			repeatDelay = 10;
		}

		// Rebuild the pause menu
		if (paused2)
		{
			initMenu(-1, 1, 0);
			addMenuItem(strings[23], 0, true);
			addMenuItem(soundEnabled ? strings[25] : strings[26], 2, true);
			addMenuItem(strings[13], 5, true);
			// The strings[30] item (action 1) is offered only for level types 5 to 11, and never
			// when the game was paused from state 6, 10 or 12.
			if (levelTypes[currentLevelIndex] >= 5 && levelTypes[currentLevelIndex] <= 11 && missCount != 10 && missCount != 12 && missCount != 6)
			{
				addMenuItem(strings[30], 1, true);
			}
			addMenuItem(strings[31], 6, true);
			addMenuItem(strings[15], 9, true);
			confirmOpen = false;
			hasItemC = false;
			hasItemA = false;
			hasItemB = false;
			paused2 = false;
		}
	}
}
