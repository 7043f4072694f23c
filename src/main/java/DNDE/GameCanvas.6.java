package DNDE;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas for the game screens. Loading, the main menu and the about page each advance one step per
 * call, and much of their state is kept in static fields shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int savedRound = -1;
    public boolean paused = false;
    int selectedIndex = -1;
    public static boolean repaintNeeded = true;
    static boolean inputAllowed = false;
    public static long savedScore = 0L;
    public static int keyCode = -1;
    public static final int[] availableUp = {2, 21, 22};
    public static final int[] stepIncrements = {1, 1, 10};
    public static final int[] moveSelected = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] updatesF = {12, 11, 10, 9, 7, 8};
    public static final int[] updatesF2 = {5, 3, 2, 3, 2, 2};
    public static int animSpeed = 64;
    boolean fullRedraw = true;
    int pendingState = -1;
    public static final int[] optionTable;
    boolean blinkDescending = false;
    private static int alphaLevel;
    private static int boardOffset;
    private static int spinCounter;
    private static int tickCount;
    private boolean playerOneAnimOnly = false;
    private boolean playerTwoAnimOnly = false;
    private int lastMessageIndex = 0;
    private int lastPromptIndex = 0;
    private static String[] aboutLines;
    BitmapFont epSprite = null;
    private BitmapFont sSprite = null;
    private static int bank;
    private static int bgGreen;
    private static int loadProgress;
    public static final int[] slotTable;
    private static int centerX;
    private static int centerY;
    private static int halfWidth;
    private static int halfHeight;
    private static final int[] blinkSteps;
    private static int blinkIndex;
    public static int arrowOffset;
    public static boolean arrowReturning;
    private static boolean menuRedraw;
    int lastMenuSelection = 0;
    int previousSelection = 0;
    public static final int[] mainMenuItems;
    boolean menuDirty = true;
    int[] menuItems;
    public static int scrollLine;
    boolean canScrollUp = false;
    boolean canScrollDown = true;
    int entryIndex = 0;
    boolean optionFlag = false;
    boolean entryDone = false;
    char currentChar = ' ';
    public static String inputText;
    public static final char[][] keyChars;
    int x = 0;
    int y = 0;
    int targetIndex = -1;
    public static Image bufferImage;
    private boolean open_adv = false;
    private boolean savedOption = false;
    private int[] scores = new int[20];
    private int recordCount = 0;
    public static int activeIndex;
    BitmapFont abStr = null;
    public static final int[] levelTable;
    String[] introMinigameStrings = new String[1];
    public static final int[] bonusTable;
    public static final int[] rowTable;
    public static final int[] columnTable;
    public static int completedRows;
    boolean resumeMode = false;
    boolean cheatMode = false;
    static String[] strings;
    public static boolean introShown;
    private static boolean resourcesDirty;
    public static int currentCase;
    public static boolean soundOn;
    public static int frameCounter;
    public int selection = 0;
    public static Random random;
    public static BitmapFont dataFont;
    public static String versionText;
    private BitmapFont glSprite = null;
    private Image splashImage = null;
    private BitmapFont actual = null;
    private BitmapFont altFont = null;
    private BitmapFont ptFont = null;
    private BitmapFont ptFontSmall = null;
    private BitmapFont wLayerSprite = null;
    private BitmapFont wBaseSprite = null;
    private BitmapFont description = null;
    private BitmapFont dSprite = null;
    private BitmapFont dSpriteAlt = null;
    private BitmapFont ptSprite = null;
    private static BitmapFont bSprite;
    private static BitmapFont cbSprite;
    public static BitmapFont moneyFont;
    private static int currentItem;
    public static final boolean[] unlocked;
    public static final int[] moneyValues;
    public static int roundsPlayed;
    public static int gamesWon;
    public static int totalWinnings;
    public static int bestWinnings;
    public static int bankOffers;

    private String randomMessage()
    {
        // Each branch picks evenly within its own block of strings. The block at 91 has 5 lines
        // and the block at 96 has 4.
        if(playerOneAnimOnly && !playerTwoAnimOnly)
            return strings[91 + Math.abs(random.nextInt() % 5)];
        if(playerTwoAnimOnly && !playerOneAnimOnly)
            return strings[96 + Math.abs(random.nextInt() % 4)];
        if(!unlocked[25] && currentItem != 25 || currentItem == 25 && unlocked[25])
            return strings[100 + Math.abs(random.nextInt() % 4)];
        if(unlocked[25] && currentItem != 25 || unlocked[24] || unlocked[23] || unlocked[22] || unlocked[21])
        {
            if(!unlocked[25] && currentItem != 25 || !unlocked[24] || !unlocked[23] || !unlocked[22] || !unlocked[21])
            {
                int l;
                // Rerolls until the index differs from the last one, so the same one of these
                // three lines never appears twice in a row.
                while((l = Math.abs(random.nextInt()) % 3) == lastMessageIndex) {}
                lastMessageIndex = l;
                return strings[110 + lastMessageIndex];
            }
            return strings[107 + Math.abs(random.nextInt() % 3)];
        }
        return strings[104 + Math.abs(random.nextInt() % 3)];
    }

    private String nextPrompt(){
        if(!open_adv){
            int i;
            if((i = getStage() + 1) == 2)
                return strings[129 + Math.abs(random.nextInt() % 3)];
            if(!unlocked[25])
                return strings[135 + Math.abs(random.nextInt() % 3)];
            if(i == 5 && oneOfThreeLocked())
                return strings[132 + Math.abs(random.nextInt() % 3)];
            int k;
            // Same rule over four lines: a prompt never repeats the previous one.
            while((k = Math.abs(random.nextInt()) % 4) == lastPromptIndex) {}
            lastPromptIndex = k;
            return strings[138 + lastPromptIndex];
        }
        if(!unlocked[25] && currentItem != 25 || currentItem == 25 && unlocked[25])
            return strings[127 + Math.abs(random.nextInt() % 2)];
        else
            return strings[124 + Math.abs(random.nextInt() % 3)];
    }

    private static boolean oneOfThreeLocked() {
        int c = 0;
        // True only when exactly one of entries 21, 22 and 23 is locked. None, two or three locked
        // all give false.
        for (int i = 21; i < 24; i++) {
            if (!unlocked[i])
                c++;
        }
        if (c == 1)
            return true;
        else
            return false;
    }

    private void loadStep(Graphics g)
    {
        // The background and the bar outline are drawn only on a full redraw. The progress fill is
        // redrawn after every step.
        if(fullRedraw)
        {
            drawTitleBg(g);
            drawMovesLimitBar(g);
            glSprite.setImageOffsets(g, 0, 120, 160, 0, 0, 0);
        }
        try
        {
            // The switch reads the old value, and the counter advances even when a step throws. A
            // failing resource is skipped rather than retried. Past step 10 the default branch
            // does nothing.
            switch(frameCounter++)
            {
            case 1: // '\001'
                loadProgress = 10;
                Vector v = new Vector();
                strings = loadStringTable("/DNDE/aboutmaster_2.str");
                for(int i = 1; i < 10; i++)
                    v.addElement(strings[i]);

                strings = loadStringTable("/DNDE/aboutport_2.str");
                aboutLines = new String[v.size()];
                v.copyInto(aboutLines);
                introMinigameStrings = loadStringTable("/DNDE/introminigame_2.str");
                // This table is loaded last so that strings ends up holding the table every other
                // method indexes.
                strings = loadStringTable("/DNDE/strings_2.str");
                break;

            case 2: // '\002'
                loadProgress = 20;
                getCleanName(false);
                loadRecordsStoreFromDevice(false);
                splashImage = loadImage("/DNDE/endemol.png");
                break;

            case 3: // '\003'
                loadProgress = 35;
                setBoardSpriteRes();
                break;

            case 4: // '\004'
                loadProgress = 50;
                loadResourceTable("/DNDE/f");
                altFont = createNumberFont(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\"");
                dataFont = createNumberFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\"");
                createNumberFont(2, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\"");
                clearResourceTable();
                break;

            case 5: // '\005'
                loadProgress = 65;
                loadResourceTable("/DNDE/igms");
                actual = createNumberFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
                clearResourceTable();
                break;

            case 6: // '\006'
                loadProgress = 75;
                loadResourceTable("/DNDE/ab");
                description = createNumberFont(0, 0, null);
                clearResourceTable();
                break;

            case 7: // '\007'
                loadProgress = 75;
                loadResourceTable("/DNDE/igp");
                abStr = createNumberFont(1, 0, null);
                clearResourceTable();
                break;

            case 8: // '\b'
                loadProgress = 100;
                loadResourceTable("/DNDE/ep");
                epSprite = createNumberFont(0, 0, null);
                clearResourceTable();
                break;

            case 9: // '\t'
                loadProgress = 100;
                loadResourceTable("/DNDE/sf");
                moneyFont = createNumberFont(0, 0, "\u00a30123456789,@.ABEGILMNOPR");
                createNumberFont(1, 0, "\u00a30123456789,@.ABEGILMNOPR");
                clearResourceTable();
                break;

            case 10: // '\n'
                loadProgress = 100;
                loadResourceTable("/DNDE/gl");
                glSprite = createNumberFont(1, 0, null);
                clearResourceTable();
                // Leaves the loading state once the last font is built.
                setState(3);
                break;

            default:
                break;
            }
        }
        catch(Exception _ex)
        {}
        drawMovesLimitBar(g);
        repaintNeeded = true;
    }

    private void loadGameStep(Graphics graphics) {
        drawTitleBg(graphics);
        drawMovesLimitBar(graphics);
        if (frameCounter >= 0) {
            // The amount shown changes per step. Counter 0 reads moneyValues[9], counter 3 reads
            // [15] and counter 8 reads [25].
            dataFont.drawTextBox(graphics,
                    formatMoney(new StringBuffer().append("\u00a3").append(moneyValues[frameCounter * 2 + 9]).toString()),
                    0, 281, 240, 0, 12, 3);
        } else {
            // With the counter at -1, the fixed amount moneyValues[3] is shown instead.
            dataFont.drawTextBox(graphics,
                    formatMoney(new StringBuffer().append("\u00a3").append(moneyValues[3]).toString()), 0, 281, 240, 0,
                    12, 3);
        }
        drawMovesLimitBar(graphics);
        try {
            // startNewGame sets the counter to -1, so the calls at -1 and 0 only draw the screen.
            // Loading starts at step 1.
            switch (frameCounter++) {
                case 1:
                    resourcesDirty = true;
                    epSprite = null;
                    loadResourceTable("/DNDE/w");
                    wLayerSprite = createNumberFont(2, 0, null);
                    wBaseSprite = createNumberFont(1, 0, null);
                    clearResourceTable();
                    break;
                case 2:
                    loadProgress = 30;
                    loadResourceTable("/DNDE/b");
                    bSprite = createNumberFont(0, 0, null);
                    clearResourceTable();
                    break;
                case 3:
                    loadProgress = 40;
                    loadResourceTable("/DNDE/cb");
                    cbSprite = createNumberFont(0, 0, null);
                    clearResourceTable();
                    break;
                case 4:
                    loadProgress = 50;
                    loadResourceTable("/DNDE/pt");
                    ptFont = createNumberFont(0, 0, "\u00a30123456789,@.ABEGILMNOPR");
                    ptSprite = createNumberFont(1, 0, null);
                    ptFontSmall = createNumberFont(2, 0, "\u00a30123456789,@.ABEGILMNOPR");
                    clearResourceTable();
                    // Set on the font after it has been built and the table cleared.
                    ptFontSmall.highlight = true;
                    break;
                case 5:
                    loadProgress = 70;
                    loadResourceTable("/DNDE/d");
                    dSprite = createNumberFont(0, 0, null);
                    dSpriteAlt = createNumberFont(1, 0, null);
                    clearResourceTable();
                    break;
                case 6:
                    loadProgress = 90;
                    break;
                case 7:
                    {
                        loadProgress = 100;
                        loadResourceTable("/DNDE/igmus");
                        createNumberFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
                        clearResourceTable();
                        prepareGame();
                        break;
                    }
                case 8:
                    spinCounter = 0;
                    loadResourceTable("/DNDE/s");
                    sSprite = createNumberFont(0, 0, null);
                    clearResourceTable();
                    loadProgress = 100;
                    currentCase = -1;
                    animSpeed = 64;
                    boardOffset = 0;
                    setRound(0);
                    alphaLevel = 128;
                    setState(9);
                    showMessage(64, "", 206, -1);
                    // Resets the shared counter for the next state, which also times the menu
                    // arrows.
                    frameCounter = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        drawSoftkeys(graphics, 42, 42);
        repaintNeeded = true;
    }

    private static void drawMovesLimitBar(Graphics g)
    {
        // Resets the clip to the full 240x320 screen, because callers may leave a narrower clip
        // set.
        g.setClip(0, 0, 240, 320);
        g.setColor(bank);
        g.drawRoundRect(89, 294, 61, 3, 2, 2);
        g.setColor(bgGreen);
        // The fill width scales 0..100 to 0..60 pixels inside the 61-pixel outline. A value of 50
        // gives 30 pixels and 100 gives 60.
        g.fillRect(90, 295, (loadProgress * 60) / 100, 2);
    }


    /**
     * Returns null on any failure instead of throwing, so a font that fails to load only shows up
     * later as a null field. Callers load a resource table before calling this and clear it
     * afterwards, and id picks an entry from the table loaded at that time.
     */
    private static BitmapFont createNumberFont(int id, int flags, String charOrder)
    {
        BitmapFont chimg = null;
        try
        {
            chimg = new BitmapFont(charOrder);
            byte[] bytes = getResourceBytes(id);
            chimg.load(bytes, flags);
            bytes = null;
        }
        catch(Exception _ex) { return null; }

        return chimg;
    }


    private void drawScrolledBmp(Graphics g)
    {

        drawTitleBg(g);
        description.drawMode = 1;
        description.setImageOffsets(g, 2, 120, 160, 0, 0, 0);
    }



    private void cloneBackground(Graphics g)
    {
        // Clips to the panel, one pixel wider on the left for the border. The second clip adds one
        // more pixel on the right and bottom so the border lines drawn below are not cut off.
        g.setClip(centerX - halfWidth - 1, centerY - halfHeight, 1 + 2 * halfWidth + 1, 2 * halfHeight + 1);
        drawTitleBg(g);
        g.setClip(centerX - halfWidth - 1, centerY - halfHeight, 1 + 2 * halfWidth + 1 + 1, 2 * halfHeight + 1 + 1);
        drawScrolledBmp(g);
        g.setColor(-11640626);
        g.drawLine(centerX - halfWidth - 1, centerY - halfHeight, 240, centerY - halfHeight);
        g.drawLine(centerX - halfWidth - 1, centerY + halfHeight, 240, centerY + halfHeight);
        g.setClip(0, 0, 240, 320);
        // Darkens the whole panel band across the screen width.
        thisbgFlash(g, 0, centerY - halfHeight, 240, halfHeight << 1, 128);
    }


    // Darkens the given area with a translucent black overlay, drawn one line at a time.
    private static void thisbgFlash(Graphics g, int x, int y, int w, int h, int alpha)
    {
        int argb[] = new int[w];
        // Masks off everything below the alpha byte, so each pixel is pure black at the given
        // opacity. Alpha 128 gives 0x80000000, which darkens by about half.
        int trans = alpha << 24 & ~0xffffff;
        for(int i = 0; i < w; i++)
            argb[i] = trans;

        // The bound is inclusive, so h + 1 rows are darkened. A height of 230 covers 231 rows.
        for(int i = y; i <= y + h; i++)
            g.drawRGB(argb, 0, w, x, i, w, 1, true);

    }

    private void drawMainMenu(Graphics graphics) {
        scrollLine = 0;
        menuItems = mainMenuItems;
        refreshMenu();
        int i = 0;
        if (fullRedraw) {
            drawScrolledBmp(graphics);
            menuRedraw = true;
            fullRedraw = false;
            menuDirty = false;
        }
        // While the panel is still opening, only the panel is redrawn each frame and no items
        // appear. Items are drawn once halfHeight reaches 115.
        if (halfHeight != 115) {
            cloneBackground(graphics);
        } else if (menuRedraw) {
            cloneBackground(graphics);
            String title = strings[195];
            // Subtraction binds before the shift, so x is (240 - width) / 2, which centres the
            // text.
            dataFont.drawString(graphics, new StringBuffer().append(title).append(" ").append(savedRound).toString(),
                    240 - dataFont.stringWidth(new StringBuffer().append(title).append(" ").append(savedRound).toString()) >> 1, 20);
            menuRedraw = false;
            // The full item redraw happens once after the panel opens. Later frames repaint only
            // the arrows of the current and previous selection.
            for (; i < menuItems.length && halfHeight == 115; i++) {
                String label = "";
                int labelWidth;
                if (menuItems[i] != 1) {
                    label = menuLabel(menuItems[i]);
                    labelWidth = dataFont.stringWidth(label);
                } else {
                    // Item 1 is drawn as an image rather than as text, so its width is the fixed
                    // 203 pixels.
                    labelWidth = 203;
                }
                int labelX = 240 - labelWidth >> 1;
                int itemY = menuItemY(i);
                if (selection == i) {
                    // blinkIndex bounces between 0 and the last index of blinkSteps.
                    if (!blinkDescending) {
                        blinkIndex++;
                        if (blinkIndex >= blinkSteps.length) {
                            blinkIndex = blinkSteps.length - 1;
                            blinkDescending = true;
                        }
                    } else {
                        blinkIndex--;
                        if (blinkIndex <= 0) {
                            blinkIndex = 0;
                            blinkDescending = false;
                        }
                    }
                    drawSelectionArrows(graphics, 0, labelX, itemY, labelWidth, 1);
                }
                if (menuItems[i] != 1) {
                    dataFont.drawString(graphics, label, labelX, itemY);
                } else {
                    try {
                        abStr.drawFrame(graphics, 0, 0, 120, itemY, 0, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            int selectedWidth;
            if (menuItems[selection] == 1) {
                selectedWidth = 203;
            } else {
                String label = menuLabel(menuItems[selection]);
                selectedWidth = dataFont.stringWidth(label);
            }
            drawSelectionArrows(graphics, 0, 240 - selectedWidth >> 1, menuItemY(selection), selectedWidth, 1);
            if (previousSelection != selection) {
                int previousWidth;
                if (menuItems[previousSelection] == 1) {
                    previousWidth = 203;
                } else {
                    String label = menuLabel(menuItems[previousSelection]);
                    previousWidth = dataFont.stringWidth(label);
                }
                drawSelectionArrows(graphics, 0, 240 - previousWidth >> 1, menuItemY(previousSelection), previousWidth, 0);
                previousSelection = selection;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (halfHeight == 115) {
            drawSoftkeys(graphics, 36, 42);
        } else if (halfWidth == 120) {
            halfHeight += 6;
            if (halfHeight >= 115) {
                halfHeight = 115;
                menuRedraw = true;
            }
        } else {
            drawSoftkeys(graphics, 42, 42);
            halfWidth += 10;
            if (halfWidth >= 120) {
                halfWidth = 120;
            }
        }
        repaintNeeded = true;
    }

    /**
     * Items are 22 pixels apart and centred on y 160. With an odd count of 5, index 2 gives 152.
     * With an even count of 4, index 0 gives 119 and index 2 gives 163.
     */
    private int menuItemY(int index) {
        if (menuItems.length % 2 == 1) {
            return 160 - ((menuItems.length >> 1) - index) * 22 - 8;
        }
        return 160 - ((menuItems.length >> 1) - index) * 22 + 3;
    }

    private static String menuLabel(int id) {
        String s = strings[id];
        // Item 10 gets its on or off suffix from soundOn.
        if (id == 10) {
            if (soundOn) {
                s = new StringBuffer().append(s).append(" AN").toString();
            } else {
                s = new StringBuffer().append(s).append(" AUS").toString();
            }
        }
        return s;
    }

    private void drawSelectionArrows(Graphics graphics, int frame, int left, int top, int width, int active) {
        width += 2;
        // This shares frameCounter with the loaders. The arrow moves 2 pixels only after more than
        // four calls, swings between 0 and 4, then reverses. Only an active call advances it.
        if (active == 1 && frameCounter++ > 4) {
            frameCounter = 0;
            if (arrowReturning) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowReturning = false;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowReturning = true;
                }
            }
        }
        // The erase strip widens with the arrow: offset 0 gives 10, offset 4 gives 26.
        int gap = 8 + arrowOffset * 4 + 2;
        // Restores the background left of the label before drawing. An inactive call (active 0)
        // only erases, which clears the arrows of the old selection.
        graphics.setClip(left - gap - 8, top, gap + 8, 14);
        drawTitleBg(graphics);
        graphics.setClip(left - gap - 8, top, gap + 9, 23);
        drawScrolledBmp(graphics);
        thisbgFlash(graphics, left - gap - 8, top, gap + 9, 23, 128);
        if (active == 1) {
            // Items 4 and 5 use the toggle icon instead of the arrow frame, on both sides.
            if (menuItems[selection] != 4 && menuItems[selection] != 5) {
                dataFont.drawFrame(graphics, 1, frame, left - 8 - arrowOffset - 2, top, 0, 0, 0);
            } else {
                drawToggleIcon(graphics, left - 8 - arrowOffset - 8, top, 0);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(left + width, top, gap, 14);
        drawTitleBg(graphics);
        graphics.setClip(left + width, top, gap + 9, 23);
        drawScrolledBmp(graphics);
        thisbgFlash(graphics, left + width, top, gap + 9, 23, 128);
        if (active == 1) {
            if (menuItems[selection] != 4 && menuItems[selection] != 5) {
                dataFont.drawFrame(graphics, 1, frame, left + width + 8 + arrowOffset, top, 1, 0, 0);
            } else {
                drawToggleIcon(graphics, left + width + 8 + arrowOffset - 6, top, 0);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void handleMenuKey() {
        // Keys are ignored until the opening animation has finished.
        if (halfHeight != 115) {
            return;
        }
        switch (keyCode) {
            case 3:
            case 13:
                previousSelection = selection;
                // Moving up from the first item wraps to the last, and moving down from the last
                // wraps to the first.
                selection--;
                if (selection < 0) {
                    selection = menuItems.length - 1;
                }
                repaintNeeded = true;
                return;
            case 6:
            case 17:
            case 18:
                selectMenuItem();
                repaintNeeded = true;
                break;
            case 9:
            case 14:
                previousSelection = selection;
                selection++;
                if (selection > menuItems.length - 1) {
                    selection = 0;
                }
                repaintNeeded = true;
                return;
            default:
                break;
        }
    }

    private void startNewGame() {
        getCleanName(false);
        optionFlag = savedOption;
        entryIndex = 0;
        setState(18);
        loadProgress = 5;
        // Set to -1 so that loadGameStep spends two calls drawing before its first loading step.
        frameCounter = -1;
        x = 0;
        y = 0;
        targetIndex = -1;
        entryDone = false;
    }

    private void selectMenuItem() {
        introShown = false;
        resourcesDirty = true;
        menuDirty = true;
        lastMenuSelection = selection;
        switch (menuItems[selection]) {
            case 1:
                try {
                    GameMidlet.openPromo();
                } catch (Exception e) {}
                // Input is re-enabled here because no state change follows.
                GameCanvas.inputAllowed = true;
                return;
            case 2:
                // With no saved round and no saved score, this choice does nothing except
                // re-enable input.
                if (savedRound == 0 && savedScore == 0L) {
                    GameCanvas.inputAllowed = true;
                    return;
                }
                startNewGame();
                resumeMode = false;
                playSound(9);
                return;
            case 6:
                setState(26);
                selection = 10;
                playSound(9);
                return;
            case 7:
                selection = 0;
                setState(23);
                playSound(9);
                return;
            case 8:
                setState(15);
                playSound(9);
                return;
            case 9:
                setState(16);
                playSound(9);
                break;
            default:
                break;
        }
    }

    private void countCompletedRows() {
        completedRows = 0;
        // scores is read as 4 rows of 5. Counting stops at the first row that holds a zero, so
        // full rows after a gap do not count. For example, rows 0 and 1 full with a zero in row 2
        // gives 2.
        for (int row = 0; row < 4; row++) {
            int complete = 1;
            for (int column = 0; column < 5; column++) {
                if (scores[column + row * 5] == 0) {
                    complete = 0;
                    break;
                }
            }
            if (complete == 0) {
                break;
            }
            completedRows++;
        }
        // Forces three rows and fills every zero among the first 19 entries with 250000. Entry 19
        // is left as it is.
        if (cheatMode) {
            completedRows = 3;
            for (int i = 0; i < 19; i++) {
                if (scores[i] == 0) {
                    scores[i] = 250000;
                }
            }
        }
    }

    private void drawAbout(Graphics graphics) {
        drawTitleBg(graphics);
        drawTitle(graphics, strings[8], 2);
        int lineY = 72;
        // Shows 11 lines per page, 16 pixels apart starting at y 72, and stops after the last
        // line.
        for (int line = scrollLine; line < scrollLine + 11; line++) {
            String s;
            if (line == 1) {
                s = new StringBuffer().append(aboutLines[line]).append(versionText).toString();
            } else {
                s = aboutLines[line];
            }
            // A line holding only "^" is left blank but still takes up its row.
            if (!s.equals("^")) {
                dataFont.drawTextBox(graphics, s, 0, lineY, 240, 320, 12, 17);
            }
            lineY += 16;
            if (line + 1 >= aboutLines.length) {
                break;
            }
        }
        canScrollUp = true;
        canScrollDown = true;
        if (scrollLine <= 0) {
            canScrollUp = false;
        }
        if (scrollLine + 11 >= aboutLines.length) {
            canScrollDown = false;
        }
        graphics.setColor(-1);
        drawScrollArrows(graphics, 125, 280, 125, 280, 10, canScrollDown, canScrollUp, 4);
        drawSoftkeys(graphics, 42, 37);
    }

    private void handleAboutKey() {
        switch (keyCode) {
            case 5:
            case 15:
                if (canScrollUp) {
                    if (scrollLine >= 0) {
                        scrollLine -= 11;
                    }
                    repaintNeeded = true;
                }
                break;
            case 7:
            case 16:
                if (canScrollDown) {
                    scrollLine += 11;
                    repaintNeeded = true;
                }
                break;
            case 19:
                setState(7);
                repaintNeeded = true;
                break;
            default:
                break;
        }
        // Clears the key so the same press is not handled again on the next frame.
        keyCode = -1;
    }
}
