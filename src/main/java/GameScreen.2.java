import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/*
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    // shared random source
    public static Random random = new Random();
    public static Image screenImage;
    public static Graphics screenGraphics;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image fontImage;
    public static Graphics fontGraphics;
    public static int[] bitMasks;
    public static int[] workValues;
    public static int[] auxValues;
    public static int focusIndex;
    public static int mode;
    public static int selection;
    public static int scrollOffset;
    public static byte[][] mapData;
    public static int activeMenu;
    public static boolean menuOpen;
    public static Sprite[] sprites;
    public static byte[][] imageData;
    public static byte[][] frameData;
    public static String[] names;
    public static int centerX;
    public static int centerY;
    public static boolean gameOver;
    public static int gameMode;
    public static int lastStep;
    public static boolean levelCleared;
    public static boolean fireHeld;
    public static boolean fireRequested;
    public static byte levelIndex;
    public static int missCount;
    public static int gameState;
    public static int animFrame;
    public static int bestScore;
    public static byte soundId;
    public static boolean hasItemA;
    public static boolean hasItemB;
    public static boolean hasItemC;
    public static boolean confirmOpen;
    public static int currentMessage;
    public static boolean animating;
    public static boolean levelActive;
    public static short[] bounceOffsets;
    public static short[] noteFrequencies;
    public static Player[] players;
    public static int currentPlayer;
    public static int musicTrack;
    public static boolean soundEnabled;
    public static String pendingMessage;
    public static int cursorRow;
    public static int cursorCol;
    public static int menuDepth;
    public static int scrollCharWidth;
    public static int scrollPos;
    public static int dragOffset;
    public static int comboIndex;
    public static int lastKeyCode;
    public static byte musicTrack2;
    public static byte[] gridCells;
    public static byte[] loadBuffer;
    public static byte dirtyFlag;
    public static int[] bestScores;
    public static byte[] mapBuffer;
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
    public static int lifeCount;
    public static int ammoCount;
    public static int cachedLeft;
    public static int bonusPoints;
    public static int cachedTop;
    public static int bulletCount;
    public static long startTime;
    public static long lastFrameTime;
    public static int currentLevelIndex;
    public static int[] levelTypes;
    public static boolean needsRepaint;

    public static final void renderScreen(final Graphics g) {
        g.setClip(0, 0, 208, 204);
        GameScreen.sprites[1].setStyle(0);
        switch (GameScreen.gameState) {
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
                int n2;
                int n;
                // noteFrequencies holds x,y offset pairs, one pair per frame; after the last pair
                // the panel holds its final position.
                if (GameScreen.animFrame < GameScreen.noteFrequencies.length >> 1) {
                    n = 104 + GameScreen.noteFrequencies[GameScreen.animFrame * 2];
                    n2 = 122 + GameScreen.noteFrequencies[GameScreen.animFrame * 2 + 1];
                }
                else {
                    n = 104 + GameScreen.noteFrequencies[GameScreen.noteFrequencies.length - 2];
                    n2 = 122 + GameScreen.noteFrequencies[GameScreen.noteFrequencies.length - 1];
                }
                drawPanel(g, n, n2);
                // The text moves mirrored about the screen centre, 208 - n, while the panel
                // follows n.
                GameScreen.sprites[1].drawText(g, GameScreen.names[104], 208 - n, n2, 168, -1, -1, 3, 0, true);
                break;
            }
            case 5: {
                drawLevelHeader(g);
                if (!GameScreen.sprites[0].isAnimationDone(5)) {
                    GameScreen.sprites[0].drawAnimation(g, 5, 104, 122, 0, 0, 0);
                    GameScreen.sprites[0].advanceAnimation(5, GameScreen.animating);
                }
                GameScreen.sprites[1].drawText(g, GameScreen.names[105], 104, 122, 168, -1, -1, 3, 0, true);
                break;
            }
            case 6: {
                drawShakeEffect(g);
                break;
            }
            case 10: {
                int n3;
                if (GameScreen.fireHeld) {
                    n3 = ((GameScreen.gameMode == 2) ? 46 : 47);
                }
                else {
                    n3 = 48;
                }
                g.setColor(16052850);
                g.fillRect(0, 94, 208, 16);
                GameScreen.sprites[4].drawFrame(g, 4, 104, 102, 0, 0, 0);
                // The banner slides in at 34 px per frame and is hidden while moving. From frame 4
                // (136 clamped to 104) it shows for 2 frames and hides for 2.
                int n4 = 34 * GameScreen.animFrame;
                boolean b = false;
                if (n4 > 104) {
                    n4 = 104;
                    b = (GameScreen.animFrame % 4 < 2);
                }
                if (b) {
                    GameScreen.sprites[1].setStyle(GameScreen.fireHeld ? 1 : 0);
                    GameScreen.sprites[1].drawText(g, GameScreen.names[n3], n4, 102, 168, -1, -1, 3, 0, true);
                    break;
                }
                break;
            }
            case 11:
            case 16: {
                drawScrollRegion(g, 30, 142, GameScreen.needsRepaint);
                GameScreen.sprites[1].drawText(g, GameScreen.names[35], 104, 61, 208, -1, -1, 17, 0, true);
                drawMenuList(g, GameScreen.sprites[1], 104, 122, 20);
                break;
            }
            case 12: {
                drawShakeEffect(g);
                break;
            }
            case 13: {
                drawLevelHeader(g);
                // Past the end of bounceOffsets the last offset is held; fireHeld picks whether
                // the panel moves down or up.
                final short n5 = (GameScreen.animFrame < GameScreen.bounceOffsets.length) ? GameScreen.bounceOffsets[GameScreen.animFrame] : GameScreen.bounceOffsets[GameScreen.bounceOffsets.length - 1];
                final int n6 = 104, n7 = GameScreen.fireHeld ? (122 + n5) : (122 - n5);
                drawPanel(g, n6, n7);
                GameScreen.sprites[1].drawText(g, GameScreen.names[GameScreen.currentMessage], 104, n7, 168, -1, -1, 3, 0, true);
                break;
            }
            case 17: {
                if (GameScreen.missCount == 6 || GameScreen.missCount == 12) {
                    drawShakeEffect(g);
                }
                drawScrollRegion(g, 30, 142, GameScreen.needsRepaint);
                if (GameScreen.confirmOpen) {
                    // Offset by 5: bestScore 5 selects names[79] and names[97].
                    GameScreen.sprites[1].drawString(g, new StringBuffer().append("^1").append(GameScreen.names[79 + GameScreen.bestScore - 5]).toString(), 104, 80, 3);
                    GameScreen.sprites[2].drawText(g, GameScreen.names[97 + GameScreen.bestScore - 5], 104, 115, 198, -1, -1, 3, 0, true);
                    break;
                }
                if (GameScreen.hasItemC) {
                    GameScreen.sprites[1].drawText(g, GameScreen.names[36], 104, 61, 208, -1, -1, 17, 0, true);
                    drawMenuList(g, GameScreen.sprites[1], 104, 122, 20);
                    break;
                }
                if (GameScreen.hasItemA) {
                    GameScreen.sprites[1].drawText(g, GameScreen.names[34], 104, 61, 208, -1, -1, 17, 0, true);
                    drawMenuList(g, GameScreen.sprites[1], 104, 122, 20);
                    break;
                }
                if (GameScreen.hasItemB) {
                    GameScreen.sprites[1].drawText(g, GameScreen.names[37], 104, 61, 208, -1, -1, 17, 0, true);
                    drawMenuList(g, GameScreen.sprites[1], 104, 122, 20);
                    break;
                }
                drawMenuList(g, GameScreen.sprites[1], 104, 102, 20);
                break;
            }
        }
        drawSelectionMarkers(g, false);
    }

    public static final boolean isFinalLevel() {
        // In mode 0 levels come three per stage, so indices 6 to 8 form the last stage; in mode 1
        // index 8 is last. Neither counts unless fireHeld is set.
        if (GameScreen.fireHeld && ((GameScreen.gameMode == 0 && GameScreen.levelIndex / 3 == 2) || (GameScreen.gameMode == 1 && GameScreen.levelIndex == 8))) {
            return true;
        }
        return false;
    }

    public static final void stopPlaySession() {
        setSelection(2, -1);
        if (GameScreen.musicTrack == 8 || GameScreen.musicTrack == 9 || GameScreen.musicTrack == 10 || GameScreen.musicTrack == 0 || GameScreen.musicTrack == 1) {
            // Level type 5 plays the track with its default loop count; other levels loop it
            // forever.
            if (GameScreen.levelTypes[GameScreen.currentLevelIndex] == 5) {
                playSound(GameScreen.musicTrack, 0);
            }
            else {
                playSound(GameScreen.musicTrack, -1);
            }
        }
        // missCount holds the state to return to.
        GameScreen.gameState = GameScreen.missCount;
        GameScreen.animating = false;
        // Shifting startTime by the time since lastFrameTime keeps the paused span out of elapsed
        // time measured from startTime.
        GameScreen.startTime += System.currentTimeMillis() - GameScreen.lastFrameTime;
    }

    public static final void drawLevelHeader(final Graphics graphics) {
        GameScreen.sprites[1].drawString(graphics, GameScreen.names[79 + GameScreen.lastStep], 104, 16, 3);
        if (GameScreen.gameMode == 0) {
            // Stage number shown is levelIndex / 3 + 1, so index 7 shows stage 3.
            GameScreen.sprites[1].drawString(graphics, new StringBuffer().append(GameScreen.names[42]).append(" ").append(GameScreen.levelIndex / 3 + 1).toString(), 104, 40, 3);
        }
        else if (GameScreen.gameMode == 2) {
            GameScreen.sprites[1].drawString(graphics, GameScreen.names[9], 104, 40, 3);
        }
        else if (GameScreen.gameMode == 1) {
            GameScreen.sprites[1].drawString(graphics, new StringBuffer().append(GameScreen.names[42]).append(" ").append(GameScreen.levelIndex + 1).toString(), 104, 40, 3);
        }
    }

    public static final void drawPanel(final Graphics graphics, final int n, final int n2) {
        graphics.setColor(16052850);
        // The 122 x 30 box spans n - 60 to n + 62 and n2 - 16 to n2 + 14 around the frame drawn at
        // (n, n2).
        graphics.fillRect(n - 60, n2 - 16, 122, 30);
        GameScreen.sprites[4].drawFrame(graphics, 2, n, n2, 0, 0, 0);
    }

    public static final void setTurn(final boolean fireHeld) {
        GameScreen.animFrame = 0;
        GameScreen.gameState = 10;
        GameScreen.fireHeld = fireHeld;
        // fireRequested is always set to the opposite of fireHeld; animFrame 0 restarts the state
        // 10 banner.
        GameScreen.fireRequested = !fireHeld;
    }

    public static final void startLevel(final int n, final byte levelIndex) {
        GameScreen.fireHeld = false;
        GameScreen.fireRequested = false;
        GameScreen.levelActive = true;
        GameScreen.levelIndex = levelIndex;
        if (GameScreen.gameMode == 2) {
            GameScreen.soundId = 1;
        }
        else {
            GameScreen.soundId = 3;
        }
        GameScreen.centerX = 2;
        GameScreen.gameOver = false;
        GameScreen.centerY = GameScreen.levelIndex;
        pushScreen(0);
        GameScreen.bestScore = n;
        pushScreen(51);
        requestPopScreen();
    }

    public static final void loadPlayers() {
        try {
            for (int i = 0; i < GameScreen.frameData.length; ++i) {
                // Players that already exist are skipped, so calling again only retries entries
                // still null. An exception from createPlayer ends the loop for all later entries.
                if (GameScreen.frameData[i] != null && GameScreen.players[i] == null) {
                    // "MThd" header marks MIDI data, "RIFF" marks WAV data
                    if (GameScreen.frameData[i][0] == 77 && GameScreen.frameData[i][1] == 84 && GameScreen.frameData[i][2] == 104 && GameScreen.frameData[i][3] == 100) {
                        GameScreen.players[i] = Manager.createPlayer(new ByteArrayInputStream(GameScreen.frameData[i]), "audio/midi");
                    }
                    else if (GameScreen.frameData[i][0] == 82 && GameScreen.frameData[i][1] == 73 && GameScreen.frameData[i][2] == 70 && GameScreen.frameData[i][3] == 70) {
                        GameScreen.players[i] = Manager.createPlayer(new ByteArrayInputStream(GameScreen.frameData[i]), "audio/x-wav");
                    }
                    else {
                        GameScreen.players[i] = Manager.createPlayer(new ByteArrayInputStream(GameScreen.frameData[i]), "audio/amr");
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

    public static final void playSound(final int i, final int loopCount) {
        if (i < 0) {
            return;
        }
        if (!GameScreen.soundEnabled) {
            // With sound off, the requested index is still recorded and nothing plays.
            GameScreen.currentPlayer = i;
            return;
        }
        stopCurrentSound();
        GameScreen.currentPlayer = i;
        try {
            GameScreen.players[i].realize();
            // A loop count of 0 leaves the player's own setting, since MMAPI rejects 0 in
            // setLoopCount; -1 loops forever.
            if (loopCount != 0) {
                GameScreen.players[i].setLoopCount(loopCount);
            }
            GameScreen.players[i].start();
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void stopSound(final int i) {
        if (i >= 0) {
            try {
                if (GameScreen.players[i] != null && GameScreen.players[i].getState() == 400) {
                    GameScreen.players[i].stop();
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
                // Player state 400 is STARTED, 300 PREFETCHED and 200 REALIZED. The player is
                // stopped, rewound and deallocated back to REALIZED, yielding once if a transition
                // has not finished yet.
                if (GameScreen.players[GameScreen.currentPlayer].getState() == 400) {
                    GameScreen.players[GameScreen.currentPlayer].stop();
                    if (GameScreen.players[GameScreen.currentPlayer].getState() != 300) {
                        Thread.yield();
                    }
                }
                GameScreen.players[GameScreen.currentPlayer].setMediaTime(0L);
                if (GameScreen.players[GameScreen.currentPlayer].getState() == 300) {
                    GameScreen.players[GameScreen.currentPlayer].deallocate();
                    if (GameScreen.players[GameScreen.currentPlayer].getState() != 200) {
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

    public static final void initScroll(final String pendingMessage, final int cursorRow, final int cursorCol, final int n, final int n2) {
        GameScreen.pendingMessage = pendingMessage;
        GameScreen.cursorRow = cursorRow;
        GameScreen.cursorCol = cursorCol;
        GameScreen.scrollPos = 0;
        GameScreen.scrollCharWidth = GameScreen.sprites[n2].charHeight + GameScreen.sprites[n2].getLineGap(0);
        // Visible line count is the lead-in height in whole lines plus 2 partial lines at the
        // edges.
        GameScreen.lastKeyCode = GameScreen.cursorCol / GameScreen.scrollCharWidth + 2;
        // Total scroll length is the text height plus the lead-in, so text scrolls fully in from
        // below and out at the top before wrapping.
        GameScreen.menuDepth = GameScreen.sprites[n2].drawText(null, GameScreen.pendingMessage, 0, 0, GameScreen.cursorRow, -1, -1, 20, 1, true) + GameScreen.cursorCol;
    }

    public static final boolean scrollBy(final int n) {
        boolean b = false;
        GameScreen.scrollPos += n;
        if (GameScreen.scrollPos > GameScreen.menuDepth) {
            GameScreen.scrollPos -= GameScreen.menuDepth;
            // Passing the end wraps the position back by the full length and reports a completed
            // loop; going below zero clamps at 0 instead.
            b = true;
        }
        else if (GameScreen.scrollPos < 0) {
            GameScreen.scrollPos = 0;
        }
        if (GameScreen.scrollPos < GameScreen.cursorCol) {
            GameScreen.comboIndex = 0;
            GameScreen.dragOffset = GameScreen.cursorCol - GameScreen.scrollPos;
        }
        else {
            GameScreen.comboIndex = (GameScreen.scrollPos - GameScreen.cursorCol) / GameScreen.scrollCharWidth;
            GameScreen.dragOffset = (GameScreen.scrollPos - GameScreen.cursorCol) / GameScreen.scrollCharWidth * GameScreen.scrollCharWidth - GameScreen.scrollPos + GameScreen.cursorCol;
        }
        return b;
    }

    public static final void drawScroll(final Graphics graphics, final int n, int n2, final int n3) {
        n2 += GameScreen.dragOffset;
        GameScreen.sprites[n3].drawText(graphics, GameScreen.pendingMessage, n, n2, GameScreen.cursorRow, GameScreen.comboIndex, GameScreen.lastKeyCode, 17, 2, false);
    }

    public static final void runGc() {
        System.gc();
    }

    public static final void initSaveData() {
        // Sizes must match the loops in encodeState, decodeState and resetProgress: 3 rows of 7
        // cells, 3 row flags, 4 scores and 4 map slots.
        GameScreen.gridCells = new byte[21];
        GameScreen.loadBuffer = new byte[3];
        GameScreen.bestScores = new int[4];
        GameScreen.mapBuffer = new byte[4];
    }

    /**
     * Layout is 47 bytes: one byte musicTrack2, 21 grid cells, 3 row flags, 4 big-endian ints of 4
     * bytes each, 4 map slots, dirtyFlag, completedFlag. decodeState must read in exactly this
     * order.
     */
    public static final void encodeState(final byte[] array) {
        int n = 0;
        array[n++] = GameScreen.musicTrack2;
        for (int i = 0; i < 21; ++i) {
            array[n++] = GameScreen.gridCells[i];
        }
        for (int j = 0; j < 3; ++j) {
            array[n++] = GameScreen.loadBuffer[j];
        }
        for (int k = 0; k < 4; ++k) {
            array[n++] = (byte)((GameScreen.bestScores[k] & 0xFF000000) >> 24);
            array[n++] = (byte)((GameScreen.bestScores[k] & 0xFF0000) >> 16);
            array[n++] = (byte)((GameScreen.bestScores[k] & 0xFF00) >> 8);
            array[n++] = (byte)(GameScreen.bestScores[k] & 0xFF);
        }
        for (int l = 0; l < 4; ++l) {
            array[n++] = GameScreen.mapBuffer[l];
        }
        array[n++] = GameScreen.dirtyFlag;
        array[n] = GameScreen.completedFlag;
    }

    public static final void decodeState(final byte[] array) {
        int n = 0;
        GameScreen.musicTrack2 = array[n++];
        for (int i = 0; i < 21; ++i) {
            GameScreen.gridCells[i] = array[n++];
        }
        for (int j = 0; j < 3; ++j) {
            GameScreen.loadBuffer[j] = array[n++];
        }
        for (int k = 0; k < 4; ++k) {
            // Each byte is masked with 0xFF before shifting so sign extension of bytes at 0x80 and
            // above cannot spread into the higher bytes.
            GameScreen.bestScores[k] = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
            n += 4;
        }
        for (int l = 0; l < 4; ++l) {
            GameScreen.mapBuffer[l] = array[n++];
        }
        GameScreen.dirtyFlag = array[n++];
        GameScreen.completedFlag = array[n];
    }

    public static final void resetProgress() {
        // The grid is 3 rows of 7 columns. Column 0 of each row starts at 0 and every other cell
        // at -2; unlockCell turns -2 into -1, and values of 1 or more count as done.
        for (int i = 0; i < 21; ++i) {
            if (i % 7 == 0) {
                GameScreen.gridCells[i] = 0;
            }
            else {
                GameScreen.gridCells[i] = -2;
            }
        }
        for (int j = 0; j < 3; ++j) {
            GameScreen.loadBuffer[j] = 1;
        }
        GameScreen.bestScores[0] = 100;
        GameScreen.bestScores[1] = 1000;
        GameScreen.bestScores[2] = 20;
        GameScreen.bestScores[3] = 80;
        for (int n = 0; n < 4; ++n) {
            GameScreen.mapBuffer[n] = 0;
        }
        GameScreen.dirtyFlag = 0;
        GameScreen.completedFlag = 0;
        saveProgress();
    }

    public static final void markCell(final int n, final int n2, final int n3) {
        // True only when column n2 is not yet done in any row, so dirtyFlag and the map slot are
        // set only the first time that column is done anywhere.
        if (GameScreen.gridCells[0 + n2] < 1 && GameScreen.gridCells[7 + n2] < 1 && GameScreen.gridCells[14 + n2] < 1) {
            GameScreen.dirtyFlag = 1;
            // Map slots go 0 to 1 here, and acknowledgeUnlocks moves 1 to 2, so a slot is marked
            // only once.
            if ((n2 == 1 || n2 == 3 || n2 == 5 || n2 == 6) && GameScreen.mapBuffer[mapSlotToIndex(n2)] == 0) {
                GameScreen.mapBuffer[mapSlotToIndex(n2)] = 1;
            }
        }
        GameScreen.gridCells[n * 7 + n2] = (byte)n3;
        // Completing column 0 of a row unlocks columns 1 and 2; completing both 1 and 2 unlocks 3
        // to 6. Cells already at -1 or done are left alone by unlockCell.
        if (GameScreen.gridCells[n * 7 + 0] >= 1) {
            unlockCell(n, 1);
            unlockCell(n, 2);
        }
        if (GameScreen.gridCells[n * 7 + 1] >= 1 && GameScreen.gridCells[n * 7 + 2] >= 1) {
            unlockCell(n, 3);
            unlockCell(n, 4);
            unlockCell(n, 5);
            unlockCell(n, 6);
        }
        // Only row 1 can set completedFlag, and only once, when all seven of its cells are done.
        if (n == 1 && GameScreen.completedFlag == 0) {
            int n4;
            for (n4 = 0; n4 < 7 && GameScreen.gridCells[n * 7 + n4] >= 1; ++n4) {}
            if (n4 == 7) {
                GameScreen.completedFlag = 1;
                GameScreen.levelCleared = true;
            }
        }
        saveProgress();
    }

    public static final void unlockCell(final int n, final int n2) {
        if (GameScreen.gridCells[n * 7 + n2] == -2) {
            GameScreen.gridCells[n * 7 + n2] = -1;
            // Clearing the row's flag records that this row now has a newly unlocked cell.
            GameScreen.loadBuffer[n] = 0;
        }
    }

    public static final boolean updateBestScore(final int n, final int n2) {
        if (n2 > GameScreen.bestScores[n]) {
            GameScreen.bestScores[n] = n2;
            saveProgress();
            return true;
        }
        return false;
    }

    public static final boolean anyUnlocked() {
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.mapBuffer[i] == 1) {
                return true;
            }
        }
        return false;
    }

    public static final boolean anyFlagSet() {
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.mapBuffer[i] != 0) {
                return true;
            }
        }
        return false;
    }

    public static final void acknowledgeUnlocks() {
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.mapBuffer[i] == 1) {
                GameScreen.mapBuffer[i] = 2;
            }
        }
    }

    public static final boolean hasCells() {
        // True as soon as column 0 is done in at least one row.
        if (GameScreen.gridCells[0] < 1 && GameScreen.gridCells[7] < 1 && GameScreen.gridCells[14] < 1) {
            return false;
        }
        return true;
    }

    public static final void saveProgress() {
        // The record is always 100 bytes, with bytes after the 47 written ones left zero;
        // loadProgress rejects any other length.
        final byte[] array = new byte[100];
        encodeState(array);
        try {
            final RecordStore open = RecordStore.openRecordStore("FT_GL", true);
            if (open.getNumRecords() == 0) {
                // The first record added to an empty store takes id 1, which the setRecord call
                // below and loadProgress rely on.
                open.addRecord(array, 0, 100);
            }
            else {
                open.setRecord(1, array, 0, 100);
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void loadProgress() {
        int n = 0;
        try {
            final RecordStore open = RecordStore.openRecordStore("FT_GL", true);
            if (open.getNumRecords() == 0) {
                n = 1;
            }
            else {
                final byte[] record;
                if ((record = open.getRecord(1)).length != 100) {
                    n = 1;
                }
                else {
                    decodeState(record);
                }
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // A missing record, a wrong-sized record or a failure while reading all fall back to
        // defaults, which are saved at once.
        if (n != 0) {
            resetProgress();
        }
    }

    /*
     * true when two rectangles, each given as left, top, right, bottom, overlap
     */
    public static final boolean rectsOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        // Edges are inclusive, so rectangles that only share a border row or column count as
        // overlapping.
        if (n3 >= n5 && n2 <= n8 && n <= n7 && n4 >= n6) {
            return true;
        }
        return false;
    }

    /*
     * counts the set bits
     */
    public static final int bitCount(long n) {
        int n2 = 0;
        while (n != 0L) {
            // Clearing the lowest set bit each pass makes the loop run once per set bit, at most
            // 64 times even for negative values.
            n &= n - 1L;
            ++n2;
        }
        return n2;
    }

    /*
     * index of a randomly chosen set bit, -1 if none is set
     */
    public static final int randomSetBit(long n) {
        int index = -1;
        int count;
        if ((count = bitCount(n)) > 0) {
            int n2 = -1;
            // Masking with 0x7FFFFFFF clears the sign so the remainder lies in 0 to count-1; the
            // walk below then stops on that many-plus-one-th set bit.
            final int n3 = (random.nextInt() & 0x7FFFFFFF) % (count - 1 - 0 + 1) + 0;
            // Example: n = 0b1010 has count 2; a pick of 1 skips bit 1 and stops on bit 3,
            // returning 3.
            while (n2 < n3) {
                if ((n & 0x1L) == 0x1L) {
                    ++n2;
                }
                n >>= 1;
                ++index;
            }
        }
        return index;
    }

    /*
     * integer square root by Newton's method, seeded from a per-nibble lookup
     */
    public static final int sqrtLong(final long n) {
        if (n <= 0L) {
            return 0;
        }
        long n2 = n;
        byte b = 0;
        while (n2 > 15L) {
            n2 >>= 4;
            b += 4;
        }
        // The seed shift adds the bit count gathered from whole nibbles to a 3-bit entry picked by
        // the leading nibble, then halves it, so the first Newton estimate lands near the root and
        // only a few iterations follow.
        long n3 = n >> ((byte)(b + (4919131752702878224L >> (byte)(n2 * 4L) & 0x7L)) >> 1);
        while (true) {
            // Iteration stops once two successive estimates differ by at most 1, so the result can
            // be one above or below the exact floor of the root.
            final long n4 = n3 + n / n3 >> 1;
            if (n3 - n4 <= 1L && n4 - n3 <= 1L) {
                return (int)n4;
            }
            n3 = n4;
        }
    }

    public static final void fillGradient(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
        final int n8 = n5 >> 16;
        final int n9 = (n5 & 0xFF00) >> 8;
        final int n10 = n5 & 0xFF;
        final int n11 = n6 >> 16;
        final int n12 = (n6 & 0xFF00) >> 8;
        final int n13 = n6 & 0xFF;
        if (b) {
            for (int i = 0; i < n3; i += n7) {
                // Colours are 0xRRGGBB. The first band gets the n5 colour and later bands move
                // toward n6; each band is n7 wide, and n7 must be positive or the loop never ends.
                graphics.setColor((n11 + (n8 - n11) * (n3 - i) / n3 & 0xFF) << 16 | (n12 + (n9 - n12) * (n3 - i) / n3 & 0xFF) << 8 | n13 + (n10 - n13) * (n3 - i) / n3 & 0xFF);
                graphics.fillRect(n + i, n2, n7, n4);
            }
        }
        else {
            for (int j = 0; j < n4; j += n7) {
                graphics.setColor((n11 + (n8 - n11) * (n4 - j) / n4 & 0xFF) << 16 | (n12 + (n9 - n12) * (n4 - j) / n4 & 0xFF) << 8 | n13 + (n10 - n13) * (n4 - j) / n4 & 0xFF);
                graphics.fillRect(n, n2 + j, n3, n7);
            }
        }
    }

    public static final int clamp(final int n, final int n2, final int n3) {
        if (n < n2) {
            return n2;
        }
        if (n > n3) {
            return n3;
        }
        return n;
    }

    /*
     * approximate distance between two points
     */
    public static final int approxDistance(final int n, final int n2, final int n3, final int n4) {
        int n5 = n - n3;
        int n6 = n2 - n4;
        if (n5 < 0) {
            n5 = -n5;
        }
        if (n6 < 0) {
            n6 = -n6;
        }
        if (n6 >= n5) {
            if (n6 == 0) {
                return 0;
            }
            // Approximates the true distance as max + min*min*0.43/max; for (100, 100) this gives
            // 100 + 42 = 142 against the true 141.4. The product min*min*110 overflows int once
            // the smaller difference passes about 4400.
            return n6 + (n5 * n5 * 110 / n6 >> 8);
        }
        else {
            if (n5 == 0) {
                return 0;
            }
            return n5 + (n6 * n6 * 110 / n5 >> 8);
        }
    }

    public static final void drawTooltip(final Graphics graphics, final String s, final int n, final boolean b, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int n7;
        // A single-line text gets a box fitted to its measured width; wrapped text uses the full
        // wrap width n5. Both add 6 px padding.
        if (GameScreen.sprites[n].drawText(null, s, 0, 0, n5, -1, -1, 20, 3, true) == 1) {
            GameScreen.sprites[n].measureLine(s);
            n7 = Sprite.lineWidth + 6;
        }
        else {
            n7 = n5 + 6;
        }
        final int n8 = GameScreen.sprites[n].drawText(null, s, 0, 0, n5, -1, -1, 20, 1, true) + 6;
        // Above the anchor the box is clamped to stay on the 204 px high screen; below it starts 4
        // px under n3.
        final int n9 = b ? clamp(n3 - (n8 + 4), 0, 204 - n8 - 4) : clamp(n3 + 4, 4, 204 - n8);
        // n6 of 1 forces the box to the left, 2 to the right; otherwise it flips left when its
        // right edge would pass 205.
        final boolean b2 = (n6 == 1) || (n6 != 2 && n2 + n4 + n7 > 205);
        final int n10 = b2 ? (n2 - n4 - n7) : (n2 + n4);
        graphics.setColor(16777215);
        graphics.fillRect(n10, n9, n7, n8);
        graphics.setColor(0);
        graphics.drawRect(n10, n9, n7, n8);
        GameScreen.sprites[4].drawFrame(graphics, b ? 0 : 1, b2 ? (n10 + n7) : n10, b ? (n9 + n8) : n9, b2 ? 1 : 0, 0, 0);
        GameScreen.sprites[n].drawText(graphics, s, n10 + (n7 >> 1), n9 + (n8 >> 1), n7 - 6, -1, -1, 3, 0, true);
    }

    public static final String padNumber(final int n, final int n2) {
        // Pads with leading zeros to width n2, so (7, 3) gives "007"; longer numbers are returned
        // unchanged.
        String string = "" + n;
        int n3 = string.length();
        while (n3++ < n2) {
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
        GameScreen.bonusPoints = -1;
        GameScreen.cachedTop = -1;
        GameScreen.bulletCount = -1;
        // The buffer covers the 208 x 204 screen rounded up to whole tiles plus one extra tile
        // each way. With 16 x 16 tiles, 13 columns and 13 rows become a 224 x 224 image.
        final int lifeCount = 208 % tileWidth == 0 ? (208 / tileWidth) : (208 / tileWidth + 1);
        final int ammoCount = 204 % tileHeight == 0 ? (204 / tileHeight) : (204 / tileHeight + 1);
        GameScreen.lifeCount = (lifeCount + 1) * GameScreen.tileWidth;
        GameScreen.ammoCount = (ammoCount + 1) * GameScreen.tileHeight;
        GameScreen.mapImage = Image.createImage(GameScreen.lifeCount, GameScreen.ammoCount);
        GameScreen.mapGraphics = GameScreen.mapImage.getGraphics();
    }

}
