/*
 * Runs several menu screens from shared static state: a slot menu read from a per-screen short
 * array, a tree of six-int nodes in buildingLevel, and an exchange screen over ten stock counters
 * in bannerShorts. loadScreen installs a screen's array from mapShortRows, runs that screen's
 * setup and picks a starting slot. handleInput then moves the slot with moveSelection and passes
 * activations to activateItem, which calls a per-screen handler and falls back to handleCommand.
 * The exchange screen steps buildMax through 0, 1 and 2 (target, source, amount) and applies the
 * transfer on the last confirm. Draw routines repaint fully only while dirtyFlags has bit 0x8 or
 * 0x10 set.
 */
package SETT;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    static int frameCounter;
    static final int[] defaultOptions = {1, 0, 0, 2};
    /**
     * Repaint request bits: drawSelected and drawTree test 0x18, the exchange code sets 0x8,
     * selection moves set 0x10, loadScreen adds 0x3E0, and handleCommand stores -1 to set every
     * bit.
     */
    static int dirtyFlags;
    static int cursorY2;
    static SpriteSheet[] sprites;
    static int[] layerColors;
    static int viewX;
    static int viewY;
    static int menuIndex;
    static int queueLength;
    static Graphics graphics;
    static int placementMode;
    static short[] pathBuffer;
    static byte[] tileData;
    static int viewWidth;
    static byte[] textBuffer;
    static int[] stateStack;
    static int routeIndex;
    static int cursorX;
    static int cursorY;
    static short[] eventQueue = new short[128];
    static int[] tabOffsets;
    static int zoomLevel;
    static int animTick;
    static short[] unitHealth;
    static int enemyCount;
    static int fieldWidth;
    static int fieldHeight;
    static int musicTrack;
    static int idleTicks;
    static byte[] mapTiles;
    static byte[] mapOwners;
    static short[] turnOrder;
    static byte[] playerFlags;
    static int stackDepth;
    static int savedState;
    static int stackBase;
    static int menuSelection;
    static int scrollSpeed;
    public static byte[] saveData = null;
    public static byte[] loadData = null;
    static byte[] settingsData;
    static short[] levelScores;
    static boolean gameOver;
    static int[] cardValues;
    static byte[] colorTable;
    static int frameCounter2;
    static int[] slotX;
    static int[] slotY;
    static int[] statValues;
    static int[] tradeRates;
    static int[] tradeAmounts;
    static int[] commandTable;
    static int turnNumber;
    static int phase;
    static boolean paused;
    static int slotCount;
    static boolean soundReady;
    static boolean musicReady;
    /**
     * Tree nodes, six ints each: [0] the cell value, [1] flag bits whose low two bits give the
     * child count, [2..5] indexes of the nodes reached by keys 1 to 4 (negative when there is
     * none). Children are stored depth-first right after their parent.
     */
    static int[] buildingLevel;
    static int buildingCount;
    /**
     * Per-slot animation counter for drawCells: -1 means draw the plain button; a value from 0 up
     * to the frame count plays frames and is advanced by one on every draw.
     */
    static int[] buildingCost;
    /**
     * Exchange cursor: an index 0..9 into bannerShorts, kept on a slot whose bannerBytes1 entry is
     * nonzero.
     */
    static int buildProgress;
    /**
     * Exchange step: 0 picks the target, 1 picks the source, 2 adjusts the amount; resetTradeState
     * returns it to 0.
     */
    static int buildMax;
    static int buildTarget;
    static int buildStart;
    /**
     * Units of the target in the pending exchange; set to 0 on entering step 2 and kept where the
     * source stock can still pay for it.
     */
    static int buildEnd;
    /**
     * Set by initSelection; while true the exchange keys and drawing are active, otherwise key
     * code 3 leaves the screen.
     */
    static boolean cancelPressed;
    /**
     * Number of visible slots, counted once by initTrade; bestRound holds the number of five-wide
     * rows they fill.
     */
    static int bestScore;
    static int bestRound;
    static short[][] mapShortRows;
    /**
     * Entries of the current screen: index 0 is never selected, 1 to length-3 are menu slots, and
     * the last two are extra entries read by keys 19 and 18. The low 11 bits give the command
     * kind. Bits 0x8000, 0x1000 and 0x800 (mask 0x9800) block activation, and the other high bits
     * steer how the selection moves.
     */
    static short[] cellFlags2;
    static int currentSlot;
    static int screenState;
    static int nodeTotal;
    static int hasUnits;
    static int frameBits;
    /**
     * Frame counter that handleInput increases and resets to 0 when the selection moves; drawTree
     * reads its bits to blink the selected node.
     */
    static int cursorSlot;
    /**
     * Countdown before a delayed activation: handleInput lowers it each frame, ignores keys while
     * it is positive, and activates the current slot when it reaches 0.
     */
    static int bonus;
    /**
     * Set by loadScreen in states 5 and 9; while set, confirming a slot starts the 8-frame bonus
     * delay instead of activating at once.
     */
    static boolean cheatOn;
    static int settingIndex;
    static int cardIndex;
    static int towerIndex;
    /**
     * Stock per slot, 0..9. The exchange adds to the target entry and subtracts the cost from the
     * source entry.
     */
    static short[] bannerShorts;
    /**
     * Nonzero entries mark which of the ten slots are visible; every grid walk skips zero entries.
     */
    static byte[] bannerBytes1;
    static byte[] labelBytes;
    static int bannerTimer;
    static byte[] inputBuffer;
    static int tileIndex;
    static int scrollY;
    static int scrollX;
    static int selectionTimer;
    static byte[] itemData;
    static boolean isLooping;
    static boolean isPlaying;
    static boolean hasTouchUI;
    static int scoreValue;
    static int goldAmount;
    static int foodAmount;
    static int woodAmount;
    static int stoneAmount;
    static int ironAmount;

    // Deducts both cost entries of the given type from the resource stock.
    private static void spendCost(int type) {
        for (int n = 0; n < 2; n++) {
            int resource = Sprite2.costResource(type, n);
            int amount = Sprite2.costAmount(type, n);
            bannerShorts[resource] -= amount;
        }
    }

    /**
     * For key code 172, switches the selected unit to the type stored in the current tree node. It
     * pays that type's cost, moves one count from the old type in typeCounts to the new type, and
     * calls handleCommand(2) twice to pop two saved states.
     */
    private static boolean handleTrade(int key) {
        if (key == 172) {
            Sprite2 unit = GameScreen.findUnit(Sprite2.selectedId);
            int type;
            GameScreen.spendCost(type = buildingLevel[buildingCount * 6]);
            // Must run before the attribute is overwritten, because it decrements the count of the
            // unit's old type.
            Sprite2.typeCounts[unit.attributes[1]]--;
            unit.attributes[1] = type;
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
        for (int i = 0; i < buildingLevel.length; i += 6) {
            int cell;
            if (Sprite2.isLocked(cell = buildingLevel[i])) continue;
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
        if (BaseCanvas.isPressed(kind) && (cell = buildingLevel[index]) >= 0 && (buildingLevel[cell * 6 + 1] & 0x8000) == 0) {
            buildingCount = cell;
            GameScreen.updateSideFlags();
            GameScreen.dirtyFlags |= 0x10;
        }
    }

    private static void selectNeighbors() {
        // index is computed once, so all four lookups read the links of the node that was current
        // at entry. If several keys are pressed in one frame, the last one that succeeds decides.
        int index = buildingCount * 6;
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
        int index = buildingCount * 6;
        if ((buildingLevel[index + 1] & 0x2000) != 0) {
            cellFlags2[cellFlags2.length - 1] = 1;
            short[] arrs = cellFlags2;
            arrs[1] = (short)(arrs[1] | 0x800);
        } else {
            cellFlags2[cellFlags2.length - 1] = (short)(cellFlags2[1] & 0x7ff);
            short[] arrs = cellFlags2;
            arrs[1] = (short)(arrs[1] & 0xFFFFF7FF);
        }
        GameScreen.dirtyFlags |= 0x10;
    }

    private static void drawSelected() {
        int cell = buildingLevel[6 * buildingCount];
        // Frame, cost and caption are redrawn only when a full repaint is pending; the tree is
        // redrawn every call, and drawTree limits itself to the selected node in that case.
        if ((dirtyFlags & 0x18) != 0) {
            GameScreen.paintFrame(0, 0, 176, 207);
            GameScreen.paintEntry(10, 88, 65, Sprite2.costOf(cell, 0));
            GameScreen.setLayerAlpha(4, 0);
            drawBufferClipped(4, GameScreen.getFrame(116 + cell), 88, 145, 3, 162, -1);
        }
        GameScreen.drawCurrentCell();
        // The tower entry is added only when flag bits 0x4 and 0x8 are both clear on the selected
        // node.
        if ((buildingLevel[6 * buildingCount + 1] & 0xc) == 0) {
            GameScreen.addTower(88, 183, Sprite2.unitNames[cell], 2, 3, null, Sprite2.unitNames[cell], 1, cell);
        }
    }

    private static void drawCurrentCell() {
        GameScreen.drawTree(0, 88, 23, 44, 0, 0);
    }

    // Draws a node and its children recursively; returns the table index after this subtree.
    private static int drawTree(int index, int x, int y, int width, int offX, int offY) {
        int cell = buildingLevel[index];
        // Children sit 42 pixels lower, and each child's width is half of this node's width but
        // never below 14. For two children with width 44, offset starts at -44 and moves by 88, so
        // the children land at x-44 and x+44 with width 22. A single child keeps offset 0 and sits
        // straight below.
        int count = buildingLevel[index + 1] & 3;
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
        // Blink rate: while bonus is counting down, bit 0 of cursorSlot toggles every frame;
        // otherwise bit 2 toggles every four frames.
        int mode = GameScreen.bonus > 0 ? 0 : 2;
        int free = (cursorSlot >> mode & 1) == 0 ? 1 : 0;
        int frame = 25;
        int kind = 1;
        int flags = buildingLevel[index + 1];
        // && binds tighter than ||. The selected node in the off phase of its blink, or any node
        // with flag 0x4, gets tint 0; flags 0x1000 or 0x8 give tint 2, 0x8000 switches to frame
        // 24, and 0x800 gives tint 3.
        if (index == buildingCount * 6 && free == 0 || (flags & 4) != 0) {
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
        if ((GameScreen.dirtyFlags & 0x18) != 0 || index == buildingCount * 6) {
            GameScreen.paintTinted(frame, kind, x, y);
            if (frame != 24) {
                GameScreen.sprites[66].drawFrame(0 + cell, x, y, 0);
            }
            if ((flags & 4) != 0) {
                GameScreen.sprites[61].drawFrame(58, x, y, 0);
            }
            if (index == buildingCount * 6) {
                GameScreen.sprites[61].drawFrame(28, x, y, 0);
            }
            // The root is drawn with offsets 0,0 and gets no connector; every child has offY 42
            // and always gets one.
            if (offX != 0 || offY != 0) {
                GameScreen.sprites[61].drawFrame(59, x - offX / 2, y - offY / 2, 0);
            }
        }
        return next;
    }

    /**
     * Must run before drawCells or updateTrade, since both index buildingCost. Visible slots start
     * at -1 (plain button) and hidden slots at 0.
     */
    private static void initSelection() {
        GameScreen.buildingCost = new int[10];
        for (int i = 0; i < 10; ++i) {
            if (bannerBytes1[i] != 0) {
                GameScreen.buildingCost[i] = -1;
                continue;
            }
            GameScreen.buildingCost[i] = 0;
        }
        GameScreen.cancelPressed = true;
    }

    private static void clearSelection() {
        GameScreen.buildingCost = null;
    }

    /**
     * buildEnd is left as it is; handleTradeKey sets it to 0 on entering step 2.
     */
    private static void resetTradeState() {
        GameScreen.buildMax = 0;
        GameScreen.buildTarget = -1;
        GameScreen.buildStart = -1;
    }

    private static void initTrade() {
        // A zero step leaves the cursor on slot 0, moving only past hidden slots is not possible
        // here, so slot 0 is the starting cursor.
        GameScreen.buildProgress = GameScreen.stepCell(0, 0, 1);
        GameScreen.resetTradeState();
        GameScreen.bestScore = GameScreen.countCells();
        GameScreen.bestRound = GameScreen.rowOf(bestScore);
    }

    /**
     * Handles key code 3 and reports it as consumed. While the exchange is active it advances or
     * commits the current step; otherwise it pops the screen through handleCommand(2).
     */
    private static boolean handleTradeKey(int key) {
        if (key == 3) {
            if (GameScreen.cancelPressed) {
                switch (GameScreen.buildMax) {
                    case 0: {
                        GameScreen.buildTarget = GameScreen.buildProgress;
                        GameScreen.buildMax = 1;
                        break;
                    }
                    case 1: {
                        // The source must differ from the target and hold at least one ratio's
                        // worth. This guarantees roundedPrice is at least the ratio, and therefore
                        // nonzero, when drawTradeBar divides by it in step 2.
                        if (GameScreen.buildProgress == GameScreen.buildTarget || bannerShorts[GameScreen.buildProgress] < GameScreen.priceRatio(buildTarget, buildProgress)) break;
                        GameScreen.buildStart = GameScreen.buildProgress;
                        GameScreen.buildMax = 2;
                        GameScreen.buildEnd = 0;
                        break;
                    }
                    case 2: {
                        short[] arrs = bannerShorts;
                        int n = GameScreen.buildTarget;
                        // Commit: the target gains buildEnd units and the source pays ratio times
                        // buildEnd. With ratio 6 and amount 2, the target gains 2 and the source
                        // loses 12.
                        arrs[n] = (short)(arrs[n] + GameScreen.buildEnd);
                        arrs = bannerShorts;
                        int n2 = GameScreen.buildStart;
                        arrs[n2] = (short)(arrs[n2] - GameScreen.tradeCost(buildTarget, buildStart, buildEnd));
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
        // Input is ignored while the bonus countdown runs. The animation check below still runs
        // every frame.
        if (GameScreen.cancelPressed && GameScreen.bonus == 0) {
            if (GameScreen.buildMax == 2) {
                int cost;
                if (BaseCanvas.isPressed(3)) {
                    --GameScreen.buildEnd;
                    if (GameScreen.buildEnd < 0) {
                        GameScreen.buildEnd = 0;
                    }
                    GameScreen.dirtyFlags |= 8;
                }
                if (BaseCanvas.isPressed(4)) {
                    // The amount rises only if the source can still pay for one more unit. With
                    // stock 17 and ratio 6, amounts 0, 1 and 2 are allowed, since 3 would cost 18.
                    if ((cost = GameScreen.tradeCost(GameScreen.buildTarget, GameScreen.buildStart, GameScreen.buildEnd + 1)) <= bannerShorts[GameScreen.buildStart]) {
                        ++GameScreen.buildEnd;
                    }
                    GameScreen.dirtyFlags |= 8;
                }
            } else {
                int index;
                int col;
                // Cursor moves use the position among visible slots in a five-wide grid. Left
                // needs column > 0, right needs column < 4 and not the last visible slot, down
                // needs a lower row and up a higher one.
                if (BaseCanvas.isPressed(3) && (col = (index = GameScreen.indexOfCell(GameScreen.buildProgress)) % 5) > 0) {
                    GameScreen.buildProgress = GameScreen.stepCell(GameScreen.buildProgress, -1, 1);
                    GameScreen.dirtyFlags |= 8;
                }
                int index2;
                int col2;
                if (BaseCanvas.isPressed(4) && (col2 = (index2 = GameScreen.indexOfCell(GameScreen.buildProgress)) % 5) < 4 && index2 < bestScore - 1) {
                    GameScreen.buildProgress = GameScreen.stepCell(GameScreen.buildProgress, 1, 1);
                    GameScreen.dirtyFlags |= 8;
                }
                int index3;
                int row3;
                if (BaseCanvas.isPressed(2) && (row3 = (index3 = GameScreen.indexOfCell(GameScreen.buildProgress)) / 5) < bestRound - 1) {
                    GameScreen.buildProgress = GameScreen.stepRow(GameScreen.buildProgress, index3, 1);
                    GameScreen.dirtyFlags |= 8;
                }
                int index4;
                int row4;
                if (BaseCanvas.isPressed(1) && (row4 = (index4 = GameScreen.indexOfCell(GameScreen.buildProgress)) / 5) > 0) {
                    GameScreen.buildProgress = GameScreen.stepRow(GameScreen.buildProgress, index4, -1);
                    GameScreen.dirtyFlags |= 8;
                }
            }
            // Key 6 drops the chosen target, source and amount and returns to step 0.
            if (BaseCanvas.isPressed(6)) {
                GameScreen.resetTradeState();
                GameScreen.dirtyFlags |= 8;
            }
        }
        // Keeps repainting while any visible slot's counter is still within its frame range.
        // drawCells advances the counters, and once they pass the frame count the repaint stops.
        int frames = GameScreen.sprites[61].frameCount(6);
        for (int i = 0; i < 10; ++i) {
            if (bannerBytes1[i] == 0 || GameScreen.buildingCost[i] < 0 || GameScreen.buildingCost[i] > frames) continue;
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
            } while (bannerBytes1[cell] == 0);
        }
        return cell;
    }

    /**
     * Moving a row normally means stepping five visible slots. extra counts the empty places in
     * the last row: 7 visible slots in 2 rows give extra 3.
     */
    private static int stepRow(int cell, int index, int dir) {
        int row = index / 5;
        int extra = 5 * bestRound - bestScore;
        int col = index % 5;
        block5: {
            block4: {
                if (dir < 0) {
                    if (row == bestRound - 1 && extra != 0) {
                        // Moving up from a partial last row steps 5-extra+1 slots. With 7 slots,
                        // index 5 steps back 3 to index 2.
                        return GameScreen.stepCell(cell, dir, 5 - extra + 1);
                    }
                    break block4;
                }
                if (dir > 0) {
                    if (row < bestRound - 2 || extra == 0) break block4;
                    // Moving down into a partial last row steps fewer than five. With 7 slots and
                    // column 2, n = 2/3 + 1 = 1, so the cursor steps 4, from index 2 to index 6.
                    int n = col / (5 - extra + 1);
                    if (col > 0) {
                        ++n;
                    }
                    return GameScreen.stepCell(cell, dir, 5 - n);
                }
                break block5;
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
            if (bannerBytes1[i] == 0) continue;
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
            if (bannerBytes1[i] == 0) continue;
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
     * Frame drawn for the confirm control in each exchange step; any other value of buildMax falls
     * back to the step-0 frame.
     */
    private static int tradeIcon() {
        switch (buildMax) {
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
        short s = Sprite2.levelStats[from][1];
        short s1 = Sprite2.levelStats[to][1];
        if (s * 2 / s1 > 2) {
            return s * 2 / s1;
        }
        return 2;
    }

    /**
     * Source stock rounded down to a whole number of ratios: stock 17 with ratio 6 gives 12.
     */
    private static int roundedPrice(int from, int to) {
        int ratio = GameScreen.priceRatio(from, to);
        return bannerShorts[to] / ratio * ratio;
    }

    private static void drawTradeBar(int x, int y) {
        if (GameScreen.buildMax != 2) {
            return;
        }
        // The bar value is 80 times cost over rounded stock. With ratio 6, stock 17 and amount 1
        // this is 80*6/12 = 40.
        Sprite2.fillBar(48, x, 80, y, 0, 0, 0xFFFFFF, 80 * GameScreen.tradeCost(buildTarget, buildStart, buildEnd) / GameScreen.roundedPrice(buildTarget, buildStart));
        GameScreen.paintLabel(9, GameScreen.getTickCount() >> 2 & 1, 48, x + (y >> 1), 0, false);
        GameScreen.paintLabel(8, GameScreen.getTickCount() >> 2 & 1, 128, x + (y >> 1), 1, false);
    }

    private static void drawTradeScreen() {
        GameScreen.paintFrame(0, 0, 176, 207);
        GameScreen.paintIndicator(88, 17);
        GameScreen.drawCells(2, GameScreen.sprites[3].getHeight() + 25 + 2);
        if (GameScreen.cancelPressed) {
            // -1 marks an empty side. The source appears only once it differs from the target, and
            // in step 2 both sides come from the committed choices.
            int from = -1;
            int to = -1;
            switch (GameScreen.buildMax) {
                case 0: {
                    to = GameScreen.buildProgress;
                    break;
                }
                case 1: {
                    to = GameScreen.buildTarget;
                    if (GameScreen.buildProgress == to) break;
                    from = GameScreen.buildProgress;
                    break;
                }
                case 2: {
                    to = GameScreen.buildTarget;
                    from = GameScreen.buildStart;
                }
            }
            GameScreen.setLayerAlpha(4, 0);
            drawBufferClipped(4, GameScreen.getFrame(162), 63, 122, 17, -1, -1);
            drawBufferClipped(4, GameScreen.getFrame(163), 113, 122, 17, -1, -1);
            int rowY = 122 + (GameScreen.fontHeight() + 12 + 2);
            GameScreen.paintButton(from, 63, rowY, true, false, from != -1);
            GameScreen.paintButton(to, 113, rowY, true, false, to != -1);
            GameScreen.sprites[55].drawFrame(0, 88, rowY, 0);
            if ((GameScreen.buildMax == 1 || GameScreen.buildMax == 2) && from != -1) {
                // Shows the exchange rate: the source side is labelled with its cost per unit and
                // the target side with 1.
                GameScreen.paintTitle(GameScreen.priceRatio(to, from), 63, rowY);
                GameScreen.paintTitle(1, 113, rowY);
            }
            if (GameScreen.buildMax == 2) {
                GameScreen.setLayerAlpha(3, 0);
                GameScreen.drawNumberAt(3, GameScreen.tradeCost(buildTarget, buildStart, buildEnd), 49, rowY, 10);
                GameScreen.drawNumberAt(3, GameScreen.buildEnd, 129, rowY, 6);
            }
            int icon = GameScreen.tradeIcon();
            GameScreen.setLayerAlpha(4, 0);
            GameScreen.drawBufferClipped(4, GameScreen.getFrame(icon), 88, 188, 3, 160, -1);
        }
        if (GameScreen.cancelPressed) {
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
        int frames = GameScreen.sprites[61].frameCount(6);
        for (int cell = 0; cell < 10; ++cell) {
            if (bannerBytes1[cell] == 0) continue;
            // A slot whose counter is still within the frame range plays its animation and
            // advances it by one per draw; all other slots draw a button, highlighted when under
            // the cursor.
            if (GameScreen.buildingCost[cell] >= 0 && GameScreen.buildingCost[cell] < frames) {
                GameScreen.sprites[61].drawAnimFrame(6, GameScreen.buildingCost[cell], x, y, 0);
                int n = cell;
                GameScreen.buildingCost[n] = GameScreen.buildingCost[n] + 1;
            } else {
                GameScreen.paintButton(cell, x, y, true, cell == GameScreen.buildProgress, true);
            }
            GameScreen.setLayerAlpha(3, 0);
            GameScreen.drawNumberAt(3, bannerShorts[cell], x, y + 12 + offset, 17);
            if (cell == GameScreen.buildProgress) {
                GameScreen.sprites[61].drawFrame(28, x, y, 0);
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
        if (BaseCanvas.state == 8) {
            GameScreen.setScreenState(9);
        }
        GameScreen.loadScreen(screen, 1);
    }

    private static void loadScreen(int screen, int slot) {
        short[] cells;
        GameScreen.cellFlags2 = cells = mapShortRows[screen];
        GameScreen.screenState = screen;
        GameScreen.currentSlot = slot;
        // Outside canvas states 5 and 9, only the array, screen id and slot are recorded: no setup
        // runs, nothing is counted and no repaint is requested.
        if (BaseCanvas.state != 5 && BaseCanvas.state != 9) {
            return;
        }
        GameScreen.cheatOn = true;
        switch (screen) {
            case 0: {
                GameScreen.initStart();
                break;
            }
            case 1: {
                GameScreen.setupNextTurn();
                break;
            }
            case 2: {
                GameScreen.initCity();
                break;
            }
            case 7: {
                GameScreen.initCards();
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
                GameScreen.initSettings();
                break;
            }
            case 14: {
                GameScreen.initTiles();
                break;
            }
            case 15: {
                GameScreen.initTowers();
                break;
            }
            case 18: {
                GameScreen.setTab(menuSelection);
            }
        }
        GameScreen.nodeTotal = 0;
        GameScreen.hasUnits = 0;
        int blocked = 0;
        // Counts slots 1 to length-3. nodeTotal counts those without 0x4000, hasUnits also
        // excludes 0x2000 and 0x8000, and blocked counts those of them that also lack 0x1000 and
        // 0x800.
        for (int i1 = 1; i1 <= cellFlags2.length - 3; ++i1) {
            if ((cellFlags2[i1] & 0x4000) != 0) continue;
            ++GameScreen.nodeTotal;
            if ((cellFlags2[i1] & 0x2000) != 0 || (cellFlags2[i1] & 0x8000) != 0) continue;
            ++GameScreen.hasUnits;
            if ((cellFlags2[i1] & 0x1000) != 0 || (cellFlags2[i1] & 0x800) != 0) continue;
            ++blocked;
        }
        if (GameScreen.hasUnits > 0) {
            // 63488 is 0xF800, so this prefers a slot with none of the bits 0x800 to 0x8000. When
            // no such slot exists, moveSelection wraps back and keeps the current one.
            GameScreen.currentSlot = GameScreen.moveSelection(0, 63488, true);
        }
        // Falls back to the looser mask 57344 (0xE000) when the current slot still has one of
        // those bits.
        if (blocked > 0 || (cellFlags2[currentSlot] & 0xE000) != 0) {
            GameScreen.currentSlot = GameScreen.moveSelection(0, 57344, true);
        }
        GameScreen.dirtyFlags |= 8;
        GameScreen.dirtyFlags |= 992;
        GameScreen.cursorY2 |= 8;
        GameScreen.resetEngine();
        GameScreen.frameBits = 0;
        GameScreen.cursorSlot = 0;
    }

    /**
     * Default screens call handleInput(15), which enables the move (2), soft-key (1) and confirm
     * (4) groups and wraparound (8).
     */
    private static void updateScreen2() {
        switch (GameScreen.screenState) {
            case 1: {
                GameScreen.handleInput();
                break;
            }
            case 18: {
                GameScreen.updateScroll();
                break;
            }
            case 2: {
                GameScreen.updateRoute();
                break;
            }
            case 3: {
                GameScreen.updateBanner();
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
        ++GameScreen.frameBits;
        ++GameScreen.cursorSlot;
        // During the countdown all keys are ignored, and when it reaches 0 the slot that is
        // current at that moment is activated.
        if (GameScreen.bonus > 0) {
            --GameScreen.bonus;
            if (GameScreen.bonus == 0) {
                GameScreen.activateItem(cellFlags2[currentSlot]);
            }
            return;
        }
        boolean repeat = (keys & 8) != 0;
        int prev = GameScreen.currentSlot;
        if ((keys & 2) != 0 && GameScreen.hasUnits > 0) {
            if (BaseCanvas.isPressed(1)) {
                // Mask 24576 (0x6000) skips slots with bit 0x2000 or 0x4000. Slots carrying only
                // 0x800, 0x1000 or 0x8000 can still be selected, though they cannot be activated.
                GameScreen.currentSlot = GameScreen.moveSelection(-1, 24576, repeat);
                if (prev != GameScreen.currentSlot) {
                    GameScreen.dirtyFlags |= 0x10;
                    GameScreen.cursorSlot = 0;
                    moved = 1;
                    acted = 1;
                }
            } else if (BaseCanvas.isPressed(2)) {
                GameScreen.currentSlot = GameScreen.moveSelection(1, 24576, repeat);
                if (prev != GameScreen.currentSlot) {
                    GameScreen.dirtyFlags |= 0x10;
                    GameScreen.cursorSlot = 0;
                    moved = 1;
                    acted = 1;
                }
            }
        }
        if ((keys & 1) != 0 && acted == 0) {
            if (BaseCanvas.isPressed(19)) {
                // An extra entry whose value is 1 (as written by updateSideFlags) or that has any
                // 0x9800 bit is not activated.
                if ((cellFlags2[cellFlags2.length - 2] & 0x9800) == 0 && cellFlags2[cellFlags2.length - 2] != 1) {
                    GameScreen.activateItem(cellFlags2[cellFlags2.length - 2]);
                    acted = 1;
                }
            } else if (BaseCanvas.isPressed(18) && (cellFlags2[cellFlags2.length - 1] & 0x9800) == 0 && cellFlags2[cellFlags2.length - 1] != 1) {
                GameScreen.activateItem(cellFlags2[cellFlags2.length - 1]);
                acted = 1;
            }
        }
        if ((keys & 4) != 0 && BaseCanvas.isPressed(5) && acted == 0 && (cellFlags2[currentSlot] & 0x9800) == 0 && GameScreen.hasUnits > 0) {
            if (GameScreen.cheatOn) {
                GameScreen.bonus = 8;
            } else {
                GameScreen.activateItem(cellFlags2[currentSlot]);
            }
        }
        // The move sound plays only when the selection actually changed and the canvas is not in
        // state 8.
        if (BaseCanvas.state != 8 && moved != 0) {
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
        if (BaseCanvas.state == 5 || BaseCanvas.state == 9 || BaseCanvas.state == 6) {
            switch (GameScreen.screenState) {
                case 0: {
                    handled = GameScreen.handleCardKey(kind);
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
                    handled = GameScreen.shouldAutoPlay();
                    break;
                }
                case 5: {
                    handled = GameScreen.isGameOver();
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
                    handled = GameScreen.handleKey2(kind);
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
                    handled = GameScreen.handleAction2(kind);
                    break;
                }
                case 13: {
                    handled = GameScreen.handleIconKey(kind);
                    break;
                }
                case 14: {
                    handled = GameScreen.handleTrade(kind);
                    break;
                }
                case 15: {
                    handled = GameScreen.handleColorKey(kind);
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
        // handleCommand toggles isPlaying for kind 34 before this test runs, so that command
        // sounds only when it turns isPlaying on in state 9.
        if (handled && BaseCanvas.state != 8 && (kind != 34 || BaseCanvas.state == 9 && GameScreen.isPlaying)) {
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
            if (BaseCanvas.state == 5 && GameScreen.screenState == 1) {
                wasCity = true;
            }
            GameScreen.resetEngine();
            GameScreen.popState();
            // -1 sets every bit of both flag words, forcing a full repaint of the screen that has
            // been restored.
            GameScreen.dirtyFlags = -1;
            GameScreen.cursorY2 = -1;
            if (wasCity) {
                GameScreen.checkRetreat();
            }
        } else if (cmd == 3) {
            if (GameScreen.hasUnits > 0) {
                if (GameScreen.cheatOn) {
                    GameScreen.bonus = 8;
                } else {
                    GameScreen.activateItem(cellFlags2[currentSlot]);
                }
            }
        } else if (cmd == 28) {
            GameScreen.startPlacement(39, BaseCanvas.state == 9 ? 0 : 1);
        } else if (cmd == 26) {
            GameScreen.enterScreen(17);
        } else if (cmd == 32) {
            GameScreen.isLooping = !GameScreen.isLooping;
            if (!GameScreen.isLooping) {
                GameScreen.playMusic(0);
            }
            GameScreen.idleTicks = 0;
            GameScreen.dirtyFlags = -1;
            GameScreen.cursorY2 = -1;
        } else if (cmd == 34) {
            GameScreen.isPlaying = !GameScreen.isPlaying;
            if (GameScreen.isPlaying) {
                if (BaseCanvas.state == 5) {
                    GameScreen.checkRetreat();
                }
            } else {
                GameScreen.playMusic(0);
            }
            GameScreen.idleTicks = 0;
            GameScreen.dirtyFlags = -1;
            GameScreen.cursorY2 = -1;
        } else if (cmd == 36) {
            GameScreen.hasTouchUI = !GameScreen.hasTouchUI;
            if (GameScreen.hasTouchUI) {
                GameScreen.vibrate(500);
            }
            GameScreen.idleTicks = 0;
            GameScreen.dirtyFlags = -1;
            GameScreen.cursorY2 = -1;
        } else if (cmd == 44) {
            // The result of commands 44 and 45 depends on frameCounter2; with any value other than
            // 38 or 39, command 44 only requests a repaint.
            if (GameScreen.frameCounter2 == 38) {
                GameScreen.isLooping = true;
                GameScreen.isPlaying = true;
                GameScreen.resetStack();
                GameScreen.setScreenState(3);
            } else if (GameScreen.frameCounter2 == 39) {
                GameScreen.stopMusic();
                GameScreen.setScreenState(12);
            }
            GameScreen.dirtyFlags = -1;
            GameScreen.cursorY2 = -1;
        } else {
            if (cmd != 45) return false;
            if (GameScreen.frameCounter2 == 38) {
                GameScreen.isLooping = false;
                GameScreen.isPlaying = false;
                GameScreen.resetStack();
                GameScreen.setScreenState(3);
            } else {
                GameScreen.handleCommand(2);
            }
            GameScreen.dirtyFlags = -1;
            GameScreen.cursorY2 = -1;
        }
        return true;
    }

    /**
     * The toggle commands 32, 34 and 36 show frame kind when their flag is on and kind+1 when it
     * is off; every other kind maps directly.
     */
    private static byte[] getIcon(int kind) {
        if (kind == 32) {
            return GameScreen.getFrame(GameScreen.isLooping ? kind : kind + 1);
        }
        if (kind == 34) {
            return GameScreen.getFrame(GameScreen.isPlaying ? kind : kind + 1);
        }
        if (kind == 36) {
            return GameScreen.getFrame(GameScreen.hasTouchUI ? kind : kind + 1);
        }
        return GameScreen.getFrame(kind);
    }

    /**
     * Returns the first menu slot (1 to length-3) whose kind bits equal kind, or -1 when none
     * matches.
     */
    private static int findNode(short[] cells, int kind) {
        for (int i1 = 1; i1 <= cells.length - 3; ++i1) {
            if ((cells[i1] & 0x7FF) != kind) continue;
            return i1;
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
        int slot = GameScreen.currentSlot;
        if (dir == 0) {
            if ((cellFlags2[slot] & mask) == 0) {
                return slot;
            }
            dir = 1;
        }
        int step = dir < 0 ? -1 : 1;
        int last = cellFlags2.length - 3;
        while (dir != 0) {
            do {
                if ((slot += step) < 1) {
                    if (!repeat) {
                        return GameScreen.currentSlot;
                    }
                    slot = last;
                } else if (slot > last) {
                    if (!repeat) {
                        return GameScreen.currentSlot;
                    }
                    slot = 1;
                }
                if (slot == GameScreen.currentSlot) {
                    return slot;
                }
            } while ((cellFlags2[slot] & mask) != 0);
            dir -= step;
        }
        return slot;
    }
}
