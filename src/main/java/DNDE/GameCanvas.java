package DNDE;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import jukebox.Jukebox;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private BitmapFont titleFont = null;

	private BitmapFont backgroundSprite2 = null;

	private Image splashImage = null;

	private BitmapFont smallFont = null;

	private BitmapFont hudSprite = null;

	private BitmapFont checkSprite = null;

	private BitmapFont cursorSprite = null;

	private BitmapFont numberFont = null;

	private BitmapFont priceFont = null;

	private BitmapFont buttonSprite = null;

	private BitmapFont cursorSprite2 = null;

	private BitmapFont altFont = null;

	private BitmapFont gridSprite = null;

	private BitmapFont arrowSprite = null;

	private BitmapFont bannerSprite = null;

	private BitmapFont buttonSprite2 = null;

	public static int score = -1;

	public static boolean autoScroll = false; // while set, the run loop does not repaint

	public boolean hidden = true;

	public boolean paused = false;

	int lastTrack = -1;

	public static boolean needsRedraw = true;

	static boolean exitRequested = false; // ends the run loop

	long frameStart = 0L;

	public static long lastTick = 0L;

	public static long elapsedTicks = 0L;

	public static long pauseLimit = 120000L; // time in mode 9 before the application exits

	public static int keyCode = -1;

	static int[] hintIds = { -34, -35, -37 };

	public static final int[] difficultyTable = { 2, 21, 22 };

	public static final int[] frameDelaysIntro = { 1, 1, 10 };

	public static final int[] frameSeqB = { 22, 21, 2 };

	public static final int[] frameDelaysB = { 2, 2, 2 };

	public static final int[] bonusTable = { 2, 21, 22, 21, 2 };

	public static final int[] frameDelaysC = { 4, 1, 40, 2, 10 };

	public static final int[] frameDelays = { 6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12 };

	public static final int[] cellSpans = { 4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2 };

	public static final int[] cellWidths = { 14, 29, 13, 29, 13, 29, 14 };

	public static final int[] cellCounts = { 12, 11, 10, 9, 7, 8 };

	public static final int[] frameDelaysF = { 5, 3, 2, 3, 2, 2 };

	public static final int[] frameSeqG = { 0, 1, 2, 2, 3, 4 };

	public static final int[] frameDelaysG = { 1, 1, 2, 2, 1, 1 };

	public static int previousSubScreen = 0;

	/**
	 * Takes the value of previousSubScreen, so that field must stay declared above this one.
	 */
	public static int previousState = previousSubScreen;

	public static int mode2 = 64;

	private static int animOffset = 0;

	private int pendingAction = 0;

	private static boolean ready = true;

	boolean firstFrame = true;

	boolean menuReady = true;

	int lastBoardRow = -1;

	int lastBoardCol = -1;

	private static final int[] levelCosts = { 25, 30, 40, 50, 60, 70, 80, 90, 100, 100 };

	private int pageNumber = 1;

	/**
	 * These are ARGB values with the alpha byte set, which makes them negative as ints.
	 */
	public static final int[] bandColors = { -16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360, -1367806, -3399168 };

	public static int animFrame2 = 0;

	boolean blinkUp = false;

	boolean transitioning = false;

	boolean flashing = false;

	public static boolean enabled = true;

	public static int spriteIndex = 0;

	int frameTick = 0;

	int frameIndex = 0;

	private static int activeLayers = 128;

	private static int animStep = 0;

	private static int bgOffset = 0;

	private static int bgPhase = 0;

	private int introStep = 0;

	boolean introDone = false;

	public static int blinkCounter = 0;

	public static int lineSpacing = 18;

	public static int indent = 4;

	public static final int[] glowColors = { -10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331, -12051547, -658439, -12535944, -3813796,
			-2408174, -15142007, -15141919, -845764, -845584, -8496514, -3543932 };

	int slideOffset = -65;

	boolean blinkOn = false;

	private int actionPhase = 0;

	public Image backImage = null;

	Graphics bufferGraphics = null;

	boolean menuActive = false;

	int cellMapUnused = 0;

	private static int dialogX = 0;

	private static int dialogY = 0;

	private static int dialogWidth = 0;

	private static int dialogRows = 0;

	private boolean keyHeld = false;

	private boolean fireHeld = false;

	private int touchX = 0;

	private int lastPromptIndex = 0;

	private static String[] aboutLines;

	BitmapFont mainFont = null;

	private BitmapFont dialogFont = null;

	private static int bannerTimer = -1;

	private static int accentColor = -30929;

	private static int pendingState = 0;

	public static final int menuItemIndexes[] = { 10, 11 };

	public static final int boxFrames[] = { 14, 15 };

	public static final int iconFrames[] = { 43, 44 };

	private static int boxX = 240;

	private static int boxY = 268;

	private static int boxOffset = 0;

	private static int originX = 0;

	private static final int shadeColors[] = { -4027866, -2515402, -676045 };

	private static int blinkStep = 0;

	public static int blinkOffset = 0;

	public static boolean blinkDirectionUp = false;

	private static boolean highlightBlink = false;

	int lastSelection = 0;

	int cursorDelay = 0;

	public static final int menuItemIds[] = { 1, 2, 4, 5, 6, 7, 8, 9 };

	boolean blinkOnUnused = true;

	int[] cellMap;

	public static int scrollOffset2 = 0;

	boolean canScrollBack = false;

	boolean canScrollForward = true;

	String[] menuLabels;

	int coins = 0;

	public static int[] playerScores = new int[20];

	int cursorY = 0;

	boolean nameEntryMode = false;

	boolean fadeOut = false;

	char separator = ' ';

	public static String assetDir = "";

	/**
	 * Letters are grouped as on a phone keypad: index 2 holds A, B, C, index 7 holds P to S and
	 * index 9 holds W to Z. Index 0 gives a space and index 1 an underscore.
	 */
	public static final char[][] charTable = { { ' ' }, { '_' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' },
			{ 'W', 'X', 'Y', 'Z' } };

	int charIndex2 = 0;

	int charCycle = 0;

	int cursorIndex = -1;

	public static Image logoImage = null;

	private RecordStore recordStore = null;

	private int dialogDepth = 0;

	private boolean softKeyHeld = false;

	private boolean selectHeld = false;

	private int[] history = new int[20];

	private int cellState = 0;

	private int cursorSlot = 0;

	private int hardMax = 0;

	private int hardMin = 0;

	private String defaultName = "";

	public static long playTime = 0L;

	public static int selectedLevel = 0;

	BitmapFont buttonFont = null;

	/**
	 * Twenty rows, the same count as scoreLadder and playerScores.
	 */
	public static final int[][] levelData = { { 1, 1 }, { 2, 1 }, { 2, 1 }, { 2, 2 }, { 3, 1 }, { 2, 1, 1 }, { 2, 2, 2 }, { 2, 2, 2 }, { 3, 2, 1 }, { 3, 3, 1 }, { 3, 3, 1 }, { 2, 2, 1, 1 },
			{ 2, 2, 2, 2 }, { 3, 2, 2, 1 }, { 3, 2, 2, 1 }, { 3, 2, 2, 1 }, { 3, 3, 2, 1 }, { 3, 3, 2, 1 }, { 3, 3, 3, 1 }, { 3, 3, 3, 2 } };

	public static final int[] scoreLadder = { 5000, 10000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 55000, 60000, 65000, 70000, 75000, 80000, 85000, 90000, 95000, 100000 };

	public static final int[] colorsA = { -14547914, -13433773, -12647833, -11795077, -11006837 };

	public static final int[] colorsB = { -15515765, -15184471, -15379523, -15180330, -14849812 };

	public static final int[] stepWidths = { 5, 5, 5, 5 };

	public static final int[] stepPositions = { 141, 178, 215, 252 };

	public static final int[] stepHeights = { 5, 5, 5, 5 };

	private static int gameLevel = 2;

	boolean scrolling = false;

	String[] dialogLines = new String[1];

	public static final int[] slotA = new int[40];

	public static final int[] slotB = new int[40];

	public static final int[] slotC = new int[40];

	int timerA = 0;

	int timerB = 0;

	int timerD = 0;

	public static int hitsA = 0;

	public static int hitsB = 0;

	public static int hitsC = 0;

	public static int hitsD = 0;

	BitmapFont keyFont = null;

	BitmapFont keyFont2 = null;

	boolean hasRecords = false;

	boolean waiting = false;

	boolean confirmed = false;

	int waitTicks = 0;

	private int selectionX = 0;

	private int selectionY = 0;

	boolean showHint = false;

	boolean hintShown = false;

	int[] stepSequence = { 2, 2, 10, 8, 4, 12 };

	int[] nextStepSequence = { 2, 10, 8, 4, 12, 4 };

	int listStart = 0;

	int listEnd = 0;

	int listOffset = 0;

	int listCursor = 0;

	int listScroll = 0;

	int visibleRows = 12;

	String[][] pageTexts;

	String[][] pageTitles;

	int[] rowStarts;

	int[] rowLengths;

	int[] rowColors;

	int pageCount = 1;

	int[] rowOffsets;

	boolean firstPage = true;

	boolean lastPage = false;

	Image pageImage = null;

	boolean pageLoaded = false;

	int textAreaHeight = 160;

	int textScroll = 0;

	int textScrollMax = 0;

	boolean textReady = false;

	int textLine = 0;

	public static final int[] winPalette = { -13409237, -12855263 };

	public static final int[] losePalette = { -65536, -6153959 };

	private static int[] pickSlots = new int[2];

	private static int pickCount = 0;

	public String pendingTitle = null;

	public String pendingMessage = null;

	static int resourceCount;

	static int[] resourceOffsets;

	static byte[][] resourceData;

	static InputStream resourceStream;

	static String[] strings;

	static String[] extraStrings;

	public static final int[] zeroCounters = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private Player musicPlayer = null;

	int trackPlaying = -1;

	byte[][] trackData = (byte[][]) null;

	public static long startTime = 0L;

	private static int playTimer;

	public static boolean gotBonus = false;

	private static boolean autoRepeat = true;

	public static int gameMode = 0;

	public static int menuIndex = 0;

	public static boolean locked = false;

	public static String labelsCache[];

	public static String introText = null;

	public static int lastPickId = 0;

	public int screenId = 0;

	public static Random random = new Random();

	public static int lineCount = 2;

	public static int bestTime = 0;

	public static BitmapFont font = null;

	public static String appVersion = null;

	private static BitmapFont overlaySprite = null;

	private static BitmapFont boxSprite = null;

	private static BitmapFont buttonSprite3 = null;

	public static BitmapFont signSprite = null;

	private int scrollStep = 1;

	private static boolean flagA = false;

	private static boolean flagB = false;

	private static boolean flagC = false;

	private static int chosenItem = -1;

	private static int bonusBase = -1;

	private static int bonusIndex = 1;

	private static final int[] dropSteps = { 6, 5, 4, 3, 2, 1, 1, 1, 1, 1 };

	/**
	 * Starts at the first drop step, 6; dropSteps must stay declared above this field.
	 */
	private static int bonusTimer = dropSteps[0];

	private static String titleLine1 = null;

	private static String stageInfoText = null;

	private int infoOffset = 0;

	private int titleWidth = 0;

	private int infoY = 0;

	private int infoWidth = 0;

	public static final boolean[] usedLetters = new boolean[26];

	public static final boolean[] lockedLetters = new boolean[26];

	public static final int[] letterCountA = new int[26];

	public static final int[] letterCountB = new int[26];

	public static final int[] letterCountC = new int[26];

	public static final int[] clickSequence = { 0, 1, 0, 1, 2 };

	public static final int[][] boardLayout = { { 26, 25, 24, 23, 22, 21 }, { 20, 19, 18, 17, 16 }, { 15, 14, 13, 12, 11, 10 }, { 9, 8, 7, 6, 5 }, { 4, 3, 2, 1 } };

	public static final int[] scoreSteps = { 1, 20, 50, 1, 5, 10, 20, 50, 100, 200, 300, 400, 500, 1000, 2500, 5000, 7500, 10000, 12500, 15000, 20000, 25000, 50000, 100000, 150000, 250000 };

	public static final int[] rewardFlags = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0 };

	/**
	 * Row count of boardLayout, so 5; the rows hold 6, 5, 6, 5 and 4 cells.
	 */
	public static final int boardCount = (int) boardLayout.length;

	public static int volumeLevel = 0;

	private static int minDistance = 0;

	private static int boardRow = 0;

	private static int boardCol = 0;

	/**
	 * Copies boardRow and boardCol at class load, so both must stay declared above.
	 */
	private static int cursorRow2 = boardRow;

	private static int cursorCol = boardCol;

	private static int difficultyIndex = -1;

	public static int scrollOffset = 0;

	private static int blinkTimer = 0;

	private static int panelY = 0;

	private static int lastStageSel = 0;

	private static int scriptStep = 0;

	private static int charIndex = 0;

	private static byte moveDirX = 1;

	private static byte moveDirY = 1;

	public static int cursorStep = -1;

	public static int turnCounter = 0;

	public static int turnPhase = 0;

	public static boolean swapped = false;

	int slowTicks = 0;

	private int minRows = 2;

	static {
		// Unused tables
		String[] defaultNames = { "PLAYER1", "PLAYER2", "PLAYER3", "PLAYER4", "PLAYER5", "PLAYER6", "PLAYER7", "PLAYER8", "PLAYER9",
				"PLAYER10", "PLAYER11", "PLAYER12", "PLAYER13", "PLAYER14", "PLAYER15" };
		int[] unusedColors = { -12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
				-9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492,
				-5557469, -5689566, -6149088, -6937315, -6937315 };
		String[] charWidthsA = { "8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6", "6",
				"7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6", "7",
				"6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4" };
		String[] charWidthsB = { "6", "6", "6", "6", "5", "5", "7", "6", "2", "5", "5", "5", "8", "6", "6", "6", "7", "6", "6",
				"6", "6", "6", "10", "7", "6", "6", "2", "2", "3", "3", "5", "7", "2", "7", "6", "4", "6", "6", "6",
				"6", "6", "6", "6", "6", "4", "4", "4", "4", "7", "10", "10" };
		int[] slotOrder = { 0, 1, 2, 3 };
		int[] stepOffsets = { 10, 10, 10, 10 };
		int[] stepEnds = { 146, 183, 220, 257 };
	}

	/**
	 * Edges count as inside: the test is inclusive on all four sides, so with k=10 and i1=20 both
	 * x=10 and x=30 hit.
	 */
	private static boolean pointInRect(int i, int j, int k, int l, int i1, int j1) {
		if (i < k || i > k + i1 || j < l || j > l + j1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each rectangle is (x, y, width, height): a..d for the first, e..h for the second. True when
	 * any corner of either one lies inside the other, so touching edges count as overlap.
	 */
	public static boolean rectsOverlap(int a, int b, int c, int d, int e, int f, int g, int h) {
		if (pointInRect(a, b, e, f, g, h) || pointInRect(a + c, b, e, f, g, h) || pointInRect(a, b + d, e, f, g, h) || pointInRect(a + c, b + d, e, f, g, h) || pointInRect(e, f, a, b, c, d) || pointInRect(e + g, f, a, b, c, d)
				|| pointInRect(e, f + h, a, b, c, d) || pointInRect(e + g, f + h, a, b, c, d)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws a two-pixel bevel, shadow colour k1 on the bottom and right and highlight j1 on the
	 * top and left, then fills the inside with i1, inset by 2 on every side. MIDP setColor ignores
	 * the top byte, so colours may be given with or without alpha.
	 */
	private static void drawButton(Graphics g, String s, int i, int j, int k, int l, int i1, int j1, int k1) {
		g.setColor(k1);
		g.drawLine(i, j + l - 1, i + k - 1, j + l - 1);
		g.drawLine(i, j + l - 2, i + k - 1, j + l - 2);
		g.drawLine(i + k - 1, j, i + k - 1, j + l - 1);
		g.drawLine(i + k - 2, j, i + k - 2, j + l - 2);
		g.setColor(j1);
		g.drawLine(i, j, i + k - 1, j);
		g.drawLine(i, j + 1, i + k - 2, j + 1);
		g.drawLine(i, j, i, j + l - 1);
		g.drawLine(i + 1, j, i + 1, j + l - 2);
		g.setColor(i1);
		g.fillRect(i + 2, j + 2, k - 4, l - 4);
		// Shift binds looser than minus, so the text is centred: a 40 px string on an 82 px button
		// starts 21 px in. The 14 is taken as the text height: a 22 px button gives a top offset
		// of (22 - 14) >> 1 = 4.
		font.drawString(g, s, i + (k - font.stringWidth(s) >> 1), j + (l - 14 >> 1));
	}

	private static void drawButtonBar(Graphics g, String s, String s1, String s2) {
		byte byte1 = 82;
		byte byte2 = 22;
		// The bar assumes a 240 px wide screen: the left button spans x 2..83, the right one
		// 156..237, leaving a 2 px margin on each side.
		drawButton(g, s, 2, 296, byte1, byte2, 344725, 4491519, 255);
		// Parsed as (240 - width) >> 1, which centres the middle label on the screen.
		int i = 240 - font.stringWidth(s1) >> 1;
		font.drawString(g, s1, i, 296);
		drawButton(g, s2, 156, 296, byte1, byte2, 12853504, 16744767, 10097152);
	}

	private static void drawLabels(Graphics g, int i, int j) {
		byte byte0 = 2;
		font.drawString(g, strings[i], 2, 305);
		// Right-aligns the second label with the same 2 px margin as the left one.
		int k = 240 - font.stringWidth(strings[j]) - byte0;
		font.drawString(g, strings[j], k, 305);
	}

	private static void drawStripes(Graphics g, int i, int j, int k, int l, int i1, boolean flag, boolean flag1, int j1) {
		if (flag) {
			for (int k1 = 0; k1 < j1; k1++) {
				g.drawLine(i - k1, j - k1, k - k1, l + k1);
			}

		}
		if (flag1) {
			int l1;
			int i2 = l1 = i - i1;
			for (int j2 = 0; j2 < j1; j2++) {
				g.drawLine(l1 + j2, j - j2, i2 + j2, l + j2);
			}

		}
	}

	/**
	 * Acts only while hidden, which is also the initial state, so the first show resets the
	 * screen. It sets paused, which later lets hideNotify take its save path.
	 */
	public final void showNotify() {
		if (!hidden) {
			return;
		} else {
			cursorY = 0;
			firstFrame = true;
			hidden = false;
			paused = true;
			autoScroll = false;
			firstFrame = true;
			needsRedraw = true;
			keyCode = -1;
			setPlayTimer(6);
			return;
		}
	}

	/**
	 * When not paused, or in menu 5 or 6, it only forces a full redraw and returns without saving
	 * or stopping the loop.
	 */
	public final void hideNotify() {
		if (!paused || menuIndex == 5 || menuIndex == 6) {
			needsRedraw = true;
			firstFrame = true;
			if (menuIndex == 5 && gameMode != 24 && gameMode != 23 && gameMode != 16) {
				screenId = 16;
			}
			return;
		}
		hidden = true;
		paused = false;
		// While track 3 plays, the track to resume and the repeat flag depend on gotBonus.
		if (trackPlaying == 3) {
			if (!gotBonus) {
				lastTrack = 2;
				autoRepeat = true;
			} else {
				lastTrack = -1;
				autoRepeat = false;
			}
		}
		saveState();
		// Stops the run loop from repainting until showNotify clears it again.
		autoScroll = true;
		if (gameMode == 9) {
			saveProgress();
		} else if (gameMode == 8 && gameLevel > 4) {
			screenId = 16;
			if (gameLevel != 8) {
				gameMode = 21;
			}
		}
		needsRedraw = true;
		setPlayTimer(6);
	}

	public final void run() {
		// AppHolder.midlet must already be set before this thread starts.
		appVersion = ((MIDlet) AppHolder.midlet).getAppProperty("MIDlet-Version");
		// Replaces whatever the constructor put into score.
		score = Jukebox.loadSetting();
		do {
			if (exitRequested) {
				break;
			}
			// in mode 9 the elapsed time is counted and the application exits once the limit is reached
			if (gameMode == 9 && menuIndex != 5 && menuIndex != 6 && menuIndex != 9 && menuIndex != 3) {
				// The time base is reset when unset or after a gap of 2 s or more, so a long stall
				// adds nothing to elapsedTicks.
				if (lastTick == 0L || System.currentTimeMillis() - lastTick >= 2000L) {
					lastTick = System.currentTimeMillis();
				}
				elapsedTicks += System.currentTimeMillis() - lastTick;
				// With pauseLimit at 120000 ms, the application exits after two minutes counted
				// this way.
				if (elapsedTicks >= pauseLimit) {
					exitRequested = true;
				}
				lastTick = System.currentTimeMillis();
				// elapsedTicks is still zero only while no time has been counted yet.
				if (score > 0 && elapsedTicks == 0L) {
					Jukebox.startPlayback();
				}
			}
			Thread.yield();
			if (!autoScroll) {
				frameStart = System.currentTimeMillis();
				try {
					if (playTimer > 0) {
						playTimer--;
					}
					repaint();
					serviceRepaints();
					long l1;
					// wait until at least 50 ms have passed since the frame started
					do {
						// A negative difference, from a clock set backwards, also ends the wait,
						// so the loop cannot stall.
						l1 = System.currentTimeMillis() - frameStart;
						Thread.yield();
					} while (l1 >= 0L && l1 < 50L);
					// Below 12480 bytes of free heap a collection is forced before the next frame.
					if (Runtime.getRuntime().freeMemory() < 12480L) {
						System.gc();
					}
				} catch (Exception _ex) {
				}
			}
		} while (true);
		// State is saved before the references are dropped and the MIDlet is destroyed.
		saveState();
		backImage = null;
		titleFont = null;
		AppHolder.canvas = null;
		System.gc();
		Thread.yield();
		AppHolder.midlet.destroyApp(true);
	}

	public final void paint(Graphics g) {
		if (keyCode != -1) {
			// A pending key is handled once per paint; keyCode is reset to -1 at the end, so a key
			// pressed between frames is seen a single time.
			refreshState();
		}
		if (menuIndex != 5) {
			updateFrame();
		}
		// Mode 14 is drawn on every frame, whatever needsRedraw says.
		if (needsRedraw || gameMode == 14) {
			needsRedraw = false;
			paintScreen(g);
		}
		keyCode = -1;
		System.gc();
	}

	public GameCanvas() {
		setFullScreenMode(true);
		gameMode = 0;
		stashName(false);
		// A negative score means nothing has been set; it falls back to 5.
		if (score < 0) {
			score = 5;
		}
		stashName(true);
		// The thread starts only after stashName has run both times; startTime is set just after
		// it starts.
		Thread thread = new Thread(this);
		thread.start();
		startTime = System.currentTimeMillis();
	}
}
