/*
 * Holds one list entry either as an array of CString texts, each placed in a cell with width, x
 * offset, anchor and a horizontal scroll counter, or as one centred caption. Setting a cell text
 * grows height to fit the tallest cell. navigate advances the scroll counters of cells whose text
 * overflows and passes pointer and key input to each text. paint trims the entry's band to the
 * clip rectangle, draws each cell inside its own clip and then restores the outer clip. release
 * drops all texts and items.
 */
package com.tencent.game.event;

import java.util.Vector;

/**
 * One entry of a list. It holds per-cell texts with optional cell geometry and colour, or a single
 * caption for the previous-page, next-page and set-text types.
 */
public class CListColumn
{
    /**
     * 0 means per-cell texts, 1 the previous-page row, 2 the next-page row and 3 a set text.
     * navigate handles only type 0, and paint draws every other type as one centred caption.
     */
    private int type;
    /**
     * Stays null after the no-argument constructor, and isCellValid then treats every cell as
     * invalid.
     */
    private int[][] cells;
    private CString[] texts;
    /**
     * 0 lays lines out at the text's own width, 1 wraps to the cell width, and any other value
     * leaves the layout alone.
     */
    private int wrapMode;
    private int[] colors;
    private Vector items;
    private CForm form;
    /**
     * Added to the y given to navigate and paint to place this entry inside the list.
     */
    private int offsetY;
    /**
     * updateHeight only raises this value, while setTextId and setText overwrite it.
     */
    private int height;
    private boolean locked;
    
    /**
     * Leaves texts, cells and colors null, so the per-cell setters do nothing and only setTextId
     * or setText give this entry content.
     */
    CListColumn() {
        this.wrapMode = 0;
        this.offsetY = 0;
        this.height = 0;
        this.locked = false;
        this.type = 0;
    }
    
    CListColumn(final int size) {
        this.wrapMode = 0;
        this.texts = new CString[size];
        // Per-cell slots are 0 width, 1 x offset, 2 anchor, 3 scroll counter, 4 scroll step
        // and 5 localized flag.
        this.cells = new int[size][6];
        this.colors = new int[size];
        this.offsetY = 0;
        this.height = 0;
        this.locked = false;
        this.type = 0;
    }
    
    /**
     * Set the form before any text setter, because each new CString is given the form when it is
     * created.
     */
    public void setForm(final CForm form) {
        this.form = form;
    }
    
    public void setColor(final int cell, final int color) {
        if (this.colors != null) {
            this.colors[cell] = color;
        }
    }
    
    public void clearColors() {
        if (this.colors != null) {
            for (int i = 0; i < this.colors.length; ++i) {
                this.colors[i] = 0;
            }
        }
    }
    
    public void setPreviousPageRow() {
        this.type = 1;
        this.setTextId(670);
    }
    
    public void setNextPageRow() {
        this.type = 2;
        this.setTextId(671);
    }
    
    public void setTextId(final int textId) {
        // Replaces every cell text with one caption; height becomes its text height plus 10.
        this.texts = new CString[1];
        this.texts[0] = new CString(CGame.getString(textId), null);
        this.texts[0].setForm(this.form);
        this.texts[0].layoutLines();
        this.height = this.texts[0].getTextHeight() + 10;
    }
    
    /**
     * Works like setTextId but takes literal text and sets type 3, which navigate skips and paint
     * draws centred.
     */
    public void setText(final String text) {
        this.type = 3;
        this.texts = new CString[1];
        this.texts[0] = new CString(text, null);
        this.texts[0].setForm(this.form);
        this.texts[0].layoutLines();
        this.height = this.texts[0].getTextHeight() + 10;
    }
    
    public void setWrapMode(final int wrapMode) {
        this.wrapMode = wrapMode;
    }
    
    /**
     * Guards every access to cells: a null array or an out-of-range index counts as invalid.
     */
    private boolean isCellValid(final int cell) {
        return this.cells != null && cell >= 0 && cell < this.cells.length && this.cells[cell] != null;
    }
    
    /**
     * Slot 3, the scroll counter, is left as it is, so a running scroll keeps its place.
     */
    public void setCell(final int cell, final int cellWidth, final int cellX, final int anchor, final int scrollStep, final int localized) {
        if (this.isCellValid(cell)) {
            this.cells[cell][0] = cellWidth;
            this.cells[cell][1] = cellX;
            this.cells[cell][2] = anchor;
            this.cells[cell][4] = scrollStep;
            this.cells[cell][5] = localized;
        }
    }
    
    /**
     * Returns slot 0, the stored cell width, or -1 for an invalid cell.
     */
    public int getCellWidth(final int cell) {
        return this.isCellValid(cell) ? this.cells[cell][0] : -1;
    }
    
    /**
     * The loop is bounded by texts.length, and only valid cells are rewound to scroll offset zero.
     */
    public void resetCellCounters() {
        if (this.texts != null) {
            for (int i = 0; i < this.texts.length; ++i) {
                if (this.isCellValid(i)) {
                    this.cells[i][3] = 0;
                }
            }
        }
    }
    
    /**
     * Creates the cell text on first use and reuses it after that. An index outside texts is
     * ignored, and updateHeight runs only for a cell that was set.
     */
    public void setCellText(final int cell, final String text, final String secondary) {
        if (this.texts != null && cell >= 0 && cell < this.texts.length) {
            if (this.texts[cell] == null) {
                this.texts[cell] = new CString(text, secondary);
                this.texts[cell].setForm(this.form);
            }
            else {
                this.texts[cell].setTextAndLines(text, secondary);
            }
            this.updateHeight(cell);
        }
    }
    
    /**
     * height only grows to fit the tallest cell, so a text 20 high gives 30. An empty text falls
     * back to the bare line height.
     */
    public void updateHeight(final int cell) {
        int lineHeight = this.texts[cell].getLineHeight();
        final String text = this.texts[cell].getText();
        if (text != null && !text.equals("")) {
            if (this.wrapMode == 0) {
                this.texts[cell].layoutLines();
                if (this.texts[cell].getLineCount() > 0) {
                    // Mode 0 lays the lines out and then wraps to the text's own measured width
                    // rather than to the cell width.
                    this.texts[cell].wrapToWidth(this.texts[cell].getTextWidth());
                }
            }
            else if (this.wrapMode == 1) {
                // Mode 1 wraps to the stored cell width, which is -1 for an invalid cell.
                this.texts[cell].wrapToWidth(this.getCellWidth(cell));
            }
            lineHeight = this.texts[cell].getTextHeight() + 10;
        }
        this.height = ((this.height > lineHeight) ? this.height : lineHeight);
    }
    
    public String getText(final int cell) {
        return (this.texts != null && cell >= 0 && cell < this.texts.length && this.texts[cell] != null) ? this.texts[cell].getText() : null;
    }
    
    public void setOffsetY(final int offsetY) {
        this.offsetY = offsetY;
    }
    
    public int getOffsetY() {
        return this.offsetY;
    }
    
    /**
     * While locked, paint keeps each text's selected line. Both lock and unlock rewind the scroll
     * counters.
     */
    public void lock() {
        this.locked = true;
        this.resetCellCounters();
    }
    
    public void unlock() {
        this.locked = false;
        this.resetCellCounters();
    }
    
    public boolean isLocked() {
        return this.locked;
    }
    
    public void setItems(final Vector items) {
        this.items = items;
    }
    
    public Vector getItems() {
        return this.items;
    }
    
    public int getHeight() {
        return this.height;
    }
    
    public boolean isTextType() {
        return this.type == 0;
    }
    
    public boolean isPreviousPageRow() {
        return this.type == 1;
    }
    
    public boolean isNextPageRow() {
        return this.type == 2;
    }
    
    public void navigate(final int x, final int y, final int reserved, final int pointX, final int pointY, final int[] bounds, final int upKey, final int downKey) {
        if (this.texts == null || this.type != 0) {
            return;
        }
        int cellWidth = 0;
        int cellX = 0;
        for (int i = 0; i < this.texts.length; ++i) {
            if (this.texts[i] != null) {
                int anchor = 0;
                if (this.isCellValid(i)) {
                    anchor = this.cells[i][2];
                    // An invalid cell reuses the previous cell's x and width.
                    cellX = this.cells[i][1];
                    cellWidth = this.cells[i][0];
                    // Scroll text that is wider than its cell
                    if (this.texts[i].getTextWidth() > this.cells[i][0]) {
                        // Each call moves the counter by the scroll step. Once the counter passes
                        // the text width it restarts at minus the cell width, so the text
                        // re-enters from the right: text width 100, cell 60 and step 2 run 2, 4,
                        // …, 102, then -60.
                        this.cells[i][3] += this.cells[i][4];
                        if (this.cells[i][3] > this.texts[i].getTextWidth()) {
                            this.cells[i][3] = -this.cells[i][0];
                        }
                    }
                }
                // The position passed here is not shifted by the scroll counter, unlike in paint.
                // reserved is passed through unchanged.
                this.texts[i].navigate(CGame.alignX(x + cellX, cellWidth, anchor), CGame.alignY(y + this.offsetY, this.height, anchor), reserved, pointX, pointY, bounds, upKey, downKey, anchor);
            }
        }
    }
    
    public void paint(final Graphics graphics, final int x, final int y, final int width, final int color, final int[] clip) {
        // Nothing is drawn when the band starting at y plus offsetY and height high lies wholly
        // above or below the clip rectangle (x, y, w, h).
        if (this.texts == null || y + this.offsetY >= clip[1] + clip[3] || y + this.offsetY + this.height <= clip[1]) {
            return;
        }
        int top = y + this.offsetY;
        int bandHeight = this.height;
        // Trim the band to the clip bottom and to the clip top.
        if (y + this.offsetY + this.height > clip[1] + clip[3]) {
            bandHeight = clip[1] + clip[3] - y - this.offsetY;
        }
        if (top < clip[1]) {
            bandHeight -= clip[1] - top;
            top = clip[1];
        }
        if (this.type == 0) {
            int scroll = 0;
            int cellX = 0;
            boolean localized = false;
            int cellWidth = 0;
            int anchor = 0;
            for (int i = 0; i < this.texts.length; ++i) {
                if (this.texts[i] != null) {
                    // Unlocked entries clear each text's selected line before drawing, so only a
                    // locked entry shows one.
                    if (!this.isLocked()) {
                        this.texts[i].setSelectedLine(-1);
                    }
                    if (this.isCellValid(i)) {
                        anchor = this.cells[i][2];
                        cellX = this.cells[i][1];
                        cellWidth = this.cells[i][0];
                        scroll = this.cells[i][3];
                        localized = (this.cells[i][5] > 0);
                    }
                    final int alignedX = CGame.alignX(x + cellX, cellWidth, anchor);
                    // Vertical alignment uses the full height, not the trimmed band, so a partly
                    // clipped entry keeps its text in place.
                    final int alignedY = CGame.alignY(y + this.offsetY, this.height, anchor);
                    graphics.pushClip(x + cellX, top, cellWidth, bandHeight);
                    // A nonzero per-cell value overrides the colour passed in.
                    if (this.colors != null && this.colors[i] != 0) {
                        this.texts[i].setColor(this.colors[i]);
                    }
                    else {
                        this.texts[i].setColor(color);
                    }
                    // Subtracting the scroll counter slides the text left as the counter grows,
                    // and the cell clip hides what runs past the cell.
                    this.texts[i].drawTranslated(graphics, alignedX - scroll, alignedY, anchor, localized);
                    // Restore the outer clip area
                    graphics.pushClip(clip[0], clip[1], clip[2], clip[3]);
                }
                // anchor resets on every cell, while x, width, scroll and localized carry over from
                // the last valid cell.
                anchor = 0;
            }
        }
        else {
            // Non-cell entries draw only the first text, centred in the row's width and height.
            graphics.pushClip(x, top, width, bandHeight);
            this.texts[0].setColor(color);
            this.texts[0].draw(graphics, (width >> 1) + x, y + this.offsetY + (this.height >> 1), 3);
        }
        CGame.resetClip(graphics);
    }
    
    public void removeNewlines() {
        if (this.texts != null) {
            for (int i = 0; i < this.texts.length; ++i) {
                if (this.texts[i] != null) {
                    this.texts[i].removeNewlines();
                }
            }
        }
    }
    
    public boolean isAtFirstLine() {
        // An entry with no texts counts as at its first and last line, and one with a null first
        // text as neither.
        return this.texts == null || (this.texts[0] != null && this.texts[0].isFirstLine());
    }
    
    /**
     * Applies the same rule as isAtFirstLine, to the last line.
     */
    public boolean isAtLastLine() {
        return this.texts == null || (this.texts[0] != null && this.texts[0].isLastLine());
    }
    
    /**
     * Empties the very items vector passed to setItems, so any other holder of it sees it emptied.
     * Afterwards only setTextId or setText give the entry texts again.
     */
    public void release() {
        if (this.texts != null) {
            for (int i = 0; i < this.texts.length; ++i) {
                if (this.texts[i] != null) {
                    this.texts[i].clear();
                    this.texts[i] = null;
                }
            }
            this.texts = null;
        }
        if (this.items != null) {
            this.items.removeAllElements();
            this.items = null;
        }
    }
}
