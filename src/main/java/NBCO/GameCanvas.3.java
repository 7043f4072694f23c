package NBCO;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.CMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    static char[] cells;
    static char[] labelChars;
    static int curIndex;
    static char[] extraChars;
    static char[] auxChars;
    static int auxIndex;
    static int auxCount;
    static int auxValue;
    static char[] linkTable;
    static int[] textureIds;
    static int[] textureRefCounts;
    static Sprite[] textureSprites;
    static int loadedDataId = -1;

    public static CMIDlet midlet;
    public static GameCanvas instance = null;
    public static Thread gameThread = null;

    public static Graphics screenGraphics = null;  // draw calls go here
    public static boolean running = true;           // true while the canvas is hidden; no frames are drawn
    public static int frameCount;
    public static long lastFrameTime;   // timestamp of last frame (wall clock)

    public static int randomSeed;
    public static int playerIndex;
    public static int activeSlot;
    public static int[] unitFlags;
    public static int[] blockOffsets;
    public static int selectedIndex;
    public static byte[] chars;
    public static int bufferPos;
    public static byte[][][] tiles;
    public static byte[] mapData;
    public static int[] dataOffsets;
    public static Sprite[] tiles_sprites = new Sprite[3];
    public static int cursorRow;
    public static int cursorCol;
    public static int cursorRow2;
    public static int cursorCol2;
    public static short[] tiles_battle;
    public static boolean needsRedraw;
    public static byte cursorMode;
    public static byte[] optionData;
    public static byte[] bottomBanner;
    public static boolean optionFlag;
    public static boolean cursorLocked;
    public static byte[] nameBuffer;
    public static int scrollOffset;
    public static int scrollLimit;
    public static boolean flagSet;
    public static short baseX;
    public static short baseY;
    public static short baseZ;
    public static int zoomLevel;
    public static int roundCount;
    public static int playerSide;
    public static int moveCount;
    public static int activeSide;
    public static int actionCount;
    public static int scoreValue;
    public static int bonusValue;
    public static byte[][] frameTable;
    public static byte[] unitCounts;
    /**
     * This copies playerSide once at class load, when it is still 0. Later changes to playerSide
     * are not tracked.
     */
    static int initialSide = GameCanvas.playerSide;
    static int sideIndex = 0;
    public static short[] unitStats;
    public static short[][] actionTable;
    public static Sprite overlaySprite;
    public static int cellCount;
    public static int pageIndex;
    public static int timerValue;
    public static int dirtyFlags;
    public static int dirtyMask;
    public static byte[][] tileData2;
    public static int mapColumns;
    public static int mapRows;
    public static byte[] activeUnitData;
    public static byte[] saveBuffer;
    public static boolean decoded;
    public static boolean aiPending;
    public static byte[][][] unitRecords;
    public static byte[][][] bankMapB;
    public static byte[][][] attackMarks;
    public static int currentSide;
    public static int boardSide;
    public static int menuIndex;
    public static byte[] aiBuffer;
    public static int gameMode;
    public static int cursorPosX;
    public static int cursorPosY;
    public static int resourceCount;
    public static int[] lastCursorX;
    public static int[] lastCursorY;
    public static int activeStageId;
    public static boolean blink;
    public static int animUnit;
    public static byte[][] sectionData;
    public static int[][] gridValues;
    public static int dataCount;
    public static int stepCount;
    /**
     * Index 0 is +x, 1 is -y, 2 is -x and 3 is +y.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};
    public static int savedMode;
    public static Image backBuffer;
    public static Graphics backGraphics2;
    public static int bannerIdA;
    public static int bannerIdB;
    public static boolean exiting;
    public static boolean aboutShown;
    public static boolean debugMode;
    public static int musicTimer;
    public static byte lastDigit;
    public static String currentTitle;
    public static byte[] timerLabel;

    // Each index owns 4 link records of 10 chars; returns the offset of the matching record.
    private static int findLink(int depth, int key, int type) {
        // Records for index curIndex - depth start at 40 chars per index. With curIndex 3 and
        // depth 1, the search begins at offset 80. It returns -1 when none of the 4 records
        // matches both type and key.
        int offset = (curIndex - depth) * 4 * 10;
        for (int n = 0; n < 4; n++) {
            if (linkTable[offset + 0] == type && linkTable[offset + 1] == key) {
                return offset;
            }
            offset += 10;
        }
        return -1;
    }

    // Marks a cell and follows its links while the cells are flagged as linked.
    private static void markChain(int depth, int cell) {
        // Every cell is marked at least once. The link bit 0x400 is read from the cell just
        // marked, and 65535 in field 1 ends the chain.
        boolean linked;
        do {
            cells[5 + cellIndex(depth, cell)] |= 0x100;
            linked = (cells[5 + cellIndex(depth, cell)] & 0x400) != 0;
        } while ((cell = cells[1 + cellIndex(depth, cell)]) != 65535 && linked);
    }

    private static void refreshMarks() {
        // Depth runs from 0 to curIndex inclusive. Callers must first rule out curIndex == 65535,
        // which means no index is set.
        for (int n = 0; n <= curIndex; n++) {
            markChain(n, cells[2 + labelChars[curIndex - n]]);
        }
    }

    private static void loadDataFile(int id) {
        loadData(readDataBytes(id));
        loadedDataId = id;
    }

    private static void pollKeys() {
        if (hasKeyInput()) {
            pressKey(6);
        }
        if (isKeyHeld(1024)) {
            pressKey(0);
        }
        if (isKeyHeld(4096)) {
            pressKey(1);
        }
        if (isKeyHeld(2048)) {
            pressKey(2);
        }
        if (isKeyHeld(8192)) {
            pressKey(3);
        }
        if (isKeyHeld(4)) {
            pressKey(0);
        }
        if (isKeyHeld(256)) {
            pressKey(1);
        }
        if (isKeyHeld(16)) {
            pressKey(2);
        }
        if (isKeyHeld(64)) {
            pressKey(3);
        }
        if (isKeyHeld(32)) {
            pressKey(4);
        }
        if (isKeyHeld(262144)) {
            pressKey(4);
        }
        if (isKeyHeld(131072)) {
            pressKey(4);
        }
        if (isKeyHeld(65536)) {
            pressKey(5);
        }
    }

    private static void initTextureSlots() {
        textureIds = new int[32];
        textureRefCounts = new int[32];
        textureSprites = new Sprite[32];
        for (int n = 0; n < 32; n++) {
            textureIds[n] = -1;
            textureRefCounts[n] = 0;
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
                textureRefCounts[free] = 1;
                return;
            }
            textureRefCounts[slot]++;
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
            textureRefCounts[slot]--;
        }
    }

    private static void purgeTextures() {
        for (int n = 0; n < 32; n++) {
            if (textureIds[n] != -1 && textureRefCounts[n] == 0) {
                textureIds[n] = -1;
                textureRefCounts[n] = 0;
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
            sprite.setBounds(0, 0, -1, -1);
            sprite.frameCache = null;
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
                horizontal = 4;
                break;
            case 8192:
                horizontal = 8;
                x += width;
                break;
            default:
                horizontal = 1;
                x += width >> 1;
                break;
        }
        int anchor;
        switch (flags & 0xc000) {
            case 16384:
                anchor = horizontal | 0x20;
                y += height;
                break;
            case 32768:
                anchor = horizontal | 0x10;
                break;
            default:
                anchor = horizontal | 2;
                y += height >> 1;
                break;
        }
        // Only bits 12-15 are cleared, so every other bit counts toward the font index into
        // tiles_sprites.
        int font = flags & ~0xf000;
        tiles_sprites[font].colorIndex = color;
        // Layout must run before the draw so the text is wrapped to width.
        tiles_sprites[font].layoutText(getSectionBytes((short) textId), width, true);
        tiles_sprites[font].drawWrappedText(graphics, getSectionBytes((short) textId), x, y, anchor);
    }

    private static boolean isInsideBoard(int col, int row) {
        // In mode 4 the last column is excluded, along with 3 rows: the top 3 when boardSide is 0,
        // the bottom 3 when it is 1. With 10 rows and boardSide 1, rows 0-6 are inside.
        if (col >= 0 && col < mapColumns - (gameMode == 4 ? 1 : 0) && row >= (gameMode == 4 && boardSide == 0 ? 3 : 0)
                && row < mapRows - (gameMode == 4 && boardSide == 1 ? 3 : 0)) {
            return true;
        }
        return false;
    }

    public GameCanvas() {
        backBuffer = Image.createImage(176, 220);
        backGraphics2 = backBuffer.getGraphics();
        this.setFullScreenMode(true);
        instance = this;
        unitFlags = new int[16];
        blockOffsets = new int[16];
        chars = new byte[256];
        activeSlot = -1;
        bufferPos = 0;
        curIndex = 65535;
        cellCount = 0;
        baseX = -1;
        baseY = -1;
        baseZ = -1;
        loadDataInfo();
        pushState(0);
    }

    public final synchronized void showNotify() {
        cursorRow = 0;
        cursorRow2 = 0;
        if (curIndex != 65535) {
            refreshMarks();
        }
        running = false;
        notifyState(activeSlot, 7);
        // Playback resumes only for tracks 134-136 when sound is enabled.
        if (checkKeyCode(savedMode) != -1) {
            SoundPlayer.play(savedMode);
        }
    }

    public final void hideNotify() {
        cursorRow2 = 0;
        // The track is saved before notifyState sends event 6, which stops the sound.
        savedMode = SoundPlayer.currentTrack;
        running = true;
        notifyState(activeSlot, 6);
    }

    public final void run() {
        // Frames are painted no faster than every 250 / 3 = 83 ms, about 12 per second.
        // lastFrameTime is also reset in paint. Clearing gameThread ends the loop, which then
        // stops audio and destroys the MIDlet.
        lastDigit = getMusicStatus(0);
        lastFrameTime = System.currentTimeMillis();
        while (gameThread != null) {
            Thread.yield();
            if (running || System.currentTimeMillis() - lastFrameTime < 250L / 3L) {
                continue;
            }
            repaint();
            serviceRepaints();
        }
        stopAudio(currentTitle);
        midlet.destroyApp(true);
    }

    private static int checkKeyCode(int i) {
        if (!SoundPlayer.enabled) {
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
        cursorRow = cursorRow2;
        cursorRow2 = 0;
        cursorCol2 = 0;
        screenGraphics = null;
        notifyState(activeSlot, 2);
        screenGraphics = backGraphics2;
        notifyState(activeSlot, 3);
        if (!aboutShown && needsRedraw) {
            drawBanners();
        }
        gameGraphics.setClip(0, 0, 176, 220);
        gameGraphics.drawImage(backBuffer, 0, 0, 20);
        frameCount++;
    }

    private static void drawBanners() {
        // Banners sit in the bottom 10 rows. Anchor 36 (BOTTOM | LEFT) places optionData at the
        // left, and 40 (BOTTOM | RIGHT) places bottomBanner at the right.
        screenGraphics.setClip(0, 210, 176, 10);
        if (optionData != null) {
            tiles_sprites[0].colorIndex = cursorMode;
            tiles_sprites[0].drawText(screenGraphics, optionData, 1, 220, 36);
        }
        if (bottomBanner != null) {
            tiles_sprites[0].colorIndex = cursorMode;
            tiles_sprites[0].drawText(screenGraphics, bottomBanner, 175, 220, 40);
        }
        needsRedraw = false;
    }

    private static void setBanners(byte[] banner1, byte[] banner2) {
        if (optionData != banner1 || bottomBanner != banner2) {
            needsRedraw = true;
        }
        optionData = banner2;
        bottomBanner = banner1;
    }

    private static void setBannerIds(int i, int j) {
        bannerIdA = i;
        bannerIdB = j;
        // Ids are compared as shorts, so both -1 and 0xFFFF mean no banner.
        byte[] bytes = (short) bannerIdA != -1 ? getSectionBytes((short) bannerIdA) : null;
        byte[] bytes2 = (short) bannerIdB != -1 ? getSectionBytes((short) bannerIdB) : null;
        setBanners(bytes, bytes2);
    }

    private static int readUnsigned(byte[] data, int i) {
        return data[i] & 0xff;
    }

    /**
     * Big-endian. writeInt below uses the same order and returns the offset just past the four
     * bytes.
     */
    private static int readInt2(byte[] data, int i) {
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
     * The state stack lives in unitFlags with activeSlot as its top, and bit 31 marks a state that
     * has received its start event. blockOffsets is indexed by slot + 1, so with 16 entries at
     * most 15 states can be nested. The bufferPos saved here is restored by popState, so buffer
     * space taken while this state is on top is given back when it is popped.
     */
    private static void pushState(int i) {
        if (activeSlot >= 0 && (unitFlags[activeSlot] & 0x80000000) != 0) // state started flag
        {
            unitFlags[activeSlot] &= 0x7fffffff;
            notifyState(activeSlot, 4);
        }
        unitFlags[++activeSlot] = i;
        blockOffsets[activeSlot + 1] = bufferPos;
        notifyState(activeSlot, 0);
    }

    /**
     * Order matters: a started state gets stop (4) before pop (1). The slot is then cleared to -1
     * and bufferPos rewinds to its value at the matching push.
     */
    private static void popState() {
        if ((unitFlags[activeSlot] & 0x80000000) != 0) // state started flag
        {
            unitFlags[activeSlot] &= 0x7fffffff;
            notifyState(activeSlot, 4);
        }
        notifyState(activeSlot, 1);
        unitFlags[activeSlot--] = -1;
        bufferPos = blockOffsets[activeSlot + 1];
    }

    private static void replaceState(int i, boolean flag) {
        if (activeSlot >= 0) {
            popState();
        }
        if (flag) {
            while (activeSlot >= 0) {
                popState();
            }
        }
        pushState(i);
    }

    // Events: 0 push, 1 pop, 2 update, 3 draw, 4 stop, 5 start, 6 hide, 7 show.
    public static void notifyState(int slot, int event) {
        switch (event) {
            case 2: // update
                if ((unitFlags[activeSlot] & 0x80000000) == 0) // state not yet started
                {
                    unitFlags[activeSlot] |= 0x80000000;
                    selectedIndex = 0;
                    notifyState(slot, 5);
                }
                if (inMenuState()) {
                    boolean wasLocked = cursorLocked;
                    cursorLocked = handleSelect();
                    // Entering the locked cursor sets every dirty bit (65535) for one full redraw.
                    // The state handler is then skipped for as long as the lock holds.
                    if (cursorLocked) {
                        if (!wasLocked) {
                            flagSet = true;
                            dirtyMask = 65535;
                            dirtyFlags = 65535;
                        }
                        return;
                    } else {
                        if (activeStageId != -1) {
                            // 393248 is 32 | 131072 | 262144, the three masks that pollKeys maps
                            // to pressKey(4).
                            if (actionTable[activeStageId][3] == 8 && hasKeyInput() || isKeyHeld(393248)) {
                                blink = true;
                            }
                            return;
                        } else {
                            if (wasLocked) {
                                dirtyMask = 65535;
                                dirtyFlags = 65535;
                            }
                            if (aiPending && (unitFlags[activeSlot] & 0x7fffffff) != 7 && saveBuffer == null) {
                                if (isKeyHeld(393248)) {
                                    decoded = true;
                                    animUnit = -1;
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
                    if (needsRedraw) {
                        clipFullScreen();
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 209, 176, 11);
                    }
                    return;
                }
                break;

            case 6: // hide notify
                SoundPlayer.stop();
                break;

            case 7: // show notify
                debugMode = true;
                if (inMenuState()) {
                    exiting = true;
                    if (curIndex == 65535) {
                        if (bannerIdA != 4364 && bannerIdB != 4364) {
                            return;
                        }
                        openMenu();
                    } else {
                        switch (cells[2 + labelChars[curIndex]]) {
                            case '\001':
                                switchSlot(4);
                                break;
                            case '\031':
                                switchSlot(30);
                                break;
                            case '%':
                                switchSlot(42);
                                break;
                        }
                    }
                    flagSet = true;
                    dirtyMask = 65535;
                    dirtyFlags = 65535;
                    refreshMarks();
                } else if (curIndex != 65535) {
                    refreshMarks();
                    if (cells[2 + labelChars[curIndex]] == '\377') {
                        switchSlot(260);
                    }
                    if (cells[2 + labelChars[curIndex]] == '\u0105') {
                        switchSlot(266);
                    }
                    if (cells[2 + labelChars[curIndex]] == '\023') {
                        switchSlot(24);
                    }
                    if (cells[2 + labelChars[curIndex]] == '\031') {
                        switchSlot(30);
                    }
                }
                needsRedraw = true;
                break;
        }

        // A draw that arrives before the state has started only clears the banner strip (rows
        // 209-219) and never reaches the handler.
        if (event == 3 && (unitFlags[activeSlot] & 0x80000000) == 0) // state not yet started
        {
            if (needsRedraw) {
                clipFullScreen();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 209, 176, 11);
            }
        } else {
            dispatchState(unitFlags[activeSlot] & 0x7fffffff, slot, event);
            switch (event) {
                case 2: // update
                    // selectedIndex counts update frames since the state started. If the handler
                    // replaced the state, the new top is started in this same frame with the count
                    // back at 0.
                    selectedIndex++;
                    if ((unitFlags[activeSlot] & 0x80000000) == 0) // state not yet started
                    {
                        unitFlags[activeSlot] |= 0x80000000;
                        selectedIndex = 0;
                        notifyState(slot, 5);
                    }
                    break;
                case 3: // draw
                    if (inMenuState() && needsRedraw) {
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
                dispatchEvent(event);
                break;
            case 4:
                handleEvent(event);
                break;
            case 5:
                handleMenuEvent(event);
                break;
            case 6:
                runWaitPhase(event);
                break;
            case 7:
                runPhase(event);
                break;
            case 9:
                runMovePhase(event);
                break;
            case 10:
                handleCommand(event);
                break;
            case 11:
                handleTurnEvent(event);
                break;
            case 12:
                handleExtraState(event);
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
        if (tiles_sprites == null || tiles_sprites[2] == null) {
            return;
        }
        tiles_sprites[2].colorIndex = 1;
        if (timerLabel == null) {
            byte abyte0[] = getSectionBytes(0xa7e);
            timerLabel = new byte[abyte0.length + 3];
            System.arraycopy(abyte0, 0, timerLabel, 0, abyte0.length);
            timerLabel[timerLabel.length - 3] = 32;
        }
        // Seconds, rounded, as two digits
        int time = (musicTimer + 500) / 1000;
        timerLabel[timerLabel.length - 2] = (byte) (48 + time / 10);
        timerLabel[timerLabel.length - 1] = (byte) (48 + time % 10);
        screenGraphics.setClip(48, 27, 80, 15);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(48, 27, 80, 15);
        screenGraphics.setColor(0xc0c0c0);
        // drawRect covers width + 1 pixels, so 79x14 outlines exactly the 80x15 area filled above.
        // The text is centred at 88 = 48 + 80 / 2.
        screenGraphics.drawRect(48, 27, 79, 14);
        tiles_sprites[2].drawText(screenGraphics, timerLabel, 88, 32, 17);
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
        playerIndex = 1664525 * playerIndex + 1013904223;
        return (playerIndex >>> 16) % i;
    }

    private static int randomRangeStatic(int min, int max) {
        return nextRandomStatic(1 + max - min) + min;
    }

    private static byte[] formatMessage(byte[] index) {
        int count = 0;
        int usedHandler = 0;
        for (int i = 0; i < index.length; i++) {
            byte b;
            // A '%' followed by another '%' emits a single '%'. Other escapes are wrapped in the
            // bytes 1,1 ... 1,0, and unknown letters emit only those wrappers. The input is
            // returned unchanged when it has no '%'; otherwise the result is an exact-length copy
            // of nameBuffer.
            if ((b = index[i]) == 37) {
                b = index[++i];
                usedHandler = 1;
                if (b != 37) {
                    nameBuffer[count++] = 1;
                    nameBuffer[count++] = 1;
                    switch (b) {
                        case 108: // 'l' — value for playerSide
                            // One byte per value, so only values 0 to 9 give a digit.
                            nameBuffer[count++] = (byte) (48 + aiBuffer[playerSide]);
                            break;

                        case 111: // 'o' — value for activeSide
                            nameBuffer[count++] = (byte) (48 + aiBuffer[activeSide]);
                            break;

                        case 115: // 's' — selected unit name (unitStats)
                            if (activeUnitData != null) {
                                byte abyte1[] = getSectionBytes(unitStats[activeUnitData[1] * 12 + 0]);
                                for (int j3 = 0; j3 < abyte1.length; j3++) {
                                    nameBuffer[count++] = abyte1[j3];
                                }
                            }
                            break;

                        // A tile is written as the row letter, '-', then the 1-based column. Y 2
                        // with X 9 gives "C-10". Columns are correct for X from 0 to 18.
                        case 116: // 't' — last cursor tile of the current side
                            nameBuffer[count++] = (byte) (65 + lastCursorY[currentSide]);
                            nameBuffer[count++] = 45;
                            if (lastCursorX[currentSide] >= 9) {
                                nameBuffer[count++] = 49;
                            }
                            nameBuffer[count++] = (byte) (48 + (lastCursorX[currentSide] + 1) % 10);
                            break;

                        case 99: // 'c' — cursor tile
                            nameBuffer[count++] = (byte) (65 + cursorPosY);
                            nameBuffer[count++] = 45;
                            if (cursorPosX >= 9) {
                                nameBuffer[count++] = 49;
                            }
                            nameBuffer[count++] = (byte) (48 + (cursorPosX + 1) % 10);
                            break;
                    }
                    nameBuffer[count++] = 1;
                    nameBuffer[count++] = 0;
                    continue;
                }
            }
            nameBuffer[count++] = b;
        }

        if (usedHandler != 0) {
            byte abyte0[] = new byte[count];
            System.arraycopy(nameBuffer, 0, abyte0, 0, abyte0.length);
            return abyte0;
        } else {
            return index;
        }
    }

    private static void clearTable() {
        for (int i = 0; i < tileData2.length; i++) {
            for (int j = 0; j < tileData2[i].length; j++) {
                tileData2[i][j] = -1;
            }
        }
    }

    private static void initEntity(int bank, int unit) {
        byte[] record;
        (record = unitRecords[bank][unit])[0] = (byte) unit;
        record[1] = frameTable[bank][unit];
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
            bankMapB[bank][record[0]][j] = 100;
        }
        if (record[1] == 16 || record[1] == 8 || record[1] == 10 || record[1] == 9 || record[1] == 17 || record[1] == 18 || record[1] == 12 || record[1] == 11) {
            record[8] = (byte) (byte) (record[8] | 1);
        }
    }

    private static boolean isMonsterType(byte[] record) {
        switch (record[1]) {
            case 19:
            case 20:
            case 21:
            case 22: // '\026'
                return true;
        }
        return false;
    }

    private static void endGame() {
        cellCount = 1;
        // When lastDigit is 0 the run loop ends and the app is destroyed. Otherwise the whole
        // stack is replaced by state 0.
        if (lastDigit == 0) {
            gameThread = null;
        } else {
            replaceState(0, true);
        }
    }

    private static boolean inMenuState() {
        int state = unitFlags[activeSlot] & 0x7fffffff;
        // The started bit is stripped first, so states 4-13 count whether or not they have
        // started.
        if (4 <= state && state <= 13) {
            return true;
        }
        return false;
    }

    private static boolean isStageValid() {
        if (zoomLevel >= 0 && zoomLevel < 19) {
            return true;
        }
        return false;
    }

    private static void enterPause() {
        // aboutShown stops paint from redrawing the banners.
        aboutShown = true;
        replaceState(1, true);
        releaseResources();
    }

    private static void resetAll2() {
        updateState();
        moveCameraToCursor();
    }

    /**
     * The unit covers entry 3 of its type's stats in cells from (record[2], record[3]) in
     * direction record[4]. Placed at (2,5) in direction 0 with length 3, it covers x 2-4. Querying
     * (4,5) returns 2, and a cell not covered returns -1.
     */
    private static int findEntity(byte[] record, int j, int his) {
        int k = record[2];
        int l = record[3];
        byte byte0 = dirX[record[4]];
        byte byte1 = dirY[record[4]];
        int j1 = unitStats[record[1] * 12 + 3];
        for (int i2 = 0; i2 < j1; i2++) {
            if (j == k && his == l) {
                return i2;
            }
            k += byte0;
            l += byte1;
        }

        return -1;
    }

    private static byte[] findEntityAt(int side, int tx, int ty) {
        byte abyte1[][] = unitRecords[side];
        byte byte0 = unitCounts[side];
        for (int j = 0; j < byte0; j++) {
            byte abyte3[];
            if ((abyte3 = abyte1[j])[5] < -3) {
                continue;
            }
            if (findEntity(abyte3, tx, ty) != -1) {
                return abyte3;
            }
        }

        return null;
    }
}
