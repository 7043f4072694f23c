package DNDE;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Game screen: draws and drives the prize grid, the question rounds, the result and prize screens,
 * and plays the MIDI tracks.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public boolean running = false;
    public static boolean needsRedraw = true;
    public static long startTime = 0L;
    public static int keyCode = -1;
    public static final int[] groupSizes = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] columnWidths = {14, 29, 13, 29, 13, 29, 14};
    public static final int[] keyOrder = {12, 11, 10, 9, 7, 8};
    boolean firstFrame = true;
    public static final int[] highlightColors;
    public static int colorFrame;
    public static int blinkState;
    public static int blinkCounter;
    public static final int[] sparkleColors;
    public Image image = null;
    SpriteLayer gridSprites = null;
    private static int waitTicks;
    public static final int[] positions;
    private static int lastRow;
    private static int lastCol;
    private static int lastScreen;
    private static int lastMode;
    char lastChar = ' ';
    public static String message;
    public static final char[][] charGroups;
    private RecordStore recordStore = null;
    private int recordId = 0;
    private boolean dataLoaded = false;
    private int[] prizes = new int[20];
    private int winCount = 0;
    private int playCount = 0;
    public static final int[] prizeValues;
    public static final int[] cursorColors;
    public static final int[] wonColors;
    public static final int[] markerX;
    public static final int[] rowY;
    public static final int[] rowX;
    private static int screenId;
    public static int unlockedRows;
    public static int cursorRow;
    public static int cursorCol;
    public static int selectedCell;
    SpriteLayer panelSprites = null;
    SpriteLayer fontSprites = null;
    boolean prizeActive = false;
    boolean introShown = false;
    private int tickCount = 0;
    private int cursorFrame = 0;
    boolean showAnswers = false;
    boolean allUnlocked = false;
    int[] answerCheat = {2, 2, 10, 8, 4, 12};
    int[] unlockCheat = {2, 10, 8, 4, 12, 4};
    int answerCheatPos = 0;
    int unlockCheatPos = 0;
    int questionIndex = 0;
    int questionCount = 0;
    int correctCount = 0;
    int markerFrame = 12;
    String[][] questionLines;
    String[][] answerTexts;
    int[] correctAnswers;
    int selectedAnswer = 1;
    boolean awaitingAnswer = true;
    boolean answerCorrect = false;
    Image frameImage = null;
    boolean introOpening = false;
    int bannerY = 160;
    int bannerHalfHeight = 0;
    int pointerFrame = 0;
    boolean gameWon = false;
    int scrollOffset = 0;
    public static final int[] correctFlashColors;
    public static final int[] wrongFlashColors;
    private static int[] flashColors;
    private static int wrongAnswers;
    public String winText = null;
    public String loseText = null;
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceData;
    static InputStream resourceStream;
    static String[] strings;
    static String[] levelStrings;
    public static final int[] trackTypes;
    private Player player = null;
    int lastAction = -1;
    byte[][] trackData = (byte[][]) null;
    public static boolean inputLocked;
    public static int gameMode;
    public static boolean soundEnabled;
    public static String[] textLines;
    public static int flashTick;
    public int nextScreen = 0;
    public static Random random;
    public static int scrollX;
    public static int scrollY;
    public static SpriteLayer largeFont;
    private SpriteLayer extraSprites = null;
    private static SpriteLayer celebrationSprites;
    public static final int baseValue;
    private static int flashStep;

    private void drawPrizeGrid(Graphics g) {
        if (gridSprites == null) {
            loadResources("/DNDE/ep");
            gridSprites = loadSprite(0, 0, null);
            freeResources();
        }
        int x = 0;
        int y = 0;
        drawBackground(g);
        drawBorder(g);

        String title = strings[175];
        largeFont.drawString(g, title, 120 - (largeFont.stringWidth(title) >> 1), 38);

        if (prizes[cellNumber(cursorRow, cursorCol) - 1] != 0) {
            String won = strings[176] + " " + groupDigits("\u00a3" + prizes[cellNumber(cursorRow, cursorCol) - 1]);
            // The shift binds looser than the minus, so this is (240 - width) / 2, centring the
            // text on the 240-pixel screen.
            largeFont.drawString(g, won, 240 - largeFont.stringWidth(won) >> 1, 270);
        }

        firstFrame = false;

        for (int q = 0; q < 4; q++) {
            // Rows above unlockedRows are hidden behind one locked band; rows up to it show their
            // five cells.
            if (unlockedRows >= q) {
                for (int i = 0; i < 5; i++) {
                    // A non-zero prize for the cell marks it as already won.
                    if (prizes[i + q * 5] != 0) {
                        g.setColor(wonColors[0]);
                        g.fillRect(41 + x + 2, 88 + y + 2, 26, 26);
                        gridSprites.drawFrame(g, 2, 41 + x, 88 + y, 0, 0, 0);
                    } else {
                        g.setColor(-13429941);
                        g.fillRect(41 + x, 88 + y, 30, 30);
                    }

                    gridSprites.drawFrame(g, 1, 41 + x, 88 + y, 0, 0, 0);
                    // Cell number sprites start at frame 10, so cell 1 uses frame 10 and cell 20
                    // uses frame 29.
                    gridSprites.drawFrame(g, 10 + cellNumber(q, i) - 1, 41 + x, 88 + y, 0, 0, 0);
                    x += 32;
                }
            } else {
                g.setColor(-13364404);
                g.fillRect(43, 88 + y, 154, 30);
                gridSprites.drawFrame(g, 0, 120, 88 + y, 0, 0, 0);
            }
            x = 0;
            y += 38;
        }
        // Chooses which label pair is drawn from the cursor's cell and the number of unlocked
        // rows.
        if (cellNumber(cursorRow, cursorCol) - 1 <= (unlockedRows + 1) * 5) {
            drawLabels(g, 36, 37);
        } else {
            drawLabels(g, 42, 37);
        }
        int cellX = cursorCol * 32;
        int cellY = cursorRow * 38;
        // With start 6 and max 9 the frame runs 0..3, so the cursor cycles through sprite frames 6
        // to 9.
        cursorFrame = nextFrame(6, 9, cursorFrame);
        colorFrame = nextColorFrame(colorFrame);

        if (prizes[cellNumber(cursorRow, cursorCol) - 1] != 0) {
            g.setColor(wonColors[colorFrame - 1]);
            g.fillRect(41 + cellX + 2, 88 + cellY + 2, 26, 26);
            gridSprites.drawFrame(g, 2, 41 + cellX, 88 + cellY, 0, 0, 0);
        } else {
            g.setColor(cursorColors[colorFrame - 1]);
            g.fillRect(41 + cellX + 2, 88 + cellY + 2, 26, 26);
        }
        gridSprites.drawFrame(g, 6 + cursorFrame, 41 + cellX, 88 + cellY, 0, 0, 0);
        gridSprites.drawFrame(g, 10 + cellNumber(cursorRow, cursorCol) - 1, 41 + cellX, 88 + cellY, 0, 0, 0);
        needsRedraw = true;
    }

    // Advances the frame every third call and wraps it to 0 once start + frame passes max.
    private int nextFrame(int start, int max, int frame) {
        if (tickCount++ > 1) {
            tickCount = 0;
            frame++;
            if (start + frame > max) {
                frame = 0;
            }
        }
        return frame;
    }

    /**
     * @return The 1-based number of the grid cell at this row and column, the row wrapping round.
     */
    private static int cellNumber(int row, int col) {
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }
        // This equals row * 5 + col + 1; row 2, col 3 gives 20 - 10 + 3 + 1 = 14.
        return 20 - (4 - row) * 5 + col + 1;
    }

    private void handleGridKey() {
        switch (keyCode) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
                // Key sequences that reveal the answers or unlock every row of the grid
                if (!showAnswers) {
                    if (answerCheat[answerCheatPos] == keyCode) {
                        answerCheatPos++;
                        if (answerCheatPos >= answerCheat.length) {
                            showAnswers = true;
                        }
                    } else {
                        answerCheatPos = 0;
                    }
                }
                if (!allUnlocked) {
                    if (unlockCheat[unlockCheatPos] == keyCode) {
                        unlockCheatPos++;
                        if (unlockCheatPos >= unlockCheat.length) {
                            allUnlocked = true;
                            // Rows are 0..3, so 3 opens the whole grid.
                            unlockedRows = 3;
                        }
                    } else {
                        unlockCheatPos = 0;
                    }
                }
                return;

            case 3:
            case 13:
                selectedCell = cellNumber(cursorRow - 1, cursorCol);
                // Only cells 1 to (unlockedRows + 1) * 5 may be entered; with unlockedRows 1 that
                // is cells 1 to 10. The cursor stays put otherwise.
                if (selectedCell > (unlockedRows + 1) * 5) {
                    return;
                } else {
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = 3;
                    }
                    answerCheatPos = 0;
                }
                break;

            case 5:
            case 15:
                // Columns wrap 0..4 without the unlock check, since every column of an open row is
                // playable.
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = 4;
                }
                answerCheatPos = 0;
                break;

            case 6:
            case 17:
            case 18:
                selectedCell = cellNumber(cursorRow, cursorCol);
                if (selectedCell > (unlockedRows + 1) * 5) {
                    return;
                } else {
                    flashTick = 0;
                    waitTicks = 0;
                    textLines = null;
                    screenId = 3;
                    answerCheatPos = 0;
                }
                break;

            case 7:
            case 16:
                cursorCol++;
                if (cursorCol > 4) {
                    cursorCol = 0;
                }
                answerCheatPos = 0;
                break;

            case 9:
            case 14:
                selectedCell = cellNumber(cursorRow + 1, cursorCol);
                if (selectedCell > (unlockedRows + 1) * 5) {
                    return;
                } else {
                    cursorRow++;
                    if (cursorRow > 3) {
                        cursorRow = 0;
                    }
                    answerCheatPos = 0;
                }
                break;

            // Leaves the grid with the cursor reset to the first cell.
            case 19:
                cursorRow = 0;
                cursorCol = 0;
                setState(7);
                answerCheatPos = 0;
                break;

            default:
                return;
        }
        // Only keys that leave the switch by break reach here, so a move resets the unlock
        // sequence while a sequence key does not.
        unlockCheatPos = 0;
    }

    /**
     * Returns count distinct values in 0..range-1, none equal to the first excludeCount entries of
     * exclude. count must be at least 1 and no more than the number of values left to draw from,
     * or the loop cannot finish.
     */
    private static int[] pickDistinct(int count, int range, int[] exclude, int excludeCount) {
        int[] result = new int[count];
        int rCount = 0;
        boolean chosen = false;

        while (!chosen) {
            boolean isValid = true;
            // The remainder can be negative, so its absolute value keeps the pick in 0..range-1.
            int excl = Math.abs(random.nextInt() % range);
            if (rCount != 0) {
                for (int k = 0; k < rCount; k++) {
                    if (result[k] == excl) {
                        isValid = false;
                        break;
                    }
                    for (int l = 0; l < excludeCount; l++) {
                        if (exclude[l] == excl) {
                            isValid = false;
                            break;
                        }
                    }
                }
            } else {
                for (int m = 0; m < excludeCount; m++) {
                    if (exclude[m] == excl) {
                        isValid = false;
                        break;
                    }
                }
            }

            if (isValid) {
                result[rCount] = excl;
                rCount++;
                if (rCount > count - 1) {
                    chosen = true;
                }
            }
        }
        return result;
    }

    private void drawQuestion(Graphics g) {
        drawBackground(g);
        if (this.frameImage != null) {
            g.drawImage(this.frameImage, 0, 0, 20);
        } else {
            drawSelector(g);
        }
        // introShown means the numbered banner between questions is showing instead of the
        // question.
        if (!this.introShown) {
            g.setColor(196, 33, 0);
            g.fillRect(8, 14, 224, 88);
            this.panelSprites.drawFrame(g, 0, 8, 14, 0, 0, 0);
            drawQuestionText(g, this.questionLines[this.questionIndex], 8 + 7, 14 + 7);
            if (this.showAnswers) {
                g.setColor(-1);
                // Draws the correct answer's number in the corner while answers are revealed.
                g.drawString(this.correctAnswers[this.questionIndex] + "", 1, 1, 20);
            }
            int answer = this.selectedAnswer;
            int qI = this.questionIndex;
            if (this.awaitingAnswer) {
                colorFrame = nextColorFrame(colorFrame);
                g.setColor(highlightColors[colorFrame - 1]);
                // selectedAnswer is 1..4, so the row tables are indexed with answer - 1.
                g.fillRect(rowX[answer - 1], rowY[answer - 1], 230, 32);
            } else {
                g.setColor(0, 68, 196);
                g.fillRect(rowX[answer - 1], rowY[answer - 1], 230, 32);
                updateFlashing(g);
            }
            for (int i = 0; i < 4; i++) {
                if (answer - 1 != i) {
                    g.setColor(0, 68, 196);
                    g.fillRect(rowX[i], rowY[i], 230, 32);
                }
                this.panelSprites.drawFrame(g, 12, markerX[i], rowY[i], 0, 0, 0);
                this.panelSprites.drawFrame(g, this.markerFrame, rowX[answer - 1], rowY[answer - 1], 0, 0, 0);
                this.fontSprites.drawString(g, this.answerTexts[qI][i].trim(), 10, rowY[i] + 11);
            }
            this.pointerFrame++;
            // pointerFrame alternates 0 and 1, so the pointer flips between sprite frames 10 and
            // 11.
            if (10 + this.pointerFrame > 11) {
                this.pointerFrame = 0;
            }
            this.panelSprites.drawFrame(g, 10 + this.pointerFrame, markerX[answer - 1], rowY[answer - 1], 0, 0, 0);
            drawLabels(g, 36, 40);
            blinkTimer();
        } else {
            g.setColor(0);
            g.fillRect(0, this.bannerY - this.bannerHalfHeight, 240, this.bannerHalfHeight * 2);
            g.setColor(-867764);
            g.drawLine(0, this.bannerY - this.bannerHalfHeight, 240, this.bannerY - this.bannerHalfHeight);
            g.drawLine(0, this.bannerY + this.bannerHalfHeight, 240, this.bannerY + this.bannerHalfHeight);
            if (!this.introOpening) {
                largeFont.drawString(g, strings[191] + " " + (this.questionIndex + 1),
                        240 - largeFont.stringWidth(strings[191] + " " + (this.questionIndex + 1)) >> 1, 154);
                this.markerFrame = 12;
                drawLabels(g, 38, 40);
            } else if (this.bannerHalfHeight < 13) {
                this.bannerHalfHeight += 2;
            } else {
                this.introOpening = false;
            }
        }
        needsRedraw = true;
    }

    private void drawQuestionText(Graphics g, String[] labels, int x, int y) {
        drawWrappedText(g, labels, new int[]{x, y, 210, 74}, 10, 3, this.fontSprites);
    }

    private void handleQuestionKey() {
        // Keys are ignored while an answer is flashing or the banner is still opening.
        if (this.awaitingAnswer && !this.introOpening) {
            if (this.introShown && !this.introOpening) {
                if (keyCode != 6 && keyCode != 17 && keyCode != 18) {
                    if (keyCode == 19) {
                        this.nextScreen = 17;
                        gameMode = 21;
                    }
                    return;
                }
                // The first confirm key after the banner dismisses it and shows the question.
                this.introShown = false;
                return;
            }
            switch (keyCode) {
                case 3:
                case 13:
                    moveMenuCursor(-1);
                    break;
                case 4:
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                    break;
                case 6:
                case 17:
                case 18: {
                    // correctAnswers holds 1-based answer numbers, matching selectedAnswer.
                    int iy = this.correctAnswers[this.questionIndex];
                    this.awaitingAnswer = false;
                    flashTick = 0;
                    flashStep = 0;
                    if (iy == this.selectedAnswer) {
                        this.answerCorrect = true;
                        flashColors = correctFlashColors;
                        this.markerFrame = 9;
                        playTrack(4);
                        break;
                    }
                    flashColors = wrongFlashColors;
                    playTrack(5);
                    this.markerFrame = 8;
                    this.answerCorrect = false;
                    break;
                }
                case 9:
                case 14:
                    moveMenuCursor(1);
                    break;
                case 10:
                    // Scrolling down stops once the last five lines are shown, keeping
                    // scrollOffset + 5 within the line count.
                    if (this.scrollOffset + 5 < this.questionLines[this.questionIndex].length) {
                        this.scrollOffset++;
                    }
                    break;
                case 19:
                    this.nextScreen = 17;
                    gameMode = 21;
                    break;
                default:
                    break;
            }
            needsRedraw = true;
        }
    }

    private void moveMenuCursor(int dy) {
        this.selectedAnswer += dy;
        if (this.selectedAnswer > 4) {
            this.selectedAnswer = 1;
            return;
        } else if (this.selectedAnswer < 1) {
            this.selectedAnswer = 4;
            return;
        } else {
            return;
        }
    }

    /**
     * fields holds x, y, width and height of the text box. row is the line height and gap the
     * spacing between lines.
     */
    private void drawWrappedText(Graphics g, String[] s, int[] fields, int row, int gap, SpriteLayer sprite) {
        int line = fields[0];
        int row1 = fields[1];
        int args = s.length;
        // At most five lines are drawn, starting at scrollOffset.
        if (args > 5) {
            args = 5;
        }
        // Centres the block vertically. With a height of 74, row 10 and gap 3: three lines start
        // 37 - 13 - 5 = 19 down, two lines start 37 - 13 + 1 = 25 down.
        if (args % 2 == 1) {
            row1 += (fields[3] >> 1) - ((args - 1) * (row + gap) >> 1) - (row >> 1);
        } else {
            row1 += (fields[3] >> 1) - (args * (row + gap) >> 1) + (gap >> 1);
        }

        for (int k8 = this.scrollOffset; k8 < this.scrollOffset + args; k8++) {
            sprite.drawText(g, s[k8], line, row1, fields[2], fields[3], row, 17);
            row1 += row + gap;
        }

        // The arrows show that more lines lie below or above the visible five.
        if (this.scrollOffset + 5 < s.length) {
            this.fontSprites.drawSetFrame(g, 1, 0, 112, 86, 0, 0, 0);
        }
        if (this.scrollOffset > 0) {
            this.fontSprites.drawSetFrame(g, 1, 1, 112, 17, 0, 0, 0);
        }
    }

    private void updateFlashing(Graphics g) {
        // Steps 0 to 5 alternate the two flash colours, starting with the second. Step 6 resolves
        // the answer.
        if (flashStep <= 5) {
            int i = flashColors[0];
            if (flashStep % 2 == 0) {
                i = flashColors[1];
            }
            g.setColor(i);
            g.fillRect(rowX[this.selectedAnswer - 1], rowY[this.selectedAnswer - 1], 230, 32);
        } else {
            this.selectedAnswer = 1;
            flashStep = 0;
            this.awaitingAnswer = true;
            this.markerFrame = 12;
            this.scrollOffset = 0;
            if (this.answerCorrect) {
                this.correctCount++;
                // Winning takes questionCount - 1 correct answers; with 5 questions that is 4.
                // This is checked before running out of questions.
                if (this.correctCount >= this.questionCount - 1) {
                    this.gameWon = true;
                    screenId = 6;
                } else if (this.questionIndex >= this.questionCount - 1) {
                    this.gameWon = false;
                    screenId = 6;
                } else {
                    this.questionIndex++;
                    this.introShown = true;
                    this.introOpening = true;
                    this.bannerHalfHeight = 0;
                }
            } else {
                wrongAnswers++;
                // A second wrong answer, or a wrong answer on the last question, ends the game as
                // lost.
                if (this.questionIndex < this.questionCount - 1 && wrongAnswers < 2) {
                    this.questionIndex++;
                    this.introShown = true;
                    this.introOpening = true;
                    this.bannerHalfHeight = 0;
                } else {
                    this.gameWon = false;
                    screenId = 6;
                }
            }
            this.answerCorrect = false;
        }
        // flashStep advances every fourth call, so the flash lasts 24 frames before the answer
        // resolves.
        if (flashTick++ > 2) {
            flashStep++;
            flashTick = 0;
        }
        blinkState = 0;
    }

    private void drawResult(Graphics g) {
        // A null textLines marks the first frame of this screen. The text is wrapped once and
        // reused until a key clears it.
        if (textLines == null) {
            String text;
            if (this.gameWon) {
                text = this.winText;
                // Question assets are released before the celebration sprites load.
                clearImages();
                loadResources("/DNDE/c");
                celebrationSprites = loadSprite(0, 0, null);
                freeResources();
            } else {
                text = this.loseText;
            }
            textLines = largeFont.wrapText(text, 240);
        }
        drawBackground(g);
        drawBorder(g);

        if (this.gameWon) {
            for (int q = 0; q < 10; q++) {
                for (int j = 0; j < 10; j++) {
                    g.setColor(sparkleColors[j]);
                    // Draws 100 dots per frame at random spots; the -3 lets dots sit partly off
                    // the left and top edges.
                    g.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0,
                            360);
                }
            }
            if (blinkCounter++ > 10) {
                blinkCounter = 0;
            }
        }
        drawLines(g, textLines, 12, 4, largeFont, false);
        drawLabels(g, 38, 40);
        needsRedraw = true;
    }

    private void handleResultKey() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18:
                textLines = null;
                // A win goes to screen 7 and keeps extraSprites. A loss returns to screen 1, drops
                // extraSprites and redraws the grid from its first frame.
                if (this.gameWon) {
                    screenId = 7;
                    celebrationSprites = null;
                    clearImages();
                } else {
                    screenId = 1;
                    this.firstFrame = true;
                    celebrationSprites = null;
                    this.extraSprites = null;
                    clearImages();
                }
                break;
            case 19:
                this.nextScreen = 17;
                gameMode = 21;
                break;
            default:
                break;
        }

        needsRedraw = true;
    }

    private void clearImages() {
        this.frameImage = null;
        this.panelSprites = null;
        levelStrings = null;
        this.fontSprites = null;
    }

    private void paintPrize(Graphics g) {
        if (textLines == null) {
            // selectedCell is 1-based, as returned by cellNumber.
            String text = strings[189] + " " + formatPrize(groupDigits("\u00a3" + prizeValues[selectedCell - 1]))
                    + strings[190];
            textLines = largeFont.wrapText(text, 240);
        }
        drawBackground(g);
        drawBorder(g);
        drawLines(g, textLines, 12, 4, largeFont, false);
        drawLabels(g, 38, 40);
    }

    private void handlePrizeKey() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18:
                waitTicks = 0;
                this.frameImage = null;
                this.panelSprites = null;
                levelStrings = null;
                this.fontSprites = null;
                setState(17);
                // Assigned after setState(17), so waitTicks holds 10 whatever setState left in it.
                waitTicks = 10;
                this.prizeActive = false;
                break;
            case 19:
                this.nextScreen = 17;
                gameMode = 21;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    private void openMainMenu() {
        setState(15);
        needsRedraw = true;
    }

    // Packed resource file: a 16-bit entry count, then 32-bit little-endian offsets, then the entry data.
    private static void loadResources(String s) {
        try {
            resourceStream = "".getClass().getResourceAsStream(s);
            resourceCount = resourceStream.read() & 255;
            resourceCount += (resourceStream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }
            resourceData = new byte[resourceCount][];
            // The last offset only marks the end of the data, so count - 1 entries are read and
            // the last slot stays null. Entries of zero length also stay null.
            for (int i = 0; i < resourceCount - 1; i++) {
                int j = resourceOffsets[i + 1] - resourceOffsets[i];
                if (j > 0) {
                    resourceData[i] = new byte[j];
                    resourceStream.read(resourceData[i]);
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e2) {
        }
    }

    private static void freeResources() {
        resourceOffsets = null;
        resourceData = (byte[][]) null;
        resourceCount = 0;
    }

    private static byte[] getResource(int i) {
        return resourceData[i];
    }

    /**
     * Format: a 16-bit entry count, then for each string a 16-bit length and that many bytes. Each
     * byte maps to the char with the same value, 0 to 255. Returns null or a partly filled array
     * if reading fails.
     */
    private static String[] readStrings(String filename) {
        String[] strArray = null;
        int numStr = 0;
        int strLen = 0;
        byte[] topData = new byte[2];
        byte[] dataArray = null;

        try {
            InputStream inputStream = filename.getClass().getResourceAsStream(filename);
            inputStream.read(topData);
            numStr = readShort(topData);

            strArray = new String[numStr];
            for (int i = 0; i < numStr; i++) {
                int j = 0;
                byte[] strLenArr = new byte[2];
                inputStream.read(strLenArr);
                strLen = readShortAt(strLenArr, 0);

                dataArray = new byte[strLen];
                inputStream.read(dataArray);

                StringBuffer sBuffer = new StringBuffer();
                sBuffer.setLength(strLen);
                while (j < strLen) {
                    byte k = dataArray[j];
                    int byteVal1 = k & 255;
                    char c = (char) byteVal1;
                    sBuffer.setCharAt(j, c);
                    j++;
                }
                strArray[i] = sBuffer.toString();
            }
            inputStream.close();

        } catch (Exception e) {
        }

        return strArray;
    }

    /**
     * Unsigned little-endian 16-bit value; bytes 0x34, 0x12 give 0x1234 = 4660.
     */
    private static int readShort(byte[] data) {
        int ret = 0;
        ret = data[0] & 255;
        ret |= ((data[1] & 255) << 8);

        return ret;
    }

    private static int readShortAt(byte[] data, int offset) {
        int ret = 0;

        ret = data[offset] & 255;

        offset++;
        ret |= ((data[offset] & 255) << 8);
        return ret;
    }

    /**
     * Play a MIDI track if sound is enabled.
     */
    private void playTrack(int index) {
        if (this.trackData == null) {
            // The cache is created even with sound off and has 13 slots, so track indexes run
            // 0..12.
            this.trackData = new byte[13][];
        }

        if (!soundEnabled) {
            return;
        }
        // Only one player exists at a time; the previous track is stopped and closed first.
        stopMusic();
        try {
            if (this.trackData[index] == null) { // load each track only once
                InputStream dataStream = "a".getClass().getResourceAsStream("/DNDE/" + index);
                this.trackData[index] = new byte[dataStream.available()];
                dataStream.read(this.trackData[index], 0, this.trackData[index].length);
            }

            InputStream inputStream = new ByteArrayInputStream(this.trackData[index]);
            // Only type-0 tracks create a new MIDI player.
            if (trackTypes[index] == 0) {
                this.player = Manager.createPlayer(inputStream, "audio/midi");
            }
            this.player.addPlayerListener(this);
            if (this.player != null) {
                this.player.realize();
                this.player.prefetch();
            }
            System.gc();
            if (this.player != null) {
                this.player.start();
                // lastAction records the playing track so playerUpdate can tell which one ended.
                this.lastAction = index;
            }

            return;
        } catch (Exception ex) {
            stopMusic();
        }
    }

    public final void stopMusic() {
        if (this.player != null && this.player.getState() != Player.CLOSED) {
            try {
                this.player.stop();
                this.player.close();
                this.lastAction = -1;
                this.player = null;
                System.gc();
            } catch (Exception ex) {
            }
            // Reached with a player still set only when stop or close threw; it is closed again
            // before being dropped.
            if (this.player != null) {
                this.player.close();
            }
            this.player = null;
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Input is locked when track 3 plays to its end.
        if (event == PlayerListener.END_OF_MEDIA && this.lastAction == 3) {
            inputLocked = true;
        }
    }
}
