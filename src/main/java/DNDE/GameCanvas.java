/*
 * Runs a full-screen phone game on one canvas. The constructor starts a thread whose loop repaints
 * about every 50 ms. Each paint hands any pending key to refreshState, advances timers in
 * updateFrame, then draws the screen chosen by gameMode through paintScreen. Mode 9 is a 26-box
 * prize game whose sub-screens are picked by menuIndex and whose banker dialogue is stepped by
 * bankerState, and mode 8 is a quiz whose steps are picked by quizState. Nearly all state is
 * static and shared between screens, notably frameCounter, firstFrame, needsRedraw and
 * messageLines. Sprites come from packed resource files that must be opened, read with loadSprite
 * and closed in that order, and results persist in three records of a record store.
 */
package DNDE;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import jukebox.Jukebox;
import jukebox.Launcher;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Board background, taken from entry 0 of /DNDE/sb by loadBoardSprites and drawn centred by
	 * drawBackdrop. Several release paths null it, and paintBoard and loadFonts both load it again
	 * whenever they find it null.
	 */
	private BitmapFont boardSprite = null;

	/**
	 * Holds entry 0 of /DNDE/gl while paintTitle shows it, then entry 1 of the same file once
	 * loadStep reaches step 10. paintIntro plays frames 1 to 5 of that second sheet as the logo
	 * animation.
	 */
	private BitmapFont logoSprite = null;

	/**
	 * Image drawn centred by paintLogo in mode 3. loadStep fills it in step 2, and updateFrame
	 * replaces it just before mode 3 hands over to mode 2.
	 */
	private Image splashImage = null;

	/**
	 * Font from entry 0 of /DNDE/igms. drawLabelCentered and the heading width in drawInstructions
	 * both measure with it, so it must be loaded before any menu heading is drawn.
	 */
	private BitmapFont smallFont = null;

	/**
	 * Font that wraps and draws every speech-bubble text. startTextDialog, drawLines and
	 * tickBankerScreen all call it, so loadStep step 4 must have run before any dialogue starts.
	 */
	private BitmapFont messageFont = null;

	/**
	 * Digit font used only in bankerState 7, where the banker's offer is revealed one character at
	 * a time.
	 */
	private BitmapFont pointsFont = null;

	private BitmapFont cursorSprite = null;

	/**
	 * First loaded with its highlight flag from /DNDE/pt, then replaced from /DNDE/bo when the
	 * offer panel opens. drawPrizeBox writes the opened box value with it.
	 */
	private BitmapFont numberFont = null;

	/**
	 * First loaded without a character order from /DNDE/w, then reloaded from /DNDE/cf with the
	 * currency character order on the result screen. drawItemPrice draws the value list with it.
	 */
	private BitmapFont priceFont = null;

	/**
	 * Host scene sheet. Most animation layers draw one of its frames at the screen centre 120,160,
	 * and frame 26 with animation 28 form the coin on a winning result.
	 */
	private BitmapFont sceneSprite = null;

	/**
	 * Backdrop sheet from /DNDE/ab. Callers set its drawMode to 0 or 1 right before drawing, and
	 * drawMenuBackground uses frame 2 with mode 1.
	 */
	private BitmapFont backdropSprite = null;

	/**
	 * Speech-bubble tiles. In animation 0, frame 0 is the horizontal edge, frame 1 the side and
	 * frame 2 the corner, and drawBubble mirrors them through the flip argument.
	 */
	private BitmapFont bubbleSprite = null;

	/**
	 * Tail under the speech bubble. drawBubble places it at x 94, or mirrored at x 84 on the
	 * result sub-screen.
	 */
	private BitmapFont pointerSprite = null;

	/**
	 * Offer panel sheet from /DNDE/bo. Frame 0 is the panel, and frame 11 and the frames from 1
	 * upward form the button and the choice animation drawn by drawChoice.
	 */
	private BitmapFont offerSprite = null;

	private BitmapFont bannerSprite = null;

	/**
	 * Tile behind each row of the value list. Animation 0 frame 0 gives the greyed look of an
	 * opened value and frame 1 the normal look.
	 */
	private BitmapFont priceTileSprite = null;

	/**
	 * Read from Jukebox.loadSetting when run starts. The main menu prints it after strings[195],
	 * and a value of 0 while no time has been counted makes the second menu entry end the
	 * application.
	 */
	public static int score = -1;

	public static boolean paintingDisabled = false; // while set, the run loop does not repaint

	/**
	 * True until the first showNotify. The saving path of hideNotify sets it again, so the next
	 * showNotify runs its full reset.
	 */
	public boolean hidden = true;

	/**
	 * Set by showNotify and cleared on the saving path of hideNotify. While it is false,
	 * hideNotify only forces a redraw.
	 */
	public boolean onScreen = false;

	/**
	 * Paint countdown. paintScreen lowers it while it is 0 or more and slides the revealed value
	 * only once it is 0 or less. hideNotify sets 2, which holds the slide back for one paint, and
	 * the initial -1 lets it run on every paint.
	 */
	int lastTrack = -1;

	/**
	 * paint calls paintScreen only while this is set (or in mode 14) and clears it first, so a
	 * screen that wants to keep animating must set it again on every frame.
	 */
	public static boolean needsRedraw = true;

	static boolean exitRequested = false; // ends the run loop

	/**
	 * Start of the current frame. run waits until 50 ms have passed since this time, so a loader
	 * that resets it during a paint makes that frame's wait start over.
	 */
	long frameStart = 0L;

	/**
	 * Time of the last counted tick in mode 9. When 2000 ms or more have passed, lastTick is moved
	 * to now before adding, so a long gap adds nothing to elapsedTicks.
	 */
	public static long lastTick = 0L;

	/**
	 * Milliseconds counted in mode 9 toward pauseLimit. paintSubScreen shows the remaining whole
	 * seconds at the bottom of several sub-screens.
	 */
	public static long elapsedTicks = 0L;

	public static long pauseLimit = 120000L; // time in mode 9 before the application exits

	/**
	 * Mapped code of the key pressed since the last paint, or -1 for none. paint sets it back to
	 * -1 after the handlers ran, whether or not one used it.
	 */
	public static int keyCode = -1;

	/**
	 * Raw key codes that keyPressed drops before the input lock or mapping is considered.
	 */
	static int[] ignoredKeys = { -34, -35, -37 };

	/**
	 * Host appear animation for activeLayers bit 2. Each step shows one sceneSprite frame until
	 * animTicks passes the matching delay, so delays 1, 1 and 10 hold the frames for 3, 3 and 12
	 * calls.
	 */
	public static final int[] appearFrames = { 2, 21, 22 };

	public static final int[] appearDelays = { 1, 1, 10 };

	/**
	 * Idle loop of sceneSprite frames for activeLayers bit 4. updateIdle wraps back to the first
	 * step instead of ending.
	 */
	public static final int[] idleFrames = { 22, 21, 2 };

	public static final int[] idleDelays = { 2, 2, 2 };

	/**
	 * Animation for activeLayers bit 0x20, played while the host holds up the player's own box; at
	 * its end updateIntro falls back to the mouth layer.
	 */
	public static final int[] introFrames = { 2, 21, 22, 21, 2 };

	public static final int[] introDelays = { 4, 1, 40, 2, 10 };

	/**
	 * Host entering, activeLayers bit 8. When it ends, updateEnter keeps the last step and
	 * switches the mask to the talking layer 0x40.
	 */
	public static final int[] enterFrames = { 6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12 };

	public static final int[] enterDelays = { 4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2 };

	/**
	 * Mouth frames for activeLayers bit 0x40, indexed by talkFrame, which updateTalk keeps between
	 * 0 and 2.
	 */
	public static final int[] talkFrames = { 14, 29, 13, 29, 13, 29, 14 };

	/**
	 * Host leaving, activeLayers bit 0x10. When it ends, updateLeave keeps the last step and
	 * switches the mask back to layer 1.
	 */
	public static final int[] leaveFrames = { 12, 11, 10, 9, 7, 8 };

	public static final int[] leaveDelays = { 5, 3, 2, 3, 2, 2 };

	/**
	 * Offsets added to offerSprite frame 6 for the yes branch or frame 1 for the no branch, one
	 * per step of the choice animation.
	 */
	public static final int[] choiceFrameOffsets = { 0, 1, 2, 2, 3, 4 };

	/**
	 * Per-step delays of the choice animation. drawChoice indexes this by revealBlinks rather than
	 * by the current step.
	 */
	public static final int[] choiceDelays = { 1, 1, 2, 2, 1, 1 };

	/**
	 * Sub-screen that setSubScreen left last. -1 marks that the box game was left for the menu.
	 */
	public static int previousSubScreen = 0;

	/**
	 * Last sub-screen set other than 5, the in-game menu. The menu's continue entry returns to it.
	 */
	public static int previousState = previousSubScreen;

	/**
	 * Id of the intro text being shown. loadGameStep resets it to 64 for every new game.
	 */
	public static int introDialog = 64;

	/**
	 * Finished mouth cycles for the current bubble page. Talking stops once it reaches twice
	 * linesPerPage, and several screens wait for that before moving on.
	 */
	private static int talkCycles = 0;

	/**
	 * Paint counter for the prompt blink drawn by paintBlink.
	 */
	private int promptBlinkTicks = 0;

	/**
	 * Set when the speech bubble's text has changed and must be drawn again. The painter that
	 * draws the bubble clears it, so the bubble is not redrawn on every frame.
	 */
	private static boolean ready = true;

	/**
	 * When set, the next paint of a screen redraws its whole background. Most painters clear it
	 * after that first full redraw and then only touch changed areas.
	 */
	boolean firstFrame = true;

	/**
	 * Asks paintBoard to start track 2 once. paintTitleScroll sets it again when the round title
	 * has finished sliding in.
	 */
	boolean boardTrackPending = true;

	/**
	 * Cursor position drawn last. -1 from prepareRound forces paintBoardCursor to redraw on the
	 * first paint.
	 */
	int lastBoardRow = -1;

	int lastBoardCol = -1;

	/**
	 * Share of the average remaining value offered, in percent, indexed by offerRound, so offers
	 * grow as the game goes on.
	 */
	private static final int[] offerPercents = { 25, 30, 40, 50, 60, 70, 80, 90, 100, 100 };

	/**
	 * Index into offerPercents for the next offer. startNewGame sets it to 0 and each computeOffer
	 * call adds one, so the first offer uses 25 and the second 30.
	 */
	private int offerRound = 1;

	/**
	 * Colours for flashing highlights. paintQuiz picks entry colorFrame - 1 for the selected
	 * answer, and bankerState 8 fills the offer panel with entry 10.
	 */
	public static final int[] bandColors = { -16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360, -1367806, -3399168 };

	/**
	 * Current value of bounceFrame, between 1 and 5 once it has started.
	 */
	public static int colorFrame = 0;

	/**
	 * Direction flag shared by bounceFrame and the blinkStep bounce of the main menu, so both
	 * animations affect each other's direction.
	 */
	boolean countingDown = false;

	/**
	 * Set while the yes/no choice animation plays. updateBankerScreen ignores keys on the offer
	 * panel while it is set.
	 */
	boolean transitioning = false;

	/**
	 * Lets keys act in bankerState 5. It is set only once the entering animation has been drawn to
	 * its last frame.
	 */
	boolean inputEnabled = false;

	/**
	 * Outcome of the offer choice: true when key 19 declines the offer and play goes on, false
	 * when key 18 takes it. The keep-or-swap step reuses it the same way.
	 */
	public static boolean enabled = true;

	public static int blinkPhase = 0;

	/**
	 * Calls spent on the current step of the choice animation.
	 */
	int choiceTicks = 0;

	/**
	 * Current step index into choiceFrameOffsets. Reaching the table length ends the choice
	 * animation.
	 */
	int choiceFrame = 0;

	/**
	 * Bitmask of scene layers drawn by drawAnimations: 1 mouth, 2 appear, 4 idle, 8 enter, 0x10
	 * leave, 0x20 box intro, 0x40 talk frames, and 0x80 which resets the mask to 1 on the next
	 * draw.
	 */
	private static int activeLayers = 128;

	/**
	 * Step within the animation table of the active layer. Every layer and the result-screen coin
	 * share it, so switching layers must reset it to 0.
	 */
	private static int animStep = 0;

	/**
	 * Mouth frame, kept between 0 and 2 by updateTalk.
	 */
	private static int talkFrame = 0;

	/**
	 * Calls spent on the current animation step. setScreen and setSubScreen reset it so a new
	 * screen starts its animation from the beginning.
	 */
	private static int animTicks = 0;

	/**
	 * Paint counter that delays starting a sound. Each screen that uses it fires at its own count,
	 * and setSubScreen(0) and startNewGame reset it.
	 */
	private int soundDelay = 0;

	/**
	 * Whether the final result counts as a win. paintFinalResult works it out again on every
	 * paint.
	 */
	boolean isWinner = false;

	/**
	 * Shared blink counter for prompts. Text shows while it is below 5, and it goes back to 0
	 * after passing 10, so a cycle takes 12 paints.
	 */
	public static int blinkCounter = 0;

	/**
	 * Offsets added to every drawPrizeBox position. releaseResultScreen sets the vertical one to
	 * 12.
	 */
	public static int prizeOffsetX = 18;

	public static int prizeOffsetY = 4;

	/**
	 * Dot colours for the win sparkle. The sparkle loops draw only the first ten.
	 */
	public static final int[] sparkleColors = { -10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331, -12051547, -658439, -12535944, -3813796,
			-2408174, -15142007, -15141919, -845764, -845584, -8496514, -3543932 };

	/**
	 * x of the coin that slides in on a winning result. It rises by 10 per step until it reaches
	 * 0.
	 */
	int slideOffset = -65;

	/**
	 * Set once the player has pressed a key on a winning result, which starts the coin and the
	 * closing text.
	 */
	boolean resultShown = false;

	/**
	 * Result screen stage from 0 to 3. Each stage draws a different part into backImage.
	 */
	private int resultStage = 0;

	/**
	 * Off-screen copy of the result screen, created when the result resources load and dropped by
	 * releaseResultScreen.
	 */
	public Image backImage = null;

	/**
	 * Graphics of backImage. paintFinalResult points it at the screen graphics while drawing the
	 * overlays, then restores it.
	 */
	Graphics bufferGraphics = null;

	/**
	 * Set when the result screen opens and cleared in stage 1 once the result has been recorded.
	 * Keys on the result sub-screen are ignored while it is set.
	 */
	boolean continuePending = false;

	/**
	 * Frames paintLoading waits before loading. It counts negative values up to 0, so -10 gives
	 * ten extra frames.
	 */
	int loadDelay = 0;

	/**
	 * Speech bubble rectangle, computed by startTextDialog and used by drawPanel and the banker
	 * screen.
	 */
	private static int dialogX = 0;

	private static int dialogY = 0;

	private static int dialogWidth = 0;

	private static int dialogHeight = 0;

	/**
	 * Set when drawPrizeBox starts track 4 or track 5. randomMessage chooses its comment group
	 * from these two flags.
	 */
	private boolean smallWinPlayed = false;

	private boolean bigWinPlayed = false;

	/**
	 * Previous pick from the three-way comment group, kept so the same line does not come twice in
	 * a row.
	 */
	private int lastMessageIndex = 0;

	/**
	 * Previous pick from the four-way prompt group, kept for the same reason.
	 */
	private int lastPromptIndex = 0;

	private static String[] aboutLines;

	/**
	 * Level grid sheet from /DNDE/ep. Frame 0 is a locked row, 1 the cell frame, 2 the won mark, 6
	 * onward the cursor and 10 onward the cell numbers.
	 */
	BitmapFont levelGridSprite = null;

	/**
	 * Sheet from /DNDE/s used when one of the four extreme values is opened. Its visible flag
	 * switches paintPopupScreen between the host's reaction and the sheet.
	 */
	private BitmapFont popupSprite = null;

	/**
	 * Progress bar colours. The sound question sets them again after a key.
	 */
	private static int barOutlineColor = -1;

	private static int barFillColor = -30929;

	/**
	 * Progress in percent. The bar is 60 px long at 100, so a value of 35 fills 21 px.
	 */
	private static int loadProgress = 0;

	/**
	 * String ids of the two options rows, drawn for selections 10 and 11.
	 */
	public static final int optionItemIds[] = { 10, 11 };

	/**
	 * String ids of the two help rows.
	 */
	public static final int helpItemIds[] = { 14, 15 };

	/**
	 * String ids of the keep-name and new-name choices.
	 */
	public static final int nameChoiceIds[] = { 43, 44 };

	/**
	 * Centre and half sizes of the main menu panel. setScreen sets the centre to 120,160 and both
	 * halves to 0, and paintMainMenu grows them to 120 wide and 115 high.
	 */
	private static int panelCenterX = 240;

	private static int panelCenterY = 268;

	private static int panelHalfWidth = 0;

	private static int panelHalfHeight = 0;

	/**
	 * Colours the selected main menu entry steps through; blinkStep indexes them.
	 */
	private static final int shadeColors[] = { -4027866, -2515402, -676045 };

	private static int blinkStep = 0;

	/**
	 * Extra distance of the selection arrows, moving between 0 and 4 in steps of 2.
	 */
	public static int arrowOffset = 0;

	public static boolean arrowReturning = false;

	/**
	 * Set when the main menu panel must be redrawn with all its entries.
	 */
	private static boolean menuRedraw = false;

	/**
	 * Main menu entry chosen last. Menus restore selection from it when they return.
	 */
	int lastSelection = 0;

	/**
	 * Entry whose arrows must be erased after the selection moves.
	 */
	int previousSelection = 0;

	/**
	 * String ids of the main menu entries. Id 1 is drawn as promoSprite, counted 203 px wide,
	 * instead of text.
	 */
	public static final int menuItemIds[] = { 1, 2, 4, 5, 6, 7, 8, 9 };

	/**
	 * Alternates on each call so updateTitleMusic restarts track 3 only on every second call.
	 */
	boolean musicToggle = true;

	/**
	 * Entries of the menu being drawn; paintMainMenu points it at menuItemIds.
	 */
	int[] menuItems;

	/**
	 * First about line shown, moving in pages of 11.
	 */
	public static int aboutScrollLine = 0;

	boolean canScrollBack = false;

	boolean canScrollForward = true;

	/**
	 * Current instructions page wrapped to 240 px. Setting it to null forces the page to be
	 * wrapped again.
	 */
	String[] instructionLines;

	/**
	 * First visible line of a scrolled text, shared by the instructions, the quiz intro and
	 * drawWrappedList.
	 */
	int scrollLine = 0;

	/**
	 * Last 20 results, oldest first, each in whole pounds or in pence when under a pound. Record 1
	 * stores it.
	 */
	public static int[] playerScores = new int[20];

	/**
	 * Row of the name choice: 0 keeps the stored name, 1 enters a new one.
	 */
	int nameChoiceRow = 0;

	/**
	 * Set when the stored name is offered as a choice instead of letter entry.
	 */
	boolean nameChoiceShown = false;

	/**
	 * Set once the name holds 9 characters; no further letters are taken.
	 */
	boolean nameFull = false;

	/**
	 * Letter shown after the name before it is committed.
	 */
	char pendingChar = ' ';

	/**
	 * Name being entered or used for the current game.
	 */
	public static String playerName = "";

	/**
	 * Multi-tap letters indexed by mapped key code minus 1. Codes 1 and 2 give a space and an
	 * underscore, and codes 3 to 10 give the letter groups.
	 */
	public static final char[][] charTable = { { ' ' }, { '_' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' },
			{ 'W', 'X', 'Y', 'Z' } };

	/**
	 * Size of the pending key's letter group. 0 means no group is being cycled.
	 */
	int keyCharCount = 0;

	/**
	 * Index of the next letter in the pending key's group.
	 */
	int charCycle = 0;

	/**
	 * Mapped code of the key being cycled, or -1 for none.
	 */
	int pendingKey = -1;

	/**
	 * Lock icon, created on first use by drawLock and reset to null if drawing it fails.
	 */
	public static Image lockImage = null;

	/**
	 * Store held open while a record method runs; set back to null after closing.
	 */
	private RecordStore recordStore = null;

	// Set once the boot has read the records; saveState writes nothing before that.
	private boolean recordsRead = false;

	/**
	 * Final amount of the last game in pence, either the own box value or the accepted offer.
	 */
	private int winnings = 0;

	/**
	 * Set when the player took the banker's offer. The result screen then reports the offer rather
	 * than the box.
	 */
	private boolean dealAccepted = false;

	/**
	 * Set when a name is stored; name entry then offers the stored name first.
	 */
	private boolean nameStored = false;

	/**
	 * Best result in pounds for each of the 20 quiz levels, 0 for none. Record 3 stores it.
	 */
	private int[] levelScores = new int[20];

	/**
	 * Best and worst results in pence, kept apart for games that ended on a box and games that
	 * ended on a deal.
	 */
	private int bestResult = 0;

	private int worstResult = 0;

	private int bestDealResult = 0;

	private int worstDealResult = 0;

	/**
	 * Name kept between games. stashName copies it to and from playerName, and record 2 stores it.
	 */
	private String defaultName = "";

	/**
	 * Sum of all results in whole pounds. Pence below a pound collect in penceRemainder until they
	 * make one.
	 */
	public static long totalWinnings = 0L;

	public static int penceRemainder = 0;

	/**
	 * Sheet from /DNDE/igp, drawn in place of the text for main menu id 1 and in-game entry 16.
	 */
	BitmapFont promoSprite = null;

	/**
	 * Twenty rows, the same count as levelPrizes and playerScores.
	 */
	public static final int[][] questionKinds = { { 1, 1 }, { 2, 1 }, { 2, 1 }, { 2, 2 }, { 3, 1 }, { 2, 1, 1 }, { 2, 2, 2 }, { 2, 2, 2 }, { 3, 2, 1 }, { 3, 3, 1 }, { 3, 3, 1 }, { 2, 2, 1, 1 },
			{ 2, 2, 2, 2 }, { 3, 2, 2, 1 }, { 3, 2, 2, 1 }, { 3, 2, 2, 1 }, { 3, 3, 2, 1 }, { 3, 3, 2, 1 }, { 3, 3, 3, 1 }, { 3, 3, 3, 2 } };

	/**
	 * Amount in pounds a result must reach for a quiz level to count as won in campaign mode,
	 * indexed by quizLevel - 1.
	 */
	public static final int[] levelPrizes = { 5000, 10000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 55000, 60000, 65000, 70000, 75000, 80000, 85000, 90000, 95000, 100000 };

	/**
	 * Cursor fill colours on the level grid, indexed by colorFrame - 1. wonColors replaces them on
	 * cells already won.
	 */
	public static final int[] cursorColors = { -14547914, -13433773, -12647833, -11795077, -11006837 };

	public static final int[] wonColors = { -15515765, -15184471, -15379523, -15180330, -14849812 };

	/**
	 * x of the answer marker and rows, and y of the four answer rows, which lie 37 px apart.
	 */
	public static final int[] answerMarkerX = { 5, 5, 5, 5 };

	public static final int[] answerRowY = { 141, 178, 215, 252 };

	public static final int[] answerRowX = { 5, 5, 5, 5 };

	/**
	 * Step of the quiz: 1 level grid, 2 intro text, 3 level intro, 4 loading, 5 questions, 6
	 * result, 7 prize summary, 8 opens the about screen.
	 */
	private static int quizState = 2;

	/**
	 * Set after startQuiz has cleared the recent-pick tables once.
	 */
	boolean tablesInitialized = false;

	/**
	 * Intro text of the quiz. handleDialogKey drops it once it has been read.
	 */
	String[] quizIntroStrings = new String[1];

	/**
	 * Last picks of each question kind, excluded from the next draw by pickQuestions.
	 */
	public static final int[] recentPicks1 = new int[40];

	public static final int[] recentPicks2 = new int[40];

	public static final int[] recentPicks3 = new int[40];

	/**
	 * Number of filled slots in each recentPicks array, up to 40.
	 */
	int recentCount1 = 0;

	int recentCount2 = 0;

	int recentCount3 = 0;

	/**
	 * Fully won rows of the level grid. One row more than this count is playable.
	 */
	public static int unlockedRows = 0;

	/**
	 * Cursor row and column on the level grid.
	 */
	public static int gridRow = 0;

	public static int gridColumn = 0;

	/**
	 * 1-based level number, as returned by cellNumber.
	 */
	public static int quizLevel = 0;

	/**
	 * Question frame sheet: frame 0 is the question box and frames 8 to 12 the answer markers.
	 */
	BitmapFont quizSprite = null;

	/**
	 * Font for the question and answer texts.
	 */
	BitmapFont quizFont = null;

	/**
	 * Set while a quiz level runs. Menus then return to mode 8 or 21 instead of the box game.
	 */
	boolean quizActive = false;

	/**
	 * Set when name entry should lead to the quiz rather than the box game.
	 */
	boolean campaignMode = false;

	/**
	 * Shows the question-number banner instead of the question.
	 */
	boolean bannerShown = false;

	/**
	 * Number of won levels once all 20 were won, which stops the completion screen from showing
	 * twice.
	 */
	int completedCount = 0;

	/**
	 * Paint count and frame of the grid cursor animation.
	 */
	private int cursorTicks = 0;

	private int cursorFrame = 0;

	/**
	 * Set by the answer key sequence. The correct answer is then printed in the corner of the
	 * board and the quiz.
	 */
	boolean showAnswers = false;

	/**
	 * Set by the unlock key sequence. Every row opens and empty levels receive 250000.
	 */
	boolean allUnlocked = false;

	/**
	 * Key sequences of mapped codes, matched one code at a time by handleLevelMenuKey.
	 */
	int[] answerCheat = { 2, 2, 10, 8, 4, 12 };

	int[] unlockCheat = { 2, 10, 8, 4, 12, 4 };

	/**
	 * Number of codes matched so far in each sequence.
	 */
	int answerCheatPos = 0;

	int unlockCheatPos = 0;

	/**
	 * Current question, number of questions, and right answers so far.
	 */
	int questionIndex = 0;

	int questionCount = 0;

	int correctCount = 0;

	/**
	 * Quiz sprite frame drawn on the selected row: 12 while answering, 9 for right, 8 for wrong.
	 */
	int markerFrame = 12;

	/**
	 * Wrapped text of each question and the four answers to it.
	 */
	String[][] questionLines;

	String[][] answerTexts;

	/**
	 * Index in quizStrings of each question and of its first answer.
	 */
	int[] questionKeys;

	int[] answerKeys;

	/**
	 * Correct answer of each question, 1 to 4.
	 */
	int[] correctAnswers;

	/**
	 * Selected answer, 1 to 4.
	 */
	int selectedAnswer = 1;

	/**
	 * Index of each chosen question in quizStrings.
	 */
	int[] questionIds;

	/**
	 * True while the player may choose; false while the chosen answer flashes.
	 */
	boolean awaitingAnswer = true;

	boolean answerCorrect = false;

	/**
	 * Cached quiz backdrop built by drawQuizBackdrop.
	 */
	Image quizBackdrop = null;

	/**
	 * Banner between questions: whether it is still opening, its centre y, and its half height,
	 * which grows by 2 up to 13.
	 */
	boolean bannerOpening = false;

	int bannerY = 160;

	int bannerHalfHeight = 0;

	/**
	 * Pointer animation step, alternating 0 and 1.
	 */
	int pointerFrame = 0;

	/**
	 * Whether the level was won.
	 */
	boolean quizWon = false;

	/**
	 * First question line shown; at most five lines show at a time.
	 */
	int questionScroll = 0;

	/**
	 * Two flash colours for a right answer and for a wrong one.
	 */
	public static final int[] winPalette = { -13409237, -12855263 };

	public static final int[] losePalette = { -65536, -6153959 };

	private static int[] flashColors = new int[2];

	/**
	 * Wrong answers in this level; the second one ends the level.
	 */
	private static int wrongAnswers = 0;

	/**
	 * Result texts: winText is shared by all levels, loseText belongs to the current level.
	 */
	public String winText = null;

	public String loseText = null;

	/**
	 * Data of the open packed resource: entry count, start offsets and each entry's bytes.
	 */
	static int resourceCount;

	static int[] resourceOffsets;

	static byte[][] resourceData;

	static InputStream resourceStream;

	/**
	 * Main text table, and the question table while a level loads.
	 */
	static String[] strings;

	static String[] quizStrings;

	/**
	 * Player type per track; 0 plays it as MIDI.
	 */
	public static final int[] trackTypes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private Player musicPlayer = null;

	/**
	 * Track playing, or -1.
	 */
	int trackPlaying = -1;

	/**
	 * Bytes of each of the 13 tracks, read once and reused.
	 */
	byte[][] trackData = null;

	/**
	 * Time reference for the timed screens and for the multi-tap commit delay.
	 */
	public static long startTime = 0L;

	/**
	 * Frames left during which keys are dropped. run lowers it once per frame.
	 */
	private static int inputLock;

	/**
	 * Set when track 3 plays to its end.
	 */
	public static boolean titleTrackEnded = false;

	/**
	 * Allows updateTitleMusic to restart track 3.
	 */
	private static boolean autoRepeat = true;

	/**
	 * Top-level screen. paintScreen, refreshState and updateFrame all switch on it.
	 */
	public static int gameMode = 0;

	/**
	 * Sub-screen within mode 9: 0 intro, 1 greeting, 2 board, 3 value list, 4 banker, 5 in-game
	 * menu, 6 quit confirm, 7 popup, 9 result.
	 */
	public static int menuIndex = 0;

	/**
	 * Sound on; playTrack returns at once while it is false.
	 */
	public static boolean locked = false;

	/**
	 * Wrapped lines of the text being shown. Many screens wrap their text again whenever they find
	 * it null.
	 */
	public static String messageLines[];

	/**
	 * Prompt text, taken once from strings[50].
	 */
	public static String titlePrompt = null;

	/**
	 * Frame counter shared by all screens. setScreen resets it to 0, or to -2 for the loading
	 * screens.
	 */
	public static int frameCounter = 0;

	/**
	 * Selected entry. In the in-game menu it holds the string ids 16 to 21.
	 */
	public int selection = 0;

	public static Random random = new Random();

	/**
	 * Lines per bubble page and the first line shown.
	 */
	public static int linesPerPage = 2;

	public static int firstLine = 0;

	/**
	 * Main font from /DNDE/f entry 0. Its animation 1 holds the arrow frames used by the menus.
	 */
	public static BitmapFont font = null;

	/**
	 * Application version appended to the second about line.
	 */
	public static String appVersion = null;

	/**
	 * Box covers: frames 150 to 153 are the cover styles, frames from 124 the box numbers, and
	 * frames 1 and 43 onward the box the host holds.
	 */
	private static BitmapFont boxCoverSprite = null;

	/**
	 * Opening box: frames from revealFrame, with the box numbers from frame 69.
	 */
	private static BitmapFont boxSprite = null;

	/**
	 * Result marks: frames 0 and 1 alternate on a win, frame 2 shows on a loss.
	 */
	private static BitmapFont celebrationSprite = null;

	/**
	 * Score font from /DNDE/sf.
	 */
	public static BitmapFont scoreFont = null;

	/**
	 * Board step: 1 draws the board and waits, 2 takes keys, 3 opens the chosen box.
	 */
	private int boardPhase = 1;

	/**
	 * Set while the round title slides in or the prize box animates.
	 */
	private static boolean animationRunning = false;

	/**
	 * Set while the chosen box opens.
	 */
	private static boolean boxOpening = false;

	/**
	 * Set when the last box opened ended a round, so an offer follows.
	 */
	private static boolean offerDue = false;

	/**
	 * Value index of the player's own box, -1 before one is chosen.
	 */
	private static int ownValue = -1;

	/**
	 * 1-based number of the player's own box.
	 */
	private static int ownBox = -1;

	/**
	 * Current round, 1-based.
	 */
	private static int roundNumber = 1;

	/**
	 * Boxes to open in each round before an offer.
	 */
	private static final int[] boxesPerRound = { 6, 5, 4, 3, 2, 1, 1, 1, 1, 1 };

	/**
	 * Starts at the first drop step, 6; boxesPerRound must stay declared above this field.
	 */
	private static int boxesToOpen = boxesPerRound[0];

	/**
	 * Round title and box-count line with their x positions and widths.
	 */
	private static String titleText = null;

	private static String subtitleText = null;

	private int titleX = 0;

	private int titleWidth = 0;

	private int subtitleX = 0;

	private int subtitleWidth = 0;

	/**
	 * boxOpened is indexed by box number minus 1, valueRevealed by value index.
	 */
	public static final boolean[] boxOpened = new boolean[26];

	public static final boolean[] valueRevealed = new boolean[26];

	/**
	 * Value index hidden in each box, a permutation of 0 to 25.
	 */
	public static final int[] boxValues = new int[26];

	/**
	 * Top-left corner of each box cover, by box number minus 1.
	 */
	public static final int[] coverX = new int[26];

	public static final int[] coverY = new int[26];

	/**
	 * Row indent per board row: 0 none, 1 gives 19 px and 2 gives 40 px.
	 */
	public static final int[] rowTypes = { 0, 1, 0, 1, 2 };

	/**
	 * Box numbers of each board row, top row first.
	 */
	public static final int[][] boardLayout = { { 26, 25, 24, 23, 22, 21 }, { 20, 19, 18, 17, 16 }, { 15, 14, 13, 12, 11, 10 }, { 9, 8, 7, 6, 5 }, { 4, 3, 2, 1 } };

	/**
	 * Box values: entries 0 to 2 are pence, the rest whole pounds.
	 */
	public static final int[] prizeValues = { 1, 20, 50, 1, 5, 10, 20, 50, 100, 200, 300, 400, 500, 1000, 2500, 5000, 7500, 10000, 12500, 15000, 20000, 25000, 50000, 100000, 150000, 250000 };

	/**
	 * Set for boxes whose cover uses the second cover style, frame 152 or 153.
	 */
	public static final int[] wideCovers = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0 };

	/**
	 * Number of board rows, 5.
	 */
	public static final int rowCount = boardLayout.length;

	/**
	 * Length of the longest row, 6.
	 */
	public static int longestRow = 0;

	/**
	 * Reused: on the board it is the largest distance at which moveRow picks a box, in the quiz
	 * the flash step.
	 */
	private static int minDistance = 0;

	/**
	 * Board cursor row and column.
	 */
	private static int boardRow = 0;

	private static int boardCol = 0;

	/**
	 * Cursor position before the last key, used to redraw the old cell.
	 */
	private static int prevRow = boardRow;

	private static int prevCol = boardCol;

	/**
	 * Lowest closed box index found by countClosedBoxes.
	 */
	private static int firstClosedBox = -1;

	/**
	 * Pixels the revealed value has slid out of its cell.
	 */
	public static int valueSlide = 0;

	/**
	 * Blinks of the revealed value. Above 5 it shows greyed, above 10 the reveal ends.
	 */
	private static int revealBlinks = 0;

	/**
	 * y of the revealed row, taken while painting the list.
	 */
	private static int revealedRowY = 0;

	/**
	 * Value index being revealed, -1 for none.
	 */
	private static int revealedValue = 0;

	/**
	 * Step of the offer reveal in bankerState 7.
	 */
	private static int offerStep = 0;

	/**
	 * Index of the last character of the offer string.
	 */
	private static int offerLastDigit = 0;

	/**
	 * 1 shows the value list, 2 also animates the revealed value.
	 */
	private static byte valueListMode = 1;

	/**
	 * Step of the banker scene: 1 and 2 text pages, 3 waiting for the call, 5 the host's comment,
	 * 4 the host leaving, 7 offer reveal, 8 yes/no choice, 9 closing line, 10 keep or swap.
	 */
	private static byte bankerState = 1;

	/**
	 * Random pick among six greeting lines.
	 */
	public static int greetingIndex = -1;

	/**
	 * Current offer in pence and the best offer of this game.
	 */
	public static int currentOffer = 0;

	public static int bestOffer = 0;

	/**
	 * Set when two boxes are left; the next step asks to keep or swap.
	 */
	public static boolean finalRound = false;

	/**
	 * Number of offer characters revealed so far, minus one.
	 */
	int digitsShown = 0;

	/**
	 * Frame of the box opening, stepping from 2 up to 12.
	 */
	private int revealFrame = 2;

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
	 * Edges count as inside: the test is inclusive on all four sides, so with left=10 and
	 * width=20 both x=10 and x=30 hit.
	 */
	private static boolean pointInRect(int x, int y, int left, int top, int width, int height) {
		if (x < left || x > left + width || y < top || y > top + height) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each rectangle is (x, y, width, height): x1..h1 for the first, x2..h2 for the second. True
	 * when any corner of either one lies inside the other, so touching edges count as overlap.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if (pointInRect(x1, y1, x2, y2, w2, h2) || pointInRect(x1 + w1, y1, x2, y2, w2, h2) || pointInRect(x1, y1 + h1, x2, y2, w2, h2) || pointInRect(x1 + w1, y1 + h1, x2, y2, w2, h2) || pointInRect(x2, y2, x1, y1, w1, h1) || pointInRect(x2 + w2, y2, x1, y1, w1, h1)
				|| pointInRect(x2, y2 + h2, x1, y1, w1, h1) || pointInRect(x2 + w2, y2 + h2, x1, y1, w1, h1)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws a two-pixel bevel, shadow colour on the bottom and right and highlight on the top and
	 * left, then fills the inside with fill, inset by 2 on every side. MIDP setColor ignores the
	 * top byte, so colours may be given with or without alpha.
	 */
	private static void drawButton(Graphics g, String label, int x, int y, int width, int height, int fill, int highlight, int shadow) {
		g.setColor(shadow);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		g.drawLine(x + width - 2, y, x + width - 2, y + height - 2);
		g.setColor(highlight);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y + 1, x + width - 2, y + 1);
		g.drawLine(x, y, x, y + height - 1);
		g.drawLine(x + 1, y, x + 1, y + height - 2);
		g.setColor(fill);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		// Shift binds looser than subtraction, so this centres with (width - w) / 2; the label is
		// taken to be 14 px high.
		font.drawString(g, label, x + (width - font.stringWidth(label) >> 1), y + (height - 14 >> 1));
	}

	/**
	 * Draws two 82 by 22 buttons at y 296 on either side, with the middle text centred between
	 * them.
	 */
	private static void drawButtonBar(Graphics g, String left, String middle, String right) {
		byte buttonWidth = 82;
		byte buttonHeight = 22;
		drawButton(g, left, 2, 296, buttonWidth, buttonHeight, 344725, 4491519, 255);
		// Same precedence rule: (240 - width) >> 1 centres the middle text.
		int x = 240 - font.stringWidth(middle) >> 1;
		font.drawString(g, middle, x, 296);
		drawButton(g, right, 156, 296, buttonWidth, buttonHeight, 12853504, 16744767, 10097152);
	}

	/**
	 * Draws two strings by id at y 305, the left one at x 2 and the right one ending 2 px before
	 * the right edge.
	 */
	private static void drawSoftKeys(Graphics g, int left, int right) {
		font.drawString(g, strings[left], 2, 305);
		int x = 240 - font.stringWidth(strings[right]) - 2;
		font.drawString(g, strings[right], x, 305);
	}

	/**
	 * Draws up to two triangles of size lines each: the forward one narrows toward x1, the back
	 * one starts at x1 - gap and widens to the right.
	 */
	private static void drawScrollArrows(Graphics g, int x1, int y1, int x2, int y2, int gap, boolean forward, boolean back, int size) {
		if (forward) {
			for (int n = 0; n < size; n++) {
				g.drawLine(x1 - n, y1 - n, x2 - n, y2 + n);
			}

		}
		if (back) {
			int backX = x1 - gap;
			for (int n = 0; n < size; n++) {
				g.drawLine(backX + n, y1 - n, backX + n, y2 + n);
			}

		}
	}

	/**
	 * Acts only while hidden, which is also the initial state, so the first show resets the
	 * screen. It sets onScreen, which later lets hideNotify take its save path.
	 */
	public final void showNotify() {
		if (!hidden) {
			return;
		} else {
			nameChoiceRow = 0;
			firstFrame = true;
			hidden = false;
			onScreen = true;
			paintingDisabled = false;
			firstFrame = true;
			needsRedraw = true;
			// Keys stay blocked for six frames after the canvas is shown again.
			keyCode = -1;
			setInputLock(6);
			return;
		}
	}

	/**
	 * When not onScreen, or in menu 5 or 6, it only forces a full redraw and returns without saving
	 * or stopping the loop.
	 */
	public final void hideNotify() {
		if (!onScreen || menuIndex == 5 || menuIndex == 6) {
			needsRedraw = true;
			firstFrame = true;
			// The in-game menu resets its selection to entry 16 unless the help, instructions or
			// exit screen is showing.
			if (menuIndex == 5 && gameMode != 24 && gameMode != 23 && gameMode != 16) {
				selection = 16;
			}
			return;
		}
		hidden = true;
		onScreen = false;
		// While track 3 plays, the track to resume and the repeat flag depend on titleTrackEnded.
		if (trackPlaying == 3) {
			if (!titleTrackEnded) {
				lastTrack = 2;
				autoRepeat = true;
			} else {
				lastTrack = -1;
				autoRepeat = false;
			}
		}
		// Stores the name record before painting stops.
		saveState();
		paintingDisabled = true;
		// Mode 9 also stores record 3. A quiz past its loading step returns to the in-game menu,
		// except on the about step 8.
		if (gameMode == 9) {
			saveProgress();
		} else if (gameMode == 8 && quizState > 4) {
			selection = 16;
			if (quizState != 8) {
				gameMode = 21;
			}
		}
		needsRedraw = true;
		setInputLock(6);
	}

	public final void run() {
		// ScreenManager.midlet must already be set before this thread starts.
		appVersion = ScreenManager.midlet.getAppProperty("MIDlet-Version");
		// The setting is read before the loop, so the first pass already sees it.
		score = Jukebox.loadSetting();
		do {
			if (exitRequested) {
				break;
			}
			// in mode 9 the elapsed time is counted and the application exits once the limit is reached
			if (gameMode == 9 && menuIndex != 5 && menuIndex != 6 && menuIndex != 9 && menuIndex != 3) {
				if (lastTick == 0L || System.currentTimeMillis() - lastTick >= 2000L) {
					lastTick = System.currentTimeMillis();
				}
				elapsedTicks += System.currentTimeMillis() - lastTick;
				if (elapsedTicks >= pauseLimit) {
					exitRequested = true;
				}
				lastTick = System.currentTimeMillis();
				// Playback starts only while elapsedTicks is still 0, which holds on the first
				// counted pass.
				if (score > 0 && elapsedTicks == 0L) {
					Jukebox.startPlayback();
				}
			}
			Thread.yield();
			if (!paintingDisabled) {
				frameStart = System.currentTimeMillis();
				try {
					// The input lock counts frames, not key presses.
					if (inputLock > 0) {
						inputLock--;
					}
					// serviceRepaints waits for paint to finish, so a frame's state changes are
					// complete before the 50 ms wait.
					repaint();
					serviceRepaints();
					long waited;
					// wait until at least 50 ms have passed since the frame started
					do {
						waited = System.currentTimeMillis() - frameStart;
						Thread.yield();
					} while (waited >= 0L && waited < 50L);
					// Below about 12 KB of free memory a collection is forced between frames.
					if (Runtime.getRuntime().freeMemory() < 12480L) {
						System.gc();
					}
				} catch (Exception e) {
				}
			}
		} while (true);
		// Once exit is requested the state is saved, large references dropped and the MIDlet
		// destroyed.
		saveState();
		backImage = null;
		boardSprite = null;
		ScreenManager.screen = null;
		System.gc();
		Thread.yield();
		ScreenManager.midlet.destroyApp(true);
	}

	public final void paint(Graphics g) {
		// A pending key is handled before the timer step, so both may change the screen within one
		// frame.
		if (keyCode != -1) {
			refreshState();
		}
		// While the in-game menu of the box game is open the timers do not run, which pauses it.
		if (menuIndex != 5) {
			updateFrame();
		}
		// Mode 14 redraws every frame whatever needsRedraw holds.
		if (needsRedraw || gameMode == 14) {
			needsRedraw = false;
			paintScreen(g);
		}
		// The key is dropped here even when no handler used it.
		keyCode = -1;
		System.gc();
	}

	public GameCanvas() {
		setFullScreenMode(true);
		gameMode = 0;
		// playerName takes defaultName, then defaultName takes playerName back, so both start
		// equal.
		stashName(false);
		// score holds 5 only until run reads the stored setting.
		if (score < 0) {
			score = 5;
		}
		stashName(true);
		// The loop thread starts before startTime is set, so the timed screens measure from here.
		new Thread(this).start();
		startTime = System.currentTimeMillis();
	}

    private void paintScreen(Graphics g) {
        if (paintingDisabled) {
            return;
        }
        switch (gameMode) {
        case 0 : {
            this.paintTitle(g);
            break;
        }
        case 1 : {
            this.loadStep(g);
            break;
        }
        case 2 : {
            this.paintDisclaimer(g);
            break;
        }
        case 3 : {
            this.paintLogo(g);
            break;
        }
        case 4 : {
            paintSoundHint(g);
            break;
        }
        case 5 : {
            this.paintSoundQuestion(g);
            break;
        }
        case 6 : {
            paintIntro(g);
            break;
        }
        case 7 : {
            paintMainMenu(g);
            break;
        }
        case 8 : {
            this.paintQuizState(g);
            break;
        }
        case 9 : {
            this.paintSubScreen(g);
            break;
        }
        case 15 : {
            this.drawAbout(g);
            break;
        }
        case 16 : {
            this.drawExitConfirm(g);
            break;
        }
        case 17 : {
            this.loadGameStep(g);
            break;
        }
        case 18 : {
            this.drawNameEntry(g);
            break;
        }
        case 20 : {
            this.paintLoading(g);
            break;
        }
        case 21 : {
            this.paintInGameMenu(g);
            break;
        }
        case 22 : {
            this.drawQuitConfirm(g);
            break;
        }
        case 23 : {
            this.drawHelpMenu(g);
            break;
        }
        case 24 : {
            this.drawInstructions(g);
            break;
        }
        case 25 : {
            this.drawKeypadHelp(g);
            break;
        }
        case 26 : {
            this.drawOptionsMenu(g);
            break;
        }
        case 27 : {
            this.drawResetCountdown(g);
            break;
        }
        case 28 : {
            this.drawResetConfirm(g);
        }
        }
        // Runs after every screen, so the slide step counts painted frames in any mode;
        // slideRevealedValue itself checks the mode.
        if (this.lastTrack >= 0) {
            --this.lastTrack;
        }
        if (this.lastTrack <= 0) {
            this.slideRevealedValue();
        }
    }
    
    /**
     * Sets the game screen (gameMode).
     */
    private void setScreen(int screen) {
        // Screens 17, 20 and 27 start the counter at -2, giving two extra frames before their
        // first numbered step.
        if (screen == 17 || screen == 20 || screen == 27) {
            frameCounter = -2;
        } else {
            frameCounter = 0;
        }
        animTicks = 0;
        int oldMode = GameCanvas.gameMode;
        GameCanvas.gameMode = screen;
        needsRedraw = true;
        firstFrame = true;
        // Entering the main menu drops every quiz resource and restores the last chosen entry.
        if (screen == 7) {
            loadProgress = 0;
            campaignMode = false;
            quizActive = false;
            quizState = 1;
            if (this.quizFont != null) {
                this.quizBackdrop = null;
                this.quizSprite = null;
                quizStrings = null;
                this.quizFont = null;
            }
            this.selection = lastSelection;
            arrowOffset = 4;
            arrowReturning = true;
            panelCenterX = 240;
            panelCenterY = 272;
            // Screen 6 is entered from screen 4 with track 3 already started in updateFrame, so
            // it is not restarted here.
            if (oldMode != 6) {
                playTrack(3);
            }
        }
        // These overwrite the values set for the main menu just above, so every screen starts with
        // a closed panel centred at 120,160.
        panelCenterX = 120;
        panelCenterY = 160;
        panelHalfWidth = 0;
        panelHalfHeight = 0;
        setInputLock(3);// input lock frames
    }
    
    /**
     * Clears the screen.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Loads an image.
     */
    private static Image loadImage(String path) {
        // Returns null when the image cannot be created; paintLogo checks for null before drawing.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
        
    /**
     * Centres s on the 240 px screen using smallFont.
     */
    private void drawLabelCentered(Graphics g, String s, int y) {
        int width = this.smallFont.stringWidth(s);
        this.smallFont.drawString(g, s, 240 - width >> 1, y);
    }
    
    private void drawBackdrop(Graphics g) {
        this.boardSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
    }

    /**
     * Sets the number of frames that input stays locked.
     */
    private static void setInputLock(int frames) {
        GameCanvas.inputLock = frames;
    }
    
    public final void keyPressed(int key) {
        int index = 0;
        // Keys listed in ignoredKeys are ignored completely and never reach the input lock check.
        while (index < ignoredKeys.length) {
            if (key == ignoredKeys[index]) {
                return;
            }
            ++index;
        }
        // On the offer reveal, raw codes 3 to 6 are swallowed and keys are locked for three more
        // frames.
        if (GameCanvas.bankerState == 7 && gameMode == 9 && GameCanvas.menuIndex == 4 && (key == 5 || key == 6 || key == 4 || key == 3 || key == 5)) {
            setInputLock(3);
            return;
        }
        this.handleKey(key);
    }
    

    private void handleKey(int key) {
        // Keys arriving during the lock are lost, not queued.
        if (inputLock > 0) {
            return;
        }
        // Only the newest key before a paint survives.
        GameCanvas.keyCode = mapKeyCode(key);
    }
    
    /**
     * Maps a key code.
     */
    private static int mapKeyCode(int key) {
        // Negative codes map like their absolute value, so -1 to -7 give 13 to 19; digits 0 to 9
        // give 1 to 10, star 11, pound 12 and anything else -1.
        switch (Math.abs(key)) {
        case KEY_POUND : {
            return 12;
        }
        case KEY_STAR : {
            return 11;
        }
        case KEY_NUM0 : {
            return 1;
        }
        case KEY_NUM1 : {
            return 2;
        }
        case KEY_NUM2 : {
            return 3;
        }
        case KEY_NUM3 : {
            return 4;
        }
        case KEY_NUM4 : {
            return 5;
        }
        case KEY_NUM5 : {
            return 6;
        }
        case KEY_NUM6 : {
            return 7;
        }
        case 1 : {
            return 13;
        }
        case 2 : {
            return 14;
        }
        case 3 : {
            return 15;
        }
        case 4 : {
            return 16;
        }
        case 5 : {
            return 17;
        }
        case 6 : {
            return 18;
        }
        case 7 : {
            return 19;
        }
        case KEY_NUM7 : {
            return 8;
        }
        case KEY_NUM8 : {
            return 9;
        }
        case KEY_NUM9 : {
            return 10;
        }
        default :
            return -1;
        }
    }

    /**
     * Screen logic for a key: dispatches by mode to the screen's handler.
     */
    private void refreshState() {
        if (gameMode == 9) {
            this.updateSubScreenKeys();
            return;
        }
        if (gameMode == 8) {
            this.updateQuizState();
            return;
        }
        if (gameMode == 21) {
            this.updateInGameMenu();
            return;
        }
        if (gameMode == 22) {
            this.updateQuitConfirm();
            return;
        }
        if (gameMode == 7) {
            this.updateMainMenu();
            return;
        }
        if (gameMode == 18) {
            this.updateNameEntry();
            return;
        }
        if (gameMode == 15) {
            this.updateAbout();
            return;
        }
        if (gameMode == 26) {
            this.updateOptionsMenu();
            return;
        }
        if (gameMode == 28) {
            this.updateResetConfirm();
            return;
        }
        if (gameMode == 23) {
            this.updateHelpMenu();
            return;
        }
        if (gameMode == 24) {
            this.updateInstructions();
            return;
        }
        if (gameMode == 25) {
            this.updateKeypadHelp();
            return;
        }
        // Any key on screen 6 drops the splash and logo and opens the main menu at its first
        // entry.
        if (gameMode == 6) {
            this.splashImage = null;
            this.logoSprite = null;
            this.setScreen(7);
            this.selection = 0;
            keyCode = -1;
            return;
        }
        if (gameMode == 5) {
            // On the sound question, 18 turns sound on and 19 turns it off; other keys leave the
            // question up.
            if (keyCode == 18) {
                locked = true;
                this.setScreen(6);
            } else if (keyCode == 19) {
                locked = false;
                this.setScreen(6);
            }
            barOutlineColor = -65536;
            barFillColor = -30929;
            return;
        }
        if (gameMode == 16) {
            this.updateExitConfirm();
        }
    }

    /**
     * Timer logic: dispatches by mode to the screen's handler.
     */
    private void updateFrame() {
        if (gameMode == 9) {
            this.updateSubScreen();
            return;
        }
        if (gameMode == 18) {
            this.tickNameEntry();
            return;
        }
        if (gameMode == 3) {
            // The logo stays until the counter passes 50, 52 frames in all, then the next image
            // loads and mode 2 follows.
            if (frameCounter++ > 50) {
                this.splashImage = loadImage("/DNDE/logo.png");
                this.setScreen(2);
            }
            return;
        }
        if (gameMode == 4) {
            // Screens 2 and 4 wait 5 s and screen 0 waits 3 s, all measured from startTime.
            // Screens 2 and 4 reset it when they switch, and screen 0 does not.
            if (System.currentTimeMillis() - startTime > 5000L) {
                GameCanvas.messageLines = null;
                this.setScreen(6);
                // Sound follows the stored Jukebox setting, and playTrack does nothing unless it
                // is on.
                GameCanvas.locked = Jukebox.musicOn;
                if (GameCanvas.locked) {
                    playTrack(3);
                }
                startTime = System.currentTimeMillis();
            }
            return;
        }
        if (gameMode == 2) {
            if (System.currentTimeMillis() - startTime > 5000L) {
                GameCanvas.messageLines = null;
                this.setScreen(4);
                startTime = System.currentTimeMillis();
            }
            return;
        }
        if (gameMode == 0) {
            if (System.currentTimeMillis() - startTime > 3000L) {
                this.setScreen(1);
            }
            return;
        }
    }

    /**
     * Paints the sub-screen.
     */
    private void paintSubScreen(Graphics g) {
        switch (GameCanvas.menuIndex) {
        case 0 : {
            this.paintIntroScene(g);
            break;
        }
        case 1 : {
            this.showGreeting();
            break;
        }
        case 2 : {
            this.paintBoard(g);
            break;
        }
        case 3 : {
            this.paintRevealScreen(g);
            break;
        }
        case 4 : {
            this.paintBankerScreen(g);
            break;
        }
        case 5 : {
            this.paintInGameMenu(g);
            break;
        }
        case 6 : {
            this.drawQuitConfirm(g);
            break;
        }
        case 7 : {
            this.paintPopupScreen(g);
            break;
        }
        case 9 : {
            this.paintFinalResult(g);
            break;
        }
        }
        // The panel is drawn only once, on the first frame after firstFrame has been cleared, and
        // only when messageLines holds text.
        if (ready && !this.firstFrame) {
            if (GameCanvas.messageLines != null) {
                this.drawPanel(g, dialogX, dialogY, dialogWidth, dialogHeight);
            }
            ready = false;
        }
        // Each of these repaints only the strip at 100,300 behind the seconds counter and leaves
        // that clip set for the counter.
        if (GameCanvas.menuIndex == 0) {
            g.setClip(100, 300, 40, 20);
            this.paintBackdrop(g);
        }
        if (GameCanvas.menuIndex == 4 || GameCanvas.menuIndex == 7) {
            g.setClip(100, 300, 40, 20);
            this.paintBankerBackdrop(g);
        }
        if (GameCanvas.menuIndex == 2) {
            g.setClip(100, 300, 40, 20);
            g.setColor(0);
            g.fillRect(100, 302, 40, 18);
        }
        // The remaining time in seconds is drawn at the bottom; for example 120000 - 30500 ms
        // shows 89.
        if (GameCanvas.menuIndex == 2 | GameCanvas.menuIndex == 0 | GameCanvas.menuIndex == 4 | GameCanvas.menuIndex == 7) {
            font.drawStringInBox(g, new StringBuffer().append((GameCanvas.pauseLimit - GameCanvas.elapsedTicks) / 1000L).append("").toString(), 0, 320, 240, 320, 16, 33);
        }
    }
    

    private void setSubScreen(int subScreen) {
        // The in-game menu is not remembered, so continuing from it restores the screen beneath.
        if (subScreen != 5) {
            GameCanvas.previousState = subScreen;
        }
        if (subScreen == 0) {
            this.soundDelay = 0;
        }
        setInputLock(3); // input lock frames
        animTicks = 0;
        firstFrame = true;
        needsRedraw = true;
        keyCode = -1;
        // previousSubScreen must be taken before menuIndex is overwritten, so that it holds the sub-screen
        // being left.
        GameCanvas.previousSubScreen = GameCanvas.menuIndex;
        GameCanvas.menuIndex = subScreen;
        // Opening the in-game menu plays sound 9 when sound is on.
        if (GameCanvas.locked && GameCanvas.menuIndex == 5) {
            this.playResultSound();
        }
        // The board drops two sheets it does not draw.
        if (GameCanvas.menuIndex == 2) {
            this.bannerSprite = null;
            this.cursorSprite = null;
        }
    }
    
    private void openInGameMenu() {
        // Selection starts on string id 16, the first in-game entry.
        this.selection = 16;
        needsRedraw = true;
        this.setSubScreen(5);
    }

    /**
     * Updates the sub-screen.
     */
    private void updateSubScreen() {
        if (GameCanvas.menuIndex == 4) {
            this.tickBankerScreen();
            return;
        }
        if (GameCanvas.menuIndex == 3) {
            this.tickRevealScreen();
            return;
        }
        if (GameCanvas.menuIndex == 0) {
            this.updateIntroTimer();
            return;
        }
        if (GameCanvas.menuIndex == 7) {
            this.tickPopupScreen();
        }
    }

    /**
     * Handles the sub-screen's keys.
     */
    private void updateSubScreenKeys() {
        if (GameCanvas.menuIndex == 2) {
            this.updateBoard();
            return;
        }
        if (GameCanvas.menuIndex == 4) {
            this.updateBankerScreen();
            return;
        }
        if (GameCanvas.menuIndex == 3) {
            this.updateRevealScreen();
            return;
        }
        if (GameCanvas.menuIndex == 5) {
            this.updateInGameMenu();
            return;
        }
        if (GameCanvas.menuIndex == 6) {
            this.updateQuitConfirm();
            return;
        }
        if (GameCanvas.menuIndex == 9) {
            // While continuePending is set, keys on the summary sub-screen are ignored.
            if (!this.continuePending) {
                this.updateFinalResult();
            }
        } else {
            if (GameCanvas.menuIndex == 0) {
                this.handleIntroKeys();
                return;
            }
            if (GameCanvas.menuIndex == 7) {
                this.updatePopupScreen();
                return;
            }
        }
    }
    
    private void paintIntroScene(Graphics g) {
        if (this.firstFrame) {
            this.paintBackdrop(g);
            // The host is drawn as already appeared once intro text 65 has been fully spoken, or
            // for texts 66 to 68.
            if (introDialog == 65 && talkCycles >= 2 * linesPerPage || introDialog > 65 && introDialog < 69) {
                this.sceneSprite.drawFrame(g, appearFrames[appearFrames.length - 1], 120, 160, 0, 0, 0);
            } else {
                this.sceneSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
            }
            this.drawSoftKeys(g, 40, 39);
            this.firstFrame = false;
        }
        this.paintIntroText(g);
        this.paintBlink(g);
        // soundDelay counts painted frames here, so track 1 starts only on the second frame
        // after setSubScreen(0) resets it to 0, and only once.
        if (this.trackPlaying != 1 && this.soundDelay++ == 1) {
            playTrack(1);
        }
    }

    /**
     * The intro uses the plain backdrop; every other sub-screen uses the banker backdrop.
     */
    private void paintSceneBackdrop(Graphics g) {
        if (GameCanvas.menuIndex == 0) {
            this.paintBackdrop(g);
            return;
        }
        this.paintBankerBackdrop(g);
    }

    private void paintBackdrop(Graphics g) {
        clearScreen(g);
        this.backdropSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
    }
 
    private void paintBlink(Graphics g) {
        // A cycle of 52 paints: frame 0 of animation 15 shows on two paints, then frame 1 on the
        // paint that resets the count.
        if (this.promptBlinkTicks++ > 50) {
            this.promptBlinkTicks = 0;
            this.sceneSprite.drawAnimFrame(g, 15, 1, 120, 160, 0, 0, 0);
        } else if (this.promptBlinkTicks >= 50) {
            this.sceneSprite.drawAnimFrame(g, 15, 0, 120, 160, 0, 0, 0);
        }
        needsRedraw = true;
    }

    /**
     * Steps to the next part of the intro.
     */
    private void advanceIntro() {
        frameCounter = 0;
        // introDialog steps up from 64. At 67 one of four random dialogs is shown, and 67 and 68 swap
        // their dialog ids. Past 68 it is fixed at 69 and the load sub-screen follows.
        if (introDialog < 68) {
            ++introDialog;
            GameCanvas.messageLines = null;
            if (introDialog == 67) {
                startTextDialog(68 + Math.abs(random.nextInt()) % 4, "", 206, -1);
            } else if (introDialog == 68) {
                startTextDialog(67, "", 206, -1);
            } else {
                startTextDialog(introDialog, "", 206, -1);
            }
        } else {
            this.smallFont.stringWidth(this.defaultName);
            introDialog = 69;
            this.nameFull = false;
            this.setSubScreen(1);
            frameCounter = 0;
        }
        needsRedraw = true;
    }
    

    private void startNewGame() {
        this.soundDelay = 0;
        GameCanvas.bankerState = 1;
        bestOffer = 0;
        this.dealAccepted = false;
        roundNumber = 1;
        boxesToOpen = boxesPerRound[0];
        boardRow = 0;
        boardCol = 0;
        frameCounter = 0;
        this.digitsShown = 0;
        offerStep = 0;
        offerLastDigit = 0;
        // offerRound starts at 0, so the first offer of a game uses offerPercents[0], 25 percent.
        this.offerRound = 0;
        ownValue = -1;
        this.setSubScreen(2);
        this.prepareRound();
        linesPerPage = 2;
        firstLine = 0;
        GameCanvas.messageLines = null;
        // The HUD text is wrapped to 214 px after messageLines is cleared.
        GameCanvas.messageLines = this.messageFont.wrapText(strings[76], 214);
        // The backdrop is dropped here and the banker screen loads it again when it first paints.
        this.backdropSprite = null;
        this.boardPhase = 1;
        // Track 2 starts only when the board sub-screen was reached.
        if (GameCanvas.menuIndex == 2) {
            playTrack(2);
        }
        keyCode = -1;
        needsRedraw = true;
    }
    
    private void updateIntroTimer() {
        // Each intro step lasts 14 frames; after step 69 the game starts on its own after another
        // 14.
        if (introDialog < 69) {
            if (frameCounter++ > 12) {
                this.advanceIntro();
                frameCounter = 0;
            }
            return;
        }
        if (frameCounter++ > 12) {
            frameCounter = 0;
            this.startNewGame();
        }
    }

    /**
     * Handles keys during the intro.
     */
    private void handleIntroKeys() {
        // While the intro is still stepping (introDialog below 69), key 19 skips straight to the load
        // sub-screen. After that, 19, 17 or 6 starts the game.
        if (introDialog < 69) {
            if (keyCode == 18) {
                this.openInGameMenu();
            } else {
                if (keyCode == 17 || keyCode == 6) {
                    this.advanceIntro();
                    return;
                }
                if (keyCode == 19) {
                    introDialog = 69;
                    this.smallFont.stringWidth(this.defaultName);
                    this.setSubScreen(1);
                }
            }
            return;
        }
        if (keyCode == 19 || keyCode == 17 || keyCode == 6) {
            this.startNewGame();
            return;
        }
        if (keyCode == 18) {
            this.openInGameMenu();
        }
    }
    
    private void showGreeting() {
        try {
            // Puts the stored name into greeting 75; if anything throws, the intro still resumes
            // without the greeting.
            this.startTextDialog(-1, replaceAll(strings[75], "%S", this.defaultName), 206, -1);
            this.logoSprite = null;
            this.splashImage = null;
            // Hides the host so the intro redraws it from its first frame.
            this.sceneSprite.visible = false;
            System.gc();
            this.setSubScreen(0);
            frameCounter = 0;
        }
        catch (Exception exception) {
            this.splashImage = null;
            System.gc();
            this.setSubScreen(0);
        }
        needsRedraw = true;
    }

    /**
     * Replaces every occurrence of a string.
     */
    private static String replaceAll(String targetString, String searchString, String replaceString) {
        int found;
        int targetLength = searchString.length();
        int replaceLength = replaceString.length();
        int startIndex = 0;
        // Searching resumes after the inserted text, so a replacement containing the search string
        // does not loop; replacing %N with 5 in "A %N B" gives "A 5 B".
        while ((found = targetString.indexOf(searchString, startIndex)) >= 0) {
            targetString = new StringBuffer().append(targetString.substring(0, found)).append(replaceString).append(targetString.substring(found + targetLength)).toString();
            startIndex = found + replaceLength;
        }
        return targetString;
    }

    /**
     * Sets up the board.
     */
    private void initBoard() {
        longestRow = longestRowLength();
        // With a longest row of 6 this is 240 px, the width of the screen.
        minDistance = longestRow * 40;
        shuffleValues();
        layoutBoxes();
        this.revealFrame = 0;
    }

    /**
     * Length of the longest row of the board.
     */
    private static int longestRowLength() {
        int longest = 0;
        for (int row = rowCount - 1; row >= 0; --row) {
            if (boardLayout[row].length <= longest) continue;
            longest = boardLayout[row].length;
        }
        return longest;
    }

    /**
     * Shuffles the values over the boxes.
     */
    private static void shuffleValues() {
        ownBox = -1;
        int count = 0;
        // Math.abs after the modulo keeps the result in 0..25, because the remainder lies between
        // -25 and 25.
        int first = Math.abs(random.nextInt() % 26);
        boxValues[0] = first;
        boxOpened[0] = false;
        valueRevealed[0] = false;
        ++count;
        int done = 0;
        // Rejection sampling: a candidate already in boxValues[0..count-1] is drawn again, so
        // boxValues[0..25] ends up as a permutation of 0..25. boxValues, boxOpened and valueRevealed
        // must hold at least 26 entries.
        while (done == 0) {
            int unique = 1;
            int candidate = Math.abs(random.nextInt() % 26);
            int index = 0;
            while (index < count) {
                if (boxValues[index] == candidate) {
                    unique = 0;
                    break;
                }
                ++index;
            }
            if (unique == 0) continue;
            boxValues[count] = candidate;
            boxOpened[count] = false;
            valueRevealed[count] = false;
            if (++count <= 25) continue;
            done = 1;
        }
    }

    /**
     * Lays out the box positions.
     */
    private static void layoutBoxes() {
        int row = rowCount - 1;
        while (row >= 0) {
            int offset;
            int col;
            // Row type 1 indents by 19 px and type 2 by 40 px.
            if (rowTypes[row] == 0) {
                offset = 0;
            } else if (rowTypes[row] % 2 == 0) {
                offset = rowTypes[row] >> 1;
                offset *= 40;
            } else {
                offset = rowTypes[row];
                offset *= 19;
            }
            col = boardLayout[row].length - 1;
            while (col >= 0) {
                // boardLayout holds 1-based card numbers, hence the -1. coverX receives the value
                // later used as the x coordinate and coverY the y coordinate. For example, row 1,
                // column 2 with type 0 gives coverX = 81 and coverY = 56.
                coverX[boardLayout[row][col] - 1] = 1 + offset + 40 * col;
                coverY[boardLayout[row][col] - 1] = 14 + 42 * row;
                --col;
            }
            --row;
        }
    }

    /**
     * Loads the board's sprites.
     */
    private void loadBoardSprites() {
        openResource("/DNDE/sb");
        this.boardSprite = this.loadSprite(0, 0, null);
        closeResource();
    }
    
    /**
     * Paints the board.
     */
    private void paintBoard(Graphics g) {
        if (this.boardSprite == null) {
            this.loadBoardSprites();
        }
        // In phase 1 the labels are drawn once, unless animationRunning is set. The input lock is
        // re-armed on every paint, so keys stay blocked until the phase changes.
        if (this.boardPhase == 1) {
            ready = false;
            if (!animationRunning) {
                this.drawSoftKeys(g, 40, 41);
                this.boardPhase = 2;
            }
            setInputLock(3);
            needsRedraw = true;
            this.paintBoardFrame(g);
            return;
        }
        // Phase 3: after one full redraw, each paint steps the box-opening animation.
        if (this.boardPhase == 3) {
            if (this.firstFrame) {
                this.paintBoardFrame(g);
                this.firstFrame = false;
            } else {
                this.drawPrizeBox(g);
            }
            needsRedraw = true;
            return;
        }
        if (this.firstFrame) {
            this.paintBoardFrame(g);
            this.firstFrame = false;
        }
        if (this.boardPhase != 3) {
            this.paintBoardCursor(g);
        } else {
            this.drawPrizeBox(g);
        }
        // Track 2 starts once per pending flag, and only while it is not already playing.
        if (this.trackPlaying != 2) {
            if (this.boardTrackPending) {
                this.boardTrackPending = false;
                playTrack(2);
            }
        }
        // With the answer sequence entered, the value under the cursor is printed in the corner,
        // with "0," before pence values.
        if (this.showAnswers) {
            g.setColor(0);
            g.fillRect(0, 0, 100, 30);
            g.setColor(0xFFFFFF);
            if (boxValues[boardLayout[boardRow][boardCol] - 1] < 3) {
                g.drawString(new StringBuffer().append("0,").append(prizeValues[boxValues[boardLayout[boardRow][boardCol] - 1]]).toString(), 0, 5, 0);
            } else {
                g.drawString(new StringBuffer().append("").append(prizeValues[boxValues[boardLayout[boardRow][boardCol] - 1]]).toString(), 0, 5, 0);
            }
        }
        // The board keeps painting every frame.
        needsRedraw = true;
    }
    
    /**
     * Draws a board cell.
     */
    private static void drawBoardCell(Graphics g, boolean atCursor) {
        // With atCursor the old cell is redrawn with the plain cover; otherwise the new cell gets
        // the highlighted cover frame.
        int row = atCursor ? prevRow : boardRow;
        int col = atCursor ? prevCol : boardCol;
        // The clip covers the box and 2 px around it, 41 by 82, so neighbours are redrawn only
        // where they overlap it.
        g.setClip(coverX[boardLayout[row][col] - 1] - 2, coverY[boardLayout[row][col] - 1] - 2, 41, 82);
        // Only boxes within 26 px horizontally of the target are redrawn.
        int right = coverX[boardLayout[row][col] - 1] + 18 + 3 + 5;
        int left = coverX[boardLayout[row][col] - 1] - 18 - 3 - 5;
        for (int i = row - 1; i <= row + 2; ++i) {
            int cell;
            if (i >= rowCount || i < 0) continue;
            cell = boardLayout[i].length - 1;
            while (cell >= 0) {
                // Nearby uncleared cards in the rows from row-1 to row+2 are redrawn, but in the
                // target's own row only the target itself is. Rows outside 0..rowCount-1 are
                // skipped.
                if (left <= coverX[boardLayout[i][cell] - 1] && coverX[boardLayout[i][cell] - 1] <= right && !boxOpened[boardLayout[i][cell] - 1] && (i != row || i == row && cell == col)) {
                    boxCoverSprite.drawFrame(g, (wideCovers[boardLayout[i][cell] - 1] == 1 ? 2 : 0) + (i == row && cell == col && !atCursor ? 151 : 150), coverX[boardLayout[i][cell] - 1], coverY[boardLayout[i][cell] - 1], 0, 0, 0);
                    boxCoverSprite.drawFrame(g, 124 + boardLayout[i][cell] - 1, coverX[boardLayout[i][cell] - 1], coverY[boardLayout[i][cell] - 1], 0, 0, 0);
                }
                --cell;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

	private void paintBoardFrame(Graphics g)
	{
		if( firstFrame )
		{
			clearScreen(g);
			drawBackdrop(g);
			// Covers are drawn for every untaken level except the one under the cursor. Level
			// numbers in boardLayout are 1-based, hence the -1.
			for( int i=25;i>=0;--i )
			{
				if( !boxOpened[i] && i!=boardLayout[boardRow][boardCol]-1 )
				{
					boxCoverSprite.drawFrame(g, ((wideCovers[i]==1)?2:0) + 150, coverX[i], coverY[i], 0, 0, 0);
					boxCoverSprite.drawFrame(g, 124+i, coverX[i], coverY[i], 0, 0, 0);
				}
			}
			if( !animationRunning )
			drawSoftKeys(g,40,41);
			firstFrame = false;
		}
		else
		{
			// Later frames repaint only the text strip from y 259 to 296.
			g.setClip(0, 259, 240, 37);
			clearScreen(g);
			drawBackdrop(g);
			g.setClip(0, 0, 240, 320);
		}

		if( !animationRunning )
		{
			// Once the own box is chosen, the round title and count show; before that the status
			// text sits in a bubble above the soft keys, starting at y 255 and 44 high for two
			// lines.
			if( ownValue!=-1 )
			{
				font.drawString(g, titleText, (240-titleWidth)>>1, 260);
				font.drawString(g, subtitleText, (240-subtitleWidth)>>1, 280);
			}
			else
			{
				//status column
				drawScrollPanel(g, messageLines, 13, 320-messageLines.length*16-12-16-4-1, 214, messageLines.length*16+12);
			}
		}
		
		// While the title slides the cursor is kept drawn; otherwise the box opening replaces the
		// cursor.
		if( animationRunning )
		{
			paintTitleScroll(g);
			paintBoardCursor(g);
		}
		else if( !boxOpening )
		{
			paintBoardCursor(g);
		}
		else
		{
			drawPrizeBox(g);
		}
		drawSoftKeys(g,40,41);
	}

	// slides the title in from the left and the subtitle in from the right
	private void paintTitleScroll(Graphics g)
	{
		font.drawString(g, titleText, titleX, 260);
		font.drawString(g, subtitleText, subtitleX, 280);
		// Both texts move 8 px a frame toward their centred x; reaching it ends the animation and
		// lets track 2 start.
		if( titleX < (240-titleWidth)>>1 )
		{
			titleX+=8;
			subtitleX-=8;
		}
		else
		{
			animationRunning = false;
			boardTrackPending = true;
		}
		// An overshoot snaps both texts to their centred x.
		if( titleX > (240-titleWidth)>>1 || !animationRunning )
		{
			titleX = (240-titleWidth)>>1;
			subtitleX = (240-subtitleWidth)>>1;
			animationRunning = false;
			boardTrackPending = true;
		}
	}

	private void paintBoardCursor(Graphics g)
	{
		// Redraws only when the cursor moved or a redraw was requested: the old cell plain first,
		// then the new one highlighted.
		if( lastBoardRow!=boardRow || lastBoardCol!=boardCol || needsRedraw )
		{
			drawBoardCell(g, true);
			drawBoardCell(g, false);
			lastBoardCol = boardCol;
			lastBoardRow = boardRow;
		}
	}

	private void pickSelectedBox()
	{
		frameCounter = 0;
		valueSlide = 0;
		//flag as complete
		boxOpened[boardLayout[boardRow][boardCol]-1] = true;
		// The value index is marked too, so the value list greys it.
		valueRevealed[boxValues[boardLayout[boardRow][boardCol]-1]] = true;
		//intro
		if( ownValue==-1 )
		{
			// The first pick makes that box the player's own and opens the banker's greeting with
			// the box number in place of %N.
			setSubScreen(4);
			ownValue = boxValues[boardLayout[boardRow][boardCol]-1];
			ownBox = boardLayout[boardRow][boardCol];
			messageLines = null;
			greetingIndex = Math.abs(random.nextInt()%6);
			String text = strings[81]+" "+strings[82]+"^"+strings[83+greetingIndex];
			startTextDialog(-1, replaceAll(text,"%N",boardLayout[boardRow][boardCol]+""), 214, 2);
			frameCounter = 0;
			resetSelection();
			return;
		}
		linesPerPage = 2;
		talkCycles = 0;
		firstLine = 0;
		// Rounds past the table end open no more boxes here.
		if( roundNumber < boxesPerRound.length )
		{
			--boxesToOpen;
			int value = boxValues[boardLayout[boardRow][boardCol]-1];
			// The last box of a round loads the next round's count and makes an offer due; after
			// round 1's sixth box, boxesToOpen is 5 and roundNumber 2.
			if( boxesToOpen < 1 )
			{
				boxesToOpen = boxesPerRound[roundNumber];
				++roundNumber;
				offerDue = true;
			}
			else
			{
				offerDue = false;
				subtitleText = strings[78]+" "+boxesToOpen+" "+strings[(boxesToOpen>1)?79:80];
				subtitleWidth = font.stringWidth(subtitleText);
			}
			//road mode
			if( value == 0 || value == 1 || value == 24 || value == 25 )
			{
				// Opening value 0, 1, 24 or 25 shows a special host reaction before play
				// continues.
				if( popupSprite == null )
				{
					openResource("/DNDE/s");
					popupSprite = loadSprite(0, 0, null);
					closeResource();
				}
				popupSprite.visible = false;
				int dialogId=0;
				setSubScreen(7);
				if( value == 25 )
				{
					// For value 25 the popup sheet is placed at 120,236.
					popupSprite.place(0, 120, 236);
				}
				// The reaction text is drawn at random from a group per value: 158 to 161, 162 to
				// 164 or 165 to 167.
				if( value >= 24 ) dialogId=158+Math.abs(random.nextInt()%4);
				else if( value == 0 ) dialogId=162+Math.abs(random.nextInt()%3);
				else if( value == 1 ) dialogId=165+Math.abs(random.nextInt()%3);
				startTextDialog(dialogId, "", 216, -1);
				return;
			}
			// Other values go straight to the value list.
			setSubScreen(3);
			System.currentTimeMillis();
		}
	}
	
	private static void resetTick()
	{
		// Restarts the frame count and asks for a redraw after the cursor moves.
		frameCounter = 0;
		needsRedraw = true;
	}
	
	private void moveColumn(int step)
	{
		// Moves one step and wraps within the row; opened boxes are skipped by recursing in the
		// same direction.
		resetTick();
		if( boardCol+step > boardLayout[boardRow].length-1 )
		{ boardCol=0; }
		else if( boardCol+step<0 )
		{ boardCol=boardLayout[boardRow].length-1; }
		else
		{boardCol+=step;}
		
		//skip levels that are already done
		if( boxOpened[boardLayout[boardRow][boardCol]-1] )
		{
			moveColumn(step);
			return;
		}
		// Ending on the starting cell means it is the only closed box in its row, so the cursor
		// moves to another row instead.
		if( prevRow==boardRow && prevCol==boardCol )
		{
			moveRow(step);
		}
	}

	private void moveRow(int step)
	{
		resetTick();
		// The old cover x is the reference for picking the nearest box in the new row.
		int pos = coverX[boardLayout[prevRow][prevCol]-1];
		if( boardRow+step > rowCount-1 )
		{
			boardRow = 0;
		}
		else if( boardRow+step < 0 )
		{
			boardRow = rowCount-1;
		}
		else
		{ boardRow+=step; }		

		// Rows with no free level are skipped by recursing in the same direction. boardCol is
		// clamped first so it stays a valid index in the new row. This ends only if some row still
		// has a free level.
		if( !rowHasClosedBox() )
		{
			boardCol = boardLayout[boardRow].length-1;
			if( prevCol < boardCol ){boardCol=prevCol;}
			moveRow(step);
			return;
		}
		//pick the free level closest to the previous position
		int bestDistance=minDistance;
		// Takes the free level whose cover position is nearest the old one, and only if it is
		// nearer than minDistance; otherwise boardCol keeps its clamped value. Scanning from
		// the right with a strict < lets the rightmost column win ties.
		for( int i=boardLayout[boardRow].length-1;i>=0;--i )
		{
			if( Math.abs(pos - coverX[boardLayout[boardRow][i]-1]) < bestDistance
					&& !boxOpened[boardLayout[boardRow][i]-1])
			{
				bestDistance =  Math.abs(pos - coverX[boardLayout[boardRow][i]-1]);
				boardCol = i;
			}
		}
	}
	
	private static boolean rowHasClosedBox()
	{
		// True if any box in the cursor's row is still closed.
		for( int i=0;i<boardLayout[boardRow].length;++i )
		{
			if( !boxOpened[boardLayout[boardRow][i]-1] )
			{
				return true;
			}
		}
		return false;
	}
	
	private static void pickRandomBox()
	{
		int randomRow;
		int randomCol;

		// Draws random cells until a closed box is found, so at least one must remain for the loop
		// to end.
		do
		{
			randomRow = Math.abs(random.nextInt()%boardLayout.length);
			randomCol = Math.abs(random.nextInt()%boardLayout[randomRow].length);
		}
		while( boxOpened[boardLayout[randomRow][randomCol]-1] );
		
		boardRow=randomRow;
		boardCol=randomCol;
	}

	
	private static int countClosedBoxes()
	{
		int count=0;
		// Counts downward, so firstClosedBox ends as the lowest free index. It is left unchanged
		// when none are free.
		for( int i=25;i>=0;--i )
		if( !boxOpened[i] )
		{
			firstClosedBox=i;
			count++;
		}
		return count;
	}
	
	private int computeOffer()
	{
		// The own box is counted with the closed ones; with 3 closed boxes the divisor is 4.
		int boxesLeft = countClosedBoxes()+1;
		//points = value of the chosen item + value of every item not yet taken, shared by the levels left
		long points = (ownValue>2) ? prizeValues[Math.abs(ownValue)]*100/boxesLeft : prizeValues[Math.abs(ownValue)]/boxesLeft;

		// Every unrevealed value is added in pence, indices under 3 as they are and the rest times
		// 100, each divided separately; the own value was marked revealed when chosen, so it is
		// not added twice.
		for( int i=25;i>=0;--i )
		{
			int value;
			if( i<3 )
			value = prizeValues[i];
			else
			value = 100*prizeValues[i];
			points+= value*(valueRevealed[i]?0:1)/boxesLeft;
		}
		
		// Each call uses the next offerPercents entry, starting at index 1. The result is a
		// percentage of the points.
		long offer = points*offerPercents[offerRound]/100L;
		offerRound++;
		//subract past 100
		if( offer > 100L )
		{
			offer-=(offer%100L);
		}
		// An offer of zero becomes 1 pence.
		if( offer == 0L )
		{
			offer = 1L;
		}
		
		if( bestOffer < offer )
		{
			bestOffer = (int)offer;
		}
		
 		return (int)offer;
	}
	

	private void updateBoard()
	{
		// Keys act only once the board is drawn (phase above 1) and no animation runs.
		if( !boxOpening && !animationRunning && boardPhase > 1 )
		{
			prevRow=boardRow;prevCol=boardCol;
			switch( keyCode )
			{
				case 3:
				case 13:
				moveRow(-1); return;

				case 5:
				case 15:
				moveColumn(-1); return;

				case 6:
				case 17:
				{
					//go enter level?
					if( ownValue != -1 )
					{
						// After the own box is set, select starts opening the box under the cursor
						// with track 10; restartReveal marks it when the animation ends.
						boxOpening = true;
						revealFrame=2;
						frameCounter=0;
						boardPhase=3;
						valueListMode=1;
						revealedValue = boxValues[boardLayout[boardRow][boardCol]-1];
						playTrack(10);
					}
					//create level and return to painting selections
					else
					{
						// Before that, select chooses the own box and starts the host's box intro
						// layer 0x20.
						pickSelectedBox();
						activeLayers|=0x20;
						firstFrame=true;
						ready=true;
						saveState();
					}
					prevRow=boardRow;prevCol=boardCol;
					needsRedraw=true;
					return;
				}

				case 7:
				case 16:
				moveColumn(1); return;

				case 9:
				case 14:
				moveRow(1); return;

				case 18:
				openInGameMenu();
				return;

				case 19:
				// Key 19 opens the value list without a value to reveal.
				revealedValue=-1;
				frameCounter=0;
				setSubScreen(3);
				valueListMode=1;
				revealedValue=-1;
				break;
			}
		}
	}
	
	private void paintRevealScreen(Graphics g)
	{
		// Mode 1 redraws the whole list each paint; mode 2 draws it once, then animates only the
		// revealed row.
		if( valueListMode == 1 )
		{
			clearScreen(g);
			paintValueList(g);
		}
		if( valueListMode == 2 )
		{	
			if( firstFrame )
			{
				clearScreen(g);
				paintValueList(g);
				ready = false;
				firstFrame = false;
			}
			
			paintSelectedItem(g);				
			needsRedraw = true;
		}
	}
	
	private void paintValueList(Graphics g)
	{
		int offsetY = 4;
		//paint menu and load each level
		clearScreen(g);			
		// Two columns of 13 values 22 px apart; the value being revealed is skipped and its row y
		// kept for the slide.
		for( int i=0;i<13;++i )
		{
			try
			{
				//left column
				if( i != revealedValue )
				{
					String amount;
					if( i < 3 )
					amount = prizeValues[i]+"P";
					else
					amount = "\u00A3"+prizeValues[i];
					// A revealed value is greyed unless it is the player's own.
					drawItemPrice(g,i,0,offsetY,100,amount,(valueRevealed[i]&&i!=ownValue));
				}
				else 
				revealedRowY = offsetY;
				//right column
				if( i+13 != revealedValue )
				{
					drawItemPrice(g,i+13,135,offsetY,235,"\u00A3"+prizeValues[i+13],(valueRevealed[i+13]&&i+13!=ownValue));
				}
				else
				revealedRowY = offsetY;
				offsetY+=22;
			}
			catch( Exception ex ){}
		}	
		// boardPhase 3 means the list was opened to reveal an item, so painting moves to the
		// single-item mode.
		if( boardPhase != 2 && boardPhase != 1 )
		{
			if( boardPhase == 3 )
			{
				valueListMode=2;
				needsRedraw=true;
			}
			return;
		}
		drawSoftKeys(g, 42,37);
	}

	private static void drawInsetRects( Graphics g, int x, int y, int wi, int hi, int size )
	{
			g.setColor( 0xffffff );
				
			// Draws size nested white rectangles, each 1 px inside the last.
			for( int i=0;i<size;++i )
			{
				g.drawRect( x+i, y+i, wi-2*i, hi-2*i );
			}
	}

	private void drawSelectBox( Graphics g, int x, int y )
	{
		// Visible on blinks 0, 2 and 4 only.
		if( revealBlinks <= 5 && (revealBlinks % 2)==0 )
		{
			drawInsetRects(g,x,y,104,18,2);					
		}
	}

	private void paintSelectedItem(Graphics g)
	{
			// The slide stops at 95 px.
			int slide = (valueSlide>95)?95:(valueSlide);			
			//pick item
			if( revealedValue < 13 )
			{
				String amount;
				if( revealedValue < 3 )
				amount = prizeValues[revealedValue]+"P";
				else
				amount = "\u00A3"+prizeValues[revealedValue];
				
				g.setClip(0,revealedRowY,105,19);				
				clearScreen(g);
				clearScreen(g);
				g.setClip(0,0,240,320);				
				// After five blinks the value is drawn greyed.
				drawItemPrice(g,revealedValue,-slide,revealedRowY,-slide+105-5,amount,revealBlinks>5);						
				drawSelectBox(g,-slide,revealedRowY);
				return;
			}				
			String amount = "\u00A3"+prizeValues[revealedValue];				
			g.setClip(135,revealedRowY,105,19);				
			clearScreen(g);
			clearScreen(g);				
			g.setClip(0,0,240,320);		
			drawItemPrice(g,revealedValue,240+slide-105,revealedRowY,240+slide-5,amount,revealBlinks>5);		
			drawSelectBox(g,135+slide,revealedRowY);
	}
	
	private void drawItemPrice( Graphics g, int i, int left, int y, int right, String amount, boolean greyed )
	{
		priceTileSprite.drawAnimFrame(g, 0,greyed?0:1,left,y,0,0,0);	
		// formatCurrency's output starts with the pound sign, dropped here because the sign is
		// drawn apart; "50P" gives "0,50" and "£1000" gives "1.000".
		String digits = formatCurrency(groupDigits(amount)).substring(1);
		int x = right-priceFont.stringWidth(digits);
		priceFont.drawString(g, "\u00A3",right-105+10,y+9-5+1);
		priceFont.drawString(g, digits,x,y+9-5+1);
	}
	
	private void showRoundResult()
	{
		int boxesLeft = countClosedBoxes()+1;

		String text = strings[89]+strings[90]+"^"+randomMessage();
		// %N becomes 26 - boxesLeft, the count of opened boxes minus one. For example, 20 closed
		// gives boxesLeft = 21 and shows 5.
		startTextDialog(-1, replaceAll(text,"%N",(26-boxesLeft)+""), 214, 2);
		smallWinPlayed = false;
		bigWinPlayed = false;
	}
	

	private void tickRevealScreen()
	{
		// In mode 2 the value blinks every 4 frames; after 11 blinks and 12 more frames the board
		// or the banker follows.
		if( valueListMode == 2 )
		{
			if( revealBlinks > 10 )
			{
				if( frameCounter++ > 10)
				{
					valueSlide=0;
					frameCounter=0;
					revealedRowY=0;
					revealBlinks=0;
					// Without a due offer the board returns with a random cursor; with one, the
					// round result and a new offer are prepared.
					if( !offerDue )
					{
						setSubScreen(2);
						resetSelection();
						boardPhase=1;
						return;
					}
					showRoundResult();
					frameCounter = 0;
					revealedValue = -1;
					setSubScreen(4);	
					resetSelection();
					bankerState=2;
					currentOffer=computeOffer();
					return;
				}
			}
			else
			{
				if( frameCounter++ > 2)
				{
					++revealBlinks;
					frameCounter = 0;
				}
			}				
		}
		
	}

	
	private void resetSelection()
	{
		// Resets the opening frame and moves the cursor to a random closed box.
		revealFrame=2;
		pickRandomBox();
	}
	
	private void updateRevealScreen()
	{
		if( valueListMode == 2 )
		{
			// Select skips the blinking by jumping past 10.
			if( keyCode==6 || keyCode==17 )
			{
				revealBlinks=11;
				return;
			}
		}
		else if( valueListMode == 1 && keyCode==19 )
		{
			frameCounter = 0;
			revealedRowY = 0;
			if( bankerState==8 || bankerState==10 )
			{
				setSubScreen(4);
				return;
			}
			if( boardPhase==2||boardPhase==1 )
			{setSubScreen(2);boardPhase=1;}
		}
	}
	
	
	private void paintBankerScreen(Graphics g)
	{
		// The backdrop is reloaded here after startNewGame dropped it.
		if( backdropSprite == null )
		{
			openResource("/DNDE/ab");
			backdropSprite = loadSprite(0, 0, null);
			closeResource();
		}
		
		//first time play now flag
		if( firstFrame )
		{
			paintBankerBackdrop(g);
			// The offer panel, state 8, keeps firstFrame set so its own branch redraws it.
			if( bankerState!=8 )
			{
				firstFrame = false;
			}
			if( bankerState == 5 || bankerState == 7 )
			{
				animStep = 0;
			}
			if( bankerState!=5 )
			{
				sceneSprite.drawFrame(g, 0,120,160,0,0,0);	
				sceneSprite.drawFrame(g, 20,120,160,0,0,0);	
			}
			if( bankerState==9 )
			{
				drawSoftKeys(g, 40,39);
			}
		}			

		//start
		if( bankerState==1 || bankerState==2 )
		{
			inputEnabled=false;
			paintIntroText(g);
			drawSoftKeys(g,40,39);							
		}			
		//ingame
		else if( bankerState==3 )
		{
			paintIntroText(g);
			ready=false;				
			// Once key 6 sets the talk layer 0x40, the host's random comment begins.
			if( activeLayers == 64 )
			{
				showRandomComment();
			}
			needsRedraw = true;
		}
		//credit
		else if( bankerState==5 )
		{
			inputEnabled=true;
			// The last legend frame is drawn once. animStep marks that it has been done.
			if( animStep != enterFrames.length-1 )
			{
				sceneSprite.drawFrame(g, enterFrames[enterFrames.length-1],120,160,0,0,0);	
				animStep = enterFrames.length-1;
				g.setClip( 0, 301, 240, 19 );
				paintSceneBackdrop(g);
				sceneSprite.drawFrame(g, enterFrames[enterFrames.length-1],120,160,0,0,0);	
				drawSoftKeys(g, 40,39);
				g.setClip( 0, 0, 240, 320 );
				ready = true;
			}
			paintIntroText(g);
			//draw coin animation
			if( talkCycles >= linesPerPage && frameCounter % 5 == 0 )
			{
				sceneSprite.drawAnimFrame(g,19,frameCounter/5%2,120,160,0,0,0);
			}
		}
		//in prologue alienship?
		else if( bankerState==4 )
		{
			ready=false;
			//first time spawned?
			if( animStep == 0 )
			{
				g.setClip( dialogX-4, 17, dialogWidth+8, 90 );
				paintSceneBackdrop(g);
				sceneSprite.drawFrame(g,0,120,160,0,0,0);	
				g.setClip( 0, 0, 240, 320 );
				g.setClip( 0, 301, 240, 19 );
				paintSceneBackdrop(g);
				drawSoftKeys(g, 42,42);
				g.setClip( 0, 0, 240, 320 );
			}	
			paintIntroText(g);
			// When the leaving animation has ended (mask back to 1), the offer reveal or the final
			// choice begins.
			if( activeLayers == 1 )
			{
				firstFrame=true;
				if( finalRound )
				{
					showEnding();
				}
				else
				{
					startTextDialog(122,"^"+strings[123],214,-1);
					bankerState = 7;
				}
				animStep = 0;				
				activeLayers = 1;
			}
			needsRedraw = true;			
		}
		//current points
		else if( bankerState==7 )
		{
			transitioning=false;
			if( animStep == 0 )
			{
				drawSoftKeys(g, 40,42);
			}
			paintIntroText(g);
			if( offerStep >= 1 )
			{				
				// The offer bubble is redrawn once before the digits, or whenever ready is set.
				if( offerLastDigit==0 || ready )
				{
					ready = false;
					g.setClip( dialogX-4, 1, dialogWidth+8, 70 );
					paintSceneBackdrop(g);
					g.setClip( 0, 0, 240, 320 );
					drawBubble(g, 13, 25, 214, 60);
				}
				//points
				String points = formatCurrency(groupDigits(formatAmount(currentOffer)));
				//adjust render position to start from center
				int amt = pointsFont.stringWidth(points);
				// For an offer of 1234500 pence the string is "£12.345", so the last index is 6.
				offerLastDigit = points.length()-1;
				int cx = (240-amt)>>1;
				//reveal the digits one by one
				for( int i=0;i<=digitsShown;++i )
				{
					int wi = pointsFont.stringWidth(""+points.charAt(i));
					pointsFont.drawString(g, ""+points.charAt(i), cx, 46);
					cx+=wi;										
				}
			}
		}
		//reward menu
		else if( bankerState==9 )                  
		{
			paintIntroText(g);
			if( talkCycles >= 2*linesPerPage && frameCounter++ > 30 )
			{
				confirmResult();
			}
			needsRedraw = true;
		}
		else if( bankerState==8 )
		{
			// The offer panel draws once: background band, panel frame, the amount right-aligned
			// to x 225 and the two buttons.
			if( firstFrame )
			{
				setColorFrame(3);
				g.setColor(bandColors[10]);
				g.fillRect(10,23,220,54);
				offerSprite.drawFrame(g,0,10,23,0,0,0);
				String points = groupDigits(formatAmount(currentOffer));
				numberFont.drawString(g, points, 225-numberFont.stringWidth(points), 40);
				drawButtonBar(g,strings[30],"",strings[31]);

				ready=false;									
				firstFrame=false;
			}
			colorFrame=bounceFrame(colorFrame);
			drawChoice(g);							
			// Track 2 resumes unless the choice animation or track 7 plays.
			if( trackPlaying != 2 && !transitioning && bankerState != 10 && trackPlaying != 7 )
			playTrack(2);			
		}
		else if( bankerState == 10 )
		{
			colorFrame=bounceFrame(colorFrame);
			paintIntroText(g);
			drawSoftKeys(g, 43,44);	
		}
		// Scene layers are drawn last in every state.
		drawAnimations(g);			
	}
	
	private void paintBankerBackdrop(Graphics g)
	{
		clearScreen(g);
		// Backdrop mode 1 from state 3 on, except in state 9.
		if( bankerState>=3&&bankerState!=9 )
		backdropSprite.drawMode=1;
		else backdropSprite.drawMode=0;
		backdropSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);	
	}

	private void finishLevel()
	{
		revealBlinks=0;
		transitioning=false;
		//only the last level is left
		if( countClosedBoxes()+1 == 2 )
		{
				popupSprite=null;					
				firstFrame = true;
				finalRound = true;
				startFinalRound();
				animStep = 0;
				activeLayers = 8;
				needsRedraw = true;
				return;
		}
		startNextRound();
	}

	private void startFinalRound()
	{
		bankerState=3;
		playTrack(6);
	}

    private void startKeepOrSwap() {
        activeLayers = 1;
        frameCounter = 0;
        talkFrame = 0;
        talkCycles = 0;
        animTicks = 0;
        // State 10 waits in handleKeepOrSwapKey, and blinkOnAnimTicks drives the blinking meanwhile.
        bankerState = 10;
        firstFrame = true;
        startTextDialog(142, "", 214, -1);
    }

    // steps the frame up to 5, then back down to 1
    private int bounceFrame(int frame) {
        if (!countingDown) {
            // Counting up returns frame + 1 until it passes 4, so from 1 the values run 2, 3, 4,
            // 5, 4, 3, 2, 1, 1, 2.
            if (frame++ > 3) {
                frame = 5;
                countingDown = true;
            }
        } else {
            int previous = frame;
            frame = previous - 1;
            if (previous < 2) {
                frame = 1;
                countingDown = false;
            }
        }
        return frame;
    }

    private void nextPage() {
        frameCounter = 0;
        // Shows the next page, or once all pages are shown starts the next round.
        if (firstLine + linesPerPage < messageLines.length) {
            firstLine += linesPerPage;
            talkCycles = 0;
            ready = true;
        } else {
            soundDelay = 0;
            startNextRound();
        }
        needsRedraw = true;
    }

    private void nextResultPage() {
        frameCounter = 0;
        // Same paging for the round result; after the last page the banker's call follows through
        // showEnding.
        if (firstLine + linesPerPage < messageLines.length) {
            talkCycles = 0;
            firstLine += linesPerPage;
            if (messageLines.length == 5) {
                linesPerPage = 3;
                // Five wrapped lines are shown three per page. textHeight becomes 3*16+12 = 60 and
                // dialogY becomes 85-60-1-4 = 20.
                dialogHeight = linesPerPage * 16 + 12;
                dialogY = 85 - dialogHeight - 1 - 4;
            }
            ready = true;
        } else {
            firstFrame = true;
            showEnding();
            activeLayers = 8;
        }
        needsRedraw = true;
    }

    private void showRandomComment() {
        frameCounter = 1;
        // Picks one of ten comments, 113 to 122, shown one line per page in state 5.
        startTextDialog(113 + Math.abs(random.nextInt()) % 10, "", 214, 1);
        bankerState = 5;
        clearKeys();
        animStep = 0;
        needsRedraw = true;
    }

    private void startNextRound() {
        // soundDelay is reset here so the sound check in tickBankerScreen, which runs right after
        // nextPage in the same tick, does not fire.
        soundDelay = 0;
        activeLayers = 1;
        animStep = 0;
        animTicks = 0;
        // The title slide-in runs before board keys are taken.
        animationRunning = true;
        boardPhase = 1;
        setSubScreen(2);
        subtitleText = strings[78] + " " + boxesToOpen + " " + strings[boxesToOpen > 1 ? 79 : 80];
        subtitleWidth = font.stringWidth(subtitleText);
        subtitleX = 250;
        titleText = strings[77];
        // %N is the round number and %S a word that differs for round 1.
        titleText = replaceAll(titleText, "%N", roundNumber + "");
        titleText = replaceAll(titleText, "%S", "" + strings[roundNumber > 1 ? 184 : 183]);
        titleWidth = font.stringWidth(titleText);
        // Example: subtitleWidth 100 and titleWidth 60 give -10 - 40 - 30 = -80.
        titleX = -10 - (subtitleWidth - titleWidth) - titleWidth / 2;
        messageLines = null;
        blinkPhase = 0;
        enabled = true;
        bankerState = 2;
        sceneSprite.visible = false;
        needsRedraw = true;
    }

    private void showFinalResult() {
        // For levels above 2 the table value is multiplied by 100. level must be a valid index
        // into prizeValues.
        if (ownValue > 2) {
            winnings = prizeValues[ownValue] * 100;
        } else {
            winnings = prizeValues[ownValue];
        }
        finalRound = false;
        offerDue = false;
        revealFrame = 2;
        boxOpening = true;
        talkFrame = 0;
        talkCycles = 0;
        frameCounter = 0;
        setSubScreen(9);
        continuePending = true;
        offerSprite = null;
        bankerState = 1;
        frameCounter = 0;
    }

    private void tickBankerScreen() {
        if (bankerState == 1) {
            // State 1 pages every 12 frames; from the second call on, track 0 starts once.
            if (frameCounter++ > 10) {
                nextPage();
            }
            if (soundDelay++ >= 1 && trackPlaying != 0) {
                playTrack(0);
                soundDelay = 2;
                return;
            }
        } else if (bankerState == 2) {
            if (frameCounter++ > 10) {
                nextResultPage();
                return;
            }
        } else {
            if (bankerState == 5) {
                advanceCommentPage();
                return;
            }
            if (bankerState == 7) {
                // Offer step 0 waits 22 frames, then shows text 124.
                if (offerStep < 1) {
                    if (frameCounter++ > 20) {
                        frameCounter = 1;
                        offerStep++;
                        messageLines = null;
                        messageLines = messageFont.wrapText(strings[123 + offerStep], 214);
                        talkCycles = 0;
                        linesPerPage = messageLines.length;
                        needsRedraw = true;
                        return;
                    }
                } else {
                    if (offerStep == 1) {
                        frameCounter = 1;
                        talkCycles = 0;
                        offerStep++;
                        needsRedraw = true;
                        return;
                    }
                    if (offerStep == 2) {
                        // frameCounter restarts at 1, so this fires every 10th call. digitsShown
                        // grows until it passes offerLastDigit, then goes back to offerLastDigit and the
                        // step ends.
                        if (frameCounter++ % 10 == 0) {
                            digitsShown++;
                            frameCounter = 1;
                            if (digitsShown > offerLastDigit) {
                                offerStep++;
                                digitsShown--;
                            }
                            needsRedraw = true;
                            return;
                        }
                    } else if (frameCounter++ % 10 == 0) {
                        digitsShown = 0;
                        offerStep = 0;
                        offerLastDigit = 0;
                        bankerState = 8;
                        firstFrame = true;
                        openResource("/DNDE/bo");
                        offerSprite = loadSprite(0, 0, null);
                        numberFont = loadSprite(1, 0, "\u00a30123456789,@.ABEGILMNOPR");
                        closeResource();
                        needsRedraw = true;
                        return;
                    }
                }
            } else {
                if (bankerState == 8) {
                    blinkOnFrames();
                    return;
                }
                if (bankerState == 10) {
                    blinkOnAnimTicks();
                }
            }
        }
    }

    private void updateBankerScreen() {
        if (bankerState == 1) {
            if (keyCode == 18) {
                openInGameMenu();
                return;
            }
            if (keyCode == 17 || keyCode == 6) {
                nextPage();
                return;
            }
            // Key 19 skips the greeting pages.
            if (keyCode == 19) {
                startNextRound();
                return;
            }
        } else if (bankerState == 2) {
            if (keyCode == 18) {
                openInGameMenu();
                return;
            }
            if (keyCode == 17 || keyCode == 6) {
                nextResultPage();
                return;
            }
            // Key 19 skips the result pages straight to the banker's call.
            if (keyCode == 19) {
                firstFrame = true;
                showEnding();
                activeLayers = 8;
                needsRedraw = true;
                return;
            }
        } else if (bankerState == 3) {
            // Key 6 answers the call and starts the host's comment with the talking layer.
            if (keyCode == 6) {
                showRandomComment();
                activeLayers = 64;
                firstFrame = true;
                sceneSprite.visible = false;
                return;
            }
        } else if (bankerState == 4) {
            if (keyCode == 6) {
                if (finalRound) {
                    startKeepOrSwap();
                } else {
                    startTextDialog(122, new StringBuffer().append("^")
                            .append(strings[123]).toString(), 214, -1);
                    bankerState = 7;
                }
                animStep = 0;
                activeLayers = 1;
                firstFrame = true;
                return;
            }
        } else if (bankerState == 5) {
            if (inputEnabled) {
                if (keyCode == 18) {
                    openInGameMenu();
                    return;
                }
                if (keyCode == 19) {
                    // firstLine past the end makes the comment end, and frameCounter 21 makes it
                    // end at once.
                    firstLine = messageLines.length + 1;
                    frameCounter = 21;
                    advanceCommentPage();
                    return;
                }
                if (keyCode == 6 || keyCode == 17) {
                    frameCounter = 21;
                    advanceCommentPage();
                    return;
                }
            }
        } else if (bankerState == 7) {
            if (keyCode == 18) {
                openInGameMenu();
                return;
            }
        } else if (bankerState == 8) {
            if (!transitioning) {
                handleChoiceKey();
                return;
            }
        } else {
            if (bankerState == 10) {
                handleKeepOrSwapKey();
                return;
            }
            if (bankerState == 9) {
                if (keyCode == 18) {
                    openInGameMenu();
                    return;
                }
                if (keyCode == 19 || keyCode == 6 || keyCode == 17) {
                    confirmResult();
                }
            }
        }
    }

    private void confirmResult() {
        frameCounter = 0;
        // The skip path goes back into screen 9 and never calls finishLevel.
        if (dealAccepted) {
            popupSprite = null;
            frameCounter = 0;
            talkCycles = 0;
            talkFrame = 0;
            setSubScreen(9);
            continuePending = true;
            return;
        }
        finishLevel();
    }

    private static void advanceCommentPage() {
        // Each page shows for 22 frames; after the last the host leaves (layer 0x10) and state 4
        // waits.
        if (firstLine + linesPerPage < messageLines.length) {
            if (frameCounter++ > 20) {
                firstLine += linesPerPage;
                frameCounter = 0;
                activeLayers = 64;
                talkCycles = 0;
                linesPerPage = 1;
                needsRedraw = true;
                ready = true;
                return;
            }
        } else if (frameCounter++ > 20) {
            frameCounter = 0;
            needsRedraw = true;
            bankerState = 4;
            animStep = 0;
            activeLayers = 16;
        }
    }

    private static void blinkOnFrames() {
        // Toggles blinkPhase every fourth call.
        if (frameCounter++ > 2) {
            frameCounter = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            needsRedraw = true;
        }
    }

    private void handleChoiceKey() {
        // 19 keeps playing with track 7; 18 takes the offer with track 8; both start the choice
        // animation.
        if (keyCode == 19) {
            choiceTicks = 0;
            choiceFrame = 0;
            enabled = true;
            transitioning = true;
            needsRedraw = true;
            frameCounter = 0;
            // talkCycles at twice the line count marks the text as already spoken.
            talkCycles = 2 * messageLines.length;
            if (trackPlaying != 7) {
                playTrack(7);
                return;
            }
        } else if (keyCode == 18) {
            choiceTicks = 0;
            choiceFrame = 0;
            enabled = false;
            frameCounter = 0;
            transitioning = true;
            needsRedraw = true;
            if (trackPlaying != 8) {
                playTrack(8);
            }
        }
    }

    private static void blinkOnAnimTicks() {
        if (animTicks++ > 2) {
            animTicks = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            needsRedraw = true;
        }
    }

    private void handleKeepOrSwapKey() {
        // 19 keeps the own box.
        if (keyCode == 19) {
            enabled = true;
            showFinalResult();
            return;
        }
        // 18 loads the next level from boxValues, and ownBox is 1-based. 19 replays the
        // level already set.
        if (keyCode == 18) {
            // 18 swaps: the only closed box left becomes the own box.
            enabled = false;
            ownValue = boxValues[firstClosedBox];
            ownBox = firstClosedBox + 1;
            showFinalResult();
        }
    }

    private void drawChoice(Graphics graphics) {
        // Before a key only the idle button frame 11 is drawn.
        if (!transitioning) {
            offerSprite.drawFrame(graphics, 11, 260, 303, 0, 0, 0);
            return;
        }
        drawSoftKeys(graphics, 42, 42);
        // choiceFrameOffsets has six steps, so the choice shows frames 6 to 10 for yes and 1 to 5 for no.
        // Each step lasts choiceDelays[revealBlinks] + 2 calls, and revealBlinks must be 0 to 5.
        if (choiceFrame < choiceFrameOffsets.length) {
            graphics.setClip(0, 225, 240, 95);
            paintSceneBackdrop(graphics);
            sceneSprite.drawFrame(graphics, 3, 120, 160, 0, 0, 0);
            offerSprite.drawFrame(graphics, (enabled ? 6 : 1) + choiceFrameOffsets[choiceFrame], 260, 303, 0, 0, 0);
            if (choiceTicks++ > choiceDelays[revealBlinks]) {
                choiceFrame++;
                choiceTicks = 0;
            }
        } else if (enabled) {
            bankerState = 9;
            frameCounter = 0;
            firstFrame = true;
            startTextDialog(-1, nextPrompt(), 214, -1);
        } else {
            popupSprite = null;
            // The no branch keeps currentOffer as the reward and sets dealAccepted, so confirmResult
            // later takes its short path.
            winnings = currentOffer;
            dealAccepted = true;
            revealFrame = 2;
            frameCounter = 0;
            bankerState = 1;
            offerSprite = null;
            boxOpening = true;
            bankerState = 9;
            frameCounter = 0;
            firstFrame = true;
            startTextDialog(-1, nextPrompt(), 214, -1);
        }
        blinkPhase = 0;
        needsRedraw = true;
    }

    private void drawAnimations(Graphics graphics) {
        // Bit 0x80 is a one-shot start that falls back to the mouth layer.
        if ((activeLayers & 0x80) != 0) {
            activeLayers = 1;
            needsRedraw = true;
        }
        // Each layer clips to the host area, repaints the backdrop there, draws its current frame
        // and steps its table.
        if ((activeLayers & 2) != 0) {
            graphics.setClip(50, 140, 150, 135);
            paintSceneBackdrop(graphics);
            sceneSprite.drawFrame(graphics, appearFrames[animStep], 120, 160, 0, 0, 0);
            updateAppear();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((activeLayers & 4) != 0) {
            graphics.setClip(50, 140, 150, 135);
            paintSceneBackdrop(graphics);
            sceneSprite.drawFrame(graphics, idleFrames[animStep], 120, 160, 0, 0, 0);
            updateIdle();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((activeLayers & 0x20) != 0) {
            // The intro is only redrawn when animTicks is 0, which is once per frame change. Level
            // 1 uses boxCoverSprite frame 43.
            if (animTicks == 0) {
                graphics.setClip(56, 146, 180, 150);
                paintSceneBackdrop(graphics);
                sceneSprite.drawFrame(graphics, 20, 120, 160, 0, 0, 0);
                boxCoverSprite.drawFrame(graphics, 1, 205, 258, 0, 0, 0);
                boxCoverSprite.drawFrame(graphics, 43 + ownBox - 1, 205, 258, 0, 0, 0);
                sceneSprite.drawFrame(graphics, introFrames[animStep], 120, 160, 0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
            }
            updateIntro();
        }
        if ((activeLayers & 1) != 0) {
            graphics.setClip(98, 115, 42, 43);
            sceneSprite.drawAnimFrame(graphics, 19, talkFrame, 120, 160, 0, 0, 0);
            updateTalk();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((activeLayers & 0x40) != 0) {
            graphics.setClip(98, 115, 42, 43);
            sceneSprite.drawFrame(graphics, talkFrames[talkFrame], 120, 160, 0, 0, 0);
            updateTalk();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((activeLayers & 8) != 0) {
            graphics.setClip(0, 112, 134, 188);
            paintSceneBackdrop(graphics);
            sceneSprite.drawFrame(graphics, enterFrames[animStep], 120, 160, 0, 0, 0);
            updateEnter();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((activeLayers & 0x10) != 0) {
            graphics.setClip(0, 112, 134, 188);
            paintSceneBackdrop(graphics);
            sceneSprite.drawFrame(graphics, leaveFrames[animStep], 120, 160, 0, 0, 0);
            updateLeave();
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private static void updateTalk() {
        if (talkCycles < 2 * linesPerPage) {
            // talkFrame steps every 7 calls and two steps make a cycle, so a two-line page talks
            // for 4 cycles, 56 calls.
            if (frameCounter++ > 5) {
                talkFrame++;
                frameCounter = 0;
            }
            if (talkFrame > 1) {
                talkCycles++;
                talkFrame = 0;
                // With introDialog 65 the end of talking also sets flag 2, so the appear animation
                // starts in the same paint cycle.
                if (introDialog == 65 && talkCycles >= 2 * linesPerPage) {
                    activeLayers |= 2;
                }
                if (talkCycles >= 2 * linesPerPage) {
                    // Once talking is done, talkFrame stays at 2, which is still a valid index
                    // into talkFrames.
                    talkFrame = 2;
                }
            }
        }
        needsRedraw = true;
    }

    private static void updateAppear() {
        if (animTicks++ > appearDelays[animStep]) {
            animStep++;
            // After the last frame the mouth layer takes over.
            if (animStep > appearFrames.length - 1) {
                activeLayers = 1;
                animStep = 0;
            }
            animTicks = 0;
        }
        needsRedraw = true;
    }

    private static void updateIdle() {
        if (animTicks++ > idleDelays[animStep]) {
            animStep++;
            if (animStep > idleDelays.length - 1) {
                animStep = 0;
            }
            animTicks = 0;
        }
        needsRedraw = true;
    }

    private static void updateIntro() {
        if (animTicks++ > introDelays[animStep]) {
            animStep++;
            if (animStep > introDelays.length - 1) {
                activeLayers = 1;
                animStep = 0;
            }
            animTicks = 0;
        }
        needsRedraw = true;
    }

    private static void updateEnter() {
        if (animTicks++ > enterDelays[animStep]) {
            animStep++;
            if (animStep > enterDelays.length - 1) {
                animStep--;
                activeLayers = 64;
                talkFrame = 0;
                frameCounter = 0;
            }
            animTicks = 0;
        }
        needsRedraw = true;
    }

    private static void updateLeave() {
        if (animTicks++ > leaveDelays[animStep]) {
            animStep++;
            if (animStep > leaveDelays.length - 1) {
                animStep--;
                activeLayers = 1;
                talkFrame = 0;
                frameCounter = 0;
            }
            animTicks = 0;
        }
        needsRedraw = true;
    }

    private void paintPopupScreen(Graphics graphics) {
        if (firstFrame) {
            clearScreen(graphics);
            backdropSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
            sceneSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
            sceneSprite.drawFrame(graphics, 20, 120, 160, 0, 0, 0);
            drawSoftKeys(graphics, 40, 39);
            firstFrame = false;
        }
        // While the popup sheet is hidden the host reacts; once shown, track 12 starts when
        // soundDelay reaches 5 and the sheet is drawn at the origin.
        if (!popupSprite.visible) {
            drawAnimations(graphics);
        } else {
            if (trackPlaying != 12 && soundDelay++ == 5) {
                playTrack(12);
            }
            popupSprite.drawAt(graphics, 0, 0);
            firstFrame = true;
        }
        needsRedraw = true;
    }

    private void tickPopupScreen() {
        // Without the popup sheet the reaction ends on its own after 12 frames.
        if (!popupSprite.visible && frameCounter++ > 10) {
            endPopup();
            talkCycles = 0;
            popupSprite.visible = false;
        }
    }

    private void updatePopupScreen() {
        if (keyCode == 18) {
            openInGameMenu();
            return;
        }
        if (keyCode == 19 || keyCode == 6 || keyCode == 17) {
            endPopup();
            popupSprite.visible = false;
        }
    }

    private void endPopup() {
        // Continues as tickRevealScreen does: back to the board, or the round result and a new
        // offer.
        if (!offerDue) {
            setSubScreen(2);
            resetSelection();
            boardPhase = 1;
            return;
        }
        showRoundResult();
        frameCounter = 0;
        revealedValue = -1;
        setSubScreen(4);
        resetSelection();
        currentOffer = computeOffer();
        bankerState = 2;
        linesPerPage = 2;
        talkCycles = 0;
        firstLine = 0;
    }

    private void paintFinalResult(Graphics graphics) {
        // The result screen redraws every frame.
        needsRedraw = true;
        ready = false;
        // The counter moves the screen on one intro stage every 21 frames and stops at stage 3.
        // Setting frameCounter to 21 elsewhere makes the next frame advance straight away.
        if (frameCounter++ > 20 && resultStage < 3) {
            frameCounter = 0;
            resultStage++;
        }
        // Resources load only while celebrationSprite is null. releaseResultScreen nulls it, so each
        // new result screen loads them again. Each loadSprite call sits between openResource
        // and closeResource for its own table.
        if (celebrationSprite == null) {
            backImage = Image.createImage(240, 320);
            this.bufferGraphics = backImage.getGraphics();
            openResource("/DNDE/c");
            celebrationSprite = loadSprite(0, 0, null);
            closeResource();
            openResource("/DNDE/cf");
            priceFont = loadSprite(0, 0, "\u00a30123456789,@.ABEGILMNOPR");
            closeResource();
            frameStart = System.currentTimeMillis();
        }
        try {
            int target;
            int won;
            // values above index 2 are whole pounds, the rest pence
            if (ownValue > 2) {
                // Above index 2 the target is scaled up to pence and the win is cut down to whole
                // pounds. For example, a value of 5 gives a target of 500, and a currentOffer of 730
                // gives won = 7.
                target = prizeValues[Math.abs(ownValue)] * 100;
                won = currentOffer / 100;
            } else {
                target = prizeValues[Math.abs(ownValue)];
                won = currentOffer;
            }
            int[] amounts = {target, currentOffer};
            // The two modes compare in opposite directions. A loss clears firstFrame, so the coin
            // slide-in never starts.
            if (dealAccepted) {
                if (won >= prizeValues[Math.abs(ownValue)]) {
                    isWinner = true;
                } else {
                    isWinner = false;
                    firstFrame = false;
                }
            } else if (prizeValues[Math.abs(ownValue)] >= won) {
                isWinner = true;
            } else {
                isWinner = false;
                firstFrame = false;
            }
            // Stage 0 draws the headline and the offer amount into the buffer.
            if (resultStage == 0) {
                clearScreen(this.bufferGraphics);
                drawMenuBackdrop(this.bufferGraphics);
                String s = strings[dealAccepted ? 147 : 144];
                font.drawString(this.bufferGraphics, s, 240 - font.stringWidth(s) >> 1, 6);
                String s1 = strings[dealAccepted ? 148 : 145];
                font.drawString(this.bufferGraphics, s1, 240 - font.stringWidth(s1) >> 1, 26);
                String grouped = groupDigits(formatAmount(currentOffer));
                priceFont.drawString(this.bufferGraphics, grouped, 240 - priceFont.stringWidth(grouped) >> 1, 46);
            } else if (resultStage == 1) {
                String s = strings[150];
                font.drawString(this.bufferGraphics, s, 240 - font.stringWidth(s) >> 1, 160);
                String s1 = strings[151];
                font.drawString(this.bufferGraphics, s1, 240 - font.stringWidth(s1) >> 1, 180);
                if (continuePending) {
                    continuePending = false;
                    releaseBoardSprites();
                    preparePrizeReveal();
                }
            } else if (resultStage == 2) {
                // Stage 2 clears the middle, adds the best offer after a deal, starts the box, and
                // sets the counter to 21 so stage 3 follows next frame.
                this.bufferGraphics.setClip(0, 85, 240, 150);
                clearScreen(this.bufferGraphics);
                drawMenuBackdrop(this.bufferGraphics);
                this.bufferGraphics.setClip(0, 0, 240, 320);
                if (dealAccepted) {
                    String s = formatAmount(bestOffer);
                    font.drawString(this.bufferGraphics, groupDigits(s), 240 - font.stringWidth(s) >> 1, 288);
                    String s1 = strings[152];
                    font.drawString(this.bufferGraphics, s1, 240 - font.stringWidth(s1) >> 1, 272);
                }
                drawPrizeBox(this.bufferGraphics);
                frameCounter = 21;
            } else if (resultStage == 3 && animationRunning) {
                drawPrizeBox(this.bufferGraphics);
            }
            // With no animation running, the buffer is copied to the screen and the overlays go
            // straight to the screen graphics.
            if (!animationRunning) {
                graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                Graphics saved = this.bufferGraphics;
                this.bufferGraphics = graphics;
                // A win scatters 100 dots, ten per colour, on every redraw.
                if (isWinner && !animationRunning) {
                    // scatter coloured sparkles over the screen
                    for (int round = 0; round < 10; round++) {
                        for (int color = 0; color < 10; color++) {
                            this.bufferGraphics.setColor(sparkleColors[color]);
                            this.bufferGraphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3,
                                    3, 0, 360);
                        }
                    }
                    drawPrizeBox(this.bufferGraphics);
                }
                if (!animationRunning) {
                    if (isWinner) {
                        if (blinkCounter < 5) {
                            celebrationSprite.drawFrame(this.bufferGraphics, 0, 120, 251, 0, 0, 0);
                        } else {
                            celebrationSprite.drawFrame(this.bufferGraphics, 1, 120, 251, 0, 0, 0);
                        }
                    } else {
                        if (trackPlaying != 11) {
                            playTrack(11);
                        }
                        celebrationSprite.drawFrame(this.bufferGraphics, 2, 120, 251, 0, 0, 0);
                    }
                }
                if (!animationRunning && !resultShown) {
                    if (blinkCounter++ < 5) {
                        String s = strings[50];
                        font.drawString(this.bufferGraphics, s, 240 - font.stringWidth(s) >> 1, 304);
                    } else if (blinkCounter > 10) {
                        blinkCounter = 0;
                    }
                }
                // After a key on a win the coin slides in 10 px a step from x -65 and then spins;
                // a loss shows its text at once.
                if (!animationRunning && resultShown) {
                    if (isWinner && firstFrame) {
                        if (frameCounter++ > 1) {
                            slideOffset += 10;
                        }
                        if (slideOffset >= 0) {
                            slideOffset = 0;
                            firstFrame = false;
                        }
                    }
                    if (isWinner) {
                        sceneSprite.drawFrame(this.bufferGraphics, 26, slideOffset, 150, 0, 0, 0);
                        if (!firstFrame) {
                            this.bufferGraphics.setClip(38, 165, 42, 43);
                            sceneSprite.drawAnimFrame(this.bufferGraphics, 28, animStep, 0, 150, 0, 0, 0);
                            updateCoinAnimation();
                            this.bufferGraphics.setClip(0, 0, 240, 320);
                        }
                    } else {
                        firstFrame = false;
                    }
                    if (!firstFrame) {
                        // A null messageLines asks for the text to be wrapped again.
                        // updateFinalResult clears it for this reason.
                        if (messageLines == null) {
                            if (!dealAccepted) {
                                messageLines = messageFont.wrapText(strings[168], 214);
                            } else {
                                String pounds = formatCurrency(groupDigits(formatAmount(currentOffer)));
                                messageLines = messageFont.wrapText(new StringBuffer().append(strings[169]).append(" ").append(pounds).toString(), 214);
                            }
                            firstLine = 0;
                            linesPerPage = messageLines.length;
                        }
                        // The bubble ends above y 150; for two lines it starts at y 102 and is 44
                        // high.
                        int textHeight = linesPerPage * 16 + 8;
                        drawScrollPanel(this.bufferGraphics, messageLines, 13, 150 - textHeight - 4 - 4, 214, textHeight + 4);
                        if (blinkCounter++ < 5) {
                            String s = strings[50];
                            font.drawString(this.bufferGraphics, s, 240 - font.stringWidth(s) >> 1, 304);
                        } else if (blinkCounter > 10) {
                            blinkCounter = 0;
                        }
                    }
                }
                this.bufferGraphics = saved;
            } else {
                graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {}
        if (!animationRunning && isWinner && trackPlaying != 1) {
            playTrack(1);
        }
    }

    private static String formatAmount(int amount) {
        String pence = "P";
        String pound = "\u00a3";
        // Amounts under 100 give "50P"; larger ones give whole pounds, so 12345 gives "£123" and
        // the pence are dropped.
        if (amount < 100) {
            return new StringBuffer().append(amount).append(pence).toString();
        }
        return new StringBuffer().append(pound).append(amount / 100).toString();
    }

    public static String formatCurrency(String s) {
        int length;
        // "5P" gives "£0,05" and "50P" gives "£0,50"; pound strings keep their form.
        if ((length = s.length()) > 1) {
            if (s.charAt(length - 1) == 'P' && s.charAt(length - 2) >= '0' && s.charAt(length - 2) <= '9') {
                if (length <= 2) {
                    s = new StringBuffer().append("\u00a30,0").append(s.substring(0, length - 1)).toString();
                } else {
                    s = new StringBuffer().append("\u00a30,").append(s.substring(0, length - 1)).toString();
                }
            } else if (s.charAt(0) == '\u00a3') {
                s = new StringBuffer().append("\u00a3").append(s.substring(1)).toString();
            }
        }
        return s;
    }

    private static String groupDigits(String s) {
        StringBuffer buffer = new StringBuffer(s);
        // Inserts "." before the last three characters of strings of 5 or more and before the last
        // six of 8 or more, so "£1234567" gives "£1.234.567".
        if (s.length() >= 5) {
            buffer.insert(s.length() - 3, '.');
            if (s.length() >= 8) {
                buffer.insert(s.length() - 6, '.');
            }
        }
        return new String(buffer);
    }

    private void updateFinalResult() {
        // The first key on a win arms the closing sequence; later, once the box is open and the
        // text shows, a key stops the music and leaves.
        if (!animationRunning && firstFrame && !resultShown && isWinner) {
            messageLines = null;
            linesPerPage = 2;
            resultShown = true;
            return;
        }
        if (revealFrame >= 12 && !animationRunning && !firstFrame) {
            stopMusic();
            returnToMenu();
        }
    }

    /**
     * selection goes back to the entry saved before the result screen. Resources are dropped
     * before System.gc so the collector can reclaim them.
     */
    private void returnToMenu() {
        previousSubScreen = -1;
        selection = lastSelection;
        releaseResultScreen();
        System.gc();
        exitRequested = true;
        keyCode = -1;
        needsRedraw = true;
    }

    /**
     * Every sprite and font is nulled so the next screen reloads them. The animation state goes
     * back to its starting values: slideOffset -65, stage 0, reveal off.
     */
    private void releaseResultScreen() {
        splashImage = null;
        backdropSprite = null;
        backImage = null;
        offerSprite = null;
        popupSprite = null;
        resultStage = 0;
        resultShown = false;
        slideOffset = -65;
        frameCounter = 0;
        boxOpening = false;
        digitsShown = 0;
        finalRound = false;
        animationRunning = false;
        backdropSprite = null;
        boxCoverSprite = null;
        celebrationSprite = null;
        boxSprite = null;
        pointsFont = null;
        offerSprite = null;
        priceFont = null;
        pointerSprite = null;
        cursorSprite = null;
        bubbleSprite = null;
        bannerSprite = null;
        numberFont = null;
        sceneSprite = null;
        prizeOffsetY = 12;
    }

    /**
     * Each call advances revealFrame by one, because frameCounter++ >= 0 always holds, until it
     * reaches 12.
     */
    private void drawPrizeBox(Graphics graphics) {
        // Frame of two outlines and a black 160 by 150 fill at 40,85.
        graphics.setColor(-1188417);
        graphics.drawRect(38, 83, 163, 153);
        graphics.setColor(-7178423);
        graphics.drawRect(39, 84, 161, 151);
        graphics.setColor(0);
        graphics.fillRect(40, 85, 160, 150);
        boxSprite.drawFrame(graphics, revealFrame, 101 + prizeOffsetX, 145 + prizeOffsetY, 0, 0, 0);
        // Below frame 9 the box number is drawn on the lid: the own box on the result screen, the
        // cursor box on the board.
        if (revealFrame < 9) {
            if (menuIndex == 9) {
                boxSprite.drawFrame(graphics, 69 + ownBox - 1, 101 + prizeOffsetX, 145 + prizeOffsetY, 0, 0, 0);
            } else {
                boxSprite.drawFrame(graphics, 69 + boardLayout[boardRow][boardCol] - 1, 101 + prizeOffsetX, 145 + prizeOffsetY, 0, 0, 0);
            }
        }
        // Frame 10 only computes the text; from 11 on the value is drawn centred near x 106.
        if (revealFrame == 10) {
            formatOpenedValue();
            graphics.setClip(0, 0, 240, 320);
        } else if (revealFrame > 10) {
            String s = formatOpenedValue();
            int textX = 106 - (numberFont.stringWidth(s) >> 1) + prizeOffsetX;
            int textY = 158 + prizeOffsetY;
            numberFont.drawString(graphics, s, textX - 3, textY - 3 + 1);
        }
        if (revealFrame < 12) {
            if (frameCounter++ >= 0) {
                frameCounter = 0;
                revealFrame++;
                return;
            }
        } else if (menuIndex == 9) {
            if (frameCounter++ > 1) {
                animationRunning = false;
                return;
            }
        } else if (frameCounter++ > 14) {
            if (menuIndex == 2) {
                revealFrame = 2;
                animationRunning = false;
                restartReveal();
                return;
            }
        } else if (frameCounter++ > 1 && menuIndex != 9) {
            if (boxValues[boardLayout[prevRow][prevCol] - 1] < 13) {
                if (trackPlaying != 4) {
                    playTrack(4);
                    smallWinPlayed = true;
                    return;
                }
            } else if (trackPlaying != 5) {
                playTrack(5);
                bigWinPlayed = true;
            }
        }
    }

    /**
     * boardLayout holds 1-based indices into boxValues, and the level indexes prizeValues. Levels
     * under 3 show as pence with a P, higher ones with a leading £, then digits are grouped.
     */
    private String formatBoxValue(int row, int column) {
        String s = new StringBuffer().append("").append(prizeValues[boxValues[boardLayout[row][column] - 1]]).toString();
        String s1;
        if (boxValues[boardLayout[row][column] - 1] < 3) {
            s1 = new StringBuffer().append(s).append("P").toString();
        } else {
            s1 = new StringBuffer().append("\u00a3").append(s).toString();
        }
        return groupDigits(s1);
    }

    private String formatOpenedValue() {
        String s;
        // On the board the cursor box is formatted; on the result screen the own value, in pence
        // up to index 2 and whole pounds above.
        if (menuIndex != 9) {
            s = formatBoxValue(boardRow, boardCol);
        } else {
            String raw;
            if (ownValue > 2) {
                int value;
                raw = (value = prizeValues[Math.abs(ownValue)] * 100) < 100 ? new StringBuffer().append(value).append("P").toString()
                        : new StringBuffer().append("\u00a3").append(value / 100).toString();
            } else {
                int value = prizeValues[Math.abs(ownValue)];
                raw = new StringBuffer().append(value).append("P").toString();
            }
            s = groupDigits(raw);
        }
        return s;
    }

    private void loadMenuFont() {
        openResource("/DNDE/igms");
        smallFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
        closeResource();
        frameStart = System.currentTimeMillis();
    }

    private void paintInGameMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (smallFont == null) {
            loadMenuFont();
        }
        clearScreen(graphics);
        drawMenuBackdrop(graphics);
        int item = 16;
        int row = 0;
        // Entries are string ids 16 to 21, 27 px apart, with entry 18 at y 150.
        while (item <= 21) {
            String s = strings[item];
            // The sound entry gets a suffix that follows locked, the sound setting.
            if (item == 18) {
                if (locked) {
                    s = new StringBuffer().append(s).append(" AN").toString();
                } else {
                    s = new StringBuffer().append(s).append(" AUS").toString();
                }
            }
            int width;
            // Entry 16 is the promo sheet, counted 203 px wide.
            if (item == 16) {
                width = 203;
            } else {
                width = font.stringWidth(s);
            }
            int x = 120 - (width >> 1);
            int y = 160 - (2 - row) * 27 - 10;
            if (item == 16) {
                promoSprite.drawAnimFrame(graphics, 0, 0, 120, y, 0, 0, 0);
            } else {
                font.drawString(graphics, s, x, y);
            }
            if (selection == item) {
                // arrows on both sides of the selected entry
                font.drawAnimFrame(graphics, 1, 0, x - 8 - arrowOffset - 3, y, 0, 0, 0);
                font.drawAnimFrame(graphics, 1, 0, x + width + 8 + arrowOffset + 3, y, 1, 0, 0);
                animateArrows(5);
            }
            item++;
            row++;
        }
        drawSoftKeys(graphics, 36, 42);
        needsRedraw = true;
    }

    private void updateInGameMenu() {
        // Up and down wrap among 16 to 21; the select keys run the entry.
        switch (keyCode) {
            case 3:
            case 13:
                selection--;
                if (selection < 16) {
                    selection = 21;
                }
                needsRedraw = true;
                return;
            case 6:
            case 17:
            case 18:
                selectInGameMenuItem();
                needsRedraw = true;
                break;
            case 9:
            case 14:
                selection++;
                if (selection > 21) {
                    selection = 16;
                }
                needsRedraw = true;
                return;
            default:
                break;
        }
    }

    private void selectInGameMenuItem() {
        switch (selection) {
            case 16:
                try {
                    Launcher.launch();
                } catch (Exception e) {}
                GameCanvas.exitRequested = true;
                break;
            // Continue returns to the quiz or to previousState; coming back to the board resets it
            // to phase 1 unless a box is opening.
            case 17:
                firstFrame = true;
                if (quizActive) {
                    gameMode = 8;
                    playTrack(9);
                    break;
                }
                if (previousSubScreen != 2) {
                    ready = true;
                } else if (revealFrame <= 2) {
                    boardPhase = 1;
                }
                setSubScreen(previousState);
                break;
            // Sound toggle; turning sound off stops the music.
            case 18:
                locked = !locked;
                if (!locked) {
                    stopMusic();
                }
                if (quizActive) {
                    playTrack(9);
                }
                break;
            // Help opens mode 23 on its first entry.
            case 19:
                firstFrame = true;
                selection = 0;
                gameMode = 23;
                if (quizActive) {
                    playTrack(9);
                }
                break;
            // Quit asks for confirmation in mode 22 during a quiz, else in sub-screen 6.
            case 20:
                if (quizActive) {
                    gameMode = 22;
                    playTrack(9);
                    break;
                }
                menuIndex = 6;
                break;
            // Entry 21 opens the exit confirmation.
            case 21:
                gameMode = 16;
                if (quizActive) {
                    playTrack(9);
                }
                break;
            default:
                break;
        }
        // Any menuIndex above 1 set by the choice above also plays sound 9.
        if (menuIndex > 1) {
            playTrack(9);
        }
    }

    private void drawQuitConfirm(Graphics graphics) {
        clearScreen(graphics);
        String s = strings[23];
        font.drawString(graphics, s, 120 - (font.stringWidth(s) >> 1), 153);
        drawSoftKeys(graphics, 43, 44);
    }

    private void updateQuitConfirm() {
        // Key 18 leaves to the menu and resets the game flags. Key 19 either goes to screen 21 or
        // sets menuIndex 5. Other keys return without a redraw.
        if (keyCode == 18) {
            previousSubScreen = -1;
            menuIndex = 0;
            selection = lastSelection;
            // loadDelay -10 gives the loading screen ten extra frames.
            loadDelay = -10;
            setScreen(20);
            quizActive = false;
            campaignMode = false;
            quizState = 1;
            releaseResultScreen();
        } else {
            if (keyCode != 19) {
                return;
            }
            if (quizActive) {
                gameMode = 21;
            } else {
                menuIndex = 5;
            }
        }
        needsRedraw = true;
    }

    private void startTextDialog(int textId, String text, int width, int linesPerPage) {
        messageLines = null;
        if (textId != -1) {
            // Text is wrapped 6 px narrower than the bubble.
            messageLines = messageFont.wrapText(new StringBuffer().append(strings[textId]).append(text).toString(), width - 6);
        } else {
            messageLines = messageFont.wrapText(text, width - 6);
        }
        // A linesPerPage of -1 shows every wrapped line.
        if (linesPerPage == -1) {
            GameCanvas.linesPerPage = messageLines.length;
        } else {
            GameCanvas.linesPerPage = linesPerPage;
        }
        firstLine = 0;
        // The box is centred on x = 120 and ends 5 pixels above y = 85. For example, 3 lines at
        // width 200 give height 60, dialogX 20 and dialogY 20.
        int height = GameCanvas.linesPerPage * 16 + 12;
        dialogX = 120 - (width >> 1);
        dialogY = 85 - height - 1 - 4;
        GameCanvas.dialogWidth = width;
        dialogHeight = height;
        talkCycles = 0;
        ready = true;
    }

    private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        // Repaints the backdrop behind the bubble first so the old text does not show through.
        graphics.setClip(x - 4, 1, width + 8, 90);
        paintSceneBackdrop(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawBubble(graphics, x, y, width, height);
        drawLines(graphics, messageLines, y);
    }

    private void drawScrollPanel(Graphics graphics, String[] lines, int x, int y, int width, int height) {
        // Draws the bubble and its lines without repainting the backdrop.
        drawBubble(graphics, x, y, width, height);
        drawLines(graphics, lines, y);
    }

    private void drawBubble(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        bubbleSprite.frameHeight(0);
        int tileWidth = bubbleSprite.frameWidth(0);
        int sideHeight = bubbleSprite.frameHeight(1);
        int sideY = y + bubbleSprite.frameHeight(0);
        int tileX = x;
        int sideWidth = bubbleSprite.frameWidth(1);
        graphics.setClip(0, 0, 240, 320);
        // top edge
        graphics.setClip(x + 6, y, width - 12, height);
        int right = tileX + width;
        for (; tileX < right; tileX += tileWidth) {
            bubbleSprite.drawAnimFrame(graphics, 0, 0, tileX, y, 0, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // side edges with white fill between them
        int bottom = sideY + height;
        graphics.setClip(x, y, width, height - 6);
        // Side tiles step down by their height; the white fill runs from the left tile to the
        // right edge.
        for (; sideY < bottom; sideY += sideHeight) {
            bubbleSprite.drawAnimFrame(graphics, 0, 1, x, sideY, 0, 0, 0);
            graphics.setColor(-1);
            graphics.fillRect(x + sideWidth, sideY, width - sideWidth, sideHeight);
            bubbleSprite.drawAnimFrame(graphics, 0, 1, x + width, sideY, 1, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // corners
        graphics.setClip(x, y, width, height);
        bubbleSprite.drawAnimFrame(graphics, 0, 2, x, y, 0, 0, 0);
        bubbleSprite.drawAnimFrame(graphics, 0, 2, x + width, y, 1, 0, 0);
        bubbleSprite.drawAnimFrame(graphics, 0, 2, x, y + height, 2, 0, 0);
        bubbleSprite.drawAnimFrame(graphics, 0, 2, x + width, y + height, 3, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        // bottom edge
        graphics.setClip(x + 6, y, width - 12, height);
        int bottomRight = x + width;
        for (int bottomX = x; bottomX < bottomRight; bottomX += tileWidth) {
            bubbleSprite.drawAnimFrame(graphics, 0, 0, bottomX, y + height, 2, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // The pointer under the frame shows at x 94 for menuIndex 0, 4 and 7. In mode 9 it is
        // mirrored at x 84. Other modes get no pointer.
        if (menuIndex != 0 && menuIndex != 4 && menuIndex != 7) {
            if (menuIndex == 9) {
                pointerSprite.drawAnimFrame(graphics, 0, 0, 84, y + height - 2, 1, 0, 0);
            }
            return;
        }
        pointerSprite.drawAnimFrame(graphics, 0, 0, 94, y + height - 2, 0, 0, 0);
    }

    /**
     * Lines start 8 pixels below the top and are 16 apart. Only indices firstLine up to firstLine
     * + linesPerPage - 1 that exist in the array are drawn.
     */
    private void drawLines(Graphics graphics, String[] lines, int y) {
        y += 8;
        for (int line = GameCanvas.firstLine; line < GameCanvas.firstLine + linesPerPage; line++) {
            if (line < lines.length) {
                messageFont.drawString(graphics, lines[line], 120 - (messageFont.stringWidth(lines[line]) >> 1), y);
                y += 16;
            }
        }
    }

    private String randomMessage()
    {
        // Picks a comment group: after a small win, after a big win, then by whether value 25 is
        // still in play, then by the next high values.
        if(smallWinPlayed && !bigWinPlayed)
            return strings[91 + Math.abs(random.nextInt() % 5)];
        if(bigWinPlayed && !smallWinPlayed)
            return strings[96 + Math.abs(random.nextInt() % 4)];
        // Strings 100 to 103 are used while value 25 is neither revealed nor own, or is the own
        // value.
        if(!valueRevealed[25] && ownValue != 25 || ownValue == 25 && valueRevealed[25])
            return strings[100 + Math.abs(random.nextInt() % 4)];
        if(valueRevealed[25] && ownValue != 25 || valueRevealed[24] || valueRevealed[23] || valueRevealed[22] || valueRevealed[21])
        {
            if(!valueRevealed[25] && ownValue != 25 || !valueRevealed[24] || !valueRevealed[23] || !valueRevealed[22] || !valueRevealed[21])
            {
                int pick;
                // The three-way pick is drawn again until it differs from the last one.
                while((pick = Math.abs(random.nextInt()) % 3) == lastMessageIndex) {}
                lastMessageIndex = pick;
                return strings[110 + lastMessageIndex];
            }
            return strings[107 + Math.abs(random.nextInt() % 3)];
        }
        return strings[104 + Math.abs(random.nextInt() % 3)];
    }

    private String nextPrompt(){
        if(!dealAccepted){
            int round;
            // offerRound has already advanced, so round is the number of offers made plus one;
            // after the first offer it is 2.
            if((round = offerRound + 1) == 2)
                return strings[129 + Math.abs(random.nextInt() % 3)];
            if(!valueRevealed[25])
                return strings[135 + Math.abs(random.nextInt() % 3)];
            if(round == 5 && oneHighValueLeft())
                return strings[132 + Math.abs(random.nextInt() % 3)];
            int pick;
            while((pick = Math.abs(random.nextInt()) % 4) == lastPromptIndex) {}
            lastPromptIndex = pick;
            return strings[138 + lastPromptIndex];
        }
        // After a deal the prompt depends on whether value 25 is still in play.
        if(!valueRevealed[25] && ownValue != 25 || ownValue == 25 && valueRevealed[25])
            return strings[127 + Math.abs(random.nextInt() % 2)];
        else
            return strings[124 + Math.abs(random.nextInt() % 3)];
    }

    private static boolean oneHighValueLeft() {
        int c = 0;
        // True only when exactly one of values 21, 22 and 23 is not revealed yet. None, two or three
        // left all give false.
        for (int i = 21; i < 24; i++) {
            if (!valueRevealed[i])
                c++;
        }
        if (c == 1)
            return true;
        else
            return false;
    }

    private void loadStep(Graphics g)
    {
        // Boot loader: one numbered step per paint, each loading part of the text or graphics
        // while the bar advances.
        if(firstFrame)
        {
            clearScreen(g);
            drawProgressBar(g);
            logoSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
        }
        try
        {
            switch(frameCounter++)
            {
            case 1:
                loadProgress = 10;
                Vector lines = new Vector();
                strings = loadStringTable("/DNDE/aboutmaster_2.str");
                for(int i = 1; i < 10; i++)
                    lines.addElement(strings[i]);

                strings = loadStringTable("/DNDE/aboutport_2.str");
                aboutLines = new String[lines.size()];
                lines.copyInto(aboutLines);
                quizIntroStrings = loadStringTable("/DNDE/introminigame_2.str");
                strings = loadStringTable("/DNDE/strings_2.str");
                break;

            case 2:
                loadProgress = 20;
                // The stored name, scores and progress are read here, after which saveState may
                // write.
                stashName(false);
                accessRecords(false);
                recordsRead = true;
                splashImage = loadImage("/DNDE/endemol.png");
                break;

            case 3:
                loadProgress = 35;
                loadBoardSprites();
                break;

            case 4:
                loadProgress = 50;
                openResource("/DNDE/f");
                messageFont = loadSprite(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\"");
                font = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\"");
                loadSprite(2, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\"");
                closeResource();
                break;

            case 5:
                loadProgress = 65;
                openResource("/DNDE/igms");
                smallFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
                closeResource();
                break;

            case 6:
                loadProgress = 75;
                openResource("/DNDE/ab");
                backdropSprite = loadSprite(0, 0, null);
                closeResource();
                break;

            case 7:
                loadProgress = 75;
                openResource("/DNDE/igp");
                promoSprite = loadSprite(1, 0, null);
                closeResource();
                break;

            case 8:
                loadProgress = 100;
                openResource("/DNDE/ep");
                levelGridSprite = loadSprite(0, 0, null);
                closeResource();
                break;

            case 9:
                loadProgress = 100;
                openResource("/DNDE/sf");
                scoreFont = loadSprite(0, 0, "\u00a30123456789,@.ABEGILMNOPR");
                loadSprite(1, 0, "\u00a30123456789,@.ABEGILMNOPR");
                closeResource();
                break;

            case 10:
                loadProgress = 100;
                openResource("/DNDE/gl");
                logoSprite = loadSprite(1, 0, null);
                closeResource();
                setScreen(3);
                break;

            default:
                break;
            }
        }
        catch(Exception e)
        {}
        drawProgressBar(g);
        needsRedraw = true;
    }

    private void loadGameStep(Graphics graphics) {
        clearScreen(graphics);
        drawProgressBar(graphics);
        if (frameCounter >= 0) {
            // The amount shown changes per step. Counter 0 reads prizeValues[9], counter 3 reads
            // [15] and counter 8 reads [25].
            font.drawStringInBox(graphics,
                    formatCurrency(new StringBuffer().append("\u00a3").append(prizeValues[frameCounter * 2 + 9]).toString()),
                    0, 281, 240, 0, 12, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // With the counter at -1, the fixed amount prizeValues[3] is shown instead.
            font.drawStringInBox(graphics,
                    formatCurrency(new StringBuffer().append("\u00a3").append(prizeValues[3]).toString()), 0, 281, 240, 0,
                    12, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawProgressBar(graphics);
        try {
            // Steps 1 to 8 load the box game; step 8 enters mode 9 with intro text 64.
            switch (frameCounter++) {
                case 1:
                    autoRepeat = true;
                    levelGridSprite = null;
                    openResource("/DNDE/w");
                    priceFont = loadSprite(2, 0, null);
                    sceneSprite = loadSprite(1, 0, null);
                    closeResource();
                    break;
                case 2:
                    loadProgress = 30;
                    openResource("/DNDE/b");
                    boxCoverSprite = loadSprite(0, 0, null);
                    closeResource();
                    break;
                case 3:
                    loadProgress = 40;
                    openResource("/DNDE/cb");
                    boxSprite = loadSprite(0, 0, null);
                    closeResource();
                    break;
                case 4:
                    loadProgress = 50;
                    openResource("/DNDE/pt");
                    pointsFont = loadSprite(0, 0, "\u00a30123456789,@.ABEGILMNOPR");
                    priceTileSprite = loadSprite(1, 0, null);
                    numberFont = loadSprite(2, 0, "\u00a30123456789,@.ABEGILMNOPR");
                    closeResource();
                    numberFont.highlight = true;
                    break;
                case 5:
                    loadProgress = 70;
                    openResource("/DNDE/d");
                    bubbleSprite = loadSprite(0, 0, null);
                    pointerSprite = loadSprite(1, 0, null);
                    closeResource();
                    break;
                case 6:
                    loadProgress = 90;
                    break;
                case 7:
                    {
                        loadProgress = 100;
                        openResource("/DNDE/igmus");
                        loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
                        closeResource();
                        // Shuffles the values and places the covers for the new game.
                        initBoard();
                        break;
                    }
                case 8:
                    talkFrame = 0;
                    openResource("/DNDE/s");
                    popupSprite = loadSprite(0, 0, null);
                    closeResource();
                    loadProgress = 100;
                    menuIndex = -1;
                    introDialog = 64;
                    animStep = 0;
                    setSubScreen(0);
                    activeLayers = 128;
                    setScreen(9);
                    startTextDialog(64, "", 206, -1);
                    frameCounter = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        drawSoftKeys(graphics, 42, 42);
        needsRedraw = true;
    }

    private static void drawProgressBar(Graphics g)
    {
        // A 60 px bar at 90,295; 50 percent fills 30 px.
        g.setClip(0, 0, 240, 320);
        g.setColor(barOutlineColor);
        g.drawRoundRect(89, 294, 61, 3, 2, 2);
        g.setColor(barFillColor);
        g.fillRect(90, 295, (loadProgress * 60) / 100, 2);
    }


    private static BitmapFont loadSprite(int id, int flags, String charOrder)
    {
        // Needs openResource first; returns null when the entry is missing or fails to load.
        BitmapFont sprite = null;
        try
        {
            sprite = new BitmapFont(charOrder);
            byte[] bytes = getResourceBytes(id);
            sprite.load(bytes, flags);
            bytes = null;
        }
        catch(Exception e) { return null; }

        return sprite;
    }


    private void drawMenuBackground(Graphics g)
    {

        clearScreen(g);
        backdropSprite.drawMode = 1;
        backdropSprite.drawFrame(g, 2, 120, 160, 0, 0, 0);
    }



    private void drawMenuPanel(Graphics g)
    {
        // Erases and redraws the backdrop in the panel, outlines its top and bottom, then darkens
        // the band between them.
        g.setClip(panelCenterX - panelHalfWidth - 1, panelCenterY - panelHalfHeight, 1 + 2 * panelHalfWidth + 1, 2 * panelHalfHeight + 1);
        clearScreen(g);
        g.setClip(panelCenterX - panelHalfWidth - 1, panelCenterY - panelHalfHeight, 1 + 2 * panelHalfWidth + 1 + 1, 2 * panelHalfHeight + 1 + 1);
        drawMenuBackground(g);
        g.setColor(-11640626);
        g.drawLine(panelCenterX - panelHalfWidth - 1, panelCenterY - panelHalfHeight, 240, panelCenterY - panelHalfHeight);
        g.drawLine(panelCenterX - panelHalfWidth - 1, panelCenterY + panelHalfHeight, 240, panelCenterY + panelHalfHeight);
        g.setClip(0, 0, 240, 320);
        darkenArea(g, 0, panelCenterY - panelHalfHeight, 240, panelHalfHeight << 1, 128);
    }


    // Darkens the given area with a translucent black overlay, drawn one line at a time.
    private static void darkenArea(Graphics g, int x, int y, int w, int h, int alpha)
    {
        // MicroEmulator's drawRGB does not clip, so the band is cut to the screen's width.
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (x + w > 240) {
            w = 240 - x;
        }
        int argb[] = new int[w];
        // Alpha 128 gives half-transparent black.
        int trans = alpha << 24 & ~0xffffff;
        for(int i = 0; i < w; i++)
            argb[i] = trans;

        // Draws h + 1 rows, from y to y + h.
        for(int i = y; i <= y + h; i++)
            g.drawRGB(argb, 0, w, x, i, w, 1, true);

    }

    private void paintMainMenu(Graphics graphics) {
        aboutScrollLine = 0;
        menuItems = menuItemIds;
        refreshMenu();
        int i = 0;
        if (firstFrame) {
            drawMenuBackground(graphics);
            menuRedraw = true;
            firstFrame = false;
            musicToggle = false;
        }
        // While the panel is still opening, only the panel is redrawn each frame and no items
        // appear. Items are drawn once panelHalfHeight reaches 115.
        if (panelHalfHeight != 115) {
            drawMenuPanel(graphics);
        } else if (menuRedraw) {
            drawMenuPanel(graphics);
            // Title is strings[195] followed by score.
            String title = strings[195];
            font.drawString(graphics, new StringBuffer().append(title).append(" ").append(score).toString(),
                    240 - font.stringWidth(new StringBuffer().append(title).append(" ").append(score).toString()) >> 1, 20);
            menuRedraw = false;
            // Stops if the panel closes during the loop.
            for (; i < menuItems.length && panelHalfHeight == 115; i++) {
                String label = "";
                int labelWidth;
                if (menuItems[i] != 1) {
                    label = menuLabel(menuItems[i]);
                    labelWidth = font.stringWidth(label);
                } else {
                    labelWidth = 203;
                }
                int labelX = 240 - labelWidth >> 1;
                int itemY = menuItemY(i);
                if (selection == i) {
                    // blinkStep bounces between 0 and the last index of shadeColors.
                    if (!countingDown) {
                        blinkStep++;
                        if (blinkStep >= shadeColors.length) {
                            blinkStep = shadeColors.length - 1;
                            countingDown = true;
                        }
                    } else {
                        blinkStep--;
                        if (blinkStep <= 0) {
                            blinkStep = 0;
                            countingDown = false;
                        }
                    }
                    drawSelectionArrows(graphics, 0, labelX, itemY, labelWidth, 1);
                }
                if (menuItems[i] != 1) {
                    font.drawString(graphics, label, labelX, itemY);
                } else {
                    try {
                        promoSprite.drawAnimFrame(graphics, 0, 0, 120, itemY, 0, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Between full redraws only the arrows move: new ones beside the selection, old ones
            // erased.
            int selectedWidth;
            if (menuItems[selection] == 1) {
                selectedWidth = 203;
            } else {
                String label = menuLabel(menuItems[selection]);
                selectedWidth = font.stringWidth(label);
            }
            drawSelectionArrows(graphics, 0, 240 - selectedWidth >> 1, menuItemY(selection), selectedWidth, 1);
            if (previousSelection != selection) {
                int previousWidth;
                if (menuItems[previousSelection] == 1) {
                    previousWidth = 203;
                } else {
                    String label = menuLabel(menuItems[previousSelection]);
                    previousWidth = font.stringWidth(label);
                }
                drawSelectionArrows(graphics, 0, 240 - previousWidth >> 1, menuItemY(previousSelection), previousWidth, 0);
                previousSelection = selection;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Opening: the width grows 10 a frame to 120, then the height 6 a frame to 115, about 12
        // and 20 frames.
        if (panelHalfHeight == 115) {
            drawSoftKeys(graphics, 36, 42);
        } else if (panelHalfWidth == 120) {
            panelHalfHeight += 6;
            if (panelHalfHeight >= 115) {
                panelHalfHeight = 115;
                menuRedraw = true;
            }
        } else {
            drawSoftKeys(graphics, 42, 42);
            panelHalfWidth += 10;
            if (panelHalfWidth >= 120) {
                panelHalfWidth = 120;
            }
        }
        needsRedraw = true;
    }

    private int menuItemY(int index) {
        // Centres entries 22 px apart around y 160; with 8 entries entry 0 is at 75.
        if (menuItems.length % 2 == 1) {
            return 160 - ((menuItems.length >> 1) - index) * 22 - 8;
        }
        return 160 - ((menuItems.length >> 1) - index) * 22 + 3;
    }

    private static String menuLabel(int id) {
        String s = strings[id];
        // Item 10 gets its on or off suffix from locked, the sound setting.
        if (id == 10) {
            if (locked) {
                s = new StringBuffer().append(s).append(" AN").toString();
            } else {
                s = new StringBuffer().append(s).append(" AUS").toString();
            }
        }
        return s;
    }

    private void drawSelectionArrows(Graphics graphics, int frame, int left, int top, int width, int active) {
        width += 2;
        // Only the active call animates the offset, every sixth call.
        if (active == 1 && frameCounter++ > 4) {
            frameCounter = 0;
            if (arrowReturning) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowReturning = false;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowReturning = true;
                }
            }
        }
        // The arrow margin grows 4 px per offset step: offset 0 gives 10 and 4 gives 26.
        int gap = 8 + arrowOffset * 4 + 2;
        // Each side is erased and repainted with the darkened backdrop before its arrow or lock.
        graphics.setClip(left - gap - 8, top, gap + 8, 14);
        clearScreen(graphics);
        graphics.setClip(left - gap - 8, top, gap + 9, 23);
        drawMenuBackground(graphics);
        darkenArea(graphics, left - gap - 8, top, gap + 9, 23, 128);
        if (active == 1) {
            // Entries 4 and 5 show lock icons instead of arrows.
            if (menuItems[selection] != 4 && menuItems[selection] != 5) {
                font.drawAnimFrame(graphics, 1, frame, left - 8 - arrowOffset - 2, top, 0, 0, 0);
            } else {
                drawLock(graphics, left - 8 - arrowOffset - 8, top, 0);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(left + width, top, gap, 14);
        clearScreen(graphics);
        graphics.setClip(left + width, top, gap + 9, 23);
        drawMenuBackground(graphics);
        darkenArea(graphics, left + width, top, gap + 9, 23, 128);
        if (active == 1) {
            if (menuItems[selection] != 4 && menuItems[selection] != 5) {
                font.drawAnimFrame(graphics, 1, frame, left + width + 8 + arrowOffset, top, 1, 0, 0);
            } else {
                drawLock(graphics, left + width + 8 + arrowOffset - 6, top, 0);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void updateMainMenu() {
        // Keys wait until the panel is fully open.
        if (panelHalfHeight != 115) {
            return;
        }
        switch (keyCode) {
            case 3:
            case 13:
                previousSelection = selection;
                selection--;
                if (selection < 0) {
                    selection = menuItems.length - 1;
                }
                needsRedraw = true;
                return;
            case 6:
            case 17:
            case 18:
                selectMenuItem();
                needsRedraw = true;
                break;
            case 9:
            case 14:
                previousSelection = selection;
                selection++;
                if (selection > menuItems.length - 1) {
                    selection = 0;
                }
                needsRedraw = true;
                return;
            default:
                break;
        }
    }

    private void startNameEntry() {
        stashName(false);
        // Offers the stored name first when one exists.
        nameChoiceShown = nameStored;
        nameChoiceRow = 0;
        setScreen(18);
        loadProgress = 5;
        frameCounter = -1;
        keyCharCount = 0;
        charCycle = 0;
        pendingKey = -1;
        nameFull = false;
    }

    private void selectMenuItem() {
        titleTrackEnded = false;
        autoRepeat = true;
        musicToggle = true;
        lastSelection = selection;
        switch (menuItems[selection]) {
            case 1:
                try {
                    Launcher.launch();
                } catch (Exception e) {}
                GameCanvas.exitRequested = true;
                return;
            // Play: with score 0 and no counted time the application ends; otherwise name entry
            // for the box game opens.
            case 2:
                if (score == 0 && elapsedTicks == 0L) {
                    GameCanvas.exitRequested = true;
                    return;
                }
                startNameEntry();
                campaignMode = false;
                playTrack(9);
                return;
            case 6:
                setScreen(26);
                selection = 10;
                playTrack(9);
                return;
            case 7:
                selection = 0;
                setScreen(23);
                playTrack(9);
                return;
            case 8:
                setScreen(15);
                playTrack(9);
                return;
            case 9:
                setScreen(16);
                playTrack(9);
                break;
            default:
                break;
        }
    }

    private void countCompletedRows() {
        // Counts leading rows of five levels that all have a score; the first incomplete row stops
        // the count.
        unlockedRows = 0;
        for (int row = 0; row < 4; row++) {
            int complete = 1;
            for (int column = 0; column < 5; column++) {
                if (levelScores[column + row * 5] == 0) {
                    complete = 0;
                    break;
                }
            }
            if (complete == 0) {
                break;
            }
            unlockedRows++;
        }
        // The unlock sequence forces 3 and fills the first 19 empty levels with 250000.
        if (allUnlocked) {
            unlockedRows = 3;
            for (int i = 0; i < 19; i++) {
                if (levelScores[i] == 0) {
                    levelScores[i] = 250000;
                }
            }
        }
    }

    private void drawAbout(Graphics graphics) {
        clearScreen(graphics);
        drawLabelCentered(graphics, strings[8], 2);
        int lineY = 72;
        for (int line = aboutScrollLine; line < aboutScrollLine + 11; line++) {
            String s;
            if (line == 1) {
                s = new StringBuffer().append(aboutLines[line]).append(appVersion).toString();
            } else {
                s = aboutLines[line];
            }
            if (!s.equals("^")) {
                font.drawStringInBox(graphics, s, 0, lineY, 240, 320, 12, Graphics.HCENTER | Graphics.TOP);
            }
            lineY += 16;
            if (line + 1 >= aboutLines.length) {
                break;
            }
        }
        canScrollBack = true;
        canScrollForward = true;
        if (aboutScrollLine <= 0) {
            canScrollBack = false;
        }
        if (aboutScrollLine + 11 >= aboutLines.length) {
            canScrollForward = false;
        }
        graphics.setColor(-1);
        drawScrollArrows(graphics, 125, 280, 125, 280, 10, canScrollForward, canScrollBack, 4);
        drawSoftKeys(graphics, 42, 37);
    }

    private void updateAbout() {
        // Pages move by 11 lines.
        switch (keyCode) {
            case 5:
            case 15:
                if (canScrollBack) {
                    if (aboutScrollLine >= 0) {
                        aboutScrollLine -= 11;
                    }
                    needsRedraw = true;
                }
                break;
            case 7:
            case 16:
                if (canScrollForward) {
                    aboutScrollLine += 11;
                    needsRedraw = true;
                }
                break;
            case 19:
                setScreen(7);
                needsRedraw = true;
                break;
            default:
                break;
        }
        keyCode = -1;
    }

    private void drawOptionsMenu(final Graphics g) {
        int y = 0;
        this.firstFrame = false;
        clearScreen(g);
        drawMenuBackground(g);
        drawLabelCentered(g, GameCanvas.strings[6], 2);
        drawSoftKeys(g, 36, 37);
        y = getMenuItemY(0, 2);
        // Rows 10 and 11 map to optionItemIds; row 10 is the sound toggle, measured with OFF
        // appended.
        for (int i = 10; i < 10 + 2; ++i) {
            String target;
            int nameSize;
            if (i != 10) {
                target = GameCanvas.strings[GameCanvas.optionItemIds[i - 10]];
                nameSize = this.font
                        .stringWidth(GameCanvas.strings[GameCanvas.optionItemIds[i - 10]]);
            } else {
                nameSize = this.font.stringWidth(GameCanvas.strings[GameCanvas.optionItemIds[i - 10]]
                        + "OFF");
                target = GameCanvas.strings[GameCanvas.optionItemIds[i - 10]]
                        + (GameCanvas.locked ? " AN" : " AUS");
            }
            this.font.drawString(g, target, 120 - (nameSize >> 1), y);
            if (this.selection == i && i == 10) {
                drawSelectBrackets(g, 0, (240 - nameSize >> 1) - 16, y,
                        (240 + nameSize >> 1) + 16);
            } else if (this.selection == i && i != 10) {
                // Row 11 shows lock sprites pushed outward by arrowOffset instead of brackets.
                drawLock(
                        g,
                        (240 - nameSize >> 1) - 16 - GameCanvas.arrowOffset - 2,
                        y, 0);
                drawLock(g, (240 + nameSize >> 1) + 16
                        + GameCanvas.arrowOffset + 2, y, 8);
            }
            y = getMenuItemY(i + 1 - 10, 2);
        }
        animateArrows(5);
        GameCanvas.needsRedraw = true;
    }

    private void updateOptionsMenu() {
        if (GameCanvas.keyCode == 6 || GameCanvas.keyCode == 18
                || GameCanvas.keyCode == 17) {
            // Select on row 10 toggles sound, playing sound 9 when it turns on.
            if (this.selection == 10) {
                GameCanvas.locked = !GameCanvas.locked;
                if (GameCanvas.locked) {
                    playTrack(9);
                } else {
                    this.stopMusic();
                }
            }
        } else if (GameCanvas.keyCode == 19) {
            setScreen(7);
            this.selection = this.lastSelection;
        } else if (GameCanvas.keyCode == 3 || GameCanvas.keyCode == 9
                || GameCanvas.keyCode == 14 || GameCanvas.keyCode == 13) {
            if (this.selection == 10) {
                this.selection = 11;
            } else if (this.selection == 11) {
                this.selection = 10;
            }
        }
    }

    private void drawResetCountdown(final Graphics g) {
        clearScreen(g);
        drawSoftKeys(g, 42, 42);
        GameCanvas.font.drawStringInBox(g, GameCanvas.strings[51], 0, 281, 240, 0,
                12, Graphics.HCENTER | Graphics.VCENTER);
        ++GameCanvas.frameCounter;
        // Frames up to 2 only show the text, frames 3 and 4 clear the data, and frame 5 returns to
        // the options on row 11.
        if (GameCanvas.frameCounter <= 2) {
            GameCanvas.needsRedraw = true;
            return;
        }
        if (GameCanvas.frameCounter > 4) {
            this.setScreen(26);
            this.selection = 11;
        } else if (GameCanvas.frameCounter > 2) {
            // wipe the stored name, scores and progress
            this.defaultName = "XXX";
            GameCanvas.playerName = "";
            this.nameStored = false;
            this.bestResult = 0;
            this.worstResult = 0;
            this.bestDealResult = 0;
            this.worstDealResult = 0;
            GameCanvas.totalWinnings = 0L;
            GameCanvas.penceRemainder = 0;
            for (int i = 0; i < 20; ++i) {
                GameCanvas.playerScores[i] = 0;
            }
            for (int i = 0; i < 20; ++i) {
                this.levelScores[i] = 0;
            }
            this.bannerShown = false;
            this.completedCount = 0;
            this.stashName(true);
            this.accessRecords(true);
        }
        GameCanvas.needsRedraw = true;
    }

    private void drawResetConfirm(final Graphics g) {
        clearScreen(g);
        drawMenuBackground(g);
        final String title = GameCanvas.strings[23];
        GameCanvas.font.drawString(g, title,
                (240 - GameCanvas.font.stringWidth(title)) >> 1, 154);
        drawSoftKeys(g, 43, 44);
    }

    private void updateResetConfirm() {
        // 18 confirms the reset; 19 returns to row 11.
        if (GameCanvas.keyCode == 18) {
            this.setScreen(27);
            GameCanvas.needsRedraw = true;
        } else if (GameCanvas.keyCode == 19) {
            this.setScreen(26);
            this.selection = 11;
            GameCanvas.needsRedraw = true;
        }
    }

    private void drawHelpMenu(final Graphics g) {
        int y = 0;
        this.firstFrame = false;
        clearScreen(g);
        drawMenuBackground(g);
        drawLabelCentered(g, GameCanvas.strings[7], 2);
        drawSoftKeys(g, 36, 37);
        y = getMenuItemY(0, 2);
        for (int i = 0; i < 2; ++i) {
            final int nameSize = GameCanvas.font
                    .stringWidth(GameCanvas.strings[GameCanvas.helpItemIds[i]]);
            GameCanvas.font.drawString(g,
                    GameCanvas.strings[GameCanvas.helpItemIds[i]],
                    (120 - (nameSize >> 1)), y);
            if (this.selection == i) {
                drawSelectBrackets(g, 0, (240 - nameSize >> 1) - 16, y,
                        (240 + nameSize >> 1) + 16);
            }
            y = getMenuItemY(i + 1, 2);
        }
        animateArrows(5);
        GameCanvas.needsRedraw = true;
    }

    // vertical position of a menu row, centred around y = 160
    private static int getMenuItemY(final int idx, final int total) {
        // Two rows give y 141 and 163.
        if (total % 2 == 1) {
            return (160 - ((total >> 1) - idx) * 22 - 8);
        }
        return (160 - ((total >> 1) - idx) * 22 + 3);
    }

    private static void drawSelectBrackets(final Graphics g,
            final int frame,
            final int dx,
            final int y,
            final int dx2) {
        // Frame 1 swaps the mirroring, so the brackets point the other way.
        GameCanvas.font.drawAnimFrame(g, 1, frame, dx - GameCanvas.arrowOffset,
                y, (frame == 1) ? 1 : 0, 0, 0);
        GameCanvas.font.drawAnimFrame(g, 1, frame, dx2 + GameCanvas.arrowOffset,
                y, (frame == 1) ? 0 : 1, 0, 0);
    }

    private static void animateArrows(final int interval) {
        // The offset steps by 2 between 0 and 4 every interval + 2 calls.
        if (GameCanvas.frameCounter++ > interval) {
            GameCanvas.frameCounter = 0;
            if (GameCanvas.arrowReturning) {
                GameCanvas.arrowOffset -= 2;
                if (GameCanvas.arrowOffset <= 0) {
                    GameCanvas.arrowReturning = false;
                }
            } else {
                GameCanvas.arrowOffset += 2;
                if (GameCanvas.arrowOffset >= 4) {
                    GameCanvas.arrowReturning = true;
                }
            }
        }
    }

    private void updateHelpMenu() {
        if (GameCanvas.keyCode == 3 || GameCanvas.keyCode == 9
                || GameCanvas.keyCode == 13 || GameCanvas.keyCode == 14) {
            if (this.selection == 0) {
                this.selection = 1;
            } else if (this.selection == 1) {
                this.selection = 0;
            }
        } else if (GameCanvas.keyCode == 6 || GameCanvas.keyCode == 17
                || GameCanvas.keyCode == 18) {
            if (this.selection == 0) {
                GameCanvas.gameMode = 24;
                this.instructionLines = null;
            } else {
                GameCanvas.gameMode = 25;
            }
        } else if (GameCanvas.keyCode == 19) {
            // Back returns to where help was opened: the in-game menu of mode 9, the quiz menu, or
            // the main menu.
            if (GameCanvas.menuIndex == 5) {
                this.setScreen(9);
                this.selection = 19;
                GameCanvas.menuIndex = 5;
            } else if (this.quizActive) {
                this.selection = 19;
                this.setScreen(21);
            } else {
                this.setScreen(7);
                this.selection = this.lastSelection;
            }
        }
    }

    private void drawInstructions(final Graphics g) {
        clearScreen(g);
        drawMenuBackground(g);
        final String title = GameCanvas.strings[14];
        drawLabelCentered(g, title, 2);
        // Page counter "[n/5]"; the pages are strings 170 to 174.
        final String page = new StringBuffer().append("[")
                .append(this.selection + 1).append("/").append(5)
                .append("]").toString();
        GameCanvas.font.drawString(g, page, 120 - (GameCanvas.font
                .stringWidth(page) >> 1), 27);
        drawSelectBrackets(g, 1, (240 - this.smallFont.stringWidth(title) >> 1) - 2,
                3, (240 + this.smallFont.stringWidth(title) >> 1) + 2);

        animateArrows(5);
        if (this.instructionLines == null) {
            this.instructionLines = GameCanvas.font.wrapText(
                    GameCanvas.strings[170 + this.selection], 240);
        }
        final int[] area = { 0, 28, 240, 272 };
        drawWrappedList(g, this.instructionLines, area, 12, 4, 12, GameCanvas.font,
                true);
        drawSoftKeys(g, 38, 37);
        GameCanvas.needsRedraw = true;
    }

    private void updateInstructions() {
        if (GameCanvas.keyCode == 18 || GameCanvas.keyCode == 7
                || GameCanvas.keyCode == 16 || GameCanvas.keyCode == 17
                || GameCanvas.keyCode == 6) {
            this.turnPage(1);
        } else if (GameCanvas.keyCode == 5 || GameCanvas.keyCode == 15) {
            this.turnPage(-1);
        } else if (GameCanvas.keyCode == 19) {
            this.setScreen(23);
            this.instructionLines = null;
            this.selection = 0;
            this.scrollLine = 0;
        } else if (GameCanvas.keyCode == 9 || GameCanvas.keyCode == 14) {
            // Scrolling stops at length - 12; the 12 matches the maxLines passed by
            // drawInstructions.
            if (this.scrollLine + 12 < this.instructionLines.length) {
                ++this.scrollLine;
            }
        } else if (GameCanvas.keyCode == 3 || GameCanvas.keyCode == 13) {
            if (this.scrollLine > 0) {
                --this.scrollLine;
            }
        }
    }

    private void turnPage(final int delta) {
        // Clearing instructionLines forces the new page to be wrapped again; the scroll offset restarts
        // at the top.
        this.instructionLines = null;
        this.selection += delta;
        if (this.selection > 4) {
            this.selection = 0;
        } else if (this.selection < 0) {
            this.selection = 4;
        }
        this.scrollLine = 0;
    }

    // draws up to maxLines lines starting at the scroll offset, vertically centred in area
    private void drawWrappedList(final Graphics g,
            final String[] lines,
            final int[] area,
            final int lineSpacing,
            final int gap,
            final int maxLines,
            final BitmapFont font,
            final boolean withBackground) {
        final int lx = area[0];
        int ly = area[1];
        final int lh = lines.length;
        // Centres up to maxLines lines; three lines in height 272 with 12 + 4 spacing start 136 -
        // 16 - 6 = 114 below the area top.
        final int ch = (lh > maxLines) ? maxLines : lh;
        if (ch % 2 == 1) {
            ly += (area[3] >> 1)
                    - ((ch - 1) * (lineSpacing + gap) >> 1)
                    - (lineSpacing >> 1);
        } else {
            ly += (area[3] >> 1) - (ch * (lineSpacing + gap) >> 1)
                    + (gap >> 1);
        }
        // Lines are drawn from the scroll offset scrollLine, so scrollLine + ch must not exceed
        // lines.length.
        for (int i = this.scrollLine; i < this.scrollLine + ch; ++i) {
            if (withBackground) {
                font.drawStringInBox(g, lines[i].trim(), lx, ly, area[2],
                        area[3], lineSpacing, Graphics.HCENTER | Graphics.TOP);
            } else {
                font.drawStringInBox(g, lines[i].trim(), lx, ly, area[2],
                        area[3], lineSpacing, Graphics.LEFT | Graphics.TOP);
            }
            if (i + 1 > lines.length) {
                break;
            }
            ly += lineSpacing + gap;
        }
        // Arrow frames mark more text below or above.
        if (this.scrollLine + maxLines < lines.length) {
            GameCanvas.font.drawAnimFrame(g, 1, 4, 116, 305, 0, 0, 0);
        }
        if (this.scrollLine > 0) {
            GameCanvas.font.drawAnimFrame(g, 1, 4, 116, 304, 2, 0, 0);
        }
    }

    private void drawKeypadHelp(final Graphics g) {
        String subTitle = null;
        int subTitleWidth = 0;
        int subTitleX = 0;
        this.clearScreen(g);
        this.drawMenuBackground(g);
        g.setColor(204, 204, 204);
        this.drawLabelCentered(g, GameCanvas.strings[15], 2);
        subTitle = GameCanvas.strings[60];
        subTitleWidth = GameCanvas.font.stringWidth(subTitle);
        subTitleX = (240 - subTitleWidth) >> 1;
        GameCanvas.font.drawString(g, subTitle, subTitleX, 33);
        g.drawLine(subTitleX, 50, subTitleX + subTitleWidth, 50);
        // Lays out keys 2, 4, 6 and 8 as a cross with captions, then key 5 with two lines beside
        // it.
        int buttonY = drawKeyButton(g, "2", 109, 63, GameCanvas.strings[55]);
        buttonY += 22;
        drawKeyButton(g, "4", 51, buttonY, GameCanvas.strings[56]);

        buttonY = drawKeyButton(g, "6", 167, buttonY, GameCanvas.strings[57]);
        buttonY += 22;
        buttonY = drawKeyButton(g, "8", 109, buttonY, GameCanvas.strings[58]);
        buttonY += 38;
        subTitle = GameCanvas.strings[61];
        subTitleWidth = GameCanvas.font.stringWidth(subTitle);
        subTitleX = (240 - subTitleWidth) >> 1;
        GameCanvas.font.drawString(g, subTitle, subTitleX, buttonY);
        buttonY += 16;
        g.drawLine(subTitleX, buttonY + 1, subTitleX + subTitleWidth,
                buttonY + 1);
        buttonY += 18;
        final int firstWidth = GameCanvas.font.stringWidth(GameCanvas.strings[62]);
        final int secondWidth = GameCanvas.font.stringWidth(GameCanvas.strings[63]);
        final int keyX = (218 - ((firstWidth > secondWidth) ? firstWidth : secondWidth) >> 1) - 4;
        drawKeyButton(g, "5", keyX - 10, buttonY, null);
        subTitleX = keyX + 26;
        int ny = buttonY + 11 - 16 - 1;
        GameCanvas.font.drawString(g, GameCanvas.strings[62], subTitleX, ny);
        ny += 20;
        GameCanvas.font.drawString(g, GameCanvas.strings[63], subTitleX, ny);
        drawSoftKeys(g, 42, 37);
    }

    // draws a framed key with an optional caption below; returns the caption row
    private static int drawKeyButton(final Graphics g,
            final String k,
            final int x,
            int y,
            final String t) {
        g.setColor(136, 136, 136);
        g.drawRect(x - 1, y - 1, 24, 24);
        g.setColor(204, 204, 204);
        g.drawRect(x, y, 22, 22);
        final int n = 11;
        GameCanvas.font.drawString(g, k,
                x + n - (GameCanvas.font.stringWidth(k) >> 1),
                y + n - 8);
        if (t != null) {
            y += 28 + 1;
            GameCanvas.font.drawString(g, t,
                    x + n - (GameCanvas.font.stringWidth(t) >> 1), y + 3);
        }
        return y;
    }

    private void updateKeypadHelp() {
        if (GameCanvas.keyCode == 19) {
            this.setScreen(23);
            this.selection = 1;
        }
    }

    private void shiftScoreHistory() {
        // Drops the oldest score and appends the new one, so 12300 pence is stored as 123, then
        // writes record 1.
        final int[] t = new int[GameCanvas.playerScores.length];
        System.arraycopy(GameCanvas.playerScores, 1, t, 0, t.length - 1);
        if (this.winnings >= 100) {
            t[t.length - 1] = this.winnings / 100;
        } else {
            t[t.length - 1] = this.winnings;
        }
        System.arraycopy(t, 0, GameCanvas.playerScores, 0,
                GameCanvas.playerScores.length);
        this.accessRecords(true);
    }

    private void drawExitConfirm(final Graphics g) {
        clearScreen(g);
        drawCenteredLines(g, GameCanvas.font.wrapText(GameCanvas.strings[22], 240),
                12, 4, GameCanvas.font, false);
        drawSoftKeys(g, 43, 44);
    }

    private void updateExitConfirm() {
        if (GameCanvas.keyCode == 18) {
            GameCanvas.exitRequested = true;
            GameCanvas.needsRedraw = true;
        } else if (GameCanvas.keyCode == 19) {
            // The check order here differs from updateHelpMenu, where menuIndex == 5 is tested
            // before quizActive.
            if (this.quizActive) {
                this.setScreen(21);
            } else if (GameCanvas.menuIndex == 5) {
                this.setScreen(9);
                GameCanvas.menuIndex = 5;
                GameCanvas.needsRedraw = true;
            } else {
                this.setScreen(7);
                GameCanvas.needsRedraw = true;
            }
        }
    }

    private void drawNameEntry(Graphics g) {
        int titleY = 0;
        int nx = 0;
        BitmapFont title = null;
        if (this.firstFrame) {
            clearScreen(g);
            drawMenuBackground(g);
            title = GameCanvas.font;
            final String heading = GameCanvas.strings[this.nameChoiceShown ? 48
                    : 45];
            title.drawString(g, heading, 120 - (title.stringWidth(heading) >> 1),
                    124);

            title = GameCanvas.font;
            final String hint = GameCanvas.strings[this.nameChoiceShown ? 49
                    : 46];
            final int lw = title.stringWidth(hint);
            title.drawString(g, hint, 120 - (lw >> 1), 148);
        }
        // Letter entry: the name is centred with the pending letter after it.
        if (!this.nameChoiceShown) {
            final int tw = GameCanvas.font.stringWidth(GameCanvas.playerName);
            nx = 120 - (tw >> 1);
            if (!this.firstFrame) {
                // only repaint the name row and the soft-key bar
                g.setClip(0, 172, 320, 21);
                clearScreen(g);
                drawMenuBackground(g);
                g.setClip(0, 0, 240, 320);
                g.setClip(0, 301, 240, 19);
                clearScreen(g);
                drawMenuBackground(g);
                // The left soft label changes once the name has 3 or more characters, matching the
                // length check that updateNameEntry applies before accepting key 18.
                drawSoftKeys(g,
                        (GameCanvas.playerName.length() > 2) ? 36 : 42, 37);
                g.setClip(0, 0, 240, 320);
            }
            g.setColor(255, 255, 255);
            if (GameCanvas.playerName.length() > 0) {
                GameCanvas.font.drawString(g, GameCanvas.playerName, nx, 172);
            }
            // The pending letter is drawn after the name and underlined.
            if (!this.nameFull) {
                GameCanvas.font.drawString(g,
                        new StringBuffer().append("").append(this.pendingChar).toString(),
                        nx + tw, 172);
                g.drawLine(nx + tw, 190,
                        nx + tw
                                + GameCanvas.font.stringWidth(new StringBuffer().append("")
                                        .append(this.pendingChar)
                                        .toString()), 190);
            }
        } else {
            // Choice mode: the two entries at y 212 and 234.
            titleY = 212;
            nx = 0;
            g.setClip(60, 212, 120, 44);
            clearScreen(g);
            drawMenuBackground(g);
            g.setClip(0, 0, 240, 320);
            title = GameCanvas.font;
            for (int i = 0; i < 2; ++i, titleY += 22) {
                final int nameSize = title
                        .stringWidth(GameCanvas.strings[GameCanvas.nameChoiceIds[i]]);
                title.drawString(g,
                        GameCanvas.strings[GameCanvas.nameChoiceIds[i]],
                        (120 - (nameSize >> 1)), titleY);
                if (this.nameChoiceRow == i) {
                    drawSelectBrackets(g, 0, (240 - nameSize >> 1) - 16,
                            titleY, (240 + nameSize >> 1) + 16);
                }
            }
            animateArrows(5);
        }
        if (this.firstFrame) {
            if (!this.nameChoiceShown) {
                title = GameCanvas.font;
                final String hint = new StringBuffer().append(3).append(" - ").append(9)
                        .append(" ")
                        .append(GameCanvas.strings[47])
                        .toString();
                final int k = title.stringWidth(hint);
                g.drawLine(120 - (k >> 1), 240, 120 + (k >> 1), 240);

                // the hint is split into two lines at its last comma
                final int hintComma = hint.lastIndexOf(',');
                String hintAfter = hint.substring(0, hintComma + 1);
                title.drawString(g, hintAfter,
                        (120 - (title.stringWidth(hintAfter) >> 1)), 240 + 4);
                hintAfter = hint.substring(hintComma + 2, hint.length());
                title.drawString(g, hintAfter,
                        (120 - (title.stringWidth(hintAfter) >> 1)), 264);
                drawSoftKeys(g,
                        (GameCanvas.playerName.length() > 2) ? 36 : 42, 37);
            } else {
                // A stored name under 3 characters is replaced.
                if (this.defaultName.length() < 3) {
                    this.defaultName = "XZY";
                }
                title = GameCanvas.font;
                title.drawString(g, new StringBuffer().append("''")
                        .append(GameCanvas.playerName).append("''").toString(),
                        (120 - (title.stringWidth(new StringBuffer().append("''")
                                .append(GameCanvas.playerName)
                                .append("''")
                                .toString()) >> 1)),
                        172);
                drawSoftKeys(g, 36, 37);
            }
            this.firstFrame = false;
        }
        GameCanvas.needsRedraw = true;
    }

    // accepts the pending multi-tap character after one second without a key press
    private void tickNameEntry() {
        // Commits after 1 s without a key, unless the name already has 9 characters.
        if (this.pendingKey > -1
                && System.currentTimeMillis() - GameCanvas.startTime > 1000L
                && GameCanvas.playerName.length() != 9) {
            this.charCycle = 0;
            this.keyCharCount = 0;
            GameCanvas.playerName = new StringBuffer().append(GameCanvas.playerName)
                    .append(this.pendingChar)
                    .toString();
            this.pendingChar = ' ';
            this.pendingKey = -1;
            if (GameCanvas.playerName.length() > 8) {
                this.nameFull = true;
            }
            GameCanvas.startTime = -1L;
            GameCanvas.needsRedraw = true;
        }
    }

    private void updateNameEntry() {
        GameCanvas.needsRedraw = true;
        if (!this.nameChoiceShown) {
            // Code 12 deletes.
            if (GameCanvas.keyCode != 12) {
                if (GameCanvas.keyCode == 18) {
                    // Accepting needs at least 3 characters; a pending letter is committed first.
                    if (GameCanvas.playerName.length() > 2) {
                        if (this.pendingKey != -1) {
                            this.charCycle = 0;
                            this.keyCharCount = 0;
                            GameCanvas.playerName = new StringBuffer()
                                    .append(GameCanvas.playerName)
                                    .append(this.pendingChar)
                                    .toString();
                        }
                        this.pendingChar = ' ';
                        this.nameStored = true;
                        this.stashName(true);
                        if (this.campaignMode) {
                            this.startQuiz();
                        } else {
                            this.releaseSplash();
                            this.setScreen(17);
                        }
                    }
                } else if (GameCanvas.keyCode == 19) {
                    // Back restores the stored name and returns to the choice if one is stored,
                    // else to the main menu.
                    setInputLock(3);
                    GameCanvas.playerName = this.defaultName;
                    this.charCycle = (this.keyCharCount = 0);
                    this.pendingChar = ' ';
                    this.pendingKey = -1;
                    this.nameFull = false;
                    if (this.nameStored) {
                        this.nameChoiceShown = true;
                        this.firstFrame = true;
                    } else {
                        this.setScreen(7);
                    }
                } else {
                    this.inputDigit(GameCanvas.keyCode);
                }
            } else if (GameCanvas.playerName.length() > 0) {
                // clear key: drop the pending character or the last committed one
                this.nameFull = false;
                if (this.pendingKey == -1) {
                    GameCanvas.playerName = GameCanvas.playerName.substring(0,
                            GameCanvas.playerName.length() - 1);
                }
                this.pendingKey = -1;
                this.pendingChar = ' ';
                this.charCycle = 0;
                // the next key looks up its own character count
                this.keyCharCount = 0;
            }
        } else if (GameCanvas.keyCode == 18 || GameCanvas.keyCode == 17
                || GameCanvas.keyCode == 6) {
            // Row 0 keeps the stored name and starts; row 1 clears it for entry.
            if (this.nameChoiceRow == 0) {
                this.nameStored = true;
                GameCanvas.playerName = this.defaultName;
                this.stashName(true);
                if (this.campaignMode) {
                    this.startQuiz();
                } else {
                    this.releaseSplash();
                    this.setScreen(17);
                }
            } else {
                setInputLock(3);
                GameCanvas.playerName = "";
                this.nameChoiceShown = false;
                this.nameFull = false;
                this.firstFrame = true;
            }
        } else if (GameCanvas.keyCode == 19) {
            this.setScreen(7);
        } else if (GameCanvas.keyCode == 13 || GameCanvas.keyCode == 14
                || GameCanvas.keyCode == 3 || GameCanvas.keyCode == 9) {
            if (this.nameChoiceRow == 0) {
                this.nameChoiceRow = 1;
            } else {
                this.nameChoiceRow = 0;
            }
        }
    }

    // multi-tap input: repeated presses of one key cycle through its characters
    private void inputDigit(final int digit) {
        if (this.nameFull) {
            return;
        }
        // A different letter key commits the pending letter first.
        if (this.pendingKey != digit && this.pendingKey > -1
                && digit >= 1 && digit <= 10) {
            this.keyCharCount = 0;
            GameCanvas.playerName = new StringBuffer().append(GameCanvas.playerName)
                    .append(this.pendingChar)
                    .toString();
            this.charCycle = 0;
            GameCanvas.startTime = -1L;
        }
        if (GameCanvas.playerName.length() >= 9) {
            this.pendingKey = -1;
            this.nameFull = true;
            return;
        }
        if (digit >= 1 && digit <= 10) {
            this.pendingKey = digit;
            GameCanvas.startTime = System.currentTimeMillis();
            // keyCharCount holds the length of the current key's character list. Zero means no cycle
            // is in progress, so the length is looked up afresh for a new key.
            if (this.keyCharCount == 0) {
                this.keyCharCount = GameCanvas.charTable[digit - 1].length;
                GameCanvas.frameCounter = 0;
            }
            // An index beyond the group falls back to its first letter.
            try {
                this.pendingChar = GameCanvas.charTable[digit
                        - 1][this.charCycle];
            } catch (Exception e) {
                this.pendingChar = GameCanvas.charTable[digit - 1][0];
            }
            ++this.charCycle;
            if (this.charCycle >= this.keyCharCount) {
                this.charCycle = 0;
            }
        }
    }

    private void releaseSplash() {
        this.splashImage = null;
    }

    private void startQuiz() {
        if (this.tablesInitialized) {
            GameCanvas.quizState = 1;
        } else {
            GameCanvas.quizState = 2;
            // Only the first call resets 40 entries of recentPicks1, recentPicks2 and recentPicks3 to -1, so
            // each array needs at least 40 slots. Later calls only pick the other quizState
            // value.
            for (int i = 0; i < 40; ++i) {
                GameCanvas.recentPicks1[i] = -1;
                GameCanvas.recentPicks2[i] = -1;
                GameCanvas.recentPicks3[i] = -1;
            }
            this.tablesInitialized = true;
            GameCanvas.messageLines = null;
        }
        this.setScreen(8);
    }

    private void paintLoading(Graphics graphics) {
        clearScreen(graphics);
        font.drawStringInBox(graphics, strings[51], 0, 281, 240, 0, 12, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(graphics, 42, 42);
        if (loadDelay++ < 0) {
            needsRedraw = true;
            return;
        }
        frameCounter++;
        if (frameCounter < 2) {
            needsRedraw = true;
            return;
        }
        // Frame 2 reloads fonts; frame 4 reloads the grid sheet and enters the quiz grid or the
        // main menu.
        if (frameCounter == 2) {
            loadFonts();
        } else if (frameCounter == 4) {
            openResource("/DNDE/ep");
            levelGridSprite = loadSprite(0, 0, null);
            closeResource();
            if (campaignMode) {
                int completed = 0;
                for (int level = 0; level < 20; level++) {
                    if (levelScores[level] != 0) {
                        completed++;
                    }
                }
                // Winning all 20 for the first time shows the about screen through quiz step 8.
                if (completed == 20 && completedCount != 20) {
                    completedCount = completed;
                    quizState = 8;
                } else {
                    quizState = 1;
                }
                setScreen(8);
                startLevelSelect();
            } else {
                setScreen(7);
            }
        }
        titleTrackEnded = false;
        autoRepeat = true;
        musicToggle = true;
        needsRedraw = true;
    }

    private void loadFonts() {
        if (scoreFont == null) {
            openResource("/DNDE/sf");
            scoreFont = loadSprite(0, 0, "\u00a30123456789,@.ABEGILMNOPR");
            loadSprite(1, 0, "\u00a30123456789,@.ABEGILMNOPR");
            closeResource();
            openResource("/DNDE/igms");
            smallFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
            closeResource();
        }
        if (boardSprite == null) {
            loadBoardSprites();
        }
    }

    private void loadBackdrop() {
        // Reloads the fonts too, so the menu backdrop always comes with its fonts.
        if (backdropSprite == null) {
            loadFonts();
            openResource("/DNDE/ab");
            backdropSprite = loadSprite(0, 0, null);
            closeResource();
        }
    }

    // draws the lock icon; the anchor bits move it like Graphics anchors do
    private static void drawLock(Graphics graphics, int x, int y, int anchor) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            // Bits 1 and 8 shift left by half or all of the width; 2 and 0x20 shift up by half or
            // all of the height.
            if ((anchor & 1) != 0) {
                x -= lockImage.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= lockImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= lockImage.getHeight() >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= lockImage.getHeight();
            }
            if (lockImage != null) {
                graphics.drawImage(lockImage, x, y, 0);
            }
            return;
        } catch (Exception e) {
            lockImage = null;
            return;
        }
    }

    private void stashName(boolean store) {
        // store copies playerName into defaultName; otherwise the reverse.
        if (store) {
            defaultName = playerName;
            return;
        }
        playerName = defaultName;
    }

    // moves to the next level in the row that has no score yet, or on to the next row
    private void advanceToNextCell(int row, int column) {
        int nextColumn;
        // After column 4 the scan wraps to column 0.
        if (column + row * 5 + 1 > row * 5 + 4) {
            nextColumn = 0;
        } else {
            nextColumn = column + 1;
        }
        if (levelScores[nextColumn + row * 5] == 0) {
            quizLevel = row * 5 + nextColumn + 1;
            gridColumn = nextColumn;
            gridRow = row;
            return;
        }
        // Back on the current cell, every level in the row is scored, so the cursor moves down a
        // row, or stays on level 20 in the last row.
        if (gridRow == row && gridColumn == nextColumn) {
            if (row == 3) {
                quizLevel = 20;
                gridColumn = 4;
                gridRow = 3;
                return;
            }
            quizLevel = (row + 1) * 5 + 1;
            gridColumn = 0;
            gridRow = row + 1;
            return;
        }
        advanceToNextCell(row, nextColumn);
    }

    private void recordScore() {
        if (campaignMode) {
            // A level counts when the result in pounds reaches its prize and at least matches the
            // stored score.
            if (winnings / 100 >= levelPrizes[quizLevel - 1] && winnings / 100 >= levelScores[quizLevel - 1]) {
                levelScores[quizLevel - 1] = winnings / 100;
            }
            if (levelScores[quizLevel - 1] != 0 && completedCount != 20) {
                advanceToNextCell(gridRow, gridColumn);
            }
        }
        // A pound or more adds whole pounds; smaller amounts collect, so 50 then 60 pence leave 10
        // and add one pound.
        if (winnings >= 100) {
            totalWinnings += winnings / 100;
        } else {
            penceRemainder += winnings;
            if (penceRemainder >= 100) {
                penceRemainder -= 100;
                totalWinnings += 1L;
            }
        }
        // The first result sets both best and worst.
        if (dealAccepted) {
            if (worstDealResult == 0 && worstDealResult == 0) {
                bestDealResult = winnings;
                worstDealResult = winnings;
            } else if (winnings > bestDealResult) {
                bestDealResult = winnings;
            } else if (winnings < worstDealResult) {
                worstDealResult = winnings;
            }
        } else if (bestResult == 0 && bestResult == 0) {
            bestResult = winnings;
            worstResult = winnings;
        } else if (winnings > bestResult) {
            bestResult = winnings;
        } else if (winnings < worstResult) {
            worstResult = winnings;
        }
        stashName(true);
    }

    // writes the value into eight bytes starting at offset and returns the next offset
    private static int writeValue(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        buffer[offset++] = (byte) (value >>> 16 & 0xff);
        buffer[offset++] = (byte) (value >>> 24 & 0xff);
        buffer[offset++] = (byte) (value >>> 32 & 0xff);
        buffer[offset++] = (byte) (value >>> 40 & 0xff);
        buffer[offset++] = (byte) (value >>> 48 & 0xff);
        buffer[offset++] = (byte) (value >>> 56 & 0xff);
        return offset;
    }

    private static int readValue(byte[] buffer, int offset) {
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset++] & 0xff) << 24
                | (buffer[offset++] & 0xff) << 32 | (buffer[offset++] & 0xff) << 40 | (buffer[offset++] & 0xff) << 48 | (buffer[offset] & 0xff) << 56;
    }

    private void accessRecords(boolean save) {
        // Opens the store, creating it if needed, runs the load or save, then closes it; failures
        // are ignored.
        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
        } catch (Exception e) {}
        if (save) {
            saveRecords();
        } else {
            loadRecords();
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void saveRecords() {
        try {
            // Record 1 holds 20 values of 8 bytes, 160 bytes; it is added when the store is empty,
            // else replaced.
            byte[] data = new byte[160];
            int offset = 0;
            for (int index = 0; index < 20; index++) {
                offset = writeValue(data, offset, playerScores[index]);
            }
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
                return;
            }
            recordStore.setRecord(1, data, 0, data.length);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void loadRecords() {
        try {
            // With an empty store, playerScores keeps whatever it held before.
            if (recordStore.getNumRecords() == 0) {
                return;
            }
            byte[] record = recordStore.getRecord(1);
            int offset = 0;
            for (int index = 0; index < 20; index++) {
                playerScores[index] = readValue(record, offset);
                offset += 8;
            }
            if (recordStore.getNumRecords() < 2) {
                return;
            }
            // Record 2, when present, holds the name as UTF.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(2)));
            defaultName = in.readUTF();
            // A stored name is offered to keep or change at the next name entry.
            nameStored = defaultName.length() > 0;
            if (recordStore.getNumRecords() < 3) {
                return;
            }
            in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
            for (int index = 0; index < 20; index++) {
                levelScores[index] = in.readInt();
            }
            totalWinnings = in.readLong();
            penceRemainder = in.readInt();
            bestDealResult = in.readInt();
            worstDealResult = in.readInt();
            bestResult = in.readInt();
            worstResult = in.readInt();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // The state kept between plays: the last results (record 1) and the player's name (record 2).
    private void saveState() {
        // A call while the game boots hides it before the records are read: saving then would
        // overwrite them with the empty tables.
        if (!recordsRead) {
            return;
        }
        accessRecords(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeUTF(defaultName);
        } catch (Exception e) {}
        writeRecord(2, bytes.toByteArray());
    }

    // The progress made in the box game: the best result of each quiz level and the statistics
    // (record 3).
    private void saveProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Record 3: 20 ints, one long and five ints, read back in the same order by
            // loadRecords.
            for (int index = 0; index < 20; index++) {
                out.writeInt(levelScores[index]);
            }
            out.writeLong(totalWinnings);
            out.writeInt(penceRemainder);
            out.writeInt(bestDealResult);
            out.writeInt(worstDealResult);
            out.writeInt(bestResult);
            out.writeInt(worstResult);
        } catch (Exception e) {}
        writeRecord(3, bytes.toByteArray());
    }

    // Writes record id of the store, adding empty records before it where the store has fewer.
    private void writeRecord(int id, byte[] data) {
        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
            while (recordStore.getNumRecords() < id) {
                recordStore.addRecord(null, 0, 0);
            }
            recordStore.setRecord(id, data, 0, data.length);
        } catch (Exception e) {}
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {}
        recordStore = null;
    }

    private void paintTitle(Graphics graphics) {
        clearScreen(graphics);
        if (logoSprite == null) {
            openResource("/DNDE/gl");
            logoSprite = loadSprite(0, 0, null);
            closeResource();
        }
        logoSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        needsRedraw = true;
    }

    private void paintLogo(Graphics graphics) {
        clearScreen(graphics);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void paintDisclaimer(Graphics graphics) {
        // Wrapping the text also restarts the 5 s timer.
        clearScreen(graphics);
        if (messageLines == null) {
            messageLines = font.wrapText(strings[53], 240);
            startTime = System.currentTimeMillis();
        }
        drawCenteredLines(graphics, messageLines, 12, 4, font, false);
    }

    // draws the lines centred on the screen, left-aligned instead when leftAligned is set
    private void drawCenteredLines(Graphics graphics, String[] lines, int lineHeight, int spacing, BitmapFont font, boolean leftAligned) {
        int y;
        // Three lines with 12 + 4 spacing start at 160 - 16 - 6 = 138.
        if (lines.length % 2 == 1) {
            y = 160 - ((lines.length - 1) * (lineHeight + spacing) >> 1) - (lineHeight >> 1);
        } else {
            y = 160 - (lines.length * (lineHeight + spacing) >> 1);
        }
        for (int line = 0; line < lines.length; line++) {
            // A trailing space is cut before drawing.
            if (lines[line].length() > 0 && lines[line].charAt(lines[line].length() - 1) == ' ') {
                lines[line] = lines[line].substring(0, lines[line].length() - 1);
            }
            // On the quiz win result the first line is replaced by the blinking celebration mark.
            if (gameMode == 8 && quizState == 6 && quizWon && line == 0) {
                if (blinkCounter < 5) {
                    celebrationSprite.drawFrame(graphics, 0, 120, y - 5, 0, 0, 0);
                } else {
                    celebrationSprite.drawFrame(graphics, 1, 120, y - 5, 0, 0, 0);
                }
            } else {
                font.drawStringInBox(graphics, lines[line], leftAligned ? 4 : 0, y, 240, 320, lineHeight, leftAligned ? Graphics.LEFT | Graphics.TOP : Graphics.HCENTER | Graphics.TOP);
            }
            // The step uses 12 plus spacing, whatever lineHeight was passed.
            y += 12 + spacing;
        }
    }

    private void paintSoundHint(Graphics graphics) {
        clearScreen(graphics);
        if (messageLines == null) {
            messageLines = font.wrapText(strings[52], 240);
            startTime = System.currentTimeMillis();
        }
        drawCenteredLines(graphics, messageLines, 12, 4, font, false);
    }

    private void paintSoundQuestion(Graphics graphics) {
        clearScreen(graphics);
        font.drawStringInBox(graphics, strings[24], 0, 0, 240, 320, 12, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(graphics, 43, 44);
    }

    // plays the logo animation once, then blinks the prompt under the logo
    private void paintIntro(Graphics graphics) {
        if (firstFrame) {
            // Frames 1 to 5 play once, then the prompt shows for 5 of every 11 paints.
            if (frameCounter++ < 5) {
                logoSprite.drawFrame(graphics, frameCounter, 120, 160, 0, 0, 0);
            } else {
                firstFrame = false;
                frameCounter = 0;
            }
        } else {
            logoSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
            if (frameCounter++ < 5) {
                if (titlePrompt == null) {
                    titlePrompt = strings[50];
                }
                font.drawString(graphics, titlePrompt, 120 - (font.stringWidth(titlePrompt) >> 1), 250);
            } else if (frameCounter > 10) {
                frameCounter = 0;
            }
        }
        drawSoftKeys(graphics, 42, 42);
        updateTitleMusic();
        needsRedraw = true;
    }

    private void updateTitleMusic() {
        // Restarts track 3 in modes 6 and 7 when it is not playing; musicToggle makes it act only
        // on every second call.
        if ((gameMode == 7 || gameMode == 6) && trackPlaying != 3 && autoRepeat) {
            if (musicToggle) {
                titleTrackEnded = false;
                musicToggle = false;
                playTrack(3);
                return;
            }
            musicToggle = true;
        }
    }

    private void paintQuizState(Graphics graphics) {
        switch (quizState) {
            case 1:
                paintLevelMenu(graphics);
                return;
            case 2:
                paintQuizDialog(graphics);
                return;
            case 3:
                paintLevelIntro(graphics);
                return;
            case 4:
                paintLevelLoading(graphics);
                return;
            case 5:
                paintQuiz(graphics);
                return;
            case 6:
                paintQuizResult(graphics);
                return;
            case 7:
                paintQuizSummary(graphics);
                return;
            case 8:
                openAbout();
                break;
            default:
                break;
        }
    }

    private void updateQuizState() {
        switch (quizState) {
            case 1:
                handleLevelMenuKey();
                return;
            case 2:
                handleDialogKey();
                return;
            case 3:
                handleLevelIntroKey();
                return;
            case 5:
                handleQuizKey();
                return;
            case 6:
                handleQuizResultKey();
                return;
            case 7:
                handleQuizSummaryKey();
                break;
            default:
                break;
        }
    }

    private void paintQuizDialog(Graphics graphics) {
        clearScreen(graphics);
        drawMenuBackdrop(graphics);
        if (messageLines == null) {
            messageLines = font.wrapText(quizIntroStrings[0], 240);
        }
        drawCenteredLines(graphics, messageLines, 12, 4, font, false);
        drawSoftKeys(graphics, 38, 37);
    }

    private void handleDialogKey() {
        // Select goes to the grid; back returns to the main menu; scrolling stops 16 lines before
        // the end.
        if (keyCode != 18 && keyCode != 17 && keyCode != 6) {
            if (keyCode == 19) {
                setScreen(7);
                needsRedraw = true;
                quizIntroStrings = null;
                scrollLine = 0;
                return;
            }
            if (keyCode != 9 && keyCode != 14) {
                if (keyCode == 3 || keyCode == 13) {
                    if (scrollLine > 0) {
                        scrollLine--;
                    }
                    needsRedraw = true;
                }
                return;
            }
            if (scrollLine + 16 < messageLines.length) {
                scrollLine++;
            }
            needsRedraw = true;
            return;
        }
        quizState = 1;
        needsRedraw = true;
        quizIntroStrings = null;
        scrollLine = 0;
    }

    private void paintLevelIntro(Graphics graphics) {
        if (messageLines == null) {
            // The text states that count - 1 of the level's count questions must be right.
            int count = questionKinds[quizLevel - 1].length;
            messageLines = font.wrapText(new StringBuffer().append(strings[180]).append(" ").append(count - 1).append(" ").append(strings[181])
                    .append(" ").append(count).append(" ").append(strings[182]).toString(), 240);
        }
        clearScreen(graphics);
        drawMenuBackdrop(graphics);
        drawCenteredLines(graphics, messageLines, 12, 4, font, false);
        drawSoftKeys(graphics, 38, 37);
    }

    private static void handleLevelIntroKey() {
        if (keyCode != 18 && keyCode != 17 && keyCode != 6) {
            if (keyCode == 19) {
                quizState = 1;
                needsRedraw = true;
            }
            return;
        }
        messageLines = null;
        quizState = 4;
        needsRedraw = true;
    }

    // loads the level one step per frame while the progress bar advances
    private void paintLevelLoading(Graphics graphics) {
        clearScreen(graphics);
        font.drawStringInBox(graphics, strings[193], 0, 281, 240, 0, 12, Graphics.HCENTER | Graphics.VCENTER);
        needsRedraw = true;
        // One step per frame from 2 to 8; step 8 starts the questions with the banner.
        switch (frameCounter++) {
            case 2:
                messageLines = null;
                loadProgress = 40;
                releaseMenuResources();
                quizStrings = loadStringTable("/DNDE/minigame_2.str");
                break;
            case 3:
                loadProgress = 50;
                openResource("/DNDE/mf");
                quizFont = loadSprite(0, 0,
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\u00d4\"");
                closeResource();
                // The heading and the per-level descriptions follow the 8 * 150 = 1200 question
                // strings. quizLevel must be 1..20 for the description index.
                winText = quizStrings[1200];
                loseText = quizStrings[1201 + (quizLevel - 1)];
                break;
            case 4:
                {
                    loadProgress = 60;
                    awaitingAnswer = true;
                    answerCorrect = false;
                    int level = quizLevel - 1;
                    int count = questionKinds[level].length;
                    questionIds = new int[count];
                    questionCount = count;
                    questionIndex = 0;
                    correctCount = 0;
                    wrongAnswers = 0;
                    selectedAnswer = 1;
                    questionLines = new String[questionCount][];
                    answerTexts = new String[questionCount][4];
                    // Kind 1 draws from 80 items, kind 2 from 64, kind 3 from 56.
                    int[] picksC = pickQuestions(count, 80, recentPicks1, recentCount1);
                    int[] picksD = pickQuestions(count, 64, recentPicks2, recentCount2);
                    int[] picksE = pickQuestions(count, 56, recentPicks3, recentCount3);
                    int usedC = 0;
                    int usedD = 0;
                    int usedE = 0;
                    for (int question = 0; question < count; question++) {
                        if (questionKinds[level][question] == 1) {
                            // Items sit in blocks 150 strings apart: kind 1 pick 23 gives 2*150 +
                            // 3 = 303, kind 2 pick 17 gives 311.
                            questionIds[question] = picksC[usedC] / 10 * 150 + picksC[usedC] % 10;
                            // Each pick is remembered, and the oldest drops out once 40 are held.
                            if (recentCount1 < 40) {
                                recentPicks1[recentCount1] = picksC[usedC];
                                recentCount1++;
                            } else {
                                for (int slot = 0; slot < 39; slot++) {
                                    recentPicks1[slot] = recentPicks1[slot + 1];
                                }
                                recentPicks1[39] = picksC[usedC];
                            }
                            usedC++;
                        } else if (questionKinds[level][question] == 2) {
                            questionIds[question] = picksD[usedD] / 8 * 150 + picksD[usedD] % 8 + 10;
                            if (recentCount2 < 40) {
                                recentPicks2[recentCount2] = picksD[usedD];
                                recentCount2++;
                            } else {
                                for (int slot = 0; slot < 39; slot++) {
                                    recentPicks2[slot] = recentPicks2[slot + 1];
                                }
                                recentPicks2[39] = picksD[usedD];
                            }
                            usedD++;
                        } else if (questionKinds[level][question] == 3) {
                            questionIds[question] = picksE[usedE] / 7 * 150 + picksE[usedE] % 7 + 10 + 8;
                            if (recentCount3 < 40) {
                                recentPicks3[recentCount3] = picksE[usedE];
                                recentCount3++;
                            } else {
                                for (int slot = 0; slot < 39; slot++) {
                                    recentPicks3[slot] = recentPicks3[slot + 1];
                                }
                                recentPicks3[39] = picksE[usedE];
                            }
                            usedE++;
                        }
                    }
                    questionKeys = new int[count];
                    answerKeys = new int[count];
                    correctAnswers = new int[count];
                    for (int question = 0; question < count; question++) {
                        questionKeys[question] = questionIds[question];
                        // Answers start at block + 25, five strings per question: four answers
                        // then the correct number; question 303 has answers 340 to 343 and its
                        // number at 344.
                        int column = questionIds[question] % 150;
                        answerKeys[question] = 25 + questionIds[question] - column + column * 5;
                        correctAnswers[question] = Integer.parseInt(quizStrings[answerKeys[question] + 4].trim());
                        questionLines[question] = quizFont.wrapText(quizStrings[questionKeys[question]], 210);
                        answerTexts[question][0] = quizStrings[answerKeys[question]];
                        answerTexts[question][1] = quizStrings[answerKeys[question] + 1];
                        answerTexts[question][2] = quizStrings[answerKeys[question] + 2];
                        answerTexts[question][3] = quizStrings[answerKeys[question] + 3];
                    }
                    break;
                }
            case 5:
                loadProgress = 70;
                // The question table is dropped once its texts are copied.
                quizStrings = null;
                openResource("/DNDE/qu");
                quizSprite = loadSprite(0, 0, null);
                closeResource();
                break;
            case 6:
                {
                    loadProgress = 80;
                    openResource("/DNDE/igmus");
                    loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:");
                    closeResource();
                    messageLines = null;
                    break;
                }
            case 7:
                loadProgress = 100;
                openResource("/DNDE/ab");
                backdropSprite = loadSprite(0, 0, null);
                closeResource();
                break;
            case 8:
                loadProgress = 100;
                quizState = 5;
                quizActive = true;
                bannerShown = true;
                bannerOpening = true;
                bannerHalfHeight = 0;
                break;
            default:
                break;
        }
        drawProgressBar(graphics);
        drawSoftKeys(graphics, 42, 42);
    }

    private void paintLevelMenu(Graphics g) {
        if (levelGridSprite == null) {
            openResource("/DNDE/ep");
            levelGridSprite = loadSprite(0, 0, null);
            closeResource();
        }
        int x = 0;
        int y = 0;
        clearScreen(g);
        drawMenuBackdrop(g);

        String title = strings[175];
        font.drawString(g, title, 120 - (font.stringWidth(title) >> 1), 38);

        // The won amount of the cursor's level shows at the bottom.
        if (levelScores[cellNumber(gridRow, gridColumn) - 1] != 0) {
            String won = strings[176] + " " + groupDigits("\u00a3" + levelScores[cellNumber(gridRow, gridColumn) - 1]);
            font.drawString(g, won, 240 - font.stringWidth(won) >> 1, 270);
        }

        firstFrame = false;

        for (int q = 0; q < 4; q++) {
            // Rows up to unlockedRows are open; later rows draw the locked frame.
            if (unlockedRows >= q) {
                for (int i = 0; i < 5; i++) {
                    if (levelScores[i + q * 5] != 0) {
                        g.setColor(wonColors[0]);
                        g.fillRect(41 + x + 2, 88 + y + 2, 26, 26);
                        levelGridSprite.drawFrame(g, 2, 41 + x, 88 + y, 0, 0, 0);
                    } else {
                        g.setColor(-13429941);
                        g.fillRect(41 + x, 88 + y, 30, 30);
                    }

                    levelGridSprite.drawFrame(g, 1, 41 + x, 88 + y, 0, 0, 0);
                    levelGridSprite.drawFrame(g, 10 + cellNumber(q, i) - 1, 41 + x, 88 + y, 0, 0, 0);
                    x += 32;
                }
            } else {
                g.setColor(-13364404);
                g.fillRect(43, 88 + y, 154, 30);
                levelGridSprite.drawFrame(g, 0, 120, 88 + y, 0, 0, 0);
            }
            x = 0;
            y += 38;
        }
        if (cellNumber(gridRow, gridColumn) - 1 <= (unlockedRows + 1) * 5) {
            drawSoftKeys(g, 36, 37);
        } else {
            drawSoftKeys(g, 42, 37);
        }
        int cellX = gridColumn * 32;
        int cellY = gridRow * 38;
        cursorFrame = nextFrame(6, 9, cursorFrame);
        colorFrame = bounceFrame(colorFrame);

        if (levelScores[cellNumber(gridRow, gridColumn) - 1] != 0) {
            g.setColor(wonColors[colorFrame - 1]);
            g.fillRect(41 + cellX + 2, 88 + cellY + 2, 26, 26);
            levelGridSprite.drawFrame(g, 2, 41 + cellX, 88 + cellY, 0, 0, 0);
        } else {
            g.setColor(cursorColors[colorFrame - 1]);
            g.fillRect(41 + cellX + 2, 88 + cellY + 2, 26, 26);
        }
        levelGridSprite.drawFrame(g, 6 + cursorFrame, 41 + cellX, 88 + cellY, 0, 0, 0);
        levelGridSprite.drawFrame(g, 10 + cellNumber(gridRow, gridColumn) - 1, 41 + cellX, 88 + cellY, 0, 0, 0);
        needsRedraw = true;
    }

    // Advances the frame every third call and wraps it to 0 once start + frame passes max.
    private int nextFrame(int start, int max, int frame) {
        // With start 6 and max 9 the frame runs 0 to 3.
        if (cursorTicks++ > 1) {
            cursorTicks = 0;
            frame++;
            if (start + frame > max) {
                frame = 0;
            }
        }
        return frame;
    }

    /**
     * @return The 1-based number of the grid cell at this row and column, the row wrapping round.
     */
    private static int cellNumber(int row, int col) {
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }
        // Row 1, column 2 gives 20 - 15 + 3 = 8.
        return 20 - (4 - row) * 5 + col + 1;
    }

    private void handleLevelMenuKey() {
        switch (keyCode) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
                // Key sequences that reveal the answers or unlock every row of the grid
                if (!showAnswers) {
                    if (answerCheat[answerCheatPos] == keyCode) {
                        answerCheatPos++;
                        if (answerCheatPos >= answerCheat.length) {
                            showAnswers = true;
                        }
                    } else {
                        answerCheatPos = 0;
                    }
                }
                if (!allUnlocked) {
                    if (unlockCheat[unlockCheatPos] == keyCode) {
                        unlockCheatPos++;
                        if (unlockCheatPos >= unlockCheat.length) {
                            allUnlocked = true;
                            unlockedRows = 3;
                        }
                    } else {
                        unlockCheatPos = 0;
                    }
                }
                return;

            case 3:
            case 13:
                quizLevel = cellNumber(gridRow - 1, gridColumn);
                // Moving into a locked row is refused.
                if (quizLevel > (unlockedRows + 1) * 5) {
                    return;
                } else {
                    gridRow--;
                    if (gridRow < 0) {
                        gridRow = 3;
                    }
                    answerCheatPos = 0;
                }
                break;

            case 5:
            case 15:
                gridColumn--;
                if (gridColumn < 0) {
                    gridColumn = 4;
                }
                answerCheatPos = 0;
                break;

            case 6:
            case 17:
            case 18:
                // Select on an open level shows its intro.
                quizLevel = cellNumber(gridRow, gridColumn);
                if (quizLevel > (unlockedRows + 1) * 5) {
                    return;
                } else {
                    frameCounter = 0;
                    loadProgress = 0;
                    messageLines = null;
                    quizState = 3;
                    answerCheatPos = 0;
                }
                break;

            case 7:
            case 16:
                gridColumn++;
                if (gridColumn > 4) {
                    gridColumn = 0;
                }
                answerCheatPos = 0;
                break;

            case 9:
            case 14:
                quizLevel = cellNumber(gridRow + 1, gridColumn);
                if (quizLevel > (unlockedRows + 1) * 5) {
                    return;
                } else {
                    gridRow++;
                    if (gridRow > 3) {
                        gridRow = 0;
                    }
                    answerCheatPos = 0;
                }
                break;

            case 19:
                gridRow = 0;
                gridColumn = 0;
                setScreen(7);
                answerCheatPos = 0;
                break;

            default:
                return;
        }
        // Any handled key other than the sequence keys resets the unlock sequence.
        unlockCheatPos = 0;
    }

    private static int[] pickQuestions(int count, int range, int[] exclude, int excludeCount) {
        // Draws count distinct values below range that are not among the first excludeCount
        // entries of exclude, so enough free values must exist for it to end.
        int[] result = new int[count];
        int picked = 0;
        boolean chosen = false;

        while (!chosen) {
            boolean isValid = true;
            int candidate = Math.abs(random.nextInt() % range);
            if (picked != 0) {
                for (int k = 0; k < picked; k++) {
                    if (result[k] == candidate) {
                        isValid = false;
                        break;
                    }
                    for (int l = 0; l < excludeCount; l++) {
                        if (exclude[l] == candidate) {
                            isValid = false;
                            break;
                        }
                    }
                }
            } else {
                for (int m = 0; m < excludeCount; m++) {
                    if (exclude[m] == candidate) {
                        isValid = false;
                        break;
                    }
                }
            }

            if (isValid) {
                result[picked] = candidate;
                picked++;
                if (picked > count - 1) {
                    chosen = true;
                }
            }
        }
        return result;
    }

    private void paintQuiz(Graphics g) {
        clearScreen(g);
        if (this.quizBackdrop != null) {
            g.drawImage(this.quizBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawQuizBackdrop(g);
        }
        // bannerShown means the numbered banner between questions is showing instead of the
        // question.
        if (!this.bannerShown) {
            // Question box with its text and, when enabled, the correct answer.
            g.setColor(196, 33, 0);
            g.fillRect(8, 14, 224, 88);
            this.quizSprite.drawFrame(g, 0, 8, 14, 0, 0, 0);
            drawQuestionText(g, this.questionLines[this.questionIndex], 8 + 7, 14 + 7);
            if (this.showAnswers) {
                g.setColor(-1);
                g.drawString(this.correctAnswers[this.questionIndex] + "", 1, 1, Graphics.TOP | Graphics.LEFT);
            }
            int answer = this.selectedAnswer;
            int currentQuestion = this.questionIndex;
            // The selected row flashes through bandColors while answering; afterwards
            // updateFlashing colours it.
            if (this.awaitingAnswer) {
                colorFrame = bounceFrame(colorFrame);
                g.setColor(bandColors[colorFrame - 1]);
                g.fillRect(answerRowX[answer - 1], answerRowY[answer - 1], 230, 32);
            } else {
                g.setColor(0, 68, 196);
                g.fillRect(answerRowX[answer - 1], answerRowY[answer - 1], 230, 32);
                updateFlashing(g);
            }
            for (int i = 0; i < 4; i++) {
                if (answer - 1 != i) {
                    g.setColor(0, 68, 196);
                    g.fillRect(answerRowX[i], answerRowY[i], 230, 32);
                }
                this.quizSprite.drawFrame(g, 12, answerMarkerX[i], answerRowY[i], 0, 0, 0);
                this.quizSprite.drawFrame(g, this.markerFrame, answerRowX[answer - 1], answerRowY[answer - 1], 0, 0, 0);
                this.quizFont.drawString(g, this.answerTexts[currentQuestion][i].trim(), 10, answerRowY[i] + 11);
            }
            // pointerFrame alternates 0 and 1.
            this.pointerFrame++;
            if (10 + this.pointerFrame > 11) {
                this.pointerFrame = 0;
            }
            this.quizSprite.drawFrame(g, 10 + this.pointerFrame, answerMarkerX[answer - 1], answerRowY[answer - 1], 0, 0, 0);
            drawSoftKeys(g, 36, 40);
            blinkOnAnimTicks();
        } else {
            g.setColor(0);
            g.fillRect(0, this.bannerY - this.bannerHalfHeight, 240, this.bannerHalfHeight * 2);
            g.setColor(-867764);
            g.drawLine(0, this.bannerY - this.bannerHalfHeight, 240, this.bannerY - this.bannerHalfHeight);
            g.drawLine(0, this.bannerY + this.bannerHalfHeight, 240, this.bannerY + this.bannerHalfHeight);
            if (!this.bannerOpening) {
                font.drawString(g, strings[191] + " " + (this.questionIndex + 1),
                        240 - font.stringWidth(strings[191] + " " + (this.questionIndex + 1)) >> 1, 154);
                this.markerFrame = 12;
                drawSoftKeys(g, 38, 40);
            } else if (this.bannerHalfHeight < 13) {
                this.bannerHalfHeight += 2;
            } else {
                this.bannerOpening = false;
            }
        }
        needsRedraw = true;
    }

    private void drawQuestionText(Graphics g, String[] labels, int x, int y) {
        drawWrappedText(g, labels, new int[]{x, y, 210, 74}, 10, 3, this.quizFont);
    }

    private void handleQuizKey() {
        if (this.awaitingAnswer && !this.bannerOpening) {
            // On the banner, select shows the question and back opens the in-game menu.
            if (this.bannerShown && !this.bannerOpening) {
                if (keyCode != 6 && keyCode != 17 && keyCode != 18) {
                    if (keyCode == 19) {
                        this.selection = 17;
                        gameMode = 21;
                    }
                    return;
                }
                this.bannerShown = false;
                return;
            }
            switch (keyCode) {
                case 3:
                case 13:
                    moveAnswer(-1);
                    break;
                case 4:
                    if (this.questionScroll > 0) {
                        this.questionScroll--;
                    }
                    break;
                case 6:
                case 17:
                case 18: {
                    int correct = this.correctAnswers[this.questionIndex];
                    this.awaitingAnswer = false;
                    frameCounter = 0;
                    minDistance = 0;
                    if (correct == this.selectedAnswer) {
                        this.answerCorrect = true;
                        flashColors = winPalette;
                        this.markerFrame = 9;
                        playTrack(4);
                        break;
                    }
                    flashColors = losePalette;
                    playTrack(5);
                    this.markerFrame = 8;
                    this.answerCorrect = false;
                    break;
                }
                case 9:
                case 14:
                    moveAnswer(1);
                    break;
                case 10:
                    // Scrolling down stops once the last five lines are shown, keeping
                    // questionScroll + 5 within the line count.
                    if (this.questionScroll + 5 < this.questionLines[this.questionIndex].length) {
                        this.questionScroll++;
                    }
                    break;
                case 19:
                    this.selection = 17;
                    gameMode = 21;
                    break;
                default:
                    break;
            }
            needsRedraw = true;
        }
    }

    private void moveAnswer(int dy) {
        // Wraps between 1 and 4.
        this.selectedAnswer += dy;
        if (this.selectedAnswer > 4) {
            this.selectedAnswer = 1;
            return;
        } else if (this.selectedAnswer < 1) {
            this.selectedAnswer = 4;
            return;
        } else {
            return;
        }
    }

    /**
     * area holds x, y, width and height of the text box. lineHeight is the line height and gap the
     * spacing between lines.
     */
    private void drawWrappedText(Graphics g, String[] textLines, int[] area, int lineHeight, int gap, BitmapFont sprite) {
        int x = area[0];
        int y = area[1];
        int count = textLines.length;
        // At most five lines are drawn, starting at questionScroll.
        if (count > 5) {
            count = 5;
        }
        // Centres the block vertically. With a height of 74, lineHeight 10 and gap 3: three lines start
        // 37 - 13 - 5 = 19 down, two lines start 37 - 13 + 1 = 25 down.
        if (count % 2 == 1) {
            y += (area[3] >> 1) - ((count - 1) * (lineHeight + gap) >> 1) - (lineHeight >> 1);
        } else {
            y += (area[3] >> 1) - (count * (lineHeight + gap) >> 1) + (gap >> 1);
        }

        for (int line = this.questionScroll; line < this.questionScroll + count; line++) {
            sprite.drawStringInBox(g, textLines[line], x, y, area[2], area[3], lineHeight, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight + gap;
        }

        if (this.questionScroll + 5 < textLines.length) {
            this.quizFont.drawAnimFrame(g, 1, 0, 112, 86, 0, 0, 0);
        }
        if (this.questionScroll > 0) {
            this.quizFont.drawAnimFrame(g, 1, 1, 112, 17, 0, 0, 0);
        }
    }

    private void updateFlashing(Graphics g) {
        // Alternates the two flash colours on the chosen row; once the step passes 5 the answer is
        // settled.
        if (minDistance <= 5) {
            int color = flashColors[0];
            if (minDistance % 2 == 0) {
                color = flashColors[1];
            }
            g.setColor(color);
            g.fillRect(answerRowX[this.selectedAnswer - 1], answerRowY[this.selectedAnswer - 1], 230, 32);
        } else {
            this.selectedAnswer = 1;
            minDistance = 0;
            this.awaitingAnswer = true;
            this.markerFrame = 12;
            this.questionScroll = 0;
            // A level is won when all but one answer are right; a second wrong answer or the last
            // question ends it lost.
            if (this.answerCorrect) {
                this.correctCount++;
                if (this.correctCount >= this.questionCount - 1) {
                    this.quizWon = true;
                    quizState = 6;
                } else if (this.questionIndex >= this.questionCount - 1) {
                    this.quizWon = false;
                    quizState = 6;
                } else {
                    this.questionIndex++;
                    this.bannerShown = true;
                    this.bannerOpening = true;
                    this.bannerHalfHeight = 0;
                }
            } else {
                wrongAnswers++;
                if (this.questionIndex < this.questionCount - 1 && wrongAnswers < 2) {
                    this.questionIndex++;
                    this.bannerShown = true;
                    this.bannerOpening = true;
                    this.bannerHalfHeight = 0;
                } else {
                    this.quizWon = false;
                    quizState = 6;
                }
            }
            this.answerCorrect = false;
        }
        // minDistance advances every fourth call, so the flash lasts 24 frames before the answer
        // resolves.
        if (frameCounter++ > 2) {
            minDistance++;
            frameCounter = 0;
        }
        blinkPhase = 0;
    }

    private void paintQuizResult(Graphics g) {
        if (messageLines == null) {
            String text;
            if (this.quizWon) {
                text = this.winText;
                releaseQuizImages();
                openResource("/DNDE/c");
                celebrationSprite = loadSprite(0, 0, null);
                closeResource();
            } else {
                text = this.loseText;
            }
            messageLines = font.wrapText(text, 240);
        }
        clearScreen(g);
        drawMenuBackdrop(g);

        if (this.quizWon) {
            for (int q = 0; q < 10; q++) {
                for (int j = 0; j < 10; j++) {
                    g.setColor(sparkleColors[j]);
                    g.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0,
                            360);
                }
            }
            if (blinkCounter++ > 10) {
                blinkCounter = 0;
            }
        }
        drawCenteredLines(g, messageLines, 12, 4, font, false);
        drawSoftKeys(g, 38, 40);
        needsRedraw = true;
    }

    private void handleQuizResultKey() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18:
                messageLines = null;
                // A win goes to screen 7 and keeps backdropSprite. A loss returns to screen 1, drops
                // backdropSprite and redraws the grid from its first frame.
                if (this.quizWon) {
                    quizState = 7;
                    celebrationSprite = null;
                    releaseQuizImages();
                } else {
                    quizState = 1;
                    this.firstFrame = true;
                    celebrationSprite = null;
                    this.backdropSprite = null;
                    releaseQuizImages();
                }
                break;
            case 19:
                this.selection = 17;
                gameMode = 21;
                break;
            default:
                break;
        }

        needsRedraw = true;
    }

    private void releaseQuizImages() {
        this.quizBackdrop = null;
        this.quizSprite = null;
        quizStrings = null;
        this.quizFont = null;
    }

    private void paintQuizSummary(Graphics g) {
        if (messageLines == null) {
            // quizLevel is 1-based, as returned by cellNumber.
            String text = strings[189] + " " + formatCurrency(groupDigits("\u00a3" + levelPrizes[quizLevel - 1]))
                    + strings[190];
            messageLines = font.wrapText(text, 240);
        }
        clearScreen(g);
        drawMenuBackdrop(g);
        drawCenteredLines(g, messageLines, 12, 4, font, false);
        drawSoftKeys(g, 38, 40);
    }

    private void handleQuizSummaryKey() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18:
                // Winning a level leads to the box game loader, screen 17.
                loadProgress = 0;
                this.quizBackdrop = null;
                this.quizSprite = null;
                quizStrings = null;
                this.quizFont = null;
                setScreen(17);
                // Assigned after setScreen(17), so loadProgress holds 10 whatever setScreen left in it.
                loadProgress = 10;
                this.quizActive = false;
                break;
            case 19:
                this.selection = 17;
                gameMode = 21;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    private void openAbout() {
        setScreen(15);
        needsRedraw = true;
    }

    // Packed resource file: a 16-bit entry count, then 32-bit little-endian offsets, then the entry data.
    private static void openResource(String s) {
        try {
            resourceStream = "".getClass().getResourceAsStream(s);
            // Count and offsets are little-endian, and entry i holds the bytes between offsets i
            // and i + 1.
            resourceCount = resourceStream.read() & 255;
            resourceCount += (resourceStream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }
            resourceData = new byte[resourceCount][];
            for (int i = 0; i < resourceCount - 1; i++) {
                int size = resourceOffsets[i + 1] - resourceOffsets[i];
                if (size > 0) {
                    resourceData[i] = new byte[size];
                    resourceStream.read(resourceData[i]);
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }

    private static void closeResource() {
        // Drops the entry data; loadSprite fails until the next openResource.
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
    }

    private static byte[] getResourceBytes(int i) {
        return resourceData[i];
    }

    private static String[] loadStringTable(String filename) {
        // Table: 16-bit little-endian count, then each string as a 16-bit length and one byte per
        // character; on error it returns null or a partly filled array.
        String[] strArray = null;
        int numStr = 0;
        int strLen = 0;
        byte[] topData = new byte[2];
        byte[] dataArray = null;

        try {
            InputStream inputStream = filename.getClass().getResourceAsStream(filename);
            inputStream.read(topData);
            numStr = readShort(topData);

            strArray = new String[numStr];
            for (int i = 0; i < numStr; i++) {
                int j = 0;
                byte[] strLenArr = new byte[2];
                inputStream.read(strLenArr);
                strLen = readShortAt(strLenArr, 0);

                dataArray = new byte[strLen];
                inputStream.read(dataArray);

                StringBuffer sBuffer = new StringBuffer();
                sBuffer.setLength(strLen);
                while (j < strLen) {
                    sBuffer.setCharAt(j, (char) (dataArray[j] & 255));
                    j++;
                }
                strArray[i] = sBuffer.toString();
            }
            inputStream.close();

        } catch (Exception e) {
        }

        return strArray;
    }

    private static int readShort(byte[] data) {
        int ret = 0;
        ret = data[0] & 255;
        ret |= ((data[1] & 255) << 8);

        return ret;
    }

    private static int readShortAt(byte[] data, int offset) {
        int ret = 0;

        ret = data[offset] & 255;

        offset++;
        ret |= ((data[offset] & 255) << 8);
        return ret;
    }

    /**
     * Play a MIDI track if sound is enabled.
     */
    private void playTrack(int index) {
        if (this.trackData == null) {
            this.trackData = new byte[13][];
        }

        // Sound off leaves the current track alone and plays nothing.
        if (!locked) {
            return;
        }
        // Any track already playing stops first.
        stopMusic();
        try {
            if (this.trackData[index] == null) { // load each track only once
                InputStream dataStream = "a".getClass().getResourceAsStream("/DNDE/" + index);
                this.trackData[index] = new byte[dataStream.available()];
                dataStream.read(this.trackData[index], 0, this.trackData[index].length);
            }

            InputStream inputStream = new ByteArrayInputStream(this.trackData[index]);
            if (trackTypes[index] == 0) {
                this.musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
            }
            this.musicPlayer.addPlayerListener(this);
            if (this.musicPlayer != null) {
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
            }
            System.gc();
            if (this.musicPlayer != null) {
                this.musicPlayer.start();
                // trackPlaying records the playing track so playerUpdate can tell which one ended.
                this.trackPlaying = index;
            }

            return;
        } catch (Exception ex) {
            stopMusic();
        }
    }

    public final void stopMusic() {
        if (this.musicPlayer != null && this.musicPlayer.getState() != Player.CLOSED) {
            try {
                this.musicPlayer.stop();
                this.musicPlayer.close();
                this.trackPlaying = -1;
                this.musicPlayer = null;
                System.gc();
            } catch (Exception ex) {
            }
            if (this.musicPlayer != null) {
                this.musicPlayer.close();
            }
            this.musicPlayer = null;
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only the end of track 3 is recorded.
        if (event == PlayerListener.END_OF_MEDIA && this.trackPlaying == 3) {
            titleTrackEnded = true;
        }
    }

    // ===== box game =====
    /**
     * Draws the speech bubble once its text has changed. In the intro sub-screen, which has no
     * scene painter of its own, the host's talking and appearing are animated here as well.
     */
    private void paintIntroText(Graphics g) {
        if (ready && messageLines != null) {
            drawPanel(g, dialogX, dialogY, dialogWidth, dialogHeight);
            ready = false;
        }
        if (menuIndex == 0) {
            drawAnimations(g);
        }
    }

    // After the last round the player is asked to keep or swap; otherwise the host goes to the phone.
    private void showEnding() {
        if (finalRound) {
            startKeepOrSwap();
            return;
        }
        bankerState = 3;
    }

    // The opened value slides out of the value list while it blinks, 5 px a frame.
    private void slideRevealedValue() {
        if (gameMode == 9 && menuIndex == 3 && valueListMode == 2) {
            valueSlide += 5;
        }
    }

    // A new game starts with no box opening, no title scrolling and the final round not reached.
    private void prepareRound() {
        animationRunning = false;
        boxOpening = false;
        finalRound = false;
        revealFrame = 2;
        lastBoardRow = -1;
    }

    private void playResultSound() {
        playTrack(9);
    }

    // The coin turns through its four frames, one step every third frame.
    private void updateCoinAnimation() {
        if (animTicks++ > 1) {
            animTicks = 0;
            animStep = (animStep + 1) % 4;
        }
    }

    private void setColorFrame(int index) {
        colorFrame = index;
    }

    // The box opened on the board has been shown: it is marked and its value is looked up.
    private void restartReveal() {
        boxOpening = false;
        pickSelectedBox();
    }

    // The banker's board and scene are not shown again.
    private void releaseBoardSprites() {
        boardSprite = null;
        boxCoverSprite = null;
        popupSprite = null;
        offerSprite = null;
        pointsFont = null;
        System.gc();
    }

    // The result of the game is final: it is recorded and saved, then the player's box is opened.
    private void preparePrizeReveal() {
        recordScore();
        shiftScoreHistory();
        saveProgress();
        revealFrame = 2;
        animationRunning = true;
    }

    private static void clearKeys() {
        keyCode = -1;
    }

    // The main menu's backdrop and fonts, loaded again where the box game or the quiz dropped them.
    private void refreshMenu() {
        loadBackdrop();
    }

    // The menu backdrop of the in-game menu, the result screens and the quiz, loaded again where
    // the board or a lost quiz level dropped it.
    private void drawMenuBackdrop(Graphics g) {
        loadBackdrop();
        drawMenuBackground(g);
    }

    // ===== quiz =====
    // Builds the question backdrop once; paintQuiz then draws quizBackdrop until releaseQuizImages drops it.
    private void drawQuizBackdrop(Graphics g) {
        quizBackdrop = Image.createImage(240, 320);
        drawMenuBackground(quizBackdrop.getGraphics());
        g.drawImage(quizBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // The grid sprites, the backdrop and the board background; paintLevelMenu, step 7 of
    // paintLevelLoading, and loadFonts or paintBoard load them again.
    private void releaseMenuResources() {
        levelGridSprite = null;
        backdropSprite = null;
        boardSprite = null;
    }

    // Rows open up to the completed ones.
    private void startLevelSelect() {
        countCompletedRows();
    }
}
