package DNDE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable,
        PlayerListener {
    public boolean paused = false;
    public static boolean needsRedraw = true;
    static boolean exitRequested = false;
    public static int keyCode = -1;
    public static final int[] frameDelaysC = { 4, 1, 40, 2, 10 };
    public static final int[] frameDelays = { 6, 8, 6, 8, 6, 8, 7, 9, 10,
            11, 12 };
    public static final int[] SPRITE_LEN = { 4, 4, 4, 4, 2, 2, 2, 3,
            2, 2, 2 };
    public static final int[] cellCounts = { 12, 11, 10, 9, 7, 8 };
    private static int animOffset = 0;
    private int pendingAction = 0;
    private static boolean forceRedraw = true;
    boolean firstFrame = true;
    private int pageNumber = 1;
    private static int activeLayers;
    private static int animStep;
    private static int selectionMode;
    private static int animTick;
    private int selectedMenu = 0;
    private int cursorPos = 0;
    private static int dialogX;
    private boolean playerOneDone = false;
    private boolean downPressed = false;
    BitmapFont endSprite = null;
    public static final int[] menuItemIndexes;
    public static final int[] keyMapA;
    public static final int[] cellOffsets;
    /**
     * Moves between 0 and 4 in steps of 2 and widens the gap around the selected item.
     */
    public static int blinkOffset;
    public static boolean blinkDirectionUp;
    private static boolean highlightBlink;
    int lastSelection = 0;
    String[] menuLabels;
    int coins = 0;
    public static int[] playerScores;
    int cursorY = 0;
    boolean nameEntryMode = false;
    /**
     * Set when the name reaches 9 characters.
     */
    boolean fadeOut = false;
    /**
     * Holds the pending multi-tap character; a space means none.
     */
    char separator = ' ';
    public static String assetDir;
    // characters cycled through by each numeric key during name entry
    public static final char[][] charTable;
    int charIndex2 = 0;
    int charCycle = 0;
    /**
     * -1 means no multi-tap character is pending; otherwise it holds the key being cycled.
     */
    int cursorIndex = -1;
    private RecordStore recordStore = null;
    private int currentScore = 0;
    private boolean hardMode = false;
    private boolean loadingDone = false;
    private int[] history = new int[20];
    private int cellState = 0;
    private int cursorSlot = 0;
    private int hardMax = 0;
    private int hardMin = 0;
    private String defaultName = "";
    public static long playTime;
    public static int frameCount;
    private static int nextScreen;
    boolean tablesInitialized = false;
    public static final int[] historyC;
    public static final int[] historyD;
    public static final int[] historyE;
    public static int currentStage;
    public static int cursorRow;
    boolean hasRecords = false;
    boolean gameOver = false;
    boolean bonusRound = false;
    int comboBProgress = 0;
    static String[] strings;
    public static long keyPressTime;
    public static int gameMode;
    public static int menuIndex;
    public static boolean soundOn;
    public static String[] labelsCache;
    public static int frameCounter;
    public int screenId = 0;
    public static BitmapFont font;
    private Image splashImage = null;
    private BitmapFont smallFont = null;
    int idleTicks = 0;

    private void drawOptionsMenu(final Graphics g) {
        int y = 0;
        this.firstFrame = false;
        drawBackground(g);
        drawOverlay(g);
        drawTitle(g, GameCanvas.strings[6], 2);
        drawLabels(g, 36, 37);
        y = getMenuItemY(0, 2);
        for (int i = 10; i < 10 + 2; ++i) {
            String target;
            int nameSize;
            if (i != 10) {
                target = GameCanvas.strings[GameCanvas.menuItemIndexes[i - 10]];
                nameSize = this.font
                        .textWidth(GameCanvas.strings[GameCanvas.menuItemIndexes[i - 10]]);
            } else {
                // The width is measured with a fixed suffix rather than the shown " AN"/" AUS", so
                // the brackets stay in place when sound is toggled.
                nameSize = this.font.textWidth(GameCanvas.strings[GameCanvas.menuItemIndexes[i - 10]]
                        + "OFF");
                target = GameCanvas.strings[GameCanvas.menuItemIndexes[i - 10]]
                        + (GameCanvas.soundOn ? " AN" : " AUS");
            }
            this.font.drawText(g, target, 120 - (nameSize >> 1), y);
            if (this.screenId == i && i == 10) {
                drawSelectBrackets(g, 0, (240 - nameSize >> 1) - 16, y,
                        (240 + nameSize >> 1) + 16);
            } else if (this.screenId == i && i != 10) {
                // Row 11 shows lock sprites pushed outward by blinkOffset instead of brackets.
                drawLock(
                        g,
                        (240 - nameSize >> 1) - 16 - GameCanvas.blinkOffset - 2,
                        y, 0);
                drawLock(g, (240 + nameSize >> 1) + 16
                        + GameCanvas.blinkOffset + 2, y, 8);
            }
            y = getMenuItemY(i + 1 - 10, 2);
        }
        advanceBlink(5);
        GameCanvas.needsRedraw = true;
    }

    private void onSelectToggle() {
        if (GameCanvas.keyCode == 6 || GameCanvas.keyCode == 18
                || GameCanvas.keyCode == 17) {
            // Only row 10 responds to select; row 11 ignores it.
            if (this.screenId == 10) {
                GameCanvas.soundOn = !GameCanvas.soundOn;
                if (GameCanvas.soundOn) {
                    playTrack(9);
                } else {
                    this.stopMusic();
                }
            }
        } else if (GameCanvas.keyCode == 19) {
            setScreen(7);
            this.screenId = this.lastSelection;
        } else if (GameCanvas.keyCode == 3 || GameCanvas.keyCode == 9
                || GameCanvas.keyCode == 14 || GameCanvas.keyCode == 13) {
            // With two rows, both up and down keys swap between rows 10 and 11.
            if (this.screenId == 10) {
                this.screenId = 11;
            } else if (this.screenId == 11) {
                this.screenId = 10;
            }
        }
    }

    private void drawResetCountdown(final Graphics g) {
        drawBackground(g);
        drawLabels(g, 42, 42);
        GameCanvas.font.drawInBox(g, GameCanvas.strings[51], 0, 281, 240, 0,
                12, 3);
        ++GameCanvas.frameCounter;
        // If the counter starts at 0, frames 1 and 2 only draw the message and frames 3 and 4 run
        // the wipe. Frame 5 then moves on to screen 26 with row 11 selected.
        if (GameCanvas.frameCounter <= 2) {
            GameCanvas.needsRedraw = true;
            return;
        }
        if (GameCanvas.frameCounter > 4) {
            this.setScreen(26);
            this.screenId = 11;
        } else if (GameCanvas.frameCounter > 2) {
            // wipe the stored name, scores and progress
            this.defaultName = "XXX";
            GameCanvas.assetDir = "";
            this.loadingDone = false;
            this.cellState = 0;
            this.cursorSlot = 0;
            this.hardMax = 0;
            this.hardMin = 0;
            GameCanvas.playTime = 0L;
            GameCanvas.frameCount = 0;
            for (int i = 0; i < 20; ++i) {
                GameCanvas.playerScores[i] = 0;
            }
            for (int i = 0; i < 20; ++i) {
                this.history[i] = 0;
            }
            this.bonusRound = false;
            this.comboBProgress = 0;
            // The new name and the zeroed tables are passed on to stashName and accessRecords
            // right after being reset.
            this.stashName(true);
            this.accessRecords(true);
        }
        GameCanvas.needsRedraw = true;
    }

    private void drawMessageScreen(final Graphics g) {
        drawBackground(g);
        drawOverlay(g);
        final String title = GameCanvas.strings[23];
        GameCanvas.font.drawText(g, title,
                (240 - GameCanvas.font.textWidth(title)) >> 1, 154);
        drawLabels(g, 43, 44);
    }

    private void updateWarning() {
        if (GameCanvas.keyCode == 18) {
            this.setScreen(27);
            GameCanvas.needsRedraw = true;
        } else if (GameCanvas.keyCode == 19) {
            this.setScreen(26);
            this.screenId = 11;
            GameCanvas.needsRedraw = true;
        }
    }

    private void drawMenuTwoOptions(final Graphics g) {
        int y = 0;
        this.firstFrame = false;
        drawBackground(g);
        drawOverlay(g);
        drawTitle(g, GameCanvas.strings[7], 2);
        drawLabels(g, 36, 37);
        y = getMenuItemY(0, 2);
        for (int i = 0; i < 2; ++i) {
            final int nameSize = GameCanvas.font
                    .textWidth(GameCanvas.strings[GameCanvas.keyMapA[i]]);
            GameCanvas.font.drawText(g,
                    GameCanvas.strings[GameCanvas.keyMapA[i]],
                    (120 - (nameSize >> 1)), y);
            if (this.screenId == i) {
                drawSelectBrackets(g, 0, (240 - nameSize >> 1) - 16, y,
                        (240 + nameSize >> 1) + 16);
            }
            y = getMenuItemY(i + 1, 2);
        }
        advanceBlink(5);
        GameCanvas.needsRedraw = true;
    }

    // vertical position of a menu row, centred around y = 160
    private static int getMenuItemY(final int idx, final int total) {
        // Rows are 22 px apart, centred on y = 160. For total = 2 the rows sit at 141 and 163. For
        // total = 3 they sit at 130, 152 and 174.
        if (total % 2 == 1) {
            return (160 - ((total >> 1) - idx) * 22 - 8);
        }
        return (160 - ((total >> 1) - idx) * 22 + 3);
    }

    private static void drawSelectBrackets(final Graphics g,
            final int frame,
            final int dx,
            final int y,
            final int dx2) {
        GameCanvas.font.drawSprite(g, 1, frame, dx - GameCanvas.blinkOffset,
                y, (frame == 1) ? 1 : 0, 0, 0);
        GameCanvas.font.drawSprite(g, 1, frame, dx2 + GameCanvas.blinkOffset,
                y, (frame == 1) ? 0 : 1, 0, 0);
    }

    private static void advanceBlink(final int interval) {
        // The check uses the old value before incrementing, so with interval 5 the counter counts
        // 0 to 6 and the offset moves once every 7 calls. frameCounter is shared with
        // drawResetCountdown and inputDigit, and both of those change its value.
        if (GameCanvas.frameCounter++ > interval) {
            GameCanvas.frameCounter = 0;
            if (GameCanvas.blinkDirectionUp) {
                GameCanvas.blinkOffset -= 2;
                if (GameCanvas.blinkOffset <= 0) {
                    GameCanvas.blinkDirectionUp = false;
                }
            } else {
                GameCanvas.blinkOffset += 2;
                if (GameCanvas.blinkOffset >= 4) {
                    GameCanvas.blinkDirectionUp = true;
                }
            }
        }
    }

    private void moveSelection() {
        if (GameCanvas.keyCode == 3 || GameCanvas.keyCode == 9
                || GameCanvas.keyCode == 13 || GameCanvas.keyCode == 14) {
            if (this.screenId == 0) {
                this.screenId = 1;
            } else if (this.screenId == 1) {
                this.screenId = 0;
            }
        } else if (GameCanvas.keyCode == 6 || GameCanvas.keyCode == 17
                || GameCanvas.keyCode == 18) {
            // Row 0 chooses mode 24 and row 1 chooses mode 25; only row 0 drops the cached labels.
            if (this.screenId == 0) {
                GameCanvas.gameMode = 24;
                this.menuLabels = null;
            } else {
                GameCanvas.gameMode = 25;
            }
        } else if (GameCanvas.keyCode == 19) {
            // Back returns to screen 9 when menuIndex is 5, to screen 21 when records exist, and
            // otherwise to the main menu with the previous selection.
            if (GameCanvas.menuIndex == 5) {
                this.setScreen(9);
                this.screenId = 19;
                GameCanvas.menuIndex = 5;
            } else if (this.hasRecords) {
                this.screenId = 19;
                this.setScreen(21);
            } else {
                this.setScreen(7);
                this.screenId = this.lastSelection;
            }
        }
    }

    private void drawPageSelector(final Graphics g) {
        drawBackground(g);
        drawOverlay(g);
        final String title = GameCanvas.strings[14];
        drawTitle(g, title, 2);
        final String page = new StringBuffer().append("[")
                .append(this.screenId + 1).append("/").append(5)
                .append("]").toString();
        GameCanvas.font.drawText(g, page, 120 - (GameCanvas.font
                .textWidth(page) >> 1), 27);
        drawSelectBrackets(g, 1, (240 - this.smallFont.textWidth(title) >> 1) - 2,
                3, (240 + this.smallFont.textWidth(title) >> 1) + 2);

        advanceBlink(5);
        // The wrapped text is built once per page and kept until the page changes or the screen is
        // left.
        if (this.menuLabels == null) {
            this.menuLabels = GameCanvas.font.wrapLines(
                    GameCanvas.strings[170 + this.screenId], 240);
        }
        final int[] area = { 0, 28, 240, 272 };
        drawWrappedList(g, this.menuLabels, area, 12, 4, 12, GameCanvas.font,
                true);
        drawLabels(g, 38, 37);
        GameCanvas.needsRedraw = true;
    }

    private void scrollList() {
        if (GameCanvas.keyCode == 18 || GameCanvas.keyCode == 7
                || GameCanvas.keyCode == 16 || GameCanvas.keyCode == 17
                || GameCanvas.keyCode == 6) {
            this.moveCursor(1);
        } else if (GameCanvas.keyCode == 5 || GameCanvas.keyCode == 15) {
            this.moveCursor(-1);
        } else if (GameCanvas.keyCode == 19) {
            this.setScreen(23);
            this.menuLabels = null;
            this.screenId = 0;
            this.coins = 0;
        } else if (GameCanvas.keyCode == 9 || GameCanvas.keyCode == 14) {
            // Scrolling stops at length - 12; the 12 matches the maxLines passed by
            // drawPageSelector.
            if (this.coins + 12 < this.menuLabels.length) {
                ++this.coins;
            }
        } else if (GameCanvas.keyCode == 3 || GameCanvas.keyCode == 13) {
            if (this.coins > 0) {
                --this.coins;
            }
        }
    }

    private void moveCursor(final int delta) {
        // Clearing menuLabels forces the new page to be wrapped again; the scroll offset restarts
        // at the top.
        this.menuLabels = null;
        this.screenId += delta;
        // Pages wrap within 0 to 4, matching the "[n/5]" counter and strings 170 to 174.
        if (this.screenId > 4) {
            this.screenId = 0;
        } else if (this.screenId < 0) {
            this.screenId = 4;
        }
        this.coins = 0;
    }

    // draws up to maxLines lines starting at the scroll offset, vertically centred in area
    private void drawWrappedList(final Graphics g,
            final String[] lines,
            final int[] area,
            final int lineSpacing,
            final int gap,
            final int maxLines,
            final BitmapFont font,
            final boolean withBackground) {
        final int lx = area[0];
        int ly = area[1];
        final int lh = lines.length;
        final int ch = (lh > maxLines) ? maxLines : lh;
        // Odd and even counts are centred differently. With area {0, 28, 240, 272}, spacing 12,
        // gap 4 and 12 lines, the count is even, so the first line is at 28 + 136 - 96 + 2 = 70.
        // Lines step by 16, so the last one is at 246.
        if (ch % 2 == 1) {
            ly += (area[3] >> 1)
                    - ((ch - 1) * (lineSpacing + gap) >> 1)
                    - (lineSpacing >> 1);
        } else {
            ly += (area[3] >> 1) - (ch * (lineSpacing + gap) >> 1)
                    + (gap >> 1);
        }
        // Lines are drawn from the scroll offset coins, so coins + ch must not exceed
        // lines.length.
        for (int i = this.coins; i < this.coins + ch; ++i) {
            if (withBackground) {
                font.drawInBox(g, lines[i].trim(), lx, ly, area[2],
                        area[3], lineSpacing, 17);
            } else {
                font.drawInBox(g, lines[i].trim(), lx, ly, area[2],
                        area[3], lineSpacing, 20);
            }
            if (i + 1 > lines.length) {
                break;
            }
            ly += lineSpacing + gap;
        }
        // The down arrow shows while lines remain below the window. The up arrow shows once the
        // list has been scrolled.
        if (this.coins + maxLines < lines.length) {
            GameCanvas.font.drawSprite(g, 1, 4, 116, 305, 0, 0, 0);
        }
        if (this.coins > 0) {
            GameCanvas.font.drawSprite(g, 1, 4, 116, 304, 2, 0, 0);
        }
    }

    private void drawKeypadHelp(final Graphics g) {
        String subTitle = null;
        int subTitleWidth = 0;
        int subTitleX = 0;
        this.drawBackground(g);
        this.drawOverlay(g);
        g.setColor(204, 204, 204);
        this.drawTitle(g, GameCanvas.strings[15], 2);
        subTitle = GameCanvas.strings[60];
        subTitleWidth = GameCanvas.font.textWidth(subTitle);
        subTitleX = (240 - subTitleWidth) >> 1;
        GameCanvas.font.drawText(g, subTitle, subTitleX, 33);
        g.drawLine(subTitleX, 50, subTitleX + subTitleWidth, 50);
        int buttonY = drawKeyButton(g, "2", 109, 63, GameCanvas.strings[55]);
        buttonY += 22;
        // The "4" and "6" keys share a row, so only the "6" result carries the row position
        // forward.
        drawKeyButton(g, "4", 51, buttonY, GameCanvas.strings[56]);

        buttonY = drawKeyButton(g, "6", 167, buttonY, GameCanvas.strings[57]);
        buttonY += 22;
        buttonY = drawKeyButton(g, "8", 109, buttonY, GameCanvas.strings[58]);
        buttonY += 38;
        subTitle = GameCanvas.strings[61];
        subTitleWidth = GameCanvas.font.textWidth(subTitle);
        subTitleX = (240 - subTitleWidth) >> 1;
        GameCanvas.font.drawText(g, subTitle, subTitleX, buttonY);
        buttonY += 16;
        g.drawLine(subTitleX, buttonY + 1, subTitleX + subTitleWidth,
                buttonY + 1);
        buttonY += 18;
        final int n = GameCanvas.font.textWidth(GameCanvas.strings[62]);
        final int n2 = GameCanvas.font.textWidth(GameCanvas.strings[63]);
        // The "5" key and its two captions are centred as a group using the wider caption.
        final int n3 = (218 - ((n > n2) ? n : n2) >> 1) - 4;
        drawKeyButton(g, "5", n3 - 10, buttonY, null);
        subTitleX = n3 + 26;
        int ny = buttonY + 11 - 16 - 1;
        GameCanvas.font.drawText(g, GameCanvas.strings[62], subTitleX, ny);
        ny += 20;
        GameCanvas.font.drawText(g, GameCanvas.strings[63], subTitleX, ny);
        drawLabels(g, 42, 37);
    }

    // draws a framed key with an optional caption below; returns the caption row
    private static int drawKeyButton(final Graphics g,
            final String k,
            final int x,
            int y,
            final String t) {
        g.setColor(136, 136, 136);
        g.drawRect(x - 1, y - 1, 24, 24);
        g.setColor(204, 204, 204);
        g.drawRect(x, y, 22, 22);
        final int n = 11;
        GameCanvas.font.drawText(g, k,
                x + n - (GameCanvas.font.textWidth(k) >> 1),
                y + n - 8);
        if (t != null) {
            y += 28 + 1;
            GameCanvas.font.drawText(g, t,
                    x + n - (GameCanvas.font.textWidth(t) >> 1), y + 3);
        }
        // Without a caption this returns y unchanged. With a caption it returns y + 29, while the
        // caption itself is drawn 3 px lower.
        return y;
    }

    private void resetToFirst() {
        if (GameCanvas.keyCode == 19) {
            this.setScreen(23);
            this.screenId = 1;
        }
    }

    private void shiftScoreHistory() {
        final int[] t = new int[GameCanvas.playerScores.length];
        // The scores shift one slot toward index 0, dropping the oldest, and the new score goes
        // into the last slot.
        System.arraycopy(GameCanvas.playerScores, 1, t, 0, t.length - 1);
        if (this.currentScore >= 100) {
            // Scores of 100 or more are stored in hundreds: 2350 becomes 23, while 99 stays 99.
            t[t.length - 1] = this.currentScore / 100;
        } else {
            t[t.length - 1] = this.currentScore;
        }
        System.arraycopy(t, 0, GameCanvas.playerScores, 0,
                GameCanvas.playerScores.length);
        this.accessRecords(true);
    }

    private void drawCenteredText(final Graphics g) {
        drawBackground(g);
        drawLines(g, GameCanvas.font.wrapLines(GameCanvas.strings[22], 240),
                12, 4, GameCanvas.font, false);
        drawLabels(g, 43, 44);
    }

    private void handleCancel() {
        if (GameCanvas.keyCode == 18) {
            GameCanvas.exitRequested = true;
            GameCanvas.needsRedraw = true;
        } else if (GameCanvas.keyCode == 19) {
            // The check order here differs from moveSelection, where menuIndex == 5 is tested
            // before hasRecords.
            if (this.hasRecords) {
                this.setScreen(21);
            } else if (GameCanvas.menuIndex == 5) {
                this.setScreen(9);
                GameCanvas.menuIndex = 5;
                GameCanvas.needsRedraw = true;
            } else {
                this.setScreen(7);
                GameCanvas.needsRedraw = true;
            }
        }
    }

    private void drawNameEntry(Graphics g) {
        int titleY = 0;
        int nx = 0;
        BitmapFont title = null;
        if (this.firstFrame) {
            drawBackground(g);
            drawOverlay(g);
            title = GameCanvas.font;
            final String heading = GameCanvas.strings[this.nameEntryMode ? 48
                    : 45];
            title.drawText(g, heading, 120 - (title.textWidth(heading) >> 1),
                    124);

            title = GameCanvas.font;
            final String hint = GameCanvas.strings[this.nameEntryMode ? 49
                    : 46];
            final int lw = title.textWidth(hint);
            title.drawText(g, hint, 120 - (lw >> 1), 148);
        }
        if (!this.nameEntryMode) {
            final int tw = GameCanvas.font.textWidth(GameCanvas.assetDir);
            nx = 120 - (tw >> 1);
            if (!this.firstFrame) {
                // only repaint the name row and the soft-key bar
                g.setClip(0, 172, 320, 21);
                drawBackground(g);
                drawOverlay(g);
                // The full screen clip is restored after each strip so that later drawing is not
                // limited to it.
                g.setClip(0, 0, 240, 320);
                g.setClip(0, 301, 240, 19);
                drawBackground(g);
                drawOverlay(g);
                // The left soft label changes once the name has 3 or more characters, matching the
                // length check that handleSoftKey applies before accepting key 18.
                drawLabels(g,
                        (GameCanvas.assetDir.length() > 2) ? 36 : 42, 37);
                g.setClip(0, 0, 240, 320);
            }
            g.setColor(255, 255, 255);
            if (GameCanvas.assetDir.length() > 0) {
                GameCanvas.font.drawText(g, GameCanvas.assetDir, nx, 172);
            }
            // The pending multi-tap character is drawn right after the committed text, underlined
            // at y = 190.
            if (!this.fadeOut) {
                GameCanvas.font.drawText(g,
                        new StringBuffer().append("").append(this.separator).toString(),
                        nx + tw, 172);
                g.drawLine(nx + tw, 190,
                        nx + tw
                                + GameCanvas.font.textWidth(new StringBuffer().append("")
                                        .append(this.separator)
                                        .toString()), 190);
            }
        } else {
            titleY = 212;
            nx = 0;
            g.setClip(60, 212, 120, 44);
            drawBackground(g);
            drawOverlay(g);
            g.setClip(0, 0, 240, 320);
            title = GameCanvas.font;
            for (int i = 0; i < 0 + 2; ++i, titleY += 22) {
                final int nameSize = title
                        .textWidth(GameCanvas.strings[GameCanvas.cellOffsets[i
                                                - 0]]);
                title.drawText(g,
                        GameCanvas.strings[GameCanvas.cellOffsets[i - 0]],
                        (120 - (nameSize >> 1)), titleY);
                if (this.cursorY == i - 0) {
                    drawSelectBrackets(g, 0, (240 - nameSize >> 1) - 16,
                            titleY, (240 + nameSize >> 1) + 16);
                }
            }
            advanceBlink(5);
        }
        if (this.firstFrame) {
            if (!this.nameEntryMode) {
                title = GameCanvas.font;
                final String hint = new StringBuffer().append(3).append(" - ").append(9)
                        .append(" ")
                        .append(GameCanvas.strings[47])
                        .toString();
                final int k = title.textWidth(hint);
                g.drawLine(120 - (k >> 1), 240, 120 + (k >> 1), 240);

                // the hint is split into two lines at its last comma
                final int hintComma = hint.lastIndexOf(',');
                String hintAfter = hint.substring(0, hintComma + 1);
                title.drawText(g, hintAfter,
                        (120 - (title.textWidth(hintAfter) >> 1)), 240 + 4);
                // hintComma + 2 skips the comma and the one character after it.
                hintAfter = hint.substring(hintComma + 2, hint.length());
                title.drawText(g, hintAfter,
                        (120 - (title.textWidth(hintAfter) >> 1)), 264);
                drawLabels(g,
                        (GameCanvas.assetDir.length() > 2) ? 36 : 42, 37);
            } else {
                // A stored name shorter than 3 characters is replaced before this view is shown.
                if (this.defaultName.length() < 3) {
                    this.defaultName = "XZY";
                }
                title = GameCanvas.font;
                title.drawText(g, new StringBuffer().append("''")
                        .append(GameCanvas.assetDir).append("''").toString(),
                        (120 - (title.textWidth(new StringBuffer().append("''")
                                .append(GameCanvas.assetDir)
                                .append("''")
                                .toString()) >> 1)),
                        172);
                drawLabels(g, 36, 37);
            }
            this.firstFrame = false;
        }
        GameCanvas.needsRedraw = true;
    }

    // accepts the pending multi-tap character after one second without a key press
    private void commitPendingChar() {
        if (this.cursorIndex > -1
                && System.currentTimeMillis() - GameCanvas.keyPressTime > 1000L
                && GameCanvas.assetDir.length() != 9) {
            this.charCycle = 0;
            this.charIndex2 = 0;
            GameCanvas.assetDir = new StringBuffer().append(GameCanvas.assetDir)
                    .append(this.separator)
                    .toString();
            this.separator = ' ';
            this.cursorIndex = -1;
            // Reaching 9 characters marks the name as full and hides the pending-character cursor.
            if (GameCanvas.assetDir.length() > 8) {
                this.fadeOut = true;
            }
            GameCanvas.keyPressTime = -1L;
            GameCanvas.needsRedraw = true;
        }
    }

    private void handleSoftKey() {
        GameCanvas.needsRedraw = true;
        if (!this.nameEntryMode) {
            if (GameCanvas.keyCode != 12) {
                if (GameCanvas.keyCode == 18) {
                    if (GameCanvas.assetDir.length() > 2) {
                        // A pending character is committed before the name is accepted, so it is
                        // not lost.
                        if (this.cursorIndex != -1) {
                            this.charCycle = 0;
                            this.charIndex2 = 0;
                            GameCanvas.assetDir = new StringBuffer()
                                    .append(GameCanvas.assetDir)
                                    .append(this.separator)
                                    .toString();
                        }
                        this.separator = ' ';
                        this.loadingDone = true;
                        this.stashName(true);
                        if (this.gameOver) {
                            this.initTables();
                        } else {
                            this.clearImageCache();
                            this.setScreen(17);
                        }
                    }
                } else if (GameCanvas.keyCode == 19) {
                    setInputMode(3);
                    GameCanvas.assetDir = this.defaultName;
                    this.charCycle = (this.charIndex2 = 0);
                    this.separator = ' ';
                    this.cursorIndex = -1;
                    this.fadeOut = false;
                    // Once a name has been confirmed, cancelling returns to the keep-or-change
                    // choice instead of leaving the screen.
                    if (this.loadingDone) {
                        this.nameEntryMode = true;
                        this.firstFrame = true;
                    } else {
                        this.setScreen(7);
                    }
                } else {
                    this.inputDigit(GameCanvas.keyCode);
                }
            } else if (GameCanvas.assetDir.length() > 0) {
                // clear key: drop the pending character or the last committed one
                this.fadeOut = false;
                if (this.cursorIndex == -1) {
                    GameCanvas.assetDir = GameCanvas.assetDir.substring(0,
                            GameCanvas.assetDir.length() - 1);
                }
                this.cursorIndex = -1;
                this.separator = ' ';
                this.charCycle = 0;
            }
        } else if (GameCanvas.keyCode == 18 || GameCanvas.keyCode == 17
                || GameCanvas.keyCode == 6) {
            // Row 0 keeps the stored default name; row 1 clears it and opens free input.
            if (this.cursorY == 0) {
                this.loadingDone = true;
                GameCanvas.assetDir = this.defaultName;
                this.stashName(true);
                if (this.gameOver) {
                    this.initTables();
                } else {
                    this.clearImageCache();
                    this.setScreen(17);
                }
            } else {
                setInputMode(3);
                GameCanvas.assetDir = "";
                this.nameEntryMode = false;
                this.fadeOut = false;
                this.firstFrame = true;
            }
        } else if (GameCanvas.keyCode == 19) {
            this.setScreen(7);
        } else if (GameCanvas.keyCode == 13 || GameCanvas.keyCode == 14
                || GameCanvas.keyCode == 3 || GameCanvas.keyCode == 9) {
            if (this.cursorY == 0) {
                this.cursorY = 1;
            } else {
                this.cursorY = 0;
            }
        }
    }

    // multi-tap input: repeated presses of one key cycle through its characters
    private void inputDigit(final int digit) {
        if (this.fadeOut) {
            return;
        }
        // Pressing a different key first commits the pending character of the previous key.
        if (this.cursorIndex != digit && this.cursorIndex > -1
                && digit >= 1 && digit <= 10) {
            this.charIndex2 = 0;
            GameCanvas.assetDir = new StringBuffer().append(GameCanvas.assetDir)
                    .append(this.separator)
                    .toString();
            this.charCycle = 0;
            GameCanvas.keyPressTime = -1L;
        }
        // A name holds at most 9 characters. Once it is full, input is ignored until a character
        // is cleared.
        if (GameCanvas.assetDir.length() >= 9) {
            this.cursorIndex = -1;
            this.fadeOut = true;
            return;
        }
        if (digit >= 1 && digit <= 10) {
            this.cursorIndex = digit;
            GameCanvas.keyPressTime = System.currentTimeMillis();
            // charIndex2 holds the length of the current key's character list. Zero means no cycle
            // is in progress, so the length is looked up afresh for a new key.
            if (this.charIndex2 == 0) {
                this.charIndex2 = GameCanvas.charTable[digit - 1].length;
                GameCanvas.frameCounter = 0;
            }
            try {
                // If charCycle is out of range for this key's list, the first character is used.
                this.separator = GameCanvas.charTable[digit
                        - 1][this.charCycle];
            } catch (Exception e) {
                this.separator = GameCanvas.charTable[digit - 1][0];
            }
            ++this.charCycle;
            // With a 3-character list, successive presses pick indexes 0, 1, 2, 0 and so on.
            if (this.charCycle >= this.charIndex2) {
                this.charCycle = 0;
            }
        }
    }

    private void clearImageCache() {
        this.splashImage = null;
    }

    private void initTables() {
        if (this.tablesInitialized) {
            GameCanvas.nextScreen = 1;
        } else {
            GameCanvas.nextScreen = 2;
            // Only the first call resets 40 entries of historyC, historyD and historyE to -1, so
            // each array needs at least 40 slots. Later calls only pick the other nextScreen
            // value.
            for (int i = 0; i < 40; ++i) {
                GameCanvas.historyC[i] = -1;
                GameCanvas.historyD[i] = -1;
                GameCanvas.historyE[i] = -1;
            }
            this.tablesInitialized = true;
            GameCanvas.labelsCache = null;
        }
        this.setScreen(8);
    }
}
