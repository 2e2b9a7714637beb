package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Util;

/** A text pack in another language than "chs" closes the game at once. */
public class LanguageTest {
	@Test
	public void otherLanguageCloses() {
		// Loaded before start, so the game's first read finds the other language.
		Util.loadTexts("/text-en");
		Phone.start();
		Phone.waitForState(1, 10000);
		Phone.sleep(500);
		assertEquals(1, Phone.game().getState());
		assertEquals(null, Phone.game().world);
	}
}
