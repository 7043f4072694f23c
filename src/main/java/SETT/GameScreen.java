/*
 * Holds the game's shared static state and the low-level helpers the rest of the canvas relies on.
 * Text is built in one shared byte buffer: startWriting resets it, the write and replace helpers
 * append to or edit it, and the draw helpers hand it, cut to textLength, to a Sprite font's
 * layoutText and drawText. Map tiles live in two per-tile arrays addressed row-major: dataTable
 * holds a terrain nibble and flag bits, and indexTable holds two 15-bit owners. A grid path search
 * keeps its nodes in parallel arrays and picks the next node by cost plus Chebyshev distance to
 * the target held in hitY and addItem. It also records blocked cells next to that target in
 * cursorX.
 */
package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    /**
     * Segments returned by index through getPrimaryData; indexes are not checked beyond the
     * array's own bounds.
     */
    static byte[][] primaryData;
    static byte[][] frames;
    /**
     * Shared output buffer of 360 bytes created by initBuffers; only the first textLength bytes
     * are valid text, and callers must keep each message within the 360 bytes.
     */
    static byte[] textBuffer;
    /**
     * Count of valid bytes in textBuffer; every draw helper uses this instead of the array length
     * when it is handed textBuffer itself.
     */
    static int textLength;
    /**
     * Scratch builder reused by writeInt and replaceCharWithInt to turn an int into decimal
     * characters.
     */
    static StringBuffer numberBuilder;

    static final byte[] EMPTY_BYTES = new byte[0];
    static final int EMPTY_LENGTH;
    static final byte[] PREFIX_BYTES;
    static final byte[] TRIPLE_TABLE;
    static final byte[] PAIR_TABLE;
    static final int[] DURATIONS;
    static final int[] MAX_VALUES;
    static final int[] DEFAULT_VALUES;
    static final int[][] EMPTY_TABLE;
    static final int[] ORDER_TABLE;
    static final int[] STEP_COUNTS;

    static {
        EMPTY_LENGTH = EMPTY_BYTES.length;
        PREFIX_BYTES = new byte[]{3, 4, 3, 61};
        TRIPLE_TABLE = new byte[]{0, -1, 1, 1, -1, 1, 2, -1, 1, 3, -1, 1, 4, -1, 1, 5, -1, 1, 6, -1, 1, 7, -1, 1, 8, -1, 1, 10, -1, 1, 11, -1, 1, 14, -1, 1};
        PAIR_TABLE = new byte[]{0, 3, -1, 5, -1, 3, -1, 4, -1, 2, 6, 0, 7, 0, 8, 0};
        DURATIONS = new int[]{43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12000, 12000, 13000};
        MAX_VALUES = new int[]{59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, -1, -1};
        DEFAULT_VALUES = new int[]{60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60};
        EMPTY_TABLE = new int[0][];
        ORDER_TABLE = new int[]{1, 0, 0, 2};
        STEP_COUNTS = new int[]{5, 6, 5, 4, 5, 4};
    }

    static int gameState;
    static int nextGameState;
    static int stateTimer = 0;
    static Sprite[] sprite;
    static int[] boardLayout;
    static int queueHead;
    static int pathStartX;
    static int pathStartY;
    /**
     * Target x of the path search: visitNode compares a candidate x with it and getNodeScore
     * measures distance to it.
     */
    static int hitY;
    /**
     * Target y of the path search, paired with hitY.
     */
    static int addItem;
    /**
     * Bit mask of blocked cells in the 3x3 block around the target, set by visitNode with bit
     * (dx+1)*3+(dy+1); the target itself would be bit 4.
     */
    static int cursorX;
    /**
     * Index of the lowest-scoring candidate after findBestNode, or of the appended target node
     * once visitNode reaches it.
     */
    static int bestIndex;
    /**
     * Lowest score found by findBestNode; it stays 100000 and bestIndex is left unchanged when no
     * node qualifies.
     */
    static int bestCost;
    /**
     * When true, visitNode rejects cells that isTileFree reports as taken; when false every cell
     * is accepted.
     */
    static boolean hasSaveSlot;
    /**
     * X coordinate of each search node; together with nodeY, nodeCost, nodeParent and nodeOpen it
     * forms one node record per index, up to 576 records.
     */
    static int[] cardIds;
    static int[] nodeY;
    static int[] nodeCost;
    static int[] nodeParent;
    static byte[] nodeOpen;
    /**
     * Number of node records in use; addNode appends at this index without checking it against the
     * 576 slots.
     */
    static int count;
    /**
     * Raised by addNode each time a node is added with open equal to 0.
     */
    static int closedCount;
    static int[] pathResult;
    static int pathLength;
    static int pathStep;
    static int pathTargetX;
    static int pathTargetY;
    static Image backBuffer;
    static Graphics screenGraphics;
    static Graphics bufferGraphics;
    static Sprite2 activeUnit;
    static int unitCount;
    static byte[] unitTypes;
    static int buildingCount;
    static short[] buildingPositions;
    static byte[] buildingTypes;
    static int roadCount;
    static short[] roadPositions;
    static byte[] roadTypes;
    static short[] flagPositions;
    static byte[] flagOwners;
    static byte[] flagStates;
    static short[] resourcePositions;
    static int[] resourceAmounts;
    static int[] resourceTypes;
    static Sprite2[] units;
    static int cameraX;
    static int cameraY;
    static boolean cameraMoved;
    static int scrollSpeed;
    static short[] eventQueue = new short[128];
    static Sprite2 selectedUnit;
    static int[] selectionBox;
    static int selectionCount;
    static int cursorTileX;
    static int cursorTileY;
    static int[] visibleTiles;
    static short[] tileIndices;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int tileOffsetX;
    static int tileOffsetY;
    static int firstColumn;
    static int firstRow;
    static int lastColumn;
    static int lastRow;
    static int drawOriginX;
    static int drawOriginY;
    static int columnsVisible = 12;
    static int rowsVisible = 12;
    static Sprite2 hoverUnit;
    static Sprite2 targetUnit;
    static int menuIndex = 0;
    static int menuSelection = -1;
    static boolean menuOpen;
    static boolean menuChanged;
    static int menuScroll = 0;
    static int menuItemCount = 0;
    static int menuX = 0;
    static int menuY = 0;
    static int menuWidth = 0;
    static int menuHeight = 0;
    static boolean dialogVisible = false;
    static int dialogTimer;
    static int[] slotValues = new int[8];
    static int[] slotMaxima = new int[8];
    static int[] slotTypes = new int[8];
    static int activeSlot = -1;
    static int stockpileCount;
    static int stockpileCapacity;
    static byte[] goodsTypes;
    static byte[] goodsAmounts;
    static byte[] goodsFlags;
    static short[] goodsSourceX;
    static short[] goodsSourceY;
    static short[] goodsTargets;
    static byte[] carrierStates;
    static byte[] carrierLoads;
    static Sprite2[] carriers;
    static int carrierCount;
    static int idleCarrierCount;
    static short[] routeFrom;
    static short[] routeTo;
    static int[] routeCosts;
    static short[][] routeTable;
    static int routeCount;
    static int activeRoute;
    static int animationFrame;
    static int animationTimer;
    static int blinkTimer;
    static int shakeTimer;
    static int fadeLevel;
    static int[] scoreHistory = new int[10];
    public static byte selectedLanguage = -1;
    public static byte[] saveData = null;
    public static int volume = 5;
    public static int roundTime = 120000;
    /**
     * Copied from roundTime once at class initialisation, so later changes to roundTime do not
     * reach this field on their own.
     */
    public static int timeLeft = GameScreen.roundTime;
    public static byte[] settingsData = null;
    public static long lastSaveTime = 0L;
    public static Image splashImage = null;
    public static String errorMessage = null;
    public static int difficulty = 0;
    public static int playerCount = 2;
    static int loadProgressMax = 100;
    static short[] terrainHeights;
    static int terrainSeed;
    static boolean mapLoaded;
    static boolean mapDirty;
    static byte[] terrainTypes;
    static byte[] terrainVariants;
    /**
     * One int per map tile holding two 15-bit owner fields, bits 0-14 for half 0 and bits 15-29
     * for half 1; initPathArrays fills it with -1, which reads back as no owner in both halves.
     */
    static int[] indexTable;
    /**
     * One byte per map tile: getTileTerrain reads the high nibble, and getTileBit and setTileBit
     * use bit 4 or 5 depending on the half.
     */
    static byte[] dataTable;
    static byte[] fogOfWar;
    /**
     * Row width of the tile arrays; a cell's index is col + row * mapWidth.
     */
    static int mapWidth;
    static int mapHeight;
    static int tileCount;
    static short[] treePositions;
    static byte[][] levelData;
    static int levelIndex;
    static int levelCount;
    static boolean levelComplete;
    static int[] neighbourTable;
    static int neighbourCount;
    static boolean neighbourChanged;
    static byte[] territoryOwners;
    static int territoryCount;
    static short lastTerritory;
    static Sprite2 cursorUnit;
    static int[] missionGoals;
    static int missionIndex;
    static int missionState;
    static boolean missionFailed;
    static int[] aiTargets;
    static int[] aiStates;
    static int[] aiTimers;
    static int[] aiResources;
    static int[] aiPriorities;
    static int aiCount;
    static int[] aiOrders;
    static int aiPhase;
    static int aiTick;
    static int aiCursor;
    static int aiAttackTarget;
    static int aiDefenceTarget;
    static int[] playerGold;
    static int[] playerWood;
    static int[] playerStone;
    static int goldIncome;
    static int woodIncome;
    static int stoneIncome;
    static int foodIncome;
    static int populationLimit;
    static int population;
    static int[] statsProduced;
    static int[] statsConsumed;
    static int[] statsLost;
    static boolean statsVisible;
    static boolean statsDirty;
    static int statsPage;
    static int[] tutorialSteps;
    static int tutorialStep;
    static boolean tutorialActive;
    static int messageTimer;
    static int messageId;
    static int messageQueueLength;
    static int messageX;
    static boolean paused;
    static long pauseStart;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int[] questFlags;
    static int[] triggerTable;
    static int triggerCount;
    static int[] triggerStates;
    static int triggerIndex;
    static int triggerTimer;
    static int triggerX;
    static int triggerY;
    static int triggerRadius;
    static boolean triggerFired;
    static int battleTimer;
    static int battleCount;
    static short[][] battlePaths;
    static short[] battleQueue;
    static int attackerId;
    static int defenderId;
    static int attackerStrength;
    static int defenderStrength;
    static int battleX;
    static int battleY;
    static int battleQueueLength;
    static boolean battleActive;
    static Sprite2[] soldiers;
    static int[] projectileStates;
    static Sprite2[] projectiles;
    static int projectileCount;
    static Sprite2[] effects;
    static int effectCount;
    static int[] effectTimers;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int popupTimer;
    static int popupType;
    static byte[] popupText;
    static int[] popupValues;
    static int popupLineCount;
    static int popupScroll;
    static Sprite2[] animals;
    static int animalCount;
    static short[] animalPaths;
    static byte[] animalTypes;
    static byte[] animalStates;
    static int[] animalTimers;
    static int animalSpawnTimer;
    static int decorationCount;
    static byte[][] decorationData;
    static int decorationIndex;
    static int decorationFrame;
    static Sprite2[] decorations;
    static byte[] replayData;
    static int replayPosition;
    static int replayLength;
    static int replayTick;
    static int replaySpeed;
    static byte[] inputBuffer;
    static boolean keyPressedFlag;
    static boolean keyReleasedFlag;
    static boolean keyHeld;
    static long lastInputTime;
    static int keyCode;
    static int lastKeyCode;
    static boolean allowBuild;
    static int touchX;
    static int zoomLevel;
    static int touchY;
    static int dragDistance;
    static int[] touchHistory;

    static {
        String[] languageCodes = {"EN", "FR", "ES", "DE", "IT", "PT", "BR"};
        neighbourTable = new int[]{1, -1, 4, -1, -1, 0, 2, -1, -1, 4, 3, 1, -1, 4, 6, 2, 3, 5, 6, 0, 4, -1, 6, 0, 7, -1, 11, 5, 8,
                6, 10, -1, -1, 7, 9, 3, -1, 10, -1, 8, 9, 11, -1, 7, 10, -1, -1, 6};
        territoryOwners = new byte[12];
        lastTerritory = -1;
        cursorUnit = new Sprite2(64, 0, 0, -1);
        messageQueueLength = 0;
        triggerTable = new int[]{15, 2, -1, 1, -1, -1, 19, 1, 0, 2, -1, 3, 20, 0, 1, -1, -1, 4, 21, 1, 0, 4, 1, -1, 22, 0, 3, -1,
                2, -1};
        battleQueueLength = 0;
        projectileStates = new int[100];
        projectiles = new Sprite2[100];
        projectileCount = 0;
        effects = new Sprite2[64];
        effectCount = 0;
        effectTimers = new int[100];
        decorationCount = 0;
        decorations = new Sprite2[90];
        zoomLevel = 3;
    }

    // The offsets table starts with a segment count followed by the end offset of each segment.
    private static byte[][] splitByOffsets(byte[] data, byte[] offsets) {
        if (offsets == null) {
            // A null offsets table yields null; data itself is never checked.
            return (byte[][]) null;
        }
        short segmentCount;
        // The segment count is the short at offset 0 and each end offset follows two bytes
        // further, so a table holding 2, 5, 9 gives parts of 5 and 4 bytes, taken from data[0..5)
        // and data[5..9).
        byte[][] parts = new byte[segmentCount = readShort(offsets, 0)][];
        short start = 0;
        int index = 0;
        for (int k = 0; k < segmentCount; k++) {
            short end = readShort(offsets, k * 2 + 2);
            parts[k] = new byte[end - start];
            System.arraycopy(data, start, parts[k], 0, end - start);
            // Each segment begins where the previous one ended, so the end offsets must rise and
            // stay within data.
            start = end;
        }
        return parts;
    }

    /**
     * Drops every reference held in arr so the segments can be collected, then asks for garbage
     * collection even when arr is null.
     */
    private static void clearArray(byte[][] arr) {
        if (arr != null) {
            for (int i1 = 0; i1 < arr.length; i1++) {
                arr[i1] = null;
            }
        }
        System.gc();
    }

    static final byte[] getPrimaryData(int idx) { return primaryData[idx]; }

    private static byte[] getFrame(int idx) { return frames[idx]; }

    /**
     * Gives the negated height of the module whose id is byte 195 of that sprite's moduleData,
     * read unsigned.
     */
    private static int getBaselineOffset(int idx) { return -sprite[idx].getModuleHeight(sprite[idx].moduleData[195] & 0xff); }

    /**
     * Resets the shared buffer before writing, so any text still held there is lost; draw it
     * first.
     */
    private static void drawNumber(int idx, int num, int area, int z, int point) {

        startWriting((byte[]) null);

        writeInt(num);
        drawBuffer(idx, textBuffer, area, z, point);
    }

    private static void drawBuffer(int idx, byte[] b, int area, int z, int point) {
        drawBufferClipped(idx, b, area, z, point, -1, -1);
    }

    /**
     * Arrays other than textBuffer are laid out in full; drawing runs from position 0 to the
     * Sprite.textEnd that the layout leaves behind.
     */
    static void drawBufferClipped(int idx, byte[] b, int area, int z, int point, int width, int maxHeight) {
        int length = b == textBuffer ? textLength : b.length;

        sprite[idx].layoutText(b, 0, length, point, width, maxHeight);
        sprite[idx].drawText(area, z, 0, Sprite.textEnd);
    }

    /**
     * Only lays text out; drawLayout draws it later from the same static Sprite state, so call
     * them in that order and with no other layout in between.
     */
    private static void layoutBuffer(int idx, byte[] b, int x, int y) {
        int length = b == textBuffer ? textLength : b.length;

        sprite[idx].layoutText(b, 0, length, x, y, -1);
    }

    private static void drawLayout(int idx, int area, int z) {
        sprite[idx].drawText(area, z, 0, Sprite.textEnd);
    }

    private static void drawBufferLines(int idx, byte[] b, int area, int z, int point, int yOffset, int minRow, int maxRow) {
        int length = b == textBuffer ? textLength : b.length;

        sprite[idx].layoutText(b, 0, length, point, yOffset, -1);
        // Clamps the last row to the laid-out lines; for example, with 3 lines, minRow 1 and
        // maxRow 10, drawing runs from lineStarts[1] to lineStarts[3].
        if (maxRow > Sprite.lineCount - 1) {
            maxRow = Sprite.lineCount - 1;
        }
        sprite[idx].drawText(area, z, Sprite.lineStarts[minRow], Sprite.lineStarts[maxRow + 1]);
    }

    static final void setFontLuminance(int idx, int lum) { sprite[idx].setLuminance(lum); }

    private static int getTextWidth(int area) { return sprite[area].textWidth; }

    private static int getScreenWidth() { return Sprite.screenWidth; }

    private static int getScreenHeight() { return Sprite.screenHeight; }

    /**
     * Must run before any write method, since they all use textBuffer and numberBuilder.
     */
    private static void initBuffers() {
        textBuffer = new byte[360];
        startWriting((byte[]) null);
        numberBuilder = new StringBuffer(15);
    }

    /**
     * Resets the buffer to empty and then appends b; a null b simply leaves an empty buffer.
     */
    static void startWriting(byte[] b) {
        textLength = 0;
        writeBytes(b);
    }

    static void writeBytes(byte[] array) {
        if (array == null) {
            return;
        }
        writeRange(array, 0, array.length);
    }

    /**
     * len acts as an end index, not a count: writeRange(b, 2, 5) copies b[2..5), three bytes. An
     * end past the array's length is cut back to the array's end.
     */
    private static void writeRange(byte[] array, int pos, int len) {
        if (array == null) {
            return;
        }
        int elen = array.length >= len ? len - pos : array.length - pos;

        System.arraycopy(array, pos, textBuffer, textLength, elen);
        textLength += elen;
    }

    /**
     * Appends the decimal form, including a leading '-' for negative numbers, keeping only the low
     * byte of each character.
     */
    static void writeInt(int num) {
        numberBuilder.setLength(0);
        numberBuilder.append(num);
        int len = numberBuilder.length();

        for (int i1 = 0; i1 < len; i1++) {
            textBuffer[textLength++] = (byte) (numberBuilder.charAt(i1) & 0xff);
        }
    }

    // Writes b with its first occurrence of c replaced by number.
    private static void writeFieldSplit(byte[] b, byte[] number, char c) {
        // For example, with b "x=#", c '#' and number "12", this writes "x=", then "12", then the
        // empty tail after the marker.
        int l = b.length;
        int pos;

        if ((pos = indexOfByte(b, c)) < 0) {
            writeRange(b, 0, l);

            return;
        }

        if (pos > 0) {
            writeRange(b, 0, pos);
        }

        writeRange(number, 0, number.length);

        if (pos + 1 <= l) {
            writeRange(b, pos + 1, l);
        }
    }

    // Replaces the first occurrence of c in the text buffer with the decimal digits of i.
    private static void replaceCharWithInt(char c, int i) {
        int pos;

        if ((pos = indexOfByte(textBuffer, c)) < 0) {
            return;
        }

        numberBuilder.setLength(0);
        numberBuilder.append(i);

        int len = numberBuilder.length();

        // Moves the tail right by len - 1 to make room: with "a#b", textLength 3 and i 42, the 'b'
        // moves to index 3, the length becomes 4 and the digits fill indexes 1 and 2, giving
        // "a42b".
        if (pos + 1 < textLength) {
            System.arraycopy(textBuffer, pos + 1, textBuffer, pos + len, textLength - pos);
            textLength += len - 1;
        }

        for (int digit = 0; digit < len; digit++) {
            textBuffer[pos + digit] = (byte) (numberBuilder.charAt(digit) & 0xff);
        }
    }

    /**
     * Compares against the low byte of c and searches the whole array, not just its valid part,
     * returning the first match.
     */
    private static int indexOfByte(byte[] b, char c) {
        int l = b.length;
        byte b1 = (byte) (c & 0xff);

        for (int i = 0; i < l; i++) {
            if (b[i] == b1) return i;
        }
        return -1;
    }

    // Writes a time in milliseconds as mm:ss, optionally followed by :hh (hundredths).
    private static void writeTime(int i, boolean showHundredths) {
        // For example, 125340 gives minutes 2, seconds 5 and hundredths 34, written as "02:05:34".
        // Minutes are not capped, so 6000000 gives "100:00".
        int minutes = i / 60000;
        int seconds = i / 1000 - minutes * 60;
        if (minutes < 10) writeInt(0);
        writeInt(minutes);
        writeChar(':');
        if (seconds < 10) writeInt(0);
        writeInt(seconds);
        if (showHundredths) {
            int hundredths = i / 10 % 100;
            writeChar(':');
            if (hundredths < 10) writeInt(0);
            writeInt(hundredths);
        }
    }

    /**
     * Stores only the low byte of c.
     */
    static final void writeChar(char c) { textBuffer[textLength++] = (byte) (c & 0xff); }

    GameScreen(Object object, Object other) { super(object, other); }

    private static void resetEngine() { reset(); }

    static final int getTickCount() { return tickCount; }

    private static void drawLayerRange(Sprite sprite, int frame, int palette) {
        drawLayerRangeEx(sprite, frame, palette, -1);
    }

    // Builds the module images of a frame for a palette, descending into nested frames.
    private static void drawLayerRangeEx(Sprite sprite, int frame, int palette, int color) {
        int moduleCount = sprite.getFrameModuleCount(frame);

        for (int n1 = 0; n1 < moduleCount; n1++) {
            int moduleIndex = sprite.frameModuleStart[frame] + n1;
            int flags = sprite.frameModuleFlags[moduleIndex] & 0xff;
            int moduleId = sprite.frameModuleIds[moduleIndex] & 0xff;
            // An entry with flag 0x10 refers to another frame, so its id is used as a frame index
            // and that frame is walked as well.
            if ((flags & 0x10) != 0) drawLayerRangeEx(sprite, moduleId, palette, color);
            else if (sprite.moduleImages == null || sprite.moduleImages[palette] == null || sprite.moduleImages[palette][moduleId] == null || color != -1) sprite.buildModuleImages(palette, moduleId, moduleId, color);
        }
    }

    protected final void onPause() {
        super.onPause();
        // Shows a pending error once, only when alerts are enabled, and then clears it so it is
        // not shown again.
        if (Config.alertsEnabled && errorMessage != null) {
            showAlert(errorMessage);
            errorMessage = null;
        }
    }

    protected final void onResume() { super.onResume(); }

    protected final void onExit() {
        // allowBuild is set before the base exit runs, and storage is closed only after it.
        allowBuild = true;
        super.onExit();
        Storage.close();
    }

    protected final void keyRepeated(int i) {
    }

    // Mixes colorA over colorB per RGB channel by alpha (0..256), keeping colorB's top byte.
    private static int blendColor(int colorA, int colorB, int alpha) {
        // The mask starts on the red byte and moves down to green and blue; for example, pure red
        // over black at alpha 128 gives 0x7f0000.
        int mask = 16711680;
        int result = colorB & ~0xffffff;
        // Outside the open range 1..255 one input is returned whole, its top byte included.
        if (alpha <= 0) return colorB;
        if (alpha >= 256) return colorA;
        while (mask > 0) {
            result |= ((colorA & mask) * alpha + (colorB & mask) * (256 - alpha) >> 8) & mask;
            mask >>= 8;
        }
        return result;
    }

    /**
     * Masking before the shift keeps the result in 0..15 even when the byte is negative.
     */
    private static int getTileTerrain(int index) { return (dataTable[index] & 0xf0) >> 4; }

    /**
     * The shift is by 4 + half, so half 0 reads bit 4 and half 1 reads bit 5.
     */
    private static int getTileBit(int index, int half) { return (dataTable[index] >> 4 + half) & 1; }

    // Each tile packs two 15-bit owner values; 0x7fff means no owner.
    private static int getTileOwner(int index, int half) {
        // An index outside the table also counts as no owner.
        if (index < 0 || index >= indexTable.length) return -1;
        int owner;
        if ((owner = (indexTable[index] >> (half == 0 ? 0 : 15)) & 0x7fff) == 32767) return -1;
        return owner;
    }

    /**
     * Keeps the low nibble and replaces only the terrain nibble.
     */
    private static void setTileTerrain(int index, int terrain) { dataTable[index] = (byte) (dataTable[index] & 0xf | (terrain & 0xf) << 4); }

    private static void setTileBit(int index, int half, int value) {
        int bitMask = 1 << 4 + half;
        // Any nonzero value sets the bit and zero clears it.
        dataTable[index] = (byte) ((dataTable[index] & ~bitMask) | (value != 0 ? bitMask : 0));
    }

    private static void setTileOwner(int index, int half, int owner) {
        if (index < 0 || index >= indexTable.length)
            return;
        int fieldMask = 32767;
        // An owner of -1 is stored as 0x7fff. Other owners must fit in 15 bits and must not be
        // 0x7fff, which reads back as -1.
        int value = (owner != -1 ? owner : 32767);
        if (half != 0) {
            fieldMask = 32767 << 15;
            value <<= 15;
        }
        indexTable[index] = (indexTable[index] & ~fieldMask | value);
    }

    static final boolean isTerrainEmpty(int col, int row) {
        int terrain;
        // No bounds check is done, so col and row must already lie on the map.
        if ((terrain = getTileTerrain(col + row * mapWidth)) == 0)
            return true;
        return false;
    }

    // Isometric coordinates are mapped to grid cells around an offset of 500.
    static boolean isTileFree(int x, int y) {
        // The shifts apply to the sums: x 1001 and y 5 give col (1006 >> 1) - 500 = 3 and row
        // (-996 >> 1) + 500 = 2, with y's parity choosing half 1.
        int col = (x + y >> 1) - 500;
        int row = (y - x >> 1) + 500;

        // Cells off the map count as taken.
        if (isOutOfBounds(col, row)) {
            return false;
        }
        int bit;

        if ((bit = getTileBit(col + row * mapWidth, y & 1)) == 0) {
            return true;
        }
        return false;
    }

    static int getTileOwnerAt(int x, int y) {

        int col = (x + y >> 1) - 500;
        int row = (y - x >> 1) + 500;
        int index = col + row * mapWidth;
        int half = y & 1;

        // The index is computed earlier but used only after this check passes.
        if (isOutOfBounds(col, row)) {
            return -1;
        }

        return getTileOwner(index, half);
    }

    /**
     * Writes both the flag bit and the owner of the half chosen by y's parity; points off the map
     * are ignored.
     */
    static void setTileAt(int x, int y, int bit, int owner) {
        int col = (x + y >> 1) - 500;
        int row = (y - x >> 1) + 500;
        int index = col + row * mapWidth;
        int half = y & 1;

        if (isOutOfBounds(col, row))
            return;

        setTileBit(index, half, bit);
        setTileOwner(index, half, owner);
    }

    static void setTilesInRect(int x, int y, int width, int height, int terrain) {
        // Divides x by 32 and then by 256, and y by 16 and then by 256, so x 16384 maps to column
        // 2; both corner cells are included.
        int minCol = x / 32 >> 8;
        int minRow = y / 16 >> 8;
        int maxCol = (x + width) / 32 >> 8;
        int maxRow = (y + height) / 16 >> 8;

        // Clamping keeps the loops on the map; a rectangle fully outside it leaves a range that
        // the loops never enter.
        if (minCol < 0)
            minCol = 0;
        if (minRow < 0)
            minRow = 0;
        if (maxCol >= mapWidth)
            maxCol = mapWidth - 1;
        if (maxRow >= mapHeight)
            maxRow = mapHeight - 1;

        for (int col = minCol; col <= maxCol; col++) {
            for (int row = minRow; row <= maxRow; row++) {
                setTileTerrain(col + row * mapWidth, terrain);
            }
        }
    }

    static final boolean isWithinRange(int x1, int y1, int x2, int y2,
                                       int maxDx, int maxDy) {
        // Inclusive box test: both absolute differences must be at most their limit.
        if (((x1 - x2 >= 0 ? x1 - x2 : -(x1 - x2)) <= maxDx)
                && ((y1 - y2 >= 0 ? y1 - y2 : -(y1 - y2))
                <= maxDy))
            return true;
        return false;
    }

    private static boolean isWithinRangeOf(Sprite2 first, Sprite2 second, int maxDx, int maxDy) { return isWithinRange(first.posX, first.posY, second.posX, second.posY, maxDx, maxDy); }

    private static int chebyshevDistance(int x1, int y1, int x2, int y2) {
        // Returns the larger absolute difference; for (0,0) and (3,5) that is 5, and on a tie the
        // y difference is returned.
        if ((x1 - x2 >= 0 ? x1 - x2 : -(x1 - x2)) > (y1 - y2 >= 0 ? y1 - y2 : -(y1 - y2))) return x1 - x2 >= 0 ? x1 - x2 : -(x1 - x2);
        return y1 - y2 >= 0 ? y1 - y2 : -(y1 - y2);
    }

    // Straight distance when the points lie on the diagonal, otherwise the length of the path through a midpoint.
    static int curvedDistance(int fromX, int fromY, int toX, int toY) {
        // dy1 is half the x difference, so the straight branch is taken when toY - fromY equals
        // that half, e.g. from (0,0) to (4,2).
        int dy1 = (128 * (toX - fromX)) >> 8;
        int dy2 = toY - dy1;
        int diffY = fromY - dy2;
        int ldist;

        if ((diffY >= 0 ? diffY : -diffY) != 0) {
            // The midpoint is offset sideways from the plain middle; from (0,0) to (0,4) dx1 is -8
            // and the midpoint is (-4,2), so the result is the sum of two roots of 20.
            int dx1 = (fromY - toY << 8) / 128;
            int midX = (fromX + toX + dx1) >> 1;
            int midY = (fromY + toY + ((128 * (fromX - toX)) >> 8)) >> 1;
            int dx2 = fromX - midX;
            int dy3 = fromY - midY;
            ldist = BaseCanvas.sqrt((long) dx2 * dx2 + (long) dy3 * dy3)
                    + BaseCanvas.sqrt((long) (midX - toX) * (midX - toX) + (long) (midY - toY) * (midY - toY));
        } else {
            ldist = BaseCanvas.sqrt(
                    (long) (fromX - toX) * (fromX - toX) +
                            (long) (fromY - toY) * (fromY - toY)
            );
        }
        return ldist;
    }

    /**
     * Heuristic used by getNodeScore.
     */
    private static int distanceBetween(int x1, int y1, int x2, int y2) { return chebyshevDistance(x1, y1, x2, y2); }

    private static void initPathArrays() {
        // Resets the search storage; mapWidth and mapHeight must be set first, since indexTable is
        // sized and cleared from them here.
        boardLayout = new int[12];
        queueHead = 0;

        int maxPathNodes = 576;

        cardIds = new int[maxPathNodes];
        nodeY = new int[maxPathNodes];
        nodeCost = new int[maxPathNodes];
        nodeParent = new int[maxPathNodes];
        nodeOpen = new byte[maxPathNodes];
        count = 0;
        int total;

        indexTable = new int[total = mapWidth * mapHeight];

        for (int k = 0; k < total; k++) {
            indexTable[k] = -1;
        }
    }

    private static int getNodeScore(int node) {
        // Cost so far plus Chebyshev distance to the target: a node at (2,3) with cost 4 and
        // target (5,5) scores 4 + 3 = 7.
        return nodeCost[node] + distanceBetween(cardIds[node], nodeY[node], hitY, addItem);
    }

    private static void addNode(int x, int y, int cost, int open, int node) {
        cardIds[count] = x;
        nodeY[count] = y;
        nodeCost[count] = cost;
        nodeOpen[count] = (byte) open;
        // node is the index of the record this one was reached from, which is what lets the path
        // be walked back.
        nodeParent[count] = node;
        count++;

        if (open == 0)
            closedCount++;
    }

    private static void findBestNode() {
        // Only records whose nodeOpen is 0 compete; the strict comparison keeps the earliest
        // record on ties.
        bestCost = 100000;
        for (int node = 0; node < count; node++) {
            int score;
            if (nodeOpen[node] == 0 && (score = getNodeScore(node)) < bestCost) {
                bestCost = score;
                bestIndex = node;
            }
        }
    }

    private static int findNodeIndex(int x, int y) {
        // Linear scan returning the first record at (x,y), or -1 when there is none.
        for (int k = 0; k < count; k++) {
            if (cardIds[k] == x && nodeY[k] == y)
                return k;
        }
        return -1;
    }

    private static boolean visitNode(int x, int y, int cost, int node) {
        int parent = nodeParent[node];

        // Stepping back onto the cell this node came from is rejected.
        if (cardIds[parent] == x && nodeY[parent] == y) {
            return false;
        }

        // Target reached
        if (hitY == x && addItem == y) {
            // bestIndex is set to count before the append, so it points at the newly added target
            // record; this is the only case that returns true.
            bestIndex = count;
            addNode(hitY, addItem, cost, 0, node);
            return true;
        }

        // Blocked cell: remember blocked neighbours of the target as bits of a 3x3 mask.
        if (hasSaveSlot && !isTileFree(x, y)) {
            if ((x - hitY >= 0 ? x - hitY : -(x - hitY)) <= 1
                    && (y - addItem >= 0 ? y - addItem : -(y - addItem)) <= 1) {
                // For example, a blocked cell at hitY - 1, addItem + 1 sets bit 0 * 3 + 2, which
                // is bit 2.
                int bit = ((x - hitY) + 1) * 3 + (y - addItem) + 1;
                cursorX |= (1 << bit);
            }

            return false;
        }

        int index;

        // A new cell is appended with nodeOpen 0. A known cell reached more cheaply takes the new
        // cost and parent, and its nodeOpen is set back to 0 so findBestNode considers it again.
        if ((index = findNodeIndex(x, y)) == -1) {
            addNode(x, y, cost, 0, node);

        } else if (cost < nodeCost[index]) {
            nodeCost[index] = cost;
            nodeParent[index] = node;
            nodeOpen[index] = 0;
        }

        return false;
    }
}
