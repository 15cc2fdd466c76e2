/*
 * Turns MIDP-style canvas events into static state that Game reads. key holds the current game
 * action, mouse with iPointerXPos and iPointerYPos holds the latest tap or drag, and screenWidth
 * and screenHeight follow size changes. g holds the Graphics of the paint in progress. Taps and
 * drags are timed against Main.oldTime, which advances once per frame.
 */
package com.jalrorel.phrasebookdemo;

import android.graphics.drawable.GradientDrawable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends Canvas {
	
	static boolean softKeysInverted;
	
	public final static int  KEY_NONE         = -1;
	public final static int  KEY_LEFT         = 1;
	public final static int  KEY_RIGHT        = 2;
	public final static int  KEY_UP           = 3;
	public final static int  KEY_DOWN         = 4;
	public final static int  KEY_UP_LEFT      = 5;
	public final static int  KEY_UP_RIGHT     = 6;
	public final static int  KEY_DOWN_LEFT    = 7;
	public final static int  KEY_DOWN_RIGHT   = 8;
	public final static int  KEY_FIRE         = 9;
	public final static int  KEY_SOFT_LEFT    = 10;
	public final static int  KEY_SOFT_RIGHT   = 11;
	
	public final static int  KEY_POUND   = 12;
	public final static int  KEY_STAR   = 13;
	public final static int  KEY_NUM1   = 14;

	public static int  DEVICE_KEY_LEFTSOFT = -6;
	public static int  DEVICE_KEY_LEFTSOFT2 = 0;
	public static int  DEVICE_KEY_RIGHTSOFT = -7;
	public static int  DEVICE_KEY_RIGHTSOFT2 = 0;
	
	static public int key = KEY_NONE;
	
	
	public final static int MOUSE_NONE = -1;
    public final static int MOUSE_PRESS = 0;
    public final static int MOUSE_DRAG = 1;
    public final static int MOUSE_UNPRESS = 2;
    
    static int mouse = MOUSE_NONE;
    static long lastPressedTime; //время последнего нажатия на экран
    static int lastX, lastY;
    static int iPointerXPos = -1;
	static int iPointerYPos = -1;
	
	public static int screenWidth;
	public static int screenHeight;
	
	public static final boolean HAS_STILUS = true;
	
	static public Graphics g;
	
	public void init() {
		init( screenWidth, screenHeight );
	}
	
	public void Redraw() {
		repaint();
	}
	
	/** Constructor */
	public ScreenCanvas() {
	}
	
	@Override
	public void paint(Graphics g){
		// Drawing code such as ImageFont.drawString draws through this static g, so it has to be
		// set before Game.draw runs.
		ScreenCanvas.g = g;
		
		Game.draw();
	}
	
	@Override
	protected final void keyPressed(int c) {
		// Only five game actions are mapped, and other keys leave key unchanged. Any release
		// resets key to KEY_NONE.
		switch(getGameAction(c))
		{
		case Canvas.UP: 	key = KEY_UP	; break;
		case Canvas.LEFT: 	key = KEY_LEFT	; break;
		case Canvas.RIGHT:  key = KEY_RIGHT	; break;
		case Canvas.DOWN: 	key = KEY_DOWN	; break;
		case Canvas.FIRE: 	key = KEY_FIRE	; break;
		}
	}
	
	@Override
	protected void keyReleased(int keyCode) {
		key = KEY_NONE;
	}
	
	@Override
	protected void pointerPressed(int x, int y) {
		// A new gesture starts only while mouse is MOUSE_NONE. The press records where and when it
		// happened, but it does not change mouse.
		if (mouse == MOUSE_NONE) {
			lastX = x;
			lastY = y;
			mouse = MOUSE_NONE;
			
			lastPressedTime = Main.oldTime;	// start timer
			
			Game.isMouseProcess = false;
        }
	}
	
	@Override
	protected void pointerReleased(int x, int y) {
		// Example: a press at oldTime 1000 and a release at 1240 gives 240 ms. That counts as a
		// tap, reported at the press point rather than the release point.
		if (Main.oldTime - lastPressedTime < 300) {	// time of pressing is less then necessary value
			iPointerXPos = lastX;
			iPointerYPos = lastY;
			mouse = MOUSE_PRESS;
			
			Game.isMouseProcess = true;
		} else
			mouse = MOUSE_NONE;
	}
	
	@Override
	protected void pointerDragged(int x, int y) {
		// For example, with lastY at 100, y 104 is ignored, while y 110 after 300 ms becomes a
		// drag. Once a drag is accepted, isMouseProcess blocks further drags until the next press
		// clears it.
		if (Game.isMouseProcess 							// mouse is already processed
			|| Math.abs(y - lastY) <= 5 					// stupid moving of a stylus
			|| Main.oldTime - lastPressedTime < 300 ) 		// pressing time is less then necessary value
			return;
		
		
		lastX = x;
		iPointerXPos = x;
		lastY = y;
		iPointerYPos = y;
		
		mouse = MOUSE_DRAG;
		
		Game.isMouseProcess = true;
	}
	
	@Override
	protected void sizeChanged(int w,int h){
   		// The flag is true whenever the width changes, including the first call from 0. Setting
   		// screenWidth also releases Main's startup wait.
   		boolean isPortrait = (screenWidth != w);

   		screenWidth = w;
   		screenHeight = h;
   		
   		Game.sizeChanged(isPortrait);
	}
	
	static void drawGradient( boolean vertical, int x, int y, int w, int h, int c1, int c2) {
        // Both colours are forced opaque, so 0x336699 becomes 0xFF336699. Drawing goes to
        // g.andGraphics, so paint must already have set g.
        GradientDrawable gd = new GradientDrawable(vertical ? GradientDrawable.Orientation.TOP_BOTTOM : GradientDrawable.Orientation.LEFT_RIGHT, new int[]{  0xFF000000 | c1, 0xFF000000 | c2});
        gd.setBounds(x, y, x + w, y + h);
        gd.draw(g.andGraphics);
	}

}
