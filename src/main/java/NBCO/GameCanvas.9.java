package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import jukebox.CMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    static char[] textChars;
    static char[] lineChars;
    static int textLength;
    static char[] nameChars;
    static char[] labelChars;
    static int pageCounter;
    static int queueStart;
    static int queueEnd;
    static char[] tempChars;
    static int[] cacheIds;
    static int[] cacheRefs;
    static Sprite[] animations;
    static int currentMenu = -1;
    public static CMIDlet midlet;
    public static Thread gameThread = null;
    public static Graphics graphics = null;
    public static int tickCount;
    public static int stateIndex;
    public static int[] stateStack;
    public static int selectedIndex;
    public static int menuLevel;
    public static byte[] saveData;
    public static Sprite[] sprites = new Sprite[3];
    public static int keyState;
    public static int lastKey;
    public static boolean forceRedraw;
    public static byte[] recordData;
    public static boolean soundOn;
    public static boolean introSoundPlayed;
    public static String playerName;
    public static int menuTimer;
    public static int textPage;
    public static int textBoxTop;
    public static int textBoxHeight;
    public static int textHeight;
    public static int pageDelay;
    public static boolean awardEarned;
    public static int[] configValues = null;
    public static int winScreen;
    public static int loseScreen;
    public static boolean gameOver;
    public static boolean actionPending;
    public static boolean skipRequested;
    public static int flags;
    public static short markerX;
    public static short markerY;
    public static int currentStage;
    public static int characterId;
    public static int costumeId;
    public static int playerSide;
    public static int turnSide;
    public static int startSide;
    public static int opponentSide;
    public static int otherTurnSide;
    public static int turnLimit;
    public static int hintIndex;
    public static byte[][] unitTypes;
    public static byte[] unitCounts;
    /**
     * Set during class initialisation, when playerSide still holds its default 0.
     */
    static int viewSide = GameCanvas.playerSide;
    static int panelHeight = 0;
    public static int selectedUnit;
    public static short[] unitTypeTable;
    public static int[] characterTable;
    public static final int[][] cursorRowsA = new int[2][27];
    public static final int[][] cursorRowsB = new int[2][27];
    public static Sprite activeView;
    public static final int[][] rowCols = {{118, 119}, {120, 121}};
    public static int pageIndex;
    public static int viewX;
    public static int viewY;
    public static byte[][][] effectData;
    public static int targetX;
    public static int targetY;
    public static int[] stageScores;
    public static boolean aiPending;
    public static byte[] snapshot;
    public static byte[] decodeBuffer;
    public static boolean animating;
    public static byte[][][] unitRecords;
    public static int controllingSide;
    public static int overlayId;
    public static int overlayMode;
    public static byte[] overlayData;
    public static int overlayX;
    public static int overlayY;
    public static int animationTimer;
    public static int effectTimer;
    public static int effectFrame;
    public static int effectType;
    public static int activeTutorial;
    public static int tutorialProgress;
    public static byte[][] sectionData;
    public static int[][] keyMappings;
    public static int blinkTimer;
    public static int winnerSide;
    public static int chapterIndex;
    public static int chapterCount;
    static final short[] chapterTitles;
    public static boolean loading;
    public static boolean loadingScreenDirty;
    public static short[] chunkIds;
    public static String inputText;
    public static String confirmedText;
    static Sprite currentCell;

    /**
     * Event 2 runs load step selectedIndex, 3 draws, 4 releases buffers and bank 3, and 5 clears
     * the round flags.
     */
    private static void handleLoadEvent(int event) {
        if (event == 2) {
            // For steps 0-6 the loop ends only once pageCounter reaches 0, so dequeue has to lower
            // it.
            if (selectedIndex <= 6) {
                clearKeys();
                while (pageCounter > 0) {
                    dequeue();
                }
            }
            switch (selectedIndex) {
                case 0:
                    fillSpriteFrames();
                    break;
                case 1:
                    resetState();
                    initCaches();
                    setMenu(60);
                    break;
                case 2:
                    loadBank(3);
                    if (currentCell == null) {
                        currentCell = loadSpriteWithFlag(66, false);
                    }
                    break;
                case 3:
                    // While soundOn is set, this pass inserts only cell 267 and clears the flag.
                    // The result screen is not inserted in the same call.
                    if (soundOn) {
                        insertCell(267);
                        soundOn = false;
                        break;
                    }
                    // The winner picks the win or lose screen, and anything else picks cell 1.
                    // Both are then reset to 1 so later rounds default to cell 1 unless commands
                    // 192/193 set them.
                    if (winnerSide == playerSide) {
                        insertCell(winScreen);
                    } else if (winnerSide == opponentSide) {
                        insertCell(loseScreen);
                    } else {
                        insertCell(1);
                    }
                    winScreen = 1;
                    loseScreen = 1;
                    pageIndex = -1;
                    break;
                default:
                    // The end-game request from requestEndGame is consumed here, returning before
                    // checkKeys and updateEvents run.
                    if (gameOver) {
                        gameOver = false;
                        endGame();
                        return;
                    }
                    break;
            }
            checkKeys();
            updateEvents(83);
            if (selectedIndex == 5 && loading) {
                loading = false;
                return;
            }
        } else {
            if (event == 3) {
                if (loading) {
                    // The black fill and the loading text are drawn only once after command 200
                    // sets the flag. Later frames just extend the bar.
                    if (loadingScreenDirty) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.fillRect(0, 0, 176, 220);
                        sprites[1].palette = 1;
                        sprites[1].drawString(graphics, getSectionBytes(564), 88, 110, 3);
                        loadingScreenDirty = false;
                    }
                    forceRedraw = false;
                    // Loading progress bar
                    graphics.setColor(4146687);
                    // The bar grows with each load step. Step 0 draws 26 px, and step 5 draws 156
                    // px, spanning x 10 to 166 and leaving 10 px at each side of the 176-pixel
                    // screen.
                    graphics.fillRect(10, 210, (selectedIndex + 1) * 156 / 6, 5);
                    return;
                }
                forceRedraw = true;
                drawFrame(graphics);
                return;
            }
            if (event == 5) {
                gameOver = false;
                actionPending = false;
                introSoundPlayed = false;
                return;
            }
            if (event == 4) {
                setBuffers((byte[]) null, (byte[]) null);
                popAll();
                unloadBank(3);
            }
        }
    }

    /**
     * The low 16 bits of target name the item and the high 16 bits its screen. The method always
     * returns false.
     */
    private static boolean executeCommand(int command, int target, int arg1, int arg2) {
        switch (command) {
            case 8:
                switch (target & 0xffff) {
                    case 1055:
                        setupScreen(target);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (target & 0xffff) {
                    case 1055:
                        {
                            int previousPage = GameCanvas.textPage;
                            // The short-circuit matters: pageDelay is only counted down while key
                            // 4352 is not held. Holding 4352 or letting the countdown reach 0
                            // moves to the next page.
                            if (!isKeyDown(4352) && --pageDelay > 0) {
                                if (isKeyDown(1028)) {
                                    GameCanvas.textPage = (GameCanvas.textPage - 1 + 1) % 1;
                                }
                            } else {
                                GameCanvas.textPage = (GameCanvas.textPage + 1) % 1;
                            }
                            // A page change restarts the 36-tick countdown and redraws the item,
                            // using the high half of target as the screen and the low half as the
                            // item.
                            if (GameCanvas.textPage != previousPage) {
                                pageDelay = 36;
                                redrawItem(target >> 16 & 0xffff, target & 0xffff);
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 17:
                if (currentMenu == 106) {
                    switch (target) {
                        case 16:
                            selectEntry(target);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (target) {
                    case 540:
                    case 550:
                    case 569:
                    case 575:
                    case 594:
                    case 626:
                    case 632:
                        setItemStyle(target, 5);
                        break;
                    case 556:
                    case 581:
                    case 600:
                    case 613:
                    case 638:
                    case 654:
                        setItemStyle(target, 6);
                        break;
                    case 1055:
                        drawTitleText();
                        break;
                    default:
                        break;
                }
                break;
            case 21:
            case 169:
                if (arg1 == 0) {
                    SoundPlayer.stop();
                    break;
                }
                // In state 1, sound 135 plays once until event 5 clears introSoundPlayed. The
                // guard applies only while sound is enabled.
                if ((stateStack[stateIndex] & 0x7fffffff) == 1 && arg1 == 135 && SoundPlayer.enabled) {
                    if (introSoundPlayed) {
                        break;
                    }
                    introSoundPlayed = true;
                }
                // arg1 0 stops playback. Otherwise arg2 0 plays the sound once, and any other
                // value loops it.
                if (arg2 == 0) {
                    SoundPlayer.playOnce(arg1);
                    break;
                }
                SoundPlayer.playLoop(arg1);
                break;
            case 128:
                loadLevel(26, false);
                requestEndGame();
                break;
            case 129:
                GameCanvas.flags = 0;
                break;
            case 130:
                // 65535 stands for a random value
                if (arg1 < 12) {
                    // arg1 0-11 address bits of flags. arg2 0 clears the bit, and any other value
                    // sets it.
                    if (arg2 == 0) {
                        GameCanvas.flags &= ~(1 << arg1);
                        break;
                    }
                    GameCanvas.flags |= 1 << arg1;
                    break;
                }
                if (arg1 == 12) {
                    turnLimit = arg2;
                    break;
                }
                if (arg1 == 13) {
                    markerX = (short) arg2;
                    break;
                }
                if (arg1 == 14) {
                    markerY = (short) arg2;
                    break;
                }
                if (arg1 == 15) {
                    // The short cast turns 65535 into -1. That makes hintIndex >= 0 false for
                    // commands 139 and 198.
                    hintIndex = (short) arg2;
                    break;
                }
                if (arg1 == 16) {
                    targetX = arg2;
                    break;
                }
                if (arg1 == 17) {
                    targetY = arg2;
                    break;
                }
                if (arg1 == 18) {
                    characterId = arg2 == 65535 ? random(11) : arg2;
                    break;
                }
                if (arg1 == 19) {
                    // The random bound is entry 3 of the character's 31-int row in characterTable.
                    // characterId 2 reads index 65, so arg1 18 must run before 19.
                    costumeId = arg2 == 65535 ? random(characterTable[characterId * 31 + 3]) : arg2;
                    break;
                }
                if (arg1 == 20) {
                    // Sides are 0 and 1, so the opponent is always the other one.
                    playerSide = arg2 == 65535 ? random(2) : arg2;
                    opponentSide = 1 - playerSide;
                    break;
                }
                if (arg1 == 21) {
                    if (arg2 == 65535) {
                        turnSide = random(2);
                    } else if (arg2 != 65533 && arg2 != 65532) {
                        turnSide = arg2;
                    } else {
                        turnSide = configValues[18];
                    }
                    otherTurnSide = 1 - turnSide;
                    break;
                }
                if (arg1 == 22) {
                    if (arg2 != 65533 && arg2 != 65532) {
                        startSide = arg2 == 65535 ? random(2) : arg2;
                        break;
                    }
                    startSide = configValues[19];
                    break;
                }
                if (arg1 == 25) {
                    if (arg2 != 65533 && arg2 != 65532 && arg2 == 65535) {
                        random(2);
                    }
                    break;
                }
                if (arg1 == 26) {
                    controllingSide = arg2 == 65535 ? random(2) : arg2;
                    break;
                }
                if (arg1 == 27) {
                    unitCounts[0] = 0;
                    unitCounts[1] = 0;
                    break;
                }
                if (arg1 == 28) {
                    unitCounts[0] = 0;
                    break;
                }
                if (arg1 == 29) {
                    unitCounts[1] = 0;
                    break;
                }
                if (arg1 == 30) {
                    // unitCounts[side] is the next free slot, and after the increment count - 1
                    // indexes the new unit. Command 30 adds the type to both sides.
                    unitTypes[0][unitCounts[0]++] = (byte) arg2;
                    initUnitSlot(0, unitCounts[0] - 1);
                    unitTypes[1][unitCounts[1]++] = (byte) arg2;
                    initUnitSlot(1, unitCounts[1] - 1);
                    break;
                }
                if (arg1 == 31) {
                    unitTypes[0][unitCounts[0]++] = (byte) arg2;
                    initUnitSlot(0, unitCounts[0] - 1);
                    break;
                }
                if (arg1 == 32) {
                    unitTypes[1][unitCounts[1]++] = (byte) arg2;
                    initUnitSlot(1, unitCounts[1] - 1);
                    break;
                }
                if (arg1 == 33) {
                    // The short cast turns 65535 into -1, which matches neither side.
                    // handleLoadEvent then inserts cell 1.
                    winnerSide = (short) arg2;
                }
                break;
            case 131:
                {
                    actionPending = false;
                    // Code 65533 replays the current stage. Flags are saved and restored only in
                    // that case, so a replay leaves them unchanged while other scenes keep their
                    // flag changes.
                    int savedFlags = GameCanvas.flags;
                    int scene = arg1;
                    if (arg1 == 65533) {
                        scene = GameCanvas.currentStage;
                    }
                    runScene(scene);
                    if (arg1 == 65533) {
                        GameCanvas.flags = savedFlags;
                    }
                    break;
                }
            case 132:
                {
                    // Codes: 65535 is configValues[11] lowered by random(4), never below 1. 65533
                    // and 65534 resume configValues[13] unless it is -1. 65532 reloads the last
                    // level. 65531 is the next stage.
                    boolean resumed = false;
                    if (arg1 == 65535) {
                        if ((arg1 = configValues[11] - random(4)) < 1) {
                            arg1 = 1;
                        }
                    } else if (arg1 == 65533) {
                        if (configValues[13] == -1) {
                            arg1 = configValues[11];
                        } else {
                            arg1 = configValues[13];
                            resumed = true;
                        }
                    } else if (arg1 == 65534) {
                        if (configValues[13] == -1) {
                            // Without a saved level, a configValues[10] of 19 is stepped down to
                            // 18.
                            if ((arg1 = configValues[10]) == 19) {
                                arg1--;
                            }
                        } else {
                            arg1 = configValues[13];
                            resumed = true;
                        }
                    } else if (arg1 == 65532) {
                        arg1 = configValues[12];
                    } else if (arg1 == 65531) {
                        arg1 = GameCanvas.currentStage + 1;
                    }
                    // The chosen level is remembered here so that code 65532 can reload it later.
                    configValues[12] = arg1;
                    loadLevel(arg1, resumed);
                    break;
                }
            case 133:
                // Snapshots are taken only during play (state 5) on a nonzero stage.
                if (canSnapshot() && GameCanvas.currentStage != 0 && (stateStack[stateIndex] & 0x7fffffff) == 5) {
                    snapshot = createSnapshot();
                }
                break;
            case 134:
                gameThread = null;
                break;
            case 136:
                setKeyState(arg1, arg2);
                applyKeyState();
                break;
            case 139:
                if (hintIndex >= 0) {
                    showHint();
                    setBusy(false);
                }
                break;
            case 140:
                setKeyState(4352, -1);
                if (arg1 == 1) {
                    int maxCount = -1;
                    // maxCount starts at -1 and ends as the larger per-side count of units whose
                    // type row (12 shorts each) has entry 6 equal to 1.
                    for (int side = 0; side < 2; side++) {
                        int count = 0;
                        for (int unit = 0; unit < unitCounts[side]; unit++) {
                            if (unitTypeTable[unitRecords[side][unit][1] * 12 + 6] == 1) {
                                count++;
                            }
                        }
                        if (count > maxCount) {
                            maxCount = count;
                        }
                    }
                    int lineHeight = sprites[1].getLineHeight();
                    // Worked example with lineHeight 10 and maxCount 3: 5+10+5+12*2+10+5 = 59, so
                    // the top is (220-59)>>1 = 80. With maxCount 0, the -1 row factor removes one
                    // (lineHeight + 2) step.
                    panelHeight = 5 + lineHeight + 5 + (lineHeight + 2) * (maxCount - 1) + lineHeight + 5;
                    writeField(target, 4, panelHeight);
                    // Subtraction binds tighter than the shift, so this is (220 - panelHeight) /
                    // 2. It centres the panel vertically on the 220-pixel screen.
                    writeField(target, 2, 220 - panelHeight >> 1);
                    break;
                }
                // Any other arg1 flips viewSide between 0 and 1 and redraws.
                viewSide = 1 - viewSide;
                redrawItem(target >> 16 & 0xffff, target & 0xffff);
                break;
            case 141:
                {
                    // Multiplying by 100 and dividing by 100 leaves count * 50, so 7 flags give
                    // 350. The total also adds all 27 stage scores.
                    int flagScore = countFlags(configValues[14]) * 50 * 100 / 100;
                    int bonusScore = bonusCount() * 50 * 100 / 100;
                    int total = flagScore + bonusScore;
                    for (int stage = 0; stage < 27; stage++) {
                        total += stageScores[stage];
                    }
                    setText((short) 3853, new StringBuffer().append("").append(total).toString());
                    setText((short) 3858, new StringBuffer().append("").append(flagScore).toString());
                    setText((short) 3861, new StringBuffer().append("").append(bonusScore).toString());
                    setText((short) 3850, new StringBuffer().append("").append(configValues[17]).toString());
                    // With no count, field 3849 is overwritten with 30 spaces so earlier text does
                    // not remain.
                    if (configValues[17] > 0) {
                        setTextRef((short) 3849, (short) configValues[16]);
                        break;
                    }
                    setText((short) 3849, "                              ");
                    break;
                }
            case 142:
                // Zero or negative scores are shown as 0.
                if (stageScores[arg1] > 0) {
                    setText((short) 3850, new StringBuffer().append("").append(stageScores[arg1]).toString());
                    break;
                }
                setText((short) 3850, "0   ");
                break;
            case 164:
                requestEndGame();
                break;
            case 170:
                pageIndex = arg1;
                break;
            case 171:
                // The screen half of target is kept, and the low half is replaced by arg1 or arg2
                // depending on the setting.
                focusItem((target >> 16 & 0xffff) << 16 | (SoundPlayer.enabled ? arg1 : arg2));
                break;
            case 172:
                focusItem((target >> 16 & 0xffff) << 16 | (configValues[4] == 1 ? arg1 : arg2));
                break;
            case 173:
                focusItem((target >> 16 & 0xffff) << 16 | (configValues[3] == 1 ? arg1 : arg2));
                break;
            case 174:
                if (configValues[5] == 0) {
                    focusItem((target >> 16 & 0xffff) << 16 | arg1);
                    break;
                }
                if (configValues[5] == 1) {
                    focusItem((target >> 16 & 0xffff) << 16 | arg2);
                }
                break;
            case 178:
                setItemEnabled((target >> 16 & 0xffff) << 16 | arg1, false);
                break;
            case 179:
                assignValue(cursorRowsA[0], arg1, arg2);
                break;
            case 180:
                assignValue(cursorRowsA[1], arg1, arg2);
                break;
            case 181:
                assignValue(cursorRowsB[0], arg1, arg2);
                break;
            case 182:
                assignValue(cursorRowsB[1], arg1, arg2);
                break;
            case 183:
                // Entry arg1 is enabled only when arg2 is below configValues[10]. A value of 4
                // enables entries 0-3, and a value of 1 also disables items 374 and 375.
                setItemEnabled((target >> 16 & 0xffff) << 16 | arg1, arg2 < configValues[10]);
                if (configValues[10] == 1) {
                    setItemEnabled(374, false);
                    setItemEnabled(375, false);
                }
                break;
            case 184:
                // X position steps 23 px per chapter: chapter 2 gives 54.
                writeField(target, 1, 8 + chapterIndex * 23);
                switch (target) {
                    case 564:
                    case 589:
                    case 608:
                    case 621:
                    case 646:
                    case 662:
                        writeField(target, 8, chapterIndex);
                        break;
                    default:
                        break;
                }
                break;
            case 185:
                confirmedText = inputText;
                gameThread = null;
                break;
            case 187:
                if (configValues[10] <= 1 && configValues[13] == -1) {
                    insertCell(arg1);
                    break;
                }
                insertCell(arg2);
                break;
            case 188:
                if (configValues[7] == 0 && configValues[10] == 1 && configValues[13] == -1) {
                    insertCell(arg1);
                    break;
                }
                insertCell(arg2);
                break;
            case 189:
                if (arg1 == 17) {
                    for (int stage = 0; stage < 27; stage++) {
                        stageScores[stage] = 0;
                    }
                }
                // Values are stored as shorts, so 65535 becomes -1, which is the "none" value
                // tested in configValues[13]. Writing entry 17 first zeroes all 27 stage scores.
                configValues[arg1] = (short) arg2;
                applyConfig(arg1);
                otherTurnSide = 1 - turnSide;
                break;
            case 190:
                storeSettings();
                break;
            case 192:
            case 193:
                // Command 192 applies when side 0 has the turn, and 193 when side 1 has it. Zeros
                // become 1 so cell 0 is never inserted as a result screen.
                if (turnSide == 0 && command == 192 || turnSide == 1 && command == 193) {
                    if (arg1 == 0) {
                        arg1 = 1;
                    }
                    if (arg2 == 0) {
                        arg2 = 1;
                    }
                    winScreen = arg1;
                    loseScreen = arg2;
                }
                break;
            case 194:
                skipRequested = true;
                break;
            case 195:
                setBusy(false);
                break;
            case 196:
                // Resuming needs state 5, no animation running, and no selected unit (65535).
                // Command 197 adds the condition that no tutorial is active.
                if ((stateStack[stateIndex] & 0x7fffffff) == 5 && !animating && animationTimer == 0 && selectedUnit == 65535) {
                    setBusy(false);
                    setOverlay(null);
                    resumePlay();
                }
                break;
            case 197:
                setItemEnabled((target >> 16 & 0xffff) << 16 | arg1,
                        (stateStack[stateIndex] & 0x7fffffff) == 5 && !animating && animationTimer == 0 && selectedUnit == 65535 && activeTutorial == -1);
                break;
            case 198:
                setItemEnabled((target >> 16 & 0xffff) << 16 | arg1, hintIndex >= 0 && activeTutorial != 43);
                break;
            case 199:
                if (controllingSide == playerSide && (stateStack[stateIndex] & 0x7fffffff) == 5) {
                    setBusy(false);
                    passTurn();
                }
                break;
            case 200:
                setBusy(true);
                startLoading();
                loadingScreenDirty = true;
                break;
            case 201:
                insertCell(arg2);
                break;
            case 202:
                if (controllingSide == playerSide && (stateStack[stateIndex] & 0x7fffffff) == 12 && isValidTarget(arg1)) {
                    applyTarget(arg1);
                }
                break;
            case 203:
                if (overlayData != null) {
                    placeOverlay(overlayId, overlayData);
                    centerOverlay(overlayX, overlayY);
                    // Keep the box on screen
                    int width = readField(target, 3);
                    int left;
                    // Clamp examples with width 60: overlayX 10 gives left -20, which becomes 0.
                    // overlayX 170 gives left 140, which is capped at 176-60 = 116. The same is
                    // done vertically against 220.
                    if ((left = overlayX - width / 2) < 0) {
                        left = 0;
                    }
                    if (left > 176 - width) {
                        left = 176 - width;
                    }
                    int height = readField(target, 4);
                    int top;
                    if ((top = overlayY - height / 2) < 0) {
                        top = 0;
                    }
                    if (top > 220 - height) {
                        top = 220 - height;
                    }
                    writeField(target, 1, left);
                    writeField(target, 2, top);
                }
                break;
            case 204:
                // Three levels form a chapter: levels 1-3 give 0, 4-6 give 1, and 7 gives 2.
                chapterIndex = (configValues[10] - 1) / 3;
                setTextRef((short) 3843, chapterTitles[chapterIndex]);
                setText((short) 3845,
                        new StringBuffer().append("").append(countFlags(configValues[14])).append(" ").append(new String(getSectionBytes(3863)))
                        .append(" ").append(30).toString());
                setText((short) 3847,
                        new StringBuffer().append("").append(bonusCount()).append(" ").append(new String(getSectionBytes(3863)))
                        .append(" ").append(18).toString());
                setText((short) 3841,
                        new StringBuffer().append("").append(new String(getSectionBytes(3864))).append(configValues[8]).append(" ")
                        .append(new String(getSectionBytes(3856))).append(configValues[9]).toString());
                break;
            case 205:
                chapterIndex = (configValues[10] - 1) / 3;
                setTextRef((short) 3843, chapterTitles[chapterIndex]);
                writeField(369, 8, chapterIndex);
                break;
            case 206:
                // A clear bit arg1 shows frame 3, and a set bit shows frame 2.
                if ((configValues[14] & 1 << arg1) == 0) {
                    writeField(53, 8, 3);
                    break;
                }
                writeField(53, 8, 2);
                break;
            case 207:
                awardEarned = (configValues[15] & 1 << arg1) != 0;
                writeField(157, 8, awardEarned ? 2 : 3);
                break;
            case 208:
                {
                    // Put the player's name, padded to 6 characters, at the '*' marker
                    byte[] text = getSectionBytes(6400);
                    int pos = 0;
                    while (true) {
                        if (pos >= text.length) {
                            break;
                        }
                        if (text[pos] == 42) {
                            int written;
                            for (written = 0; written < playerName.length(); written++) {
                                text[pos++] = (byte) playerName.charAt(written);
                            }
                            for (; written < 6; written++) {
                                text[pos++] = 32;
                            }
                            break;
                        }
                        pos++;
                    }
                    break;
                }
            case 209:
                // Shift binds tighter than AND, so the mask is arg2 * 2. With arg2 = 8, ticks 0-15
                // give 0 (frame 0) and ticks 16-31 give 16 (frame 1), so each frame lasts 2 * arg2
                // ticks. This only alternates cleanly when arg2 is a power of two.
                if ((tickCount & arg2 << 1) < arg2) {
                    setItemFrame(arg1 >> 16 & 0xffff, arg1, 0);
                    break;
                }
                setItemFrame(arg1 >> 16 & 0xffff, arg1, 1);
                break;
            case 213:
                setActive(false);
                clearKeys();
                insertCell(27);
                break;
            case 214:
                setItemEnabled(672, false);
                writeField(673, 7, 2648);
                break;
            case 216:
                cacheView(arg1, arg2);
                break;
            case 217:
                refreshScreen();
                break;
            default:
                break;
        }
        return false;
    }

    private static void cacheView(int id, int palette) {
        int slot;
        // Searches the 32 cache slots for id. A slot already prepared with the same palette is
        // reused as is. Otherwise the old sprite is released and rebuilt.
        for (slot = 0; slot < 32 && cacheIds[slot] != id; slot++) {}
        Sprite view;
        if ((view = animations[slot]) == null) {
            view = new Sprite();
        } else {
            if (view.palette == palette) {
                return;
            }
            view.release();
        }
        view.load(readDataBytes(cacheIds[slot]), 0);
        view.prepare(palette, 0, -1, -1);
        view.palette = palette;
        // Dropping the raw bytes and running gc frees the source data once the sprite is prepared.
        view.rawData = null;
        animations[slot] = view;
        System.gc();
    }

    private static void requestEndGame() {
        gameOver = true;
    }

    private static void assignValue(int[] values, int index, int value) {
        // Index 65535 fills every entry with value.
        if (index == 65535) {
            for (int i = 0; i < values.length; i++) {
                values[i] = value;
            }
            return;
        }
        values[index] = value;
    }

    private static void setupScreen(int item) {
        textBoxTop = totalHeight(item);
        textBoxHeight = readField(item, 4);
        textPage = 0;
        pageDelay = 36;
        textHeight = 1;
        // Lines are newline bytes plus one, scaled by line pitch. 3 newlines with height 12 and
        // spacing 2 give 4 * 14 = 56.
        for (int chunk = 0; chunk < 1; chunk++) {
            byte[] text;
            for (int i = (text = getSectionBytes(chunkIds[0])).length - 1; i >= 0; i--) {
                if (text[i] == 10) {
                    textHeight++;
                }
            }
        }
        textHeight *= sprites[0].lineSpacing + sprites[0].getLineHeight();
    }

    private static void drawTitleText() {
        // The clip trims 3 px at the top and bottom of the box. Text is centred at x 88, half of
        // 176.
        graphics.setClip(0, textBoxTop + 3, 176, textBoxHeight - 6);
        Sprite menu;
        (menu = sprites[0]).palette = 0;
        int centerY = textBoxTop + (textBoxHeight >> 1);
        menu.drawParagraph(graphics, getSectionBytes(chunkIds[textPage]), 88, centerY, 3);
    }
}
