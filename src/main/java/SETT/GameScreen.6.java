/*
 * Runs a portable-device game screen through staged asset loading with splash screens, a
 * level-select map, a unit build panel, message dialogs and an end-of-level report, all sharing
 * static fields. loadSpritesA is called with an ever higher loadStep, and each step loads one
 * batch of sprites and tables from resource packs. drawLoading paints the splash for the current
 * step range, and once loadStep passes 280 the screen switches to the game. Progress for each
 * level is kept as one packed byte in levelRecords; updateReport writes it and the level-select
 * drawing reads it. Setting dirtyFlags and backgroundFlags to -1 forces a full redraw, and each
 * draw routine clears the bits it has painted.
 */
package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every use of this screen shares one set of map, unit and menu data.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * drawPlacementPanel draws this buffer as the requirements message for a locked unit type.
     */
    static byte[] textBuffer;
    static int activeIndex;
    static final byte[] soundTable = {0, -1, 1, 1, -1, 1, 2, -1, 1, 3, -1, 1, 4, -1, 1, 5, -1, 1, 6, -1, 1, 7, -1, 1, 8, -1, 1,
            10, -1, 1, 11, -1, 1, 14, -1, 1};
    /**
     * Bit mask of regions to repaint; -1 means everything. drawLoading zeroes it and drawDialog
     * clears bits 0x18 after painting.
     */
    static int dirtyFlags;
    /**
     * When nonzero, render repaints the level-select background, the slots and the softkeys before
     * the per-frame overlay.
     */
    static int backgroundFlags;
    static int stateTimer = 0;
    static Sprite[] sprites;
    static int frameTick;
    static int layerIndex;
    static int[] palette;
    static byte[] tileFlags;
    static int[] rowOffsets;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static Image offscreenImage;
    static Graphics screenGraphics;
    static Sprite2 selectedUnit;
    static int scrollX;
    static byte[] mapData;
    static int scrollY;
    static int targetX;
    static int[] pathBuffer;
    static int targetY;
    static int cursorX;
    static int cursorY;
    static int zoneX;
    static int zoneY;
    static int keyState;
    /**
     * 12 means no level is chosen: resetSlots sets it, and initLevelSelect only offsets the cursor
     * when level is below 12.
     */
    static int level = 12;
    static Sprite2 cursorUnit;
    static Sprite2 camera;
    static int selectedIndex = -1;
    static int turnCount = 0;
    static boolean gameStarted = false;
    /**
     * Read by both loadSpritesA and drawLoading: below 70, 112, 154 and 280 selects the four
     * splash phases, and above 280 loading is finished.
     */
    static int loadStep;
    static int[] neighborBuffer = new int[8];
    static byte[] tileLayer;
    static byte[] objectLayer;
    static short[] spawnData;
    static short[] spawnTargets;
    static byte[] visibility;
    static int pendingAction;
    static short[] costTable;
    static int[] queue;
    static int queueHead;
    static int queueTail;
    static final int[] hexOffsets = {5, 6, 5, 4, 5, 4};
    static int queueSize;
    static int[] scoreDigits = new int[10];
    static short[] faceShorts;
    static int turnPhase;
    static boolean loaded;
    static byte[] iconData;
    static byte[] itemLayer;
    static byte[] dataTable;
    static byte[] moveData;
    static int mapWidth;
    static int mapHeight;
    static int mapArea;
    static short[] mapTiles;
    static byte[][] frameData;
    static int frameWidth;
    static int frameHeight;
    static boolean gameReady;
    /**
     * Four entries per level slot, one per direction key, each holding a 0-based target slot or a
     * negative value for no neighbour.
     */
    static int[] actionTargets;
    /**
     * Highest unlocked slot, 0 to 11; slots above it are drawn locked and cannot be reached.
     */
    static int cursorStep;
    /**
     * False while a newly unlocked slot is blinking; updateSelection sets it back to true when
     * blinkTimer runs out.
     */
    static boolean hasFocus;
    /**
     * One byte per level: bits 0-2 hold the clear count and bits 3-4 hold the rating, where a
     * lower value is better.
     */
    static byte[] levelRecords;
    static int blinkTimer;
    /**
     * When it equals -1, initLevelSelect captures the last menu item into it, then restores that
     * item from it on every entry.
     */
    static short savedSoftkey;
    static Sprite2 cursorSprite;
    /**
     * One entry per unit type (23); each is 0 for types whose unitStates entry is 2.
     */
    static int[] slotCosts;
    static int dialogTextId;
    static int dialogParam;
    static boolean awaitingInput;
    static int bonusX;
    static int bonusY;
    static int bonusTimer;
    static int bonusType;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int fadeTimer;
    static int fadeColor;
    static int fadeLevel;
    static boolean musicPaused;
    static int menuIndex;
    static int[] unitStates;
    static int menuTop;
    static int menuCount;
    static int menuScroll;
    static int focusY;
    static int menuLast;
    static boolean levelWon;
    static boolean autoAdvance;
    /**
     * Report values by index: 10 moves used, 11 move limit, 12/7/9/15 ratings from 0 to 2, 13/14
     * cost and score sums, 1 overall result.
     */
    static int[] reportStats;
    static int reportPage;
    static int reportTimer;
    static int reportRow;
    static short[][] menuLayouts;
    static short[] menuItems;
    /**
     * 1-based, so the slot index is currentSlot - 1.
     */
    static int currentSlot;
    static int unitCount;
    /**
     * Bit 3 of this counter sets the cursor blink, giving 8 frames on and 8 frames off.
     */
    static int cursorSlot;
    static int selectFlash;
    static int enemyCount;
    static int healthState;
    static int stepCount;
    static short[] resourceStock;
    static byte[] zoneData;
    static int unitCapacity;
    static int unitTotal;
    static Sprite2[] units;
    static byte[] pathMarks;
    static byte[] eventFlags;
    static boolean musicEnabled;
    static boolean effectsEnabled;
    static int turnIndex;
    static int lastEvent;

    /**
     * Does the work of one loading step per call. Steps 1 to 7 must run in order, because step 1
     * allocates the sprite array that steps 2 and 3 fill and step 6 builds units from those
     * tables; any other step does nothing.
     */
    private static void loadSpritesA() throws Exception {
        switch (loadStep) {
            case 1:
                screenGraphics = BaseCanvas.graphics;
                Sprite.setGraphics(BaseCanvas.graphics);
                sprites = new Sprite[69];
                Sprite2.sprites = sprites;
                faceShorts = new short[69];
                eventFlags = new byte[28];
                break;
            case 2:
                BaseCanvas.openPack("/SETT/2");
                sprites[0] = new Sprite();
                sprites[0].load(BaseCanvas.readResource(0), 0);
                sprites[1] = new Sprite();
                sprites[1].load(BaseCanvas.readResource(1), 0);
                sprites[2] = new Sprite();
                sprites[2].load(BaseCanvas.readResource(2), 0);
                break;
            case 3:
                sprites[3] = new Sprite();
                sprites[3].load(BaseCanvas.readResource(3), 0);
                if (sprites[4] == null) {
                    sprites[4] = new Sprite();
                    sprites[4].load(BaseCanvas.readResource(4), 0);
                    sprites[4].paletteShared = true;
                }
                if (sprites[3] == null) {
                    sprites[3] = new Sprite();
                    sprites[3].load(BaseCanvas.readResource(3), 0);
                }
                // Sprites 3 and 4 share the palette from resource 6, and applyPalette is called on
                // each after the palette is attached.
                sprites[3].palette = BaseCanvas.readResource(6);
                sprites[4].palette = sprites[3].palette;
                sprites[3].palette = sprites[3].palette;
                sprites[3].applyPalette();
                sprites[4].applyPalette();
                sprites[3].applyPalette();
                BaseCanvas.openPackRange("/SETT/2", 7, 8);
                menuLayouts = (short[][]) BaseCanvas.readObject(9);
                Sprite2.animationTable = (short[][]) BaseCanvas.readObject(10);
                Sprite2.unitTypes = (short[][]) BaseCanvas.readObject(11);
                Sprite2.buildingTypes = (short[][]) BaseCanvas.readObject(12);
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
                loadLevelRange(0, 12);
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
                cursorUnit = new Sprite2(1, new int[]{0}, 67, 0, 0, -1);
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
        if (loadStep > 280) {
            musicEnabled = effectsEnabled = jukebox.Jukebox.soundOn;
            loaded = true;
            resetView();
            changeScreen(3);
            dirtyFlags = -1;
            backgroundFlags = -1;
        }
        // During the first splash each step repaints so the animation advances; after that only
        // the phase changes at 112 and 154 repaint.
        if (loadStep <= 70 || loadStep == 112 || loadStep == 154) {
            dirtyFlags = -1;
        }
    }

    /**
     * Paints the splash for the current loadStep range, but only when loadSpritesA has marked the
     * screen dirty, then clears the flag.
     */
    private static void drawLoading() {
        if (dirtyFlags != 0) {
            if (loadStep < 70) {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 176, 220);
                if (sprites[0] != null) {
                    // The animation frame follows loadStep and stops on the last frame: with 10
                    // frames, step 25 shows frame 9.
                    int frame = sprites[0].getFrameCount(0) - 1 < loadStep ? sprites[0].getFrameCount(0) - 1 : loadStep;
                    sprites[0].drawAnimFrame(0, frame, 88, 110, 0);
                }
            } else if (loadStep < 112) {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 176, 220);
                if (sprites[1] != null) {
                    layoutText(3, getMenuText(11), 3, 176);
                    int logoHeight = sprites[1].getHeight(0);
                    // logo and text block centred together on the screen
                    int logoY = 110 - (getLayoutHeight() + 20 + logoHeight >> 1) + (logoHeight >> 1);
                    sprites[1].drawFrame(0, 88, logoY, 0);
                    int textY = logoY + ((logoHeight >> 1) + 20 + (getLayoutHeight() >> 1));
                    setFontStyle(3, 0);
                    drawLayout(3, 88, textY);
                }
            } else if (loadStep < 154) {
                BaseCanvas.graphics.setColor(-2570064);
                BaseCanvas.graphics.fillRect(0, 0, 176, 220);
                if (sprites[2] != null) {
                    sprites[2].drawFrame(0, 88, 110, 0);
                }
            } else if (loadStep < 280) {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 176, 220);
                setFontStyle(3, 0);
                drawTextBox(3, getMenuText(7), 88, 110, 3, 176, -1);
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
        mapArea = mapWidth * mapHeight;
        System.gc();
    }

    private static byte[] loadBytes(int resourceIndex) {
        byte[] data = BaseCanvas.readResource(resourceIndex);
        return data;
    }

    // each level owns 7 consecutive resources
    private static void loadOptionalData(int flags) throws Exception {
        if ((flags & 0x1) != 0) {
            loadMapHeader(level * 7 + 0);
        }
        if ((flags & 0x2) != 0) {
            iconData = loadBytes(level * 7 + 1);
        }
        if ((flags & 0x4) != 0) {
            itemLayer = loadBytes(level * 7 + 2);
            byte[] map = BaseCanvas.readResource(level * 7 + 4);
            // Tile values are sign-extended by toShortArray.
            mapTiles = toShortArray(map);
        }
        if ((flags & 0x8) != 0) {
            dataTable = BaseCanvas.readResource(level * 7 + 3);
        }
        if ((flags & 0x10) != 0) {
            moveData = BaseCanvas.readResource(level * 7 + 5);
        }
        if ((flags & 0x20) != 0) {
            mapData = BaseCanvas.readResource(level * 7 + 6);
        }
    }

    /**
     * Reuses loadMapHeader for resource 18, which overwrites mapWidth, mapHeight and mapArea, so
     * they are copied into frameWidth and frameHeight straight away. The loop runs once.
     */
    private static void loadFrameTable() {
        frameData = new byte[1][];
        for (int i = 0; i < 1; i++) {
            loadMapHeader(18);
            frameWidth = mapWidth;
            frameHeight = mapHeight;
            frameData[0] = BaseCanvas.readResource(19);
        }
    }

    /**
     * Resets every subsystem first and then builds units from mapData, so mapData must already be
     * loaded (flag 0x20 of loadOptionalData). gameReady is set before centering and the fog and
     * HUD updates.
     */
    private static void initGame() {
        autoAdvance = false;
        levelWon = false;
        gameStarted = true;
        lastEvent = -1;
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
        loadUnits(mapData);
        placeUnits();
        placeBuildings();
        resetScores();
        // Every unit of type 5 is reset again after placement, with stats[27] set to -1.
        for (int i = 0; i < unitTotal; i++) {
            if (units[i].type == 5) {
                units[i].reset();
                units[i].stats[27] = -1;
            }
        }
        resetFog();
        resetEnemies();
        resetResources();
        resetHealth();
        buildSlotCosts();
        resetTimers();
        gameReady = true;
        centerOn(cursorUnit);
        updateFog();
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
        cursorUnit.tileX = x;
        cursorUnit.tileY = y;
        cursorUnit.updatePosition();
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
        cursorStep = 0;
        level = 12;
        hasFocus = true;
        for (int i = 0; i < 12; i++) {
            setSlotState(i, 2);
            setSlotLevel(i, 0);
        }
        focusY = 0;
    }

    /**
     * Points the cursor at the chosen level (level 3 gives currentSlot 4) or at slot 1 when level
     * is 12, and starts a 32-frame blink if a slot was just unlocked.
     */
    private static void initLevelSelect() {
        if (savedSoftkey == -1) {
            savedSoftkey = menuItems[menuItems.length - 1];
        }
        currentSlot = 1;
        if (level < 12) {
            currentSlot += level;
        }
        blinkTimer = hasFocus ? 0 : 32;
        menuItems[menuItems.length - 1] = savedSoftkey;
        menuItems[menuItems.length - 2] = 2;
        cursorSprite.setState(0);
    }

    /**
     * Only the first pressed direction in the order 4, 1, 2, 3 is checked. Whenever no move
     * happens, including when no key is pressed or a selection flash is running, the call falls
     * through to activateItem(13).
     */
    private static void handleInput() {
        cursorSprite.update();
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

        if (slot != -1 && selectFlash == 0) {
            currentSlot = slot + 1;
            cursorSlot = 0;
            dirtyFlags = -1;
        } else {
            activateItem(13);
        }
    }

    // each slot has four neighbour entries, one per direction key
    private static int findSlotFor(int key) {
        // The key picks the offset: 3 adds 0, 4 adds 1, 1 adds 2 and 2 adds 3. From currentSlot 3,
        // key 1 reads entry 10.
        int index = (currentSlot - 1) << 2;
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
        // A neighbour is returned only if it exists and is unlocked (not above cursorStep).
        if ((target = actionTargets[index]) >= 0 && target <= cursorStep) {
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
            triggerAction(3);
            return true;
        }
        if (key >= 56 && key < 68) {
            int index;
            // Opening the level that was just unlocked ends its blink.
            if ((index = key - 56) == cursorStep && !hasFocus) {
                hasFocus = true;
            }
            pushState();
            openLevel(index);
            return true;
        }
        return false;
    }

    /**
     * Fills reportStats for the finished level. On a win, the clear count is raised (it stops at
     * 7), and with autoAdvance the stored rating and the frontier slot are updated.
     */
    private static void updateReport() {
        if (levelWon) {
            setSlotLevel(level, getSlotLevel(level) + 1);
        }
        reportStats[8] = healthState;
        reportStats[10] = Sprite2.movesUsed;
        reportStats[11] = getMoveLimit();
        reportStats[18] = Sprite2.turnsUsed;
        reportStats[16] = sumUnitDamage();
        int maxScore = maxUnitScore();
        for (int i = 0; i < unitTotal; i++) {
            Sprite2 unit;
            boolean alive;
            // Living type-5 units add their cost and the shared top score, so [13]/[14] measures
            // what share of the possible score was reached.
            if ((unit = units[i]).type == 5 && (alive = Sprite2.isAlive(unit, false))) {
                int cost = Sprite2.getUnitCost(unit.stats[1]);
                reportStats[13] += cost;
                reportStats[14] += maxScore;
            }
        }

        // Rates the share of moves left unused: with a limit of 50 and 20 used, 60% gives rating
        // 1. A limit of 0 gives rating 0.
        reportStats[12] = reportStats[11] > 0 ? rateFromPercent((reportStats[11] - reportStats[10]) * 100 / reportStats[11]) : 0;
        int sum = 0 + reportStats[12];
        reportStats[7] = reportStats[6] > 0 ? rateFromPercent(reportStats[5] * 100 / reportStats[6]) : 0;
        int sum1 = sum + reportStats[7];

        reportStats[9] = invertRating(reportStats[8]);
        int sum2 = sum1 + reportStats[9];

        reportStats[15] = reportStats[14] > 0 ? rateFromPercent(reportStats[13] * 100 / reportStats[14]) : 0;
        // Three ratings are summed and divided by 4 in fixed point with 8 fraction bits, rounded
        // by roundFixed and shifted back; a sum of 3 gives 192, i.e. 0.75.
        reportStats[1] = BaseCanvas.roundFixed((sum2 << 8) / 4) >> 8;
        if (autoAdvance) {
            int zero = 0;
            int limit = reportStats[1];
            // Since lower ratings are better, the stored rating is replaced only by a better one.
            if (getSlotState(level) > limit) {
                setSlotState(level, limit);
            }
            // The next slot unlocks only when the level just played is the frontier slot and slot
            // 11 has not been reached.
            if (!isSlotsFull() && level == cursorStep && advanceSlot()) {
                level++;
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
        for (int i = 0; i < unitTotal; i++) {
            Sprite2 unit;
            if ((unit = units[i]).type == 5 && Sprite2.isAlive(unit, true)) {
                total += unit.stats[32];
            }
        }
        return total;
    }

    /**
     * Unlocks the next slot, up to slot 11, and clears hasFocus so updateSelection blinks it.
     */
    private static boolean advanceSlot() {
        if (cursorStep >= 11) return false;
        cursorStep++;
        hasFocus = false;
        return true;
    }

    private static boolean isSlotsFull() {
        if (cursorStep >= 11) return true;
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
     * The background pass is wrapped by prepareScreen and flushScreen; updateSelection draws on
     * every call, whatever the flags are.
     */
    private static void render() {
        if (backgroundFlags != 0) {
            prepareScreen();
            BaseCanvas.graphics.setColor(0);
            BaseCanvas.graphics.fillRect(0, 0, 176, 220);
            drawSlots();
            drawSoftkeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1], 217);
            flushScreen();
        }

        if (dirtyFlags != 0) {
            drawSelectScreen(0, 0);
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
        sprites[63].setPaletteIndex(0);
        sprites[63].drawFrame(0, 88, 110, 0);
    }

    /**
     * The result doubles as a palette index: 1 for locked slots, 0 for open ones.
     */
    private static int isSlotLocked(int i) {
        if (i > cursorStep) {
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
        sprites[63].setPaletteIndex(mode);
        sprites[63].drawFrame(5 + i, 88, 110, 0);
        drawSlotBadge(i, mode);
        if (i == 8 || i == 9) {
            drawSlotBadge(7, mode);
        }

        if (getSlotLevel(i) != 0) {
            int x = 88 + sprites[63].getPointX(47 + i);
            int y = 110 + sprites[63].getPointY(47 + i);
            sprites[62].drawIcon(slotIconIndex(getSlotState(i)), x, y);
        }
    }

    private static void drawSlotBadge(int slot, int mode) {
        // Badges more than four slots past the frontier are not drawn.
        if (slot > cursorStep + 4) return;

        if (mode == 2) {
            sprites[63].setPaletteIndex(0);
        }
        sprites[63].drawFrame(21 + slot, 88, 110, 0);
    }

    private static void drawSlotTitle(int i) {
        sprites[63].setPaletteIndex(0);
        sprites[63].drawFrame(3, 88, 110, 0);
        setFontStyle(4, 0);
        // Level titles are texts 56 to 67, drawn near the top edge.
        drawTextBox(4, getText(56 + i), 88, 17, 3, -1, -1);
    }

    /**
     * Draws the cursor each frame. Only the countdown runs here: blinkTimer is decremented, while
     * selectFlash and cursorSlot are read but never changed.
     */
    private static void updateSelection() {
        int index = currentSlot - 1;
        int blinkMask = 0;

        if (!hasFocus && selectFlash <= 0) {
            // Bit 2 of the countdown flips every 4 frames, so the 32-frame blink gives four on/off
            // cycles.
            blinkMask = (blinkTimer >> 2 & 1) != 0 ? 1 : 0;
            if (index != cursorStep) {
                drawSlot(cursorStep, blinkMask != 0 ? 1 : 0);
            }

            blinkTimer--;
            if (blinkTimer <= 0) {
                hasFocus = true;
            }
        }

        // A selection flash alternates every frame; otherwise the cursor blink follows cursorSlot.
        // blinkMask stays 0 while a new slot blinks and the cursor is on it.
        if (selectFlash > 0) {
            blinkMask = (selectFlash & 1) == 0 ? 1 : 0;
        } else if (hasFocus || index != cursorStep) {
            blinkMask = (cursorSlot >> 3 & 1) == 0 ? 1 : 0;
        }

        drawSlot(index, 0);
        if (selectFlash <= 0 || blinkMask != 0) {
            // The cursor sits on anchor point 35 + index of the map sprite.
            int x = 88 + sprites[63].getPointX(35 + index);
            int y = 110 + sprites[63].getPointY(35 + index);

            int slot = 0;
            if (blinkMask != 0) {
                slot = 1;
            }
            sprites[64].drawFrame(slot, x, y, 0);

            // arrows toward reachable neighbour slots
            if (findSlotFor(3) != -1) {
                sprites[64].drawAnimFrame(0, cursorSprite.frame, x, y, 0);
            }
            if (findSlotFor(4) != -1) {
                sprites[64].drawAnimFrame(1, cursorSprite.frame, x, y, 0);
            }
            if (findSlotFor(1) != -1) {
                sprites[64].drawAnimFrame(2, cursorSprite.frame, x, y, 0);
            }
            if (findSlotFor(2) != -1) {
                sprites[64].drawAnimFrame(3, cursorSprite.frame, x, y, 0);
            }
        }
        sprites[63].setPaletteIndex(0);
        drawSlotTitle(index);
    }

    /**
     * Every unit type gets the frame count of animation 3 of sprite 61 plus one, except types
     * whose state is 2, which get 0.
     */
    private static void buildSlotCosts() {
        slotCosts = new int[23];
        int value = sprites[61].getFrameCount(3) + 1;

        for (int i = 0; i < 23; i++) {
            if (unitStates[i] != 2) {
                slotCosts[i] = value;
            } else {
                slotCosts[i] = 0;
            }
        }
    }

    private static void clearSlotCosts() {
        slotCosts = null;
    }

    private static void refreshSlots() {
        recomputeSlotFlags();
    }

    /**
     * Key 51 makes the player's unit take the highlighted type and returns to the previous screen;
     * it needs at least one unit.
     */
    private static boolean handleSelectKey(int key) {
        if (key == 51 && unitCount > 0) {
            getUnitAt(Sprite2.playerIndex).chooseType(currentSlot - 1);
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
            } else if (level + 1 == Sprite2.unitTypes[type][7] && unitStates[type] != 1) {
                ss[i] |= 0x6000;
            } else if (!getUnitAt(Sprite2.playerIndex).canBuild(type)) {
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
        currentSlot = getUnitAt(Sprite2.playerIndex).stats[18] + 1;
    }

    /**
     * The text part repaints only when bits 0x18 are dirty, while the cost row and option list
     * repaint every call. Without units a message is shown; a type flagged 0x1000 shows its
     * requirements; any other type shows its name, text and picture.
     */
    private static void drawPlacementPanel() {
        int index = currentSlot - 1;
        int half = measureLines(4, 25) - 2;
        if ((dirtyFlags & 0x18) != 0) {
            drawPanel(0, 0, 176, 207);
            drawHeader(103, 16);

            if (unitCount == 0) {
                setFontStyle(4, 0);
                drawTextBox(4, getText(161), 103, 126, 3, 131, -1);
            } else if ((menuItems[currentSlot] & 0x1000) == 0) {
                int p = getLineHeight(4);
                setFontStyle(4, 1);
                drawText(4, getText(93 + index), 103, 32 + p, 3);
                setFontStyle(4, 0);
                drawTextBox(4, getText(116 + index), 103, 169, 3, 131, -1);
                drawUnitAt(index, 103, 110);
                setFontStyle(4, 0);
                drawText(4, getText(159), 103, 59 - (half >> 1), 17);
            } else {
                startWriting((byte[]) null);
                writeBytes(getText(160));
                // Marks are cleared so appendRequirements starts from a clean set.
                for (int i = 0; i < 23; i++) {
                    Sprite2.marks[i] = 0;
                }
                int i = index;
                Sprite2.appendRequirements(index);
                setFontStyle(4, 0);
                drawTextBox(4, textBuffer, 103, 126, 3, 131, -1);
                setFontStyle(4, 0);
                drawTextBox(4, getText(93 + index), 103, 39, 3, 131, -1);
            }
        }

        if ((menuItems[currentSlot] & 0x1000) == 0 && unitCount > 0) {
            drawCostRow(103, 59 + (half >> 1) - 12, Sprite2.unitTypes[index], 2, 3, null, Sprite2.unitTypes[index], 1, index);
        }
        drawOptionList(7, 10, 29, 187, 5, 0, slotCosts);
        // The confirm softkey 51 appears only when none of bits 0x8000, 0x1000 and 0x800 are set
        // and units exist; otherwise softkey 1 is shown.
        menuItems[menuItems.length - 1] = (menuItems[currentSlot] & 0x9800) == 0 && unitCount > 0 ? (short) 51 : (short) 1;
    }

    private static void drawUnitAt(int unit, int x, int y) {
        // Column 10 of a unit type holds its sprite index, and column 21 holds its frame.
        short spriteIndex = Sprite2.unitTypes[unit][10];
        short frame = Sprite2.unitTypes[unit][21];
        sprites[spriteIndex].drawFrame(frame, x, y, 0);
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
                    have += sprite.stats[6 + i];
                }
                boolean low = false;
                if (have < amount) {
                    low = true;
                }
                drawResourceIcon(s, cx, y, true, low, true);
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
        dialogParam = param;
        pushState();
        changeScreen(6);
        dirtyFlags = -1;
        backgroundFlags = -1;
    }

    private static void handleOptionKeys() {
        // Key 19 takes precedence over key 18 when both are pressed.
        if (BaseCanvas.isKeyPressed(19)) {
            triggerAction(45);
            return;
        }
        if (BaseCanvas.isKeyPressed(18)) {
            triggerAction(44);
            return;
        }
    }

    private static void drawDialog() {
        if ((dirtyFlags & 8) != 0) {
            layoutText(3, getText(dialogTextId), 3, 139);
            // Text 38 uses the briefing layout. Other texts get a panel 37 taller than the text
            // and centred on 110: text 60 high gives a panel from 62, 97 high.
            if (dialogTextId == 38) {
                drawBriefing();
            } else {
                clearDialogArea();
                int h = getLayoutHeight() + 37;
                drawPanel(0, 110 - (h >> 1), 176, h);
            }
            setFontStyle(3, 0);
            drawLayout(3, 88, 110);
            drawSoftkeys(45, 44, 217);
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
        awaitingInput = false;
        enterScreen(key);
        if (key == 9) {
            int index;
            if ((index = findFlagIndex(menuItems, 47)) != -1) {
                menuItems[index] |= 0x1a000;
            }
            refreshMenu();
        }
        return true;
    }
}
