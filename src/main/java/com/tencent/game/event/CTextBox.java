/*
 * Edits text for a form widget. The text lives in a char array sized by maxLength, with textLength
 * valid characters and a cursor that is an insertion point between them. Every edit that changes
 * the text ends in updateScroll, which rebuilds the cursor-marked displayText and the scroll
 * offsets that draw() uses; edits come from key presses, insertChar, deleteChar, suggestion picks,
 * applyText, and text pushed in through setPendingText. Type 0 accepts only digits within
 * maxValue, type 2 is drawn masked, and type 1 posts Bundle messages to the game handler so an
 * outside editor gets its geometry and text. Each update() handles keys or the suggestion list,
 * then touches, then pending text, and finally notifies the linked widget if needsRedraw was set.
 */
package com.tencent.game.event;

import android.os.Bundle;
import android.os.Message;

public class CTextBox extends CWidget {
    private int inputType;
    private int maxLength;
    private int maxValue;
    private int inputFlags;
    private int captionMode;
    private int captionOffsetX;
    private int captionOffsetY;
    private int captionId;
    private int fontId;
    private int extraId;
    private String captionText;
    /**
     * Set by user-driven edits (keys, touch, suggestion picks, markDirty); update() notifies
     * linkedWidget once and clears it, while text applied through applyPendingText leaves it
     * untouched.
     */
    private boolean needsRedraw;
    /**
     * Capacity equals maxLength; only the first textLength entries are text, and cursorPos is an
     * insertion point from 0 to textLength.
     */
    private char[] chars;
    private int textLength;
    private int cursorPos;
    private int linkedWidgetId;
    private CWidget linkedWidget;
    /**
     * 0 while editing, 1 while the suggestion list below the box is open and takes keys 1, 2 and
     * 5.
     */
    private int selectState;
    private int selectedIndex;
    private boolean needsInit;
    private int lineHeight;
    /**
     * Text with "_" inserted at the cursor, wrapped to width - 6 when inputFlags has 0x4; rebuilt
     * by updateScroll.
     */
    private String displayText;
    /**
     * Full wrapped height when it overflows the box, otherwise 0; draw() passes it to
     * drawScrollBar as the content size.
     */
    int contentHeight;
    /**
     * Horizontal shift that keeps the cursor visible in single-line mode; draw() applies it only
     * while focused.
     */
    int scrollX;
    /**
     * Pixel offset of the selected suggestion's text; it runs from -width up to that text's width
     * while the text scrolls.
     */
    int suggestionScroll;
    /**
     * True only after requestInput has posted both of its messages.
     */
    private boolean inputRequested;
    /**
     * Text handed in by setPendingText; applied on the next update() and then flagged done through
     * hasPendingText.
     */
    String pendingText;
    boolean hasPendingText;

    CTextBox() {
        this.needsRedraw = false;
        this.chars = null;
        this.textLength = 0;
        this.cursorPos = 0;
        this.linkedWidgetId = -1;
        this.linkedWidget = null;
        this.selectState = 0;
        this.selectedIndex = 0;
        this.needsInit = false;
        this.scrollX = 0;
        this.suggestionScroll = 0;
        this.inputRequested = false;
        this.pendingText = "";
        this.hasPendingText = false;
    }

    CTextBox(short[] data, CForm form) {
        this.needsRedraw = false;
        this.chars = null;
        this.textLength = 0;
        this.cursorPos = 0;
        this.linkedWidgetId = -1;
        this.linkedWidget = null;
        this.selectState = 0;
        this.selectedIndex = 0;
        this.needsInit = false;
        this.scrollX = 0;
        this.suggestionScroll = 0;
        this.inputRequested = false;
        this.pendingText = "";
        this.hasPendingText = false;
        this.setForm(form);
        this.loadFromData(data);
    }

    /**
     * Reads entries 13 to 21 of the packed short data after loadFields has handled the shared
     * entries.
     */
    public void loadFromData(final short[] data) {
        this.loadFields(data);
        this.needsRedraw = false;
        this.inputType = data[13];
        // inputType must already be set here, because setMaxLength caps numeric boxes at 19.
        this.setMaxLength(data[14]);
        this.maxValue = data[15];
        this.captionMode = data[16];
        this.captionId = data[17];
        this.fontId = data[20];
        this.extraId = data[18];
        this.linkedWidgetId = data[19];
        this.inputFlags = data[21];
        // A negative caption id leaves captionText unset, and draw() then shows no caption.
        if (this.captionId >= 0) {
            this.captionText = CGame.getString(this.captionId);
            this.applyCaptionMode(this.captionMode);
        }
        // Suggestion rows are this height plus 4 pixels.
        this.lineHeight = CGame.fonts[0].getAscent();
        this.selectState = 0;
        // Discards what setMaxLength copied and gives a fresh blank buffer of capacity maxLength.
        this.chars = new char[this.maxLength];
        this.displayText = new String(this.chars, 0, this.textLength) + "_";
        this.setCanExitUp(true);
        this.setCanExitDown(true);
        this.needsInit = false;
    }

    /**
     * A touch inside the box, widened by 8 pixels above and below as in sendInputMessage, opens
     * the input panel. While the list is open, a touch on a row picks that suggestion. Rows follow
     * the layout draw() uses: only non-empty slots take a row, so if slot 1 is empty, slot 2
     * occupies the second row.
     */
    public void handleSuggestionTouch(final int tick) {
        if (CGame.isPointInRect(touchX, touchY, this.x, this.y - 8, this.width, this.height + 16)) {
            this.openInputPanel();
        }
        if (CGame.suggestions != null && this.isFocusedInForm() && this.form.isTopForm() && this.selectState == 1) {
            final int rowHeight = this.lineHeight + 4;
            int rowY = this.y + this.height;
            for (int j = 0; j < 3; ++j) {
                if (CGame.suggestions[j] != null && !CGame.suggestions[j].equals("")) {
                    if (CGame.isPointInRect(touchX, touchY, this.x, rowY, this.width, rowHeight)) {
                        this.selectedIndex = j;
                        if (CGame.suggestions[this.selectedIndex] != null) {
                            this.applyText(CGame.suggestions[this.selectedIndex]);
                            this.needsRedraw = true;
                        }
                        this.selectState = 0;
                    }
                    rowY += rowHeight;
                }
            }
        }
    }

    /**
     * Called once per tick. Touch, pending text and linked-widget notification follow the key
     * handling in that order, so an edit made by keys or touch in this tick is reported before
     * update() returns.
     */
    @Override
    public void update(final int tick) {
        // Key 17 toggles the list only on form 56; opening always starts at row 0.
        if (GLLib.isKeyPressed(17) && this.form != null && this.form.getFormId() == 56) {
            this.selectState = ((this.selectState == 0) ? 1 : 0);
            if (this.selectState == 1) {
                this.selectedIndex = 0;
            }
        }
        if (this.selectState == 0) {
            int key = CGame.findPressedKey();
            // Keys 6 to 15 index KeyTable.keyCodes at 0 to 9. Only numeric boxes insert the
            // character directly; a type 2 box opens its input panel, and a type 1 box ignores the
            // key because openInputPanel handles neither type 1 nor anything else.
            if (key >= 6 && key <= 15) {
                if (this.inputType == 0) {
                    key -= 6;
                    this.insertChar(KeyTable.keyCodes[key]);
                    this.needsRedraw = true;
                }
                else {
                    this.openInputPanel();
                }
            }
            else if (key != 16 && key != 24) {
                if (key == 3) {
                    this.moveCursor(5);
                }
                else if (key == 4) {
                    this.moveCursor(6);
                }
                else if (key == 5) {
                    this.openInputPanel();
                }
            }
            else {
                this.deleteChar();
                this.needsRedraw = true;
            }
            this.setCanExitUp(true);
            this.setCanExitDown(true);
        }
        else if (this.selectState == 1) {
            // The list stays open only while slot 0 holds text; otherwise it closes and the scroll
            // offset resets.
            if (CGame.suggestions == null || CGame.suggestions[0] == null || CGame.suggestions[0].equals("")) {
                this.selectState = 0;
                this.suggestionScroll = 0;
                return;
            }
            // Keys 1 and 2 step cyclically through slots 0 to 2, but the step is kept only when
            // the new slot has text. From 0, key 1 tries slot 2, and if slot 2 is empty the
            // selection stays at 0. Changing slot restarts the scrolling.
            int index = this.selectedIndex;
            if (GLLib.isKeyPressed(1)) {
                --index;
                if (index < 0) {
                    index = 2;
                }
                this.suggestionScroll = 0;
            }
            else if (GLLib.isKeyPressed(2)) {
                ++index;
                if (index >= 3) {
                    index = 0;
                }
                this.suggestionScroll = 0;
            }
            if (CGame.suggestions[index] != null && !CGame.suggestions[index].equals("")) {
                this.selectedIndex = index;
            }
            // Key 5 commits through applyText, so a type 1 box also sends the text to its editor.
            // Returning early skips touch, pending text and notification this tick; needsRedraw
            // stays set, and the linked widget is notified on the next update().
            if (GLLib.isKeyPressed(5)) {
                if (CGame.suggestions[this.selectedIndex] != null) {
                    this.applyText(CGame.suggestions[this.selectedIndex]);
                    this.needsRedraw = true;
                }
                this.selectState = 0;
                this.suggestionScroll = 0;
                return;
            }
            // While the list is open the focus may leave the box neither up nor down; the state 0
            // branch restores it.
            this.setCanExitUp(false);
            this.setCanExitDown(false);
        }
        this.handleSuggestionTouch(tick);
        // Pending text is applied without being posted back and without setting needsRedraw, so it
        // never triggers the linked-widget notification by itself.
        this.applyPendingText();
        if (this.needsRedraw) {
            this.notifyEvent(this.linkedWidget);
            this.needsRedraw = false;
        }
    }

    /**
     * Draws the background chosen by focus, then the caption, then the clipped text and scroll
     * bar, and last the suggestion rows below the box outside the clip.
     */
    @Override
    public void draw(final Graphics graphics) {
        if (this.isFocusedInForm()) {
            this.drawGradientBox(graphics, this.x, this.y, this.width, this.height, this.focusedColors);
        }
        else {
            this.drawGradientBox(graphics, this.x, this.y, this.width, this.height, this.unfocusedColors);
        }
        int textX = this.toScreenX(this.x, this.width);
        int textY = this.toScreenY(this.y, this.height);
        // Caption mode 1 draws left of the text by captionOffsetX (caption width plus 5). Mode 2
        // draws above the box's top-left corner by captionOffsetY. Mode 0 draws no caption.
        if (this.captionMode == 1 && this.captionText != null && !this.captionText.equals("")) {
            CGame.drawText(graphics, CGame.fonts[0], this.fontId, this.captionText, textX - this.captionOffsetX, textY - this.captionOffsetY, this.anchor, false);
        }
        else if (this.captionMode == 2 && this.captionText != null && !this.captionText.equals("")) {
            CGame.drawText(graphics, CGame.fonts[0], this.fontId, this.captionText, this.x - this.captionOffsetX, this.y - this.captionOffsetY, 20, false);
        }
        graphics.pushClip(this.x, this.y, this.width, this.height);
        // Scroll offsets apply only while focused, so an unfocused box shows the start of its
        // text.
        if (this.isFocusedInForm()) {
            textX -= this.scrollX;
            textY -= this.scroll;
        }
        // The 3-pixel inset matches the width - 6 used for wrapping and measuring in updateScroll.
        CGame.drawText(graphics, CGame.fonts[0], 0, this.getDisplayText(), textX + 3, textY, this.anchor, false);
        if (!this.hasFlag(2048)) {
            // drawScrollBar receives the magnitude of scroll, which updateScroll can make negative
            // when centering.
            this.drawScrollBar(graphics, this.bounds, this.contentHeight, (this.scroll < 0) ? (-this.scroll) : this.scroll);
        }
        CGame.resetClip(graphics);
        // Suggestions are drawn after the clip is reset so their rows can extend past the box.
        if (CGame.suggestions != null && this.isFocusedInForm() && this.form.isTopForm()) {
            if (this.selectState == 1) {
                final int rowHeight = this.lineHeight + 4;
                int rowY = this.y + this.height;
                for (int i = 0; i < 3; ++i) {
                    if (CGame.suggestions[i] != null) {
                        if (!CGame.suggestions[i].equals("")) {
                            // A shadow one pixel down and right, then the row background; the
                            // selected row gets its own fill and text color 1.
                            CGame.fillRect(graphics, this.x + 1, rowY + 1, this.width, rowHeight, -16777216);
                            CGame.fillRect(graphics, this.x, rowY, this.width, rowHeight, this.palette[0]);
                            int textColor = 0;
                            int offset = 0;
                            if (this.selectedIndex == i) {
                                CGame.fillRect(graphics, this.x, rowY, this.width, rowHeight, -4861953);
                                textColor = 1;
                                // a suggestion wider than the box scrolls horizontally
                                if (CGame.suggestionWidths[i] > this.width) {
                                    // The offset grows 2 pixels per frame; once it reaches the
                                    // text width it jumps to -width, so the text re-enters from
                                    // the right edge. With width 100 and text 150 wide: 2, 4, …,
                                    // 148, then -100.
                                    this.suggestionScroll += 2;
                                    if (this.suggestionScroll >= CGame.suggestionWidths[i]) {
                                        this.suggestionScroll = -this.width;
                                    }
                                }
                                offset = this.suggestionScroll;
                            }
                            graphics.pushClip(this.x, rowY, this.width, rowHeight);
                            CGame.drawText(graphics, CGame.fonts[0], textColor, CGame.suggestions[i], this.x - offset, rowY + (rowHeight >> 1), 2, false);
                            graphics.pushClip(0, 0, CGame.SCREEN_W, CGame.SCREEN_H);
                            rowY += rowHeight;
                        }
                    }
                }
            }
        }
        else if (this.selectState == 1) {
            this.selectState = 0;
        }
    }

    /**
     * Only a type 1 box posts the focus message when released.
     */
    @Override
    public void release() {
        if (this.inputType == 1) {
            this.sendFocusMessage();
        }
    }

    /**
     * Runs once the form's widgets exist: a type 1 box first requests its outside editor, then the
     * linked widget is resolved from its id for later notifications.
     */
    @Override
    public void bindWidgets() {
        if (this.form != null) {
            if (this.inputType == 1) {
                this.requestInput();
            }
            this.linkedWidget = this.form.getWidgetById(this.linkedWidgetId);
        }
    }

    public void setInputType(final int inputType) {
        this.inputType = inputType;
    }

    public int getInputType() {
        return this.inputType;
    }

    /**
     * Opening the list resets the selection to row 0, as the key toggle in update() does.
     */
    public void setSelectState(final int selectState) {
        this.selectState = selectState;
        if (this.selectState == 1) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Non-positive lengths become 40, and numeric boxes are capped at 19 characters. The prefix of
     * the existing text that fits is copied into the new buffer.
     */
    public void setMaxLength(int maxLength) {
        if (maxLength <= 0) {
            maxLength = 40;
        }
        int cappedLength;
        if (this.inputType == 0 && 19 < maxLength) {
            cappedLength = 19;
        }
        else {
            cappedLength = maxLength;
        }
        this.maxLength = cappedLength;
        final char[] chars = new char[this.maxLength];
        if (this.chars != null) {
            int length;
            if (chars.length < this.chars.length) {
                length = chars.length;
            }
            else {
                length = this.chars.length;
            }
            System.arraycopy(this.chars, 0, chars, 0, length);
        }
        this.chars = chars;
    }

    /**
     * Also clamps cursorPos to textLength as a side effect.
     */
    public String getText() {
        if (this.cursorPos > this.textLength) {
            this.cursorPos = this.textLength;
        }
        return new String(this.chars, 0, this.textLength);
    }

    /**
     * Sets the caption offsets draw() uses; captionOffsetY is assigned only in mode 2.
     */
    private void applyCaptionMode(final int mode) {
        switch (mode) {
            case 0: {
                this.captionOffsetX = 0;
                break;
            }
            case 1: {
                this.captionOffsetX = 5;
                // prepareMetrics fills the static CFont.textWidth read on the next line, so this
                // call must come first.
                CGame.fonts[0].prepareMetrics(this.captionText);
                this.captionOffsetX += CFont.textWidth;
                break;
            }
            case 2: {
                this.captionOffsetX = 0;
                this.captionOffsetY = CGame.fonts[0].getLineHeight() + 5;
                break;
            }
        }
    }

    /**
     * Goes through applyText, so outside callers get the same cleaning, validation and editor
     * sync.
     */
    @Override
    public void setText(final String s) {
        this.applyText(s);
    }

    public void setMaxValue(final int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Bit 0 of inputFlags lets a numeric box hold zero; clearing masks off only that bit.
     */
    public void setAllowZero(final boolean allow) {
        if (allow) {
            this.inputFlags |= 0x1;
        }
        else {
            this.inputFlags &= 0xFFFFFFFE;
        }
    }

    /**
     * Rebuilds displayText with "_" at the cursor and recomputes scroll, scrollX and contentHeight
     * from zero, so shorter text drops any old offset. Flag 0x4 selects wrapped multi-line layout;
     * otherwise the text stays on one line and scrolls sideways.
     */
    private void updateScroll() {
        this.scroll = 0;
        this.scrollX = 0;
        this.contentHeight = 0;
        final String s = new String(this.chars, 0, this.textLength);
        final StringBuffer sb = new StringBuffer(s);
        sb.insert(this.cursorPos, "_");
        if ((this.inputFlags & 0x4) != 0x0) {
            this.displayText = CGame.fonts[0].wrapText(sb.toString(), this.width - 6);
            CGame.fonts[0].prepareMetrics(this.displayText);
            // contentHeight holds the full wrapped height and serves as the scroll bar's content
            // size.
            if (CFont.textHeight > this.height && (this.anchor & 0x20) == 0x0) {
                // Reached only when the wrapped text overflows the box and anchor bit 0x20 is
                // clear; otherwise scroll stays 0.
                this.contentHeight = CFont.textHeight;
                // Measuring only the text up to the cursor tells how far down the cursor sits. If
                // that part fits the box or is one line, the view stays at the top; with anchor
                // bit 0x2, scroll instead becomes (cursorHeight - contentHeight) >> 1, a negative
                // value, because "-" binds tighter than ">>". Otherwise the cursor line is brought
                // to the bottom edge: height 40 and cursor text 60 high give scroll 20, or 10 with
                // bit 0x2.
                final String wrapText = CGame.fonts[0].wrapText(new String(this.chars, 0, this.cursorPos) + "_", this.width - 6);
                CGame.fonts[0].prepareMetrics(wrapText);
                if (CFont.textHeight <= this.height || CFont.textHeight <= CGame.fonts[0].getLineHeight()) {
                    if ((this.anchor & 0x2) != 0x0) {
                        this.scroll = CFont.textHeight - this.contentHeight >> 1;
                    }
                }
                else if ((this.anchor & 0x2) != 0x0) {
                    this.scroll = CFont.textHeight - this.height >> 1;
                }
                else {
                    this.scroll = CFont.textHeight - this.height;
                }
            }
        }
        else {
            this.displayText = sb.toString();
            // scrollX pushes the text left just enough for the cursor to stay within the insets,
            // unless anchor bit 0x8 is set. Width 100 and text up to the cursor 120 wide give
            // scrollX = 120 - 94 = 26.
            CGame.fonts[0].prepareMetrics(new String(this.chars, 0, this.cursorPos) + "_");
            if (CFont.textWidth > this.width - 6 && (this.anchor & 0x8) == 0x0) {
                this.scrollX = CFont.textWidth - (this.width - 6);
            }
        }
    }

    private String getDisplayText() {
        String s = "";
        // Type 2 shows one asterisk per character with no cursor; an unfocused box shows the plain
        // unwrapped text from getText.
        if (this.inputType == 2) {
            for (int i = 0; i < this.textLength; ++i) {
                s += "*";
            }
        }
        else if (this.isFocusedInForm()) {
            // the cursor blinks: hidden for half of every 20 frames
            if (GLLib.frameCount % 20 >= 10) {
                s = this.displayText;
            }
            else {
                // Replacing "_" with spaces hides the cursor without shifting the text.
                s = CGame.replace(this.displayText, "_", " ");
            }
        }
        else {
            s = this.getText();
        }
        return s;
    }

    /**
     * Returns -1 when the buffer is full or parsing throws; otherwise it returns cursorPos - 1.
     * The character goes in first and the whole text is then validated; a rejected character is
     * removed by deleteChar, which takes out the one just before the cursor. Inserting '5' into
     * "12" with the cursor at 1 gives "152" with the cursor at 2.
     */
    public int insertChar(final char c) {
        int index = -1;
        if (this.textLength != this.chars.length) {
            // Shifts the tail one slot right; the capacity check above guarantees room.
            System.arraycopy(this.chars, this.cursorPos, this.chars, this.cursorPos + 1, this.textLength - this.cursorPos);
            ++this.textLength;
            this.chars[this.cursorPos] = c;
            ++this.cursorPos;
            try {
                if (!this.validateInput(this.chars, 0, this.textLength)) {
                    this.deleteChar();
                }
            }
            catch (IllegalArgumentException ex) {
                this.deleteChar();
                return index;
            }
            this.updateScroll();
            index = this.cursorPos - 1;
        }
        return index;
    }

    /**
     * Removes the character before the cursor by shifting the tail left; at position 0 it does
     * nothing.
     */
    public void deleteChar() {
        if (this.cursorPos != 0) {
            System.arraycopy(this.chars, this.cursorPos, this.chars, this.cursorPos - 1, this.textLength - this.cursorPos);
            --this.textLength;
            --this.cursorPos;
            this.updateScroll();
        }
    }

    /**
     * Replaces the whole text and puts the cursor at its end. A null array clears the text and
     * returns true. A bad range or a length beyond capacity returns false and keeps the old text.
     * Text that fails validation is cleared but still returns true.
     */
    private boolean setChars(final char[] array, final int offset, final int length) {
        boolean ok = true;
        if (array == null) {
            this.cursorPos = 0;
            this.textLength = 0;
        }
        else {
            if (offset >= 0 && length >= 0 && offset + length <= array.length) {
                if (length > this.chars.length) {
                    ok = false;
                }
                else {
                    if (this.validateInput(array, offset, length)) {
                        System.arraycopy(array, offset, this.chars, 0, length);
                        this.textLength = length;
                        this.cursorPos = length;
                    }
                    else {
                        this.cursorPos = 0;
                        this.textLength = 0;
                    }
                    this.clampLength();
                    this.updateScroll();
                }
            }
            else {
                ok = false;
            }
        }
        return ok;
    }

    // for free text, characters above 0xFF count double when flag 2 is set
    private void clampLength() {
        // Adds each character's weight and cuts the text where the total would pass maxLength.
        // With maxLength 5, flag 0x2 and a character above 0xFF in third place of a five-character
        // text, the totals are 1, 2, 4, 5, so textLength becomes 4. Other input types get only the
        // cursor clamp.
        int i = 0;
        int count = 0;
        if (this.inputType == 1) {
            while (i < this.textLength) {
                if ((this.chars[i] >= '\0' && this.chars[i] <= '\u00ff') || (this.inputFlags & 0x2) == 0x0) {
                    ++count;
                }
                else {
                    count += 2;
                }
                if (count > this.maxLength) {
                    this.textLength = i;
                    break;
                }
                if (count == this.maxLength) {
                    this.textLength = i + 1;
                    break;
                }
                ++i;
            }
        }
        if (this.cursorPos > this.textLength) {
            this.cursorPos = this.textLength;
        }
    }

    /**
     * Only numeric boxes are checked; other types accept anything. Each rejection shows a message
     * and hides the input panel. A maxValue of 0 or less means no upper bound; with maxValue 99,
     * "100" is refused.
     */
    private boolean validateInput(final char[] array, final int offset, final int length) {
        if (this.inputType == 0) {
            for (int i = offset; i < offset + length; ++i) {
                if (array[i] < '0' || array[i] > '9') {
                    CGame.showMessage(CGame.getString(1997));
                    if (CGame.inputPanel != null) {
                        CGame.inputPanel.hide();
                    }
                    return false;
                }
            }
            String s = new String(array, offset, length);
            // Empty text counts as 0, so it is rejected unless bit 0 of inputFlags allows zero.
            if (s == null || s.equals("")) {
                s = "0";
            }
            // A 19-digit value beyond Long.MAX_VALUE throws NumberFormatException, an
            // IllegalArgumentException that insertChar catches.
            final long value = Long.parseLong(s);
            if (this.maxValue > 0 && value > this.maxValue) {
                CGame.showMessage(CGame.formatString(2274, "%t", Integer.toString(this.maxValue)));
                if (CGame.inputPanel != null) {
                    CGame.inputPanel.hide();
                }
                return false;
            }
            if ((this.inputFlags & 0x1) == 0x0 && value == 0L) {
                CGame.showMessageById(1043);
                if (CGame.inputPanel != null) {
                    CGame.inputPanel.hide();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Directions 3 and 4 stop at the ends. Directions 5 and 6 wrap, so 5 at position 0 jumps to
     * the end and 6 at the end jumps to 0. Other values leave the cursor alone but still refresh
     * the layout.
     */
    public void moveCursor(final int direction) {
        switch (direction) {
            case 3: {
                if (this.cursorPos > 0) {
                    --this.cursorPos;
                    break;
                }
                break;
            }
            case 4: {
                if (this.cursorPos < this.textLength) {
                    ++this.cursorPos;
                    break;
                }
                break;
            }
            case 5: {
                if (this.cursorPos > 0) {
                    --this.cursorPos;
                    break;
                }
                this.cursorPos = this.textLength;
                break;
            }
            case 6: {
                if (this.cursorPos < this.textLength) {
                    ++this.cursorPos;
                    break;
                }
                this.cursorPos = 0;
                break;
            }
        }
        this.updateScroll();
    }

    private final int getCursorPos() {
        return this.cursorPos;
    }

    public void setExtraId(final int extraId) {
        this.extraId = extraId;
    }

    public int getExtraId() {
        return this.extraId;
    }

    /**
     * Panel mode 0 serves numeric boxes and mode 1 masked ones; a type 1 box opens nothing here.
     */
    private void openInputPanel() {
        if (this.inputType == 0) {
            if (CGame.inputPanel != null) {
                CGame.inputPanel.show(0, this);
            }
        }
        else if (this.inputType == 2 && CGame.inputPanel != null) {
            CGame.inputPanel.show(1, this);
        }
    }

    public static void doNothing() {
    }

    /**
     * Forces the linked widget to be notified on the next update().
     */
    public void markDirty() {
        this.needsRedraw = true;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * Only a box whose top-left corner lies on screen gets an editor. It enables form
     * notifications, then posts the geometry message (type 1) followed by the text message (type
     * 0).
     */
    public void requestInput() {
        this.inputRequested = false;
        if (this.x < CGame.SCREEN_W && this.y < CGame.SCREEN_H) {
            this.form.setNotifyEnabled(true);
            this.sendInputMessage();
            // the new editor starts with the box's text, or typing would replace it
            this.sendTextMessage();
            this.inputRequested = true;
        }
    }

    public boolean isInputRequested() {
        return this.inputRequested;
    }

    public void setInputRequested(final boolean inputRequested) {
        this.inputRequested = inputRequested;
    }

    /**
     * Widens the area by 10 pixels left and right and 8 above and below, the same vertical margin
     * handleSuggestionTouch uses for touches.
     */
    public void sendInputMessage() {
        final Message obtainMessage = GameView.getGame().handler.obtainMessage();
        final Bundle data = new Bundle();
        data.putInt("msg_type", 1);
        data.putInt("msg_inputtype", this.inputType);
        data.putInt("msg_maxlength", this.maxLength);
        data.putInt("msg_formID", this.form.getCursor());
        data.putInt("msg_widgetID", this.getId());
        data.putInt("msg_posX", this.x - 10);
        data.putInt("msg_posY", this.y - 8);
        data.putInt("msg_width", this.width + 20);
        data.putInt("msg_height", this.height + 16);
        obtainMessage.setData(data);
        GameView.getGame().handler.sendMessage(obtainMessage);
    }

    /**
     * Carries only the form and widget ids, unlike the other two messages.
     */
    public void sendFocusMessage() {
        final Message obtainMessage = GameView.getGame().handler.obtainMessage();
        final Bundle data = new Bundle();
        data.putInt("msg_type", 2);
        data.putInt("msg_formID", this.form.getCursor());
        data.putInt("msg_widgetID", this.getId());
        obtainMessage.setData(data);
        GameView.getGame().handler.sendMessage(obtainMessage);
    }

    /**
     * Posts the text from getText with the same form and widget ids.
     */
    public void sendTextMessage() {
        final Message obtainMessage = GameView.getGame().handler.obtainMessage();
        final Bundle data = new Bundle();
        data.putInt("msg_type", 0);
        data.putString("msg_curtext", this.getText());
        data.putInt("msg_formID", this.form.getCursor());
        data.putInt("msg_widgetID", this.getId());
        obtainMessage.setData(data);
        GameView.getGame().handler.sendMessage(obtainMessage);
    }

    public boolean applyText(final String s) {
        return this.setTextInternal(s, true);
    }

    /**
     * Strips every U+00A7 character, then replaces the text via setChars. applyPendingText passes
     * false for notifyEditor, so text set that way is not posted back. Returns false only when
     * setChars refuses the range or the length.
     */
    public boolean setTextInternal(final String s, final boolean notifyEditor) {
        boolean ok = true;
        if (s == null) {
            this.cursorPos = 0;
            this.textLength = 0;
            this.updateScroll();
            if (notifyEditor && this.inputType == 1) {
                this.sendTextMessage();
            }
        }
        else {
            final String cleaned = CGame.replace(s, String.valueOf('\u00a7'), "");
            ok = this.setChars(cleaned.toCharArray(), 0, cleaned.length());
            if (notifyEditor && this.inputType == 1) {
                this.sendTextMessage();
            }
        }
        return ok;
    }

    public void setPendingText(final String pendingText) {
        this.pendingText = pendingText;
        this.hasPendingText = true;
    }

    /**
     * Identical text is skipped because setChars would otherwise move the cursor to the end and
     * rebuild the layout.
     */
    void applyPendingText() {
        if (this.hasPendingText) {
            if (this.pendingText != null && !this.pendingText.equals(this.getText())) {
                this.setTextInternal(this.pendingText, false);
            }
            this.hasPendingText = false;
        }
    }

    /**
     * Inserts a code at the cursor. For text entries it is "/" plus the page description; for
     * linkable entries it is "/H" followed by the character whose code is CGame.linkIndex - 1.
     * applyText then leaves the cursor at the end. If the longer text no longer fits the buffer, a
     * dialog is shown, and for a link the link is also cleared.
     */
    final void insertCode(final Page e) {
        final String text = this.getText();
        final int cursorPos = this.getCursorPos();
        if (e.isTextEntry()) {
            final String code = "/" + e.getDescription();
            final StringBuffer sb = new StringBuffer(text);
            sb.insert(cursorPos, code);
            if (!this.applyText(sb.toString())) {
                CGame.showDialog(3, 1078);
            }
        }
        else if (CGame.canLinkEntity(e)) {
            final String linkCode = "/H" + (char) (CGame.linkIndex - 1);
            final StringBuffer sb2 = new StringBuffer(text);
            sb2.insert(cursorPos, linkCode);
            if (!this.applyText(sb2.toString())) {
                CGame.clearLink();
                CGame.showDialog(3, 1078);
            }
        }
    }
}
