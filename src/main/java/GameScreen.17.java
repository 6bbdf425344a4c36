import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable{

    public static Random random = new Random();
    public static Image spriteSheet;
    public static Graphics graphics;
    public static Image backImage;
    public static int screenWidth;
    public static int screenHeight;
    public static short slotStates[][];
    public static int bonusSlots[];
    public static Sprite sprites[];
    public static byte levelData[][];
    public static byte frameData[][];
// Text strings loaded from /TEXTS
    public static String strings[];
    public static byte frameData2[][][];
    public static int levelFlags[][];
    public static int centerX;
    public static int centerY;
    public static boolean gameOver;
    public static boolean paused;
    public static boolean animating;
    public static short bounceOffsets[];
    public static short noteFrequencies[];
    public static Player players[];
    public static int currentPlayer;
    public static int musicTrack;
    public static int nextMusicTrackId;
    public static boolean soundEnabled;
    public static int cursorCol;

    static DataInputStream input;
    static String configNames[];
    static int configValues[];
    static int configFlags[];
    static int configCount;
    static int currentFile;
    static int loadCursor;
    static int pendingFlag;
    static int layerIndex;
    static int pageAIndex;
    static int pageBIndex;
    static int pageDIndex;
    static int pageEIndex;

    static byte decodeBuffer[];
    static int decodeCount;
    static long lzmaRange;
    static long lzmaCode;
    static int chunkSize;
    static byte chunkBuffer[];
    static short chunkShorts[];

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
        layerIndex = 0;
        pageAIndex = 0;
        pageBIndex = 0;
        pageDIndex = 0;
        pageEIndex = 0;
        // -1 matches no file, so the next loadBlock reopens one.
        currentFile = -1;
        pendingFlag = 0;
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
            configValues = new int[fileCount];
            for(int i = 0; i < fileCount; i++)
                configNames[i] = readString();
            for(int i = 0; i < fileCount; i++)
                configValues[i] = readInt();
            configCount = readShort();
            configFlags = new int[4 * configCount];
            for(int i = 0; i < configFlags.length; i++)
                configFlags[i] = readInt();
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
    static final boolean shouldUnload(int offset, int bit, boolean checkMode)
    {
        return (configFlags[offset + 0] & 0x100) != 0 && ((configFlags[offset + 1] & 1 << bit) == 0 || checkMode && (configFlags[offset + 2] & 1 << centerY + 16) == 0);
    }

    // True for an entry not yet loaded that the given stage (and current sub-stage) needs
    static final boolean shouldLoad(int offset, int bit, boolean checkMode)
    {
        return (configFlags[offset + 0] & 0x100) == 0 && (configFlags[offset + 1] & 1 << bit) != 0 && (!checkMode || (configFlags[offset + 2] & 1 << centerY + 16) != 0);
    }

    // The first call frees entries no longer needed; each following call loads the next
    // needed block. Returns true once everything has been loaded.
    static final boolean loadStep()
    {
        int curCenterX = centerX;
        boolean gameEnded = gameOver;
        int curCenterY = centerY;
        boolean cleanup = true;
        // loadCursor 0 marks the freeing pass; any other value is the next entry index plus one.
        if(loadCursor == 0)
        {
            layerIndex = 0;
            pageAIndex = 0;
            pageBIndex = 0;
            pageDIndex = 0;
            pageEIndex = 0;
            for(int i = 0; i < configCount;)
            {
                // Each entry is four ints: [0] low byte is the type (0 starts a sprite group, 1
                // continues it, 2 to 5 name the page arrays) plus 0x100 once loaded, [1] stage
                // bits, [2] file index in the low 16 bits and sub-stage bits above them, [3] byte
                // offset in that file.
                int flags = configFlags[4 * i + 0] & 0xFF;
                if(flags == 0)
                {
                    int nextIndex = 0;
                    int j = i;
                    // A sprite group is a type 0 entry plus the type 1 entries after it. Bit j - i
                    // stands for palette j - i, so a group holds at most 32 entries.
                    do
                    {
                        if(shouldUnload(4 * j, curCenterX, gameEnded))
                        {
                            if(sprites[layerIndex] != null && sprites[layerIndex].cachedImages != null)
                                sprites[layerIndex].cachedImages[j - i] = null;
                            configFlags[4 * j + 0] &= 0xFF;
                        } else
                        if((configFlags[4 * j + 1] & 1 << curCenterX) != 0 && (!gameEnded || (configFlags[4 * i + 2] & 1 << curCenterY + 16) != 0))
                            nextIndex |= 1 << j - i;
                        j++;
                    } while(j < configCount && (configFlags[4 * j + 0] & 0xFF) == 1);
                    i = j;
                    // The whole sprite is dropped once no palette of its group is wanted.
                    if(sprites[layerIndex] != null && nextIndex == 0)
                        sprites[layerIndex] = null;
                    layerIndex++;
                    continue;
                }
                if((configFlags[4 * i + 0] & 0xFF) == 2)
                {
                    if(shouldUnload(4 * i, curCenterX, gameEnded))
                    {
                        frameData[pageAIndex] = null;
                        configFlags[4 * i + 0] &= 0xFF;
                    }
                    i++;
                    // Page indices advance for every entry of their type, loaded or not, so each
                    // array slot matches its entry's rank in the table.
                    pageAIndex++;
                } else
                if((configFlags[4 * i + 0] & 0xFF) == 3)
                {
                    if(shouldUnload(4 * i, curCenterX, gameEnded))
                    {
                        levelData[pageBIndex] = null;
                        configFlags[4 * i + 0] &= 0xFF;
                    }
                    i++;
                    pageBIndex++;
                } else
                if((configFlags[4 * i + 0] & 0xFF) == 4)
                {
                    if(shouldUnload(4 * i, curCenterX, gameEnded))
                    {
                        frameData2[pageDIndex] = (byte[][])null;
                        configFlags[4 * i + 0] &= 0xFF;
                    }
                    i++;
                    pageDIndex++;
                } else
                if((configFlags[4 * i + 0] & 0xFF) == 5)
                {
                    if(shouldUnload(4 * i, curCenterX, gameEnded))
                    {
                        levelFlags[pageEIndex] = null;
                        configFlags[4 * i + 0] &= 0xFF;
                    }
                    i++;
                    pageEIndex++;
                }
            }

            // Memory is collected before any new block is loaded.
            System.gc();
            layerIndex = 0;
            pageAIndex = 0;
            pageBIndex = 0;
            pageDIndex = 0;
            pageEIndex = 0;
            loadCursor++;
            cleanup = false;
        } else
        {
            int j;
            // The loop stops after one block is loaded, so each call reads at most one block.
            for(j = loadCursor - 1; j < configCount && cleanup;)
            {
                int flags = configFlags[4 * j + 0] & 0xFF;
                if(flags == 0)
                {
                    int nextIndex = 0;
                    int loadMask = 0;
                    int treeIndex = j;
                    do
                    {
                        if(shouldLoad(4 * treeIndex, curCenterX, gameEnded))
                        {
                            loadMask |= 1 << treeIndex - j;
                            configFlags[4 * treeIndex + 0] |= 0x100;
                        }
                        if((configFlags[4 * treeIndex + 1] & 1 << curCenterX) != 0)
                            nextIndex |= 1 << treeIndex - j;
                        treeIndex++;
                    } while(treeIndex < configCount && (configFlags[4 * treeIndex + 0] & 0xFF) == 1);
                    if(loadMask != 0)
                    {
                        // The sprite is rebuilt with every palette the stage wants, not only the
                        // newly marked ones.
                        loadBlock(j, nextIndex, treeIndex);
                        cleanup = false;
                    }
                    j = treeIndex;
                    layerIndex++;
                } else
                {
                    if(shouldLoad(4 * j, curCenterX, gameEnded))
                    {
                        loadBlock(j, 0, j + 1);
                        configFlags[4 * j + 0] |= 0x100;
                        cleanup = false;
                    }
                    j++;
                    if(flags == 2)
                        pageAIndex++;
                    else if(flags == 3)
                        pageBIndex++;
                    else if(flags == 4)
                        pageDIndex++;
                    else if(flags == 5)
                        pageEIndex++;
                }
                if(j >= configCount)
                    cleanup = false;
            }

            if(j < configCount)
            {
                // Storing j + 1 keeps 0 free for the freeing pass.
                loadCursor = j + 1;
                cleanup = false;
            }
            else
            {
                // Finishing sets loadCursor back to 0, so the next call starts a new freeing pass.
                resetStream();
                paused = false;
                cleanup = true;
            }
        }
        return cleanup;
    }

    static final void loadBlock(int start, int flags, int end)
    {
        // A block runs to the next entry's offset. When it is the last entry, or the next offset
        // is 0 because a new file starts, it runs to the end of the file. Offsets 100 and 340 give
        // 240 bytes.
        boolean isEndOfBlock = end == configCount || configFlags[end * 4 + 3] == 0;
        int size = 0;
        if(isEndOfBlock)
            size = configValues[configFlags[4 * start + 2] & 0xFFFF] - configFlags[4 * start + 3];
        else
            size = configFlags[end * 4 + 3] - configFlags[4 * start + 3];
        try
        {
            // Blocks from the same file reuse the open stream. Switching files reopens the stream
            // at position 0.
            if((configFlags[start * 4 + 2] & 0xFFFF) != currentFile)
            {
                currentFile = configFlags[4 * start + 2] & 0xFFFF;
                openResource(new StringBuffer().append("/").append(configNames[currentFile]).toString());
                pendingFlag = 0;
            }
            if((configFlags[4 * start + 0] & 0xFF) == 0)
            {
                if(sprites[layerIndex] != null)
                    sprites[layerIndex] = null;
                sprites[layerIndex] = new Sprite();
                sprites[layerIndex].load(readBlock(configFlags[4 * start + 3], size), 0);
                for(int i = 0; i < sprites[layerIndex].paletteCount; i++)
                {
                    if((flags & 1 << i) != 0)
                        sprites[layerIndex].buildImages(i, 0, -1, -1);
                }

                sprites[layerIndex].clearData();
            }
            else if((configFlags[4 * start + 0] & 0xFF) == 2)
            {
                frameData[pageAIndex] = readBlock(configFlags[4 * start + 3], size);
            }
            else if((configFlags[4 * start + 0] & 0xFF) == 3)
            {
                levelData[pageBIndex] = readBlock(configFlags[4 * start + 3], size);
            } else if((configFlags[4 * start + 0] & 0xFF) == 4)
            {
                int offset = 0;
                byte packedData[] = readBlock(configFlags[4 * start + 3], size);
                // Type 4 data: a count byte, then for each array a big-endian 2-byte length and
                // its bytes. 01 00 03 plus three bytes yields one 3-byte array.
                frameData2[pageDIndex] = new byte[packedData[offset++]][];
                for(int i = 0; i < frameData2[pageDIndex].length; i++)
                {
                    frameData2[pageDIndex][i] = new byte[(packedData[offset++] & 0xff) << 8 | packedData[offset++] & 0xff];
                    System.arraycopy(packedData, offset, frameData2[pageDIndex][i], 0, frameData2[pageDIndex][i].length);
                    offset += frameData2[pageDIndex][i].length;
                }

            } else if((configFlags[4 * start + 0] & 0xFF) == 5)
            {
                int offset = 0;
                byte packedData[] = readBlock(configFlags[4 * start + 3], size);
                // Type 5 data: a little-endian 2-byte count, then that many little-endian 4-byte
                // ints. Count bytes 02 00 give 2.
                int count = packedData[offset++] & 0xff | (packedData[offset++] & 0xff) << 8;
                levelFlags[pageEIndex] = new int[count];
                for(int i = 0; i < count; i++)
                {
                    levelFlags[pageEIndex][i] = packedData[offset++] & 0xff | ((packedData[offset++] & 0xff) << 8) | ((packedData[offset++] & 0xff) << 16) | ((packedData[offset++] & 0xff) << 24);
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
        // pendingFlag is the stream position and only moves forward, so blocks of one file must be
        // read in ascending offset order.
        int needSkip = offset - pendingFlag;
        if(needSkip > 0)
        {
            skipBytes(needSkip);
            pendingFlag += needSkip;
        }
        byte matched[] = new byte[size];
        readFully(matched);
        pendingFlag += size;
        return matched;
    }

    // Yields 255 once the compressed input is exhausted
    private static int nextInputByte()
    {
        if(chunkSize == decodeCount)
            return 255;
        return decodeBuffer[chunkSize++] & 0xff;
    }

    private static void initDecoder(byte data[], int count)
    {
        decodeBuffer = data;
        decodeCount = count;
        chunkSize = 0;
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
        long bound = (lzmaRange >> 11) * chunkShorts[index];
        if(lzmaCode < bound)
        {
            lzmaRange = bound;
            chunkShorts[index] += 2048 - chunkShorts[index] >> 5;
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
            chunkShorts[index] -= chunkShorts[index] >> 5;
            if(lzmaRange < 0x1000000L)
            {
                lzmaCode = lzmaCode << 8 | nextInputByte();
                lzmaRange <<= 8;
            }
            return 1;
        }
    }

    private static int decodeLiteral(int index, byte symbol)
    {
        // Returns 256 to 511, and callers keep the low 8 bits. While decoded bits equal those of
        // the reference byte, match-specific probabilities are used; after the first mismatch the
        // plain tree takes over.
        int result = 1;
        do
        {
            int match = (symbol >> 7) & 1;
            symbol <<= 1;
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

    private static int decodeDirectBits(int index, int bits)
    {
        int result = 1;
        for(int i = bits; i > 0; i--)
            result = (result << 1) + decodeBit(index + result);

        // Removes the leading marker bit: with 6 bits the tree ends at 64 to 127, and 0 to 63 is
        // returned.
        return result - (1 << bits);
    }

    private static int decodeDistance(int index, int posState)
    {
        // Low tree gives 0 to 7 (chosen by posState), mid tree 8 to 15, high tree 16 to 271. The
        // caller adds 2, giving 2 to 273.
        if(decodeBit(index + 0) == 0)
            return decodeDirectBits(index + 2 + (posState << 3), 3);
        if(decodeBit(index + 1) == 0)
            return 8 + decodeDirectBits(index + 130 + (posState << 3), 3);
        else
            return 16 + decodeDirectBits(index + 258, 8);
    }

    private static int decodeBitTreeReverse(int index, int bits)
    {
        int m = 1;
        int result = 0;
        int i = 0;
        int bit;
        for(; i < bits; i++)
        {
            bit = decodeBit(index + m);
            m = (m << 1) + bit;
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

    // LZMA decoding into chunkBuffer; returns 2 when the probability table is too small
    private static int decodeLzma(int probsBytes, int lc, int lp, int pb, byte inputBuffer[], int inputSize, int outSize)
    {
        // 1846 fixed probabilities, then 768 per literal context. With lc 3 and lp 0 that is 1846
        // + 6144 = 7990 entries.
        int probCount = 1846 + (768 << lc + lp);
        short probs[] = chunkShorts;
        int i = 0;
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
            if(decodeBit(0 + (i << 4) + posState) == 0)
            {
                // The literal context joins the low lp bits of the position with the top lc bits
                // of the previous byte.
                int index = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                // i is the LZMA state, 0 to 11. After a literal, states 0 to 3 become 0, 4 to 9
                // drop by 3 and 10 to 11 drop by 6.
                if(i < 4)
                    i = 0;
                else if(i < 10)
                    i -= 3;
                else
                    i -= 6;
                // The first literal after a match is decoded against the byte at distance rep0.
                if(matchPending != 0)
                {
                    prevByte = decodeLiteral(index, chunkBuffer[pos - rep0]) & 0xFF;
                    matchPending = 0;
                } else
                {
                    prevByte = decodeBitTree(index) & 0xFF;
                }
                chunkBuffer[pos++] = (byte)prevByte;
                continue;
            }
            matchPending = 1;
            int len;
            if(decodeBit(192 + i) == 1)
            {
                if(decodeBit(204 + i) == 0)
                {
                    if(decodeBit(240 + (i << 4) + posState) == 0)
                    {
                        // A short rep copies a single byte from rep0.
                        i = i < 7 ? 9 : 11;
                        prevByte = chunkBuffer[pos - rep0] & 0xFF;
                        chunkBuffer[pos++] = (byte)prevByte;
                        continue;
                    }
                } else
                {
                    int distance;
                    if(decodeBit(216 + i) == 0)
                    {
                        distance = rep1;
                    } else
                    {
                        if(decodeBit(228 + i) == 0)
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
                // decodeDistance returns a match length minus 2, not a distance.
                len = decodeDistance(1332, posState);
                i = i < 7 ? 8 : 11;
            } else
            {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                i = i < 7 ? 7 : 10;
                len = decodeDistance(818, posState);
                int posSlot;
                // The slot table is chosen by length; all lengths of 5 or more share the last
                // table.
                if((posSlot = decodeDirectBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4)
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
                prevByte = chunkBuffer[pos - rep0] & 0xFF;
                chunkBuffer[pos++] = (byte)prevByte;
            } while(--len > 0 && pos < outSize);
        }
        return 0;
    }

    public static final void decompress(byte[] data)
    {
        // Header: one properties byte, four dictionary-size bytes, eight size bytes.
        byte props[] = new byte[13];
        byte encoded[] = new byte[data.length - 13];
        System.arraycopy(data, 0, props, 0, 13);
        System.arraycopy(data, 13, encoded, 0, encoded.length);
        setupDecoder(props, encoded);
        // The probability table is dropped as soon as decoding ends.
        chunkShorts = null;
        System.gc();
    }

    private static void setupDecoder(byte[] propsBuffer, byte payload[])
    {
        try
        {
            int props[] = new int[13];
            for(int i = 0; i < 5; i++)
                props[i] = propsBuffer[i] & 0xff;

            // Only the low four size bytes are used, little-endian: 00 10 00 00 gives 4096. The
            // dictionary size is never read.
            int size = 0;
            for(int i = 0; i < 4; i++)
                size += (propsBuffer[i + 5] & 0xff) << i * 8;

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
            chunkBuffer = new byte[size];
            chunkShorts = new short[count / 2];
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
        byte data[] = new byte[stream.available()];
        stream.read(data);
        stream.close();

        return data;
    }

    private static final byte[] loadResourceBytes(String path)
    {
        try
        {
            InputStream stream = GloftFABA.instance.getClass().getResourceAsStream(path);
            byte[] data = readStream(stream);
            return data;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Synchronized because decoding works on shared static buffers. chunkBuffer is handed to the
     * caller and cleared.
     */
    static final synchronized byte[] loadDecompressed(String path)
    {
        try
        {
            byte data[] = loadResourceBytes(path);
            decompress(data);
            System.gc();
            byte buffer[] = chunkBuffer;
            chunkBuffer = null;
            return buffer;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
}
