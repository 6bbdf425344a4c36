import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;
import java.io.IOException;
import java.io.InputStream;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static Image backBuffer;
	public static Graphics backBufferGraphics;
	// shared random source
	public static Random random = new Random();
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static Image labelImage;
	public static Graphics labelGraphics;
	public static Image backImage;
	public static Graphics backImageGraphics;
	public static int[] colors;
	public static int[] holdEndFrames;
	public static int[] laneKeyMasks;
	public static int shownHealth;
	public static int shownPower;
	public static int popupKind;
	public static int popupFramesLeft;
	public static byte[][] levelMap;
	public static int lastLivesDrawn;
	public static boolean hudRedraw;
	public static int backImageWidth;
	public static int backImageHeight;
	public static short[][] slotStates;
	public static int[] codeKeyMasks;
	public static byte[] firstCodeTaken;
	public static int frameCounter;
	public static Sprite[] sprites;
	public static byte[][] levelData;
	public static byte[][] soundData;
	// Text strings loaded from /TEXTS
	public static String[] strings;
	public static byte[][][] levelTables;
	public static int[][] noteCharts;
	public static int loadingStage;
	public static int loadingSubStage;
	public static boolean loadingUsesSubStage;
	public static boolean loadUntilDone;
	public static boolean drawn;
	public static int gameMode;
	public static boolean titleShowing;
	public static boolean cheatMode;
	public static int cheatStep;
	public static int selectedGame;
	public static int descriptionScrollY;
	public static int[] recordSlots;
	public static boolean storyEndPending;
	public static byte currentTier;
	public static boolean roundWon;
	public static boolean roundLost;
	public static int[] animPositions;
	public static int leftSoftKeyIcon;
	public static int rightSoftKeyIcon;
	public static int[] menuActions;
	public static int[] menuItemKinds;
	public static String[] menuLabels;
	public static int selectedIndex;
	public static int menuCount;
	public static int visibleRows;
	public static int scrollOffset;
	public static int enabledCount;
	public static int itemPalette;
	public static int selectedItemPalette;
	public static int wipeStep;
	public static long lastTickTime;
	public static byte levelIndex;
	public static int stateAfterWipe;
	public static int stateBeforePause;
	public static int state;
	public static int readyCountdown;
	public static int sceneCountdown;
	public static int animFrame;
	public static int gameType;
	public static byte seriesLives;
	public static boolean rebuildPauseMenu;
	public static boolean quitConfirmOpen;
	public static boolean exitConfirmOpen;
	public static boolean restartConfirmOpen;
	public static boolean helpPanelOpen;
	public static int currentMessage;
	public static boolean animationsFrozen;
	public static boolean seriesStarting;
	public static short[] bounceOffsets;
	public static short[] panelSlideOffsets;
	public static Player[] players;
	public static int currentPlayer;
	public static int musicTrack;
	public static int pausedSound;
	public static boolean soundEnabled;
	public static String scrollText;
	public static int scrollWidth;
	public static int scrollLeadIn;
	public static int scrollLength;
	public static int scrollLineHeight;
	public static int scrollPos;
	public static int scrollOffsetY;
	public static int scrollFirstLine;
	public static int scrollLineCount;
	public static int speedFactor;
	public static int scrollFontSprite;
	public static byte moreGamesVisited;
	public static byte[] levelRatings;
	public static byte[] tierNoticeSeen;
	public static byte firstClearNoticePending;
	public static int[] bestScores;
	public static byte[] bonusLevelStates;
	public static byte completedFlag;
	public static Image mapImage;
	public static Graphics mapGraphics;
	public static byte[][] backgroundTiles;
	public static int mapOffset;
	public static int mapWidth;
	public static int mapHeight;
	public static int backSpriteLayer;
	public static int frontSpriteLayer;
	public static int tileWidth;
	public static int tileHeight;
	public static int mapImageWidth;
	public static int mapImageHeight;
	public static int cachedLeft;
	public static int cachedRight;
	public static int cachedTop;
	public static int cachedBottom;
	public static byte[][] animSequences;
	public static byte[] startAnimations;
	public static byte[] walkAnimations;
	public static byte[] endAnimations;
	public static byte[] bonusValues;
	public static byte[][] hitBoxes;
	public static byte[] characterSizes;
	public static short[] playerScreenOffsets;
	public static byte[][] unitSpeeds;
	public static long startTime;
	public static long lastFrameTime;
	public static long elapsedTime;
	public static final int[] skyColors;
	public static final int[] warmColors;
	public static int paletteIndex;
	public static int[] keyCodeMasks;
	public static Graphics canvasGraphics;
	public static int flags;
	public static long frameStartTime;
	public static long screenOpenedTime;
	public static int frameTick;
	public static int screenQueueHead;
	public static int screenQueueTail;
	public static boolean popRequested;
	public static boolean needsInit;
	public static int[] screenQueue;
	public static int keysPressedMask;
	public static int keyPressed;
	public static int keysHeldMask;
	public static int keyHeld;
	public static int keysReleasedMask;
	public static boolean needsRepaint;
	public static boolean redrawPending;
	// Scratch state for the screen being shown. Each screen (runMapScreen and runRecordsScreen
	// among them) allocates it on setup, uses its slots its own way and nulls it on teardown. Type 5: note slots, 12 records of 8 ints from 68.
	// Type 7: pellet records of 3 ints from 44, beam records of 8 ints at 68, actor records of
	// 8 ints at 966 (the player is actor screenData[34]). Type 8: object slots from 47, each attribute
	// in a block of 50 entries.
	public static int[] screenData;
	public static boolean pausedByHide;
	public static int shakeX;
	public static int shakeY;
	public static int framesPerSecond;
	static DataInputStream input;
	static String[] configNames;
	static int[] fileLengths;
	static int[] configEntries;
	static int configEntryCount;
	static int currentFile;
	static int loadCursor;
	static int streamPosition;
	static int spriteLoadIndex;
	static int soundDataLoadIndex;
	static int levelDataLoadIndex;
	static int levelTablesLoadIndex;
	static int noteChartsLoadIndex;
	static byte[] compressedData;
	static int compressedLength;
	static long lzmaRange;
	static long lzmaCode;
	static int compressedPosition;
	static byte[] decodedData;
	static short[] lzmaProbabilities;

	static
	{
		colors = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
		holdEndFrames = new int[]{25, 31, 13, 19};
		laneKeyMasks = new int[]{16388, 131328, 32784, 65600, 262176};
		shownHealth = -1;
		shownPower = -1;
		popupKind = -1;
		popupFramesLeft = 0;
		lastLivesDrawn = -1;
		hudRedraw = false;
		backImageWidth = 402;
		backImageHeight = 154;
		slotStates = new short[6][15];
		codeKeyMasks = new int[]{16388, 131328, 32784, 65600, 262176};
		firstCodeTaken = new byte[5];
		sprites = new Sprite[46];
		levelData = new byte[10][];
		soundData = new byte[11][];
		levelTables = new byte[28][][];
		noteCharts = new int[9][];
		titleShowing = true;
		cheatMode = false;
		cheatStep = 0;
		recordSlots = new int[]{1, 3, 5, 6};
		storyEndPending = false;
		bounceOffsets = new short[]{51, 0, -10, 0};
		panelSlideOffsets = new short[]{-104, 0, -52, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -51, 0, -102, 0, -204};
		players = new Player[11];
		// -1 means no player; the check in state 17 relies on it.
		currentPlayer = -1;
		musicTrack = -1;
		pausedSound = -1;
		speedFactor = 1;
		scrollFontSprite = 1;
		moreGamesVisited = 0;
		animSequences = new byte[][]{{0, 15, 7, 11, 3, 19, 23, 27}, {2, 0, 1}};
		startAnimations = new byte[]{1, 17, 9, 13, 5, 21, 25, 29};
		walkAnimations = new byte[]{1, 18, 10, 14, 6, 21, 25, 29};
		endAnimations = new byte[]{2, 16, 8, 12, 4, 20, 24, 28};
		bonusValues = new byte[]{10, 2, 2, 2, 1, 2, 1, 1};
		hitBoxes = new byte[][]{{6, 6, 7, 7, 4, 7, 5, 5}, {32, 12, 15}};
		characterSizes = new byte[]{17, 25, 34};
		playerScreenOffsets = new short[]{71, 90, 88};
		unitSpeeds = new byte[][]{{0, 8, 2, 2, 1, 2, 2, 2}, {0, 0, 5}};
		skyColors = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
				3333617, 7598335, 5434879, 2280929, 11204351};
		warmColors = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792,
				16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
		paletteIndex = 0;
		keyCodeMasks = new int[]{2, 16388, 8, 32784, 262176, 65600, 128, 131328, 512};
		framesPerSecond = 10;
		currentFile = -1;
		loadCursor = 1;
		streamPosition = 0;
		spriteLoadIndex = 0;
		soundDataLoadIndex = 0;
		levelDataLoadIndex = 0;
		levelTablesLoadIndex = 0;
		noteChartsLoadIndex = 0;
	}

	public static final void setSoftKeyIcons(int leftIcon, int rightIcon)
	{
		if (leftSoftKeyIcon == leftIcon && rightSoftKeyIcon == rightIcon)
		{
			return;
		}
		leftSoftKeyIcon = leftIcon;
		rightSoftKeyIcon = rightIcon;
	}

	public static final void drawSoftKeyIcons(final Graphics g, final boolean unused)
	{
		// A value of -1 hides the marker. setSoftKeyIcons(-1, -1) hides both markers.
		if (leftSoftKeyIcon > -1)
		{
			sprites[3].drawFrame(g, leftSoftKeyIcon, 0, 196, 0, 0, 0);
		}

		if (rightSoftKeyIcon > -1)
		{
			sprites[3].drawFrame(g, rightSoftKeyIcon, 198, 196, 0, 0, 0);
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
	 * @param selectedPalette        palette of the selected item
	 * @param normalPalette        palette of the other items
	 */
	public static final void initMenu(int maxRows, int selectedPalette, int normalPalette)
	{
		clearMenu();
		menuActions = new int[20];        // Action identifiers
		menuItemKinds = new int[20];      // Menu item types
		menuLabels = new String[20];
		selectedIndex = 0;
		menuCount = 0;
		visibleRows = maxRows;
		scrollOffset = 0;
		itemPalette = normalPalette;
		selectedItemPalette = selectedPalette;

		sprites[8].setAnimation(399, 0, true);
		sprites[8].setAnimation(398, 1, true);
		sprites[8].setAnimation(397, 2, true);
	}

	public static final void clearMenu()
	{
		menuCount = 0;
		menuActions = null;
		menuItemKinds = null;
		menuActions = null;
		System.gc();
	}

	public static final void addMenuItem(String text, int action, boolean withoutIcon)
	{
		// Item kind 0 draws no icon, while kind 2 adds frame 28 of sprites[12] beside the label.
		addMenuItemWithKind(text, action, withoutIcon ? 0 : 2);
	}

	public static final void addMenuItemWithKind(String text, int action, int itemKind)
	{
		// The arrays have a fixed capacity of 20 and exist only after initMenu. A 21st item, or a
		// call after clearMenu, throws.
		menuLabels[menuCount] = text;
		menuActions[menuCount] = action;
		menuItemKinds[menuCount] = itemKind;
		menuCount++;

		// Items of kind 1 never move enabledCount, so wrapping upward lands on the last item added
		// with another kind.
		if (itemKind != 1)
		{
			enabledCount = menuCount;
		}
	}

	public static final void playMenuMoveSound()
	{
		// Every selection move passes through here, so moving through a menu makes no sound on
		// level type 2.
		if (screenQueue[screenQueueHead] == 2)
		{
			return;
		}
		playSound(-1, 0);
	}

	public static final void moveSelectionUp()
	{
		playMenuMoveSound();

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
		playMenuMoveSound();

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
				sprite.setPalette(selectedItemPalette);
			}
			else
			{
				sprite.setPalette(itemPalette);
			}

			if (menuItemKinds[i] == 3)
			{
				sprite.setPalette(2);
			}

			sprite.measureString(menuLabels[i]);
			if (i == scrollOffset + 2 && screenQueue[screenQueueHead] == 57)
			{
				sprite.drawString(g, menuLabels[i], x, y + startY, 3);
			}
			else
			{
				sprite.drawString(g, menuLabels[i], x, y + startY, 3);
			}

			if (menuItemKinds[i] == 2)
			{
				sprites[12].drawFrame(g, 28, 10, y + startY, 0, 0, 0);
			}
			else if (menuItemKinds[i] == 1)
			{
				sprites[12].drawFrame(g, 17, 10, y + startY, 0, 0, 0);
			}
			else if (menuItemKinds[i] == 3 && moreGamesVisited == 0)
			{
				sprites[12].drawAnimation(g, 396, x - Sprite.lastStringWidth / 2 - 40, y + startY, 0, 0, 0);
				sprites[12].updateAnimation(396, animationsFrozen);
			}

			// Selection cursor
			if (i == selectedIndex)
			{
				sprites[8].drawAnimation(g, 399, x + Sprite.lastStringWidth / 2 + 18, y + startY, 0, 0, 0);
				sprites[8].updateAnimation(399, false);
			}

			startY += lineHeight;
		}

		// Scroll indicators
		if (scrollOffset > 0)
		{
			sprites[8].drawAnimation(g, 398, 104, y - visibleCount * lineHeight / 2 - 2, 0, 0, 0);
			sprites[8].updateAnimation(398, animationsFrozen);
		}
		if (scrollOffset + visibleCount < menuCount && scrollOffset != -1)
		{
			sprites[8].drawAnimation(g, 397, 104, y + visibleCount * lineHeight / 2 + 2, 0, 0, 0);
			sprites[8].updateAnimation(397, animationsFrozen);
		}

		sprite.setPalette(savePalette);
	}

	public static final void drawMessagePanel(final Graphics g, final String text)
	{
		sprites[7].drawFrame(g, 2, 104, 0, 0, 0, 0);
		sprites[1].drawText(g, text, 104, 35, 90, -1, -1, 3, 0, true);
	}

	public static final void drawBackdropBands(final Graphics g)
	{
		for (int i = 0; i < 7; i++)
		{
			sprites[8].drawFrame(g, 0, i * 33, 0, 0, 0, 0);
		}
	}

	public static final void drawMenuBackdrop(final Graphics g, final int baseY, final int length, final boolean bgPaint)
	{
		if (bgPaint)
		{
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

	public static final void drawWipeEffect(final Graphics g)
	{
		if (wipeStep >= 16)
		{
			return;
		}
		g.setColor(0);

		// wipeDepth rises from 0 to 8 and falls back to 0 as wipeStep runs from 0 to 15. For
		// example, wipeStep 10 gives 6.
		final int wipeDepth = wipeStep <= 8 ? wipeStep : 16 - wipeStep;

		for (int x = 0; x < 1; x++)
		{
			// top
			sprites[9].drawFrame(g, 1, x * 225, -96 + wipeDepth * 12 + 102, 0, 0, 0);
			// bottom
			sprites[9].drawFrame(g, 1, x * 225, 198 - wipeDepth * 12, 2, 0, 0);
		}

		// At wipeDepth 8 the top bar covers 0..102 and the bottom bar covers 102..204, so the
		// screen is fully black. States 6 and 12 switch screens at exactly that tick, wipeStep 8.
		g.fillRect(0, -96 + wipeDepth * 12, 208, 102);	// top
		g.fillRect(0, 198 - wipeDepth * 12, 208, 102);	// bottom
	}

	/**
	 * Per-tick state machine: screen transitions, the failure menu,
	 * the countdown before play (state 8) and the in-game pause menu (state 17).
	 */
	public static final void updateGameState()
	{
		switch (state)
		{
		case 8:
		case 9:
		case 10:
			// These shortcuts only apply in states 8 to 10 with cheatMode set. Both run the
			// state-12 transition from wipeStep 0. markCell is called only in game mode 0 when
			// levelIndex is 6, 7 or 8, since levelIndex / 3 == 2.
			if (cheatMode && (keyPressed & 0x800) != 0)
			{
				if (gameMode == 0 && levelIndex / 3 == 2)
				{
					markCell(currentTier, gameType - 5, seriesLives);
				}
				framesPerSecond = 10;
				roundWon = true;
				wipeStep = 0;
				state = 12;
				keysPressedMask = keysHeldMask = keyPressed = keyHeld = 0;
				break;
			}
			if (cheatMode && (keyPressed & 0x400) != 0)
			{
				framesPerSecond = 10;
				roundLost = true;
				wipeStep = 0;
				state = 12;
				keysPressedMask = keysHeldMask = keyPressed = keyHeld = 0;
			}
			break;

		default:
			break;
		}

		switch (state)
		{
			case 6:
				wipeStep++;
				// This is the midpoint of the wipe, when drawWipeEffect has the screen covered.
				// The screens are pushed here, and the effect then opens again until wipeStep
				// reaches 16.
				if (wipeStep == 8)
				{
					setSoftKeyIcons(-1, -1);
					loadingStage = 3 + gameType - 5;
					loadingUsesSubStage = true;
					loadingSubStage = levelIndex;
					pushScreen(0);
					pushScreen(gameType);
					requestPopScreen();
					break;
				}
				if (wipeStep >= 16)
				{
					// With time left before play, the countdown goes on in state 8; otherwise play goes
					// to state 9.
					if (readyCountdown != 0)
					{
						state = 8;
						break;
					}
					state = 9;
				}
				break;

			case 7:
				setSoftKeyIcons(2, -1);
				state = 6;
				break;

			case 8:
				// The countdown before play runs down by the elapsed time
				if (readyCountdown >= 0 && System.currentTimeMillis() - lastTickTime < 500L)
				{
					readyCountdown -= (int) (System.currentTimeMillis() - lastTickTime);
					if (readyCountdown < 0)
					{
						readyCountdown = 0;
						state = 9;
						keysPressedMask = keysHeldMask = keyPressed = keyHeld = 0;
					}
				}
				break;

			case 9:
				lastTickTime = System.currentTimeMillis();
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
						setSoftKeyIcons(0, -1);
						stopCurrentSound();
						state = 11;
						animationsFrozen = true;
					}
					else
					{
						runCurrentScreen(8);
						if (roundWon && gameMode == 0 && levelIndex / 3 == 2)
						{
							markCell(currentTier, gameType - 5, seriesLives);
						}
						wipeStep = 0;
						state = 12;
						keysPressedMask = keysHeldMask = keyPressed = keyHeld = 0;
					}
				}
				lastTickTime = System.currentTimeMillis();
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
					switch (menuActions[selectedIndex])
					{
						case 0:
							runCurrentScreen(0);
							if (readyCountdown != 0)
							{
								state = 8;
							}
							else
							{
								state = 9;
							}
							setSoftKeyIcons(2, -1);
							break;
						case 1:
							runCurrentScreen(8);
							loadingStage = 1;
							loadingUsesSubStage = false;
							loadingSubStage = levelIndex;
							pushScreen(0);
							pushScreen(72);
							requestPopScreen();
							break;
						default:
							break;
					}
					animationsFrozen = false;
				}
				// Keys are cleared every tick, so a held key acts only once per press.
				keysPressedMask = keysHeldMask = keyPressed = keyHeld = 0;
				break;

			case 12:
				wipeStep++;
				if (wipeStep == 8)
				{
					readyCountdown = 0;
					loadingStage = 2;
					loadingUsesSubStage = false;
					loadingSubStage = levelIndex;
					pushScreen(0);
					pushScreen(51);
					requestPopScreen();
					stateAfterWipe = state;
					setSoftKeyIcons(-1, -1);
					break;
				}
				if (wipeStep >= 16)
				{
					// stateAfterWipe was set to the state value at the midpoint tick, so this returns to
					// that value once the wipe completes.
					state = stateAfterWipe;
				}
				break;

			case 17:
				if (currentPlayer != 7 && currentPlayer != -1 && currentPlayer != -1)
				{
					stopCurrentSound();
				}
				if ((keyPressed & 0x41020) != 0)
				{
					switch (menuActions[selectedIndex])
					{
						case 0:
							resumeFromPauseMenu();
							break;
						case 1:
							initMenu(-1, 1, 0);
							addMenuItem(strings[32], 12, true);
							addMenuItem(strings[33], 13, true);
							// Confirmation sub-menus open with the second item (strings[33])
							// preselected.
							selectedIndex = 1;
							restartConfirmOpen = true;
							break;
						case 2:
							// The label is rewritten in place so the toggle takes effect without
							// rebuilding the menu.
							soundEnabled = !soundEnabled;
							playSound(7, 0);
							menuLabels[selectedIndex] = soundEnabled ? strings[25] : strings[26];
							break;
						case 5:
							if (!helpPanelOpen)
							{
								helpPanelOpen = true;
								setSoftKeyIcons(-1, 1);
								needsRepaint = true;
							}
							break;
						case 6:
							initMenu(-1, 1, 0);
							addMenuItem(strings[32], 7, true);
							addMenuItem(strings[33], 8, true);
							selectedIndex = 1;
							quitConfirmOpen = true;
							break;
						case 7:
							readyCountdown = 0;
							if (storyEndPending)
							{
								storyEndPending = false;
							}
							loadingStage = 1;
							loadingUsesSubStage = false;
							loadingSubStage = levelIndex;
							pushScreen(0);
							pushScreen(2);
							requestPopScreen();
							animationsFrozen = false;
							break;
						case 8:
							quitConfirmOpen = false;
							rebuildPauseMenu = true;
							break;
						case 9:
							initMenu(-1, 1, 0);
							addMenuItem(strings[32], 10, true);
							addMenuItem(strings[33], 11, true);
							selectedIndex = 1;
							exitConfirmOpen = true;
							break;
						case 10:
							flags ^= 1;
							break;
						case 11:
							exitConfirmOpen = false;
							rebuildPauseMenu = true;
							break;
						case 12:
							runCurrentScreen(0);
							if (readyCountdown != 0)
							{
								state = 8;
							}
							else
							{
								state = 9;
							}
							animationsFrozen = false;
							restartConfirmOpen = false;
							setSoftKeyIcons(2, -1);
							break;
						case 13:
							restartConfirmOpen = false;
							rebuildPauseMenu = true;
							break;
						default:
							break;
					}
				}
				else if ((keyPressed & 0x2000) != 0)
				{
					// Back closes the innermost open layer first: the confirm panel, then any
					// sub-menu, and only then leaves the pause menu. Setting rebuildPauseMenu makes the
					// next block rebuild the main pause menu.
					if (helpPanelOpen)
					{
						helpPanelOpen = false;
						rebuildPauseMenu = true;
						setSoftKeyIcons(0, 1);
					}
					else if (restartConfirmOpen)
					{
						restartConfirmOpen = false;
						rebuildPauseMenu = true;
					}
					else if (quitConfirmOpen)
					{
						quitConfirmOpen = false;
						rebuildPauseMenu = true;
					}
					else if (exitConfirmOpen)
					{
						exitConfirmOpen = false;
						rebuildPauseMenu = true;
					}
					else
					{
						resumeFromPauseMenu();
					}
				}
				else if ((keyPressed & 0x20100) != 0 && !helpPanelOpen)
				{
					moveSelectionDown();
				}
				else if ((keyPressed & 0x4004) != 0 && !helpPanelOpen)
				{
					moveSelectionUp();
				}
				keysPressedMask = keysHeldMask = keyPressed = keyHeld = 0;
				keysHeldMask = 0;
				keysPressedMask = 0;
				break;

			default:
				break;
		}

		// Updating this every tick makes state 8 measure only the time since the previous tick.
		lastTickTime = System.currentTimeMillis();

		// Open the in-game pause menu
		if ((keyPressed & 0x1000) != 0
			&& state != 17 && state != 16
			&& (state != 12 || wipeStep != 8)
			&& (state != 6 || wipeStep != 8)
			&& state != 11)
		{
			setSoftKeyIcons(0, 1);
			// The state before pausing is kept in stateBeforePause so the rebuilt menu can decide which
			// items to offer.
			stateBeforePause = state;
			state = 17;
			animationsFrozen = true;
			rebuildPauseMenu = true;
			needsRepaint = true;
			musicTrack = currentPlayer;
			stopCurrentSound();
			lastFrameTime = System.currentTimeMillis();
			keysPressedMask = keysHeldMask = keyPressed = keyHeld = 0;
			framesPerSecond = 10;
		}

		// Rebuild the pause menu
		if (rebuildPauseMenu)
		{
			initMenu(-1, 1, 0);
			addMenuItem(strings[23], 0, true);
			addMenuItem(soundEnabled ? strings[25] : strings[26], 2, true);
			addMenuItem(strings[13], 5, true);
			// The strings[30] item (action 1) is offered only for level types 5 to 11, and never
			// when the game was paused from state 6, 10 or 12.
			if (screenQueue[screenQueueHead] >= 5 && screenQueue[screenQueueHead] <= 11 && stateBeforePause != 10 && stateBeforePause != 12 && stateBeforePause != 6)
			{
				addMenuItem(strings[30], 1, true);
			}
			addMenuItem(strings[31], 6, true);
			addMenuItem(strings[15], 9, true);
			helpPanelOpen = false;
			restartConfirmOpen = false;
			quitConfirmOpen = false;
			exitConfirmOpen = false;
			rebuildPauseMenu = false;
		}
	}

    public static final void renderScreen(final Graphics g) {
        g.setClip(0, 0, 208, 204);
        GameScreen.sprites[1].setPalette(0);
        switch (GameScreen.state) {
            case 0:
            case 1:
            case 2:
            case 14:
            case 15: {
                drawLevelHeader(g);
                break;
            }
            case 3: {
                drawLevelHeader(g);
                break;
            }
            case 4: {
                drawLevelHeader(g);
                int panelY;
                int panelX;
                // panelSlideOffsets holds x,y offset pairs, one pair per frame; after the last pair
                // the panel holds its final position.
                if (GameScreen.animFrame < GameScreen.panelSlideOffsets.length >> 1) {
                    panelX = 104 + GameScreen.panelSlideOffsets[GameScreen.animFrame * 2];
                    panelY = 122 + GameScreen.panelSlideOffsets[GameScreen.animFrame * 2 + 1];
                }
                else {
                    panelX = 104 + GameScreen.panelSlideOffsets[GameScreen.panelSlideOffsets.length - 2];
                    panelY = 122 + GameScreen.panelSlideOffsets[GameScreen.panelSlideOffsets.length - 1];
                }
                drawPanel(g, panelX, panelY);
                // The text moves mirrored about the screen centre, 208 - panelX, while the panel
                // follows panelX.
                GameScreen.sprites[1].drawText(g, GameScreen.strings[104], 208 - panelX, panelY, 168, -1, -1, 3, 0, true);
                break;
            }
            case 5: {
                drawLevelHeader(g);
                if (!GameScreen.sprites[0].isAnimationDone(5)) {
                    GameScreen.sprites[0].drawAnimation(g, 5, 104, 122, 0, 0, 0);
                    GameScreen.sprites[0].updateAnimation(5, GameScreen.animationsFrozen);
                }
                GameScreen.sprites[1].drawText(g, GameScreen.strings[105], 104, 122, 168, -1, -1, 3, 0, true);
                break;
            }
            case 6: {
                drawWipeEffect(g);
                break;
            }
            case 10: {
                int bannerTextIndex;
                if (GameScreen.roundWon) {
                    bannerTextIndex = ((GameScreen.gameMode == 2) ? 46 : 47);
                }
                else {
                    bannerTextIndex = 48;
                }
                g.setColor(16052850);
                g.fillRect(0, 94, 208, 16);
                GameScreen.sprites[4].drawFrame(g, 4, 104, 102, 0, 0, 0);
                // The banner slides in at 34 px per frame and is hidden while moving. From frame 4
                // (136 clamped to 104) it shows for 2 frames and hides for 2.
                int bannerX = 34 * GameScreen.animFrame;
                boolean bannerShown = false;
                if (bannerX > 104) {
                    bannerX = 104;
                    bannerShown = (GameScreen.animFrame % 4 < 2);
                }
                if (bannerShown) {
                    GameScreen.sprites[1].setPalette(GameScreen.roundWon ? 1 : 0);
                    GameScreen.sprites[1].drawText(g, GameScreen.strings[bannerTextIndex], bannerX, 102, 168, -1, -1, 3, 0, true);
                    break;
                }
                break;
            }
            case 11:
            case 16: {
                drawMenuBackdrop(g, 30, 142, GameScreen.needsRepaint);
                GameScreen.sprites[1].drawText(g, GameScreen.strings[35], 104, 61, 208, -1, -1, 17, 0, true);
                drawMenuList(g, GameScreen.sprites[1], 104, 122, 20);
                break;
            }
            case 12: {
                drawWipeEffect(g);
                break;
            }
            case 13: {
                drawLevelHeader(g);
                // Past the end of bounceOffsets the last offset is held; roundWon picks whether
                // the panel moves down or up.
                final short bounceOffset = (GameScreen.animFrame < GameScreen.bounceOffsets.length) ? GameScreen.bounceOffsets[GameScreen.animFrame] : GameScreen.bounceOffsets[GameScreen.bounceOffsets.length - 1];
                final int messagePanelX = 104, messagePanelY = GameScreen.roundWon ? (122 + bounceOffset) : (122 - bounceOffset);
                drawPanel(g, messagePanelX, messagePanelY);
                GameScreen.sprites[1].drawText(g, GameScreen.strings[GameScreen.currentMessage], 104, messagePanelY, 168, -1, -1, 3, 0, true);
                break;
            }
            case 17: {
                if (GameScreen.stateBeforePause == 6 || GameScreen.stateBeforePause == 12) {
                    drawWipeEffect(g);
                }
                drawMenuBackdrop(g, 30, 142, GameScreen.needsRepaint);
                if (GameScreen.helpPanelOpen) {
                    // Offset by 5: gameType 5 selects strings[79] and strings[97].
                    GameScreen.sprites[1].drawString(g, new StringBuffer().append("^1").append(GameScreen.strings[79 + GameScreen.gameType - 5]).toString(), 104, 80, 3);
                    GameScreen.sprites[2].drawText(g, GameScreen.strings[97 + GameScreen.gameType - 5], 104, 115, 198, -1, -1, 3, 0, true);
                    break;
                }
                if (GameScreen.restartConfirmOpen) {
                    GameScreen.sprites[1].drawText(g, GameScreen.strings[36], 104, 61, 208, -1, -1, 17, 0, true);
                    drawMenuList(g, GameScreen.sprites[1], 104, 122, 20);
                    break;
                }
                if (GameScreen.quitConfirmOpen) {
                    GameScreen.sprites[1].drawText(g, GameScreen.strings[34], 104, 61, 208, -1, -1, 17, 0, true);
                    drawMenuList(g, GameScreen.sprites[1], 104, 122, 20);
                    break;
                }
                if (GameScreen.exitConfirmOpen) {
                    GameScreen.sprites[1].drawText(g, GameScreen.strings[37], 104, 61, 208, -1, -1, 17, 0, true);
                    drawMenuList(g, GameScreen.sprites[1], 104, 122, 20);
                    break;
                }
                drawMenuList(g, GameScreen.sprites[1], 104, 102, 20);
                break;
            }
        }
        drawSoftKeyIcons(g, false);
    }

    public static final boolean isFinalLevel() {
        // In mode 0 levels come three per stage, so indices 6 to 8 form the last stage; in mode 1
        // index 8 is last. Neither counts unless roundWon is set.
        if (GameScreen.roundWon && ((GameScreen.gameMode == 0 && GameScreen.levelIndex / 3 == 2) || (GameScreen.gameMode == 1 && GameScreen.levelIndex == 8))) {
            return true;
        }
        return false;
    }

    public static final void resumeFromPauseMenu() {
        setSoftKeyIcons(2, -1);
        if (GameScreen.musicTrack == 8 || GameScreen.musicTrack == 9 || GameScreen.musicTrack == 10 || GameScreen.musicTrack == 0 || GameScreen.musicTrack == 1) {
            // Level type 5 plays the track with its default loop count; other levels loop it
            // forever.
            if (GameScreen.screenQueue[GameScreen.screenQueueHead] == 5) {
                playSound(GameScreen.musicTrack, 0);
            }
            else {
                playSound(GameScreen.musicTrack, -1);
            }
        }
        // stateBeforePause holds the state to return to.
        GameScreen.state = GameScreen.stateBeforePause;
        GameScreen.animationsFrozen = false;
        // Shifting startTime by the time since lastFrameTime keeps the paused span out of elapsed
        // time measured from startTime.
        GameScreen.startTime += System.currentTimeMillis() - GameScreen.lastFrameTime;
    }

    public static final void drawLevelHeader(final Graphics graphics) {
        GameScreen.sprites[1].drawString(graphics, GameScreen.strings[79 + GameScreen.selectedGame], 104, 16, 3);
        if (GameScreen.gameMode == 0) {
            // Stage number shown is levelIndex / 3 + 1, so index 7 shows stage 3.
            GameScreen.sprites[1].drawString(graphics, new StringBuffer().append(GameScreen.strings[42]).append(" ").append(GameScreen.levelIndex / 3 + 1).toString(), 104, 40, 3);
        }
        else if (GameScreen.gameMode == 2) {
            GameScreen.sprites[1].drawString(graphics, GameScreen.strings[9], 104, 40, 3);
        }
        else if (GameScreen.gameMode == 1) {
            GameScreen.sprites[1].drawString(graphics, new StringBuffer().append(GameScreen.strings[42]).append(" ").append(GameScreen.levelIndex + 1).toString(), 104, 40, 3);
        }
    }

    public static final void drawPanel(final Graphics graphics, final int x, final int y) {
        graphics.setColor(16052850);
        // The 122 x 30 box spans x - 60 to x + 62 and y - 16 to y + 14 around the frame drawn at
        // (x, y).
        graphics.fillRect(x - 60, y - 16, 122, 30);
        GameScreen.sprites[4].drawFrame(graphics, 2, x, y, 0, 0, 0);
    }

    public static final void finishGame(final boolean won) {
        GameScreen.animFrame = 0;
        GameScreen.state = 10;
        GameScreen.roundWon = won;
        // roundLost is always set to the opposite of roundWon; animFrame 0 restarts the state
        // 10 banner.
        GameScreen.roundLost = !won;
    }

    public static final void startLevel(final int gameType, final byte levelIndex) {
        GameScreen.roundWon = false;
        GameScreen.roundLost = false;
        GameScreen.seriesStarting = true;
        GameScreen.levelIndex = levelIndex;
        if (GameScreen.gameMode == 2) {
            GameScreen.seriesLives = 1;
        }
        else {
            GameScreen.seriesLives = 3;
        }
        GameScreen.loadingStage = 2;
        GameScreen.loadingUsesSubStage = false;
        GameScreen.loadingSubStage = GameScreen.levelIndex;
        pushScreen(0);
        GameScreen.gameType = gameType;
        pushScreen(51);
        requestPopScreen();
    }

    public static final void loadPlayers() {
        try {
            for (int i = 0; i < GameScreen.soundData.length; ++i) {
                // Players that already exist are skipped, so calling again only retries entries
                // still null. An exception from createPlayer ends the loop for all later entries.
                if (GameScreen.soundData[i] != null && GameScreen.players[i] == null) {
                    // "MThd" header marks MIDI data, "RIFF" marks WAV data
                    if (GameScreen.soundData[i][0] == 77 && GameScreen.soundData[i][1] == 84 && GameScreen.soundData[i][2] == 104 && GameScreen.soundData[i][3] == 100) {
                        GameScreen.players[i] = Manager.createPlayer(new ByteArrayInputStream(GameScreen.soundData[i]), "audio/midi");
                    }
                    else if (GameScreen.soundData[i][0] == 82 && GameScreen.soundData[i][1] == 73 && GameScreen.soundData[i][2] == 70 && GameScreen.soundData[i][3] == 70) {
                        GameScreen.players[i] = Manager.createPlayer(new ByteArrayInputStream(GameScreen.soundData[i]), "audio/x-wav");
                    }
                    else {
                        GameScreen.players[i] = Manager.createPlayer(new ByteArrayInputStream(GameScreen.soundData[i]), "audio/amr");
                    }
                    // A failed realize only skips that player; the others still load, and
                    // playSound realizes again before starting.
                    try {
                        GameScreen.players[i].realize();
                    }
                    catch (Exception ex) {}
                    System.gc();
                }
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    public static final void playSound(final int soundIndex, final int loopCount) {
        if (soundIndex < 0) {
            return;
        }
        if (!GameScreen.soundEnabled) {
            // With sound off, the requested index is still recorded and nothing plays.
            GameScreen.currentPlayer = soundIndex;
            return;
        }
        stopCurrentSound();
        GameScreen.currentPlayer = soundIndex;
        try {
            GameScreen.players[soundIndex].realize();
            // A loop count of 0 leaves the player's own setting, since MMAPI rejects 0 in
            // setLoopCount; -1 loops forever.
            if (loopCount != 0) {
                GameScreen.players[soundIndex].setLoopCount(loopCount);
            }
            GameScreen.players[soundIndex].start();
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void stopSound(final int soundIndex) {
        if (soundIndex >= 0) {
            try {
                if (GameScreen.players[soundIndex] != null && GameScreen.players[soundIndex].getState() == Player.STARTED) {
                    GameScreen.players[soundIndex].stop();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final void stopCurrentSound() {
        if (GameScreen.currentPlayer >= 0) {
            if (GameScreen.players[GameScreen.currentPlayer] == null) {
                return;
            }
            try {
                // The player is stopped, rewound and deallocated back to REALIZED, yielding once if
                // a transition has not finished yet.
                if (GameScreen.players[GameScreen.currentPlayer].getState() == Player.STARTED) {
                    GameScreen.players[GameScreen.currentPlayer].stop();
                    if (GameScreen.players[GameScreen.currentPlayer].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
                GameScreen.players[GameScreen.currentPlayer].setMediaTime(0L);
                if (GameScreen.players[GameScreen.currentPlayer].getState() == Player.PREFETCHED) {
                    GameScreen.players[GameScreen.currentPlayer].deallocate();
                    if (GameScreen.players[GameScreen.currentPlayer].getState() != Player.REALIZED) {
                        Thread.yield();
                    }
                }
                GameScreen.currentPlayer = -1;
            }
            catch (Exception ex) {
                // The index is cleared even on failure so later calls do not keep retrying a
                // broken player.
                GameScreen.currentPlayer = -1;
                ex.printStackTrace();
            }
        }
    }

    public static final void initScroll(final String text, final int wrapWidth, final int leadIn, final int unused, final int fontSpriteIndex) {
        GameScreen.scrollText = text;
        GameScreen.scrollWidth = wrapWidth;
        GameScreen.scrollLeadIn = leadIn;
        GameScreen.scrollPos = 0;
        GameScreen.scrollLineHeight = GameScreen.sprites[fontSpriteIndex].charHeight + GameScreen.sprites[fontSpriteIndex].getLineGap(0);
        // Visible line count is the lead-in height in whole lines plus 2 partial lines at the
        // edges.
        GameScreen.scrollLineCount = GameScreen.scrollLeadIn / GameScreen.scrollLineHeight + 2;
        // Total scroll length is the text height plus the lead-in, so text scrolls fully in from
        // below and out at the top before wrapping.
        GameScreen.scrollLength = GameScreen.sprites[fontSpriteIndex].drawText(null, GameScreen.scrollText, 0, 0, GameScreen.scrollWidth, -1, -1, 20, 1, true) + GameScreen.scrollLeadIn;
    }

    public static final boolean scrollBy(final int pixels) {
        boolean wrapped = false;
        GameScreen.scrollPos += pixels;
        if (GameScreen.scrollPos > GameScreen.scrollLength) {
            GameScreen.scrollPos -= GameScreen.scrollLength;
            // Passing the end wraps the position back by the full length and reports a completed
            // loop; going below zero clamps at 0 instead.
            wrapped = true;
        }
        else if (GameScreen.scrollPos < 0) {
            GameScreen.scrollPos = 0;
        }
        if (GameScreen.scrollPos < GameScreen.scrollLeadIn) {
            GameScreen.scrollFirstLine = 0;
            GameScreen.scrollOffsetY = GameScreen.scrollLeadIn - GameScreen.scrollPos;
        }
        else {
            GameScreen.scrollFirstLine = (GameScreen.scrollPos - GameScreen.scrollLeadIn) / GameScreen.scrollLineHeight;
            GameScreen.scrollOffsetY = (GameScreen.scrollPos - GameScreen.scrollLeadIn) / GameScreen.scrollLineHeight * GameScreen.scrollLineHeight - GameScreen.scrollPos + GameScreen.scrollLeadIn;
        }
        return wrapped;
    }

    public static final void drawScroll(final Graphics graphics, final int x, int y, final int fontSpriteIndex) {
        y += GameScreen.scrollOffsetY;
        GameScreen.sprites[fontSpriteIndex].drawText(graphics, GameScreen.scrollText, x, y, GameScreen.scrollWidth, GameScreen.scrollFirstLine, GameScreen.scrollLineCount, 17, 2, false);
    }

    public static final void runGc() {
        System.gc();
    }

    public static final void initSaveData() {
        // Sizes must match the loops in encodeState, decodeState and resetProgress: 3 rows of 7
        // cells, 3 row flags, 4 scores and 4 map slots.
        GameScreen.levelRatings = new byte[21];
        GameScreen.tierNoticeSeen = new byte[3];
        GameScreen.bestScores = new int[4];
        GameScreen.bonusLevelStates = new byte[4];
    }

    /**
     * Layout is 47 bytes: one byte moreGamesVisited, 21 grid cells, 3 row flags, 4 big-endian ints of 4
     * bytes each, 4 map slots, firstClearNoticePending, completedFlag. decodeState must read in exactly this
     * order.
     */
    public static final void encodeState(final byte[] record) {
        int offset = 0;
        record[offset++] = GameScreen.moreGamesVisited;
        for (int i = 0; i < 21; ++i) {
            record[offset++] = GameScreen.levelRatings[i];
        }
        for (int j = 0; j < 3; ++j) {
            record[offset++] = GameScreen.tierNoticeSeen[j];
        }
        for (int k = 0; k < 4; ++k) {
            record[offset++] = (byte)((GameScreen.bestScores[k] & 0xFF000000) >> 24);
            record[offset++] = (byte)((GameScreen.bestScores[k] & 0xFF0000) >> 16);
            record[offset++] = (byte)((GameScreen.bestScores[k] & 0xFF00) >> 8);
            record[offset++] = (byte)(GameScreen.bestScores[k] & 0xFF);
        }
        for (int l = 0; l < 4; ++l) {
            record[offset++] = GameScreen.bonusLevelStates[l];
        }
        record[offset++] = GameScreen.firstClearNoticePending;
        record[offset] = GameScreen.completedFlag;
    }

    public static final void decodeState(final byte[] record) {
        int offset = 0;
        GameScreen.moreGamesVisited = record[offset++];
        for (int i = 0; i < 21; ++i) {
            GameScreen.levelRatings[i] = record[offset++];
        }
        for (int j = 0; j < 3; ++j) {
            GameScreen.tierNoticeSeen[j] = record[offset++];
        }
        for (int k = 0; k < 4; ++k) {
            // Each byte is masked with 0xFF before shifting so sign extension of bytes at 0x80 and
            // above cannot spread into the higher bytes.
            GameScreen.bestScores[k] = ((record[offset] & 0xFF) << 24 | (record[offset + 1] & 0xFF) << 16 | (record[offset + 2] & 0xFF) << 8 | (record[offset + 3] & 0xFF));
            offset += 4;
        }
        for (int l = 0; l < 4; ++l) {
            GameScreen.bonusLevelStates[l] = record[offset++];
        }
        GameScreen.firstClearNoticePending = record[offset++];
        GameScreen.completedFlag = record[offset];
    }

    public static final void resetProgress() {
        // The grid is 3 rows of 7 columns. Column 0 of each row starts at 0 and every other cell
        // at -2; unlockCell turns -2 into -1, and values of 1 or more count as done.
        for (int i = 0; i < 21; ++i) {
            if (i % 7 == 0) {
                GameScreen.levelRatings[i] = 0;
            }
            else {
                GameScreen.levelRatings[i] = -2;
            }
        }
        for (int j = 0; j < 3; ++j) {
            GameScreen.tierNoticeSeen[j] = 1;
        }
        GameScreen.bestScores[0] = 100;
        GameScreen.bestScores[1] = 1000;
        GameScreen.bestScores[2] = 20;
        GameScreen.bestScores[3] = 80;
        for (int n = 0; n < 4; ++n) {
            GameScreen.bonusLevelStates[n] = 0;
        }
        GameScreen.firstClearNoticePending = 0;
        GameScreen.completedFlag = 0;
        saveProgress();
    }

    public static final void markCell(final int tier, final int game, final int rating) {
        // True only when column game is not yet done in any row, so firstClearNoticePending and the map slot are
        // set only the first time that column is done anywhere.
        if (GameScreen.levelRatings[0 + game] < 1 && GameScreen.levelRatings[7 + game] < 1 && GameScreen.levelRatings[14 + game] < 1) {
            GameScreen.firstClearNoticePending = 1;
            // Map slots go 0 to 1 here, and acknowledgeUnlocks moves 1 to 2, so a slot is marked
            // only once.
            if ((game == 1 || game == 3 || game == 5 || game == 6) && GameScreen.bonusLevelStates[mapSlotToIndex(game)] == 0) {
                GameScreen.bonusLevelStates[mapSlotToIndex(game)] = 1;
            }
        }
        GameScreen.levelRatings[tier * 7 + game] = (byte)rating;
        // Completing column 0 of a row unlocks columns 1 and 2; completing both 1 and 2 unlocks 3
        // to 6. Cells already at -1 or done are left alone by unlockCell.
        if (GameScreen.levelRatings[tier * 7 + 0] >= 1) {
            unlockCell(tier, 1);
            unlockCell(tier, 2);
        }
        if (GameScreen.levelRatings[tier * 7 + 1] >= 1 && GameScreen.levelRatings[tier * 7 + 2] >= 1) {
            unlockCell(tier, 3);
            unlockCell(tier, 4);
            unlockCell(tier, 5);
            unlockCell(tier, 6);
        }
        // Only row 1 can set completedFlag, and only once, when all seven of its cells are done.
        if (tier == 1 && GameScreen.completedFlag == 0) {
            int clearedCount;
            for (clearedCount = 0; clearedCount < 7 && GameScreen.levelRatings[tier * 7 + clearedCount] >= 1; ++clearedCount) {}
            if (clearedCount == 7) {
                GameScreen.completedFlag = 1;
                GameScreen.storyEndPending = true;
            }
        }
        saveProgress();
    }

    public static final void unlockCell(final int tier, final int game) {
        if (GameScreen.levelRatings[tier * 7 + game] == -2) {
            GameScreen.levelRatings[tier * 7 + game] = -1;
            // Clearing the row's flag records that this row now has a newly unlocked cell.
            GameScreen.tierNoticeSeen[tier] = 0;
        }
    }

    public static final boolean updateBestScore(final int recordIndex, final int score) {
        if (score > GameScreen.bestScores[recordIndex]) {
            GameScreen.bestScores[recordIndex] = score;
            saveProgress();
            return true;
        }
        return false;
    }

    public static final boolean anyBonusGameNew() {
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.bonusLevelStates[i] == 1) {
                return true;
            }
        }
        return false;
    }

    public static final boolean anyBonusGameUnlocked() {
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.bonusLevelStates[i] != 0) {
                return true;
            }
        }
        return false;
    }

    public static final void acknowledgeUnlocks() {
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.bonusLevelStates[i] == 1) {
                GameScreen.bonusLevelStates[i] = 2;
            }
        }
    }

    public static final boolean anyFirstGameCleared() {
        // True as soon as column 0 is done in at least one row.
        if (GameScreen.levelRatings[0] < 1 && GameScreen.levelRatings[7] < 1 && GameScreen.levelRatings[14] < 1) {
            return false;
        }
        return true;
    }

    public static final void saveProgress() {
        // The record is always 100 bytes, with bytes after the 47 written ones left zero;
        // loadProgress rejects any other length.
        final byte[] record = new byte[100];
        encodeState(record);
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    // The first record added to an empty store takes id 1, which the setRecord
                    // call below and loadProgress rely on.
                    recordStore.addRecord(record, 0, 100);
                }
                else {
                    recordStore.setRecord(1, record, 0, 100);
                }
            }
            finally {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void loadProgress() {
        int needsReset = 0;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    needsReset = 1;
                }
                else {
                    final byte[] record;
                    if ((record = recordStore.getRecord(1)).length != 100) {
                        needsReset = 1;
                    }
                    else {
                        decodeState(record);
                    }
                }
            }
            finally {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            needsReset = 1;
        }
        // A missing record, a wrong-sized record or a failure while reading all fall back to
        // defaults, which are saved at once.
        if (needsReset != 0) {
            resetProgress();
        }
    }

    /*
     * true when two rectangles, each given as left, top, right, bottom, overlap
     */
    public static final boolean rectsOverlap(final int left1, final int top1, final int right1, final int bottom1, final int left2, final int top2, final int right2, final int bottom2) {
        // Edges are inclusive, so rectangles that only share a border row or column count as
        // overlapping.
        if (right1 >= left2 && top1 <= bottom2 && left1 <= right2 && bottom1 >= top2) {
            return true;
        }
        return false;
    }

    /*
     * counts the set bits
     */
    public static final int bitCount(long bits) {
        int count = 0;
        while (bits != 0L) {
            // Clearing the lowest set bit each pass makes the loop run once per set bit, at most
            // 64 times even for negative values.
            bits &= bits - 1L;
            ++count;
        }
        return count;
    }

    /*
     * index of a randomly chosen set bit, -1 if none is set
     */
    public static final int randomSetBit(long bits) {
        int index = -1;
        int count;
        if ((count = bitCount(bits)) > 0) {
            int setBitRank = -1;
            // Masking with 0x7FFFFFFF clears the sign so the remainder lies in 0 to count-1; the
            // walk below then stops on that many-plus-one-th set bit.
            final int pick = (random.nextInt() & 0x7FFFFFFF) % (count - 1 - 0 + 1) + 0;
            // Example: bits = 0b1010 has count 2; a pick of 1 skips bit 1 and stops on bit 3,
            // returning 3.
            while (setBitRank < pick) {
                if ((bits & 0x1L) == 0x1L) {
                    ++setBitRank;
                }
                bits >>= 1;
                ++index;
            }
        }
        return index;
    }

    /*
     * integer square root by Newton's method, seeded from a per-nibble lookup
     */
    public static final int sqrtLong(final long value) {
        if (value <= 0L) {
            return 0;
        }
        long leadingNibble = value;
        byte nibbleBits = 0;
        while (leadingNibble > 15L) {
            leadingNibble >>= 4;
            nibbleBits += 4;
        }
        // The seed shift adds the bit count gathered from whole nibbles to a 3-bit entry picked by
        // the leading nibble, then halves it, so the first Newton estimate lands near the root and
        // only a few iterations follow.
        long estimate = value >> ((nibbleBits + (4919131752702878224L >> leadingNibble * 4L & 0x7L)) >> 1);
        while (true) {
            // Iteration stops once two successive estimates differ by at most 1, so the result can
            // be one above or below the exact floor of the root.
            final long nextEstimate = estimate + value / estimate >> 1;
            if (estimate - nextEstimate <= 1L && nextEstimate - estimate <= 1L) {
                return (int)nextEstimate;
            }
            estimate = nextEstimate;
        }
    }

    public static final void fillGradient(final Graphics graphics, final int x, final int y, final int width, final int height, final int startColor, final int endColor, final int bandSize, final boolean alongX) {
        final int startRed = startColor >> 16;
        final int startGreen = (startColor & 0xFF00) >> 8;
        final int startBlue = startColor & 0xFF;
        final int endRed = endColor >> 16;
        final int endGreen = (endColor & 0xFF00) >> 8;
        final int endBlue = endColor & 0xFF;
        if (alongX) {
            for (int i = 0; i < width; i += bandSize) {
                // Colours are 0xRRGGBB. The first band gets the startColor colour and later bands move
                // toward endColor; each band is bandSize wide, and bandSize must be positive or the loop never ends.
                graphics.setColor((endRed + (startRed - endRed) * (width - i) / width & 0xFF) << 16 | (endGreen + (startGreen - endGreen) * (width - i) / width & 0xFF) << 8 | endBlue + (startBlue - endBlue) * (width - i) / width & 0xFF);
                graphics.fillRect(x + i, y, bandSize, height);
            }
        }
        else {
            for (int j = 0; j < height; j += bandSize) {
                graphics.setColor((endRed + (startRed - endRed) * (height - j) / height & 0xFF) << 16 | (endGreen + (startGreen - endGreen) * (height - j) / height & 0xFF) << 8 | endBlue + (startBlue - endBlue) * (height - j) / height & 0xFF);
                graphics.fillRect(x, y + j, width, bandSize);
            }
        }
    }

    public static final int clamp(final int value, final int min, final int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /*
     * approximate distance between two points
     */
    public static final int approxDistance(final int x1, final int y1, final int x2, final int y2) {
        int distanceX = x1 - x2;
        int distanceY = y1 - y2;
        if (distanceX < 0) {
            distanceX = -distanceX;
        }
        if (distanceY < 0) {
            distanceY = -distanceY;
        }
        if (distanceY >= distanceX) {
            if (distanceY == 0) {
                return 0;
            }
            // Approximates the true distance as max + min*min*0.43/max; for (100, 100) this gives
            // 100 + 42 = 142 against the true 141.4. The product min*min*110 overflows int once
            // the smaller difference passes about 4400.
            return distanceY + (distanceX * distanceX * 110 / distanceY >> 8);
        }
        else {
            if (distanceX == 0) {
                return 0;
            }
            return distanceX + (distanceY * distanceY * 110 / distanceX >> 8);
        }
    }

    public static final void drawTooltip(final Graphics graphics, final String text, final int fontSpriteIndex, final boolean boxAbove, final int anchorX, final int anchorY, final int horizontalGap, final int wrapWidth, final int side) {
        int boxWidth;
        // A single-line text gets a box fitted to its measured width; wrapped text uses the full
        // wrap width wrapWidth. Both add 6 px padding.
        if (GameScreen.sprites[fontSpriteIndex].drawText(null, text, 0, 0, wrapWidth, -1, -1, 20, 3, true) == 1) {
            GameScreen.sprites[fontSpriteIndex].measureString(text);
            boxWidth = Sprite.lastStringWidth + 6;
        }
        else {
            boxWidth = wrapWidth + 6;
        }
        final int boxHeight = GameScreen.sprites[fontSpriteIndex].drawText(null, text, 0, 0, wrapWidth, -1, -1, 20, 1, true) + 6;
        // Above the anchor the box is clamped to stay on the 204 px high screen; below it starts 4
        // px under anchorY.
        final int boxY = boxAbove ? clamp(anchorY - (boxHeight + 4), 0, 204 - boxHeight - 4) : clamp(anchorY + 4, 4, 204 - boxHeight);
        // side of 1 forces the box to the left, 2 to the right; otherwise it flips left when its
        // right edge would pass 205.
        final boolean onLeft = (side == 1) || (side != 2 && anchorX + horizontalGap + boxWidth > 205);
        final int boxX = onLeft ? (anchorX - horizontalGap - boxWidth) : (anchorX + horizontalGap);
        graphics.setColor(16777215);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        GameScreen.sprites[4].drawFrame(graphics, boxAbove ? 0 : 1, onLeft ? (boxX + boxWidth) : boxX, boxAbove ? (boxY + boxHeight) : boxY, onLeft ? 1 : 0, 0, 0);
        GameScreen.sprites[fontSpriteIndex].drawText(graphics, text, boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), boxWidth - 6, -1, -1, 3, 0, true);
    }

    public static final String padNumber(final int value, final int digits) {
        // Pads with leading zeros to width digits, so (7, 3) gives "007"; longer numbers are returned
        // unchanged.
        String string = "" + value;
        int length = string.length();
        while (length++ < digits) {
            string = "0" + string;
        }
        return string;
    }

    static final void releaseImages() {
        GameScreen.mapImage = null;
        GameScreen.mapGraphics = null;
        GameScreen.backgroundTiles = null;
        System.gc();
    }

    static final void initTileMap(final int backSpriteLayer, final int frontSpriteLayer, final byte[][] backgroundTiles, final int mapOffset, final int mapWidth, final int mapHeight, final int tileWidth, final int tileHeight) {
        if (GameScreen.mapImage != null) {
            // The old buffer is released and collected before the new one is allocated, so both
            // are not held at once.
            releaseImages();
        }
        GameScreen.backSpriteLayer = backSpriteLayer;
        GameScreen.frontSpriteLayer = frontSpriteLayer;
        GameScreen.backgroundTiles = backgroundTiles;
        GameScreen.mapOffset = mapOffset;
        GameScreen.mapWidth = mapWidth;
        GameScreen.mapHeight = mapHeight;
        GameScreen.tileWidth = tileWidth;
        GameScreen.tileHeight = tileHeight;
        GameScreen.cachedLeft = -1;
        GameScreen.cachedRight = -1;
        GameScreen.cachedTop = -1;
        GameScreen.cachedBottom = -1;
        // The buffer covers the 208 x 204 screen rounded up to whole tiles plus one extra tile
        // each way. With 16 x 16 tiles, 13 columns and 13 rows become a 224 x 224 image.
        final int columnsOnScreen = 208 % tileWidth == 0 ? (208 / tileWidth) : (208 / tileWidth + 1);
        final int rowsOnScreen = 204 % tileHeight == 0 ? (204 / tileHeight) : (204 / tileHeight + 1);
        GameScreen.mapImageWidth = (columnsOnScreen + 1) * GameScreen.tileWidth;
        GameScreen.mapImageHeight = (rowsOnScreen + 1) * GameScreen.tileHeight;
        GameScreen.mapImage = Image.createImage(GameScreen.mapImageWidth, GameScreen.mapImageHeight);
        GameScreen.mapGraphics = GameScreen.mapImage.getGraphics();
    }


public static final void drawViewport(Graphics graphics, int startX, int startY) {
    int beginX = startX / tileWidth;
    // Spans are inclusive, so one extra column is drawn. With 16-pixel tiles, 208/16 = 13 gives 14
    // columns, covering a partly visible tile.
    int endX = beginX + 208 / tileWidth;
    int beginY = startY / tileHeight;
    int endY = beginY + 204 / tileHeight;
    // -1 in cachedLeft means nothing is cached. The whole view is then drawn and its bounds kept
    // in cachedLeft, cachedTop, cachedRight and cachedBottom.
    if (cachedLeft == -1) {
      drawTileRange(beginX, beginY, endX, endY);
      cachedLeft = beginX;
      cachedTop = beginY;
      cachedRight = endX;
      cachedBottom = endY;
    }

    // Only the newly exposed columns and rows are redrawn into the wrapping buffer.
    if (cachedLeft != beginX) {
      int firstNewColumn;
      int lastNewColumn;
      if (cachedLeft < beginX) {

        firstNewColumn = cachedRight + 1;
        lastNewColumn = endX;
      } else {

        firstNewColumn = beginX;
        lastNewColumn = cachedLeft - 1;
      }
      // New columns use the new row span and new rows use the new column span, so a diagonal move
      // covers the corner in both passes.
      drawTileRange(firstNewColumn, beginY, lastNewColumn, endY);

      cachedLeft = beginX;
      cachedRight = endX;
    }

    if (cachedTop != beginY) {
      int firstNewRow;
      int lastNewRow;
      if (cachedTop < beginY) {

        firstNewRow = cachedBottom + 1;
        lastNewRow = endY;
      } else {

        firstNewRow = beginY;
        lastNewRow = cachedTop - 1;
      }
      drawTileRange(beginX, firstNewRow, endX, lastNewRow);

      cachedTop = beginY;
      cachedBottom = endY;
    }

    // The buffer wraps around, so it is copied to the screen in up to four pieces.
    int bufferX = startX % mapImageWidth;
    int bufferY = startY % mapImageHeight;
    int bufferEndX = (startX + 208) % mapImageWidth;
    int bufferEndY = (startY + 204) % mapImageHeight;

    // bufferEndX at or below bufferX means the 208-pixel span wraps past the buffer's right edge. The same
    // holds for bufferEndY and the bottom edge.
    if (bufferEndX > bufferX) {

      if (bufferEndY > bufferY) {

        drawClippedImage(graphics, bufferX, bufferY, 208, 204, 0, 0);
      } else {

        drawClippedImage(graphics, bufferX, bufferY, 208, 204 - bufferEndY, 0, 0);
        drawClippedImage(graphics, bufferX, 0, 208, bufferEndY, 0, 204 - bufferEndY);
      }
    } else {

      if (bufferEndY > bufferY) {

        drawClippedImage(graphics, bufferX, bufferY, 208 - bufferEndX, 204, 0, 0);
        drawClippedImage(graphics, 0, bufferY, bufferEndX, 204, 208 - bufferEndX, 0);
      } else {

        drawClippedImage(graphics, bufferX, bufferY, 208 - bufferEndX, 204 - bufferEndY, 0, 0);
        drawClippedImage(graphics, bufferX, 0, 208 - bufferEndX, bufferEndY, 0, 204 - bufferEndY);
        drawClippedImage(graphics, 0, bufferY, bufferEndX, 204 - bufferEndY, 208 - bufferEndX, 0);
        drawClippedImage(graphics, 0, 0, bufferEndX, bufferEndY, 208 - bufferEndX, 204 - bufferEndY);
      }
    }
  }

  public static final void drawTileRange(int firstColumn, int firstRow, int lastColumn, int lastRow) {
    int y = firstRow * tileHeight % mapImageHeight;
    for (int ty = firstRow; ty <= lastRow; ty++) {

      int x = firstColumn * tileWidth % mapImageWidth;
      for (int tx = firstColumn; tx <= lastColumn; tx++) {
        if (tx < mapWidth && ty < mapHeight) {
          mapGraphics.setClip(x, y, tileWidth, tileHeight);
          byte tile;
          // Tiles are row-major from mapOffset. The low 7 bits pick the frame and the top bit
          // flips it. An empty back tile (-1) is filled black, while an empty front tile leaves
          // the back showing.
          if ((tile = backgroundTiles[1][mapOffset + ty * mapWidth + tx]) != -1) {
            int frame = tile & 0x7f;

            int flip = ((tile & 0x80) == 0 ? 0 : 1);
            sprites[backSpriteLayer].drawTile(mapGraphics, frame, x, y, flip);
          } else {
            mapGraphics.setColor(0);
            mapGraphics.fillRect(x, y, tileWidth, tileHeight);
          }
          if ((tile = levelMap[0][mapOffset + ty * mapWidth + tx]) != -1) {
            int frame = tile & 0x7f;

            int flip = ((tile & 0x80) == 0 ? 0 : 1);
            sprites[frontSpriteLayer].drawTile(mapGraphics, frame, x, y, flip);
          }
          if ((x += tileWidth) >= mapImageWidth) {
            x -= mapImageWidth;
          }
        }
      }
      if ((y += tileHeight) >= mapImageHeight) {
        y -= mapImageHeight;
      }
    }
  }

  public static final void drawClippedImage(Graphics graphics, int src_x, int src_y, int width, int height, int dest_x, int dest_y) {
    graphics.setClip(dest_x, dest_y, width, height);
    // Anchor 20 is TOP|LEFT. The whole buffer is offset so (src_x, src_y) lands on (dest_x,
    // dest_y), and the clip keeps only that piece.
    graphics.drawImage(mapImage, dest_x - src_x, dest_y - src_y, 20);
  }

  public static final void runTrackGame(int phase) {
    switch (phase) {
    case 0:
      screenData = new int[591];
      // Each level has a 31-byte record in levelData[4], read unsigned. Bytes shifted by 8
      // become 8.8 fixed-point speeds.
      screenData[6] = (levelData[4][0 + levelIndex * 31] & 0xff) * 10;
      screenData[7] = (levelData[4][1 + levelIndex * 31] & 0xff) * 1000;
      screenData[8] = (levelData[4][2 + levelIndex * 31] & 0xff) * 10;
      screenData[9] = (levelData[4][3 + levelIndex * 31] & 0xff) * 10;
      screenData[19] = (levelData[4][4 + levelIndex * 31] & 0xff) << 8;
      screenData[20] = levelData[4][5 + levelIndex * 31] & 0xff;
      screenData[21] = (levelData[4][6 + levelIndex * 31] & 0xff) << 8;
      screenData[22] = (levelData[4][7 + levelIndex * 31] & 0xff) << 8;
      for (int i = 0; i < 3; i++) {
        screenData[57 + i] = levelData[4][8 + i + levelIndex * 31] & 0xff;
      }
      screenData[23] = levelData[4][11 + levelIndex * 31] & 0xff;
      screenData[24] = levelData[4][12 + levelIndex * 31] & 0xff;
      screenData[26] = levelData[4][13 + levelIndex * 31] & 0xff;
      screenData[27] = levelData[4][14 + levelIndex * 31] & 0xff;
      screenData[28] = levelData[4][15 + levelIndex * 31] & 0xff;
      screenData[29] = levelData[4][16 + levelIndex * 31] & 0xff;
      for (int i = 0; i < 3; i++) {
        screenData[68 + i] = levelData[4][17 + i + levelIndex * 31] & 0xff;
      }
      screenData[53] = screenData[68];
      for (int i = 0; i < 8; i++) {
        if ((levelData[4][20 + i + levelIndex * 31] & 0xff) == 1) {
          screenData[34] |= 1 << i;
        }
      }
      for (int i = 0; i < 3; i++) {
        if ((levelData[4][28 + i + levelIndex * 31] & 0xff) == 1) {
          screenData[35] |= 1 << i;
        }
      }
      screenData[36] = (levelData[4][310] & 0xff) << 8;
      screenData[37] = (levelData[4][311] & 0xff) << 8;
      // initTrack takes its length range from screenData[8] and screenData[9], so they must be set first.
      initTrack();
      sprites[21].setAnimation(6, 0, true);
      screenData[10] = screenData[57];
      sprites[22].setAnimation(1, 0, false);
      screenData[14] = screenData[6] >> 1;
      screenData[15] = playerScreenOffsets[screenData[11]];
      // This centres the camera on the player, since 104 is half the view width.
      screenData[1] = screenData[14] - 104;
      screenData[2] = 0;
      screenData[13] = screenData[19];
      screenData[25] = screenData[2];
      screenData[0] = 1;
      screenData[38] = -1;
      screenData[40] = 5;
      playSound(0, -1);
      state = 7;
      break;
    case 1:
      if (state == 9) {
        if (screenData[0] == 1 || screenData[0] == 4) {
          if (screenData[0] == 1) {
            updatePlayerMovement();
          }
          constrainPlayerToTrack();
          spawnUnitRows();
          updateAllUnits();
          updateCamera();
          if (screenData[0] == 4) {
            if (sprites[22].isAnimationDone(1)) {
              // The player respawns at the spawn offset below the current camera top once the hit
              // animation ends.
              screenData[15] = screenData[2] + playerScreenOffsets[screenData[11]];
              screenData[0] = 1;
              loseTrackLife(true);
              adjustEnergy(false, 0);
            }
          }
          screenData[38]--;
          screenData[42]--;
          screenData[43]--;
          screenData[5]--;
          // Screen shake while the hit timer runs.
          if (screenData[38] > 0) {
            screenData[39] = (4 * (screenData[38] % 2 == 0 ? 1 : -1));
          } else {
            screenData[39] = 0;
          }
        } else if (screenData[0] == 7) {
          // The test reads the value before decrementing, so a count of 3 waits four frames.
          if (screenData[54]-- == 0) {
            screenData[0] = 1;
          }
        } else if ((screenData[0] == 2) || (screenData[0] == 5)) {
          screenData[41] = (screenData[0] == 2 ? 0 : 1);
          screenData[0] = 6;
        } else if (screenData[0] == 3) {
          int anim = sprites[25].getAnimation(4);
          boolean done = sprites[25].isAnimationDone(4);
          if (anim == 2 && done) {
            sprites[25].setAnimation(4, 3, false);
            screenData[56] = 1;
          } else if (anim == 3 && done) {
            screenData[41] = 1;
            screenData[0] = 6;
          }
        } else if (screenData[0] == 6) {
          if (gameMode == 2) {
            finishGame(updateBestScore(0, screenData[10]));
          } else {
            finishGame(screenData[41] == 0);
          }
        }
      }
      updateGameState();
      break;
    case 2:
      // While state is 17 the scene is redrawn only when needsRepaint is set. renderScreen still
      // runs on every call.
      if (state != 17 || needsRepaint) {
        Graphics g = canvasGraphics;
        boolean playing = screenData[0] != 7;
        g.setColor(13887473);
        g.fillRect(0, 0, 208, 204);

        // % keeps the sign of screenData[1], so a negative camera x yields a positive start, which is
        // moved back one 33-pixel tile.
        int startX = -(screenData[1] % 33);
        int startY = -(screenData[2] % 66);
        if (startX > 0) {
          startX -= 33;
        }
        for (int i = startY; i < 204; i += 66) {
          for (int j = startX; j < 208; j += 33) {
            sprites[21].drawFrame(g, 2, j + screenData[39], i + screenData[39], 0, 0, 0);
          }
        }

        sortUnitsByDistance();

        drawUnits(g, 0);
        drawUnits(g, 1);
        drawTrackMarkers(g, false);

        int playerScreenX;
        int playerScreenY;
        playerScreenX = screenData[14] - screenData[1];
        playerScreenY = screenData[15] - screenData[2];
        if (screenData[0] == 1 || screenData[0] == 4 || screenData[0] == 7) {
          sprites[22].drawAnimation(g, 1, playerScreenX + screenData[39], playerScreenY + screenData[39], 0, 0, 0);
          if (playing) {
            sprites[22].updateAnimation(1, animationsFrozen);
          }
          if ((screenData[5] > 0) && (screenData[4] != 0)) {
            String bonusMsg;
            if (screenData[4] > 0) {
              bonusMsg = "+" + screenData[4];
            } else {
              bonusMsg = "-" + (-screenData[4]);
            }
            sprites[1].setPalette(screenData[4] == bonusValues[0] ? 1 : 2);
            sprites[1].drawString(g, bonusMsg, playerScreenX, playerScreenY - characterSizes[screenData[11]] - (5 - screenData[5]) * 3, 3);
          }
          if (screenData[0] == 4) {
            sprites[22].drawAnimation(g, 2, playerScreenX + screenData[39], playerScreenY + screenData[39], 0, 0, 0);
            if (playing) {
              sprites[22].updateAnimation(2, animationsFrozen);
            }
            sprites[24].drawFrame(g, 5, screenData[111 + screenData[49] * 11 + 6] - screenData[1] + screenData[39], screenData[111 + screenData[49] * 11 + 7] - screenData[2] + screenData[39], 0, 0, 0);
          }
          if (screenData[2] < screenData[82]) {
            if (screenData[0] != 4) {
              sprites[26].drawFrame(g, 1, playerScreenX + screenData[39] - characterSizes[screenData[11]], playerScreenY + screenData[39] - (characterSizes[screenData[11]] >> 1), 0, 0, 0);
              sprites[26].drawFrame(g, 0, playerScreenX + screenData[39] + characterSizes[screenData[11]], playerScreenY + screenData[39] - (characterSizes[screenData[11]] >> 1), 0, 0, 0);
            }
          }
        }
        drawUnits(g, 2);
        drawTrackMarkers(g, true);

        if (!sprites[25].isAnimationDone(3)) {
          sprites[25].drawAnimation(g, 3, screenData[47] - screenData[1] + screenData[39], screenData[48] - screenData[2] + screenData[39], 0, 0, 0);
          if (playing) {
            sprites[25].updateAnimation(3, animationsFrozen);
          }
        }
        if (screenData[0] == 3) {
          sprites[25].drawAnimation(g, 4, playerScreenX + screenData[39], playerScreenY + screenData[39], 0, 0, 0);
          if (playing) {
            sprites[25].updateAnimation(4, animationsFrozen);
          }
        }
        if (screenData[56] == 1) {
          sprites[25].drawFrame(g, 12, playerScreenX + screenData[39], playerScreenY + screenData[39], 0, 0, 0);
        }
        if (screenData[40] == 1) {
          sprites[21].drawAnimation(g, 6, 5, 5, 0, 0, 0);
          if (playing) {
            sprites[21].updateAnimation(6, animationsFrozen);
          }
        } else {
          // Lives show as icons 17 pixels apart. A single remaining life shows as one animated
          // icon.
          for (int i = 0; i < screenData[40]; i++) {
            sprites[21].drawFrame(g, 0, 5 + 17 * i, 5, 0, 0, 0);
          }
        }

        if (gameMode == 2) {
          sprites[1].drawString(canvasGraphics, "~1" + screenData[10] + "~" + "0" + "/" + "~" + "2" + bestScores[0], 180, 15, 10);
        } else {
          sprites[1].drawString(canvasGraphics, "~0" + strings[128] + " ~" + "2" + screenData[23], 180, 15, 10);
        }

        if (screenData[0] == 1) {
          screenData[50]--;
          if (screenData[50] < 0) {
            screenData[50] = 60;
            // Every 60 frames a new hint index from 145 to 150 is picked. Masking keeps the value
            // non-negative before %.
            screenData[51] = (145 + ((random.nextInt() & 0x7FFFFFFF) % 6 + 0));
          }

          // Hints show only in the first half of each cycle and not within one screen of the end.
          if ((screenData[2] < screenData[7] - 204) && (gameMode != 2) && (screenData[50] > 30)) {
            drawTooltip(g, strings[screenData[51]], 2, false, playerScreenX, playerScreenY - 2 * characterSizes[screenData[11]] - 20, 30, 60, 0);
          }
        }
        if (gameMode != 2) {
          // Progress bar on the right edge.
          g.setColor(0);
          g.drawRect(189, 30, 5, 160);
          g.setColor(16776960);
          g.fillRect(190, 31, 4, 159);
          // screenData[7] must be nonzero. At y 500 of length 1000 the marker sits at 30 + 80 = 110,
          // and it never goes past 190.
          int pos = 30 + screenData[15] * 160 / screenData[7];
          if (pos > 190) {
            pos = 190;
          }
          sprites[25].drawFrame(g, 14, 191, 190, 0, 0, 0);
          sprites[25].drawFrame(g, 15 + screenData[11], 191, pos, 0, 0, 0);
          sprites[2].drawString(g, "" + screenData[10], 192, pos, 3);
        }
        drawRadar(g);
      }
      renderScreen(canvasGraphics);
      break;

    case 3:
      stopCurrentSound();
      // Phases 1 and 2 must not run again until phase 0 rebuilds screenData.
      screenData = null;
    }
  }

  public static final void updatePlayerMovement() {
    screenData[16] = screenData[14];
    screenData[17] = screenData[15];
    // Input is cleared while the stun timer screenData[42] runs. Every hit sets it to 10.
    if ((screenData[0] == 2) || (screenData[42] > 0)) {
      keysPressedMask = (keysHeldMask = keyPressed = keyHeld = 0);
    }

    int control = 0;
    if ((keyHeld & 0x8010) != 0 && screenData[12] > -screenData[21]) {
      control = -screenData[36];
    } else if ((keyHeld & 0x10040) != 0 && screenData[12] < screenData[21]) {
      control = screenData[36];
    }
    if (control != 0) {
      // Pressing toward the current motion adds three steps per frame. Pressing from standstill or
      // against the motion adds one.
      screenData[12] += (screenData[12] * control > 0 ? control * 3 : control);
    } else if (screenData[12] != 0) {
      screenData[12] += (screenData[12] > 0 ? -1 : 1) * Math.min(screenData[37], Math.abs(screenData[12]));
    }
    if (screenData[12] > screenData[21]) {
      screenData[12] = screenData[21];
    } else if (screenData[12] < -screenData[21]) {
      screenData[12] = -screenData[21];
    }

    // Gravity is four times stronger while moving upward.
    screenData[13] += (screenData[13] < 0 ? screenData[20] << 2 : screenData[20]);
    if (screenData[13] > screenData[22]) {
      screenData[13] = screenData[22];
    }

    // Velocities are 8.8 fixed point, so 384 moves one pixel per frame, and the fraction is lost
    // each frame.
    screenData[14] += screenData[12] >> 8;
    screenData[15] += screenData[13] >> 8;

    if (sprites[22].isAnimationDone(1)) {
      if (screenData[12] == 0) {
        sprites[22].setAnimation(1, 0 + screenData[11], false);
      } else if (screenData[12] < 0) {
        sprites[22].setAnimation(1, 9 + screenData[11], false);
      } else {
        sprites[22].setAnimation(1, 6 + screenData[11], false);
      }
    }

    if (gameMode != 2) {
      // Falling four character sizes below the view ends the run. It becomes state 2 if screenData[10]
      // has reached screenData[23], otherwise 5.
      if (screenData[15] > screenData[2] + 204 + 4 * characterSizes[screenData[11]]) {
        screenData[0] = ((screenData[10] >= screenData[23]) ? 2 : 5);
      }
    }
  }

  public static final void initTrack() {

    screenData[71] = 1;
    // Segment 0 is flat (slope 1), starts at distance 0 with its edge at 0, and has a length in
    // [screenData[8], screenData[9]].
    screenData[72] = ((random.nextInt() & 0x7FFFFFFF) % (screenData[9] - screenData[8] + 1) + screenData[8]);
    screenData[73] = (screenData[74] = 0);
    for (int i = 1; i < 10; i++) {
      buildTrackSegment(i);
    }
    screenData[46] = 0;
  }

  // Each track segment takes four slots: slope, length, left edge, start distance.
  public static final void buildTrackSegment(int seg) {
    if (seg < 0) {
      // Only one lap is wrapped, so seg must be at least -10.
      seg += 10;
    }
    int last;
    if ((last = seg - 1) < 0) {
      last += 10;
    }

    screenData[71 + seg * 4 + 0] = ((random.nextInt() & 0x7FFFFFFF) % 3 + 0);
    screenData[71 + seg * 4 + 1] = ((random.nextInt() & 0x7FFFFFFF) % (screenData[9] - screenData[8] + 1) + screenData[8]);

    // The left edge continues from where the previous segment ended. Slopes 0..2 act as -1, 0 or
    // +1, and the edge moves a third of the length, so slope 2 with length 90 moves it right by
    // 30.
    screenData[71 + seg * 4 + 2] = (screenData[(71 + last * 4 + 2)] + (screenData[(71 + last * 4 + 0)] - 1)
        * screenData[(71 + last * 4 + 1)] * 10 / 30);

    screenData[71 + seg * 4 + 3] = (screenData[(71 + last * 4 + 3)] + screenData[(71 + last * 4 + 1)]);
  }

  public static final void constrainPlayerToTrack() {
    // The test uses the distance at the top of the character.
    int leftEdge = trackLeftEdgeAt(screenData[15] - characterSizes[screenData[11]]);
    boolean scraped = false;
    if (screenData[14] - characterSizes[screenData[11]] < leftEdge) {
      scraped = true;
      // The track spans leftEdge to leftEdge + screenData[6]. Crossing either side pushes the player 7
      // pixels back inside at full sideways speed away from that side.
      screenData[14] = (leftEdge + characterSizes[screenData[11]] + 7);
      screenData[12] = screenData[21];
      screenData[47] = leftEdge;
    } else if (screenData[14] + characterSizes[screenData[11]] > (leftEdge + screenData[6])) {
      scraped = true;
      screenData[14] = (leftEdge + screenData[6] - characterSizes[screenData[11]] - 7);
      screenData[12] = -screenData[21];
      screenData[47] = (leftEdge + screenData[6]);
    }

    if (scraped) {
      sprites[22].setAnimation(1, 3 + screenData[11], false);

      screenData[13] = screenData[13] >> 1;
      screenData[38] = 10;
      screenData[42] = 10;
      // A life is lost at most once per 25-frame cooldown. Further scrapes in that window only
      // shake and stun.
      if (screenData[43] < 0) {
        loseTrackLife(false);
        screenData[43] = 25;
      }

      screenData[48] = (screenData[15] - characterSizes[screenData[11]]);
      sprites[25].setAnimation(3, 4, false);
    }
  }

  public static final int findTrackSegment(int distance) {
    for (int i = 0; i < 10; i++) {
      int next;
      if ((next = i + 1) >= 10) {
        next -= 10;
      }
      // Start distances rise along the ring of ten segments. A segment matches only when its
      // successor starts later, so the newest one, whose successor is the oldest, never matches,
      // and distances outside the covered span give -1.
      if (distance >= screenData[71 + i * 4 + 3] && (distance < screenData[(71 + next * 4 + 3)])) {
        return i;
      }
    }
    return -1;
  }

  public static final int trackLeftEdgeAt(int distance) {
    int seg = findTrackSegment(distance);
    return screenData[71 + seg * 4 + 2] + (distance - screenData[71 + seg * 4 + 3]) * (screenData[(71 + seg * 4 + 0)] - 1) * 10 / 30;
  }

  public static final boolean tryBounceOffEnemy(int enemy) {
    // Bounces are refused during respawn and until screenData[43] is below -1. A call landing exactly
    // at -1 pushes the cooldown back up to 4.
    if (screenData[0] == 4 || screenData[43] >= -1) {
      if (screenData[43] == -1) {
        screenData[43] += 5;
      }
      return false;
    }
    int playerRadius = characterSizes[screenData[11]];
    // Enemy records are 11 ints starting at 111, after the ten four-slot track segments in
    // 71..110.
    int enemyRadius = hitBoxes[screenData[111 + enemy * 11 + 1]][screenData[111 + enemy * 11 + 3]];

    int x = screenData[111 + enemy * 11 + 6];
    int y = screenData[111 + enemy * 11 + 7] - enemyRadius;

    // Reflect the velocity off the contact direction.
    int angle = angleBetween(screenData[14], screenData[15], x, y);
    // The incoming direction is mirrored about the contact angle, and the added 180 sends it back
    // the way it came.
    int reboundAngle = 2 * angle + 180 - angleBetween(0, 0, screenData[12], screenData[13]);
    int spd = sqrtLong(screenData[12] * screenData[12] + screenData[13] * screenData[13]);

    // lookupTrig results are in 1/4096 units. The rebound keeps 160% of the speed sideways and 60%
    // vertically, so speed 1000 with a table value of 4096 gives 1600.
    screenData[12] = ((spd * lookupTrig(reboundAngle) >> 12) * 160 / 100);
    screenData[13] = ((spd * lookupTrig(90 - reboundAngle) >> 12) * 60 / 100);
    if (screenData[43] < 0) {
      loseTrackLife(false);
    }
    screenData[38] = 10;
    screenData[42] = 10;
    screenData[43] = 25;
    sprites[22].setAnimation(1, 3 + screenData[11], false);
    screenData[47] = (screenData[14] + (playerRadius * lookupTrig(angle) >> 12));
    screenData[48] = (screenData[15] + (playerRadius * lookupTrig(90 - angle) >> 12));
    sprites[25].setAnimation(3, 4, false);

    return true;
  }

  public static final void drawTrackMarkers(Graphics graphics, boolean overPlayer) {

    for (int i = screenData[2] - screenData[2] % 30; i < screenData[2] + 204 + 30; i += 30) {
      // Markers at or below the player's distance are drawn after the player so they overlap it.
      // Those above are drawn before.
      if ((overPlayer && i >= screenData[15]) || (!overPlayer && i < screenData[15])) {
        int off = ((i / 30 & 0x1) == 1 ? -1 : 1) * 5;
        int x;
        // Rows alternate by ±5 pixels, and markers repeat every 70 pixels outward from each edge
        // until off screen (278 = 208 + 70).
        for (int j = (x = trackLeftEdgeAt(i)) - screenData[1] - 10; j > -70; j -= 70) {
          sprites[21].drawFrame(graphics, 1, j + off + screenData[39], i - screenData[2] + screenData[39], 0, 0, 0);
        }
        for (int j = x + screenData[6] - screenData[1] + 10; j < 278; j += 70) {
          sprites[21].drawFrame(graphics, 1, j + off + screenData[39], i - screenData[2] + screenData[39], 1, 0, 0);
        }
      }
    }
  }


    public static final void spawnUnitRows() {
        // Outside mode 2, no rows are spawned once the new row (404 past the scroll) would lie
        // within 204 of the track end.
        if (gameMode != 2 && screenData[2] + 204 + 200 > screenData[7] - 204) {
            return;
        }
        if (screenData[2] - screenData[25] > screenData[24]) {
            screenData[25] = screenData[2];
            screenData[53]--;
            boolean bonusRow = true;
            int unitCount;
            if (screenData[53] == 0) {
                // countdown reached zero: this row holds enemies, restart the countdown
                screenData[53] = (random.nextInt() & Integer.MAX_VALUE)
                        % (screenData[68 + screenData[11]] + 1 - (screenData[68 + screenData[11]] - 1) + 1)
                        + (screenData[68 + screenData[11]] - 1);
                bonusRow = false;
                // The count grows with player progress screenData[15]/screenData[7]. For min 2, max 4 and
                // halfway: 2 + 3*1/2 = 3. At the very end it would be 5, so the clamp holds it at
                // 4.
                unitCount = clamp(screenData[28] + (screenData[29] - screenData[28] + 1) * screenData[15] / screenData[7],
                        screenData[28], screenData[29]);
            } else {
                unitCount = clamp(screenData[26] + (screenData[27] - screenData[26] + 1) * screenData[15] / screenData[7],
                        screenData[26], screenData[27]);
            }
            int rowY = screenData[2] + 204 + 200;
            // A unit count of 0 would divide by zero here, so the minimum counts must be at least
            // 1.
            int laneStep = screenData[6] / unitCount;
            int firstLane = trackLeftEdgeAt(rowY) + (laneStep >> 1);
            int[] spawned = new int[unitCount];
            for (int i = 0; i < unitCount; i++) {
                int slot;
                if ((slot = findFreeSlot()) == -1) {
                    return;
                }
                // From here the slot is marked in use, so findFreeSlot skips it during the rest of
                // the row.
                screenData[111 + slot * 11 + 0] = 1;
                if (bonusRow) {
                    screenData[111 + slot * 11 + 1] = 0;
                    screenData[111 + slot * 11 + 2] = 23;
                    // On bonus rows, about 1 unit in 16 gets subtype 0.
                    if ((random.nextInt() & Integer.MAX_VALUE) % 16 + 0 == 0) {
                        screenData[111 + slot * 11 + 3] = 0;
                    } else {
                        screenData[111 + slot * 11 + 3] = randomSetBit(screenData[34]);
                    }
                } else {
                    screenData[111 + slot * 11 + 1] = 1;
                    screenData[111 + slot * 11 + 2] = 24;
                    screenData[111 + slot * 11 + 3] = randomSetBit(screenData[35]);
                }
                screenData[111 + slot * 11 + 10] = 0;
                screenData[111 + slot * 11 + 5] = (random.nextInt() & Integer.MAX_VALUE) % 2 + 0 == 1 ? 1 : -1;
                // Jitter of 10 to 20 in the unit's direction, applied to both x and track
                // position. x is then kept 15 inside the track edges at the final position.
                screenData[111 + slot * 11 + 6] = firstLane + i * laneStep
                        + screenData[111 + slot * 11 + 5] * ((random.nextInt() & Integer.MAX_VALUE) % 11 + 10);
                screenData[111 + slot * 11 + 7] = rowY
                        + screenData[111 + slot * 11 + 5] * ((random.nextInt() & Integer.MAX_VALUE) % 11 + 10);
                int leftEdge = trackLeftEdgeAt(screenData[111 + slot * 11 + 7]);
                screenData[111 + slot * 11 + 6] = clamp(screenData[111 + slot * 11 + 6], leftEdge + 15,
                        leftEdge + screenData[6] - 15);
                byte animation = animSequences[screenData[111 + slot * 11 + 1]][screenData[111 + slot * 11 + 3]];
                sprites[screenData[111 + slot * 11 + 2]].setAnimation(7 + slot, animation, true);
                // This checks subtype 5 on both enemy and bonus rows. Units already placed in the
                // row are freed, the leader keeps its slot, and the remaining units are not
                // spawned.
                if (screenData[111 + slot * 11 + 3] == 5) {
                    // a leader replaces the rest of the row with its own followers
                    for (int k = 0; k < unitCount; k++) {
                        if (spawned[k] > 0) {
                            screenData[111 + (spawned[k] - 1) * 11 + 0] = 0;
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
        int leftEdge = trackLeftEdgeAt(screenData[111 + unitIndex * 11 + 7]);
        int spawnCount = (random.nextInt() & Integer.MAX_VALUE)
                % 4 + 3;

        for (int i = 0; i < spawnCount; i++) {
            int slot = findFreeSlot();
            if (slot == -1)
                return;

            // Followers line up behind the leader, 15 per step against its direction. The first
            // one that would fall inside the 15 margin of a track edge ends the group, so fewer
            // than 3 may appear.
            int followerOffset = 15 * (i + 1)
                    * screenData[111 + unitIndex * 11 + 5];
            int followerX = screenData[111 + unitIndex * 11 + 6]
                    - followerOffset;
            if (followerX < leftEdge + 15
                    || followerX > leftEdge + screenData[6] - 15)
                return;

            screenData[111 + slot * 11 + 0] = 1;
            screenData[111 + slot * 11 + 1] = 0;
            screenData[111 + slot * 11 + 2] = 23;
            screenData[111 + slot * 11 + 3] = (random.nextInt() & Integer.MAX_VALUE)
                    % 2 == 0 ? 6 : 7;
            screenData[111 + slot * 11 + 5] = screenData[111 + unitIndex * 11 + 5];
            screenData[111 + slot * 11 + 6] = followerX;
            screenData[111 + slot * 11 + 7] = screenData[111 + unitIndex * 11 + 7];
            // Field 10 of a follower holds its leader's slot. Cases 6/7 in moveUnit stop the
            // follower once the leader's field 10 goes negative.
            screenData[111 + slot * 11 + 10] = unitIndex;

            sprites[screenData[111 + slot * 11 + 2]].setAnimation(7 + slot,
                    animSequences[screenData[111 + slot * 11 + 1]][screenData[111 + slot * 11 + 3]],
                    true);
        }
    }

    // each unit occupies 11 ints of screenData starting at 111; field 0 is its state, 0 meaning free
    public static final int findFreeSlot() {
        int maxUnits = 40;
        for (int i = 0; i < maxUnits; i++) {
            if (screenData[111 + i * 11 + 0] == 0) {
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
            screenData[111 + i * 11 + 8] = screenData[111 + i * 11 + 6];
            screenData[111 + i * 11 + 9] = screenData[111 + i * 11 + 7];
        }

        for (int i = 0; i < maxUnits; i++) {
            if (screenData[111 + i * 11 + 0] == 1
                    || screenData[111 + i * 11 + 0] == 2
                    || screenData[111 + i * 11 + 0] == 3) {
                moveUnit(i);

                if (screenData[0] == 1) {
                    onHitPlayer(i);
                }

                // A unit collected in onHitPlayer (state 4) now holds player-relative coordinates,
                // so it must skip the pair and edge checks.
                if (screenData[111 + i * 11 + 0] != 4) {
                    checkUnitPairs(i);
                    bounceUnit(i);
                }
            }
        }
    }

    public static final void moveUnit(int unitIndex) {
        int distanceAhead = screenData[111 + unitIndex * 11 + 7] - screenData[15];
        int sideOffset = screenData[111 + unitIndex * 11 + 6] - screenData[14];
        // distanceAhead is distance along the track and has no lower bound, so units already behind the
        // player also count as near.
        boolean isNearPlayer = distanceAhead < 80 && Math.abs(sideOffset) < 60;

        int type = screenData[111 + unitIndex * 11 + 1];
        int subtype = screenData[111 + unitIndex * 11 + 3];
        byte unitSpeed = unitSpeeds[type][subtype];
        int unitState = screenData[111 + unitIndex * 11 + 0];
        int spriteIndex = screenData[111 + unitIndex * 11 + 2];

        if (type == 0 && unitState == 1 && isNearPlayer) {
            unitState = 2;
            screenData[111 + unitIndex * 11 + 0] = unitState;
            sprites[spriteIndex].setAnimation(7 + unitIndex,
                    startAnimations[subtype], false);
        }

        if (unitState == 2) {
            Sprite unitSprite = sprites[spriteIndex];
            if (unitSprite.isAnimationDone(7 + unitIndex)) {
                unitState = 3;
                screenData[111 + unitIndex * 11 + 0] = unitState;

                if (isCollectible(unitIndex)) {
                    if (subtype == 5) {
                        if (screenData[111 + unitIndex * 11 + 10] >= 0) {
                            screenData[111 + unitIndex * 11 + 10] = -1;
                        }
                    } else {
                        if (screenData[111 + unitIndex * 11 + 10] >= 0 &&
                                screenData[111 + screenData[111 + unitIndex * 11 + 10] * 11
                                        + 10] >= 0) {
                            screenData[111 + screenData[111 + unitIndex * 11 + 10] * 11
                                    + 10] = -1;
                        }
                    }
                } else {
                    // A non-collectible unit turns to move away from the player in x once its walk
                    // animation ends.
                    screenData[111 + unitIndex * 11 + 5] = (screenData[111 + unitIndex * 11 + 6] > screenData[14])
                            ? 1
                            : -1;
                }

                sprites[spriteIndex].setAnimation(7 + unitIndex,
                        walkAnimations[subtype], true);
            }
        }

        // No movement while the state-2 animation plays.
        if (unitState == 2)
            return;

        if (type != 0) {
            if (subtype == 2) {
                screenData[111 + unitIndex * 11 + 6] += screenData[111 + unitIndex * 11 + 5]
                        * unitSpeed;
            }
            return;
        }

        switch (subtype) {
            case 1:
                // Moves only while the unit is within 204 ahead of the scroll position and not
                // stopped by a -1 link.
                if (screenData[111 + unitIndex * 11 + 10] != -1 &&
                        screenData[111 + unitIndex * 11 + 7] - screenData[2] < 204) {
                    // The post-increment flips direction on counter values 0, 5, 10 and so on, so
                    // the first move already reverses the spawned direction.
                    if (screenData[111 + unitIndex * 11 + 10]++ % 5 == 0) {
                        screenData[111 + unitIndex * 11 + 5] = -screenData[111 + unitIndex * 11 + 5];
                    }

                    screenData[111 + unitIndex * 11 + 6] += screenData[111 + unitIndex * 11 + 5]
                            * unitSpeed;
                    screenData[111 + unitIndex * 11 + 7] += unitSpeed;
                }
                break;

            case 2:
            case 3:
            case 4:
                if (screenData[111 + unitIndex * 11 + 10] >= 0 &&
                        screenData[111 + unitIndex * 11 + 7] - screenData[2] < 204) {
                    screenData[111 + unitIndex * 11 + 7] += unitSpeed;
                }
                break;

            case 5:
                if (screenData[111 + unitIndex * 11 + 10] >= 0) {
                    screenData[111 + unitIndex * 11 + 6] += screenData[111 + unitIndex * 11 + 5]
                            * unitSpeed;
                }
                break;

            case 6:
            case 7:
                if (screenData[111 + unitIndex * 11 + 10] >= 0 &&
                        screenData[111 + screenData[111 + unitIndex * 11 + 10] * 11
                                + 10] >= 0) {
                    screenData[111 + unitIndex * 11 + 6] += screenData[111 + unitIndex * 11 + 5]
                            * unitSpeed;
                }
                break;
        }
    }

    public static final void onHitPlayer(int unitIndex) {
        if (unitsOverlap(unitIndex, -1)) {
            if (screenData[111 + unitIndex * 11 + 1] == 1) {
                tryBounceOffEnemy(unitIndex);
            } else {
                adjustEnergy(true, bonusValues[screenData[111 + unitIndex * 11 + 3]]);
                screenData[111 + unitIndex * 11 + 0] = 4;
                // From here the unit's x/y are offsets from the player. drawUnits adds
                // screenData[14]/screenData[15] back for state 4, so the pickup follows the player while
                // its animation plays.
                screenData[111 + unitIndex * 11 + 6] -= screenData[14];
                screenData[111 + unitIndex * 11 + 7] -= screenData[15];
                sprites[screenData[111 + unitIndex * 11 + 2]].setAnimation(7 + unitIndex,
                        endAnimations[screenData[111 + unitIndex * 11 + 3]], false);
                screenData[5] = 5;
                screenData[4] = bonusValues[screenData[111 + unitIndex * 11 + 3]];
            }
        }
    }

    public static final void checkUnitPairs(int unitIndex) {
        // Starting at unitIndex + 1 visits each pair once per tick. Both units are turned by the
        // two calls below.
        for (int k = unitIndex + 1; k < 40; k++) {
            int kState = screenData[111 + k * 11 + 0];
            if ((kState == 1 || kState == 2 || kState == 3) &&
                    unitsOverlap(unitIndex, k)) {
                setUnitDirection(unitIndex, k,
                        screenData[111 + unitIndex * 11 + 6] < screenData[111 + k * 11 + 6]);
                setUnitDirection(k, unitIndex,
                        screenData[111 + k * 11 + 6] < screenData[111 + unitIndex * 11 + 6]);
            }
        }
    }

    public static final void bounceUnit(int unitIndex) {
        int leftEdge = trackLeftEdgeAt(screenData[111 + unitIndex * 11 + 7]);
        byte size = hitBoxes[screenData[111 + unitIndex * 11 + 1]][screenData[111 + unitIndex * 11 + 3]];
        if (screenData[111 + unitIndex * 11 + 6] - size - 15 < leftEdge ||
                screenData[111 + unitIndex * 11 + 6] + size + 15 > leftEdge + screenData[6]) {
            if (screenData[111 + unitIndex * 11 + 1] == 0) {
                if (screenData[111 + unitIndex * 11 + 3] == 5) {
                    if (screenData[111 + unitIndex * 11 + 10] >= 0) {
                        screenData[111 + unitIndex * 11 + 10] = -1;
                    }
                } else {
                    if (screenData[111 + unitIndex * 11 + 3] == 1) {
                        // A zigzag unit at an edge turns toward the track centre. Other type-0
                        // subtypes besides the leader are left unchanged.
                        screenData[111 + unitIndex * 11 + 5] = screenData[111 + unitIndex * 11 + 6] > leftEdge + (screenData[6] >> 1) ? -1
                                : 1;
                    }
                }
            } else {
                screenData[111 + unitIndex * 11 + 5] = -screenData[111 + unitIndex * 11 + 5];
            }
        }
    }

    public static final void setUnitDirection(int unitIndex, int targetIndex, boolean targetIsRight) {
        if (isCollectible(unitIndex)) {
            return;
        }

        if (screenData[111 + unitIndex * 11 + 1] == 0 &&
                screenData[111 + unitIndex * 11 + 3] == 1) {
            if (isCollectible(targetIndex) || isSpecialUnit(targetIndex)) {
                // A zigzag unit touching a collectible or special unit stops for good (link -1).
                screenData[111 + unitIndex * 11 + 10] = -1;
            } else {
                screenData[111 + unitIndex * 11 + 5] = (targetIsRight) ? -1 : 1;
            }
        } else {
            screenData[111 + unitIndex * 11 + 5] = (targetIsRight) ? -1 : 1;
        }
        // The move is undone by restoring the snapshot taken in updateAllUnits. Field 5 now points
        // away from the other unit: -1 when the target has the larger x.
        screenData[111 + unitIndex * 11 + 6] = screenData[111 + unitIndex * 11 + 8];
        screenData[111 + unitIndex * 11 + 7] = screenData[111 + unitIndex * 11 + 9];
    }

    public static final boolean unitsOverlap(int unit1, int unit2) {
        if (unit2 < 0) {
            if (isSpecialUnit(unit1)) {
                return checkCollision(unit1, unit2);
            }
        } else if (isSpecialUnit(unit1) || isSpecialUnit(unit2)) {
            return checkCollision(unit1, unit2);
        }

        byte radius1 = hitBoxes[screenData[111 + unit1 * 11 + 1]][screenData[111 + unit1 * 11 + 3]];
        int x1 = screenData[111 + unit1 * 11 + 6];
        int y1 = screenData[111 + unit1 * 11 + 7] - radius1;

        byte radius2;
        int x2;
        int y2;

        if (unit2 < 0) {
            radius2 = characterSizes[screenData[11]];
            x2 = screenData[14];
            y2 = screenData[15] - radius2;
        } else {
            radius2 = hitBoxes[screenData[111 + unit2 * 11 + 1]][screenData[111 + unit2 * 11 + 3]];
            x2 = screenData[111 + unit2 * 11 + 6];
            y2 = screenData[111 + unit2 * 11 + 7] - radius2;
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

        int spriteA = screenData[111 + unit * 11 + 2];
        int spriteB = 0;

        int animationSlotA = 7 + unit;
        int animationSlotB = 0;

        int ux = screenData[111 + unit * 11 + 6];
        int uy = screenData[111 + unit * 11 + 7];
        int tx = 0;
        int ty = 0;
        int previousY = 0;

        if (target < 0) {
            spriteB = 22;
            animationSlotB = 1;
            tx = screenData[14];
            ty = screenData[15];
            previousY = screenData[17];
        } else {
            spriteB = screenData[111 + target * 11 + 2];
            animationSlotB = 7 + target;
            tx = screenData[111 + target * 11 + 6];
            ty = screenData[111 + target * 11 + 7];
        }

        frame = sprites[spriteA].getFrame(animationSlotA);
        frame2 = sprites[spriteB].getFrame(animationSlotB);

        // In this branch the player's point (x, y, with screenData[17] as the lower y bound) is tested
        // against the unit's frame rect, which holds 4 ints per frame: x, y, w, h. A hit also
        // changes game state and records the unit in screenData[49], so this is not a pure query.
        if (target < 0) {
            boolean hit = tx > sprites[spriteA].frameBoxes[4 * frame]
                    + ux
                    && tx < sprites[spriteA].frameBoxes[4 * frame + 2]
                    + sprites[spriteA].frameBoxes[4 * frame]
                    + ux
                    && ty > sprites[spriteA].frameBoxes[1 + 4 * frame]
                    + uy
                    && previousY < sprites[spriteA].frameBoxes[1 + 4 * frame + 2]
                    + sprites[spriteA].frameBoxes[1 + 4 * frame]
                    + uy;

            if (hit) {
                screenData[0] = 4;
                sprites[22].setAnimation(1, 13 + screenData[11], false);
                sprites[22].setAnimation(2, 12, false);
                screenData[49] = unit;
            }

            return hit;
        }

        // The unit's rect is widened by 3 on each side and by 6 above and below before testing
        // against the other unit.
        return rectsOverlap(
                sprites[spriteA].frameBoxes[4 * frame] + ux - 3,
                sprites[spriteA].frameBoxes[1 + 4 * frame] + uy - 6,
                sprites[spriteA].frameBoxes[4 * frame]
                        + sprites[spriteA].frameBoxes[4 * frame + 2] + ux
                        + 3,
                sprites[spriteA].frameBoxes[1 + 4 * frame + 2]
                        + sprites[spriteA].frameBoxes[1 + 4 * frame]
                        + uy + 6,
                sprites[spriteB].frameBoxes[4 * frame2] + tx,
                sprites[spriteB].frameBoxes[1 + 4 * frame2] + ty,
                sprites[spriteB].frameBoxes[4 * frame2 + 2]
                        + sprites[spriteB].frameBoxes[4 * frame2] + tx,
                sprites[spriteB].frameBoxes[1 + 4 * frame2 + 2]
                        + sprites[spriteB].frameBoxes[1 + 4 * frame2] + ty);
    }

    public static final void updateCamera() {
        if (screenData[0] == 2)
            return;

        // The camera x moves by screenData[12] >> 9. It is then kept within 26 of the player, offset
        // by 104.
        screenData[1] += screenData[12] >> 1 >> 8;
        screenData[1] = clamp(screenData[1], screenData[14] - 26 - 104,
                screenData[14] + 26 - 104);

        int leftEdge = trackLeftEdgeAt(screenData[15]);
        // Only when the track plus 30 is wider than 208 is the camera also held within 15 of the
        // track edges.
        if (screenData[6] + 30 > 208) {
            screenData[1] = clamp(screenData[1], leftEdge - 15, leftEdge + screenData[6] + 15 - 208);
        }

        int segmentCount = 10;
        int oldSeg = findTrackSegment(screenData[2]);
        screenData[3] = screenData[2];

        if (screenData[0] == 4) {
            screenData[2] += 5;
        } else {
            screenData[2] = screenData[15] - playerScreenOffsets[screenData[11]];
        }

        if (gameMode != 2) {
            // Outside mode 2 the scroll never passes screenData[7] - 204.
            screenData[2] = clamp(screenData[2], 0, screenData[7] - 204);
        }

        int seg = findTrackSegment(screenData[2]);
        // The second test catches the wrap of the 10-entry segment ring, e.g. 9 -> 0. If more than
        // one segment is crossed in a single tick, no build happens.
        if (seg == oldSeg + 1 || (seg + segmentCount) == oldSeg + 1)
            buildTrackSegment(seg - 2);
    }

    /**
     * Order is by field 7 (track position), ascending, not by x. screenData[551..590] receive the draw
     * order, and screenData[55] the number of units in use.
     */
    public static final void sortUnitsByDistance() {
        int maxUnits = 40;
        for (int i = 0; i < maxUnits; i++) {
            screenData[551 + i] = -1;
        }

        screenData[55] = 0;
        for (int j = 0; j < maxUnits; j++) {
            int unitState = screenData[111 + j * 11 + 0];
            if (unitState != 0) {
                screenData[55]++;
                insertSorted(j);
            }
        }
    }

    public static final void insertSorted(int unitIndex) {
        int maxUnits = 40;

        int pos = -1;
        for (int k = 0; k < maxUnits; k++) {
            // Inserting before the first strictly greater entry keeps equal keys in slot order.
            if (screenData[551 + k] == -1 ||
                    (screenData[111 + (screenData[551 + k]) * 11 + 7] >
                            screenData[111 + unitIndex * 11 + 7])) {
                pos = k;
                break;
            }
        }

        // At most 40 inserts follow a reset, so a -1 entry always exists and pos is never -1.
        if (pos == maxUnits - 1) {
            screenData[551 + pos] = unitIndex;
            return;
        }

        for (int k = maxUnits - 1; k > pos; k--) {
            screenData[551 + k] = screenData[551 + k - 1];
        }

        screenData[551 + pos] = unitIndex;
    }

    public static final void drawUnits(Graphics g, int layer) {
        boolean animate = screenData[0] == 1;
        for (int i = 0; i < screenData[55]; i++) {
            int unitIndex = screenData[551 + i];
            if (unitIndex < 0 || screenData[111 + unitIndex * 11 + 0] == 0) {
                continue;
            }

            boolean inLayer = false;
            // Mode 0 draws special units only. Mode 1 draws units ahead of the player (smaller
            // field 7). Mode 2 draws the rest plus collected units.
            if (layer == 0) {
                inLayer = isSpecialUnit(unitIndex);
            } else if (isSpecialUnit(unitIndex)) {
                inLayer = false;
            } else if (screenData[111 + unitIndex * 11 + 0] == 4) {
                inLayer = (layer == 2);
            } else if (layer == 2 && screenData[111 + unitIndex * 11 + 7] >= screenData[15] || layer == 1 &&
                    screenData[111 + unitIndex * 11 + 7] < screenData[15]) {
                inLayer = true;
            }

            if (!inLayer) {
                continue;
            }

            if (screenData[111 + unitIndex * 11 + 0] != 0) {
                int screenY;
                if (screenData[111 + unitIndex * 11 + 0] == 4) {
                    sprites[screenData[111 + unitIndex * 11 + 2]].drawAnimation(g, 7 + unitIndex,
                            screenData[111 + unitIndex * 11 + 6] + screenData[14] -
                                    screenData[1] + screenData[39],
                            screenData[111 + unitIndex * 11 + 7] + screenData[15] -
                                    screenData[2] + screenData[39],
                            screenData[111 + unitIndex * 11 + 5] == 1 ? 1 : 0, 0, 0);
                    if (animate) {
                        sprites[screenData[111 + unitIndex * 11 + 2]].updateAnimation(7 + unitIndex,
                                animationsFrozen);
                    }
                } else {
                    screenY = (screenData[111 + unitIndex * 11 + 7] -
                            screenData[2]);
                    if (!animationsFrozen && screenData[0] == 1 &&
                            screenData[111 + unitIndex * 11 + 1] == 0 &&
                            (screenData[111 + unitIndex * 11 + 3] == 6 ||
                                    screenData[111 + unitIndex * 11 + 3] == 7)) {
                        // Subtypes 6/7 shake by -3..3 pixels while play runs and animationsFrozen is
                        // false.
                        screenY += (random.nextInt() & Integer.MAX_VALUE) % 7 + 0 - 3;
                    }
                    sprites[screenData[111 + unitIndex * 11 + 2]].drawAnimation(g, 7 + unitIndex,
                            screenData[111 + unitIndex * 11 + 6] - screenData[1] +
                                    screenData[39],
                            screenY + screenData[39],
                            screenData[111 + unitIndex * 11 + 5] == 1 ? 1 : 0, 0, 0);
                    if (animate) {
                        sprites[screenData[111 + unitIndex * 11 + 2]].updateAnimation(7 + unitIndex,
                                animationsFrozen);
                    }

                    if (screenData[111 + unitIndex * 11 + 1] == 1) {
                        if (isSpecialUnit(unitIndex)) {
                            sprites[26].drawFrame(g, 2,
                                    screenData[111 + unitIndex * 11 + 6] - screenData[1] +
                                            screenData[39],
                                    screenY + screenData[39] - 10, 0,
                                    0, 0);
                        } else {
                            sprites[26].drawFrame(g, 2,
                                    screenData[111 + unitIndex * 11 + 6] - screenData[1] +
                                            screenData[39],
                                    screenY + screenData[39] -
                                            2 * hitBoxes[screenData[111 + unitIndex * 11 + 1]][screenData[111 + unitIndex * 11 + 3]],
                                    0, 0, 0);
                        }

                        // The unit is more than 50 past the bottom of a 204-high view, so an
                        // indicator is drawn at y 196 instead.
                        if (screenY - 204 > 50) {
                            sprites[26].drawFrame(g, 3,
                                    screenData[111 + unitIndex * 11 + 6] - screenData[1], 196, 0, 0, 0);
                        }
                    }
                }
            }

            // Units are freed inside the draw loop: collected ones after their animation ends,
            // others once the scroll has passed them. This only happens for units drawn in the
            // current pass.
            if (screenData[111 + unitIndex * 11 + 0] == 4) {
                if (sprites[screenData[111 + unitIndex * 11 + 2]].isAnimationDone(7 + unitIndex)) {
                    screenData[111 + unitIndex * 11 + 0] = 0;
                }
            } else if (screenData[111 + unitIndex * 11 + 0] != 0 && screenData[2] - screenData[111 + unitIndex * 11 + 7] > 0) {
                screenData[111 + unitIndex * 11 + 0] = 0;
            }

        }
    }

    public static final void adjustEnergy(boolean add, int change) {
        if (screenData[0] == 2) {
            return;
        }

        int oldTier = screenData[11];

        if (add) {
            screenData[10] += change;
        } else {
            int oldEnergy = screenData[10];
            // A loss keeps 80%, floored at screenData[57]. For example, 250 becomes 200.
            screenData[10] = screenData[10] * 8 / 10;

            if (screenData[10] < screenData[57 + 0]) {
                screenData[10] = screenData[57 + 0];
            }

            screenData[4] = screenData[10] - oldEnergy;
            screenData[5] = 5;
        }

        int i;
        // The tier is the number of thresholds screenData[58..59] reached, 0 to 2. With thresholds 100
        // and 200, an energy of 150 gives tier 1.
        for (i = 1; i < 3; i++) {
            if (screenData[10] < screenData[57 + i]) {
                break;
            }
        }

        screenData[11] = i - 1;

        if (oldTier != screenData[11]) {
            sprites[22].setAnimation(1, 0 + screenData[11], false);
        }
    }

    public static final void loseTrackLife(boolean afterCrash) {
        // In mode 0 no life is lost once the scroll has reached the track end.
        if (gameMode == 0 && screenData[2] >= screenData[7] - 204) {
            return;
        }

        if (screenData[0] != 2) {
            screenData[40]--;
            // This fires only on the tick the counter goes from 1 to 0.
            if (screenData[40] == 0) {
                if (afterCrash) {
                    screenData[41] = 1;
                    screenData[0] = 6;
                } else {
                    screenData[0] = 3;
                }
                sprites[25].setAnimation(4, 2, false);
            } else {
                screenData[54] = 2;
            }
        }
    }

    public static final boolean isSpecialUnit(int index) {
        return (screenData[111 + index * 11 + 1] == 1 && screenData[111 + index * 11 + 3] == 0);
    }



    public static final boolean isCollectible(int index) {
        if (screenData[111 + ((index) * 11) + (1)] == 0
            && (screenData[111 + ((index) * 11) + (3)] == 5
            || screenData[111 + ((index) * 11) + (3)] == 6
            || screenData[111 + ((index) * 11) + (3)] == 7)) {
            return true;
        }
        return false;
    }

    public static final void drawRadar(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawRect(5, 30, 34, 45);
        graphics.setClip(6, 31, 33, 44);
        // This tiles every 15 px to cover the clipped 33x44 box.
        for (int row = 31; row < 75; row += 15) {
            for (int col = 6; col < 39; col += 15) {
                sprites[9].drawFrame(graphics, 2, col, row, 0, 0, 0);
            }
        }
        int originX = screenData[14] - 208;
        int originY = screenData[2];
        if (gameMode != 2) {
            originY = clamp(originY, 0, screenData[7] - 408);
        }
        // Offsets are divided by 12 to fit the box.
        int playerDotX = 5 + (screenData[14] - originX) / 12;
        int playerDotY = 30 + (screenData[15] - originY) / 12;
        graphics.fillRect(playerDotX - 1, playerDotY - 1, 3, 3);
        graphics.drawLine(playerDotX, playerDotY - 2, playerDotX, playerDotY + 2);
        graphics.drawLine(playerDotX - 2, playerDotY, playerDotX + 2, playerDotY);
        for (int slot = 0; slot < screenData[55]; slot++) {
            int unitIndex;
            if ((unitIndex = screenData[551 + slot]) >= 0 && screenData[111 + ((unitIndex) * 11) + (0)] != 0 && screenData[111 + ((unitIndex) * 11) + (0)] != 4) {
                int screenX = 5 + (screenData[111 + ((unitIndex) * 11) + (6)] - originX) / 12;
                int screenY = 30 + (screenData[111 + ((unitIndex) * 11) + (7)] - originY) / 12;
                if (screenData[111 + ((unitIndex) * 11) + (1)] == 0) {
                    graphics.setColor(65280);
                    graphics.fillRect(screenX, screenY, 3, 3);
                } else {
                    graphics.setColor(16711680);
                    if (isSpecialUnit(unitIndex)) {
                        graphics.drawLine(screenX - 4, screenY - 1, screenX + 4,
                            screenY - 1);
                        graphics.drawLine(screenX - 4 - 1, screenY, screenX + 4 + 1,
                            screenY);
                        graphics.drawLine(screenX - 4, screenY + 1, screenX + 4,
                            screenY + 1);
                    } else {
                        graphics.drawLine(screenX, screenY - 2, screenX, screenY - 2);
                        graphics.drawLine(screenX - 1, screenY - 1, screenX + 1, screenY - 1);
                        graphics.drawLine(screenX - 2, screenY, screenX + 2, screenY);
                        graphics.drawLine(screenX - 2, screenY + 1, screenX + 2, screenY + 1);
                    }
                }
            }
        }
        graphics.setColor(16711680);
        for (int i = 0; i < 10; i++) {
            int next;
            // This wraps 9 to 0 so the last point joins the first.
            if ((next = i + 1) >= 10) {
                next -= 10;
            }
            if (screenData[71 + ((next) * 4) + (3)] > screenData[71 + ((i) * 4) + (3)]) {
                graphics.drawLine(3 + (screenData[71 + ((i) * 4) + (2)] - originX) / 12,
                    30 + (screenData[71 + ((i) * 4) + (3)] - originY) / 12,
                    3 + (screenData[71 + ((next) * 4) + (2)] - originX) / 12,
                    30 + (screenData[71 + ((next) * 4) + (3)] - originY) / 12);
                graphics.drawLine(7 + (screenData[71 + ((i) * 4) + (2)] + screenData[6] - originX) / 12,
                    30 + (screenData[71 + ((i) * 4) + (3)] - originY) / 12,
                    7 + (screenData[71 + ((next) * 4) + (2)] + screenData[6] - originX) / 12,
                    30 + (screenData[71 + ((next) * 4) + (3)] - originY) / 12);
            }
        }
    }

    // Phases: 0 init, 1 update, 2 paint, 8 result, 3 cleanup.
    public static final void runRhythmGame(int phase) {
        if (phase == 0) {
            // A fresh array on each init, so every field not set below starts at 0.
            screenData = new int[164];
            // Each level has a 21-byte record in levelData[3]; & 0xff reads the bytes as 0..255.
            screenData[8] = levelData[3][0 + 21 * levelIndex] & 0xff;
            screenData[10] = levelData[3][10 + 21 * levelIndex] & 0xff;
            screenData[11] = levelData[3][11 + 21 * levelIndex] & 0xff;
            screenData[12] = levelData[3][12 + 21 * levelIndex] & 0xff;
            screenData[13] = levelData[3][13 + 21 * levelIndex] & 0xff;
            // These three are stored times 100. screenData[16] is the score needed to win, and
            // reaching screenData[14] or screenData[15] sets tier 1 or 2 in updateLevelStatus.
            screenData[14] = 100 * (levelData[3][14 + 21 * levelIndex] & 0xff);
            screenData[15] = 100 * (levelData[3][15 + 21 * levelIndex] & 0xff);
            screenData[16] = 100 * (levelData[3][16 + 21 * levelIndex] & 0xff);
            screenData[28] = levelData[3][17 + 21 * levelIndex] & 0xff;
            screenData[17] = levelData[3][18 + 21 * levelIndex] & 0xff;
            screenData[45] = levelData[3][19 + 21 * levelIndex] & 0xff;
            screenData[18] = levelData[3][20 + 21 * levelIndex] & 0xff;
            screenData[49] = 8 + screenData[28];
            for (int i = 0; i < 12; i++) {
                screenData[68 + ((i) * 8) + (0)] = 0;
            }
            clearFlag(1);
            setFlag(16);
            screenData[31] = levelData[3][0 + 21 * levelIndex] & 0xff;
            screenData[29] = -1;
            // Each note entry takes three ints, so this is the note count.
            screenData[32] = noteCharts[levelIndex].length / 3;
            screenData[35] = 0;
            screenData[40] = -1;
            screenData[47] = 1;
            screenData[54] = 0;
            screenData[55] = 2;
            screenData[56] = -1;
            popupFramesLeft = 0;
            screenData[58] = 0;
            if (screenData[8] > 1) {
                sprites[15].setAnimation(0, 0, true);
                screenData[37] = 19;
                screenData[38] = 164;
                screenData[39] = 102;
                screenData[41] = 168;
                screenData[48] = 0;
            } else {
                sprites[15].setAnimation(0, 5, true);
                screenData[37] = 18;
                screenData[38] = 144;
                screenData[39] = 162;
                screenData[41] = 130;
                screenData[48] = 20;
            }
            screenData[6] = 0;
            screenData[22] = 0;
            screenData[1] = 0;
            screenData[4] = 0;
            screenData[36] = 50;
            screenData[25] = 5;
            sprites[15].setAnimation(10, 3, true);
            sprites[20].setAnimation(5, 11, true);
            sprites[16].setAnimation(6, 0, false);
            screenData[44] = 18;
            sprites[screenData[44]].setAnimation(7, 0, true);
            sprites[14].setAnimation(11, 15, true);
            sprites[19].setAnimation(8, 1, true);
            clearFlag(4);
            // The background is built once and kept until phase 3 frees it; a re-init reuses it.
            if (bufferImage == null) {
                // -1 never equals a real value, so phase 2 draws both bars on the first frame.
                shownHealth = -1;
                shownPower = -1;
                bufferImage = Image.createImage(208, 204);
                bufferGraphics = bufferImage.getGraphics();
                bufferGraphics.setColor(285060);
                bufferGraphics.fillRect(0, 0, 208, 204);
                sprites[15].drawFrame(bufferGraphics, 0, 104, 102, 0, 0, 0);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, screenData[38], 208, 204);
                sprites[15].drawAnimation(bufferGraphics, 10, 104, screenData[38], 0, 0, 0);
                sprites[15].updateAnimation(10, animationsFrozen);
                sprites[1].setPalette(1);
                sprites[1].drawString(bufferGraphics, new StringBuffer().append(strings[138]).append(" X ").toString(), 5, 4, 20);
            }
            state = 7;
        }
        if (phase == 1) {
            if (state == 9) {
                // Flag 16 is set by init, so this branch runs only on the first playing update.
                if (hasFlag(16)) {
                    // 130 is the spawn distance and 90 ms is the assumed tick, so this is the
                    // travel time in ms from spawn to target. At speed 10 it is 11700 / 10 = 1170
                    // ms.
                    screenData[42] = 11700 / screenData[10];
                    screenData[34] = noteCharts[levelIndex][0];
                    startTime = System.currentTimeMillis();
                    lastFrameTime = System.currentTimeMillis();
                    screenData[43] = 0;
                    screenData[43] = screenData[34];
                    // The clock starts at the first spawn time, so this is that time plus the
                    // travel time. The music therefore starts as the first note reaches the
                    // target.
                    screenData[59] = screenData[43] + screenData[42] - screenData[34];
                    clearFlag(16);
                } else {
                    int elapsed = (int) (System.currentTimeMillis() - lastFrameTime);
                    lastFrameTime = System.currentTimeMillis();
                    // A gap over 200 ms counts as a single 90 ms tick, so a stall does not jump
                    // the clock ahead and spawn a burst of notes at once.
                    if (elapsed > 200) {
                        elapsed = 90;
                    }
                    screenData[43] += elapsed;
                    // Flag 1 makes the music start only once.
                    if (!hasFlag(1) && screenData[43] >= screenData[59]) {
                        System.currentTimeMillis();
                        screenData[56] = 100;
                        playSound(screenData[49], 0);
                        setFlag(1);
                    }
                    if (screenData[0] == 0) {
                        // This starts at -1, so the pre-decrement cannot reach zero until
                        // spawnNextNote arms it after the last note.
                        if (--screenData[40] == 0) {
                            if (screenData[1] >= screenData[16]) {
                                sprites[16].setAnimation(6, 3, false);
                                screenData[0] = 1;
                            } else {
                                screenData[0] = 2;
                                sprites[16].setAnimation(6, 4, false);
                            }
                            finishGame(screenData[1] >= screenData[16]);
                            clearFlag(4);
                            return;
                        }
                        spawnNextNote();
                        int missed = 0;
                        int noteInWindow = 0;
                        for (int slot = 0; slot < 12; slot++) {
                            if (screenData[68 + ((slot) * 8) + (0)] != 0) {
                                if (screenData[68 + ((slot) * 8) + (0)] == 1) {
                                    screenData[68 + ((slot) * 8) + (5)] -= screenData[10];
                                    if (screenData[68 + ((slot) * 8) + (0)] != 3) {
                                        screenData[68 + ((slot) * 8) + (3)] -= screenData[10];
                                    }
                                    if (isNearTarget(slot)) {
                                        if ((keyPressed & laneKeyMasks[screenData[68 + ((slot) * 8) + (7)]]) != 0) {
                                            if (screenData[68 + ((slot) * 8) + (6)] == -1) {
                                                screenData[68 + ((slot) * 8) + (0)] = 2;
                                                sprites[14].setAnimation(12 + slot, 10 + screenData[68 + ((slot) * 8) + (7)], false);
                                                applyResult(true);
                                            } else {
                                                screenData[68 + ((slot) * 8) + (0)] = 3;
                                                // This rebases the hold so the target is 0 and field
                                                // 5 is the remaining hold length.
                                                screenData[68 + ((slot) * 8) + (5)] -= screenData[68 + ((slot) * 8) + (3)];
                                                screenData[68 + ((slot) * 8) + (3)] = 0;
                                                sprites[14].setAnimation(11, 16, true);
                                                sprites[14].setAnimation(12 + slot, 10 + screenData[68 + ((slot) * 8) + (7)], true);
                                            }
                                        } else if ((keyPressed & 0x7c174) != 0) {
                                            if (screenData[68 + ((slot) * 8) + (6)] == -1) {
                                                missed = 1;
                                                screenData[68 + ((slot) * 8) + (0)] = 4;
                                            }
                                        }
                                    } else if (isOffScreen(slot, false)) {
                                        missed = 1;
                                        screenData[68 + ((slot) * 8) + (0)] = 0;
                                    }
                                } else if (screenData[68 + ((slot) * 8) + (0)] == 4) {
                                    // A missed note keeps scrolling until it passes -15, then
                                    // frees its slot.
                                    if (screenData[68 + ((slot) * 8) + (3)] < -15) {
                                        screenData[68 + ((slot) * 8) + (0)] = 0;
                                    } else {
                                        screenData[68 + ((slot) * 8) + (3)] -= screenData[10];
                                    }
                                } else if (screenData[68 + ((slot) * 8) + (0)] == 2) {
                                    // The slot stays taken until the hit animation ends.
                                    if (sprites[14].isAnimationDone(12 + slot)) {
                                        screenData[68 + ((slot) * 8) + (0)] = 0;
                                    }
                                } else if (screenData[68 + ((slot) * 8) + (0)] == 3) {
                                    screenData[68 + ((slot) * 8) + (5)] -= screenData[10];
                                    if ((keyHeld & laneKeyMasks[screenData[68 + ((slot) * 8) + (7)]]) != 0) {
                                        // Field 5 minus field 3 is a multiple of the speed (see
                                        // spawnNextNote), so the hold ends when field 5 reaches 0, or
                                        // on the first tick for a zero-length hold. Example at
                                        // speed 10 with kind 180: the gap is 20 at the press, then
                                        // 10, then 0.
                                        if (screenData[68 + ((slot) * 8) + (5)] <= screenData[68 + ((slot) * 8) + (3)]) {
                                            screenData[68 + ((slot) * 8) + (0)] = 0;
                                            applyResult(true);
                                        } else {
                                            addScore(multiplier(screenData[3]) * 10);
                                        }
                                    } else {
                                        missed = 1;
                                        screenData[68 + ((slot) * 8) + (0)] = 0;
                                    }
                                }
                                if (isNearTarget(slot)) {
                                    noteInWindow = 1;
                                }
                            }
                        }
                        // A press with no note in the window is also a miss. missed makes any
                        // number of misses in one tick cost a single applyResult(false).
                        if (noteInWindow == 0 && (keyPressed & 0x7c174) != 0) {
                            missed = 1;
                        }
                        if (missed != 0) {
                            applyResult(false);
                        }
                        // screenData[2] is the streak. A streak of 0-3 gives tier 0, 4-7 gives tier 2,
                        // and 8 or more gives tier 4, or 8 during boost. A tier of 4 or more
                        // drives the fast reactions below.
                        screenData[3] = tierForStreak(screenData[2]);
                        if (screenData[3] >= 4) {
                            if (screenData[54] == 0) {
                                screenData[54] = 1;
                            }
                            if (screenData[22] == 1) {
                                rollEvent(159);
                            } else {
                                rollEvent(151);
                            }
                        } else {
                            screenData[54] = 0;
                        }
                        updateBoost();
                        updateCharacter();
                        updateLevelStatus();
                    }
                }
            }
            // These run on every update, whatever the state.
            screenData[7]--;
            screenData[47]++;
            updateGameState();
        }
        if (phase == 2) {
            if (state != 17 || needsRepaint) {
                Graphics g = canvasGraphics;
                if (screenData[36] != shownHealth) {
                    shownHealth = screenData[36];
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(3, 190, 62, 4);
                    bufferGraphics.setColor(65280);
                    // The bar is 62 px at 100, so health 50 fills 31 px.
                    bufferGraphics.fillRect(3, 190, 62 * screenData[36] / 100, 4);
                    sprites[20].drawFrame(bufferGraphics, 10, 2, 189, 0, 0, 0);
                }
                // The power bar is redrawn every frame while boosting or full, not only when the
                // value changes.
                if (screenData[4] != shownPower || screenData[22] == 1 || screenData[4] == 100) {
                    shownPower = screenData[4];
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(143, 190, 62, 4);
                    bufferGraphics.setColor(65280);
                    bufferGraphics.fillRect(143, 190, 62 * screenData[4] / 100, 4);
                    sprites[20].drawFrame(bufferGraphics, 10, 142, 189, 0, 0, 0);
                }
                g.drawImage(bufferImage, 0, 0, 0);
                if (hasFlag(4)) {
                    sprites[screenData[44]].drawAnimation(g, 7, 59 + shakeX, 134 - screenData[48] + shakeY, 0, 0, 0);
                    sprites[screenData[44]].updateAnimation(7, animationsFrozen);
                    sprites[19].drawAnimation(g, 8, 158 + shakeX, 134 - screenData[48] + shakeY, 0, 0, 0);
                    sprites[19].updateAnimation(8, animationsFrozen);
                } else {
                    sprites[screenData[44]].drawAnimation(g, 7, 59 + shakeX, 134 - screenData[48] + shakeY, 0, 0, 0);
                    sprites[screenData[44]].drawAnimation(g, 7, 158 + shakeX, 134 - screenData[48] + shakeY, 0, 0, 0);
                    sprites[screenData[44]].updateAnimation(7, animationsFrozen);
                }
                sprites[16].drawAnimation(g, 6, 104 + shakeX, 144 - screenData[48] + shakeY, 0, 0, 0);
                sprites[16].updateAnimation(6, animationsFrozen);
                sprites[15].drawFrame(g, screenData[37], 104, screenData[39], 0, 0, 0);
                sprites[14].drawAnimation(g, 11, 104, screenData[39], 0, 0, 0);
                sprites[14].updateAnimation(11, animationsFrozen);
                if (sprites[14].getAnimation(11) != 15 && sprites[14].isAnimationDone(11)) {
                    sprites[14].setAnimation(11, 15, true);
                }
                if (screenData[22] == 1 || screenData[4] == 100) {
                    sprites[20].drawAnimation(g, 5, 143 + shakeX, 190 + shakeY, 0, 0, 0);
                    sprites[20].updateAnimation(5, animationsFrozen);
                }
                // This blinks, showing on two frames of every four while power is full and boost
                // is off.
                if (screenData[22] != 1 && screenData[4] == 100 && frameTick % 4 < 2) {
                    drawTooltip(canvasGraphics, new StringBuffer().append(strings[174]).append(" 0").toString(), 2, true, 204 + shakeX, screenData[41] + shakeY, 0,
                        208, 1);
                }
                drawNotes(g);
                String scoreText = padNumber(screenData[1], 5);
                String targetText = padNumber(screenData[16], 5);
                sprites[1].drawString(g,
                    new StringBuffer().append(scoreText).append("~").append(2).append("/").append(targetText).append("#")
                    .toString(), 106, 4, 20);
                if (popupFramesLeft > 0 && popupKind != -1) {
                    if (popupKind == 1) {
                        sprites[1].setPalette(1);
                        sprites[1].drawString(g, strings[screenData[57]], 122, screenData[23] - 20, 20);
                    } else if (popupKind == 2) {
                        sprites[1].setPalette(2);
                        sprites[1].drawString(g, strings[screenData[57]], 122, screenData[23] - 20, 20);
                    }
                    sprites[1].setPalette(0);
                    popupFramesLeft--;
                    if (popupFramesLeft == 0) {
                        popupKind = -1;
                    }
                }
                // The popup text rises 2 px per frame for the 5 frames counted by popupFramesLeft.
                screenData[23] -= 2;
                sprites[1].setPalette(1);
                sprites[1].drawString(g, new StringBuffer().append(screenData[3]).append("").toString(), 65, 4, 20);
                sprites[1].setPalette(0);
                sprites[1].drawString(g, strings[143], 3, 173, 20);
                sprites[1].setPalette(2);
                sprites[1].drawString(g, strings[144], 143, 173, 20);
            }
            renderScreen(canvasGraphics);
        }
        if (phase == 8) {
            // Winning needs both health above 0 and the score target.
            if (screenData[36] > 0 && screenData[1] >= screenData[16]) {
                roundWon = true;
            } else {
                roundLost = true;
            }
        }
        if (phase == 3) {
            // After this, screenData is null, so every phase except 0 would fail until phase 0 runs
            // again.
            stopSound(screenData[49]);
            bufferGraphics = null;
            bufferImage = null;
            screenData = null;
        }
    }

    public static final void updateBoost() {
        if (screenData[22] == 1) {
            // This is checked before the drain, so boost ends on the update after power reaches 0,
            // and power is reset to exactly 0.
            if (screenData[4] <= 0) {
                screenData[22] = 0;
                clearFlag(4);
                // Masking the sign bit keeps the remainder in 0..2; a plain % on a negative int
                // would give a negative clip.
                sprites[16].setAnimation(6, 0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), false);
                screenData[4] = 0;
                sprites[15].setAnimation(10, 3, true);
                refreshNoteAnimations(false);
            } else if (screenData[7] % 3 == 0) {
                // Power drains one point every third update, since screenData[7] drops by one on
                // every update.
                screenData[4]--;
            }
        }
        // Boost can start only at full power, when key bit 1 is pressed.
        if (screenData[4] == 100 && (keyPressed & 1) != 0) {
            setShake(5, 0);
            screenData[22] = 1;
            sprites[16].setAnimation(6, 5, false);
            sprites[15].setAnimation(10, 4, true);
            refreshNoteAnimations(true);
        }
    }

    public static final void refreshNoteAnimations(boolean boosting) {
        for (int slot = 0; slot < 12; slot++) {
            if (screenData[68 + ((slot) * 8) + (0)] == 1) {
                sprites[14].setAnimation(12 + slot, (boosting ? 5 : 0) + screenData[68 + ((slot) * 8) + (7)], true);
            }
        }
    }

    public static final void updateCharacter() {
        int centerAnimation = sprites[16].getAnimation(6);
        if (sprites[16].isAnimationDone(6)) {
            if (screenData[22] == 1) {
                centerAnimation = 5;
                sprites[16].setAnimation(6, 5, false);
            } else {
                centerAnimation = 0 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                sprites[16].setAnimation(6, centerAnimation, false);
            }
        }
        if (screenData[22] == 1) {
            if (screenData[3] >= 4 && centerAnimation != 6) {
                sprites[16].setAnimation(6, 6, false);
            } else if (hasFlag(2) && centerAnimation != 4) {
                clearFlag(4);
                sprites[16].setAnimation(6, 4, false);
            }
        } else if (screenData[3] >= 4 && centerAnimation != 3) {
            sprites[16].setAnimation(6, 3, false);
        } else if (hasFlag(2) && centerAnimation != 4) {
            sprites[16].setAnimation(6, 4, false);
        }
        int sideAnimation = sprites[screenData[44]].getAnimation(7);
        int targetSprite, targetAnimation;
        if (screenData[22] == 1) {
            targetSprite = 19;
            targetAnimation = 4;
        } else if (screenData[36] <= 50) {
            targetSprite = 18;
            targetAnimation = 1;
        } else {
            targetSprite = 17;
            targetAnimation = 1;
        }
        // When the reaction clip ends, the character returns to idle clip 0.
        if ((sideAnimation == targetAnimation || sideAnimation == 2) && sprites[screenData[44]].isAnimationDone(7)) {
            sideAnimation = 0;
            clearFlag(4);
            sprites[screenData[44]].setAnimation(7, 0, true);
        }
        // Boost uses set 19, health 50 or less uses set 18, otherwise set 17. Switching sets
        // restarts at clip 0.
        if (screenData[44] != targetSprite) {
            screenData[44] = targetSprite;
            sprites[screenData[44]].setAnimation(7, 0, true);
        } else if (screenData[3] >= 4 && sideAnimation != targetAnimation) {
            if (targetAnimation == 4) {
                setFlag(4);
            }
            sprites[screenData[44]].setAnimation(7, targetAnimation, false);
        } else if (hasFlag(2) && sideAnimation != 2) {
            clearFlag(2);
            sprites[screenData[44]].setAnimation(7, 2, false);
        }
    }

    public static final void updateLevelStatus() {
        if (screenData[1] >= screenData[15]) {
            screenData[6] = 2;
        } else if (screenData[1] >= screenData[14]) {
            screenData[6] = 1;
        }
        if (screenData[36] <= 0) {
            screenData[0] = 2;
            finishGame(false);
        }
    }

    public static final void addScore(int points) {
        String before = padNumber(screenData[1], 5);
        screenData[1] += points;
        String after = padNumber(screenData[1], 5);
        int matching;
        // Count the leading digits that did not change.
        for (matching = 0; matching < 5 && before.charAt(matching) == after.charAt(matching); matching++) {
        }
        // For example, "00190" becoming "00200" gives 2. Init sets 5, meaning all digits
        // unchanged.
        screenData[25] = matching;
        sprites[20].setAnimation(4, 14, false);
    }

    public static final void applyResult(boolean success) {
        if (success) {
            screenData[58] = 0;
            clearFlag(2);
            screenData[2]++;
            addScore(multiplier(screenData[3]) * 10);
            screenData[36] += screenData[45];
            // Health starts at 50 and is capped at 100 here. Misses subtract screenData[18] with no
            // floor; updateLevelStatus fails the level at 0 or below.
            if (screenData[36] >= 100) {
                screenData[36] = 100;
            }
            // Power does not build while boosting.
            if (screenData[22] != 1) {
                screenData[4] += screenData[17];
            }
            if (screenData[4] >= 100) {
                screenData[4] = 100;
            }
            sprites[14].setAnimation(11, 16, false);
            if (isTierUpStreak(screenData[2])) {
                screenData[7] = 8;
            }
            popupKind = 1;
            popupFramesLeft = 5;
            screenData[57] = 139 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
            screenData[23] = screenData[39] - 20;
            screenData[56] = 100;
        } else {
            screenData[58]++;
            // This cycles 0, 1, 2 on every miss.
            screenData[55] = (screenData[55] + 1) % 3;
            rollEvent(155);
            setFlag(2);
            clearFlag(4);
            screenData[2] = 0;
            // Misses cost no health during boost.
            if (screenData[22] != 1) {
                screenData[36] -= screenData[18];
            }
            sprites[14].setAnimation(11, 17, false);
            popupKind = 2;
            popupFramesLeft = 5;
            screenData[57] = 142;
            screenData[23] = screenData[39] - 20;
            screenData[56] = 0;
        }
    }

    public static final void spawnNextNote() {
        // Entries are triplets of time, row and kind. The index starts at -1, and this bound keeps
        // the incremented index at most count - 1.
        if (screenData[43] >= screenData[34] && screenData[29] <= screenData[32] - 2) {
            screenData[29]++;
            int slot = 0;
            // If all 12 slots are busy, the note is skipped, yet the entry index still advances.
            while (slot < 12) {
                if (screenData[68 + ((slot) * 8) + (0)] != 0) {
                    slot++;
                    continue;
                } else {
                    screenData[68 + ((slot) * 8) + (0)] = 1;
                    screenData[68 + ((slot) * 8) + (1)] = noteCharts[levelIndex][(screenData[29]) * 3 + (1)];
                    screenData[68 + ((slot) * 8) + (3)] = 130;
                    screenData[68 + ((slot) * 8) + (2)] = noteCharts[levelIndex][(screenData[29]) * 3 + (1)];
                    screenData[68 + ((slot) * 8) + (7)] = (random.nextInt() & 0x7fffffff) % 5 + 0;
                    // A fresh lane 0..4 picks both the key mask from laneKeyMasks and the note's
                    // sprite clip.
                    int kind;
                    if ((kind = noteCharts[levelIndex][(screenData[29]) * 3 + (2)]) > 63) {
                        // A kind over 63 makes a hold note whose end lies speed * (kind / 90) past
                        // its head. Kind 180 at speed 10 gives 130 + 20 = 150, and kinds 64 to 89
                        // give a zero-length hold.
                        screenData[68 + ((slot) * 8) + (5)] = screenData[68 + ((slot) * 8) + (3)] + screenData[10] * (kind / 90);
                        screenData[68 + ((slot) * 8) + (6)] = holdEndFrames[screenData[68 + ((slot) * 8) + (1)]];
                    } else {
                        screenData[68 + ((slot) * 8) + (6)] = -1;
                    }
                    sprites[14].setAnimation(12 + slot, (screenData[22] == 1 ? 5 : 0) + screenData[68 + ((slot) * 8) + (7)], true);
                    break;
                }
            }
            if (screenData[29] < screenData[32] - 1) {
                screenData[34] = noteCharts[levelIndex][(screenData[29] + 1) * 3];
                return;
            } else {
                if (slot == 12 || screenData[68 + ((slot) * 8) + (6)] == -1) {
                    // This is the number of ticks for the last note to cover the 130 distance (or
                    // reach its hold end), plus 12 ticks of slack before the result. A last note
                    // skipped for want of a slot counts as a plain one.
                    screenData[40] = 12 + 130 / screenData[10];
                } else {
                    screenData[40] = 12 + screenData[68 + ((slot) * 8) + (5)] / screenData[10];
                }
            }
        }
    }

    public static final boolean isNearTarget(int slot) {
        int value;
        // The hit window is -15 to 15 inclusive. At speed 10 a note is inside it for three ticks
        // (10, 0, -10).
        if ((value = screenData[68 + ((slot) * 8) + (3)]) <= 15 && value >= -15) {
            return true;
        }
        return false;
    }

    public static final boolean isOffScreen(int slot, boolean unusedFlag) {
        if (screenData[68 + ((slot) * 8) + (3)] < -15) {
            return true;
        }
        return false;
    }

    public static final int multiplier(int tier) {
        // A zero tier still scores, so a hit is worth 10, 20, 40 or 80 points.
        if (tier == 0) {
            return 1;
        }
        return tier * 1;
    }

    public static final int tierForStreak(int streak) {
        // Integer division makes the tiers steps. Capping at 8 keeps the result at most 4, or at
        // most 8 during boost.
        return (streak > 8 ? 8 : streak) / 4 * 2 * (screenData[22] == 1 ? 2 : 1);
    }

    /**
     * After the increment in applyResult the streak is at least 1, so this is true only at 4 and
     * 8. Those are the streaks where tierForStreak moves up a tier.
     */
    public static final boolean isTierUpStreak(int streak) {
        if (streak > 8) {
            return false;
        }
        if (streak % 4 == 0) {
            return true;
        }
        return false;
    }



    public static final void drawNotes(Graphics g) {
        int rectX = 0;
        int rectY = 0;
        int rectWidth = 0;
        int rectHeight = 0;
        int frame = 0;

        // Up to 12 beam records. Field 0 non-zero means active, field 1 is the direction (0 right,
        // 1 left, 2 down, 3 up), fields 3 and 5 are the head and end distances from centre x 104,
        // field 6 of -1 means only the head is drawn, and field 7 is the colour index.
        for(int i = 0; i < 12; ++i) {
            if(screenData[68 + i * 8 + 0] != 0) {
                int headX = 104;
                int endX = 104;
                int headY;
                int endY = headY = screenData[39];
                boolean hasBeam = screenData[68 + i * 8 + 6] != -1;
                if(screenData[68 + i * 8 + 1] == 0) {
                    // Rightward example: head 10 and end 50 give headX 114, endX 154 and an 18 px
                    // tall bar from x 114, 40 px wide, centred on headY by the -9.
                    headX = 104 + screenData[68 + i * 8 + 3];
                    if(hasBeam) {
                        endX = 104 + screenData[68 + i * 8 + 5];
                        rectX = headX;
                        rectY = headY - 9;
                        rectWidth = endX - headX;
                        rectHeight = 18;
                    }
                } else if(screenData[68 + i * 8 + 1] == 1) {
                    headX = 104 - screenData[68 + i * 8 + 3];
                    if(hasBeam) {
                        rectX = endX = 104 - screenData[68 + i * 8 + 5];
                        rectY = endY - 9;
                        rectWidth = headX - endX;
                        rectHeight = 18;
                    }
                } else if(screenData[68 + i * 8 + 1] == 2) {
                    headY += screenData[68 + i * 8 + 3];
                    if(hasBeam) {
                        endY += screenData[68 + i * 8 + 5];
                        // Vertical bars span x 95..113, the same 18 px centred on x 104.
                        rectX = 95;
                        rectY = headY;
                        rectWidth = 18;
                        rectHeight = endY - headY;
                    }
                } else if(screenData[68 + i * 8 + 1] == 3) {
                    headY -= screenData[68 + i * 8 + 3];
                    if(hasBeam) {
                        endY -= screenData[68 + i * 8 + 5];
                        rectX = 95;
                        rectY = endY;
                        rectWidth = 18;
                        rectHeight = headY - endY;
                    }
                }

                if(hasBeam) {
                    // While screenData[22] is 1, every beam alternates white and dark blue each
                    // frame; otherwise type 3 beams flash to colors[5 + colour] on even frames.
                    if(screenData[22] == 1 && frameTick % 2 == 0) {
                        canvasGraphics.setColor(0xFFFFFF);
                    } else if(screenData[22] == 1) {
                        canvasGraphics.setColor(0x1A1364);
                    } else if(screenData[68 + i * 8 + 0] == 3 && frameTick % 2 == 0) {
                        canvasGraphics.setColor(colors[5 + screenData[68 + i * 8 + 7]]);
                    } else {
                        canvasGraphics.setColor(colors[screenData[68 + i * 8 + 7]]);
                    }

                    // Bars whose left edge is at or past the 208 px screen width are not filled;
                    // the end frame and head are still drawn.
                    if(rectX < 208) {
                        canvasGraphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                    }

                    if(screenData[22] == 1 && frameTick % 2 == 0) {
                        frame = screenData[68 + i * 8 + 6] + 5;
                        sprites[14].drawFrame(canvasGraphics, frame, endX, endY, 0, 0, 0);
                    } else if(screenData[22] == 1) {
                        frame = 48 + screenData[68 + i * 8 + 1];
                        sprites[14].drawFrame(canvasGraphics, frame, endX, endY, 0, 0, 0);
                    } else if(screenData[68 + i * 8 + 0] == 3 && frameTick % 2 == 0) {
                        frame = screenData[68 + i * 8 + 6] + 5;
                        sprites[14].drawFrame(canvasGraphics, frame, endX, endY, 0, 0, 0);
                    } else {
                        frame = screenData[68 + i * 8 + 6] + screenData[68 + i * 8 + 7];
                        sprites[14].drawFrame(canvasGraphics, frame, endX, endY, 0, 0, 0);
                    }
                }

                sprites[14].drawAnimation(canvasGraphics, 12 + i, headX, headY, 0, 0, 0);
                sprites[14].updateAnimation(12 + i, animationsFrozen);
            }
        }
    }

    public static final boolean rollEvent(int event) {
        // A non-negative screenData[53] means an event is still pending (set to 15 below), so
        // nothing new is rolled until it drops below zero.
        if(screenData[53] >= 0) {
            return false;
        } else {
            // Masking the sign bit makes the value non-negative before % 101, giving 0..100;
            // values 0..29 pass, so 30 of 101 outcomes fire.
            if(0 + (random.nextInt() & Integer.MAX_VALUE) % 101 + 0 < 30) {
                byte variant = 0;

                // Events 151 and 155 pick one of four variants from the frame counter, others one
                // of two; the variant is added to the event number.
                if(event == 151) {
                    variant = (byte)(frameTick % 4);
                } else if(event == 155) {
                    variant = (byte)(frameTick % 4);
                } else {
                    variant = (byte)(frameTick % 2);
                }

                boolean oddFrame = frameTick % 2 != 0;
                screenData[52] = event + variant;
                screenData[50] = oddFrame ? 39 : 120;
                screenData[51] = oddFrame ? 164 : 168;
                screenData[53] = 15;
                return true;
            } else {
                return false;
            }
        }
    }

    public static final boolean hasFlag(int flag) {
        return (screenData[46] & flag) != 0;
    }

    public static final void setFlag(int flag) {
        screenData[46] |= flag;
    }

    public static final void clearFlag(int flag) {
        screenData[46] &= ~flag;
    }

    public static final void runMazeGame(int cmd) {
        if(cmd == 0) {
            // 1070 ints leave room for 13 actor records of 8 ints after offset 966 (966 + 13 * 8 =
            // 1070), so an actor index above 12 runs off the end.
            screenData = new int[1070];
            loadLevel(false);
            initTileMap(32, 33, levelMap, 4, screenData[3], screenData[4], screenData[1], screenData[2]);
            screenData[SHOW_HEART_X] = -100;
            screenData[SHOW_HEART_Y] = -100;
            sprites[SPRITE_INDEX_GIRL].setAnimation(HEART_SLOT, ANIM_HEART, false);
            playSound(8, -1);
            state = 7;
        }

        if(cmd == 1) {
            if(state == 9) {
                if(screenData[0] == 0) {
                    // State 0 only waits for the first direction key while the player sits in
                    // animation 25.
                    updatePlayer();
                } else if(screenData[0] == 1) {
                    spawnEnemy();
                    collectPellets();
                    updateActors();
                    checkPortals();
                    checkPlayerCollision();
                    updatePlayer();
                    updateMovingHazard();
                    // all pellets eaten
                    if(screenData[11] == screenData[12]) {
                        // screenData[11] is the pellet total and screenData[12] the eaten count, so
                        // the round is cleared on the update that eats the last pellet.
                        screenData[0] = 2;
                        sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7], 32, true);
                    }
                } else if(screenData[0] == 2) {
                    finishGame(true);
                } else if(screenData[0] == 3 && sprites[27].isAnimationDone(screenData[966 + screenData[34] * 8 + 7])) {
                    finishGame(false);
                }
            }
            updateGameState();
        }

        if(cmd == 2) {
            // Screen state 17 keeps the last world frame unless a full redraw is requested; the
            // overlay is drawn every time.
            if(state != 17 || needsRepaint) {
                Graphics g = canvasGraphics;
                int mapWidth = screenData[1] * screenData[3];
                // The extra 26 px is the HUD strip drawn at y 178..204, so the bottom map rows can
                // scroll clear of it.
                int mapHeight = screenData[2] * screenData[4] + 26;

                // keep the player centred on screen, clamped to the map edges
                int cameraLeft;
                // 104 and 102 are half of the 208x204 view. On a 400 px wide map, player x 350
                // gives 350 + 104 > 400, so cameraLeft = -(400 - 208) = -192 and the right map
                // edge meets the screen edge.
                if(screenData[966 + screenData[34] * 8 + 4] - 104 < 0) {
                    cameraLeft = 0;
                } else if(screenData[966 + screenData[34] * 8 + 4] + 104 > mapWidth) {
                    cameraLeft = -(mapWidth - 208);
                } else {
                    cameraLeft = -(screenData[966 + screenData[34] * 8 + 4] - 104);
                }
                // The margin screenData[31] is subtracted here and added back by the pellet and
                // effect draws below, so a map x lands on screen at x + cameraLeft.
                int offsetX = cameraLeft - screenData[31];

                int cameraTop;
                if(screenData[966 + screenData[34] * 8 + 5] - 102 < 0) {
                    cameraTop = 0;
                } else if(screenData[966 + screenData[34] * 8 + 5] + 102 > mapHeight) {
                    cameraTop = -(mapHeight - 204);
                } else {
                    cameraTop = -(screenData[966 + screenData[34] * 8 + 5] - 102);
                }
                int offsetY = cameraTop - screenData[32];

                g.setColor(0);
                g.fillRect(0, 0, 208, 204);
                drawMap(g, offsetX, offsetY);
                drawMarkers(g, offsetX, offsetY);
                drawPellets(g, offsetX, offsetY);
                renderScene(g, offsetX, offsetY);
                if(!sprites[SPRITE_INDEX_GIRL].isAnimationDone(HEART_SLOT)) {
                    sprites[SPRITE_INDEX_GIRL].drawAnimation(canvasGraphics, HEART_SLOT, screenData[RENDER_OFFSET_X] + screenData[SHOW_HEART_X] + offsetX, screenData[RENDER_OFFSET_Y] + screenData[SHOW_HEART_Y] + offsetY, 0, 0, 0);
                    sprites[SPRITE_INDEX_GIRL].updateAnimation(HEART_SLOT, animationsFrozen);
                }

                g.setColor(0);
                g.fillRect(0, 178, 208, 26);
                sprites[28].drawFrame(g, 25, 24, 191, 0, 0, 0);
                sprites[1].setPalette(2);
                sprites[1].drawString(canvasGraphics, padNumber(screenData[12], 3), 83, 191, 10);
                sprites[1].setPalette(1);
                sprites[1].drawString(canvasGraphics, new StringBuffer().append("/").append(padNumber(screenData[11], 3)).toString(), 83, 191, 6);
                sprites[28].drawFrame(g, 26, 142, 191, 0, 0, 0);
                // One icon per unit of screenData[27], 12 px apart from x 165.
                for(int i = 0; i < screenData[27]; i++) {
                    sprites[28].drawFrame(g, 24, 165 + i * 12, 191, 0, 0, 0);
                }
            }
            renderScreen(canvasGraphics);
        }

        if(cmd == 8) {
            if(screenData[0] == 2) {
                // Records whether the pause came after a cleared round or mid-play.
                roundWon = true;
            } else {
                roundLost = true;
            }
        }

        if(cmd == 3) {
            releaseImages();
            stopCurrentSound();
            screenData = null;
            levelMap = null;
        }
    }

    public static final void loadLevel() {
        levelMap = levelTables[0 + levelIndex];
        screenData[1] = levelMap[0][0];
        screenData[2] = levelMap[0][1];
        screenData[3] = levelMap[0][2];
        screenData[4] = levelMap[0][3];
        // Shift binds looser than minus, so this is (208 - map width) / 2 rounded down: 10 columns
        // of 16 px give (208 - 160) >> 1 = 24. A map wider than the screen gives a negative
        // margin.
        screenData[31] = 208 - screenData[1] * screenData[3] >> 1;
        screenData[32] = 0;
    }

    public static final void drawMap(Graphics graphics, int x, int y) {
        drawViewport(graphics, x * -1 - screenData[31], y * -1 + screenData[32]);
        graphics.setClip(0, 0, 208, 204);
    }

    public static final void initPellets() {
        screenData[11] = 0;
        for(int row = 0; row < screenData[4]; row++) {
            for(int col = 0; col < screenData[3]; col++) {
                // Each cell holding -1 in the row-major tile data after the 4 header bytes gets a
                // pellet at the cell centre: with 16 px cells, column 2, row 1 gives (40, 24). The
                // animation offset by cell index mod 4 staggers the pellet animations.
                if(levelMap[0][4 + row * screenData[3] + col] == -1) {
                    int animation = 0 + (row * screenData[3] + col) % 4;
                    int x = col * screenData[1] + (screenData[1] >> 1);
                    int y = row * screenData[2] + (screenData[2] >> 1);
                    if(!isOccupied(x, y)) {
                        sprites[28].setAnimation(8 + screenData[11], animation, true);
                        screenData[44 + screenData[11] * 3 + 0] = 0;
                        screenData[44 + screenData[11] * 3 + 1] = x;
                        screenData[44 + screenData[11] * 3 + 2] = y;
                        screenData[11]++;
                    }
                }
            }
        }
    }

    public static final void collectPellets() {
        for(int i = 0; i < screenData[11]; i++) {
            if(screenData[44 + i * 3 + 0] == 0) {
                // A Manhattan distance under 6 px counts as eaten. A pellet leaves state 0 at
                // once, so screenData[12] counts it only once; it turns to state 2 and stops being
                // drawn when its animation 4 ends.
                if(Math.abs(screenData[44 + i * 3 + 1] - screenData[966 + screenData[34] * 8 + 4])
                        + Math.abs(screenData[44 + i * 3 + 2] - screenData[966 + screenData[34] * 8 + 5]) < 6) {
                    sprites[28].setAnimation(8 + i, 4, false);
                    screenData[44 + i * 3 + 0] = 1;
                    screenData[12]++;
                }
            } else if(screenData[44 + i * 3 + 0] == 1 && sprites[28].isAnimationDone(8 + i)) {
                screenData[44 + i * 3 + 0] = 2;
            }
        }
    }

    public static final void drawPellets(Graphics graphics, int x, int y) {
        for(int i = 0; i < screenData[11]; i++) {
            if(screenData[44 + i * 3 + 0] != 2) {
                if(sprites[28].getAnimation(8 + i) == 4) {
                    sprites[28].drawAnimation(graphics, 8 + i, screenData[31] + screenData[44 + i * 3 + 1] + x,
                            screenData[32] + screenData[44 + i * 3 + 2] + y, 0, 0, 0);
                    sprites[28].updateAnimation(8 + i, animationsFrozen);
                } else {
                    graphics.setColor(16773632);
                    graphics.fillArc(screenData[31] + screenData[44 + i * 3 + 1] + x - 2,
                            screenData[32] + screenData[44 + i * 3 + 2] + y - 2, 4, 5, 0, 360);
                }
            }
        }
    }

    public static final void spawnEnemy() {
        int index;
        // The counter is decremented on every call; a spawn happens only on the call where it was
        // exactly 0 before the decrement and findActorIndex returns a non-negative index.
        if(screenData[17]-- == 0 && (index = findActorIndex(4)) >= 0) {
            int spawnPoint = (random.nextInt() & 0x7fffffff) % 2 + 0;
            screenData[966 + index * 8 + 4] = screenData[944 + spawnPoint * 3 + 1];
            screenData[966 + index * 8 + 5] = screenData[944 + spawnPoint * 3 + 2];
            screenData[966 + index * 8 + 1] = 3;
            int spriteSet = getEnemySpriteIndex(screenData[966 + index * 8 + 2]);
            sprites[spriteSet].setAnimation(screenData[966 + index * 8 + 7], 20, false);
            screenData[17] = screenData[15];
        }
    }

    public static final boolean isPlayerVulnerable(boolean checkAll) {
        // Vulnerable only after the invulnerability timer screenData[30] has run out, while playing,
        // and outside states 4, 7 (portal travel) and 8 (dying).
        if(screenData[30] <= 0 && screenData[0] == 1) {
            if(checkAll) {
                if(screenData[966 + screenData[34] * 8 + 1] != 4 && screenData[966 + screenData[34] * 8 + 1] != 7
                        && screenData[966 + screenData[34] * 8 + 1] != 8) {
                    return true;
                }
            } else if(screenData[966 + screenData[34] * 8 + 1] != 4 && screenData[966 + screenData[34] * 8 + 1] != 7
                    && screenData[966 + screenData[34] * 8 + 1] != 8 && screenData[966 + screenData[34] * 8 + 1] != 8) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final void updatePlayer() {
        // Counts down the invulnerability timer, which is set to 50 after a portal trip.
        screenData[30]--;
        screenData[10] = readKeyDirection(screenData[10]);
        int animation = sprites[27].getAnimation(screenData[966 + screenData[34] * 8 + 7]);
        boolean finished = sprites[27].isAnimationDone(screenData[966 + screenData[34] * 8 + 7]);
        if(screenData[966 + screenData[34] * 8 + 1] == 7) {
            // travelling through a portal
            if(animation == 33) {
                if(finished) {
                    // The jump to the destination portal happens when entry animation 33 ends;
                    // exit animation 34 then plays.
                    screenData[966 + screenData[34] * 8 + 4] = screenData[950 + screenData[40] * 2 + 0];
                    screenData[966 + screenData[34] * 8 + 5] = screenData[950 + screenData[40] * 2 + 1];
                    sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7], 34, false);
                    return;
                }
            } else if(animation == 34 && finished) {
                sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7], screenData[39], true);
                screenData[966 + screenData[34] * 8 + 1] = screenData[38];
                screenData[30] = 50;
                return;
            }
        } else if(screenData[966 + screenData[34] * 8 + 1] == 8) {
            if(finished) {
                loseMazeLife();
                return;
            }
        } else {
            if(animation >= 0 && animation <= 19) {
                // States 3 and 5 double the step; a hazard in state 4 freezes the player.
                int speed = screenData[966 + screenData[34] * 8 + 1] != 3 && screenData[966 + screenData[34] * 8 + 1] != 5
                        ? screenData[966 + screenData[34] * 8 + 6]
                        : screenData[966 + screenData[34] * 8 + 6] << 1;
                if(screenData[18] == 4) {
                    speed = 0;
                }
                boolean centered;
                // Turns are taken only near a tile centre and only into an open direction; the
                // buffered key in screenData[10] is kept until usable, since readKeyDirection falls
                // back to it when no key is held.
                if(centered = isNearTileCenter(screenData[966 + screenData[34] * 8 + 4], screenData[966 + screenData[34] * 8 + 5], speed)) {
                    int directions = getAvailableDirections(screenData[966 + screenData[34] * 8 + 4] / screenData[1],
                            screenData[966 + screenData[34] * 8 + 5] / screenData[2], false, false);
                    if((screenData[10] & directions) != 0 && screenData[966 + screenData[34] * 8 + 3] != screenData[10]) {
                        screenData[966 + screenData[34] * 8 + 3] = screenData[10];
                        screenData[10] = 0;
                        snapActorToGrid(true, 0);
                        sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7],
                                facingAnimation(animation, screenData[966 + screenData[34] * 8 + 3]), true);
                    }
                }
                if(centered && isDirectionBlocked(screenData[966 + screenData[34] * 8 + 4] / screenData[1],
                        screenData[966 + screenData[34] * 8 + 5] / screenData[2], screenData[966 + screenData[34] * 8 + 3], false, false)) {
                    snapActorToGrid(true, 0);
                } else {
                    // Direction bits: 1 moves up (y decreases), 2 down, 4 left, anything else
                    // right.
                    if(screenData[966 + screenData[34] * 8 + 3] == 1) {
                        screenData[966 + screenData[34] * 8 + 5] -= speed;
                    } else if(screenData[966 + screenData[34] * 8 + 3] == 2) {
                        screenData[966 + screenData[34] * 8 + 5] += speed;
                    } else if(screenData[966 + screenData[34] * 8 + 3] == 4) {
                        screenData[966 + screenData[34] * 8 + 4] -= speed;
                    } else {
                        screenData[966 + screenData[34] * 8 + 4] += speed;
                    }
                    // wrap around the map edges
                    if(screenData[966 + screenData[34] * 8 + 4] < 0) {
                        screenData[966 + screenData[34] * 8 + 4] = screenData[1] * screenData[3] + screenData[966 + screenData[34] * 8 + 4];
                    } else if(screenData[966 + screenData[34] * 8 + 4] >= screenData[1] * screenData[3]) {
                        screenData[966 + screenData[34] * 8 + 4] = screenData[966 + screenData[34] * 8 + 4] - screenData[1] * screenData[3];
                    }
                    if(screenData[966 + screenData[34] * 8 + 5] < 0) {
                        screenData[966 + screenData[34] * 8 + 5] = screenData[2] * screenData[4] + screenData[966 + screenData[34] * 8 + 5];
                    } else if(screenData[966 + screenData[34] * 8 + 5] >= screenData[2] * screenData[4]) {
                        screenData[966 + screenData[34] * 8 + 5] = screenData[966 + screenData[34] * 8 + 5] - screenData[2] * screenData[4];
                    }
                }
            } else if(animation >= 28 && animation <= 31) {
                if(finished) {
                    // Animations 28..31 hand over to the matching row of four moving frames:
                    // animation 29 facing right (index 3) continues as 4 + 4 + 3 = 11.
                    sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7],
                            4 + (animation - 28) * 4 + directionIndex(screenData[966 + screenData[34] * 8 + 3]), true);
                }
            } else if(animation == 25) {
                if(screenData[10] != 0) {
                    screenData[966 + screenData[34] * 8 + 3] = screenData[10];
                    screenData[0] = 1;
                    sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7],
                            0 + directionIndex(screenData[966 + screenData[34] * 8 + 3]), true);
                    // Recursing once lets the player move on the same frame the first key is
                    // pressed; the new animation is in 0..3, so the nested call takes the movement
                    // branch and does not recurse again.
                    updatePlayer();
                }
            } else if(animation == 26 && finished) {
                sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7], 25, true);
            }
            // The timer screenData[13] pauses while a hazard is being destroyed and switches the
            // player to state 2 on the frame it reaches exactly 0.
            if(screenData[18] != 4) {
                screenData[13]--;
            }
            if(screenData[13] == 0) {
                screenData[966 + screenData[34] * 8 + 1] = 2;
                sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7],
                        0 + directionIndex(screenData[966 + screenData[34] * 8 + 3]), true);
            }
        }
    }

    public static final void updateMovingHazard() {
        if(screenData[26] == 0) {
            return;
        }
        if(screenData[18] == 0) {
            screenData[25]--;
            if(screenData[25] < 0) {
                screenData[18] = 1;
                // Picks a lane in 0..screenData[26]-1 from records of 2 ints at 958: field 0 of 0
                // means a horizontal lane, field 1 is the row or column it runs along. The hazard
                // starts 20 px outside the edge it enters from.
                int lane = (random.nextInt() & 0x7fffffff) % (screenData[26] - 1 - 0 + 1) + 0;
                if(screenData[958 + lane * 2 + 0] == 0) {
                    if((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
                        screenData[19] = 8;
                        screenData[20] = -20;
                    } else {
                        screenData[19] = 4;
                        screenData[20] = screenData[1] * screenData[3] + 20;
                    }
                    screenData[21] = (screenData[2] >> 1) + screenData[2] * screenData[958 + lane * 2 + 1];
                } else {
                    if((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
                        screenData[19] = 2;
                        screenData[21] = -20;
                    } else {
                        screenData[19] = 1;
                        screenData[21] = screenData[2] * screenData[4] + 20;
                    }
                    screenData[20] = (screenData[1] >> 1) + screenData[1] * screenData[958 + lane * 2 + 1];
                }
                sprites[28].setAnimation(2, 9 + directionIndex(screenData[19]), true);
                return;
            }
        } else if(screenData[18] == 1) {
            checkHazardCollision();
            boolean offScreen;
            if(screenData[19] == 1) {
                screenData[21] -= screenData[23];
                offScreen = screenData[21] < -20;
            } else if(screenData[19] == 2) {
                screenData[21] += screenData[23];
                offScreen = screenData[21] > screenData[2] * screenData[4] + 20;
            } else if(screenData[19] == 4) {
                screenData[20] -= screenData[23];
                offScreen = screenData[20] < -20;
            } else {
                screenData[20] += screenData[23];
                offScreen = screenData[20] > screenData[1] * screenData[3] + 20;
            }
            // Once 20 px past the far edge, the hazard waits screenData[24] frames before the next
            // run.
            if(offScreen) {
                screenData[18] = 0;
                screenData[25] = screenData[24];
                return;
            }
        } else if(screenData[18] == 4 && sprites[28].isAnimationDone(2)) {
            screenData[18] = 0;
            screenData[25] = screenData[24];
        }
    }

    public static final void checkHazardCollision() {
        if(hitsHazard(screenData[966 + screenData[34] * 8 + 4], screenData[966 + screenData[34] * 8 + 5])) {
            // In state 4 the player destroys the hazard instead of being hit.
            if(screenData[966 + screenData[34] * 8 + 1] == 4) {
                screenData[18] = 4;
                sprites[28].setAnimation(2, 18, false);
                return;
            }
            if(isPlayerVulnerable(false)) {
                screenData[966 + screenData[34] * 8 + 1] = 8;
                // The dying player faces the way the hazard travelled.
                screenData[966 + screenData[34] * 8 + 3] = screenData[19];
                sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7],
                        20 + directionIndex(screenData[966 + screenData[34] * 8 + 3]), false);
            }
        }
    }

    public static final boolean hitsHazard(int x, int y) {
        if(screenData[18] == 0) {
            return false;
        }
        int rangeX;
        int rangeY;
        // Horizontal runs use a wide, short box (|dx| < 16, |dy| < 9); vertical runs use a narrow,
        // tall one (|dx| < 7, |dy| < 13).
        if(screenData[19] != 1 && screenData[19] != 2) {
            rangeX = 16;
            rangeY = 9;
        } else {
            rangeX = 7;
            rangeY = 13;
        }
        return Math.abs(x - screenData[20]) < rangeX && Math.abs(y - screenData[21]) < rangeY;
    }

    public static final int facingAnimation(int baseAnimation, int direction) {
        // Clearing the low two bits picks the row of four frames, then the direction selects
        // within it: base 6 facing right gives 4 + 3 = 7.
        return (baseAnimation >> 2 << 2) + directionIndex(direction);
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
        if((keyHeld & 0x4004) != 0) {
            result = DIR_UP;
        } else if((keyHeld & 0x20100) != 0) {
            result = DIR_DOWN;
        } else if((keyHeld & 0x8010) != 0) {
            result = DIR_LEFT;
        } else if((keyHeld & 0x10040) != 0) {
            result = DIR_RIGHT;
        }

        return result;
    }

    public static final void checkPortals() {
        boolean onPortal = false;
        int portal = 0;
        while(portal < 4) {
            if((screenData[37] & 1 << portal) == 0 || Math.abs(screenData[950 + portal * 2 + 0] - screenData[966 + screenData[34] * 8 + 4])
                    + Math.abs(screenData[950 + portal * 2 + 1] - screenData[966 + screenData[34] * 8 + 5]) >= 6) {
                portal++;
                continue;
            }
            onPortal = true;
            // screenData[41] latches once the player steps on a portal and clears only on a frame
            // spent off every portal, so arriving on the destination portal does not send the
            // player straight back.
            if(screenData[41] == 0) {
                // The state and animation saved here are restored when the exit animation 34 ends.
                screenData[38] = screenData[966 + screenData[34] * 8 + 1];
                screenData[39] = sprites[27].getAnimation(screenData[966 + screenData[34] * 8 + 7]);
                screenData[966 + screenData[34] * 8 + 1] = 7;
                sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7], 33, false);
                // The entered portal's bit is removed from the active mask screenData[37]; the
                // destination is taken from the remaining bits and stored in screenData[40] for
                // updatePlayer to jump to.
                int otherPortals = screenData[37] & ~(1 << portal);
                screenData[40] = randomSetBit(otherPortals);
                screenData[41] = 1;
            }
            break;
        }
        if(!onPortal) {
            screenData[41] = 0;
        }
    }

	// indices into screenData
	private static final int STATE = 0;
	private static final int TW = 1;
	private static final int TH = 2;
	private static final int MAP_W = 3;
	private static final int MAP_H = 4;
	private static final int COOLDOWN_TIMER = 13;
	private static final int SNAKE_INTELLIGENCE = 14;
	private static final int COUNTDOWN_RESET = 16;
	private static final int COUNTDOWN_TIMER = 17;
	private static final int HAZARD_STATE = 18;
	private static final int HAZARD_X = 20;
	private static final int HAZARD_Y = 21;
	private static final int INVULNERABLE_TIMER = 30;
	private static final int RENDER_OFFSET_X = 31;
	private static final int RENDER_OFFSET_Y = 32;
	private static final int PLAYER_INDEX = 34;
	private static final int ACTIVE_PORTALS = 37;
	private static final int SHOW_HEART_X = 42;
	private static final int SHOW_HEART_Y = 43;
	/**
	 * Two candy records of three ints occupy 944..949, which ends right before MARKER_OFFSETS at
	 * 950.
	 */
	private static final int SPAWN_POINTS = 944;
	/**
	 * Four x/y pairs occupy 950..957, one pair per marker bit in ACTIVE_PORTALS.
	 */
	private static final int MARKER_OFFSETS = 950;
	/**
	 * Actor i starts at 966 + i * 8; 13 records end at 1069, so screenData needs at least 1070
	 * entries.
	 */
	private static final int ACTORS = 966;

	// candy records, 3 ints each
	private static final int SPAWN_POINT_COUNT = 2;
	private static final int SPAWN_ACTIVE = 0;
	private static final int SPAWN_X = 1;
	private static final int SPAWN_Y = 2;

	// actor records, 8 ints each
	private static final int ACTOR_COUNT = 13;
	private static final int ACTOR_ACTIVE = 0;
	private static final int ACTOR_STATE = 1;
	private static final int ACTOR_ID = 2;
	private static final int ACTOR_DIR = 3;
	private static final int ACTOR_X = 4;
	private static final int ACTOR_Y = 5;
	private static final int ACTOR_VEL = 6;
	private static final int ACTOR_ANIM_SLOT = 7;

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

	private static final int STATE_CLEARED = 2;

	private static final int SPRITE_INDEX_GIRL = 27;
	private static final int SPRITE_INDEX_OBJECTS = 28;
	private static final int SPRITE_INDEX_ENEMY1 = 29;
	private static final int SPRITE_INDEX_ENEMY2 = 30;
	private static final int SPRITE_INDEX_SNAKE = 31;

	private static final int MARKER_FRAME_INDEX = 4;
	private static final int SHADOW_FRAME_INDEX = 41;
	private static final int HAZARD_SLOT = 2;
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

//********render********
	public static final void drawMarkers(Graphics g, int x, int y) {
		int i;
		// one marker per active portal
		for (i = 0; i < 4; i++) {
			if ((screenData[ACTIVE_PORTALS] & (1 << i)) != 0) {
				sprites[SPRITE_INDEX_OBJECTS].drawAnimation(g,
						MARKER_FRAME_INDEX + i,
						screenData[RENDER_OFFSET_X] + screenData[MARKER_OFFSETS + (i * 2) + 0] + x,
						screenData[RENDER_OFFSET_Y] + screenData[MARKER_OFFSETS + (i * 2) + 1] + y,
						0, 0, 0);
				sprites[SPRITE_INDEX_OBJECTS].updateAnimation(MARKER_FRAME_INDEX + i, animationsFrozen);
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
			if (((screenData[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ITEM))
					&& ((screenData[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_FREE))
					&& (Math.abs(screenData[(i * 8) + ACTORS + ACTOR_X] - screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X]) + Math.abs(screenData[(i * 8) + ACTORS
							+ ACTOR_Y] - screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y]) < 6)) {

				screenData[(i * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_INACTIVE;
				sprites[SPRITE_INDEX_GIRL].setAnimation(screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS
						+ ACTOR_ANIM_SLOT], ANIM_PLAYER_PICKUP + screenData[(i * 8) + ACTORS + ACTOR_ID],
						false);
				screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_KISSING;
				// Enemies show their weakened animations while this timer is above zero.
				screenData[COOLDOWN_TIMER] = COOLDOWN_DURATION;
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
		boolean snakeDashing;
		int chase;
		int dir;
		int vel;

		for (actorIndex = 0; actorIndex < ACTOR_COUNT; actorIndex++) {

			// update all enemies
			if (screenData[(actorIndex * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ENEMY) {
				spriteIndex = getEnemySpriteIndex(screenData[(actorIndex * 8) + ACTORS + ACTOR_ID]);
				// get current row and col
				col = screenData[(actorIndex * 8) + ACTORS + ACTOR_X] / screenData[TW];
				// Tile coordinates are taken before any move in this tick, so later steps use the
				// tile the enemy started on.
				row = screenData[(actorIndex * 8) + ACTORS + ACTOR_Y] / screenData[TH];

				// animations
				// countdown first
				if (screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_COUNTDOWN) {
					// check anim complete
					if (sprites[spriteIndex].isAnimationDone(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT])) {
						// start to move
						screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_FREE;

						// With bounds set, border tiles count as blocked, so a released enemy
						// never starts toward the edge.
						screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR] = pickRandomDirection(getAvailableDirections(col, row, true, false));
						sprites[spriteIndex].setAnimation(screenData[(actorIndex * 8) + ACTORS
								+ ACTOR_ANIM_SLOT],
								(screenData[COOLDOWN_TIMER] > 0 ? ANIM_ENEMY_WEAKED_KISSING_BEGIN :
										ANIM_WALK)
										+ directionIndex(screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR]), true);
					}
				} else if (screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_FREE) {

					// Short-circuit order: a trapped enemy is never tested against the player in
					// the same tick.
					if (tryTrapActor(spriteIndex, actorIndex) || tryInteractWithPlayer(spriteIndex, actorIndex)) {
						// enemy is trapped or caught
					} else {

						// snake in its dash animation
						snakeDashing = screenData[(actorIndex * 8) + ACTORS + ACTOR_ID] == ACTOR_SNAKE
								&& sprites[spriteIndex].getAnimation(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT]) >=
										ANIM_SNAKE_SPEED_BEGIN
								&& sprites[spriteIndex].getAnimation(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT]) <=
										ANIM_SNAKE_SPEED_END ? true :
										false;

						// enemies move at half speed while the player kisses or knifes
						vel = screenData[(actorIndex * 8) + ACTORS + ACTOR_VEL];
						if ((screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KNIFING) || (screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS
								+ ACTOR_STATE] == ACTOR_STATE_KISSING)) {
							// Halves the speed, for example 3 becomes 1, while the player kisses
							// or knifes.
							vel >>= 1;
						}

						// While the snake's dash animation plays it does not choose a new
						// direction.
						if (snakeDashing) {
							// wait for the dash to finish
							if (sprites[SPRITE_INDEX_SNAKE].isAnimationDone(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT])) {
								// walk again and land on the next tile
								sprites[spriteIndex].setAnimation(screenData[(actorIndex * 8) + ACTORS
										+ ACTOR_ANIM_SLOT],
										ANIM_WALK + directionIndex(screenData[(actorIndex
												* 8) + ACTORS + ACTOR_DIR]),
										true);
								// The dash ends by moving one whole tile: TW for horizontal
								// directions, TH for vertical ones.
								moveActor(actorIndex, (screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR] == DIR_LEFT || screenData[(actorIndex * 8) + ACTORS
										+ ACTOR_DIR] == DIR_RIGHT ? screenData[TW] : screenData[TH]));
							}
						} else if (isNearTileCenter(screenData[(actorIndex * 8) + ACTORS + ACTOR_X],
								screenData[(actorIndex * 8) + ACTORS + ACTOR_Y],
								vel)) {

							// the snake sometimes looks two tiles ahead
							if ((screenData[(actorIndex * 8) + ACTORS + ACTOR_ID] == ACTOR_SNAKE)
									&& (random.nextInt() & 0x7FFFFFFF) % 101 + 0 < screenData[SNAKE_INTELLIGENCE]) {
								// SNAKE_INTELLIGENCE works as a percentage: the roll is 0..100, so
								// 0 never looks ahead and 101 or more always does.
								dirs = getAvailableDirections(col, row, true, true);
							} else {
								dirs = getAvailableDirections(col, row, true, false);
								// slimes do not turn back unless cornered
								if ((screenData[(actorIndex * 8) + ACTORS + ACTOR_ID] == ACTOR_SLIME)
										&& (countBits(dirs) > 1)) {
									// A dead end leaves one bit, so the slime may still turn back
									// there.
									dirs &= ~getOppositeDirection(screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR]);
								}
							}

							// more than one way: prefer the ones towards (or away from) the player
							if (countBits(dirs) != 1) {
								// wander while the blink timer runs
								chase = (screenData[INVULNERABLE_TIMER] >= 0) ? 15 : chooseDirectionTowards(screenData[(actorIndex * 8) + ACTORS
										+ ACTOR_X],
										screenData[(actorIndex * 8) + ACTORS + ACTOR_Y],
										screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X],
										screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS
												+ ACTOR_Y],
										screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING);
								// The chase mask only narrows the choice; if none of its
								// directions is open, all open ones stay.
								if ((dirs & chase) != 0) {
									dirs &= chase;
								}
							}

							dir = pickRandomDirection(dirs);
							// turn and update the animation
							setActorDirection(dir, actorIndex, isDirectionBlocked(col, row,
									dir,
									false, false));
						}

						// Runs for every free enemy that was not trapped or caught, including
						// during a snake dash.
						moveActor(actorIndex, vel);

						refreshActorFrame(actorIndex);
					}
				} else if (screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING) {
					// check anim complete
					if (sprites[spriteIndex].isAnimationDone(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT])) {
						// start to move
						screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_FREE;
						sprites[spriteIndex].setAnimation(screenData[(actorIndex * 8) + ACTORS
								+ ACTOR_ANIM_SLOT], ANIM_WALK
								+ directionIndex(screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR]), true);
						// get up and go
						loseMazeLife();
					}
				} else if (screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_CAUGHT
						|| screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_DAZED) {
					// slides only in valid kissing anime frames
					if (sprites[spriteIndex].getAnimation(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT]) >= ANIM_ENEMY_CAUGHT_KISSING
							&& sprites[spriteIndex]
									.getAnimation(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT]) <=
									ANIM_ENEMY_CAUGHT_KISSING_END) {
						// check move
						moveActor(actorIndex, screenData[(actorIndex * 8) + ACTORS
								+ ACTOR_VEL] << ENEMY_TO_PIXEL_SHIFT);
					}

					// check anim complete
					if (sprites[spriteIndex].isAnimationDone(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT])) {
						// leave the field and restart the countdown
						screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_INACTIVE;
						// A quarter of the reset value: 200 becomes 50.
						screenData[COUNTDOWN_TIMER] = screenData[COUNTDOWN_RESET] >> 2;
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
		int spriteIndex = getEnemySpriteIndex(screenData[(actorIndex * 8) + ACTORS + ACTOR_ID]);
		int animIndexOffset = 0;
		int animation = sprites[spriteIndex].getAnimation(screenData[(actorIndex * 8) + ACTORS
				+ ACTOR_ANIM_SLOT]);

		// check weaken
		if (screenData[COOLDOWN_TIMER] > 0) {
			if (screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] ==
					ACTOR_STATE_KISSING) {
				// An animation already in the weakened range is left alone, so it is not restarted
				// every tick.
				if (animation < ANIM_ENEMY_WEAKED_KISSING_BEGIN || animation > ANIM_ENEMY_WEAKED_KISSING_END) {
					animIndexOffset = ANIM_ENEMY_WEAKED_KISSING_BEGIN;
				}
			} else if (screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS +
					ACTOR_STATE] == ACTOR_STATE_KNIFING) {
				if (animation < ANIM_ENEMY_WEAKED_KNIFING_BEGIN || animation > ANIM_ENEMY_WEAKED_KNIFING_END) {
					animIndexOffset = ANIM_ENEMY_WEAKED_KNIFING_BEGIN;
				}
			}
			if (animIndexOffset != 0) {
				sprites[spriteIndex].setAnimation(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT],
						animIndexOffset + directionIndex(screenData[(actorIndex *
								8) + ACTORS + ACTOR_DIR]), true);
			}
		} else if (screenData[COOLDOWN_TIMER] == 0) {
			// end weak
			sprites[spriteIndex].setAnimation(screenData[(actorIndex * 8) + ACTORS
					+ ACTOR_ANIM_SLOT], ANIM_WALK
					+ directionIndex(screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR]), true);
		}
	}

	/**
	 * On a trap the enemy becomes DAZED and plays a non-looping dazed animation; returns true so
	 * the caller skips movement.
	 */
	public static final boolean tryTrapActor(int spriteIndex, int actorIndex) {
		if (hitsHazard(screenData[(actorIndex * 8) + ACTORS + ACTOR_X],
				screenData[(actorIndex * 8) + ACTORS + ACTOR_Y])) {
			screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_DAZED;
			sprites[spriteIndex].setAnimation(screenData[(actorIndex * 8) + ACTORS
					+ ACTOR_ANIM_SLOT], ANIM_ENEMY_DAZED + directionIndex(screenData[(actorIndex * 8) + ACTORS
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
		if (Math.abs(screenData[(actorIndex * 8) + ACTORS + ACTOR_X] - screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X])
				+ Math.abs(screenData[(actorIndex * 8) + ACTORS + ACTOR_Y] - screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y]) < 6) {
			// player kissing or attacking
			if ((screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING)
					|| (screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_ATTACK)) {
				// set enemy caught
				screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_CAUGHT;
				// The caught enemy takes the player's direction, so its slide pushes it the way
				// the player faces.
				screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR] = screenData[(screenData[PLAYER_INDEX] * 8) +
						ACTORS + ACTOR_DIR];

				// Only a kiss catch plays the 16..19 animation that slides; an ATTACK catch plays
				// the dazed animation and stays in place.
				sprites[spriteIndex].setAnimation(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT],
						(screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING
								?
								ANIM_ENEMY_CAUGHT_KISSING
								: ANIM_ENEMY_DAZED) + directionIndex(screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR]), false);

				// show hearts
				if (screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSING) {
					screenData[SHOW_HEART_X] = screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X];
					screenData[SHOW_HEART_Y] = screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y];
					sprites[SPRITE_INDEX_GIRL].setAnimation(HEART_SLOT, ANIM_HEART, false);
				}

				return true;
			} else {
				// try kiss player if no anime and move complete
				if (isPlayerVulnerable(false)) {
					// enemy kisses the player
					screenData[(actorIndex * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_KISSING;
					// move enemy to player
					screenData[(actorIndex * 8) + ACTORS + ACTOR_X] = screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X];
					// The enemy takes the player's exact position before the snap below moves it
					// to that tile's center.
					screenData[(actorIndex * 8) + ACTORS + ACTOR_Y] = screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y];
					// snap enemy to its tile
					snapActorToGrid(false, actorIndex);

					// enemy kissing
					sprites[spriteIndex].setAnimation(screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT],
							ANIM_ENEMY_KISSING, false);
					// player is kissed
					screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_STATE] = ACTOR_STATE_KISSED;
					sprites[SPRITE_INDEX_GIRL].setAnimation(screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS
							+ ACTOR_ANIM_SLOT], ANIM_PLAYER_KISSED, false);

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

		if (screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR] == DIR_UP) {
			screenData[(actorIndex * 8) + ACTORS + ACTOR_Y] -= pixels;
		} else if (screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR] == DIR_DOWN) {
			screenData[(actorIndex * 8) + ACTORS + ACTOR_Y] += pixels;
		} else if (screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR] == DIR_LEFT) {
			screenData[(actorIndex * 8) + ACTORS + ACTOR_X] -= pixels;
		} else {
			screenData[(actorIndex * 8) + ACTORS + ACTOR_X] += pixels;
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
				if (screenData[(j * 8) + ACTORS + ACTOR_Y] < screenData[(i * 8) + ACTORS + ACTOR_Y]) {
					for (k = 0; k < 8; k++) {
						swapActorField(i, j, k);
					}
				}
			}
		}

		// If no player record exists, PLAYER_INDEX keeps its previous value.
		for (i = 0; i < ACTOR_COUNT; i++) {
			if (screenData[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_PLAYER) {
				screenData[PLAYER_INDEX] = i;
				break;
			}
		}
	}

	public static final void swapActorField(int actor1, int actor2, int field) {
		int temp;
		temp = screenData[(actor1 * 8) + ACTORS + field];
		screenData[(actor1 * 8) + ACTORS + field] = screenData[(actor2 * 8) + ACTORS + field];
		screenData[(actor2 * 8) + ACTORS + field] = temp;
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
			if (screenData[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ENEMY &&
					(screenData[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_CAUGHT
							|| screenData[(i * 8) + ACTORS + ACTOR_STATE] ==
									ACTOR_STATE_DAZED
							)) {

				spriteIndex = getEnemySpriteIndex(screenData[(i * 8) + ACTORS + ACTOR_ID]);

				sprites[spriteIndex].drawAnimation(g, screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT],
						screenData[RENDER_OFFSET_X] + screenData[(i * 8) + ACTORS + ACTOR_X] + x,
						screenData[RENDER_OFFSET_Y] + screenData[(i * 8) +
								ACTORS + ACTOR_Y] + y,
						0, 0, 0);

				sprites[spriteIndex].updateAnimation(screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT], animationsFrozen);
			} else if (screenData[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_PLAYER &&
					screenData[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_KISSED) {
				sprites[SPRITE_INDEX_GIRL].drawAnimation(g, screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT],
						screenData[RENDER_OFFSET_X] + screenData[(i * 8) +
								ACTORS + ACTOR_X] + x,
						screenData[RENDER_OFFSET_Y] + screenData[(i * 8) +
								ACTORS + ACTOR_Y] + y,
						0, 0, 0);

				sprites[SPRITE_INDEX_GIRL].updateAnimation(screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT], animationsFrozen);
			}
		}
	}

	/**
	 * Draws actors whose y lies in the half-open range (min, max]; a min of -1 includes y = 0.
	 */
	public static final void drawActorsInRange(Graphics g, int min, int max, int x, int y) {
		int i, actorY;
		int spriteIndex;
		for (i = 0; i < ACTOR_COUNT; i++) {
			actorY = screenData[(i * 8) + ACTORS + ACTOR_Y];
			if (actorY > min && actorY <= max) {
				if (screenData[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ENEMY &&
						screenData[(i * 8) + ACTORS + ACTOR_STATE] >= ACTOR_STATE_FREE && screenData[(i * 8) +
								ACTORS + ACTOR_STATE] <= ACTOR_STATE_KISSING) {
					// Enemies in states FREE through KISSING get a shadow under the sprite.
					sprites[SPRITE_INDEX_OBJECTS].drawFrame(g, SHADOW_FRAME_INDEX,
							screenData[RENDER_OFFSET_X] + screenData[(i * 8) + ACTORS + ACTOR_X] + x,
							screenData[RENDER_OFFSET_Y] + screenData[(i * 8) +
									ACTORS + ACTOR_Y] + y,
							0, 0, 0);

					spriteIndex = getEnemySpriteIndex(screenData[(i * 8) + ACTORS + ACTOR_ID]);

					sprites[spriteIndex].drawAnimation(g, screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT],
							screenData[RENDER_OFFSET_X] + screenData[(i * 8) + ACTORS + ACTOR_X] + x,
							screenData[RENDER_OFFSET_Y] + screenData[(i * 8) +
									ACTORS + ACTOR_Y] + y,
							0, 0, 0);

					sprites[spriteIndex].updateAnimation(screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT], animationsFrozen);
				} else if (screenData[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_PLAYER &&
						screenData[(i * 8) + ACTORS + ACTOR_STATE] != ACTOR_STATE_KISSED) {
					// the player blinks while the timer runs
					if (screenData[INVULNERABLE_TIMER] < 0 || screenData[INVULNERABLE_TIMER] % 4 < 2 || screenData[STATE] == STATE_CLEARED) {

						// Blinking: timer values 0 and 1 of every four are drawn, 2 and 3 are not.
						sprites[SPRITE_INDEX_GIRL].drawAnimation(g, screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT],
								screenData[RENDER_OFFSET_X] + screenData[(i * 8) +
										ACTORS + ACTOR_X] + x,
								screenData[RENDER_OFFSET_Y] + screenData[(i * 8) +
										ACTORS + ACTOR_Y] + y,
								0, 0, 0);

						sprites[SPRITE_INDEX_GIRL].updateAnimation(screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT], animationsFrozen);
					}
				} else if (screenData[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ITEM &&
						screenData[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_FREE) {
					sprites[SPRITE_INDEX_OBJECTS].drawAnimation(g, screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT],
							screenData[RENDER_OFFSET_X] + screenData[(i * 8) + ACTORS + ACTOR_X] + x,
							screenData[RENDER_OFFSET_Y] + screenData[(i * 8) +
									ACTORS + ACTOR_Y] + y,
							0, 0, 0);

					sprites[SPRITE_INDEX_OBJECTS].updateAnimation(screenData[(i * 8) + ACTORS + ACTOR_ANIM_SLOT], animationsFrozen);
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
		if ((screenData[HAZARD_STATE] == 0)) {
			// Without cycles a single pass covers the whole map height TH * MAP_H.
			drawActorsInRange(g, -1, screenData[TH] * screenData[MAP_H], x, y);
		} else {
			// draw map and guys
			drawActorsInRange(g, -1, screenData[HAZARD_Y], x, y);

			// Actors with y up to HAZARD_Y are drawn before the hazard and the rest after it, so
			// an actor exactly on HAZARD_Y ends up under it.
			sprites[SPRITE_INDEX_OBJECTS].drawAnimation(g, HAZARD_SLOT,
					screenData[RENDER_OFFSET_X] + screenData[HAZARD_X] + x,
					screenData[RENDER_OFFSET_Y] + screenData[HAZARD_Y] + y,
					0, 0, 0);
			sprites[SPRITE_INDEX_OBJECTS].updateAnimation(HAZARD_SLOT, animationsFrozen);
			// cross line
			drawActorsInRange(g, screenData[HAZARD_Y], screenData[TH] * screenData[MAP_H], x, y);
		}
	}

//********access********
	public static final int findActorIndex(int actorType) {
		// Type 0 matches a record in any state; other types match only an INACTIVE record. Returns
		// -1 when none matches.
		int i;
		// first actor of this type that is inactive (any state for type 0)
		for (i = 0; i < ACTOR_COUNT; i++) {
			if ((screenData[(i * 8) + ACTORS + ACTOR_ACTIVE] == actorType) &&
					(actorType == 0 || screenData[(i * 8) + ACTORS + ACTOR_STATE] == ACTOR_STATE_INACTIVE)) {
				return i;
			}
		}
		return -1;
	}

	public static final int getEnemySpriteIndex(int id) {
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
	 * blocked is the isDirectionBlocked result for the next tile, so true means that tile is blocked.
	 */
	public static final void setActorDirection(int dir, int actorIndex, boolean blocked) {
		int spriteIndex;
		// the snake dashes when the next tile is blocked
		if (screenData[(actorIndex * 8) + ACTORS + ACTOR_ID] == ACTOR_SNAKE && blocked) {
			// A snake facing a blocked tile restarts its dash even when its direction is
			// unchanged.
			screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR] = dir;
			// ensure there are no offsets
			snapActorToGrid(false, actorIndex);
			// force set anime if blocked
			sprites[SPRITE_INDEX_SNAKE].setAnimation(
					screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT],
					ANIM_SNAKE_SPEED_BEGIN
							+ directionIndex(screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR]),
					false);
		} else if (screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR] != dir) {
			// Other actors are snapped and re-animated only on a real turn; keeping the same
			// direction leaves any offset within the tile.
			screenData[(actorIndex * 8) + ACTORS + ACTOR_DIR] = dir;
			// ensure there are no offsets
			snapActorToGrid(false, actorIndex);
			// change anime
			spriteIndex = getEnemySpriteIndex(screenData[(actorIndex * 8) + ACTORS + ACTOR_ID]);
			int animation = sprites[spriteIndex].getAnimation(
					screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT]);
			sprites[spriteIndex].setAnimation(
					screenData[(actorIndex * 8) + ACTORS + ACTOR_ANIM_SLOT],
					facingAnimation(animation, screenData[(actorIndex * 8) + ACTORS +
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
	 * True when both axes are within tolerance of the tile center. With TW 16, x 70 gives 70 % 16 = 6
	 * and |6 - 8| = 2, so a tolerance of 3 passes. A step of tolerance pixels cannot jump over this window,
	 * whose width is 2 * tolerance - 1.
	 */
	public static final boolean isNearTileCenter(int x, int y, int tolerance) {
		return Math.abs((x % screenData[TW]) - (screenData[TW] >> 1)) < tolerance
				&& Math.abs((y % screenData[TH]) - (screenData[TH] >> 1)) < tolerance;
	}

	// true when the tile in that direction is blocked
	public static final boolean isDirectionBlocked(int col, int row, int dir, boolean bounds, boolean chain) {
		// Returns true when blocked. The target tile wraps to the opposite edge, by one tile only.
		int nextCol, nextRow;
		boolean blocked;

		nextCol = col;
		nextRow = row;
		// up=1 down=2 left=4 right=8
		// decrement rows > up
		if (dir == DIR_UP) {
			nextRow--;
			// increment rows > down
		} else if (dir == DIR_DOWN) {
			nextRow++;
			// decrement cols > left
		} else if (dir == DIR_LEFT) {
			nextCol--;
			// increment > right
		} else if (dir == DIR_RIGHT) {
			nextCol++;
		}

		// wrap around the map edges
		if (nextCol == -1) {
			nextCol = screenData[MAP_W] - 1;
		} else if (nextCol == screenData[MAP_W]) {
			nextCol = 0;
		}
		if (nextRow == -1) {
			nextRow = screenData[MAP_H] - 1;
		} else if (nextRow == screenData[MAP_H]) {
			nextRow = 0;
		}
		// the border counts as blocked
		if (bounds) {
			// With bounds set, every tile in the outer row or column counts as blocked whatever
			// the map holds.
			blocked = nextCol == 0 || nextCol == screenData[MAP_W] - 1 || nextRow == 0 || nextRow
					== screenData[MAP_H] -
							1
					||
					levelMap[0][MAP_OFFSET_INDEX + (nextRow *
							screenData[MAP_W]) +
							nextCol] >= 0;

		} else {
			// Map cells start after a 4-byte header and are stored row by row. Bytes are signed,
			// so values of 128 and above read as negative and are passable.
			int cell = levelMap[0][MAP_OFFSET_INDEX + (nextRow * screenData[MAP_W]) +
					nextCol];
			// walls are non-negative
			blocked = cell >= 0;
		}

		// also check the tile after it
		if (chain) {
			boolean tileAfterBlocked;

			// The wrapped tile is checked too, and the direction counts as blocked only when both
			// tiles are blocked; this gives the snake its jump over one wall tile.
			tileAfterBlocked = isDirectionBlocked(nextCol, nextRow, dir, bounds, false);

			return blocked && tileAfterBlocked;
		} else {
			return blocked;
		}
	}

	/**
	 * With isPlayer set, index is ignored and the player record is snapped instead.
	 */
	public static final void snapActorToGrid(boolean isPlayer, int index) {
		// player?
		if (isPlayer) {
			screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X] = snapToGrid(screenData[(screenData[PLAYER_INDEX] * 8) +
					ACTORS + ACTOR_X], screenData[TW]);
			screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y] = snapToGrid(screenData[(screenData[PLAYER_INDEX] * 8) +
					ACTORS + ACTOR_Y], screenData[TH]);
		} else {
			screenData[(index * 8) + ACTORS + ACTOR_X] = snapToGrid(screenData[(index * 8) + ACTORS
					+ ACTOR_X], screenData[TW]);
			screenData[(index * 8) + ACTORS + ACTOR_Y] = snapToGrid(screenData[(index * 8) + ACTORS
					+ ACTOR_Y], screenData[TH]);
		}
	}

	/**
	 * Returns the center of the tile: coordinate 37 with cellSize 16 gives 2 * 16 + 8 = 40.
	 */
	public static final int snapToGrid(int coordinate, int cellSize) {
		// center of the tile
		return (coordinate / cellSize) * cellSize + (cellSize >> 1);
	}

	/**
	 * Sets a direction bit when isDirectionBlocked reports that direction not blocked; the result ranges
	 * from 0 to 15.
	 */
	public static final int getAvailableDirections(int col, int row, boolean bounds, boolean chain) {
		return ((isDirectionBlocked(col, row, DIR_UP, bounds, chain)) ? 0 : DIR_UP)
				| ((isDirectionBlocked(col, row, DIR_DOWN, bounds, chain)) ? 0 : DIR_DOWN)
				| ((isDirectionBlocked(col, row, DIR_LEFT, bounds, chain)) ? 0 : DIR_LEFT)
				| ((isDirectionBlocked(col, row, DIR_RIGHT, bounds, chain)) ? 0 : DIR_RIGHT);
	}

	/**
	 * Returns the two directions toward the target, their opposites when flee is set, or, on a
	 * 30-in-101 roll, all four.
	 */
	public static final int chooseDirectionTowards(int x1, int y1, int x2, int y2, boolean flee) {
		int chase;
		// Equal coordinates resolve to LEFT and UP.
		int horizontalDirection = x1 < x2 ? DIR_RIGHT : DIR_LEFT;
		int verticalDirection = y1 < y2 ? DIR_DOWN : DIR_UP;

		chase = horizontalDirection | verticalDirection;
		// flee while the player is kissing
		if (flee) {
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
	public static final boolean isOccupied(int x, int y) {

		for (int i = 0; i < ACTOR_COUNT; i++) {
			if (screenData[(i * 8) + ACTORS + ACTOR_ACTIVE] == ACTIVE_ITEM
					&& x == screenData[(i * 8) + ACTORS + ACTOR_X] && y == screenData[(i * 8) + ACTORS + ACTOR_Y]) {

				return true;
			}
		}

		for (int i = 0; i < SPAWN_POINT_COUNT; i++) {
			if (screenData[(i * 3) + SPAWN_POINTS + SPAWN_ACTIVE] == 1 &&
					x == screenData[(i * 3) + SPAWN_POINTS + SPAWN_X] && y == screenData[(i * 3) + SPAWN_POINTS + SPAWN_Y]) {
				return true;
			}
		}

		for (int i = 0; i < 4; i++) {
			if (x == screenData[MARKER_OFFSETS + (i * 2) + 0]
					&& y == screenData[MARKER_OFFSETS + (i * 2) + 1]) {
				return true;
			}
		}

		if (x == screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_X] && y == screenData[(screenData[PLAYER_INDEX] * 8) + ACTORS + ACTOR_Y]) {
			return true;
		}

		return false;
	}


    public static final void loadLevel(boolean isRestart) {
        if (!isRestart) {
            loadLevel();
            for (int i = 0; i < 2; i++) {
                // Grid cells become pixel centres. Cell c with width w maps to w/2 + c*w, so w =
                // 16 and c = 3 gives 56.
                screenData[944 + i * 3 + 1] = (screenData[1] >> 1) + screenData[1] * levelData[5][0 + i * 2 + 46 * levelIndex];
                screenData[944 + i * 3 + 2] = (screenData[2] >> 1) + screenData[2] * levelData[5][0 + i * 2 + 1 + 46 * levelIndex];
                if (screenData[944 + i * 3 + 1] < 0) {
                    screenData[944 + i * 3 + 0] = 0;
                } else {
                    screenData[944 + i * 3 + 0] = 1;
                }
            }
            screenData[26] = 0;
            for (int i = 0; i < 4; i++) {
                screenData[958 + i * 2 + 0] = levelData[5][4 + i * 2 + 46 * levelIndex];
                screenData[958 + i * 2 + 1] = levelData[5][4 + i * 2 + 1 + 46 * levelIndex];
                // An entry of -1 marks an unused pair and is not counted in screenData[26].
                if (screenData[958 + i * 2 + 0] != -1) {
                    screenData[26]++;
                }
            }
            for (int i = 0; i < 4; i++) {
                screenData[950 + i * 2 + 0] = levelData[5][22 + i * 2 + 46 * levelIndex];
                if (screenData[950 + i * 2 + 0] >= 0) {
                    // Each present entry sets its own bit in screenData[37], so four entries use bits
                    // 0 to 3.
                    screenData[37] |= 1 << i;
                    screenData[950 + i * 2 + 1] = levelData[5][22 + i * 2 + 1 + 46 * levelIndex];
                    // (1 + 2c) * (w >> 1) is the same cell centre as above. For example, c = 3 and
                    // w = 16 gives 7 * 8 = 56.
                    screenData[950 + i * 2 + 0] = (1 + 2 * screenData[950 + i * 2 + 0]) * (screenData[1] >> 1);
                    screenData[950 + i * 2 + 1] = (1 + 2 * screenData[950 + i * 2 + 1]) * (screenData[2] >> 1);
                    sprites[28].setAnimation(4 + i, 17, true);
                }
            }
            screenData[23] = levelData[5][12 + 46 * levelIndex];
            screenData[24] = 10 * levelData[5][13 + 46 * levelIndex];
            for (int i = 0; i < 4; i++) {
                int slot = findActorIndex(0);
                screenData[966 + slot * 8 + 2] = levelData[5][30 + i * 3 + 46 * levelIndex];
                if (screenData[966 + slot * 8 + 2] != -1) {
                    screenData[966 + slot * 8 + 0] = 3;
                    screenData[966 + slot * 8 + 1] = 2;
                    screenData[966 + slot * 8 + 4] = (screenData[1] >> 1) + screenData[1] * levelData[5][30 + i * 3 + 1 + 46 * levelIndex];
                    screenData[966 + slot * 8 + 5] = (screenData[2] >> 1) + screenData[2] * levelData[5][30 + i * 3 + 2 + 46 * levelIndex];
                    screenData[966 + slot * 8 + 7] = 308 + slot;
                    sprites[28].setAnimation(screenData[966 + slot * 8 + 7], 5 + screenData[966 + slot * 8 + 2], true);
                }
            }
            // Masking with 0xff reads the signed byte as 0 to 255.
            screenData[14] = levelData[5][415] & 0xff;
            screenData[15] = levelData[5][416] & 0xff;
            screenData[16] = levelData[5][417] & 0xff;
        }
        // This block and the player setup below run on both a fresh load and a restart. A restart
        // rebuilds only these actors and the player and keeps the rest of the level.
        for (int i = 0; i < 4; i++) {
            int slot = findActorIndex(0);
            screenData[966 + slot * 8 + 2] = levelData[5][14 + i * 2 + 46 * levelIndex];
            if (screenData[966 + slot * 8 + 2] != -1) {
                screenData[966 + slot * 8 + 0] = 4;
                screenData[966 + slot * 8 + 1] = 1;
                screenData[966 + slot * 8 + 6] = levelData[5][14 + i * 2 + 1 + 46 * levelIndex];
                screenData[966 + slot * 8 + 7] = 308 + slot;
            }
        }

        screenData[35] = levelData[5][44 + 46 * levelIndex];
        screenData[36] = levelData[5][45 + 46 * levelIndex];
        screenData[34] = findActorIndex(0);
        screenData[966 + screenData[34] * 8 + 0] = 1;
        screenData[966 + screenData[34] * 8 + 1] = 2;
        screenData[966 + screenData[34] * 8 + 4] = (1 + 2 * screenData[35]) * (screenData[1] >> 1);
        screenData[966 + screenData[34] * 8 + 5] = (1 + 2 * screenData[36]) * (screenData[2] >> 1);
        screenData[966 + screenData[34] * 8 + 6] = levelData[5][414] & 0xff;
        screenData[966 + screenData[34] * 8 + 3] = 1;
        // Each actor's animation id is 308 plus its slot, and this id is shared by sprites[27] and
        // sprites[28].
        screenData[966 + screenData[34] * 8 + 7] = 308 + screenData[34];
        screenData[13] = -1;

        if (!isRestart) {
            initPellets();
        }

        sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7], 25, true);
        screenData[0] = 0;
        screenData[10] = 0;
        screenData[18] = 0;
        screenData[17] = 0;
        screenData[25] = 20;
        if (!isRestart) {
            // screenData[27] is set only on a fresh load, so a restart keeps the count left by
            // loseMazeLife.
            screenData[27] = 3;
        }
    }

    /**
     * Uses up one life (screenData[27]) and puts the player back on the start cell. When none are
     * left it sets screenData[0] to 3 and leaves the player untouched.
     */
    public static final void loseMazeLife() {
        screenData[27]--;
        if (screenData[27] <= 0) {
            screenData[0] = 3;
            return;
        }
        screenData[30] = 50;
        screenData[966 + screenData[34] * 8 + 1] = 2;
        screenData[966 + screenData[34] * 8 + 4] = (1 + 2 * screenData[35]) * (screenData[1] >> 1);
        screenData[966 + screenData[34] * 8 + 5] = (1 + 2 * screenData[36]) * (screenData[2] >> 1);
        screenData[966 + screenData[34] * 8 + 3] = 1;
        screenData[10] = 0;
        sprites[27].setAnimation(screenData[966 + screenData[34] * 8 + 7], 26, false);
    }

    // phase 0 initialises, 1 updates, 2 paints, 3 releases the stage.
    public static final void runRunnerGame(int phase) {
        if (phase == 0) {
            screenData = new int[447];
            screenData[31] = 208;
            screenData[30] = 4;
            lastLivesDrawn = -1;
            hudRedraw = false;
            if (backImage == null) {
                backImage = Image.createImage(backImageWidth, backImageHeight);
                backImageGraphics = backImage.getGraphics();
                paintBackground(backImageGraphics);
            }
            if (bufferImage == null) {
                bufferImage = Image.createImage(screenData[31], screenData[31]);
                bufferGraphics = bufferImage.getGraphics();
            }
            if (labelImage == null) {
                labelImage = Image.createImage(120, 30);
                labelGraphics = labelImage.getGraphics();
                labelGraphics.setColor(0);
                labelGraphics.fillRect(0, 0, 120, 30);
                sprites[1].drawText(labelGraphics, new StringBuffer().append("~1").append(strings[173]).toString(), 60, 15, 120, -1, -1, 3, 0, true);
            }
            screenData[35] = levelData[6][0 + 3 * levelIndex] & 0xff;
            initStage();
            screenData[7] = 5;
            screenData[5] = 0;
            // These values are stored shifted left 8 bits, as 8.8 fixed point.
            screenData[26] = (levelData[6][1 + 3 * levelIndex] & 0xff) << 8;
            screenData[27] = (levelData[6][2 + 3 * levelIndex] & 0xff) << 8;
            screenData[3] = 1;
            sprites[35].setAnimation(4, 26, true);
            sprites[36].setAnimation(1, 0, true);
            sprites[36].setAnimation(2, 1, true);
            sprites[36].setAnimation(3, 2, true);
            screenData[2] = 0;
            screenData[1] = 0;
            screenData[23] = 0;
            playSound(9, -1);
            readyCountdown = -1;
            state = 7;
        }
        if (phase == 1) {
            if (state != 17) {
                if (screenData[23] == 0) {
                    updateGame();
                    if (state == 9 || state == 8) {
                        screenData[20] = -1;
                        screenData[21] = -1;
                        for (int i = 0; i < screenData[25]; i++) {
                            if (screenData[47 + i + 0] == 0) {
                                // A slot wakes up once its x is within 50 pixels of the right edge
                                // of the 208-wide view.
                                if (screenData[4] + screenData[31] >= screenData[47 + i + 200] - 50) {
                                    screenData[47 + i + 0] = 1;
                                }
                            } else if (screenData[47 + i + 0] == 1) {
                                updateUnit(i);
                                // Only active slots at or ahead of the player's x, screenData[12],
                                // compete to be the nearest target.
                                if (screenData[47 + i + 0] == 1 && screenData[47 + i + 200] - screenData[12] >= 0) {
                                    if (screenData[20] == -1) {
                                        // On the first match the scan runs forward from i to the
                                        // first slot whose type is neither 13 nor 14. Types 13 and
                                        // 14 are never chosen as the target.
                                        int j = i;
                                        while (true) {
                                            if (j >= screenData[25]) {
                                                break;
                                            }
                                            if (screenData[47 + j + 50] != 13 && screenData[47 + j + 50] != 14) {
                                                screenData[20] = j;
                                                screenData[21] = screenData[47 + j + 200] - screenData[12];
                                                break;
                                            }
                                            j++;
                                        }
                                    } else if (screenData[47 + i + 200] - screenData[12] < screenData[21] && screenData[47 + i + 50] != 13
                                            && screenData[47 + i + 50] != 14) {
                                        screenData[20] = i;
                                        screenData[21] = screenData[47 + i + 200] - screenData[12];
                                    }
                                }
                            }
                            // A slot retires once it is 50 pixels behind the left edge and its
                            // block-100 value is no longer positive. In mode 2 the slot is
                            // refilled at once instead of ending the level.
                            if ((screenData[47 + i + 0] == 1 || screenData[47 + i + 0] == 2) && screenData[47 + i + 200] <= screenData[4] - 50
                                    && screenData[47 + i + 100] <= 0) {
                                screenData[47 + i + 0] = 3;
                                screenData[24]++;
                                if (gameMode == 2) {
                                    spawnPiece(i);
                                }
                            }
                        }
                        // The level ends only when every counted slot has retired and the phase in
                        // screenData[6] is 1. screenData[23] keeps this from firing twice.
                        if (gameMode != 2 && screenData[23] == 0 && screenData[24] >= screenData[25] && screenData[6] == 1) {
                            screenData[23] = 1;
                            finishGame(true);
                            screenData[3] = 1;
                            screenData[5] = 0;
                        }
                    }
                    if (screenData[3] == 0) {
                        // In follow mode the camera keeps the player screenData[16] pixels from the
                        // left edge, which is 130 after initStage.
                        screenData[4] = screenData[12] - screenData[16];
                    } else if (screenData[3] == 1) {
                        // In scrolling mode the speed is 8.8 fixed point. For example, screenData[5] =
                        // 384 moves 1 pixel per frame.
                        screenData[4] += screenData[5] >> 8;
                    }
                } else if (screenData[7] > 0) {
                    setPlayerFixedPos(screenData[14] + screenData[8], screenData[15] + screenData[9]);
                } else if (screenData[6] == 13) {
                    for (int i = 2; i < screenData[25]; i++) {
                        if (screenData[47 + i + 50] == 7) {
                            screenData[47 + i + 200] += screenData[47 + i + 100];
                        }
                    }
                }
                // The current player position is saved as the previous position for the next
                // frame.
                screenData[10] = screenData[12];
                screenData[11] = screenData[13];
                // A nonzero value flips sign every frame, so it alternates around zero.
                if (screenData[29] != 0) {
                    screenData[29] = -screenData[29];
                }
            }
            updateGameState();
        }
        if (phase == 2) {
            if (state != 17 || needsRepaint) {
                bufferGraphics.setClip(0, 0, screenData[31], screenData[31]);
                // The background is drawn twice, one screen width apart, so it wraps. For example,
                // camera 300 with width 208 gives scrollX 92, and the copies land at x -92 and
                // 116.
                int scrollX = screenData[4] % backImageWidth;
                // The buffer is square, so any part below the screen height gets a plain fill
                // instead of background.
                if (screenData[31] > backImageHeight) {
                    bufferGraphics.setColor(14604246);
                    bufferGraphics.fillRect(0, backImageHeight, screenData[31], screenData[31] - backImageHeight);
                }
                bufferGraphics.drawImage(backImage, 0 - scrollX, 0, 0);
                bufferGraphics.drawImage(backImage, 0 - scrollX + backImageWidth, 0, 0);
                if (screenData[6] != 3) {
                    // screenData[30] is added to every y coordinate, so one value shifts the whole
                    // playfield vertically.
                    sprites[34].drawFrame(bufferGraphics, 70, screenData[12] - screenData[4], 160 + screenData[30], 0, 0, 0);
                }
                for (int i = 0; i < 50; i++) {
                    if ((screenData[47 + i + 0] == 1 || screenData[47 + i + 0] == 2 || screenData[47 + i + 0] == 4)
                            && (screenData[47 + i + 50] == 3 || screenData[47 + i + 50] == 4)) {
                        sprites[34].drawFrame(bufferGraphics, 70, screenData[47 + i + 200] - screenData[4], 160 + screenData[30], 0, 0, 0);
                    }
                }
                // Slots with block-350 value 0 are drawn before the player and slots with value 1
                // after, so the block decides which side of the player a slot appears on.
                for (int i = 0; i < 50; i++) {
                    if ((screenData[47 + i + 0] == 1 || screenData[47 + i + 0] == 2 || screenData[47 + i + 0] == 4) && screenData[47 + i + 350] == 0) {
                        sprites[35].drawAnimation(bufferGraphics, 5 + i, screenData[47 + i + 200] - screenData[4], screenData[47 + i + 250] + screenData[30], 0, 0, 0);
                        sprites[35].updateAnimation(5 + i, animationsFrozen);
                        if (screenData[47 + i + 50] == 13) {
                            sprites[2].drawText(bufferGraphics, new StringBuffer().append(strings[174]).append(" 5").toString(),
                                    screenData[47 + i + 200] - screenData[4], screenData[47 + i + 250] - 10 + screenData[30], 208, -1, -1, 17, 0,
                                    true);
                        } else if (screenData[47 + i + 50] == 14) {
                            sprites[2].drawText(bufferGraphics, new StringBuffer().append(strings[174]).append(" 5").toString(),
                                    screenData[47 + i + 200] - screenData[4], screenData[47 + i + 250] - 32 + screenData[30], 208, -1, -1, 17, 0,
                                    true);
                        }
                    }
                }
                sprites[34].drawAnimation(bufferGraphics, 0, screenData[12] - screenData[4], screenData[13] + screenData[30], 0, 0, 0);
                sprites[34].updateAnimation(0, animationsFrozen);
                if (screenData[6] == 5 && state == 9) {
                    sprites[34].drawFrame(bufferGraphics, 71, screenData[12] - screenData[4] - 20, screenData[13] - 35 + screenData[30], 0, 0, 0);
                    bufferGraphics.setColor(16711680);
                    // The bar grows up from the bottom of a 29-pixel frame. For example, 50 gives
                    // 29 * 50 / 100 = 14 pixels.
                    int barHeight = 29 * screenData[22] / 100;
                    bufferGraphics.fillRect(screenData[12] - screenData[4] - 20, screenData[13] - 35 + 29 - barHeight + screenData[30], 4, barHeight);
                }
                for (int i = 0; i < 50; i++) {
                    if ((screenData[47 + i + 0] == 1 || screenData[47 + i + 0] == 2 || screenData[47 + i + 0] == 4) && screenData[47 + i + 350] == 1) {
                        sprites[35].drawAnimation(bufferGraphics, 5 + i, screenData[47 + i + 200] - screenData[4], screenData[47 + i + 250] + screenData[30], 0, 0, 0);
                        sprites[35].updateAnimation(5 + i, animationsFrozen);
                    }
                }
                drawRotatedPlayfield(canvasGraphics);
                if (screenData[6] == 9 && screenData[22] == 0) {
                    canvasGraphics.setColor(0);
                    // Transforms 5 and 6 rotate the 120x30 label by 90 and 270 degrees into the
                    // 30-wide vertical strip at x 89. Transforms 3 and 0 keep it horizontal,
                    // rotated 180 degrees or upright.
                    if (screenData[1] != 2 && screenData[1] != 0) {
                        canvasGraphics.fillRect(89, 0, 30, 204);
                        if (screenData[1] == 3) {
                            canvasGraphics.drawRegion(labelImage, 0, 0, 120, 30, 5, 89, 42, 0);
                        } else {
                            canvasGraphics.drawRegion(labelImage, 0, 0, 120, 30, 6, 89, 42, 0);
                        }
                    } else {
                        canvasGraphics.fillRect(0, 87, 208, 30);
                        if (screenData[1] == 2) {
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
                    // In mode 2 the HUD shows distance as screenData[4] / 10 against bestScores[1].
                    sprites[1].drawText(canvasGraphics,
                            new StringBuffer().append("~1").append(screenData[4] / 10).append("~").append(0).append("M / ")
                            .append("~").append(2).append(bestScores[1]).append("~").append(0).append("M").toString(), 104, 198,
                            208, -1, -1, 3, 0, true);
                } else {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 190, 208, 14);
                    sprites[34].drawFrame(canvasGraphics, 72, 44, 204, 0, 0, 0);
                    sprites[34].drawFrame(canvasGraphics, 73, 176, 204, 0, 0, 0);
                    // The guard avoids dividing by zero. The marker moves across 137 pixels
                    // starting at x 47.
                    sprites[34].drawFrame(canvasGraphics, 74, 47 + (screenData[37] > 0 ? (screenData[4] - screenData[36]) * 137 / screenData[37] : 0), 204, 0, 0, 0);
                }
                // The top bar is cleared and the life icons redrawn whenever the count changes or
                // the state is not 9. Icons are spaced 15 pixels apart starting at x 10.
                if (lastLivesDrawn != screenData[7] || 9 != state || hudRedraw) {
                    hudRedraw = true;
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, 208, 14);
                    lastLivesDrawn = screenData[7];
                    for (int i = 0; i < screenData[7]; i++) {
                        sprites[35].drawAnimation(canvasGraphics, 4, 10 + i * 15, 3, 0, 0, 0);
                    }
                    sprites[35].updateAnimation(4, animationsFrozen);
                }
                if (screenData[6] == 9 && screenData[22] == 1) {
                    sprites[36].drawAnimation(canvasGraphics, 3, 0, 0, 0, 0, 0);
                    sprites[36].updateAnimation(3, animationsFrozen);
                } else {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(112, 3, 28, 7);
                    canvasGraphics.fillRect(172, 3, 28, 7);
                }
                sprites[36].drawAnimation(canvasGraphics, 1, 112, 3, 0, 0, 0);
                sprites[36].updateAnimation(1, animationsFrozen);
                sprites[36].drawAnimation(canvasGraphics, 2, 172, 3, 0, 0, 0);
                sprites[36].updateAnimation(2, animationsFrozen);
            }
            renderScreen(canvasGraphics);
        }
        // The result hook counts lives left as a win and none left as a loss.
        if (phase == 8) {
            if (screenData[7] > 0) {
                roundWon = true;
            } else {
                roundLost = true;
            }
        }
        if (phase == 3) {
            stopCurrentSound();
            // Nulling these images makes the next phase 0 recreate them, because creation is
            // guarded by null checks.
            screenData = null;
            bufferGraphics = null;
            bufferImage = null;
            labelGraphics = null;
            labelImage = null;
            backImage = null;
            backImageGraphics = null;
        }
    }

    /**
     * In mode 2 the stage is 48 refilled slots. In other modes the slots come from levelTables[9
     * + levelIndex], skipping its first four columns.
     */
    public static final void initStage() {
        if (gameMode == 2) {
            screenData[38] = -1;
            screenData[39] = -1;
            screenData[40] = 800;
            screenData[41] = 20;
            screenData[42] = 30;
            screenData[43] = 0;
            screenData[44] = 0;
            screenData[46] = (levelData[6][30] & 0xff) * 10;
            screenData[25] = 48;
            for (int i = 0; i < screenData[25]; i++) {
                spawnPiece(i + 2);
                // Refilled objects and screenData[40] are pushed 5000 pixels right to match the start
                // x used by the layout branch.
                screenData[47 + i + 2 + 200] += 5000;
            }
            screenData[40] += 5000;
        } else {
            screenData[25] = levelTables[9 + levelIndex][0].length - 4;
            int position = 5000;
            for (int i = 0; i < screenData[25]; i++) {
                // Objects are laid out left to right from x 5000, and each layout gap widens the
                // spacing. For example, a gap of 3 adds (31) * 176 / 240 = 22 pixels, since
                // integer division drops the fraction.
                position += (levelTables[9 + levelIndex][1][i + 4] * 10 + 1) * 176 / 240;
                // In mode 1, types 13 and 14 start already retired and counted. This lets the
                // end-of-level check pass without them.
                if (gameMode == 1 && (levelTables[9 + levelIndex][0][i + 4] == 13 || levelTables[9 + levelIndex][0][i + 4] == 14)) {
                    screenData[47 + i + 2 + 0] = 3;
                    screenData[24]++;
                } else {
                    screenData[47 + i + 2 + 0] = 0;
                }
                screenData[47 + i + 2 + 50] = levelTables[9 + levelIndex][0][i + 4];
                screenData[47 + i + 2 + 200] = position;
                // Layout heights are measured upward from the baseline, so y = 160 - height.
                screenData[47 + i + 2 + 250] = 160 - levelTables[9 + levelIndex][2][i + 4];
                initPieceAnimation(screenData[47 + i + 2 + 50], i + 2);
            }
            // The negated x of the last object is kept in screenData[37].
            screenData[37] = -position;
        }
        screenData[47] = 2;
        screenData[97] = 2;
        screenData[247] = 130;
        screenData[297] = 160;
        screenData[8] = 0;
        screenData[16] = screenData[247];
        setPlayerPos(screenData[247], screenData[297]);
        screenData[6] = 5;
        screenData[19] = 0;
        sprites[34].setAnimation(0, 4, true);
        sprites[35].setAnimation(5, 5, true);
        // Slot 1 starts 300 pixels left of the origin on the same baseline as the player.
        screenData[48] = 1;
        screenData[98] = 11;
        screenData[148] = screenData[35] - 2;
        screenData[248] = -300;
        screenData[298] = 160;
        sprites[35].setAnimation(6, 14, true);
        // The count is raised by two only after the loop, because the loop counted only layout
        // objects.
        screenData[25] += 2;
    }

    /**
     * Picks the animation of sprites[35] entry 5 + slot for an object type. Type 3 also sets the
     * slot's block-100 value to -10. Types 20 to 23, 30 and 31 share one animation, and any other
     * type leaves the animation unchanged.
     */
    public static final void initPieceAnimation(int type, int slot) {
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
                screenData[47 + slot + 100] = -10;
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


    // Shared game state; per-unit values live at 47 + unit + a multiple of 50

    /**
     * Handles one unit's contact with the player according to its kind at +50. Slots used: +0
     * status, +100/+150 x/y speed in pixels, +200/+250 x/y, +300 speed threshold, +350 flag.
     * Status 3 ends the unit and is counted in screenData[24].
     */
    public static final void updateUnit(int unit)
    {
        int kind;
        switch (kind = screenData[47 + unit + 50])
        {
            case 0:
            case 12:
                // The state check stops a hit from restarting state 4 every frame while the player
                // is already in it. hitsPlayer still runs first.
                if (hitsPlayer(unit) &&
                        screenData[6] != 4)
                {
                    screenData[47 + unit + 0] = 2;
                    screenData[9] = 0;
                    screenData[6] = 4;
                    sprites[34].setAnimation(0, 19, false);
                    if (kind == 12)
                        sprites[35].setAnimation(5 + unit, 2, true);
                    // If screenData[19] names a status-1 kind-4 unit, that unit gets its boost and
                    // threshold back. The > 0 test also skips unit 0.
                    if (screenData[19] > 0 && screenData[47 + screenData[19] + 0] == 1 &&
                            screenData[47 + screenData[19] + 50] == 4)
                    {
                        // Gives the unit the player's boosted speed in pixels. + binds before >>,
                        // so this is (screenData[5] + 563) >> 8; e.g. screenData[5] 1024 gives 1587 >> 8 =
                        // 6. Unit speeds are whole pixels per frame, while player speeds are 8.8
                        // fixed point.
                        screenData[47 + screenData[19] + 100] = (screenData[5] + 563 >> 8);
                        // Rounds the unit's offset from screenData[4] up to the next step of a
                        // 23-pixel grid that starts at 20. Example: offset 100 gives 20 + (80 / 23
                        // + 1) * 23 = 112.
                        screenData[47 + screenData[19] + 300] = 20 + ((screenData[47 + screenData[19] + 200] -
                                screenData[4] - 20) / 23 + 1) * 23;
                    }
                }
                break;
            case 1:
                if (hitsPlayer(unit))
                {
                    screenData[47 + unit + 0] = 2;
                    screenData[6] = 3;
                    screenData[8] = 0;
                    screenData[9] = 0;
                    setPlayerPos(screenData[47 + unit + 200], screenData[47 + unit + 250]);
                    sprites[34].setAnimation(0, 18, false);
                }
                break;
            case 2:
            case 11:
                if (hitsPlayer(unit))
                {
                    screenData[47 + unit + 0] = 2;
                    screenData[8] = 0;
                    setPlayerPos(screenData[47 + unit + 200], screenData[47 + unit + 250]);
                    screenData[6] = 5;
                    screenData[19] = unit;
                    screenData[22] = 50;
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
                        if (screenData[6] == 7)
                        {
                            screenData[47 + unit + 100] = 0;
                            sprites[35].setAnimation(5 + unit, 21, false);
                        } else
                        {
                            screenData[8] = 0;
                            screenData[19] = unit;
                            screenData[6] = 8;
                            screenData[47 + unit + 100] = 0;
                            screenData[47 + unit + 200] = screenData[12];
                            screenData[47 + unit + 350] = 1;
                            screenData[47 + unit + 0] = 2;
                            sprites[34].setAnimation(0, 8, false);
                            sprites[35].setAnimation(5 + unit, 22, true);
                        }
                    } else if (unit > 0 && screenData[47 + unit + 200] - screenData[47 + unit - 1 + 200] > 0 &&
                            screenData[47 + unit + 200] - screenData[47 + unit - 1 + 200] < 40)
                    {
                        screenData[47 + unit + 150] = -12;
                        sprites[35].setAnimation(5 + unit, 20, false);
                    }
                } else if (sprites[35].getAnimation(5 + unit) == 21)
                {
                    // When the animation finishes, the first pass launches the unit at (45, -15).
                    // Later passes wait until x is past screenData[4] + screenData[31] + 50, then clear
                    // the unit and set status 3.
                    if (sprites[35].isAnimationDone(5 + unit))
                        if (screenData[47 + unit + 100] == 0)
                        {
                            screenData[47 + unit + 100] = 45;
                            screenData[47 + unit + 150] = -15;
                        } else if (screenData[47 + unit + 200] > screenData[4] + screenData[31] + 50)
                        {
                            // These four writes
                            // zero this unit's position and speeds.
                            screenData[47 + unit + 250] = 0;
                            screenData[47 + unit + 200] = 0;
                            screenData[47 + unit + 150] = 0;
                            screenData[47 + unit + 100] = 0;
                            screenData[47 + unit + 0] = 3;
                            screenData[24]++;
                            if (gameMode == 2)
                                spawnPiece(unit);
                        }
                } else if (sprites[35].getAnimation(5 + unit) == 20)
                {
                    // Adds 5 a frame to the downward speed. y is clamped at 160 before the
                    // position update at the end of updateUnit, so the unit rests exactly there.
                    screenData[47 + unit + 150] += 5;
                    if (screenData[47 + unit + 250] + screenData[47 + unit + 150] > 160)
                    {
                        screenData[47 + unit + 150] = 0;
                        screenData[47 + unit + 250] = 160;
                        sprites[35].setAnimation(5 + unit, 18, true);
                    }
                }
                break;
            case 4:
                // The boosted speed holds only until the unit's offset from screenData[4] passes the
                // threshold in +300. After that it drops back to screenData[5] >> 8.
                if (screenData[47 + unit + 100] > screenData[5] >> 8 &&
                        screenData[47 + unit + 200] - screenData[4] > screenData[47 + unit + 300])
                    screenData[47 + unit + 100] = screenData[5] >> 8;
                if (sprites[35].getAnimation(5 + unit) == 7)
                {
                    if (screenData[47 + unit + 200] - screenData[12] < 80)
                        sprites[35].setAnimation(5 + unit, 8, false);
                } else if (sprites[35].getAnimation(5 + unit) == 8)
                {
                    // Pins the unit at offset 20 and sends the player at screenData[5] + 563 toward
                    // offset 89. The unit's own speed becomes the base speed in pixels.
                    if (screenData[47 + unit + 200] < screenData[4] + 20)
                    {
                        screenData[22] = 0;
                        screenData[19] = unit;
                        screenData[8] = screenData[5] + 563;
                        screenData[18] = 1;
                        screenData[17] = 89;
                        screenData[3] = 1;
                        screenData[47 + unit + 200] = screenData[4] + 20;
                        screenData[47 + unit + 100] = screenData[5] >> 8;
                        sprites[35].setAnimation(5 + unit, 9, true);
                    }
                } else if (sprites[35].getAnimation(5 + unit) == 9)
                {
                    if (screenData[6] == 3)
                    {
                        screenData[19] = -1;
                        screenData[47 + unit + 0] = 2;
                        screenData[47 + unit + 100] = 0;
                        sprites[35].setAnimation(5 + unit, 7, true);
                    } else
                    {
                        // Hops over the first unit with status 1 or 2 that is 1 to 39 pixels
                        // ahead. screenData[25] bounds the scan.
                        for (int other = 0; other < screenData[25]; other++)
                            if ((screenData[47 + other + 0] == 1 || screenData[47 + other + 0] == 2) &&
                                    screenData[47 + other + 200] - screenData[47 + unit + 200] > 0 &&
                                    screenData[47 + other + 200] - screenData[47 + unit + 200] < 40)
                            {
                                screenData[47 + unit + 150] = -20;
                                sprites[35].setAnimation(5 + unit, 11, false);
                                break;
                            }
                        // If x plus this frame's speed reaches the player while the player is in
                        // state 1, the player is caught.
                        if (screenData[47 + unit + 200] + screenData[47 + unit + 100] >= screenData[12] &&
                                screenData[6] == 1)
                        {
                            screenData[8] = 0;
                            screenData[19] = unit;
                            screenData[6] = 6;
                            screenData[47 + unit + 100] = 0;
                            screenData[47 + unit + 150] = 0;
                            screenData[47 + unit + 200] = screenData[12];
                            screenData[47 + unit + 350] = 1;
                            screenData[47 + unit + 0] = 2;
                            screenData[16] = 58;
                            screenData[3] = 0;
                            sprites[34].setAnimation(0, 11, false);
                            sprites[35].setAnimation(5 + unit, 10, true);
                        }
                    }
                } else if (sprites[35].getAnimation(5 + unit) == 11)
                {
                    screenData[47 + unit + 150] += 5;
                    if (screenData[47 + unit + 250] + screenData[47 + unit + 150] > 160)
                    {
                        screenData[22]++;
                        screenData[47 + unit + 150] = 0;
                        screenData[47 + unit + 250] = 160;
                        // After 6 landings the unit lets go, and the player heads back to offset
                        // 58 at screenData[5] - 563.
                        if (screenData[22] >= 6)
                        {
                            screenData[19] = -1;
                            screenData[8] = screenData[5] - 563;
                            screenData[18] = 2;
                            screenData[17] = 58;
                            screenData[47 + unit + 0] = 2;
                            screenData[47 + unit + 100] = 0;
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
                    screenData[47 + unit + 0] = 3;
                    screenData[24]++;
                    if (gameMode == 2)
                        spawnPiece(unit);
                    if (screenData[7] < 5)
                        screenData[7]++;
                }
                break;
            case 6:
                if (hitsPlayer(unit))
                {
                    screenData[47 + unit + 0] = 3;
                    screenData[24]++;
                    if (gameMode == 2)
                        spawnPiece(unit);
                    if (screenData[7] < 5)
                        screenData[7] = 5;
                }
                break;
            case 7:
                if (sprites[35].getAnimation(5 + unit) == 25)
                {
                    int unitFrame = sprites[35].getFrame(5 + unit);
                    if (screenData[6] == 11 && screenData[19] == unit)
                    {
                        // frameBoxes holds four ints per frame: x offset, y offset, width, height.
                        // So +0 plus +2 is the box's right edge relative to the unit.
                        if (screenData[12] > sprites[35].frameBoxes[unitFrame * 4 + 2] +
                                sprites[35].frameBoxes[unitFrame * 4 + 0] + screenData[47 + unit + 200])
                        {
                            screenData[6] = 4;
                            sprites[34].setAnimation(0, 19, false);
                            screenData[19] = -1;
                        }
                    } else if (screenData[11] < 124 && screenData[13] >= 124 && screenData[12] >= sprites[35].frameBoxes[unitFrame * 4 + 0] +
                            screenData[47 + unit + 200] && screenData[12] <= sprites[35].frameBoxes[unitFrame * 4 + 2] +
                            sprites[35].frameBoxes[unitFrame * 4 + 0] + screenData[47 + unit + 200])
                    {
                        screenData[19] = unit;
                        screenData[9] = 0;
                        screenData[6] = 11;
                        setPlayerPos(screenData[12], 124);
                        sprites[34].setAnimation(0, 0, true);
                    }
                    // This zone reaches 30 pixels left of the box. Entering it sends every kind-7
                    // unit from index 2 on at minus the player's speed in pixels; e.g. screenData[8]
                    // 768 gives -3.
                    if (screenData[6] != 11 && screenData[6] != 13 && screenData[13] >= 124 &&
                            screenData[12] >= sprites[35].frameBoxes[unitFrame * 4 + 0] +
                                    screenData[47 + unit + 200] - 30 && screenData[12] <= sprites[35].frameBoxes[unitFrame * 4 + 2] +
                            sprites[35].frameBoxes[unitFrame * 4 + 0] + screenData[47 + unit + 200])
                    {
                        for (int other = 2; other < screenData[25]; other++)
                            if (screenData[47 + other + 50] == 7)
                            {
                                screenData[47 + other + 100] = -(screenData[8] >> 8);
                                screenData[47 + other + 350] = 1;
                            }
                        screenData[8] = 0;
                        screenData[9] = 0;
                        screenData[6] = 13;
                        sprites[34].setAnimation(0, 23, false);
                    }
                }
                break;
            case 8:
                if (hitsPlayer(unit))
                {
                    screenData[8] = 0;
                    screenData[9] = 0;
                    setPlayerPos(screenData[12], screenData[47 + unit + 250]);
                    screenData[19] = unit;
                    screenData[6] = 6;
                    screenData[47 + unit + 100] = 0;
                    screenData[47 + unit + 200] = screenData[12];
                    screenData[47 + unit + 350] = 1;
                    screenData[47 + unit + 0] = 2;
                    sprites[34].setAnimation(0, 12, false);
                    sprites[35].setAnimation(5 + unit, 36, false);
                }
                break;
            case 9:
                if (hitsPlayer(unit))
                {
                    screenData[9] = 0;
                    screenData[19] = unit;
                    screenData[6] = 4;
                    screenData[47 + unit + 0] = 2;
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
                    screenData[19] = unit;
                    screenData[47 + unit + 0] = 4;
                    screenData[29] = 10;
                    screenData[28] = 10;
                    screenData[6] = 9;
                    screenData[22] = 0;
                }
                break;
            default:
                break;
            case 10:
                if (sprites[35].getAnimation(5 + unit) == 37)
                {
                    if (screenData[47 + unit + 200] - screenData[12] < 50)
                        sprites[35].setAnimation(5 + unit, 38, false);
                } else if (hitsPlayer(unit))
                {
                    // -2611 in 8.8 is about 10.2 pixels per frame to the left.
                    screenData[8] = -2611;
                    screenData[9] = 0;
                    screenData[6] = 10;
                    setPlayerPos(screenData[12], screenData[47 + unit + 250]);
                    screenData[47 + unit + 0] = 2;
                    sprites[34].setAnimation(0, 22, false);
                }
                break;
        }
        // Every unit moves by its pixel speed after its kind's handling, so speeds set above take
        // effect in the same call.
        screenData[47 + unit + 200] += screenData[47 + unit + 100];
        screenData[47 + unit + 250] += screenData[47 + unit + 150];
    }

    public static final void updateGame()
    {
        if (state == 9 || state == 8)
        {
            switch (screenData[6])
            {
                case 1:
                    // Only key bits outside the mask 0x3c00 count. screenData[20] is read as a unit
                    // index, so negative values are skipped.
                    if ((keyPressed & ~0x3c00) != 0 && screenData[20] >= 0)
                        switch (screenData[47 + screenData[20] + 50])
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
                                screenData[6] = 2;
                                if (screenData[47 + screenData[20] + 50] == 7)
                                    screenData[9] = -6038;
                                else
                                    screenData[9] = -5222;
                                sprites[34].setAnimation(0, 2, false);
                                break;
                            case 3:
                                screenData[6] = 7;
                                sprites[34].setAnimation(0, 6, false);
                                break;
                            default:
                                break;
                        }
                    break;
                case 3:
                    if (sprites[34].isAnimationDone(0))
                    {
                        // Each finished animation here takes one from screenData[7]. At zero the
                        // player stays in this state and play ends below.
                        screenData[7]--;
                        if (screenData[7] > 0)
                        {
                            screenData[6] = 1;
                            screenData[8] = screenData[5];
                            setPlayerPos(screenData[12] + 35, screenData[13]);
                            sprites[34].setAnimation(0, 0, true);
                        }
                    }
                    break;
                case 4:
                    // Waits for both the animation and landing at y 160. Against a kind-9 unit,
                    // the player must then be 70 pixels past it.
                    if (sprites[34].isAnimationDone(0) && screenData[13] == 160)
                    {
                        if (screenData[47 + screenData[19] + 50] == 9)
                        {
                            if (screenData[12] - screenData[47 + screenData[19] + 200] >= 70)
                            {
                                screenData[8] = 0;
                                screenData[9] = 0;
                                screenData[6] = 6;
                                sprites[34].setAnimation(0, 14, false);
                                sprites[35].setAnimation(5 + screenData[19], 34, false);
                            }
                        } else
                        {
                            screenData[7]--;
                            if (screenData[7] > 0)
                            {
                                screenData[6] = 1;
                                screenData[8] = screenData[5];
                                sprites[34].setAnimation(0, 0, true);
                            }
                        }
                    }
                    break;
                case 5:
                    if (state == 8)
                    {
                        // Index 248 is unit 1's x slot (47 + 1 + 200).
                        if (screenData[248] == -300)
                            break;
                        if (screenData[248] >= 0 && sprites[34].getAnimation(0) == 4)
                        {
                            sprites[34].setAnimation(0, 5, true);
                        } else if (screenData[248] >= 58)
                        {
                            screenData[6] = 1;
                            // Converts the pixel value in screenData[35] to 8.8 fixed point.
                            screenData[5] = screenData[35] << 8;
                            screenData[8] = screenData[5] - 563;
                            screenData[18] = 2;
                            screenData[17] = 58;
                            sprites[34].setAnimation(0, 0, true);
                            sprites[35].setAnimation(5 + screenData[19], 4, true);
                            screenData[19] = -1;
                        }
                    } else
                    {
                        // This value starts at 50 and drains 5 a frame, and a frame with a key
                        // outside 0x3c00 nets +10. With no input it goes below 0 after 11 frames.
                        // With input every frame it passes 100 after 6.
                        screenData[22] -= 5;
                        if ((keyPressed & ~0x3c00) != 0)
                            screenData[22] += 15;
                        if (screenData[22] < 0)
                        {
                            screenData[6] = 6;
                            screenData[47 + screenData[19] + 350] = 1;
                            if (screenData[47 + screenData[19] + 50] == 2)
                            {
                                sprites[34].setAnimation(0, 13, false);
                                sprites[35].setAnimation(5 + screenData[19], 6, true);
                            } else
                            {
                                sprites[34].setAnimation(0, 11, false);
                                sprites[35].setAnimation(5 + screenData[19], 16, true);
                            }
                        }
                        if (screenData[22] > 100)
                        {
                            screenData[6] = 1;
                            screenData[8] = screenData[5];
                            sprites[34].setAnimation(0, 0, true);
                            if (screenData[47 + screenData[19] + 50] == 2)
                                sprites[35].setAnimation(5 + screenData[19], 4, true);
                            else
                                sprites[35].setAnimation(5 + screenData[19], 12, true);
                            screenData[19] = -1;
                        }
                    }
                    break;
                case 6:
                    if (sprites[34].isAnimationDone(0))
                    {
                        screenData[7]--;
                        if (screenData[7] > 0)
                        {
                            screenData[6] = 1;
                            screenData[8] = screenData[5];
                            if (screenData[47 + screenData[19] + 50] == 2)
                                sprites[35].setAnimation(5 + screenData[19], 4, true);
                            else if (screenData[47 + screenData[19] + 50] == 4)
                                sprites[35].setAnimation(5 + screenData[19], 7, true);
                            else if (screenData[47 + screenData[19] + 50] == 8)
                                sprites[35].setAnimation(5 + screenData[19], 35, true);
                            else if (screenData[47 + screenData[19] + 50] == 9)
                                sprites[35].setAnimation(5 + screenData[19], 33, true);
                            else if (screenData[47 + screenData[19] + 50] == 11)
                                sprites[35].setAnimation(5 + screenData[19], 12, true);
                            sprites[34].setAnimation(0, 0, true);
                            screenData[47 + screenData[19] + 350] = 0;
                            screenData[19] = -1;
                            break;
                        }
                        // Once the count is gone the player loops animation 11, except against
                        // kind 8.
                        if (screenData[47 + screenData[19] + 50] != 8)
                            sprites[34].setAnimation(0, 11, true);
                    }
                    break;
                case 7:
                    if (sprites[34].isAnimationDone(0))
                    {
                        screenData[6] = 1;
                        sprites[34].setAnimation(0, 0, true);
                    }
                    break;
                case 8:
                    if (sprites[34].isAnimationDone(0))
                    {
                        screenData[7]--;
                        if (screenData[7] > 0)
                        {
                            screenData[6] = 1;
                            screenData[8] = screenData[5];
                            screenData[47 + screenData[19] + 350] = 0;
                            screenData[47 + screenData[19] + 100] = -10;
                            sprites[34].setAnimation(0, 0, true);
                            sprites[35].setAnimation(5 + screenData[19], 18, true);
                            screenData[19] = -1;
                            break;
                        }
                        sprites[34].setAnimation(0, 8, true);
                    }
                    break;
                case 9:
                    // Runs three stages of 10 frames each, tracked in screenData[22]. The pickup is
                    // applied 20 frames after the touch, and state 1 resumes after 30.
                    screenData[28]--;
                    if (screenData[28] <= 0)
                        if (screenData[22] == 0)
                        {
                            screenData[28] = 10;
                            screenData[22] = 1;
                        } else if (screenData[22] == 1)
                        {
                            screenData[28] = 10;
                            screenData[22] = 2;
                            // Kinds 20 to 23 set screenData[1] to 0..3, and kinds 30 and 31 set
                            // screenData[2] to 0 or 1. drawRotatedPlayfield reads both values to choose the
                            // transform.
                            if (screenData[47 + screenData[19] + 50] >= 30)
                                screenData[2] = screenData[47 + screenData[19] + 50] - 30;
                            else if (screenData[47 + screenData[19] + 50] >= 20)
                                screenData[1] = screenData[47 + screenData[19] + 50] - 20;
                            screenData[47 + screenData[19] + 0] = 2;
                            screenData[19] = -1;
                        } else
                        {
                            screenData[29] = 0;
                            screenData[6] = 1;
                            hudRedraw = true;
                        }
                    break;
                case 10:
                    if (sprites[34].isAnimationDone(0))
                    {
                        screenData[7]--;
                        if (screenData[7] > 0)
                        {
                            screenData[6] = 1;
                            screenData[8] = screenData[5];
                            sprites[34].setAnimation(0, 0, true);
                        }
                    }
                    break;
                case 11:
                    if ((keyPressed & ~0x3c00) != 0)
                    {
                        screenData[6] = 2;
                        if (screenData[47 + screenData[19] + 1 + 50] == 7)
                        {
                            int dist = screenData[47 + screenData[19] + 1 + 200] - screenData[47 + screenData[19] + 200];
                            int speed = screenData[5] + 512;
                            // Picks a launch speed that lands on the following unit. Covering dist
                            // pixels at speed (8.8 per frame) takes (dist << 8) / speed frames,
                            // half of them rising, and gravity adds 1356 per frame. Example: dist
                            // 100 and screenData[5] 512 give speed 1024 and 25600 / 2048 = 12 frames
                            // up, so screenData[9] = -16272. Only a following unit of kind 7 gets
                            // this.
                            screenData[9] = -1356 * ((dist << 8) / (speed * 2));
                        } else
                        {
                            screenData[9] = -5222;
                        }
                        sprites[34].setAnimation(0, 2, false);
                        screenData[19] = -1;
                    }
                    break;
                case 13:
                    if (sprites[34].isAnimationDone(0) && screenData[13] == 160)
                    {
                        screenData[7] = 0;
                        sprites[34].setAnimation(0, 21, true);
                    }
                    break;
                default:
                    break;
            }
            // screenData[18] moves the player toward offset screenData[17] from screenData[4]. Value 1 stops
            // at or past it and 2 stops at or before it; the position is then snapped there and
            // speed reset to screenData[5].
            if (screenData[18] == 1)
            {
                if (screenData[12] >= screenData[4] + screenData[17])
                {
                    screenData[8] = screenData[5];
                    screenData[12] = screenData[4] + screenData[17];
                    screenData[18] = 0;
                }
            } else if (screenData[18] == 2 && screenData[12] <= screenData[4] + screenData[17])
            {
                screenData[8] = screenData[5];
                screenData[12] = screenData[4] + screenData[17];
                screenData[18] = 0;
                screenData[16] = screenData[17];
                screenData[3] = 0;
                // Indexes 48 and 148 are unit 1's status and x speed (47 + 1 + 0, 47 + 1 + 100).
                // The x of units 2 and up is shifted by screenData[4] - 5000.
                if (state == 8)
                {
                    screenData[48] = 2;
                    screenData[148] = 0;
                    for (int other = 2; other < screenData[25]; other++)
                        screenData[47 + other + 200] = screenData[47 + other + 200] - 5000 + screenData[4];
                    if (gameMode == 2)
                        screenData[40] = screenData[40] - 5000 + screenData[4];
                    screenData[37] = -screenData[37] - 5000 + screenData[4];
                    readyCountdown = 0;
                }
            }
        }
        // This check runs every frame, even outside states 8 and 9. Once the count in screenData[7] is
        // used up, play ends.
        if (screenData[7] <= 0)
        {
            screenData[23] = 1;
            if (gameMode == 2)
                finishGame(updateBestScore(1, screenData[4] / 10));
            else
                finishGame(false);
        } else
        {
            // The player moves by its 8.8 speed before gravity is added, so the first frame of a
            // jump uses the full launch speed.
            setPlayerFixedPos(screenData[14] + screenData[8], screenData[15] + screenData[9]);
            // gravity while airborne
            if (screenData[6] == 2 || screenData[6] == 4 || screenData[6] == 13)
                screenData[9] += 1356;
            // y 160 is the floor; landing clears vertical speed and snaps to it. Only state 2
            // returns to state 1 here; states 4 and 13 check for y 160 in their own cases.
            if (screenData[13] > 160)
            {
                screenData[9] = 0;
                setPlayerPos(screenData[12], 160);
                if (screenData[6] == 2)
                {
                    screenData[6] = 1;
                    sprites[34].setAnimation(0, 0, true);
                }
            }
        }
    }

    public static final boolean hitsPlayer(int unit)
    {
        // No contact is reported while the player is in state 3.
        if (screenData[6] == 3)
            return false;
        int playerFrame = sprites[34].getFrame(0);
        int unitFrame = sprites[35].getFrame(5 + unit);
        // Each box becomes a corner pair: left = x offset + position, right = left + width. The
        // player uses sprite 34 entry 0, and the unit uses sprite 35 entry 5 + unit.
        if (rectsOverlap(sprites[34].frameBoxes[playerFrame * 4 + 0] +
                screenData[12], sprites[34].frameBoxes[playerFrame * 4 + 1] + screenData[13],
                sprites[34].frameBoxes[playerFrame * 4 + 2] + sprites[34].frameBoxes[playerFrame * 4 + 0] +
                        screenData[12], sprites[34].frameBoxes[playerFrame * 4 + 3] +
                        sprites[34].frameBoxes[playerFrame * 4 + 1] + screenData[13],
                sprites[35].frameBoxes[unitFrame * 4 + 0] +
                        screenData[47 + unit + 200], sprites[35].frameBoxes[unitFrame * 4 + 1] +
                        screenData[47 + unit + 250], sprites[35].frameBoxes[unitFrame * 4 + 2] +
                        sprites[35].frameBoxes[unitFrame * 4 + 0] + screenData[47 + unit + 200],
                sprites[35].frameBoxes[unitFrame * 4 + 3] + sprites[35].frameBoxes[unitFrame * 4 + 1] +
                        screenData[47 + unit + 250]))
            return true;
        return false;
    }

    // Sets the player position in 8.8 fixed point and derives the pixel position
    public static final void setPlayerFixedPos(int x, int y)
    {
        screenData[14] = x;
        screenData[15] = y;
        // >> 8 rounds down, so -1 stays -1 rather than 0, and 4736 gives 18.
        screenData[12] = screenData[14] >> 8;
        screenData[13] = screenData[15] >> 8;
    }

    // Sets the player position in pixels and derives the 8.8 fixed point position
    public static final void setPlayerPos(int x, int y)
    {
        screenData[12] = x;
        screenData[13] = y;
        // Positions set here are whole pixels, with no fraction kept.
        screenData[14] = screenData[12] << 8;
        screenData[15] = screenData[13] << 8;
    }

    public static final void paintBackground(Graphics graphics)
    {
        // The gradient's height grows with screenData[30]. The two bands below sit flush with the
        // bottom: 61 pixels above a 23-pixel strip.
        fillGradient(graphics, 0, 0, backImageWidth, 95 + screenData[30], 0x0c93ff,
                0x67cdff, 1, false);
        graphics.setColor(0xc8bfbe);
        graphics.fillRect(0, backImageHeight - 61 - 23, backImageWidth, 61);
        graphics.setColor(0xded7d6);
        graphics.fillRect(0, backImageHeight - 23, backImageWidth, 23);
        sprites[36].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        sprites[36].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
    }

    public static final void drawRotatedPlayfield(Graphics graphics)
    {
        // The clip covers 176 rows from y 14. At least the lower 32 rows of the 208-pixel region
        // are hidden.
        graphics.setClip(0, 14, 208, 176);
        // Transforms follow the MIDP Sprite constants: screenData[1] values 1, 2 and 3 rotate 270, 180
        // and 90 degrees, and any other value does not rotate. A nonzero screenData[2] picks the
        // mirrored variant. screenData[29] shifts the image along x for 1 and 3 and along y otherwise.
        if (screenData[1] == 1)
            graphics.drawRegion(bufferImage, 0, 0, 208, 208, screenData[2] == 0 ? 6 : 4,
                    screenData[29], 14, 0);
        else if (screenData[1] == 2)
            graphics.drawRegion(bufferImage, 0, 0, 208, 208, screenData[2] == 0 ? 3 : 1,
                    0, 14 + screenData[29], 0);
        else if (screenData[1] == 3)
            graphics.drawRegion(bufferImage, 0, 0, 208, 208, screenData[2] == 0 ? 5 : 7,
                    screenData[29], 14, 0);
        else
            graphics.drawRegion(bufferImage, 0, 0, 208, 208, screenData[2] == 0 ? 0 : 2, 0,
                    14 + screenData[29], 0);
    }


	/**
	 * Only slots 2 and up receive pieces. The type repeats the previous pick while screenData[43]
	 * counts down, otherwise a fresh type is drawn from level table 9+levelIndex.
	 */
	public static final void spawnPiece(int slot)
	{
		if (slot < 2) return;
		// Rows carry a 4-byte header, so lastColumn is the highest pick. For example, a row length of 12
		// gives picks 0..7.
		int lastColumn = levelTables[9 + levelIndex][0].length - 4 - 1;
		int pieceType;
		int column;
		if (screenData[43] > 0)
		{
			screenData[43]--;
			column = screenData[38];
			pieceType = screenData[39];
		}
		else
		{
			do
			{
				// Masking the sign bit keeps the remainder non-negative. The draw repeats while
				// isPieceTypeRejected rejects, so the table must hold at least one acceptable type or this
				// loop never ends.
				column = (random.nextInt() & 2147483647) % (lastColumn - 0 + 1) + 0;
			} while (isPieceTypeRejected(pieceType = levelTables[9 + levelIndex][0][column + 4]));
			// The repeat count is drawn from row 1 minus 1 up to row 2 minus 1. For example, 2 and
			// 4 give 1..3 repeats. Row 2 must not be below row 1.
			screenData[43] = (random.nextInt() & 2147483647) % (levelTables[9 + levelIndex][2][column + 4] - 1 - (levelTables[9 + levelIndex][1][column + 4] - 1) + 1) + (levelTables[9 + levelIndex][1][column + 4] - 1);
		}
		int pieceX = screenData[40];
		// A repeated type 7 adds a flat 120. Otherwise the previous type's row-4 weight and the
		// new type's row-3 weight, each times 10, are added to screenData[46]. The first spawn, with
		// screenData[39] at -1, adds only screenData[46].
		if (pieceType == 7 && pieceType == screenData[39]) pieceX += 120;
		else pieceX += (screenData[39] == -1? 0: levelTables[9 + levelIndex][4][screenData[38] + 4] * 10 + levelTables[9 + levelIndex][3][column + 4] * 10) + screenData[46];
		// Slot fields sit at 47+slot with stride 50: +50 type, +200 the value above, +250 starts
		// at 160.
		screenData[47 + slot + 0] = 0;
		screenData[47 + slot + 50] = pieceType;
		screenData[47 + slot + 200] = pieceX;
		screenData[47 + slot + 250] = 160;
		screenData[47 + slot + 100] = 0;
		initPieceAnimation(screenData[47 + slot + 50], slot);
		// The previous pick is updated only now because the value above still needed the old
		// screenData[38] and screenData[39].
		screenData[38] = column;
		screenData[39] = pieceType;
		screenData[40] = pieceX;
		screenData[44]++;
		// Types 30+ and 20..29 are remembered separately so isPieceTypeRejected rejects them as repeats.
		// screenData[44] counts spawns since the last one.
		if (pieceType >= 30)
		{
			screenData[42] = pieceType;
			screenData[44] = 0;
		}
		else if (pieceType >= 20)
		{
			screenData[41] = pieceType;
			screenData[44] = 0;
		}
		screenData[45]++;
		// Every levelData[6][32]-th spawn, screenData[46] decays by levelData[6][31]*10, floored at 0.
		// A zero divisor byte throws ArithmeticException once screenData[46] is nonzero.
		if (screenData[46] != 0 && screenData[45] % (levelData[6][32] & 255) == 0)
		{
			screenData[46] -= (levelData[6][31] & 255) * 10;
			if (screenData[46] < 0) screenData[46] = 0;
		}
	}

	// Returns true when the piece type has to be rejected and another one drawn.
	public static final boolean isPieceTypeRejected(int type)
	{
		boolean rejected = true;
		// On the first spawn only types below 20 are accepted.
		if (screenData[39] == -1)
		{
			if (type < 20) rejected = false;
		}
		else if (screenData[39] == type || screenData[41] == type || screenData[42] == type)
		{
		}
		else if (type < 20) rejected = false;
		else if (screenData[44] > 10) rejected = false;
		return rejected;
	}

	public static final void runBreakoutGame(int phase)
	{
		// Phase 0 builds state, 1 steps a frame, 2 draws, 3 releases.
		if (phase == 0)
		{
			screenData = new int[617];
			// Table 7 holds 12 bytes per level; for example, level 2 reads bytes 24..34. The & 255
			// reads them as unsigned.
			screenData[23] = levelData[7][0 + 12 * levelIndex] & 255;
			screenData[24] = levelData[7][1 + 12 * levelIndex] & 255;
			screenData[25] = levelData[7][2 + 12 * levelIndex] & 255;
			// These values are stored as fixed point with 8 fraction bits, like setPosition.
			screenData[48] = (levelData[7][3 + 12 * levelIndex] & 255) << 8;
			screenData[49] = (levelData[7][4 + 12 * levelIndex] & 255) << 8;
			screenData[50] = (levelData[7][5 + 12 * levelIndex] & 255) << 8;
			screenData[51] = (levelData[7][6 + 12 * levelIndex] & 255) << 8;
			screenData[52] = (levelData[7][7 + 12 * levelIndex] & 255) << 8;
			screenData[53] = (levelData[7][8 + 12 * levelIndex] & 255) << 8;
			screenData[54] = (levelData[7][9 + 12 * levelIndex] & 255) << 8;
			screenData[2] = levelData[7][10 + 12 * levelIndex] & 255;
			screenData[29] = levelData[7][108] & 255;
			screenData[30] = levelData[7][109] & 255;
			screenData[20] = 5;
			screenData[26] = 73;
			screenData[27] = 187;
			screenData[41] = 0;
			screenData[55] = -50;
			screenData[62] = 168;
			screenData[63] = -1;
			resetBallOnPaddle();
			// Entity 0 is the 44-wide paddle and entities 1..3 are the top, left and right edges.
			// Level entities therefore start at index 4, where the draw passes begin.
			addEntity(0, screenData[26], screenData[27], screenData[26] + 44, screenData[27]);
			addEntity(1, 0, 30, 207, 30);
			addEntity(1, 0, 54, 0, 204);
			addEntity(1, 207, 54, 207, 204);
			layoutLevel();
			sprites[37].setAnimation(0, 0, true);
			sprites[38].setAnimation(1, 38, true);
			sprites[38].setAnimation(2, 40, true);
			sprites[38].setAnimation(3, 38, true);
			for (int slot = 0; slot < 4; slot++) sprites[38].setAnimation(8 + slot, 59 + slot, true);
			// The range is 10..100 inclusive.
			screenData[60] = (random.nextInt() & 2147483647) % 91 + 10;
			// The background is built once and reused until phase 3 clears it.
			if (bufferImage == null)
			{
				bufferImage = Image.createImage(208, 204);
				bufferGraphics = bufferImage.getGraphics();
				sprites[39].drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
				sprites[38].drawFrame(bufferGraphics, 118, 0, 108, 0, 0, 0);
			}
			playSound(1, -1);
			state = 7;
		}
		if (phase == 1)
		{
			if (state == 9) updatePaddle();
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
				screenData[42]++;
			}
			updateGameState();
		}
		if (phase == 2)
		{
			// In state 17 the scene is redrawn only on needsRepaint, but renderScreen runs every
			// time.
			if (state != 17 || needsRepaint)
			{
				// While screenData[65] counts down, colour bands replace the cached background.
				if (screenData[65] > 0) drawBands(canvasGraphics, screenData[64] == 2? skyColors: warmColors);
				else canvasGraphics.drawImage(bufferImage, 0, 0, 0);
				sprites[38].drawAnimation(canvasGraphics, 2, screenData[15], screenData[16], 0, 0, 0);
				sprites[38].updateAnimation(2, animationsFrozen);
				sprites[38].drawFrame(canvasGraphics, 118, 0, 108, 0, 0, 0);
				screenData[33] = 4;
				// Entity i uses animation slot i+12, as set in addEntity.
				int animationSlot = screenData[33] + 12;
				// Kind-3 entities are drawn first, behind everything.
				while (screenData[33] < screenData[32])
				{
					if (screenData[70 + screenData[33] + 0] == 3)
					{
						sprites[38].drawAnimation(canvasGraphics, animationSlot, (screenData[70 + screenData[33] + 188] + screenData[70 + screenData[33] + 282]) / 2, screenData[70 + screenData[33] + 235], 0, 0, 0);
						sprites[38].updateAnimation(animationSlot, animationsFrozen);
					}
					screenData[33]++;
					animationSlot++;
				}
				screenData[33] = 4;
				animationSlot = screenData[33] + 12;
				// Kind 1/2 entities are drawn up to the player's y. This stops at the first lower
				// entity, so entities must be stored in ascending y, as layoutLevel's row order
				// gives.
				while (screenData[33] < screenData[32] && screenData[70 + screenData[33] + 235] <= screenData[16])
				{
					if (screenData[70 + screenData[33] + 0] == 1 || screenData[70 + screenData[33] + 0] == 2)
					{
						sprites[38].drawAnimation(canvasGraphics, animationSlot, (screenData[70 + screenData[33] + 188] + screenData[70 + screenData[33] + 282]) / 2, screenData[70 + screenData[33] + 235], 0, 0, 0);
						sprites[38].updateAnimation(animationSlot, animationsFrozen);
						if (screenData[70 + screenData[33] + 47] == 6 && screenData[70 + screenData[33] + 376] == 4) sprites[38].drawFrame(canvasGraphics, 117, (screenData[70 + screenData[33] + 188] + screenData[70 + screenData[33] + 282]) / 2, screenData[70 + screenData[33] + 235], 0, 0, 0);
					}
					screenData[33]++;
					animationSlot++;
				}
				// In player modes 2 and 3 the three effect slots are drawn back to front with the
				// player on top. Otherwise the player is raised by height screenData[17].
				if (screenData[18] != 2 && screenData[18] != 3) {
					sprites[38].drawAnimation(canvasGraphics, 3, screenData[15], screenData[16] - screenData[17], 0, 0, 0);
					sprites[38].updateAnimation(3, animationsFrozen);
					int slot = 0;
					while (slot < 3)
					{
						if (screenData[70 + slot + 517 + 15 + 0] == 1) sprites[38].drawFrame(canvasGraphics, 124 + screenData[70 + slot + 517 + 15 + 3], screenData[70 + slot + 517 + 15 + 6], screenData[70 + slot + 517 + 15 + 9] - screenData[70 + slot + 517 + 15 + 12], 0, 0, 0);
						slot++;
					}
				} else {
					int slot = 2;
					while (slot >= 0)
					{
						if (screenData[70 + slot + 517 + 15 + 0] == 1)
						{
							sprites[38].drawAnimation(canvasGraphics, 8 + slot + 1, screenData[70 + slot + 517 + 15 + 6], screenData[70 + slot + 517 + 15 + 9], 0, 0, 0);
							sprites[38].updateAnimation(8 + slot + 1, animationsFrozen);
						}
						slot--;
					}
					sprites[38].drawAnimation(canvasGraphics, 8, screenData[15], screenData[16], 0, 0, 0);
					sprites[38].updateAnimation(8, animationsFrozen);
				}
				// This pass resumes at the index where the earlier pass stopped.
				while (screenData[33] < screenData[32])
				{
					if (screenData[70 + screenData[33] + 0] == 1 || screenData[70 + screenData[33] + 0] == 2)
					{
						sprites[38].drawAnimation(canvasGraphics, animationSlot, (screenData[70 + screenData[33] + 188] + screenData[70 + screenData[33] + 282]) / 2, screenData[70 + screenData[33] + 235], 0, 0, 0);
						sprites[38].updateAnimation(animationSlot, animationsFrozen);
						if (screenData[70 + screenData[33] + 47] == 6 && screenData[70 + screenData[33] + 376] == 4) sprites[38].drawFrame(canvasGraphics, 117, (screenData[70 + screenData[33] + 188] + screenData[70 + screenData[33] + 282]) / 2, screenData[70 + screenData[33] + 235], 0, 0, 0);
					}
					screenData[33]++;
					animationSlot++;
				}
				int slot = 0;
				while (slot < 3)
				{
					if (screenData[70 + slot + 517 + 0] == 1)
					{
						sprites[38].drawAnimation(canvasGraphics, 5 + slot, screenData[70 + slot + 517 + 6], screenData[70 + slot + 517 + 9], 0, 0, 0);
						sprites[38].updateAnimation(5 + slot, animationsFrozen);
					}
					slot++;
				}
				if (screenData[58] == 1) {
					drawTooltip(canvasGraphics, strings[165 + screenData[59]], 2, true, (screenData[70 + screenData[57] + 188] + screenData[70 + screenData[57] + 282]) / 2, screenData[70 + screenData[57] + 235] - 40, 10, 40, 0);
				}
				// screenData[258], [305] and [352] are entity 0's x, y and x2 (base 70 plus field
				// offsets).
				if (screenData[63] != 0) drawTooltip(canvasGraphics, strings[screenData[62]], 2, true, (screenData[258] + screenData[352]) / 2, screenData[305] - 40, 10, 60, 0);
				if (screenData[55] != 0)
				{
					sprites[26].drawFrame(canvasGraphics, 1, screenData[258], screenData[305], 0, 0, 0);
					sprites[26].drawFrame(canvasGraphics, 0, screenData[352], screenData[305], 0, 0, 0);
				}
				sprites[37].drawAnimation(canvasGraphics, 0, (screenData[258] + screenData[352]) / 2, screenData[305], 0, 0, 0);
				sprites[37].updateAnimation(0, animationsFrozen);
				slot = 0;
				// Life icons run right to left 13 px apart; 5 lives give x 195, 182, 169, 156,
				// 143.
				while (slot < screenData[20])
				{
					sprites[38].drawAnimation(canvasGraphics, 1, 195 - slot * 13, 197, 0, 0, 0);
					slot++;
				}
				sprites[38].updateAnimation(1, animationsFrozen);
			}
			renderScreen(canvasGraphics);
		}
		if (phase == 3)
		{
			// Dropping the image and state makes the next phase 0 rebuild both.
			stopCurrentSound();
			bufferGraphics = null;
			bufferImage = null;
			screenData = null;
		}
	}

	/**
	 * Coordinates are fixed point with 8 fraction bits; screenData[15..17] keep whole pixels. For
	 * example, 4736 gives 18.
	 */
	public static final void setPosition(int x, int y, int z)
	{
		screenData[12] = x;
		screenData[13] = y;
		screenData[14] = z;
		screenData[15] = screenData[12] >> 8;
		screenData[16] = screenData[13] >> 8;
		screenData[17] = screenData[14] >> 8;
	}

	/**
	 * This is the inverse, with the fraction cleared; 18 gives 4608.
	 */
	public static final void setPixelPosition(int x, int y, int z)
	{
		screenData[15] = x;
		screenData[16] = y;
		screenData[17] = z;
		screenData[12] = screenData[15] << 8;
		screenData[13] = screenData[16] << 8;
		screenData[14] = screenData[17] << 8;
	}

	/**
	 * Appends at screenData[32]. Fields are strided 47 apart from base 70 (+0 kind, +47 type,
	 * +188/+235 start, +282/+329 end), so at most 47 entities fit.
	 */
	public static final void addEntity(int type, int x, int y, int x2, int y2)
	{
		screenData[70 + screenData[32] + 0] = 1;
		screenData[70 + screenData[32] + 47] = type;
		screenData[70 + screenData[32] + 188] = x;
		screenData[70 + screenData[32] + 235] = y;
		screenData[70 + screenData[32] + 282] = x2;
		screenData[70 + screenData[32] + 329] = y2;
		int animationSlot = screenData[32] + 12;
		switch (type) {
		case 2:
			screenData[70 + screenData[32] + 94] = 100;
			screenData[46] += screenData[70 + screenData[32] + 94];
			sprites[38].setAnimation(animationSlot, 2, true);
			break;
		case 3:
			screenData[70 + screenData[32] + 94] = 100;
			screenData[46] += screenData[70 + screenData[32] + 94];
			// A random 0 or 1 picks direction +6 or -6, and the animation follows the sign.
			screenData[70 + screenData[32] + 141] = (random.nextInt() & 2147483647) % (1 - 0 + 1) + 0 == 0? 6: -6;
			sprites[38].setAnimation(animationSlot, screenData[70 + screenData[32] + 141] < 0? 8: 10, true);
			break;
		case 4:
			screenData[70 + screenData[32] + 94] = 100;
			screenData[46] += screenData[70 + screenData[32] + 94];
			sprites[38].setAnimation(animationSlot, 16, true);
			break;
		case 5:
			screenData[70 + screenData[32] + 94] = 100;
			screenData[46] += screenData[70 + screenData[32] + 94];
			screenData[70 + screenData[32] + 141] = (random.nextInt() & 2147483647) % (1 - 0 + 1) + 0 == 0? 6: -6;
			sprites[38].setAnimation(animationSlot, screenData[70 + screenData[32] + 141] < 0? 26: 28, true);
			break;
		case 6:
			// Type 6 becomes kind 3 and is drawn in the back pass. Its direction depends on which
			// side of screenData[45] it lies. Each one takes the next animation block, 5 apart.
			screenData[70 + screenData[32] + 0] = 3;
			screenData[70 + screenData[32] + 376] = 0;
			screenData[70 + screenData[32] + 141] = screenData[70 + screenData[32] + 235] <= screenData[45]? 2: -2;
			sprites[38].setAnimation(animationSlot, 44 + screenData[44] * 5, true);
			screenData[44]++;
			break;
		}
		screenData[32]++;
	}

	public static final void setEntityData(int index, int type, int x, int y, int x2, int y2)
	{
		screenData[70 + index + 0] = 1;
		screenData[70 + index + 47] = type;
		screenData[70 + index + 188] = x;
		screenData[70 + index + 235] = y;
		screenData[70 + index + 282] = x2;
		screenData[70 + index + 329] = y2;
	}

	public static final void layoutLevel()
	{
		boolean dividersDrawn = false;
		int cell = 0;
		byte columns = levelTables[19 + levelIndex][0][2];
		byte rows = levelTables[19 + levelIndex][0][3];
		// The grid of 18-px cells is centred; for example, 10 columns leave (207-180)/2 = 13 px.
		int gridLeft = (207 - 18 * columns) / 2;
		int gridTop = (217 - 18 * rows) / 2;
		int cellCount = levelTables[19 + levelIndex][0].length - 4;
		while (cell < cellCount)
		{
			byte cellValue;
			if ((cellValue = levelTables[19 + levelIndex][0][cell + 4]) > 0) {
				// Cell value 5 makes no entity. It lowers screenData[45] to that row's bottom edge and
				// triggers addDividers once, which otherwise runs after the loop.
				if (cellValue == 5) {
					if (screenData[45] < gridTop + (cell / columns + 1) * 18) screenData[45] = gridTop + (cell / columns + 1) * 18;
					if (!dividersDrawn)
					{
						addDividers();
						dividersDrawn = true;
					}
				} else {
					// Any other value v becomes type v+1, 18 px wide minus one, with y on the
					// row's bottom edge.
					addEntity(cellValue - 1 + 2, gridLeft + cell % columns * 18, gridTop + (cell / columns + 1) * 18, gridLeft + (cell % columns + 1) * 18 - 1, gridTop + (cell / columns + 1) * 18);
					screenData[40]++;
				}
			}
			cell++;
		}
		if (!dividersDrawn) addDividers();
		screenData[67] = 14;
		int dropsPicked = 0;
		while (dropsPicked < 3)
		{
			int dropOrder;
			do
			{
				// Picks 3 distinct indices in 0..min(9, screenData[40]-1) into a bit mask. screenData[40]
				// must be at least 3, or this never ends.
				dropOrder = (random.nextInt() & 2147483647) % ((9 < screenData[40] - 1? 9: screenData[40] - 1) - 0 + 1) + 0;
			} while ((screenData[66] & 1 << dropOrder) != 0);
			screenData[66] |= 1 << dropOrder;
			dropsPicked++;
		}
	}

	public static final void updatePaddle()
	{
		switch (screenData[19]) {
		case 0:
			if (screenData[1] == 0)
			{
				// Before launch the aim point follows the paddle centre, shifted 13 px toward the
				// motion.
				int ballShiftX = 0;
				int ballRestY = 182;
				if ((keyPressed & 262176) != 0)
				{
					screenData[1] = 1;
					startAdvance(0, screenData[49], false);
					screenData[19] = 2;
					sprites[37].setAnimation(0, 3, false);
					// Launch turns a negative screenData[55] positive so it counts down below.
					if (screenData[55] < 0) screenData[55] = -screenData[55];
					if (screenData[63] < 0) screenData[63] = 0;
				}
				else if ((keyHeld & 32784) != 0)
				{
					ballShiftX = -13;
					ballRestY = 186;
					screenData[26] -= screenData[22];
					// x is clamped to -13..176, so the right end reaches at most 220.
					if (screenData[26] < -13) screenData[26] = -13;
					if (sprites[37].getAnimation(0) != 1) sprites[37].setAnimation(0, 1, true);
				}
				else if ((keyHeld & 65600) != 0)
				{
					ballShiftX = 13;
					ballRestY = 186;
					screenData[26] += screenData[22];
					if (screenData[26] > 176) screenData[26] = 176;
					if (sprites[37].getAnimation(0) != 2) sprites[37].setAnimation(0, 2, true);
				}
				else if (sprites[37].getAnimation(0) != 0) sprites[37].setAnimation(0, 0, true);
				setEntityData(0, 0, screenData[26], screenData[27], screenData[26] + 44, screenData[27]);
				setPixelPosition(screenData[26] + 22 + ballShiftX, ballRestY, 0);
				if ((keyHeld & 32784) != 0 || (keyHeld & 65600) != 0)
				{
					// Speed grows by screenData[25] per held frame, capped at screenData[24]. Once the
					// piece is launched, starting to move resets it to screenData[23].
					screenData[22] += screenData[25];
					if (screenData[22] > screenData[24]) screenData[22] = screenData[24];
					if (sprites[38].getAnimation(3) != 39) sprites[38].setAnimation(3, 39, true);
				}
				else if (sprites[38].getAnimation(3) != 38) sprites[38].setAnimation(3, 38, true);
			}
			else if ((keyHeld & 32784) != 0)
			{
				screenData[19] = 1;
				screenData[22] = screenData[23];
				sprites[37].setAnimation(0, 6, false);
			}
			else if ((keyHeld & 65600) != 0)
			{
				screenData[19] = 1;
				screenData[22] = screenData[23];
				sprites[37].setAnimation(0, 7, false);
			}
			break;
		case 1:
			if ((keyHeld & 32784) != 0)
			{
				screenData[26] -= screenData[22];
				if (screenData[26] < -13) screenData[26] = -13;
				if (sprites[37].getAnimation(0) != 6) sprites[37].setAnimation(0, 6, false);
			}
			else if ((keyHeld & 65600) != 0)
			{
				screenData[26] += screenData[22];
				if (screenData[26] > 176) screenData[26] = 176;
				if (sprites[37].getAnimation(0) != 7) sprites[37].setAnimation(0, 7, false);
			}
			else
			{
				screenData[19] = 0;
				sprites[37].setAnimation(0, 0, true);
			}
			setEntityData(0, 0, screenData[26], screenData[27], screenData[26] + 44, screenData[27]);
			if ((keyHeld & 32784) != 0 || (keyHeld & 65600) != 0)
			{
				screenData[22] += screenData[25];
				if (screenData[22] > screenData[24]) screenData[22] = screenData[24];
			}
			break;
		case 2:
			if (sprites[37].isAnimationDone(0))
			{
				screenData[19] = 0;
				sprites[37].setAnimation(0, 0, true);
			}
			if ((keyHeld & 32784) != 0)
			{
				screenData[19] = 1;
				screenData[22] = screenData[23];
				sprites[37].setAnimation(0, 6, false);
			}
			else if ((keyHeld & 65600) != 0)
			{
				screenData[19] = 1;
				screenData[22] = screenData[23];
				sprites[37].setAnimation(0, 7, false);
			}
			break;
		case 3:
			// When screenData[21] runs out, the paddle snaps to entity 0's left end, or right end
			// minus 44, chosen by the facing animation.
			screenData[21]--;
			if (screenData[21] <= 0)
			{
				screenData[19] = 0;
				if (sprites[37].getAnimation(0) == 6) screenData[26] = screenData[258];
				else screenData[26] = screenData[352] - 44;
				sprites[37].setAnimation(0, 0, true);
				setEntityData(0, 0, screenData[26], screenData[27], screenData[26] + 44, screenData[27]);
			}
			break;
		case 5:
			// After the dying animation a life is spent. The round restarts while lives remain; at
			// zero the block below ends the turn once, guarded by screenData[41].
			if (sprites[37].isAnimationDone(0))
			{
				screenData[20]--;
				if (screenData[20] > 0)
				{
					screenData[1] = 0;
					resetBallOnPaddle();
					if (screenData[55] != 0) screenData[55] = 0;
					screenData[19] = 0;
					sprites[37].setAnimation(0, 0, true);
				}
			}
			break;
		}
		switch (screenData[28]) {
		case 2:
		case 3:
			// Blinks 3 frames on, 3 off.
			if (screenData[42] % 6 < 3) sprites[37].setBlink(1);
			else sprites[37].setBlink(0);
			break;
		}
		if (screenData[20] == 1 && sprites[38].getAnimation(1) != 67) sprites[38].setAnimation(1, 67, true);
		else if (screenData[20] != 1 && sprites[38].getAnimation(1) != 38) sprites[38].setAnimation(1, 38, true);
		if (screenData[20] <= 0 && screenData[41] == 0)
		{
			screenData[41] = 1;
			finishGame(false);
			sprites[37].setAnimation(0, 5, true);
		}
		if (screenData[63] > 0) screenData[63]--;
		if (screenData[55] > 0) screenData[55]--;
		if (screenData[65] > 0) screenData[65]--;
	}


/**
     * Per-entity fields are blocks of 47 starting at 70 (offsets 0, 47, 94 ... 470), indexed by
     * entity. Enemies run from 4 to [32]. Sprite slot i stays at 12 + index.
     */
    public static final void updateEnemies() {
        // Rebuilt each call as the sum of positive field-94 values.
        screenData[47] = 0;
        screenData[33] = 4;
        int i = 12 + screenData[33];
        while (screenData[33] < screenData[32]) {
            if (screenData[70 + screenData[33] + 0] == 1) {
                if (screenData[70 + screenData[33] + 47] == 5) {
                    if (sprites[38].getAnimation(i) == 35 || sprites[38].getAnimation(i) == 36) {
                        if (sprites[38].isAnimationDone(i)) {
                            if (screenData[70 + screenData[33] + 423] == 1) {
                                if (sprites[38].getAnimation(i) == 35) {
                                    // Field 376 holds the speed saved at the hit. Stage 1 resumes
                                    // at half of it after animation 35 and at full speed after 36.
                                    // Division truncates, so -5 becomes -2.
                                    screenData[70 + screenData[33] + 141] = screenData[70 + screenData[33] + 376] / 2;
                                } else {
                                    screenData[70 + screenData[33] + 141] = screenData[70 + screenData[33] + 376];
                                }
                                // Negative speed picks 26 + stage, otherwise 28 + stage; stage 1
                                // moving left shows 27.
                                sprites[38].setAnimation(i, screenData[70 + screenData[33] + 141] < 0 ? 26 + screenData[70 + screenData[33] + 423] : 28 + screenData[70 + screenData[33] + 423], true);
                            } else if (screenData[70 + screenData[33] + 423] == 2) {
                                sprites[38].setAnimation(i, 30, true);
                            }
                        }
                    } else if (sprites[38].getAnimation(i) == 33 + screenData[70 + screenData[33] + 423]) {
                        if (sprites[38].isAnimationDone(i)) {
                            // Setting [1] to 1 resumes the movement case of updateMovement.
                            screenData[1] = 1;
                            sprites[38].setAnimation(i, 31 + screenData[70 + screenData[33] + 423], false);
                        }
                    } else if (sprites[38].getAnimation(i) == 31 + screenData[70 + screenData[33] + 423]) {
                        if (sprites[38].isAnimationDone(i)) {
                            screenData[70 + screenData[33] + 141] = screenData[70 + screenData[33] + 376];
                            sprites[38].setAnimation(i, screenData[70 + screenData[33] + 141] < 0 ? 26 + screenData[70 + screenData[33] + 423] : 28 + screenData[70 + screenData[33] + 423], true);
                        }
                    } else {
                        // reverse at the left (0) and right (207) edges
                        if ((screenData[70 + screenData[33] + 141] > 0 && screenData[70 + screenData[33] + 282] + screenData[70 + screenData[33] + 141] >= 207) || (screenData[70 + screenData[33] + 141] < 0 && screenData[70 + screenData[33] + 188] + screenData[70 + screenData[33] + 141] <= 0)) {
                            screenData[70 + screenData[33] + 141] = -screenData[70 + screenData[33] + 141];
                            sprites[38].setAnimation(i, screenData[70 + screenData[33] + 141] < 0 ? 26 + screenData[70 + screenData[33] + 423] : 28 + screenData[70 + screenData[33] + 423], true);
                        }
                        // Moving after the reversal test means a flipped speed carries the enemy
                        // away from the edge on this same tick.
                        screenData[70 + screenData[33] + 188] += screenData[70 + screenData[33] + 141];
                        screenData[70 + screenData[33] + 282] += screenData[70 + screenData[33] + 141];
                    }
                } else if (screenData[70 + screenData[33] + 47] == 4) {
                    if (sprites[38].getAnimation(i) == 23 || sprites[38].getAnimation(i) == 24) {
                        if (sprites[38].isAnimationDone(i)) {
                            sprites[38].setAnimation(i, 16 + screenData[70 + screenData[33] + 423], true);
                        }
                    } else if (sprites[38].getAnimation(i) == 21 + screenData[70 + screenData[33] + 423]) {
                        if (sprites[38].isAnimationDone(i)) {
                            screenData[1] = 1;
                            sprites[38].setAnimation(i, 19 + screenData[70 + screenData[33] + 423], false);
                        }
                    } else if (sprites[38].getAnimation(i) == 19 + screenData[70 + screenData[33] + 423]) {
                        if (sprites[38].isAnimationDone(i)) {
                            sprites[38].setAnimation(i, 16 + screenData[70 + screenData[33] + 423], true);
                        }
                    }
                } else if (screenData[70 + screenData[33] + 47] == 3) {
                    if (sprites[38].getAnimation(i) == 13 || sprites[38].getAnimation(i) == 14) {
                        if (sprites[38].isAnimationDone(i)) {
                            if (screenData[70 + screenData[33] + 423] == 1) {
                                if (sprites[38].getAnimation(i) == 13) {
                                    screenData[70 + screenData[33] + 141] = screenData[70 + screenData[33] + 376] / 2;
                                } else {
                                    screenData[70 + screenData[33] + 141] = screenData[70 + screenData[33] + 376];
                                }
                                sprites[38].setAnimation(i, screenData[70 + screenData[33] + 141] < 0 ? 8 + screenData[70 + screenData[33] + 423] : 10 + screenData[70 + screenData[33] + 423], true);
                            } else if (screenData[70 + screenData[33] + 423] == 2) {
                                sprites[38].setAnimation(i, 12, true);
                            }
                        }
                    } else {
                        // reverse at the left (0) and right (207) edges
                        if ((screenData[70 + screenData[33] + 141] > 0 && screenData[70 + screenData[33] + 282] + screenData[70 + screenData[33] + 141] >= 207) || (screenData[70 + screenData[33] + 141] < 0 && screenData[70 + screenData[33] + 188] + screenData[70 + screenData[33] + 141] <= 0)) {
                            screenData[70 + screenData[33] + 141] = -screenData[70 + screenData[33] + 141];
                            sprites[38].setAnimation(i, screenData[70 + screenData[33] + 141] < 0 ? 8 + screenData[70 + screenData[33] + 423] : 10 + screenData[70 + screenData[33] + 423], true);
                        }
                        screenData[70 + screenData[33] + 188] += screenData[70 + screenData[33] + 141];
                        screenData[70 + screenData[33] + 282] += screenData[70 + screenData[33] + 141];
                    }
                } else if (screenData[70 + screenData[33] + 47] == 2) {
                    if (sprites[38].getAnimation(i) == 5 || sprites[38].getAnimation(i) == 6) {
                        if (sprites[38].isAnimationDone(i)) {
                            sprites[38].setAnimation(i, 2 + screenData[70 + screenData[33] + 423], true);
                        }
                    }
                }
            } else if (screenData[70 + screenData[33] + 0] == 2) {
                // A destroyed enemy loops animation 1 once its stage's hit animation has finished.
                if ((sprites[38].getAnimation(i) == 5 + screenData[70 + screenData[33] + 423] || sprites[38].getAnimation(i) == 13 + screenData[70 + screenData[33] + 423] || sprites[38].getAnimation(i) == 23 + screenData[70 + screenData[33] + 423] || sprites[38].getAnimation(i) == 35 + screenData[70 + screenData[33] + 423]) && sprites[38].isAnimationDone(i)) {
                    sprites[38].setAnimation(i, 1, true);
                }
            }
            if (screenData[70 + screenData[33] + 94] > 0) {
                screenData[47] += screenData[70 + screenData[33] + 94];
            }
            screenData[33]++;
            i++;
        }
        if (screenData[40] <= 0 && screenData[41] == 0) {
            // no enemies left: trigger only once
            screenData[41] = 1;
            finishGame(true);
        }
    }

    public static final void updateUnits() {
        if (screenData[45] == 0) {
            return;
        }

        screenData[33] = screenData[43];
        int i = 12 + screenData[33];
        // One more unit starts when [44] * [46] exceeds four times the total in [47] built by
        // updateEnemies. Each start uses up one of [44].
        if (screenData[44] * screenData[46] > screenData[47] * 4) {
            screenData[44]--;
            int pickedOffset;
            do {
                pickedOffset = random.nextInt() & Integer.MAX_VALUE;
                // Masking the sign bit keeps the remainder in 0..2. The loop repeats until the
                // pick lands on a unit in state 0.
                pickedOffset %= 2 - 0 + 1;
                pickedOffset += 0;
            } while (screenData[70 + screenData[33] + pickedOffset + 376] != 0);
            screenData[70 + screenData[33] + pickedOffset + 376] = 1;
        }
        while (screenData[33] < screenData[43] + 3) {
            // Each of the three units owns five animations starting at 44 + 5 * offset: 44..48 for
            // the first, 49..53 for the second.
            int unitOffset = screenData[33] - screenData[43];
            switch (screenData[70 + screenData[33] + 376]) {
                case 0:
                    if (screenData[16] < screenData[70 + screenData[33] + 235] - 30) {
                        if (sprites[38].getAnimation(i) != 46 + unitOffset * 5) {
                            sprites[38].setAnimation(i, 46 + unitOffset * 5, true);
                        }
                    } else if (screenData[16] > screenData[70 + screenData[33] + 235] + 30) {
                        if (sprites[38].getAnimation(i) != 44 + unitOffset * 5) {
                            sprites[38].setAnimation(i, 44 + unitOffset * 5, true);
                        }
                    } else if (sprites[38].getAnimation(i) != 45 + unitOffset * 5) {
                        sprites[38].setAnimation(i, 45 + unitOffset * 5, true);
                    }
                    break;
                case 1:
                    boolean groupBlocked = false;
                    int groupMember = 0;
                    while (true) {
                        if (groupMember >= 3) {
                            break;
                        } else {
                            // A unit leaves state 1 only while no unit of its group is in state 3
                            // with its left end under 50.
                            if (screenData[70 + screenData[43] + groupMember + 376] == 3 && screenData[70 + screenData[43] + groupMember + 188] < 50) {
                                groupBlocked = true;
                                break;
                            }
                            groupMember++;
                        }
                    }
                    if (!groupBlocked) {
                        screenData[70 + screenData[33] + 376] = 2;
                        sprites[38].setAnimation(i, 47 + unitOffset * 5, false);
                    }
                    break;
                case 2:
                    if (sprites[38].getAnimation(i) == 47 + unitOffset * 5) {
                        if (sprites[38].isAnimationDone(i)) {
                            sprites[38].setAnimation(i, 48 + unitOffset * 5, true);
                        }
                    } else if (Math.abs(screenData[70 + screenData[33] + 235] - screenData[45]) <= 2) {
                        screenData[70 + screenData[33] + 376] = 3;
                        screenData[70 + screenData[33] + 141] = 2;
                        screenData[70 + screenData[33] + 235] = screenData[70 + screenData[33] + 329] = screenData[45];
                        screenData[70 + screenData[33] + 0] = 1;
                    } else {
                        screenData[70 + screenData[33] + 235] += screenData[70 + screenData[33] + 141];
                        screenData[70 + screenData[33] + 329] = screenData[70 + screenData[33] + 235];
                    }
                    break;
                case 3:
                    screenData[70 + screenData[33] + 188] += screenData[70 + screenData[33] + 141];
                    screenData[70 + screenData[33] + 282] += screenData[70 + screenData[33] + 141];
                    break;
                case 4:
                    // State 4 becomes 3 and still moves this tick.
                    screenData[70 + screenData[33] + 376] = 3;
                    screenData[70 + screenData[33] + 188] += screenData[70 + screenData[33] + 141];
                    screenData[70 + screenData[33] + 282] += screenData[70 + screenData[33] + 141];
                    break;
            }
            screenData[33]++;
            i++;
        }
    }

    public static final void updateMovement() {
        switch (screenData[1]) {
            case 1:
                shiftHistory(true);
                screenData[6] = screenData[4];
                while (screenData[6] > 0) {
                    screenData[37] = 0;
                    screenData[9] = 0;
                    screenData[10] = 0;
                    screenData[36] = -1;
                    screenData[7] = screenData[12];
                    screenData[8] = screenData[13];
                    // Positions keep 8 fractional bits (pixel = value >> 8). The remaining
                    // distance in [6] times the table value is shifted right by 12 before adding.
                    // For y the angle becomes 90 minus the angle and the result is negated,
                    // matching the negated y arguments passed to angleBetween.
                    screenData[12] += clampFixed(screenData[6] * lookupTrig(screenData[3])) >> 12;
                    screenData[13] += clampFixed(-screenData[6] * lookupTrig(90 - screenData[3])) >> 12;
                    // Homing: once the remaining distance in pixels reaches the target's centre,
                    // snap onto that centre and stop homing.
                    if (screenData[68] == 1 && (screenData[6] >> 8) >= approxDistance(screenData[15], screenData[16], (screenData[70 + screenData[69] + 188] + screenData[70 + screenData[69] + 282]) / 2, screenData[70 + screenData[69] + 235])) {
                        screenData[12] = (screenData[70 + screenData[69] + 188] + screenData[70 + screenData[69] + 282]) / 2 << 8;
                        screenData[13] = screenData[70 + screenData[69] + 235] << 8;
                        screenData[68] = 0;
                    }
                    // find the nearest segment crossed during this step
                    screenData[33] = 0;
                    while (screenData[33] < screenData[32]) {
                        // Bit n of [38] keeps segment n out of hit tests, so segment indices must
                        // stay below 32.
                        if (screenData[70 + screenData[33] + 0] == 1 && (screenData[38] & 1 << screenData[33]) == 0 && boundsOverlap(screenData[33])) {
                            int segmentX1 = screenData[70 + screenData[33] + 188];
                            int segmentY1 = screenData[70 + screenData[33] + 235];
                            int segmentX2 = screenData[70 + screenData[33] + 282];
                            int segmentY2 = screenData[70 + screenData[33] + 329];
                            int stepStartX = screenData[7] >> 8;
                            int stepStartY = screenData[8] >> 8;
                            int stepEndX = screenData[12] >> 8;
                            int stepEndY = screenData[13] >> 8;
                            // The crossing point in [34],[35] counts only inside the overlap of
                            // both bounding boxes. Each nested ternary is the larger of the two
                            // minimums or the smaller of the two maximums.
                            if (computeIntersection(segmentX1, segmentY1, segmentX2, segmentY2, stepStartX, stepStartY, stepEndX, stepEndY) && screenData[34] >= ((segmentX1 < segmentX2 ? segmentX1 : segmentX2) > (stepStartX < stepEndX ? stepStartX : stepEndX) ? segmentX1 < segmentX2 ? segmentX1 : segmentX2 : stepStartX < stepEndX ? stepStartX : stepEndX) && screenData[34] <= ((segmentX1 > segmentX2 ? segmentX1 : segmentX2) < (stepStartX > stepEndX ? stepStartX : stepEndX) ? segmentX1 > segmentX2 ? segmentX1 : segmentX2 : stepStartX > stepEndX ? stepStartX : stepEndX) && screenData[35] >= ((segmentY1 < segmentY2 ? segmentY1 : segmentY2) > (stepStartY < stepEndY ? stepStartY : stepEndY) ? segmentY1 < segmentY2 ? segmentY1 : segmentY2 : stepStartY < stepEndY ? stepStartY : stepEndY) && screenData[35] <= ((segmentY1 > segmentY2 ? segmentY1 : segmentY2) < (stepStartY > stepEndY ? stepStartY : stepEndY) ? segmentY1 > segmentY2 ? segmentY1 : segmentY2 : stepStartY > stepEndY ? stepStartY : stepEndY)) {
                                int crossingDistance = approxDistance(stepStartX, stepStartY, screenData[34], screenData[35]);
                                // Of all segments crossed in this step, only the one nearest the
                                // step's start point is kept.
                                if (screenData[36] == -1 || (screenData[36] != -1 && crossingDistance < screenData[11])) {
                                    screenData[36] = screenData[33];
                                    screenData[9] = screenData[34];
                                    screenData[10] = screenData[35];
                                    screenData[11] = crossingDistance;
                                }
                            }
                        }
                        screenData[33]++;
                    }
                    // No crossing means the whole remaining distance was covered. Zeroing [6] ends
                    // the loop.
                    if (screenData[36] < 0) {
                        screenData[6] = 0;
                        continue;
                    }
                    updateHitFlags();
                    // The pixels travelled to the hit are turned back into fixed point before
                    // subtracting, so a hit 10 pixels away removes 2560.
                    screenData[6] -= screenData[11] << 8;
                    updateAngle(screenData[36]);
                    screenData[12] = screenData[9] << 8;
                    screenData[13] = screenData[10] << 8;
                    // A false return means handleBallHit started a new advance, so the rest of this
                    // step is dropped.
                    if (!handleBallHit(screenData[36])) {
                        break;
                    }
                }
                // [5] falls by 512 each tick. At the floor, [14] is clamped to 0 and [5] restarts
                // from [56]. Type 1 hits lower [56], so each rebound is smaller.
                screenData[14] += screenData[5];
                screenData[5] -= 512;
                if (screenData[14] <= 0) {
                    screenData[14] = 0;
                    screenData[5] = screenData[56];
                }
                setPosition(screenData[12], screenData[13], screenData[14]);
                // Keeps x within 1..206, inside the 0..207 field used for edge reversal.
                if (screenData[15] <= 0) {
                    screenData[15] = 1;
                } else if (screenData[15] >= 207) {
                    screenData[15] = 206;
                }
                setPixelPosition(screenData[15], screenData[16], screenData[17]);
                if (screenData[68] == 1) {
                    screenData[3] = angleBetween(screenData[15], -screenData[16], (screenData[70 + screenData[69] + 188] + screenData[70 + screenData[69] + 282]) / 2, -screenData[70 + screenData[69] + 235]);
                }
                if (screenData[19] != 5 && screenData[16] > screenData[305] + 40) {
                    screenData[19] = 5;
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
            if (screenData[70 + i + 517 + 0] == 1) {
                // A catch needs this tick's fall to cross row [305] (above it now, at or past it
                // after adding the speed) with x in [258]..[352].
                if (screenData[70 + i + 517 + 9] < screenData[305] && screenData[70 + i + 517 + 9] + screenData[70 + i + 517 + 12] >= screenData[305] && screenData[70 + i + 517 + 6] >= screenData[258] && screenData[70 + i + 517 + 6] <= screenData[352]) {
                    // drop reaches the catch line within the catcher's span: collect it
                    screenData[70 + i + 517 + 0] = 0;
                    // Kind 1 adds to [20]. Other kinds wait in [28], and handleBallHit applies kinds
                    // 2 and 3 on the next type 0 hit.
                    screenData[62] = 169 + screenData[70 + i + 517 + 3] - 1;
                    screenData[63] = 30;
                    if (screenData[70 + i + 517 + 3] == 1) {
                        screenData[20]++;
                    } else {
                        screenData[28] = screenData[70 + i + 517 + 3];
                    }
                } else {
                    screenData[70 + i + 517 + 9] += screenData[70 + i + 517 + 12];
                    // Missed drops are freed 40 below the catch row.
                    if (screenData[70 + i + 517 + 9] > screenData[305] + 40) {
                        screenData[70 + i + 517 + 0] = 0;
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
    public static final void destroyEntity(int entity) {
        screenData[40]--;
        screenData[70 + entity + 0] = 2;
        if ((screenData[66] & 1 << screenData[31]) != 0) {
            for (int dropSlot = 0; dropSlot < 3; dropSlot++) {
                if (screenData[70 + dropSlot + 517 + 0] == 0) {
                    screenData[70 + dropSlot + 517 + 0] = 1;
                    screenData[70 + dropSlot + 517 + 3] = randomSetBit(screenData[67]);
                    screenData[67] &= ~(1 << screenData[70 + dropSlot + 517 + 3]);
                    screenData[70 + dropSlot + 517 + 6] = (screenData[70 + entity + 188] + screenData[70 + entity + 282]) / 2;
                    screenData[70 + dropSlot + 517 + 9] = screenData[70 + entity + 235];
                    screenData[70 + dropSlot + 517 + 12] = 5;
                    sprites[38].setAnimation(5 + dropSlot, 41 + screenData[70 + dropSlot + 517 + 3] - 1, true);
                    break;
                }
            }
        }
        screenData[31]++;
    }

    public static final void resetBallOnPaddle() {
        setPixelPosition(screenData[26] + 22, 182, 0);
        sprites[38].setAnimation(3, 38, true);
        // Keeps segment 0 out of hit tests.
        screenData[38] = 1;
        screenData[37] = 0;
        screenData[18] = 0;
        screenData[28] = 0;
        sprites[37].resetAnimation(0);
        resetSlots();
    }

    public static final void startAdvance(int direction, int speed, boolean randomAngle) {
        if (randomAngle) {
            if (direction == 0 || direction == 1) {
                // The angle is drawn evenly from a window of width [30] centred on 90, so a spread
                // of 60 gives 60..120. Direction 1 adds 180.
                int lowestAngle = (180 - screenData[30]) / 2;
                int randomOffset = random.nextInt() & Integer.MAX_VALUE;
                randomOffset %= screenData[30] - 0 + 1;
                screenData[3] = lowestAngle + randomOffset;
                if (direction == 1) {
                    screenData[3] += 180;
                }
                screenData[4] = speed;
                screenData[5] = screenData[56] = screenData[50];
                setPixelPosition(screenData[15], screenData[16], 0);
                sprites[38].setAnimation(3, 39, true);
            }
        } else if (direction == 0 || direction == 1) {
            // angle follows the position across the [258]..[352] span, jittered by 5 either way
            int spreadStart = (180 - screenData[29]) / 2;
            // [352] must differ from [258]. Example: a spread [29] of 60 puts the base at 60, and
            // x halfway across adds 30, giving 90 before the jitter.
            screenData[3] = spreadStart + ((screenData[352] - screenData[15]) * screenData[29] / (screenData[352] - screenData[258]));
            int jitterPick = random.nextInt() & Integer.MAX_VALUE;
            jitterPick %= 1 - 0 + 1;
            // This parses as (0 + jitterPick) == 0 ? 5 : -5, so the angle moves by exactly 5 one way or
            // the other.
            screenData[3] += 0 + jitterPick == 0 ? 5 : -5;
            if (direction == 1) {
                screenData[3] += 180;
            }
            screenData[4] = speed;
            screenData[5] = screenData[56] = screenData[50];
            setPixelPosition(screenData[15], screenData[16], 0);
            sprites[38].setAnimation(3, 39, true);
        }
    }

    /**
     * Returns false only when a type 4 or 5 hit from below launches a new advance. In that case
     * the damage and slowdown after the switch are skipped.
     */
    public static final boolean handleBallHit(int entity) {
        boolean continueStep = true;
        int spriteSlot = 12 + entity;
        switch (screenData[70 + entity + 47]) {
            case 0:
                if (screenData[40] == 1) {
                    // one enemy left: aim at it if it is of type 2 or 3
                    int lastEnemy = 0;
                    int candidate = 4;
                    while (true) {
                        if (candidate >= screenData[32]) {
                            break;
                        } else if (screenData[70 + candidate + 0] == 1) {
                            lastEnemy = candidate;
                            break;
                        } else {
                            candidate++;
                        }
                    }
                    if (lastEnemy > 0 && (screenData[70 + lastEnemy + 47] == 2 || screenData[70 + lastEnemy + 47] == 3)) {
                        screenData[68] = 1;
                        screenData[69] = lastEnemy;
                        screenData[3] = angleBetween(screenData[9], -screenData[10], (screenData[70 + lastEnemy + 188] + screenData[70 + lastEnemy + 282]) / 2, -screenData[70 + lastEnemy + 235]);
                    }
                }
                if (screenData[19] == 0) {
                    screenData[19] = 2;
                    sprites[37].setAnimation(0, 3, false);
                }
                screenData[5] = screenData[56] = screenData[50];
                // Kind 3 sets [61] on a hit, and the next type 0 hit ends it and restores speed
                // [49]. Kind 2 ends at its first hit in types 2..5.
                if (screenData[18] == 3 && screenData[61] == 1) {
                    screenData[4] = screenData[49];
                    screenData[18] = 0;
                }
                // A pending kind 2 or 3 becomes active: speed [48], and sprites 8..11 show 59..62
                // for kind 2 or 63..66 for kind 3.
                if (screenData[28] == 2 || screenData[28] == 3) {
                    screenData[4] = screenData[48];
                    screenData[18] = screenData[28];
                    screenData[28] = 0;
                    screenData[61] = 0;
                    sprites[37].resetAnimation(0);
                    int effect = 0;
                    while (effect < 4) {
                        int effectSlot = 8 + effect;
                        int effectAnimation = (screenData[18] == 2 ? 59 : 63) + effect;
                        effect++;
                        sprites[38].setAnimation(effectSlot, effectAnimation, true);
                    }
                    screenData[64] = screenData[18];
                    screenData[65] = 30;
                    break;
                }
                break;
            case 1:
                // Each type 1 hit lowers the rebound speed [56] by [54], not below 0, and cancels
                // upward motion.
                screenData[56] -= screenData[54];
                if (screenData[56] < 0) {
                    screenData[56] = 0;
                }
                if (screenData[5] > 0) {
                    screenData[5] = 0;
                    break;
                }
                break;
            case 2:
                // With kind 2 or 3 active, field 94 is zeroed, so the check after the switch
                // destroys the enemy at once.
                if (screenData[18] == 2 || screenData[18] == 3) {
                    if (screenData[18] == 2) {
                        screenData[4] = screenData[49];
                        screenData[18] = 0;
                    } else {
                        screenData[61] = 1;
                    }
                    screenData[70 + entity + 94] = 0;
                    sprites[38].setAnimation(spriteSlot, 0, false);
                } else {
                    screenData[70 + entity + 94] -= screenData[2];
                    sprites[38].setAnimation(spriteSlot, 5 + screenData[70 + entity + 423], false);
                }
                break;
            case 3:
                if (screenData[18] == 2 || screenData[18] == 3) {
                    if (screenData[18] == 2) {
                        screenData[4] = screenData[49];
                        screenData[18] = 0;
                    } else {
                        screenData[61] = 1;
                    }
                    screenData[70 + entity + 94] = 0;
                    sprites[38].setAnimation(spriteSlot, 0, false);
                } else {
                    screenData[70 + entity + 376] = screenData[70 + entity + 141];
                    screenData[70 + entity + 141] = 0;
                    screenData[70 + entity + 94] -= screenData[2];
                    sprites[38].setAnimation(spriteSlot, 13 + screenData[70 + entity + 423], false);
                }
                break;
            case 4:
                if (screenData[18] == 2 || screenData[18] == 3) {
                    if (screenData[18] == 2) {
                        screenData[4] = screenData[49];
                        screenData[18] = 0;
                    } else {
                        screenData[61] = 1;
                    }
                    screenData[70 + entity + 94] = 0;
                    sprites[38].setAnimation(spriteSlot, 0, false);
                } else if (screenData[8] < screenData[13] || screenData[70 + entity + 470] != 0 || screenData[70 + entity + 423] == 2) {
                    screenData[70 + entity + 94] -= screenData[2];
                    sprites[38].setAnimation(spriteSlot, 23 + screenData[70 + entity + 423], false);
                } else {
                    screenData[70 + entity + 470] = 1;
                    continueStep = false;
                    screenData[1] = 2;
                    startAdvance(1, screenData[51], true);
                    sprites[38].setAnimation(spriteSlot, 21 + screenData[70 + entity + 423], false);
                }
                break;
            case 5:
                if (screenData[18] == 2 || screenData[18] == 3) {
                    if (screenData[18] == 2) {
                        screenData[4] = screenData[49];
                        screenData[18] = 0;
                    } else {
                        screenData[61] = 1;
                    }
                    screenData[70 + entity + 94] = 0;
                    sprites[38].setAnimation(spriteSlot, 0, false);
                } else if (screenData[8] < screenData[13] || screenData[70 + entity + 470] != 0 || screenData[70 + entity + 423] == 2) {
                    // During animation 31 + stage the speed is already 0, so saving it then would
                    // overwrite the stored speed.
                    if (sprites[38].getAnimation(spriteSlot) != 31 + screenData[70 + entity + 423]) {
                        screenData[70 + entity + 376] = screenData[70 + entity + 141];
                    }
                    screenData[70 + entity + 141] = 0;
                    screenData[70 + entity + 94] -= screenData[2];
                    sprites[38].setAnimation(spriteSlot, 35 + screenData[70 + entity + 423], false);
                } else {
                    screenData[70 + entity + 470] = 1;
                    continueStep = false;
                    screenData[1] = 2;
                    screenData[70 + entity + 376] = screenData[70 + entity + 141];
                    screenData[70 + entity + 141] = 0;
                    startAdvance(1, screenData[51], true);
                    sprites[38].setAnimation(spriteSlot, 33 + screenData[70 + entity + 423], false);
                }
                break;
            case 6:
                if (screenData[18] == 2) {
                    screenData[4] = screenData[49];
                    screenData[18] = 0;
                }
                // State 4 is turned into 3 and moved by updateUnits.
                screenData[70 + entity + 376] = 4;
                break;
        }
        if (continueStep) {
            if (screenData[70 + entity + 47] == 2 || screenData[70 + entity + 47] == 3 || screenData[70 + entity + 47] == 4 || screenData[70 + entity + 47] == 5) {
                // Stage becomes 2 once one more hit of [2] would finish the enemy; otherwise the
                // first hit sets stage 1.
                if (screenData[70 + entity + 94] <= screenData[2]) {
                    screenData[70 + entity + 423] = 2;
                } else if (screenData[70 + entity + 423] == 0) {
                    screenData[70 + entity + 423] = 1;
                }
                if (screenData[70 + entity + 94] <= 0) {
                    destroyEntity(entity);
                }
            }
            if (screenData[70 + entity + 47] == 1) {
                screenData[4] -= screenData[53];
            } else {
                screenData[4] -= screenData[52];
            }
            // The floor of 2048 is 8 pixels in 8-bit fixed point.
            if (screenData[4] < 2048) {
                screenData[4] = 2048;
            }
        }
        return continueStep;
    }


/**
     * determina o ângulo de reflexão da bola
     */
    public static final void updateAngle(int index) {
        // The incoming angle is kept so it can be restored at the end for the segment types 2 to
        // 5.
        int incomingAngle = screenData[3];
        // Several segments hit in the same step send the ball straight back.
        if (bitCount(screenData[37]) > 1) {
            // a bola acertou em mais de um segmento
            screenData[3] = (screenData[3] + 180) % 360;
        } else if (index == 0 && bitCount(screenData[38]) == 1) {
            // The angle comes from where the ball struck along the segment, spread over screenData[29]
            // degrees and centred on 90. For example, width 60 on x 0..100 with the ball at x 25
            // gives 60 + 75 * 60 / 100 = 105.
            screenData[3] =
                    (180 - screenData[29]) / 2
                            + (screenData[70 + index + 282] - screenData[9])
                            * screenData[29] / (screenData[70 + index + 282] - screenData[70 + index + 188]);
        } else {
            int bx;
            int by;
            // Endpoints are stored as x0 at +188, y0 at +235, x1 at +282 and y1 at +329. The
            // endpoint on the side the ball is heading toward becomes (bx, by).
            if (screenData[70 + index + 188] != screenData[70 + index + 282]) {
                // ou seja, se não for uma barra vertical
                if (screenData[9] > screenData[7] >> 8) {
                    bx =
                            screenData[70 + index + 188] > screenData[70 + index + 282] ? screenData[70
                                    + index + 188]
                                    : screenData[70 + index + 282];
                } else {
                    bx =
                            screenData[70 + index + 188] < screenData[70 + index + 282] ? screenData[70
                                    + index + 188]
                                    : screenData[70 + index + 282];
                }
                by = bx == screenData[70 + index + 188] ? screenData[70 + index
                        + 235] : screenData[70 + index + 329];
            } else { // se for uma barra vertical
                if (screenData[10] > screenData[8] >> 8) {
                    by =
                            screenData[70 + index + 235] > screenData[70 + index + 329] ? screenData[70
                                    + index + 235]
                                    : screenData[70 + index + 329];
                } else {
                    by =
                            screenData[70 + index + 235] < screenData[70 + index + 329] ? screenData[70
                                    + index + 235]
                                    : screenData[70 + index + 329];
                }
                bx = by == screenData[70 + index + 235] ? screenData[70 + index + 188]
                        : screenData[70 + index + 282];
            }
            // (x0, y0) is the other endpoint, so the surface direction always points toward the
            // chosen endpoint.
            int x0, y0;
            if (bx == screenData[70 + index + 188]
                    && by == screenData[70 + index + 235]) {
                x0 = screenData[70 + index + 282];
                y0 = screenData[70 + index + 329];
            } else {
                x0 = screenData[70 + index + 188];
                y0 = screenData[70 + index + 235];
            }
            // determinar o angulo de reflexão
            int angle = angleBetween(x0, y0, bx, by);
            // This is a mirror about the surface direction: new = 2 * surface - old. For example,
            // surface 0 and incoming 30 give -30, which the next lines turn into 330.
            screenData[3] = (angle + (angle - screenData[3])) % 360;
        }
        // Java's % keeps the sign of the dividend, so a negative angle has to be lifted by 360
        // afterwards.
        screenData[3] %= 360;
        if (screenData[3] < 0) {
            screenData[3] += 360;
        }

        // These two nudges run in order, so the final angle never lies in 85–94 or 265–274. For
        // example, 90 becomes 95 and 88 becomes 83, which keeps travel away from the vertical.
        if ((screenData[3] >= 90 && screenData[3] < 100)
                || (screenData[3] >= 270 && screenData[3] < 280)) {
            screenData[3] += 5;
        }
        if ((screenData[3] > 80 && screenData[3] < 90)
                || (screenData[3] > 260 && screenData[3] < 270)) {
            screenData[3] -= 5;
        }
        if (screenData[18] == 3
                && bitCount(screenData[38]) == 1
                && (screenData[70 + screenData[36] + 47] == 2
                || screenData[70 + screenData[36] + 47] == 3
                || screenData[70 + screenData[36] + 47] == 4
                || screenData[70 + screenData[36] + 47] == 5)) {
            screenData[3] = incomingAngle;
        }
    }

    /**
     * Both points must differ, because dist is the divisor. The x distance is scaled by 4096
     * before the table search, and the quadrant is chosen from the signs of dx and dy.
     */
    public static final int angleBetween(int x0, int y0, int x1, int y1) {
        int angle;
        int dist = approxDistance(x0, y0, x1, y1);
        int scaledCosine;

        if (x1 >= x0) {
            scaledCosine = ((x1 - x0) << 12) / dist;
            if (y1 >= y0) {
                angle = findAngleIndex(scaledCosine);
            } else {
                angle = 360 - findAngleIndex(scaledCosine);
            }
        } else {
            scaledCosine = ((x0 - x1) << 12) / dist;
            if (y0 >= y1) {
                angle = 180 + findAngleIndex(scaledCosine);
            } else {
                angle = 180 - findAngleIndex(scaledCosine);
            }
        }

        return angle;
    }

    /**
     * Returns the first cnt in 0..89 whose table pair brackets the value. It returns 0 when none
     * does.
     */
    public static final int findAngleIndex(int scaledCosine) {
        int index = 0;
        for (int cnt = 0; cnt < 90; cnt++) {
            if (scaledCosine <= lookupTrig(cnt) && scaledCosine >= lookupTrig(cnt + 1)) {
                index = cnt;
                break;
            }
        }
        return index;
    }

    public static final boolean isPointOnSegment(final int px, final int py,
            final int x0, final int y0, final int x1, final int y1) {
        // determina se o ponto P está num segmento de reta definido por [P0,P1]
        boolean onSegment = false;

        // A zero cross product means the point is collinear with the segment, and the box test
        // keeps it between the endpoints. The test is exact in integers: (2,1) lies on
        // (0,0)-(4,2), but (2,2) does not.
        if ((((px - x0) * (y1 - y0) - (x1 - x0) * (py - y0)) == 0)
                && ((x0 < x1 ? x0 : x1) <= (px)) && ((px) <= (x0 > x1 ? x0 : x1))
                && ((y0 < y1 ? y0 : y1) <= py) && (py <= (y0 > y1 ? y0 : y1))) {
            onSegment = true;
        }
        return onSegment;
    }

    public static final boolean boundsOverlap(final int segment) {
        // Compares the segment's bounding box with the box spanned by the ball's two positions.
        // Those positions are held with 8 fractional bits, so they are shifted down to pixels
        // first.
        return rectsOverlap((screenData[70 + segment + 188] < screenData[70 + segment + 282]
                        ? screenData[70 + segment + 188] : screenData[70 + segment + 282]),
                (screenData[70 + segment + 235] < screenData[70 + segment + 329]
                        ? screenData[70 + segment + 235] : screenData[70 + segment + 329]),
                (screenData[70 + segment + 188] > screenData[70 + segment + 282]
                        ? screenData[70 + segment + 188] : screenData[70 + segment + 282]),
                (screenData[70 + segment + 235] > screenData[70 + segment + 329]
                        ? screenData[70 + segment + 235] : screenData[70 + segment + 329]),
                (screenData[7] >> 8 < screenData[12] >> 8
                        ? screenData[7] >> 8 : screenData[12] >> 8),
                (screenData[8] >> 8 < screenData[13] >> 8
                        ? screenData[8] >> 8 : screenData[13] >> 8),
                (screenData[7] >> 8 > screenData[12] >> 8
                        ? screenData[7] >> 8 : screenData[12] >> 8),
                (screenData[8] >> 8 > screenData[13] >> 8
                        ? screenData[8] >> 8 : screenData[13] >> 8));
    }

    /**
     * Any nonzero value closer to zero than 1048576 is pushed out to ±1048576, keeping its sign.
     * Zero and larger magnitudes pass through unchanged: 5 gives 1048576, and -3 gives -1048576.
     */
    public static final int clampFixed(final int x) {
        if ((x > 0) && (x < 1048576)) {
            return 1048576;
        } else if ((x < 0) && (x > -1048576)) {
            return -1048576;
        } else {
            return x;
        }
    }

    /**
     * Intersects the infinite lines AB and CD, not the segments. The point goes to screenData[34] and
     * screenData[35], and (0,0) is written when both lines are vertical or parallel. Integer division
     * truncates the coordinates.
     */
    public static final boolean computeIntersection(int ax, int ay, final int bx,
            final int by, final int cx, final int cy, final int dx, final int dy) {
        boolean crosses = false;
        int crossX = (0);
        int crossY = (0);
        if (ax == bx) {
            // reta [AB] é vertical
            if (cx != dx) {
                // reta [CD] não é vertical ==> existe um cruzamento
                crosses = true;
                crossX = ax;
                crossY = ((dy - cy) * crossX + (dx * cy - cx * dy)) / (dx - cx);
            }
        } else if (cx != dx && (by - ay) * (dx - cx) == (dy - cy) * (bx - ax)) {
            // parallel lines never cross
        } else if (cx != dx) {
            // nenhuma das retas é vertical
            crosses = true;
            crossX =
                    ((dx * cy - cx * dy) * (bx - ax) - (bx * ay - ax * by)
                            * (dx - cx))
                            / ((by - ay) * (dx - cx) - (dy - cy)
                            * (bx - ax));
            crossY = ((by - ay) * (crossX) + (bx * ay - ax * by)) / (bx - ax);
        } else {
            // reta [CD] é vertical
            crosses = true;
            crossX = cx;
            crossY = ((by - ay) * crossX + (bx * ay - ax * by)) / (bx - ax);
        }

        screenData[34] = crossX;
        screenData[35] = crossY;

        return crosses;
    }

    /**
     * determina com que segmentos a bola está a colidir
     */
    public static final void updateHitFlags() {
        int touchedSegments = 0;
        screenData[33] = 0;
        while (screenData[33] < screenData[32]) {
            // existe no quadro
            if (screenData[70 + screenData[33] + 0] == 1
                    && isPointOnSegment(screenData[9], screenData[10], screenData[70
                            + screenData[33] + 188], screenData[70 + screenData[33] + 235],
                            screenData[70 + screenData[33] + 282], screenData[70 + screenData[33]
                                    + 329])) {
                // screenData[37] only gains segments that were not touched on the previous call. It is
                // never cleared here.
                if ((screenData[38] & 1 << screenData[33]) == 0) {
                    // não existia antes
                    screenData[37] |= 1 << screenData[33];
                }
                // Bits come from 1 << index on an int, so only the first 32 segments get distinct
                // bits.
                touchedSegments |= 1 << screenData[33];
            }
            screenData[33]++;
        }
        // screenData[38] is replaced on every call, so it always holds just the segments touched now.
        screenData[38] = touchedSegments; // actualizar o conjunto de segmentos com que a bola bateu
    }

    public static final void addDividers() {
        int[] positions = {29, 130, 29, 140, 29, 153};
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                // This records the segment count before the first divider is added.
                screenData[43] = screenData[32];
            }
            // adicionar o divisor
            addEntity(6, positions[i * 2] - 9, positions[i * 2 + 1],
                    positions[i * 2] + 9, positions[i * 2 + 1]);
        }
    }

    public static final void resetSlots() {
        int maxCol = 0;
        int row = 0;
        int col = 0;
        for (int i = 0; i < 3; i++) {

            // arma do slot i
            screenData[70 + i + 517 + 15 + 0] = 0;

            // linha onde está
            screenData[70 + i + 517 + 15 + 3] = row;

            col++;
            // maxCol starts at 0 and only falls, so every row holds one slot and the rows come out
            // as 0, 1 and 2.
            if (col == (1 + (maxCol > 0 ? 1 : 0))) {
                row++;
                col = 0;
                maxCol--;
            }
        }
    }

    public static final void shiftHistory(final boolean clear) {
        if (clear) {
            // Copying runs from the highest index down, so each entry is read before it is
            // overwritten. Entry 2 is dropped, and the new entry goes in at index 0.
            for (int i = 2; i > 0; i--) {
                screenData[70 + i + 517 + 15 + 0] = screenData[70 + i - 1 + 517 + 15 + 0];
                screenData[70 + i + 517 + 15 + 6] = screenData[70 + i - 1 + 517 + 15 + 6];
                screenData[70 + i + 517 + 15 + 9] = screenData[70 + i - 1 + 517 + 15 + 9];
                screenData[70 + i + 517 + 15 + 12] = screenData[70 + i - 1 + 517 + 15 + 12];
            }

            // preencher a última
            screenData[602] = 1;
            screenData[608] = screenData[15];
            screenData[611] = screenData[16];
            screenData[614] = screenData[17];
            return;
        }
        // Only the highest-index entry with its flag set is cleared per call.
        for (int i = 2; i >= 0; i--) {
            if (screenData[70 + i + 517 + 15 + 0] == 1) {
                screenData[70 + i + 517 + 15 + 0] = 0;
                return;
            }
        }
    }

    public static final void updateTargetCycle() {
        if (screenData[60] <= 0) {
            if (screenData[58] == 0) {
                // cooldown terminado. escolher um novo alvo
                long candidateMask = 0L;
                for (int i = 4; i < screenData[32]; i++) {
                    if (screenData[70 + i + 0] == 1 && screenData[70 + i + 47] != 6) {
                        candidateMask |= 1 << i;
                    }
                }
                if (candidateMask > 0L) {
                    screenData[57] = randomSetBit(candidateMask);
                    screenData[58] = 1;
                    // Masking the sign bit keeps the remainder non-negative, so this gives 0..2.
                    // The target is held for 30 ticks.
                    screenData[59] = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;
                    screenData[60] = 30;
                }
            } else {
                // cooldown terminado. face pra frente
                screenData[58] = 0;
                // The next look-around comes after 10..100 ticks.
                screenData[60] = (random.nextInt() & 0x7FFFFFFF) % 91 + 10;
            }
        } else if ((screenData[58] == 1) && screenData[70 + screenData[57] + 0] != 1) {
            // alvo retirado. voltar a olhar em frente
            screenData[58] = 0;
            screenData[60] = (random.nextInt() & 0x7FFFFFFF) % 91 + 10;
        }
        // This runs on every call, including the one that just reloaded the timer.
        screenData[60]--;
    }

    public static final void drawBands(Graphics g, final int[] bandColors) {
        int bandHeight;
        for (int y = (0); y < 204; y += bandHeight) {
            // alternar a cor
            int paletteStep = ((random.nextInt() & 0x7FFFFFFF) % 7) - 3;
            paletteStep = paletteStep == 0 ? 1 : paletteStep;
            paletteIndex += paletteStep;
            if (paletteIndex < 0) {
                paletteIndex = 0;
            } else if (paletteIndex > 14) {
                paletteIndex = 14;
            }

            g.setColor(bandColors[paletteIndex < 0 ? 0 : paletteIndex]);
            // Bands are 3..12 pixels tall, and the last one is trimmed to end at row 204.
            bandHeight = (random.nextInt() & 0x7FFFFFFF) % 10 + 3;
            if (y + bandHeight > 204) {
                bandHeight = 204 - y;
            }
            g.fillRect(0, y, 208, bandHeight);
        }
    }

    /**
     * gere o estágio corrente.
     *
     * @param phase
     *            0 - inicia estágio 1 - actualiza estágio 2 - desenha estágio 3 - termina o estágio
     */
    public static final void runPadsGame(final int phase) {
        if (phase == 0) {
            screenData = new int[115];

            // Each level has a 25-byte record in levelData[8], read as unsigned bytes. Level 2
            // starts at byte 50.
            screenData[35] = 10 * (levelData[8][0 + 25 * levelIndex] & 0xFF);

            // screenData[1] starts at screenData[35] and may rise by at most 400 above it.
            screenData[36] = screenData[35] + 400;

            screenData[1] = screenData[35];

            screenData[17] = levelData[8][1 + 25 * levelIndex] & 0xFF;

            screenData[19] = levelData[8][2 + 25 * levelIndex] & 0xFF;

            screenData[21] = levelData[8][3 + 25 * levelIndex] & 0xFF;

            screenData[22] = levelData[8][4 + 25 * levelIndex] & 0xFF;

            screenData[23] = levelData[8][5 + 25 * levelIndex] & 0xFF;

            screenData[24] = screenData[22];

            for (int i = 0; i < 3; i++) {
                screenData[43 + i * 3 + 0] = levelData[8][6 + i * 2 + 25 * levelIndex] & 0xFF;
                screenData[43 + i * 3 + 1] = levelData[8][6 + i * 2 + 1 + 25 * levelIndex] & 0xFF;
                // For example, a first byte of 50 with screenData[1] at 100 passes 2 * 12800 / 100 =
                // 256.
                screenData[43 + i * 3 + 2] = sqrtLong(2 * (screenData[43 + i * 3 + 0] << 8) / screenData[1]);
            }
            for (int i = 0; i < 2; i++) {
                screenData[39 + i * 2 + 0] = levelData[8][12 + i * 2 + 25 * levelIndex] & 0xFF;
                screenData[39 + i * 2 + 1] = levelData[8][12 + i * 2 + 1 + 25 * levelIndex] & 0xFF;
            }

            screenData[18] = 0;
            screenData[38] = 0;

            for (int i = 0; i < 9; i++) {
                if ((levelData[8][16 + i + 25 * levelIndex] & 0xFF) == 1) {
                    screenData[52 + i * 7 + 0] = 2;
                    screenData[18] |= 1 << i;
                    screenData[38] |= 1 << i;
                    screenData[16]++;
                } else {
                    screenData[52 + i * 7 + 0] = -1;
                }
                screenData[52 + i * 7 + 2] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0 + 1;
                sprites[40].setAnimation(8 + i, screenData[52 + i * 7 + 2] * 11 * 4 + 7, true);
                screenData[52 + i * 7 + 6] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0 ? -1 : 1;
                // soma ou subtrai do lado por onde o elemento entra
                screenData[52 + i * 7 + 3] = 70 + i % 3 * 60 - 20 * (i / 3) - screenData[52 + i * 7 + 6] * 10 * 30;
                screenData[52 + i * 7 + 4] = 134 + i / 3 * 22 + 7;
                screenData[52 + i * 7 + 5] = 0;
            }
            int slot = pickTargetIndex(0);
            screenData[52 + slot * 7 + 2] = 0;
            sprites[40].setAnimation(8 + slot, 7, true);

            screenData[11] = 0;
            screenData[12] = -30;
            // The start row is one of 134, 156 or 178.
            screenData[13] = 134 + 22 * ((random.nextInt() & 0x7FFFFFFF) % 3 + 0);
            screenData[14] = screenData[12];
            sprites[41].setAnimation(4, 0, true);

            screenData[31] = 0;
            screenData[20] = 0;
            screenData[27] = -1;
            screenData[0] = 1;

            sprites[42].setAnimation(0, 0, true);
            sprites[42].setAnimation(7, 6, true);
            sprites[42].setAnimation(1, 1, true);
            sprites[42].setAnimation(5, 5, true);

            // bufferImage is dropped when phase is 3, so each stage start rebuilds the background.
            if (bufferImage == null) {
                bufferImage = Image.createImage(208, 204);

                bufferGraphics = bufferImage.getGraphics();

                // desenhar o fundo no buffer
                sprites[42].drawAnimation(bufferGraphics, 0, 0, 0, 0, 0, 0);
                sprites[42].updateAnimation(0, animationsFrozen);

                sprites[42].drawAnimation(bufferGraphics, 1, 0, 0, 0, 0, 0);
                sprites[42].updateAnimation(1, animationsFrozen);
            }
            playSound(9, -1);

            resetWalker();

            state = 7;
        }

        if (phase == 1) {
            if (state == 9) {
                if (screenData[0] == 1) {
                    updateSlots();
                    resetWalker();

                    if (screenData[31] == 1) {
                        screenData[0] = 0;
                        resetBall();
                    }
                } else {
                    updateSlots();
                    updateBallFlight();

                    updateState();
                    moveWalker();

                    // Shift binds looser than minus, so this is (screenData[4] - screenData[5]) >> 8: the
                    // difference is taken in fixed point and only then turned into whole pixels.
                    if (screenData[0] == 3 && screenData[4] - screenData[5] >> 8 < -10) {
                        finishGame(true);
                        for (int i = 0; i < 9; i++) {
                            setSlotState(i, 5, true);
                        }
                    }
                }
            }
            updateGameState();
        }

        if (phase == 2) {
            // While state is 17 the scene is only redrawn on request, but renderScreen still runs.
            if (state != 17 || needsRepaint) {
                Graphics g = canvasGraphics;
                g.setClip(0, 0, 208, 204);
                // fundo
                g.drawImage(bufferImage, 0, 0, 0);

                if (screenData[31] == 1) {
                    sprites[42].drawAnimation(g, 6, screenData[33], 102, screenData[34] == 1 ? 1 : 0, 0, 0);
                    sprites[42].updateAnimation(6, animationsFrozen);
                }
                sprites[42].drawAnimation(g, 7, 104, 122, 0, 0, 0);
                sprites[42].updateAnimation(7, animationsFrozen);

                if (screenData[6] > 0) {
                    sprites[41].drawFrame(g, 14, screenData[3] >> 8, screenData[4] >> 8, 0, 0, 0);
                }

                drawSlotGrid(g, false);

                sprites[41].drawAnimation(g, 4, screenData[12], screenData[13], screenData[15], 0, 0);
                sprites[41].updateAnimation(4, animationsFrozen);

                // The grid is drawn in two passes around sprite 4.
                drawSlotGrid(g, true);
                // finalmente, desenhar a bola
                if (screenData[6] > 0) {
                    sprites[41].drawAnimation(g, 3, screenData[3] >> 8, screenData[4] - screenData[5] >> 8, 0, 0, 0);
                    sprites[41].updateAnimation(3, animationsFrozen);
                }
                for (int i = 0; i < screenData[19]; i++) {
                    sprites[41].drawFrame(g, 15, 15 + 16 * i, 15, 0, 0, 0);
                }
                if (gameMode == 2) {
                    // In mode 2 the best score is shown instead of the stage target.
                    sprites[1].drawString(canvasGraphics, "~1" + screenData[20] + "~" + 0 + "/" + "~" + 2 + bestScores[2], 198, 11, 10);
                } else {
                    sprites[1].drawString(canvasGraphics, "~1" + screenData[20] + "~" + 0 + "/" + "~" + 2 + screenData[21], 198, 11, 10);
                }
            }

            renderScreen(canvasGraphics);
        }

        if (phase == 3) {
            stopCurrentSound();
            screenData = null;
            bufferImage = null;
        }
    }

    public static final void updateSlots() { // actualiza o estado dos slots

        for (int i = 0; i < 9; i++) {
            if (screenData[52 + i * 7 + 0] == 0) { // normal

                int animation;
                if ((animation = sprites[40].getAnimation(8 + i)) % 11 == 0) {
                    if (sprites[40].isAnimationDone(8 + i)) {
                        setSlotState(i, 2, true);
                    }
                    // a bola chegou a este slot
                    if (i == screenData[25] && screenData[9] < 0 && isSlotInTrack(i)) {
                        // primeiro actualizar o sentido de queda do slot
                        screenData[52 + i * 7 + 6] = screenData[7] > 0 ? -1 : 1;
                        // Each hit raises screenData[1] by 40, kept within [screenData[35], screenData[36]].
                        screenData[1] += 40;
                        screenData[1] = clamp(screenData[1], screenData[35], screenData[36]);

                        screenData[20]++;
                        screenData[24]--;
                        screenData[27]--;

                        screenData[52 + i * 7 + 1]++;
                        // The level is capped at 3 so that level * 11 + state stays inside the
                        // 44-animation block (3 * 11 + 10 = 43).
                        if (screenData[52 + i * 7 + 1] > 3) {
                            screenData[52 + i * 7 + 1] = 3;
                        }

                        // deve nascer outro slot?
                        if (screenData[16] < screenData[17] && screenData[24] == 0) {
                            screenData[16]++;
                            int slotAdd = pickPadToAdd();
                            screenData[38] |= 1 << slotAdd;
                            screenData[52 + slotAdd * 7 + 0] = 2;
                            screenData[22] -= screenData[23];
                            screenData[24] = screenData[22];
                        }

                        // The hit count ends a stage only outside mode 2.
                        if (gameMode != 2 && screenData[20] == screenData[21]) {
                            screenData[0] = 3;
                            screenData[7] = 0;
                            screenData[8] = 0;
                            screenData[9] = 8192;
                        } else {
                            launchBall(false);
                        }
                    }
                } else if (animation % 11 != 2) {
                    if (sprites[40].isAnimationDone(8 + i)) {
                        setSlotState(i, 2, true);
                    }
                } else if ((keyPressed & keyCodeMasks[i]) != 0) {
                    setSlotState(i, 0, false);
                }
            } else if (screenData[52 + i * 7 + 0] == 2) {
                // slot a entrar
                screenData[52 + i * 7 + 3] += screenData[52 + i * 7 + 6] * 10;
                // The entry position is reached by exact equality. The start offset of dir * 300
                // is a multiple of the step of dir * 10, so the two meet after 30 updates. An
                // offset that is not a multiple of 10 would never stop.
                if (screenData[52 + i * 7 + 3] == 70 + i % 3 * 60 - 20 * (i / 3)) {
                    screenData[52 + i * 7 + 0] = 3;
                    setSlotState(i, 9, false);
                }
            } else if (screenData[52 + i * 7 + 0] == 3) {
                if (sprites[40].isAnimationDone(8 + i)) { // animação terminada
                    screenData[18] |= 1 << i;
                    screenData[52 + i * 7 + 0] = 0;
                    // The settled slot sits 7 pixels above its entry height.
                    screenData[52 + i * 7 + 4] = 134 + i / 3 * 22;
                    screenData[52 + i * 7 + 5] = 13;
                    setSlotState(i, 2, true);
                    screenData[31] = 1;
                }
            } else if (screenData[52 + i * 7 + 0] == 4) {
                if (sprites[40].isAnimationDone(8 + i)) {
                    screenData[52 + i * 7 + 0] = 5;
                    setSlotState(i, 8, true);
                    screenData[52 + i * 7 + 6] = screenData[15] == 0 ? 1 : -1;
                    screenData[11] = 5;
                    screenData[14] = screenData[15] == 0 ? 238 : -30;
                    sprites[41].setAnimation(4, 0, true);
                }
            } else if (screenData[52 + i * 7 + 0] == 5) {
                // slot a sair
                screenData[52 + i * 7 + 3] += screenData[52 + i * 7 + 6] * 8 * 2;
            }
        }
    }

    public static final boolean isSlotInTrack(final int index) {

        int ballFrame = sprites[41].getFrame(3),
                slotFrame = sprites[40].getFrame(8 + index);

        // Boxes hold four ints per index: x, y, width and height. y is measured upward from the
        // base, so the top is base - (y + height).
        if (rectsOverlap(
                        (screenData[3] >> 8) + sprites[41].frameBoxes[ballFrame * 4 + 0], // x0
                        screenData[6]
                                        - (sprites[41].frameBoxes[ballFrame * 4 + 3] + sprites[41].frameBoxes[ballFrame * 4 + 1]), // y0
                        (screenData[3] >> 8)
                                        + (sprites[41].frameBoxes[ballFrame * 4 + 2]
                                                        + sprites[41].frameBoxes[ballFrame * 4 + 0]), // x1
                        screenData[6] - sprites[41].frameBoxes[ballFrame * 4 + 1], // y1
                        screenData[52 + index * 7 + 3]
                                        + sprites[40].frameBoxes[slotFrame * 4 + 0],
                        screenData[52 + index * 7 + 5]
                                        - (sprites[40].frameBoxes[slotFrame * 4 + 3] + sprites[40].frameBoxes[slotFrame * 4 + 1]),
                        screenData[52 + index * 7 + 3]
                                        + (sprites[40].frameBoxes[slotFrame * 4 + 2]
                                                        + sprites[40].frameBoxes[slotFrame * 4 + 0]),
                        screenData[52 + index * 7 + 5]
                                        - sprites[40].frameBoxes[slotFrame * 4 + 1]))
        {
            return true;
        }
        return false;
    }

    public static final boolean isSlotArmed(int slotIndex) {
        // A slot is armed when field 2 is at least 2.
        if (screenData[52 + slotIndex * 7 + 2] >= 2) {
            return true;
        }
        return false;
    }

    public static final void setSlotState(final int slotIndex, final int newState, final boolean pong) {
        int animation = sprites[40].getAnimation(8 + slotIndex);
        // Frames come in blocks of 44: four levels of 11 states each. For example, animation 57 with
        // level 2 and state 5 becomes 44 + 22 + 5 = 71. The block is kept, and the level and state
        // are replaced.
        int newAnimation =
                (animation / 44) * 44 + screenData[52 + slotIndex * 7 + 1] * 11
                                + newState;
        sprites[40].setAnimation(8 + slotIndex, newAnimation, pong);
    }


public static final void drawSlotSprites() {
        for (int s = 0; s < 3; s++) {
            // Only counters in 1..10 are in flight. Higher counters are still waiting, and
            // counters of 0 or below are finished.
            if (screenData[34 + s * 3 + 0] > 0 && screenData[34 + s * 3 + 0] <= 10) {
                sprites[44].drawAnimation(canvasGraphics, 9 + s, screenData[34 + s * 3 + 1], screenData[34 + s * 3 + 2], 0, 0, 0);
                sprites[44].updateAnimation(9 + s, animationsFrozen);
            }
        }
    }

    public static final void drawSlotGrid(Graphics g, boolean aboveInfo) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // The grid is drawn in two passes split at y screenData[13]. Every pad falls in
                // exactly one pass, so layering against what is drawn between the passes stays
                // consistent.
                if (aboveInfo && 134 + row * 22 > screenData[13] || !aboveInfo && 134 + row * 22 <= screenData[13])
                    if (screenData[52 + (row * 3 + col) * 7 + 0] != -1) {
                        // Rows are sheared 20 pixels left per row. For example, row 1, column 2
                        // gives x 170 and y 156.
                        int xx = 70 + col * 60 - row * 20;
                        int yy = 134 + row * 22;
                        sprites[42].drawFrame(g, 6, xx, yy, 0, 0, 0);
                        // highlight the currently targeted pad while idle
                        if (screenData[0] == 0 && row * 3 + col == screenData[25] && screenData[52 + (row * 3 + col) * 7 + 0] == 0 && screenData[11] == 0) {
                            sprites[42].drawAnimation(g, 5, xx, yy + 0, 0, 0, 0);
                            sprites[42].updateAnimation(5, animationsFrozen);
                        }
                        // Pads are labelled 1..9 in row-major order.
                        sprites[1].drawString(g, "" + (row * 3 + col + 1), xx, yy + 7, 33);
                    }
            }
            for (int col = 0; col < 3; col++) {
                int pad = row * 3 + col;
                if ((aboveInfo && screenData[52 + pad * 7 + 4] > screenData[13] || !aboveInfo && screenData[52 + pad * 7 + 4] <= screenData[13]) && screenData[52 + pad * 7 + 0] != -1) {
                    sprites[40].drawAnimation(g, 8 + pad, screenData[52 + pad * 7 + 3], screenData[52 + pad * 7 + 4] - screenData[52 + pad * 7 + 5], screenData[52 + pad * 7 + 6] == 1 ? 0 : 1, 0, 0);
                    sprites[40].updateAnimation(8 + pad, animationsFrozen);
                }
            }
        }
    }

    public static final void updateBallFlight() {
        if (sprites[41].getAnimation(3) == 6 && sprites[41].isAnimationDone(3)) sprites[41].setAnimation(3, screenData[27] > 0 ? 7 : 5, true);
        // Gravity is skipped in state 3 and reduced to 4/9 on the first throw, matching the 2/3
        // launch scaling.
        if (screenData[0] != 3) screenData[9] -= screenData[32] == 1 ? screenData[1] * 4 / 9 : screenData[1];
        screenData[3] += screenData[7];
        screenData[4] += screenData[8];
        screenData[5] += screenData[9];
        int previousHeight = screenData[6];
        screenData[6] = screenData[5] >> 8;
        // The height has just fallen through 28, the pad level. The horizontal velocity flips and
        // is applied once more, so the ball does not sink into the pad.
        if (previousHeight >= 28 && screenData[6] < 28) {
            screenData[19]--;
            screenData[52 + screenData[25] * 7 + 1] = 0;
            screenData[7] = -screenData[7];
            screenData[8] = -screenData[8];
            screenData[3] += screenData[7];
            screenData[4] += screenData[8];
            sprites[42].setAnimation(6, 4, false);
            setSlotState(screenData[25], 3, false);
            if (screenData[13] == screenData[52 + screenData[25] * 7 + 4]) {
                screenData[11] = 2;
                screenData[14] = screenData[52 + screenData[25] * 7 + 3] + screenData[52 + screenData[25] * 7 + 6] * (screenData[19] > 0 ? 27 : 50) * (isSlotArmed(screenData[25]) ? -1 : 1);
                screenData[15] = screenData[14] > screenData[12] ? 0 : 1;
            } else {
                screenData[11] = 1;
                screenData[14] = ((random.nextInt() & 0x7FFFFFFF) % 2 > 0 ? 238 : -30);
                screenData[15] = screenData[14] > screenData[12] ? 0 : 1;
            }
        }
    }

    public static final void resetBall() {
        screenData[1] = screenData[35];
        // Both start x values lie outside the 208-pixel-wide clip, so the ball enters from off
        // screen.
        screenData[3] = ((random.nextInt() & 0x7FFFFFFF) % 2 > 0 ? 248 : -40) << 8;
        screenData[4] = 134 << 8;
        screenData[5] = 50 << 8;
        screenData[6] = 50;
        screenData[32] = 0;
        launchBall(true);
    }

    public static final void launchBall(boolean first) {
        screenData[32]++;
        int targetPad = 0;
        int throwHeightIndex = 0;
        if (screenData[27] > 0) {
            if (screenData[28] == 0) targetPad = screenData[25];
            else targetPad = screenData[26];
            throwHeightIndex = screenData[29];
        } else {
            targetPad = pickTargetIndex(screenData[25]);
            int roll = (random.nextInt() & 0x7FFFFFFF) % 101;
            while (roll > screenData[43 + throwHeightIndex * 3 + 1]) throwHeightIndex++;
        }
        if (!first && screenData[27] <= 0) {
            if (throwHeightIndex == 1) {
                int roll = (random.nextInt() & 0x7FFFFFFF) % 101;
                if (roll <= screenData[39]) {
                    screenData[28] = 0;
                    screenData[27] = screenData[40];
                }
            } else if (throwHeightIndex == 2) {
                int roll = (random.nextInt() & 0x7FFFFFFF) % 101;
                if (roll <= screenData[41]) {
                    screenData[28] = 1;
                    screenData[27] = screenData[42];
                }
            }
        }
        // Flight time follows h = g*t*t/2, so time is the root of 2*height/gravity, with height in
        // 8.8 fixed point. For example, height 40 and gravity 80 give 2*(40<<8)/80 = 256 under the
        // root. screenData[1] must be nonzero, and the quotient must leave time above zero, or the
        // divisions below throw.
        int time = sqrtLong((2 * (screenData[43 + throwHeightIndex * 3 + 0] << 8)) / screenData[1]);
        // The horizontal step is spread over 2*time because the ball rises for time ticks and
        // falls for as many again.
        screenData[7] = ((screenData[52 + targetPad * 7 + 3] << 8) - screenData[3]) / (2 * time);
        screenData[8] = ((screenData[52 + targetPad * 7 + 4] << 8) - screenData[4]) / (2 * time);
        screenData[9] = (screenData[1] * time);
        // On the first throw, speeds are scaled by 2/3, and updateBallFlight scales gravity by 4/9,
        // which is (2/3)^2. The peak height and landing point stay the same while the flight takes
        // 3/2 as long.
        if (screenData[32] == 1) {
            screenData[7] = screenData[7] * 2 / 3;
            screenData[8] = screenData[8] * 2 / 3;
            screenData[9] = screenData[9] * 2 / 3;
        }
        sprites[41].setAnimation(3, 6, false);
        screenData[26] = screenData[25];
        screenData[25] = targetPad;
        screenData[29] = throwHeightIndex;
        screenData[30] = 20;
    }

    public static final int pickTargetIndex(int excludedPad) {
        // Clearing bit excludedPad keeps the current pad out of the mask, so the next target is never
        // the pad just used.
        return randomSetBit(screenData[18] & ~(1 << excludedPad));
    }

    public static final int pickPadToAdd() {
        return randomSetBit(screenData[38] ^ 0xba);
    }

    public static final void updateState() {
        if (screenData[11] == 0 || screenData[11] == 1 || screenData[11] == 2 || screenData[11] == 5) {
            int step = screenData[11] == 0 ? 8 : 16;
            // Moves screenData[12] toward screenData[14] by a fixed step and snaps once within a step. For
            // example, going from 100 to 130 with step 8 gives 108, 116, 124, then 130.
            if (Math.abs(screenData[12] - screenData[14]) > step)
                screenData[12] += step * (screenData[12] > screenData[14] ? -1 : 1);
            else {
                screenData[12] = screenData[14];
                if (screenData[11] == 0) {
                    // 30 + 0..148 keeps the idle target within 30..178.
                    screenData[14] = 30 + (random.nextInt() & 0x7FFFFFFF) % 149;
                    screenData[15] = screenData[14] > screenData[12] ? 0 : 1;
                } else if (screenData[11] == 1) {
                    screenData[11] = 2;
                    screenData[14] = screenData[52 + screenData[25] * 7 + 3] + screenData[52 + screenData[25] * 7 + 6] * (screenData[19] > 0 ? 27 : 50) * (isSlotArmed(screenData[25]) ? -1 : 1);
                    screenData[13] = screenData[52 + screenData[25] * 7 + 4];
                    screenData[15] = screenData[14] > screenData[12] ? 0 : 1;
                } else if (screenData[11] == 2) {
                    if (screenData[19] <= 0) {
                        screenData[11] = 4;
                        sprites[41].setAnimation(4, 9, true);
                        screenData[15] = screenData[52 + screenData[25] * 7 + 3] > screenData[12] ? 0 : 1;
                        screenData[52 + screenData[25] * 7 + 0] = 4;
                        screenData[52 + screenData[25] * 7 + 4] = 134 + screenData[25] / 3 * 22 + 7;
                        screenData[52 + screenData[25] * 7 + 5] = 0;
                        setSlotState(screenData[25], 10, false);
                    } else {
                        screenData[11] = 3;
                        screenData[37] = 0;
                        sprites[41].setAnimation(4, 2, false);
                        setSlotState(screenData[25], 4, false);
                        screenData[15] = screenData[52 + screenData[25] * 7 + 3] > screenData[12] ? 0 : 1;
                    }
                } else if (screenData[11] == 5) {
                    screenData[0] = 4;
                    if (gameMode == 2)
                        finishGame(updateBestScore(2, screenData[20]));
                    else finishGame(false);
                }
            }
        } else if (screenData[11] == 3) {
            int animation = sprites[41].getAnimation(4);
            boolean animationDone = sprites[41].isAnimationDone(4);
            // Each finish of animation 2 counts one round. After the third finish of animation 3, the ball
            // and walker restart and play returns to idle.
            if (animation == 2 && animationDone) {
                screenData[37]++;
                sprites[41].setAnimation(4, 3, false);
            } else if (animation == 3 && animationDone) {
                if (screenData[37] < 3) sprites[41].setAnimation(4, 2, false);
                else {
                    resetBall();
                    resetWalker();
                    screenData[0] = 0;
                    screenData[11] = 0;
                    sprites[41].setAnimation(4, 0, true);
                }
            }
        }
    }

    public static final void moveWalker() {
        if (sprites[42].getAnimation(6) == 3) {
            screenData[33] += screenData[34] * 5;
            // The value bounces between 10 and 168 in steps of 5, and only while slot 6 shows
            // animation 3.
            if (screenData[33] >= 168) {
                screenData[33] = 168;
                screenData[34] = -1;
            } else if (screenData[33] <= 10) {
                screenData[33] = 10;
                screenData[34] = 1;
            }
        }
    }

    public static final void resetWalker() {
        sprites[42].setAnimation(6, 3, true);
        screenData[34] = -1;
        screenData[33] = 168;
    }

    public static final void clearSlots() {
        for (int i = 0; i < 6; i++) {
            // -1 in field 0 marks a slot free. The spawn and draw code test for that value.
            slotStates[i][0] = -1;
            for (int j = 3; j < 15; j++)
                slotStates[i][j] = -1;
        }
        screenData[1] = -1;
        for (int i = 0; i < 5; i++) firstCodeTaken[i] = 0;
        // The free count must match the 5 firstCodeTaken entries just cleared.
        screenData[10] = 5;
    }

    public static final void resetSlotTimers() {
        for (int i = 0; i < 3; i++) screenData[34 + i * 3 + 0] = -1;
        screenData[26] = 0;
    }

    public static final void initSlotAnimation() {
        if (screenData[26] == 0) {
            for (int k = 0; k < 3; k++) {
                // Counters of 10, 12 and 14 delay the second and third entries by 2 and 4 ticks.
                // Values above 10 mean waiting and are not drawn.
                screenData[34 + k * 3 + 0] = 10 + 2 * k;
                screenData[34 + k * 3 + 1] = 104;
                screenData[34 + k * 3 + 2] = 140;
            }
            screenData[26] = 1;
        }
    }

    public static final void updateSlotAnimation() {
        // Maps screenData[24] from 0..100 onto 67..138. For example, 100 gives 138 and 50 gives 102.
        int healthBarEndX = 67 + screenData[24] * 71 / 100;
        for (int k = 0; k < 3; k++) {
            if (screenData[34 + k * 3 + 0] <= 0) {
                // The third entry finishes last, so clearing screenData[26] here lets
                // initSlotAnimation start a new burst.
                if (k == 2) screenData[26] = 0;
            } else  if (screenData[34 + k * 3 + 0] <= 10) {
                screenData[34 + k * 3 + 2] -= 13;
                // Dividing by the ticks left makes the final step cover the remaining distance.
                // For example, at counter 1 the x lands exactly on healthBarEndX.
                screenData[34 + k * 3 + 1] += (healthBarEndX - screenData[34 + k * 3 + 1]) / screenData[34 + k * 3 + 0];
                screenData[34 + k * 3 + 0]--;
            } else screenData[34 + k * 3 + 0]--;
        }
    }

    public static final void spawnEnemies() {
        if (screenData[21] >= screenData[22]) return;
        if (--screenData[7] <= 0) {
            for (int s = 0; s < 2; s++)
                if (slotStates[0 + s][0] == -1) {
                    // A true result means the spawn limit was reached, so no other lane spawns
                    // this tick.
                    if (spawnUnit(0 + s, 1, 0, 113))
                        return;
                    // Reload to screenData[5] plus 0..screenData[6]. screenData[6] must be at least 0, or the
                    // modulus divides by zero.
                    screenData[7] = screenData[5] + ((random.nextInt() & 0x7FFFFFFF) % (screenData[6] - 0 + 1) + 0);
                    // At most one slot per lane is filled per tick.
                    break;
                }
        }
        // Short-circuit: a lane's timer does not count down until screenData[25] unlocks that lane.
        if (screenData[25] >= 3 && --screenData[8] <= 0) {
            for (int s = 0; s < 2; s++)
                if (slotStates[2 + s][0] == -1) {
                    if (spawnUnit(2 + s, -1, 208, 140))
                        return;
                    screenData[8] = screenData[5] + ((random.nextInt() & 0x7FFFFFFF) % (screenData[6] - 0 + 1) + 0);
                    break;
                }
        }
        if (screenData[25] >= 2 && --screenData[9] <= 0) {
            for (int s = 0; s < 2; s++)
                if (slotStates[4 + s][0] == -1) {
                    if (spawnUnit(4 + s, -1, 208, 163))
                        return;
                    screenData[9] = screenData[5] + ((random.nextInt() & 0x7FFFFFFF) % (screenData[6] - 0 + 1) + 0);
                    break;
                }
        }
    }

    public static final boolean spawnUnit(int slot, int direction, int x, int laneY) {
        // With no free firstCodeTaken entry, the slot is left untouched and stays free.
        if (screenData[10] <= 0) return false;
        slotStates[slot][0] = 0;
        if (laneY == 140) slotStates[slot][1] = (short) (4 + (random.nextInt() & 0x7FFFFFFF) % 2);
        else slotStates[slot][1] = (short) (0 + (random.nextInt() & 0x7FFFFFFF) % 4);
        setUnitAnimation(slot, slotStates[slot][1] * 5, true);
        if (laneY == 140) {
            // The side is taken from the parity of frameTick: even ticks start at x 0 moving
            // right, odd ticks at 208 moving left.
            slotStates[slot][4] = frameTick % 2 == 0 ? (short) 1 : (short) -1;
            slotStates[slot][5] = frameTick % 2 == 0 ? (short) 0 : (short) 208;
        } else {
            slotStates[slot][4] = (short) direction;
            slotStates[slot][5] = (short) x;
        }
        slotStates[slot][6] = (short) laneY;
        if (slotStates[slot][6] == 163 || slotStates[slot][6] == 140 && slotStates[slot][4] == 1)
            slotStates[slot][2] = 1;
        else slotStates[slot][2] = 2;
        int codeCount;
        if (laneY == 140) {
            codeCount = screenData[18] + (random.nextInt() & 0x7FFFFFFF) % (screenData[19] - screenData[18] + 1);
        } else {
            codeCount = screenData[17] + (random.nextInt() & 0x7FFFFFFF) % (screenData[16] - screenData[17] + 1);
        }
        slotStates[slot][7] = (short) (codeCount * 16);
        // pick one of the still free entries with equal chance
        int roll = (random.nextInt() & 0x7FFFFFFF) % 100 + 1;
        // screenData[10] counts the free firstCodeTaken entries. It must be above zero here, which the
        // guard at the top of spawnUnit ensures.
        int threshold = 100 / screenData[10];
        int freeSeen = 1;
        for (int p = 0; p < 5; p++) {
            if (firstCodeTaken[p] == 0) {
                // Each free entry covers 100/free of the range. Because of the integer division,
                // the last free entry is forced once reached. With 3 free entries, roll 1..33 takes
                // the first, 34..66 the second, and 67..100 the third.
                if (roll <= threshold || freeSeen == screenData[10]) {
                    screenData[10]--;
                    firstCodeTaken[p] = 1;
                    slotStates[slot][8] = (short) p;
                    sprites[44].setAnimation(18 + slot * 7, 58 + p, true);
                    break;
                } else {
                    freeSeen++;
                    threshold += 100 / screenData[10];
                }
            }
        }
        for (int k = 1; k < codeCount; k++) {
            slotStates[slot][8 + k] = (short) (0 + (random.nextInt() & 0x7FFFFFFF) % 5);
            sprites[44].setAnimation(18 + slot * 7 + k, 35 + slotStates[slot][8 + k], true);
        }
        int messageVariant;
        if (screenData[30] <= 0 && ((messageVariant = 0 + (random.nextInt() & 0x7FFFFFFF) % 5) % 2 == 0)) {
            screenData[30] = 40;

            if (laneY == 113) {
                screenData[31] = 16;
                screenData[29] = 179 + messageVariant;
            } else if (laneY == 140) {
                screenData[31] = slotStates[slot][4] == 1 ? 16 : 140;
                screenData[29] = 185 + messageVariant;
            } else {
                screenData[31] = 140;
                screenData[29] = 179 + messageVariant;
            }
        }

        screenData[21]++;
        // In mode 2, reaching the limit steps screenData[32] through 0, 3, 6, 9, restarts the count
        // and reloads the parameters, so spawning never ends there.
        if (screenData[21] == screenData[22]) {
            if (gameMode == 2) {
                if (screenData[32] == 0) screenData[32] = 3;
                else if (screenData[32] == 3) screenData[32] = 6;
                else if (screenData[32] == 6) screenData[32] = 9;
                screenData[21] = 0;
                loadLevelParams();
                return false;
            }
            return true;
        }
        return false;
    }

    public static final void updateCharacterPoses() {
        if (sprites[43].isAnimationDone(0)) {
            screenData[20] = 1;
            sprites[43].setAnimation(0, 0, true);
            sprites[43].setAnimation(2, 1, true);
        } else if (sprites[43].isAnimationDone(2)) sprites[43].setAnimation(2, 1, true);
        if (sprites[43].isAnimationDone(3)) {
            screenData[20] = 1;
            sprites[43].setAnimation(3, 9, true);
            sprites[43].setAnimation(5, 10, true);
        } else if (sprites[43].isAnimationDone(5)) sprites[43].setAnimation(5, 10, true);
        int slot0Animation = sprites[43].getAnimation(0);
        int slot3Animation = sprites[43].getAnimation(3);
        int slot2Animation = sprites[43].getAnimation(2);
        int slot5Animation = sprites[43].getAnimation(5);
        if (slot0Animation >= 5) {
            screenData[14] = -1;
            sprites[43].setAnimation(1, 18, true);
        } else {
            if (!sprites[43].isAnimationDone(1)) {
                if (sprites[43].getAnimation(1) <= 23) {
                    // screenData[1] of -1 means no selection, and the slot lookup is skipped.
                    if (screenData[1] >= 0 && slotStates[screenData[1]][2] == 1) {
                        int band = 1;
                        if (slotStates[screenData[1]][6] == 163) {
                            // bodyMidX is the unit's x minus half its width toward its heading. It is
                            // banded at 69 and 138 into band = 4, 3 or 2.
                            int bodyMidX = slotStates[screenData[1]][5] - ((slotStates[screenData[1]][4] * slotStates[screenData[1]][7]) / 2);
                            if (bodyMidX < 69) band = 4;
                            else if (bodyMidX < 138) band = 3;
                            else band = 2;
                        }
                        // The animation is reset only when band changes, so it is not restarted every
                        // frame.
                        if (screenData[14] != band) {
                            screenData[14] = band;
                            sprites[43].setAnimation(1, 19 + screenData[14], true);
                        }
                    } else {
                        if (screenData[14] != 0) {
                            screenData[14] = 0;
                            sprites[43].setAnimation(1, 19 + screenData[14], true);
                        }
                    }
                }
            } else if (slot2Animation == 1) {
                screenData[14] = 0;
                sprites[43].setAnimation(1, 19, true);
            }
        }
        if (slot3Animation >= 14) {
            screenData[15] = -1;
            sprites[43].setAnimation(4, 18, true);
        } else {
            if (!sprites[43].isAnimationDone(4)) {
                if (sprites[43].getAnimation(4) <= 38) {
                    if (screenData[1] >= 0 && slotStates[screenData[1]][2] == 2) {
                        int band = 1;
                        if (slotStates[screenData[1]][6] == 113) {
                            int bodyMidX = slotStates[screenData[1]][5] - ((slotStates[screenData[1]][4] * slotStates[screenData[1]][7]) / 2);
                            if (bodyMidX < 69) band = 4;
                            else if (bodyMidX < 138) band = 3;
                            else band = 2;
                        }
                        if (screenData[15] != band) {
                            screenData[15] = band;
                            sprites[43].setAnimation(4, 34 + screenData[15], true);
                        }
                    } else {
                        if (screenData[15] != 0) {
                            screenData[15] = 0;
                            sprites[43].setAnimation(4, 34 + screenData[15], true);
                        }
                    }
                }
            } else if (slot5Animation == 10) {
                screenData[15] = 0;
                sprites[43].setAnimation(4, 34, true);
            }
        }
    }

    // phase 0: init, 1: update, 2: draw, 3: shutdown
    public static final void runTypingGame(int phase) {
        if (phase == 0) {
            screenData = new int[43];
            if (gameMode == 2) {
                screenData[32] = 0;
                loadLevelParams();
            } else {
                // levelData[9] holds 10 bytes per level. & 0xff reads each byte as 0..255.
                screenData[4] = levelData[9][9 + 10 * levelIndex] & 0xff;
                screenData[5] = levelData[9][0 + 10 * levelIndex] & 0xff;
                // The random spread for spawn timers is a third of the base delay.
                screenData[6] = screenData[5] / 3;
                screenData[11] = levelData[9][2 + 10 * levelIndex] & 0xff;
                screenData[12] = levelData[9][1 + 10 * levelIndex] & 0xff;
                screenData[17] = levelData[9][3 + 10 * levelIndex] & 0xff;
                screenData[16] = levelData[9][4 + 10 * levelIndex] & 0xff;
                screenData[18] = levelData[9][5 + 10 * levelIndex] & 0xff;
                screenData[19] = levelData[9][6 + 10 * levelIndex] & 0xff;
                screenData[22] = levelData[9][7 + 10 * levelIndex] & 0xff;
                screenData[25] = levelData[9][8 + 10 * levelIndex] & 0xff;
            }
            screenData[0] = 0;
            sprites[43].setAnimation(0, 0, true);
            sprites[43].setAnimation(3, 9, true);
            sprites[43].setAnimation(6, 49, true);
            screenData[14] = 0;
            screenData[15] = 0;
            sprites[43].setAnimation(1, 19 + screenData[14], true);
            sprites[43].setAnimation(4, 34 + screenData[15], true);
            sprites[43].setAnimation(2, 1, true);
            sprites[43].setAnimation(5, 10, true);
            for (int i = 0; i < 3; i++) sprites[44].setAnimation(9 + i, 63, true);
            sprites[44].setAnimation(7, 57, true);
            sprites[44].setAnimation(8, 57, true);
            screenData[20] = 1;
            screenData[33] = 0;
            clearSlots();
            playSound(10, -1);
            screenData[24] = 100;
            state = 7;
        }
        if (phase == 1) {
            if (state == 9) {
                switch (screenData[0]) {
                    case 0:
                        clearSlots();
                        resetSlotTimers();
                        setPendingAttack(-1, -1);
                        screenData[21] = 0;
                        screenData[30] = 0;

                        // The three lane timers start staggered by thirds of screenData[5]. For
                        // example, 90 gives ranges 0..30, 30..60 and 60..90.
                        screenData[7] = (0 + (random.nextInt() & 0x7FFFFFFF) % (screenData[6] - 0 + 1));
                        screenData[8] = (0 + (random.nextInt() & 0x7FFFFFFF) % (screenData[6] - 0 + 1) + (screenData[5] / 3));
                        screenData[9] = (0 + (random.nextInt() & 0x7FFFFFFF) % (screenData[6] - 0 + 1) + (2 * screenData[5] / 3));

                        screenData[13] = 100;
                        screenData[24] = 100;
                        screenData[0] = 1;
                        break;
                    case 1:

                        updateSlotAnimation();

                        spawnEnemies();
                        updateTypingUnits();

                        updateCharacterPoses();
                        // screenData[24] follows screenData[13] by 1 per tick. Once equal, both drop by 1
                        // every fourth tick.
                        if (screenData[24] != screenData[13]) {
                            int dir = screenData[13] > screenData[24] ? 1 : -1;
                            screenData[24] += dir * 1;
                        } else {
                            if (frameTick % 4 == 0) {
                                screenData[13]--;
                                screenData[24]--;
                            }
                        }
                        screenData[30]--;
                        screenData[28]--;

                        break;
                    case 2:
                        if (gameMode == 2) finishGame(updateBestScore(3, screenData[33]));
                        else finishGame(screenData[21] >= screenData[22]);
                        break;
                }
            }
            updateGameState();
        }
        if (phase == 2) {
            if (state != 17 || needsRepaint) {
                canvasGraphics.setClip(0, 0, 208, 204);
                drawBackground(canvasGraphics);
                // Drawn back to front: lane 0 units, HUD layers, lane 1, lane 2, then overlays.
                for (int p = 0; p < 2; p++) {
                    if (slotStates[0 + p][0] != -1) {
                        drawUnit(canvasGraphics, 0 + p, 61, true);
                    }
                }
                sprites[43].drawAnimation(canvasGraphics, 6, 104, 140, 0, 0, 0);
                sprites[43].updateAnimation(6, animationsFrozen);
                if (sprites[43].getAnimation(0) < 5) {
                    sprites[43].drawAnimation(canvasGraphics, 3, 104, 140, 0, 0, 0);
                    sprites[43].updateAnimation(3, animationsFrozen);
                    sprites[43].drawAnimation(canvasGraphics, 4, 104, 140, 0, 0, 0);
                    sprites[43].updateAnimation(4, animationsFrozen);
                    sprites[43].drawAnimation(canvasGraphics, 5, 104, 140, 0, 0, 0);
                    sprites[43].updateAnimation(5, animationsFrozen);
                }
                if (sprites[43].getAnimation(3) < 14) {
                    sprites[43].drawAnimation(canvasGraphics, 0, 104, 140, 0, 0, 0);
                    sprites[43].updateAnimation(0, animationsFrozen);
                    sprites[43].drawAnimation(canvasGraphics, 1, 104, 140, 0, 0, 0);
                    sprites[43].updateAnimation(1, animationsFrozen);
                    sprites[43].drawAnimation(canvasGraphics, 2, 104, 140, 0, 0, 0);
                    sprites[43].updateAnimation(2, animationsFrozen);
                }

                for (int p = 2; p < 4; p++) {
                    if (slotStates[p][0] != -1) {
                        drawUnit(canvasGraphics, p, 85, slotStates[p][2] == 1);
                    }
                }
                for (int p = 4; p < 6; p++) {
                    if (slotStates[p][0] != -1) {
                        drawUnit(canvasGraphics, p, 175, false);
                    }
                }
                drawMessage(canvasGraphics);
                drawSlotSprites();
                drawHealthBar(canvasGraphics);
                drawStatus(canvasGraphics);
            }
            renderScreen(canvasGraphics);
        }
        if (phase == 3) {
            stopCurrentSound();
            // After shutdown, screenData is null until phase 0 runs again.
            screenData = null;
        }
    }


    public static final void updateTypingUnits() {
        // screenData[1] holds the unit taking keys: -1 means none, -2 means one was just released. The
        // -2 lasts until the next call, so no unit can start a sequence in the same frame another
        // one ended.
        if (screenData[1] == -2) {
            screenData[1] = -1;
        }
        int allIdle = 1;
        for (int unit = 0; unit < 6; ++unit) {
            if (slotStates[unit][0] == -1) continue;
            allIdle = 0;
            // The unit named by screenData[27] stays put while a pending attack (screenData[28] > 0) is
            // set. Phase 5 units move 30 sideways and 15 up per frame, phase 6 units never move,
            // and the rest move screenData[4] per frame in their direction.
            if (screenData[28] <= 0 || unit != screenData[27]) {
                if (slotStates[unit][0] == 5) {
                    short[] unitState = slotStates[unit];
                    unitState[5] = (short)(unitState[5] + slotStates[unit][4] * 30);
                    unitState[6] = (short)(unitState[6] - 15);
                } else if (slotStates[unit][0] != 6) {
                    short[] unitState = slotStates[unit];
                    unitState[5] = (short)(unitState[5] + slotStates[unit][4] * screenData[4]);
                }
            }
            if (sprites[44].isAnimationDone(12 + unit) && slotStates[unit][0] <= 4) {
                // When the body animation ends in phases up to 4, the unit returns to its looping
                // base frame, type * 5.
                GameScreen.setUnitAnimation(unit, slotStates[unit][1] * 5, true);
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
                if (screenData[1] != -1 || (keyPressed & codeKeyMasks[slotStates[unit][8]]) == 0) continue;
                screenData[1] = unit;
                slotStates[unit][0] = 1;
                // screenData[2] is the index of the next code to type; this press consumed the first
                // one.
                screenData[2] = 1;
                sprites[44].setAnimation(18 + unit * 7, 41 + slotStates[unit][8], false);
                // Type 2 units also start an animation on channel 2 or 5, chosen by
                // slotStates[unit][2].
                if (slotStates[screenData[1]][1] != 2) continue;
                if (slotStates[screenData[1]][2] == 1) {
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
                    if (screenData[2] > slot) {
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
                // The expected key is the codeKeyMasks mask of the code at slot screenData[2].
                if ((keyPressed & codeKeyMasks[slotStates[unit][8 + screenData[2]]]) != 0) {
                    if (slotStates[unit][1] == 5 || slotStates[unit][1] == 4) {
                        GameScreen.setUnitAnimation(unit, slotStates[unit][1] * 5, true);
                    }
                    sprites[44].setAnimation(18 + unit * 7 + screenData[2], 41 + slotStates[unit][8 + screenData[2]], false);
                    screenData[2] = screenData[2] + 1;
                    if (slotStates[screenData[1]][1] == 2) {
                        if (slotStates[screenData[1]][2] == 1) {
                            sprites[43].setAnimation(2, 4, false);
                        } else {
                            sprites[43].setAnimation(5, 13, false);
                        }
                    }
                    // A sequence ends after 7 codes or at the first -1 code. With codes 3, 1, -1
                    // it completes on the second correct key.
                    if (screenData[2] != 7 && slotStates[unit][8 + screenData[2]] >= 0) continue;
                    screenData[13] = GameScreen.screenData[13] + GameScreen.screenData[11];
                    // removeUnit runs last because it reads slotStates[unit][8] as a firstCodeTaken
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
                sprites[44].setAnimation(18 + unit * 7 + screenData[2], 51 + slotStates[unit][8 + screenData[2]], false);
                GameScreen.playUnitAction(unit, false);
                slotStates[unit][0] = 3;
                continue;
            }
            if (slotStates[unit][0] == 3) {
                // Waits on the animation of the slot that failed, which is why screenData[2] is reset
                // only afterwards.
                if (!sprites[44].isAnimationDone(18 + unit * 7 + screenData[2])) continue;
                GameScreen.removeUnit(unit);
                screenData[2] = 0;
                screenData[1] = -2;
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
                // A phase 5 unit is freed only once screenData[28] has gone negative.
                if (!GameScreen.hasUnitEscaped(unit, false) || screenData[28] >= 0) continue;
                slotStates[unit][0] = -1;
                continue;
            }
            if (slotStates[unit][0] != 6 || !sprites[44].isAnimationDone(12 + unit)) continue;
            slotStates[unit][0] = -1;
        }
        // screenData[13] is clamped to 100 only while screenData[24] is still positive.
        if (screenData[24] <= 0) {
            screenData[0] = 2;
        } else if (screenData[13] > 100) {
            screenData[13] = 100;
        }
        // Outside game mode 2 the round ends once every slot is empty and screenData[21] has reached
        // screenData[22].
        if (gameMode != 2 && allIdle != 0 && screenData[21] >= screenData[22]) {
            screenData[0] = 2;
        }
    }

    /**
     * Expects slotStates[unit][8] to still hold a code, since it indexes firstCodeTaken. Afterwards
     * all 7 code slots read -1, screenData[10] counts the removal, and an active unit is marked
     * released (-2).
     */
    public static final void removeUnit(int unit) {
        GameScreen.firstCodeTaken[slotStates[unit][8]] = 0;
        for (int slot = 8; slot < 15; ++slot) {
            slotStates[unit][slot] = -1;
        }
        screenData[10] = screenData[10] + 1;
        if (screenData[1] == unit) {
            screenData[1] = -2;
        }
    }

    /**
     * With testHead true the head position (index 5) is tested; otherwise the tail is tested, which
     * is head minus direction times length. Example: head 220, direction 1, length 40 gives tail
     * 180, so only the head has passed 208.
     */
    public static final boolean hasUnitEscaped(int unit, boolean testHead) {
        boolean escaped = false;
        int position = slotStates[unit][5];
        if (!testHead) {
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
        sprites[36].drawFrame(graphics, 6, screenData[3], 0, 0, 0, 0);
        // The 402-pixel strip scrolls left. A second copy fills the gap once the first ends before
        // the right edge at 208. Example: offset -300 draws the copy at 102.
        if (screenData[3] + 402 < 208) {
            sprites[36].drawFrame(graphics, 6, screenData[3] + 402, 0, 0, 0, 0);
        }
        if (screenData[20] > 0 && GameScreen.state != 17 && !animationsFrozen) {
            screenData[3] = screenData[3] - 2;
            // Wraps only after the strip is fully off screen, so the offset stays between -402 and
            // 0 after each step.
            if (screenData[3] + 402 < 0) {
                screenData[3] = screenData[3] + 402;
            }
        }
    }

    public static final void drawStatus(Graphics graphics) {
        String scoreText;
        if (GameScreen.gameMode == 2) {
            scoreText = new StringBuffer().append("").append(GameScreen.screenData[33]).append("~").append(0).append(" / ~").append(2).append("").append(bestScores[3]).toString();
            sprites[1].setPalette(1);
            sprites[1].drawString(graphics, scoreText, 104, 207, 33);
            sprites[1].measureString(scoreText);
            // measureString sets Sprite.lastStringWidth, which places the icon 10 pixels left of
            // the centred text.
            sprites[44].drawAnimation(graphics, 8, 104 - (Sprite.lastStringWidth >> 1) - 10, 197, 0, 0, 0);
            sprites[44].updateAnimation(8, GameScreen.animationsFrozen);
        } else {
            sprites[43].drawFrame(graphics, 125, 40, 202, 0, 0, 0);
            // Example: screenData[21] of 5 with screenData[22] of 10 places the marker at 40 + 67 = 107.
            int seekX = 40 + screenData[21] * 135 / screenData[22];
            sprites[43].drawFrame(graphics, 126, seekX, 202, 0, 0, 0);
        }
    }

    public static final void drawHealthBar(Graphics graphics) {
        graphics.setColor(16711680);
        graphics.fillRect(67, 6, 71, 3);
        // Below 20 the bar alternates colour on every other frameTick.
        if (screenData[24] < 20 && frameTick % 2 == 0) {
            graphics.setColor(16757760);
        } else {
            graphics.setColor(16773120);
        }
        // Fill width maps 0..100 onto 0..71 pixels; 50 gives 35.
        graphics.fillRect(67, 6, screenData[24] * 71 / 100, 3);
        sprites[44].drawFrame(graphics, 32, 67, 6, 0, 0, 0);
        sprites[44].drawAnimation(graphics, 7, 67 + screenData[24] * 71 / 100, 6, 0, 0, 0);
        sprites[44].updateAnimation(7, GameScreen.animationsFrozen);
    }

    public static final void drawMessage(Graphics graphics) {
        if (screenData[30] > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(screenData[31], 18, 48, 21);
            sprites[44].drawFrame(graphics, 120, screenData[31], 18, 0, 0, 0);
            sprites[2].drawText(graphics, GameScreen.strings[screenData[29]], screenData[31] + 24, 18, 48, -1, -1, 17, 0, true);
        }
    }

    public static final void drawUnit(Graphics graphics, int unit, int codeY, boolean mirrored) {
        // The body is drawn at its midpoint, half the length behind the head. Code slots follow
        // every 16 pixels behind the head.
        sprites[44].drawAnimation(graphics, 12 + unit, slotStates[unit][5] - slotStates[unit][4] * slotStates[unit][7] / 2, slotStates[unit][6], mirrored ? 1 : 0, 0, 0);
        sprites[44].updateAnimation(12 + unit, animationsFrozen);
        for (int slot = 0; slot < 7; ++slot) {
            if (slotStates[unit][8 + slot] < 0) continue;
            sprites[44].drawAnimation(graphics, 18 + unit * 7 + slot, slotStates[unit][5] - slotStates[unit][4] * slot * 16, codeY, 0, 0, 0);
            sprites[44].updateAnimation(18 + unit * 7 + slot, animationsFrozen);
        }
    }

    public static final int getReactionAnimation(int unit, boolean hit) {
        short unitType;
        switch (unitType = slotStates[unit][1]) {
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                if (hit) {
                    return 2;
                }
                return 3;
            }
            case 4: 
            case 5: {
                if (hit) {
                    return 3;
                }
                return 2;
            }
        }
        return -1;
    }

    public static final void setUnitAnimation(int unit, int animation, boolean loop) {
        slotStates[unit][3] = (short)animation;
        sprites[44].setAnimation(12 + unit, animation, loop);
    }

    public static final boolean setCharacterAnimation(int unit, int variant, boolean loop) {
        if (slotStates[unit][2] == 1) {
            sprites[43].setAnimation(0, 0 + variant, loop);
            if (variant >= 5) {
                // A variant of 5 or more zeroes screenData[20], which stops the background scroll in
                // drawBackground.
                screenData[20] = 0;
                sprites[43].setAnimation(2, 18, true);
            }
        } else {
            sprites[43].setAnimation(3, 9 + variant, loop);
            if (variant >= 5) {
                screenData[20] = 0;
                sprites[43].setAnimation(5, 18, true);
            }
        }
        return true;
    }

    public static final void playUnitAction(int unit, boolean hit) {
        if (hit) {
            // screenData[33] counts hits; drawStatus shows it in mode 2.
            screenData[33] = screenData[33] + 1;
            int reactionAnimation = GameScreen.getReactionAnimation(unit, true);
            // Frames come in blocks of 5 per unit type: base + 0 idle, + 1 hit, + 2 miss.
            GameScreen.setUnitAnimation(unit, slotStates[unit][1] * 5 + 1, true);
            if (slotStates[unit][2] == 1) {
                sprites[43].setAnimation(1, 24 + screenData[14], false);
                sprites[43].setAnimation(2, 0 + reactionAnimation, false);
            } else {
                sprites[43].setAnimation(4, 39 + screenData[15], false);
                sprites[43].setAnimation(5, 9 + reactionAnimation, false);
            }
        } else {
            // Misses subtract screenData[12] from screenData[13]; completed sequences add screenData[11] in
            // updateTypingUnits.
            screenData[13] = screenData[13] - screenData[12];
            int reactionAnimation = GameScreen.getReactionAnimation(unit, false);
            int missAnimation = GameScreen.slotStates[unit][1] * 5 + 2;
            GameScreen.setUnitAnimation(unit, missAnimation, slotStates[unit][1] == 5 || slotStates[unit][1] == 4);
            if (GameScreen.slotStates[unit][2] == 1) {
                sprites[43].setAnimation(1, 29 + GameScreen.screenData[14], false);
                sprites[43].setAnimation(2, 0 + reactionAnimation, false);
            } else {
                sprites[43].setAnimation(4, 44 + GameScreen.screenData[15], false);
                sprites[43].setAnimation(5, 9 + reactionAnimation, false);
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
                    setUnitAnimation(unit, 28, true);
                    setCharacterAnimation(unit, 5, false);
                    short[] unitState = slotStates[unit];
                    unitState[4] = (short)(unitState[4] * -1);
                    // Holds this unit still until screenData[28] is changed.
                    GameScreen.setPendingAttack(unit, 5);
                } else {
                    // Any other phase becomes a one-shot phase 6 animation, which updateTypingUnits
                    // frees when it ends.
                    slotStates[unit][0] = 6;
                    slotStates[unit][5] = (short)(104 + slotStates[unit][4] * slotStates[unit][7] / 2);
                    GameScreen.setUnitAnimation(unit, 29, false);
                    GameScreen.setCharacterAnimation(unit, 6, false);
                }
                return true;
            }
        } else if (unitType == 4 && GameScreen.isUnitAtTarget(unit)) {
            if (slotStates[unit][0] == 2) {
                slotStates[unit][0] = 5;
                slotStates[unit][5] = (short)(104 - slotStates[unit][4] * slotStates[unit][7] / 2);
                GameScreen.setUnitAnimation(unit, 23, true);
                GameScreen.setCharacterAnimation(unit, 5, false);
                short[] unitState = slotStates[unit];
                unitState[4] = (short)(unitState[4] * -1);
                GameScreen.setPendingAttack(unit, 5);
            } else {
                slotStates[unit][0] = 6;
                slotStates[unit][5] = (short)(104 + slotStates[unit][4] * slotStates[unit][7] / 2);
                GameScreen.setUnitAnimation(unit, 24, false);
                GameScreen.setCharacterAnimation(unit, 7, false);
            }
            return true;
        }
        return false;
    }

    public static final boolean isUnitAtTarget(int unit) {
        if (slotStates[unit][6] != 140) {
            return false;
        }
        int frame = sprites[44].getFrame(12 + unit);
        // The two frameBoxes[4 * frame] terms cancel, leaving half of frameBoxes[4 * frame + 2].
        int halfWidth = (GameScreen.sprites[44].frameBoxes[4 * frame + 2] + GameScreen.sprites[44].frameBoxes[4 * frame + 0] - GameScreen.sprites[44].frameBoxes[4 * frame + 0]) / 2;
        // The limits 83 and 125 lie symmetric about the centre 104. The body centre, plus or minus
        // half the frame width, is checked against them.
        if (slotStates[unit][4] == 1 && slotStates[unit][5] - slotStates[unit][7] / 2 + halfWidth > 83 || slotStates[unit][4] == -1 && slotStates[unit][5] + slotStates[unit][7] / 2 - halfWidth < 125) {
            return true;
        }
        return false;
    }

    public static final void setPendingAttack(int attacker, int holdTicks) {
        GameScreen.screenData[27] = attacker;
        GameScreen.screenData[28] = holdTicks;
    }

    /**
     * Each level takes 10 consecutive bytes of levelData[9], selected by screenData[32]; & 255 reads
     * them as 0..255.
     */
    public static final void loadLevelParams() {
        GameScreen.screenData[4] = levelData[9][9 + 10 * screenData[32]] & 255;
        GameScreen.screenData[5] = levelData[9][0 + 10 * screenData[32]] & 255;
        GameScreen.screenData[6] = GameScreen.screenData[5] / 3;
        GameScreen.screenData[11] = levelData[9][2 + 10 * screenData[32]] & 255;
        GameScreen.screenData[12] = levelData[9][1 + 10 * screenData[32]] & 255;
        GameScreen.screenData[17] = levelData[9][3 + 10 * screenData[32]] & 255;
        GameScreen.screenData[16] = levelData[9][4 + 10 * screenData[32]] & 255;
        GameScreen.screenData[18] = levelData[9][5 + 10 * screenData[32]] & 255;
        GameScreen.screenData[19] = levelData[9][6 + 10 * screenData[32]] & 255;
        // screenData[22] divides the progress bar position in drawStatus, so this byte must not be
        // zero.
        GameScreen.screenData[22] = levelData[9][7 + 10 * screenData[32]] & 255;
        GameScreen.screenData[25] = levelData[9][8 + 10 * screenData[32]] & 255;
    }

    /**
     * Phase 0 sets up, 1 updates, 2 draws and 3 cleans up; the other screen handlers follow the
     * same scheme.
     */
    public static final void updateLoadingScreen(int phase) {
        String title;
        String subtitle;
        if (phase == 0) {
            GameScreen.setSoftKeyIcons(-1, -1);
            frameCounter = 0;
            loadCursor = 0;
            // screenData is dropped before loading; updateMainMenu allocates its own.
            GameScreen.screenData = null;
            System.gc();
        }
        if (phase == 1) {
            if (loadUntilDone) {
                if (GameScreen.loadStep()) {
                    GameScreen.loadPlayers();
                    GameScreen.requestPopScreen();
                }
                drawn = false;
            } else if (frameCounter < 30) {
                boolean loaded = GameScreen.loadStep();
                if (loadingStage == 0 && loaded) {
                    frameCounter = 30;
                } else {
                    ++frameCounter;
                }
            } else {
                GameScreen.loadPlayers();
                GameScreen.requestPopScreen();
            }
        }
        if (phase == 2) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            if (drawn && loadingStage != 0) {
                title = null;
                subtitle = null;
                if (loadingUsesSubStage) {
                    if (GameScreen.gameMode == 0) {
                        title = GameScreen.strings[6];
                        subtitle = GameScreen.strings[79 + GameScreen.selectedGame];
                    } else if (GameScreen.gameMode == 1) {
                        title = GameScreen.strings[8];
                        subtitle = GameScreen.strings[79 + selectedGame];
                    } else {
                        title = GameScreen.strings[9];
                        subtitle = GameScreen.strings[79 + GameScreen.selectedGame];
                    }
                } else {
                    title = GameScreen.strings[71];
                    subtitle = GameScreen.strings[72];
                }
                if (sprites[1] != null) {
                    sprites[1].setPalette(2);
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
                    GameScreen.sprites[1].setPalette(1);
                    GameScreen.sprites[1].drawString(canvasGraphics, subtitle, 104, 122, 3);
                    // frameCounter 16 gives 204, 28 gives 12, and 29 or 30 leave nothing to cover.
                    fillWidth = -20 + 16 * (30 - frameCounter);
                    GameScreen.canvasGraphics.setColor(0);
                    if (fillWidth > 0) {
                        canvasGraphics.fillRect(0, 107, fillWidth, 30);
                    }
                }
                if (sprites[1] != null) {
                    sprites[1].setPalette(0);
                }
                if (loadingUsesSubStage) {
                    sprites[2].drawText(canvasGraphics, strings[97 + GameScreen.selectedGame], 104, 166, 198, -1, -1, 3, 0, true);
                }
            }
            drawn = true;
        }
        if (phase == 3) {
            System.gc();
            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
        }
    }

    public static final void updateSplashScreen(int phase) {
        if (phase == 0) {
            screenOpenedTime = System.currentTimeMillis();
            sprites[45].setAnimation(0, 0, false);
        }
        if (phase == 1) {
            if (sprites[45].isAnimationDone(0)) {
                loadingStage = 1;
                loadingUsesSubStage = false;
                loadingSubStage = levelIndex;
                GameScreen.pushScreen(0);
                GameScreen.pushScreen(4);
                GameScreen.pushScreen(55);
                GameScreen.pushScreen(3);
                GameScreen.pushScreen(2);
                GameScreen.requestPopScreen();
            }
        }
        if (phase == 2) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            sprites[45].drawAnimation(canvasGraphics, 0, 104, 102, 0, 0, 0);
            sprites[45].updateAnimation(0, animationsFrozen);
        }
        if (phase == 3) {
            loadTexts();
            initSaveData();
            loadProgress();
            Loader.release();
        }
    }

    public static final void updateIntroTextScreen(int phase) {
        if (phase == 0) {
            GameScreen.initScroll(strings[70], 208, 184, 0, scrollFontSprite);
            GameScreen.setSoftKeyIcons(-1, 3);
        }
        if (phase == 1 && ((keyPressed & 8192) != 0 || GameScreen.scrollBy(2))) {
            GameScreen.requestPopScreen();
            // Cleared so the next screen does not see the key that closed this one.
            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
        }
        if (phase == 2) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            // Clip to the scroll area, then restore the full screen for the markers.
            canvasGraphics.setClip(0, 10, 208, 184);
            GameScreen.drawScroll(canvasGraphics, 104, 10, scrollFontSprite);
            canvasGraphics.setClip(0, 0, 208, 204);
            GameScreen.drawSoftKeyIcons(canvasGraphics, false);
        }
        if (phase == 3) {
            GameScreen.runGc();
        }
    }

    public static final void updateWaitScreen(int phase) {
        if (phase == 0) {
            screenOpenedTime = System.currentTimeMillis();
            // Raised here and lowered in phase 3; the two changes must stay paired.
            GameScreen.sprites[2].lineSpacing = GameScreen.sprites[2].lineSpacing + 1;
            setSoftKeyIcons(-1, -1);
        }
        if (phase == 1) {
            if (System.currentTimeMillis() - screenOpenedTime > 2000L) {
                GameScreen.requestPopScreen();
            }
            // Input is dropped every frame, so keys neither skip this two-second screen nor carry
            // past it.
            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
        }
        if (phase == 2) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            sprites[5].drawFrame(canvasGraphics, 0, 104, 70, 0, 0, 0);
            sprites[2].drawText(canvasGraphics, GameScreen.strings[43], 104, 148, 188, -1, -1, 3, 0, true);
        }
        if (phase == 3) {
            GameScreen.sprites[2].lineSpacing = GameScreen.sprites[2].lineSpacing - 1;
        }
    }

    public static final void updateMainMenu(int phase) {
        if (phase == 0) {
            // Here screenData holds the menu layout: [0] is 0 while sliding in and 1 when ready; [1]
            // and [2] are x positions.
            screenData = new int[3];
            GameScreen.initMenu(3, 1, 0);
            GameScreen.addMenuItem(GameScreen.strings[6], 59, true);
            if (GameScreen.anyBonusGameUnlocked() || cheatMode) {
                GameScreen.addMenuItem(GameScreen.strings[9], 72, true);
            }
            if (GameScreen.anyFirstGameCleared() || cheatMode) {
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
            if (titleShowing) {
                screenData[0] = 0;
                screenData[1] = 64;
                screenData[2] = 0;
            } else {
                screenData[0] = 1;
                screenData[1] = 104;
                screenData[2] = 132;
            }
            GameScreen.playSound(0, -1);
            GameScreen.sprites[7].setAnimation(2, 4, true);
            GameScreen.setSoftKeyIcons(titleShowing ? -1 : 0, -1);
            GameScreen.needsRepaint = true;
        }
        if (phase == 1) {
            if (titleShowing) {
                if ((keyPressed & -1) != 0) {
                    titleShowing = false;
                }
            } else if (screenData[0] == 0) {
                screenData[1] = screenData[1] + 5;
                screenData[2] = screenData[2] + 16;
                // Starting at 64 in steps of 5, [1] lands on 104 after 8 frames, while [2] moves
                // 128 pixels.
                if (screenData[1] >= 104) {
                    screenData[1] = 104;
                    screenData[0] = 1;
                    GameScreen.setSoftKeyIcons(0, -1);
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
                    if (GameScreen.menuActions[selectedIndex] == 59) {
                        gameMode = 0;
                    } else if (GameScreen.menuActions[selectedIndex] == 71) {
                        gameMode = 1;
                        // After 71 is chosen once, this entry pushes 62 instead.
                        menuActions[selectedIndex] = 62;
                    } else if (GameScreen.menuActions[selectedIndex] == 72) {
                        gameMode = 2;
                    }
                    GameScreen.pushScreen(GameScreen.menuActions[selectedIndex]);
                    GameScreen.requestPopScreen();
                }
            }
            // Input is cleared on every update so each press is handled once.
            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
            GameScreen.needsRepaint = true;
        }
        if (phase == 2 && GameScreen.needsRepaint) {
            GameScreen.drawBackdropBands(canvasGraphics);
            sprites[7].drawFrame(canvasGraphics, 0, 104, 15, 0, 0, 0);
            sprites[7].drawFrame(canvasGraphics, 1, screenData[1], 90, 0, 0, 0);
            if (soundEnabled) {
                sprites[9].drawFrame(canvasGraphics, 3, 0, 0, 0, 0, 0);
                sprites[7].drawAnimation(canvasGraphics, 2, 20, 5, 0, 0, 0);
                sprites[7].updateAnimation(2, animationsFrozen);
                sprites[2].drawText(canvasGraphics, GameScreen.strings[69], 104, 5, 208, -1, -1, 3, 0, true);
            }
            if (titleShowing || screenData[0] == 0) {
                sprites[6].drawFrame(canvasGraphics, 0, screenData[2], 0, 0, 0, 0);
            }
            if (titleShowing) {
                sprites[6].drawFrame(canvasGraphics, 1, 104, 200, 0, 0, 0);
            }
            if (titleShowing && frameTick % 10 < 5) {
                sprites[1].drawText(canvasGraphics, GameScreen.strings[44], 104, 153, 208, -1, -1, 3, 0, true);
            }
            if (screenData[0] == 1) {
                GameScreen.drawMenuList(canvasGraphics, GameScreen.sprites[1], 104, 157, 22);
            }
            if (GameScreen.cheatMode) {
                sprites[1].drawString(canvasGraphics, "CHEAT MODE", 5, 47, 20);
            }
            GameScreen.drawSoftKeyIcons(canvasGraphics, true);
        }
        if (phase == 3) {
            GameScreen.screenData = null;
            GameScreen.clearMenu();
        }
    }



    /**
     * Level map. screenData holds the curtain height in [0] (0 to 100), a tick countdown in [1] and
     * the running action in [2]. Pending actions are a stack in [4..], with its size in [3].
     */
    public static final void runMapScreen(int phase)
    {
        if(phase == 0)
        {
            // Ten ints leave room for six stacked actions; buildMapActions pushes at most five.
            screenData = new int[10];
            selectedGame = 0;
            // descriptionScrollY is the y of the scrolling description text. 194 is the bottom of its
            // panel, so the text starts just out of view and rises.
            descriptionScrollY = 194;

            sprites[10].setAnimation(0, 1, true);
            updateSlotCursor(selectedGame);
            updateSlotSelection(selectedGame);
            buildMapActions();
            advanceMapAction();
            
            playSound(1, -1);
            needsRepaint = true;
        }

        if(phase == 1)
        {
            switch(screenData[2])
            {
            case 4:
                // This runs before the main switch. When cheatMode is set, the 0x800 key marks the
                // selected cell and the tier intro as seen on the same tick as any navigation.
                if(cheatMode && (keyPressed & 0x800) != 0)
                {
                    markCell(currentTier, selectedGame, 5);
                    tierNoticeSeen[currentTier] = 1;
                }
                break;
            }

            switch(screenData[2])
            {
            // Intro step: it waits until some slot rated -1 has its animation report isAnimationDone,
            // then moves on to the next action.
            case 0: 
                boolean ready = false;
                for(int slot = 0; slot < 7; slot++)
                    if(levelRatings[currentTier * 7 + slot] == -1 && sprites[12].isAnimationDone(2 + slot))
                        ready = true;

                if(ready)
                    advanceMapAction();
                break;

            case 1: 
                // Notices 1 to 3 stay up for 40 ticks, the count set by advanceMapAction, because
                // screenData[1] drops by one each tick below.
                if(screenData[1] <= 0)
                {
                    advanceMapAction();
                    tierNoticeSeen[currentTier] = 1;
                    saveProgress();
                }
                break;

            case 2: 
                if(screenData[1] <= 0)
                {
                    advanceMapAction();
                    firstClearNoticePending = 0;
                    saveProgress();
                }
                break;

            case 3: 
                if(screenData[1] <= 0)
                {
                    advanceMapAction();
                    acknowledgeUnlocks();
                    saveProgress();
                }
                break;

            case 5: 
                // The curtain opens 20 per tick, so from 0 it reaches 100 in five ticks.
                // advanceMapAction then pops the notice that was waiting behind it.
                screenData[0] += 20;
                if(screenData[0] >= 100)
                {
                    screenData[0] = 100;
                    advanceMapAction();
                }
                break;

            case 4: 
                int direction = -1;

                if((keyPressed & 0x4004) != 0)
                    direction = 2;
                else
                if((keyPressed & 0x20100) != 0)
                    direction = 3;

                // This chain is separate from the up/down test, so a left or right press overrides
                // up or down. Fire and back are read only when neither left nor right is pressed.
                if((keyPressed & 0x8010) != 0)
                    direction = 4;
                else
                if((keyPressed & 0x10040) != 0)
                    direction = 5;
                else
                if((keyPressed & 0x41020) != 0)
                {
                    if(gameMode == 0)
                    {
                        // A rating of -2 blocks entry. A rating of -1 is set to 0 and saved on
                        // first entry, which ends its appear animation on later visits.
                        if(levelRatings[currentTier * 7 + selectedGame] != -2)
                        {
                            playSound(7, 0);
                            startLevel(selectedGame + 5, currentTier);
                            if(levelRatings[currentTier * 7 + selectedGame] == -1)
                            {
                                levelRatings[currentTier * 7 + selectedGame] = 0;
                                saveProgress();
                            }
                        }
                    } else
                    if(gameMode == 1)
                    {
                        // Mode 1 offers a slot once any of the three tiers (7 slots each) rates it
                        // 1 or higher.
                        if(levelRatings[0 + selectedGame] >= 1 || levelRatings[7 + selectedGame] >= 1 || levelRatings[14 + selectedGame] >= 1 || cheatMode)
                        {
                            playSound(7, 0);
                            pushScreen(60);
                            requestPopScreen();
                        }
                    } else
                    if(gameMode == 2)
                        if(bonusLevelStates[mapSlotToIndex(selectedGame)] != 0 || cheatMode && (selectedGame == 1 || selectedGame == 3 || selectedGame == 5 || selectedGame == 6))
                        {
                            playSound(7, 0);
                            startLevel(selectedGame + 5, (byte)9);
                        }
                } else
                if((keyPressed & 0x2000) != 0)
                {
                    stopCurrentSound();
                    saveProgress();
                    // Saves before leaving, so ratings and flags changed on this screen persist.
                    pushScreen(gameMode == 0 ? 59 : 2);
                    requestPopScreen();
                }

                if(direction >= 0)
                {
                    // neighbouring slot in the chosen direction, stored one-based
                    int target = levelData[2][selectedGame * 6 + direction] - 1;
                    // A neighbour equal to the slot itself means there is no move that way. The
                    // cursor, text position and selection change only on a real move.
                    if(target != selectedGame)
                    {
                        updateSlotCursor(target);
                        descriptionScrollY = 194;
                        selectedGame = target;
                        updateSlotSelection(selectedGame);
                    }
                }
                break;
            }

            // This counts down on every tick whatever the action, so it can go below zero while
            // browsing. Only the notice states read it.
            screenData[1]--;
            needsRepaint = true;

            // Clears all input so that a press acts on one tick only.
            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
        }

        if(phase == 2 && needsRepaint)
        {
            // The screen is 208x204: the map fills the top 194 rows and a 10-row black bar sits
            // below it.
            canvasGraphics.setClip(0, 0, 208, 204);
            canvasGraphics.setColor(8437819);
            canvasGraphics.fillRect(0, 0, 208, 194);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 194, 208, 10);
            canvasGraphics.setClip(0, 0, 208, 194);
            sprites[10].drawFrame(canvasGraphics, 0, 0, 0, 0, 0, 0);
            canvasGraphics.setClip(0, 0, 208, 204);
            canvasGraphics.setColor(16052850);
            // Starts at y -8, so only its lower 8 rows show, as a strip along the top edge.
            canvasGraphics.fillRect(0, -8, 208, 16);
            sprites[4].drawFrame(canvasGraphics, 3, 104, 0, 0, 0, 0);
            sprites[1].setPalette(0);
            // Anchor 3 is HCENTER | VCENTER, so the name is centred on (104, 8); 104 is half the
            // 208-pixel width.
            sprites[1].drawString(canvasGraphics, strings[79 + selectedGame], 104, 8, 3);

            canvasGraphics.setClip(0, 0, 208, 204);

            for(int slot = 0; slot < 7; slot++)
            {
                // This is the same availability test as in updateSlotCursor and the fire handler;
                // change them together.
                if(gameMode == 0 && levelRatings[currentTier * 7 + slot] != -2 || gameMode == 1 && (levelRatings[0 + slot] >= 1 || levelRatings[7 + slot] >= 1 || levelRatings[14 + slot] >= 1) || gameMode == 2 && bonusLevelStates[mapSlotToIndex(slot)] != 0)
                    sprites[12].drawFrame(canvasGraphics, 0 + slot, 0, 0, 0, 0, 0);
                
                // Cleared slots other than the selected one get a marker frame; the selected one
                // shows its stars instead.
                if(gameMode == 0 && slot != selectedGame && levelRatings[currentTier * 7 + slot] >= 1)
                    sprites[12].drawFrame(canvasGraphics, 33 + slot, 0, 0, 0, 0, 0);

                if(gameMode == 0 && levelRatings[currentTier * 7 + slot] == -1)
                {
                    // Map coordinates are signed bytes. & 0xFF reads them as 0 to 255, so a stored
                    // -48 gives x 208.
                    sprites[12].drawAnimation(canvasGraphics, 2 + slot, levelData[2][slot * 6 + 0] & 0xFF, levelData[2][slot * 6 + 1] & 0xFF, 0, 0, 0);
                    sprites[12].updateAnimation(2 + slot, animationsFrozen);
                }
            }

            sprites[11].drawFrame(canvasGraphics, 1, 104, 194, 0, 0, 0);
            sprites[12].drawAnimation(canvasGraphics, 1, levelData[2][selectedGame * 6 + 0] & 0xFF, levelData[2][selectedGame * 6 + 1] & 0xFF, 0, 0, 0);
            sprites[12].updateAnimation(1, animationsFrozen);

            if(gameMode == 0 && levelRatings[currentTier * 7 + selectedGame] != -2)
            {
                // Centres the stars, 8 px apart, on the slot. Rating 3 at x 100 starts at 100 - 12
                // = 88, giving 88, 96 and 104.
                int firstStarX = (levelData[2][selectedGame * 6 + 0] & 0xFF) - levelRatings[currentTier * 7 + selectedGame] * 8 / 2;
                for(int star = 0; star < levelRatings[currentTier * 7 + selectedGame]; star++)
                    sprites[12].drawFrame(canvasGraphics, 29, firstStarX + star * 8, levelData[2][selectedGame * 6 + 1] & 0xFF, 0, 0, 0);
            }

            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(57, 165, 151, 29);
            canvasGraphics.setClip(57, 169, 151, 25);
            // The text is clipped to rows 169 to 194 and moves up one pixel per paint.
            sprites[2].drawText(canvasGraphics, strings[89 + selectedGame], 132, descriptionScrollY, 151, -1, -1, 17, 0, true);

            descriptionScrollY--;

            // This call gets null for Graphics and is used only for its return value, added to y
            // as a height. Once the text's bottom is above the panel top at 165, it restarts from
            // 194.
            if(descriptionScrollY + sprites[2].drawText(null, strings[89 + selectedGame], 0, 0, 151, -1, -1, 20, 1, true) < 165)
                descriptionScrollY = 194;

            canvasGraphics.setClip(0, 0, 208, 204);
            sprites[1].setPalette(1);

            // Action 5 opens the curtain without text. Actions 1, 2 and 3 show notices from
            // strings 172, 76 and 77.
            if(screenData[2] == 5)
                drawNoticeCurtain(canvasGraphics, -1, false);
            else
            if(screenData[2] == 1)
                drawNoticeCurtain(canvasGraphics, 172, true);
            else
            if(screenData[2] == 2)
                drawNoticeCurtain(canvasGraphics, 76, true);
            else
            if(screenData[2] == 3)
                drawNoticeCurtain(canvasGraphics, 77, true);
            
            sprites[1].setPalette(0);

            drawSoftKeyIcons(canvasGraphics, true);
        }

        if(phase == 3)
        {
            screenData = null;
            clearMenu();
        }
    }

    public static final void updateSlotCursor(int slot)
    {
        if(gameMode == 0 && levelRatings[currentTier * 7 + slot] != -2 || gameMode == 1 && (levelRatings[0 + slot] >= 1 || levelRatings[7 + slot] >= 1 || levelRatings[14 + slot] >= 1) || gameMode == 2 && bonusLevelStates[mapSlotToIndex(slot)] != 0)
            sprites[12].setAnimation(1, 2, true);
        else
            sprites[12].setAnimation(1, 3, true);
    }

    /**
     * Actions run in reverse push order: 0 (intro) first, then 1, 2 and 3 as their conditions
     * allow, and 4, the interactive map, last. This also resets the curtain to closed.
     */
    public static final void buildMapActions()
    {
        screenData[0] = 0;
        screenData[3] = 0;
        pushMapAction(4);

        if(anyBonusGameNew())
            pushMapAction(3);
        if(firstClearNoticePending == 1)
            pushMapAction(2);
        if(gameMode == 0 && tierNoticeSeen[currentTier] == 0)
        {
            pushMapAction(1);
            pushMapAction(0);
        }
    }

    // actions are kept as a stack in screenData[4..], with its size in screenData[3]
    public static final void pushMapAction(int action)
    {
        screenData[4 + screenData[3]++] = action;
    }

    /**
     * Starts the next action and rearms the 40-tick countdown. Notices 1 to 3 are held behind
     * action 5 until the curtain reaches 100; the stack is popped only after that.
     */
    public static final void advanceMapAction()
    {
        screenData[1] = 40;
        // Peeks at the top without popping, so the notice stays queued while the curtain opens.
        int topAction = screenData[4 + screenData[3] - 1];
        if(screenData[0] < 100 && (topAction == 1 || topAction == 2 || topAction == 3))
            screenData[2] = 5;
        else
        {
            screenData[2] = screenData[4 + --screenData[3]];
            // Once tier 1 is completed, reaching the map pushes screen 53, then 52 or 2 depending on
            // Loader.calledFromGame, and stops the sound.
            if(screenData[2] == 4 && storyEndPending)
            {
                pushScreen(53);
                if(Loader.calledFromGame)
                    pushScreen(52);
                else
                    pushScreen(2);
                requestPopScreen();
                stopCurrentSound();
            }
        }
        // Slots rated -1 play animation 4 once during the intro and loop animation 5 otherwise.
        for(int slot = 0; slot < 7; slot++)
            if(levelRatings[currentTier * 7 + slot] == -1)
            {
                if(screenData[2] == 0)
                    sprites[12].setAnimation(2 + slot, 4, false);
                else
                    sprites[12].setAnimation(2 + slot, 5, true);
            }

if(screenData[2] == 4)
            updateSlotSelection(selectedGame);
        else
            setSoftKeyIcons(-1, -1);
    }

    public static final void drawNoticeCurtain(Graphics graphics, int textIndex, boolean showText)
    {
        // Shift binds looser than minus, so y is (204 - h) / 2 and the band stays centred. h = 100
        // gives rows 52 to 151.
        graphics.setClip(0, 204 - screenData[0] >> 1, 208, screenData[0]);
        // Fills the band with strips of frame 3, 15 px apart. The inner loop runs once, for column
        // 0.
        for(int row = 0; row < screenData[0]; row += 15)
            for(int column = 0; column < 1; column++)
            {
                sprites[9].drawFrame(graphics, 3, column * 225, (204 - screenData[0] >> 1) + row, 0, 0, 0);
            }
        
        graphics.setClip(0, 0, 208, 204);
        if(showText)
        {
            sprites[1].drawText(graphics, strings[74], 104, 52, 208, -1, -1, 3, 0, true);
            sprites[2].drawText(graphics, strings[textIndex], 104, 102, 208, -1, -1, 3, 0, true);
        }
    }

    public static final void updateSlotSelection(int slot)
    {
        if(gameMode == 0 && levelRatings[currentTier * 7 + slot] == -2 || gameMode == 1 && levelRatings[0 + slot] < 1 && levelRatings[7 + slot] < 1 && levelRatings[14 + slot] < 1 || gameMode == 2 && bonusLevelStates[slot] == 0)
            setSoftKeyIcons(-1, 1);
        else
            setSoftKeyIcons(0, 1);
    }

    /**
     * Bonus menu of four items. The item kind is 1 for state 0, 2 for states 1 and 2, and 0
     * otherwise.
     */
    public static final void runBonusMenuScreen(int phase)
    {
        Sprite sprite = sprites[1];
        if(phase == 0)
        {
            initMenu(-1, 1, 0);
            for(int item = 0; item < 4; item++)
            {
                int kind = 0;
                if(bonusLevelStates[item] == 0)
                    kind = 1;
                else
                if(bonusLevelStates[item] == 1 || bonusLevelStates[item] == 2)
                    kind = 2;
                addMenuItemWithKind(strings[79 + recordSlots[item]], item, kind);
            }
            updateSlotSelection(selectedIndex);
            needsRepaint = true;
        }

        if(phase == 1)
        {
            if((keyPressed & 0x20100) != 0)
            {
                moveSelectionDown();
                updateSlotSelection(selectedIndex);
            } else
            if((keyPressed & 0x4004) != 0)
            {
                moveSelectionUp();
                updateSlotSelection(selectedIndex);
            } else
            if((keyPressed & 0x41020) != 0)
            {
                if(bonusLevelStates[selectedIndex] != 0 || cheatMode)
                {
                    if(bonusLevelStates[selectedIndex] == 1 || bonusLevelStates[selectedIndex] == 2)
                    {
                        // Entering a state 1 or 2 item sets it to 3 and saves it, so it shows as
                        // kind 0 the next time the menu is built.
                        bonusLevelStates[selectedIndex] = 3;
                        saveProgress();
                    }
                    stopCurrentSound();
                    playSound(7, 0);
                    selectedGame = recordSlots[selectedIndex];
                    startLevel(recordSlots[selectedIndex] + 5, (byte)9);
                }
            } else
            if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();
            }

            needsRepaint = true;

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
        }

        if(phase == 2 && needsRepaint)
        {
            sprite.setPalette(0);
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[9]);

            sprites[12].drawFrame(canvasGraphics, 7 + recordSlots[selectedIndex], 50, 80, 0, 0, 0);

            sprite.drawString(canvasGraphics, "~1" + strings[7], 120, 74, 3);
            // Items 2 and 3 show the score without the " M" suffix. "~" + 0 concatenates to "~0".
            sprite.drawString(canvasGraphics, "~2" + bestScores[selectedIndex] + "~" + 0 + (selectedIndex == 3 || selectedIndex == 2 ? "" : " M"), 120, 88, 3);

            drawMenuList(canvasGraphics, sprite, 104, 140, 20);

            drawSoftKeyIcons(canvasGraphics, true);
        }

        if(phase == 3)
            clearMenu();
    }

    /**
     * Only map slots 1, 3, 5 and 6 have bonus entries, stored at 0 to 3. Any other slot gives -1,
     * which is not a valid index.
     */
    public static final int mapSlotToIndex(int slot)
    {
        if(slot == 1)
            return 0;
        if(slot == 3)
            return 1;
        if(slot == 5)
            return 2;
        if(slot == 6)
            return 3;
        return -1;
    }

    public static final void runMoreGamesScreen(int phase)
    {
        if(phase == 0)
        {
            Loader.open(strings[45], -1);
            // moreGamesVisited is set and saved only the first time this screen opens.
            if(moreGamesVisited == 0)
            {
                moreGamesVisited = 1;
                saveProgress();
            }
        }

        if(phase == 1)
        {
            // Turns the pressed key into a code for Loader.handleKey, or 0 when none matches. A
            // true result leaves the screen.
            int loaderKey = 0;
            if((keyPressed & 0x4004) != 0) 
                loaderKey = 21;
            else
            if((keyPressed & 0x20100) != 0)
                loaderKey = 32;
            else
            if((keyPressed & 0x8010) != 0)
                loaderKey = 23;
            else
            if((keyPressed & 0x10040) != 0)
                loaderKey = 24;
            else
            if((keyPressed & 0x2000) != 0)
                loaderKey = 26;
            else
            if((keyPressed & 0x41020) != 0)
                loaderKey = 25;
            else if((keyPressed & 0x400) != 0)
                loaderKey = 11;
            
            if(Loader.handleKey(loaderKey))
            {
                pushScreen(2);
                requestPopScreen();
            }

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
        }

        if(phase == 2)
            Loader.paint(canvasGraphics);
    }

    public static final void runMessageScreen(int phase)
    {
        if(phase == 0)
        {
            setSoftKeyIcons(0, -1);
            needsRepaint = true;
        }

        if(phase == 1)
        {
            if((keyPressed & 0x41020) != 0)
            {
                // Clearing storyEndPending stops advanceMapAction from redirecting on later visits to
                // the map.
                if(storyEndPending)
                    storyEndPending = false;
                requestPopScreen();
            }

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
        }

        if(phase == 2 && needsRepaint)
        {
            drawBackdropBands(canvasGraphics);
            sprites[1].drawText(canvasGraphics, strings[191], 104, 102, 200, -1, -1, 3, 0, true);
            drawSoftKeyIcons(canvasGraphics, true);
        }
    }

    public static final void runCreditsScreen(int phase)
    {
        if(phase == 0)
        {
            String creditsText = "~1" + strings[71] + "|" + "~" + 1 + strings[72] + "~" + 0 + strings[73];
            int versionPos;
            // Swaps the five-character "X.X.X" placeholder for the MIDlet-Version property. The
            // test is > 0, but creditsText starts with "~1", so a placeholder is never at 0.
            if((versionPos = creditsText.indexOf("X.X.X")) > 0)
            {
                String version = GloftFABA.instance.getAppProperty("MIDlet-Version");
                creditsText = creditsText.substring(0, versionPos) + version + creditsText.substring(versionPos + 5, creditsText.length());
            }

            initScroll(creditsText, 208, 184, 0, scrollFontSprite);
            setSoftKeyIcons(-1, 1);
        }

        if(phase == 1)
        {
            int step = 0;
            // Up and down use keyHeld, so holding them scrolls 10 per tick; with no key the text
            // drifts 1 per tick. Input is cleared only when leaving.
            if((keyHeld & 0x4004) != 0) 
                step = -10;
            else
            if((keyHeld & 0x20100) != 0)
                step = 10;
            else
            if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();

                keysPressedMask = 0;
                keysHeldMask = 0;
                keyPressed = 0;
                keyHeld = 0;
            } else
                step = 1;
            scrollBy(step);
        }

        if(phase == 2)
        {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);

            // The clip keeps the scrolling text between y 10 and 194.
            canvasGraphics.setClip(0, 10, 208, 184);
            drawScroll(canvasGraphics, 104, 10, scrollFontSprite);
            canvasGraphics.setClip(0, 0, 208, 204);

            drawSoftKeyIcons(canvasGraphics, false);
        }

        if(phase == 3)
            runGc();
    }

    public static final void runSoundQuestionScreen(int phase)
    {
        if(phase == 0)
        {
            initMenu(-1, 1, 0);
            addMenuItem(strings[32], 0, true);
            addMenuItem(strings[33], 1, true);

            // Preselects the second item.
            selectedIndex = 1;
            setSoftKeyIcons(0, -1);
            needsRepaint = true;
        }

        if(phase == 1)
        {
            if((keyPressed & 0x20100) != 0)
                moveSelectionDown();
            else if((keyPressed & 0x4004) != 0)
                moveSelectionUp();
            else if((keyPressed & 0x41020) != 0)
                switch(menuActions[selectedIndex])
                {
                case 0:
                    soundEnabled = true;
                    requestPopScreen();
                    break;
                case 1:
                    soundEnabled = false;
                    requestPopScreen();
                    break;
                }

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
            needsRepaint = true;
        }

        if(phase == 2 && needsRepaint)
        {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            sprites[1].drawString(canvasGraphics, strings[38], 104, 66, 17);
            drawMenuList(canvasGraphics, sprites[1], 104, 121, 20);
            drawSoftKeyIcons(canvasGraphics, true);
        }

        if(phase == 3)
            clearMenu();
    }

    public static final void runExitConfirmScreen(int phase)
    {
        if(phase == 0)
        {
            initMenu(-1, 1, 0);
            addMenuItem(strings[32], 0, true);
            addMenuItem(strings[33], 1, true);

            selectedIndex = 1;
            setSoftKeyIcons(0, 1);
            needsRepaint = true;
        }

        if(phase == 1)
        {
            if((keyPressed & 0x20100) != 0)
                moveSelectionDown();
            else if((keyPressed & 0x4004) != 0)
                moveSelectionUp();
            else if((keyPressed & 0x41020) != 0)
                switch(menuActions[selectedIndex])
                {
                case 0:
                    // Flips bit 0 of flags and returns early, skipping the input reset and repaint
                    // request below.
                    flags ^= 1;
                    selectedIndex = 0;
                    return;
                case 1:
                    pushScreen(2);
                    requestPopScreen();
                    break;
                }
            else if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();
            }

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
            needsRepaint = true;
        }

        if(phase == 2 && needsRepaint)
        {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[15]);

            sprites[1].setPalette(0);
            sprites[1].drawText(canvasGraphics, strings[37], 104, 70, 200, -1, -1, 17, 0, true);

            drawMenuList(canvasGraphics, sprites[1], 104, 130, 20);
            drawSoftKeyIcons(canvasGraphics, true);
        }

        if(phase == 3)
            clearMenu();
    }

    public static final void runOptionsScreen(int phase)
    {
        if(phase == 0)
        {
            initMenu(-1, 1, 0);
            addMenuItem(soundEnabled == true ? strings[25] : strings[26], 0, true);
            addMenuItem(strings[18], 2, true);

            setSoftKeyIcons(0, 1);
            needsRepaint = true;
        }

        if(phase == 1)
        {
            if((keyPressed & 0x20100) != 0)
                moveSelectionDown();
            else if((keyPressed & 0x4004) != 0)
                moveSelectionUp();
            else if((keyPressed & 0x41020) != 0)
                switch(menuActions[selectedIndex])
                {
                case 0:
                    soundEnabled = !soundEnabled;

                    playSound(7, 0);

                    // Updates the label in place, so the menu need not be rebuilt.
                    menuLabels[selectedIndex] = soundEnabled == true ? strings[25] : strings[26];
                    break;
                case 2:
                    pushScreen(63);
                    requestPopScreen();
                    break;
                }
            else if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();
            }

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
            needsRepaint = true;
        }

        if(phase == 2 && needsRepaint)
        {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[11]);
            drawMenuList(canvasGraphics, sprites[1], 104, 110, 20);
            drawSoftKeyIcons(canvasGraphics, true);
        }

        if(phase == 3)
            clearMenu();
    }

    /**
     * Records screen. screenData[0] is the page: 0 to 2 are tiers, and 3 is the records list,
     * offered only when anyBonusGameUnlocked. screenData[1] is the first row shown.
     */
    public static final void runRecordsScreen(int phase)
    {
        if(phase == 0)
        {
            screenData = new int[11];

            sprites[8].setAnimation(0, 1, true);
            sprites[8].setAnimation(1, 2, true);
            sprites[8].setAnimation(2, 3, true);
            sprites[8].setAnimation(3, 4, true);

            screenData[0] = 0;

            setSoftKeyIcons(-1, 1);
            needsRepaint = true;
        }

        if(phase == 1)
        {
            if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();
            } else if((keyPressed & 0x8010) != 0)
            {
                screenData[1] = 0;
                screenData[0]--;

                // Left wraps from page 0 to the last available page: 3 with the flag, 2 without.
                if(screenData[0] < 0)
                    if(anyBonusGameUnlocked())
                        screenData[0] = 3;
                    else
                        screenData[0] = 2;
                needsRepaint = true;
            } else if((keyPressed & 0x10040) != 0)
            {
                screenData[1] = 0;
                screenData[0]++;

                // Right skips page 3 when no flag is set, and wraps past 3 to 0.
                if(screenData[0] == 3 && !anyBonusGameUnlocked())
                        screenData[0] = 0;

                if(screenData[0] > 3)
                    screenData[0] = 0;
                needsRepaint = true;
            } else if((keyPressed & 0x4004) != 0)
            {
                screenData[1]--;
                if(screenData[1] < 0)
                    screenData[1] = 0;
                needsRepaint = true;
            } else if((keyPressed & 0x20100) != 0)
            {
                screenData[1]++;
                // Three rows show at once, so the first row tops out at the count minus 3: 4 - 3 =
                // 1 on the records page, 7 - 3 = 4 on tier pages.
                if(screenData[0] == 3)
                {
                    if(screenData[1] > 1)
                        screenData[1] = 1;
                } else if(screenData[1] > 4)
                    screenData[1] = 4;
                needsRepaint = true;
            }

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
        }

        // Not gated on needsRepaint, so the arrow animations keep moving.
        if(phase == 2)
        {
            sprites[1].setPalette(0);

            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[10]);

            boolean showDownArrow = true;
            if(screenData[0] == 3)
            {
                drawScreenHeader(canvasGraphics, strings[9]);
                for(int row = 0; row < 4 - screenData[1] && row < 3; row++)
                {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(canvasGraphics, strings[79 + recordSlots[row + screenData[1]]], 104, 100 + row * 35, 3);
                    sprites[1].setPalette(2);
                    sprites[1].drawString(canvasGraphics, "" + bestScores[row + screenData[1]], 104, 100 + row * 35 + 16, 3);
                }
                // The down arrow hides once the last entry is on screen.
                if(screenData[1] + 3 >= 4)
                    showDownArrow = false;
            } else
            {
                drawScreenHeader(canvasGraphics, strings[39 + screenData[0]]);
                for(int row = 0; row < 7 - screenData[1] && row < 3; row++)
                {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(canvasGraphics, strings[79 + row + screenData[1]], 104, 100 + row * 35, 3);

                    // Stars are centred on x 104, so rating 2 starts at 96. A negative rating
                    // draws none.
                    int starX = 104 - levelRatings[screenData[0] * 7 + (row + screenData[1])] * 8 / 2;
                    for(int star = 0; star < levelRatings[screenData[0] * 7 + (row + screenData[1])]; star++)
                        sprites[12].drawFrame(canvasGraphics, 30, starX + star * 8, 100 + row * 35 + 16, 0, 0, 0);
                }
                if(screenData[1] + 3 >= 7)
                    showDownArrow = false;
            }

            if(screenData[1] > 0)
            {
                sprites[8].drawAnimation(canvasGraphics, 0, 104, 90, 0, 0, 0);
                sprites[8].updateAnimation(0, animationsFrozen);
            }

            if(showDownArrow)
            {
                sprites[8].drawAnimation(canvasGraphics, 1, 104, 194, 0, 0, 0);
                sprites[8].updateAnimation(1, animationsFrozen);
            }

            drawSoftKeyIcons(canvasGraphics, true);
        }

        if(phase == 3)
        {
            sprites[1].setPalette(0);
            screenData = null;
        }
    }

    /**
     * Draws the title centred at y 70 between two animated arrows at x 20 and 188, each 84 px from
     * the centre at 104.
     */
    public static final void drawScreenHeader(Graphics graphics, String title)
    {
        sprites[1].setPalette(1);
        sprites[1].drawString(graphics, title, 104, 70, 3);
        sprites[8].drawAnimation(graphics, 2, 20, 70, 0, 0, 0);
        sprites[8].updateAnimation(2, animationsFrozen);
        sprites[8].drawAnimation(graphics, 3, 188, 70, 0, 0, 0);
        sprites[8].updateAnimation(3, animationsFrozen);
    }


    public static final void runTierSelectScreen(int mode) {
        if (mode == 0) {
            initMenu(6, 1, 0);
            addMenuItem(strings[39], 0, true);
            addMenuItem(strings[40], 1, true);
            int thirdItemKind = 0;
            // The third entry's kind follows completedFlag: 0 gives 1, 1 gives 2, any other value
            // 0.
            if (completedFlag == 0) {
                thirdItemKind = 1;
            } else if (completedFlag == 1) {
                thirdItemKind = 2;
            }
            addMenuItemWithKind(strings[41], 2, thirdItemKind);
            setSoftKeyIcons(0, 1);
            needsRepaint = true;
        }

        if (mode == 1) {
            if ((keyPressed & 0x20100) != 0) {
                moveSelectionDown();
                updateTierSelection(selectedIndex);
            } else if ((keyPressed & 0x4004) != 0) {
                moveSelectionUp();
                updateTierSelection(selectedIndex);
            } else if ((keyPressed & 0x41020) != 0) {
                // The third entry cannot be confirmed while completedFlag is 0. Confirming it at 1
                // moves completedFlag to 2; the chosen row is kept in currentTier for screen 62.
                if (completedFlag != 0 || selectedIndex != 2) {
                    currentTier = (byte) selectedIndex;
                    if (currentTier == 2 && completedFlag == 1)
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
            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
            needsRepaint = true;
        }

        if (mode == 2 && needsRepaint) {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[16]);
            drawMenuList(canvasGraphics, sprites[1], 104, 124, 20);
            drawSoftKeyIcons(canvasGraphics, true);
        }

        if (mode == 3) {
            clearMenu();
            screenData = null;
        }

    }

    /**
     * Passes -1 to setSoftKeyIcons only while the cursor rests on the third entry with completedFlag
     * 0, the case in which confirming is ignored.
     */
    public static final void updateTierSelection(int choice) {
        if (2 == choice && completedFlag == 0)
            setSoftKeyIcons(-1, 1);
        else
            setSoftKeyIcons(0, 1);
    }

    public static final void runLevelSelectScreen(int mode) {
        if (mode == 0) {
            initMenu(6, 1, 0);
            // Nine rows, strings[42] followed by 1-9; the confirmed row index goes to startLevel
            // together with selectedGame + 5.
            for (int row = 0; row < 9; row++)
                addMenuItem(new StringBuffer().append(strings[42]).append(" ").append(row + 1).toString(), row, true);
            setSoftKeyIcons(0, 1);
            needsRepaint = true;
        }

        if (mode == 1) {
            if ((keyPressed & 0x20100) != 0) {
                moveSelectionDown();

            } else if ((keyPressed & 0x4004) != 0) {
                moveSelectionUp();

            } else if ((keyPressed & 0x41020) != 0) {
                startLevel(selectedGame + 5, (byte) selectedIndex);

            } else if ((keyPressed & 0x2000) != 0) {
                pushScreen(62);
                requestPopScreen();
            }

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
            needsRepaint = true;
        }

        if (mode == 2 && needsRepaint) {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[79 + selectedGame]);
            drawMenuList(canvasGraphics, sprites[1], 104, 124, 20);
            drawSoftKeyIcons(canvasGraphics, true);
        }

        if (mode == 3) {
            runGc();
            clearMenu();
            screenData = null;
        }

    }

    public static final void runConfirmScreen(int mode) {
        if (mode == 0) {
            // screenData[0] is 0 while asking and 1 once progress has been reset; the draw pass reads
            // it, so it must exist before mode 2.
            screenData = new int[1];
            initMenu(-1, 1, 0);
            addMenuItem(strings[32], 0, true);
            addMenuItem(strings[33], 1, true);
            // The cursor starts on row 1.
            selectedIndex = 1;
            setSoftKeyIcons(0, 1);
            needsRepaint = true;
        }

        if (mode == 1) {
            if (screenData[0] == 0) {
                if ((keyPressed & 0x20100) != 0) {
                    moveSelectionDown();

                } else if ((keyPressed & 0x4004) != 0) {
                    moveSelectionUp();

                } else if ((keyPressed & 0x41020) != 0) {
                    // menuActions gives the id of the selected row: 0 resets progress and shows
                    // strings[20], after which only confirm leaves; 1 leaves for screen 57.
                    switch (menuActions[selectedIndex]) {
                        case 0:
                            resetProgress();
                            screenData[0] = 1;
                            setSoftKeyIcons(0, -1);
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

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
            needsRepaint = true;
        }

        if (mode == 2 && needsRepaint) {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[17]);
            if (screenData[0] == 0) {
                sprites[1].setPalette(0);
                sprites[1].drawText(canvasGraphics, strings[19], 104, 70, 200, -1, -1, 17, 0, true);
                drawMenuList(canvasGraphics, sprites[1], 104, 150, 20);
            } else {
                sprites[1].setPalette(0);
                sprites[1].drawText(canvasGraphics, strings[20], 104, 102, 200, -1, -1, 17, 0, true);
            }
            drawSoftKeyIcons(canvasGraphics, true);
        }

        if (mode == 3)
            clearMenu();

    }

    public static final void runHelpScreen(int mode) {
        if (mode == 0) {
            screenData = new int[1];
            selectedIndex = 0;
            sprites[8].setAnimation(0, 3, true);
            sprites[8].setAnimation(1, 4, true);
            setSoftKeyIcons(-1, 1);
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

            keysPressedMask = 0;
            keysHeldMask = 0;
            keyPressed = 0;
            keyHeld = 0;
        }

        // Drawn every frame regardless of needsRepaint, since the side animations advance here.
        // The page index picks frame 7 + index and strings 79 + index and 97 + index.
        if (mode == 2) {
            sprites[1].setPalette(0);
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[13]);
            sprites[12].drawFrame(canvasGraphics, 7 + selectedIndex, 104, 96, 0, 0, 0);
            sprites[1].drawString(canvasGraphics, new StringBuffer().append("^1").append(strings[79 + selectedIndex]).toString(), 104, 128, 3);
            sprites[8].drawAnimation(canvasGraphics, 0, 20, 94, 0, 0, 0);
            sprites[8].updateAnimation(0, animationsFrozen);
            sprites[8].drawAnimation(canvasGraphics, 1, 188, 94, 0, 0, 0);
            sprites[8].updateAnimation(1, animationsFrozen);
            sprites[2].setPalette(0);
            sprites[2].drawText(canvasGraphics, strings[97 + selectedIndex], 104, 168, 198, -1, -1, 3, 0, true);
            drawSoftKeyIcons(canvasGraphics, true);
        }

        if (mode == 3)
            screenData = null;
    }

    public static final void runBetweenGamesScreen(int mode) {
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

                // Slots below seriesLives start at home with the off-screen x as target, so one can
                // slide out when a slot is lost.
                if (slot < seriesLives || (seriesLives == 5 && roundWon)) {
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
            state = 0;

            if (seriesStarting) {
                playSound(6, 0);
                sceneCountdown = 3000;
                lastTickTime = System.currentTimeMillis();
                // Masking off the sign bit keeps the remainder non-negative, so the result is
                // always 0, 1 or 2.
                setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
            } else {
                setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, false, true);
            }
            // A stateAfterWipe of 12 starts the round in state 12 and resets stateAfterWipe to 0, since
            // state is still 0 here.
            if (stateAfterWipe == 12) {
                stateAfterWipe = state;
                state = 12;
            }
            setSoftKeyIcons(2, -1);
        }

        if (mode == 1) {

switch (state) {
                case 0:
                    int waitOver = 0;
                    if (seriesStarting) {
                        // Subtracts the time since lastTickTime on every frame; dropping below 0 ends
                        // the opening wait.
                        sceneCountdown -= (int) (System.currentTimeMillis() - lastTickTime);

                        if (sceneCountdown < 0)
                            waitOver = 1;
                    } else if (sprites[16].isAnimationDone(6)) {
                        waitOver = 1;
                    }

                    // roundWon leads to state 1, roundLost to state 2, which also calls
                    // playSound(-1, 0); with neither set, state 3 starts the next round.
                    if (waitOver != 0) {
                        if (roundWon) {
                            setSlotStates(3, 1, false, true);
                            state = 1;
                        } else if (roundLost) {
                            setSlotStates(4, 2, false, true);
                            state = 2;
                            playSound(-1, 0);
                        } else {

                            if (!seriesStarting)
                                setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                            sceneCountdown = 1000;
                            state = 3;
                        }
                        seriesStarting = false;
                    }

                    break;
                case 1:
                case 2:
                    if (sprites[16].isAnimationDone(6)) {
                        setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                        // State 1 plays sound 2 or 4 at random, state 2 sound 3 or 5.
                        playSound((state == 1 ? (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 2 : 4 : (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 3 : 5), 0);

                        animFrame = 0;
                        state = 13;

                        if (roundWon) {
                            if (isFinalLevel()) {
                                currentMessage = 58;
                            } else {
                                currentMessage = 49 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                            }
                        } else if (roundLost) {
                            if (seriesLives == 1) {
                                currentMessage = 59;
                            } else {
                                currentMessage = 52 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                            }
                        }
                    }

                    break;
                case 3:
                    animFrame = 0;
                    state = 4;
                    break;
                case 4:
                    // Post-increment: the wait lasts 33 frames before state 5.
                    if (animFrame++ >= 32) {
                        sceneCountdown = 800;
                        state = 5;
                        sprites[0].setAnimation(5, 5, true);
                    }
                    break;
                case 5:
                    sceneCountdown -= (int) (System.currentTimeMillis() - lastTickTime);

                    if (sceneCountdown < 0) {
                        wipeStep = 0;
                        state = 6;
                    }
                    break;
                case 13:

                    // Waits 41 frames, or 81 on the final level, before acting on the result.
                    if (animFrame++ >= (isFinalLevel() ? 80 : 40)) {
                        if (isFinalLevel()) {
                            // Screen 0 is pushed before 62, so it runs next and 62 after it.
                            loadingStage = 1;
                            loadingUsesSubStage = false;
                            loadingSubStage = levelIndex;
                            pushScreen(0);
                            pushScreen(62);
                            requestPopScreen();
                            break;
                        }

                        if (roundWon) {
                            // At seriesLives 5 all slots are filled, so a further success advances
                            // levelIndex instead.
                            if (seriesLives < 5) {
                                seriesLives++;
                                // After the increment, slot seriesLives - 1 is the one sliding in, the
                                // same index state 14 moves. On a loss the decremented seriesLives is
                                // the leaving slot, as state 15 expects.
                                sprites[17].setAnimation(7 + seriesLives - 1, 3, true);
                                state = 14;
                            } else {
                                levelIndex++;
                                sceneCountdown = 1000;
                                state = 3;
                            }
                        } else {
                            seriesLives--;
                            sprites[17].setAnimation(7 + seriesLives, 3, true);
                            state = 15;
                        }
                    }
                    break;
                case 14:
                case 15:
                    int slot = state == 14 ? seriesLives - 1 : seriesLives;
                    if (animPositions[slot * 3 + 0] != animPositions[slot * 3 + 2]) {
                        // Moves 6 px per frame; the 210 px offset is a multiple of 6 (35 frames),
                        // so the slot lands exactly on its target and the != test ends the slide.
                        animPositions[slot * 3 + 0] += (animPositions[slot * 3 + 0] > animPositions[slot * 3 + 2] ? -1 : 1) * 6;
                        break;
                    }
                    // Losing the last slot opens the retry prompt (state 16); input is cleared so
                    // the press that ended the round cannot answer it.
                    if (state == 15 && seriesLives == 0) {
                        state = 16;
                        animationsFrozen = true;
                        initMenu(-1, 1, 0);
                        addMenuItem(strings[32], 0, true);
                        addMenuItem(strings[33], 1, true);
                        setSoftKeyIcons(0, -1);
                        keysPressedMask = 0;
                        keysHeldMask = 0;
                        keyPressed = 0;
                        keyHeld = 0;
                        break;
                    }

                    if (roundWon && (gameMode == 0 || gameMode == 1)) {
                        // gameMode 0 advances levelIndex by 3, gameMode 1 by 1, any other mode not
                        // at all.
                        levelIndex += gameMode == 0 ? 3 : 1;
                    }

                    setSlotStates(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                    sceneCountdown = 1000;
                    state = 3;
                    break;
                case 16:
                    if ((keyPressed & 0x20100) != 0) {
                        moveSelectionDown();
                    } else if ((keyPressed & 0x4004) != 0) {
                        moveSelectionUp();
                    } else if ((keyPressed & 0x41020) != 0) {
                        // Row id 0 retries through startLevel: gameMode 0 replays currentTier, other
                        // modes levelIndex. Row id 1 pushes screen 0 and then 2.
                        switch (menuActions[selectedIndex]) {
                            case 0:
                                if (gameMode == 0) {
                                    startLevel(gameType, currentTier);
                                    break;
                                }
                                startLevel(gameType, levelIndex);
                                break;
                            case 1:
                                loadingStage = 1;
                                loadingUsesSubStage = false;
                                loadingSubStage = levelIndex;
                                pushScreen(0);
                                pushScreen(2);
                                requestPopScreen();
                                break;
                        }
                        animationsFrozen = false;
                    }

                    keysPressedMask = 0;
                    keysHeldMask = 0;
                    keyPressed = 0;
                    keyHeld = 0;
            }

            System.currentTimeMillis();
            updateGameState();
        }

        if (mode == 2) {
            // In state 17 the scene is repainted only when needsRepaint is set; renderScreen still
            // runs every frame.
            if (state != 17 || needsRepaint) {
                Graphics g = canvasGraphics;
                g.setColor(0x0D0438);
                g.fillRect(0, 0, 208, 204);
                g.setColor(0xFF78B0);
                // The lower band covers 127 px from y 77, down to the buffer bottom at 204.
                g.fillRect(0, 77, 208, 127);
                sprites[0].drawAnimation(g, 0, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(0, animationsFrozen);
                sprites[0].drawAnimation(g, 1, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(1, animationsFrozen);
                sprites[0].drawAnimation(g, 2, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(2, animationsFrozen);
                sprites[0].drawAnimation(g, 4, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(4, animationsFrozen);
				
                for (int slot = 0; slot < 5; slot++) {
                    // Mirror flag 1 while a slot moves right, so it faces the way it travels.
                    sprites[17].drawAnimation(g, 7 + slot, animPositions[slot * 3 + 0], animPositions[slot * 3 + 1], animPositions[slot * 3 + 0] < animPositions[slot * 3 + 2] ? 1 : 0, 0, 0);
                    sprites[17].updateAnimation(7 + slot, animationsFrozen);
                }

                sprites[16].drawAnimation(g, 6, 104, 154, 0, 0, 0);
                sprites[16].updateAnimation(6, animationsFrozen);
                g.setColor(0);
                // The black strip covers y 174-203 over the slots and sprites[16]; layer 3 of
                // sprites[0] is drawn after it and stays on top.
                g.fillRect(0, 174, 208, 30);
                sprites[0].drawAnimation(g, 3, 104, 102, 0, 0, 0);
                sprites[0].updateAnimation(3, animationsFrozen);
            }
            renderScreen(canvasGraphics);
        }

        if (mode == 3) {
            // Cleared on exit so the next round does not start with the previous result.
            roundWon = false;
            roundLost = false;
        }
    }

    /**
     * The first argument selects the animation of layer 6 in sprites[16]; the second goes to all
     * five slot layers 7-11 of sprites[17].
     */
    public static final void setSlotStates(int characterAnimation, int livesAnimation, boolean loopCharacter, boolean loopLives) {
        sprites[16].setAnimation(6, characterAnimation, loopCharacter);
        for (int index = 0; index < 5; index++)
            sprites[17].setAnimation(7 + index, livesAnimation, loopLives);
    }

    /**
     * Dispatches on the type at the head of the queue; -1 or any type not listed runs nothing.
     */
    public static final void runCurrentScreen(int mode) {
        if (screenQueue[screenQueueHead] == 6) {
            runTrackGame(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 5) {
            runRhythmGame(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 7) {
            runMazeGame(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 8) {
            runRunnerGame(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 9) {
            runBreakoutGame(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 10) {
            runPadsGame(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 11) {
            runTypingGame(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 0) {
            updateLoadingScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 1) {
            updateSplashScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 2) {
            updateMainMenu(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 3) {
            updateIntroTextScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 4) {
            updateWaitScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 62) {
            runMapScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 72) {
            runBonusMenuScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 52) {
            runMoreGamesScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 53) {
            runMessageScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 54) {
            runCreditsScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 55) {
            runSoundQuestionScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 56) {
            runExitConfirmScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 57) {
            runOptionsScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 58) {
            runRecordsScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 59) {
            runTierSelectScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 60) {
            runLevelSelectScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 50) {
            runHelpScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 51) {
            runBetweenGamesScreen(mode);
            return;
        }
        if (screenQueue[screenQueueHead] == 63) {
            runConfirmScreen(mode);
            return;
        }
    }

    /**
     * Guarded by pausedByHide, so repeated hide events pause only once. The playing sound is kept
     * in pausedSound before it is stopped so resumeGame can restart it, and input is cleared so
     * keys held when hidden do not act on return.
     */
    public static final void pauseGame() {
        if (pausedByHide)
            return;
        pausedByHide = true;
        if (state != 17) {
            lastFrameTime = System.currentTimeMillis();
        }
        flags |= 2;
        pausedSound = currentPlayer;
        stopCurrentSound();
        keysPressedMask = 0;
        keysHeldMask = 0;
        keyPressed = 0;
        keyHeld = 0;
    }

    /**
     * On gameplay types 5-11 and 51 with leftSoftKeyIcon or rightSoftKeyIcon at 2, the game switches to
     * state 17 and keeps the interrupted state in stateBeforePause. Types 55, 56 and 63 reopen with
     * the cursor on row 1.
     */
    public static final void resumeGame() {
        if (!pausedByHide)
            return;
        pausedByHide = false;
        flags &= ~2;
        redrawPending = true;
        needsRepaint = true;
        if (screenQueue[screenQueueHead] >= 5 && screenQueue[screenQueueHead] <= 11 || screenQueue[screenQueueHead] == 51) {
            if (leftSoftKeyIcon == 2 || rightSoftKeyIcon == 2) {
                setSoftKeyIcons(0, 1);
                musicTrack = pausedSound;
                setSoftKeyIcons(0, 1);
                rebuildPauseMenu = true;
                needsRepaint = true;
                framesPerSecond = 10;
                stateBeforePause = state;
                state = 17;
                animationsFrozen = true;
                rebuildPauseMenu = true;
            } else if (state == 17) {
                if (quitConfirmOpen || exitConfirmOpen || restartConfirmOpen) {
                    selectedIndex = 1;
                }
            } else if (state == 16 || state == 11) {
                selectedIndex = 0;
            }
        } else if (screenQueue[screenQueueHead] == 55 || screenQueue[screenQueueHead] == 56 || screenQueue[screenQueueHead] == 63) {
            selectedIndex = 1;
        }
        // Only sounds 0 and 1 are restarted, after an 800 ms pause, with loop count -1, and never
        // on screen type 0. pausedSound returns to -1 either way.
        if (pausedSound == 0 || pausedSound == 1) {
            try {
                Thread.sleep(800L);
            } catch (Exception ex) {
            }
            if (screenQueue[screenQueueHead] != 0) {
                playSound(pausedSound, -1);
            }
        }
        pausedSound = -1;
        keysPressedMask = 0;
        keysHeldMask = 0;
        keyPressed = 0;
        keyHeld = 0;
    }

    // Appends a screen to the 8-entry circular screen queue.
    public static final boolean pushScreen(int screen) {
        // The queue holds at most seven screens: one of the eight entries always stays unused so a
        // full queue differs from the state screenQueueHead == screenQueueTail. A push into a full
        // queue is dropped and returns false.
        if ((screenQueueTail + 1 & 7) == screenQueueHead)
            return false;
        screenQueue[screenQueueTail] = screen;
        screenQueueTail = ++screenQueueTail & 7;
        return true;
    }

    /**
     * This only flags the pop; renderFrame carries it out after the current screen's draw pass, so
     * callers push the next screen first and then request the pop.
     */
    public static final boolean requestPopScreen() {
        if (screenQueueHead != screenQueueTail) {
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
            // is left in screenQueue.
            if (popRequested) {
                runCurrentScreen(3);
                System.gc();
                popRequested = false;
                needsInit = true;
                if (screenQueueHead != screenQueueTail) {
                    screenQueueHead = ++screenQueueHead & 7;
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
        screenQueueHead = 0;
        screenQueueTail = 0;
        popRequested = false;
        needsInit = true;
        // Unused queue entries hold -1, which runCurrentScreen ignores.
        screenQueue = new int[8];
        for (int index = 0; index < 8; index++)
            screenQueue[index] = -1;
        System.currentTimeMillis();
        frameTick = 0;
        // loadingStage, loadingUsesSubStage and loadingSubStage are set before screen 0 is pushed, as on the game-over
        // paths in runBetweenGamesScreen.
        loadingStage = 0;
        loadingUsesSubStage = false;
        loadingSubStage = levelIndex;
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
                // Busy-waits until 1000 / framesPerSecond ms have passed since the frame began, e.g.
                // framesPerSecond 10 gives 100 ms frames. The wait also ends if the clock moves
                // backwards.
                while (System.currentTimeMillis() - frameStartTime < 1000 / framesPerSecond && System.currentTimeMillis() >= frameStartTime)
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
     * Drawing happens in run through getGraphics and flushGraphics; the system paint only shows
     * that buffer, as GameCanvas does (hosts whose flushGraphics repaints need it).
     */
    public final void paint(Graphics gfx) {
        super.paint(gfx);
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        // Frames run at 100 ms when the canvas is shown again.
        framesPerSecond = 10;
        pauseGame();
    }

    /**
     * A new press replaces both masks rather than adding to them, so only the latest key counts as
     * pressed and held.
     */
    protected final synchronized void keyPressed(int keyCode) {
        int mask = mapKeyToMask(keyCode);
        keysPressedMask = keysHeldMask = mask;
    }

    /**
     * Repeats add to the held mask but never to the press mask; codes -6 and -7 are not repeated
     * at all.
     */
    protected final synchronized void keyRepeated(int keyCode) {
        if (keyCode == -6 || keyCode == -7)
            return;
        int mask = mapKeyToMask(keyCode);
        keysHeldMask |= mask;
    }

    protected final synchronized void keyReleased(int keyCode) {
        int mask = mapKeyToMask(keyCode);
        keysReleasedMask |= mask;
    }

    /**
     * Snapshot the event fields into keyHeld and keyPressed before applying releases, so a key
     * pressed and released within one frame still shows in keyPressed for that frame. Released
     * bits are then removed from the held set, and keysPressedMask is rebuilt from what is still held.
     */
    private synchronized void readInput() {
        keyHeld = keysHeldMask;
        keyPressed = keysPressedMask;
        if (keysReleasedMask != 0)
            keysPressedMask = keysHeldMask &= ~keysReleasedMask;
        keysReleasedMask = 0;
    }

    /**
     * A press is reported for one frame only: once the handlers have seen it, keysPressedMask is
     * cleared, unless a different key pressed in the meantime has replaced it.
     */
    private synchronized void clearKeyEdges() {
        if ((keyPressed & keysPressedMask) != 0)
            keysPressedMask = 0;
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
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }


    static final void openResource(String path)
    {
        try {
            if(input != null)
                input.close();
            input = new DataInputStream(new ByteArrayInputStream(loadDecompressed(path)));
        }
        catch(Exception e) { }
    }

    static final void resetStream()
    {
        spriteLoadIndex = 0;
        soundDataLoadIndex = 0;
        levelDataLoadIndex = 0;
        levelTablesLoadIndex = 0;
        noteChartsLoadIndex = 0;
        // -1 matches no file, so the next loadBlock reopens one.
        currentFile = -1;
        streamPosition = 0;
        loadCursor = 0;
        if(input != null)
        {
            try
            {
                input.close();
                input = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    static final void skipBytes(int count) throws Exception
    {
        while(count > 0)
        {
            // Skipping uses buffers of at most 5120 bytes, so a long gap needs no large
            // allocation.
            int chunk = count <= 5120 ? count : 5120;
            byte[] skipBuf = new byte[chunk];
            input.read(skipBuf);
            count -= chunk;
        }
    }

    static final byte readByte() throws Exception
    {
        return input.readByte();
    }

    static final void readFully(byte[] target) throws Exception
    {
        input.read(target);
    }

    static final String readString() throws Exception
    {
        return input.readUTF();
    }

    static final short readShort() throws Exception
    {
        return input.readShort();
    }

    static final int readInt() throws Exception
    {
        return input.readInt();
    }

    static final void loadConfig()
    {
        try
        {
            openResource("/CONFIG");
            int fileCount;
            // /CONFIG: a byte file count, file names, file lengths as ints, a short entry count,
            // then four ints per entry.
            configNames = new String[fileCount = readByte()];
            fileLengths = new int[fileCount];
            for(int i = 0; i < fileCount; i++)
                configNames[i] = readString();
            for(int i = 0; i < fileCount; i++)
                fileLengths[i] = readInt();
            configEntryCount = readShort();
            configEntries = new int[4 * configEntryCount];
            for(int i = 0; i < configEntries.length; i++)
                configEntries[i] = readInt();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    static final void loadTexts()
    {
        try {
            openResource("/TEXTS");
            if(strings != null)
                strings = null;
            // /TEXTS holds exactly 194 strings in readUTF format.
            strings = new String[194];
            for(int i = 0; i < 194; i++)
                strings[i] = readString();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // True for a loaded entry that the given stage (or current sub-stage) no longer needs
    static final boolean shouldUnload(int offset, int stage, boolean useSubStage)
    {
        return (configEntries[offset + 0] & 0x100) != 0 && ((configEntries[offset + 1] & 1 << stage) == 0 || useSubStage && (configEntries[offset + 2] & 1 << loadingSubStage + 16) == 0);
    }

    // True for an entry not yet loaded that the given stage (and current sub-stage) needs
    static final boolean shouldLoad(int offset, int stage, boolean useSubStage)
    {
        return (configEntries[offset + 0] & 0x100) == 0 && (configEntries[offset + 1] & 1 << stage) != 0 && (!useSubStage || (configEntries[offset + 2] & 1 << loadingSubStage + 16) != 0);
    }

    // The first call frees entries no longer needed; each following call loads the next
    // needed block. Returns true once everything has been loaded.
    static final boolean loadStep()
    {
        int stage = loadingStage;
        boolean useSubStage = loadingUsesSubStage;
        int subStage = loadingSubStage;
        boolean allLoaded = true;
        // loadCursor 0 marks the freeing pass; any other value is the next entry index plus one.
        if(loadCursor == 0)
        {
            spriteLoadIndex = 0;
            soundDataLoadIndex = 0;
            levelDataLoadIndex = 0;
            levelTablesLoadIndex = 0;
            noteChartsLoadIndex = 0;
            for(int i = 0; i < configEntryCount;)
            {
                // Each entry is four ints: [0] low byte is the type (0 starts a sprite group, 1
                // continues it, 2 to 5 name the page arrays) plus 0x100 once loaded, [1] stage
                // bits, [2] file index in the low 16 bits and sub-stage bits above them, [3] byte
                // offset in that file.
                int entryType = configEntries[4 * i + 0] & 0xFF;
                if(entryType == 0)
                {
                    int wantedPalettes = 0;
                    int j = i;
                    // A sprite group is a type 0 entry plus the type 1 entries after it. Bit j - i
                    // stands for palette j - i, so a group holds at most 32 entries.
                    do
                    {
                        if(shouldUnload(4 * j, stage, useSubStage))
                        {
                            if(sprites[spriteLoadIndex] != null && sprites[spriteLoadIndex].cachedImages != null)
                                sprites[spriteLoadIndex].cachedImages[j - i] = null;
                            configEntries[4 * j + 0] &= 0xFF;
                        } else
                        if((configEntries[4 * j + 1] & 1 << stage) != 0 && (!useSubStage || (configEntries[4 * j + 2] & 1 << subStage + 16) != 0))
                            wantedPalettes |= 1 << j - i;
                        j++;
                    } while(j < configEntryCount && (configEntries[4 * j + 0] & 0xFF) == 1);
                    i = j;
                    // The whole sprite is dropped once no palette of its group is wanted.
                    if(sprites[spriteLoadIndex] != null && wantedPalettes == 0)
                        sprites[spriteLoadIndex] = null;
                    spriteLoadIndex++;
                    continue;
                }
                if((configEntries[4 * i + 0] & 0xFF) == 2)
                {
                    if(shouldUnload(4 * i, stage, useSubStage))
                    {
                        soundData[soundDataLoadIndex] = null;
                        configEntries[4 * i + 0] &= 0xFF;
                    }
                    i++;
                    // Page indices advance for every entry of their type, loaded or not, so each
                    // array slot matches its entry's rank in the table.
                    soundDataLoadIndex++;
                } else
                if((configEntries[4 * i + 0] & 0xFF) == 3)
                {
                    if(shouldUnload(4 * i, stage, useSubStage))
                    {
                        levelData[levelDataLoadIndex] = null;
                        configEntries[4 * i + 0] &= 0xFF;
                    }
                    i++;
                    levelDataLoadIndex++;
                } else
                if((configEntries[4 * i + 0] & 0xFF) == 4)
                {
                    if(shouldUnload(4 * i, stage, useSubStage))
                    {
                        levelTables[levelTablesLoadIndex] = null;
                        configEntries[4 * i + 0] &= 0xFF;
                    }
                    i++;
                    levelTablesLoadIndex++;
                } else
                if((configEntries[4 * i + 0] & 0xFF) == 5)
                {
                    if(shouldUnload(4 * i, stage, useSubStage))
                    {
                        noteCharts[noteChartsLoadIndex] = null;
                        configEntries[4 * i + 0] &= 0xFF;
                    }
                    i++;
                    noteChartsLoadIndex++;
                }
            }

            // Memory is collected before any new block is loaded.
            System.gc();
            spriteLoadIndex = 0;
            soundDataLoadIndex = 0;
            levelDataLoadIndex = 0;
            levelTablesLoadIndex = 0;
            noteChartsLoadIndex = 0;
            loadCursor++;
            allLoaded = false;
        } else
        {
            int j;
            // The loop stops after one block is loaded, so each call reads at most one block.
            for(j = loadCursor - 1; j < configEntryCount && allLoaded;)
            {
                int entryType = configEntries[4 * j + 0] & 0xFF;
                if(entryType == 0)
                {
                    int wantedPalettes = 0;
                    int loadMask = 0;
                    int groupEntry = j;
                    do
                    {
                        if(shouldLoad(4 * groupEntry, stage, useSubStage))
                        {
                            loadMask |= 1 << groupEntry - j;
                            configEntries[4 * groupEntry + 0] |= 0x100;
                        }
                        if((configEntries[4 * groupEntry + 1] & 1 << stage) != 0)
                            wantedPalettes |= 1 << groupEntry - j;
                        groupEntry++;
                    } while(groupEntry < configEntryCount && (configEntries[4 * groupEntry + 0] & 0xFF) == 1);
                    if(loadMask != 0)
                    {
                        // The sprite is rebuilt with every palette the stage wants, not only the
                        // newly marked ones.
                        loadBlock(j, wantedPalettes, groupEntry);
                        allLoaded = false;
                    }
                    j = groupEntry;
                    spriteLoadIndex++;
                } else
                {
                    if(shouldLoad(4 * j, stage, useSubStage))
                    {
                        loadBlock(j, 0, j + 1);
                        configEntries[4 * j + 0] |= 0x100;
                        allLoaded = false;
                    }
                    j++;
                    if(entryType == 2)
                        soundDataLoadIndex++;
                    else if(entryType == 3)
                        levelDataLoadIndex++;
                    else if(entryType == 4)
                        levelTablesLoadIndex++;
                    else if(entryType == 5)
                        noteChartsLoadIndex++;
                }
                if(j >= configEntryCount)
                    allLoaded = false;
            }

            if(j < configEntryCount)
            {
                // Storing j + 1 keeps 0 free for the freeing pass.
                loadCursor = j + 1;
                allLoaded = false;
            }
            else
            {
                // Finishing sets loadCursor back to 0, so the next call starts a new freeing pass.
                resetStream();
                loadUntilDone = false;
                allLoaded = true;
            }
        }
        return allLoaded;
    }

    static final void loadBlock(int start, int wantedPalettes, int end)
    {
        // A block runs to the next entry's offset. When it is the last entry, or the next offset
        // is 0 because a new file starts, it runs to the end of the file. Offsets 100 and 340 give
        // 240 bytes.
        boolean runsToEndOfFile = end == configEntryCount || configEntries[end * 4 + 3] == 0;
        int size = 0;
        if(runsToEndOfFile)
            size = fileLengths[configEntries[4 * start + 2] & 0xFFFF] - configEntries[4 * start + 3];
        else
            size = configEntries[end * 4 + 3] - configEntries[4 * start + 3];
        try
        {
            // Blocks from the same file reuse the open stream. Switching files reopens the stream
            // at position 0.
            if((configEntries[start * 4 + 2] & 0xFFFF) != currentFile)
            {
                currentFile = configEntries[4 * start + 2] & 0xFFFF;
                openResource(new StringBuffer().append("/").append(configNames[currentFile]).toString());
                streamPosition = 0;
            }
            if((configEntries[4 * start + 0] & 0xFF) == 0)
            {
                if(sprites[spriteLoadIndex] != null)
                    sprites[spriteLoadIndex] = null;
                sprites[spriteLoadIndex] = new Sprite();
                sprites[spriteLoadIndex].load(readBlock(configEntries[4 * start + 3], size), 0);
                for(int i = 0; i < sprites[spriteLoadIndex].paletteCount; i++)
                {
                    if((wantedPalettes & 1 << i) != 0)
                        sprites[spriteLoadIndex].buildImages(i, 0, -1, -1);
                }

                sprites[spriteLoadIndex].clearData();
            }
            else if((configEntries[4 * start + 0] & 0xFF) == 2)
            {
                soundData[soundDataLoadIndex] = readBlock(configEntries[4 * start + 3], size);
            }
            else if((configEntries[4 * start + 0] & 0xFF) == 3)
            {
                levelData[levelDataLoadIndex] = readBlock(configEntries[4 * start + 3], size);
            } else if((configEntries[4 * start + 0] & 0xFF) == 4)
            {
                int offset = 0;
                byte packedData[] = readBlock(configEntries[4 * start + 3], size);
                // Type 4 data: a count byte, then for each array a big-endian 2-byte length and
                // its bytes. 01 00 03 plus three bytes yields one 3-byte array.
                levelTables[levelTablesLoadIndex] = new byte[packedData[offset++]][];
                for(int i = 0; i < levelTables[levelTablesLoadIndex].length; i++)
                {
                    levelTables[levelTablesLoadIndex][i] = new byte[(packedData[offset++] & 0xff) << 8 | packedData[offset++] & 0xff];
                    System.arraycopy(packedData, offset, levelTables[levelTablesLoadIndex][i], 0, levelTables[levelTablesLoadIndex][i].length);
                    offset += levelTables[levelTablesLoadIndex][i].length;
                }

            } else if((configEntries[4 * start + 0] & 0xFF) == 5)
            {
                int offset = 0;
                byte packedData[] = readBlock(configEntries[4 * start + 3], size);
                // Type 5 data: a little-endian 2-byte count, then that many little-endian 4-byte
                // ints. Count bytes 02 00 give 2.
                int count = packedData[offset++] & 0xff | (packedData[offset++] & 0xff) << 8;
                noteCharts[noteChartsLoadIndex] = new int[count];
                for(int i = 0; i < count; i++)
                {
                    noteCharts[noteChartsLoadIndex][i] = packedData[offset++] & 0xff | ((packedData[offset++] & 0xff) << 8) | ((packedData[offset++] & 0xff) << 16) | ((packedData[offset++] & 0xff) << 24);
                }

            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    static final byte[] readBlock(int offset, int size) throws Exception
    {
        // streamPosition only moves forward, so blocks of one file must be
        // read in ascending offset order.
        int needSkip = offset - streamPosition;
        if(needSkip > 0)
        {
            skipBytes(needSkip);
            streamPosition += needSkip;
        }
        byte block[] = new byte[size];
        readFully(block);
        streamPosition += size;
        return block;
    }

    // Yields 255 once the compressed input is exhausted
    private static int nextInputByte()
    {
        if(compressedPosition == compressedLength)
            return 255;
        return compressedData[compressedPosition++] & 0xff;
    }

    private static void initDecoder(byte data[], int count)
    {
        compressedData = data;
        compressedLength = count;
        compressedPosition = 0;
        lzmaCode = 0L;
        lzmaRange = 0xffffffffL;
        // Five bytes are shifted in; a standard stream starts with a zero byte.
        for(int i = 0; i < 5; i++)
            lzmaCode = lzmaCode << 8 | nextInputByte();

    }

    private static int decodeBit(int index)
    {
        // Probabilities are 11-bit (out of 2048). Each decoded bit moves its probability 1/32
        // toward the value seen.
        long bound = (lzmaRange >> 11) * lzmaProbabilities[index];
        if(lzmaCode < bound)
        {
            lzmaRange = bound;
            lzmaProbabilities[index] += 2048 - lzmaProbabilities[index] >> 5;
            // When range falls below 2^24, one more input byte is shifted in.
            if(lzmaRange < 0x1000000L)
            {
                lzmaCode = lzmaCode << 8 | nextInputByte();
                lzmaRange <<= 8;
            }
            return 0;
        } else
        {
            lzmaRange -= bound;
            lzmaCode -= bound;
            lzmaProbabilities[index] -= lzmaProbabilities[index] >> 5;
            if(lzmaRange < 0x1000000L)
            {
                lzmaCode = lzmaCode << 8 | nextInputByte();
                lzmaRange <<= 8;
            }
            return 1;
        }
    }

    private static int decodeLiteral(int index, byte matchByte)
    {
        // Returns 256 to 511, and callers keep the low 8 bits. While decoded bits equal those of
        // the reference byte, match-specific probabilities are used; after the first mismatch the
        // plain tree takes over.
        int result = 1;
        do
        {
            int match = (matchByte >> 7) & 1;
            matchByte <<= 1;
            int bit = decodeBit(index + ((1 + match) << 8) + result);
            result = result << 1 | bit;
            if(match != bit)
            {
                while(result < 256) 
                    result = result << 1 | decodeBit(index + result);
                break;
            }
        } while(result < 256);
        return result;
    }

    private static int decodeBitTree(int index)
    {
        int result;
        for(result = 1; result < 256; result = result << 1 | decodeBit(index + result));
        return result;
    }

    private static int decodeBitTreeOfWidth(int index, int bits)
    {
        int result = 1;
        for(int i = bits; i > 0; i--)
            result = (result << 1) + decodeBit(index + result);

        // Removes the leading marker bit: with 6 bits the tree ends at 64 to 127, and 0 to 63 is
        // returned.
        return result - (1 << bits);
    }

    private static int decodeLength(int index, int posState)
    {
        // Low tree gives 0 to 7 (chosen by posState), mid tree 8 to 15, high tree 16 to 271. The
        // caller adds 2, giving 2 to 273.
        if(decodeBit(index + 0) == 0)
            return decodeBitTreeOfWidth(index + 2 + (posState << 3), 3);
        if(decodeBit(index + 1) == 0)
            return 8 + decodeBitTreeOfWidth(index + 130 + (posState << 3), 3);
        else
            return 16 + decodeBitTreeOfWidth(index + 258, 8);
    }

    private static int decodeBitTreeReverse(int index, int bits)
    {
        int node = 1;
        int result = 0;
        int i = 0;
        int bit;
        for(; i < bits; i++)
        {
            bit = decodeBit(index + node);
            node = (node << 1) + bit;
            result |= bit << i;
        }

        return result;
    }

    private static int decodeDirect(int bits)
    {
        long range = lzmaRange;
        long code = lzmaCode;
        int result = 0;
        for(int i = bits; i > 0; i--)
        {
            // Direct bits have a fixed one-half probability, so range is only halved.
            range >>= 1;
            result <<= 1;
            if(code >= range)
            {
                code -= range;
                result |= 1;
            }
            if(range < 0x1000000L)
            {
                range <<= 8;
                code = code << 8 | nextInputByte();
            }
        }

        lzmaRange = range;
        lzmaCode = code;
        return result;
    }

    // LZMA decoding into decodedData; returns 2 when the probability table is too small
    private static int decodeLzma(int probsBytes, int lc, int lp, int pb, byte inputBuffer[], int inputSize, int outSize)
    {
        // 1846 fixed probabilities, then 768 per literal context. With lc 3 and lp 0 that is 1846
        // + 6144 = 7990 entries.
        int probCount = 1846 + (768 << lc + lp);
        short probs[] = lzmaProbabilities;
        int lzmaState = 0;
        int matchPending = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int pos = 0;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        if(probsBytes < probCount * 2)
            return 2;
        for(int j = 0; j < probCount; j++)
            probs[j] = 1024;

        initDecoder(inputBuffer, inputSize);
        while (pos < outSize)
        {
            int posState = pos & posMask;
            // Probability offsets: 0 is-match, 192 is-rep, 204, 216 and 228 rep choices, 240
            // rep0-long, 432 position slots, 688 special distances, 802 align bits, 818 match
            // lengths, 1332 rep lengths, 1846 literals.
            if(decodeBit(0 + (lzmaState << 4) + posState) == 0)
            {
                // The literal context joins the low lp bits of the position with the top lc bits
                // of the previous byte.
                int index = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                // lzmaState runs 0 to 11. After a literal, states 0 to 3 become 0, 4 to 9
                // drop by 3 and 10 to 11 drop by 6.
                if(lzmaState < 4)
                    lzmaState = 0;
                else if(lzmaState < 10)
                    lzmaState -= 3;
                else
                    lzmaState -= 6;
                // The first literal after a match is decoded against the byte at distance rep0.
                if(matchPending != 0)
                {
                    prevByte = decodeLiteral(index, decodedData[pos - rep0]) & 0xFF;
                    matchPending = 0;
                } else
                {
                    prevByte = decodeBitTree(index) & 0xFF;
                }
                decodedData[pos++] = (byte)prevByte;
                continue;
            }
            matchPending = 1;
            int len;
            if(decodeBit(192 + lzmaState) == 1)
            {
                if(decodeBit(204 + lzmaState) == 0)
                {
                    if(decodeBit(240 + (lzmaState << 4) + posState) == 0)
                    {
                        // A short rep copies a single byte from rep0.
                        lzmaState = lzmaState < 7 ? 9 : 11;
                        prevByte = decodedData[pos - rep0] & 0xFF;
                        decodedData[pos++] = (byte)prevByte;
                        continue;
                    }
                } else
                {
                    int distance;
                    if(decodeBit(216 + lzmaState) == 0)
                    {
                        distance = rep1;
                    } else
                    {
                        if(decodeBit(228 + lzmaState) == 0)
                        {
                            distance = rep2;
                        } else
                        {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                // decodeLength returns a match length minus 2, not a distance.
                len = decodeLength(1332, posState);
                lzmaState = lzmaState < 7 ? 8 : 11;
            } else
            {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                lzmaState = lzmaState < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                int posSlot;
                // The slot table is chosen by length; all lengths of 5 or more share the last
                // table.
                if((posSlot = decodeBitTreeOfWidth(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4)
                {
                    // posSlot 9 gives 3 bits and base 24, so the distance is 24 to 31 before the
                    // increment.
                    int bits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << bits;
                    if(posSlot < 14)
                    {
                        rep0 = base + decodeBitTreeReverse(688 + base - posSlot - 1, bits);
                    } else
                    {
                        // Slots 14 and up take direct bits for the middle and four reverse-coded
                        // align bits at the bottom.
                        rep0 = base + (decodeDirect(bits - 4) << 4) + decodeBitTreeReverse(802, 4);
                    }
                } else
                {
                    rep0 = posSlot;
                }
                // Distances are kept one above the coded value, so rep0 = 1 means the previous
                // byte.
                rep0++;
            }
            len += 2;
            // Copying stops at outSize, so a match that reaches past the end is cut short.
            do
            {
                prevByte = decodedData[pos - rep0] & 0xFF;
                decodedData[pos++] = (byte)prevByte;
            } while(--len > 0 && pos < outSize);
        }
        return 0;
    }

    public static final void decompress(byte[] data)
    {
        // Header: one properties byte, four dictionary-size bytes, eight size bytes.
        byte header[] = new byte[13];
        byte encoded[] = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, encoded, 0, encoded.length);
        parseHeaderAndDecode(header, encoded);
        // The probability table is dropped as soon as decoding ends.
        lzmaProbabilities = null;
        System.gc();
    }

    private static void parseHeaderAndDecode(byte[] header, byte payload[])
    {
        try
        {
            int props[] = new int[13];
            for(int i = 0; i < 5; i++)
                props[i] = header[i] & 0xff;

            // Only the low four size bytes are used, little-endian: 00 10 00 00 gives 4096. The
            // dictionary size is never read.
            int size = 0;
            for(int i = 0; i < 4; i++)
                size += (header[i + 5] & 0xff) << i * 8;

            // The properties byte is (pb * 5 + lp) * 9 + lc. 93 gives pb 2, lp 0, lc 3.
            int remaining = props[0];
            int pb = 0;
            while(remaining >= 45)
            {
                pb++;
                remaining -= 45;
            }
            int lp = 0;
            while(remaining >= 9)
            {
                lp++;
                remaining -= 9;
            }
            int lc = remaining;
            int count = (1846 + (768 << (lc + lp))) * 2;
            decodedData = new byte[size];
            lzmaProbabilities = new short[count / 2];
            // The table is sized exactly from lc and lp, so the size check in decodeLzma passes
            // here.
            decodeLzma(count, lc, lp, pb, payload, payload.length, size);
            System.gc();
        }
        catch(Exception ex)
        {
            return;
        }
    }

    private static final byte[] readStream(InputStream stream) throws Exception
    {
        // available() and a single read need not cover the whole file, so it is read to its end.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        for(int bytesRead; (bytesRead = stream.read(buffer)) != -1;)
            data.write(buffer, 0, bytesRead);
        stream.close();

        return data.toByteArray();
    }

    private static final byte[] loadResourceBytes(String path)
    {
        try
        {
            InputStream stream = GloftFABA.instance.getClass().getResourceAsStream(path);
            return readStream(stream);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Synchronized because decoding works on shared static buffers. decodedData is handed to the
     * caller and cleared.
     */
    static final synchronized byte[] loadDecompressed(String path)
    {
        try
        {
            byte data[] = loadResourceBytes(path);
            decompress(data);
            System.gc();
            byte buffer[] = decodedData;
            decodedData = null;
            return buffer;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
}
