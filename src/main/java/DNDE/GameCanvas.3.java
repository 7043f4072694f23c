package DNDE;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable,PlayerListener {
	public boolean paused = false;
	int trackID = -1;
	public static boolean refreshGrafix = true;
	static boolean bQuitGame = false;
	long prevTimeGV = 0L;
	public static long currentTime = 0L;
	public static long gameTime = 0L;

	public static int keyCode = -1;

	static int[] imgArray = new int[]{-34,-35,-37};
	public static final int[] LEVELS = new int[]{2,21,22};
	public static final int[] BONUS_REWARD = new int[]{2,21,22,21,2};

	public static final int[] LEGEND_NUMFRAMES = new int[]{6,8,6,8,6,8,7,9,10,11,12};
	public static final int[] LEGEND_SPEEDWAIT = new int[]{4,4,4,4,2,2,2,3,2,2,2};
	
	public static final int[] GRID_TILE_WIDTH = new int[]{14,29,13,29,13,29,14};
	public static final int[] GRID_DIMENSION = new int[]{12,11,10,9,7,8};

	public static final int[] TILL_NUMFRAMES = new int[]{5,3,2,3,2,2};
	public static final int[] TILL_INDEX = new int[]{0,1,2,2,3,4};
	public static final int[] TILL_SPEEDWAIT = new int[]{1,1,2,2,1,1};

	private static int actionCtr = 0;
	private static boolean firstTimeEnterPress = true;
	boolean firstTimeBoardDraw = true;
	boolean introDone = true;

	int lastGAMEStar = -1;
	int lastGAMEStar2 = -1;
	private static final int[] level_timer;
	private int levelTimerIndex = 1;
	public static final int[] bubble7Color;
	public static int drawingMovie;
	boolean transitioning = false;
	boolean BTN = false;
	private static int questFlags;
	private static int dialogCountPgUp;
	public static final int[] layoutTable;
	public Image canvasImage = null;
	int frameCounter = 0;
	private static int popupX;
	private static int popupWidth;
	private boolean playerOneDone = false;
	private boolean downPressed = false;
	private Sprite legend = null;
	public static final int[] offsetTable;
	public static final int[] sizeTable;
	int tickCount = 0;
	int[] intBuffer;
	int inputLength = 0;
	int inputPos = 0;
	char inputChar = ' ';
	int inputX = 0;
	int inputY = 0;
	int inputKey = -1;
	public static Image sharedImage;
	private RecordStore recordStore = null;
	private int recordIndex = 0;
	public static final int[] indexTable;
	public static final int[] valueTable;
	static String[] strings;
	int playingTrack = -1;
	public static String[] labelsCache;
	public static int frameTick;
	public static Random randomGenerator;
	public static int actionLimit;
	public static int actionStep;
	public static Sprite menufont;
	private Sprite pointsFont = null;
	private Sprite gamefont = null;
	private Sprite tileFont = null;
	private Sprite sceneSprite = null;
	private Sprite gfx1 = null;
	private Sprite scorePanel = null;
	private Sprite priceTile = null;
	private static Sprite bigface;
	private int menuState = 1;
	private static boolean introScrolling;
	private static boolean shopActive;
	private static boolean bonusEarned;
	private static int triggerLastPoints;
	private static int showcheckupLevel;
	private static int trackBonusTimer;
	private static final int[] bonusIntervals;
	private static int bonusCountdown;
	private static String titleText;
	private static String subtitleText;
	private int titleX = 0;
	private int titleWidth = 0;
	private int subtitleX = 0;
	private int subtitleWidth = 0;
	public static final boolean[] purchased;
	public static final boolean[] specialtyTiles;
	public static final int[] tile1Index;
	public static final int[] coverPos;
	public static final int[] coverScroll;
	public static final int[][] levelGrid;
	public static final int[] prices;
	public static final int[] levelTileW;
	public static final int ROW_COUNT;
	private static int maxCursorDistance;
	private static int selRow;
	private static int selCol;
	private static int prevRow;
	private static int prevCol;
	private static int firstFreeLevel;
	public static int slideOffset;
	private static int blinks;
	private static int selectedRowY;
	private static int selectedItem;
	private static int revealStage;
	private static int pointsLastIndex;
	private static byte paintMode;
	private static byte gameState;
	public static int messageIndex;
	public static int roundScore;
	public static int bestScore;
	public static boolean lastLevelReached;
	int revealCount = 0;
	private int helpMode = 2;
	
	private void paintBoard(Graphics g)
	{
		if( firstTimeBoardDraw )
		{
			paintBackground(g);
			paintBoardFrame(g);
			// Covers are drawn for every untaken level except the one under the cursor. Level
			// numbers in levelGrid are 1-based, hence the -1.
			for( int i=25;i>=0;--i )
			{
				if( !purchased[i] && i!=levelGrid[selRow][selCol]-1 )
				{
					bigface.paint(g, ((levelTileW[i]==1)?2:0) + 150, coverPos[i], coverScroll[i], 0, 0, 0);
					bigface.paint(g, 124+i, coverPos[i], coverScroll[i], 0, 0, 0);
				}
			}
			if( !introScrolling )
			drawLabels(g,40,41);
			firstTimeBoardDraw = false;
		}
		else
		{
			// Later frames repaint only the bottom strip, then restore the full 240x320 clip.
			g.setClip(0, 259, 240, 37);
			paintBackground(g);
			paintBoardFrame(g);
			g.setClip(0, 0, 240, 320);
		}

		if( !introScrolling )
		{
			if( triggerLastPoints!=-1 )
			{
				// (240 - width) >> 1 centres the text, so a width of 100 starts at x = 70.
				menufont.drawString(g, titleText, (240-titleWidth)>>1, 260);
				menufont.drawString(g, subtitleText, (240-subtitleWidth)>>1, 280);
			}
			else
			{
				//status column
				drawScrollPanel(g, labelsCache, 13, 320-labelsCache.length*16-12-16-4-1, 214, labelsCache.length*16+12);
			}
		}
		
		if( introScrolling )
		{
			paintIntroScroll(g);
			paintSelection(g);
		}
		else if( !shopActive )
		{
			paintSelection(g);
		}
		else
		{
			paintShopOverlay(g);
		}
		drawLabels(g,40,41);
	}

	// slides the title in from the left and the subtitle in from the right
	private void paintIntroScroll(Graphics g)
	{
		menufont.drawString(g, titleText, titleX, 260);
		menufont.drawString(g, subtitleText, subtitleX, 280);
		// The title moves right 8 px per frame and the subtitle left until the title reaches
		// centre. Any overshoot is snapped back below.
		if( titleX < (240-titleWidth)>>1 )
		{
			titleX+=8;
			subtitleX-=8;
		}
		else
		{
			introScrolling = false;
			introDone = true;
		}
		if( titleX > (240-titleWidth)>>1 || !introScrolling )
		{
			titleX = (240-titleWidth)>>1;
			subtitleX = (240-subtitleWidth)>>1;
			introScrolling = false;
			introDone = true;
		}
	}

	private void paintSelection(Graphics g)
	{
		// Cursors are repainted only when the selection changed or a full refresh was asked for.
		if( lastGAMEStar!=selRow || lastGAMEStar2!=selCol || refreshGrafix )
		{
			paintCursor(g, true);
			paintCursor(g, false);
			lastGAMEStar2 = selCol;
			lastGAMEStar = selRow;
		}
	}

	private void selectLevel()
	{
		frameTick = 0;
		slideOffset = 0;
		//flag as complete
		purchased[levelGrid[selRow][selCol]-1] = true;
		specialtyTiles[tile1Index[levelGrid[selRow][selCol]-1]] = true;
		//intro
		if( triggerLastPoints==-1 )
		{
			setState(4);
			triggerLastPoints = tile1Index[levelGrid[selRow][selCol]-1];
			showcheckupLevel = levelGrid[selRow][selCol];
			labelsCache = null;
			// Remainder before abs keeps the result in 0..5, even for negative draws.
			messageIndex = Math.abs(randomGenerator.nextInt()%6);
			String w = strings[81]+" "+strings[82]+"^"+strings[83+messageIndex];
			startTextDialog(-1, replace(w,"%N",levelGrid[selRow][selCol]+""), 214, 2);
			frameTick = 0;
			resetSelection();
			return;
		}
		actionLimit = 2;
		actionCtr = 0;
		actionStep = 0;
		// Once every bonus interval is used, nothing past resetting the action counters happens
		// here.
		if( trackBonusTimer < bonusIntervals.length )
		{
			--bonusCountdown;
			int _t = tile1Index[levelGrid[selRow][selCol]-1];
			// When the countdown runs out, it reloads from the next interval and flags a bonus.
			// Otherwise the subtitle shows how many remain, with string 79 for more than one and
			// 80 for one.
			if( bonusCountdown < 1 )
			{
				bonusCountdown = bonusIntervals[trackBonusTimer];
				++trackBonusTimer;
				bonusEarned = true;
			}
			else
			{
				bonusEarned = false;
				subtitleText = strings[78]+" "+bonusCountdown+" "+strings[(bonusCountdown>1)?79:80];
				subtitleWidth = menufont.stringWidth(subtitleText);
			}
			//road mode
			if( _t == 0 || _t == 1 || _t == 24 || _t == 25 )
			{
				// The sprite is loaded from the resource the first time only and reused
				// afterwards.
				if( legend == null )
				{
					openResource("/DNDE/s");
					legend = loadSprite(0, 0, null);
					closeResource();
				}
				legend.active = false;
				int index_mod=0;
				setState(7);
				if( _t == 25 )
				{
					legend.place(0, 120, 236);
				}
				if( _t >= 24 ) index_mod=158+Math.abs(randomGenerator.nextInt()%4);
				else if( _t == 0 ) index_mod=162+Math.abs(randomGenerator.nextInt()%3);
				else if( _t == 1 ) index_mod=165+Math.abs(randomGenerator.nextInt()%3);
				startTextDialog(index_mod, "", 216, -1);
				return;
			}
			setState(3);
			System.currentTimeMillis();
		}
	}
	
	private static void resetTick()
	{
		frameTick = 0;
		refreshGrafix = true;
	}
	
	private void moveColumn(int co)
	{
		resetTick();
		if( selCol+co > levelGrid[selRow].length-1 )
		{ selCol=0; }
		else if( selCol+co<0 )
		{ selCol=levelGrid[selRow].length-1; }
		else
		{selCol+=co;}
		
		//skip levels that are already done
		if( purchased[levelGrid[selRow][selCol]-1] )
		{
			moveColumn(co);
			return;
		}
		// Landing back on the starting cell means this row's only free level is the current one,
		// so the cursor moves to another row instead.
		if( prevRow==selRow && prevCol==selCol )
		{
			moveRow(co);
		}
	}

	private void moveRow(int ro)
	{
		resetTick();
		int pos = coverPos[levelGrid[prevRow][prevCol]-1];
		if( selRow+ro > ROW_COUNT-1 )
		{
			selRow = 0;
		}
		else if( selRow+ro < 0 )
		{
			selRow = ROW_COUNT-1;
		}
		else
		{ selRow+=ro; }		

		// Rows with no free level are skipped by recursing in the same direction. selCol is
		// clamped first so it stays a valid index in the new row. This ends only if some row still
		// has a free level.
		if( !rowHasFreeLevel() )
		{
			selCol = levelGrid[selRow].length-1;
			if( prevCol < selCol ){selCol=prevCol;}
			moveRow(ro);
			return;
		}
		//pick the free level closest to the previous position
		int c=maxCursorDistance;
		// Takes the free level whose cover position is nearest the old one, and only if it is
		// nearer than maxCursorDistance; otherwise selCol keeps its clamped value. Scanning from
		// the right with a strict < lets the rightmost column win ties.
		for( int i=levelGrid[selRow].length-1;i>=0;--i )
		{
			if( Math.abs(pos - coverPos[levelGrid[selRow][i]-1]) < c
					&& !purchased[levelGrid[selRow][i]-1])
			{
				c =  Math.abs(pos - coverPos[levelGrid[selRow][i]-1]);
				selCol = i;
			}
		}
	}
	
	private static boolean rowHasFreeLevel()
	{
		for( int i=0;i<levelGrid[selRow].length;++i )
		{
			if( !purchased[levelGrid[selRow][i]-1] )
			{
				return true;
			}
		}
		return false;
	}
	
	private static void pickRandomLevel()
	{
		int ri;
		int ci;

		// Retries until it hits an unpurchased level, so at least one must remain. A row is drawn
		// first and then a column, so levels in short rows come up more often.
		do
		{
			ri = Math.abs(randomGenerator.nextInt()%levelGrid.length);
			ci = Math.abs(randomGenerator.nextInt()%levelGrid[ri].length);
		}
		while( purchased[levelGrid[ri][ci]-1] );
		
		selRow=ri;
		selCol=ci;
	}

	
	private static int countFreeLevels()
	{
		int p=0;
		// Counts downward, so firstFreeLevel ends as the lowest free index. It is left unchanged
		// when none are free.
		for( int i=25;i>=0;--i )
		if( !purchased[i] )
		{
			firstFreeLevel=i;
			p++;
		}
		return p;
	}
	
	private int computeScore()
	{
		int p = countFreeLevels()+1;
		//points = value of the chosen item + value of every item not yet taken, shared by the levels left
		long points = (triggerLastPoints>2) ? (long)(prices[Math.abs(triggerLastPoints)]*100/p) : prices[Math.abs(triggerLastPoints)]/p;

		for( int i=25;i>=0;--i )
		{
			int value;
			if( i<3 )
			value = prices[i];
			else
			value = 100*prices[i];
			points+= (long)(value*(specialtyTiles[i]?0:1)/p);
		}
		
		// Each call uses the next level_timer entry, starting at index 1. The result is a
		// percentage of the points.
		long score = points*level_timer[levelTimerIndex]/100L;
		levelTimerIndex++;
		//subract past 100
		if( score > 100L )
		{
			score-=(score%100L);
		}
		if( score == 0L )
		{
			score = 1L;
		}
		
		if( bestScore < score )
		{
			bestScore = (int)score;
		}
		
 		return (int)score;
	}
	

	private void handleBoardKey()
	{
		if( !shopActive && !introScrolling && menuState > 1 )
		{
			// moveRow and moveColumn measure from prevRow/prevCol, so these must be saved before
			// any move.
			prevRow=selRow;prevCol=selCol;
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
					if( triggerLastPoints != -1 )
					{
						shopActive = true;
						helpMode=2;
						frameTick=0;
						menuState=3;
						paintMode=1;
						selectedItem = tile1Index[levelGrid[selRow][selCol]-1];
						playTrack(10);
					}
					//create level and return to painting selections
					else
					{
						selectLevel();
						questFlags|=0x20;
						firstTimeBoardDraw=true;
						firstTimeEnterPress=true;
						saveState();
					}
					prevRow=selRow;prevCol=selCol;
					refreshGrafix=true;
					return;
				}

				case 7:
				case 16:
				moveColumn(1); return;

				case 9:
				case 14:
				moveRow(1); return;

				case 18:
				showPauseMenu();
				return;

				case 19:
				selectedItem=-1;
				frameTick=0;
				setState(3);
				paintMode=1;
				selectedItem=-1;
				break;
			}
		}
	}
	
	private void paintShop(Graphics g)
	{
		// Mode 1 redraws the whole list every frame. Mode 2 draws the list once and then animates
		// only the selected item.
		if( paintMode == 1 )
		{
			paintBackground(g);
			paintShopList(g);
		}
		if( paintMode == 2 )
		{	
			if( firstTimeBoardDraw )
			{
				paintBackground(g);
				paintShopList(g);
				firstTimeEnterPress = false;
				firstTimeBoardDraw = false;
			}
			
			paintSelectedItem(g);				
			refreshGrafix = true;
		}
	}
	
	private void paintShopList(Graphics g)
	{
		int offsetY = 4;
		//paint menu and load each level
		paintBackground(g);			
		// 13 rows, 22 px apart from y = 4. Items 0..12 go in the left column and 13..25 in the
		// right. The selected item is skipped here and its row y kept for paintSelectedItem.
		for( int i=0;i<13;++i )
		{
			try
			{
				//left column
				if( i != selectedItem )
				{
					String amt;
					if( i < 3 )
					amt = prices[i]+"P";
					else
					amt = "\u00A3"+prices[i];
					// Items 0..2 show as points and the rest with a pound sign. Taken items other
					// than the player's own are drawn with the greyed frame.
					drawItemPrice(g,i,0,offsetY,100,amt,(specialtyTiles[i]&&i!=triggerLastPoints));
				}
				else 
				selectedRowY = offsetY;
				//right column
				if( i+13 != selectedItem )
				{
					drawItemPrice(g,i+13,135,offsetY,235,"\u00A3"+prices[i+13],(specialtyTiles[i+13]&&i+13!=triggerLastPoints));
				}
				else
				selectedRowY = offsetY;
				offsetY+=22;
			}
			catch( Exception ex ){}
		}	
		// menuState 3 means the list was opened to reveal an item, so painting moves to the
		// single-item mode.
		if( menuState != 2 && menuState != 1 )
		{
			if( menuState == 3 )
			{
				paintMode=2;
				refreshGrafix=true;
			}
			return;
		}
		drawLabels(g, 42,37);
	}

	private static void drawInsetRects( Graphics g, int x, int y, int wi, int hi, int size )
	{
			g.setColor( 0xffffff );
				
			for( int i=0;i<size;++i )
			{
				g.drawRect( x+i, y+i, wi-2*i, hi-2*i );
			}
	}

	private void drawSelectBox( Graphics g, int x, int y )
	{
		// Drawn only on blinks 0, 2 and 4, so the box flashes three times and then stays hidden.
		if( blinks <= 5 && (blinks % 2)==0 )
		{
			drawInsetRects(g,x,y,104,18,2);					
		}
	}

	private void paintSelectedItem(Graphics g)
	{
			// The selected tile slides at most 95 px, left-column items to the left and
			// right-column items to the right.
			int ox = (slideOffset>95)?95:(slideOffset);			
			//pick item
			if( selectedItem < 13 )
			{
				String amt;
				if( selectedItem < 3 )
				amt = prices[selectedItem]+"P";
				else
				amt = "\u00A3"+prices[selectedItem];
				
				// Only the tile's own 105x19 strip is cleared before it is redrawn.
				g.setClip(0,selectedRowY,105,19);				
				paintBackground(g);
				paintBackground(g);
				g.setClip(0,0,240,320);				
				drawItemPrice(g,selectedItem,-ox,selectedRowY,-ox+105-5,amt,blinks>5);						
				drawSelectBox(g,-ox,selectedRowY);
				return;
			}				
			String amt = "\u00A3"+prices[selectedItem];				
			g.setClip(135,selectedRowY,105,19);				
			paintBackground(g);
			paintBackground(g);				
			g.setClip(0,0,240,320);		
			drawItemPrice(g,selectedItem,240+ox-105,selectedRowY,240+ox-5,amt,blinks>5);		
			drawSelectBox(g,135+ox,selectedRowY);
	}
	
	private void drawItemPrice( Graphics g, int i, int lx, int y, int rx, String amt, boolean zero )
	{
		priceTile.paintFrame(g, 0,zero?0:1,lx,y,0,0,0);	
		String disp = groupDigits(formatAmount(amt)).substring(1);
		int w = rx-tileFont.stringWidth(disp);
		tileFont.drawString(g, "\u00A3",rx-105+10,y+9-5+1);
		tileFont.drawString(g, disp,w,y+9-5+1);
	}
	
	private void showRoundResult()
	{
		int p = countFreeLevels()+1;

		String load = strings[89]+strings[90]+"^"+randomMessage();
		// %N becomes 26 - p, the count of purchased levels minus one. For example, 20 free gives p
		// = 21 and shows 5.
		startTextDialog(-1, replace(load,"%N",(26-p)+""), 214, 2);
		playerOneDone = false;
		downPressed = false;
	}
	

	private void updateShop()
	{
		if( paintMode == 2 )
		{
			if( blinks > 10 )
			{
				if( frameTick++ > 10)
				{
					slideOffset=0;
					frameTick=0;
					selectedRowY=0;
					blinks=0;
					// With no bonus due the cursor returns to the board. Otherwise the round
					// result is shown and scored.
					if( !bonusEarned )
					{
						setState(2);
						resetSelection();
						menuState=1;
						return;
					}
					showRoundResult();
					frameTick = 0;
					selectedItem = -1;
					setState(4);	
					resetSelection();
					gameState=2;
					roundScore=computeScore();
					return;
				}
			}
			else
			{
				// In the reveal, blinks rises once every 4 calls. After it passes 10, about 12
				// more calls pass before leaving.
				if( frameTick++ > 2)
				{
					++blinks;
					frameTick = 0;
				}
			}				
		}
		
	}

	
	private void resetSelection()
	{
		helpMode=2;
		pickRandomLevel();
	}
	
	private void handleShopKey()
	{
		if( paintMode == 2 )
		{
			if( keyCode==6 || keyCode==17 )
			{
				// Jumps the blink count past 10 so the reveal ends early.
				blinks=11;
				return;
			}
		}
		else if( paintMode == 1 && keyCode==19 )
		{
			frameTick = 0;
			selectedRowY = 0;
			if( gameState==8 || gameState==10 )
			{
				setState(4);
				return;
			}
			if( menuState==2||menuState==1 )
			{setState(2);menuState=1;}
		}
	}
	
	
	private void paintScene(Graphics g)
	{
		if( gfx1 == null )
		{
			openResource("/DNDE/ab");
			gfx1 = loadSprite(0, 0, null);
			closeResource();
		}
		
		//first time play now flag
		if( firstTimeBoardDraw )
		{
			paintBackdrop(g);
			// State 8 keeps the flag set so its own branch can draw the score panel once.
			if( gameState!=8 )
			{
				firstTimeBoardDraw = false;
			}
			if( gameState == 5 || gameState == 7 )
			{
				dialogCountPgUp = 0;
			}
			if( gameState!=5 )
			{
				sceneSprite.paint(g, 0,120,160,0,0,0);	
				sceneSprite.paint(g, 20,120,160,0,0,0);	
			}
			if( gameState==9 )
			{
				drawLabels(g, 40,39);
			}
		}			

		//start
		if( gameState==1 || gameState==2 )
		{
			BTN=false;
			paintDialog(g);
			drawLabels(g,40,39);							
		}			
		//ingame
		else if( gameState==3 )
		{
			paintDialog(g);
			firstTimeEnterPress=false;				
			if( questFlags == 64 )
			{
				startBonus();
			}
			refreshGrafix = true;
		}
		//credit
		else if( gameState==5 )
		{
			BTN=true;
			// The last legend frame is drawn once. dialogCountPgUp marks that it has been done.
			if( dialogCountPgUp != LEGEND_NUMFRAMES.length-1 )
			{
				sceneSprite.paint(g, LEGEND_NUMFRAMES[LEGEND_NUMFRAMES.length-1],120,160,0,0,0);	
				dialogCountPgUp = LEGEND_NUMFRAMES.length-1;
				g.setClip( 0, 301, 240, 19 );
				paintSceneBackground(g);
				sceneSprite.paint(g, LEGEND_NUMFRAMES[LEGEND_NUMFRAMES.length-1],120,160,0,0,0);	
				drawLabels(g, 40,39);
				g.setClip( 0, 0, 240, 320 );
				firstTimeEnterPress = true;
			}
			paintDialog(g);
			//draw coin animation
			if( actionCtr >= actionLimit && frameTick % 5 == 0 )
			{
				sceneSprite.paintFrame(g,19,frameTick/5%2,120,160,0,0,0);
			}
		}
		//in prologue alienship?
		else if( gameState==4 )
		{
			firstTimeEnterPress=false;
			//first time spawned?
			if( dialogCountPgUp == 0 )
			{
				g.setClip( popupX-4, 17, popupWidth+8, 90 );
				paintSceneBackground(g);
				sceneSprite.paint(g,0,120,160,0,0,0);	
				g.setClip( 0, 0, 240, 320 );
				g.setClip( 0, 301, 240, 19 );
				paintSceneBackground(g);
				drawLabels(g, 42,42);
				g.setClip( 0, 0, 240, 320 );
			}	
			paintDialog(g);
			if( questFlags == 1 )
			{
				firstTimeBoardDraw=true;
				if( lastLevelReached )
				{
					showEnding();
				}
				else
				{
					startTextDialog(122,"^"+strings[123],214,-1);
					gameState = 7;
				}
				dialogCountPgUp = 0;				
				questFlags = 1;
			}
			refreshGrafix = true;			
		}
		//current points
		else if( gameState==7 )
		{
			transitioning=false;
			if( dialogCountPgUp == 0 )
			{
				drawLabels(g, 40,42);
			}
			paintDialog(g);
			if( revealStage >= 1 )
			{				
				if( pointsLastIndex==0 || firstTimeEnterPress )
				{
					firstTimeEnterPress = false;
					g.setClip( popupX-4, 1, popupWidth+8, 70 );
					paintSceneBackground(g);
					g.setClip( 0, 0, 240, 320 );
					drawFrame(g, 13, 25, 214, 60);
				}
				//points
				String points = groupDigits(formatAmount(scoreText(roundScore)));
				//adjust render position to start from center
				int amt = pointsFont.stringWidth(points);
				pointsLastIndex = points.length()-1;
				// Centring uses the full string width, so each digit appears at its final position
				// while they are revealed.
				int cx = (240-amt)>>1;
				//reveal the digits one by one
				for( int i=0;i<=revealCount;++i )
				{
					int wi = pointsFont.stringWidth(""+points.charAt(i));
					pointsFont.drawString(g, ""+points.charAt(i), cx, 46);
					cx+=wi;										
				}
			}
		}
		//reward menu
		else if( gameState==9 )                  
		{
			paintDialog(g);
			if( actionCtr >= 2*actionLimit && frameTick++ > 30 )
			{
				finishReward();
			}
			refreshGrafix = true;
		}
		else if( gameState==8 )
		{
			if( firstTimeBoardDraw )
			{
				selectPalette(3);
				g.setColor(bubble7Color[10]);
				g.fillRect(10,23,220,54);
				scorePanel.paint(g,0,10,23,0,0,0);
				String points = formatAmount(scoreText(roundScore));
				gamefont.drawString(g, points, 225-gamefont.stringWidth(points), 40);
				drawButtonBar(g,strings[30],"",strings[31]);

				firstTimeEnterPress=false;									
				firstTimeBoardDraw=false;
			}
			drawingMovie=cycleColor(drawingMovie);
			paintLoad(g);							
			// Track 2 is started unless it or track 7 is already playing or a transition is
			// running.
			if( playingTrack != 2 && !transitioning && gameState != 10 && playingTrack != 7 )
			playTrack(2);			
		}
		else if( gameState == 10 )
		{
			drawingMovie=cycleColor(drawingMovie);
			paintDialog(g);
			drawLabels(g, 43,44);	
		}
		paintOverlay(g);			
	}
	
	private void paintBackdrop(Graphics g)
	{
		paintBackground(g);
		// Variant 1 is used for states 3 and above, except 9.
		if( gameState>=3&&gameState!=9 )
		gfx1.variant=1;
		else gfx1.variant=0;
		gfx1.paint(g, 0, 120, 160, 0, 0, 0);	
	}

	private void finishLevel()
	{
		blinks=0;
		transitioning=false;
		//only the last level is left
		if( countFreeLevels()+1 == 2 )
		{
				legend=null;					
				firstTimeBoardDraw = true;
				lastLevelReached = true;
				startFinalRound();
				dialogCountPgUp = 0;
				questFlags = 8;
				refreshGrafix = true;
				return;
		}
		nextLevel();
	}

	private void startFinalRound()
	{
		gameState=3;
		playTrack(6);
	}

}
