/*
 * Opens Help and About from the main menu by key and checks the About text and how Help scrolls.
 */
package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends AppTest {

	@Test
	public void aboutShowsTheVersionFromTheManifest() {
		keys(DOWN, DOWN, DOWN, DOWN, FIRE);
		String about = String.join(" ", items());
		assertTrue(about, about.contains("Version 1.1"));
		assertFalse(about, about.contains("1.0"));
	}

	@Test
	public void helpScrollsLineByLineToItsEnd() {
		keys(DOWN, DOWN, DOWN, FIRE);
		assertEquals(Game.HELP_STATE, Game.state);
		assertEquals("Phrasebook help", item(0));
		// Each DOWN scrolls one line, so currItem follows the loop count up to lastTextScrollLine.
		// A further DOWN at the end leaves it there.
		for (int line = 1; line <= Game.lastTextScrollLine; line++) {
			keys(DOWN);
			assertEquals(line, Game.currItem);
		}
		keys(DOWN);
		assertEquals(Game.lastTextScrollLine, Game.currItem);
		assertEquals(Game.menuTitles.length, Game.currItem + 25); // 25 lines fill the view
		keys(LEFT);
		assertEquals("Help", selected());
	}
}
