/*
 * Draws an on-screen keyboard from sprite 8 of CGame in four layouts indexed by mode: digits,
 * lowercase, uppercase and symbols, with mode -1 meaning hidden. init caches each layout's key
 * rectangles from the sprite's segments. show picks a layout, binds a CTextBox and closes the top
 * form; handleInput maps a pointer press to a label, and applyKey either types it or runs it as a
 * command. hide reopens the top form. Each keyLabels row is matched by index to its layout's
 * sprite segment order, so the two must stay in step.
 */
package com.tencent.game.event;

public class SoftKeyBoard {

	/**
	 * Entry i of row m labels key i of layout m; CLOSE, BACKSPACE, SC_SWITCH and NL_SWITCH are
	 * commands, and any other label types its first character.
	 */
	private static final String keyLabels[][];

	static {
		String[][] labels = new String[4][];
		labels[0] = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "CLOSE", "0",
				"BACKSPACE" };
		// 37 labels: SC_SWITCH sits at index 19, BACKSPACE at 27, CLOSE at 28 and NL_SWITCH at 36,
		// the indexes getKeyType treats as command keys.
		labels[1] = new String[] { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d",
				"f", "g", "h", "j", "k", "l", "SC_SWITCH", "z", "x", "c", "v", "b", "n", "m",
				"BACKSPACE", "CLOSE", "!", "@", "#", "$", "%", "^", "&", "NL_SWITCH" };
		labels[2] = new String[] { "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "A", "S", "D",
				"F", "G", "H", "J", "K", "L", "SC_SWITCH", "Z", "X", "C", "V", "B", "N", "M",
				"BACKSPACE", "CLOSE", "!", "@", "#", "$", "%", "^", "&", "NL_SWITCH" };
		// 38 labels: BACKSPACE at 28, CLOSE at 29 and NL_SWITCH at 37, which match getKeyType's
		// case 3.
		labels[3] = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "(", ")",
				"[", "]", "{", "}", "<", ">", "/", "\\", "\u00b7", "~", "-", "_", "=", "+", "|",
				"BACKSPACE", "CLOSE", ",", ".", ";", ":", "'", "\"", "?", "NL_SWITCH" };

		keyLabels = labels;
	}

	/**
	 * Static, so shared by every instance; handleInput sets it, applyKey acts on it, and an empty
	 * string means no key.
	 */
	public static String pressedKey = "";

	/**
	 * Cleared together with pressedKey by resetKeys; no method of this class reads it.
	 */
	public static String pendingKey = "";

	public CTextBox textBox;

	/**
	 * -1 while hidden; otherwise 0 to 3, used as the layout index into keyAreas and keyLabels and
	 * as the sprite frame painted.
	 */
	private int mode = -1;

	/**
	 * The layout that NL_SWITCH returns to when leaving the symbol layout.
	 */
	public int prevMode = -1;

	/**
	 * Text shown on the label bar; after each edit it is copied to or from textBox.
	 */
	private String text = "";

	/**
	 * keyAreas[layout][key] holds four ints from the sprite's segment bounds; draw uses entries 0
	 * and 1 as the key's position.
	 */
	private int[][][] keyAreas;

	/**
	 * The whole keyboard box; a press outside it hides the keyboard, and entry 1 offsets the label
	 * bar vertically.
	 */
	private int[] boardRect;

	private int[] labelRect;

	private ASprite sprite = null;

	/**
	 * Set by requestClose so the next handleInput call hides the keyboard before reading any
	 * press.
	 */
	private boolean closePending = false;

	public SoftKeyBoard() {
	}

	/**
	 * Builds only missing layouts, so repeated calls keep the cached key areas, but boardRect and
	 * labelRect are read again each time; CGame.tempRect serves as scratch.
	 */
	public void init() {
		if (keyAreas == null) {
			keyAreas = new int[4][][];
		}
		if (boardRect == null) {
			boardRect = new int[4];
		}
		if (labelRect == null) {
			labelRect = new int[4];
		}

		sprite = CGame.sprites[8];

		for (int i = 0; i < 4; i++) {
			if (keyAreas[i] == null) {
				// The key count comes from the sprite, so a keyLabels row shorter than it makes
				// handleInput index past the row.
				int keyCount = sprite.getSegmentLength(i);
				keyAreas[i] = new int[keyCount][4];
				for (int j = 0; j < keyCount; j++) {
					sprite.getSegmentBounds(i, j, CGame.tempRect, 0);
					System.arraycopy(CGame.tempRect, 0, keyAreas[i][j], 0, 4);
				}
			}
		}

		sprite.getBoxBounds(boardRect, 0, 0, 0, 0);
		sprite.getSegmentBounds(8, 0, labelRect, 0);
	}

	/**
	 * Layout 1 starts with empty text; other layouts copy the bound text box's current text.
	 */
	public void show(int mode, CTextBox textBox) {
		this.mode = mode;
		// this.mode was just assigned, so prevMode starts equal to the new layout.
		this.prevMode = this.mode;
		this.textBox = textBox;

		int index = CGame.forms.size() - 1;
		CForm topForm = (CForm) CGame.forms.elementAt(index);
		if (topForm != null) {
			topForm.closeForm();
		}

		if (mode == 1) {
			this.text = "";
		} else if (textBox != null) {
			this.text = textBox.getText();
		}
	}

	public void resetKeys() {
		pressedKey = "";
		pendingKey = "";
	}

	public void requestClose() {
		this.closePending = true;
	}

	/**
	 * Order matters: a pending close wins first; then a press outside the board hides the
	 * keyboard; otherwise the first key containing the press becomes pressedKey. applyKey runs
	 * even with no new press, and the pointer is reset last so a press is handled once.
	 */
	public void handleInput() {
		if (this.closePending) {
			this.hide();
			this.closePending = false;
			return;
		}
		if (!this.isActive() || sprite == null) {
			return;
		}

		int tx = CGame.getPressX();
		int ty = CGame.getPressY();

		int keyCount = keyAreas[mode].length;

		// -1 coordinates mean no press this frame.
		if (tx != -1 && ty != -1) {
			if (!CGame.isPointInRect(tx, ty, boardRect)) {
				this.hide();
				CGame.resetPointer();
				return;
			}

			for (int i = 0; i < keyCount; i++) {
				if (CGame.isPointInRect(tx, ty, keyAreas[mode][i])) {
					pressedKey = keyLabels[mode][i];
					break;
				}
			}
		}

		applyKey();

		CGame.resetPointer();
	}

	/**
	 * Paints the layout frame, then the label bar at boardRect[1] with the text centred on half
	 * the label height, then a highlight frame from getKeyType over the first key under the
	 * pointer.
	 */
	public void draw(Graphics g) {
		if (!this.isActive() || sprite == null) {
			return;
		}
		sprite.paintFrame(g, mode, 0, 0, 0);
		sprite.paintFrame(g, 8, 0, boardRect[1], 0);
		if (text != null && !text.equals("")) {
			CGame.drawText(g, CGame.fonts[0], 1, text, labelRect[0], labelRect[1] + boardRect[1]
					+ (labelRect[3] >> 1), 6, false);
		}

		int px = CGame.getPressX();
		int py = CGame.getPressY();

		int keyCount = keyAreas[mode].length;

		for (int i = 0; i < keyCount; i++) {
			if (CGame.isPointInRect(px, py, keyAreas[mode][i])) {
				int type = getKeyType(i);
				sprite.paintFrame(g, type, keyAreas[mode][i][0], keyAreas[mode][i][1], 0);
				return;
			}
		}
	}

	/**
	 * NL_SWITCH in layout 1 gives mode 3 and prevMode 1, and pressing it again gives mode 1 and
	 * prevMode 3; SC_SWITCH swaps 1 and 2 and is ignored in 0 and 3. CLOSE resets keys through
	 * hide.
	 */
	public void applyKey() {
		if (pressedKey == null || pressedKey.equals("")) {
			return;
		}

		if (pressedKey.equals("CLOSE")) {
			this.hide();
		} else if (pressedKey.equals("NL_SWITCH")) {
			if (this.mode == 1 || this.mode == 2) {
				this.prevMode = this.mode;
				this.mode = 3;
			} else if (this.mode == 3) {
				this.mode = this.prevMode;
				this.prevMode = 3;
			}

			this.resetKeys();
		} else if (pressedKey.equals("SC_SWITCH")) {
			if (this.mode == 1) {
				this.prevMode = 1;
				this.mode = 2;
			} else if (this.mode == 2) {
				this.prevMode = 2;
				this.mode = 1;
			}
			this.resetKeys();
		} else if (pressedKey.equals("BACKSPACE")) {
			if (this.textBox != null) {
				this.textBox.deleteChar();
				this.textBox.markDirty();
				this.text = this.textBox.getText();
			}
			this.resetKeys();
		} else {
			// Typing needs a bound text box and appends only while text is shorter than its max
			// length.
			char ch = pressedKey.charAt(0);
			if (this.textBox != null && this.text.length() < this.textBox.getMaxLength()) {
				this.text += ch;
				this.textBox.applyText(this.text);
				if (this.textBox != null) {
					this.textBox.markDirty();
				}
			}

			this.resetKeys();
		}
	}

	/**
	 * The text box, if any, is marked dirty before it is cleared.
	 */
	public void hide() {
		// Mode -1 first makes isActive false, so draw and handleInput stop at once.
		this.mode = -1;
		this.resetKeys();
		if (this.textBox != null)
			this.textBox.markDirty();
		this.textBox = null;

		int index = CGame.forms.size() - 1;
		CForm topForm = (CForm) CGame.forms.elementAt(index);
		if (topForm != null) {
			topForm.openForm();
		}
	}

	/**
	 * Ignores a hidden keyboard; a press inside the board resets the pointer, and a press outside
	 * is left alone.
	 */
	public void handleTap() {
		if (this.mode == -1 || this.mode >= 4) {
			return;
		}
		int tx = CGame.getPressX();
		int ty = CGame.getPressY();
		if (CGame.isPointInRect(tx, ty, boardRect)) {
			CGame.resetPointer();
		}
	}

	/**
	 * Picks the highlight frame: command keys get 7 in layout 0 and 6 in the others, normal keys 4
	 * or 5, and -1 for any other mode; for example, layout 3 key 28 (BACKSPACE) gives 6.
	 */
	public int getKeyType(int keyIndex) {
		int type = -1;
		switch (this.mode) {
			case 0:
				if (keyIndex == 9 || keyIndex == 11) {
					type = 7;
				} else {
					type = 4;
				}
				break;
			case 1:
			case 2:
				if (keyIndex == 19 || keyIndex == 27 || keyIndex == 28 || keyIndex == 36) {
					type = 6;
				} else {
					type = 5;
				}
				break;
			case 3:
				if (keyIndex == 28 || keyIndex == 29 || keyIndex == 37) {
					type = 6;
				} else {
					type = 5;
				}
				break;
			default:
				break;
		}
		return type;
	}

	public boolean isActive() {
		return this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 3;
	}
}
