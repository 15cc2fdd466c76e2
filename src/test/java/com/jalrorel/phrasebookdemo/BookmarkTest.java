package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BookmarkTest extends AppTest {

	/** Popup Bookmark, the last command on phrase lists and translations, and its animation. */
	static void bookmark() {
		tapLeftSoftKey();
		keys(DOWN, DOWN, FIRE);
		assertEquals(Game.ADD_BOOKMARK_STATE, Game.state);
		waitUntil(() -> Game.state != Game.ADD_BOOKMARK_STATE);
	}

	@Test
	public void addedPhrasesAreListedAndOpen() {
		keys(FIRE, FIRE, DOWN, FIRE, DOWN); // Hello and goodbye: Good morning!
		bookmark();
		bookmark();
		assertEquals(1, Game.bookmarkList.size());
		keys(LEFT, DOWN, FIRE, FIRE); // Introductions: the translation of My name is Anna.
		bookmark();
		keys(LEFT, LEFT, LEFT, LEFT, DOWN, DOWN, FIRE);
		assertEquals(Game.BOOKMARK_STATE, Game.state);
		assertArrayEquals(new String[] {"Good morning!", "My name is Anna."}, items());
		keys(DOWN, FIRE);
		assertArrayEquals(new String[] {"My name is Anna.", "Ich heiße Anna."}, items());
	}

	@Test
	public void deletedOnesGoAndTheRestAreKept() {
		keys(FIRE, FIRE, DOWN, FIRE); // Hello and goodbye: Hello!
		bookmark();
		keys(DOWN, DOWN);
		bookmark();
		keys(LEFT, LEFT, LEFT, DOWN, DOWN, FIRE);
		assertArrayEquals(new String[] {"Hello!", "How are you?"}, items());
		keys(DOWN);
		tapLeftSoftKey();
		keys(DOWN, FIRE); // Delete
		waitUntil(() -> Game.state == Game.BOOKMARK_STATE);
		assertArrayEquals(new String[] {"Hello!"}, items());
		assertEquals(0, Game.currItem);

		Start.start();
		keys(DOWN, DOWN, FIRE, FIRE);
		assertArrayEquals(new String[] {"Hello!", "Hallo!"}, items());
		tapLeftSoftKey();
		keys(FIRE); // Delete, the translation's only command
		waitUntil(() -> Game.state != Game.ADD_BOOKMARK_STATE);
		assertEquals(Game.HELP_STATE, Game.state);
		assertEquals("You have no bookmarks yet.", String.join(" ", items()).trim().substring(0, 26));
	}
}
