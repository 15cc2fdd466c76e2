package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.jalrorel.Util;

/**
 * The MIDP Canvas as an Android View. The program paints only what changed, so it paints onto an
 * off-screen bitmap of the view's size, which lasts between frames and is what the view shows.
 * D-pad keys arrive at keyPressed/keyReleased as their key codes, which getGameAction maps to UP,
 * DOWN, LEFT, RIGHT and FIRE; touches arrive at the pointer methods in view coordinates.
 */
public abstract class Canvas extends View {
	public static final int UP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int DOWN = 6;
	public static final int FIRE = 8;

	private Bitmap screen;
	private Graphics graphics;

	protected Canvas() {
		super(Util.appContext);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The keys go to the focused view, and the canvas is the whole screen.
		requestFocus();
	}

	/** Makes the off-screen picture once the size is known. */
	public void init(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		graphics = new Graphics(new android.graphics.Canvas(screen));
	}

	public void repaint() {
		postInvalidate();
	}

	protected abstract void paint(Graphics g);

	protected void sizeChanged(int w, int h) {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		if (graphics == null)
			return;
		paint(graphics);
		canvas.drawBitmap(screen, 0, 0, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The picture follows the new size; the program repaints it whole.
		if (graphics != null)
			init(w, h);
		sizeChanged(w, h);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (getGameAction(keyCode) == 0)
			return super.onKeyDown(keyCode, event);
		keyPressed(keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (getGameAction(keyCode) == 0)
			return super.onKeyUp(keyCode, event);
		keyReleased(keyCode);
		return true;
	}

	public int getGameAction(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: return UP;
		case KeyEvent.KEYCODE_DPAD_DOWN: return DOWN;
		case KeyEvent.KEYCODE_DPAD_LEFT: return LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return RIGHT;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: return FIRE;
		default: return 0;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: pointerPressed(x, y); break;
		case MotionEvent.ACTION_UP: pointerReleased(x, y); break;
		case MotionEvent.ACTION_MOVE: pointerDragged(x, y); break;
		}
		return true;
	}
}
