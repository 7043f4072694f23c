/*
 * Loads a level or the menu screen in small steps and builds the scene from its script records.
 * runLoadPhase and runPhase2 are per-call state machines. They switch on idleTicks and always
 * advance battleStep, which both the chunk indices and the progress bar in drawFrame and
 * drawMenuFrame are derived from. Before anything is loaded, buildFlags or buildMenuFlags fill
 * faceShorts with one flag word per sprite: bit 0 means needed, bit part+1 selects a part to
 * prepare, and bit 15 keeps the sprite's source data. loadChunk and loadStep then act on those
 * flags. All state is static and shared, so the phases depend on running in their numbered order.
 */
package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.SoundPlayer;

public final class GameScreen extends BaseCanvas {
	/**
	 * Replaced by loadLevel from the first two pack entries of the level; freed through freeData
	 * before each reload.
	 */
	static byte[][] primaryData;
	static byte[][] frames;
	/**
	 * Exclusion list used by isNotExcluded; since it has zero length, every sprite index passes
	 * that check.
	 */
	static final byte[] emptyBytes = new byte[0];
	static final int emptyLength = GameScreen.emptyBytes.length;
	/**
	 * Sprite indices that unloadUnused keeps loaded across level changes.
	 */
	static final byte[] magicBytes = {3, 4, 3, 61};
	/**
	 * Read as triples; buildTable only uses the middle element of each triple.
	 */
	static final byte[] ICON_TABLE = {0, -1, 1, 1, -1, 1, 2, -1, 1, 3, -1, 1, 4, -1, 1, 5, -1, 1, 6, -1, 1, 7, -1, 1, 8, -1, 1,
			10, -1, 1, 11, -1, 1, 14, -1, 1};
	static final int[] costTable = {43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			12000, 12000, 13000};
	/**
	 * Indexed by level; names the sprite that drawPart prepares once per map cell and that
	 * buildFlags marks as needed. Levels 12 and 13 give -1, which matches no sprite index.
	 */
	static final int[] rowLimits = {59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, -1, -1};
	/**
	 * Indexed by level; runLoadPhase subtracts 60 from it, so every level passes tile state index
	 * 0.
	 */
	static final int[] bottomFrameIds = {60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60};
	static int dirtyFlags;
	static int cursorY2;
	static Sprite[] sprites;
	static int hitY;
	static int dragStartX2;
	static int bestCost;
	static int bestIndex;
	static int cursorX2;
	static boolean hasSaveSlot;
	static int[] cardIds;
	static int count;
	static int closedCount;
	static int[] cellFlags;
	static int cursorX;
	static int itemCount;
	static int selectedIndex;
	static Graphics graphics;
	static byte[] rawPage;
	static byte[] cityFlags;
	static int[] cityX;
	static int[] cityY;
	static int attackY;
	static int cameraY;
	static int centerY;
	static int[] cellCounts;
	static int alphaLevel;
	static int lastTouchTime;
	static int gold;
	/**
	 * Starts at 12, which is the sub-level that loadLevel treats as the menu.
	 */
	static int level = 12;
	static int previousLevel = 12;
	static Sprite2 cursorUnit2;
	static int animPhase = 0;
	static int mapCol = 0;
	static boolean paused = false;
	/**
	 * Selects the current loading phase; loadChunk, loadStep and the key wait lower it while work
	 * remains.
	 */
	static int idleTicks;
	static int[] colorTable = new int[8];
	static int[] mixTable = new int[8];
	static int[] alphaTable = new int[8];
	static int cityCount;
	static int buttonCount;
	static byte[] objType;
	static Sprite2[] actorList;
	static int[] hiscores;
	static int buildQueue;
	static final int[] groupSizes = {5, 6, 5, 4, 5, 4};
	static int currentGroup;
	static int groupCount;
	public static int gameDuration = 120000;
	/**
	 * Remaining time in milliseconds. tick treats a value still equal to gameDuration as a timer
	 * that has not started yet.
	 */
	public static int defaultTimeout = GameScreen.gameDuration;
	public static long lastSaveTime = 0L;
	/**
	 * Loaded on first use and set back to null on any failure, so the next drawLock call tries to
	 * load it again.
	 */
	public static Image lockIcon = null;
	public static int dragMode = 0;
	public static int maxPlayers = 2;
	static int currentLevel = 100;
	static short[] faceShorts;
	/**
	 * Counts loading calls; a negative value hides the progress bar.
	 */
	static int battleStep;
	static boolean hasSound;
	static boolean gameOver;
	static byte[] iconData;
	static int[] indexTable;
	static byte[] tileData;
	static byte[] dataTable;
	static int mapWidth;
	static int mapHeight;
	static int mapArea;
	static short[] mapTiles;
	static int scrollX;
	static int scrollY;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	static int targetX;
	static int targetY;
	static int selectedCard;
	static int[] tileStates;
	static int reportValue;
	static int[] loadedIcons;
	static int slotCost;
	static boolean blinkOn;
	static long blinkTime;
	static boolean dirty2;
	static int[] buildingType;
	static boolean turnLimited;
	static int frameCount;
	static boolean limitTurns;
	static Sprite2[] unitObjects;
	static int enemyCount;
	static Sprite2[] cityObjects;
	static int cityCount2;
	static int[] cityPopulation;
	static int populationTotal;
	static byte[] screenStack;
	static byte[][] bannerTexts;
	static int bulletCount;
	static int unitCount;
	static Sprite2[] units;
	static int selectionIndex;

	/**
	 * Applies the MIDP anchor bits to the lock image by hand and then draws it at the top-left.
	 * HCENTER (1) and RIGHT (8) shift x, VCENTER (2) and BOTTOM (32) shift y. For example, a 16x16
	 * icon at (50,40) with flags 3 is drawn at (42,32).
	 */
	private static void drawLock(Graphics graphics, int x, int y, int flags) {
		try {
			if (lockIcon == null)
				lockIcon = Image.createImage("/lock.png");

			if ((flags & 1) != 0)
				x -= lockIcon.getWidth() >> 1;

			if ((flags & 8) != 0)
				x -= lockIcon.getWidth();

			if ((flags & 2) != 0)
				y -= lockIcon.getHeight() >> 1;

			if ((flags & 32) != 0)
				y -= lockIcon.getHeight();

			if (lockIcon != null)
				graphics.drawImage(lockIcon, x, y, 0);
		} catch (Exception e) {
			lockIcon = null;
		}
	}

	/**
	 * maxPlayers is tested first, so if it equals dragMode the stored option value wins; any other
	 * index gives -1.
	 */
	private static byte soundFor(int i) {
		if (i == maxPlayers)
			return SoundPlayer.optionValue;
		if (i == dragMode)
			return (byte) SoundPlayer.getOptionValue();
		return -1;
	}

	private static void playIfSelected(int i) {
		if (i == dragMode)
			SoundPlayer.start();
	}

	/**
	 * Errors from stopping music or unloading are swallowed so that SoundPlayer.stop still runs.
	 */
	private static void finishLoad() {
		try {
			stopMusic();
			unloadResources();
		} catch (Exception e) {
		}
		SoundPlayer.stop();
	}

	// Counts the remaining time down; once it runs out the screen switches to state 12.
	private static void tick() {
		int elapsed = (int) (System.currentTimeMillis() - lastSaveTime);
		lastSaveTime = System.currentTimeMillis();

		// A gap that is negative or longer than 500 ms counts as zero, so a clock change or a long
		// stall cannot use up the timer in one tick.
		if (elapsed < 0 || elapsed > 500)
			elapsed = 0;
		// Fires only on the first tick that counts time. For example, with 120000 left and 30 ms
		// elapsed it plays, and the timer then holds 119970, so it no longer matches.
		if (elapsed != 0 && defaultTimeout == gameDuration)
			playIfSelected(dragMode);
		defaultTimeout -= elapsed;
		if (defaultTimeout < 0)
			setState(12);
	}

	private static void flushSession() {
		Game.instance.onResume();
	}

	private static void resetTo(int lvl) {
		// Setting previousLevel to -1 makes the level count as changed when runLoadPhase finishes.
		previousLevel = -1;
		level = lvl;
		reset();
	}

	private static void reset() {
		// Marks everything dirty so the next frame is repainted in full.
		dirtyFlags = -1;
		cursorY2 = -1;
		paused = true;
		setState(4);
	}

	// Reads the script records in dataTable and creates the scene objects they describe.
	private static void loadScript() {
		// Each record is a type byte, then id, x and y as little-endian 16-bit values, then an
		// argument count followed by that many signed 16-bit arguments. More than 20 arguments
		// would overrun args.
		int i = 0;
		int[] args = new int[20];
		while (i < dataTable.length) {
			int type = dataTable[i++] & 255;
			short id = (short) ((dataTable[i++] & 255) + ((dataTable[i++] & 255) << 8));
			short px = (short) ((dataTable[i++] & 255) + ((dataTable[i++] & 255) << 8));
			short py = (short) ((dataTable[i++] & 255) + ((dataTable[i++] & 255) << 8));
			int argCount = dataTable[i++] & 255;
			int k;
			for (k = 0; k < argCount; k++)
				args[k] = (short) ((dataTable[i++] & 255) + ((dataTable[i++] & 255) << 8));
			// Zeroes the unused argument slots so values from the previous record do not leak into
			// this one.
			while (k < 20)
				args[k++] = 0;

			switch (type) {
				case 1: {
					cursorUnit2.reset();
					cursorUnit2.tag = (short) id;
					// Positions are stored with 8 fractional bits, so a tile coordinate of 3
					// becomes 768.
					setCursor(px << 8, py << 8);
					addSortedSprite(cursorUnit2, 7);
					break;
				}
				case 2: {
					Sprite2 sprite = new Sprite2(type, args, 6, px, py, id);
					units[unitCount++] = sprite;
					addUnit(addSortedSprite(sprite, 2));
					break;
				}
				case 3:
					addSprite(id, args[0], 6 + args[1], args[2], px, py);
					break;
				case 4:
					addMenuItem(px, py, id, args);
					break;
				case 5: {
					Sprite2 sprite = new Sprite2(type, args, Sprite2.typeInfo[args[4]][10], px, py, id);
					units[unitCount++] = sprite;
					addUnit(addSortedSprite(sprite, 6));
					break;
				}
				case 6: {
					Sprite2 sprite = new Sprite2(type, args, 7, px, py, id);
					units[unitCount++] = sprite;
					addUnit(addSortedSprite(sprite, 6));
					break;
				}
				case 7: {
					// Kept in units but never added to the sorted draw list.
					units[unitCount++] = new Sprite2(type, args, -1, px, py, id);
					break;
				}
				case 8:
				case 9:
				case 10:
				case 13:
				case 14:
				case 15:
				case 21:
				case 24:
				case 25:
				case 26:
				case 27: {
					addEffect(new Sprite2(type, args, -1, px, py, id));
					break;
				}
				case 12:
					Sprite2.addRegion(id, px, py, px + args[0], py + args[1]);
					break;
				case 16:
					Sprite2.setZone(id, args[0], args[1], args[2], args[3]);
					break;
				case 18:
					addTower(type, id, px, py, args[0], args[1], args[2], args[3], args[4]);
					break;
				case 19: {
					Sprite2 sprite;
					addSortedSprite(sprite = new Sprite2(type, args, 6 + args[0], px, py, id), 6);
					units[unitCount++] = sprite;
					break;
				}
				case 20: {
					Sprite2 sprite;
					addToDeck(sprite = new Sprite2(type, new int[]{args[0]}, Sprite2.spriteInfo(args[0], 0), px, py, id));
					addSortedSprite(sprite, 6);
					// The second argument is 1 only when args[2] is 0.
					sprite.configure(args[2], args[2] == 0 ? 1 : 0, args[3]);
					if (args[2] == 1 && Sprite2.isFlippable(args[0]))
						sprite.flags |= 8388608;
					break;
				}
				case 22: {
					if (args[1] == 0) {
					}
					break;
				}
				case 23: {
					addSortedSprite(new Sprite2(type, args, 53, px, py, id), 6);
					buildingType[6]++;
					break;
				}
				default:
					break;
			}
		}
		// Runs only after every record has been placed. dataTable is then dropped, so buildFlags,
		// which also reads it, has to run before this method.
		addCards();
		addSpecialCards();
		updateSprites();
		buildSpatialIndex();
		dataTable = null;
	}

	private static void loadLevel(int levelIndex, int subLevel) {
		GameScreen.currentLevel = levelIndex;
		// The pack holds 14 entry pairs per level: pair 0 is the main data and pair subLevel+1 is
		// the sub data. For levelIndex 2 and subLevel 3, main is entries 56–57 and sub is entries
		// 64–65.
		int base = levelIndex * 14 * 2;
		freeData(primaryData);
		freeData(frames);
		BaseCanvas.openPack("/SETT/7");
		byte[] mainFirst = BaseCanvas.readEntry(base);
		byte[] mainSecond = BaseCanvas.readEntry(base + 1);
		byte[] subFirst = BaseCanvas.readEntry(base + (subLevel + 1) * 2);
		byte[] subSecond = BaseCanvas.readEntry(base + (subLevel + 1) * 2 + 1);
		BaseCanvas.closePack();
		primaryData = unpackData(mainFirst, mainSecond);
		frames = unpackData(subFirst, subSecond);
		if (subLevel == 12)
			initMenuLevel();
	}

	private static void clearFlags() {
		for (int i = 0; i < 69; i++)
			faceShorts[i] = 0;
	}

	private static void markAll(int i) {
		// Sets bits 0 to 14: the sprite is needed and every part is prepared, and bit 15 stays
		// clear, so the source is released after drawing.
		faceShorts[i] |= 32767;
	}

	private static void markFlag(int i, boolean z) {
		// With false, only bit 0 and bit 15 are set: the sprite is needed, no part is selected
		// yet, and the source is kept after preparing.
		faceShorts[i] |= z ? 32767 : 32769;
	}

	private static void markBit(int i, int part) {
		// For example, part 1 sets 1|4 = 5.
		faceShorts[i] |= 1 | (1 << (part + 1));
	}

	private static boolean isPending(int i) {
		// True when the sprite is flagged as needed but has no loaded object yet.
		if ((faceShorts[i] & 1) != 0 && sprites[i] == null)
			return true;
		return false;
	}

	private static boolean anyPending(int total, int start) {
		for (int i = 0; i < total; i++)
			if (isPending(start + i))
				return true;
		return false;
	}

	private static void loadChunk(String path, int total, int start, int index, int parts) {
		// Splits total pack entries into parts slices and handles slice index. With total 53,
		// parts 10 and index 3, entries 15 to 20 are read.
		int from = (index * total) / parts;
		int to = ((index + 1) * total) / parts;
		// The pack is opened only on the first slice and stays open for the later calls. If
		// nothing is pending it is not opened, and the loop then reads no entries.
		if (index == 0 && anyPending(total, start))
			BaseCanvas.openPack(path);
		int i;
		for (i = from; i < total && i < to; i++)
			if (isPending(start + i))
				loadSprite(start + i, i);
		// Unfinished slices step idleTicks back. The pack is closed once the loop reaches total.
		if (i < total)
			idleTicks--;
		else
			BaseCanvas.closePack();
	}

	private static void loadSprite(int i, int entry) {
		sprites[i] = new Sprite();
		// Reads the given entry number from whichever pack is currently open; the slot index and
		// the entry number differ by start.
		sprites[i].load(BaseCanvas.readEntry(entry), 0);
	}

	/**
	 * Drops every sprite that is not pinned, so isPending will report the needed sprites for
	 * reloading.
	 */
	private static void unloadUnused() {
		for (int i = 0; i < 69; i++)
			if (!isPinned(i))
				sprites[i] = null;
	}

	private static boolean isNotExcluded(int i) {
		if (emptyLength == -1)
			return false;
		for (int j = 0; j < emptyLength; j++)
			if (i == emptyBytes[j])
				return false;
		return true;
	}

	private static boolean isPinned(int i) {
		for (int j = 0; j < magicBytes.length; j++)
			if (i == magicBytes[j])
				return true;
		return false;
	}

	private static void drawSprite(int i) {
		// Sprites that are not loaded, are excluded, or have no flags are skipped.
		if (sprites[i] == null || sprites[i].data == null)
			return;
		if (!isNotExcluded(i))
			return;
		if (faceShorts[i] == 0)
			return;
		for (int part = 0; part < sprites[i].partCount; part++) {
			if ((faceShorts[i] & (1 << (part + 1))) == 0)
				continue;
			drawPart(i, part);
		}
		// Without bit 15 the sprite's source is released once its parts are prepared.
		if ((faceShorts[i] & 32768) == 0)
			sprites[i].releaseSource();
	}

	private static void drawPart(int i, int part) {
		// For sprite 61, parts other than 0 go through preparePart with 25; part 0 takes the plain
		// prepare below.
		if (i == 61) {
			if (part != 0) {
				preparePart(sprites[i], 25, part);
				return;
			}
		} else if (i == rowLimits[level]) {
			// Prepares the level's map sprite once per map cell using that cell's icon. After
			// resetGame, mapArea is -1 and the loop does nothing.
			for (int j = 0; j < mapArea; j++) {
				int icon = iconData[j] & 255;
				preparePart(sprites[i], icon, part);
			}
			return;
		}
		sprites[i].prepare(part, 0, -1, -1);
	}

	private static void loadStep(int step, int steps) {
		// Spreads the 68 sprites over steps calls. Because the range includes to, step 3 of 68
		// covers sprites 3 and 4.
		int from = (step * 68) / steps;
		int to = ((step + 1) * 68) / steps;
		while (from < 68 && from <= to)
			drawSprite(from++);
		if (to < 68)
			idleTicks--;
		else
			System.gc();
	}

	private static void drawProgress(int y, int max) {
		int progress;
		// A negative battleStep means no progress bar is drawn.
		if ((progress = battleStep) < 0)
			return;
		y -= 8;
		BaseCanvas.screenGraphics.setColor(-11197683);
		BaseCanvas.screenGraphics.fillRect(33, y + 1, 109, 14);
		BaseCanvas.screenGraphics.setColor(-13756925);
		BaseCanvas.screenGraphics.drawRect(32, y, 110, 15);
		int width;
		// For example, battleStep 58 against max 116 gives a 54-pixel bar; anything past max is
		// capped at the 108-pixel inner width.
		if ((width = (108 * progress) / max) > 108)
			width = 108;
		fillGradient(-363966, -568036, 33, y + 1, width, 6);
		fillGradient(-4649728, -1297920, 33, y + 7, width, 8);
		setLayerAlpha(4, 1);
		drawText(4, getText(10), 87, y + 8 + 1, 3);
	}

	private static void fillGradient(int c1, int c2, int x, int y, int w, int h) {
		int row;
		for (row = y; row < y + h; row++) {
			// The blend factor runs from 0 on the first row up to 256*(h-1)/h; with h 8 that is 0,
			// 32, … 224. When h is 0, no rows are drawn.
			BaseCanvas.screenGraphics.setColor(blendColor(c1, c2, (row - y) * 256 / h));
			BaseCanvas.drawLine(x, row, x + w, row);
		}
	}

	private static void resetGame() {
		Sprite2.selected = null;
		freeUnitList();
		for (int i = 0; i < units.length; i++)
			units[i] = null;
		unitCount = 0;
		bulletCount = 0;
		freeQueue();
		Sprite2.resetEffects();
		Sprite2.resetPaths();
		bannerTexts = (byte[][]) null;
		Sprite2.resetTargets();
		for (int i = 0; i < enemyCount; i++)
			unitObjects[i] = null;
		// Refills the table as the identity mapping 0 to 99.
		for (int i = 0; i < 100; i++)
			cityPopulation[i] = i;
		for (int i = 0; i < cityCount2; i++)
			cityObjects[i] = null;
		clearSprites();
		if (actorList != null)
			for (int i = 0; i < buttonCount; i++)
				actorList[i] = null;
		enemyCount = 0;
		cityCount2 = 0;
		cityCount = 0;
		buttonCount = 0;
		if (hiscores != null)
			for (int i = 0; i < 3; i++)
				hiscores[i] = 0;
		freeEffects();
		clearCities();
		frameBits();
		clearSlotCosts();
		clearSelection();
		clearLabels();
		Sprite2.resetTimers();
		Sprite2.resetGroups();
		releaseTowers();
		freeSaveBuffer();
		clearMessages();
		tileData = null;
		indexTable = null;
		iconData = null;
		// -1 marks the map as not loaded, which drawPart relies on.
		mapWidth = -1;
		mapHeight = -1;
		mapArea = -1;
		mapTiles = null;
		releaseBuffers();
		Sprite2.resetCache();
		releaseSlotFlags();
	}

	// Runs one step of the level loading screen per call.
	private static void runLoadPhase() throws Exception {
		// Phase 0 only stops the music. The later phases run in this order: reset, optional data,
		// flags and tables, level data, buffer, the three sprite packs, part preparation,
		// resources, game setup, and finally waiting for a key.
		if (idleTicks == 0)
			stopMusic();
		switch (idleTicks) {
			case 1:
				resetGame();
				break;
			case 2:
				BaseCanvas.openPack("/SETT/6");
				loadOptionalData(63);
				updateTileStates(bottomFrameIds[level] - 60);
				BaseCanvas.closePack();
				break;
			case 3:
				// Both of these read the level script, so they have to come before the unload in
				// phase 4.
				buildFlags();
				buildTable();
				break;
			case 4:
				unloadUnused();
				unloadResources();
				System.gc();
				loadLevel(currentLevel, level);
				break;
			case 5:
				allocBuffer(224, 192, 0);
				break;
			case 6:
				// The chunk index is derived from battleStep minus idleTicks, minus the calls used
				// by the earlier phases.
				loadChunk("/SETT/4", 2, 59, battleStep - idleTicks, 1);
				break;
			case 7:
				loadChunk("/SETT/5", 7, 61, battleStep - idleTicks - 0, 2);
				break;
			case 8:
				loadChunk("/SETT/3", 53, 6, battleStep - idleTicks - 0 - 1, 10);
				break;
			case 10: {
				int i;
				loadStep(i = (battleStep - idleTicks - 0 - 1 - 9), 68);
				break;
			}
			case 11: {
				int i;
				loadResource(i = (battleStep - idleTicks - 0 - 1 - 9 - 67));
				break;
			}
			case 12:
				initGame();
				System.gc();
				dirtyFlags = -1;
				blinkTime = BaseCanvas.currentTime();
				blinkOn = true;
				break;
			case 13:
				// While key 5 is up, idleTicks is stepped back so this phase repeats, and the
				// prompt toggles about every 700 ms.
				if (BaseCanvas.isKeyDown(5)) {
					startLevel();
					setState(8);
					setMode(0);
					resetInput();
					if (level != previousLevel)
						previousLevel = level;
					showHud(0, getTurnTimeout(), getMaxTurns());
				} else {
					idleTicks--;
					if (BaseCanvas.currentTime() - blinkTime > 700L) {
						blinkOn = !blinkOn;
						blinkTime = BaseCanvas.currentTime();
					}
				}
				break;
			default:
				break;
		}
		battleStep++;
	}

	private static void drawFrame() {
		int i;
		int w;
		if (dirtyFlags != 0) {
			BaseCanvas.screenGraphics.setClip(0, 0, 176, 220);
			paintFrame(0, 0, 176, 220);
			// Picks one of 11 texts; level 11 wraps around to index 82, the same text as level 0.
			i = 82 + (level % 11);
			setLayerAlpha(4, 0);
			drawTextWrapped(4, getText(i), 88, 105, 3, 126,
					-1);
			dirtyFlags = 0;
		}
		// Below phase 12 the progress bar is drawn. After that, the prompt's background is cleared
		// every frame and the prompt is placed only while blinkOn holds.
		if (idleTicks < 12) {
			drawProgress(195, 116);
		} else {
			drawTextLine(4, getText(9), 3, -1);
			w = textWidth() + 1;
			fillArea(88 - (w >> 1), 187, w, 16);
			if (blinkOn)
				setLayerPosition(4, 88, 195);
		}
	}

	private static void buildFlags() {
		clearFlags();
		markAll(55);
		markAll(61);
		markAll(66);
		markAll(67);
		markAll(62);
		markAll(48);
		markAll(53);
		for (int i = 0; i < 1; i++)
			markBit(Sprite2.cursorSprite[0], Sprite2.cursorSprite[1]);
		markAll(34);
		markAll(rowLimits[level]);
		markAll(bottomFrameIds[level]);
		markAll(6);
		markBit(Sprite2.spriteInfo(0, 0), Sprite2.spriteInfo(0, 1) + 0);
		int i = 0;
		int[] args = new int[20];
		while (i < dataTable.length) {
			int type = dataTable[i++] & 255;
			// Skips id, x and y because only the type and arguments decide which sprites are
			// needed.
			i += 6;
			int argCount = dataTable[i++] & 255;
			int k;
			for (k = 0; k < argCount; k++)
				args[k] = (short) ((dataTable[i++] & 255) + ((dataTable[i++] & 255) << 8));
			while (k < 20)
				args[k++] = 0;
			switch (type) {
				case 2:
					markFromRecord(args[4], args);
					break;
				case 3:
					markAll(6 + args[1]);
					break;
				case 4:
					markBit(6 + args[1], args[5]);
					break;
				case 5: {
					int typeIndex = args[4];
					markAll(Sprite2.typeInfo[typeIndex][10]);
					markFromRecord(Sprite2.typeInfo[args[4]][9], args);
					break;
				}
				case 6:
					markAll(57);
					markAll(7);
					break;
				case 19:
					markAll(6 + args[0]);
					break;
				case 20:
				case 22: {
					int spriteId = Sprite2.spriteInfo(args[0], 0);
					int part = Sprite2.spriteInfo(args[0], 1);
					// Invalid sprite ids are ignored instead of indexing past faceShorts.
					if (spriteId >= 0 && spriteId < 68)
						markBit(spriteId, part);
					break;
				}
				default:
					break;
			}
		}
	}

	private static void markFromRecord(int group, int[] args) {
		markAll(57);
		markAll(Sprite2.groupSprites[group][0]);
		for (int t = 0; t < 23; t++) {
			short s = Sprite2.typeInfo[t][10];
			int mask;
			// The mask takes inverted args[0] as its low 16 bits and inverted args[1] as its high
			// bits. A type is marked when its bit is set and it belongs to the group. For example,
			// args[0] = -2 gives low bits 1, so only type 0 can qualify.
			if (((mask = (~args[1] & 0xffff) << 16 | ~args[0] & 0xffff) & (1 << t)) != 0)
				if (Sprite2.typeInfo[t][9] == group)
					markAll(s);
		}
	}

	private static void buildTable() {
		clearLoaded();
		markLoaded(-1);
		markLoaded(-1);
		// One entry per ICON_TABLE triple, taken from its middle element, between the fixed
		// entries before and after it.
		for (int i = 0; i < ICON_TABLE.length; i = i + 3)
			markLoaded(ICON_TABLE[i + 1]);
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(getTurnTimeout());
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(1);
		markLoaded(5);
	}

	private static void runPhase2() throws Exception {
		if (idleTicks == 0)
			stopMusic();
		switch (idleTicks) {
			case 1:
				// The report is updated only when leaving neither to the sound screen nor after a
				// game over.
				if (!hasSound && !gameOver)
					updateReport();
				break;
			case 2:
				buildMenuFlags();
				buildMenuTable();
				break;
			case 3:
				unloadUnused();
				unloadResources();
				resetGame();
				System.gc();
				loadLevel(currentLevel, 12);
				break;
			case 4:
				allocBuffer(176, 220, 0);
				break;
			case 5:
				loadChunk("/SETT/5", 7, 61, battleStep - idleTicks, 7);
				break;
			case 6:
				// The offset of 6 subtracts the calls that the previous phase's chunks used.
				loadChunk("/SETT/3", 53, 6, battleStep - idleTicks - 6, 2);
				break;
			case 7: {
				int i;
				loadStep(i = (battleStep - idleTicks - 6 - 1), 68);
				break;
			}
			case 8: {
				int i;
				loadResource(i = (battleStep - idleTicks - 6 - 1 - 67));
				break;
			}
			case 9:
				// With sound pending, the menu moves to screen 3 in state 5. Otherwise the state
				// is popped, and unless the game is over, a second step follows: screen 8 is
				// entered if dirty2 is set, or the state is popped once more.
				if (hasSound) {
					loadScreen(3, 1);
					setState(5);
					hasSound = false;
					checkRetreat();
				} else {
					checkRetreat();
					popState();
					if (!gameOver)
						if (dirty2)
							enterScreen(8);
						else
							popState();
				}
				cursorY2 = -1;
				dirtyFlags = -1;
				gameOver = false;
				System.gc();
				break;
			default:
				break;
		}
		battleStep++;
	}

	private static void drawMenuFrame() {
		if (dirtyFlags != 0) {
			BaseCanvas.screenGraphics.setClip(0, 0, 176, 220);
			// In the sound case the background is only filled and sprite 61 is not drawn.
			if (!hasSound)
				paintFrame(0, 0, 176, 220);
			else
				fillArea(0, 0, 176, 220);
			if (!hasSound)
				sprites[61].draw(61, 88, 20, 0);
			dirtyFlags = 0;
		}
		drawProgress(195, 110);
	}

	private static void buildMenuFlags() {
		clearFlags();
		markAll(61);
		markAll(34);
		markAll(66);
		markAll(67);
		markAll(64);
		markAll(65);
		markAll(62);
		markAll(3);
		markBit(3, 0);
		markBit(3, 1);
		markBit(3, 0);
		// Sprite 4 is needed with its source kept, and only parts 0 and 1 are prepared.
		markFlag(4, false);
		markBit(4, 0);
		markBit(4, 1);
	}

	private static void buildMenuTable() {
		// A shorter slot list than buildTable, built the same way after clearLoaded.
		clearLoaded();
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(0);
		markLoaded(3);
		markLoaded(3);
		markLoaded(-1);
	}
}
