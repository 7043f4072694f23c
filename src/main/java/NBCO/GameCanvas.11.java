package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   static char[] labelChars;
   static char[] nameChars;
   static char[] charTable;
   static char[] labelChars2;
   static char[] eventTable;
   static int selectedIndex = -1;
   public static GameCanvas instance = null;
   public static Thread gameThread = null;
   public static Graphics screenGraphics = null;
   public static int screenMode;
   public static int slotCount;
   public static int activeSlot;
   public static int[] unitFlags;
   public static int[] blockOffsets;
   public static byte[] byteBuffer;
   public static int bufferPos;
   public static int menuIndex;
   public static short[] textOffsets;
   public static boolean paused;
   public static byte gameMode;
   public static boolean soundOn;
   public static boolean vibrationOn;
   public static int scoreValue;
   public static int tickCount;
   public static int viewWidth;
   public static int viewHeight;
   public static int[] configValues = null;
   public static int keyState;
   public static int keyPressed;
   public static int flags;
   public static int turnNumber;
   public static int roundNumber;
   public static int levelIndex;
   public static int cameraOffsetX;
   public static int playerSide;
   public static int altSlot;
   public static int aiOffset;
   public static byte[][] mapLayers;
   /**
    * Static initializers run in textual order, so this copies playerSide's value at class load (0,
    * as nothing sets it before here). It does not follow later changes.
    */
   static int defaultSide = GameCanvas.playerSide;
   static int loadStep = 0;
   public static int messageTimer;
   public static short[] unitStats;
   public static int[] queueValues;
   public static Sprite cursorSprite;
   public static Sprite[] unitSprites;
   public static Sprite[] downCells;
   public static int unitCount;
   public static int selectedUnit;
   public static int targetX;
   public static int targetY;
   public static int dirtyFlags;
   public static int dirtyMask;
   public static boolean isAnimating;
   public static byte[][] tileData2;
   public static int mapCols;
   public static int mapRows;
   public static int[] sideCounts;
   public static boolean forceRedraw;
   public static byte[] savedState;
   public static boolean decoded;
   public static int decodePos;
   public static boolean aiPending;
   public static int highlightIndex = -1;
   public static int currentSide;
   public static int activeSide;
   public static int blockedSide;
   public static int blockedTurns;
   public static int targetCount;
   public static byte[] aiBuffer;
   public static byte[] activeCommand;
   public static int actionType;
   public static int drawX;
   public static int drawY;
   public static int cursorCol;
   public static int cursorRow;
   public static int otherCursorCol;
   public static int otherCursorRow;
   public static int[] areaXs;
   public static int[] areaYs;
   public static byte[] areaFlags;
   public static boolean endTurn;
   public static int panelX;
   public static int panelY;
   public static int panelWidth;
   public static int panelHeight;
   public static int panelIndex;
   public static int panelTimer;
   public static int animUnit;
   public static int moveLimit;
   public static int panStep;
   public static int panStartX;
   public static int panStartY;
   public static int actionSide;
   public static int targetSide;
   public static int attackCount;
   public static int[][] attackStates;
   public static int wanderCol;
   public static int wanderRow;
   public static int wanderDir;
   public static int wanderStartDir;
   public static int pathCounter;
   public static int pathTurns;
   public static int pathCorner;
   public static int pathStepsTotal;
   public static int[] spriteDir;
   public static int[][] effectSlots;
   public static Sprite[] particleSprites;
   public static int spriteCount;
   // Column and row steps for the four directions.
   static final byte[] dirX = new byte[]{1, 0, -1, 0};
   static final byte[] dirY = new byte[]{0, -1, 0, 1};

   private static void runPhase(int phase) {
      if(phase == 2) {
         // The pan aims at targetSide's own cursor when that side is active, and at the stored
         // other cursor otherwise.
         int col = targetSide != activeSide?otherCursorCol:cursorCol;
         int row = targetSide != activeSide?otherCursorRow:cursorRow;
         setDrawOffsetFromTable(targetSide, col, row);
         int goalX = drawX + 16;
         int goalY = drawY;
         goalX = clampX(targetSide, goalX);
         goalY = clampY(targetSide, goalY);
         // Linear pan in twelfths. From 0 toward 120 the frames land at 0, 10, ..., 110. The phase
         // ends when panStep reaches 12 or the goal is hit exactly, so the last frame can stop
         // short of the goal.
         targetX = panStartX + panStep * (goalX - panStartX) / 12;
         targetY = panStartY + panStep * (goalY - panStartY) / 12;
         isAnimating = true;
         ++panStep;
         if(panStep >= 12 || targetX == goalX && targetY == goalY) {
            if(activeSide != targetSide) {
               activeSide = targetSide;
            }

            popState();
         }
      } else if(phase == 3) {
         paintFrame();
      } else if(phase == 5) {
         bufferPos = blockOffsets[activeSlot];
         // The byte cast turns a stored 0xFF back into -1, the value writeCancelOrder stores for
         // no acting side.
         targetSide = (byte)readUnsigned(byteBuffer, bufferPos);
         ++bufferPos;
         actionSide = (byte)readUnsigned(byteBuffer, bufferPos);
         ++bufferPos;
         // Replaying saved state overrides the two bytes just read: the opponent of currentSide
         // acts, and currentSide is the target.
         if((flags & 8) != 0 && decoded) {
            restoreState(savedState);
            actionSide = 1 - currentSide;
            targetSide = 1 - actionSide;
            clearEffects();
            resetScrollTarget();
            savedState = null;
            decoded = false;
         }

         setGameState(0);
         panStartX = targetX;
         panStartY = targetY;
         panStep = 0;
         // While blockedTurns is positive, a turn meant for blockedSide passes to the other side,
         // and every order counts one turn off. Once it reaches 0, the first order by the other
         // side clears blockedSide.
         if(actionSide != -1) {
            actionType = -1;
            if(blockedTurns > 0) {
               if(actionSide == blockedSide) {
                  actionSide = 1 - actionSide;
                  targetSide = 1 - targetSide;
               }

               --blockedTurns;
            } else if(blockedSide != -1 && actionSide != blockedSide) {
               blockedSide = -1;
            }
         }

         if(sideCounts[currentSide] > 0) {
            if(aiBuffer[1 - currentSide] != 0) {
               if(applyUnlocks(true) && configValues[4] == 1) {
                  SoundPlayer.play(122);
               }

               advanceMoveMode();
            }
         } else if(sideCounts[0] == 0 && sideCounts[1] == 0 && forceRedraw) {
            queueAndFlush(30, -1);
            forceRedraw = false;
         }

         flushQueue();
         // 65535 sets all 16 low bits, marking everything for redraw.
         dirtyMask = 65535;
         dirtyFlags = 65535;
      } else if(phase == 4) {
         if(actionSide != -1) {
            if(actionSide == currentSide) {
               beginTurn2();
               if(applyUnlocks(true) && configValues[4] == 1) {
                  SoundPlayer.play(122);
               }

               advanceMoveMode();
            } else {
               swapCursor();
               if((flags & 8) != 0) {
                  aiPending = false;
                  endTurn = false;
                  decoded = false;
                  decodePos = 0;
                  int messageId;
                  if(configValues[3] == 0) {
                     messageId = currentSide == 1?39:40;
                     queueAndFlush(messageId, -1);
                  } else {
                     animUnit = -1;
                  }

                  messageId = currentSide == 0?41:42;
                  queueAndFlush(messageId, -1);
                  resetScrollTarget();
               }
            }
         }

         resetSideState(1 - currentSide);
         areaFlags = null;
         byte[] piece;
         if((piece = findEntityAt(activeSide, cursorCol, cursorRow)) != null) {
            setCurrentPiece(piece);
         } else {
            clearSelection();
         }

         dirtyMask = 65535;
         dirtyFlags = 65535;
         panStep = 0;
         actionSide = -1;
      }

   }

   private static void swapCursor() {
      currentSide = actionSide;
      int savedCol = otherCursorCol;
      int savedRow = otherCursorRow;
      otherCursorCol = cursorCol;
      otherCursorRow = cursorRow;
      cursorCol = savedCol;
      cursorRow = savedRow;
      // A side's stored cursor can be off the map; it then restarts at the centre, e.g. a 15 by 10
      // map gives col 7, row 5.
      if(!inBounds(cursorCol, cursorRow)) {
         cursorCol = mapCols >> 1;
         cursorRow = mapRows >> 1;
      }

      dirtyFlags |= '\uffff';
      beginTurn2();
   }

   private static void writeAttackOrder() {
      int side = 1 - currentSide;
      // The byte order matches what runPhase reads at phase 5: target side, then acting side. Here
      // the opponent always acts; with flag 128 the opponent is also the target after a menu
      // refresh, otherwise the current side is.
      if((flags & 128) != 0) {
         refreshMenu();
         byteBuffer[bufferPos++] = (byte)side;
      } else {
         byteBuffer[bufferPos++] = (byte)(1 - side);
      }

      byteBuffer[bufferPos++] = (byte)side;
      pushState(7);
   }

   private static void writeCancelOrder() {
      byteBuffer[bufferPos++] = (byte)(1 - activeSide);
      // An acting side of -1 makes runPhase skip its turn handling.
      byteBuffer[bufferPos++] = -1;
      pushState(7);
   }

   private static void writeMoveOrder() {
      // The current side always acts; with flag 128 it is also the target, otherwise the opponent
      // is.
      if((flags & 128) != 0) {
         refreshMenu();
         byteBuffer[bufferPos++] = (byte)currentSide;
      } else {
         byteBuffer[bufferPos++] = (byte)(1 - currentSide);
      }

      byteBuffer[bufferPos++] = (byte)currentSide;
      pushState(7);
   }

   private static void runWaitPhase(int phase) {
      if(phase == 2) {
         if(decoded) {
            popState();
         } else {
            // The block holds an int frame budget at offset 0 (read in phase 5), then goal X and Y
            // at offsets 4 and 8, the same three-int shape writeOrderPayload writes.
            bufferPos = blockOffsets[activeSlot];
            bufferPos += 4;
            int goalX = readInt(byteBuffer, bufferPos);
            bufferPos += 4;
            int goalY = readInt(byteBuffer, bufferPos);
            bufferPos += 4;
            moveTowardTarget(1, 4, goalX, goalY);
            // A budget of 30 lets the pan run 30 frames unless decoded pops it sooner.
            --moveLimit;
            if(moveLimit <= 0) {
               popState();
            }
         }
      } else if(phase == 3) {
         paintFrame();
      } else if(phase == 5) {
         setGameState(0);
         bufferPos = blockOffsets[activeSlot];
         moveLimit = readInt(byteBuffer, bufferPos);
         bufferPos += 4;
      }

   }

   private static void writeUnitOrder(int code) {
      setDrawOffsetFromTable(activeSide, cursorCol, cursorRow);
      writeOrderPayload(code, drawX + 16, drawY);
   }

   private static void writeOrderPayload(int code, int x, int y) {
      writeInt(byteBuffer, bufferPos, code);
      bufferPos += 4;
      x = clampX(activeSide, x);
      y = clampY(activeSide, y);
      writeInt(byteBuffer, bufferPos, x);
      bufferPos += 4;
      writeInt(byteBuffer, bufferPos, y);
      bufferPos += 4;
      pushState(6);
   }

   private static void runAttackPhase(int phase) {
      if(phase == 2) {
         if(decoded) {
            popState();
            return;
         }

         int running = 0;
         updateTimer();

         for(int index = 0; index < attackCount; ++index) {
            updateAttack(index, 1);
            // The post-increment tests the counter before advancing it, so an effect that set
            // itself to -1 this frame counts as finished. The phase pops once every effect has
            // finished.
            if(attackStates[index][8]++ > -1) {
               running = 1;
            }
         }

         if(actionType == 4) {
            centerCursor();
         } else {
            computeAveragePosition();
         }

         int focusX = drawX;
         int focusY = drawY;
         focusX = clampX(activeSide, focusX);
         focusY = clampY(activeSide, focusY);
         moveTowardTarget(1, 8, focusX, focusY);
         if(running == 0) {
            popState();
         }
      } else if(phase == 3) {
         paintFrame();
      } else if(phase == 5) {
         setGameState(0);
         bufferPos = blockOffsets[activeSlot];
         attackCount = targetCount;
         // actionType 4 maps to kind 8. It always covers two side-by-side cells starting at the
         // first area cell, and it overwrites area entry 1.
         if(actionType == 4) {
            attackCount = 2;

            for(int index = 0; index < attackCount; ++index) {
               areaXs[index] = areaXs[0] + index;
               areaYs[index] = areaYs[0];
            }
         }

         // For side 0, effects start 300 units right of and 150 below the target; side 1 is
         // mirrored.
         int dir = currentSide == 0?1:-1;

         for(int index = 0; index < attackCount; ++index) {
            setDrawOffsetFromTable(1 - currentSide, areaXs[index], areaYs[index]);
            // Row layout: [0],[1] start point; [2],[3] target; [4],[5] current point; [6] height
            // above ground; [7] effect kind from getActionCode; [8] frame counter, -1 once
            // finished.
            int[] state;
            (state = attackStates[index])[0] = drawX + dir * 300;
            state[1] = drawY + dir * 150;
            state[4] = state[0];
            state[5] = state[1];
            state[2] = drawX;
            state[3] = drawY;
            state[7] = getActionCode();
            switch(state[7]) {
            case 0:
               state[8] = 27;
               break;
            case 1:
            case 10:
               state[8] = 0;
               break;
            case 2:
               state[8] = 40;
               spriteDir[index] = 0;
               break;
            case 3:
               state[0] = state[2];
               state[1] = state[3];
               state[4] = state[0];
               state[5] = state[1];
               state[8] = 5;
               wanderCol = areaXs[index];
               wanderRow = areaYs[index];
               wanderStartDir = nextRandom(4);
               wanderDir = wanderStartDir;
               pathCounter = 2;
               pathTurns = 1;
               pathCorner = 0;
               pathStepsTotal = 0;
               break;
            default:
               state[8] = 20;
            }

            // Kinds 4 and 8 re-aim along the column. Kind 4 sweeps the whole column from the far
            // edge (the bottom row for side 0). Kind 8 starts at most 4 rows before the target,
            // clamped to the map: target row 2 for side 1 gives start row 0.
            if(state[7] == 8 || state[7] == 4) {
               int startRow = -1;
               int endRow = -1;
               int step = -1;
               switch(state[7]) {
               case 4:
                  if(currentSide == 0) {
                     startRow = mapRows - 1;
                     endRow = -1;
                     step = -1;
                  } else {
                     startRow = 0;
                     endRow = mapRows;
                     step = 1;
                  }
                  break;
               case 8:
                  if(currentSide == 0) {
                     step = -1;
                     endRow = areaYs[index];
                     startRow = areaYs[index] + 4;
                     if(startRow > mapRows - 1) {
                        startRow = mapRows - 1;
                     }
                  } else {
                     step = 1;
                     endRow = areaYs[index];
                     startRow = areaYs[index] - 4;
                     if(startRow < 0) {
                        startRow = 0;
                     }
                  }
               }

               // Walk toward the end row until a cell stops the attack.
               int row;
               byte[] piece;
               // Keeps walking while the cell has no opposing piece, or has one whose unit stat 7
               // is 1 on a cell isCellPlaceable rejects. It stops where the tile value is 1 and
               // the piece's byte 5 is above zero. Unit stats hold 12 shorts per unit type.
               for(row = startRow; row != endRow && ((piece = findEntityAt(1 - currentSide, areaXs[index], row)) == null || unitStats[piece[1] * 12 + 7] == 1 && !isCellPlaceable(areaXs[index], row)) && (tileData2[currentSide][row * mapCols + areaXs[index]] != 1 || piece[5] <= 0); row += step) {
                  ;
               }

               // The landing point is rebuilt from the row where the walk stopped.
               setDrawOffsetFromTable(1 - currentSide, areaXs[index], row);
               state[0] = drawX + dir * 300;
               state[1] = drawY + dir * 150;
               state[4] = state[0];
               state[5] = state[1];
               state[2] = drawX;
               state[3] = drawY;
            }
         }

         if(actionType != -1) {
            if(actionType == 0) {
               SoundPlayer.play(132);
            }
         } else {
            SoundPlayer.play(127);
         }
      } else if(phase == 4) {
         attackCount = 0;
      }

   }

   private static void pickCommandUnit() {
      // A command unit already chosen is kept; a random one is picked only when none is set.
      if(activeCommand == null) {
         activeCommand = pickRandomUnit(currentSide);
      }

      pushState(9);
   }

   private static void computeAveragePosition() {
      int sumX = 0;
      int sumY = 0;

      for(int index = 0; index < targetCount; ++index) {
         setDrawOffsetFromTable(1 - currentSide, areaXs[index], areaYs[index]);
         sumX += drawX;
         sumY += drawY;
      }

      // targetCount must be at least 1 or this divides by zero. Cells at x 0 and 64 average to 32,
      // plus 16 gives 48, the same offset single-cell targets use.
      drawX = sumX / targetCount + 16;
      drawY = sumY / targetCount;
   }

   /**
    * Maps actionType to the effect kind updateAttack dispatches on. Types 8, 9, 11 and unknown
    * types fall to kind 0.
    */
   private static int getActionCode() {
      switch(actionType) {
      case 0:
         return 6;
      case 1:
         return 7;
      case 2:
         return 9;
      case 3:
         return 4;
      case 4:
         return 8;
      case 5:
         return 3;
      case 6:
         return 2;
      case 7:
         return 1;
      case 8:
      case 9:
      case 11:
      default:
         break;
      case 10:
         return 10;
      case 12:
         return 11;
      }

      return 0;
   }

   // Bit 1 of the mask advances an attack; bits 2 and 4 draw it.
   private static void updateAttack(int index, int mask) {
      switch(attackStates[index][7]) {
      case 0:
         updateBurst(index, mask);
         return;
      case 1:
         updateRing(index, mask);
         return;
      case 2:
         updateArrow(index, mask);
         return;
      case 3:
         updateWander(index, mask);
         return;
      case 4:
         updateExplosion(index, mask);
         return;
      case 5:
      default:
         break;
      case 6:
         updateSpark(index, mask);
         return;
      case 7:
         updateSlash(index, mask);
         return;
      case 8:
         updateBomb(index, mask);
         return;
      case 9:
         updateBeacon(index, mask);
         return;
      case 10:
         tickEffect(index, mask);
         return;
      case 11:
         updateDust(index, mask);
      }

   }

   private static void drawHighlightTiles(int index) {
      // Snaps to the 32 by 16 cell grid and outlines the 2 by 2 cells there, e.g. x 75 gives 64.
      // The y value subtracts height and 8 before snapping. Integer division truncates toward
      // zero, so negative values snap up.
      int tileX = attackStates[index][4] / 32 * 32;
      int tileY = (attackStates[index][5] - attackStates[index][6] - 8) / 16 * 16;
      drawSelectionArrows(screenGraphics, tileX, tileY, true);
      drawSelectionArrows(screenGraphics, tileX + 32, tileY, true);
      drawSelectionArrows(screenGraphics, tileX, tileY + 16, true);
      drawSelectionArrows(screenGraphics, tileX + 32, tileY + 16, true);
   }

   private static void updateBurst(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0) {
         state[4] = state[0] + (state[2] - state[0]) * state[8] / 30;
         state[5] = state[1] + (state[3] - state[1]) * state[8] / 30;
         // Height falls 33 per frame from 1000. The burst starts at frame 27 (height 109, hidden
         // by the 80 limit), then shows at 76, 43 and 10 on frames 28 to 30.
         state[6] = 1000 - state[8] * 33;
         if(state[8] > 30) {
            state[8] = -1;
         }
      }

      if((mask & 2) != 0 && state[6] <= 80) {
         int frame = state[0] > state[2]?0:1;
         drawSpriteAtPos(downCells[0], frame, 0, state[4], state[5] - state[6]);
      }

   }

   private static void updateExplosion(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0) {
         // The counter starts at 20, so the explosion appears 20/35 of the way along and reaches
         // the target at 35.
         state[4] = state[0] + (state[2] - state[0]) * state[8] / 35;
         state[5] = state[1] + (state[3] - state[1]) * state[8] / 35;
         state[6] = 0;
         if(state[8] > 35) {
            state[8] = -1;
         }
      }

      if((mask & 4) != 0) {
         int frame = state[0] > state[2]?0:1;
         drawSpriteAtPos(downCells[4], frame, 0, state[4], state[5] - state[6]);
         // Only the low 31 bits are compared; the sign bit is ignored.
         if((unitFlags[activeSlot] & 0x7fffffff) == 9) {
            drawHighlightTiles(index);
         }
      }

   }

   private static void updateSpark(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0) {
         // This is true while the current point still equals the start point, normally only on the
         // first update, so the spark is spawned once.
         if(state[4] == state[0]) {
            int frame = state[0] > state[2]?0:1;
            state[4] = state[0] + (state[2] - state[0]) * state[8] / 30;
            state[5] = state[1] + (state[3] - state[1]) * state[8] / 30;
            state[6] = 30;
            // addEffect takes positions and velocities in 8.8 fixed point: 256 is 1.0 and 25600 is
            // 100. Here the velocity is one thirtieth of the path per frame.
            addEffect(state[4] << 8, state[5] << 8, state[6] << 8, (state[2] - state[0]) / 30 << 8, (state[3] - state[1]) / 30 << 8, 0, 30, 2, 0 + frame, -1, 0);
         }

         if(state[8] > 30) {
            state[8] = -1;
         }
      }

   }

   private static void updateBomb(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0) {
         state[4] = state[0] + (state[2] - state[0]) * state[8] / 40;
         state[5] = state[1] + (state[3] - state[1]) * state[8] / 40;
         if(state[8] <= 32) {
            // Parabola with a peak of 80 at frame 16, back to 0 at frames 0 and 32. The counter
            // starts at 20, so the bomb first shows at height 75. After frame 32 it dips to -20 at
            // frame 36 and returns to 0 at 40.
            state[6] = 80 - 80 * (16 - state[8]) * (16 - state[8]) / 256;
         } else {
            state[6] = -20 + 20 * (4 - (state[8] - 32)) * (4 - (state[8] - 32)) / 16;
         }

         if(state[8] > 40) {
            state[8] = -1;
         }
      }

      if((mask & 2) != 0) {
         int frame = currentSide == playerSide?altSlot:aiOffset;
         if(state[8] <= 32) {
            drawSpriteAtPos(downCells[2], frame, 0, state[4], state[5] - state[6]);
         }

         // The landing point sits 33/40 of the way along, where the dip begins. The impact effect
         // spawns once, on frame 33.
         int landX = state[0] + (state[2] - state[0]) * 33 / 40;
         int landY = state[1] + (state[3] - state[1]) * 33 / 40;
         if(state[8] == 33) {
            addEffect(landX + 16 << 8, landY << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
         }
      }

      if((mask & 4) != 0) {
         if(state[8] <= 32) {
            setCenteredDrawPos(state[4], state[5]);
            drawSpriteRaw(downCells[2], 0, drawX, drawY);
            return;
         }

         drawSpriteAtPos(downCells[2], 2, 0, state[4], state[5] - state[6]);
         if((unitFlags[activeSlot] & 0x7fffffff) == 9) {
            drawHighlightTiles(index);
         }
      }

   }

   private static void updateRing(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0 && state[8] > 19) {
         // The counter starts at 0 and doubles as the animation frame, so frames 0 to 19 play
         // before it ends at 20.
         state[8] = -1;
      }

      if((mask & 2) != 0) {
         drawSpriteAtPos(downCells[1], 0, state[8], state[2] + 16, state[3]);
      }

   }

   private static void updateArrow(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0) {
         if(state[8] <= 60) {
            // The counter starts at 40, so frames 40 to 60 cover the last third of the approach.
            // At 60 the arrow retargets, frames 61 to 70 cover the bounce in tenths, and it ends
            // at 71.
            state[4] = state[0] + (state[2] - state[0]) * state[8] / 60;
            state[5] = state[1] + (state[3] - state[1]) * state[8] / 60;
         } else {
            int overshoot = state[8] - 60;
            state[4] = state[0] + (state[2] - state[0]) * overshoot / 10;
            state[5] = state[1] + (state[3] - state[1]) * overshoot / 10;
         }

         state[6] = -10;
         // On arrival the old target becomes the new start. If the hit cell lacks a placeable
         // opposing piece, up to four neighbours are tried in direction-index order from a random
         // start.
         if(state[8] == 60) {
            state[0] = state[2];
            state[1] = state[3];
            int col = areaXs[index];
            int row = areaYs[index];
            spriteDir[index] = nextRandom(4);
            byte[] piece;
            if((piece = findEntityAt(1 - currentSide, col, row)) == null || !isCellPlaceable(col, row)) {
               for(int tries = 0; tries < 4; ++tries) {
                  col = areaXs[index] + dirX[spriteDir[index]];
                  row = areaYs[index] + dirY[spriteDir[index]];
                  if(col > -1 && col < mapCols && row > -1 && row < mapRows && (piece = findEntityAt(1 - currentSide, col, row)) != null && isCellPlaceable(col, row)) {
                     break;
                  }

                  ++spriteDir[index];
                  if(spriteDir[index] >= 4) {
                     spriteDir[index] = 0;
                  }
               }

               // If the search ends with piece still null, the bounce targets the hit cell itself.
               if(piece == null) {
                  col = areaXs[index];
                  row = areaYs[index];
               }
            }

            setDrawOffsetFromTable(1 - currentSide, col, row);
            state[2] = drawX;
            state[3] = drawY;
         }

         if(state[8] > 70) {
            state[8] = -1;
         }
      }

      if((mask & 4) != 0) {
         drawSpriteAtPos(downCells[2], 3, pickRandomFrame(downCells[2], 3), state[4], state[5] - state[6]);
         if((unitFlags[activeSlot] & 0x7fffffff) == 9) {
            drawHighlightTiles(index);
         }
      }

   }

   private static void updateWander(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0) {
         // Five frames per cell. The counter starts at 5 with start equal to target, so the first
         // update lands at once on the hit cell and tests it.
         state[4] = state[0] + (state[2] - state[0]) * state[8] / 5;
         state[5] = state[1] + (state[3] - state[1]) * state[8] / 5;
         state[6] = 0;
         if(state[8] == 5) {
            state[0] = state[2];
            state[1] = state[3];
            state[8] = 0;
            if(wanderCol > -1 && wanderCol < mapCols && wanderRow > -1 && wanderRow < mapRows && findEntityAt(1 - currentSide, wanderCol, wanderRow) != null && isCellPlaceable(wanderCol, wanderRow)) {
               state[8] = -1;
            }

            // Spiral outward: the leg length grows every second turn.
            --pathCounter;
            if(pathCounter <= 0) {
               ++pathCorner;
               if(pathCorner > 1) {
                  ++pathTurns;
                  pathCorner = 0;
               }

               pathCounter = pathTurns;
               ++wanderDir;
               if(wanderDir >= 4) {
                  wanderDir = 0;
               }
            }

            wanderCol += dirX[wanderDir];
            wanderRow += dirY[wanderDir];
            ++pathStepsTotal;
            setDrawOffsetFromTable(1 - currentSide, wanderCol, wanderRow);
            state[2] = drawX;
            state[3] = drawY;
         }

         // Ends after 9 steps. With legs of 1, 1, 2, 2 and the start of a 3-leg, the nine cells
         // tested are the hit cell and its eight neighbours. The ninth step is taken but never
         // tested.
         if(pathStepsTotal >= 9) {
            state[8] = -1;
         }
      }

      if((mask & 2) != 0) {
         drawSpriteAtPos(downCells[3], 0, pickRandomFrame(downCells[3], 0), state[4], state[5]);
      }

   }

   private static void updateDust(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0 && state[8] > 40) {
         state[8] = -1;
      }

      if((mask & 2) != 0) {
         addEffect(state[2] + 16 - nextRandomStatic(25) + nextRandomStatic(25) << 8, state[3] - nextRandomStatic(12) + nextRandomStatic(12) << 8, 25600, 0, 0, 0, 30, 3, 0, -1, 512);
      }

   }

   private static void updateSlash(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0) {
         state[4] = state[0] + (state[2] - state[0]) * 20 / 50;
         // The slash stays at 0.4 of the path (20/50). Each frame it emits a streak moving a tenth
         // of the path per frame, and from frame 22 it adds impact sparks at the target. The
         // counter starts at 20, so it ends after frame 30.
         state[5] = state[1] + (state[3] - state[1]) * 20 / 50;
         addEffect(state[4] - 32 + nextRandomStatic(96) << 8, state[5] - 16 + nextRandomStatic(48) - 8 << 8, 1280, (state[2] - state[0]) / 10 << 8, (state[3] - state[1]) / 10 << 8, 0, 6, 0, 0, -1, 0);
         if(state[8] >= 22) {
            addEffect(state[2] - 32 + nextRandomStatic(96) << 8, state[3] - 16 + nextRandomStatic(48) - 8 << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
         }

         if(state[8] > 30) {
            state[8] = -1;
         }
      }

   }

   private static void updateBeacon(int index, int mask) {
      int[] state = attackStates[index];
      if((mask & 1) != 0 && state[8] > 40) {
         state[8] = -1;
      }

      if((mask & 2) != 0) {
         int frame = state[0] > state[2]?1:0;
         addEffect(state[2] + nextRandomStatic(16) << 8, state[3] + nextRandomStatic(8) << 8, 256, 0, 0, 0, 4, 1, frame, -1, 0);

         for(int slot = 0; slot < 4; ++slot) {
            int[] effect;
            // Each slot whose fields 6 and 7 are both 1 gets a companion effect 16 units to its
            // left (4096 is 16.0 in 8.8).
            if((effect = effectSlots[slot])[6] == 1 && effect[7] == 1) {
               addEffect(effect[0] - 4096, effect[1], 256, 0, 0, 0, particleSprites[5].frameCount(0) - 1, 5, 0, -1, 0);
            }
         }
      }

   }
}
