package NBCO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static char[] textChars;
   static char[] labelChars;
   static char[] titleChars;
   static char[] hintChars;
   static Sprite[] spriteSet;
   static int stateTop = -1;
   public static GameCanvas instance = null;
   public static int tickCount;
   public static int screenWidth;
   public static int screenHeight;
   public static int selectedIndex;
   public static int frameTime;
   public static byte[][][] bankData;
   public static byte[] mapData;
   public static int[] dataOffsets;
   public static int cursorRow;
   public static int cursorCol;
   public static int cursorRow2;
   public static int cursorCol2;
   public static short[] tileData;
   public static byte volumeLevel;
   public static boolean gamePaused;
   public static boolean vibrationOn;
   public static int turnNumber;
   public static int stepIndex;
   public static boolean redrawNeeded;
   public static int[] configValues = null;
   public static boolean flagSet;
   public static int flags;
   public static short baseY;
   public static int levelIndex;
   public static int playerSide;
   public static int turnSide;
   public static int activeSide;
   public static int defaultLevel;
   public static byte[][] levelData;
   public static byte[] unitCounts;
   /**
    * Set once at class load, while playerSide is still 0. Later changes to playerSide do not reach
    * it.
    */
   static int startSide = GameCanvas.playerSide;
   public static int gameState;
   public static int[] levelScores;
   public static short[] unitStats;
   public static short[][] itemTable;
   public static int[] eventQueue;
   public static Sprite[] unitList;
   public static Sprite cursorSprite;
   public static Sprite[] downCells;
   public static Sprite targetUnit;
   public static final int[][] effectIds = {{118, 119}, {120, 121}};
   public static int scrollX;
   public static int scrollY;
   public static int targetScrollX;
   public static int targetScrollY;
   public static int dirtyFlags;
   public static int dirtyMask;
   public static int aiDelay;
   public static int aiStep;
   public static int[] animLengths;
   public static byte[][][] effectData;
   public static byte[][] tileData2;
   public static int mapCols;
   public static int mapRows;
   public static int[] cellCount2;
   public static byte[] activeUnitData;
   public static int gold;
   public static int cellIndexCursor;
   public static int cursorY2;
   public static int[] bestScores;
   public static int[] killCounts;
   public static byte[] tileFlags;
   public static byte[][][] unitRecords;
   public static byte[][][] bankMapB;
   public static byte[][][] attackMarks;
   public static boolean bankReady;
   public static int pendingStep;
   public static int currentSide;
   public static int activeSide2;
   public static int otherSide;
   public static int turnProgress;
   public static int actionPoints;
   public static int actionCount3;
   public static byte[] aiBuffer;
   public static byte[] activeCommand;
   public static int actionType;
   public static int cursorX2;
   public static int cursorY3;
   public static int counterAu;
   public static int cursorPosX;
   public static int[] areaSizes;
   public static byte[][] actionQueue;
   public static int actionCount;
   public static int activeTeam;
   public static boolean musicOn;
   public static boolean hasMoves;
   public static int lastAction = -1;
   public static int iconCount;
   public static int pendingTarget;
   public static int animUnit;
   public static byte[][] textSections;
   public static int moveLimit;
   public static int animFrame2;
   public static int actionSide;
   public static int actionTarget2;
   public static int cooldown;
   public static int menuIndex;
   public static int menuCount;
   public static int[][] gridValues;
   public static int highlightX;
   public static int highlightY;
   public static int highlightTimer;
   public static int bgMode;
   public static int currentScreen;
   public static int difficulty;
   public static int bonusLevel;
   static final byte[] dirX = {1, 0, -1, 0};
   static final byte[] dirY = {0, -1, 0, 1};
   static final short[] pairTable;
   static final short[] digitIds;
   public static Image backgroundImage;
   public static String dataPath;
   public static long lastTickTime;

   private static byte[] resetCursorTimer() {
      // Always returns null.
      otherSide = 1 - currentSide;
      turnProgress += 3;
      armMoveMode(17);
      return null;
   }

   private static byte[] findPlaceableTile(int x, int y) {
      byte[] found;
      if ((found = findFreeTile(x, y, 9, true)) != null && unitStats[found[1] * 12 + 6] == 1) {
         armMoveMode(15);
         if (found[1] == 7) {
            armMoveMode(10);
         }
      }

      return found;
   }

   // обход клеток по спирали от (x, y)
   private static byte[] findFreeTile(int x, int y, int steps, boolean checkEntity) {
      byte[] found = null;
      int cellX = x;
      int cellY = y;
      // bgMode indexes dirX and dirY directly, so it must be 0..3.
      int direction = GameCanvas.bgMode;
      int stepsLeft = 2;
      int legLength = 1;
      int turns = 0;

      for (int step = 0; step < steps; ++step) {
         if (cellX > -1 && cellX < mapCols && cellY > -1 && cellY < mapRows && isCellPlaceable(cellX, cellY)) {
            if (checkEntity) {
               found = actOnTile(cellX, cellY);
            } else {
               (found = new byte[2])[0] = (byte)cellX;
               found[1] = (byte)cellY;
            }

            if (found != null) {
               return found;
            }
         }

         if (--stepsLeft <= 0) {
            // The leg length grows after every second turn, which keeps the spiral from revisiting
            // cells.
            if (++turns > 1) {
               ++legLength;
               turns = 0;
            }

            stepsLeft = legLength;
            if (++direction >= 4) {
               direction = 0;
            }
         }

         cellX += dirX[direction];
         cellY += dirY[direction];
      }

      return found;
   }

   private static void applyHit(int side, byte[] attacker, byte[] target, int slot, int mark) {
      // unitStats has 12 shorts per kind; field 3 is the slot count.
      short slotCount = unitStats[target[1] * 12 + 3];

      for (int index = 0; index < slotCount; ++index) {
         int state;
         // Each hit steps states 2 and 3 in the low three bits of every one of the target's marks
         // down by one, so they settle at 1.
         if ((state = attackMarks[1 - side][target[0]][index] & 7) > 1 && state < 4) {
            attackMarks[1 - side][target[0]][index] = (byte)(attackMarks[1 - side][target[0]][index] & ~7 | state - 1);
         }
      }

      // The hit slot loses 100, floored at 0.
      bankMapB[1 - side][target[0]][slot] -= 100;
      if (bankMapB[1 - side][target[0]][slot] < 0) {
         bankMapB[1 - side][target[0]][slot] = 0;
      }

      target[5] = (byte)countAliveUnits(1 - side, target);
      if ((flags & 0x100) != 0) {
         // areaSizes is capped at 6, and canAct(1) allows action 1 only at exactly 6.
         ++areaSizes[1 - side];
         if (areaSizes[1 - side] > 6) {
            areaSizes[1 - side] = 6;
         }
      }

      if (attacker != null && actionType == -1 && (flags & 0x100) != 0) {
         areaSizes[side] += 2;
         if (areaSizes[side] > 6) {
            areaSizes[side] = 6;
         }
      }

      if (unitStats[target[1] * 12 + 6] == 1 && target[5] <= 0) {
         --aiBuffer[1 - side];
         activeUnitData = target;
         if (attacker != null && actionType == -1 && (flags & 0x100) != 0) {
            areaSizes[side] += 0;
            if (areaSizes[side] > 6) {
               areaSizes[side] = 6;
            }
         }
      }

      // Only a slot that is at 0 after this hit gets the new mark.
      if (bankMapB[1 - side][target[0]][slot] == 0) {
         attackMarks[1 - side][target[0]][slot] = (byte)(attackMarks[1 - side][target[0]][slot] & ~7 | mark);
      }

      // -2, together with bit value 8 in [8], marks a unit whose slots are all at 0.
      if (target[5] == 0) {
         target[5] = -2;
         bankReady = true;
         target[8] |= 8;
      }

   }

   private static int countAliveUnits(int side, byte[] unit) {
      byte[] slots = bankMapB[side][unit[0]];
      short slotCount = unitStats[unit[1] * 12 + 3];
      int alive = 0;

      for (int index = 0; index < slotCount; ++index) {
         if (slots[index] > 0) {
            ++alive;
         }
      }

      return alive;
   }

   private static void selectTile(int x, int y) {
      setDrawOffsetFromTable(activeTeam, x, y);
   }

   private static void deselectTile(int x, int y) {
      setDrawOffsetFromTable(activeTeam, x, y);
   }

   private static void updateTileState(int team, byte[] entry) {
      int otherTeam = 1 - team;
      if (entry[1] == 0) {
         byte[] entity = findEntityAt(team, entry[2], entry[3]);
         // Writes into the other team's layer at row-major index y * mapCols + x.
         tileData2[otherTeam][entry[3] * mapCols + entry[2]] = (byte)(entity != null && unitStats[entity[1] * 12 + 6] == 1 ? 25 : 1);
         return;
      }

      if (entry[1] == 1) {
         tileData2[otherTeam][entry[3] * mapCols + entry[2]] = 24;
         return;
      }

      if (entry[1] == 2) {
         tileData2[otherTeam][entry[3] * mapCols + entry[2]] = 24;
      }

   }

   private static void startTurn(int team) {
      activeTeam = team;

      for (int index = 0; index < actionCount; ++index) {
         byte[] entry;
         (entry = actionQueue[index])[5] = -6;
         // Start values -1, -3, -5 and so on stagger the entries by two ticks each. The tick-0
         // case in updateTurnTimer fires once per entry as its counter passes zero.
         entry[4] = (byte)(-(index << 1) - 1);
         hasMoves = hasMoves || entry[1] == 0;
      }

      beginPhase();
   }

   private static boolean isTileOccupied(int x, int y) {
      for (int index = 0; index < actionCount; ++index) {
         if (actionQueue[index][2] == x && actionQueue[index][3] == y) {
            return true;
         }
      }

      return false;
   }

   private static void addUnit(int team, int kind, int x, int y) {
      byte[] entry;
      (entry = actionQueue[actionCount])[1] = (byte)kind;
      entry[2] = (byte)x;
      entry[3] = (byte)y;
      ++actionCount;
      if (kind != 0) {
         addToList(team, entry);
      }

   }

   private static void beginPhase() {
      musicOn = true;
      refreshVisible(activeTeam);
   }

   private static void endTurn() {
      // Flushes tile changes not yet applied, then empties the queue.
      for (int index = 0; index < actionCount; ++index) {
         byte[] entry;
         byte kind;
         // For kinds 0..3 this matches addUnit, which lists every nonzero kind.
         if (((kind = (entry = actionQueue[index])[1]) & 3) != 0) {
            removeLastFromList(activeTeam);
         }

         if ((kind & 4) == 0) {
            updateTileState(activeTeam, entry);
            entry[1] |= 4;
         }
      }

      actionCount = 0;
      refreshVisible(activeTeam);
      musicOn = false;
   }

   private static void updateTurnTimer() {
      if (!musicOn) {
         return;
      }

      for (int index = 0; index < actionCount; ++index) {
         byte[] entry;
         byte ticks = (entry = actionQueue[index])[4];
         byte kind = entry[1];
         if (ticks == 0) {
            switch (kind & 3) {
            case 0:
               selectTile(entry[2], entry[3]);
               break;
            case 1:
               deselectTile(entry[2], entry[3]);
               break;
            default:
               break;
            }
         }

         // Bit value 4 of the kind marks the tile change as applied, so it happens once: either
         // when the animation reaches its last frame or in endTurn.
         if ((kind & 4) == 0 && ticks >= unitList[kind].getFrameCount(0) - 1) {
            updateTileState(activeTeam, entry);
            entry[1] |= 4;
         }

         ++entry[4];
      }

      byte firstTicks;
      // The turn ends once the first entry has run 30 ticks or the queue is empty. Entry 0 starts
      // earliest, so it reaches 30 first.
      if ((firstTicks = actionQueue[0][4]) >= 30 || actionCount == 0) {
         endTurn();
         hasMoves = false;
         aiDelay = 0;
      }

      // затухающее колебание
      if (hasMoves) {
         // The shake decays over the 30-tick turn: amplitude 3 at tick 0, 2 for ticks 1..10, 1 for
         // ticks 11..20, and 0 from tick 21 on.
         int amplitude = (30 - firstTicks) * 3 / 30;
         // The angle ticks * 180 + 90 always lands on 90 or 270 degrees, so the sign flips every
         // tick. With a table value of 1 << 14 at 90 degrees, the >> 14 gives plus or minus
         // amplitude.
         aiDelay = sinDegrees(firstTicks * 180 + 90) * amplitude >> 14;
         aiStep = 0;
      }
   }

   private static void handleTurnEvent(int event) {
      if (event == 2) {
         resetAll2();
         switch (pendingStep) {
         case 0:
            for (int index = 0; index < unitCounts[activeSide]; ++index) {
               // & 4 yields 0 or 4, so this holds exactly when bit value 4 of selectedIndex is
               // clear.
               if ((selectedIndex & 4) < 2) {
                  markReadyUnits(activeSide);
               } else {
                  markSpentUnits(activeSide);
               }
            }

            if (selectedIndex > 14) {
               markReadyUnits(activeSide);
               pendingStep = 1;
               writeUnitOrder(24);
               return;
            }
            break;
         case 1: {
            int soundId = currentScreen == playerSide ? 136 : 134;
            SoundPlayer.play(soundId);
            showMenuOptions();
            // gold and configValues[14] are saved here before applyUnlocks(false) and restored in
            // step 2 before applyUnlocks(true). Keep this order.
            cellIndexCursor = gold;
            cursorY2 = configValues[14];
            applyUnlocks(false);
            pendingStep = 2;
            return;
         }
         case 2: {
            gold = cellIndexCursor;
            configValues[14] = cursorY2;
            applyUnlocks(true);
            advanceMoveMode();
            int cells = cellCount2[playerSide];
            writeText((short)6657, "" + cells);
            writeText((short)6669, "" + countMarkedCells(playerSide, cells));
            writeText((short)6671, "" + countOwnedCells(playerSide, cells));
            writeText((short)6663, "" + (countActiveUnits(activeSide) - aiBuffer[activeSide]));
            writeText((short)6665, "" + (countActiveUnits(playerSide) - aiBuffer[playerSide]));
            // Avoids division by zero when the side has no cells.
            int percent = cells > 0 ? countMarkedCells(playerSide, cells) * 100 / cells : 0;
            writeText((short)6659, "" + percent);
            writeText((short)6661, "" + killCounts[playerSide]);
            writeText((short)6667, "" + countBits(gold));
            int score;
            // Integer division floors the score to a multiple of 100. For example, percent 75 and
            // ratio 80 give 6000 / 10 = 600, then / 100 = 6, so 600.
            if ((score = percent * computeTeamRatio(playerSide, 100) / 10 / 100 * 100) > bestScores[levelIndex]) {
               bestScores[levelIndex] = score;
            }

            int rank;
            // Finds the highest of the eight ranks whose threshold, at the even indexes of
            // pairTable, does not exceed the score. The odd index after that threshold holds the
            // entry copied below.
            for (rank = 7; rank >= 0 && score < pairTable[rank << 1]; --rank) {
            }

            copyEntry((short)6673, pairTable[(rank << 1) + 1]);
            if (isStageValid()) {
               if (currentScreen == playerSide && score >= configValues[17]) {
                  configValues[16] = baseY;
                  configValues[17] = score;
               }

               if ((flags & 0x800) != 0 && currentScreen == playerSide) {
                  int nextLevel;
                  if ((nextLevel = levelIndex) < 18) {
                     ++nextLevel;
                  }

                  if (levelIndex + 1 > configValues[10]) {
                     // This tests the old value, before it is raised below.
                     if (configValues[10] % 3 == 0) {
                        queueAndFlush(35, -1);
                     }

                     configValues[10] = levelIndex + 1;
                  }

                  if (nextLevel > configValues[11]) {
                     configValues[11] = nextLevel;
                  }
               }

               // Levels 1..3 give difficulty 0, 4..6 give 1, and so on. digitIds needs an entry
               // for each difficulty.
               difficulty = (configValues[10] - 1) / 3;
               copyEntry((short)9992, digitIds[difficulty]);
            }

            pendingStep = 3;
            return;
         }
         case 3:
            if (iconCount == 0) {
               pendingStep = 4;
               return;
            }
            break;
         case 4:
            flagSet = false;
            loadBank(4);
            insertCell(85);
            break;
         default:
            break;
         }
         return;
      }

      if (event == 3) {
         if (pendingStep >= 2) {
            updateAnimation();
            return;
         }
         paintFrame();
      }

   }

   /**
    * Each pass clears the lowest set bit, so the loop runs once per set bit. A negative value also
    * counts its sign bit, up to 32.
    */
   private static int countBits(int value) {
      int rest = value;

      int count;
      for (count = 0; rest != 0; ++count) {
         rest &= rest - 1;
      }

      return count;
   }

   private static int countSetFlags() {
      int rest = configValues[15];

      int count;
      for (count = 0; rest != 0; ++count) {
         rest &= rest - 1;
      }

      return count;
   }

   private static void switchSide(int screen) {
      currentScreen = screen;
      pushState(11);
      int skipStats = (flags & 2) != 0 ? 1 : 0;
      // For sides 0 and 1, this holds when screen equals playerSide. configValues[8] and [9] are
      // counted only when flag bit value 2 is clear.
      if ((flags & 2) == 0 && 1 - screen != playerSide) {
         pendingStep = 1;
         if (skipStats == 0) {
            ++configValues[8];
         }
      } else {
         pendingStep = 0;
         writeCancelOrder();
         if (skipStats == 0) {
            ++configValues[9];
         }
      }

      writeUnitOrder(12);
   }

   private static void copyEntry(short target, short source) {
      copyBytes(getSectionBytes(source), getSectionBytes(target));
   }

   private static void writeText(short target, String text) {
      if (text == null) {
         text = "";
      }

      // getBytes uses the platform default encoding.
      copyBytes(text.getBytes(), getSectionBytes(target));
   }

   /**
    * Always fills all of target: a longer source is cut, and a shorter one is padded with zeros.
    */
   private static void copyBytes(byte[] source, byte[] target) {
      for (int index = 0; index < target.length; ++index) {
         if (index < source.length) {
            target[index] = source[index];
         } else {
            target[index] = 0;
         }
      }

   }

   private static void handleUnitEvent(int event) {
      if (event == 2) {
         switch (getTurnPhase()) {
         case 0:
            cycleUnitSelection2();
            return;
         case 1:
            if (selectedIndex >= 12) {
               openActionMenu();
            }
            break;
         default:
            break;
         }
         return;
      }

      if (event == 3) {
         paintFrame();
         return;
      }

      if (event == 5) {
         setGameState(3);
         activeCommand = getReadyUnit(currentSide);
         if (getTurnPhase() == 0) {
            setCurrentPiece(activeCommand);
            moveLimit = 2;
         }

         // Side 0 sets bit 0 and side 1 sets bit 8, in both masks.
         dirtyFlags |= dirtyMask |= 1 << (currentSide << 3);
         return;
      }

      if (event == 4) {
         animUnit = -1;
      }

   }

   /**
    * Skips dead units, units with bit value 2 set in [8], and kinds whose stat 6 is not 1. If none
    * qualify, flags are reset and the search retries, so it returns only once some unit passes all
    * three tests.
    */
   private static byte[] getReadyUnit(int side) {
      byte count = unitCounts[side];

      for (int index = 0; index < count; ++index) {
         byte[] unit;
         if ((unit = unitRecords[side][index])[5] > 0 && (unit[8] & 2) == 0 && unitStats[unit[1] * 12 + 6] == 1) {
            return unit;
         }
      }

      resetUnitFlags(side);
      return getReadyUnit(side);
   }

   private static void refreshMenu() {
      pushState(12);
   }

   private static void openActionMenu() {
      switch (getTurnPhase()) {
      case 0:
         return;
      case 1:
         performAction(0);
         break;
      default:
         break;
      }

   }

   private static void cycleUnitSelection2() {
      if (hasKeyInput()) {
         int shift = 0;
         // 4352 means DOWN or '8'; 1028 means UP or '2'.
         if (isKeyHeld(4352)) {
            shift = 1;
         } else if (isKeyHeld(1028)) {
            shift = -1;
         }

         do {
            // Adding the count before % keeps the index non-negative when stepping back from 0.
            // This relies on [0] being the unit's index in unitRecords.
            int index = (activeCommand[0] + shift + unitCounts[currentSide]) % unitCounts[currentSide];
            activeCommand = unitRecords[currentSide][index];
         } while (activeCommand[5] <= 0 || (activeCommand[8] & 2) != 0 || unitStats[activeCommand[1] * 12 + 6] != 1);

         setCurrentPiece(activeCommand);
         moveLimit = 2;
         // 393248 means fire, the -6/6 soft key, or '5'.
         if (isKeyHeld(393248) && (gameState != 10 || activeCommand[1] == 0)) {
            SoundPlayer.play(125);
            openActionMenu();
         } else if (isKeyHeld(1) && gameState != 10) {
            SoundPlayer.play(124);
            popState();
            if (activeSide2 == currentSide) {
               writeCancelOrder();
            }
         }

         dirtyFlags |= dirtyMask |= 1 << (currentSide << 3);
      }

      if (--moveLimit == 0 && gameState != 10) {
         showScreen(unitStats[activeCommand[1] * 12 + 2]);
      }

      if (activeSide2 == currentSide) {
         centerOnUnit(activeSide2, activeCommand);
         moveTowardTarget(1, 4, clampX(activeSide2, cursorX2), clampY(activeSide2, cursorY3));
      }
   }

   private static boolean canAct(int action) {
      switch (action) {
      case 0:
         return true;
      case 1:
         if (areaSizes[currentSide] == 6) {
            return true;
         }

         return false;
      case 2:
         return true;
      default:
         return false;
      }
   }

   private static void performAction(int action) {
      switch (action) {
      case 0:
         moveUnit();
         break;
      case 1:
         attackWithUnit();
         break;
      default:
         break;
      }

      // Bit value 2 in [8] makes getReadyUnit and the selection loop skip this unit.
      if ((flags & 0x200) != 0) {
         activeCommand[8] |= 2;
      }

   }

   private static void moveUnit() {
      popState();
      if (activeSide2 == currentSide) {
         writeCancelOrder();
      }

   }

   private static void setSelectedUnit(byte[] unit) {
      clearMarkedTiles();
      if (defaultLevel == 0) {
         actionPoints = actionCount3 = aiBuffer[currentSide];
      } else {
         actionPoints = actionCount3 = defaultLevel;
      }

      activeCommand = unit;
      if (unit == null) {
         actionType = -1;
      } else {
         actionType = unitStats[activeCommand[1] * 12 + 5];
         // Types 0 and 6 replace the default allowance with fixed values of 3 and 2.
         switch (actionType) {
         case 0:
            actionCount3 = 3;
            actionPoints = 3;
            break;
         case 6:
            actionCount3 = 2;
            actionPoints = 2;
            break;
         default:
            break;
         }
      }

      // An off-map cursor is recentred. For example, a 20x16 map gives (10, 8), and action type 4
      // moves it to (9, 6).
      if (!inBounds(counterAu, cursorPosX)) {
         counterAu = mapCols >> 1;
         cursorPosX = mapRows >> 1;
         if (actionType == 4) {
            --counterAu;
            cursorPosX -= 2;
         }
      }
   }

   private static void attackWithUnit() {
      setSelectedUnit(activeCommand);
      popState();
      if (activeSide2 == currentSide) {
         writeCancelOrder();
      }

   }

   protected final void keyPressed(int keyCode) {
      int keyMask = mapKeyCode(keyCode);
      // Presses and releases are OR-ed in, so several keys in one frame all register. cursorCol
      // keeps the set of keys currently held.
      cursorRow2 |= keyMask;
      cursorCol |= keyMask;
   }

   protected final void keyReleased(int keyCode) {
      int keyMask = mapKeyCode(keyCode);
      cursorCol2 |= keyMask;
      cursorCol &= ~keyMask;
   }

   private static boolean hasKeyInput() {
      return cursorRow != 0;
   }

   private static boolean isKeyHeld(int keyMask) {
      return (cursorRow & keyMask) != 0;
   }

   private static void clearKeys() {
      cursorRow = 0;
      cursorCol = 0;
      cursorRow2 = 0;
      cursorCol2 = 0;
   }

   private int mapKeyCode(int keyCode) {
      // Digit keys map to bits 0..9: '0' gives 1 and '9' gives 512. Direction, fire, '#', '*' and
      // soft keys get bits from 1024 up, shared with the game actions below.
      if (keyCode >= 48 && keyCode <= 57) {
         return 1 << keyCode - 48;
      } else if (keyCode == -1) {
         return 1024;
      } else if (keyCode == -3) {
         return 2048;
      } else if (keyCode == -2) {
         return 4096;
      } else if (keyCode == -4) {
         return 8192;
      } else if (keyCode == -5) {
         return 262144;
      } else if (keyCode == 42) {
         return 32768;
      } else if (keyCode == 35) {
         return 16384;
      } else if (keyCode == -6) {
         return 131072;
      } else if (keyCode == -7) {
         return 65536;
      } else if (keyCode == 6) {
         return 131072;
      } else if (keyCode == 7) {
         return 65536;
      } else {
         int gameAction;
         // Falls back to the MIDP game action. Its UP, LEFT, DOWN, RIGHT and FIRE values get the
         // same bits as the raw codes above.
         if ((gameAction = getGameAction(keyCode)) != 0) {
            keyCode = gameAction;
         }

         if (keyCode == 1) {
            return 1024;
         } else if (keyCode == 2) {
            return 2048;
         } else if (keyCode == 6) {
            return 4096;
         } else if (keyCode == 5) {
            return 8192;
         } else if (keyCode == 8) {
            return 262144;
         } else if (keyCode == 35) {
            return 16384;
         } else if (keyCode == 42) {
            return 32768;
         } else {
            return 0;
         }
      }
   }

   // синус угла в градусах по таблице на 0..90
   private static int sinDegrees(int degrees) {
      // Each call removes one 360, so recursion depth grows with the angle. tileData needs entries
      // 0..90. For example, sin(270) = -sin(90) and sin(135) = sin(45).
      if (degrees >= 360) {
         return sinDegrees(degrees - 360);
      } else if (degrees < 0) {
         return sinDegrees(degrees + 360);
      } else if (degrees > 180) {
         return -sinDegrees(degrees - 180);
      } else {
         return degrees > 90 ? sinDegrees(180 - degrees) : tileData[degrees];
      }
   }

   private static DataInputStream openDataFile(String name) {
      return new DataInputStream("".getClass().getResourceAsStream(dataPath + "/" + name));
   }

   private static void loadDataInfo() {
      try {
         DataInputStream stream = openDataFile("info.bar");
         bankData = new byte[stream.readUnsignedByte()][][];
         mapData = new byte[stream.readInt()];
         dataOffsets = new int[mapData.length];

         // Each int packs the chunk number in bits 24..30 and the record offset in bits 0..23. For
         // example, 0x03000005 gives chunk 3, record 5. A read error leaves the remaining entries
         // at zero.
         for (int index = 0; index < mapData.length; ++index) {
            int entry = stream.readInt();
            mapData[index] = (byte)(entry >> 24 & 127);
            dataOffsets[index] = entry & 16777215;
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   private static DataInputStream openDataChunk(int chunk) {
      // Pads to three digits: chunk 7 opens data007.bar and chunk 42 opens data042.bar.
      String padded = "00" + chunk;
      String number = padded.substring(padded.length() - 3, padded.length());
      return openDataFile("data" + number + ".bar");
   }

   private static DataInputStream openDataStream(int id) {
      return new DataInputStream(new ByteArrayInputStream(readDataBytes(id)));
   }

   /**
    * When the chunk is cached, this returns the cached array itself, so changes to it change the
    * bank. Otherwise it reads the chunk file: one leading int, then records each prefixed by an
    * int length, skipping offset records. Any read error returns null.
    */
   public static byte[] readDataBytes(int id) {
      byte chunk = mapData[id];
      int offset = dataOffsets[id];
      byte[] data = null;
      if (bankData[chunk] == null) {
         DataInputStream stream = openDataChunk(chunk);

         try {
            stream.readInt();

            while (--offset >= 0) {
               stream.skip(stream.readInt());
            }

            data = new byte[stream.readInt()];
            stream.readFully(data);
            stream.close();
         } catch (Exception e) {
         }
      } else {
         data = bankData[chunk][offset];
      }

      return data;
   }
}
