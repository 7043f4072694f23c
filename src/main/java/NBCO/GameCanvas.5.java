package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The main game canvas: draws the isometric map, units and running unit actions. */
public final class GameCanvas extends Canvas implements Runnable {

    static char[] labelChars;
    static char[] nameChars;
    static char[] charTable;
    static char[] labelChars2;
    static char[] eventTable;
    public static Graphics g = null;
    public static int playerIndex;
    public static int activeSlot;
    public static int[] unitFlags;   // per-slot status/selection flag bits
    public static byte[] byteBuffer;
    public static int[] intBuffer;
    public static Sprite[] sprites = new Sprite[3];
    public static int scrollX;
    public static int scrollY;
    public static byte[] frameTable2;
    public static boolean cursorLocked;
    public static byte[] nameBuffer;
    public static int scrollOffset;
    public static int cursorRow2;
    public static int cursorCol2;
    public static int cursorX3;
    public static int dirty2;
    public static int stepCounter;
    public static int flags;
    public static short baseY;
    public static int hitCount;
    public static int bottomY;
    public static int playerSide;
    public static int altSlot;
    public static int activeSide;
    public static int aiOffset;
    public static byte[] unitCounts; // live units per side
    public static short[] unitStats; // 12 entries per unit type
    public static int[] animTable2;  // gradient colour table
    public static short[][] actionTable;
    public static Sprite currentLevel; // map tile set
    public static byte[][][] levelData; // tile layers [layer][y][x]; -1 = empty
    public static int[] bankWidths;     // x size of each layer
    public static int[] bankHeights;    // y size of each layer
    public static Sprite[][] unitSprites; // [side][unit type]
    public static int cellCount;
    public static int cameraX;
    public static int pageIndex;
    public static int targetX;
    public static int targetY;
    public static int barHeight; // y where the map area begins
    public static int mapBottom;
    public static int aiDelay;
    public static int aiStep;
    public static byte[][][] animData;   // [side][n] units in drawing order
    public static int[] animLengths;    // per-side counts
    public static byte[][][] effectData; // [side][n] units to be sorted
    public static int[] effectLengths;   // per-side counts
    public static byte[][] tileData2;
    public static int mapCols;
    public static int mapRows;
    public static int animFrame3; // grid line colour
    public static boolean forceRedraw;
    public static byte[] saveBuffer;
    public static boolean aiPending;
    public static byte[][][] unitRecords;
    public static int currentSide;
    public static int activeSide2; // currently rendered side
    public static int anchorY;
    public static int action;
    public static int cursorX2;
    public static int cursorY2;
    public static int dataCount;
    public static int[] particleDx;
    public static int[] particleDy;
    public static int[] particleTable;
    public static int dirty;
    public static int[] particles; // packed particle slots
    public static int cursorX = -1;
    public static int cursorY = -1;
    public static int cursorDir = -1;
    public static Image backImage;    // scrolling background
    public static Graphics backGraphics;
    public static int backTimer;     // background tile width
    public static int backHeight;    // background tile height
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};
    static final int[][] dirVectors;

    /** Draws a colour gradient from baseR to baseG across a width x height box.
     *  Bit 1 of baseB draws horizontal lines, bit 4 narrows the lines to a diamond,
     *  bit 8 draws only every other line. */
    private static void drawGradientBar(Graphics gfx, int x, int y, int width, int height, int baseR, int baseG, int baseB) {
        // A colour of -1 means nothing is drawn.
        if (baseR == -1 || baseG == -1) return;
        int span;
        int breadth;
        int start;
        if ((baseB & 1) != 0) {
            span = height;
            breadth = width;
            start = (baseB & 4) != 0 ? 1 : 0;
        } else {
            span = width;
            breadth = height;
            start = (baseB & 4) != 0 ? 2 : 0;
        }
        if (span <= 0) return;
        // Each channel of baseR is moved into 8.8 fixed point so fractional per-line steps add up
        // without drifting.
        int red = (baseR >> 16 & 0xff) << 8;
        int green = (baseR >> 8 & 0xff) << 8;
        int blue = (baseR & 0xff) << 8;
        int dr16 = redChannelStep(baseR, baseG, span);
        int dg16 = greenChannelStep(baseR, baseG, span);
        int db16 = blueChannelStep(baseR, baseG, span);
        // Bit 8 halves the line count by skipping every other line.
        int step = (baseB & 8) != 0 ? 2 : 1;
        for (int pos = start; pos < span; pos += step) {
            // The shift binds looser than the additions, so each channel is (start + step * pos)
            // >> 8 in 8.8 fixed point. For example, a start of 0x40 (0x4000) with a step of 0x80
            // gives 0x42 at pos 4.
            gfx.setColor(red + dr16 * pos >> 8, green + dg16 * pos >> 8, blue + db16 * pos >> 8);
            if ((baseB & 4) != 0) {
                int lo = breadth >> 1;
                int hi = breadth >> 1;
                if ((baseB & 1) != 0) {
                    // In diamond mode the line ends move out from the middle by 2 pixels per row
                    // (horizontal lines) or half a pixel per column (vertical lines).
                    lo = lo + (pos << 1);
                    hi = hi - (pos << 1);
                } else {
                    lo = lo + (pos >> 1);
                    hi = hi - (pos >> 1);
                }
                // Ends that run past the box wrap around, so the lines widen and then narrow
                // again. For a 32x16 box, rows 1, 8 and 15 span 14..18, 0..32 and 14..18.
                if (lo > breadth) lo -= breadth;
                if (hi < 0) hi += breadth;
                // XOR swap keeps lo <= hi for drawLine. It relies on lo and hi being separate
                // variables.
                if (lo > hi) {
                    lo ^= hi;
                    hi ^= lo;
                    lo ^= hi;
                }
                if ((baseB & 1) != 0) {
                    gfx.drawLine(x + lo + 1, y + pos, x + hi - 2, y + pos);
                } else {
                    gfx.drawLine(x + pos - 1, y + lo + 1, x + pos - 1, y + hi - 1);
                }
            } else if ((baseB & 1) != 0) {
                gfx.drawLine(x, y + pos, x + width, y + pos);
            } else {
                gfx.drawLine(x + pos, y, x + pos, y + height);
            }
        }
    }

  /** Draws one map cell into the background buffer: bit 1 = tiles, bit 2 = units, bit 4 = grid. */
  private static void drawMapCell(int col, int row, int layers) {
      if (col < 0 || row < 0 || col >= bankWidths[0] || row >= bankHeights[0]) {
          return;
      }
      int pixelX = col * 32;
      int pixelY = row * 16;
      // Cells wrap into the background buffer modulo its size, so the buffer never needs to be the
      // size of the whole map.
      int cellX = pixelX % backTimer;
      int cellY = pixelY % backHeight;
      byte tile;
      if ((tile = levelData[0][row][col]) != -1) {
          Graphics gfx;
          (gfx = backGraphics).setClip(cellX - 1, cellY - 1, 34, 18);
          if ((layers & 1) != 0) {
              // The low 6 bits are the tile index. The top 2 bits are passed to drawTile as a
              // value 0-3.
              currentLevel.drawTile(gfx, tile & 0x3f, cellX, cellY, (tile & 0xc0) >> 6);
              byte overlay;
              // Layer 1 may be absent or smaller than layer 0, so it is bounds-checked separately.
              if (levelData[1] != null && col < bankWidths[1] && row < bankHeights[1] && (overlay = levelData[1][row][col]) != -1) {
                  currentLevel.drawTile(gfx, overlay & 0x3f, cellX, cellY, (overlay & 0xc0) >> 6);
              }
          }
          if ((layers & 2) != 0) {
              // Units are drawn in animData order, so overlapping units stack correctly.
              for (int side = 0; side < 2; side++) {
                  for (int n = 0; n < animLengths[side]; n++) {
                      byte[] unit;
                      byte state = (unit = animData[side][n])[5];
                      byte type = unit[1];
                      boolean visible = state == -1 || state == -3
                              || type == 3 && state != -4 && ((flags & 0x40) != 0 || side == playerSide || (flags & 8) != 0)
                              || type == 9 || type == 17;
                      if (visible) {
                          byte unitX = unit[2];
                          byte unitY = unit[3];
                          byte dir = unit[4];
                          setDrawOffsetFromTable(side, unitX, unitY);
                          int offX = cursorX2 - pixelX;
                          int offY = cursorY2 - pixelY + unit[6];
                          if ((type == 3 || type == 17) && state != -1 && state != -3 || type == 9) {
                              if ((flags & 8) == 0 || (currentSide == side || aiPending) && (currentSide != side || !aiPending || saveBuffer != null)
                                      || (unitFlags[activeSlot] & 0x7fffffff) == 4 || (unit[8] & 1) != 0) {
                                  unitSprites[side][type].drawFrame(gfx, 1, dir, cellX + offX, cellY + offY, 0, 0, 0);
                              }
                          } else {
                              // A -1 entry in the unit's 12-entry stats row means that unit type
                              // is not drawn in frame 0.
                              if (unitStats[unit[1] * 12 + 10 + (side == playerSide ? altSlot : aiOffset)] != -1) {
                                  unitSprites[side][type].drawFrame(gfx, 0, dir, cellX + offX, cellY + offY, 0, 0, 0);
                              }
                          }
                      }
                  }
              }
          }
          if ((layers & 4) != 0) {
              drawSelectionArrows(gfx, pixelX, pixelY, true);
          }
      }
  }

  /** True when a map position lies within the scrolling viewport. */
  private static boolean isOnScreen(int x, int y) {
    // The viewport is centred on targetX + aiDelay + 3 and targetY + aiStep + 3. The asymmetric
    // margins keep cells whose corner lies just off screen.
    return x <= targetX + aiDelay + 3 + 88 + 32
        && y <= targetY + aiStep + 3 + 83 - 16
        && x >= targetX + aiDelay + 3 - 88 - 16
        && y >= targetY + aiStep + 3 - 83;
  }

  /** Converts a grid position and redraws the map cells it covers. */
  private static void drawCellsNear(int side, int gridX, int gridY, int layers) {
      setDrawOffsetFromTable(side, gridX, gridY);
      // Half a cell height is subtracted so the position lands on the 32x16 cell grid used by
      // drawMapCell.
      cursorY2 -= 8;
      if (cursorX2 % 32 == 0 && cursorY2 % 16 == 0) {
          if (isOnScreen(cursorX2, cursorY2)) {
              drawMapCell(cursorX2 / 32, cursorY2 / 16, layers);
              return;
          }
      } else {
          // When the position is not cell-aligned it straddles up to four cells, and each visible
          // one is redrawn.
          int px = cursorX2;
          int py = cursorY2;
          int col = px / 32;
          int row = py / 16;
          if (isOnScreen(px, py)) {
              drawMapCell(col, row, layers);
          }
          if (isOnScreen(px + 32, py)) {
              drawMapCell(col + 1, row, layers);
          }
          if (isOnScreen(px, py + 16)) {
              drawMapCell(col, row + 1, layers);
          }
          if (isOnScreen(px + 32, py + 16)) {
              drawMapCell(col + 1, row + 1, layers);
          }
      }
  }

  /** Walks a unit's footprint along dirX/dirY of its direction and redraws the covered cells. */
  private static void drawPathCells(int side, byte[] data, int flag) {
      int xp = data[2];
      int yp = data[3];
      byte dir = data[4];
      byte dx = dirX[dir];
      byte dy = dirY[dir];
      for (int i = 0; i < unitStats[data[1] * 12 + 3]; i++) {
          // Each footprint step covers two cells side by side, (x, y) and (x - 1, y + 1). For
          // length 2 facing 0 from (5,5), the cells are (5,5), (4,6), (6,5) and (5,6).
          for (int j = 0; j < 2; j++) {
              drawCellsNear(side, xp - j, yp + j, flag);
          }
          xp += dx;
          yp += dy;
      }
  }

  /** Draws the grid outline under each cell of a unit's footprint on screen. */
  private static void drawPathHighlight(int side, byte[] data) {
      int xp = data[2];
      int yp = data[3];
      byte dir = data[4];
      byte dx = dirX[dir];
      byte dy = dirY[dir];
      for (int i = 0; i < unitStats[data[1] * 12 + 3]; i++) {
          for (int j = 0; j < 2; j++) {
              setDrawOffsetFromTable(side, xp - j, yp + j);
              drawSelectionArrows(g, cursorX2, cursorY2 - 8, false);
          }
          xp += dx;
          yp += dy;
      }
  }

  /** Draws the diamond grid outline of a cell, and when {@code withNeighbours}
   *  also the marked cells next to it. */
  private static void drawSelectionArrows(Graphics gfx, int px, int py, boolean withNeighbours) {
      int x;
      int y;
      // Screen drawing uses viewport coordinates, while drawing into the background buffer uses
      // wrapped buffer coordinates.
      if (gfx == g) {
          setCenteredDrawPos(px, py);
          x = cursorX2;
          y = cursorY2;
      } else {
          x = px % backTimer;
          y = py % backHeight;
      }
      int layer = -1;
      for (int i = 0; i < 2; i++) {
          computeTileDrawPos(i, px, py + 8);
          // The first layer whose tile position falls inside the map, including a one-cell border,
          // is used. Border cells get only the edge lines that face into the map.
          if (cursorX2 >= -1 && cursorX2 < mapCols + 1 && cursorY2 >= -1 && cursorY2 < mapRows + 1) {
              layer = i;
              break;
          }
      }
      if (layer == -1) {
          return;
      }
      y += 7;
      gfx.setColor(animFrame3);
      if (cursorX2 >= 0 && cursorX2 < mapCols) {
          if (cursorY2 >= 0 && cursorY2 < mapRows) {
              gfx.drawLine(x, y, x + 16, y + 8);
              gfx.drawLine(x, y, x + 16, y - 8);
              gfx.drawLine(x + 16, y + 8, x + 32, y);
              gfx.drawLine(x + 16, y - 8, x + 32, y);
          } else if (cursorY2 == -1) {
              gfx.drawLine(x + 16 - 2, y + 8 + 1, x + 32, y);
          } else if (cursorY2 == mapRows) {
              gfx.drawLine(x, y, x + 16, y - 8);
          }
      } else if (cursorY2 >= 0 && cursorY2 < mapRows) {
          if (cursorX2 == -1) {
              gfx.drawLine(x + 16, y - 8, x + 32, y);
          } else if (cursorX2 == mapCols) {
              gfx.drawLine(x, y, x + 16, y + 8);
          }
      }
      byte[] tiles;
      int tile;
      // Tiles are read from the other layer's data. Tiles with bit 8 set are never painted.
      if ((tile = getTileValue(tiles = tileData2[1 - layer], cursorX2, cursorY2)) != -1 && (tile & 8) == 0) {
          paintCell(gfx, layer, cursorX2, cursorY2, tile, x, y);
      }
      if (withNeighbours) {
          int up;
          if ((up = getTileValue(tiles, cursorX2, cursorY2 - 1)) != -1 && (up & 8) == 0) {
              paintCell(gfx, layer, cursorX2, cursorY2 - 1, up, x - 16, y - 8);
          }
          int down;
          if ((down = getTileValue(tiles, cursorX2, cursorY2 + 1)) != -1 && (down & 8) == 0) {
              paintCell(gfx, layer, cursorX2, cursorY2 + 1, down, x + 16, y + 8);
          }
          int left;
          if ((left = getTileValue(tiles, cursorX2 - 1, cursorY2)) != -1 && (left & 8) == 0) {
              paintCell(gfx, layer, cursorX2 - 1, cursorY2, left, x - 16, y + 8);
          }
          int right;
          if ((right = getTileValue(tiles, cursorX2 + 1, cursorY2)) != -1 && (right & 8) == 0) {
              paintCell(gfx, layer, cursorX2 + 1, cursorY2, right, x + 16, y - 8);
          }
      }
  }

  /** Tiles the background image over the screen at the current scroll position. */
  private static void drawScrollingBackground() {
    int x = -(targetX + aiDelay + 3 - 88) % backTimer;
    int y = (-(targetY + aiStep + 3 - (mapBottom >> 1)) + barHeight) % backHeight;
    // 20 is TOP | LEFT. The three extra copies cover the gaps left where the wrapped tile stops
    // short of the screen edge.
    g.drawImage(backImage, x, y, 20);
    g.drawImage(backImage, x + backTimer, y, 20);
    g.drawImage(backImage, x, y + backHeight, 20);
    g.drawImage(backImage, x + backTimer, y + backHeight, 20);
  }

  /** Empties both sides' unit lists. */
  private static void clearAllLists() {
      for (int i = 0; i < 2; ++i) {
          clearList(i);
          clearVisible(i);
      }
  }

  /** Empty one side's list. */
  private static void clearList(int side) {
    for (int i = 0; i < effectData[side].length; ++i) {
      effectData[side][i] = null;
    }
    effectLengths[side] = 0;
  }

  /** Appends a unit and records which overlapping units it must be drawn after. */
  private static void addToList(int side, byte[] entry) {
    int index = effectLengths[side];
    effectData[side][index] = entry;
    // Dependency bits from any earlier use of this array are dropped before new ones are recorded.
    entry[9] = 0;
    entry[10] = 0;
    effectLengths[side]++;
    // Units are placed on isometric diagonals (minX + minY). Two units are compared only when
    // their diagonal ranges, footprint length plus one, overlap.
    int start = getMinX(entry) + getMinY(entry);
    int end = start + unitStats[entry[1] * 12 + 3] + 1;
    for (int i = 0; i < index; i++) {
      byte[] other = effectData[side][i];
      int otherStart = getMinX(other) + getMinY(other);
      int otherEnd = otherStart + unitStats[other[1] * 12 + 3] + 1;
      if (otherStart <= start && start < otherEnd) {
        markOverlap(other, entry, i, index);
      } else if (start <= otherStart && otherStart < end) {
        markOverlap(entry, other, index, i);
      }
    }

  }

  /** Remove the last entry. */
  private static void removeLastFromList(int side) {
        int last = --effectLengths[side];
        effectData[side][last] = null;

        for (int k = 0; k < last; ++k) {
            if (last < 8) {
                // Clears the removed index's bit in every remaining entry (-1 - (1 << n) is ~(1 <<
                // n)). Otherwise a unit added later at this index would inherit a stale
                // dependency.
                effectData[side][k][9] &= -1 - (1 << last);
            } else if (last < 16) {
                effectData[side][k][10] &= -1 - (1 << (last - 8));
            } else {
                effectData[side][k][11] &= -1 - (1 << (last - 16));
            }
        }

  }

  /** Sets the dependency bit in whichever of the two units is drawn later. */
  private static void markOverlap(byte[] first, byte[] second, int firstIndex, int secondIndex) {
        // For directions 1 and 3 the units are ordered by x, otherwise by y. The unit whose bit
        // gets set is the one drawn later.
        if ((first[4] & 1) != 0) {
            if (getMinX(second) > getMinX(first)) {
                if (secondIndex < 8) {
                    first[9] |= 1 << secondIndex;
                } else if (secondIndex < 16) {
                    first[10] |= 1 << (secondIndex - 8);
                } else {
                    first[11] |= 1 << (secondIndex - 16);
                }
            } else if (firstIndex < 8) {
                second[9] |= 1 << firstIndex;
            } else if (firstIndex < 16) {
                second[10] |= 1 << (firstIndex - 8);
            } else {
                second[11] |= 1 << (firstIndex - 16);
            }
        } else {
            if (getMinY(second) < getMinY(first) + 1) {
                if (secondIndex < 8) {
                    first[9] |= 1 << secondIndex;
                } else if (secondIndex < 16) {
                    first[10] |= 1 << (secondIndex - 8);
                } else {
                    first[11] |= 1 << (secondIndex - 16);
                }
            } else if (firstIndex < 8) {
                second[9] |= 1 << firstIndex;
            } else if (firstIndex < 16) {
                second[10] |= 1 << (firstIndex - 8);
            } else {
                second[11] |= 1 << (firstIndex - 16);
            }
        }

  }

  /**
   * Facing direction 2, the footprint runs toward lower x. With length 3 at x = 5 it covers x
   * 3..5, so this returns 3.
   */
  private static int getMinX(byte[] entry) {
    return entry[4] == 2 ? entry[2] - unitStats[entry[1] * 12 + 3] + 1 : entry[2];
  }

  private static int getMinY(byte[] entry) {
    // Facing direction 1, the footprint runs toward lower y, the same way getMinX handles
    // direction 2.
    return entry[4] == 1 ? entry[3] - unitStats[entry[1] * 12 + 3] + 1 : entry[3];
  }

  /** Adds a unit to the drawing order after all units it depends on. */
  private static void collectVisible(int side, byte[] entry) {
        // Bit 7 of byte 11 is the visited mark. It is set before recursing, so a dependency cycle
        // ends instead of looping forever.
        entry[11] = (byte) (entry[11] | 128);

        int j;
        for (j = 0; j < effectLengths[side]; ++j) {
            // Bytes 9, 10 and 11 form one bit set over list indices 0-7, 8-15 and 16+. Bit 7 of
            // byte 11 is taken by the visited mark, so index 23 must never be used as a
            // dependency.
            if (((j < 8 ? (entry[9] & 1 << j) != 0 : (j < 16 ? (entry[10] & 1 << j - 8) != 0 : (entry[11] & 1 << j - 16) != 0))) && ((effectData[side][j][11] & 128) == 0)) {
                collectVisible(side, effectData[side][j]);
            }
        }

        // The entry is appended only after everything it depends on, so drawing in animData order
        // puts farther units first.
        animData[side][animLengths[side]] = entry;
        ++animLengths[side];

  }

  private static void clearVisible(int side) {
    for (int i = 0; i < animData[side].length; ++i) {
      animData[side][i] = null;
    }
    animLengths[side] = 0;
    for (int j = 0; j < effectLengths[side]; j++) {
      effectData[side][j][11] = (byte) (effectData[side][j][11] & 0x7F);
    }

  }

  /** Rebuilds one side's drawing order. */
  private static void refreshVisible(int side) {
    // The visited marks must be cleared first, or refreshVisible would skip every unit sorted in
    // the previous pass.
    clearVisible(side);
    for (int j = 0; j < effectLengths[side]; j++) {
      if ((effectData[side][j][11] & 0x80) == 0) {
        collectVisible(side, effectData[side][j]);
      }
    }

  }

  /** Render all units of one side in pass one ({@link #animData}). */
  private static void renderLayerOne(int side) {
      for (int i = 0; i < animLengths[side]; ++i) {
          animateUnit(side, animData[side][i]);
      }

  }

  /** Render all units of one side in pass two. */
  private static void renderLayerTwo(int side) {
      for (int i = 0; i < animLengths[side]; ++i) {
          drawUnitMoves(side, animData[side][i]);
      }

  }

  /** Render all units of one side in pass three. */
  private static void renderLayerThree(int side) {
      for (int i = 0; i < animLengths[side]; ++i) {
          drawSpecialEffect(side, animData[side][i]);
      }

  }

  /** Packs a new particle: offsets in bits 8-23, direction in 24-25, origin in 26-31. */
  private static int randomParticle() {
    int origin = randomInt(dataCount);
    int dir = particleTable[origin];
    return (randomRange(0, 2) & 0xff) << 8
        | (randomRange(0, 2) & 0xff) << 16
        | (dir & 0x3) << 24
        | (origin & 0x3f) << 26;
  }

  /** Advances and draws the particle streaks, spawning new ones when the delay runs out. */
  private static void updateParticles() {
    if (dataCount == 0) {
      return;
    }
    for (int i = 0; i < particles.length; i++) {
      int packed;
      if ((packed = particles[i]) != 0) {
        // Packed layout: age in bits 0-7, along offset in 8-15, across offset in 16-23, direction
        // in 24-25, origin in 26-31.
        int dir = (packed & 0x3000000) >> 24;
        int age = (packed & 0xff) >> 0;
        setDirectionOffset(dir);
        int along = (packed & 0xff00) >> 8;
        int px = 0 + cursorX2 * along;
        int py = 0 + cursorY2 * along;
        setDirectionOffset((dir + 1) % 4);
        int across = (packed & 0xff0000) >> 16;
        px += cursorX2 * across;
        py += cursorY2 * across;
        setCenteredDrawPos(px + particleDx[(packed & 0xfc000000) >> 26],
            py + particleDy[(packed & 0xfc000000) >> 26]);
        cursorX2 += dirVectors[dir][0];
        cursorY2 += dirVectors[dir][1];
        // The streak runs 10 pixels across for every 5 down, matching the 2:1 isometric slope, and
        // is mirrored by direction.
        int signY = dir != 0 && dir != 3 ? 1 : -1;
        int signX = dir > 1 ? -1 : 1;
        int startX = cursorX2;
        int startY = cursorY2;
        int endX = cursorX2 - 10 * signX;
        int endY = cursorY2 + 5 * signY;
        int shiftX = signY * (2 * age);
        int shiftY = signX * age;
        g.setColor(2014706);
        g.drawLine(startX + shiftX, startY + shiftY, endX + shiftX, endY + shiftY);
        shiftX += shiftX > 0 ? 2 : -2;
        shiftY += shiftY > 0 ? 1 : -1;
        g.setColor(4835829);
        g.drawLine(startX + shiftX, startY + shiftY, endX + shiftX, endY + shiftY);
        // Ages 0-4 give each streak five frames before its slot is freed.
        if (age < 4) {
          particles[i] = packed & ~0xff | (packed & 0xff) + 1;
        } else {
          particles[i] = 0;
        }
      } else if (dirty <= 0) {
        particles[i] = randomParticle();
        // More sources mean a shorter delay: with 4 sources the delay is 9-15 frames. With more
        // than 36 sources the lower bound becomes 0.
        dirty = randomRange(36 / dataCount, 60 / dataCount);
      }
    }
    dirty--;
  }

  /** Draws the moving arrow that crosses the map, starting a new one at a random edge. */
  private static void updateCursor() {
      // The arrow stays visible while its position is within 0..mapCols and 0..mapRows, edges
      // included.
      if (cursorX >= 0 && cursorX <= mapCols && cursorY >= 0 && cursorY <= mapRows) {
          setDrawOffsetFromTable(activeSide2, cursorX, cursorY);
          setCenteredDrawPos(cursorX2, cursorY2 - 1);
          int stepX = dirX[cursorDir] * 16;
          int stepY = dirY[cursorDir] * 8;
          switch (cursorDir) {
              case 0:
              case 2:
                  g.setColor(0xffffaa);
                  g.drawLine(cursorX2, cursorY2, cursorX2 - (stepX << 1), cursorY2 + ((stepX >> 1) << 1));
                  g.fillArc(cursorX2 - 1, cursorY2 - 1, 3, 3, 0, 360);
                  g.setColor(65280);
                  g.drawLine(cursorX2 - stepX, cursorY2 + (stepX >> 1), cursorX2 - (stepX << 1), cursorY2 + ((stepX >> 1) << 1));
                  break;

              case 1:
              case 3:
                  g.setColor(0xffffaa);
                  g.drawLine(cursorX2, cursorY2, cursorX2 - ((stepY << 1) << 1), cursorY2 - (stepY << 1));
                  g.fillArc(cursorX2 - 1, cursorY2 - 1, 3, 3, 0, 360);
                  g.setColor(65280);
                  g.drawLine(cursorX2 - (stepY << 1), cursorY2 - stepY, cursorX2 - ((stepY << 1) << 1), cursorY2 - (stepY << 1));
                  break;

              default:
                  break;
          }
          if (!cursorLocked) {
              // The arrow moves two cells per frame. A locked cursor freezes it in place.
              cursorX += dirX[cursorDir] << 1;
              cursorY += dirY[cursorDir] << 1;
          }
          return;
      }
      // When no arrow is active, there is a one-in-two chance per frame of starting one.
      if (cursorLocked || randomInt(2) != 0) {
          return;
      }
      cursorDir = randomInt(4);
      switch (cursorDir) {
          case 0:
              // The arrow starts two cells in from the edge it leaves, travelling toward the
              // opposite edge.
              cursorX = 2;
              cursorY = randomInt(mapRows);
              return;

          case 1:
              cursorX = randomInt(mapCols);
              cursorY = mapRows - 2;
              return;

          case 2:
              cursorX = mapCols - 2;
              cursorY = randomInt(mapRows);
              return;

          case 3:
              cursorX = randomInt(mapCols);
              cursorY = 2;
              break;

          default:
              break;
      }
  }

  /** Draws the "B" markers on the active side's units, then the other map overlays. */
  private static void drawStatusIcons() {
    if (activeSide2 == activeSide) {
      byte count = unitCounts[activeSide2];
      for (int i = 0; i < count; i++) {
        byte[] unit;
        if (isMonsterType(unit = unitRecords[activeSide2][i]) && ((flags & 0x40) != 0 || (unit[8] & 1) != 0)) {
          setDrawOffsetFromTable(activeSide2, unit[2], unit[3]);
          setCenteredDrawPos(cursorX2, cursorY2);
          // Style 5 (horizontal lines, diamond) fills the 32x16 cell outline. animTable2 rows are
          // 31 entries wide.
          drawGradientBar(g, cursorX2, cursorY2 - 8 - 1, 32, 16, animTable2[hitCount * 31 + 25 + bottomY], animTable2[hitCount * 31 + 28 + bottomY], 5);
          sprites[1].textStyle = 0;
          sprites[1].drawString(g, "B", cursorX2 + 16, cursorY2 - 1, 3);
        }
      }
    }
    drawUnitOverlays();
    if (activeSide2 == anchorY) {
      updateCursor();
    }
    if (action != 3 && action != 4 && action != 1) {
      drawMoveHighlights();
    }
    updateParticles();
  }

}
