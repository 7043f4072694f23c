package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class PlacementTest {

	@Test
	public void aNewGameShowsItsStageThenTheFleetIsPlacedByHandAndTheComputerPlacesItsOwn() throws Exception {
		toMenu(false);
		select(4); // New game: the campaign's next stage, the first
		until(() -> state() == 0 && getInt("cellCount") == 1);
		assertEquals(5633, getInt("stageTitleId")); // the stage's title and description on its loading screen
		assertEquals(5889, getInt("stageTextId"));
		until(Show::placing);
		assertEquals(1, getInt("currentStage"));

		// the selected unit goes with the cursor
		byte[] unit = units(0)[getInt("cursorIndex")];
		int x = unit[2], y = unit[3];
		key(x > 0 ? LEFT : RIGHT);
		assertEquals(x > 0 ? x - 1 : x + 1, unit[2]);
		assertEquals(y, unit[3]);
		// * turns it between its two directions
		int direction = unit[4];
		key('*');
		assertEquals(1 - direction, unit[4]);
		// fire places it (its cells count as its health) and takes the next unit
		int placed = getInt("cursorIndex");
		key(FIRE);
		assertEquals(stat(unit, 3), unit[5]);
		assertNotEquals(placed, getInt("cursorIndex"));
		// a unit is not placed over another: fire is refused there
		byte[] next = units(0)[getInt("cursorIndex")];
		for (int turn = 0; turn < 2 && getBoolean("dragging"); turn++) {
			// onto a cell of the placed unit where the next one stays whole on the board
			int length = stat(next, 3);
			for (int k = 0; k < stat(unit, 3); k++) {
				int cx = unit[2] + DX[unit[4]] * k, cy = unit[3] + DY[unit[4]] * k;
				if ((next[4] != 0 || cx + length <= 8) && (next[4] != 1 || cy - length + 1 >= 0)) {
					moveTo(cx, cy);
					break;
				}
			}
			if (getBoolean("dragging")) {
				key('*');
			}
		}
		assertFalse(getBoolean("dragging")); // no preview where it does not fit
		int selected = getInt("cursorIndex");
		key(FIRE);
		assertEquals(selected, getInt("cursorIndex"));
		assertEquals(-4, next[5]);
		// # takes the unit placed before again
		key('#');
		assertEquals(placed, getInt("cursorIndex"));

		// 0 places the rest, and the computer has placed its fleet: every unit on the board, none on another
		placeRest();
		for (int side = 0; side < 2; side++) {
			boolean[] taken = new boolean[64];
			for (int i = 0; i < count(side); i++) {
				byte[] u = units(side)[i];
				assertTrue(u[5] > 0);
				for (int k = 0; k < stat(u, 3); k++) {
					int cx = u[2] + DX[u[4]] * k, cy = u[3] + DY[u[4]] * k;
					assertTrue(cx >= 0 && cx < 8 && cy >= 0 && cy < 8);
					assertFalse(taken[cy * 8 + cx]);
					taken[cy * 8 + cx] = true;
				}
			}
		}
	}

	private static boolean getBoolean(String name) throws Exception {
		return (Boolean) get(name);
	}
}
