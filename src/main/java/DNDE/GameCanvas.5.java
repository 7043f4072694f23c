package DNDE;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean active = false;
    public static boolean needsRedraw = true;
    static boolean stateChanged = false;
    long lastLoadTime = 0L;
    public static int keyCode = -1;
    static int[] specialKeyCodes = {-34, -35, -37};
    public static final int[] diffMultTable = {2, 21, 22, 21, 2};
    public static final int[] diffMaxDelayTable = {4, 1, 40, 2, 10};
    public static final int[] columnMaxTable = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] rowMaxTable = {12, 11, 10, 9, 7, 8};
    public static int menuID = 0;
    public static int previousMenuID = GameCanvas.menuID;
    private static int messageTimer = 0;
    private static boolean fullRedraw = true;
    boolean slideIn = true;
    private static int animCounter;
    private static int coinFrame;
    boolean isWinner = false;
    public static int blinkCounter;
    public static int prizeOffsetX;
    public static int prizeOffsetY;
    public static final int[] sparkleColors;
    int slideX = -65;
    boolean resultShown = false;
    private int introStep = 0;
    public Image back = null;
    Graphics G1 = null;
    boolean pendingContinue = false;
    int scrollOffset = 0;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private boolean smallWinSound = false;
    private boolean bigWinSound = false;
    private BitmapFont extraSprite = null;
    public static final int[] offsetTable;
    private static final int[] layoutTable;
    public static int arrowOffset;
    int savedMenuItem = 0;
    int[] data;
    int dataIndex = 0;
    int dataLength = 0;
    char lastChar = ' ';
    int charIndex = 0;
    private RecordStore recordStore = null;
    private boolean jackpotMode = false;
    private int[] history = new int[20];
    private int historyCount = 0;
    BitmapFont logoSprite = null;
    private static int returnState;
    boolean inGameMenu = false;
    boolean gamePending = false;
    int counter = 0;
    private static int[] scratch;
    static String[] texts;
    int currentSound = -1;
    public static int nextScreen;
    public static int dialogMode;
    public static boolean soundOn;
    public static String[] messageLines;
    public static int frameTimer;
    public int selectedItem = 0;
    public static Random random;
    public static int visibleLines;
    public static int firstLine;
    public static BitmapFont textFont;
    private Image backgroundImage = null;
    private BitmapFont menuFont = null;
    private BitmapFont messageFont = null;
    private BitmapFont panelSprite = null;
    private BitmapFont iconSprite = null;
    private BitmapFont prizeFont = null;
    private BitmapFont currencyFont = null;
    private BitmapFont coinSprite = null;
    private BitmapFont titleSprite = null;
    private BitmapFont frameSprite = null;
    private BitmapFont pointerSprite = null;
    private BitmapFont effectSprite = null;
    private BitmapFont buttonSprite = null;
    private static BitmapFont cardSprite;
    private static BitmapFont prizeSprite;
    private static BitmapFont resultSprite;
    private int startStep = 1;
    private static boolean revealActive;
    private static boolean revealDone;
    private static int prizeIndex;
    private static int cursorSpriteID;
    public static final int[] prizeLevels;
    public static final int[][] prizeGrid;
    public static final int[] prizeValues;
    public static final int prizeCount;
    private static int selRow;
    private static int selCol;
    private static int openRow;
    private static int openCol;
    public static int totalWin;
    public static int credit;
    public static boolean bonusActive;
    int bonusCounter = 0;
    private int revealFrame = 2;

    private void drawResultScreen(Graphics graphics) {
        needsRedraw = true;
        fullRedraw = false;
        // The counter moves the screen on one intro stage every 21 frames and stops at stage 3.
        // Setting frameTimer to 21 elsewhere makes the next frame advance straight away.
        if (frameTimer++ > 20 && introStep < 3) {
            frameTimer = 0;
            introStep++;
        }
        // Resources load only while resultSprite is null. releaseResultScreen nulls it, so each
        // new result screen loads them again. Each loadSprite call sits between loadResourceTable
        // and clearResourceTable for its own table.
        if (resultSprite == null) {
            back = Image.createImage(240, 320);
            this.G1 = back.getGraphics();
            loadResourceTable("/DNDE/c");
            resultSprite = loadSprite(0, 0, null);
            clearResourceTable();
            loadResourceTable("/DNDE/cf");
            currencyFont = loadSprite(0, 0, "\u00a30123456789,@.ABEGILMNOPR");
            clearResourceTable();
            lastLoadTime = System.currentTimeMillis();
        }
        try {
            int unusedX = 0;
            int unusedY = 0;
            int target;
            int won;
            // values above index 2 are whole pounds, the rest pence
            if (prizeIndex > 2) {
                // Above index 2 the target is scaled up to pence and the win is cut down to whole
                // pounds. For example, a value of 5 gives a target of 500, and a totalWin of 730
                // gives won = 7.
                target = prizeValues[Math.abs(prizeIndex)] * 100;
                won = totalWin / 100;
            } else {
                target = prizeValues[Math.abs(prizeIndex)];
                won = totalWin;
            }
            int[] amounts = {target, totalWin};
            Object unused = null;
            // The two modes compare in opposite directions. A loss clears slideIn, so the coin
            // slide-in never starts.
            if (jackpotMode) {
                if (won >= prizeValues[Math.abs(prizeIndex)]) {
                    isWinner = true;
                } else {
                    isWinner = false;
                    slideIn = false;
                }
            } else if (prizeValues[Math.abs(prizeIndex)] >= won) {
                isWinner = true;
            } else {
                isWinner = false;
                slideIn = false;
            }
            if (introStep == 0) {
                drawBackground(this.G1);
                drawHeader(this.G1);
                String s = texts[jackpotMode ? 147 : 144];
                textFont.drawString(this.G1, s, 240 - textFont.stringWidth(s) >> 1, 6);
                String s1 = texts[jackpotMode ? 148 : 145];
                textFont.drawString(this.G1, s1, 240 - textFont.stringWidth(s1) >> 1, 26);
                String amount;
                String grouped = groupDigits(amount = formatAmount(totalWin));
                currencyFont.drawString(this.G1, grouped, 240 - currencyFont.stringWidth(grouped) >> 1, 46);
            } else if (introStep == 1) {
                String s = texts[150];
                textFont.drawString(this.G1, s, 240 - textFont.stringWidth(s) >> 1, 160);
                String s1 = texts[151];
                textFont.drawString(this.G1, s1, 240 - textFont.stringWidth(s1) >> 1, 180);
                // The continue request is used once: it is cleared before the intro resources are
                // freed and the reveal is prepared.
                if (pendingContinue) {
                    pendingContinue = false;
                    freeIntroResources();
                    preparePrizeReveal();
                }
            } else if (introStep == 2) {
                // Only the band behind the prize box is repainted. The clip is then reset so later
                // text can reach the whole screen.
                this.G1.setClip(0, 85, 240, 150);
                drawBackground(this.G1);
                drawHeader(this.G1);
                this.G1.setClip(0, 0, 240, 320);
                if (jackpotMode) {
                    String s = formatAmount(credit);
                    textFont.drawString(this.G1, groupDigits(s), 240 - textFont.stringWidth(s) >> 1, 288);
                    String s1 = texts[152];
                    textFont.drawString(this.G1, s1, 240 - textFont.stringWidth(s1) >> 1, 272);
                }
                drawPrizeBox(this.G1);
                // This makes the check at the top pass on the next frame, so stage 3 follows after
                // one frame.
                frameTimer = 21;
            } else if (introStep == 3 && revealActive) {
                drawPrizeBox(this.G1);
            }
            // While the reveal runs, only the back buffer is shown and no overlays are drawn.
            if (!revealActive) {
                graphics.drawImage(back, 0, 0, 20);
                // G1 points at the screen until it is restored below. It must point back at the
                // back buffer before the next frame's stages draw into it.
                Graphics saved = this.G1;
                this.G1 = graphics;
                if (isWinner && !revealActive) {
                    // scatter coloured sparkles over the screen
                    for (int round = 0; round < 10; round++) {
                        for (int color = 0; color < 10; color++) {
                            this.G1.setColor(sparkleColors[color]);
                            // Each sparkle's x is in -3..236 and its y is in -3..316, so a 3-pixel
                            // dot can sit partly off the left or top edge.
                            this.G1.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3,
                                    3, 0, 360);
                        }
                    }
                    drawPrizeBox(this.G1);
                }
                if (!revealActive) {
                    if (isWinner) {
                        // blinkCounter runs 0..11 and is then reset. The winner sprite shows frame
                        // 0 for counts under 5 and frame 1 after that.
                        if (blinkCounter < 5) {
                            resultSprite.drawFrame(this.G1, 0, 120, 251, 0, 0, 0);
                        } else {
                            resultSprite.drawFrame(this.G1, 1, 120, 251, 0, 0, 0);
                        }
                    } else {
                        // The sound is started only when it is not already current, so it is not
                        // restarted every frame.
                        if (currentSound != 11) {
                            playSound(11);
                        }
                        resultSprite.drawFrame(this.G1, 2, 120, 251, 0, 0, 0);
                    }
                }
                if (!revealActive && !resultShown) {
                    if (blinkCounter++ < 5) {
                        String s = texts[50];
                        textFont.drawString(this.G1, s, 240 - textFont.stringWidth(s) >> 1, 304);
                    } else if (blinkCounter > 10) {
                        blinkCounter = 0;
                    }
                }
                if (!revealActive && resultShown) {
                    if (isWinner && slideIn) {
                        // From -65 the coin moves 10 pixels per step: -55, -45 ... -5, then 5,
                        // which is clamped to 0 and ends the slide.
                        if (frameTimer++ > 1) {
                            slideX += 10;
                        }
                        if (slideX >= 0) {
                            slideX = 0;
                            slideIn = false;
                        }
                    }
                    if (isWinner) {
                        coinSprite.drawFrame(this.G1, 26, slideX, 150, 0, 0, 0);
                        if (!slideIn) {
                            this.G1.setClip(38, 165, 42, 43);
                            coinSprite.drawAnimFrame(this.G1, 28, coinFrame, 0, 150, 0, 0, 0);
                            updateCoinAnimation();
                            this.G1.setClip(0, 0, 240, 320);
                        }
                    } else {
                        slideIn = false;
                    }
                    if (!slideIn) {
                        // A null messageLines asks for the text to be wrapped again.
                        // onResultConfirm clears it for this reason.
                        if (messageLines == null) {
                            if (!jackpotMode) {
                                messageLines = messageFont.wrapText(texts[168], 214);
                            } else {
                                String amount;
                                String pounds = formatCurrency(groupDigits(amount = formatAmount(totalWin)));
                                messageLines = messageFont.wrapText(new StringBuffer().append(texts[169]).append(" ").append(pounds).toString(), 214);
                            }
                            firstLine = 0;
                            visibleLines = messageLines.length;
                        }
                        // For example, 2 lines give textHeight 40. The panel then sits at y = 150
                        // - 48 = 102 with height 44, so its bottom is at 146.
                        int textHeight = visibleLines * 16 + 8;
                        drawScrollPanel(this.G1, messageLines, 13, 150 - textHeight - 4 - 4, 214, textHeight + 4);
                        if (blinkCounter++ < 5) {
                            String s = texts[50];
                            textFont.drawString(this.G1, s, 240 - textFont.stringWidth(s) >> 1, 304);
                        } else if (blinkCounter > 10) {
                            blinkCounter = 0;
                        }
                    }
                }
                this.G1 = saved;
            } else {
                graphics.drawImage(back, 0, 0, 20);
            }
        } catch (Exception e) {}
        if (!revealActive && isWinner && currentSound != 1) {
            playSound(1);
        }
    }

    /**
     * Amounts under 100 become pence, such as 99 becoming "99P". From 100 up only whole pounds are
     * shown, and the pence are dropped: 250 becomes "£2".
     */
    private static String formatAmount(int amount) {
        String pence = "P";
        String pound = "\u00a3";
        if (amount < 100) {
            return new StringBuffer().append(amount).append(pence).toString();
        }
        return new StringBuffer().append(pound).append(amount / 100).toString();
    }

    /**
     * A digit followed by P becomes a pound amount with a comma. "5P" becomes "£0,05" and "45P"
     * becomes "£0,45". A string starting with £ is rebuilt with the same content. Strings of one
     * character are returned unchanged.
     */
    public static String formatCurrency(String s) {
        int length;
        if ((length = s.length()) > 1) {
            if (s.charAt(length - 1) == 'P' && s.charAt(length - 2) >= '0' && s.charAt(length - 2) <= '9') {
                if (length <= 2) {
                    s = new StringBuffer().append("\u00a30,0").append(s.substring(0, length - 1)).toString();
                } else {
                    s = new StringBuffer().append("\u00a30,").append(s.substring(0, length - 1)).toString();
                }
            } else if (s.charAt(0) == '\u00a3') {
                s = new StringBuffer().append("\u00a3").append(s.substring(1)).toString();
            }
        }
        return s;
    }

    /**
     * A dot goes before the last three characters once the string is 5 long, and again three
     * places further left at 8. The currency sign counts toward the length. "£1234" becomes
     * "£1.234" and "£1234567" becomes "£1.234.567". The second insert uses the original length,
     * which stays valid because the first dot lies to its right.
     */
    private static String groupDigits(String s) {
        StringBuffer buffer = new StringBuffer(s);
        if (s.length() >= 5) {
            buffer.insert(s.length() - 3, '.');
            if (s.length() >= 8) {
                buffer.insert(s.length() - 6, '.');
            }
        }
        return new String(buffer);
    }

    /**
     * For a winner, the first confirm during the slide only marks the result shown and forces the
     * text to wrap again. Leaving needs the reveal at frame 12 or later and the slide finished.
     */
    private void onResultConfirm() {
        if (!revealActive && slideIn && !resultShown && isWinner) {
            messageLines = null;
            visibleLines = 2;
            resultShown = true;
            return;
        }
        if (revealFrame >= 12 && !revealActive && !slideIn) {
            stopSound();
            returnToMenu();
        }
    }

    /**
     * selectedItem goes back to the entry saved before the result screen. Resources are dropped
     * before System.gc so the collector can reclaim them.
     */
    private void returnToMenu() {
        menuID = -1;
        selectedItem = savedMenuItem;
        releaseResultScreen();
        System.gc();
        stateChanged = true;
        keyCode = -1;
        needsRedraw = true;
    }

    /**
     * Every sprite and font is nulled so the next screen reloads them. The animation state goes
     * back to its starting values: slideX -65, stage 0, reveal off.
     */
    private void releaseResultScreen() {
        backgroundImage = null;
        titleSprite = null;
        back = null;
        effectSprite = null;
        extraSprite = null;
        introStep = 0;
        resultShown = false;
        slideX = -65;
        frameTimer = 0;
        revealDone = false;
        bonusCounter = 0;
        bonusActive = false;
        revealActive = false;
        titleSprite = null;
        cardSprite = null;
        resultSprite = null;
        prizeSprite = null;
        panelSprite = null;
        effectSprite = null;
        currencyFont = null;
        pointerSprite = null;
        iconSprite = null;
        frameSprite = null;
        buttonSprite = null;
        prizeFont = null;
        coinSprite = null;
        prizeOffsetY = 12;
    }

    /**
     * Each call advances revealFrame by one, because frameTimer++ >= 0 always holds, until it
     * reaches 12.
     */
    private void drawPrizeBox(Graphics graphics) {
        graphics.setColor(-1188417);
        graphics.drawRect(38, 83, 163, 153);
        graphics.setColor(-7178423);
        graphics.drawRect(39, 84, 161, 151);
        graphics.setColor(0);
        graphics.fillRect(40, 85, 160, 150);
        prizeSprite.drawFrame(graphics, revealFrame, 101 + prizeOffsetX, 145 + prizeOffsetY, 0, 0, 0);
        // Before frame 9 an icon is drawn over the box. The icon ids are 1-based, so 69 + id - 1
        // selects the sprite frame.
        if (revealFrame < 9) {
            if (dialogMode == 9) {
                prizeSprite.drawFrame(graphics, 69 + cursorSpriteID - 1, 101 + prizeOffsetX, 145 + prizeOffsetY, 0, 0, 0);
            } else {
                prizeSprite.drawFrame(graphics, 69 + prizeGrid[selRow][selCol] - 1, 101 + prizeOffsetX, 145 + prizeOffsetY, 0, 0, 0);
            }
        }
        // At frame 10 the cost is formatted but not drawn. It appears from frame 11.
        if (revealFrame == 10) {
            formatSelectedCost();
            Object unused = null;
            int unusedX = 0;
            int unusedY = 0;
            graphics.setClip(0, 0, 240, 320);
        } else if (revealFrame > 10) {
            String s = formatSelectedCost();
            int textX = 106 - (prizeFont.stringWidth(s) >> 1) + prizeOffsetX;
            int textY = 158 + prizeOffsetY;
            prizeFont.drawString(graphics, s, 0 + textX - 3, 0 + textY - 3 + 1);
        }
        if (revealFrame < 12) {
            if (frameTimer++ >= 0) {
                frameTimer = 0;
                revealFrame++;
                return;
            }
        } else if (dialogMode == 9) {
            if (frameTimer++ > 1) {
                revealActive = false;
                return;
            }
        } else if (frameTimer++ > 14) {
            if (dialogMode == 2) {
                revealFrame = 2;
                revealActive = false;
                restartReveal();
                return;
            }
        } else if (frameTimer++ > 1 && dialogMode != 9) {
            // Prize levels under 13 play sound 4 and higher levels play sound 5. Each is started
            // only if it is not already current.
            if (prizeLevels[prizeGrid[openRow][openCol] - 1] < 13) {
                if (currentSound != 4) {
                    playSound(4);
                    smallWinSound = true;
                    return;
                }
            } else if (currentSound != 5) {
                playSound(5);
                bigWinSound = true;
            }
        }
    }

    /**
     * prizeGrid holds 1-based indices into prizeLevels, and the level indexes prizeValues. Levels
     * under 3 show as pence with a P, higher ones with a leading £, then digits are grouped.
     */
    private String formatColumnCost(int row, int column) {
        String s = new StringBuffer().append("").append(prizeValues[prizeLevels[prizeGrid[row][column] - 1]]).toString();
        String s1;
        if (prizeLevels[prizeGrid[row][column] - 1] < 3) {
            s1 = new StringBuffer().append(s).append("P").toString();
        } else {
            s1 = new StringBuffer().append("\u00a3").append(s).toString();
        }
        return groupDigits(s1);
    }

    private String formatSelectedCost() {
        Object unused = null;
        String s;
        if (dialogMode != 9) {
            s = formatColumnCost(selRow, selCol);
        } else {
            int unusedIndex = 0;
            String raw;
            if (prizeIndex > 2) {
                int value;
                // Because the value is multiplied by 100, it only reaches the pence branch when it
                // is 0.
                raw = (value = prizeValues[Math.abs(prizeIndex)] * 100) < 100 ? new StringBuffer().append(value).append("P").toString()
                        : new StringBuffer().append("\u00a3").append(value / 100).toString();
            } else {
                int value = prizeValues[Math.abs(prizeIndex)];
                raw = new StringBuffer().append(value).append("P").toString();
            }
            s = groupDigits(raw);
        }
        return s;
    }

    private void loadMenuFont() {
        loadResourceTable("/DNDE/igms");
        menuFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
        clearResourceTable();
        lastLoadTime = System.currentTimeMillis();
    }

    private void drawMainMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (menuFont == null) {
            loadMenuFont();
        }
        drawBackground(graphics);
        drawHeader(graphics);
        // Items 16..21 fill rows 0..5 at y = 150 - (2 - row) * 27. That puts row 0 at 96, row 2 at
        // 150 and row 5 at 231.
        int item = 16;
        int row = 0;
        while (item <= 21) {
            String s = texts[item];
            // The sound entry gets a suffix that follows soundOn.
            if (item == 18) {
                if (soundOn) {
                    s = new StringBuffer().append(s).append(" AN").toString();
                } else {
                    s = new StringBuffer().append(s).append(" AUS").toString();
                }
            }
            int width;
            // Item 16 is drawn as the logo sprite, so its width is fixed at 203 rather than
            // measured.
            if (item == 16) {
                width = 203;
            } else {
                width = textFont.stringWidth(s);
            }
            int x = 120 - (width >> 1);
            int y = 160 - (2 - row) * 27 - 10;
            if (item == 16) {
                logoSprite.drawAnimFrame(graphics, 0, 0, 120, y, 0, 0, 0);
            } else {
                textFont.drawString(graphics, s, x, y);
            }
            if (selectedItem == item) {
                // arrows on both sides of the selected entry
                textFont.drawAnimFrame(graphics, 1, 0, x - 8 - arrowOffset - 3, y, 0, 0, 0);
                textFont.drawAnimFrame(graphics, 1, 0, x + width + 8 + arrowOffset + 3, y, 1, 0, 0);
                // arrowOffset is pushed outward by animateArrows, so the side arrows move each
                // frame.
                animateArrows(5);
            }
            item++;
            row++;
        }
        drawSoftKeys(graphics, 36, 42);
        needsRedraw = true;
    }

    private void handleMainMenuKey() {
        switch (keyCode) {
            // Up and down keys wrap the selection within 16..21.
            case 3:
            case 13:
                selectedItem--;
                if (selectedItem < 16) {
                    selectedItem = 21;
                }
                needsRedraw = true;
                return;
            case 6:
            case 17:
            case 18:
                selectMainMenuItem();
                needsRedraw = true;
                break;
            case 9:
            case 14:
                selectedItem++;
                if (selectedItem > 21) {
                    selectedItem = 16;
                }
                needsRedraw = true;
                return;
            default:
                break;
        }
    }

    private void selectMainMenuItem() {
        switch (selectedItem) {
            case 16:
                try {
                    Launcher.launch();
                } catch (Exception e) {}
                GameCanvas.stateChanged = true;
                break;
            case 17:
                slideIn = true;
                if (inGameMenu) {
                    nextScreen = 8;
                    playSound(9);
                    break;
                }
                if (menuID != 2) {
                    fullRedraw = true;
                } else if (revealFrame <= 2) {
                    startStep = 1;
                }
                enterMenu(previousMenuID);
                break;
            case 18:
                soundOn = !soundOn;
                if (!soundOn) {
                    stopSound();
                }
                if (inGameMenu) {
                    playSound(9);
                }
                break;
            case 19:
                slideIn = true;
                selectedItem = 0;
                nextScreen = 23;
                if (inGameMenu) {
                    playSound(9);
                }
                break;
            case 20:
                if (inGameMenu) {
                    nextScreen = 22;
                    playSound(9);
                    break;
                }
                dialogMode = 6;
                break;
            case 21:
                nextScreen = 16;
                if (inGameMenu) {
                    playSound(9);
                }
                break;
            default:
                break;
        }
        // Any dialogMode above 1 set by the choice above also plays sound 9.
        if (dialogMode > 1) {
            playSound(9);
        }
    }

    private void drawConfirmScreen(Graphics graphics) {
        drawBackground(graphics);
        String s = texts[23];
        textFont.drawString(graphics, s, 120 - (textFont.stringWidth(s) >> 1), 153);
        drawSoftKeys(graphics, 43, 44);
    }

    private void handleConfirmKey() {
        // Key 18 leaves to the menu and resets the game flags. Key 19 either goes to screen 21 or
        // sets dialogMode 5. Other keys return without a redraw.
        if (keyCode == 18) {
            menuID = -1;
            dialogMode = 0;
            selectedItem = savedMenuItem;
            scrollOffset = -10;
            startTransition(20);
            inGameMenu = false;
            gamePending = false;
            returnState = 1;
            releaseResultScreen();
        } else {
            if (keyCode != 19) {
                return;
            }
            if (inGameMenu) {
                nextScreen = 21;
            } else {
                dialogMode = 5;
            }
        }
        needsRedraw = true;
    }

    private void openMessageBox(int textId, String text, int width, int lineCount) {
        messageLines = null;
        // A textId of -1 means only the given text is shown. Otherwise the text is appended to
        // texts[textId]. Wrapping keeps 6 pixels spare inside the width.
        if (textId != -1) {
            messageLines = messageFont.wrapText(new StringBuffer().append(texts[textId]).append(text).toString(), width - 6);
        } else {
            messageLines = messageFont.wrapText(text, width - 6);
        }
        // A lineCount of -1 shows every wrapped line.
        if (lineCount == -1) {
            GameCanvas.visibleLines = messageLines.length;
        } else {
            GameCanvas.visibleLines = lineCount;
        }
        firstLine = 0;
        // The box is centred on x = 120 and ends 5 pixels above y = 85. For example, 3 lines at
        // width 200 give height 60, boxX 20 and boxY 20.
        int height = GameCanvas.visibleLines * 16 + 12;
        boxX = 120 - (width >> 1);
        boxY = 85 - height - 1 - 4;
        GameCanvas.boxWidth = width;
        boxHeight = height;
        messageTimer = 0;
        fullRedraw = true;
    }

    private void drawMessageBox(Graphics graphics, int x, int y, int width, int height) {
        // The playfield strip under the box is repainted first, so an earlier, larger box leaves
        // no trace.
        graphics.setClip(x - 4, 1, width + 8, 90);
        drawPlayfield(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawFrame(graphics, x, y, width, height);
        drawLines(graphics, messageLines, y);
    }

    private void drawScrollPanel(Graphics graphics, String[] lines, int x, int y, int width, int height) {
        drawFrame(graphics, x, y, width, height);
        drawLines(graphics, lines, y);
    }

    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        frameSprite.frameHeight(0);
        int tileWidth = frameSprite.frameWidth(0);
        int sideHeight = frameSprite.frameHeight(1);
        int sideY = y + frameSprite.frameHeight(0);
        int tileX = x;
        int sideWidth = frameSprite.frameWidth(1);
        graphics.setClip(0, 0, 240, 320);
        // top edge
        graphics.setClip(x + 6, y, width - 12, height);
        int right = tileX + width;
        for (; tileX < right; tileX += tileWidth) {
            frameSprite.drawAnimFrame(graphics, 0, 0, tileX, y, 0, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // side edges with white fill between them
        int bottom = sideY + height;
        // Clipping 6 pixels short keeps the side tiles out of the bottom corners.
        graphics.setClip(x, y, width, height - 6);
        for (; sideY < bottom; sideY += sideHeight) {
            frameSprite.drawAnimFrame(graphics, 0, 1, x, sideY, 0, 0, 0);
            graphics.setColor(-1);
            graphics.fillRect(x + sideWidth, sideY, width - sideWidth, sideHeight);
            frameSprite.drawAnimFrame(graphics, 0, 1, x + width, sideY, 1, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // corners
        graphics.setClip(x, y, width, height);
        frameSprite.drawAnimFrame(graphics, 0, 2, x, y, 0, 0, 0);
        frameSprite.drawAnimFrame(graphics, 0, 2, x + width, y, 1, 0, 0);
        frameSprite.drawAnimFrame(graphics, 0, 2, x, y + height, 2, 0, 0);
        frameSprite.drawAnimFrame(graphics, 0, 2, x + width, y + height, 3, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        // bottom edge
        graphics.setClip(x + 6, y, width - 12, height);
        int bottomRight = x + width;
        for (int bottomX = x; bottomX < bottomRight; bottomX += tileWidth) {
            frameSprite.drawAnimFrame(graphics, 0, 0, bottomX, y + height, 2, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // The pointer under the frame shows at x 94 for dialogMode 0, 4 and 7. In mode 9 it is
        // mirrored at x 84. Other modes get no pointer.
        if (dialogMode != 0 && dialogMode != 4 && dialogMode != 7) {
            if (dialogMode == 9) {
                pointerSprite.drawAnimFrame(graphics, 0, 0, 84, y + height - 2, 1, 0, 0);
            }
            return;
        }
        pointerSprite.drawAnimFrame(graphics, 0, 0, 94, y + height - 2, 0, 0, 0);
    }

    /**
     * Lines start 8 pixels below the top and are 16 apart. Only indices firstLine up to firstLine
     * + visibleLines - 1 that exist in the array are drawn.
     */
    private void drawLines(Graphics graphics, String[] lines, int y) {
        y += 8;
        for (int line = GameCanvas.firstLine; line < GameCanvas.firstLine + visibleLines; line++) {
            if (line < lines.length) {
                messageFont.drawString(graphics, lines[line], 120 - (messageFont.stringWidth(lines[line]) >> 1), y);
                y += 16;
            }
        }
    }
}
