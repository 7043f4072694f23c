package DNDE;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import jukebox.Jukebox;

/**
 * 游戏主画布类
 * 处理游戏的所有核心逻辑和渲染
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean paintingDisabled = false;
    public boolean paused = false;
    int lastTrack = -1;
    public static boolean needsRedraw = true;
    static boolean exitRequested = false;
    public static long elapsedTicks = 0L;
    public static long pauseLimit = 120000L;
    public static int keyCode = -1;
    static int[] hintIds = { -34, -35, -37 };
    public static final int[] difficultyTable = {
         2,
         21,
         22 };
    public static final int[] bonusTable = {
         2,
         21,
         22,
         21,
         2 };
    public static final int[] introParams = {
         4,
         1,
         40,
         2,
         10 };
    public static final int[] sequenceFrames = {
         6,
         8,
         6,
         8,
         6,
         8,
         7,
         9,
         10,
         11,
         12 };
    public static final int[] sequenceDelays = {
         4,
         4,
         4,
         4,
         2,
         2,
         2,
         3,
         2,
         2,
         2 };
    public static final int[] columnWidths = {
         14,
         29,
         13,
         29,
         13,
         29,
         14 };
    public static final int[] rankFrames = {
         12,
         11,
         10,
         9,
         7,
         8 };
    public static final int[] rankCounts = {
         5,
         3,
         2,
         3,
         2,
         2 };
    public static final int[] rankLevels = {
         0,
         1,
         2,
         2,
         3,
         4 };
    public static final int[] rankSteps = {
         1,
         1,
         2,
         2,
         1,
         1 };
    public static int stateCode = 0;
    public static int previousState = GameCanvas.stateCode;
    public static int mode2 = 64;
    private static int animOffset = 0;
    private int blinkCounter = 0;
    private static boolean introDrawn = true;
    boolean firstFrame = true;
    boolean menuReady = true;
    private int pageNumber = 1;
    public static final int[] bandColors;
    private static int activeLayers = 0;
    private static int selectionMode = 0;
    private static int animTick = 0;
    private int selectedMenu = 0;
    public static final int[] glowColors;
    boolean menuPending = false;
    int pendingCount = 0;
    private static int centerX = 0;
    private static int centerY = 0;
    private static int halfWidth = 0;
    private static int levelSelected = 0;
    private boolean downPressed = false;
    private boolean loadBlocked = false;
    private static int bannerTimer = 0;
    private static int bannerStep;
    private static int pendingState;
    public static final int[] keyMapA;
    public static final int[] cellOffsets;
    private static int centerX2 = 0;
    private static int centerY2 = 0;
    private static int halfWidth2 = 0;
    private static int levelSelected2 = 0;
    private static final int[] blinkFrames;
    public static int blinkOffset = 0;
    public static boolean blinkDirectionUp;
    private static boolean highlightBlink;
    int lastSelection = 0;
    int cursorDelay = 0;
    int[] cellMap;
    int coins = 0;
    int cursorY = 0;
    boolean fadeOut = false;
    char separator = ' ';
    int charIndex2 = 0;
    int charCycle = 0;
    int cursorIndex = -1;
    public static Image logoImage;
    private RecordStore recordStore = null;
    private boolean hardMode = false;
    private boolean loadingDone = false;
    private int cursorSlot = 0;
    private String defaultName = "";
    private static int nextScreen;
    public static final int[] historyD;
    public static final int[] historyE;
    public static int currentStage;
    public static int cursorRow = 0;
    BitmapFont panelSprites = null;
    BitmapFont fontSprites = null;
    boolean hasRecords = false;
    boolean gameOver = false;
    boolean firstComboDone = false;
    int entryIndex = 0;
    int lineHeight = 12;
    int currentPage = 1;
    Image frameImage = null;
    int panelCenterY = 160;
    int shakeOffset = 0;
    int animFrame = 0;
    int hintTimer = 0;
    static int dialogState2;
    static String[] strings;
    static String[] minigameStrings;
    int lastAction = -1;
    public static long stateStartTime;
    private static int inputLock;
    public static int gameMode;
    public static int menuIndex;
    public static boolean soundOn;
    public static String[] labelsCache;
    public static int frameCounter;
    public int screenId = 0;
    public static Random random;
    public static int lineCount;
    public static int bestTime;
    public static BitmapFont font;
    private BitmapFont titleFont = null;
    private BitmapFont backgroundSprite2 = null;
    private Image splashImage = null;
    private BitmapFont smallFont = null;
    private BitmapFont hudSprite = null;
    private BitmapFont cursorSprite = null;
    private BitmapFont buttonSprite = null;
    private BitmapFont cursorSprite2 = null;
    private BitmapFont bannerSprite = null;
    private static BitmapFont bgSprite;
    private int actionPhase = 1;
    private static boolean layoutReady = false;
    private static int chosenItem = 0;
    private static int bonusBase = 0;
    private static int bonusIndex = 0;
    private static final int[] bonusSteps;
    private static int bonusTimer;
    public static final boolean[] cleared;
    public static final boolean[] purchased;
    public static final int[] cardTypes;
    public static final int[] itemY;
    public static final int[] itemX;
    public static final int[] rowTypes;
    public static final int[][] boardLayout;
    public static final int[] levelScores;
    public static final int[] itemWide;
    public static final int maxLevel;
    public static int volumeLevel = 0;
    private static int minDistance = 0;
    private static int boardRow = 0;
    private static int boardCol = 0;
    private static int cursorRow2 = 0;
    private static int cursorCol = 0;
    private static int scriptStep = 0;
    private static int charIndex = 0;
    private static byte gameState;
    public static int bank = 0;
    int idleTicks = 0;
    private int layoutPhase = 2;

    

    private void paintScreen(Graphics g) {
        if (paintingDisabled) {
            return;
        }
        switch (gameMode) {
        case 0 : {
            this.paintTitle(g);
            break;
        }
        case 1 : {
            this.loadStep(g);
            break;
        }
        case 2 : {
            this.paintCredits(g);
            break;
        }
        case 3 : {
            this.paintLogo(g);
            break;
        }
        case 4 : {
            paintStage(g);
            break;
        }
        case 5 : {
            this.paintSplash(g);
            break;
        }
        case 6 : {
            paintIntro(g);
            break;
        }
        case 7 : {
            paintGameScreen(g);
            break;
        }
        case 8 : {
            this.paintState(g);
            break;
        }
        case 9 : {
            this.paintSubScreen(g);
            break;
        }
        case 15 : {
            this.drawCredits(g);
            break;
        }
        case 16 : {
            this.drawCenteredText(g);
            break;
        }
        case 17 : {
            this.drawMenuStep(g);
            break;
        }
        case 18 : {
            this.drawNameEntry(g);
            break;
        }
        case 20 : {
            this.paintLoading(g);
            break;
        }
        case 21 : {
            this.paintResultScreen(g);
            break;
        }
        case 22 : {
            this.drawLoadingScreen(g);
            break;
        }
        case 23 : {
            this.drawMenuTwoOptions(g);
            break;
        }
        case 24 : {
            this.drawPageSelector(g);
            break;
        }
        case 25 : {
            this.drawKeypadHelp(g);
            break;
        }
        case 26 : {
            this.drawOptionsMenu(g);
            break;
        }
        case 27 : {
            this.drawResetCountdown(g);
            break;
        }
        case 28 : {
            this.drawMessageScreen(g);
        }
        }
        // The counter stops at -1. After lastTrack is set to 3, the blink is skipped for two
        // frames and resumes on the third (3→2, 2→1, 1→0). It then runs every frame.
        if (this.lastTrack >= 0) {
            --this.lastTrack;
        }
        if (this.lastTrack <= 0) {
            this.updateBlink();
        }
    }
    
    /**
     * 设置游戏屏幕/状态
     */
    private void setScreen(int screen) {
        // These screens start their frame count two ticks behind the others.
        if (screen == 17 || screen == 20 || screen == 27) {
            frameCounter = -2;
        } else {
            frameCounter = 0;
        }
        animTick = 0;
        int oldMode = GameCanvas.gameMode;
        GameCanvas.gameMode = screen;
        needsRedraw = true;
        firstFrame = true;
        if (screen == 7) {
            pendingState = 0;
            gameOver = false;
            hasRecords = false;
            nextScreen = 1;
            if (this.fontSprites != null) {
                this.frameImage = null;
                this.panelSprites = null;
                minigameStrings = null;
                this.fontSprites = null;
            }
            this.screenId = lastSelection;
            blinkOffset = 4;
            blinkDirectionUp = true;
            centerX2 = 240;
            centerY2 = 272;
            // Screen 6 is entered from screen 4 with track 3 already started in updateTimers, so
            // it is not restarted here.
            if (oldMode != 6) {
                playMusic(3);
            }
        }
        centerX2 = 120;
        centerY2 = 160;
        halfWidth2 = 0;
        levelSelected2 = 0;
        // The 3-frame lock stops a key still held from the previous screen from acting on the new
        // one.
        setInputLock(3);// 输入锁帧数
    }
    
    /**
     * 清空屏幕
     */
    private static void clearScreen(Graphics g) {
        // Layout throughout assumes a 240x320 screen centred on (120, 160).
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * 加载图片
     */
    private static Image loadImage(String path) {
        // Any loading failure yields null, so callers must check the result.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
        
    private void drawLabelCentered(Graphics g, String s, int y) {
        int width = this.smallFont.stringWidth(s);
        // The shift binds after the subtraction, so x is (240 - width) / 2. For example, a width
        // of 100 gives x = 70.
        this.smallFont.drawString(g, s, 240 - width >> 1, y);
    }
    
    private void drawBackdrop(Graphics g) {
        this.titleFont.drawFrame(g, 0, 120, 160, 0, 0, 0);
    }

    /**
     * 设置输入锁定帧数
     */
    private static void setInputLock(int frames) {
        GameCanvas.inputLock = frames;
    }
    
    public final void keyPressed(int key) {
        int index = 0;
        // Keys listed in hintIds are ignored completely and never reach the input lock check.
        while (index < hintIds.length) {
            if (key == hintIds[index]) {
                return;
            }
            ++index;
        }
        // On the play sub-screen in game state 7, these keys only re-arm the input lock and are
        // not mapped.
        if (GameCanvas.gameState == 7 && gameMode == 9 && GameCanvas.menuIndex == 4 && (key == 5 || key == 6 || key == 4 || key == 3 || key == 5)) {
            setInputLock(3);
            return;
        }
        this.handleKey(key);
    }
    

    private void handleKey(int key) {
        if (inputLock > 0) {
            return;
        }
        // The mapped code stays in keyCode until a screen handler resets it to -1. Keys arriving
        // while inputLock is above zero are dropped, not queued.
        GameCanvas.keyCode = mapKeyCode(key);
    }
    
    /**
     * 映射按键码
     */
    private static int mapKeyCode(int key) {
        // Math.abs folds negative device key codes -1..-7 onto 1..7 (mapped to 13..19), alongside
        // '0'..'9', '*' and '#'. Every other key, including Integer.MIN_VALUE whose absolute value
        // stays negative, maps to -1.
        int abs;
        switch (abs = Math.abs(key)) {
        case 35 : {
            return 12;
        }
        case 42 : {
            return 11;
        }
        case 48 : {
            return 1;
        }
        case 49 : {
            return 2;
        }
        case 50 : {
            return 3;
        }
        case 51 : {
            return 4;
        }
        case 52 : {
            return 5;
        }
        case 53 : {
            return 6;
        }
        case 54 : {
            return 7;
        }
        case 1 : {
            return 13;
        }
        case 2 : {
            return 14;
        }
        case 3 : {
            return 15;
        }
        case 4 : {
            return 16;
        }
        case 5 : {
            return 17;
        }
        case 6 : {
            return 18;
        }
        case 7 : {
            return 19;
        }
        case 55 : {
            return 8;
        }
        case 56 : {
            return 9;
        }
        case 57 : {
            return 10;
        }
        default :
            return -1;
        }
    }

    /**
     * 更新屏幕逻辑 - 根据模式分发到对应处理方法
     */
    private void updateScreen() {
        if (gameMode == 9) {
            this.updateSubScreenKeys();
            return;
        }
        if (gameMode == 8) {
            this.updateStateScreen();
            return;
        }
        if (gameMode == 21) {
            this.updateResultScreen();
            return;
        }
        if (gameMode == 22) {
            this.updateLoadingScreen();
            return;
        }
        if (gameMode == 7) {
            this.updateGameScreen();
            return;
        }
        if (gameMode == 18) {
            this.updateNameEntry();
            return;
        }
        if (gameMode == 15) {
            this.updateCredits();
            return;
        }
        if (gameMode == 26) {
            this.updateOptionsMenu();
            return;
        }
        if (gameMode == 28) {
            this.updateMessageScreen();
            return;
        }
        if (gameMode == 23) {
            this.updateMenuTwoOptions();
            return;
        }
        if (gameMode == 24) {
            this.updatePageSelector();
            return;
        }
        if (gameMode == 25) {
            this.updateKeypadHelp();
            return;
        }
        // Screen 6 lasts one update: it releases the splash and background and goes to screen 7 at
        // once.
        if (gameMode == 6) {
            this.splashImage = null;
            this.backgroundSprite2 = null;
            this.setScreen(7);
            this.screenId = 0;
            keyCode = -1;
            return;
        }
        if (gameMode == 5) {
            // Key 18 starts with sound and key 19 without. Any other key leaves the screen
            // unchanged.
            if (keyCode == 18) {
                soundOn = true;
                this.setScreen(6);
            } else if (keyCode == 19) {
                soundOn = false;
                this.setScreen(6);
            }
            bannerTimer = -65536;
            bannerStep = -30929;
            return;
        }
        if (gameMode == 16) {
            this.updateCenteredText();
        }
    }

    /**
     * 更新计时器逻辑 - 根据模式分发到对应处理方法
     */
    private void updateTimers() {
        if (gameMode == 9) {
            this.updateSubScreen();
            return;
        }
        if (gameMode == 18) {
            this.tickNameEntry();
            return;
        }
        if (gameMode == 3) {
            // The old value is compared, so the switch happens on the 52nd tick.
            if (frameCounter++ > 50) {
                this.splashImage = loadImage("/DNDE/logo.png");
                this.setScreen(2);
            }
            return;
        }
        if (gameMode == 4) {
            // Screens 2 and 4 wait 5 s and screen 0 waits 3 s, all measured from stateStartTime.
            // Screens 2 and 4 reset it when they switch, and screen 0 does not.
            if (System.currentTimeMillis() - stateStartTime > 5000L) {
                GameCanvas.labelsCache = null;
                this.setScreen(6);
                // Sound follows the jukebox's own music setting when the intro begins.
                GameCanvas.soundOn = Jukebox.musicOn;
                if (GameCanvas.soundOn) {
                    playMusic(3);
                }
                stateStartTime = System.currentTimeMillis();
            }
            return;
        }
        if (gameMode == 2) {
            if (System.currentTimeMillis() - stateStartTime > 5000L) {
                GameCanvas.labelsCache = null;
                this.setScreen(4);
                stateStartTime = System.currentTimeMillis();
            }
            return;
        }
        if (gameMode == 0) {
            if (System.currentTimeMillis() - stateStartTime > 3000L) {
                this.setScreen(1);
            }
            return;
        }
    }

    /**
     * 绘制子屏幕内容
     */
    private void paintSubScreen(Graphics g) {
        switch (GameCanvas.menuIndex) {
        case 0 : {
            this.paintIntroScene(g);
            break;
        }
        case 1 : {
            this.showLoadScreen();
            break;
        }
        case 2 : {
            this.paintBoard(g);
            break;
        }
        case 3 : {
            this.paintRevealScreen(g);
            break;
        }
        case 4 : {
            this.paintPlayScreen(g);
            break;
        }
        case 5 : {
            this.paintResultScreen(g);
            break;
        }
        case 6 : {
            this.drawLoadingScreen(g);
            break;
        }
        case 7 : {
            this.paintBonusScreen(g);
            break;
        }
        case 9 : {
            this.paintSummaryScreen(g);
            break;
        }
        }
        // The panel is drawn only once, on the first frame after firstFrame has been cleared, and
        // only when labelsCache holds text.
        if (introDrawn && !this.firstFrame) {
            if (GameCanvas.labelsCache != null) {
                this.drawPanel(g, centerX, centerY, halfWidth, levelSelected);
            }
            introDrawn = false;
        }
        if (GameCanvas.menuIndex == 0) {
            // The clip limits the repaint to the 40x20 strip behind the countdown. It is not reset
            // here.
            g.setClip(100, 300, 40, 20);
            this.paintBackdrop(g);
        }
        if (GameCanvas.menuIndex == 4 || GameCanvas.menuIndex == 7) {
            g.setClip(100, 300, 40, 20);
            this.paintPlayBackdrop(g);
        }
        if (GameCanvas.menuIndex == 2) {
            g.setClip(100, 300, 40, 20);
            g.setColor(0);
            g.fillRect(100, 302, 40, 18);
        }
        if (GameCanvas.menuIndex == 2 | GameCanvas.menuIndex == 0 | GameCanvas.menuIndex == 4 | GameCanvas.menuIndex == 7) {
            // The countdown is whole seconds, truncated. With pauseLimit 120000 and elapsedTicks 0
            // it shows 120.
            font.drawStringInBox(g, new StringBuffer().append((GameCanvas.pauseLimit - GameCanvas.elapsedTicks) / 1000L).append("").toString(), 0, 320, 240, 320, 16, 33);
        }
    }
    

    private void setSubScreen(int subScreen) {
        // The result sub-screen (5) is never recorded in previousState, so previousState keeps the
        // screen shown before the result.
        if (subScreen != 5) {
            GameCanvas.previousState = subScreen;
        }
        if (subScreen == 0) {
            this.selectedMenu = 0;
        }
        setInputLock(3); //输入锁帧数
        animTick = 0;
        firstFrame = true;
        needsRedraw = true;
        keyCode = -1;
        // stateCode must be taken before menuIndex is overwritten, so that it holds the sub-screen
        // being left.
        GameCanvas.stateCode = GameCanvas.menuIndex;
        GameCanvas.menuIndex = subScreen;
        if (GameCanvas.soundOn && GameCanvas.menuIndex == 5) {
            this.playResultSound();
        }
        // The board sub-screen does not use these sprites, so their references are dropped on
        // entering it.
        if (GameCanvas.menuIndex == 2) {
            this.bannerSprite = null;
            this.cursorSprite = null;
        }
    }
    
    private void showFinal() {
        this.screenId = 16;
        needsRedraw = true;
        this.setSubScreen(5);
    }

    /**
     * 更新子屏幕逻辑
     */
    private void updateSubScreen() {
        if (GameCanvas.menuIndex == 4) {
            this.tickPlayScreen();
            return;
        }
        if (GameCanvas.menuIndex == 3) {
            this.tickRevealScreen();
            return;
        }
        if (GameCanvas.menuIndex == 0) {
            this.updateIntroTimer();
            return;
        }
        if (GameCanvas.menuIndex == 7) {
            this.tickBonusScreen();
        }
    }

    /**
     * 更新子屏幕按键逻辑
     */
    private void updateSubScreenKeys() {
        if (GameCanvas.menuIndex == 2) {
            this.updateBoard();
            return;
        }
        if (GameCanvas.menuIndex == 4) {
            this.updatePlayScreen();
            return;
        }
        if (GameCanvas.menuIndex == 3) {
            this.updateRevealScreen();
            return;
        }
        if (GameCanvas.menuIndex == 5) {
            this.updateResultScreen();
            return;
        }
        if (GameCanvas.menuIndex == 6) {
            this.updateLoadingScreen();
            return;
        }
        if (GameCanvas.menuIndex == 9) {
            // While menuPending is set, keys on the summary sub-screen are ignored.
            if (!this.menuPending) {
                this.updateSummaryScreen();
            }
        } else {
            if (GameCanvas.menuIndex == 0) {
                this.handleIntroKeys();
                return;
            }
            if (GameCanvas.menuIndex == 7) {
                this.updateBonusScreen();
                return;
            }
        }
    }
    
    private void paintIntroScene(Graphics g) {
        if (this.firstFrame) {
            this.paintBackdrop(g);
            if (mode2 == 65 && animOffset >= 2 * lineCount || mode2 > 65 && mode2 < 69) {
                this.buttonSprite.drawFrame(g, difficultyTable[difficultyTable.length - 1], 120, 160, 0, 0, 0);
            } else {
                this.buttonSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
            }
            this.drawLabels(g, 40, 39);
            this.firstFrame = false;
        }
        this.paintIntroText(g);
        this.paintBlink(g);
        // selectedMenu counts painted frames here, so track 1 starts only on the second frame
        // after setSubScreen(0) resets it to 0, and only once.
        if (this.lastAction != 1 && this.selectedMenu++ == 1) {
            playMusic(1);
        }
    }

    private void paintPrompt(Graphics g) {
        if (GameCanvas.menuIndex == 0) {
            this.paintBackdrop(g);
            return;
        }
        this.paintPlayBackdrop(g);
    }

    private void paintBackdrop(Graphics g) {
        clearScreen(g);
        this.cursorSprite2.drawFrame(g, 0, 120, 160, 0, 0, 0);
    }
 
    private void paintBlink(Graphics g) {
        // The check uses the value before the increment, so the cycle is 52 calls long. Old values
        // 49 and 50 draw frame 0, and old value 51 draws frame 1 and restarts the count.
        if (this.blinkCounter++ > 50) {
            this.blinkCounter = 0;
            this.buttonSprite.drawAnimFrame(g, 15, 1, 120, 160, 0, 0, 0);
        } else if (this.blinkCounter >= 50) {
            this.buttonSprite.drawAnimFrame(g, 15, 0, 120, 160, 0, 0, 0);
        }
        // This keeps requesting repaints so the blink advances even when nothing else changes.
        needsRedraw = true;
    }

    /**
     * 前进到下一个介绍阶段
     */
    private void advanceIntro() {
        frameCounter = 0;
        // mode2 steps up from 64. At 67 one of four random dialogs is shown, and 67 and 68 swap
        // their dialog ids. Past 68 it is fixed at 69 and the load sub-screen follows.
        if (mode2 < 68) {
            ++mode2;
            GameCanvas.labelsCache = null;
            if (mode2 == 67) {
                // Math.abs(nextInt()) can stay negative only for Integer.MIN_VALUE, which is
                // divisible by 4, so the dialog id is always 68..71.
                startTextDialog(68 + Math.abs(random.nextInt()) % 4, "", 206, -1);
            } else if (mode2 == 68) {
                startTextDialog(67, "", 206, -1);
            } else {
                startTextDialog(mode2, "", 206, -1);
            }
        } else {
            this.smallFont.stringWidth(this.defaultName);
            mode2 = 69;
            this.fadeOut = false;
            this.setSubScreen(1);
            frameCounter = 0;
        }
        needsRedraw = true;
    }
    

    private void startNewGame() {
        this.selectedMenu = 0;
        GameCanvas.gameState = 1;
        bank = 0;
        this.hardMode = false;
        bonusIndex = 1;
        bonusTimer = bonusSteps[0];
        boardRow = 0;
        boardCol = 0;
        frameCounter = 0;
        this.idleTicks = 0;
        scriptStep = 0;
        charIndex = 0;
        this.pageNumber = 0;
        chosenItem = -1;
        // setSubScreen(2) drops bannerSprite and cursorSprite before the round is prepared.
        this.setSubScreen(2);
        this.prepareRound();
        lineCount = 2;
        bestTime = 0;
        GameCanvas.labelsCache = null;
        // The HUD text is wrapped to 214 px after labelsCache is cleared.
        GameCanvas.labelsCache = this.hudSprite.wrapText(strings[76], 214);
        this.cursorSprite2 = null;
        this.actionPhase = 1;
        // Track 2 starts only if the sub-screen is still the board after prepareRound.
        if (GameCanvas.menuIndex == 2) {
            playMusic(2);
        }
        keyCode = -1;
        needsRedraw = true;
    }
    
    private void updateIntroTimer() {
        // frameCounter is compared before the increment, so each step happens on the 14th call
        // after a reset.
        if (mode2 < 69) {
            if (frameCounter++ > 12) {
                this.advanceIntro();
                frameCounter = 0;
            }
            return;
        }
        if (frameCounter++ > 12) {
            frameCounter = 0;
            this.startNewGame();
        }
    }

    /**
     * 处理介绍阶段按键
     */
    private void handleIntroKeys() {
        // While the intro is still stepping (mode2 below 69), key 19 skips straight to the load
        // sub-screen. After that, 19, 17 or 6 starts the game.
        if (mode2 < 69) {
            if (keyCode == 18) {
                this.showFinal();
            } else {
                if (keyCode == 17 || keyCode == 6) {
                    this.advanceIntro();
                    return;
                }
                if (keyCode == 19) {
                    mode2 = 69;
                    this.smallFont.stringWidth(this.defaultName);
                    this.setSubScreen(1);
                }
            }
            return;
        }
        if (keyCode == 19 || keyCode == 17 || keyCode == 6) {
            this.startNewGame();
            return;
        }
        if (keyCode == 18) {
            this.showFinal();
        }
    }
    
    private void showLoadScreen() {
        try {
            String template;
            this.startTextDialog(-1, replaceAll(template = strings[75], "%S", this.defaultName), 206, -1);
            this.backgroundSprite2 = null;
            this.splashImage = null;
            this.buttonSprite.visible = false;
            System.gc();
            this.setSubScreen(0);
            frameCounter = 0;
        }
        catch (Exception exception) {
            this.splashImage = null;
            System.gc();
            this.setSubScreen(0);
        }
        needsRedraw = true;
    }

    /**
     * 字符串替换方法
     */
    private static String replaceAll(String targetString, String searchString, String replaceString) {
        // searchString must be non-empty: an empty one matches at every index, and the loop would
        // not end.
        int found;
        int targetLength = searchString.length();
        int replaceLength = replaceString.length();
        int startIndex = 0;
        while ((found = targetString.indexOf(searchString, startIndex)) >= 0) {
            targetString = new StringBuffer().append(targetString.substring(0, found)).append(replaceString).append(targetString.substring(found + targetLength)).toString();
            // Continuing from found + replaceLength means text just inserted is never searched
            // again, so a replacement that itself contains the search string is not expanded
            // twice. For example, replaceAll("Hi %S!", "%S", "Bob") finds "%S" at 3, gives "Hi
            // Bob!", then searches on from 6 and stops.
            startIndex = found + replaceLength;
        }
        return targetString;
    }

    /**
     * 初始化棋盘布局
     */
    private void initBoard() {
        volumeLevel = countBoardRows();
        // This is the longest row length, not the row count. For example, a longest row of 5 cards
        // gives minDistance 200.
        minDistance = volumeLevel * 40;
        shuffleCards();
        layoutItems();
        this.layoutPhase = 0;
    }

    /**
     * 求棋盘中最长一行的长度
     */
    private static int countBoardRows() {
        int longest = 0;
        for (int row = maxLevel - 1; row >= 0; --row) {
            if (boardLayout[row].length <= longest) continue;
            longest = boardLayout[row].length;
        }
        return longest;
    }

    /**
     * 洗牌/随机排列卡片
     */
    private static void shuffleCards() {
        bonusBase = -1;
        int count = 0;
        // The remainder is taken before Math.abs, so the value is always 0..25, even when
        // nextInt() returns Integer.MIN_VALUE.
        int first = Math.abs(random.nextInt() % 26);
        cardTypes[0] = first;
        cleared[0] = false;
        purchased[0] = false;
        ++count;
        int done = 0;
        // Rejection sampling: a candidate already in cardTypes[0..count-1] is drawn again, so
        // cardTypes[0..25] ends up as a permutation of 0..25. cardTypes, cleared and purchased
        // must hold at least 26 entries.
        while (done == 0) {
            int unique = 1;
            int candidate = Math.abs(random.nextInt() % 26);
            int index = 0;
            while (index < count) {
                if (cardTypes[index] == candidate) {
                    unique = 0;
                    break;
                }
                ++index;
            }
            if (unique == 0) continue;
            cardTypes[count] = candidate;
            cleared[count] = false;
            purchased[count] = false;
            // The loop stops once count reaches 26, after the 26th distinct value has been stored.
            if (++count <= 25) continue;
            done = 1;
        }
    }

    /**
     * 布局卡片位置
     */
    private static void layoutItems() {
        int row = maxLevel - 1;
        while (row >= 0) {
            int offset;
            int col;
            // Row offset in pixels: type 0 gives 0, an even type n gives (n/2)*40, and an odd type
            // n gives n*19. For example, type 2 gives 40 and type 3 gives 57.
            if (rowTypes[row] == 0) {
                offset = 0;
            } else if (rowTypes[row] % 2 == 0) {
                offset = rowTypes[row] >> 1;
                offset *= 40;
            } else {
                offset = rowTypes[row];
                offset *= 19;
            }
            col = boardLayout[row].length - 1;
            while (col >= 0) {
                // boardLayout holds 1-based card numbers, hence the -1. itemY receives the value
                // later used as the x coordinate and itemX the y coordinate. For example, row 1,
                // column 2 with type 0 gives itemY = 81 and itemX = 56.
                itemY[boardLayout[row][col] - 1] = 1 + offset + 40 * col;
                itemX[boardLayout[row][col] - 1] = 14 + 42 * row;
                --col;
            }
            --row;
        }
    }

    /**
     * 加载棋盘图片资源
     */
    private void loadBoardSprites() {
        openResource("/DNDE/sb");
        this.titleFont = this.loadSprite(0, 0, null);
        closeResource();
    }
    
    /**
     * 绘制游戏主棋盘
     */
    private void paintBoard(Graphics g) {
        if (this.titleFont == null) {
            this.loadBoardSprites();
        }
        // In phase 1 the labels are drawn once, unless layoutReady is set. The input lock is
        // re-armed on every paint, so keys stay blocked until the phase changes.
        if (this.actionPhase == 1) {
            introDrawn = false;
            if (!layoutReady) {
                this.drawLabels(g, 40, 41);
                this.actionPhase = 2;
            }
            setInputLock(3);
            needsRedraw = true;
            this.paintBoardFrame(g);
            return;
        }
        if (this.actionPhase == 3) {
            if (this.firstFrame) {
                this.paintBoardFrame(g);
                this.firstFrame = false;
            } else {
                this.paintBoardAnimation(g);
            }
            needsRedraw = true;
            return;
        }
        if (this.firstFrame) {
            this.paintBoardFrame(g);
            this.firstFrame = false;
        }
        if (this.actionPhase != 3) {
            this.paintBoardCursor(g);
        } else {
            this.paintBoardAnimation(g);
        }
        if (this.lastAction != 2) {
            if (this.menuReady) {
                this.menuReady = false;
                playMusic(2);
            }
        }
        if (this.firstComboDone) {
            g.setColor(0);
            g.fillRect(0, 0, 100, 30);
            g.setColor(0xFFFFFF);
            if (cardTypes[boardLayout[boardRow][boardCol] - 1] < 3) {
                g.drawString(new StringBuffer().append("0,").append(levelScores[cardTypes[boardLayout[boardRow][boardCol] - 1]]).toString(), 0, 5, 0);
            } else {
                g.drawString(new StringBuffer().append("").append(levelScores[cardTypes[boardLayout[boardRow][boardCol] - 1]]).toString(), 0, 5, 0);
            }
        }
        needsRedraw = true;
    }
    
    /**
     * 绘制棋盘单元格
     */
    private static void drawBoardCell(Graphics g, boolean atCursor) {
        int row = atCursor ? cursorRow2 : boardRow;
        int col = atCursor ? cursorCol : boardCol;
        // The clip is a 41x82 box around the target card, so redrawing neighbours only touches
        // that area. The full-screen clip is restored at the end.
        g.setClip(itemY[boardLayout[row][col] - 1] - 2, itemX[boardLayout[row][col] - 1] - 2, 41, 82);
        // Any card whose itemY lies within 26 px (18+3+5) of the target may overlap the clip, so
        // it is redrawn to keep the stacking intact.
        int right = itemY[boardLayout[row][col] - 1] + 18 + 3 + 5;
        int left = itemY[boardLayout[row][col] - 1] - 18 - 3 - 5;
        for (int i = row - 1; i <= row + 2; ++i) {
            int cell;
            if (i >= maxLevel || i < 0) continue;
            cell = boardLayout[i].length - 1;
            while (cell >= 0) {
                // Nearby uncleared cards in the rows from row-1 to row+2 are redrawn, but in the
                // target's own row only the target itself is. Rows outside 0..maxLevel-1 are
                // skipped.
                if (left <= itemY[boardLayout[i][cell] - 1] && itemY[boardLayout[i][cell] - 1] <= right && !cleared[boardLayout[i][cell] - 1] && (i != row || i == row && cell == col)) {
                    // The base frame is 150, or 151 for the target when it is not drawn as the
                    // cursor, plus 2 for wide cards. The face frame that follows is 124 plus the
                    // zero-based card index.
                    bgSprite.drawFrame(g, (itemWide[boardLayout[i][cell] - 1] == 1 ? 2 : 0) + (i == row && cell == col && !atCursor ? 151 : 150), itemY[boardLayout[i][cell] - 1], itemX[boardLayout[i][cell] - 1], 0, 0, 0);
                    bgSprite.drawFrame(g, 124 + boardLayout[i][cell] - 1, itemY[boardLayout[i][cell] - 1], itemX[boardLayout[i][cell] - 1], 0, 0, 0);
                }
                --cell;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    
}
