package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/** A MIDP system font measured with an Android Paint. */
public class Font {
	private static final int SIZE_SMALL = 8;
	private static final int SIZE_LARGE = 16;

	private final Paint paint = new Paint();

	private Font(int style, int size) {
		// MIDP's bold and italic bits are Typeface's.
		paint.setTypeface(Typeface.defaultFromStyle(style & (Typeface.BOLD | Typeface.ITALIC)));
		paint.setTextSize(size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 20 : 16);
	}

	/** The face is always the system one. */
	public static Font getFont(int face, int style, int size) {
		return new Font(style, size);
	}

	public int stringWidth(String str) {
		return (int) Math.ceil(paint.measureText(str));
	}

	public int getHeight() {
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		return metrics.descent - metrics.ascent;
	}

	public int getBaselinePosition() {
		return -paint.getFontMetricsInt().ascent;
	}
}
