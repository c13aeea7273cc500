/*
 * Holds a static table of entries loaded from one byte buffer and builds instances from it. load
 * keeps the offset table and copies the rest. Each read method finds a row through offsets. The
 * constructor resolves a code to its row and caches the icon and title, so load must run before
 * any instance is built. tickTimer counts the instance timer down to zero, and buildDescription
 * adds a line when under a day remains, except for one code.
 */
package com.tencent.game.event;

class Codes {
    int code;
    int index;
    int iconIndex;
    int count;
    int timer;
    int group;
    int mode = 0;
    String text;
    String title;
    short[] shortBuffer = null;
    static byte[] data;
    static int version;
    static int entryCount;
    static int[] offsets;

    Codes() {
    }

    Codes(int code, int group, int timer) {
        this.code = code;
        // The code must exist in the loaded table; findIndex gives -1 otherwise, and the reads
        // below would then index offsets[-1] and throw.
        this.index = Codes.findIndex(code);
        this.iconIndex = Codes.readIconIndex(this.index);
        this.title = Codes.readTitle(this.index);
        this.count = 1;
        this.timer = timer;
        this.group = group;
        this.mode = 0;
    }

    /**
     * The header is the version at 0 and the entry count at 2, then one unsigned short offset per
     * entry; offsets count from the end of that table. With 3 entries the offsets sit at 4, 6 and
     * 8, and data starts at byte 10.
     */
    static void load(byte[] buffer) {
        version = GLLib.readShortAt(buffer, 0);
        entryCount = GLLib.readShortAt(buffer, 2);
        offsets = new int[entryCount];
        int dataOffset = 4;
        for (int i = 0; i < entryCount; ++i) {
            Codes.offsets[i] = GLLib.readUShortAt(buffer, dataOffset);
            dataOffset += 2;
        }
        data = new byte[buffer.length - dataOffset];
        System.arraycopy(buffer, dataOffset, data, 0, data.length);
    }

    static void unload() {
        data = null;
        offsets = null;
    }

    static final boolean isLoaded() {
        return data != null;
    }

    static final int findIndex(int code) {
        for (int i = 0; i < entryCount; ++i) {
            if (Codes.readCode(i) != code) continue;
            return i;
        }
        return -1;
    }

    static final int readCode(int entryIndex) {
        return GLLib.readUShortAt(data, offsets[entryIndex] + 0);
    }

    static final int readIconIndex(int entryIndex) {
        return GLLib.readUByteAt(data, offsets[entryIndex] + 2);
    }

    /**
     * Row layout: code at 0, icon byte at 2, title length at 4, title text in UTF-16LE from 6.
     */
    static final String readTitle(int entryIndex) {
        int offset = offsets[entryIndex] + 4;
        int titleLen = GLLib.readUShortAt(data, offset);
        offset += 2;
        return GLLib.decodeWithCharset(data, offset, titleLen, "UTF-16LE");
    }

    final int getCode() {
        return this.code;
    }

    final String getTitle() {
        return this.title;
    }

    final String getText() {
        return null != this.text ? this.text : "";
    }

    final void setText(String text) {
        this.text = text;
    }

    final void draw(Graphics g, int x, int y) {
        CGame.drawSprite(g, 5, this.iconIndex, x, y);
    }

    final void tickTimer() {
        this.timer -= GLLib.frameTime;
        // Clamping keeps the timer at zero or above, so buildDescription's one-day test holds for
        // an expired timer too.
        if (this.timer < 0) {
            this.timer = 0;
        }
    }

    final int getTimer() {
        return this.timer;
    }

    String buildDescription() {
        String desc = "" + this.getText();
        if (this.getCode() != 33165) {
            // 86400000 ms is one day. With a timer of 3600000 the difference is negative, so the
            // extra line is added. Code 33165 never gets it.
            int dayMs = 86400000;
            int remaining = this.timer;
            if (remaining - dayMs < 0) {
                desc = desc + "\n" + CGame.getString(2294) + ":!" + CGame.getString(2286);
            }
        }
        return desc;
    }
}
