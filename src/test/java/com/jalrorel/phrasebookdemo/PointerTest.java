/*
 * Drives the menus by taps and drags at screen coordinates instead of keys.
 */
package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PointerTest extends AppTest {

	@Test
	public void tapsOpenAPhraseListAndATranslation() {
		tapItem(0); // Phrasebook
		tapItem(1); // Travel opens inline
		tapItem(2); // At the station
		assertEquals(Game.MENU_ARTICLE, Game.screenType);
		// Item 2 of the phrase list is its third phrase, so tapping it opens that phrase's
		// translation; the right soft key goes back.
		tapItem(2);
		assertEquals(Game.MENU_TRANSLATE, Game.screenType);
		assertArrayEquals(new String[] {"A ticket to Berlin, please.", "Eine Fahrkarte nach Berlin, bitte."}, items());
		tapRightSoftKey();
		assertEquals(Game.MENU_ARTICLE, Game.screenType);
		assertEquals("A ticket to Berlin, please.", selected());
	}

	@Test
	public void draggingMovesThroughALongList() {
		keys(FIRE, DOWN, FIRE, DOWN, FIRE); // At the station, 16 phrases
		// Dragging down from y 100 to 400 moves the selection at least 12 items down. The 250 px
		// drag up brings it back by more than 6, and no pointer mode is left after release.
		Start.drag(160, 100, 400);
		int down = Game.currItem;
		assertTrue("selection after dragging down: " + down, down >= 12);
		Start.drag(160, 400, 150);
		assertTrue("selection after dragging up: " + Game.currItem, Game.currItem < down - 6);
		assertEquals(ScreenCanvas.MOUSE_NONE, ScreenCanvas.mouse);
	}
}
