package NBCO;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image strips, animations, tile sets and the bitmap font: frames of colour indices, drawn in one
 * of several palettes (colour sets) once that palette's frames are built.
 *
 * <p>Entry format (the bytes given to load; numbers are big-endian):
 * <pre>
 *   u8 P                           palette count
 *   P x { u8 n, n x s32 0xRRGGBB } the colours of each palette
 *   u16 F                          frame count
 *   F x { u8 w, u8 h, s8 ox, s8 oy, the frame's size and where its top-left goes, relative to the
 *         w*h x u8 index }          point drawn at; then its colour indices, row by row
 *   u8 A                           animation count
 *   A x { u8 n, n x u8 frame }     the frames of each animation, in order
 * </pre>
 * A font is a sprite whose frame b - 32 is the glyph of byte b (charMap), its width the advance.
 * Text bytes: 10 starts a new line; 1,1 ... 1,0 wrap an inserted value.
 */
public final class Sprite {

	/** The palette frames are drawn in. */
	public int palette;

	/** 1 draws the values wrapped in 1,1 ... 1,0 in the next palette (drawText only). */
	public int textMode;

	/** Pixels between two lines of text. */
	public int spacing;

	/** Byte to frame, for text. */
	public byte[] charMap;

	/** The number of palettes. */
	public int paletteCount;

	/** The height of each frame; a font's line height is that of its first glyph. */
	public int[] lineHeights;

	/** The entry the frames are built from; null once no more are to be built. */
	public byte[] rawData;

	private int[][] colors;
	private int[] widths, offsetsX, offsetsY, pixels;
	private byte[][] animations;
	private Image[][] images;
	private static int rangeFrom = -1, rangeTo = -1;

	public void load(byte[] data, int offset) {
		rawData = data;
		int p = offset;
		colors = new int[data[p++] & 0xff][];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = new int[data[p++] & 0xff];
			for (int j = 0; j < colors[i].length; j++, p += 4) {
				colors[i][j] = (data[p] & 0xff) << 24 | (data[p + 1] & 0xff) << 16 | (data[p + 2] & 0xff) << 8 | data[p + 3] & 0xff;
			}
		}
		paletteCount = colors.length;
		int frames = (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
		p += 2;
		widths = new int[frames];
		lineHeights = new int[frames];
		offsetsX = new int[frames];
		offsetsY = new int[frames];
		pixels = new int[frames];
		for (int f = 0; f < frames; f++) {
			widths[f] = data[p++] & 0xff;
			lineHeights[f] = data[p++] & 0xff;
			offsetsX[f] = data[p++];
			offsetsY[f] = data[p++];
			pixels[f] = p;
			p += widths[f] * lineHeights[f];
		}
		animations = new byte[data[p++] & 0xff][];
		for (int a = 0; a < animations.length; a++) {
			animations[a] = new byte[data[p++] & 0xff];
			System.arraycopy(data, p, animations[a], 0, animations[a].length);
			p += animations[a].length;
		}
		images = new Image[colors.length][frames];
	}

	public void load(InputStream in, int offset, int length) throws Exception {
		byte[] data = new byte[length];
		new DataInputStream(in).readFully(data);
		load(data, offset);
	}

	/** Builds frames first to last (-1: from the first, to the last) in a palette, colour index transparent left out. */
	public void buildFrame(int palette, int transparent, int first, int last) {
		for (int f = first == -1 ? 0 : first; f <= (last == -1 ? widths.length - 1 : last); f++) {
			int[] rgb = new int[widths[f] * lineHeights[f]];
			for (int i = 0; i < rgb.length; i++) {
				int index = rawData[pixels[f] + i] & 0xff;
				rgb[i] = index == transparent ? 0 : 0xff000000 | colors[palette][index];
			}
			images[palette][f] = rgb.length == 0 ? null : Image.createRGBImage(rgb, widths[f], lineHeights[f], true);
		}
	}

	/** Builds one frame in a palette. */
	public void addFrame(int palette, int frame) {
		buildFrame(palette, 0, frame, frame);
	}

	public void releaseFrames() {
		images = new Image[colors.length][widths.length];
	}

	public int getFrameCount(int animation) {
		return animations[animation].length;
	}

	public int getLineHeight() {
		return lineHeights[0];
	}

	/** Draws frame number frame of an animation. */
	public void drawFrame(Graphics g, int animation, int frame, int x, int y, int transform, int shift, int anchor) {
		drawFrame(g, animations[animation][frame], x, y, transform, shift, anchor);
	}

	/**
	 * Draws a frame with its top-left at its offset from (x + shift, y), or at the anchor when one is
	 * given. A frame not built is built now while the entry is kept.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int transform, int shift, int anchor) {
		if (images[palette][frame] == null && rawData != null) {
			addFrame(palette, frame);
		}
		Image image = images[palette][frame];
		if (image != null) {
			if (anchor == 0) {
				x += offsetsX[frame];
				y += offsetsY[frame];
			}
			g.drawRegion(image, 0, 0, widths[frame], lineHeights[frame], transform, x + shift, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	/** Draws a tile with its top-left at (x, y); flip bit 0 mirrors it, bit 1 turns it upside down. */
	public void drawTile(Graphics g, int tile, int x, int y, int flip) {
		drawFrame(g, tile, x - offsetsX[tile], y - offsetsY[tile], new int[] { 0, 2, 1, 3 }[flip], 0, 0);
	}

	/** Limits the bytes that text drawing draws to from..to-1; -1, -1 lifts it. */
	public static void setRange(int from, int to) {
		rangeFrom = from;
		rangeTo = to;
	}

	public int textWidth(byte[] text, int from, int to) {
		int width = 0;
		for (int i = from; i <= to; i++) {
			if (text[i] == 1) {
				i++;
			} else {
				width += widths[charMap[text[i] & 0xff]];
			}
		}
		return width;
	}

	/** Breaks the text into lines no wider than width, at its spaces. */
	public void layoutText(byte[] text, int width, boolean wrap) {
		int start = 0, space = -1;
		for (int i = 0; wrap && i < text.length; i++) {
			if (text[i] == 10) {
				start = i + 1;
				space = -1;
			} else if (textWidth(text, start, i) > width && space != -1) {
				text[space] = 10;
				start = space + 1;
				space = -1;
			}
			if (text[i] == 32) {
				space = i;
			}
		}
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawString(g, text.getBytes(), x, y, anchor);
	}

	public void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
		drawLines(g, text, x, y, anchor, false);
	}

	public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
		drawLines(g, text, x, y, anchor, textMode == 1);
	}

	private void drawLines(Graphics g, byte[] text, int x, int y, int anchor, boolean highlight) {
		int from = rangeFrom == -1 ? 0 : rangeFrom;
		int to = rangeFrom == -1 ? text.length : rangeTo;
		int lines = 1;
		for (int i = from; i < to; i++) {
			if (text[i] == 10) {
				lines++;
			}
		}
		int height = lines * (getLineHeight() + spacing) - spacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= height;
		}
		int base = palette;
		for (int start = from, end = from; start <= to && end <= to; start = ++end) {
			while (end < to && text[end] != 10) {
				end++;
			}
			int pen = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				pen -= textWidth(text, start, end - 1) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				pen -= textWidth(text, start, end - 1);
			}
			for (int i = start; i < end; i++) {
				if (text[i] == 1) {
					i++;
					if (highlight) {
						palette = text[i] == 1 ? (base + 1) % paletteCount : base;
					}
				} else {
					int frame = charMap[text[i] & 0xff];
					drawFrame(g, frame, pen, y, 0, 0, Graphics.TOP | Graphics.LEFT);
					pen += widths[frame];
				}
			}
			y += getLineHeight() + spacing;
		}
		palette = base;
	}
}
