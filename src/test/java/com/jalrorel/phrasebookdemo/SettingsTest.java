/*
 * Changes the source and target language in Settings and checks the menus and the kept choice.
 */
package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest extends AppTest {

	@Test
	public void theSourceLanguageChangesTheMenuAndIsKept() {
		keys(DOWN, FIRE, FIRE); // Settings, Source language opens inline
		assertArrayEquals(new String[] {"Source language", "English", "German", "Target language"}, items());
		// Choosing German as source sets fromLangIndex to 1 and moves the target to English, and
		// every title switches to German at once.
		keys(DOWN, DOWN, FIRE);
		assertEquals(1, Game.fromLangIndex);
		assertEquals(0, Game.toLangIndex);
		assertArrayEquals(new String[] {"Ausgangssprache", "Englisch", "Deutsch", "Zielsprache"}, items());
		assertEquals("Deutsch", selected());
		keys(LEFT, LEFT);
		assertArrayEquals(new String[] {"Sprachführer", "Einstellungen", "Lesezeichen", "Hilfe", "Über", "Beenden"}, items());

		// Start.start destroys the activity and resets Game's state, so the German choice read
		// here must have been kept across the new start.
		Start.start();
		assertEquals(1, Game.fromLangIndex);
		assertEquals(0, Game.toLangIndex);
		assertEquals("Sprachführer", item(0));
	}

	@Test
	public void theTargetLanguageTakesTheSourceAlong() {
		keys(DOWN, FIRE, DOWN, FIRE); // Settings, Target language opens inline
		assertArrayEquals(new String[] {"Source language", "Target language", "English", "German"}, items());
		keys(DOWN, FIRE); // English
		assertEquals(0, Game.toLangIndex);
		assertEquals(1, Game.fromLangIndex);
		assertEquals("Englisch", selected());
	}
}
