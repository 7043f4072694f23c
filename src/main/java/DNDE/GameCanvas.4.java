package DNDE;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean didPaint = true;
    public static long lastFrame = 0L;
    public static long frameTime = 0L;
    public static int timerCode = -1;
    public static final int[] cmds = { 2, 21, 22 };
    public static final int[] loadAnimTicks = { 1, 1, 10 };
    public static final int[] loadAnimFrames = { 22, 21, 2 };
    public static final int[] loadAnimTicks2 = { 2, 2, 2 };
    public static final int[] introFrames = { 2, 21, 22, 21, 2 };
    public static final int[] introTicks = { 4, 1, 10 * 4, 2, 10 };
    public static final int[] firstAnimTicks = { 6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12 };
    public static final int[] firstAnimResetTicks = { 4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2 };
    public static final int[] blinkCount = { 14, 29, 13, 29, 13, 29, 14 };
    public static final int[] slideCount = { 12, 11, 10, 9, 7, 8 };
    public static final int[] slideAnim = { 5, 3, 2, 3, 2, 2 };
    public static final int[] dialogCount = { 0, 1, 2, 2, 3, 4 };
    public static final int[] slideAnim2 = { 1, 1, 2, 2, 1, 1 };
    /**
     * The value 65 makes the end of talking start the appear animation.
     */
    public static int sceneType = 64;
    private static int talkCycles = 0;
    private static boolean blinkFirst = true;
    boolean fullRedraw = true;
    private static final int[] offsetTable;
    boolean countingDown = false;
    boolean choiceMade = false;
    boolean inputEnabled = false;
    public static boolean choseYes;
    public static int blinkPhase;
    int choiceTicks = 0;
    int choiceFrame = 0;
    // bit flags selecting the animations played by drawAnimations
    private static int mode;
    private static int animFrame;
    private static int talkFrame;
    private static int animTicks;
    private int soundDelay = 0;
    boolean needsSceneInit = false;
    private static int textTop;
    private static int textHeight;
    private boolean paused = false;
    private boolean wasPaused = false;
    private BitmapFont popup = null;
    public static final int[] rowOffsets;
    public static final int[] columnOffsets;
    private static boolean loaded;
    int inputLength = 0;
    int inputPos = 0;
    char inputChar = ' ';
    int inputX = 0;
    int inputY = 0;
    int lastKey = -1;
    public static Image backgroundImage;
    private RecordStore recordStore = null;
    private int reward = 0;
    private boolean skipToResult = false;
    private boolean saving = false;
    private int selection = 0;
    public static int totalScore;
    public static final int[] bonusTable;
    public static final int[] costTable;
    public static final int[] timeTable;
    public static final int[] rankTable;
    public static int canvasWidth;
    public static int canvasHeight;
    int scrollY = 0;
    int lineHeight = 12;
    int scrollSpeed = 1;
    int viewHeight = 160;
    int viewX = 0;
    int viewY = 0;
    int viewOffset = 0;
    static int lineCount;
    static String[] texts;
    int currentTrack = -1;
    public static String[] pageLines;
    public static int frameCounter;
    public static Random random;
    public static int linesPerPage;
    public static int firstLine;
    public static BitmapFont font;
    private BitmapFont dialogFont = null;
    private BitmapFont digitFont = null;
    private BitmapFont sceneSprite = null;
    private BitmapFont backgroundSprite = null;
    private BitmapFont choiceSprite = null;
    private static BitmapFont levelSprite;
    private int resultStep = 1;
    private static boolean resultReady;
    private static boolean roundStarted;
    private static boolean levelComplete;
    private static int level;
    private static int levelNumber;
    private static int itemCount;
    private static int attempts;
    private static String summaryText;
    private static String countText;
    private int summaryX = 0;
    private int summaryWidth = 0;
    private int textY = 0;
    private int countWidth = 0;
    public static final int[] levelOrder;
    public static final int[] levelRewards;
    private static int levelIndex;
    private static int speedIndex;
    private static int selectedItem;
    private static int outroStep;
    private static int outroLength;
    private static byte gameState;
    public static int finalScore;
    public static boolean finished;
    int outroCounter = 0;
    private int retryCount = 2;

    private void restartScene() {
        mode = 1;
        frameCounter = 0;
        talkFrame = 0;
        talkCycles = 0;
        animTicks = 0;
        // State 10 waits in handleLevelKey, and blinkOnAnimTicks drives the blinking meanwhile.
        gameState = 10;
        fullRedraw = true;
        showText(142, "", 214, -1);
    }

    // steps the frame up to 5, then back down to 1
    private int bounceFrame(int frame) {
        if (!countingDown) {
            // Post-increment: the test sees the old frame, so 4 becomes 5 and turns the count
            // downward. From 1 the sequence is 1,2,3,4,5,4,3,2,1,1,2 with 1 returned twice at the
            // turn.
            if (frame++ > 3) {
                frame = 5;
                countingDown = true;
            }
        } else {
            int previous = frame;
            frame = previous - 1;
            if (previous < 2) {
                frame = 1;
                countingDown = false;
            }
        }
        return frame;
    }

    private void nextPage() {
        frameCounter = 0;
        if (firstLine + linesPerPage < pageLines.length) {
            firstLine += linesPerPage;
            talkCycles = 0;
            blinkFirst = true;
        } else {
            soundDelay = 0;
            showSummary();
        }
        didPaint = true;
    }

    private void nextResultPage() {
        frameCounter = 0;
        if (firstLine + linesPerPage < pageLines.length) {
            talkCycles = 0;
            firstLine += linesPerPage;
            if (pageLines.length == 5) {
                linesPerPage = 3;
                // Five wrapped lines are shown three per page. textHeight becomes 3*16+12 = 60 and
                // textTop becomes 85-60-1-4 = 20.
                textHeight = linesPerPage * 16 + 12;
                textTop = 85 - textHeight - 1 - 4;
            }
            blinkFirst = true;
        } else {
            fullRedraw = true;
            showEnding();
            mode = 8;
        }
        didPaint = true;
    }

    private void showRandomComment() {
        frameCounter = 1;
        showText(113 + Math.abs(random.nextInt()) % 10, "", 214, 1);
        // State 5 is driven by advanceCommentPage. Keys are only read there once inputEnabled is
        // set.
        gameState = 5;
        clearKeys();
        animFrame = 0;
        didPaint = true;
    }

    private void showSummary() {
        // soundDelay is reset here so the sound check in updateState, which runs right after
        // nextPage in the same tick, does not fire.
        soundDelay = 0;
        mode = 1;
        animFrame = 0;
        animTicks = 0;
        resultReady = true;
        resultStep = 1;
        setScreen(2);
        countText = texts[78] + " " + attempts + " " + texts[attempts > 1 ? 79 : 80];
        countWidth = font.stringWidth(countText);
        textY = 250;
        summaryText = texts[77];
        summaryText = replace(summaryText, "%N", itemCount + "");
        summaryText = replace(summaryText, "%S", "" + texts[itemCount > 1 ? 184 : 183]);
        summaryWidth = font.stringWidth(summaryText);
        // Example: countWidth 100 and summaryWidth 60 give -10 - 40 - 30 = -80.
        summaryX = -10 - (countWidth - summaryWidth) - summaryWidth / 2;
        pageLines = null;
        blinkPhase = 0;
        choseYes = true;
        gameState = 2;
        sceneSprite.visible = false;
        didPaint = true;
    }

    private void startRound() {
        // For levels above 2 the table value is multiplied by 100. level must be a valid index
        // into levelRewards.
        if (level > 2) {
            reward = levelRewards[level] * 100;
        } else {
            reward = levelRewards[level];
        }
        finished = false;
        levelComplete = false;
        retryCount = 2;
        roundStarted = true;
        talkFrame = 0;
        talkCycles = 0;
        frameCounter = 0;
        setScreen(9);
        needsSceneInit = true;
        choiceSprite = null;
        gameState = 1;
        frameCounter = 0;
    }

    private void updateState() {
        if (gameState == 1) {
            // nextPage runs on the 12th tick, because the counter is compared before it is
            // incremented and nextPage sets it back to 0.
            if (frameCounter++ > 10) {
                nextPage();
            }
            // The first tick is skipped. On the second, track 0 starts and soundDelay is set to 2.
            if (soundDelay++ >= 1 && currentTrack != 0) {
                playTrack(0);
                soundDelay = 2;
                return;
            }
        } else if (gameState == 2) {
            if (frameCounter++ > 10) {
                nextResultPage();
                return;
            }
        } else {
            if (gameState == 5) {
                advanceCommentPage();
                return;
            }
            if (gameState == 7) {
                if (outroStep < 1) {
                    if (frameCounter++ > 20) {
                        frameCounter = 1;
                        outroStep++;
                        pageLines = null;
                        // Step 1 shows texts[124] with all of its wrapped lines on one page.
                        pageLines = dialogFont.wrapText(texts[123 + outroStep], 214);
                        talkCycles = 0;
                        linesPerPage = pageLines.length;
                        didPaint = true;
                        return;
                    }
                } else {
                    if (outroStep == 1) {
                        frameCounter = 1;
                        talkCycles = 0;
                        outroStep++;
                        didPaint = true;
                        return;
                    }
                    if (outroStep == 2) {
                        // frameCounter restarts at 1, so this fires every 10th call. outroCounter
                        // grows until it passes outroLength, then goes back to outroLength and the
                        // step ends.
                        if (frameCounter++ % 10 == 0) {
                            outroCounter++;
                            frameCounter = 1;
                            if (outroCounter > outroLength) {
                                outroStep++;
                                outroCounter--;
                            }
                            didPaint = true;
                            return;
                        }
                    } else if (frameCounter++ % 10 == 0) {
                        outroCounter = 0;
                        outroStep = 0;
                        outroLength = 0;
                        gameState = 8;
                        fullRedraw = true;
                        // Both sprites are read while the resource is open, and it is closed only
                        // afterwards.
                        openResource("/DNDE/bo");
                        choiceSprite = loadSprite(0, 0, null);
                        digitFont = loadSprite(1, 0, "\u00a30123456789,@.ABEGILMNOPR");
                        closeResource();
                        didPaint = true;
                        return;
                    }
                }
            } else {
                if (gameState == 8) {
                    blinkOnFrames();
                    return;
                }
                if (gameState == 10) {
                    blinkOnAnimTicks();
                }
            }
        }
    }

    private void handleKey() {
        if (gameState == 1) {
            if (timerCode == 18) {
                openMenu();
                return;
            }
            if (timerCode == 17 || timerCode == 6) {
                nextPage();
                return;
            }
            if (timerCode == 19) {
                showSummary();
                return;
            }
        } else if (gameState == 2) {
            if (timerCode == 18) {
                openMenu();
                return;
            }
            if (timerCode == 17 || timerCode == 6) {
                nextResultPage();
                return;
            }
            if (timerCode == 19) {
                fullRedraw = true;
                showEnding();
                mode = 8;
                didPaint = true;
                return;
            }
        } else if (gameState == 3) {
            if (timerCode == 6) {
                showRandomComment();
                mode = 64;
                fullRedraw = true;
                sceneSprite.visible = false;
                return;
            }
        } else if (gameState == 4) {
            if (timerCode == 6) {
                // A finished game goes back to the level prompt. Otherwise the outro starts at
                // state 7 with texts[123].
                if (finished) {
                    restartScene();
                } else {
                    showText(122, new StringBuffer().append("^")
                            .append(texts[123]).toString(), 214, -1);
                    gameState = 7;
                }
                animFrame = 0;
                mode = 1;
                fullRedraw = true;
                return;
            }
        } else if (gameState == 5) {
            if (inputEnabled) {
                if (timerCode == 18) {
                    openMenu();
                    return;
                }
                if (timerCode == 19) {
                    // Moving firstLine past the end and setting frameCounter to 21 makes
                    // advanceCommentPage take its final branch on this call and switch to state 4
                    // at once.
                    firstLine = pageLines.length + 1;
                    frameCounter = 21;
                    advanceCommentPage();
                    return;
                }
                if (timerCode == 6 || timerCode == 17) {
                    // 21 is already over the threshold of 20, so advanceCommentPage moves on
                    // during this call instead of waiting out the delay.
                    frameCounter = 21;
                    advanceCommentPage();
                    return;
                }
            }
        } else if (gameState == 7) {
            if (timerCode == 18) {
                openMenu();
                return;
            }
        } else if (gameState == 8) {
            if (!choiceMade) {
                handleChoiceKey();
                return;
            }
        } else {
            if (gameState == 10) {
                handleLevelKey();
                return;
            }
            if (gameState == 9) {
                if (timerCode == 18) {
                    openMenu();
                    return;
                }
                if (timerCode == 19 || timerCode == 6 || timerCode == 17) {
                    confirmResult();
                }
            }
        }
    }

    private void confirmResult() {
        frameCounter = 0;
        // The skip path goes back into screen 9 and never calls continueGame.
        if (skipToResult) {
            popup = null;
            frameCounter = 0;
            talkCycles = 0;
            talkFrame = 0;
            setScreen(9);
            needsSceneInit = true;
            return;
        }
        continueGame();
    }

    private static void advanceCommentPage() {
        if (firstLine + linesPerPage < pageLines.length) {
            if (frameCounter++ > 20) {
                firstLine += linesPerPage;
                frameCounter = 0;
                mode = 64;
                talkCycles = 0;
                // After the first page, the comment is shown one line per page.
                linesPerPage = 1;
                didPaint = true;
                blinkFirst = true;
                return;
            }
        } else if (frameCounter++ > 20) {
            frameCounter = 0;
            didPaint = true;
            gameState = 4;
            animFrame = 0;
            mode = 16;
        }
    }

    private static void blinkOnFrames() {
        // The counter is checked before it is incremented, so blinkPhase toggles every 4th call.
        if (frameCounter++ > 2) {
            frameCounter = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            didPaint = true;
        }
    }

    private void handleChoiceKey() {
        if (timerCode == 19) {
            choiceTicks = 0;
            choiceFrame = 0;
            choseYes = true;
            choiceMade = true;
            didPaint = true;
            frameCounter = 0;
            // Puts talkCycles at its cap, so updateTalk stops the talking animation as long as
            // linesPerPage does not exceed the line count.
            talkCycles = 2 * pageLines.length;
            if (currentTrack != 7) {
                playTrack(7);
                return;
            }
        } else if (timerCode == 18) {
            choiceTicks = 0;
            choiceFrame = 0;
            choseYes = false;
            frameCounter = 0;
            choiceMade = true;
            didPaint = true;
            if (currentTrack != 8) {
                playTrack(8);
            }
        }
    }

    private static void blinkOnAnimTicks() {
        // Same toggle as blinkOnFrames, but it counts with animTicks, which the intro drawing also
        // reads.
        if (animTicks++ > 2) {
            animTicks = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            didPaint = true;
        }
    }

    private void handleLevelKey() {
        if (timerCode == 19) {
            choseYes = true;
            startRound();
            return;
        }
        // 18 loads the next level from levelOrder, and levelNumber is 1-based. 19 replays the
        // level already set.
        if (timerCode == 18) {
            choseYes = false;
            level = levelOrder[levelIndex];
            levelNumber = levelIndex + 1;
            startRound();
        }
    }

    private void drawChoice(Graphics graphics) {
        if (!choiceMade) {
            choiceSprite.drawFrame(graphics, 11, 260, 303, 0, 0, 0);
            return;
        }
        drawSoftKeys(graphics, 42, 42);
        // dialogCount has six steps, so the choice shows frames 6 to 10 for yes and 1 to 5 for no.
        // Each step lasts slideAnim2[speedIndex] + 2 calls, and speedIndex must be 0 to 5.
        if (choiceFrame < dialogCount.length) {
            graphics.setClip(0, 225, 240, 95);
            drawBackground(graphics);
            sceneSprite.drawFrame(graphics, 3, 120, 160, 0, 0, 0);
            choiceSprite.drawFrame(graphics, (choseYes ? 6 : 1) + dialogCount[choiceFrame], 260, 303, 0, 0, 0);
            if (choiceTicks++ > slideAnim2[speedIndex]) {
                choiceFrame++;
                choiceTicks = 0;
            }
        } else if (choseYes) {
            gameState = 9;
            frameCounter = 0;
            fullRedraw = true;
            showText(-1, buildResultText(), 214, -1);
        } else {
            popup = null;
            // The no branch keeps finalScore as the reward and sets skipToResult, so confirmResult
            // later takes its short path.
            reward = finalScore;
            skipToResult = true;
            retryCount = 2;
            frameCounter = 0;
            gameState = 1;
            choiceSprite = null;
            roundStarted = true;
            gameState = 9;
            frameCounter = 0;
            fullRedraw = true;
            showText(-1, buildResultText(), 214, -1);
        }
        blinkPhase = 0;
        didPaint = true;
    }

    private void drawAnimations(Graphics graphics) {
        // Flag 0x80 is turned into the talk flag before the other flags are tested, so talking
        // starts in this same paint.
        if ((mode & 0x80) != 0) {
            mode = 1;
            didPaint = true;
        }
        if ((mode & 2) != 0) {
            graphics.setClip(50, 140, 150, 135);
            drawBackground(graphics);
            sceneSprite.drawFrame(graphics, cmds[animFrame], 120, 160, 0, 0, 0);
            updateAppear();
            // Each block restores the full 240x320 clip so the next layer is not cut to the
            // previous region.
            graphics.setClip(0, 0, 240, 320);
        }
        if ((mode & 4) != 0) {
            graphics.setClip(50, 140, 150, 135);
            drawBackground(graphics);
            sceneSprite.drawFrame(graphics, loadAnimFrames[animFrame], 120, 160, 0, 0, 0);
            updateIdle();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((mode & 0x20) != 0) {
            // The intro is only redrawn when animTicks is 0, which is once per frame change. Level
            // 1 uses levelSprite frame 43.
            if (animTicks == 0) {
                graphics.setClip(56, 146, 180, 150);
                drawBackground(graphics);
                sceneSprite.drawFrame(graphics, 20, 120, 160, 0, 0, 0);
                levelSprite.drawFrame(graphics, 1, 205, 258, 0, 0, 0);
                levelSprite.drawFrame(graphics, 43 + levelNumber - 1, 205, 258, 0, 0, 0);
                sceneSprite.drawFrame(graphics, introFrames[animFrame], 120, 160, 0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
            }
            updateIntro();
        }
        if ((mode & 1) != 0) {
            graphics.setClip(98, 115, 42, 43);
            sceneSprite.drawAnimFrame(graphics, 19, talkFrame, 120, 160, 0, 0, 0);
            updateTalk();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((mode & 0x40) != 0) {
            graphics.setClip(98, 115, 42, 43);
            sceneSprite.drawFrame(graphics, blinkCount[talkFrame], 120, 160, 0, 0, 0);
            updateTalk();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((mode & 8) != 0) {
            graphics.setClip(0, 112, 134, 188);
            drawBackground(graphics);
            sceneSprite.drawFrame(graphics, firstAnimTicks[animFrame], 120, 160, 0, 0, 0);
            updateEnter();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((mode & 0x10) != 0) {
            graphics.setClip(0, 112, 134, 188);
            drawBackground(graphics);
            sceneSprite.drawFrame(graphics, slideCount[animFrame], 120, 160, 0, 0, 0);
            updateLeave();
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private static void updateTalk() {
        // Each line takes two talk cycles. talkFrame advances every 7 calls, and a cycle ends when
        // it passes 1. So one cycle is frame 0 for 7 calls, then frame 1 for 7 calls.
        if (talkCycles < 2 * linesPerPage) {
            if (frameCounter++ > 5) {
                talkFrame++;
                frameCounter = 0;
            }
            if (talkFrame > 1) {
                talkCycles++;
                talkFrame = 0;
                // With sceneType 65 the end of talking also sets flag 2, so the appear animation
                // starts in the same paint cycle.
                if (sceneType == 65 && talkCycles >= 2 * linesPerPage) {
                    mode |= 2;
                }
                if (talkCycles >= 2 * linesPerPage) {
                    // Once talking is done, talkFrame stays at 2, which is still a valid index
                    // into blinkCount.
                    talkFrame = 2;
                }
            }
        }
        didPaint = true;
    }

    private static void updateAppear() {
        // A frame is held for its tick value plus 2 calls. With ticks 1,1,10 the frames last
        // 3,3,12 calls, then mode drops back to the talk flag alone.
        if (animTicks++ > loadAnimTicks[animFrame]) {
            animFrame++;
            if (animFrame > cmds.length - 1) {
                mode = 1;
                animFrame = 0;
            }
            animTicks = 0;
        }
        didPaint = true;
    }

    private static void updateIdle() {
        if (animTicks++ > loadAnimTicks2[animFrame]) {
            animFrame++;
            // This animation loops and never clears flag 4 by itself.
            if (animFrame > loadAnimTicks2.length - 1) {
                animFrame = 0;
            }
            animTicks = 0;
        }
        didPaint = true;
    }

    private static void updateIntro() {
        // With ticks 4,1,40,2,10 the five frames last 6,3,42,4,12 calls, 67 in all, before mode
        // returns to 1.
        if (animTicks++ > introTicks[animFrame]) {
            animFrame++;
            if (animFrame > introTicks.length - 1) {
                mode = 1;
                animFrame = 0;
            }
            animTicks = 0;
        }
        didPaint = true;
    }

    private static void updateEnter() {
        if (animTicks++ > firstAnimResetTicks[animFrame]) {
            animFrame++;
            if (animFrame > firstAnimResetTicks.length - 1) {
                // The animation stays on its last frame and hands over to the blink flag 64.
                animFrame--;
                mode = 64;
                talkFrame = 0;
                frameCounter = 0;
            }
            animTicks = 0;
        }
        didPaint = true;
    }

    private static void updateLeave() {
        if (animTicks++ > slideAnim[animFrame]) {
            animFrame++;
            if (animFrame > slideAnim.length - 1) {
                // The animation stays on its last frame and returns to plain talking.
                animFrame--;
                mode = 1;
                talkFrame = 0;
                frameCounter = 0;
            }
            animTicks = 0;
        }
        didPaint = true;
    }

    private void drawScene(Graphics graphics) {
        if (fullRedraw) {
            clearScreen(graphics);
            backgroundSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
            sceneSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
            sceneSprite.drawFrame(graphics, 20, 120, 160, 0, 0, 0);
            drawSoftKeys(graphics, 40, 39);
            fullRedraw = false;
        }
        if (!popup.visible) {
            drawAnimations(graphics);
        } else {
            // Track 12 starts on the sixth call while the popup is up. The test is ==, so it fires
            // once per reset of soundDelay.
            if (currentTrack != 12 && soundDelay++ == 5) {
                playTrack(12);
            }
            popup.drawAt(graphics, 0, 0);
            // This forces a full repaint on the first frame after the popup closes.
            fullRedraw = true;
        }
        didPaint = true;
    }

    private void updatePopup() {
        // The counter only runs while the popup is hidden. endPopup is called on the 12th such
        // call.
        if (!popup.visible && frameCounter++ > 10) {
            endPopup();
            talkCycles = 0;
            popup.visible = false;
        }
    }

    private void handlePopupKey() {
        if (timerCode == 18) {
            openMenu();
            return;
        }
        if (timerCode == 19 || timerCode == 6 || timerCode == 17) {
            endPopup();
            popup.visible = false;
        }
    }

    private void endPopup() {
        // For an unfinished level, the result screen restarts at step 1. A finished level saves
        // first, then opens screen 4 with two lines per page and the score already computed.
        if (!levelComplete) {
            setScreen(2);
            resetScene();
            resultStep = 1;
            return;
        }
        saveResult();
        frameCounter = 0;
        selectedItem = -1;
        setScreen(4);
        resetScene();
        finalScore = computeScore();
        gameState = 2;
        linesPerPage = 2;
        talkCycles = 0;
        firstLine = 0;
    }
}
