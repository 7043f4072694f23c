package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class TrialTest {

	@Test
	public void eachPlayUsesATrialPlayTheCountdownEndsTheAppAndWithNoneLeftALevelIsRefused() throws Exception {
		for (int play = 5; play > 0; play--) {
			toMenu(play < 5);
			assertEquals(play, getInt("versionFlag")); // the plays left, shown on the menu
			startGame(4);
			placeRest();
			// the turn's shots, next to the cursor: their flight starts the 90 s countdown, which uses a play
			for (int c = 36; getInt("shotsRemaining") > 0; c++) {
				fireAt(c % 8, c / 8);
			}
			until(() -> getInt("timeLimit") < 90000);
			// the countdown runs while shots fly (a few frames a volley); at 0 the application ends
			set("timeLimit", 200);
			until(suite.Phone::ended, 120);
		}
		toMenu(true);
		assertEquals(0, getInt("versionFlag"));
		press(FIRE); // New game: with no play left the level is refused and the application ends
		waitUntil(suite.Phone::ended, LIMIT);
	}
}
