/*
 * Plays a box game refusing every banker offer, checking the first offer against one recomputed
 * from the game's own arrays, the opened-box counts at the first offer and at keep or swap, and
 * that swapping wins the first closed box's value.
 */
package DNDE;

import static DNDE.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class BoxGameTest {

	/** The banker's offer: the average of the values still in play, in pence, times the round's percentage, in whole pounds. */
	private static int expectedOffer(int percent) throws Exception {
		int[] values = (int[]) get("prizeValues");
		boolean[] opened = (boolean[]) get("boxOpened");
		boolean[] revealed = (boolean[]) get("valueRevealed");
		int own = getInt("ownValue");
		// Starts at 1 for the player's own box, then adds each unopened one, so the divisor is
		// never zero.
		int left = 1;
		for (boolean b : opened) {
			left += b ? 0 : 1;
		}
		long points = pence(values, own) / left;
		for (int i = 0; i < 26; i++) {
			points += revealed[i] ? 0 : pence(values, i) / left;
		}
		long offer = points * percent / 100;
		// Above 100 the offer is cut to a whole 100: 12345 becomes 12300.
		return (int) (offer > 100 ? offer - offer % 100 : offer);
	}

	private static long pence(int[] values, int i) {
		// Indexes 0 to 2 already hold pence; the rest are pounds, so they are multiplied by 100.
		return i < 3 ? values[i] : 100L * values[i];
	}

	@Test
	public void refusingEveryOfferLeadsToKeepOrSwapAndTheSwappedBoxIsWon() throws Exception {
		toMenu();
		startGame();
		playToOffer();
		assertEquals(6, count((boolean[]) get("boxOpened")) - 1);
		assertEquals(expectedOffer(25), getInt("currentOffer"));
		// State 8 is an offer waiting for an answer; the loop ends at state 10, keep or swap.
		while (state() == 8) {
			key(RIGHT_SOFT); // no deal
			until(() -> state() != 8);
			playToOffer();
		}
		assertEquals(10, state());
		assertEquals(24, count((boolean[]) get("boxOpened")) - 1);
		int other = ((int[]) get("boxValues"))[getInt("firstClosedBox")];
		key(LEFT_SOFT); // swap
		until(() -> sub() == 9);
		assertEquals(other, getInt("ownValue"));
		int[] values = (int[]) get("prizeValues");
		assertEquals(pence(values, other), getInt("winnings"));
		finishGame();
	}

	private static int count(boolean[] a) {
		int n = 0;
		for (boolean b : a) {
			n += b ? 1 : 0;
		}
		return n;
	}
}
