/*
 * Holds the static runtime the game shares: key and pointer state, fixed-point trigonometry from
 * lookup tables with 256 angle units per turn, a reader for packed resource files, an LZMA
 * decoder, string tables, single-record persistence and little- or big-endian byte packing.
 * Resource reading is stateful: loadResource or loadFromStream reads the header and the first
 * segment's offset table, seekSegment picks the segment holding a block and positions its stream,
 * and readBlock, readIntArray, readShortArray or the string loaders then consume that block. The
 * stream, its byte count streamPos, the segment index and the compression flag are shared statics,
 * so only one resource can be read at a time. The constructor must run first because the loaders
 * open assets through instance, and appContext must be set before any asset opens.
 */
package com.tencent.game.event;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

public class GLLib {
    /**
     * Stream of the resource file or segment file now open; null after closeStream, which
     * seekSegment takes as a cue to reopen.
     */
    private static InputStream inputStream;
    /**
     * Bytes consumed from inputStream since it was opened; seekTo compares it with a target offset
     * to choose between skipping and reopening, so every read path must add what it consumes.
     */
    private static int streamPos;
    /**
     * Total block count over all segments; loadSegmentOffsets uses it as the end bound of the last
     * segment.
     */
    private static short totalSize;
    /**
     * Byte offsets of the current segment's blocks plus one end offset, so block k's stored length
     * is entry k+1 minus entry k.
     */
    private static int[] segmentOffsets;
    private static short segmentCount;
    /**
     * First block index of each segment in ascending order; seekSegment scans it from the end for
     * the last start not above the wanted block.
     */
    private static short[] segmentStarts;
    private static int currentSegment;
    /**
     * Set by seekSegment from the block's first byte; tells the readers whether to run the LZMA
     * decoder.
     */
    private static boolean isCompressed;
    private static byte[] skipBuffer;
    /**
     * Adaptive 11-bit decoder probabilities, where 2048 means certainty and 1024 an even chance;
     * allocated per decompressLzma call and dropped afterwards.
     */
    private static short[] lzmaProbs;
    /**
     * stringOffsets holds stringCount + 1 byte positions into stringBytes; stringTable caches the
     * decoded strings once buildStringCache runs, after which the raw arrays are dropped.
     */
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringTable;
    private static RecordStore recordStore;
    /**
     * Platform key code to game key index; getKeyCode consults it before altCodeMap.
     */
    private static Hashtable codeMap;
    private static Hashtable altCodeMap;
    public static Context appContext;
    /**
     * First byte of the block seekSegment last positioned on, reduced by 127 when it marks the
     * block as compressed.
     */
    static int currentByte;
    static byte[] lzmaInput;
    static int lzmaInputLength;
    /**
     * Range decoder width and code value, held in longs so unsigned 32-bit arithmetic never turns
     * negative.
     */
    static long rangeSize;
    static long rangeCode;
    static int lzmaInputEnd;
    /**
     * Decoder output, sized from the header by decompressLzma; readBlockImpl takes it and nulls it
     * before the next decompression.
     */
    static byte[] outputBuffer;
    static int lzmaInputPos;
    static int stringCount;
    public static Handler handler;
    static int initState;
    static long frameStartTime;
    public static int frameCount;
    /** Milliseconds of the last frame; the main loop sets it. */
    public static int frameTime = 62;
    public static long startTime;
    public static int currentState;
    public static int nextState;
    public static int previousState;
    public static GLLib instance;
    /**
     * State of 25 game key indices; isKeyPressed accepts only the value 1, isKeyDown any positive
     * value.
     */
    static byte[] keyStates;
    static byte[] pendingReleases;
    static byte[] touchStates;
    static byte[] touchStates2;
    static Random random;
    /**
     * Sine values for angles 0 to angle90 inclusive; sinLookup mirrors them into the other
     * quadrants, so the table needs at least 65 entries.
     */
    private static int[] sinTable;
    private static int[] cosTable;
    /**
     * Filled on first use by atan2Full with the angles for slopes 0/256 to 256/256.
     */
    private static int[] atanTable;
    /**
     * Name of the open resource; loadResource skips reopening when asked for the same name, and
     * seekSegment builds segment file names from it.
     */
    private static String currentName;
    public static Graphics screenGraphics = null;
    private static Graphics nullGraphics = null;
    public static Graphics backGraphics = null;
    private static int screenWidth = 480;
    private static int screenHeight = 320;
    private static int frameRate = 16;
    /**
     * Fixed at class load: 1000 / 16 = 62. Changing frameRate later does not update it.
     */
    private static int frameDelay = 1000 / frameRate;
    private static int lastState = -1;
    private static Image cachedImage = null;
    private static Graphics cachedGraphics = null;
    private static boolean soundOn = true;
    static int tickCount = 0;
    static boolean enabled = true;
    /**
     * Pointer coordinates use -1 for none, the sentinel that isFirstDown, isPressActive and
     * isReleaseActive test.
     */
    private static int firstX = -1;
    private static int firstY = -1;
    private static int releaseX = -1;
    private static int releaseY = -1;
    private static int pressX = -1;
    private static int pressY = -1;
    private static boolean pointerDown = false;
    private static boolean pointerEnabled = true;
    static int pendingTouchStart = -9999;
    static short touchIndex = 0;
    static int pendingTouchEnd = -9999;
    /**
     * Angles use 256 units per full turn: degreesToFixed gives 64, 128, 192 and 256 for these four
     * constants.
     */
    static final int angle90 = degreesToFixed(90);
    static final int angle180 = degreesToFixed(180);
    static final int angle270 = degreesToFixed(270);
    static final int angle360 = degreesToFixed(360);
    /**
     * divFixed(46080, 804) rounds 46080 * 256 / 804 to 14672, about 57.31 in 8.8 fixed point.
     */
    private static final int DEGREES_PER_RADIAN = divFixed(46080, 804);
    /**
     * divFixed(256, 360) gives 182, about 0.711 angle units per degree in 8.8 fixed point.
     */
    private static final int ANGLE_UNITS_PER_DEGREE = divFixed(256, 360);
    static int[][] intMatrix = new int[2][2];
    /**
     * When hasLimit is set, decodeLzma calls throttle once every limit + 1 loop passes and gives
     * up if limit is not positive; sleepMillis chooses sleeping over yielding.
     */
    private static boolean hasLimit = false;
    private static int limit = 0;
    private static int limitCounter = 0;
    private static int sleepMillis = 0;
    /**
     * Bytes counted by the readStream helpers; readIntArray and readShortArray add it to streamPos
     * after reading inputStream directly, because those helpers leave streamPos alone.
     */
    private static int bytesRead;
    /**
     * Charset used by decodeStringAt; UTF-8, UTF-16LE and UTF-16BE go through the hand-written
     * decoders.
     */
    static String encoding = "UTF-8";
    private static boolean optionFlag = false;
    private long createdTime;

    public static final void doNothing(boolean flag) {}

    /**
     * Registers this object as instance, which the static loaders use to open assets, and builds
     * the key maps; initState -1 lets initOnce run its setup.
     */
    public GLLib() {
        instance = this;
        initState = -1;
        initCodeMaps();
        startTime = currentTimeMillis();
        createdTime = startTime;
    }

    /**
     * Allocates key and touch state, clears the pointer and seeds the random generator from the
     * uptime clock; setting initState to 0 stops a second call from discarding that state.
     */
    protected void initOnce() {
        if (initState < 0) {
            screenWidth = 480;
            screenHeight = 320;
            keyStates = new byte[25];
            pendingReleases = new byte[25];
            initTouchStates();
            resetAllPointers();
            seedRandom(currentTimeMillis());
            initState = 0;
            RecordStore.initPath();
        }
    }

    /**
     * Refills both maps from scratch; getKeyCode checks codeMap first, so a code present in both
     * maps resolves through codeMap.
     */
    protected static void initCodeMaps() {
        createMaps();
        codeMap.put(new Integer(7), new Integer(6));
        codeMap.put(new Integer(8), new Integer(7));
        codeMap.put(new Integer(9), new Integer(1));
        codeMap.put(new Integer(10), new Integer(9));
        codeMap.put(new Integer(11), new Integer(3));
        codeMap.put(new Integer(12), new Integer(5));
        codeMap.put(new Integer(13), new Integer(4));
        codeMap.put(new Integer(14), new Integer(13));
        codeMap.put(new Integer(15), new Integer(2));
        codeMap.put(new Integer(16), new Integer(15));
        codeMap.put(new Integer(18), new Integer(17));
        codeMap.put(new Integer(17), new Integer(16));
        codeMap.put(new Integer(1), new Integer(18));
        codeMap.put(new Integer(2), new Integer(19));
        codeMap.put(new Integer(-8), new Integer(24));

        altCodeMap.put(new Integer(23), new Integer(5));
        altCodeMap.put(new Integer(19), new Integer(1));
        altCodeMap.put(new Integer(20), new Integer(2));
        altCodeMap.put(new Integer(21), new Integer(3));
        altCodeMap.put(new Integer(22), new Integer(4));
    }

    /**
     * Zeroes both key arrays; does nothing until initOnce has allocated them.
     */
    public static void clearKeyStates() {
        if (keyStates != null) {
            if (pendingReleases != null) {
                for (int i = 0; i < 25; i++) {
                    keyStates[i] = 0;
                    pendingReleases[i] = 0;
                }
            }
        }
    }
    /**
     * Any positive state counts as down, and every key reads as up while input is disabled;
     * keyCode must be 0 to 24.
     */
    public static boolean isKeyDown(int keyCode) {
        if (!enabled) return false;
        return keyStates[keyCode] > 0;
    }

    /**
     * Scans from index 24 downward, so when several keys hold state 1 the highest index wins; -1
     * means none or input disabled.
     */
    public static int findPressedKey() {
        int result = -1;
        if (enabled) {
            int i = 25;
            while (--i >= 0) {
                if (keyStates[i] == 1) {
                    result = i;
                    break;
                }
            }
            // 该方法将会返回按下按键的索引
        }
        return result;
    }

    public static boolean isKeyPressed(int keyCode) {
        return enabled ? keyStates[keyCode] == 1 : false;
    }

    /**
     * Returns the live array rather than a copy, or null while input is disabled.
     */
    static byte[] getKeyStates() {
        if (!enabled) return null;
        return keyStates;
    }

    static void logError(String msg) {
    }

    static void logInfo(String msg) {
    }

    /**
     * Reads the sine and cosine tables from two blocks of one resource; a negative block index
     * clears that table. Closing the stream afterwards keeps currentName, so the next read reopens
     * through seekSegment.
     */
    static void loadTables(String name, int sinBlock, int cosBlock) {
        loadResource(name);
        if (sinBlock >= 0) sinTable = readIntArray(sinBlock);
        else sinTable = null;
        if (cosBlock >= 0) cosTable = readIntArray(cosBlock);
        else cosTable = null;
        closeStream();
    }
    static final int toFixed8(int val) {
        return val << 8;
    }
    /**
     * Reuses the single generator, so reseeding with the same value replays the same sequence.
     */
    static final void seedRandom(long seed) {
        if (random == null) random = new Random(seed);
        else random.setSeed(seed);
    }

    /**
     * Returns a value in [min, max) when max > min and max when they are equal; min 3, max 7 and r
     * = -10 give 3 + 10 % 4 = 5.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int r = random.nextInt();
            if (r < 0) r *= -1;
            return min + (r % (max - min));
        }
        return max;
    }

    static final int nextRandomInt() {
        return random.nextInt();
    }

    /**
     * Truncates when mapping degrees to 256-unit turns: 45 gives 11520 / 360 = 32, and 1 gives 0.
     */
    static final int degreesToFixed(int deg) {
        return ((deg << 8) / 360);
    }

    /**
     * A cosine is the sine a quarter turn back; a negative difference is folded by the mask in
     * sinLookup, so idx 100 becomes sin(-36), folded to 220.
     */
    static final int cosLookup(int idx) {
        return sinLookup(angle90 - idx);
    }

    /**
     * Folds the angle into one turn, then mirrors the first-quadrant table: 100 reads
     * sinTable[28], 150 gives -sinTable[22] and 220 gives -sinTable[36].
     */
    static int sinLookup(int idx) {
        idx &= 0xFF;
        if (idx <= angle90) return sinTable[idx];
        if (idx < angle180) return sinTable[angle180 - idx];
        if (idx <= angle270) return -sinTable[idx - angle180];
        return -sinTable[angle360 - idx];
    }
    /**
     * The table's scale cancels in the ratio, so the result is an 8.8 tangent whatever scale
     * sinTable uses.
     */
    static int tanLookup(int idx) {
        int cosValue = cosLookup(idx);
        if (cosValue == 0) return Integer.MAX_VALUE;
        // Returns (sin << 8) / cos. A zero cosine gives Integer.MAX_VALUE.
        return toFixed8(sinLookup(idx)) / cosValue;
    }

    /**
     * Linear search for the angle i in [start, end) whose tangent bracket holds tanVal; when none
     * matches, a range touching a quarter or three-quarter turn answers with that vertical angle,
     * otherwise 0.
     */
    private static int findAngleBracket(int start, int end, int tanVal) {
        for (int i = start; i < end; i++) {
            if (tanLookup(i) <= tanVal && tanVal < tanLookup(i + 1)) return i;
        }
        if (start == angle90 || end == angle90) return angle90;
        if (start == angle270 || end == angle270) {
            return angle270;
        }
        return 0;
    }

    /**
     * Finds the angle of (x, y) by searching the 8.8 slope (y << 8) / x within the quadrant the
     * signs select, answering the axes directly; sinTable must be loaded.
     */
    static int atan2Fixed(int x, int y) {
        if (x > 0) {
            if (y > 0) {
                return findAngleBracket(0, angle90, (y << 8) / x);
            }
            if (y != 0 && y < 0) {
                return findAngleBracket(angle270, angle360, (y << 8) / x);
            }
            return 0;
        }

        if (x == 0) {
            if (y > 0) return angle90;
            if (y != 0) return angle270;
            return 0;
        }

        if (y > 0) {
            return findAngleBracket(angle90, angle180, (y << 8) / x);
        }
        if (y == 0) return angle180;
        return findAngleBracket(angle180, angle270, (y << 8) / x);
    }

    /**
     * On first use stores atan2Fixed(256, i) for slopes i/256 up to 1, then reduces any vector to
     * one octant by dividing the smaller magnitude by the larger, keeping the index within 0 to
     * 256. dx 100, dy 50 reads atanTable[128]; dx 50, dy 100 gives angle90 - atanTable[128]. The
     * first call needs sinTable.
     */
    static int atan2Full(int dx, int dy) {
        if (atanTable == null) {
            atanTable = new int[257];
            for (int i = 0; i < 257; i++) {
                atanTable[i] = atan2Fixed(256, i);
            }
        }
        if (dx == 0) return dy > 0 ? angle90 : (dy != 0 ? angle270 : 0);

        if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) return atanTable[dy * 256 / dx];
                return angle90 - atanTable[dx * 256 / dy];
            }
            int absY = dy * -1;
            if (dx >= absY) return angle360 - atanTable[absY * 256 / dx];
            return atanTable[dx * 256 / absY] + angle270;
        }

        int absX = dx * -1;
        if (dy >= 0) {
            if (absX >= dy) return angle180 - atanTable[dy * 256 / absX];
            return atanTable[absX * 256 / dy] + angle90;
        }

        int absY = dy * -1;
        if (absX >= absY) {
            return atanTable[absY * 256 / absX] + angle180;
        }
        return angle270 - atanTable[absX * 256 / absY];
    }

    /**
     * Rounded 8.8 division: shifting by 9, adding 1 and halving rounds to nearest, so
     * divFixed(256, 360) = (131072 / 360 + 1) >> 1 = (364 + 1) >> 1 = 182.
     */
    static int divFixed(int num, int denom) {
        return (int) ((((long) num << 8 << 1) / denom) + 1L) >> 1;
    }

    static final int absInt(int val) {
        return Math.abs(val);
    }
    static final int maxInt(int a, int b) {
        return Math.max(a, b);
    }
    static final int minInt(int a, int b) {
        return Math.min(a, b);
    }

    /**
     * Asset paths are relative to the asset root, so a leading slash is dropped; a missing asset
     * yields null.
     */
    public InputStream openAsset(String name) {
        try {
            if (name.charAt(0) == '/') name = name.substring(1);
            return appContext.getAssets().open(name);
        } catch (IOException e) {
            logInfo("can't open " + name);
            return null;
        }
    }

    public InputStream openBytesStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /**
     * Wraps the bytes in a stream and reads them with the same header layout as a resource file.
     */
    static void loadFromBytes(byte[] data) {
        InputStream stream = instance.openBytesStream(data);
        loadFromStream(stream);
    }

    /**
     * Reads an in-memory resource's header: block total, segment count, each segment's first
     * block, then the first segment's offset table. Its name differs from the asset names, so any
     * later loadResource of an asset reopens.
     */
    static void loadFromStream(InputStream stream) {
        closeStream();
        currentName = "extra";
        inputStream = stream;
        totalSize = (short) readUnsignedShort();
        segmentCount = (short) readUnsignedShort();
        segmentStarts = new short[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            segmentStarts[i] = (short) readUnsignedShort();
        }
        currentSegment = 0;
        loadSegmentOffsets();
    }


    /**
     * Opens a resource file and reads its 16-bit little-endian header and first offset table,
     * unless that name is already current; clearing currentName forces a reload of the same name,
     * which seekSegment relies on.
     */
    static void loadResource(String name) {
        if (currentName == null || name.compareTo(currentName) != 0) {
            closeStream();
            currentName = name;
            inputStream = openResource(currentName);
            totalSize = (short) readUnsignedShort();
            segmentCount = (short) readUnsignedShort();
            segmentStarts = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentStarts[i] = (short) readUnsignedShort();
            }
            currentSegment = 0;
            loadSegmentOffsets();
        }
    }

    private static InputStream openResource(String name) {
        return instance.openAsset(name);
    }


    /**
     * Reads one int per block of the current segment plus an end offset; starts {0, 40, 90} with
     * 120 blocks give segment 0 41 offsets and segment 2 31.
     */
    private static void loadSegmentOffsets() {
        int len;
        if (currentSegment == segmentCount - 1) len = totalSize - segmentStarts[currentSegment];
        else len = segmentStarts[currentSegment + 1] - segmentStarts[currentSegment];
        segmentOffsets = new int[len + 1];
        for (int i = 0; i < len + 1; i++) {
            segmentOffsets[i] = readInt();
        }
    }

    /**
     * Resets streamPos to 0, which seekTo relies on when it reopens a stream and skips from the
     * start; close errors are ignored.
     */
    static void closeStream() {

        if (inputStream != null) {
            try  {
                inputStream.close();
            } catch (Exception ex) {
            }
            inputStream = null;
        }
        streamPos = 0;
        collectGarbage();
    }
    /**
     * Positions the stream on a block and returns its payload length. The segment is the last
     * whose first block is not above blockIdx, so starts {0, 40, 90} and block 57 give segment 1,
     * position 17. Changing segment or a closed stream reopens the file: segment 0 through
     * loadResource, which rereads the header, other segments from the name plus a dot and the
     * segment number, reading their offset table on entry. A first byte of 127 or more marks
     * compressed data and is excluded from the length.
     */
    static int seekSegment(int blockIdx) {
        int targetSegment = segmentCount - 1;
        while ((targetSegment >= 0) && (segmentStarts[targetSegment] > blockIdx)) {
            targetSegment--;
        }
        if (currentSegment != targetSegment) {
            if (currentName.compareTo("extra") == 0) {
                // the extra stream needs no special handling
            }
            currentSegment = targetSegment;
            closeStream();
            if (currentSegment == 0) {
                // Nulling currentName defeats the same-name check, so loadResource reopens and
                // rereads the header.
                String savedName = currentName;
                currentName = null;
                loadResource(savedName);
            } else {
                inputStream = openResource(currentName + "." + currentSegment);
                loadSegmentOffsets();
            }
        } else if (inputStream == null) {
            if (currentSegment == 0) {
                String savedName = currentName;
                currentName = null;
                loadResource(savedName);
            } else {
                // This segment's offset table is still cached, so only the stream is reopened.
                inputStream = openResource(currentName + "." + currentSegment);
            }
        }
        // Offsets count from the start of the segment's file, the same origin streamPos counts
        // from.
        int pos = blockIdx - segmentStarts[currentSegment];
        int offset = segmentOffsets[pos];
        int compressedLen = segmentOffsets[pos + 1] - segmentOffsets[pos];
        seekTo(offset);
        isCompressed = false;
        // An empty block has no marker byte and counts as uncompressed with length 0.
        if (compressedLen > 0) {
            currentByte = readUnsignedByte() & 0xFF;
            if (currentByte >= 127) {
                currentByte -= 127;
                isCompressed = true;
            }
            compressedLen--;
        }
        return compressedLen;
    }

    static byte[] readBlock(int blockIdx) {
        return readBlockImpl(blockIdx, true);
    }
    /**
     * Compressed blocks are decoded into outputBuffer, which is handed over and nulled, and any
     * decoding failure returns null; otherwise the payload is read raw, LZMA header included when
     * decompress is false.
     */
    static byte[] readBlockImpl(int blockIdx, boolean decompress) {
        byte[] retval = null;
        int len = seekSegment(blockIdx);
        if (isCompressed && decompress) {
            try {
                readCompressed(inputStream, len);
                // readCompressed reads through helpers that leave streamPos alone, so the length
                // is added here to keep seekTo right.
                streamPos += len;
                retval = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {

            }
        } else {
            retval = new byte[len];
            readFully(retval, 0, retval.length);
        }
        return retval;
    }

    /**
     * A stream cannot move backwards, so it is reopened at 0 and pos bytes are skipped; forwards
     * only the difference is skipped. At 100, target 160 skips 60, while target 40 reopens and
     * skips 40.
     */
    static void seekTo(int pos) {
        if (streamPos != pos) {
            if (streamPos > pos) {
                closeStream();
                if (currentSegment == 0) {
                    inputStream = openResource(currentName);
                } else {
                    inputStream = openResource(currentName + "." + currentSegment);
                }
            } else {
                pos -= streamPos;
            }
            skipBytes(pos);

        }
    }

    /**
     * Skips by reading into a 256-byte scratch buffer so streamPos advances through readFully; 600
     * bytes are read as 256, 256 and 88.
     */
    static void skipBytes(int len) {
        if (len != 0) {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            while (len > 256) {
                readFully(skipBuffer, 0, 256);
                len -= 256;
            }
            if (len > 0) {
                readFully(skipBuffer, 0, len);
            }
        }
    }
    /**
     * Counts a byte even when the read fails or hits the end, keeping streamPos aligned with the
     * offsets; a failed read yields 0, the end of stream -1.
     */
    static int readUnsignedByte() {
        int val = 0;
        try {
            val = inputStream.read();
        } catch (Exception e) {
        }

        streamPos++;
        return val;
    }
    /**
     * Java evaluates the left operand first, so the first byte read becomes the low byte.
     */
    static int readUnsignedShort() {
        return (readUnsignedByte() & 0xFF) | ((readUnsignedByte() & 0xFF) << 8);
    }

    static int readInt() {
        return (readUnsignedByte() & 0xFF) | ((readUnsignedByte() & 0xFF) << 8) | ((readUnsignedByte() & 0xFF) << 16) | ((readUnsignedByte() & 0xFF) << 24);
    }

    /**
     * Adds the requested length to streamPos even if a read error ends the loop early.
     */
    static int readFully(byte[] dest, int offset, int len) {
        int remaining = len;
        while (remaining > 0) {
            try {
                int n = inputStream.read(dest, offset, remaining);
                remaining -= n;
                offset += n;
            } catch (Exception e) {
                break;
            }
        }
        streamPos += len;
        return len;
    }

    /**
     * The first seekSegment only learns whether the block is compressed; readBlock seeks again,
     * and since the marker byte is already consumed, that seek reopens the stream and skips to the
     * block. Uncompressed tables are parsed straight off inputStream, and their byte count is
     * added to streamPos.
     */
    static int[] readIntArray(int blockIdx) {
        seekSegment(blockIdx);
        bytesRead = 0;
        int[] table;
        if (isCompressed) {
            byte[] dataBlock = readBlock(blockIdx);
            table = readIntArrayStream(new ByteArrayInputStream(dataBlock));
        } else {
            table = readIntArrayStream(inputStream);
            streamPos += bytesRead;
        }
        return table;
    }

    /**
     * Works like readIntArray but produces shorts.
     */
    static short[] readShortArray(int blockIdx) {
        seekSegment(blockIdx);
        bytesRead = 0;
        short[] table;
        if (isCompressed) {
            byte[] dataBlock = readBlock(blockIdx);
            table = readShortArrayStream(new ByteArrayInputStream(dataBlock));
        } else {
            table = readShortArrayStream(inputStream);
            streamPos += bytesRead;
        }
        return table;
    }

    // Range decoder input: returns 0xFF and flags the end once the input is used up.
    private static int readInputByte() {
        int value;
        if (lzmaInputPos == lzmaInputLength) {
            lzmaInputEnd = 1;
            value = 255;
        } else {
            value = lzmaInput[lzmaInputPos++] & 0xff;
        }
        return value;
    }

    /**
     * Primes the decoder with five input bytes and a full 32-bit range, as the LZMA range coder
     * format prescribes.
     */
    private static void initRangeDecoder(byte[] input, int length) {
        lzmaInput = input;
        lzmaInputLength = length;
        lzmaInputPos = 0;
        lzmaInputEnd = 0;
        rangeCode = 0L;
        rangeSize = 4294967295L;
        for (int i = 0; i < 5; i++) {
            rangeCode = rangeCode << 8 | readInputByte();
        }
    }

    /**
     * Splits the range at bound = (range >> 11) * p: a code below it decodes 0 and raises p by
     * (2048 - p) >> 5, otherwise 1 and lowers p by p >> 5. One more input byte is shifted in
     * whenever the range drops under 2^24. With p 1024 and range 2^32 - 1, bound is 2097151 *
     * 1024.
     */
    private static int decodeBit(int probIndex) {
        long bound = (rangeSize >> 11) * lzmaProbs[probIndex];
        int bit;
        if (rangeCode < bound) {
            rangeSize = bound;
            lzmaProbs[probIndex] += 2048 - lzmaProbs[probIndex] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | readInputByte();
                rangeSize <<= 8;
            }
            bit = 0;
        } else {
            rangeSize -= bound;
            rangeCode -= bound;
            lzmaProbs[probIndex] -= lzmaProbs[probIndex] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | readInputByte();
                rangeSize <<= 8;
            }
            bit = 1;
        }
        return bit;
    }

    /**
     * Literal after a match: the bits of the byte at the last match distance select a separate
     * probability set at offset 256 or 512 until a decoded bit differs from the match bit, then
     * plain tree decoding finishes. The result lies in 256 to 511 and the caller masks it.
     */
    private static int decodeMatchedLiteral(int base, byte matchByte) {
        int symbol = 1;
        do {
            int matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = decodeBit((matchBit + 1 << 8) + base + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                while (symbol < 256) {
                    symbol = decodeBit(symbol + base) | symbol << 1;
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Decodes eight bits, most significant first, through a 255-node tree; the leading 1 leaves
     * the result in 256 to 511, so the caller keeps the low byte.
     */
    private static int decodeLiteral(int base) {
        int symbol = 1;
        do {
            int shifted = symbol << 1;
            symbol = decodeBit(symbol + base) | shifted;
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Decodes numBits most significant first and removes the leading marker bit, giving a value in
     * [0, 2^numBits).
     */
    private static int decodeBitTree(int base, int numBits) {
        int symbol = 1;
        for (int i = numBits; i > 0; i--) {
            symbol = decodeBit(symbol + base) + (symbol << 1);
        }
        return symbol - (1 << numBits);
    }

    /**
     * Returns the match length minus 2: a first choice bit selects 0-7 from a 3-bit tree per
     * position state, a second selects 8-15 from another, otherwise 16-271 from an 8-bit tree. The
     * offsets 2, 130 and 258 step over the two choice bits and 16 position states of 8
     * probabilities each.
     */
    private static int decodeLength(int base, int posState) {
        return decodeBit(base + 0) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3)
                : decodeBit(base + 1) == 0 ? decodeBitTree(base + 130 + (posState << 3), 3) + 8 : decodeBitTree(base + 258, 8) + 16;
    }

    /**
     * Produces the least significant bit first while still walking the probability tree from its
     * root.
     */
    private static int decodeReverseBitTree(int base, int numBits) {
        int index = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    /**
     * Decodes bits that carry no probability, halving the range for each, on local copies written
     * back at the end.
     */
    private static int decodeDirectBits(int numBits) {
        long range = rangeSize;
        long code = rangeCode;
        int result = 0;
        for (; numBits > 0; numBits--) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | readInputByte();
            }
        }
        rangeSize = range;
        rangeCode = code;
        return result;
    }

    /**
     * Each pass decodes an is-match bit: 0 yields a literal; otherwise an is-rep bit chooses
     * between a new match with a coded distance and a repeat of one of four recent distances,
     * including a one-byte repeat. Probabilities sit at fixed offsets, with literal contexts from
     * 1846 on. Output fills outputBuffer up to outSize; nothing is decoded if probBytes is too
     * small for the probability count.
     */
    private static void decodeLzma(int probBytes, int literalContextBits, int literalPosBits, int posBits, byte[] input, int outSize) {
        int inputLength = input.length;
        // For lc 3 and lp 0 this is 768 * 8 + 1846 = 7990 probabilities.
        int probCount = (768 << literalContextBits + literalPosBits) + 1846;
        short[] probs = lzmaProbs;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posStateMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        // Every probability starts at 1024, an even chance.
        if (probBytes >= probCount << 1) {
            for (int i = 0; i < probCount; i++) {
                probs[i] = 1024;
            }
            initRangeDecoder(input, inputLength);
            if (hasLimit) {
                limitCounter = 0;
            }
            int state = 0;
            int prevByte = 0;
            int afterMatch = 0;
            while (outPos < outSize) {
                if (hasLimit) {
                    if (limit <= 0) {
                        outputBuffer = null;
                        return;
                    }
                    if (limitCounter >= limit) {
                        throttle();
                        limitCounter %= limit;
                    } else {
                        limitCounter++;
                    }
                }
                // The low posBits of the output position select the per-position probabilities.
                int posState = outPos & posStateMask;
                int nextPos;
                int distance;
                if (decodeBit((state << 4) + 0 + posState) != 0) {
                    int length;
                    if (decodeBit(state + 192) == 1) {
                        if (decodeBit(state + 204) == 0) {
                            if (decodeBit((state << 4) + 240 + posState) == 0) {
                                // single byte repeated from the last distance
                                state = state < 7 ? 9 : 11;
                                prevByte = outputBuffer[outPos - rep0] & 0xff;
                                outputBuffer[outPos] = (byte) prevByte;
                                outPos++;
                                afterMatch = 1;
                                // continue skips the distance rotation at the loop end, leaving
                                // the four distances unchanged.
                                continue;
                            }
                        } else {
                            // Repeating rep1, rep2 or rep3 moves the chosen distance to the front
                            // and shifts the ones ahead of it back by one.
                            int repDistance;
                            if (decodeBit(state + 216) == 0) {
                                repDistance = rep1;
                            } else {
                                if (decodeBit(state + 228) == 0) {
                                    repDistance = rep2;
                                } else {
                                    repDistance = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = repDistance;
                        }
                        // The distances are shifted forward by one because the rotation at the
                        // loop end pushes distance back in front, restoring the list with the
                        // chosen distance as rep0.
                        length = decodeLength(1332, posState);
                        state = state < 7 ? 8 : 11;
                        distance = rep0;
                        rep0 = rep1;
                        rep1 = rep2;
                        rep2 = rep3;
                    } else {
                        state = state < 7 ? 7 : 10;
                        length = decodeLength(818, posState);
                        // The position slot comes from a 6-bit tree chosen by the length, capped
                        // at 3.
                        distance = decodeBitTree(((length < 4 ? length : 3) << 6) + 432, 6);
                        // Slots 4 and up carry extra bits: slot 6 gives directBits 2 and base 8,
                        // so distances 8-11; slots 14 and up code all but the low four extra bits
                        // directly and those four through the align tree at 802.
                        if (distance >= 4) {
                            int directBits = (distance >> 1) - 1;
                            int distanceBase = (distance & 1 | 2) << directBits;
                            if (distance < 14) {
                                distance = decodeReverseBitTree(distanceBase + 688 - distance - 1, directBits) + distanceBase;
                            } else {
                                distance = (decodeDirectBits(directBits - 4) << 4) + distanceBase + decodeReverseBitTree(802, 4);
                            }
                        }
                        // Distances are kept one-based so the copy below can index outPos -
                        // distance directly; the reps start at 1 for the same reason.
                        distance++;
                    }
                    // Copies byte by byte, so a distance shorter than the length repeats recent
                    // bytes; the copy also stops once the output is full.
                    length += 2;
                    while (true) {
                        prevByte = outputBuffer[outPos - distance] & 0xff;
                        byte[] output = outputBuffer;
                        nextPos = outPos + 1;
                        output[outPos] = (byte) prevByte;
                        if (--length <= 0 || nextPos >= outSize) {
                            break;
                        }
                        outPos = nextPos;
                    }
                    afterMatch = 1;
                } else {
                    // The literal context combines the top lc bits of the previous byte and the
                    // low lp bits of the position, 768 probabilities each; lc 3, lp 0 and a
                    // previous byte of 0xE5 give 7 * 768 + 1846 = 7222.
                    int literalBase = (((prevByte & 0xff) >> 8 - literalContextBits) + ((outPos & literalPosMask) << literalContextBits)) * 768 + 1846;
                    // After a literal, states 0-3 become 0, 4-9 drop by 3 and 10-11 drop by 6.
                    state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
                    if (afterMatch != 0) {
                        prevByte = decodeMatchedLiteral(literalBase, outputBuffer[outPos - rep0]) & 0xff;
                        afterMatch = 0;
                    } else {
                        prevByte = decodeLiteral(literalBase) & 0xff;
                    }
                    byte[] output = outputBuffer;
                    nextPos = outPos + 1;
                    output[outPos] = (byte) prevByte;
                    // Rotates the distances the other way so the push at the loop end restores
                    // them; a literal changes no distance.
                    int swap = rep2;
                    rep2 = rep3;
                    distance = rep0;
                    rep0 = rep1;
                    rep1 = swap;
                }
                // Shared tail that pushes distance to the front of the four recent distances; only
                // a new match leaves the list changed, with its distance as rep0.
                outPos = nextPos;
                int oldRep1 = rep1;
                rep1 = rep0;
                rep0 = distance;
                rep3 = rep2;
                rep2 = oldRep1;
            }
        }
    }

    /**
     * size counts the 13-byte header plus the compressed data; a block shorter than the header
     * throws, which readBlockImpl turns into a null result.
     */
    private static void readCompressed(InputStream stream, int size) {
        byte[] header = new byte[13];
        byte[] data = new byte[size - 13];
        readStreamFully(stream, header, 0, 13);
        readStreamFully(stream, data, 0, size - 13);
        decompressLzma(header, data);
    }

    /**
     * Decodes an in-memory block that holds header and data; the result is left in outputBuffer.
     */
    public static void decompressBlock(byte[] block) {
        byte[] header = new byte[13];
        byte[] data = new byte[block.length - 13];
        System.arraycopy(block, 0, header, 0, 13);
        System.arraycopy(block, 13, data, 0, data.length);
        decompressLzma(header, data);
    }

    // Decodes an LZMA stream into outputBuffer; the 13-byte header holds the properties and output size.
    public static void decompressLzma(byte[] header, byte[] data) {
        // Only the first property byte is used; it packs (pb * 5 + lp) * 9 + lc, so 93 gives pb 2,
        // lp 0 and lc 3.
        int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xff;
        }
        int outSize = 0;
        // The output size comes from header bytes 5 to 8, little-endian; bytes 9 to 12 are not
        // read.
        for (int i = 0; i < 4; i++) {
            outSize += (header[i + 5] & 0xff) << (i << 3);
        }
        int posBits = props[0] / 45;
        props[0] %= 45;
        int literalPosBits = props[0] / 9;
        int literalContextBits = props[0] % 9;
        int probCount = (768 << literalContextBits + literalPosBits) + 1846;
        outputBuffer = new byte[outSize];
        lzmaProbs = new short[probCount];
        decodeLzma(probCount * 2, literalContextBits, literalPosBits, posBits, data, outSize);
        // Drops the probability array and the input so only outputBuffer stays reachable.
        lzmaProbs = null;
        lzmaInput = null;
        collectGarbage();
    }

    /**
     * Yields when sleepMillis is 0 or less, otherwise sleeps that long; an interruption is
     * ignored.
     */
    private static final void throttle() {
        try {
            if (sleepMillis <= 0) {
                Thread.yield();
            } else {
                Thread.sleep(sleepMillis);
            }
        } catch (Exception e) {}
    }

    /**
     * Reads a count, then count end offsets while the start of string 0 stays 0, then the string
     * bytes. Returns the bytes consumed, 4 * (count + 1) plus the data: 3 strings ending at 5, 9
     * and 12 give 16 + 12 = 28.
     */
    private static int loadStrings(InputStream in) {
        try {
            stringCount = readStreamInt(in);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readStreamInt(in);
            }
            stringBytes = new byte[stringOffsets[stringCount]];
            readStreamFully(in, stringBytes, 0, stringBytes.length);
        } catch (Exception ex) { }
        return (stringCount + 1 << 2) + stringBytes.length;
    }

    /**
     * Loads one table and caches it as strings; the stream is closed right after, so its position
     * needs no update.
     */
    static void loadStringTable(String name, int blockIdx) {
        clearStringTables();
        loadResource(name);
        seekSegment(blockIdx);
        if (isCompressed) {
            byte[] data = readBlock(blockIdx);
            loadStrings(new ByteArrayInputStream(data));
        } else {
            loadStrings(inputStream);
        }
        closeStream();
        buildStringCache();
    }

    /**
     * Joins two string tables of one resource, the second after the first; uncompressed reads add
     * the returned byte count to streamPos so the second seek lands right. Offsets {0, 4, 7} and
     * {0, 3, 5} become {0, 4, 7, 10, 12} over 12 bytes.
     */
    static void mergeStringTables(String name, int blockIdx1, int blockIdx2) {
        clearStringTables();
        loadResource(name);
        seekSegment(blockIdx1);
        if (isCompressed) {
            loadStrings(new ByteArrayInputStream(readBlock(blockIdx1)));
        } else {
            streamPos += loadStrings(inputStream);
        }
        int stringCount1 = stringCount;
        int[] stringOffsets1 = stringOffsets;
        byte[] stringBytes1 = stringBytes;
        clearStringTables();
        seekSegment(blockIdx2);
        if (isCompressed) {
            loadStrings(new ByteArrayInputStream(readBlock(blockIdx2)));
        } else {
            streamPos += loadStrings(inputStream);
        }
        int stringCount2 = stringCount;
        int[] stringOffsets2 = stringOffsets;
        byte[] stringBytes2 = stringBytes;
        // Shifts the second table's offsets by the first table's byte total; entry 0 stays
        // unshifted because the copy below skips it.
        for (int i = 1; i < stringCount2 + 1; i++) {
            stringOffsets2[i] += stringOffsets1[stringCount1];
        }
        clearStringTables();
        closeStream();
        stringCount = stringCount1 + stringCount2;
        stringOffsets = new int[stringCount + 1];
        System.arraycopy(stringOffsets1, 0, stringOffsets, 0, stringOffsets1.length);
        System.arraycopy(stringOffsets2, 1, stringOffsets, stringOffsets1.length, stringOffsets2.length - 1);
        stringBytes = new byte[stringOffsets[stringCount]];
        System.arraycopy(stringBytes1, 0, stringBytes, 0, stringBytes1.length);
        System.arraycopy(stringBytes2, 0, stringBytes, stringBytes1.length, stringBytes2.length);
        buildStringCache();
    }

    static final void setEncoding(String encName) {
        encoding = encName;
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars; a stray continuation byte or a
     * two-byte lead without a continuation empties the whole result. C3 A9 gives (0x03 << 6) |
     * 0x29 = 0xE9. The buffer has len slots because every char takes at least one byte.
     */
    static String decodeUtf8(byte[] utf8, int offset, int len) {
        char[] chars = new char[len];
        int count = 0;
        int i = offset;
        while (i < offset + len) {
            if ((utf8[i] & 0x80) == 0) {
                chars[count] = (char) utf8[i];
                count++;
                i++;
            } else if (((utf8[i] & 0xE0) != 0xE0 || i + 2 >= offset + len || (utf8[i + 1] & 0xC0) != 0x80 || (utf8[i + 2] & 0xC0) != 0x80)) {
                if (((utf8[i] & 0xC0) != 0xC0 || i + 1 >= offset + len || (utf8[i + 1] & 0xC0) != 0x80)) return "";
                chars[count] = (char) (((utf8[i] & 0x1F) << 6) | (utf8[i + 1] & 0x3F));
                count++;
                i += 2;
            } else {
                chars[count] = (char) (((utf8[i] & 0x0F) << 12) | ((utf8[i + 1] & 0x3F) << 6) | (utf8[i + 2] & 0x3F));
                count++;
                i += 3;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Builds one char per byte pair in the given order; an odd trailing byte is ignored.
     */
    static String decodeUtf16(byte[] data, int offset, int len, boolean littleEndian) {
        char[] chars = new char[len >> 1];
        for (int i = 0; i < chars.length; i++) {
            if (littleEndian) {
                chars[i] = (char) (((data[offset + (i << 1)] & 0xFF) | ((data[offset + (i << 1) + 1] & 0xFF) << 8)) & 0xFFFF);
            } else {
                chars[i] = (char) (((data[offset + (i << 1)] & 0xFF) << 8) | (data[offset + (i << 1) + 1] & 0xFF));
                chars[i] &= 0xFFFF;
            }
        }
        return new String(chars, 0, chars.length);
    }

    /**
     * After buildStringCache the cached array answers; before it, each call decodes from the raw
     * bytes.
     */
    static String getString(int index) {
        if (stringTable != null) return stringTable[index];
        return decodeStringAt(index);
    }
    /**
     * An empty entry or a decoding failure yields null rather than an empty string.
     */
    static final String decodeStringAt(int index) {
        String result = null;
        try {
            int len = stringOffsets[index + 1] - stringOffsets[index];
            if (len != 0) {
                result = decodeWithCharset(stringBytes, stringOffsets[index], len, encoding);
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Decodes every entry once and drops the raw arrays; stringTable must be null here, as
     * clearStringTables leaves it, or getString would copy old entries.
     */
    static void buildStringCache() {
        String[] table = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            table[i] = getString(i);
        }
        stringTable = table;
        stringOffsets = null;
        stringBytes = null;
        collectGarbage();
    }

    static void clearStringTables() {
        if (stringTable != null) {
            for (int i = 0; i < stringCount; i++) {
                stringTable[i] = null;
            }
            stringTable = null;
        }
        stringOffsets = null;
        stringBytes = null;
        stringCount = 0;
    }

    /**
     * Other charsets go to the platform String constructor, and a failure there yields null.
     */
    static String decodeWithCharset(byte[] data, int offset, int len, String charset) {
        String result = null;
        if (data == null || len <= 0) {
            return null;
        }
        if (charset.equals("UTF-8")) {
            return decodeUtf8(data, offset, len);
        }
        if (charset.equals("UTF-16LE")) {
            return decodeUtf16(data, offset, len, true);
        }
        if (charset.equals("UTF-16BE")) {
            return decodeUtf16(data, offset, len, false);
        }
        try {
            result = new String(data, offset, len, charset);
        } catch (Exception ignored) {}
        return result;
    }

    private static void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.close();
            } catch (GameLoadException ignored) {}
            recordStore = null;
        }
    }

    /**
     * Opens or creates the store; a failure leaves recordStore null, so the next call on it throws
     * and the caller's catch decides the result.
     */
    private static void openRecordStore(String recordName) {
        try {
            recordStore = RecordStore.open(recordName, true);
        } catch (Exception ignored) {}
    }

    /**
     * Returns 4 after deletion, 5 when a GameNetException is thrown and 6 on any other exception.
     */
    public static int deleteRecordStore(String recordName) {
        int retval = 5;
        try {
            RecordStore.deleteTable(recordName);
            retval = 4;
        } catch (GameNetException ignored) {}
        catch (Exception e) { retval = 6; }
        return retval;
    }

    static byte[] readRecord(String name) {
        return readRecordBytes(name);
    }
    /**
     * Uses record 1 as the single record per store; returns null for an empty or unopenable store,
     * and closes the store in every case.
     */
    private static byte[] readRecordBytes(String name) {
        byte[] data = null;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (Exception ex) {
            logError("ERROR! Failed reading from RMS: " + ex);
        }
        closeRecordStore();
        return data;
    }

    static int writeRecord(String name, byte[] data) {
        return writeRecordRange(name, data, 0, data.length);
    }

    /**
     * Overwrites record 1, or adds it when the store is empty. Returns 0 on success, 1 on
     * GameSaveException and 2 on any other error, including a store that failed to open; the store
     * is closed in every case.
     */
    private static int writeRecordRange(String name, byte[] data, int offset, int len) {
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, offset, len);
            } else {
                recordStore.addRecord(data, offset, len);
            }
            return 0;
        } catch (GameSaveException ignored) {
            return 1;
        } catch (Exception e) {
            return 2;
        } finally {
            closeRecordStore();
        }
    }

    /**
     * Sets all ten slots of both arrays to -1 and restarts touchIndex; before initTouchStates it
     * does nothing.
     */
    public static void clearTouchStates() {
        if (touchStates2 != null && touchStates != null) {
            for (int i = 0; i < touchStates2.length; i++) {
                touchStates2[i] = -1;
                touchStates[i] = -1;
            }
            touchIndex = 0;
        }
    }

    /**
     * Tracks the current point on every press and records the first point only when no press is in
     * progress.
     */
    protected void onPointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        if (!pointerDown) {
            firstX = x;
            firstY = y;
        }
        pointerDown = true;
    }

    /**
     * Stores the release point in releaseX/releaseY and clears the press and first point.
     */
    protected void onPointerReleased(int x, int y) {
        pressX = -1;
        pressY = -1;
        pointerDown = false;
        releaseX = x;
        releaseY = y;
        firstX = -1;
        firstY = -1;
    }

    /**
     * Moves the current point and keeps the press active but never sets the first point.
     */
    protected void onPointerDragged(int x, int y) {
        pressX = x;
        pressY = y;
        pointerDown = true;
    }

    /**
     * Clears the release point and first point; the current point survives while the pointer is
     * still down.
     */
    protected static void clearPointerState() {
        if (!pointerDown) {
            pressX = -1;
            pressY = -1;
        }
        releaseX = -1;
        releaseY = -1;
        firstX = -1;
        firstY = -1;
    }

    /**
     * Returns every pointer field to -1 and marks the pointer up.
     */
    public static void resetAllPointers() {
        pressX = -1;
        pressY = -1;
        pointerDown = false;
        releaseX = -1;
        releaseY = -1;
        firstX = -1;
        firstY = -1;
    }

    public void initTouchStates() {
        touchStates = new byte[10];
        touchStates2 = new byte[10];
        touchIndex = 0;
        clearTouchStates();
    }

    /**
     * A coordinate of -1 on either axis means no point.
     */
    static boolean isReleaseActive() {
        return !(releaseX == -1 || releaseY == -1);
    }

    static boolean isPressActive() {
        return !(pressX == -1 || pressY == -1);
    }

    static boolean isFirstDown() {
        return !(firstX == -1 || firstY == -1);
    }

    static final int getFirstX() {
        return firstX;
    }

    static final int getFirstY() {
        return firstY;
    }

    static final int getReleaseX() {
        return releaseX;
    }

    static final int getReleaseY() {
        return releaseY;
    }

    static final int getPressX() {
        return pressX;
    }

    static final int getPressY() {
        return pressY;
    }

    public static void createMaps() {
        altCodeMap = new Hashtable();
        codeMap = new Hashtable();
    }
    /**
     * Checks codeMap, then altCodeMap; unmapped codes, and any call before the maps exist, give 0.
     */
    protected static byte getKeyCode(int androidKeyCode) {
        byte retval = 0;
        Integer code = androidKeyCode;
        if (codeMap == null) return retval;
        Integer key = (Integer) codeMap.get(code);
        if (key != null) return key.byteValue();
        Integer altKey = (Integer) altCodeMap.get(code);
        if (altKey != null) return altKey.byteValue();
        return retval;
    }

    static final void setEnabledFlag(boolean _enabled) {
        enabled = _enabled;
    }

    /**
     * Little-endian writers put the low byte first and return the position after the value, so
     * calls chain; writeInt(buf, 4, 0x01020304) stores 04 03 02 01 and returns 8.
     */
    static int writeByte(byte[] dest, int pos, byte val) {
        dest[pos] = val;
        return pos + 1;
    }

    static int writeShort(byte[] dest, int pos, short val) {
        dest[pos++] = (byte) (val & 0xFF);
        dest[pos++] = (byte) ((val >>> 8) & 0xFF);
        return pos;
    }
    static int writeInt(byte[] dest, int pos, int val) {
        dest[pos++] = (byte) (val & 0xFF);
        dest[pos++] = (byte) ((val >>> 8) & 0xFF);
        dest[pos++] = (byte) ((val >>> 16) & 0xFF);
        dest[pos++] = (byte) ((val >>> 24) & 0xFF);
        return pos;
    }
    static int writeLong(byte[] dest, int pos, long val) {
        dest[pos++] = (byte) (val & 0xFF);
        dest[pos++] = (byte) ((val >>> 8) & 0xFF);
        dest[pos++] = (byte) ((val >>> 16) & 0xFF);
        dest[pos++] = (byte) ((val >>> 24) & 0xFF);
        dest[pos++] = (byte) ((val >>> 32) & 0xFF);
        dest[pos++] = (byte) ((val >>> 40) & 0xFF);
        dest[pos++] = (byte) ((val >>> 48) & 0xFF);
        dest[pos++] = (byte) ((val >>> 56) & 0xFF);
        return pos;
    }

    /**
     * Little-endian readers: the signed ones sign-extend and the unsigned ones mask, so bytes 00
     * 80 read as -32768 signed and 32768 unsigned.
     */
    static byte readByteAt(byte[] data, int offset) {
        return data[offset];
    }
    static int readUByteAt(byte[] data, int offset) {
        return readByteAt(data, offset) & 0xFF;
    }
    static short readShortAt(byte[] data, int offset) {
        return (short) (((data[offset + 0] & 0xFF) << 0) | ((data[offset + 1] & 0xFF) << 8));
    }
    static int readUShortAt(byte[] data, int offset) {
        return readShortAt(data, offset) & 0xFFFF;
    }
    static int readIntAt(byte[] data, int offset) {
        return ((data[offset + 0] & 0xFF) << 0) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Each byte is widened to long before shifting, because an int shift by 32 or more would wrap
     * its shift count.
     */
    static long readLongAt(byte[] data, int offset) {
        return ((long) (data[offset + 0] & 0xFF) << 0) | ((long) (data[offset + 1] & 0xFF) << 8) | ((long) (data[offset + 2] & 0xFF) << 16) |
                ((long) (data[offset + 3] & 0xFF) << 24) | ((long) (data[offset + 4] & 0xFF) << 32) | ((long) (data[offset + 5] & 0xFF) << 40) |
                ((long) (data[offset + 6] & 0xFF) << 48) | ((long) (data[offset + 7] & 0xFF) << 56);
    }
    static void arrayCopy(Object src, int srcPos, Object dest, int destPos, int len) {
        System.arraycopy(src, srcPos, dest, destPos, len);
    }
    /**
     * The header byte's high nibble gives the element type (0 bytes, 1 shorts, anything else
     * ints), and its bit 3 selects a 16-bit rather than an 8-bit count; bytes and shorts are
     * sign-extended. A read error returns the partly filled table, or null if it strikes before
     * allocation.
     */
    static int[] readIntArrayStream(InputStream in) {
        int[] table = null;
        try {
            int dataType = readStreamByte(in);
            int elemType = (dataType >> 4);
            int tableLen;
            if ((dataType & 8) != 0) {
                tableLen = readStreamShort(in);
            } else {
                tableLen = readStreamByte(in);
            }
            table = new int[tableLen];
            if (elemType == 0) {
                for (int i = 0; i < tableLen; i++) {
                    table[i] = (byte) readStreamByte(in);
                }
            } else if (elemType == 1) {
                for (int i = 0; i < tableLen; i++) {
                    table[i] = (short) readStreamShort(in);
                }
            } else {
                for (int i = 0; i < tableLen; i++) {
                    table[i] = readStreamInt(in);
                }
            }
        } catch (Exception ex) {}
        return table;
    }
    /**
     * Same layout as readIntArrayStream, but every element type other than 0 is read as shorts.
     */
    static short[] readShortArrayStream(InputStream in) {
        short[] table = null;
        try {
            int dataType = readStreamByte(in);
            int elemType = (dataType >> 4);
            int tableLen;
            if ((dataType & 8) != 0) {
                tableLen = readStreamShort(in);
            } else {
                tableLen = readStreamByte(in);
            }
            table = new short[tableLen];
            if (elemType == 0) {
                for (int i = 0; i < tableLen; i++) {
                    table[i] = (byte) readStreamByte(in);
                }
            } else {
                for (int i = 0; i < tableLen; i++) {
                    table[i] = (short) readStreamShort(in);
                }
            }
        } catch (Exception ignored) {}
        return table;
    }

    /**
     * Counts the bytes from readPos forward to writePos in a ring of bufLen; equal positions give
     * 0, and bufLen 10 with readPos 7 and writePos 2 gives 3 + 2 = 5.
     */
    static int ringDistance(int readPos, int writePos, int bufLen) {
        int distance = 0;
        if (readPos < writePos) {
            distance += writePos - readPos;
        } else if (readPos > writePos) {
            distance += (bufLen - readPos) + (writePos + distance);
        }
        return distance;
    }
    /**
     * A source that wraps is split into two recursive copies, a destination that wraps into two
     * array copies. Returns false without copying when len exceeds either buffer.
     */
    static boolean copyRing(byte[] buf, int startPos, byte[] destBuf, int destStartPos, int len) {
        int bufLen = buf.length;
        int destBufLen = destBuf.length;
        if (len > bufLen || len > destBufLen) {
            return false;
        }
        if (startPos + len <= bufLen) {
            if (destStartPos + len <= destBufLen) {
                System.arraycopy(buf, startPos, destBuf, destStartPos, len);
            } else {
                System.arraycopy(buf, startPos, destBuf, destStartPos, destBufLen - destStartPos);
                System.arraycopy(buf, startPos + (destBufLen - destStartPos), destBuf, 0, len - (destBufLen - destStartPos));
            }
        } else {
            copyRing(buf, startPos, destBuf, destStartPos, bufLen - startPos);
            copyRing(buf, 0, destBuf, (destStartPos + (bufLen - startPos)) % destBufLen, len - (bufLen - startPos));
        }
        return true;
    }

    /**
     * Copies the live bytes to the start of a larger buffer, so the caller must then use readPos 0
     * and writePos equal to the old content size; a length not above the content size returns the
     * old buffer.
     */
    static byte[] resizeRing(byte[] buf, int readPos, int writePos, int newBufLen) {
        int currSize = ringDistance(readPos, writePos, buf.length);
        if (newBufLen > currSize) {
            byte[] newBuf = new byte[newBufLen];
            copyRing(buf, readPos, newBuf, 0, currSize);
            return newBuf;
        }
        return buf;
    }

    /**
     * Big-endian counterparts that put the high byte first.
     */
    static int writeByteBE(byte[] dest, int pos, byte val) {
        dest[pos] = val;
        return pos + 1;
    }
    static int writeShortBE(byte[] dest, int pos, short val) {
        dest[pos++] = (byte) ((val >>> 8) & 0xFF);
        dest[pos++] = (byte) (val & 0xFF);
        return pos;
    }
    static int writeIntBE(byte[] dest, int pos, int val) {
        dest[pos++] = (byte) ((val >>> 24) & 0xFF);
        dest[pos++] = (byte) ((val >>> 16) & 0xFF);
        dest[pos++] = (byte) ((val >>> 8) & 0xFF);
        dest[pos++] = (byte) (val & 0xFF);
        return pos;
    }
    static byte readByteBE(byte[] data, int offset) {
        return data[offset];
    }
    static int readUByteBE(byte[] data, int offset) {
        return readByteBE(data, offset) & 0xFF;
    }
    static short readShortBE(byte[] data, int offset) {
        return (short) (((data[offset + 0] & 0xFF) << 8) | ((data[offset + 1] & 0xFF) << 0));
    }
    static int readUShortBE(byte[] data, int offset) {
        return readShortBE(data, offset) & 0xFFFF;
    }
    static int readIntBE(byte[] data, int offset) {
        return ((data[offset + 0] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | ((data[offset + 3] & 0xFF) << 0);
    }
    /**
     * Counts only bytes actually read; at the end of stream it returns -1 uncounted, which the
     * callers' masks turn into 0xFF.
     */
    static int readStreamByte(InputStream in) throws IOException {
        int val = in.read();
        if (val >= 0) bytesRead++;
        return val;
    }
    static int readStreamShort(InputStream in) throws IOException {
        return (readStreamByte(in) & 0xFF) | ((readStreamByte(in) & 0xFF) << 8);
    }
    static int readStreamInt(InputStream in) throws IOException {
        return (readStreamByte(in) & 0xFF) | ((readStreamByte(in) & 0xFF) << 8) | ((readStreamByte(in) & 0xFF) << 16) | ((readStreamByte(in) & 0xFF) << 24);
    }
    /**
     * Adds the full requested length to bytesRead even if an error ends the loop early.
     */
    static int readStreamFully(InputStream in, byte[] dest, int offset, int len) {
        int remaining = len;
        while (remaining > 0) {
            try {
                int bytes = in.read(dest, offset, remaining);
                remaining -= bytes;
                offset += bytes;
            } catch (Exception ex) {
                break;
            }
        }
        bytesRead += len;
        return len;
    }

    static final void collectGarbage() {
        System.gc();
    }
    /**
     * Uptime since boot, not wall-clock time, so it does not jump when the clock is changed.
     */
    static final long currentTimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * True only when every bit of flag is set: flags 0b0110 with flag 0b0010 is true, with 0b0011
     * false, and flag 0 always gives true.
     */
    static final boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Starts a view activity for the URL and returns false in every case, so the result does not
     * tell whether it started.
     */
    static final boolean openUrl(String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            appContext.startActivity(intent);
        } catch (Exception e) {
            logError("PlatformRequest.Failed with url " + url + " with exception " + e.getMessage());
        }
        return false;
    }

    public static final Image createImage(byte[] data, int offset, int len) {
        return Image.fromBytes(data, offset, len);
    }

    /**
     * Returns null when the asset cannot be loaded.
     */
    public static final Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.fromAsset(name);
        } catch (Exception ex) {}
        return image;
    }

    static final Image createImageFromPixels(int[] pixels, int width, int height, boolean hasAlpha) {
        return Image.fromPixels(pixels, width, height, hasAlpha);
    }
}
