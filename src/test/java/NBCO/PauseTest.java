package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class PauseTest {

	/** Opens the pause menu with the right soft key; it holds the game while open. */
	private static void pause() throws Exception {
		key(RIGHT_SOFT);
		until(() -> layer() == 1 && focus() == 4);
		assertTrue((Boolean) get("cursorLocked"));
	}

	@Test
	public void thePauseMenuResumesShowsTheFleetsSetsOptionsEndsTheTurnAndQuits() throws Exception {
		toMenu(false);
		startGame(4);
		placeRest();
		pause();
		int frame = getInt("stateFrames");
		Thread.sleep(500);
		assertEquals(frame, getInt("stateFrames")); // held
		key(FIRE); // Resume
		until(() -> layer() == -1 && getInt("stateFrames") > frame);

		// the fleets: the player's, then with left or right the other's
		pause();
		select(9);
		until(() -> layer() == 14);
		assertEquals(0, getInt("viewSide"));
		key(RIGHT);
		assertEquals(1, getInt("viewSide"));
		key(FIRE);
		until(() -> layer() == 1);

		// options in play, stored when left
		select(10);
		until(() -> layer() == 20);
		key(FIRE); // sound off
		assertEquals(0, config()[0]);
		key(RIGHT_SOFT);
		until(() -> layer() == 1);

		// End turn: the shots are not fired and the computer has its turn
		select(8);
		until(() -> getInt("currentSide") == 1);
		assertEquals(0, ((int[]) get("shotLogLength"))[0]);

		// Quit: back to the main menu
		until(Show::myTurn, 120);
		pause();
		select(11);
		until(() -> state() == 1 && layer() == 1);
		toMenu(true);
		assertEquals(0, config()[0]); // the option set in play was kept
	}
}
