/*
 * Shows a list of up to twenty text items whose selection is a bitmask, one bit per item index.
 * Style picks the behaviour: 0 toggles one item alone, 1 toggles several, and 2 and 3 select
 * whichever item has focus. loadData fills the fields from a short array, and bindWidgets resolves
 * three partner widgets by id. Each update moves focus by keys, applies the style's action and
 * handles touch, then notifies changeWidget when the mask differs from last frame. Style 3 shows
 * only the focused item between two arrows; the other styles draw scrolling rows laid out in
 * itemBounds.
 */
package com.tencent.game.event;

public class CCheckBox extends CWidget {
	private int itemCount;
	private String[] items;
	private int selectedMask;
	private int prevSelectedMask;
	private int focus;
	/**
	 * Top and bottom of each row as pairs at 2i and 2i+1, measured from the content top before
	 * scrolling; 40 ints hold the twenty-item cap.
	 */
	private int[] itemBounds;
	/**
	 * Step added to textScroll each frame, flipped between 1 and -1 when the text reaches either
	 * end.
	 */
	private int scrollDirection = 1;
	private int style;
	private int textColor;
	private int changeWidgetId;
	private CWidget changeWidget;
	private int bindWidgetId;
	private CWidget bindWidget;
	private int confirmWidgetId;
	private CWidget confirmWidget;
	private int prevKey;
	private int nextKey;
	private int textScroll;
	private int textWidth;
	private boolean hasBorder;
	private AnimationPlayer leftArrow;
	private AnimationPlayer rightArrow;
	private boolean changed;
	private int selectedColor = -2004243201;

	CCheckBox() {
		itemBounds = new int[40];
		changed = false;
	}

	CCheckBox(short[] data, CForm parent) {
		itemBounds = new int[40];
		changed = false;
		setForm(parent);
		loadData(data);
	}

	public void loadData(short[] data) {
		loadFields(data);
		int i = 0;
		int j = 0;
		// Style is stored before allocItems because that call reads it to choose layout, default
		// selection and keys.
		style = data[13];
		allocItems(data[14]);
		textColor = data[15];
		hasBorder = (data[26] > 0);
		changeWidgetId = data[27];
		bindWidgetId = data[28];
		confirmWidgetId = data[29];
		// negative text ids are skipped
		while (j < itemCount) {
			if (data[(16 + j)] >= 0)
				items[(i++)] = CGame.getText(data[(16 + j)]);
			j++;
		}
	}

	@Override
	public void release() {
	}

	@Override
	public void bindWidgets() {
		if (form != null) {
			changeWidget = form.getWidgetById(changeWidgetId);
			bindWidget = form.getWidgetById(bindWidgetId);
			confirmWidget = form.getWidgetById(confirmWidgetId);
			if (bindWidget != null)
				notifyEvent(bindWidget);
		}
	}

	public boolean isSelected(int index) {
		boolean selected = true;
		// Indices outside 0..itemCount-1 read as unselected; otherwise the index's bit decides, so
		// mask 0b101 gives true for 0 and 2.
		if ((index < 0) || (index >= itemCount))
			selected = false;
		else if (((selectedMask >> index) & 0x1) != 1)
			selected = false;
		return selected;
	}

	public void setItemIds(int[] ids) {
		// Null empties the list by count only, and an empty array changes nothing because
		// allocItems ignores zero. Unlike loadData, a negative id leaves a null at its own
		// position.
		if (ids == null) {
			itemCount = 0;
		} else {
			allocItems(ids.length);
			for (int i = 0; i < itemCount; i++)
				if (ids[i] >= 0)
					items[i] = CGame.getText(ids[i]);
		}
	}

	public void setItemNames(String[] names) {
		if (names == null) {
			itemCount = 0;
		} else {
			allocItems(names.length);
			for (int i = 0; i < itemCount; i++)
				items[i] = names[i];
		}
	}

	public void allocItems(int count) {
		if (count > 0) {
			// The cap matches itemBounds' twenty pairs and keeps every index inside the int mask.
			itemCount = ((count > 20) ? 20 : count);
			focus = 0;
			items = new String[itemCount];
			// Style 3 skips row layout, since it shows one item at a time.
			if (style != 3)
				layoutItems();
			if ((style == 2) || (style == 3))
				prevSelectedMask = (this.selectedMask = 1);
			if (itemCount == 1) {
				setCanExitUp(true);
				setCanExitDown(true);
			}
			updateKeys();
			if (style == 3) {
				leftArrow = new AnimationPlayer(CGame.sprites[0], x, y);
				leftArrow.playTimes(0, -1);
				rightArrow = new AnimationPlayer(CGame.sprites[0], x + width, y);
				rightArrow.playTimes(1, -1);
			}
		}
	}

	public void setFocus(int index) {
		if ((index >= itemCount) || (index < 0))
			return;
		focus = index;
	}

	public int getItemCount() {
		return itemCount;
	}

	public int getSelectedBits() {
		int mask = 0;
		// Builds a mask of the low itemCount bits, so with three items any bit above 2 set through
		// setSelectedMask is dropped.
		for (int i = 0; i < itemCount; i++)
			mask |= 1 << i;
		return selectedMask & mask;
	}

	public void setSelectedMask(int mask) {
		selectedMask = mask;
	}

	public int getFocus() {
		return focus;
	}

	public boolean hasSelection() {
		return selectedMask != 0;
	}

	public int getFirstSelected() {
		// Returns the lowest selected index, or -1 when none of the first itemCount bits is set.
		for (int i = 0;; i++) {
			if (i >= itemCount)
				return -1;
			if (hasBits(selectedMask, 1 << i))
				return i;
		}
	}

	public void handleTouchAndScroll(int refresh) {
		handleTouchItems(refresh, touchX, touchY);
		if (style == 3) {
			handleTouch(refresh, touchX, touchY);
		} else {
			int contentHeight = itemBounds[((itemCount - 1) * 2 + 1)];
			handleScroll(bounds, contentHeight);
		}
	}

	void handleTouch(int refresh, int px, int py) {
		if ((px == -1) || (py == -1))
			return;
		int oldFocus = focus;
		// The left half of the widget, extended 8 pixels above and below, steps focus back with
		// wraparound; the right half steps it forward.
		if (CGame.isPointInRect(px, py, x, this.y - 8, width >> 1, this.height + 16)) {
			focus -= 1;
			if (focus < 0)
				focus = (this.itemCount - 1);
			CGame.notifyTouch();
			CWidget.clearTouch();
		}
		if (CGame.isPointInRect(px, py, x + (width >> 1), this.y - 8, width >> 1, this.height + 16)) {
			focus += 1;
			if (focus >= this.itemCount)
				focus = 0;
			CGame.notifyTouch();
			CWidget.clearTouch();
		}
		if (items[focus] == null)
			return;
		// Text is re-measured only when the focus actually changed; a tap changes it as keys do.
		if (focus != oldFocus) {
			changed = true;
			CGame.fonts[0].prepareMetrics(items[focus]);
			textWidth = CFont.textWidth;
		}
		if (textWidth <= width)
			return;
		this.textScroll += scrollDirection;
		if ((textScroll <= 0) && (textScroll >= width - textWidth))
			return;
		scrollDirection = (-this.scrollDirection);
	}

	private void handleTouchItems(int refresh, int px, int py) {
		// The hit rectangle starts 20 pixels left of the text column, at bounds[0] - 10, and only
		// rows at least partly inside the view are tested.
		int left = bounds[0] + 10;
		boolean found = false;
		int oldFocus = -1;
		for (int m = 0; m < itemCount; m++) {
			int top = itemBounds[(m * 2 + 0)];
			int bottom = itemBounds[(m * 2 + 1)];
			int rowWidth = bounds[2] - 10 - 18;
			int rowTop = bounds[1] + top + this.scroll;
			if ((top + this.scroll <= bounds[3]) && (this.scroll + bottom >= 0)
					&& CGame.isPointInRect(px, py, left - 20, rowTop, rowWidth, bottom - top)) {
				oldFocus = focus;
				focus = m;
				found = true;
				break;
			}
		}
		if (found) {
			// Touching the row that already had focus notifies confirmWidget; another row takes the
			// focus as keys move it.
			if (oldFocus == focus)
				notifyEvent(confirmWidget);
			else
				changed = true;
			// This compares the mask from before the toggle below; the toggle itself is reported
			// by update's check after this returns.
			if (prevSelectedMask != selectedMask)
				notifyEvent(changeWidget);
			toggleItem(focus);
		}
	}

	@Override
	public void update(int refresh) {
		if (itemCount <= 0)
			return;
		// Prev and next keys wrap focus around both ends; which keys they are depends on style
		// through updateKeys.
		if (isKeyActive(prevKey)) {
			focus -= 1;
			if (focus < 0)
				focus = (this.itemCount - 1);
			changed = true;
		} else if (isKeyActive(nextKey)) {
			focus += 1;
			changed = true;
			if (focus >= itemCount)
				focus = 0;
		}
		// A one-row carousel can always be left up or down, a list only from its first or last
		// row; these calls replace the exit flags clampScroll just set.
		if (style == 3) {
			setCanExitUp(true);
			setCanExitDown(true);
		} else {
			clampScroll();
			setCanExitUp(focus == 0);
			setCanExitDown(focus == itemCount - 1);
		}
		handleKeyAction(refresh);
		updateText(refresh);
		handleTouchAndScroll(refresh);
		// In styles 0 and 1 key 5 also toggles through handleKeyAction, so one press both toggles
		// and confirms.
		if (GLLib.isKeyPressed(5))
			notifyEvent(confirmWidget);
		// prevSelectedMask holds last frame's mask, so a change made by keys or touch this frame
		// is reported once.
		if (prevSelectedMask != selectedMask)
			notifyEvent(changeWidget);
		prevSelectedMask = this.selectedMask;
	}

	void updateText(int refresh) {
		if ((!hasFlag(SCROLLABLE)) || (items[focus] == null))
			return;
		if (refresh != 0) {
			CGame.fonts[0].prepareMetrics(items[focus]);
			textWidth = CFont.textWidth;
		}
		if (textWidth <= width)
			return;
		// Example: width 100 and textWidth 140 give the range -40..0; from 0 a step to 1 leaves it
		// and flips direction, then the text slides left to -41 and turns back.
		textScroll += scrollDirection;
		if ((textScroll <= 0) && (textScroll >= width - textWidth))
			return;
		scrollDirection = (-this.scrollDirection);
	}

	private void handleKeyAction(int refresh) {
		// Styles 0 and 1 toggle only on key 5; styles 2 and 3 select the focused item every frame,
		// so their selection follows focus.
		switch (style) {
		case 0:
		case 1:
			if (GLLib.isKeyPressed(5))
				toggleItem(focus);
			break;
		case 2:
		case 3:
			toggleItem(focus);
			break;
		}
	}

	private void drawFocus(Graphics g) {
		if (!isFocusedInForm())
			return;
		int itemHeight = getItemHeight();
		TileDrawer.selectTile(selectedColor);
		// The highlight uses the same uniform row height as layoutItems, offset by scroll.
		TileDrawer.fillTiled(g, x, y + focus * itemHeight + scroll, width, itemHeight);
	}

	private void clampScroll() {
		int contentHeight = itemBounds[((itemCount - 1) * 2 + 1)];
		// Content that fits needs no adjustment; otherwise scroll shifts just enough to show the
		// focused row. Example: view 100 and rows 30 high put focus 4 at 120..150, so scroll
		// becomes -50.
		if (contentHeight <= bounds[3]) {
			setCanExitUp(true);
			setCanExitDown(true);
		} else {
			int top = itemBounds[(focus * 2 + 0)];
			int bottom = itemBounds[(focus * 2 + 1)];
			if (top + scroll < 0)
				scroll = (-top);
			else if (bottom + scroll > bounds[3])
				scroll = (bounds[3] - bottom);
			setCanExitUp(scroll == 0);
			// Exit down is allowed only when scrolled to the very bottom, where scroll equals view
			// height minus content height.
			setCanExitDown(scroll == bounds[3] - contentHeight);
		}
	}

	private void layoutItems() {
		scroll = 0;
		removeFlag(SCROLLABLE);
		if (itemCount > 0) {
			int itemHeight = getItemHeight();
			for (int j = 0; j < itemCount; j++) {
				// Rows are stacked at equal height, so three rows of 30 give the pairs 0-30, 30-60
				// and 60-90.
				itemBounds[(j * 2 + 0)] = (j * itemHeight);
				itemBounds[(j * 2 + 1)] = ((j + 1) * itemHeight);
			}
			int last = itemBounds[((itemCount - 1) * 2 + 1)];
			// SCROLLABLE marks content taller than the view; updateText scrolls text only while it
			// is set.
			if (last > bounds[3])
				addFlag(SCROLLABLE);
		}
	}

	public void toggleItem(int index) {
		if (index >= itemCount)
			return;
		switch (style) {
		case 0:
			// Style 0 clears everything when the item was selected and otherwise selects it alone:
			// mask 0b100 with index 2 gives 0, and with index 1 gives 0b10.
			selectedMask = ((this.selectedMask & 1 << index) > 0 ? 0 : 1 << index);
			break;
		case 1:
			// Style 1 flips only this item's bit.
			selectedMask ^= 1 << index;
			break;
		case 2:
		case 3:
			selectedMask = 1 << index;
			break;
		}
	}

	private void updateKeys() {
		if (style == 3) {
			prevKey = 3;
			nextKey = 4;
		} else {
			prevKey = 1;
			nextKey = 2;
		}
	}

	private void drawItem(Graphics g, int index, int left, int top, int rowWidth,
			int rowHeight) {
		// Subtraction binds before the shift, so the 24-pixel box is centred in the row: row
		// height 40 gives an offset of 8.
		int boxY = top + (rowHeight - 24 >> 1);
		drawBox(g, left, boxY, 24, 24, palette[1], palette[2]);
		if (isSelected(index)) {
			// Sprite module 2 is centred inside the box as the mark.
			int markX = left + (24 - CGame.sprites[0].getModuleWidth(2) >> 1);
			int markY = boxY + (24 - CGame.sprites[0].getModuleHeight(2) >> 1);
			CGame.sprites[0].paintWithImage(g, 2, markX, markY, ASprite.flipTransforms[0]);
		}
		// Text starts 20 pixels right of the box, at the row's vertical middle.
		int textX = left + 24 + 20;
		int textY = top + (rowHeight >> 1);
		if (CGame.fonts[0] != null)
			CGame.drawText(g, CGame.fonts[0], this.textColor, items[index], textX, textY, 6, false);
	}

	private int getItemHeight() {
		// Rows are one font ascent plus 2 tall, or an equal share of the widget height when that
		// is larger: height 120 with 3 items gives 40 over 22 for ascent 20. Callers reach this
		// only with items present, so itemCount is above zero.
		int itemHeight = CGame.fonts[0].getAscent() + 2;
		int share = this.height / itemCount;
		if (share >= itemHeight)
			itemHeight = share;
		return itemHeight;
	}

	@Override
	public void draw(Graphics g) {
		if ((this.hasBorder) && (this.style != 3))
			drawFrame(g, this.x - 3, this.y - 3, this.width + 6, this.height + 6, frameColors);
		if (itemCount > 0) {
			int left = bounds[0] + 10;
			int rowWidth = bounds[2] - 20;
			if (style == 3) {
				// Background and arrow animation follow whether the form focuses this widget;
				// unfocused arrows are set back to animations 0 and 1 instead of advancing.
				if (isFocusedInForm())
					drawGradientBox(g, this.x, this.y, this.width, this.height, focusedColors);
				else
					drawGradientBox(g, this.x, this.y, this.width, this.height, unfocusedColors);
				if ((leftArrow != null) && (rightArrow != null)) {
					if (isFocusedInForm()) {
						leftArrow.update();
						rightArrow.update();
					} else {
						leftArrow.playAnim(0, -1, true);
						rightArrow.playAnim(1, -1, true);
					}
					leftArrow.setPosition(x, y + (height >> 1));
					rightArrow.setPosition(x + width, y + (height >> 1));
					leftArrow.paint(g);
					rightArrow.paint(g);
				}
				if (hasFlag(SCROLLABLE))
					g.pushClip(this.x, this.y, this.width, this.height);
				// Only the focused item is drawn, shifted horizontally by textScroll.
				int textX = x + textScroll;
				int textY = y;
				textX = toScreenX(textX, width);
				textY = toScreenY(textY, height);
				CGame.drawText(g, CGame.fonts[0], this.textColor, items[focus], textX, textY, 3, false);
			} else {
				g.pushClip(this.x, this.y, this.width, this.height);
				drawFocus(g);
				for (int k = 0; k < itemCount; k++) {
					int top = itemBounds[(k * 2 + 0)];
					int bottom = itemBounds[(k * 2 + 1)];
					// Rows lying wholly above or below the view after scrolling are skipped.
					if ((top + scroll > bounds[3]) || (bottom + scroll < 0))
						continue;
					drawItem(g, k, left, scroll + top + y, rowWidth, bottom - top);
				}
				int contentHeight = itemBounds[((itemCount - 1) * 2 + 1)];
				drawScrollBar(g, bounds, contentHeight, scroll);
			}
			CGame.resetClip(g);
		}
	}

	public int getStyle() {
		return style;
	}

	@Override
	public boolean isIndexSelected(int index) {
		return isSelected(index);
	}

	@Override
	public boolean isEmpty() {
		if (itemCount > 0)
			return false;
		return true;
	}

	/**
	 * Wraps the same way as the key handling in update, but leaves changed untouched.
	 */
	public void moveFocus(boolean forward) {
		if (forward) {
			focus += 1;
			if (focus >= itemCount)
				focus = 0;
		} else {
			focus -= 1;
			if (focus < 0)
				focus = (this.itemCount - 1);
		}
	}

	/**
	 * changed is set by focus moves from keys and touch; apart from construction, only setChanged
	 * clears it.
	 */
	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
