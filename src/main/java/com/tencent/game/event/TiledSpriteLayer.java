/*
 * Draws a tile map built from sprite modules, either straight to the target each frame or, when
 * cached, through a ring buffer up to one tile larger than the view each way. setScroll clamps the
 * scroll to the map and, for a cached layer, compares the new top-left tile with the last one to
 * record which rows and columns came into view. drawCached then paints only those cells into the
 * buffer, or every visible cell when dirty, and drawBuffered copies the buffer out in four wrapped
 * pieces. setup must run before scrolling or painting, and the visible counts and buffer size are
 * static, so the last computeVisible sets them for all layers.
 */
package com.tencent.game.event;

class TiledSpriteLayer {

    private ASprite sprite;
    /**
     * Module number per cell, with 255 for an empty cell; tileFlips holds the flip value per cell
     * that goes to paintWithImage.
     */
    private byte[] tileModules;
    private byte[] tileFlips;
    private byte[] tiles;
    /**
     * Size of sprite module 0; every cell is laid out at this size.
     */
    private int tilePixelWidth;
    private int tilePixelHeight;
    private int pixelWidth;
    private int pixelHeight;
    private int columns;
    private int rows;
    private int scrollX;
    private int scrollY;
    /**
     * Tiles needed to cover the view, rounded up.
     */
    private int tileColsCount;
    private int tileRowsCount;
    /**
     * Cell index of the top-left visible tile at the last setScroll; -1 until the first one.
     */
    private int lastTile = -1;
    /**
     * True makes drawCached repaint every visible cell; it starts true so that the first paint
     * fills the buffer.
     */
    private boolean dirty = true;
    private int viewWidth;
    private int viewHeight;
    private boolean cached;
    /**
     * The ring buffer: drawCell paints into graphics and drawWrapped copies image out.
     */
    private Image image;
    private Graphics graphics;
    /**
     * Static, so every instance shares these four and the last computeVisible call sets them for
     * all layers.
     */
    private static int viewPixelWidth;
    private static int viewPixelHeight;
    private static int visibleColumns;
    private static int visibleRows;
    /**
     * Written by setScroll and read by drawCached; a start of -1 means no new rows or columns.
     */
    private int newRowStart;
    private int newRowCount;
    private int newColumnStart;
    private int newColumnCount;

    TiledSpriteLayer() {
    }

    TiledSpriteLayer(int viewW, int viewH, boolean cached, Image img, Graphics g) {
        this.viewWidth = viewW;
        this.viewHeight = viewH;
        this.cached = cached;
        this.image = img;
        this.graphics = g;
    }

    /**
     * setSprite must run before setSize, which multiplies by the tile size, and both before
     * computeVisible, which clamps to columns and rows.
     */
    public void setup(ASprite sprite, byte[] tiles, byte[] sizeData, byte[] moduleData, byte[] flipData) {
        setSprite(sprite);
        setTiles(tiles);
        setSize(sizeData);
        setModules(moduleData);
        setFlips(flipData);
        if (cached) {
            computeVisible();
        }
    }

    /**
     * Only drops references, so a released layer must not be scrolled or painted again.
     */
    public void release() {
        sprite = null;
        tiles = null;
        tileModules = null;
        tileFlips = null;
        image = null;
        graphics = null;
    }

    public final void invalidate() {
        dirty = true;
        if (cached) {
            computeVisible();
        }
    }

    /**
     * The upper clamp is tested first, so on a map narrower than the view scrollX becomes
     * negative: width 320 with view 480 gives -160. The vertical clamp works the same way.
     */
    public void setScroll(int px, int py) {
        scrollX = px;
        scrollY = py;
        int maxX = pixelWidth - viewWidth;
        px = scrollX;
        if (px > maxX) {
            scrollX = pixelWidth - viewWidth;
            px = scrollX;
        } else if (px < 0) {
            scrollX = 0;
            px = 0;
        } else {
            px = scrollX;
        }
        scrollX = px;

        int maxY = pixelHeight - viewHeight;
        py = scrollY;
        if (py > maxY) {
            scrollY = pixelHeight - viewHeight;
            py = scrollY;
        } else if (py < 0) {
            scrollY = 0;
            py = 0;
        } else {
            py = scrollY;
        }
        scrollY = py;

        // tileIndexAt clamps, so the window starting at this tile always lies inside the map.
        int tileIdx = tileIndexAt(scrollX, scrollY);
        // Uncached or dirty layers only record the tile, because drawCached will repaint
        // everything from it.
        if (cached && !dirty) {
            if (tileIdx != lastTile) {
                // Example: with 40 columns, moving from tile 81 to 123 gives dc 3 - 1 = 2 and dr 3
                // - 2 = 1.
                int dc = tileIdx % columns - lastTile % columns;
                int dr = tileIdx / columns - lastTile / columns;
                int absDc = dc < 0 ? -dc : dc;
                int absDr = dr < 0 ? -dr : dr;
                // newRowStart and newRowCount give the first cell and count of the rows that came
                // into view. newColumnStart and newColumnCount give the same for columns. Moving up
                // or left, the new cells start at tileIdx. Moving down or right, they start
                // visibleRows - absDr rows or visibleColumns - absDc columns further in.
                if (absDc < visibleColumns && absDr < visibleRows) {
                    if (dc < 0 && dr < 0) {
                        newRowStart = tileIdx;
                        newRowCount = absDr;
                        newColumnStart = tileIdx;
                        newColumnCount = absDc;
                    } else if (dc < 0 && dr > 0) {
                        newRowStart = (visibleRows - absDr) * columns + tileIdx;
                        newRowCount = absDr;
                        newColumnStart = tileIdx;
                        newColumnCount = absDc;
                    } else if (dc > 0 && dr < 0) {
                        newRowStart = tileIdx;
                        newRowCount = absDr;
                        newColumnStart = visibleColumns - absDc + tileIdx;
                        newColumnCount = absDc;
                    } else if (dc > 0 && dr > 0) {
                        // Example: visibleRows 12, 40 columns, tileIdx 123 and absDr 1 give
                        // newRowStart 11 * 40 + 123 = 563.
                        newRowStart = (visibleRows - absDr) * columns + tileIdx;
                        newRowCount = absDr;
                        newColumnStart = visibleColumns - absDc + tileIdx;
                        newColumnCount = absDc;
                    } else if (dc < 0 && dr == 0) {
                        newRowStart = -1;
                        newRowCount = 0;
                        newColumnStart = tileIdx;
                        newColumnCount = absDc;
                    } else if (dc > 0 && dr == 0) {
                        newRowStart = -1;
                        newRowCount = 0;
                        newColumnStart = visibleColumns - absDc + tileIdx;
                        newColumnCount = absDc;
                    } else if (dc == 0 && dr < 0) {
                        newRowStart = tileIdx;
                        newRowCount = absDr;
                        newColumnStart = -1;
                        newColumnCount = 0;
                    } else if (dc == 0 && dr > 0) {
                        newRowStart = (visibleRows - absDr) * columns + tileIdx;
                        newRowCount = absDr;
                        newColumnStart = -1;
                        newColumnCount = 0;
                    }
                } else {
                    // A jump of a full window or more in either direction shares no cells with the
                    // buffer, so the whole window is repainted.
                    dirty = true;
                }
                lastTile = tileIdx;
            } else {
                // Same top-left tile as last time, so nothing new has to be drawn.
                newRowStart = -1;
                newColumnStart = -1;
            }
        } else {
            lastTile = tileIdx;
        }
    }

    /**
     * A cached layer always brings its buffer up to date, but copies it to g only when g is
     * non-null, so lower layers refresh without reaching the screen.
     */
    public void paint(Graphics g) {
        if (cached) {
            drawCached();
            if (g != null) {
                drawBuffered(g);
            }
        } else {
            drawArea(g);
        }
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    /**
     * Module 255 marks an empty cell and gives -1, which every caller skips.
     */
    public int tileAt(int idx) {
        int module = tileModules[idx] & 255;
        return module == 255 ? -1 : module;
    }

    private final void setSprite(ASprite s) {
        sprite = s;
        tilePixelWidth = sprite.getModuleWidth(0);
        tilePixelHeight = sprite.getModuleHeight(0);
        // Example: 16-pixel modules and a 480 by 320 view give 30 by 20 tiles, and a 481-wide view
        // would give 31.
        tileColsCount = (viewWidth + tilePixelWidth - 1) / tilePixelWidth;
        tileRowsCount = (viewHeight + tilePixelHeight - 1) / tilePixelHeight;
    }

    private final void setSize(byte[] data) {
        // Column and row counts are little-endian 16-bit values.
        columns = (data[0] & 255) + ((data[1] & 255) << 8);
        rows = (data[2] & 255) + ((data[3] & 255) << 8);
        pixelWidth = tilePixelWidth * columns;
        pixelHeight = tilePixelHeight * rows;
    }

    private final void setModules(byte[] data) {
        tileModules = data;
    }

    private final void setFlips(byte[] data) {
        tileFlips = data;
    }

    private final void setTiles(byte[] data) {
        tiles = data;
    }

    /**
     * One extra tile each way lets a scroll that is off the tile grid still be covered, but never
     * past the map. Example: 30 by 20 view tiles on a 25 by 40 map give 25 by 21, a 400 by 336
     * buffer with 16-pixel tiles.
     */
    private final void computeVisible() {
        visibleColumns = tileColsCount + 1;
        visibleRows = tileRowsCount + 1;
        if (visibleColumns > columns) {
            visibleColumns = columns;
        } else if (visibleColumns < 0) {
            visibleColumns = 0;
        }
        if (visibleRows > rows) {
            visibleRows = rows;
        } else if (visibleRows < 0) {
            visibleRows = 0;
        }
        viewPixelWidth = visibleColumns * tilePixelWidth;
        viewPixelHeight = visibleRows * tilePixelHeight;
    }

    /**
     * Clamping col to columns - visibleColumns keeps a full window on the map. Example: 40
     * columns, 31 visible, px 200 with 16-pixel tiles gives col 12, clamped to 9.
     */
    private int tileIndexAt(int px, int py) {
        int row = py / tilePixelHeight;
        int col = px / tilePixelWidth;
        if (col > columns - visibleColumns) {
            col = columns - visibleColumns;
        } else if (col < 0) {
            col = 0;
        }
        if (row > rows - visibleRows) {
            row = rows - visibleRows;
        } else if (row < 0) {
            row = 0;
        }
        return col + row * columns;
    }

    /**
     * Each cell has a fixed place in the ring buffer, its map pixel modulo the buffer size, so
     * cells one window apart share a spot. Example: with a 496-wide buffer, x 512 lands at 16.
     */
    private void drawCell(int idx) {
        int x = idx % columns * tilePixelWidth;
        int y = idx / columns * tilePixelHeight;
        int ringX = x % viewPixelWidth;
        int ringY = y % viewPixelHeight;
        int module = tileAt(idx);
        if (module != -1) {
            sprite.paintWithImage(graphics, module, ringX, ringY, tileFlips[idx]);
        }
    }

    /**
     * The start is clamped to the last column or row where a full window starts, the end to the
     * map's last column or row, and the loops include endCol and endRow.
     */
    private void drawArea(Graphics g) {
        int startCol = scrollX / tilePixelWidth;
        int startRow = scrollY / tilePixelHeight;
        int endCol = (scrollX + viewWidth) / tilePixelWidth;
        int endRow = (scrollY + viewHeight) / tilePixelHeight;

        startCol = startCol > columns - visibleColumns ? columns - visibleColumns
                : (startCol < 0 ? 0 : startCol);
        startRow = startRow > rows - visibleRows ? rows - visibleRows
                : (startRow < 0 ? 0 : startRow);
        endCol = endCol > columns - 1 ? columns - 1
                : (endCol < 0 ? 0 : endCol);
        endRow = endRow > rows - 1 ? rows - 1
                : (endRow < 0 ? 0 : endRow);

        // Each tile goes at its map position minus the scroll, so partly visible tiles at the left
        // and top get negative coordinates.
        for (; startRow <= endRow; startRow++) {
            for (int c = startCol; c <= endCol; c++) {
                int idx = columns * startRow + c;
                int module = tileAt(idx);
                if (module != -1) {
                    sprite.paintWithImage(g, module,
                            tilePixelWidth * c - scrollX,
                            tilePixelHeight * startRow - scrollY,
                            tileFlips[idx]);
                }
            }
        }
    }

    /**
     * Draw a tiled viewport with wrap-around (for background scrolling). The
     * tile area is viewWidth x viewHeight, placed at destX/destY, clipped to
     * clipW x clipH.
     */
    private void drawBuffered(Graphics g) {
        drawWrapped(g, scrollX, scrollY, viewWidth, viewHeight,
            CGame.viewX, CGame.viewY, CGame.viewWidth, CGame.viewHeight);
    }

    /**
     * leftW and topH locate the scroll point inside the ring buffer, and each quadrant is drawn
     * offset so that the buffer's seam lands at rightW, bottomH in the destination. Example:
     * buffer 496 by 336 and scroll (520, 40) give leftW 24, topH 40, rightW 472, bottomH 296.
     */
    private void drawWrapped(Graphics g, int srcX, int srcY,
                            int drawW, int drawH, int destX, int destY,
                            int clipW, int clipH) {
        int leftW = srcX % viewPixelWidth;
        int topH = srcY % viewPixelHeight;
        int rightW = viewPixelWidth - leftW;
        int bottomH = viewPixelHeight - topH;

        // Top-left
        g.pushClip(destX, destY, rightW, bottomH);
        g.setClip(destX, destY, clipW, clipH);
        g.drawImage(image, -leftW + destX, -topH + destY, 20);

        // Top-right
        g.pushClip(rightW + destX, destY, drawW - rightW, bottomH);
        g.setClip(destX, destY, clipW, clipH);
        g.drawImage(image, rightW + destX, -topH + destY, 20);

        // Bottom-left
        g.pushClip(destX, bottomH + destY, rightW, drawH - bottomH);
        g.setClip(destX, destY, clipW, clipH);
        g.drawImage(image, -leftW + destX, bottomH + destY, 20);

        // Bottom-right
        g.pushClip(rightW + destX, bottomH + destY, drawW - rightW, drawH - bottomH);
        g.setClip(destX, destY, clipW, clipH);
        g.drawImage(image, rightW + destX, bottomH + destY, 20);

        g.pushClip(0, 0, 480, 320);
    }

    /**
     * Dirty paints visibleRows by visibleColumns cells from lastTile. Otherwise new rows span the
     * full window width and new columns the full height, so a diagonal move paints the corner
     * cells twice. Example: with 40 columns, row r and column c of the new rows from 563 is cell
     * 563 + 40r + c.
     */
    private void drawCached() {
        if (dirty) {
            for (int r = 0; r < visibleRows; r++) {
                for (int c = 0; c < visibleColumns; c++) {
                    drawCell(lastTile + columns * r + c);
                }
            }
            dirty = false;
        } else {
            int r;
            int c;
            if (newRowStart != -1) {
                for (r = 0; r < newRowCount; r++) {
                    for (c = 0; c < visibleColumns; c++) {
                        drawCell(newRowStart + columns * r + c);
                    }
                }
            }
            if (newColumnStart != -1) {
                for (c = 0; c < newColumnCount; c++) {
                    for (r = 0; r < visibleRows; r++) {
                        drawCell(newColumnStart + columns * r + c);
                    }
                }
            }
        }
    }
}
