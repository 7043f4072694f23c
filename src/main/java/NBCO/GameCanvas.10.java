package NBCO;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
	// A unit record is a byte array: [1] type, [2] column, [3] row, [4] direction,
	// [5] state (-5 waiting to be placed, -4 selected, otherwise placed), [8] flags.
	// unitStats holds 12 shorts per unit type.

	static char[] fontChars;
	static char[] messageChars;
	static int messageLength;
	static char[] titleChars;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewX;
	public static int viewY;
	public static int selectedIndex;
	public static int menuIndex;
	public static int menuCount;
	public static short[] tileIds;
	public static byte gameState;
	public static boolean paused;
	public static int scrollX;
	public static int scrollY;
	public static int targetScrollX;
	public static int targetScrollY;
	public static int scrollSpeed;
	public static boolean dirtyFlag2;
	public static boolean flagSet;
	public static int flags;
	public static int level;
	public static int levelCount;
	public static int highlightAnimation;
	public static int playerSide;
	public static int playerArmy;
	public static int opponentSide;
	public static int enemyArmy;
	public static int turnNumber;
	public static int roundNumber;
	public static byte[] unitCounts;
	/**
	 * This is read during class initialisation, when playerSide still holds its default 0. It does
	 * not follow later changes.
	 */
	static int startingSide = GameCanvas.playerSide;
	public static int damageRed;
	public static short[] unitStats;
	public static int[] cellValues;
	public static short[][] mapLayers;
	public static int[] palette;
	public static Actor[][] unitSprites;
	public static Actor boardSprite;
	public static Actor markerSprite;
	public static int counterAu;
	public static int cursorPosY;
	public static int dirtyFlags;
	public static int dirtyMask;
	public static int[] counters;
	public static byte[][] shotGrids;
	public static int mapCols;
	public static int mapRows;
	public static int[] remainingPerSide = new int[2];
	public static byte[][] shotLog;
	public static int[] shotLogLength;
	public static boolean turnStarted;
	public static byte[] savedSnapshot;
	public static byte[] replaySnapshot;
	public static byte[] replayLog;
	public static boolean replayActive;
	public static int replayLength;
	public static boolean replayReady;
	public static byte[][][] unitRecords;
	public static int currentSide;
	public static int activeStageId;
	public static int shotsPerTurn;
	public static int shotsRemaining;
	public static int specialWeapon;
	public static int cursorX2;
	public static int cursorY3;
	public static int blockingFlag;
	public static boolean aiActive;
	public static int hitCount;
	public static int bottomY;
	public static int animationStep;
	public static boolean canFire;
	public static int[] shotXs;
	public static int[] shotYs;
	public static byte[] activeUnit;
	public static byte[] activeUnitGraphic;
	public static int[] sideStatus;
	public static int[] lastTargetX;
	public static int[] lastTargetY;
	public static int infoX;
	public static int infoY;
	public static int infoWidth;
	public static int infoHeight;
	public static int pendingSound = -1;
	public static int pendingMusic = -1;
	public static int pendingEffect = -1;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int animUnit;
	public static byte[][] graphicCache;
	public static int effectTimer;
	public static int borderFrame;
	public static int[][] keyStates;
	public static int inputDelay;
	public static int cursorIndexQ;
	public static boolean dux;
	public static int bonusScore;
	/**
	 * The direction index gives the step per cell: 0 goes right, 1 up, 2 left and 3 down.
	 */
	static final byte[] dirX = {1, 0, -1, 0};
	static final byte[] dirY = {0, -1, 0, 1};
	public static boolean dx;
	public static boolean needMoveCheck;

	/**
	 * 2 reads input and moves the selected unit, 3 paints, 5 prepares the phase, and 4 clears the
	 * active unit.
	 */
	private static void handleEvent(int eventID)
	{
		if (eventID == 2)
		{
			pollInput();
			byte oldDir = -1;
			byte oldX = -1;
			byte oldY = -1;
			int previousIndex = GameCanvas.cursorIndexQ;
			GameCanvas.dx = false;
			if (GameCanvas.cursorIndexQ != -1)
			{
				byte[] unit;
				// Direction and position are saved before key handling so that a change can be
				// detected at 227.
				oldDir = (unit = GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndexQ])[4];
				oldX = unit[2];
				oldY = unit[3];
			}
			handleCursorKeys();
			// Auto placement first drops any preview, so the preview is not left in the list next
			// to the placed copy.
			if ((GameCanvas.flags & 1) != 0 || isKeyPressed(1) && GameCanvas.damageRed >= 4)
			{
				GameCanvas.needMoveCheck = true;
				if (GameCanvas.dux)
				{
					removeLastFromList(GameCanvas.currentSide);
					refreshVisible(GameCanvas.currentSide);
					GameCanvas.dux = false;
				}
			}
			if (GameCanvas.needMoveCheck)
			{
				// One waiting unit is placed per tick, and the method returns early until none are
				// left. After that the cursor is re-centred and nothing stays selected.
				GameCanvas.needMoveCheck = addUnitToList(GameCanvas.currentSide);
				if (GameCanvas.needMoveCheck)
				{
					return;
				}
				GameCanvas.hitCount = GameCanvas.mapCols >> 1;
				GameCanvas.bottomY = GameCanvas.mapRows >> 1;
				GameCanvas.cursorIndexQ = -1;
			}
			if (!GameCanvas.needMoveCheck && GameCanvas.cursorIndexQ != -1)
			{
				if (GameCanvas.selectedIndex % 120 == 0)
				{
					if (GameCanvas.damageRed == 65535)
					showScreen(15);
					else selectScreenForState();
				}
				byte[] unit = GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndexQ];
				short speed = GameCanvas.unitStats[unit[1] * 12 + 3];
				byte orig_dir = unit[4];
				unit[2] = (byte) GameCanvas.hitCount;
				unit[3] = (byte) GameCanvas.bottomY;
				if (isKeyPressed(32768) && GameCanvas.damageRed >= 1)
				{
					if (GameCanvas.damageRed == 1)
					{
						replaceState(0);
						advanceTutorial();
					}
					byte dir;
					if ((dir = (byte) (orig_dir + 1)) == 4) dir = 0;
					int shiftX = (GameCanvas.dirX[dir] + GameCanvas.dirY[dir]) * -1;
					// unit[4] has not been updated yet, so shiftY uses the old direction while
					// shiftX uses the new one. Rotation only toggles between direction 0 and 1 and
					// pivots about the middle. Example with length 4 at (3,5) facing 0: it turns
					// to 1 at (5,7), and rotating again returns it to (3,5).
					int shiftY = GameCanvas.dirX[unit[4]] + GameCanvas.dirY[unit[4]];
					if (dir == 2)
					{
						// Direction 2 is folded back to 0 with the column shift negated, so a
						// rotated unit never faces 2 or 3.
						dir = 0;
						shiftX = -shiftX;
					}
					unit[4] = dir;
					// Integer division means a length of 3 shifts by 1 cell, and a length of 1
					// does not shift at all.
					GameCanvas.hitCount += shiftX * speed / 2;
					GameCanvas.bottomY += shiftY * speed / 2;
					unit[2] = (byte) GameCanvas.hitCount;
					unit[3] = (byte) GameCanvas.bottomY;
				}
				else if (isKeyPressed(16384) && GameCanvas.damageRed >= 3)
				{
					if (GameCanvas.damageRed == 3)
					{
						replaceState(0);
						advanceTutorial();
					}
					selectPreviousUnit();
				}
				byte direction;
				// Each check pulls the cursor back so that all of the unit's length cells stay on
				// the board in its direction. The same limits are used in fitsOnBoard.
				if ((direction = unit[4]) == 0 && GameCanvas.hitCount + speed > GameCanvas.mapCols)
				{
					GameCanvas.hitCount = GameCanvas.mapCols - speed;
				}
				if (direction == 1 && GameCanvas.bottomY - speed + 1 < 0)
				{
					GameCanvas.bottomY = speed - 1;
				}
				if (direction == 2 && GameCanvas.hitCount - speed + 1 < 0)
				{
					GameCanvas.hitCount = speed - 1;
				}
				if (direction == 3 && GameCanvas.bottomY + speed > GameCanvas.mapRows)
				{
					GameCanvas.bottomY = GameCanvas.mapRows - speed;
				}
				// This is a general clamp to the map after the direction-specific ones, for shifts
				// from rotation that leave the board.
				if (GameCanvas.hitCount >= GameCanvas.mapCols)
				GameCanvas.hitCount = GameCanvas.mapCols - 1;
				if (GameCanvas.bottomY >= GameCanvas.mapRows)
				GameCanvas.bottomY = GameCanvas.mapRows - 1;
				if (GameCanvas.hitCount < 0)
				GameCanvas.hitCount = 0;
				if (GameCanvas.bottomY < 0)
				GameCanvas.bottomY = 0;
				unit[2] = (byte) GameCanvas.hitCount;
				unit[3] = (byte) GameCanvas.bottomY;
				// The preview is rebuilt only when the same unit is still selected and its
				// position or direction changed. dx is set by selectPreviousUnit, which skips this
				// for the tick it jumps.
				if (previousIndex == GameCanvas.cursorIndexQ && GameCanvas.cursorIndexQ != -1 &&
				(oldDir != unit[4] || oldX != unit[2] || oldY != unit[3]) && !GameCanvas.dx)
				{
					// dux means the last list entry is the preview of the selected unit. It must
					// be removed before a new one is added, and cleared when the new spot does not
					// fit.
					if (GameCanvas.dux)
					{
						if (canPlaceUnit(GameCanvas.currentSide, unit))
						{
							GameCanvas.opponentSide = 1 - GameCanvas.playerSide;
							removeLastFromList(GameCanvas.currentSide);
							addToList(GameCanvas.currentSide, unit);
							refreshVisible(GameCanvas.currentSide);
						}
						else
						{
							removeLastFromList(GameCanvas.currentSide);
							refreshVisible(GameCanvas.currentSide);
							GameCanvas.dux = false;
						}
					}
					else if (canPlaceUnit(GameCanvas.currentSide, unit))
					{
						addToList(GameCanvas.currentSide, unit);
						refreshVisible(GameCanvas.currentSide);
						GameCanvas.dux = true;
					}
				}
			}
			else if ((GameCanvas.flags & 8) != 0 && GameCanvas.currentSide == GameCanvas.playerSide)
			{
				changePhase(4, true);
				writeCancelOrder();
				writeState(12);
				GameCanvas.dirtyFlags |= 0xffff;
			}
			else
			{
				stopCursor(GameCanvas.currentSide);
				beginTurn2();
				changePhase(5, true);
				if ((GameCanvas.flags & 0x80) != 0)
				{
					writeSwitchCommand();
				}
				else
				{
					if ((GameCanvas.flags & 2) != 0)
					GameCanvas.dirtyFlags |= 0xffff;
					writeCancelOrder();
				}
				GameCanvas.blockingFlag = -1;
				GameCanvas.aiActive = false;
				writeState(12);
			}
			if (GameCanvas.cursorIndexQ != -1)
			{
				updateSprite(GameCanvas.currentSide, GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndexQ]);
				setOrigin(1, 4, clampX(GameCanvas.currentSide, GameCanvas.cursorX2), clampY(GameCanvas.currentSide, GameCanvas.cursorY3));
			}
			return; // end section
		}

		if (eventID == 3)
		{
			paintFrame();
			return; // end section
		}

		if (eventID == 5)
		{
			GameCanvas.animUnit = -1;
			if ((GameCanvas.flags & 8) != 0 && GameCanvas.currentSide == GameCanvas.playerSide && allUnitsPlaced(GameCanvas.playerSide))
			{
				// In mode flag 8, once the player has placed every unit, the turn passes to the
				// other side.
				GameCanvas.currentSide = 1 - GameCanvas.currentSide;
			}
			GameCanvas.needMoveCheck = false;
			refreshAllUnits();
			GameCanvas.activeStageId = GameCanvas.currentSide;
			GameCanvas.borderFrame = GameCanvas.activeStageId;
			if (GameCanvas.dirtyFlag2)
			{
				GameCanvas.blockingFlag = -1;
				GameCanvas.hitCount = GameCanvas.mapCols >> 1;
				GameCanvas.bottomY = GameCanvas.mapRows >> 1;
				GameCanvas.aiActive = false;
				centerCursor();
				GameCanvas.counterAu = clampX(GameCanvas.currentSide, GameCanvas.cursorX2);
				GameCanvas.cursorPosY = clampY(GameCanvas.currentSide, GameCanvas.cursorY3);
			}
			else
			{
				GameCanvas.blockingFlag = 0;
				updateSprite(GameCanvas.currentSide, GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndexQ]);
				GameCanvas.counterAu = clampX(GameCanvas.currentSide, GameCanvas.cursorX2);
				GameCanvas.cursorPosY = clampY(GameCanvas.currentSide, GameCanvas.cursorY3);
				if (GameCanvas.damageRed != 65535)
				queueAndFlush(36, 137);
				refreshStatus();
			}
			replaceState(0);
			if ((GameCanvas.flags & 8) != 0)
			{
				int message = GameCanvas.currentSide == 0 ? 37 : 38;
				GameCanvas.animUnit = -1;
				queueAndFlush(message, -1);
			}
			GameCanvas.flagSet = true;
			// Setting every bit forces a redraw of both stages.
			GameCanvas.dirtyMask = 65535;
			GameCanvas.dirtyFlags = 65535;
			return; // end section
		}

		if (eventID == 4)
		{
			if ((GameCanvas.flags & 2) != 0)
			{
				if ((GameCanvas.flags & 8) != 0)
				selectNextUnit();
			}
			else
			{
				// The other side's remaining units are all placed at once here, not one per tick.
				while (addUnitToList(1 - GameCanvas.currentSide)) {}
				stopCursor(1 - GameCanvas.currentSide);
			}
			GameCanvas.blockingFlag = -1;
			GameCanvas.dirtyFlag2 = false;
			GameCanvas.animUnit = -1;
			GameCanvas.activeUnit = null;
			GameCanvas.activeUnitGraphic = null;
		}
	}

	private static void refreshAllUnits()
	{
		GameCanvas.cursorIndexQ = -1;
		// With dirtyFlag2 set every unit is re-listed. Otherwise only units with bit 4 of [8] are
		// re-listed. Stat 8 plus side equal to -1 keeps a unit's sprite out of the list.
		if (GameCanvas.dirtyFlag2)
		{
			for (int side = 0; side < GameCanvas.unitRecords.length; side++)
			{
				byte[][] units = GameCanvas.unitRecords[side];
				byte count = GameCanvas.unitCounts[side];
				for (int index = 0; index < count; index++)
				{
					byte[] unit = units[index];
					if (GameCanvas.unitStats[unit[1] * 12 + 8 + side] != -1)
					{
						addToList(side, unit);
						refreshVisible(side);
					}
					finishUnitMove(side, unit);
				}
			}
			return;
		}
		for (int side = 0; side < GameCanvas.unitRecords.length; side++)
		{
			byte[][] units = GameCanvas.unitRecords[side];
			byte count = GameCanvas.unitCounts[side];
			for (int index = 0; index < count; index++)
			{
				byte[] unit;
				if (((unit = units[index])[8] & 4) != 0)
				{
					if (GameCanvas.unitStats[unit[1] * 12 + 8 + side] != -1)
					{
						addToList(side, unit);
						refreshVisible(side);
					}
					finishUnitMove(side, unit);
				}
			}
		}
		GameCanvas.cursorIndexQ = -1;
		GameCanvas.dux = false;
		selectNextPendingUnit();
	}

	private static void stopCursor(int side)
	{
		byte[][] units = GameCanvas.unitRecords[side];
		byte count = GameCanvas.unitCounts[side];
		for (int index = 0; index < count; index++)
		{
			byte type = units[index][1];
			Actor sprite;
			if ((sprite = GameCanvas.unitSprites[side][type]) != null)
			{
				sprite.attachment = null;
			}
		}
	}

	private static void selectNextPendingUnit()
	{
		if (GameCanvas.cursorIndexQ != -1)
		{
			byte[][] units;
			// Going from selected (-4) back to waiting (-5) keeps the unit in the pending set for
			// findNextReady.
			if ((units = GameCanvas.unitRecords[GameCanvas.currentSide])[GameCanvas.cursorIndexQ][5] == -4)
			{
				units[GameCanvas.cursorIndexQ][5] = -5;
			}
			if (GameCanvas.dux)
			{
				removeLastFromList(GameCanvas.currentSide);
				refreshVisible(GameCanvas.currentSide);
				GameCanvas.dux = false;
			}
		}
		GameCanvas.cursorIndexQ = findNextReady(GameCanvas.currentSide, GameCanvas.cursorIndexQ);
		if (GameCanvas.cursorIndexQ != -1)
		{
			randomizePosition(GameCanvas.currentSide, GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndexQ]);
			selectUnit(GameCanvas.currentSide, GameCanvas.cursorIndexQ);
		}
	}

	private static void selectPreviousUnit()
	{
		// Index 0 has no earlier unit, so the selection stays as it is.
		if (GameCanvas.cursorIndexQ <= 0)
		{
			return;
		}
		byte[][] units = GameCanvas.unitRecords[GameCanvas.currentSide];
		units[GameCanvas.cursorIndexQ][5] = -5;
		if (GameCanvas.dux)
		{
			removeLastFromList(GameCanvas.currentSide);
			refreshVisible(GameCanvas.currentSide);
		}
		GameCanvas.cursorIndexQ = findPreviousReady(GameCanvas.currentSide, GameCanvas.cursorIndexQ);
		byte[] previous;
		if ((previous = units[GameCanvas.cursorIndexQ])[1] == 3)
		{
			selectNextUnit();
		}
		// The cursor jumps to the earlier unit's stored cell. dx keeps selectUnit from adding a
		// preview.
		GameCanvas.hitCount = previous[2];
		GameCanvas.bottomY = previous[3];
		GameCanvas.dx = true;
		selectUnit(GameCanvas.currentSide, GameCanvas.cursorIndexQ);
	}

	// Places the first unit still waiting for a position; false when none is left.
	private static boolean addUnitToList(int side)
	{
		byte[][] units = GameCanvas.unitRecords[side];
		byte count = GameCanvas.unitCounts[side];
		int index = 0;
		while (index < count)
		{
			byte[] unit;
			if ((unit = units[index])[5] != -5 && unit[5] != -4)
			{
				index++;
				continue;
			}
			randomizePosition(side, unit);
			if (GameCanvas.unitSprites[side][unit[1]] != null)
			{
				addToList(side, unit);
				refreshVisible(side);
			}
			finishUnitMove(side, unit);
			return true;
		}
		return false;
	}

	private static boolean allUnitsPlaced(int side)
	{
		byte[][] units = GameCanvas.unitRecords[side];
		byte count = GameCanvas.unitCounts[side];
		for (int index = 0; index < count; index++)
		{
			byte[] unit;
			if ((unit = units[index])[5] == -5 || unit[5] == -4)
			{
				return false;
			}
		}
		return true;
	}

	private static boolean fitsOnBoard(int side, int x, int y, int direction, int length)
	{
		byte stepX = GameCanvas.dirX[direction];
		byte stepY = GameCanvas.dirY[direction];
		// Bounds are checked before the walk so unitAt is never asked about an off-map cell.
		// Example: direction 1 at row 2 fits length 3 (rows 2, 1, 0) but not length 4.
		if (direction == 0 && x + length > GameCanvas.mapCols || direction == 1 && y - length + 1 < 0 ||
		direction == 2 && x - length + 1 < 0 || direction == 3 && y + length > GameCanvas.mapRows)
		{
			return false;
		}
		for (int step = 0; step < length; step++)
		{
			if (unitAt(side, x, y) != null)
			{
				return false;
			}
			x += stepX;
			y += stepY;
		}
		return true;
	}

	private static boolean canPlaceUnit(int side, byte[] unit)
	{
		return fitsOnBoard(side, unit[2], unit[3], unit[4], GameCanvas.unitStats[unit[1] * 12 + 3]);
	}

	private static void confirmPlacement()
	{
		byte[] unit = GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndexQ];
		if (canPlaceUnit(GameCanvas.currentSide, unit))
		{
			SoundPlayer.play(129);
			finishUnitMove(GameCanvas.currentSide, unit);
			GameCanvas.dux = false;
			selectNextPendingUnit();
			return;
		}
		SoundPlayer.play(124);
	}

	private static int findNextReady(int side, int start)
	{
		byte[][] units = GameCanvas.unitRecords[side];
		byte count = GameCanvas.unitCounts[side];
		// The scan wraps around starting after start, and start itself is checked only last. The
		// current unit is picked again only when no other one waits. Example with 5 units and
		// start 3: it tries 4, 0, 1, 2, then 3.
		for (int index = (start + 1) % count; index != start; index = (index + 1) % count)
		{
			byte[] unit = units[index];
			if (GameCanvas.unitStats[unit[1] * 12 + 6] == 1 && (unit[5] == -5 || unit[5] == -4))
			{
				return index;
			}
		}
		if (GameCanvas.unitStats[units[start][1] * 12 + 6] == 1 && (units[start][5] == -5 || units[start][5] == -4))
		{
			return start;
		}
		return -1;
	}

	private static int findPreviousReady(int side, int start)
	{
		byte[][] units = GameCanvas.unitRecords[side];
		for (int index = start - 1; index != start; index--)
		{
			byte[] unit = units[index];
			if (GameCanvas.unitStats[unit[1] * 12 + 6] == 1 && unit[5] > 0)
			{
				return index;
			}
		}
		return -1;
	}

	private static void randomizePosition(int side, byte[] unit)
	{
		// Positions are drawn until one fits, with at least one draw. Type 9 always faces 0; the
		// others face 0 or 1.
		for (boolean placed = false; !placed; placed = canPlaceUnit(side, unit))
		{
			unit[2] = (byte) randomInt(GameCanvas.mapCols);
			unit[3] = (byte) randomInt(GameCanvas.mapRows);
			if (unit[1] == 9)
			{
				unit[4] = 0;
			}
			else
			{
				unit[4] = (byte) randomInt(2);
			}
		}
	}

	private static void selectUnit(int side, int index)
	{
		byte[] unit = GameCanvas.unitRecords[side][index];
		GameCanvas.unitSprites[side][unit[1]].setAnimation(GameCanvas.highlightAnimation, 0, -1, -1);
		unit[5] = -4;
		GameCanvas.activeUnit = unit;
		GameCanvas.activeUnitGraphic = loadUnitGraphic(GameCanvas.unitStats[GameCanvas.activeUnit[1] * 12 + 0]);
		// The chained assignment first adds the bits to dirtyMask and then copies all of dirtyMask
		// into dirtyFlags, not just the new bits. 30 covers bits 1 to 4 of the 8-bit group for one
		// stage; for stage 1 that is 30 << 8 = 0x1E00.
		GameCanvas.dirtyFlags |= GameCanvas.dirtyMask |= 30 << (GameCanvas.activeStageId << 3);
		GameCanvas.hitCount = unit[2];
		GameCanvas.bottomY = unit[3];
		if (canPlaceUnit(side, unit) && !GameCanvas.dx)
		{
			addToList(side, unit);
			refreshVisible(side);
			GameCanvas.dux = true;
		}
	}

	private static void finishUnitMove(int side, byte[] unit)
	{
		writeUnitToGrid(side, unit);
		if (GameCanvas.dirtyFlag2)
		{
			// This runs only for type 8 in state 0 when the opponent's shot grid has marked its
			// cell. The sprite is then rebuilt from the stat for the owner's army.
			if (unit[1] == 8 && unit[5] == 0 && GameCanvas.shotGrids[1 - side][unit[3] * GameCanvas.mapCols + unit[2]] != -1)
			{
				GameCanvas.unitSprites[side][unit[1]] = createSprite(loadResource(GameCanvas.unitStats[unit[1] * 12 + 10 +
				(side == GameCanvas.playerSide ? GameCanvas.playerArmy : GameCanvas.enemyArmy)]), 0, false);
				GameCanvas.unitSprites[side][unit[1]].setFrame(0, 0);
			}
		}
		else
		{
			// A placed unit keeps its length (stat 3) in [5]. That positive value is what
			// findPreviousReady looks for with unit[5] > 0.
			unit[5] = (byte) GameCanvas.unitStats[unit[1] * 12 + 3];
		}
		byte type = unit[1];
		if (GameCanvas.unitSprites[side][type] != null && (type == 3 || type == 9) && side == GameCanvas.currentSide)
		{
			markUnitCells(side, unit, 7);
		}
		GameCanvas.activeUnit = null;
		GameCanvas.dirtyFlags |= GameCanvas.dirtyMask |= 30 << (GameCanvas.activeStageId << 3);
	}

	private static void handleAttackEvent(int eventID)
	{
		if (eventID == 2)
		{
			if (GameCanvas.replayActive)
			{
				stepReplay();
				return;
			}
			pollInput();
			updateAim();
			if (GameCanvas.blockingFlag == 0 && GameCanvas.animUnit == -1 && GameCanvas.activeStageId == 1 - GameCanvas.currentSide)
			{
				if (GameCanvas.damageRed != 65535)
				{
					selectScreenForState();
					return;
				}
				if (GameCanvas.specialWeapon == -1 && GameCanvas.shotsRemaining > 0)
				{
					if (GameCanvas.sideStatus[GameCanvas.currentSide] == 6)
					{
						showScreen(18);
						return;
					}
					showScreen(19);
					return;
				}
			}
		}
		else
		{
			if (eventID == 3)
			{
				paintFrame();
				return;
			}
			if (eventID == 5)
			{
				int logLength = GameCanvas.shotLogLength[GameCanvas.currentSide];
				if (GameCanvas.turnStarted && logLength <= 0)
				{
					// At the start of a turn with an empty log, the side's remaining count is
					// recorded.
					GameCanvas.remainingPerSide[GameCanvas.currentSide] = countRemaining(0);
				}
				if (GameCanvas.currentSide == GameCanvas.playerSide)
				{
					if (GameCanvas.turnStarted && logLength <= 0 && GameCanvas.damageRed == 4)
					advanceTutorial();
					if (GameCanvas.damageRed == 8 && GameCanvas.sideStatus[GameCanvas.currentSide] == 6)
					advanceTutorial();
					if (GameCanvas.damageRed == 7)
					advanceTutorial();
					if (GameCanvas.damageRed == 10 && logLength > 0 &&
					((GameCanvas.shotLog[GameCanvas.currentSide][logLength - 1] & 0xf8) >> 3) - 1 == 0)
					advanceTutorial();
				}
				GameCanvas.aiActive = true;
				GameCanvas.blockingFlag = controlMode();
				if (GameCanvas.blockingFlag == 0)
				{
					if (GameCanvas.turnStarted && logLength == 0)
					{
						byte[] target;
						// An opening turn puts the cursor on a target found from the map centre.
						GameCanvas.hitCount = (target = findTargetCell(GameCanvas.mapCols >> 1, GameCanvas.mapRows >> 1, 1000, false))[0];
						GameCanvas.bottomY = target[1];
					}
					if (GameCanvas.specialWeapon != -1)
					{
						showScreen(28 + GameCanvas.specialWeapon);
						if (GameCanvas.specialWeapon == 3 || GameCanvas.specialWeapon == 4 || GameCanvas.specialWeapon == 1)
						{
							GameCanvas.aiActive = false;
						}
					}
					if (GameCanvas.damageRed == 5 || GameCanvas.damageRed == 6)
					{
						GameCanvas.lastTargetX[GameCanvas.currentSide] = GameCanvas.unitRecords[GameCanvas.opponentSide][0][2];
						GameCanvas.lastTargetY[GameCanvas.currentSide] = GameCanvas.unitRecords[GameCanvas.opponentSide][0][3];
					}
				}
				if (GameCanvas.specialWeapon == -1 && logLength > 0 && (GameCanvas.shotLog[GameCanvas.currentSide][logLength - 1] & 4) != 0)
				{
					showScreen((GameCanvas.currentSide == GameCanvas.playerSide ? 56 : 51) + randomInt(5));
				}
				if (GameCanvas.specialWeapon != -1 && (GameCanvas.currentSide == GameCanvas.playerSide || (GameCanvas.flags & 8) != 0))
				{
					replaceState(3);
				}
				else
				{
					replaceState(0);
				}
				byte[] unitUnderCursor;
				if ((unitUnderCursor = unitAt(GameCanvas.activeStageId, GameCanvas.hitCount, GameCanvas.bottomY)) != null)
				{
					GameCanvas.activeUnit = null;
					showUnitDetails(unitUnderCursor);
				}
				GameCanvas.canFire = canTarget(GameCanvas.hitCount, GameCanvas.bottomY);
				if (GameCanvas.turnStarted)
				{
					if ((GameCanvas.flags & 8) != 0)
					{
						if (!GameCanvas.replayReady)
						{
							if (GameCanvas.savedSnapshot == null)
							{
								GameCanvas.savedSnapshot = saveSnapshot();
								GameCanvas.replaySnapshot = null;
							}
						}
						else
						{
							if (GameCanvas.savedSnapshot != null)
							{
								selectNextUnit();
								GameCanvas.replayLength = GameCanvas.shotLogLength[GameCanvas.currentSide];
								GameCanvas.replayLog = new byte[GameCanvas.replayLength];
								System.arraycopy(GameCanvas.shotLog[GameCanvas.currentSide], 0, GameCanvas.replayLog, 0, GameCanvas.replayLength);
								// The log copy and replaySnapshot are taken before restoreSnapshot
								// brings back the state saved at the turn's start. The saved
								// snapshot is then dropped so this branch runs once per turn.
								GameCanvas.replaySnapshot = saveSnapshot();
								restoreSnapshot(GameCanvas.savedSnapshot);
								GameCanvas.savedSnapshot = null;
								queueAndFlush(GameCanvas.currentSide == 0 ? 39 : 40, -1);
							}
							// Bits 3 to 7 of a log byte hold the weapon plus one, so 0x10 gives
							// weapon 1 and a zero field gives -1. Bit 2 is tested separately at
							// 721.
							GameCanvas.specialWeapon = ((GameCanvas.replayLog[GameCanvas.shotLogLength[GameCanvas.currentSide]] & 0xf8) >> 3) - 1;
							switch (GameCanvas.specialWeapon)
							{
							case 0:
								// Weapon 0 fires 3 shots and weapon 6 fires 2. The other weapons
								// keep the current counts.
								GameCanvas.shotsRemaining = 3;
								GameCanvas.shotsPerTurn = 3;
								break;
							case 6:
								GameCanvas.shotsRemaining = 2;
								GameCanvas.shotsPerTurn = 2;
								break;
							default:
								break;
							}
							replaceState(4);
						}
					}
					prepareSide(1 - GameCanvas.currentSide);
				}
				if (GameCanvas.animUnit != -1 && GameCanvas.activeStageId == GameCanvas.currentSide)
				{
					GameCanvas.animUnit = -1;
					// This marks bits 1 and 2 of the current side's 8-bit group.
					GameCanvas.dirtyFlags |= GameCanvas.dirtyMask |= 6 << (GameCanvas.currentSide << 3);
				}
				GameCanvas.turnStarted = false;
				return;
			}
			if (eventID == 4)
			{
				GameCanvas.blockingFlag = -1;
				GameCanvas.aiActive = false;
			}
		}
	}

	/**
	 * Mapping: the player side gives 0, or 1 with flag 0x10. The other side gives 0 with flags 2
	 * and 8, 2 with flag 2 only, and 1 otherwise.
	 */
	private static int controlMode()
	{
		if (GameCanvas.currentSide == GameCanvas.playerSide)
		{
			if ((GameCanvas.flags & 0x10) != 0)
			{
				return 1;
			}
			return 0;
		}
		if ((GameCanvas.flags & 2) != 0)
		{
			if ((GameCanvas.flags & 8) != 0)
			{
				return 0;
			}
			return 2;
		}
		return 1;
	}

	private static boolean canTarget(int x, int y)
	{
		byte[] unit = unitAt(GameCanvas.activeStageId, x, y);
		byte cell = GameCanvas.shotGrids[1 - GameCanvas.activeStageId][y * GameCanvas.mapCols + x];
		// A cell cannot be targeted if it holds a unit whose stat 7 is not 1, or if it is already
		// marked with 4. An untouched cell (-1) can be targeted. Cell value 1 counts only while
		// cellValueAt is positive.
		if (unit != null && GameCanvas.unitStats[unit[1] * 12 + 7] != 1 || cell == 4)
		{
			return false;
		}
		if (cell != -1 && (cell != 1 || cellValueAt(GameCanvas.activeStageId, x, y) <= 0))
		{
			return false;
		}
		return true;
	}

	// Marks a cell as a target, or unmarks it if it was already marked in a multi-shot turn.
	private static void toggleTarget(int x, int y)
	{
		byte[] grid;
		byte cell;
		if ((cell = (grid = GameCanvas.shotGrids[GameCanvas.currentSide])[y * GameCanvas.mapCols + x]) == 4 && GameCanvas.shotsPerTurn > 1)
		{
			for (int shot = 0; shot < GameCanvas.shotsPerTurn; shot++)
			{
				if (GameCanvas.shotXs[shot] == x && GameCanvas.shotYs[shot] == y)
				{
					grid[y * GameCanvas.mapCols + x] = -1;
					redrawCell(GameCanvas.activeStageId, x, y, 7);
					GameCanvas.shotsRemaining++;
					// Filled slots sit at the top of shotXs/shotYs, and new shots go in at
					// shotsRemaining - 1. Removing slot i shifts the lower slots up by one.
					// Example with 3 shots per turn: marks go to slots 2 then 1; unmarking slot 2
					// moves slot 1 into it.
					for (int slot = shot; slot > 0; slot--)
					{
						GameCanvas.shotXs[slot] = GameCanvas.shotXs[slot - 1];
						GameCanvas.shotYs[slot] = GameCanvas.shotYs[slot - 1];
					}
					GameCanvas.canFire = canTarget(GameCanvas.hitCount, GameCanvas.bottomY);
					return;
				}
			}
			return;
		}
		if (canTarget(x, y) || GameCanvas.specialWeapon == 4 || GameCanvas.specialWeapon == 3 || GameCanvas.specialWeapon == 1)
		{
			GameCanvas.shotXs[GameCanvas.shotsRemaining - 1] = x;
			GameCanvas.shotYs[GameCanvas.shotsRemaining - 1] = y;
			GameCanvas.shotsRemaining--;
			if (GameCanvas.shotsPerTurn > 1 && GameCanvas.specialWeapon != 4)
			{
				grid[y * GameCanvas.mapCols + x] = 28;
			}
			// The volley also ends early when countRemaining(0) reaches 0, even with shots left.
			if (GameCanvas.shotsRemaining <= 0 || countRemaining(0) == 0)
			{
				if (GameCanvas.blockingFlag == 0)
				{
					if (GameCanvas.specialWeapon != -1)
					{
						showScreen(42 + GameCanvas.specialWeapon);
					}
					else if (GameCanvas.shotsPerTurn == 1)
					{
						showScreen(39 + randomInt(3));
					}
					else
					{
						GameCanvas.animUnit = -1;
					}
				}
				endVolley();
			}
		}
	}

	private static void clearMarkers()
	{
		byte[] grid = GameCanvas.shotGrids[GameCanvas.currentSide];
		for (int row = 0; row < GameCanvas.mapRows; row++)
		{
			for (int col = 0; col < GameCanvas.mapCols; col++)
			{
				// Only the low three bits are compared, because marking writes 28, whose low bits
				// are 4.
				if ((grid[row * GameCanvas.mapCols + col] & 7) == 4)
				{
					grid[row * GameCanvas.mapCols + col] = -1;
					redrawCell(GameCanvas.activeStageId, col, row, 7);
				}
			}
		}
	}

	private static void endVolley()
	{
		if (GameCanvas.specialWeapon == 3)
		{
			// Weapon 3 forces the far edge row: the last row for side 0, and row 0 for side 1.
			GameCanvas.bottomY = GameCanvas.currentSide == 0 ? GameCanvas.mapRows - 1 : 0;
			GameCanvas.shotYs[0] = GameCanvas.bottomY;
		}
		if (GameCanvas.specialWeapon != -1)
		{
			// Using a special weapon resets that side's status to 0.
			GameCanvas.sideStatus[GameCanvas.currentSide] = 0;
		}
		applyShots();
		finishVolley();
		if (GameCanvas.specialWeapon != -1)
		{
			return;
		}
		resetShotAnimation();
	}

	private static void resetShotAnimation()
	{
		GameCanvas.animationStep = 0;
		if (GameCanvas.specialWeapon == 4)
		{
			centerCursor();
		}
		else
		{
			startShotAnimation();
		}
		startEffect(GameCanvas.boardSprite.getSize(2) + 2, GameCanvas.cursorX2, GameCanvas.cursorY3);
	}
}
