/*
 * Rotates the phone on a phrase list and checks that the phrases are wrapped again to the new
 * width.
 */
package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RotateTest extends AppTest {

	@Test
	public void aPhraseListComesBackWrappedToTheNewWidth() {
		keys(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals("Which platform does the train leave from?", selected());
		assertEquals(2, Game.menuTitles[Game.currItem].length);

		Start.rotate();
		// The selection stays on item 6, which now fits on one line instead of two. No line of any
		// item is wider than the screen.
		assertEquals(470, ScreenCanvas.screenWidth);
		assertEquals(6, Game.currItem);
		assertEquals("Which platform does the train leave from?", selected());
		assertEquals(1, Game.menuTitles[Game.currItem].length);
		for (String[][] lines : Game.menuTitles)
			for (String[] line : lines)
				assertTrue(Game.blackFont.stringWidth(line) <= Game.getScreenWidth());

		keys(LEFT);
		assertEquals("At the station", selected());
	}
}
