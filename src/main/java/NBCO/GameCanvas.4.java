package NBCO;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static char[] textChars;
    static char[] lineChars;
    static char[] nameChars;
    static char[] titleChars;
    static int inputCooldown;
    static char[] labelChars;
    public static Graphics g = null;
    public static int frameCounter;
    public static long frameStartTimeMs;
    public static int playerAIModes;
    public static int commandIndex;
    public static int[] commandStates;
    public static int buffTargetId;
    public static int battleListCount;
    public static Sprite[] fontSprites = new Sprite[3];
    public static int selectedFriendIndex;
    public static int selectedEnemyIndex;
    public static int meritSelectedId;
    public static short[] selectionMode;
    public static boolean gameStateForced;
    public static boolean mapMoveStopped;
    public static byte[] statusBytes;
    public static boolean animationsPaused;
    public static byte[] labelBuffer;
    public static int gameState;
    public static int menuCursor;
    public static int menuTop;
    public static int menuSize;
    public static int menuScroll;
    public static int[] configValues = null;
    public static boolean menuVisible;
    public static boolean menuChanged;
    public static boolean mapRedrawRequested;
    public static int gameFlags;
    public static int turnCount;
    public static int terrainTheme;
    public static int terrainVariant;
    public static int roundCount;
    public static int playerSide;
    public static int stageIndex;
    public static int difficultyLevel;
    public static int opponentSide;
    public static int funds;
    public static int bonusPoints;
    public static int activeTipIndex;
    public static byte[] unitCounts;
    static int startingSide = GameCanvas.playerSide;
    static int turnOffset = 0;
    public static int storyStep;
    public static short[] unitTypeData;
    public static int[] terrainColors;
    public static short[][] dialogScripts;
    public static short[][] messageTable;
    public static short[][] tipTable;
    public static final int[][] sideStats = new int[2][27];
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerOffsets;
    public static Sprite[][] unitSprites;
    public static Sprite markerSprite;
    public static int scrollState;
    public static int cameraX;
    public static int cameraY;
    public static int mapAreaTop;
    public static int mapAreaHeight;
    public static int dirtyFlags;
    public static int pendingDirtyFlags;
    public static boolean scrollReset;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int[] tileCache;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[][] actionLog;
    public static int[] actionLogLength;
    public static int effectCount;
    public static boolean effectsEnabled;
    public static byte[] autoModeData;
    public static boolean autoMode;
    public static byte[][][] unitGroups;
    public static byte[][][] unitHealth;
    public static int highlightIndex = -1;
    public static int highlightTimer;
    public static int currentSide;
    public static int targetSide;
    public static int tipState;
    public static int drawX;
    public static int drawY;
    public static int cursorMode;
    public static int[] messageQueueIds;
    public static int[] messageQueueSounds;
    public static int messageQueueCount;
    public static int currentMessageId;
    public static byte[] messageHeaderData;
    public static byte[] messageBodyData;
    public static byte[] messageImageData;
    public static int messageTimer;
    public static int messageDuration;
    public static int messageBoxHeight;
    public static int messageBoxTop;
    public static boolean messageClosing;
    public static boolean messageVisible;
    public static int dialogScriptId;
    public static int dialogTime;
    public static byte[][] portraitData;
    public static int turnTimer;
    public static int drawCount;
    public static int animatedUnitIndex;
    public static boolean animationDone;
    public static int viewWidth;
    public static int viewHeight;
    public static int tileOriginX;
    public static int tileOriginY;
    /**
     * Direction deltas as (column, row) pairs, indexed 0 to 3: +column, -row, -column, +row.
     */
    static final byte[] dx = new byte[]{1, 0, -1, 0};
    static final byte[] dy = new byte[]{0, -1, 0, 1};
    static int messageQueueHead;
    static int messageQueueTail;
    public static int lastReadLength;

    private static void sendEndTurn() {
        if (activeTipIndex >= 0) {
            if (currentMessageId == -1) {
                queueAndFlush(43, 137);
                return;
            }
            // With a message already showing, message 43 is written into the head slot and loaded
            // at once in place of the current one. The queue count and head stay unchanged.
            messageQueueIds[messageQueueHead] = 43;
            messageQueueSounds[messageQueueHead] = 137;
            loadStage(messageQueueIds[messageQueueHead], messageQueueSounds[messageQueueHead]);
            setGameState(2);
        }
    }

    private static boolean advanceMoveMode() {
        // Moves the tip from state 1 to 2, so its second message is queued only once.
        if (tipState == 1) {
            queueAndFlush(tipTable[activeTipIndex][1], 122);
            tipState = 2;
            return true;
        }
        return false;
    }

    private static void armMoveMode(int tipIndex) {
        // Arms a tip only from state 0, and only on the player's turn unless flag 2 is set. The
        // tip is recorded in bit tipIndex of configValues[15], so tipIndex must stay below 32.
        if (activeTipIndex == tipIndex && tipState == 0 && ((gameFlags & 2) != 0 || currentSide == playerSide)) {
            tipState = 1;
            configValues[15] |= 1 << tipIndex;
        }
    }

    private static int countMarkedCells(int side, int depth) {
        int count = 0;
        // Scans only the newest depth entries, so depth must not exceed the log length.
        for (int index = actionLogLength[side] - 1; index >= actionLogLength[side] - depth; index--) {
            if ((actionLog[side][index] & 2) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int countOwnedCells(int side, int depth) {
        int count = 0;
        for (int index = actionLogLength[side] - 1; index >= actionLogLength[side] - depth; index--) {
            if ((actionLog[currentSide][index] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int countCellsOfType(int side, int type) {
        int count = 0;
        for (int index = actionLogLength[side] - 1; index >= 0; index--) {
            // Bits 3-7 hold type + 1, so a zero field gives -1 and matches no type. For example,
            // 0x1A has field 3, meaning type 2, with bit 1 set.
            if (((actionLog[side][index] & 0xf8) >> 3) - 1 == type) {
                count++;
            }
        }
        return count;
    }

    private static int countMarkedCellsOfType(int side, int type) {
        int count = 0;
        for (int index = actionLogLength[side] - 1; index >= 0; index--) {
            if (((actionLog[side][index] & 0xf8) >> 3) - 1 == type && (actionLog[side][index] & 2) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int countTrailingMarkedA(int side) {
        int count = 0;
        // Needs at least one entry. Counts trailing entries with bit 2, walking back until an
        // entry with bit 0 set, which ends the run and is not counted.
        if ((actionLog[side][actionLogLength[side] - 1] & 4) != 0) {
            count = 1;
            for (int index = actionLogLength[side] - 2; index >= 0 && (actionLog[side][index] & 1) == 0; index--) {
                if ((actionLog[side][index] & 4) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countTrailingMarkedB(int side) {
        int count = 0;
        // Same walk as countTrailingMarkedA, but for bit 1.
        if ((actionLog[side][actionLogLength[side] - 1] & 2) != 0) {
            count = 1;
            for (int index = actionLogLength[side] - 2; index >= 0 && (actionLog[side][index] & 1) == 0; index--) {
                if ((actionLog[side][index] & 2) != 0) {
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
            byte[] unit = unitGroups[side][group];
            // Unit type records are 12 shorts long. Field 3 is the member count, and field 6 equal
            // to 1 marks a counted type.
            if (unitTypeData[unit[1] * 12 + 6] == 1) {
                short size = unitTypeData[unit[1] * 12 + 3];
                total += size;
                byte[] health = unitHealth[side][unit[0]];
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
        int last = actionLogLength[currentSide] - 1;
        boolean marked = false;
        if (last != -2) {
            marked = (actionLog[currentSide][last] & 2) != 0;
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
            if (unitTypeData[unitGroups[side][group][1] * 12 + 6] == 1) {
                count++;
            }
        }
        return count;
    }

    private static void showScreen(int scriptId) {
        dialogScriptId = scriptId;
        dialogTime = 0;
        loadTileImage();
    }

    private static void selectScreenForState() {
        // Step 8 and steps above 11 show no screen. Step 0 picks script 62 instead of 61 when
        // configValues[5] is 2.
        switch (storyStep) {
            case 0:
                if (configValues[5] == 2) {
                    showScreen(62);
                    return;
                }
                showScreen(61);
                return;
            case 1:
                showScreen(63);
                return;
            case 2:
                showScreen(64);
                return;
            case 3:
                showScreen(65);
                return;
            case 4:
                showScreen(66);
                return;
            case 5:
                showScreen(67);
                return;
            case 6:
                showScreen(68);
                return;
            case 7:
                showScreen(69);
                return;
            case 9:
                showScreen(70);
                return;
            case 10:
                showScreen(71);
                return;
            case 11:
                showScreen(72);
                break;
            default:
                break;
        }
    }

    private static void advanceMenuState() {
        // The step is advanced before choosing, so the following screen is shown.
        storyStep++;
        selectScreenForState();
    }

    private static void loadTileImage() {
        int time = dialogTime;
        if (storyStep == 65535) {}
        // Each script line lasts 36 ticks and takes two shorts (speaker, text section). dialogTime
        // 80 gives line 2, at index 4.
        int step = time / 36 << 1;
        short speaker = dialogScripts[dialogScriptId][step];
        // Speaker 0 normally maps to the player's side and any other value to the opponent. With
        // flag 8 set on the opponent's turn, speaker 1 maps to the player instead.
        int side = (gameFlags & 8) != 0 && currentSide == opponentSide ? speaker == 1 ? playerSide : opponentSide : speaker == 0 ? playerSide : opponentSide;
        byte[] portrait = formatMessage(getSectionBytes(dialogScripts[dialogScriptId][step + 1]));
        portraitData[side] = portrait;
        fontSprites[0].loadWithFlag(portrait, 134, true);
        // Sets bits 1 and 2 of the side's byte in both flag words: side 0 gives 0x6, side 1 gives
        // 0x600.
        dirtyFlags |= pendingDirtyFlags |= 6 << (side << 3);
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
        if (currentMessageId == -1 && messageQueueCount > 0) {
            sendNextMessage();
        }
    }

    private static void sendNextMessage() {
        loadStage(messageQueueIds[messageQueueHead], messageQueueSounds[messageQueueHead]);
        messageQueueCount--;
        messageQueueHead = (messageQueueHead + 1) % 20;
        setGameState(2);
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

    private static void loadStage(int messageId, int sound) {
        int previousMessageId = currentMessageId;
        int previousTimer = messageTimer;
        currentMessageId = messageId;
        messageTimer = 6;
        messageVisible = true;
        messageDuration = 96;
        messageBoxHeight = 124;
        // Entry layout: header, body and image section ids (-1 for none), then a type code.
        short[] entry = messageTable[currentMessageId];
        messageHeaderData = entry[0] != -1 ? formatMessage(getSectionBytes(entry[0])) : null;
        messageBodyData = entry[1] != -1 ? formatMessage(getSectionBytes(entry[1])) : null;
        messageImageData = entry[2] != -1 ? formatMessage(getSectionBytes(entry[2])) : null;
        if (entry[3] == 4) {
            // Type 4 uses the active tip's image unformatted, so activeTipIndex must be valid
            // whenever such a message loads.
            messageImageData = getSectionBytes(tipTable[activeTipIndex][0]);
        } else if (entry[3] == 8) {
            messageBoxHeight = 219;
            messageDuration = 43200;
        } else if (entry[3] == 5) {
            messageDuration = 32;
        } else if (entry[3] == 2) {
            messageVisible = true;
        }
        if (messageImageData != null) {
            fontSprites[0].loadWithFlag(messageImageData, 172, true);
        }
        // The sound plays only when no message was showing or the replaced one still had a
        // positive timer, and never for sound -1.
        if ((previousMessageId == -1 || previousTimer > 0) && sound != -1) {
            Music.play(sound);
        }
        // Centres the box on y = 105. Height 124 gives top 42, and height 219 gives top -5.
        messageBoxTop = 105 - (messageBoxHeight >> 1) - 1;
        messageClosing = false;
    }

    private static void setGameState(int state) {
        if (autoMode && state != 4 && autoModeData == null) {
            state = 4;
            gameStateForced = true;
        }
        // Checked after the auto-mode override, so an open message always wins and the state
        // becomes 2.
        if (currentMessageId != -1) {
            state = 2;
            gameStateForced = true;
        }
        gameState = state;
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
                if (currentMessageId != -1 && messageTimer < messageDuration - 1) {
                    return;
                }
                // The top bit of a command state is masked off before its kind is compared.
                if (cursorMode == 0 && ((commandStates[commandIndex] & 0x7fffffff) == 5 || (commandStates[commandIndex] & 0x7fffffff) == 4)) {
                    if (targetSide == currentSide && (commandStates[commandIndex] & 0x7fffffff) == 5) {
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
            sprite.setAnchor(mode, 0, -1, -1);
            sprite.buffer = null;
        }
        sprite.mode = mode;
        return sprite;
    }

    private static Sprite loadSpriteFromStream(int resourceId, int mode, boolean prepare) {
        Sprite sprite = new Sprite();
        try {
            InputStream stream = openEntryStream(resourceId);
            // The length comes from lastReadLength. Any exception yields null instead of a sprite.
            sprite.load(stream, 0, lastReadLength);
            stream.close();
            System.gc();
            if (prepare) {
                sprite.setAnchor(mode, 0, -1, -1);
                sprite.buffer = null;
            }
            sprite.mode = mode;
        } catch (Exception ex) {
            sprite = null;
        }
        System.gc();
        return sprite;
    }

    private static void clipToBottomPanel() {
        g.setClip(0, mapAreaTop, 176, mapAreaHeight);
    }

    private static void clipToTopArea() {
        g.setClip(0, 0, 176, mapAreaTop);
    }

    private static void clipToStatusBar() {
        int top = mapAreaTop + mapAreaHeight;
        // The status bar is the 21-pixel strip directly below the map area.
        g.setClip(0, top, 176, 21);
    }

    private static void clipFullScreen() {
        g.setClip(0, 0, 176, 220);
    }

    private static void setDrawOffset(int column, int row) {
        // This is an isometric projection. Each column step moves 16 right and 8 up, and each row
        // step moves 16 right and 8 down. Column 2, row 1 gives (48, -8).
        drawX = 16 * column + 16 * row;
        drawY = -8 * column + 8 * row;
    }

    private static void setDrawOffsetFromTable(int layer, int column, int row) {
        setDrawOffset(column, row);
        drawX += layerOffsets[(layer << 1) + 0];
        // layerOffsets stores an (x, y) pair per layer.
        drawY += layerOffsets[(layer << 1) + 1];
    }

    private static void setCenteredDrawPos(int x, int y) {
        // 88 is half of the 176-pixel screen width. Vertically the point is centred in the map
        // area, so the camera position lands mid-view.
        drawX = x - (cameraX + cameraOffsetX + 3) + 88;
        drawY = y - (cameraY + cameraOffsetY + 3) + mapAreaTop + (mapAreaHeight >> 1);
    }

    private static void computeTileDrawPos(int layer, int x, int y) {
        // This is the inverse of setDrawOffset after the layer offset is removed: drawX ends up as
        // the column and drawY as the row. Column 2, row 1 is pixel (48, -8): (3 - (-1)) / 2 = 2
        // and -1 + 2 = 1. Division truncates toward zero, so pixels between tile origins are
        // rounded toward zero.
        drawX = ((x - layerOffsets[(layer << 1) + 0]) / 16 - (y - layerOffsets[(layer << 1) + 1]) / 8) / 2;
        drawY = (y - layerOffsets[(layer << 1) + 1]) / 8 + drawX;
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
        sprite.paint(g, frame, x, y, 0, 0, 0);
    }

    private static void drawSpriteRawWithFrame(Sprite sprite, int animation, int frame, int x, int y) {
        sprite.paint(g, animation, frame, x, y, 0, 0, 0);
    }

    private static void drawSpriteAtTileOffset(Sprite sprite, int animation, int frame, int layer, int column, int row) {
        setDrawOffsetFromTable(layer, column, row);
        setCenteredDrawPos(drawX, drawY);
        sprite.paint(g, animation, frame, drawX, drawY, 0, 0, 0);
    }

    private static void drawSpriteAtPos(Sprite sprite, int animation, int frame, int x, int y) {
        setCenteredDrawPos(x, y);
        sprite.paint(g, animation, frame, drawX, drawY, 0, 0, 0);
    }

    private static void setDirectionOffset(int direction) {
        // With the dx/dy tables, direction 0 gives (16, -8), 1 gives (-16, -8), 2 gives (-16, 8)
        // and 3 gives (16, 8).
        setDrawOffset(dx[direction], dy[direction]);
    }

    private static void paintMapLayer() {
        drawCount = 0;
        if (!animationsPaused) {
            updateTurnTimer();
        }
        clipToBottomPanel();
        // Map drawing uses coordinates relative to mapAreaTop + 4. The translation is undone at
        // the end and must stay balanced.
        g.translate(0, mapAreaTop + 4);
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
        if ((commandStates[commandIndex] & 0x7fffffff) != 4 || animatedUnitIndex == -1 || animationDone) {
            renderLayerTwo(1);
            renderLayerTwo(0);
        }
        drawUnitBadges();
        drawTileOverlays(true, 1);
        drawTileOverlays(true, 0);
        renderLayerThree(1);
        renderLayerThree(0);
        if (!animationsPaused) {
            updateEffects();
        }
        drawEffects();
        drawAttackHighlight();
        g.translate(0, -(mapAreaTop + 4));
    }

    private static void paintFrame() {
        // While a message is animating (timer below duration - 6), the map is repainted only on
        // request.
        boolean fullRepaint = !(currentMessageId != -1 && messageTimer < messageDuration - 6);
        if (fullRepaint || mapRedrawRequested) {
            paintMapLayer();
            mapRedrawRequested = false;
        }
        if ((commandStates[commandIndex] & 0x7fffffff) == 4 && animatedUnitIndex != -1 && !animationDone) {
            byte[] unit = unitGroups[currentSide][animatedUnitIndex];
            if (unitSprites[currentSide][unit[1]] != null) {
                g.translate(0, mapAreaTop + 4);
                animateUnit(currentSide, unit);
                renderLayerTwo(currentSide);
                drawUnitMoves(currentSide, unit);
                g.translate(0, -(mapAreaTop + 4));
            }
        }
        if (autoMode && autoModeData == null) {
            clipFullScreen();
            if (fullRepaint) {
                g.setColor(0);
                g.fillRect(0, 0, 176, mapAreaTop + 4);
                g.fillRect(0, mapAreaTop + mapAreaHeight, 176, 21);
                // (frameCounter & 4) < 2 holds when bit 2 is clear, so the text blinks four frames
                // on and four off.
                if (!animationsPaused && (frameCounter & 4) < 2) {
                    fontSprites[0].mode = 2;
                    fontSprites[0].paintBytes(g, getSectionBytes(12032), 174, 19, 40);
                }
            }
            updateScreen();
            // Marks everything dirty so the next normal frame redraws it all.
            pendingDirtyFlags = 65535;
            dirtyFlags = 65535;
            return;
        }
        updateAnimation();
    }

    private static void updateScrollAndClip() {
        // Subtracting half the 176x220 screen (88, 110) gives the top-left corner. Tiles are 32
        // pixels wide and 16 high.
        int tileX = (cameraX + cameraOffsetX + 3 - 88) / 32;
        int tileY = (cameraY + cameraOffsetY + 3 - 110) / 16;
        if (scrollReset) {
            refreshTileWindow(tileX, tileY);
            scrollReset = false;
        }
        drawScrollingBackground();
    }

    private static void resetScrollTarget() {
        // This places the origin a whole window up and left of any non-negative position. The next
        // refresh then treats every visible column and row as newly exposed, and scrollReset makes
        // updateScrollAndClip run that refresh.
        tileOriginX = -viewWidth / 32;
        tileOriginY = -viewHeight / 16;
        scrollReset = true;
    }

    // Redraws only the tile strips that scrolled into view since the last origin.
    private static void refreshTileWindow(int newX, int newY) {
        int columns = viewWidth / 32;
        int rows = viewHeight / 16;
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
            if (endX > layerWidths[0]) {
                endX = layerWidths[0];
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
            if (endY > layerHeights[0]) {
                endY = layerHeights[0];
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
                if (startY > layerHeights[0]) {
                    limitY = layerHeights[0];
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
                if ((limitX = newX + columns) > layerWidths[0]) {
                    limitX = layerWidths[0];
                }
                for (int row = startY; row < endY; row++) {
                    markTileRange(newX, limitX, row, 1 << layer);
                }
            }
            if (startX < endX) {
                int limitY;
                if ((limitY = newY + rows) > layerHeights[0]) {
                    limitY = layerHeights[0];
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
        if (x >= 0 && x < mapWidth) {
            if (y >= 0 && y < mapHeight) {
                return tiles[y * mapWidth + x];
            }
            // Above the map (y == -1) and below it (y == mapHeight) the label is a 1-based column
            // number (0x100). Left and right of the map it is a row letter. 0x200 marks the top
            // and left edges, which paintCell draws 20 pixels right instead of 10. Cells outside
            // both ranges get -1.
            if (y == -1) {
                return x << 4 | 5 | 0x100 | 0x200;
            }
            if (y == mapHeight) {
                return x << 4 | 5 | 0x100;
            }
        } else if (y >= 0 && y < mapHeight) {
            if (x == -1) {
                return y << 4 | 5 | 0x200;
            }
            if (x == mapWidth) {
                return y << 4 | 5;
            }
        }
        return -1;
    }

    private static void paintCell(Graphics graphics, int column, int row, int layer, int cell, int screenX, int screenY) {
        int kind = cell & 7;
        int value = (cell & 0xf0) >> 4;
        if (kind == 5) {
            int labelX = screenX + ((cell & 0x200) != 0 ? 20 : 10);
            int labelY = screenY - 2;
            fontSprites[0].mode = 0;
            boolean numeric = (cell & 0x100) != 0;
            int length = 0;
            // Values 9 to 15 need two digits. The value field holds only 4 bits, so the longest
            // label is "16".
            if (numeric && value > 8) {
                labelBuffer[0] = 49;
                length++;
                value -= 10;
            }
            // Numeric labels count from '1' (49) and letter labels from 'A' (65). A numeric value
            // of 9 first writes '1' and then 9 - 10 + 49 = '0', giving "10".
            labelBuffer[length++] = (byte) (value + (numeric ? 49 : 65));
            // The range limits paintBytes to the bytes just written. Resetting it to -1,-1
            // afterwards keeps this static range from applying to other paintBytes calls.
            Sprite.setRange(0, length);
            fontSprites[0].paintBytes(graphics, labelBuffer, labelX, labelY, 17);
            Sprite.setRange(-1, -1);
            return;
        }
        if (kind == 4) {
            // Variant 1 is used when it is not the player's turn and flag 8 is clear.
            int variant = currentSide != playerSide && (gameFlags & 8) == 0 ? 1 : 0;
            markerSprite.paint(graphics, variant, value, screenX, screenY, 0, 0, 0);
            return;
        }
        switch (kind) {
            case 0:
                // terrainColors holds 31 ints per theme, and colour pairs start 3 apart (7, 10,
                // 13, ...), so terrainVariant must stay in 0 to 2.
                drawGradientBar(graphics, screenX, screenY - 8, 32, 16, terrainColors[terrainTheme * 31 + 13 + terrainVariant], terrainColors[terrainTheme * 31 + 16 + terrainVariant], 5);
                return;
            case 1:
                {
                    byte[] unit;
                    if ((unit = getCursorUnit(column, row, layer)) != null) {
                        // A unit whose field 5 is -1 or -3 uses the second colour pair. A cell of
                        // kind 1 with no unit draws nothing.
                        if (unit[5] != -1 && unit[5] != -3) {
                            drawGradientBar(graphics, screenX, screenY - 8, 32, 16, terrainColors[terrainTheme * 31 + 7 + terrainVariant], terrainColors[terrainTheme * 31 + 10 + terrainVariant], 5);
                            return;
                        }
                        drawGradientBar(graphics, screenX, screenY - 8, 32, 16, terrainColors[terrainTheme * 31 + 19 + terrainVariant], terrainColors[terrainTheme * 31 + 22 + terrainVariant], 5);
                        return;
                    }
                    break;
                }
            case 3:
                drawGradientBar(graphics, screenX, screenY - 8, 32, 16, terrainColors[terrainTheme * 31 + 25 + terrainVariant], terrainColors[terrainTheme * 31 + 28 + terrainVariant], 5);
                fontSprites[1].mode = 0;
                fontSprites[1].paintString(graphics, "B", screenX + 16, screenY, 3);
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
}
