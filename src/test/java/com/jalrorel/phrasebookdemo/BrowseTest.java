/*
 * Browses the phrasebook by D-pad keys and checks the items, screen type and title after each
 * step. Categories open inline in the main list, sections open a phrase list, phrases open a
 * translation, and LEFT goes back one level.
 */
package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BrowseTest extends AppTest {

	@Test
	public void walksToATranslationAndBack() {
		keys(FIRE, DOWN, FIRE); // Phrasebook, Travel opens inline
		assertArrayEquals(new String[] {"Greetings", "Travel", "At the station", "At the hotel", "Food and shopping"}, items());
		keys(DOWN, DOWN, FIRE); // At the hotel
		assertEquals(Game.MENU_ARTICLE, Game.screenType);
		assertEquals("Travel", String.join(" ", Game.screenTitle));
		// DOWN, DOWN picks the third phrase of At the hotel. Its translation screen lists the
		// source line, then the target line.
		keys(DOWN, DOWN, FIRE);
		assertEquals(Game.MENU_TRANSLATE, Game.screenType);
		assertArrayEquals(new String[] {"A double room with a shower, please.", "Ein Doppelzimmer mit Dusche, bitte."}, items());

		// Each LEFT restores the screen before, with the item that was opened still selected.
		keys(LEFT);
		assertEquals(Game.MENU_ARTICLE, Game.screenType);
		assertEquals("A double room with a shower, please.", selected());
		keys(LEFT);
		assertEquals("At the hotel", selected());
	}

	@Test
	public void choosingAnotherCategoryClosesTheOpenOne() {
		keys(FIRE, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
		assertArrayEquals(new String[] {"Greetings", "Travel", "Food and shopping", "At the restaurant", "Shopping"}, items());
		assertEquals("Food and shopping", selected());
		keys(FIRE); // the open header itself closes the list
		assertArrayEquals(new String[] {"Greetings", "Travel", "Food and shopping"}, items());
	}
}
