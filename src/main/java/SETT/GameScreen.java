/*
 * Holds the game's shared static state and the low-level helpers the rest of the canvas relies on.
 * Text is built in one shared byte buffer: startWriting resets it, the write and replace helpers
 * append to or edit it, and the draw helpers hand it, cut to textLength, to a Sprite font's
 * layoutText and drawText. Map tiles live in two per-tile arrays addressed row-major: dataTable
 * holds a terrain nibble and flag bits, and indexTable holds two 15-bit owners. A grid path search
 * keeps its nodes in parallel arrays and picks the next node by cost plus Chebyshev distance to
 * the target held in searchTargetX and searchTargetY. It also records blocked cells next to that target in
 * blockedMask.
 */
package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import jukebox.CMIDlet;
import jukebox.SoundPlayer;

public final class GameScreen extends BaseCanvas {
    /**
     * Segments returned by index through getText; indexes are not checked beyond the
     * array's own bounds.
     */
    static byte[][] commonTexts;
    static byte[][] levelTexts;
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

    static final byte[] EXCLUDED_SPRITES = new byte[0];
    static final int EXCLUDED_COUNT;
    static final byte[] PINNED_SPRITES;
    static final byte[] TRIPLE_TABLE;
    static final byte[] NOTE_VOLUMES;
    static final int[] DURATIONS;
    static final int[] TILE_SPRITES;
    static final int[] OVERLAY_SPRITES;
    static final int[][] EMPTY_TABLE;
    static final int[] HUD_SLOT_LEVELS;
    static final int[] HELP_GROUP_COUNTS;

    static {
        EXCLUDED_COUNT = EXCLUDED_SPRITES.length;
        PINNED_SPRITES = new byte[]{3, 4, 3, 61};
        TRIPLE_TABLE = new byte[]{0, -1, 1, 1, -1, 1, 2, -1, 1, 3, -1, 1, 4, -1, 1, 5, -1, 1, 6, -1, 1, 7, -1, 1, 8, -1, 1, 10, -1, 1, 11, -1, 1, 14, -1, 1};
        NOTE_VOLUMES = new byte[]{0, 3, -1, 5, -1, 3, -1, 4, -1, 2, 6, 0, 7, 0, 8, 0};
        DURATIONS = new int[]{43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12000, 12000, 13000};
        TILE_SPRITES = new int[]{59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, -1, -1};
        OVERLAY_SPRITES = new int[]{60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60};
        EMPTY_TABLE = new int[0][];
        HUD_SLOT_LEVELS = new int[]{1, 0, 0, 2};
        HELP_GROUP_COUNTS = new int[]{5, 6, 5, 4, 5, 4};
    }

    static int dirtyFlags;
    static int backgroundFlags;
    static int repaintFrames = 0;
    static Sprite[] sprite;
    static int[] pathSteps;
    static int pathStepCount;
    static int pathEndX;
    static int pathEndY;
    /**
     * Target x of the path search: visitNode compares a candidate x with it and getNodeScore
     * measures distance to it.
     */
    static int searchTargetX;
    /**
     * Target y of the path search, paired with searchTargetX.
     */
    static int searchTargetY;
    /**
     * Bit mask of blocked cells in the 3x3 block around the target, set by visitNode with bit
     * (dx+1)*3+(dy+1); the target itself would be bit 4.
     */
    static int blockedMask;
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
    static boolean avoidTakenCells;
    /**
     * X coordinate of each search node; together with nodeY, nodeCost, nodeParent and nodeClosed it
     * forms one node record per index, up to 576 records.
     */
    static int[] nodeX;
    static int[] nodeY;
    static int[] nodeCost;
    static int[] nodeParent;
    static byte[] nodeClosed;
    /**
     * Number of node records in use; addNode appends at this index without checking it against the
     * 576 slots.
     */
    static int count;
    /**
     * Raised by addNode each time a node is added with open equal to 0.
     */
    static int openCount;
    static int[] cellFlags;
    static int scrollFirstY;
    static int scrollFirstFrame;
    static int scrollFirstHeight;
    static int scrollGap;
    static Image backBuffer;
    static Graphics bufferGraphics;
    static Graphics screenGraphics;
    static Sprite2 followedUnit;
    static int cameraShake;
    static byte[] sceneScript;
    static int sceneGroupCount;
    static short[] sceneGroupIds;
    static byte[] sceneGroupSlots;
    static int slotTotal;
    static short[] slotOffsets;
    static byte[] slotScript;
    static short[] slotFrames;
    static byte[] slotKinds;
    static byte[] slotFlags;
    static short[] slotKeyframes;
    static int[] slotStepX;
    static int[] slotStepY;
    static Sprite2[] slotUnits;
    static int sceneSlotCount;
    static int sceneFirstSlot;
    static boolean sceneSeen;
    static int pendingScene;
    static short[] seenScenes = new short[128];
    static Sprite2 parkedUnit;
    static int[] floatingEffects;
    static int floatingEffectCount;
    static int logoDelay;
    static int listedActorCount;
    static int[] listedActorIds;
    static short[] messageQueue;
    static int messageCount;
    static int currentMessage;
    static int messagePageCount;
    static int messageIndex;
    static int messagePage;
    static int messageScroll;
    static int visibleLines;
    static int totalLines;
    static int messageLineHeight;
    static int panelOffset;
    static int playMode;
    static int messageTicks;
    static int currentLevel = 12;
    static int previousLevel = 12;
    static Sprite2 mapCursor;
    static Sprite2 camera;
    static int borderColor = 0;
    static int autoMenuTimer = -1;
    static boolean moveRequested;
    static boolean showStatEffect;
    static int lastScrollX = 0;
    static int lastScrollY = 0;
    static int tileOriginX = 0;
    static int tileOriginY = 0;
    static int bufferOffsetX = 0;
    static int bufferOffsetY = 0;
    static boolean fullMapRedraw = false;
    static int stateTick;
    static int[] screenStack = new int[8];
    static int[] screenArgStack = new int[8];
    static int[] screenSlotStack = new int[8];
    static int stackTop = -1;
    static int itemCount;
    static int actorItemCount;
    static byte[] itemSprites;
    static byte[] itemFrames;
    static byte[] itemLayers;
    static short[] itemX;
    static short[] itemY;
    static short[] itemIds;
    static byte[] itemFlags;
    static byte[] itemMarks;
    static Sprite2[] actorItems;
    static int gridColumns;
    static int gridRows;
    static short[] cellItems;
    static short[] cellStarts;
    static int[] layerCounts;
    static short[][] layerItems;
    static int lastBlockX;
    static int lastBlockY;
    static int helpTab;
    static int helpTop;
    static int helpFirstGroup;
    static int helpBottom;
    static int helpLastGroup;
    static int[] helpGroupHeights = new int[10];
    public static byte selectedLanguage = -1;
    public static byte[] playsLeftText = null;
    public static int playsLeftY = 5;
    public static int roundTime = 120000;
    /**
     * Copied from roundTime once at class initialisation, so later changes to roundTime do not
     * reach this field on their own.
     */
    public static int timeLeft = GameScreen.roundTime;
    public static byte[] settingsData = null;
    public static long lastSaveTime = 0L;
    public static Image lockImage = null;
    public static String errorMessage = null;
    public static int difficulty = 0;
    public static int playerCount = 2;
    static int textLanguage = 100;
    static short[] spriteFlags;
    static int stateCalls;
    static boolean bootFinished;
    static boolean restartingCampaign;
    static byte[] tileFrames;
    static byte[] overlayFrames;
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
    static byte[] objectRecords;
    /**
     * Row width of the tile arrays; a cell's index is col + row * mapWidth.
     */
    static int mapWidth;
    static int mapHeight;
    static int tileCount;
    static short[] roadStates;
    static byte[][] roadFrames;
    static int roadFramesWidth;
    static int roadFramesRows;
    static boolean gameReady;
    static int[] levelNeighbours;
    static int lastUnlockedLevel;
    static boolean unlockSeen;
    static byte[] levelRecords;
    static int unlockBlinkTimer;
    static short savedSoftKey;
    static Sprite2 levelCursor;
    static int[] typeAnimations;
    static int dialogTextId;
    static int dialogKind;
    static boolean inputLocked;
    static int[] tickerTexts;
    static int[] tickerX;
    static int[] tickerY;
    static int[] tickerKinds;
    static int[] tickerValues;
    static int tickerMarkers;
    static int[] tickerShown;
    static int tickerMarker;
    static int tickerLines;
    static int tickerNewest;
    static int tickerScroll;
    static int tickerScrollTarget;
    static int[] cardTexts;
    static int[] cardOwners;
    static int[] cardFlags;
    static int cardCount;
    static int headCardCount;
    static int selectedCard;
    static int cardWindowTop;
    static int cardWindowBottom;
    static int cardWindowHeight;
    static int[] cardHeights;
    static int[] cardAnimations;
    static int[] cardGaps;
    static boolean cardsAnimating;
    static boolean cardsChanged;
    static int changedCard;
    static int[] newTypeStates;
    static int shownNewType;
    static boolean newTypesReady;
    static int hintFirstText;
    static int hintLastText;
    static int seenHints;
    static int hintBit;
    static boolean promptVisible;
    static long promptBlinkTime;
    static boolean levelEnded;
    static boolean levelWon;
    static int[] levelStats;
    static int[] typeTree;
    static int typeTreeNode;
    static int[] exchangeStates;
    static int exchangeCursor;
    static int exchangeStep;
    static int exchangeTarget;
    static int exchangeSource;
    static int exchangeAmount;
    static boolean exchangeActive;
    static int exchangeSlotCount;
    static int exchangeRows;
    static short[][] menuLayouts;
    static short[] menuEntries;
    static int menuSlot;
    static int menuScreen;
    static int visibleEntries;
    static int selectableEntries;
    static int menuTicks;
    static int cursorTicks;
    static int activationDelay;
    static boolean delayActivation;
    static Sprite2[] spritePool;
    static int[] sortKeys;
    static Sprite2[] sortedSprites;
    static int sortedCount;
    static Sprite2[] effects;
    static int effectCount;
    static int[] drawOrder;
    static int towersStanding;
    static int towersFound;
    static int popupWidth;
    static int popupHeight;
    static int lastHealth;
    static int healthState;
    static byte[] hudSlotAvailable;
    static int[] hudSlotCooldowns;
    static int tickerEdge;
    static int deckSize;
    static Sprite2[] deck;
    static int specialCardsAdded;
    static short[] resourceStock;
    static byte[] resourceUnlocked;
    static byte[] resourceChanged;
    static int[] towers;
    static int towerCount;
    static int animationPhase;
    static byte[][] routes;
    static int routeEndpoints;
    static int unitCount;
    static Sprite2[] units;
    static byte[] unitSaveBuffer;
    static int savedUnitCount;
    static int shakeTime;
    static int shakeX;
    static int shakeY;
    static byte[] soundsToLoad;
    static boolean keyPressedFlag;
    static boolean keyReleasedFlag;
    static boolean vibrationOn;
    static long deferredSoundTime;
    static int deferredNote;
    static int deferredRepeats;
    static boolean deferSounds;
    static int gameSpeed;
    static int fastSpeed;
    static int timedSprite;
    static int stripColor;
    static int[] stripPixels;

    static {
        String[] languageCodes = {"EN", "FR", "ES", "DE", "IT", "PT", "BR"};
        levelNeighbours = new int[]{1, -1, 4, -1, -1, 0, 2, -1, -1, 4, 3, 1, -1, 4, 6, 2, 3, 5, 6, 0, 4, -1, 6, 0, 7, -1, 11, 5, 8,
                6, 10, -1, -1, 7, 9, 3, -1, 10, -1, 8, 9, 11, -1, 7, 10, -1, -1, 6};
        levelRecords = new byte[12];
        savedSoftKey = -1;
        levelCursor = new Sprite2(64, 0, 0, -1);
        seenHints = 0;
        typeTree = new int[]{15, 2, -1, 1, -1, -1, 19, 1, 0, 2, -1, 3, 20, 0, 1, -1, -1, 4, 21, 1, 0, 4, 1, -1, 22, 0, 3, -1,
                2, -1};
        activationDelay = 0;
        sortKeys = new int[100];
        sortedSprites = new Sprite2[100];
        sortedCount = 0;
        effects = new Sprite2[64];
        effectCount = 0;
        drawOrder = new int[100];
        animationPhase = 0;
        units = new Sprite2[90];
        fastSpeed = 3;
    }

    // The offsets table starts with a segment count followed by the end offset of each segment.
    private static byte[][] splitByOffsets(byte[] data, byte[] offsets) {
        if (offsets == null) {
            // A null offsets table yields null; data itself is never checked.
            return null;
        }
        short segmentCount;
        // The segment count is the short at offset 0 and each end offset follows two bytes
        // further, so a table holding 2, 5, 9 gives parts of 5 and 4 bytes, taken from data[0..5)
        // and data[5..9).
        byte[][] parts = new byte[segmentCount = readShort(offsets, 0)][];
        short start = 0;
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
            for (int i = 0; i < arr.length; i++) {
                arr[i] = null;
            }
        }
        System.gc();
    }

    static final byte[] getText(int idx) { return commonTexts[idx]; }

    private static byte[] getLevelText(int idx) { return levelTexts[idx]; }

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

        startWriting(null);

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

    static final void setFontLuminance(int idx, int lum) { sprite[idx].setPaletteIndex(lum); }

    private static int getTextWidth(int area) { return sprite[area].textWidth; }

    private static int getLayoutWidth() { return Sprite.layoutWidth; }

    private static int getLayoutHeight() { return Sprite.layoutHeight; }

    /**
     * Must run before any write method, since they all use textBuffer and numberBuilder.
     */
    private static void initBuffers() {
        textBuffer = new byte[360];
        startWriting(null);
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

        for (int i = 0; i < len; i++) {
            textBuffer[textLength++] = (byte) (numberBuilder.charAt(i) & 0xff);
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
            System.arraycopy(textBuffer, pos + 1, textBuffer, pos + len, textLength - pos - 1);
        }
        textLength += len - 1;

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
        byte target = (byte) (c & 0xff);

        for (int i = 0; i < l; i++) {
            if (b[i] == target) return i;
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

    private static void resetEngine() { clearInput(); }

    static final int getTickCount() { return tickCount; }

    private static void drawLayerRange(Sprite sprite, int frame, int palette) {
        drawLayerRangeEx(sprite, frame, palette, -1);
    }

    // Builds the module images of a frame for a palette, descending into nested frames.
    private static void drawLayerRangeEx(Sprite sprite, int frame, int palette, int color) {
        int moduleCount = sprite.getFrameModuleCount(frame);

        for (int i = 0; i < moduleCount; i++) {
            int moduleIndex = sprite.frameModuleStart[frame] + i;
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
        // deferSounds is set before the base exit runs, and storage is closed only after it.
        deferSounds = true;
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
        // No bounds check is done, so col and row must already lie on the map.
        if (getTileTerrain(col + row * mapWidth) == 0)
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

        if (getTileBit(col + row * mapWidth, y & 1) == 0) {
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
            ldist = BaseCanvas.isqrt((long) dx2 * dx2 + (long) dy3 * dy3)
                    + BaseCanvas.isqrt((long) (midX - toX) * (midX - toX) + (long) (midY - toY) * (midY - toY));
        } else {
            ldist = BaseCanvas.isqrt(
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
        pathSteps = new int[12];
        pathStepCount = 0;

        int maxPathNodes = 576;

        nodeX = new int[maxPathNodes];
        nodeY = new int[maxPathNodes];
        nodeCost = new int[maxPathNodes];
        nodeParent = new int[maxPathNodes];
        nodeClosed = new byte[maxPathNodes];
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
        return nodeCost[node] + distanceBetween(nodeX[node], nodeY[node], searchTargetX, searchTargetY);
    }

    private static void addNode(int x, int y, int cost, int open, int node) {
        nodeX[count] = x;
        nodeY[count] = y;
        nodeCost[count] = cost;
        nodeClosed[count] = (byte) open;
        // node is the index of the record this one was reached from, which is what lets the path
        // be walked back.
        nodeParent[count] = node;
        count++;

        if (open == 0)
            openCount++;
    }

    private static void findBestNode() {
        // Only records whose nodeClosed is 0 compete; the strict comparison keeps the earliest
        // record on ties.
        bestCost = 100000;
        for (int node = 0; node < count; node++) {
            int score;
            if (nodeClosed[node] == 0 && (score = getNodeScore(node)) < bestCost) {
                bestCost = score;
                bestIndex = node;
            }
        }
    }

    private static int findNodeIndex(int x, int y) {
        // Linear scan returning the first record at (x,y), or -1 when there is none.
        for (int k = 0; k < count; k++) {
            if (nodeX[k] == x && nodeY[k] == y)
                return k;
        }
        return -1;
    }

    private static boolean visitNode(int x, int y, int cost, int node) {
        int parent = nodeParent[node];

        // Stepping back onto the cell this node came from is rejected.
        if (nodeX[parent] == x && nodeY[parent] == y) {
            return false;
        }

        // Target reached
        if (searchTargetX == x && searchTargetY == y) {
            // bestIndex is set to count before the append, so it points at the newly added target
            // record; this is the only case that returns true.
            bestIndex = count;
            addNode(searchTargetX, searchTargetY, cost, 0, node);
            return true;
        }

        // Blocked cell: remember blocked neighbours of the target as bits of a 3x3 mask.
        if (avoidTakenCells && !isTileFree(x, y)) {
            if ((x - searchTargetX >= 0 ? x - searchTargetX : -(x - searchTargetX)) <= 1
                    && (y - searchTargetY >= 0 ? y - searchTargetY : -(y - searchTargetY)) <= 1) {
                // For example, a blocked cell at searchTargetX - 1, searchTargetY + 1 sets bit 0 * 3 + 2, which
                // is bit 2.
                int bit = ((x - searchTargetX) + 1) * 3 + (y - searchTargetY) + 1;
                blockedMask |= (1 << bit);
            }

            return false;
        }

        int index;

        // A new cell is appended with nodeClosed 0. A known cell reached more cheaply takes the new
        // cost and parent, and its nodeClosed is set back to 0 so findBestNode considers it again.
        if ((index = findNodeIndex(x, y)) == -1) {
            addNode(x, y, cost, 0, node);

        } else if (cost < nodeCost[index]) {
            nodeCost[index] = cost;
            nodeParent[index] = node;
            nodeClosed[index] = 0;
        }

        return false;
    }

	/**
	 * Searches outward from the start, one node cost per step, and gives up once the best node's
	 * cost reaches 12. `visitNode` and `findBestNode` pick the next node. The target and flag are
	 * stored in statics before the first `addNode`.
	 */
	static void findPath(int startX, int startY, int targetX, int targetY, boolean flag) {
		searchTargetX = targetX;
		searchTargetY = targetY;
		blockedMask = 0;
		avoidTakenCells = flag;
		count = 0;
		bestIndex = 0;
		openCount = 0;
		addNode(startX, startY, 0, 0, 0);

		while (nodeCost[bestIndex] < 12) {
			nodeClosed[bestIndex] = 1;
			--openCount;
			int cost = nodeCost[bestIndex] + 1;
			// visit the eight neighbours of the current node
			if (visitNode(nodeX[bestIndex] - 1, nodeY[bestIndex], cost, bestIndex)
					|| visitNode(nodeX[bestIndex] + 1, nodeY[bestIndex], cost, bestIndex)
					|| visitNode(nodeX[bestIndex], nodeY[bestIndex] - 1, cost, bestIndex)
					|| visitNode(nodeX[bestIndex], nodeY[bestIndex] + 1, cost, bestIndex)
					|| visitNode(nodeX[bestIndex] - 1, nodeY[bestIndex] - 1, cost, bestIndex)
					|| visitNode(nodeX[bestIndex] + 1, nodeY[bestIndex] - 1, cost, bestIndex)
					|| visitNode(nodeX[bestIndex] - 1, nodeY[bestIndex] + 1, cost, bestIndex)
					|| visitNode(nodeX[bestIndex] + 1, nodeY[bestIndex] + 1, cost, bestIndex)
					|| openCount == 0) {
				// Reached when a neighbour visit returns true, which skips the remaining
				// neighbours because `||` short-circuits, or when `openCount` has fallen back to
				// zero.
				break;
			}

			findBestNode();
			if ((blockedMask & 495) == 495) {
				break;
			}
		}

		// The path length equals the cost of the node where the search stopped; the step loop
		// below fills `pathSteps` from the last step back to the first.
		pathStepCount = nodeCost[bestIndex];
		pathEndX = startX;
		pathEndY = startY;
		int node = bestIndex;

		// walk back along the parents and store each step as a packed offset
		for (int step = pathStepCount - 1; step >= 0; --step) {
			int parent = nodeParent[node];
			int dx = nodeX[node] - nodeX[parent];
			int dy = nodeY[node] - nodeY[parent];
			pathEndX += dx;
			pathEndY += dy;
			// The offsets are packed as one-based values so they are never negative. For example,
			// dx = 1 and dy = -1 store 2 | (0 << 4) = 2, and dx = -1 and dy = 1 store 0 | (2 << 4)
			// = 32.
			pathSteps[step] = 1 + dx;
			pathSteps[step] |= 1 + dy << 4;
			node = parent;
		}

	}

	/**
	 * Points both sprite classes at the current `screen` first, so each state's draw call paints
	 * there. An exception from a draw is dropped so the frame still completes.
	 */
	private static void paintPhase() {
		Sprite.setGraphics(graphics);
		Sprite2.setGraphics(graphics);

		try {
			switch (currentScreen) {
			case 0:
				drawLoading();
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
				drawDialog();
				break;
			case 8:
				draw();
				break;
			case 9:
				paintScreen();
			}
		} catch (Exception ex) {
		}

		// Draw calls such as `drawBoard` narrow the clip, so it is reset to the full 176 by 220
		// area for the next frame.
		graphics.setClip(0, 0, 176, 220);
	}

	/**
	 * Order matters here: error and reset handling, then the update for `currentScreen`, then paint,
	 * storage flush and the delayed sound. Shutdown comes last, so a state of -1 set during the
	 * update still exits in the same tick.
	 */
	final void tick() throws Exception {
		try {
			Thread.sleep(30L);
		} catch (Exception ex) {
		}

		++stateTick;
		if (errorMessage != null) {
			finishLoad();
			errorMessage = null;
			clearInput();
		}

		if (resetPending) {
			// A reset forces a full redraw, and `repaintFrames` = 4 keeps forcing it. The block below
			// decrements it at once, so this tick and the next three repaint everything.
			dirtyFlags = -1;
			backgroundFlags = -1;
			repaintFrames = 4;
			activationDelay = 0;
			if (deferSounds && (currentScreen == 5 || currentScreen == 6 && tickerMarker == 1)) {
				checkRetreat();
			}

			clearInput();
		}

		if (repaintFrames > 0) {
			--repaintFrames;
			dirtyFlags = -1;
			backgroundFlags = -1;
		}

		try {
			switch (currentScreen) {
			case 0:
				loadSpritesA();
				break;
			case 1:
			case 2:
			case 7:
			case 10:
			case 11:
			default:
				break;
			case 3:
				runMenuLoadPhase();
				break;
			case 4:
				runLoadPhase();
				break;
			case 5:
				updateMenuScreen();
				break;
			case 6:
				handleOptionKeys();
				break;
			case 8:
				update();
				break;
			case 9:
				updateScreen();
				break;
			case 12:
				flushSession();
			}
		} catch (Exception ex) {
		}

		// Painting is skipped while `stateTick` is negative, and once the state has become -1.
		if (stateTick >= 0 && currentScreen != -1) {
			try {
				paintPhase();
			} catch (Exception ex) {
			}
		}

		try {
			Storage.flush();
		} catch (Exception ex) {
		}

		if (System.currentTimeMillis() - deferredSoundTime > 500L && deferredSoundTime > 0L) {
			playSound(0, deferredNote, deferredRepeats);
			deferredSoundTime = -1L;
		}

		if (currentScreen == -1) {
			stopMusic();
			unloadResources();
			ScreenManager.midlet.destroyApp(false);
		}

	}

	private static void initCellFlags() {
		// `EMPTY_TABLE` always has length 0, so this always leaves `cellFlags` as an empty array and
		// the loop never runs.
		cellFlags = new int[EMPTY_TABLE.length];

		for (int i = 0; i < cellFlags.length; ++i) {
			cellFlags[i] = 0;
		}

	}

	/**
	 * Starts the scroller with its first entry at y 193, the lower edge of the area `drawBoard`
	 * clips to (27 + 166), with the sprite height of `sprite[3]` as the gap between entries.
	 */
	private static void resetScroll() {
		scrollFirstY = 193;
		scrollFirstFrame = 0;
		scrollFirstHeight = 0;
		scrollGap = sprite[3].height;
	}

	private static void handleScroll() {
		// The list drifts up 2 px per tick; key 1 makes the net step +4 and key 2 makes it -6.
		int delta = -2;
		if (isKeyDown(1)) {
			delta += 6;
		} else if (isKeyDown(2)) {
			delta -= 4;
		}

		scrollFirstY += delta;
		if (delta < 0) {
			// Once the first entry's bottom edge, its top plus the height `scrollFirstHeight` stored by
			// `drawBoard`, passes above the clip top at 27, the next of the nine frames (0 to 8,
			// wrapping) becomes first and the start moves down by that height.
			if (scrollFirstY + scrollFirstHeight < 27) {
				if (scrollFirstFrame == 8) {
					scrollFirstFrame = 0;
				} else {
					++scrollFirstFrame;
				}

				scrollFirstY += scrollFirstHeight;
			}
		} else if (scrollFirstY > 27) {
			if (scrollFirstFrame == 0) {
				scrollFirstFrame = 8;
			} else {
				--scrollFirstFrame;
			}

			// The frame that now comes first is drawn once so that `getLayoutHeight` reports its
			// height, and the start moves up by that height plus the gap.
			layoutBuffer(3, getLevelText(scrollFirstFrame), 17, 158);
			scrollFirstY = scrollFirstY - getLayoutHeight() - scrollGap;
		}

		handleInput(1);
	}

	private static void writeVersion() {
		byte[] text = getLevelText(1);
		byte[] version = ScreenManager.midlet.getAppProperty("MIDlet-Version").getBytes();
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

		System.arraycopy(version, 0, text, start, Math.min(version.length, text.length - start));
	}

	private static void drawBoard() {
		// A nonzero `backgroundFlags` repaints the background and borders into the off-screen buffer; a
		// nonzero `dirtyFlags` copies that buffer to the screen.
		if (backgroundFlags != 0) {
			useBuffer();
			paintFrame(0, 0, 176, 220);
			drawBorders(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 217);
			useScreen();
		}

		if (dirtyFlags != 0) {
			blitBuffer(0, 0);
		}

		graphics.setClip(9, 27, 158, 166);
		fillArea(9, 27, 158, 166);
		setFontLuminance(3, 0);
		int y = scrollFirstY;
		int frame = scrollFirstFrame;

		// Entries are stacked from `scrollFirstY` down until y reaches 193, the bottom of the clip,
		// with the frame index cycling 0 to 8. The first entry's height is recorded for
		// `handleScroll`.
		while (y < 193) {
			layoutBuffer(3, getLevelText(frame), 17, 158);
			drawLayout(3, 88, y);
			if (frame == scrollFirstFrame) {
				scrollFirstHeight = getLayoutHeight() + scrollGap;
			}

			y += getLayoutHeight() + scrollGap;
			if (frame == 8) {
				frame = 0;
				continue;
			}
			frame++;
		}

		graphics.setClip(0, 0, 176, 220);
	}

	private static void ensureBuffer(int width, int height, int color) {
		// The buffer is rebuilt only when missing or of another size. A color of -1 skips the
		// fill; any other color fills the fixed 176 by 220 area.
		if (backBuffer == null || backBuffer.getWidth() != width || backBuffer.getHeight() != height) {
			backBuffer = Image.createImage(width, height);
			bufferGraphics = backBuffer.getGraphics();
			if (color != -1) {
				useBuffer();
				graphics.setColor(color);
				graphics.fillRect(0, 0, 176, 220);
				useScreen();
			}
		}

	}

	/**
	 * Redirects all drawing to the off-screen image until `useScreen` is called; it does nothing
	 * before `ensureBuffer` has made the image.
	 */
	private static void useBuffer() {
		if (backBuffer != null) {
			graphics = bufferGraphics;
			Sprite.setGraphics(graphics);
			Sprite2.setGraphics(graphics);
		}
	}

	private static void useScreen() {
		graphics = screenGraphics;
		Sprite.setGraphics(graphics);
		Sprite2.setGraphics(graphics);
	}

	private static void blitBuffer(int x, int y) {
		// (x, y) is the image's top-left corner.
		graphics.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void followUnit() {
		// 176 * 128 equals 88 << 8, so the unit lands at screen (88, 83), the centre of the 176 by
		// 166 view, in 8.8 fixed point.
		camera.posX = -followedUnit.posX + 176 * 128;
		camera.posY = -followedUnit.posY + 166 * 128;
	}

	private static void setActiveUnit(Sprite2 unit) {
		followedUnit = unit;
	}

	private static Sprite2 getActiveUnit() {
		return followedUnit;
	}

	private static void clampCamera() {
		if (followedUnit != null) {
			// The unit's distance from the view centre. For example, 100 px right gives 25600, and
			// 25600 * 51 >> 16 = 19, so the camera closes about a fifth of the gap per call.
			int offsetX = followedUnit.posX + (camera.posX - 176 * 128);
			int offsetY = followedUnit.posY + (camera.posY - 166 * 128);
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

		if (cameraShake > 0) {
			// Even values push right and odd values push left. For example, starting at 4 the
			// camera moves +4, -3, +2, -1 px over four calls.
			camera.posX += (cameraShake & 1) == 0 ? cameraShake << 8 : -(cameraShake << 8);
			--cameraShake;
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
		slotKinds = null;
		slotFlags = null;
		slotScript = null;
		slotFrames = null;
		slotStepX = null;
		slotStepY = null;
		slotKeyframes = null;
		sceneScript = null;
		sceneGroupSlots = null;
	}

	/**
	 * Byte 0 is the group count. Each group then has a short id and a byte slot count. Each slot
	 * record holds a type byte, a flag byte, an extra short for type 2, and a short phase count.
	 * Each phase holds a short frame time, an op count byte and that many ops. Offsets are kept in
	 * shorts, so the script must fit in 32767 bytes.
	 */
	private static void parseScript(byte[] data) {
		slotTotal = 0;
		pendingScene = -1;
		short s = 1;
		sceneGroupCount = readByte(data, 0);
		sceneGroupIds = new short[sceneGroupCount];
		GameScreen.sceneGroupSlots = new byte[sceneGroupCount];
		for (int i = 0; i < sceneGroupCount; ++i) {
			sceneGroupIds[i] = readShort(data, s);
			s += 2;
			GameScreen.sceneGroupSlots[i] = readByte(data, s++);
			slotTotal += GameScreen.sceneGroupSlots[i];
		}

		slotOffsets = new short[slotTotal + 1];
		slotFrames = new short[slotTotal];
		slotKinds = new byte[slotTotal];
		slotFlags = new byte[slotTotal];
		slotKeyframes = new short[slotTotal];
		slotStepX = new int[slotTotal];
		slotStepY = new int[slotTotal];
		slotUnits = new Sprite2[slotTotal];
		slotScript = data;
		int internalOffset = 0;
		for (int group = 0; group < sceneGroupCount; group++) {
			for (int unit = 0; unit < sceneGroupSlots[group]; unit++) {
				// Each slot's record must be recorded before its contents are skipped, so that
				// `slotOffsets[i + 1]` marks where slot i ends.
				slotOffsets[internalOffset] = s;
				byte type = slotKinds[internalOffset] = data[s];
				slotFlags[internalOffset] = data[s + 1];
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
							// This operand is converted in place, so `slotScript`, which is this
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

		slotOffsets[slotTotal] = s;
	}

	/**
	 * Reads past the type and flag bytes, plus the unit id for type 2, and the phase count, so
	 * `slotKeyframes` points at the first keyframe's time.
	 */
	private static void startSlot(int idx, boolean persistent) {
		detachUnit(idx);
		slotFlags[idx] |= 4;
		slotFrames[idx] = -1;
		slotStepX[idx] = 0;
		slotStepY[idx] = 0;
		int pos = slotOffsets[idx] + 2;
		switch (slotKinds[idx]) {
		case 2:
			short id = readShort(slotScript, pos);
			pos += 2;
			// The loops do not stop at a match, so with duplicate ids the last match wins, and a
			// match in `actorItems` wins over one in `sortedSprites`.
			for (int i = 0; i < sortedCount; ++i) {
				if (sortedSprites[i] != null && sortedSprites[i].id == id) {
					slotUnits[idx] = sortedSprites[i];
					sortedSprites[i].setParams(15, -1, -1);
				}
			}
			for (int i = 0; i < actorItemCount; ++i) {
				if (actorItems[i] != null && actorItems[i].id == id) {
					slotUnits[idx] = actorItems[i];
					actorItems[i].setParams(15, -1, -1);
				}
			}
		}
		pos += 2;
		slotKeyframes[idx] = (short) pos;
		if (persistent) {
			slotFlags[idx] |= 2;
		} else {
			// Clears only bit 2; -5 in `detachUnit` likewise clears only bit 4.
			slotFlags[idx] &= -3;
		}
	}

	private static void detachUnit(int idx) {
		slotFlags[idx] &= -5;
		Sprite2 s;
		if ((s = slotUnits[idx]) != null) {
			s.setParams(16, -1, -1);
		}
		slotUnits[idx] = null;
	}

	private static int indexOfValue(int val) {
		for (int i = 0; i < sceneGroupCount; ++i) {
			if (sceneGroupIds[i] == val) {
				return i;
			}
		}
		return -1;
	}

	private static void queueStep(int val, int mode) {
		if (mode == 1) {
			activateGroup(val, false);
		} else {
			pendingScene = val;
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
		pendingScene = -1;
		clearMessages();
		setMode(1);
		sceneSeen = false;
		// For example, with level 12 and idx 0 the key is (12 << 8) + 1 = 3073; the +1 keeps keys
		// nonzero because zero marks the end of `seenScenes`.
		int val = (currentLevel << 8) + idx + 1;
		for (int i = 0; i < 128 && seenScenes[i] != 0 && !sceneSeen; ++i) {
			if (val == seenScenes[i]) {
				sceneSeen = true;
			}
		}
		// `sceneSeen` ends up true only when this scene had already been begun. A new scene is
		// recorded only while one of the 128 places is free.
		if (!sceneSeen) {
			// store the scene in the first free slot
			int slot;
			for (slot = 0; slot < 128 && seenScenes[slot] != 0; ++slot) {
			}
			if (slot < 128) {
				seenScenes[slot] = (short) val;
			}
		}
		// The followed unit is parked in `parkedUnit` and following stops for the scene.
		parkedUnit = getActiveUnit();
		setActiveUnit(null);
		Sprite2.resetBuffers();
		mapCursor.flags |= 8388608;
		prepareScene();
		int offset = 0;
		for (int i = 0; i < idx; ++i) {
			offset += sceneGroupSlots[i];
		}
		// For example, with slot counts {2, 3, 1} and idx 2, the scene covers one slot starting at
		// index 5.
		sceneFirstSlot = offset;
		sceneSlotCount = sceneGroupSlots[idx];
		for (int i = 0; i < sceneSlotCount; ++i) {
			startSlot(sceneFirstSlot + i, false);
		}
		return true;
	}

	/**
	 * Starts a group's slots without changing `sceneFirstSlot` and `sceneSlotCount`, so `stepAll` advances them
	 * only if they fall inside the current scene's range.
	 */
	private static void activateGroup(int group, boolean persistent) {
		int baseIdx = 0;
		int i;
		for (i = 0; i < group; ++i) {
			baseIdx += sceneGroupSlots[i];
		}
		for (i = 0; i < sceneGroupSlots[group]; ++i) {
			startSlot(baseIdx + i, persistent);
		}
	}

	private static void releaseAll() {
		mapCursor.setParams(16, -1, -1);
		for (int i = 0; i < sceneSlotCount; ++i) {
			detachUnit(sceneFirstSlot + i);
		}
		setMode(2);
	}

	/**
	 * Returns true once the slot has no keyframes left. Its attached unit is still advanced every
	 * frame either way.
	 */
	private static boolean stepSlot(int i) {
		if (slotUnits[i] != null) {
			slotUnits[i].advance();
			slotUnits[i].runActions();
		}

		if (slotKeyframes[i] == -1) {
			return true;
		}

		++slotFrames[i];

		short s = readShort(slotScript, slotKeyframes[i]);
		// A keyframe fires when the counter reaches its time; each op then reads its operands, and
		// the op sizes must match the ones `parseScript` skipped.
		if (slotFrames[i] == s) {
			int pos = slotKeyframes[i] + 2;
			int opCount = slotScript[pos++] & 255;

			for (int op = 0; op < opCount; ++op) {
				switch (slotScript[pos++] & 255) {
				case 12: {
					short x = readShort(slotScript, pos);
					pos += 2;
					short y = readShort(slotScript, pos);
					pos += 2;
					// Camera ops jump only while `playMode` is 1; (x - 88) << 8 puts world x at the
					// view's centre column.
					if (playMode == 1) {
						camera.posX = -(x - 176 / 2 << 8);
						camera.posY = -(y - 166 / 2 << 8);
					}
					break;
				}
				case 15:
					if (playMode == 1) {
						Sprite2 target = getSprite(findSpriteById(readShort(slotScript, pos)));
						camera.posX = -((target.posX >> 8) - 176 / 2 << 8);
						camera.posY = -((target.posY >> 8) - 166 / 2 << 8);
					}
					pos += 2;
					break;
				case 21: {
					short x = readShort(slotScript, pos);
					pos += 2;
					short y = readShort(slotScript, pos);
					pos += 2;
					// Ops 21 to 24 act on `slotUnits[i]`, so they expect a unit attached to the slot.
					slotUnits[i].setParams(32, x, y);
					break;
				}
				case 22: {
					int value = slotScript[pos++] & 255;
					slotUnits[i].setParams(33, value, -1);
					break;
				}
				case 23: {
					int value = readInt(slotScript, pos);
					pos += 4;
					slotUnits[i].setParams(34, value, -1);
					break;
				}
				case 24: {
					int value = readInt(slotScript, pos);
					pos += 4;
					slotUnits[i].setParams(35, value, -1);
					break;
				}
				case 34: {
					short first = readShort(slotScript, pos);
					pos += 2;
					short second = readShort(slotScript, pos);
					pos += 2;
					dispatchEvent(first, second, -1, -1);
					break;
				}
				case 35: {
					short first = readShort(slotScript, pos);
					pos += 2;
					short second = readShort(slotScript, pos);
					pos += 2;
					short third = readShort(slotScript, pos);
					pos += 2;
					dispatchEvent(first, second, third, -1);
					break;
				}
				case 36: {
					short first = readShort(slotScript, pos);
					pos += 2;
					short second = readShort(slotScript, pos);
					pos += 2;
					short third = readShort(slotScript, pos);
					pos += 2;
					short fourth = readShort(slotScript, pos);
					pos += 2;
					dispatchEvent(first, second, third, fourth);
					break;
				}
				case 37: {
					short first = readShort(slotScript, pos);
					pos += 2;
					handleEvent(first, -1, -1, -1);
					break;
				}
				case 38: {
					short first = readShort(slotScript, pos);
					pos += 2;
					short second = readShort(slotScript, pos);
					pos += 2;
					handleEvent(first, second, -1, -1);
					break;
				}
				case 39: {
					short first = readShort(slotScript, pos);
					pos += 2;
					short second = readShort(slotScript, pos);
					pos += 2;
					short third = readShort(slotScript, pos);
					pos += 2;
					handleEvent(first, second, third, -1);
					break;
				}
				case 100: {
					short first = readShort(slotScript, pos);
					pos += 2;
					handleEvent(2, first, slotScript[pos++] & 255, -1);
					break;
				}
				case 101: {
					short first = readShort(slotScript, pos);
					pos += 2;
					handleEvent(45, first, -1, -1);
					break;
				}
				case 105: {
					short first = readShort(slotScript, pos);
					pos += 2;
					short second = readShort(slotScript, pos);
					pos += 2;
					short third = readShort(slotScript, pos);
					pos += 2;
					// The first two operands are passed in swapped order.
					handleEvent(105, second, first, third);
					break;
				}
				default:
					break;
				}
			}

			slotStepX[i] = 0;
			slotStepY[i] = 0;
			// At the end of the slot's record the slot is finished; otherwise motion towards the
			// next keyframe is set up from that keyframe's first op at `pos + 3`, after its time
			// and op count.
			if (pos >= slotOffsets[i + 1]) {
				slotKeyframes[i] = -1;
			} else {
				slotKeyframes[i] = (short) pos;
				short now = slotFrames[i];
				short next = readShort(slotScript, pos);
				// per-frame step towards the target of the next keyframe
				switch (slotKinds[i]) {
				case 1:
					if (slotScript[pos + 3] == 12) {
						int targetX = readShort(slotScript, pos + 4) - 176 / 2 << 8;
						int targetY = readShort(slotScript, pos + 6) - 166 / 2 << 8;
						// For example, camera x 0, target x 188 and a keyframe 10 frames away give
						// (-(100 << 8)) / 10 = -2560, that is 10 px per frame. Keyframe times must
						// strictly increase, since their difference is the divisor.
						slotStepX[i] = (-targetX - camera.posX) / (next - now);
						slotStepY[i] = (-targetY - camera.posY) / (next - now);
					} else if (slotScript[pos + 3] == 15) {
						Sprite2 target = getSprite(findSpriteById(readShort(slotScript, pos + 4)));
						int targetX = (target.posX >> 8) - 176 / 2 << 8;
						int targetY = (target.posY >> 8) - 166 / 2 << 8;
						slotStepX[i] = (-targetX - camera.posX) / (next - now);
						slotStepY[i] = (-targetY - camera.posY) / (next - now);
					}
					break;
				case 2:
					if (slotScript[pos + 3] == 21) {
						int targetX = readShort(slotScript, pos + 4) << 8;
						int targetY = readShort(slotScript, pos + 6) << 8;
						slotStepX[i] = (targetX - slotUnits[i].posX) / (next - now);
						slotStepY[i] = (targetY - slotUnits[i].posY) / (next - now);
					}
					break;
				default:
					break;
				}
			}
		} else if ((slotFlags[i] & 1) != 0) {
			switch (slotKinds[i]) {
			case 0:
			default:
				break;
			case 1:
				camera.posX += slotStepX[i];
				camera.posY += slotStepY[i];
				break;
			case 2:
				slotUnits[i].posX += slotStepX[i];
				slotUnits[i].posY += slotStepY[i];
				slotUnits[i].flags |= 2097152;
			}
		}
		return false;
	}

	private static boolean stepAll() {
		updateAll();

		boolean finished = true;

		for (int i = 0; i < sceneSlotCount; ++i) {
			// `&=` does not short-circuit, so every slot steps each frame, and the result is true
			// only when all have finished, or when the scene has no slots.
			finished &= stepSlot(sceneFirstSlot + i);
		}

		for (int i = 0; i < sortedCount; ++i) {
			sortedSprites[i].runActions();
		}

		return finished;
	}


    /**
     * Runs only triggers whose flag bit 4 is set and that stepSlot accepts; bit 2 chooses
     * startSlot(index, true) over detachUnit. Triggers are checked in index order once per play
     * frame.
     */
    private static void updateTriggers() {
        for (int index = 0; index < slotTotal; index++) {
            if ((slotFlags[index] & 4) != 0 && stepSlot(index)) {
                if ((slotFlags[index] & 2) != 0) {
                    startSlot(index, true);
                } else {
                    detachUnit(index);
                }
            }
        }
    }

    /**
     * Messages take priority: the script advances only on frames where updateMessages reports an
     * empty queue.
     */
    private static void updateScript() {
        if (updateMessages()) {
            return;
        }
        if (hasScriptStep()) {
            stepScript();
        }
    }

    /**
     * While a message is shown, the world is repainted only when bit 0 is set, and clearing it
     * afterwards leaves later frames repainting just the panel. The top 30 and bottom 33 rows are
     * then filled with borderColor, and the clip is left on the play area from y 20 to 187.
     */
    private static void drawScript() {
        if (currentMessage != -1) {
            if ((dirtyFlags & 1) != 0) {
                drawWorld();
                renderAll();
            }
            dirtyFlags &= ~1;
            drawMessage();
        } else {
            drawWorld();
            renderAll();
        }
        BaseCanvas.graphics.setClip(0, 0, 176, 220);
        BaseCanvas.graphics.setColor(borderColor);
        BaseCanvas.graphics.fillRect(0, 0, 176, 30);
        BaseCanvas.graphics.fillRect(0, 187, 176, 33);
        BaseCanvas.graphics.setClip(0, 20, 176, 167);
    }

    /**
     * Re-centres the camera on parkedUnit, resets all actors and returns to state 0 with
     * everything dirty, so this state lasts a single update.
     */
    private static void finishReload() {
        clampCamera();
        setActiveUnit(parkedUnit);
        Sprite2.resetAll();
        // Camera coordinates carry 8 fraction bits, as the >>8 shifts elsewhere show; the view
        // target is the negated camera position plus fixed offsets.
        scrollTo(-camera.posX + 22528, -camera.posY + 21248);
        Sprite2.needsRedraw = true;
        setMode(0);
        dirtyFlags = -1;
    }

    private static void drawReload() {
        drawWorld();
        renderAll();
    }

    private static void initEffects() {
        floatingEffects = new int[75];
        floatingEffectCount = 0;
    }

    private static void freeEffects() {
        floatingEffects = null;
        floatingEffectCount = 0;
    }

    // Each effect takes five slots: x, y, remaining time, icon id, amount.
    static final void addEffect(int x, int y, int duration, int iconId, int amount) {
        // When 15 effects are already held, the new one is dropped without notice.
        if (floatingEffectCount < 15) {
            floatingEffects[floatingEffectCount * 5] = x;
            floatingEffects[floatingEffectCount * 5 + 1] = y;
            floatingEffects[floatingEffectCount * 5 + 2] = duration;
            floatingEffects[floatingEffectCount * 5 + 3] = iconId;
            floatingEffects[floatingEffectCount * 5 + 4] = amount;
            floatingEffectCount++;
        }
    }

    private static void updateEffects() {
        // Walks backwards so that removing an entry, which shifts the later entries down, never
        // skips one that has not been counted down yet. An entry is removed when its time drops
        // below 0, so duration 20 stays visible for 21 updates.
        for (int ii = floatingEffectCount - 1; ii >= 0; ii--) {
            int base = ii * 5;
            floatingEffects[base + 2]--;
            if (floatingEffects[base + 2] < 0) {
                if (floatingEffectCount - 1 > ii) {
                    // Closes the gap by moving every later effect five ints down, keeping the list
                    // packed for drawEffects.
                    System.arraycopy(floatingEffects, base + 5, floatingEffects, base, (floatingEffectCount - 1 - ii) * 5);
                }

                floatingEffectCount--;
            }
        }
    }

    private static void drawEffects() {
        int[] effects = GameScreen.floatingEffects;
        int base = 0;
        for (int index = 0; index < floatingEffectCount; index++) {
            // Rise grows by 2.5 pixels per elapsed tick: remaining 20 gives 0, remaining 10 gives
            // 6400>>8 = 25, and remaining 0 gives 50.
            int rise = (20 - effects[base + 2]) * 640 >> 8;
            drawEffect(effects[base + 0], effects[base + 1], effects[base + 3], effects[base + 4], rise);
            base += 5;
        }
    }

    /**
     * Converts the world position to the screen through the camera offset, then lifts it by the
     * rise less 10 pixels. The text is a leading '+' only for positive amounts, then
     * writeInt's form of the amount and a space, drawn in font 3 into the shared textBuffer.
     * The icon is placed half of sprite 66's frame width to the right.
     */
    private static void drawEffect(int x, int y, int iconId, int amount, int rise) {
        int screenX = (x + camera.posX >> 8) + 0;
        int screenY = (y + camera.posY >> 8) + 20 - rise - 30;
        startWriting(null);
        if (amount > 0) {
            writeChar('+');
        }
        writeInt(amount);
        writeChar(' ');
        setFontLuminance(3, 0);
        drawBuffer(3, textBuffer, screenX, screenY, 10);
        drawIcon(iconId, screenX + (sprite[66].frameWidth(24 + iconId) >> 1), screenY, false);
    }

    /**
     * Enters state 4, resets the blink clock and sets a 3000 delay that handleLogo counts down by
     * frameDelta before it accepts input.
     */
    private static void showLogo() {
        setMode(4);
        promptBlinkTime = BaseCanvas.currentTime();
        promptVisible = false;
        playSound(0, 5, 1);
        logoDelay = 3000;
    }

    private static void handleLogo() {
        // Keeps bits 5 to 9 of dirtyFlags set on every logo frame.
        dirtyFlags |= 0x3e0;
        // Until the delay set in showLogo runs out, keys are ignored and the prompt does not
        // blink.
        if (logoDelay > 0) {
            logoDelay -= BaseCanvas.frameDelta;
            return;
        }
        if (BaseCanvas.isKeyPressed(5)) {
            setScreenState(3);
        }
        // Blink the prompt every 700 ms
        if (BaseCanvas.currentTime() - promptBlinkTime > 700L) {
            promptVisible = !promptVisible;
            promptBlinkTime = BaseCanvas.currentTime();
        }
    }

    private static void drawLogo() {
        fillRect(0, 0, 176, 220, 14207152, 120);
        setFontLuminance(3, 0);
        drawBuffer(3, getText(81), 88, 103, 3);
        if (promptVisible) {
            setFontLuminance(3, 0);
            drawBuffer(3, getText(9), 88, 157, 3);
        }
    }

    /**
     * Callers may add at most 60 ids, since addActorId stores without a bounds check and a 61st
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void initActorList() {
        listedActorIds = new int[60];
        listedActorCount = 0;
    }

    private static void freeActorList() {
        listedActorIds = null;
        listedActorCount = 0;
    }

    private static void addActorId(int actorIndex) {
        listedActorIds[listedActorCount++] = actorIndex;
    }

    /**
     * Maps a list slot to its actor through getSprite, returning null for a slot outside the list.
     */
    static Sprite2 listedActor(int slot) {
        if (slot >= 0 && slot < listedActorCount) {
            return getSprite(listedActorIds[slot]);
        }
        return null;
    }

    /**
     * Returns the list slot of the listed actor closest to the player, or -1 if none qualifies.
     * Actors with flag 0x800000 are skipped. The slot equal to excludedSlot is kept only when
     * allowExcluded is true and the actor's type is not 20. Type 20 actors must lie within a
     * 4096x4096 range and others within 12288x6144. A hit clears input so the same key press is
     * not handled again.
     */
    static int findNearestActor(int excludedSlot, boolean allowExcluded) {
        int bestSlot = -1;
        // Starting value is larger than any distance an in-range actor can have.
        int bestDistance = 1000000000;
        for (int slot = 0; slot < listedActorCount; slot++) {
            Sprite2 actor;
            int isSmall;
            if (((actor = listedActor(slot)).flags & 0x800000) == 0
                    && ((isSmall = actor.type == 20 ? 1 : 0) == 0 && allowExcluded || slot != excludedSlot)) {
                int rangeX;
                int rangeY;
                if (isSmall == 0) {
                    rangeX = 12288;
                    rangeY = 6144;
                } else {
                    rangeX = 4096;
                    rangeY = 4096;
                }
                int distance;
                // The squares are taken in long: two coordinate differences of 50000 already
                // square to a sum of 5e9, which exceeds int.
                if (isWithinRangeOf(mapCursor, actor, rangeX, rangeY) && (distance = BaseCanvas.isqrt((long) (mapCursor.posX - actor.posX) * (mapCursor.posX - actor.posX)
                        + (long) (mapCursor.posY - actor.posY) * (mapCursor.posY - actor.posY))) < bestDistance) {
                    bestDistance = distance;
                    bestSlot = slot;
                }
            }
        }
        if (bestSlot != -1) {
            BaseCanvas.clearInput();
            return bestSlot;
        }
        return -1;
    }

    private static void initMessages() {
        // The queue holds 20 ids; currentMessage -1 means no panel is shown.
        messageQueue = new short[20];
        messageCount = 0;
        currentMessage = -1;
    }

    private static void freeMessages() {
        messageQueue = null;
        messageCount = 0;
        currentMessage = -1;
    }

    private static void showMessage(int queueIndex, int pageCount) {
        // The panel slides in only when no message was shown before
        if (currentMessage == -1) {
            // drawMessage halves panelOffset on each call (176, 88, 44, 22, 11, 5, 2, 1, 0), so
            // the slide takes nine frames, and updateMessage ignores keys until it reaches 0.
            panelOffset = 176;
        } else {
            panelOffset = 0;
        }
        // Pages of a message are read as consecutive text ids, currentMessage plus messagePage.
        currentMessage = messageQueue[queueIndex];
        messagePageCount = pageCount;
        messagePage = 0;
        layoutMessage();
        dirtyFlags = -1;
    }

    /**
     * Key 5 or 18 scrolls within the page by linesToScroll, else moves to the next page, and after
     * the last page sets state 0 and calls resumeGame. dirtyFlags 6 repaints the panel without the
     * world behind it.
     */
    private static void updateMessage() {
        messageTicks++;
        if (panelOffset != 0) {
            return;
        }
        if (BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(18)) {
            int step = linesToScroll(messageScroll, visibleLines, totalLines);
            if (messageScroll + step < totalLines) {
                messageScroll += step;
            } else {
                messagePage++;
                if (messagePage >= messagePageCount) {
                    setMode(0);
                    dirtyFlags = -1;
                    resumeGame();
                    return;
                }
                layoutMessage();
            }
            dirtyFlags = 6;
        }
    }

    /**
     * Returns true while queued messages remain, which keeps updateScript waiting. When
     * updateMessage has closed the last page and left state 1, this puts the state back to 1 and
     * opens the next queued id; after the final one the queue is cleared, and the next call
     * returns false.
     */
    private static boolean updateMessages() {
        if (messageIndex < messageCount) {
            if (currentMessage == -1) {
                showMessage(messageIndex, 1);
            }
            updateMessage();
            if (playMode != 1) {
                setMode(1);
                messageIndex++;
                if (messageIndex < messageCount) {
                    showMessage(messageIndex, 1);
                } else {
                    clearMessages();
                }
            }
            return true;
        }
        clearMessages();
        return false;
    }

    /**
     * Line height comes from font sprite 4. The 43-pixel text area decides how many lines fit, for
     * example 43/11 = 3 lines at an 11-pixel height, and that count is capped at the number of
     * wrapped lines. A line height above 43 gives 0 visible lines.
     */
    private static void layoutMessage() {
        byte[] text = getLevelText(currentMessage + messagePage);
        messageScroll = 0;
        messageLineHeight = sprite[4].height + sprite[4].lineSpacing();
        visibleLines = 43 / messageLineHeight;
        layoutBuffer(4, text, 20, 146);
        // layoutBuffer with width 146 leaves the wrapped line count in Sprite.lineCount.
        totalLines = Sprite.lineCount;
        visibleLines = visibleLines < totalLines ? visibleLines : totalLines;
    }

    /**
     * Gives how many lines a key press advances and how many lines drawMessage renders. For 3
     * visible lines and 7 in total: scroll 0 gives 3. Scroll 3 gives 2, because 3+3 equals 7-1.
     * Scroll 5 gives 2, the remainder. From 5, adding 2 reaches 7, so updateMessage turns the
     * page. Text that fits entirely returns its total, which always ends the page.
     */
    private static int linesToScroll(int scroll, int visible, int total) {
        if (total <= visible) {
            return total;
        }
        if (scroll + visible == total - 1) {
            return visible - 1;
        }
        if (total - scroll < visible) {
            return total - scroll;
        }
        return visible;
    }

    /**
     * Appending rewinds messageIndex to 0, so playback restarts from the first queued id. More
     * than 20 entries before clearMessages throws.
     */
    private static void queueMessage(int textId) {
        messageQueue[messageCount] = (short) textId;
        messageCount++;
        messageIndex = 0;
    }

    private static void clearMessages() {
        currentMessage = -1;
        messageCount = 0;
    }

    /**
     * The panel is repainted only when bit 1 is set. Only lines messageScroll to
     * messageScroll+step-1 are drawn, shifted up by messageScroll*messageLineHeight so the first of them
     * sits at y 122. The prompt text is drawn only once the panel has stopped sliding.
     */
    private static void drawMessage() {
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= ~2;
            paintFrame(panelOffset + 1, 106, 174, 80);
            if (panelOffset == 0) {
                setFontLuminance(4, 0);
                drawBuffer(4, getText(12), panelOffset + 15 + 73, 179, 33);
            }
            int step = linesToScroll(messageScroll, visibleLines, totalLines);
            setFontLuminance(4, 0);
            drawBufferLines(4, getLevelText(currentMessage + messagePage), panelOffset + 15, 122 - messageScroll * messageLineHeight, 20, 146,
                    messageScroll, messageScroll + step - 1);
            BaseCanvas.graphics.setClip(0, 0, 176, 220);
        }
        if (panelOffset != 0) {
            // While sliding, both the world and the panel are marked for repainting on the next
            // frame so the old panel position is erased.
            dirtyFlags |= 3;
        }
        panelOffset /= 2;
    }

    /**
     * id selects the action and kind, attr and count are its arguments. Ids without their own case
     * are forwarded to dispatchEvent with kind as the target and id as the event code.
     */
    static void handleEvent(int id, int kind, int attr, int count) {
        switch (id) {
            case 0:
                // Adds attr to the stat, clamping at 0 and narrowing to short, so stat 3 with attr
                // -5 becomes 0. For kind below 10, the popup uses style 4 for gains and style 5
                // with the magnitude for losses.
                resourceStock[kind] = (short) (0 > resourceStock[kind] + attr ? 0 : resourceStock[kind] + attr);
                resourceChanged[kind] = 1;
                if (kind < 10) {
                    if (attr >= 0) {
                        pushHistory(4, 139 + kind, Sprite2.selected.posX, Sprite2.selected.posY, attr);
                    } else {
                        pushHistory(5, 139 + kind, Sprite2.selected.posX, Sprite2.selected.posY, -attr);
                    }
                }
                // showStatEffect is cleared at the start of every update, so the floating effect
                // appears only when it was set later in the same frame.
                if (showStatEffect) {
                    addEffect(mapCursor.posX, mapCursor.posY, 20, kind, attr);
                    return;
                }
                break;
            case 1:
                {
                    int idx;
                    if ((idx = findDeckCardById(kind)) != -1) {
                        applyOffer(idx, attr);
                    }
                    return;
                }
            case 2:
                queueMessage(kind);
                return;
            case 3:
                cameraShake = kind;
                if (vibrationOn) {
                    BaseCanvas.vibrate(500);
                    return;
                }
                break;
            case 4:
                timedSprite = findSpriteById(kind);
                return;
            case 23:
                // Any kind other than -1 counts as a win; showLogo then moves to state 4 and
                // backgroundFlags forces a full repaint.
                levelWon = kind != -1;
                levelEnded = true;
                dirtyFlags = -1;
                backgroundFlags = -1;
                showLogo();
                return;
            case 24:
                endChapter();
                return;
            case 25:
                {
                    handleAction(9);
                    showDialog(43, 0);
                    playSound(0, 1, 1);
                    return;
                }
            case 30:
                inputLocked = false;
                return;
            case 31:
                inputLocked = true;
                return;
            case 36:
                Sprite2.setLayer(kind, 15);
                return;
            case 37:
                Sprite2.setLayer(kind, 0);
                return;
            case 45:
                Sprite2.despawn(kind);
                return;
            case 54:
                // Only the first unlock of an entry starts its 14-tick timer; repeated events for
                // it fall through and do nothing.
                if (hudSlotAvailable[kind] == 0) {
                    hudSlotAvailable[kind] = 1;
                    hudSlotCooldowns[kind] = 14;
                    return;
                }
                break;
            case 105:
                playSound(kind, attr, count);
                return;
            default:
                dispatchEvent(kind, id, attr, count);
                break;
        }
    }

    /**
     * Looks for the target in order: the main actor list, then the first of the actorItemCount actorItems
     * with that id, then banners. Banners react only to codes 13, 14 and 48, and every banner with
     * a matching id is changed, not just the first.
     */
    static void dispatchEvent(int targetId, int p0, int p1, int p2) {
        int actorIndex;
        if ((actorIndex = findSpriteById(targetId)) >= 0) {
            getSprite(actorIndex).onEvent(p0, p1, p2);
        } else {
            for (int f = 0; f < actorItemCount; f++) {
                if (actorItems[f].id == targetId) {
                    actorItems[f].onEvent(p0, p1, p2);
                    return;
                }
            }

            if (p0 == 13 || p0 == 14 || p0 == 48) {
                for (int f = 0; f < itemCount; f++) {
                    if (itemIds[f] == targetId) {
                        switch (p0) {
                            case 14:
                                // Bit 2 hides the banner, because drawOverlayRegion skips banners
                                // that have it.
                                itemFlags[f] |= 2;
                                break;
                            case 48:
                                itemSprites[f] = (byte) p1;
                                itemFrames[f] = (byte) p2;
                                break;
                            default:
                                // Code 13 lands here, and -3 clears only bit 2, showing the banner
                                // again.
                                itemFlags[f] &= -3;
                        }

                        // Changing a banner of sub-kind 2 sets backgroundFlags so the next draw rebuilds
                        // the whole map buffer.
                        if (itemLayers[f] == 2) {
                            backgroundFlags = -1;
                        }
                    }
                }
            }

        }
    }

    private static void setMode(int state) {
        playMode = state;
    }

    /**
     * On resume, the pause menu opens only for pauseReason 8 and only outside states 1, 2 and 4.
     */
    private static boolean shouldOpenPauseMenu() {
        if (BaseCanvas.pauseReason != 8) {
            return false;
        }
        if (playMode != 1 && playMode != 2 && playMode != 4) {
            return true;
        }
        return false;
    }

    /**
     * Order within a frame: resume handling, clearing of the per-frame flags, the automatic or key
     * 19 menu, hotkeys, state logic, the pending move, and finally updateTimers. Any branch that
     * opens a menu returns before updateTimers.
     */
    private static void update() {
        if (BaseCanvas.resumed) {
            if (shouldOpenPauseMenu()) {
                handleAction(9);
            } else if (playMode == 4) {
                if (deferSounds) {
                    playSound(0, 5, 1);
                }
            } else {
                playSound(0, getLevelMusic(), getLevelMusicRepeats());
            }
        }
        moveRequested = false;
        showStatEffect = false;
        if (autoMenuTimer >= 0) {
            autoMenuTimer--;
        }
        // The menu is tried only on key 19 or when autoMenuTimer has just reached 0; if
        // handleAction(9) refuses, the frame carries on.
        if (!BaseCanvas.isKeyPressed(19) && autoMenuTimer != 0 || !handleAction(9)) {
            if (BaseCanvas.isKeyPressed(18) && playMode == 0) {
                openQuickMenu();
                return;
            }
            if (BaseCanvas.isKeyPressed(6) && handleAction(13)) {
                return;
            }
            if (BaseCanvas.isKeyPressed(17) && handleAction(10)) {
                return;
            }
            // Key 16 cycles through markers with nextMarker; type 1 markers become selected
            // without scrolling the view.
            if (BaseCanvas.isKeyPressed(16) && tickerMarkers > 0) {
                tickerMarker = nextMarker(tickerMarker);
                switch (tickerKinds[tickerMarker]) {
                    case 1:
                        break;
                    default:
                        scrollTo(tickerX[tickerMarker], tickerY[tickerMarker]);
                        break;
                }
            }
            // A pending actor action opens its menu first; a press with no hovered target sets
            // moveRequested, which is handled after the state logic.
            if (playMode == 0 && BaseCanvas.isKeyPressed(5)) {
                int action;
                if ((action = Sprite2.pendingAction()) >= 0) {
                    handleAction(action);
                    return;
                }
                if (Sprite2.hoveredTarget == -1) {
                    moveRequested = true;
                }
            }
            switch (playMode) {
                case 0:
                    updatePlayer();
                    updateEnemies();
                    clampCamera();
                    updateTriggers();
                    if (cardsChanged) {
                        handleAction(13);
                        break;
                    }
                    // The cleared menu waits until stateTick exceeds 2, and a failed level is
                    // checked before a cleared one.
                    if (newTypesReady && stateTick > 2) {
                        handleAction(15);
                        break;
                    }
                    if (pendingScene != -1) {
                        beginScene(pendingScene);
                    }
                    break;
                case 1:
                    updateScript();
                    break;
                case 2:
                    finishReload();
                    break;
                case 4:
                    handleLogo();
                    break;
                default:
                    break;
            }
            if (moveRequested) {
                Sprite2.moveTo(mapCursor.posX, mapCursor.posY);
            }
            updateTimers();
            return;
        }
    }

    /**
     * Sprite.drawCount restarts at 0 each frame. State 4 draws the full play scene under the logo
     * text.
     */
    private static void draw() {
        Sprite.drawCount = 0;
        if (backgroundFlags != 0) {
            dirtyFlags = -1;
        }
        if (backgroundFlags != 0) {
            fullMapRedraw = true;
        }
        switch (playMode) {
            case 0:
                drawWorld();
                renderAll();
                drawStatusBar();
                break;
            case 1:
                drawScript();
                break;
            case 2:
                drawReload();
                drawStatusBar();
                break;
            case 4:
                drawWorld();
                renderAll();
                drawStatusBar();
                drawLogo();
                break;
            default:
                break;
        }
        backgroundFlags = 0;
    }

    // The map buffer is a ring of 7x12 tiles; only newly exposed rows and columns are redrawn.
    private static void scrollMap(int pixelX, int pixelY) {
        // pixelX and pixelY give the view's top-left in map pixels, with tiles 32x16. The buffer
        // is 224x192 and the view 176x167, so the view may sit up to 48 pixels right of or 25
        // pixels below the origin. Example: origin tile 10 (x 320) with pixelX 300 gives offset
        // -20, which moves one column left and draws column 9; pixelX 400 gives offset 80, which
        // moves (80-1)/32 = 2 columns right and draws columns 17 and 18.
        boolean redrawAll;
        if (!(redrawAll = GameScreen.fullMapRedraw)) {
            int offset;
            if ((offset = pixelX - tileOriginX * 32) < 0) {
                int tiles;
                if ((tiles = (-offset + 31) / 32) >= 7) {
                    redrawAll = true;
                } else {
                    tileOriginX -= tiles;
                    bufferOffsetX -= tiles;
                    if (bufferOffsetX < 0) {
                        bufferOffsetX += 7;
                    }
                    drawTileRegion(tileOriginX, tileOriginY, tiles, 12);
                }
            } else if (offset > 48) {
                int tiles;
                if ((tiles = (offset - 1) / 32) >= 7) {
                    redrawAll = true;
                } else {
                    tileOriginX += tiles;
                    bufferOffsetX += tiles;
                    if (bufferOffsetX >= 7) {
                        bufferOffsetX -= 7;
                    }
                    drawTileRegion(tileOriginX + 7 - tiles, tileOriginY, tiles, 12);
                }
            }
        }
        // Vertical scrolling is skipped when the horizontal step already requires a full rebuild,
        // since the rebuild covers both axes.
        if (!redrawAll) {
            int offset;
            if ((offset = pixelY - tileOriginY * 16) < 0) {
                int tiles;
                if ((tiles = (-offset + 15) / 16) >= 12) {
                    redrawAll = true;
                } else {
                    tileOriginY -= tiles;
                    bufferOffsetY -= tiles;
                    if (bufferOffsetY < 0) {
                        bufferOffsetY += 12;
                    }
                    drawTileRegion(tileOriginX, tileOriginY, 7, tiles);
                }
            } else if (offset > 25) {
                int tiles;
                if ((tiles = (offset - 1) / 16) >= 12) {
                    redrawAll = true;
                } else {
                    tileOriginY += tiles;
                    bufferOffsetY += tiles;
                    if (bufferOffsetY >= 12) {
                        bufferOffsetY -= 12;
                    }
                    drawTileRegion(tileOriginX, tileOriginY + 12 - tiles, 7, tiles);
                }
            }
        }
        // A move of 7 columns, 12 rows or more, or a forced redraw, rebuilds from ring position 0.
        // At the right or bottom map edge the origin is clamped and the excess goes into the ring
        // offset: mapWidth 20 and pixelX 500 give tile 15, origin 13 and bufferOffsetX 2.
        if (redrawAll) {
            tileOriginX = pixelX / 32;
            tileOriginY = pixelY / 16;
            bufferOffsetX = 0;
            bufferOffsetY = 0;
            if (tileOriginX > mapWidth - 7) {
                bufferOffsetX = tileOriginX - (mapWidth - 7);
                tileOriginX = mapWidth - 7;
            }
            if (tileOriginY > mapHeight - 12) {
                bufferOffsetY = tileOriginY - (mapHeight - 12);
                tileOriginY = mapHeight - 12;
            }
            drawTileRegion(tileOriginX, tileOriginY, 7, 12);
        }
        GameScreen.fullMapRedraw = false;
        lastScrollX = pixelX;
        lastScrollY = pixelY;
    }

    /**
     * Clips the requested tile rectangle to the current 7x12 window. Each tile's ring position is
     * (tile - origin + offset) mod the ring size, and draw positions wrap at 224 and 192 pixels.
     * Single-column and single-row regions, which scrollMap sends for one-tile steps, get their
     * own loops.
     */
    private static void drawTileRegion(int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        if (left < tileOriginX) {
            left = tileOriginX;
        }
        if (right > tileOriginX + 7) {
            right = tileOriginX + 7;
        }
        if (top < tileOriginY) {
            top = tileOriginY;
        }
        if (bottom > tileOriginY + 12) {
            bottom = tileOriginY + 12;
        }
        if (left < right && top < bottom) {
            useBuffer();
            BaseCanvas.graphics.setClip(0, 0, 224, 192);
            int rowStart = top * mapWidth;
            int bufferX = (left + (bufferOffsetX - tileOriginX)) % 7 * 32;
            int bufferY = (top + (bufferOffsetY - tileOriginY)) % 12 * 16;
            if (width == 1) {
                int drawY = bufferY;
                for (int row = top; row < bottom; row++) {
                    if (drawY >= 192) {
                        drawY -= 192;
                    }
                    drawTile(left + rowStart, bufferX, drawY);
                    rowStart += mapWidth;
                    drawY += 16;
                }
            } else if (height == 1) {
                int drawX = bufferX;
                for (int col = left; col < right; col++) {
                    if (drawX >= 224) {
                        drawX -= 224;
                    }
                    drawTile(col + rowStart, drawX, bufferY);
                    drawX += 32;
                }
            } else {
                int drawX = bufferX;
                for (int col = left; col < right; col++) {
                    if (drawX >= 224) {
                        drawX -= 224;
                    }
                    int cellIndex = rowStart;
                    int drawY = bufferY;
                    for (int row = top; row < bottom; row++) {
                        if (drawY >= 192) {
                            drawY -= 192;
                        }
                        drawTile(col + cellIndex, drawX, drawY);
                        cellIndex += mapWidth;
                        drawY += 16;
                    }
                    drawX += 32;
                }
            }
            // Overlay banners are redrawn over the same region afterwards so tile drawing does not
            // paint over them.
            if (layerCounts[2] > 0) {
                // Overlay layer: split the region where it wraps around the ring buffer
                int startCol = (left + bufferOffsetX - tileOriginX) % 7;
                // End positions are exclusive. If the region wraps, start is not below end; for
                // example bufferOffsetX 5 with three columns gives start 5 and end 1, drawn as
                // ring columns 5 to 6 and then column 0.
                int endCol = (right - 1 + bufferOffsetX - tileOriginX) % 7 + 1;
                int startRow = (top + bufferOffsetY - tileOriginY) % 12;
                int endRow = (bottom - 1 + bufferOffsetY - tileOriginY) % 12 + 1;
                if (startCol < endCol) {
                    if (startRow < endRow) {
                        drawOverlayRegion(startCol, startRow, endCol - startCol, endRow - startRow);
                    } else {
                        drawOverlayRegion(startCol, startRow, endCol - startCol, 12 - startRow);
                        drawOverlayRegion(startCol, 0, endCol - startCol, endRow);
                    }
                } else if (startRow < endRow) {
                    drawOverlayRegion(startCol, startRow, 7 - startCol, endRow - startRow);
                    drawOverlayRegion(0, startRow, endCol, endRow - startRow);
                } else {
                    drawOverlayRegion(startCol, startRow, 7 - startCol, 12 - startRow);
                    drawOverlayRegion(startCol, 0, 7 - startCol, endRow);
                    drawOverlayRegion(0, startRow, endCol, 12 - startRow);
                    drawOverlayRegion(0, 0, endCol, endRow);
                }
            }
            useScreen();
            return;
        }
    }

    /**
     * Ring columns left of bufferOffsetX hold tiles one ring width further along, so their shift
     * subtracts 7 columns (12 rows vertically). Example: origin 10 and offset 2 give shift -8, so
     * tile 10 at x 320 lands at 64, ring column 2. Tile 15, stored in column 0, gets shift -15 and
     * lands at 0.
     */
    private static void drawOverlayRegion(int col, int row, int cols, int rows) {
        int tileShiftX = bufferOffsetX - tileOriginX;
        if (col < bufferOffsetX) {
            tileShiftX -= 7;
        }
        int tileShiftY = bufferOffsetY - tileOriginY;
        if (row < bufferOffsetY) {
            tileShiftY -= 12;
        }
        BaseCanvas.graphics.setClip(col * 32, row * 16, cols * 32, rows * 16);
        // The fixed-point terms cancel (5120>>8 is 20), leaving tileShiftX*32 and tileShiftY*16.
        int originX = ((tileShiftX * 32 << 8) - 0 >> 8) + 0;
        int originY = ((tileShiftY * 16 << 8) - 5120 >> 8) + 20;
        int count = layerCounts[2];
        short[] indices = layerItems[2];
        for (int index = 0; index < count; index++) {
            short banner = indices[index];
            if ((itemFlags[banner] & 2) == 0) {
                sprite[itemSprites[banner]].drawFrame(itemFrames[banner], originX + itemX[banner], originY + itemY[banner], 0);
            }
        }
    }

    /**
     * Cells outside the map are ignored, and tile id 255 is painted as a black 32x16 rectangle. An
     * overlay id of 255 means no overlay; any other overlay is drawn unflipped at the cell's
     * corner.
     */
    private static void drawTile(int cell, int x, int y) {
        if (cell >= 0 && cell < tileCount) {
            int tile;
            if ((tile = tileFrames[cell] & 0xff) == 255) {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(x, y, 32, 16);
                return;
            }
            int baseX = x;
            int baseY = y;
            int flip;
            // Flipped tiles are drawn from the opposite corner
            if (((flip = dataTable[cell] & 0xf) & 1) != 0) {
                x += 32;
            }
            if ((flip & 2) != 0) {
                y += 16;
            }
            sprite[TILE_SPRITES[currentLevel]].drawFrame(tile, x, y, flip);
            if ((overlayFrames[cell] & 0xff) != 255) {
                sprite[OVERLAY_SPRITES[currentLevel]].drawFrame(overlayFrames[cell], baseX, baseY, 0);
            }
            return;
        }
    }

    /**
     * The negated camera shifted by 8 bits gives the view's top-left in map pixels. All three
     * layers reload over 3x3 blocks when the 64-pixel block changes. Effect actors animate once
     * per drawn frame, and any exception from scrolling or blitting is swallowed so the frame
     * still finishes with the play-area clip set.
     */
    private static void drawWorld() {
        int viewX = -(camera.posX >> 8);
        int viewY = -(camera.posY >> 8);
        int blockX = viewX / 64;
        int blockY = viewY / 64;
        if (blockX != lastBlockX || blockY != lastBlockY) {
            lastBlockX = blockX;
            lastBlockY = blockY;
            collectInRegion(0, blockX, blockY, 3, 3);
            collectInRegion(1, blockX, blockY, 3, 3);
            collectInRegion(2, blockX, blockY, 3, 3);
        }
        for (int index = 0; index < effectCount; index++) {
            effects[index].advance();
        }
        try {
            scrollMap(viewX, viewY);
            drawMapBuffer();
        } catch (Exception ignored) {}
        BaseCanvas.graphics.setClip(0, 20, 176, 167);
    }


    // Draws the wrapping 224x192 background buffer into the view, split at the wrap edges.
    private static final void drawMapBuffer()
    {
        // cx and cy are the view's pixel origin; ox and oy are the view's offset inside the
        // 224x192 buffer, wrapped once. For example bufferOffsetX 9, tileOriginX 3 and lastScrollX 40
        // give ox = 6*32 + 40 = 232, wrapped to 8.
        int cx = bufferOffsetX * 32, cy = bufferOffsetY * 16;
        int ox = (bufferOffsetX - tileOriginX) * 32 + lastScrollX, oy = (bufferOffsetY - tileOriginY) * 16 + lastScrollY;
        if (ox > 224) ox -= 224;
        if (oy > 192) oy -= 192;
        // ox <= 48 means ox + 176 <= 224, so the 176 px wide view fits inside the buffer width
        // with no horizontal split; oy <= 25 is the same test for the 167 px height against 192.
        boolean hx = ox < cx || ox <= 48;
        boolean hy = oy < cy || oy <= 25;
        if (hx) {
            if (hy) {
                // One piece covers the whole 176x167 view area at y 20, with the tiles shifted so
                // that buffer offset ox, oy lands on the area's corner.
                drawClipped( 0, 20, 176, 167, -ox, 20 - oy);
            } else {
                // h1 rows remain above the buffer's bottom edge; the second clip fills the other
                // 167 - h1 rows, drawing the tiles from y 20 + h1.
                int h1 = 192 - oy;
                drawClipped( 0, 20, 176, h1, -ox, 20 - oy);
                drawClipped( 0, 20 + h1, 176, 167 - h1, -ox, 20 + h1);
            }
        } else {
            if (hy) {
                int w1 = 224 - ox;
                drawClipped( 0, 20, w1, 167, -ox, 20 - oy);
                drawClipped( 0 + w1, 20, 176 - w1, 167, 0 + w1, 20 - oy);
            } else {
                // Split on both axes gives four pieces; for example ox 100 and oy 150 give w1 124
                // and h1 42, so the pieces are 124x42, 52x42, 124x125 and 52x125.
                int w1 = 224 - ox, h1 = 192 - oy;
                drawClipped( 0, 20, w1, h1, -ox, 20 - oy);
                drawClipped( 0 + w1, 20, 176 - w1, h1, 0 + w1, 20 - oy);
                drawClipped( 0, 20 + h1, w1, 167 - h1, -ox, 20 + h1);
                drawClipped( 0 + w1, 20 + h1, 176 - w1, 167 - h1, 0 + w1, 20 + h1);
            }
        }
    }

    /**
     * w and h are the clip's left and top, dw and dh its size; Graphics keeps the clip after
     * return, so later drawing stays clipped until it is reset.
     */
    private static final void drawClipped(int w, int h, int dw, int dh, int ox, int oy)
    {
        BaseCanvas.graphics.setClip(w, h, dw, dh);
        blitBuffer(ox, oy);
    }

    /**
     * Changes screen and restarts its tick at -1 with no delay, leaving the stack as it is.
     */
    private static final void setScreenState(int nextScreen)
    {
        BaseCanvas.currentScreen = nextScreen;
        stateTick = -1;   stateCalls = 0;
    }

    /**
     * Saves the current screen, menuScreen and menuSlot, then sets menuSlot to 1;
     * currentScreen is unchanged, so the caller chooses the new screen.
     */
    private static final void pushState()
    {
        stackTop++;
        screenStack[stackTop] = BaseCanvas.currentScreen;
        screenArgStack[stackTop] = menuScreen;
        screenSlotStack[stackTop] = menuSlot;
        menuSlot = 1;      stateTick = -1;
    }

    /**
     * Restores the top entry through loadScreen with its saved argument and slot before dropping
     * it, so stackTop must be at least 0.
     */
    private static final void popState()
    {
        BaseCanvas.currentScreen = screenStack[stackTop];
        loadScreen(screenArgStack[stackTop], screenSlotStack[stackTop]);
        stackTop--;     stateTick = -1;
    }

    /**
     * Drops every saved entry without restoring any of them.
     */
    private static final void resetStack()
    {
        stackTop = -1;  stateTick = -1;
    }

    /**
     * Must run before addSprite, addMenuItem or buildSpatialIndex, which index these arrays;
     * itemCount and actorItemCount are not reset here.
     */
    private static final void allocateBuffers()
    {
        itemSprites  = new byte[250];
        itemFrames  = new byte[250];
        itemLayers   = new byte[250];
        itemX = new short[250];
        itemY  = new short[250];
        itemIds  = new short[250];
        itemFlags     = new byte[250];
        itemMarks  = new byte[250];
        actorItems = new Sprite2[20];
        layerCounts = new int[3];
        layerItems = new short[3][70];
    }

    /**
     * Also drops the spatial index, so buildSpatialIndex must run again after reallocation.
     */
    private static final void releaseBuffers()
    {
        cellItems = null;
        cellStarts = null;
        itemSprites  = null;
        itemFrames  = null;
        itemLayers   = null;
        itemX = null;
        itemY  = null;
        itemIds  = null;
        itemFlags     = null;
        itemMarks  = null;
        actorItems = null;
        layerCounts = null;
        layerItems = null;
    }

    /**
     * Appends a sprite item at slot itemCount and silently drops it once 250 items exist;
     * positions are narrowed to short, while kind, bank and layer are narrowed to byte.
     */
    static void addSprite(int cardType, int cellValue, int objKind, int bankValue, int posX, int posY)
    {
        if (itemCount == 250) return;
        itemSprites[itemCount] = (byte) objKind;
        itemFrames[itemCount] = (byte) bankValue;
        itemX[itemCount] = (short) posX;
        itemY[itemCount] = (short) posY;
        itemLayers[itemCount] = (byte) cellValue;
        itemIds[itemCount] = (short) cardType;
        itemFlags[itemCount] = 0;
        itemCount++;
    }

    /**
     * data[0] selects the entry type; data[1] + 6, colors data[2] and data[5], and frame data[3]
     * set up the Sprite2, and data[4] == 0 sets flag bit 0x800000.
     */
    private static final void addMenuItem(int x, int y, int id, int[] data)
    {
        int ci = 6 + data[1];
        int[] colors = new int[]{data[2], data[5]};
        Sprite2 comp = new Sprite2(4, colors, ci, x, y, id);
        comp.setFrame(data[3]);
        if (data[4] == 0) comp.flags |= 0x800000;
        // Type 3 goes to addSortedSprite rather than the item table, so the 250 and 20 limits do
        // not apply to it.
        if (data[0] == 3) { addSortedSprite(comp, 6); return; }
        if (itemCount == 250 || actorItemCount == 20) return;
        actorItems[actorItemCount] = comp;
        // An itemSprites entry of -1 marks an actor item, and its itemFrames then holds the actorItems index.
        itemSprites[itemCount] = -1;
        itemFrames[itemCount] = (byte) actorItemCount;
        itemX[itemCount] = (short) x;
        itemY[itemCount] = (short) y;
        itemIds[itemCount] = (short) id;
        itemFlags[itemCount] = 0;
        // Types 0 and 2 go on layer 0 and type 1 on layer 1; drawSprite renders only drawMode
        // above 2, so type 2 actors are indexed but not rendered there.
        switch (data[0]) {
            case 0: actorItems[actorItemCount].drawMode = 6; itemLayers[itemCount] = 0; break;
            case 1: actorItems[actorItemCount].drawMode = 7; itemLayers[itemCount] = 1; break;
            case 2: actorItems[actorItemCount].drawMode = 2; itemLayers[itemCount] = 0; break;
            default: break;
        }
        actorItemCount++;
        itemCount++;
    }

    /**
     * Linear search that returns the first item with this id, or -1.
     */
    static int findSpriteIndex(int kind)
    {
        for (int set = 0; set < itemCount; set++)
            if (itemIds[set] == kind) return set;
        return -1;
    }

    // Quicksort of indices by (primarySort << 16) + secKey.
    private static final void sortByKey(int lo, int hi, short[] indices, short[] primarySort, short[] secKey)
    {
        // Partitions around the middle element's key. & 0xFFFF keeps x in the low 16 bits, so
        // items order by y, then x; y 3 and x 10 give 3*65536 + 10 = 196618. An empty range (hi =
        // lo - 1) swaps nothing and returns.
        int iLo = lo, iHi = hi;
        int k = (primarySort[indices[(lo + hi) / 2]] << 16) + (secKey[indices[(lo + hi) / 2]] & 0xFFFF);
        while (true) {
            while ((iLo < hi) && ((primarySort[indices[iLo]] << 16) + (secKey[indices[iLo]] & 0xFFFF) < k)) iLo++;
            while ((iHi > lo) && (((primarySort[indices[iHi]] << 16) + (secKey[indices[iHi]] & 0xFFFF)) > k)) iHi--;
            // Equal keys stop both scans and get swapped, so runs of duplicates still shrink the
            // range.
            if (iLo <= iHi) {
                short t = indices[iLo]; indices[iLo] = indices[iHi]; indices[iHi] = t;
                iLo++;
                iHi--;
            }
            if (iLo > iHi) break;
        }
        if (lo < iHi) sortByKey(lo, iHi, indices, primarySort, secKey);
        if (iLo < hi) sortByKey(iLo, hi, indices, primarySort, secKey);
    }

    /**
     * First pass counts how many cell entries all item bounds cover, to size a node pool. Second
     * pass pushes each item onto the list of every cell it covers. Third pass copies each list
     * into cellItems and records its start in cellStarts.
     */
    private static final void buildSpatialIndex()
    {
        lastBlockX = lastBlockY = -1;
        // For example mapWidth 10 gives 320 px and (320 + 63) / 64 = 5 columns; mapHeight 7 gives
        // 112 px and 2 rows.
        gridColumns  = ((mapWidth  << 5) + 64 - 1)  / 64;
        gridRows  = ((mapHeight << 4) + 64 - 1) / 64;
        cellStarts = new short[(gridColumns * gridRows) + 1];
        // With no items cellStarts stays all zero, so every cell reads as empty.
        if (itemCount == 0) return;

        short[] cellHeads = new short[gridColumns * gridRows];
        int[] itemBounds = new int[4];
        int total = 0;
        for (short i = 0; i < itemCount; i++) {
            // actor entries keep the bounds left in itemBounds by the previous item
            if (itemSprites[i] >= 0) sprite[itemSprites[i]].getBounds(itemBounds, itemFrames[i], itemX[i], itemY[i], 0);
            else { actorItems[itemFrames[i]].getBounds(); }
            int lx = itemBounds[0] / 64, ly = itemBounds[1] / 64;
            if (lx < 0) lx = 0; if (ly < 0) ly = 0;
            int rx = itemBounds[2] / 64, ry = itemBounds[3] / 64;
            if (rx >= gridColumns) rx = gridColumns - 1;
            if (ry >= gridRows) ry = gridRows - 1;
            if (rx < lx) continue;
            total += (rx - lx + 1) * (ry - ly + 1);
        }

        // Linked lists per cell: data[node] = item, data[node + 1] = next node (0 ends the list)
        short[] data = new short[(total * 2) + 100];
        short write = 1;
        int entries = 0;
        for (short s = 0; s < itemCount; s++) {
            int lx, ly, rx, ry;
            if (itemSprites[s] >= 0) {
                sprite[itemSprites[s]].getBounds(itemBounds, itemFrames[s], itemX[s], itemY[s], 0);
                lx = itemBounds[0] / 64; ly = itemBounds[1] / 64;
                rx = itemBounds[2] / 64; ry = itemBounds[3] / 64;
            } else {
                int[] right = actorItems[itemFrames[s]].getBounds();
                // Actor bounds are shifted right by 8 before the 64 px cell division, unlike
                // sprite bounds.
                lx = (right[0] >> 8) / 64; ly = (right[1] >> 8) / 64;
                rx = (right[2] >> 8) / 64; ry = (right[3] >> 8) / 64;
            }
            if (lx < 0) lx = 0; if (ly < 0) ly = 0;
            if (rx >= gridColumns) rx = gridColumns - 1;
            if (ry >= gridRows) ry = gridRows - 1;
            if (rx < lx) continue;
            // Each new node goes to the head of its cell's list, so lists come out in reverse item
            // order until sorted below.
            for (int mi = ly; mi <= ry; mi++) {
                short cell = (short) (lx + mi * gridColumns);
                for (int ix = lx; ix <= rx; ix++) {
                    data[write++] = s;
                    data[write++] = cellHeads[cell];
                    cellHeads[cell] = (short)(write - 2);
                    entries++;
                    cell++;
                }
            }
        }

        // Flatten the lists into cellItems and sort each cell
        int out = 0;
        int cell = 0;
        cellItems = new short[entries];
        for (int mi = 0; mi < gridRows; mi++) {
            for (int ix = 0; ix < gridColumns; ix++) {
                cellStarts[cell] = (short) out;
                short cur = cellHeads[cell];
                while (cur != 0) {
                    cellItems[out++] = data[cur];
                    cur = data[cur + 1];
                }
                // Sorts this cell's slice by y, then x.
                sortByKey(cellStarts[cell], out - 1, cellItems, itemY, itemX);
                cell++;
            }
        }
        // Extra end offset, so cell c always spans cellStarts[c] up to cellStarts[c + 1].
        cellStarts[cell] = (short) out;

        // Clears the per-layer counts and marks, so collectInRegion starts with no items
        // collected.
        for (int idx = 0; idx < 3; idx++) layerCounts[idx] = 0;
        for (int idx = 0; idx < 250; idx++) itemMarks[idx] = 0;
    }

    /**
     * x, y, w and h are in cells, with w and h as inclusive extents. The result is
     * layerItems[kind] holding layerCounts[kind] distinct items, sorted by y then x, and at most 70
     * items.
     */
    private static final void collectInRegion(int kind, int x, int y, int w, int h)
    {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // For example gridColumns 5, x 3 and w 4: 3 + 4 >= 5, so w becomes 1, covering columns 3 and
        // 4.
        if (x + w >= gridColumns) w = gridColumns - x - 1;
        if (y + h >= gridRows) h = gridRows - y - 1;
        short[] out = layerItems[kind];
        // clear the marks of the previous batch of this layer
        for (int idx = 0; idx < layerCounts[kind]; idx++) itemMarks[out[idx]] = 0;
        int hit = 0;
        for (int row = 0; row <= h; row++) {
            int cell = x + (y + row) * gridColumns;
            for (int col = 0; col <= w; col++) {
                int it = cellStarts[cell];
                int end = cellStarts[cell + 1];
                for (int p = it; p < end; p++) {
                    short entry = cellItems[p];
                    if (itemLayers[entry] != kind) continue;
                    if (itemMarks[entry] == 0) {
                        itemMarks[entry] = 1;
                        out[hit++] = entry;
                    }
                }
                cell++;
            }
        }
        layerCounts[kind] = hit;
        sortByKey(0, layerCounts[kind] - 1, out, itemY, itemX);
    }

    /**
     * pos is an item index, and x, y are added to its stored position. The label is skipped when
     * the selected unit's target[4] equals this item.
     */
    private static final void drawSpriteAt(int pos, int x, int y)
    {
        int dx = x + itemX[pos], dy = y + itemY[pos];
        boolean flag = (itemFlags[pos] & 1) != 0;
        boolean disabled = false;
        if (Sprite2.selectedIndex >= 0) {
            Sprite2 comp = listedActor(Sprite2.selectedIndex);
            if (comp != null && comp.params != null && comp.params[4] == pos) disabled = true;
        }
        if (flag && !disabled) drawLabel(dx, dy);
        if ((itemFlags[pos] & 2) == 0) drawSprite(dx, dy, itemSprites[pos], itemFrames[pos]);
        if (flag && !disabled) drawLabel(dx, dy);
    }

    /**
     * A negative objKind means an actor; bank is then its actorItems index.
     */
    private static final void drawSprite(int x, int y, int objKind, int bank)
    {
        if (objKind >= 0) { sprite[objKind].drawFrame(bank, x, y, 0); return; }
        Sprite2 comp = actorItems[bank];
        if (comp.drawMode > 2) comp.draw();
    }

    /**
     * Measures the tab's groups into helpGroupHeights (drawTab with paint false), scrolls to the top at
     * y 47 and group 0, and finds the visible range. It then sets bit 8, which drawList tests with
     * 0x18.
     */
    private static final void setTab(int level)
    {
        helpTab = level;
        for (int yX = 0; yX < HELP_GROUP_COUNTS[helpTab]; yX++) helpGroupHeights[yX] = 0;
        drawTab(false, 0, 0, HELP_GROUP_COUNTS[helpTab]);
        helpTop = 47;
        helpFirstGroup = 0;
        computeVisibleRange();
        // The last border value is 6 while a further tab exists and 1 on the last tab.
        menuEntries[menuEntries.length - 1] = (short)((helpTab + 1 < 6) ? 6 : 1);
        dirtyFlags |= 8;
        backgroundFlags |= 8;
    }

    /**
     * Keys 251 to 256 map to tabs 0 to 5, so 253 selects tab 2; dirtyFlags -1 forces every redraw.
     */
    private static final boolean tryEnterTab(int key)
    {
        if (key < 251 || key > 256) return false;
        dirtyFlags = -1;
        helpTab = key - 251;
        enterScreen(18);
        return true;
    }

    /**
     * Action 6 moves to the next tab if there is one and returns true even on the last tab; action
     * 2 passes to handleCommand and then sets menuSlot to the tab number plus 1.
     */
    private static final boolean handleKeyAction(int action)
    {
        switch (action) {
        case 6:
            if (helpTab + 1 < 6) { helpTab++; setTab(helpTab); }
            return true;
        case 2:
            handleCommand(2);
            menuSlot = helpTab + 1;
            return true;
        default:
            return false;
        }
    }

    /**
     * Key 1 moves the content down 6 px while earlier content exists; key 2 moves it up 6 px while
     * more lies below 180.
     */
    private static final void updateScroll()
    {
        handleInput(1);
        int dir = 0;
        if (BaseCanvas.isKeyPressed(1) && (helpTop < 47 || helpFirstGroup != 0))
            dir = 6;
        else if (BaseCanvas.isKeyPressed(2) && (helpBottom >= 180 || helpLastGroup != HELP_GROUP_COUNTS[helpTab] - 1))
            dir = -6;
        if (dir == 0) return;
        helpTop += dir;
        helpBottom += dir;
        dirtyFlags |= 16;
        if (dir < 0) {
            // A group whose end has scrolled to 47 or above is dropped. For example helpTop 14 with
            // height 30 gives 44 <= 47, so helpTop becomes 54 and the next group is first.
            if (helpTop + helpGroupHeights[helpFirstGroup] <= 47) {
                helpTop += helpGroupHeights[helpFirstGroup] + 10;
                helpFirstGroup++;
            }
        } else {
            // Scrolling down past 47 brings the previous group back above helpTop.
            if (helpTop > 47) {
                helpFirstGroup--;
                helpTop -= helpGroupHeights[helpFirstGroup] + 10;
            }
        }
        computeVisibleRange();
    }

    /**
     * Starting from the first visible group, adds height + 10 per group until the tab runs out of
     * groups or y passes 180. With helpTop 47 and heights 60 and 80, y goes 117 then 207, leaving
     * helpLastGroup 1 and helpBottom 207.
     */
    private static final void computeVisibleRange()
    {
        helpBottom = helpTop;
        helpLastGroup = helpFirstGroup;
        do {
            helpBottom += helpGroupHeights[helpLastGroup] + 10;
            helpLastGroup++;
        } while (helpLastGroup < HELP_GROUP_COUNTS[helpTab] && helpBottom <= 180);
        helpLastGroup--;
    }

    private static final void drawFullScreen()
    {
        // The frame is repainted only when dirtyFlags is non-zero; the HUD is drawn on every call.
        if (dirtyFlags != 0) {
            drawMenuBackground();
            clearScreen();
            paintFrame(0, 0, 176, 207);
            setFontLuminance(3, 0);
            byte[] buf = getText(menuEntries[0]);
            drawBufferClipped(3, buf, 88, 20, 17, -1, -1);
            drawSlots(103);
            drawBorders(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 217);
        }
        drawHud(103);
    }

    private static final void drawList()
    {
        // Background and text are repainted only when bit 8 (setTab) or bit 16 (scroll) is set.
        if ((dirtyFlags & 0x18) != 0) {
            drawMenuBackground();
            clearScreen();
            paintFrame(0, 0, 176, 207);
            setFontLuminance(3, 0);
            byte[] buf = getText(251 + helpTab);
            drawBufferClipped(3, buf, 88, 20, 17, -1, -1);
            drawBorders(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 217);
        }

        int layerAlpha = getLayerValue(4);
        // Clips to the text area, extended upward by getLayerValue(4).
        BaseCanvas.graphics.setClip(12, 47 - layerAlpha, 152, 133 + layerAlpha);
        if ((dirtyFlags & 0x18) != 0)
            drawTab(true, helpTop, helpFirstGroup, helpLastGroup);
        BaseCanvas.graphics.setClip(0, 0, 176, 220);

        // Scroll arrows
        if (helpTop < 47 || helpFirstGroup != 0) {
            // The arrow frame alternates every 4 ticks; both arrow conditions match the ones
            // updateScroll tests.
            int frame = (getTickCount() >> 2) & 1;
            paintLabel(10, frame, 88, 45 - layerAlpha, 0, true);
        }
        if (helpBottom >= 180 || helpLastGroup != HELP_GROUP_COUNTS[helpTab] - 1) {
            int frame = (getTickCount() >> 2) & 1;
            paintLabel(11, frame, 88, 182, 2, true);
        }
    }

    /**
     * With paint false it only measures; with paint true it draws groups from..to starting at
     * vertical position x. Tab 3 uses drawGroupFive and tab 4 uses drawGroupFour.
     */
    private static final void drawTab(boolean paint, int x, int from, int to)
    {
        switch (251 + helpTab) {
        case 251:
            drawGroupOne(paint, x, from, to); break;
        case 252:
            drawGroupTwo(paint, x, from, to); break;
        case 253:
            drawGroupThree(paint, x, from, to); break;
        case 254:
            drawGroupFive(paint, x, from, to); break;
        case 255:
            drawGroupFour(paint, x, from, to); break;
        case 256:
            drawGroupSix(paint, x, from, to); break;
        }
    }

    private static final void drawGroupOne(boolean paint, int x, int from, int to)
    {
        // acc is a running y. Each group's height goes to helpGroupHeights while measuring, followed by
        // a 10 px gap, and an index with no case adds only the gap.
        int acc = x;
        for (int i = from; i <= to; i++) {
            int start = acc;
            switch (i) {
            case 0: acc += drawEntry(paint, acc, 257); break;
            case 2: acc += drawEntry(paint, acc, 258); break;
            case 3: acc += drawCostEntry(paint, acc, 67, 1, 259); break;
            case 4: acc += drawCostEntry(paint, acc, 67, 2, 260); break;
            }
            if (!paint) helpGroupHeights[i] = acc - start;
            acc += 10;
        }
    }

    private static final void drawGroupTwo(boolean paint, int x, int from, int to)
    {
        // Same layout as drawGroupOne, with six groups.
        int acc = x;
        for (int i = from; i <= to; i++) {
            int start = acc;
            switch (i) {
            case 0: acc += drawEntry(paint, acc, 261); break;
            case 1: acc += drawEntry(paint, acc, 262); break;
            case 2: acc += drawCostEntry(paint, acc, 66, 26, 263); break;
            case 3: acc += drawCostEntry(paint, acc, 66, 44, 264); break;
            case 4: acc += drawCostEntry(paint, acc, 66, 45, 265); break;
            case 5: acc += drawCostEntry(paint, acc, 66, 15, 266); break;
            }
            if (!paint) helpGroupHeights[i] = acc - start;
            acc += 10;
        }
    }

    private static final void drawGroupThree(boolean paint, int x, int from, int to)
    {
        // Same layout, with a sprite picture as group 2.
        int acc = x;
        for (int i = from; i <= to; i++) {
            int start = acc;
            switch (i) {
            case 0: acc += drawEntry(paint, acc, 267); break;
            case 1: acc += drawEntry(paint, acc, 268); break;
            case 2: acc += drawSlider(paint, acc, 67, 0); break;
            case 3: acc += drawEntry(paint, acc, 269); break;
            case 4: acc += drawCostEntry(paint, acc, 66, 45, 270); break;
            }
            if (!paint) helpGroupHeights[i] = acc - start;
            acc += 10;
        }
    }

    private static final void drawGroupFour(boolean paint, int x, int from, int to)
    {
        // Same layout, with a sprite picture as group 3.
        int acc = x;
        for (int i = from; i <= to; i++) {
            int start = acc;
            switch (i) {
            case 0: acc += drawEntry(paint, acc, 271); break;
            case 1: acc += drawEntry(paint, acc, 272); break;
            case 2: acc += drawEntry(paint, acc, 273); break;
            case 3: acc += drawSlider(paint, acc, 67, 1); break;
            case 4: acc += drawEntry(paint, acc, 274); break;
            }
            if (!paint) helpGroupHeights[i] = acc - start;
            acc += 10;
        }
    }

    private static final void drawGroupFive(boolean paint, int x, int from, int to)
    {
        // Same layout, with a fixed-height option as group 2.
        int acc = x;
        for (int i = from; i <= to; i++) {
            int start = acc;
            switch (i) {
            case 0: acc += drawEntry(paint, acc, 275); break;
            case 1: acc += drawEntry(paint, acc, 276); break;
            case 2: acc += drawOption(paint, acc, 1); break;
            case 3: acc += drawEntry(paint, acc, 277); break;
            }
            if (!paint) helpGroupHeights[i] = acc - start;
            acc += 10;
        }
    }

    private static final void drawGroupSix(boolean paint, int x, int from, int to)
    {
        // Same layout, with four text groups.
        int acc = x;
        for (int i = from; i <= to; i++) {
            int start = acc;
            switch (i) {
            case 0: acc += drawEntry(paint, acc, 278); break;
            case 1: acc += drawEntry(paint, acc, 279); break;
            case 2: acc += drawEntry(paint, acc, 280); break;
            case 3: acc += drawEntry(paint, acc, 281); break;
            }
            if (!paint) helpGroupHeights[i] = acc - start;
            acc += 10;
        }
    }

    /**
     * Lays out the text frame into layer 4 and returns getLayoutHeight() as the entry height;
     * layer 4 is shown and placed at 88, x only when painting.
     */
    private static final int drawEntry(boolean paint, int x, int iconId)
    {
        layoutBuffer(4, getText(iconId), 17, 152);
        if (paint) { setFontLuminance(4, 0); drawLayout(4, 88, x); }
        return getLayoutHeight();
    }

    /**
     * Height is the largest of the text, the sprite frame and, on tab 1 with kind 66 only,
     * sprite[61] frame 25. When painting, the pictures are centered at 31 on the middle of that
     * height and the text is placed at 50.
     */
    private static final int drawCostEntry(boolean paint, int x, int spriteKind, int spriteIdx, int iconId)
    {
        layoutBuffer(4, getText(iconId), 6, 114);
        int flag = -1;
        if (spriteKind == 66 && helpTab == 1) flag = 25;
        int h = sprite[spriteKind].frameHeight(spriteIdx);
        int pictureHeight = flag != -1 ? (h > sprite[61].frameHeight(25) ? h : sprite[61].frameHeight(25)) : h;
        int entryHeight = getLayoutHeight() > pictureHeight ? getLayoutHeight() : pictureHeight;
        if (paint) {
            x += entryHeight >> 1;
            if (flag != -1) sprite[61].drawCentered(25, 31, x);
            sprite[spriteKind].drawCentered(spriteIdx, 31, x);
            setFontLuminance(4, 0); drawLayout(4, 50, x);
        }
        return entryHeight;
    }

    /**
     * Returns the frame height and draws the frame centered half that height below x.
     */
    private static final int drawSlider(boolean paint, int x, int kind, int idx)
    {
        int h = sprite[kind].frameHeight(idx);
        x += h >> 1;
        if (paint) sprite[kind].drawCentered(idx, 88, x);
        return h;
    }

    /**
     * Only option 1 is handled, with a fixed height of 50; any other value gives height 0.
     */
    private static final int drawOption(boolean paint, int x, int option)
    {
        int h = 0;
        switch (option) {
        case 1:
            h = 50;
            if (paint) {
                int labelY = x + 12 + 28;
                int iconY = labelY - 10;
                drawLabel(88, labelY);
                drawLabel(88, labelY);
                paintEntry(1, 88, x, 50);
                sprite[67].drawFrame(6, 0, 88, iconY, 0);
            }
            break;
        }
        return h;
    }


	/**
	 * Applies the MIDP anchor bits to the lock image by hand and then draws it at the top-left.
	 * HCENTER (1) and RIGHT (8) shift x, VCENTER (2) and BOTTOM (32) shift y. For example, a 16x16
	 * icon at (50,40) with flags 3 is drawn at (42,32).
	 */
	private static void drawLock(Graphics graphics, int x, int y, int flags) {
		try {
			if (lockImage == null)
				lockImage = Image.createImage("/lock.png");

			if ((flags & Graphics.HCENTER) != 0)
				x -= lockImage.getWidth() >> 1;

			if ((flags & Graphics.RIGHT) != 0)
				x -= lockImage.getWidth();

			if ((flags & Graphics.VCENTER) != 0)
				y -= lockImage.getHeight() >> 1;

			if ((flags & Graphics.BOTTOM) != 0)
				y -= lockImage.getHeight();

			if (lockImage != null)
				graphics.drawImage(lockImage, x, y, 0);
		} catch (Exception e) {
			lockImage = null;
		}
	}

	/**
	 * playerCount is tested first, so if it equals difficulty the stored option value wins; any other
	 * index gives -1.
	 */
	private static byte soundFor(int i) {
		if (i == playerCount)
			return SoundPlayer.optionValue;
		if (i == difficulty)
			return (byte) SoundPlayer.getOptionValue();
		return -1;
	}

	private static void playIfSelected(int i) {
		if (i == difficulty)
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
	private static void tickTrialTimer() {
		int elapsed = (int) (System.currentTimeMillis() - lastSaveTime);
		lastSaveTime = System.currentTimeMillis();

		// A gap that is negative or longer than 500 ms counts as zero, so a clock change or a long
		// stall cannot use up the timer in one tick.
		if (elapsed < 0 || elapsed > 500)
			elapsed = 0;
		// Fires only on the first tick that counts time. For example, with 120000 left and 30 ms
		// elapsed it plays, and the timer then holds 119970, so it no longer matches.
		if (elapsed != 0 && timeLeft == roundTime)
			playIfSelected(difficulty);
		timeLeft -= elapsed;
		if (timeLeft < 0)
			setScreenState(12);
	}

	private static void flushSession() {
		CMIDlet.instance.onResume();
	}

	private static void resetTo(int lvl) {
		// Setting previousLevel to -1 makes the level count as changed when runLoadPhase finishes.
		previousLevel = -1;
		currentLevel = lvl;
		restartLevel();
	}

	private static void restartLevel() {
		// Marks everything dirty so the next frame is repainted in full.
		dirtyFlags = -1;
		backgroundFlags = -1;
		fullMapRedraw = true;
		setScreenState(4);
	}

	// Reads the script records in objectRecords and creates the scene objects they describe.
	private static void loadScript() {
		// Each record is a type byte, then id, x and y as little-endian 16-bit values, then an
		// argument count followed by that many signed 16-bit arguments. More than 20 arguments
		// would overrun args.
		int i = 0;
		int[] args = new int[20];
		while (i < objectRecords.length) {
			int type = objectRecords[i++] & 255;
			short id = (short) ((objectRecords[i++] & 255) + ((objectRecords[i++] & 255) << 8));
			short px = (short) ((objectRecords[i++] & 255) + ((objectRecords[i++] & 255) << 8));
			short py = (short) ((objectRecords[i++] & 255) + ((objectRecords[i++] & 255) << 8));
			int argCount = objectRecords[i++] & 255;
			int k;
			for (k = 0; k < argCount; k++)
				args[k] = (short) ((objectRecords[i++] & 255) + ((objectRecords[i++] & 255) << 8));
			// Zeroes the unused argument slots so values from the previous record do not leak into
			// this one.
			while (k < 20)
				args[k++] = 0;

			switch (type) {
				case 1: {
					mapCursor.reset();
					mapCursor.tag = id;
					// Positions are stored with 8 fractional bits, so a tile coordinate of 3
					// becomes 768.
					setCursor(px << 8, py << 8);
					addSortedSprite(mapCursor, 7);
					break;
				}
				case 2: {
					Sprite2 sprite = new Sprite2(type, args, 6, px, py, id);
					units[unitCount++] = sprite;
					addActorId(addSortedSprite(sprite, 2));
					break;
				}
				case 3:
					addSprite(id, args[0], 6 + args[1], args[2], px, py);
					break;
				case 4:
					addMenuItem(px, py, id, args);
					break;
				case 5: {
					Sprite2 sprite = new Sprite2(type, args, Sprite2.unitTypes[args[4]][10], px, py, id);
					units[unitCount++] = sprite;
					addActorId(addSortedSprite(sprite, 6));
					break;
				}
				case 6: {
					Sprite2 sprite = new Sprite2(type, args, 7, px, py, id);
					units[unitCount++] = sprite;
					addActorId(addSortedSprite(sprite, 6));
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
					levelStats[6]++;
					break;
				}
				default:
					break;
			}
		}
		// Runs only after every record has been placed. objectRecords is then dropped, so buildFlags,
		// which also reads it, has to run before this method.
		addCards();
		addSpecialCards();
		updateSprites();
		buildSpatialIndex();
		objectRecords = null;
	}

	private static void loadTextTables(int language, int subLevel) {
		GameScreen.textLanguage = language;
		// The pack holds 14 entry pairs per language: pair 0 is the main data and pair subLevel+1 is
		// the sub data. For language 2 and subLevel 3, main is entries 56–57 and sub is entries
		// 64–65.
		int base = language * 14 * 2;
		clearArray(commonTexts);
		clearArray(levelTexts);
		BaseCanvas.openPack("/SETT/7");
		byte[] mainFirst = BaseCanvas.readResource(base);
		byte[] mainSecond = BaseCanvas.readResource(base + 1);
		byte[] subFirst = BaseCanvas.readResource(base + (subLevel + 1) * 2);
		byte[] subSecond = BaseCanvas.readResource(base + (subLevel + 1) * 2 + 1);
		BaseCanvas.closePack();
		commonTexts = splitByOffsets(mainFirst, mainSecond);
		levelTexts = splitByOffsets(subFirst, subSecond);
		if (subLevel == 12)
			initMenuLevel();
	}

	private static void clearFlags() {
		for (int i = 0; i < 69; i++)
			spriteFlags[i] = 0;
	}

	private static void markAll(int i) {
		// Sets bits 0 to 14: the sprite is needed and every part is prepared, and bit 15 stays
		// clear, so the source is released after drawing.
		spriteFlags[i] |= 32767;
	}

	private static void markFlag(int i, boolean z) {
		// With false, only bit 0 and bit 15 are set: the sprite is needed, no part is selected
		// yet, and the source is kept after preparing.
		spriteFlags[i] |= z ? 32767 : 32769;
	}

	private static void markBit(int i, int part) {
		// For example, part 1 sets 1|4 = 5.
		spriteFlags[i] |= 1 | (1 << (part + 1));
	}

	private static boolean isPending(int i) {
		// True when the sprite is flagged as needed but has no loaded object yet.
		if ((spriteFlags[i] & 1) != 0 && sprite[i] == null)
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
		// Unfinished slices step stateTick back. The pack is closed once the loop reaches total.
		if (i < total)
			stateTick--;
		else
			BaseCanvas.closePack();
	}

	private static void loadSprite(int i, int entry) {
		sprite[i] = new Sprite();
		// Reads the given entry number from whichever pack is currently open; the slot index and
		// the entry number differ by start.
		sprite[i].load(BaseCanvas.readResource(entry), 0);
	}

	/**
	 * Drops every sprite that is not pinned, so isPending will report the needed sprites for
	 * reloading.
	 */
	private static void unloadUnused() {
		for (int i = 0; i < 69; i++)
			if (!isPinned(i))
				sprite[i] = null;
	}

	private static boolean isNotExcluded(int i) {
		if (EXCLUDED_COUNT == -1)
			return false;
		for (int j = 0; j < EXCLUDED_COUNT; j++)
			if (i == EXCLUDED_SPRITES[j])
				return false;
		return true;
	}

	private static boolean isPinned(int i) {
		for (int j = 0; j < PINNED_SPRITES.length; j++)
			if (i == PINNED_SPRITES[j])
				return true;
		return false;
	}

	private static void drawSprite(int i) {
		// Sprites that are not loaded, are excluded, or have no flags are skipped.
		if (sprite[i] == null || sprite[i].data == null)
			return;
		if (!isNotExcluded(i))
			return;
		if (spriteFlags[i] == 0)
			return;
		for (int part = 0; part < sprite[i].partCount; part++) {
			if ((spriteFlags[i] & (1 << (part + 1))) == 0)
				continue;
			drawPart(i, part);
		}
		// Without bit 15 the sprite's source is released once its parts are prepared.
		if ((spriteFlags[i] & 32768) == 0)
			sprite[i].releaseSource();
	}

	private static void drawPart(int i, int part) {
		// For sprite 61, parts other than 0 go through drawLayerRange with 25; part 0 takes the plain
		// prepare below.
		if (i == 61) {
			if (part != 0) {
				drawLayerRange(sprite[i], 25, part);
				return;
			}
		} else if (i == TILE_SPRITES[currentLevel]) {
			// Prepares the level's map sprite once per map cell using that cell's icon. After
			// resetGame, tileCount is -1 and the loop does nothing.
			for (int j = 0; j < tileCount; j++) {
				int icon = tileFrames[j] & 255;
				drawLayerRange(sprite[i], icon, part);
			}
			return;
		}
		sprite[i].buildModuleImages(part, 0, -1, -1);
	}

	private static void loadStep(int step, int steps) {
		// Spreads the 68 sprites over steps calls: step 3 of 68 covers sprite 3.
		int from = (step * 68) / steps;
		int to = ((step + 1) * 68) / steps;
		while (from < 68 && from < to)
			drawSprite(from++);
		if (to < 68)
			stateTick--;
		else
			System.gc();
	}

	private static void drawProgress(int y, int max) {
		int progress;
		// A negative stateCalls means no progress bar is drawn.
		if ((progress = stateCalls) < 0)
			return;
		y -= 8;
		BaseCanvas.graphics.setColor(-11197683);
		BaseCanvas.graphics.fillRect(33, y + 1, 109, 14);
		BaseCanvas.graphics.setColor(-13756925);
		BaseCanvas.graphics.drawRect(32, y, 110, 15);
		int width;
		// For example, stateCalls 58 against max 116 gives a 54-pixel bar; anything past max is
		// capped at the 108-pixel inner width.
		if ((width = (108 * progress) / max) > 108)
			width = 108;
		fillGradient(-363966, -568036, 33, y + 1, width, 6);
		fillGradient(-4649728, -1297920, 33, y + 7, width, 8);
		setFontLuminance(4, 1);
		drawBuffer(4, getText(10), 87, y + 8 + 1, 3);
	}

	private static void fillGradient(int c1, int c2, int x, int y, int w, int h) {
		int row;
		for (row = y; row < y + h; row++) {
			// The blend factor runs from 0 on the first row up to 256*(h-1)/h; with h 8 that is 0,
			// 32, … 224. When h is 0, no rows are drawn.
			BaseCanvas.graphics.setColor(blendColor(c1, c2, (row - y) * 256 / h));
			BaseCanvas.drawLine(x, row, x + w, row);
		}
	}

	private static void resetGame() {
		Sprite2.selected = null;
		freeActorList();
		for (int i = 0; i < units.length; i++)
			units[i] = null;
		unitCount = 0;
		routeEndpoints = 0;
		freeQueue();
		Sprite2.resetEffects();
		Sprite2.resetPaths();
		routes = null;
		Sprite2.resetTargets();
		for (int i = 0; i < sortedCount; i++)
			sortedSprites[i] = null;
		// Refills the table as the identity mapping 0 to 99.
		for (int i = 0; i < 100; i++)
			drawOrder[i] = i;
		for (int i = 0; i < effectCount; i++)
			effects[i] = null;
		clearSprites();
		if (actorItems != null)
			for (int i = 0; i < actorItemCount; i++)
				actorItems[i] = null;
		sortedCount = 0;
		effectCount = 0;
		itemCount = 0;
		actorItemCount = 0;
		if (layerCounts != null)
			for (int i = 0; i < 3; i++)
				layerCounts[i] = 0;
		freeEffects();
		releaseCardList();
		dropSceneTables();
		clearSlotCosts();
		clearSelection();
		clearLabels();
		Sprite2.resetTimers();
		Sprite2.resetGroups();
		releaseTowers();
		freeSaveBuffer();
		clearMessages();
		dataTable = null;
		indexTable = null;
		tileFrames = null;
		// -1 marks the map as not loaded, which drawPart relies on.
		mapWidth = -1;
		mapHeight = -1;
		tileCount = -1;
		roadStates = null;
		releaseBuffers();
		Sprite2.resetCache();
		releaseSlotFlags();
	}

	// Runs one step of the level loading screen per call.
	private static void runLoadPhase() throws Exception {
		// Phase 0 only stops the music. The later phases run in this order: reset, optional data,
		// flags and tables, level data, buffer, the three sprite packs, part preparation,
		// resources, game setup, and finally waiting for a key.
		if (stateTick == 0)
			stopMusic();
		switch (stateTick) {
			case 1:
				resetGame();
				break;
			case 2:
				BaseCanvas.openPack("/SETT/6");
				loadOptionalData(63);
				updateTileStates(OVERLAY_SPRITES[currentLevel] - 60);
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
				loadTextTables(textLanguage, currentLevel);
				break;
			case 5:
				ensureBuffer(224, 192, 0);
				break;
			case 6:
				// The chunk index is derived from stateCalls minus stateTick, minus the calls used
				// by the earlier phases.
				loadChunk("/SETT/4", 2, 59, stateCalls - stateTick, 1);
				break;
			case 7:
				loadChunk("/SETT/5", 7, 61, stateCalls - stateTick - 0, 2);
				break;
			case 8:
				loadChunk("/SETT/3", 53, 6, stateCalls - stateTick - 0 - 1, 10);
				break;
			case 10: {
				loadStep(stateCalls - stateTick - 0 - 1 - 9, 68);
				break;
			}
			case 11: {
				loadResource(stateCalls - stateTick - 0 - 1 - 9 - 67);
				break;
			}
			case 12:
				initGame();
				System.gc();
				dirtyFlags = -1;
				promptBlinkTime = BaseCanvas.currentTime();
				promptVisible = true;
				break;
			case 13:
				// While key 5 is up, stateTick is stepped back so this phase repeats, and the
				// prompt toggles about every 700 ms.
				if (BaseCanvas.isKeyDown(5)) {
					startLevel();
					setScreenState(8);
					setMode(0);
					clearInput();
					if (currentLevel != previousLevel)
						previousLevel = currentLevel;
					playSound(0, getLevelMusic(), getLevelMusicRepeats());
				} else {
					stateTick--;
					if (BaseCanvas.currentTime() - promptBlinkTime > 700L) {
						promptVisible = !promptVisible;
						promptBlinkTime = BaseCanvas.currentTime();
					}
				}
				break;
			default:
				break;
		}
		stateCalls++;
	}

	private static void drawFrame() {
		int i;
		int w;
		if (dirtyFlags != 0) {
			BaseCanvas.graphics.setClip(0, 0, 176, 220);
			paintFrame(0, 0, 176, 220);
			// Picks one of 11 texts; level 11 wraps around to index 82, the same text as level 0.
			i = 82 + (currentLevel % 11);
			setFontLuminance(4, 0);
			drawBufferClipped(4, getText(i), 88, 105, 3, 126,
					-1);
			dirtyFlags = 0;
		}
		// Below phase 12 the progress bar is drawn. After that, the prompt's background is cleared
		// every frame and the prompt is placed only while promptVisible holds.
		if (stateTick < 12) {
			drawProgress(195, 116);
		} else {
			layoutBuffer(4, getText(9), 3, -1);
			w = getLayoutWidth() + 1;
			fillArea(88 - (w >> 1), 187, w, 16);
			if (promptVisible)
				drawLayout(4, 88, 195);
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
		markAll(TILE_SPRITES[currentLevel]);
		markAll(OVERLAY_SPRITES[currentLevel]);
		markAll(6);
		markBit(Sprite2.spriteInfo(0, 0), Sprite2.spriteInfo(0, 1) + 0);
		int i = 0;
		int[] args = new int[20];
		while (i < objectRecords.length) {
			int type = objectRecords[i++] & 255;
			// Skips id, x and y because only the type and arguments decide which sprites are
			// needed.
			i += 6;
			int argCount = objectRecords[i++] & 255;
			int k;
			for (k = 0; k < argCount; k++)
				args[k] = (short) ((objectRecords[i++] & 255) + ((objectRecords[i++] & 255) << 8));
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
					markAll(Sprite2.unitTypes[typeIndex][10]);
					markFromRecord(Sprite2.unitTypes[args[4]][9], args);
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
					// Invalid sprite ids are ignored instead of indexing past spriteFlags.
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
		markAll(Sprite2.animationTable[group][0]);
		for (int t = 0; t < 23; t++) {
			short s = Sprite2.unitTypes[t][10];
			// The mask takes inverted args[0] as its low 16 bits and inverted args[1] as its high
			// bits. A type is marked when its bit is set and it belongs to the group. For example,
			// args[0] = -2 gives low bits 1, so only type 0 can qualify.
			if ((((~args[1] & 0xffff) << 16 | ~args[0] & 0xffff) & (1 << t)) != 0)
				if (Sprite2.unitTypes[t][9] == group)
					markAll(s);
		}
	}

	private static void buildTable() {
		clearLoaded();
		markLoaded(-1);
		markLoaded(-1);
		// One entry per TRIPLE_TABLE triple, taken from its middle element, between the fixed
		// entries before and after it.
		for (int i = 0; i < TRIPLE_TABLE.length; i = i + 3)
			markLoaded(TRIPLE_TABLE[i + 1]);
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(-1);
		markLoaded(getLevelMusic());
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

	private static void runMenuLoadPhase() throws Exception {
		if (stateTick == 0)
			stopMusic();
		switch (stateTick) {
			case 1:
				// The report is updated only when leaving neither to the sound screen nor after a
				// game over.
				if (!bootFinished && !restartingCampaign)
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
				loadTextTables(textLanguage, 12);
				break;
			case 4:
				ensureBuffer(176, 220, 0);
				break;
			case 5:
				loadChunk("/SETT/5", 7, 61, stateCalls - stateTick, 7);
				break;
			case 6:
				// The offset of 6 subtracts the calls that the previous phase's chunks used.
				loadChunk("/SETT/3", 53, 6, stateCalls - stateTick - 6, 2);
				break;
			case 7: {
				loadStep(stateCalls - stateTick - 6 - 1, 68);
				break;
			}
			case 8: {
				loadResource(stateCalls - stateTick - 6 - 1 - 67);
				break;
			}
			case 9:
				// With sound pending, the menu moves to screen 3 in state 5. Otherwise the state
				// is popped, and unless the game is over, a second step follows: screen 8 is
				// entered if levelWon is set, or the state is popped once more.
				if (bootFinished) {
					loadScreen(3, 1);
					setScreenState(5);
					bootFinished = false;
					checkRetreat();
				} else {
					checkRetreat();
					popState();
					if (!restartingCampaign)
						if (levelWon)
							enterScreen(8);
						else
							popState();
				}
				backgroundFlags = -1;
				dirtyFlags = -1;
				restartingCampaign = false;
				System.gc();
				break;
			default:
				break;
		}
		stateCalls++;
	}

	private static void drawMenuFrame() {
		if (dirtyFlags != 0) {
			BaseCanvas.graphics.setClip(0, 0, 176, 220);
			// In the sound case the background is only filled and sprite 61 is not drawn.
			if (!bootFinished)
				paintFrame(0, 0, 176, 220);
			else
				fillArea(0, 0, 176, 220);
			if (!bootFinished)
				sprite[61].drawFrame(61, 88, 20, 0);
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
		markAll(63);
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


    /**
     * Does the work of one loading step per call. Steps 1 to 7 must run in order, because step 1
     * allocates the sprite array that steps 2 and 3 fill and step 6 builds units from those
     * tables; any other step does nothing.
     */
    private static void loadSpritesA() throws Exception {
        switch (stateTick) {
            case 1:
                screenGraphics = BaseCanvas.graphics;
                Sprite.setGraphics(BaseCanvas.graphics);
                sprite = new Sprite[69];
                Sprite2.sprites = sprite;
                spriteFlags = new short[69];
                soundsToLoad = new byte[28];
                break;
            case 2:
                BaseCanvas.openPack("/SETT/2");
                sprite[0] = new Sprite();
                sprite[0].load(BaseCanvas.readResource(0), 0);
                sprite[1] = new Sprite();
                sprite[1].load(BaseCanvas.readResource(1), 0);
                sprite[2] = new Sprite();
                sprite[2].load(BaseCanvas.readResource(2), 0);
                break;
            case 3:
                sprite[3] = new Sprite();
                sprite[3].load(BaseCanvas.readResource(3), 0);
                if (sprite[4] == null) {
                    sprite[4] = new Sprite();
                    sprite[4].load(BaseCanvas.readResource(4), 0);
                    sprite[4].paletteShared = true;
                }
                if (sprite[3] == null) {
                    sprite[3] = new Sprite();
                    sprite[3].load(BaseCanvas.readResource(3), 0);
                }
                // Sprites 3 and 4 share the palette from resource 6, and applyPalette is called on
                // each after the palette is attached.
                sprite[3].palette = BaseCanvas.readResource(6);
                sprite[4].palette = sprite[3].palette;
                sprite[3].palette = sprite[3].palette;
                sprite[3].applyPalette();
                sprite[4].applyPalette();
                sprite[3].applyPalette();
                BaseCanvas.openPackRange("/SETT/2", 7, 8);
                menuLayouts = (short[][]) BaseCanvas.readObject(9);
                Sprite2.animationTable = (short[][]) BaseCanvas.readObject(10);
                Sprite2.unitTypes = (short[][]) BaseCanvas.readObject(11);
                Sprite2.stockTypes = (short[][]) BaseCanvas.readObject(12);
                Sprite2.attackTable = (short[]) BaseCanvas.readObject(13);
                Sprite2.defenseTable = (short[]) BaseCanvas.readObject(14);
                Sprite2.rangeTable = (short[]) BaseCanvas.readObject(15);
                Sprite2.speedTable = (short[]) BaseCanvas.readObject(16);
                // Must follow the table assignments above, since it works from those tables.
                Sprite2.initTables();
                loadFrameTable();
                // The pack is closed only after loadFrameTable has read resources 18 and 19 from
                // it.
                BaseCanvas.closePack();
                break;
            case 4:
                loadUnitTypes();
                break;
            case 5:
                loadTextTables(0, 12);
                break;
            case 6:
                initPlayers();
                initEffects();
                initPaths();
                initCamera();
                camera = new Sprite2();
                // Sprite2 code reads the camera through this static field, so the camera must
                // exist before any unit updates.
                Sprite2.camera = camera;
                mapCursor = new Sprite2(1, new int[]{0}, 67, 0, 0, -1);
                initHud();
                initMenus();
                break;
            case 7:
                try {
                    BaseCanvas.loadText("/SETT/1");
                } catch (Exception e) {
                    // loading goes on without the text pack
                }
                break;
            default:
                break;
        }
        // After the last splash, sound and effect settings both follow the jukebox flag, and a
        // full redraw is requested for screen 3.
        if (stateTick > 280) {
            keyPressedFlag = keyReleasedFlag = jukebox.Jukebox.soundOn;
            bootFinished = true;
            initCampaign();
            setScreenState(3);
            dirtyFlags = -1;
            backgroundFlags = -1;
        }
        // During the first splash each step repaints so the animation advances; after that only
        // the phase changes at 112 and 154 repaint.
        if (stateTick <= 70 || stateTick == 112 || stateTick == 154) {
            dirtyFlags = -1;
        }
    }

    /**
     * Paints the splash for the current stateTick range, but only when loadSpritesA has marked the
     * screen dirty, then clears the flag.
     */
    private static void drawLoading() {
        if (dirtyFlags != 0) {
            if (stateTick < 70) {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 176, 220);
                if (sprite[0] != null) {
                    // The animation frame follows stateTick and stops on the last frame: with 10
                    // frames, step 25 shows frame 9.
                    int frame = sprite[0].getFrameCount(0) - 1 < stateTick ? sprite[0].getFrameCount(0) - 1 : stateTick;
                    sprite[0].drawAnimFrame(0, frame, 88, 110, 0);
                }
            } else if (stateTick < 112) {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 176, 220);
                if (sprite[1] != null) {
                    layoutBuffer(3, getMenuText(11), 3, 176);
                    int logoHeight = sprite[1].frameHeight(0);
                    // logo and text block centred together on the screen
                    int logoY = 110 - (getLayoutHeight() + 20 + logoHeight >> 1) + (logoHeight >> 1);
                    sprite[1].drawFrame(0, 88, logoY, 0);
                    int textY = logoY + ((logoHeight >> 1) + 20 + (getLayoutHeight() >> 1));
                    setFontLuminance(3, 0);
                    drawLayout(3, 88, textY);
                }
            } else if (stateTick < 154) {
                BaseCanvas.graphics.setColor(-2570064);
                BaseCanvas.graphics.fillRect(0, 0, 176, 220);
                if (sprite[2] != null) {
                    sprite[2].drawFrame(0, 88, 110, 0);
                }
            } else if (stateTick < 280) {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 176, 220);
                setFontLuminance(3, 0);
                drawBufferClipped(3, getMenuText(7), 88, 110, 3, 176, -1);
            }
            dirtyFlags = 0;
        }
    }

    /**
     * The first two bytes are the width and height, read unsigned, so a byte 200 gives 200 rather
     * than -56.
     */
    private static void loadMapHeader(int resourceIndex) {
        byte[] data = BaseCanvas.readResource(resourceIndex);
        mapWidth = data[0] & 0xff;
        mapHeight = data[1] & 0xff;
        tileCount = mapWidth * mapHeight;
        System.gc();
    }

    private static byte[] loadBytes(int resourceIndex) {
        return BaseCanvas.readResource(resourceIndex);
    }

    // each level owns 7 consecutive resources
    private static void loadOptionalData(int flags) throws Exception {
        if ((flags & 0x1) != 0) {
            loadMapHeader(currentLevel * 7 + 0);
        }
        if ((flags & 0x2) != 0) {
            tileFrames = loadBytes(currentLevel * 7 + 1);
        }
        if ((flags & 0x4) != 0) {
            overlayFrames = loadBytes(currentLevel * 7 + 2);
            byte[] map = BaseCanvas.readResource(currentLevel * 7 + 4);
            // Tile values are sign-extended by toShortArray.
            roadStates = toShortArray(map);
        }
        if ((flags & 0x8) != 0) {
            dataTable = BaseCanvas.readResource(currentLevel * 7 + 3);
        }
        if ((flags & 0x10) != 0) {
            objectRecords = BaseCanvas.readResource(currentLevel * 7 + 5);
        }
        if ((flags & 0x20) != 0) {
            sceneScript = BaseCanvas.readResource(currentLevel * 7 + 6);
        }
    }

    /**
     * Reuses loadMapHeader for resource 18, which overwrites mapWidth, mapHeight and tileCount, so
     * they are copied into roadFramesWidth and roadFramesRows straight away. The loop runs once.
     */
    private static void loadFrameTable() {
        roadFrames = new byte[1][];
        for (int i = 0; i < 1; i++) {
            loadMapHeader(18);
            roadFramesWidth = mapWidth;
            roadFramesRows = mapHeight;
            roadFrames[0] = BaseCanvas.readResource(19);
        }
    }

    /**
     * Resets every subsystem first and then builds units from sceneScript, so sceneScript must already be
     * loaded (flag 0x20 of loadOptionalData). gameReady is set before the view is centred and the
     * HUD updates.
     */
    private static void initGame() {
        levelWon = false;
        levelEnded = false;
        fullMapRedraw = true;
        timedSprite = -1;
        clearUnits();
        clearEffects();
        clearPaths();
        resetCounters();
        resetQueue();
        resetHud();
        Sprite2.resetAll();
        Sprite2.resetSelection();
        Sprite2.resetOrders();
        resetMap();
        resetMenus();
        Sprite2.resetTargets();
        Sprite2.resetAnimations();
        resetTurn();
        parseScript(sceneScript);
        placeUnits();
        placeBuildings();
        resetScores();
        // Every unit of type 5 is reset again after placement, with stats[27] set to -1.
        for (int i = 0; i < unitCount; i++) {
            if (units[i].type == 5) {
                units[i].reset();
                units[i].params[27] = -1;
            }
        }
        checkNewTypes();
        resetEnemies();
        resetResources();
        resetHealth();
        buildSlotCosts();
        resetTimers();
        gameReady = true;
        setActiveUnit(mapCursor);
        centerView();
        updateHud();
        Sprite2.updateAll();
        Sprite2.effectUnit = new Sprite2(30, 0, 0, -1);
        Sprite2.effectUnit.setState(8);
    }

    /**
     * Widens each byte with sign extension: byte -1 becomes short -1, and byte 0x80 becomes -128.
     */
    private static short[] toShortArray(byte[] src) {
        short[] dst = new short[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = (short) src[i];
        }
        return dst;
    }

    /**
     * Moves the cursor unit to a tile and marks the unit layer for redraw.
     */
    private static void setCursor(int x, int y) {
        mapCursor.tileX = x;
        mapCursor.tileY = y;
        mapCursor.updatePosition();
        Sprite2.needsRedraw = true;
    }

    /**
     * Checks against the size from the most recent loadMapHeader call, which loadFrameTable also
     * changes.
     */
    private static boolean isOutOfBounds(int x, int y) {
        if (x < 0) return true;
        if (y < 0) return true;
        if (x >= mapWidth) return true;
        if (y >= mapHeight) return true;
        return false;
    }

    /**
     * Restores a fresh campaign: only slot 0 is unlocked, every level has rating 2 and clear count
     * 0, and no level is chosen.
     */
    private static void resetSlots() {
        lastUnlockedLevel = 0;
        currentLevel = 12;
        unlockSeen = true;
        for (int i = 0; i < 12; i++) {
            setSlotState(i, 2);
            setSlotLevel(i, 0);
        }
        seenHints = 0;
    }

    /**
     * Points the cursor at the chosen level (level 3 gives menuSlot 4) or at slot 1 when level
     * is 12, and starts a 32-frame blink if a slot was just unlocked.
     */
    private static void initLevelSelect() {
        if (savedSoftKey == -1) {
            savedSoftKey = menuEntries[menuEntries.length - 1];
        }
        menuSlot = 1;
        if (currentLevel < 12) {
            menuSlot += currentLevel;
        }
        unlockBlinkTimer = unlockSeen ? 0 : 32;
        menuEntries[menuEntries.length - 1] = savedSoftKey;
        menuEntries[menuEntries.length - 2] = 2;
        levelCursor.setState(0);
    }

    /**
     * Only the first pressed direction in the order 4, 1, 2, 3 is checked. Whenever no move
     * happens, including when no key is pressed or a selection flash is running, the call falls
     * through to handleInput(13).
     */
    private static void handleInput() {
        levelCursor.update();
        int slot = -1;
        if (BaseCanvas.isKeyPressed(4)) {
            slot = findSlotFor(4);
        } else if (BaseCanvas.isKeyPressed(1)) {
            slot = findSlotFor(1);
        } else if (BaseCanvas.isKeyPressed(2)) {
            slot = findSlotFor(2);
        } else if (BaseCanvas.isKeyPressed(3)) {
            slot = findSlotFor(3);
        }

        if (slot != -1 && activationDelay == 0) {
            menuSlot = slot + 1;
            cursorTicks = 0;
            dirtyFlags = -1;
        } else {
            handleInput(13);
        }
    }

    // each slot has four neighbour entries, one per direction key
    private static int findSlotFor(int key) {
        // The key picks the offset: 3 adds 0, 4 adds 1, 1 adds 2 and 2 adds 3. From menuSlot 3,
        // key 1 reads entry 10.
        int index = (menuSlot - 1) << 2;
        if (key == 4) {
            index++;
        } else if (key == 1) {
            index += 2;
        } else if (key == 2) {
            index += 3;
        } else if (key != 3) {
            return -1;
        }

        int target;
        // A neighbour is returned only if it exists and is unlocked (not above lastUnlockedLevel).
        if ((target = levelNeighbours[index]) >= 0 && target <= lastUnlockedLevel) {
            return target;
        }
        return -1;
    }

    /**
     * Key 55 triggers action 3; keys 56 to 67 open levels 0 to 11. pushState runs first so the
     * select screen can be returned to.
     */
    private static boolean handleKey(int key) {
        if (key == 55) {
            activateItem(3);
            return true;
        }
        if (key >= 56 && key < 68) {
            int index;
            // Opening the level that was just unlocked ends its blink.
            if ((index = key - 56) == lastUnlockedLevel && !unlockSeen) {
                unlockSeen = true;
            }
            pushState();
            resetTo(index);
            return true;
        }
        return false;
    }

    /**
     * Fills levelStats for the finished level. On a win, the clear count is raised (it stops at
     * 7), and with levelWon the stored rating and the frontier slot are updated.
     */
    private static void updateReport() {
        if (levelEnded) {
            setSlotLevel(currentLevel, getSlotLevel(currentLevel) + 1);
        }
        levelStats[8] = healthState;
        levelStats[10] = Sprite2.movesUsed;
        levelStats[11] = getMoveLimit();
        levelStats[18] = Sprite2.turnsUsed;
        levelStats[16] = sumUnitDamage();
        int maxScore = maxUnitScore();
        for (int i = 0; i < unitCount; i++) {
            Sprite2 unit;
            // Living type-5 units add their cost and the shared top score, so [13]/[14] measures
            // what share of the possible score was reached.
            if ((unit = units[i]).type == 5 && Sprite2.isAlive(unit, false)) {
                int cost = Sprite2.getUnitCost(unit.params[1]);
                levelStats[13] += cost;
                levelStats[14] += maxScore;
            }
        }

        // Rates the share of moves left unused: with a limit of 50 and 20 used, 60% gives rating
        // 1. A limit of 0 gives rating 0.
        levelStats[12] = levelStats[11] > 0 ? rateFromPercent((levelStats[11] - levelStats[10]) * 100 / levelStats[11]) : 0;
        int sum = 0 + levelStats[12];
        levelStats[7] = levelStats[6] > 0 ? rateFromPercent(levelStats[5] * 100 / levelStats[6]) : 0;
        int sum1 = sum + levelStats[7];

        levelStats[9] = invertRating(levelStats[8]);
        int sum2 = sum1 + levelStats[9];

        levelStats[15] = levelStats[14] > 0 ? rateFromPercent(levelStats[13] * 100 / levelStats[14]) : 0;
        // Three ratings are summed and divided by 4 in fixed point with 8 fraction bits, rounded
        // by roundFixed and shifted back; a sum of 3 gives 192, i.e. 0.75.
        levelStats[1] = BaseCanvas.roundFixed((sum2 << 8) / 4) >> 8;
        if (levelWon) {
            int limit = levelStats[1];
            // Since lower ratings are better, the stored rating is replaced only by a better one.
            if (getSlotState(currentLevel) > limit) {
                setSlotState(currentLevel, limit);
            }
            // The next slot unlocks only when the level just played is the frontier slot and slot
            // 11 has not been reached.
            if (!isSlotsFull() && currentLevel == lastUnlockedLevel && advanceSlot()) {
                currentLevel++;
            }
        }
    }

    /**
     * 39 gives 2, 40 to 74 give 1, and 75 or more give 0.
     */
    private static int rateFromPercent(int pct) {
        if (pct < 40) return 2;
        if (pct < 75) return 1;
        return 0;
    }

    /**
     * Maps 0 to 2, 1 to 1 and 2 to 0.
     */
    private static int invertRating(int value) {
        return 2 - value;
    }

    /**
     * Totals stats[32] over living type-5 units, with isAlive called with true.
     */
    private static int sumUnitDamage() {
        int total = 0;
        for (int i = 0; i < unitCount; i++) {
            Sprite2 unit;
            if ((unit = units[i]).type == 5 && Sprite2.isAlive(unit, true)) {
                total += unit.params[32];
            }
        }
        return total;
    }

    /**
     * Unlocks the next slot, up to slot 11, and clears unlockSeen so updateSelection blinks it.
     */
    private static boolean advanceSlot() {
        if (lastUnlockedLevel >= 11) return false;
        lastUnlockedLevel++;
        unlockSeen = false;
        return true;
    }

    private static boolean isSlotsFull() {
        if (lastUnlockedLevel >= 11) return true;
        return false;
    }

    // bits 3-4 of a level record: rating
    private static int getSlotState(int level) {
        // The shift binds tighter than &, so the mask is 0x18 and the result is 0 to 3.
        return (levelRecords[level] & 0x03 << 3) >> 3;
    }

    private static void setSlotState(int level, int state) {
        // The state must be 0 to 3; larger values would spill past bit 4.
        levelRecords[level] = (byte) ((levelRecords[level] & ~(0x03 << 3)) | (state << 3));
    }

    // bits 0-2 of a level record: clear count, capped at 7
    private static int getSlotLevel(int level) {
        return (levelRecords[level] & 0x07 << 0) >> 0;
    }

    private static void setSlotLevel(int level, int lvl) {
        // Clear counts above 7 are stored as 7; bits 3 to 7 are kept.
        int clamped = lvl < 7 ? lvl : 7;
        levelRecords[level] = (byte) ((levelRecords[level] & ~(0x07 << 0)) | (clamped << 0));
    }

    private static int slotIconIndex(int v) {
        return v + 0;
    }

    /**
     * The background pass is wrapped by useBuffer and useScreen; updateSelection draws on
     * every call, whatever the flags are.
     */
    private static void render() {
        if (backgroundFlags != 0) {
            useBuffer();
            BaseCanvas.graphics.setColor(0);
            BaseCanvas.graphics.fillRect(0, 0, 176, 220);
            drawSlots();
            drawBorders(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 217);
            useScreen();
        }

        if (dirtyFlags != 0) {
            blitBuffer(0, 0);
        }

        BaseCanvas.graphics.setClip(0, 0, 176, 220);
        updateSelection();
    }

    private static void drawSlots() {
        // Drawn from 11 down to 0 so lower slots end up on top; frame 0 of sprite 63 is laid over
        // all of them.
        for (int i = 11; i >= 0; i--) {
            drawSlot(i, isSlotLocked(i));
        }
        sprite[63].setPaletteIndex(0);
        sprite[63].drawFrame(0, 88, 110, 0);
    }

    /**
     * The result doubles as a palette index: 1 for locked slots, 0 for open ones.
     */
    private static int isSlotLocked(int i) {
        if (i > lastUnlockedLevel) {
            return 1;
        }
        return 0;
    }

    /**
     * Slot frames start at 5 and badge frames at 21; slots 8 and 9 also draw badge 7. The rating
     * icon appears only after at least one clear, at anchor point 47 + i from the centre (88,
     * 110).
     */
    private static void drawSlot(int i, int mode) {
        sprite[63].setPaletteIndex(mode);
        sprite[63].drawFrame(5 + i, 88, 110, 0);
        drawSlotBadge(i, mode);
        if (i == 8 || i == 9) {
            drawSlotBadge(7, mode);
        }

        if (getSlotLevel(i) != 0) {
            int x = 88 + sprite[63].getPointX(47 + i);
            int y = 110 + sprite[63].getPointY(47 + i);
            sprite[62].drawCentered(slotIconIndex(getSlotState(i)), x, y);
        }
    }

    private static void drawSlotBadge(int slot, int mode) {
        // Badges more than four slots past the frontier are not drawn.
        if (slot > lastUnlockedLevel + 4) return;

        if (mode == 2) {
            sprite[63].setPaletteIndex(0);
        }
        sprite[63].drawFrame(21 + slot, 88, 110, 0);
    }

    private static void drawSlotTitle(int i) {
        sprite[63].setPaletteIndex(0);
        sprite[63].drawFrame(3, 88, 110, 0);
        setFontLuminance(4, 0);
        // Level titles are texts 56 to 67, drawn near the top edge.
        drawBufferClipped(4, getText(56 + i), 88, 17, 3, -1, -1);
    }

    /**
     * Draws the cursor each frame. Only the countdown runs here: unlockBlinkTimer is decremented, while
     * activationDelay and cursorTicks are read but never changed.
     */
    private static void updateSelection() {
        int index = menuSlot - 1;
        int blinkMask = 0;

        if (!unlockSeen && activationDelay <= 0) {
            // Bit 2 of the countdown flips every 4 frames, so the 32-frame blink gives four on/off
            // cycles.
            blinkMask = (unlockBlinkTimer >> 2 & 1) != 0 ? 1 : 0;
            if (index != lastUnlockedLevel) {
                drawSlot(lastUnlockedLevel, blinkMask != 0 ? 1 : 0);
            }

            unlockBlinkTimer--;
            if (unlockBlinkTimer <= 0) {
                unlockSeen = true;
            }
        }

        // A selection flash alternates every frame; otherwise the cursor blink follows cursorTicks.
        // blinkMask stays 0 while a new slot blinks and the cursor is on it.
        if (activationDelay > 0) {
            blinkMask = (activationDelay & 1) == 0 ? 1 : 0;
        } else if (unlockSeen || index != lastUnlockedLevel) {
            blinkMask = (cursorTicks >> 3 & 1) == 0 ? 1 : 0;
        }

        drawSlot(index, 0);
        if (activationDelay <= 0 || blinkMask != 0) {
            // The cursor sits on anchor point 35 + index of the map sprite.
            int x = 88 + sprite[63].getPointX(35 + index);
            int y = 110 + sprite[63].getPointY(35 + index);

            int slot = 0;
            if (blinkMask != 0) {
                slot = 1;
            }
            sprite[64].drawFrame(slot, x, y, 0);

            // arrows toward reachable neighbour slots
            if (findSlotFor(3) != -1) {
                sprite[64].drawAnimFrame(0, levelCursor.frame, x, y, 0);
            }
            if (findSlotFor(4) != -1) {
                sprite[64].drawAnimFrame(1, levelCursor.frame, x, y, 0);
            }
            if (findSlotFor(1) != -1) {
                sprite[64].drawAnimFrame(2, levelCursor.frame, x, y, 0);
            }
            if (findSlotFor(2) != -1) {
                sprite[64].drawAnimFrame(3, levelCursor.frame, x, y, 0);
            }
        }
        sprite[63].setPaletteIndex(0);
        drawSlotTitle(index);
    }

    /**
     * Every unit type gets the frame count of animation 3 of sprite 61 plus one, except types
     * whose state is 2, which get 0.
     */
    private static void buildSlotCosts() {
        typeAnimations = new int[23];
        int value = sprite[61].getFrameCount(3) + 1;

        for (int i = 0; i < 23; i++) {
            if (newTypeStates[i] != 2) {
                typeAnimations[i] = value;
            } else {
                typeAnimations[i] = 0;
            }
        }
    }

    private static void clearSlotCosts() {
        typeAnimations = null;
    }

    private static void refreshSlots() {
        recomputeSlotFlags();
    }

    /**
     * Key 51 makes the player's unit take the highlighted type and returns to the previous screen;
     * it needs at least one unit.
     */
    private static boolean handleSelectKey(int key) {
        if (key == 51 && selectableEntries > 0) {
            listedActor(Sprite2.selectedIndex).chooseType(menuSlot - 1);
            commitSelection();
            popState();
            dirtyFlags = -1;
            backgroundFlags = -1;
            return true;
        }
        return false;
    }

    /**
     * Entries 1 to length-3 of layout 11 stand for unit types 0 onward. The top five bits are
     * rebuilt, and the first matching check wins: 0x6000 for unusable, 0x1000 for unmet
     * requirements, 0x800 for unaffordable.
     */
    private static void recomputeSlotFlags() {
        short[] ss = menuLayouts[11];
        for (int i = 1; i <= ss.length - 3; i++) {
            ss[i] &= ~0xf800;
            int type;
            if (Sprite2.isLocked(type = i - 1)) {
                ss[i] |= 0x6000;
            } else if (currentLevel + 1 == Sprite2.unitTypes[type][7] && newTypeStates[type] != 1) {
                ss[i] |= 0x6000;
            } else if (!listedActor(Sprite2.selectedIndex).canBuild(type)) {
                ss[i] |= 0x6000;
            } else if (Sprite2.isMaxed(type)) {
                ss[i] |= 0x6000;
            } else if (!Sprite2.isAvailable(type)) {
                ss[i] |= 0x1000;
            } else if (!canAfford(type)) {
                ss[i] |= 0x800;
            }
        }
        // The cursor returns to the type recorded in the player's stats[18].
        menuSlot = listedActor(Sprite2.selectedIndex).params[18] + 1;
    }

    /**
     * The text part repaints only when bits 0x18 are dirty, while the cost row and option list
     * repaint every call. Without units a message is shown; a type flagged 0x1000 shows its
     * requirements; any other type shows its name, text and picture.
     */
    private static void drawPlacementPanel() {
        int index = menuSlot - 1;
        int half = measureLines(4, 25) - 2;
        if ((dirtyFlags & 0x18) != 0) {
            paintFrame(0, 0, 176, 207);
            paintIndicator(103, 16);

            if (selectableEntries == 0) {
                setFontLuminance(4, 0);
                drawBufferClipped(4, getText(161), 103, 126, 3, 131, -1);
            } else if ((menuEntries[menuSlot] & 0x1000) == 0) {
                int p = getLineHeight(4);
                setFontLuminance(4, 1);
                drawBuffer(4, getText(93 + index), 103, 32 + p, 3);
                setFontLuminance(4, 0);
                drawBufferClipped(4, getText(116 + index), 103, 169, 3, 131, -1);
                drawUnitAt(index, 103, 110);
                setFontLuminance(4, 0);
                drawBuffer(4, getText(159), 103, 59 - (half >> 1), 17);
            } else {
                startWriting(null);
                writeBytes(getText(160));
                // Marks are cleared so appendRequirements starts from a clean set.
                for (int i = 0; i < 23; i++) {
                    Sprite2.marks[i] = 0;
                }
                int i = index;
                Sprite2.appendRequirements(index);
                setFontLuminance(4, 0);
                drawBufferClipped(4, textBuffer, 103, 126, 3, 131, -1);
                setFontLuminance(4, 0);
                drawBufferClipped(4, getText(93 + index), 103, 39, 3, 131, -1);
            }
        }

        if ((menuEntries[menuSlot] & 0x1000) == 0 && selectableEntries > 0) {
            drawCostRow(103, 59 + (half >> 1) - 12, Sprite2.unitTypes[index], 2, 3, null, Sprite2.unitTypes[index], 1, index);
        }
        drawOptionList(7, 10, 29, 187, 5, 0, typeAnimations);
        // The confirm softkey 51 appears only when none of bits 0x8000, 0x1000 and 0x800 are set
        // and units exist; otherwise softkey 1 is shown.
        menuEntries[menuEntries.length - 1] = (menuEntries[menuSlot] & 0x9800) == 0 && selectableEntries > 0 ? (short) 51 : (short) 1;
    }

    private static void drawUnitAt(int unit, int x, int y) {
        // Column 10 of a unit type holds its sprite index, and column 21 holds its frame.
        short spriteIndex = Sprite2.unitTypes[unit][10];
        short frame = Sprite2.unitTypes[unit][21];
        sprite[spriteIndex].drawFrame(frame, x, y, 0);
    }

    /**
     * The first pass counts positive costs so the row can be centred; the second pass draws them.
     * Costs come from Sprite2.getCost when recipeIndex is not -1, otherwise from amounts starting
     * at start.
     */
    private static void drawCostRow(int x, int y, short[] amounts, int count, int start, Sprite2 sprite, short[] resources, int arrIndex, int recipeIndex) {
        int useTable = recipeIndex != -1 ? 1 : 0;
        int shown = 0;

        for (int i = 0; i < count; i++) {
            int amount;
            if ((amount = useTable != 0 ? Sprite2.getCost(recipeIndex, i) : (int) amounts[start + i]) > 0) {
                shown++;
            }
        }
        // icons are 25 wide with a gap of 6, row centred on x
        int cx = x - (shown * 25 + (shown - 1) * 6 >> 1) + 12;
        for (int i = 0; i < count; i++) {
            int amount;
            if ((amount = useTable != 0 ? Sprite2.getCost(recipeIndex, i) : (int) amounts[start + i]) > 0) {
                short s = resources[arrIndex + i];
                int have = resourceStock[s];
                if (sprite != null) {
                    // Amounts the given unit already holds count toward what is available.
                    have += sprite.params[6 + i];
                }
                boolean low = false;
                if (have < amount) {
                    low = true;
                }
                paintButton(s, cx, y, true, low, true);
                drawAmount(have, amount, cx, y);
                cx += 31;
            }
        }
    }

    /**
     * pushState runs before the switch so that closing the dialog returns to the current screen.
     */
    private static void showDialog(int textId, int param) {
        dialogTextId = textId;
        dialogKind = param;
        pushState();
        setScreenState(6);
        dirtyFlags = -1;
        backgroundFlags = -1;
    }

    private static void handleOptionKeys() {
        // Key 19 takes precedence over key 18 when both are pressed.
        if (BaseCanvas.isKeyPressed(19)) {
            activateItem(45);
            return;
        }
        if (BaseCanvas.isKeyPressed(18)) {
            activateItem(44);
            return;
        }
    }

    private static void drawDialog() {
        if ((dirtyFlags & 8) != 0) {
            layoutBuffer(3, getText(dialogTextId), 3, 139);
            // Text 38 uses the briefing layout. Other texts get a panel 37 taller than the text
            // and centred on 110: text 60 high gives a panel from 62, 97 high.
            if (dialogTextId == 38) {
                drawBriefing();
            } else {
                clearDialogArea();
                int h = getLayoutHeight() + 37;
                paintFrame(0, 110 - (h >> 1), 176, h);
            }
            setFontLuminance(3, 0);
            drawLayout(3, 88, 110);
            drawBorders(45, 44, 217);
            dirtyFlags &= ~0x18;
        }
    }

    private static boolean isInputLocked() {
        return false;
    }

    private static boolean isRedrawLocked() {
        return false;
    }

    /**
     * Does nothing and returns false when canOpenMenu refuses. For key 9, the menu item found by
     * flag 47 gets extra flag bits before the menu refreshes.
     */
    private static boolean handleAction(int key) {
        if (!canOpenMenu()) return false;
        inputLocked = false;
        enterScreen(key);
        if (key == 9) {
            int index;
            if ((index = findNode(menuEntries, 47)) != -1) {
                menuEntries[index] |= 0x1a000;
            }
            refreshMenu();
        }
        return true;
    }


    /**
     * Draws at most two messages, indices tickerNewest and tickerNewest-1, skipping kind 1, in a
     * 16-pixel strip that scrolls upward. tickerScroll is the current scroll offset and tickerScrollTarget is
     * the scroll target. Once the newest entry's tickerShown counter passes 84 frames, the target
     * becomes minus one line height plus 8. With a 12-pixel line, tickerScroll then steps from 0 to
     * -20 over 20 frames before the top message is dropped.
     */
    private static void drawCostList() {
        if (tickerLines == 0) {
            return;
        }

        // Clip to the ticker strip so a scrolling line cannot draw over the rest of the screen;
        // the full 176x220 clip is restored at the end.
        BaseCanvas.graphics.setClip(0, 2, 176, 16);

        setFontLuminance(4, 1);

        int pos = 7 + tickerScroll;
        int entry = tickerLines - 1;
        int lowest = tickerNewest - 1;
        int lineHeight;
        byte[] buf;
        for (int idx = tickerNewest; idx >= lowest; idx--) {
            if (tickerKinds[idx] != 1) {
                // The composed cases leave buf pointing at textBuffer, which is where startWriting
                // and the write calls build the text; only the default case draws a frame
                // directly.
                buf = GameScreen.textBuffer;
                switch (tickerKinds[idx]) {
                    case 2:
                        startWriting(null);
                        writeFieldSplit(getText(149), getText(tickerTexts[idx]), '^');
                        break;
                    case 3:
                        startWriting(getText(tickerTexts[idx]));
                        replaceCharWithInt('^', tickerValues[idx]);
                        break;
                    case 4:
                        startWriting(null);
                        writeFieldSplit(getText(150), getText(tickerTexts[idx]), '#');
                        replaceCharWithInt('^', tickerValues[idx]);
                        break;
                    case 5:
                        startWriting(null);
                        writeFieldSplit(getText(151), getText(tickerTexts[idx]), '#');
                        replaceCharWithInt('^', tickerValues[idx]);
                        break;
                    case 8:
                        startWriting(getText(237));
                        writeChar(' ');
                        writeBytes(getText(tickerTexts[idx]));
                        break;
                    default:
                        buf = getText(tickerTexts[idx]);
                        break;
                }
                layoutBuffer(4, buf, 20, 163 - (176 - tickerEdge));
                lineHeight = getLayoutHeight();
                // A scroll starts only when none is in progress (tickerScroll and tickerScrollTarget both 0),
                // so a long-shown entry cannot reset a scroll that is already running.
                if (tickerShown[entry] > 84 && tickerScroll == 0 && tickerScrollTarget == 0) {
                    tickerScrollTarget = -(lineHeight + 8);
                }
                drawLayout(4, 3, pos);
                pos = pos + lineHeight + 8;
                // tickerShown counts the frames each entry has been shown and is indexed by entry,
                // a separate counter that falls from tickerLines-1, not by idx.
                tickerShown[entry]++;
                if (--entry < 0) {
                    break;
                }
            }
        }
        // Moves one pixel per frame toward the target. When no scroll is pending, both values are
        // 0 and this just keeps tickerScroll at 0.
        if (tickerScroll > tickerScrollTarget) {
            tickerScroll--;
        } else {
            tickerScroll = tickerScrollTarget;
        }

        if (tickerScrollTarget != 0 && tickerScroll == tickerScrollTarget) {
            tickerLines--;
            // Drops the scrolled-away message by first skipping kind-1 entries, which are never
            // drawn, and then stepping past one more.
            while (tickerKinds[tickerNewest] == 1) {
                tickerNewest--;
            }
            tickerNewest--;
            tickerScroll = 0;
            tickerScrollTarget = 0;
        }

        BaseCanvas.graphics.setClip(0, 0, 176, 220);
    }

    /**
     * The node index is taken from findNode before the language check. selectedLanguage is filled from
     * soundFor(difficulty) only when it is still -1, so an earlier choice is kept.
     */
    private static void updateCellFlags() {
        int cellFlagIdx = findNode(menuEntries, 23);

        if (GameScreen.selectedLanguage == -1) {
            GameScreen.selectedLanguage = soundFor(GameScreen.difficulty);
        }
        menuEntries[cellFlagIdx] |= 16384;
    }

    /**
     * Maps a command key to a screen change and returns true when the key was consumed. Keys 44
     * and 45 act only while dialogKind equals 40.
     */
    private static boolean handleGameKey(int key) {
        if (key == 27) {
            enterScreen(2);
            return true;
        }

        if (key == 25) {
            enterScreen(7);
            return true;
        }

        if (key == 20) {
            // Key 20 calls finishLoad before exiting and has no return, so the checks below still
            // run for it.
            finishLoad();
            CMIDlet.instance.exit();
        }

        if (key == 21) {
            // A selectedLanguage of zero or below goes to state 12. Otherwise the current state is
            // pushed and the slots are reset before resetTo(0).
            if (selectedLanguage <= 0) {
                setScreenState(12);
            } else {
                pushState();
                resetSlots();
                resetTo(0);
            }
            return true;
        }

        if (key == 44 && dialogKind == 40) {
            // The order matters: the old state is popped, screen 1 is entered and restartingCampaign is set,
            // and only then is the new state pushed and state 3 selected. sprite[63] is then
            // released.
            resetSlots();
            popState();
            enterScreen(1);
            restartingCampaign = true;
            pushState();
            setScreenState(3);
            GameScreen.sprite[63] = null;
            return true;
        }

        if (key == 45 && dialogKind == 40) {
            handleCommand(2);
            return true;
        }

        if (key == 23) {
            enterScreen(1);
            return true;
        }

        if (key == 29) {
            enterScreen(19);
            return true;
        }

        return false;
    }

    /**
     * Allocates the parallel card arrays at the same capacity of 20 that addCard checks. It also
     * zeroes the count, the head counter and the visible-window bounds, and clears the animation
     * and pending-selection flags.
     */
    private static void initCardArrays() {
        cardTexts = new int[20];
        cardOwners = new int[20];
        cardFlags = new int[20];
        cardCount = 0;
        headCardCount = 0;
        cardWindowTop = 0;
        cardWindowBottom = 0;
        cardWindowHeight = 0;
        cardHeights = new int[20];
        cardGaps = new int[20];
        cardAnimations = new int[20];
        cardsAnimating = false;
        cardsChanged = false;
    }

    /**
     * Setting cardCount to 0 makes the count-guarded card methods return early or show the
     * empty panel instead of reaching the released arrays.
     */
    private static void clearCardArrays() {
        cardTexts = null;
        cardOwners = null;
        cardFlags = null;
        cardCount=0;
        cardHeights = null;
        cardGaps = null;
        cardAnimations = null;
    }

    /**
     * Selects the card that addCard or tryActivateCard just touched, or else the last card, and
     * then locks input until the animations finish. Soft-key codes 1/1 mean "busy"; drawCardPanel
     * swaps them back to 2/3 once no cardAnimations counter is running. An empty list gets 2/3 at
     * once, since nothing animates.
     */
    private static void resetCardSelection() {
        // With no cards, cardCount-1 is -1; moveSelection returns early for an empty list
        // anyway.
        moveSelection(cardsChanged ? changedCard : cardCount - 1);
        cardsChanged = false;
        cardsAnimating = true;
        if (cardCount != 0) {
            inputLocked = true;
        }
        if (cardCount == 0) {
            menuEntries[menuEntries.length - 2] = 2;
            menuEntries[menuEntries.length - 1] = 3;
        } else {
            menuEntries[menuEntries.length - 2] = 1;
            menuEntries[menuEntries.length - 1] = 1;
        }
    }

    private static boolean handleActionKey(int key) {
        if (key == 3) {
            handleCommand(2);

            return true;
        }

        return false;
    }

    /**
     * Card input is ignored while inputLocked is set. Keys 5 and 6 send the command held in the
     * second-to-last menuEntries slot. Key 2 moves to the previous head card and key 1 to the next.
     * Key 1 is checked last, so it wins when both are pressed, and -1 from findNeighbor at either
     * end leaves the selection unchanged.
     */
    private static void pollCardInput() {
        if (inputLocked) {
            return;
        }

        if (BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(6)) {
            handleCommand(menuEntries[menuEntries.length - 2]);
        }

        if (cardCount == 0) {
            return;
        }

        int target = -1;

        if (BaseCanvas.isKeyPressed(2)) {
            target = findNeighbor(selectedCard, -1);
        }

        if (BaseCanvas.isKeyPressed(1)) {
            target = findNeighbor(selectedCard, 1);
        }

        if (target != -1) {
            moveSelection(target);
        }
    }

    /**
     * Adds a card for procIdx, whose text is sprite frame spriteIdx. When procIdx equals ownerIdx,
     * the card is appended as a linked head card. Otherwise, if the owner already has a card, the
     * new card is inserted just before it, which pushes the owner's card to idx+1. If the owner
     * has no card, the new card is appended with no flags and no gap changes. Silently ignored
     * once 20 cards exist.
     */
    private static void addCard(int procIdx, int spriteIdx, int ownerIdx) {
        if (cardCount == 20) {
            return;
        }

        int insertAt = cardCount;
        int idx = findCardIndex(Sprite2.indexOf(ownerIdx));

        if (procIdx != ownerIdx) {
            // Insert the card right before the owner's card
            if (idx != -1) {
                shiftCards(idx);
                insertAt = idx;
                idx++;
            }
        } else {
            idx = insertAt;
        }

        // Store card data
        cardOwners[insertAt] = Sprite2.indexOf(procIdx);
        cardTexts[insertAt] = spriteIdx;
        cardFlags[insertAt] = 0;
        cardGaps[insertAt] = 0;

        if (idx == insertAt) {
            // Get card height
            layoutBuffer(3, getLevelText(spriteIdx), 6, 130);
            cardHeights[insertAt] = getLayoutHeight() > 20 ? getLayoutHeight() : 20;
        } else {
            // Get card height
            layoutBuffer(4, getLevelText(spriteIdx), 6, 130);
            cardHeights[insertAt] = getLayoutHeight() > sprite[61].frameHeight(42) ? getLayoutHeight() : sprite[61].frameHeight(42);
        }

        // Starts the 5-frame entry animation that drawCardPanel counts down.
        cardAnimations[insertAt] = 5;

        if (idx != -1) {
            if (procIdx == ownerIdx) {
                // Mark as linked card
                cardFlags[insertAt] |= 2;

                headCardCount++;

                cardGaps[idx] = 6;

                // A new head's gap is 6 plus each earlier card's height plus 6, going back until
                // the previous head is reached. Two earlier cards of heights 20 and 24 give a gap
                // of 6+26+30 = 62, so the head's row reserves room for its group.
                for (int prev = idx - 1; prev >= 0; prev--) {
                    if (isCardLinked(prev)) {
                        break;
                    }

                    cardGaps[idx] += cardHeights[prev] + 6;
                }
            } else {
                // A card inserted before its owner adds its height plus 6 to the owner's gap.
                cardGaps[idx] += cardHeights[insertAt] + 6;
            }
        }

        // Select added card
        changedCard = insertAt;
        cardsChanged = true;

        cardCount++;
    }

    /**
     * Marks the owner's card as paid (bit 1) and starts its activation animation. The counter is
     * set to the full length of animation 2 for head cards or animation 7 for others. Returns
     * false when the list is empty, no card has this owner, or the card is already paid, so each
     * card is activated at most once.
     */
    static boolean tryActivateCard(int ownerIdx) {
        if (cardCount == 0) {
            return false;
        }

        int idx;
        if ((idx = findCardIndex(Sprite2.indexOf(ownerIdx))) == -1) {
            return false;
        }

        if ((cardFlags[idx] & 1) != 0) {
            return false;
        }

        cardFlags[idx] |= 1;

        if (isCardLinked(idx)) {
            cardAnimations[idx] = sprite[61].getFrameCount(2);
        } else {
            cardAnimations[idx] = sprite[61].getFrameCount(7);
        }

        cardsChanged = true;
        changedCard = idx;

        return true;
    }

    /**
     * Copies every entry from index from up to count-1 one slot higher, working from the top down
     * so nothing is overwritten. The count is not changed and the caller must have room for one
     * more entry.
     */
    private static void shiftCards(int from) {
        if (cardCount == 0) {
            return;
        }

        for (int slot = cardCount; slot > from; slot--) {
            cardOwners[slot] = cardOwners[slot - 1];
            cardTexts[slot] = cardTexts[slot - 1];
            cardFlags[slot] = cardFlags[slot - 1];
            cardHeights[slot] = cardHeights[slot - 1];
            cardGaps[slot] = cardGaps[slot - 1];
            cardAnimations[slot] = cardAnimations[slot - 1];
        }
    }

    /**
     * Linear search of cardOwners for the first matching owner index; returns -1 when there is none.
     */
    private static int findCardIndex(int ownerIdx) {
        for (int idx = 0; idx < cardCount; idx++) {
            if (cardOwners[idx] == ownerIdx) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Makes the head of idx's group the selection and then rebuilds the visible window
     * cardWindowTop..populationLimit around it. Heads are added one at a time on each side while their
     * height plus gap plus 6 keeps the total within 155.
     */
    private static void moveSelection(int idx) {
        if (cardCount == 0) {
            return;
        }

        if (idx < 0) {
            idx = 0;
        }

        selectedCard = findNeighbor(idx, 0);

        boolean goRight = true;
        boolean goLeft = true;

        // If the new selection is the head just past the old top or bottom of the window, the
        // window grows only away from that edge, so the selection sits at the edge it moved
        // across.
        if (selectedCard == findNeighbor(cardWindowTop, 1)) {
            goRight = false;
        } else if (selectedCard == findNeighbor(cardWindowBottom, -1)) {
            goLeft = false;
        }

        cardWindowHeight = cardHeights[selectedCard] + cardGaps[selectedCard];

        cardWindowTop = selectedCard;
        cardWindowBottom = selectedCard;

        // Widen the visible range around the selection while it fits
        while (cardWindowHeight <= 155) {
            boolean good = true;

            int right;
            if (goRight && (right = findNeighbor(cardWindowTop, 1)) != -1 &&
                    cardHeights[right] + cardGaps[right] + 6 + cardWindowHeight <= 155) {
                cardWindowTop = right;
                cardWindowHeight += (cardHeights[cardWindowTop] + cardGaps[right]);
                good = false;
            }

            int left;
            if (goLeft && (left = findNeighbor(cardWindowBottom, -1)) != -1 &&
                    cardHeights[left] + cardGaps[left] + 6 + cardWindowHeight <= 155) {
                cardWindowBottom = left;
                cardWindowHeight += (cardHeights[cardWindowBottom] + cardGaps[cardWindowBottom]);
                good = false;
            }

            if (good) {
                return;
            }
        }

    }

    /**
     * First walks forward from idx to the first linked head card at or after it, so a head must
     * exist there. With dir 0, that head is returned. Otherwise it steps one card at a time in
     * dir's direction and counts heads until |dir| are passed, returning -1 when it leaves
     * 0..count-1. With heads at 1, 4 and 6, idx 2 and dir -1 snap to 4 and then return 1.
     */
    private static int findNeighbor(int idx, int dir) {
        while (true) {
            if (isCardLinked(idx)) {
                break;
            }

            idx++;
        }

        if (dir == 0) {
            return idx;
        }

        int increment = dir < 0 ? -1 : 1;

        while (dir != 0) {
            idx += increment;

            if (idx < 0 || idx > cardCount - 1) {
                return -1;
            }

            if (isCardLinked(idx)) {
                dir -= increment;
            }
        }

        return idx;
    }

    /**
     * Bit 1 of cardFlags is set only by tryActivateCard.
     */
    private static boolean isCardPaid(int idx) {
        if ((cardFlags[idx] & 1) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Bit 2 of cardFlags is set only by addCard, on cards whose procIdx equals ownerIdx.
     */
    private static boolean isCardLinked(int idx) {
        if ((cardFlags[idx] & 2) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Fills a right-hand column at x 159, 40 pixels per row from y 52. The first rows show unpaid
     * cards whose object has type 9 and whose params[5] is at least the resourceStock entry, as
     * "have/need" text such as 3/5. The next rows show every active type-26 object's value minus
     * Sprite2.baseValue.
     */
    private static void drawCardTotals() {
        Sprite2 card;
        int y = 52;
        int gap;
        for (int i = 0; i < cardCount; i++) {
            // cardOwners holds Sprite2.indexOf results, which are used here as indices into
            // effects.
            if (!isCardPaid(i) && (card = effects[cardOwners[i]]).type == 9) {
                gap = card.params[5] - resourceStock[card.params[4]];

                if (gap >= 0) {
                    paintButtonSimple(card.params[4], 159, y, true);

                    startWriting(null);
                    writeInt(resourceStock[card.params[4]]);
                    writeChar('/');
                    writeInt(card.params[5]);

                    setFontLuminance(4, 1);
                    drawBuffer(4, GameScreen.textBuffer, 159, 12 + y + 2, 33);

                    y += 40;
                }
            }
        }

        for (int idx = 0; idx < effectCount; idx++) {
            if ((card = effects[idx]).isActive()) {
                if (card.type == 26) {
                    sprite[61].drawFrame(37, 159, y, 0);
                    sprite[66].drawFrame(46, 159, y, 0);

                    sprite[61].drawFrame(36, 159, y, 0);

                    startWriting(null);
                    writeInt(card.getValue() - Sprite2.baseValue);

                    setFontLuminance(4, 1);
                    drawBuffer(4, GameScreen.textBuffer, 159, 12 + y + 2, 33);

                    y += 40;
                }
            }
        }
    }

    /**
     * Adds up getValue for every type-26 object, whether active or not, unlike the isActive filter
     * in drawCardTotals.
     */
    private static int sumCityValues() {
        int sum = 0;
        Sprite2 card;
        for (int idx = 0; idx < effectCount; idx++) {
            if ((card = effects[idx]).type == 26) {
                sum += card.getValue();
            }
        }

        return sum;
    }

    /**
     * Paints the card list from cardWindowTop down toward index 0, so higher indices appear higher on
     * screen. Rows start at y 39 and stop before passing 194, the bottom of the clip. Each frame
     * it also counts down every visible cardAnimations counter and records in cardsAnimating whether any
     * animation is still running.
     */
    private static void drawCardPanel() {
        GameScreen.paintFrame(0, 0, 176, 207);

        cardsAnimating = false;

        if (cardCount <= 0) {
            paintIndicator(87, 12);

            setFontLuminance(4, 0);
            drawBufferClipped(4, getText(157), 87, 116, 3, 130, -1);
        } else {
            paintIndicator(87, 12);

            BaseCanvas.graphics.setClip(7, 12, 161, 183);

            int y = 39;
            int cardHeight;

            for (int slot = cardWindowTop; slot >= 0; slot--) {
                if (y + cardHeights[slot] + 6 + cardGaps[slot] > 194) {
                    break;
                }

                cardHeight = cardHeights[slot];

                int spriteIdx, barLength = 0, iconId = -1;

                int midY = y + (cardHeight >> 1);

                // While a counter runs, a paid card plays its activation animation forward, at
                // frame length minus remaining. An unpaid card slides its text in by barLength =
                // 130*l*l/25, which gives 130, 83, 46, 20 and 5 pixels for l = 5 down to 1.
                if (isCardLinked(slot)) {
                    if (cardAnimations[slot] > 0) {
                        if (isCardPaid(slot)) {
                            spriteIdx = sprite[61].getFrameCount(2);
                            sprite[61].drawAnimFrame(2, spriteIdx - cardAnimations[slot], 21, midY, 0);
                        } else {
                            barLength = 130 * cardAnimations[slot] * cardAnimations[slot] / 25;
                            iconId = 22;
                        }

                        cardsAnimating = true;
                    } else {
                        if (isCardPaid(slot)) {
                            iconId = 23;
                        } else {
                            iconId = 22;
                        }
                    }
                } else {
                    if (cardAnimations[slot] > 0) {
                        spriteIdx = sprite[61].getFrameCount(7);

                        if (isCardPaid(slot)) {
                            sprite[61].drawAnimFrame(7, spriteIdx - cardAnimations[slot], 21, midY, 0);
                        } else {
                            barLength = 130 * cardAnimations[slot] * cardAnimations[slot] / 25;
                            iconId = 56;
                        }

                        cardsAnimating = true;
                    } else {
                        if (isCardPaid(slot)) {
                            iconId = 42;
                        } else {
                            iconId = 56;
                        }
                    }
                }

                if (cardAnimations[slot] > 0) {
                    cardAnimations[slot]--;
                }

                if (iconId != -1) {
                    sprite[61].drawFrame(iconId, 21, midY, 0);
                }

                setFontLuminance(isCardLinked(slot) ? 3 : 4, 0);
                drawBufferClipped(isCardLinked(slot) ? 3 : 4, GameScreen.getLevelText(cardTexts[slot]), barLength + 38, midY,
                        6, 130, -1);

                y += cardHeight + 6;

                // The cursor frame is drawn over the selected head after its row, so it stays on
                // top.
                if (slot == selectedCard) {
                    sprite[61].drawFrame(29, 21, midY, 0);
                }
            }

            BaseCanvas.graphics.setClip(0, 0, 176, 220);

            int arrowHeight = sprite[61].frameHeight(sprite[61].frameIndex(0, 0));

            // An upper arrow appears when a head exists above the selection and a lower arrow when
            // one exists below. Bit 2 of menuTicks picks the frame, so both arrows blink.
            if ((cardHeight = findNeighbor(selectedCard, 1)) != -1) {
                paintLabel(0, (menuTicks >> 2) & 1, 21, 12 + arrowHeight, 0, true);
            }

            if ((cardHeight = findNeighbor(selectedCard, -1)) != -1) {
                paintLabel(1, (menuTicks >> 2) & 1, 21, 195 - arrowHeight, 2, true);
            }

            BaseCanvas.graphics.setClip(0, 0, 176, 220);
        }

        // Ends the busy state that resetCardSelection set once no row is animating. Soft keys go
        // back to 2/3, input is unlocked and dirtyFlags -1 forces a full redraw.
        if (!cardsAnimating && menuEntries[menuEntries.length - 2] == 1) {
            menuEntries[menuEntries.length - 2] = 2;
            menuEntries[menuEntries.length - 1] = 3;
            inputLocked = false;
            dirtyFlags = -1;
        }
    }

    /**
     * Node 24 keeps bit 16384 only while dirtyFlags is 9 (-16385 is its complement). Because
     * menuEntries is short[], the compound |= narrows its result, so only the low 16 bits of 106496
     * (0xA000) reach nodes 36 and 24.
     */
    private static void updateCardFlags() {
        int flagNode;

        if ((flagNode = findNode(menuEntries, 24)) != -1) {
            if (BaseCanvas.currentScreen == 9) {
                menuEntries[flagNode] |= 16384;
            } else {
                menuEntries[flagNode] &= -16385;
            }
        }

        if ((flagNode = findNode(menuEntries, 36)) != -1) {
            menuEntries[flagNode] |= 106496;
        }

        if ((flagNode = findNode(menuEntries, 24)) != -1) {
            menuEntries[flagNode] |= 106496;
        }
    }

    private static boolean handleMenuKey(int key) {
        if (key == 24) {
            enterScreen(4);
            return true;
        }

        return false;
    }

    /**
     * Builds one entry per unit type out of 23. An entry is 2 (pending) only when stat 7 equals
     * level+1 exactly and the type is not maxed (stats 5 and 6 both 100), not free and not
     * completed; every other type gets -1. At level 12, a type whose stat 7 is 13 can be
     * pending, while 14 or 10 gives -1.
     */
    private static void initNewTypes() {
        newTypeStates = new int[23];
        boolean allMaxed;
        for (int i = 0; i < 23; i++) {
            allMaxed = true;
            for (int i2 = 0; i2 < 2; i2++) {
                if (Sprite2.unitTypes[i][5 + i2] != 100) {
                    allMaxed = false;
                    break;
                }
            }
            short limit = Sprite2.unitTypes[i][7];
            if (allMaxed || currentLevel + 1 < limit || isTileFree(i)) {
                newTypeStates[i] = -1;
            } else if (Sprite2.isMaxed(i) || currentLevel + 1 != limit) {
                newTypeStates[i] = -1;
            } else {
                newTypeStates[i] = 2;
            }
        }
        newTypesReady = false;
    }

    /**
     * Points shownNewType at the first type marked 0, meaning ready to show, and relies on
     * refreshNewTypes having produced at least one such entry.
     */
    private static void showFirstNewType() {
        GameScreen.newTypesReady = false;

        shownNewType = 0;

        while (newTypeStates[shownNewType] != 0) {
            shownNewType++;
        }

        GameScreen.delayActivation = false;
    }

    /**
     * Key 4 marks the type being shown as seen (1) and advances to the next entry that is still
     * 0. Past the last of the 23 types it sends command 2 instead. Dirty bit 8 makes
     * drawNewTypeText repaint.
     */
    private static boolean handleNewTypeKey(int key) {
        if (key == 4) {
            do {
                if (newTypeStates[shownNewType] == 0) {
                    newTypeStates[shownNewType] = 1;
                }

                shownNewType++;

                if (shownNewType >= 23) {
                    handleCommand(2);

                    break;
                }
            } while (newTypeStates[shownNewType] != 0);

            GameScreen.dirtyFlags |= 8;

            return true;
        }

        return false;
    }

    /**
     * Turns pending entries (2) into ready ones (0) once the type is available and not maxed, or
     * has a positive Sprite2.typeCounts entry. It returns newTypesReady, which stays true after any promotion
     * until initNewTypes or showFirstNewType clears it.
     */
    static boolean refreshNewTypes() {
        boolean allMaxed;
        for (int i = 0; i < 23; i++) {
            allMaxed = true;
            for (int i2 = 0; i2 < 2; i2++) {
                if (Sprite2.unitTypes[i][5 + i2] != 100) {
                    allMaxed = false;
                    break;
                }
            }

            if (newTypeStates[i] == 2 && ((Sprite2.isAvailable(i) && !allMaxed) || Sprite2.typeCounts[i] > 0)) {
                newTypeStates[i] = 0;
                newTypesReady = true;
            }
        }

        return newTypesReady;
    }

    /**
     * Repaints only when dirty bit 8 or 16 is set. It shows frame 189, two blank lines and the
     * type's name (frame 93+shownNewType) between '~' marks, then its description (frame
     * 116+shownNewType) at y 170 and its unit at y 118, all centred on x 88.
     */
    private static void drawNewTypeText() {
        int centerX;
        if ((GameScreen.dirtyFlags & 24) != 0) {
            GameScreen.paintFrame(6, 8, 164, 196);

            centerX = 88;

            startWriting(getText(189));
            writeChar('\n');
            writeChar('\n');
            writeChar('~');
            writeBytes(getText(93 + shownNewType));
            writeChar('~');

            setFontLuminance(4, 0);
            drawBufferClipped(4, GameScreen.textBuffer, centerX, 45, 3, 148, -1);

            setFontLuminance(4, 0);
            drawBufferClipped(4, getText(116 + shownNewType), centerX, 165 - 20 + 25, 3, 148, -1);

            drawUnitAt(shownNewType, centerX, 98 + 20);
        }
    }

    /**
     * Key 4 forces a redraw and, unless hintBit is -1, records hintBit in seenHints before
     * sending command 2.
     */
    private static boolean handleCancelKey(int key) {
        if (key == 4) {
            dirtyFlags |= 8;
            if (hintBit != -1) {
                setBitFlag(hintBit);
            }
            handleCommand(2);
            return true;
        }

        return false;
    }

    /**
     * Java masks an int shift count to 5 bits, so bits above 31 wrap around.
     */
    private static void setBitFlag(int bit) {
        seenHints |= 1 << bit;
    }

    /**
     * Draws frames hintFirstText through hintLastText inclusive in two passes: the first adds up their
     * heights and the second paints them. The panel is centred on y 98 with 12 pixels of margin,
     * so a total of 60 gives a panel from 68 to 152 with text starting at 80.
     */
    private static void drawOptionList() {
        if ((dirtyFlags & 8) != 0) {
            int totalH = 0;
            for (int idx = hintFirstText; idx <= hintLastText; idx++) {
                layoutBuffer(4, getText(idx), 17, 140);
                totalH += getLayoutHeight() + getLayerHeight(4);
            }

            GameScreen.paintFrame(8, 98 - (totalH >> 1), 160, 24 + totalH);

            int y = 110 - (totalH >> 1);
            for (int idx = hintFirstText; idx <= hintLastText; idx++) {
                setFontLuminance(4, 0);
                drawBufferClipped(4, getText(idx), 88, y, 17, 140, -1);
                y = y + getLayoutHeight() + getLayerHeight(4);
            }
        }
    }

    /**
     * Any key other than none (-1) or key 0 activates item 8.
     */
    private static void pollInput() {
        if (BaseCanvas.getKeyCode() == -1 || BaseCanvas.isKeyPressed(0)) {
            return;
        }

        activateItem(8);
    }

    /**
     * backgroundFlags = -1 is nonzero, which makes the next drawBlinkingPrompt or drawStatPanel do a full
     * repaint.
     */
    private static boolean handleSoftKey(int key) {
        if (key == 8) {
            loadScreen(0, 1);
            backgroundFlags = -1;

            return true;
        }

        return false;
    }

    /**
     * Toggles the prompt every 700 ms and sets dirtyFlags -1 on each toggle. The panel is redrawn
     * only when something is dirty, and frame 8 is drawn only in the "on" phase, while frame 12 is
     * always drawn at the bottom.
     */
    private static void drawBlinkingPrompt(int y) {
        if (backgroundFlags != 0) {
            repaintFrame(true);
        }

        if (BaseCanvas.currentTime() - promptBlinkTime > 700) {
            promptVisible = !promptVisible;
            promptBlinkTime = BaseCanvas.currentTime();
            dirtyFlags = -1;
        }

        if (dirtyFlags != 0) {
            GameScreen.blitBuffer(0, 0);

            if (promptVisible) {
                setFontLuminance(3, 0);
                drawBuffer(3, getText(8), 88, y, 3);
            }

            setFontLuminance(3, 0);
            drawBuffer(3, getLevelText(12), 88, 219, 33);
        }
    }

    /**
     * The 39-entry array holds the stat values read by drawStatPanel.
     */
    private static void initBuildingTypes() {
        levelStats = new int[39];
    }

    private static boolean handleBackKeyStat(int key) {
        if (key == 4) {
            setScreenState(12);

            return true;
        }

        return false;
    }

    private static void clearBuildings() {
        for (int idx = 0; idx < 39; idx++) {
            levelStats[idx] = 0;
        }
    }

    /**
     * Rebuilds the whole stat page only when backgroundFlags is nonzero; otherwise it just redraws the
     * panel while flags are dirty. Each drawLabeledValue call composes text that the following
     * drawStatLine renders at the given y with an icon at x 168. The rank icon is placed just
     * after the text width, and the last row's label and icon are centred as one block on x 88.
     */
    private static void drawStatPanel() {
        int[] iArr;
        if (backgroundFlags != 0) {
            flushText();

            paintFrame(0, 0, 176, 220);
            setFontLuminance(3, 0);
            drawBuffer(3, getText(68), 88, 26, 3);
            setFontLuminance(4, 1);
            startWriting(getText(69));
            writeChar(' ');
            writeTime(levelStats[0], false);
            drawBuffer(4, GameScreen.textBuffer, 8, 50, 6);
            setFontLuminance(4, 0);
            drawLabeledValue(70, levelStats[10], levelStats[11], '/');
            drawStatLine(69, levelStats[12]);
            drawLabeledValue(72, levelStats[5], levelStats[6], '/');
            drawStatLine(88, levelStats[7]);
            startWriting(getText(73));
            writeChar(' ');
            drawStatLine(107, levelStats[9]);
            sprite[34].drawFrame(3 + Sprite2.rankIndex(levelStats[8]), 8 + getLayoutWidth(), 107, 0);
            drawLabeledValue(74, levelStats[13], levelStats[14], '/');
            drawStatLine(126, levelStats[15]);
            startWriting(getText(75));
            writeChar(' ');
            writeInt(levelStats[16]);
            drawBuffer(4, GameScreen.textBuffer, 8, 145, 6);
            startWriting(getText(76));
            writeChar(' ');
            writeInt(levelStats[18]);
            drawBuffer(4, GameScreen.textBuffer, 8, 164, 6);
            sprite[61].drawFrame(18, 88, 178, 0);
            setFontLuminance(4, 0);
            iArr = levelStats;
            int rating = iArr[1];
            layoutBuffer(4, getText(77), 6, -1);
            int rowY = 8 + 11 + getLayoutWidth() + 0;
            layoutBuffer(4, getText(78 + rating), 10, -1);
            int rowEnd = rowY + getLayoutWidth();
            int spriteIdx = 88 + (rowEnd >> 1);
            drawLayout(4, spriteIdx, 196);
            drawIcon(rating, spriteIdx - (getLayoutWidth() + 3), 196);
            drawBuffer(4, getText(77), 88 - (rowEnd >> 1), 196, 6);
            drawBorders(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 217);
            drawFooter();
        }

        if (dirtyFlags != 0) {
            GameScreen.blitBuffer(0, 0);
        }
    }

    private static void drawIcon(int icoId, int x, int y) {
        sprite[62].drawFrame(slotIconIndex(icoId), x, y, 0);
    }

    private static void drawStatLine(int y, int value) {
        drawBuffer(4, GameScreen.textBuffer, 8, y, 6);
        drawIcon(value, 168, y);
    }

    /**
     * Builds "label a/b" in the write buffer, where title is the separator character; b is left
     * out when it is -1. For example, (70, 3, 5, '/') gives frame 70's text followed by " 3/5".
     */
    private static void drawLabeledValue(int titleIconIdx, int valueIdx, int value, char title) {
        startWriting(getText(titleIconIdx));
        writeChar(' ');
        writeInt(valueIdx);
        writeChar(title);
        if (value != -1) {
            writeInt(value);
        }
    }

    /**
     * Recomputes the status bits of every 6-int record in typeTree, field 0 being a cell and
     * field 1 its flags, relative to the selected unit's params[1]. Each pass first clears the
     * mask -63501 (0xF80C), which covers every bit set below. Then exactly one case applies:
     * 0xE000 for completed or pending cells, then 0x2004, 0x2008, 0x3000 and 0x2800 in order of
     * the connection, availability and cost checks.
     */
    private static void refreshBuildingFlags() {
        int i = listedActor(Sprite2.selectedIndex).params[1];
        typeTreeNode = 0;
        for (int entry = 0; entry < typeTree.length; entry += 6) {
            typeTree[entry + 1] &= -63501;
            int cell;
            if (!Sprite2.isMaxed((cell = typeTree[entry])) && newTypeStates[cell] != 2) {
                if (Sprite2.isConnected(cell, i)) {
                    typeTree[entry + 1] |= 8196;
                } else if (!Sprite2.isConnected(i, cell)) {
                    typeTree[entry + 1] |= 8200;
                } else if (!Sprite2.isAvailable(cell) || Sprite2.unitTypes[cell][8] != i) {
                    typeTree[entry + 1] |= 12288;
                } else if (!canAfford(cell)) {
                    typeTree[entry + 1] |= 10240;
                }
            } else {
                typeTree[entry + 1] |= 57344;
            }
            // typeTreeNode becomes the record index (entry/6) of the selected unit's own cell, or
            // stays 0 when no record matches, and updateSideFlags runs for each match.
            if (typeTree[entry] == i) {
                typeTreeNode = entry / 6;
                updateSideFlags();
            }
        }
    }


    // Deducts both cost entries of the given type from the resource stock.
    private static void spendCost(int type) {
        for (int n = 0; n < 2; n++) {
            int resource = Sprite2.costResource(type, n);
            int amount = Sprite2.getCost(type, n);
            resourceStock[resource] -= amount;
        }
    }

    /**
     * For key code 172, switches the selected unit to the type stored in the current tree node. It
     * pays that type's cost, moves one count from the old type in typeCounts to the new type, and
     * calls handleCommand(2) twice to pop two saved states.
     */
    private static boolean handleTrade(int key) {
        if (key == 172) {
            Sprite2 unit = listedActor(Sprite2.selectedIndex);
            int type;
            GameScreen.spendCost(type = typeTree[typeTreeNode * 6]);
            // Must run before the attribute is overwritten, because it decrements the count of the
            // unit's old type.
            Sprite2.typeCounts[unit.params[1]]--;
            unit.params[1] = type;
            unit.refresh(true);
            GameScreen.handleCommand(2);
            GameScreen.handleCommand(2);
            return true;
        }
        return false;
    }

    /**
     * Scans field [0] of every node (stride 6) and skips cells that Sprite2.isLocked reports.
     * Returns the highest levelOf among the rest, or 0 when none is higher.
     */
    private static int maxLevel() {
        int max = 0;
        for (int i = 0; i < typeTree.length; i += 6) {
            int cell;
            if (Sprite2.isLocked(cell = typeTree[i])) continue;
            int level = Sprite2.levelOf(cell);
            if (level <= max) continue;
            max = level;
        }
        return max;
    }

    /**
     * Follows the link stored at index when key kind is pressed. A negative link, or a target
     * whose flags have bit 0x8000, leaves the selection unchanged.
     */
    private static void selectCell(int kind, int index) {
        int cell;
        if (BaseCanvas.isKeyPressed(kind) && (cell = typeTree[index]) >= 0 && (typeTree[cell * 6 + 1] & 0x8000) == 0) {
            typeTreeNode = cell;
            GameScreen.updateSideFlags();
            GameScreen.dirtyFlags |= 0x10;
        }
    }

    private static void selectNeighbors() {
        // index is computed once, so all four lookups read the links of the node that was current
        // at entry. If several keys are pressed in one frame, the last one that succeeds decides.
        int index = typeTreeNode * 6;
        GameScreen.selectCell(1, index + 2);
        GameScreen.selectCell(2, index + 3);
        GameScreen.selectCell(3, index + 4);
        GameScreen.selectCell(4, index + 5);
    }

    /**
     * Mirrors the current node's 0x2000 flag into the menu. When it is set, the last entry becomes
     * 1 and slot 1 gains 0x800, and handleInput refuses to activate either. When it is clear, the
     * last entry takes slot 1's kind bits and slot 1 loses 0x800.
     */
    private static void updateSideFlags() {
        int index = typeTreeNode * 6;
        if ((typeTree[index + 1] & 0x2000) != 0) {
            menuEntries[menuEntries.length - 1] = 1;
            short[] arrs = menuEntries;
            arrs[1] = (short)(arrs[1] | 0x800);
        } else {
            menuEntries[menuEntries.length - 1] = (short)(menuEntries[1] & 0x7ff);
            short[] arrs = menuEntries;
            arrs[1] = (short)(arrs[1] & 0xFFFFF7FF);
        }
        GameScreen.dirtyFlags |= 0x10;
    }

    private static void drawSelected() {
        int cell = typeTree[6 * typeTreeNode];
        // Frame, cost and caption are redrawn only when a full repaint is pending; the tree is
        // redrawn every call, and drawTree limits itself to the selected node in that case.
        if ((dirtyFlags & 0x18) != 0) {
            GameScreen.paintFrame(0, 0, 176, 207);
            GameScreen.paintEntry(10, 88, 65, Sprite2.getCost(cell, 0));
            GameScreen.setFontLuminance(4, 0);
            drawBufferClipped(4, GameScreen.getText(116 + cell), 88, 145, 3, 162, -1);
        }
        GameScreen.drawCurrentCell();
        // The tower entry is added only when flag bits 0x4 and 0x8 are both clear on the selected
        // node.
        if ((typeTree[6 * typeTreeNode + 1] & 0xc) == 0) {
            GameScreen.drawCostRow(88, 183, Sprite2.unitTypes[cell], 2, 3, null, Sprite2.unitTypes[cell], 1, cell);
        }
    }

    private static void drawCurrentCell() {
        GameScreen.drawTree(0, 88, 23, 44, 0, 0);
    }

    // Draws a node and its children recursively; returns the table index after this subtree.
    private static int drawTree(int index, int x, int y, int width, int offX, int offY) {
        int cell = typeTree[index];
        // Children sit 42 pixels lower, and each child's width is half of this node's width but
        // never below 14. For two children with width 44, offset starts at -44 and moves by 88, so
        // the children land at x-44 and x+44 with width 22. A single child keeps offset 0 and sits
        // straight below.
        int count = typeTree[index + 1] & 3;
        int offset = 0;
        if (count >= 2) {
            offset = -(count * width) / 2;
        }
        int next = index + 6;
        for (int c = 0; c < count; ++c) {
            // Passes this node's offset and 42 as offX/offY, so the child draws its connector
            // halfway back: a child at x-44, y+42 draws it at x-22, y+21.
            next = GameScreen.drawTree(next, x + offset, y + 42, width / 2 > 14 ? width / 2 : 14, offset, 42);
            offset += width * 2;
        }
        // Blink rate: while activationDelay is counting down, bit 0 of cursorTicks toggles every frame;
        // otherwise bit 2 toggles every four frames.
        int mode = GameScreen.activationDelay > 0 ? 0 : 2;
        int free = (cursorTicks >> mode & 1) == 0 ? 1 : 0;
        int frame = 25;
        int kind = 1;
        int flags = typeTree[index + 1];
        // && binds tighter than ||. The selected node in the off phase of its blink, or any node
        // with flag 0x4, gets tint 0; flags 0x1000 or 0x8 give tint 2, 0x8000 switches to frame
        // 24, and 0x800 gives tint 3.
        if (index == typeTreeNode * 6 && free == 0 || (flags & 4) != 0) {
            frame = 25;
            kind = 0;
        } else if ((flags & 0x1000) != 0 || (flags & 8) != 0) {
            frame = 25;
            kind = 2;
        } else if ((flags & 0x8000) != 0) {
            frame = 24;
            kind = 0;
        } else if ((flags & 0x800) != 0) {
            frame = 25;
            kind = 3;
        }
        // Without a full repaint only the selected node is redrawn, which keeps its blink and
        // marker up to date cheaply.
        if ((GameScreen.dirtyFlags & 0x18) != 0 || index == typeTreeNode * 6) {
            GameScreen.paintTinted(frame, kind, x, y);
            if (frame != 24) {
                GameScreen.sprite[66].drawFrame(0 + cell, x, y, 0);
            }
            if ((flags & 4) != 0) {
                GameScreen.sprite[61].drawFrame(58, x, y, 0);
            }
            if (index == typeTreeNode * 6) {
                GameScreen.sprite[61].drawFrame(28, x, y, 0);
            }
            // The root is drawn with offsets 0,0 and gets no connector; every child has offY 42
            // and always gets one.
            if (offX != 0 || offY != 0) {
                GameScreen.sprite[61].drawFrame(59, x - offX / 2, y - offY / 2, 0);
            }
        }
        return next;
    }

    /**
     * Must run before drawCells or updateTrade, since both index exchangeStates. Visible slots start
     * at -1 (plain button) and hidden slots at 0.
     */
    private static void initSelection() {
        GameScreen.exchangeStates = new int[10];
        for (int i = 0; i < 10; ++i) {
            if (resourceUnlocked[i] != 0) {
                GameScreen.exchangeStates[i] = -1;
                continue;
            }
            GameScreen.exchangeStates[i] = 0;
        }
        GameScreen.exchangeActive = true;
    }

    private static void clearSelection() {
        GameScreen.exchangeStates = null;
    }

    /**
     * exchangeAmount is left as it is; handleTradeKey sets it to 0 on entering step 2.
     */
    private static void resetTradeState() {
        GameScreen.exchangeStep = 0;
        GameScreen.exchangeTarget = -1;
        GameScreen.exchangeSource = -1;
    }

    private static void initTrade() {
        // A zero step leaves the cursor on slot 0, moving only past hidden slots is not possible
        // here, so slot 0 is the starting cursor.
        GameScreen.exchangeCursor = GameScreen.stepCell(0, 0, 1);
        GameScreen.resetTradeState();
        GameScreen.exchangeSlotCount = GameScreen.countCells();
        GameScreen.exchangeRows = GameScreen.rowOf(exchangeSlotCount);
    }

    /**
     * Handles key code 3 and reports it as consumed. While the exchange is active it advances or
     * commits the current step; otherwise it pops the screen through handleCommand(2).
     */
    private static boolean handleTradeKey(int key) {
        if (key == 3) {
            if (GameScreen.exchangeActive) {
                switch (GameScreen.exchangeStep) {
                    case 0: {
                        GameScreen.exchangeTarget = GameScreen.exchangeCursor;
                        GameScreen.exchangeStep = 1;
                        break;
                    }
                    case 1: {
                        // The source must differ from the target and hold at least one ratio's
                        // worth. This guarantees roundedPrice is at least the ratio, and therefore
                        // nonzero, when drawTradeBar divides by it in step 2.
                        if (GameScreen.exchangeCursor == GameScreen.exchangeTarget || resourceStock[GameScreen.exchangeCursor] < GameScreen.priceRatio(exchangeTarget, exchangeCursor)) break;
                        GameScreen.exchangeSource = GameScreen.exchangeCursor;
                        GameScreen.exchangeStep = 2;
                        GameScreen.exchangeAmount = 0;
                        break;
                    }
                    case 2: {
                        short[] arrs = resourceStock;
                        int n = GameScreen.exchangeTarget;
                        // Commit: the target gains exchangeAmount units and the source pays ratio times
                        // exchangeAmount. With ratio 6 and amount 2, the target gains 2 and the source
                        // loses 12.
                        arrs[n] = (short)(arrs[n] + GameScreen.exchangeAmount);
                        arrs = resourceStock;
                        int n2 = GameScreen.exchangeSource;
                        arrs[n2] = (short)(arrs[n2] - GameScreen.tradeCost(exchangeTarget, exchangeSource, exchangeAmount));
                        GameScreen.resetTradeState();
                    }
                }
                GameScreen.dirtyFlags |= 8;
            } else {
                GameScreen.handleCommand(2);
            }
            return true;
        }
        return false;
    }

    private static void updateTrade() {
        // Input is ignored while the activationDelay countdown runs. The animation check below still runs
        // every frame.
        if (GameScreen.exchangeActive && GameScreen.activationDelay == 0) {
            if (GameScreen.exchangeStep == 2) {
                if (BaseCanvas.isKeyPressed(3)) {
                    --GameScreen.exchangeAmount;
                    if (GameScreen.exchangeAmount < 0) {
                        GameScreen.exchangeAmount = 0;
                    }
                    GameScreen.dirtyFlags |= 8;
                }
                if (BaseCanvas.isKeyPressed(4)) {
                    // The amount rises only if the source can still pay for one more unit. With
                    // stock 17 and ratio 6, amounts 0, 1 and 2 are allowed, since 3 would cost 18.
                    if (GameScreen.tradeCost(GameScreen.exchangeTarget, GameScreen.exchangeSource, GameScreen.exchangeAmount + 1) <= resourceStock[GameScreen.exchangeSource]) {
                        ++GameScreen.exchangeAmount;
                    }
                    GameScreen.dirtyFlags |= 8;
                }
            } else {
                // Cursor moves use the position among visible slots in a five-wide grid. Left
                // needs column > 0, right needs column < 4 and not the last visible slot, down
                // needs a lower row and up a higher one.
                if (BaseCanvas.isKeyPressed(3) && GameScreen.indexOfCell(GameScreen.exchangeCursor) % 5 > 0) {
                    GameScreen.exchangeCursor = GameScreen.stepCell(GameScreen.exchangeCursor, -1, 1);
                    GameScreen.dirtyFlags |= 8;
                }
                int rightIndex;
                if (BaseCanvas.isKeyPressed(4) && (rightIndex = GameScreen.indexOfCell(GameScreen.exchangeCursor)) % 5 < 4 && rightIndex < exchangeSlotCount - 1) {
                    GameScreen.exchangeCursor = GameScreen.stepCell(GameScreen.exchangeCursor, 1, 1);
                    GameScreen.dirtyFlags |= 8;
                }
                int downIndex;
                if (BaseCanvas.isKeyPressed(2) && (downIndex = GameScreen.indexOfCell(GameScreen.exchangeCursor)) / 5 < exchangeRows - 1) {
                    GameScreen.exchangeCursor = GameScreen.stepRow(GameScreen.exchangeCursor, downIndex, 1);
                    GameScreen.dirtyFlags |= 8;
                }
                int upIndex;
                if (BaseCanvas.isKeyPressed(1) && (upIndex = GameScreen.indexOfCell(GameScreen.exchangeCursor)) / 5 > 0) {
                    GameScreen.exchangeCursor = GameScreen.stepRow(GameScreen.exchangeCursor, upIndex, -1);
                    GameScreen.dirtyFlags |= 8;
                }
            }
            // Key 6 drops the chosen target, source and amount and returns to step 0.
            if (BaseCanvas.isKeyPressed(6)) {
                GameScreen.resetTradeState();
                GameScreen.dirtyFlags |= 8;
            }
        }
        // Keeps repainting while any visible slot's counter is still within its frame range.
        // drawCells advances the counters, and once they pass the frame count the repaint stops.
        int frames = GameScreen.sprite[61].getFrameCount(6);
        for (int i = 0; i < 10; ++i) {
            if (resourceUnlocked[i] == 0 || GameScreen.exchangeStates[i] < 0 || GameScreen.exchangeStates[i] > frames) continue;
            GameScreen.dirtyFlags |= 8;
            return;
        }
    }

    /**
     * Steps count visible slots in direction delta, wrapping in 0..9. With visible slots 0, 2 and
     * 5, stepCell(2, 1, 1) passes 3 and 4 and returns 5, and stepCell(0, -1, 1) wraps to 9 and
     * walks down to 5.
     */
    private static int stepCell(int cell, int delta, int count) {
        for (int n = 0; n < count; ++n) {
            do {
                if ((cell += delta) >= 10) {
                    cell -= 10;
                }
                if (cell >= 0) continue;
                cell += 10;
            } while (resourceUnlocked[cell] == 0);
        }
        return cell;
    }

    /**
     * Moving a row normally means stepping five visible slots. extra counts the empty places in
     * the last row: 7 visible slots in 2 rows give extra 3.
     */
    private static int stepRow(int cell, int index, int dir) {
        int row = index / 5;
        int extra = 5 * exchangeRows - exchangeSlotCount;
        int col = index % 5;
        noMove: {
            fullRow: {
                if (dir < 0) {
                    if (row == exchangeRows - 1 && extra != 0) {
                        // Moving up from a partial last row steps 5-extra+1 slots. With 7 slots,
                        // index 5 steps back 3 to index 2.
                        return GameScreen.stepCell(cell, dir, 5 - extra + 1);
                    }
                    break fullRow;
                }
                if (dir > 0) {
                    if (row < exchangeRows - 2 || extra == 0) break fullRow;
                    // Moving down into a partial last row steps fewer than five. With 7 slots and
                    // column 2, n = 2/3 + 1 = 1, so the cursor steps 4, from index 2 to index 6.
                    int n = col / (5 - extra + 1);
                    if (col > 0) {
                        ++n;
                    }
                    return GameScreen.stepCell(cell, dir, 5 - n);
                }
                break noMove;
            }
            return GameScreen.stepCell(cell, dir, 5);
        }
        return cell;
    }

    /**
     * Returns the cell's position among visible slots. A hidden cell never matches, so it yields
     * the total visible count.
     */
    private static int indexOfCell(int cell) {
        int index = 0;
        for (int i = 0; i < 10; ++i) {
            if (resourceUnlocked[i] == 0) continue;
            if (i == cell) {
                return index;
            }
            ++index;
        }
        return index;
    }

    private static int countCells() {
        int count = 0;
        for (int i = 0; i < 10; ++i) {
            if (resourceUnlocked[i] == 0) continue;
            ++count;
        }
        return count;
    }

    /**
     * Number of five-wide rows, rounded up: 0 gives 0, 7 gives 2, 10 gives 2 and 11 gives 3.
     */
    private static int rowOf(int count) {
        int m;
        int rows = 0;
        for (m = count; m > 0; m -= 5) {
            ++rows;
        }
        return rows;
    }

    /**
     * Frame drawn for the confirm control in each exchange step; any other value of exchangeStep falls
     * back to the step-0 frame.
     */
    private static int tradeIcon() {
        switch (exchangeStep) {
            case 0: {
                return 165;
            }
            case 1: {
                return 166;
            }
            case 2: {
                return 164;
            }
        }
        return 165;
    }

    private static int tradeCost(int from, int to, int amount) {
        return GameScreen.priceRatio(from, to) * amount;
    }

    /**
     * Units of to that one unit of from costs: twice from's stat divided by to's stat, using
     * integer division and never below 2. Stats 30 and 10 give 6, while 10 and 30 give 0, which is
     * raised to 2.
     */
    private static int priceRatio(int from, int to) {
        short fromWorth = Sprite2.stockTypes[from][1];
        short toWorth = Sprite2.stockTypes[to][1];
        if (fromWorth * 2 / toWorth > 2) {
            return fromWorth * 2 / toWorth;
        }
        return 2;
    }

    /**
     * Source stock rounded down to a whole number of ratios: stock 17 with ratio 6 gives 12.
     */
    private static int roundedPrice(int from, int to) {
        int ratio = GameScreen.priceRatio(from, to);
        return resourceStock[to] / ratio * ratio;
    }

    private static void drawTradeBar(int x, int y) {
        if (GameScreen.exchangeStep != 2) {
            return;
        }
        // The bar value is 80 times cost over rounded stock. With ratio 6, stock 17 and amount 1
        // this is 80*6/12 = 40.
        Sprite2.fillBar(48, x, 80, y, 0, 0, 0xFFFFFF, 80 * GameScreen.tradeCost(exchangeTarget, exchangeSource, exchangeAmount) / GameScreen.roundedPrice(exchangeTarget, exchangeSource));
        GameScreen.paintLabel(9, GameScreen.getTickCount() >> 2 & 1, 48, x + (y >> 1), 0, false);
        GameScreen.paintLabel(8, GameScreen.getTickCount() >> 2 & 1, 128, x + (y >> 1), 1, false);
    }

    private static void drawTradeScreen() {
        GameScreen.paintFrame(0, 0, 176, 207);
        GameScreen.paintIndicator(88, 17);
        GameScreen.drawCells(2, GameScreen.sprite[3].height + 25 + 2);
        if (GameScreen.exchangeActive) {
            // -1 marks an empty side. The source appears only once it differs from the target, and
            // in step 2 both sides come from the committed choices.
            int from = -1;
            int to = -1;
            switch (GameScreen.exchangeStep) {
                case 0: {
                    to = GameScreen.exchangeCursor;
                    break;
                }
                case 1: {
                    to = GameScreen.exchangeTarget;
                    if (GameScreen.exchangeCursor == to) break;
                    from = GameScreen.exchangeCursor;
                    break;
                }
                case 2: {
                    to = GameScreen.exchangeTarget;
                    from = GameScreen.exchangeSource;
                }
            }
            GameScreen.setFontLuminance(4, 0);
            drawBufferClipped(4, GameScreen.getText(162), 63, 122, 17, -1, -1);
            drawBufferClipped(4, GameScreen.getText(163), 113, 122, 17, -1, -1);
            int rowY = 122 + (GameScreen.getLayoutHeight() + 12 + 2);
            GameScreen.paintButton(from, 63, rowY, true, false, from != -1);
            GameScreen.paintButton(to, 113, rowY, true, false, to != -1);
            GameScreen.sprite[55].drawFrame(0, 88, rowY, 0);
            if ((GameScreen.exchangeStep == 1 || GameScreen.exchangeStep == 2) && from != -1) {
                // Shows the exchange rate: the source side is labelled with its cost per unit and
                // the target side with 1.
                GameScreen.paintTitle(GameScreen.priceRatio(to, from), 63, rowY);
                GameScreen.paintTitle(1, 113, rowY);
            }
            if (GameScreen.exchangeStep == 2) {
                GameScreen.setFontLuminance(3, 0);
                GameScreen.drawNumber(3, GameScreen.tradeCost(exchangeTarget, exchangeSource, exchangeAmount), 49, rowY, 10);
                GameScreen.drawNumber(3, GameScreen.exchangeAmount, 129, rowY, 6);
            }
            int icon = GameScreen.tradeIcon();
            GameScreen.setFontLuminance(4, 0);
            GameScreen.drawBufferClipped(4, GameScreen.getText(icon), 88, 188, 3, 160, -1);
        }
        if (GameScreen.exchangeActive) {
            GameScreen.drawTradeBar(170, 9);
        }
    }

    /**
     * x of the first cell in a row, centered around 88 for fewer than five cells. The shift
     * applies to the whole sum, so 1 cell gives 88, 2 cells give 88-27+12 = 73, and five or more
     * give 28.
     */
    private static int columnX(int count) {
        if (count >= 5) {
            return 28;
        }
        return 88 - (count * 25 + (count - 1) * 5 >> 1) + 12;
    }

    private static void drawCells(int offset, int spacing) {
        int count;
        int rows = GameScreen.rowOf(count = GameScreen.countCells());
        int x = GameScreen.columnX(count);
        // Vertically centers the rows: with two rows and spacing s, the first row starts at 86 -
        // s.
        int y = 74 - (rows * spacing >> 1) + 12;
        int col = 0;
        int frames = GameScreen.sprite[61].getFrameCount(6);
        for (int cell = 0; cell < 10; ++cell) {
            if (resourceUnlocked[cell] == 0) continue;
            // A slot whose counter is still within the frame range plays its animation and
            // advances it by one per draw; all other slots draw a button, highlighted when under
            // the cursor.
            if (GameScreen.exchangeStates[cell] >= 0 && GameScreen.exchangeStates[cell] < frames) {
                GameScreen.sprite[61].drawAnimFrame(6, GameScreen.exchangeStates[cell], x, y, 0);
                int n = cell;
                GameScreen.exchangeStates[n] = GameScreen.exchangeStates[n] + 1;
            } else {
                GameScreen.paintButton(cell, x, y, true, cell == GameScreen.exchangeCursor, true);
            }
            GameScreen.setFontLuminance(3, 0);
            GameScreen.drawNumber(3, resourceStock[cell], x, y + 12 + offset, 17);
            if (cell == GameScreen.exchangeCursor) {
                GameScreen.sprite[61].drawFrame(28, x, y, 0);
            }
            ++col;
            // count tracks the cells not yet drawn, so after each full row columnX centers the
            // remaining cells.
            --count;
            if (col == 5) {
                y += spacing;
                x = GameScreen.columnX(count);
                col = 0;
                continue;
            }
            x += 30;
        }
    }

    /**
     * The state is pushed before loading so that handleCommand(2) can pop back to it. In canvas
     * state 8 the screen state is switched to 9 first, which lets loadScreen run its setup.
     */
    private static void enterScreen(int screen) {
        GameScreen.pushState();
        if (BaseCanvas.currentScreen == 8) {
            GameScreen.setScreenState(9);
        }
        GameScreen.loadScreen(screen, 1);
    }

    private static void loadScreen(int screen, int slot) {
        GameScreen.menuEntries = menuLayouts[screen];
        GameScreen.menuScreen = screen;
        GameScreen.menuSlot = slot;
        // Outside canvas states 5 and 9, only the array, screen id and slot are recorded: no setup
        // runs, nothing is counted and no repaint is requested.
        if (BaseCanvas.currentScreen != 5 && BaseCanvas.currentScreen != 9) {
            return;
        }
        GameScreen.delayActivation = true;
        switch (screen) {
            case 0: {
                GameScreen.updateCellFlags();
                break;
            }
            case 1: {
                GameScreen.initLevelSelect();
                break;
            }
            case 2: {
                GameScreen.resetScroll();
                break;
            }
            case 7: {
                GameScreen.resetCardSelection();
                break;
            }
            case 10: {
                GameScreen.initTrade();
                break;
            }
            case 11: {
                GameScreen.refreshSlots();
                break;
            }
            case 12: {
                GameScreen.refresh();
                break;
            }
            case 13: {
                GameScreen.updateCardFlags();
                break;
            }
            case 14: {
                GameScreen.refreshBuildingFlags();
                break;
            }
            case 15: {
                GameScreen.showFirstNewType();
                break;
            }
            case 18: {
                GameScreen.setTab(helpTab);
            }
        }
        GameScreen.visibleEntries = 0;
        GameScreen.selectableEntries = 0;
        int blocked = 0;
        // Counts slots 1 to length-3. visibleEntries counts those without 0x4000, selectableEntries also
        // excludes 0x2000 and 0x8000, and blocked counts those of them that also lack 0x1000 and
        // 0x800.
        for (int i1 = 1; i1 <= menuEntries.length - 3; ++i1) {
            if ((menuEntries[i1] & 0x4000) != 0) continue;
            ++GameScreen.visibleEntries;
            if ((menuEntries[i1] & 0x2000) != 0 || (menuEntries[i1] & 0x8000) != 0) continue;
            ++GameScreen.selectableEntries;
            if ((menuEntries[i1] & 0x1000) != 0 || (menuEntries[i1] & 0x800) != 0) continue;
            ++blocked;
        }
        if (GameScreen.selectableEntries > 0) {
            // 63488 is 0xF800, so this prefers a slot with none of the bits 0x800 to 0x8000. When
            // no such slot exists, moveSelection wraps back and keeps the current one.
            GameScreen.menuSlot = GameScreen.moveSelection(0, 63488, true);
        }
        // Falls back to the looser mask 57344 (0xE000) when the current slot still has one of
        // those bits.
        if (blocked > 0 || (menuEntries[menuSlot] & 0xE000) != 0) {
            GameScreen.menuSlot = GameScreen.moveSelection(0, 57344, true);
        }
        GameScreen.dirtyFlags |= 8;
        GameScreen.dirtyFlags |= 992;
        GameScreen.backgroundFlags |= 8;
        GameScreen.resetEngine();
        GameScreen.menuTicks = 0;
        GameScreen.cursorTicks = 0;
    }

    /**
     * Default screens call handleInput(15), which enables the move (2), soft-key (1) and confirm
     * (4) groups and wraparound (8).
     */
    private static void updateMenuScreen() {
        switch (GameScreen.menuScreen) {
            case 1: {
                GameScreen.handleInput();
                break;
            }
            case 18: {
                GameScreen.updateScroll();
                break;
            }
            case 2: {
                GameScreen.handleScroll();
                break;
            }
            case 3: {
                GameScreen.pollInput();
                break;
            }
            default: {
                GameScreen.handleInput(15);
            }
        }
    }

    /**
     * keys selects the input groups: 2 moves with keys 1 and 2, 1 activates the last two entries
     * with keys 19 and 18, 4 confirms the current slot with key 5, and 8 lets moves wrap. A move
     * in the same frame keeps the other groups from acting.
     */
    private static void handleInput(int keys) {
        int moved = 0;
        int acted = 0;
        ++GameScreen.menuTicks;
        ++GameScreen.cursorTicks;
        // During the countdown all keys are ignored, and when it reaches 0 the slot that is
        // current at that moment is activated.
        if (GameScreen.activationDelay > 0) {
            --GameScreen.activationDelay;
            if (GameScreen.activationDelay == 0) {
                GameScreen.activateItem(menuEntries[menuSlot]);
            }
            return;
        }
        boolean repeat = (keys & 8) != 0;
        int prev = GameScreen.menuSlot;
        if ((keys & 2) != 0 && GameScreen.selectableEntries > 0) {
            if (BaseCanvas.isKeyPressed(1)) {
                // Mask 24576 (0x6000) skips slots with bit 0x2000 or 0x4000. Slots carrying only
                // 0x800, 0x1000 or 0x8000 can still be selected, though they cannot be activated.
                GameScreen.menuSlot = GameScreen.moveSelection(-1, 24576, repeat);
                if (prev != GameScreen.menuSlot) {
                    GameScreen.dirtyFlags |= 0x10;
                    GameScreen.cursorTicks = 0;
                    moved = 1;
                    acted = 1;
                }
            } else if (BaseCanvas.isKeyPressed(2)) {
                GameScreen.menuSlot = GameScreen.moveSelection(1, 24576, repeat);
                if (prev != GameScreen.menuSlot) {
                    GameScreen.dirtyFlags |= 0x10;
                    GameScreen.cursorTicks = 0;
                    moved = 1;
                    acted = 1;
                }
            }
        }
        if ((keys & 1) != 0 && acted == 0) {
            if (BaseCanvas.isKeyPressed(19)) {
                // An extra entry whose value is 1 (as written by updateSideFlags) or that has any
                // 0x9800 bit is not activated.
                if ((menuEntries[menuEntries.length - 2] & 0x9800) == 0 && menuEntries[menuEntries.length - 2] != 1) {
                    GameScreen.activateItem(menuEntries[menuEntries.length - 2]);
                    acted = 1;
                }
            } else if (BaseCanvas.isKeyPressed(18) && (menuEntries[menuEntries.length - 1] & 0x9800) == 0 && menuEntries[menuEntries.length - 1] != 1) {
                GameScreen.activateItem(menuEntries[menuEntries.length - 1]);
                acted = 1;
            }
        }
        if ((keys & 4) != 0 && BaseCanvas.isKeyPressed(5) && acted == 0 && (menuEntries[menuSlot] & 0x9800) == 0 && GameScreen.selectableEntries > 0) {
            if (GameScreen.delayActivation) {
                GameScreen.activationDelay = 8;
            } else {
                GameScreen.activateItem(menuEntries[menuSlot]);
            }
        }
        // The move sound plays only when the selection actually changed and the canvas is not in
        // state 8.
        if (BaseCanvas.currentScreen != 8 && moved != 0) {
            GameScreen.playSound(0, -1, 5);
        }
    }

    /**
     * Cells with any of the bits 0x9800 are ignored. Otherwise the low 11 bits form the command
     * kind, which goes to the current screen's handler in canvas states 5, 9 and 6, and to
     * handleCommand when no handler takes it.
     */
    private static void activateItem(int cell) {
        if ((cell & 0x9800) != 0) {
            return;
        }
        int kind = cell & 0x7FF;
        boolean handled = false;
        if (BaseCanvas.currentScreen == 5 || BaseCanvas.currentScreen == 9 || BaseCanvas.currentScreen == 6) {
            switch (GameScreen.menuScreen) {
                case 0: {
                    handled = GameScreen.handleGameKey(kind);
                    break;
                }
                case 1: {
                    handled = GameScreen.handleKey(kind);
                    break;
                }
                case 3: {
                    handled = GameScreen.handleSoftKey(kind);
                    break;
                }
                case 4: {
                    handled = GameScreen.isInputLocked();
                    break;
                }
                case 5: {
                    handled = GameScreen.isRedrawLocked();
                    break;
                }
                case 7: {
                    handled = GameScreen.handleActionKey(kind);
                    break;
                }
                case 8: {
                    handled = GameScreen.handleBackKeyStat(kind);
                    break;
                }
                case 9: {
                    handled = GameScreen.handlePauseMenuKey(kind);
                    break;
                }
                case 10: {
                    handled = GameScreen.handleTradeKey(kind);
                    break;
                }
                case 11: {
                    handled = GameScreen.handleSelectKey(kind);
                    break;
                }
                case 12: {
                    handled = GameScreen.handleQuickMenuKey(kind);
                    break;
                }
                case 13: {
                    handled = GameScreen.handleMenuKey(kind);
                    break;
                }
                case 14: {
                    handled = GameScreen.handleTrade(kind);
                    break;
                }
                case 15: {
                    handled = GameScreen.handleNewTypeKey(kind);
                    break;
                }
                case 16: {
                    handled = GameScreen.handleCancelKey(kind);
                    break;
                }
                case 17: {
                    handled = GameScreen.tryEnterTab(kind);
                    break;
                }
                case 18: {
                    handled = GameScreen.handleKeyAction(kind);
                    break;
                }
                case 19: {
                    handled = GameScreen.handleBackKey(kind);
                }
            }
        }
        if (!handled) {
            handled = GameScreen.handleCommand(kind);
        }
        // handleCommand toggles keyReleasedFlag for kind 34 before this test runs, so that command
        // sounds only when it turns keyReleasedFlag on in state 9.
        if (handled && BaseCanvas.currentScreen != 8 && (kind != 34 || BaseCanvas.currentScreen == 9 && GameScreen.keyReleasedFlag)) {
            GameScreen.playSound(0, -1, 5);
        }
    }

    /**
     * Generic commands shared by all screens; returns false only for a command it does not know,
     * so activateItem plays no sound for it.
     */
    private static boolean handleCommand(int cmd) {
        if (cmd == 2) {
            // The screen is checked before popState, which replaces the state, so this flag keeps
            // the pre-pop values for the checkRetreat call.
            boolean wasCity = false;
            if (BaseCanvas.currentScreen == 5 && GameScreen.menuScreen == 1) {
                wasCity = true;
            }
            GameScreen.resetEngine();
            GameScreen.popState();
            // -1 sets every bit of both flag words, forcing a full repaint of the screen that has
            // been restored.
            GameScreen.dirtyFlags = -1;
            GameScreen.backgroundFlags = -1;
            if (wasCity) {
                GameScreen.checkRetreat();
            }
        } else if (cmd == 3) {
            if (GameScreen.selectableEntries > 0) {
                if (GameScreen.delayActivation) {
                    GameScreen.activationDelay = 8;
                } else {
                    GameScreen.activateItem(menuEntries[menuSlot]);
                }
            }
        } else if (cmd == 28) {
            GameScreen.startPlacement(39, BaseCanvas.currentScreen == 9 ? 0 : 1);
        } else if (cmd == 26) {
            GameScreen.enterScreen(17);
        } else if (cmd == 32) {
            GameScreen.keyPressedFlag = !GameScreen.keyPressedFlag;
            if (!GameScreen.keyPressedFlag) {
                GameScreen.playMusic(0);
            }
            GameScreen.stateTick = 0;
            GameScreen.dirtyFlags = -1;
            GameScreen.backgroundFlags = -1;
        } else if (cmd == 34) {
            GameScreen.keyReleasedFlag = !GameScreen.keyReleasedFlag;
            if (GameScreen.keyReleasedFlag) {
                if (BaseCanvas.currentScreen == 5) {
                    GameScreen.checkRetreat();
                }
            } else {
                GameScreen.playMusic(0);
            }
            GameScreen.stateTick = 0;
            GameScreen.dirtyFlags = -1;
            GameScreen.backgroundFlags = -1;
        } else if (cmd == 36) {
            GameScreen.vibrationOn = !GameScreen.vibrationOn;
            if (GameScreen.vibrationOn) {
                GameScreen.vibrate(500);
            }
            GameScreen.stateTick = 0;
            GameScreen.dirtyFlags = -1;
            GameScreen.backgroundFlags = -1;
        } else if (cmd == 44) {
            // The result of commands 44 and 45 depends on dialogKind; with any value other than
            // 38 or 39, command 44 only requests a repaint.
            if (GameScreen.dialogKind == 38) {
                GameScreen.keyPressedFlag = true;
                GameScreen.keyReleasedFlag = true;
                GameScreen.resetStack();
                GameScreen.setScreenState(3);
            } else if (GameScreen.dialogKind == 39) {
                GameScreen.stopMusic();
                GameScreen.setScreenState(12);
            }
            GameScreen.dirtyFlags = -1;
            GameScreen.backgroundFlags = -1;
        } else {
            if (cmd != 45) return false;
            if (GameScreen.dialogKind == 38) {
                GameScreen.keyPressedFlag = false;
                GameScreen.keyReleasedFlag = false;
                GameScreen.resetStack();
                GameScreen.setScreenState(3);
            } else {
                GameScreen.handleCommand(2);
            }
            GameScreen.dirtyFlags = -1;
            GameScreen.backgroundFlags = -1;
        }
        return true;
    }

    /**
     * The toggle commands 32, 34 and 36 show frame kind when their flag is on and kind+1 when it
     * is off; every other kind maps directly.
     */
    private static byte[] getIcon(int kind) {
        if (kind == 32) {
            return GameScreen.getText(GameScreen.keyPressedFlag ? kind : kind + 1);
        }
        if (kind == 34) {
            return GameScreen.getText(GameScreen.keyReleasedFlag ? kind : kind + 1);
        }
        if (kind == 36) {
            return GameScreen.getText(GameScreen.vibrationOn ? kind : kind + 1);
        }
        return GameScreen.getText(kind);
    }

    /**
     * Returns the first menu slot (1 to length-3) whose kind bits equal kind, or -1 when none
     * matches.
     */
    private static int findNode(short[] cells, int kind) {
        for (int i = 1; i <= cells.length - 3; ++i) {
            if ((cells[i] & 0x7FF) != kind) continue;
            return i;
        }
        return -1;
    }

    /**
     * dir 0 keeps the current slot if it has no mask bits, otherwise it searches forward one step.
     * Any other dir moves past |dir| slots free of mask within 1..last. Without repeat, running
     * off either end returns the current slot unchanged. A search that comes back to the start
     * stops there: with last 4, current 4 and dir 1, repeat wraps the search to slot 1.
     */
    private static int moveSelection(int dir, int mask, boolean repeat) {
        int slot = GameScreen.menuSlot;
        if (dir == 0) {
            if ((menuEntries[slot] & mask) == 0) {
                return slot;
            }
            dir = 1;
        }
        int step = dir < 0 ? -1 : 1;
        int last = menuEntries.length - 3;
        while (dir != 0) {
            do {
                if ((slot += step) < 1) {
                    if (!repeat) {
                        return GameScreen.menuSlot;
                    }
                    slot = last;
                } else if (slot > last) {
                    if (!repeat) {
                        return GameScreen.menuSlot;
                    }
                    slot = 1;
                }
                if (slot == GameScreen.menuSlot) {
                    return slot;
                }
            } while ((menuEntries[slot] & mask) != 0);
            dir -= step;
        }
        return slot;
    }


    /**
     * The clip is reset to the full 176x220 screen both before and after, so a routine that
     * narrows it cannot leak its clip into later drawing.
     */
    private static void drawCurrentScreen() {
        graphics.setClip(0, 0, 176, 220);
        switch (menuScreen) {
            case 1:
                render();
                break;
            case 2:
                drawBoard();
                break;
            case 3:
                drawBlinkingPrompt(140);
                break;
            case 8:
                drawStatPanel();
                break;
            case 17:
                drawFullScreen();
                break;
            case 18:
                drawList();
                break;
            case 19:
                drawPanels();
                break;
            default:
                drawMainScreen(140);
                break;
        }

        // Clearing the repaint requests here means each frame redraws only what was marked since
        // the last frame.
        backgroundFlags = 0;
        dirtyFlags = 0;
        graphics.setClip(0, 0, 176, 220);
    }

    private static void drawMainScreen(int baseY) {
        // A nonzero backgroundFlags forces the whole background and slot list to be rebuilt; otherwise
        // only the dirty status parts and the HUD are redrawn.
        if (backgroundFlags != 0) {
            // In currentScreen 6 the border panel is left out of the repaint.
            repaintFrame(currentScreen != 6);
            useBuffer();
            drawSlots(baseY);
            useScreen();
        }

        if (dirtyFlags != 0) {
            blitBuffer(0, 0);
        }

        drawHud(baseY);
    }

    private static void drawSlots(int baseY) {
        // Counts only visible rows, so hidden cells close up the list instead of leaving gaps.
        int currentRowIndex = 1;
        int spacingY = currentScreen == 5 ? 15 : 16;
        // Centres the visible rows on baseY; with baseY 140, visibleEntries 5 and spacing 16, startY is
        // 140 - 32 - 16 = 92, so rows 1 to 5 sit at y 108 to 172.
        int startY = baseY - ((visibleEntries - 1) * spacingY >> 1) - spacingY;
        // The last two entries of menuEntries hold the border arguments used by repaintFrame, so
        // they are not drawn as rows; entry 0 is also skipped.
        int maxSlots = menuEntries.length - 3;

        for (int k = 1; k <= maxSlots; k++) {
            short flags;
            // Bit 16384 hides a row entirely.
            if (((flags = menuEntries[k]) & 16384) != 0)
                continue;

            // The row is highlighted only when the sign bit is clear and the low 11 bits (the icon
            // id) equal 20.
            int highlight = ((flags & -32768) != 0 || (flags & 0x7ff) != 20) ? 0 : 1;
            setFontLuminance(3, highlight);

            drawBuffer(3, getIcon(flags & 0x7ff), 88, startY + currentRowIndex * spacingY, 3);

            // Because the short is sign-extended to int, bit 65536 is set exactly when the sign
            // bit is, so the lock marks on both sides appear when the sign bit and bit 8192 are
            // set.
            if ((flags & 65536) != 0 && (flags & -32768) != 0 && (flags & 8192) != 0) {
                int x1 = 88 + (getLayoutWidth() >> 1) + 5;
                int y1 = startY + currentRowIndex * spacingY;
                drawLock(graphics, x1, y1, 6);

                int x2 = 88 - (getLayoutWidth() >> 1) - 5;
                drawLock(graphics, x2, y1, 10);
            }

            currentRowIndex++;
        }
    }

    private static void drawHud(int baseY) {
        if (selectableEntries <= 0)
            return;

        int spacingY = currentScreen == 5 ? 15 : 16;
        int startY = baseY - ((visibleEntries - 1) * spacingY >> 1) - spacingY;
        // Only draws when selectableEntries is positive; menuSlot indexes menuEntries with the same
        // numbering drawSlots uses.
        short flags = menuEntries[menuSlot];

        // Hidden rows above the current one take no space
        int rowIndex = menuSlot;
        // Subtracting the hidden rows before menuSlot gives the same row number drawSlots
        // assigned, e.g. slot 4 with one hidden row above it lands on row 3.
        for (int k = 1; k < menuSlot; k++) {
            if ((menuEntries[k] & 16384) != 0) {
                rowIndex--;
            }
        }

        int hudY = startY + rowIndex * spacingY;

        // The shift chosen here sets the blink rate: with an activationDelay the arrows swap frames every
        // tick, otherwise every 8 ticks.
        int prompt = activationDelay > 0 ? 0 : 3;
        layoutBuffer(3, getIcon(flags & 0x7ff), 3, 176);

        if (currentScreen == 9) {
            sprite[61].drawFrame(18, 88, hudY + (getLayoutHeight() >> 1), 0);
        }

        // Alternates between frames 20 and 21; the two arrows are drawn just outside the screen
        // width centred on x 88, the left one mirrored.
        int anchor = 20 + (getTickCount() >> prompt & 1);
        sprite[61].drawFrame(anchor, 88 + (getLayoutWidth() >> 1) + 2, hudY, 0);
        sprite[61].drawFrame(anchor, 88 - (getLayoutWidth() >> 1) - 2, hudY, 1);

        if (menuScreen == 0) {
            setFontLuminance(4, 0);

            // Built once and cached: the text of frame 19 plus one ASCII digit for selectedLanguage, so
            // later changes to selectedLanguage show only after playsLeftText is reset to null.
            if (playsLeftText == null) {
                byte[] data;
                playsLeftText = new byte[(data = getText(19)).length + 1];
                System.arraycopy(data, 0, playsLeftText, 0, data.length);
                playsLeftText[playsLeftText.length - 1] = (byte) (selectedLanguage + 48);
            }

            drawBuffer(4, playsLeftText, 88, playsLeftY, 17);
        }
    }

    private static void drawMenuBackground() {
        graphics.setClip(0, 0, 176, 220);
        if (sprite[65] != null) {
            // 88,110 is the centre of the 176x220 screen; the plain fill is used only when sprite
            // 65 is absent.
            sprite[65].drawFrame(0, 88, 110, 0);
            return;
        }
        fillArea(0, 0, 176, 220);
    }

    private static void repaintFrame(boolean withPanel) {
        useBuffer();
        drawMenuBackground();
        if (withPanel) {
            drawBorders(
                    menuEntries[menuEntries.length - 2],
                    menuEntries[menuEntries.length - 1],
                    217
            );
        }
        useScreen();
    }

    private static void allocSprites() {
        // Fixed pool of 200 slots; a sprite's index here is the handle stored by the tower table
        // and returned by addSprite.
        spritePool = new Sprite2[200];
    }

    private static void clearSprites() {
        for (int i = 0; i < 200; i++)
            spritePool[i] = null;
    }

    private static void updateSprites() {
        for (int i = 0; i < 200; i++) {
            Sprite2 sprite;
            if ((sprite = spritePool[i]) != null)
                sprite.prepare();
        }
    }

    private static int addSprite(Sprite2 sprite) {
        // Takes the first free slot, so freed slots are reused lowest first; returns -1 when all
        // 200 are taken.
        for (int i = 0; i < 200; i++)
            if (spritePool[i] == null) {
                spritePool[i] = sprite;
                return i;
            }
        return -1;
    }

    static int findSpriteById(int id) {
        for (int i = 0; i < 200; i++) {
            // Linear scan that returns the lowest pool index whose sprite has the id, or -1.
            if (spritePool[i] != null && spritePool[i].id == id)
                return i;
        }
        return -1;
    }

    static final Sprite2 getSprite(int index) {
        return spritePool[index];
    }

    private static int addSortedSprite(Sprite2 sprite, int order) {
        // The order is written even when the list is full and -1 is returned.
        sprite.order = order;
        if (sortedCount == 100) return -1;

        // Walks back from the end past entries with a greater order, so a sprite with an order
        // equal to existing ones goes after them and insertion stays stable.
        int i = addSprite(sprite), j;
        for (j = sortedCount; j > 0 && sortedSprites[j - 1].order > order; --j) ;
        for (int k = sortedCount; k > j; --k)
            sortedSprites[k] = sortedSprites[k - 1];

        sortedSprites[j] = sprite;
        ++sortedCount;
        // Resets the draw permutation to identity because the insertion shifted unit positions;
        // renderAll re-sorts it anyway.
        for (int k = 0; k < sortedCount; k++)
            drawOrder[k] = k;
        return i;
    }

    private static int addEffect(Sprite2 effect) {
        // Effects are kept in insertion order with room for 64, and they also take a slot in the
        // shared pool.
        if (effectCount == 64) return -1;
        int i = addSprite(effect);
        effects[effectCount] = effect;
        ++effectCount;
        return i;
    }

    private static void updateAll() {
        Sprite2 sprite;
        // The cursor unit is skipped here because it is advanced separately through updateCursor
        // below.
        for (int k = 0; k < sortedCount; k++)
            if (
                    (sprite = sortedSprites[k]) != mapCursor
                            && sprite != null
            ) {
                sortedSprites[k].update();
            }
        for (int k = 0; k < actorItemCount; k++)
            actorItems[k].update();
        mapCursor.update();

        for (int k = 0; k < effectCount; k++)
            effects[k].update();

        updateEffects();
        // Accumulates the frame delta into a running time counter.
        levelStats[0] += frameDelta;
        decayShake();
        Sprite2.updateShared();
        advanceAnimation();
        Sprite2.effectUnit.advance();
    }

    private static void renderAll() {
        Sprite2 sprite;
        for (int k = 0; k < sortedCount; k++) {
            // drawOrder is a permutation of unit indices; sorting reorders it and leaves
            // sortedSprites itself untouched.
            drawOrder[k] = k;
        }

        // Sort key: layer, then y, then x
        for (int k = 0; k < sortedCount; k++) {
            Sprite2 tmp = sortedSprites[k];
            // Positions are fixed point with 8 fractional bits, so >>8 gives pixels; e.g. order 6,
            // y 80, x 32 gives 6<<28 + 80<<14 + 32. Ordering holds while x and y stay below 16384
            // and order below 8, so the sum stays positive.
            sortKeys[k] = (tmp.order << 28) + ((tmp.posY >> 8) << 14) + (tmp.posX >> 8);
        }

        // With no units this is called as (0, -1) and exits at once without recursing.
        quickSortSprites(0, sortedCount - 1);

        drawUnits();

        for (int k = 0; k < actorItemCount; ++k)
            if (actorItems[k].order <= 2)
                actorItems[k].draw();


        short[] layer0 = layerItems[0];
        int count0 = layerCounts[0];
        int ptr0 = 0;
        for (int order = 0; order < sortedCount; order++) {
            int spriteIndex = drawOrder[order];
            sprite = sortedSprites[spriteIndex];

            // Static layer-0 objects are merged by y (scaled to the same fixed point) before the
            // first unit below them, but only while that unit has order 6; any other order stops
            // the merge until the trailing loop.
            while (ptr0 < count0 && (itemY[layer0[ptr0]] << 8) <= sprite.posY) {
                if (sprite.order == 6) {
                    drawSpriteAt(layer0[ptr0], camera.posX >> 8, (camera.posY >> 8) + 20);
                    ++ptr0;
                } else {
                    break;
                }
            }

            // Units are drawn only with flag 1 and, until the game is ready, only for types 11, 4, 15
            // and 20.
            if (sprite.hasFlag(1) && (gameReady || sprite.type == 11 || sprite.type == 4 || sprite.type == 15 || sprite.type == 20)) {
                sprite.draw();
            }
        }

        // Draws whatever layer-0 objects the merge did not reach; layer-1 objects are drawn
        // afterwards in stored order, all offset from the camera with +20 on y.
        while (ptr0 < count0) {
            short spriteId = layer0[ptr0];
            drawSpriteAt(spriteId, camera.posX >> 8, (camera.posY >> 8) + 20);
            ++ptr0;
        }

        for (int k = 0, end = layerCounts[1]; k < end; ++k) {
            short spriteId = layerItems[1][k];
            drawSpriteAt(spriteId, camera.posX >> 8, (camera.posY >> 8) + 20);
        }

        for (int k = 0; k < effectCount; k++) {
            effects[k].draw();
        }

        drawSelectionArc(shakeTime, Sprite2.getViewX() + 64, Sprite2.getViewY() + 32);

        Sprite2.renderOverlays();

        Sprite2.renderMarkers();

        if (gameReady) drawEffects();

        mapCursor.draw();
    }

    /**
     * Hoare-style quicksort of the index permutation by sortKeys; the pivot key is copied, so
     * swaps do not move it, and the i<hi and j>lo guards keep both scans inside the range.
     */
    private static void quickSortSprites(int lo, int hi) {
        int i = lo;
        int j = hi;
        int x = sortKeys[drawOrder[(lo + hi) / 2]];

        while (true) {
            while (i < hi && sortKeys[drawOrder[i]] < x) ++i;
            while (j > lo && x < sortKeys[drawOrder[j]]) --j;

            if (i <= j) {
                int tmp = drawOrder[i];
                drawOrder[i] = drawOrder[j];
                drawOrder[j] = tmp;
                i++;
                j--;
            }

            if (i > j) break;
        }

        if (lo < j) quickSortSprites(lo, j);
        if (i < hi) quickSortSprites(i, hi);
    }

    private static void initSlotFlags() {
        towersStanding = 0;
        towersFound = 0;
        popupWidth = 0;
        popupHeight = 0;

        hudSlotAvailable = new byte[4];
        hudSlotCooldowns = new int[4];

        for (int i = 0; i < 4; i++) {
            // A slot is available only when level is strictly above its threshold; at level 1 only
            // slots 1 and 2, whose threshold is 0, are available.
            if (HUD_SLOT_LEVELS[i] < currentLevel) {
                hudSlotAvailable[i] = 1;
            } else {
                hudSlotAvailable[i] = 0;
            }
        }
    }

    private static void releaseSlotFlags() {
        hudSlotAvailable = null;
        hudSlotCooldowns = null;
    }

    private static void updateHealthState() {
        short health;
        // Three-state value with hysteresis: above 10 it is 2 and below 2 it is 0, while in
        // between 0 moves to 1 only above 5 and 2 moves to 1 only below 7; e.g. falling from 12 to
        // 8 stays 2 and reaching 6 gives 1.
        if ((health = resourceStock[2]) > 10) {
            healthState = 2;
        } else if (health < 2) {
            healthState = 0;
        } else {
            switch (healthState) {
                case 0:
                    if (health > 5) healthState = 1;
                    break;
                case 2:
                    if (health < 7) healthState = 1;
                    break;
            }
        }
    }

    private static void updateStatus() {
        // Work happens only on a change, so health that stays the same does not force a redraw of
        // slot 0.
        if (lastHealth != resourceStock[2]) {
            lastHealth = resourceStock[2];
            updateHealthState();
            dirtyFlags |= 64;
        }

        for (int i = 0; i < 4; i++) {
            // Each call takes one tick off every active cooldown and marks all four slots dirty,
            // which then redraws the whole bottom panel.
            if (hudSlotCooldowns[i] > 0) {
                hudSlotCooldowns[i]--;
                dirtyFlags |= 960;
            }
        }
    }

    static void incrementStun() {
        // Raises the value shown in slot 2 and marks only that slot for redraw.
        ++popupHeight;
        dirtyFlags |= 256;
    }

    static void decrementStun() {
        --popupHeight;
        dirtyFlags |= 256;
    }

    static void addFoundTower() {
        // Raises the count shown in slot 1 and marks only that slot for redraw; damageTower lowers
        // it again.
        ++towersFound;
        dirtyFlags |= 128;
    }

    private static void removeFoundTower() {
        --towersFound;
        dirtyFlags |= 128;
    }

    private static int sumCosts() {
        int sum = 0;
        // Adds the cost of each of the 23 entries that report unlocked; the total is shown in slot
        // 3.
        for (int i = 0; i < 23; i++) {
            if (Sprite2.isUnlocked(i, false)) {
                sum += Sprite2.costs[i];
            }
        }
        return sum;
    }

    private static void drawBottomPanel() {
        fillArea(0, 189, 176, 29);
        graphics.setColor(16711400);
        drawLine(0, 187, 176, 187);
        drawLine(0, 219, 176, 219);
        graphics.setColor(4264195);
        drawLine(0, 188, 176, 188);
        drawLine(0, 218, 176, 218);
    }

    private static void drawTopPanel() {
        fillArea(0, 2, 176, 16);
        graphics.setColor(16711400);
        drawLine(0, 0, 176, 0);
        drawLine(0, 19, 176, 19);
        graphics.setColor(4264195);
        drawLine(0, 1, 176, 1);
        drawLine(0, 18, 176, 18);
    }

    private static void drawSlot(int iconId, int x, int y, int width, boolean withLabel, int slot) {
        // When all four slots are redrawn the full panel has already been cleared, so the per-slot
        // 29-pixel background fill is skipped.
        if ((dirtyFlags & 960) != 960) {
            fillArea(x - 14, 189, 29, 29);
        }

        if (withLabel)
            sprite[61].drawFrame(49, x + 14 + (width >> 1), y, 0);

        if (hudSlotAvailable[slot] == 0) {
            sprite[61].drawFrame(24, x, y, 0);
        } else if (hudSlotCooldowns[slot] > 0) {
            // The cooldown runs from 14 down, so the drawn progress grows from 0 toward 14 as it
            // expires.
            Sprite2.drawProgress(sprite[61], 3, x, y, 14 - hudSlotCooldowns[slot], 14);
        } else {
            sprite[61].drawFrame(25, x, y, 0);
            sprite[66].drawFrame(iconId, x, y, 0);
        }
    }

    private static void drawLabel(int value, int maxValue, int x, int y, int slot) {
        // No number is drawn over an unavailable or cooling slot, matching the icons drawSlot
        // shows in those cases.
        if (hudSlotAvailable[slot] == 0) return;
        if (hudSlotCooldowns[slot] > 0) return;

        startWriting(null);
        writeInt(value);
        // A negative maxValue drops the "/max" part, as slot 3 does.
        if (maxValue >= 0) {
            writeChar('/');
            writeInt(maxValue);
        }

        setFontLuminance(4, 1);
        drawBufferClipped(4, textBuffer, x, y, 33, -1, -1);
    }

    private static void drawHealthLabel(int x, int y, int slot) {
        if (hudSlotAvailable[slot] == 0) return;
        if (hudSlotCooldowns[slot] > 0) return;

        startWriting(null);
        writeInt(resourceStock[2]);
        setFontLuminance(4, 1);
        drawBufferClipped(4, textBuffer, x, y, 33, -1, -1);
    }

    private static void drawStatusBar() {
        graphics.setClip(0, 0, 176, 220);

        if ((dirtyFlags & 32) != 0) {
            drawTopPanel();
        }

        if ((dirtyFlags & 960) != 0) {
            drawStatusIcons();
        }

        if (currentScreen != 9 && playMode == 0) {
            int pad0 = 0, pad1 = 0;
            sprite[61].drawFrame(46, 174, 187 + pad1, 0);
            int showBlink = 1;
            // When the mode is locked the frame-48 marker blinks, hidden on alternate 4-tick
            // phases.
            if (isModeLocked() && (getTickCount() >> 2 & 1) != 0) {
                showBlink = 0;
            }
            if (showBlink != 0) {
                sprite[61].drawFrame(48, 2, 187 + pad0, 0);
            }
        }

        tickerEdge = 176;

        drawStatusText();

        checkPendingUnit();

        drawStatusExtras();

        setFontLuminance(4, 0);

        if (settingsData == null) {
            byte[] data;
            // Allocated once with four spare bytes at the end, which are rewritten every frame
            // with the time as M:SS.
            settingsData = new byte[(data = getText(18)).length + 4];
            System.arraycopy(data, 0, settingsData, 0, data.length);
        }

        // Adding 500 rounds to the nearest second; 120000 gives 120 seconds, shown as 2:00. Only
        // one character holds the minutes, so it reads as a digit only below ten minutes.
        int minutes = ((timeLeft + 500) / 1000) / 60;
        int seconds = ((timeLeft + 500) / 1000) % 60;
        settingsData[settingsData.length - 4] = (byte) (48 + minutes);
        settingsData[settingsData.length - 3] = 58; // ':'
        settingsData[settingsData.length - 2] = (byte) (48 + ((seconds / 10) % 10));
        settingsData[settingsData.length - 1] = (byte) (48 + (seconds % 10));
        drawBuffer(4, settingsData, 88, 186, 33);
    }

    private static void drawStatusIcons() {

        // Only when every slot is dirty is the whole bottom panel redrawn; otherwise each slot
        // clears its own area.
        if ((dirtyFlags & 960) == 960) {
            drawBottomPanel();
        }

        int iconWidth = sprite[61].frameWidth(49);
        // Each slot is spaced by 29 plus the wider of 20 and the label frame; with rowH 20 the
        // slots sit at x 14, 63, 112 and 161.
        int rowH = 20 > iconWidth ? 20 : iconWidth;
        int pad = 14;
        if ((dirtyFlags & 64) != 0) {
            drawSlot(26, pad, 203, rowH, true, 0);
            drawHealthLabel(pad, 215, 0);
        }

        pad += 29 + rowH;

        if ((dirtyFlags & 128) != 0) {
            drawSlot(44, pad, 203, rowH, true, 1);
            drawLabel(towersFound, towersStanding, pad, 215, 1);
        }

        pad += 29 + rowH;

        if ((dirtyFlags & 256) != 0) {
            drawSlot(45, pad, 203, rowH, true, 2);
            drawLabel(popupHeight, popupWidth, pad, 215, 2);
        }

        pad += 29 + rowH;

        if ((dirtyFlags & 512) != 0) {
            drawSlot(15, pad, 203, rowH, false, 3);
            drawLabel(sumCosts(), -1, pad, 215, 3);
        }

        // Slot bits are cleared here so the next frame redraws only slots marked again; other bits
        // stay until drawCurrentScreen clears them.
        dirtyFlags &= ~960;
    }

    private static void addCards() {
        // Fills the deck up to 55 entries, each a random type 0 or 1 with id 2000 plus its index;
        // typeTable holds three values per type and the first one is used.
        for (int k = deckSize; k < 55; k++) {
            int cardType = randomRange(0, 1);
            Sprite2 card;

            addToDeck(card = new Sprite2(29, (new int[]{cardType}), Sprite2.typeTable[(cardType * 3) + 0], -1, -1, 2000 + k));
            addSortedSprite(card, 6);
        }
    }

    private static void addSpecialCards() {
        // Uses the last two deck places (55 and 56); the companion type-31 sprite with id 6000+k
        // joins the sorted draw list but not the deck.
        for (int k = 55; k < 57; k++) {
            Sprite2 card = new Sprite2(30, (new int[]{0}), 30, -1, -1, 2000 + k);
            Sprite2 companion = new Sprite2(31, null, 67, -1, -1, 6000 + k);

            addToDeck(card);

            addSortedSprite(card, 6);
            addSortedSprite(companion, 6);
        }
        specialCardsAdded = 1;
    }

    private static void releaseDeck() {
        if (deck != null) {
            for (int i = 0; i < deck.length; i++) {
                deck[i] = null;
            }
        }
        deck = null;
        deckSize = 0;
    }

    private static void allocDeck() {
        deck = new Sprite2[57];
        deckSize = 0;
    }

    private static void addToDeck(Sprite2 sprite) {
        // The deck holds 57 cards, which is 55 regular plus 2 special; further cards are dropped
        // without a sign to the caller.
        if (deckSize == 57) return;
        deck[deckSize] = sprite;
        sprite.deckIndex = deckSize;
        ++deckSize;
    }

    static int findDeckCard(int type, int variant) {
        for (int i = 0; i < deckSize; i++) {
            // Matches only cards whose params[0] is 0; a variant of -1 matches any params[1].
            if (deck[i].type == type &&
                    deck[i].params[0] == 0 &&
                    (variant == -1 || deck[i].params[1] == variant)) {
                return i;
            }
        }
        return -1;
    }

    static int findDeckCardById(int id) {
        // Id 0 never matches anything.
        if (id == 0) return -1;

        for (int i = 0; i < deckSize; i++) {
            if (deck[i].id == id) return i;
        }
        return -1;
    }

    private static void initCampaign() {
        resetSlots();
        vibrationOn = false;
        textLanguage = soundFor(playerCount);
    }

    private static void allocPlayerStats() {
        resourceStock = new short[23];
        resourceUnlocked = new byte[23];
        resourceChanged = new byte[10];
    }

    static void loadPlayerStats(int[] values) {
        // The first ten stats come from values, which must hold at least ten entries; the other
        // thirteen start at zero.
        for (int i = 0; i < 10; i++) {
            resourceStock[i] = (short) values[i];
            resourceChanged[i] = 0;
        }
        for (int i = 0; i < 13; i++) {
            resourceStock[10 + i] = 0;
        }
    }

    private static void unlockAll() {
        for (int i = 0; i < 10; i++) {
            resourceUnlocked[i] = 1;
        }
    }

    static void unlockCard(int k) {
        short[] cardData;
        // Entry 15 of a definition names the flag to set in resourceUnlocked, and 100 means the card
        // has none.
        if ((cardData = Sprite2.unitTypes[k])[15] == 100) {
            return;
        }
        resourceUnlocked[cardData[15]] = 1;
    }

    private static boolean canAfford(int cardIndex) {
        for (int j = 0; j < 2; j++) {
            // Both requirements must be met: each required amount is compared with the stat it
            // names, and either shortfall fails.
            if (Sprite2.getCost(cardIndex, j) > resourceStock[Sprite2.costResource(cardIndex, j)]) {
                return false;
            }
        }
        return true;
    }

    private static void allocTowers() {
        towers = new int[40];
        towerCount = 0;
    }

    private static void releaseTowers() {
        towers = null;
        towerCount = 0;
    }

    private static void addTower(int type, int id, int posX, int posY, int kind, int towerLevel, int state, int health, int cardSlot) {

        // params layout for a tower: 0 state, 1 kind, 2 level, 3 health, 4 card slot, 5 x, 6 y;
        // the table holds the pool index, not the sprite.
        int i = addSprite(new Sprite2(type, new int[]{state, kind, towerLevel, health, cardSlot, posX, posY}, -1, 0, 0, id));

        towers[towerCount++] = i;
        addActorId(i);
    }

    static int findNearestTower(int fromX, int fromY, int typeFilter, int maxRange, int regionFilter) {
        int bestIndex = -1;
        int bestDist = 0;
        for (int k = 0; k < towerCount; k++) {
            Sprite2 tower;
            // Skips towers of another kind and those whose params[0] is 1 or 3.
            if ((tower = getSprite(towers[k])).params[1] != typeFilter ||
                    isTowerIdle(k) || isTowerBuilding(k)) {
                continue;
            }
            int tx = tower.params[5];
            int ty = tower.params[6];
            // The range test applies only when both maxRange and regionFilter are non-negative.
            if (maxRange >= 0 && regionFilter >= 0 &&
                    !isWithinRange(fromX, fromY, tx, ty, maxRange, regionFilter)) {
                continue;
            }
            if (bestIndex == -1) {
                bestIndex = k;
                // Squared distance is formed in long so large coordinate gaps do not overflow;
                // from (0,0), a tower at (3,4) at distance 5 beats one at (6,8), and on equal
                // distance the earlier one is kept.
                bestDist = isqrt((long) (fromX - tx) * (fromX - tx) + (long) (fromY - ty) * (fromY - ty));
            } else {
                int dist;
                if ((dist = isqrt((long) (fromX - tx) * (fromX - tx) + (long) (fromY - ty) * (fromY - ty))) < bestDist) {
                    bestIndex = k;
                    bestDist = dist;
                }
            }
        }
        return bestIndex;
    }

    static void applyAreaDamage(int fromX, int fromY, int range, int maxTargets) {
        for (int k = 0; k < towerCount; k++) {
            Sprite2 tower;
            // Only towers tied to a card slot and with params[0] equal to 2 are affected.
            if ((tower = getSprite(towers[k])).params[4] == -1 || tower.params[0] != 2) {
                continue;
            }
            // The range and maxTargets values are passed on to isWithinRange in the same places
            // findNearestTower passes maxRange and regionFilter.
            if (isWithinRange(fromX, fromY, tower.params[5], tower.params[6], range, maxTargets)) {
                tower.setState(0);
                dispatchEvent(itemIds[tower.params[4]], 13, -1, -1);
                tower.playAnimation(13, -1, -1);
                // Sets bit 1 on the tower's card and raises the slot-1 count; damageTower clears
                // the bit and lowers the count when the tower reaches zero.
                itemFlags[tower.params[4]] |= 1;
                addFoundTower();
            }
        }
    }

    static final int getTowerX(int i) {
        return getSprite(towers[i]).params[5];
    }

    static final int getTowerY(int i) {
        return getSprite(towers[i]).params[6];
    }

    static final int getTowerType(int i) {
        return getSprite(towers[i]).params[3];
    }

    static int damageTower(int towerIndex, int damage) {
        Sprite2 tower;
        // A health of -1 makes the tower ignore damage, and 0 is returned unchanged as given.
        if ((tower = getSprite(towers[towerIndex])).params[3] != -1) {
            // Damage is clamped to the remaining health, so health never goes below zero and the
            // return value is what was actually applied; health 3 hit for 5 returns 3.
            if (tower.params[3] - damage <= 0) {
                damage = tower.params[3];
            }
            tower.params[3] -= damage;
            // The zero-health branch runs once, since later calls clamp damage to 0 and the health
            // is no longer changed.
            if (tower.params[3] == 0) {
                pushHistory(6, 152, tower.posX, tower.posY, -1);
                tower.setState(3);
                dispatchEvent(itemIds[tower.params[4]], 14, -1, -1);
                tower.playAnimation(14, -1, -1);
                // Masking with -2 clears only bit 1 of the card's flags.
                itemFlags[tower.params[4]] &= -2;
                removeFoundTower();
                towersStanding--;
                Sprite2.needsRefresh = true;
            }
        }
        return damage;
    }

    static final void disableTower(int i) {
        getSprite(towers[i]).setState(0);
    }

    static final void enableTower(int i) {
        getSprite(towers[i]).setState(1);
    }

    static boolean isTowerIdle(int i) {
        if (getSprite(towers[i]).params[0] == 1)
            return true;
        else return false;
    }

    static boolean isTowerBuilding(int i) {
        if (getSprite(towers[i]).params[0] == 3)
            return true;
        else return false;
    }

    static final int getTowerLevel(int i) {
        return getSprite(towers[i]).params[2];
    }

    static final int findTowerById(int id) {
        // Returns the tower-table index, not the pool index, of the first tower with the id, or
        // -1.
        for (int i = 0; i < towerCount; i++) {
            if (getSprite(towers[i]).id == id) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Adds 768 and wraps the sum into the range 0 to 0x1998; for example, 6400 + 768 = 7168 wraps
     * to 7168 - 6553 = 615.
     */
    private static void advanceAnimation() {
        animationPhase += 768;
        while (animationPhase >= 0x1999) {
            animationPhase -= 0x1999;
        }
    }

    private static void drawLabel(final int x, final int y) {
        sprite[67].drawFrame(19, x, y - 10, 0);
    }

    private static void drawUnits() {
        // Camera position is 8-bit fixed point; shifting by 8 gives whole pixels, and 20 is added
        // to the vertical offset.
        final int px = 0 + (camera.posX >> 8);
        final int py = 20 + (camera.posY >> 8);
        for (int i = 0; i < towerCount; i++) {
            final Sprite2 u = getSprite(towers[i]);
            // Sprites with flag bit 0x00800000 set get no label, and neither does the currently
            // selected unit.
            if ((u.flags & 0x00800000) != 0) {
                continue;
            }
            if ((Sprite2.selectedIndex >= 0 && listedActor(Sprite2.selectedIndex) == u)) {
                continue;
            }
            // links[4] picks the label's offset from the itemX (x) and itemY (y) tables.
            final int flap = u.params[4];
            final short ox = itemX[flap];
            final short oy = itemY[flap];
            drawLabel(px + ox, py + oy);
            drawLabel(px + ox, py + oy);
        }
    }

    static final byte[] getRoute(final int from, final int to) {
        // The entry is null when from equals to or when no route joined the two units during
        // buildRouteTable.
        return routes[from * routeEndpoints + to];
    }

    static final int getRouteCost(final int from, final int to) {
        // Returns the last byte of the route, which is the unit index next to `to` on the way from
        // `from`.
        return routes[from * routeEndpoints + to][routes[from * routeEndpoints + to].length - 1];
    }

    static final int findRouteIndex(final int from, final int to, final int id) {
        final byte[] route = getRoute(from, to);
        // The search starts at 1 because byte 0 holds the status, so the result is a position in
        // the route or -1.
        for (int i = 1; i < route.length; i++) {
            if (route[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static final int getRouteStep(final int from, final int to) {
        // Byte 1 is the first unit to head for when leaving `from`.
        return routes[from * routeEndpoints + to][1];
    }

    private static int getRouteStatus(final int from, final int to) {
        return routes[from * routeEndpoints + to][0];
    }

    private static void setRouteStatus(final int from, final int to, final int level) {
        // Only the low 8 bits of the value are kept in the status byte.
        routes[from * routeEndpoints + to][0] = (byte) (level & 0xFF);
    }

    private static void buildRouteTable() {
        int numcity = 0;
        // Sets each unit's index to its array position and counts the units that are not type 7;
        // indices below that count are then treated as route endpoints, so those units are
        // expected to come first in the array.
        for (int i = 0; i < unitCount; i++) {
            units[i].index = i;
            if (units[i].type != 7) {
                numcity++;
            }
        }
        routeEndpoints = numcity;
        routes = new byte[numcity * numcity][];

        final int[] cost = new int[unitCount * unitCount];

        int u1;
        // Edges come only from units at or after numcity: each has up to four link codes, and code
        // 0 or an unknown code adds nothing.
        for (u1 = numcity; u1 < unitCount; u1++) {
            for (int i = 0; i < 4; i++) {
                //scan link array for connections
                int u2, tcost;
                if ((u2 = findUnitByCode(units[u1].params[i])) >= 0) {
                    // The edge cost is the whole-pixel straight-line distance, stored in both
                    // directions; two linked units at the same pixel give cost 0, which
                    // shortestPaths reads as no connection.
                    tcost = BaseCanvas.isqrt((long) ((units[u1].posX >> 8) - (units[u2].posX >> 8))
                            * ((units[u1].posX >> 8) - (units[u2].posX >> 8))
                            + (long) ((units[u1].posY >> 8) - (units[u2].posY >> 8))
                            * ((units[u1].posY >> 8) - (units[u2].posY >> 8)));
                    //add connection with the cost to route table
                    cost[u1 * unitCount + u2] = tcost;
                    cost[u2 * unitCount + u1] = tcost;
                }
            }
        }
        // Routing alg
        for (u1 = 0; u1 < numcity; u1++) {
            final int[] prev = shortestPaths(u1, cost, unitCount);
            // Has room for 25 predecessors, which is the longest route this table can hold.
            final int[] path = new int[25];

            for (int u2 = 0; u2 < numcity; u2++) {
                if (u2 == u1 || prev[u2] == -1) {
                    continue;
                }
                //get reverse route
                int n = 0;
                // Walks the predecessors from u2 back to u1, so path lists prev(u2) first and u1
                // last, and u2 itself is never stored.
                for (int u3 = u2; prev[u3] != -1; u3 = prev[u3]) {
                    path[n++] = prev[u3];
                }
                //generate final byte[] array that represents the route
                routes
                        [u1 * numcity + u2] = new byte[n];
                routes
                        [u2 * numcity + u1] = new byte[n];
                // Fills bytes 1 to n-1 with every node except u1, one array per direction; for
                // example, with 0-5-6-1 the chain gives path [6,5,0] and n=3, so route 1 to 0
                // becomes [1,6,5] and route 0 to 1 becomes [1,5,6].
                for (int i = 0; i < n - 1; i++) {
                    routes
                            [u2 * numcity + u1][i + 1] = (byte) path[i];
                    routes
                            [u1 * numcity + u2][i + 1] = (byte) path[n - i - 1 - 1];
                }
                // Both directions start at status 1.
                routes
                        [u2 * numcity + u1][0] = 1;
                routes
                        [u1 * numcity + u2][0] = 1;
            }
        }

    }

    /**
     * Dijkstra from idx over the cost matrix (0 means no connection);
     * returns the predecessor of each node, -1 where there is none.
     */
    private static int[] shortestPaths(final int idx, final int[] cost, final int length) {
        final int[] dist = new int[length];
        final int[] next = new int[length];
        final int[] knf = new int[length];

        // 1073741824 is used as "unreached"; the selection loop only picks a node whose distance
        // is strictly below it, so unreachable nodes are never expanded and keep predecessor -1.
        for (int i = 0; i < length; i++) {
            if (cost[idx * length + i] != 0) {
                dist[i] = cost[idx * length + i];
                next[i] = idx;
            } else {
                next[i] = (-1);
                dist[i] = 1073741824;
            }
        }
        for (int i = 0; i < length; i++) {
            knf[i] = 1;
        }
        knf[idx] = 0;
        next[idx] = (-1);
        while (true) {
            int m = (-1), tm = 1073741824;
            //find next unknown node with minimal distance
            for (int i = 0; i < length; i++) {
                // knf is 1 while a node's distance is not yet final; each pass fixes the closest
                // such node, which makes the whole search quadratic in length.
                if (knf[i] != 0 && dist[i] < tm) {
                    m = i;
                    tm = dist[i];
                }
            }
            if (m == (-1)) {
                return next;
            }
            //add node to reachable nodes
            knf[m] = 0;
            //calculate new distances for nodes around current node
            for (int i = 0; i < length; i++) {
                if (knf[i] != 0 && cost[m * length + i] != 0 && dist[i] > dist[m] + cost[m * length + i]) {
                    dist[i] = dist[m] + cost[m * length + i];
                    next[i] = m;
                }
            }
        }
    }

    static int findUnitByCode(final int code) {
        // Link code 0 marks an empty link slot.
        if (code == 0) {
            return (-1);
        }
        for (int i = 0; i < unitCount; i++) {
            if (units[i].id == code) {
                return i;
            }
        }
        return (-1);
    }

    /**
     * finds the nearest of the first routeEndpoints units to (x,y), given in 8-bit fixed point
     */
    static int findNearestUnit(final int x, final int y) {
        // Returns 0 when no unit qualifies, for example when routeEndpoints is 0; units of type 6 are
        // skipped, and distances are compared in whole pixels.
        int index = 0, dist = 100000000, val;
        for (int i = 0; i < routeEndpoints; i++) {
            if (units[i].type != 6
                    && (val = BaseCanvas.isqrt((long) ((x >> 8) - (units[i].posX >> 8)) * ((x >> 8) - (units[i].posX >> 8))
                    + (long) ((y >> 8) - (units[i].posY >> 8)) * ((y >> 8) - (units[i].posY >> 8)))) < dist) {
                dist = val;
                index = i;
            }
        }
        return index;
    }

    private static boolean isTileFree(final int t) {
        for (int i = 0; i < routeEndpoints; i++) {
            final Sprite2 u = units[i];
            // Only units of type 2 or 5 can block a tile.
            if ((u.type == 2 || u.type == 5)
                    && u.canBuild(t)) {
                return false;
            }
        }
        return true;
    }

    private static void updateTileStates(final int mode) {

        for (int t = 0; t < tileCount; t++) {
            // Cells with roadStates 0 are left as they are.
            if (roadStates[t] == 0) {
                continue;
            }
            for (int i = 0; i < roadFramesRows; i++) {
                // find the list whose first entry is the current tile frame
                if (roadFrames[mode][i * roadFramesWidth] == tileFrames[t]) {
                    // set new state
                    tileFrames[t] = roadFrames[mode][i * roadFramesWidth + roadStates[t]];
                    // Records the matched row number in bits 3 and up of roadStates, where
                    // setTileState reads it back; the low 3 bits keep the cell state.
                    roadStates[t] |= ((i << 3) & 0x0000fff8);
                    break;
                }
            }
        }
    }

    private static void connectUnits(final int u1, final int u2, final int state) {
        final Sprite2 unitA = units[u1];
        final Sprite2 unitB = units[u2];
        final int t1 = getTileIndex(unitA);
        final int t2 = getTileIndex(unitB);
        // change tiles along the line from t1 to t2 to the new state
        switch (Sprite2.directionBetween(unitA.posX, unitA.posY, unitB.posX, unitB.posY, false)) {
            case 1:
                markColumn(t1 + 1, t2 + mapWidth, 1, state);
                break;
            case 3:
                markColumn(t1, t2 + mapWidth + 1, -1, state);
                break;
            case 5:
                markColumn(t2 + 1, t1 + mapWidth, 1, state);
                break;
            case 7:
                markColumn(t2, t1 + mapWidth + 1, -1, state);
                break;
        }
    }

    private static void markUnitTiles(final int u, final int state) {
        final Sprite2 unit = units[u];
        final int ul = getTileIndex(unit);

        // update the four tiles around the unit
        setTileState(ul, state, getTileDirection(ul, 3));
        setTileState(ul + 1, state, getTileDirection(ul + 1, 1));
        setTileState(ul + mapWidth, state, getTileDirection(ul + mapWidth, 5));
        setTileState(ul + mapWidth + 1, state, getTileDirection(ul + mapWidth + 1, 7));
    }

    private static int getTileDirection(final int t, final int dir) {
        int dark = 0, light = 0;
        if (t < 0 || t >= tileCount) {
            return (-1);
        }
        //check the vertical and the horizontal neighbour in that direction
        final int verticalNeighbour = t + mapWidth * Sprite2.dirRow[dir];
        final int horizontalNeighbour = t + Sprite2.dirCol[dir];
        if (verticalNeighbour < 0 || verticalNeighbour >= tileCount || (roadStates[verticalNeighbour] & 0x0007) > 1) {
            light = 1;
        }
        if (horizontalNeighbour < 0 || horizontalNeighbour >= tileCount || (roadStates[horizontalNeighbour] & 0x0007) > 1) {
            dark = 1;
        }
        // When both neighbours are set, directions 1 and 5 return 1 and directions 3 and 7 return
        // 0; otherwise 1, 3, 5 and 7 return 2, 3, 5 and 4. Any other dir returns -1.
        if (light != 0 && dark != 0) {
            switch (dir) {
                case 1:
                case 5:
                    return 1;
                case 3:
                case 7:
                    return 0;
            }
        } else {
            switch (dir) {
                case 1:
                    return 2;
                case 3:
                    return 3;
                case 5:
                    return 5;
                case 7:
                    return 4;
            }
        }
        return (-1);
    }

    private static int getTileIndex(final Sprite2 unit) {
        // unit coordinates to grid cell (32x16 px cells)
        final int col = unit.posX / 32 >> 8;
        final int row = unit.posY / 16 >> 8;
        // convert to tilemap index; take the left or upper cell in the first half of a cell
        int index = col + row * mapWidth;
        // A unit in the left or upper half of its cell moves the index to the neighbour on that
        // side, so the result is the upper-left of the four cells around the nearest cell corner.
        if (((unit.posX >> 8) - col * 32) < 16) {
            index--;
        }
        if (((unit.posY >> 8) - row * 16) < 8) {
            index -= mapWidth;
        }
        return index;
    }

    /**
     * marks the tiles along a diagonal from tile "from" up to tile "to" with the new state
     */
    private static void markColumn(final int from, final int to, final int dy, final int state) {
        int x = from;
        final int x1 = to;
        // Each step moves up one row and one column by dy, marking the cell, the cell above it and
        // the cell beside it, which gives a two-cell-wide diagonal band; `to` itself is marked
        // only when the walk lands on it exactly.
        while (x > x1) {
            setTileState(x, state, (-1));
            setTileState(x - mapWidth, state, (-1));
            setTileState(x + dy, state, (-1));
            x = x - mapWidth + dy;
        }
        if (x == x1) {
            setTileState(x, state, (-1));
        }
    }

    private static boolean setTileState(final int index, final int state, final int dir) {
        // Returns true when nothing changed (an index off the map, or a cell that skips the
        // update) and false after a change.
        if (index < 0 || index >= tileCount) {
            return true;
        }
        final int oldState = roadStates[index] & 7;
        final int data = (roadStates[index] & 0x0000fff8) >> 3;
        // A cell with state 0 is never changed, and a lower or equal state never replaces a higher
        // one while the cell still shows the frame for its current state.
        if (oldState == 0 || (oldState >= state && roadFrames[OVERLAY_SPRITES[currentLevel] - 60][data * roadFramesWidth + oldState] == tileFrames[index])) {
            return true; // water, or already at this state or higher
        }
        roadStates[index] &= ~7;
        roadStates[index] |= (state & 7);
        if (dir == -1) {
            tileFrames[index] = roadFrames[OVERLAY_SPRITES[currentLevel] - 60][data * roadFramesWidth + state];
        } else {
            int mode;
            int row = dir;
            // With a direction, the row is dir plus the largest multiple of 6 not above the stored
            // row; for example, stored row 14 and dir 3 give row 3 + 12 = 15.
            mode = data;
            while (mode >= 6) {
                mode -= 6;
                row += 6;
            }
            tileFrames[index] = roadFrames[OVERLAY_SPRITES[currentLevel] - 60][row * roadFramesWidth + state];
        }
        // Only the changed cell is redrawn.
        drawTileRegion(index % mapWidth, index / mapWidth, 1, 1);
        return false;
    }

    static void upgradeRoute(final int u1, final int u2) {
        final int m = getRouteStatus(u1, u2);
        final int state = (m & 0x0007);
        // State 3 is the highest; the route stays as it is.
        if (state == 3) {
            return;
        }

        final byte[] route = getRoute(u1, u2);

        // Writing state + 1 also clears the counter bits that incrementRoute keeps in the same
        // byte.
        setRouteStatus(u1, u2, state + 1);
        setRouteStatus(u2, u1, state + 1);

        // Consecutive units on the route get the road between them, then each unit on the route
        // gets its four corner cells.
        for (int i = 1; i < route.length - 1; i++) {
            connectUnits(route[i], route[i + 1], state + 1);
        }
        for (int i = 1; i < route.length; i++) {
            markUnitTiles(route[i], state + 1);
        }
    }

    static void incrementRoute(final int u1, final int u2) {
        int m = getRouteStatus(u1, u2);
        // The counter sits in bits 3 and up of the status byte; for example, status 0x0A (state 2,
        // count 1) gives i = 2 and stores 2 | (2 << 3) = 0x12.
        int i = ((m & 0xFF & 0x7F8) >> 3) + 1;
        // Once the count reaches 31 or more, the route goes up one state and the count starts
        // again at 0.
        if (i >= 31) {
            upgradeRoute(u1, u2);
            m = getRouteStatus(u1, u2);
            i = 0;
        }
        final int v = (m & ~0x7F8) | (i << 3);
        setRouteStatus(u1, u2, v);
        setRouteStatus(u2, u1, v);
    }

    private static void allocSaveBuffer() {
        // A fresh, zero-filled buffer holds no records, so savedUnitCount starts at 0.
        unitSaveBuffer = new byte[1280];
        savedUnitCount = 0;
    }

    private static void freeSaveBuffer() {
        unitSaveBuffer = null;
        savedUnitCount = 0;
    }

    private static int findRecord(final int key, final byte[] data, final int off) {
        int pos = 0;
        // Each record begins with its total length and then its id, so the walk jumps record to
        // record; when no id matches, the result is the end of the last record, where a new one is
        // appended.
        for (int i = 0; i < off; i++) {
            final short s = BaseCanvas.readShort(data, pos);
            if (key == BaseCanvas.readShort(data, pos + 2)) {
                return pos;
            }
            pos += s;
        }
        return pos;
    }

    private static int writeUnit(final Sprite2 unit, final byte[] data, final int offset) {
        int i = offset;
        // The first 2 bytes are left for the record length, which is written once the end is
        // known.
        i += 2;
        i = BaseCanvas.writeShort(data, i, (short) unit.id);
        data[i++] = (byte) (unit.type & 0xff);
        i = BaseCanvas.writeInt(data, i, unit.flags);
        // Positions are stored in whole pixels, so the 8 fractional bits are dropped, and every
        // value is cut to 16 bits; for example, with four links the record is 25 + 16 = 41 bytes,
        // so 31 such records fit in the 1280-byte buffer.
        i = BaseCanvas.writeShort(data, i, (short) (unit.posX >> 8));
        i = BaseCanvas.writeShort(data, i, (short) (unit.posY >> 8));
        i = BaseCanvas.writeShort(data, i, (short) unit.hp);
        i = BaseCanvas.writeShort(data, i, (short) unit.attack);
        i = BaseCanvas.writeShort(data, i, (short) unit.defense);
        i = BaseCanvas.writeShort(data, i, (short) unit.range);
        i = BaseCanvas.writeShort(data, i, (short) unit.speed);
        i = BaseCanvas.writeShort(data, i, (short) unit.cost);
        if (unit.params != null) {
            for (int j = 0; j < unit.params.length; j++) {
                i = BaseCanvas.writeInt(data, i, unit.params[j]);
            }
        }
        BaseCanvas.writeShort(data, offset, (short) (i - offset));
        return i - offset;
    }

    private static void readUnit(final Sprite2 unit, final byte[] data, final int offset) {
        // Skips the length and id fields and reads the fields in the order writeUnit wrote them;
        // positions come back with a zero fraction.
        int i = offset + 4;
        unit.type = data[i++];
        unit.flags = BaseCanvas.readInt(data, i);
        i += 4;
        unit.posX = BaseCanvas.readShort(data, i) << 8;
        i += 2;
        unit.posY = BaseCanvas.readShort(data, i) << 8;
        i += 2;
        unit.hp = BaseCanvas.readShort(data, i);
        i += 2;

        unit.attack = BaseCanvas.readShort(data, i);
        i += 2;
        unit.defense = BaseCanvas.readShort(data, i);
        i += 2;
        unit.range = BaseCanvas.readShort(data, i);
        i += 2;
        unit.speed = BaseCanvas.readShort(data, i);
        i += 2;
        unit.cost = BaseCanvas.readShort(data, i);
        i += 2;

        // Links are read only into an existing array, and the count read is this array's length,
        // so it must match the one written.
        if (unit.params != null) {
            for (int j = 0; j < unit.params.length; j++) {
                unit.params[j] = BaseCanvas.readInt(data, i);
                i += 4;
            }
        }
    }

    static final void loadUnit(final Sprite2 unit) {
        final int offset = findRecord(unit.id, unitSaveBuffer, savedUnitCount);
        // When the id is absent, the offset points past the last record, where the buffer is still
        // zero, so the unit is left unchanged.
        if (BaseCanvas.readShort(unitSaveBuffer, offset) > 0) // found
        {
            readUnit(unit, unitSaveBuffer, offset);
        }
    }

    static void saveUnit(final Sprite2 unit) {
        final int offset = findRecord(unit.id, unitSaveBuffer, savedUnitCount);
        // A new record is appended and counted. An existing record is overwritten in place, so it
        // must keep its length or it would run into the record after it.
        if (BaseCanvas.readShort(unitSaveBuffer, offset) == 0) {
            savedUnitCount++;
        }
        writeUnit(unit, unitSaveBuffer, offset);
    }

    static void startShake(final int x, final int y) {
        shakeTime = 7;
        shakeX = x;
        shakeY = y;
    }

    private static void decayShake() {
        if (shakeTime > 0) {
            shakeTime--;
        }
    }

    private static void drawSelectionArc(final int size, final int max_width, final int max_height) {
        if (size <= 0) {
            return;
        }
        // size 7 gives 0 and size 1 gives 36/49 of the maximum; for example, max_width = 64 << 8
        // and size 4 give 16384 * 9 / 49 = 3009, which shifted by 8 is 11 pixels.
        final int w = max_width * (7 - size) * (7 - size) / 49 >> 8;
        final int h = max_height * (7 - size) * (7 - size) / 49 >> 8;
        final int x = w >> 1;
        final int y = h >> 1;
        BaseCanvas.graphics.setColor(0xFF0000);
        // The arc is centred on the shake point, moved by the camera offset and the 20-pixel top
        // margin.
        BaseCanvas.graphics.drawArc(0 + (shakeX + camera.posX >> 8) - x, 20 + (shakeY + camera.posY >> 8) - y, w, h, 0, 360);
    }

    private static void drawBorders(final int first, final int second, final int y) {
        int left = first;
        int right = second;
        // Config.swapSoftKeyLabels swaps the two border values between the left and right sides.
        if (Config.swapSoftKeyLabels) {
            //exchange if needed
            left = second;
            right = first;
        }
        setFontLuminance(4, 1);
        // A value with any of bits 11 to 15 set, or equal to 1, draws nothing on that side.
        if (((left & 0x0000F800) == 0) && left != 0x0001) {
            drawBuffer(4, getText(left), 2, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (((right & 0x0000F800) == 0) && right != 0x0001) {
            drawBuffer(4, getText(right), 175 - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void clearLoaded() {
        for (int i = 0; i < 28; i++) {
            soundsToLoad[i] = 0;
        }
    }

    private static void markLoaded(final int n) {
        // Negative steps are ignored.
        if (n < 0) {
            return;
        }
        soundsToLoad[n] = 1;
    }

    private static void loadResource(final int step) throws Exception {
        // Step 0 opens the store for all 28 steps and drops any sound request held back by
        // playSound.
        if (step == 0) {
            Storage.openStore(28);
            deferredSoundTime = -1L;
            deferSounds = false;
        }
        if (soundsToLoad[step] != 0) {
            // A load failure is ignored, so that step stays unloaded and the sequence goes on.
            try {
                Storage.loadFile("/SETT/8", step);
                if (Config.setSoundLengths) {
                    Storage.setSoundLength(step, DURATIONS[step]);
                }
            } catch (final Exception e) {
            }
        }
        // The last step leaves the screen; every other step lowers stateTick by one.
        if (step == 27) {
            BaseCanvas.exitScreen();
        } else {
            stateTick--;
        }
    }

    private static void unloadResources() throws Exception {
        for (int i = 0; i < 28; i++) {
            // Each release is tried on its own so that one failure does not stop the rest, and the
            // store is closed afterwards.
            try {
                Storage.releaseFile(i);
            } catch (final Exception e) {
            }
        }
        Storage.closeAll();
    }

    static void playSound(final int layer, final int note, final int repeats) {
        // Layer 0 sounds play only while both keyPressedFlag and keyReleasedFlag are set.
        if (!keyPressedFlag && layer == 0) {
            return;
        }
        if (!keyReleasedFlag && layer == 0) {
            return;
        }
        // While the canvas is active and deferSounds is set, the request is only recorded, not
        // played.
        if (BaseCanvas.isActive && deferSounds) {
            // remember the request for later
            deferredSoundTime = System.currentTimeMillis();
            deferredNote = note;
            deferredRepeats = repeats;
            return;
        }
        if (deferSounds) {
            deferSounds = false;
        }
        // Volume is 1 unless NOTE_VOLUMES lists the note.
        byte volume = 1;
        for (int i = 0; i < NOTE_VOLUMES.length; i += 2) {
            if (NOTE_VOLUMES[i] == note) {
                volume = NOTE_VOLUMES[i + 1];
                break;
            }
        }
        Storage.playTone(layer, note, volume, 100, repeats);
    }

    private static void playMusic(final int loop) {
        Storage.playTrack(loop - 0);
    }

    private static void stopMusic() {
        Storage.stopTracks();
    }

    private static int getLevelMusic() {
        // For example, the default level 12 maps to -1 here, which gives 8; levels mapped to 59
        // give 6, or 7 for level 1.
        switch ((TILE_SPRITES[currentLevel])) {
            case 59:
            {
                if (currentLevel == 1) {
                    return 7;
                }
                return 6;
            }

            default:
                return 8;
        }
    }

    private static int getLevelMusicRepeats() {
        // Returns 1 for every level.
        switch ((TILE_SPRITES[currentLevel])) {
            case 59:
            {
                if (currentLevel == 1) {
                    return 1;
                }
                return 1;
            }

            default:
                return 1;
        }
    }

    static int findDirectionIndex(final int n) {
        // Returns the array offset of the triplet, not its ordinal, so callers read the next two
        // bytes at offset + 1 and offset + 2; for example, n = 10 gives 27, and n = 9 gives -1.
        for (int i = 0; i < TRIPLE_TABLE.length; i += 3) {
            if (TRIPLE_TABLE[i] == n) {
                return i;
            }
        }
        return (-1);
    }

    private static void checkRetreat() {
        int screen = 0;
        // Page 5 with menuScreen 19 starts music track 0; page 5 with levelWon set and menuScreen
        // 8 plays sound 3; every other case plays sound 0 on layer 0.
        if (levelWon && BaseCanvas.currentScreen == 5) {
            if (menuScreen == 8) {
                if (levelStats[1] == 0) {
                    screen = 3;
                } else {
                    screen = 3;
                }
            } else if (menuScreen == 19) {
                screen = (-1);
            }
        } else if (BaseCanvas.currentScreen == 5 && menuScreen == 19) {
            screen = (-1);
        }
        if (screen == -1) {
            playMusic(0);
        } else {
            playSound(0, screen, 1);
        }
    }

    private static void updateMode() {
        // Switches gameSpeed between 1 and fastSpeed; for example, with fastSpeed 3, successive
        // calls give 1, 3, 1.
        if (isModeLocked()) {
            gameSpeed = 1;
            return;
        }
        gameSpeed = fastSpeed;
    }

    private static void resetMode() {
        gameSpeed = 1;
    }

    private static boolean isModeLocked() {
        if (gameSpeed != 1) {
            return true;
        }

        return false;
    }

    private static void checkPendingUnit() {
        // Clears the pending id once the sprite is dead, not ready, or has a links[4] of zero or
        // less.
        if (timedSprite < 0) {
            return;
        }
        final Sprite2 u = getSprite(timedSprite);
        if (u == null) {
            return;
        }
        if (u.isDead() || !u.isReady()) {
            timedSprite = (-1);
            return;
        }
        if (u.params[4] > 0) {
            startWriting(null);
            // For example, links[4] = 28 writes the value 2000.
            writeTime(u.params[4] * 1000 / 14, false);
            setFontLuminance(3, 0);
            drawBuffer(3, textBuffer, 0 + 175, 20 + 1, 24);
        } else {
            timedSprite = (-1);
        }
    }

    private static boolean handleBackKey(final int keys) {
        // Key code 4 is consumed; the other keys are left for the caller.
        if (keys == 4) {
            popState();
            checkRetreat();
            return true;
        }
        return false;
    }

    private static void drawPanels() {
        if (backgroundFlags != 0) {
            flushText();
            drawMenuBackground();
            paintFrame(0, 0, 176, 220);
            // The last two entries of menuEntries are the left and right border values.
            drawBorders(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 220 - 3);
            drawFooter();
        }

        if (dirtyFlags != 0) {
            blitBuffer(0 + 0, 0);
        }

        setFontLuminance(3, 0);
        // Frame 282 is drawn in every call, at the screen centre.
        drawBufferClipped(3, getText(282), 176 / 2, (220 / 2), 3, 156, -1);

    }

    private static void initFillBuffer() {
        // One strip of 176 by 20 pixels; fillRect draws taller areas by reusing it several times.
        stripPixels = new int[176 * 20];
        stripColor = (-1);
    }

    private static void fillRect(final int x, final int y, final int w, final int h,
                                 final int rgb, final int alpha8) {
        // alpha8 becomes the top byte of the ARGB colour, and drawRGB is asked to use it.
        final int argb = (alpha8 << 24) | rgb;
        if (stripColor != argb) {
            stripColor = argb;
            for (int i = 0; i < stripPixels.length; i++) {
                stripPixels[i] = argb;
            }
        }
        final int yEnd = y + h;
        // draw in strips of at most 20 rows, the height of the buffer
        for (int cy = y; cy < yEnd; cy += 20) {
            final int chunkH = (cy + 20 > yEnd) ? (yEnd - cy) : 20;
            BaseCanvas.graphics.drawRGB(stripPixels, 0, 176, x, cy, w, chunkH, true);
        }
    }

    // Update and paint of state 9, the menus opened from play.
    private static void updateScreen() {
        switch (menuScreen) {
            case 7:
                pollCardInput();
                handleInput(1);
                break;
            case 10:
                updateTrade();
                handleInput(5);
                break;
            case 13:
                // opened because an objective card changed: the card list comes on top
                if (cardsChanged) {
                    enterScreen(7);
                    break;
                }
                handleInput(15);
                break;
            case 14:
                selectNeighbors();
                handleInput(5);
                break;
            default:
                updateMenuScreen();
                break;
        }
    }

    private static void paintScreen() {
        int before = dirtyFlags;
        int beforeNext = backgroundFlags;
        boolean dirty = dirtyFlags != 0 || backgroundFlags != 0;
        switch (menuScreen) {
            case 7:
                drawCardPanel();
                break;
            case 10:
                drawTradeScreen();
                break;
            case 11:
                drawPlacementPanel();
                break;
            case 14:
                drawSelected();
                break;
            case 15:
                drawNewTypeText();
                break;
            case 16:
                drawOptionList();
                break;
            default:
                // the menus are built in the map's buffer, which ends at 192: the rest is drawn here
                drawCurrentScreen();
                if (dirty) {
                    fillArea(0, 192, 176, 28);
                    drawBorders(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 217);
                }
                return;
        }
        if (dirty) {
            clearScreen();
            drawBorders(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 217);
        }
        // what the drawing asked for again stays asked for
        dirtyFlags &= ~before;
        backgroundFlags &= ~beforeNext;
    }

    // Each frame of play: the objects (several times in fast mode), the status slots, the trial time.
    private static void updatePlayer() {
        for (int i = 0; i < gameSpeed; i++) {
            updateAll();
        }
    }

    private static void updateEnemies() {
        updateStatus();
        // the first tower found brings up the hint about towers, once a campaign
        if (towersFound > 0 && (seenHints & 1) == 0) {
            hintFirstText = 190;
            hintLastText = 192;
            hintBit = 0;
            handleAction(16);
        }
    }

    private static void updateTimers() {
        tickTrialTimer();
    }

    /** After the last page of a message: the level's music again. */
    private static void resumeGame() {
        playSound(0, getLevelMusic(), getLevelMusicRepeats());
    }

    private static void endChapter() {
        handleEvent(23, 0, -1, -1);
    }

    /** Puts the cursor on the tile of a map point (pixels, 8.8). */
    static void scrollTo(int x, int y) {
        setCursor(x / 32 & ~255, y / 16 & ~255);
    }

    private static int nextMarker(int marker) {
        return (marker + 1) % tickerMarkers;
    }

    private static void openQuickMenu() {
        handleAction(12);
    }

    /** Steps the scene; true once all its slots are through. */
    private static boolean hasScriptStep() {
        return stepAll();
    }

    private static void stepScript() {
        releaseAll();
    }

    /** Lays a card of the deck face down (1) or up (0). */
    private static void applyOffer(int card, int down) {
        deck[card].configure(down, down == 0 ? 1 : 0, deck[card].params[1]);
    }

    /** Puts a line on the message ticker; its place (x, y) is a marker that key 16 goes to. */
    static void pushHistory(int kind, int text, int x, int y, int value) {
        for (int i = 19; i > 0; i--) {
            tickerTexts[i] = tickerTexts[i - 1];
            tickerX[i] = tickerX[i - 1];
            tickerY[i] = tickerY[i - 1];
            tickerKinds[i] = tickerKinds[i - 1];
            tickerValues[i] = tickerValues[i - 1];
            tickerShown[i] = tickerShown[i - 1];
        }
        tickerTexts[0] = text;
        tickerX[0] = x;
        tickerY[0] = y;
        tickerKinds[0] = kind;
        tickerValues[0] = value;
        tickerShown[0] = 0;
        if (tickerNewest < 19) {
            tickerNewest++;
        }
        if (tickerLines < 20) {
            tickerLines++;
        }
        if (tickerMarkers < 20) {
            tickerMarkers++;
        }
        dirtyFlags |= 32;
    }

    private static void resetHud() {
        tickerTexts = new int[20];
        tickerX = new int[20];
        tickerY = new int[20];
        tickerKinds = new int[20];
        tickerValues = new int[20];
        tickerShown = new int[20];
        tickerMarkers = 0;
        tickerMarker = 0;
        tickerLines = 0;
        tickerNewest = -1;
        tickerScroll = 0;
        tickerScrollTarget = 0;
    }

    private static void prepareScene() {
        Sprite2.resetSelection();
    }

    /** Play starts: everything is drawn anew, and the level's scene 0 plays if it has one. */
    private static void startLevel() {
        queueStep(indexOfValue(0), 0);
        fullMapRedraw = true;
        dirtyFlags = -1;
        backgroundFlags = -1;
    }

    /** Asks question kind + variant: 39 quit the game (from play), 40 start the campaign again (from the menu). */
    private static void startPlacement(int kind, int variant) {
        showDialog(kind + variant, kind + variant);
    }

    // Boot, step 4 to 6: what stays for the whole run.
    private static void loadUnitTypes() {
        initBuildingTypes();
    }

    private static void initPlayers() {
        allocPlayerStats();
        allocSprites();
    }

    private static void initPaths() {
        initBuffers();
    }

    private static void initCamera() {
        initFillBuffer();
    }

    private static void initHud() {
        initSlotFlags();
    }

    private static void initMenus() {
        initCellFlags();
    }

    /** The menus' texts are loaded: the version goes into the credits, and the texts built from them are built again. */
    private static void initMenuLevel() {
        writeVersion();
        playsLeftText = null;
        settingsData = null;
    }

    // initGame: a level's tables before its objects are placed ...
    private static void clearUnits() {
        initActorList();
    }

    private static void clearEffects() {
        initEffects();
    }

    private static void clearPaths() {
        initPathArrays();
    }

    private static void resetCounters() {
        initSlotFlags();
    }

    private static void resetQueue() {
        initMessages();
    }

    private static void resetMap() {
        allocateBuffers();
        allocTowers();
        allocDeck();
    }

    private static void resetMenus() {
        initCardArrays();
    }

    private static void resetTurn() {
        clearBuildings();
    }

    private static void placeUnits() {
        loadScript();
    }

    private static void placeBuildings() {
        buildRouteTable();
    }

    // ... and after: the new types, the towers, the exchange, the health, the speed, the view
    private static void resetScores() {
        initNewTypes();
    }

    private static void checkNewTypes() {
        refreshNewTypes();
    }

    private static void resetEnemies() {
        towersStanding = towerCount;
    }

    private static void resetResources() {
        initSelection();
    }

    private static void resetHealth() {
        updateHealthState();
    }

    private static void resetTimers() {
        resetMode();
    }

    private static void centerView() {
        followUnit();
    }

    /** The objectives go on the card list. */
    private static void updateHud() {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].type == 9) {
                addCard(effects[i].id, effects[i].params[0], effects[i].id);
            }
        }
    }

    // resetGame: what a level leaves behind
    private static void freeQueue() {
        freeMessages();
    }

    private static void releaseCardList() {
        clearCardArrays();
    }

    private static void dropSceneTables() {
        clearCaches();
    }

    private static void clearLabels() {
        releaseDeck();
    }

    // Menus in play: the pause menu (9) and the quick menu (12)
    private static boolean handlePauseMenuKey(int key) {
        if (key == 25) {
            enterScreen(7);
            return true;
        }
        if (key == 13) {
            enterScreen(13);
            return true;
        }
        return false;
    }

    private static boolean handleQuickMenuKey(int key) {
        if (key == 48 || key == 49) {
            updateMode();
            refresh();
            dirtyFlags = -1;
            backgroundFlags = -1;
            return true;
        }
        if (key == 31) {
            enterScreen(14);
            return true;
        }
        if (key == 14) {
            enterScreen(10);
            return true;
        }
        if (key == 25) {
            enterScreen(7);
            return true;
        }
        return false;
    }

    /**
     * The speed entry of the quick menu names the speed that runs; the upgrades are offered for a
     * selected building that has some.
     */
    private static void refresh() {
        int slot = findNode(menuEntries, 48);
        if (slot == -1) {
            slot = findNode(menuEntries, 49);
        }
        menuEntries[slot] = (short) (menuEntries[slot] & ~0x7ff | (isModeLocked() ? 49 : 48));
        slot = findNode(menuEntries, 31);
        menuEntries[slot] = (short) (Sprite2.selectedIndex >= 0 && Sprite2.isUpgradable(listedActor(Sprite2.selectedIndex))
                ? menuEntries[slot] & ~0x4000 : menuEntries[slot] | 0x4000);
    }

    /** Menus open from play and from scenes, not over the end banner. */
    private static boolean canOpenMenu() {
        return playMode == 0 || playMode == 1;
    }

    /** Counts the entries again after their flags changed. */
    private static void refreshMenu() {
        loadScreen(menuScreen, menuSlot);
    }

    /** Pays for the type chosen on screen 11. */
    private static void commitSelection() {
        spendCost(menuSlot - 1);
    }

    /** The moves the level's rating allows. */
    private static int getMoveLimit() {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].type == 8) {
                return effects[i].params[10];
            }
        }
        return 0;
    }

    /** The worth of the dearest type. */
    private static int maxUnitScore() {
        int max = 0;
        for (int t = 0; t < Sprite2.costs.length; t++) {
            max = Sprite2.costs[t] > max ? Sprite2.costs[t] : max;
        }
        return max;
    }

    // Panels, buttons and labels
    /** A panel: filled, with an edge. */
    private static void paintFrame(int x, int y, int w, int h) {
        fillArea(x, y, w, h);
        graphics.setColor(0xd8b060);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    private static void fillArea(int x, int y, int w, int h) {
        graphics.setColor(0x203050);
        graphics.fillRect(x, y, w, h);
    }

    /** The strip of the soft key labels. */
    private static void clearScreen() {
        fillArea(0, 207, 176, 13);
    }

    /** A page drawn into the buffer (flushText) goes back to the screen. */
    private static void drawFooter() {
        useScreen();
    }

    private static void flushText() {
        useBuffer();
    }

    /** The question about sound fills the screen; the others sit over the screen they belong to. */
    private static void drawBriefing() {
        paintFrame(0, 0, 176, 207);
    }

    private static void clearDialogArea() {
        blitBuffer(0, 0);
        clearScreen();
    }

    /** Step `step` of sprite 61's animation, in its second palette when marked. */
    private static void paintLabel(int anim, int step, int x, int y, int flags, boolean marked) {
        sprite[61].setPaletteIndex(marked ? 1 : 0);
        sprite[61].drawAnimFrame(anim, step, x, y, flags);
        sprite[61].setPaletteIndex(0);
    }

    /** A stock's button: its back (marked: in the second palette) and its icon. */
    private static void paintButton(int stock, int x, int y, boolean back, boolean marked, boolean icon) {
        if (back) {
            sprite[61].drawFrame(25, marked ? 1 : 0, x, y, 0);
        }
        if (icon && stock >= 0) {
            sprite[66].drawFrame(24 + stock, x, y, 0);
        }
    }

    private static void paintButtonSimple(int stock, int x, int y, boolean back) {
        paintButton(stock, x, y, back, false, true);
    }

    /** The screen's title. */
    private static void paintIndicator(int x, int y) {
        setFontLuminance(3, 0);
        drawBuffer(3, getText(menuEntries[0]), x, y, 17);
    }

    /** A number at the upper right of a button. */
    private static void paintTitle(int value, int x, int y) {
        setFontLuminance(4, 0);
        drawNumber(4, value, x + 16, y - 14, 36);
    }

    private static void paintTinted(int frame, int palette, int x, int y) {
        sprite[61].drawFrame(frame, palette, x, y, 0);
    }

    /** A picture of sprite 61 with a number on it. */
    private static void paintEntry(int frame, int x, int y, int value) {
        sprite[61].drawFrame(frame, x, y, 0);
        setFontLuminance(3, 0);
        drawNumber(3, value, x, y, 3);
    }

    /** An amount under a cost's icon, in the second palette when not enough is held. */
    private static void drawAmount(int have, int need, int x, int y) {
        setFontLuminance(4, have < need ? 1 : 0);
        drawNumber(4, need, x, y + 14, 17);
    }

    /** A stock's icon. */
    private static void drawIcon(int stock, int x, int y, boolean mirrored) {
        sprite[66].drawFrame(24 + stock, x, y, mirrored ? 1 : 0);
    }

    /**
     * The current menu's entries as type icons in a column in the box (x, y, w, h), `rows` of them
     * around the current one and from row `first` on; while an entry's counter runs, its type
     * appears with animation 3 of sprite 61.
     */
    private static void drawOptionList(int x, int y, int w, int h, int rows, int first, int[] counters) {
        paintFrame(x, y, w, h);
        int pitch = h / rows;
        int top = menuSlot - 1 - (rows >> 1);
        int last = menuEntries.length - 3 - rows;
        top = top > last ? last : top;
        top = top < 0 ? 0 : top;
        for (int row = first; row < rows && top + row < menuEntries.length - 3; row++) {
            int type = top + row;
            int cy = y + row * pitch + (pitch >> 1);
            if (counters[type] > 0) {
                sprite[61].drawAnimFrame(3, sprite[61].getFrameCount(3) - --counters[type], x + (w >> 1), cy, 0);
            } else {
                sprite[66].drawFrame(type, (menuEntries[type + 1] & 0x7000) != 0 ? 1 : 0, x + (w >> 1), cy, 0);
            }
            if (type + 1 == menuSlot) {
                sprite[61].drawFrame(28, x + (w >> 1), cy, 0);
            }
        }
    }

    private static void drawStatusText() {
        if (tickerLines > 0 && (dirtyFlags & 32) == 0) {
            drawTopPanel();
        }
        drawCostList();
    }

    private static void drawStatusExtras() {
        drawCardTotals();
    }

    // Text measures
    /** A string of the boot text pack /SETT/1. */
    private static byte[] getMenuText(int i) {
        return texts[i];
    }

    /** The space between two lines. */
    private static int getLineHeight(int font) {
        return sprite[font].lineSpacing();
    }

    /** A line of text over a row `height` high, with a line's space above and below. */
    private static int measureLines(int font, int height) {
        return height + sprite[font].height + 2 * getLineHeight(font);
    }

    private static int getLayerHeight(int font) {
        return sprite[font].height;
    }

    private static int getLayerValue(int font) {
        return sprite[font].lineSpacing();
    }

}
