package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class TwoPlayerTest {

	/** A whole-screen message of two players on one phone, closed by a key. */
	private static void message(int id) throws Exception {
		until(() -> getInt("currentMessage") == id, 120);
		key(FIRE);
		until(() -> getInt("currentMessage") != id);
	}

	/** The side's own turn to aim, by hand. */
	private static boolean aiming(int side) throws Exception {
		return state() == 5 && getInt("currentSide") == side && getInt("blockingFlag") == 0 && getInt("boardSide") != side
				&& !(Boolean) get("replaying") && layer() == -1 && getInt("currentMessage") == -1;
	}

	/** The cells of the other side's board that a side has shot at. */
	private static int marked(int side) throws Exception {
		int n = 0;
		for (int c = 0; c < 64; c++) {
			n += shots(side)[c] != -1 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void bothPlayersPlaceTheirFleetsAndEachTurnIsShownAgainToTheOtherPlayer() throws Exception {
		toMenu(false);
		select(7); // Two players
		message(37); // player 1 places, player 2 looks away
		assertEquals(10, getInt("flags")); // no computer (2), one phone (8)
		assertEquals(0, getInt("currentSide"));
		assertEquals(4, count(0));
		key('0');
		message(38);
		assertEquals(1, getInt("currentSide"));
		key('0');

		// player 2 fires first; player 1's fleet is not shown to player 2
		until(() -> aiming(1));
		int shots1 = getInt("shotsPerTurn"); // one for each of the four units of the quick game's fleets
		volley();
		// player 1 takes the phone and sees player 2's turn again: from its start (the board as it
		// was) to the same shots; then player 1's own turn, which is shown again to player 2
		until(() -> getInt("currentMessage") == 40, 120);
		assertEquals(0, marked(1));
		message(40);
		until(() -> (Boolean) get("replaying") && state() == 9);
		message(41);
		until(() -> marked(1) == shots1);
		assertEquals(shots1, ((int[]) get("shotLogLength"))[1]);
		until(() -> aiming(0));
		int shots = getInt("shotsPerTurn");
		volley();
		until(() -> getInt("currentMessage") == 39, 120);
		assertEquals(0, marked(0));
		message(39);
		until(() -> (Boolean) get("replaying") && state() == 9);
		message(42);
		until(() -> marked(0) == shots);
		until(() -> aiming(1));
	}
}
