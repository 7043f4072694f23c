package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import jukebox.CMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    static char[] labelChars;
    static char[] nameChars;
    static int curIndex;
    static char[] charTable;
    static char[] labelChars2;
    static int pageCounter;
    static int dirtyFlag;
    static char[] eventTable;
    static int[] cacheRefs;
    static Sprite[] animations;
    public static CMIDlet midlet;
    public static GameCanvas instance = null;
    public static Graphics screenGraphics = null;
    public static int randomSeed;
    public static int playerIndex;
    public static int activeSlot;
    public static int[] unitFlags;
    public static int[] blockOffsets;
    public static int selectedIndex;
    public static byte[] mapData;
    public static Sprite[] sprites = new Sprite[3];
    public static int cursorCol;
    public static int cursorRow2;
    public static int cursorCol2;
    public static short[] tileData;
    public static boolean needsRedraw;
    public static byte[] bottomBanner;
    public static boolean soundOn;
    public static boolean isActive;
    public static byte[] frameTable2;
    public static boolean cursorLocked;
    public static boolean dirty;
    public static byte[] nameBuffer;
    public static String lastMessage;
    public static int scrollX;
    public static int scrollOffset;
    public static int[] configValues = null;
    public static boolean flagSet;
    public static int flags;
    public static short baseX;
    public static short baseY;
    public static short baseZ;
    public static int zoomLevel;
    public static int hitCount;
    public static int bottomY;
    public static int comboCount;
    public static int playerSide;
    public static int altSlot;
    public static int animFrame;
    public static int activeSide;
    public static int aiOffset;
    public static int defaultLevel;
    public static byte[][] frameTable;
    public static byte[] unitCounts;
    public static int gameState;
    public static short[][] animTable;
    public static short[][] actionTable;
    public static final int[][] cursorRowsA = new int[2][27];
    public static final int[][] cursorRowsB = new int[2][27];
    public static byte[][][] levelData;
    public static int[] bankWidths;
    public static int[] bankHeights;
    public static int[] offsetTable;
    public static Sprite[][] unitSprites;
    public static Sprite activeView;
    public static Sprite attackHighlight;
    public static Sprite[] unitList;
    public static Sprite cursorSprite;
    public static Sprite[] effectSprites;
    public static Sprite downCell;
    public static Sprite[] downCells;
    public static Sprite targetUnit;
    public static Sprite actionIconB;
    public static Sprite actionIconC;
    public static Sprite footerSprite;
    public static Sprite[] bannerSprites;
    public static final int[][] colorPairs = new int[][]{{118, 119}, {120, 121}};
    public static Sprite activeCell;
    public static int cellCount;
    public static int cameraX;
    public static int pageIndex;
    public static int barHeight;
    public static int mapBottom;
    public static int dirtyFlags;
    public static int dirtyMask;
    public static int aiStep;
    public static byte[][][] animData;
    public static int[] animLengths;
    public static byte[][][] effectData;
    public static int[] effectLengths;
    public static byte[][] tileData2;
    public static byte[] frameBytes;
    public static int mapCols;
    public static int mapRows;
    public static byte[][] moveRecords;
    public static int[] cellCount2;
    public static int gold;
    public static int cellIndexCursor;
    public static boolean forceRedraw;
    public static int[] killCounts;
    public static byte[] saveBuffer;
    public static byte[] ghostBuffer;
    public static byte[] decodeBuffer;
    public static byte[] encodeBuffer;
    public static int decodePos;
    public static boolean aiPending;
    public static byte[][][] unitRecords;
    public static byte[][][] bankMapB;
    public static byte[][][] attackMarks;
    public static int bankLast = -1;
    public static int currentSide;
    public static int activeSide2;
    public static int anchorY;
    public static int actionCount2;
    public static int actionPoints;
    public static int actionCount3;
    public static byte[] aiBuffer;
    public static byte[] activeCommand;
    public static int actionType;
    public static int moveMode;
    public static int cursorX2;
    public static int cursorY3;
    public static int blockingFlag;
    public static boolean aiActive;
    public static int cursorPosX;
    public static int cursorPosY;
    public static int pendingShot;
    public static boolean attackPhase;
    public static int ambientTicks;
    public static int ambientStep;
    public static int[] areaXs;
    public static int[] areaYs;
    public static byte[] activeSlot2;
    public static byte[] areaFlags;
    public static int[] areaSizes;
    public static int[] areaOffsets;
    public static int areaWidth;
    public static int areaHeight;
    public static int areaDepth;
    public static int areaCount;
    public static int areaTotal;
    public static int areaIndex;
    public static int[] lastCursorX;
    public static int[] lastCursorY;
    public static boolean endTurn;
    public static byte[][] actionQueue;
    public static int actionCount;
    public static boolean musicOn;
    public static Sprite overlaySprite;
    public static int[] particleDx;
    public static int[] particleDy;
    public static int[] particleTable;
    public static int hintTimer;
    public static int[] particles;
    public static int[] iconX;
    public static int[] iconY;
    public static int iconCount;
    public static int activeStageId;
    public static boolean blink;
    public static int animUnit;
    public static byte[][] stringTable;
    public static byte[] lastSide;
    public static byte[] lastFlags;
    public static byte[] lastOwner;
    public static int[][] flagTable;
    public static int[] spriteDir;
    public static int checkSum;
    public static boolean hasSave;
    public static int bestTime;
    public static boolean bestSet;
    public static boolean timerOn;
    public static int[][] effectSlots;
    public static Sprite[] effectSprites2;
    public static int currentScreen;
    public static int difficulty;
    public static Image backImage;
    public static int backTimer;
    /**
     * Direction index 0 is +x, 1 is -y (up), 2 is -x and 3 is +y. Index d and d ^ 2 are opposites.
     */
    static final byte[] dirX = new byte[]{1, 0, -1, 0};
    static final byte[] dirY = new byte[]{0, -1, 0, 1};
    static final short[][] exitTable;
    static final short[] digitIds;
    public static int boxX;
    public static int boxY;
    public static boolean exiting;
    public static boolean debugMode;


    /**
     * Resets the move delay before choosing a target. With a full side (areaSizes 6), no action
     * pending and zoomLevel at least 4, a random own unit is selected first.
     */
    private static void beginTurn() {
        areaWidth = 0;
        areaCount = randomRange(3,6);
        if(areaSizes[currentSide] == 6 && actionType == -1 && zoomLevel >= 4) {
            setSelectedUnit(pickRandomUnit(currentSide));
        }
        chooseMove();       
    }
    
    /**
     * Called once per tick. The cursor moves or places only once areaWidth reaches areaCount,
     * after which a new random delay of 3 to 6 ticks starts. Moves can be diagonal, since both
     * axes step in the same tick.
     */
    private static void advanceMove() {
        if(areaWidth == areaCount) {
            if(cursorPosX == areaHeight && cursorPosY == areaDepth) {
                // The cursor is on the target, so the unit is placed here.
                placeUnit(cursorPosX, cursorPosY);
                // Start the next step while actions remain.
                if(actionCount3 > 0) beginTurn(); 
            } else {
                SoundPlayer.play(128);
                // Step one cell toward the target on each axis.
                int dx = areaHeight - cursorPosX; 
                int dy = areaDepth - cursorPosY; 
                if(dx > 0) cursorPosX++; 
                else if(dx < 0) cursorPosX--;        
                if(dy > 0) cursorPosY++; 
                else if(dy < 0) cursorPosY--;       
                byte[] route;
                if((route = findEntityAt(activeSide2, cursorPosX, cursorPosY)) != null) {
                    setCurrentPiece(route); 
                } else clearSelection();
                // After each step, attackPhase records whether the new cursor cell can take a
                // placement.
                attackPhase = isCellPlaceable(cursorPosX, cursorPosY);
            }
            areaWidth = 0;
            areaCount = randomRange(3, 6);
        }
        areaWidth++;
    }
    
    /**
     * Sets the AI target cell in areaHeight/areaDepth. During an action, 90% of the time it takes
     * a random placeable tile. Otherwise it aims at an enemy unit's cell plus moveIndex steps
     * along that unit's direction, found[4]. Failing that, it uses a path search or a weighted
     * random choice.
     */
    private static void chooseMove() {
        if(actionType != -1 && nextRandom(100) < 90) selectRandomTile();
        else {
            byte[] found;
            if((found = findRandomUnit(1 - currentSide, true)) != null) {
                int moveIndex = pickRandomMoveIndex(1 - currentSide, found);
                // found[2] and found[3] are the cell and found[4] is the direction index, so
                // found[4] must be 0 to 3.
                areaHeight = found[2] + dirX[found[4]] * moveIndex;
                areaDepth = found[3] + dirY[found[4]] * moveIndex;
            } else {
                boolean moved = false;
                // The path search runs only when the stage is not valid or zoomLevel exceeds 7.
                // Its result is used only if findFreeTile found a candidate.
                if(!isStageValid() || zoomLevel > 7) {
                    areaTotal = -1; areaIndex = -1;
                    findFreeTile();
                    if(areaTotal != -1) moved = approachTarget(areaTotal, areaIndex);
                }
                if(!moved) {
                    if(isStageValid()) {
                        int walkLimit = 75 * zoomLevel;
                        int attackLimit = 25 * zoomLevel;
                        int roll;
                        // The roll moves in steps of 19 and is compared with limits that scale
                        // with zoomLevel. With zoomLevel 4 the limits are 300 and 400. A draw of
                        // 15 gives 285 and walks to a unit. A draw of 20 gives 380 and picks a
                        // random tile. Anything higher falls through to pickRandomFreeTile.
                        if((roll = nextRandom(100) * 19) < walkLimit) {
                            moveToRandomUnit(1 - currentSide);
                            areaHeight = cursorX2;
                            areaDepth = cursorY3;
                        } else if(roll < walkLimit + attackLimit) selectRandomTile();
                        else {
                            pickRandomFreeTile(1 - currentSide); return;
                        }
                    } else selectRandomTile();
                }
            }
        }
    }
    
    /**
     * Keeps the current candidate while it is still an occupied side-tile-1 cell. Otherwise it
     * rescans row-major and takes the first such cell. If none exists, it leaves -1 in both
     * fields.
     */
    private static void findFreeTile() {
        if(areaTotal != -1) {
            if(!isEmptySlot(currentSide, areaTotal, areaIndex)) return;
            areaTotal = -1; areaIndex = -1;
        }
        for(int row = 0; row < mapRows; row++) {
            for(int col = 0; col < mapCols; col++) {
                if(getTileValue(currentSide, col, row) == 1 && !isEmptySlot(currentSide, col, row)) {
                    areaTotal = col; areaIndex = row; return;
                }
            }
        }
    }

    private static void selectRandomTile() {
        // Called with 0, the count goes negative before it can reach zero. That pass therefore
        // only counts the cells: 5 cells give 5, and a second pass with 1 + r picks the (r+1)-th
        // cell. With no cells, the target is left unchanged.
        findNthTile(1 + nextRandomStatic(findNthTile(0)));
    }
    
    /**
     * Counts down over placeable cells in row-major order and stops at the count-th one. With
     * actionType 4, cells must also pass inBounds. It returns -1 when it finds one. Otherwise it
     * returns minus the remaining count.
     */
    private static int findNthTile(int count) {
        for(int row = 0; row < mapRows; row++) {
            for(int col = 0; col < mapCols; col++) {
                if(isCellPlaceable(col, row)) {
                    if(actionType != 4 || inBounds(col, row)) {
                        count--;
                        if(count == 0) {
                            areaHeight = col; areaDepth = row; return -1; 
                        }
                    }
                }
            }
        }
        return -count;
    }
    
    /**
     * Prefers an entry direction whose neighbour continues the occupied tile-1 chain. It falls
     * back to a random direction when no neighbour does.
     */
    private static boolean approachTarget(int cellX, int cellY) {
        int dir;
        for(dir = 0; dir < 4; dir++) {
            int nx = cellX + dirX[dir];
            int ny = cellY + dirY[dir];
            if(inBounds(nx, ny) && getTileValue(currentSide, nx, ny) == 1 && !isEmptySlot(currentSide, nx, ny)) break;
        }
        if(dir == 4) dir = nextRandom(4);
        return searchPath(cellX, cellY, dir, true);
    }
    
    /**
     * Depth-first search from a cell toward a placeable cell, following chains of side-tile-1
     * cells that are occupied. On success it stores the target in areaHeight/areaDepth and returns
     * true. When it fails it leaves them unchanged.
     */
    private static boolean searchPath(int cellX, int cellY, int dir, boolean forced) {
        if(isCellPlaceable(cellX, cellY)) {
            GameCanvas.areaHeight = cellX; GameCanvas.areaDepth = cellY;
            return true;
        }
        int tile = getTileValue(currentSide, cellX, cellY);
        // dir ^ 2 gives the opposite direction under the dirX/dirY layout: 0 and 2 swap, and 1 and
        // 3 swap. The search never steps straight back into the cell it came from.
        int back = dir ^ 2, startDir = dir, dirIndex = dir;
        
        do {
            if(dirIndex != back) {
                int nx = cellX + dirX[dirIndex];
                int ny = cellY + dirY[dirIndex];
                if(inBounds(nx, ny)) {
                    int nt;
                    if((nt = getTileValue(currentSide, nx, ny)) == 1 && !isEmptySlot(currentSide, nx, ny)) {
                        // A chained cell reached after a turn is searched as forced, so it may
                        // later reverse at its own entry direction.
                        if(searchPath(nx, ny, dirIndex, forced || dirIndex != dir)) return true;
                    } else {
                        // A free neighbour becomes the target only if it is placeable and is not
                        // tile 4.
                        if(isCellPlaceable(nx, ny) && nt != 4) {
                            GameCanvas.areaHeight = nx; GameCanvas.areaDepth = ny; 
                            return true;
                        }
                        // When the entry direction is blocked and the search is forced, it
                        // restarts from this cell heading backwards. The reversed call is
                        // unforced, so it cannot reverse again on that same heading.
                        if(forced && dirIndex == dir) {
                            if(searchPath(cellX, cellY, back, false)) return true;
                        }
                    }
                } else if(forced && dirIndex == dir) {
                    if(searchPath(cellX, cellY, back, false)) return true;
                }
            }
        } while ((dirIndex = (dirIndex + 1) % 4) != startDir && tile != 4);
        return false;
    }

    private static boolean handleSelect() {
        boolean selected;
        // With curIndex at 65535, input here only opens the menu, on key 65536. It does not do so
        // when the active stage's action row has 8 in column 3.
        if(selected = curIndex != 65535) {
            checkKeys();
            updateEvents(83);
        } else if(isKeyHeld(65536)) {
            if(activeStageId == -1 || actionTable[activeStageId][3] != 8) {
                openMenu();
            }
        }
        return selected;
    }
    
    private static boolean checkReleaseAction() {
        if(curIndex != 65535) {
            if(flagSet) {
                dirtyMask = 65535;
                dirtyFlags = 65535;
                needsRedraw = true;
                // The mask clears the sign bit of the unit flags before dispatch, so only the low
                // 31 bits are passed. The all-ones dirty masks force every region to redraw.
                dispatchState(unitFlags[activeSlot]&2147483647, activeSlot, 3);
                refreshMarks();
            }
            paintAll(screenGraphics);
        } else {
            dirtyMask = 65535;
            dirtyFlags = 65535;
            needsRedraw = true;
            dispatchState(unitFlags[activeSlot]&2147483647, activeSlot, 3);
        }
        // Returns true exactly when curIndex is not 65535, whichever branch ran.
        if(curIndex != 65535) {
            return true;
        }
        return false;
    }
    
    private static void openMenu() {
        flagSet = false;
        loadBank(4);
        insertCell(1); SoundPlayer.stop();
    }
    
    private static void leaveLevel(boolean keepState) {
        if(!keepState) {
            // flagSet becomes true only when no action is pending, or when it is the other side's
            // turn and flag bit 8 is clear.
            if(actionType != -1 && (currentSide == playerSide || (flags & 8) != 0)) ;
            else flagSet = true;
            setGameState(scrollX);
        }
        popAll();
        unloadBank(4);
    }
    
    private static void showMenuOptions() {
        flagSet = false;
        loadBank(4);
        // With flag bit 8 set, cell 78 is used for both sides and field 81/7 shows which side is
        // on screen.
        if((flags & 8) != 0) {
            insertCell(78);
            setField(81, 7, currentScreen == playerSide ? 1027 : 1028);
        } else if(currentScreen == playerSide) {
            insertCell(78);
        } else {
            insertCell(82);
        }
    }
    
    /**
     * Maps byte values to font frames. Values 32 to 255 map to frame value minus 32, so 65 maps to
     * 33. Every value below 32 shares frame 0.
     */
    private static void initFrameTable() {
        frameTable2 = new byte[256];
        for (int idx = 0; idx < 32; ++idx) {
            frameTable2[idx] = 0;
        }

        for (int idx = 32; idx < 256; ++idx) {
            frameTable2[idx] = (byte)(idx - 32);
        }

    }
    private static Sprite createSprite(int id) {
        Sprite sprite;
        (sprite = new Sprite()).load(readDataBytes(id), 0);
        sprite.charMap = frameTable2;
        sprite.palette = 0;
        return sprite;
    }
    private static void processState(int stage) {
        if(stage == 2) {
            // Each call runs one loading step and updates the progress percentage.
            switch(cellCount) {
                case 0:
                    switch(selectedIndex) {
                        case 0:
                            activeCell = loadSprite(53);
                            unloadBank(1);
                            cameraX = -1;
                            break;
                        case 1:
                            // Step 1 allocates every shared array, so no later step or level code
                            // may run before it. Per-side tables hold 24 units, and the cell
                            // buffers are 196 bytes.
                            lastMessage = ((MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Version");
                            nameBuffer = new byte[256];
                            frameTable = new byte[2][24];
                            unitCounts = new byte[2];
                            levelData = new byte[2][][];
                            bankWidths = new int[2];
                            bankHeights = new int[2];
                            offsetTable = new int[4];
                            unitSprites = new Sprite[2][24];
                            unitList = new Sprite[3];
                            effectSprites = new Sprite[5];
                            downCells = new Sprite[5];
                            bannerSprites = new Sprite[2];
                            animData = new byte[2][23][];
                            animLengths = new int[2];
                            effectData = new byte[2][23][];
                            effectLengths = new int[2];
                            tileData2 = new byte[2][196];
                            frameBytes = new byte[196];
                            debugMode = false;
                            decodeBuffer = new byte[196];
                            encodeBuffer = new byte[196];
                            cellCount2 = new int[2];
                            unitRecords = new byte[2][24][12];
                            bankMapB = new byte[2][24][5];
                            attackMarks = new byte[2][24][5];
                            aiBuffer = new byte[2];
                            areaXs = new int[24];
                            areaYs = new int[24];
                            areaFlags = new byte[2];
                            areaSizes = new int[2];
                            areaOffsets = new int[2];
                            actionQueue = new byte[24][12];
                            particleDx = new int[16];
                            particleDy = new int[16];
                            particleTable = new int[16];
                            particles = new int[16];
                            stringTable = new byte[2][];
                            lastSide = new byte[2];
                            lastFlags = new byte[2];
                            lastOwner = new byte[2];
                            flagTable = new int[24][9];
                            spriteDir = new int[2];
                            effectSlots = new int[4][12];
                            effectSprites2 = new Sprite[7];
                            killCounts = new int[2];
                            lastCursorX = new int[2];
                            lastCursorY = new int[2];
                            initSettings();
                            cameraX = 0;
                            break;
                        case 2:
                            loadBank(2); initFrameTable();
                            cameraX = 10;
                            break;
                        case 3:
                            initSprites(); fillSpriteFrames();
                            cameraX = 20;
                            break;
                        case 4:
                            loadAnimTable(); loadSpriteFrames();
                            cameraX = 30;
                            break;
                        case 5:
                            loadRuleRows();
                            cameraX = 40;
                            break;
                        case 6:
                            loadBlockTable();
                            cameraX = 50;
                            break;
                        case 7:
                            loadLinkTable(); loadStageData();
                            cameraX = 60;
                            break;
                        case 8:
                            cameraX = 70;
                            break;
                        case 9:
                            unloadBank(2); System.gc();
                            cameraX = 80;
                            break;
                        case 10:
                            loadBank(10);
                            cursorSprite = loadSprite(107);
                            attackHighlight = loadSprite(108);
                            actionIconB = loadSprite(109);
                            footerSprite = loadSprite(110);
                            effectSprites[4] = loadSprite(112);
                            effectSprites2[4] = loadSprite(111);
                            for(int i = 0; i < 5; i++) {
                                downCells[i] = loadSpriteWithFlag(113 + i, true);
                            }
                            unloadBank(10); System.gc();
                            cameraX = 90;
                            break;
                        case 11:
                            // Both values are seeded from the clock, so runs differ between
                            // starts.
                            randomSeed = (int) System.currentTimeMillis();
                            playerIndex = (int) System.currentTimeMillis();
                            musicOn = false;
                            loadBank(12);
                            SoundPlayer.init();
                            unloadBank(12); System.gc();
                            cameraX = 100;
                            break;
                        case 12:
                            soundOn = true;
                            // The last start-up step hands over to state 1. The level sequence
                            // ends in the default case, which switches to state 4.
                            replaceState(1, true);
                            break;
                    }
                    break;
                case 1:
                    switch(selectedIndex) {
                        case 0:
                            unloadBank(1);
                            resetAll(); releaseSprites();
                            System.gc();
                            SoundPlayer.load(pageIndex);
                            cameraX = 2;
                            break;
                        case 1:
                            loadLevelPart(hitCount, bottomY);
                            cameraX = 8;
                            break;
                        case 2:
                            buildSpriteSet(playerSide, altSlot);
                            cameraX = 16;
                            break;
                        case 3:
                            buildSpriteSet(activeSide, aiOffset);
                            cameraX = 25;
                            break;
                        case 4:
                            cameraX = 33;
                            break;
                        case 5:
                            loadBank(9);
                            unitList[0] = loadSprite(93);
                            unitList[1] = loadSprite(94);
                            effectSprites2[5] = unitList[0];
                            effectSprites2[6] = unitList[1];
                            overlaySprite = loadSprite(100);
                            activeView = loadSpriteWithFlag(103, false);
                            activeView.buildFrame(0, 0, -1, -1);
                            activeView.buildFrame(1, 0, -1, -1);
                            activeView.rawData = null;
                            targetUnit = loadSprite(102);
                            effectSprites[2] = loadSprite(104);
                            downCell = loadSpriteWithFlag(105, false);
                            downCell.assignFrame(1, 0);
                            downCell.assignFrame(0, 1);
                            downCell.assignFrame(2, 2);
                            downCell.assignFrame(2, 3);
                            downCell.rawData = null;
                            cameraX = 41;
                            break;
                        case 6:
                            createBackBuffer();
                            cameraX = 50;
                            break;
                        case 7:
                            comboCount = bottomY;
                            // comboCount is bottomY, but hitCount 8, 9 and 10 never start at zero.
                            if(comboCount == 0 && (hitCount == 8 || hitCount == 9 || hitCount == 10)) comboCount = 1;
                            cameraX = 58;
                            break;
                        case 8:
                            cameraX = 66;
                            break;
                        case 9:
                            actionIconC = loadSpriteWithFlag(99, false);
                            // Frame 0 uses the palette of side 1 and frame 1 that of side 0. For
                            // each side, altSlot is used when that side is the player and aiOffset
                            // otherwise.
                            actionIconC.buildFrame(1 == playerSide ? altSlot : aiOffset, 0, -1, -1);
                            actionIconC.buildFrame(0 == playerSide ? altSlot : aiOffset, 0, -1, -1);
                            actionIconC.buildFrame(2, 0, -1, -1);
                            actionIconC.rawData = null;
                            resetState(); initCaches(); setMenu(106);
                            unloadBank(9); System.gc();
                            cameraX = 75;
                            break;
                        case 10:
                            loadBank(11);
                            // altSlot and animFrame must both be 0 or 1. altSlot 1 with animFrame
                            // 0 loads sprite 120. The second banner is always 121.
                            bannerSprites[0] = loadSprite(colorPairs[altSlot][animFrame]);
                            bannerSprites[1] = loadSprite(colorPairs[1][1]);
                            unloadBank(11);
                            cameraX = 83;
                            break;
                        case 11:
                            clearTable();
                            for(int slot = 0; slot < 2; slot++) {
                                aiBuffer[slot] = (byte)countActiveUnits(slot);
                                areaSizes[slot] = 0;
                                cellCount2[slot] = 0;
                                lastSide[slot] = -1;
                                lastOwner[slot] = -1;
                                areaOffsets[slot] = 3;
                            }
                            cameraX = 91;
                            break;
                        case 12:
                            activeCommand = null;
                            actionType = -1;
                            activeSide2 = currentSide;
                            blockingFlag = -1;
                            aiActive = false;
                            // The cursor starts at the map centre. 14 columns give column 7.
                            cursorPosX = mapCols>>1;
                            cursorPosY = mapRows>>1;
                            ambientTicks = cursorPosX; ambientStep = cursorPosY;
                            boxX = cursorPosX; boxY = cursorPosY;
                            pendingShot = -1;
                            areaHeight = -1; areaDepth = -1;
                            areaTotal = -1; areaIndex = -1;
                            endTurn = false;
                            actionCount = 0;
                            dirtyMask = 65535;
                            dirtyFlags = 65535;
                            setTarget(activeSide2, cursorPosX, cursorPosY);
                            currentScreen = -1;
                            gold = 0;
                            cellIndexCursor = 0;
                            animUnit = -1;
                            activeStageId = -1;
                            iconX = new int[20]; iconY = new int[20];
                            iconCount = 0;
                            clearMessageQueue();
                            blink = false;
                            moveMode = 0;
                            moveRecords = new byte[2][196];
                            attackPhase = true;
                            barHeight = 21;
                            mapBottom = 167;
                            activeSlot2 = null;
                            areaFlags = null;
                            scrollX = 0;
                            saveBuffer = null; ghostBuffer = null;
                            decodePos = 0;
                            aiPending = false;
                            // gameState starts at 0 only when zoomLevel is 0. Otherwise it starts
                            // at 65535.
                            gameState = zoomLevel == 0 ? 0 : 65535;
                            if((flags & 8) == 0 || currentSide == activeSide) {
                                forceRedraw = true;
                            }
                            for(int slot = 0; slot < 2; slot++) {
                                killCounts[slot] = 0;
                                lastCursorX[slot] = -1; lastCursorY[slot] = -1;
                            }
                            hintTimer = 0;
                            for(int slot = 0; slot < particles.length; slot++) {
                                particles[slot] = 0;
                            }
                            anchorY = -1;
                            actionCount2 = 0;
                            checkSum = 0;
                            hasSave = false;
                            bestTime = 0;
                            bestSet = false;
                            timerOn = false;
                            clearEffects();
                            clearAllLists();
                            cameraX = 96;
                            break;
                        case 13:
                            System.gc();
                            cameraX = 100;
                            break;
                        default:
                            exiting = true;
                            replaceState(4, true);
                            break;
                    }
                    break;
            }
            System.gc();
            return;
        }
        if(stage == 3) {
            clipFullScreen();
            screenGraphics.setColor(0);
            // The screen is drawn as 176 by 220 pixels, and the sprite is centred at 88,110.
            screenGraphics.fillRect(0, 0, 176, 220);
            if(activeCell != null) activeCell.drawFrame(screenGraphics, 0, 176>>1, 220>>1, 0, 0, 0);
            if(baseX >= 0) {
                sprites[2].palette = 1;
            }
            if(baseY >= 0 && baseZ >= 0) {
                // altSlot 0 draws the banner in dark blue with a blue border. Any other value uses
                // dark red with a red border.
                screenGraphics.setColor(altSlot == 0 ? 0x50 : 0x500000);
                screenGraphics.fillRect(0, 47, 176, 96);
                screenGraphics.setColor(altSlot == 0 ? 0x3040d0 : 0xd04030);
                screenGraphics.drawRect(-1, 47, 178, 96);
                sprites[1].palette = 0;
                sprites[1].drawText(screenGraphics, getSectionBytes(baseY), (176>>1), 47 + 10, 3);
                sprites[0].palette = 0;
                byte[] labelBytes = getSectionBytes(baseZ);
                sprites[0].wrapText(labelBytes, 166, true);
                sprites[0].drawTextBlock(screenGraphics, labelBytes, (176>>1), 47 + 26, 1);
                if(isStageValid()) {
                    sprites[1].palette = 0;
                    byte[] digitBytes = getSectionBytes(9984);
                    int labelWidth = sprites[1].textWidth(digitBytes, 0, digitBytes.length - 1);
                    // configValues[10] from 1 to 3 gives difficulty 0, and 4 to 6 gives 1. The
                    // result indexes digitIds, so it must stay inside that table.
                    difficulty = (configValues[10] - 1) / 3;
                    sprites[1].drawTextBlock(screenGraphics, digitBytes, 0 + 6, 47 + 84, 20);
                    sprites[1].drawTextBlock(screenGraphics, getSectionBytes(digitIds[difficulty]), 6 + labelWidth, 47 + 84, 20);
                }
            }
            if(cameraX != -1) {
                screenGraphics.setClip(10, 0, 176 - 10 - 10, 220);
                screenGraphics.setColor(0x3f45ff);
                if(sprites != null && sprites[0] != null) sprites[0].drawString(screenGraphics, new StringBuffer().append("").append(cameraX).append("%").toString(), 176>>1, 220 - 18, 1);
                // The bar fills 156 pixels between 10-pixel margins. At 50%, it is 78 pixels wide.
                screenGraphics.fillRect(10, 220 - 10, cameraX*(176 - 10 - 10)/100, 5);
            }
        } else if(stage == 5) {
            setBannerIds(-1, -1);
            loadBank(1);
            nextRandomStatic(2);
            cameraX = 0;
            if(baseZ < -1) {
                // A baseZ below -1 selects an exitTable row: -2 gives row 0. The row holds
                // baseY/baseZ pairs, and an even index picks one pair at random.
                short[] pair = exitTable[-baseZ-2];
                int index = nextRandomStatic(pair.length>>1)<<1;
                baseY = pair[index+0]; baseZ = pair[index+1];
            }
        } else if(stage == 4) {
            activeCell = null;
        }
    }

    // All three text slots share one font sprite.
    private static void initSprites() {
        sprites[0] = createSprite(61);
        sprites[0].spacing = 2;
        sprites[1] = (sprites[0]);
        sprites[2] = (sprites[0]);
    }
    private static void fillSpriteFrames() {
        // dirty records that the font frames are built. It stops a second build and makes release
        // a no-op when nothing was built.
        if(dirty) return;
        for (int idx = 0; idx < sprites[0].frameCount; ++idx) {
            sprites[0].buildFrame(idx, 0, -1, -1);
        }
        dirty = true;
    }
    private static void releaseSprites() {
        if (!dirty) return;
        // All three text slots share this sprite, so releasing it frees the frames for all of
        // them.
        sprites[0].releaseFrames();
        dirty = false;
    }
}
