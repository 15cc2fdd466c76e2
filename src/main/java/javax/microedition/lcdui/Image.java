package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrorel.phrasebookdemo.Main;

import java.io.IOException;
import java.io.InputStream;

/** An immutable MIDP image, decoded from an asset into an Android bitmap. */
public class Image {
	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** @throws IOException when the asset is missing or is no image */
	public static Image createImage(String name) throws IOException {
		InputStream in = Main.getResourceAsStream(name);
		if (in == null)
			throw new IOException("no asset " + name);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bitmap == null)
			throw new IOException("no image in " + name);
		return new Image(bitmap);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
