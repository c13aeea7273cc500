/*
 * Builds resource packs in memory and checks that GLLib's static loaders read them, along with the
 * Base64 encoder. writePack installs a MemoryLib and stores two files under asset names. The base
 * file carries a header, an offset table and two blocks, and pack.1 carries one more block, so
 * block indexes run across both files. The tests then load "/pack" and read blocks 0 to 2, which
 * switches between the files, or load the string table at block 2.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GLLib's resource packs and string tables, and Base64. */
@RunWith(RobolectricTestRunner.class)
public class EngineDataTest {
    /** 63 bytes of text as an LZMA-alone stream whose header holds the real size. */
    static final String LZMA_HEX = "5d000080003f000000000000000072a38d6e7673e1eacdbe8b12a88265bbd8be041bac0ea7d3c77f247e8bffff84d60000";
    /**
     * The exact bytes that the LZMA stream above must expand to, compared whole by
     * readsStoredAndLzmaBlocksAcrossSegments.
     */
    static final byte[] LZMA_TEXT = "压缩块 LZMA block 压缩块 LZMA block 压缩块 LZMA block ".getBytes(StandardCharsets.UTF_8);

    final Map<String, byte[]> files = new HashMap<>();

    /** A GLLib whose assets are the in-memory files above. */
    class MemoryLib extends GLLib {
        @Override
        public InputStream openAsset(String name) {
            // A leading slash is stripped, so "/pack" and "pack" both find the same entry. An
            // unknown name yields null rather than an empty stream.
            byte[] data = files.get(name.startsWith("/") ? name.substring(1) : name);
            return data == null ? null : new ByteArrayInputStream(data);
        }
    }

    static byte[] hex(String s) {
        // Two hex characters make one byte. With an odd length the last character is dropped by
        // the division.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >> (8 * i));
    }

    /** A segment: header, then the absolute offsets of its blocks, then the blocks. */
    static byte[] segment(byte[] header, byte[]... blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        // Offsets count from the start of the file, past the header and the table of blocks+1
        // entries. For the base file: 8 + 4*3 = 20, then 24 after the 4-byte stored block.
        int pos = header.length + 4 * (blocks.length + 1);
        le(out, pos, 4);
        for (byte[] block : blocks)
            le(out, pos += block.length, 4);
        for (byte[] block : blocks)
            out.write(block, 0, block.length);
        return out.toByteArray();
    }

    static byte[] block(int flag, byte[] payload) {
        byte[] b = new byte[payload.length + 1];
        // The first byte is the block's flag: 0 for stored bytes, 127 for the LZMA block in
        // writePack.
        b[0] = (byte) flag;
        System.arraycopy(payload, 0, b, 1, payload.length);
        return b;
    }

    static byte[] strings(String... texts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, texts.length, 4);
        int end = 0;
        for (String t : texts)
            le(out, end += t.getBytes(StandardCharsets.UTF_8).length, 4);
        for (String t : texts)
            out.write(t.getBytes(StandardCharsets.UTF_8), 0, t.getBytes(StandardCharsets.UTF_8).length);
        return out.toByteArray();
    }

    /** Three blocks in two segments: a stored and an LZMA block in the base file, strings in pack.1. */
    void writePack() {
        new MemoryLib();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        le(header, 3, 2);
        le(header, 2, 2);
        le(header, 0, 2);
        le(header, 2, 2);
        // Four little-endian shorts form the base file's header before its offset table.
        files.put("pack", segment(header.toByteArray(), block(0, new byte[] {1, 2, 3}), block(127, hex(LZMA_HEX))));
        files.put("pack.1", segment(new byte[0], block(0, strings("登录", "", "Back"))));
    }

    @Test
    public void readsStoredAndLzmaBlocksAcrossSegments() {
        writePack();
        GLLib.loadResource("/pack");
        assertArrayEquals(new byte[] {1, 2, 3}, GLLib.readBlock(0));
        assertArrayEquals(LZMA_TEXT, GLLib.readBlock(1));
        // 26 bytes come back, so the flag byte is not part of what readBlock returns.
        assertEquals(4 + 12 + 10, GLLib.readBlock(2).length);
        // back to the base file after the segment switch
        assertArrayEquals(new byte[] {1, 2, 3}, GLLib.readBlock(0));
    }

    @Test
    public void loadsStringTableFromLaterSegment() {
        writePack();
        GLLib.loadStringTable("pack", 2);
        assertEquals("登录", GLLib.getString(0));
        // The empty second string reads back as null, not "".
        assertNull(GLLib.getString(1));
        assertEquals("Back", GLLib.getString(2));
    }

    @Test
    public void base64EncodesWithAndWithoutPadding() {
        byte[] data = "game".getBytes(StandardCharsets.US_ASCII);
        // "game" is 4 bytes, so its 6 Base64 characters get two '=' pads unless NO_PADDING is set.
        assertEquals("Z2FtZQ==", Base64.encodeToString(data, android.util.Base64.NO_WRAP));
        assertEquals("Z2FtZQ", Base64.encodeToString(data, android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
    }
}
