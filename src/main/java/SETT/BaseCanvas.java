/*
 * The game's canvas base: the frame loop that calls tick(), the screen it paints on, the keys,
 * the clocks, the pause hooks, and the readers for the resource packs.
 *
 * Pack format (the /SETT/n resources; numbers big-endian):
 *   u16 N                      entry count
 *   (N + 1) x u32              offsets of the entries from the end of this table; entry i is the
 *                              bytes from offset i up to offset i + 1, so it may be empty
 *   the entries, back to back
 * An entry read by readObject holds one table: u8 kind, then for kind 1 a short[] (u16 n, n x s16)
 * and for kind 2 a short[][] (u16 rows, each a short[] as in kind 1).
 * The packs are made by data/SETT/MakePacks.java.
 */
package SETT;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class BaseCanvas extends Canvas implements Runnable {
    /** Where the game draws: the screen image, or the off-screen buffer while one is in use. */
    static Graphics graphics;
    /** The top-level state the frame loop runs (0 boot, 3 menu loading, 4 level loading, 5 menus, 6 dialog, 8 play, 9 menus in play, 12 leave, -1 end). */
    static int currentScreen;
    /** Milliseconds since the previous frame, and frames since the start. */
    static int frameDelta;
    static int tickCount;
    /** Why the game was last paused: 8 when the canvas was hidden, so play opens its pause menu. */
    static int pauseReason;
    /** True during the first frame after the canvas is shown again. */
    static boolean resumed;
    /** Asks the next frame for a full repaint and clears the keys. */
    static boolean resetPending;
    /** True while the canvas is shown. */
    static boolean isActive;
    /** The strings of the text pack read by loadText. */
    static byte[][] texts;

    private static Image screen;
    private static Display display;
    private static Thread loop;
    private static long lastFrame;
    private static final Random random = new Random();

    // game key numbers: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 '*', 16 '0', 17 '#',
    // 18 left soft key, 19 right soft key, 0 any other key
    private static int keysHeld;
    private static int keysNew;
    private static int keysPressed;
    private static int keyNew = -1;
    private static int keyPressed = -1;

    private static InputStream pack;
    private static int[] packOffsets;
    private static int packPosition;
    private static String packPath;
    private static byte[][] packRange;
    private static int packRangeFirst;

    BaseCanvas(Object midlet, Object display) {
        setFullScreenMode(true);
        BaseCanvas.display = (Display) display;
        screen = Image.createImage(Config.screenWidth, Config.screenHeight);
        graphics = screen.getGraphics();
    }

    /** Shows the canvas; the frame loop runs while it is shown. */
    final void open() {
        display.setCurrent(this);
    }

    /** Shows the canvas again. */
    final void reopen() {
        display.setCurrent(this);
    }

    /** One frame: the game's update and its painting into graphics. */
    abstract void tick() throws Exception;

    public final void run() {
        while (isActive && currentScreen != -1 && loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - lastFrame);
            lastFrame = now;
            tickCount++;
            synchronized (BaseCanvas.class) {
                keysPressed = keysNew;
                keysNew = 0;
                keyPressed = keyNew;
                keyNew = -1;
            }
            try {
                tick();
            } catch (Exception e) {
            }
            resumed = false;
            resetPending = false;
                repaint();
            serviceRepaints();
        }
        if (currentScreen == -1) {
            onExit();
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(screen, getWidth() - Config.screenWidth >> 1, getHeight() - Config.screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
    }

    protected final void hideNotify() {
        isActive = false;
        pauseReason = 8;
        onPause();
    }

    protected final void showNotify() {
        isActive = true;
        onResume();
        if (loop == null || !loop.isAlive()) {
            lastFrame = System.currentTimeMillis();
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void onPause() {
    }

    protected void onResume() {
        resumed = true;
        resetPending = true;
    }

    /** Runs once the frame loop has ended for good (state -1). */
    protected void onExit() {
    }

    private static int gameKey(int code) {
        if (code == Config.keyUp || code == KEY_NUM2) return 1;
        if (code == Config.keyDown || code == KEY_NUM8) return 2;
        if (code == Config.keyLeft || code == KEY_NUM4) return 3;
        if (code == Config.keyRight || code == KEY_NUM6) return 4;
        if (code == Config.keyFire || code == KEY_NUM5) return 5;
        if (code == KEY_STAR) return 6;
        if (code == KEY_NUM0) return 16;
        if (code == KEY_POUND) return 17;
        if (code == Config.keyLeftSoft) return 18;
        if (code == Config.keyRightSoft) return 19;
        return 0;
    }

    protected final void keyPressed(int code) {
        int key = gameKey(code);
        synchronized (BaseCanvas.class) {
            keysHeld |= 1 << key;
            keysNew |= 1 << key;
            keyNew = key;
        }
    }

    protected final void keyReleased(int code) {
        synchronized (BaseCanvas.class) {
            keysHeld &= ~(1 << gameKey(code));
        }
    }

    /** Whether the key was pressed since the previous frame. */
    static boolean isKeyPressed(int key) {
        return (keysPressed & 1 << key) != 0;
    }

    /** Whether the key is held, or was pressed since the previous frame. */
    static boolean isKeyDown(int key) {
        return ((keysHeld | keysPressed) & 1 << key) != 0;
    }

    /** The key pressed since the previous frame, or -1. */
    static int getKeyCode() {
        return keyPressed;
    }

    /** Forgets every key, held or pressed. */
    static synchronized void clearInput() {
        keysHeld = keysNew = keysPressed = 0;
        keyNew = keyPressed = -1;
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    /** Ends a loading screen: the next frame repaints everything and drops the keys pressed meanwhile. */
    static void exitScreen() {
        resetPending = true;
    }

    static void vibrate(int ms) {
        display.vibrate(ms);
    }

    static void showAlert(String text) {
        display.setCurrent(new Alert(null, text, null, AlertType.ERROR), display.getCurrent());
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /** The integer square root, rounded down. */
    static int isqrt(long n) {
        long r = 0;
        for (long bit = 1L << 62; bit != 0; bit >>= 2) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
        }
        return (int) r;
    }

    /** Rounds a fixed-point value with 8 fraction bits to the nearest whole. */
    static int roundFixed(int value) {
        return value + 128 & ~255;
    }

    /** A random number from low to high, both included. */
    static int randomRange(int low, int high) {
        return low + random.nextInt(high - low + 1);
    }

    static short readShort(byte[] b, int pos) {
        return (short) (b[pos] << 8 | b[pos + 1] & 0xff);
    }

    static int readInt(byte[] b, int pos) {
        return readShort(b, pos) << 16 | readShort(b, pos + 2) & 0xffff;
    }

    static byte readByte(byte[] b, int pos) {
        return b[pos];
    }

    /** Writes the short at pos and returns the position after it. */
    static int writeShort(byte[] b, int pos, short value) {
        b[pos] = (byte) (value >> 8);
        b[pos + 1] = (byte) value;
        return pos + 2;
    }

    static int writeInt(byte[] b, int pos, int value) {
        writeShort(b, pos, (short) (value >> 16));
        return writeShort(b, pos + 2, (short) value);
    }

    /** Opens a pack and reads its offset table; the entries are read as they are asked for. */
    static void openPack(String path) {
        closePack();
        packPath = path;
        pack = path.getClass().getResourceAsStream(path);
        try {
            DataInputStream in = new DataInputStream(pack);
            packOffsets = new int[in.readUnsignedShort() + 1];
            for (int i = 0; i < packOffsets.length; i++) {
                packOffsets[i] = in.readInt();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(path);
        }
        packPosition = 0;
    }

    /** Opens a pack and reads entries first to last at once, which readResource then hands out. */
    static void openPackRange(String path, int first, int last) {
        openPack(path);
        byte[][] range = new byte[last - first + 1][];
        for (int i = first; i <= last; i++) {
            range[i - first] = readResource(i);
        }
        packRange = range;
        packRangeFirst = first;
    }

    /** The bytes of entry i of the open pack. */
    static byte[] readResource(int i) {
        if (packRange != null && i >= packRangeFirst && i < packRangeFirst + packRange.length) {
            return packRange[i - packRangeFirst];
        }
        if (packOffsets[i] < packPosition) {
            // an earlier entry: read the pack again from its start
            String path = packPath;
            byte[][] range = packRange;
            openPack(path);
            packRange = range;
        }
        DataInputStream in = new DataInputStream(pack);
        byte[] entry = new byte[packOffsets[i + 1] - packOffsets[i]];
        try {
            in.skipBytes(packOffsets[i] - packPosition);
            in.readFully(entry);
        } catch (IOException e) {
            throw new IllegalArgumentException(packPath);
        }
        packPosition = packOffsets[i + 1];
        return entry;
    }

    /** The table held by entry i: a short[] or a short[][]. */
    static Object readObject(int i) {
        byte[] entry = readResource(i);
        if (entry[0] == 1) {
            return readShorts(entry, 1);
        }
        short[][] rows = new short[readShort(entry, 1)][];
        int pos = 3;
        for (int r = 0; r < rows.length; r++) {
            rows[r] = readShorts(entry, pos);
            pos += 2 + rows[r].length * 2;
        }
        return rows;
    }

    private static short[] readShorts(byte[] b, int pos) {
        short[] values = new short[readShort(b, pos)];
        for (int k = 0; k < values.length; k++) {
            values[k] = readShort(b, pos + 2 + k * 2);
        }
        return values;
    }

    static void closePack() {
        try {
            pack.close();
        } catch (Exception e) {
        }
        pack = null;
        packRange = null;
    }

    /** Reads a text pack: each entry is one string, kept in texts. */
    static void loadText(String path) throws Exception {
        openPack(path);
        byte[][] strings = new byte[packOffsets.length - 1][];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = readResource(i);
        }
        closePack();
        texts = strings;
    }
}
