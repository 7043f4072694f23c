/*
 * Keeps a table of up to 250 placed items, each with a sprite kind, bank, position, layer, id and
 * flags, and draws a game view and scrolling tab pages from shared static state. allocateBuffers
 * must run before items are added through addSprite or addMenuItem. buildSpatialIndex then buckets
 * every item into 64 px map cells. collectInRegion gathers one layer's items from a block of
 * cells, sorted by y then x, for drawing with drawSpriteAt. The tab pages are measured by setTab
 * through drawTab with painting off, then painted by drawList, while updateScroll moves the
 * visible window of groups.
 */
package SETT;

public final class GameScreen extends BaseCanvas
{
    static int unitIndex;
    static final int[] costTable = {43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            12000, 12000, 13000};
    static final int[][] emptyGrid = new int[0][];
    static int dirtyFlags;
    static int cursorY2;
    static Sprite[] sprites;
    static int frameCounter;
    static int cursorY;
    static int idleTicks;
    static int levelY;
    static int battleStep;
    static int centerX;
    static byte[] colBuffer;
    static byte[] bankBytes;
    static int[] cellLevels;
    static int[] levelTable;
    static int hitX;
    static int hitY;

    // --- Wrapping background buffer: pixel offset, buffer origin tile and view tile ---
    static int bufferOffsetX = 0;
    static int bufferOffsetY = 0;
    /**
     * Tile column and row the buffer was filled from; drawBackground2 turns the view's distance
     * from them into a pixel offset at 32 px per column and 16 px per row.
     */
    static int bufferCol = 0;
    static int bufferRow = 0;
    static int viewCol = 0;
    static int viewRow = 0;

    /**
     * Set to -1 by setScreenState, pushState, popState and resetStack on every screen change.
     */
    static int stateTick;

    // --- Screen stack: saved screen, argument and mode ---
    static int[] screenStack = new int[8];
    static int[] argStack = new int[8];
    static int[] modeStack = new int[8];
    /**
     * -1 means empty; pushState pre-increments, so the first entry uses slot 0 and at most 8
     * states fit in the arrays.
     */
    static int stackTop = -1;

    // --- Per-item data arrays (250 items) ---
    static int lastTouchTime;
    /**
     * Number of Sprite2 actors in actorList, capped at 20 by addMenuItem.
     */
    static int buttonCount;
    /**
     * Index into sprites for a sprite item, or -1 for an actor item.
     */
    static byte[] objType;
    /**
     * Frame bank for a sprite item; for an actor item, its index in actorList.
     */
    static byte[] bankData;
    /**
     * Layer of each item, matched against kind in collectInRegion.
     */
    static byte[] cellData;
    /**
     * Item x position; the secondary sort key and the x offset used by drawSpriteAt.
     */
    static short[] buildCosts;
    /**
     * Item y position; the primary sort key.
     */
    static short[] atkShorts;
    /**
     * Item id, searched by findSpriteIndex.
     */
    static short[] cardTypeIds;
    /**
     * Bit 1 draws a label below and above the item, bit 2 hides the item's own sprite.
     */
    static byte[] cardFlags;
    /**
     * Per-item mark that collectInRegion sets so an item covering several cells is collected once.
     */
    static byte[] cardData;
    static Sprite2[] actorList;

    // --- Spatial index over 64 px cells ---
    static int animTick;      // grid columns
    static int gridRows;      // grid rows
    /** Item indices grouped by cell, each group sorted by y then x. */
    static short[] cellItems;
    /** Start offset into cellItems for each cell; the extra last entry marks the end. */
    static short[] cellStart;
    static int[] hiscores;          // collected item count per layer
    static short[][] layerObjects;  // collected items per layer
    static int bannerTimer;
    static int buildQueue;

    // --- Scrolling text pages ---
    static final int[] hexOffsets = {5, 6, 5, 4, 5, 4};
    static int menuSelection;
    /**
     * Y of the first visible group; 47 is the top of the text area.
     */
    static int endPos;
    /**
     * Index of the first visible group.
     */
    static int groupCount;
    /**
     * After computeVisibleRange, the y just below the last visible group plus its gap.
     */
    static int currentGroup;
    /**
     * Index of the last visible group.
     */
    static int endBlock;
    /**
     * Measured pixel height of each group in the current tab, filled by the drawGroup methods when
     * not painting.
     */
    static int[] bonusTable2 = new int[10];

    public static int defaultLevel = 5;
    public static int gameDuration = 120000;
    static int stateDelay;
    static int mapWidth;
    static int mapHeight;
    static int[] commandValues;
    static int[] slotValues;
    static int[] hudValues;
    static int frameIndex;
    static short[] cellFlags2;
    static int currentSlot;
    static int screenArg;
    static byte[] screenData;
    static byte[] inputData;

    // Draws the wrapping 224x192 background buffer into the view, split at the wrap edges.
    private static final void drawBackground2()
    {
        // cx and cy are the view's pixel origin; ox and oy are the view's offset inside the
        // 224x192 buffer, wrapped once. For example viewCol 9, bufferCol 3 and bufferOffsetX 40
        // give ox = 6*32 + 40 = 232, wrapped to 8.
        int cx = viewCol * 32, cy = viewRow * 16;
        int ox = (viewCol - bufferCol) * 32 + bufferOffsetX, oy = (viewRow - bufferRow) * 16 + bufferOffsetY;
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
        drawTiles(ox, oy);
    }

    /**
     * Changes screen and restarts its tick at -1 with no delay, leaving the stack as it is.
     */
    private static final void setScreenState(int nextScreen)
    {
        BaseCanvas.currentScreen = nextScreen;
        stateTick = -1;   stateDelay = 0;
    }

    /**
     * Saves the current screen, screenArg and currentSlot, then sets currentSlot to 1;
     * currentScreen is unchanged, so the caller chooses the new screen.
     */
    private static final void pushState()
    {
        stackTop++;
        screenStack[stackTop] = BaseCanvas.currentScreen;
        argStack[stackTop] = screenArg;
        modeStack[stackTop] = currentSlot;
        currentSlot = 1;      stateTick = -1;
    }

    /**
     * Restores the top entry through loadScreen with its saved argument and slot before dropping
     * it, so stackTop must be at least 0.
     */
    private static final void popState()
    {
        BaseCanvas.currentScreen = screenStack[stackTop];
        loadScreen(argStack[stackTop], modeStack[stackTop]);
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
     * lastTouchTime and buttonCount are not reset here.
     */
    private static final void allocateBuffers()
    {
        objType  = new byte[250];
        bankData  = new byte[250];
        cellData   = new byte[250];
        buildCosts = new short[250];
        atkShorts  = new short[250];
        cardTypeIds  = new short[250];
        cardFlags     = new byte[250];
        cardData  = new byte[250];
        actorList = new Sprite2[20];
        hiscores = new int[3];
        layerObjects = new short[3][70];
    }

    /**
     * Also drops the spatial index, so buildSpatialIndex must run again after reallocation.
     */
    private static final void releaseBuffers()
    {
        cellItems = null;
        cellStart = null;
        objType  = null;
        bankData  = null;
        cellData   = null;
        buildCosts = null;
        atkShorts  = null;
        cardTypeIds  = null;
        cardFlags     = null;
        cardData  = null;
        actorList = null;
        hiscores = null;
        layerObjects = null;
    }

    /**
     * Appends a sprite item at slot lastTouchTime and silently drops it once 250 items exist;
     * positions are narrowed to short, while kind, bank and layer are narrowed to byte.
     */
    static void addSprite(int cardType, int cellValue, int objKind, int bankValue, int posX, int posY)
    {
        if (lastTouchTime == 250) return;
        objType[lastTouchTime] = (byte) objKind;
        bankData[lastTouchTime] = (byte) bankValue;
        buildCosts[lastTouchTime] = (short) posX;
        atkShorts[lastTouchTime] = (short) posY;
        cellData[lastTouchTime] = (byte) cellValue;
        cardTypeIds[lastTouchTime] = (short) cardType;
        cardFlags[lastTouchTime] = 0;
        lastTouchTime++;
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
        if (lastTouchTime == 250 || buttonCount == 20) return;
        actorList[buttonCount] = comp;
        // An objType of -1 marks an actor item, and its bankData then holds the actorList index.
        objType[lastTouchTime] = -1;
        bankData[lastTouchTime] = (byte) buttonCount;
        buildCosts[lastTouchTime] = (short) x;
        atkShorts[lastTouchTime] = (short) y;
        cardTypeIds[lastTouchTime] = (short) id;
        cardFlags[lastTouchTime] = 0;
        // Types 0 and 2 go on layer 0 and type 1 on layer 1; drawSprite renders only drawMode
        // above 2, so type 2 actors are indexed but not rendered there.
        switch (data[0]) {
            case 0: actorList[buttonCount].drawMode = 6; cellData[lastTouchTime] = 0; break;
            case 1: actorList[buttonCount].drawMode = 7; cellData[lastTouchTime] = 1; break;
            case 2: actorList[buttonCount].drawMode = 2; cellData[lastTouchTime] = 0; break;
            default: break;
        }
        buttonCount++;
        lastTouchTime++;
    }

    /**
     * Linear search that returns the first item with this id, or -1.
     */
    static int findSpriteIndex(int kind)
    {
        for (int set = 0; set < lastTouchTime; set++)
            if (cardTypeIds[set] == kind) return set;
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
     * into cellItems and records its start in cellStart.
     */
    private static final void buildSpatialIndex()
    {
        bannerTimer = buildQueue = -1;
        // For example mapWidth 10 gives 320 px and (320 + 63) / 64 = 5 columns; mapHeight 7 gives
        // 112 px and 2 rows.
        animTick  = ((mapWidth  << 5) + 64 - 1)  / 64;
        gridRows  = ((mapHeight << 4) + 64 - 1) / 64;
        cellStart = new short[(animTick * gridRows) + 1];
        // With no items cellStart stays all zero, so every cell reads as empty.
        if (lastTouchTime == 0) return;

        short[] cellHeads = new short[animTick * gridRows];
        int[] data0 = new int[4];
        int total = 0;
        for (short i = 0; i < lastTouchTime; i++) {
            // actor entries keep the bounds left in data0 by the previous item
            if (objType[i] >= 0) sprites[objType[i]].getBounds(data0, bankData[i], buildCosts[i], atkShorts[i], 0);
            else { actorList[bankData[i]].getBounds(); }
            int lx = data0[0] / 64, ly = data0[1] / 64;
            if (lx < 0) lx = 0; if (ly < 0) ly = 0;
            int rx = data0[2] / 64, ry = data0[3] / 64;
            if (rx >= animTick) rx = animTick - 1;
            if (ry >= gridRows) ry = gridRows - 1;
            if (rx < lx) continue;
            total += (rx - lx + 1) * (ry - ly + 1);
        }

        // Linked lists per cell: data[node] = item, data[node + 1] = next node (0 ends the list)
        short[] data = new short[(total * 2) + 100];
        short write = 1;
        int entries = 0;
        for (short s = 0; s < lastTouchTime; s++) {
            int lx, ly, rx, ry;
            if (objType[s] >= 0) {
                sprites[objType[s]].getBounds(data0, bankData[s], buildCosts[s], atkShorts[s], 0);
                lx = data0[0] / 64; ly = data0[1] / 64;
                rx = data0[2] / 64; ry = data0[3] / 64;
            } else {
                int[] right = actorList[bankData[s]].getBounds();
                // Actor bounds are shifted right by 8 before the 64 px cell division, unlike
                // sprite bounds.
                lx = (right[0] >> 8) / 64; ly = (right[1] >> 8) / 64;
                rx = (right[2] >> 8) / 64; ry = (right[3] >> 8) / 64;
            }
            if (lx < 0) lx = 0; if (ly < 0) ly = 0;
            if (rx >= animTick) rx = animTick - 1;
            if (ry >= gridRows) ry = gridRows - 1;
            if (rx < lx) continue;
            // Each new node goes to the head of its cell's list, so lists come out in reverse item
            // order until sorted below.
            for (int mi = ly; mi <= ry; mi++) {
                short cell = (short) (lx + mi * animTick);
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
            for (int ix = 0; ix < animTick; ix++) {
                cellStart[cell] = (short) out;
                short cur = cellHeads[cell];
                while (cur != 0) {
                    cellItems[out++] = data[cur];
                    cur = data[cur + 1];
                }
                // Sorts this cell's slice by y, then x.
                sortByKey(cellStart[cell], out - 1, cellItems, atkShorts, buildCosts);
                cell++;
            }
        }
        // Extra end offset, so cell c always spans cellStart[c] up to cellStart[c + 1].
        cellStart[cell] = (short) out;

        // Clears the per-layer counts and marks, so collectInRegion starts with no items
        // collected.
        for (int idx = 0; idx < 3; idx++) hiscores[idx] = 0;
        for (int idx = 0; idx < 250; idx++) cardData[idx] = 0;
    }

    /**
     * x, y, w and h are in cells, with w and h as inclusive extents. The result is
     * layerObjects[kind] holding hiscores[kind] distinct items, sorted by y then x, and at most 70
     * items.
     */
    private static final void collectInRegion(int kind, int x, int y, int w, int h)
    {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // For example animTick 5, x 3 and w 4: 3 + 4 >= 5, so w becomes 1, covering columns 3 and
        // 4.
        if (x + w >= animTick) w = animTick - x - 1;
        if (y + h >= gridRows) h = gridRows - y - 1;
        short[] out = layerObjects[kind];
        // clear the marks of the previous batch of this layer
        for (int idx = 0; idx < hiscores[kind]; idx++) cardData[out[idx]] = 0;
        int hit = 0;
        for (int row = 0; row <= h; row++) {
            int cell = x + (y + row) * animTick;
            for (int col = 0; col <= w; col++) {
                int it = cellStart[cell];
                int end = cellStart[cell + 1];
                for (int p = it; p < end; p++) {
                    short entry = cellItems[p];
                    if (cellData[entry] != kind) continue;
                    if (cardData[entry] == 0) {
                        cardData[entry] = 1;
                        out[hit++] = entry;
                    }
                }
                cell++;
            }
        }
        hiscores[kind] = hit;
        sortByKey(0, hiscores[kind] - 1, out, atkShorts, buildCosts);
    }

    /**
     * pos is an item index, and x, y are added to its stored position. The label is skipped when
     * the selected unit's target[4] equals this item.
     */
    private static final void drawSpriteAt(int pos, int x, int y)
    {
        int dx = x + buildCosts[pos], dy = y + atkShorts[pos];
        boolean flag = (cardFlags[pos] & 1) != 0;
        boolean disabled = false;
        if (Sprite2.selectedIndex >= 0) {
            Sprite2 comp = getUnitAt(Sprite2.selectedIndex);
            if (comp != null && comp.target != null && comp.target[4] == pos) disabled = true;
        }
        if (flag && !disabled) drawLabel(dx, dy);
        if ((cardFlags[pos] & 2) == 0) drawSprite(dx, dy, objType[pos], bankData[pos]);
        if (flag && !disabled) drawLabel(dx, dy);
    }

    /**
     * A negative objKind means an actor; bank is then its actorList index.
     */
    private static final void drawSprite(int x, int y, int objKind, int bank)
    {
        if (objKind >= 0) { sprites[objKind].paint(bank, x, y, 0); return; }
        Sprite2 comp = actorList[bank];
        if (comp.drawMode > 2) comp.render();
    }

    /**
     * Measures the tab's groups into bonusTable2 (drawTab with paint false), scrolls to the top at
     * y 47 and group 0, and finds the visible range. It then sets bit 8, which drawList tests with
     * 0x18.
     */
    private static final void setTab(int level)
    {
        menuSelection = level;
        for (int yX = 0; yX < hexOffsets[menuSelection]; yX++) bonusTable2[yX] = 0;
        drawTab(false, 0, 0, hexOffsets[menuSelection]);
        endPos = 47;
        groupCount = 0;
        computeVisibleRange();
        // The last border value is 6 while a further tab exists and 1 on the last tab.
        cellFlags2[cellFlags2.length - 1] = (short)((menuSelection + 1 < 6) ? 6 : 1);
        dirtyFlags |= 8;
        cursorY2 |= 8;
    }

    /**
     * Keys 251 to 256 map to tabs 0 to 5, so 253 selects tab 2; dirtyFlags -1 forces every redraw.
     */
    private static final boolean tryEnterTab(int key)
    {
        if (key < 251 || key > 256) return false;
        dirtyFlags = -1;
        menuSelection = key - 251;
        enterScreen(18);
        return true;
    }

    /**
     * Action 6 moves to the next tab if there is one and returns true even on the last tab; action
     * 2 passes to handleCommand and then sets currentSlot to the tab number plus 1.
     */
    private static final boolean handleKeyAction(int action)
    {
        switch (action) {
        case 6:
            if (menuSelection + 1 < 6) { menuSelection++; setTab(menuSelection); }
            return true;
        case 2:
            handleCommand(2);
            currentSlot = menuSelection + 1;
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
        if (BaseCanvas.isKeyPressed(1) && (endPos < 47 || groupCount != 0))
            dir = 6;
        else if (BaseCanvas.isKeyPressed(2) && (currentGroup >= 180 || endBlock != hexOffsets[menuSelection] - 1))
            dir = -6;
        if (dir == 0) return;
        endPos += dir;
        currentGroup += dir;
        dirtyFlags |= 16;
        if (dir < 0) {
            // A group whose end has scrolled to 47 or above is dropped. For example endPos 14 with
            // height 30 gives 44 <= 47, so endPos becomes 54 and the next group is first.
            if (endPos + bonusTable2[groupCount] <= 47) {
                endPos += bonusTable2[groupCount] + 10;
                groupCount++;
            }
        } else {
            // Scrolling down past 47 brings the previous group back above endPos.
            if (endPos > 47) {
                groupCount--;
                endPos -= bonusTable2[groupCount] + 10;
            }
        }
        computeVisibleRange();
    }

    /**
     * Starting from the first visible group, adds height + 10 per group until the tab runs out of
     * groups or y passes 180. With endPos 47 and heights 60 and 80, y goes 117 then 207, leaving
     * endBlock 1 and currentGroup 207.
     */
    private static final void computeVisibleRange()
    {
        currentGroup = endPos;
        endBlock = groupCount;
        do {
            currentGroup += bonusTable2[endBlock] + 10;
            endBlock++;
        } while (endBlock < hexOffsets[menuSelection] && currentGroup <= 180);
        endBlock--;
    }

    private static final void drawFullScreen()
    {
        // The frame is repainted only when dirtyFlags is non-zero; the HUD is drawn on every call.
        if (dirtyFlags != 0) {
            drawBackground3();
            clearScreen();
            paintFrame(0, 0, 176, 207);
            setLayerAlpha(3, 0);
            byte[] buf = getFrame(cellFlags2[0]);
            drawBuffer(3, buf, 88, 20, 17, -1, -1);
            drawSlots(103);
            drawBorders(cellFlags2[cellFlags2.length - 2], cellFlags2[cellFlags2.length - 1], 217);
        }
        drawHud(103);
    }

    private static final void drawList()
    {
        // Background and text are repainted only when bit 8 (setTab) or bit 16 (scroll) is set.
        if ((dirtyFlags & 0x18) != 0) {
            drawBackground3();
            clearScreen();
            paintFrame(0, 0, 176, 207);
            setLayerAlpha(3, 0);
            byte[] buf = getFrame(251 + menuSelection);
            drawBuffer(3, buf, 88, 20, 17, -1, -1);
            drawBorders(cellFlags2[cellFlags2.length - 2], cellFlags2[cellFlags2.length - 1], 217);
        }

        int layerAlpha = getLayerValue(4);
        // Clips to the text area, extended upward by getLayerValue(4).
        BaseCanvas.graphics.setClip(12, 47 - layerAlpha, 152, 133 + layerAlpha);
        if ((dirtyFlags & 0x18) != 0)
            drawTab(true, endPos, groupCount, endBlock);
        BaseCanvas.graphics.setClip(0, 0, 176, 220);

        // Scroll arrows
        if (endPos < 47 || groupCount != 0) {
            // The arrow frame alternates every 4 ticks; both arrow conditions match the ones
            // updateScroll tests.
            int frame = (getTickCount() >> 2) & 1;
            paintLabel(10, frame, 88, 45 - layerAlpha, 0, true);
        }
        if (currentGroup >= 180 || endBlock != hexOffsets[menuSelection] - 1) {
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
        switch (251 + menuSelection) {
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
        // acc is a running y. Each group's height goes to bonusTable2 while measuring, followed by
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
            if (!paint) bonusTable2[i] = acc - start;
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
            if (!paint) bonusTable2[i] = acc - start;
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
            if (!paint) bonusTable2[i] = acc - start;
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
            if (!paint) bonusTable2[i] = acc - start;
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
            if (!paint) bonusTable2[i] = acc - start;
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
            if (!paint) bonusTable2[i] = acc - start;
            acc += 10;
        }
    }

    /**
     * Lays out the text frame into layer 4 and returns getScreenHeight() as the entry height;
     * layer 4 is shown and placed at 88, x only when painting.
     */
    private static final int drawEntry(boolean paint, int x, int iconId)
    {
        drawBufferAt(4, getFrame(iconId), 17, 152);
        if (paint) { setLayerAlpha(4, 0); setLayerPosition(4, 88, x); }
        return getScreenHeight();
    }

    /**
     * Height is the largest of the text, the sprite frame and, on tab 1 with kind 66 only,
     * sprites[61] frame 25. When painting, the pictures are centered at 31 on the middle of that
     * height and the text is placed at 50.
     */
    private static final int drawCostEntry(boolean paint, int x, int spriteKind, int spriteIdx, int iconId)
    {
        drawBufferAt(4, getFrame(iconId), 6, 114);
        int flag = -1;
        if (spriteKind == 66 && menuSelection == 1) flag = 25;
        int h = sprites[spriteKind].frameHeight(spriteIdx);
        int h2 = flag != -1 ? (h > sprites[61].frameHeight(25) ? h : sprites[61].frameHeight(25)) : h;
        int h3 = getScreenHeight() > h2 ? getScreenHeight() : h2;
        if (paint) {
            x += h3 >> 1;
            if (flag != -1) sprites[61].drawCentered(25, 31, x);
            sprites[spriteKind].drawCentered(spriteIdx, 31, x);
            setLayerAlpha(4, 0); setLayerPosition(4, 50, x);
        }
        return h3;
    }

    /**
     * Returns the frame height and draws the frame centered half that height below x.
     */
    private static final int drawSlider(boolean paint, int x, int kind, int idx)
    {
        int h = sprites[kind].frameHeight(idx);
        x += h >> 1;
        if (paint) sprites[kind].drawCentered(idx, 88, x);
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
                sprites[67].drawFrame(6, 0, 88, iconY, 0);
            }
            break;
        }
        return h;
    }

}
