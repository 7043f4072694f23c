/*
 * One object of the map: the player's cursor, a building site, a building, a walker, a road flag,
 * a tower, a card, an objective or a map item; and the rule tables all of them share.
 *
 * Object types (the record types of a level's object file, GameScreen.loadScript):
 *   1 cursor, 2 building site, 5 building, 6 walker, 7 road flag, 18 tower, 20 card on the map,
 *   29 and 30 cards of the deck, 4 map item, 8 the level's starting stock, 9 objective,
 *   23 find; others are drawn and animated only.
 * params: the values a record gives, kept per object; their meaning depends on the type:
 *   sites and buildings: [0], [1] (record) the types the object may become, as cleared bits
 *     (types 0-15 in [0], 16-22 in [1]), [4] its group (site) or type (building); then
 *     [1] its type (-1: none yet), [18] the type last chosen, [32] damage dealt
 *   walker: [26] the building it stands at, [27] the one it walks to (-1: none)
 *   road flag: [0]-[3] the ids of the objects its roads lead to
 *   tower: [0] state (0 shown, 1 idle, 2 hidden, 3 destroyed), [1] kind, [2] level, [3] health,
 *     [4] its map item, [5], [6] its place
 *   cards: [0] 1 once drawn, [1] kind, [2] frames left to show
 *   stock: [0]-[9] the starting stock, [10] the moves the rating allows
 *   objective: [0] its text, [4] the stock it counts, [5] the amount wanted, [6] 1 once met
 */
package SETT;

import javax.microedition.lcdui.Graphics;

final class Sprite2 {
    /** Rows per group: [0] the walkers' sheet, [1] the animation while standing, [2] while walking. */
    static short[][] animationTable;
    /**
     * Rows per type (23): [0] how many may exist (0: any), [1], [2] the stocks it costs, [3], [4]
     * the amounts, [5], [6] the types it needs (100: none), [7] the level it comes with (1 is level
     * 0; 0: always), [8] the type it is built from (-1: none), [9] its group, [10] its sheet,
     * [15] the stock it opens for exchange (100: none), [21] its frame.
     */
    static short[][] unitTypes;
    /** Rows per stock (10): [0] its icon, [1] its worth in exchange. */
    static short[][] stockTypes;
    /** Per type: a building's damage, defence, range (pixels) and a walker's speed (pixels a frame, 8.8). */
    static short[] attackTable;
    static short[] defenseTable;
    static short[] rangeTable;
    static short[] speedTable;
    /** Per type: its worth, the amounts it costs together. */
    static int[] costs;
    /** Per type: how many objects have it. */
    static int[] typeCounts = new int[23];
    /** Scratch marks of appendRequirements. */
    static byte[] marks = new byte[23];
    /** Per card kind: sheet, palette, whether it may be laid face down. */
    static final short[] typeTable = { 53, 0, 0, 53, 1, 1 };
    /** The cursor's sheet and palette. */
    static final int[] cursorSprite = { 67, 0 };
    /** Row and column steps of the eight directions, 0 up, then clockwise. */
    static final int[] dirRow = { -1, -1, 0, -1, 1, 1, 0, 1 };
    static final int[] dirCol = { 0, 1, 1, -1, 0, -1, -1, 1 };

    static Sprite[] sprites;
    /** The view: posX, posY are the offset of the map on the screen. */
    static Sprite2 camera;
    /** The marker drawn on the selected object. */
    static Sprite2 effectUnit;
    static Sprite2 selected;
    static int selectedIndex = -1;
    /** The actor a press of 5 found (-1: none), so the press moves nothing. */
    static int hoveredTarget = -1;
    static int movesUsed;
    static int turnsUsed;
    static int baseValue;
    static boolean needsRedraw;
    /** Set when a tower falls or an objective is met: the level may be won. */
    static boolean needsRefresh;

    private static final int HIDDEN = 0x800000;
    private static final int MOVING = 0x200000;
    private static final int DOOR = 40 << 8;
    private static Graphics g;
    private static int[] regions = new int[40];
    private static int regionCount;
    private static Sprite2 shooter;
    private static int shotX;
    private static int shotY;
    private static int shotTime;

    int type;
    int id;
    int posX;
    int posY;
    int flags;
    int order;
    int drawMode;
    int deckIndex;
    short tag;
    int tileX;
    int tileY;
    int frame;
    int index;
    int hp;
    int attack;
    int defense;
    int range;
    int speed;
    int cost;
    int[] params;

    private int sprite = -1;
    private int anim = -1;
    private int buildMask;
    private int group;
    private byte[] route;
    private int step;
    private int command;
    private int commandA;

    /** The view. */
    Sprite2() {
        type = -1;
    }

    /** A counter that only animates: its frame steps each update. */
    Sprite2(int type, int x, int y, int id) {
        this.type = type;
        this.id = id;
        posX = x << 8;
        posY = y << 8;
    }

    Sprite2(int type, int[] values, int sprite, int x, int y, int id) {
        this.type = type;
        this.id = id;
        this.sprite = sprite;
        posX = x << 8;
        posY = y << 8;
        params = new int[values != null && values.length > 40 ? values.length : 40];
        if (values != null) {
            System.arraycopy(values, 0, params, 0, values.length);
        }
        flags = 1;
        switch (type) {
        case 2:
        case 5:
            buildMask = (~params[1] & 0xffff) << 16 | ~params[0] & 0xffff;
            group = type == 2 ? params[4] : unitTypes[params[4]][9];
            params[1] = type == 2 ? -1 : params[4];
            params[18] = 0;
            refresh(false);
            break;
        case 6:
            params[27] = -1;
            anim = animationTable[0][1];
            speed = speedTable[0];
            range = rangeTable[0];
            break;
        case 7:
        case 8:
        case 9:
        case 18:
        case 31:
            flags = HIDDEN;
            break;
        case 20:
        case 29:
        case 30:
            params[1] = params[0];
            params[0] = 0;
            flags = HIDDEN;
            break;
        default:
            break;
        }
    }

    static void setGraphics(Graphics graphics) {
        g = graphics;
    }

    /** Builds the tables derived from the loaded ones. */
    static void initTables() {
        costs = new int[unitTypes.length];
        for (int t = 0; t < costs.length; t++) {
            costs[t] = unitTypes[t][3] + unitTypes[t][4];
        }
    }

    static int spriteInfo(int kind, int field) {
        return typeTable[kind * 3 + field];
    }

    static boolean isFlippable(int kind) {
        return spriteInfo(kind, 2) != 0;
    }

    /** Scripts write types from 1. */
    static int toIndex(int type) {
        return type - 1;
    }

    /** The objective (effects index) with the id, or -1. */
    static int indexOf(int id) {
        for (int i = 0; i < GameScreen.effectCount; i++) {
            if (GameScreen.effects[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    static int getCost(int type, int n) {
        return unitTypes[type][3 + n];
    }

    static int costResource(int type, int n) {
        return unitTypes[type][1 + n];
    }

    static int getUnitCost(int type) {
        return costs[type];
    }

    static int levelOf(int type) {
        return unitTypes[type][7];
    }

    /** A type comes with a later level. */
    static boolean isLocked(int type) {
        return unitTypes[type][7] > GameScreen.currentLevel + 1;
    }

    static boolean isMaxed(int type) {
        return unitTypes[type][0] > 0 && typeCounts[type] >= unitTypes[type][0];
    }

    /** Every type the type needs exists. */
    static boolean isAvailable(int type) {
        for (int k = 5; k <= 6; k++) {
            int need = unitTypes[type][k];
            if (need != 100 && typeCounts[need] == 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether some object has the type, or, with orAllowed, the level allows it. */
    static boolean isUnlocked(int type, boolean orAllowed) {
        return typeCounts[type] > 0 || orAllowed && !isLocked(type);
    }

    /** Whether type b is built from a, directly or through others (or is a). */
    static boolean isConnected(int a, int b) {
        for (int t = b; t >= 0; t = unitTypes[t][8]) {
            if (t == a) {
                return true;
            }
        }
        return false;
    }

    /** Writes the names of the types still missing for the type, and of those they need. */
    static void appendRequirements(int type) {
        for (int k = 5; k <= 6; k++) {
            int need = unitTypes[type][k];
            if (need != 100 && typeCounts[need] == 0 && marks[need] == 0) {
                marks[need] = 1;
                GameScreen.writeChar('\n');
                GameScreen.writeBytes(GameScreen.getText(93 + need));
                appendRequirements(need);
            }
        }
    }

    static boolean isAlive(Sprite2 unit, boolean typed) {
        return (unit.flags & HIDDEN) == 0 && (!typed || unit.params[1] >= 0);
    }

    /** The health icon of a health state (0 poor to 2 good): the best comes first. */
    static int rankIndex(int state) {
        return 2 - state;
    }

    /** 1 up-right, 3 up-left, 5 down-left or 7 down-right, from the first point to the second. */
    static int directionBetween(int x1, int y1, int x2, int y2, boolean any) {
        if (y2 < y1) {
            return x2 >= x1 ? 1 : 3;
        }
        return x2 >= x1 ? 7 : 5;
    }

    static void drawProgress(Sprite sheet, int anim, int x, int y, int done, int total) {
        sheet.drawAnimFrame(anim, done * sheet.getFrameCount(anim) / total, x, y, 0);
    }

    /** A w x h bar at (x, y) in colour back with an edge, filled to width `filled` in colour fill. */
    static void fillBar(int x, int y, int w, int h, int back, int edge, int fill, int filled) {
        g.setColor(back);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        g.fillRect(x, y, filled < w ? filled : w, h);
        g.setColor(edge);
        g.drawRect(x, y, w, h);
    }

    /** The size of the ring drawn where the map shook. */
    static int getViewX() {
        return 64 << 8;
    }

    static int getViewY() {
        return 32 << 8;
    }

    static void resetAll() {
        needsRedraw = true;
        needsRefresh = false;
    }

    static void resetSelection() {
        selected = GameScreen.mapCursor;
        selectedIndex = -1;
    }

    static void resetOrders() {
        movesUsed = 0;
        turnsUsed = 0;
    }

    static void resetTargets() {
        hoveredTarget = -1;
        shotTime = 0;
    }

    static void resetAnimations() {
        baseValue = 0;
    }

    /** A scene begins: the walkers stop where they are. */
    static void resetBuffers() {
        for (int i = 0; i < GameScreen.unitCount; i++) {
            Sprite2 u = GameScreen.units[i];
            if (u.type == 6 && u.params[27] >= 0) {
                u.params[26] = GameScreen.findNearestUnit(u.posX, u.posY - DOOR);
                u.params[27] = -1;
                u.route = null;
            }
        }
    }

    static void resetCache() {
        for (int t = 0; t < typeCounts.length; t++) {
            typeCounts[t] = 0;
        }
    }

    static void resetEffects() {
        effectUnit = null;
    }

    static void resetPaths() {
        regionCount = 0;
    }

    static void resetTimers() {
        shotTime = 0;
    }

    static void resetGroups() {
        selected = null;
        selectedIndex = -1;
    }

    /** Once the level is set up: the cursor starts on the first building. */
    static void updateAll() {
        for (int i = 0; i < GameScreen.unitCount; i++) {
            if (GameScreen.units[i].type == 5) {
                GameScreen.scrollTo(GameScreen.units[i].posX, GameScreen.units[i].posY);
                return;
            }
        }
    }

    /** Every frame of play: the level is won once no tower stands and every objective is met. */
    static void updateShared() {
        if (needsRedraw) {
            needsRedraw = false;
            GameScreen.dirtyFlags |= 960;
        }
        if (shotTime > 0) {
            shotTime--;
        }
        if (!needsRefresh) {
            return;
        }
        needsRefresh = false;
        if (GameScreen.towersStanding > 0) {
            return;
        }
        for (int i = 0; i < GameScreen.effectCount; i++) {
            Sprite2 e = GameScreen.effects[i];
            if (e.type == 9 && e.params[6] == 0) {
                return;
            }
        }
        GameScreen.handleEvent(23, 0, -1, -1);
    }

    /** The marker on the selected object. */
    static void renderOverlays() {
        if (selected != null && selected != GameScreen.mapCursor && effectUnit != null) {
            sprites[61].drawFrame(28 + (effectUnit.frame >> 3 & 1), screenX(selected), screenY(selected), 0);
        }
    }

    /** The shot of a building at a tower, for a few frames. */
    static void renderMarkers() {
        if (shotTime > 0) {
            g.setColor(0xffff00);
            g.drawLine(screenX(shooter), screenY(shooter), shotX + (camera.posX >> 8), shotY + (camera.posY >> 8) + 20);
        }
    }

    private static int screenX(Sprite2 s) {
        return s.posX + camera.posX >> 8;
    }

    private static int screenY(Sprite2 s) {
        return (s.posY + camera.posY >> 8) + 20;
    }

    /** A region of the map (pixels): a walker entering it first puts the text `id` on the ticker. */
    static void addRegion(int id, int x1, int y1, int x2, int y2) {
        if (regionCount * 5 < regions.length) {
            regions[regionCount * 5] = id;
            regions[regionCount * 5 + 1] = x1;
            regions[regionCount * 5 + 2] = y1;
            regions[regionCount * 5 + 3] = x2;
            regions[regionCount * 5 + 4] = y2;
            regionCount++;
        }
    }

    /** Gives the tiles of a rectangle (pixels) the terrain. */
    static void setZone(int terrain, int x, int y, int w, int h) {
        GameScreen.setTilesInRect(x << 8, y << 8, w << 8, h << 8, terrain);
    }

    /** Shows (layer 15) or hides (layer 0) the object with the id. */
    static void setLayer(int id, int layer) {
        int i = GameScreen.findSpriteById(id);
        if (i >= 0) {
            GameScreen.getSprite(i).drawMode = layer;
            GameScreen.getSprite(i).flags = layer == 0 ? GameScreen.getSprite(i).flags & ~1 : GameScreen.getSprite(i).flags | 1;
        }
    }

    /** Takes the buildings of a type off the map. */
    static void despawn(int type) {
        for (int i = 0; i < GameScreen.unitCount; i++) {
            Sprite2 u = GameScreen.units[i];
            if (u.type == 5 && u.params[1] == type) {
                u.flags = HIDDEN;
                typeCounts[type]--;
            }
        }
    }

    /** Sends the selected walker along the roads to the building nearest (x, y). */
    static void moveTo(int x, int y) {
        Sprite2 u = selected;
        if (u == null || u.type != 6 || u.params[27] >= 0) {
            return;
        }
        int from = u.params[26];
        int to = GameScreen.findNearestUnit(x, y);
        byte[] route;
        if (from == to || (route = GameScreen.getRoute(from, to)) == null) {
            return;
        }
        u.route = route;
        u.step = 1;
        u.params[27] = to;
        u.anim = animationTable[0][2];
        movesUsed++;
        GameScreen.incrementRoute(from, to);
    }

    /**
     * On a press of 5: on the selected site or building, names the screen that acts on it (11:
     * choose a type; 12: the quick menu, which offers a building's upgrades); else selects the
     * actor nearest the cursor and gives -1.
     */
    static int pendingAction() {
        Sprite2 s = selectedIndex >= 0 ? GameScreen.listedActor(selectedIndex) : null;
        if (s != null && GameScreen.isWithinRange(GameScreen.mapCursor.posX, GameScreen.mapCursor.posY, s.posX, s.posY, 12288, 6144)) {
            if (s.type == 2) {
                return 11;
            }
            if (isUpgradable(s)) {
                return 12;
            }
        }
        int slot = GameScreen.findNearestActor(selectedIndex, false);
        hoveredTarget = slot;
        if (slot >= 0) {
            selectedIndex = slot;
            selected = GameScreen.listedActor(slot);
        }
        return -1;
    }

    /** A building whose type has upgrades in the tree. */
    static boolean isUpgradable(Sprite2 s) {
        for (int k = 0; s.type == 5 && k < GameScreen.typeTree.length; k += 6) {
            if (GameScreen.typeTree[k] == s.params[1] && (GameScreen.typeTree[k + 1] & 3) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Takes the type's picture and figures; counted, a new type also opens its stock for exchange. */
    void refresh(boolean counted) {
        int t = params[1];
        if (t < 0) {
            return;
        }
        sprite = unitTypes[t][10];
        frame = unitTypes[t][21];
        attack = attackTable[t];
        defense = defenseTable[t];
        range = rangeTable[t];
        speed = speedTable[t];
        cost = costs[t];
        hp = 1;
        if (counted) {
            typeCounts[t]++;
            GameScreen.unlockCard(t);
            GameScreen.refreshNewTypes();
        }
    }

    /** A site becomes a building of the type. */
    void chooseType(int t) {
        type = 5;
        params[1] = t;
        params[18] = t;
        refresh(true);
        GameScreen.dirtyFlags |= 512;
    }

    boolean canBuild(int t) {
        return (buildMask & 1 << t) != 0 && unitTypes[t][9] == group;
    }

    void reset() {
        flags = type == 1 ? 1 : flags & ~MOVING;
        command = 0;
    }

    /** Runs once the level is placed. */
    void prepare() {
        switch (type) {
        case 2:
        case 5:
            if (params[1] >= 0) {
                typeCounts[params[1]]++;
                GameScreen.unlockCard(params[1]);
            }
            break;
        case 6:
            params[26] = GameScreen.findNearestUnit(posX, posY - DOOR);
            break;
        case 8:
            GameScreen.loadPlayerStats(params);
            break;
        case 18:
            // a hidden tower's picture shows only once a walker finds it
            if (params[0] == 2) {
                GameScreen.dispatchEvent(GameScreen.itemIds[params[4]], 14, -1, -1);
            }
            break;
        default:
            break;
        }
    }

    void update() {
        advance();
        switch (type) {
        case 1:
            updateCursor();
            break;
        case 5:
            if (GameScreen.getTickCount() % 30 == 0 && attack > 0) {
                int k = GameScreen.findNearestTower(posX >> 8, posY >> 8, 0, range, range);
                // only towers a walker has found
                if (k >= 0 && GameScreen.getSprite(GameScreen.towers[k]).params[0] == 0) {
                    params[32] += GameScreen.damageTower(k, attack);
                    shooter = this;
                    shotX = GameScreen.getTowerX(k);
                    shotY = GameScreen.getTowerY(k);
                    shotTime = 4;
                    if (GameScreen.isTowerBuilding(k)) {
                        // fallen: a ring spreads where it stood
                        GameScreen.startShake(shotX << 8, shotY << 8);
                    }
                }
            }
            break;
        case 6:
            walk();
            break;
        case 9:
            if (params[6] == 0 && GameScreen.resourceStock[params[4]] >= params[5]) {
                params[6] = 1;
                GameScreen.tryActivateCard(id);
                needsRefresh = true;
            }
            break;
        case 23:
            for (int i = 0; i < GameScreen.unitCount && (flags & HIDDEN) == 0; i++) {
                Sprite2 u = GameScreen.units[i];
                if (u.type == 6 && GameScreen.isWithinRange(u.posX, u.posY, posX, posY, 16 << 8, 16 << 8)) {
                    flags = HIDDEN;
                    GameScreen.levelStats[5]++;
                }
            }
            break;
        case 29:
            if (params[2] > 0 && --params[2] == 0) {
                flags = HIDDEN;
            }
            break;
        default:
            break;
        }
    }

    /** The cursor moves a tile a press, and on while the key is held. */
    private void updateCursor() {
        if (command > 0) {
            return;
        }
        int dx = BaseCanvas.isKeyDown(3) ? -256 : BaseCanvas.isKeyDown(4) ? 256 : 0;
        int dy = BaseCanvas.isKeyDown(1) ? -256 : BaseCanvas.isKeyDown(2) ? 256 : 0;
        if (dx == 0 && dy == 0) {
            step = 0;
            return;
        }
        if (step++ % 4 != 0) {
            return;
        }
        tileX = Math.max(0, Math.min((GameScreen.mapWidth - 1) << 8, tileX + dx));
        tileY = Math.max(0, Math.min((GameScreen.mapHeight - 1) << 8, tileY + dy));
        updatePosition();
    }

    /** The cursor's tile to its place: the middle of the tile. */
    void updatePosition() {
        posX = tileX * 32 + (16 << 8);
        posY = tileY * 16 + (8 << 8);
    }

    /** A walker on its way: flag by flag, then to the building; it finds towers on the way. */
    private void walk() {
        if (params[27] < 0 || (flags & MOVING) != 0) {
            return;
        }
        boolean last = step >= route.length;
        Sprite2 target = GameScreen.units[last ? params[27] : route[step]];
        // at a building a walker waits in front of it
        int dx = target.posX - posX;
        int dy = target.posY + (last ? DOOR : 0) - posY;
        int distance = BaseCanvas.isqrt((long) dx * dx + (long) dy * dy);
        int pace = speed;
        if (distance <= pace) {
            posX += dx;
            posY += dy;
            if (last) {
                arrive();
            } else {
                step++;
            }
        } else {
            posX += (int) ((long) dx * pace / distance);
            posY += (int) ((long) dy * pace / distance);
        }
        GameScreen.applyAreaDamage(posX >> 8, posY >> 8, range, range);
        for (int r = 0; r < regionCount; r++) {
            int[] b = regions;
            if (b[r * 5] >= 0 && posX >> 8 >= b[r * 5 + 1] && posX >> 8 <= b[r * 5 + 3] && posY >> 8 >= b[r * 5 + 2] && posY >> 8 <= b[r * 5 + 4]) {
                GameScreen.pushHistory(0, b[r * 5], posX, posY, -1);
                b[r * 5] = -1;
            }
        }
    }

    /** At the end of the way: the walker draws a card of the deck, which pays its kind of stock. */
    private void arrive() {
        params[26] = params[27];
        params[27] = -1;
        route = null;
        anim = animationTable[0][1];
        turnsUsed++;
        int i = GameScreen.findDeckCard(29, -1);
        if (i >= 0) {
            Sprite2 card = GameScreen.deck[i];
            card.params[0] = 1;
            card.params[2] = 40;
            card.posX = posX;
            card.posY = posY - (16 << 8);
            card.flags = 1;
            GameScreen.handleEvent(0, card.params[1], 5, -1);
        }
    }

    /** The next step of the animation. */
    void advance() {
        frame = anim >= 0 || sprite < 0 ? frame + 1 : frame;
    }

    void draw() {
        if ((flags & HIDDEN) != 0 || sprite < 0) {
            return;
        }
        int x = screenX(this);
        int y = screenY(this);
        if (anim >= 0) {
            sprites[sprite].drawAnimFrame(anim, frame, x, y, 0);
        } else {
            sprites[sprite].drawFrame(frame, type == 29 ? spriteInfo(params[1], 1) : 0, x, y, 0);
        }
    }

    /** Frame, animation or state for the level-select cursor, map items and towers. */
    void setFrame(int f) {
        frame = f;
    }

    void setState(int state) {
        if (type == 18) {
            params[0] = state;
            flags = state == 0 ? flags & ~HIDDEN : flags | HIDDEN;
        } else {
            anim = state;
            frame = 0;
        }
    }

    void playAnimation(int a, int x, int y) {
        anim = sprite >= 0 ? a : anim;
        frame = 0;
    }

    /** A card: whether drawn, whether shown, its kind. */
    void configure(int drawn, int shown, int kind) {
        params[0] = drawn;
        flags = shown != 0 ? 1 : HIDDEN;
        params[1] = kind;
    }

    boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    boolean isActive() {
        return (flags & HIDDEN) == 0 || params[6] == 0;
    }

    boolean isDead() {
        return (flags & HIDDEN) != 0 && type != 18;
    }

    boolean isReady() {
        return params != null;
    }

    /** The stock an objective counts. */
    int getValue() {
        return GameScreen.resourceStock[params[4]];
    }

    /** The object's bounds on the map (pixels, 8.8): left, top, right, bottom. */
    int[] getBounds() {
        int[] b = new int[4];
        if (sprite >= 0) {
            sprites[sprite].getBounds(b, frame, posX >> 8, posY >> 8, 0);
        }
        for (int k = 0; k < 4; k++) {
            b[k] = sprite >= 0 ? b[k] << 8 : k < 2 ? posX : posY;
        }
        return b;
    }

    /** An event of a scene or of the map aimed at the object. */
    void onEvent(int code, int a, int b) {
        switch (code) {
        case 13:
            flags = flags & ~HIDDEN | 1;
            break;
        case 14:
            flags = HIDDEN;
            break;
        case 48:
            sprite = a;
            frame = b;
            break;
        default:
            setParams(code, a, b);
            break;
        }
    }

    /**
     * A command of a scene: 15 the scene takes the object, 16 gives it back (shown), 32 face (a, b),
     * 33 play animation a, 34 set the flags, 35 show a count of a (frames) over the map.
     */
    void setParams(int code, int a, int b) {
        command = code;
        commandA = a;
        if (code == 16) {
            command = 0;
            flags &= ~(MOVING | HIDDEN);
        }
    }

    /** Carries out the pending command. */
    void runActions() {
        switch (command) {
        case 32:
            anim = sprite >= 0 && type == 6 ? animationTable[0][2] : anim;
            break;
        case 33:
            playAnimation(commandA, -1, -1);
            break;
        case 34:
            flags = commandA;
            break;
        case 35:
            params[4] = commandA;
            break;
        default:
            return;
        }
        command = 15;
    }
}
