package DNDE;

import static DNDE.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class NameEntryTest {

	@Test
	public void lettersAreTypedByMultiTapClearedAndAcceptedThenKeptOrChanged() throws Exception {
		toMenu();
		menu(2);
		assertEquals(18, mode());
		assertFalse((Boolean) get("nameChoiceShown"));
		keys('2', 2); // A, then B
		assertEquals('B', ((Character) get("pendingChar")).charValue());
		until(() -> "B".equals(get("playerName"))); // taken after a second
		keys('6', 3); // O, still pending
		key('#'); // drops the pending letter
		assertEquals("B", get("playerName"));
		keys('9', 4); // W, X, Y, Z: the key's own four letters, not the three of the one dropped
		assertEquals('Z', ((Character) get("pendingChar")).charValue());
		key('#');
		key('#'); // and then the last one
		assertEquals("", get("playerName"));
		key('2');
		key(LEFT_SOFT); // too short to accept
		assertEquals(18, mode());
		key(RIGHT_SOFT); // cancel
		assertEquals(7, mode());

		startGame(); // types and accepts BOB
		key(LEFT_SOFT);
		inGame(20);
		key(LEFT_SOFT);
		until(() -> mode() == 7 && getInt("panelHalfHeight") == 115);
		menu(2);
		assertTrue((Boolean) get("nameChoiceShown")); // keep BOB or change it
		key(DOWN);
		key(FIRE); // change
		assertFalse((Boolean) get("nameChoiceShown"));
		assertEquals("", get("playerName"));
		key(RIGHT_SOFT); // cancel goes back to keep or change, with BOB
		assertTrue((Boolean) get("nameChoiceShown"));
		assertEquals("BOB", get("playerName"));
		key(UP);
		key(FIRE); // keep
		until(() -> mode() == 9);
		assertEquals("BOB", get("defaultName"));
	}
}
