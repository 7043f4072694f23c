package DNDE;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet, and a bitmap font when it is built with a character order.
 *
 * <p>Entry format (one pack entry, the bytes given to {@link #load}; numbers are big-endian, as
 * DataInputStream reads them):
 * <pre>
 *   u16 F                          frame count
 *   F x { s16 sx, sy, w, h,        the frame's rectangle on the sheet; w or h 0: draws nothing
 *         s16 ox, oy }             where that rectangle's top-left goes, relative to the point drawn at
 *   u16 A                          animation count
 *   A x { u16 n, n x u16 frame }   the frames of each animation, in order (n may be 0)
 *   u16 V                          sheet count, at least 1
 *   V x { u32 len, len bytes }     the sheets as PNG images: the same layout in other colours.
 *                                  drawMode picks the sheet (0 = first), highlight picks sheet 1;
 *                                  past the last sheet the last one is used.
 *   [UTF order]                    a font's character order (as writeUTF writes it), optional;
 *                                  a font built with a null charOrder takes this one
 * </pre>
 * A font has frame i as the glyph of charOrder.charAt(i), drawn with its top-left at the pen
 * position; its width is the advance, spacing included. Frame charOrder.length() is the blank
 * glyph (height 0): every character not in the order, space included, advances by its width.
 * Lower-case letters use their upper-case glyph. Further frames may follow for the animations.
 * The data files are made by data/DNDE/MakePacks.java.
 */
final class BitmapFont {
	/** True while an animation started by {@link #place} is showing; {@link #drawAt} draws it. */
	boolean visible;
	/** Which sheet (colour variant) is drawn, 0 first. */
	int drawMode;
	/** Draws with sheet 1 (the highlighted colours) instead of the drawMode sheet. */
	boolean highlight;

	// transform 0-3 = none, mirror x, mirror y, both, as MIDP Sprite transforms
	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

	private String order;
	/** Frame index of each character 0-255; null for a plain sprite sheet. */
	private int[] glyphs;
	/** Six values a frame: sx, sy, w, h, ox, oy. */
	private short[] frames;
	private short[][] anims;
	private Image[] sheets;

	private int placedAnim;
	private int placedStep;
	private int placedX;
	private int placedY;

	BitmapFont(String charOrder) {
		order = charOrder;
	}

	/** Reads one entry in the format above. flags is not used (the callers pass 0). */
	void load(byte[] data, int flags) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readUnsignedShort();
			frames = new short[count * 6];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = in.readShort();
			}
			anims = new short[in.readUnsignedShort()][];
			for (int a = 0; a < anims.length; a++) {
				anims[a] = new short[in.readUnsignedShort()];
				for (int i = 0; i < anims[a].length; i++) {
					anims[a][i] = in.readShort();
				}
			}
			sheets = new Image[in.readUnsignedShort()];
			for (int s = 0; s < sheets.length; s++) {
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				sheets[s] = Image.createImage(png, 0, png.length);
			}
			if (order == null && in.available() > 0) {
				order = in.readUTF();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("bad sprite data: " + e);
		}
		if (order == null) {
			return;
		}
		glyphs = new int[256];
		for (int c = 0; c < 256; c++) {
			int i = order.indexOf((char) c);
			if (i < 0) {
				i = order.indexOf(upperCase((char) c));
			}
			glyphs[c] = i < 0 ? order.length() : i;
		}
	}

	private static char upperCase(char c) {
		if (c >= 'a' && c <= 'z' || c >= '\u00e0' && c <= '\u00fe' && c != '\u00f7') {
			return (char) (c - 32);
		}
		return c;
	}

	/**
	 * Draws a frame at (x + dx, y + dy), placed by the frame's own offset. A mirrored frame is
	 * reflected about that point, so a frame drawn at the right or bottom edge of a box with
	 * transform 1 or 2 lies inside the box.
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int transform, int dx, int dy) {
		int f = frame * 6;
		int w = frames[f + 2];
		int h = frames[f + 3];
		if (w <= 0 || h <= 0) {
			return;
		}
		x += dx;
		y += dy;
		x = (transform & 1) != 0 ? x - frames[f + 4] - w : x + frames[f + 4];
		y = (transform & 2) != 0 ? y - frames[f + 5] - h : y + frames[f + 5];
		g.drawRegion(sheet(), frames[f], frames[f + 1], w, h, TRANSFORMS[transform & 3], x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws step {@code frame} of animation {@code anim}; the steps repeat past the last one. An
	 * animation with no steps draws nothing.
	 */
	void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int transform, int dx, int dy) {
		short[] steps = anims[anim];
		if (steps.length > 0) {
			drawFrame(g, steps[frame % steps.length], x, y, transform, dx, dy);
		}
	}

	private Image sheet() {
		int s = highlight ? 1 : drawMode;
		if (s >= sheets.length) {
			s = sheets.length - 1;
		}
		return sheets[s < 0 ? 0 : s];
	}

	private int glyph(char c) {
		return c < 256 ? glyphs[c] : order.length();
	}

	/** Draws the text with its top-left corner at (x, y). A plain sprite sheet draws nothing. */
	void drawString(Graphics g, String s, int x, int y) {
		if (order == null) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			int f = glyph(s.charAt(i));
			drawFrame(g, f, x, y, 0, 0, 0);
			x += frames[f * 6 + 2];
		}
	}

	int stringWidth(String s) {
		if (order == null) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			width += frames[glyph(s.charAt(i)) * 6 + 2];
		}
		return width;
	}

	/**
	 * Wraps the text to width w and draws it, one line every lineHeight pixels, placed by the
	 * Graphics anchor bits: LEFT, HCENTER, RIGHT within x..x+w; TOP puts the first line at y,
	 * VCENTER centres the lines in y..y+h, BOTTOM puts the end of the last line at y.
	 */
	void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int lineHeight, int anchor) {
		String[] lines = wrapText(s, w);
		int height = lines.length * lineHeight;
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (h - height) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		for (int i = 0; i < lines.length; i++) {
			int lx = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				lx += (w - stringWidth(lines[i])) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lx += w - stringWidth(lines[i]);
			}
			drawString(g, lines[i], lx, y);
			y += lineHeight;
		}
	}

	/**
	 * Splits the text into lines no wider than width, breaking at spaces (a word wider than a
	 * line is cut). '^' forces a line break, so "A^^B" gives "A", "" and "B".
	 */
	String[] wrapText(String s, int width) {
		Vector lines = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf('^', start)) >= 0) {
			wrapPart(s.substring(start, end), width, lines);
			start = end + 1;
		}
		wrapPart(s.substring(start), width, lines);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private void wrapPart(String part, int width, Vector lines) {
		String line = "";
		int i = 0;
		int n = part.length();
		while (true) {
			while (i < n && part.charAt(i) == ' ') {
				i++;
			}
			if (i >= n) {
				break;
			}
			int j = part.indexOf(' ', i);
			if (j < 0) {
				j = n;
			}
			String word = part.substring(i, j);
			i = j;
			String joined = line.length() == 0 ? word : line + " " + word;
			if (stringWidth(joined) <= width) {
				line = joined;
				continue;
			}
			if (line.length() > 0) {
				lines.addElement(line);
			}
			while (word.length() > 1 && stringWidth(word) > width) {
				int k = word.length() - 1;
				while (k > 1 && stringWidth(word.substring(0, k)) > width) {
					k--;
				}
				lines.addElement(word.substring(0, k));
				word = word.substring(k);
			}
			line = word;
		}
		lines.addElement(line);
	}

	int frameWidth(int frame) {
		return frames[frame * 6 + 2];
	}

	int frameHeight(int frame) {
		return frames[frame * 6 + 3];
	}

	/** Starts animation anim at (x, y) and makes it visible; drawAt plays it once. */
	void place(int anim, int x, int y) {
		placedAnim = anim;
		placedX = x;
		placedY = y;
		placedStep = 0;
		visible = true;
	}

	/**
	 * Draws the next step of the placed animation, moved by (dx, dy); after its last step the
	 * sprite is no longer visible.
	 */
	void drawAt(Graphics g, int dx, int dy) {
		if (!visible) {
			return;
		}
		drawAnimFrame(g, placedAnim, placedStep, placedX + dx, placedY + dy, 0, 0, 0);
		if (++placedStep >= anims[placedAnim].length) {
			visible = false;
		}
	}
}
