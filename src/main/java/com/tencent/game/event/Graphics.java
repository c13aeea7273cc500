/*
 * Draws on an Android Canvas through one Paint that carries colour, typeface, size and style, so
 * each shape call sets its own fill or stroke style first. clipRect caches the clip bounds for the
 * getters. Text calls need setFont first, since they read the font's measured height or top.
 */
package com.tencent.game.event;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class Graphics {
	Canvas canvas;
	Paint paint;
	Rect clipRect;
	static char[] charBuffer = new char[1];
	Font font;

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		paint = new Paint();
		clipRect = new Rect();
	}

	public Graphics() {
		this.canvas = new Canvas();
		paint = new Paint();
		clipRect = new Rect();
	}

	public void setClip(int x, int y, int w, int h) {
		// clipRect intersects with the current clip, so setClip can only shrink it; the cache is
		// then read back from the canvas.
		canvas.clipRect(x, y, x + w, y + h);
		clipRect = canvas.getClipBounds();
	}

	public void pushClip(int x, int y, int w, int h) {
		// Restores to the last save and saves again, so the new clip replaces the previous pushed
		// clip rather than intersecting it; a save must already be outstanding, as
		// Image.createMutable makes.
		canvas.restore();
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		clipRect.left = x;
		clipRect.top = y;
		clipRect.right = x + w;
		clipRect.bottom = y + h;
		canvas.clipRect(clipRect);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		// The anchor is ignored: the bitmap's top-left goes at (x, y), and a null bitmap draws
		// nothing.
		if (img.getBitmap() != null)
			canvas.drawBitmap(img.getBitmap(), x, y, null);
	}

	public void drawChar(char character, int x, int y, int anchor) {
		// anchor: 17 居中, 20 左对齐, 24 右对齐
		switch (anchor) {
		case 17:
			paint.setTextAlign(Align.CENTER);
			break;
		case 24:
			paint.setTextAlign(Align.RIGHT);
			break;
		case 20:
			paint.setTextAlign(Align.LEFT);
			break;
		}
		charBuffer[0] = character;
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		canvas.drawText(charBuffer, 0, 1, x, y + font.getHeight(), paint);
		paint.setAntiAlias(false);
	}

	public void drawChars(char[] chars, int offset, int length, int x, int y,
			int anchor) {
		// anchor: 17 居中, 20 左对齐, 24 右对齐
		switch (anchor) {
		case 17:
			paint.setTextAlign(Align.CENTER);
			break;
		case 24:
			paint.setTextAlign(Align.RIGHT);
			break;
		case 20:
			paint.setTextAlign(Align.LEFT);
			break;
		}
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		// A baseline at y - top puts the glyph top at y: with top -20 the baseline is y + 20.
		// drawChar instead uses y plus the font height.
		canvas.drawText(chars, offset, length, x, y - font.getTop(), paint);
		paint.setAntiAlias(false);
	}

	public void drawRectOutline(int x, int y, int w, int h) {
		paint.setStyle(Style.STROKE);
		canvas.drawRect(new RectF(x, y, x + w, y + h), paint);
	}

	public void drawRegion(Image img, int xsrc, int ysrc, int w, int h,
			int transform, int xdst, int ydst, int anchor) {
		// The transform is applied around (xdst, ydst) between save and restore, and tx and ty
		// shift the clip and bitmap in the transformed space. Example for 2: after the flip, the
		// clip from xdst - w to xdst appears from xdst to xdst + w. The bitmap drawn at xdst - w -
		// xsrc puts source column xsrc at the right edge. For 3 the region likewise covers xdst to
		// xdst + w and ydst to ydst + h. Unknown transforms draw untransformed.
		canvas.save();
		int tx = 0, ty = 0;
		switch (transform) {
		case 0: // 原样输出
			break;
		case 1:// 水平翻转 + 旋转180
			canvas.scale(-1, 1, xdst, ydst);
			canvas.rotate(180, xdst, ydst);
			ty = h;
			break;
		case 2:// 水平翻转
			canvas.scale(-1, 1, xdst, ydst);
			tx = w;
			break;
		case 3:// 旋转180
			canvas.rotate(180, xdst, ydst);
			ty = h;
			tx = w;
			break;
		case 4:// 水平翻转 + 旋转90
			canvas.scale(-1, 1, xdst, ydst);
			canvas.rotate(90, xdst, ydst);
			break;
		case 5:// 旋转90
			canvas.rotate(90, xdst, ydst);
			ty = h;
			break;
		case 6:// 旋转270
			canvas.rotate(270, xdst, ydst);
			tx = w;
			break;
		case 7:// 水平翻转 + 旋转270
			canvas.scale(-1, 1, xdst, ydst);
			canvas.rotate(270, xdst, ydst);
			ty = h;
			tx = w;
			break;
		}
		canvas.clipRect(xdst - tx, ydst - ty, xdst - tx + w, ydst - ty + h);
		canvas.drawBitmap(img.getBitmap(), xdst - tx - xsrc, ydst - ty - ysrc,
				null);
		canvas.restore();
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y,
			int w, int h, boolean processAlpha) {
		canvas.drawBitmap(rgbData, offset, scanlength, x, y, w, h, processAlpha,
				null);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void drawArcOutline(int x, int y, int w, int h, int start, int sweep) {
		paint.setStyle(Style.STROKE);
		// useCenter false strokes only the arc, while fillArc passes true for a pie wedge; angles
		// are in degrees as Canvas takes them.
		canvas.drawArc(new RectF(x, y, x + w, y + h), start, sweep, false, paint);
	}

	public void fillArc(int x, int y, int w, int h, int start, int sweep) {
		paint.setStyle(Style.FILL);
		canvas.drawArc(new RectF(x, y, x + w, y + h), start, sweep, true, paint);
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Style.FILL);
		canvas.drawRect(new RectF(x, y, x + w, y + h), paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		paint.setStyle(Style.FILL);
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, paint);
	}

	public int getClipWidth() {
		// The clip getters read the cache, which does not follow setCanvas or clipping done
		// directly on the canvas.
		return clipRect.right - clipRect.left;
	}

	public int getClipHeight() {
		return clipRect.bottom - clipRect.top;
	}

	public int getClipX() {
		return clipRect.left;
	}

	public int getClipY() {
		return clipRect.top;
	}

	public int getColor() {
		return paint.getColor();
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setCanvas(Canvas c) {
		this.canvas = c;
	}

	public void setFont(Font font) {
		// measure writes this paint's metrics into the Font, so text placement follows the size
		// just set.
		paint.setTypeface(font.getTypeface());
		paint.setTextSize(font.getSize());
		this.font = font;
		font.measure(paint);
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public Paint getPaint() {
		return paint;
	}
}
