package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class QuickGameTest {

	@Test
	public void aQuickGameIsSetUpAsTheMenuSaysAndPlays() throws Exception {
		toMenu(false);
		startGame(6); // Quick game: stage 26, set up by the menu's commands
		assertEquals(26, getInt("currentStage"));
		assertEquals(65535, getInt("tutorialStep")); // not the tutorial
		assertEquals(0, getInt("flags")); // against the computer
		assertEquals(8, getInt("mapCols"));
		assertEquals(8, getInt("mapRows"));
		assertTrue(getInt("theme") >= 0 && getInt("theme") < 11); // a theme at random
		assertEquals(0, getInt("playerSide"));
		for (int side = 0; side < 2; side++) {
			assertEquals(4, count(side));
			int[] types = { 0, 1, 2, 4 };
			for (int i = 0; i < 4; i++) {
				assertEquals(types[i], units(side)[i][1]);
			}
		}
		assertEquals(0, getInt("currentSide")); // the player starts, placing its fleet
		key('0');
		until(Show::myTurn);
		assertEquals(4, getInt("shotsPerTurn"));
	}
}
