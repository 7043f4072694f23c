/*
 * Drives one screen of the game: it picks a draw routine by screenState, keeps a fixed pool of
 * sprite objects with a layer-sorted unit list, and manages a card deck and a tower table on top
 * of that pool. Units, effects and towers are all registered in the shared pool, and the lists and
 * tables keep only references or pool indices into it. Each frame, updateAll advances every
 * object, and renderAll sorts the units by depth and draws them interleaved with static layer
 * objects. The bottom status bar redraws only the slots whose dirtyFlags bits are set, and
 * drawCurrentScreen clears those bits after every frame.
 */
package SETT;

public final class GameScreen extends BaseCanvas {
    static byte[][] frames;
    static byte[] spriteData;
    static final byte[] emptyBytes = new byte[0];
    static final byte[] magicBytes = {3, 4, 3, 61};
    static final int[] bottomFrameIds = {60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60};
    static final int[] FLAGS = {1, 0, 0, 2};
    /**
     * Bits that ask for partial redraws: 32 is the top panel, 64, 128, 256 and 512 are the four
     * bottom slots (960 is all four), and the whole value is reset to zero after each frame.
     */
    static int dirtyFlags;
    static int cursorY2;
    static SpriteSheet[] sprites;
    static int addItem;
    static int dragStartX2;
    static int selectedIndex;
    static int fadeLevel;
    static boolean gameOver;
    static int[] cardIds;
    static int hitX;
    static int hitY;
    static int gold;
    static int count;
    static short[] iconIds;
    static short[] cardLevels;
    static Sprite2[] cards;
    static int closedCount;
    /**
     * Sized for 128 entries up front, unlike most arrays here, which start null and must be
     * allocated before use.
     */
    static short[] cardCosts = new short[128];
    static int regionStartX;
    static int bestIndex;
    static int alphaLevel;
    static int busy;
    static int effectCount;
    /**
     * Compared against FLAGS in initSlotFlags; the default of 12 exceeds every threshold there, so
     * all four slots start available.
     */
    static int level = 12;
    static Sprite2 cursorUnit2;
    static Sprite2 camera;
    static boolean paused = false;
    static int buttonCount;
    static short[] atkShorts;
    static short[] cardTypeIds;
    static byte[] cardFlags;
    static Sprite2[] actorList;
    static int[] hiscores;
    static short[][] layerObjects;
    public static byte currentLang = -1;
    public static byte[] levelText = null;
    public static int levelY = 5;
    public static int gameDuration = 120000;
    /**
     * Read by drawStatusBar as milliseconds to show as M:SS.
     */
    public static int defaultTimeout = GameScreen.gameDuration;
    public static byte[] pendingData = null;
    public static int maxPlayers = 2;
    static int currentLevel = 100;
    static boolean autoAdvance;
    static boolean hasSaveSlot;
    static boolean bossMode;
    static Sprite2 cursorSprite;
    static int[] cardX;
    static int[] cardY;
    static int cursorSlot;
    static int cellTotal;
    static boolean hasSound;
    static int[] buildingType;
    static short[] cellFlags2;
    static int currentSlot;
    static int screenState;
    static int nodeTotal;
    static int cursorVisible;
    static int lastScore;
    static int bonus;
    static Sprite2[] sprites2;
    static int[] sortKeys;
    static Sprite2[] unitObjects;
    static int enemyCount;
    static Sprite2[] cityObjects;
    static int cityCount2;
    static int[] cityPopulation;
    static int gold2;
    static int handleItemInput;
    static int drawItemCosts;
    static int drawItemDetails;
    static int lastHealth;
    static int healthState;
    static byte[] slotAvailable;
    static int[] cooldowns;
    static int panelX;
    static int cardTotal;
    static Sprite2[] bannerObjects;
    static int bannerCount;
    static short[] bannerShorts;
    static byte[] bannerBytes1;
    static byte[] bannerBytes2;
    static int[] bannerTimes;
    static int bannerIndex;
    static int frameTicks;
    static Sprite2[] units;
    static int lastBlink;
    static boolean hasTouchUI;

    /**
     * The clip is reset to the full 176x220 screen both before and after, so a routine that
     * narrows it cannot leak its clip into later drawing.
     */
    private static void drawCurrentScreen() {
        graphics.setClip(0, 0, 176, 220);
        switch (screenState) {
            case 1:
                render();
                break;
            case 2:
                drawInfoScreen();
                break;
            case 3:
                drawBlinkingPrompt(140);
                break;
            case 8:
                drawDialogScreen();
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
        cursorY2 = 0;
        dirtyFlags = 0;
        graphics.setClip(0, 0, 176, 220);
    }

    private static void drawMainScreen(int baseY) {
        // A nonzero cursorY2 forces the whole background and slot list to be rebuilt; otherwise
        // only the dirty status parts and the HUD are redrawn.
        if (cursorY2 != 0) {
            // In gameMode 6 the border panel is left out of the repaint.
            repaintFrame(gameMode != 6);
            beginPaint();
            drawSlots(baseY);
            endPaint();
        }

        if (dirtyFlags != 0) {
            repaintDirty(0, 0);
        }

        drawHud(baseY);
    }

    private static void drawSlots(int baseY) {
        // Counts only visible rows, so hidden cells close up the list instead of leaving gaps.
        int currentRowIndex = 1;
        int spacingY = gameMode == 5 ? 15 : 16;
        // Centres the visible rows on baseY; with baseY 140, nodeTotal 5 and spacing 16, startY is
        // 140 - 32 - 16 = 92, so rows 1 to 5 sit at y 108 to 172.
        int startY = baseY - ((nodeTotal - 1) * spacingY >> 1) - spacingY;
        // The last two entries of cellFlags2 hold the border arguments used by repaintFrame, so
        // they are not drawn as rows; entry 0 is also skipped.
        int maxSlots = cellFlags2.length - 3;

        for (int k = 1; k <= maxSlots; k++) {
            short flags;
            // Bit 16384 hides a row entirely.
            if (((flags = cellFlags2[k]) & 16384) != 0)
                continue;

            // The row is highlighted only when the sign bit is clear and the low 11 bits (the icon
            // id) equal 20.
            int highlight = ((flags & -32768) != 0 || (flags & 0x7ff) != 20) ? 0 : 1;
            setLayerAlpha(3, highlight);

            drawBuffer(3, getIcon(flags & 0x7ff), 88, startY + currentRowIndex * spacingY, 3);

            // Because the short is sign-extended to int, bit 65536 is set exactly when the sign
            // bit is, so the lock marks on both sides appear when the sign bit and bit 8192 are
            // set.
            if ((flags & 65536) != 0 && (flags & -32768) != 0 && (flags & 8192) != 0) {
                int x1 = 88 + (getScreenWidth() >> 1) + 5;
                int y1 = startY + currentRowIndex * spacingY;
                drawLock(graphics, x1, y1, 6);

                int x2 = 88 - (getScreenWidth() >> 1) - 5;
                drawLock(graphics, x2, y1, 10);
            }

            currentRowIndex++;
        }
    }

    private static void drawHud(int baseY) {
        if (cursorVisible <= 0)
            return;

        int spacingY = gameMode == 5 ? 15 : 16;
        int startY = baseY - ((nodeTotal - 1) * spacingY >> 1) - spacingY;
        // Only draws when cursorVisible is positive; currentSlot indexes cellFlags2 with the same
        // numbering drawSlots uses.
        short flags = cellFlags2[currentSlot];

        // Hidden rows above the current one take no space
        int rowIndex = currentSlot;
        // Subtracting the hidden rows before currentSlot gives the same row number drawSlots
        // assigned, e.g. slot 4 with one hidden row above it lands on row 3.
        for (int k = 1; k < currentSlot; k++) {
            if ((cellFlags2[k] & 16384) != 0) {
                rowIndex--;
            }
        }

        int hudY = startY + rowIndex * spacingY;

        // The shift chosen here sets the blink rate: with a bonus the arrows swap frames every
        // tick, otherwise every 8 ticks.
        int prompt = bonus > 0 ? 0 : 3;
        layoutText(3, getIcon(flags & 0x7ff), 3, 176);

        if (gameMode == 9) {
            sprites[61].drawFrame(18, 88, hudY + (getScreenHeight() >> 1), 0);
        }

        // Alternates between frames 20 and 21; the two arrows are drawn just outside the screen
        // width centred on x 88, the left one mirrored.
        int anchor = 20 + (getTickCount() >> prompt & 1);
        sprites[61].drawFrame(anchor, 88 + (getScreenWidth() >> 1) + 2, hudY, 0);
        sprites[61].drawFrame(anchor, 88 - (getScreenWidth() >> 1) - 2, hudY, 1);

        if (screenState == 0) {
            setLayerAlpha(4, 0);

            // Built once and cached: the text of frame 19 plus one ASCII digit for currentLang, so
            // later changes to currentLang show only after levelText is reset to null.
            if (levelText == null) {
                byte[] data;
                levelText = new byte[(data = getFrame(19)).length + 1];
                System.arraycopy(data, 0, levelText, 0, data.length);
                levelText[levelText.length - 1] = (byte) (currentLang + 48);
            }

            drawBuffer(4, levelText, 88, levelY, 17);
        }
    }

    private static void drawBackground3() {
        graphics.setClip(0, 0, 176, 220);
        if (sprites[65] != null) {
            // 88,110 is the centre of the 176x220 screen; the plain fill is used only when sprite
            // 65 is absent.
            sprites[65].drawFrame(0, 88, 110, 0);
            return;
        }
        fillArea(0, 0, 176, 220);
    }

    private static void repaintFrame(boolean withPanel) {
        beginPaint();
        drawBackground3();
        if (withPanel) {
            drawBorders(
                    cellFlags2[cellFlags2.length - 2],
                    cellFlags2[cellFlags2.length - 1],
                    217
            );
        }
        endPaint();
    }

    private static void allocSprites() {
        // Fixed pool of 200 slots; a sprite's index here is the handle stored by the tower table
        // and returned by addSprite.
        sprites2 = new Sprite2[200];
    }

    private static void clearSprites() {
        for (int i = 0; i < 200; i++)
            sprites2[i] = null;
    }

    private static void updateSprites() {
        for (int i = 0; i < 200; i++) {
            Sprite2 sprite;
            if ((sprite = sprites2[i]) != null)
                sprite.prepare();
        }
    }

    private static int addSprite(Sprite2 sprite) {
        // Takes the first free slot, so freed slots are reused lowest first; returns -1 when all
        // 200 are taken.
        for (int i = 0; i < 200; i++)
            if (sprites2[i] == null) {
                sprites2[i] = sprite;
                return i;
            }
        return -1;
    }

    static int findSpriteById(int id) {
        for (int i = 0; i < 200; i++) {
            // Linear scan that returns the lowest pool index whose sprite has the id, or -1.
            if (sprites2[i] != null && sprites2[i].id == id)
                return i;
        }
        return -1;
    }

    static final Sprite2 getSprite(int index) {
        return sprites2[index];
    }

    private static int addSortedSprite(Sprite2 sprite, int order) {
        // The order is written even when the list is full and -1 is returned.
        sprite.order = order;
        if (enemyCount == 100) return -1;

        // Walks back from the end past entries with a greater order, so a sprite with an order
        // equal to existing ones goes after them and insertion stays stable.
        int i = addSprite(sprite), j;
        for (j = enemyCount; j > 0 && unitObjects[j - 1].order > order; --j) ;
        for (int k = enemyCount; k > j; --k)
            unitObjects[k] = unitObjects[k - 1];

        unitObjects[j] = sprite;
        ++enemyCount;
        // Resets the draw permutation to identity because the insertion shifted unit positions;
        // renderAll re-sorts it anyway.
        for (int k = 0; k < enemyCount; k++)
            cityPopulation[k] = k;
        return i;
    }

    private static int addEffect(Sprite2 effect) {
        // Effects are kept in insertion order with room for 64, and they also take a slot in the
        // shared pool.
        if (cityCount2 == 64) return -1;
        int i = addSprite(effect);
        cityObjects[cityCount2] = effect;
        ++cityCount2;
        return i;
    }

    private static void updateAll() {
        Sprite2 sprite;
        // The cursor unit is skipped here because it is advanced separately through updateCursor
        // below.
        for (int k = 0; k < enemyCount; k++)
            if (
                    (sprite = unitObjects[k]) != cursorUnit2
                            && sprite != null
            ) {
                unitObjects[k].update();
            }
        for (int k = 0; k < buttonCount; k++)
            actorList[k].update();
        cursorUnit2.updateCursor();

        for (int k = 0; k < cityCount2; k++)
            cityObjects[k].update();

        updateEffects();
        // Accumulates the frame delta into a running time counter.
        buildingType[0] += frameDelta;
        decayShake();
        Sprite2.updateShared();
        advanceAnimation();
        Sprite2.activeInstance.tick();
    }

    private static void renderAll() {
        Sprite2 sprite;
        for (int k = 0; k < enemyCount; k++) {
            // cityPopulation is a permutation of unit indices; sorting reorders it and leaves
            // unitObjects itself untouched.
            cityPopulation[k] = k;
        }

        // Sort key: layer, then y, then x
        for (int k = 0; k < enemyCount; k++) {
            Sprite2 tmp = unitObjects[k];
            // Positions are fixed point with 8 fractional bits, so >>8 gives pixels; e.g. order 6,
            // y 80, x 32 gives 6<<28 + 80<<14 + 32. Ordering holds while x and y stay below 16384
            // and order below 8, so the sum stays positive.
            sortKeys[k] = (tmp.order << 28) + ((tmp.posY >> 8) << 14) + (tmp.posX >> 8);
        }

        // With no units this is called as (0, -1) and exits at once without recursing.
        quickSortSprites(0, enemyCount - 1);

        drawUnits();

        for (int k = 0; k < buttonCount; ++k)
            if (actorList[k].order <= 2)
                actorList[k].draw();


        short[] layer0 = layerObjects[0];
        int count0 = hiscores[0];
        int ptr0 = 0;
        for (int order = 0; order < enemyCount; order++) {
            int spriteIndex = cityPopulation[order];
            sprite = unitObjects[spriteIndex];

            // Static layer-0 objects are merged by y (scaled to the same fixed point) before the
            // first unit below them, but only while that unit has order 6; any other order stops
            // the merge until the trailing loop.
            while (ptr0 < count0 && (atkShorts[layer0[ptr0]] << 8) <= sprite.posY) {
                if (sprite.order == 6) {
                    drawSpriteAt(layer0[ptr0], camera.posX >> 8, (camera.posY >> 8) + 20);
                    ++ptr0;
                } else {
                    break;
                }
            }

            // Units are drawn only with flag 1 and, outside boss mode, only for types 11, 4, 15
            // and 20.
            if (sprite.hasFlag(1) && (bossMode || sprite.type == 11 || sprite.type == 4 || sprite.type == 15 || sprite.type == 20)) {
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

        for (int k = 0, j1 = hiscores[1]; k < j1; ++k) {
            short spriteId = layerObjects[1][k];
            drawSpriteAt(spriteId, camera.posX >> 8, (camera.posY >> 8) + 20);
        }

        for (int k = 0; k < cityCount2; k++) {
            cityObjects[k].draw();
        }

        drawSelectionArc(lastBlink, Sprite2.getViewX() + 64, Sprite2.getViewY() + 32);

        Sprite2.renderOverlays();

        Sprite2.renderMarkers();

        if (bossMode) drawEffects();

        cursorUnit2.drawCursor();
    }

    /**
     * Hoare-style quicksort of the index permutation by sortKeys; the pivot key is copied, so
     * swaps do not move it, and the i<hi and j>lo guards keep both scans inside the range.
     */
    private static void quickSortSprites(int lo, int hi) {
        int i = lo;
        int j = hi;
        int x = sortKeys[cityPopulation[(lo + hi) / 2]];

        while (true) {
            while (i < hi && sortKeys[cityPopulation[i]] < x) ++i;
            while (j > lo && x < sortKeys[cityPopulation[j]]) --j;

            if (i <= j) {
                int tmp = cityPopulation[i];
                cityPopulation[i] = cityPopulation[j];
                cityPopulation[j] = tmp;
                i++;
                j--;
            }

            if (i > j) break;
        }

        if (lo < j) quickSortSprites(lo, j);
        if (i < hi) quickSortSprites(i, hi);
    }

    private static void initSlotFlags() {
        gold2 = 0;
        handleItemInput = 0;
        drawItemCosts = 0;
        drawItemDetails = 0;

        slotAvailable = new byte[4];
        cooldowns = new int[4];

        for (int i = 0; i < 4; i++) {
            // A slot is available only when level is strictly above its threshold; at level 1 only
            // slots 1 and 2, whose threshold is 0, are available.
            if (FLAGS[i] < level) {
                slotAvailable[i] = 1;
            } else {
                slotAvailable[i] = 0;
            }
        }
    }

    private static void releaseSlotFlags() {
        slotAvailable = null;
        cooldowns = null;
    }

    private static void updateHealthState() {
        short health;
        // Three-state value with hysteresis: above 10 it is 2 and below 2 it is 0, while in
        // between 0 moves to 1 only above 5 and 2 moves to 1 only below 7; e.g. falling from 12 to
        // 8 stays 2 and reaching 6 gives 1.
        if ((health = bannerShorts[2]) > 10) {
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
        if (lastHealth != bannerShorts[2]) {
            lastHealth = bannerShorts[2];
            updateHealthState();
            dirtyFlags |= 64;
        }

        for (int i = 0; i < 4; i++) {
            // Each call takes one tick off every active cooldown and marks all four slots dirty,
            // which then redraws the whole bottom panel.
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
                dirtyFlags |= 960;
            }
        }
    }

    static void incrementStun() {
        // Raises the value shown in slot 2 and marks only that slot for redraw.
        ++drawItemDetails;
        dirtyFlags |= 256;
    }

    static void decrementStun() {
        --drawItemDetails;
        dirtyFlags |= 256;
    }

    static void incrementPoison() {
        // Raises the count shown in slot 1 and marks only that slot for redraw; damageTower lowers
        // it again.
        ++handleItemInput;
        dirtyFlags |= 128;
    }

    private static void decrementPoison() {
        --handleItemInput;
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
            sprites[61].drawFrame(49, x + 14 + (width >> 1), y, 0);

        if (slotAvailable[slot] == 0) {
            sprites[61].drawFrame(24, x, y, 0);
        } else if (cooldowns[slot] > 0) {
            // The cooldown runs from 14 down, so the drawn progress grows from 0 toward 14 as it
            // expires.
            Sprite2.drawProgress(sprites[61], 3, x, y, 14 - cooldowns[slot], 14);
        } else {
            sprites[61].drawFrame(25, x, y, 0);
            sprites[66].drawFrame(iconId, x, y, 0);
        }
    }

    private static void drawLabel(int value, int maxValue, int x, int y, int slot) {
        // No number is drawn over an unavailable or cooling slot, matching the icons drawSlot
        // shows in those cases.
        if (slotAvailable[slot] == 0) return;
        if (cooldowns[slot] > 0) return;

        startWriting((byte[]) null);
        writeInt(value);
        // A negative maxValue drops the "/max" part, as slot 3 does.
        if (maxValue >= 0) {
            writeChar('/');
            writeInt(maxValue);
        }

        setLayerAlpha(4, 1);
        drawBufferClipped(4, spriteData, x, y, 33, -1, -1);
    }

    private static void drawHealthLabel(int x, int y, int slot) {
        if (slotAvailable[slot] == 0) return;
        if (cooldowns[slot] > 0) return;

        startWriting((byte[]) null);
        writeInt(bannerShorts[2]);
        setLayerAlpha(4, 1);
        drawBufferClipped(4, spriteData, x, y, 33, -1, -1);
    }

    private static void drawStatusBar() {
        graphics.setClip(0, 0, 176, 220);

        if ((dirtyFlags & 32) != 0) {
            drawTopPanel();
        }

        if ((dirtyFlags & 960) != 0) {
            drawStatusIcons();
        }

        if (gameMode != 9 && busy == 0) {
            int pad0 = 0, pad1 = 0;
            sprites[61].drawFrame(46, 174, 187 + pad1, 0);
            int showBlink = 1;
            // When the mode is locked the frame-48 marker blinks, hidden on alternate 4-tick
            // phases.
            if (isModeLocked() && (getTickCount() >> 2 & 1) != 0) {
                showBlink = 0;
            }
            if (showBlink != 0) {
                sprites[61].drawFrame(48, 2, 187 + pad0, 0);
            }
        }

        panelX = 176;

        drawStatusText();

        checkPendingUnit();

        drawStatusExtras();

        setLayerAlpha(4, 0);

        if (pendingData == null) {
            byte[] data;
            // Allocated once with four spare bytes at the end, which are rewritten every frame
            // with the time as M:SS.
            pendingData = new byte[(data = getFrame(18)).length + 4];
            System.arraycopy(data, 0, pendingData, 0, data.length);
        }

        // Adding 500 rounds to the nearest second; 120000 gives 120 seconds, shown as 2:00. Only
        // one character holds the minutes, so it reads as a digit only below ten minutes.
        int minutes = ((defaultTimeout + 500) / 1000) / 60;
        int seconds = ((defaultTimeout + 500) / 1000) % 60;
        pendingData[pendingData.length - 4] = (byte) (48 + minutes);
        pendingData[pendingData.length - 3] = 58; // ':'
        pendingData[pendingData.length - 2] = (byte) (48 + ((seconds / 10) % 10));
        pendingData[pendingData.length - 1] = (byte) (48 + (seconds % 10));
        drawBuffer(4, pendingData, 88, 186, 33);
    }

    private static void drawStatusIcons() {

        // Only when every slot is dirty is the whole bottom panel redrawn; otherwise each slot
        // clears its own area.
        if ((dirtyFlags & 960) == 960) {
            drawBottomPanel();
        }

        int iconWidth = sprites[61].getFrameWidth(49);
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
            drawLabel(handleItemInput, gold2, pad, 215, 1);
        }

        pad += 29 + rowH;

        if ((dirtyFlags & 256) != 0) {
            drawSlot(45, pad, 203, rowH, true, 2);
            drawLabel(drawItemDetails, drawItemCosts, pad, 215, 2);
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
        for (int k = cardTotal; k < 55; k++) {
            int cardType = randomRange(0, 1);
            Sprite2 sprite2;

            addToDeck(sprite2 = new Sprite2(29, (new int[]{cardType}), Sprite2.typeTable[(cardType * 3) + 0], -1, -1, 2000 + k));
            addSortedSprite(sprite2, 6);
        }
    }

    private static void addSpecialCards() {
        // Uses the last two deck places (55 and 56); the companion type-31 sprite with id 6000+k
        // joins the sorted draw list but not the deck.
        for (int k = 55; k < 57; k++) {
            Sprite2 sprite2 = new Sprite2(30, (new int[]{0}), 30, -1, -1, 2000 + k);
            Sprite2 sprite3 = new Sprite2(31, null, 67, -1, -1, 6000 + k);

            addToDeck(sprite2);

            addSortedSprite(sprite2, 6);
            addSortedSprite(sprite3, 6);
        }
        bannerCount = 1;
    }

    private static void releaseDeck() {
        if (bannerObjects != null) {
            for (int i = 0; i < bannerObjects.length; i++) {
                bannerObjects[i] = null;
            }
        }
        bannerObjects = null;
        cardTotal = 0;
    }

    private static void allocDeck() {
        bannerObjects = new Sprite2[57];
        cardTotal = 0;
    }

    private static void addToDeck(Sprite2 sprite) {
        // The deck holds 57 cards, which is 55 regular plus 2 special; further cards are dropped
        // without a sign to the caller.
        if (cardTotal == 57) return;
        bannerObjects[cardTotal] = sprite;
        sprite.deckIndex = cardTotal;
        ++cardTotal;
    }

    static int findDeckCard(int type, int variant) {
        for (int i = 0; i < cardTotal; i++) {
            // Matches only cards whose params[0] is 0; a variant of -1 matches any params[1].
            if (bannerObjects[i].type == type &&
                    bannerObjects[i].params[0] == 0 &&
                    (variant == -1 || bannerObjects[i].params[1] == variant)) {
                return i;
            }
        }
        return -1;
    }

    static int findDeckCardById(int id) {
        // Id 0 never matches anything.
        if (id == 0) return -1;

        for (int i = 0; i < cardTotal; i++) {
            if (bannerObjects[i].id == id) return i;
        }
        return -1;
    }

    private static void resetGame2() {
        resetSlots();
        hasTouchUI = false;
        currentLevel = soundFor(maxPlayers);
    }

    private static void allocPlayerStats() {
        bannerShorts = new short[23];
        bannerBytes1 = new byte[23];
        bannerBytes2 = new byte[10];
    }

    static void loadPlayerStats(int[] values) {
        // The first ten stats come from values, which must hold at least ten entries; the other
        // thirteen start at zero.
        for (int i = 0; i < 10; i++) {
            bannerShorts[i] = (short) values[i];
            bannerBytes2[i] = 0;
        }
        for (int i = 0; i < 13; i++) {
            bannerShorts[10 + i] = 0;
        }
    }

    private static void unlockAll() {
        for (int i = 0; i < 10; i++) {
            bannerBytes1[i] = 1;
        }
    }

    static void unlockCard(int k) {
        short[] cardData;
        // Entry 15 of a definition names the flag to set in bannerBytes1, and 100 means the card
        // has none.
        if ((cardData = Sprite2.definitions[k])[15] == 100) {
            return;
        }
        bannerBytes1[cardData[15]] = 1;
    }

    private static boolean canAfford(int cardIndex) {
        for (int j = 0; j < 2; j++) {
            // Both requirements must be met: each required amount is compared with the stat it
            // names, and either shortfall fails.
            if (Sprite2.getRequirement(cardIndex, j) > bannerShorts[Sprite2.getRequirementStat(cardIndex, j)]) {
                return false;
            }
        }
        return true;
    }

    private static void allocTowers() {
        bannerTimes = new int[40];
        bannerIndex = 0;
    }

    private static void releaseTowers() {
        bannerTimes = null;
        bannerIndex = 0;
    }

    private static void addTower(int type, int id, int posX, int posY, int kind, int towerLevel, int state, int health, int cardSlot) {

        // params layout for a tower: 0 state, 1 kind, 2 level, 3 health, 4 card slot, 5 x, 6 y;
        // the table holds the pool index, not the sprite.
        int i = addSprite(new Sprite2(type, new int[]{state, kind, towerLevel, health, cardSlot, posX, posY}, -1, 0, 0, id));

        bannerTimes[bannerIndex++] = i;
        addUnit(i);
    }

    static int findNearestTower(int fromX, int fromY, int typeFilter, int maxRange, int regionFilter) {
        int bestIndex = -1;
        int bestDist = 0;
        for (int k = 0; k < bannerIndex; k++) {
            Sprite2 tower;
            // Skips towers of another kind and those whose params[0] is 1 or 3.
            if ((tower = getSprite(bannerTimes[k])).params[1] != typeFilter ||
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
        for (int k = 0; k < bannerIndex; k++) {
            Sprite2 tower;
            // Only towers tied to a card slot and with params[0] equal to 2 are affected.
            if ((tower = getSprite(bannerTimes[k])).params[4] == -1 || tower.params[0] != 2) {
                continue;
            }
            // The range and maxTargets values are passed on to isWithinRange in the same places
            // findNearestTower passes maxRange and regionFilter.
            if (isWithinRange(fromX, fromY, tower.params[5], tower.params[6], range, maxTargets)) {
                tower.setState(0);
                dispatchEvent(cardTypeIds[tower.params[4]], 13, -1, -1);
                tower.playAnimation(13, -1, -1);
                // Sets bit 1 on the tower's card and raises the slot-1 count; damageTower clears
                // the bit and lowers the count when the tower reaches zero.
                cardFlags[tower.params[4]] |= 1;
                incrementPoison();
            }
        }
    }

    static final int getTowerX(int i) {
        return getSprite(bannerTimes[i]).params[5];
    }

    static final int getTowerY(int i) {
        return getSprite(bannerTimes[i]).params[6];
    }

    static final int getTowerType(int i) {
        return getSprite(bannerTimes[i]).params[3];
    }

    static int damageTower(int towerIndex, int damage) {
        Sprite2 tower;
        // A health of -1 makes the tower ignore damage, and 0 is returned unchanged as given.
        if ((tower = getSprite(bannerTimes[towerIndex])).params[3] != -1) {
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
                dispatchEvent(cardTypeIds[tower.params[4]], 14, -1, -1);
                tower.playAnimation(14, -1, -1);
                // Masking with -2 clears only bit 1 of the card's flags.
                cardFlags[tower.params[4]] &= -2;
                decrementPoison();
                gold2--;
                Sprite2.needsRefresh = true;
            }
        }
        return damage;
    }

    static final void disableTower(int i) {
        getSprite(bannerTimes[i]).setState(0);
    }

    static final void enableTower(int i) {
        getSprite(bannerTimes[i]).setState(1);
    }

    static boolean isTowerIdle(int i) {
        if (getSprite(bannerTimes[i]).params[0] == 1)
            return true;
        else return false;
    }

    static boolean isTowerBuilding(int i) {
        if (getSprite(bannerTimes[i]).params[0] == 3)
            return true;
        else return false;
    }

    static final int getTowerLevel(int i) {
        return getSprite(bannerTimes[i]).params[2];
    }

    static final int findTowerById(int id) {
        // Returns the tower-table index, not the pool index, of the first tower with the id, or
        // -1.
        for (int i = 0; i < bannerIndex; i++) {
            if (getSprite(bannerTimes[i]).id == id) {
                return i;
            }
        }
        return -1;
    }
}
