/*
 * A form widget drawn as a text button panel placed by layoutMode: bottom-left for 0 and 2,
 * bottom-right for 1, or at its own bounds for 3. loadData supplies its text, colour, layout,
 * target event id, link id and close flag, and bindWidgets then resolves those ids to widgets in
 * the same form. Each update checks layout-specific keys, then processInput tests pointer and
 * touch against enlarged hit bounds. A key, or a touch outside menu forms, calls fireAction, which
 * sends the focused widget's id to the target CEvent and may close the form.
 */
package com.tencent.game.event;

public class CCommandBar extends CWidget {
	private CWidget targetWidget; // 命令栏上放的按钮的关联控件
	private CFont font;
	private int textWidth, textHeight;// 消息的宽和高
	private int linkId;
	private CWidget linkedWidget;

	private String text; // 文本值

	private int textId = -1; // 文本ID
	private int colorIndex = 0;

	private int layoutMode = 0; // 命令栏的排列方式
	private int eventId = -1;
	private boolean closeOnAction = false;
	/**
	 * Rect from the last draw, returned for every position by getBoundsArray, so cinematic
	 * highlights follow the drawn panel.
	 */
	private int[] panelBounds = new int[4];

	private boolean armed;// 是否已经按下了
	/**
	 * Touch target rebuilt on each processInput, larger than the drawn panel.
	 */
	private int[] hitBounds;

	CCommandBar() {
		armed = false;
		hitBounds = new int[4];
	}

	CCommandBar(final short[] data, final CForm parent) {
		this.armed = false;
		this.hitBounds = new int[4];
		this.setForm(parent);
		this.loadData(data);
	}

	/**
	 * Indexes 13 to 18 hold text id, colour index, layout, event id, close flag (above 0) and link
	 * id; earlier fields go through loadFields. Without a text id, text and its size stay unset.
	 */
	public void loadData(final short[] data) {
		this.loadFields(data);
		this.textId = data[13];
		this.font = CGame.fonts[0];
		this.linkId = data[18];
		if (this.textId >= 0) {
			this.text = CGame.getString(this.textId);
			this.font.prepareMetrics(this.text);
			this.textWidth = CFont.getTextWidth();
			this.textHeight = this.font.getAscent();
		}
		this.colorIndex = data[14];
		this.layoutMode = data[15];
		this.eventId = data[16];
		this.closeOnAction = (data[17] > 0);
	}

	@Override
	public void update(int delta) {
		switch (this.layoutMode) {
		case 0:// 左下
			  if (this.isKeyActive(18)
						|| (this.isKeyActive(5) && this.form.getType() == 0 && this.form.getFormId() == 10 && !((CStringItem) this.form
								.getWidgetById(2)).hasText())) {
				this.fireAction();
			}
			break;
		case 1:// 右下
			if (GLLib.isKeyPressed(19)) {
				this.fireAction();
			}
			break;
		case 2:
			if (GLLib.isKeyPressed(5) || GLLib.isKeyPressed(18)
					|| GLLib.isKeyPressed(19)) {
				this.fireAction();
			}
			break;
		case 3:// 固定
			if (GLLib.isKeyPressed(5)) {
				this.fireAction();
			}
			break;
		}

		this.processInput(delta);
	}

	@Override
	public void draw(Graphics g) {
		// Pads the text by 24 on each side and 7 above and below. Text width 40 and ascent 12 give
		// 88 by 26, which layout 1 places at origin plus SCREEN_W - 88 across and SCREEN_H - 26
		// down.
		int sx = this.x - 24;
		int sy = this.y - 7;
		int szx = this.textWidth + 48;
		int szy = this.textHeight + 14;

		int fx = this.form.getOriginX();
		int fy = this.form.getOriginY();

		if (this.layoutMode == 0 || this.layoutMode == 2) {// 底部靠左
			sy = fy + CGame.SCREEN_H - szy;
			sx = fx;
		}

		if (this.layoutMode == 1) {// 右下
			sx = fx + CGame.SCREEN_W - szx;
			sy = fy + CGame.SCREEN_H - szy;
		}

		if (this.layoutMode == 3) {// 固定的
			sx = this.x;
			sy = this.y;
			szx = this.width;
			szy = this.height;
		}

		this.panelBounds[0] = sx;
		this.panelBounds[1] = sy;
		this.panelBounds[2] = szx;
		this.panelBounds[3] = szy;

		this.drawPanel(g, sx, sy, szx, szy, false);

		if (this.font != null) {
			this.font.setCurrent(this.colorIndex);
			if (this.text != null) {
				CGame.drawText(g, this.font, this.colorIndex, this.text, this.toScreenX(sx,
						szx), this.toScreenY(sy, szy), this.anchor, false);
			}
		}
	}

	@Override
	public void release() {
		this.targetWidget = null;
		this.font = null;
	}

	@Override
	public void bindWidgets() {
		if (this.form != null) {
			this.targetWidget = this.form.getWidgetById(this.eventId);
		}
		if (this.form != null) {
			this.linkedWidget = this.form.getWidgetById(this.linkId);
			if (this.linkedWidget != null) {
				this.notifyEvent(this.linkedWidget);
			}
		}
	}

	public int getLayoutMode() {
		return this.layoutMode;
	}

	public void selectEvent(final int id) {
		if (this.form != null) {
			this.setTarget((CEvent) this.form.getWidgetById(id));
		}
	}

	public CWidget getTargetWidget() {
		return this.targetWidget;
	}

	public void setTextId(final int id) {
		this.textId = id;
		this.setText(CGame.getString(this.textId));
	}

	@Override
	public void setText(final String value) {
		if (CGame.isEmpty(value)) {
			this.addFlag(8);
			this.addFlag(4);
		} else {
			this.text = value;
			this.font.prepareMetrics(this.text);
			this.textWidth = CFont.getTextWidth();
			this.textHeight = this.font.getAscent();
		}
	}

	/**
	 * Null clears the target; only type-100 widgets are accepted and also update eventId, and
	 * other types leave both unchanged.
	 */
	public void setTarget(final CWidget target) {
		if (target == null) {
			this.targetWidget = target;
		} else if (target.getType() == 100) {
			this.targetWidget = target;
			this.eventId = target.getId();
		}
	}

	private void fireAction() {
		if (this.targetWidget != null && this.targetWidget.getType() == 100) {
			final CWidget widget = this.form.getFocus();
			// The event receives the focused widget's id, or -1 when nothing has focus.
			final int focusId = ((widget != null) ? widget.getId() : -1);
			((CEvent) this.targetWidget).sendFrom(focusId);
		}
		// Closes the form even when no event target is bound.
		if (this.closeOnAction) {
			CGame.closeForm(this.form.getCursor());
		}
	}

	@Override
	public int[] getBoundsArray(final int position) {
		return this.panelBounds;
	}

	public static int getDefaultHeight() {
		return CGame.fonts[0].getAscent() + 14;
	}

	/**
	 * A pointer inside the hit rect arms the bar, and a touch inside while armed acts. In menu
	 * forms (type 1) it presses key 5 for layout 0 or 19 for layout 1; elsewhere it calls
	 * fireAction. Touch coordinates still set at the end disarm it.
	 */
	public void processInput(final int delta) {
		this.computeHitBounds();
		if (CGame.isPointInRect(CWidget.pointerX, CWidget.pointerY, this.hitBounds)) {
			this.armed = true;
		}
		if (CGame.isPointInRect(CWidget.touchX, CWidget.touchY, this.hitBounds) && this.armed) {
			if (this.form != null && this.form.getType() == 1) {
				if (this.getLayoutMode() == 0) {
					CGame.resetPointer();
					CGame.clearKeyStates();
					CGame.pressKey(5);
				} else if (this.getLayoutMode() == 1) {
					CGame.resetPointer();
					CGame.clearKeyStates();
					CGame.pressKey(19);
				}
			} else {
				this.fireAction();
			}
			// In form 56, the fixed-layout bar with id 12 also moves focus to a type-4 widget
			// found by findWidgetByType.
			if (this.form != null && this.form.getFormId() == 56 && this.getLayoutMode() == 3 && this.getId() == 12) {
				this.form.setFocus(this.form.findWidgetByType(4));
			}
			CGame.resetPointer();
			CWidget.clearTouch();
		}
		if (CWidget.touchX != -1 && CWidget.touchY != -1) {
			this.armed = false;
		}
	}

	/**
	 * Repeats draw's placement, so both must change together, then widens it. Type-0 form 10 and
	 * layouts 2 and 3 grow 6 on every side. Layout 0 grows 12 up and right and layout 1 12 up and
	 * left, keeping the edges on the screen border fixed.
	 */
	private void computeHitBounds() {
		int sx = this.x - 24;
		int sy = this.y - 7;
		int szx = this.textWidth + 48;
		int szy = this.textHeight + 14;

		int fx = this.form.getOriginX();
		int fy = this.form.getOriginY();

		if (this.layoutMode == 0 || this.layoutMode == 2) {// 底部靠左
			sy = fy + CGame.SCREEN_H - szy;
			sx = fx;
		}

		if (this.layoutMode == 1) {// 右下
			sx = fx + CGame.SCREEN_W - szx;
			sy = fy + CGame.SCREEN_H - szy;
		}

		if (this.layoutMode == 3) {// 固定的
			sx = this.x;
			sy = this.y;
			szx = this.width;
			szy = this.height;
		}

		if (this.form != null && this.form.getType() == 0 && this.form.getFormId() == 10) {
			sx -= 6;
			sy -= 6;
			szx += 12;
			szy += 12;
		} else {
			if (this.layoutMode == 0) {// 左下
				sy -= 12;
				szx += 12;
				szy += 12;
			} else if (this.layoutMode == 1) {// 右下
				sx -= 12;
				sy -= 12;
				szx += 12;
				szy += 12;
			} else {// 其他排列方式
				sx -= 6;
				sy -= 6;
				szx += 12;
				szy += 12;
			}
		}

		this.hitBounds[0] = sx;
		this.hitBounds[1] = sy;
		this.hitBounds[2] = szx;
		this.hitBounds[3] = szy;
	}
}
