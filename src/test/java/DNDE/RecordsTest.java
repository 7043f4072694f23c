package DNDE;

import static DNDE.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class RecordsTest {

	@Test
	public void aDealAndTheNameAreKeptAcrossARestart() throws Exception {
		toMenu();
		startGame();
		playToOffer();
		int offer = getInt("currentOffer");
		key(LEFT_SOFT); // deal
		until(() -> sub() == 9);
		finishGame();

		toMenu(true);
		assertEquals(offer / 100, ((int[]) get("playerScores"))[19]);
		assertEquals(offer / 100, ((Long) get("totalWinnings")).longValue()); // the winnings so far
		menu(2);
		assertEquals(18, mode());
		assertEquals("BOB", get("defaultName"));
		assertTrue((Boolean) get("nameChoiceShown")); // keep or change the stored name

		// a call as the game boots, before it has read them, keeps the records
		end();
		restart("DNDE");
		until(() -> (Boolean) get("onScreen")); // shown
		interrupt();
		toMenu(true);
		assertEquals("BOB", get("defaultName"));
		assertEquals(offer / 100, ((int[]) get("playerScores"))[19]);
	}
}
