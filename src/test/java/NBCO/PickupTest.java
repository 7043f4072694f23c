package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class PickupTest {

	@Test
	public void theHintTellsOfTheStormPickupWhichCostsTheComputerItsTurns() throws Exception {
		toMenu(false);
		config()[10] = 2; // the campaign's progress as after stage 1: stage 2 hides pickups, its hint is the storm's
		startGame(4);
		placeRest();
		key(RIGHT_SOFT);
		until(() -> layer() == 1);
		select(7); // Hint: the stage's tip, in a message
		until(() -> getInt("currentMessage") == 43);
		key(FIRE);
		until(Show::myTurn);

		byte[] storm = null;
		for (int i = 0; i < count(1); i++) {
			if (units(1)[i][1] == 19) {
				storm = units(1)[i];
			}
		}
		int stormX = storm[2], stormY = storm[3];
		fireAt(stormX, stormY);
		for (int c = 0; getInt("shotsRemaining") > 0; c++) { // the other shots into the sea
			boolean free = true;
			for (int i = 0; i < count(1); i++) {
				byte[] u = units(1)[i];
				for (int k = 0; k < stat(u, 3); k++) {
					free &= u[2] + DX[u[4]] * k != c % 8 || u[3] + DY[u[4]] * k != c / 8;
				}
			}
			if (free && shots(0)[c] == -1) {
				fireAt(c % 8, c / 8);
			}
		}
		until(() -> getInt("currentMessage") == 31); // the storm's message
		assertEquals(-1, storm[5]); // taken
		assertEquals(27, shots(0)[stormY * 8 + stormX]);
		assertEquals(1, getInt("blockedSide")); // the computer's side loses its next turns
		assertTrue((config()[15] & 1 << 5) != 0); // the tip is done
		key(FIRE);
		until(Show::myTurn, 120);
		assertEquals(0, ((int[]) get("shotLogLength"))[1]); // it did not fire
		assertEquals(2, getInt("blockedTurns"));
	}
}
