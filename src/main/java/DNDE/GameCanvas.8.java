package DNDE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
    implements Runnable, PlayerListener {

    public boolean paused = false;

    // set to true whenever the next frame has to be drawn again
    public static boolean needsRedraw = true;

    // last key code, -1 when none is pending
    public static int keyCode = -1;

    public static final int[] cellSpans = { 4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2 };

    public static final int[] cellCounts = { 12, 11, 10, 9, 7, 8 };

    // true while the title animation is still running
    boolean firstFrame = true;

    private static final int[] stageCounts;

    public static final int[] bandColors;

    // used to keep track of frames that the banner blinks
    public static int blinkCounter;

    private int selectionIndex = 0;

    int loadDelay = 0;

    private static int scrollOffset;
    private static int scrollLimit;
    private static int scrollStep;
    private int markerX = 0;
    private int markerY = 0;

    SpriteLayer mapSprite = null;

    private static int barX;
    private static int barY;

    // percentage shown by the loading bar
    private static int loadProgress;

    private static int barWidth;
    private static int barHeight;
    private static int barColor;
    private static int barBackColor;

    private static final int[] rowTable;

    boolean musicToggle = true;

    String[] menuLines;

    // first visible line of a scrolled dialog
    int scrollLine = 0;

    // values kept in the record store
    public static int[] savedValues;

    char lastChar = ' ';

    public static String currentText;

    public static final char[][] charTable;

    public static Image lockImage;

    private RecordStore recordStore = null;

    private int score = 0;

    private boolean alternateMode = false;

    // best result of every level, in hundreds
    private int[] levelScores = new int[20];

    private int highScore = 0;
    private int lowScore = 0;
    private int altHighScore = 0;
    private int altLowScore = 0;

    private String savedText = "";

    /**
     * Each point here stands for 100 of score.
     */
    public static long totalPoints;

    // points below a hundred that have not been added to totalPoints yet
    public static int pointRemainder;

    public static final int[][] levelData;

    public static final int[] requiredScores;

    /**
     * The paint and key handlers read this as: 1 level menu, 2 dialog, 3 level intro, 4 level
     * loading, 5 quiz, 6 result, 7 summary, 8 all levels completed.
     */
    private static int gameState;

    String[] dialogLines = new String[1];

    // recently asked questions of the three kinds
    public static final int[] historyC;
    public static final int[] historyD;
    public static final int[] historyE;

    int historyCountC = 0;
    int historyCountD = 0;
    int historyCountE = 0;

    public static int currentRow;
    public static int currentColumn;
    /**
     * This runs from 1 to 20 and equals currentRow * 5 + currentColumn + 1.
     */
    public static int currentLevel;

    SpriteLayer quizSprite = null;
    SpriteLayer quizFont = null;

    boolean roundActive = false;
    boolean campaignMode = false;
    boolean hudVisible = false;

    int completedCount = 0;
    int questionIndex = 0;
    int questionCount = 0;
    int answeredCount = 0;
    int rowHeight = 12;

    String[][] questionLines;
    String[][] answerTexts;
    int[] questionKeys;
    int[] answerKeys;
    int[] correctAnswers;
    int questionNumber = 1;
    int[] questionIds;

    boolean acceptInput = true;
    boolean answerShown = false;
    boolean timerRunning = false;

    int panelY = 160;
    int elapsedTime = 0;
    int panelShift = 0;

    boolean showBanner = false;

    int resultTimer = 0;

    private static int[] scoreTable;
    private static int streak;

    public String quizHeading = null;
    public String levelDescription = null;

    static int menuSelection;

    static String[] strings;
    static String[] minigameStrings;

    int currentSound = -1;

    public static long messageTime;
    public static boolean musicPlaying;
    private static boolean musicEnabled;

    public static int currentScreen;

    // text of the current screen, wrapped to the screen width
    public static String[] wrappedLines;

    public static String titlePrompt;

    public static int frameCounter;

    public int menuCursor = 0;

    public static int selectedOption;

    public static SpriteLayer textFont;

    private SpriteLayer interfaceSprite = null;
    private SpriteLayer logoSprite = null;
    private Image splashImage = null;
    private SpriteLayer menuFont = null;
    private SpriteLayer extraSprite = null;

    private static SpriteLayer bannerSprite;

    public static SpriteLayer scoreFont;

    public static final int levelLimit;

    public static int lastLevel;

    private void paintLoading(Graphics graphics) {
        clearScreen(graphics);
        textFont.drawText(graphics, strings[51], 0, 281, 240, 0, 12, 3);
        drawSoftKeys(graphics, 42, 42);
        // A negative loadDelay holds the loading screen for that many frames before any loading
        // starts.
        if (loadDelay++ < 0) {
            needsRedraw = true;
            return;
        }
        frameCounter++;
        if (frameCounter < 2) {
            needsRedraw = true;
            return;
        }
        // Fonts load on the second counted frame and the map on the fourth, so the loading text is
        // painted before each blocking load.
        if (frameCounter == 2) {
            loadFonts();
        } else if (frameCounter == 4) {
            openPack("/DNDE/ep");
            mapSprite = loadSprite(0, 0, null);
            closePack();
            if (campaignMode) {
                int completed = 0;
                for (int level = 0; level < 20; level++) {
                    if (levelScores[level] != 0) {
                        completed++;
                    }
                }
                // The all-completed state is shown only the first time all 20 levels have a score,
                // because completedCount is then kept at 20.
                if (completed == 20 && completedCount != 20) {
                    completedCount = completed;
                    gameState = 8;
                } else {
                    gameState = 1;
                }
                setScreen(8);
                startLevelSelect();
            } else {
                setScreen(7);
            }
        }
        musicPlaying = false;
        musicEnabled = true;
        musicToggle = true;
        needsRedraw = true;
    }

    private void loadFonts() {
        // Guarded by scoreFont, so the score and menu font packs load only once.
        if (scoreFont == null) {
            openPack("/DNDE/sf");
            scoreFont = loadSprite(0, 0, "\u00a30123456789,@.ABEGILMNOPR");
            loadSprite(1, 0, "\u00a30123456789,@.ABEGILMNOPR");
            closePack();
            openPack("/DNDE/igms");
            menuFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
            closePack();
        }
        if (interfaceSprite == null) {
            loadInterface();
        }
    }

    private void loadExtraSprite() {
        if (extraSprite == null) {
            loadFonts();
            openPack("/DNDE/ab");
            extraSprite = loadSprite(0, 0, null);
            closePack();
        }
    }

    // draws the lock icon; the anchor bits move it like Graphics anchors do
    private static void drawLock(Graphics graphics, int x, int y, int anchor) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            if ((anchor & 1) != 0) {
                x -= lockImage.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= lockImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= lockImage.getHeight() >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= lockImage.getHeight();
            }
            if (lockImage != null) {
                graphics.drawImage(lockImage, x, y, 0);
            }
            return;
        } catch (Exception e) {
            // A failed image load leaves lockImage null, so the next call tries again.
            lockImage = null;
            return;
        }
    }

    private void syncSavedText(boolean store) {
        if (store) {
            savedText = currentText;
            return;
        }
        currentText = savedText;
    }

    // moves to the next level in the row that has no score yet, or on to the next row
    private void advanceToNextCell(int row, int column) {
        int index;
        int nextColumn;
        // Each row holds five levels, and the level number is row * 5 + column + 1. Column 4 wraps
        // back to column 0 of the same row.
        if ((index = column + row * 5) + 1 > row * 5 + 4) {
            nextColumn = 0;
        } else {
            nextColumn = column + 1;
        }
        if (levelScores[nextColumn + row * 5] == 0) {
            currentLevel = row * 5 + nextColumn + 1;
            currentColumn = nextColumn;
            currentRow = row;
            return;
        }
        // The scan has come back round to the current cell, so every level in the row is scored.
        // It moves to the first level of the next row, or stays on level 20 in the last row.
        if (currentRow == row && currentColumn == nextColumn) {
            if (row == 3) {
                currentLevel = 20;
                currentColumn = 4;
                currentRow = 3;
                return;
            }
            currentLevel = (row + 1) * 5 + 1;
            currentColumn = 0;
            currentRow = row + 1;
            return;
        }
        // This recurses along the row until it finds an unscored level or returns to the current
        // cell. That ends it within five calls.
        advanceToNextCell(row, nextColumn);
    }

    private void recordScore() {
        if (campaignMode) {
            // Scores are kept in hundreds. A result replaces the stored best only if it reaches
            // the level's requirement and is at least the old best.
            if (score / 100 >= requiredScores[currentLevel - 1] && score / 100 >= levelScores[currentLevel - 1]) {
                levelScores[currentLevel - 1] = score / 100;
            }
            if (levelScores[currentLevel - 1] != 0 && completedCount != 20) {
                advanceToNextCell(currentRow, currentColumn);
            }
        }
        // A score of 100 or more adds score / 100 and drops the rest. For example, 250 adds 2.
        if (score >= 100) {
            totalPoints += (long) (score / 100);
        } else {
            pointRemainder += score;
            // Scores below 100 collect here. For example, 60 and then 50 leave 10 and add one
            // point.
            if (pointRemainder >= 100) {
                pointRemainder -= 100;
                totalPoints += 1L;
            }
        }
        if (alternateMode) {
            // The first result, while the low value is still zero, sets both the high and the low
            // value.
            if (altLowScore == 0 && altLowScore == 0) {
                altHighScore = score;
                altLowScore = score;
            } else if (score > altHighScore) {
                altHighScore = score;
            } else if (score < altLowScore) {
                altLowScore = score;
            }
        } else if (highScore == 0 && highScore == 0) {
            highScore = score;
            lowScore = score;
        } else if (score > highScore) {
            highScore = score;
        } else if (score < lowScore) {
            lowScore = score;
        }
        syncSavedText(true);
    }

    // writes the value into eight bytes starting at offset and returns the next offset
    private static int writeValue(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        buffer[offset++] = (byte) (value >>> 16 & 0xff);
        buffer[offset++] = (byte) (value >>> 24 & 0xff);
        buffer[offset++] = (byte) (value >>> 32 & 0xff);
        buffer[offset++] = (byte) (value >>> 40 & 0xff);
        buffer[offset++] = (byte) (value >>> 48 & 0xff);
        buffer[offset++] = (byte) (value >>> 56 & 0xff);
        return offset;
    }

    private static int readValue(byte[] buffer, int offset) {
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset++] & 0xff) << 24
                | (buffer[offset++] & 0xff) << 32 | (buffer[offset++] & 0xff) << 40 | (buffer[offset++] & 0xff) << 48 | (buffer[offset] & 0xff) << 56;
    }

    /**
     * The store is created if it is missing. If opening fails, recordStore stays null and the save
     * or load call fails inside its own try, so nothing is written or read.
     */
    private void accessRecords(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
        } catch (Exception e) {}
        if (save) {
            saveRecords();
        } else {
            loadRecords();
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                // Clearing the field makes the next access open the store again.
                recordStore = null;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void saveRecords() {
        try {
            // The record holds 20 values of eight bytes each, 160 bytes in all. This layout must
            // match loadRecords.
            byte[] data = new byte[160];
            int offset = 0;
            for (int index = 0; index < 20; index++) {
                offset = writeValue(data, offset, savedValues[index]);
            }
            // The first save adds the record, which becomes id 1 in a new store. Later saves
            // overwrite record 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
                return;
            }
            recordStore.setRecord(1, data, 0, data.length);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void loadRecords() {
        try {
            // With an empty store, savedValues keeps whatever it held before.
            if (recordStore.getNumRecords() == 0) {
                return;
            }
            byte[] record = recordStore.getRecord(1);
            int offset = 0;
            for (int index = 0; index < 20; index++) {
                savedValues[index] = readValue(record, offset);
                // readValue does not return the next offset, so the step of 8 is added here to
                // match writeValue.
                offset += 8;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void paintLogo(Graphics graphics) {
        clearScreen(graphics);
        if (logoSprite == null) {
            openPack("/DNDE/gl");
            logoSprite = loadSprite(0, 0, null);
            closePack();
        }
        logoSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        needsRedraw = true;
    }

    private void paintSplash(Graphics graphics) {
        clearScreen(graphics);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 120, 160, 3);
        }
    }

    private void paintNotice(Graphics graphics) {
        clearScreen(graphics);
        if (wrappedLines == null) {
            wrappedLines = textFont.wrap(strings[53], 240);
            messageTime = System.currentTimeMillis();
        }
        drawCenteredLines(graphics, wrappedLines, 12, 4, textFont, false);
    }

    // draws the lines centred on the screen, left-aligned instead when leftAligned is set
    private void drawCenteredLines(Graphics graphics, String[] lines, int lineHeight, int spacing, SpriteLayer font, boolean leftAligned) {
        int y;
        // The block is centred on y = 160. Three lines of height 12 with spacing 4 start at 160 -
        // 16 - 6 = 138, and two lines start at 160 - 16 = 144.
        if (lines.length % 2 == 1) {
            y = 160 - ((lines.length - 1) * (lineHeight + spacing) >> 1) - (lineHeight >> 1);
        } else {
            y = 160 - (lines.length * (lineHeight + spacing) >> 1);
        }
        for (int line = 0; line < lines.length; line++) {
            if (lines[line].length() > 0 && lines[line].charAt(lines[line].length() - 1) == ' ') {
                lines[line].substring(0, lines[line].length() - 1);
            }
            // In the result state with the banner on, the first line is replaced by the banner.
            // Frame 0 is used while blinkCounter is below 5, frame 1 after that.
            if (currentScreen == 8 && gameState == 6 && showBanner && line == 0) {
                if (blinkCounter < 5) {
                    bannerSprite.drawFrame(graphics, 0, 120, y - 5, 0, 0, 0);
                } else {
                    bannerSprite.drawFrame(graphics, 1, 120, y - 5, 0, 0, 0);
                }
            } else {
                font.drawText(graphics, lines[line], leftAligned ? 4 : 0, y, 240, 320, lineHeight, leftAligned ? 20 : 17);
            }
            y += 12 + spacing;
        }
    }

    private void paintPrompt(Graphics graphics) {
        clearScreen(graphics);
        if (wrappedLines == null) {
            wrappedLines = textFont.wrap(strings[52], 240);
            messageTime = System.currentTimeMillis();
        }
        drawCenteredLines(graphics, wrappedLines, 12, 4, textFont, false);
    }

    private void paintConfirm(Graphics graphics) {
        clearScreen(graphics);
        textFont.drawText(graphics, strings[24], 0, 0, 240, 320, 12, 3);
        drawSoftKeys(graphics, 43, 44);
    }

    // plays the logo animation once, then blinks the prompt under the logo
    private void paintTitle(Graphics graphics) {
        if (firstFrame) {
            // The counter is incremented before drawing, so the intro shows logo frames 1 to 5.
            if (frameCounter++ < 5) {
                logoSprite.drawFrame(graphics, frameCounter, 120, 160, 0, 0, 0);
            } else {
                firstFrame = false;
                frameCounter = 0;
            }
        } else {
            logoSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
            // The prompt shows while the counter is 0 to 4 and hides while it is 5 to 10. That
            // makes a blink cycle of 11 frames: 5 shown, 6 hidden.
            if (frameCounter++ < 5) {
                if (titlePrompt == null) {
                    titlePrompt = strings[50];
                }
                textFont.drawString(graphics, titlePrompt, 120 - (textFont.stringWidth(titlePrompt) >> 1), 250);
            } else if (frameCounter > 10) {
                frameCounter = 0;
            }
        }
        drawSoftKeys(graphics, 42, 42);
        updateTitleMusic();
        needsRedraw = true;
    }

    private void updateTitleMusic() {
        if ((currentScreen == 7 || currentScreen == 6) && currentSound != 3 && musicEnabled) {
            // The toggle alternates, so play is attempted only every other frame while track 3 is
            // not the current sound.
            if (musicToggle) {
                musicPlaying = false;
                musicToggle = false;
                playSound(3);
                return;
            }
            musicToggle = true;
        }
    }

    private void paintGame(Graphics graphics) {
        switch (gameState) {
            case 1:
                paintLevelMenu(graphics);
                return;
            case 2:
                paintDialog(graphics);
                return;
            case 3:
                paintLevelIntro(graphics);
                return;
            case 4:
                paintLevelLoading(graphics);
                return;
            case 5:
                paintQuiz(graphics);
                return;
            case 6:
                paintQuizResult(graphics);
                return;
            case 7:
                paintQuizSummary(graphics);
                return;
            case 8:
                showAllCompleted();
                break;
            default:
                break;
        }
    }

    private void handleGameKey() {
        switch (gameState) {
            case 1:
                handleLevelMenuKey();
                return;
            case 2:
                handleDialogKey();
                return;
            case 3:
                handleLevelIntroKey();
                return;
            case 5:
                handleQuizKey();
                return;
            case 6:
                handleQuizResultKey();
                return;
            case 7:
                handleQuizSummaryKey();
                break;
            default:
                break;
        }
    }

    private void paintDialog(Graphics graphics) {
        clearScreen(graphics);
        drawPanel(graphics);
        if (wrappedLines == null) {
            wrappedLines = textFont.wrap(dialogLines[0], 240);
        }
        drawCenteredLines(graphics, wrappedLines, 12, 4, textFont, false);
        drawSoftKeys(graphics, 38, 37);
    }

    private void handleDialogKey() {
        if (keyCode != 18 && keyCode != 17 && keyCode != 6) {
            if (keyCode == 19) {
                setScreen(7);
                needsRedraw = true;
                dialogLines = null;
                scrollLine = 0;
                return;
            }
            if (keyCode != 9 && keyCode != 14) {
                if (keyCode == 3 || keyCode == 13) {
                    // Scrolling up stops at the first line.
                    if (scrollLine > 0) {
                        scrollLine--;
                    }
                    needsRedraw = true;
                }
                return;
            }
            // Sixteen lines fit on screen, so scrolling down stops once the last line is visible.
            if (scrollLine + 16 < wrappedLines.length) {
                scrollLine++;
            }
            needsRedraw = true;
            return;
        }
        // Keys 18, 17 and 6 close the dialog and return to the level menu. The scroll position
        // resets for the next dialog.
        gameState = 1;
        needsRedraw = true;
        dialogLines = null;
        scrollLine = 0;
    }

    private void paintLevelIntro(Graphics graphics) {
        if (wrappedLines == null) {
            // The intro text shows count - 1 and count. For example, 10 questions give 9 and 10.
            int count = levelData[currentLevel - 1].length;
            wrappedLines = textFont.wrap(new StringBuffer().append(strings[180]).append(" ").append(count - 1).append(" ").append(strings[181])
                    .append(" ").append(count).append(" ").append(strings[182]).toString(), 240);
        }
        clearScreen(graphics);
        drawPanel(graphics);
        drawCenteredLines(graphics, wrappedLines, 12, 4, textFont, false);
        drawSoftKeys(graphics, 38, 37);
    }

    private static void handleLevelIntroKey() {
        if (keyCode != 18 && keyCode != 17 && keyCode != 6) {
            if (keyCode == 19) {
                gameState = 1;
                needsRedraw = true;
            }
            return;
        }
        // Clearing the wrapped text lets the next screen wrap its own text.
        wrappedLines = null;
        gameState = 4;
        needsRedraw = true;
    }

    // loads the level one step per frame while the progress bar advances
    private void paintLevelLoading(Graphics graphics) {
        clearScreen(graphics);
        textFont.drawText(graphics, strings[193], 0, 281, 240, 0, 12, 3);
        needsRedraw = true;
        // Each frame runs one loading step and moves the bar on. Step 8 hands over to the quiz
        // state and starts its timer.
        switch (frameCounter++) {
            case 2:
                wrappedLines = null;
                loadProgress = 40;
                // Menu resources are released before the large string table loads, so both are not
                // held at once.
                releaseMenuResources();
                minigameStrings = loadStrings("/DNDE/minigame_2.str");
                break;
            case 3:
                loadProgress = 50;
                openPack("/DNDE/mf");
                quizFont = loadSprite(0, 0,
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\u00d4\"");
                closePack();
                // The heading and the per-level descriptions follow the 8 * 150 = 1200 question
                // strings. currentLevel must be 1..20 for the description index.
                quizHeading = minigameStrings[1200];
                levelDescription = minigameStrings[1201 + (currentLevel - 1)];
                break;
            case 4:
                {
                    loadProgress = 60;
                    acceptInput = true;
                    answerShown = false;
                    int level = currentLevel - 1;
                    int count = levelData[level].length;
                    questionIds = new int[count];
                    questionCount = count;
                    questionIndex = 0;
                    answeredCount = 0;
                    streak = 0;
                    questionNumber = 1;
                    questionLines = new String[questionCount][];
                    answerTexts = new String[questionCount][4];
                    // Each kind draws from its own pool size and avoids its own history, so the
                    // three calls cannot share one history array.
                    int[] picksC = pickQuestions(count, 80, historyC, historyCountC);
                    int[] picksD = pickQuestions(count, 64, historyD, historyCountD);
                    int[] picksE = pickQuestions(count, 56, historyE, historyCountE);
                    int usedC = 0;
                    int usedD = 0;
                    int usedE = 0;
                    for (int question = 0; question < count; question++) {
                        if (levelData[level][question] == 1) {
                            // Question strings come in groups of 150, and the first ten slots of
                            // each group belong to this kind. Pick 23, for example, gives 23 / 10
                            // * 150 + 23 % 10 = 303. The pool of 80 fills eight groups.
                            questionIds[question] = picksC[usedC] / 10 * 150 + picksC[usedC] % 10;
                            // Each kind remembers its last 40 picks. Once the history is full it
                            // shifts left, so the oldest pick drops out and the newest goes to
                            // slot 39.
                            if (historyCountC < 40) {
                                historyC[historyCountC] = picksC[usedC];
                                historyCountC++;
                            } else {
                                for (int slot = 0; slot < 39; slot++) {
                                    historyC[slot] = historyC[slot + 1];
                                }
                                historyC[39] = picksC[usedC];
                            }
                            usedC++;
                        } else if (levelData[level][question] == 2) {
                            // This kind uses the eight slots after the first ten of each group.
                            // Pick 23 gives 2 * 150 + 7 + 10 = 317, and the pool of 64 again
                            // covers eight groups.
                            questionIds[question] = picksD[usedD] / 8 * 150 + picksD[usedD] % 8 + 10;
                            if (historyCountD < 40) {
                                historyD[historyCountD] = picksD[usedD];
                                historyCountD++;
                            } else {
                                for (int slot = 0; slot < 39; slot++) {
                                    historyD[slot] = historyD[slot + 1];
                                }
                                historyD[39] = picksD[usedD];
                            }
                            usedD++;
                        } else if (levelData[level][question] == 3) {
                            // This kind uses the seven slots after 10 + 8. Pick 15 gives 2 * 150 +
                            // 1 + 18 = 319, and the pool of 56 covers eight groups.
                            questionIds[question] = picksE[usedE] / 7 * 150 + picksE[usedE] % 7 + 10 + 8;
                            if (historyCountE < 40) {
                                historyE[historyCountE] = picksE[usedE];
                                historyCountE++;
                            } else {
                                for (int slot = 0; slot < 39; slot++) {
                                    historyE[slot] = historyE[slot + 1];
                                }
                                historyE[39] = picksE[usedE];
                            }
                            usedE++;
                        }
                    }
                    questionKeys = new int[count];
                    answerKeys = new int[count];
                    correctAnswers = new int[count];
                    for (int question = 0; question < count; question++) {
                        questionKeys[question] = 0 + questionIds[question];
                        int column = questionIds[question] % 150;
                        // The 25 question strings of a group are followed by five strings per
                        // question. For id 303 the column is 3, so the key is 25 + 303 - 3 + 15 =
                        // 340, which is group base 300 + 25 + 3 * 5. Each group therefore spans 25
                        // + 25 * 5 = 150 strings.
                        answerKeys[question] = 25 + questionIds[question] - column + column * 5;
                        // The fifth string after the four answer texts holds the index of the
                        // correct answer as a number. A non-numeric entry throws here.
                        correctAnswers[question] = Integer.parseInt(minigameStrings[answerKeys[question] + 4].trim());
                        questionLines[question] = quizFont.wrap(minigameStrings[questionKeys[question]], 210);
                        answerTexts[question][0] = minigameStrings[answerKeys[question]];
                        answerTexts[question][1] = minigameStrings[answerKeys[question] + 1];
                        answerTexts[question][2] = minigameStrings[answerKeys[question] + 2];
                        answerTexts[question][3] = minigameStrings[answerKeys[question] + 3];
                    }
                    break;
                }
            case 5:
                loadProgress = 70;
                // Every text needed for the round was copied out in the previous step, so the
                // string table can be dropped before the next pack loads.
                minigameStrings = null;
                openPack("/DNDE/qu");
                quizSprite = loadSprite(0, 0, null);
                closePack();
                break;
            case 6:
                {
                    loadProgress = 80;
                    openPack("/DNDE/igmus");
                    loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
                    closePack();
                    wrappedLines = null;
                    break;
                }
            case 7:
                loadProgress = 100;
                openPack("/DNDE/ab");
                extraSprite = loadSprite(0, 0, null);
                closePack();
                break;
            case 8:
                loadProgress = 100;
                gameState = 5;
                roundActive = true;
                hudVisible = true;
                timerRunning = true;
                elapsedTime = 0;
                break;
            default:
                break;
        }
        drawProgressBar(graphics);
        drawSoftKeys(graphics, 42, 42);
    }
}
