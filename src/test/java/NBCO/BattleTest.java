package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BattleTest {

	@Test
	public void aTurnsShotsAreAimedAnimatedAndResolvedThenTheComputerFiresBack() throws Exception {
		toMenu(false);
		startGame(4);
		placeRest();
		// a shot for each of the player's five fighting units
		assertEquals(5, getInt("shotsPerTurn"));
		assertEquals(5, getInt("shotsRemaining"));
		int[] hit = targets(true).get(0);
		int cell = hit[1] * 8 + hit[0];
		fireAt(hit[0], hit[1]);
		assertEquals(4, getInt("shotsRemaining"));
		assertEquals(4, shots(0)[cell] & 7); // marked
		// fire on a marked cell takes the mark back, and a cell can be marked once
		fireAt(hit[0], hit[1]);
		assertEquals(5, getInt("shotsRemaining"));
		assertEquals(-1, shots(0)[cell]);
		fireAt(hit[0], hit[1]);
		int[] miss = emptyCell();
		fireAt(miss[0], miss[1]);
		assertEquals(3, getInt("shotsRemaining"));

		// the last shots end the aiming: the camera's move, the shots' flight and their resolution
		List<Integer> states = new ArrayList<Integer>();
		for (int[] c : targets(true)) {
			if (getInt("shotsRemaining") == 0) {
				break;
			}
			if (c[0] != hit[0] || c[1] != hit[1]) {
				fireAt(c[0], c[1]);
			}
		}
		until(() -> {
			int s = state();
			if (states.isEmpty() || states.get(states.size() - 1) != s) {
				states.add(s);
			}
			return getInt("currentSide") == 1;
		});
		assertTrue(states.toString(), states.indexOf(6) < states.indexOf(9) && states.indexOf(9) < states.indexOf(10));
		// five shots in the player's log: four hits on units, the miss
		assertEquals(5, ((int[]) get("shotLogLength"))[0]);
		byte[] struck = findUnit(1, hit[0], hit[1]);
		assertTrue(struck[5] < stat(struck, 3)); // one cell fewer whole

		// the computer aims at the player's board and fires its shots, then the turn comes back
		until(() -> ((int[]) get("shotLogLength"))[1] > 0, 120);
		until(Show::myTurn, 120);
		assertEquals(0, getInt("currentSide"));
		assertEquals(((byte[]) get("unitsAfloat"))[1], ((int[]) get("shotLogLength"))[1]);
		assertEquals(25, shots(0)[cell]); // the marks: a hit on a fighting unit, a miss
		assertEquals(24, shots(0)[miss[1] * 8 + miss[0]]);
	}

	@Test
	public void sinkingTheFleetWinsWithResultsAndUnlocksTheNextStageKeptAcrossARestart() throws Exception {
		toMenu(false);
		startGame(4);
		placeRest();
		// a miss first, so the winning volley has shots to spare once every cell left is aimed at
		int[] miss = emptyCell();
		fireAt(miss[0], miss[1]);
		playToWin();
		until(() -> layer() == 78); // won
		for (int i = 0; i < count(1); i++) {
			assertTrue(stat(units(1)[i], 6) != 1 || units(1)[i][5] < 0); // every fighting unit sunk
		}
		key(FIRE);
		until(() -> layer() == 85); // the stage's end: the rank
		assertTrue(text(6673).length() > 0);
		key(FIRE);
		until(() -> state() == 1 && layer() == 553); // the results screen, which stored the progress
		assertEquals("16", text(6657)); // shots: the 15 cells and the miss, not the spare ones
		assertEquals("93", text(6659)); // hit %
		assertEquals("5", text(6663)); // sunk
		assertEquals(2, config()[10]); // the next stage unlocked
		assertEquals(1, config()[8]); // a stage won
		int best = ((int[]) get("bestScores"))[1];
		assertTrue(best > 0);
		toMenu(true);
		assertEquals(2, config()[10]);
		assertEquals(best, ((int[]) get("bestScores"))[1]);
	}

	private static byte[] findUnit(int side, int x, int y) throws Exception {
		for (int i = 0; i < count(side); i++) {
			byte[] u = units(side)[i];
			for (int k = 0; k < stat(u, 3); k++) {
				if (u[2] + DX[u[4]] * k == x && u[3] + DY[u[4]] * k == y) {
					return u;
				}
			}
		}
		return null;
	}

	/** The first cell of the computer's board with no unit on it. */
	private static int[] emptyCell() throws Exception {
		int c = 0;
		while (findUnit(1, c % 8, c / 8) != null) {
			c++;
		}
		return new int[] { c % 8, c / 8 };
	}

	/** A text the game writes its values into, up to its padding. */
	static String text(int id) throws Exception {
		return new String(((byte[][][]) get("mapLayers"))[id >> 8][id & 0xff]).trim();
	}
}
