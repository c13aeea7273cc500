/*
 * Wraps an Android Bitmap that is decoded, loaded from an asset, created blank or built from
 * pixels. memoryUsage is a static running total of estimated bytes, 2 per pixel for RGB_565 and 4
 * for ARGB_8888. Only createMutable and fromPixels add to it and recycle removes from it, so
 * decoded images count as 0.
 */
package com.tencent.game.event;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

public class Image {
	private Bitmap bitmap;
	Graphics graphics;
	public static int memoryUsage = 0;
	public int byteSize = 0;

	public static Image fromBytes(byte[] imageData, int offset, int length) {
		Image image = new Image();
		image.bitmap = BitmapFactory.decodeByteArray(imageData, offset, length);
		image.graphics = null;
		return image;
	}

	public static Image fromStream(InputStream input) {
		Image image = new Image();
		image.bitmap = BitmapFactory.decodeStream(input, null, null);
		image.graphics = null;
		return image;
	}

	public static Image fromAsset(String filepath) {
		Image image = null;
		// Asset paths are relative, so a leading slash is dropped; an empty path throws here, and
		// an asset that can't be opened is logged and gives null.
		if (filepath.charAt(0) == '/')
			filepath = filepath.substring(1);

		try {
			InputStream is = GLLib.appContext.getAssets().open(filepath);
			image = fromStream(is);
			is.close();
		} catch (IOException e) {
			GLLib.logInfo("can't open " + filepath);
		}
		return image;
	}

	public static Image createMutable(int width, int height) {
		Image image = new Image();
		image.bitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
		image.graphics = new Graphics(new Canvas(image.bitmap));
		// The clip is saved right after being set so Graphics.pushClip has a save to restore to.
		// Example: 480x320 adds 307200 bytes.
		image.graphics.setClip(0, 0, width, height);
		image.graphics.getCanvas().save(Canvas.CLIP_SAVE_FLAG);
		image.byteSize = width * height * 2;
		memoryUsage += image.byteSize;
		return image;
	}

	public static Image fromPixels(int[] pixels, int width, int height,
			boolean hasAlpha) {
		Image image = new Image();
		if (hasAlpha) {
			image.bitmap = Bitmap.createBitmap(pixels, width, height,
					Config.ARGB_8888);
			image.byteSize = width * height * 4;
			memoryUsage += image.byteSize;
		} else {
			image.bitmap = Bitmap.createBitmap(pixels, width, height,
					Config.RGB_565);
			image.byteSize = width * height * 2;
			memoryUsage += image.byteSize;
		}
		image.graphics = null;
		return image;
	}

	public int getWidth() {
		return (bitmap == null) ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return (bitmap == null) ? 0 : bitmap.getHeight();
	}

	public Graphics getGraphics() {
		// Only createMutable yields a mutable bitmap with a Graphics, so other images return null
		// here, and a null bitmap from a failed decode makes this throw.
		if (bitmap.isMutable())
			return graphics;
		System.out.println("Error, this image is unmutable");
		return null;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void recycle() {
		// byteSize is zeroed so a second recycle subtracts nothing.
		memoryUsage -= byteSize;
		this.byteSize = 0;
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
