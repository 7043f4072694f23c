package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static char[] labelChars;
    static char[] nameChars;
    static char[] charTable;
    static char[] eventTable;
    static int currentMenu = -1;
    public static Thread gameThread = null;
    public static int activeSlot;
    public static int[] blockOffsets;
    public static byte[] byteBuffer;
    public static int bufferPos;
    public static byte[] mapData;
    public static int cursorRow;
    public static int cursorCol;
    public static short[] tileData;
    public static boolean needsRedraw;
    public static int cursorX3;
    public static int[] configValues = null;
    public static int cameraOffsetY;
    public static boolean gameOver;
    public static int flags;
    public static short baseX;
    public static int hitCount;
    public static int playerSide;
    public static int altSlot;
    public static byte[] unitCounts;
    /**
     * Java runs static initialisers in textual order, and playerSide has no initialiser of its
     * own. This therefore always captures 0, and later changes to playerSide never reach
     * defaultSide.
     */
    static int defaultSide = GameCanvas.playerSide;
    public static int gameState;
    public static int[] counterSlots;
    public static short[] unitStats;
    public static byte[][][] levelData;
    public static int[] offsetTable;
    public static Sprite attackHighlight;
    public static Sprite[] unitList;
    public static Sprite cursorSprite;
    public static Sprite downCell;
    public static Sprite[] downCells;
    public static int pageIndex;
    public static int targetX;
    public static int targetY;
    public static int barHeight;
    public static int dirtyFlags;
    public static byte[][][] animData;
    public static byte[][] tileData2;
    public static int mapCols;
    public static int mapRows;
    public static byte[][] moveRecords;
    public static int[] cellCount2;
    public static int[] killCounts;
    public static byte[] saveBuffer;
    public static byte[] decodeBuffer;
    public static byte[] encodeBuffer;
    public static boolean decoded;
    public static boolean aiPending;
    public static byte[][][] unitRecords;
    public static byte[][][] bankMapB;
    public static byte[][][] attackMarks;
    public static int bankIndex;
    public static int bankLast = -1;
    public static boolean bankReady;
    public static int bankSel = -1;
    public static int currentSide;
    public static int activeSide2;
    public static int anchorY;
    public static int actionCount2;
    public static int actionPoints;
    public static byte[] aiBuffer;
    public static byte[] activeCommand;
    public static int actionType;
    public static int cursorX2;
    public static int cursorY3;
    public static int counterAu;
    public static int cursorPosY;
    public static int[] areaXs;
    public static int[] areaYs;
    public static byte[] activeSlot2;
    public static int[] areaSizes;
    public static int[] areaOffsets;
    public static int[] lastCursorX;
    public static int[] lastCursorY;
    public static boolean endTurn;
    public static int pathTargetX;
    public static int pathTargetY;
    public static int actionCount;
    public static int cursorX = -1;
    public static int activeStageId;
    public static int damageBlue;
    public static int actionTarget;
    public static int animUnit;
    public static int animTicks;
    public static int[][] flagTable;
    public static int bgMode;
    public static int[] spriteDir;
    public static int checkSum;
    public static boolean hasSave;
    public static boolean bestSet;
    public static boolean timerOn;
    public static Sprite[] effectSprites2;
    public static Graphics backGraphics;
    public static int backTimer;
    /**
     * Direction index 0-3 means right, up (y decreases), left, down. Any other index throws.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};
    public static Image backBuffer;
    public static String dataPath;

    private static void updateFlagEffect(int index, int tick) {
        int[] array = flagTable[index];
        // Only odd ticks change anything.
        if ((tick & 1) != 0) {
            if (array[8] == 0) {
                // Addition binds tighter than shift, so this is (array[2] + 16) << 8, a value with
                // 8 fraction bits; e.g. 10 gives 6656.
                spawnParticle(array[2] + 16 << 8, array[3] << 8, 2048, 0, 0, 0, 10, 1, 2, -1, 0);
            }
            if (array[8] > 10) {
                array[8] = -1;
            }
        }
    }

    /**
     * Command 2 resolves the current action in two phases chosen by bankIndex. Phase 0 applies it
     * to every target point; phase 1 advances the flagged units once per call until none remain.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 2: {
                // When decoded is set, the command only pops the state and no resolution starts.
                if (decoded) {
                    popState();
                    return;
                }
                beginResolve();
                switch (bankIndex) {
                    case 0: {
                        // Resolve the selected action at every target point
                        popState();
                        byte[] hit = null;
                        boolean destroyed = false;
                        bankReady = false;
                        bankSel = -1;
                        // This is read before any point is resolved, so the reset below depends on
                        // the cursor state at the start of the action.
                        final boolean hadCursor = lastCursorX[currentSide] != -1;
                        boolean anyHit = false;
                        int soundId = -1;
                        for (int j = 0; j < actionPoints; ++j) {
                            final int x = areaXs[j];
                            final int y = areaYs[j];
                            switch (actionType) {
                                case 0: {
                                    hit = selectUnitAt(x, y);
                                    break;
                                }
                                case 1: {
                                    hit = findAdjacentTile(x, y);
                                    break;
                                }
                                case 2: {
                                    hit = markTileRevealed(x, y);
                                    break;
                                }
                                case 3: {
                                    hit = findVerticalTarget(x);
                                    break;
                                }
                                case 4: {
                                    hit = findHorizontalTarget(x, y);
                                    break;
                                }
                                case 5: {
                                    hit = findPlaceableTile(x, y);
                                    break;
                                }
                                case 6: {
                                    hit = findNearestTarget(x, y, j);
                                    break;
                                }
                                case 7: {
                                    hit = resetCursorTimer();
                                    break;
                                }
                                default: {
                                    hit = actOnTile(x, y);
                                    break;
                                }
                            }
                            // destroyed is never reset inside the loop. Once one point destroys a
                            // unit, every later point is also treated as destroyed, both for its
                            // mark and for the check before the path-target update below.
                            if (hit != null && hit[5] <= 0) {
                                destroyed = true;
                                if (actionType == 6 && hit[1] == 5) {
                                    armMoveMode(7);
                                }
                            }
                            byte mark;
                            if (hit != null) {
                                // unitStats holds 12 entries per type. Hits on a type with stat 6
                                // equal to 1 record 2, or 6 once destroyed; other hits and every
                                // actionType 7 hit record 0.
                                if (unitStats[hit[1] * 12 + 6] == 1 && actionType != 7) {
                                    mark = 2;
                                    if (destroyed) {
                                        mark = 6;
                                    }
                                }
                                else {
                                    mark = 0;
                                }
                                if (actionType != 0) {
                                    soundId = 123;
                                }
                            }
                            else {
                                mark = 1;
                                if (soundId == -1) {
                                    soundId = 126;
                                }
                            }
                            if (actionType != -1) {
                                // The action code sits above the low three result bits. For
                                // example, actionType 3 with mark 2 stores (4 << 3) | 2 = 34, and
                                // actionType -1 leaves only the result bits.
                                mark |= (byte)(actionType + 1 << 3);
                            }
                            // Coordinates are written at the slot before the increment below, so
                            // they line up with the moveRecords entry for the same point.
                            if ((flags & 0x8) != 0x0 && !aiPending) {
                                final int slot = cellCount2[currentSide];
                                decodeBuffer[slot] = (byte)x;
                                encodeBuffer[slot] = (byte)y;
                            }
                            moveRecords[currentSide][cellCount2[currentSide]++] = mark;
                            // A surviving hit with [7] above 0 sets endTurn and a path target. It
                            // also takes one from [7] of every opposing unit whose type has stat 6
                            // equal to 1.
                            if (hit != null && !destroyed && hit[7] > 0) {
                                byte[] command2;
                                if ((command2 = activeCommand) == null) {
                                    command2 = pickRandomUnit(currentSide);
                                }
                                final int moveIndex = pickRandomMoveIndex(currentSide, command2);
                                endTurn = true;
                                // The target lies moveIndex cells along the unit's facing. For
                                // example, x 5, facing 2 (dirX -1) and moveIndex 3 give
                                // pathTargetX 2.
                                pathTargetX = command2[2] + dirX[command2[4]] * moveIndex;
                                pathTargetY = command2[3] + dirY[command2[4]] * moveIndex;
                                final byte[][] enemies = unitRecords[1 - currentSide];
                                for (int k = 0; k < unitCounts[1 - currentSide]; ++k) {
                                    final byte[] enemy = enemies[k];
                                    if (unitStats[enemy[1] * 12 + 6] == 1) {
                                        enemy[7]--;
                                    }
                                }
                            }
                            if (hit != null && actionType != 7) {
                                anyHit = true;
                            }
                        }
                        // Clearing the stored cursor needs a hit, a cursor stored at the start,
                        // and no pickup in this action. Otherwise a running timer saves the side
                        // position once and stops.
                        if (anyHit && hadCursor && bankSel == -1) {
                            lastCursorY[currentSide] = -1;
                            lastCursorX[currentSide] = -1;
                        }
                        else if (timerOn) {
                            saveSidePosition();
                            timerOn = false;
                        }
                        if (soundId != -1) {
                            SoundPlayer.play(soundId);
                        }
                        // counterSlots is indexed by actionType, so only codes 0-7 are counted and
                        // the array needs at least 8 entries.
                        if (((flags & 0x2) != 0x0 || currentSide == playerSide) && actionType != -1 && actionType < 8 && isStageValid()) {
                            counterSlots[actionType]++;
                        }
                        if (actionType == 4) {
                            centerCursor();
                        }
                        else {
                            computeAveragePosition();
                        }
                        // These are copied right after the position is computed, so the payloads
                        // below use it whatever the calls in between do to cursorX2 and cursorY3.
                        final int savedX = cursorX2;
                        final int savedY = cursorY3;
                        if (destroyed && aiBuffer[1 - currentSide] == 0) {
                            killCounts[currentSide]++;
                            switchSide(currentSide);
                        }
                        else if (actionType != 10 && actionType != 12) {
                            hasSave = true;
                            bestSet = true;
                            if ((anyHit && !endTurn && (flags & 0x20) != 0x0) || gameState != 65535) {
                                writeMoveOrder();
                            }
                            else if ((flags & 0x8) != 0x0 && saveBuffer != null) {
                                if (configValues[3] == 1) {
                                    aiPending = true;
                                    writeMoveOrder();
                                }
                                else {
                                    killCounts[currentSide]++;
                                    writeAttackOrder();
                                }
                            }
                            else {
                                killCounts[currentSide]++;
                                writeAttackOrder();
                            }
                        }
                        byte[] found;
                        if ((found = findEntityAt(activeSide2, counterAu, cursorPosY)) != null) {
                            activeSlot2 = null;
                            setCurrentPiece(found);
                        }
                        if (bankReady) {
                            writeOneFlag();
                        }
                        startTurn(1 - currentSide);
                        if (!bankReady) {
                            // Pickups (types 19-22) set [5] to -1 and so count as destroyed.
                            // bankSel != -1 keeps them away from the 60 payload. The other first
                            // arguments grow with actionCount, e.g. 30 + 2 * 3 = 36 for a hit
                            // after two actions.
                            if (destroyed && bankSel == -1) {
                                writeOrderPayload(60, savedX, savedY);
                            }
                            else if (anyHit) {
                                if (actionType != -1) {
                                    writeOrderPayload(30 + actionCount * 3, savedX, savedY);
                                }
                                else {
                                    writeOrderPayload(16 + actionCount * 3, savedX, savedY);
                                }
                            }
                            else {
                                writeOrderPayload(24 + actionCount * 3, savedX, savedY);
                            }
                        }
                        if (anyHit) {
                            if (gameState == 6) {
                                advanceMenuState();
                            }
                            else if (currentSide != playerSide && (flags & 0x8) == 0x0) {
                                showScreen(5 + nextRandomStatic(10));
                            }
                            else if (hit != null && actionType != 1 && (hit[1] == 12 || hit[1] == 11)) {
                                showScreen(16);
                            }
                            else if (hit != null && actionType != 1 && hit[1] == 10) {
                                showScreen(17);
                            }
                            else {
                                showScreen(0 + nextRandomStatic(5));
                            }
                        }
                        for (int l = 0; l < 2; ++l) {
                            areaOffsets[l] = getAttackTerrainBonus(l);
                        }
                        return;
                    }
                    case 1: {
                        int pending = 0;
                        // bankLast starts at -1 and goes back to -1 when this phase ends, so the
                        // first pass sees 0. Every threshold below counts passes from there.
                        bankLast++;
                        for (int i = 0; i < unitRecords.length; i++) {
                            for (int j = 0; j < unitRecords[i].length; j++) {
                                if ((unitRecords[i][j][8] & 8) != 0x0) {
                                    switch (unitRecords[i][j][1]) {
                                        case 8:
                                            if (bankLast > 20) {
                                                // Only units with bit 8 set reach here, so the XOR
                                                // always clears it.
                                                unitRecords[i][j][8] ^= 8;
                                                hideUnits(i);
                                            } else if (bankLast == 0) {
                                                revealUnits(i);
                                            }
                                            break;
                                        case 10:
                                            for (int k = 0; k < 7; k++) {
                                                computeCellScreenPos(i, unitRecords[i][j][2], unitRecords[i][j][3]);

                                                // The shift applies to each whole sum. Seven
                                                // particles are spawned on every pass while the unit
                                                // stays flagged.
                                                spawnParticle(cursorX2 + 8 + nextRandomStatic(16) << 8, cursorY3 + 4 + nextRandomStatic(8) << 8, 2048, nextRandomStatic(1536) - 768, nextRandomStatic(1536) - 768, 3840, 30, 3, 0, -1, 128);
                                            }
                                            if (bankLast > 20) {
                                                unitRecords[i][j][8] ^= 8;
                                            }
                                            break;
                                        case 11:
                                        case 12:
                                            if (bankLast > 30) {
                                                unitRecords[i][j][8] ^= 8;
                                            }
                                            break;
                                        default:
                                            // This is a per-type delay in passes. For example,
                                            // stat 4 equal to 4 with 6 frames in animation 2
                                            // clears the unit once bankLast reaches 24 - 4 + 6 =
                                            // 26.
                                            if (bankLast >= 24 - unitStats[unitRecords[i][j][1] * 12 + 4] + downCell.getFrameCount(2)) {
                                                unitRecords[i][j][5] = -1;
                                                unitRecords[i][j][8] ^= 8;
                                            }
                                            break;
                                    }
                                    // This count includes units whose flag was cleared just above.
                                    // The phase therefore ends one pass after the last unit
                                    // finishes, on the first pass that finds nothing flagged.
                                    pending++;
                                }
                            }
                        }
                        if (pending == 0) {
                            popState();
                            bankLast = -1;
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3: {
                paintFrame();
                return;
            }
            case 5: {
                setGameState(0);
                // Each slot starts at its own offset in byteBuffer. The first byte there selects
                // the bank, and bufferPos is left just past it.
                bufferPos = blockOffsets[activeSlot];
                bankIndex = (byte)readUnsigned(byteBuffer, bufferPos);
                ++bufferPos;
                return;
            }
            case 4: {
                clearMarkedTiles();
                return;
            }
        }
    }

    private static void writeZeroFlag() {
        // The flag byte goes at bufferPos, which advances before state 10 is pushed.
        byteBuffer[bufferPos++] = 0;
        pushState(10);
    }

    private static void writeOneFlag() {
        byteBuffer[bufferPos++] = 1;
        pushState(10);
    }

    private static byte[] actOnTile(int x, int y) {
        // The bounds check comes first, so the row-major index y * mapCols + x below stays inside
        // the map; with mapCols 10, cell (3, 2) is index 23. For actionType -1, occupied tiles are
        // not rejected.
        if (x < 0 || x > mapCols - 1 || y < 0 || y > mapRows - 1 || !isCellPlaceable(x, y) || (actionType != -1 && isTileOccupied(x, y))) {
            return null;
        }
        byte[] entity;
        // An empty cell still gets a type 1 unit added, but the method returns null, so callers
        // count it as a miss.
        if ((entity = findEntityAt(1 - currentSide, x, y)) == null) {
            addUnit(1 - currentSide, 1, x, y);
            if (actionType == -1 && (flags & 0x100) != 0x0) {
                areaSizes[currentSide]++;
                // This cap of 6 is the same value pickup 20 sets directly.
                if (areaSizes[currentSide] > 6) {
                    areaSizes[currentSide] = 6;
                }
            }
        }
        else {
            final int cell = findEntity(entity, x, y);
            switch (entity[1]) {
                case 11:
                case 12: {
                    if (actionType == 1) {
                        byte originX = 0;
                        byte originY = 0;
                        for (int i = 0; i < unitRecords[1 - currentSide].length; ++i) {
                            final byte[] unit = unitRecords[1 - currentSide][i];
                            // Type 11 has no break. After recording its position as the origin, it
                            // falls into the type 12 handling, so both lose 100 per cell. If no
                            // type 11 unit exists, the origin stays (0, 0).
                            switch (unit[1]) {
                                case 11: {
                                    originX = unit[2];
                                    originY = unit[3];
                                }
                                case 12: {
                                    for (int j = 0; j < unitStats[unit[1] * 12 + 3]; ++j) {
                                        // A non-negative byte minus 100 stays within byte range,
                                        // so the clamp sees the true result; e.g. 60 becomes -40,
                                        // then 0.
                                        bankMapB[1 - currentSide][unit[0]][j] -= 100;
                                        if (bankMapB[1 - currentSide][unit[0]][j] < 0) {
                                            bankMapB[1 - currentSide][unit[0]][j] = 0;
                                        }
                                        unit[5] = (byte)countAliveUnits(1 - currentSide, unit);
                                        // This replaces the low three bits with 2 and also sets
                                        // 0x20 and 0x40, keeping all other bits.
                                        attackMarks[1 - currentSide][unit[0]][j] = (byte)((attackMarks[1 - currentSide][unit[0]][j] & 0xFFFFFFF8) | 0x62);
                                        // Marks every cell the unit covers, j steps along its
                                        // facing from its origin.
                                        tileData2[currentSide][(unit[3] + dirY[unit[4]] * j) * mapCols + unit[2] + dirX[unit[4]] * j] = 1;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // These are set before findTargetTile, whose nested actOnTile calls run
                        // with this state already in place.
                        bankReady = true;
                        entity[8] |= 8;
                        findTargetTile(originX, originY);
                        anchorY = 1 - currentSide;
                        actionCount2 = 5;
                        armMoveMode(4);
                        break;
                    }
                    computeCellScreenPos(1 - currentSide, x, y);
                    spawnParticle(cursorX2 << 8, cursorY3 << 8, 256, 0, 0, 0, effectSprites2[5].getFrameCount(0) - 1, 5, 0, -1, 0);
                    break;
                }
                case 8: {
                    // A type 8 entity only reacts while [5] is non-zero.
                    if (entity[5] != 0) {
                        bankReady = true;
                        entity[8] |= 8;
                        bankMapB[1 - currentSide][entity[0]][cell] -= 100;
                        if (bankMapB[1 - currentSide][entity[0]][cell] < 0) {
                            bankMapB[1 - currentSide][entity[0]][cell] = 0;
                        }
                        tileData2[currentSide][y * mapCols + x] = 1;
                        armMoveMode(0);
                        break;
                    }
                    break;
                }
                case 9: {
                    if (actionType != 11) {
                        entity[4] = 1;
                        addUnit(1 - currentSide, 0, x, y);
                        bankMapB[1 - currentSide][entity[0]][cell] -= 100;
                        if (bankMapB[1 - currentSide][entity[0]][cell] < 0) {
                            bankMapB[1 - currentSide][entity[0]][cell] = 0;
                        }
                        entity[5] = -1;
                        tileData2[currentSide][y * mapCols + x] = 1;
                        resetScrollTarget();
                        // Clearing a type 9 entity also acts on its four neighbours through
                        // findAdjacentTile.
                        findAdjacentTile(x, y);
                        if (actionType == 3) {
                            armMoveMode(9);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 10: {
                    if (actionType == 1) {
                        addUnit(1 - currentSide, 0, x, y);
                        bankMapB[1 - currentSide][entity[0]][cell] -= 100;
                        if (bankMapB[1 - currentSide][entity[0]][cell] < 0) {
                            bankMapB[1 - currentSide][entity[0]][cell] = 0;
                        }
                        tileData2[currentSide][y * mapCols + x] = 1;
                        hasSave = true;
                        checkSum = 3;
                        armMoveMode(8);
                        break;
                    }
                    computeCellScreenPos(1 - currentSide, x, y);
                    spawnParticle(cursorX2 << 8, cursorY3 << 8, 256, 0, 0, 0, effectSprites2[5].getFrameCount(0) - 1, 5, 0, -1, 0);
                    break;
                }
                case 19:
                case 20:
                case 21:
                case 22: {
                    // A pickup stores its type in bankSel and sets [5] to -1, which handleCommand
                    // also reads as destroyed. bankSel is what tells the two apart there.
                    bankSel = entity[1];
                    tileData2[currentSide][y * mapCols + x] = 27;
                    entity[5] = -1;
                    switch (bankSel) {
                        case 19: {
                            queueMessage(31, 122);
                            armMoveMode(5);
                            armMoveMode(6);
                            anchorY = 1 - currentSide;
                            actionCount2 += 3;
                            break;
                        }
                        case 20: {
                            queueMessage(32, 122);
                            // This is the same maximum as the cap in the empty-cell branch.
                            areaSizes[currentSide] = 6;
                            break;
                        }
                        case 21: {
                            queueMessage(33, 122);
                            final byte[][] units = unitRecords[currentSide];
                            for (int l = 0; l < unitCounts[currentSide]; ++l) {
                                final byte[] unit = units[l];
                                if (unitStats[unit[1] * 12 + 6] == 1) {
                                    unit[7]++;
                                }
                            }
                            armMoveMode(2);
                            break;
                        }
                        case 22: {
                            queueMessage(34, 122);
                            timerOn = true;
                            armMoveMode(3);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default: {
                    applyHit(currentSide, activeCommand, entity, cell, 4);
                    addUnit(1 - currentSide, 0, x, y);
                    if (actionType == 1 && unitStats[entity[1] * 12 + 6] == 1) {
                        armMoveMode(11);
                        break;
                    }
                    break;
                }
            }
        }
        return entity;
    }

    private static void revealUnits(int side) {
        for (int j = 0; j < unitCounts[side]; j++) {
            // Sets bit 1 only on units with [5] above 0 whose type has stat 6 equal to 1.
            if (unitStats[unitRecords[side][j][1] * 12 + 6] == 1 && unitRecords[side][j][5] > 0) {
                unitRecords[side][j][8] |= 1;
            }
        }
    }

    private static void hideUnits(int side) {
        for (int j = 0; j < unitCounts[side]; j++) {
            byte[] unit = unitRecords[side][j];
            // && binds tighter than ||, so monster types lose bit 1 regardless of stat 6 or [5].
            if (unitStats[unit[1] * 12 + 6] == 1 && unit[5] > 0 || isMonsterType(unit)) {
                unit[8] &= ~1;
            }
        }
    }

    private static byte[] selectUnitAt(int x, int y) {
        byte[] entity;
        if ((entity = findEntityAt(1 - currentSide, x, y)) == null) {
            // Unlike actOnTile there is no bounds check here, so x and y must already be inside
            // the map.
            tileData2[currentSide][y * mapCols + x] = 0;
            drawCellsNear(1 - currentSide, x, y, 4);
        }
        else {
            entity[8] |= 1;
            tileData2[currentSide][y * mapCols + x] = -1;
            if (entity[1] == 6) {
                armMoveMode(1);
            }
        }
        if (gameState == 9) {
            advanceMenuState();
            writeUnitOrder(24);
        }
        return entity;
    }

    /**
     * Acts on an 11-cell block relative to (x, y): columns x+3..x+4 of rows y..y+1, cell (x+3,
     * y+2), and columns x..x+2 of rows y+2..y+3. Every cell is processed, and the first non-null
     * entity is returned.
     */
    private static byte[] findTargetTile(int x, int y) {
        byte[] result = null;
        byte[] found = null;
        for (int i = x + 3; i < x + 5; i++) {
            for (int j = y; j < y + 2; j++) {
                found = actOnTile(i, j);
                if (result == null) {
                    result = found;
                }
            }
        }
        found = actOnTile(x + 3, y + 2);
        if (result == null) {
            result = found;
        }
        for (int i = x; i < x + 3; i++) {
            for (int j = y + 2; j < y + 4; j++) {
                found = actOnTile(i, j);
                if (result == null) {
                    result = found;
                }
            }
        }
        return result;
    }

    private static byte[] findAdjacentTile(int x, int y) {
        byte[] result = null;
        byte[] found = null;
        // All four neighbours are always acted on, even after a hit, and cells outside the map
        // return null. The centre cell is included only for actionType 1.
        found = actOnTile(x - 1, y);
        result = found;
        found = actOnTile(x + 1, y);
        if (result == null) {
            result = found;
        }
        found = actOnTile(x, y - 1);
        if (result == null) {
            result = found;
        }
        found = actOnTile(x, y + 1);
        if (result == null) {
            result = found;
        }
        if (actionType == 1) {
            found = actOnTile(x, y);
            if (result == null) {
                result = found;
            }
        }
        return result;
    }

    private static byte[] findVerticalTarget(int x) {
        byte[] found = null;
        int start;
        int end;
        int step;
        // Side 0 scans from the bottom row upward, side 1 from the top row down.
        if (currentSide == 0) {
            start = mapRows - 1;
            end = -1;
            step = -1;
        }
        else {
            start = 0;
            end = mapRows;
            step = 1;
        }
        int foundRow = -1;
        byte[] blocker;
        // Stops at the first cell holding a unit that blocks the line
        for (int i = start; i != end && found == null && ((blocker = findEntityAt(1 - currentSide, x, i)) == null || unitStats[blocker[1] * 12 + 7] == 1); i += step) {
            final byte mark;
            // Only cells marked -1 in this side's map are acted on. A cell marked 1 holding a unit
            // with [5] above 0 ends the scan.
            if ((mark = tileData2[currentSide][i * mapCols + x]) == -1) {
                if ((found = actOnTile(x, i)) != null) {
                    foundRow = i;
                }
            }
            else {
                if (mark == 1 && blocker[5] > 0) {
                    break;
                }
                found = null;
            }
        }
        if (found != null) {
            if (unitStats[found[1] * 12 + 6] == 1) {
                armMoveMode(14);
            }
            // The row where the scan hit replaces the requested row for the rest of the action.
            cursorPosY = foundRow;
            areaYs[0] = cursorPosY;
        }
        return found;
    }

    private static byte[] findHorizontalTarget(int x, int y) {
        byte[] result = null;
        // Two passes cover columns x and x+1, with x advanced at the end of each pass.
        for (int i = 0; i < 2; i++) {
            byte[] found = null;
            int step;
            int end;
            int start;
            // Side 0 walks from y+3 down to y, side 1 from y-3 up to y, with the far end clamped
            // to the map. For example, y 5 on side 0 visits rows 8, 7, 6, 5.
            if (currentSide == 0) {
                step = -1;
                end = y - 1;
                start = end + 4;
                if (start > mapRows - 1) {
                    start = mapRows - 1;
                }
            }
            else {
                step = 1;
                end = y + 1;
                start = end - 4;
                if (start < 0) {
                    start = 0;
                }
            }
            for (int j = start; j != end; j += step) {
                // After a hit, the remaining rows of this column are skipped; a blocking unit does
                // not end the column.
                if (found == null) {
                    final byte[] blocker;
                    if ((blocker = findEntityAt(1 - currentSide, x, j)) == null || unitStats[blocker[1] * 12 + 7] == 1) {
                        final byte mark;
                        if ((mark = tileData2[currentSide][j * mapCols + x]) == -1) {
                            found = actOnTile(x, j);
                        }
                        else if (mark != 1 || blocker[5] <= 0) {
                            found = null;
                        }
                    }
                }
            }
            if (result == null) {
                result = found;
            }
            x++;
        }
        if (result != null && unitStats[result[1] * 12 + 6] == 1) {
            armMoveMode(13);
        }
        return result;
    }

    private static byte[] markTileRevealed(int x, int y) {
        byte[] found;
        if ((found = actOnTile(x, y)) != null) {
            // Bit 0x10 marks the struck cell; findEntity gives that cell's index within the
            // entity.
            attackMarks[1 - currentSide][found[0]][findEntity(found, x, y)] |= 0x10;
            bestSet = true;
        }
        if (found != null && unitStats[found[1] * 12 + 6] == 1) {
            armMoveMode(12);
        }
        return found;
    }

    /**
     * spriteID is the point index and selects that point's stored direction in spriteDir.
     */
    private static byte[] findNearestTarget(int x1, int y1, int spriteID) {
        byte[] enemy = null;
        int nx = x1;
        int ny = y1;
        if ((enemy = findEntityAt(1 - currentSide, nx, ny)) == null || !isCellPlaceable(nx, ny)) {
            // Tries up to four directions, starting from the stored one and wrapping from 3 to 0.
            // On success the direction is kept for this point's next use.
            for (int attempt = 0; attempt < 4; attempt++) {
                nx = x1 + dirX[spriteDir[spriteID]];
                ny = y1 + dirY[spriteDir[spriteID]];
                if (nx > -1 && nx < mapCols && ny > -1 && ny < mapRows && (enemy = findEntityAt(1 - currentSide, nx, ny)) != null && isCellPlaceable(nx, ny)) {
                    break;
                }
                spriteDir[spriteID]++;
                if (spriteDir[spriteID] >= 4) {
                    spriteDir[spriteID] = 0;
                }
            }
        }
        byte[] result;
        if (enemy == null) {
            // With no neighbour found, the original cell is used.
            result = actOnTile(x1, y1);
        } else {
            result = actOnTile(nx, ny);
        }

        if (result != null && unitStats[result[1] * 12 + 6] == 1) {
            armMoveMode(16);
        }
        return result;
    }

}
