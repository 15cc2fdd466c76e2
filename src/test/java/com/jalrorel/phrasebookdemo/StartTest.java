package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends JobTest {

	@Test
	public void showsTheMainMenuReadFromTheData() {
		assertEquals(Game.SHOW_MAIN_MENU_STATE, Game.state);
		assertArrayEquals(new String[] {"Phrasebook", "Settings", "Bookmarks", "Help", "About", "Exit"}, items());
		assertEquals("Phrasebook", Game.mergeString(Game.menuReservedStrings[0]));
		assertEquals(0, Game.fromLangIndex);
		assertEquals(1, Game.toLangIndex);
	}

	@Test
	@Config(qualifiers = "de")
	public void theSourceLanguageFollowsTheDeviceLocale() {
		assertEquals(1, Game.fromLangIndex);
		assertEquals(0, Game.toLangIndex);
		assertArrayEquals(new String[] {"Sprachführer", "Einstellungen", "Lesezeichen", "Hilfe", "Über", "Beenden"}, items());
	}
}
