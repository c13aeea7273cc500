/*
 * Implements a tab bar. load reads up to ten label slots from a short array, keeping each slot
 * whose string id is not negative along with the id of the widget that tab controls, then sizes
 * the buttons from the widest label. bindWidgets must run after load, since it fills tabWidgets
 * with the type 9 widgets that each selection change repositions below the bar. Touches go through
 * updateSelection, keys 3 and 4 through update, and the select, enable and disable calls also move
 * selected. draw paints the selected tab last.
 */
package com.tencent.game.event;

public class CTopBar extends CWidget {



	/**
	 * defaultColor takes the first entry of this table.
	 */
	private static int[] colorTable = new int[] {
		-2709872, -16777216, -24040, -16777216 };

	private static final int defaultColor = colorTable[0];

	/**
	 * Text color for unselected tabs, read from data[13]; drawItem passes it to drawText.
	 */
	private int normalColor = 0;

	/**
	 * Text color for the selected tab, read from data[14].
	 */
	private int selectedColor = 0;

	/**
	 * Width of every drawn button; layoutItems never lets it fall below minItemWidth.
	 */
	private int itemWidth;

	/**
	 * Horizontal step between neighbouring buttons in drawItem; it is smaller than itemWidth when
	 * labels are wider than their share of the bar, so the buttons overlap.
	 */
	private int itemGap;

	/**
	 * Widest label plus 20 pixels; load only ever raises it, so a second load keeps the larger of
	 * the old and new widths.
	 */
	private int minItemWidth;

	private int selected = 0;

	/**
	 * Read from data[15]; mode 0 draws buttons as active even without focus, and mode 1 lets key 2
	 * reset the form focus.
	 */
	private int mode = 0;

	private String[] labels = null;

	private int[] widgetIds = null;

	/**
	 * 1 for enabled, 0 for disabled; sized 10, with slots past itemCount left at 0.
	 */
	private byte[] enabledFlags;

	/**
	 * Filled by bindWidgets, one per item, holding only widgets of type 9, which the selection
	 * code casts to CTable.
	 */
	private CWidget[] tabWidgets = null;

	private int itemCount = 0;

	/**
	 * Set from data[36] > 0; when set, each draw passes the label through CGame.formatText.
	 */
	private boolean localizeText;

	/**
	 * Widget id notified at the end of every bindWidgets call.
	 */
	private int bindWidgetId;

	/**
	 * Widget id notified when the selection changes.
	 */
	private int changeWidgetId;


	/**
	 * One {x, y, width, height} per item, built on first use by computeHitRects and rebuilt on
	 * each layout.
	 */
	private int[][] hitRects;

	/**
	 * Cleared through setHint to block moves toward higher indices; prevEnabled does the same
	 * toward lower ones.
	 */
	private boolean nextEnabled = true;

	private boolean prevEnabled = true;

	/**
	 * Shown instead of moving when a move toward lower indices is blocked; nextHint serves the
	 * other side.
	 */
	private String prevHint = null;

	private String nextHint = null;

	private CWidget bindWidget;

	private CWidget changeWidget;

	CTopBar() {
	}

	/**
	 * The form is set first because load resolves label strings with form.getEnterHandler().
	 */
	CTopBar(short[] data, CForm frm) {
		setForm(frm);
		load(data);
	}

	/**
	 * Layout past the shared header: 13 normal color, 14 selected color, 15 mode, 16 to 35 ten
	 * pairs of string id and widget id, 36 localize flag, 37 bind widget id, 38 change widget id.
	 * Slots with a negative string id are skipped and later ones move down, so if only slots 0 and
	 * 2 are valid, itemCount is 2 and slot 2 becomes item 1.
	 */
	public void load(short[] data) {
		loadFields(data);
		normalColor = data[13];
		selectedColor = data[14];
		mode = data[15];
		localizeText = data[36] > 0;
		bindWidgetId = data[37];
		changeWidgetId = data[38];
		labels = new String[10];
		widgetIds = new int[10];
		enabledFlags = new byte[10];
		itemCount = 0;
		for (int i = 0, base = 16; i < 10; i++, base += 2) {
			if (data[base] >= 0) {
				labels[itemCount] = CGame.resolveString(data[base], form.getEnterHandler());
				CGame.fonts[0].prepareMetrics(labels[itemCount]);
				// prepareMetrics leaves the measured width in the static CFont.textWidth; 20
				// pixels are added on top.
				int labelWidth = CFont.textWidth + 20;
				minItemWidth = labelWidth > minItemWidth ? labelWidth
						: minItemWidth;
				widgetIds[itemCount] = data[base + 1];
				enabledFlags[itemCount] = 1;
				itemCount++;
			}
		}
		// layoutItems divides by the count, so at least one slot must hold a label.
		layoutItems(itemCount);
		// Sized to the real count only now; bindWidgets fills it.
		tabWidgets = new CWidget[itemCount];
	}

	/**
	 * Hit-tests the captured release point against hitRects; on the first hit the shared touch is
	 * cleared to -1, so later widgets do not see it.
	 */
	public void updateSelection(int tick) {
		if (hitRects == null)
			computeHitRects();
		int tabCount = itemCount;
		int columnWidth = width / tabCount;
		int selTab = -1;
		for (int idx = 0; idx < tabCount; idx++) {
			if (CGame.isPointInRect(touchX, touchY, hitRects[idx])) {
				selTab = idx;
				CGame.consumeTouch();
				CWidget.clearTouch();
				break;
			}
		}
		// A hit on a lower index counts as a move to the previous side and a higher one as a move
		// to the next side, and each is checked against the flags from setHint.
		if (selTab != -1 && selTab != selected) {
			if (!isSideEnabled(true) && selTab < selected) {
				CGame.showHint(3, prevHint);
			} else if (!isSideEnabled(false) && selTab > selected) {
				CGame.showHint(3, nextHint);
			} else {
				// The old table is set with true and the new one with false, then the change event
				// widget is notified.
				if (tabWidgets[selected] != null)
					((CTable) tabWidgets[selected]).setPosition(true, x, y
							+ height);
				selected = selTab;
				if (tabWidgets[selected] != null) {
					((CTable) tabWidgets[selected]).setPosition(false, x, y
							+ height);
					// Unlike moveSelection, a touch notifies the change widget only when the new
					// tab has a bound table.
					changeWidget = form.getWidgetById(changeWidgetId);
					if (changeWidget != null)
						notifyEvent(changeWidget);
				}
			}
		}
	}

	/**
	 * Splits width evenly among the enabled items from left to right. Disabled items get a
	 * zero-width rect at the current x and do not advance it. Example: width 300 and three items
	 * with item 1 disabled give cellWidth 150, placing items 0 and 2 at x and x + 150.
	 */
	public void computeHitRects() {
		if (hitRects == null) {
			hitRects = new int[itemCount][4];
		}
		int cellCount = itemCount;
		for (int i = 0; i < itemCount; i++) {
			if (enabledFlags[i] == 0)
				cellCount--;
		}
		// With every item disabled, the rects keep their previous values.
		if (cellCount > 0) {
			int cellWidth = width / cellCount;
			int cellHeight = height;
			int curX = x;
			int curY = y;
			for (int j = 0; j < itemCount; j++) {
				if (enabledFlags[j] == 0) {
					hitRects[j][0] = curX;
					hitRects[j][1] = curY;
					hitRects[j][2] = 0;
					hitRects[j][3] = cellHeight;
				} else {
					hitRects[j][0] = curX;
					hitRects[j][1] = curY;
					hitRects[j][2] = cellWidth;
					hitRects[j][3] = cellHeight;
					curX += cellWidth;
				}
			}
		}
	}

	/**
	 * slotWidth is the even share of the bar; when labels need more, itemWidth grows and itemGap
	 * shrinks by the rounded per-item share of the overflow. Example: width 240, count 3 and
	 * minItemWidth 100 give slotWidth 80, extra 20, perItem 6, remainder 2, totalExtra 7 and
	 * itemGap 73. When the labels fit, extra is 0 and itemGap equals slotWidth.
	 */
	private void layoutItems(int count) {
		int slotWidth = width / count;
		itemWidth = slotWidth < minItemWidth ? minItemWidth : slotWidth;

		int itemExtra = itemWidth - slotWidth;

		// spread the overflow over all items, rounding the remainder
		int perItem = itemExtra / count;
		int remainder = itemExtra - perItem * count;
		// The shift binds tighter than the comparison, so this rounds up when the remainder
		// exceeds half the count.
		int totalExtra = perItem + (remainder > count >> 1 ? 1 : 0);
		itemGap = slotWidth - totalExtra;
		computeHitRects();
	}

	/**
	 * isLeft true sets the previous side, used by key 3 and by touches on lower indices; false
	 * sets the next side.
	 */
	public void setHint(boolean isLeft, boolean canAdvance, String hint) {
		if (isLeft) {

			prevEnabled = canAdvance;
			prevHint = hint;

		} else {

			nextEnabled = canAdvance;
			nextHint = hint;

		}
	}

	public boolean isSideEnabled(boolean prev) {
		if (!prev) {
			return nextEnabled;
		}
		return prevEnabled;
	}

	@Override
	public void update(int context) {
		if (isKeyActive(3)) {
			if (prevEnabled) {
				moveSelection(true);
			} else if (prevHint != null) {
				CGame.showHint(3, prevHint);
			}
		}
		if (isKeyActive(4)) {
			if (nextEnabled) {
				moveSelection(false);
			} else if (nextHint != null) {
				CGame.showHint(3, nextHint);
			}
		}

		// In mode 1, without flag 2 and with no down neighbour id, key 2 hands focus back to the
		// form.
		if (mode == 1 && !hasFlag(2)
				&& downId <= 0 && isKeyActive(2)) {
			form.resetFocus();
		}
		// Touch is handled after the keys, so it can override a key move made in the same call.
		updateSelection(context);
	}

	@Override
	public void draw(Graphics g) {
		// the selected tab is drawn last, on top of the others
		int selectedCol = 0;
		// col counts button positions from the right edge, starting at the last index; the
		// selected item reserves its column and disabled items take none. Example: with three
		// items and 1 selected, item 2 is drawn at col 0, col 1 is skipped, item 0 is drawn at col
		// 2, then item 1 at col 1.
		int col = 0;
		for (int idx = itemCount - 1; idx >= 0; idx--) {
			if (idx == selected) {
				selectedCol = col;
				col++;
				continue;
			}
			if (enabledFlags[idx] == 0) {
				continue;
			}
			drawItem(g, idx, col, false);
			col++;
		}

		drawItem(g, selected, selectedCol, true);
	}

	/**
	 * Column 0 sits flush with the right edge, and each further column moves left by itemGap.
	 * Buttons look active when this bar has focus or its mode is 0.
	 */
	private void drawItem(Graphics g, int idx, int col, boolean sel) {
		int selColor = sel ? selectedColor : normalColor;
		boolean useActive = isFocusedInForm() || getMode() == 0;
		int btnX = x + width - itemWidth - itemGap * col;
		drawButton(g, btnX, y, itemWidth, height, sel, useActive);
		if (CGame.fonts[0] != null) {
			int tx = toScreenX(btnX, itemWidth);
			int ty = toScreenY(y, height);
			String lbl = labels[idx];
			lbl = localizeText ? CGame.formatText(labels[idx], form.getEnterHandler())
					: lbl;
			CGame.drawText(g, CGame.fonts[0], selColor, lbl, tx, ty, anchor, false);
		}
	}

	@Override
	public void release() {
		labels = null;
		widgetIds = null;
		tabWidgets = null;
	}

	@Override
	public void bindWidgets() {
		if (widgetIds != null)
			for (int i = 0; i < itemCount; i++) {
				CWidget w = form.getWidgetById(widgetIds[i]);
				if (w != null && w.getType() == 9) {
					if (i == selected)
						((CTable) w).setPosition(false, x, y + height);
					else
						((CTable) w).setPosition(true, x, y + height);
					tabWidgets[i] = w;
				}
			}
		if (form != null) {
			// The bind event widget is notified on every bind.
			bindWidget = form.getWidgetById(bindWidgetId);
			if (bindWidget != null)
				notifyEvent(bindWidget);
		}
	}

	/**
	 * The range check uses the length of widgetIds, which is 10 after load, rather than itemCount.
	 */
	CWidget getSelectedWidget() {
		if (selected >= 0 && selected < widgetIds.length) {
			return form.getWidgetById(widgetIds[selected]);
		}
		return null;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * dir true walks toward lower indices, wrapping at both ends and trying at most itemCount
	 * positions. If none is enabled, selected stays put, and the change event widget is still
	 * notified.
	 */
	private void moveSelection(boolean dir) {
		if (tabWidgets[selected] != null)
			((CTable) tabWidgets[selected]).setPosition(true, x, y + height);
		int cursor = selected;
		int step = 0;
		// Example: four items with flags 1,1,0,1, selected 1 and dir false; cursor 2 is disabled,
		// and cursor 3 is enabled and becomes selected.
		do {
			int delta = dir ? -1 : 1;
			cursor += delta;
			if (cursor < 0) {
				cursor = itemCount - 1;
			} else if (cursor >= itemCount) {
				cursor = 0;
			}
			if (enabledFlags[cursor] == 1) {
				selected = cursor;
				break;
			}
			step++;
		} while (step < itemCount);
		if (tabWidgets[selected] != null)
			((CTable) tabWidgets[selected]).setPosition(false, x, y + height);
		changeWidget = form.getWidgetById(changeWidgetId);
		if (changeWidget != null)
			notifyEvent(changeWidget);
	}

	/**
	 * Ignores enabledFlags and notifies no event widget; an out-of-range index does nothing.
	 */
	public void selectIndex(int idx) {
		if (idx >= 0 && idx < itemCount) {
			if (tabWidgets[selected] != null)
				((CTable) tabWidgets[selected]).setPosition(true, x, y + height);
			selected = idx;
			if (tabWidgets[selected] != null)
				((CTable) tabWidgets[selected]).setPosition(false, x, y + height);
		}
	}

	@Override
	public boolean isIndexSelected(int i) {
		return getSelected() == i;
	}

	/**
	 * Counting over all 10 slots works because slots past itemCount stay 0. Disabling the selected
	 * tab moves the selection forward to the next enabled one.
	 */
	public void disableItem(int i) {
		if (i >= 0 && i < itemCount) {
			enabledFlags[i] = 0;
			int count = 0;
			for (int idx = 0; idx < 10; idx++) {
				if (enabledFlags[idx] == 1)
					count++;
			}
			layoutItems(count);
			if (i == selected)
				moveSelection(false);
		}
	}

	/**
	 * Lays the bar out again with the new enabled count; the selection is left unchanged.
	 */
	public void enableItem(int i) {
		int count = 0;
		if (i >= 0 && i < itemCount) {
			enabledFlags[i] = 1;
			for (int idx = 0; idx < 10; idx++) {
				if (enabledFlags[idx] == 1)
					count++;
			}
			layoutItems(count);
		}
	}

	/**
	 * Uses CGame.getText rather than the enter-handler lookup in load, and does not re-measure
	 * minItemWidth.
	 */
	public void setItemText(int str_id, int idx) {
		if (idx >= 0 && idx < itemCount)
			labels[idx] = CGame.getText(str_id);
	}

}
