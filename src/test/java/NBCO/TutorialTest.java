package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class TutorialTest {

	private static int step() throws Exception {
		return getInt("tutorialStep");
	}

	/** The player's list of units at a turn's start (the tutorial asks for the acting unit). */
	private static void choosing() throws Exception {
		until(() -> state() == 12 && layer() == -1 && getInt("currentMessage") == -1);
	}

	/** Goes on from the list with the turn's shots. */
	private static void fire() throws Exception {
		key(RIGHT_SOFT);
		until(() -> layer() == 1);
		select(5); // Fire
		until(Show::myTurn);
	}

	/** A shot into the sea: a cell with no unit, not shot at yet. */
	private static void miss() throws Exception {
		for (int c = 0; c < 64; c++) {
			boolean free = shots(0)[c] == -1;
			for (int i = 0; i < count(1); i++) {
				byte[] u = units(1)[i];
				for (int k = 0; k < stat(u, 3); k++) {
					free &= u[2] + DX[u[4]] * k != c % 8 || u[3] + DY[u[4]] * k != c / 8;
				}
			}
			if (free) {
				fireAt(c % 8, c / 8);
				return;
			}
		}
	}

	@Test
	public void theTutorialTeachesEachKeyWithItsDialogsUpToTheSpecialAndTheWin() throws Exception {
		toMenu(false);
		select(5); // Tutorial: stage 0
		until(() -> state() == 4 && getInt("currentMessage") == 36); // its message waits for a key
		key(FIRE);
		until(() -> getInt("currentMessage") == -1 && getInt("dialogId") == 61);
		assertEquals(0, getInt("currentStage"));
		assertEquals(0, step());
		byte[] unit = units(0)[getInt("cursorIndex")];
		int direction = unit[4];
		key('*'); // not yet
		key(FIRE);
		assertEquals(direction, unit[4]);
		assertEquals(-4, unit[5]);
		key(unit[2] > 0 ? LEFT : RIGHT); // moving is step 0
		until(() -> step() == 1 && getInt("dialogId") == 63);
		key('*');
		until(() -> step() == 2 && getInt("dialogId") == 64);
		key(FIRE);
		until(() -> step() == 3 && getInt("dialogId") == 65);
		key('#');
		until(() -> step() == 4 && getInt("dialogId") == 66);
		assertEquals(-4, unit[5]); // taken back
		key('0');

		// aiming: step 5 points at the enemy's first ship, the first move is step 6, the first hit 7;
		// its second ship is hit and sunk first
		byte[] ship = units(1)[0];
		int[][] other = { { 4, 5 }, { 4, 4 }, { 4, 3 } };
		choosing();
		fire();
		until(() -> step() == 5 && getInt("dialogId") == 67);
		assertEquals(ship[2], ((int[]) get("lastCursorX"))[0]);
		int x = getInt("cursorCol");
		moveTo(x > 0 ? x - 1 : x + 1, getInt("cursorRow"));
		until(() -> step() == 6);
		fireAt(other[0][0], other[0][1]);
		fireAt(other[1][0], other[1][1]);
		until(() -> step() == 7);
		// the other side never fires in the tutorial: the turns are the player's, and hits and
		// misses charge the special
		choosing();
		fire();
		fireAt(other[2][0], other[2][1]);
		miss();
		choosing();
		fire();
		until(() -> step() == 9 && getInt("dialogId") == 70); // the special is charged
		miss();
		miss();
		choosing();
		assertEquals(0, ((byte[]) get("actingUnit"))[1]); // the cruiser
		key(RIGHT_SOFT);
		until(() -> layer() == 1);
		select(6); // Special: the scan shows the first ship, step 10
		until(Show::myTurn);
		assertEquals(0, getInt("actionType"));
		fireAt(ship[2], ship[3]);
		fireAt(ship[2] + 1, ship[3]); // no ship cell left unmarked: the third shot is not needed
		until(() -> step() == 10);
		assertTrue((ship[8] & 1) != 0);
		choosing();
		key('0'); // not at this step
		assertEquals(12, state());
		fire();
		until(() -> step() == 11 && getInt("dialogId") == 72);
		fireAt(ship[2], ship[3]);
		fireAt(ship[2] + 1, ship[3]);
		until(() -> layer() == 78); // won
	}
}
