package com.jalrorel.phrasebookdemo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: Main on Robolectric, the stand-in for the phone. It runs Main's worker thread and
 * frame loop in step with the real clock, feeds it the input words of -Dinput and, after each word,
 * saves what the screen shows to target/screens/NN-word.png. Words: up, down, left, right, fire
 * (D-pad keys); tap:X,Y; drag:X,Y1,Y2 (press, hold, move, release); rotate; wait:MS; restart (a
 * new start of Main). The tests drive Main through the same methods; this class is not one of them.
 */
@RunWith(MidpTestRunner.class)
public class Start {
	static final int FRAME_MS = 40;
	static ActivityController<Main> controller;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		for (File old : dir.listFiles())
			old.delete();
		start();
		int n = 0;
		save(new File(dir, String.format("%02d-start.png", n++)));
		for (String word : System.getProperty("input", "").trim().split("\\s+")) {
			if (word.isEmpty())
				continue;
			act(word);
			save(new File(dir, String.format("%02d-%s.png", n++, word.replaceAll("[^a-z0-9]+", "_"))));
			if (ShadowProcess.wasKilled(Process.myPid())) {
				System.out.println("The app has ended after " + word + ".");
				return;
			}
		}
	}

	static void act(String word) {
		String[] a = word.split("[:,]");
		switch (a[0]) {
		case "up": key(KeyEvent.KEYCODE_DPAD_UP); break;
		case "down": key(KeyEvent.KEYCODE_DPAD_DOWN); break;
		case "left": key(KeyEvent.KEYCODE_DPAD_LEFT); break;
		case "right": key(KeyEvent.KEYCODE_DPAD_RIGHT); break;
		case "fire": key(KeyEvent.KEYCODE_DPAD_CENTER); break;
		case "tap": tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
		case "drag": drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])); break;
		case "rotate": rotate(); break;
		case "wait": frames(Integer.parseInt(a[1]) / FRAME_MS); break;
		case "restart": start(); break;
		default: throw new IllegalArgumentException("unknown input word " + word);
		}
	}

	/** Starts Main as Android does after the app was closed, and waits for the main menu. */
	static void start() {
		if (controller != null)
			controller.pause().stop().destroy();
		// A new process: these have their first values again.
		Main.isActive = true;
		ScreenCanvas.screenWidth = 0;
		Game.stackIndex = -1;
		Game.state = -100;
		controller = Robolectric.buildActivity(Main.class).setup();
		framesUntil(() -> Game.state == Game.SHOW_MAIN_MENU_STATE, 250, "Main did not reach the main menu");
		frames(2);
	}

	/** Runs n frames of the real clock, each drawn as the display would. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			screen();
		}
	}

	/** Runs frames until the condition holds, at most the given number. */
	static void framesUntil(BooleanSupplier condition, int most, String failure) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i >= most)
				throw new IllegalStateException(failure);
			frames(1);
		}
	}

	/** What the screen shows now. */
	static Bitmap screen() {
		Bitmap picture = Bitmap.createBitmap(Main.libCanvas.getWidth(), Main.libCanvas.getHeight(), Bitmap.Config.ARGB_8888);
		Main.libCanvas.draw(new Canvas(picture));
		return picture;
	}

	static void save(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A key held for one frame. */
	static void key(int keyCode) {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(1);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(3);
	}

	static void touch(int action, int x, int y) {
		int[] at = new int[2];
		Main.libCanvas.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0));
	}

	static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(4);
	}

	/** Presses for 400 ms, moves 10 px a frame from y1 to y2, and lets go. */
	static void drag(int x, int y1, int y2) {
		touch(MotionEvent.ACTION_DOWN, x, y1);
		frames(10);
		for (int y = y1; y != y2;) {
			y += Math.max(-10, Math.min(10, y2 - y));
			touch(MotionEvent.ACTION_MOVE, x, y);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, x, y2);
		frames(3);
	}

	/** Turns the phone and waits until every screen is reflowed. */
	static void rotate() {
		boolean portrait = Main.libCanvas.getWidth() < Main.libCanvas.getHeight();
		RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
		controller.configurationChange();
		frames(3);
		framesUntil(() -> !Game.isResizeProgress && Game.state != Game.INIT_SIZE_CHANGE_STATE, 250,
				"the screens were not reflowed");
		frames(2);
	}
}
