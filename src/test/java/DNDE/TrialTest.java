package DNDE;

import static DNDE.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class TrialTest {

	@Test
	public void aPlayUsesOneOfTheTrialPlaysAndEndsAfterTwoMinutes() throws Exception {
		toMenu();
		assertEquals(5, getInt("score"));
		startGame();
		waitUntil(() -> ((Long) get("elapsedTicks")) > 0, 3000);
		// the play-time clock moved on to three seconds before the limit
		set("elapsedTicks", ((Long) get("pauseLimit")) - 3000);
		Thread.sleep(1500);
		assertFalse(ended());
		waitUntil(suite.Phone::ended, 5000);
		toMenu(true);
		assertEquals(4, getInt("score"));
	}

	@Test
	public void playIsRefusedWhenNoPlayIsLeft() throws Exception {
		for (int play = 5; play > 0; play--) {
			toMenu(play < 5);
			assertEquals(play, getInt("score"));
			if (play == 5) {
				startGame();
			} else {
				menu(2);
				key(LEFT_SOFT); // keeps the stored name
				waitUntil(() -> mode() == 9 && sub() == 0, 10000);
			}
			waitUntil(() -> ((Long) get("elapsedTicks")) > 0, 3000);
			exitGame();
		}
		toMenu(true);
		assertEquals(0, getInt("score"));
		menu(2);
		waitUntil(suite.Phone::ended, 5000);
	}
}
