package NBCO;

import static suite.Phone.*;

import java.util.ArrayList;
import java.util.List;

import suite.Phone.Condition;

/** Drives NBCO on the headless phone through its own key handler, as a player would. */
final class Show {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Waits until the condition holds, for at most the given seconds of the game's own time: the
	 * game draws about 12 frames a second, fewer on a busy machine, so its frames are counted and
	 * the wait fails only once it has drawn that many without getting there, or none for a minute.
	 */
	static void until(Condition c, int seconds) throws Exception {
		waitForFrames(c, () -> getInt("framesDrawn"), seconds * 12);
	}

	static void until(Condition c) throws Exception {
		until(c, 60);
	}

	/** The state on top of the game's state stack. */
	static int state() throws Exception {
		return ((int[]) get("stateStack"))[getInt("stateTop")] & 0x7fffffff;
	}

	/** The node that the top UI layer was made from, or -1 with no layer open. */
	static int layer() throws Exception {
		int top = getInt("topLayer");
		return top == 65535 ? -1 : ((char[]) get("nodes"))[2 + ((char[]) get("layerBases"))[top]];
	}

	/** The focused node of the top UI layer. */
	static int focus() throws Exception {
		return ((char[]) get("nodes"))[((char[]) get("layerBases"))[getInt("topLayer")]];
	}

	/** Presses a key and returns once a frame has taken it and the next one is drawn. */
	static void key(int code) throws Exception {
		press(code);
		waitUntil(() -> getInt("pendingPresses") == 0, LIMIT);
		int frame = getInt("framesDrawn");
		waitUntil(() -> ended() || getInt("framesDrawn") - frame >= 2, LIMIT);
	}

	/** Starts the game, with no records or again with the kept ones, and waits for the title to take keys. */
	static void boot(boolean again) throws Exception {
		if (again) {
			restart("NBCO");
		} else {
			start("NBCO");
		}
		until(() -> state() == 1 && layer() == 267 && getInt("stateFrames") > 6);
	}

	/** Boots and opens the main menu. */
	static void toMenu(boolean again) throws Exception {
		boot(again);
		key(FIRE);
		until(() -> layer() == 1);
	}

	/** In the main menu (or another list), moves to the item node and selects it. */
	static void select(int item) throws Exception {
		while (focus() != item) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** The options and progress (configValues). */
	static int[] config() throws Exception {
		return (int[]) get("configValues");
	}

	/** Selects a game of the main menu and waits for the placement of its first unit. */
	static void startGame(int item) throws Exception {
		select(item);
		until(Show::placing);
	}

	/** A unit to place is selected and stands under the cursor (its random place is drawn first). */
	static boolean placing() throws Exception {
		int index = getInt("cursorIndex");
		if (state() != 4 || index == -1 || getInt("currentMessage") != -1) {
			return false;
		}
		byte[] unit = units(getInt("currentSide"))[index];
		return unit[5] == -4 && unit[2] == getInt("cursorCol") && unit[3] == getInt("cursorRow");
	}

	static byte[][] units(int side) throws Exception {
		return ((byte[][][]) get("unitRecords"))[side];
	}

	static int count(int side) throws Exception {
		return ((byte[]) get("unitCounts"))[side];
	}

	/** Entry k of the unit's type row: 3 its length, 6 1 for a fighting unit. */
	static int stat(byte[] unit, int k) throws Exception {
		return ((short[]) get("unitStats"))[unit[1] * 12 + k];
	}

	/** The shots of a side on the other side's board (-1 not shot at). */
	static byte[] shots(int side) throws Exception {
		return ((byte[][]) get("shotGrids"))[side];
	}

	static final int[] DX = { 1, 0, -1, 0 }, DY = { 0, -1, 0, 1 };

	/** The player's turn to aim at the other board, with nothing shown over it, or the stage's end. */
	static boolean myTurn() throws Exception {
		return state() == 11 || state() == 5 && getInt("currentSide") == getInt("playerSide") && getInt("blockingFlag") == 0
				&& getInt("boardSide") != getInt("currentSide") && layer() == -1 && getInt("currentMessage") == -1;
	}

	/** Places the rest of the fleet with 0 and waits for the player's first aim. */
	static void placeRest() throws Exception {
		key('0');
		until(Show::myTurn);
	}

	/** Moves the cursor to a cell of the board with the arrows, a frame each. */
	static void moveTo(int x, int y) throws Exception {
		while (getInt("cursorCol") != x || getInt("cursorRow") != y) {
			int cx = getInt("cursorCol"), cy = getInt("cursorRow");
			press(cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP);
			until(() -> getInt("cursorCol") != cx || getInt("cursorRow") != cy, 5);
		}
	}

	/** Aims at the cell and fires: one shot of the turn is used. */
	static void fireAt(int x, int y) throws Exception {
		moveTo(x, y);
		int left = getInt("shotsRemaining");
		press(FIRE);
		until(() -> getInt("shotsRemaining") != left || state() != 5, 5);
	}

	/** The cells of the other side's units (fighting ones, or all) not shot at yet. */
	static List<int[]> targets(boolean fighting) throws Exception {
		int side = getInt("currentSide");
		List<int[]> cells = new ArrayList<int[]>();
		for (int i = 0; i < count(1 - side); i++) {
			byte[] u = units(1 - side)[i];
			if (u[5] > 0 && (!fighting || stat(u, 6) == 1)) {
				for (int k = 0; k < stat(u, 3); k++) {
					int x = u[2] + DX[u[4]] * k, y = u[3] + DY[u[4]] * k;
					if (shots(side)[y * getInt("mapCols") + x] == -1) {
						cells.add(new int[] { x, y });
					}
				}
			}
		}
		return cells;
	}

	/** Fires the turn's shots at the other side's fighting units. */
	static void volley() throws Exception {
		for (int[] c : targets(true)) {
			if (getInt("shotsRemaining") == 0 || state() != 5) {
				break;
			}
			fireAt(c[0], c[1]);
		}
	}

	/** Plays the player's turns at the other side's fleet until the stage ends. */
	static void playToWin() throws Exception {
		while (true) {
			until(Show::myTurn, 120);
			if (state() == 11) {
				return;
			}
			volley();
		}
	}
}
