/*
 * Loads a packed little-endian sprite description from a byte array into parallel tables of
 * modules, frame tiles, animation pieces and parts, then draws frames or measures their extents.
 * loadSections runs seven section readers in a fixed order, each returning the offset just past
 * its data, so the header flags read first decide whether later tables hold byte or short values.
 * Drawing runs paintPiece to paintFrame to paintTile to paintWithImage to paintSprite, and a tile
 * with bit 0x10 recurses into another frame instead of drawing a module. measureBox and
 * measurePiece reuse that same path with null graphics and the static boundsMode set to 1, so
 * paintSprite collects extents into static fields that every instance shares. Palette maps filled
 * by setPalette and chosen by setPaletteIndex redirect module ids at draw time.
 */
package com.tencent.game.event;

public class ASprite {
    /**
     * Indexed by the low three flip bits to give the transform code passed to
     * TileDrawer.drawImageClipped; flip 1 gives 2, flip 2 gives 1 and flip 3 gives 3.
     */
    static final int[] flipTransforms = {0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * One array for the whole class, created on first request by getSharedBuffer and then handed
     * back unchanged to every caller.
     */
    static int[] sharedBuffer;
    /**
     * Set to 1 only for the length of measureBox or measurePiece, which makes paintSprite widen
     * the static bounds instead of drawing; both reset it to 0 afterwards.
     */
    static int boundsMode;
    /**
     * Running total of segment counts per frame, one entry longer than the frame count: entry f is
     * frame f's first segment in the bounds tables and entry f+1 minus entry f is its count.
     */
    short[] segmentPrefix;
    /**
     * Set from header bit 1024; chooses short rather than byte storage for tile offsets, frame
     * boxes, extra boxes and segment bounds.
     */
    boolean useShortOffsets;
    byte[] frameCache;
    byte[] tileIdLow;
    byte[] offsetXBytes;
    byte[] offsetYBytes;
    short[] offsetXShorts;
    short[] offsetYShorts;
    byte[] tileExtraBytes;
    /**
     * Per tile: bits 0xC0 become bits 8 and 9 of the module or frame id, bit 0x10 marks a nested
     * frame, and the low four bits are XORed with the caller's flip.
     */
    byte[] tileFlags;
    /**
     * Part p owns the pieces from partOffsets[p] through partOffsets[p] plus this count minus one;
     * every piece accessor adds partOffsets[part] to a piece number relative to the part.
     */
    byte[] partPieceCounts;
    short[] partOffsets;
    byte[] spareBytes;
    byte[] pieceIdLow;
    byte[] pieceTimes;
    byte[] pieceOffsetXBytes;
    byte[] pieceOffsetYBytes;
    short[] pieceOffsetXShorts;
    short[] pieceOffsetYShorts;
    /**
     * Per piece: bits 0xC0 give the high bits of the frame id and the low four bits are XORed with
     * the caller's flip, the same layout as tileFlags.
     */
    byte[] pieceAttrs;
    /**
     * Up to 16 remap tables with one entry per module, created slot by slot in setPalette.
     */
    short[][] paletteMaps;
    /**
     * Header bits tested here: 2 and 32 byte or short origins, 16 short sizes, 1024 short offsets,
     * 262144 short piece offsets, 16384 an extra tile byte, 32768 segment bounds, 4096 no stored
     * frame boxes, 8192 extra boxes.
     */
    int flags;
    Image image;
    int moduleCount;
    byte[] originXBytes;
    byte[] originYBytes;
    short[] originXShorts;
    short[] originYShorts;
    boolean useShortSizes;
    short[] moduleWidthShorts;
    short[] moduleHeightShorts;
    byte[] moduleWidthBytes;
    byte[] moduleHeightBytes;
    /**
     * Frame f's tiles are tile entries tileStart[f] onward, tileCounts[f] of them, both read
     * unsigned where used.
     */
    byte[] tileCounts;
    short[] tileStart;
    /**
     * Four values per frame: x and y read signed, width and height read unsigned.
     */
    byte[] frameBoxBytes;
    short[] frameBoxShorts;
    byte[] extraBytes;
    short[] extraShorts;
    byte[] boundsBytes;
    short[] boundsShorts;
    /**
     * A negative value turns off palette remapping in paintTile and paintSprite.
     */
    int paletteIndex = -1;
    byte[] moduleTypes;
    int[] moduleColors;
    short[] paramValues;
    short[] paramIndex;
    /**
     * Extents gathered while boundsMode is 1; being static, they are shared by every sprite.
     */
    static int boundMinX;
    static int boundMinY;
    static int boundMaxX;
    static int boundMaxY;
    /**
     * Static scratch used by getBoxWidth and getBoxHeight when boxes must be measured, so its
     * contents change on every such call.
     */
    static int[] boundsScratch = new int[4];
    boolean useByteOrigin;
    boolean useShortOrigin;
    boolean useShortPieces;
    static boolean boundsCollecting = false;

    ASprite() {
    }

    /**
     * Later calls get the same array back with whatever earlier users wrote into it.
     */
    public static int[] getSharedBuffer() {
        if (sharedBuffer == null) {
            sharedBuffer = new int[30000];
        }
        return sharedBuffer;
    }

    /**
     * Drops geometry, box, segment and part tables, palette maps and the image, but keeps
     * moduleTypes, moduleColors and the tile and piece tables. Drawing reads tileCounts, so the
     * sprite must be loaded again before any draw or box query.
     */
    void releaseData() {
        originYShorts = null;
        originXShorts = null;
        originXBytes = null;
        originYBytes = null;
        moduleWidthShorts = null;
        moduleHeightShorts = null;
        moduleWidthBytes = null;
        moduleHeightBytes = null;
        tileCounts = null;
        tileStart = null;
        frameBoxBytes = null;
        frameBoxShorts = null;
        extraBytes = null;
        extraShorts = null;
        boundsBytes = null;
        boundsShorts = null;
        segmentPrefix = null;
        frameCache = null;
        partPieceCounts = null;
        partOffsets = null;
        spareBytes = null;
        // Only the slots are cleared and the outer array stays, so the next setPalette on a slot
        // fills it again with the identity map.
        if (paletteMaps != null) {
            for (int i = 0; i < paletteMaps.length; i++) {
                paletteMaps[i] = null;
            }
        }
        releaseImage();
    }

    /**
     * No image is passed here, so the sprite's image comes only from section 6 of the data.
     */
    void load(byte[] data, int offset) {
        loadSections(data, offset, null);
    }

    /**
     * Each section starts where the previous one ended; once a section returns -1, every later
     * loadSection sees a negative offset and returns -1 at once.
     */
    void loadSections(byte[] data, int offset, Image image) {
        for (int section = 0; section < 7; section++) {
            offset = loadSection(data, offset, section, image);
        }
    }

    /**
     * Any exception in a reader, such as an index past the end of truncated data, becomes -1;
     * fields already set by that reader keep their values.
     */
    int loadSection(byte[] data, int offset, int sectionType, Image image) {
        if (data == null || offset < 0 || sectionType < 0 || sectionType >= 7) {
            return -1;
        }

        switch (sectionType) {
            case 0:
                try {
                    return readHeader(offset, data);
                } catch (Exception e) {
                    return -1;
                }
            case 1:
                try {
                    return readModuleTable(offset, data);
                } catch (Exception e) {
                    return -1;
                }
            case 2:
                try {
                    return readTileTable(offset, data);
                } catch (Exception e) {
                    return -1;
                }
            case 3:
                try {
                    return readTileData(offset, data);
                } catch (Exception e) {
                    return -1;
                }
            case 4:
                try {
                    return readPieceTable(offset, data);
                } catch (Exception e) {
                    return -1;
                }
            case 5:
                try {
                    return readPartTable(offset, data);
                } catch (Exception e) {
                    return -1;
                }
            case 6:
                try {
                    return readEmbeddedImage(offset, data);
                } catch (Exception e) {
                    return -1;
                }
            default:
                return offset;
        }
    }

    /**
     * Layout is a two-byte magic value then a four-byte little-endian flag word, so the result is
     * offset plus 6.
     */
    private int readHeader(int offset, byte[] data) {
        int pos = offset + 1;
        // the magic value is read but a mismatch is ignored
        if ((data[offset] & 255) + ((data[pos++] & 255) << 8) != 1503) {
        }

        // Bytes 01 04 00 00 give 1025, setting bits 1 and 1024, so useShortOffsets becomes true.
        this.flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
        this.useByteOrigin = GLLib.hasFlag(this.flags, 2);
        this.useShortOrigin = GLLib.hasFlag(this.flags, 32);
        this.useShortSizes = GLLib.hasFlag(this.flags, 16);
        this.useShortOffsets = GLLib.hasFlag(this.flags, 1024);
        this.useShortPieces = GLLib.hasFlag(this.flags, 262144);
        return pos;
    }

    /**
     * Reads a two-byte module count and then one variable-length record per module, building
     * moduleTypes, colors, origins, sizes and the packed arc and triangle parameters.
     */
    private int readModuleTable(int index, byte[] buf) {
        int pos = index;
        // The count is read as a signed short, so a value above 32767 turns negative and no module
        // tables are allocated.
        this.moduleCount = (short) (((buf[pos++] & 255)) + ((buf[pos++] & 255) << 8));
        if (this.moduleCount > 0) {
            if (this.useShortOrigin) {
                this.originXShorts = new short[this.moduleCount];
                this.originYShorts = new short[this.moduleCount];
            } else if (this.useByteOrigin) {
                this.originXBytes = new byte[this.moduleCount];
                this.originYBytes = new byte[this.moduleCount];
            }

            if (this.useShortSizes) {
                this.moduleWidthShorts = new short[this.moduleCount];
                this.moduleHeightShorts = new short[this.moduleCount];
            } else {
                this.moduleWidthBytes = new byte[this.moduleCount];
                this.moduleHeightBytes = new byte[this.moduleCount];
            }

            int paramModules = 0;
            int paramTotal = 0;
            short[][] params = null;
            this.moduleTypes = new byte[this.moduleCount];
            // these keep their values when a module's type byte is not recognised
            boolean hasSize = false;
            boolean hasOrigin = false;
            boolean hasColor = false;

            for (int module = 0; module < this.moduleCount; ++module) {
                boolean hasArc = false;
                boolean hasTriangle = false;
                // Type bytes: 0 gives type 0 with origin and size; 255 and 254 give types 1 and 2
                // with color and size; 253 gives type 5 with size only; 252 and 251 give arc types
                // 3 and 4; 250 and 249 give triangle types 6 and 7 with no size; 0x01 to 0x0F give
                // image types 100 to 114.
                if ((buf[pos] & 255) == 0) {
                    ++pos;
                    this.moduleTypes[module] = 0;
                    hasColor = false;
                    hasOrigin = true;
                    hasSize = true;
                } else if ((buf[pos] & 255) == 255) {
                    ++pos;
                    this.moduleTypes[module] = 1;
                    hasColor = true;
                    hasOrigin = false;
                    hasSize = true;
                } else if ((buf[pos] & 255) == 254) {
                    ++pos;
                    this.moduleTypes[module] = 2;
                    hasColor = true;
                    hasOrigin = false;
                    hasSize = true;
                } else if ((buf[pos] & 255) == 253) {
                    ++pos;
                    this.moduleTypes[module] = 5;
                    hasColor = false;
                    hasOrigin = false;
                    hasSize = true;
                } else if ((buf[pos] & 255) == 252) {
                    this.moduleTypes[module] = 3;
                    hasSize = true;
                    hasOrigin = false;
                    hasColor = true;
                    ++pos;
                    hasArc = true;
                } else if ((buf[pos] & 255) == 251) {
                    this.moduleTypes[module] = 4;
                    hasSize = true;
                    hasOrigin = false;
                    hasColor = true;
                    ++pos;
                    hasArc = true;
                } else if ((buf[pos] & 255) == 250) {
                    this.moduleTypes[module] = 6;
                    hasSize = false;
                    hasOrigin = false;
                    hasColor = true;
                    ++pos;
                    hasTriangle = true;
                } else if ((buf[pos] & 255) == 249) {
                    this.moduleTypes[module] = 7;
                    hasSize = false;
                    hasOrigin = false;
                    hasColor = true;
                    ++pos;
                    hasTriangle = true;
                } else if ((buf[pos] & 240) == 0 && (buf[pos] & 15) != 0) {
                    // Byte 0x03, for example, gives type 102.
                    this.moduleTypes[module] = (byte) (100 + (buf[pos] & 15) - 1);
                    pos++;
                    hasColor = false;
                    hasOrigin = true;
                    hasSize = true;
                }

                // Field order in a module record is fixed: type byte, four-byte little-endian
                // color, origin, size, then 2 arc or 4 triangle values, each present only for the
                // types that set its flag.
                if (hasColor) {
                    // moduleColors exists only if some module carries a color; paintSprite reads
                    // it for every shape type except 5.
                    if (this.moduleColors == null) {
                        this.moduleColors = new int[this.moduleCount];
                    }

                    this.moduleColors[module] = (buf[pos++] & 255) + ((buf[pos++] & 255) << 8) + ((buf[pos++] & 255) << 16) + ((buf[pos++] & 255) << 24);
                }

                // When neither origin flag is set, nothing is read here and paintSprite later uses
                // origin 0, 0 for the module.
                if (hasOrigin) {
                    if (this.useShortOrigin) {
                        this.originXShorts[module] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                        this.originYShorts[module] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                    } else if (this.useByteOrigin) {
                        this.originXBytes[module] = buf[pos++];
                        this.originYBytes[module] = buf[pos++];
                    }
                }

                if (hasSize) {
                    // Both widths are read back unsigned by getModuleWidth and getModuleHeight, so
                    // byte sizes run from 0 to 255 and short sizes from 0 to 65535.
                    if (this.useShortSizes) {
                        this.moduleWidthShorts[module] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                        this.moduleHeightShorts[module] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                    } else {
                        this.moduleWidthBytes[module] = buf[pos++];
                        this.moduleHeightBytes[module] = buf[pos++];
                    }
                }

                if (hasArc) {
                    if (params == null) {
                        params = new short[this.moduleCount][];
                    }

                    params[module] = new short[2];
                    params[module][0] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                    params[module][1] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                    ++paramModules;
                    paramTotal += 2;
                }

                if (hasTriangle) {
                    if (params == null) {
                        params = new short[this.moduleCount][];
                    }

                    params[module] = new short[4];
                    params[module][0] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                    params[module][1] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                    params[module][2] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                    params[module][3] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
                    ++paramModules;
                    paramTotal += 4;
                }
            }

            // A second pass packs the per-module arrays into the flat paramValues so that drawing
            // needs only one array and an index lookup.
            if (paramModules > 0) {
                this.paramValues = new short[paramTotal];
                // paramIndex holds (module, start in paramValues) pairs in module order. Arc module
                // 2 and triangle module 5 give paramIndex {2, 0, 5, 2} and paramValues of length 6.
                this.paramIndex = new short[paramModules << 1];
                int entry = 0;
                short valuePos = 0;

                // The parameter count is taken again from the stored type, 2 for types 3 and 4 and
                // 4 for types 6 and 7, which matches what the first pass read.
                for (short module = 0; module < this.moduleCount; module++) {
                    int paramCount;
                    if (this.moduleTypes[module] != 3 && this.moduleTypes[module] != 4) {
                        if (this.moduleTypes[module] != 6 && this.moduleTypes[module] != 7) {
                            paramCount = -1;
                        } else {
                            paramCount = 4;
                        }
                    } else {
                        paramCount = 2;
                    }

                    if (paramCount > 0) {
                        this.paramIndex[(entry << 1) + 0] = module;
                        this.paramIndex[(entry << 1) + 1] = valuePos;

                        for (int j = 0; j < paramCount; ++j) {
                            this.paramValues[valuePos++] = params[module][j];
                        }

                        // Each per-module array is dropped once copied; params itself is local and
                        // gone after the loop.
                        params[module] = null;
                        ++entry;
                    }
                }
            }
        }

        return pos;
    }

    /**
     * Each tile record is the id low byte, x and y offsets of one or two bytes each, an extra byte
     * only under bit 16384, then the flag byte: 4 bytes with byte offsets, 6 with shorts.
     */
    private int readTileTable(int offset, byte[] data) {
        int pos = offset + 1;
        // The count is a signed short, so a value above 32767 turns negative and no tile tables
        // are built.
        short count = (short) ((data[offset] & 255) + ((data[pos++] & 255) << 8));
        if (count > 0) {
            this.tileIdLow = new byte[count];
            if (this.useShortOffsets) {
                this.offsetXShorts = new short[count];
                this.offsetYShorts = new short[count];
            } else {
                this.offsetXBytes = new byte[count];
                this.offsetYBytes = new byte[count];
            }

            this.tileFlags = new byte[count];
            if ((this.flags & 16384) != 0) {
                this.tileExtraBytes = new byte[count];
            }

            for (int i = 0; i < count; ++i) {
                this.tileIdLow[i] = data[pos++];
                if (this.useShortOffsets) {
                    this.offsetXShorts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    this.offsetYShorts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                } else {
                    this.offsetXBytes[i] = data[pos++];
                    this.offsetYBytes[i] = data[pos++];
                }

                if ((this.flags & 16384) != 0) {
                    this.tileExtraBytes[i] = data[pos++];
                }

                this.tileFlags[i] = data[pos++];
            }
        }

        return pos;
    }

    /**
     * Reads, in order, the optional segment bounds block under bit 32768, then the frame records,
     * then frame boxes unless bit 4096 is set, then extra boxes under bit 8192.
     */
    private int readTileData(int offset, byte[] data) {
        int pos = offset;
        short count;
        if (GLLib.hasFlag(this.flags, 32768)) {
            count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (!this.useShortOffsets) {
                this.boundsBytes = new byte[count << 2];
                System.arraycopy(data, pos, this.boundsBytes, 0, count << 2);
                pos += count << 2;
            } else {
                this.boundsShorts = new short[count << 2];
                // Reads count times 4 little-endian pairs, so the returned offset is 8 bytes per
                // segment further on.
                pos = this.readShorts(data, pos, this.boundsShorts, 0, count << 2, false, false);
            }
        }

        count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (count > 0) {
            this.tileCounts = new byte[count];
            this.tileStart = new short[count];
            short prefix = 0;
            if (GLLib.hasFlag(this.flags, 32768)) {
                this.segmentPrefix = new short[count + 1];
            }

            // Each frame record is tile count, one skipped byte, a two-byte first-tile index and,
            // under bit 32768, a segment count byte.
            for (int frame = 0; frame < count; ++frame) {
                this.tileCounts[frame] = data[pos++];
                byte reserved = data[pos++];
                // Read as an unsigned 16-bit value but stored in a short, so values above 32767
                // come back negative.
                this.tileStart[frame] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                if (GLLib.hasFlag(this.flags, 32768)) {
                    // Segment counts 2, 0 and 3 give segmentPrefix {0, 2, 2, 5} once the final
                    // total is written after the loop.
                    this.segmentPrefix[frame] = prefix;
                    prefix += data[pos++];
                }
            }

            if (GLLib.hasFlag(this.flags, 32768)) {
                this.segmentPrefix[this.segmentPrefix.length - 1] = prefix;
            }

            int size;
            // Without stored boxes, getBoxWidth, getBoxHeight and getBoxBounds fall back to
            // measuring the frame by walking its tiles.
            if (!GLLib.hasFlag(this.flags, 4096)) {
                size = count << 2;
                if (!this.useShortOffsets) {
                    this.frameBoxBytes = new byte[size];

                    for (int i = 0; i < size; ++i) {
                        this.frameBoxBytes[i] = data[pos++];
                    }
                } else {
                    this.frameBoxShorts = new short[size];

                    for (int i = 0; i < size; ++i) {
                        this.frameBoxShorts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    }
                }
            }

            if (GLLib.hasFlag(this.flags, 8192)) {
                size = count << 2;
                if (!this.useShortOffsets) {
                    this.extraBytes = new byte[size];

                    for (int i = 0; i < size; ++i) {
                        this.extraBytes[i] = data[pos++];
                    }
                } else {
                    this.extraShorts = new short[size];

                    for (int i = 0; i < size; ++i) {
                        this.extraShorts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    }
                }
            }
        }

        return pos;
    }

    /**
     * Each piece record is frame id low byte, time, x and y offsets of one or two bytes each
     * chosen by bit 262144, then the attribute byte: 5 or 7 bytes.
     */
    private int readPieceTable(int offset, byte[] data) {
        int pos = offset + 1;
        short count = (short) ((data[offset] & 255) + ((data[pos++] & 255) << 8));
        if (count > 0) {
            this.pieceIdLow = new byte[count];
            this.pieceTimes = new byte[count];
            if (this.useShortPieces) {
                this.pieceOffsetXShorts = new short[count];
                this.pieceOffsetYShorts = new short[count];
            } else {
                this.pieceOffsetXBytes = new byte[count];
                this.pieceOffsetYBytes = new byte[count];
            }

            this.pieceAttrs = new byte[count];

            for (int i = 0; i < count; ++i) {
                this.pieceIdLow[i] = data[pos++];
                this.pieceTimes[i] = data[pos++];
                if (this.useShortPieces) {
                    this.pieceOffsetXShorts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    this.pieceOffsetYShorts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                } else {
                    this.pieceOffsetXBytes[i] = data[pos++];
                    this.pieceOffsetYBytes[i] = data[pos++];
                }

                this.pieceAttrs[i] = data[pos++];
            }
        }

        return pos;
    }

    /**
     * Each part record is four bytes: piece count, one skipped byte and the two-byte index of the
     * part's first piece.
     */
    private int readPartTable(int offset, byte[] data) {
        int pos = offset + 1;
        short count = (short) ((data[offset] & 255) + ((data[pos++] & 255) << 8));
        if (count > 0) {
            this.partPieceCounts = new byte[count];
            this.partOffsets = new short[count];

            for (int i = 0; i < count; ++i) {
                this.partPieceCounts[i] = data[pos++];
                byte reserved = data[pos++];
                this.partOffsets[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
        }

        return pos;
    }

    /**
     * At the end of the data this logs and leaves the current image as it is; otherwise a
     * four-byte little-endian length is followed by that many bytes handed to GLLib.createImage.
     */
    private int readEmbeddedImage(int offset, byte[] data) {
        int pos = offset;
        if (pos >= data.length) {
            GLLib.logInfo("none image with sprite !!!");
        } else {
            int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
            this.image = GLLib.createImage(data, pos, length);
            pos += length;
        }

        return pos;
    }

    /**
     * Replaces the image that paintWithImage draws image modules from.
     */
    void setImage(Image image) {
        this.image = image;
    }

    void releaseImage() {
        this.image = null;
    }

    /**
     * palette must be 0 to 15. The first use of a slot fills it with the identity map over
     * moduleCount ids; mapping then holds four-byte entries of little-endian (from, to), so its
     * length must be a multiple of 4. Bytes 03 00 07 00 make module 3 draw as module 7.
     */
    void setPalette(int palette, byte[] mapping) {
        int pos = 0;
        if (this.paletteMaps == null) {
            this.paletteMaps = new short[16][];
        }

        // The identity fill happens only when the slot is empty, so later calls apply their pairs
        // on top of earlier mappings.
        if (this.paletteMaps[palette] == null) {
            this.paletteMaps[palette] = new short[this.moduleCount];

            for (int i = 0; i < this.moduleCount; ++i) {
                this.paletteMaps[palette][i] = (short) i;
            }
        }

        if (mapping != null) {
            while (pos < mapping.length) {
                int from = (mapping[pos++] & 255) + ((mapping[pos++] & 255) << 8);
                int to = (mapping[pos++] & 255) + ((mapping[pos++] & 255) << 8);
                // A from id at or past moduleCount throws ArrayIndexOutOfBoundsException.
                this.paletteMaps[palette][from] = (short) to;
            }
        }
    }

    /**
     * A non-negative index must name a slot already filled by setPalette, because paintTile and
     * paintSprite index paletteMaps with it directly.
     */
    void setPaletteIndex(int index) {
        this.paletteIndex = index;
    }

    /**
     * piece is relative to the part's first piece; the time byte is read unsigned, 0 to 255.
     */
    final int getPieceTime(int part, int piece) {
        return this.pieceTimes[this.partOffsets[part] + piece] & 255;
    }

    final int getPartPieceCount(int part) {
        return this.partPieceCounts[part] & 255;
    }

    final int getFrameTileCount(int frame) {
        return this.tileCounts[frame] & 255;
    }

    final int getModuleType(int module) {
        return this.moduleTypes[module];
    }

    final int getModuleWidth(int module) {
        return this.useShortSizes ? this.moduleWidthShorts[module] & '\uffff' : this.moduleWidthBytes[module] & 255;
    }

    final int getModuleHeight(int module) {
        return this.useShortSizes ? this.moduleHeightShorts[module] & '\uffff' : this.moduleHeightBytes[module] & 255;
    }

    final int getPieceOffsetX(int piece) {
        // Piece offsets are read signed, unlike module sizes.
        return this.useShortPieces ? this.pieceOffsetXShorts[piece] : this.pieceOffsetXBytes[piece];
    }

    final int getPartOffsetX(int part, int piece) {
        return this.getPieceOffsetX(this.partOffsets[part] + piece);
    }

    final int getPieceOffsetY(int piece) {
        return this.useShortPieces ? this.pieceOffsetYShorts[piece] : this.pieceOffsetYBytes[piece];
    }

    final int getPartOffsetY(int part, int piece) {
        return this.getPieceOffsetY(this.partOffsets[part] + piece);
    }

    final int getTileOffsetX(int tile) {
        // With short offsets an index past the table yields 0; with byte offsets the index is used
        // directly.
        return this.useShortOffsets ? (tile < this.offsetXShorts.length ? this.offsetXShorts[tile] : 0) : this.offsetXBytes[tile];
    }

    final int getTileOffsetY(int tile) {
        return this.useShortOffsets ? (tile < this.offsetYShorts.length ? this.offsetYShorts[tile] : 0) : this.offsetYBytes[tile];
    }

    /**
     * Takes the stored width when frame boxes were loaded; otherwise measures the frame unflipped
     * at 0, 0 into boundsScratch and returns maxX minus minX.
     */
    int getBoxWidth(int frame) {
        int width;
        if (!GLLib.hasFlag(this.flags, 4096)) {
            width = this.useShortOffsets ? this.frameBoxShorts[(frame << 2) + 2] & '\uffff' : this.frameBoxBytes[(frame << 2) + 2] & 255;
        } else {
            this.measureBox(boundsScratch, frame, 0, 0, 0);
            width = boundsScratch[2] - boundsScratch[0];
        }

        return width;
    }

    int getBoxHeight(int frame) {
        int height;
        if (!GLLib.hasFlag(this.flags, 4096)) {
            height = this.useShortOffsets ? this.frameBoxShorts[(frame << 2) + 3] & '\uffff' : this.frameBoxBytes[(frame << 2) + 3] & 255;
        } else {
            this.measureBox(boundsScratch, frame, 0, 0, 0);
            height = boundsScratch[3] - boundsScratch[1];
        }

        return height;
    }

    /**
     * Flag 0x40 and low byte 5 give (0x40 << 2) | 5, which is 261; ids run from 0 to 1023.
     */
    int getTileId(int frame, int tile) {
        int index = this.tileStart[frame] + tile;
        int flag = this.tileFlags[index] & 255;
        return (flag & 192) << 2 | this.tileIdLow[index] & 255;
    }

    final int getTileX(int frame, int tile) {
        return this.getTileOffsetX(this.tileStart[frame] + tile);
    }

    final int getTileY(int frame, int tile) {
        return this.getTileOffsetY(this.tileStart[frame] + tile);
    }

    int getTileHeight(int frame, int tile) {
        return this.getModuleHeight(this.getTileId(frame, tile));
    }

    /**
     * Same ten-bit id layout as getTileId, with the high bits taken from pieceAttrs.
     */
    int getPieceFrameId(int part, int piece) {
        int index = this.partOffsets[part] + piece;
        int idLow = this.pieceIdLow[index] & 255;
        return (this.pieceAttrs[index] & 192) << 2 | idLow;
    }

    final int getModuleCount() {
        return this.moduleCount;
    }

    /**
     * Returns the number of frames, since tileCounts holds one entry per frame, or 0 before
     * loading and after releaseData.
     */
    int getTileTotal() {
        return this.tileCounts == null ? 0 : this.tileCounts.length;
    }

    private int findParamStart(int module) {
        // Returns the start in paramValues for module, or -1 when it has no parameters; a linear
        // scan over the pairs.
        int result = -1;
        if (this.paramIndex != null) {
            for (int i = 0; i < this.paramIndex.length; i += 2) {
                if (this.paramIndex[i] == module) {
                    result = this.paramIndex[i + 1];
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Counts tiles of frame that point at an image module (bit 0x10 clear) whose module type is 5;
     * moduleId -1 accepts any, otherwise it must equal the tile's module id.
     */
    public int countTilesOfType(int frame, int moduleId) {
        int count = 0;
        int totalTiles = this.getFrameTileCount(frame);

        int tileIndex;
        int flags;
        int tileId;
        for (int i = 0; i < totalTiles; i++) {
            tileIndex = this.tileStart[frame] + i;
            flags = this.tileFlags[tileIndex] & 0xFF;
            tileId = (flags & 0x000000c0) << 2 | this.tileIdLow[tileIndex] & 0x000000ff;
            // moduleTypes is indexed with the raw tile id; palette maps play no part in this
            // count.
            if ((flags & 0x00000010) == 0x00000000 && (this.moduleTypes[tileId] & 0x000000ff) == 5) {
                if (moduleId == -1 || moduleId == this.identity(tileId)) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Mode 0 gives plain x, y pairs with no leading count slot.
     */
    public final int[] getTileInfo(int frame, int moduleId, int[] buffer) {
        return this.fillTileInfo(frame, buffer, 0, moduleId);
    }

    /**
     * Returns null when no tile matches, leaving any passed buffer untouched; otherwise fills it
     * with data for the tiles that countTilesOfType counts, in tile order.
     */
    public int[] fillTileInfo(int frame, int[] buffer, int mode, int moduleId) {
        int count = this.countTilesOfType(frame, moduleId);
        if (count > 0) {
            // Ints needed per match: two (x, y) when bit 0 of mode is clear, four (x, y, id,
            // tile position) when it is set, plus one leading count slot when mode is above
            // 1. For 3 matches and mode 3: 1 + (3 << 2) = 13. A buffer already that long is
            // reused, and entries past the written ones keep their old values.
            int needSize = (mode > 1 ? 1 : 0) + (count << (mode & 1) + 1);

            if (buffer == null || buffer.length < needSize) {
                buffer = new int[needSize];
            }

            int totalTiles = this.getFrameTileCount(frame);
            int pos = 0;

            if (mode > 1) {
                // After the count slot, mode 2 behaves as mode 0 and mode 3 as mode 1.
                mode -= 2;

                pos = 1;
                buffer[0] = count;
            }

            for (int i = 0; i < totalTiles; ++i) {
                int tileIndex = this.tileStart[frame] + i;
                int flags = this.tileFlags[tileIndex] & 0xFF;
                int tileId = (flags & 192) << 2 | this.tileIdLow[tileIndex] & 255;

                if ((flags & 16) == 0 && (this.moduleTypes[tileId] & 255) == 5 && (moduleId == -1 || moduleId == this.identity(tileId))) {
                    // These are the tile's stored offsets, not flipped or shifted by any draw
                    // position.
                    buffer[pos] = this.getTileX(frame, i);
                    buffer[pos + 1] = this.getTileY(frame, i);

                    if (mode == 0) {
                        pos += 2;
                    } else {
                        buffer[pos + 2] = this.identity(tileId);
                        // i is the tile's position within the frame, not its index in the tile
                        // tables.
                        buffer[pos + 3] = i;
                        pos += 4;
                    }
                }
            }
            return buffer;
        } else {
            return null;
        }
    }

    /**
     * Returns its argument unchanged; the tile queries compare module ids through it.
     */
    final int identity(int value) {
        return value;
    }

    /**
     * Returns 0 when bit 32768 is unset or the segment tables were released.
     */
    int getSegmentLength(int frame) {
        int count = 0;
        if (GLLib.hasFlag(this.flags, 32768) && this.segmentPrefix != null) {
            count = this.segmentPrefix[frame + 1] - this.segmentPrefix[frame];
        }

        return count;
    }

    /**
     * Writes segment bounds as (x, y, width, height) for the given segment of a frame; unlike
     * getBoxBounds the result is not turned into min and max corners.
     */
    void getSegmentBounds(int frame, int segment, int[] bounds, int flip) {
        if (GLLib.hasFlag(this.flags, 32768) && this.segmentPrefix != null && bounds != null) {
            int index = this.segmentPrefix[frame];
            int segLen = this.segmentPrefix[frame + 1] - index;
            // A segment past the frame's count zeroes bounds; if the table for the chosen width is
            // null, bounds keeps its old values.
            if (segLen > 0 && segment < segLen) {
                index += segment;
                index <<= 2;

                if (this.useShortOffsets) {
                    if (this.boundsShorts != null) {
                        bounds[0] = this.boundsShorts[index + 0];
                        bounds[1] = this.boundsShorts[index + 1];
                        bounds[2] = this.boundsShorts[index + 2] & '\uffff';
                        bounds[3] = this.boundsShorts[index + 3] & '\uffff';
                    }
                } else if (this.boundsBytes != null) {
                    bounds[0] = this.boundsBytes[index + 0];
                    bounds[1] = this.boundsBytes[index + 1];
                    bounds[2] = this.boundsBytes[index + 2] & 255;
                    bounds[3] = this.boundsBytes[index + 3] & 255;
                }

                // Mirroring moves x to the far side: x 3 with width 5 under flip 1 becomes -8.
                if ((flip & 1) != 0) {
                    bounds[0] = -bounds[0] - bounds[2];
                }

                if ((flip & 2) != 0) {
                    bounds[1] = -bounds[1] - bounds[3];
                }
            } else {
                bounds[0] = 0;
                bounds[1] = 0;
                bounds[2] = 0;
                bounds[3] = 0;
            }
        }
    }

    /**
     * Fetches the segment bounds of the piece's frame, with the flip XORed with the piece's low
     * four attribute bits, then adds the piece offset unmirrored; does nothing without bit 32768.
     */
    void getPieceBounds(int part, int piece, int segment, int[] bounds, int flip) {
        if (GLLib.hasFlag(this.flags, 32768)) {
            int index = this.partOffsets[part] + piece;

            this.getSegmentBounds(this.pieceIdLow[index] & 255 | (this.pieceAttrs[index] & 192) << 2, segment, bounds, this.pieceAttrs[index] & 15 ^ flip);
            bounds[0] += this.getPieceOffsetX(index);
            bounds[1] += this.getPieceOffsetY(index);
        }
    }

    void getBoxBounds(int[] bounds, int frame, int x, int y, int flip) {
        // Stored boxes are (x, y, width, height), x and y signed, width and height unsigned; this
        // turns them into (minX, minY, maxX, maxY) after mirroring and shifting by x and y; flip
        // carries the mirror bits. Box (2, -4, 10, 8) with flip 1, x 100 and y 50 gives (88, 46,
        // 98, 54).
        if (!GLLib.hasFlag(this.flags, 4096)) {
            if (this.useShortOffsets) {
                bounds[0] = this.frameBoxShorts[(frame << 2) + 0];
                bounds[1] = this.frameBoxShorts[(frame << 2) + 1];
                bounds[2] = this.frameBoxShorts[(frame << 2) + 2] & '\uffff';
                bounds[3] = this.frameBoxShorts[(frame << 2) + 3] & '\uffff';
            } else {
                bounds[0] = this.frameBoxBytes[(frame << 2) + 0];
                bounds[1] = this.frameBoxBytes[(frame << 2) + 1];
                bounds[2] = this.frameBoxBytes[(frame << 2) + 2] & 255;
                bounds[3] = this.frameBoxBytes[(frame << 2) + 3] & 255;
            }

            if ((flip & 1) != 0) {
                bounds[0] = -bounds[0] - bounds[2];
            }

            if ((flip & 2) != 0) {
                bounds[1] = -bounds[1] - bounds[3];
            }

            bounds[0] += x;
            bounds[1] += y;
            bounds[2] += bounds[0];
            bounds[3] += bounds[1];
        } else {
            this.measureBox(bounds, frame, x, y, flip);
        }

    }

    /**
     * With stored boxes the piece offset is added to the position before getBoxBounds; otherwise
     * the piece is measured through paintPiece.
     */
    void getPieceBoxBounds(int[] bounds, int part, int piece, int x, int y, int flip) {
        if (!GLLib.hasFlag(this.flags, 4096)) {
            int index = this.partOffsets[part] + piece;
            int frame = (this.pieceAttrs[index] & 192) << 2 | this.pieceIdLow[index] & 255;

            this.getBoxBounds(bounds, frame, x + this.getPieceOffsetX(index), y + this.getPieceOffsetY(index), flip ^ this.pieceAttrs[index] & 15);
        } else {
            this.measurePiece(bounds, part, piece, x, y, flip);
        }

    }

    /**
     * Starts the accumulators at the int extremes so the first module widens them, then walks the
     * frame with null graphics; because the accumulators are static, two measurements must not run
     * at once.
     */
    void measureBox(int[] bounds, int frame, int offsetX, int offsetY, int flip) {
        boundMinX = 2147483647;
        boundMinY = 2147483647;
        boundMaxX = -2147483648;
        boundMaxY = -2147483648;
        boundsMode = 1;
        this.paintFrame(null, frame, offsetX, offsetY, flip);
        boundsMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    /**
     * Same as measureBox but walks one piece of a part, so the piece offset and attribute flip are
     * included.
     */
    void measurePiece(int[] bounds, int part, int piece, int x, int y, int flip) {
        boundMinX = 2147483647;
        boundMinY = 2147483647;
        boundMaxX = -2147483648;
        boundMaxY = -2147483648;
        boundsMode = 1;
        this.paintPiece(null, part, piece, x, y, flip);
        boundsMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    /**
     * A piece offset of 10 draws its frame at x + 10 with flip 0 and at x - 10 with flip 1; the
     * frame's flip is the caller's flip XOR the piece's low four attribute bits.
     */
    void paintPiece(Graphics graphics, int part, int piece, int x, int y, int flip) {
        int index = this.partOffsets[part] + piece;
        int shiftX = (flip & 1) != 0 ? this.getPieceOffsetX(index) : -this.getPieceOffsetX(index);
        int shiftY = (flip & 2) != 0 ? this.getPieceOffsetY(index) : -this.getPieceOffsetY(index);
        int frame = this.pieceIdLow[index] & 255 | (this.pieceAttrs[index] & 192) << 2;
        this.paintFrame(graphics, frame, x - shiftX, y - shiftY, flip ^ this.pieceAttrs[index] & 15);
    }

    /**
     * A frame with no tiles draws nothing and leaves the bounds unchanged when measuring.
     */
    void paintFrame(Graphics graphics, int frame, int offsetX, int offsetY, int flip) {
        int tileCount = this.tileCounts[frame] & 255;
        if (tileCount > 0) {
            for (int i = 0; i < tileCount; ++i) {
                this.paintTile(graphics, frame, i, offsetX, offsetY, flip);
            }
        }

    }

    /**
     * Draws one tile of a frame, placing it by its stored offset mirrored under flip and either
     * recursing into a nested frame or drawing a module.
     */
    void paintTile(Graphics graphics, int frame, int tile, int x, int y, int flip) {
        int index = this.tileStart[frame] + tile;

        int flag = this.tileFlags[index] & 0xFF;
        int moduleId = (flag & 192) << 2 | this.tileIdLow[index] & 255;
        // Nested frames take the raw id, so palette maps never redirect a frame reference.
        int mappedId = (flag & 16) != 0 || this.paletteIndex < 0 ? moduleId : this.paletteMaps[this.paletteIndex][moduleId];
        int width = 0, height = 0;
        // Nested frames keep width and height 0, so mirroring only negates their offset.
        if ((flag & 16) == 0) {
            width = this.getModuleWidth(mappedId);
            height = this.getModuleHeight(mappedId);
        }

        int offsetX = this.getTileOffsetX(index);
        int offsetY = this.getTileOffsetY(index);
        int combined = flag ^ flip;
        // Offset 4, width 16, flip 1 and x 100 give 100 - (16 + 4), which is 80.
        x += (flip & 1) != 0 ? -(width + offsetX) : offsetX;
        y += (flip & 2) != 0 ? -(height + offsetY) : offsetY;

        // bit 0x10 marks a nested frame rather than an image module
        if ((combined & 16) != 0) {
            this.paintFrame(graphics, mappedId, x, y, combined & 15);
        } else {
            // The unmapped id is passed because paintSprite applies the palette map itself;
            // passing mappedId would map it twice.
            this.paintWithImage(graphics, moduleId, x, y, combined & 15);
        }

    }

    /**
     * Draws with the sprite's own image.
     */
    void paintWithImage(Graphics graphics, int module, int offsetX, int offsetY, int flip) {
        this.paintSprite(graphics, this.image, module, offsetX, offsetY, flip);
    }

    void paintSprite(Graphics graphics, Image image, int module, int offsetX, int offsetY, int flip) {
        if (this.paletteIndex >= 0) {
            module = this.paletteMaps[this.paletteIndex][module];
        }

        // Size comes from the module after palette mapping, so a remapped module draws with its
        // target's size.
        int width = this.getModuleWidth(module);
        int height = this.getModuleHeight(module);
        int index;
        // Module types 1 to 7 are shapes drawn only with non-null graphics; types 0 and 100 and
        // above are image modules.
        if (this.moduleTypes[module] != 0 && this.moduleTypes[module] < 100 && graphics != null) {
            // Type 5 sets no color and falls to the default case below, so with graphics it draws
            // nothing; it still adds to bounds while measuring.
            if (this.moduleTypes[module] != 5) {
                graphics.setColor(this.moduleColors[module]);
            }

            switch (this.moduleTypes[module]) {
                case 1:
                    // Width and height are reduced by 1 for the outline.
                    TileDrawer.drawRect(graphics, offsetX, offsetY, width - 1, height - 1);
                    break;
                case 2:
                    // A color whose top byte is neither 0xFF nor 0 is drawn as a tiled fill;
                    // otherwise the rectangle is filled plainly.
                    if ((this.moduleColors[module] & -16777216) != -16777216 && (this.moduleColors[module] & -16777216) != 0) {
                        TileDrawer.selectTile(this.moduleColors[module]);
                        TileDrawer.fillTiled(graphics, offsetX, offsetY, width, height);
                    } else {
                        TileDrawer.fillRect(graphics, offsetX, offsetY, width, height);
                    }
                    break;
                case 3:
                case 4:
                    index = this.findParamStart(module);
                    // A module with no paramIndex entry draws nothing.
                    if (index != -1) {
                        int startAngle = this.paramValues[index + 0];
                        int arcAngle = this.paramValues[index + 1];

                        // Mirror bits adjust the stored angles: mask 1 turns a start of 30 into
                        // 150 and negates the sweep, mask 2 negates both start and sweep, mask 4
                        // subtracts 90 from the start.
                        if ((flip & 1) != 0) {
                            startAngle = 180 - startAngle;
                            arcAngle = -arcAngle;
                        }

                        if ((flip & 2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }

                        if ((flip & 4) != 0) {
                            startAngle -= 90;
                        }

                        if (this.moduleTypes[module] == 3) {
                            TileDrawer.drawArc(graphics, offsetX, offsetY, width, height, startAngle, arcAngle);
                        } else {
                            TileDrawer.fillArc(graphics, offsetX, offsetY, width, height, startAngle, arcAngle);
                        }
                    }
                    break;
                case 6:
                case 7:
                    index = this.findParamStart(module);
                    if (index != -1) {
                        short x1 = this.paramValues[index + 0];
                        short y1 = this.paramValues[index + 1];
                        short x2 = this.paramValues[index + 2];
                        short y2 = this.paramValues[index + 3];
                        if (this.moduleTypes[module] == 6) {
                            // Three lines join the module position and the two stored vertices,
                            // which are relative to that position; the module size is not used.
                            TileDrawer.drawLine(graphics, offsetX, offsetY, offsetX + x1, offsetY + y1);
                            TileDrawer.drawLine(graphics, offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
                            TileDrawer.drawLine(graphics, offsetX, offsetY, offsetX + x2, offsetY + y2);
                        } else {
                            TileDrawer.fillTriangle(graphics, offsetX, offsetY, offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (boundsMode == 1) {
            if (offsetX < boundMinX) {
                boundMinX = offsetX;
            }

            if (offsetY < boundMinY) {
                boundMinY = offsetY;
            }

            if (offsetX + width > boundMaxX) {
                boundMaxX = offsetX + width;
            }

            if (offsetY + height > boundMaxY) {
                boundMaxY = offsetY + height;
            }
        } else if ((this.moduleTypes[module] == 0 || this.moduleTypes[module] >= 100) && width > 0 && height > 0) {
            if (graphics != null) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // Skips a module lying wholly outside the clip; with clip x 0, a module at x -20
                // and width 20 reaches 0, which is not below 0, so it is still drawn.
                if (offsetX + width < clipX || offsetY + height < clipY || offsetX >= clipX + clipWidth || offsetY >= clipY + clipHeight) {
                    return;
                }
            }

            if (image != null) {
                int originX = 0;
                int originY = 0;
                // Byte origins are read unsigned, 0 to 255, while short origins are read signed.
                if (this.useByteOrigin) {
                    originX = this.originXBytes[module] & 255;
                    originY = this.originYBytes[module] & 255;
                } else if (this.useShortOrigin) {
                    originX = this.originXShorts[module];
                    originY = this.originYShorts[module];
                }

                // Only the low three flip bits pick the transform, through flipTransforms; mask 8
                // has no effect here.
                TileDrawer.drawImageClipped(graphics, image, originX, originY, width, height, flipTransforms[flip & 7], offsetX, offsetY, 20);
            }
        }
    }

    /**
     * With singleByte each byte is stored sign-extended; otherwise two bytes form one
     * little-endian value; returns the offset just past the last byte read.
     */
    private int readShorts(byte[] data, int offset, short[] target, int targetOffset, int count, boolean singleByte, boolean reserved) {
        for (int i = 0; i < count; ++i) {
            if (singleByte) {
                target[i + targetOffset] = data[offset++];
            } else {
                target[i + targetOffset] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }
        }

        return offset;
    }
}
