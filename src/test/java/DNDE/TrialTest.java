package DNDE;

import static DNDE.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class TrialTest {

	@Test
	public void aPlayUsesOneOfTheTrialPlaysAndEndsAfterTwoMinutes() throws Exception {
		toMenu();
		assertEquals(5, getInt("score"));
		startGame();
		until(() -> ((Long) get("elapsedTicks")) > 0);
		assertEquals(120000L, get("pauseLimit"));
		// the limit, which the game only reads, is brought to three seconds of play from now
		Field played = current().getClass().getField("elapsedTicks");
		long limit = played.getLong(null) + 3000;
		set("pauseLimit", limit);
		until(suite.Phone::ended);
		assertTrue(played.getLong(null) >= limit); // not before the limit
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
				until(() -> mode() == 9 && sub() == 0);
			}
			until(() -> ((Long) get("elapsedTicks")) > 0);
			exitGame();
		}
		toMenu(true);
		assertEquals(0, getInt("score"));
		menu(2);
		until(suite.Phone::ended);
	}
}
