package javax.microedition.lcdui;

import android.graphics.Paint;

/**
 * MIDP drawing on an android.graphics.Canvas (andGraphics). The clip is kept here as well, since
 * setClip replaces it and an Android canvas can only narrow its clip between a save and a restore.
 */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;

	public final android.graphics.Canvas andGraphics;
	private final Paint paint = new Paint();
	private final int baseSaveCount;
	private int clipX, clipY, clipWidth, clipHeight;

	Graphics(android.graphics.Canvas canvas) {
		andGraphics = canvas;
		baseSaveCount = canvas.save();
		setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/** @param rgb 0xRRGGBB */
	public void setColor(int rgb) {
		paint.setColor(0xFF000000 | rgb);
	}

	public void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		andGraphics.drawRect(x, y, x + width, y + height, paint);
	}

	/** An outline covering width + 1 by height + 1 pixels, as in MIDP. */
	public void drawRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		andGraphics.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		if ((anchor & HCENTER) != 0)
			x -= img.getWidth() >> 1;
		else if ((anchor & RIGHT) != 0)
			x -= img.getWidth();
		if ((anchor & VCENTER) != 0)
			y -= img.getHeight() >> 1;
		else if ((anchor & BOTTOM) != 0)
			y -= img.getHeight();
		andGraphics.drawBitmap(img.bitmap, x, y, null);
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	/** Intersects the clip with the rectangle. */
	public void clipRect(int x, int y, int width, int height) {
		int left = Math.max(clipX, x);
		int top = Math.max(clipY, y);
		int right = Math.min(clipX + clipWidth, x + width);
		int bottom = Math.min(clipY + clipHeight, y + height);
		setClip(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}

	/** Replaces the clip with the rectangle. */
	public void setClip(int x, int y, int width, int height) {
		andGraphics.restoreToCount(baseSaveCount);
		andGraphics.save();
		andGraphics.clipRect(x, y, x + width, y + height);
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}
}
