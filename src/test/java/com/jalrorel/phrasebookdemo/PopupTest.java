/*
 * Opens the popup command menu with the left soft key and checks which commands each screen
 * offers, what Next does and how Exit ends the app.
 */
package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

public class PopupTest extends AppTest {

	/**
	 * The command titles now in the popup, the first popupCommandSize entries of popupMenuTitles.
	 */
	static String[] commands() {
		String[] res = new String[Game.popupCommandSize];
		for (int i = 0; i < res.length; i++)
			res[i] = Game.mergeString(Game.popupMenuTitles[i]);
		return res;
	}

	@Test
	public void nextOnAPhraseListOpensTheTranslation() {
		keys(FIRE, FIRE, DOWN, FIRE, DOWN); // Greetings, Hello and goodbye, Good morning!
		tapLeftSoftKey();
		assertEquals(Game.MENU_OPEN_STATE, Game.state);
		assertArrayEquals(new String[] {"Next", "Tutor", "Bookmark"}, commands());
		// DOWN then UP returns to Next before FIRE runs it.
		keys(DOWN, UP, FIRE);
		assertEquals(Game.SHOW_MAIN_MENU_STATE, Game.state);
		assertEquals(Game.MENU_TRANSLATE, Game.screenType);
		assertArrayEquals(new String[] {"Good morning!", "Guten Morgen!"}, items());
	}

	@Test
	public void eachScreenOffersItsCommandsAndTheRightSoftKeyCloses() {
		// Collects the commands on the main menu, the category list, a translation and Help, in
		// that order. Help offers none, so its entry is empty.
		String[][] offered = new String[4][];
		tapLeftSoftKey();
		offered[0] = commands();
		tapRightSoftKey();
		assertEquals(Game.SHOW_MAIN_MENU_STATE, Game.state);
		keys(FIRE);
		tapLeftSoftKey();
		offered[1] = commands();
		tapRightSoftKey();
		keys(FIRE, DOWN, FIRE, FIRE); // the translation of Hello!
		tapLeftSoftKey();
		offered[2] = commands();
		tapRightSoftKey();
		keys(LEFT, LEFT, LEFT, LEFT, DOWN, DOWN, DOWN, FIRE); // Help
		tapLeftSoftKey();
		assertEquals(Game.HELP_STATE, Game.state);
		offered[3] = commands();
		assertEquals("[[Next, Exit], [Next, Tutor], [Bookmark], []]", Arrays.deepToString(offered));
	}

	@Test
	public void theExitItemEndsTheApp() {
		keys(DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals("Exit", selected());
		// Robolectric's ShadowProcess records whether the app killed its own process, and it must
		// not be killed before Exit runs.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		keys(FIRE);
		assertFalse(Main.isActive);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void popupExitOnTheMainMenuEndsTheApp() {
		tapLeftSoftKey();
		// On the main menu the popup's second command is Exit.
		keys(DOWN, FIRE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
