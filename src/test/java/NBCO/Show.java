package NBCO;

import static suite.Phone.*;

/** Drives NBCO on the headless phone through its own key handler, as a player would. */
final class Show {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The state on top of the game's state stack. */
	static int state() throws Exception {
		return ((int[]) get("unitFlags"))[getInt("activeSlot")] & 0x7fffffff;
	}

	/** The node that the top UI layer was made from, or -1 with no layer open. */
	static int layer() throws Exception {
		int top = getInt("curIndex");
		return top == 65535 ? -1 : ((char[]) get("cells"))[2 + ((char[]) get("labelChars"))[top]];
	}

	/** The focused node of the top UI layer. */
	static int focus() throws Exception {
		return ((char[]) get("cells"))[((char[]) get("labelChars"))[getInt("curIndex")]];
	}

	/** Presses a key and returns once a frame has taken it. */
	static void key(int code) throws Exception {
		press(code);
		waitUntil(() -> getInt("cursorRow2") == 0, 5000);
		Thread.sleep(150);
	}

	/** Starts the game, with no records or again with the kept ones, and waits for the title to take keys. */
	static void boot(boolean again) throws Exception {
		if (again) {
			restart("NBCO");
		} else {
			start("NBCO");
		}
		waitUntil(() -> state() == 1 && layer() == 267 && getInt("selectedIndex") > 6, 60000);
	}

	/** Boots and opens the main menu. */
	static void toMenu(boolean again) throws Exception {
		boot(again);
		key(FIRE);
		waitUntil(() -> layer() == 1, 5000);
	}

	/** In the main menu (or another list), moves to the item node and selects it. */
	static void select(int item) throws Exception {
		while (focus() != item) {
			key(DOWN);
		}
		key(FIRE);
	}
}
