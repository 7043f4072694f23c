/*
 * Boots the game and checks the main menu: the boot screens' order, padlocked items, the sound
 * toggle in options, the help pages, the about version, the exit prompt, and the promo item ending
 * the game.
 */
package DNDE;

import static DNDE.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest {

	@Test
	public void bootShowsItsScreensInOrderThenTheMenuWithThePlaysLeft() throws Exception {
		// Without skipping the timed screens, these are the modes seen up to the title, mode 6.
		assertEquals(Arrays.asList(0, 1, 3, 2, 4, 6), boot(false));
		key(FIRE);
		assertEquals(7, mode());
		// On a fresh boot the score starts at 5, the plays left.
		assertEquals(5, getInt("score"));
	}

	@Test
	public void padlockedItemsDoNothing() throws Exception {
		toMenu();
		menu(4);
		assertEquals(7, mode());
		menu(5);
		assertEquals(7, mode());
	}

	@Test
	public void optionsToggleTheSoundButNotThePadlockedRow() throws Exception {
		toMenu();
		menu(6);
		assertEquals(26, mode());
		boolean sound = (Boolean) get("locked");
		key(FIRE);
		assertEquals(!sound, get("locked"));
		key(DOWN);
		// Row 11 is the padlocked one, so fire there leaves locked as it was.
		assertEquals(11, getInt("selection"));
		key(FIRE);
		assertEquals(!sound, get("locked"));
		assertEquals(26, mode());
		key(RIGHT_SOFT);
		assertEquals(7, mode());
	}

	@Test
	public void helpShowsFivePagesOfInstructionsAndTheKeypad() throws Exception {
		toMenu();
		menu(7);
		assertEquals(23, mode());
		key(FIRE);
		assertEquals(24, mode());
		for (int page = 0; page < 5; page++) {
			assertEquals(page, getInt("selection"));
			key(RIGHT);
		}
		// The loop presses right five times, so after page 4 the pages wrap back to page 0.
		assertEquals(0, getInt("selection")); // and round again
		key(RIGHT_SOFT);
		assertEquals(23, mode());
		key(DOWN);
		key(FIRE);
		assertEquals(25, mode());
		key(RIGHT_SOFT);
		// The first press goes back from the keypad to help, the second from help to the menu.
		key(RIGHT_SOFT);
		assertEquals(7, mode());
	}

	@Test
	public void aboutShowsTheSuiteVersion() throws Exception {
		toMenu();
		menu(8);
		assertEquals(15, mode());
		assertEquals("1.0.0", get("appVersion"));
		key(RIGHT_SOFT);
		assertEquals(7, mode());
	}

	@Test
	public void exitAsksFirstThenEnds() throws Exception {
		toMenu();
		menu(9);
		assertEquals(16, mode());
		key(RIGHT_SOFT);
		assertEquals(7, mode());
		menu(9);
		key(LEFT_SOFT);
		until(suite.Phone::ended);
	}

	@Test
	public void thePromoItemIsRefusedAndTheGameEnds() throws Exception {
		toMenu();
		menu(1);
		until(suite.Phone::ended);
	}
}
