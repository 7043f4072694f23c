/*
 * Keeps the game screen's shared static state and the helpers that act on it: a road network
 * between units, per-cell map tile states, a save buffer of unit records, sound and resource
 * loading, and a few drawing routines. buildRouteTable links units through their link codes and
 * stores a shortest route for every pair of the first bulletCount units in bannerTexts.
 * upgradeRoute and incrementRoute then raise a route's status and repaint the cells along it
 * through connectUnits, markColumn, markUnitTiles and setTileState. allocSaveBuffer must run
 * before saveUnit or loadUnit, and loadResource expects steps 0 to 27 in order.
 */
package SETT;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    static byte[][] frames;
    static byte[] spriteData;

    static int frameCounter;

    /**
     * Read once, when the class is initialised.
     */
    static final int emptyLength = emptyBytes.length;

    // Byte triplets, looked up by their first entry.
    static final byte[] ICON_TABLE = {
        0, -1, 1,
        1, -1, 1,
        2, -1, 1,
        3, -1, 1,
        4, -1, 1,
        5, -1, 1,
        6, -1, 1,
        7, -1, 1,
        8, -1, 1,
        10, -1, 1,
        11, -1, 1,
        14, -1, 1
    };
    /** Pairs of sound id and the volume it is played with. */
    static final byte[] moveTable = {0, 3, -1, 5, -1, 3, -1, 4, -1, 2, 6, 0, 7, 0, 8, 0};
    /** Sizes handed to the store for each loaded resource. */
    static final int[] costTable = {43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            12000, 12000, 13000};
    /**
     * Indexed by level; getTurnTimeout and getMaxTurns switch on the entry, and -1 falls to their
     * default branch.
     */
    static final int[] rowLimits = {59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, -1, -1};
    /**
     * setTileState subtracts 60 from the entry for the current level to choose the frameData
     * table, so every entry here selects table 0.
     */
    static final int[] bottomFrameIds = {60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60};

    /**
     * Nonzero makes drawPanels draw the status area.
     */
    static int dirtyFlags;

    /**
     * Nonzero makes drawPanels draw the title bar, frame, borders and footer.
     */
    static int cursorY2;

    static Sprite[] sprites;
    static int gridRows;
    static int gridCols;
    static int rowSpans;
    static int rowOffsets;
    static int rowSteps;

    static int frameDelays;
    static int closedCount;

    static int dragStartX2;
    static int selectedIndex;

    static Graphics graphics;

    static int cameraY;
    static int effectCount;

    static int alphaLevel;

    static int centerX;
    static int centerY;
    static int hoverIndex;
    static int hoverX;

    /** Index into the per-level tables. */
    static int level = 12;
    static Sprite2 cursorUnit2;
    static Sprite2 camera;

    static boolean isPaused;
    static boolean dirty;
    static int idleTicks;

    static short[] buildCosts;
    static short[] atkShorts;
    static short[][] layerObjects;
    static int buildQueue;
    public static byte currentLang = -1;

    public static long lastSaveTime = 0;
    public static String errorMessage = null;

    /** Tile frame of each map cell. */
    static byte[] isItemUpgraded;
    /** Map width in tiles. */
    static int mapWidth;
    /** Map cell count. */
    static int mapArea;

    static short[] mapTiles;
    static byte[][] frameData;

    static int deathCount;
    static int frameHeight;

    static boolean hasFocus;

    static short hoverTile;

    /**
     * Shared by the drawing, route and resource helpers as screen-wide state.
     */
    static boolean awaitingInput;
    static int[] itemFlags;
    static int[] bonusTable;

    static boolean dirty2;
    static int[] buildingType;
    static boolean cancelPressed;

    static short[] cellFlags2;

    static int screenState;
    static boolean cheatOn;
    static Sprite2[] cityObjects;
    /**
     * bannerIndex entries of bannerTimes are the sprite ids that drawUnits visits.
     */
    static int bannerCount;
    static short[] bannerShorts;
    static int[] bannerTimes;

    static int bannerIndex;

    /**
     * Kept in the range 0 to 0x1998 by advanceAnimation.
     */
    static int bannerLimit;

    /**
     * Route table: bulletCount by bulletCount byte arrays in row-major order; byte 0 is the
     * status, and the remaining bytes are the unit indices between the two ends.
     */
    static byte[][] bannerTexts;
    /**
     * Number of units that can be route endpoints, which is the first bulletCount entries of
     * units.
     */
    static int bulletCount;
    /**
     * Total number of entries of units in use, route endpoints and link units together.
     */
    static int drawStatPanel;
    static Sprite2[] units;

    /**
     * Save buffer of back-to-back unit records; offsetX counts the records in it.
     */
    static byte[] cardData;
    static int offsetX;
    /**
     * Countdown set to 7 by startShake and lowered by one on each decayShake call.
     */
    static int lastBlink;
    static int shakeX;
    static int shakeY;

    /**
     * One flag per resource step 0 to 27; loadResource loads only the flagged steps.
     */
    static byte[] bannerData;
    static boolean isLooping;
    static boolean isPlaying;

    /**
     * Time at which a sound request was held back by playSound, or -1 after loadResource step 0;
     * labelX and labelY keep that request's note and repeats.
     */
    static long lastTick;
    static int labelX;
    static int labelY;
    static boolean allowBuild;

    /**
     * Holds either 1 or frameBudget; updateMode switches between the two.
     */
    static int fps;
    static int frameBudget;

    /**
     * Sprite id whose timer checkPendingUnit shows, or -1 for none.
     */
    static int frameCount;
    /**
     * Colour that cardRowFlags was last filled with, so fillRect refills it only when the colour
     * changes.
     */
    static int cachedFill;

    static int[] cardRowFlags;

    /**
     * Adds 768 and wraps the sum into the range 0 to 0x1998; for example, 6400 + 768 = 7168 wraps
     * to 7168 - 6553 = 615.
     */
    private static void advanceAnimation() {
        bannerLimit += 768;
        while (bannerLimit >= 0x1999) {
            bannerLimit -= 0x1999;
        }
    }

    private static void drawLabel(final int x, final int y) {
        sprites[67].drawFrame(19, x, y - 10, 0);
    }

    private static void drawUnits() {
        // Camera position is 8-bit fixed point; shifting by 8 gives whole pixels, and 20 is added
        // to the vertical offset.
        final int px = 0 + (camera.posX >> 8);
        final int py = 20 + (camera.posY >> 8);
        for (int i = 0; i < bannerIndex; i++) {
            final Sprite2 u = getSprite(bannerTimes[i]);
            // Sprites with flag bit 0x00800000 set get no label, and neither does the currently
            // selected unit.
            if ((u.flags & 0x00800000) != 0) {
                continue;
            }
            if ((Sprite2.selectedUnitIndex >= 0 && getUnitAt(Sprite2.selectedUnitIndex) == u)) {
                continue;
            }
            // links[4] picks the label's offset from the buildCosts (x) and atkShorts (y) tables.
            final int flap = u.links[4];
            final short ox = buildCosts[flap];
            final short oy = atkShorts[flap];
            drawLabel(px + ox, py + oy);
            drawLabel(px + ox, py + oy);
        }
    }

    static final byte[] getRoute(final int from, final int to) {
        // The entry is null when from equals to or when no route joined the two units during
        // buildRouteTable.
        return bannerTexts[from * bulletCount + to];
    }

    static final int getRouteCost(final int from, final int to) {
        // Returns the last byte of the route, which is the unit index next to `to` on the way from
        // `from`.
        return bannerTexts[from * bulletCount + to][bannerTexts[from * bulletCount + to].length - 1];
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
        return bannerTexts[from * bulletCount + to][1];
    }

    private static int getRouteStatus(final int from, final int to) {
        return bannerTexts[from * bulletCount + to][0];
    }

    private static void setRouteStatus(final int from, final int to, final int level) {
        // Only the low 8 bits of the value are kept in the status byte.
        bannerTexts[from * bulletCount + to][0] = (byte) (level & 0xFF);
    }

    private static void buildRouteTable() {
        int numcity = 0;
        // Sets each unit's index to its array position and counts the units that are not type 7;
        // indices below that count are then treated as route endpoints, so those units are
        // expected to come first in the array.
        for (int i = 0; i < drawStatPanel; i++) {
            units[i].index = i;
            if (units[i].type != 7) {
                numcity++;
            }
        }
        bulletCount = numcity;
        bannerTexts = new byte[numcity * numcity][];

        final int[] cost = new int[drawStatPanel * drawStatPanel];

        int u1;
        // Edges come only from units at or after numcity: each has up to four link codes, and code
        // 0 or an unknown code adds nothing.
        for (u1 = numcity; u1 < drawStatPanel; u1++) {
            for (int i = 0; i < 4; i++) {
                //scan link array for connections
                int u2, tcost;
                if ((u2 = findUnitByCode(units[u1].links[i])) >= 0) {
                    // The edge cost is the whole-pixel straight-line distance, stored in both
                    // directions; two linked units at the same pixel give cost 0, which
                    // shortestPaths reads as no connection.
                    tcost = BaseCanvas.squareRoot((long) ((units[u1].posX >> 8) - (units[u2].posX >> 8))
                            * ((units[u1].posX >> 8) - (units[u2].posX >> 8))
                            + (long) ((units[u1].posY >> 8) - (units[u2].posY >> 8))
                            * ((units[u1].posY >> 8) - (units[u2].posY >> 8)));
                    //add connection with the cost to route table
                    cost[u1 * drawStatPanel + u2] = tcost;
                    cost[u2 * drawStatPanel + u1] = tcost;
                }
            }
        }
        // Routing alg
        for (u1 = 0; u1 < numcity; u1++) {
            final int[] prev = shortestPaths(u1, cost, drawStatPanel);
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
                bannerTexts
                        [u1 * numcity + u2] = new byte[n];
                bannerTexts
                        [u2 * numcity + u1] = new byte[n];
                // Fills bytes 1 to n-1 with every node except u1, one array per direction; for
                // example, with 0-5-6-1 the chain gives path [6,5,0] and n=3, so route 1 to 0
                // becomes [1,6,5] and route 0 to 1 becomes [1,5,6].
                for (int i = 0; i < n - 1; i++) {
                    bannerTexts
                            [u2 * numcity + u1][i + 1] = (byte) path[i];
                    bannerTexts
                            [u1 * numcity + u2][i + 1] = (byte) path[n - i - 1 - 1];
                }
                // Both directions start at status 1.
                bannerTexts
                        [u2 * numcity + u1][0] = 1;
                bannerTexts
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
        for (int i = 0; i < drawStatPanel; i++) {
            if (units[i].id == code) {
                return i;
            }
        }
        return (-1);
    }

    /**
     * finds the nearest of the first bulletCount units to (x,y), given in 8-bit fixed point
     */
    static int findNearestUnit(final int x, final int y) {
        // Returns 0 when no unit qualifies, for example when bulletCount is 0; units of type 6 are
        // skipped, and distances are compared in whole pixels.
        int index = 0, dist = 100000000, val;
        for (int i = 0; i < bulletCount; i++) {
            if (units[i].type != 6
                    && (val = BaseCanvas.squareRoot((long) ((x >> 8) - (units[i].posX >> 8)) * ((x >> 8) - (units[i].posX >> 8))
                    + (long) ((y >> 8) - (units[i].posY >> 8)) * ((y >> 8) - (units[i].posY >> 8)))) < dist) {
                dist = val;
                index = i;
            }
        }
        return index;
    }

    private static boolean isTileFree(final int t) {
        for (int i = 0; i < bulletCount; i++) {
            final Sprite2 u = units[i];
            // Only units of type 2 or 5 can block a tile.
            if ((u.type == 2 || u.type == 5)
                    && u.blocks(t)) {
                return false;
            }
        }
        return true;
    }

    private static void updateTileStates(final int mode) {

        for (int t = 0; t < mapArea; t++) {
            // Cells with mapTiles 0 are left as they are.
            if (mapTiles[t] == 0) {
                continue;
            }
            for (int i = 0; i < frameHeight; i++) {
                // find the list whose first entry is the current tile frame
                if (frameData[mode][i * deathCount] == isItemUpgraded[t]) {
                    // set new state
                    isItemUpgraded[t] = frameData[mode][i * deathCount + mapTiles[t]];
                    // Records the matched row number in bits 3 and up of mapTiles, where
                    // setTileState reads it back; the low 3 bits keep the cell state.
                    mapTiles[t] |= ((i << 3) & 0x0000fff8);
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
        if (t < 0 || t >= mapArea) {
            return (-1);
        }
        //check the vertical and the horizontal neighbour in that direction
        final int total = t + mapWidth * Sprite2.dirRow[dir];
        final int dir1 = t + Sprite2.dirCol[dir];
        if (total < 0 || total >= mapArea || (mapTiles[total] & 0x0007) > 1) {
            light = 1;
        }
        if (dir1 < 0 || dir1 >= mapArea || (mapTiles[dir1] & 0x0007) > 1) {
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
        if (index < 0 || index >= mapArea) {
            return true;
        }
        final int oldState = mapTiles[index] & 7;
        final int data = (mapTiles[index] & 0x0000fff8) >> 3;
        // A cell with state 0 is never changed, and a lower or equal state never replaces a higher
        // one while the cell still shows the frame for its current state.
        if (oldState == 0 || (oldState >= state && frameData[bottomFrameIds[level] - 60][data * deathCount + oldState] == isItemUpgraded[index])) {
            return true; // water, or already at this state or higher
        }
        mapTiles[index] &= ~7;
        mapTiles[index] |= (state & 7);
        if (dir == -1) {
            isItemUpgraded[index] = frameData[bottomFrameIds[level] - 60][data * deathCount + state];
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
            isItemUpgraded[index] = frameData[bottomFrameIds[level] - 60][row * deathCount + state];
        }
        // Only the changed cell is redrawn.
        redrawTiles(index % mapWidth, index / mapWidth, 1, 1);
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
        int i = ((m & 0x7F8) >> 3) + 1;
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
        // A fresh, zero-filled buffer holds no records, so offsetX starts at 0.
        cardData = new byte[1280];
        offsetX = 0;
    }

    private static void freeSaveBuffer() {
        cardData = null;
        offsetX = 0;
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
        if (unit.links != null) {
            for (int j = 0; j < unit.links.length; j++) {
                i = BaseCanvas.writeInt(data, i, unit.links[j]);
            }
        }
        BaseCanvas.writeShort(data, offset, (short) (i - offset));
        return i - offset;
    }

    private static void readUnit(final Sprite2 unit, final byte[] data, final int offset) {
        // Skips the length and id fields and reads the fields in the order writeUnit wrote them;
        // positions come back with a zero fraction.
        int i = offset + 4;
        unit.type = (byte) data[i++];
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
        if (unit.links != null) {
            for (int j = 0; j < unit.links.length; j++) {
                unit.links[j] = BaseCanvas.readInt(data, i);
                i += 4;
            }
        }
    }

    static final void loadUnit(final Sprite2 unit) {
        final int offset = findRecord(unit.id, cardData, offsetX);
        // When the id is absent, the offset points past the last record, where the buffer is still
        // zero, so the unit is left unchanged.
        if (BaseCanvas.readShort(cardData, offset) > 0) // found
        {
            readUnit(unit, cardData, offset);
        }
    }

    static void saveUnit(final Sprite2 unit) {
        final int offset = findRecord(unit.id, cardData, offsetX);
        // A new record is appended and counted. An existing record is overwritten in place, so it
        // must keep its length or it would run into the record after it.
        if (BaseCanvas.readShort(cardData, offset) == 0) {
            offsetX++;
        }
        writeUnit(unit, cardData, offset);
    }

    static void startShake(final int x, final int y) {
        lastBlink = 7;
        shakeX = x;
        shakeY = y;
    }

    private static void decayShake() {
        if (lastBlink > 0) {
            lastBlink--;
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
        // Config.flagB swaps the two border values between the left and right sides.
        if (Config.flagB) {
            //exchange if needed
            left = second;
            right = first;
        }
        int dx = 0;
        setLayerAlpha(4, 1);
        // A value with any of bits 11 to 15 set, or equal to 1, draws nothing on that side.
        if (((left & 0x0000F800) == 0) && left != 0x0001) {
            drawBuffer(4, getFrame(left), 2, y, 36);
        }
        if (((right & 0x0000F800) == 0) && right != 0x0001) {
            drawBuffer(4, getFrame(right), 175 - 2, y, (((36) | 0) | 4));
        }
    }

    private static void clearLoaded() {
        for (int i = 0; i < 28; i++) {
            bannerData[i] = 0;
        }
    }

    private static void markLoaded(final int n) {
        // Negative steps are ignored.
        if (n < 0) {
            return;
        }
        bannerData[n] = 1;
    }

    private static void loadResource(final int step) throws Exception {
        // Step 0 opens the store for all 28 steps and drops any sound request held back by
        // playSound.
        if (step == 0) {
            Storage.openStore(28);
            lastTick = -1L;
            allowBuild = false;
        }
        if (bannerData[step] != 0) {
            // A load failure is ignored, so that step stays unloaded and the sequence goes on.
            try {
                Storage.loadFile("/SETT/8", step);
                if (Config.flagS) {
                    Storage.setFileSize(step, costTable[step]);
                }
            } catch (final Exception e) {
            }
        }
        // The last step leaves the screen; every other step lowers idleTicks by one.
        if (step == 27) {
            BaseCanvas.exitScreen();
        } else {
            idleTicks--;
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
        // Layer 0 sounds play only while both isLooping and isPlaying are set.
        if (!isLooping && layer == 0) {
            return;
        }
        if (!isPlaying && layer == 0) {
            return;
        }
        // While the canvas is active and allowBuild is set, the request is only recorded, not
        // played.
        if (BaseCanvas.isActive && allowBuild) {
            // remember the request for later
            lastTick = System.currentTimeMillis();
            labelX = note;
            labelY = repeats;
            return;
        }
        if (allowBuild) {
            allowBuild = false;
        }
        // Volume is 1 unless moveTable lists the note.
        byte volume = 1;
        for (int i = 0; i < moveTable.length; i += 2) {
            if (moveTable[i] == note) {
                volume = moveTable[i + 1];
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

    private static int getTurnTimeout() {
        // For example, the default level 12 maps to -1 here, which gives 8; levels mapped to 59
        // give 6, or 7 for level 1.
        switch ((rowLimits[level])) {
            case 59:
            {
                if (level == 1) {
                    return 7;
                }
                return 6;
            }

            default:
                return 8;
        }
    }

    private static int getMaxTurns() {
        // Returns 1 for every level.
        switch ((rowLimits[level])) {
            case 59:
            {
                if (level == 1) {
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
        for (int i = 0; i < ICON_TABLE.length; i += 3) {
            if (ICON_TABLE[i] == n) {
                return i;
            }
        }
        return (-1);
    }

    private static void checkRetreat() {
        int screen = 0;
        // Page 5 with screenState 19 starts music track 0; page 5 with dirty2 set and screenState
        // 8 plays sound 3; every other case plays sound 0 on layer 0.
        if (dirty2 && BaseCanvas.currentPage == 5) {
            if (screenState == 8) {
                if (buildingType[1] == 0) {
                    screen = 3;
                } else {
                    screen = 3;
                }
            } else if (screenState == 19) {
                screen = (-1);
            }
        } else if (BaseCanvas.currentPage == 5 && screenState == 19) {
            screen = (-1);
        }
        if (screen == -1) {
            playMusic(0);
        } else {
            playSound(0, screen, 1);
        }
    }

    private static void updateMode() {
        // Switches fps between 1 and frameBudget; for example, with frameBudget 3, successive
        // calls give 1, 3, 1.
        if (isModeLocked()) {
            fps = 1;
            return;
        }
        fps = frameBudget;
    }

    private static void resetMode() {
        fps = 1;
    }

    private static boolean isModeLocked() {
        if (fps != 1) {
            return true;
        }

        return false;
    }

    private static void checkPendingUnit() {
        // Clears the pending id once the sprite is dead, not ready, or has a links[4] of zero or
        // less.
        if (frameCount < 0) {
            return;
        }
        final Sprite2 u = getSprite(frameCount);
        if (u == null) {
            return;
        }
        if (u.isDead() || !u.isReady()) {
            frameCount = (-1);
            return;
        }
        if (u.links[4] > 0) {
            startWriting((byte[]) null);
            // For example, links[4] = 28 writes the value 2000.
            writeTime(u.links[4] * 1000 / 14, false);
            setLayerAlpha(3, 0);
            drawBuffer(3, spriteData, 0 + 175, 20 + 1, 24);
        } else {
            frameCount = (-1);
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
        if (cursorY2 != 0) {
            drawTitleBar();
            paintFrame(0, 0, 176, 220);
            // The last two entries of cellFlags2 are the left and right border values.
            drawBorders(cellFlags2[cellFlags2.length - 2], cellFlags2[cellFlags2.length - 1], 220 - 3);
            drawFooter();
        }

        if (dirtyFlags != 0) {
            drawStatus(0 + 0, 0);
        }

        setLayerAlpha(3, 0);
        // Frame 282 is drawn in every call, at the screen centre.
        drawBufferClipped(3, getFrame(282), 176 / 2, (220 / 2), 3, 156, -1);

    }

    private static void initFillBuffer() {
        // One strip of 176 by 20 pixels; fillRect draws taller areas by reusing it several times.
        cardRowFlags = new int[176 * 20];
        cachedFill = (-1);
    }

    private static void fillRect(final int x, final int y, final int w, final int h,
                                 final int rgb, final int alpha8) {
        // alpha8 becomes the top byte of the ARGB colour, and drawRGB is asked to use it.
        final int argb = (alpha8 << 24) | rgb;
        if (cachedFill != argb) {
            cachedFill = argb;
            for (int i = 0; i < cardRowFlags.length; i++) {
                cardRowFlags[i] = argb;
            }
        }
        final int yEnd = y + h;
        // draw in strips of at most 20 rows, the height of the buffer
        for (int cy = y; cy < yEnd; cy += 20) {
            final int chunkH = (cy + 20 > yEnd) ? (yEnd - cy) : 20;
            BaseCanvas.graphics.drawRGB(cardRowFlags, 0, 176, x, cy, w, chunkH, true);
        }
    }

}
