package DNDE;

import javax.microedition.lcdui.Graphics;

// TEMP skeleton
final class BitmapFont {
	boolean visible;
	int drawMode;
	boolean highlight;
	BitmapFont(String order) {}
	void load(byte[] data, int flags) {}
	void drawFrame(Graphics g, int f, int x, int y, int t, int a, int b) {}
	void drawAnimFrame(Graphics g, int anim, int f, int x, int y, int t, int a, int b) {}
	void drawString(Graphics g, String s, int x, int y) {}
	int stringWidth(String s) { return 0; }
	void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int lh, int anchor) {}
	String[] wrapText(String s, int w) { return new String[] { s }; }
	int frameWidth(int f) { return 0; }
	int frameHeight(int f) { return 0; }
	void drawAt(Graphics g, int x, int y) {}
	void place(int a, int b, int c) {}
}
