/*
 * Implements a scrollable vertical list widget whose entries are CListColumn rows, each split into
 * up to five cells laid out from header widgets in the same form. configure reads colours, the
 * data source, paging and tip options and event ids from a short array. bindWidgets then builds
 * the cell layout, attaches shared predefined data and resolves the event ids into widgets, so it
 * must run after the form's widgets exist and before any setData call. setDataFull and addColumn
 * stack the entries by offsetY and keep contentHeight as their total, which update, handleTouch
 * and scrollToSelected use for key and touch selection and for scrolling. draw paints from the
 * same state and is steered by needRepaint, which most mutators set.
 */
package com.tencent.game.event;

import java.util.Vector;

/**
 * Vertical list of CListColumn entries. Each entry is stacked by getOffsetY() and is getHeight()
 * tall. At most one entry should be locked, and draw() highlights the locked one. selectedIndex is
 * kept pointing at that entry.
 */
public class CList extends CWidget
{

	/**
	 * Event widgets for the left and right keys and for the paging entries; each stays null until
	 * bindWidgets looks up its id in the form, and a null one is simply not fired.
	 */
	private CWidget	  rightEvent;
	private CWidget	  previousPageEvent;
	private CWidget	  nextPageEvent;

	/**
	 * Set by setDataFull; pageIndex decides which paging entries exist and whether getSelectedRow
	 * subtracts one.
	 */
	private int		  pageIndex;
	private int		  pageCount;
	/** 提示信息类型 0:物品;1:字符串 */
	private int		  tipType;

	/**
	 * Position in the selected entry's item vector that buildTipText reads; an index out of range
	 * turns tips off.
	 */
	private int		  tipItemIndex;

	/**
	 * Tip box size, measured in updateTip from the wrapped text and handed to drawTip.
	 */
	private int		  tipWidth;
	private int		  tipHeight;
	/** 绘制提示信息框使用的矩形区域数组(x,y,w,h) */
	private int[]	  clipRect;

	/** 普通文本颜色 */
	private int		  normalColor;

	/**
	 * Text colour of the locked entry while the list has focus in its form.
	 */
	private int		  selectedColor;

	/**
	 * Row cap. setDataFull overwrites it with its maxItems argument; a positive value limits the
	 * rows read, and addColumn treats reaching it as full.
	 */
	private int		  maxRows;

	/**
	 * When 1, setDataFull surrounds the data rows with previous-page and next-page entries.
	 */
	private int		  pagingRowsFlag	= 0;

	/**
	 * Number of header ids actually set, 0 to 5; it sizes cellData and the cells of each entry.
	 */
	private int		  columnCount;

	/**
	 * Header widget ids packed to the front by loadHeaderIds, with -1 in the unused slots.
	 */
	private short[]	  headerIds		= new short[5];

	/** 各列的宽度,x坐标,锚点,滚动步长,本地化标志 */
	private short[][] cellData;

	/**
	 * Fired when a data entry (not a paging entry) is confirmed by key 5 or by a touch.
	 */
	private CWidget	  itemEvent;

	/**
	 * Fired each time the selected index moves to a different entry.
	 */
	private CWidget	  changeEvent;

	/**
	 * Fired once from bindWidgets, and only when its widget type is 100.
	 */
	private CWidget	  confirmEvent;

	private CWidget	  leftEvent;

	/**
	 * Index into columns of the current entry; the methods that move it unlock the old entry and
	 * lock the new one.
	 */
	private int		  selectedIndex		= 0;

	/**
	 * Sum of the entry heights, equal to the offset just past the last entry; it feeds
	 * handleScroll and the scroll bar.
	 */
	private int		  contentHeight		= 0;

	/**
	 * Last tip built; updateTip compares against it so that identical text is not wrapped and
	 * measured again.
	 */
	private String	  tipText			= "";

	/**
	 * Tip text after wrapping at width 440, as passed to drawTipBox.
	 */
	private String	  tipLines			= "";

	/**
	 * Optional timers, one per entry; updateTimers uses them only when their count matches the
	 * entry count.
	 */
	private CTimer[]	timers;

	private int		  timerCell;

	/**
	 * 列表内容
	 */
	private Vector	  columns;

	/**
	 * 列表内容类型 8:自定义列表类型; 其余:预定义列表
	 */
	private int		  sourceType			= 8;

	/**
	 * 是否使用缓冲绘制
	 */
	private boolean	  bufferedDraw			= false;

	/**
	 * 强制重绘
	 */
	private boolean	  needRepaint			= false;

	private boolean	  selectionChanged		= false;

	/**
	 * Read from widget data 24; in buildCellData it hides the header frames and moves the list
	 * below its headers.
	 */
	private boolean	  compactMode			= false;

	/**
	 * Turns on the outer frame and the shading of even-indexed entries.
	 */
	private boolean	  drawStripes			= false;

	/**
	 * 右键事件编号
	 */
	private int		  rightEventId			= -1;

	/**
	 * 左键事件编号
	 */
	private int		  leftEventId			= -1;

	/**
	 * 上一页事件编号
	 */
	private int		  previousPageEventId			= -1;

	/**
	 * 下一页事件编号
	 */
	private int		  nextPageEventId		= -1;

	/**
	 * 选中项确认事件编号
	 */
	private int		  itemEventId			= -1;

	/**
	 * 切换事件关联的编号
	 */
	private int		  changeEventId			= -1;

	/**
	 * 确认事件关联的编号
	 */
	private int		  confirmEventId		= -1;

	/**
	 * true:循环, false:非循环
	 */
	private boolean	  wrapAround			= false;

	/**
	 * Selection for which the tip was last built; -1 forces updateTip to rebuild it.
	 */
	private int		  lastIndex			= -1;

	/**
	 * 是否显示提示信息
	 */
	private boolean	  showTip				= false;


	/**
	 * Leaves the fields at their initial values; configure and setForm must be called before use.
	 */
	CList()
	{
	}

	/**
	 * The form is set first because configure writes form.lastChangeTime when tips are on.
	 */
	CList(short[] widgetData, CForm formHandle)
	{
		setForm(formHandle);
		configure(widgetData);
	}

	/**
	 * Reads everything from fixed positions in the widget data array and then clears selection and
	 * scroll. Event ids are only stored here; bindWidgets turns them into widgets.
	 */
	public void configure(short[] widgetData)
	{
		loadFields(widgetData);
		// On the list itself, flag 8 is swapped for flag 4096.
		if (hasBits(flags, 8))
		{
			removeFlag(8);
			addFlag(4096);
		}

		normalColor = widgetData[13];
		selectedColor = widgetData[30];
		maxRows = widgetData[14];
		pagingRowsFlag = widgetData[29];
		loadHeaderIds(widgetData);
		sourceType = widgetData[22];
		bufferedDraw = (widgetData[23] > 0);
		compactMode = (widgetData[24] > 0);

		bufferedDraw = false;
		addFlag(SCROLLABLE);

		if (CGame.bufferGraphics == null)
			bufferedDraw = false;
		drawStripes = (widgetData[25] > 0);
		itemEventId = widgetData[26];
		changeEventId = widgetData[27];
		confirmEventId = widgetData[28];
		leftEventId = widgetData[32];
		rightEventId = widgetData[33];
		previousPageEventId = widgetData[20];
		nextPageEventId = widgetData[21];
		// A value of zero or less turns wrap-around on, so a positive value makes up and down stop
		// at the ends.
		wrapAround = (widgetData[31] <= 0);
		showTip = widgetData[34] > 0;
		tipType = widgetData[35];
		tipItemIndex = widgetData[36];
		// Restarting the timer delays the tip, because drawTip() waits 1000 ms after
		// lastChangeTime.
		if (showTip)
			form.lastChangeTime = GLLib.currentTimeMillis();
		resetSelectionAndScroll();

	}

	/**
	 * Moves back to the first entry at the top without touching any entry's lock state; lastIndex
	 * -1 makes updateTip rebuild the tip.
	 */
	public void resetSelectionAndScroll()
	{
		selectedIndex = 0;
		scroll = 0;
		contentHeight = 0;
		lastIndex = -1;
	}

	public int getItemCount()
	{
		return columns == null ? 0 : columns.size();
	}

	/**
	 * Per-frame input. The left and right keys and the arrow buttons are handled first, whether or
	 * not there are entries. Up, down, confirm, touch, tip and timer work run only when the list
	 * has entries.
	 */
	@Override
	public void update(int dt)
	{
		if (GLLib.isKeyPressed(3)) // 按左键
		{
			if (leftEvent != null)
				((CEvent) leftEvent).sendFrom(id);
		}
		else if (GLLib.isKeyPressed(4) && rightEvent != null) // 按右键
		{
			((CEvent) rightEvent).sendFrom(id);
		}

		checkArrowButtons();
		CListColumn column = null;
		if (columns != null && columns.size() > 0)
		{
			int colCount = columns.size();
			// A negative index is first repaired from the locked entry.
			if (selectedIndex < 0)
				ensureSelection();

			// Clamped copy, so an index past the end (for example after entries were removed)
			// reads the last entry.
			int newIndex = selectedIndex;
			if (newIndex >= colCount)
				newIndex = colCount - 1;
			column = (CListColumn) columns.elementAt(newIndex);

			// Any up or down press forces a repaint, even when the move is then refused.
			if (GLLib.isKeyPressed(1) || GLLib.isKeyPressed(2))
				needRepaint = true;

			// Moving up needs the current entry at its first line, and moving down at its last.
			// Otherwise the key is ignored this frame.
			if (GLLib.isKeyPressed(1) && (column == null || (column.isAtFirstLine()))) // 按上键
			{
				newIndex--;
				if (newIndex < 0)
				{
					if (wrapAround)
						newIndex = colCount - 1;
					else
						newIndex = 0;
				}
			}
			else
				// 按下键
				if (GLLib.isKeyPressed(2) && (column == null || column.isAtLastLine()))
				{
					newIndex++;
					if (newIndex >= colCount)
					{
						if (wrapAround)
							newIndex = 0;
						else
							newIndex = colCount - 1;
					}
				}

			// The old entry is unlocked before the new one is locked, so only one stays locked.
			// Restarting the tip timer makes the new tip wait its full delay.
			if (newIndex != selectedIndex)
			{
				if (showTip)
					form.lastChangeTime = GLLib.currentTimeMillis();

				if (column != null)
					column.unlock();
				column = (CListColumn) columns.elementAt(newIndex);
				if (column != null)
					column.lock();
				selectedIndex = newIndex;
				selectionChanged = true;

				if (changeEvent != null) // fire change event
					((CEvent) changeEvent).sendFrom(id);

			}

			// Runs every frame, but scroll only moves on a frame where up or down is pressed.
			scrollToSelected();
			if (column != null && GLLib.isKeyPressed(5))
			{ // 确认事件
				// Paging entries fire their own events in place of itemEvent.
				if (column.isPreviousPageRow())
				{
					if (previousPageEvent != null)
						((CEvent) previousPageEvent).sendFrom(id);
				}
				else if (column.isNextPageRow())
				{
					if (nextPageEvent != null)
						((CEvent) nextPageEvent).sendFrom(id);
				}
				else if (itemEvent != null)
				{
					((CEvent) itemEvent).sendFrom(id);
				}
			}


			// Touch runs after key navigation, so a touch on the same frame has the last word on
			// the selection.
			handleTouch(dt);
			updateTip();

			// Focus may leave the list upward only from the first entry and downward only from the
			// last.
			setCanExitUp(selectedIndex == 0);
			setCanExitDown(selectedIndex == colCount - 1);
			updateTimers();
		}
	}

	/**
	 * Scroll dragging is updated first, then the first entry whose row contains the touch point is
	 * selected. With a left soft key, a touch that changes the selection only selects it, and a
	 * second touch on the same entry fires it. Without one, a touch selects and fires in the same
	 * frame.
	 */
	public void handleTouch(int dt)
	{
		boolean fireAction = true;

		updateScroll(dt);

		int colCount = columns.size();
		CListColumn column = null;
		int rowX;
		int rowY;

		// containsPoint sits in the loop condition, so a touch outside the list tests no rows at
		// all.
		for (int i = 0; i < colCount && containsPoint(touchX, touchY); i++)
		{
			column = (CListColumn) columns.elementAt(i);
			if (column == null)
				continue;
			rowX = this.x;
			rowY = y + scroll + column.getOffsetY();
			// The hit width leaves 42 pixels (22 + 20) on the right. A list 300 wide therefore
			// gives a hit area 258 wide, and touches in the remaining strip miss every row.
			if (CGame.isPointInRect(touchX, touchY, rowX, rowY, width - 22 - 20, column.getHeight()))
			{
				int oldSelection = selectedIndex;
				selectedIndex = i;
				boolean hasChanged = false;

				if (oldSelection != selectedIndex)
				{
					if (showTip)
						form.lastChangeTime = GLLib.currentTimeMillis();

					// The old entry is looked up by oldSelection, which must still be a valid
					// index here.
					CListColumn oldColumn = (CListColumn) columns.elementAt(oldSelection);
					if (oldColumn != null)
						oldColumn.unlock();
					column.lock();
				}

				if (hasLeftSoftKey())
				{
					if (oldSelection != selectedIndex)
					{
						hasChanged = true;
						fireAction = false;
					}
				}
				else if (oldSelection != selectedIndex)
				{
					hasChanged = true;
				}

				if (fireAction)
				{
					if (column.isPreviousPageRow())
					{
						if (previousPageEvent != null)
							((CEvent) previousPageEvent).sendFrom(id);
					}
					else if (column.isNextPageRow())
					{
						if (nextPageEvent != null)
							((CEvent) nextPageEvent).sendFrom(id);
					}
					else if (itemEvent != null)
					{
						((CEvent) itemEvent).sendFrom(id);
					}
				}

				// The change event follows the action event, so listeners for the action still see
				// the new selection.
				if (hasChanged && changeEvent != null)
					((CEvent) changeEvent).sendFrom(id);
				break;
			}

		}


		navigateSelected(dt);
	}

	/**
	 * Gives the selected entry its own per-frame navigation, but only for a text-type entry; the
	 * list origin is passed shifted by scroll.
	 */
	void navigateSelected(int dt)
	{
		int colCount = columns.size();
		CListColumn column = null;
		if (selectedIndex >= 0 && selectedIndex < colCount)
		{
			column = (CListColumn) columns.elementAt(selectedIndex);
			if (column != null && column.isTextType())
			{
				column.navigate(this.x, y + scroll, dt, -1, -1, bounds, -1, 17);
			}
		}
	}

	/**
	 * The base widget handles dragging and limits, using the visible bounds and the total content
	 * height.
	 */
	void updateScroll(int dt)
	{
		handleScroll(bounds, contentHeight);
	}

	/**
	 * 处理向左和向右箭头按钮的触摸
	 */
	private void checkArrowButtons()
	{
		CCheckBox arrowCheckBox;
		if (rightEvent != null && leftEvent != null)
		{
			// The arrow widget is looked up by id 13 on each call. Its left half fires leftEvent
			// and its right half fires rightEvent: at x 100 and width 60, x 100 to 129 goes left
			// and x 130 to 159 goes right.
			arrowCheckBox = (CCheckBox) form.getWidgetById(13);
			if (arrowCheckBox != null)
			{
				if (CGame.isPointInRect(touchX, touchY, arrowCheckBox.getX(), arrowCheckBox.getY(),
						arrowCheckBox.getWidth() >> 1, arrowCheckBox.getHeight()))
				{
					((CEvent) leftEvent).sendFrom(id);
				}

				if (CGame.isPointInRect(touchX, touchY, arrowCheckBox.getX() + (arrowCheckBox.getWidth() >> 1),
						arrowCheckBox.getY(), arrowCheckBox.getWidth() >> 1, arrowCheckBox.getHeight()))
				{
					((CEvent) rightEvent).sendFrom(id);
				}
			}
		}
	}

	/**
	 * True when the form has a left soft key; handleTouch then needs a second touch before it
	 * fires.
	 */
	private boolean hasLeftSoftKey()
	{
		return form.getLeftSoftKey() != null;
	}

	/**
	 * col is the cell and row is the entry index; row must be in range, because elementAt is
	 * called unchecked.
	 */
	public void setColumnValue(int col, int row, int value)
	{
		CListColumn column = (CListColumn) columns.elementAt(row);
		if (column != null)
			column.setColor(col, value);
	}

	/**
	 * Calls clearColors on every non-null entry but does not set needRepaint.
	 */
	public void refreshColumns()
	{
		if (columns == null)
			return;

		for (int i = 0; i < columns.size(); i++)
		{
			CListColumn column = (CListColumn) columns.elementAt(i);
			if (column != null)
				column.clearColors();
		}
	}

	/**
	 * Without the buffer, needRepaint is forced on and everything is redrawn each frame. With the
	 * buffer, entries are drawn into it only when needRepaint is set, and the buffer image is then
	 * copied to the screen with a 2-pixel margin, after which needRepaint clears.
	 */
	@Override
	public void draw(Graphics graphics)
	{
		CListColumn column = null;
		Graphics drawTarget;


		if (bufferedDraw && CGame.bufferGraphics != null)
			drawTarget = CGame.bufferGraphics;
		else
		{
			drawTarget = graphics;
			needRepaint = true;
		}


		if (drawStripes && needRepaint)
		{
			drawFrame(drawTarget, this.x - 2, this.y - 2, width + 4, this.height + 4, sliderColors);
		}

		int columnCount;

		if (columns == null)
			return;

		columnCount = columns.size();
		// An empty list still copies the buffer so that the earlier frame and background show.
		if (columnCount <= 0)
		{
			// empty list
			if (bufferedDraw && CGame.bufferGraphics != null && CGame.bufferImage != null)
			{
				graphics.setClip(this.x - 2, this.y - 2, width + 4, this.height + 4);
				graphics.drawImage(CGame.bufferImage, 0, 0, 20);
				CGame.resetClip(graphics);
				needRepaint = false;
			}
			return;
		}

		if (needRepaint)
		{
			int textColor = normalColor;
			for (int i = 0; i < columnCount; i++)
			{
				column = (CListColumn) columns.elementAt(i);
				if (column == null)
					continue;
				drawTarget.setClip(this.x, y, width, this.height);

				// Even-indexed entries get the shaded band under their text.
				if (drawStripes && i % 2 == 0)
					drawStripe(drawTarget, this.x, y + scroll + column.getOffsetY(), width, column.getHeight());
				textColor = normalColor;

				// The locked entry is highlighted only while the list has focus in its form;
				// otherwise it draws like the others.
				if (column.isLocked() && isFocusedInForm())
				{
					textColor = selectedColor;
					drawTarget.setColor(0xFFB5CFFF);
					drawTarget.fillRect(this.x, this.y + scroll + column.getOffsetY(), width, column.getHeight());
					drawTarget.setColor(0xFF3F82FF);
					drawTarget.drawRectOutline(this.x, this.y + scroll + column.getOffsetY(), width - 2,
							column.getHeight() - 2);

				}

				column.paint(drawTarget, this.x, y + scroll, width, textColor, bounds);
			}

			drawScrollBar(drawTarget, bounds, contentHeight, scroll);
			CGame.resetClip(drawTarget);
		}


		if (bufferedDraw && CGame.bufferGraphics != null && CGame.bufferImage != null)
		{
			graphics.setClip(this.x - 2, this.y - 2, width + 4, this.height + 4);
			graphics.drawImage(CGame.bufferImage, 0, 0, 20);
			CGame.resetClip(graphics);
			needRepaint = false;
		}
	}

	/**
	 * Only custom lists (source 8) release and empty their entries, because other sources point at
	 * the shared vector in CGame.listData. In both cases the list then drops its reference.
	 */
	@Override
	public void release()
	{
		CListColumn column = null;

		if (sourceType == 8 && columns != null)
		{
			for (int i = 0; i < columns.size(); i++)
			{
				column = (CListColumn) columns.elementAt(i);
				if (column != null)
				{
					column.release();
				}
			}
			columns.removeAllElements();
		}

		columns = null;
	}

	/**
	 * Must run after all form widgets exist. For predefined sources, the cell 0 layout of the
	 * first list bound is cached in CGame fields. Shared entries whose cell 0 width differs are
	 * then re-laid to that cached layout and restacked.
	 */
	@Override
	public void bindWidgets()
	{
		buildCellData();
		if (sourceType != 8)
		{
			columns = CGame.listData[sourceType];
			if (!CGame.listCellInited)
			{
				CGame.listCellWidth = getCellWidth(0);
				CGame.listCellX = getCellX(0);
				CGame.listCellAnchor = getCellAnchor(0);
				CGame.listCellScrollStep = getCellScrollStep(0);
				CGame.listCellInited = true;
			}

			if (columns != null && columns.size() > 0)
			{
				CListColumn column = (CListColumn) columns.elementAt(0);
				if (column != null && column.getCellWidth(0) != CGame.listCellWidth)
				{
					reloadColumns(0, CGame.listCellWidth, CGame.listCellX, CGame.listCellAnchor, CGame.listCellScrollStep,
							false);
				}
				relayoutFrom(0);
			}
		}
		// Syncs selectedIndex with whichever entry is locked, or locks the first one.
		ensureSelection();

		if (form != null)
		{
			itemEvent = form.getWidgetById(itemEventId);
			changeEvent = form.getWidgetById(changeEventId);
			confirmEvent = form.getWidgetById(confirmEventId);
			leftEvent = form.getWidgetById(leftEventId);
			rightEvent = form.getWidgetById(rightEventId);
			previousPageEvent = form.getWidgetById(previousPageEventId);
			nextPageEvent = form.getWidgetById(nextPageEventId);


		}
		// A confirm event of type 100 fires at once, during binding.
		if (confirmEvent != null && confirmEvent.getType() == 100)
			((CEvent) confirmEvent).sendFrom(id);


		needRepaint = true;
	}

	/**
	 * Skips -1 values and packs the rest: values 5, -1, 7, -1, -1 give headerIds {5, 7, -1, -1,
	 * -1} and columnCount 2.
	 */
	private void loadHeaderIds(short[] widgetData)
	{
		CGame.fillArray(headerIds, (short) -1);
		columnCount = 0;

		for (int fieldOffset = 15; fieldOffset <= 19; fieldOffset++)
		{
			if (widgetData[fieldOffset] == -1)
				continue;

			headerIds[columnCount++] = widgetData[fieldOffset];
		}
	}

	/**
	 * Builds only once, while cellData is null and there are header columns; later calls keep the
	 * first layout. Each cell's x is the header's x relative to the list, and its width is cut so
	 * the cell ends 20 pixels before the list's right edge. With list width 300, header offset 250
	 * and header width 60, the width becomes 30. A missing header widget leaves that cell's row
	 * all zeros.
	 */
	private void buildCellData()
	{
		CStringItem item;
		if (cellData == null && columnCount > 0)
		{
			cellData = new short[columnCount][5]; // width, x, anchor, scroll step, localized

			int extraHeight = 0;
			for (int col = 0; col < columnCount; col++)
			{
				item = (CStringItem) form.getWidgetById(headerIds[col]);
				if (item == null)
					continue;

				cellData[col][1] = (short) (item.getX() - this.x);

				int cellWidth = item.getWidth();
				if (cellData[col][1] + cellWidth > width - 20)
					cellWidth = width - 20 - cellData[col][1];

				cellData[col][0] = (short) cellWidth;

				cellData[col][2] = (short) item.getAnchor();
				cellData[col][3] = (short) item.getScrollDir();
				cellData[col][4] = (short) (item.isLocalized() ? 1 : 0);

				// extraHeight comes from the last header whose bottom reaches below the list's
				// top, plus 5; the list then moves down and shrinks by that amount.
				if (compactMode)
				{
					int trailY = item.getY() + item.getHeight();
					if (trailY > y)
					{
						extraHeight = trailY - y + 5;
					}

					item.removeFlag(8);
					item.removeFlag(4);
					item.setBorderColors(new int[] { 0xFFF3DDB8 });
				}
				else
				{
					item.addFlag(8);
					item.addFlag(4);
				}
			}

			// 调整本类位置
			if (compactMode && extraHeight > 0)
			{
				this.y += extraHeight;
				this.height -= extraHeight;

				// Stores the moved position and size as the widget's bounds.
				saveBounds();
			}
		}
	}

	/**
	 * 绘制隔行背景色
	 */
	private void drawStripe(Graphics graphics, int stripeX, int stripeY, int stripeWidth, int stripeHeight)
	{
		graphics.setColor(0xFFF4DDA6);
		graphics.fillRect(stripeX, stripeY, stripeWidth, stripeHeight - 2);
	}

	/**
	 * 判定索引是否有效
	 * 
	 * @param row
	 *            索引
	 */
	private boolean isValidRow(int row)
	{
		// row here is a cell index into cellData, and each getter below returns -1 for an invalid
		// one.
		return (cellData != null && row >= 0 && row < cellData.length && cellData[row] != null);
	}

	/**
	 * 获取列表项长度
	 * 
	 * @param row
	 *            行
	 * @return 列宽
	 */
	private int getCellWidth(int row)
	{
		return isValidRow(row) ? cellData[row][0] : -1;
	}

	/**
	 * 获取列表项X坐标
	 * 
	 * @param row
	 *            索引
	 * @return x坐标
	 */
	private int getCellX(int row)
	{
		return isValidRow(row) ? cellData[row][1] : -1;
	}

	/**
	 * 获取列表项锚点
	 * 
	 * @param row
	 *            索引
	 * @return 锚点
	 */
	private int getCellAnchor(int row)
	{
		return isValidRow(row) ? cellData[row][2] : -1;
	}

	/**
	 * 获取列表项滚动步长
	 */
	private int getCellScrollStep(int row)
	{
		return isValidRow(row) ? cellData[row][3] : -1;
	}

	/**
	 * 获取本地化标志
	 * 
	 * @param row
	 *            行
	 * @return 0-非本地化, 1-本地化, -1-无效
	 */
	private int getCellFlag(int row)
	{
		return isValidRow(row) ? cellData[row][4] : -1;
	}


	/**
	 * 创建一行列表项
	 */
	private CListColumn createColumn(String[] textData, String[] descData, Vector itemsData)
	{
		CListColumn column = new CListColumn(columnCount);
		column.setForm(form);
		String text = null;
		String desc = null;
		if (column != null)
		{
			for (int k = 0; k < columnCount; k++)
			{
				column.setCell(k, getCellWidth(k), getCellX(k), getCellAnchor(k), getCellScrollStep(k), getCellFlag(k));

				if (sourceType == 8)
				{
					// Custom lists use wrap mode 0 and predefined lists use 1.
					column.setWrapMode(0);
				}
				else
				{
					column.setWrapMode(1);
				}

				text = (textData != null && k < textData.length) ? textData[k] : null;
				desc = (descData != null && k < descData.length) ? descData[k] : null;
				column.setCellText(k, text, desc);
			}


			if (column != null)
			{
				column.setItems(itemsData);
			}


		}
		return column;
	}

	/**
	 * A single page with no descriptions or items; maxRows becomes -1, so every text row is read.
	 */
	public boolean setData(String[][] textData)
	{
		return setDataWithDetails(textData, null, null, 0);
	}

	public boolean setDataWithDetails(String[][] textData, String[][] descData, Vector[] items, int pageIndex)
	{
		return setDataWithDetailsMode(textData, descData, items, pageIndex, 1);
	}

	public boolean setDataWithDetailsMode(String[][] textData, String[][] descData, Vector[] items, int pageIndex,
			int pageCount)
	{
		return setDataFull(textData, descData, items, pageIndex, pageCount, -1);
	}

	/**
	 * Replaces every entry: it releases the old ones, resets selection and stacks the paging and
	 * data entries by offsetY from 0, so contentHeight ends as their total height. It returns
	 * false and changes nothing when there are no header columns or no text. With maxItems 0 or
	 * -1, all rows of textData are read.
	 */
	public boolean setDataFull(String[][] textData, String[][] descData, Vector[] items, int pageIndex,
			int pageCount, int maxItems)
	{
		boolean result = false;
		CListColumn column = null;
		String[] itemTexts = null;
		String[] itemDescs = null;
		Vector itemGroups = null;
		if (columnCount > 0 && textData != null)
		{
			int nextOffsetY = 0;
			int rowCount = -1;

			// cellData must exist before createColumn reads it.
			buildCellData();
			release();
			resetSelectionAndScroll();

			this.pageIndex = pageIndex;
			this.pageCount = pageCount;
			this.maxRows = maxItems;
			rowCount = this.maxRows;
			if (rowCount <= 0)
				rowCount = textData.length;

			// A leading previous-page entry is added when earlier rows exist (pageIndex > 0).
			// selectedIndex starts at 1 so the first real row is selected, and getSelectedRow()
			// subtracts it back out.
			if (pagingRowsFlag == 1 && pageIndex > 0)
			{
				column = new CListColumn();
				column.setForm(form);
				column.setPreviousPageRow();
				column.setOffsetY(nextOffsetY);
				nextOffsetY += column.getHeight();

				if (columns == null)
					columns = new Vector();
				columns.addElement(column);
				selectedIndex = 1;
			}

			for (int j = 0; j < rowCount; j++)
			{
				itemTexts = textData[j];
				itemDescs = (descData != null && j < descData.length) ? descData[j] : null;
				itemGroups = (items != null && j < items.length) ? items[j] : null;
				column = createColumn(itemTexts, itemDescs, itemGroups);
				if (column != null)
				{
					column.setOffsetY(nextOffsetY);
					nextOffsetY += column.getHeight();
					if (columns == null)
						columns = new Vector();
					columns.addElement(column);
				}
			}

			// A trailing next-page entry is added while more pages follow. For example, with
			// pageCount 3 it appears for pageIndex 0 and 1 but not 2.
			if (pagingRowsFlag == 1 && pageIndex < pageCount - 1)
			{
				column = new CListColumn();
				column.setForm(form);
				column.setNextPageRow();
				if (columns == null)
					columns = new Vector();

				column.setOffsetY(nextOffsetY);
				nextOffsetY += column.getHeight();

				if (columns == null)
					columns = new Vector();
				columns.addElement(column);
			}

			contentHeight = nextOffsetY;
			if (columns != null && columns.size() > 0)
			{
				// Locks entry 0, or entry 1 when a previous-page entry leads.
				if (selectedIndex >= 0 && selectedIndex < columns.size())
				{
					column = (CListColumn) columns.elementAt(selectedIndex);
					column.lock();
				}
			}
			needRepaint = true;
			result = true;
		}

		return result;
	}

	/**
	 * Adds one entry at the front (direction 0) or the end (direction 1); a non-null blankText
	 * gives a plain text entry instead of cells. When the list already holds maxRows entries, the
	 * entry at the far end is released and removed. If that entry was locked, the entry now at the
	 * same index is locked instead. Example: maxRows 3, entries A B C with C locked, direction 0:
	 * C is dropped, the list becomes N A B and index 2 (B) is locked.
	 */
	public void addColumn(String blankText, String[] textData, String[] descData, Vector itemGroupData, int direction)
	{
		CListColumn column = null;
		if (columnCount > 0 && (blankText != null || textData != null))
		{
			buildCellData();
			int colCount = (columns != null) ? columns.size() : 0;
			boolean isFull = (maxRows > 0 && colCount == maxRows);

			if (blankText == null)
			{
				column = createColumn(textData, descData, itemGroupData);
			}
			else
			{
				column = new CListColumn();
				column.setForm(form);
				column.setText(blankText);
			}

			if (column != null)
			{
				int lockIndex = -1;
				if (direction == 0)
				// first
				{
					if (columns == null)
						columns = new Vector();
					if (isFull && columns.size() > 0)
					{
						CListColumn lastColumn = (CListColumn) columns.lastElement();
						if (lastColumn != null)
						{
							if (lastColumn.isLocked())
							{
								lockIndex = columns.size() - 1;
								if (lockIndex < 0)
									lockIndex = 0;
							}
							lastColumn.release();
						}
						columns.removeElementAt(columns.size() - 1);
					}
					columns.insertElementAt(column, 0);
					relayoutFrom(0);
				}
				else if (direction == 1)
				// last
				{
					if (columns == null)
						columns = new Vector();
					if (isFull && columns.size() > 0)
					{
						CListColumn firstColumn = (CListColumn) columns.firstElement();
						if (firstColumn != null)
						{
							if (firstColumn.isLocked())
								lockIndex = 0;
							firstColumn.release();
						}
						columns.removeElementAt(0);
					}
					column.setOffsetY(contentHeight);
					contentHeight += column.getHeight();
					columns.addElement(column);
					// Re-stacked from 0, as after an insert at index 0, so a dropped first entry
					// leaves no gap and contentHeight no longer counts it.
					relayoutFrom(0);
				}

				// With no lock carried over, the locked entry is found again or the first entry is
				// locked.
				if (columns != null && columns.size() > 0)
				{
					if (lockIndex >= 0)
					{
						CListColumn lockedColumn = (CListColumn) columns.elementAt(lockIndex);
						if (lockedColumn != null)
						{
							lockedColumn.lock();
							selectedIndex = lockIndex;
						}
					}
					else
						ensureSelection();
				}

				needRepaint = true;
			}
		}
	}

	public void appendColumn(String[] textData, String[] descData, Vector itemGroupData)
	{
		addColumn(null, textData, descData, itemGroupData, 1);
	}

	/**
	 * Empties the vector without releasing its entries. contentHeight is zeroed here because
	 * relayoutFrom and ensureSelection return early on an empty list, and selectedIndex keeps its
	 * old value.
	 */
	public void clearColumns()
	{
		if (columns == null)
			return;

		contentHeight = 0;
		columns.removeAllElements();
		relayoutFrom(0);
		ensureSelection();
		needRepaint = true;
	}

	/**
	 * colIndex is the entry and cellIndex the cell; both are bounds-checked. Entries from colIndex
	 * down are restacked, because the new text may change the height.
	 */
	public void setCell(int colIndex, int cellIndex, String itemData, String itemDescData, Vector groupData)
	{
		if (columns == null || columns.size() <= 0 || colIndex < 0 || colIndex >= columns.size() || cellIndex < 0
				|| cellIndex >= columnCount)
			return;

		CListColumn column = (CListColumn) columns.elementAt(colIndex);
		if (column != null)
		{
			column.setCellText(cellIndex, itemData, itemDescData);
			column.setItems(groupData);
			relayoutFrom(colIndex);
		}

		needRepaint = true;
	}

	/**
	 * Returns the first locked entry, or -1 when none is locked.
	 */
	public int findSelectedColumn()
	{
		if (columns == null || columns.size() <= 0)
			return -1;

		int result = -1;
		for (int i = 0; i < columns.size(); i++)
		{
			CListColumn column = (CListColumn) columns.elementAt(i);
			if (column != null && column.isLocked())
			{
				result = i;
				break;
			}
		}
		return result;
	}

	public void ensureSelection()
	{
		if (columns == null || columns.size() <= 0)
			return;

		int row = findSelectedColumn();
		if (row >= 0)
		{
			selectedIndex = row;
		}
		else
		{
			selectFirstColumn();
		}
		needRepaint = true;
	}

	/**
	 * Unlocks the first locked entry when it lies past index 0, then locks entry 0; entry 0 itself
	 * needs no unlock since it is locked again.
	 */
	public void resetSelected()
	{
		if (columns == null || columns.size() <= 0)
			return;

		int oldIndex = findSelectedColumn();
		CListColumn selectedColumn = null;
		if (oldIndex > 0)
		{
			selectedColumn = (CListColumn) columns.elementAt(oldIndex);
			selectedColumn.unlock();
		}
		selectFirstColumn();
		needRepaint = true;
	}

	/**
	 * Needs a non-empty vector, since firstElement is called unchecked.
	 */
	private void selectFirstColumn()
	{
		CListColumn column = (CListColumn) columns.firstElement();
		if (column != null)
		{
			column.lock();
			selectedIndex = 0;
		}
	}

	/**
	 * Restacks from colIndex downward, starting just below the entry before it, or at 0. Example:
	 * the previous entry at 40 with height 20, then entries 20 and 30 tall, go to 60 and 80, and
	 * contentHeight becomes 110.
	 */
	public void relayoutFrom(int colIndex)
	{
		if (columns == null || columns.size() <= 0)
			return;

		int y;
		int count;

		count = columns.size();
		if (colIndex >= count)
			return;

		y = 0;
		if (colIndex - 1 >= 0)
		{
			CListColumn column = (CListColumn) columns.elementAt(colIndex - 1);
			if (column != null)
			{
				y = column.getOffsetY();
				y += column.getHeight();
			}
		}

		while (colIndex < count)
		{
			CListColumn column = (CListColumn) columns.elementAt(colIndex);
			if (column != null)
			{
				column.setOffsetY(y);
				y += column.getHeight();
			}
			colIndex++;
		}
		contentHeight = y;
		needRepaint = true;
	}

	/**
	 * 重新设置所有行的列属性并重新排列
	 */
	private void reloadColumns(int cell, int cellWidth, int cellX, int anchor, int scrollStep, boolean localized)
	{
		if (columns == null || columns.size() <= 0)
			return;

		int count = columns.size();
		int nextOffsetY = 0;

		for (int j = 0; j < count; j++)
		{
			CListColumn column = (CListColumn) columns.elementAt(j);
			if (column == null)
				continue;

			column.removeNewlines();
			column.setCell(cell, cellWidth, cellX, anchor, scrollStep, (localized ? 1 : 0));
			column.updateHeight(cell);
			column.setOffsetY(nextOffsetY);
			nextOffsetY += column.getHeight();
		}
		contentHeight = nextOffsetY;
		needRepaint = true;
	}

	/**
	 * Acts only on a frame where up or down is pressed. An entry reaching below the visible height
	 * bounds[3] is scrolled up until its bottom sits at the view's bottom, and one above the
	 * list's y is scrolled to the top. Example: bounds[3] 200, offset 220, height 30 and scroll 0
	 * give a bottom of 250 > 200, so scroll = -220 - 30 + 200 = -50.
	 */
	private void scrollToSelected()
	{
		CListColumn column;
		if (columns == null || columns.size() <= 0)
			return;

		if (selectedIndex < 0 || selectedIndex >= columns.size())
			ensureSelection();

		column = (CListColumn) columns.elementAt(selectedIndex);
		if (column != null)
		{
			if (GLLib.isKeyPressed(1) || GLLib.isKeyPressed(2))
			{
				int rowTop = column.getOffsetY() + scroll + y; // 开始位移
				int rowBottom = column.getOffsetY() + scroll + y + column.getHeight(); // 结束位移
				if (rowTop > y + bounds[3] || rowBottom > y + bounds[3])
				{ // 开始或结束位移处超出当前滚动框
					// （已显示的数据范围）
					scroll = -column.getOffsetY() - column.getHeight() + bounds[3];
				}
				else
				{
					if (rowBottom < y || rowTop < y)
					{ // 开始或结束位移处超出当前滚动框
						// （已显示的数据范围）
						scroll = -column.getOffsetY();
					}
				}
			}
		}
	}

	public int getColumnCount()
	{
		return columnCount;
	}

	public int getPageIndex()
	{
		return (pageIndex);
	}

	/**
	 * Returns the data row, skipping the leading previous-page entry. With pageCount 2, pageIndex
	 * 1 and selectedIndex 3, this gives row 2.
	 */
	public int getSelectedRow()
	{
		if (pageCount > 1 && pageIndex > 0)
			return (selectedIndex - 1);
		else
			return (selectedIndex);
	}

	/**
	 * Uses the raw index, so paging entries count here, unlike in getSelectedRow.
	 */
	public Vector getSelectedItems()
	{
		return (getItemsAt(selectedIndex));
	}

	public Vector getItemsAt(int index)
	{
		CListColumn column = null;
		Vector items = null;

		if (columns != null && columns.size() > 0 && index >= 0 && index < columns.size())
		{
			column = (CListColumn) columns.elementAt(index);
			if (column != null)
				items = column.getItems();
		}
		return items;
	}

	/**
	 * The caller must ensure entries exist and the index is in range; otherwise elementAt throws.
	 */
	public CListColumn getSelectedColumn()
	{
		return ((CListColumn) columns.elementAt(selectedIndex));
	}

	public CListColumn getColumn(int index)
	{
		return ((CListColumn) columns.elementAt(index));
	}

	/**
	 * 设置CList的确认事件
	 */
	public void setConfirmListener(CEvent confirmEvent)
	{
		if (confirmEvent == null)
		{
			confirmEventId = -1;
			this.confirmEvent = null;
		}
		else
		{
			confirmEventId = confirmEvent.id;
			this.confirmEvent = confirmEvent;
		}
	}

	/**
	 * The widget is resolved at once when a form is set; otherwise only the id is kept for
	 * bindWidgets.
	 */
	public void setItemEventId(int eventId)
	{
		this.itemEventId = eventId;
		if (form != null)
		{
			itemEvent = form.getWidgetById(eventId);
		}
	}

	public void invalidate()
	{
		needRepaint = true;
	}

	@Override
	public boolean isPreviousPageRowSelected()
	{
		boolean result = false;
		CListColumn column = null;
		if (columns != null && columns.size() > 0)
		{
			if (selectedIndex >= 0 && selectedIndex < columns.size())
			{
				column = (CListColumn) columns.elementAt(selectedIndex);
				result = (column != null && column.isPreviousPageRow());
			}
		}

		return result;
	}

	@Override
	public boolean isNextPageRowSelected()
	{
		boolean result = false;
		CListColumn column = null;
		if (columns != null && columns.size() > 0)
		{
			if (selectedIndex >= 0 && selectedIndex < columns.size())
			{
				column = (CListColumn) columns.elementAt(selectedIndex);
				result = (column != null && column.isNextPageRow());
			}
		}
		return result;
	}

	/**
	 * Out-of-range indexes are ignored. A change moves the lock and fires changeEvent, but scroll
	 * only adjusts when up or down is pressed this frame.
	 */
	public void setSelectedIndex(int index)
	{
		if (columns == null || columns.size() <= 0 || index < 0 || index >= columns.size())
			return;

		if (index != selectedIndex)
		{
			CListColumn column = (CListColumn) columns.elementAt(selectedIndex);
			if (column != null)
				column.unlock();
			column = (CListColumn) columns.elementAt(index);
			if (column != null)
				column.lock();
			selectedIndex = index;

			if (changeEvent != null)
				((CEvent) changeEvent).sendFrom(id);

		}
		scrollToSelected();
		needRepaint = true;
	}

	/**
	 * Returns the entry's on-screen rectangle (x, y, width, height) with scroll applied, or null
	 * for a bad index or a null entry.
	 */
	@Override
	public int[] getBoundsArray(int index)
	{
		int[] bounds = null;
		CListColumn column = null;
		if (columns == null || columns.size() <= 0 || index < 0 || index >= columns.size())
			return bounds;

		column = (CListColumn) columns.elementAt(index);
		if (column != null)
		{
			bounds = new int[4];
			bounds[0] = this.x;
			bounds[1] = y + scroll + column.getOffsetY();
			bounds[2] = width;
			bounds[3] = column.getHeight();
		}
		return bounds;
	}

	@Override
	public boolean isEmpty()
	{
		return (columns == null || columns.size() <= 0);
	}

	/**
	 * Custom lists return their first item as text. Predefined lists return the first of their
	 * first two items that is not Unit.emptyText, and null when both are.
	 */
	public String getSelectedText()
	{
		Vector items = getSelectedItems();
		String text = null;
		String first = null;
		String second = null;

		if (sourceType != 8)
		{
			if (items != null && items.size() >= 2)
			{
				first = (String) items.elementAt(0);
				second = (String) items.elementAt(1);

				String emptyText = Unit.emptyText;
				if (first != null && !first.equals(emptyText))
					text = first;
				else if (second != null && !second.equals(emptyText))
					text = second;
			}
		}
		else
		{
			if (items != null && items.size() > 0)
			{
				text = (String) items.elementAt(0);
			}
		}
		return text;
	}

	/**
	 * 显示信息/提示信息更新
	 */
	private void updateTip()
	{
		// Tips are built only while the list has focus on the top form. Otherwise the delay keeps
		// restarting and lastIndex resets, so the tip appears 1000 ms after focus returns.
		if (showTip == false)
			return;

		if (form != null && (form.getFocusId() != getId() || !form.isTopForm()))
		{
			form.lastChangeTime = GLLib.currentTimeMillis();
			lastIndex = -1;
		}
		else
		{
			if (lastIndex != selectedIndex)
			{
				String newTipText = buildTipText();
				if (newTipText != null && !newTipText.equals(""))
				{
					if (tipText == null || !tipText.equals(newTipText))
					{
						tipText = newTipText;

						// Wraps at width 440; prepareMetrics leaves the size in CFont's static
						// fields, which are read right after it.
						tipLines = CGame.fonts[0].wrapText(tipText, 440);
						CGame.fonts[0].prepareMetrics(tipLines);
						tipWidth = CFont.textWidth;
						tipHeight = CFont.textHeight;
					}
				}
				else
				{
					tipText = null;
					tipLines = null;
				}
				lastIndex = selectedIndex;
			}
		}
	}

	/**
	 * 生成提示信息数据
	 * 
	 * @return 要绘制的提示信息
	 */
	private String buildTipText()
	{
		String tipText = "";
		if (showTip == false)
			return tipText;

		Vector itemsData = this.getSelectedItems();
		if (itemsData != null && itemsData.size() > 0)
		{
			switch (tipType)
			{
			case 0:
				Page item = null;
				try
				{
					item = (Page) itemsData.elementAt(tipItemIndex);
				}
				catch (Exception e1)
				{
					// A tipItemIndex outside the item vector turns tips off until the list is
					// configured again.
					showTip = false;
				}
				if (item != null)
				{
					if (item.isGameItem() && ((GameItem) item).isLoaded())
					{
						tipText = item.getName() + "\n" + item.getDescription();
					}
					else if (item.isGameItem())
					{
						tipText = CGame.describeItem((GameItem) item, form.getEnterHandler());
					}
					else
					{
						// description可能为null
						tipText = "" + item.getName();
						if (item.getDescription() != null)
						{
							// The newline is added only when there is already text before the
							// description.
							tipText += tipText.equals("") ? item.getDescription() : "\n" + item.getDescription();
						}
					}
				}
				else
				{
					tipText = "";
				}
				break;
			case 1:
				try
				{
					tipText = (String) itemsData.elementAt(tipItemIndex);
				}
				catch (Exception e2)
				{
					showTip = false;
				}
				break;
			default:
				break;
			}
		}

		return tipText;
	}

	/**
	 * 绘制信息提示
	 */
	public void drawTip(Graphics graphics)
	{
		if (GLLib.currentTimeMillis() - form.lastChangeTime < 1000 || tipText == null || tipText.equals(""))
		{
			return;
		}

		if (columns == null || columns.size() <= 0 || selectedIndex < 0 || selectedIndex >= columns.size())
			return;
		CListColumn column = (CListColumn) columns.elementAt(selectedIndex);
		if (column == null)
			return;


		int textX = this.x, textY = y + scroll + column.getOffsetY();

		textX += 5;

		textY += column.getHeight();

		if (textY >= y && textY - column.getHeight() <= y + this.height)
		{
			// The rectangle array is allocated once and reused on later frames.
			if (clipRect == null)
				clipRect = new int[4];
			clipRect[0] = this.x;
			clipRect[1] = y + scroll + column.getOffsetY();
			clipRect[2] = width;
			clipRect[3] = column.getHeight();

			CGame.drawTipBox(graphics, tipLines, tipWidth, tipHeight, textX, textY, clipRect);
		}
	}

	public void setTimers(CTimer[] timers)
	{
		this.timers = timers;
	}

	public void setTimerCell(int cell)
	{
		timerCell = cell;
	}

	/**
	 * Called at the end of update, so the captions reach the entries before the next draw.
	 */
	private void updateTimers()
	{
		if (timers != null && columns != null)
		{
			// Timers update only when there is exactly one per entry. Each timer's text is written
			// into cell timerCell every frame.
			if (timers.length == columns.size())
			{
				for (int i = 0; i < timers.length; i++)
				{
					timers[i].update(-1);
					CListColumn column = (CListColumn) columns.elementAt(i);
					if (column != null)
					{
						column.setCellText(timerCell, timers[i].getCaption(), null);
					}
				}
			}
		}
	}
}
