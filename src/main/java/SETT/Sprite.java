/*
 * A sprite sheet: modules (rectangles of one paletted picture) put together into frames,
 * animations of frames, anchor points, and several palettes (the parts, built one by one).
 * A sheet with a glyph table is also a font: each character is drawn as its module.
 *
 * Format of the bytes given to load (numbers big-endian):
 *   u16 W, u16 H, W x H bytes   the picture, one palette index a pixel, 0 = transparent
 *   u8 P, P x palette           the palettes; a palette is u8 N, then N x (u8 r, g, b) for 1..N
 *   u16 M, M x s16 x, y, w, h   the modules
 *   u16 F, F x { u8 n, n x { u8 id, u8 flags, s16 dx, s16 dy } }
 *                               the frames: each module (or, with flag 0x10, each frame) at its
 *                               offset from the point drawn at; flag 1 mirrors it in x, 2 in y
 *   u16 A, A x { u8 n, n x u8 frame }   the animations
 *   u16 K, K x s16 x, y         the anchor points
 *   u8 height                   0 for a plain sheet; for a font the line height, then
 *   u8 gap, 256 x u8 module     the gap between lines and the module of each character
 *                               (255: none); a module's width is the character's advance
 * The palette bytes that applyPalette takes are a palette block (u8 P, P x palette) as above.
 * The sheets are made by data/SETT/MakePacks.java.
 */
package SETT;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    /** Frames drawn since the count was last set to 0. */
    static int drawCount;
    /** The text laid out by layoutText: its lines, where they start, the end of what fits, and its size. */
    static int lineCount;
    static int[] lineStarts = new int[64];
    static int textEnd;
    static int layoutWidth;
    static int layoutHeight;

    private static Graphics g;
    private static byte[] layoutBytes;
    private static int layoutAnchor;
    private static int[] lineWidths = new int[64];

    /** The picture's bytes until releaseSource; the module images are built from them. */
    byte[] data;
    /** Palette bytes to apply, and whether another sheet applies the same bytes. */
    byte[] palette;
    boolean paletteShared;
    /** The number of palettes. */
    int partCount;
    /** A font's line height, and the width of the text last laid out. */
    int height;
    int textWidth;
    /** A font's module for each character. */
    byte[] moduleData;
    int[] frameModuleStart;
    byte[] frameModuleFlags;
    byte[] frameModuleIds;
    /** The built image of each module in each palette. */
    Image[][] moduleImages;

    private int width;
    private int[][] colours;
    private short[] modules;
    private short[] frameModuleX;
    private short[] frameModuleY;
    private byte[][] animations;
    private short[] points;
    private int gap;
    private int paletteIndex;

    static void setGraphics(Graphics graphics) {
        g = graphics;
    }

    void load(byte[] bytes, int offset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
            width = in.readUnsignedShort();
            data = new byte[width * in.readUnsignedShort()];
            in.readFully(data);
            readPalettes(in);
            modules = readShorts(in, in.readUnsignedShort() * 4);
            int frames = in.readUnsignedShort();
            frameModuleStart = new int[frames + 1];
            byte[] ids = new byte[256];
            byte[] flags = new byte[256];
            short[] xs = new short[256];
            short[] ys = new short[256];
            int n = 0;
            for (int f = 0; f < frames; f++) {
                frameModuleStart[f] = n;
                for (int k = in.readUnsignedByte(); k > 0; k--, n++) {
                    if (n == ids.length) {
                        ids = grow(ids);
                        flags = grow(flags);
                        xs = grow(xs);
                        ys = grow(ys);
                    }
                    ids[n] = in.readByte();
                    flags[n] = in.readByte();
                    xs[n] = in.readShort();
                    ys[n] = in.readShort();
                }
            }
            frameModuleStart[frames] = n;
            frameModuleIds = ids;
            frameModuleFlags = flags;
            frameModuleX = xs;
            frameModuleY = ys;
            animations = new byte[in.readUnsignedShort()][];
            for (int a = 0; a < animations.length; a++) {
                animations[a] = new byte[in.readUnsignedByte()];
                in.readFully(animations[a]);
            }
            points = readShorts(in, in.readUnsignedShort() * 2);
            height = in.readUnsignedByte();
            if (height > 0) {
                gap = in.readUnsignedByte();
                moduleData = new byte[256];
                in.readFully(moduleData);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("bad sprite data");
        }
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static byte[] grow(byte[] a) {
        byte[] b = new byte[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private static short[] grow(short[] a) {
        short[] b = new short[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private void readPalettes(DataInputStream in) throws IOException {
        partCount = in.readUnsignedByte();
        colours = new int[partCount][];
        for (int p = 0; p < partCount; p++) {
            colours[p] = new int[in.readUnsignedByte() + 1];
            for (int c = 1; c < colours[p].length; c++) {
                colours[p][c] = 0xff000000 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
            }
        }
        moduleImages = new Image[partCount][];
    }

    /** Takes the palettes from the palette bytes; the module images are built again with them. */
    void applyPalette() {
        try {
            readPalettes(new DataInputStream(new ByteArrayInputStream(palette)));
        } catch (IOException e) {
            throw new IllegalArgumentException("bad palette data");
        }
    }

    /** The palette the following frames and text are drawn in. */
    void setPaletteIndex(int index) {
        paletteIndex = index;
    }

    /**
     * Builds the images of modules from to last (-1: the last module) in a palette, or, unless
     * color is -1, all in that one colour. Needs the picture, so it does nothing after
     * releaseSource.
     */
    void buildModuleImages(int pal, int from, int last, int color) {
        if (data == null || pal >= partCount) {
            return;
        }
        int count = modules.length / 4;
        if (moduleImages[pal] == null) {
            moduleImages[pal] = new Image[count];
        }
        if (last < 0 || last >= count) {
            last = count - 1;
        }
        for (int m = from; m <= last; m++) {
            int x = modules[m * 4];
            int y = modules[m * 4 + 1];
            int w = modules[m * 4 + 2];
            int h = modules[m * 4 + 3];
            if (w <= 0 || h <= 0) {
                continue;
            }
            int[] argb = new int[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int index = data[(y + row) * width + x + col] & 0xff;
                    if (index != 0 && index < colours[pal].length) {
                        argb[row * w + col] = color != -1 ? 0xff000000 | color : colours[pal][index];
                    }
                }
            }
            moduleImages[pal][m] = Image.createRGBImage(argb, w, h, true);
        }
    }

    /** Drops the picture; modules not built by then stay blank. */
    void releaseSource() {
        data = null;
        if (!paletteShared) {
            palette = null;
        }
    }

    int getFrameModuleCount(int frame) {
        return frameModuleStart[frame + 1] - frameModuleStart[frame];
    }

    int getModuleHeight(int module) {
        return modules[module * 4 + 3];
    }

    /** Draws a frame at (x, y); flags 1 and 2 mirror it about that point in x and y. */
    void drawFrame(int frame, int x, int y, int flags) {
        drawFrame(frame, paletteIndex, x, y, flags);
    }

    void drawFrame(int frame, int pal, int x, int y, int flags) {
        drawCount++;
        if (pal >= partCount) {
            pal = partCount - 1;
        }
        for (int i = frameModuleStart[frame]; i < frameModuleStart[frame + 1]; i++) {
            int id = frameModuleIds[i] & 0xff;
            int f = frameModuleFlags[i] ^ flags;
            int dx = (flags & 1) != 0 ? -frameModuleX[i] : frameModuleX[i];
            int dy = (flags & 2) != 0 ? -frameModuleY[i] : frameModuleY[i];
            if ((frameModuleFlags[i] & 0x10) != 0) {
                drawFrame(id, pal, x + dx, y + dy, flags);
                continue;
            }
            drawModule(id, pal, (flags & 1) != 0 ? x + dx - modules[id * 4 + 2] : x + dx,
                    (flags & 2) != 0 ? y + dy - modules[id * 4 + 3] : y + dy, f);
        }
    }

    /** Draws a module with its top-left at (x, y), mirrored as flags 1 and 2 say. */
    private void drawModule(int id, int pal, int x, int y, int flags) {
        if (moduleImages[pal] == null || moduleImages[pal][id] == null) {
            buildModuleImages(pal, id, id, -1);
            if (moduleImages[pal] == null || moduleImages[pal][id] == null) {
                return;
            }
        }
        int w = modules[id * 4 + 2];
        int h = modules[id * 4 + 3];
        int transform = (flags & 3) == 0 ? 0 : (flags & 3) == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                : (flags & 3) == 2 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        g.drawRegion(moduleImages[pal][id], 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a frame with the middle of its bounds at (x, y). */
    void drawCentered(int frame, int x, int y) {
        int[] b = new int[4];
        getBounds(b, frame, 0, 0, 0);
        drawFrame(frame, x - (b[0] + b[2] >> 1), y - (b[1] + b[3] >> 1), 0);
    }

    /** Draws step `step` of an animation; steps past the last one repeat it. */
    void drawAnimFrame(int anim, int step, int x, int y, int flags) {
        drawFrame(frameIndex(anim, step), x, y, flags);
    }

    /** The frame shown at a step of an animation. */
    int frameIndex(int anim, int step) {
        byte[] steps = animations[anim];
        return steps[step < 0 ? 0 : step % steps.length] & 0xff;
    }

    /** The number of steps of an animation. */
    int getFrameCount(int anim) {
        return animations[anim].length;
    }

    /** The frame's bounds drawn at (x, y): left, top, right and bottom into out. */
    void getBounds(int[] out, int frame, int x, int y, int flags) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        int[] b = new int[4];
        for (int i = frameModuleStart[frame]; i < frameModuleStart[frame + 1]; i++) {
            int id = frameModuleIds[i] & 0xff;
            if ((frameModuleFlags[i] & 0x10) != 0) {
                getBounds(b, id, frameModuleX[i], frameModuleY[i], 0);
            } else {
                b[0] = frameModuleX[i];
                b[1] = frameModuleY[i];
                b[2] = b[0] + modules[id * 4 + 2];
                b[3] = b[1] + modules[id * 4 + 3];
            }
            left = Math.min(left, b[0]);
            top = Math.min(top, b[1]);
            right = Math.max(right, b[2]);
            bottom = Math.max(bottom, b[3]);
        }
        if (left > right) {
            left = right = top = bottom = 0;
        }
        out[0] = (flags & 1) != 0 ? x - right : x + left;
        out[2] = (flags & 1) != 0 ? x - left : x + right;
        out[1] = (flags & 2) != 0 ? y - bottom : y + top;
        out[3] = (flags & 2) != 0 ? y - top : y + bottom;
    }

    int frameWidth(int frame) {
        int[] b = new int[4];
        getBounds(b, frame, 0, 0, 0);
        return b[2] - b[0];
    }

    int frameHeight(int frame) {
        int[] b = new int[4];
        getBounds(b, frame, 0, 0, 0);
        return b[3] - b[1];
    }

    int getPointX(int point) {
        return points[point * 2];
    }

    int getPointY(int point) {
        return points[point * 2 + 1];
    }

    /** The space between two lines of text. */
    int lineSpacing() {
        return gap;
    }

    private int advance(int c) {
        int m = moduleData[c & 0xff] & 0xff;
        return c == '~' || m == 255 ? 0 : modules[m * 4 + 2];
    }

    /**
     * Lays text[start..end) out in lines no wider than width (no limit when width is -1),
     * breaking at spaces and at '\n', and keeps what fits in maxHeight (no limit when -1):
     * lineCount, lineStarts, textEnd, layoutWidth and layoutHeight tell the result. The anchor
     * (Graphics bits) places the text when drawText draws it.
     */
    void layoutText(byte[] text, int start, int end, int anchor, int width, int maxHeight) {
        layoutBytes = text;
        layoutAnchor = anchor;
        lineCount = 0;
        layoutWidth = 0;
        int pos = start;
        while (pos < end || lineCount == 0) {
            int lineEnd = pos;
            int w = 0;
            int breakAt = -1;
            int breakWidth = 0;
            while (lineEnd < end && text[lineEnd] != '\n') {
                int a = advance(text[lineEnd]);
                if (text[lineEnd] == ' ') {
                    breakAt = lineEnd;
                    breakWidth = w;
                }
                if (width > 0 && w + a > width && breakAt > pos) {
                    lineEnd = breakAt;
                    w = breakWidth;
                    break;
                }
                w += a;
                lineEnd++;
            }
            lineStarts[lineCount] = pos;
            lineWidths[lineCount] = w;
            lineCount++;
            layoutWidth = Math.max(layoutWidth, w);
            pos = lineEnd < end ? lineEnd + 1 : end;
        }
        lineStarts[lineCount] = end;
        textEnd = end;
        layoutHeight = lineCount * height + (lineCount - 1) * gap;
        if (maxHeight > 0) {
            int lines = (maxHeight + gap) / (height + gap);
            if (lines < lineCount) {
                textEnd = lineStarts[lines];
            }
        }
        textWidth = layoutWidth;
    }

    /**
     * Draws the characters from..to of the text laid out last, each line where the layout put it
     * relative to (x, y). '~' switches to the other palette and back.
     */
    void drawText(int x, int y, int from, int to) {
        int top = y;
        if ((layoutAnchor & Graphics.VCENTER) != 0) {
            top -= layoutHeight >> 1;
        } else if ((layoutAnchor & Graphics.BOTTOM) != 0) {
            top -= layoutHeight;
        }
        int pal = paletteIndex;
        for (int line = 0; line < lineCount; line++, top += height + gap) {
            int lx = x;
            if ((layoutAnchor & Graphics.HCENTER) != 0) {
                lx -= lineWidths[line] >> 1;
            } else if ((layoutAnchor & Graphics.RIGHT) != 0) {
                lx -= lineWidths[line];
            }
            int lineEnd = line + 1 < lineCount ? lineStarts[line + 1] : lineStarts[lineCount];
            for (int i = lineStarts[line]; i < lineEnd && i < to; i++) {
                int c = layoutBytes[i] & 0xff;
                if (c == '~') {
                    pal = pal == paletteIndex ? 1 - paletteIndex : paletteIndex;
                } else if (i >= from && c != '\n' && moduleData[c] != -1) {
                    drawModule(moduleData[c] & 0xff, pal, lx, top, 0);
                }
                lx += advance(c);
            }
        }
    }
}
