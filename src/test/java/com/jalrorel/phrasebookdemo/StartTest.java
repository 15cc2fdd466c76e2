/*
 * Checks the first screen after a start, the start language chosen by device locale, a bulk read
 * of the package's BufferedInputStream, and that frames stop with the activity.
 */
package com.jalrorel.phrasebookdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

public class StartTest extends AppTest {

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

	@Test
	public void aBulkReadAtTheEndOfTheDataCountsOnlyTheBytesCopied() throws Exception {
		// Five bytes: read() takes 1, the bulk read of up to 8 copies the other 4 and returns 4,
		// then both reads report -1.
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}));
		byte[] read = new byte[8];
		assertEquals(1, in.read());
		assertEquals(4, in.read(read, 0, 8));
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(read, 0, 8));
	}

	@Test
	public void theFramesStopWithTheActivity() {
		Start.controller.pause().stop().destroy();
		// Null keeps Start.start from destroying the activity a second time.
		Start.controller = null;
		long lastFrame = Main.oldTime;
		// Five frames later oldTime has not moved, so no frame ran.
		Start.frames(5);
		assertEquals(lastFrame, Main.oldTime);
	}
}
