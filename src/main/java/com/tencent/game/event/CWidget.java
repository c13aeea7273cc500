/*
 * Provides the shared base for form widgets. loadFields reads the common 13-short header (type,
 * id, position, flags, anchor, neighbour ids, size, depth) that subclass loaders read first, and
 * getNeighbor turns neighbour ids into widgets through the form, caching the results. captureTouch
 * copies input positions into statics and clearTouch resets them to -1, so every widget reads the
 * same snapshot. initPalette must run before the drawing helpers, which read palette and the color
 * groups built from it and paint corners from CGame.sprites[0]. handleScroll and drawScrollBar
 * share the scroll offset.
 */
package com.tencent.game.event;

public abstract class CWidget {
	/**
	 * Color groups built by initPalette from palette entries; null until it runs.
	 */
	static int sliderColors[];

	static int frameColors[];

	static int focusedColors[];

	static int unfocusedColors[];

	static int cellColors[];

	/**
	 * Converted colors indexed by the drawing helpers, filled by initPalette.
	 */
	static int palette[] = new int[38];

	/**
	 * Source colors for palette, one per index, each passed through CGame.convertColor.
	 */
	static final int defaultPalette[] = { -9878491, -5998766, -9022953,
			-6258325, -11726592, -4110080, -6735360, -6203090, -7778258,
			-10020096, -5495, -8417, -15484503, -16145002, -13001325,
			-13397624, -1315861, -10858967, -9224952, -8607233, -16777216,
			-524388, -23264, -11726592, -8164523, -3227784, -921413,
			-8366021, -1315861, -3096961, -4169, -8366021, -5738492,
			-549089, -3250944, -5998766, -9022953, -7112352 };

	/**
	 * Flag bit that enables drag scrolling in handleScroll and the scroll bar.
	 */
	static final int SCROLLABLE = 16;
	
	/**
	 * Release point of the current touch, where -1 means none; dragStart holds the GLLib press
	 * point and pointer holds the CGame press point.
	 */
	public static int touchX = -1;
    
	public static int touchY = -1;
    
	public static int dragStartX = -1;
    
	public static int dragStartY = -1;
    
	public static int pointerX = -1;
	
    public static int pointerY = -1;

	
	/**
	 * Copies the input positions into the statics, so every widget reads the same values until
	 * clearTouch.
	 */
	public static void captureTouch() {
		touchX = CGame.getReleaseX();
		touchY = CGame.getReleaseY();
    	dragStartX = GLLib.getPressX();
    	dragStartY = GLLib.getPressY();
    	pointerX = CGame.getPressX();
    	pointerY = CGame.getPressY();
    }
	
	/**
	 * Resetting all six to -1 lets a widget that handled a touch hide it from the rest, and it
	 * ends any drag in handleScroll.
	 */
	public static void clearTouch() {
		touchX = -1;
		touchY = -1;
    	dragStartX = -1;
    	dragStartY = -1;
    	pointerX = -1;
    	pointerY = -1;
    }

	final boolean containsPoint(int pointX, int pointY) {
		return CGame.isPointInRect(pointX, pointY, x, y, width, height);
	}

	int x;

	int y;

	int width;

	int height;

	/**
	 * 9 marks a table for CTopBar and 100 an event widget for notifyEvent.
	 */
	int type;

	int id;

	int flags;

	int anchor;

	/**
	 * Neighbour widget ids; only values above 0 are looked up.
	 */
	int upId;

	int downId;

	int leftId;

	int rightId;

	/**
	 * Cached neighbours; getNeighbor consults the form only while the cache is null.
	 */
	CWidget upNeighbor;

	CWidget downNeighbor;

	CWidget leftNeighbor;

	CWidget rightNeighbor;

	CForm form;

	int depth;

	/**
	 * loadFields sets both exit flags to true.
	 */
	boolean canExitUp = false;

	boolean canExitDown = false;

	/**
	 * Copy of x, y, width and height written by saveBounds; clearReferences sets it to null.
	 */
	int[] bounds = new int[4];

	/**
	 * Content offset, 0 at the top and negative further down; handleScroll clamps it to the range
	 * target[3] - viewHeight through 0.
	 */
	int scroll = 0;

	private boolean scrollBarShown = false;

	/**
	 * 0 while idle, 1 while a press is being dragged.
	 */
	protected int dragState = 0;

	/**
	 * Pointer position and scroll value at the start of the current drag.
	 */
	private int pressX = -1;

	private int pressY = -1;

	private int pressScroll = -1;

	// 1 when dragging the scroll bar, 0 when dragging the content
	private int dragTarget = 0;

	final int getDepth() {
		return depth;
	}

	/**
	 * Compares ids, not identity, so any widget sharing the id counts as focused.
	 */
	final boolean isFocusedInForm() {
		return form != null && form.getFocus() != null
				&& form.getFocus().getId() == getId();
	}
	
	CWidget() {
	}

	public void saveBounds() {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
	}

	public abstract void release();

	/**
	 * target is the visible area as {x, y, width, height} and viewHeight is the content height;
	 * nothing happens unless SCROLLABLE is set and the content is taller than the area.
	 */
	void handleScroll(int[] target, int viewHeight) {
		if (hasFlag(SCROLLABLE)) {
			if (target != null && target.length >= 4) {
				if (viewHeight > target[3]) {
					int indicatorHeight = target[3] * target[3] / viewHeight;
					int indicatorX = target[0] + target[2] - 22;
					int absScroll = scroll < 0 ? -scroll : scroll;
					int indicatorY = target[1] + target[3] * absScroll
							/ viewHeight;
					switch (dragState) {
					// On press, a point inside a 58-pixel-wide strip around the bar, starting at
					// target[1] - 10 and spanning target[3] + 20 pixels, drags the bar; any other
					// point inside the widget drags the content.
					case 0:
						if (CGame.isPointInRect(pointerX, pointerY, indicatorX - 20,
								target[1] + 10 - 20, 58, target[3] - 20
										+ 40)) {
							dragTarget = 1;
							dragState = 1;
							pressX = pointerX;
							pressY = pointerY;
							pressScroll = scroll;
						} else if (containsPoint(pointerX, pointerY)) {
							dragTarget = 0;
							dragState = 1;
							pressX = pointerX;
							pressY = pointerY;
							pressScroll = scroll;
						}
						break;

					case 1:
						// The ternary binds last, so only a bar drag is scaled by viewHeight /
						// target[3]; a content drag moves one to one in the opposite direction.
						// Example: view 100, content 400 and a bar drag of 10 give a change of 40.
						if (dragStartX != -1 && dragStartY != -1) {
							int deltaY = pressY - dragStartY;
							scroll = pressScroll
									+ (dragTarget == 0 ? -deltaY : deltaY
											* viewHeight / target[3]);
							// Example: view 100 and content 400 keep scroll within -300 through 0.
							if (scroll > 0) {
								scroll = 0;
							} else if (scroll < target[3] - viewHeight) {
								scroll = target[3] - viewHeight;
							}
						} else {
							// Once dragStart has been cleared to -1, the drag ends and the next
							// press starts a new one.
							resetDrag();
						}
						break;
					}
				}
			}
		}
	}

	private void resetDrag() {
		pressX = -1;
		pressY = -1;
		dragState = 0;
	}
	
	/**
	 * True only for a key state of exactly 1 or of at least 15; a null state array or an
	 * out-of-range id gives false.
	 */
	static final boolean isKeyActive(int id) {
		byte[] keyStates = GLLib.getKeyStates();
        return keyStates != null && id >= 0
                && id < keyStates.length
                && (keyStates[id] == 1 || keyStates[id] >= 15);
	}

	static final boolean hasBits(int value, int mask) {
		return (value & mask) != 0;
	}

	/**
	 * getNeighbor takes 0 for up, 1 for down, 2 for left and 3 for right; each resolve call stores
	 * the result in the matching cache.
	 */
	CWidget resolveUp() {
		upNeighbor = getNeighbor(0);
		return upNeighbor;
	}

	CWidget resolveDown() {
		downNeighbor = getNeighbor(1);
		return downNeighbor;
	}

	CWidget resolveLeft() {
		leftNeighbor = getNeighbor(2);
		return leftNeighbor;
	}

	CWidget resolveRight() {
		rightNeighbor = getNeighbor(3);
		return rightNeighbor;
	}

	/**
	 * Returns the cached neighbour if there is one, otherwise looks up the id; an id of 0 or less,
	 * or an unknown direction, gives null.
	 */
	CWidget getNeighbor(int direction) {
		int neighborId = -1;
		CWidget neighbor = null;
		switch (direction) {
		case 0:
			neighborId = upId;
			neighbor = upNeighbor;
			break;

		case 1:
			neighborId = downId;
			neighbor = downNeighbor;
			break;

		case 2:
			neighborId = leftId;
			neighbor = leftNeighbor;
			break;

		case 3:
			neighborId = rightId;
			neighbor = rightNeighbor;
			break;
		}
		if (neighbor == null && neighborId > 0)
			neighbor = form.getWidgetById(neighborId);
		return neighbor;
	}

	/**
	 * Setting a neighbour directly makes getNeighbor skip the id lookup in that direction.
	 */
	void setUpNeighbor(CWidget w) {
		upNeighbor = w;
	}

	void setDownNeighbor(CWidget w) {
		downNeighbor = w;
	}

	void setCanExitUp(boolean canExitUp) {
		this.canExitUp = canExitUp;
	}

	boolean canExitUp() {
		return canExitUp;
	}

	void setCanExitDown(boolean canExitDown) {
		this.canExitDown = canExitDown;
	}

	boolean canExitDown() {
		return canExitDown;
	}

	int getFlags() {
		return flags;
	}

	boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	void setFlags(int flags) {
		this.flags = flags;
	}

	void addFlag(int flag) {
		flags |= flag;
	}

	void removeFlag(int flag) {
		flags &= ~flag;
	}

	int getType() {
		return type;
	}

	int getId() {
		return id;
	}

	void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	int getAnchor() {
		return anchor;
	}

	void setX(int x) {
		this.x = x;
	}

	void setY(int y) {
		this.y = y;
	}

	int getX() {
		return x;
	}

	/**
	 * The outline getters describe an outline 3 pixels outside the widget, with the origin minus 3
	 * and the size plus 6.
	 */
	int getOutlineX() {
		return x - 3;
	}

	int getY() {
		return y;
	}

	int getOutlineY() {
		return y - 3;
	}

	/**
	 * Widths and heights of 0 or less are ignored, keeping the old value.
	 */
	void setWidth(int width) {
		if (width > 0)
			this.width = width;
	}

	void setHeight(int height) {
		if (height > 0)
			this.height = height;
	}

	int getWidth() {
		return width;
	}

	int getOutlineWidth() {
		return width + 6;
	}

	int getHeight() {
		return height;
	}

	int getOutlineHeight() {
		return height + 6;
	}

	void setForm(CForm form) {
		this.form = form;
	}

	CForm getForm() {
		return form;
	}

	/**
	 * Returns -1 when the widget has no form.
	 */
	int getFormCursor() {
		return form == null ? -1 : form.getCursor();
	}


	/**
	 * Only type 100 widgets are event widgets, and they receive this widget's id.
	 */
	void notifyEvent(CWidget w) {
		if (w != null && w.getType() == 100)
			((CEvent) w).sendFrom(id);
	}

	/**
	 * Both align helpers pass this widget's anchor, so text placement follows the loaded anchor
	 * value.
	 */
	int toScreenX(int x2, int w) {
		return CGame.alignX(x2, w, getAnchor());
	}

	int toScreenY(int y2, int h) {
		return CGame.alignY(y2, h, getAnchor());
	}

	public abstract void draw(Graphics g);

	/**
	 * Either flag 16 or flag 2048 enables the bar, and scrollBarShown records whether it was drawn. The
	 * track is 20 pixels wide, sits 22 pixels in from the right edge and is inset 10 pixels top
	 * and bottom. The thumb is never shorter than 2 pixels. Example: height 120 gives a 100-pixel
	 * track. With 400 content the thumb is 30 tall, and at viewport -200 it starts 60 below the
	 * top.
	 */
	final void drawScrollBar(Graphics g, int target[], int viewHeight,
			int viewport) {
		scrollBarShown = false;
		if ((hasFlag(SCROLLABLE) || hasFlag(2048))
				&& target != null && target.length >= 4
				&& viewHeight > target[3]) {

			int trackHeight = target[3] - 20;
			int indicatorHeight = target[3] * trackHeight / viewHeight;
			// If the thumb would fill the whole track, nothing is drawn and scrollBarShown stays
			// false.
			if (indicatorHeight < trackHeight) {
				scrollBarShown = true;
				int absScroll = viewport < 0 ? -viewport : viewport;
				if (indicatorHeight < 2) {
					indicatorHeight = 2;
				}
				int trackX = target[0] + target[2] - 22;
				drawFilledBox(g, trackX, target[1] + 10, 20, trackHeight,
						-9878491);
				int indicatorY = target[1] + trackHeight * absScroll
						/ viewHeight + 10;
				drawFilledBox(g, trackX + 1, indicatorY, 18, indicatorHeight,
						-6258325);
			}
		}
	}

	/**
	 * Fills width - 1 columns, then adds one line just above and one just below that stop short of
	 * both ends, so the corners stay cut.
	 */
	final void drawFilledBox(Graphics g, int x, int y, int width, int height,
			int color) {
		CGame.fillRect(g, x, y, width - 1, height, color);
		g.setColor(color);
		g.drawLine(x + 1, y - 1, x + width - 1 - 2, y - 1);
		g.drawLine(x + 1, y + height, x + width - 1 - 2, y + height);
	}

	void drawBox(Graphics g, int x, int y, int width, int height,
			int color, int secondaryColor) {
		CGame.fillGradient(g, x, y, width, height, color, secondaryColor);
	}

	void drawGradientBox(Graphics g, int x, int y, int width, int height,
			int colorTable[]) {
		CGame.fillColorBands(g, x, y, width, height, colorTable);
	}
	
	/**
	 * Each color but the last draws an outline one pixel further in, and the last color fills what
	 * remains. Example: four colors give outlines at insets 0, 1 and 2 and a fill at inset 3 that
	 * is width - 6 wide.
	 */
	void drawFrame(Graphics g, int x, int y, int width, int height,
			int colorTable[]) {
		if (colorTable != null) {
			int nColors = colorTable.length;
			for (int idx = 0; idx < nColors; idx++) {
				if (idx < nColors - 1) {
					int offset = idx << 1;
					CGame.drawRect(g, x + idx, y + idx, width - offset - 1, height
							- offset - 1, colorTable[idx]);

				} else {
					int offset = idx << 1;
					CGame.fillRect(g, x + idx, y + idx, width - offset, height
							- offset, colorTable[idx]);
				}
			}
		}
	}
	
	/**
	 * Fills the inside, outlines it with palette[16], then covers the four corners with sprite
	 * module 4 in four transforms.
	 */
	void drawFrameWithCorners(Graphics g, int x, int y, int width, int height,
			int color) {
		drawBox(g, x + 1, y + 1, width - 2, height - 2, color, color);
		drawBorder(g, x + 1, y + 1, width - 2, height - 2, palette[16]);
		int cornerWidth = CGame.sprites[0].getModuleWidth(4);
		int cornerHeight = CGame.sprites[0].getModuleHeight(4);
		CGame.sprites[0].paintWithImage(g, 4, x, y, ASprite.flipTransforms[0]);
		CGame.sprites[0].paintWithImage(g, 4, x + width - cornerWidth, y, 1);
		CGame.sprites[0].paintWithImage(g, 4, x, y + height - cornerHeight, 2);
		CGame.sprites[0].paintWithImage(g, 4, x + width - cornerWidth, y + height
				- cornerHeight, ASprite.flipTransforms[3]);
	}
	
	/**
	 * The lines stop short of the corners, leaving them for the corner sprites drawn afterwards.
	 */
	void drawBorder(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.drawLine(x, y + 2, x, y + height - 4);
		g.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 4);
		g.drawLine(x + 2, y, x + width - 4, y);
		g.drawLine(x + 2, y + height - 1, x + width - 4, y + height - 1);
	}

	void drawPanel(Graphics g, int x, int y, int width, int height,
			boolean pressed) {
		drawButton(g, x, y, width, height, pressed, true);
	}

	/**
	 * The pressed colors replace the normal pair, and enabled false switches to palette 7 and 8,
	 * or 14 and 15 when pressed.
	 */
	void drawButton(Graphics g, int x, int y, int width, int height,
			boolean pressed, boolean enabled) {
		int cornerW = CGame.sprites[0].getModuleWidth(1);
		int cornerH = CGame.sprites[0].getModuleHeight(1);
		// Subtraction binds tighter than the shift, so the split is two fifths of height - 2:
		// height 42 gives 16, making a 24-pixel upper band and a 16-pixel lower band.
		int gradientSplit = (height - 2 << 1) / 5;
		int upperColor = palette[5];
		int lowerColor = palette[6];
		if (!enabled) {
			upperColor = palette[7];
			lowerColor = palette[8];
		}
		if (pressed) {
			upperColor = palette[12];
			lowerColor = palette[13];
			if (!enabled) {
				upperColor = palette[14];
				lowerColor = palette[15];
			}
		}

		CGame.fillRect(g, x + 1, y + 1, width - 2, height - 2 - gradientSplit, upperColor);
		CGame.fillRect(g, x + 1, y + height - gradientSplit - 1, width - 2,
				gradientSplit, lowerColor);

		// Four nested borders in palette 20 to 23, each inset one pixel more than the last.
		drawBorder(g, x, y, width, height, palette[20]);
		drawBorder(g, x + 1, y + 1, width - 2, height - 2, palette[21]);
		drawBorder(g, x + 2, y + 2, width - 4, height - 4, palette[22]);
		drawBorder(g, x + 3, y + 3, width - 6, height - 6, palette[23]);
		CGame.sprites[0].paintWithImage(g, 1, x, y, ASprite.flipTransforms[0]);
		CGame.sprites[0].paintWithImage(g, 1, x + width - cornerW, y, 1);
		CGame.sprites[0].paintWithImage(g, 1, x, y + height - cornerH, 2);
		CGame.sprites[0].paintWithImage(g, 1, x + width - cornerW, y + height
				- cornerH, ASprite.flipTransforms[3]);
	}

	/**
	 * Draws frameColors as a frame, then two eight-line bands between the corner sprites, one
	 * above the box and a mirrored one below it, and finally module 8 at the four corners.
	 * initPalette must have run so that frameColors is set.
	 */
	public final void drawTitleBar(Graphics g, int x, int y, int width,
			int height) {
		int cornerWidth = CGame.sprites[0].getModuleWidth(8);
		int cornerHeight = CGame.sprites[0].getModuleHeight(8);
		drawFrame(g, x, y, width, height, frameColors);
		// main decorative groove
		g.setColor(palette[31]);
		g.drawLine(x + cornerWidth, y - cornerHeight + 1, x + width
				- cornerWidth, y - cornerHeight + 1);
		g.drawLine(x + cornerWidth, y - cornerHeight + 4, x + width
				- cornerWidth, y - cornerHeight + 4);
		g.setColor(palette[32]);
		g.drawLine(x + cornerWidth, y - cornerHeight + 2, x + width
				- cornerWidth, y - cornerHeight + 2);
		g.drawLine(x + cornerWidth, y - cornerHeight + 3, x + width
				- cornerWidth, y - cornerHeight + 3);
		g.setColor(0xff000000);
		g.drawLine(x + cornerWidth, y - cornerHeight + 5, x + width
				- cornerWidth, y - cornerHeight + 5);
		g.drawLine(x + cornerWidth, y - cornerHeight + 8, x + width
				- cornerWidth, y - cornerHeight + 8);
		g.setColor(palette[33]);
		g.drawLine(x + cornerWidth, y - cornerHeight + 6, x + width
				- cornerWidth, y - cornerHeight + 6);
		g.setColor(palette[34]);
		g.drawLine(x + cornerWidth, y - cornerHeight + 7, x + width
				- cornerWidth, y - cornerHeight + 7);

		g.setColor(palette[31]);
		g.drawLine(x + cornerWidth, y + height + cornerHeight - 2, x
				+ width - cornerWidth, y + height + cornerHeight - 2);
		g.drawLine(x + cornerWidth, y + height + cornerHeight - 5, x
				+ width - cornerWidth, y + height + cornerHeight - 5);
		g.setColor(palette[32]);
		g.drawLine(x + cornerWidth, y + height + cornerHeight - 3, x
				+ width - cornerWidth, y + height + cornerHeight - 3);
		g.drawLine(x + cornerWidth, y + height + cornerHeight - 4, x
				+ width - cornerWidth, y + height + cornerHeight - 4);
		g.setColor(0xff000000);
		g.drawLine(x + cornerWidth, y + height + cornerHeight - 6, x
				+ width - cornerWidth, y + height + cornerHeight - 6);
		g.drawLine(x + cornerWidth, y + height + cornerHeight - 9, x
				+ width - cornerWidth, y + height + cornerHeight - 9);
		g.setColor(palette[33]);
		g.drawLine(x + cornerWidth, y + height + cornerHeight - 7, x
				+ width - cornerWidth, y + height + cornerHeight - 7);
		g.setColor(palette[34]);
		g.drawLine(x + cornerWidth, y + height + cornerHeight - 8, x
				+ width - cornerWidth, y + height + cornerHeight - 8);
		CGame.sprites[0].paintWithImage(g, 8, x, y - cornerHeight, 0);
		CGame.sprites[0].paintWithImage(g, 8, x + width - cornerWidth, y
				- cornerHeight, 1);
		CGame.sprites[0].paintWithImage(g, 8, x, y + height, 2);
		CGame.sprites[0].paintWithImage(g, 8, x + width - cornerWidth, y
				+ height, ASprite.flipTransforms[3]);
	}

	public abstract void update(int dt);

	
	/**
	 * Fills the widget's rectangle with a tiled color through TileDrawer.
	 */
	public void drawShade(Graphics g) {
		TileDrawer.selectTile(0x9F000000);
		TileDrawer.fillTiled(g, getX(), getY(), getWidth(), getHeight());
	}
	
	
	/**
	 * Does nothing here; subclasses that hold text can override it.
	 */
	public void setText(String s) {
	}

	public abstract void bindWidgets();

	/**
	 * Layout of the first 13 shorts, shared by every widget. Subclasses read their own fields from
	 * index 13 on. Loading lets the focus leave it both up and down.
	 */
	public void loadFields(short[] data) {
		type = data[0];
		id = data[1];
		x = data[2];
		y = data[3];
		flags = data[4];
		anchor = data[5];
		upId = data[6];
		downId = data[7];
		leftId = data[8];
		rightId = data[9];
		width = data[10];
		height = data[11];
		depth = data[12];
		setCanExitUp(true);
		setCanExitDown(true);
	}

	/**
	 * index is ignored, and each call returns a new array.
	 */
	public int[] getBoundsArray(int index) {
		return new int[] { x, y, width, height };
	}

	/**
	 * The ids are kept, so getNeighbor can look the neighbours up again afterwards.
	 */
	public void clearReferences() {
		bounds = null;
		upNeighbor = null;
		downNeighbor = null;
		leftNeighbor = null;
		rightNeighbor = null;
	}

	/**
	 * Defaults to not empty, so hasItems is true unless a subclass overrides this.
	 */
	public boolean isEmpty() {
		return false;
	}

	/**
	 * True while the widget holds something to select, that is while it is not empty.
	 */
	public boolean hasItems() {
		return !isEmpty();
	}

	/**
	 * Defaults for widgets without selectable rows; subclasses such as CTopBar return their own
	 * state.
	 */
	public boolean isIndexSelected(int index) {
		return false;
	}

	public boolean isPreviousPageRowSelected() {
		return false;
	}

	public boolean isNextPageRowSelected() {
		return false;
	}
	
	
	/**
	 * Must run before drawing. The groups copy palette values at call time, so later palette
	 * changes do not reach them.
	 */
	public static void initPalette() {
		for (int i = 0; i < 38; i++) {
			palette[i] = CGame.convertColor(defaultPalette[i]);
		}
		sliderColors = new int[] { palette[24], palette[25], palette[26] };
		frameColors = new int[] { palette[27], palette[28], palette[29],
				palette[30] };
		focusedColors = new int[] { palette[0], palette[2] };
		unfocusedColors = new int[] { palette[1], palette[2] };
		cellColors = new int[] { palette[35], palette[36] };
	}

}
