/*
 * Runs a 176x220 game screen whose update() reads keys and dispatches on screenState to play
 * logic, queued-message scripting, a one-frame reload step or a logo prompt, while draw() repaints
 * the same state. dirtyFlags bits and cursorY2 let draw() skip parts that have not changed.
 * Scripted events enter through handleEvent, which either edits shared statics (stats, the message
 * queue, cutscene and banner state) or forwards to actors through dispatchEvent. Map pixels pass
 * from drawWorld through scrollMap and drawTileRegion into a 7x12-tile ring buffer that is then
 * blitted to the screen. Floating effects, actor ids and messages live in fixed-size arrays that
 * the matching init methods must allocate before use.
 */
package SETT;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    static byte[] textBuffer;
    static int textLength;
    static StringBuffer textBuilder;
    /**
     * Indexed by tilesetIndex in drawTile to pick the sprite sheet for base tiles.
     */
    static final int[] rowLimits = {59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, -1, -1};
    /**
     * Indexed by tilesetIndex in drawTile to pick the sprite sheet for overlay tiles.
     */
    static final int[] bottomFrameIds = {60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60};
    /**
     * Bit 0 asks drawScript to repaint the world behind a message and bit 1 asks drawMessage to
     * repaint the panel; -1 marks every bit.
     */
    static int dirtyFlags;
    /**
     * Any nonzero value makes draw() mark everything dirty and rebuild the whole map buffer;
     * draw() resets it to 0 afterwards.
     */
    static int cursorY2;
    static Sprite[] sprites;
    static int hoverIndex;
    static int hoverX;
    static int hoverY;
    static int bestCost;
    static int[] cardIds;
    static int[] nodeY;
    static int[] nodeCost;
    static int[] nodeParent;
    static int frameCount;
    static int menuCursor;
    static int selectedSlot;
    static Graphics offscreenGraphics;
    static int menuIndex;
    static byte[] mapData;
    static int mapMode;
    static int triggerCount;
    static byte[] triggerFlags;
    static int[] triggerArgs;
    static int pendingCutscene;
    static Actor focusActor;
    /**
     * Holds floating effects, five ints per effect, so the 75 ints allocated by initEffects hold
     * at most 15 effects.
     */
    static int[] cellLevels;
    static int effectCount;
    static int entryAnimValue;
    static int actorIdCount;
    static int[] actorIds;
    static short[] messageIds;
    static int messageCount;
    static int currentMessage;
    static int messagePageCount;
    static int messageIndex;
    static int messagePage;
    static int messageScroll;
    static int visibleLines;
    static int totalLines;
    static int lineHeight;
    static int panelOffset;
    static int screenState;
    static int messageTicks;
    static int tilesetIndex = 12;
    static int defaultTileset = 12;
    static Actor player;
    static Actor camera;
    static int borderColor = 0;
    /**
     * Counts down once per update while non-negative; on the frame it reaches 0, update tries
     * openMenu(9) as if key 19 were pressed. A value of -1 keeps it idle.
     */
    static int autoMenuTimer = -1;
    static boolean moveRequested;
    static boolean showStatEffect;
    static int lastScrollX = 0;
    static int lastScrollY = 0;
    /**
     * Map tile shown at the top-left of the 7x12 buffer window; bufferOffsetX and bufferOffsetY
     * give the ring position where that tile is stored.
     */
    static int tileOriginX = 0;
    static int tileOriginY = 0;
    static int bufferOffsetX = 0;
    static int bufferOffsetY = 0;
    /**
     * Forces scrollMap to rebuild the whole buffer once; scrollMap clears it.
     */
    static boolean fullMapRedraw = false;
    static int clearTimer;
    static int selectedBanner = -1;
    static int bannerCount;
    static int enemyCount;
    static byte[] bannerAux;
    static byte[] bannerFrames;
    static byte[] bannerSubKinds;
    static short[] bannerX;
    static short[] bannerY;
    static short[] bannerIds;
    static byte[] bannerFlags;
    static Actor[] auxActors;
    static int activeLayer;
    static int[] layerCounts;
    static short[][] layerIndices;
    /**
     * The 64-pixel block last passed to loadLayer, so layers are reloaded only when the view
     * crosses into another block.
     */
    static int lastBlockX;
    static int lastBlockY;
    public static int gold = 0;
    static int difficulty = 100;
    static byte[] tileIds;
    static byte[] overlayTileIds;
    static byte[] tileFlags;
    static int mapWidth;
    static int mapHeight;
    static int tileCount;
    static boolean cutsceneMode;
    static int[] markerX;
    static int[] markerY;
    static int[] markerTypes;
    static int markerCount;
    static int markerIndex;
    static boolean levelFailed;
    static boolean levelCleared;
    static boolean startFlashOn;
    static long startTimeMillis;
    static boolean gameEnded;
    static boolean gameWon;
    static boolean musicEnabled;
    static boolean soundEnabled;
    static Actor[] effectActors;
    static int effectActorCount;
    static byte[] unlockFlags;
    static int[] unlockTimers;
    static int bonusCount;
    static short[] statValues;
    static byte[] statChanged;
    static boolean vibrationEnabled;
    static boolean logoMusicEnabled;
    static int trackedActorIndex;

    /**
     * Runs only triggers whose flag bit 4 is set and that isTriggerReady accepts; bit 2 chooses
     * runTrigger(index, true) over fireTrigger. Triggers are checked in index order once per play
     * frame.
     */
    private static void updateTriggers() {
        for (int index = 0; index < triggerCount; index++) {
            boolean ready;
            if ((triggerFlags[index] & 4) != 0 && (ready = isTriggerReady(index))) {
                if ((triggerFlags[index] & 2) != 0) {
                    runTrigger(index, true);
                } else {
                    fireTrigger(index);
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
                drawEntities();
            }
            dirtyFlags &= ~1;
            drawMessage();
        } else {
            drawWorld();
            drawEntities();
        }
        BaseCanvas.graphics.setClip(0, 0, 176, 220);
        BaseCanvas.graphics.setColor(borderColor);
        BaseCanvas.graphics.fillRect(0, 0, 176, 30);
        BaseCanvas.graphics.fillRect(0, 187, 176, 33);
        BaseCanvas.graphics.setClip(0, 20, 176, 167);
    }

    /**
     * Re-centres the camera on focusActor, resets all actors and returns to state 0 with
     * everything dirty, so this state lasts a single update.
     */
    private static void finishReload() {
        updateCamera();
        followActor(focusActor);
        Actor.resetAll();
        // Camera coordinates carry 8 fraction bits, as the >>8 shifts elsewhere show; the view
        // target is the negated camera position plus fixed offsets.
        scrollTo(-camera.x + 22528, -camera.y + 21248);
        Actor.needsRedraw = true;
        setScreenState(0);
        dirtyFlags = -1;
    }

    private static void drawReload() {
        drawWorld();
        drawEntities();
    }

    private static void initEffects() {
        cellLevels = new int[75];
        effectCount = 0;
    }

    private static void freeEffects() {
        cellLevels = null;
        effectCount = 0;
    }

    // Each effect takes five slots: x, y, remaining time, icon id, amount.
    static final void addEffect(int x, int y, int duration, int iconId, int amount) {
        // When 15 effects are already held, the new one is dropped without notice.
        if (effectCount < 15) {
            cellLevels[effectCount * 5] = x;
            cellLevels[effectCount * 5 + 1] = y;
            cellLevels[effectCount * 5 + 2] = duration;
            cellLevels[effectCount * 5 + 3] = iconId;
            cellLevels[effectCount * 5 + 4] = amount;
            effectCount++;
        }
    }

    private static void updateEffects() {
        // Walks backwards so that removing an entry, which shifts the later entries down, never
        // skips one that has not been counted down yet. An entry is removed when its time drops
        // below 0, so duration 20 stays visible for 21 updates.
        for (int ii = effectCount - 1; ii >= 0; ii--) {
            int base = ii * 5;
            cellLevels[base + 2]--;
            if (cellLevels[base + 2] < 0) {
                if (effectCount - 1 > ii) {
                    // Closes the gap by moving every later effect five ints down, keeping the list
                    // packed for drawEffects.
                    System.arraycopy(cellLevels, base + 5, cellLevels, base, (effectCount - 1 - ii) * 5);
                }

                effectCount--;
            }
        }
    }

    private static void drawEffects() {
        int[] effects = GameScreen.cellLevels;
        int base = 0;
        for (int index = 0; index < effectCount; index++) {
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
     * appendNumber's form of the amount and a space, drawn in font 3 into the shared textBuffer.
     * The icon is placed half of sprite 66's frame width to the right.
     */
    private static void drawEffect(int x, int y, int iconId, int amount, int rise) {
        int screenX = (x + camera.x >> 8) + 0;
        int screenY = (y + camera.y >> 8) + 20 - rise - 30;
        setText((byte[]) null);
        if (amount > 0) {
            appendChar('+');
        }
        appendNumber(amount);
        appendChar(' ');
        selectFont(3, 0);
        drawText(3, textBuffer, screenX, screenY, 10);
        drawIcon(iconId, screenX + (sprites[66].frameWidth(24 + iconId) >> 1), screenY, false);
    }

    /**
     * Enters state 4, resets the blink clock and sets a 3000 delay that handleLogo counts down by
     * frameDelta before it accepts input.
     */
    private static void showLogo() {
        setScreenState(4);
        startTimeMillis = BaseCanvas.currentTime();
        startFlashOn = false;
        playSound(0, 5, 1);
        entryAnimValue = 3000;
    }

    private static void handleLogo() {
        // Keeps bits 5 to 9 of dirtyFlags set on every logo frame.
        dirtyFlags |= 0x3e0;
        // Until the delay set in showLogo runs out, keys are ignored and the prompt does not
        // blink.
        if (entryAnimValue > 0) {
            entryAnimValue -= BaseCanvas.frameDelta;
            return;
        }
        if (BaseCanvas.isKeyPressed(5)) {
            changeMode(3);
        }
        // Blink the prompt every 700 ms
        if (BaseCanvas.currentTime() - startTimeMillis > 700L) {
            startFlashOn = !startFlashOn;
            startTimeMillis = BaseCanvas.currentTime();
        }
    }

    private static void drawLogo() {
        tiledFill(0, 0, 176, 220, 14207152, 120);
        selectFont(3, 0);
        drawText(3, getText(81), 88, 103, 3);
        if (startFlashOn) {
            selectFont(3, 0);
            drawText(3, getText(9), 88, 157, 3);
        }
    }

    /**
     * Callers may add at most 60 ids, since addActorId stores without a bounds check and a 61st
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void initActorList() {
        actorIds = new int[60];
        actorIdCount = 0;
    }

    private static void freeActorList() {
        actorIds = null;
        actorIdCount = 0;
    }

    private static void addActorId(int actorIndex) {
        actorIds[actorIdCount++] = actorIndex;
    }

    /**
     * Maps a list slot to its actor through getActor, returning null for a negative slot.
     */
    static Actor listedActor(int slot) {
        if (slot >= 0 && slot < 200) {
            return getActor(actorIds[slot]);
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
        for (int slot = 0; slot < actorIdCount; slot++) {
            Actor actor;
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
                if (isInRange(player, actor, rangeX, rangeY) && (distance = BaseCanvas.isqrt((long) (player.x - actor.x) * (player.x - actor.x)
                        + (long) (player.y - actor.y) * (player.y - actor.y))) < bestDistance) {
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
        messageIds = new short[20];
        messageCount = 0;
        currentMessage = -1;
    }

    private static void freeMessages() {
        messageIds = null;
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
        currentMessage = messageIds[queueIndex];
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
                    setScreenState(0);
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
            if (screenState != 1) {
                setScreenState(1);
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
        byte[] text = getMessageText(currentMessage + messagePage);
        messageScroll = 0;
        lineHeight = sprites[4].height + sprites[4].lineSpacing();
        visibleLines = 43 / lineHeight;
        wrapText(4, text, 20, 146);
        // wrapText with width 146 leaves the wrapped line count in Sprite.lineCount.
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
    private static void queueMessage(int messageId) {
        messageIds[messageCount] = (short) messageId;
        messageCount++;
        messageIndex = 0;
    }

    private static void clearMessages() {
        currentMessage = -1;
        messageCount = 0;
    }

    /**
     * The panel is repainted only when bit 1 is set. Only lines messageScroll to
     * messageScroll+step-1 are drawn, shifted up by messageScroll*lineHeight so the first of them
     * sits at y 122. The prompt text is drawn only once the panel has stopped sliding.
     */
    private static void drawMessage() {
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= ~2;
            drawPanel(panelOffset + 1, 106, 174, 80);
            if (panelOffset == 0) {
                selectFont(4, 0);
                drawText(4, getText(12), panelOffset + 15 + 73, 179, 33);
            }
            int step = linesToScroll(messageScroll, visibleLines, totalLines);
            selectFont(4, 0);
            drawTextLines(4, getMessageText(currentMessage + messagePage), panelOffset + 15, 122 - messageScroll * lineHeight, 20, 146,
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
                statValues[kind] = (short) (0 > statValues[kind] + attr ? 0 : statValues[kind] + attr);
                statChanged[kind] = 1;
                if (kind < 10) {
                    if (attr >= 0) {
                        showPopup(4, 139 + kind, Actor.selected.x, Actor.selected.y, attr);
                    } else {
                        showPopup(5, 139 + kind, Actor.selected.x, Actor.selected.y, -attr);
                    }
                }
                // showStatEffect is cleared at the start of every update, so the floating effect
                // appears only when it was set later in the same frame.
                if (showStatEffect) {
                    addEffect(player.x, player.y, 20, kind, attr);
                    return;
                }
                break;
            case 1:
                {
                    int idx;
                    if ((idx = offerIndex(kind)) != -1) {
                        applyOffer(idx, attr);
                    }
                    return;
                }
            case 2:
                queueMessage(kind);
                return;
            case 3:
                menuIndex = kind;
                if (vibrationEnabled) {
                    BaseCanvas.vibrate(500);
                    return;
                }
                break;
            case 4:
                trackedActorIndex = findActorIndex(kind);
                return;
            case 23:
                // Any kind other than -1 counts as a win; showLogo then moves to state 4 and
                // cursorY2 forces a full repaint.
                gameWon = kind != -1;
                gameEnded = true;
                dirtyFlags = -1;
                cursorY2 = -1;
                showLogo();
                return;
            case 24:
                endChapter();
                return;
            case 25:
                {
                    openMenu(9);
                    showNotice(43, 0);
                    playSound(0, 1, 1);
                    return;
                }
            case 30:
                cutsceneMode = false;
                return;
            case 31:
                cutsceneMode = true;
                return;
            case 36:
                Actor.setLayer(kind, 15);
                return;
            case 37:
                Actor.setLayer(kind, 0);
                return;
            case 45:
                Actor.despawn(kind);
                return;
            case 54:
                // Only the first unlock of an entry starts its 14-tick timer; repeated events for
                // it fall through and do nothing.
                if (unlockFlags[kind] == 0) {
                    unlockFlags[kind] = 1;
                    unlockTimers[kind] = 14;
                    return;
                }
                break;
            case 105:
                playEffect(kind, attr, count);
                return;
            default:
                dispatchEvent(kind, id, attr, count);
                break;
        }
    }

    /**
     * Looks for the target in order: the main actor list, then the first auxActor among enemyCount
     * with that id, then banners. Banners react only to codes 13, 14 and 48, and every banner with
     * a matching id is changed, not just the first.
     */
    static void dispatchEvent(int targetId, int p0, int p1, int p2) {
        int actorIndex;
        if ((actorIndex = findActorIndex(targetId)) >= 0) {
            getActor(actorIndex).onEvent(p0, p1, p2);
        } else {
            for (int f = 0; f < enemyCount; f++) {
                if (auxActors[f].id == targetId) {
                    auxActors[f].onEvent(p0, p1, p2);
                    return;
                }
            }

            if (p0 == 13 || p0 == 14 || p0 == 48) {
                for (int f = 0; f < bannerCount; f++) {
                    if (bannerIds[f] == targetId) {
                        switch (p0) {
                            case 14:
                                // Bit 2 hides the banner, because drawOverlayRegion skips banners
                                // that have it.
                                bannerFlags[f] |= 2;
                                break;
                            case 48:
                                bannerAux[f] = (byte) p1;
                                bannerFrames[f] = (byte) p2;
                                break;
                            default:
                                // Code 13 lands here, and -3 clears only bit 2, showing the banner
                                // again.
                                bannerFlags[f] &= -3;
                        }

                        // Changing a banner of sub-kind 2 sets cursorY2 so the next draw rebuilds
                        // the whole map buffer.
                        if (bannerSubKinds[f] == 2) {
                            cursorY2 = -1;
                        }
                    }
                }
            }

        }
    }

    private static void setScreenState(int state) {
        screenState = state;
    }

    /**
     * On resume, the pause menu opens only for pauseReason 8 and only outside states 1, 2 and 4.
     */
    private static boolean shouldOpenPauseMenu() {
        if (BaseCanvas.pauseReason != 8) {
            return false;
        }
        if (screenState != 1 && screenState != 2 && screenState != 4) {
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
                openMenu(9);
            } else if (screenState == 4) {
                if (logoMusicEnabled) {
                    playSound(0, 5, 1);
                }
            } else {
                playSound(0, currentMusicId(), currentMusicLoop());
            }
        }
        moveRequested = false;
        showStatEffect = false;
        if (autoMenuTimer >= 0) {
            autoMenuTimer--;
        }
        // The menu is tried only on key 19 or when autoMenuTimer has just reached 0; if
        // openMenu(9) refuses, the frame carries on.
        if (!BaseCanvas.isKeyPressed(19) && autoMenuTimer != 0 || !openMenu(9)) {
            if (BaseCanvas.isKeyPressed(18) && screenState == 0) {
                openQuickMenu();
                return;
            }
            if (BaseCanvas.isKeyPressed(6) && openMenu(13)) {
                return;
            }
            if (BaseCanvas.isKeyPressed(17) && openMenu(10)) {
                return;
            }
            // Key 16 cycles through markers with nextMarker; type 1 markers become selected
            // without scrolling the view.
            if (BaseCanvas.isKeyPressed(16) && markerCount > 0) {
                markerIndex = nextMarker(markerIndex);
                switch (markerTypes[markerIndex]) {
                    case 1:
                        break;
                    default:
                        scrollTo(markerX[markerIndex], markerY[markerIndex]);
                        break;
                }
            }
            // A pending actor action opens its menu first; a press with no hovered target sets
            // moveRequested, which is handled after the state logic.
            if (screenState == 0 && BaseCanvas.isKeyPressed(5)) {
                int action;
                if ((action = Actor.pendingAction()) >= 0) {
                    openMenu(action);
                    return;
                }
                if (Actor.hoveredTarget == -1) {
                    moveRequested = true;
                }
            }
            switch (screenState) {
                case 0:
                    updatePlayer();
                    updateEnemies();
                    updateCamera();
                    updateTriggers();
                    if (levelFailed) {
                        openMenu(13);
                        break;
                    }
                    // The cleared menu waits until clearTimer exceeds 2, and a failed level is
                    // checked before a cleared one.
                    if (levelCleared && clearTimer > 2) {
                        openMenu(15);
                        break;
                    }
                    if (pendingCutscene != -1) {
                        startCutscene(pendingCutscene);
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
                Actor.moveTo(player.x, player.y);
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
        if (cursorY2 != 0) {
            dirtyFlags = -1;
        }
        if (cursorY2 != 0) {
            fullMapRedraw = true;
        }
        switch (screenState) {
            case 0:
                drawWorld();
                drawEntities();
                drawHud();
                break;
            case 1:
                drawScript();
                break;
            case 2:
                drawReload();
                drawHud();
                break;
            case 4:
                drawWorld();
                drawEntities();
                drawHud();
                drawLogo();
                break;
            default:
                break;
        }
        cursorY2 = 0;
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
            beginMapBuffer();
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
            endMapBuffer();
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
        short[] indices = layerIndices[2];
        for (int index = 0; index < count; index++) {
            short banner = indices[index];
            if ((bannerFlags[banner] & 2) == 0) {
                sprites[bannerAux[banner]].draw(bannerFrames[banner], originX + bannerX[banner], originY + bannerY[banner], 0);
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
            if ((tile = tileIds[cell] & 0xff) == 255) {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(x, y, 32, 16);
                return;
            }
            int baseX = x;
            int baseY = y;
            int flip;
            // Flipped tiles are drawn from the opposite corner
            if (((flip = tileFlags[cell] & 0xf) & 1) != 0) {
                x += 32;
            }
            if ((flip & 2) != 0) {
                y += 16;
            }
            sprites[rowLimits[tilesetIndex]].draw(tile, x, y, flip);
            if ((overlayTileIds[cell] & 0xff) != 255) {
                sprites[bottomFrameIds[tilesetIndex]].draw(overlayTileIds[cell], baseX, baseY, 0);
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
        int viewX = -(camera.x >> 8);
        int viewY = -(camera.y >> 8);
        int blockX = viewX / 64;
        int blockY = viewY / 64;
        if (blockX != lastBlockX || blockY != lastBlockY) {
            lastBlockX = blockX;
            lastBlockY = blockY;
            loadLayer(0, blockX, blockY, 3, 3);
            loadLayer(1, blockX, blockY, 3, 3);
            loadLayer(2, blockX, blockY, 3, 3);
        }
        for (int index = 0; index < effectActorCount; index++) {
            effectActors[index].animate();
        }
        try {
            scrollMap(viewX, viewY);
            drawMapBuffer();
        } catch (Exception ignored) {}
        BaseCanvas.graphics.setClip(0, 20, 176, 167);
    }
}
