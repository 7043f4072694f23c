package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class SpecialTest {

	/** The player's own turn in a stage that asks for the acting unit: the list of its units. */
	private static boolean choosing() throws Exception {
		return state() == 12 && getInt("currentSide") == getInt("playerSide") && layer() == -1 && getInt("currentMessage") == -1;
	}

	@Test
	public void theActingUnitIsChosenEachTurnAndItsSpecialIsFiredWhenCharged() throws Exception {
		toMenu(false);
		config()[10] = 4; // the campaign's progress as after stage 3: stage 4 asks for the acting unit, hits charge the special
		startGame(4);
		assertEquals(4, getInt("currentStage"));
		key('0');
		until(SpecialTest::choosing);
		// up and down pick a unit of the list
		byte[] first = (byte[]) get("actingUnit");
		key(DOWN);
		assertNotSame(first, get("actingUnit"));
		// the special is refused while uncharged
		key(RIGHT_SOFT);
		until(() -> layer() == 1);
		select(6); // Special
		until(() -> layer() == -1);
		assertEquals(12, state());
		// 0 goes on with the turn's shots; the hits charge the special
		key('0');
		until(Show::myTurn);
		assertEquals(-1, getInt("actionType"));
		volley();
		until(() -> ((int[]) get("specialCharge"))[0] == 6);

		// the next turn: a unit's special (the cruiser's, a scan of three cells that shows the
		// units there, while it is afloat)
		until(SpecialTest::choosing, 120);
		byte[] unit = (byte[]) get("actingUnit");
		for (int i = 0; i < count(0) && unit[1] != 0; i++) {
			key(DOWN);
			unit = (byte[]) get("actingUnit");
		}
		int special = stat(unit, 5);
		key(RIGHT_SOFT);
		until(() -> layer() == 1);
		select(6);
		until(Show::myTurn);
		assertEquals(special, getInt("actionType"));
		int before = ((int[]) get("shotLogLength"))[0];
		int[] scanned = targets(true).get(0);
		volley();
		until(() -> ((int[]) get("shotLogLength"))[0] > before);
		assertEquals(special + 1 << 3, ((byte[][]) get("shotLog"))[0][before] & 0xf8); // logged as the special
		assertEquals(1, ((int[]) get("counterSlots"))[special]);
		assertEquals(0, ((int[]) get("specialCharge"))[0]); // the charge is used
		if (special == 0) {
			assertEquals(3, getInt("shotsPerTurn"));
			for (int i = 0; i < count(1); i++) {
				byte[] u = units(1)[i];
				if (u[2] == scanned[0] && u[3] == scanned[1]) {
					assertTrue((u[8] & 1) != 0); // shown
				}
			}
		}
	}
}
