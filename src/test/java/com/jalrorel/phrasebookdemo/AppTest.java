package com.jalrorel.phrasebookdemo;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.runner.RunWith;

import java.util.function.BooleanSupplier;

/** Each test starts Main and works it as a user does, through Start. */
@RunWith(MidpTestRunner.class)
public abstract class AppTest {
	static final int UP = KeyEvent.KEYCODE_DPAD_UP;
	static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;

	@Before
	public void startMain() {
		Start.start();
	}

	static void keys(int... keyCodes) {
		for (int keyCode : keyCodes)
			Start.key(keyCode);
	}

	/** Item i of the screen as it reads, its lines joined. */
	static String item(int i) {
		return Game.mergeString(Game.menuTitles[i]);
	}

	static String[] items() {
		String[] res = new String[Game.menuTitles.length];
		for (int i = 0; i < res.length; i++)
			res[i] = item(i);
		return res;
	}

	static String selected() {
		return item(Game.currItem);
	}

	/** A tap on the middle of item i, where the screen shows it. */
	static void tapItem(int i) {
		int[] area = Game.stilusInfo[Game.STILUS_MAIN_MENU][i];
		Start.tap((area[0] + area[2]) / 2, (area[1] + area[3]) / 2);
	}

	static void tapLeftSoftKey() {
		Start.tap(15, Main.libCanvas.getHeight() - 15);
	}

	static void tapRightSoftKey() {
		Start.tap(Main.libCanvas.getWidth() - 20, Main.libCanvas.getHeight() - 15);
	}

	static void waitUntil(BooleanSupplier condition) {
		Start.framesUntil(condition, 100, "waited too long");
	}

	/** Phrase entry n (phrase * languages + language) as the screens show it, without spaces. */
	static String phrase(int entry) {
		short[] words = Game.getArticleString(entry);
		return String.join("", Game.getString(Game.articleWords, words));
	}

	static String withoutSpaces(String text) {
		return text.replace(" ", "");
	}
}
