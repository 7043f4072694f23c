/*
 * Walks the in-game menu: resume returns to the board, sound flips locked, help comes back to the
 * menu, and quit asks first, its no returning and its yes reaching the main menu.
 */
package DNDE;

import static DNDE.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class InGameMenuTest {

	@Test
	public void theMenuResumesTogglesSoundShowsHelpAndQuitsToTheMainMenu() throws Exception {
		toMenu();
		startGame();
		key(LEFT_SOFT);
		assertEquals(5, sub());
		assertEquals(16, getInt("selection"));
		inGame(17);
		assertEquals(2, sub());

		key(LEFT_SOFT);
		boolean sound = (Boolean) get("locked");
		inGame(18);
		assertEquals(!sound, get("locked"));
		inGame(19);
		assertEquals(23, mode());
		key(RIGHT_SOFT);
		assertEquals(9, mode());
		assertEquals(5, sub());

		inGame(20);
		assertEquals(6, sub());
		key(RIGHT_SOFT); // no
		assertEquals(5, sub());
		inGame(20);
		key(LEFT_SOFT); // yes
		until(() -> mode() == 7);
	}
}
