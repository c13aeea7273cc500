/*
 * A grid widget that lays out an array of Page entities in 24 by 24 pixel cells, moves a cursor
 * over them by keys or touch, keeps a bounded multi-selection of indices, and shows a wrapped
 * tooltip for the entity under the cursor. init reads a short[] layout record, sizes rows and
 * columns, and calls loadItems, which uses gridKind to pick either a whole list or one equipment,
 * ability, mount or slot entry and passes it to setItemsRange. Each update refreshes the tip,
 * applies key moves and the confirm key, then handles touch. draw paints from firstVisible using a
 * scroll offset that clampScroll and scrollToCursor keep between bounds[3] - scrollMax and 0.
 * Hover, select and confirm widgets are stored as ids and turned into widgets by bindWidgets.
 */
package com.tencent.game.event;

public class CGrid extends CWidget {
	/**
	 * Shared by every grid and set by initSizes, so all cells are square and rowHeight can also
	 * serve as the column pitch.
	 */
	private static int cellWidth;
	private static int cellHeight;

	private Page[] items;
	/**
	 * Length of the selection array; loops over selection stop here, so a value of 0 or less makes
	 * selection lookups find nothing.
	 */
	private int selectionLimit;
	private int selection[]; // store indices of selected entities
	private int columnCount;
	private int rowCount;
	/**
	 * Inclusive index range into items that the grid shows; a single-slot grid has firstIndex ==
	 * lastIndex.
	 */
	private int firstIndex;
	private int lastIndex;
	/**
	 * Index at the start of the top row for key navigation and getBoundsArray; the scroll-based
	 * firstVisible is kept separately.
	 */
	private int topIndex;
	private int cursorIndex;
	private int drawFlags;
	private int cursorMode;
	/**
	 * Padding on each side of a cell: 10 for list grids with more than one entry, otherwise 0.
	 */
	private int inset;
	/**
	 * -1 is a list of entities; 0-8 and 16-24 are equipment slots, 9-15 ability slots and 25 a
	 * mount slot. loadItems tests kind 5 before the 0-8 range and uses slot items for it.
	 */
	private int gridKind;

	private int ownerKind;

	private int drawStyle;

	private CWidget hoverEvent;
	private CWidget selectEvent;

	private int confirmEventId;
	private CWidget confirmEvent;
	private int tipWidth;
	private int tipHeight;
	private int contentHeight;
	private int pressedFlag = 0;
	/**
	 * Content height in pixels, set only in paged mode; 0 keeps every scroll clamp at 0.
	 */
	private int scrollMax = 0;

	/**
	 * Widget ids that bindWidgets turns into hoverEvent and selectEvent.
	 */
	private int hoverId = -1;
	private int selectId = -1;

	private int lastCursor = -1;
	private String tipText = "";
	private String tipLines = "";
	private int tipX = 0;
	private int tipY = 0;
	/**
	 * Bit mask choosing the tooltip lines in buildTipText; bit 0x1 turns the tip off.
	 */
	private int infoMask = 1;
	private int infoMaskB = 1;

	/**
	 * ANDed with entity flags by isItemAllowed; bits 8 and 16 also choose the refusal messages in
	 * select. clearSelection restores all 24 low bits.
	 */
	private int filterMask = 0x00FFFFFF;

	/**
	 * Set to true in setItemsRange once the entries no longer fit in rowCount * columnCount cells.
	 */
	private boolean paged = false;

	static final int[] stateColors = { 0xFFFF0000, 0xFFFFFFFF, 0xFFFF0000 };
	static final int[] borderColors = { 0xFFE9DAAF, 0xFFFFFFFF, 0xFFFFFFFF,
			0xFF5500FF };
	/**
	 * Placeholder icon frame for each equipment kind, indexed by kind 0-8 or kind - 16; nine
	 * entries match both ranges.
	 */
	static final int[] equipmentSlotIcons = { 1, 3, 0, 9, 18, 13, 12, 4, 17 };
	/**
	 * Icon frame for ability kinds, indexed by kind - 9, covering kinds 9-15.
	 */
	static final int[] abilitySlotIcons = { 10, 7, 11, 8, 16, 34, 1 };
	static final int[] slotTextIds = { 779, 781, 780, 782, 783, 786, 789, 784, 785 };
	/**
	 * Frames since the cursor last moved; draw uses it to pulse the cursor frame.
	 */
	private int blinkCounter = 0;
	/**
	 * Item offsets of the first row shown and of the row just past the view, computed from scroll
	 * by computeVisibleRange.
	 */
	private int firstVisible = 0;
	private int lastVisible = 0;
	/**
	 * Added to the visible index of a touched cell to get the cursor index.
	 */
	private int baseIndex = 0;

	CGrid() {
	}

	/**
	 * setForm must come first because init reads the form's handlers and writes
	 * form.lastChangeTime.
	 */
	CGrid(short[] data, CForm form) {
		setForm(form);
		init(data);
	}

	public void init(short[] data) {
		// Runs with the previous selectionLimit and selection, emptying that selection and
		// resetting filterMask before the new layout is read.
		clearSelection();
		loadFields(data);
		cursorMode = data[13];
		firstIndex = 0;
		// data[14] holds an entry count, so lastIndex is inclusive: a count of 6 gives lastIndex
		// 5.
		lastIndex = data[14] - 1;
		topIndex = firstIndex;
		selectionLimit = data[15];
		gridKind = data[16];
		hoverId = data[17];
		selectId = data[18];
		confirmEventId = data[19];
		ownerKind = data[21];
		drawStyle = data[22];
		infoMask = data[20];
		infoMaskB = infoMask;

		initSizes();

		if ((lastIndex != firstIndex) && (gridKind <= -1)) {
			inset = 10;
		} else {
			inset = 0;
		}

		// Each cell takes its size plus the inset on both sides. Example: height 100, width 200,
		// inset 10 gives 100 / 44 = 2 rows and 200 / 44 = 4 columns; both are raised to at least
		// 1.
		rowCount = height / (cellHeight + (inset << 1));
		columnCount = width / (cellWidth + (inset << 1));
		rowCount = rowCount > 1 ? rowCount : 1;
		columnCount = columnCount > 1 ? columnCount : 1;

		// Forms 79 and 81 with an enter handler take entities from that handler; others take them
		// from CGame.getKeys(ownerKind).
		if ((form != null)
				&& (form.getEnterHandler() != null)
				&& ((form.getFormId() == 79) || (form.getFormId() == 81))) {
			// loadItems calls setItemsRange, which compares the item count with rowCount *
			// columnCount, so it must run after both are computed.
			loadItems(form.getEnterHandler());
		} else {
			loadItems(CGame.getKeys(ownerKind));
		}
		// Focus may leave the grid upward only from the first row and downward only from the last.
		setCanExitUp(isCursorInFirstRow());
		setCanExitDown(isCursorInLastRow());
		applyInfoMasks();
		if (inset != 0) {
			addFlag(SCROLLABLE);
		}

		// form must be non-null here. Restarting lastChangeTime delays the tooltip, since drawTip
		// waits 1000 ms after it.
		form.lastChangeTime = GLLib.currentTimeMillis();
	}

	/**
	 * A null event clears the id to 0, so a later bindWidgets also resolves nothing for it.
	 */
	public void setSelectEvent(CEvent event) {
		if (event == null) {
			selectId = 0;
			selectEvent = null;
		} else {
			selectId = event.getId();
			selectEvent = event;
		}
	}

	public void setHoverEvent(CEvent event) {
		if (event == null) {
			hoverId = 0;
			hoverEvent = null;
		} else {
			hoverId = event.getId();
			hoverEvent = event;
		}
	}

	/**
	 * The offset from firstIndex is rounded down to a multiple of columnCount. Example: 4 columns,
	 * offset 4 gives 4 / 4 * 4 = 4, so the cursor is in the first column.
	 */
	public boolean isCursorInFirstColumn() {
		int offset = cursorIndex - firstIndex;
		return (offset / columnCount) * columnCount == offset;
	}

	/**
	 * Also true at lastIndex, even when the last row is short. Example: 4 columns, offset 7 gives
	 * 7 - 1 * 4 = 3 == columnCount - 1.
	 */
	public boolean isCursorInLastColumn() {
		return (cursorIndex == lastIndex)
				|| (((cursorIndex - firstIndex)
						- ((cursorIndex - firstIndex) / columnCount)
						* columnCount == columnCount - 1));
	}

	/**
	 * True when moving up one row would pass firstIndex.
	 */
	public boolean isCursorInFirstRow() {
		return cursorIndex - columnCount < firstIndex;
	}

	// indicates if the cursor is on the last row of items
	public boolean isCursorInLastRow() {
		// Compares row numbers relative to firstIndex. Example: 3 columns, first 0, last 7: the
		// last row is 7 / 3 = 2, so cursor 6 (row 2) is in it.
		return (cursorIndex - firstIndex) / columnCount >= (lastIndex - firstIndex)
				/ columnCount;
	}

	static void initSizes() {
		cellWidth = 24;
		cellHeight = 24;
	}

	/**
	 * When a matching slot points past items or at a null entry, it is reset to -1 and false is
	 * returned, so stale selections are removed as they are read.
	 */
	public boolean isSelected(int index) {
		boolean result = false;
		for (int i = 0; i < selectionLimit; i++) {
			if (selection[i] == index) {
				if ((items == null) || (index < 0)
						|| ((index < items.length) && (items[index] != null))) {
					result = true;
				} else {
					selection[i] = -1;
				}
				break;
			}
		}
		return result;
	}

	public int getTopIndex() {
		return topIndex;
	}

	/**
	 * Checks run in order: index in range and non-null, usable, not rank 3 or above while filter
	 * bit 8 or 16 is set, then allowed by filterMask. Each refusal shows its own message.
	 */
	public void select(int index) {
		if ((index <= lastIndex) && (index >= firstIndex)
				&& (items[index] != null)) {
			Page entity = items[index];
			if (entity.isUsable()) {
				if ((entity.isGameItem())
						&& (((GameItem) entity).getRank() >= 3)
						&& (((this.filterMask & 16) != 0) || ((this.filterMask & 8) != 0))) {
					CGame.showMessage(3, CGame.getText(1419));
					return;
				}
				if (isItemAllowed(index)) {
					// With no selection slots the call only moves the cursor.
					if (selectionLimit < 0) {
						cursorIndex = index;
					}
					// Toggle: an index that is already selected is removed and nothing else
					// changes.
					for (int i = 0; i < selectionLimit; i++) {
						if (selection[i] == index) {
							selection[i] = -1;
							return;
						}
					}

					// Takes the first free slot; when every slot is full the call does nothing.
					for (int i = 0; i < selectionLimit; i++) {
						if (selection[i] == -1) {
							selection[i] = index;
							return;
						}
					}
				} else if ((this.filterMask & 16) != 0) {
					CGame.showMessage(3, CGame.getText(1049));
				} else if ((this.filterMask & 8) != 0) {
					CGame.showMessage(3, CGame.getText(1050));
				} else {
					CGame.showMessage(3, CGame.getText(1996));
				}
			} else {
				CGame.showMessage(3, CGame.getText(1421));
			}
		}
	}

	/**
	 * Picks the entities for gridKind. Every slot kind goes through setItemsRange(array, index, 1,
	 * 1, 1), which shows only that index and keeps one selection slot.
	 */
	public void loadItems(Character owner) {
		// A list grid keeps its current items and only rebuilds its range and selection.
		if (gridKind == -1) {
			setItems(items, selectionLimit);
			return;
		}
		if (gridKind == 5) {
			// On form 12 with no exit handler while Unit.cargoSlot is set, the default keys become
			// the exit handler before slot items are loaded from it.
			if ((form.getExitHandler() == null)
					&& (Unit.cargoSlot != -1)
					&& (form.getFormId() == 12)) {
				form.setExitHandler(CGame.getDefaultKeys());
			}
			CGame.loadSlotItems(form.getExitHandler());
			setItemsRange(CGame.slotItems, 0, 1, 1, 1);
		} else if ((gridKind >= 0) && (gridKind <= 8)) {
			int index = gridKind;
			if ((owner.equipment != null) && (index >= 0) && (index < owner.equipment.length)) {
				setItemsRange(owner.equipment, index, 1, 1, 1);
			}
		} else if ((gridKind >= 9) && (gridKind <= 15)) {
			int index = gridKind - 9;
			if ((owner.abilities != null) && (index >= 0) && (index < owner.abilities.length)) {
				setItemsRange(owner.abilities, index, 1, 1, 1);
			}
		} else if ((gridKind >= 16) && (gridKind <= 24)) {
			// Kinds 16-24 show the exit handler's equipment when there is one, otherwise the given
			// owner's.
			if (form.getExitHandler() != null) {
				owner = form.getExitHandler();
			}
			int index = gridKind - 16;
			if ((owner.equipment != null) && (index >= 0) && (index < owner.equipment.length)) {
				setItemsRange(owner.equipment, index, 1, 1, 1);
			}
		} else if (gridKind == 25) {
			if (form.getExitHandler() != null) {
				owner = form.getExitHandler();
			}
			// Always index 0, since only kind 25 reaches here.
			int index = gridKind - 25;
			if ((owner.mounts != null) && (index >= 0) && (index < owner.mounts.length)) {
				setItemsRange(owner.mounts, index, 1, 1, 1);
			}
		}
	}

	/**
	 * A fixedCount of -1 lets the range run to the end of the array.
	 */
	public void setItems(Page[] entities, int limit) {
		if (entities == null) {
			selection = null;
		} else {
			setItemsRange(entities, 0, entities.length, limit, -1);
		}
	}

	/**
	 * Sets the shown range and a new empty selection, then switches to paged mode when the entries
	 * overflow the cells.
	 */
	public void setItemsRange(Page[] entities, int first, int count,
			int limit, int fixedCount) {
		if (entities == null) {
			selection = null;
		} else {
			items = entities;
			firstIndex = first;
			lastIndex = first + count - 1;
			// Example: first 3, count 1 and cursor 0 moves the cursor to 3; the next test then
			// sees 3 > 0 and sets it to 3 again, so single slots always end with the cursor on
			// first.
			if (cursorIndex < first) {
				cursorIndex = first;
			}
			if (cursorIndex > count - 1) {
				cursorIndex = first;
			}
			baseIndex = first;
			topIndex = firstIndex;
			// Without a fixed count, lastIndex reaches at least the last array index; with one,
			// exactly fixedCount entries start at topIndex.
			if (fixedCount < 1) {
				lastIndex = lastIndex > (entities.length - 1) ? lastIndex
						: (entities.length - 1);
			} else {
				lastIndex = topIndex + fixedCount - 1;
			}
			selectionLimit = limit;
			if (limit <= 0) {
				selection = null;
			} else {
				selection = new int[selectionLimit];
				CGame.fillRange(selection, 0, -1, selectionLimit);
			}
			// Paged mode keeps 20 pixels for the scroll bar and rounds rows up. Example: 10
			// entries, width 200, inset 10 gives 180 / 44 = 4 columns and (1 + 2) * 44 = 132
			// pixels of content.
			if (lastIndex - firstIndex + 1 > rowCount * columnCount) {
				paged = true;
				columnCount = ((width - 20) / (cellWidth + (inset << 1)));
				columnCount = columnCount > 1 ? columnCount : 1;
				contentHeight = (((lastIndex - firstIndex + 1) % columnCount > 0 ? 1
						: 0) + ((lastIndex - firstIndex + 1) / columnCount))
						* (cellHeight + (inset << 1));
			}
			setCanExitUp(isCursorInFirstRow());
			setCanExitDown(isCursorInLastRow());
			// Two extra rows let draw fill rows that are only partly scrolled into view. scrollMax
			// counts rows from index 0: lastIndex 9 with 4 columns gives (2 + 1) * 44 = 132.
			if (paged) {
				rowCount += 2;
				scrollMax = (cellHeight + (inset << 1))
						* (((lastIndex + 1) / columnCount) + (((lastIndex + 1)
								% columnCount != 0 ? 1 : 0)));
			}
		}
	}

	/**
	 * Returns false and changes nothing when there are fewer than two items. A negative limit
	 * keeps the larger of the old limit and lastIndex + 1: old 2 and lastIndex 9 give 10 slots.
	 */
	public boolean resetSelection(int limit) {
		boolean flag;
		if ((items == null) || (items.length <= 1)) {
			flag = false;
		} else {
			if (limit < 0) {
				this.selectionLimit = this.selectionLimit > this.lastIndex + 1 ? this.selectionLimit
						: this.lastIndex + 1;
			} else {
				this.selectionLimit = limit;
			}

			if (limit == 0) {
				this.selection = null;
				flag = true;
			} else {
				this.selection = new int[this.selectionLimit];
				CGame.fillRange(this.selection, 0, -1, this.selectionLimit);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Paints a list entity in layers: base sprite, optional health bar, cooldown mark, state
	 * marker and bound marker, each over the last.
	 */
	private void drawEntity(Graphics g, Page entity, int x, int y,
			boolean forceOverlay) {
		if (entity != null) {
			// Bit 1 of drawStyle selects the plain sprite painter.
			if ((drawStyle & 1) != 0) {
				entity.drawSprite(g, x, y);
			} else {
				entity.draw(g, x, y);
			}
			// The disabled overlay (a cooldown left) is drawn when the entity's category mask lacks
			// any bit of drawFlags.
			if (forceOverlay || ((drawFlags & entity.getFlags()) != drawFlags)) {
				entity.drawHealthBar(g, x, y);
			}
			if ((entity.isGameItem()) && (((GameItem) entity).isCooldown())) {
				CGame.drawMarkedOverlay(g, x, y, cellWidth, cellHeight);
			}
			// The state marker appears only when priority is not 100 and state is -1.
			if ((entity.priority != 100) && (entity.state == -1)) {
				CGame.drawSprite(g, 0, 64, x, y);
			}
			if (entity.bound) {
				CGame.drawSprite(g, 4, 12, x, y);
			}
		}
	}

	/**
	 * Paints a slot cell: an empty slot gets its kind's placeholder, a filled one its entity.
	 */
	private void drawSlot(Graphics g, Page entity, int x, int y,
			boolean forceOverlay) {
		if (entity == null) {
			// An empty slot shows the placeholder icon for its kind. equipmentSlotIcons covers kinds
			// 0-8 and 16-24, and abilitySlotIcons covers kinds 9-15.
			if ((gridKind >= 0) && (gridKind <= 8)) {
				int index = gridKind;
				CGame.drawSpriteFrame(g, 3, equipmentSlotIcons[index], x, y, 0);
			} else if ((gridKind >= 9) && (gridKind <= 15)) {
				int index = gridKind - 9;
				CGame.drawSpriteFrame(g, 3, abilitySlotIcons[index], x, y, 0);
			} else if ((gridKind >= 16) && (gridKind <= 24)) {
				int index = gridKind - 16;
				CGame.drawSpriteFrame(g, 3, equipmentSlotIcons[index], x, y, 0);
			} else if (gridKind == 25) {
				CGame.drawSpriteFrame(g, 3, 10, x, y, 0);
			}
			// The frame sprite goes over every empty slot, whatever its kind.
			CGame.drawSprite(g, 1, 1, x, y);
		} else {
			entity.draw(g, x, y);
			// A red tint marks an item with count 0 (not in kind 5) or an unset skill entry.
			if (((entity.isGameItem()) && (((GameItem) entity).count == 0) && (gridKind != 5))
					|| ((entity.isSkillEntry()) && (((SkillEntry) entity).isUnset()))) {
				CGame.drawSpriteTinted(g, 1, 1, x, y, 0x7FFF0000);
			}
		}
	}

	/**
	 * On form 12, clears the cooldown mark of every item in range and resets CGame.itemsMarked.
	 * Dropping items and selection afterwards makes getCursorItem return null and update and draw
	 * skip their item work.
	 */
	@Override
	public void release() {
		if ((form != null) && (form.getFormId() == 12) && (items != null)) {
			for (int i = firstIndex; i <= lastIndex; i++) {
				if ((items[i] != null) && (items[i].isGameItem())) {
					((GameItem) items[i]).clearCooldown();
				}
			}
			CGame.itemsMarked = false;
		}
		this.items = null;
		this.selection = null;
	}

	/**
	 * Call once the form holds its widgets, since the ids kept by init and the setters become
	 * widgets only here.
	 */
	@Override
	public void bindWidgets() {
		if (form != null) {
			// Resolves the stored widget ids into widgets. The confirm widget is sent the form's
			// current cursor and this grid's id.
			selectEvent = form.getWidgetById(selectId);
			confirmEvent = form.getWidgetById(confirmEventId);
			hoverEvent = form.getWidgetById(hoverId);
			if (confirmEvent != null) {
				((CEvent) confirmEvent).send(form.getCursor(), getId());
			}
		}
	}

	public int getSelectionLimit() {
		return selectionLimit;
	}

	/**
	 * Returns the live array, so changes by the caller change this grid's selection.
	 */
	public int[] getSelection() {
		return selection;
	}

	/**
	 * Maps each selected index to its entity key, keeping the slot order; empty slots give -1.
	 */
	public int[] getSelectionIds() {
		int[] indices;
		if (selection == null) {
			indices = null;
		} else {
			indices = new int[selection.length];
			CGame.fillArray(indices, -1);
			for (int i = 0; i < selection.length; i++) {
				if (selection[i] >= 0) {
					indices[i] = items[selection[i]].getKey();
				}
			}
		}
		return indices;
	}

	public int getCursorIndex() {
		return cursorIndex;
	}

	public Page getCursorItem() {
		return items == null ? null : items[cursorIndex];
	}

	/**
	 * Hit-tests the touch against cells using the scroll offset, moves the cursor to the hit cell,
	 * then fires hover, select or a selection toggle.
	 */
	public void handleTouch(int dt) {
		if (items != null) {
			updateScroll(dt);
			int rowHeight = cellHeight + (inset << 1);
			int columnWidth = cellWidth + (inset << 1);
			computeVisibleRange();
			if ((touchX != -1) && (touchY != -1)) {
				// cursor before the touch moved it, -1 when no cell was hit
				int originalCursor = -1;
				if ((!isSingleSlot()) && (containsPoint(touchX, touchY))) {
					// Example: scroll -50, rowHeight 44: 50 % 44 = 6, so the first drawn row
					// starts 6 pixels above y, holding item firstVisible.
					int firstRowY = y - (-scroll % rowHeight);
					int itemIndex = firstVisible;
					for (int row = 0; row < rowCount; row++) {
						int rowY = firstRowY + (rowHeight) * row;
						for (int col = 0; (col < columnCount)
								&& (itemIndex <= lastIndex); col++, itemIndex++) {
							int cellX = x + (rowHeight) * col + inset;
							int cellY = rowY + inset;
							// No hits while dragging; each cell accepts touches up to 10 pixels
							// outside it.
							if ((dragState != 0)
									|| (!CGame.isPointInRect(touchX, touchY, cellX - 10, cellY - 10,
											cellWidth + 20, cellHeight + 20))) {
								continue;
							}
							originalCursor = cursorIndex;
							cursorIndex = baseIndex + itemIndex;
							clampScroll();
							computeVisibleRange();
							// Setting row to rowCount ends the outer loop after the first hit.
							row = rowCount;
							break;
						}
					}
				}
				// Acts only when the grid has focus and a cell was hit, or it is a single slot. A
				// tap that moves the cursor fires hover; a tap on the current cell toggles
				// selection when more than one slot exists, otherwise fires select.
				if ((form.getFocusId() == getId())
						&& ((originalCursor != -1) || (isSingleSlot()))) {
					if ((lastIndex == firstIndex) || (gridKind > -1)) {
						if ((containsPoint(touchX, touchY))) {
							notifyEvent(selectEvent);
						}
					} else if (cursorIndex != originalCursor) {
						form.lastChangeTime = GLLib.currentTimeMillis();
						notifyEvent(hoverEvent);
					} else if (selectionLimit > 1) {
						select(cursorIndex);
					} else {
						notifyEvent(selectEvent);
					}
				}
			}
		}
	}

	void updateScroll(int dt) {
		handleScroll(bounds, scrollMax);
	}

	/**
	 * The frame is drawn only for list grids, and a grid without items draws one empty cell.
	 */
	@Override
	public void draw(Graphics g) {
		CGame.resetClip(g);

		if (gridKind == -1) {
			drawFrame(g, x - 3, y - 3, width + 6, height + 6, frameColors);
		}

		if (items == null) {
			drawGradientBox(g, x, y, cellWidth, cellHeight, cellColors);
			if (isFocusedInForm()) {
				form.drawFrame(g, 7, x - 4, y - 4, cellWidth + 8, cellHeight + 8);
			}
		} else {
			int itemIndex = firstVisible;
			// With one row, drawing starts from topIndex instead of the scroll-based firstVisible.
			if (rowCount == 1) {
				itemIndex = topIndex;
			}

			int rowHeight = cellHeight + (inset << 1);
			int columnWidth = cellWidth + (inset << 1);
			int firstRowY = y - (-scroll % rowHeight);

			// Only paged grids clip to their bounds, because partly scrolled rows spill outside;
			// the clip is reset at the end.
			if (paged) {
				g.setClip(x, y, width, height);
			}
			for (int row = 0; row < rowCount; row++) {
				int rowY = firstRowY + rowHeight * row;
				for (int col = 0; (col < columnCount) && (itemIndex <= lastIndex); col++, itemIndex++) {
					int cellX = x + (rowHeight) * col + inset;
					int cellY = rowY + inset;
					drawGradientBox(g, cellX, cellY, cellWidth, cellHeight,
							cellColors);
					Page entity = items[itemIndex];

					if (gridKind == -1) {
						drawEntity(g, entity, cellX, cellY, false);
					} else {
						drawSlot(g, entity, cellX, cellY, false);
					}
					if (isFocusedInForm()) {
						if (isSelected(itemIndex)) {
							form.drawFrame(g, 6, cellX - 4, cellY - 4, cellWidth + 8,
									cellHeight + 8);
						}
						if (cursorIndex == itemIndex) {
							// Records the cursor cell so drawTip can place the tooltip under it.
							tipX = cellX;
							tipY = cellY;
							// Values 0-5 of every 10 frames draw the normal frame, 6-9 a frame one
							// pixel larger on each side.
							if (blinkCounter % 10 <= 5) {
								form.drawFrame(g, 7, cellX - 4, cellY - 4,
										cellWidth + 8, cellHeight + 8);
							} else {
								form.drawFrame(g, 7, cellX - 4 - 1, cellY - 4 - 1,
										cellWidth + 8 + 2, cellHeight + 8 + 2);
							}
						}
						// In trade or store mode a cooldown item under the cursor gets an extra
						// marker.
						if ((cursorIndex == itemIndex)
								&& ((CGame.tradeMode) || (CGame.storeMode)) && (entity != null)
								&& (entity.isGameItem())
								&& (((GameItem) entity).isCooldown())) {
							CGame.sprites[5].paintFrame(g, 56, cellX + 6, cellY - 6, 0);
						}
					}
				}
			}
			drawScrollBar(g, bounds, scrollMax, scroll);
			CGame.resetClip(g);
		}
	}

	/**
	 * True when the cursor is before firstVisible or at or after lastVisible (one row further when
	 * the flag is set). Single slots never scroll.
	 */
	public boolean needsScroll(boolean rowBelowOutside) {
		boolean result = false;
		if (!isSingleSlot()) {
			// rowBelowOutside treats the row just below the view as still outside it.
			int rowBelow = rowBelowOutside ? columnCount : 0;
			if ((firstVisible > cursorIndex)
					|| (((rowBelow + lastVisible) <= cursorIndex))) {
				result = true;
			}
		}
		return result;
	}

	private boolean isSingleSlot() {
		return (lastIndex == firstIndex) || (gridKind > -1);
	}

	/**
	 * Example: cursor 9, 4 columns, rowHeight 44 gives row 2; top alignment sets scroll -88,
	 * bottom alignment with view height 100 sets 100 - 44 * 3 = -32. The result is then clamped to
	 * [bounds[3] - scrollMax, 0], or 0 when the content fits.
	 */
	public void scrollToCursor(boolean alignTop) {
		clampScroll();
		if (needsScroll(false)) {
			int rowHeight = cellHeight + (inset << 1);
			// alignTop aligns the cursor row with the top edge. Otherwise it is aligned with the
			// bottom edge.
			if (alignTop) {
				scroll = -(rowHeight * ((cursorIndex / columnCount)));
			} else {
				scroll = bounds[3] - (rowHeight)
						* ((cursorIndex / columnCount) + 1);
			}
			if (bounds[3] < scrollMax) {
				scroll = scroll > 0 ? 0 : scroll < (bounds[3] - scrollMax) ? (scroll = bounds[3]
						- scrollMax)
						: scroll;
			} else {
				scroll = 0;
			}
		}
	}

	/**
	 * When not dragging, pins the view to the top for the first row or the bottom for the last,
	 * then clamps as scrollToCursor does.
	 */
	private void clampScroll() {
		if ((isCursorInFirstRow()) && (dragState == 0)) {
			scroll = 0;
		} else if ((isCursorInLastRow()) && (dragState == 0)) {
			scroll = bounds[3] - scrollMax;
		}

		if (bounds[3] < scrollMax) {
			scroll = scroll > 0 ? 0 : scroll < (bounds[3] - scrollMax) ? (scroll = bounds[3]
					- scrollMax)
					: scroll;
		} else {
			scroll = 0;
		}
	}

	/**
	 * Example: scroll -50, view height 100, rowHeight 44, 4 columns gives firstVisible (50 / 44) *
	 * 4 = 4 and lastVisible (150 / 44) * 4 = 12.
	 */
	private void computeVisibleRange() {
		int rowHeight = cellHeight + (inset << 1);
		firstVisible = (-scroll / (rowHeight)) * columnCount;
		lastVisible = ((-scroll + bounds[3]) / (rowHeight)) * columnCount;
	}

	/**
	 * Order matters: the tip and exit flags use the cursor from the last frame, and touch runs
	 * after key moves, so a touch in the same frame wins.
	 */
	@Override
	public void update(int dt) {
		if (items != null) {
			updateTip();
			setCanExitUp(isCursorInFirstRow());
			setCanExitDown(isCursorInLastRow());
			moveCursor(dt);
			if (GLLib.isKeyPressed(5)) {
				if (selectionLimit > 1) {
					select(cursorIndex);
				} else {
					notifyEvent(selectEvent);
				}
			}
			handleTouch(dt);
		}
	}

	/**
	 * Key 1 moves up a row, 2 down, 4 right and 3 left. A move fires hover, resets the blink and
	 * restarts the tip delay.
	 */
	void moveCursor(int dt) {
		int previous = cursorIndex;
		boolean change = false;
		if (isKeyActive(1) && !isCursorInFirstRow()) {
			change = true;
			cursorIndex -= columnCount;
			if (cursorIndex < topIndex) {
				topIndex -= columnCount;
				if (topIndex < firstIndex) {
					topIndex = firstIndex;
				}
			}
			scrollToCursor(true);
		}
		if (isKeyActive(2)) {
			change = true;
			cursorIndex += columnCount;
			// Past the end, a grid of more than one row clamps to lastIndex; a single row undoes
			// the move.
			if (cursorIndex > lastIndex) {
				if (firstIndex + columnCount <= lastIndex) {
					cursorIndex = lastIndex;
				} else {
					cursorIndex -= columnCount;
				}
			}
			if ((cursorIndex - topIndex) / columnCount >= rowCount) {
				topIndex += columnCount;
			}
			scrollToCursor(false);
		}
		if (isKeyActive(4)) {
			change = true;
			// With cursorMode 0, right on the last column wraps to the row start: 4 columns and
			// cursor 7 give 7 / 4 * 4 = 4.
			if ((isCursorInLastColumn()) && (cursorMode == 0)) {
				cursorIndex = cursorIndex / columnCount * columnCount;
			} else if (cursorIndex < lastIndex) {
				cursorIndex++;
			}
		}
		if (isKeyActive(3)) {
			if ((isCursorInFirstColumn()) && (cursorMode == 0)) {
				change = true;
				// Left on the first column wraps to the row end, clamped to lastIndex: cursor 4
				// with 4 columns gives 7.
				cursorIndex += columnCount - 1;
				if (cursorIndex > lastIndex) {
					cursorIndex = lastIndex;
				}
			} else if (cursorIndex > firstIndex) {
				change = true;
				cursorIndex--;
			}
		}
		if (change) {
			form.lastChangeTime = GLLib.currentTimeMillis();
			blinkCounter = 0;
			notifyEvent(hoverEvent);
		} else {
			blinkCounter++;
		}
	}

	/**
	 * Builds the tooltip from infoMask bits: 0x2 name or description, then bound and untradable
	 * notes, 0x200 description, 0x100 amount, 0x4 value, 0x8 required level, 0x10 durability,
	 * 0x400 bonus and 0x40 slot value, each on its own line.
	 */
	private String buildTipText(int infoMask) {
		String tipText = "";
		if ((items == null) || ((infoMask & 0x1) != 0)) {
			return tipText;
		}
		Page entity = items[cursorIndex];
		if (entity != null) {
			int kind = entity.getType();
			if ((infoMask & 0x2) != 0) {
				if ((entity.isGameItem())
						&& (!((GameItem) entity).isFlag20000000())
						&& (((GameItem) entity).isLoaded() == false)
						&& (!CGame.tradeMode && !CGame.storeMode)) {
					// On form 12 with top bar item 1 selected, items are described against the
					// exit handler rather than the enter handler.
					if ((form.getFormId() == 12)
							&& (((CTopBar) form.getWidgetById(3)).getSelected() == 1)) {
						tipText = tipText
								+ (CGame.describeItem((GameItem) entity,
										form.getExitHandler()));
					} else {
						tipText = tipText
								+ (CGame.describeItem((GameItem) entity,
										form.getEnterHandler()));
					}
				} else if (entity.isSkillEntry()) {
					tipText = tipText + CGame.describeSkill((SkillEntry) entity);
				} else if (entity.isSkill()) {
					tipText = tipText + entity.getName();
					tipText = tipText + "\n" + ((Skill) entity).getAmount()
							+ CGame.getText(699);
				} else {
					tipText = tipText + entity.getName();
				}
			} else {
				tipText = "";
			}
			if (entity.bound) {
				tipText = tipText + "\n" + CGame.getText(1257);
			}
			if (entity.tradable == false) {
				tipText = tipText + "\n" + CGame.getText(2398);
			}
			if (((infoMask & 0x200) != 0) && (entity.getDescription() != null)) {
				tipText = tipText + (tipText.equals("") ? entity.getDescription() : ("\n" + entity.getDescription()));
			}
			if ((infoMask & 0x100) != 0) {
				tipText = tipText
						+ ("\n" + CGame.getText(1995)
								+ ": " + entity.amount
								+ CGame.getText(CGame.valueTypeTextIds[entity
										.getValueType()]));
			}
			if ((infoMask & 0x4) != 0) {
				tipText = tipText
						+ ("\n" + entity.getValue() + CGame.getUnitName(entity
								.getValueType()));
				// Value type 6 also lists its time limit.
				if (entity.getValueType() == 6) {
					tipText = tipText
							+ ("\n" + CGame.getText(987)
									+ CGame.formatTime(entity.timeLimit));
				}
			}
			if ((infoMask & 0x8) != 0) {
				switch (kind) {
				case 3:
					tipText = tipText
							+ ("\n" + CGame.getText(1993) + ": "
									+ ((GameItem) entity).getRequiredLevel()
									+ CGame.getUnitName(1));
					break;
				case 9:
					tipText = tipText
							+ ("\n" + CGame.getText(1992) + ": "
									+ ((SkillEntry) entity).getPowerValue()
									+ CGame.getUnitName(((SkillEntry) entity).getRangeValue()));
					break;
				case 2:
					tipText = tipText
							+ ("\n" + CGame.getText(1993) + ": "
									+ ((Skill) entity).getMinPlayerLevel()
									+ CGame.getUnitName(1));
					break;
				}
			}
			if ((infoMask & 0x10) != 0) {
				switch (kind) {
				case 3:
					GameItem item = (GameItem) entity;
					if (item.hasDurability()) {
						// Durability is shown divided by 10: value 455 and max 1000 give "45/100".
						tipText = tipText + ("\n" + (item.value / 10) + "/");
						tipText = tipText + (item.maxValue / 10);
					}
					break;
				default:
					break;
				}
			}
			if (((infoMask & 0x400) != 0) && (entity.bonus != 0)) {
				tipText = tipText + ("\n" + CGame.getText(1206) + entity.bonus);
			}
			if (((infoMask & 0x40) != 0) && (CGame.slotValues != null)
					&& (entity.slot >= 0) && (entity.slot < CGame.slotValues.length)) {
				// A slot value of -1 shows a fixed text instead of the number.
				if (CGame.slotValues[entity.slot] == -1) {
					tipText = tipText
							+ ("\n" + CGame.getText(2275)
									+ ": " + CGame.getText(2276));
				} else {
					tipText = tipText
							+ ("\n" + CGame.getText(2275)
									+ ": " + CGame.slotValues[entity.slot]);
				}
			}
		} else if (entity == null) {
			// An empty slot gets the name of its kind. slotTextIds covers kinds 0-8 and 16-24.
			if (gridKind == 14) {
				tipText = CGame.getText(1889);
			} else if ((gridKind >= 0) && (gridKind <= 8)) {
				tipText = CGame.getText(slotTextIds[gridKind]);
			} else if ((gridKind >= 9) && (gridKind <= 12)) {
				tipText = CGame.getText(787);
			} else if (gridKind == 25) {
				tipText = CGame.getText(1440);
			} else if (gridKind == 13) {
				tipText = CGame.getText(788);
			} else if (gridKind == 15) {
				tipText = CGame.getText(1973);
			} else if (gridKind == 27) {
				tipText = CGame.getText(789);
			} else if ((gridKind >= 16) && (gridKind <= 24)) {
				tipText = CGame.getText(slotTextIds[(gridKind - 16)]);
			}
		} else {
			tipText = this.tipText;
		}
		return tipText;
	}

	/**
	 * Shows the tip only 1000 ms after the last change and only when the cursor cell is in view.
	 */
	public void drawTip(Graphics g) {
		if ((GLLib.currentTimeMillis() - form.lastChangeTime >= 1000L)
				&& (!needsScroll(true))) {
			if ((tipText != null) && (!tipText.equals(""))) {
				int x = this.tipX;
				int y = this.tipY;
				int borderWidth = 8;
				y += cellHeight + borderWidth;
				// Shift binds after the subtraction, centring the tip under the 32-pixel framed
				// cell: tipWidth 100 gives (32 - 100) >> 1 = -34.
				x += (cellWidth + borderWidth - tipWidth >> 1);
				CGame.drawTooltip(g, tipLines, x, y, this.tipY, tipWidth, tipHeight);
			}
		}
	}

	/**
	 * Rebuilds the text every update while the grid has focus on the top form, and rewraps to 440
	 * pixels only when the text changes. Otherwise the blink and tip delay are reset so the tip
	 * waits again on return.
	 */
	private void updateTip() {
		if ((form == null)
				|| ((form.getFocusId() == getId()) && (form
						.isTopForm()))) {
			if (cursorIndex != lastCursor) {
				lastCursor = cursorIndex;
			}
			String text = buildTipText(infoMask);
			if ((tipText == null) || (!tipText.equals(text))) {
				tipText = text;
				tipLines = CGame.fonts[0].wrapText(tipText,
						440);
				CGame.fonts[0].prepareMetrics(tipLines);
				// Sizes come from static CFont fields, so they must be read right after
				// prepareMetrics.
				tipWidth = CFont.textWidth;
				tipHeight = CFont.textHeight;
			}
		} else {
			blinkCounter = 0;
			form.lastChangeTime = GLLib.currentTimeMillis();
			lastCursor = -1;
		}
	}

	/**
	 * Trade and store modes add bits 16 and 32, and bit 16 turns on the durability line.
	 */
	private void applyInfoMasks() {
		if ((CGame.tradeMode) || (CGame.storeMode)) {
			addInfoMask(16);
			addInfoMask(32);
		}
	}

	public void addInfoMask(int mask) {
		this.infoMask |= mask;
	}

	public void setInfoMask(int mask) {
		infoMask = mask;
	}

	/**
	 * Returns screen bounds for an index within the topIndex window of rowCount * columnCount
	 * cells, otherwise null. Example: topIndex 0, 4 columns, inset 10, index 5 gives column 1, row
	 * 1, so both offsets are 44 + 10 = 54.
	 */
	@Override
	public int[] getBoundsArray(int index) {
		int[] result = null;
		if ((index <= lastIndex)
				&& (index >= firstIndex)
				&& (index >= topIndex)
				&& (index <= topIndex + (rowCount * columnCount - 1))) {
			int rowHeight = cellHeight + (inset << 1);
			int columnWidth = cellWidth + (inset << 1);
			int offsetX = (columnWidth) * ((index - topIndex) % columnCount)
					+ inset;
			int offsetY = (rowHeight) * ((index - topIndex) / columnCount)
					+ inset;
			int cellX = offsetX + this.x;
			int cellY = offsetY + this.y;

			result = new int[] { cellX, cellY, cellWidth, cellHeight };
		}
		return result;
	}

	/**
	 * True when items is null or all entries are null.
	 */
	@Override
	public boolean isEmpty() {
		boolean result = false;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					return result;
				}
			}
		}
		return true;
	}

	@Override
	public boolean isIndexSelected(int index) {
		return isSelected(index);
	}

	/**
	 * Moves the cursor to the first entry in range with the given key and scrolls topIndex to it;
	 * the selection stays as it is.
	 */
	public boolean selectById(int matchId) {
		if (items != null) {
			for (int i = firstIndex; i <= lastIndex; ++i) {
				if (items[i] != null && items[i].getKey() == matchId) {
					cursorIndex = i;
					ensureVisible(i);
					return true;
				}
			}
		} else {
			return false;
		}

		return false;
	}

	/**
	 * Only moves forward: an index above topIndex leaves topIndex unchanged.
	 */
	private void ensureVisible(int index) {
		// Advances topIndex by whole rows until the index fits. Example: 3 columns, 2 rows, top 0
		// gives endIndex 6, and index 10 moves top by (10 - 6) / 3 + 1 = 2 rows, to 6.
		int endIndex = columnCount * rowCount + topIndex;
		if (index >= endIndex) {
			int rows = (index - endIndex) / columnCount + 1;
			topIndex += rows * columnCount;
		}
	}

	/**
	 * null when the cursor is outside the topIndex window.
	 */
	public int[] getCursorBounds() {
		return getBoundsArray(getCursorIndex());
	}

	public Page[] getItems() {
		return items;
	}

	/**
	 * Out-of-range indices are ignored and change nothing.
	 */
	public void setCursorIndex(int index) {
		if (index < firstIndex || index > lastIndex)
			return;
		cursorIndex = index;
		ensureVisible(index);
	}

	public void setFilterMask(int mask) {
		filterMask = mask;
	}

	/**
	 * Keeps the selection array but empties it, so it needs selection to exist whenever
	 * selectionLimit is positive.
	 */
	public void clearSelection() {
		this.filterMask = 0x00FFFFFF;
		for (int i = 0; i < this.selectionLimit; i++) {
			this.selection[i] = -1;
		}
	}

	/**
	 * Needs at least one flag in common with filterMask; indices past the array give false.
	 */
	public boolean isItemAllowed(int index) {
		return index < this.items.length && this.items[index] != null
				&& (this.filterMask & this.items[index].getFlags()) != 0;
	}

	public int getGridKind() {
		return this.gridKind;
	}

	/**
	 * drawEntity draws the health bar over any entity whose flags lack one of these bits.
	 */
	public void setDrawFlags(int flags) {
		this.drawFlags = flags;
	}
}
