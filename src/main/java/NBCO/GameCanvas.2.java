package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import jukebox.CMIDlet;

/**
 * Canvas holding a stack of layers in cells. Each layer is a header followed by 15-cell node
 * records in pre-order, so a node's subtree is the run of indices right after it. Slot s names the
 * layer s levels below the top, and slot 0 is the top. A packed reference is (slot << 16) | node
 * index.
 */
public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Marks an empty link, a free event record, no focus, and an empty layer stack in currentDepth.
   */
  private static final int NIL_INDEX = 0xFFFF;

  // Layer header, relative to layerBase[...]
  private static final int LAYER_FOCUS = 0;

  private static final int LAYER_COUNT = 1;

  private static final int LAYER_FIRST = 2;

  // Node record, relative to nodeOffset(...)
  private static final int NODE_KIND = 0;

  private static final int NODE_NEXT = 1;

  private static final int NODE_CHILDREN = 2;

  private static final int NODE_GROUP_W = 3;

  private static final int NODE_GROUP_H = 4;

  private static final int NODE_FLAGS = 5;

  private static final int NODE_DX = 6;

  private static final int NODE_DY = 7;

  private static final int NODE_WIDTH = 8;

  private static final int NODE_HEIGHT = 9;

  private static final int NODE_SRC_X = 10;

  private static final int NODE_SRC_Y = 11;

  private static final int NODE_CACHE = 12;

  private static final int NODE_CACHE_ID = 13;

  private static final int NODE_CACHE_FRAME = 14;

  // Field ids are relative to NODE_FLAGS
  private static final int FIELD_SCROLL_X = 5;

  /**
   * Field 5 is NODE_SRC_X and field 6 is NODE_SRC_Y. Both hold signed 16-bit values stored in a
   * char, and they are read back through a short cast.
   */
  private static final int FIELD_SCROLL_Y = 6;

  private static final int MAX_EVENTS = 4;

  private static final int EV_ID = 0;

  private static final int EV_SLOT = 1;

  private static final int EV_MARKER = 2;

  private static final int EV_KIND = 3;

  private static final int EV_FIELD = 4;

  private static final int EV_FROM = 5;

  private static final int EV_TO = 6;

  private static final int EV_TOTAL = 7;

  private static final int EV_FRAME = 8;

  private static final int EV_ADJUST = 9;

  /**
   * Each layer depth owns MAX_EVENTS records in eventTable, starting at depth * 40.
   */
  private static final int EVENT_SIZE = 10;

  private static final int QUEUE_SIZE = 4;

  private static final int TYPE_SPRITE = 1;

  private static final int TYPE_CACHE = 2;

  private static final int TYPE_ROUNDRECT = 3;

  private static final int FLAG_HIDDEN = 2;

  static char[] cells;
  static char[] layerBase;
  static char[] parentStack;
  static int currentDepth;
  static char[] definitions;
  static char[] indexMap;
  /**
   * labelChars2 is a ring buffer of QUEUE_SIZE events. rightLink is the head and pageCounter the
   * number queued.
   */
  static char[] labelChars2;
  static int rightLink;
  static int pageCounter;
  static int counter;
  static char[] eventTable;
  static int[] variables;
  static int[] registers;
  static Resource[] resources;
  public static CMIDlet midlet;
  public static int state;
  public static int[] settings;
  public static byte[][][] tables;
  public static byte[] data;

  // Builds a new top layer from the definition tree rooted at the given index.
  private static void pushLayer(final int root) {
    int first = root & 0xffff;
    // For example, a previous layer at base 0 with 4 nodes puts this layer's base at 62.
    int base =
        currentDepth == NIL_INDEX
            ? 0
            : 2 + layerBase[currentDepth] + cells[LAYER_COUNT + layerBase[currentDepth]] * 15;
    if (currentDepth == NIL_INDEX) {
      currentDepth = 0;
    } else {
      currentDepth++;
    }
    layerBase[currentDepth] = (char) base;
    cells[LAYER_FOCUS + layerBase[currentDepth]] = NIL_INDEX;
    cells[LAYER_FIRST + layerBase[currentDepth]] = (char) first;
    int def = indexMap[first];
    int idx = first;
    int count = 0;
    int sp = 0;
    // pairs of (parent index, children still to visit)
    parentStack[sp++] = NIL_INDEX;
    // The sentinel pair counts one child, so the walk ends after the root's subtree.
    parentStack[sp++] = 1;
    while (sp > 0) {
      // NODE_KIND holds the node's own index, which indexMap maps to its definition.
      cells[nodeOffset(0, idx) + NODE_KIND] = (char) idx;
      // NODE_NEXT is the parent index, and NIL_INDEX for the root.
      cells[nodeOffset(0, idx) + NODE_NEXT] = parentStack[sp - 2];
      char childCount = definitions[1 + def];
      cells[nodeOffset(0, idx) + NODE_CHILDREN] = childCount;
      parentStack[sp++] = (char) idx;
      parentStack[sp++] = childCount;
      // skip the rest of this definition record
      int pos = def + (3 + typeDataLength(definitions[def]));
      // After the record's three length-prefixed blocks, def points at the next node's definition.
      // A subtree's definitions must therefore follow the same pre-order as the nodes.
      int len = blockLength(definitions[pos++]);
      def = pos + len;
      for (int k = 0; k < 2; k++) {
        def += blockLength(definitions[def]) + 1;
      }
      initNode(0, idx, -1);
      idx++;
      count++;
      // Close every parent whose children are all done, and count it as finished in the parent
      // above.
      while (parentStack[sp - 1] == 0) {
        sp -= 2;
        if (sp <= 0) {
          break;
        }
        parentStack[sp - 1]--;
      }
    }
    cells[LAYER_COUNT + layerBase[currentDepth]] = (char) count;
    int end =
        cells[LAYER_FIRST + layerBase[currentDepth]] + cells[LAYER_COUNT + layerBase[currentDepth]];
    for (int n = cells[LAYER_FIRST + layerBase[currentDepth]]; n < end; n++) {
      searchNode(8, 0, n, 0, 0);
    }
    // Extents are computed once every node of the layer exists. Only then does the root get event
    // 7.
    updateBounds();
    searchNode(7, 0, cells[LAYER_FIRST + layerBase[currentDepth]], 0, 0);
  }

  private static void popLayer(final boolean refocus) {
    if (currentDepth == NIL_INDEX) {
      return;
    }
    int end =
        cells[LAYER_FIRST + layerBase[currentDepth]] + cells[LAYER_COUNT + layerBase[currentDepth]];
    for (int n = cells[LAYER_FIRST + layerBase[currentDepth]]; n < end; n++) {
      searchNode(9, 0, n, 0, 0);
    }
    // Caches are released only after every node has had event 9.
    for (int n = cells[LAYER_FIRST + layerBase[currentDepth]]; n < end; n++) {
      if (definitions[indexMap[cells[nodeOffset(0, n) + NODE_KIND]]] == TYPE_CACHE) {
        releaseCache(1, cells[nodeOffset(0, n) + NODE_CACHE]);
      }
    }
    // Popping the last layer leaves no layer to mark or refocus.
    if (currentDepth == 0) {
      currentDepth = NIL_INDEX;
      return;
    }
    currentDepth--;
    // Slot s counts from the new top, so every remaining layer's root goes to markReachable.
    for (int s = 0; s <= currentDepth; s++) {
      markReachable(s, cells[LAYER_FIRST + layerBase[currentDepth - s]]);
    }
    if (refocus) {
      searchNode(7, 0, cells[LAYER_FIRST + layerBase[currentDepth]], 0, 0);
    }
  }

  private static void popAllLayers() {
    while (currentDepth != NIL_INDEX) {
      popLayer(false);
    }
  }

  // Expands a 12-bit 0xRGB colour to 24-bit 0xRRGGBB.
  private static int spreadBits(final int color) {
    // Only the low 12 bits are expected. For example, 0xABC becomes 0xABABC here and 0xAABBCC
    // after the next line.
    int wide = (color & ~0xf) << 8 | color;
    return (wide & ~0xff00) << 4 | wide & ~0xff0;
  }

  private static void paintLayer(final Graphics g, final int slot) {
    if (g == null) {
      return;
    }
    int end =
        cells[LAYER_FIRST + layerBase[currentDepth - slot]]
            + cells[LAYER_COUNT + layerBase[currentDepth - slot]];
    paintNode(g, slot, cells[LAYER_FIRST + layerBase[currentDepth - slot]]);
    for (int n = cells[LAYER_FIRST + layerBase[currentDepth - slot]]; n < end; n++) {
      char flags;
      // paintNode sets 0x800 when a cached animation changed frame. Such a node goes to
      // markReachable instead of losing 0x100.
      if (((flags = cells[nodeOffset(slot, n) + NODE_FLAGS]) & 0x800) != 0) {
        cells[nodeOffset(slot, n) + NODE_FLAGS] = (char) (flags & ~0x800);
        markReachable(slot, n);
      } else {
        cells[nodeOffset(slot, n) + NODE_FLAGS] &= ~0x100;
      }
    }
  }

  /**
   * Returns the subtree size at idx, including the node itself. A node with two leaf children
   * gives 3.
   */
  private static int countNodes(final int slot, final int idx) {
    final int childCount = cells[(nodeOffset(slot, idx)) + NODE_CHILDREN];
    int ni = idx + 1;
    for (int c = 0; c < childCount; c++) {
      ni += countNodes(slot, ni);
    }
    return ni - idx;
  }

  /**
   * Returns the subtree size so the caller can step to the next sibling. Hidden, clipped-away and
   * skipped nodes return it too.
   */
  private static int paintNode(final Graphics g, final int slot, final int idx) {
    int cx = cells[(nodeOffset(slot, idx)) + NODE_DX];
    int cy = cells[(nodeOffset(slot, idx)) + NODE_DY];
    int clipNx = cx;
    int clipNy = cy;
    int clipNr = clipNx + cells[(nodeOffset(slot, idx)) + NODE_WIDTH];
    int clipNb = clipNy + cells[(nodeOffset(slot, idx)) + NODE_HEIGHT];

    // A sprite whose frame value has bit 0x8000 gets a clip reaching 10 pixels above it.
    if ((definitions[indexMap[cells[(nodeOffset(slot, idx)) + NODE_KIND]]] == TYPE_SPRITE)
        && ((cells[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME] & 0x8000) != 0)) {
      clipNy -= 10;
    }

    char flags = cells[(nodeOffset(slot, idx)) + NODE_FLAGS];
    boolean hidden = (flags & FLAG_HIDDEN) != 0;
    // A node draws only if it or an ancestor has 0x100 or 0x200. Its children are visited either
    // way.
    boolean dirty = (flags & 0x100) != 0 || (flags & 0x200) != 0;
    if (hidden) {
      return countNodes(slot, idx);
    }

    // walk up the parents, translating by their scroll and clipping to their bounds
    char nxt;
    for (nxt = cells[(nodeOffset(slot, idx)) + NODE_NEXT];
        nxt != NIL_INDEX;
        nxt = cells[(nodeOffset(slot, nxt)) + NODE_NEXT]) {
      char pflags = cells[(nodeOffset(slot, nxt)) + NODE_FLAGS];
      hidden |= (pflags & FLAG_HIDDEN) != 0;
      dirty |= (pflags & 0x100) != 0 || (pflags & 0x200) != 0;
      if (hidden) {
        break;
      }
      char ex = cells[(nodeOffset(slot, nxt)) + NODE_DX];
      char ey = cells[(nodeOffset(slot, nxt)) + NODE_DY];

      // Scroll offsets are signed. Each step moves the rectangle into the grandparent's space,
      // where the parent's own DX/DY rectangle clips it.
      int dx = ex - ((short) cells[(nodeOffset(slot, nxt)) + NODE_SRC_X]);
      int dy = ey - ((short) cells[(nodeOffset(slot, nxt)) + NODE_SRC_Y]);
      cx += dx;
      cy += dy;
      clipNx += dx;
      clipNy += dy;
      clipNr += dx;
      clipNb += dy;

      int enr = ex + cells[(nodeOffset(slot, nxt)) + NODE_WIDTH];
      int enb = ey + cells[(nodeOffset(slot, nxt)) + NODE_HEIGHT];
      if (clipNx < ex) {
        clipNx = ex;
      }
      if (clipNy < ey) {
        clipNy = ey;
      }
      if (clipNr > enr) {
        clipNr = enr;
      }
      if (clipNb > enb) {
        clipNb = enb;
      }
    }
    if (hidden) {
      return countNodes(slot, idx);
    }

    if (dirty) {
      if (clipNx >= clipNr || clipNy >= clipNb) {
        return countNodes(slot, idx);
      }
      g.setClip(clipNx, clipNy, clipNr - clipNx, clipNb - clipNy);

      // When canEnter(17, ...) returns true, this node and its whole subtree are skipped.
      if (canEnter(17, slot, idx, cx, cy)) {
        return countNodes(slot, idx);
      }
      switch (definitions[indexMap[cells[(nodeOffset(slot, idx)) + NODE_KIND]]]) {
        case TYPE_SPRITE:
          drawSpriteAt(
              g,
              cells[(nodeOffset(slot, idx)) + NODE_CACHE],
              cells[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME],
              cells[(nodeOffset(slot, idx)) + NODE_CACHE_ID],
              cx,
              cy,
              cells[(nodeOffset(slot, idx)) + NODE_WIDTH],
              cells[(nodeOffset(slot, idx)) + NODE_HEIGHT]);
          break;
        case TYPE_CACHE:
          {
            char anim_id = cells[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME];
            int frame;
            // The frame that drawCachedAnim returns is stored back. A change sets 0x800 for
            // paintLayer.
            cells[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME] =
                (char)
                    (frame =
                        drawCachedAnim(
                            g,
                            cells[(nodeOffset(slot, idx)) + NODE_CACHE],
                            cells[(nodeOffset(slot, idx)) + NODE_CACHE_ID],
                            cells[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME],
                            (cells[(nodeOffset(slot, idx)) + NODE_FLAGS] & 0x1000) != 0,
                            cx,
                            cy));
            if (anim_id != frame) {
              cells[(nodeOffset(slot, idx)) + NODE_FLAGS] |= 0x800;
            }
          }
          break;
        case TYPE_ROUNDRECT:
          {
            // NODE_CACHE_ID holds the 12-bit fill colour and NODE_CACHE the outline colour. The
            // outline is drawn only when the two differ.
            int cf = spreadBits(cells[(nodeOffset(slot, idx)) + NODE_CACHE_ID]);
            int ca = spreadBits(cells[(nodeOffset(slot, idx)) + NODE_CACHE]);
            char radius = cells[(nodeOffset(slot, idx)) + NODE_CACHE_FRAME];
            g.setColor(cf);
            if (radius != 0)
              g.fillRoundRect(
                  cx,
                  cy,
                  cells[(nodeOffset(slot, idx)) + NODE_WIDTH],
                  cells[(nodeOffset(slot, idx)) + NODE_HEIGHT],
                  radius + 1,
                  radius + 1);
            else
              g.fillRect(
                  cx,
                  cy,
                  cells[(nodeOffset(slot, idx)) + NODE_WIDTH],
                  cells[(nodeOffset(slot, idx)) + NODE_HEIGHT]);
            if (ca != cf) {
              g.setColor(ca);
              // The outline uses width-1 and height-1 because the draw calls cover one pixel more
              // than the size they are given.
              if (radius != 0)
                g.drawRoundRect(
                    cx,
                    cy,
                    cells[(nodeOffset(slot, idx)) + NODE_WIDTH] - 1,
                    cells[(nodeOffset(slot, idx)) + NODE_HEIGHT] - 1,
                    radius,
                    radius);
              else
                g.drawRect(
                    cx,
                    cy,
                    cells[(nodeOffset(slot, idx)) + NODE_WIDTH] - 1,
                    cells[(nodeOffset(slot, idx)) + NODE_HEIGHT] - 1);
            }
          }
          break;
        default:
          break;
      }
    }

    final int childCount = cells[(nodeOffset(slot, idx)) + NODE_CHILDREN];
    short at;
    // wrapping content: also paint the children shifted by the content height
    if (((cells[(nodeOffset(slot, idx)) + NODE_FLAGS] & 0x40) != 0)
        && ((at = (short) cells[(nodeOffset(slot, idx)) + NODE_SRC_Y]) < 0)) {
      // With GROUP_H 200 and HEIGHT 50, a scroll of -20 paints the children again at 180 and is
      // then set back. Both writes pass through setField, with its clamping and canEnter check.
      setField(
          (slot << 16) | idx, FIELD_SCROLL_Y, at + cells[(nodeOffset(slot, idx)) + NODE_GROUP_H]);
      int ni = idx + 1;
      for (int c = 0; c < childCount; c++) {
        ni += paintNode(g, slot, ni);
      }
      setField((slot << 16) | idx, FIELD_SCROLL_Y, at);
    }
    int ni = idx + 1;
    for (int c = 0; c < childCount; c++) {
      ni += paintNode(g, slot, ni);
    }
    if (((cells[(nodeOffset(slot, idx)) + NODE_FLAGS] & 0x40) != 0)
        && ((at = (short) cells[(nodeOffset(slot, idx)) + NODE_SRC_Y])
            > cells[(nodeOffset(slot, idx)) + NODE_GROUP_H]
                - cells[(nodeOffset(slot, idx)) + NODE_HEIGHT])) {
      // In the same way, a scroll of 170, which is past 200 - 50, paints the children again at
      // -30.
      setField(
          (slot << 16) | idx, FIELD_SCROLL_Y, at - cells[(nodeOffset(slot, idx)) + NODE_GROUP_H]);
      int ni2 = idx + 1;
      for (int c = 0; c < childCount; c++) {
        ni2 += paintNode(g, slot, ni2);
      }
      setField((slot << 16) | idx, FIELD_SCROLL_Y, at);
    }
    return ni - idx;
  }

  private static void paintLayers(final Graphics g) {
    if (g != null && currentDepth != NIL_INDEX) {
      int bottom = currentDepth;
      for (int s = currentDepth; s >= 0; s--) {
        // Because s counts down, bottom ends as the topmost layer whose root has bit 0x80, or the
        // deepest layer if no root has it. Layers below bottom are not painted.
        if ((cells[nodeOffset(s, cells[LAYER_FIRST + layerBase[currentDepth - s]]) + NODE_FLAGS]
                & 0x80)
            != 0) {
          bottom = s;
        }
      }
      boolean repaint = false;
      // Layers paint from bottom to top. Once one root has 0x100, every layer above it repaints
      // too, and slot 0 is always painted.
      for (int s = bottom; s > 0; s--) {
        if (repaint =
            repaint
                || (cells[nodeOffset(s, cells[LAYER_FIRST + layerBase[currentDepth - s]])
                            + NODE_FLAGS]
                        & 0x100)
                    != 0) {
          paintLayer(g, s);
        }
      }
      paintLayer(g, 0);
    }
  }

  /**
   * Drops the event when the queue is full or missing. Only the low 16 bits are kept.
   */
  private static void enqueue(final int event) {
    if (labelChars2 == null || pageCounter == QUEUE_SIZE) {
      return;
    }

    int idx = rightLink + pageCounter;
    if (idx >= QUEUE_SIZE) {
      idx -= QUEUE_SIZE;
    }

    labelChars2[idx] = (char) event;
    pageCounter++;
  }

  /**
   * There is no empty check, so callers must test pageCounter > 0 first.
   */
  private static int dequeue() {
    final int r = labelChars2[rightLink];
    pageCounter--;
    rightLink++;
    if (rightLink == QUEUE_SIZE) {
      rightLink = 0;
    }
    return r;
  }

  private static void updateEvents(final int delta) {
    if (currentDepth == NIL_INDEX) {
      return;
    }

    for (int i = 0; i <= currentDepth; i++) {
      // start animations whose awaited animation has finished
      int ei = ((currentDepth - i) * MAX_EVENTS) * EVENT_SIZE;
      for (int j = 0; j < MAX_EVENTS; j++) {
        final char waitId = eventTable[ei + EV_MARKER];
        int marker;
        // A waiting record starts once findSlot no longer finds its awaited record, or finds this
        // very record. EV_FROM is then re-read so the record starts from the current value.
        if ((eventTable[ei + EV_ID] != NIL_INDEX)
            && (waitId != NIL_INDEX)
            && (((marker = findSlot(i, eventTable[ei + EV_KIND], waitId)) == -1)
                || (marker == ei))) {
          eventTable[ei + EV_MARKER] = NIL_INDEX;
          eventTable[ei + EV_FROM] =
              (char) readField((i << 16) | eventTable[ei + EV_SLOT], eventTable[ei + EV_FIELD]);
        }
        ei += EVENT_SIZE;
      }

      int ei2 = ((currentDepth - i) * MAX_EVENTS) * EVENT_SIZE;
      for (int j = 0; j < MAX_EVENTS; j++) {
        final char id;
        if ((id = eventTable[ei2 + EV_ID]) != NIL_INDEX
            && eventTable[ei2 + EV_MARKER] == NIL_INDEX) {
          // EV_FRAME is a char, so this sum wraps above 65535.
          final char frame = eventTable[ei2 + EV_FRAME] += delta;
          final char total = eventTable[ei2 + EV_TOTAL];

          if (frame >= total) {
            // On completion the record is removed with restore, which writes EV_TO exactly.
            removeEvent(i, eventTable[ei2 + EV_SLOT], id, true);
          } else {
            int baseVal = eventTable[ei2 + EV_FROM];
            int newVal = eventTable[ei2 + EV_TO];
            final char loc = eventTable[ei2 + EV_SLOT];
            final char fld = eventTable[ei2 + EV_FIELD];
            final char adj = eventTable[ei2 + EV_ADJUST];

            switch (fld) {
              case FIELD_SCROLL_X:
              case FIELD_SCROLL_Y:
                baseVal = (short) baseVal;
                newVal = (short) newVal;
                break;
              default:
                break;
            }

            // Alpha is frame/total in 16.16 fixed point. Frame 5 of total 20 gives 16384, and
            // easing kind 2 squares that to 4096.
            int alpha = (frame << 16) / total;
            int exp = 1;
            boolean flip = false;
            // odd easing kinds are the mirrored form of the even kind below them
            switch (adj) {
              case 3:
                flip = true;
                // fall through
              case 2:
                exp = 2;
                break;
              case 5:
                flip = true;
                // fall through
              case 4:
                exp = 3;
                break;
              case 7:
                flip = true;
                // fall through
              case 6:
                exp = 4;
                break;
              default:
                break;
            }
            // Flipping before and after the power turns t^n into 1-(1-t)^n. Kinds outside 2..7
            // stay linear.
            if (flip) {
              alpha = 65536 - alpha;
            }
            for (int ei3 = 1; ei3 < exp; ei3++) {
              // The unsigned shift matters here. Alpha stays below 65536, but alpha*alpha can pass
              // 2^31 and turn negative, and >>> still gives the right 16-bit result: 65535*65535
              // gives 65534.
              alpha = (alpha * alpha) >>> 16;
            }
            if (flip) {
              alpha = 65536 - alpha;
            }
            // Moving from 10 to 50 at alpha 16384 gives 20.
            int val = baseVal + (((newVal - baseVal) * alpha) >> 16);

            setField((i << 16) | loc, fld, val);
          }
        }

        ei2 += EVENT_SIZE;
      }
    }

    final char first = cells[LAYER_FIRST + layerBase[currentDepth]];
    // Handlers may push or pop layers. This stops once the top layer is no longer the one it
    // started with.
    for (int n = cells[LAYER_FIRST + layerBase[currentDepth]];
        currentDepth != NIL_INDEX
            && n
                < cells[LAYER_FIRST + layerBase[currentDepth]]
                    + cells[LAYER_COUNT + layerBase[currentDepth]]
            && cells[LAYER_FIRST + layerBase[currentDepth]] == first;
        n++) {
      if ((cells[nodeOffset(0, n) + NODE_FLAGS] & 4) == 0) {
        searchNode(11, 0, n, 0, 0);
      }
    }

    // Queued events go to the focused node of the top layer. Anything still queued after a layer
    // change is discarded.
    while ((pageCounter > 0)
        && (currentDepth != NIL_INDEX)
        && cells[LAYER_FIRST + layerBase[currentDepth]] == first) {
      final int event = dequeue();
      searchNode(event, 0, cells[LAYER_FOCUS + layerBase[currentDepth]], 0, 0);
    }

    while (pageCounter > 0) {
      dequeue();
    }

    // Bounds and caches are refreshed only while the same layer is still on top.
    if ((currentDepth != NIL_INDEX) && cells[LAYER_FIRST + layerBase[currentDepth]] == first) {
      updateBounds();
      purgeCaches();
    }
  }

  // Recomputes the content extent of every container node in the top layer.
  private static void updateBounds() {
    final int listEnd =
        cells[LAYER_FIRST + layerBase[currentDepth]] + cells[LAYER_COUNT + layerBase[currentDepth]];

    for (int at = cells[LAYER_FIRST + layerBase[currentDepth]]; at < listEnd; at++) {
      cells[(nodeOffset(0, at)) + NODE_GROUP_W] = 0;
      cells[(nodeOffset(0, at)) + NODE_GROUP_H] = 0;
    }

    // A visible child widens its parent only when the parent has bit 8. Children at DX 0 width 50
    // and DX 60 width 30 give GROUP_W 90. Only slot 0 is measured.
    for (int at = cells[LAYER_FIRST + layerBase[currentDepth]]; at < listEnd; at++) {
      char tmp;
      if (((cells[(nodeOffset(0, at)) + NODE_FLAGS] & FLAG_HIDDEN) == 0)
          && ((tmp = cells[(nodeOffset(0, at)) + NODE_NEXT]) != NIL_INDEX)
          && ((cells[(nodeOffset(0, tmp)) + NODE_FLAGS] & 8) != 0)) {
        int ax = cells[(nodeOffset(0, at)) + NODE_DX] + cells[(nodeOffset(0, at)) + NODE_WIDTH];
        int ay = cells[(nodeOffset(0, at)) + NODE_DY] + cells[(nodeOffset(0, at)) + NODE_HEIGHT];

        int rx = cells[(nodeOffset(0, tmp)) + NODE_GROUP_W];
        int ry = cells[(nodeOffset(0, tmp)) + NODE_GROUP_H];
        if (rx < ax) {
          rx = ax;
        }
        if (ry < ay) {
          ry = ay;
        }
        cells[(nodeOffset(0, tmp)) + NODE_GROUP_W] = (char) rx;
        cells[(nodeOffset(0, tmp)) + NODE_GROUP_H] = (char) ry;
      }
    }
  }

  /**
   * Field f is stored at NODE_FLAGS + f. Scroll fields come back signed and all others as
   * 0..65535.
   */
  private static int readField(final int low, final int field) {
    int val = cells[NODE_FLAGS + field + nodeOffset((low >> 16) & 0xffff, low & 0xffff)];
    switch (field) {
      case FIELD_SCROLL_X:
      case FIELD_SCROLL_Y:
        val = (short) val;
        break;
      default:
        break;
    }
    return val;
  }

  /**
   * Adds field 1 (NODE_DX) over the node and each NODE_NEXT link until NIL_INDEX.
   */
  private static int totalWidth(int ref) {
    int result = 0;
    while (ref != NIL_INDEX) {
      result += readField(ref, 1);
      ref = cells[(nodeOffset((ref >> 16) & 0xffff, ref)) + NODE_NEXT];
    }
    return result;
  }

  /**
   * Adds field 2 (NODE_DY) over the same chain.
   */
  private static int totalHeight(int ref) {
    int result = 0;
    while (ref != NIL_INDEX) {
      result += readField(ref, 2);
      ref = cells[(nodeOffset((ref >> 16) & 0xffff, ref)) + NODE_NEXT];
    }
    return result;
  }

  /**
   * When canEnter(19, ...) returns true, the write is vetoed. Scroll values are clamped before
   * storing, and markReachable runs only when the value really changes.
   */
  private static void setField(final int low, final int field, int value) {
    final int ci = low & 0xffff;
    final int si = (low >> 16) & 0xffff;
    if (canEnter(19, si, ci, field, value)) {
      return;
    }

    switch (field) {
      case FIELD_SCROLL_X:
        value = clampX(si, ci, value);
        break;

      case FIELD_SCROLL_Y:
        value = clampY(si, ci, value);
        break;

      default:
        break;
    }

    char old = cells[NODE_FLAGS + field + nodeOffset(si, ci)];
    cells[NODE_FLAGS + field + nodeOffset(si, ci)] = (char) value;
    if (old != value) {
      markReachable(si, ci);
    }

    // Field 7 of a cache node is NODE_CACHE. The reference moves from the old cache to the new
    // one, releasing first.
    if ((definitions[indexMap[cells[(nodeOffset(si, ci)) + NODE_KIND]]] == TYPE_CACHE)
        && (field == 7)
        && (old != value)) {
      releaseCache(1, old);
      retainCache(1, value);
    }

    // Writing field 7 or 8 resets the frame to 0 even when the value is unchanged.
    if ((definitions[indexMap[cells[(nodeOffset(si, ci)) + NODE_KIND]]] == TYPE_CACHE)
        && ((field == 7) || (field == 8))) {
      cells[(nodeOffset(si, ci)) + NODE_CACHE_FRAME] = 0;
    }
  }

  /**
   * The focus cell is updated before the old node gets event 10 and the new one gets event 7.
   */
  private static void switchSlot(final int low) {
    final int ci = low & 0xffff;
    final int si = (low >> 16) & 0xffff;
    if (ci == cells[LAYER_FOCUS + layerBase[currentDepth - si]]) {
      return;
    }

    char old;
    old = cells[LAYER_FOCUS + layerBase[currentDepth - si]];
    cells[LAYER_FOCUS + layerBase[currentDepth - si]] = (char) ci;
    searchNode(10, si, old, 0, 0);
    searchNode(7, si, ci, 0, 0);

    char ne;
    ne = cells[(nodeOffset(si, ci)) + NODE_NEXT];

    // A parent with bit 8 and either 0x10 or 0x20 scrolls to centre the newly focused node.
    if (ne != NIL_INDEX
        && (cells[(nodeOffset(si, ne)) + NODE_FLAGS] & 8) != 0
        && (cells[(nodeOffset(si, ne)) + NODE_FLAGS] & 0x30) != 0) {
      propagateOffsets(si, ne, ci);
    }
  }

  /**
   * A value of true clears bit 4 and sends event 12, and false sets it and sends 13. updateEvents
   * sends event 11 every tick to nodes without bit 4.
   */
  private static void setHidden(final int low, final boolean value) {
    final int ci = low & 0xffff;
    final int si = (low >> 16) & 0xffff;
    if (value) {
      cells[(nodeOffset(si, ci)) + NODE_FLAGS] &= ~4;
      searchNode(12, si, ci, 0, 0);
      return;
    }
    cells[(nodeOffset(si, ci)) + NODE_FLAGS] |= 4;
    searchNode(13, si, ci, 0, 0);
  }

  // Scrolls the parent so that the given child is centred horizontally and/or vertically.
  private static void propagateOffsets(final int si, final int ne, final int ci) {
    if ((cells[(nodeOffset(si, ne)) + NODE_FLAGS] & 0x10) != 0) {
      // A child at DX 100 with WIDTH 40, in a parent of WIDTH 120, asks for scroll 100 + 20 - 60 =
      // 60 before clampX.
      setField(
          (si << 16) | ne,
          FIELD_SCROLL_X,
          cells[(nodeOffset(si, ci)) + NODE_DX]
              + (cells[(nodeOffset(si, ci)) + NODE_WIDTH] >> 1)
              - (cells[(nodeOffset(si, ne)) + NODE_WIDTH] >> 1));
    }
    if ((cells[(nodeOffset(si, ne)) + NODE_FLAGS] & 0x20) != 0) {
      setField(
          (si << 16) | ne,
          FIELD_SCROLL_Y,
          cells[(nodeOffset(si, ci)) + NODE_DY]
              + (cells[(nodeOffset(si, ci)) + NODE_HEIGHT] >> 1)
              - (cells[(nodeOffset(si, ne)) + NODE_HEIGHT] >> 1));
    }
  }

  /**
   * Ends every animation of node eid in slot low, jumping each one to its EV_TO value.
   */
  private static void cancelEvent(final int low, final int eid) {
    if (currentDepth == NIL_INDEX) {
      return;
    }

    int ei = ((currentDepth - low) * MAX_EVENTS) * EVENT_SIZE;
    for (int j = 0; j < MAX_EVENTS; j++) {
      if (eventTable[ei + EV_ID] != NIL_INDEX && eventTable[ei + EV_SLOT] == eid) {
        int baseVal = eventTable[ei + EV_TO];
        final char fld;

        switch (fld = eventTable[ei + EV_FIELD]) {
          case FIELD_SCROLL_X:
          case FIELD_SCROLL_Y:
            baseVal = (short) baseVal;
            break;
          default:
            break;
        }
        setField((low << 16) | eid, fld, baseVal);
        eventTable[ei + EV_ID] = NIL_INDEX;

        // Event 15 is sent only when findSlot finds no record for this record's EV_KIND and
        // EV_MARKER.
        if (findSlot(low, eventTable[ei + EV_KIND], eventTable[ei + EV_MARKER]) == -1) {
          searchNode(15, low, eid, 0, 0);
        }
      }

      ei += EVENT_SIZE;
    }
  }

  private static void removeEvent(
      final int low, final int eid, final int fid, final boolean restore) {
    if (currentDepth == NIL_INDEX) {
      return;
    }

    // NIL_INDEX marks free records, so it never names an event.
    if (fid == NIL_INDEX) {
      return;
    }

    final int ei = findSlot(low, eid, fid);
    if (ei != -1) {
      if (restore) {
        int baseVal = eventTable[ei + EV_TO];
        final char fld;

        switch (fld = eventTable[ei + EV_FIELD]) {
          case FIELD_SCROLL_X:
          case FIELD_SCROLL_Y:
            baseVal = (short) baseVal;
            break;
          default:
            break;
        }
        setField((low << 16) | eid, fld, baseVal);
      }
      eventTable[ei + EV_ID] = NIL_INDEX;

      if (findSlot(low, eventTable[ei + EV_KIND], eventTable[ei + EV_MARKER]) == -1) {
        searchNode(15, low, eid, 0, 0);
      }
    }
  }

  /**
   * EV_FROM starts at the field's current value. A waitId other than NIL_INDEX holds the record
   * until updateEvents starts it.
   */
  private static void addEvent(
      final int low,
      final int eid,
      final int fid,
      final int field,
      final int waitNode,
      final int waitId,
      final int target,
      final int duration,
      final int easing) {
    int ei = ((currentDepth - low) * MAX_EVENTS) * EVENT_SIZE;

    boolean found = false;
    // A matching record met before the first free one is left as it is, so a running animation is
    // not restarted.
    for (; eventTable[ei + EV_ID] != NIL_INDEX; ei += EVENT_SIZE) {
      if ((eventTable[ei + EV_ID] == fid) && (eventTable[ei + EV_SLOT] == eid)) {
        found = true;
        break;
      }
    }

    if (!found && ei < ((currentDepth - low) * MAX_EVENTS) * EVENT_SIZE + MAX_EVENTS * EVENT_SIZE) {
      eventTable[ei + EV_ID] = (char) fid;
      eventTable[ei + EV_SLOT] = (char) eid;
      eventTable[ei + EV_MARKER] = (char) waitId;
      eventTable[ei + EV_KIND] = (char) waitNode;
      eventTable[ei + EV_FIELD] = (char) field;
      eventTable[ei + EV_FROM] = (char) readField((low << 16) | eid, field);
      eventTable[ei + EV_TO] = (char) target;
      eventTable[ei + EV_TOTAL] = (char) duration;
      eventTable[ei + EV_FRAME] = 0;
      eventTable[ei + EV_ADJUST] = (char) easing;
    }
  }
}
