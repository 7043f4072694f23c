package NBCO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static char[] nameChars;
	static char[] labelChars2;
	static char[] eventTable;
	static int currentMenu = -1;
	public static int playerIndex;
	public static byte[][][] mapLayers;
	public static byte[] mapData;
	public static int cursorRow2;
	public static int cursorCol2;
	public static short[] tileData;
	public static int scrollOffset;
	public static int[] configValues = null;
	public static int bonus;
	public static int cameraOffsetY;
	public static boolean dirtyFlag2;
	public static int flags;
	public static short baseX;
	public static short baseY;
	public static short baseZ;
	public static int zoomLevel;
	public static int hitCount;
	public static int bottomY;
	public static int playerSide;
	public static int altSlot;
	public static int activeSide;
	public static int aiOffset;
	public static int defaultLevel;
	public static int flagJ;
	public static byte[][] frameTable;
	public static byte[] unitCounts;
	public static int gameState;
	public static int[] counterSlots;
	public static short[] unitStats;
	public static int[] animTable2;
	public static short[][] animTable;
	public static byte[] animState;
	public static short[][] actionTable;
	public static short[][] itemTable;
	public static final int[][] cursorRowsA = new int[2][27];
	public static final int[][] cursorRowsB = new int[2][27];
	public static Sprite currentLevel;
	public static byte[][][] levelData;
	public static int[] bankWidths;
	public static int[] bankHeights;
	public static int[] offsetTable;
	public static Sprite[][] unitSprites;
	public static Sprite activeView;
	public static Sprite[] unitList;
	public static Sprite[] effectSprites;
	public static Sprite downCell;
	public static Sprite targetUnit;
	public static Sprite actionIconC;
	public static Sprite[] bannerSprites;
	public static int aiStep;
	public static byte[][] tileData2;
	public static int mapCols;
	public static int mapRows;
	public static int animFrame3;
	public static int[] frameOffsets = new int[2];
	public static byte[][] moveRecords;
	public static int[] cellCount2;
	public static int[] bestScores;
	public static int[] killCounts;
	public static byte[] saveBuffer;
	public static byte[] ghostBuffer;
	public static byte[][][] unitRecords;
	public static byte[][][] bankMapB;
	public static byte[][][] bankMapC;
	public static int currentSide;
	public static int anchorY;
	public static int actionCount2;
	public static byte[] aiBuffer;
	public static int counterAu;
	public static int cursorPosY;
	public static int pendingShot;
	public static int ambientTicks;
	public static int ambientStep;
	public static int[] areaSizes;
	public static int[] areaOffsets;
	public static int areaWidth;
	public static int areaHeight;
	public static int areaDepth;
	public static int areaCount;
	public static int areaTotal;
	public static int areaIndex;
	public static int dataCount;
	public static int[] particleDx;
	public static int[] particleDy;
	public static int[] particleTable;
	public static int checkSum;
	public static boolean hasSave;
	public static int bestTime;
	public static boolean bestSet;
	public static Sprite[] effectSprites2;
	public static Image backImage;
	public static Graphics backGraphics;
	public static int backWidth;
	public static int backHeight;
	public static long frameTimer;
	/**
	 * 24 unit types with 12 shorts each: 8 fixed stats, up to 2 entries at 8..9 and up to 2 at
	 * 10..11. For example, type 3 starts at 36 and its first entry is at 44.
	 */
	private static void loadSpriteFrames() {
		try {
			unitStats = new short[288];
			DataInputStream dis = openDataStream(54);
			dis.readInt();
			for (int i = 0; i < 24; i++) {
				int off = i * 12;
				unitStats[off + 0] = dis.readShort();
				unitStats[off + 1] = dis.readShort();
				unitStats[off + 2] = dis.readShort();
				unitStats[off + 3] = dis.readShort();
				unitStats[off + 4] = dis.readShort();
				unitStats[off + 5] = dis.readShort();
				unitStats[off + 6] = dis.readShort();
				unitStats[off + 7] = dis.readShort();
				int n1 = dis.readInt();
				for (int j = 0; j < n1; j++)
					unitStats[off + 8 + j] = dis.readShort();
				int n2 = dis.readInt();
				for (int j = 0; j < n2; j++)
					unitStats[off + 10 + j] = dis.readShort();
			}
			dis.close();
		} catch (Exception ex) { 
		}
	}
	/**
	 * 11 levels with 31 ints each: 0 is the data id, 1 and 2 are tile-set streams (-1 means there
	 * is no second set), 3 is a mask byte, 4..6 are variants, and 7..30 hold 8 groups of cf values
	 * at 7 + k*cf. With cf = 3 this exactly fills 31.
	 */
	private static void loadAnimTable() {
		try {
			animTable2 = new int[11 * 31];
			DataInputStream dis = openDataStream(55);
			dis.readInt();
			for (int i = 0; i < 11; i++) {
				animTable2[i * 31 + 0] = dis.readShort();
				animTable2[i * 31 + 1] = dis.readShort();
				animTable2[i * 31 + 2] = dis.readShort();
				int msk = dis.readByte();
				animTable2[i * 31 + 3] = msk;
				int n = dis.readInt();
				for (int j = 0; j < n; j++)
					animTable2[i * 31 + 4 + j] = dis.readInt();
				for (int k = 0; k < 8; k++) {
					int cf = dis.readInt();
					for (int j = 0; j < cf; j++)
						animTable2[i * 31 + 7 + k * cf + j] = dis.readInt();
				}
			}
			dis.close();
		} catch (Exception ex) { 
		}
	}
	private static void loadRuleRows() {
		try {
			animTable = new short[74][];
			animState = new byte[74];
			DataInputStream dis = openDataStream(56);
			dis.readInt();
			for (int i = 0; i < 74; i++) {
				animState[i] = dis.readByte();
				animTable[i] = readShortArray(dis);
			}
			dis.close();
		} catch (Exception ex) { 
		}
	}
	private static void loadBlockTable() {
		try {
			actionTable = new short[65][4];
			DataInputStream dis = openDataStream(57);
			dis.readInt();
			for (int i = 0; i < 65; i++)
				for (int j = 0; j < 4; j++)
					actionTable[i][j] = dis.readShort();
			dis.close();
		} catch (Exception ex) { 
		}
	}
	private static void loadLinkTable() {
		try {
			itemTable = new short[18][2];
			DataInputStream dis = openDataStream(58);
			dis.readInt();
			for (int i = 0; i < 18; i++)
				for (int j = 0; j < 2; j++)
					itemTable[i][j] = dis.readShort();
			dis.close();
		} catch (Exception ex) { 
		}
	}
	private static void loadStageData() {
		try {
			DataInputStream dis = openDataStream(59);
			tileData = readShortArray(dis);
			dis.close();
		} catch (Exception ex) { 
		}
	}
	// A value of -1 in the record leaves the current setting unchanged.
	private static void applyStateRecord(DataInputStream dis, boolean apply) {
		try {
			byte b0 = dis.readByte();
			// A stage number here first loads that whole stage, and the rest of this record is
			// then applied over it.
			if (apply && b0 != -1)
				reloadStage(b0);
			int s1 = dis.readInt();
			if (apply && s1 != -1) flags = s1;
			int s2 = dis.readShort();
			if (apply && s2 != -1) baseX = (short) s2;
			int s3 = dis.readShort();
			if (apply && s3 != -1) baseY = (short) s3;
			int s4 = dis.readShort();
			if (apply && s4 != -1) baseZ = (short) s4;
			int bd = dis.readByte();
			if (apply && bd != -1) flagJ = bd;
			int bl = dis.readByte();
			if (apply && bl != -1) defaultLevel = bl;
			int bm = dis.readByte();
			if (apply && bm != -1) mapCols = bm;
			int bn = dis.readByte();
			if (apply && bn != -1) mapRows = bn;
			int bb = dis.readByte();
			if (apply && bb != -1) hitCount = bb;
			int bt = dis.readByte();
			if (apply && bt != -1) bottomY = bt;
			byte bh = dis.readByte();
			// altSlot and aiOffset are kept complementary (0/1). A later aiOffset byte in the same
			// record can still override this.
			if (apply && bh != -1) {
				altSlot = bh;
				aiOffset = 1 - altSlot;
			}
			int tu = dis.readByte();
			if (apply && tu != -1) {
				playerSide = tu;
				activeSide = 1 - playerSide;
			}
			// This comes after the playerSide byte, so when both are present activeSide wins and
			// playerSide is recomputed from it.
			int ta = dis.readByte();
			if (apply && ta != -1) {
				activeSide = ta;
				playerSide = 1 - activeSide;
			}
			int hbo = dis.readByte();
			if (apply && hbo != -1) aiOffset = hbo;
			// This byte is read only to keep the stream aligned. Its value is never used.
			dis.readByte();
			int cur = dis.readByte();
			if (apply && cur != -1) currentSide = cur;
			// For each side, max counts bytes, not units. Each entry takes 2 bytes, or 4 when its
			// second byte is not -1, which is why k is advanced inside the body as well.
			for (int side = 0; side < 2; side++) {
				int max = dis.readInt();
				// A count of 0 keeps that side's existing units. Any positive count replaces the
				// whole list.
				if (max > 0) unitCounts[side] = 0;
				int k;
				for (k = 0; k < max; k++) {
					int y = dis.readByte();
					frameTable[side][unitCounts[side]++] = (byte) y;
					initEntity(side, unitCounts[side] - 1);
					k++;
					byte bk = dis.readByte();
					// A second byte other than -1 starts a 3-byte block stored in record slots
					// 2..4, and bit 4 of slot 8 marks the unit as having it.
					if (bk != -1) {
						int bkk = dis.readByte();
						k++;
						int bkkk = dis.readByte();
						k++;
						unitRecords[side][unitCounts[side] - 1][2] = bk;
						unitRecords[side][unitCounts[side] - 1][3] = (byte) bkk;
						unitRecords[side][unitCounts[side] - 1][4] = (byte) bkkk;
						unitRecords[side][unitCounts[side] - 1][8] |= 4;
					}
				}
			}
		} catch (Exception ex) { 
		}
	}
	/**
	 * Stage records have varying lengths and no index, so reaching record N means parsing records
	 * 0..N-1 with apply off. Stage 26 has no record and only refreshes bonus and cameraOffsetY for
	 * the current altSlot.
	 */
	private static void loadStage(int stage, boolean dirty) {
		if (stage == 26) {
			bonus = cursorRowsA[altSlot][GameCanvas.zoomLevel];
			cameraOffsetY = cursorRowsB[altSlot][GameCanvas.zoomLevel];
		} else {
			try {
				DataInputStream dis = openDataStream(62);
				dis.readInt();
				for (int i = 0; i < stage; i++) {
					applyStateRecord(dis, false);
				}
				// zoomLevel is set only after this, so the bonus lookup below uses the altSlot
				// that this record may have just changed.
				applyStateRecord(dis, true);
				dis.close();
				GameCanvas.zoomLevel = stage;
				GameCanvas.dirtyFlag2 = dirty;
				bonus = cursorRowsA[altSlot][GameCanvas.zoomLevel];
				cameraOffsetY = cursorRowsB[altSlot][GameCanvas.zoomLevel];
			} catch (Exception ex) { 
			}
		}
	}
	private static void reloadStage(int stage) {
		loadStage(stage, false);
	}
	private static void loadTileSet(int slot, DataInputStream dis) {
		try {
			int w = dis.readByte();
			int h = dis.readByte();
			bankWidths[slot] = w;
			bankHeights[slot] = h;
			// This int is read only to advance the stream.
			int e = dis.readInt();
			levelData[slot] = new byte[h][w];
			for (int y = 0; y < h; y++) {
				byte[] rows = levelData[slot][y];
				for (int x = 0; x < w; x++)
					rows[x] = (byte) dis.readByte();
			}
			// The count is in shorts and each entry is 3 shorts (a type and two values), so 12
			// means 4 entries.
			int anz = dis.readInt();
			anz = anz / 3;
			for (int p = 0; p < anz; p++) {
				e = dis.readShort();
				switch (e) {
				case 0: {
					offsetTable[0] = dis.readShort();
					offsetTable[1] = dis.readShort();
					break;
				}
				case 1: {
					offsetTable[2] = dis.readShort();
					offsetTable[3] = dis.readShort();
					break;
				}
				case 2:
				case 3:
				case 4:
				// Types 2..5 append a particle whose kind is 0..3. dataCount is reset once per
				// level, so both tile sets add to the same list.
				case 5: {
					particleDx[dataCount] = dis.readShort();
					particleDy[dataCount] = dis.readShort();
					particleTable[dataCount] = (e - 2);
					dataCount++;
					break;
				}
				default:
					break;
				}
			}
		} catch (Exception ex) { 
		}
	}
	/**
	 * The bank has to be loaded before its bytes are read and is unloaded only after the sprite is
	 * built. Both tile sets are parsed before the frames are dropped.
	 */
	private static void loadLevelPart(int level, int variant) {
		int bdat = animTable2[level * 31 + 0];
		int t1 = animTable2[level * 31 + 1];
		int t2 = animTable2[level * 31 + 2];
		int bank = mapData[bdat];
		loadBank(bank);
		byte[] ndat = readDataBytes(bdat);
		currentLevel = createSpriteFromBytes(ndat, variant, true);
		animFrame3 = animTable2[level * 31 + 4 + variant];
		dataCount = 0;
		// A level with no second tile set zeroes slot 1 so that its old size is not reused.
		loadTileSet(0, openDataStream(t1));
		if (t2 != -1)
			loadTileSet(1, openDataStream(t2));
		else {
			levelData[1] = null;
			bankWidths[1] = (0);
			bankHeights[1] = (0);
		}
		currentLevel.frames = null;
		unloadBank(bank);
		resetScrollTarget();
		System.gc();
	}
	/**
	 * Fixed 224x192 off-screen buffer.
	 */
	private static void createBackBuffer() {
		backWidth = (224);
		backHeight = (192);
		backImage = Image.createImage(backWidth, backHeight);
		backGraphics = backImage.getGraphics();
		System.gc();
	}
	private static void releaseLevel() {
		currentLevel = null;
		backImage = null;
		int m = 0;
		while (m < levelData.length)
			levelData[m++] = null;
	}
	/**
	 * Banks are switched only when a unit's data lives in a different bank than the previous one.
	 * The last bank is unloaded after the loop.
	 */
	private static void buildSpriteSet(int side, int idx) {
		int last = -1;
		Sprite[] sprites = unitSprites[side];
		for (int i = 0; i < unitCounts[side]; i++) {
			int typ = unitRecords[side][i][1];
			int q = unitStats[typ * 12 + 8 + idx];
			int bnk;
			// -1 and -2 both mean this type has no sprite for this index.
			if (q == -1 || q == -2)
				sprites[typ] = null;
			else {
				if ((bnk = mapData[q]) != last) {
					if (last != -1)
						unloadBank(last);
					last = bnk;
					loadBank(bnk);
				}
				byte[] qd = readDataBytes(q);
				sprites[typ] = createSpriteFromBytes(qd, bottomY, false);
			}
			int aid = -1;
			// Types 0, 1, 2 and 10 need effect sprites 2, 0, 1 and 3, which are loaded once and
			// shared by later units.
			switch (typ) {
			case 0: {
				aid = 2;
				break;
			}
			case 1: {
				aid = 0;
				break;
			}
			case 2: {
				aid = 1;
				break;
			}
			case 10: {
				aid = 3;
				break;
			}
			default:
				break;
			}
			if (aid != -1 && effectSprites2[aid] == null)
				effectSprites2[aid] = loadSpriteWithFlag(95 + aid, true);
		}
		if (last != -1)
			unloadBank(last);
	}
	private static void clearSpriteSet() {
		for (int k = 0; k < unitSprites.length; k++)
			for (int g = 0; g < unitSprites[k].length; g++)
				unitSprites[k][g] = null;
	}
	private static void updateSprite(int side, byte[] record) {
		int typ = record[1];
		Sprite s = unitSprites[side][typ];
		if (s == null)
			return;
		byte[][] j = unitRecords[side];
		boolean larger = false;

		// The frames are rebuilt only from the last unit of this type in the list, so a batch of
		// updates rebuilds each type once.
		for (int k = record[0] + 1; k < unitCounts[side]; k++)
			if (typ == j[k][1]) {
				larger = true;
				break;
			}
		if (!larger) {
			s.clear();
			for (int c = 0; c < unitCounts[side]; c++) {
				if (typ == j[c][1]) {
					// Types 8, 10, 11 and 16 always use frame 0, types 3 and 17 are shifted by 4,
					// and type 9 adds four fixed frames.
					switch (typ) {
					case 8:
					case 10:
					case 16:
					case 11: {
						s.addFrame(bottomY, 0);
						continue;
					}
					case 17: {
						s.addFrame(bottomY, j[c][4] + 4);
						break;
					}
					case 3: {
						s.addFrame(bottomY, j[c][4] + 4);
						break;
					}
					case 9: {
						s.addFrame(bottomY, 0);
						s.addFrame(bottomY, 4);
						s.addFrame(bottomY, 1);
						s.addFrame(bottomY, 5);
						continue;
					}
					default:
						break;
					}
					s.addFrame(bottomY, j[c][4]);
				}
			}
		}
		System.gc();
	}
	private static void releaseResources() {
		releaseLevel();
		clearSpriteSet();
		for (int i = 0; i < unitList.length; i++)
			unitList[i] = null;
		effectSprites2[5] = null;
		effectSprites2[6] = null;
		for (int k = 0; k < 4; k++)
			effectSprites2[k] = null;
		actionIconC = null;
		for (int k = 0; k < 2; k++)
			bannerSprites[k] = null;
		saveBuffer = null;
		// ghostBuffer is kept unless bit 3 of flags is set.
		if ((flags & (1 << 3)) != 0)
			ghostBuffer = null;
		activeView = null;
		targetUnit = null;
		effectSprites[2] = null;
		downCell = null;
		System.gc();
	}
	private static void initSettings() {
		try {
			// Defaults are built only on the first call, and index 1 stays 0. Scores and counters
			// are reset on every call.
			if (configValues == null) {
				configValues = new int[(22)];
				configValues[(0)] = (jukebox.Jukebox.enabled ? 1 : 0);
				configValues[(2)] = (0);
				configValues[(3)] = (1);
				configValues[(4)] = (1);
				configValues[(5)] = (0);
				configValues[(6)] = (0);
				configValues[(7)] = (0);
				configValues[(8)] = (0);
				configValues[(9)] = (0);
				configValues[(10)] = (1);
				configValues[(11)] = (1);
				configValues[(12)] = (0);
				configValues[(13)] = (-1);
				configValues[(14)] = (0);
				configValues[(15)] = (0);
				configValues[(16)] = (0);
				configValues[(17)] = (0);
				configValues[(18)] = (0);
				configValues[(19)] = (0);
				configValues[(20)] = (0);
				configValues[(21)] = (0);
			}
			bestScores = new int[27];
			for (int i = 0; i < 27; i++)
				bestScores[i] = 0;
			counterSlots = new int[8];
			for (int i = 0; i < 8; i++)
				counterSlots[i] = 0;
			for (int k = 0; k < (22); k++)
				applySetting(k);
		} catch (Exception ex) { 
		}
	}
	private static void applySetting(int index) {
		switch (index) {
		case 0:
			// Turning sound on only sets the flag. Turning it off also stops playback.
			if (configValues[index] != 0) {
				if (!SoundPlayer.playing) {
					SoundPlayer.playing = true;
					return;
				}
			} else if (SoundPlayer.playing) {
				SoundPlayer.stop();
				SoundPlayer.playing = false;
			}
			break;
		// Falls through to default once the sections are loaded.
		case 2:
			if (mapLayers == null)
				loadBankSections(0);
		default:
			break;
		}
	}
	/**
	 * The layout is positional with no lengths or version, so restoreState must read the same
	 * fields in the same order into arrays of the same sizes. A write error leaves a shorter
	 * buffer.
	 */
	private static byte[] saveState() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			for (int i = 0; i < unitRecords.length; i++) {
				for (int j = 0; j < unitRecords[i].length; j++) {
					dos.write(unitRecords[i][j]);
				}
			}
			for (int i = 0; i < bankMapB.length; i++) {
				for (int j = 0; j < bankMapB[i].length; j++) {
					dos.write(bankMapB[i][j]);
				}
			}
			for (int i = 0; i < bankMapC.length; i++) {
				for (int j = 0; j < bankMapC[i].length; j++) {
					dos.write(bankMapC[i][j]);
				}
			}
			for (int i = 0; i < tileData2.length; i++) {
				dos.write(tileData2[i]);
			}
			for (int i = 0; i < moveRecords.length; i++) {
				dos.write(moveRecords[i]);
			}
			for (int i = 0; i < cellCount2.length; i++) {
				dos.writeInt(cellCount2[i]);
			}
			for (int i = 0; i < killCounts.length; i++) {
				dos.writeInt(killCounts[i]);
			}
			dos.writeInt(anchorY);
			dos.writeInt(actionCount2);
			dos.writeInt(checkSum);
			dos.writeBoolean(hasSave);
			dos.writeInt(bestTime);
			dos.writeBoolean(bestSet);
			dos.writeInt(currentSide);
			dos.write(aiBuffer);
			dos.writeInt(frameOffsets[0]);
			dos.writeInt(frameOffsets[1]);
			for (int i = 0; i < areaSizes.length; i++) {
				dos.writeInt(areaSizes[i]);
			}
			for (int i = 0; i < areaOffsets.length; i++) {
				dos.writeInt(areaOffsets[i]);
			}
		} catch (Exception e) {
		}

		return bos.toByteArray();
	}
	/**
	 * A short or failed read stops restoring at that field and keeps the values restored so far.
	 */
	private static void restoreState(byte[] data) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			for (int i = 0; i < unitRecords.length; i++) {
				for (int j = 0; j < unitRecords[i].length; j++) {
					dis.read(unitRecords[i][j]);
				}
			}
			for (int i = 0; i < bankMapB.length; i++) {
				for (int j = 0; j < bankMapB[i].length; j++) {
					dis.read(bankMapB[i][j]);
				}
			}
			for (int i = 0; i < bankMapC.length; i++) {
				for (int j = 0; j < bankMapC[i].length; j++) {
					dis.read(bankMapC[i][j]);
				}
			}
			for (int i = 0; i < tileData2.length; i++) {
				dis.read(tileData2[i]);
			}
			for (int i = 0; i < moveRecords.length; i++) {
				dis.read(moveRecords[i]);
			}
			for (int i = 0; i < cellCount2.length; i++) {
				cellCount2[i] = dis.readInt();
			}
			for (int i = 0; i < killCounts.length; i++) {
				killCounts[i] = dis.readInt();
			}
			anchorY = dis.readInt();
			actionCount2 = dis.readInt();
			checkSum = dis.readInt();
			hasSave = dis.readBoolean();
			bestTime = dis.readInt();
			bestSet = dis.readBoolean();
			currentSide = dis.readInt();
			dis.read(aiBuffer);
			frameOffsets[0] = dis.readInt();
			frameOffsets[1] = dis.readInt();
			for (int i = 0; i < areaSizes.length; i++) {
				areaSizes[i] = dis.readInt();
			}
			for (int i = 0; i < areaOffsets.length; i++) {
				areaOffsets[i] = dis.readInt();
			}
		} catch (Exception e) {
		}
	}
}
