package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static char[] textBuffer;
	static char[] lineBuffer;
	static int curIndex;
	static char[] numberBuffer;
	static int textLength;
	static Sprite[] fonts;
	public static Graphics screenGraphics = null;
	public static int flagBits;
	public static int scrollOffset;
	public static int activeSlot;
	public static int[] unitFlags;
	public static int selectedIndex;
	public static byte[] mapData;
	public static Sprite[] sprites = new Sprite[3];
	public static int defaultLevel;
	public static short[] tileData;
	public static boolean cursorLocked;
	public static int bottomY;
	public static int cursorY2;
	public static int keyCode;
	public static boolean keyPressedFlag;
	public static int flags;
	public static int keyRepeat;
	public static int menuIndex;
	public static int menuCount;
	public static int playerSide;
	public static int altSlot;
	public static int turnCount;
	public static int activeSide;
	public static int aiOffset;
	public static int roundCount;
	public static byte[] unitCounts;
	static int defaultSide = playerSide;
	public static int gameState;
	public static short[] unitStats;
	public static int[] scores;
	public static short[][] animTable;
	public static short[][] actionTable;
	public static Sprite[][] unitSprites;
	public static Sprite targetUnit;
	public static Sprite actionIconB;
	public static Sprite actionIconC;
	public static Sprite footerSprite;
	public static Sprite[] bannerSprites;
	public static int barHeight;
	public static int dirtyFlags;
	public static int dirtyMask;
	public static int timerTicks;
	public static int timerLimit;
	public static boolean forceRedraw;
	public static byte[] aiCommand;
	public static int hintIndex;
	public static boolean aiPending;
	public static byte[][][] unitRecords;
	public static byte[][][] bankMapB;
	public static int stageIndex;
	public static int musicId = -1;
	public static int soundId = -1;
	public static int pendingKey;
	public static int currentSide;
	public static int activeSide2;
	public static int actionPoints;
	public static int actionCount3;
	public static byte[] aiBuffer;
	public static byte[] activeCommand;
	public static int cursorX2;
	public static int cursorY3;
	public static int cursorPosX;
	public static int cursorPosY;
	public static byte[] activeSlot2;
	public static byte[] areaFlags;
	public static int[] areaSizes;
	public static int[] areaOffsets;
	public static Sprite overlaySprite;
	public static int iconCount;
	public static int activeStageId;
	public static byte[] backgroundImage;
	public static byte[] foregroundImage;
	public static byte[] footerBytes;
	public static int damageRed;
	public static int damageBlue;
	public static int actionCode;
	public static int actionTarget;
	public static boolean blink;
	public static boolean iconDirty;
	public static int animUnit;
	public static int animTicks;
	public static byte[][] stringTable;
	public static byte[] lastSide;
	public static byte[] lastFlags;
	public static byte[] lastOwner;
	public static int actionTarget2;
	public static int[][] effectSlots;
	public static Sprite[] effectSprites2;
	public static int effectIndex = 0;
	public static int difficulty;
	public static int difficultyCount;
	static final short[] digitIds;
	public static int cursorStep;
	public static int cursorMoves;
	public static int menuW;
	public static int menuH;
	static Sprite currentCell;

	private static void drawPlayerPanel(int playerId) {
		if(activeStageId != -1) {
			return;
		}

		if(animUnit != -1) {
			// The frame is read from every second entry, one step per 36 ticks; 80 ticks gives
			// entry 4.
			short animFrame = animTable[animUnit][(animTicks / 36) << 1];
			if(gameState == 0xFFFF) {
			}

			int currentPlayerId;
			// With flag 8 set and the current side active, frame 1 stands for playerSide;
			// otherwise frame 0 does. The panel is hidden for whichever player this picks.
			if((flags & 8) != 0
					&& currentSide == activeSide) {
				currentPlayerId = animFrame == 1 ? playerSide
						: activeSide;
			} else {
				currentPlayerId = animFrame == 0 ? playerSide
						: activeSide;
			}

			if(playerId == currentPlayerId) {
				return;
			}
		}

		// Reference comparison: while the selected record is the active command the panel follows
		// currentSide, otherwise activeSide2.
		if(activeSlot2 == activeCommand) {
			if(playerId != currentSide) {
				return;
			}
		} else {
			if(playerId != activeSide2) {
				return;
			}
		}

		if(areaFlags != null) {
			screenGraphics.setClip(0, 0, 176, 220);
			int x;
            int y;
            if(playerId == 0) {
				x = 5;
                y = 192;
            } else {
				x = 40;
                y = 4;
            }

            // Each player owns one byte of dirtyFlags: value 8 of that byte redraws the area text,
            // 16 the pips and 32 the side icon. For player 1, 8 << 8 gives 0x800.
            if((dirtyFlags & 8 << (playerId << 3)) != 0) {
				sprites[1].palette = 0;
				sprites[1].drawString(screenGraphics, areaFlags,
						x, y, 20);
            }

            if((dirtyFlags & 16 << (playerId << 3)) != 0) {
                if(activeSlot2 != null) {
					// unitStats holds 12 shorts per unit type; field 3 is the pip count here. Pips
					// are 7 pixels apart and end at the right edge, so 3 pips for player 0 start
					// at 138 - 21 = 117.
					int slotsInUse = unitStats[activeSlot2[1] * 12 + 3];
                    if(playerId == 0) {
                        x = 138 - (slotsInUse * 7);
						y = 192;
                    } else {
                        x = 173 - (slotsInUse * 7);
						y = 4;
                    }

                    // In this state every pip shows the same frame taken from bit 0 of flagBits,
                    // and the dirty bit is set again each call so the blinking keeps redrawing.
                    if(activeSlot2[5] == -2) {
                        int blinkPhase = (flagBits & 0x1) == 0 ? 0 : 100;
                        for(int slotIdx = 0; slotIdx < slotsInUse; slotIdx++) {
							footerSprite.drawAnimFrame(
									screenGraphics,
									playerId == playerSide ? altSlot
											: aiOffset,
									blinkPhase > 0 ? 1 : 0, x, y, 0, 0, 0);
                            x += 7;
                        }

						dirtyFlags |= dirtyMask |= 16 << (activeSide2 << 3);
                    } else {
                        for(int slotIdx = 0; slotIdx < slotsInUse; slotIdx++) {
                            byte state = bankMapB[playerId][activeSlot2[0]][slotIdx];
							footerSprite.drawAnimFrame(
									screenGraphics,
									playerId == playerSide ? altSlot
											: aiOffset, state > 0 ? 1 : 0, x,
									y, 0, 0, 0);
                            x += 7;
                        }
                    }
                }
            }
        }
    }

	private static void drawHighlight(int playerId) {
		if(cursorLocked) {
			return;
		}

		// animUnit must not be -1 here; unlike drawPlayerPanel this method does not check it.
		short animFrame = animTable[animUnit][(animTicks / 36) << 1];
		if(gameState == 0xFFFF) {
		}

		int currentPlayerId;
		if((flags & 8) != 0
				&& currentSide == activeSide) {
			currentPlayerId = animFrame == 1 ? playerSide : activeSide;
		} else {
			currentPlayerId = animFrame == 0 ? playerSide : activeSide;
        }

		if(playerId != currentPlayerId) {
			return;
		}

		int x;
        int y;
        if(playerId == 0) {
			x = 4;
			y = 191;
        } else {
			x = 39;
			y = 3;
        }

		// The text mode is forced to 1 for this label and restored afterwards.
		int focus = sprites[0].textMode;
		sprites[0].textMode = 1;
		sprites[0].palette = 0;
		sprites[0].drawText(screenGraphics, stringTable[currentPlayerId],
                x, y, 20);
		sprites[0].textMode = focus;
	}

	private static void drawSideIcon(int byteIdx) {
		int id = byteIdx == playerSide ? 0 : 1;
		int flags = areaOffsets[byteIdx];
		// lastSide and lastFlags cache what was last drawn; only a change marks the icon byte
		// dirty, and a change of owner also clears lastOwner.
		if(id != lastSide[byteIdx] || flags != lastFlags[byteIdx]) {
            if(id != lastSide[byteIdx]) {
				lastSide[byteIdx] = (byte) id;
				lastOwner[byteIdx] = 0;
            }

            lastFlags[byteIdx] = (byte) flags;
			dirtyFlags |= dirtyMask |= 32 << (byteIdx << 3);
        }

		Sprite sprite = bannerSprites[id];
		int colIdx;
        if(byteIdx == currentSide
				&& actionTarget2 == activeSide2) {
            if(flags == 3) {
                colIdx = 3;
            } else {
                colIdx = 1;
            }
        } else {
            if(flags == 0) {
                colIdx = 0;
            } else {
                colIdx = 2;
            }
        }

		// Two frames per state, the second for side 1; an active side with flags 3 on side 1 gives
		// frame 7.
		colIdx = (colIdx << 1) + (byteIdx == 1 ? 1 : 0);
		int x;
		int y;
        if(byteIdx == 0) {
			x = 142;
			y = 175;
        } else {
			x = 2;
			y = 2;
        }

		sprite.palette = 0;
		sprite.drawFrame(screenGraphics, colIdx, x, y, 0, 0, 0);
    }

	private static void drawProgressBar(int byteIdx) {
        boolean valid;

        // The top bit of the unit flag is masked off before comparing, so it does not affect the
        // mode. Mode 12 always opens the panel, mode 5 only with more than one action point.
        if((unitFlags[activeSlot] & 0x7FFFFFFF) == 12
				|| (actionPoints > 1
						&& (unitFlags[activeSlot] & 0x7FFFFFFF) == 5)) {
			valid = byteIdx == currentSide;
        } else {
            valid = false;
        }

		Sprite sprite = sprites[1];
		int slotSpacing = sprite.getLineHeight() + 4;
        byte highlightFlags;
        if(actionPoints > 1) {
            highlightFlags = 1;
        } else {
            highlightFlags = aiBuffer[byteIdx];
        }

		int availableSpace;
        if(valid) {
            availableSpace = slotSpacing * highlightFlags;
        } else {
            availableSpace = 0;
        }

		int x;
		int y;
        if(byteIdx == 0) {
			x = 0;
			y = 188 - availableSpace;
        } else {
			x = 71;
			y = 21;
        }

        if(((unitFlags[activeSlot] & 0x7FFFFFFF) == 12
				|| (actionPoints > 1
						&& (unitFlags[activeSlot] & 0x7FFFFFFF) == 5))
				&& byteIdx == currentSide) {
            boolean underSix;

            // the panel grows over the first six ticks
            if((underSix = selectedIndex < 6)) {
				int drawHeight = (availableSpace * selectedIndex) / 6;
                if(byteIdx == 0) {
					y += availableSpace - drawHeight;
                }

				availableSpace = drawHeight;
            }

			screenGraphics.setColor(0);
			screenGraphics.fillRect(x, y, 105, availableSpace);
            if(underSix == false) {
                if(actionPoints > 1
						&& ((unitFlags[activeSlot]
							& 0x7FFFFFFF)) == 5) {
                    int upperRegionX = byteIdx == 0 ? 1 : 72;
                    int upperRegionY = byteIdx == 0 ? 179 : 22;
                    sprites[0].palette = 0;
					sprites[0].drawString(screenGraphics, getSectionBytes(2817),
                            upperRegionX, upperRegionY, 20);
                    for(int idx = 0; idx < actionCount3; idx++) {
						effectSprites2[4].drawFrame(
								screenGraphics,
								0,
								upperRegionX + 50 + idx
										* 7, upperRegionY + 2, 0, 0, 20);
                    }
                } else {
					int fillY = y;
                    
                    for(int unitIdx = 0; unitIdx < unitCounts[byteIdx];
							unitIdx++) {
                        byte slots[] = unitRecords[byteIdx][unitIdx];
                        // Only units whose type has field 6 set to 1 and whose field 5 is positive
                        // are listed; the active command is drawn in palette 1.
                        if(unitStats[(slots[1] * 12) + 6] != 1
                                || slots[5] <= 0) {
                            continue;
                        }

						int spriteState;
                        if(activeCommand == slots) {
                            spriteState = 1;
                        } else {
                            spriteState = 2;
                        }

						sprites[1].palette = spriteState;
						sprites[1].drawString(screenGraphics, getSectionBytes(unitStats[slots[1] * 12 + 1]),
                                x + 1, fillY, 20);
                        if(currentCell != null) {
							currentCell.drawFrame(screenGraphics, 0,
                                        (x + 105) - 8, fillY + (slotSpacing / 2) - 4,
                                        0, 0, 0);
                        }

						fillY += slotSpacing;
                    }
                }
            }
        }

		int spriteState = 2;
        if(byteIdx == currentSide && actionTarget2 == activeSide2) {
            spriteState = byteIdx == playerSide ? altSlot : aiOffset;
        }

		actionIconC.palette = spriteState;

        if(byteIdx == 0) {
			// The icon for side 0 sits just above the panel, so it rises as the panel grows.
			actionIconC.drawFrame(screenGraphics, 9, 0, 209 - availableSpace - 1, 0, 0, 0);
        } else {
			actionIconC.drawFrame(screenGraphics, 4, 0, availableSpace, 0, 0, 0);
        }
    }

    private static void updateScreen() {
        if(activeStageId != -1) {
            // Panels reaching above barHeight need the full-screen clip; the bottom-panel clip is
            // put back at the end.
            if(actionTarget < barHeight) {
                clipFullScreen();
            }

            if((damageRed < damageBlue - 6)) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, actionTarget, 176, actionCode);
				screenGraphics.setColor(0x636363);

				screenGraphics.drawLine(0, actionTarget + 2, 176, actionTarget + 2);
				screenGraphics
						.drawLine(0, (actionTarget + actionCode) - 2 - 1, 176,
								(actionTarget + actionCode) - 2 - 1);
                switch (actionTable[activeStageId][3]) {
                    case 0:
						drawItemRow(actionTable[activeStageId], targetUnit);
                        break;

                    case 1:
						drawItemRow(actionTable[activeStageId], null);
                        break;

                    case 2:
						drawItemRow(actionTable[activeStageId], overlaySprite);
                        break;

                    case 3:
						drawItemRow(actionTable[activeStageId], actionIconB);
                        break;

                    case 5:
						drawItemRow(actionTable[activeStageId], null);
                        break;

                    case 4:
						drawCreditsPanel();
                        break;

                    case 7:
						drawMessagePanel();
                        break;

                    case 8: {
                        if(curIndex == 0xFFFF) {
							setBannerIds(-1, -1);
                        }

						drawFooter();
                        break;
                    }
                }
            }

			// damageRed counts ticks of the open panel and the panel body is drawn only while it
			// is below damageBlue - 6. Stage 36 holds the count between 6 and that limit until
			// blink jumps it to the limit.
			int limit = damageBlue - 6;
			if(!cursorLocked
					&& (

					activeStageId != 36 || (damageRed < 6)
							|| (damageRed >= limit))) {
				damageRed++;
            }

            if(blink) {
                if(((damageRed >= 6)
						&& (damageRed
								< limit))) {
					damageRed = limit;
                }
            }

            // At the limit a queued message replaces this one and is drawn at once; with none left
            // the panel closes and the piece under the cursor is selected again.
            if(damageRed >= limit) {
                if(iconCount > 0) {
					sendNextMessage();
					updateScreen();
                } else {
					activeStageId = -1;
                    if(gameState <= 1) {
						setGameState(5);
                    } else {
						setGameState(0);
                    }

					byte[] slots;

					if((slots = findEntityAt(
							activeSide2,
							cursorPosX, cursorPosY)) != null) {
						activeSlot2 = null;
                        setCurrentPiece(slots);
                    }

                    if(actionTarget < barHeight) {
						// The panel covered the bar area, so every per-player dirty bit is set to
						// repaint it all.
						dirtyFlags = dirtyMask = 65535;
                    }
                }
            }

			if(actionTarget < barHeight) {
				clipToBottomPanel();
            }
        }
    }

    private static void drawItemRow(short[] stageDef, Sprite labelSprite) {
        if(iconDirty) {
			// Setting damageRed to 6 plus the label's intro frame count skips the intro; with no
			// label it becomes 6, where the text starts.
			damageRed = 6 + (labelSprite != null ? labelSprite.getFrameCount(0) : 0);
			iconDirty = false;
        }

        // the label animation plays before the text is shown
        if(labelSprite != null) {
            if((damageRed < 6
					+ labelSprite.getFrameCount(0))) {
                int ctr = 2;
                if(backgroundImage != null) {
                    ctr += 15;
                }

                if(foregroundImage != null) {
                    ctr += 15;
                }

				labelSprite.drawAnimFrame(screenGraphics, 0,
                        damageRed - 6,
                        88,
						actionTarget + ctr + 22, 0, 0, 0);
                return;
            }
        }

		int nextY = 2;
        if(backgroundImage != null) {
			sprites[1].palette = 0;
			sprites[1].drawText(screenGraphics, backgroundImage,
                    2,
					actionTarget + nextY + 7, 6);
            nextY += 15;
        }

        if(stageDef[3] == 1) {
            nextY += 15;
            if(playerSide == playerSide) {
                sprites[2].palette = altSlot;
            } else {
                sprites[2].palette = aiOffset;
            }

			sprites[2].drawString(screenGraphics,
                    getSectionBytes(10758),
                    88,
					actionTarget + nextY, 3);
            nextY += actionCode >> 2;
        }

        if(foregroundImage != null) {
            if(stageDef[3] == 5) {
                nextY += actionCode >> 2;
            }

			sprites[1].palette = 1;
			sprites[1].drawText(screenGraphics, foregroundImage,
                88,
				actionTarget + nextY + 7, 3);
            nextY += 15;
        }

        if(labelSprite != null) {
			int spriteIdx = 1;
			// Frame count of animation 1 must not be 0 here.
			int frame_index = flagBits % labelSprite.getFrameCount(1);

			int x = 88;
			int y = actionTarget + nextY + 22;

            if(labelSprite == overlaySprite) {
				// The overlay sprite picks its animation by difficulty and sits in a 24 by 34 box
				// whose colours follow altSlot.
				spriteIdx = difficulty;
				frame_index = 0;
                x -= 12;
                y -= 17;
				screenGraphics.setColor(altSlot == 0 ? 0x50 : 0x500000);
				screenGraphics.fillRect(76, y, 24, 34);
				screenGraphics.setColor(altSlot == 0 ? 0x3040D0 : 0xD04030);
				screenGraphics.drawLine(76, y, 76, y + 34 - 1);
				screenGraphics.drawLine(99, y, 99, y + 34 - 1);
            }

			labelSprite.drawAnimFrame(screenGraphics, spriteIdx,
                    frame_index,
                    x, y, 0, 0, 0);
            nextY += 45;
        } else {
            if(stageDef[3] == 5) {
                nextY += actionCode >> 3;
            }
        }

        if(footerBytes != null) {
			Sprite sprite = sprites[0];
			int color = 0;
            if(stageDef[0] == 10754) {
				sprite = sprites[2];
				color = altSlot;
				// This replaces footerBytes itself, so the digit text stays after the panel
				// closes.
				footerBytes =
						getSectionBytes(digitIds[difficulty]);
            }

			sprite.palette = color;

			sprite.drawText(screenGraphics,
                    footerBytes, 88,
					actionTarget + nextY + 12, 3);
        }
    }

    private static void drawCreditsPanel() {
		int nextY = 2;
		sprites[1].palette = 0;
		sprites[1].drawText(screenGraphics, getSectionBytes(9487), 2,
                actionTarget + nextY + 7, 6);
        nextY += 15;

		sprites[1].palette = 0;
        if(backgroundImage != null) {
			sprites[1].palette = 1;
			sprites[1].drawText(screenGraphics,
                    backgroundImage,
                    88, actionTarget + nextY + 7, 3);
            nextY += 15;
        }

        if(foregroundImage != null) {
			sprites[0].palette = 0;
			sprites[0].drawText(screenGraphics, foregroundImage,
                    88, actionTarget + nextY + 7, 3);
            nextY += 15;
        }

        nextY += 6;
		sprites[1].palette = 1;
		sprites[1].drawText(screenGraphics, getSectionBytes(9489), 88,
                actionTarget + nextY + 7, 3);
        nextY += 15;

        if(footerBytes != null) {
			sprites[0].palette = 0;
			sprites[0].drawText(screenGraphics,
                    footerBytes, 88, actionTarget + nextY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawMessagePanel() {
        if(backgroundImage != null) {
			sprites[1].palette = 0;
			sprites[1].drawText(screenGraphics,
                    backgroundImage, 2, actionTarget + 2 + 7, 6);
        }

        if(footerBytes != null) {
			sprites[0].palette = 0;
			sprites[0].drawText(screenGraphics, footerBytes, 88, actionTarget + 62, 3);
        }
    }

    private static void drawFooter() {
		sprites[2].palette = 1;
		sprites[2].drawString(screenGraphics, foregroundImage, 88, 79, 3);
		sprites[1].palette = 0;
		sprites[1].drawText(screenGraphics, footerBytes, 88, 141, 3);
		if((flagBits & 0x2) < 1
				&& curIndex == 0xFFFF) {
			sprites[0].drawString(screenGraphics,
                    getSectionBytes(11777),
					88, 200, 3);
        }
    }

	private static void drawBar(int playerId) {
		int availableStep = areaSizes[playerId];
		int lcd;
        int dcd;
        if(playerId == currentSide) {
            if(actionTarget2 == activeSide2) {
                int idx;
                if(playerId == playerSide) {
                    idx = altSlot;
                } else {
                    idx = aiOffset;
                }

                if(idx == 0) {
					lcd = 0xACEE;
					dcd = 0x4769;
                } else {
					lcd = 0xFF3600;
					dcd = 0x692400;
                }

            } else {
				lcd = 0xACACAC;
				dcd = 0x696969;
            }
        } else {
			lcd = 0xACACAC;
			dcd = 0x696969;
        }

		int x;
		int y;
        if(playerId == 0) {
			x = 140;
			y = 167;
        } else {
			x = 1;
			y = 37;
        }

		int x_point = 6;
		// The lit count equals areaSizes[playerId] and is expected in 0..6.
		int chmv = (x_point * availableStep) / 6;
		// a full bar blinks for the active side
		if((playerId == currentSide && chmv == 6 && (flagBits % 6) > 3)) {
			chmv = 0;
        }

        // Cells are 5 pixels wide at a 6 pixel pitch: player 0 cells are 6 high, player 1 cells 5
        // high.
        if(playerId == 0) {
			screenGraphics.setColor(lcd);
            for(int stepIdx = 0; stepIdx < chmv; stepIdx++) {
				screenGraphics.fillRect(x, y, 5, 6);
				x += 6;
            }

			screenGraphics.setColor(dcd);
            for(int stepIdx = chmv; stepIdx < x_point; stepIdx++) {
				screenGraphics.fillRect(x, y, 5, 6);
				x += 6;
            }
        } else {
			screenGraphics.setColor(lcd);
            for(int stepIdx = 0; stepIdx < chmv; stepIdx++) {
				screenGraphics.fillRect(x, y, 5, 5);
				x += 6;
            }

			screenGraphics.setColor(dcd);
            for(int stepIdx = chmv; stepIdx < x_point; stepIdx++) {
				screenGraphics.fillRect(x, y, 5, 5);
				x += 6;
            }
        }
    }

    private static void clearEffects() {
        for(int slotIdx = 0; slotIdx < 4; slotIdx++) {
			effectSlots[slotIdx][6] = -1;
        }
    }

	// slot layout: position x, y, z (8.8 fixed point), velocity x, y, z, lifetime,
	// sprite, animation, frame counter, shadow animation, gravity
	private static void addEffect(int ctrPointX,
			int ctrPointY, int ctrPointZ, int velX,
            int velY,
			int velZ,
			int lifetime, int spriteIdx, int frameIdx, int alphaFrame, int gravity) {
		// The four slots form a ring: the index moves before the write, so it always names the
		// newest effect and a fifth effect overwrites the oldest, even if still alive.
		effectIndex++;

        if(effectIndex >= 4) {
			effectIndex = 0;
        }

        int fx[];
		(fx = effectSlots[effectIndex])[0x0] = ctrPointX;
        fx[0x1] = ctrPointY;
        fx[0x2] = ctrPointZ;
        fx[0x3] = velX;
        fx[0x4] = velY;
        fx[0x5] = velZ;
        fx[0x6] = lifetime;
        fx[0x7] = spriteIdx;
        fx[0x8] = frameIdx;
		fx[0x9] = 0;
		fx[0xA] = alphaFrame;
		fx[0xB] = gravity;
    }

    private static void updateEffects() {
        for(int idx = 0; idx < 4; idx++) {
            int fx[];

			// A slot is live while its lifetime is 0 or more; -1 marks it free, and the lifetime
			// counts down by one per update.
			if((fx = effectSlots[idx])[0x6] >= 0) {
				fx[0x0] += effectSlots[idx][0x3];
				fx[0x1] += effectSlots[idx][0x4];
				fx[0x2] += effectSlots[idx][0x5];
                // landing ends the effect and spawns an impact effect
                if(fx[0x2] >> 8 <= 0) {
					fx[0x6] = -1;
					addEffect(fx[0x0], fx[0x1],
							256, 0, 0, 0, 3, 4, 2, -1, 0);
                }

				// Gravity is taken from the vertical velocity after the move, so the first step
				// uses the velocity as given.
				fx[0x5] -= fx[0xB];
				fx[0x6]--;
            }
        }
    }

    private static void drawEffects() {
        for(int idx = 0; idx < 4; idx++) {
            int fx[];

			if((fx = effectSlots[idx])[0x6] >= 0) {
				setCenteredDrawPos(fx[0x0] >> 8, fx[0x1] >> 8);
                // An alpha frame of -1 means no shadow; otherwise the shadow stays at ground level
                // while the body is lifted by the height in whole pixels.
                if(fx[0xA] != -1) {
					drawSpriteRaw(effectSprites2[fx[0x7]],
							fx[0xA],
                            cursorX2, cursorY3);
                }

				drawSpriteRawWithFrame(effectSprites2[fx[0x7]],
						fx[0x8],
						fx[0x9]++
                                % effectSprites2[fx[0x7]].getFrameCount(fx[0x8]),
                        cursorX2, cursorY3 - (fx[0x2] >> 8));
            }
        }
    }

	private static void drawStatusBar(int playerId) {
		clipFullScreen();
		int x = totalWidth(playerId);
		int y = totalHeight(playerId);
		int w = readField(playerId, 3);

		int idx = 0x1300;
		sprites[1].palette = 0;
		// defaultSide is copied from playerSide when the class loads, before playerSide is given
		// any value, so it starts at 0.
		int side = defaultSide;
		int player;
		if((flags & 8) != 0)
			player = currentSide;
		else
			player = playerSide;

		// A pending AI turn with no command yet shows the other side's view.
		if(aiPending) {
            if(aiCommand == null) {
				player = 1 - player;
            }
        }

		// Text id 0x1300 becomes 0x1302 when the listed side is the viewer's own.
		if(side == player)
			idx += 2;
		sprites[1].drawString(screenGraphics, getSectionBytes(idx), x + (w >> 1), y + 5, Graphics.TOP | Graphics.HCENTER);
		Sprite starIntervals = sprites[1];
		int hpile = starIntervals.getLineHeight();
        y += 5;

		int startX = x + 5;
		y += hpile + 5;
		boolean everyoneOut = false;
        for(int unitIdx = 0; unitIdx < unitCounts[side]; unitIdx++) {
            byte slots[] = unitRecords[side][unitIdx];
            if(unitStats[(slots[1] * 12) + 6] != 1) {
                continue;
            }

			sprites[1].drawString(screenGraphics,
                    getSectionBytes(unitStats[slots[1] * 12 + 0]), startX, y, 20);
			int totalSteps = unitStats[slots[1] * 12 + 3];

			int endX = (x + w) - 5 - (totalSteps * 7);
			int step_offy = y;
            // For the other side, single pip states stay hidden: all pips are lit unless every pip
            // of the unit is 0.
            if(side == 1 - player) {
                int abn = 0;
                for(abn = 0; abn < totalSteps; abn++) {
                    if(bankMapB[side][slots[0]][abn] != 0) {
                        break;
                    }
                }

				everyoneOut = (abn == totalSteps);
            }

            for(int idx2 = 0; idx2 < totalSteps; idx2++) {
                byte frameIdx2 = bankMapB[side][slots[0]][idx2];
				int frame1 = (side == player ? frameIdx2 > 0 : !everyoneOut) ? 1
						: 0;
				footerSprite.drawAnimFrame(
						screenGraphics,
						side == playerSide ? altSlot : aiOffset,
						frame1, endX,
						step_offy, 0, 0, 0);
                endX += 7;
            }
			y += hpile + 2;
        }
    }

	private static void drawOptionsMenu(int playerId, int steps) {
		screenGraphics.setClip(0, 0, 176, 220);
		// 0x21C reuses the last menu geometry and draws nothing while isStageValid() holds.
		if(playerId != 0x21C) {
			cursorStep = totalWidth(playerId);
			cursorMoves = totalHeight(playerId);
			menuW = readField(playerId, 3);
			menuH = readField(playerId, 4);
        } else {
            if(isStageValid()) {
                return;
            }
        }

		int idx = 0x1A13;
		Sprite starIntervals = sprites[1];
		starIntervals.palette = 0;
		int x = cursorStep + (menuW >> 1);
		// The title is centred in the top fifth of the menu height.
		int y = cursorMoves + (((menuH * 20) / 100)
				- starIntervals.lineHeights[0] - 1) / 2;
		starIntervals.drawString(screenGraphics, getSectionBytes(idx), x, y, 1);

		starIntervals = sprites[0];
		starIntervals.palette = 0;
		x = cursorStep + 5;
		y = cursorMoves + (menuH >> 1) - 37;
		y += (15 - starIntervals.lineHeights[0] - 1) / 2;

		// Row pitch divides 75 by the row count: 15 for 5 rows, 12 for 6. Only 5 or 6 rows are
		// drawn, and 0 would divide by zero.
		int hpile = 75 / steps;
		idx = 0x1A00;
		starIntervals.drawString(screenGraphics, getSectionBytes(idx), x + 0, y + 0, Graphics.LEFT);
		starIntervals.drawString(screenGraphics, getSectionBytes(idx + 1), x + 96, y + 0, Graphics.RIGHT);

		y += hpile;
		starIntervals.drawString(screenGraphics, getSectionBytes(idx + 2), x + 0, y + 0, Graphics.LEFT);
		starIntervals.drawString(screenGraphics, getSectionBytes(idx + 3), x + 96, y + 0, Graphics.RIGHT);

		y += hpile;
		starIntervals.drawString(screenGraphics, getSectionBytes(idx + 4), x + 0, y + 0, Graphics.LEFT);
		starIntervals.drawString(screenGraphics, getSectionBytes(idx + 5), x + 96, y + 0, Graphics.RIGHT);

		y += hpile;
		starIntervals.drawString(screenGraphics, getSectionBytes(idx + 6), x + 0, y + 0, Graphics.LEFT);
		starIntervals.drawString(screenGraphics, getSectionBytes(idx + 7), x + 96, y + 0, Graphics.RIGHT);

		y += hpile;
		starIntervals.drawString(screenGraphics, getSectionBytes(idx + 8), x + 0, y + 0, Graphics.LEFT);
		starIntervals.drawString(screenGraphics, getSectionBytes(idx + 9), x + 96, y + 0, Graphics.RIGHT);

		if(steps == 6) {
			y += hpile;
			starIntervals.drawString(screenGraphics, getSectionBytes(idx + 10), x + 0, y + 0, Graphics.LEFT);
			starIntervals.drawString(screenGraphics, getSectionBytes(idx + 11), x + 96, y + 0, Graphics.RIGHT);
        }
    }

    private static boolean isEmptySlot(int playerId, int stepX,
            int stepY) {
        byte[] slots;

		// Looks at the opposing side; true only when an entity is there with field 5 at 0 or
		// below, false when none is found.
		if((slots = findEntityAt(1 - playerId, stepX, stepY)) != null) {
			if(slots[5] <= 0)
				return true;
			return false;
		}

		return false;
	}

	private static int getSlotValue(int playerId, int posX, int posY) {
        byte[] slots;
		if((slots = findEntityAt(playerId, posX, posY)) != null) {
			return bankMapB[playerId][slots[0]][findEntity(
					slots, posX, posY)];
		}

		// -1 means no entity of this player at the position.
		return -1;
    }

}
