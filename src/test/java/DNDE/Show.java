package DNDE;

import static suite.Phone.*;

import java.util.ArrayList;
import java.util.List;

import suite.Phone.Condition;

/** Drives DNDE on the headless phone through its own key handler, as a player would. */
final class Show {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Waits until the condition holds, for at most the given seconds of the game's own time. The
	 * game draws 20 frames a second, fewer on a busy machine, so its frames are counted: the wait
	 * fails only once the game has drawn that many without getting there, or none for a minute.
	 */
	static void until(Condition c, int seconds) throws Exception {
		waitForFrames(c, () -> (Long) get("frameStart"), seconds * 20);
	}

	/** Waits for at most a minute of the game's time, far longer than any single step takes. */
	static void until(Condition c) throws Exception {
		until(c, 60);
	}

	/**
	 * Ends a game still running as it ends itself: the phone's destroyApp would leave its loop
	 * running, drawing onto the next phone as that one is set up.
	 */
	static void end() throws Exception {
		if (!ended()) {
			set("exitRequested", true);
			until(suite.Phone::ended);
		}
	}

	/** Starts the game and returns the screens (gameMode) it went through up to the title. */
	static List<Integer> boot(boolean skipWaits) throws Exception {
		return boot(skipWaits, false);
	}

	static List<Integer> boot(boolean skipWaits, boolean again) throws Exception {
		end();
		if (again) {
			restart("DNDE");
		} else {
			start("DNDE");
		}
		List<Integer> modes = new ArrayList<Integer>();
		until(() -> {
			int mode = getInt("gameMode");
			if (modes.isEmpty() || modes.get(modes.size() - 1) != mode) {
				modes.add(mode);
			}
			// the timed text screens are let run out at once (the game sets startTime on entering
			// them, so the write is made again until the screen changes)
			if (skipWaits && (mode == 2 || mode == 4)) {
				set("startTime", 0L);
			}
			return mode == 6;
		}, 120);
		return modes;
	}

	/** Boots with no records and opens the main menu. */
	static void toMenu() throws Exception {
		toMenu(false);
	}

	/** Boots, with no records or again with the kept ones, and opens the main menu. */
	static void toMenu(boolean again) throws Exception {
		boot(true, again);
		while (mode() == 6) {
			key(FIRE);
		}
		until(() -> getInt("gameMode") == 7 && getInt("panelHalfHeight") == 115);
	}

	/** Presses a key once the game takes keys again, and waits until a frame has handled it (or it ended the game). */
	static void key(int code) throws Exception {
		until(() -> getInt("inputLock") == 0 && getInt("keyCode") == -1);
		press(code);
		until(() -> ended() || getInt("keyCode") == -1);
	}

	static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	static int mode() throws Exception {
		return getInt("gameMode");
	}

	/** Selects the main-menu item with the given id (1 promo, 2 play, 4 and 5 locked, 6 options, 7 help, 8 about, 9 exit). */
	static void menu(int item) throws Exception {
		until(() -> getInt("gameMode") == 7 && getInt("panelHalfHeight") == 115);
		int[] items = (int[]) get("menuItemIds");
		int index = 0;
		while (items[index] != item) {
			index++;
		}
		while (getInt("selection") != index) {
			key(DOWN);
		}
		key(FIRE);
	}

	static int sub() throws Exception {
		return getInt("menuIndex");
	}

	static int state() throws Exception {
		return ((Number) get("bankerState")).intValue();
	}

	/** From the main menu: Play, the name (typed when none is stored, else kept), on to the board. */
	static void startGame() throws Exception {
		menu(2);
		enterName();
		key(LEFT_SOFT);
		until(() -> mode() == 9 && sub() == 0);
		key(RIGHT_SOFT); // skips the host's intro
		until(() -> sub() == 0 && getInt("introDialog") == 69);
		key(RIGHT_SOFT); // past the greeting
		until(() -> sub() == 2 && getInt("boardPhase") == 2);
	}

	/** On the name-entry screen: types BOB where no name is stored, else keeps it. */
	static void enterName() throws Exception {
		if (!(Boolean) get("nameChoiceShown")) {
			keys('2', 2); // B
			keys('6', 3); // O
			keys('2', 2); // B
			until(() -> "BOB".equals(get("playerName")));
		}
	}

	/** Plays on, skipping what can be skipped, until the banker's offer, or keep or swap, waits for an answer. */
	static void playToOffer() throws Exception {
		until(() -> {
			int sub = sub();
			if (sub == 2 && getInt("boardPhase") == 2 && !(Boolean) get("animationRunning") && !(Boolean) get("boxOpening")) {
				key(FIRE); // opens the box under the cursor, or picks the player's own
			} else if (sub == 3 && ((Number) get("valueListMode")).intValue() == 2 || sub == 7) {
				key(FIRE);
			} else if (sub == 4) {
				int state = state();
				if (state == 1 || state == 2 || state == 5 || state == 9) {
					key(RIGHT_SOFT);
				} else if (state == 3 || state == 4) {
					key('5');
				}
				return (state == 8 || state == 10) && !(Boolean) get("transitioning") && !(Boolean) get("firstFrame");
			}
			return false;
		}, 300);
	}

	/** In the in-game menu, selects the item with the given id (16 promo, 17 resume, 18 sound, 19 help, 20 quit to the menu, 21 exit). */
	static void inGame(int item) throws Exception {
		while (getInt("selection") != item) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** Leaves a running game through the in-game menu's exit. */
	static void exitGame() throws Exception {
		key(LEFT_SOFT);
		until(() -> sub() == 5);
		inGame(21);
		key(LEFT_SOFT);
		until(suite.Phone::ended);
	}

	/** On the final result screen: confirms until the game ends, as it does after a game. */
	static void finishGame() throws Exception {
		until(() -> {
			if (!ended()) {
				press(FIRE);
				Thread.sleep(200);
			}
			return ended();
		}, 120);
	}
}
