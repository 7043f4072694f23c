package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.CMIDlet;

// Shared static state of the game canvas, together with the routines that set up the cell and node
// tables, search them and run the scripted events.
public final class GameCanvas extends Canvas implements Runnable {
    static char[] cells;
    static char[] labelChars;
    static char[] nameChars;
    static int curIndex;
    static char[] codeBytes;
    static char[] indexMap;
    static char[] charTable;
    static char[] labelChars2;
    static int pendingSteps;
    static int pageCounter;
    static int currentDepth;
    static int dirtyFlag;
    static char[] eventTable;
    static int[] valueTable;
    static int[] offsetList;
    static Sprite[] spritePool;
    static int poolIndex = -1;
    public static CMIDlet midlet;
    /**
     * These are four unit steps, and entries two apart point in opposite directions.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};
    static final short[][] exitTable = {
        {521, 520, 523, 522, 525, 524, 527, 526},
        {557, 556, 559, 558, 561, 560, 563, 562},
        {529, 528, 531, 530, 533, 532, 535, 534, 537, 536, 541, 540, 543, 542, 545, 544, 547, 546, 555, 554, 549, 548, 551, 550, 553, 552},
        {529, 528, 531, 530, 533, 532, 535, 534, 537, 536, 541, 540, 543, 542, 545, 544, 547, 546, 555, 554, 549, 548, 551, 550, 553, 552}
    };
    static final short[] pairTable = {0, 10240, 100, 10241, 200, 10242, 300, 10243, 400, 10244, 500, 10245, 600, 10246, 700, 10247};
    static final short[] digitIds = {9985, 9986, 9987, 9988, 9989, 9990, 9991};
    static final int[][] dirKeyMap = {
        {64, 4, 16, 256, 8192, 1024, 2048, 4096},
        {4, 16, 256, 64, 1024, 2048, 4096, 8192},
        {8, 2, 128, 512, 8192, 1024, 2048, 4096}
    };
    static final int[][] _I_KEY = {{29, 9}, {10, 0}, {0, 6}, {12, 13}};
    public static int flagBits;
    public static long lastFrameTime;
    public static int randomSeed;
    public static int playerIndex;
    public static int activeSlot;
    public static int[] unitFlags;
    public static int[] blockOffsets;
    public static int selectedIndex;
    public static byte[] byteBuffer;
    public static int bufferPos;
    public static byte[][][] mapLayers;
    public static byte[][][] bankData;
    public static byte[] mapData;
    public static int[] dataOffsets;
    public static Sprite[] sprites = new Sprite[3];
    public static int cursorRow;
    public static int cursorCol;
    public static int cursorRow2;
    public static int cursorCol2;
    public static short[] tileData;
    public static boolean needsRedraw;
    public static byte cursorMode;
    public static byte[] optionData;
    public static byte[] bottomBanner;
    public static boolean soundOn;
    public static boolean isActive;
    public static byte[] frameTable2;
    public static boolean cursorLocked;
    public static boolean dirty;
    public static byte[] nameBuffer;
    public static String lastMessage;
    public static int scrollX;
    public static int scrollY;
    public static int scrollOffset;
    public static int animFrame4;
    public static int cursorX3;
    public static int dirtyBits;
    public static boolean fullRedraw;
    public static int[] configValues = null;
    public static int bonus;
    public static int cameraOffsetY;
    public static boolean gameOver;
    public static boolean dirtyFlag2;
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
    public static int flagValue;
    public static byte[][] frameTable;
    public static byte[] unitCounts;
    /**
     * This copies playerSide's value at class initialization, so later changes to playerSide do
     * not reach it.
     */
    static int defaultSide = playerSide;
    static int frameCounter = 0;
    public static int gameState;
    public static int[] counterSlots;
    public static short[] unitStats;
    public static int[] animTable2;
    public static short[][] animTable;
    public static byte[] animState;
    public static short[][] actionTable;
    public static short[][] itemTable;
    public static final int[][] cursorRowsA = new int[2][27];
    public static final int[][] cursorRowsB = new int[2][27];
    public static Sprite currentLevel;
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
    public static final int[][] colorPairs = {{118, 119}, {120, 121}};
    public static Sprite activeCell;
    public static int cellCount;
    public static int cameraX;
    public static int pageIndex;
    public static int targetX;
    public static int spawnX;
    public static int barHeight;
    public static int mapBottom;
    public static int dirtyFlags;
    public static int dirtyMask;
    public static boolean isAnimating;
    public static int aiDelay;
    public static int aiStep;
    public static byte[][][] animData;
    public static int[] animLengths;
    public static byte[][][] effectData;
    public static int[] effectLengths;
    public static byte[][] tileData2;
    public static byte[] frameBytes;
    public static int mapCols;
    public static int mapRows;
    public static int animFrame3;
    public static int[] frameOffsets = new int[2];
    public static byte[][] moveRecords;
    public static int[] cellCount2;
    public static byte[] activeUnitData;
    public static int gold;
    public static int cellIndexCursor;
    public static int cursorY2;
    public static int[] bestScores;
    public static boolean forceRedraw;
    public static boolean needRefresh;
    public static int[] killCounts;
    public static byte[] saveBuffer;
    public static byte[] indexBytes;
    public static byte[] ghostBuffer;
    public static byte[] decodeBuffer;
    public static byte[] encodeBuffer;
    public static boolean decoded;
    public static int decodePos;
    public static boolean aiPending;
    public static byte[][][] unitRecords;
    public static byte[][][] bankMapB;
    public static byte[][][] attackMarks;
    public static int bankIndex;
    public static int bankLast = -1;
    public static boolean bankReady;
    public static int bankSel = -1;
    public static int pendingStep;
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
    public static int counterValue;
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
    public static int pathTargetX;
    public static int pathTargetY;
    public static byte[][] actionQueue;
    public static int actionCount;
    public static int activeTeam;
    public static boolean musicOn;
    public static boolean hasMoves;
    public static Sprite overlaySprite;
    public static int dataCount;
    public static int[] particleDx;
    public static int[] particleDy;
    public static int[] particleTable;
    public static int hintTimer;
    public static int[] particles;
    public static int cursorX = -1;
    public static int cursorY = -1;
    public static int cursorDir = -1;
    public static int[] iconX;
    public static int[] iconY;
    public static int iconCount;
    public static int activeStageId;
    public static byte[] backgroundImage;
    public static byte[] foregroundImage;
    public static byte[] footerBytes;
    public static int damageRed;
    public static int damageBlue;
    public static int actionCode;
    public static int actionTarget;
    public static boolean blink;
    public static boolean iconDirty;
    public static int animUnit;
    public static int animTicks;
    public static byte[][] stringTable;
    public static byte[] lastSide;
    public static byte[] lastFlags;
    public static byte[] lastOwner;
    public static int moveLimit;
    public static int pendingTarget;
    public static int animTimer;
    public static int animFrame2;
    public static int actionSide;
    public static int actionTarget2;
    public static int attackCount;
    public static int[][] flagTable;
    public static int lastAction;
    public static int bonusCount;
    public static int cooldown;
    public static int bgMode;
    public static int pathCounter;
    public static int pathTurns;
    public static int pathCorner;
    public static int pathStepsTotal;
    public static int[] spriteDir;
    public static int checkSum;
    public static boolean hasSave;
    public static int bestTime;
    public static boolean bestSet;
    public static boolean timerOn;
    public static int[][] effectSlots;
    public static Sprite[] effectSprites2;
    public static int effectIndex = 0;
    public static int paintPhase;
    public static int cursorIndex;
    public static boolean dragging;
    public static int currentScreen;
    public static int difficulty;
    public static Image backImage;
    public static Graphics backGraphics;
    public static int backTimer;
    public static int backHeight;
    public static int drawWidth;
    public static int drawHeight;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean bufferReady;
    public static int bufferKey = -1;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int bufferFirst = -1;
    public static int bufferLast = -1;
    static int bufferCount = 0;
    static int bufferSlot = -1;
    public static int inputState;
    public static int inputPressed;
    public static int inputReleased;
    public static int inputHeld;
    public static boolean pauseFlag = false;
    public static boolean hideFlag = false;
    public static boolean showFlag = false;
    public static short[] extraIds = {6400};
    public static boolean saveFlag = false;
    public static boolean loadFlag = false;
    public static String resourcePath = "/NBCO";
    public static int resourceIndex;
    public static long startTime = 0L;
    public static int timeLimit = 90000;
    public static byte versionFlag = 0;
    public static String fullVersionKey = "MIDlet-FULLVERSION-URL";
    public static String fullVersionUrl = null;
    public static byte[] resourceData = null;
    static Sprite loadingSprite = null;
    public static GameCanvas instance = null;
    public static Thread gameThread = null;
    public static Graphics screenGraphics = null;
    public static boolean running = true;

    static {
        byte[] _NE_HX = {2, -2, -2, 2};
        byte[] _NE_HY = {-1, -1, 1, 1};
        byte[] _NW_HX = {0, -2, -2, -2, 0, 2, 2, 2};
        byte[] _NW_HY = {-1, -1, 0, 1, 1, 1, 0, -1};
    }

    // Each node keeps a 15-char record in the cell table
    private static int nodeOffset(int slot, int i) {
        // labelChars maps a slot, counted back from curIndex, to a base in cells. The char at
        // base+2 holds the first node id of that block. Example: base 0, first id 10 and node 12
        // give 2 + 0 + 2*15 = 32.
        return 2 + labelChars[curIndex - slot] + (i - cells[2 + labelChars[curIndex - slot]]) * 15;
    }

    // Number of attribute chars a rule of this kind sets
    private static int sizeForKind(int kind) {
        switch (kind) {
            case 0:
                return 7;
            case 1:
                return 13 - 3;
            case 2:
                return 13 - 3;
            case 3:
                return 13 - 3;
        }
        // Other kinds set no attributes, so the handler mask follows the header directly.
        return 0;
    }

    private static void resetState() {
        // 65535 marks no entry for curIndex, as it does for node ids elsewhere.
        curIndex = 65535;
        cells = labelChars = nameChars = codeBytes =
        indexMap = charTable = eventTable = labelChars2 = null;
        pendingSteps = pageCounter = 0;
        currentDepth = -1;
        dirtyFlag = 0;
    }

    private static void resetAll() {
        // popAll runs before the tables are dropped. Unlike resetState, this leaves currentDepth
        // and dirtyFlag as they are.
        popAll();
        curIndex = 65535;
        cells = labelChars = nameChars = codeBytes =
        indexMap = charTable = eventTable = labelChars2 = null;
        pendingSteps = pageCounter = 0;
    }

    private static int bitCount(int v) {
        int n = 0;
        int xShift = v;
        while (xShift != 0) {
            // This clears the lowest set bit, so the loop runs once per set bit; 0b1011 takes
            // three passes.
            xShift &= xShift - 1;
            n++;
        }
        return n;
    }

    private static int clampX(int slot, int i, int dx) {
        // dx is limited to the range from minus the char at offset 8 up to the char at offset 3.
        // The lower bound is tested first and wins if the two cross. Example: with 5 and 20, -9
        // becomes -5 and 30 becomes 20.
        int i0 = -cells[8 + nodeOffset(slot, i)];
        if (dx < i0) return i0;
        i0 = cells[3 + nodeOffset(slot, i)];
        if (dx > i0) return i0;
        return dx;
    }

    private static int clampY(int slot, int i, int dy) {
        // This works like clampX, using offsets 9 and 4.
        int i0 = -cells[8 + 1 + nodeOffset(slot, i)];
        if (dy < i0) return i0;
        i0 = cells[4 + nodeOffset(slot, i)];
        if (dy > i0) return i0;
        return dy;
    }

    private static boolean canEnter(int depth, int slot, int i, int state, int event) {
        // Below depth 20, nodes with flag bit 0 clear are rejected without asking handleCommand.
        // Node id 65535 and depths of 20 or more always reach it. The slot goes in the high 16
        // bits and the node in the low 16.
        if (i != 65535 && (cells[1 + 4 + nodeOffset(slot, i)] & 1) == 0 && depth < 20) return false;
        int i0 = slot << 16 | i;
        return handleCommand(depth, i0, state, event);
    }

    private static void searchNode(int depth, int slot, int start, int state, int event) {
        currentDepth = depth;
        if (canEnter(depth, slot, start, state, event)) return;
        int i = start;
        // Depths above 16 skip the rule walk and go straight to the default handling.
        if (depth > 16) i = 65535;
        while (i != 65535) {
            int rule = indexMap[cells[0 + nodeOffset(slot, i)]];
            // This skips the three header chars, starting with the kind, and the rule's attributes
            // to reach the handler mask.
            int pos = rule + 3 + sizeForKind(codeBytes[rule + 0]);
            int mask = codeBytes[pos++];
            if ((mask & (1 << depth)) != 0) {
                // The handler follows the mask, indexed by the number of lower event bits set
                int index = bitCount(mask & ((1 << depth) - 1));
                // Example: mask 0b10110 at depth 4 counts bits 1 and 2, so the third handler runs.
                // It gets the walked node as its default and the start node as its last argument.
                runScript(slot, codeBytes[pos + index], i, start);
                break;
            } else if (depth > 6) {
                i = 65535;
                break;
            }
            i = cells[1 + nodeOffset(slot, i)];
        }

        // This is reached only when no handler ran. i ends at 65535 after a full walk, above depth
        // 6 or above depth 16, while a break on a handler leaves i on that node. Some depths then
        // apply a default state to the start node.
        if (start != 65535 && i == 65535) switch (depth) {
            case 3 + 4:
                cancelEvent(slot, start);
                applyNode(slot, start, 1);
                break;
            case 7 + 3:
                cancelEvent(slot, start);
                applyNode(slot, start, 0);
                break;
            case 7 + 5:
                cancelEvent(slot, start);
                applyNode(slot, start, 0);
                break;
            case 13:
                cancelEvent(slot, start);
                applyNode(slot, start, 2);
                break;
            case 19:
                if (state == 0) {
                    // At depth 19 the default applies only for state 0. Bit 2 on the start node
                    // picks state 2 instead of 0.
                    if ((cells[1 + 4 + nodeOffset(slot, start)] & 4) == 0) {
                        cancelEvent(slot, start);
                        applyNode(slot, start, 0);
                        break;
                    } else {
                        cancelEvent(slot, start);
                        applyNode(slot, start, 2);
                        break;
                    }
                }
                break;
        }
    }

    private static void applyNode(int slot, int i, int state) {
        int rule = indexMap[cells[0 + nodeOffset(slot, i)]];
        int mask = codeBytes[rule + 3 + 0];
        boolean hidden = (mask & 4) != 0;
        if (state == -1) {
            state = hidden ? 2 : 0;
            // For initial setup, the state follows bit 2 of the rule's first attribute. Offset 12
            // is set to 65535 so the cache step below never releases an old value.
            cells[12 + nodeOffset(slot, i)] = (char) -1;
        } else {
            // Any explicit state passes through canEnter at depth 18 first, and a true result
            // vetoes the change.
            if (canEnter(18, slot, i, state, 0)) return;
        }
        int size = sizeForKind(codeBytes[rule + 0]);
        int pos = rule + 3;
        int before = cells[12 + nodeOffset(slot, i)];
        for (int j = 0; j < size; j++)
            cells[1 + 4 + j + nodeOffset(slot, i)] = codeBytes[pos++];
        // States 1 and 2 lay chosen attributes over the base ones. The reader skips the handler
        // mask and its handlers, then one override block (a mask plus one char per set bit) for
        // each earlier state. Example: for state 2, with handler mask 0b101 and a first override
        // mask of 0b11, it skips 1+2 and then 1+2 chars before reading state 2's mask. Each rule
        // holds exactly two override blocks, which matches the scan in loadData.
        if (state > 0) {
            int mask1 = codeBytes[pos++];
            int index = bitCount(mask1);
            pos += index;
            for (int j = 1; j < state; j++) {
                int mask0 = codeBytes[pos];
                int mask3 = bitCount(mask0);
                pos += mask3 + 1;
            }
            int valueMask = codeBytes[pos++];
            for (int j = 0; j < size; j++) {
                if ((valueMask & (1 << j)) != 0)
                    cells[1 + 4 + j + nodeOffset(slot, i)] = codeBytes[pos++];
            }
        }
        int after = cells[12 + nodeOffset(slot, i)];
        // Only kind-2 rules hold a cache reference at offset 12. When it changes, the old one is
        // released, unless it is the 65535 marker, before the new one is retained.
        if (before != after && codeBytes[0 + indexMap[cells[0 + nodeOffset(slot, i)]]] == 2) {
            if (before != 65535)
                releaseCache(1, before);
            retainCache(1, after);
        }
        markReachable(slot, i);
        // This must come after the copies above, because they overwrite the flag char. Bit 2 is
        // what later makes runScript and searchNode treat the node differently.
        if (state == 2)
            cells[1 + 4 + nodeOffset(slot, i)] |= 4;
    }

    // Runs script commands from charTable until a zero command is read
    private static void runScript(int slot, int pos, int defaultNode, int state) {
        while (true) {
            int cmd = charTable[pos++];
            int operand;
            // Command 0 has no operand and every other command reads one. An operand of 0 means
            // the default node.
            if (cmd == 0) operand = 0;
            else operand = charTable[pos++];
            int i = operand != 0 ? operand : defaultNode;
            // While a nested search started by command 1 runs, dirtyFlag is nonzero and
            // state-changing commands are skipped. The exception is depth 7 for a node whose bit 2
            // is clear.
            boolean skip = dirtyFlag != 0;
            if (skip && currentDepth == 7 &&
                (cells[1 + 4 + nodeOffset(slot, i)] & 4) == 0) {
                skip = false;
            }
            // Commands 0, 1, 13 and 16 ignore skip. The others still read all their operands when
            // skipping, so the command stream stays aligned, but then do nothing.
            switch (cmd) {
                case 0 + 0 + 0:
                    return;
                case 1:
                    // Operands 21, 22 and 23 are redirected to nodes 44, 45 and 46 and end the
                    // script.
                    if (i == 21) {
                        switchSlot(slot << 16 | 44);
                        return;
                    }
                    if (i == 22) {
                        switchSlot(slot << 16 | 45);
                        return;
                    }
                    if (i == 23) {
                        switchSlot(slot << 16 | 46);
                        return;
                    }
                    // A node without bit 2 switches slot. A node with bit 2 is searched again at
                    // the current depth, with dirtyFlag raised so the nested scripts skip their
                    // state changes.
                    if ((cells[1 + 4 + nodeOffset(slot, i)] & 4) == 0) {
                        switchSlot(slot << 16 | i);
                    } else {
                        dirtyFlag++;
                        searchNode(currentDepth, slot, i, 0, 0);
                        dirtyFlag--;
                    }
                    break;
                case 2:
                    int off = charTable[pos++];
                    int val = charTable[pos++];
                    if (skip) break;
                    setField(slot << 16 | i, off, val);
                    break;
                case 3:
                    int newState = charTable[pos++];
                    if (skip) break;
                    cancelEvent(slot, i);
                    applyNode(slot, i, newState);
                    break;
                case 4:
                    if (skip) break;
                    setHidden(slot << 16 | i, true);
                    break;
                case 5:
                    if (skip) break;
                    setHidden(slot << 16 | i, false);
                    break;
                case 6:
                    if (skip) break;
                    cells[1 + 4 + nodeOffset(slot, i)] &= ~2;
                    searchNode(14, slot, i, 0, 0);
                    break;
                case 7:
                    if (skip) break;
                    cells[1 + 4 + nodeOffset(slot, i)] |= 2;
                    searchNode(14, slot, i, 0, 0);
                    break;
                case 8 + 0:
                    int delta = charTable[pos++];
                    // Deltas are 16-bit two's complement, so 65526 becomes -10. The cast applies
                    // only to the stored char, so the sum stays an int and is not cut to 16 bits.
                    if (delta >= 32768) delta -= 65536;
                    if (skip) break;
                    setField(slot << 16 | i, 1 + 4, (short) cells[10 + nodeOffset(slot, i)] + delta);
                    break;
                case 9:
                    int delta2 = charTable[pos++];
                    if (delta2 >= 32768) delta2 -= 65536;
                    if (skip) break;
                    setField(slot << 16 | i, 6, (short) cells[10 + 1 + nodeOffset(slot, i)] + delta2);
                    break;
                case 10:
                    int attr = charTable[pos++];
                    if (skip) break;
                    canEnter(21, slot, i, attr, 0);
                    break;
                case 11:
                    int aType = charTable[pos++];
                    int aVal = charTable[pos++];
                    int aZ = charTable[pos++];
                    if (skip) break;
                    canEnter(aType, slot, i, aVal, aZ);
                    break;
                case 12:
                    int talkId = charTable[pos++];
                    if (skip) break;
                    runScript(slot, talkId, i, state);
                    break;
                case 13:
                    insertCell(i);
                    break;
                case 14:
                    int idCount = charTable[pos++];
                    if (skip) break;
                    if (idCount == 0) {
                        popAll();
                        break;
                    }
                    // This pops at most idCount entries and stops once curIndex reaches 65535.
                    // popSlot gets true only on the last pop, which never happens if the entries
                    // run out first.
                    while (idCount > 0 && curIndex != 65535) {
                        idCount--;
                        popSlot(idCount == 0);
                    }
                    break;
                case 15:
                    int behavior = charTable[pos++];
                    int eventSlot = charTable[pos++];
                    int target = charTable[pos++];
                    int ruleIdx = charTable[pos++];
                    int p0 = charTable[pos++];
                    int p1 = charTable[pos++];
                    int p2 = charTable[pos++];
                    if (skip) break;
                    int tgt = target != 0 ? target : defaultNode;
                    // An event aimed back at its own node, with a rule index equal to its
                    // behavior, gets 65535 as its rule index.
                    if (tgt == i && ruleIdx == behavior) ruleIdx = 65535;
                    // The event slot is passed as an absolute cells index: attribute eventSlot of
                    // node i.
                    addEvent(slot, i, behavior,
                    1 + 4 + eventSlot + nodeOffset(slot, i),
                    tgt, ruleIdx, p0, p1, p2);
                    break;
                case 16:
                    cancelEvent(slot, i);
                    break;
            }
        }
    }

    private static char readChar(byte[] buf, int idx) {
        // The value is big-endian: char idx comes from bytes 2*idx and 2*idx+1, so 0x01 0x2C reads
        // as 300.
        return (char) ((buf[idx * 2 + 1] & 255) + ((buf[idx * 2] & 255) << 8));
    }

    private static char[] readChars(byte[] buf, int off, int count) {
        char[] cbuf = new char[count];
        for (int k = 0; k < count; k++) cbuf[k] = readChar(buf, off + k);
        return cbuf;
    }

    private static void loadData(byte[] buf) {
        // resetAll runs first so popAll sees the old tables. resetState then also clears
        // currentDepth and dirtyFlag.
        resetAll();
        resetState();

        // The layout in chars is: node count, rule count, code length, code, script length,
        // script.
        int p = 0;
        int size = readChar(buf, p++);
        int rules = readChar(buf, p++);
        int codeSize = readChar(buf, p++);
        codeBytes = readChars(buf, p, codeSize);
        p += codeSize;
        int code2Size = readChar(buf, p++);
        charTable = readChars(buf, p, code2Size);
        labelChars2 = new char[4];
        cells = new char[size * (1 + 4 + 4) * 4];
        labelChars = new char[4];
        nameChars = new char[32];
        eventTable = new char[160];
        // There are 16 event entries of 10 chars each, and each entry's first char starts at
        // 65535.
        for (int i = 0; i < 160; i += 9 + 1)
            eventTable[i + 0] = (char) -1;
        // Rule ids start at 1, and entry 0 stays 0. If the code holds more rule records than the
        // header count, an ArrayIndexOutOfBoundsException is thrown.
        indexMap = new char[rules + 1];
        int idx = 1;
        indexMap[0] = 0;
        int pos0 = 0;
        while (pos0 < codeSize) {
            indexMap[idx++] = (char) pos0;
            int pos = pos0 + 3 + sizeForKind(codeBytes[pos0 + 0]);
            int mask1 = codeBytes[pos++];
            int index = bitCount(mask1);
            pos += index;
            // Every rule ends with exactly two override blocks, the ones applyNode reads for
            // states 1 and 2.
            for (int i = 0; i < 2; i++) {
                int mask0 = codeBytes[pos];
                int mask3 = bitCount(mask0);
                pos += mask3 + 1;
            }
            pos0 = pos;
        }
    }
}
