/*
 * Runs several screens of a canvas game, all through static state shared by these methods. One is
 * a two-line message ticker. Another is a card list kept in six parallel arrays of capacity 20,
 * with regionStartX as the live count. addCard inserts a card, tryActivateCard starts its
 * activation animation, and moveSelection picks the visible window that drawCardPanel then paints
 * and animates. The rest covers a region-unlock queue in dragHistory, an option list, a blinking
 * prompt, a stat page and building status flags. initCardArrays must run before any card method,
 * and initDragHistory before the drag methods.
 */
package SETT;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    static byte[] spriteData;
    static int selectedUnit;
    static int dirtyFlags;
    static int cursorY2;
    static SpriteSheet[] sprites;
    static int cursorX;
    static int cursorY;
    static int cursorCol;
    static boolean soundOn;
    static int scrollPos;
    static int menuIndex;
    static int menuCount;
    static Graphics offscreenGraphics;
    static Sprite2 activeUnit;
    static int viewX;
    static int[] lineWidths;
    static int viewY;
    static short[] charBuffer = new short[128];
    static int layerCount;
    static int animTimer;
    static int displayMode;
    static int level = 12;
    static int[] stateStack = new int[8];
    static int stackDepth;
    static int previousState;
    public static byte currentLang = -1;
    public static int currentMode = GameScreen.initialMode;
    public static byte[] pendingData = null;
    public static int dragMode = 0;
    static short[] tileValues;
    static boolean gameOver;
    static byte[] mapBytes;
    static byte[] tileBytes;
    static int[] unitValues;
    static byte[] unitBytes;
    static byte[] levelBytes;
    static int[] levelValues;
    static byte[] bannerBytes;
    static int[] bannerValues;
    static int frameCounter2;
    static boolean awaitingInput;
    static int[] messageTextIds;
    static int[] messageExtras;
    static int[] messageTimes;
    static int[] menuKinds;
    static int[] regionIds;
    static int[] regionSize;
    static int itemTotal;
    static int goldReward;
    static int expNeeded;
    static int idleTimer;
    static int[] cardX;
    static int[] cardY;
    static int[] itemFlags;
    static int regionStartX;
    static int regionStartY;
    static int pathLength;
    static int frameTick;
    static int lastScore;
    static int pauseFlag;
    static int[] bonusTable;
    static int[] itemLevels;
    static int[] itemGaps;
    static boolean isDragging;
    static boolean confirmed;
    static int dragStartX;
    static int[] dragHistory;
    static int dragStartY;
    static boolean gameOver2;
    static int resumeFlag;
    static int focusX;
    static int flagBits;
    static int comboCount;
    static boolean blinkOn;
    static long blinkTime;
    static int[] buildingType;
    static int[] buildingLevel;
    static int buildingCount;
    static short[] cellFlags2;
    static int frameBits;
    static int animFrame;
    static int animStep;
    static boolean cheatOn;
    static int tickRate;
    static Sprite2[] cityObjects;
    static int cityCount2;
    static int selectedCity;
    static int cityCursor;
    static int scrollX;
    static int scrollY;
    static int targetX;
    static int targetY;
    static byte[] cityBytes;
    static int panelX;
    static int panelY;
    static Sprite2[] unitObjects;
    static int unitCount;
    static short[] bannerShorts;
    static byte[] screenBytes;
    static int hintIndex;
    static int hintTimer;
    static int hintX;
    static int hintY;
    static int hintCount;
    static int sideIndex;
    static byte[] itemBytes;

    /**
     * Draws at most two messages, indices goldReward and goldReward-1, skipping kind 1, in a
     * 16-pixel strip that scrolls upward. expNeeded is the current scroll offset and idleTimer is
     * the scroll target. Once the newest entry's regionSize counter passes 84 frames, the target
     * becomes minus one line height plus 8. With a 12-pixel line, expNeeded then steps from 0 to
     * -20 over 20 frames before the top message is dropped.
     */
    private static void drawCostList() {
        if (itemTotal == 0) {
            return;
        }

        // Clip to the ticker strip so a scrolling line cannot draw over the rest of the screen;
        // the full 176x220 clip is restored at the end.
        BaseCanvas.graphics.setClip(0, 2, 176, 16);

        setLayerAlpha(4, 1);

        int pos = 7 + expNeeded;
        int entry = itemTotal - 1;
        int lowest = goldReward - 1;
        int lineHeight;
        byte[] buf;
        for (int idx = goldReward; idx >= lowest; idx--) {
            if (menuKinds[idx] != 1) {
                // The composed cases leave buf pointing at spriteData, which is where startWriting
                // and the write calls build the text; only the default case draws a frame
                // directly.
                buf = GameScreen.spriteData;
                switch (menuKinds[idx]) {
                    case 2:
                        startWriting((byte[]) null);
                        writeFieldSplit(getFrame(149), getFrame(messageTextIds[idx]), '^');
                        break;
                    case 3:
                        startWriting(getFrame(messageTextIds[idx]));
                        replaceCharWithInt('^', regionIds[idx]);
                        break;
                    case 4:
                        startWriting((byte[]) null);
                        writeFieldSplit(getFrame(150), getFrame(messageTextIds[idx]), '#');
                        replaceCharWithInt('^', regionIds[idx]);
                        break;
                    case 5:
                        startWriting((byte[]) null);
                        writeFieldSplit(getFrame(151), getFrame(messageTextIds[idx]), '#');
                        replaceCharWithInt('^', regionIds[idx]);
                        break;
                    case 8:
                        startWriting(getFrame(237));
                        writeChar(' ');
                        writeBytes(getFrame(messageTextIds[idx]));
                        break;
                    default:
                        buf = getFrame(messageTextIds[idx]);
                        break;
                }
                drawBufferAt(4, buf, 20, 163 - (176 - panelX));
                lineHeight = getScreenHeight();
                // A scroll starts only when none is in progress (expNeeded and idleTimer both 0),
                // so a long-shown entry cannot reset a scroll that is already running.
                if (regionSize[entry] > 84 && expNeeded == 0 && idleTimer == 0) {
                    idleTimer = -(lineHeight + 8);
                }
                setLayerPosition(4, 3, pos);
                pos = pos + lineHeight + 8;
                // regionSize counts the frames each entry has been shown and is indexed by entry,
                // a separate counter that falls from itemTotal-1, not by idx.
                regionSize[entry]++;
                if (--entry < 0) {
                    break;
                }
            }
        }
        // Moves one pixel per frame toward the target. When no scroll is pending, both values are
        // 0 and this just keeps expNeeded at 0.
        if (expNeeded > idleTimer) {
            expNeeded--;
        } else {
            expNeeded = idleTimer;
        }

        if (idleTimer != 0 && expNeeded == idleTimer) {
            itemTotal--;
            // Drops the scrolled-away message by first skipping kind-1 entries, which are never
            // drawn, and then stepping past one more.
            while (menuKinds[goldReward] == 1) {
                goldReward--;
            }
            goldReward--;
            expNeeded = 0;
            idleTimer = 0;
        }

        BaseCanvas.graphics.setClip(0, 0, 176, 220);
    }

    /**
     * The node index is taken from findNode before the language check. currentLang is filled from
     * soundFor(dragMode) only when it is still -1, so an earlier choice is kept.
     */
    private static void updateCellFlags() {
        int cellFlagIdx = findNode(cellFlags2, 23);

        if (GameScreen.currentLang == -1) {
            GameScreen.currentLang = soundFor(GameScreen.dragMode);
        }
        cellFlags2[cellFlagIdx] |= 16384;
    }

    /**
     * Maps a command key to a screen change and returns true when the key was consumed. Keys 44
     * and 45 act only while frameCounter2 equals 40.
     */
    private static boolean handleGameKey(int key) {
        if (key == 27) {
            enterScreen(2);
            return true;
        }

        if (key == 25) {
            enterScreen(7);
            return true;
        }

        if (key == 20) {
            // Key 20 calls finishLoad before exiting and has no return, so the checks below still
            // run for it.
            finishLoad();
            Game.instance.exit();
        }

        if (key == 21) {
            // A currentLang of zero or below goes to state 12. Otherwise the current state is
            // pushed and the slots are reset before resetTo(0).
            if (currentLang <= 0) {
                setScreenState(12);
            } else {
                pushState();
                resetSlots();
                resetTo(0);
            }
            return true;
        }

        if (key == 44 && frameCounter2 == 40) {
            // The order matters: the old state is popped, screen 1 is entered and gameOver is set,
            // and only then is the new state pushed and state 3 selected. sprites[63] is then
            // released.
            resetSlots();
            popState();
            enterScreen(1);
            gameOver = true;
            pushState();
            setScreenState(3);
            GameScreen.sprites[63] = null;
            return true;
        }

        if (key == 45 && frameCounter2 == 40) {
            handleCommand(2);
            return true;
        }

        if (key == 23) {
            enterScreen(1);
            return true;
        }

        return false;
    }

    /**
     * Allocates the parallel card arrays at the same capacity of 20 that addCard checks. It also
     * zeroes the count, the head counter and the visible-window bounds, and clears the animation
     * and pending-selection flags.
     */
    private static void initCardArrays() {
        cardX = new int[20];
        cardY = new int[20];
        itemFlags = new int[20];
        regionStartX = 0;
        regionStartY = 0;
        frameTick = 0;
        lastScore = 0;
        pauseFlag = 0;
        bonusTable = new int[20];
        itemGaps = new int[20];
        itemLevels = new int[20];
        isDragging = false;
        confirmed = false;
    }

    /**
     * Setting regionStartX to 0 makes the count-guarded card methods return early or show the
     * empty panel instead of reaching the released arrays.
     */
    private static void clearCardArrays() {
        cardX = null;
        cardY = null;
        itemFlags = null;
        regionStartX=0;
        bonusTable = null;
        itemGaps = null;
        itemLevels = null;
    }

    /**
     * Selects the card that addCard or tryActivateCard just touched, or else the last card, and
     * then locks input until the animations finish. Soft-key codes 1/1 mean "busy"; drawCardPanel
     * swaps them back to 2/3 once no itemLevels counter is running. An empty list gets 2/3 at
     * once, since nothing animates.
     */
    private static void resetCardSelection() {
        // With no cards, regionStartX-1 is -1; moveSelection returns early for an empty list
        // anyway.
        moveSelection(confirmed ? dragStartX : regionStartX - 1);
        confirmed = false;
        isDragging = true;
        if (regionStartX != 0) {
            awaitingInput = true;
        }
        if (regionStartX == 0) {
            cellFlags2[cellFlags2.length - 2] = 2;
            cellFlags2[cellFlags2.length - 1] = 3;
        } else {
            cellFlags2[cellFlags2.length - 2] = 1;
            cellFlags2[cellFlags2.length - 1] = 1;
        }
    }

    private static boolean handleSelectKey(int key) {
        if (key == 3) {
            handleCommand(2);

            return true;
        }

        return false;
    }

    /**
     * Card input is ignored while awaitingInput is set. Keys 5 and 6 send the command held in the
     * second-to-last cellFlags2 slot. Key 2 moves to the previous head card and key 1 to the next.
     * Key 1 is checked last, so it wins when both are pressed, and -1 from findNeighbor at either
     * end leaves the selection unchanged.
     */
    private static void pollCardInput() {
        if (awaitingInput) {
            return;
        }

        if (BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(6)) {
            handleCommand(cellFlags2[cellFlags2.length - 2]);
        }

        if (regionStartX == 0) {
            return;
        }

        int target = -1;

        if (BaseCanvas.isKeyPressed(2)) {
            target = findNeighbor(pathLength, -1);
        }

        if (BaseCanvas.isKeyPressed(1)) {
            target = findNeighbor(pathLength, 1);
        }

        if (target != -1) {
            moveSelection(target);
        }
    }

    /**
     * Adds a card for procIdx, whose text is sprite frame spriteIdx. When procIdx equals ownerIdx,
     * the card is appended as a linked head card. Otherwise, if the owner already has a card, the
     * new card is inserted just before it, which pushes the owner's card to idx+1. If the owner
     * has no card, the new card is appended with no flags and no gap changes. Silently ignored
     * once 20 cards exist.
     */
    private static void addCard(int procIdx, int spriteIdx, int ownerIdx) {
        if (regionStartX == 20) {
            return;
        }

        int insertAt = regionStartX;
        int idx = findCardIndex(Sprite2.indexOf(ownerIdx));

        if (procIdx != ownerIdx) {
            // Insert the card right before the owner's card
            if (idx != -1) {
                shiftCards(idx);
                insertAt = idx;
                idx++;
            }
        } else {
            idx = insertAt;
        }

        // Store card data
        cardY[insertAt] = Sprite2.indexOf(procIdx);
        cardX[insertAt] = spriteIdx;
        itemFlags[insertAt] = 0;
        itemGaps[insertAt] = 0;

        if (idx == insertAt) {
            // Get card height
            drawBufferAt(3, getSpriteFrame(spriteIdx), 6, 130);
            bonusTable[insertAt] = getScreenHeight() > 20 ? getScreenHeight() : 20;
        } else {
            // Get card height
            drawBufferAt(4, getSpriteFrame(spriteIdx), 6, 130);
            bonusTable[insertAt] = getScreenHeight() > sprites[61].frameHeight(42) ? getScreenHeight() : sprites[61].frameHeight(42);
        }

        // Starts the 5-frame entry animation that drawCardPanel counts down.
        itemLevels[insertAt] = 5;

        if (idx != -1) {
            if (procIdx == ownerIdx) {
                // Mark as linked card
                itemFlags[insertAt] |= 2;

                regionStartY++;

                itemGaps[idx] = 6;

                // A new head's gap is 6 plus each earlier card's height plus 6, going back until
                // the previous head is reached. Two earlier cards of heights 20 and 24 give a gap
                // of 6+26+30 = 62, so the head's row reserves room for its group.
                for (int prev = idx - 1; prev >= 0; prev--) {
                    if (isCardLinked(prev)) {
                        break;
                    }

                    itemGaps[idx] += bonusTable[prev] + 6;
                }
            } else {
                // A card inserted before its owner adds its height plus 6 to the owner's gap.
                itemGaps[idx] += bonusTable[insertAt] + 6;
            }
        }

        // Select added card
        dragStartX = insertAt;
        confirmed = true;

        regionStartX++;
    }

    /**
     * Marks the owner's card as paid (bit 1) and starts its activation animation. The counter is
     * set to the full length of animation 2 for head cards or animation 7 for others. Returns
     * false when the list is empty, no card has this owner, or the card is already paid, so each
     * card is activated at most once.
     */
    static boolean tryActivateCard(int ownerIdx) {
        if (regionStartX == 0) {
            return false;
        }

        int cardIcon;
        int idx;
        if ((idx = findCardIndex(cardIcon = Sprite2.indexOf(ownerIdx))) == -1) {
            return false;
        }

        if ((itemFlags[idx] & 1) != 0) {
            return false;
        }

        itemFlags[idx] |= 1;

        if (isCardLinked(idx)) {
            itemLevels[idx] = sprites[61].animationLength(2);
        } else {
            itemLevels[idx] = sprites[61].animationLength(7);
        }

        confirmed = true;
        dragStartX = idx;

        return true;
    }

    /**
     * Copies every entry from index from up to count-1 one slot higher, working from the top down
     * so nothing is overwritten. The count is not changed and the caller must have room for one
     * more entry.
     */
    private static void shiftCards(int from) {
        if (regionStartX == 0) {
            return;
        }

        for (int slot = regionStartX; slot > from; slot--) {
            cardY[slot] = cardY[slot - 1];
            cardX[slot] = cardX[slot - 1];
            itemFlags[slot] = itemFlags[slot - 1];
            bonusTable[slot] = bonusTable[slot - 1];
            itemGaps[slot] = itemGaps[slot - 1];
            itemLevels[slot] = itemLevels[slot - 1];
        }
    }

    /**
     * Linear search of cardY for the first matching owner index; returns -1 when there is none.
     */
    private static int findCardIndex(int ownerIdx) {
        for (int idx = 0; idx < regionStartX; idx++) {
            if (cardY[idx] == ownerIdx) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Makes the head of idx's group the selection and then rebuilds the visible window
     * frameTick..lastScore around it. Heads are added one at a time on each side while their
     * height plus gap plus 6 keeps the total within 155.
     */
    private static void moveSelection(int idx) {
        if (regionStartX == 0) {
            return;
        }

        if (idx < 0) {
            idx = 0;
        }

        pathLength = findNeighbor(idx, 0);

        boolean goRight = true;
        boolean goLeft = true;

        // If the new selection is the head just past the old top or bottom of the window, the
        // window grows only away from that edge, so the selection sits at the edge it moved
        // across.
        if (pathLength == findNeighbor(frameTick, 1)) {
            goRight = false;
        } else if (pathLength == findNeighbor(lastScore, -1)) {
            goLeft = false;
        }

        pauseFlag = bonusTable[pathLength] + itemGaps[pathLength];

        frameTick = pathLength;
        lastScore = pathLength;

        // Widen the visible range around the selection while it fits
        while (pauseFlag <= 155) {
            boolean good = true;

            int right;
            if (goRight && (right = findNeighbor(frameTick, 1)) != -1 &&
                    bonusTable[right] + itemGaps[right] + 6 + pauseFlag <= 155) {
                frameTick = right;
                pauseFlag += (bonusTable[frameTick] + itemGaps[right]);
                good = false;
            }

            int left;
            if (goLeft && (left = findNeighbor(lastScore, -1)) != -1 &&
                    bonusTable[left] + itemGaps[left] + 6 + pauseFlag <= 155) {
                lastScore = left;
                pauseFlag += (bonusTable[lastScore] + itemGaps[lastScore]);
                good = false;
            }

            if (good) {
                return;
            }
        }

    }

    /**
     * First walks forward from idx to the first linked head card at or after it, so a head must
     * exist there. With dir 0, that head is returned. Otherwise it steps one card at a time in
     * dir's direction and counts heads until |dir| are passed, returning -1 when it leaves
     * 0..count-1. With heads at 1, 4 and 6, idx 2 and dir -1 snap to 4 and then return 1.
     */
    private static int findNeighbor(int idx, int dir) {
        while (true) {
            if (isCardLinked(idx)) {
                break;
            }

            idx++;
        }

        if (dir == 0) {
            return idx;
        }

        int increment = dir < 0 ? -1 : 1;

        while (dir != 0) {
            idx += increment;

            if (idx < 0 || idx > regionStartX - 1) {
                return -1;
            }

            if (isCardLinked(idx)) {
                dir -= increment;
            }
        }

        return idx;
    }

    /**
     * Bit 1 of itemFlags is set only by tryActivateCard.
     */
    private static boolean isCardPaid(int idx) {
        if ((itemFlags[idx] & 1) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Bit 2 of itemFlags is set only by addCard, on cards whose procIdx equals ownerIdx.
     */
    private static boolean isCardLinked(int idx) {
        if ((itemFlags[idx] & 2) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Fills a right-hand column at x 159, 40 pixels per row from y 52. The first rows show unpaid
     * cards whose object has type 9 and whose params[5] is at least the bannerShorts entry, as
     * "have/need" text such as 3/5. The next rows show every active type-26 object's value minus
     * Sprite2.baseValue.
     */
    private static void drawCardTotals() {
        Sprite2 card;
        int y = 52;
        int gap;
        for (int i1 = 0; i1 < regionStartX; i1++) {
            // cardY holds Sprite2.indexOf results, which are used here as indices into
            // cityObjects.
            if (!isCardPaid(i1) && (card = cityObjects[cardY[i1]]).type == 9) {
                gap = card.params[5] - bannerShorts[card.params[4]];

                if (gap >= 0) {
                    paintButtonSimple(card.params[4], 159, y, true);

                    startWriting((byte[]) null);
                    writeInt(bannerShorts[card.params[4]]);
                    writeChar('/');
                    writeInt(card.params[5]);

                    setLayerAlpha(4, 1);
                    drawBuffer(4, GameScreen.spriteData, 159, 12 + y + 2, 33);

                    y += 40;
                }
            }
        }

        for (int idx = 0; idx < cityCount2; idx++) {
            if ((card = cityObjects[idx]).isActive()) {
                if (card.type == 26) {
                    sprites[61].drawFrame(37, 159, y, 0);
                    sprites[66].drawFrame(46, 159, y, 0);

                    sprites[61].drawFrame(36, 159, y, 0);

                    startWriting((byte[]) null);
                    writeInt(card.getValue() - Sprite2.baseValue);

                    setLayerAlpha(4, 1);
                    drawBuffer(4, GameScreen.spriteData, 159, 12 + y + 2, 33);

                    y += 40;
                }
            }
        }
    }

    /**
     * Adds up getValue for every type-26 object, whether active or not, unlike the isActive filter
     * in drawCardTotals.
     */
    private static int sumCityValues() {
        int sum = 0;
        Sprite2 card;
        for (int idx = 0; idx < cityCount2; idx++) {
            if ((card = cityObjects[idx]).type == 26) {
                sum += card.getValue();
            }
        }

        return sum;
    }

    /**
     * Paints the card list from frameTick down toward index 0, so higher indices appear higher on
     * screen. Rows start at y 39 and stop before passing 194, the bottom of the clip. Each frame
     * it also counts down every visible itemLevels counter and records in isDragging whether any
     * animation is still running.
     */
    private static void drawCardPanel() {
        GameScreen.paintFrame(0, 0, 176, 207);

        isDragging = false;

        if (regionStartX <= 0) {
            paintIndicator(87, 12);

            setLayerAlpha(4, 0);
            drawBufferClipped(4, getFrame(157), 87, 116, 3, 130, -1);
        } else {
            paintIndicator(87, 12);

            BaseCanvas.graphics.setClip(7, 12, 161, 183);

            int y = 39;
            int i1;

            for (int slot = frameTick; slot >= 0; slot--) {
                if (y + bonusTable[slot] + 6 + itemGaps[slot] > 194) {
                    break;
                }

                i1 = bonusTable[slot];

                int spriteIdx, barLength = 0, iconId = -1;

                int midY = y + (i1 >> 1);

                // While a counter runs, a paid card plays its activation animation forward, at
                // frame length minus remaining. An unpaid card slides its text in by barLength =
                // 130*l*l/25, which gives 130, 83, 46, 20 and 5 pixels for l = 5 down to 1.
                if (isCardLinked(slot)) {
                    if (itemLevels[slot] > 0) {
                        if (isCardPaid(slot)) {
                            spriteIdx = sprites[61].animationLength(2);
                            sprites[61].drawAnimationFrame(2, spriteIdx - itemLevels[slot], 21, midY, 0);
                        } else {
                            barLength = 130 * itemLevels[slot] * itemLevels[slot] / 25;
                            iconId = 22;
                        }

                        isDragging = true;
                    } else {
                        if (isCardPaid(slot)) {
                            iconId = 23;
                        } else {
                            iconId = 22;
                        }
                    }
                } else {
                    if (itemLevels[slot] > 0) {
                        spriteIdx = sprites[61].animationLength(7);

                        if (isCardPaid(slot)) {
                            sprites[61].drawAnimationFrame(7, spriteIdx - itemLevels[slot], 21, midY, 0);
                        } else {
                            barLength = 130 * itemLevels[slot] * itemLevels[slot] / 25;
                            iconId = 56;
                        }

                        isDragging = true;
                    } else {
                        if (isCardPaid(slot)) {
                            iconId = 42;
                        } else {
                            iconId = 56;
                        }
                    }
                }

                if (itemLevels[slot] > 0) {
                    itemLevels[slot]--;
                }

                if (iconId != -1) {
                    sprites[61].drawFrame(iconId, 21, midY, 0);
                }

                setLayerAlpha(isCardLinked(slot) ? 3 : 4, 0);
                drawBufferClipped(isCardLinked(slot) ? 3 : 4, GameScreen.getSpriteFrame(cardX[slot]), barLength + 38, midY,
                        6, 130, -1);

                y += i1 + 6;

                // The cursor frame is drawn over the selected head after its row, so it stays on
                // top.
                if (slot == pathLength) {
                    sprites[61].drawFrame(29, 21, midY, 0);
                }
            }

            BaseCanvas.graphics.setClip(0, 0, 176, 220);

            int arrowHeight = sprites[61].frameHeight(sprites[61].frameIndex(0, 0));

            // An upper arrow appears when a head exists above the selection and a lower arrow when
            // one exists below. Bit 2 of frameBits picks the frame, so both arrows blink.
            if ((i1 = findNeighbor(pathLength, 1)) != -1) {
                paintLabel(0, (frameBits >> 2) & 1, 21, 12 + arrowHeight, 0, true);
            }

            if ((i1 = findNeighbor(pathLength, -1)) != -1) {
                paintLabel(1, (frameBits >> 2) & 1, 21, 195 - arrowHeight, 2, true);
            }

            BaseCanvas.graphics.setClip(0, 0, 176, 220);
        }

        // Ends the busy state that resetCardSelection set once no row is animating. Soft keys go
        // back to 2/3, input is unlocked and dirtyFlags -1 forces a full redraw.
        if (!isDragging && cellFlags2[cellFlags2.length - 2] == 1) {
            cellFlags2[cellFlags2.length - 2] = 2;
            cellFlags2[cellFlags2.length - 1] = 3;
            awaitingInput = false;
            dirtyFlags = -1;
        }
    }

    /**
     * Node 24 keeps bit 16384 only while gameState is 9 (-16385 is its complement). Because
     * cellFlags2 is short[], the compound |= narrows its result, so only the low 16 bits of 106496
     * (0xA000) reach nodes 36 and 24.
     */
    private static void updateCardFlags() {
        int flagNode;

        if ((flagNode = findNode(cellFlags2, 24)) != -1) {
            if (BaseCanvas.gameState == 9) {
                cellFlags2[flagNode] |= 16384;
            } else {
                cellFlags2[flagNode] &= -16385;
            }
        }

        if ((flagNode = findNode(cellFlags2, 36)) != -1) {
            cellFlags2[flagNode] |= 106496;
        }

        if ((flagNode = findNode(cellFlags2, 24)) != -1) {
            cellFlags2[flagNode] |= 106496;
        }
    }

    private static boolean handleMenuKey(int key) {
        if (key == 24) {
            enterScreen(4);
            return true;
        }

        return false;
    }

    /**
     * Builds one entry per region out of 23. An entry is 2 (pending) only when stat 7 equals
     * level+1 exactly and the region is not maxed (stats 5 and 6 both 100), not free and not
     * completed; every other region gets -1. At level 12, a region whose stat 7 is 13 can be
     * pending, while 14 or 10 gives -1.
     */
    private static void initDragHistory() {
        dragHistory = new int[23];
        boolean allMaxed;
        for (int i = 0; i < 23; i++) {
            allMaxed = true;
            for (int i2 = 0; i2 < 2; i2++) {
                if (Sprite2.regionStats[i][5 + i2] != 100) {
                    allMaxed = false;
                    break;
                }
            }
            short limit = Sprite2.regionStats[i][7];
            if (allMaxed || level + 1 < limit || isTileFree(i)) {
                dragHistory[i] = -1;
            } else if (Sprite2.isCompleted(i) || level + 1 != limit) {
                dragHistory[i] = -1;
            } else {
                dragHistory[i] = 2;
            }
        }
        gameOver2 = false;
    }

    /**
     * Points dragStartY at the first region marked 0, meaning ready to show, and relies on
     * refreshDragHistory having produced at least one such entry.
     */
    private static void resetDragHistory() {
        GameScreen.gameOver2 = false;

        dragStartY = 0;

        while (dragHistory[dragStartY] != 0) {
            dragStartY++;
        }

        GameScreen.cheatOn = false;
    }

    /**
     * Key 4 marks the region being shown as seen (1) and advances to the next entry that is still
     * 0. Past the last of the 23 regions it sends command 2 instead. Dirty bit 8 makes
     * drawRegionText repaint.
     */
    private static boolean handleDragKey(int key) {
        if (key == 4) {
            do {
                if (dragHistory[dragStartY] == 0) {
                    dragHistory[dragStartY] = 1;
                }

                dragStartY++;

                if (dragStartY >= 23) {
                    handleCommand(2);

                    break;
                }
            } while (dragHistory[dragStartY] != 0);

            GameScreen.dirtyFlags |= 8;

            return true;
        }

        return false;
    }

    /**
     * Turns pending entries (2) into ready ones (0) once the region is available and not maxed, or
     * has a positive regionCounts. It returns gameOver2, which stays true after any promotion
     * until initDragHistory or resetDragHistory clears it.
     */
    static boolean refreshDragHistory() {
        boolean allMaxed;
        for (int i = 0; i < 23; i++) {
            allMaxed = true;
            for (int i2 = 0; i2 < 2; i2++) {
                if (Sprite2.regionStats[i][5 + i2] != 100) {
                    allMaxed = false;
                    break;
                }
            }

            if (dragHistory[i] == 2 && ((Sprite2.isAvailable(i) && !allMaxed) || Sprite2.regionCounts[i] > 0)) {
                dragHistory[i] = 0;
                gameOver2 = true;
            }
        }

        return gameOver2;
    }

    /**
     * Repaints only when dirty bit 8 or 16 is set. It shows frame 189, two blank lines and the
     * region's name (frame 93+dragStartY) between '~' marks, then its description (frame
     * 116+dragStartY) at y 170 and its unit at y 118, all centred on x 88.
     */
    private static void drawRegionText() {
        int i1;
        if ((GameScreen.dirtyFlags & 24) != 0) {
            GameScreen.paintFrame(6, 8, 164, 196);

            i1 = 88;

            startWriting(getFrame(189));
            writeChar('\n');
            writeChar('\n');
            writeChar('~');
            writeBytes(getFrame(93 + dragStartY));
            writeChar('~');

            setLayerAlpha(4, 0);
            drawBufferClipped(4, GameScreen.spriteData, i1, 45, 3, 148, -1);

            setLayerAlpha(4, 0);
            drawBufferClipped(4, getFrame(116 + dragStartY), i1, 165 - 20 + 25, 3, 148, -1);

            drawUnitAt(dragStartY, i1, 98 + 20);
        }
    }

    /**
     * Key 4 forces a redraw and, unless comboCount is -1, records comboCount in flagBits before
     * sending command 2.
     */
    private static boolean handleCancelKey(int key) {
        if (key == 4) {
            dirtyFlags |= 8;
            if (comboCount != -1) {
                setBitFlag(comboCount);
            }
            handleCommand(2);
            return true;
        }

        return false;
    }

    /**
     * Java masks an int shift count to 5 bits, so bits above 31 wrap around.
     */
    private static void setBitFlag(int bit) {
        flagBits |= 1 << bit;
    }

    /**
     * Draws frames resumeFlag through focusX inclusive in two passes: the first adds up their
     * heights and the second paints them. The panel is centred on y 98 with 12 pixels of margin,
     * so a total of 60 gives a panel from 68 to 152 with text starting at 80.
     */
    private static void drawOptionList() {
        if ((dirtyFlags & 8) != 0) {
            int totalH = 0;
            for (int idx = resumeFlag; idx <= focusX; idx++) {
                drawBufferAt(4, getFrame(idx), 17, 140);
                totalH += getScreenHeight() + getLayerHeight(4);
            }

            GameScreen.paintFrame(8, 98 - (totalH >> 1), 160, 24 + totalH);

            int y = 110 - (totalH >> 1);
            for (int idx = resumeFlag; idx <= focusX; idx++) {
                setLayerAlpha(4, 0);
                drawBufferClipped(4, getFrame(idx), 88, y, 17, 140, -1);
                y = y + getScreenHeight() + getLayerHeight(4);
            }
        }
    }

    /**
     * Any key other than none (-1) or key 0 activates item 8.
     */
    private static void pollInput() {
        if (BaseCanvas.getKeyCode() == -1 || BaseCanvas.isKeyPressed(0)) {
            return;
        }

        activateItem(8);
    }

    /**
     * cursorY2 = -1 is nonzero, which makes the next drawBlinkingPrompt or drawStatPanel do a full
     * repaint.
     */
    private static boolean handleSoftKey(int key) {
        if (key == 8) {
            loadScreen(0, 1);
            cursorY2 = -1;

            return true;
        }

        return false;
    }

    /**
     * Toggles the prompt every 700 ms and sets dirtyFlags -1 on each toggle. The panel is redrawn
     * only when something is dirty, and frame 8 is drawn only in the "on" phase, while frame 12 is
     * always drawn at the bottom.
     */
    private static void drawBlinkingPrompt(int y) {
        if (cursorY2 != 0) {
            repaintFrame(true);
        }

        if (BaseCanvas.currentTime() - blinkTime > 700) {
            blinkOn = !blinkOn;
            blinkTime = BaseCanvas.currentTime();
            dirtyFlags = -1;
        }

        if (dirtyFlags != 0) {
            GameScreen.drawPanel(0, 0);

            if (blinkOn) {
                setLayerAlpha(3, 0);
                drawBuffer(3, getFrame(8), 88, y, 3);
            }

            setLayerAlpha(3, 0);
            drawBuffer(3, getSpriteFrame(12), 88, 219, 33);
        }
    }

    /**
     * The 39-entry array holds the stat values read by drawStatPanel.
     */
    private static void initBuildingTypes() {
        buildingType = new int[39];
    }

    private static boolean handleBackKeyStat(int key) {
        if (key == 4) {
            setScreenState(12);

            return true;
        }

        return false;
    }

    private static void clearBuildings() {
        for (int idx = 0; idx < 39; idx++) {
            buildingType[idx] = 0;
        }
    }

    /**
     * Rebuilds the whole stat page only when cursorY2 is nonzero; otherwise it just redraws the
     * panel while flags are dirty. Each drawLabeledValue call composes text that the following
     * drawStatLine renders at the given y with an icon at x 168. The rank icon is placed just
     * after the text width, and the last row's label and icon are centred as one block on x 88.
     */
    private static void drawStatPanel() {
        int[] iArr;
        if (cursorY2 != 0) {
            flushText();

            paintFrame(0, 0, 176, 220);
            setLayerAlpha(3, 0);
            drawBuffer(3, getFrame(68), 88, 26, 3);
            setLayerAlpha(4, 1);
            startWriting(getFrame(69));
            writeChar(' ');
            writeTime(buildingType[0], false);
            drawBuffer(4, GameScreen.spriteData, 8, 50, 6);
            setLayerAlpha(4, 0);
            drawLabeledValue(70, buildingType[10], buildingType[11], '/');
            drawStatLine(69, buildingType[12]);
            drawLabeledValue(72, buildingType[5], buildingType[6], '/');
            drawStatLine(88, buildingType[7]);
            startWriting(getFrame(73));
            writeChar(' ');
            drawStatLine(107, buildingType[9]);
            sprites[34].drawFrame(3 + Sprite2.rankIndex(buildingType[8]), 8 + getScreenWidth(), 107, 0);
            drawLabeledValue(74, buildingType[13], buildingType[14], '/');
            drawStatLine(126, buildingType[15]);
            startWriting(getFrame(75));
            writeChar(' ');
            writeInt(buildingType[16]);
            drawBuffer(4, GameScreen.spriteData, 8, 145, 6);
            startWriting(getFrame(76));
            writeChar(' ');
            writeInt(buildingType[18]);
            drawBuffer(4, GameScreen.spriteData, 8, 164, 6);
            sprites[61].drawFrame(18, 88, 178, 0);
            setLayerAlpha(4, 0);
            iArr = buildingType;
            int i3 = iArr[1];
            drawBufferAt(4, getFrame(77), 6, -1);
            int rowY = 8 + 11 + getScreenWidth() + 0;
            drawBufferAt(4, getFrame(78 + i3), 10, -1);
            int rowEnd = rowY + getScreenWidth();
            int spriteIdx = 88 + (rowEnd >> 1);
            setLayerPosition(4, spriteIdx, 196);
            drawIcon(i3, spriteIdx - (getScreenWidth() + 3), 196);
            drawBuffer(4, getFrame(77), 88 - (rowEnd >> 1), 196, 6);
            drawBorders(cellFlags2[cellFlags2.length - 2], cellFlags2[cellFlags2.length - 1], 217);
            drawFooter();
        }

        if (dirtyFlags != 0) {
            GameScreen.drawPanel(0, 0);
        }
    }

    private static void drawIcon(int icoId, int x, int y) {
        sprites[62].drawFrame(slotIconIndex(icoId), x, y, 0);
    }

    private static void drawStatLine(int y, int value) {
        drawBuffer(4, GameScreen.spriteData, 8, y, 6);
        drawIcon(value, 168, y);
    }

    /**
     * Builds "label a/b" in the write buffer, where title is the separator character; b is left
     * out when it is -1. For example, (70, 3, 5, '/') gives frame 70's text followed by " 3/5".
     */
    private static void drawLabeledValue(int titleIconIdx, int valueIdx, int value, char title) {
        startWriting(getFrame(titleIconIdx));
        writeChar(' ');
        writeInt(valueIdx);
        writeChar(title);
        if (value != -1) {
            writeInt(value);
        }
    }

    /**
     * Recomputes the status bits of every 6-int record in buildingLevel, field 0 being a cell and
     * field 1 its flags, relative to the selected unit's params[1]. Each pass first clears the
     * mask -63501 (0xF80C), which covers every bit set below. Then exactly one case applies:
     * 0xE000 for completed or pending cells, then 0x2004, 0x2008, 0x3000 and 0x2800 in order of
     * the connection, availability and cost checks.
     */
    private static void refreshBuildingFlags() {
        int i = getUnitAt(Sprite2.selectedIndex).params[1];
        buildingCount = 0;
        for (int entry = 0; entry < buildingLevel.length; entry += 6) {
            buildingLevel[entry + 1] &= -63501;
            int cell;
            if (!Sprite2.isCompleted((cell = buildingLevel[entry])) && dragHistory[cell] != 2) {
                if (Sprite2.isConnected(cell, i)) {
                    buildingLevel[entry + 1] |= 8196;
                } else if (!Sprite2.isConnected(i, cell)) {
                    buildingLevel[entry + 1] |= 8200;
                } else if (!Sprite2.isAvailable(cell) || Sprite2.regionStats[cell][8] != i) {
                    buildingLevel[entry + 1] |= 12288;
                } else if (!canAfford(cell)) {
                    buildingLevel[entry + 1] |= 10240;
                }
            } else {
                buildingLevel[entry + 1] |= 57344;
            }
            // buildingCount becomes the record index (entry/6) of the selected unit's own cell, or
            // stays 0 when no record matches, and updateSideFlags runs for each match.
            if (buildingLevel[entry] == i) {
                buildingCount = entry / 6;
                updateSideFlags();
            }
        }
    }
}
