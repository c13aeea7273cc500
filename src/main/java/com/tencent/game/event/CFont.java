/*
 * Measures and draws text that holds inline control characters, either with a Font-backed face
 * drawn in runs through Graphics.drawChars or with a sprite-sheet face painted glyph by glyph.
 * drawString, drawStringAll and drawMultiline all reach drawStringInternal. It copies the slice
 * chosen by the static startIndex, endIndex and maxChars into a shared buffer, calls measureText
 * to fill the static textWidth and textHeight used for anchoring, then hands off to drawChars or
 * drawSpriteText. Control chars change colors, toggle outlines, embed icons from the static sprite
 * array, draw digit runs with digitFont, and open or close highlighted spans. computeLineBreaks
 * and wrapText apply the same width rules to split text into lines. Static fields are shared by
 * every instance, so the clip rectangle, slice bounds and measured sizes left by one call are seen
 * by the next.
 */
package com.tencent.game.event;

public class CFont
{
    /**
     * A value of -1 disables the cap; otherwise no measured or drawn slice ends past this index of
     * the text.
     */
    static int            maxChars         = -1;
    /**
     * startIndex and endIndex pick the slice that is measured and drawn, and -1 means from 0 or up
     * to the text's end. drawMultiline sets them for each line and resets them afterwards.
     */
    static int            startIndex       = -1;
    static int            endIndex         = -1;
    /**
     * Marks a color change: the next char is a color index, or defaultChar to go back to
     * colorIndex. Both default to backslash, so a doubled backslash resets the color.
     */
    static char           escapeChar       = '\\';
    static char           defaultChar      = '\\';
    /**
     * Followed by one code char that packs the sprite id, the overlay digit and the frame.
     */
    static char           iconChar         = '$';
    static char           toggleChar       = '^';
    static char           markerChar       = '\u0019';
    /**
     * A pair of these wraps a run of digits that is drawn and measured with digitFont instead of
     * this font.
     */
    static char           numberDelim      = 199;
    /**
     * Shared by all fonts; it picks the set of offsets that drawOutline uses.
     */
    static int            outlineStyle     = 0;
    /**
     * Shared scratch buffer that String input is copied into before measuring or drawing; every
     * call overwrites it.
     */
    private static char[] charBuffer       = new char[1024];
    private static ASprite[] sprites       = null;
    private static CFont  overlayFont      = null;
    /**
     * Icons are laid out as squares of this size. setSprites sets it from sprite 0.
     */
    private static int    iconWidth        = 0;
    /**
     * 0 uses module sizes and paintWithImage, 1 uses box sizes and paintFrame, and 2 uses tile
     * sizes and paintTile.
     */
    private static int    spriteMode       = 1;
    /**
     * Draws and measures the digits between numberDelim pairs, so it must be set through
     * setDigitFont before such text is measured or drawn.
     */
    private static CFont  digitFont        = null;
    /**
     * Holds x, y, width and height. drawChars skips runs outside its vertical span and cuts text
     * that runs past its right edge.
     */
    private static int[]  clipRect         = new int[4];
    /**
     * Holds currentIndex across a drawStringInternal call that restores the color afterwards.
     */
    static int            savedIndex;
    /**
     * Results of the last measureText call, used for anchoring and returned by getTextWidth and
     * getTextHeight.
     */
    static int            textWidth;
    static int            textHeight;
    /**
     * Static result buffers of computeLineBreaks, allocated once and overwritten by each call, so
     * callers must read them before the next call.
     */
    static short[]        lineBreaks;
    static short[]        markers;
    /**
     * The color index or defaultChar queued by an escape or a marker; applyColor applies it at the
     * start of the next run while colorDirty is set.
     */
    private char          pendingColor;
    private int           currentIndex;
    /**
     * Hash buckets of (char, glyph) pairs. Bucket ch % glyphCount holds its main pair in slots 0
     * and 1 and any further pairs after them.
     */
    private short[][]     glyphMap;
    private short         glyphCount;
    /**
     * The constructors set 0 for a Font face and 2 for a sprite face.
     */
    private int           fontType         = 0;
    private int           colorCount       = 0;
    private BitmapFont    bitmapFont       = null;
    private int[]         sizeTable        = null;
    private Font          awtFont          = null;
    /**
     * Even slots hold fill colors and odd slots hold outline colors, one pair per color index.
     */
    private int[]         colorTable       = null;
    private ASprite       spriteSheet      = null;
    /**
     * Per-font metrics stored as bytes: [0] line height, [1] line spacing, [2] char spacing, [3]
     * space width. Each value must fit in a signed byte.
     */
    private byte[]        metrics          = new byte[4];
    /**
     * toggleChar flips this field and it keeps its value between calls, so a toggle that is never
     * closed carries into later text.
     */
    private boolean       outlined         = false;
    private boolean       runOutlined      = false;
    private boolean       colorDirty       = false;
    /**
     * Whether a highlighted span is open. markerChar alternates it, and its state carries over
     * between calls.
     */
    private boolean       inMarker         = false;
    /**
     * defaultIndex colors every highlighted span, except the one at altSpanIndex, which uses
     * altIndex.
     */
    private int           defaultIndex     = 4;
    private int           altIndex         = 0;
    /**
     * The base color that an escape with defaultChar, or the close of a span, returns to.
     */
    private int           colorIndex       = 0;
    
    static void setClipRect(final int x, final int y, final int w, final int h) {
        CFont.clipRect[0] = x;
        CFont.clipRect[1] = y;
        CFont.clipRect[2] = w;
        CFont.clipRect[3] = h;
    }
    
    final boolean isAwtFont() {
        return this.fontType == 0;
    }
    
    final boolean isSpriteFont() {
        return this.fontType == 2;
    }
    
    final void setColorTable(final int[] colorTable) {
        this.colorTable = colorTable;
        // the table holds two entries per index
        this.colorCount = this.colorTable.length >> 1;
        // This runs after colorCount is updated so that index 0 passes the range check.
        this.setCurrent(0);
    }
    
    /**
     * Gives the constant -16777216 instead of throwing when the table is missing or the index is
     * out of range.
     */
    final int getFillColor(final int n) {
        return (this.colorTable != null && n >= 0 && n < this.colorCount) ? this.colorTable[n << 1] : -16777216;
    }
    
    final int getOutlineColor(final int n) {
        return (this.colorTable != null && n >= 0 && n < this.colorCount) ? this.colorTable[(n << 1) + 1] : -16777216;
    }
    
    /**
     * Plain characters are gathered into runs, and each run is drawn with one Graphics.drawChars
     * call. A control char ends the run and its state change applies only to the next run.
     * groupStart/groupEnd give a run's start and length, groupX/y its origin, and cursorX/groupY
     * the pen. altSpanIndex picks which highlighted span, counted from 0, gets altIndex. A value of
     * -1 matches none.
     */
    void drawChars(final Graphics graphics, final char[] buf, final int index, final int end, final int x, int y, final int altSpanIndex) {
        // Set when a control char ends the current run; the block after the branches then draws
        // that run and starts a new one.
        boolean flushNeeded = false;
        // The outline state a run started with, since a toggle flips outlined before that run is
        // flushed.
        this.runOutlined = this.outlined;
        // Counts the spans opened in this call and is compared against altSpanIndex.
        int spanCounter = 0;
        // Index from which the current line is cut because the pen passed the clip rectangle's
        // right edge; end means nothing is cut yet.
        int lastIndex = end;
        int groupX = x;
        int groupEnd = end;
        int groupStart = index;
        int groupY = y;
        int cursorX = x;
        for (int i = index; i < end; ++i) {
            final char ch = buf[i];
            boolean drawChar = false;
            // The color is only queued, so the run before the escape is flushed in the old color
            // and the new color starts with the next run.
            if (ch == CFont.escapeChar) {
                groupEnd = i - groupStart;
                flushNeeded = true;
                ++i;
                this.pendingColor = buf[i];
                this.colorDirty = true;
            }
            else if (ch == CFont.toggleChar) {
                groupEnd = i - groupStart;
                flushNeeded = true;
                this.outlined = !this.outlined;
            }
            else if (ch == CFont.iconChar) {
                groupEnd = i - groupStart;
                ++i;
                // the icon code packs sprite id, overlay digit and frame into one char
                final char code = buf[i];
                // Example: code 0x1325 gives sprite 1, overlay digit 3 and frame 0x25 - 32 = 5.
                // Low bytes below 32 clamp to frame 0.
                final int spriteId = code >> 12 & 0xF;
                final int overlayDigit = code >> 8 & 0xF;
                int frameId = (code & 0xFF) - 32;
                if (frameId < 0) {
                    frameId = 0;
                }
                // The height is used to center the icon: with line height 16 and icon height 10 it
                // is drawn 3 pixels below the line top. An invalid icon uses iconWidth, which
                // matches the square that drawSprite fills.
                int spriteH = 0;
                if (isSpriteValid(spriteId, frameId)) {
                    switch (CFont.spriteMode) {
                        case 0:
                            spriteH = CFont.sprites[spriteId].getModuleHeight(frameId);
                            break;
                        case 1:
                            spriteH = CFont.sprites[spriteId].getBoxHeight(frameId);
                            break;
                        case 2:
                            spriteH = CFont.sprites[spriteId].getTileHeight(frameId, 0);
                            break;
                    }
                }
                else {
                    spriteH = CFont.iconWidth;
                }
                drawSprite(graphics, spriteId, frameId, overlayDigit, cursorX, groupY + (this.getLineHeight() - spriteH >> 1));
                // The pen moves by iconWidth whatever the sprite's real width is.
                cursorX += CFont.iconWidth + this.getCharSpacing();
                flushNeeded = true;
            }
            else if (ch == CFont.numberDelim) {
                groupEnd = i - groupStart;
                ++i;
                // Stops at the closing delimiter, which the outer loop's ++i then skips, or at
                // end if it is missing.
                while (i < end && buf[i] != CFont.numberDelim) {
                    // Subtracting '0' gives the digit value. drawDigit's anchor 6 includes bit
                    // 0x2, so the digit is raised by half of digitFont's line height from the
                    // middle of this line, and x is not shifted.
                    final int digitVal = buf[i] - 48;
                    CFont.digitFont.drawDigit(graphics, digitVal, cursorX, groupY + (this.getLineHeight() >> 1), 6);
                    cursorX += CFont.digitFont.measureChar(buf[i]) + CFont.digitFont.getCharSpacing();
                    ++i;
                }
                flushNeeded = true;
            }
            else if (ch == CFont.markerChar) {
                groupEnd = i - groupStart;
                flushNeeded = true;
                // An opening marker picks altIndex for span number altSpanIndex and defaultIndex
                // for the rest. A closing marker queues defaultChar, which restores colorIndex.
                // Example: with altSpanIndex 1 the first span uses defaultIndex and the second
                // uses altIndex.
                if (!this.inMarker) {
                    if (spanCounter == altSpanIndex) {
                        this.pendingColor = (char)this.altIndex;
                    }
                    else {
                        this.pendingColor = (char)this.defaultIndex;
                    }
                    ++spanCounter;
                }
                else {
                    this.pendingColor = CFont.defaultChar;
                }
                this.inMarker = !this.inMarker;
                this.colorDirty = true;
            }
            else if (ch > ' ') {
                // For a Font face '|' ends the run and is neither drawn nor measured.
                if (isAwtFont() && ch == '|') {
                    groupEnd = i - groupStart;
                    flushNeeded = true;
                }
                else {
                    drawChar = true;
                }
            }
            else if (isAwtFont() && ch == '|') {
                groupEnd = i - groupStart;
                flushNeeded = true;
            }
            else if (ch == ' ') {
                // A space stays inside the run and is drawn by drawChars, but cursorX still moves
                // so that later icons and runs are placed after it.
                cursorX += this.getSpaceWidth();
            }
            else if (ch == '\n') {
                // The run before the newline is flushed at its own origin y, because y only takes
                // groupY after the flush. The horizontal cut is also reset for the new line.
                groupEnd = i - groupStart;
                flushNeeded = true;
                groupY += this.getLineSpacing() + this.getLineHeight();
                cursorX = x;
                lastIndex = end;
            }
            else {
                // Any other char below space ends the run without being drawn or moving the pen.
                groupEnd = i - groupStart;
                flushNeeded = true;
            }
            if (flushNeeded) {
                // An empty run draws nothing, but it still applies the queued color and outline
                // state and moves the run origin to the pen.
                if (groupEnd <= 0) {
                    this.runOutlined = this.outlined;
                    this.applyColor(graphics);
                    y = groupY;
                    groupX = cursorX;
                    groupStart = i + 1;
                    flushNeeded = false;
                    continue;
                }
                // The outline is drawn first so that the fill pass covers its center; drawOutline
                // leaves the fill color set.
                if (this.runOutlined) {
                    this.drawOutline(graphics, buf, groupStart, groupEnd, groupX, y);
                }
                // The run is drawn only if it starts before the cut and its line, from y to y plus
                // spacing and height, overlaps the clip rectangle vertically.
                if (groupStart < lastIndex && y < CFont.clipRect[1] + CFont.clipRect[3] && y + this.getLineSpacing() + this.getLineHeight() > CFont.clipRect[1]) {
                    // Example: a run that starts at 10 with length 8 and lastIndex 14 is drawn as
                    // 4 chars.
                    final int drawLen = (groupStart + groupEnd > lastIndex) ? (lastIndex - groupStart) : groupEnd;
                    graphics.drawChars(buf, groupStart, drawLen, groupX, y, 0);
                }
                groupStart = i + 1;
                // The new run starts after the control char, with the outline state and color that
                // the control char set.
                this.runOutlined = this.outlined;
                this.applyColor(graphics);
                y = groupY;
                groupX = cursorX;
                flushNeeded = false;
            }
            if (drawChar) {
                cursorX += this.measureChar(ch) + this.getCharSpacing();
                // Once the pen passes the clip's right edge, later chars on this line are not
                // drawn; the char that crossed the edge is still kept.
                if (cursorX > CFont.clipRect[0] + CFont.clipRect[2] && i + 1 < lastIndex) {
                    lastIndex = i + 1;
                }
            }
        }
        // Draws the tail run that no control char closed, using the same outline, clip and cut
        // rules.
        if (groupStart >= 0 && groupStart < end) {
            if (this.runOutlined) {
                this.drawOutline(graphics, buf, groupStart, end - groupStart, groupX, y);
            }
            if (groupStart < lastIndex && y < CFont.clipRect[1] + CFont.clipRect[3] && y + this.getLineSpacing() + this.getLineHeight() > CFont.clipRect[1]) {
                final int drawLen = (end <= lastIndex) ? (end - groupStart) : (lastIndex - groupStart);
                graphics.drawChars(buf, groupStart, drawLen, groupX, y, 0);
            }
        }
    }
    
    /**
     * Does nothing unless an escape or marker set colorDirty. setCurrent ignores indexes outside
     * the color range, so an unknown index keeps the current color.
     */
    void applyColor(final Graphics graphics) {
        if (this.colorDirty) {
            if (this.pendingColor == CFont.defaultChar) {
                this.setCurrent(this.getColorIndex());
            }
            else {
                this.setCurrent(this.pendingColor);
            }
            if (this.isAwtFont()) {
                graphics.setColor(this.getFillColor(this.getCurrent()));
            }
            this.colorDirty = false;
        }
    }
    
    /**
     * Draws the run in the odd-slot color at offsets around (x, y), then sets the even-slot fill
     * color rather than the color active before. Style 1 gives two diagonal copies, style 2 one
     * copy down-right, and any other value four orthogonal copies.
     */
    void drawOutline(final Graphics graphics, final char[] buf, final int index, final int n, final int x, final int y) {
        final int currentIndex = this.getCurrent();
        final int outlineColor = this.getOutlineColor(currentIndex);
        graphics.setColor(outlineColor);
        switch (CFont.outlineStyle) {
            case 1: {
                graphics.drawChars(buf, index, n, x - 1, y - 1, 0);
                graphics.drawChars(buf, index, n, x + 1, y + 1, 0);
                break;
            }
            case 2: {
                graphics.drawChars(buf, index, n, x + 1, y + 1, 0);
                break;
            }
            default: {
                graphics.drawChars(buf, index, n, x - 1, y, 0);
                graphics.drawChars(buf, index, n, x + 1, y, 0);
                graphics.drawChars(buf, index, n, x, y - 1, 0);
                graphics.drawChars(buf, index, n, x, y + 1, 0);
                break;
            }
        }
        graphics.setColor(this.getFillColor(currentIndex));
    }
    
    /**
     * Only a sprite face has a sheet, so for a Font face this does nothing.
     */
    void selectPalette(final int idx) {
        if (this.spriteSheet != null) {
            this.spriteSheet.setPaletteIndex(idx);
        }
    }
    
    final short[][] getGlyphMap() {
        return this.glyphMap;
    }
    
    final short getGlyphCount() {
        return this.glyphCount;
    }
    
    /**
     * Reads data[0] buckets of (char, glyph) pairs, then records made of a bucket, an alias count
     * and that many pairs, each of which extends its bucket after the main pair. Example: the
     * record 3, 1, 200, 7 makes bucket 3 hold its main pair and then (200, 7). A Font face skips
     * all of this.
     */
    void loadGlyphMap(final short[] data) {
        if (!this.isAwtFont()) {
            this.glyphCount = data[0];
            this.glyphMap = new short[this.glyphCount][];
            int index = 1;
            for (int i = 0; i < this.glyphCount; ++i) {
                this.glyphMap[i] = new short[2];
                this.glyphMap[i][0] = data[index++];
                this.glyphMap[i][1] = data[index++];
            }
            while (index < data.length) {
                final short bucket = data[index++];
                final short aliasCount = data[index++];
                // The bucket is rebuilt with room for its main pair plus the aliases.
                final short[] merged = new short[aliasCount * 2 + 2];
                merged[0] = this.glyphMap[bucket][0];
                merged[1] = this.glyphMap[bucket][1];
                for (int j = 0; j < aliasCount; ++j) {
                    merged[j * 2 + 2] = data[index++];
                    merged[j * 2 + 3] = data[index++];
                }
                this.glyphMap[bucket] = merged;
            }
        }
    }
    
    /**
     * Builds a sprite font that shares source's glyph map. colorCount becomes the palette count, so
     * color indexes select palettes.
     */
    CFont(final ASprite sheet, final byte[][] palettes, final CFont source) {
        this.fontType = 2;
        this.spriteSheet = sheet;
        // Without palettes colorCount stays 0, so setCurrent and setColorIndex ignore every index.
        if (palettes != null) {
            for (int i = 0; i < palettes.length; ++i) {
                sheet.setPalette(i, palettes[i]);
            }
            this.colorCount = palettes.length;
            this.setCurrent(0);
        }
        // copyFrom must come before init, because initSpaceWidth looks up the glyph for space in
        // the map.
        this.copyFrom(source);
        this.init();
    }
    
    /**
     * Shares the source's arrays by reference, so both fonts read the same map.
     */
    void copyFrom(final CFont source) {
        this.glyphMap = source.getGlyphMap();
        this.glyphCount = source.getGlyphCount();
    }
    
    CFont(final ASprite sheet, final byte[][] palettes, final short[] glyphData) {
        this.fontType = 2;
        this.spriteSheet = sheet;
        if (palettes != null) {
            for (int i = 0; i < palettes.length; ++i) {
                sheet.setPalette(i, palettes[i]);
            }
            this.colorCount = palettes.length;
            this.setCurrent(0);
        }
        // The map is loaded before init because initSpaceWidth finds the space glyph through it.
        this.loadGlyphMap(glyphData);
        this.init();
    }
    
    /**
     * Looks up ch in bucket ch % glyphCount, first in the main pair and then in the alias pairs
     * from slot 2. A char missing from its bucket maps to glyph 1, and a Font face returns ch
     * unchanged. Example: with 64 buckets, 'A' (65) is looked up in bucket 1.
     */
    int getGlyphIndex(final int ch) {
        if (!this.isAwtFont()) {
            final int tableIdx = ch % this.glyphCount;
            int result = ch;
            if (this.glyphMap[tableIdx][0] == ch) {
                result = this.glyphMap[tableIdx][1];
            }
            else {
                int k = 2;
                final int len = this.glyphMap[tableIdx].length;
                for (; k < len; ++k, ++k) {
                    if (this.glyphMap[tableIdx][k] == ch) {
                        result = this.glyphMap[tableIdx][k + 1];
                        break;
                    }
                }
                // The loop reaches len only when no pair matched, which includes a bucket that
                // holds only its main pair.
                if (k >= len) {
                    result = 1;
                }
            }
            return result;
        }
        return ch;
    }
    
    /**
     * The sprite-font counterpart of drawChars. Escapes switch palette immediately, markerChar and
     * other chars below space are skipped, and numberDelim is painted as an ordinary glyph. Icons
     * are drawn at the pen y without centering.
     */
    void drawSpriteText(final Graphics graphics, final char[] buf, final int index, final int end, final int x, int y) {
        int cursorX = x;
        int j = index;
        while (j < end) {
            final char ch = buf[j];
            // The color changes at once, since each glyph is painted on its own rather than in
            // runs.
            if (ch == CFont.escapeChar) {
                ++j;
                final char code = buf[j];
                if (code == CFont.defaultChar) {
                    this.setCurrent(this.getColorIndex());
                }
                else {
                    this.setCurrent(code);
                }
            }
            else if (ch == CFont.toggleChar) {
                this.outlined = !this.outlined;
            }
            else if (ch == CFont.iconChar) {
                ++j;
                final char code = buf[j];
                final int spriteId = code >> 12 & 0xF;
                final int overlayDigit = code >> 8 & 0xF;
                int frameId = (code & 0xFF) - 32;
                if (frameId < 0) {
                    frameId = 0;
                }
                drawSprite(graphics, spriteId, frameId, overlayDigit, cursorX, y);
                cursorX += CFont.iconWidth + this.getCharSpacing();
            }
            else if (ch == ' ') {
                cursorX += this.getSpaceWidth();
            }
            else if (ch == '\n') {
                y += this.getLineSpacing() + this.getLineHeight();
                cursorX = x;
            }
            else if (ch >= ' ') {
                int idx = this.getGlyphIndex(ch);
                // Glyph indexes at or past the tile total are logged and replaced by glyph 0.
                if (idx >= this.spriteSheet.getTileTotal()) {
                    GLLib.logError("Character not available: c = " + ch);
                    idx = 0;
                }
                this.spriteSheet.paintFrame(graphics, idx, cursorX, y, 0);
                // The pen moves by the same measured width plus char spacing that measureText
                // uses, so anchoring matches what is painted.
                cursorX += this.measureChar(ch) + this.getCharSpacing();
            }
            ++j;
        }
    }
    
    CFont(final int[] table, final Font font) {
        this.fontType = 0;
        this.awtFont = font;
        GLLib.screenGraphics.setFont(this.awtFont);
        // awtFont is set before init, which reads its height and space width. Index 0 becomes the
        // current color if the table holds at least one pair.
        this.setColorTable(table);
        this.init();
    }
    
    /**
     * Indexes outside 0 to colorCount - 1 are ignored and leave the current color unchanged. For a
     * sprite face, a valid index also switches the sheet's palette.
     */
    void setCurrent(final int idx) {
        if (idx < this.colorCount && idx >= 0) {
            this.currentIndex = idx;
            if (this.isAwtFont()) {
                if (this.colorTable != null) {}
            }
            else if (this.isSpriteFont()) {
                this.selectPalette(idx);
            }
        }
    }
    
    final int getCurrent() {
        return this.currentIndex;
    }
    
    /**
     * Sets the base color that defaultChar returns to; out-of-range indexes are ignored.
     */
    final void setColorIndex(final int idx) {
        if (idx < this.colorCount && idx >= 0) {
            this.colorIndex = idx;
        }
    }
    
    final int getColorIndex() {
        return this.colorIndex;
    }
    
    /**
     * Joins the segments from computeLineBreaks with '\n'. A segment that starts at a newline of
     * the text gets no extra '\n', because it already begins with one. Example: "abcdef" broken
     * after 3 chars gives "abc\ndef".
     */
    String wrapText(final String text, final int maxWidth) {
        String result = "";
        final short[] breaks = this.computeLineBreaks(text, maxWidth, 0);
        int offset = 0;
        for (int i = 0; i < breaks[0]; ++i) {
            // The length check keeps charAt in range when a segment starts at the end of the text.
            if (offset != 0 && (offset >= text.length() || text.charAt(offset) != '\n')) {
                result += "\n";
            }
            result += text.substring(offset, breaks[(i << 1) + 1]);
            offset = breaks[(i << 1) + 1];
        }
        return result;
    }
    
    /**
     * For a sprite face the advance is the tile X value of the glyph at slot 0. Out-of-range
     * glyphs are measured as glyph 0, the same glyph drawSpriteText paints for them, and other
     * font types measure 0.
     */
    private final int measureChar(final char c) {
        int result = 0;
        if (this.isAwtFont()) {
            result = this.awtFont.charWidth(c);
        }
        else if (this.isSpriteFont()) {
            int idx = this.getGlyphIndex(c);
            if (idx >= this.spriteSheet.getTileTotal()) {
                idx = 0;
            }
            result = this.spriteSheet.getTileX(idx, 0);
        }
        return result;
    }
    
    /**
     * indices[0] is start - 1, so line k spans from indices[k] + 1 up to indices[k + 1]. The array
     * needs one entry per delimiter plus two. Example: "ab\ncd" from 0 to 5 gives [-1, 2, 5] and
     * returns 2.
     */
    static int splitIndices(final String s, int start, final int end, final char delim, final int[] indices) {
        int count = 0;
        indices[0] = start - 1;
        while (start < end) {
            if (s.charAt(start) == delim) {
                indices[++count] = start;
            }
            ++start;
        }
        indices[++count] = end;
        return count;
    }
    
    final void setOutlined(final boolean outlined) {
        this.outlined = outlined;
    }
    
    static final int getTextWidth() {
        return CFont.textWidth;
    }
    
    static final int getTextHeight() {
        return CFont.textHeight;
    }
    
    /**
     * initLineHeight runs before initLineSpacing, which derives the spacing from the height for a
     * Font face. The font or glyph map must already be set.
     */
    void init() {
        this.initSpaceWidth();
        this.initCharSpacing();
        this.initLineHeight();
        this.initLineSpacing();
    }
    
    /**
     * Returns the same stored value as getLineHeight.
     */
    final int getAscent() {
        return this.metrics[0];
    }
    
    final int getLineSpacing() {
        return this.metrics[1];
    }
    
    /**
     * A Font face spaces lines by a quarter of the height: height 16 gives spacing 4 and a
     * 20-pixel line step. A sprite face takes the difference of tile 0's Y values at slots 2 and
     * 1.
     */
    void initLineSpacing() {
        if (this.isAwtFont()) {
            this.metrics[1] = (byte)(this.metrics[0] >> 2);
        }
        else if (this.isSpriteFont()) {
            this.metrics[1] = (byte)(this.spriteSheet.getTileY(0, 2) - this.spriteSheet.getTileY(0, 1));
        }
    }
    
    final void setCharSpacing(final int spacing) {
        this.metrics[2] = (byte)spacing;
    }
    
    final int getCharSpacing() {
        return this.metrics[2];
    }
    
    void initCharSpacing() {
        if (this.isAwtFont()) {
            this.metrics[2] = 0;
        }
        else if (this.isSpriteFont()) {
            this.metrics[2] = 0;
        }
    }
    
    final int getSpaceWidth() {
        return this.metrics[3];
    }
    
    /**
     * A sprite face measures space as the tile X value of the glyph found for char 32.
     */
    void initSpaceWidth() {
        if (this.isAwtFont()) {
            this.metrics[3] = (byte)this.awtFont.charWidth(' ');
        }
        else if (this.isSpriteFont()) {
            this.metrics[3] = (byte)this.spriteSheet.getTileX(this.getGlyphIndex(32), 0);
        }
    }
    
    final void setLineHeight(final int height) {
        this.metrics[0] = (byte)height;
    }
    
    final int getLineHeight() {
        return this.metrics[0];
    }
    
    /**
     * A sprite face takes the difference of tile 0's Y values at slots 1 and 0.
     */
    void initLineHeight() {
        if (this.isAwtFont()) {
            this.metrics[0] = (byte)this.awtFont.getHeight();
        }
        else if (this.isSpriteFont()) {
            this.metrics[0] = (byte)(-this.spriteSheet.getTileY(0, 0) + this.spriteSheet.getTileY(0, 1));
        }
    }
    
    void onSizeChanged(final int loadIdx) {
    }
    
    final void drawString(final Graphics g, final String text, final int x, final int y, final int anchor) {
        this.drawStringAligned(g, text, x, y, anchor, true, -1);
    }
    
    void drawStringAligned(final Graphics g, final String text, final int x, final int y, final int anchor, final boolean restoreColor, final int altSpanIndex) {
        this.drawStringInternal(g, text, null, x, y, anchor, restoreColor, altSpanIndex);
    }
    
    /**
     * Either text or buf is drawn. When text is given, buf is ignored and replaced by the shared
     * charBuffer.
     */
    void drawStringInternal(final Graphics graphics, final String text, char[] buf, int x, int y, final int anchor, final boolean restoreColor, final int altSpanIndex) {
        if (text == null && buf == null) {
            return;
        }
        int prevColor = 0;
        // A Font face saves the graphics color so it can be put back after drawing. A sprite face
        // moves y down one line height, as drawDigit also does.
        if (this.isAwtFont()) {
            prevColor = graphics.getColor();
            graphics.setColor(this.getFillColor(this.getCurrent()));
        }
        else if (this.isSpriteFont()) {
            y += this.getLineHeight();
        }
        // Measuring comes before anchoring because the shifts use textWidth and textHeight.
        this.measureText(text, buf);
        // 0x2B is the union of the four bits tested here. Bit 0x8 shifts x left by the full width,
        // or else bit 0x1 by half; bit 0x20 shifts y up by the full height, or else bit 0x2 by
        // half. Example: width 40 with bit 0x1 moves x left by 20.
        if ((anchor & 0x2B) != 0x0) {
            if ((anchor & 0x8) != 0x0) {
                x -= CFont.textWidth;
            }
            else if ((anchor & 0x1) != 0x0) {
                x -= CFont.textWidth >> 1;
            }
            if ((anchor & 0x20) != 0x0) {
                y -= CFont.textHeight;
            }
            else if ((anchor & 0x2) != 0x0) {
                y -= CFont.textHeight >> 1;
            }
        }
        // With restoreColor, color changes made inside the text are undone afterwards.
        // drawMultiline passes false so they carry over to the next line.
        if (restoreColor) {
            CFont.savedIndex = this.currentIndex;
        }
        final boolean hasText = text != null;
        // The slice must match the one measureText used, and it does because both read the same
        // statics.
        final int sliceStart = (CFont.startIndex >= 0) ? CFont.startIndex : 0;
        int sliceEnd = (CFont.endIndex >= 0) ? CFont.endIndex : (hasText ? text.length() : buf.length);
        if (CFont.maxChars >= 0 && sliceEnd > CFont.maxChars) {
            sliceEnd = CFont.maxChars;
        }
        int drawOffset = sliceStart;
        int drawEnd = sliceEnd;
        // String input is copied to offset 0 of charBuffer, so the drawing indexes run from 0 to
        // the slice length.
        if (hasText) {
            buf = CFont.charBuffer;
            text.getChars(sliceStart, sliceEnd, buf, 0);
            drawOffset = 0;
            drawEnd = sliceEnd - sliceStart;
        }
        if (this.isAwtFont()) {
            this.drawChars(graphics, buf, drawOffset, drawEnd, x, y, altSpanIndex);
            graphics.setColor(prevColor);
        }
        else if (this.isSpriteFont()) {
            this.drawSpriteText(graphics, buf, drawOffset, drawEnd, x, y);
        }
        if (restoreColor) {
            this.setCurrent(CFont.savedIndex);
        }
    }
    
    final void drawStringAll(final Graphics g, final String text, final int x, final int y, final int anchor) {
        this.drawMultiline(g, text, x, y, anchor, 0, text.length());
    }
    
    /**
     * Draws the lines one line step apart, each through drawStringAligned with its own slice,
     * after the vertical anchor has shifted the whole block. Colors are not restored between
     * lines.
     */
    void drawMultiline(final Graphics g, final String text, final int x, int y, final int anchor, final int start, final int end) {
        // One entry per newline plus two, which matches what splitIndices writes.
        int countNeeded = 2;
        for (int c = start; c < end; ++c) {
            if (text.charAt(c) == '\n') {
                ++countNeeded;
            }
        }
        final int[] splitIndices = new int[countNeeded];
        final int splits = splitIndices(text, start, end, '\n', splitIndices);
        final int lineHeight = this.getLineSpacing() + this.getLineHeight();
        // Each line is also anchored on its own one-line height, so bit 0x20 first raises the
        // block by the steps of the other lines. Example: three lines with a step of 20 raise y by
        // 40.
        if ((anchor & 0x20) != 0x0) {
            y -= (splits - 1) * lineHeight;
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= ((splits - 1) * lineHeight) >> 1;
        }
        for (int i = 0; i < splits; ++i) {
            CFont.startIndex = splitIndices[i] + 1;
            CFont.endIndex = splitIndices[i + 1];
            this.drawStringAligned(g, text, x, y + i * lineHeight, anchor, false, -1);
        }
        // Resets the slice so that later calls use the whole text again.
        CFont.startIndex = -1;
        CFont.endIndex = -1;
    }
    
    final void prepareMetrics(final String s) {
        this.measureText(s, null);
    }
    
    /**
     * Applies the same slice as drawStringInternal and walks the control chars as drawChars does,
     * keeping the widest line in textWidth and adding one line step per newline to textHeight. The
     * trailing char spacing is removed once at the end. Example: two chars of widths 5 and 6 with
     * spacing 1 give 6 + 7 - 1 = 12.
     */
    void measureText(final String s, char[] buf) {
        if (s == null && buf == null) {
            return;
        }
        final boolean hasText = s != null;
        final int sliceStart = (CFont.startIndex >= 0) ? CFont.startIndex : 0;
        int sliceEnd = (CFont.endIndex >= 0) ? CFont.endIndex : (hasText ? s.length() : buf.length);
        if (CFont.maxChars >= 0 && sliceEnd > CFont.maxChars) {
            sliceEnd = CFont.maxChars;
        }
        int readIndex = sliceStart;
        int readEnd = sliceEnd;
        if (hasText) {
            readIndex = 0;
            buf = CFont.charBuffer;
            s.getChars(sliceStart, sliceEnd, buf, 0);
            readEnd = sliceEnd - sliceStart;
        }
        CFont.textWidth = 0;
        CFont.textHeight = this.getLineHeight();
        int lineWidth = 0;
        for (int i = readIndex; i < readEnd; ++i) {
            final char ch = buf[i];
            // The escape's code char is skipped and adds no width.
            if (ch == CFont.escapeChar) {
                ++i;
            }
            else if (ch == CFont.toggleChar) {
                // the toggle marker takes no width
            }
            else if (ch == CFont.iconChar) {
                // An icon counts as iconWidth plus spacing, and its code char is skipped.
                lineWidth += CFont.iconWidth + this.getCharSpacing();
                ++i;
            }
            else if (ch == CFont.numberDelim) {
                // Digits between the delimiters are measured with digitFont; the outer ++i steps
                // past the closing delimiter.
                ++i;
                while (i < readEnd && buf[i] != CFont.numberDelim) {
                    lineWidth += CFont.digitFont.measureChar(buf[i]) + CFont.digitFont.getCharSpacing();
                    ++i;
                }
            }
            else if (ch <= ' ') {
                if (ch == ' ' || (this.isAwtFont() && ch == '|')) {
                    if (ch == ' ') {
                        lineWidth += this.getSpaceWidth();
                    }
                }
                else if (ch == ' ') {
                    lineWidth += this.getSpaceWidth();
                }
                else if (ch == '\n') {
                    if (lineWidth > CFont.textWidth) {
                        CFont.textWidth = lineWidth;
                    }
                    CFont.textHeight += this.getLineSpacing() + this.getLineHeight();
                    lineWidth = 0;
                }
            }
            else {
                if (this.isAwtFont() && ch == '|') {
                    if (ch == ' ') {
                        lineWidth += this.getSpaceWidth();
                    }
                    continue;
                }
                lineWidth += this.measureChar(ch) + this.getCharSpacing();
            }
        }
        if (lineWidth > CFont.textWidth) {
            CFont.textWidth = lineWidth;
        }
        if (CFont.textWidth > 0) {
            CFont.textWidth -= this.getCharSpacing();
        }
    }
    
    /**
     * Draws the char '0' + digitVal, anchored as in drawStringInternal but using this font's width
     * for that char and its line height. A sprite face paints the glyph one line height lower,
     * matching drawStringInternal.
     */
    void drawDigit(final Graphics graphics, final int digitVal, int x, int y, final int anchor) {
        final char digitChar = (char)(48 + digitVal);
        final int glyphWidth = this.measureChar(digitChar);
        final int glyphHeight = this.getLineHeight();
        if ((anchor & 0x2B) != 0x0) {
            if ((anchor & 0x8) != 0x0) {
                x -= glyphWidth;
            }
            else if ((anchor & 0x1) != 0x0) {
                x -= glyphWidth >> 1;
            }
            if ((anchor & 0x20) != 0x0) {
                y -= glyphHeight;
            }
            else if ((anchor & 0x2) != 0x0) {
                y -= glyphHeight >> 1;
            }
        }
        if (this.isAwtFont()) {
            graphics.drawChar(digitChar, x, y, 20);
        }
        else if (this.isSpriteFont()) {
            final int drawY = y + this.getLineHeight();
            this.spriteSheet.paintFrame(graphics, this.getGlyphIndex(digitChar), x, drawY, 0);
        }
    }
    
    int charWidth(final char c) {
        return this.measureChar(c);
    }
    
    static final void setIconChar(final char c) {
        CFont.iconChar = c;
    }
    
    static final void setToggleChar(final char c) {
        CFont.toggleChar = c;
    }
    
    static final char getEscapeChar() {
        return CFont.escapeChar;
    }
    
    static final char getDefaultChar() {
        return CFont.defaultChar;
    }
    
    static final char getIconChar() {
        return CFont.iconChar;
    }
    
    static final char getToggleChar() {
        return CFont.toggleChar;
    }
    
    // Result: [0] holds the line count, followed by an (end index, width) pair per line.
    short[] computeLineBreaks(final String text, int maxWidth, final int startOffset) {
        // Breaks at any char, not at word boundaries. When a char would push the line past
        // maxWidth, the break is recorded at that char with the width before it, and the char is
        // processed again on the new line. A newline breaks with the width reached so far.
        if (CFont.lineBreaks == null) {
            CFont.lineBreaks = new short[250];
        }
        if (CFont.markers == null) {
            CFont.markers = new short[250];
        }
        int breakIndex = 1;
        short currentWidth = 0;
        int lineCount = 0;
        int markerCount = 0;
        if (this.isAwtFont() || this.isSpriteFont()) {
            final int len = text.length();
            for (int i = 0; i < len; ++i) {
                final char ch = text.charAt(i);
                int charWidth = 0;
                if (ch == '\n') {
                    ++lineCount;
                    CFont.lineBreaks[breakIndex++] = (short)i;
                    CFont.lineBreaks[breakIndex++] = currentWidth;
                    currentWidth = 0;
                }
                else if (ch == CFont.markerChar) {
                    // Each markerChar records its line number and the width before it, as a pair
                    // in markers.
                    CFont.markers[markerCount++] = (short)lineCount;
                    CFont.markers[markerCount++] = currentWidth;
                }
                else if (ch >= ' ') {
                    // Escape and toggle add no width, and the escape's code char is skipped.
                    if (ch == CFont.escapeChar) {
                        ++i;
                        charWidth = 0;
                    }
                    else if (ch == CFont.toggleChar) {
                        charWidth = 0;
                    }
                    else {
                        boolean isIcon = false;
                        if (ch == CFont.iconChar) {
                            charWidth = CFont.iconWidth + this.getCharSpacing();
                            isIcon = true;
                        }
                        else if (ch == ' ') {
                            charWidth = this.getSpaceWidth();
                        }
                        else {
                            charWidth = this.measureChar(ch) + this.getCharSpacing();
                        }
                        // Raising maxWidth to a char that is wider than it lets that char sit
                        // alone on a line; otherwise processing it again after a break would never
                        // end.
                        if (maxWidth < charWidth) {
                            maxWidth = charWidth;
                        }
                        currentWidth += charWidth;
                        if (currentWidth > maxWidth) {
                            ++lineCount;
                            CFont.lineBreaks[breakIndex++] = (short)i;
                            CFont.lineBreaks[breakIndex++] = (short)(currentWidth - charWidth);
                            currentWidth = 0;
                            // Example: maxWidth 10 and widths 4, 4, 4 put a break at the third
                            // char with width 8, and that char starts the next line.
                            --i;
                        }
                        else if (isIcon) {
                            // An icon that fits skips its code char, while one that overflows is
                            // processed again whole, code included.
                            ++i;
                        }
                    }
                }
            }
            // The final pair ends at the text length. [0] becomes breakIndex >> 1, which equals
            // the pair count because breakIndex starts at 1.
            CFont.lineBreaks[breakIndex++] = (short)len;
            CFont.lineBreaks[breakIndex++] = currentWidth;
            CFont.lineBreaks[0] = (short)(breakIndex >> 1);
            return CFont.lineBreaks;
        }
        return CFont.lineBreaks;
    }
    
    /**
     * The array must not be null, since element 0 is read. iconWidth comes from frame 0 of sprite
     * 0: its box width in mode 1, its module width otherwise.
     */
    public static void setSprites(final ASprite[] spriteArray, final CFont overlay) {
        CFont.sprites = spriteArray;
        CFont.overlayFont = overlay;
        if (CFont.sprites[0] != null) {
            CFont.iconWidth = ((CFont.spriteMode == 1) ? CFont.sprites[0].getBoxWidth(0) : CFont.sprites[0].getModuleWidth(0));
        }
    }
    
    /**
     * Paints the frame with the call that matches spriteMode; an invalid id or frame fills an
     * iconWidth square instead. Overlay digits 1 to 9 are drawn with overlayFont from the icon's
     * bottom-right corner, shifted left by the digit's width and up by its line height through
     * bits 0x8 and 0x20. A digit of 0 draws nothing.
     */
    private static void drawSprite(final Graphics graphics, final int spriteId, final int frameId, final int overlayDigit, final int x, final int y) {
        if (isSpriteValid(spriteId, frameId)) {
            switch (CFont.spriteMode) {
                case 0: {
                    CFont.sprites[spriteId].paintWithImage(graphics, frameId, x, y, 0);
                    break;
                }
                case 1: {
                    CFont.sprites[spriteId].paintFrame(graphics, frameId, x, y, 0);
                    break;
                }
                case 2: {
                    CFont.sprites[spriteId].paintTile(graphics, frameId, 0, x, y, 0);
                    break;
                }
            }
        }
        else {
            TileDrawer.setColor(graphics, -16777216);
            TileDrawer.fillRect(graphics, x, y, CFont.iconWidth, CFont.iconWidth);
        }
        if (overlayDigit > 0 && overlayDigit < 10) {
            CFont.overlayFont.drawDigit(graphics, overlayDigit, x + CFont.iconWidth - 1, y + CFont.iconWidth - 1, 8 | 32);
        }
    }
    
    public static final void setDigitFont(final CFont digitFont) {
        CFont.digitFont = digitFont;
    }
    
    private static boolean isSpriteValid(final int spriteId, final int frameId) {
        // The frame bound is the module count in mode 0 and the tile total in modes 1 and 2.
        return CFont.sprites != null && spriteId >= 0 && spriteId < CFont.sprites.length && CFont.sprites[spriteId] != null && frameId >= 0 && (CFont.spriteMode != 0 || frameId < CFont.sprites[spriteId].getModuleCount()) && (CFont.spriteMode != 1 || frameId < CFont.sprites[spriteId].getTileTotal()) && (CFont.spriteMode != 2 || frameId < CFont.sprites[spriteId].getTileTotal());
    }
    
    public static final char getNumberDelim() {
        return CFont.numberDelim;
    }
}
