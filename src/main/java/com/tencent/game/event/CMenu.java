/*
 * A popup menu widget built from a packed short array holding up to 14 items, each kept only if
 * its condition holds when load runs, then stacked vertically and numbered. Conditions are judged
 * once during load against player state, game globals and the list or grid widget the menu was
 * opened from. bindWidgets then links each item to an event widget in the same form. Each update
 * handles up and down keys, number keys, confirm keys and touch, and sends the chosen item's event
 * either to the parent form's widget or from this menu, closing the form when the item's flags
 * ask. draw, handlePointer and getBoundsArray each work out the same layout on their own, so a
 * change to one must be made to all three.
 */
package com.tencent.game.event;

import java.util.Vector;

public class CMenu extends CWidget {
	/**
	 * Touch state for one handlePointer pass: NONE with no touch, DOWN while a touch exists but
	 * has hit no enabled item, UP once it lands on one; a pass ending in DOWN closes the form, so
	 * a tap outside the menu dismisses it.
	 */
	private static int STATE_NONE = 0, STATE_DOWN = 1, STATE_UP = 2;
	
	 private int[] itemIds;
	 private String[] itemTexts;
	 /**
	  * Widget ids read from the data, which bindWidgets looks up in the form to fill itemEvents;
	  * an item whose id does not resolve to a type-100 widget keeps a null event and cannot fire.
	  */
	 private int[] itemEventIds;
	 private CEvent[] itemEvents;
	 private boolean[] itemEnabled;
	 /**
	  * Per-item bits tested with hasBits: 2, or else 32, picks the hook called before sending; 4
	  * closes the form after sending; 8 makes the item side-anchored, so the resolve methods
	  * return side 1 or 2 instead of 0.
	  */
	 private int[] itemFlags;

	 private CFont font;
	 private int itemHeight;
	 /**
	  * Set to 14 in load; disabled slots stay in place in every array, so indexes here are slot
	  * numbers, not on-screen rows.
	  */
	 private int itemCount;

	 private int selectedIndex;
	 /**
	  * Top of the selected row on screen, written by draw each frame and by resolveAction for
	  * number keys; copied into args[2] of a side-menu event.
	  */
	 private int selectedY;

	 private int menuWidth;
	 /**
	  * Sum of itemHeight over enabled items only; zero means draw paints nothing, and centering
	  * uses it for the vertical offset.
	  */
	 private int totalHeight;
	 private boolean centered;

	 /**
	  * Slot indexes of the first nine enabled items in display order, with -1 for unused rows, so
	  * a number key's row maps straight to a slot.
	  */
	 private int[] enabledIndices;
	 /**
	  * Side preference read by resolveTouchAction, resolveAction and the close keys in update; set
	  * from outside through setMode.
	  */
	 private int mode = 0;

	 CMenu()
	{
	}

	CMenu(short[] data, CForm parentForm)
	{
		// The form has to be set before load, because checkCondition reads the form's parent cursor
		// and parent widget id to decide whether each item is enabled.
		setForm(parentForm);
		load(data);
	}

	 public void load(short[] data)
	{
		int pos = 0;
		int idx = 0;

		// Basic widget metadata
		type = data[pos++];
		id = data[pos++];

		// UI layout
		x = data[pos++];
		y = data[pos++];

		// Font config
		font = CGame.fonts[0];
		menuWidth = 80;
		totalHeight = 0;
		// Row height is the font ascent plus 6, for example 18 for an ascent of 12; draw insets
		// the highlight by 3 on each side of that.
		itemHeight = font.getAscent() + 6;
		centered = (data[pos++] > 0);

		// Item arrays
		itemCount = 14/* MAX_ITEMS */;
		itemIds = new int[itemCount];
		itemTexts = new String[itemCount];
		itemEventIds = new int[itemCount];
		itemEvents = new CEvent[itemCount];
		itemEnabled = new boolean[itemCount];
		itemFlags = new int[itemCount];
		enabledIndices = new int[9/* MAX_VISIBLE_ITEMS */];

		// Rows past the enabled count keep -1, which update treats as no item for that number key.
		CGame.fillArray(enabledIndices, -1);

		// Calculate width for alignment
		int digitWidth = font.charWidth('9') + font.charWidth('.');
		// Total: 14 menu items, each 4 shorts
		for (int i = 0; i < 14; i++)
		{
			// Slot i fills data[i*4+5] to data[i*4+8]: text id, condition id, event id and flags.
			// Slot 2, for example, reads data[13] to data[16], so the whole array needs 61 shorts.
			int slotIdx = i * 4 + 5;

			// A negative text id marks an empty slot; its text stays null and the item is forced
			// off below.
			if (data[slotIdx] >= 0)
				{
					itemIds[i] = data[slotIdx];
					itemTexts[i] = CGame.getText(data[slotIdx]);
				}
			else
				{
					itemTexts[i] = null;
				}

			pos = slotIdx + 1;

			short conditionId = data[pos++];
			// Conditions are judged here in slot order, so the menu reflects state at load time;
			// condition 63 also writes CGame.selectedSkillId, which conditions 49, 51 and 52 in
			// later slots read.
			itemEnabled[i] = checkCondition(conditionId);
			itemEventIds[i] = data[pos++];
			itemFlags[i] = data[pos++];

			if (itemTexts[i] == null)
				{
					itemEnabled[i] = false;
				}
			else
				{
					if (font != null)
						{
							font.prepareMetrics(itemTexts[i]);
							// Width is the widest label plus 30 plus the prefix width, never below
							// 80; a 50-pixel label with digitWidth 12 gives 92. Every named slot
							// counts toward width, even disabled ones, while only enabled ones add
							// height.
							if (font.getTextWidth() + 30 + digitWidth > menuWidth)
								{
									menuWidth = font.getTextWidth() + 30 + digitWidth;
								}
						}

					if (itemEnabled[i])
						{
							totalHeight += itemHeight;
						}
				}
		}

		// Copies enabled slot indexes in order until nine rows are filled or all slots are
		// scanned; idx counts slots and i counts rows.
		for (int i = 0; i < enabledIndices.length && idx < itemCount; idx++)
		{
			if (itemEnabled[idx])
				{
					enabledIndices[i] = idx;
					i++;
				}
		}
	}

	 public void handlePointer(int dt)
	{
		// All four coordinates at -1 means there is no pointer or touch input this frame.
		if (touchX == -1 && touchY == -1 && pointerX == -1 && pointerY == -1)
		{
			return;
		}

		int state = STATE_NONE;
		if (touchX != -1 && touchY != -1)
		{
			state = STATE_DOWN;
		}

		// Same origin as draw: the data position, or the screen centre found with >> 1, for
		// example (240 - 92) >> 1 = 74.
		int drawX = x;
		int drawY = y;
		if (centered)
			{
				drawX = (CGame.SCREEN_W - menuWidth) >> 1;
				drawY = (CGame.SCREEN_H - totalHeight) >> 1;
			}

		int offsetY = 0;

		// Walks enabled items in display order, stacking rows by itemHeight, so the hit rectangles
		// match what draw painted.
		for (int i = 0; i < itemCount; i++)
		{
			if (!itemEnabled[i])
				{
					continue;
				}

			// Hovering moves the selection first; within the same row the touch test then fires
			// only if that row is already selected.
			if (CGame.isPointInRect(pointerX, pointerY, drawX, drawY + offsetY, menuWidth, itemHeight))
				{
					selectedIndex = i;
				}

			if (CGame.isPointInRect(touchX, touchY, drawX, drawY + offsetY, menuWidth, itemHeight))
				{
					// Needs a bound event (see bindWidgets) and a form; without them the touch is
					// still absorbed as UP but nothing is sent.
					if (selectedIndex == i && itemEvents[selectedIndex] != null && form != null)
						{
							int actionMode = resolveTouchAction();

							if (hasBits(itemFlags[selectedIndex], 2))
							{
								CGame.beforeMenuAction();
							}
							else if (hasBits(itemFlags[selectedIndex], 32))
							{
								CGame.beforeAlternateMenuAction();
							}

							int parentCursor = form.getParentCursor();
							// As in update, a side-menu event gets its anchor edge, row top and
							// side written into args[1] to args[3] before sending.
							if ((actionMode == 1 || actionMode == 2) && itemEvents[selectedIndex].getCode() == CGame.EV_SIDE_MENU)
								{
									int[] args = itemEvents[selectedIndex].getArgs();

									if (actionMode == 2)
									{
										args[1] = x + getMenuWidth();
									}
									else if (actionMode == 1)
									{
										args[1] = x;
									}

									args[2] = selectedY;
									args[3] = actionMode;
									itemEvents[selectedIndex].setArgs(args);
								}

							if (parentCursor >= 0)
								{
									itemEvents[selectedIndex].send(parentCursor, form.getParentWidgetId());
								}
							else
								{
									itemEvents[selectedIndex].sendFrom(id);
								}

							if (hasBits(itemFlags[selectedIndex], 4))
							{
								CGame.closeForm(form.getCursor());
							}
						}

					state = STATE_UP;
				}

			offsetY += itemHeight;
		}

		// No enabled row received the touch, so the form closes.
		if (state == STATE_DOWN)
		{
			CGame.closeForm(form.getCursor());
		}
	}

	 /**
	  * Chooses a side for a touch without checking keys. With bit 8 clear the result is 0. With it
	  * set, the result is 1 when the menu plus 80 pixels would pass the right screen edge or mode
	  * is 1, otherwise 2 for mode 0 or 2. Example: x 150, width 92, screen 240 gives 150 + 92 + 80
	  * = 322 > 240, so 1. Any other mode leaves -1.
	  */
	 public int resolveTouchAction()
	{
		int actionMode = -1;

		if (hasBits(itemFlags[selectedIndex], 8))
		{
			if (x + getMenuWidth() + 80 > CGame.SCREEN_W || mode == 1)
			{
				actionMode = 1;
			}
			else if (mode == 2 || mode == 0)
			{
				actionMode = 2;
			}
		}
		else
		{
			actionMode = 0;
		}

		return actionMode;
	}

	 /**
	  * Keyboard form of resolveTouchAction with the same side rules, but a side is returned only
	  * when a matching key is pressed or itemIndex came from a number key; otherwise the result is
	  * -1 and update sends nothing.
	  */
	 public int resolveAction(int itemIndex, int keyRow)
	{
		int actionMode = -1;

		// A number key selects its item directly, and selectedY is computed from the row instead
		// of waiting for draw: drawY 60, itemHeight 18 and keyRow 2 give 96.
		if (itemIndex >= 0)
			{
				int drawY = y;

				if (centered)
					{
						drawY = (CGame.SCREEN_H - totalHeight) >> 1;
					}

				selectedIndex = itemIndex;
				selectedY = drawY + itemHeight * keyRow;
			}

		if (hasBits(itemFlags[selectedIndex], 8))
		{
			if (x + getMenuWidth() + 80 > CGame.SCREEN_W || mode == 1)
				{
					// Side 1 accepts keys 3, 5 and 18; side 2 below accepts 4, 5 and 18; plain
					// items accept 5 and 18.
					if (GLLib.isKeyPressed(3) || GLLib.isKeyPressed(5) || GLLib.isKeyPressed(18) || itemIndex >= 0)
					{
						actionMode = 1;
					}
				}
			else if (mode == 2 || mode == 0)
				{
					if (GLLib.isKeyPressed(4) || GLLib.isKeyPressed(5) || GLLib.isKeyPressed(18) || itemIndex >= 0)
					{
						actionMode = 2;
					}
				}
		}
		else 
			{
			if (GLLib.isKeyPressed(5) || GLLib.isKeyPressed(18) || itemIndex >= 0)
			{
				actionMode = 0;
			}
			}

		return actionMode;
	}
	
	 @Override
	 public void update(int dt)
	{
		int actionMode = -1;

		// Guards the array reads below; the field defaults to 0 after construction.
		if (selectedIndex < 0 || selectedIndex >= itemCount)
		{
			return;
		}

		int keyRow = CGame.getNumberKeyIndex();
		// enabledIndices turns the pressed row into a slot index, or -1 when no number key is
		// pressed or that row has no item.
		int itemIndex = (keyRow >= 0) ? enabledIndices[keyRow] : -1;
		boolean keyFired = false;

		// The selection can sit on a disabled slot, such as the initial 0, so it is moved forward
		// before use.
		if (!itemEnabled[selectedIndex])
			{
				selectedIndex = findNextEnabled(selectedIndex, 1);
			}

		// resolveAction takes the item index that the number key picks, and the key's row
		// position.
		actionMode = resolveAction(itemIndex, keyRow);

		// Up and down navigation wins: while either key is active no event fires this frame, even
		// if a confirm or number key was also pressed.
		if (isKeyActive(1))
		{
			selectedIndex = findNextEnabled(selectedIndex, -1);
		}
		else if (isKeyActive(2))
		{
			selectedIndex = findNextEnabled(selectedIndex, 1);
		}
		
		else if (actionMode != -1 && itemEvents[selectedIndex] != null && form != null)
			{
				if (hasBits(itemFlags[selectedIndex], 2))
				{
					CGame.beforeMenuAction();
				}
				else if (hasBits(itemFlags[selectedIndex], 32))
				{
					CGame.beforeAlternateMenuAction();
				}

				int parentCursor = form.getParentCursor();

				// For side-anchored items whose event opens a side menu, the args are rewritten before
				// sending. args[1] becomes the left edge for side 1 or the right edge for side 2,
				// args[2] the selected row's top, and args[3] the side.
				if ((actionMode == 1 || actionMode == 2) && itemEvents[selectedIndex].getCode() == CGame.EV_SIDE_MENU)
					{
						int[] args = itemEvents[selectedIndex].getArgs();

						if (actionMode == 2)
						{
							args[1] = x + getMenuWidth();
						}
						else if (actionMode == 1)
						{
							args[1] = x;
						}

						args[2] = selectedY;
						args[3] = actionMode;
						itemEvents[selectedIndex].setArgs(args);
					}

				// A non-negative parent cursor sends to that form with the parent widget id;
				// otherwise the event is sent from this menu's id.
				if (parentCursor >= 0)
					{
						itemEvents[selectedIndex].send(parentCursor, form.getParentWidgetId());
					}
				else
					{
						itemEvents[selectedIndex].sendFrom(id);
					}

				if (hasBits(itemFlags[selectedIndex], 4))
				{
					CGame.closeForm(form.getCursor());
				}

				// Marks the frame as handled so handlePointer skips its input and cannot fire a
				// second event.
				keyFired = true;
			}

		// Key 19 closes in any mode; key 3 closes only in mode 2 and key 4 only in mode 1.
		if (GLLib.isKeyPressed(19) || (isKeyActive(3) && mode == 2) || (isKeyActive(4) && mode == 1))
			{
				if (form != null)
				{
					CGame.closeForm(form.getCursor());
				}
			}

		if (!keyFired)
			handlePointer(dt);
	}

	 @Override
	 public void draw(Graphics g)
	{
		// With no enabled items the height is zero and there is nothing to draw.
		if (totalHeight <= 0)
		{
			return;
		}

		int drawX = x;
		int drawY = y;

		if (centered)
			{
				drawX = (CGame.SCREEN_W - menuWidth) >> 1;
				drawY = (CGame.SCREEN_H - totalHeight) >> 1;
			}

		drawTitleBar(g, drawX, drawY, menuWidth, totalHeight);

		// number is the 1-based position among enabled items, in the same order as enabledIndices;
		// rows past the ninth are numbered but have no enabledIndices entry.
		int number = 1;
		int offsetY = 0;
		for (int i = 0; i < itemCount; i++)
		{
			if (itemEnabled[i])
				{
					int colorIndex = 1;

					if (selectedIndex == i)
					{
						// Records the highlighted row's top for later side-menu placement.
						selectedY = drawY + offsetY;
						CGame.fillRect(g, drawX + 3, drawY + offsetY + 3, menuWidth - 6,
								itemHeight - 6, -4861953 );

						colorIndex = 2;
					}

					
					CGame.drawText(g, 
							font, 
							colorIndex, 
							number + "." + itemTexts[i], 
							drawX + 7, 
							drawY + offsetY + (itemHeight >> 1), 
							6, 
							false 		 );

					offsetY += itemHeight;
					number++;
				}
		}
	}

	 @Override
	 public void release()
	{
		// After this, update, draw and bindWidgets would read null arrays, so it is meant for a
		// finished menu.
		itemIds = null;
		itemTexts = null;
		itemEventIds = null;
		itemEvents = null;
		itemEnabled = null;
	}

		@Override
		public void bindWidgets() {
		// Must run after load, since it reads itemEnabled, and after the form's widgets exist;
		// disabled items are never bound.
		for (int i = 0; i < itemCount; i++) {
			if (itemEnabled[i]) {
				CWidget child = form.getWidgetById(itemEventIds[i]);
				// Only widgets of type 100 are taken as events; anything else leaves the slot
				// null.
				if (child != null && child.getType() == 100) {
					itemEvents[i] = (CEvent) child;
				}
			}
		}
	}
	
	 public int getMenuWidth()
	{
		return menuWidth;
	}

	 public int getTotalHeight()
	{
		return totalHeight;
	}

	/**
	 * -1 means unconditional. The fixed ids return directly. Any other id starts valid, may be
	 * vetoed by the root form's rules, and is then decided by the list or grid under the form's
	 * parent widget id.
	 */
	private boolean checkCondition(int conditionId)
		{
			boolean isValid = true;
		
			// Fixed ids are answered without looking at the form; unlisted ids fall to default and
			// go on to the form checks.
			switch (conditionId)
			{
				case -1:
				case 87:
				case 90:
				{
					return true;
				}
				
				case 88:
				{
					return false;
				}
				case 33:
				{
					return false;
				}
				case 100:
				{
					return false;
				}
				case 101:
				{
					return false;
				}
					
				case 43:
				{
					return Unit.player.state.canAct();
				}
	
				case 50:
				{
					return !CGame.isBlockedStatus(Unit.player.state.status);
				}

				case 53:
				{
					return Unit.player.state.tradeState > 0;
				}
				
				case 55:
				{
					return Unit.player.state.tradeState == 4 || Unit.player.state.tradeState == 3;
				}

				case 56:
				{
					return Unit.player.state.tradeState == 0;
				}
	
				case 54:
				{
					return CGame.isBlockedStatus(Unit.player.state.status);
				}
	
				case 58:
				{
					return !CGame.isBlockedStatus(Unit.player.state.status);
				}
	
				case 59:
				{
					return Unit.player.state.isMoving();
				}
	
				case 60:
				{
					return !Unit.player.state.isMoving();
				}
	
				case 61:
				{
					return !(CGame.isBlockedStatus(Unit.player.state.status) || CGame.partyState.isActive());
				}
	
				case 62:
				{
					return !CGame.isBlockedStatus(Unit.player.state.status) && CGame.partyState.isActive();
				}
	
				case 64:
				{
					return Character.currentTime <= Unit.player.state.cooldownEnd;
				}
	
				case 68:
				{
					return Unit.player.state.tradeState == 4;
				}
	
				case 75:
				{
					return CGame.getViewMode() == 1;
				}
	
				case 76:
				{
					return CGame.getViewMode() == 2;
				}
	
				case 82:
				{
					return !CGame.isInBattle();
				}
	
				case 83:
				{
					return CGame.isInBattle();
				}
	
				case 92:
				{
					return CGame.canTrade();
				}
	
				case 94:
				{
					return CGame.isTouchMode();
				}
	
				case 95:
				{
					return !CGame.isTouchMode();
				}
	
				case 96:
				{
					return CGame.canUseItem(CGame.selectedItem);
				}
	
				case 97:
				{
					return CGame.getTargetKind(CGame.currentTarget) == 0;
				}
	
				case 98:
				{
					return CGame.getTargetKind(CGame.currentTarget) == 1;
				}
	
				case 99:
				{
					return CGame.getTargetKind(CGame.currentTarget) == 2;
				}
	
				case 102:
				{
					return CGame.getPendingIndex() < 0;
				}
	
				case 103:
				{
					return CGame.getPendingIndex() >= 0;
				}
	
				default:
				{
				}
			}
	
			// Remaining conditions depend on the form and widget the menu was opened from
			if (form == null)
			{
				return isValid;
			}
	
			CForm rootForm = CGame.getForm(form.getParentCursor());
	
			if (rootForm == null)
			{
				return isValid;
			}
	
			// Per-form vetoes can only return false; an id with no matching rule breaks out and
			// goes on to the widget check.
			switch (rootForm.getFormId())
			{
				case 3:
				{
					if (conditionId == 14 && CGame.equipSlots[CGame.currentSlot] == null)
						{
							return false;
						}
					else if (conditionId == 15 && CGame.equipSlots[CGame.currentSlot] != null)
						{
							return false;
						}
					else if (conditionId == 37 && 
						(CGame.getSlotLevel(CGame.currentSlot) > 0 || CGame.equipSlots[CGame.currentSlot] == null))
						{
							return false;
						}
					break;
				}
	
				case 22:
				{
					// For form 22, the first entry of the parent list's selection is compared with
					// the player's protocol index; 38 needs a match and 39 a mismatch.
					CWidget padSkillWidget = rootForm.getWidgetById(form.getParentWidgetId());
					if (padSkillWidget != null && padSkillWidget.getType() == 2)
					{
						Vector selectedItems = ((CList) padSkillWidget).getSelectedItems();
						if (selectedItems != null && selectedItems.size() > 0)
						{
							int selectedProtocolIndex = ((Integer) selectedItems.elementAt(0)).intValue();
	
							if (conditionId == 38 && selectedProtocolIndex != Unit.player.state.protocolIndex)
								{
									return false;
								}
							else if (conditionId == 39 && selectedProtocolIndex == Unit.player.state.protocolIndex)
								{
									return false;
								}
						}
					}
					break;
				}
	
				case 27:
				{
					if (conditionId == 21 && CGame.learnTarget == null && (CGame.skillInfo == null || CGame.skillInfo[3] == 0))
					{
						return false;
					}
					else if (conditionId == 22 && (CGame.skillInfo == null || CGame.skillInfo[1] == 1))
					{
						return false;
					}
					else if (conditionId == 93 && (CGame.skillInfo == null || CGame.skillInfo[1] != 0))
					{
						return false;
					}
					break;
				}
	
				case 28:
				{
					CWidget petChildWidget = rootForm.getWidgetById(
						form.getParentWidgetId());
					if (petChildWidget != null && petChildWidget.getType() == 2)
					{
						// The selected row indexes petSkills directly; for widget 16, each check
						// first rules out missing or empty skill data.
						int petSelectedRow = ((CList) petChildWidget).getSelectedRow();
						if (petChildWidget.getId() == 16)
						{
							if (conditionId == 22 && (CGame.petSkills == null 
								|| CGame.petSkills.length == 0 || CGame.petSkills[petSelectedRow][1] == 1))
								{
									return false;
								}
							else if (conditionId == 23 && (CGame.petSkills == null 
								|| CGame.petSkills.length == 0))
								{
									return false;
								}
							else if (conditionId == 21 && (CGame.petSkills == null 
								|| CGame.petSkills.length == 0
								|| CGame.learnTarget == null && CGame.petSkills[petSelectedRow][3] == 0))
								{
									return false;
								}
							else if (conditionId == 85 && (CGame.petSkills == null 
								|| CGame.petSkills.length == 0
								|| CGame.petSkills[petSelectedRow][1] == 1 
								|| CGame.petSkills[petSelectedRow][1] == 4))
								{
									return false;
								}
						}
						else if (conditionId == 23 && (CGame.petItems == null 
							|| CGame.petItems.length == 0))
						{
							return false;
						}
					}
				}
			}
	
			// The widget that opened the menu decides the rest: type 2 goes to the list checks and
			// type 5 to the grid checks, while any other type, or no widget, leaves true.
			CWidget childWidget = CGame.findWidget(form.getParentCursor(), form.getParentWidgetId());
	
	
			if (childWidget != null)
			{
				switch (childWidget.getType())
				{
					case 2:
					{
						isValid = checkListCondition(rootForm, childWidget, conditionId);
						 break;
					}
					case 5:
					{
						isValid = checkGridCondition(rootForm, childWidget, conditionId);
						break;
					}
				}
			}
				
			return isValid;
		}

	// Steps through the items in the given direction, wrapping around, until an enabled one is found
	private int findNextEnabled(int start, int step)
	{
		// Starts one step past start and wraps at both ends, testing at most itemCount slots. With
		// 14 slots, start 13 and step 1 tests 0 next, and start 0 and step -1 tests 13. With none
		// enabled, start is returned unchanged.
		int idx = start + step;
		int tries = 0;

		do
		{
			if (idx < 0)
			{
				idx = itemCount - 1;
			}
			else if (idx >= itemCount)
			{
				idx = 0;
			}

			if (itemEnabled[idx])
			{
				return idx;
			}

			idx += step;
			tries++;
		}
		while (tries < itemCount);

		return start;
	}

	private final boolean checkGridCondition(CForm rootForm, CWidget childWidget, int conditionId)
	{
		boolean isValid = true;

		// Listed ids judge the container mode, the grid's selection limit or the item under the
		// grid cursor; other ids go to default, which checks by the cursor item's type and leaves
		// true when there is no cursor item or no rule.
		Page cursorItem = ((CGrid) childWidget).getCursorItem();

		CGrid grid = (CGrid) childWidget;
		switch (conditionId) 
		{
			case 12:
			{
				isValid = cursorItem != null && cursorItem.isGameItem() && !((GameItem) cursorItem).isReady();
				break;
			}

			case 16:
			{
				isValid = CGame.containerMode == 1 ;
				break;
			}

			case 17:
			{
				isValid = (CGame.containerMode == 2) ;
				break;
			}

			case 18:
			{
				isValid = CGame.containerMode == 0;
				break;
			}

			case 19:
			{
				isValid = (grid
						.getSelectionLimit() == 0)
						&& (CGame.containerMode == 0) ;
				break;
			}

			case 20:
			{
				isValid = (grid
						.getSelectionLimit() != 0)
						&& (CGame.containerMode == 0) ;
				break;
			}

			case 45:
			{
				isValid = false;
				break;
			}

			case 24:
			{
				isValid = (CGame.containerMode == 4) ;
				break;
			}

			case 25:
			{
				isValid = (cursorItem != null && cursorItem.isSkillEntry()) ;
				break;
			}

			case 26:
			{
				isValid = (cursorItem != null) && cursorItem.isFlag4() && (CGame.containerMode == 4 || CGame.containerMode == 0) ;
				break;
			}

			case 27:
			{
				isValid = (cursorItem != null) && cursorItem.isFlag8000() && (CGame.containerMode == 4 || CGame.containerMode == 0) ;
				break;
			}

			case 28:
			{
				isValid = (cursorItem != null) && cursorItem.isFlag20() && (CGame.containerMode == 4 || CGame.containerMode == 0) ;
				break;
			}

			case 29:
			{
				isValid = (cursorItem != null) && cursorItem.isFlag4000() && (CGame.containerMode == 4 || CGame.containerMode == 0) ;
				break;
			}

			case 30:
			{
				isValid = !((CGame.containerMode == 4) || (CGame.containerMode == 2)) ;
				break;
			}

			case 48:
			{
				isValid = grid.getCursorItem() != null;
				break;
			}

			case 57:
			{
				isValid =  ( cursorItem != null ) && ( cursorItem.isSkillEntry() )
						&& ((SkillEntry) cursorItem).hasFlag100() ;
				break;
			}

			case 70:
			{
				isValid = (CGame.cargoSlots != null)
						&& (rootForm.getExitHandler() != null);
				break;
			}

			case 81:
			{
				isValid = rootForm.getFormId() == 12  ;
				break;
			}

			
			case 84:
			{
				isValid = (cursorItem != null) && cursorItem.isFlag4() && (cursorItem.visible)
						&& (CGame.containerMode == 4 || CGame.containerMode == 0) ;
				break;
			}
			case 86:
			{
				isValid = CGame.containerMode == 5 ;
				break;
			}
			default:
				if (cursorItem == null) {
					break;
				}
				// Type 2 items are read as Skill, type 3 as GameItem and type 9 as SkillEntry; an
				// id not tested under its type stays true.
				switch (cursorItem.getType()) {
					case 2:
					{
						Skill skill = (Skill) cursorItem;
						if (conditionId == 6) {
							isValid = skill.isUsable()
									&& skill.isLearned() && (!Character.hasFlagMask(2));
						}
						else if (conditionId == 104)
						{
							isValid = skill.isUsable() && skill.isLearned()
									&& (!Character.hasFlagMask(2)) && skill.canConvert();
						}
						else if (conditionId == 7)
						{
							isValid = cursorItem.isFlag10();
						}
						else if (conditionId == 44)
						{
							isValid = cursorItem.isFlag1();
						}
						break;
					}

					case 3:
					{
						GameItem item = (GameItem) cursorItem;
						if (conditionId == 3)
						{
							isValid = item.isReady();
						}
						else if (conditionId == 4)
						{
							if (rootForm.getFormId() == 79)
								isValid = false;
							else
								isValid = !item.isReady();
						}
						else if (conditionId == 8)
						{
							isValid = item.isFlag10();
						}
						else if (conditionId == 9)
						{
							isValid = item.canPickUp();
						}
						else if (conditionId == 10)
						{
							isValid = item.isSellable();
						}
						else if (conditionId == 91)
						{
							isValid = item.isFlag2000();
						}
						else if (conditionId == 2)
						{
							// Holds for a loaded item, or for an inactive one in slot 10.
							isValid = item.isLoaded()
									|| (item.getSlot() == 10 && !item.isActive());
						}
						
						else if (conditionId == 74)
						{
							isValid = !item.isLoaded();
						}
						else if (conditionId == 89)
						{
							// Same as: not loaded and ready.
							isValid = !(item.isLoaded() || !item.isReady());
						}
						break;
					}

					case 9:
					{
						if (conditionId == 9) {
							isValid = false;
						}
						else if (conditionId == 10) {
							isValid = false;
						}
						else if (conditionId == 72) {
							isValid = (cursorItem != null)
									&& (((SkillEntry) cursorItem).getSlot() >= 0) ;
						}
						else if (conditionId == 91) {
							isValid = false;
						}
						
						break;
					}
				}
				break;
		}
		
		 
		return isValid;
	}
		
	private final boolean checkListCondition(CForm rootForm, CWidget childWidget, int conditionId)
	{
		boolean isValid = true;

		switch (conditionId)
		{
		case 0:
			// Connection conditions are false when there is no player or no player state.
			isValid =
			Unit.player == null || Unit.player.state == null ? false :
					CGame.isConnected() && CGame.isGameServerOn();
			break;

		case 1:
			isValid = Unit.player == null || Unit.player.state == null ? false :
					CGame.isConnected() && !CGame.isGameServerOn();
			break;

		case 31:
		{
			isValid = CGame.mapMode == 0;
			break;
		}

		case 32:
		{
			isValid = CGame.mapMode == 1;
			break;
		}

		case 34:
		{
			isValid = ((CList) childWidget).getSelectedText() != null;
			break;
		}

		case 35:
		{
			isValid = CGame.isConnected();
			break;
		}

		case 36:
		{
			isValid = CGame.getChannelCount() > 0;
			break;
		}

		case 40:
		{
			int row = ((CList) childWidget).getSelectedRow();
			// The row must lie inside padItems and point at a non-null entry; 41 and 42 also
			// require mapMode 1 and 0 respectively.
			isValid = !((row < 0 || row >= CGame.padItems.length) || CGame.padItems[row] == null);
			break;
		}
			
		case 41:
		{
			int row = ((CList) childWidget).getSelectedRow();
			isValid = !(CGame.mapMode != 1 || row < 0 || row >= CGame.padItems.length || CGame.padItems[row] == null);
			break;
		}

		case 42:
		{
			int row = ((CList) childWidget).getSelectedRow();
			isValid = !(CGame.mapMode != 0 || row < 0 || row >= CGame.padItems.length || CGame.padItems[row] == null);
			break;
		}

		case 49:
		{
			isValid = !Unit.player.state.hasSkillPad() ? false
					: (Unit.player.state.isOnFirstPad(CGame.selectedSkillId) || Unit.player.state
							.isOnSecondPad(CGame.selectedSkillId));
			break;
		}

		case 51:
		{
			isValid = !Unit.player.state.hasSkillPad() ? false
					: Unit.player.state.isOnFirstPad(CGame.selectedSkillId);
			break;
		}

		case 52:
		{
			isValid = !Unit.player.state.hasSkillPad() ? false
					: Unit.player.state.isOnSecondPad(CGame.selectedSkillId);
			break;
		}
			
		case 63: {
			Vector selectedItems = ((CList) childWidget).getSelectedItems();
			// No selected row, or one without its id: off, as with the rows that 40-42 check
			if (selectedItems == null || selectedItems.size() < 2)
			{
				isValid = false;
				break;
			}
			// As a side effect, writes the selected row's id into CGame.selectedSkillId before
			// deciding; the item is off when namesMatch reports that the row's name matches the
			// current selected item's name.
			CGame.selectedSkillId = ((Integer) selectedItems.elementAt(1)).intValue();
			String itemName = (String) selectedItems.elementAt(0);
			isValid = !CGame.namesMatch(itemName, CGame.selectedItem == null ? null : CGame.selectedItem.getName());
			break;
		}

		case 65:
		{
			Vector selectedItems = ((CList) childWidget).getSelectedItems();
			if (selectedItems != null && selectedItems.size() > 0)
			{
				String itemName = (String) selectedItems.elementAt(0);
				// Off when containsItemName returns true for the selected row's name.
				isValid = !CGame.containsItemName(itemName);
				break;
			}
			// Nothing selected: falls through to the touch check
		}

		case 66:
		{
			isValid = !((CList) childWidget).isEmpty();
			break;
		}

		case 67:
		{
			int row = ((CList) childWidget).getSelectedRow();
			// Needs mapMode 1 or 2 and a non-null padItems entry at the selected row.
			isValid = (CGame.mapMode == 1 || CGame.mapMode == 2) && row >= 0
					&& row < CGame.padItems.length && CGame.padItems[row] != null;
			break;
		}
		case 69:
		{
			int row = ((CList) childWidget).getSelectedRow();
			// 69 needs a non-null cargo slot at the row; 70 also needs it to be the player's cargo
			// slot, and 71 any other slot.
			isValid = CGame.cargoSlots != null && row >= 0 && row < CGame.cargoSlots.length && CGame.cargoSlots[row] != null;
			break;
		}

		case 70:
		{
			int row = ((CList) childWidget).getSelectedRow();
			isValid = CGame.cargoSlots != null && row >= 0 && row < CGame.cargoSlots.length && CGame.cargoSlots[row] != null && (row == Unit.player.cargoSlot);
			break;
		}
		case 71:
		{
			int row = ((CList) childWidget).getSelectedRow();
			isValid = CGame.cargoSlots != null && row >= 0 && row < CGame.cargoSlots.length && CGame.cargoSlots[row] != null && row != Unit.player.cargoSlot;
			break;
		}
			
		case 73:
		{
			// 73 needs a non-null shop item at the selected row; 77 and 80 split rows into those
			// below getShopCount and those at or beyond it.
			isValid = rootForm.getExitHandler() != null
					&& rootForm.getExitHandler().shopItems != null 
					&& ((CList) childWidget).getSelectedRow() >= 0
					&& ((CList) childWidget).getSelectedRow() < rootForm.getExitHandler().shopItems.length
					&& rootForm.getExitHandler().shopItems[((CList) childWidget)
							.getSelectedRow()] != null;
			break;
		}
			
		case 77:
		{
			isValid = rootForm.getExitHandler() != null
					&& rootForm.getExitHandler().shopItems != null 
					&& ((CList) childWidget)
							.getSelectedRow() < rootForm.getExitHandler().getShopCount();
			break;
		}
		case 80:
		{
			isValid = rootForm.getExitHandler() != null
					&& rootForm.getExitHandler().shopItems != null 
					&& ((CList) childWidget)
							.getSelectedRow() >= rootForm.getExitHandler().getShopCount();
			break;

		}
        
		}
		return isValid;
	}
	
	 public void select(int idx)
	{
		// Out-of-range or disabled indexes are ignored and the selection stays as it was.
		if (idx >= 0 && idx < itemCount && itemEnabled[idx])
			{
				selectedIndex = idx;
			}
	}

	 public int getSelectedIndex()
	{
		return selectedIndex;
	}

	 public int getItemCount()
	{
		return itemCount;
	}

	 @Override
	 public int[] getBoundsArray(int idx)
	{
		// Returns x, y, width and height of an enabled item, found by stacking enabled rows from
		// the origin draw uses; null for disabled or out-of-range indexes.
		if (idx < 0 || idx >= itemCount || !itemEnabled[idx])
		{
			return null;
		}

		int[] bounds = new int[4];

		int drawX = x;
		int drawY = y;

		if (centered)
			{
				drawX = (CGame.SCREEN_W - menuWidth) >> 1;
				drawY = (CGame.SCREEN_H - totalHeight) >> 1;
			}

		int offsetY = 0;
		for (int i = 0; i < itemCount; i++)
		{
			if (itemEnabled[i])
				{
					if (i == idx)
						{
							bounds[0] = drawX;
							bounds[1] = drawY + offsetY;
							bounds[2] = menuWidth;
							bounds[3] = itemHeight;
							return bounds;
						}

					offsetY += itemHeight;
				}
		}

		return null;
	}

	 /**
	  * Applies at the next resolve and close-key check: for side-anchored items, mode 1 forces
	  * side 1, 0 and 2 allow side 2 when it fits, and other values leave them unresolved.
	  */
	 public void setMode(int newMode)
	{
		mode = newMode;
	}
}
