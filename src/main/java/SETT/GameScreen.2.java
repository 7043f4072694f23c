/*
 * Drives the game one frame at a time and holds the shared state for it in static fields. `tick`
 * sleeps about 30 ms. It then handles a pending error or reset, runs the update for the current
 * `screenState`, and paints through `paintPhase`. After that it flushes storage, fires a delayed
 * sound and shuts down when the state is -1. Alongside this sit a bounded grid path search, an
 * off-screen drawing buffer, a camera that follows a unit, and a scripted scene player. In the
 * scene player, `parseScript` indexes a byte script into groups of slots, `beginScene` starts one
 * group, and `stepAll` advances its keyframes each frame.
 */
package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas {
	static byte[][] primaryData;
	static byte[] spriteData;
	static final int[][] emptyGrid = new int[0][];
	static int dirtyFlags;
	static int cursorY2;
	static int frameTick2 = 0;
	static Sprite[] sprites;
	/**
	 * `findPath` fills this with one entry per step, first move at index 0: (1+dx) in the low four
	 * bits and (1+dy) in the next four.
	 */
	static int[] boardLayout;
	/**
	 * Number of steps in the last path found by `findPath`.
	 */
	static int queueHead;
	/**
	 * `queueTail` and `hitX` end up as the path's end point: the start plus every step.
	 */
	static int queueTail;
	static int hitX;
	static int hitY;
	static int addItem;
	static int cursorX;
	static int bestIndex;
	static boolean hasSaveSlot;
	static int[] cardIds;
	static int[] nodeY;
	static int[] nodeCost;
	static int[] nodeParent;
	static byte[] nodeOpen;
	static int count;
	static int closedCount;
	static int[] cellFlags;
	static int dragStartX2;
	static int cursorX2;
	static int cursorY3;
	static int selectedIndex;
	static Image sheetImage;
	static Graphics screenGraphics;
	static Graphics graphics;
	static Sprite2 activeUnit;
	/**
	 * Remaining camera shake in pixels; `clampCamera` alternates the shake's sign and counts it
	 * down by one each call.
	 */
	static int menuIndex;
	static byte[] mapData;
	static int turnCount;
	/**
	 * Id of each script group, in script order; `indexOfValue` searches it.
	 */
	static short[] itemKinds;
	/**
	 * Slot count of each group, so the sum of the counts before a group is the index of its first
	 * slot.
	 */
	static byte[] mapBytes;
	static int energy;
	/**
	 * Start offset of each slot's record in `colBuffer`, with one extra final entry holding the
	 * end offset, so `tileShorts[i + 1]` bounds slot i.
	 */
	static short[] tileShorts;
	static byte[] colBuffer;
	/**
	 * Per-slot frame counter; `startSlot` sets it to -1 so the first step reaches 0 and matches a
	 * keyframe at time 0.
	 */
	static short[] cardLevels;
	static byte[] rawPage;
	/**
	 * Per-slot bits: 1 comes from the script and enables interpolation between keyframes, 2 marks
	 * persistent, and 4 marks started.
	 */
	static byte[] cityFlags;
	/**
	 * Offset of the slot's next keyframe in `colBuffer`, or -1 once the slot has run out of
	 * keyframes.
	 */
	static short[] cardCosts;
	/**
	 * `cityX` and `cityY` hold the per-frame step, in 8.8 fixed point, towards the next keyframe's
	 * target.
	 */
	static int[] cityX;
	static int[] cityY;
	static Sprite2[] cards;
	/**
	 * `cameraX` and `cameraY` are the slot count and first slot index of the scene `beginScene`
	 * started; `stepAll` and `releaseAll` walk exactly this range.
	 */
	static int cameraX;
	static int cameraY;
	static boolean soundOn;
	static int fadeLevel;
	/**
	 * Keys of scenes already begun; the list ends at the first zero, which is why `beginScene`
	 * adds one to every key.
	 */
	static short[] iconIds = new short[128];
	static Sprite2 cursorUnit;
	static int effectCount;
	static int alphaLevel;
	static int gold;
	static int centerX;
	static int centerY;
	static int pressX;
	static int busy;
	static int level = 12;
	static Sprite2 cursorUnit2;
	/**
	 * Its `posX` and `posY` are the view offset in 8.8 fixed point: world position plus camera
	 * gives screen position.
	 */
	static Sprite2 camera;
	static int lastScroll = 0;
	static int idleTicks;
	static int lastMenuItem = -1;
	static int lastTouchTime;
	static int buttonCount;
	static Sprite2[] actorList;
	public static int defaultTimeout = gameDuration;
	public static String errorMessage = null;
	public static int maxPlayers = 2;
	static int mapWidth;
	static int mapHeight;
	static int deathCount;
	static int frameHeight;
	static int frameCounter2;
	static int bossTimer;
	static int goldReward;
	static int expNeeded;
	static int buildingCount;
	static int buildProgress;
	static int buildMax;
	static int buildStart;
	static short[] cellFlags2;
	static int bonus;
	static Sprite2[] unitObjects;
	static int enemyCount;
	static int bannerCount;
	static byte[] cardData;
	/**
	 * A positive value arms one sound, played once more than 500 ms have passed; -1 disarms it.
	 */
	static long lastTick;
	static int labelX;
	static int labelY;
	static boolean allowBuild;

	/**
	 * Searches outward from the start, one node cost per step, and gives up once the best node's
	 * cost reaches 12. `visitNode` and `findBestNode` pick the next node. The target and flag are
	 * stored in statics before the first `addNode`.
	 */
	static void findPath(int startX, int startY, int targetX, int targetY, boolean flag) {
		hitY = targetX;
		addItem = targetY;
		cursorX = 0;
		hasSaveSlot = flag;
		count = 0;
		bestIndex = 0;
		closedCount = 0;
		addNode(startX, startY, 0, 0, 0);

		while (nodeCost[bestIndex] < 12) {
			nodeOpen[bestIndex] = 1;
			--closedCount;
			int cost = nodeCost[bestIndex] + 1;
			// visit the eight neighbours of the current node
			if (visitNode(cardIds[bestIndex] - 1, nodeY[bestIndex], cost, bestIndex)
					|| visitNode(cardIds[bestIndex] + 1, nodeY[bestIndex], cost, bestIndex)
					|| visitNode(cardIds[bestIndex], nodeY[bestIndex] - 1, cost, bestIndex)
					|| visitNode(cardIds[bestIndex], nodeY[bestIndex] + 1, cost, bestIndex)
					|| visitNode(cardIds[bestIndex] - 1, nodeY[bestIndex] - 1, cost, bestIndex)
					|| visitNode(cardIds[bestIndex] + 1, nodeY[bestIndex] - 1, cost, bestIndex)
					|| visitNode(cardIds[bestIndex] - 1, nodeY[bestIndex] + 1, cost, bestIndex)
					|| visitNode(cardIds[bestIndex] + 1, nodeY[bestIndex] + 1, cost, bestIndex)
					|| closedCount == 0) {
				// Reached when a neighbour visit returns true, which skips the remaining
				// neighbours because `||` short-circuits, or when `closedCount` has fallen back to
				// zero.
				break;
			}

			findBestNode();
			if ((cursorX & 495) == 495) {
				break;
			}
		}

		// The path length equals the cost of the node where the search stopped; the step loop
		// below fills `boardLayout` from the last step back to the first.
		queueHead = nodeCost[bestIndex];
		queueTail = startX;
		hitX = startY;
		int node = bestIndex;

		// walk back along the parents and store each step as a packed offset
		for (int step = queueHead - 1; step >= 0; --step) {
			int parent = nodeParent[node];
			int dx = cardIds[node] - cardIds[parent];
			int dy = nodeY[node] - nodeY[parent];
			queueTail += dx;
			hitX += dy;
			// The offsets are packed as one-based values so they are never negative. For example,
			// dx = 1 and dy = -1 store 2 | (0 << 4) = 2, and dx = -1 and dy = 1 store 0 | (2 << 4)
			// = 32.
			boardLayout[step] = 1 + dx;
			boardLayout[step] |= 1 + dy << 4;
			node = parent;
		}

	}

	/**
	 * Points both sprite classes at the current `screen` first, so each state's draw call paints
	 * there. An exception from a draw is dropped so the frame still completes.
	 */
	private static void paintPhase() {
		Sprite.setGraphics(screen);
		Sprite2.setGraphics(screen);

		try {
			switch (screenState) {
			case 0:
				drawTitleScreen();
				break;
			case 1:
			case 2:
			case 7:
			case 10:
			case 11:
			default:
				break;
			case 3:
				drawMenuFrame();
				break;
			case 4:
				drawFrame();
				break;
			case 5:
				drawCurrentScreen();
				break;
			case 6:
				drawActionPanel();
				break;
			case 8:
				renderFrame();
				break;
			case 9:
				paintScreen();
			}
		} catch (Exception ex) {
		}

		// Draw calls such as `drawBoard` narrow the clip, so it is reset to the full 176 by 220
		// area for the next frame.
		screen.setClip(0, 0, 176, 220);
	}

	/**
	 * Order matters here: error and reset handling, then the update for `screenState`, then paint,
	 * storage flush and the delayed sound. Shutdown comes last, so a state of -1 set during the
	 * update still exits in the same tick.
	 */
	final void tick() throws Exception {
		try {
			Thread.sleep(30L);
		} catch (Exception ex) {
		}

		++idleTicks;
		if (errorMessage != null) {
			finishLoad();
			errorMessage = null;
			Game.pauseState.reset();
		}

		if (resetPending) {
			// A reset forces a full redraw, and `frameTick2` = 4 keeps forcing it. The block below
			// decrements it at once, so this tick and the next three repaint everything.
			dirtyFlags = -1;
			cursorY2 = -1;
			frameTick2 = 4;
			bonus = 0;
			if (allowBuild && (screenState == 5 || screenState == 6 && bossTimer == 1)) {
				checkRetreat();
			}

			resetInput();
		}

		if (frameTick2 > 0) {
			--frameTick2;
			dirtyFlags = -1;
			cursorY2 = -1;
		}

		try {
			switch (screenState) {
			case 0:
				loadStage();
				break;
			case 1:
			case 2:
			case 7:
			case 10:
			case 11:
			default:
				break;
			case 3:
				runPhase2();
				break;
			case 4:
				runLoadPhase();
				break;
			case 5:
				updateScreen2();
				break;
			case 6:
				handleOptionKeys();
				break;
			case 8:
				processInput();
				break;
			case 9:
				updateScreen();
				break;
			case 12:
				flushSession();
			}
		} catch (Exception ex) {
		}

		// Painting is skipped while `idleTicks` is negative, and once the state has become -1.
		if (idleTicks >= 0 && screenState != -1) {
			try {
				paintPhase();
			} catch (Exception ex) {
			}
		}

		try {
			Storage.flush();
		} catch (Exception ex) {
		}

		if (System.currentTimeMillis() - lastTick > 500L && lastTick > 0L) {
			playSound(0, labelX, labelY);
			lastTick = -1L;
		}

		if (screenState == -1) {
			stopMusic();
			unloadResources();
			Game.midlet.destroyApp(false);
		}

	}

	private static void initCellFlags() {
		// `emptyGrid` always has length 0, so this always leaves `cellFlags` as an empty array and
		// the loop never runs.
		cellFlags = new int[emptyGrid.length];

		for (int i = 0; i < cellFlags.length; ++i) {
			cellFlags[i] = 0;
		}

	}

	/**
	 * Starts the scroller with its first entry at y 193, the lower edge of the area `drawBoard`
	 * clips to (27 + 166), with the sprite height of `sprites[3]` as the gap between entries.
	 */
	private static void resetScroll() {
		dragStartX2 = 193;
		cursorX2 = 0;
		cursorY3 = 0;
		selectedIndex = sprites[3].height;
	}

	private static void handleScroll() {
		// The list drifts up 2 px per tick; key 1 makes the net step +4 and key 2 makes it -6.
		int delta = -2;
		if (isKeyDown(1)) {
			delta += 6;
		} else if (isKeyDown(2)) {
			delta -= 4;
		}

		dragStartX2 += delta;
		if (delta < 0) {
			// Once the first entry's bottom edge, its top plus the height `cursorY3` stored by
			// `drawBoard`, passes above the clip top at 27, the next of the nine frames (0 to 8,
			// wrapping) becomes first and the start moves down by that height.
			if (dragStartX2 + cursorY3 < 27) {
				if (cursorX2 == 8) {
					cursorX2 = 0;
				} else {
					++cursorX2;
				}

				dragStartX2 += cursorY3;
			}
		} else if (dragStartX2 > 27) {
			if (cursorX2 == 0) {
				cursorX2 = 8;
			} else {
				--cursorX2;
			}

			// The frame that now comes first is drawn once so that `getScreenHeight` reports its
			// height, and the start moves up by that height plus the gap.
			drawBufferAt(3, getSpriteFrame(cursorX2), 17, 158);
			dragStartX2 = dragStartX2 - getScreenHeight() - selectedIndex;
		}

		handleInput(1);
	}

	private static void writeVersion() {
		byte[] text = getSpriteFrame(1);
		byte[] version = ((MIDlet) Game.midlet).getAppProperty("MIDlet-Version").getBytes();
		int start = 0;

		// the version is written over the text from the first '^' on
		for (int i = 0; i < text.length; ++i) {
			// `start` stays 0 when no marker is found, so the version then overwrites the text
			// from its beginning.
			if ((text[i] & 255) == 94) {
				start = i;
				break;
			}
		}

		System.arraycopy(version, 0, text, start, text.length - start);
	}

	private static void drawBoard() {
		// A nonzero `cursorY2` repaints the background and borders into the off-screen buffer; a
		// nonzero `dirtyFlags` copies that buffer to the screen.
		if (cursorY2 != 0) {
			useBuffer();
			paintFrame(0, 0, 176, 220);
			drawBorders(cellFlags2[cellFlags2.length - 2], cellFlags2[cellFlags2.length - 1], 217);
			useScreen();
		}

		if (dirtyFlags != 0) {
			blitBuffer(0, 0);
		}

		screen.setClip(9, 27, 158, 166);
		fillArea(9, 27, 158, 166);
		setLayerAlpha(3, 0);
		int y = dragStartX2;
		int frame = cursorX2;

		// Entries are stacked from `dragStartX2` down until y reaches 193, the bottom of the clip,
		// with the frame index cycling 0 to 8. The first entry's height is recorded for
		// `handleScroll`.
		while (y < 193) {
			drawBufferAt(3, getSpriteFrame(frame), 17, 158);
			setLayerPosition(3, 88, y);
			if (frame == cursorX2) {
				cursorY3 = getScreenHeight() + selectedIndex;
			}

			y += getScreenHeight() + selectedIndex;
			if (frame == 8) {
				frame = 0;
				continue;
			}
			frame++;
		}

		screen.setClip(0, 0, 176, 220);
	}

	private static void ensureBuffer(int width, int height, int color) {
		// The buffer is rebuilt only when missing or of another size. A color of -1 skips the
		// fill; any other color fills the fixed 176 by 220 area.
		if (sheetImage == null || sheetImage.getWidth() != width || sheetImage.getHeight() != height) {
			sheetImage = Image.createImage(width, height);
			screenGraphics = sheetImage.getGraphics();
			if (color != -1) {
				useBuffer();
				screen.setColor(color);
				screen.fillRect(0, 0, 176, 220);
				useScreen();
			}
		}

	}

	/**
	 * Redirects all drawing to the off-screen image until `useScreen` is called; it does nothing
	 * before `ensureBuffer` has made the image.
	 */
	private static void useBuffer() {
		if (sheetImage != null) {
			screen = screenGraphics;
			Sprite.setGraphics(screen);
			Sprite2.setGraphics(screen);
		}
	}

	private static void useScreen() {
		screen = graphics;
		Sprite.setGraphics(screen);
		Sprite2.setGraphics(screen);
	}

	private static void blitBuffer(int x, int y) {
		// Anchor 20 is `Graphics.TOP | Graphics.LEFT`, so (x, y) is the image's top-left corner.
		screen.drawImage(sheetImage, x, y, 20);
	}

	private static void followUnit() {
		// 176 * 128 equals 88 << 8, so the unit lands at screen (88, 83), the centre of the 176 by
		// 166 view, in 8.8 fixed point.
		camera.posX = -activeUnit.posX + 176 * 128;
		camera.posY = -activeUnit.posY + 166 * 128;
	}

	private static void setActiveUnit(Sprite2 unit) {
		activeUnit = unit;
	}

	private static Sprite2 getActiveUnit() {
		return activeUnit;
	}

	private static void clampCamera() {
		if (activeUnit != null) {
			// The unit's distance from the view centre. For example, 100 px right gives 25600, and
			// 25600 * 51 >> 16 = 19, so the camera closes about a fifth of the gap per call.
			int offsetX = activeUnit.posX + (camera.posX - 176 * 128);
			int offsetY = activeUnit.posY + (camera.posY - 166 * 128);
			int signX = offsetX >= 0 ? 1 : -1;
			int signY = offsetY >= 0 ? 1 : -1;
			int stepX = offsetX * 51 >> 8 >> 8;
			int stepY = offsetY * 51 >> 8 >> 8;
			int absX = stepX >= 0 ? stepX : -stepX;
			int absY = stepY >= 0 ? stepY : -stepY;
			// keep the step even, but at least 2 once there is any movement
			if (absX > 0 && (absX &= ~1) == 0) {
				absX = 2;
			}

			if (absY > 0 && (absY &= ~1) == 0) {
				absY = 2;
			}

			camera.posX -= (absX << 8) * signX;
			camera.posY -= (absY << 8) * signY;
		}

		if (menuIndex > 0) {
			// Even values push right and odd values push left. For example, starting at 4 the
			// camera moves +4, -3, +2, -1 px over four calls.
			camera.posX += (menuIndex & 1) == 0 ? menuIndex << 8 : -(menuIndex << 8);
			--menuIndex;
		}

		// Tiles are 32 px wide and 16 px high; with `mapWidth` 10, `minX` = -((320 - 176) << 8) =
		// -36864. The lower bound is applied last, so it wins on maps narrower than the view.
		int minX = -(mapWidth * 32 - 176 << 8);
		int minY = -(mapHeight * 16 - 167 << 8);
		if (camera.posX > 0) {
			camera.posX = 0;
		}

		if (camera.posX < minX) {
			camera.posX = minX;
		}

		if (camera.posY > 0) {
			camera.posY = 0;
		}

		if (camera.posY < minY) {
			camera.posY = minY;
		}

	}

	private static void clearCaches() {
		// Drops the tables built by `parseScript`, so scene slots must not be started or stepped
		// again until the script is parsed anew.
		rawPage = null;
		cityFlags = null;
		colBuffer = null;
		cardLevels = null;
		cityX = null;
		cityY = null;
		cardCosts = null;
		mapData = null;
		mapBytes = null;
	}

	/**
	 * Byte 0 is the group count. Each group then has a short id and a byte slot count. Each slot
	 * record holds a type byte, a flag byte, an extra short for type 2, and a short phase count.
	 * Each phase holds a short frame time, an op count byte and that many ops. Offsets are kept in
	 * shorts, so the script must fit in 32767 bytes.
	 */
	private static void parseScript(byte[] data) {
		energy = 0;
		fadeLevel = -1;
		short s = 1;
		turnCount = readByte(data, 0);
		itemKinds = new short[turnCount];
		GameScreen.mapBytes = new byte[turnCount];
		for (int i = 0; i < turnCount; ++i) {
			itemKinds[i] = readShort(data, s);
			s += 2;
			GameScreen.mapBytes[i] = readByte(data, s++);
			energy += GameScreen.mapBytes[i];
		}

		tileShorts = new short[energy + 1];
		cardLevels = new short[energy];
		rawPage = new byte[energy];
		cityFlags = new byte[energy];
		cardCosts = new short[energy];
		cityX = new int[energy];
		cityY = new int[energy];
		cards = new Sprite2[energy];
		colBuffer = data;
		int internalOffset = 0;
		for (int group = 0; group < turnCount; group++) {
			for (int unit = 0; unit < mapBytes[group]; unit++) {
				// Each slot's record must be recorded before its contents are skipped, so that
				// `tileShorts[i + 1]` marks where slot i ends.
				tileShorts[internalOffset] = s;
				byte type = rawPage[internalOffset] = data[s];
				cityFlags[internalOffset] = data[s + 1];
				s += 2;
				if (type == 2) {
					s += 2;
				}
				short phaseCount = readShort(data, s);
				s += 2;
				for (int phase = 0; phase < phaseCount; phase++) {
					short countPos = (short) (s + 2);
					s = (short) (countPos + 1);
					byte numOps = data[countPos];
					for (int op = 0; op < numOps; op++) {
						byte opcode = data[s++];
						// skip each opcode's operands
						switch (opcode) {
						case 12:
						case 21:
						case 23:
						case 24:
						case 34:
							s = (short) (s + 4);
							break;
						case 37:
						case 15:
							s = (short) (s + 2);
							break;
						case 39:
						case 35:
						case 105:
							s = (short) (s + 6);
							break;
						case 38:
							s = (short) (s + 4);
							break;
						case 36:
							s = (short) (s + 8);
							break;
						case 101:
							// This operand is converted in place, so `colBuffer`, which is this
							// same array, already holds the converted value when `stepSlot` later
							// runs op 101.
							writeShort(data, s, (short) Sprite2.toIndex(readShort(data, s)));
							s += 2;
							break;
						case 100:
							s += 3;
							break;
						case 22:
							++s;
						}
					}
				}
				++internalOffset;
			}
		}

		tileShorts[energy] = s;
	}

	/**
	 * Reads past the type and flag bytes, plus the unit id for type 2, and the phase count, so
	 * `cardCosts` points at the first keyframe's time.
	 */
	private static void startSlot(int idx, boolean persistent) {
		detachUnit(idx);
		cityFlags[idx] |= 4;
		cardLevels[idx] = -1;
		cityX[idx] = 0;
		cityY[idx] = 0;
		int pos = tileShorts[idx] + 2;
		switch (rawPage[idx]) {
		case 2:
			short id = readShort(colBuffer, pos);
			pos += 2;
			// The loops do not stop at a match, so with duplicate ids the last match wins, and a
			// match in `actorList` wins over one in `unitObjects`.
			for (int i = 0; i < enemyCount; ++i) {
				if (unitObjects[i] != null && unitObjects[i].id == id) {
					cards[idx] = unitObjects[i];
					unitObjects[i].setParams(15, -1, -1);
				}
			}
			for (int i = 0; i < buttonCount; ++i) {
				if (actorList[i] != null && actorList[i].id == id) {
					cards[idx] = actorList[i];
					actorList[i].setParams(15, -1, -1);
				}
			}
		}
		pos += 2;
		cardCosts[idx] = (short) pos;
		if (persistent) {
			cityFlags[idx] |= 2;
		} else {
			// Clears only bit 2; -5 in `detachUnit` likewise clears only bit 4.
			cityFlags[idx] &= -3;
		}
	}

	private static void detachUnit(int idx) {
		cityFlags[idx] &= -5;
		Sprite2 s;
		if ((s = cards[idx]) != null) {
			s.setParams(16, -1, -1);
		}
		cards[idx] = null;
	}

	private static int indexOfValue(int val) {
		for (int i = 0; i < turnCount; ++i) {
			if (itemKinds[i] == val) {
				return i;
			}
		}
		return -1;
	}

	private static void queueStep(int val, int mode) {
		if (mode == 1) {
			activateGroup(val, false);
		} else {
			fadeLevel = val;
		}
	}

	/**
	 * Returns false for a negative index, so `beginScene(indexOfValue(id))` does nothing when the
	 * id is not found.
	 */
	private static boolean beginScene(int idx) {
		if (idx < 0) {
			return false;
		}
		fadeLevel = -1;
		clearQueue();
		setMode(1);
		soundOn = false;
		// For example, with level 12 and idx 0 the key is (12 << 8) + 1 = 3073; the +1 keeps keys
		// nonzero because zero marks the end of `iconIds`.
		int val = (level << 8) + idx + 1;
		for (int i = 0; i < 128 && iconIds[i] != 0 && !soundOn; ++i) {
			if (val == iconIds[i]) {
				soundOn = true;
			}
		}
		// `soundOn` ends up true only when this scene had already been begun. A new scene is
		// recorded only while one of the 128 places is free.
		if (!soundOn) {
			// store the scene in the first free slot
			int slot;
			for (slot = 0; slot < 128 && iconIds[slot] != 0; ++slot) {
			}
			if (slot < 128) {
				iconIds[slot] = (short) val;
			}
		}
		// The followed unit is parked in `cursorUnit` and following stops for the scene.
		cursorUnit = getActiveUnit();
		setActiveUnit(null);
		Sprite2.resetBuffers();
		cursorUnit2.flags |= 8388608;
		prepareScene();
		int offset = 0;
		for (int i = 0; i < idx; ++i) {
			offset += mapBytes[i];
		}
		// For example, with slot counts {2, 3, 1} and idx 2, the scene covers one slot starting at
		// index 5.
		cameraY = offset;
		cameraX = mapBytes[idx];
		for (int i = 0; i < cameraX; ++i) {
			startSlot(cameraY + i, false);
		}
		return true;
	}

	/**
	 * Starts a group's slots without changing `cameraY` and `cameraX`, so `stepAll` advances them
	 * only if they fall inside the current scene's range.
	 */
	private static void activateGroup(int group, boolean persistent) {
		int baseIdx = 0;
		int i;
		for (i = 0; i < group; ++i) {
			baseIdx += mapBytes[i];
		}
		for (i = 0; i < mapBytes[group]; ++i) {
			startSlot(baseIdx + i, persistent);
		}
	}

	private static void releaseAll() {
		cursorUnit2.setParams(16, -1, -1);
		for (int i = 0; i < cameraX; ++i) {
			detachUnit(cameraY + i);
		}
		setMode(2);
	}

	/**
	 * Returns true once the slot has no keyframes left. Its attached unit is still advanced every
	 * frame either way.
	 */
	private static boolean stepSlot(int i) {
		if (cards[i] != null) {
			cards[i].advance();
			cards[i].runActions();
		}

		if (cardCosts[i] == -1) {
			return true;
		}

		++cardLevels[i];

		short s = readShort(colBuffer, cardCosts[i]);
		// A keyframe fires when the counter reaches its time; each op then reads its operands, and
		// the op sizes must match the ones `parseScript` skipped.
		if (cardLevels[i] == s) {
			int pos = cardCosts[i] + 2;
			int opCount = colBuffer[pos++] & 255;

			for (int op = 0; op < opCount; ++op) {
				switch (colBuffer[pos++] & 255) {
				case 12: {
					short x = readShort(colBuffer, pos);
					pos += 2;
					short y = readShort(colBuffer, pos);
					pos += 2;
					// Camera ops jump only while `busy` is 1; (x - 88) << 8 puts world x at the
					// view's centre column.
					if (busy == 1) {
						camera.posX = -(x - 176 / 2 << 8);
						camera.posY = -(y - 166 / 2 << 8);
					}
					break;
				}
				case 15:
					if (busy == 1) {
						Sprite2 target = getSprite(findSpriteById(readShort(colBuffer, pos)));
						camera.posX = -((target.posX >> 8) - 176 / 2 << 8);
						camera.posY = -((target.posY >> 8) - 166 / 2 << 8);
					}
					pos += 2;
					break;
				case 21: {
					short x = readShort(colBuffer, pos);
					pos += 2;
					short y = readShort(colBuffer, pos);
					pos += 2;
					// Ops 21 to 24 act on `cards[i]`, so they expect a unit attached to the slot.
					cards[i].setParams(32, x, y);
					break;
				}
				case 22: {
					int value = colBuffer[pos++] & 255;
					cards[i].setParams(33, value, -1);
					break;
				}
				case 23: {
					int value = readInt(colBuffer, pos);
					pos += 4;
					cards[i].setParams(34, value, -1);
					break;
				}
				case 24: {
					int value = readInt(colBuffer, pos);
					pos += 4;
					cards[i].setParams(35, value, -1);
					break;
				}
				case 34: {
					short first = readShort(colBuffer, pos);
					pos += 2;
					short second = readShort(colBuffer, pos);
					pos += 2;
					dispatchEvent(first, second, -1, -1);
					break;
				}
				case 35: {
					short first = readShort(colBuffer, pos);
					pos += 2;
					short second = readShort(colBuffer, pos);
					pos += 2;
					short third = readShort(colBuffer, pos);
					pos += 2;
					dispatchEvent(first, second, third, -1);
					break;
				}
				case 36: {
					short first = readShort(colBuffer, pos);
					pos += 2;
					short second = readShort(colBuffer, pos);
					pos += 2;
					short third = readShort(colBuffer, pos);
					pos += 2;
					short fourth = readShort(colBuffer, pos);
					pos += 2;
					dispatchEvent(first, second, third, fourth);
					break;
				}
				case 37: {
					short first = readShort(colBuffer, pos);
					pos += 2;
					handleEvent(first, -1, -1, -1);
					break;
				}
				case 38: {
					short first = readShort(colBuffer, pos);
					pos += 2;
					short second = readShort(colBuffer, pos);
					pos += 2;
					handleEvent(first, second, -1, -1);
					break;
				}
				case 39: {
					short first = readShort(colBuffer, pos);
					pos += 2;
					short second = readShort(colBuffer, pos);
					pos += 2;
					short third = readShort(colBuffer, pos);
					pos += 2;
					handleEvent(first, second, third, -1);
					break;
				}
				case 100: {
					short first = readShort(colBuffer, pos);
					pos += 2;
					handleEvent(2, first, colBuffer[pos++] & 255, -1);
					break;
				}
				case 101: {
					short first = readShort(colBuffer, pos);
					pos += 2;
					handleEvent(45, first, -1, -1);
					break;
				}
				case 105: {
					short first = readShort(colBuffer, pos);
					pos += 2;
					short second = readShort(colBuffer, pos);
					pos += 2;
					short third = readShort(colBuffer, pos);
					pos += 2;
					// The first two operands are passed in swapped order.
					handleEvent(105, second, first, third);
					break;
				}
				default:
					break;
				}
			}

			cityX[i] = 0;
			cityY[i] = 0;
			// At the end of the slot's record the slot is finished; otherwise motion towards the
			// next keyframe is set up from that keyframe's first op at `pos + 3`, after its time
			// and op count.
			if (pos >= tileShorts[i + 1]) {
				cardCosts[i] = -1;
			} else {
				cardCosts[i] = (short) pos;
				short now = cardLevels[i];
				short next = readShort(colBuffer, pos);
				// per-frame step towards the target of the next keyframe
				switch (rawPage[i]) {
				case 1:
					if (colBuffer[pos + 3] == 12) {
						int targetX = readShort(colBuffer, pos + 4) - 176 / 2 << 8;
						int targetY = readShort(colBuffer, pos + 6) - 166 / 2 << 8;
						// For example, camera x 0, target x 188 and a keyframe 10 frames away give
						// (-(100 << 8)) / 10 = -2560, that is 10 px per frame. Keyframe times must
						// strictly increase, since their difference is the divisor.
						cityX[i] = (-targetX - camera.posX) / (next - now);
						cityY[i] = (-targetY - camera.posY) / (next - now);
					} else if (colBuffer[pos + 3] == 15) {
						Sprite2 target = getSprite(findSpriteById(readShort(colBuffer, pos + 4)));
						int targetX = (target.posX >> 8) - 176 / 2 << 8;
						int targetY = (target.posY >> 8) - 166 / 2 << 8;
						cityX[i] = (-targetX - camera.posX) / (next - now);
						cityY[i] = (-targetY - camera.posY) / (next - now);
					}
					break;
				case 2:
					if (colBuffer[pos + 3] == 21) {
						int targetX = readShort(colBuffer, pos + 4) << 8;
						int targetY = readShort(colBuffer, pos + 6) << 8;
						cityX[i] = (targetX - cards[i].posX) / (next - now);
						cityY[i] = (targetY - cards[i].posY) / (next - now);
					}
					break;
				default:
					break;
				}
			}
		} else if ((cityFlags[i] & 1) != 0) {
			switch (rawPage[i]) {
			case 0:
			default:
				break;
			case 1:
				camera.posX += cityX[i];
				camera.posY += cityY[i];
				break;
			case 2:
				cards[i].posX += cityX[i];
				cards[i].posY += cityY[i];
				cards[i].flags |= 2097152;
			}
		}
		return false;
	}

	private static boolean stepAll() {
		updateAll();

		boolean finished = true;

		for (int i = 0; i < cameraX; ++i) {
			// `&=` does not short-circuit, so every slot steps each frame, and the result is true
			// only when all have finished, or when the scene has no slots.
			finished &= stepSlot(cameraY + i);
		}

		for (int i = 0; i < enemyCount; ++i) {
			unitObjects[i].runActions();
		}

		return finished;
	}

}
