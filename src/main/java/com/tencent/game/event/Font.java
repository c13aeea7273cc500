/*
 * Holds a typeface, size and measured metrics for game text. Graphics.setFont copies the typeface
 * and size into its Paint and calls measure, which stores the height and top that Graphics uses to
 * place text.
 */
package com.tencent.game.event;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	private static final Font defaultFont = new Font(null, 18);

	private Typeface typeface = Typeface.DEFAULT;

	private int size;
	private int digitWidth;
	private int height;
	private int ascent;
	private int top;

	public int getHeight() {
		return height;
	}

	public Font() {
		typeface = null;
		size = 16;
	}

	public Font(Typeface typeface, int size) {
		if (this.typeface != null)
			this.typeface = typeface;
		this.size = size;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Style 0, 1 and 2 give new normal, bold and italic fonts; any other style returns the one
	 * shared default of size 18, whose metrics are overwritten by every measure call made on it.
	 */
	public static Font create(int face, int style, int size) {
		Font font = null;
		switch (style) {
		case 0:
			font = new Font(Typeface.defaultFromStyle(Typeface.NORMAL), size);
			break;
		case 1:
			font = new Font(Typeface.defaultFromStyle(Typeface.BOLD), size);
			break;
		case 2:
			font = new Font(Typeface.defaultFromStyle(Typeface.ITALIC), size);
			break;
		default:
			font = defaultFont;
			break;
		}
		return font;
	}

	private static char[] charBuffer = new char[1];

	public int charWidth(char ch) {
		charBuffer[0] = ch;
		Paint paint = GLLib.screenGraphics.getPaint();
		if (paint != null)
			return (int) paint.measureText(charBuffer, 0, 1);
		else {
			if (java.lang.Character.isDigit(ch) || java.lang.Character.isLowerCase(ch))
				return digitWidth;
			else
				return size;
		}
	}

	public void measure(Paint paint) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Example: top -20.3 and bottom 5.1 give height ceil(25.4) = 26, and top is truncated to
		// -20.
		height = (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
		ascent = (int) fontMetrics.ascent;
		top = (int) fontMetrics.top;
	}

	public int getTop() {
		return top;
	}

	public int getLeading() {
		return 0;
	}
}
