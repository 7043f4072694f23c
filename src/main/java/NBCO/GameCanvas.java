package NBCO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import jukebox.CMIDlet;
import jukebox.MusicPlayer;

public final class GameCanvas extends Canvas implements Runnable {
    static char[] nodes;
    static char[] layerBases;
    static char[] parentStack;
    static int topLayer;
    static char[] ruleCode;
    static char[] ruleIndex;
    static char[] scriptCode;
    static char[] eventQueue;
    static int queueHead;
    static int queueCount;
    static int eventDepth;
    static int nestedSearch;
    static char[] eventTable;
    static int[] textureIds;
    static int[] textureRefs;
    static Sprite[] textureSprites;
    static int loadedScript = -1;
    public static CMIDlet midlet;
    /**
     * These are four unit steps, and entries two apart point in opposite directions.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};
    static final short[][] stageTexts = {
        {521, 520, 523, 522, 525, 524, 527, 526},
        {557, 556, 559, 558, 561, 560, 563, 562},
        {529, 528, 531, 530, 533, 532, 535, 534, 537, 536, 541, 540, 543, 542, 545, 544, 547, 546, 555, 554, 549, 548, 551, 550, 553, 552},
        {529, 528, 531, 530, 533, 532, 535, 534, 537, 536, 541, 540, 543, 542, 545, 544, 547, 546, 555, 554, 549, 548, 551, 550, 553, 552}
    };
    static final short[] rankTable = {0, 10240, 100, 10241, 200, 10242, 300, 10243, 400, 10244, 500, 10245, 600, 10246, 700, 10247};
    static final short[] difficultyNames = {9985, 9986, 9987, 9988, 9989, 9990, 9991};
    static final int[][] dirKeyMap = {
        {64, 4, 16, 256, 8192, 1024, 2048, 4096},
        {4, 16, 256, 64, 1024, 2048, 4096, 8192},
        {8, 2, 128, 512, 8192, 1024, 2048, 4096}
    };
    static final int[][] streakOffsets = {{29, 9}, {10, 0}, {0, 6}, {12, 13}};
    public static int framesDrawn;
    public static long lastFrameTime;
    public static int randomSeed;
    public static int secondSeed;
    public static int stateTop;
    public static int[] stateStack;
    public static int[] stateArgs;
    public static int stateFrames;
    public static byte[] byteBuffer;
    public static int bufferPos;
    public static byte[][][] mapLayers;
    public static byte[][][] bankData;
    public static byte[] entryBanks;
    public static int[] dataOffsets;
    public static Sprite[] sprites = new Sprite[3];
    public static int framePresses;
    public static int heldKeys;
    public static int pendingPresses;
    public static int pendingReleases;
    public static short[] sineTable;
    public static boolean bannersDirty;
    public static byte bannerPalette;
    public static byte[] leftBanner;
    public static byte[] rightBanner;
    public static boolean soundOn;
    public static boolean introSoundPlayed;
    public static byte[] fontCharMap;
    public static boolean cursorLocked;
    public static boolean fontBuilt;
    public static byte[] textBuffer;
    public static String appVersion;
    public static int softKeyState;
    public static int textPage;
    public static int textBoxTop;
    public static int textBoxHeight;
    public static int textHeight;
    public static int pageDelay;
    public static boolean fullRedraw;
    public static int[] configValues = null;
    public static int winScreen;
    public static int loseScreen;
    public static boolean gameOver;
    public static boolean stageResumed;
    public static boolean repaintMap;
    public static int flags;
    public static short baseX;
    public static short stageTitleId;
    public static short stageTextId;
    public static int currentStage;
    public static int theme;
    public static int themeVariant;
    public static int comboCount;
    public static int playerSide;
    public static int playerArmy;
    public static int animFrame;
    public static int opponentSide;
    public static int opponentArmy;
    public static int fixedShots;
    public static int activeTip;
    public static byte[][] unitTypes;
    public static byte[] unitCounts;
    /**
     * This copies playerSide's value at class initialization, so later changes to playerSide do
     * not reach it.
     */
    static int viewSide = playerSide;
    static int panelHeight = 0;
    public static int tutorialStep;
    public static int[] counterSlots;
    public static short[] unitStats;
    public static int[] themeTable;
    public static short[][] dialogScripts;
    public static byte[] animState;
    public static short[][] messageTable;
    public static short[][] tipTable;
    public static final int[][] winScreens = new int[2][27];
    public static final int[][] loseScreens = new int[2][27];
    public static Sprite currentLevel;
    public static byte[][][] levelData;
    public static int[] bankWidths;
    public static int[] bankHeights;
    public static int[] boardOrigins;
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
    public static final int[][] bannerSpriteIds = {{118, 119}, {120, 121}};
    public static Sprite activeCell;
    public static int cellCount;
    public static int loadPercent;
    public static int pageIndex;
    public static int cameraX;
    public static int cameraY;
    public static int barHeight;
    public static int mapAreaHeight;
    public static int dirtyFlags;
    public static int dirtyMask;
    public static boolean cameraMoved;
    public static int shakeX;
    public static int shakeY;
    public static byte[][][] animData;
    public static int[] animLengths;
    public static byte[][][] effectData;
    public static int[] effectLengths;
    public static byte[][] shotGrids;
    public static byte[] frameBytes;
    public static int mapCols;
    public static int mapRows;
    public static int gridColor;
    public static int[] frameOffsets = new int[2];
    public static byte[][] shotLog;
    public static int[] shotLogLength;
    public static byte[] lastSunkUnit;
    public static int levelAwards;
    public static int savedLevelAwards;
    public static int savedAwards;
    public static int[] bestScores;
    public static boolean forceRedraw;
    public static boolean needRefresh;
    public static int[] turnCounts;
    public static byte[] turnSnapshot;
    public static byte[] replaySnapshot;
    public static byte[] replayLog;
    public static byte[] shotLogCols;
    public static byte[] shotLogRows;
    public static boolean skipReplay;
    public static int replayLength;
    public static boolean replaying;
    public static byte[][][] unitRecords;
    public static byte[][][] cellHealth;
    public static byte[][][] attackMarks;
    public static int resolvePhase;
    public static int resolvePass = -1;
    public static boolean unitsSinking;
    public static int pickupType = -1;
    public static int pendingStep;
    public static int currentSide;
    public static int boardSide;
    public static int blockedSide;
    public static int blockedTurns;
    public static int shotsPerTurn;
    public static int shotsRemaining;
    public static byte[] unitsAfloat;
    public static byte[] actingUnit;
    public static int actionType;
    public static int tipState;
    public static int drawX;
    public static int drawY;
    public static int blockingFlag;
    public static boolean aiActive;
    public static int cursorCol;
    public static int cursorRow;
    public static int pendingShot;
    public static boolean attackPhase;
    public static int otherCursorCol;
    public static int otherCursorRow;
    public static int[] shotXs;
    public static int[] shotYs;
    public static byte[] panelUnit;
    public static byte[] panelUnitName;
    public static int[] specialCharge;
    public static int[] areaOffsets;
    public static int aiMoveTicks;
    public static int aiTargetCol;
    public static int aiTargetRow;
    public static int aiMoveDelay;
    public static int aiChainCol;
    public static int aiChainRow;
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
    public static int arrowX = -1;
    public static int arrowY = -1;
    public static int arrowDir = -1;
    public static int[] messageQueueIds;
    public static int[] messageQueueSounds;
    public static int messageQueueCount;
    public static int currentMessage;
    public static byte[] messageTitle;
    public static byte[] messageBody;
    public static byte[] messageFooter;
    public static int messageTimer;
    public static int messageDuration;
    public static int messageBoxHeight;
    public static int messageBoxTop;
    public static boolean messageClosing;
    public static boolean newMessage;
    public static int dialogId;
    public static int dialogTicks;
    public static byte[][] dialogLines;
    public static byte[] lastSide;
    public static byte[] lastFlags;
    public static byte[] lastOwner;
    public static int moveLimit;
    public static int panStep;
    public static int panStartX;
    public static int panStartY;
    public static int actionSide;
    public static int targetSide;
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
    public static Sprite[] particleSprites;
    public static int effectIndex = 0;
    public static int paintPhase;
    public static int cursorIndex;
    public static boolean dragging;
    public static int winnerSide;
    public static int difficulty;
    public static Image backImage;
    public static Graphics backGraphics;
    public static int backWidth;
    public static int backHeight;
    public static int tileOriginX;
    public static int tileOriginY;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean bufferReady;
    public static int pausedTrack = -1;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int rightBannerId = -1;
    public static int leftBannerId = -1;
    static int messageQueueHead = 0;
    static int messageQueueTail = -1;
    public static int entryLength;
    public static int tableX;
    public static int tableY;
    public static int tableWidth;
    public static boolean pauseFlag = false;
    public static boolean showingLoadBar = false;
    public static boolean loadScreenDirty = false;
    public static short[] extraIds = {6400};
    public static boolean cursorJumped = false;
    public static boolean autoPlacing = false;
    public static String resourcePath = "/NBCO";
    public static int tableHeight;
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
    // when the menu music last started, and the level music whose player is dropped when it stops
    public static long lastStart;
    public static int loadedTrack = -1;

    private static final int NIL_INDEX = 0xFFFF;
    private static final int LAYER_FOCUS = 0;
    private static final int LAYER_COUNT = 1;
    private static final int LAYER_FIRST = 2;
    private static final int NODE_KIND = 0;
    private static final int NODE_NEXT = 1;
    private static final int NODE_CHILDREN = 2;
    private static final int NODE_GROUP_W = 3;
    private static final int NODE_GROUP_H = 4;
    private static final int NODE_FLAGS = 5;
    private static final int NODE_DX = 6;
    private static final int NODE_DY = 7;
    private static final int NODE_WIDTH = 8;
    private static final int NODE_HEIGHT = 9;
    private static final int NODE_SRC_X = 10;
    private static final int NODE_SRC_Y = 11;
    private static final int NODE_CACHE = 12;
    private static final int NODE_CACHE_ID = 13;
    private static final int NODE_CACHE_FRAME = 14;
    private static final int FIELD_SCROLL_X = 5;
    private static final int FIELD_SCROLL_Y = 6;
    private static final int MAX_EVENTS = 4;
    private static final int EV_ID = 0;
    private static final int EV_SLOT = 1;
    private static final int EV_MARKER = 2;
    private static final int EV_KIND = 3;
    private static final int EV_FIELD = 4;
    private static final int EV_FROM = 5;
    private static final int EV_TO = 6;
    private static final int EV_TOTAL = 7;
    private static final int EV_FRAME = 8;
    private static final int EV_ADJUST = 9;
    private static final int EVENT_SIZE = 10;
    private static final int QUEUE_SIZE = 4;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_CACHE = 2;
    private static final int TYPE_ROUNDRECT = 3;
    private static final int FLAG_HIDDEN = 2;
    public static int overlayId;
    public static byte[] overlayData;
    public static int overlayX;
    public static int overlayY;
    public static int animationTimer;

    static {
        byte[] _NE_HX = {2, -2, -2, 2};
        byte[] _NE_HY = {-1, -1, 1, 1};
        byte[] _NW_HX = {0, -2, -2, -2, 0, 2, 2, 2};
        byte[] _NW_HY = {-1, -1, 0, 1, 1, 1, 0, -1};
    }

    // Each node keeps a 15-char record in the node table
    private static int nodeOffset(int slot, int i) {
        // layerBases maps a slot, counted back from topLayer, to a base in nodes. The char at
        // base+2 holds the first node id of that block. Example: base 0, first id 10 and node 12
        // give 2 + 0 + 2*15 = 32.
        return 2 + layerBases[topLayer - slot] + (i - nodes[LAYER_FIRST + layerBases[topLayer - slot]]) * 15;
    }

    // Number of attribute chars a rule of this kind sets
    private static int sizeForKind(int kind) {
        switch (kind) {
            case 0:
                return 7;
            case 1:
                return 10;
            case 2:
                return 10;
            case 3:
                return 10;
        }
        // Other kinds set no attributes, so the handler mask follows the header directly.
        return 0;
    }

    private static void resetState() {
        // 65535 marks no entry for topLayer, as it does for node ids elsewhere.
        topLayer = NIL_INDEX;
        nodes = layerBases = parentStack = ruleCode =
        ruleIndex = scriptCode = eventTable = eventQueue = null;
        queueHead = queueCount = 0;
        eventDepth = -1;
        nestedSearch = 0;
    }

    private static void resetAll() {
        // popAllLayers runs before the tables are dropped. Unlike resetState, this leaves eventDepth
        // and nestedSearch as they are.
        popAllLayers();
        topLayer = NIL_INDEX;
        nodes = layerBases = parentStack = ruleCode =
        ruleIndex = scriptCode = eventTable = eventQueue = null;
        queueHead = queueCount = 0;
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
        int limit = -nodes[NODE_WIDTH + nodeOffset(slot, i)];
        if (dx < limit) return limit;
        limit = nodes[NODE_GROUP_W + nodeOffset(slot, i)];
        if (dx > limit) return limit;
        return dx;
    }

    private static int clampY(int slot, int i, int dy) {
        // This works like clampX, using offsets 9 and 4.
        int limit = -nodes[NODE_HEIGHT + nodeOffset(slot, i)];
        if (dy < limit) return limit;
        limit = nodes[NODE_GROUP_H + nodeOffset(slot, i)];
        if (dy > limit) return limit;
        return dy;
    }

    private static boolean canEnter(int depth, int slot, int i, int state, int event) {
        // Below depth 20, nodes with flag bit 0 clear are rejected without asking executeCommand.
        // Node id 65535 and depths of 20 or more always reach it. The slot goes in the high 16
        // bits and the node in the low 16.
        if (i != NIL_INDEX && (nodes[NODE_FLAGS + nodeOffset(slot, i)] & 1) == 0 && depth < 20) return false;
        return executeCommand(depth, slot << 16 | i, state, event);
    }

    private static void searchNode(int depth, int slot, int start, int state, int event) {
        eventDepth = depth;
        if (canEnter(depth, slot, start, state, event)) return;
        int i = start;
        // Depths above 16 skip the rule walk and go straight to the default handling.
        if (depth > 16) i = NIL_INDEX;
        while (i != NIL_INDEX) {
            int rule = ruleIndex[nodes[NODE_KIND + nodeOffset(slot, i)]];
            // This skips the three header chars, starting with the kind, and the rule's attributes
            // to reach the handler mask.
            int pos = rule + 3 + sizeForKind(ruleCode[rule + 0]);
            int mask = ruleCode[pos++];
            if ((mask & (1 << depth)) != 0) {
                // The handler follows the mask, indexed by the number of lower event bits set
                int index = bitCount(mask & ((1 << depth) - 1));
                // Example: mask 0b10110 at depth 4 counts bits 1 and 2, so the third handler runs.
                // It gets the walked node as its default and the start node as its last argument.
                runScript(slot, ruleCode[pos + index], i, start);
                break;
            } else if (depth > 6) {
                i = NIL_INDEX;
                break;
            }
            i = nodes[NODE_NEXT + nodeOffset(slot, i)];
        }

        // This is reached only when no handler ran. i ends at 65535 after a full walk, above depth
        // 6 or above depth 16, while a break on a handler leaves i on that node. Some depths then
        // apply a default state to the start node.
        if (start != NIL_INDEX && i == NIL_INDEX) switch (depth) {
            case 7:
                cancelEvent(slot, start);
                applyNode(slot, start, 1);
                break;
            case 10:
                cancelEvent(slot, start);
                applyNode(slot, start, 0);
                break;
            case 12:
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
                    if ((nodes[NODE_FLAGS + nodeOffset(slot, start)] & 4) == 0) {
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
        int rule = ruleIndex[nodes[NODE_KIND + nodeOffset(slot, i)]];
        int mask = ruleCode[rule + 3 + 0];
        boolean hidden = (mask & 4) != 0;
        if (state == -1) {
            state = hidden ? 2 : 0;
            // For initial setup, the state follows bit 2 of the rule's first attribute. Offset 12
            // is set to 65535 so the cache step below never releases an old value.
            nodes[NODE_CACHE + nodeOffset(slot, i)] = (char) -1;
        } else {
            // Any explicit state passes through canEnter at depth 18 first, and a true result
            // vetoes the change.
            if (canEnter(18, slot, i, state, 0)) return;
        }
        int size = sizeForKind(ruleCode[rule + 0]);
        int pos = rule + 3;
        int before = nodes[NODE_CACHE + nodeOffset(slot, i)];
        for (int j = 0; j < size; j++)
            nodes[NODE_FLAGS + j + nodeOffset(slot, i)] = ruleCode[pos++];
        // States 1 and 2 lay chosen attributes over the base ones. The reader skips the handler
        // mask and its handlers, then one override block (a mask plus one char per set bit) for
        // each earlier state. Example: for state 2, with handler mask 0b101 and a first override
        // mask of 0b11, it skips 1+2 and then 1+2 chars before reading state 2's mask. Each rule
        // holds exactly two override blocks, which matches the scan in loadData.
        if (state > 0) {
            int handlerMask = ruleCode[pos++];
            int index = bitCount(handlerMask);
            pos += index;
            for (int j = 1; j < state; j++) {
                int overrideMask = ruleCode[pos];
                int overrideCount = bitCount(overrideMask);
                pos += overrideCount + 1;
            }
            int valueMask = ruleCode[pos++];
            for (int j = 0; j < size; j++) {
                if ((valueMask & (1 << j)) != 0)
                    nodes[NODE_FLAGS + j + nodeOffset(slot, i)] = ruleCode[pos++];
            }
        }
        int after = nodes[NODE_CACHE + nodeOffset(slot, i)];
        // Only kind-2 rules hold a cache reference at offset 12. When it changes, the old one is
        // released, unless it is the 65535 marker, before the new one is retained.
        if (before != after && ruleCode[0 + ruleIndex[nodes[NODE_KIND + nodeOffset(slot, i)]]] == 2) {
            if (before != 65535)
                releaseTexture(1, before);
            retainTexture(1, after);
        }
        markChain(slot, i);
        // This must come after the copies above, because they overwrite the flag char. Bit 2 is
        // what later makes runScript and searchNode treat the node differently.
        if (state == 2)
            nodes[NODE_FLAGS + nodeOffset(slot, i)] |= 4;
    }

    // Runs script commands from scriptCode until a zero command is read
    private static void runScript(int slot, int pos, int defaultNode, int state) {
        while (true) {
            int cmd = scriptCode[pos++];
            int operand;
            // Command 0 has no operand and every other command reads one. An operand of 0 means
            // the default node.
            if (cmd == 0) operand = 0;
            else operand = scriptCode[pos++];
            int i = operand != 0 ? operand : defaultNode;
            // While a nested search started by command 1 runs, nestedSearch is nonzero and
            // state-changing commands are skipped. The exception is depth 7 for a node whose bit 2
            // is clear.
            boolean skip = nestedSearch != 0;
            if (skip && eventDepth == 7 &&
                (nodes[NODE_FLAGS + nodeOffset(slot, i)] & 4) == 0) {
                skip = false;
            }
            // Commands 0, 1, 13 and 16 ignore skip. The others still read all their operands when
            // skipping, so the command stream stays aligned, but then do nothing.
            switch (cmd) {
                case 0:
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
                    // the current depth, with nestedSearch raised so the nested scripts skip their
                    // state changes.
                    if ((nodes[NODE_FLAGS + nodeOffset(slot, i)] & 4) == 0) {
                        switchSlot(slot << 16 | i);
                    } else {
                        nestedSearch++;
                        searchNode(eventDepth, slot, i, 0, 0);
                        nestedSearch--;
                    }
                    break;
                case 2:
                    int off = scriptCode[pos++];
                    int val = scriptCode[pos++];
                    if (skip) break;
                    setField(slot << 16 | i, off, val);
                    break;
                case 3:
                    int newState = scriptCode[pos++];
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
                    nodes[NODE_FLAGS + nodeOffset(slot, i)] &= ~2;
                    searchNode(14, slot, i, 0, 0);
                    break;
                case 7:
                    if (skip) break;
                    nodes[NODE_FLAGS + nodeOffset(slot, i)] |= 2;
                    searchNode(14, slot, i, 0, 0);
                    break;
                case 8:
                    int delta = scriptCode[pos++];
                    // Deltas are 16-bit two's complement, so 65526 becomes -10. The cast applies
                    // only to the stored char, so the sum stays an int and is not cut to 16 bits.
                    if (delta >= 32768) delta -= 65536;
                    if (skip) break;
                    setField(slot << 16 | i, FIELD_SCROLL_X, (short) nodes[NODE_SRC_X + nodeOffset(slot, i)] + delta);
                    break;
                case 9:
                    int delta2 = scriptCode[pos++];
                    if (delta2 >= 32768) delta2 -= 65536;
                    if (skip) break;
                    setField(slot << 16 | i, FIELD_SCROLL_Y, (short) nodes[NODE_SRC_Y + nodeOffset(slot, i)] + delta2);
                    break;
                case 10:
                    int attr = scriptCode[pos++];
                    if (skip) break;
                    canEnter(21, slot, i, attr, 0);
                    break;
                case 11:
                    int aType = scriptCode[pos++];
                    int aVal = scriptCode[pos++];
                    int aZ = scriptCode[pos++];
                    if (skip) break;
                    canEnter(aType, slot, i, aVal, aZ);
                    break;
                case 12:
                    int talkId = scriptCode[pos++];
                    if (skip) break;
                    runScript(slot, talkId, i, state);
                    break;
                case 13:
                    pushLayer(i);
                    break;
                case 14:
                    int idCount = scriptCode[pos++];
                    if (skip) break;
                    if (idCount == 0) {
                        popAllLayers();
                        break;
                    }
                    // This pops at most idCount entries and stops once topLayer reaches 65535.
                    // popLayer gets true only on the last pop, which never happens if the entries
                    // run out first.
                    while (idCount > 0 && topLayer != NIL_INDEX) {
                        idCount--;
                        popLayer(idCount == 0);
                    }
                    break;
                case 15:
                    int behavior = scriptCode[pos++];
                    int eventSlot = scriptCode[pos++];
                    int target = scriptCode[pos++];
                    int ruleIdx = scriptCode[pos++];
                    int targetValue = scriptCode[pos++];
                    int duration = scriptCode[pos++];
                    int easing = scriptCode[pos++];
                    if (skip) break;
                    int tgt = target != 0 ? target : defaultNode;
                    // An event aimed back at its own node, with a rule index equal to its
                    // behavior, gets 65535 as its rule index.
                    if (tgt == i && ruleIdx == behavior) ruleIdx = 65535;
                    addEvent(slot, i, behavior,
                    eventSlot,
                    tgt, ruleIdx, targetValue, duration, easing);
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
        // resetAll runs first so popAllLayers sees the old tables. resetState then also clears
        // eventDepth and nestedSearch.
        resetAll();
        resetState();

        // The layout in chars is: node count, rule count, code length, code, script length,
        // script.
        int p = 0;
        int size = readChar(buf, p++);
        int rules = readChar(buf, p++);
        int codeSize = readChar(buf, p++);
        ruleCode = readChars(buf, p, codeSize);
        p += codeSize;
        int code2Size = readChar(buf, p++);
        scriptCode = readChars(buf, p, code2Size);
        eventQueue = new char[4];
        nodes = new char[size * (1 + 4 + 4) * 4];
        layerBases = new char[4];
        parentStack = new char[32];
        eventTable = new char[160];
        // There are 16 event entries of 10 chars each, and each entry's first char starts at
        // 65535.
        for (int i = 0; i < 160; i += EVENT_SIZE)
            eventTable[i + EV_ID] = (char) -1;
        // Rule ids start at 1, and entry 0 stays 0. If the code holds more rule records than the
        // header count, an ArrayIndexOutOfBoundsException is thrown.
        ruleIndex = new char[rules + 1];
        int idx = 1;
        ruleIndex[0] = 0;
        int ruleStart = 0;
        while (ruleStart < codeSize) {
            ruleIndex[idx++] = (char) ruleStart;
            int pos = ruleStart + 3 + sizeForKind(ruleCode[ruleStart + 0]);
            int handlerMask = ruleCode[pos++];
            int index = bitCount(handlerMask);
            pos += index;
            // Every rule ends with exactly two override blocks, the ones applyNode reads for
            // states 1 and 2.
            for (int i = 0; i < 2; i++) {
                int overrideMask = ruleCode[pos];
                int overrideCount = bitCount(overrideMask);
                pos += overrideCount + 1;
            }
            ruleStart = pos;
        }
    }

  // Builds a new top layer from the definition tree rooted at the given index.
  private static void pushLayer(final int root) {
    int first = root & 0xffff;
    // For example, a previous layer at base 0 with 4 nodes puts this layer's base at 62.
    int base =
        topLayer == NIL_INDEX
            ? 0
            : 2 + layerBases[topLayer] + nodes[LAYER_COUNT + layerBases[topLayer]] * 15;
    if (topLayer == NIL_INDEX) {
      topLayer = 0;
    } else {
      topLayer++;
    }
    layerBases[topLayer] = (char) base;
    nodes[LAYER_FOCUS + layerBases[topLayer]] = NIL_INDEX;
    nodes[LAYER_FIRST + layerBases[topLayer]] = (char) first;
    int def = ruleIndex[first];
    int idx = first;
    int count = 0;
    int sp = 0;
    // pairs of (parent index, children still to visit)
    parentStack[sp++] = NIL_INDEX;
    // The sentinel pair counts one child, so the walk ends after the root's subtree.
    parentStack[sp++] = 1;
    while (sp > 0) {
      // NODE_KIND holds the node's own index, which ruleIndex maps to its definition.
      nodes[nodeOffset(0, idx) + NODE_KIND] = (char) idx;
      // NODE_NEXT is the parent index, and NIL_INDEX for the root.
      nodes[nodeOffset(0, idx) + NODE_NEXT] = parentStack[sp - 2];
      char childCount = ruleCode[1 + def];
      nodes[nodeOffset(0, idx) + NODE_CHILDREN] = childCount;
      parentStack[sp++] = (char) idx;
      parentStack[sp++] = childCount;
      // skip the rest of this definition record
      int pos = def + (3 + sizeForKind(ruleCode[def]));
      // After the record's three length-prefixed blocks, def points at the next node's definition.
      // A subtree's definitions must therefore follow the same pre-order as the nodes.
      int len = bitCount(ruleCode[pos++]);
      def = pos + len;
      for (int k = 0; k < 2; k++) {
        def += bitCount(ruleCode[def]) + 1;
      }
      applyNode(0, idx, -1);
      idx++;
      count++;
      // Close every parent whose children are all done, and count it as finished in the parent
      // above.
      while (parentStack[sp - 1] == 0) {
        sp -= 2;
        if (sp <= 0) {
          break;
        }
        parentStack[sp - 1]--;
      }
    }
    nodes[LAYER_COUNT + layerBases[topLayer]] = (char) count;
    int end =
        nodes[LAYER_FIRST + layerBases[topLayer]] + nodes[LAYER_COUNT + layerBases[topLayer]];
    for (int n = nodes[LAYER_FIRST + layerBases[topLayer]]; n < end; n++) {
      searchNode(8, 0, n, 0, 0);
    }
    // Extents are computed once every node of the layer exists. Only then does the root get event
    // 7.
    updateBounds();
    searchNode(7, 0, nodes[LAYER_FIRST + layerBases[topLayer]], 0, 0);
  }

  private static void popLayer(final boolean refocus) {
    if (topLayer == NIL_INDEX) {
      return;
    }
    int end =
        nodes[LAYER_FIRST + layerBases[topLayer]] + nodes[LAYER_COUNT + layerBases[topLayer]];
    for (int n = nodes[LAYER_FIRST + layerBases[topLayer]]; n < end; n++) {
      searchNode(9, 0, n, 0, 0);
    }
    // Caches are released only after every node has had event 9.
    for (int n = nodes[LAYER_FIRST + layerBases[topLayer]]; n < end; n++) {
      if (ruleCode[ruleIndex[nodes[nodeOffset(0, n) + NODE_KIND]]] == TYPE_CACHE) {
        releaseTexture(1, nodes[nodeOffset(0, n) + NODE_CACHE]);
      }
    }
    // Popping the last layer leaves no layer to mark or refocus.
    if (topLayer == 0) {
      topLayer = NIL_INDEX;
      return;
    }
    topLayer--;
    // Slot s counts from the new top, so every remaining layer's root goes to markChain.
    for (int s = 0; s <= topLayer; s++) {
      markChain(s, nodes[LAYER_FIRST + layerBases[topLayer - s]]);
    }
    if (refocus) {
      searchNode(7, 0, nodes[LAYER_FIRST + layerBases[topLayer]], 0, 0);
    }
  }

  private static void popAllLayers() {
    while (topLayer != NIL_INDEX) {
      popLayer(false);
    }
  }

  // Expands a 12-bit 0xRGB colour to 24-bit 0xRRGGBB.
  private static int spreadBits(final int color) {
    // Only the low 12 bits are expected. For example, 0xABC becomes 0xABABC here and 0xAABBCC
    // after the next line.
    int wide = (color & ~0xf) << 8 | color;
    return (wide & ~0xff00) << 4 | wide & ~0xff0;
  }

  private static void paintLayer(final Graphics g, final int slot) {
    if (g == null) {
      return;
    }
    int end =
        nodes[LAYER_FIRST + layerBases[topLayer - slot]]
            + nodes[LAYER_COUNT + layerBases[topLayer - slot]];
    paintNode(g, slot, nodes[LAYER_FIRST + layerBases[topLayer - slot]]);
    for (int n = nodes[LAYER_FIRST + layerBases[topLayer - slot]]; n < end; n++) {
      char flags;
      // paintNode sets 0x800 when a cached animation changed frame. Such a node goes to
      // markChain instead of losing 0x100.
      if (((flags = nodes[nodeOffset(slot, n) + NODE_FLAGS]) & 0x800) != 0) {
        nodes[nodeOffset(slot, n) + NODE_FLAGS] = (char) (flags & ~0x800);
        markChain(slot, n);
      } else {
        nodes[nodeOffset(slot, n) + NODE_FLAGS] &= ~0x100;
      }
    }
  }

  /**
   * Returns the subtree size at idx, including the node itself. A node with two leaf children
   * gives 3.
   */
  private static int countNodes(final int slot, final int idx) {
    final int childCount = nodes[(nodeOffset(slot, idx)) + NODE_CHILDREN];
    int ni = idx + 1;
    for (int c = 0; c < childCount; c++) {
      ni += countNodes(slot, ni);
    }
    return ni - idx;
  }

  /**
   * Returns the subtree size so the caller can step to the next sibling. Hidden, clipped-away and
   * skipped nodes return it too.
   */
  private static int paintNode(final Graphics g, final int slot, final int idx) {
    int cx = nodes[(nodeOffset(slot, idx)) + NODE_DX];
    int cy = nodes[(nodeOffset(slot, idx)) + NODE_DY];
    int clipNx = cx;
    int clipNy = cy;
    int clipNr = clipNx + nodes[(nodeOffset(slot, idx)) + NODE_WIDTH];
    int clipNb = clipNy + nodes[(nodeOffset(slot, idx)) + NODE_HEIGHT];

    // A sprite whose frame value has bit 0x8000 gets a clip reaching 10 pixels above it.
    if ((ruleCode[ruleIndex[nodes[(nodeOffset(slot, idx)) + NODE_KIND]]] == TYPE_TEXT)
        && ((nodes[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME] & 0x8000) != 0)) {
      clipNy -= 10;
    }

    char flags = nodes[(nodeOffset(slot, idx)) + NODE_FLAGS];
    boolean hidden = (flags & FLAG_HIDDEN) != 0;
    // A node draws only if it or an ancestor has 0x100 or 0x200. Its children are visited either
    // way.
    boolean dirty = (flags & 0x100) != 0 || (flags & 0x200) != 0;
    if (hidden) {
      return countNodes(slot, idx);
    }

    // walk up the parents, translating by their scroll and clipping to their bounds
    char nxt;
    for (nxt = nodes[(nodeOffset(slot, idx)) + NODE_NEXT];
        nxt != NIL_INDEX;
        nxt = nodes[(nodeOffset(slot, nxt)) + NODE_NEXT]) {
      char pflags = nodes[(nodeOffset(slot, nxt)) + NODE_FLAGS];
      hidden |= (pflags & FLAG_HIDDEN) != 0;
      dirty |= (pflags & 0x100) != 0 || (pflags & 0x200) != 0;
      if (hidden) {
        break;
      }
      char ex = nodes[(nodeOffset(slot, nxt)) + NODE_DX];
      char ey = nodes[(nodeOffset(slot, nxt)) + NODE_DY];

      // Scroll offsets are signed. Each step moves the rectangle into the grandparent's space,
      // where the parent's own DX/DY rectangle clips it.
      int dx = ex - ((short) nodes[(nodeOffset(slot, nxt)) + NODE_SRC_X]);
      int dy = ey - ((short) nodes[(nodeOffset(slot, nxt)) + NODE_SRC_Y]);
      cx += dx;
      cy += dy;
      clipNx += dx;
      clipNy += dy;
      clipNr += dx;
      clipNb += dy;

      int enr = ex + nodes[(nodeOffset(slot, nxt)) + NODE_WIDTH];
      int enb = ey + nodes[(nodeOffset(slot, nxt)) + NODE_HEIGHT];
      if (clipNx < ex) {
        clipNx = ex;
      }
      if (clipNy < ey) {
        clipNy = ey;
      }
      if (clipNr > enr) {
        clipNr = enr;
      }
      if (clipNb > enb) {
        clipNb = enb;
      }
    }
    if (hidden) {
      return countNodes(slot, idx);
    }

    if (dirty) {
      if (clipNx >= clipNr || clipNy >= clipNb) {
        return countNodes(slot, idx);
      }
      g.setClip(clipNx, clipNy, clipNr - clipNx, clipNb - clipNy);

      // When canEnter(17, ...) returns true, this node and its whole subtree are skipped.
      if (canEnter(17, slot, idx, cx, cy)) {
        return countNodes(slot, idx);
      }
      switch (ruleCode[ruleIndex[nodes[(nodeOffset(slot, idx)) + NODE_KIND]]]) {
        case TYPE_TEXT:
          drawTextBox(
              g,
              nodes[(nodeOffset(slot, idx)) + NODE_CACHE],
              nodes[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME],
              nodes[(nodeOffset(slot, idx)) + NODE_CACHE_ID],
              cx,
              cy,
              nodes[(nodeOffset(slot, idx)) + NODE_WIDTH],
              nodes[(nodeOffset(slot, idx)) + NODE_HEIGHT]);
          break;
        case TYPE_CACHE:
          {
            char anim_id = nodes[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME];
            int frame;
            // The frame that drawAnimation returns is stored back. A change sets 0x800 for
            // paintLayer.
            nodes[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME] =
                (char)
                    (frame =
                        drawAnimation(
                            g,
                            nodes[(nodeOffset(slot, idx)) + NODE_CACHE],
                            nodes[(nodeOffset(slot, idx)) + NODE_CACHE_ID],
                            nodes[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME],
                            (nodes[(nodeOffset(slot, idx)) + NODE_FLAGS] & 0x1000) != 0,
                            cx,
                            cy));
            if (anim_id != frame) {
              nodes[(nodeOffset(slot, idx)) + NODE_FLAGS] |= 0x800;
            }
          }
          break;
        case TYPE_ROUNDRECT:
          {
            // NODE_CACHE_ID holds the 12-bit fill colour and NODE_CACHE the outline colour. The
            // outline is drawn only when the two differ.
            int cf = spreadBits(nodes[(nodeOffset(slot, idx)) + NODE_CACHE_ID]);
            int ca = spreadBits(nodes[(nodeOffset(slot, idx)) + NODE_CACHE]);
            char radius = nodes[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME];
            g.setColor(cf);
            if (radius != 0)
              g.fillRoundRect(
                  cx,
                  cy,
                  nodes[(nodeOffset(slot, idx)) + NODE_WIDTH],
                  nodes[(nodeOffset(slot, idx)) + NODE_HEIGHT],
                  radius + 1,
                  radius + 1);
            else
              g.fillRect(
                  cx,
                  cy,
                  nodes[(nodeOffset(slot, idx)) + NODE_WIDTH],
                  nodes[(nodeOffset(slot, idx)) + NODE_HEIGHT]);
            if (ca != cf) {
              g.setColor(ca);
              // The outline uses width-1 and height-1 because the draw calls cover one pixel more
              // than the size they are given.
              if (radius != 0)
                g.drawRoundRect(
                    cx,
                    cy,
                    nodes[(nodeOffset(slot, idx)) + NODE_WIDTH] - 1,
                    nodes[(nodeOffset(slot, idx)) + NODE_HEIGHT] - 1,
                    radius,
                    radius);
              else
                g.drawRect(
                    cx,
                    cy,
                    nodes[(nodeOffset(slot, idx)) + NODE_WIDTH] - 1,
                    nodes[(nodeOffset(slot, idx)) + NODE_HEIGHT] - 1);
            }
          }
          break;
        default:
          break;
      }
    }

    final int childCount = nodes[(nodeOffset(slot, idx)) + NODE_CHILDREN];
    short at;
    // wrapping content: also paint the children shifted by the content height
    if (((nodes[(nodeOffset(slot, idx)) + NODE_FLAGS] & 0x40) != 0)
        && ((at = (short) nodes[(nodeOffset(slot, idx)) + NODE_SRC_Y]) < 0)) {
      // With GROUP_H 200 and HEIGHT 50, a scroll of -20 paints the children again at 180 and is
      // then set back. Both writes pass through setField, with its clamping and canEnter check.
      setField(
          (slot << 16) | idx, FIELD_SCROLL_Y, at + nodes[(nodeOffset(slot, idx)) + NODE_GROUP_H]);
      int ni = idx + 1;
      for (int c = 0; c < childCount; c++) {
        ni += paintNode(g, slot, ni);
      }
      setField((slot << 16) | idx, FIELD_SCROLL_Y, at);
    }
    int ni = idx + 1;
    for (int c = 0; c < childCount; c++) {
      ni += paintNode(g, slot, ni);
    }
    if (((nodes[(nodeOffset(slot, idx)) + NODE_FLAGS] & 0x40) != 0)
        && ((at = (short) nodes[(nodeOffset(slot, idx)) + NODE_SRC_Y])
            > nodes[(nodeOffset(slot, idx)) + NODE_GROUP_H]
                - nodes[(nodeOffset(slot, idx)) + NODE_HEIGHT])) {
      // In the same way, a scroll of 170, which is past 200 - 50, paints the children again at
      // -30.
      setField(
          (slot << 16) | idx, FIELD_SCROLL_Y, at - nodes[(nodeOffset(slot, idx)) + NODE_GROUP_H]);
      int ni2 = idx + 1;
      for (int c = 0; c < childCount; c++) {
        ni2 += paintNode(g, slot, ni2);
      }
      setField((slot << 16) | idx, FIELD_SCROLL_Y, at);
    }
    return ni - idx;
  }

  private static void paintLayers(final Graphics g) {
    if (g != null && topLayer != NIL_INDEX) {
      int bottom = topLayer;
      for (int s = topLayer; s >= 0; s--) {
        // Because s counts down, bottom ends as the topmost layer whose root has bit 0x80, or the
        // deepest layer if no root has it. Layers below bottom are not painted.
        if ((nodes[nodeOffset(s, nodes[LAYER_FIRST + layerBases[topLayer - s]]) + NODE_FLAGS]
                & 0x80)
            != 0) {
          bottom = s;
        }
      }
      boolean repaint = false;
      // Layers paint from bottom to top. Once one root has 0x100, every layer above it repaints
      // too, and slot 0 is always painted.
      for (int s = bottom; s > 0; s--) {
        if (repaint =
            repaint
                || (nodes[nodeOffset(s, nodes[LAYER_FIRST + layerBases[topLayer - s]])
                            + NODE_FLAGS]
                        & 0x100)
                    != 0) {
          paintLayer(g, s);
        }
      }
      paintLayer(g, 0);
    }
  }

  /**
   * Drops the event when the queue is full or missing. Only the low 16 bits are kept.
   */
  private static void enqueue(final int event) {
    if (eventQueue == null || queueCount == QUEUE_SIZE) {
      return;
    }

    int idx = queueHead + queueCount;
    if (idx >= QUEUE_SIZE) {
      idx -= QUEUE_SIZE;
    }

    eventQueue[idx] = (char) event;
    queueCount++;
  }

  /**
   * There is no empty check, so callers must test queueCount > 0 first.
   */
  private static int dequeue() {
    final int r = eventQueue[queueHead];
    queueCount--;
    queueHead++;
    if (queueHead == QUEUE_SIZE) {
      queueHead = 0;
    }
    return r;
  }

  private static void updateEvents(final int delta) {
    if (topLayer == NIL_INDEX) {
      return;
    }

    for (int i = 0; i <= topLayer; i++) {
      // start animations whose awaited animation has finished
      int ei = ((topLayer - i) * MAX_EVENTS) * EVENT_SIZE;
      for (int j = 0; j < MAX_EVENTS; j++) {
        final char waitId = eventTable[ei + EV_MARKER];
        int marker;
        // A waiting record starts once findLink no longer finds its awaited record, or finds this
        // very record. EV_FROM is then re-read so the record starts from the current value.
        if ((eventTable[ei + EV_ID] != NIL_INDEX)
            && (waitId != NIL_INDEX)
            && (((marker = findLink(i, eventTable[ei + EV_KIND], waitId)) == -1)
                || (marker == ei))) {
          eventTable[ei + EV_MARKER] = NIL_INDEX;
          eventTable[ei + EV_FROM] =
              (char) readField((i << 16) | eventTable[ei + EV_SLOT], eventTable[ei + EV_FIELD]);
        }
        ei += EVENT_SIZE;
      }

      int ei2 = ((topLayer - i) * MAX_EVENTS) * EVENT_SIZE;
      for (int j = 0; j < MAX_EVENTS; j++) {
        final char id;
        if ((id = eventTable[ei2 + EV_ID]) != NIL_INDEX
            && eventTable[ei2 + EV_MARKER] == NIL_INDEX) {
          // EV_FRAME is a char, so this sum wraps above 65535.
          final char frame = eventTable[ei2 + EV_FRAME] += delta;
          final char total = eventTable[ei2 + EV_TOTAL];

          if (frame >= total) {
            // On completion the record is removed with restore, which writes EV_TO exactly.
            removeEvent(i, eventTable[ei2 + EV_SLOT], id, true);
          } else {
            int baseVal = eventTable[ei2 + EV_FROM];
            int newVal = eventTable[ei2 + EV_TO];
            final char loc = eventTable[ei2 + EV_SLOT];
            final char fld = eventTable[ei2 + EV_FIELD];
            final char adj = eventTable[ei2 + EV_ADJUST];

            switch (fld) {
              case FIELD_SCROLL_X:
              case FIELD_SCROLL_Y:
                baseVal = (short) baseVal;
                newVal = (short) newVal;
                break;
              default:
                break;
            }

            // Alpha is frame/total in 16.16 fixed point. Frame 5 of total 20 gives 16384, and
            // easing kind 2 squares that to 4096.
            int alpha = (frame << 16) / total;
            int exp = 1;
            boolean flip = false;
            // odd easing kinds are the mirrored form of the even kind below them
            switch (adj) {
              case 3:
                flip = true;
                // fall through
              case 2:
                exp = 2;
                break;
              case 5:
                flip = true;
                // fall through
              case 4:
                exp = 3;
                break;
              case 7:
                flip = true;
                // fall through
              case 6:
                exp = 4;
                break;
              default:
                break;
            }
            // Flipping before and after the power turns t^n into 1-(1-t)^n. Kinds outside 2..7
            // stay linear.
            if (flip) {
              alpha = 65536 - alpha;
            }
            int base = alpha;
            for (int k = 1; k < exp; k++) {
              // The unsigned shift matters here. Alpha stays below 65536, but alpha*base can pass
              // 2^31 and turn negative, and >>> still gives the right 16-bit result: 65535*65535
              // gives 65534.
              alpha = (alpha * base) >>> 16;
            }
            if (flip) {
              alpha = 65536 - alpha;
            }
            // Moving from 10 to 50 at alpha 16384 gives 20.
            int val = baseVal + (((newVal - baseVal) * alpha) >> 16);

            setField((i << 16) | loc, fld, val);
          }
        }

        ei2 += EVENT_SIZE;
      }
    }

    final char first = nodes[LAYER_FIRST + layerBases[topLayer]];
    // Handlers may push or pop layers. This stops once the top layer is no longer the one it
    // started with.
    for (int n = nodes[LAYER_FIRST + layerBases[topLayer]];
        topLayer != NIL_INDEX
            && n
                < nodes[LAYER_FIRST + layerBases[topLayer]]
                    + nodes[LAYER_COUNT + layerBases[topLayer]]
            && nodes[LAYER_FIRST + layerBases[topLayer]] == first;
        n++) {
      if ((nodes[nodeOffset(0, n) + NODE_FLAGS] & 4) == 0) {
        searchNode(11, 0, n, 0, 0);
      }
    }

    // Queued events go to the focused node of the top layer. Anything still queued after a layer
    // change is discarded.
    while ((queueCount > 0)
        && (topLayer != NIL_INDEX)
        && nodes[LAYER_FIRST + layerBases[topLayer]] == first) {
      final int event = dequeue();
      searchNode(event, 0, nodes[LAYER_FOCUS + layerBases[topLayer]], 0, 0);
    }

    while (queueCount > 0) {
      dequeue();
    }

    // Bounds and caches are refreshed only while the same layer is still on top.
    if ((topLayer != NIL_INDEX) && nodes[LAYER_FIRST + layerBases[topLayer]] == first) {
      updateBounds();
      purgeTextures();
    }
  }

  // Recomputes the content extent of every container node in the top layer.
  private static void updateBounds() {
    final int listEnd =
        nodes[LAYER_FIRST + layerBases[topLayer]] + nodes[LAYER_COUNT + layerBases[topLayer]];

    for (int at = nodes[LAYER_FIRST + layerBases[topLayer]]; at < listEnd; at++) {
      nodes[(nodeOffset(0, at)) + NODE_GROUP_W] = 0;
      nodes[(nodeOffset(0, at)) + NODE_GROUP_H] = 0;
    }

    // A visible child widens its parent only when the parent has bit 8. Children at DX 0 width 50
    // and DX 60 width 30 give GROUP_W 90. Only slot 0 is measured.
    for (int at = nodes[LAYER_FIRST + layerBases[topLayer]]; at < listEnd; at++) {
      char tmp;
      if (((nodes[(nodeOffset(0, at)) + NODE_FLAGS] & FLAG_HIDDEN) == 0)
          && ((tmp = nodes[(nodeOffset(0, at)) + NODE_NEXT]) != NIL_INDEX)
          && ((nodes[(nodeOffset(0, tmp)) + NODE_FLAGS] & 8) != 0)) {
        int ax = nodes[(nodeOffset(0, at)) + NODE_DX] + nodes[(nodeOffset(0, at)) + NODE_WIDTH];
        int ay = nodes[(nodeOffset(0, at)) + NODE_DY] + nodes[(nodeOffset(0, at)) + NODE_HEIGHT];

        int rx = nodes[(nodeOffset(0, tmp)) + NODE_GROUP_W];
        int ry = nodes[(nodeOffset(0, tmp)) + NODE_GROUP_H];
        if (rx < ax) {
          rx = ax;
        }
        if (ry < ay) {
          ry = ay;
        }
        nodes[(nodeOffset(0, tmp)) + NODE_GROUP_W] = (char) rx;
        nodes[(nodeOffset(0, tmp)) + NODE_GROUP_H] = (char) ry;
      }
    }
  }

  /**
   * Field f is stored at NODE_FLAGS + f. Scroll fields come back signed and all others as
   * 0..65535.
   */
  private static int readField(final int low, final int field) {
    int val = nodes[NODE_FLAGS + field + nodeOffset((low >> 16) & 0xffff, low & 0xffff)];
    switch (field) {
      case FIELD_SCROLL_X:
      case FIELD_SCROLL_Y:
        val = (short) val;
        break;
      default:
        break;
    }
    return val;
  }

  /**
   * Adds field 1 (NODE_DX) over the node and each NODE_NEXT link until NIL_INDEX.
   */
  private static int totalWidth(int ref) {
    int result = 0;
    while ((ref & 0xffff) != NIL_INDEX) {
      result += readField(ref, 1);
      ref = ref & 0xffff0000 | nodes[(nodeOffset((ref >> 16) & 0xffff, ref & 0xffff)) + NODE_NEXT];
    }
    return result;
  }

  /**
   * Adds field 2 (NODE_DY) over the same chain.
   */
  private static int totalHeight(int ref) {
    int result = 0;
    while ((ref & 0xffff) != NIL_INDEX) {
      result += readField(ref, 2);
      ref = ref & 0xffff0000 | nodes[(nodeOffset((ref >> 16) & 0xffff, ref & 0xffff)) + NODE_NEXT];
    }
    return result;
  }

  /**
   * When canEnter(19, ...) returns true, the write is vetoed. Scroll values are clamped before
   * storing, and markChain runs only when the value really changes.
   */
  private static void setField(final int low, final int field, int value) {
    final int ci = low & 0xffff;
    final int si = (low >> 16) & 0xffff;
    if (canEnter(19, si, ci, field, value)) {
      return;
    }

    switch (field) {
      case FIELD_SCROLL_X:
        value = clampX(si, ci, value);
        break;

      case FIELD_SCROLL_Y:
        value = clampY(si, ci, value);
        break;

      default:
        break;
    }

    char old = nodes[NODE_FLAGS + field + nodeOffset(si, ci)];
    nodes[NODE_FLAGS + field + nodeOffset(si, ci)] = (char) value;
    if (old != value) {
      markChain(si, ci);
    }

    // Field 7 of a cache node is NODE_CACHE. The reference moves from the old cache to the new
    // one, releasing first.
    if ((ruleCode[ruleIndex[nodes[(nodeOffset(si, ci)) + NODE_KIND]]] == TYPE_CACHE)
        && (field == 7)
        && (old != value)) {
      releaseTexture(1, old);
      retainTexture(1, value);
    }

    // Writing field 7 or 8 resets the frame to 0 even when the value is unchanged.
    if ((ruleCode[ruleIndex[nodes[(nodeOffset(si, ci)) + NODE_KIND]]] == TYPE_CACHE)
        && ((field == 7) || (field == 8))) {
      nodes[(nodeOffset(si, ci)) + NODE_CACHE_FRAME] = 0;
    }
  }

  /**
   * The focus cell is updated before the old node gets event 10 and the new one gets event 7.
   */
  private static void switchSlot(final int low) {
    final int ci = low & 0xffff;
    final int si = (low >> 16) & 0xffff;
    if (ci == nodes[LAYER_FOCUS + layerBases[topLayer - si]]) {
      return;
    }

    char old;
    old = nodes[LAYER_FOCUS + layerBases[topLayer - si]];
    nodes[LAYER_FOCUS + layerBases[topLayer - si]] = (char) ci;
    searchNode(10, si, old, 0, 0);
    searchNode(7, si, ci, 0, 0);

    char ne;
    ne = nodes[(nodeOffset(si, ci)) + NODE_NEXT];

    // A parent with bit 8 and either 0x10 or 0x20 scrolls to centre the newly focused node.
    if (ne != NIL_INDEX
        && (nodes[(nodeOffset(si, ne)) + NODE_FLAGS] & 8) != 0
        && (nodes[(nodeOffset(si, ne)) + NODE_FLAGS] & 0x30) != 0) {
      propagateOffsets(si, ne, ci);
    }
  }

  /**
   * A value of true clears bit 4 and sends event 12, and false sets it and sends 13. updateEvents
   * sends event 11 every tick to nodes without bit 4.
   */
  private static void setHidden(final int low, final boolean value) {
    final int ci = low & 0xffff;
    final int si = (low >> 16) & 0xffff;
    if (value) {
      nodes[(nodeOffset(si, ci)) + NODE_FLAGS] &= ~4;
      searchNode(12, si, ci, 0, 0);
      return;
    }
    nodes[(nodeOffset(si, ci)) + NODE_FLAGS] |= 4;
    searchNode(13, si, ci, 0, 0);
  }

  // Scrolls the parent so that the given child is centred horizontally and/or vertically.
  private static void propagateOffsets(final int si, final int ne, final int ci) {
    if ((nodes[(nodeOffset(si, ne)) + NODE_FLAGS] & 0x10) != 0) {
      // A child at DX 100 with WIDTH 40, in a parent of WIDTH 120, asks for scroll 100 + 20 - 60 =
      // 60 before clampX.
      setField(
          (si << 16) | ne,
          FIELD_SCROLL_X,
          nodes[(nodeOffset(si, ci)) + NODE_DX]
              + (nodes[(nodeOffset(si, ci)) + NODE_WIDTH] >> 1)
              - (nodes[(nodeOffset(si, ne)) + NODE_WIDTH] >> 1));
    }
    if ((nodes[(nodeOffset(si, ne)) + NODE_FLAGS] & 0x20) != 0) {
      setField(
          (si << 16) | ne,
          FIELD_SCROLL_Y,
          nodes[(nodeOffset(si, ci)) + NODE_DY]
              + (nodes[(nodeOffset(si, ci)) + NODE_HEIGHT] >> 1)
              - (nodes[(nodeOffset(si, ne)) + NODE_HEIGHT] >> 1));
    }
  }

  /**
   * Ends every animation of node eid in slot low, jumping each one to its EV_TO value.
   */
  private static void cancelEvent(final int low, final int eid) {
    if (topLayer == NIL_INDEX) {
      return;
    }

    int ei = ((topLayer - low) * MAX_EVENTS) * EVENT_SIZE;
    for (int j = 0; j < MAX_EVENTS; j++) {
      if (eventTable[ei + EV_ID] != NIL_INDEX && eventTable[ei + EV_SLOT] == eid) {
        int baseVal = eventTable[ei + EV_TO];
        final char fld;

        switch (fld = eventTable[ei + EV_FIELD]) {
          case FIELD_SCROLL_X:
          case FIELD_SCROLL_Y:
            baseVal = (short) baseVal;
            break;
          default:
            break;
        }
        setField((low << 16) | eid, fld, baseVal);
        eventTable[ei + EV_ID] = NIL_INDEX;

        // Event 15 is sent only when findLink finds no record for this record's EV_KIND and
        // EV_MARKER.
        if (findLink(low, eventTable[ei + EV_KIND], eventTable[ei + EV_MARKER]) == -1) {
          searchNode(15, low, eid, 0, 0);
        }
      }

      ei += EVENT_SIZE;
    }
  }

  private static void removeEvent(
      final int low, final int eid, final int fid, final boolean restore) {
    if (topLayer == NIL_INDEX) {
      return;
    }

    // NIL_INDEX marks free records, so it never names an event.
    if (fid == NIL_INDEX) {
      return;
    }

    final int ei = findLink(low, eid, fid);
    if (ei != -1) {
      if (restore) {
        int baseVal = eventTable[ei + EV_TO];
        final char fld;

        switch (fld = eventTable[ei + EV_FIELD]) {
          case FIELD_SCROLL_X:
          case FIELD_SCROLL_Y:
            baseVal = (short) baseVal;
            break;
          default:
            break;
        }
        setField((low << 16) | eid, fld, baseVal);
      }
      eventTable[ei + EV_ID] = NIL_INDEX;

      if (findLink(low, eventTable[ei + EV_KIND], eventTable[ei + EV_MARKER]) == -1) {
        searchNode(15, low, eid, 0, 0);
      }
    }
  }

  /**
   * EV_FROM starts at the field's current value. A waitId other than NIL_INDEX holds the record
   * until updateEvents starts it.
   */
  private static void addEvent(
      final int low,
      final int eid,
      final int fid,
      final int field,
      final int waitNode,
      final int waitId,
      final int target,
      final int duration,
      final int easing) {
    int ei = ((topLayer - low) * MAX_EVENTS) * EVENT_SIZE;

    boolean found = false;
    // A matching record met before the first free one is left as it is, so a running animation is
    // not restarted.
    for (; eventTable[ei + EV_ID] != NIL_INDEX; ei += EVENT_SIZE) {
      if ((eventTable[ei + EV_ID] == fid) && (eventTable[ei + EV_SLOT] == eid)) {
        found = true;
        break;
      }
    }

    if (!found && ei < ((topLayer - low) * MAX_EVENTS) * EVENT_SIZE + MAX_EVENTS * EVENT_SIZE) {
      eventTable[ei + EV_ID] = (char) fid;
      eventTable[ei + EV_SLOT] = (char) eid;
      eventTable[ei + EV_MARKER] = (char) waitId;
      eventTable[ei + EV_KIND] = (char) waitNode;
      eventTable[ei + EV_FIELD] = (char) field;
      eventTable[ei + EV_FROM] = (char) readField((low << 16) | eid, field);
      eventTable[ei + EV_TO] = (char) target;
      eventTable[ei + EV_TOTAL] = (char) duration;
      eventTable[ei + EV_FRAME] = 0;
      eventTable[ei + EV_ADJUST] = (char) easing;
    }
  }

    // Each index owns 4 link records of 10 chars; returns the offset of the matching record.
    private static int findLink(int depth, int key, int type) {
        // Records for index topLayer - depth start at 40 chars per index. With topLayer 3 and
        // depth 1, the search begins at offset 80. It returns -1 when none of the 4 records
        // matches both type and key.
        int offset = (topLayer - depth) * MAX_EVENTS * EVENT_SIZE;
        for (int n = 0; n < MAX_EVENTS; n++) {
            if (eventTable[offset + EV_ID] == type && eventTable[offset + EV_SLOT] == key) {
                return offset;
            }
            offset += EVENT_SIZE;
        }
        return -1;
    }

    // Marks a node and follows its parent links while the nodes are flagged as linked.
    private static void markChain(int slot, int node) {
        // Every node is marked at least once. The link bit 0x400 is read from the node just
        // marked, and 65535 in field 1 ends the chain.
        boolean linked;
        do {
            nodes[NODE_FLAGS + nodeOffset(slot, node)] |= 0x100;
            linked = (nodes[NODE_FLAGS + nodeOffset(slot, node)] & 0x400) != 0;
        } while ((node = nodes[NODE_NEXT + nodeOffset(slot, node)]) != NIL_INDEX && linked);
    }

    private static void refreshMarks() {
        // Depth runs from 0 to topLayer inclusive. Callers must first rule out topLayer == 65535,
        // which means no index is set.
        for (int n = 0; n <= topLayer; n++) {
            markChain(n, nodes[LAYER_FIRST + layerBases[topLayer - n]]);
        }
    }

    private static void loadDataFile(int id) {
        loadData(readDataBytes(id));
        loadedScript = id;
    }

    private static void pollKeys() {
        if (hasKeyInput()) {
            enqueue(6);
        }
        if (isKeyPressed(1024)) {
            enqueue(0);
        }
        if (isKeyPressed(4096)) {
            enqueue(1);
        }
        if (isKeyPressed(2048)) {
            enqueue(2);
        }
        if (isKeyPressed(8192)) {
            enqueue(3);
        }
        if (isKeyPressed(4)) {
            enqueue(0);
        }
        if (isKeyPressed(256)) {
            enqueue(1);
        }
        if (isKeyPressed(16)) {
            enqueue(2);
        }
        if (isKeyPressed(64)) {
            enqueue(3);
        }
        if (isKeyPressed(32)) {
            enqueue(4);
        }
        if (isKeyPressed(262144)) {
            enqueue(4);
        }
        if (isKeyPressed(131072)) {
            enqueue(4);
        }
        if (isKeyPressed(65536)) {
            enqueue(5);
        }
    }

    private static void initTextureSlots() {
        textureIds = new int[32];
        textureRefs = new int[32];
        textureSprites = new Sprite[32];
        for (int n = 0; n < 32; n++) {
            textureIds[n] = -1;
            textureRefs[n] = 0;
            textureSprites[n] = null;
        }
    }

    /**
     * Only kind 1 is counted. A new id takes the first slot whose id is -1. Its sprite is not
     * loaded here but on its first drawAnimation.
     */
    private static void retainTexture(int kind, int id) {
        if (kind == 1) {
            int slot;
            for (slot = 0; slot < 32 && textureIds[slot] != id; slot++) {}
            if (slot == 32) {
                int free;
                for (free = 0; free < 32 && textureIds[free] != -1; free++) {}
                textureIds[free] = id;
                textureRefs[free] = 1;
                return;
            }
            textureRefs[slot]++;
        }
    }

    /**
     * The count may reach 0 while the slot and its cached sprite stay in place. Retaining the id
     * again before purgeTextures reuses the sprite.
     */
    private static void releaseTexture(int kind, int id) {
        if (kind == 1) {
            int slot;
            for (slot = 0; slot < 32 && textureIds[slot] != id; slot++) {}
            textureRefs[slot]--;
        }
    }

    private static void purgeTextures() {
        for (int n = 0; n < 32; n++) {
            if (textureIds[n] != -1 && textureRefs[n] == 0) {
                textureIds[n] = -1;
                textureRefs[n] = 0;
                textureSprites[n] = null;
            }
        }
    }

    // Draws one frame of an animation and returns the next frame index.
    private static int drawAnimation(Graphics graphics, int id, int anim, int frame, boolean loop, int x, int y) {
        // The id must already be retained, because only the slot table is searched.
        int slot;
        for (slot = 0; slot < 32 && textureIds[slot] != id; slot++) {}
        Sprite sprite;
        if ((sprite = textureSprites[slot]) == null) {
            (sprite = new Sprite()).load(readDataBytes(textureIds[slot]), 0);
            sprite.buildFrame(0, 0, -1, -1);
            sprite.rawData = null;
            textureSprites[slot] = sprite;
        }
        sprite.drawFrame(graphics, anim, frame, x, y, 0, 0, 0);
        frame++;
        // At the end of the animation, frame either wraps to 0 or stays on the last frame. With 5
        // frames and frame 4 passed in, the result is 0 when looping and 4 otherwise.
        if (frame >= sprite.getFrameCount(anim)) {
            if (loop) {
                frame = 0;
            } else {
                frame--;
            }
        }
        return frame;
    }

    // Flags: bits 12-13 horizontal alignment, bits 14-15 vertical alignment, low bits font index.
    private static void drawTextBox(Graphics graphics, int textId, int flags, int color, int x, int y, int width, int height) {
        if ((short) textId == -1) {
            return;
        }
        int horizontal;
        // These values are the Graphics anchors LEFT (4), RIGHT (8) and HCENTER (1), and x is
        // moved to the edge or middle to match. Setting both bits (0x3000) falls back to centring.
        // The vertical switch below uses BOTTOM (0x20), TOP (0x10) and VCENTER (2) the same way.
        switch (flags & 0x3000) {
            case 4096:
                horizontal = Graphics.LEFT;
                break;
            case 8192:
                horizontal = Graphics.RIGHT;
                x += width;
                break;
            default:
                horizontal = Graphics.HCENTER;
                x += width >> 1;
                break;
        }
        int anchor;
        switch (flags & 0xc000) {
            case 16384:
                anchor = horizontal | Graphics.BOTTOM;
                y += height;
                break;
            case 32768:
                anchor = horizontal | Graphics.TOP;
                break;
            default:
                anchor = horizontal | Graphics.VCENTER;
                y += height >> 1;
                break;
        }
        // Only bits 12-15 are cleared, so every other bit counts toward the font index into
        // sprites.
        int font = flags & ~0xf000;
        sprites[font].palette = color;
        // Layout must run before the draw so the text is wrapped to width.
        sprites[font].layoutText(getSectionBytes((short) textId), width, true);
        sprites[font].drawText(graphics, getSectionBytes((short) textId), x, y, anchor);
    }

    private static boolean isInsideBoard(int col, int row) {
        // In mode 4 the last column is excluded, along with 3 rows: the top 3 when boardSide is 0,
        // the bottom 3 when it is 1. With 10 rows and boardSide 1, rows 0-6 are inside.
        if (col >= 0 && col < mapCols - (actionType == 4 ? 1 : 0) && row >= (actionType == 4 && boardSide == 0 ? 3 : 0)
                && row < mapRows - (actionType == 4 && boardSide == 1 ? 3 : 0)) {
            return true;
        }
        return false;
    }

    public GameCanvas() {
        bufferImage = Image.createImage(176, 220);
        bufferGraphics = bufferImage.getGraphics();
        this.setFullScreenMode(true);
        instance = this;
        stateStack = new int[16];
        stateArgs = new int[16];
        byteBuffer = new byte[256];
        stateTop = -1;
        bufferPos = 0;
        topLayer = NIL_INDEX;
        cellCount = 0;
        baseX = -1;
        stageTitleId = -1;
        stageTextId = -1;
        loadDataInfo();
        pushState(0);
    }

    public final synchronized void showNotify() {
        framePresses = 0;
        pendingPresses = 0;
        if (topLayer != NIL_INDEX) {
            refreshMarks();
        }
        running = false;
        notifyState(stateTop, 7);
        // Playback resumes only for tracks 134-136 when sound is enabled.
        if (resumableTrack(pausedTrack) != -1) {
            SoundManager.play(pausedTrack);
        }
    }

    public final void hideNotify() {
        pendingPresses = 0;
        // The track is saved before notifyState sends event 6, which stops the sound.
        pausedTrack = SoundManager.currentIndex;
        running = true;
        notifyState(stateTop, 6);
    }

    public final void run() {
        // Frames are painted no faster than every 250 / 3 = 83 ms, about 12 per second.
        // lastFrameTime is also reset in paint. Clearing gameThread ends the loop, which then
        // stops audio and destroys the MIDlet.
        versionFlag = getMusicStatus(0);
        lastFrameTime = System.currentTimeMillis();
        while (gameThread != null) {
            Thread.yield();
            if (running || System.currentTimeMillis() - lastFrameTime < 250L / 3L) {
                continue;
            }
            repaint();
            serviceRepaints();
        }
        stopAudio(fullVersionUrl);
        midlet.destroyApp(true);
    }

    static int resumableTrack(int i) {
        if (!SoundManager.enabled) {
            return -1;
        }
        if (i == 135 || i == 136 || i == 134) {
            return i;
        }
        return -1;
    }

    public final void paint(Graphics gameGraphics) {
        if (running) {
            return;
        }
        // Update runs with screenGraphics null so it cannot draw, and draw then renders into the
        // back buffer. Anchor 20 is TOP | LEFT.
        lastFrameTime = System.currentTimeMillis();
        framePresses = pendingPresses;
        pendingPresses = 0;
        pendingReleases = 0;
        screenGraphics = null;
        notifyState(stateTop, 2);
        screenGraphics = bufferGraphics;
        notifyState(stateTop, 3);
        if (!showingLoadBar && bannersDirty) {
            drawBanners();
        }
        gameGraphics.setClip(0, 0, 176, 220);
        gameGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        framesDrawn++;
    }

    private static void drawBanners() {
        // Banners sit in the bottom 10 rows. Anchor 36 (BOTTOM | LEFT) places leftBanner at the
        // left, and 40 (BOTTOM | RIGHT) places rightBanner at the right.
        screenGraphics.setClip(0, 210, 176, 10);
        if (leftBanner != null) {
            sprites[0].palette = bannerPalette;
            sprites[0].drawText(screenGraphics, leftBanner, 1, 220, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightBanner != null) {
            sprites[0].palette = bannerPalette;
            sprites[0].drawText(screenGraphics, rightBanner, 175, 220, Graphics.BOTTOM | Graphics.RIGHT);
        }
        bannersDirty = false;
    }

    private static void setBanners(byte[] right, byte[] left) {
        if (leftBanner != left || rightBanner != right) {
            bannersDirty = true;
        }
        leftBanner = left;
        rightBanner = right;
    }

    private static void setBannerIds(int rightId, int leftId) {
        rightBannerId = rightId;
        leftBannerId = leftId;
        // Ids are compared as shorts, so both -1 and 0xFFFF mean no banner.
        byte[] right = (short) rightBannerId != -1 ? getSectionBytes((short) rightBannerId) : null;
        byte[] left = (short) leftBannerId != -1 ? getSectionBytes((short) leftBannerId) : null;
        setBanners(right, left);
    }

    private static int readUnsigned(byte[] data, int i) {
        return data[i] & 0xff;
    }

    /**
     * Big-endian. writeInt below uses the same order and returns the offset just past the four
     * bytes.
     */
    private static int readInt(byte[] data, int i) {
        return ((data[i] & 0xff) << 24)
                + ((data[i + 1] & 0xff) << 16)
                + ((data[i + 2] & 0xff) << 8)
                + (data[i + 3] & 0xff);
    }

    private static int writeInt(byte[] b, int i, int i2) {
        b[i] = (byte) ((i2 >> 24) & 0xff);
        b[i + 1] = (byte) ((i2 >> 16) & 0xff);
        b[i + 2] = (byte) ((i2 >> 8) & 0xff);
        b[i + 3] = (byte) (i2 & 0xff);
        return i + 4;
    }

    /**
     * A failed read stops filling without an error, leaving the entries read so far.
     */
    private static void readShorts(short[] s, int i, DataInputStream dataInputStream, int length) {
        try {
            for (int j = 0; j < length; j++) {
                s[i + j] = dataInputStream.readShort();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The length prefix is multiplied by i. A failed prefix read or a bad size returns null, but a
     * short body still returns the array with only part of it filled.
     */
    private static short[] readShortArray(DataInputStream datainputstream, int i) {
        try {
            short[] as = new short[datainputstream.readInt() * i];
            readShorts(as, 0, datainputstream, as.length);
            return as;
        } catch (Exception exception) {
            return null;
        }
    }

    private static short[] readShortArray(DataInputStream datainputstream) {
        return readShortArray(datainputstream, 1);
    }

    /**
     * The state stack lives in stateStack with stateTop as its top, and bit 31 marks a state that
     * has received its start event. stateArgs is indexed by slot + 1, so with 16 entries at
     * most 15 states can be nested. The bufferPos saved here starts the frame of the state pushed
     * next, which reads its arguments there (stateArgs[stateTop]); popping that state rewinds
     * bufferPos to it, giving back what was written while this state was on top.
     */
    private static void pushState(int i) {
        if (stateTop >= 0 && (stateStack[stateTop] & 0x80000000) != 0) // state started flag
        {
            stateStack[stateTop] &= 0x7fffffff;
            notifyState(stateTop, 4);
        }
        stateStack[++stateTop] = i;
        stateArgs[stateTop + 1] = bufferPos;
        notifyState(stateTop, 0);
    }

    /**
     * Order matters: a started state gets stop (4) before pop (1). The slot is then cleared to -1
     * and bufferPos rewinds to the start of the popped state's arguments, its value at the push of
     * the state below.
     */
    private static void popState() {
        if ((stateStack[stateTop] & 0x80000000) != 0) // state started flag
        {
            stateStack[stateTop] &= 0x7fffffff;
            notifyState(stateTop, 4);
        }
        notifyState(stateTop, 1);
        stateStack[stateTop--] = -1;
        bufferPos = stateArgs[stateTop + 1];
    }

    private static void replaceState(int i, boolean flag) {
        if (stateTop >= 0) {
            popState();
        }
        if (flag) {
            while (stateTop >= 0) {
                popState();
            }
        }
        pushState(i);
    }

    // Events: 0 push, 1 pop, 2 update, 3 draw, 4 stop, 5 start, 6 hide, 7 show.
    public static void notifyState(int slot, int event) {
        switch (event) {
            case 2: // update
                if ((stateStack[stateTop] & 0x80000000) == 0) // state not yet started
                {
                    stateStack[stateTop] |= 0x80000000;
                    stateFrames = 0;
                    notifyState(slot, 5);
                }
                if (inMenuState()) {
                    boolean wasLocked = cursorLocked;
                    cursorLocked = handleSelect();
                    // Entering the locked cursor sets every dirty bit (65535) for one full redraw.
                    // The state handler is then skipped for as long as the lock holds.
                    if (cursorLocked) {
                        if (!wasLocked) {
                            repaintMap = true;
                            dirtyMask = 65535;
                            dirtyFlags = 65535;
                        }
                        return;
                    } else {
                        if (currentMessage != -1) {
                            // 393248 is 32 | 131072 | 262144, the three masks that pollKeys maps
                            // to enqueue(4).
                            if (messageTable[currentMessage][3] == 8 && hasKeyInput() || isKeyPressed(393248)) {
                                messageClosing = true;
                            }
                            return;
                        } else {
                            if (wasLocked) {
                                dirtyMask = 65535;
                                dirtyFlags = 65535;
                            }
                            if (replaying && (stateStack[stateTop] & 0x7fffffff) != 7 && turnSnapshot == null) {
                                if (isKeyPressed(393248)) {
                                    skipReplay = true;
                                    dialogId = -1;
                                }
                            }
                        }
                    }
                } else {
                    cursorLocked = false;
                }
                break;

            case 3: // draw
                if (inMenuState() && cursorLocked && checkReleaseAction()) {
                    if (bannersDirty) {
                        clipFullScreen();
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 209, 176, 11);
                    }
                    return;
                }
                break;

            case 6: // hide notify
                SoundManager.releaseAll();
                break;

            case 7: // show notify
                loadScreenDirty = true;
                if (inMenuState()) {
                    pauseFlag = true;
                    if (topLayer == NIL_INDEX) {
                        if (rightBannerId != 4364 && leftBannerId != 4364) {
                            return;
                        }
                        openMenu();
                    } else {
                        switch (nodes[LAYER_FIRST + layerBases[topLayer]]) {
                            case 1:
                                switchSlot(4);
                                break;
                            case 25:
                                switchSlot(30);
                                break;
                            case 37:
                                switchSlot(42);
                                break;
                        }
                    }
                    repaintMap = true;
                    dirtyMask = 65535;
                    dirtyFlags = 65535;
                    refreshMarks();
                } else if (topLayer != NIL_INDEX) {
                    refreshMarks();
                    if (nodes[LAYER_FIRST + layerBases[topLayer]] == 255) {
                        switchSlot(260);
                    }
                    if (nodes[LAYER_FIRST + layerBases[topLayer]] == 261) {
                        switchSlot(266);
                    }
                    if (nodes[LAYER_FIRST + layerBases[topLayer]] == 19) {
                        switchSlot(24);
                    }
                    if (nodes[LAYER_FIRST + layerBases[topLayer]] == 25) {
                        switchSlot(30);
                    }
                }
                bannersDirty = true;
                break;
        }

        // A draw that arrives before the state has started only clears the banner strip (rows
        // 209-219) and never reaches the handler.
        if (event == 3 && (stateStack[stateTop] & 0x80000000) == 0) // state not yet started
        {
            if (bannersDirty) {
                clipFullScreen();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 209, 176, 11);
            }
        } else {
            dispatchState(stateStack[stateTop] & 0x7fffffff, slot, event);
            switch (event) {
                case 2: // update
                    // stateFrames counts update frames since the state started. If the handler
                    // replaced the state, the new top is started in this same frame with the count
                    // back at 0.
                    stateFrames++;
                    if ((stateStack[stateTop] & 0x80000000) == 0) // state not yet started
                    {
                        stateStack[stateTop] |= 0x80000000;
                        stateFrames = 0;
                        notifyState(slot, 5);
                    }
                    break;
                case 3: // draw
                    if (inMenuState() && bannersDirty) {
                        clipFullScreen();
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 209, 176, 11);
                    }
                    break;
            }
        }
    }

    private static void dispatchState(int state, int slot, int event) {
        switch (state) {
            case 0:
                processState(event);
                break;
            case 1:
                handleLoadEvent(event);
                break;
            case 4:
                handleEvent(event);
                break;
            case 5:
                handleAttackEvent(event);
                break;
            case 6:
                runWaitPhase(event);
                break;
            case 7:
                runPhase(event);
                break;
            case 9:
                runAttackPhase(event);
                break;
            case 10:
                handleCommand(event);
                break;
            case 11:
                handleTurnEvent(event);
                break;
            case 12:
                handleUnitEvent(event);
                break;
            default:
                break;
        }
        // Only the states listed here get the timer box drawn over their own output. It is skipped
        // while screenGraphics is null, as it is during the update pass in paint.
        if (state != 4 && state != 5 && state != 7 && state != 6 && state != 9 && state != 10 && state != 11 && state != 12) {
            return;
        }
        if (screenGraphics == null) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (sprites == null || sprites[2] == null) {
            return;
        }
        sprites[2].palette = 1;
        if (resourceData == null) {
            byte abyte0[] = getSectionBytes(0xa7e);
            resourceData = new byte[abyte0.length + 3];
            System.arraycopy(abyte0, 0, resourceData, 0, abyte0.length);
            resourceData[resourceData.length - 3] = 32;
        }
        // Seconds, rounded, as two digits
        int time = (timeLimit + 500) / 1000;
        resourceData[resourceData.length - 2] = (byte) (48 + time / 10);
        resourceData[resourceData.length - 1] = (byte) (48 + time % 10);
        screenGraphics.setClip(48, 27, 80, 15);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(48, 27, 80, 15);
        screenGraphics.setColor(0xc0c0c0);
        // drawRect covers width + 1 pixels, so 79x14 outlines exactly the 80x15 area filled above.
        // The text is centred at 88 = 48 + 80 / 2.
        screenGraphics.drawRect(48, 27, 79, 14);
        sprites[2].drawText(screenGraphics, resourceData, 88, 32, 17);
    }

    private static int nextRandom(int i) {
        // Two separate generators, so draws from one never shift the other's sequence. The upper
        // 16 bits are taken unsigned, so results are non-negative. i must be above 0.
        randomSeed = 1664525 * randomSeed + 1013904223;
        return (randomSeed >>> 16) % i;
    }

    private static int randomRange(int min, int max) {
        // Both ends are included: (2, 5) becomes nextRandom(4) + 2, giving 2 to 5.
        return nextRandom(1 + max - min) + min;
    }

    private static int nextRandomStatic(int i) {
        secondSeed = 1664525 * secondSeed + 1013904223;
        return (secondSeed >>> 16) % i;
    }

    private static int randomRangeStatic(int min, int max) {
        return nextRandomStatic(1 + max - min) + min;
    }

    private static byte[] formatMessage(byte[] text) {
        int count = 0;
        int usedHandler = 0;
        for (int i = 0; i < text.length; i++) {
            byte b;
            // A '%' followed by another '%' emits a single '%'. Other escapes are wrapped in the
            // bytes 1,1 ... 1,0, and unknown letters emit only those wrappers. The input is
            // returned unchanged when it has no '%'; otherwise the result is an exact-length copy
            // of textBuffer.
            if ((b = text[i]) == 37) {
                b = text[++i];
                usedHandler = 1;
                if (b != 37) {
                    textBuffer[count++] = 1;
                    textBuffer[count++] = 1;
                    switch (b) {
                        case 108: // 'l' — units afloat on playerSide
                            // One byte per value, so only values 0 to 9 give a digit.
                            textBuffer[count++] = (byte) (48 + unitsAfloat[playerSide]);
                            break;

                        case 111: // 'o' — units afloat on opponentSide
                            textBuffer[count++] = (byte) (48 + unitsAfloat[opponentSide]);
                            break;

                        case 115: // 's' — the last sunk unit's name (unitStats)
                            if (lastSunkUnit != null) {
                                byte name[] = getSectionBytes(unitStats[lastSunkUnit[1] * 12 + 0]);
                                for (int j = 0; j < name.length; j++) {
                                    textBuffer[count++] = name[j];
                                }
                            }
                            break;

                        // A tile is written as the row letter, '-', then the 1-based column. Y 2
                        // with X 9 gives "C-10". Columns are correct for X from 0 to 18.
                        case 116: // 't' — last cursor tile of the current side
                            textBuffer[count++] = (byte) (65 + lastCursorY[currentSide]);
                            textBuffer[count++] = 45;
                            if (lastCursorX[currentSide] >= 9) {
                                textBuffer[count++] = 49;
                            }
                            textBuffer[count++] = (byte) (48 + (lastCursorX[currentSide] + 1) % 10);
                            break;

                        case 99: // 'c' — cursor tile
                            textBuffer[count++] = (byte) (65 + cursorRow);
                            textBuffer[count++] = 45;
                            if (cursorCol >= 9) {
                                textBuffer[count++] = 49;
                            }
                            textBuffer[count++] = (byte) (48 + (cursorCol + 1) % 10);
                            break;
                    }
                    textBuffer[count++] = 1;
                    textBuffer[count++] = 0;
                    continue;
                }
            }
            textBuffer[count++] = b;
        }

        if (usedHandler != 0) {
            byte result[] = new byte[count];
            System.arraycopy(textBuffer, 0, result, 0, result.length);
            return result;
        } else {
            return text;
        }
    }

    private static void clearTable() {
        for (int i = 0; i < shotGrids.length; i++) {
            for (int j = 0; j < shotGrids[i].length; j++) {
                shotGrids[i][j] = -1;
            }
        }
    }

    private static void initEntity(int bank, int unit) {
        byte[] record;
        (record = unitRecords[bank][unit])[0] = (byte) unit;
        record[1] = unitTypes[bank][unit];
        record[2] = 0;
        record[3] = 0;
        record[4] = 0;
        record[6] = (byte) unitStats[record[1] * 12 + 4];
        // A field 5 of -5 keeps the new record hidden from findEntityAt, which skips values below
        // -3. unitStats holds 12 shorts per type, and entry 3 gives the number of cells reset
        // below.
        record[5] = -5;
        record[7] = 0;
        record[8] = 0;
        record[9] = 0;
        record[10] = 0;
        short count = unitStats[record[1] * 12 + 3];
        for (int j = 0; j < count; j++) {
            attackMarks[bank][record[0]][j] = 0;
            cellHealth[bank][record[0]][j] = 100;
        }
        if (record[1] == 16 || record[1] == 8 || record[1] == 10 || record[1] == 9 || record[1] == 17 || record[1] == 18 || record[1] == 12 || record[1] == 11) {
            record[8] = (byte) (record[8] | 1);
        }
    }

    private static boolean isMonsterType(byte[] record) {
        switch (record[1]) {
            case 19:
            case 20:
            case 21:
            case 22:
                return true;
        }
        return false;
    }

    private static void endGame() {
        cellCount = 1;
        // When lastDigit is 0 the run loop ends and the app is destroyed. Otherwise the whole
        // stack is replaced by state 0.
        if (versionFlag == 0) {
            gameThread = null;
        } else {
            replaceState(0, true);
        }
    }

    private static boolean inMenuState() {
        int state = stateStack[stateTop] & 0x7fffffff;
        // The started bit is stripped first, so states 4-13 count whether or not they have
        // started.
        if (4 <= state && state <= 13) {
            return true;
        }
        return false;
    }

    private static boolean isStageValid() {
        if (currentStage >= 0 && currentStage < 19) {
            return true;
        }
        return false;
    }

    private static void enterPause() {
        // showingLoadBar stops paint from redrawing the banners.
        showingLoadBar = true;
        replaceState(1, true);
        releaseResources();
    }

    private static void updateDialogAndCamera() {
        updateState();
        moveCameraToCursor();
    }

    /**
     * The unit covers entry 3 of its type's stats in cells from (record[2], record[3]) in
     * direction record[4]. Placed at (2,5) in direction 0 with length 3, it covers x 2-4. Querying
     * (4,5) returns 2, and a cell not covered returns -1.
     */
    private static int findEntity(byte[] record, int x, int y) {
        int cellX = record[2];
        int cellY = record[3];
        byte stepX = dirX[record[4]];
        byte stepY = dirY[record[4]];
        int length = unitStats[record[1] * 12 + 3];
        for (int cell = 0; cell < length; cell++) {
            if (x == cellX && y == cellY) {
                return cell;
            }
            cellX += stepX;
            cellY += stepY;
        }

        return -1;
    }

    private static byte[] findEntityAt(int side, int tx, int ty) {
        byte units[][] = unitRecords[side];
        byte count = unitCounts[side];
        for (int j = 0; j < count; j++) {
            byte unit[];
            if ((unit = units[j])[5] < -3) {
                continue;
            }
            if (findEntity(unit, tx, ty) != -1) {
                return unit;
            }
        }

        return null;
    }

    private static void sendEndTurn() {
        if (activeTip >= 0) {
            if (currentMessage == -1) {
                queueAndFlush(43, 137);
                return;
            }
            // With a message already showing, message 43 is written into the head slot and loaded
            // at once in place of the current one. The queue count and head stay unchanged.
            messageQueueIds[messageQueueHead] = 43;
            messageQueueSounds[messageQueueHead] = 137;
            showMessage(messageQueueIds[messageQueueHead], messageQueueSounds[messageQueueHead]);
            setSoftKeys(2);
        }
    }

    private static boolean advanceTip() {
        // Moves the tip from state 1 to 2, so its second message is queued only once.
        if (tipState == 1) {
            queueAndFlush(tipTable[activeTip][1], 122);
            tipState = 2;
            return true;
        }
        return false;
    }

    private static void armTip(int tipIndex) {
        // Arms a tip only from state 0, and only on the player's turn unless flag 2 is set. The
        // tip is recorded in bit tipIndex of configValues[15], so tipIndex must stay below 32.
        if (activeTip == tipIndex && tipState == 0 && ((flags & 2) != 0 || currentSide == playerSide)) {
            tipState = 1;
            configValues[15] |= 1 << tipIndex;
        }
    }

    private static int countMarkedCells(int side, int depth) {
        int count = 0;
        // Scans only the newest depth entries, so depth must not exceed the log length.
        for (int index = shotLogLength[side] - 1; index >= shotLogLength[side] - depth; index--) {
            if ((shotLog[side][index] & 2) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int countOwnedCells(int side, int depth) {
        int count = 0;
        for (int index = shotLogLength[side] - 1; index >= shotLogLength[side] - depth; index--) {
            if ((shotLog[currentSide][index] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int countCellsOfType(int side, int type) {
        int count = 0;
        for (int index = shotLogLength[side] - 1; index >= 0; index--) {
            // Bits 3-7 hold type + 1, so a zero field gives -1 and matches no type. For example,
            // 0x1A has field 3, meaning type 2, with bit 1 set.
            if (((shotLog[side][index] & 0xf8) >> 3) - 1 == type) {
                count++;
            }
        }
        return count;
    }

    private static int countMarkedCellsOfType(int side, int type) {
        int count = 0;
        for (int index = shotLogLength[side] - 1; index >= 0; index--) {
            if (((shotLog[side][index] & 0xf8) >> 3) - 1 == type && (shotLog[side][index] & 2) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int countTrailingMarkedA(int side) {
        int count = 0;
        // Needs at least one entry. Counts trailing entries with bit 2, walking back until an
        // entry with bit 0 set, which ends the run and is not counted.
        if ((shotLog[side][shotLogLength[side] - 1] & 4) != 0) {
            count = 1;
            for (int index = shotLogLength[side] - 2; index >= 0 && (shotLog[side][index] & 1) == 0; index--) {
                if ((shotLog[side][index] & 4) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countTrailingMarkedB(int side) {
        int count = 0;
        // Same walk as countTrailingMarkedA, but for bit 1.
        if ((shotLog[side][shotLogLength[side] - 1] & 2) != 0) {
            count = 1;
            for (int index = shotLogLength[side] - 2; index >= 0 && (shotLog[side][index] & 1) == 0; index--) {
                if ((shotLog[side][index] & 2) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int computeTeamRatio(int side, int scale) {
        int total = 0;
        int alive = 0;
        for (int group = 0; group < unitCounts[side]; group++) {
            byte[] unit = unitRecords[side][group];
            // Unit type records are 12 shorts long. Field 3 is the member count, and field 6 equal
            // to 1 marks a counted type.
            if (unitStats[unit[1] * 12 + 6] == 1) {
                short size = unitStats[unit[1] * 12 + 3];
                total += size;
                byte[] health = cellHealth[side][unit[0]];
                for (int member = 0; member < size; member++) {
                    if (health[member] > 0) {
                        alive++;
                    }
                }
            }
        }
        // Divides by the total member count of counted units; with none, total is 0 and the
        // division throws ArithmeticException. Two groups of 5 with 7 members alive and scale 100
        // give 70.
        return alive * scale / total;
    }

    private static int getAttackTerrainBonus(int side) {
        int last = shotLogLength[currentSide] - 1;
        boolean marked = false;
        if (last != -1) {
            marked = (shotLog[currentSide][last] & 2) != 0;
        }
        // Bit 1 of the newest entry decides the result. The current side gets 3 when it is set and
        // 4 otherwise; the other side gets 0 when set and 4 otherwise.
        if (side == currentSide) {
            if (marked) {
                return 3;
            }
            return 4;
        }
        if (marked) {
            return 0;
        }
        return 4;
    }

    private static int countActiveUnits(int side) {
        int count = 0;
        for (int group = 0; group < unitCounts[side]; group++) {
            if (unitStats[unitRecords[side][group][1] * 12 + 6] == 1) {
                count++;
            }
        }
        return count;
    }

    private static void showDialog(int scriptId) {
        dialogId = scriptId;
        dialogTicks = 0;
        loadDialogLine();
    }

    private static void showTutorialDialog() {
        // Step 8 and steps above 11 show no screen. Step 0 picks script 62 instead of 61 when
        // configValues[5] is 2.
        switch (tutorialStep) {
            case 0:
                if (configValues[5] == 2) {
                    showDialog(62);
                    return;
                }
                showDialog(61);
                return;
            case 1:
                showDialog(63);
                return;
            case 2:
                showDialog(64);
                return;
            case 3:
                showDialog(65);
                return;
            case 4:
                showDialog(66);
                return;
            case 5:
                showDialog(67);
                return;
            case 6:
                showDialog(68);
                return;
            case 7:
                showDialog(69);
                return;
            case 9:
                showDialog(70);
                return;
            case 10:
                showDialog(71);
                return;
            case 11:
                showDialog(72);
                break;
            default:
                break;
        }
    }

    private static void advanceTutorial() {
        // The step is advanced before choosing, so the following screen is shown.
        tutorialStep++;
        showTutorialDialog();
    }

    private static void loadDialogLine() {
        int time = dialogTicks;
        if (tutorialStep == 65535) {}
        // Each script line lasts 36 ticks and takes two shorts (speaker, text section). dialogTicks
        // 80 gives line 2, at index 4.
        int step = time / 36 << 1;
        short speaker = dialogScripts[dialogId][step];
        // Speaker 0 normally maps to the player's side and any other value to the opponent. With
        // flag 8 set on the opponent's turn, speaker 1 maps to the player instead.
        int side = (flags & 8) != 0 && currentSide == opponentSide ? speaker == 1 ? playerSide : opponentSide : speaker == 0 ? playerSide : opponentSide;
        byte[] portrait = formatMessage(getSectionBytes(dialogScripts[dialogId][step + 1]));
        dialogLines[side] = portrait;
        sprites[0].layoutText(portrait, 134, true);
        // Sets bits 1 and 2 of the side's byte in both flag words: side 0 gives 0x6, side 1 gives
        // 0x600.
        dirtyFlags |= dirtyMask |= 6 << (side << 3);
    }

    // Appends to the 20-entry message ring buffer.
    private static void queueMessage(int messageId, int sound) {
        // Ids above 30 are always queued. Ids 30 and below are queued only when configValues[4] is
        // 1.
        if (messageId > 30 || configValues[4] == 1) {
            // The tail moves before the write. clearMessageQueue leaves it at -1, so the first
            // entry lands in slot 0, where head starts.
            messageQueueTail = (messageQueueTail + 1) % 20;
            messageQueueIds[messageQueueTail] = messageId;
            messageQueueSounds[messageQueueTail] = sound;
            messageQueueCount++;
        }
    }

    private static void queueAndFlush(int messageId, int sound) {
        queueMessage(messageId, sound);
        flushQueue();
    }

    private static void flushQueue() {
        // A message starts only when none is showing; the rest wait in the ring.
        if (currentMessage == -1 && messageQueueCount > 0) {
            sendNextMessage();
        }
    }

    private static void sendNextMessage() {
        showMessage(messageQueueIds[messageQueueHead], messageQueueSounds[messageQueueHead]);
        messageQueueCount--;
        messageQueueHead = (messageQueueHead + 1) % 20;
        setSoftKeys(2);
    }

    private static void clearMessageQueue() {
        for (int index = 0; index < 20; index++) {
            messageQueueSounds[index] = -1;
            messageQueueIds[index] = -1;
        }
        messageQueueHead = 0;
        messageQueueTail = -1;
        messageQueueCount = 0;
    }

    private static void showMessage(int messageId, int sound) {
        int previousMessageId = currentMessage;
        int previousTimer = messageTimer;
        currentMessage = messageId;
        messageTimer = 6;
        newMessage = true;
        messageDuration = 96;
        messageBoxHeight = 124;
        // Entry layout: title, body and footer section ids (-1 for none), then a type code.
        short[] entry = messageTable[currentMessage];
        messageTitle = entry[0] != -1 ? formatMessage(getSectionBytes(entry[0])) : null;
        messageBody = entry[1] != -1 ? formatMessage(getSectionBytes(entry[1])) : null;
        messageFooter = entry[2] != -1 ? formatMessage(getSectionBytes(entry[2])) : null;
        if (entry[3] == 4) {
            // Type 4 uses the active tip's text unformatted, so activeTip must be valid
            // whenever such a message loads.
            messageFooter = getSectionBytes(tipTable[activeTip][0]);
        } else if (entry[3] == 8) {
            messageBoxHeight = 219;
            messageDuration = 43200;
        } else if (entry[3] == 5) {
            messageDuration = 32;
        } else if (entry[3] == 2) {
            newMessage = true;
        }
        if (messageFooter != null) {
            sprites[0].layoutText(messageFooter, 172, true);
        }
        // The sound plays only when no message was showing or the replaced one still had a
        // positive timer, and never for sound -1.
        if ((previousMessageId == -1 || previousTimer > 0) && sound != -1) {
            SoundManager.play(sound);
        }
        // Centres the box on y = 105. Height 124 gives top 42, and height 219 gives top -5.
        messageBoxTop = 105 - (messageBoxHeight >> 1) - 1;
        messageClosing = false;
    }

    private static void setSoftKeys(int state) {
        if (skipReplay && state != 4 && turnSnapshot == null) {
            state = 4;
            bannersDirty = true;
        }
        // Checked after the skipped-replay override, so an open message always wins and the state
        // becomes 2.
        if (currentMessage != -1) {
            state = 2;
            bannersDirty = true;
        }
        softKeyState = state;
        switch (state) {
            case 1:
                setBannerIds(4364, 4354);
                return;
            case 2:
                setBannerIds(4364, 4387);
                return;
            case 3:
                setBannerIds(4364, 4385);
                return;
            case 4:
                setBannerIds(4364, 4387);
                return;
            case 5:
                setBannerIds(4364, -1);
                return;
            default:
                // Keeps the current banners until the message is about to close.
                if (currentMessage != -1 && messageTimer < messageDuration - 1) {
                    return;
                }
                // The top bit of a command state is masked off before its kind is compared.
                if (blockingFlag == 0 && ((stateStack[stateTop] & 0x7fffffff) == 5 || (stateStack[stateTop] & 0x7fffffff) == 4)) {
                    if (boardSide == currentSide && (stateStack[stateTop] & 0x7fffffff) == 5) {
                        setBannerIds(4364, 4381);
                        return;
                    }
                    setBannerIds(4364, 4385);
                    return;
                }
                setBannerIds(4364, -1);
                return;
        }
    }

    private static Sprite loadSprite(int resourceId) {
        return loadSpriteWithFlag(resourceId, true);
    }

    private static Sprite loadSpriteWithFlag(int resourceId, boolean prepare) {
        return loadSpriteFromStream(resourceId, 0, prepare);
    }

    private static Sprite createSpriteFromBytes(byte[] data, int mode, boolean prepare) {
        Sprite sprite = new Sprite();
        sprite.load(data, 0);
        if (prepare) {
            // The raw buffer is released once the anchor is set.
            sprite.buildFrame(mode, 0, -1, -1);
            sprite.rawData = null;
        }
        sprite.palette = mode;
        return sprite;
    }

    private static Sprite loadSpriteFromStream(int resourceId, int mode, boolean prepare) {
        Sprite sprite = new Sprite();
        try {
            InputStream stream = openEntryStream(resourceId);
            // The length comes from entryLength. Any exception yields null instead of a sprite.
            sprite.load(stream, 0, entryLength);
            stream.close();
            System.gc();
            if (prepare) {
                sprite.buildFrame(mode, 0, -1, -1);
                sprite.rawData = null;
            }
            sprite.palette = mode;
        } catch (Exception ex) {
            sprite = null;
        }
        System.gc();
        return sprite;
    }

    private static void clipToBottomPanel() {
        screenGraphics.setClip(0, barHeight, 176, mapAreaHeight);
    }

    private static void clipToTopArea() {
        screenGraphics.setClip(0, 0, 176, barHeight);
    }

    private static void clipToStatusBar() {
        int top = barHeight + mapAreaHeight;
        // The status bar is the 21-pixel strip directly below the map area.
        screenGraphics.setClip(0, top, 176, 21);
    }

    private static void clipFullScreen() {
        screenGraphics.setClip(0, 0, 176, 220);
    }

    private static void setDrawOffset(int column, int row) {
        // This is an isometric projection. Each column step moves 16 right and 8 up, and each row
        // step moves 16 right and 8 down. Column 2, row 1 gives (48, -8).
        drawX = 16 * column + 16 * row;
        drawY = -8 * column + 8 * row;
    }

    private static void setDrawOffsetFromTable(int layer, int column, int row) {
        setDrawOffset(column, row);
        drawX += boardOrigins[(layer << 1) + 0];
        // boardOrigins stores an (x, y) pair per side.
        drawY += boardOrigins[(layer << 1) + 1];
    }

    private static void setCenteredDrawPos(int x, int y) {
        // 88 is half of the 176-pixel screen width. Vertically the point is centred in the map
        // area, so the camera position lands mid-view.
        drawX = x - (cameraX + shakeX + 3) + 88;
        drawY = y - (cameraY + shakeY + 3) + barHeight + (mapAreaHeight >> 1);
    }

    private static void computeTileDrawPos(int layer, int x, int y) {
        // This is the inverse of setDrawOffset after the layer offset is removed: drawX ends up as
        // the column and drawY as the row. Column 2, row 1 is pixel (48, -8): (3 - (-1)) / 2 = 2
        // and -1 + 2 = 1. Division truncates toward zero, so pixels between tile origins are
        // rounded toward zero.
        drawX = ((x - boardOrigins[(layer << 1) + 0]) / 16 - (y - boardOrigins[(layer << 1) + 1]) / 8) / 2;
        drawY = (y - boardOrigins[(layer << 1) + 1]) / 8 + drawX;
    }

    private static void drawSpriteAtTile(Sprite sprite, int frame, int layer, int column, int row) {
        setDrawOffsetFromTable(layer, column, row);
        drawSpriteAtPixel(sprite, frame, drawX, drawY);
    }

    private static void drawSpriteAtPixel(Sprite sprite, int frame, int x, int y) {
        setCenteredDrawPos(x, y);
        drawSpriteRaw(sprite, frame, drawX, drawY);
    }

    private static void drawSpriteRaw(Sprite sprite, int frame, int x, int y) {
        sprite.drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
    }

    private static void drawSpriteRawWithFrame(Sprite sprite, int animation, int frame, int x, int y) {
        sprite.drawFrame(screenGraphics, animation, frame, x, y, 0, 0, 0);
    }

    private static void drawSpriteAtTileOffset(Sprite sprite, int animation, int frame, int layer, int column, int row) {
        setDrawOffsetFromTable(layer, column, row);
        setCenteredDrawPos(drawX, drawY);
        sprite.drawFrame(screenGraphics, animation, frame, drawX, drawY, 0, 0, 0);
    }

    private static void drawSpriteAtPos(Sprite sprite, int animation, int frame, int x, int y) {
        setCenteredDrawPos(x, y);
        sprite.drawFrame(screenGraphics, animation, frame, drawX, drawY, 0, 0, 0);
    }

    private static void setDirectionOffset(int direction) {
        // With the dirX/dirY tables, direction 0 gives (16, -8), 1 gives (-16, -8), 2 gives (-16, 8)
        // and 3 gives (16, 8).
        setDrawOffset(dirX[direction], dirY[direction]);
    }

    private static void paintMapLayer() {
        paintPhase = 0;
        if (!cursorLocked) {
            updateTurnTimer();
        }
        clipToBottomPanel();
        // Map drawing uses coordinates relative to barHeight + 4. The translation is undone at
        // the end and must stay balanced.
        screenGraphics.translate(0, barHeight + 4);
        updateScrollAndClip();
        // In each pass index 1 is drawn before 0, so 0 is painted over it.
        renderLayerOne(1);
        renderLayerOne(0);
        drawTileOverlays(false, 1);
        drawTileOverlays(false, 0);
        drawGridLines();
        drawCursorBounds();
        // Layer two is skipped while a move animation runs; paintFrame draws that side after the
        // animation step.
        if ((stateStack[stateTop] & 0x7fffffff) != 4 || cursorIndex == -1 || dragging) {
            renderLayerTwo(1);
            renderLayerTwo(0);
        }
        drawStatusIcons();
        drawTileOverlays(true, 1);
        drawTileOverlays(true, 0);
        renderLayerThree(1);
        renderLayerThree(0);
        if (!cursorLocked) {
            updateEffects();
        }
        drawEffects();
        drawAttackHighlight();
        screenGraphics.translate(0, -(barHeight + 4));
    }

    private static void paintFrame() {
        // While a message is animating (timer below duration - 6), the map is repainted only on
        // request.
        boolean fullRepaint = !(currentMessage != -1 && messageTimer < messageDuration - 6);
        if (fullRepaint || repaintMap) {
            paintMapLayer();
            repaintMap = false;
        }
        if ((stateStack[stateTop] & 0x7fffffff) == 4 && cursorIndex != -1 && !dragging) {
            byte[] unit = unitRecords[currentSide][cursorIndex];
            if (unitSprites[currentSide][unit[1]] != null) {
                screenGraphics.translate(0, barHeight + 4);
                animateUnit(currentSide, unit);
                renderLayerTwo(currentSide);
                drawUnitMoves(currentSide, unit);
                screenGraphics.translate(0, -(barHeight + 4));
            }
        }
        if (skipReplay && turnSnapshot == null) {
            clipFullScreen();
            if (fullRepaint) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, barHeight + 4);
                screenGraphics.fillRect(0, barHeight + mapAreaHeight, 176, 21);
                // (framesDrawn & 4) < 2 holds when bit 2 is clear, so the text blinks four frames
                // on and four off.
                if (!cursorLocked && (framesDrawn & 4) < 2) {
                    sprites[0].palette = 2;
                    sprites[0].drawString(screenGraphics, getSectionBytes(12032), 174, 19, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            updateScreen();
            // Marks everything dirty so the next normal frame redraws it all.
            dirtyMask = 65535;
            dirtyFlags = 65535;
            return;
        }
        updateAnimation();
    }

    private static void updateScrollAndClip() {
        // Subtracting half the 176x220 screen (88, 110) gives the top-left corner. Tiles are 32
        // pixels wide and 16 high.
        int tileX = (cameraX + shakeX + 3 - 88) / 32;
        int tileY = (cameraY + shakeY + 3 - 110) / 16;
        if (cameraMoved) {
            refreshTileWindow(tileX, tileY);
            cameraMoved = false;
        }
        drawScrollingBackground();
    }

    private static void resetScrollTarget() {
        // This places the origin a whole window up and left of any non-negative position. The next
        // refresh then treats every visible column and row as newly exposed, and cameraMoved makes
        // updateScrollAndClip run that refresh.
        tileOriginX = -backWidth / 32;
        tileOriginY = -backHeight / 16;
        cameraMoved = true;
    }

    // Redraws only the tile strips that scrolled into view since the last origin.
    private static void refreshTileWindow(int newX, int newY) {
        int columns = backWidth / 32;
        int rows = backHeight / 16;
        int startX = newX;
        int endX = newX;
        int startY = newY;
        int endY = newY;
        if (tileOriginX < newX) {
            // Moving right exposes columns [old + columns, new + columns), cut to one window width
            // and to the map width. With 5 columns, moving the origin from 2 to 4 exposes columns
            // 7 and 8.
            startX = tileOriginX + columns;
            endX = newX + columns;
            if (startX < endX - columns) {
                startX = endX - columns;
            }
            if (endX > bankWidths[0]) {
                endX = bankWidths[0];
            }
        } else if (newX < tileOriginX) {
            // Moving left exposes [new, old), cut to one window width and clamped at 0.
            endX = tileOriginX;
            startX = newX;
            if (endX > startX + columns) {
                endX = startX + columns;
            }
            if (startX < 0) {
                startX = 0;
            }
        }
        if (tileOriginY < newY) {
            startY = tileOriginY + rows;
            endY = newY + rows;
            if (startY < endY - rows) {
                startY = endY - rows;
            }
            if (endY > bankHeights[0]) {
                endY = bankHeights[0];
            }
        } else if (newY < tileOriginY) {
            endY = tileOriginY;
            startY = newY;
            if (endY > startY + rows) {
                endY = startY + rows;
            }
            if (startY < 0) {
                startY = 0;
            }
        }
        // Each of the 3 layers is redrawn in three passes: exposed columns above the exposed rows,
        // then the exposed rows across the full new width, then exposed columns below them. The
        // row spans do not overlap, so no corner cell is drawn twice.
        for (int layer = 0; layer < 3; layer++) {
            if (startX < endX) {
                int limitY = startY;
                if (startY > bankHeights[0]) {
                    limitY = bankHeights[0];
                }
                int fromY = newY;
                if (newY < 0) {
                    fromY = 0;
                }
                for (int row = fromY; row < limitY; row++) {
                    markTileRange(startX, endX, row, 1 << layer);
                }
            }
            if (startY < endY) {
                int limitX;
                if ((limitX = newX + columns) > bankWidths[0]) {
                    limitX = bankWidths[0];
                }
                for (int row = startY; row < endY; row++) {
                    markTileRange(newX, limitX, row, 1 << layer);
                }
            }
            if (startX < endX) {
                int limitY;
                if ((limitY = newY + rows) > bankHeights[0]) {
                    limitY = bankHeights[0];
                }
                int fromY = endY;
                if (endY < 0) {
                    fromY = 0;
                }
                for (int row = fromY; row < limitY; row++) {
                    markTileRange(startX, endX, row, 1 << layer);
                }
            }
        }
        // Stored last so the next call measures movement from this window.
        tileOriginX = newX;
        tileOriginY = newY;
    }

    private static void markTileRange(int fromX, int toX, int row, int layerMask) {
        for (int x = fromX; x < toX; x++) {
            drawMapCell(x, row, layerMask);
        }
    }

    // Cells just outside the map return a coordinate label (kind 5) with its index in bits 4-7.
    private static int getTileValue(byte[] tiles, int x, int y) {
        if (x >= 0 && x < mapCols) {
            if (y >= 0 && y < mapRows) {
                return tiles[y * mapCols + x];
            }
            // Above the map (y == -1) and below it (y == mapRows) the label is a 1-based column
            // number (0x100). Left and right of the map it is a row letter. 0x200 marks the top
            // and left edges, which paintCell draws 20 pixels right instead of 10. Cells outside
            // both ranges get -1.
            if (y == -1) {
                return x << 4 | 5 | 0x100 | 0x200;
            }
            if (y == mapRows) {
                return x << 4 | 5 | 0x100;
            }
        } else if (y >= 0 && y < mapRows) {
            if (x == -1) {
                return y << 4 | 5 | 0x200;
            }
            if (x == mapCols) {
                return y << 4 | 5;
            }
        }
        return -1;
    }

    private static void paintCell(Graphics graphics, int side, int col, int row, int cell, int screenX, int screenY) {
        int kind = cell & 7;
        int value = (cell & 0xf0) >> 4;
        if (kind == 5) {
            int labelX = screenX + ((cell & 0x200) != 0 ? 20 : 10);
            int labelY = screenY - 2;
            sprites[0].palette = 0;
            boolean numeric = (cell & 0x100) != 0;
            int length = 0;
            // Values 9 to 15 need two digits. The value field holds only 4 bits, so the longest
            // label is "16".
            if (numeric && value > 8) {
                textBuffer[0] = 49;
                length++;
                value -= 10;
            }
            // Numeric labels count from '1' (49) and letter labels from 'A' (65). A numeric value
            // of 9 first writes '1' and then 9 - 10 + 49 = '0', giving "10".
            textBuffer[length++] = (byte) (value + (numeric ? 49 : 65));
            // The range limits drawString to the bytes just written. Resetting it to -1,-1
            // afterwards keeps this static range from applying to other drawString calls.
            Sprite.setRange(0, length);
            sprites[0].drawString(graphics, textBuffer, labelX, labelY, Graphics.TOP | Graphics.HCENTER);
            Sprite.setRange(-1, -1);
            return;
        }
        if (kind == 4) {
            // Variant 1 is used when it is not the player's turn and flag 8 is clear.
            int variant = currentSide != playerSide && (flags & 8) == 0 ? 1 : 0;
            activeView.drawFrame(graphics, variant, value, screenX, screenY, 0, 0, 0);
            return;
        }
        switch (kind) {
            case 0:
                // themeTable holds 31 ints per theme, and colour pairs start 3 apart (7, 10,
                // 13, ...), so themeVariant must stay in 0 to 2.
                drawGradientBar(graphics, screenX, screenY - 8, 32, 16, themeTable[theme * 31 + 13 + themeVariant], themeTable[theme * 31 + 16 + themeVariant], 5);
                return;
            case 1:
                {
                    byte[] unit;
                    if ((unit = findEntityAt(side, col, row)) != null) {
                        // A unit whose field 5 is -1 or -3 uses the second colour pair. A cell of
                        // kind 1 with no unit draws nothing.
                        if (unit[5] != -1 && unit[5] != -3) {
                            drawGradientBar(graphics, screenX, screenY - 8, 32, 16, themeTable[theme * 31 + 7 + themeVariant], themeTable[theme * 31 + 10 + themeVariant], 5);
                            return;
                        }
                        drawGradientBar(graphics, screenX, screenY - 8, 32, 16, themeTable[theme * 31 + 19 + themeVariant], themeTable[theme * 31 + 22 + themeVariant], 5);
                        return;
                    }
                    break;
                }
            case 3:
                drawGradientBar(graphics, screenX, screenY - 8, 32, 16, themeTable[theme * 31 + 25 + themeVariant], themeTable[theme * 31 + 28 + themeVariant], 5);
                sprites[1].palette = 0;
                sprites[1].drawString(graphics, "B", screenX + 16, screenY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }
    }

    // Per-step change of one colour channel in 8.8 fixed point.
    private static int redChannelStep(int fromColor, int toColor, int steps) {
        // Red going from 0 to 255 over 5 steps gives (255 << 8) / 5 = 13056, which is 51.0 per
        // step. steps must be nonzero, and falling channels give negative steps.
        return (((toColor >> 16 & 0xff) << 8) - ((fromColor >> 16 & 0xff) << 8)) / steps;
    }

    private static int greenChannelStep(int fromColor, int toColor, int steps) {
        return (((toColor >> 8 & 0xff) << 8) - ((fromColor >> 8 & 0xff) << 8)) / steps;
    }

    private static int blueChannelStep(int fromColor, int toColor, int steps) {
        return (((toColor & 0xff) << 8) - ((fromColor & 0xff) << 8)) / steps;
    }

    /** Draws a colour gradient from baseR to baseG across a width x height box.
     *  Bit 1 of baseB draws horizontal lines, bit 4 narrows the lines to a diamond,
     *  bit 8 draws only every other line. */
    private static void drawGradientBar(Graphics gfx, int x, int y, int width, int height, int baseR, int baseG, int baseB) {
        // A colour of -1 means nothing is drawn.
        if (baseR == -1 || baseG == -1) return;
        int span;
        int breadth;
        int start;
        if ((baseB & 1) != 0) {
            span = height;
            breadth = width;
            start = (baseB & 4) != 0 ? 1 : 0;
        } else {
            span = width;
            breadth = height;
            start = (baseB & 4) != 0 ? 2 : 0;
        }
        if (span <= 0) return;
        // Each channel of baseR is moved into 8.8 fixed point so fractional per-line steps add up
        // without drifting.
        int red = (baseR >> 16 & 0xff) << 8;
        int green = (baseR >> 8 & 0xff) << 8;
        int blue = (baseR & 0xff) << 8;
        int dr16 = redChannelStep(baseR, baseG, span);
        int dg16 = greenChannelStep(baseR, baseG, span);
        int db16 = blueChannelStep(baseR, baseG, span);
        // Bit 8 halves the line count by skipping every other line.
        int step = (baseB & 8) != 0 ? 2 : 1;
        for (int pos = start; pos < span; pos += step) {
            // The shift binds looser than the additions, so each channel is (start + step * pos)
            // >> 8 in 8.8 fixed point. For example, a start of 0x40 (0x4000) with a step of 0x80
            // gives 0x42 at pos 4.
            gfx.setColor(red + dr16 * pos >> 8, green + dg16 * pos >> 8, blue + db16 * pos >> 8);
            if ((baseB & 4) != 0) {
                int lo = breadth >> 1;
                int hi = breadth >> 1;
                if ((baseB & 1) != 0) {
                    // In diamond mode the line ends move out from the middle by 2 pixels per row
                    // (horizontal lines) or half a pixel per column (vertical lines).
                    lo = lo + (pos << 1);
                    hi = hi - (pos << 1);
                } else {
                    lo = lo + (pos >> 1);
                    hi = hi - (pos >> 1);
                }
                // Ends that run past the box wrap around, so the lines widen and then narrow
                // again. For a 32x16 box, rows 1, 8 and 15 span 14..18, 0..32 and 14..18.
                if (lo > breadth) lo -= breadth;
                if (hi < 0) hi += breadth;
                // XOR swap keeps lo <= hi for drawLine. It relies on lo and hi being separate
                // variables.
                if (lo > hi) {
                    lo ^= hi;
                    hi ^= lo;
                    lo ^= hi;
                }
                if ((baseB & 1) != 0) {
                    gfx.drawLine(x + lo + 1, y + pos, x + hi - 2, y + pos);
                } else {
                    gfx.drawLine(x + pos - 1, y + lo + 1, x + pos - 1, y + hi - 1);
                }
            } else if ((baseB & 1) != 0) {
                gfx.drawLine(x, y + pos, x + width, y + pos);
            } else {
                gfx.drawLine(x + pos, y, x + pos, y + height);
            }
        }
    }

  /** Draws one map cell into the background buffer: bit 1 = tiles, bit 2 = units, bit 4 = grid. */
  private static void drawMapCell(int col, int row, int layers) {
      if (col < 0 || row < 0 || col >= bankWidths[0] || row >= bankHeights[0]) {
          return;
      }
      int pixelX = col * 32;
      int pixelY = row * 16;
      // Cells wrap into the background buffer modulo its size, so the buffer never needs to be the
      // size of the whole map.
      int cellX = pixelX % backWidth;
      int cellY = pixelY % backHeight;
      byte tile;
      if ((tile = levelData[0][row][col]) != -1) {
          Graphics gfx;
          (gfx = backGraphics).setClip(cellX - 1, cellY - 1, 34, 18);
          if ((layers & 1) != 0) {
              // The low 6 bits are the tile index. The top 2 bits are passed to drawTile as a
              // value 0-3.
              currentLevel.drawTile(gfx, tile & 0x3f, cellX, cellY, (tile & 0xc0) >> 6);
              byte overlay;
              // Layer 1 may be absent or smaller than layer 0, so it is bounds-checked separately.
              if (levelData[1] != null && col < bankWidths[1] && row < bankHeights[1] && (overlay = levelData[1][row][col]) != -1) {
                  currentLevel.drawTile(gfx, overlay & 0x3f, cellX, cellY, (overlay & 0xc0) >> 6);
              }
          }
          if ((layers & 2) != 0) {
              // Units are drawn in animData order, so overlapping units stack correctly.
              for (int side = 0; side < 2; side++) {
                  for (int n = 0; n < animLengths[side]; n++) {
                      byte[] unit;
                      byte state = (unit = animData[side][n])[5];
                      byte type = unit[1];
                      boolean visible = state == -1 || state == -3
                              || type == 3 && state != -4 && ((flags & 0x40) != 0 || side == playerSide || (flags & 8) != 0)
                              || type == 9 || type == 17;
                      if (visible) {
                          byte unitX = unit[2];
                          byte unitY = unit[3];
                          byte dir = unit[4];
                          setDrawOffsetFromTable(side, unitX, unitY);
                          int offX = drawX - pixelX;
                          int offY = drawY - pixelY + unit[6];
                          if ((type == 3 || type == 17) && state != -1 && state != -3 || type == 9) {
                              if ((flags & 8) == 0 || (currentSide == side || replaying) && (currentSide != side || !replaying || turnSnapshot != null)
                                      || (stateStack[stateTop] & 0x7fffffff) == 4 || (unit[8] & 1) != 0) {
                                  unitSprites[side][type].drawFrame(gfx, 1, dir, cellX + offX, cellY + offY, 0, 0, 0);
                              }
                          } else {
                              // A -1 entry in the unit's 12-entry stats row means that unit type
                              // is not drawn in frame 0.
                              if (unitStats[unit[1] * 12 + 10 + (side == playerSide ? playerArmy : opponentArmy)] != -1) {
                                  unitSprites[side][type].drawFrame(gfx, 0, dir, cellX + offX, cellY + offY, 0, 0, 0);
                              }
                          }
                      }
                  }
              }
          }
          if ((layers & 4) != 0) {
              drawSelectionArrows(gfx, pixelX, pixelY, true);
          }
      }
  }

  /** True when a map position lies within the scrolling viewport. */
  private static boolean isOnScreen(int x, int y) {
    // The viewport is centred on cameraX + shakeX + 3 and cameraY + shakeY + 3. The asymmetric
    // margins keep cells whose corner lies just off screen.
    return x <= cameraX + shakeX + 3 + 88 + 32
        && y <= cameraY + shakeY + 3 + 83 - 16
        && x >= cameraX + shakeX + 3 - 88 - 16
        && y >= cameraY + shakeY + 3 - 83;
  }

  /** Converts a grid position and redraws the map cells it covers. */
  private static void drawCellsNear(int side, int gridX, int gridY, int layers) {
      setDrawOffsetFromTable(side, gridX, gridY);
      // Half a cell height is subtracted so the position lands on the 32x16 cell grid used by
      // drawMapCell.
      drawY -= 8;
      if (drawX % 32 == 0 && drawY % 16 == 0) {
          if (isOnScreen(drawX, drawY)) {
              drawMapCell(drawX / 32, drawY / 16, layers);
              return;
          }
      } else {
          // When the position is not cell-aligned it straddles up to four cells, and each visible
          // one is redrawn.
          int px = drawX;
          int py = drawY;
          int col = px / 32;
          int row = py / 16;
          if (isOnScreen(px, py)) {
              drawMapCell(col, row, layers);
          }
          if (isOnScreen(px + 32, py)) {
              drawMapCell(col + 1, row, layers);
          }
          if (isOnScreen(px, py + 16)) {
              drawMapCell(col, row + 1, layers);
          }
          if (isOnScreen(px + 32, py + 16)) {
              drawMapCell(col + 1, row + 1, layers);
          }
      }
  }

  /** Walks a unit's footprint along dirX/dirY of its direction and redraws the covered cells. */
  private static void drawPathCells(int side, byte[] data, int flag) {
      int xp = data[2];
      int yp = data[3];
      byte dir = data[4];
      byte dx = dirX[dir];
      byte dy = dirY[dir];
      for (int i = 0; i < unitStats[data[1] * 12 + 3]; i++) {
          // Each footprint step covers two cells side by side, (x, y) and (x - 1, y + 1). For
          // length 2 facing 0 from (5,5), the cells are (5,5), (4,6), (6,5) and (5,6).
          for (int j = 0; j < 2; j++) {
              drawCellsNear(side, xp - j, yp + j, flag);
          }
          xp += dx;
          yp += dy;
      }
  }

  /** Draws the grid outline under each cell of a unit's footprint on screen. */
  private static void drawPathHighlight(int side, byte[] data) {
      int xp = data[2];
      int yp = data[3];
      byte dir = data[4];
      byte dx = dirX[dir];
      byte dy = dirY[dir];
      for (int i = 0; i < unitStats[data[1] * 12 + 3]; i++) {
          for (int j = 0; j < 2; j++) {
              setDrawOffsetFromTable(side, xp - j, yp + j);
              drawSelectionArrows(screenGraphics, drawX, drawY - 8, false);
          }
          xp += dx;
          yp += dy;
      }
  }

  /** Draws the diamond grid outline of a cell, and when {@code withNeighbours}
   *  also the marked cells next to it. */
  private static void drawSelectionArrows(Graphics gfx, int px, int py, boolean withNeighbours) {
      int x;
      int y;
      // Screen drawing uses viewport coordinates, while drawing into the background buffer uses
      // wrapped buffer coordinates.
      if (gfx == screenGraphics) {
          setCenteredDrawPos(px, py);
          x = drawX;
          y = drawY;
      } else {
          x = px % backWidth;
          y = py % backHeight;
      }
      int layer = -1;
      for (int i = 0; i < 2; i++) {
          computeTileDrawPos(i, px, py + 8);
          // The first layer whose tile position falls inside the map, including a one-cell border,
          // is used. Border cells get only the edge lines that face into the map.
          if (drawX >= -1 && drawX < mapCols + 1 && drawY >= -1 && drawY < mapRows + 1) {
              layer = i;
              break;
          }
      }
      if (layer == -1) {
          return;
      }
      y += 7;
      gfx.setColor(gridColor);
      if (drawX >= 0 && drawX < mapCols) {
          if (drawY >= 0 && drawY < mapRows) {
              gfx.drawLine(x, y, x + 16, y + 8);
              gfx.drawLine(x, y, x + 16, y - 8);
              gfx.drawLine(x + 16, y + 8, x + 32, y);
              gfx.drawLine(x + 16, y - 8, x + 32, y);
          } else if (drawY == -1) {
              gfx.drawLine(x + 16 - 2, y + 8 + 1, x + 32, y);
          } else if (drawY == mapRows) {
              gfx.drawLine(x, y, x + 16, y - 8);
          }
      } else if (drawY >= 0 && drawY < mapRows) {
          if (drawX == -1) {
              gfx.drawLine(x + 16, y - 8, x + 32, y);
          } else if (drawX == mapCols) {
              gfx.drawLine(x, y, x + 16, y + 8);
          }
      }
      byte[] tiles;
      int tile;
      // Tiles are read from the other layer's data. Tiles with bit 8 set are never painted.
      if ((tile = getTileValue(tiles = shotGrids[1 - layer], drawX, drawY)) != -1 && (tile & 8) == 0) {
          paintCell(gfx, layer, drawX, drawY, tile, x, y);
      }
      if (withNeighbours) {
          int up;
          if ((up = getTileValue(tiles, drawX, drawY - 1)) != -1 && (up & 8) == 0) {
              paintCell(gfx, layer, drawX, drawY - 1, up, x - 16, y - 8);
          }
          int down;
          if ((down = getTileValue(tiles, drawX, drawY + 1)) != -1 && (down & 8) == 0) {
              paintCell(gfx, layer, drawX, drawY + 1, down, x + 16, y + 8);
          }
          int left;
          if ((left = getTileValue(tiles, drawX - 1, drawY)) != -1 && (left & 8) == 0) {
              paintCell(gfx, layer, drawX - 1, drawY, left, x - 16, y + 8);
          }
          int right;
          if ((right = getTileValue(tiles, drawX + 1, drawY)) != -1 && (right & 8) == 0) {
              paintCell(gfx, layer, drawX + 1, drawY, right, x + 16, y - 8);
          }
      }
  }

  /** Tiles the background image over the screen at the current scroll position. */
  private static void drawScrollingBackground() {
    int x = -(cameraX + shakeX + 3 - 88) % backWidth;
    int y = (-(cameraY + shakeY + 3 - (mapAreaHeight >> 1)) + barHeight) % backHeight;
    // 20 is TOP | LEFT. The three extra copies cover the gaps left where the wrapped tile stops
    // short of the screen edge.
    screenGraphics.drawImage(backImage, x, y, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawImage(backImage, x + backWidth, y, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawImage(backImage, x, y + backHeight, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawImage(backImage, x + backWidth, y + backHeight, Graphics.TOP | Graphics.LEFT);
  }

  /** Empties both sides' unit lists. */
  private static void clearAllLists() {
      for (int i = 0; i < 2; ++i) {
          clearList(i);
          clearVisible(i);
      }
  }

  /** Empty one side's list. */
  private static void clearList(int side) {
    for (int i = 0; i < effectData[side].length; ++i) {
      effectData[side][i] = null;
    }
    effectLengths[side] = 0;
  }

  /** Appends a unit and records which overlapping units it must be drawn after. */
  private static void addToList(int side, byte[] entry) {
    int index = effectLengths[side];
    effectData[side][index] = entry;
    // Dependency bits from any earlier use of this array are dropped before new ones are recorded.
    entry[9] = 0;
    entry[10] = 0;
    entry[11] = 0;
    effectLengths[side]++;
    // Units are placed on isometric diagonals (getMinX + getMinY). Two units are compared only when
    // their diagonal ranges, footprint length plus one, overlap.
    int start = getMinX(entry) + getMinY(entry);
    int end = start + unitStats[entry[1] * 12 + 3] + 1;
    for (int i = 0; i < index; i++) {
      byte[] other = effectData[side][i];
      int otherStart = getMinX(other) + getMinY(other);
      int otherEnd = otherStart + unitStats[other[1] * 12 + 3] + 1;
      if (otherStart <= start && start < otherEnd) {
        markOverlap(other, entry, i, index);
      } else if (start <= otherStart && otherStart < end) {
        markOverlap(entry, other, index, i);
      }
    }

  }

  /** Remove the last entry. */
  private static void removeLastFromList(int side) {
        int last = --effectLengths[side];
        effectData[side][last] = null;

        for (int k = 0; k < last; ++k) {
            if (last < 8) {
                // Clears the removed index's bit in every remaining entry (-1 - (1 << n) is ~(1 <<
                // n)). Otherwise a unit added later at this index would inherit a stale
                // dependency.
                effectData[side][k][9] &= -1 - (1 << last);
            } else if (last < 16) {
                effectData[side][k][10] &= -1 - (1 << (last - 8));
            } else {
                effectData[side][k][11] &= -1 - (1 << (last - 16));
            }
        }

  }

  /** Sets the dependency bit in whichever of the two units is drawn later. */
  private static void markOverlap(byte[] first, byte[] second, int firstIndex, int secondIndex) {
        // For directions 1 and 3 the units are ordered by x, otherwise by y. The unit whose bit
        // gets set is the one drawn later.
        if ((first[4] & 1) != 0) {
            if (getMinX(second) > getMinX(first)) {
                if (secondIndex < 8) {
                    first[9] |= 1 << secondIndex;
                } else if (secondIndex < 16) {
                    first[10] |= 1 << (secondIndex - 8);
                } else {
                    first[11] |= 1 << (secondIndex - 16);
                }
            } else if (firstIndex < 8) {
                second[9] |= 1 << firstIndex;
            } else if (firstIndex < 16) {
                second[10] |= 1 << (firstIndex - 8);
            } else {
                second[11] |= 1 << (firstIndex - 16);
            }
        } else {
            if (getMinY(second) < getMinY(first) + 1) {
                if (secondIndex < 8) {
                    first[9] |= 1 << secondIndex;
                } else if (secondIndex < 16) {
                    first[10] |= 1 << (secondIndex - 8);
                } else {
                    first[11] |= 1 << (secondIndex - 16);
                }
            } else if (firstIndex < 8) {
                second[9] |= 1 << firstIndex;
            } else if (firstIndex < 16) {
                second[10] |= 1 << (firstIndex - 8);
            } else {
                second[11] |= 1 << (firstIndex - 16);
            }
        }

  }

  /**
   * Facing direction 2, the footprint runs toward lower x. With length 3 at x = 5 it covers x
   * 3..5, so this returns 3.
   */
  private static int getMinX(byte[] entry) {
    return entry[4] == 2 ? entry[2] - unitStats[entry[1] * 12 + 3] + 1 : entry[2];
  }

  private static int getMinY(byte[] entry) {
    // Facing direction 1, the footprint runs toward lower y, the same way getMinX handles
    // direction 2.
    return entry[4] == 1 ? entry[3] - unitStats[entry[1] * 12 + 3] + 1 : entry[3];
  }

  /** Adds a unit to the drawing order after all units it depends on. */
  private static void collectVisible(int side, byte[] entry) {
        // Bit 7 of byte 11 is the visited mark. It is set before recursing, so a dependency cycle
        // ends instead of looping forever.
        entry[11] = (byte) (entry[11] | 128);

        int j;
        for (j = 0; j < effectLengths[side]; ++j) {
            // Bytes 9, 10 and 11 form one bit set over list indices 0-7, 8-15 and 16+. Bit 7 of
            // byte 11 is taken by the visited mark, so index 23 must never be used as a
            // dependency.
            if (((j < 8 ? (entry[9] & 1 << j) != 0 : (j < 16 ? (entry[10] & 1 << j - 8) != 0 : (entry[11] & 1 << j - 16) != 0))) && ((effectData[side][j][11] & 128) == 0)) {
                collectVisible(side, effectData[side][j]);
            }
        }

        // The entry is appended only after everything it depends on, so drawing in animData order
        // puts farther units first.
        animData[side][animLengths[side]] = entry;
        ++animLengths[side];

  }

  private static void clearVisible(int side) {
    for (int i = 0; i < animData[side].length; ++i) {
      animData[side][i] = null;
    }
    animLengths[side] = 0;
    for (int j = 0; j < effectLengths[side]; j++) {
      effectData[side][j][11] = (byte) (effectData[side][j][11] & 0x7F);
    }

  }

  /** Rebuilds one side's drawing order. */
  private static void refreshVisible(int side) {
    // The visited marks must be cleared first, or refreshVisible would skip every unit sorted in
    // the previous pass.
    clearVisible(side);
    for (int j = 0; j < effectLengths[side]; j++) {
      if ((effectData[side][j][11] & 0x80) == 0) {
        collectVisible(side, effectData[side][j]);
      }
    }

  }

  /** Render all units of one side in pass one ({@link #animData}). */
  private static void renderLayerOne(int side) {
      for (int i = 0; i < animLengths[side]; ++i) {
          animateUnit(side, animData[side][i]);
      }

  }

  /** Render all units of one side in pass two. */
  private static void renderLayerTwo(int side) {
      for (int i = 0; i < animLengths[side]; ++i) {
          drawUnitMoves(side, animData[side][i]);
      }

  }

  /** Render all units of one side in pass three. */
  private static void renderLayerThree(int side) {
      for (int i = 0; i < animLengths[side]; ++i) {
          drawSpecialEffect(side, animData[side][i]);
      }

  }

  /** Packs a new particle: offsets in bits 8-23, direction in 24-25, origin in 26-31. */
  private static int randomParticle() {
    int origin = nextRandom(dataCount);
    int dir = particleTable[origin];
    return (randomRange(0, 2) & 0xff) << 8
        | (randomRange(0, 2) & 0xff) << 16
        | (dir & 0x3) << 24
        | (origin & 0x3f) << 26;
  }

  /** Advances and draws the particle streaks, spawning new ones when the delay runs out. */
  private static void updateParticles() {
    if (dataCount == 0) {
      return;
    }
    for (int i = 0; i < particles.length; i++) {
      int packed;
      if ((packed = particles[i]) != 0) {
        // Packed layout: age in bits 0-7, along offset in 8-15, across offset in 16-23, direction
        // in 24-25, origin in 26-31.
        int dir = (packed & 0x3000000) >> 24;
        int age = (packed & 0xff) >> 0;
        setDirectionOffset(dir);
        int along = (packed & 0xff00) >> 8;
        int px = 0 + drawX * along;
        int py = 0 + drawY * along;
        setDirectionOffset((dir + 1) % 4);
        int across = (packed & 0xff0000) >> 16;
        px += drawX * across;
        py += drawY * across;
        setCenteredDrawPos(px + particleDx[(packed & 0xfc000000) >>> 26],
            py + particleDy[(packed & 0xfc000000) >>> 26]);
        drawX += streakOffsets[dir][0];
        drawY += streakOffsets[dir][1];
        // The streak runs 10 pixels across for every 5 down, matching the 2:1 isometric slope, and
        // is mirrored by direction.
        int signY = dir != 0 && dir != 3 ? 1 : -1;
        int signX = dir > 1 ? -1 : 1;
        int startX = drawX;
        int startY = drawY;
        int endX = drawX - 10 * signX;
        int endY = drawY + 5 * signY;
        int shiftX = signY * (2 * age);
        int shiftY = signX * age;
        screenGraphics.setColor(2014706);
        screenGraphics.drawLine(startX + shiftX, startY + shiftY, endX + shiftX, endY + shiftY);
        shiftX += shiftX > 0 ? 2 : -2;
        shiftY += shiftY > 0 ? 1 : -1;
        screenGraphics.setColor(4835829);
        screenGraphics.drawLine(startX + shiftX, startY + shiftY, endX + shiftX, endY + shiftY);
        // Ages 0-4 give each streak five frames before its slot is freed.
        if (age < 4) {
          particles[i] = packed & ~0xff | (packed & 0xff) + 1;
        } else {
          particles[i] = 0;
        }
      } else if (hintTimer <= 0) {
        particles[i] = randomParticle();
        // More sources mean a shorter delay: with 4 sources the delay is 9-15 frames. With more
        // than 36 sources the lower bound becomes 0.
        hintTimer = randomRange(36 / dataCount, 60 / dataCount);
      }
    }
    hintTimer--;
  }

  /** Draws the moving arrow that crosses the map, starting a new one at a random edge. */
  private static void drawMovingArrow() {
      // The arrow stays visible while its position is within 0..mapCols and 0..mapRows, edges
      // included.
      if (arrowX >= 0 && arrowX <= mapCols && arrowY >= 0 && arrowY <= mapRows) {
          setDrawOffsetFromTable(boardSide, arrowX, arrowY);
          setCenteredDrawPos(drawX, drawY - 1);
          int stepX = dirX[arrowDir] * 16;
          int stepY = dirY[arrowDir] * 8;
          switch (arrowDir) {
              case 0:
              case 2:
                  screenGraphics.setColor(0xffffaa);
                  screenGraphics.drawLine(drawX, drawY, drawX - (stepX << 1), drawY + ((stepX >> 1) << 1));
                  screenGraphics.fillArc(drawX - 1, drawY - 1, 3, 3, 0, 360);
                  screenGraphics.setColor(65280);
                  screenGraphics.drawLine(drawX - stepX, drawY + (stepX >> 1), drawX - (stepX << 1), drawY + ((stepX >> 1) << 1));
                  break;

              case 1:
              case 3:
                  screenGraphics.setColor(0xffffaa);
                  screenGraphics.drawLine(drawX, drawY, drawX - ((stepY << 1) << 1), drawY - (stepY << 1));
                  screenGraphics.fillArc(drawX - 1, drawY - 1, 3, 3, 0, 360);
                  screenGraphics.setColor(65280);
                  screenGraphics.drawLine(drawX - (stepY << 1), drawY - stepY, drawX - ((stepY << 1) << 1), drawY - (stepY << 1));
                  break;

              default:
                  break;
          }
          if (!cursorLocked) {
              // The arrow moves two cells per frame. A locked cursor freezes it in place.
              arrowX += dirX[arrowDir] << 1;
              arrowY += dirY[arrowDir] << 1;
          }
          return;
      }
      // When no arrow is active, there is a one-in-two chance per frame of starting one.
      if (cursorLocked || nextRandom(2) != 0) {
          return;
      }
      arrowDir = nextRandom(4);
      switch (arrowDir) {
          case 0:
              // The arrow starts two cells in from the edge it leaves, travelling toward the
              // opposite edge.
              arrowX = 2;
              arrowY = nextRandom(mapRows);
              return;

          case 1:
              arrowX = nextRandom(mapCols);
              arrowY = mapRows - 2;
              return;

          case 2:
              arrowX = mapCols - 2;
              arrowY = nextRandom(mapRows);
              return;

          case 3:
              arrowX = nextRandom(mapCols);
              arrowY = 2;
              break;

          default:
              break;
      }
  }

  /** Draws the "B" markers on the active side's units, then the other map overlays. */
  private static void drawStatusIcons() {
    if (boardSide == opponentSide) {
      byte count = unitCounts[boardSide];
      for (int i = 0; i < count; i++) {
        byte[] unit;
        if (isMonsterType(unit = unitRecords[boardSide][i]) && ((flags & 0x40) != 0 || (unit[8] & 1) != 0)) {
          setDrawOffsetFromTable(boardSide, unit[2], unit[3]);
          setCenteredDrawPos(drawX, drawY);
          // Style 5 (horizontal lines, diamond) fills the 32x16 cell outline. themeTable rows are
          // 31 entries wide.
          drawGradientBar(screenGraphics, drawX, drawY - 8 - 1, 32, 16, themeTable[theme * 31 + 25 + themeVariant], themeTable[theme * 31 + 28 + themeVariant], 5);
          sprites[1].palette = 0;
          sprites[1].drawString(screenGraphics, "B", drawX + 16, drawY - 1, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
    }
    drawUnitOverlays();
    if (boardSide == blockedSide) {
      drawMovingArrow();
    }
    if (actionType != 3 && actionType != 4 && actionType != 1) {
      drawMoveHighlights();
    }
    updateParticles();
  }

	private static void drawPlayerPanel(int playerId) {
		if(currentMessage != -1) {
			return;
		}

		if(dialogId != -1) {
			// The frame is read from every second entry, one step per 36 ticks; 80 ticks gives
			// entry 4.
			short animFrame = dialogScripts[dialogId][(dialogTicks / 36) << 1];
			if(tutorialStep == 0xFFFF) {
			}

			int currentPlayerId;
			// With flag 8 set and the current side active, frame 1 stands for playerSide;
			// otherwise frame 0 does. The panel is hidden for whichever player this picks.
			if((flags & 8) != 0
					&& currentSide == opponentSide) {
				currentPlayerId = animFrame == 1 ? playerSide
						: opponentSide;
			} else {
				currentPlayerId = animFrame == 0 ? playerSide
						: opponentSide;
			}

			if(playerId == currentPlayerId) {
				return;
			}
		}

		// Reference comparison: while the selected record is the acting unit the panel follows
		// currentSide, otherwise boardSide.
		if(panelUnit == actingUnit) {
			if(playerId != currentSide) {
				return;
			}
		} else {
			if(playerId != boardSide) {
				return;
			}
		}

		if(panelUnitName != null) {
			screenGraphics.setClip(0, 0, 176, 220);
			int x;
            int y;
            if(playerId == 0) {
				x = 5;
                y = 192;
            } else {
				x = 40;
                y = 4;
            }

            // Each player owns one byte of dirtyFlags: value 8 of that byte redraws the area text,
            // 16 the pips and 32 the side icon. For player 1, 8 << 8 gives 0x800.
            if((dirtyFlags & 8 << (playerId << 3)) != 0) {
				sprites[1].palette = 0;
				sprites[1].drawString(screenGraphics, panelUnitName,
						x, y, Graphics.TOP | Graphics.LEFT);
            }

            if((dirtyFlags & 16 << (playerId << 3)) != 0) {
                if(panelUnit != null) {
					// unitStats holds 12 shorts per unit type; field 3 is the pip count here. Pips
					// are 7 pixels apart and end at the right edge, so 3 pips for player 0 start
					// at 138 - 21 = 117.
					int slotsInUse = unitStats[panelUnit[1] * 12 + 3];
                    if(playerId == 0) {
                        x = 138 - (slotsInUse * 7);
						y = 192;
                    } else {
                        x = 173 - (slotsInUse * 7);
						y = 4;
                    }

                    // In this state every pip shows the same frame taken from bit 0 of framesDrawn,
                    // and the dirty bit is set again each call so the blinking keeps redrawing.
                    if(panelUnit[5] == -2) {
                        int blinkPhase = (framesDrawn & 0x1) == 0 ? 0 : 100;
                        for(int slotIdx = 0; slotIdx < slotsInUse; slotIdx++) {
							footerSprite.drawFrame(
									screenGraphics,
									playerId == playerSide ? playerArmy
											: opponentArmy,
									blinkPhase > 0 ? 1 : 0, x, y, 0, 0, 0);
                            x += 7;
                        }

						dirtyFlags |= dirtyMask |= 16 << (boardSide << 3);
                    } else {
                        for(int slotIdx = 0; slotIdx < slotsInUse; slotIdx++) {
                            byte state = cellHealth[playerId][panelUnit[0]][slotIdx];
							footerSprite.drawFrame(
									screenGraphics,
									playerId == playerSide ? playerArmy
											: opponentArmy, state > 0 ? 1 : 0, x,
									y, 0, 0, 0);
                            x += 7;
                        }
                    }
                }
            }
        }
    }

	private static void drawHighlight(int playerId) {
		if(cursorLocked) {
			return;
		}

		// dialogId must not be -1 here; unlike drawPlayerPanel this method does not check it.
		short animFrame = dialogScripts[dialogId][(dialogTicks / 36) << 1];
		if(tutorialStep == 0xFFFF) {
		}

		int currentPlayerId;
		if((flags & 8) != 0
				&& currentSide == opponentSide) {
			currentPlayerId = animFrame == 1 ? playerSide : opponentSide;
		} else {
			currentPlayerId = animFrame == 0 ? playerSide : opponentSide;
        }

		if(playerId != currentPlayerId) {
			return;
		}

		int x;
        int y;
        if(playerId == 0) {
			x = 4;
			y = 191;
        } else {
			x = 39;
			y = 3;
        }

		// The text mode is forced to 1 for this label and restored afterwards.
		int focus = sprites[0].textMode;
		sprites[0].textMode = 1;
		sprites[0].palette = 0;
		sprites[0].drawText(screenGraphics, dialogLines[currentPlayerId],
                x, y, Graphics.TOP | Graphics.LEFT);
		sprites[0].textMode = focus;
	}

	private static void drawSideIcon(int side) {
		int id = side == playerSide ? 0 : 1;
		int iconState = areaOffsets[side];
		// lastSide and lastFlags cache what was last drawn; only a change marks the icon byte
		// dirty, and a change of owner also clears lastOwner.
		if(id != lastSide[side] || iconState != lastFlags[side]) {
            if(id != lastSide[side]) {
				lastSide[side] = (byte) id;
				lastOwner[side] = 0;
            }

            lastFlags[side] = (byte) iconState;
			dirtyFlags |= dirtyMask |= 32 << (side << 3);
        }

		Sprite sprite = bannerSprites[id];
		int frame;
        if(side == currentSide
				&& targetSide == boardSide) {
            if(iconState == 3) {
                frame = 3;
            } else {
                frame = 1;
            }
        } else {
            if(iconState == 0) {
                frame = 0;
            } else {
                frame = 2;
            }
        }

		// Two frames per state, the second for side 1; an active side with iconState 3 on side 1 gives
		// frame 7.
		frame = (frame << 1) + (side == 1 ? 1 : 0);
		int x;
		int y;
        if(side == 0) {
			x = 142;
			y = 175;
        } else {
			x = 2;
			y = 2;
        }

		sprite.palette = 0;
		sprite.drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
    }

	private static void drawProgressBar(int side) {
        boolean valid;

        // The top bit of the unit flag is masked off before comparing, so it does not affect the
        // mode. Mode 12 always opens the panel, mode 5 only with more than one action point.
        if((stateStack[stateTop] & 0x7FFFFFFF) == 12
				|| (shotsPerTurn > 1
						&& (stateStack[stateTop] & 0x7FFFFFFF) == 5)) {
			valid = side == currentSide;
        } else {
            valid = false;
        }

		Sprite sprite = sprites[1];
		int slotSpacing = sprite.getLineHeight() + 4;
        byte highlightFlags;
        if(shotsPerTurn > 1) {
            highlightFlags = 1;
        } else {
            highlightFlags = unitsAfloat[side];
        }

		int availableSpace;
        if(valid) {
            availableSpace = slotSpacing * highlightFlags;
        } else {
            availableSpace = 0;
        }

		int x;
		int y;
        if(side == 0) {
			x = 0;
			y = 188 - availableSpace;
        } else {
			x = 71;
			y = 21;
        }

        if(((stateStack[stateTop] & 0x7FFFFFFF) == 12
				|| (shotsPerTurn > 1
						&& (stateStack[stateTop] & 0x7FFFFFFF) == 5))
				&& side == currentSide) {
            boolean underSix;

            // the panel grows over the first six ticks
            if((underSix = stateFrames < 6)) {
				int grownSpace = (availableSpace * stateFrames) / 6;
                if(side == 0) {
					y += availableSpace - grownSpace;
                }

				availableSpace = grownSpace;
            }

			screenGraphics.setColor(0);
			screenGraphics.fillRect(x, y, 105, availableSpace);
            if(underSix == false) {
                if(shotsPerTurn > 1
						&& ((stateStack[stateTop]
							& 0x7FFFFFFF)) == 5) {
                    int upperRegionX = side == 0 ? 1 : 72;
                    int upperRegionY = side == 0 ? 179 : 22;
                    sprites[0].palette = 0;
					sprites[0].drawString(screenGraphics, getSectionBytes(2817),
                            upperRegionX, upperRegionY, Graphics.TOP | Graphics.LEFT);
                    for(int idx = 0; idx < shotsRemaining; idx++) {
						particleSprites[4].drawFrame(
								screenGraphics,
								0,
								upperRegionX + 50 + idx
										* 7, upperRegionY + 2, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
					int fillY = y;
                    
                    for(int unitIdx = 0; unitIdx < unitCounts[side];
							unitIdx++) {
                        byte slots[] = unitRecords[side][unitIdx];
                        // Only units whose type has field 6 set to 1 and whose field 5 is positive
                        // are listed; the acting unit is drawn in palette 1.
                        if(unitStats[(slots[1] * 12) + 6] != 1
                                || slots[5] <= 0) {
                            continue;
                        }

						int spriteState;
                        if(actingUnit == slots) {
                            spriteState = 1;
                        } else {
                            spriteState = 2;
                        }

						sprites[1].palette = spriteState;
						sprites[1].drawString(screenGraphics, getSectionBytes(unitStats[slots[1] * 12 + 1]),
                                x + 1, fillY, Graphics.TOP | Graphics.LEFT);
                        if(loadingSprite != null) {
							loadingSprite.drawFrame(screenGraphics, 0,
                                        (x + 105) - 8, fillY + (slotSpacing / 2) - 4,
                                        0, 0, 0);
                        }

						fillY += slotSpacing;
                    }
                }
            }
        }

		int spriteState = 2;
        if(side == currentSide && targetSide == boardSide) {
            spriteState = side == playerSide ? playerArmy : opponentArmy;
        }

		actionIconC.palette = spriteState;

        if(side == 0) {
			// The icon for side 0 sits just above the panel, so it rises as the panel grows.
			actionIconC.drawFrame(screenGraphics, 9, 0, 209 - availableSpace - 1, 0, 0, 0);
        } else {
			actionIconC.drawFrame(screenGraphics, 4, 0, availableSpace, 0, 0, 0);
        }
    }

    private static void updateScreen() {
        if(currentMessage != -1) {
            // Panels reaching above barHeight need the full-screen clip; the bottom-panel clip is
            // put back at the end.
            if(messageBoxTop < barHeight) {
                clipFullScreen();
            }

            if((messageTimer < messageDuration - 6)) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, messageBoxTop, 176, messageBoxHeight);
				screenGraphics.setColor(0x636363);

				screenGraphics.drawLine(0, messageBoxTop + 2, 176, messageBoxTop + 2);
				screenGraphics
						.drawLine(0, (messageBoxTop + messageBoxHeight) - 2 - 1, 176,
								(messageBoxTop + messageBoxHeight) - 2 - 1);
                switch (messageTable[currentMessage][3]) {
                    case 0:
						drawItemRow(messageTable[currentMessage], targetUnit);
                        break;

                    case 1:
						drawItemRow(messageTable[currentMessage], null);
                        break;

                    case 2:
						drawItemRow(messageTable[currentMessage], overlaySprite);
                        break;

                    case 3:
						drawItemRow(messageTable[currentMessage], actionIconB);
                        break;

                    case 5:
						drawItemRow(messageTable[currentMessage], null);
                        break;

                    case 4:
						drawCreditsPanel();
                        break;

                    case 7:
						drawMessagePanel();
                        break;

                    case 8: {
                        if(topLayer == NIL_INDEX) {
							setBannerIds(-1, -1);
                        }

						drawFooter();
                        break;
                    }
                }
            }

			// messageTimer counts ticks of the open panel and the panel body is drawn only while it
			// is below messageDuration - 6. Message 36 holds the count between 6 and that limit until
			// messageClosing jumps it to the limit.
			int limit = messageDuration - 6;
			if(!cursorLocked
					&& (

					currentMessage != 36 || (messageTimer < 6)
							|| (messageTimer >= limit))) {
				messageTimer++;
            }

            if(messageClosing) {
                if(((messageTimer >= 6)
						&& (messageTimer
								< limit))) {
					messageTimer = limit;
                }
            }

            // At the limit a queued message replaces this one and is drawn at once; with none left
            // the panel closes and the piece under the cursor is selected again.
            if(messageTimer >= limit) {
                if(messageQueueCount > 0) {
					sendNextMessage();
					updateScreen();
                } else {
					currentMessage = -1;
                    if(tutorialStep <= 1) {
						setSoftKeys(5);
                    } else {
						setSoftKeys(0);
                    }

					byte[] slots;

					if((slots = findEntityAt(
							boardSide,
							cursorCol, cursorRow)) != null) {
						panelUnit = null;
                        setPanelUnit(slots);
                    }

                    if(messageBoxTop < barHeight) {
						// The panel covered the bar area, so every per-player dirty bit is set to
						// repaint it all.
						dirtyFlags = dirtyMask = 65535;
                    }
                }
            }

			if(messageBoxTop < barHeight) {
				clipToBottomPanel();
            }
        }
    }

    private static void drawItemRow(short[] message, Sprite labelSprite) {
        if(newMessage) {
			// Setting messageTimer to 6 plus the label's intro frame count skips the intro; with no
			// label it becomes 6, where the text starts.
			messageTimer = 6 + (labelSprite != null ? labelSprite.getFrameCount(0) : 0);
			newMessage = false;
        }

        // the label animation plays before the text is shown
        if(labelSprite != null) {
            if((messageTimer < 6
					+ labelSprite.getFrameCount(0))) {
                int ctr = 2;
                if(messageTitle != null) {
                    ctr += 15;
                }

                if(messageBody != null) {
                    ctr += 15;
                }

				labelSprite.drawFrame(screenGraphics, 0,
                        messageTimer - 6,
                        88,
						messageBoxTop + ctr + 22, 0, 0, 0);
                return;
            }
        }

		int nextY = 2;
        if(messageTitle != null) {
			sprites[1].palette = 0;
			sprites[1].drawText(screenGraphics, messageTitle,
                    2,
					messageBoxTop + nextY + 7, Graphics.VCENTER | Graphics.LEFT);
            nextY += 15;
        }

        if(message[3] == 1) {
            nextY += 15;
            if(playerSide == playerSide) {
                sprites[2].palette = playerArmy;
            } else {
                sprites[2].palette = opponentArmy;
            }

			sprites[2].drawString(screenGraphics,
                    getSectionBytes(10758),
                    88,
					messageBoxTop + nextY, Graphics.HCENTER | Graphics.VCENTER);
            nextY += messageBoxHeight >> 2;
        }

        if(messageBody != null) {
            if(message[3] == 5) {
                nextY += messageBoxHeight >> 2;
            }

			sprites[1].palette = 1;
			sprites[1].drawText(screenGraphics, messageBody,
                88,
				messageBoxTop + nextY + 7, Graphics.HCENTER | Graphics.VCENTER);
            nextY += 15;
        }

        if(labelSprite != null) {
			int spriteIdx = 1;
			// Frame count of animation 1 must not be 0 here.
			int frame_index = framesDrawn % labelSprite.getFrameCount(1);

			int x = 88;
			int y = messageBoxTop + nextY + 22;

            if(labelSprite == overlaySprite) {
				// The overlay sprite picks its animation by difficulty and sits in a 24 by 34 box
				// whose colours follow playerArmy.
				spriteIdx = difficulty;
				frame_index = 0;
                x -= 12;
                y -= 17;
				screenGraphics.setColor(playerArmy == 0 ? 0x50 : 0x500000);
				screenGraphics.fillRect(76, y, 24, 34);
				screenGraphics.setColor(playerArmy == 0 ? 0x3040D0 : 0xD04030);
				screenGraphics.drawLine(76, y, 76, y + 34 - 1);
				screenGraphics.drawLine(99, y, 99, y + 34 - 1);
            }

			labelSprite.drawFrame(screenGraphics, spriteIdx,
                    frame_index,
                    x, y, 0, 0, 0);
            nextY += 45;
        } else {
            if(message[3] == 5) {
                nextY += messageBoxHeight >> 3;
            }
        }

        if(messageFooter != null) {
			Sprite sprite = sprites[0];
			int color = 0;
            if(message[0] == 10754) {
				sprite = sprites[2];
				color = playerArmy;
				// This replaces messageFooter itself, so the digit text stays after the panel
				// closes.
				messageFooter =
						getSectionBytes(difficultyNames[difficulty]);
            }

			sprite.palette = color;

			sprite.drawText(screenGraphics,
                    messageFooter, 88,
					messageBoxTop + nextY + 12, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawCreditsPanel() {
		int nextY = 2;
		sprites[1].palette = 0;
		sprites[1].drawText(screenGraphics, getSectionBytes(9487), 2,
                messageBoxTop + nextY + 7, Graphics.VCENTER | Graphics.LEFT);
        nextY += 15;

		sprites[1].palette = 0;
        if(messageTitle != null) {
			sprites[1].palette = 1;
			sprites[1].drawText(screenGraphics,
                    messageTitle,
                    88, messageBoxTop + nextY + 7, Graphics.HCENTER | Graphics.VCENTER);
            nextY += 15;
        }

        if(messageBody != null) {
			sprites[0].palette = 0;
			sprites[0].drawText(screenGraphics, messageBody,
                    88, messageBoxTop + nextY + 7, Graphics.HCENTER | Graphics.VCENTER);
            nextY += 15;
        }

        nextY += 6;
		sprites[1].palette = 1;
		sprites[1].drawText(screenGraphics, getSectionBytes(9489), 88,
                messageBoxTop + nextY + 7, Graphics.HCENTER | Graphics.VCENTER);
        nextY += 15;

        if(messageFooter != null) {
			sprites[0].palette = 0;
			sprites[0].drawText(screenGraphics,
                    messageFooter, 88, messageBoxTop + nextY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawMessagePanel() {
        if(messageTitle != null) {
			sprites[1].palette = 0;
			sprites[1].drawText(screenGraphics,
                    messageTitle, 2, messageBoxTop + 2 + 7, Graphics.VCENTER | Graphics.LEFT);
        }

        if(messageFooter != null) {
			sprites[0].palette = 0;
			sprites[0].drawText(screenGraphics, messageFooter, 88, messageBoxTop + 62, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawFooter() {
		sprites[2].palette = 1;
		sprites[2].drawString(screenGraphics, messageBody, 88, 79, Graphics.HCENTER | Graphics.VCENTER);
		sprites[1].palette = 0;
		sprites[1].drawText(screenGraphics, messageFooter, 88, 141, Graphics.HCENTER | Graphics.VCENTER);
		if((framesDrawn & 0x2) < 1
				&& topLayer == NIL_INDEX) {
			sprites[0].drawString(screenGraphics,
                    getSectionBytes(11777),
					88, 200, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

	private static void drawBar(int playerId) {
		int charge = specialCharge[playerId];
		int litColor;
        int darkColor;
        if(playerId == currentSide) {
            if(targetSide == boardSide) {
                int army;
                if(playerId == playerSide) {
                    army = playerArmy;
                } else {
                    army = opponentArmy;
                }

                if(army == 0) {
					litColor = 0xACEE;
					darkColor = 0x4769;
                } else {
					litColor = 0xFF3600;
					darkColor = 0x692400;
                }

            } else {
				litColor = 0xACACAC;
				darkColor = 0x696969;
            }
        } else {
			litColor = 0xACACAC;
			darkColor = 0x696969;
        }

		int x;
		int y;
        if(playerId == 0) {
			x = 140;
			y = 167;
        } else {
			x = 1;
			y = 37;
        }

		int cells = 6;
		// The lit count equals specialCharge[playerId] and is expected in 0..6.
		int lit = (cells * charge) / 6;
		// a full bar blinks for the active side
		if((playerId == currentSide && lit == 6 && (framesDrawn % 6) > 3)) {
			lit = 0;
        }

        // Cells are 5 pixels wide at a 6 pixel pitch: player 0 cells are 6 high, player 1 cells 5
        // high.
        if(playerId == 0) {
			screenGraphics.setColor(litColor);
            for(int stepIdx = 0; stepIdx < lit; stepIdx++) {
				screenGraphics.fillRect(x, y, 5, 6);
				x += 6;
            }

			screenGraphics.setColor(darkColor);
            for(int stepIdx = lit; stepIdx < cells; stepIdx++) {
				screenGraphics.fillRect(x, y, 5, 6);
				x += 6;
            }
        } else {
			screenGraphics.setColor(litColor);
            for(int stepIdx = 0; stepIdx < lit; stepIdx++) {
				screenGraphics.fillRect(x, y, 5, 5);
				x += 6;
            }

			screenGraphics.setColor(darkColor);
            for(int stepIdx = lit; stepIdx < cells; stepIdx++) {
				screenGraphics.fillRect(x, y, 5, 5);
				x += 6;
            }
        }
    }

    private static void clearEffects() {
        for(int slotIdx = 0; slotIdx < 4; slotIdx++) {
			effectSlots[slotIdx][6] = -1;
        }
    }

	// slot layout: position x, y, z (8.8 fixed point), velocity x, y, z, lifetime,
	// sprite, animation, frame counter, shadow animation, gravity
	private static void addEffect(int ctrPointX,
			int ctrPointY, int ctrPointZ, int velX,
            int velY,
			int velZ,
			int lifetime, int spriteIdx, int frameIdx, int alphaFrame, int gravity) {
		// The four slots form a ring: the index moves before the write, so it always names the
		// newest effect and a fifth effect overwrites the oldest, even if still alive.
		effectIndex++;

        if(effectIndex >= 4) {
			effectIndex = 0;
        }

        int fx[];
		(fx = effectSlots[effectIndex])[0x0] = ctrPointX;
        fx[0x1] = ctrPointY;
        fx[0x2] = ctrPointZ;
        fx[0x3] = velX;
        fx[0x4] = velY;
        fx[0x5] = velZ;
        fx[0x6] = lifetime;
        fx[0x7] = spriteIdx;
        fx[0x8] = frameIdx;
		fx[0x9] = 0;
		fx[0xA] = alphaFrame;
		fx[0xB] = gravity;
    }

    private static void updateEffects() {
        for(int idx = 0; idx < 4; idx++) {
            int fx[];

			// A slot is live while its lifetime is 0 or more; -1 marks it free, and the lifetime
			// counts down by one per update.
			if((fx = effectSlots[idx])[0x6] >= 0) {
				fx[0x0] += effectSlots[idx][0x3];
				fx[0x1] += effectSlots[idx][0x4];
				fx[0x2] += effectSlots[idx][0x5];
                // landing ends the effect and spawns an impact effect
                if(fx[0x2] >> 8 <= 0) {
					fx[0x6] = -1;
					addEffect(fx[0x0], fx[0x1],
							256, 0, 0, 0, 3, 4, 2, -1, 0);
                }

				// Gravity is taken from the vertical velocity after the move, so the first step
				// uses the velocity as given.
				fx[0x5] -= fx[0xB];
				fx[0x6]--;
            }
        }
    }

    private static void drawEffects() {
        for(int idx = 0; idx < 4; idx++) {
            int fx[];

			if((fx = effectSlots[idx])[0x6] >= 0) {
				setCenteredDrawPos(fx[0x0] >> 8, fx[0x1] >> 8);
                // An alpha frame of -1 means no shadow; otherwise the shadow stays at ground level
                // while the body is lifted by the height in whole pixels.
                if(fx[0xA] != -1) {
					drawSpriteRaw(particleSprites[fx[0x7]],
							fx[0xA],
                            drawX, drawY);
                }

				drawSpriteRawWithFrame(particleSprites[fx[0x7]],
						fx[0x8],
						fx[0x9]++
                                % particleSprites[fx[0x7]].getFrameCount(fx[0x8]),
                        drawX, drawY - (fx[0x2] >> 8));
            }
        }
    }

	private static void drawStatusBar(int playerId) {
		clipFullScreen();
		int x = totalWidth(playerId);
		int y = totalHeight(playerId);
		int w = readField(playerId, 3);

		int idx = 0x1300;
		sprites[1].palette = 0;
		// viewSide is copied from playerSide when the class loads, before playerSide is given
		// any value, so it starts at 0.
		int side = viewSide;
		int player;
		if((flags & 8) != 0)
			player = currentSide;
		else
			player = playerSide;

		// A turn being replayed, its start snapshot restored, shows the other side's view.
		if(replaying) {
            if(turnSnapshot == null) {
				player = 1 - player;
            }
        }

		// Text id 0x1300 becomes 0x1302 when the listed side is the viewer's own.
		if(side == player)
			idx += 2;
		sprites[1].drawString(screenGraphics, getSectionBytes(idx), x + (w >> 1), y + 5, Graphics.TOP | Graphics.HCENTER);
		int lineHeight = sprites[1].getLineHeight();
        y += 5;

		int startX = x + 5;
		y += lineHeight + 5;
		boolean unitSunk = false;
        for(int unitIdx = 0; unitIdx < unitCounts[side]; unitIdx++) {
            byte unit[] = unitRecords[side][unitIdx];
            if(unitStats[(unit[1] * 12) + 6] != 1) {
                continue;
            }

			sprites[1].drawString(screenGraphics,
                    getSectionBytes(unitStats[unit[1] * 12 + 0]), startX, y, Graphics.TOP | Graphics.LEFT);
			int length = unitStats[unit[1] * 12 + 3];

			int endX = (x + w) - 5 - (length * 7);
			int rowY = y;
            // For the other side, single pip states stay hidden: all pips are lit unless every pip
            // of the unit is 0.
            if(side == 1 - player) {
                int cell = 0;
                for(cell = 0; cell < length; cell++) {
                    if(cellHealth[side][unit[0]][cell] != 0) {
                        break;
                    }
                }

				unitSunk = (cell == length);
            }

            for(int pip = 0; pip < length; pip++) {
                byte health = cellHealth[side][unit[0]][pip];
				int frame = (side == player ? health > 0 : !unitSunk) ? 1
						: 0;
				footerSprite.drawFrame(
						screenGraphics,
						side == playerSide ? playerArmy : opponentArmy,
						frame, endX,
						rowY, 0, 0, 0);
                endX += 7;
            }
			y += lineHeight + 2;
        }
    }

	private static void drawResultsTable(int playerId, int steps) {
		screenGraphics.setClip(0, 0, 176, 220);
		// 0x21C reuses the last menu geometry and draws nothing while isStageValid() holds.
		if(playerId != 0x21C) {
			tableX = totalWidth(playerId);
			tableY = totalHeight(playerId);
			tableWidth = readField(playerId, 3);
			tableHeight = readField(playerId, 4);
        } else {
            if(isStageValid()) {
                return;
            }
        }

		int idx = 0x1A13;
		Sprite font = sprites[1];
		font.palette = 0;
		int x = tableX + (tableWidth >> 1);
		// The title is centred in the top fifth of the menu height.
		int y = tableY + (((tableHeight * 20) / 100)
				- font.lineHeights[0] - 1) / 2;
		font.drawString(screenGraphics, getSectionBytes(idx), x, y, Graphics.HCENTER);

		font = sprites[0];
		font.palette = 0;
		x = tableX + 5;
		y = tableY + (tableHeight >> 1) - 37;
		y += (15 - font.lineHeights[0] - 1) / 2;

		// Row pitch divides 75 by the row count: 15 for 5 rows, 12 for 6. Only 5 or 6 rows are
		// drawn, and 0 would divide by zero.
		int rowPitch = 75 / steps;
		idx = 0x1A00;
		font.drawString(screenGraphics, getSectionBytes(idx), x + 0, y + 0, Graphics.LEFT);
		font.drawString(screenGraphics, getSectionBytes(idx + 1), x + 96, y + 0, Graphics.RIGHT);

		y += rowPitch;
		font.drawString(screenGraphics, getSectionBytes(idx + 2), x + 0, y + 0, Graphics.LEFT);
		font.drawString(screenGraphics, getSectionBytes(idx + 3), x + 96, y + 0, Graphics.RIGHT);

		y += rowPitch;
		font.drawString(screenGraphics, getSectionBytes(idx + 4), x + 0, y + 0, Graphics.LEFT);
		font.drawString(screenGraphics, getSectionBytes(idx + 5), x + 96, y + 0, Graphics.RIGHT);

		y += rowPitch;
		font.drawString(screenGraphics, getSectionBytes(idx + 6), x + 0, y + 0, Graphics.LEFT);
		font.drawString(screenGraphics, getSectionBytes(idx + 7), x + 96, y + 0, Graphics.RIGHT);

		y += rowPitch;
		font.drawString(screenGraphics, getSectionBytes(idx + 8), x + 0, y + 0, Graphics.LEFT);
		font.drawString(screenGraphics, getSectionBytes(idx + 9), x + 96, y + 0, Graphics.RIGHT);

		if(steps == 6) {
			y += rowPitch;
			font.drawString(screenGraphics, getSectionBytes(idx + 10), x + 0, y + 0, Graphics.LEFT);
			font.drawString(screenGraphics, getSectionBytes(idx + 11), x + 96, y + 0, Graphics.RIGHT);
        }
    }

    private static boolean isEmptySlot(int playerId, int stepX,
            int stepY) {
        byte[] slots;

		// Looks at the opposing side; true only when an entity is there with field 5 at 0 or
		// below, false when none is found.
		if((slots = findEntityAt(1 - playerId, stepX, stepY)) != null) {
			if(slots[5] <= 0)
				return true;
			return false;
		}

		return false;
	}

	private static int getCellHealth(int playerId, int posX, int posY) {
        byte[] slots;
		if((slots = findEntityAt(playerId, posX, posY)) != null) {
			return cellHealth[playerId][slots[0]][findEntity(
					slots, posX, posY)];
		}

		// -1 means no entity of this player at the position.
		return -1;
    }

    /**
     * Resets the move delay before choosing a target. With a full side (specialCharge 6), no action
     * pending and currentStage at least 4, a random own unit is selected first.
     */
    private static void beginAiAim() {
        aiMoveTicks = 0;
        aiMoveDelay = randomRange(3,6);
        if(specialCharge[currentSide] == 6 && actionType == -1 && currentStage >= 4) {
            setSelectedUnit(pickRandomUnit(currentSide));
        }
        chooseMove();       
    }

    /**
     * Called once per tick. The cursor moves or places only once aiMoveTicks reaches aiMoveDelay,
     * after which a new random delay of 3 to 6 ticks starts. Moves can be diagonal, since both
     * axes step in the same tick.
     */
    private static void advanceMove() {
        if(aiMoveTicks == aiMoveDelay) {
            if(cursorCol == aiTargetCol && cursorRow == aiTargetRow) {
                // The cursor is on the target, so the unit is placed here.
                toggleTarget(cursorCol, cursorRow);
                // Start the next step while actions remain.
                if(shotsRemaining > 0) beginAiAim(); 
            } else {
                SoundManager.play(128);
                // Step one cell toward the target on each axis.
                int dx = aiTargetCol - cursorCol; 
                int dy = aiTargetRow - cursorRow; 
                if(dx > 0) cursorCol++; 
                else if(dx < 0) cursorCol--;        
                if(dy > 0) cursorRow++; 
                else if(dy < 0) cursorRow--;       
                byte[] route;
                if((route = findEntityAt(boardSide, cursorCol, cursorRow)) != null) {
                    setPanelUnit(route); 
                } else clearPanelUnit();
                // After each step, attackPhase records whether the new cursor cell can take a
                // placement.
                attackPhase = canTarget(cursorCol, cursorRow);
            }
            aiMoveTicks = 0;
            aiMoveDelay = randomRange(3, 6);
        }
        aiMoveTicks++;
    }

    /**
     * Sets the AI target cell in aiTargetCol/aiTargetRow. During an action, 90% of the time it takes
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
                aiTargetCol = found[2] + dirX[found[4]] * moveIndex;
                aiTargetRow = found[3] + dirY[found[4]] * moveIndex;
            } else {
                boolean moved = false;
                // The path search runs only when the stage is not valid or currentStage exceeds 7.
                // Its result is used only if findFreeTile found a candidate.
                if(!isStageValid() || currentStage > 7) {
                    aiChainCol = -1; aiChainRow = -1;
                    findFreeTile();
                    if(aiChainCol != -1) moved = approachTarget(aiChainCol, aiChainRow);
                }
                if(!moved) {
                    if(isStageValid()) {
                        int walkLimit = 75 * currentStage;
                        int attackLimit = 25 * currentStage;
                        int roll;
                        // The roll moves in steps of 19 and is compared with limits that scale
                        // with currentStage. With currentStage 4 the limits are 300 and 400. A draw of
                        // 15 gives 285 and walks to a unit. A draw of 20 gives 380 and picks a
                        // random tile. Anything higher falls through to pickRandomFreeTile.
                        if((roll = nextRandom(100) * 19) < walkLimit) {
                            moveToRandomUnit(1 - currentSide);
                            aiTargetCol = drawX;
                            aiTargetRow = drawY;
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
        if(aiChainCol != -1) {
            if(!isEmptySlot(currentSide, aiChainCol, aiChainRow)) return;
            aiChainCol = -1; aiChainRow = -1;
        }
        for(int row = 0; row < mapRows; row++) {
            for(int col = 0; col < mapCols; col++) {
                if(getTileValue(shotGrids[currentSide], col, row) == 1 && !isEmptySlot(currentSide, col, row)) {
                    aiChainCol = col; aiChainRow = row; return;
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
     * actionType 4, cells must also pass isInsideBoard. It returns -1 when it finds one. Otherwise it
     * returns minus the remaining count.
     */
    private static int findNthTile(int count) {
        for(int row = 0; row < mapRows; row++) {
            for(int col = 0; col < mapCols; col++) {
                if(canTarget(col, row)) {
                    if(actionType != 4 || isInsideBoard(col, row)) {
                        count--;
                        if(count == 0) {
                            aiTargetCol = col; aiTargetRow = row; return -1; 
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
            if(isInsideBoard(nx, ny) && getTileValue(shotGrids[currentSide], nx, ny) == 1 && !isEmptySlot(currentSide, nx, ny)) break;
        }
        if(dir == 4) dir = nextRandom(4);
        return searchPath(cellX, cellY, dir, true);
    }

    /**
     * Depth-first search from a cell toward a placeable cell, following chains of side-tile-1
     * cells that are occupied. On success it stores the target in aiTargetCol/aiTargetRow and returns
     * true. When it fails it leaves them unchanged.
     */
    private static boolean searchPath(int cellX, int cellY, int dir, boolean forced) {
        if(canTarget(cellX, cellY)) {
            GameCanvas.aiTargetCol = cellX; GameCanvas.aiTargetRow = cellY;
            return true;
        }
        int tile = getTileValue(shotGrids[currentSide], cellX, cellY);
        // dir ^ 2 gives the opposite direction under the dirX/dirY layout: 0 and 2 swap, and 1 and
        // 3 swap. The search never steps straight back into the cell it came from.
        int back = dir ^ 2, startDir = dir, dirIndex = dir;
        
        do {
            if(dirIndex != back) {
                int nx = cellX + dirX[dirIndex];
                int ny = cellY + dirY[dirIndex];
                if(isInsideBoard(nx, ny)) {
                    int nt;
                    if((nt = getTileValue(shotGrids[currentSide], nx, ny)) == 1 && !isEmptySlot(currentSide, nx, ny)) {
                        // A chained cell reached after a turn is searched as forced, so it may
                        // later reverse at its own entry direction.
                        if(searchPath(nx, ny, dirIndex, forced || dirIndex != dir)) return true;
                    } else {
                        // A free neighbour becomes the target only if it is placeable and is not
                        // tile 4.
                        if(canTarget(nx, ny) && nt != 4) {
                            GameCanvas.aiTargetCol = nx; GameCanvas.aiTargetRow = ny; 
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
        // With topLayer at 65535, input here only opens the menu, on key 65536. It does not do so
        // when the current message's row has 8 in column 3.
        if(selected = topLayer != NIL_INDEX) {
            pollKeys();
            updateEvents(83);
        } else if(isKeyPressed(65536)) {
            if(currentMessage == -1 || messageTable[currentMessage][3] != 8) {
                openMenu();
            }
        }
        return selected;
    }

    private static boolean checkReleaseAction() {
        if(topLayer != NIL_INDEX) {
            if(repaintMap) {
                dirtyMask = 65535;
                dirtyFlags = 65535;
                bannersDirty = true;
                // The mask clears the sign bit of the unit flags before dispatch, so only the low
                // 31 bits are passed. The all-ones dirty masks force every region to redraw.
                dispatchState(stateStack[stateTop]&2147483647, stateTop, 3);
                refreshMarks();
            }
            paintLayers(screenGraphics);
        } else {
            dirtyMask = 65535;
            dirtyFlags = 65535;
            bannersDirty = true;
            dispatchState(stateStack[stateTop]&2147483647, stateTop, 3);
        }
        // Returns true exactly when topLayer is not 65535, whichever branch ran.
        if(topLayer != NIL_INDEX) {
            return true;
        }
        return false;
    }

    private static void openMenu() {
        repaintMap = false;
        loadBank(4);
        pushLayer(1); SoundManager.releaseAll();
    }

    private static void leaveLevel(boolean keepState) {
        if(!keepState) {
            // repaintMap becomes true only when no action is pending, or when it is the other side's
            // turn and flag bit 8 is clear.
            if(actionType != -1 && (currentSide == playerSide || (flags & 8) != 0)) ;
            else repaintMap = true;
            setSoftKeys(softKeyState);
        }
        popAllLayers();
        unloadBank(4);
    }

    private static void showMenuOptions() {
        repaintMap = false;
        loadBank(4);
        // With flag bit 8 set, cell 78 is used for both sides and field 81/7 shows which side is
        // on screen.
        if((flags & 8) != 0) {
            pushLayer(78);
            setField(81, 7, winnerSide == playerSide ? 1027 : 1028);
        } else if(winnerSide == playerSide) {
            pushLayer(78);
        } else {
            pushLayer(82);
        }
    }

    /**
     * Maps byte values to font frames. Values 32 to 255 map to frame value minus 32, so 65 maps to
     * 33. Every value below 32 shares frame 0.
     */
    private static void initFrameTable() {
        fontCharMap = new byte[256];
        for (int idx = 0; idx < 32; ++idx) {
            fontCharMap[idx] = 0;
        }

        for (int idx = 32; idx < 256; ++idx) {
            fontCharMap[idx] = (byte)(idx - 32);
        }

    }

    private static Sprite createSprite(int id) {
        Sprite sprite;
        (sprite = new Sprite()).load(readDataBytes(id), 0);
        sprite.charMap = fontCharMap;
        sprite.palette = 0;
        return sprite;
    }

    private static void processState(int stage) {
        if(stage == 2) {
            // Each call runs one loading step and updates the progress percentage.
            switch(cellCount) {
                case 0:
                    switch(stateFrames) {
                        case 0:
                            activeCell = loadSprite(53);
                            unloadBank(1);
                            loadPercent = -1;
                            break;
                        case 1:
                            // Step 1 allocates every shared array, so no later step or level code
                            // may run before it. Per-side tables hold 24 units, and the cell
                            // buffers are 196 bytes.
                            appVersion = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                            textBuffer = new byte[256];
                            unitTypes = new byte[2][24];
                            unitCounts = new byte[2];
                            levelData = new byte[2][][];
                            bankWidths = new int[2];
                            bankHeights = new int[2];
                            boardOrigins = new int[4];
                            unitSprites = new Sprite[2][24];
                            unitList = new Sprite[3];
                            effectSprites = new Sprite[5];
                            downCells = new Sprite[5];
                            bannerSprites = new Sprite[2];
                            animData = new byte[2][23][];
                            animLengths = new int[2];
                            effectData = new byte[2][23][];
                            effectLengths = new int[2];
                            shotGrids = new byte[2][196];
                            frameBytes = new byte[196];
                            loadScreenDirty = false;
                            shotLogCols = new byte[196];
                            shotLogRows = new byte[196];
                            shotLogLength = new int[2];
                            unitRecords = new byte[2][24][12];
                            cellHealth = new byte[2][24][5];
                            attackMarks = new byte[2][24][5];
                            unitsAfloat = new byte[2];
                            shotXs = new int[24];
                            shotYs = new int[24];
                            panelUnitName = new byte[2];
                            specialCharge = new int[2];
                            areaOffsets = new int[2];
                            actionQueue = new byte[24][12];
                            particleDx = new int[16];
                            particleDy = new int[16];
                            particleTable = new int[16];
                            particles = new int[16];
                            dialogLines = new byte[2][];
                            lastSide = new byte[2];
                            lastFlags = new byte[2];
                            lastOwner = new byte[2];
                            flagTable = new int[24][9];
                            spriteDir = new int[2];
                            effectSlots = new int[4][12];
                            particleSprites = new Sprite[7];
                            turnCounts = new int[2];
                            lastCursorX = new int[2];
                            lastCursorY = new int[2];
                            initSettings();
                            loadPercent = 0;
                            break;
                        case 2:
                            loadBank(2); initFrameTable();
                            loadPercent = 10;
                            break;
                        case 3:
                            initFonts(); buildFontFrames();
                            loadPercent = 20;
                            break;
                        case 4:
                            loadThemeTable(); loadUnitStats();
                            loadPercent = 30;
                            break;
                        case 5:
                            loadDialogScripts();
                            loadPercent = 40;
                            break;
                        case 6:
                            loadMessageTable();
                            loadPercent = 50;
                            break;
                        case 7:
                            loadTipTable(); loadSineTable();
                            loadPercent = 60;
                            break;
                        case 8:
                            loadPercent = 70;
                            break;
                        case 9:
                            unloadBank(2); System.gc();
                            loadPercent = 80;
                            break;
                        case 10:
                            loadBank(10);
                            cursorSprite = loadSprite(107);
                            attackHighlight = loadSprite(108);
                            actionIconB = loadSprite(109);
                            footerSprite = loadSprite(110);
                            effectSprites[4] = loadSprite(112);
                            particleSprites[4] = loadSprite(111);
                            for(int i = 0; i < 5; i++) {
                                downCells[i] = loadSpriteWithFlag(113 + i, true);
                            }
                            unloadBank(10); System.gc();
                            loadPercent = 90;
                            break;
                        case 11:
                            // Both values are seeded from the clock, so runs differ between
                            // starts.
                            randomSeed = (int) System.currentTimeMillis();
                            secondSeed = (int) System.currentTimeMillis();
                            musicOn = false;
                            loadBank(12);
                            SoundManager.initPlayers();
                            unloadBank(12); System.gc();
                            loadPercent = 100;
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
                    switch(stateFrames) {
                        case 0:
                            unloadBank(1);
                            resetAll(); releaseFontFrames();
                            System.gc();
                            SoundManager.load(pageIndex);
                            loadPercent = 2;
                            break;
                        case 1:
                            loadLevelPart(theme, themeVariant);
                            loadPercent = 8;
                            break;
                        case 2:
                            buildSpriteSet(playerSide, playerArmy);
                            loadPercent = 16;
                            break;
                        case 3:
                            buildSpriteSet(opponentSide, opponentArmy);
                            loadPercent = 25;
                            break;
                        case 4:
                            loadPercent = 33;
                            break;
                        case 5:
                            loadBank(9);
                            unitList[0] = loadSprite(93);
                            unitList[1] = loadSprite(94);
                            particleSprites[5] = unitList[0];
                            particleSprites[6] = unitList[1];
                            overlaySprite = loadSprite(100);
                            activeView = loadSpriteWithFlag(103, false);
                            activeView.buildFrame(0, 0, -1, -1);
                            activeView.buildFrame(1, 0, -1, -1);
                            activeView.rawData = null;
                            targetUnit = loadSprite(102);
                            effectSprites[2] = loadSprite(104);
                            downCell = loadSpriteWithFlag(105, false);
                            downCell.addFrame(1, 0);
                            downCell.addFrame(0, 1);
                            downCell.addFrame(2, 2);
                            downCell.addFrame(2, 3);
                            downCell.rawData = null;
                            loadPercent = 41;
                            break;
                        case 6:
                            createBackBuffer();
                            loadPercent = 50;
                            break;
                        case 7:
                            comboCount = themeVariant;
                            // comboCount is themeVariant, but theme 8, 9 and 10 never start at zero.
                            if(comboCount == 0 && (theme == 8 || theme == 9 || theme == 10)) comboCount = 1;
                            loadPercent = 58;
                            break;
                        case 8:
                            loadPercent = 66;
                            break;
                        case 9:
                            actionIconC = loadSpriteWithFlag(99, false);
                            // Frame 0 uses the palette of side 1 and frame 1 that of side 0. For
                            // each side, playerArmy is used when that side is the player and opponentArmy
                            // otherwise.
                            actionIconC.buildFrame(1 == playerSide ? playerArmy : opponentArmy, 0, -1, -1);
                            actionIconC.buildFrame(0 == playerSide ? playerArmy : opponentArmy, 0, -1, -1);
                            actionIconC.buildFrame(2, 0, -1, -1);
                            actionIconC.rawData = null;
                            resetState(); initTextureSlots(); loadDataFile(106);
                            unloadBank(9); System.gc();
                            loadPercent = 75;
                            break;
                        case 10:
                            loadBank(11);
                            // playerArmy and animFrame must both be 0 or 1. playerArmy 1 with animFrame
                            // 0 loads sprite 120. The second banner is always 121.
                            bannerSprites[0] = loadSprite(bannerSpriteIds[playerArmy][animFrame]);
                            bannerSprites[1] = loadSprite(bannerSpriteIds[1][1]);
                            unloadBank(11);
                            loadPercent = 83;
                            break;
                        case 11:
                            clearTable();
                            for(int slot = 0; slot < 2; slot++) {
                                unitsAfloat[slot] = (byte)countActiveUnits(slot);
                                specialCharge[slot] = 0;
                                shotLogLength[slot] = 0;
                                lastSide[slot] = -1;
                                lastOwner[slot] = -1;
                                areaOffsets[slot] = 3;
                            }
                            loadPercent = 91;
                            break;
                        case 12:
                            actingUnit = null;
                            actionType = -1;
                            boardSide = currentSide;
                            blockingFlag = -1;
                            aiActive = false;
                            // The cursor starts at the map centre. 14 columns give column 7.
                            cursorCol = mapCols>>1;
                            cursorRow = mapRows>>1;
                            otherCursorCol = cursorCol; otherCursorRow = cursorRow;
                            bufferWidth = cursorCol; bufferHeight = cursorRow;
                            pendingShot = -1;
                            aiTargetCol = -1; aiTargetRow = -1;
                            aiChainCol = -1; aiChainRow = -1;
                            endTurn = false;
                            actionCount = 0;
                            dirtyMask = 65535;
                            dirtyFlags = 65535;
                            setTarget(boardSide, cursorCol, cursorRow);
                            winnerSide = -1;
                            levelAwards = 0;
                            savedLevelAwards = 0;
                            dialogId = -1;
                            currentMessage = -1;
                            messageQueueIds = new int[20]; messageQueueSounds = new int[20];
                            messageQueueCount = 0;
                            clearMessageQueue();
                            messageClosing = false;
                            tipState = 0;
                            shotLog = new byte[2][196];
                            attackPhase = true;
                            barHeight = 21;
                            mapAreaHeight = 167;
                            panelUnit = null;
                            panelUnitName = null;
                            softKeyState = 0;
                            turnSnapshot = null; replayLog = null;
                            replayLength = 0;
                            replaying = false;
                            // tutorialStep starts at 0 only when currentStage is 0. Otherwise it starts
                            // at 65535.
                            tutorialStep = currentStage == 0 ? 0 : 65535;
                            if((flags & 8) == 0 || currentSide == opponentSide) {
                                forceRedraw = true;
                            }
                            for(int slot = 0; slot < 2; slot++) {
                                turnCounts[slot] = 0;
                                lastCursorX[slot] = -1; lastCursorY[slot] = -1;
                            }
                            hintTimer = 0;
                            for(int slot = 0; slot < particles.length; slot++) {
                                particles[slot] = 0;
                            }
                            blockedSide = -1;
                            blockedTurns = 0;
                            checkSum = 0;
                            hasSave = false;
                            bestTime = 0;
                            bestSet = false;
                            timerOn = false;
                            clearEffects();
                            clearAllLists();
                            loadPercent = 96;
                            break;
                        case 13:
                            System.gc();
                            loadPercent = 100;
                            break;
                        default:
                            pauseFlag = true;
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
            if(stageTitleId >= 0 && stageTextId >= 0) {
                // playerArmy 0 draws the banner in dark blue with a blue border. Any other value uses
                // dark red with a red border.
                screenGraphics.setColor(playerArmy == 0 ? 0x50 : 0x500000);
                screenGraphics.fillRect(0, 47, 176, 96);
                screenGraphics.setColor(playerArmy == 0 ? 0x3040d0 : 0xd04030);
                screenGraphics.drawRect(-1, 47, 178, 96);
                sprites[1].palette = 0;
                sprites[1].drawText(screenGraphics, getSectionBytes(stageTitleId), (176>>1), 47 + 10, Graphics.HCENTER | Graphics.VCENTER);
                sprites[0].palette = 0;
                byte[] labelBytes = getSectionBytes(stageTextId);
                sprites[0].layoutText(labelBytes, 166, true);
                sprites[0].drawText(screenGraphics, labelBytes, (176>>1), 47 + 26, Graphics.HCENTER);
                if(isStageValid()) {
                    sprites[1].palette = 0;
                    byte[] digitBytes = getSectionBytes(9984);
                    int labelWidth = sprites[1].textWidth(digitBytes, 0, digitBytes.length - 1);
                    // configValues[10] from 1 to 3 gives difficulty 0, and 4 to 6 gives 1. The
                    // result indexes difficultyNames, so it must stay inside that table.
                    difficulty = (configValues[10] - 1) / 3;
                    sprites[1].drawText(screenGraphics, digitBytes, 0 + 6, 47 + 84, Graphics.TOP | Graphics.LEFT);
                    sprites[1].drawText(screenGraphics, getSectionBytes(difficultyNames[difficulty]), 6 + labelWidth, 47 + 84, Graphics.TOP | Graphics.LEFT);
                }
            }
            if(loadPercent != -1) {
                screenGraphics.setClip(10, 0, 176 - 10 - 10, 220);
                screenGraphics.setColor(0x3f45ff);
                if(sprites != null && sprites[0] != null) sprites[0].drawString(screenGraphics, new StringBuffer().append("").append(loadPercent).append("%").toString(), 176>>1, 220 - 18, Graphics.HCENTER);
                // The bar fills 156 pixels between 10-pixel margins. At 50%, it is 78 pixels wide.
                screenGraphics.fillRect(10, 220 - 10, loadPercent*(176 - 10 - 10)/100, 5);
            }
        } else if(stage == 5) {
            setBannerIds(-1, -1);
            loadBank(1);
            nextRandomStatic(2);
            loadPercent = 0;
            if(stageTextId < -1) {
                // A stageTextId below -1 selects a stageTexts row: -2 gives row 0. The row holds
                // stageTitleId/stageTextId pairs, and an even index picks one pair at random.
                short[] pair = stageTexts[-stageTextId-2];
                int index = nextRandomStatic(pair.length>>1)<<1;
                stageTitleId = pair[index+0]; stageTextId = pair[index+1];
            }
        } else if(stage == 4) {
            activeCell = null;
        }
    }

    // All three text slots share one font sprite.
    private static void initFonts() {
        sprites[0] = createSprite(61);
        sprites[0].spacing = 2;
        sprites[1] = (sprites[0]);
        sprites[2] = (sprites[0]);
    }

    private static void buildFontFrames() {
        // fontBuilt records that the font frames are built. It stops a second build and makes release
        // a no-op when nothing was built.
        if(fontBuilt) return;
        for (int idx = 0; idx < sprites[0].paletteCount; ++idx) {
            sprites[0].buildFrame(idx, 0, -1, -1);
        }
        fontBuilt = true;
    }

    private static void releaseFontFrames() {
        if (!fontBuilt) return;
        // All three text slots share this sprite, so releasing it frees the frames for all of
        // them.
        sprites[0].releaseFrames();
        fontBuilt = false;
    }

	/**
	 * 24 unit types with 12 shorts each: 8 fixed stats, up to 2 entries at 8..9 and up to 2 at
	 * 10..11. For example, type 3 starts at 36 and its first entry is at 44.
	 */
	private static void loadUnitStats() {
		try {
			unitStats = new short[288];
			DataInputStream dis = openDataStream(54);
			dis.readInt();
			for (int i = 0; i < 24; i++) {
				int off = i * 12;
				unitStats[off + 0] = dis.readShort();
				unitStats[off + 1] = dis.readShort();
				unitStats[off + 2] = dis.readShort();
				unitStats[off + 3] = dis.readShort();
				unitStats[off + 4] = dis.readShort();
				unitStats[off + 5] = dis.readShort();
				unitStats[off + 6] = dis.readShort();
				unitStats[off + 7] = dis.readShort();
				int n1 = dis.readInt();
				for (int j = 0; j < n1; j++)
					unitStats[off + 8 + j] = dis.readShort();
				int n2 = dis.readInt();
				for (int j = 0; j < n2; j++)
					unitStats[off + 10 + j] = dis.readShort();
			}
			dis.close();
		} catch (Exception ex) { 
		}
	}

	/**
	 * 11 levels with 31 ints each: 0 is the data id, 1 and 2 are tile-set streams (-1 means there
	 * is no second set), 3 is a mask byte, 4..6 are variants, and 7..30 hold 8 groups of cf values
	 * at 7 + k*cf. With cf = 3 this exactly fills 31.
	 */
	private static void loadThemeTable() {
		try {
			themeTable = new int[11 * 31];
			DataInputStream dis = openDataStream(55);
			dis.readInt();
			for (int i = 0; i < 11; i++) {
				themeTable[i * 31 + 0] = dis.readShort();
				themeTable[i * 31 + 1] = dis.readShort();
				themeTable[i * 31 + 2] = dis.readShort();
				int msk = dis.readByte();
				themeTable[i * 31 + 3] = msk;
				int n = dis.readInt();
				for (int j = 0; j < n; j++)
					themeTable[i * 31 + 4 + j] = dis.readInt();
				for (int k = 0; k < 8; k++) {
					int cf = dis.readInt();
					for (int j = 0; j < cf; j++)
						themeTable[i * 31 + 7 + k * cf + j] = dis.readInt();
				}
			}
			dis.close();
		} catch (Exception ex) { 
		}
	}

	private static void loadDialogScripts() {
		try {
			dialogScripts = new short[74][];
			animState = new byte[74];
			DataInputStream dis = openDataStream(56);
			dis.readInt();
			for (int i = 0; i < 74; i++) {
				animState[i] = dis.readByte();
				dialogScripts[i] = readShortArray(dis);
			}
			dis.close();
		} catch (Exception ex) { 
		}
	}

	private static void loadMessageTable() {
		try {
			messageTable = new short[65][4];
			DataInputStream dis = openDataStream(57);
			dis.readInt();
			for (int i = 0; i < 65; i++)
				for (int j = 0; j < 4; j++)
					messageTable[i][j] = dis.readShort();
			dis.close();
		} catch (Exception ex) { 
		}
	}

	private static void loadTipTable() {
		try {
			tipTable = new short[18][2];
			DataInputStream dis = openDataStream(58);
			dis.readInt();
			for (int i = 0; i < 18; i++)
				for (int j = 0; j < 2; j++)
					tipTable[i][j] = dis.readShort();
			dis.close();
		} catch (Exception ex) { 
		}
	}

	private static void loadSineTable() {
		try {
			DataInputStream dis = openDataStream(59);
			sineTable = readShortArray(dis);
			dis.close();
		} catch (Exception ex) { 
		}
	}

	// A value of -1 in the record leaves the current setting unchanged.
	private static void applyStateRecord(DataInputStream dis, boolean apply) {
		try {
			byte stage = dis.readByte();
			// A stage number here first loads that whole stage, and the rest of this record is
			// then applied over it.
			if (apply && stage != -1)
				reloadStage(stage);
			int newFlags = dis.readInt();
			if (apply && newFlags != -1) flags = newFlags;
			int newBaseX = dis.readShort();
			if (apply && newBaseX != -1) baseX = (short) newBaseX;
			int titleId = dis.readShort();
			if (apply && titleId != -1) stageTitleId = (short) titleId;
			int textId = dis.readShort();
			if (apply && textId != -1) stageTextId = (short) textId;
			int tip = dis.readByte();
			if (apply && tip != -1) activeTip = tip;
			int shots = dis.readByte();
			if (apply && shots != -1) fixedShots = shots;
			int cols = dis.readByte();
			if (apply && cols != -1) mapCols = cols;
			int rows = dis.readByte();
			if (apply && rows != -1) mapRows = rows;
			int newTheme = dis.readByte();
			if (apply && newTheme != -1) theme = newTheme;
			int variant = dis.readByte();
			if (apply && variant != -1) themeVariant = variant;
			byte army = dis.readByte();
			// playerArmy and opponentArmy are kept complementary (0/1). A later opponentArmy byte in the same
			// record can still override this.
			if (apply && army != -1) {
				playerArmy = army;
				opponentArmy = 1 - playerArmy;
			}
			int player = dis.readByte();
			if (apply && player != -1) {
				playerSide = player;
				opponentSide = 1 - playerSide;
			}
			// This comes after the playerSide byte, so when both are present opponentSide wins and
			// playerSide is recomputed from it.
			int opponent = dis.readByte();
			if (apply && opponent != -1) {
				opponentSide = opponent;
				playerSide = 1 - opponentSide;
			}
			int otherArmy = dis.readByte();
			if (apply && otherArmy != -1) opponentArmy = otherArmy;
			// This byte is read only to keep the stream aligned. Its value is never used.
			dis.readByte();
			int turn = dis.readByte();
			if (apply && turn != -1) currentSide = turn;
			// For each side, max counts bytes, not units. Each entry takes 2 bytes, or 4 when its
			// second byte is not -1, which is why k is advanced inside the body as well.
			for (int side = 0; side < 2; side++) {
				int max = dis.readInt();
				// A count of 0 keeps that side's existing units. Any positive count replaces the
				// whole list.
				if (max > 0) unitCounts[side] = 0;
				int k;
				for (k = 0; k < max; k++) {
					int type = dis.readByte();
					unitTypes[side][unitCounts[side]++] = (byte) type;
					initEntity(side, unitCounts[side] - 1);
					k++;
					byte x = dis.readByte();
					// A second byte other than -1 starts a 3-byte block stored in record slots
					// 2..4, and bit 4 of slot 8 marks the unit as having it.
					if (x != -1) {
						int y = dis.readByte();
						k++;
						int dir = dis.readByte();
						k++;
						unitRecords[side][unitCounts[side] - 1][2] = x;
						unitRecords[side][unitCounts[side] - 1][3] = (byte) y;
						unitRecords[side][unitCounts[side] - 1][4] = (byte) dir;
						unitRecords[side][unitCounts[side] - 1][8] |= 4;
					}
				}
			}
		} catch (Exception ex) { 
		}
	}

	/**
	 * Stage records have varying lengths and no index, so reaching record N means parsing records
	 * 0..N-1 with apply off. Stage 26 has no record and only refreshes winScreen and loseScreen for
	 * the current playerArmy.
	 */
	private static void loadStage(int stage, boolean resumed) {
		if (stage == 26) {
			GameCanvas.currentStage = stage;
			winScreen = winScreens[playerArmy][GameCanvas.currentStage];
			loseScreen = loseScreens[playerArmy][GameCanvas.currentStage];
		} else {
			try {
				DataInputStream dis = openDataStream(62);
				dis.readInt();
				for (int i = 0; i < stage; i++) {
					applyStateRecord(dis, false);
				}
				// currentStage is set only after this, so the screen lookup below uses the playerArmy
				// that this record may have just changed.
				applyStateRecord(dis, true);
				dis.close();
				GameCanvas.currentStage = stage;
				GameCanvas.stageResumed = resumed;
				winScreen = winScreens[playerArmy][GameCanvas.currentStage];
				loseScreen = loseScreens[playerArmy][GameCanvas.currentStage];
			} catch (Exception ex) { 
			}
		}
	}

	private static void reloadStage(int stage) {
		loadStage(stage, false);
	}

	private static void loadTileSet(int slot, DataInputStream dis) {
		try {
			int w = dis.readByte();
			int h = dis.readByte();
			bankWidths[slot] = w;
			bankHeights[slot] = h;
			// This int is read only to advance the stream.
			int e = dis.readInt();
			levelData[slot] = new byte[h][w];
			for (int y = 0; y < h; y++) {
				byte[] rows = levelData[slot][y];
				for (int x = 0; x < w; x++)
					rows[x] = dis.readByte();
			}
			// The count is in shorts and each entry is 3 shorts (a type and two values), so 12
			// means 4 entries.
			int anz = dis.readInt();
			anz = anz / 3;
			for (int p = 0; p < anz; p++) {
				e = dis.readShort();
				switch (e) {
				case 0: {
					boardOrigins[0] = dis.readShort();
					boardOrigins[1] = dis.readShort();
					break;
				}
				case 1: {
					boardOrigins[2] = dis.readShort();
					boardOrigins[3] = dis.readShort();
					break;
				}
				case 2:
				case 3:
				case 4:
				// Types 2..5 append a particle whose kind is 0..3. dataCount is reset once per
				// level, so both tile sets add to the same list.
				case 5: {
					particleDx[dataCount] = dis.readShort();
					particleDy[dataCount] = dis.readShort();
					particleTable[dataCount] = (e - 2);
					dataCount++;
					break;
				}
				default:
					break;
				}
			}
		} catch (Exception ex) { 
		}
	}

	/**
	 * The bank has to be loaded before its bytes are read and is unloaded only after the sprite is
	 * built. Both tile sets are parsed before the frames are dropped.
	 */
	private static void loadLevelPart(int level, int variant) {
		int tilesId = themeTable[level * 31 + 0];
		int firstTileSet = themeTable[level * 31 + 1];
		int secondTileSet = themeTable[level * 31 + 2];
		int bank = entryBanks[tilesId];
		loadBank(bank);
		currentLevel = createSpriteFromBytes(readDataBytes(tilesId), variant, true);
		gridColor = themeTable[level * 31 + 4 + variant];
		dataCount = 0;
		// A level with no second tile set zeroes slot 1 so that its old size is not reused.
		loadTileSet(0, openDataStream(firstTileSet));
		if (secondTileSet != -1)
			loadTileSet(1, openDataStream(secondTileSet));
		else {
			levelData[1] = null;
			bankWidths[1] = (0);
			bankHeights[1] = (0);
		}
		currentLevel.rawData = null;
		unloadBank(bank);
		resetScrollTarget();
		System.gc();
	}

	/**
	 * Fixed 224x192 off-screen buffer.
	 */
	private static void createBackBuffer() {
		backWidth = (224);
		backHeight = (192);
		backImage = Image.createImage(backWidth, backHeight);
		backGraphics = backImage.getGraphics();
		System.gc();
	}

	private static void releaseLevel() {
		currentLevel = null;
		backImage = null;
		int m = 0;
		while (m < levelData.length)
			levelData[m++] = null;
	}

	/**
	 * Banks are switched only when a unit's data lives in a different bank than the previous one.
	 * The last bank is unloaded after the loop.
	 */
	private static void buildSpriteSet(int side, int army) {
		int last = -1;
		Sprite[] sprites = unitSprites[side];
		for (int i = 0; i < unitCounts[side]; i++) {
			int type = unitRecords[side][i][1];
			int spriteId = unitStats[type * 12 + 8 + army];
			int bank;
			// -1 and -2 both mean this type has no sprite for this index.
			if (spriteId == -1 || spriteId == -2)
				sprites[type] = null;
			else {
				if ((bank = entryBanks[spriteId]) != last) {
					if (last != -1)
						unloadBank(last);
					last = bank;
					loadBank(bank);
				}
				sprites[type] = createSpriteFromBytes(readDataBytes(spriteId), themeVariant, false);
			}
			int effect = -1;
			// Types 0, 1, 2 and 10 need effect sprites 2, 0, 1 and 3, which are loaded once and
			// shared by later units.
			switch (type) {
			case 0: {
				effect = 2;
				break;
			}
			case 1: {
				effect = 0;
				break;
			}
			case 2: {
				effect = 1;
				break;
			}
			case 10: {
				effect = 3;
				break;
			}
			default:
				break;
			}
			if (effect != -1 && particleSprites[effect] == null)
				particleSprites[effect] = loadSpriteWithFlag(95 + effect, true);
		}
		if (last != -1)
			unloadBank(last);
	}

	private static void clearSpriteSet() {
		for (int k = 0; k < unitSprites.length; k++)
			for (int g = 0; g < unitSprites[k].length; g++)
				unitSprites[k][g] = null;
	}

	private static void updateSprite(int side, byte[] record) {
		int typ = record[1];
		Sprite s = unitSprites[side][typ];
		if (s == null)
			return;
		byte[][] j = unitRecords[side];
		boolean larger = false;

		// The frames are rebuilt only from the last unit of this type in the list, so a batch of
		// updates rebuilds each type once.
		for (int k = record[0] + 1; k < unitCounts[side]; k++)
			if (typ == j[k][1]) {
				larger = true;
				break;
			}
		if (!larger) {
			s.releaseFrames();
			for (int c = 0; c < unitCounts[side]; c++) {
				if (typ == j[c][1]) {
					// Types 8, 10, 11 and 16 always use frame 0, types 3 and 17 are shifted by 4,
					// and type 9 adds four fixed frames.
					switch (typ) {
					case 8:
					case 10:
					case 16:
					case 11: {
						s.addFrame(themeVariant, 0);
						continue;
					}
					case 17: {
						s.addFrame(themeVariant, j[c][4] + 4);
						break;
					}
					case 3: {
						s.addFrame(themeVariant, j[c][4] + 4);
						break;
					}
					case 9: {
						s.addFrame(themeVariant, 0);
						s.addFrame(themeVariant, 4);
						s.addFrame(themeVariant, 1);
						s.addFrame(themeVariant, 5);
						continue;
					}
					default:
						break;
					}
					s.addFrame(themeVariant, j[c][4]);
				}
			}
		}
		System.gc();
	}

	private static void releaseResources() {
		releaseLevel();
		clearSpriteSet();
		for (int i = 0; i < unitList.length; i++)
			unitList[i] = null;
		particleSprites[5] = null;
		particleSprites[6] = null;
		for (int k = 0; k < 4; k++)
			particleSprites[k] = null;
		actionIconC = null;
		for (int k = 0; k < 2; k++)
			bannerSprites[k] = null;
		turnSnapshot = null;
		// replayLog is kept unless bit 3 of flags is set.
		if ((flags & (1 << 3)) != 0)
			replayLog = null;
		activeView = null;
		targetUnit = null;
		effectSprites[2] = null;
		downCell = null;
		System.gc();
	}

	private static void initSettings() {
		try {
			// Defaults are built only on the first call, and index 1 stays 0. Scores and counters
			// are reset on every call.
			if (configValues == null) {
				configValues = new int[(22)];
				configValues[(0)] = (jukebox.Jukebox.enabled ? 1 : 0);
				configValues[(2)] = (0);
				configValues[(3)] = (1);
				configValues[(4)] = (1);
				configValues[(5)] = (0);
				configValues[(6)] = (0);
				configValues[(7)] = (0);
				configValues[(8)] = (0);
				configValues[(9)] = (0);
				configValues[(10)] = (1);
				configValues[(11)] = (1);
				configValues[(12)] = (0);
				configValues[(13)] = (-1);
				configValues[(14)] = (0);
				configValues[(15)] = (0);
				configValues[(16)] = (0);
				configValues[(17)] = (0);
				configValues[(18)] = (0);
				configValues[(19)] = (0);
				configValues[(20)] = (0);
				configValues[(21)] = (0);
			}
			bestScores = new int[27];
			for (int i = 0; i < 27; i++)
				bestScores[i] = 0;
			counterSlots = new int[8];
			for (int i = 0; i < 8; i++)
				counterSlots[i] = 0;
			// The options and progress kept by storeSettings, when there are any.
			RecordStore store = RecordStore.openRecordStore("NBCO", true);
			if (store.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < configValues.length; i++)
					configValues[i] = dis.readInt();
				for (int i = 0; i < 27; i++)
					bestScores[i] = dis.readInt();
			}
			store.closeRecordStore();
			for (int k = 0; k < (22); k++)
				applySetting(k);
		} catch (Exception ex) { 
		}
	}

	private static void applySetting(int index) {
		switch (index) {
		case 0:
			// Turning sound on only sets the flag. Turning it off also stops playback.
			if (configValues[index] != 0) {
				if (!SoundManager.enabled) {
					SoundManager.enabled = true;
					return;
				}
			} else if (SoundManager.enabled) {
				SoundManager.releaseAll();
				SoundManager.enabled = false;
			}
			break;
		// Falls through to default once the sections are loaded.
		case 2:
			if (mapLayers == null)
				loadBankSections(0);
		default:
			break;
		}
	}

	/**
	 * The layout is positional with no lengths or version, so restoreState must read the same
	 * fields in the same order into arrays of the same sizes. A write error leaves a shorter
	 * buffer.
	 */
	private static byte[] saveState() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			for (int i = 0; i < unitRecords.length; i++) {
				for (int j = 0; j < unitRecords[i].length; j++) {
					dos.write(unitRecords[i][j]);
				}
			}
			for (int i = 0; i < cellHealth.length; i++) {
				for (int j = 0; j < cellHealth[i].length; j++) {
					dos.write(cellHealth[i][j]);
				}
			}
			for (int i = 0; i < attackMarks.length; i++) {
				for (int j = 0; j < attackMarks[i].length; j++) {
					dos.write(attackMarks[i][j]);
				}
			}
			for (int i = 0; i < shotGrids.length; i++) {
				dos.write(shotGrids[i]);
			}
			for (int i = 0; i < shotLog.length; i++) {
				dos.write(shotLog[i]);
			}
			for (int i = 0; i < shotLogLength.length; i++) {
				dos.writeInt(shotLogLength[i]);
			}
			for (int i = 0; i < turnCounts.length; i++) {
				dos.writeInt(turnCounts[i]);
			}
			dos.writeInt(blockedSide);
			dos.writeInt(blockedTurns);
			dos.writeInt(checkSum);
			dos.writeBoolean(hasSave);
			dos.writeInt(bestTime);
			dos.writeBoolean(bestSet);
			dos.writeInt(currentSide);
			dos.write(unitsAfloat);
			dos.writeInt(frameOffsets[0]);
			dos.writeInt(frameOffsets[1]);
			for (int i = 0; i < specialCharge.length; i++) {
				dos.writeInt(specialCharge[i]);
			}
			for (int i = 0; i < areaOffsets.length; i++) {
				dos.writeInt(areaOffsets[i]);
			}
		} catch (Exception e) {
		}

		return bos.toByteArray();
	}

	/**
	 * A short or failed read stops restoring at that field and keeps the values restored so far.
	 */
	private static void restoreState(byte[] data) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			for (int i = 0; i < unitRecords.length; i++) {
				for (int j = 0; j < unitRecords[i].length; j++) {
					dis.read(unitRecords[i][j]);
				}
			}
			for (int i = 0; i < cellHealth.length; i++) {
				for (int j = 0; j < cellHealth[i].length; j++) {
					dis.read(cellHealth[i][j]);
				}
			}
			for (int i = 0; i < attackMarks.length; i++) {
				for (int j = 0; j < attackMarks[i].length; j++) {
					dis.read(attackMarks[i][j]);
				}
			}
			for (int i = 0; i < shotGrids.length; i++) {
				dis.read(shotGrids[i]);
			}
			for (int i = 0; i < shotLog.length; i++) {
				dis.read(shotLog[i]);
			}
			for (int i = 0; i < shotLogLength.length; i++) {
				shotLogLength[i] = dis.readInt();
			}
			for (int i = 0; i < turnCounts.length; i++) {
				turnCounts[i] = dis.readInt();
			}
			blockedSide = dis.readInt();
			blockedTurns = dis.readInt();
			checkSum = dis.readInt();
			hasSave = dis.readBoolean();
			bestTime = dis.readInt();
			bestSet = dis.readBoolean();
			currentSide = dis.readInt();
			dis.read(unitsAfloat);
			frameOffsets[0] = dis.readInt();
			frameOffsets[1] = dis.readInt();
			for (int i = 0; i < specialCharge.length; i++) {
				specialCharge[i] = dis.readInt();
			}
			for (int i = 0; i < areaOffsets.length; i++) {
				areaOffsets[i] = dis.readInt();
			}
		} catch (Exception e) {
		}
	}

    /**
     * Event 2 runs load step stateFrames, 3 draws, 4 releases buffers and bank 3, and 5 clears
     * the round flags.
     */
    private static void handleLoadEvent(int event) {
        if (event == 2) {
            // For steps 0-6 the loop ends only once queueCount reaches 0, so dequeue has to lower
            // it.
            if (stateFrames <= 6) {
                clearKeys();
                while (queueCount > 0) {
                    dequeue();
                }
            }
            switch (stateFrames) {
                case 0:
                    buildFontFrames();
                    break;
                case 1:
                    resetState();
                    initTextureSlots();
                    loadDataFile(60);
                    break;
                case 2:
                    loadBank(3);
                    if (loadingSprite == null) {
                        loadingSprite = loadSpriteWithFlag(66, false);
                    }
                    break;
                case 3:
                    // While soundOn is set, this pass inserts only cell 267 and clears the flag.
                    // The result screen is not inserted in the same call.
                    if (soundOn) {
                        pushLayer(267);
                        soundOn = false;
                        break;
                    }
                    // The winner picks the win or lose screen, and anything else picks cell 1.
                    // Both are then reset to 1 so later rounds default to cell 1 unless commands
                    // 192/193 set them.
                    if (winnerSide == playerSide) {
                        pushLayer(winScreen);
                    } else if (winnerSide == opponentSide) {
                        pushLayer(loseScreen);
                    } else {
                        pushLayer(1);
                    }
                    winScreen = 1;
                    loseScreen = 1;
                    pageIndex = -1;
                    break;
                default:
                    // The end-game request from requestEndGame is consumed here, returning before
                    // pollKeys and updateEvents run.
                    if (gameOver) {
                        gameOver = false;
                        endGame();
                        return;
                    }
                    break;
            }
            pollKeys();
            updateEvents(83);
            if (stateFrames == 5 && showingLoadBar) {
                showingLoadBar = false;
                return;
            }
        } else {
            if (event == 3) {
                if (showingLoadBar) {
                    // The black fill and the loading text are drawn only once after command 200
                    // sets the flag. Later frames just extend the bar.
                    if (loadScreenDirty) {
                        screenGraphics.setColor(0);
                        screenGraphics.setClip(0, 0, 176, 220);
                        screenGraphics.fillRect(0, 0, 176, 220);
                        sprites[1].palette = 1;
                        sprites[1].drawString(screenGraphics, getSectionBytes(564), 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                        loadScreenDirty = false;
                    }
                    bannersDirty = false;
                    // Loading progress bar
                    screenGraphics.setColor(4146687);
                    // The bar grows with each load step. Step 0 draws 26 px, and step 5 draws 156
                    // px, spanning x 10 to 166 and leaving 10 px at each side of the 176-pixel
                    // screen.
                    screenGraphics.fillRect(10, 210, (stateFrames + 1) * 156 / 6, 5);
                    return;
                }
                bannersDirty = true;
                paintLayers(screenGraphics);
                return;
            }
            if (event == 5) {
                gameOver = false;
                stageResumed = false;
                introSoundPlayed = false;
                return;
            }
            if (event == 4) {
                setBanners(null, null);
                popAllLayers();
                unloadBank(3);
            }
        }
    }

    /**
     * The low 16 bits of target name the item and the high 16 bits its screen. The method always
     * returns false.
     */
    private static boolean executeCommand(int command, int target, int arg, int value) {
        switch (command) {
            case 8:
                switch (target & 0xffff) {
                    case 1055:
                        setupScreen(target);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (target & 0xffff) {
                    case 1055:
                        {
                            int previousPage = GameCanvas.textPage;
                            // The short-circuit matters: pageDelay is only counted down while key
                            // 4352 is not held. Holding 4352 or letting the countdown reach 0
                            // moves to the next page.
                            if (!isKeyPressed(4352) && --pageDelay > 0) {
                                if (isKeyPressed(1028)) {
                                    GameCanvas.textPage = (GameCanvas.textPage - 1 + 1) % 1;
                                }
                            } else {
                                GameCanvas.textPage = (GameCanvas.textPage + 1) % 1;
                            }
                            // A page change restarts the 36-tick countdown and redraws the item,
                            // using the high half of target as the screen and the low half as the
                            // item.
                            if (GameCanvas.textPage != previousPage) {
                                pageDelay = 36;
                                markChain(target >> 16 & 0xffff, target & 0xffff);
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 17:
                if (loadedScript == 106) {
                    switch (target) {
                        case 16:
                            drawStatusBar(target);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (target) {
                    case 540:
                    case 550:
                    case 569:
                    case 575:
                    case 594:
                    case 626:
                    case 632:
                        drawResultsTable(target, 5);
                        break;
                    case 556:
                    case 581:
                    case 600:
                    case 613:
                    case 638:
                    case 654:
                        drawResultsTable(target, 6);
                        break;
                    case 1055:
                        drawTitleText();
                        break;
                    default:
                        break;
                }
                break;
            case 21:
            case 169:
                if (arg == 0) {
                    SoundManager.releaseAll();
                    break;
                }
                // In state 1, sound 135 plays once until event 5 clears introSoundPlayed. The
                // guard applies only while sound is enabled.
                if ((stateStack[stateTop] & 0x7fffffff) == 1 && arg == 135 && SoundManager.enabled) {
                    if (introSoundPlayed) {
                        break;
                    }
                    introSoundPlayed = true;
                }
                // arg 0 stops playback. Otherwise value 0 plays the sound once, and any other
                // value loops it.
                if (value == 0) {
                    SoundManager.playOnce(arg);
                    break;
                }
                SoundManager.playLoop(arg);
                break;
            case 128:
                loadStage(26, false);
                requestEndGame();
                break;
            case 129:
                GameCanvas.flags = 0;
                break;
            case 130:
                // 65535 stands for a random value
                if (arg < 12) {
                    // arg 0-11 address bits of flags. value 0 clears the bit, and any other value
                    // sets it.
                    if (value == 0) {
                        GameCanvas.flags &= ~(1 << arg);
                        break;
                    }
                    GameCanvas.flags |= 1 << arg;
                    break;
                }
                if (arg == 12) {
                    fixedShots = value;
                    break;
                }
                if (arg == 13) {
                    baseX = (short) value;
                    break;
                }
                if (arg == 14) {
                    stageTitleId = (short) value;
                    break;
                }
                if (arg == 15) {
                    // The short cast turns 65535 into -1. That makes activeTip >= 0 false for
                    // commands 139 and 198.
                    activeTip = (short) value;
                    break;
                }
                if (arg == 16) {
                    mapCols = value;
                    break;
                }
                if (arg == 17) {
                    mapRows = value;
                    break;
                }
                if (arg == 18) {
                    theme = value == 65535 ? nextRandom(11) : value;
                    break;
                }
                if (arg == 19) {
                    // The random bound is entry 3 of the theme's 31-int row in themeTable.
                    // Theme 2 reads index 65, so arg 18 must run before 19.
                    themeVariant = value == 65535 ? nextRandom(themeTable[theme * 31 + 3]) : value;
                    break;
                }
                if (arg == 20) {
                    // Sides are 0 and 1, so the opponent is always the other one.
                    playerSide = value == 65535 ? nextRandom(2) : value;
                    opponentSide = 1 - playerSide;
                    break;
                }
                if (arg == 21) {
                    if (value == 65535) {
                        playerArmy = nextRandom(2);
                    } else if (value != 65533 && value != 65532) {
                        playerArmy = value;
                    } else {
                        playerArmy = configValues[18];
                    }
                    opponentArmy = 1 - playerArmy;
                    break;
                }
                if (arg == 22) {
                    if (value != 65533 && value != 65532) {
                        animFrame = value == 65535 ? nextRandom(2) : value;
                        break;
                    }
                    animFrame = configValues[19];
                    break;
                }
                if (arg == 25) {
                    if (value != 65533 && value != 65532 && value == 65535) {
                        nextRandom(2);
                    }
                    break;
                }
                if (arg == 26) {
                    currentSide = value == 65535 ? nextRandom(2) : value;
                    break;
                }
                if (arg == 27) {
                    unitCounts[0] = 0;
                    unitCounts[1] = 0;
                    break;
                }
                if (arg == 28) {
                    unitCounts[0] = 0;
                    break;
                }
                if (arg == 29) {
                    unitCounts[1] = 0;
                    break;
                }
                if (arg == 30) {
                    // unitCounts[side] is the next free slot, and after the increment count - 1
                    // indexes the new unit. Command 30 adds the type to both sides.
                    unitTypes[0][unitCounts[0]++] = (byte) value;
                    initEntity(0, unitCounts[0] - 1);
                    unitTypes[1][unitCounts[1]++] = (byte) value;
                    initEntity(1, unitCounts[1] - 1);
                    break;
                }
                if (arg == 31) {
                    unitTypes[0][unitCounts[0]++] = (byte) value;
                    initEntity(0, unitCounts[0] - 1);
                    break;
                }
                if (arg == 32) {
                    unitTypes[1][unitCounts[1]++] = (byte) value;
                    initEntity(1, unitCounts[1] - 1);
                    break;
                }
                if (arg == 33) {
                    // The short cast turns 65535 into -1, which matches neither side.
                    // handleLoadEvent then inserts cell 1.
                    winnerSide = (short) value;
                }
                break;
            case 131:
                {
                    stageResumed = false;
                    // Code 65533 replays the current stage. Flags are saved and restored only in
                    // that case, so a replay leaves them unchanged while other scenes keep their
                    // flag changes.
                    int savedFlags = GameCanvas.flags;
                    int scene = arg;
                    if (arg == 65533) {
                        scene = GameCanvas.currentStage;
                    }
                    runScene(scene);
                    if (arg == 65533) {
                        GameCanvas.flags = savedFlags;
                    }
                    break;
                }
            case 132:
                {
                    // Codes: 65535 is configValues[11] lowered by random(4), never below 1. 65533
                    // and 65534 resume configValues[13] unless it is -1. 65532 reloads the last
                    // level. 65531 is the next stage.
                    boolean resumed = false;
                    if (arg == 65535) {
                        if ((arg = configValues[11] - nextRandom(4)) < 1) {
                            arg = 1;
                        }
                    } else if (arg == 65533) {
                        if (configValues[13] == -1) {
                            arg = configValues[11];
                        } else {
                            arg = configValues[13];
                            resumed = true;
                        }
                    } else if (arg == 65534) {
                        if (configValues[13] == -1) {
                            // Without a saved level, a configValues[10] of 19 is stepped down to
                            // 18.
                            if ((arg = configValues[10]) == 19) {
                                arg--;
                            }
                        } else {
                            arg = configValues[13];
                            resumed = true;
                        }
                    } else if (arg == 65532) {
                        arg = configValues[12];
                    } else if (arg == 65531) {
                        arg = GameCanvas.currentStage + 1;
                    }
                    // The chosen level is remembered here so that code 65532 can reload it later.
                    configValues[12] = arg;
                    loadStage(arg, resumed);
                    break;
                }
            case 133:
                // Snapshots are taken only during play (state 5) on a nonzero stage.
                if (canSnapshot() && GameCanvas.currentStage != 0 && (stateStack[stateTop] & 0x7fffffff) == 5) {
                    turnSnapshot = saveState();
                }
                break;
            case 134:
                gameThread = null;
                break;
            case 136:
                setKeyState(arg, value);
                applyKeyState();
                break;
            case 139:
                if (activeTip >= 0) {
                    sendEndTurn();
                    leaveLevel(false);
                }
                break;
            case 140:
                setKeyState(4352, -1);
                if (arg == 1) {
                    int maxCount = -1;
                    // maxCount starts at -1 and ends as the larger per-side count of units whose
                    // type row (12 shorts each) has entry 6 equal to 1.
                    for (int side = 0; side < 2; side++) {
                        int count = 0;
                        for (int unit = 0; unit < unitCounts[side]; unit++) {
                            if (unitStats[unitRecords[side][unit][1] * 12 + 6] == 1) {
                                count++;
                            }
                        }
                        if (count > maxCount) {
                            maxCount = count;
                        }
                    }
                    int lineHeight = sprites[1].getLineHeight();
                    // Worked example with lineHeight 10 and maxCount 3: 5+10+5+12*2+10+5 = 59, so
                    // the top is (220-59)>>1 = 80. With maxCount 0, the -1 row factor removes one
                    // (lineHeight + 2) step.
                    panelHeight = 5 + lineHeight + 5 + (lineHeight + 2) * (maxCount - 1) + lineHeight + 5;
                    setField(target, 4, panelHeight);
                    // Subtraction binds tighter than the shift, so this is (220 - panelHeight) /
                    // 2. It centres the panel vertically on the 220-pixel screen.
                    setField(target, 2, 220 - panelHeight >> 1);
                    break;
                }
                // Any other arg flips viewSide between 0 and 1 and redraws.
                viewSide = 1 - viewSide;
                markChain(target >> 16 & 0xffff, target & 0xffff);
                break;
            case 141:
                {
                    // Multiplying by 100 and dividing by 100 leaves count * 50, so 7 flags give
                    // 350. The total also adds all 27 stage scores.
                    int flagScore = countBits(configValues[14]) * 50 * 100 / 100;
                    int bonusScore = countSetFlags() * 50 * 100 / 100;
                    int total = flagScore + bonusScore;
                    for (int stage = 0; stage < 27; stage++) {
                        total += bestScores[stage];
                    }
                    writeText((short) 3853, new StringBuffer().append("").append(total).toString());
                    writeText((short) 3858, new StringBuffer().append("").append(flagScore).toString());
                    writeText((short) 3861, new StringBuffer().append("").append(bonusScore).toString());
                    writeText((short) 3850, new StringBuffer().append("").append(configValues[17]).toString());
                    // With no count, field 3849 is overwritten with 30 spaces so earlier text does
                    // not remain.
                    if (configValues[17] > 0) {
                        copyEntry((short) 3849, (short) configValues[16]);
                        break;
                    }
                    writeText((short) 3849, "                              ");
                    break;
                }
            case 142:
                // Zero or negative scores are shown as 0.
                if (bestScores[arg] > 0) {
                    writeText((short) 3850, new StringBuffer().append("").append(bestScores[arg]).toString());
                    break;
                }
                writeText((short) 3850, "0   ");
                break;
            case 164:
                requestEndGame();
                break;
            case 170:
                pageIndex = arg;
                break;
            case 171:
                // The screen half of target is kept, and the low half is replaced by arg or value
                // depending on the setting.
                switchSlot((target >> 16 & 0xffff) << 16 | (SoundManager.enabled ? arg : value));
                break;
            case 172:
                switchSlot((target >> 16 & 0xffff) << 16 | (configValues[4] == 1 ? arg : value));
                break;
            case 173:
                switchSlot((target >> 16 & 0xffff) << 16 | (configValues[3] == 1 ? arg : value));
                break;
            case 174:
                if (configValues[5] == 0) {
                    switchSlot((target >> 16 & 0xffff) << 16 | arg);
                    break;
                }
                if (configValues[5] == 1) {
                    switchSlot((target >> 16 & 0xffff) << 16 | value);
                }
                break;
            case 178:
                setHidden((target >> 16 & 0xffff) << 16 | arg, false);
                break;
            case 179:
                assignValue(winScreens[0], arg, value);
                break;
            case 180:
                assignValue(winScreens[1], arg, value);
                break;
            case 181:
                assignValue(loseScreens[0], arg, value);
                break;
            case 182:
                assignValue(loseScreens[1], arg, value);
                break;
            case 183:
                // Entry arg is enabled only when value is below configValues[10]. A value of 4
                // enables entries 0-3, and a value of 1 also disables items 374 and 375.
                setHidden((target >> 16 & 0xffff) << 16 | arg, value < configValues[10]);
                if (configValues[10] == 1) {
                    setHidden(374, false);
                    setHidden(375, false);
                }
                break;
            case 184:
                // X position steps 23 px per chapter: chapter 2 gives 54.
                setField(target, 1, 8 + difficulty * 23);
                switch (target) {
                    case 564:
                    case 589:
                    case 608:
                    case 621:
                    case 646:
                    case 662:
                        setField(target, 8, difficulty);
                        break;
                    default:
                        break;
                }
                break;
            case 185:
                fullVersionUrl = fullVersionKey;
                gameThread = null;
                break;
            case 187:
                if (configValues[10] <= 1 && configValues[13] == -1) {
                    pushLayer(arg);
                    break;
                }
                pushLayer(value);
                break;
            case 188:
                if (configValues[7] == 0 && configValues[10] == 1 && configValues[13] == -1) {
                    pushLayer(arg);
                    break;
                }
                pushLayer(value);
                break;
            case 189:
                if (arg == 17) {
                    for (int stage = 0; stage < 27; stage++) {
                        bestScores[stage] = 0;
                    }
                }
                // Values are stored as shorts, so 65535 becomes -1, which is the "none" value
                // tested in configValues[13]. Writing entry 17 first zeroes all 27 stage scores.
                configValues[arg] = (short) value;
                applySetting(arg);
                opponentArmy = 1 - playerArmy;
                break;
            case 190:
                storeSettings();
                break;
            case 192:
            case 193:
                // Command 192 applies when side 0 has the turn, and 193 when side 1 has it. Zeros
                // become 1 so cell 0 is never inserted as a result screen.
                if (playerArmy == 0 && command == 192 || playerArmy == 1 && command == 193) {
                    if (arg == 0) {
                        arg = 1;
                    }
                    if (value == 0) {
                        value = 1;
                    }
                    winScreen = arg;
                    loseScreen = value;
                }
                break;
            case 194:
                repaintMap = true;
                break;
            case 195:
                leaveLevel(false);
                break;
            case 196:
                // Resuming needs state 5, no animation running, and no selected unit (65535).
                // Command 197 adds the condition that no tutorial is active.
                if ((stateStack[stateTop] & 0x7fffffff) == 5 && !skipReplay && animationTimer == 0 && tutorialStep == 65535) {
                    leaveLevel(false);
                    setOverlay(null);
                    resumePlay();
                }
                break;
            case 197:
                setHidden((target >> 16 & 0xffff) << 16 | arg,
                        (stateStack[stateTop] & 0x7fffffff) == 5 && !skipReplay && animationTimer == 0 && tutorialStep == 65535 && currentMessage == -1);
                break;
            case 198:
                setHidden((target >> 16 & 0xffff) << 16 | arg, activeTip >= 0 && currentMessage != 43);
                break;
            case 199:
                if (currentSide == playerSide && (stateStack[stateTop] & 0x7fffffff) == 5) {
                    leaveLevel(false);
                    passTurn();
                }
                break;
            case 200:
                leaveLevel(true);
                enterPause();
                loadScreenDirty = true;
                break;
            case 201:
                pushLayer(value);
                break;
            case 202:
                if (currentSide == playerSide && (stateStack[stateTop] & 0x7fffffff) == 12 && canAct(arg)) {
                    performAction(arg);
                }
                break;
            case 203:
                if (overlayData != null) {
                    placeOverlay(overlayId, overlayData);
                    centerOverlay(overlayX, overlayY);
                    // Keep the box on screen
                    int width = readField(target, 3);
                    int left;
                    // Clamp examples with width 60: overlayX 10 gives left -20, which becomes 0.
                    // overlayX 170 gives left 140, which is capped at 176-60 = 116. The same is
                    // done vertically against 220.
                    if ((left = overlayX - width / 2) < 0) {
                        left = 0;
                    }
                    if (left > 176 - width) {
                        left = 176 - width;
                    }
                    int height = readField(target, 4);
                    int top;
                    if ((top = overlayY - height / 2) < 0) {
                        top = 0;
                    }
                    if (top > 220 - height) {
                        top = 220 - height;
                    }
                    setField(target, 1, left);
                    setField(target, 2, top);
                }
                break;
            case 204:
                // Three levels form a chapter: levels 1-3 give 0, 4-6 give 1, and 7 gives 2.
                difficulty = (configValues[10] - 1) / 3;
                copyEntry((short) 3843, difficultyNames[difficulty]);
                writeText((short) 3845,
                        new StringBuffer().append("").append(countBits(configValues[14])).append(" ").append(new String(getSectionBytes(3863)))
                        .append(" ").append(30).toString());
                writeText((short) 3847,
                        new StringBuffer().append("").append(countSetFlags()).append(" ").append(new String(getSectionBytes(3863)))
                        .append(" ").append(18).toString());
                writeText((short) 3841,
                        new StringBuffer().append("").append(new String(getSectionBytes(3864))).append(configValues[8]).append(" ")
                        .append(new String(getSectionBytes(3856))).append(configValues[9]).toString());
                break;
            case 205:
                difficulty = (configValues[10] - 1) / 3;
                copyEntry((short) 3843, difficultyNames[difficulty]);
                setField(369, 8, difficulty);
                break;
            case 206:
                // A clear bit arg shows frame 3, and a set bit shows frame 2.
                if ((configValues[14] & 1 << arg) == 0) {
                    setField(53, 8, 3);
                    break;
                }
                setField(53, 8, 2);
                break;
            case 207:
                fullRedraw = (configValues[15] & 1 << arg) != 0;
                setField(157, 8, fullRedraw ? 2 : 3);
                break;
            case 208:
                {
                    // Put the version, padded to 6 characters, at the '*' marker
                    byte[] text = getSectionBytes(6400);
                    int pos = 0;
                    while (true) {
                        if (pos >= text.length) {
                            break;
                        }
                        if (text[pos] == 42) {
                            int written;
                            for (written = 0; written < appVersion.length(); written++) {
                                text[pos++] = (byte) appVersion.charAt(written);
                            }
                            for (; written < 6; written++) {
                                text[pos++] = 32;
                            }
                            break;
                        }
                        pos++;
                    }
                    break;
                }
            case 209:
                // Shift binds tighter than AND, so the mask is value * 2. With value = 8, ticks 0-15
                // give 0 (frame 0) and ticks 16-31 give 16 (frame 1), so each frame lasts 2 * value
                // ticks. This only alternates cleanly when value is a power of two.
                if ((framesDrawn & value << 1) < value) {
                    setItemFrame(arg >> 16 & 0xffff, arg, 0);
                    break;
                }
                setItemFrame(arg >> 16 & 0xffff, arg, 1);
                break;
            case 213:
                setActive(false);
                clearKeys();
                pushLayer(27);
                break;
            case 214:
                setHidden(672, false);
                setField(673, 7, 2648);
                break;
            case 216:
                cacheView(arg, value);
                break;
            case 217:
                refreshScreen();
                break;
            default:
                break;
        }
        return false;
    }

    private static void cacheView(int id, int palette) {
        int slot;
        // Searches the 32 cache slots for id. A slot already prepared with the same palette is
        // reused as is. Otherwise the old sprite is released and rebuilt.
        for (slot = 0; slot < 32 && textureIds[slot] != id; slot++) {}
        Sprite view;
        if ((view = textureSprites[slot]) == null) {
            view = new Sprite();
        } else {
            if (view.palette == palette) {
                return;
            }
            view.releaseFrames();
        }
        view.load(readDataBytes(textureIds[slot]), 0);
        view.buildFrame(palette, 0, -1, -1);
        view.palette = palette;
        // Dropping the raw bytes and running gc frees the source data once the sprite is prepared.
        view.rawData = null;
        textureSprites[slot] = view;
        System.gc();
    }

    private static void requestEndGame() {
        gameOver = true;
    }

    private static void assignValue(int[] values, int index, int value) {
        // Index 65535 fills every entry with value.
        if (index == 65535) {
            for (int i = 0; i < values.length; i++) {
                values[i] = value;
            }
            return;
        }
        values[index] = value;
    }

    private static void setupScreen(int item) {
        textBoxTop = totalHeight(item);
        textBoxHeight = readField(item, 4);
        textPage = 0;
        pageDelay = 36;
        textHeight = 1;
        // Lines are newline bytes plus one, scaled by line pitch. 3 newlines with height 12 and
        // spacing 2 give 4 * 14 = 56.
        for (int chunk = 0; chunk < 1; chunk++) {
            byte[] text;
            for (int i = (text = getSectionBytes(extraIds[0])).length - 1; i >= 0; i--) {
                if (text[i] == 10) {
                    textHeight++;
                }
            }
        }
        textHeight *= sprites[0].spacing + sprites[0].getLineHeight();
    }

    private static void drawTitleText() {
        // The clip trims 3 px at the top and bottom of the box. Text is centred at x 88, half of
        // 176.
        screenGraphics.setClip(0, textBoxTop + 3, 176, textBoxHeight - 6);
        Sprite menu;
        (menu = sprites[0]).palette = 0;
        int centerY = textBoxTop + (textBoxHeight >> 1);
        menu.drawText(screenGraphics, getSectionBytes(extraIds[textPage]), 88, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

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
			int previousIndex = GameCanvas.cursorIndex;
			GameCanvas.cursorJumped = false;
			if (GameCanvas.cursorIndex != -1)
			{
				byte[] unit;
				// Direction and position are saved before key handling so that a change can be
				// detected below.
				oldDir = (unit = GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndex])[4];
				oldX = unit[2];
				oldY = unit[3];
			}
			handleCursorKeys();
			// Auto placement first drops any preview, so the preview is not left in the list next
			// to the placed copy.
			if ((GameCanvas.flags & 1) != 0 || isKeyPressed(1) && GameCanvas.tutorialStep >= 4)
			{
				GameCanvas.autoPlacing = true;
				if (GameCanvas.dragging)
				{
					removeLastFromList(GameCanvas.currentSide);
					refreshVisible(GameCanvas.currentSide);
					GameCanvas.dragging = false;
				}
			}
			if (GameCanvas.autoPlacing)
			{
				// One waiting unit is placed per tick, and the method returns early until none are
				// left. After that the cursor is re-centred and nothing stays selected.
				GameCanvas.autoPlacing = addUnitToList(GameCanvas.currentSide);
				if (GameCanvas.autoPlacing)
				{
					return;
				}
				GameCanvas.cursorCol = GameCanvas.mapCols >> 1;
				GameCanvas.cursorRow = GameCanvas.mapRows >> 1;
				GameCanvas.cursorIndex = -1;
			}
			if (!GameCanvas.autoPlacing && GameCanvas.cursorIndex != -1)
			{
				if (GameCanvas.stateFrames % 120 == 0)
				{
					if (GameCanvas.tutorialStep == 65535)
					showDialog(15);
					else showTutorialDialog();
				}
				byte[] unit = GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndex];
				short speed = GameCanvas.unitStats[unit[1] * 12 + 3];
				byte orig_dir = unit[4];
				unit[2] = (byte) GameCanvas.cursorCol;
				unit[3] = (byte) GameCanvas.cursorRow;
				if (isKeyPressed(32768) && GameCanvas.tutorialStep >= 1)
				{
					if (GameCanvas.tutorialStep == 1)
					{
						setSoftKeys(0);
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
					GameCanvas.cursorCol += shiftX * speed / 2;
					GameCanvas.cursorRow += shiftY * speed / 2;
					unit[2] = (byte) GameCanvas.cursorCol;
					unit[3] = (byte) GameCanvas.cursorRow;
				}
				else if (isKeyPressed(16384) && GameCanvas.tutorialStep >= 3)
				{
					if (GameCanvas.tutorialStep == 3)
					{
						setSoftKeys(0);
						advanceTutorial();
					}
					selectPreviousUnit();
				}
				byte direction;
				// Each check pulls the cursor back so that all of the unit's length cells stay on
				// the board in its direction. The same limits are used in fitsOnBoard.
				if ((direction = unit[4]) == 0 && GameCanvas.cursorCol + speed > GameCanvas.mapCols)
				{
					GameCanvas.cursorCol = GameCanvas.mapCols - speed;
				}
				if (direction == 1 && GameCanvas.cursorRow - speed + 1 < 0)
				{
					GameCanvas.cursorRow = speed - 1;
				}
				if (direction == 2 && GameCanvas.cursorCol - speed + 1 < 0)
				{
					GameCanvas.cursorCol = speed - 1;
				}
				if (direction == 3 && GameCanvas.cursorRow + speed > GameCanvas.mapRows)
				{
					GameCanvas.cursorRow = GameCanvas.mapRows - speed;
				}
				// This is a general clamp to the map after the direction-specific ones, for shifts
				// from rotation that leave the board.
				if (GameCanvas.cursorCol >= GameCanvas.mapCols)
				GameCanvas.cursorCol = GameCanvas.mapCols - 1;
				if (GameCanvas.cursorRow >= GameCanvas.mapRows)
				GameCanvas.cursorRow = GameCanvas.mapRows - 1;
				if (GameCanvas.cursorCol < 0)
				GameCanvas.cursorCol = 0;
				if (GameCanvas.cursorRow < 0)
				GameCanvas.cursorRow = 0;
				unit[2] = (byte) GameCanvas.cursorCol;
				unit[3] = (byte) GameCanvas.cursorRow;
				// The preview is rebuilt only when the same unit is still selected and its
				// position or direction changed. cursorJumped is set by selectPreviousUnit, which skips this
				// for the tick it jumps.
				if (previousIndex == GameCanvas.cursorIndex && GameCanvas.cursorIndex != -1 &&
				(oldDir != unit[4] || oldX != unit[2] || oldY != unit[3]) && !GameCanvas.cursorJumped)
				{
					// dragging means the last list entry is the preview of the selected unit. It must
					// be removed before a new one is added, and cleared when the new spot does not
					// fit.
					if (GameCanvas.dragging)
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
							GameCanvas.dragging = false;
						}
					}
					else if (canPlaceUnit(GameCanvas.currentSide, unit))
					{
						addToList(GameCanvas.currentSide, unit);
						refreshVisible(GameCanvas.currentSide);
						GameCanvas.dragging = true;
					}
				}
			}
			else if ((GameCanvas.flags & 8) != 0 && GameCanvas.currentSide == GameCanvas.playerSide)
			{
				replaceState(4, true);
				writeCancelOrder();
				pushState(12);
				GameCanvas.dirtyFlags |= 0xffff;
			}
			else
			{
				stopCursor(GameCanvas.currentSide);
				beginSideTurn();
				replaceState(5, true);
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
				pushState(12);
			}
			if (GameCanvas.cursorIndex != -1)
			{
				updateSprite(GameCanvas.currentSide, GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndex]);
				moveTowardTarget(1, 4, clampX(GameCanvas.currentSide, GameCanvas.drawX), clampY(GameCanvas.currentSide, GameCanvas.drawY));
			}
			return;
		}

		if (eventID == 3)
		{
			paintFrame();
			return;
		}

		if (eventID == 5)
		{
			GameCanvas.dialogId = -1;
			if ((GameCanvas.flags & 8) != 0 && GameCanvas.currentSide == GameCanvas.playerSide && allUnitsPlaced(GameCanvas.playerSide))
			{
				// In mode flag 8, once the player has placed every unit, the turn passes to the
				// other side.
				GameCanvas.currentSide = 1 - GameCanvas.currentSide;
			}
			GameCanvas.autoPlacing = false;
			refreshAllUnits();
			GameCanvas.boardSide = GameCanvas.currentSide;
			GameCanvas.targetSide = GameCanvas.boardSide;
			if (GameCanvas.stageResumed)
			{
				GameCanvas.blockingFlag = -1;
				GameCanvas.cursorCol = GameCanvas.mapCols >> 1;
				GameCanvas.cursorRow = GameCanvas.mapRows >> 1;
				GameCanvas.aiActive = false;
				centerCursor();
				GameCanvas.cameraX = clampX(GameCanvas.currentSide, GameCanvas.drawX);
				GameCanvas.cameraY = clampY(GameCanvas.currentSide, GameCanvas.drawY);
			}
			else
			{
				GameCanvas.blockingFlag = 0;
				updateSprite(GameCanvas.currentSide, GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndex]);
				GameCanvas.cameraX = clampX(GameCanvas.currentSide, GameCanvas.drawX);
				GameCanvas.cameraY = clampY(GameCanvas.currentSide, GameCanvas.drawY);
				if (GameCanvas.tutorialStep != 65535)
				queueAndFlush(36, 137);
				refreshStatus();
			}
			setSoftKeys(0);
			if ((GameCanvas.flags & 8) != 0)
			{
				int message = GameCanvas.currentSide == 0 ? 37 : 38;
				GameCanvas.dialogId = -1;
				queueAndFlush(message, -1);
			}
			GameCanvas.repaintMap = true;
			// Setting every bit forces a redraw of both stages.
			GameCanvas.dirtyMask = 65535;
			GameCanvas.dirtyFlags = 65535;
			return;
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
			GameCanvas.stageResumed = false;
			GameCanvas.dialogId = -1;
			GameCanvas.panelUnit = null;
			GameCanvas.panelUnitName = null;
		}
	}

	private static void refreshAllUnits()
	{
		GameCanvas.cursorIndex = -1;
		// With stageResumed set every unit is re-listed. Otherwise only units with bit 4 of [8] are
		// re-listed. Stat 8 plus side equal to -1 keeps a unit's sprite out of the list.
		if (GameCanvas.stageResumed)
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
		GameCanvas.cursorIndex = -1;
		GameCanvas.dragging = false;
		selectNextPendingUnit();
	}

	private static void stopCursor(int side)
	{
		byte[][] units = GameCanvas.unitRecords[side];
		byte count = GameCanvas.unitCounts[side];
		for (int index = 0; index < count; index++)
		{
			byte type = units[index][1];
			Sprite sprite;
			if ((sprite = GameCanvas.unitSprites[side][type]) != null)
			{
				sprite.rawData = null;
			}
		}
	}

	private static void selectNextPendingUnit()
	{
		if (GameCanvas.cursorIndex != -1)
		{
			byte[][] units;
			// Going from selected (-4) back to waiting (-5) keeps the unit in the pending set for
			// findNextReady.
			if ((units = GameCanvas.unitRecords[GameCanvas.currentSide])[GameCanvas.cursorIndex][5] == -4)
			{
				units[GameCanvas.cursorIndex][5] = -5;
			}
			if (GameCanvas.dragging)
			{
				removeLastFromList(GameCanvas.currentSide);
				refreshVisible(GameCanvas.currentSide);
				GameCanvas.dragging = false;
			}
		}
		GameCanvas.cursorIndex = findNextReady(GameCanvas.currentSide, GameCanvas.cursorIndex);
		if (GameCanvas.cursorIndex != -1)
		{
			randomizePosition(GameCanvas.currentSide, GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndex]);
			selectUnit(GameCanvas.currentSide, GameCanvas.cursorIndex);
		}
	}

	private static void selectPreviousUnit()
	{
		// Index 0 has no earlier unit, so the selection stays as it is.
		if (GameCanvas.cursorIndex <= 0)
		{
			return;
		}
		byte[][] units = GameCanvas.unitRecords[GameCanvas.currentSide];
		units[GameCanvas.cursorIndex][5] = -5;
		if (GameCanvas.dragging)
		{
			removeLastFromList(GameCanvas.currentSide);
			refreshVisible(GameCanvas.currentSide);
		}
		GameCanvas.cursorIndex = findPreviousReady(GameCanvas.currentSide, GameCanvas.cursorIndex);
		byte[] previous;
		if ((previous = units[GameCanvas.cursorIndex])[1] == 3)
		{
			selectNextUnit();
		}
		// The cursor jumps to the earlier unit's stored cell. cursorJumped keeps selectUnit from adding a
		// preview.
		GameCanvas.cursorCol = previous[2];
		GameCanvas.cursorRow = previous[3];
		GameCanvas.cursorJumped = true;
		selectUnit(GameCanvas.currentSide, GameCanvas.cursorIndex);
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
		// Bounds are checked before the walk so findEntityAt is never asked about an off-map cell.
		// Example: direction 1 at row 2 fits length 3 (rows 2, 1, 0) but not length 4.
		if (direction == 0 && x + length > GameCanvas.mapCols || direction == 1 && y - length + 1 < 0 ||
		direction == 2 && x - length + 1 < 0 || direction == 3 && y + length > GameCanvas.mapRows)
		{
			return false;
		}
		for (int step = 0; step < length; step++)
		{
			if (findEntityAt(side, x, y) != null)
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
		byte[] unit = GameCanvas.unitRecords[GameCanvas.currentSide][GameCanvas.cursorIndex];
		if (canPlaceUnit(GameCanvas.currentSide, unit))
		{
			SoundManager.play(129);
			finishUnitMove(GameCanvas.currentSide, unit);
			GameCanvas.dragging = false;
			selectNextPendingUnit();
			return;
		}
		SoundManager.play(124);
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
			unit[2] = (byte) nextRandom(GameCanvas.mapCols);
			unit[3] = (byte) nextRandom(GameCanvas.mapRows);
			if (unit[1] == 9)
			{
				unit[4] = 0;
			}
			else
			{
				unit[4] = (byte) nextRandom(2);
			}
		}
	}

	private static void selectUnit(int side, int index)
	{
		byte[] unit = GameCanvas.unitRecords[side][index];
		GameCanvas.unitSprites[side][unit[1]].buildFrame(GameCanvas.themeVariant, 0, -1, -1);
		unit[5] = -4;
		GameCanvas.panelUnit = unit;
		GameCanvas.panelUnitName = getSectionBytes(GameCanvas.unitStats[GameCanvas.panelUnit[1] * 12 + 0]);
		// The chained assignment first adds the bits to dirtyMask and then copies all of dirtyMask
		// into dirtyFlags, not just the new bits. 30 covers bits 1 to 4 of the 8-bit group for one
		// stage; for stage 1 that is 30 << 8 = 0x1E00.
		GameCanvas.dirtyFlags |= GameCanvas.dirtyMask |= 30 << (GameCanvas.boardSide << 3);
		GameCanvas.cursorCol = unit[2];
		GameCanvas.cursorRow = unit[3];
		if (canPlaceUnit(side, unit) && !GameCanvas.cursorJumped)
		{
			addToList(side, unit);
			refreshVisible(side);
			GameCanvas.dragging = true;
		}
	}

	private static void finishUnitMove(int side, byte[] unit)
	{
		writeUnitToGrid(side, unit);
		if (GameCanvas.stageResumed)
		{
			// This runs only for type 8 in state 0 when the opponent's shot grid has marked its
			// cell. The sprite is then rebuilt from the stat for the owner's army.
			if (unit[1] == 8 && unit[5] == 0 && GameCanvas.shotGrids[1 - side][unit[3] * GameCanvas.mapCols + unit[2]] != -1)
			{
				GameCanvas.unitSprites[side][unit[1]] = createSpriteFromBytes(readDataBytes(GameCanvas.unitStats[unit[1] * 12 + 10 +
				(side == GameCanvas.playerSide ? GameCanvas.playerArmy : GameCanvas.opponentArmy)]), 0, false);
				GameCanvas.unitSprites[side][unit[1]].addFrame(0, 0);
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
			drawPathCells(side, unit, 7);
		}
		GameCanvas.panelUnit = null;
		GameCanvas.dirtyFlags |= GameCanvas.dirtyMask |= 30 << (GameCanvas.boardSide << 3);
	}

	private static void handleAttackEvent(int eventID)
	{
		if (eventID == 2)
		{
			if (GameCanvas.skipReplay)
			{
				stepReplay();
				return;
			}
			pollInput();
			updateAim();
			if (GameCanvas.blockingFlag == 0 && GameCanvas.dialogId == -1 && GameCanvas.boardSide == 1 - GameCanvas.currentSide)
			{
				if (GameCanvas.tutorialStep != 65535)
				{
					showTutorialDialog();
					return;
				}
				if (GameCanvas.actionType == -1 && GameCanvas.shotsRemaining > 0)
				{
					if (GameCanvas.specialCharge[GameCanvas.currentSide] == 6)
					{
						showDialog(18);
						return;
					}
					showDialog(19);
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
				if (GameCanvas.needRefresh && logLength <= 0)
				{
					// At the start of a turn with an empty log, the side's remaining count is
					// recorded.
					GameCanvas.frameOffsets[GameCanvas.currentSide] = countRemaining(0);
				}
				if (GameCanvas.currentSide == GameCanvas.playerSide)
				{
					if (GameCanvas.needRefresh && logLength <= 0 && GameCanvas.tutorialStep == 4)
					advanceTutorial();
					if (GameCanvas.tutorialStep == 8 && GameCanvas.specialCharge[GameCanvas.currentSide] == 6)
					advanceTutorial();
					if (GameCanvas.tutorialStep == 7)
					advanceTutorial();
					if (GameCanvas.tutorialStep == 10 && logLength > 0 &&
					((GameCanvas.shotLog[GameCanvas.currentSide][logLength - 1] & 0xf8) >> 3) - 1 == 0)
					advanceTutorial();
				}
				GameCanvas.aiActive = true;
				GameCanvas.blockingFlag = controlMode();
				if (GameCanvas.blockingFlag == 0)
				{
					if (GameCanvas.needRefresh && logLength == 0)
					{
						byte[] target;
						// An opening turn puts the cursor on a target found from the map centre.
						GameCanvas.cursorCol = (target = findFreeTile(GameCanvas.mapCols >> 1, GameCanvas.mapRows >> 1, 1000, false))[0];
						GameCanvas.cursorRow = target[1];
					}
					if (GameCanvas.actionType != -1)
					{
						showDialog(28 + GameCanvas.actionType);
						if (GameCanvas.actionType == 3 || GameCanvas.actionType == 4 || GameCanvas.actionType == 1)
						{
							GameCanvas.aiActive = false;
						}
					}
					if (GameCanvas.tutorialStep == 5 || GameCanvas.tutorialStep == 6)
					{
						GameCanvas.lastCursorX[GameCanvas.currentSide] = GameCanvas.unitRecords[GameCanvas.opponentSide][0][2];
						GameCanvas.lastCursorY[GameCanvas.currentSide] = GameCanvas.unitRecords[GameCanvas.opponentSide][0][3];
					}
				}
				if (GameCanvas.actionType == -1 && logLength > 0 && (GameCanvas.shotLog[GameCanvas.currentSide][logLength - 1] & 4) != 0)
				{
					showDialog((GameCanvas.currentSide == GameCanvas.playerSide ? 56 : 51) + nextRandom(5));
				}
				if (GameCanvas.actionType != -1 && (GameCanvas.currentSide == GameCanvas.playerSide || (GameCanvas.flags & 8) != 0))
				{
					setSoftKeys(3);
				}
				else
				{
					setSoftKeys(0);
				}
				byte[] unitUnderCursor;
				if ((unitUnderCursor = findEntityAt(GameCanvas.boardSide, GameCanvas.cursorCol, GameCanvas.cursorRow)) != null)
				{
					GameCanvas.panelUnit = null;
					setPanelUnit(unitUnderCursor);
				}
				GameCanvas.attackPhase = canTarget(GameCanvas.cursorCol, GameCanvas.cursorRow);
				if (GameCanvas.needRefresh)
				{
					if ((GameCanvas.flags & 8) != 0)
					{
						if (!GameCanvas.replaying)
						{
							if (GameCanvas.turnSnapshot == null)
							{
								GameCanvas.turnSnapshot = saveState();
								GameCanvas.replaySnapshot = null;
							}
						}
						else
						{
							if (GameCanvas.turnSnapshot != null)
							{
								selectNextUnit();
								GameCanvas.replayLength = GameCanvas.shotLogLength[GameCanvas.currentSide];
								GameCanvas.replayLog = new byte[GameCanvas.replayLength];
								System.arraycopy(GameCanvas.shotLog[GameCanvas.currentSide], 0, GameCanvas.replayLog, 0, GameCanvas.replayLength);
								// The log copy and replaySnapshot are taken before restoreState
								// brings back the state saved at the turn's start. The saved
								// snapshot is then dropped so this branch runs once per turn.
								GameCanvas.replaySnapshot = saveState();
								restoreState(GameCanvas.turnSnapshot);
								GameCanvas.turnSnapshot = null;
								queueAndFlush(GameCanvas.currentSide == 0 ? 39 : 40, -1);
							}
							// Bits 3 to 7 of a log byte hold the weapon plus one, so 0x10 gives
							// weapon 1 and a zero field gives -1. Bit 2 is tested separately
							// above.
							GameCanvas.actionType = ((GameCanvas.replayLog[GameCanvas.shotLogLength[GameCanvas.currentSide]] & 0xf8) >> 3) - 1;
							switch (GameCanvas.actionType)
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
							setSoftKeys(4);
						}
					}
					prepareSide(1 - GameCanvas.currentSide);
				}
				if (GameCanvas.dialogId != -1 && GameCanvas.boardSide == GameCanvas.currentSide)
				{
					GameCanvas.dialogId = -1;
					// This marks bits 1 and 2 of the current side's 8-bit group.
					GameCanvas.dirtyFlags |= GameCanvas.dirtyMask |= 6 << (GameCanvas.currentSide << 3);
				}
				GameCanvas.needRefresh = false;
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
		byte[] unit = findEntityAt(GameCanvas.boardSide, x, y);
		byte cell = GameCanvas.shotGrids[1 - GameCanvas.boardSide][y * GameCanvas.mapCols + x];
		// A cell cannot be targeted if it holds a unit whose stat 7 is not 1, or if it is already
		// marked with 4. An untouched cell (-1) can be targeted. Cell value 1 counts only while
		// getCellHealth is positive.
		if (unit != null && GameCanvas.unitStats[unit[1] * 12 + 7] != 1 || cell == 4)
		{
			return false;
		}
		if (cell != -1 && (cell != 1 || getCellHealth(GameCanvas.boardSide, x, y) <= 0))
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
		if (((cell = (grid = GameCanvas.shotGrids[GameCanvas.currentSide])[y * GameCanvas.mapCols + x]) & 7) == 4 && GameCanvas.shotsPerTurn > 1)
		{
			for (int shot = 0; shot < GameCanvas.shotsPerTurn; shot++)
			{
				if (GameCanvas.shotXs[shot] == x && GameCanvas.shotYs[shot] == y)
				{
					grid[y * GameCanvas.mapCols + x] = -1;
					drawCellsNear(GameCanvas.boardSide, x, y, 7);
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
					GameCanvas.attackPhase = canTarget(GameCanvas.cursorCol, GameCanvas.cursorRow);
					return;
				}
			}
			return;
		}
		if (canTarget(x, y) || GameCanvas.actionType == 4 || GameCanvas.actionType == 3 || GameCanvas.actionType == 1)
		{
			GameCanvas.shotXs[GameCanvas.shotsRemaining - 1] = x;
			GameCanvas.shotYs[GameCanvas.shotsRemaining - 1] = y;
			GameCanvas.shotsRemaining--;
			if (GameCanvas.shotsPerTurn > 1 && GameCanvas.actionType != 4)
			{
				grid[y * GameCanvas.mapCols + x] = 28;
			}
			// The volley also ends early when countRemaining(0) reaches 0, even with shots left.
			if (GameCanvas.shotsRemaining <= 0 || countRemaining(0) == 0)
			{
				if (GameCanvas.blockingFlag == 0)
				{
					if (GameCanvas.actionType != -1)
					{
						showDialog(42 + GameCanvas.actionType);
					}
					else if (GameCanvas.shotsPerTurn == 1)
					{
						showDialog(39 + nextRandom(3));
					}
					else
					{
						GameCanvas.dialogId = -1;
					}
				}
				// Shots left when the volley ends early are dropped: the fired ones, at the top of
				// the slots, move down to slot 0, so no unfired slot is flown or resolved.
				for (int slot = GameCanvas.shotsRemaining; slot < GameCanvas.shotsPerTurn; slot++)
				{
					GameCanvas.shotXs[slot - GameCanvas.shotsRemaining] = GameCanvas.shotXs[slot];
					GameCanvas.shotYs[slot - GameCanvas.shotsRemaining] = GameCanvas.shotYs[slot];
				}
				GameCanvas.shotsPerTurn -= GameCanvas.shotsRemaining;
				GameCanvas.shotsRemaining = 0;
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
					drawCellsNear(GameCanvas.boardSide, col, row, 7);
				}
			}
		}
	}

	private static void endVolley()
	{
		if (GameCanvas.actionType == 3)
		{
			// Weapon 3 forces the far edge row: the last row for side 0, and row 0 for side 1.
			GameCanvas.cursorRow = GameCanvas.currentSide == 0 ? GameCanvas.mapRows - 1 : 0;
			GameCanvas.shotYs[0] = GameCanvas.cursorRow;
		}
		if (GameCanvas.actionType != -1)
		{
			// Using a special weapon resets that side's status to 0.
			GameCanvas.specialCharge[GameCanvas.currentSide] = 0;
		}
		writeZeroFlag();
		pickCommandUnit();
		if (GameCanvas.actionType != -1)
		{
			return;
		}
		resetShotAnimation();
	}

	private static void resetShotAnimation()
	{
		GameCanvas.pendingShot = 0;
		if (GameCanvas.actionType == 4)
		{
			centerCursor();
		}
		else
		{
			computeAveragePosition();
		}
		writeOrderPayload(GameCanvas.downCell.getFrameCount(2) + 2, GameCanvas.drawX, GameCanvas.drawY);
	}

   private static void runPhase(int phase) {
      if(phase == 2) {
         // The pan aims at targetSide's own cursor when that side is active, and at the stored
         // other cursor otherwise.
         int col = targetSide != boardSide?otherCursorCol:cursorCol;
         int row = targetSide != boardSide?otherCursorRow:cursorRow;
         setDrawOffsetFromTable(targetSide, col, row);
         int goalX = drawX + 16;
         int goalY = drawY;
         goalX = clampX(targetSide, goalX);
         goalY = clampY(targetSide, goalY);
         // Linear pan in twelfths. From 0 toward 120 the frames land at 0, 10, ..., 110. The phase
         // ends when panStep reaches 12 or the goal is hit exactly, so the last frame can stop
         // short of the goal.
         cameraX = panStartX + panStep * (goalX - panStartX) / 12;
         cameraY = panStartY + panStep * (goalY - panStartY) / 12;
         cameraMoved = true;
         ++panStep;
         if(panStep >= 12 || cameraX == goalX && cameraY == goalY) {
            if(boardSide != targetSide) {
               boardSide = targetSide;
            }

            popState();
         }
      } else if(phase == 3) {
         paintFrame();
      } else if(phase == 5) {
         bufferPos = stateArgs[stateTop];
         // The byte cast turns a stored 0xFF back into -1, the value writeCancelOrder stores for
         // no acting side.
         targetSide = (byte)readUnsigned(byteBuffer, bufferPos);
         ++bufferPos;
         actionSide = (byte)readUnsigned(byteBuffer, bufferPos);
         ++bufferPos;
         // Replaying saved state overrides the two bytes just read: the opponent of currentSide
         // acts, and currentSide is the target.
         if((flags & 8) != 0 && skipReplay) {
            restoreState(turnSnapshot);
            actionSide = 1 - currentSide;
            targetSide = 1 - actionSide;
            clearEffects();
            resetScrollTarget();
            turnSnapshot = null;
            skipReplay = false;
         }

         setSoftKeys(0);
         panStartX = cameraX;
         panStartY = cameraY;
         panStep = 0;
         // While blockedTurns is positive, a turn meant for blockedSide passes to the other side,
         // and every order counts one turn off. Once it reaches 0, the first order by the other
         // side clears blockedSide.
         if(actionSide != -1) {
            actionType = -1;
            if(blockedTurns > 0) {
               if(actionSide == blockedSide) {
                  actionSide = 1 - actionSide;
                  targetSide = 1 - targetSide;
               }

               --blockedTurns;
            } else if(blockedSide != -1 && actionSide != blockedSide) {
               blockedSide = -1;
            }
         }

         if(shotLogLength[currentSide] > 0) {
            if(unitsAfloat[1 - currentSide] != 0) {
               if(applyUnlocks(true) && configValues[4] == 1) {
                  SoundManager.play(122);
               }

               advanceTip();
            }
         } else if(shotLogLength[0] == 0 && shotLogLength[1] == 0 && forceRedraw) {
            queueAndFlush(30, -1);
            forceRedraw = false;
         }

         flushQueue();
         // 65535 sets all 16 low bits, marking everything for redraw.
         dirtyMask = 65535;
         dirtyFlags = 65535;
      } else if(phase == 4) {
         if(actionSide != -1) {
            if(actionSide == currentSide) {
               beginSideTurn();
               if(applyUnlocks(true) && configValues[4] == 1) {
                  SoundManager.play(122);
               }

               advanceTip();
            } else {
               swapCursor();
               if((flags & 8) != 0) {
                  replaying = false;
                  endTurn = false;
                  skipReplay = false;
                  replayLength = 0;
                  int messageId;
                  if(configValues[3] == 0) {
                     messageId = currentSide == 1?39:40;
                     queueAndFlush(messageId, -1);
                  } else {
                     dialogId = -1;
                  }

                  messageId = currentSide == 0?41:42;
                  queueAndFlush(messageId, -1);
                  resetScrollTarget();
               }
            }
         }

         resetSideState(1 - currentSide);
         panelUnitName = null;
         byte[] piece;
         if((piece = findEntityAt(boardSide, cursorCol, cursorRow)) != null) {
            setPanelUnit(piece);
         } else {
            clearPanelUnit();
         }

         dirtyMask = 65535;
         dirtyFlags = 65535;
         panStep = 0;
         actionSide = -1;
      }

   }

   private static void swapCursor() {
      currentSide = actionSide;
      int savedCol = otherCursorCol;
      int savedRow = otherCursorRow;
      otherCursorCol = cursorCol;
      otherCursorRow = cursorRow;
      cursorCol = savedCol;
      cursorRow = savedRow;
      // A side's stored cursor can be off the map; it then restarts at the centre, e.g. a 15 by 10
      // map gives col 7, row 5.
      if(!isInsideBoard(cursorCol, cursorRow)) {
         cursorCol = mapCols >> 1;
         cursorRow = mapRows >> 1;
      }

      dirtyFlags |= 0xffff;
      beginSideTurn();
   }

   private static void writeAttackOrder() {
      int side = 1 - currentSide;
      // The byte order matches what runPhase reads at phase 5: target side, then acting side. Here
      // the opponent always acts; with flag 128 the opponent is also the target after a menu
      // refresh, otherwise the current side is.
      if((flags & 128) != 0) {
         refreshMenu();
         byteBuffer[bufferPos++] = (byte)side;
      } else {
         byteBuffer[bufferPos++] = (byte)(1 - side);
      }

      byteBuffer[bufferPos++] = (byte)side;
      pushState(7);
   }

   private static void writeCancelOrder() {
      byteBuffer[bufferPos++] = (byte)(1 - boardSide);
      // An acting side of -1 makes runPhase skip its turn handling.
      byteBuffer[bufferPos++] = -1;
      pushState(7);
   }

   private static void writeMoveOrder() {
      // The current side always acts; with flag 128 it is also the target, otherwise the opponent
      // is.
      if((flags & 128) != 0) {
         refreshMenu();
         byteBuffer[bufferPos++] = (byte)currentSide;
      } else {
         byteBuffer[bufferPos++] = (byte)(1 - currentSide);
      }

      byteBuffer[bufferPos++] = (byte)currentSide;
      pushState(7);
   }

   private static void runWaitPhase(int phase) {
      if(phase == 2) {
         if(skipReplay) {
            popState();
         } else {
            // The block holds an int frame budget at offset 0 (read in phase 5), then goal X and Y
            // at offsets 4 and 8, the same three-int shape writeOrderPayload writes.
            bufferPos = stateArgs[stateTop];
            bufferPos += 4;
            int goalX = readInt(byteBuffer, bufferPos);
            bufferPos += 4;
            int goalY = readInt(byteBuffer, bufferPos);
            bufferPos += 4;
            moveTowardTarget(1, 4, goalX, goalY);
            // A budget of 30 lets the pan run 30 frames unless skipReplay pops it sooner.
            --moveLimit;
            if(moveLimit <= 0) {
               popState();
            }
         }
      } else if(phase == 3) {
         paintFrame();
      } else if(phase == 5) {
         setSoftKeys(0);
         bufferPos = stateArgs[stateTop];
         moveLimit = readInt(byteBuffer, bufferPos);
         bufferPos += 4;
      }

   }

   private static void writeUnitOrder(int code) {
      setDrawOffsetFromTable(boardSide, cursorCol, cursorRow);
      writeOrderPayload(code, drawX + 16, drawY);
   }

   private static void writeOrderPayload(int code, int x, int y) {
      writeInt(byteBuffer, bufferPos, code);
      bufferPos += 4;
      x = clampX(boardSide, x);
      y = clampY(boardSide, y);
      writeInt(byteBuffer, bufferPos, x);
      bufferPos += 4;
      writeInt(byteBuffer, bufferPos, y);
      bufferPos += 4;
      pushState(6);
   }

   private static void runAttackPhase(int phase) {
      if(phase == 2) {
         if(skipReplay) {
            popState();
            return;
         }

         int running = 0;
         updateTimer();

         for(int index = 0; index < attackCount; ++index) {
            updateAttack(index, 1);
            // The post-increment tests the counter before advancing it, so an effect that set
            // itself to -1 this frame counts as finished. The phase pops once every effect has
            // finished.
            if(flagTable[index][8]++ > -1) {
               running = 1;
            }
         }

         if(actionType == 4) {
            centerCursor();
         } else {
            computeAveragePosition();
         }

         int focusX = drawX;
         int focusY = drawY;
         focusX = clampX(boardSide, focusX);
         focusY = clampY(boardSide, focusY);
         moveTowardTarget(1, 8, focusX, focusY);
         if(running == 0) {
            popState();
         }
      } else if(phase == 3) {
         paintFrame();
      } else if(phase == 5) {
         setSoftKeys(0);
         bufferPos = stateArgs[stateTop];
         attackCount = shotsPerTurn;
         // actionType 4 maps to kind 8. It always covers two side-by-side cells starting at the
         // first area cell, and it overwrites area entry 1.
         if(actionType == 4) {
            attackCount = 2;

            for(int index = 0; index < attackCount; ++index) {
               shotXs[index] = shotXs[0] + index;
               shotYs[index] = shotYs[0];
            }
         }

         // For side 0, effects start 300 units right of and 150 below the target; side 1 is
         // mirrored.
         int dir = currentSide == 0?1:-1;

         for(int index = 0; index < attackCount; ++index) {
            setDrawOffsetFromTable(1 - currentSide, shotXs[index], shotYs[index]);
            // Row layout: [0],[1] start point; [2],[3] target; [4],[5] current point; [6] height
            // above ground; [7] effect kind from getActionCode; [8] frame counter, -1 once
            // finished.
            int[] state;
            (state = flagTable[index])[0] = drawX + dir * 300;
            state[1] = drawY + dir * 150;
            state[4] = state[0];
            state[5] = state[1];
            state[2] = drawX;
            state[3] = drawY;
            state[7] = getActionCode();
            switch(state[7]) {
            case 0:
               state[8] = 27;
               break;
            case 1:
            case 10:
               state[8] = 0;
               break;
            case 2:
               state[8] = 40;
               spriteDir[index] = 0;
               break;
            case 3:
               state[0] = state[2];
               state[1] = state[3];
               state[4] = state[0];
               state[5] = state[1];
               state[8] = 5;
               lastAction = shotXs[index];
               bonusCount = shotYs[index];
               bgMode = nextRandom(4);
               cooldown = bgMode;
               pathCounter = 2;
               pathTurns = 1;
               pathCorner = 0;
               pathStepsTotal = 0;
               break;
            default:
               state[8] = 20;
            }

            // Kinds 4 and 8 re-aim along the column. Kind 4 sweeps the whole column from the far
            // edge (the bottom row for side 0). Kind 8 starts at most 4 rows before the target,
            // clamped to the map: target row 2 for side 1 gives start row 0.
            if(state[7] == 8 || state[7] == 4) {
               int startRow = -1;
               int endRow = -1;
               int step = -1;
               switch(state[7]) {
               case 4:
                  if(currentSide == 0) {
                     startRow = mapRows - 1;
                     endRow = -1;
                     step = -1;
                  } else {
                     startRow = 0;
                     endRow = mapRows;
                     step = 1;
                  }
                  break;
               case 8:
                  if(currentSide == 0) {
                     step = -1;
                     endRow = shotYs[index];
                     startRow = shotYs[index] + 4;
                     if(startRow > mapRows - 1) {
                        startRow = mapRows - 1;
                     }
                  } else {
                     step = 1;
                     endRow = shotYs[index];
                     startRow = shotYs[index] - 4;
                     if(startRow < 0) {
                        startRow = 0;
                     }
                  }
               }

               // Walk toward the end row until a cell stops the attack.
               int row;
               byte[] piece;
               // Keeps walking while the cell has no opposing piece, or has one whose unit stat 7
               // is 1 on a cell canTarget rejects. It stops where the tile value is 1 and
               // the piece's byte 5 is above zero. Unit stats hold 12 shorts per unit type.
               for(row = startRow; row != endRow && ((piece = findEntityAt(1 - currentSide, shotXs[index], row)) == null || unitStats[piece[1] * 12 + 7] == 1 && !canTarget(shotXs[index], row)) && (shotGrids[currentSide][row * mapCols + shotXs[index]] != 1 || piece[5] <= 0); row += step) {
                  ;
               }

               // The landing point is rebuilt from the row where the walk stopped.
               setDrawOffsetFromTable(1 - currentSide, shotXs[index], row);
               state[0] = drawX + dir * 300;
               state[1] = drawY + dir * 150;
               state[4] = state[0];
               state[5] = state[1];
               state[2] = drawX;
               state[3] = drawY;
            }
         }

         if(actionType != -1) {
            if(actionType == 0) {
               SoundManager.play(132);
            }
         } else {
            SoundManager.play(127);
         }
      } else if(phase == 4) {
         attackCount = 0;
      }

   }

   private static void pickCommandUnit() {
      // A command unit already chosen is kept; a random one is picked only when none is set.
      if(actingUnit == null) {
         actingUnit = pickRandomUnit(currentSide);
      }

      pushState(9);
   }

   private static void computeAveragePosition() {
      int sumX = 0;
      int sumY = 0;

      for(int index = 0; index < shotsPerTurn; ++index) {
         setDrawOffsetFromTable(1 - currentSide, shotXs[index], shotYs[index]);
         sumX += drawX;
         sumY += drawY;
      }

      // shotsPerTurn must be at least 1 or this divides by zero. Cells at x 0 and 64 average to 32,
      // plus 16 gives 48, the same offset single-cell targets use.
      drawX = sumX / shotsPerTurn + 16;
      drawY = sumY / shotsPerTurn;
   }

   /**
    * Maps actionType to the effect kind updateAttack dispatches on. Types 8, 9, 11 and unknown
    * types fall to kind 0.
    */
   private static int getActionCode() {
      switch(actionType) {
      case 0:
         return 6;
      case 1:
         return 7;
      case 2:
         return 9;
      case 3:
         return 4;
      case 4:
         return 8;
      case 5:
         return 3;
      case 6:
         return 2;
      case 7:
         return 1;
      case 8:
      case 9:
      case 11:
      default:
         break;
      case 10:
         return 10;
      case 12:
         return 11;
      }

      return 0;
   }

   // Bit 1 of the mask advances an attack; bits 2 and 4 draw it.
   private static void updateAttack(int index, int mask) {
      switch(flagTable[index][7]) {
      case 0:
         updateBurst(index, mask);
         return;
      case 1:
         updateRing(index, mask);
         return;
      case 2:
         updateArrow(index, mask);
         return;
      case 3:
         updateWander(index, mask);
         return;
      case 4:
         updateExplosion(index, mask);
         return;
      case 5:
      default:
         break;
      case 6:
         updateSpark(index, mask);
         return;
      case 7:
         updateSlash(index, mask);
         return;
      case 8:
         updateBomb(index, mask);
         return;
      case 9:
         updateBeacon(index, mask);
         return;
      case 10:
         updateFlagEffect(index, mask);
         return;
      case 11:
         updateDust(index, mask);
      }

   }

   private static void drawHighlightTiles(int index) {
      // Snaps to the 32 by 16 cell grid and outlines the 2 by 2 cells there, e.g. x 75 gives 64.
      // The y value subtracts height and 8 before snapping. Integer division truncates toward
      // zero, so negative values snap up.
      int tileX = flagTable[index][4] / 32 * 32;
      int tileY = (flagTable[index][5] - flagTable[index][6] - 8) / 16 * 16;
      drawSelectionArrows(screenGraphics, tileX, tileY, true);
      drawSelectionArrows(screenGraphics, tileX + 32, tileY, true);
      drawSelectionArrows(screenGraphics, tileX, tileY + 16, true);
      drawSelectionArrows(screenGraphics, tileX + 32, tileY + 16, true);
   }

   private static void updateBurst(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0) {
         state[4] = state[0] + (state[2] - state[0]) * state[8] / 30;
         state[5] = state[1] + (state[3] - state[1]) * state[8] / 30;
         // Height falls 33 per frame from 1000. The burst starts at frame 27 (height 109, hidden
         // by the 80 limit), then shows at 76, 43 and 10 on frames 28 to 30.
         state[6] = 1000 - state[8] * 33;
         if(state[8] > 30) {
            state[8] = -1;
         }
      }

      if((mask & 2) != 0 && state[6] <= 80) {
         int frame = state[0] > state[2]?0:1;
         drawSpriteAtPos(downCells[0], frame, 0, state[4], state[5] - state[6]);
      }

   }

   private static void updateExplosion(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0) {
         // The counter starts at 20, so the explosion appears 20/35 of the way along and reaches
         // the target at 35.
         state[4] = state[0] + (state[2] - state[0]) * state[8] / 35;
         state[5] = state[1] + (state[3] - state[1]) * state[8] / 35;
         state[6] = 0;
         if(state[8] > 35) {
            state[8] = -1;
         }
      }

      if((mask & 4) != 0) {
         int frame = state[0] > state[2]?0:1;
         drawSpriteAtPos(downCells[4], frame, 0, state[4], state[5] - state[6]);
         // Only the low 31 bits are compared; the sign bit is ignored.
         if((stateStack[stateTop] & 0x7fffffff) == 9) {
            drawHighlightTiles(index);
         }
      }

   }

   private static void updateSpark(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0) {
         // This is true while the current point still equals the start point, normally only on the
         // first update, so the spark is spawned once.
         if(state[4] == state[0]) {
            int frame = state[0] > state[2]?0:1;
            state[4] = state[0] + (state[2] - state[0]) * state[8] / 30;
            state[5] = state[1] + (state[3] - state[1]) * state[8] / 30;
            state[6] = 30;
            // addEffect takes positions and velocities in 8.8 fixed point: 256 is 1.0 and 25600 is
            // 100. Here the velocity is one thirtieth of the path per frame.
            addEffect(state[4] << 8, state[5] << 8, state[6] << 8, (state[2] - state[0]) / 30 << 8, (state[3] - state[1]) / 30 << 8, 0, 30, 2, 0 + frame, -1, 0);
         }

         if(state[8] > 30) {
            state[8] = -1;
         }
      }

   }

   private static void updateBomb(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0) {
         state[4] = state[0] + (state[2] - state[0]) * state[8] / 40;
         state[5] = state[1] + (state[3] - state[1]) * state[8] / 40;
         if(state[8] <= 32) {
            // Parabola with a peak of 80 at frame 16, back to 0 at frames 0 and 32. The counter
            // starts at 20, so the bomb first shows at height 75. After frame 32 it dips to -20 at
            // frame 36 and returns to 0 at 40.
            state[6] = 80 - 80 * (16 - state[8]) * (16 - state[8]) / 256;
         } else {
            state[6] = -20 + 20 * (4 - (state[8] - 32)) * (4 - (state[8] - 32)) / 16;
         }

         if(state[8] > 40) {
            state[8] = -1;
         }
      }

      if((mask & 2) != 0) {
         int frame = currentSide == playerSide?playerArmy:opponentArmy;
         if(state[8] <= 32) {
            drawSpriteAtPos(downCells[2], frame, 0, state[4], state[5] - state[6]);
         }

         // The landing point sits 33/40 of the way along, where the dip begins. The impact effect
         // spawns once, on frame 33.
         int landX = state[0] + (state[2] - state[0]) * 33 / 40;
         int landY = state[1] + (state[3] - state[1]) * 33 / 40;
         if(state[8] == 33) {
            addEffect(landX + 16 << 8, landY << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
         }
      }

      if((mask & 4) != 0) {
         if(state[8] <= 32) {
            setCenteredDrawPos(state[4], state[5]);
            drawSpriteRaw(downCells[2], 0, drawX, drawY);
            return;
         }

         drawSpriteAtPos(downCells[2], 2, 0, state[4], state[5] - state[6]);
         if((stateStack[stateTop] & 0x7fffffff) == 9) {
            drawHighlightTiles(index);
         }
      }

   }

   private static void updateRing(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0 && state[8] > 19) {
         // The counter starts at 0 and doubles as the animation frame, so frames 0 to 19 play
         // before it ends at 20.
         state[8] = -1;
      }

      if((mask & 2) != 0) {
         drawSpriteAtPos(downCells[1], 0, state[8], state[2] + 16, state[3]);
      }

   }

   private static void updateArrow(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0) {
         if(state[8] <= 60) {
            // The counter starts at 40, so frames 40 to 60 cover the last third of the approach.
            // At 60 the arrow retargets, frames 61 to 70 cover the bounce in tenths, and it ends
            // at 71.
            state[4] = state[0] + (state[2] - state[0]) * state[8] / 60;
            state[5] = state[1] + (state[3] - state[1]) * state[8] / 60;
         } else {
            int overshoot = state[8] - 60;
            state[4] = state[0] + (state[2] - state[0]) * overshoot / 10;
            state[5] = state[1] + (state[3] - state[1]) * overshoot / 10;
         }

         state[6] = -10;
         // On arrival the old target becomes the new start. If the hit cell lacks a placeable
         // opposing piece, up to four neighbours are tried in direction-index order from a random
         // start.
         if(state[8] == 60) {
            state[0] = state[2];
            state[1] = state[3];
            int col = shotXs[index];
            int row = shotYs[index];
            spriteDir[index] = nextRandom(4);
            byte[] piece;
            if((piece = findEntityAt(1 - currentSide, col, row)) == null || !canTarget(col, row)) {
               for(int tries = 0; tries < 4; ++tries) {
                  col = shotXs[index] + dirX[spriteDir[index]];
                  row = shotYs[index] + dirY[spriteDir[index]];
                  if(col > -1 && col < mapCols && row > -1 && row < mapRows && (piece = findEntityAt(1 - currentSide, col, row)) != null && canTarget(col, row)) {
                     break;
                  }

                  ++spriteDir[index];
                  if(spriteDir[index] >= 4) {
                     spriteDir[index] = 0;
                  }
               }

               // If the search ends with piece still null, the bounce targets the hit cell itself.
               if(piece == null) {
                  col = shotXs[index];
                  row = shotYs[index];
               }
            }

            setDrawOffsetFromTable(1 - currentSide, col, row);
            state[2] = drawX;
            state[3] = drawY;
         }

         if(state[8] > 70) {
            state[8] = -1;
         }
      }

      if((mask & 4) != 0) {
         drawSpriteAtPos(downCells[2], 3, pickRandomFrame(downCells[2], 3), state[4], state[5] - state[6]);
         if((stateStack[stateTop] & 0x7fffffff) == 9) {
            drawHighlightTiles(index);
         }
      }

   }

   private static void updateWander(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0) {
         // Five frames per cell. The counter starts at 5 with start equal to target, so the first
         // update lands at once on the hit cell and tests it.
         state[4] = state[0] + (state[2] - state[0]) * state[8] / 5;
         state[5] = state[1] + (state[3] - state[1]) * state[8] / 5;
         state[6] = 0;
         if(state[8] == 5) {
            state[0] = state[2];
            state[1] = state[3];
            state[8] = 0;
            if(lastAction > -1 && lastAction < mapCols && bonusCount > -1 && bonusCount < mapRows && findEntityAt(1 - currentSide, lastAction, bonusCount) != null && canTarget(lastAction, bonusCount)) {
               state[8] = -1;
            }

            // Spiral outward: the leg length grows every second turn.
            --pathCounter;
            if(pathCounter <= 0) {
               ++pathCorner;
               if(pathCorner > 1) {
                  ++pathTurns;
                  pathCorner = 0;
               }

               pathCounter = pathTurns;
               ++cooldown;
               if(cooldown >= 4) {
                  cooldown = 0;
               }
            }

            lastAction += dirX[cooldown];
            bonusCount += dirY[cooldown];
            ++pathStepsTotal;
            setDrawOffsetFromTable(1 - currentSide, lastAction, bonusCount);
            state[2] = drawX;
            state[3] = drawY;
         }

         // Ends after 9 steps. With legs of 1, 1, 2, 2 and the start of a 3-leg, the nine cells
         // tested are the hit cell and its eight neighbours. The ninth step is taken but never
         // tested.
         if(pathStepsTotal >= 9) {
            state[8] = -1;
         }
      }

      if((mask & 2) != 0) {
         drawSpriteAtPos(downCells[3], 0, pickRandomFrame(downCells[3], 0), state[4], state[5]);
      }

   }

   private static void updateDust(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0 && state[8] > 40) {
         state[8] = -1;
      }

      if((mask & 2) != 0) {
         addEffect(state[2] + 16 - nextRandomStatic(25) + nextRandomStatic(25) << 8, state[3] - nextRandomStatic(12) + nextRandomStatic(12) << 8, 25600, 0, 0, 0, 30, 3, 0, -1, 512);
      }

   }

   private static void updateSlash(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0) {
         state[4] = state[0] + (state[2] - state[0]) * 20 / 50;
         // The slash stays at 0.4 of the path (20/50). Each frame it emits a streak moving a tenth
         // of the path per frame, and from frame 22 it adds impact sparks at the target. The
         // counter starts at 20, so it ends after frame 30.
         state[5] = state[1] + (state[3] - state[1]) * 20 / 50;
         addEffect(state[4] - 32 + nextRandomStatic(96) << 8, state[5] - 16 + nextRandomStatic(48) - 8 << 8, 1280, (state[2] - state[0]) / 10 << 8, (state[3] - state[1]) / 10 << 8, 0, 6, 0, 0, -1, 0);
         if(state[8] >= 22) {
            addEffect(state[2] - 32 + nextRandomStatic(96) << 8, state[3] - 16 + nextRandomStatic(48) - 8 << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
         }

         if(state[8] > 30) {
            state[8] = -1;
         }
      }

   }

   private static void updateBeacon(int index, int mask) {
      int[] state = flagTable[index];
      if((mask & 1) != 0 && state[8] > 40) {
         state[8] = -1;
      }

      if((mask & 2) != 0) {
         int frame = state[0] > state[2]?1:0;
         addEffect(state[2] + nextRandomStatic(16) << 8, state[3] + nextRandomStatic(8) << 8, 256, 0, 0, 0, 4, 1, frame, -1, 0);

         for(int slot = 0; slot < 4; ++slot) {
            int[] effect;
            // Each slot whose fields 6 and 7 are both 1 gets a companion effect 16 units to its
            // left (4096 is 16.0 in 8.8).
            if((effect = effectSlots[slot])[6] == 1 && effect[7] == 1) {
               addEffect(effect[0] - 4096, effect[1], 256, 0, 0, 0, particleSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
            }
         }
      }

   }

    private static void updateFlagEffect(int index, int tick) {
        int[] array = flagTable[index];
        // Only odd ticks change anything.
        if ((tick & 1) != 0) {
            if (array[8] == 0) {
                // Addition binds tighter than shift, so this is (array[2] + 16) << 8, a value with
                // 8 fraction bits; e.g. 10 gives 6656.
                addEffect(array[2] + 16 << 8, array[3] << 8, 2048, 0, 0, 0, 10, 1, 2, -1, 0);
            }
            if (array[8] > 10) {
                array[8] = -1;
            }
        }
    }

    /**
     * Command 2 resolves the current action in two phases chosen by resolvePhase. Phase 0 applies it
     * to every target point; phase 1 advances the flagged units once per call until none remain.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 2: {
                // When skipReplay is set, the command only pops the state and no resolution starts.
                if (skipReplay) {
                    popState();
                    return;
                }
                beginResolve();
                switch (resolvePhase) {
                    case 0: {
                        // Resolve the selected action at every target point
                        popState();
                        byte[] hit = null;
                        boolean destroyed = false;
                        unitsSinking = false;
                        pickupType = -1;
                        // This is read before any point is resolved, so the reset below depends on
                        // the cursor state at the start of the action.
                        final boolean hadCursor = lastCursorX[currentSide] != -1;
                        boolean anyHit = false;
                        int soundId = -1;
                        for (int j = 0; j < shotsPerTurn; ++j) {
                            final int x = shotXs[j];
                            final int y = shotYs[j];
                            switch (actionType) {
                                case 0: {
                                    hit = selectUnitAt(x, y);
                                    break;
                                }
                                case 1: {
                                    hit = findAdjacentTile(x, y);
                                    break;
                                }
                                case 2: {
                                    hit = markTileRevealed(x, y);
                                    break;
                                }
                                case 3: {
                                    hit = findVerticalTarget(x);
                                    break;
                                }
                                case 4: {
                                    hit = findHorizontalTarget(x, y);
                                    break;
                                }
                                case 5: {
                                    hit = findPlaceableTile(x, y);
                                    break;
                                }
                                case 6: {
                                    hit = findNearestTarget(x, y, j);
                                    break;
                                }
                                case 7: {
                                    hit = resetCursorTimer();
                                    break;
                                }
                                default: {
                                    hit = actOnTile(x, y);
                                    break;
                                }
                            }
                            // destroyed is never reset inside the loop. Once one point destroys a
                            // unit, every later point is also treated as destroyed, both for its
                            // mark and for the check before the path-target update below.
                            if (hit != null && hit[5] <= 0) {
                                destroyed = true;
                                if (actionType == 6 && hit[1] == 5) {
                                    armTip(7);
                                }
                            }
                            byte mark;
                            if (hit != null) {
                                // unitStats holds 12 entries per type. Hits on a type with stat 6
                                // equal to 1 record 2, or 6 once destroyed; other hits and every
                                // actionType 7 hit record 0.
                                if (unitStats[hit[1] * 12 + 6] == 1 && actionType != 7) {
                                    mark = 2;
                                    if (destroyed) {
                                        mark = 6;
                                    }
                                }
                                else {
                                    mark = 0;
                                }
                                if (actionType != 0) {
                                    soundId = 123;
                                }
                            }
                            else {
                                mark = 1;
                                if (soundId == -1) {
                                    soundId = 126;
                                }
                            }
                            if (actionType != -1) {
                                // The action code sits above the low three result bits. For
                                // example, actionType 3 with mark 2 stores (4 << 3) | 2 = 34, and
                                // actionType -1 leaves only the result bits.
                                mark |= (byte)(actionType + 1 << 3);
                            }
                            // Coordinates are written at the slot before the increment below, so
                            // they line up with the shotLog entry for the same point.
                            if ((flags & 0x8) != 0x0 && !replaying) {
                                final int slot = shotLogLength[currentSide];
                                shotLogCols[slot] = (byte)x;
                                shotLogRows[slot] = (byte)y;
                            }
                            shotLog[currentSide][shotLogLength[currentSide]++] = mark;
                            // A surviving hit with [7] above 0 sets endTurn and a path target. It
                            // also takes one from [7] of every opposing unit whose type has stat 6
                            // equal to 1.
                            if (hit != null && !destroyed && hit[7] > 0) {
                                byte[] actor;
                                if ((actor = actingUnit) == null) {
                                    actor = pickRandomUnit(currentSide);
                                }
                                final int moveIndex = pickRandomMoveIndex(currentSide, actor);
                                endTurn = true;
                                // The target lies moveIndex cells along the unit's facing. For
                                // example, x 5, facing 2 (dirX -1) and moveIndex 3 give
                                // pathTargetX 2.
                                pathTargetX = actor[2] + dirX[actor[4]] * moveIndex;
                                pathTargetY = actor[3] + dirY[actor[4]] * moveIndex;
                                final byte[][] enemies = unitRecords[1 - currentSide];
                                for (int k = 0; k < unitCounts[1 - currentSide]; ++k) {
                                    final byte[] enemy = enemies[k];
                                    if (unitStats[enemy[1] * 12 + 6] == 1) {
                                        enemy[7]--;
                                    }
                                }
                            }
                            if (hit != null && actionType != 7) {
                                anyHit = true;
                            }
                        }
                        // Clearing the stored cursor needs a hit, a cursor stored at the start,
                        // and no pickup in this action. Otherwise a running timer saves the side
                        // position once and stops.
                        if (anyHit && hadCursor && pickupType == -1) {
                            lastCursorY[currentSide] = -1;
                            lastCursorX[currentSide] = -1;
                        }
                        else if (timerOn) {
                            saveSidePosition();
                            timerOn = false;
                        }
                        if (soundId != -1) {
                            SoundManager.play(soundId);
                        }
                        // counterSlots is indexed by actionType, so only codes 0-7 are counted and
                        // the array needs at least 8 entries.
                        if (((flags & 0x2) != 0x0 || currentSide == playerSide) && actionType != -1 && actionType < 8 && isStageValid()) {
                            counterSlots[actionType]++;
                        }
                        if (actionType == 4) {
                            centerCursor();
                        }
                        else {
                            computeAveragePosition();
                        }
                        // These are copied right after the position is computed, so the payloads
                        // below use it whatever the calls in between do to drawX and drawY.
                        final int savedX = drawX;
                        final int savedY = drawY;
                        if (destroyed && unitsAfloat[1 - currentSide] == 0) {
                            turnCounts[currentSide]++;
                            finishStage(currentSide);
                        }
                        else if (actionType != 10 && actionType != 12) {
                            hasSave = true;
                            bestSet = true;
                            if ((anyHit && !endTurn && (flags & 0x20) != 0x0) || tutorialStep != 65535) {
                                writeMoveOrder();
                            }
                            else if ((flags & 0x8) != 0x0 && turnSnapshot != null) {
                                if (configValues[3] == 1) {
                                    replaying = true;
                                    writeMoveOrder();
                                }
                                else {
                                    turnCounts[currentSide]++;
                                    writeAttackOrder();
                                }
                            }
                            else {
                                turnCounts[currentSide]++;
                                writeAttackOrder();
                            }
                        }
                        byte[] found;
                        if ((found = findEntityAt(boardSide, cursorCol, cursorRow)) != null) {
                            panelUnit = null;
                            setPanelUnit(found);
                        }
                        if (unitsSinking) {
                            writeOneFlag();
                        }
                        startTurn(1 - currentSide);
                        if (!unitsSinking) {
                            // Pickups (types 19-22) set [5] to -1 and so count as destroyed.
                            // pickupType != -1 keeps them away from the 60 payload. The other first
                            // arguments grow with actionCount, e.g. 30 + 2 * 3 = 36 for a hit
                            // after two actions.
                            if (destroyed && pickupType == -1) {
                                writeOrderPayload(60, savedX, savedY);
                            }
                            else if (anyHit) {
                                if (actionType != -1) {
                                    writeOrderPayload(30 + actionCount * 3, savedX, savedY);
                                }
                                else {
                                    writeOrderPayload(16 + actionCount * 3, savedX, savedY);
                                }
                            }
                            else {
                                writeOrderPayload(24 + actionCount * 3, savedX, savedY);
                            }
                        }
                        if (anyHit) {
                            if (tutorialStep == 6) {
                                advanceTutorial();
                            }
                            else if (currentSide != playerSide && (flags & 0x8) == 0x0) {
                                showDialog(5 + nextRandomStatic(10));
                            }
                            else if (hit != null && actionType != 1 && (hit[1] == 12 || hit[1] == 11)) {
                                showDialog(16);
                            }
                            else if (hit != null && actionType != 1 && hit[1] == 10) {
                                showDialog(17);
                            }
                            else {
                                showDialog(0 + nextRandomStatic(5));
                            }
                        }
                        for (int l = 0; l < 2; ++l) {
                            areaOffsets[l] = getAttackTerrainBonus(l);
                        }
                        return;
                    }
                    case 1: {
                        int pending = 0;
                        // resolvePass starts at -1 and goes back to -1 when this phase ends, so the
                        // first pass sees 0. Every threshold below counts passes from there.
                        resolvePass++;
                        for (int i = 0; i < unitRecords.length; i++) {
                            for (int j = 0; j < unitRecords[i].length; j++) {
                                if ((unitRecords[i][j][8] & 8) != 0x0) {
                                    switch (unitRecords[i][j][1]) {
                                        case 8:
                                            if (resolvePass > 20) {
                                                // Only units with bit 8 set reach here, so the XOR
                                                // always clears it.
                                                unitRecords[i][j][8] ^= 8;
                                                hideUnits(i);
                                            } else if (resolvePass == 0) {
                                                revealUnits(i);
                                            }
                                            break;
                                        case 10:
                                            for (int k = 0; k < 7; k++) {
                                                setDrawOffsetFromTable(i, unitRecords[i][j][2], unitRecords[i][j][3]);

                                                // The shift applies to each whole sum. Seven
                                                // particles are spawned on every pass while the unit
                                                // stays flagged.
                                                addEffect(drawX + 8 + nextRandomStatic(16) << 8, drawY + 4 + nextRandomStatic(8) << 8, 2048, nextRandomStatic(1536) - 768, nextRandomStatic(1536) - 768, 3840, 30, 3, 0, -1, 128);
                                            }
                                            if (resolvePass > 20) {
                                                unitRecords[i][j][8] ^= 8;
                                            }
                                            break;
                                        case 11:
                                        case 12:
                                            if (resolvePass > 30) {
                                                unitRecords[i][j][8] ^= 8;
                                            }
                                            break;
                                        default:
                                            // This is a per-type delay in passes. For example,
                                            // stat 4 equal to 4 with 6 frames in animation 2
                                            // clears the unit once resolvePass reaches 24 - 4 + 6 =
                                            // 26.
                                            if (resolvePass >= 24 - unitStats[unitRecords[i][j][1] * 12 + 4] + downCell.getFrameCount(2)) {
                                                unitRecords[i][j][5] = -1;
                                                unitRecords[i][j][8] ^= 8;
                                            }
                                            break;
                                    }
                                    // This count includes units whose flag was cleared just above.
                                    // The phase therefore ends one pass after the last unit
                                    // finishes, on the first pass that finds nothing flagged.
                                    pending++;
                                }
                            }
                        }
                        if (pending == 0) {
                            popState();
                            resolvePass = -1;
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3: {
                paintFrame();
                return;
            }
            case 5: {
                setSoftKeys(0);
                // Each slot starts at its own offset in byteBuffer. The first byte there selects
                // the bank, and bufferPos is left just past it.
                bufferPos = stateArgs[stateTop];
                resolvePhase = (byte)readUnsigned(byteBuffer, bufferPos);
                ++bufferPos;
                return;
            }
            case 4: {
                clearMarkers();
                return;
            }
        }
    }

    private static void writeZeroFlag() {
        // The flag byte goes at bufferPos, which advances before state 10 is pushed.
        byteBuffer[bufferPos++] = 0;
        pushState(10);
    }

    private static void writeOneFlag() {
        byteBuffer[bufferPos++] = 1;
        pushState(10);
    }

    private static byte[] actOnTile(int x, int y) {
        // The bounds check comes first, so the row-major index y * mapCols + x below stays inside
        // the map; with mapCols 10, cell (3, 2) is index 23. For actionType -1, occupied tiles are
        // not rejected.
        if (x < 0 || x > mapCols - 1 || y < 0 || y > mapRows - 1 || !canTarget(x, y) || (actionType != -1 && isTileOccupied(x, y))) {
            return null;
        }
        byte[] entity;
        // An empty cell still gets a type 1 unit added, but the method returns null, so callers
        // count it as a miss.
        if ((entity = findEntityAt(1 - currentSide, x, y)) == null) {
            addUnit(1 - currentSide, 1, x, y);
            if (actionType == -1 && (flags & 0x100) != 0x0) {
                specialCharge[currentSide]++;
                // This cap of 6 is the same value pickup 20 sets directly.
                if (specialCharge[currentSide] > 6) {
                    specialCharge[currentSide] = 6;
                }
            }
        }
        else {
            final int cell = findEntity(entity, x, y);
            switch (entity[1]) {
                case 11:
                case 12: {
                    if (actionType == 1) {
                        byte originX = 0;
                        byte originY = 0;
                        for (int i = 0; i < unitRecords[1 - currentSide].length; ++i) {
                            final byte[] unit = unitRecords[1 - currentSide][i];
                            // Type 11 has no break. After recording its position as the origin, it
                            // falls into the type 12 handling, so both lose 100 per cell. If no
                            // type 11 unit exists, the origin stays (0, 0).
                            switch (unit[1]) {
                                case 11: {
                                    originX = unit[2];
                                    originY = unit[3];
                                }
                                case 12: {
                                    for (int j = 0; j < unitStats[unit[1] * 12 + 3]; ++j) {
                                        // A non-negative byte minus 100 stays within byte range,
                                        // so the clamp sees the true result; e.g. 60 becomes -40,
                                        // then 0.
                                        cellHealth[1 - currentSide][unit[0]][j] -= 100;
                                        if (cellHealth[1 - currentSide][unit[0]][j] < 0) {
                                            cellHealth[1 - currentSide][unit[0]][j] = 0;
                                        }
                                        unit[5] = (byte)countAliveUnits(1 - currentSide, unit);
                                        // This replaces the low three bits with 2 and also sets
                                        // 0x20 and 0x40, keeping all other bits.
                                        attackMarks[1 - currentSide][unit[0]][j] = (byte)((attackMarks[1 - currentSide][unit[0]][j] & 0xFFFFFFF8) | 0x62);
                                        // Marks every cell the unit covers, j steps along its
                                        // facing from its origin.
                                        shotGrids[currentSide][(unit[3] + dirY[unit[4]] * j) * mapCols + unit[2] + dirX[unit[4]] * j] = 1;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // These are set before findTargetTile, whose nested actOnTile calls run
                        // with this state already in place.
                        unitsSinking = true;
                        entity[8] |= 8;
                        findTargetTile(originX, originY);
                        blockedSide = 1 - currentSide;
                        blockedTurns = 5;
                        armTip(4);
                        break;
                    }
                    setDrawOffsetFromTable(1 - currentSide, x, y);
                    addEffect(drawX << 8, drawY << 8, 256, 0, 0, 0, particleSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
                    break;
                }
                case 8: {
                    // A type 8 entity only reacts while [5] is non-zero.
                    if (entity[5] != 0) {
                        unitsSinking = true;
                        entity[8] |= 8;
                        cellHealth[1 - currentSide][entity[0]][cell] -= 100;
                        if (cellHealth[1 - currentSide][entity[0]][cell] < 0) {
                            cellHealth[1 - currentSide][entity[0]][cell] = 0;
                        }
                        shotGrids[currentSide][y * mapCols + x] = 1;
                        armTip(0);
                        break;
                    }
                    break;
                }
                case 9: {
                    if (actionType != 11) {
                        entity[4] = 1;
                        addUnit(1 - currentSide, 0, x, y);
                        cellHealth[1 - currentSide][entity[0]][cell] -= 100;
                        if (cellHealth[1 - currentSide][entity[0]][cell] < 0) {
                            cellHealth[1 - currentSide][entity[0]][cell] = 0;
                        }
                        entity[5] = -1;
                        shotGrids[currentSide][y * mapCols + x] = 1;
                        resetScrollTarget();
                        // Clearing a type 9 entity also acts on its four neighbours through
                        // findAdjacentTile.
                        findAdjacentTile(x, y);
                        if (actionType == 3) {
                            armTip(9);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 10: {
                    if (actionType == 1) {
                        addUnit(1 - currentSide, 0, x, y);
                        cellHealth[1 - currentSide][entity[0]][cell] -= 100;
                        if (cellHealth[1 - currentSide][entity[0]][cell] < 0) {
                            cellHealth[1 - currentSide][entity[0]][cell] = 0;
                        }
                        shotGrids[currentSide][y * mapCols + x] = 1;
                        hasSave = true;
                        checkSum = 3;
                        armTip(8);
                        break;
                    }
                    setDrawOffsetFromTable(1 - currentSide, x, y);
                    addEffect(drawX << 8, drawY << 8, 256, 0, 0, 0, particleSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
                    break;
                }
                case 19:
                case 20:
                case 21:
                case 22: {
                    // A pickup stores its type in pickupType and sets [5] to -1, which handleCommand
                    // also reads as destroyed. pickupType is what tells the two apart there.
                    pickupType = entity[1];
                    shotGrids[currentSide][y * mapCols + x] = 27;
                    entity[5] = -1;
                    switch (pickupType) {
                        case 19: {
                            queueMessage(31, 122);
                            armTip(5);
                            armTip(6);
                            blockedSide = 1 - currentSide;
                            blockedTurns += 3;
                            break;
                        }
                        case 20: {
                            queueMessage(32, 122);
                            // This is the same maximum as the cap in the empty-cell branch.
                            specialCharge[currentSide] = 6;
                            break;
                        }
                        case 21: {
                            queueMessage(33, 122);
                            final byte[][] units = unitRecords[currentSide];
                            for (int l = 0; l < unitCounts[currentSide]; ++l) {
                                final byte[] unit = units[l];
                                if (unitStats[unit[1] * 12 + 6] == 1) {
                                    unit[7]++;
                                }
                            }
                            armTip(2);
                            break;
                        }
                        case 22: {
                            queueMessage(34, 122);
                            timerOn = true;
                            armTip(3);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default: {
                    applyHit(currentSide, actingUnit, entity, cell, 4);
                    addUnit(1 - currentSide, 0, x, y);
                    if (actionType == 1 && unitStats[entity[1] * 12 + 6] == 1) {
                        armTip(11);
                        break;
                    }
                    break;
                }
            }
        }
        return entity;
    }

    private static void revealUnits(int side) {
        for (int j = 0; j < unitCounts[side]; j++) {
            // Sets bit 1 only on units with [5] above 0 whose type has stat 6 equal to 1.
            if (unitStats[unitRecords[side][j][1] * 12 + 6] == 1 && unitRecords[side][j][5] > 0) {
                unitRecords[side][j][8] |= 1;
            }
        }
    }

    private static void hideUnits(int side) {
        for (int j = 0; j < unitCounts[side]; j++) {
            byte[] unit = unitRecords[side][j];
            // && binds tighter than ||, so monster types lose bit 1 regardless of stat 6 or [5].
            if (unitStats[unit[1] * 12 + 6] == 1 && unit[5] > 0 || isMonsterType(unit)) {
                unit[8] &= ~1;
            }
        }
    }

    private static byte[] selectUnitAt(int x, int y) {
        byte[] entity;
        if ((entity = findEntityAt(1 - currentSide, x, y)) == null) {
            // Unlike actOnTile there is no bounds check here, so x and y must already be inside
            // the map.
            shotGrids[currentSide][y * mapCols + x] = 0;
            drawCellsNear(1 - currentSide, x, y, 4);
        }
        else {
            entity[8] |= 1;
            shotGrids[currentSide][y * mapCols + x] = -1;
            if (entity[1] == 6) {
                armTip(1);
            }
        }
        if (tutorialStep == 9) {
            advanceTutorial();
            writeUnitOrder(24);
        }
        return entity;
    }

    /**
     * Acts on an 11-cell block relative to (x, y): columns x+3..x+4 of rows y..y+1, cell (x+3,
     * y+2), and columns x..x+2 of rows y+2..y+3. Every cell is processed, and the first non-null
     * entity is returned.
     */
    private static byte[] findTargetTile(int x, int y) {
        byte[] result = null;
        byte[] found = null;
        for (int i = x + 3; i < x + 5; i++) {
            for (int j = y; j < y + 2; j++) {
                found = actOnTile(i, j);
                if (result == null) {
                    result = found;
                }
            }
        }
        found = actOnTile(x + 3, y + 2);
        if (result == null) {
            result = found;
        }
        for (int i = x; i < x + 3; i++) {
            for (int j = y + 2; j < y + 4; j++) {
                found = actOnTile(i, j);
                if (result == null) {
                    result = found;
                }
            }
        }
        return result;
    }

    private static byte[] findAdjacentTile(int x, int y) {
        byte[] result = null;
        byte[] found = null;
        // All four neighbours are always acted on, even after a hit, and cells outside the map
        // return null. The centre cell is included only for actionType 1.
        found = actOnTile(x - 1, y);
        result = found;
        found = actOnTile(x + 1, y);
        if (result == null) {
            result = found;
        }
        found = actOnTile(x, y - 1);
        if (result == null) {
            result = found;
        }
        found = actOnTile(x, y + 1);
        if (result == null) {
            result = found;
        }
        if (actionType == 1) {
            found = actOnTile(x, y);
            if (result == null) {
                result = found;
            }
        }
        return result;
    }

    private static byte[] findVerticalTarget(int x) {
        byte[] found = null;
        int start;
        int end;
        int step;
        // Side 0 scans from the bottom row upward, side 1 from the top row down.
        if (currentSide == 0) {
            start = mapRows - 1;
            end = -1;
            step = -1;
        }
        else {
            start = 0;
            end = mapRows;
            step = 1;
        }
        int foundRow = -1;
        byte[] blocker;
        // Stops at the first cell holding a unit that blocks the line
        for (int i = start; i != end && found == null && ((blocker = findEntityAt(1 - currentSide, x, i)) == null || unitStats[blocker[1] * 12 + 7] == 1); i += step) {
            final byte mark;
            // Only cells marked -1 in this side's map are acted on. A cell marked 1 holding a unit
            // with [5] above 0 ends the scan.
            if ((mark = shotGrids[currentSide][i * mapCols + x]) == -1) {
                if ((found = actOnTile(x, i)) != null) {
                    foundRow = i;
                }
            }
            else {
                if (mark == 1 && blocker[5] > 0) {
                    break;
                }
                found = null;
            }
        }
        if (found != null) {
            if (unitStats[found[1] * 12 + 6] == 1) {
                armTip(14);
            }
            // The row where the scan hit replaces the requested row for the rest of the action.
            cursorRow = foundRow;
            shotYs[0] = cursorRow;
        }
        return found;
    }

    private static byte[] findHorizontalTarget(int x, int y) {
        byte[] result = null;
        // Two passes cover columns x and x+1, with x advanced at the end of each pass.
        for (int i = 0; i < 2; i++) {
            byte[] found = null;
            int step;
            int end;
            int start;
            // Side 0 walks from y+3 down to y, side 1 from y-3 up to y, with the far end clamped
            // to the map. For example, y 5 on side 0 visits rows 8, 7, 6, 5.
            if (currentSide == 0) {
                step = -1;
                end = y - 1;
                start = end + 4;
                if (start > mapRows - 1) {
                    start = mapRows - 1;
                }
            }
            else {
                step = 1;
                end = y + 1;
                start = end - 4;
                if (start < 0) {
                    start = 0;
                }
            }
            for (int j = start; j != end; j += step) {
                // After a hit, the remaining rows of this column are skipped; a blocking unit does
                // not end the column.
                if (found == null) {
                    final byte[] blocker;
                    if ((blocker = findEntityAt(1 - currentSide, x, j)) == null || unitStats[blocker[1] * 12 + 7] == 1) {
                        final byte mark;
                        if ((mark = shotGrids[currentSide][j * mapCols + x]) == -1) {
                            found = actOnTile(x, j);
                        }
                        else if (mark != 1 || blocker[5] <= 0) {
                            found = null;
                        }
                    }
                }
            }
            if (result == null) {
                result = found;
            }
            x++;
        }
        if (result != null && unitStats[result[1] * 12 + 6] == 1) {
            armTip(13);
        }
        return result;
    }

    private static byte[] markTileRevealed(int x, int y) {
        byte[] found;
        if ((found = actOnTile(x, y)) != null) {
            // Bit 0x10 marks the struck cell; findEntity gives that cell's index within the
            // entity.
            attackMarks[1 - currentSide][found[0]][findEntity(found, x, y)] |= 0x10;
            bestSet = true;
        }
        if (found != null && unitStats[found[1] * 12 + 6] == 1) {
            armTip(12);
        }
        return found;
    }

    /**
     * point is the point index and selects that point's stored direction in spriteDir.
     */
    private static byte[] findNearestTarget(int x, int y, int point) {
        byte[] enemy = null;
        int nx = x;
        int ny = y;
        if ((enemy = findEntityAt(1 - currentSide, nx, ny)) == null || !canTarget(nx, ny)) {
            // Tries up to four directions, starting from the stored one and wrapping from 3 to 0.
            // On success the direction is kept for this point's next use.
            for (int attempt = 0; attempt < 4; attempt++) {
                nx = x + dirX[spriteDir[point]];
                ny = y + dirY[spriteDir[point]];
                if (nx > -1 && nx < mapCols && ny > -1 && ny < mapRows && (enemy = findEntityAt(1 - currentSide, nx, ny)) != null && canTarget(nx, ny)) {
                    break;
                }
                spriteDir[point]++;
                if (spriteDir[point] >= 4) {
                    spriteDir[point] = 0;
                }
            }
        }
        byte[] result;
        if (enemy == null) {
            // With no neighbour found, the original cell is used.
            result = actOnTile(x, y);
        } else {
            result = actOnTile(nx, ny);
        }

        if (result != null && unitStats[result[1] * 12 + 6] == 1) {
            armTip(16);
        }
        return result;
    }

   private static byte[] resetCursorTimer() {
      // Always returns null.
      blockedSide = 1 - currentSide;
      blockedTurns += 3;
      armTip(17);
      return null;
   }

   private static byte[] findPlaceableTile(int x, int y) {
      byte[] found;
      if ((found = findFreeTile(x, y, 9, true)) != null && unitStats[found[1] * 12 + 6] == 1) {
         armTip(15);
         if (found[1] == 7) {
            armTip(10);
         }
      }

      return found;
   }

   // Walks the cells in a spiral from (x, y).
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
         if (cellX > -1 && cellX < mapCols && cellY > -1 && cellY < mapRows && canTarget(cellX, cellY)) {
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
      cellHealth[1 - side][target[0]][slot] -= 100;
      if (cellHealth[1 - side][target[0]][slot] < 0) {
         cellHealth[1 - side][target[0]][slot] = 0;
      }

      target[5] = (byte)countAliveUnits(1 - side, target);
      if ((flags & 0x100) != 0) {
         // specialCharge is capped at 6, and canAct(1) allows action 1 only at exactly 6.
         ++specialCharge[1 - side];
         if (specialCharge[1 - side] > 6) {
            specialCharge[1 - side] = 6;
         }
      }

      if (attacker != null && actionType == -1 && (flags & 0x100) != 0) {
         specialCharge[side] += 2;
         if (specialCharge[side] > 6) {
            specialCharge[side] = 6;
         }
      }

      if (unitStats[target[1] * 12 + 6] == 1 && target[5] <= 0) {
         --unitsAfloat[1 - side];
         lastSunkUnit = target;
         if (attacker != null && actionType == -1 && (flags & 0x100) != 0) {
            specialCharge[side] += 0;
            if (specialCharge[side] > 6) {
               specialCharge[side] = 6;
            }
         }
      }

      // Only a slot that is at 0 after this hit gets the new mark.
      if (cellHealth[1 - side][target[0]][slot] == 0) {
         attackMarks[1 - side][target[0]][slot] = (byte)(attackMarks[1 - side][target[0]][slot] & ~7 | mark);
      }

      // -2, together with bit value 8 in [8], marks a unit whose slots are all at 0.
      if (target[5] == 0) {
         target[5] = -2;
         unitsSinking = true;
         target[8] |= 8;
      }

   }

   private static int countAliveUnits(int side, byte[] unit) {
      byte[] slots = cellHealth[side][unit[0]];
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
         shotGrids[otherTeam][entry[3] * mapCols + entry[2]] = (byte)(entity != null && unitStats[entity[1] * 12 + 6] == 1 ? 25 : 1);
         return;
      }

      if (entry[1] == 1) {
         shotGrids[otherTeam][entry[3] * mapCols + entry[2]] = 24;
         return;
      }

      if (entry[1] == 2) {
         shotGrids[otherTeam][entry[3] * mapCols + entry[2]] = 24;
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
         shakeX = 0;
      }

      // The shake dies down over the turn.
      if (hasMoves) {
         // The shake decays over the 30-tick turn: amplitude 3 at tick 0, 2 for ticks 1..10, 1 for
         // ticks 11..20, and 0 from tick 21 on.
         int amplitude = (30 - firstTicks) * 3 / 30;
         // The angle ticks * 180 + 90 always lands on 90 or 270 degrees, so the sign flips every
         // tick. With a table value of 1 << 14 at 90 degrees, the >> 14 gives plus or minus
         // amplitude.
         shakeX = sinDegrees(firstTicks * 180 + 90) * amplitude >> 14;
         shakeY = 0;
      }
   }

   private static void handleTurnEvent(int event) {
      if (event == 2) {
         updateDialogAndCamera();
         switch (pendingStep) {
         case 0:
            for (int index = 0; index < unitCounts[opponentSide]; ++index) {
               // & 4 yields 0 or 4, so this holds exactly when bit value 4 of stateFrames is
               // clear.
               if ((stateFrames & 4) < 2) {
                  revealUnits(opponentSide);
               } else {
                  hideUnits(opponentSide);
               }
            }

            if (stateFrames > 14) {
               revealUnits(opponentSide);
               pendingStep = 1;
               writeUnitOrder(24);
               return;
            }
            break;
         case 1: {
            int soundId = winnerSide == playerSide ? 136 : 134;
            SoundManager.play(soundId);
            showMenuOptions();
            // levelAwards and configValues[14] are saved here before applyUnlocks(false) and restored in
            // step 2 before applyUnlocks(true). Keep this order.
            savedLevelAwards = levelAwards;
            savedAwards = configValues[14];
            applyUnlocks(false);
            pendingStep = 2;
            return;
         }
         case 2: {
            levelAwards = savedLevelAwards;
            configValues[14] = savedAwards;
            applyUnlocks(true);
            advanceTip();
            int cells = shotLogLength[playerSide];
            writeText((short)6657, "" + cells);
            writeText((short)6669, "" + countMarkedCells(playerSide, cells));
            writeText((short)6671, "" + countOwnedCells(playerSide, cells));
            writeText((short)6663, "" + (countActiveUnits(opponentSide) - unitsAfloat[opponentSide]));
            writeText((short)6665, "" + (countActiveUnits(playerSide) - unitsAfloat[playerSide]));
            // Avoids division by zero when the side has no cells.
            int percent = cells > 0 ? countMarkedCells(playerSide, cells) * 100 / cells : 0;
            writeText((short)6659, "" + percent);
            writeText((short)6661, "" + turnCounts[playerSide]);
            writeText((short)6667, "" + countBits(levelAwards));
            int score;
            // Integer division floors the score to a multiple of 100. For example, percent 75 and
            // ratio 80 give 6000 / 10 = 600, then / 100 = 6, so 600.
            if ((score = percent * computeTeamRatio(playerSide, 100) / 10 / 100 * 100) > bestScores[currentStage]) {
               bestScores[currentStage] = score;
            }

            int rank;
            // Finds the highest of the eight ranks whose threshold, at the even indexes of
            // rankTable, does not exceed the score. The odd index after that threshold holds the
            // entry copied below.
            for (rank = 7; rank >= 0 && score < rankTable[rank << 1]; --rank) {
            }

            copyEntry((short)6673, rankTable[(rank << 1) + 1]);
            if (isStageValid()) {
               if (winnerSide == playerSide && score >= configValues[17]) {
                  configValues[16] = stageTitleId;
                  configValues[17] = score;
               }

               if ((flags & 0x800) != 0 && winnerSide == playerSide) {
                  int nextLevel;
                  if ((nextLevel = currentStage) < 18) {
                     ++nextLevel;
                  }

                  if (currentStage + 1 > configValues[10]) {
                     // This tests the old value, before it is raised below.
                     if (configValues[10] % 3 == 0) {
                        queueAndFlush(35, -1);
                     }

                     configValues[10] = currentStage + 1;
                  }

                  if (nextLevel > configValues[11]) {
                     configValues[11] = nextLevel;
                  }
               }

               // Levels 1..3 give difficulty 0, 4..6 give 1, and so on. difficultyNames needs an entry
               // for each difficulty.
               difficulty = (configValues[10] - 1) / 3;
               copyEntry((short)9992, difficultyNames[difficulty]);
            }

            pendingStep = 3;
            return;
         }
         case 3:
            if (messageQueueCount == 0) {
               pendingStep = 4;
               return;
            }
            break;
         case 4:
            repaintMap = false;
            loadBank(4);
            pushLayer(85);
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

   private static void finishStage(int winner) {
      winnerSide = winner;
      pushState(11);
      int skipStats = (flags & 2) != 0 ? 1 : 0;
      // For sides 0 and 1, this holds when winner equals playerSide. configValues[8] and [9] are
      // counted only when flag bit value 2 is clear.
      if ((flags & 2) == 0 && 1 - winner != playerSide) {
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
            cycleUnitSelection();
            return;
         case 1:
            if (stateFrames >= 12) {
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
         setSoftKeys(3);
         actingUnit = getReadyUnit(currentSide);
         if (getTurnPhase() == 0) {
            setPanelUnit(actingUnit);
            moveLimit = 2;
         }

         // Side 0 sets bit 0 and side 1 sets bit 8, in both masks.
         dirtyFlags |= dirtyMask |= 1 << (currentSide << 3);
         return;
      }

      if (event == 4) {
         dialogId = -1;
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

   private static void cycleUnitSelection() {
      if (hasKeyInput()) {
         int shift = 0;
         // 4352 means DOWN or '8'; 1028 means UP or '2'.
         if (isKeyPressed(4352)) {
            shift = 1;
         } else if (isKeyPressed(1028)) {
            shift = -1;
         }

         do {
            // Adding the count before % keeps the index non-negative when stepping back from 0.
            // This relies on [0] being the unit's index in unitRecords.
            int index = (actingUnit[0] + shift + unitCounts[currentSide]) % unitCounts[currentSide];
            actingUnit = unitRecords[currentSide][index];
         } while (actingUnit[5] <= 0 || (actingUnit[8] & 2) != 0 || unitStats[actingUnit[1] * 12 + 6] != 1);

         setPanelUnit(actingUnit);
         moveLimit = 2;
         // 393248 means fire, the -6/6 soft key, or '5'.
         if (isKeyPressed(393248) && (tutorialStep != 10 || actingUnit[1] == 0)) {
            SoundManager.play(125);
            openActionMenu();
         } else if (isKeyPressed(1) && tutorialStep != 10) {
            SoundManager.play(124);
            popState();
            if (boardSide == currentSide) {
               writeCancelOrder();
            }
         }

         dirtyFlags |= dirtyMask |= 1 << (currentSide << 3);
      }

      if (--moveLimit == 0 && tutorialStep != 10) {
         showDialog(unitStats[actingUnit[1] * 12 + 2]);
      }

      if (boardSide == currentSide) {
         centerOnUnit(boardSide, actingUnit);
         moveTowardTarget(1, 4, clampX(boardSide, drawX), clampY(boardSide, drawY));
      }
   }

   private static boolean canAct(int action) {
      switch (action) {
      case 0:
         return true;
      case 1:
         if (specialCharge[currentSide] == 6) {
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
         actingUnit[8] |= 2;
      }

   }

   private static void moveUnit() {
      popState();
      if (boardSide == currentSide) {
         writeCancelOrder();
      }

   }

   private static void setSelectedUnit(byte[] unit) {
      clearMarkers();
      if (fixedShots == 0) {
         shotsPerTurn = shotsRemaining = unitsAfloat[currentSide];
      } else {
         shotsPerTurn = shotsRemaining = fixedShots;
      }

      actingUnit = unit;
      if (unit == null) {
         actionType = -1;
      } else {
         actionType = unitStats[actingUnit[1] * 12 + 5];
         // Types 0 and 6 replace the default allowance with fixed values of 3 and 2.
         switch (actionType) {
         case 0:
            shotsRemaining = 3;
            shotsPerTurn = 3;
            break;
         case 6:
            shotsRemaining = 2;
            shotsPerTurn = 2;
            break;
         default:
            break;
         }
      }

      // An off-map cursor is recentred. For example, a 20x16 map gives (10, 8), and action type 4
      // moves it to (9, 6).
      if (!isInsideBoard(cursorCol, cursorRow)) {
         cursorCol = mapCols >> 1;
         cursorRow = mapRows >> 1;
         if (actionType == 4) {
            --cursorCol;
            cursorRow -= 2;
         }
      }
   }

   private static void attackWithUnit() {
      setSelectedUnit(actingUnit);
      popState();
      if (boardSide == currentSide) {
         writeCancelOrder();
      }

   }

   protected final void keyPressed(int keyCode) {
      int keyMask = mapKeyCode(keyCode);
      // Presses and releases are OR-ed in, so several keys in one frame all register. heldKeys
      // keeps the set of keys currently held.
      pendingPresses |= keyMask;
      heldKeys |= keyMask;
   }

   protected final void keyReleased(int keyCode) {
      int keyMask = mapKeyCode(keyCode);
      pendingReleases |= keyMask;
      heldKeys &= ~keyMask;
   }

   private static boolean hasKeyInput() {
      return framePresses != 0;
   }

   private static boolean isKeyPressed(int keyMask) {
      return (framePresses & keyMask) != 0;
   }

   private static void clearKeys() {
      framePresses = 0;
      heldKeys = 0;
      pendingPresses = 0;
      pendingReleases = 0;
   }

   private int mapKeyCode(int keyCode) {
      // Digit keys map to bits 0..9: '0' gives 1 and '9' gives 512. Direction, fire, '#', '*' and
      // soft keys get bits from 1024 up, shared with the game actions below.
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 1 << keyCode - KEY_NUM0;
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
      } else if (keyCode == KEY_STAR) {
         return 32768;
      } else if (keyCode == KEY_POUND) {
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

         if (keyCode == UP) {
            return 1024;
         } else if (keyCode == LEFT) {
            return 2048;
         } else if (keyCode == DOWN) {
            return 4096;
         } else if (keyCode == RIGHT) {
            return 8192;
         } else if (keyCode == FIRE) {
            return 262144;
         } else if (keyCode == KEY_POUND) {
            return 16384;
         } else if (keyCode == KEY_STAR) {
            return 32768;
         } else {
            return 0;
         }
      }
   }

   // The sine of an angle in degrees, from the table for 0..90.
   private static int sinDegrees(int degrees) {
      // Each call removes one 360, so recursion depth grows with the angle. sineTable needs entries
      // 0..90. For example, sin(270) = -sin(90) and sin(135) = sin(45).
      if (degrees >= 360) {
         return sinDegrees(degrees - 360);
      } else if (degrees < 0) {
         return sinDegrees(degrees + 360);
      } else if (degrees > 180) {
         return -sinDegrees(degrees - 180);
      } else {
         return degrees > 90 ? sinDegrees(180 - degrees) : sineTable[degrees];
      }
   }

   private static DataInputStream openDataFile(String name) {
      return new DataInputStream("".getClass().getResourceAsStream(resourcePath + "/" + name));
   }

   private static void loadDataInfo() {
      try {
         DataInputStream stream = openDataFile("info.bar");
         bankData = new byte[stream.readUnsignedByte()][][];
         entryBanks = new byte[stream.readInt()];
         dataOffsets = new int[entryBanks.length];

         // Each int packs the chunk number in bits 24..30 and the record offset in bits 0..23. For
         // example, 0x03000005 gives chunk 3, record 5. A read error leaves the remaining entries
         // at zero.
         for (int index = 0; index < entryBanks.length; ++index) {
            int entry = stream.readInt();
            entryBanks[index] = (byte)(entry >> 24 & 127);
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
      byte chunk = entryBanks[id];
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

    // Opens an entry either from the loaded bank or by seeking in its dataNNN.bar resource.
    private static InputStream openEntryStream(int entry) {
        byte fileNum;
        int entryIdx;
        InputStream in;
        int len;
        String fileName = "";

        entryIdx = dataOffsets[entry];
        fileNum = entryBanks[entry];
        len = 0;
        if (bankData[fileNum] == null) {
            // Pads the file number to three digits, so 7 becomes "007" and 12 becomes "012",
            // before building the dataNNN.bar name.
            fileName = "00" + fileNum;
            fileName = fileName.substring(fileName.length() - 3, fileName.length());
            in = fileName.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append("/data").append(fileName).append(".bar")
                    .toString());
            try {
                in.skip(4L);
                // After the 4-byte header, every entry is a 4-byte big-endian length followed by
                // its bytes. This loop skips each entry before the wanted one, and then the stream
                // sits at the wanted entry's length.
                for (; --entryIdx >= 0;) {
                    in.skip((in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0));
                }
                len = (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0);
            } catch (Exception _ex) {
            }
        } else {
            in = new ByteArrayInputStream(bankData[fileNum][entryIdx]);
            len = bankData[fileNum][entryIdx].length;
        }
        // Set even when reading failed, in which case it stays 0.
        entryLength = len;
        return in;
    }

    private static void loadBank(int bank) {
        DataInputStream in;
        int i;

        if (bankData[bank] == null) {
            in = openDataChunk(bank);
            try {
                i = in.readInt();
                bankData[bank] = new byte[i][];
                for (int j = 0; j < bankData[bank].length; j++) {
                    bankData[bank][j] = new byte[in.readInt()];
                    in.readFully(bankData[bank][j]);
                }
                in.close();
            } catch (Exception _ex) {
            }
        }
    }

    private static void loadBankSections(int bank) {
        mapLayers = null;
        loadBank(bank);
        int startId;
        // Finds the first entry stored in this bank. Its index is the base that section numbers
        // are added to, and it equals entryBanks.length if no entry matches.
        for (startId = 0; startId < entryBanks.length
                && entryBanks[startId] != bank; startId++) {
        }
        mapLayers = new byte[bankData[bank].length][][];
        for (int j = 0; j < bankData[bank].length; j++) {
            loadSection(j, startId);
        }
        // Once the sections are parsed, the raw bank is dropped and only mapLayers holds the data.
        unloadBank(bank);
    }

    private static void unloadBank(int bank) {
        bankData[bank] = null;
    }

    private static byte[] getSectionBytes(int entry) {
        byte[] data;
        int l;

        if (entry != 2687) {
            // The entry packs a section in its upper bits and an item in its low 8 bits, so 2687
            // is section 10, item 127.
            return mapLayers[entry >> 8][entry & 0xff];
        }
        // This entry gets a space and the digit lastDigit appended.
        l = mapLayers[entry >> 8][entry & 0xff].length;
        data = new byte[l + 2];
        System.arraycopy(mapLayers[entry >> 8][entry & 0xff], 0, data, 0, l);
        data[l] = 32;
        // Adding 48 gives an ASCII digit only for lastDigit 0 to 9. For example, 3 becomes '3'.
        data[l + 1] = (byte) (versionFlag + 48);
        return data;
    }

    private static byte[][] loadSection(int sectionId, int base) {
        byte[][] data;

        if (mapLayers[sectionId] == null) {
            try {
                DataInputStream in = openDataStream(sectionId + base);
                data = new byte[in.readUnsignedByte()][];

                for (int i = 0; i < data.length; i++) {
                    int k = in.readUnsignedByte();
                    // 0xff marks a length stored as an unsigned short
                    if (k == 0xff) {
                        k = in.readUnsignedShort();
                    }
                    data[i] = new byte[k];
                    in.readFully(data[i]);
                }
                // Cached only after a complete read. On failure the slot stays null and null is
                // returned.
                mapLayers[sectionId] = data;
                in.close();
            } catch (Exception _ex) {
            }
        }
        return mapLayers[sectionId];
    }

    private static void stopAudio(String str) {

        if (str == null) {
            return;
        }

        SoundManager.releaseAll();
        MusicPlayer.stopAll();
    }

    private static void updateTimer() {
        int delta;

        if (startTime != 0L && startTime <= System.currentTimeMillis()) {

            delta = (int) (System.currentTimeMillis() - startTime);
            startTime = System.currentTimeMillis();
            // Gaps outside 0 to 300 ms count as 100 ms.
            if (delta < 0 || delta > 300) {
                delta = 100;
            }

            if (timeLimit == 90000) {
                stopMusic(0);
            }

            timeLimit -= delta;
            if (timeLimit <= 0) {
                gameThread = null;
            }
        } else {
            // The first call only starts the clock and does not count down.
            startTime = System.currentTimeMillis();
        }
    }

    private static byte getMusicStatus(int i) {
        if (i == 0) {
            return (byte) MusicPlayer.getState();
        }
        return 0;
    }

    private static void stopMusic(int i) {
        if (i == 0) {
            MusicPlayer.stopMusic();
        }
    }

    // ---- camera, cursor and selection

    // The camera's x, clamped to the pixel extent of a side's board.
    private static int clampX(int side, int x) {
        int left = boardOrigins[side << 1];
        int right = left + 16 * (mapCols + mapRows);
        return x < left ? left : x > right ? right : x;
    }

    private static int clampY(int side, int y) {
        int top = boardOrigins[(side << 1) + 1] - 8 * mapCols;
        int bottom = boardOrigins[(side << 1) + 1] + 8 * mapRows;
        return y < top ? top : y > bottom ? bottom : y;
    }

    // Eases the camera toward (x, y) by step/parts of the distance each call, at least a pixel.
    private static void moveTowardTarget(int step, int parts, int x, int y) {
        int dx = (x - cameraX) * step / parts;
        int dy = (y - cameraY) * step / parts;
        cameraX += dx != 0 ? dx : x - cameraX;
        cameraY += dy != 0 ? dy : y - cameraY;
        cameraMoved = true;
    }

    // The camera's starting point, on a cell of a side's board: the whole map buffer is drawn anew.
    private static void setTarget(int side, int col, int row) {
        setDrawOffsetFromTable(side, col, row);
        cameraX = clampX(side, drawX + 16);
        cameraY = clampY(side, drawY);
        resetScrollTarget();
    }

    // drawX/drawY become the middle of the cursor's cell on the board shown.
    private static void centerCursor() {
        setDrawOffsetFromTable(boardSide, cursorCol, cursorRow);
        drawX += 16;
    }

    private static void centerOnUnit(int side, byte[] unit) {
        setDrawOffsetFromTable(side, unit[2], unit[3]);
        drawX += 16;
    }

    private static void moveCameraToCursor() {
        centerCursor();
        moveTowardTarget(1, 4, clampX(boardSide, drawX), clampY(boardSide, drawY));
    }

    // Moves the cursor with the arrows or 2, 8, 4 and 6; true when it moved.
    private static boolean stepCursor() {
        int col = cursorCol;
        int row = cursorRow;
        if (isKeyPressed(1028)) {
            row--;
        } else if (isKeyPressed(4352)) {
            row++;
        } else if (isKeyPressed(2064)) {
            col--;
        } else if (isKeyPressed(8256)) {
            col++;
        } else {
            return false;
        }
        if (!isInsideBoard(col, row)) {
            return false;
        }
        cursorCol = col;
        cursorRow = row;
        return true;
    }

    // Placement: the cursor carries the selected unit; fire places it. The camera's goal is the
    // cursor's cell. In the tutorial the first move and the first unit placed are steps 0 and 2,
    // and placing waits for step 2.
    private static void handleCursorKeys() {
        if (stepCursor() && tutorialStep == 0) {
            setSoftKeys(0);
            advanceTutorial();
        }
        if (isKeyPressed(393248) && cursorIndex != -1 && tutorialStep >= 2) {
            int placing = cursorIndex;
            confirmPlacement();
            if (tutorialStep == 2 && cursorIndex != placing) {
                setSoftKeys(0);
                advanceTutorial();
            }
        }
        centerCursor();
    }

    // Aiming: the player moves the cursor (in the tutorial, step 5 is the first move) and fires at
    // cells; the computer walks its own cursor, and so does a replayed turn, to the cells logged
    // for it.
    private static void updateAim() {
        if (replaying && turnSnapshot == null) {
            int shot = shotLogLength[currentSide] + shotsPerTurn - shotsRemaining;
            aiTargetCol = shotLogCols[shot];
            aiTargetRow = shotLogRows[shot];
            advanceMove();
        } else if (blockingFlag != 0) {
            if (aiActive) {
                advanceMove();
            }
        } else {
            if (stepCursor()) {
                if (tutorialStep == 5) {
                    setSoftKeys(0);
                    advanceTutorial();
                }
                SoundManager.play(128);
                byte[] piece;
                if ((piece = findEntityAt(boardSide, cursorCol, cursorRow)) != null) {
                    setPanelUnit(piece);
                } else {
                    clearPanelUnit();
                }
                attackPhase = canTarget(cursorCol, cursorRow);
            }
            if (isKeyPressed(393248) && shotsRemaining > 0 && boardSide != currentSide) {
                toggleTarget(cursorCol, cursorRow);
            }
        }
        moveCameraToCursor();
    }

    // The unit under the cursor: its name and cells show in its side's panel.
    private static void setPanelUnit(byte[] unit) {
        if (panelUnit == unit) {
            return;
        }
        panelUnit = unit;
        panelUnitName = getSectionBytes(unitStats[unit[1] * 12 + 0]);
        dirtyFlags |= dirtyMask |= 24 << ((unit == actingUnit ? currentSide : boardSide) << 3);
    }

    private static void clearPanelUnit() {
        if (panelUnit != null) {
            panelUnit = null;
            panelUnitName = null;
            dirtyFlags |= dirtyMask |= 0xffff;
        }
    }

    // The next unit still to place, after the selected one.
    private static void selectNextUnit() {
        if (cursorIndex != -1) {
            int next = findNextReady(currentSide, cursorIndex);
            if (next != -1) {
                cursorIndex = next;
            }
        }
    }

    // A placed unit's cells are drawn again into the map buffer, now with the unit.
    private static void writeUnitToGrid(int side, byte[] unit) {
        drawPathCells(side, unit, 3);
    }

    private static void refreshStatus() {
        for (int side = 0; side < 2; side++) {
            areaOffsets[side] = getAttackTerrainBonus(side);
        }
    }

    // ---- turns

    // The turn order after placement when the acting unit is chosen every turn: the side chooses
    // it on its own board (state 12, pushed next), then the camera turns to the other side's
    // board, with no turn handed over.
    private static void writeSwitchCommand() {
        byteBuffer[bufferPos++] = (byte) (1 - currentSide);
        byteBuffer[bufferPos++] = -1;
        pushState(7);
    }

    // A side's turn starts (the turn's start is what aiming's first update looks at: a snapshot
    // for two players, or the replay of the turn) with the shots of its fighting units; the
    // computer picks a target.
    private static void beginSideTurn() {
        needRefresh = true;
        setSelectedUnit(null);
        if (controlMode() == 1) {
            beginAiAim();
        }
    }

    // The side's draw order is rebuilt before the other side's first turn.
    private static void prepareSide(int side) {
        refreshVisible(side);
    }

    // The side's icon is drawn anew at the end of a turn.
    private static void resetSideState(int side) {
        lastSide[side] = -1;
        lastOwner[side] = -1;
    }

    private static void resetUnitFlags(int side) {
        for (int index = 0; index < unitCounts[side]; index++) {
            unitRecords[side][index][8] &= ~2;
        }
    }

    // Choosing the acting unit: 0 when the side's player picks it, as a stage with flag 0x80 asks
    // every turn; 1 when it is picked for the side (the computer, or a stage that does not ask).
    private static int getTurnPhase() {
        return (flags & 0x80) != 0 && controlMode() == 0 ? 0 : 1;
    }

    // Cells of the target side's fighting units with more health than the given value, not yet
    // hit or marked.
    private static int countRemaining(int health) {
        int count = 0;
        int side = 1 - currentSide;
        for (int index = 0; index < unitCounts[side]; index++) {
            byte[] unit = unitRecords[side][index];
            if (unitStats[unit[1] * 12 + 6] == 1 && unit[5] > 0) {
                for (int cell = 0; cell < unitStats[unit[1] * 12 + 3]; cell++) {
                    int x = unit[2] + dirX[unit[4]] * cell;
                    int y = unit[3] + dirY[unit[4]] * cell;
                    if (cellHealth[side][unit[0]][cell] > health && (shotGrids[currentSide][y * mapCols + x] & 7) != 4) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    // The map is painted again while shots resolve.
    private static void beginResolve() {
        repaintMap = true;
    }

    private static void saveSidePosition() {
        lastCursorX[currentSide] = cursorCol;
        lastCursorY[currentSide] = cursorRow;
    }

    // Awards: bit k of levelAwards for each special attack k used in the level; recorded, they go into
    // configValues[14]. True when a bit is new.
    private static boolean applyUnlocks(boolean record) {
        int earned = levelAwards;
        for (int k = 0; k < counterSlots.length; k++) {
            if (counterSlots[k] > 0) {
                earned |= 1 << k;
            }
        }
        boolean fresh = earned != levelAwards;
        levelAwards = earned;
        if (record) {
            fresh = (configValues[14] | levelAwards) != configValues[14];
            configValues[14] |= levelAwards;
        }
        return fresh;
    }

    // ---- the computer opponent

    // A living fighting unit of the side, or null.
    private static byte[] pickRandomUnit(int side) {
        return findRandomUnit(side, false);
    }

    // A living fighting unit of the side; damaged: one already hit that still has a cell left to
    // target (not shot at nor marked this turn), or the computer would aim at it again and again.
    private static byte[] findRandomUnit(int side, boolean damaged) {
        byte[][] found = new byte[24][];
        int count = 0;
        for (int index = 0; index < unitCounts[side]; index++) {
            byte[] unit = unitRecords[side][index];
            if (unitStats[unit[1] * 12 + 6] == 1 && unit[5] > 0) {
                int cell = damaged ? pickRandomMoveIndex(side, unit) : 0;
                if (!damaged || unit[5] < unitStats[unit[1] * 12 + 3]
                        && canTarget(unit[2] + dirX[unit[4]] * cell, unit[3] + dirY[unit[4]] * cell)) {
                    found[count++] = unit;
                }
            }
        }
        return count == 0 ? null : found[nextRandom(count)];
    }

    // A cell of the unit, counted along its direction, that can still be targeted if there is one.
    private static int pickRandomMoveIndex(int side, byte[] unit) {
        int length = unitStats[unit[1] * 12 + 3];
        int start = nextRandom(length);
        for (int step = 0; step < length; step++) {
            int index = (start + step) % length;
            if (canTarget(unit[2] + dirX[unit[4]] * index, unit[3] + dirY[unit[4]] * index)) {
                return index;
            }
        }
        return start;
    }

    // drawX/drawY become the column and row of a cell of one of the side's units.
    private static void moveToRandomUnit(int side) {
        byte[] unit = pickRandomUnit(side);
        if (unit == null) {
            selectRandomTile();
            drawX = aiTargetCol;
            drawY = aiTargetRow;
            return;
        }
        int index = pickRandomMoveIndex(side, unit);
        drawX = unit[2] + dirX[unit[4]] * index;
        drawY = unit[3] + dirY[unit[4]] * index;
    }

    // The target becomes a free cell with none of the side's units on it, if one is found.
    private static void pickRandomFreeTile(int side) {
        for (int tries = 0; tries < 100; tries++) {
            int col = nextRandom(mapCols);
            int row = nextRandom(mapRows);
            if (canTarget(col, row) && findEntityAt(side, col, row) == null) {
                aiTargetCol = col;
                aiTargetRow = row;
                return;
            }
        }
        selectRandomTile();
    }

    private static int pickRandomFrame(Sprite sprite, int animation) {
        return nextRandom(sprite.getFrameCount(animation));
    }

    // ---- the battlefield's overlays

    // The first of the three render passes: a unit that the one holding the phone may see (of the
    // player's side, or in two players on one phone of the side whose turn it is; one revealed,
    // or one sinking), or the splash of a shot in the action queue while it plays.
    private static void animateUnit(int side, byte[] unit) {
        if (unit[5] == -6) {
            Sprite splash = unitList[unit[1] & 3];
            if (unit[4] >= 0 && unit[4] < splash.getFrameCount(0)) {
                setDrawOffsetFromTable(side, unit[2], unit[3]);
                drawSpriteAtPos(splash, 0, unit[4], drawX + 16, drawY);
            }
            return;
        }
        boolean own = (flags & 8) == 0 ? side == playerSide
                : (currentSide == side || replaying) && (currentSide != side || !replaying || turnSnapshot != null);
        if (unitSprites[side][unit[1]] != null && (unit[5] > 0 || unit[5] == -4 || unit[5] == -2)
                && (own || unit[5] == -2 || (unit[8] & 1) != 0)) {
            setDrawOffsetFromTable(side, unit[2], unit[3]);
            drawSpriteAtPos(unitSprites[side][unit[1]], 0, unit[4], drawX, drawY + unit[6]);
        }
    }

    private static void drawUnitMoves(int side, byte[] unit) {
        if (unit == panelUnit) {
            drawPathHighlight(side, unit);
        }
    }

    // A sinking unit plays animation 2 of the sinking sprite over its first cell.
    private static void drawSpecialEffect(int side, byte[] unit) {
        int frame = resolvePass - 24 + unitStats[unit[1] * 12 + 4];
        if ((unit[8] & 8) != 0 && frame >= 0 && frame < downCell.getFrameCount(2)) {
            drawSpriteAtTileOffset(downCell, 2, frame, side, unit[2], unit[3]);
        }
    }

    // The marks of shots on a side's board that the map buffer leaves out (bit 8): behind the units
    // each mark's cell as paintCell draws it, in front of them the flames of a hit.
    private static void drawTileOverlays(boolean front, int side) {
        byte[] shots = shotGrids[1 - side];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int tile = shots[row * mapCols + col];
                if (tile != -1 && (tile & 8) != 0 && (!front || (tile & 7) == 1)) {
                    setDrawOffsetFromTable(side, col, row);
                    setCenteredDrawPos(drawX, drawY);
                    if (front) {
                        drawSpriteRawWithFrame(effectSprites[2], 1, framesDrawn % effectSprites[2].getFrameCount(1), drawX + 16, drawY);
                    } else {
                        paintCell(screenGraphics, side, col, row, tile, drawX, drawY);
                    }
                }
            }
        }
    }

    // The outline of the cursor's cell.
    private static void drawGridLines() {
        setDrawOffsetFromTable(boardSide, cursorCol, cursorRow);
        drawSelectionArrows(screenGraphics, drawX, drawY - 8, false);
    }

    private static void drawCursorBounds() {
        drawSpriteAtTile(cursorSprite, 0, boardSide, cursorCol, cursorRow);
    }

    // While aiming at the other side's board, the cursor's cell when a shot can go there.
    private static void drawAttackHighlight() {
        if (attackPhase && (stateStack[stateTop] & 0x7fffffff) == 5 && boardSide != currentSide) {
            drawSpriteAtTile(attackHighlight, 0, boardSide, cursorCol, cursorRow);
        }
    }

    // A marker on the shown side's units that are revealed.
    private static void drawUnitOverlays() {
        for (int index = 0; index < unitCounts[boardSide]; index++) {
            byte[] unit = unitRecords[boardSide][index];
            if ((unit[8] & 1) != 0 && unit[5] > 0 && boardSide != currentSide) {
                drawSpriteAtTile(targetUnit, 0, boardSide, unit[2], unit[3]);
            }
        }
    }

    // The cells the selected unit covers.
    private static void drawMoveHighlights() {
        if (panelUnit != null) {
            drawPathHighlight(boardSide, panelUnit);
        }
    }

    // The two side panels and the message box, after the map. Side 0's panel is the bar below the
    // map, side 1's the bar above it.
    private static void updateAnimation() {
        updateState();
        for (int side = 0; side < 2; side++) {
            if ((dirtyFlags >> (side << 3) & 0xff) != 0) {
                if (side == 0) {
                    clipToStatusBar();
                } else {
                    clipToTopArea();
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
            }
            clipFullScreen();
            drawSideIcon(side);
            drawBar(side);
            drawProgressBar(side);
            drawPlayerPanel(side);
            if (dialogId != -1) {
                drawHighlight(side);
            }
        }
        dirtyFlags = 0;
        dirtyMask = 0;
        clipToBottomPanel();
        updateScreen();
    }

    // A tutorial or story dialog shows one line per 36 frames, then closes.
    private static void updateState() {
        if (dialogId != -1 && !cursorLocked && ++dialogTicks % 36 == 0) {
            if (dialogTicks / 36 * 2 >= dialogScripts[dialogId].length) {
                dialogId = -1;
                dirtyFlags |= dirtyMask |= 0xffff;
            } else {
                loadDialogLine();
            }
        }
    }

    // A key skips to the dialog's next line.
    private static void pollInput() {
        if (dialogId != -1 && hasKeyInput()) {
            dialogTicks += 35 - dialogTicks % 36;
        }
    }

    // ---- in-game menu and front-end commands

    // Skipping a replayed turn: its end state is restored by the turn hand-over.
    private static void stepReplay() {
        turnSnapshot = replaySnapshot;
        writeAttackOrder();
    }

    // Ends the player's turn with the shots not fired.
    private static void passTurn() {
        clearMarkers();
        writeAttackOrder();
    }

    private static void resumePlay() {
        repaintMap = true;
    }

    private static void setOverlay(byte[] data) {
        overlayData = data;
    }

    private static void placeOverlay(int id, byte[] data) {
        overlayId = id;
        overlayData = data;
    }

    private static void centerOverlay(int x, int y) {
        overlayX = x;
        overlayY = y;
    }

    private static void setActive(boolean active) {
        repaintMap = active;
    }

    private static void refreshScreen() {
        dirtyMask = dirtyFlags = 65535;
        repaintMap = true;
        bannersDirty = true;
    }

    // Loads a stage's record and starts it.
    private static void runScene(int stage) {
        loadStage(stage, false);
        requestEndGame();
    }

    // A snapshot would spoil the replayed turns of two players on one phone.
    private static boolean canSnapshot() {
        return (flags & 8) == 0;
    }

    // Presses keys for the game, or with -1 lets them go.
    private static void setKeyState(int keys, int state) {
        if (state == -1) {
            pendingPresses &= ~keys;
        } else {
            pendingPresses |= keys;
        }
    }

    private static void applyKeyState() {
        framePresses = pendingPresses;
    }

    private static void setItemFrame(int screen, int item, int frame) {
        setField(screen << 16 | item & 0xffff, 8, frame);
    }

    // The options and the progress, kept in the record store "NBCO" and read back by initSettings.
    private static void storeSettings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < configValues.length; i++) {
                dos.writeInt(configValues[i]);
            }
            for (int i = 0; i < bestScores.length; i++) {
                dos.writeInt(bestScores[i]);
            }
            byte[] data = bos.toByteArray();
            RecordStore store = RecordStore.openRecordStore("NBCO", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
