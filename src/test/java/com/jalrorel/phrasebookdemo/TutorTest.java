/*
 * Runs the tutor from a phrase list and from a category, answering by key. It checks the task
 * count, the score messages and where the tutor returns. Answers are told right or wrong by
 * comparing them, without spaces, with the phrase data.
 */
package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class TutorTest extends AppTest {
	/**
	 * Phrase numbers of the At the hotel list. With two languages, phrase p has entries 2p and 2p
	 * + 1; for example, 27 gives 54 and 55.
	 */
	static final int FIRST_HOTEL_PHRASE = 27, LAST_HOTEL_PHRASE = 32;

	/** On At the hotel, popup Tutor. */
	static void startTutorOnThePhraseList() {
		keys(FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
		tapLeftSoftKey();
		keys(DOWN, FIRE);
		assertEquals(Game.TUTOR_STATE, Game.state);
	}

	/** Selects the answer that translates the task, or one that does not. */
	static void answer(boolean right) {
		String task = withoutSpaces(item(0));
		String translation = null;
		for (int p = FIRST_HOTEL_PHRASE; p <= LAST_HOTEL_PHRASE; p++)
			if (phrase(2 * p).equals(task))
				translation = phrase(2 * p + 1);
		assertNotNull(task, translation);
		// Answers start at item 1, and the first whose match with the translation equals right is
		// chosen.
		int answer = 1;
		while (withoutSpaces(item(answer)).equals(translation) != right)
			answer++;
		// While the task is selected, answer 1 is; down goes on to answer 2.
		for (int i = 1; i < answer; i++)
			keys(DOWN);
		keys(FIRE);
	}

	@Test
	public void rightAnswersGiveTheFullScore() {
		startTutorOnThePhraseList();
		assertEquals(6, Game.maxTutorVariant);
		for (int task = 0; task < 6; task++) {
			answer(true);
			// Each right answer shows RIGHT_TUTOR_STATE for a while, and the next task comes after
			// it.
			waitUntil(() -> Game.state != Game.RIGHT_TUTOR_STATE);
		}
		assertEquals(Game.MESSAGE_STATE, Game.state);
		assertEquals("Excellent!!! Result: 6/6", String.join(" ", items()));
		keys(FIRE);
		assertEquals(Game.MENU_ARTICLE, Game.screenType);
		assertEquals("I have a reservation.", selected());
	}

	@Test
	public void aWrongAnswerShowsTheRightOneAndCountsAgainst() {
		startTutorOnThePhraseList();
		answer(false);
		assertEquals(Game.MESSAGE_STATE, Game.state);
		String message = String.join(" ", items());
		assertTrue(message, message.startsWith("Right answer: "));
		keys(FIRE);
		assertEquals(Game.TUTOR_STATE, Game.state);
		// The wrong first answer leaves a red dot in the first slot of the score table.
		assertEquals(Game.DOT_RED, Game.tutorTable[0]);
		for (int task = 1; task < 6; task++) {
			answer(true);
			waitUntil(() -> Game.state != Game.RIGHT_TUTOR_STATE);
		}
		assertEquals("Result: 5/6", String.join(" ", items()));
	}

	@Test
	public void onACategoryTenTasksComeFromItsSections() {
		keys(FIRE, DOWN); // Travel: At the station and At the hotel, phrases 11 to 32
		tapLeftSoftKey();
		keys(DOWN, FIRE);
		assertEquals(10, Game.maxTutorVariant);
		// The bounds are entries, not phrases: phrase 11 starts at entry 22 and phrase 32 at 64.
		assertEquals(11 * 2, Game.tutorStartSearchIndex);
		assertEquals(32 * 2, Game.tutorEndSearchIndex);
		Set<Integer> tasks = new HashSet<Integer>();
		for (int i = 0; i < 10; i++)
			tasks.add(Game.tutorVariant[i]);
		// The set drops duplicates, so ten members means the ten tasks all differ.
		assertEquals(10, tasks.size());
		tapRightSoftKey();
		assertEquals(Game.SHOW_MAIN_MENU_STATE, Game.state);
		assertEquals("Travel", selected());
	}
}
