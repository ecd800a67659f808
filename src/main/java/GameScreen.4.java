/*
 * Builds and runs one game level on a Java ME (MIDP) screen. loadLevelMap reads the level tables
 * through renderer, rewrites tiles by rule, fills a distance grid and collects marker positions.
 * initTileBuffer and fillTileCell turn the map into a scaled minimap pixel buffer. Asset loaders
 * fill the unit and tile tables and images, substituting fallbacks when files are missing.
 * initResources must run first because it creates renderer, and the map must be loaded before the
 * minimap buffer, which reads mapFrames and tileProps. The static tileWidth/tileHeight are shared
 * and are temporarily swapped while sprite tables are converted.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Runnable {
	int counter;
	boolean paused;
	int selectedIndex;
	final int screenHeight;
	/**
	 * Holds queued key codes; processHeldKeys delivers each non-zero entry once to keyReleased and
	 * then zeroes it.
	 */
	int[] kBounce;
	static int frameCount;
	String statusText;
	final int screenWidth;
	static int tickCount;
	byte screenMode2;
	short state;
	int offsetX;
	int offsetY;
	boolean refreshRequired;
	Image bgImage;
	byte selectedSlot;
	byte menuIndex;
	byte soundState;
	short[] unitStats;
	short unitCount;
	short enemyCount;
	short[] enemyStats;
	short[][][][] waveTables;
	short[] waveTimes;
	int waveIndex;
	short[][] unitTable;
	short unitLimit;
	long lastTickTime;
	short[][] artFrames;
	short[][] tileProps;
	boolean stringsLoaded;
	short[][] artFiles;
	boolean justReset;
	boolean effectsOn;
	static boolean entitiesLoaded;
	boolean frameLatched;
	boolean robbed;
	ImageSet imageSet;
	int[][] enemyWait;
	int[][] activeWaves;
	int[][] spawnWaves;
	int[][] spawnablePoints;
	short[][] layers;
	short[][] overlaySet;
	short[][] landLevels;
	short[][] items;
	short[][] mapFrames;
	/**
	 * Per-cell grid shared by all instances and sized to the map: 0 at cells holding tile 65 and
	 * 100000 at empty or blocked cells, as set at the end of loadLevelMap.
	 */
	static int[][] distanceSteps;
	static byte[][] path;
	boolean cursorResting;
	boolean unitMoving;
	boolean turnDone;
	int offsetX0;
	int offsetY0;
	byte detailLevel;
	int journeyCooldown;
	Image[] hitboxVariants;
	byte[] spawnRow;
	byte[] grid;
	Image[] menuImages;
	Image[] unitImages;
	int unitMax;
	int delay;
	int gameTime;
	byte levelIndex;
	byte bestStreak;
	byte[] ammo;
	byte[] mouseLast;
	boolean menuImagesLoaded;
	/**
	 * Minimap pixel buffer laid out row by row, each row cellWidth*cellSize values wide; it is
	 * filled with tmpAdd when allocated.
	 */
	int[] tileToXy;
	short remainingSteps;
	/**
	 * tmpAbs, tmpMultLn, tmpAdd, tmpEdge and tmpSub serve as minimap colours in fillTileCell, and
	 * tmpAdd is also the background.
	 */
	int tmpAbs;
	int tmpMultLn;
	int tmpAdd;
	int tmpEdge;
	int tmpSub;
	int cellHeight;
	int cellSize;
	byte dirtyCount;
	byte nested;
	int cellWidth;
	byte frameSkip;
	short[][] animFrames;
	boolean usePlainReplacement;
	/**
	 * divTable[i] holds 65536/i for i >= 1; entry 0 is left at 0.
	 */
	static int[] divTable;
	short reciprocalSize;
	/**
	 * 16.16 fixed-point reciprocals of the tile size, so x * tileWidthRecip >> 16 gives about x /
	 * tileWidth.
	 */
	int tileWidthRecip;
	int tileHeightRecip;
	MenuScreen menu;
	int[] markedCell;
	boolean keepProgress;
	ArrayUtil renderer;
	short[][] mouseSteps;
	static boolean pathFlag;
	int lastX;
	static int unitTileWidth;
	int lastY;
	static int unitTileHeight;
	byte[] saveData;
	static short[] costs;
	static byte[][] saveBytes;
	boolean dragEnabled;
	byte targetUnit;
	static int screenMode;
	boolean hardMode3;
	int musicVolumeStep;
	byte selectedUnit;
	int marginX;
	int marginY;
	String[][] st0Text;
	String[][] st1Text;
	long frameStartTime;
	long frameEndTime;
	String[][] messages;
	static boolean needsImageReload;
	boolean touchActive;
	int actionCooldown;
	int gridWidth;
	static int minTouchX;
	static int maxTouchX;
	/**
	 * Static and shared; loadSpriteSheets temporarily replaces it with unitTileWidth and restores
	 * it before returning.
	 */
	static int tileWidth;
	int visibleCols;
	int visibleRows;
	int gridHeight;
	static int minTouchY;
	static int maxTouchY;
	static int tileHeight;

	// ---- Level loading ------------------------------------------------------

	/** Loads map layers, collects the marker points and computes the distance map. */
	private void loadLevelMap() {
		dirtyCount = 0;
		nested = 0;
		// File names are built from levelIndex; level 3, for example, reads "l3-0.png", "l3-1.png"
		// and then "l3-2.png".
		layers = renderer.loadTable("l" + levelIndex + "-0.png", true);
		items = renderer.loadTable("l" + levelIndex + "-1.png", true);
		overlaySet = null;
		landLevels = null;
		// A three-row first table is treated as the overlay set, whose first column supplies the
		// colour used by createSprite. Nulling layers means only one of the two fields holds it.
		if (layers != null && layers.length == 3) {
			overlaySet = layers;
			layers = null;
		}
		if (items != null && items.length == 1) {
			landLevels = items;
			items = null;
		}
		// tileWidth and tileHeight must be non-zero here. With tileWidth 16 the reciprocal is
		// 4096.
		tileWidthRecip = 65536 / tileWidth;
		tileHeightRecip = 65536 / tileHeight;
		// Rounds the screen up to the next whole tile and adds spare columns; an exact multiple
		// still gains a full tile. With width 240 and tile 16: (240 + 16) / 16 + 3 = 19. The row
		// count adds 2 spares instead.
		visibleCols = (short) ((screenWidth + (tileWidth - screenWidth % tileWidth)) / tileWidth + 3);
		visibleRows = (short) ((screenHeight + (tileHeight - screenHeight % tileHeight)) / tileHeight + 2);

		// mapFrames is indexed [x][y]. The first index runs over mapFrames.length, which becomes
		// gridWidth and cellWidth.
		mapFrames = renderer.loadTable("l" + levelIndex + "-2.png", true);
		// Apply the neighbourhood replacement rules from cc_z.png (two columns per rule).
		short[][] obs;
		// In each rule pair, column k1 lists the tile values that match, ending at the first value
		// <= 0. Row 0 of column k1+1 holds a direction code (2, 4, 6 or 8), and row 1 holds the
		// replacement tile.
		if ((obs = renderer.loadTable("cc_z.png", false)) != null) {
			byte found;
			for (int k1 = 0; k1 < obs[0].length; k1 += 2) {
				// Does this rule's tile appear anywhere on the map?
				found = 0;
				// found in the loop conditions stops the scan at the first map cell holding any
				// listed value, so rules whose tiles are absent are skipped cheaply.
				for (int t1 = 0; found == 0 && t1 < mapFrames.length; t1++)
					for (int g1 = 0; found == 0 && g1 < mapFrames[0].length; g1++)
						for (int r1 = 0; r1 < obs.length; r1++) {
							if (obs[r1][k1] <= 0) {
								break;
							}
							if (obs[r1][k1] == mapFrames[t1][g1]) {
								found = 1;
								break;
							}
						}
				if (found != 0) {
					// Apply the rule's replacement where its neighborhood condition holds.
					for (int j1 = 0; j1 < mapFrames.length; j1++) {
						// The second index runs from 1 to length-2, so i2-1 and i2+1 stay inside
						// the row.
						for (int i2 = 1; i2 < mapFrames[0].length - 1; i2++) {
							if (hasMatchingTile(mapFrames, j1, i2, obs, k1)) {
								// Each code replaces the cell only if none of five neighbours
								// match. Code 2 checks the three cells at y-1 plus x-1 and x+1.
								// Code 4 checks the three at x-1 plus y-1 and y+1. Code 6 checks
								// the three at x+1 plus y±1, and code 8 checks the three at y+1
								// plus x±1. Replacements are written in place, so later cells see
								// already-rewritten neighbours and the scan order affects the
								// result.
								switch (obs[0][k1 + 1]) {
									case 2:
										if (!hasMatchingTile(mapFrames, j1 - 1, i2, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 - 1, i2 - 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1, i2 - 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 + 1, i2, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 + 1, i2 - 1, obs, k1)) {
											mapFrames[j1][i2] = obs[1][k1 + 1];
										}
										break;
									case 4:
										if (!hasMatchingTile(mapFrames, j1, i2 - 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 - 1, i2 - 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 - 1, i2, obs, k1)
												&& !hasMatchingTile(mapFrames, j1, i2 + 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 - 1, i2 + 1, obs, k1)) {
											mapFrames[j1][i2] = obs[1][k1 + 1];
										}
										break;
									case 6:
										if (!hasMatchingTile(mapFrames, j1, i2 - 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 + 1, i2 - 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 + 1, i2, obs, k1)
												&& !hasMatchingTile(mapFrames, j1, i2 + 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 + 1, i2 + 1, obs, k1)) {
											mapFrames[j1][i2] = obs[1][k1 + 1];
										}
										break;
									case 8:
										if (!hasMatchingTile(mapFrames, j1 - 1, i2, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 - 1, i2 + 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1, i2 + 1, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 + 1, i2, obs, k1)
												&& !hasMatchingTile(mapFrames, j1 + 1, i2 + 1, obs, k1)) {
											mapFrames[j1][i2] = obs[1][k1 + 1];
										}
										break;
								}
							}
						}
					}
				}
			}
		}
		// Propagate markers (>= 251) and tiles 23/24 into adjacent empty tiles as 23.
		int k;
		// Repeats full passes until one adds nothing. Cells filled right or down are revisited in
		// the same pass and spread at once, while spreading left or up needs another pass. In the
		// end every 0 cell that is four-way connected to a seed becomes 23, and the loop stops
		// because each pass uses up 0 cells.
		for (k = 1; k > 0;) {
			k = 0;
			for (int t = 0; t < mapFrames.length; t++)
				for (int g = 0; g < mapFrames[0].length; g++)
					if (mapFrames[t][g] >= 251 || mapFrames[t][g] == 23 || mapFrames[t][g] == 24) {
						if (g + 1 < mapFrames[0].length && mapFrames[t][g + 1] == 0) {
							mapFrames[t][g + 1] = 23;
							k++;
						}
						if (t + 1 < mapFrames.length && mapFrames[t + 1][g] == 0) {
							mapFrames[t + 1][g] = 23;
							k++;
						}
						if (g - 1 >= 0 && mapFrames[t][g - 1] == 0) {
							mapFrames[t][g - 1] = 23;
							k++;
						}
						if (t - 1 >= 0 && mapFrames[t - 1][g] == 0) {
							mapFrames[t - 1][g] = 23;
							k++;
						}
					}
		}

		// Both grids are static and recreated at the map's size, so any earlier level's data is
		// dropped here.
		path = null;
		path = new byte[mapFrames.length][mapFrames[0].length];
		distanceSteps = null;
		distanceSteps = new int[mapFrames.length][mapFrames[0].length];
		// Only cells still 0 after the fill start at 100000. Markers are cleared to 0 only later,
		// so marker cells start at 0.
		for (int j2 = 0; j2 < distanceSteps.length; j2++) {
			for (int i3 = 0; i3 < distanceSteps[0].length; i3++) {
				distanceSteps[j2][i3] = 0;
				if (mapFrames[j2][i3] == 0)
					distanceSteps[j2][i3] = 100000;
			}

		}
		// Each 254 marker is stored as an {x, y} pair and its cell cleared. The array grows one
		// row at a time, and with no such marker it keeps its one initial row of zeros.
		spawnablePoints = new int[1][2];
		k = 0;
		for (int j3 = 0; j3 < mapFrames.length; j3++) { // marker 254
			for (int l3 = 0; l3 < mapFrames[0].length; l3++) {
				if (mapFrames[j3][l3] == 254) {
					if (k >= spawnablePoints.length) {
						spawnablePoints = ArrayUtil.resize(spawnablePoints, spawnablePoints.length + 1, true);
					}
					spawnablePoints[k][0] = j3;
					spawnablePoints[k][1] = l3;
					mapFrames[j3][l3] = 0;
					k++;
				}
			}

		}
		spawnWaves = new int[1][2];
		k = 0;
		// Marker 253 cells end up as tile 65, which the final pass below turns into distance 0.
		for (int k3 = 0; k3 < mapFrames.length; k3++) { // marker 253, becomes tile 65
			for (int i4 = 0; i4 < mapFrames[0].length; i4++) {
				if (mapFrames[k3][i4] == 253) {
					if (k >= spawnWaves.length) {
						spawnWaves = ArrayUtil.resize(spawnWaves, spawnWaves.length + 1, true);
					}
					spawnWaves[k][0] = k3;
					spawnWaves[k][1] = i4;
					mapFrames[k3][i4] = 0;
					mapFrames[k3][i4] = 65;
					k++;
				}
			}

		}
		// Shrinks the list to the k points actually found; the same is done for markers 252 and
		// 251.
		spawnWaves = ArrayUtil.trim(spawnWaves, k);
		enemyWait = new int[1][2];
		k = 0;
		for (int l4 = 0; l4 < mapFrames.length; l4++) { // marker 252
			for (int j5 = 0; j5 < mapFrames[0].length; j5++) {
				if (mapFrames[l4][j5] == 252) {
					if (k >= enemyWait.length) {
						enemyWait = ArrayUtil.resize(enemyWait, enemyWait.length + 1, true);
					}
					enemyWait[k][0] = l4;
					enemyWait[k][1] = j5;
					mapFrames[l4][j5] = 0;
					k++;
				}
			}

		}
		enemyWait = ArrayUtil.trim(enemyWait, k);
		activeWaves = new int[1][2];
		k = 0;
		for (int i6 = 0; i6 < mapFrames.length; i6++) { // marker 251
			for (int k6 = 0; k6 < mapFrames[0].length; k6++)
				if (mapFrames[i6][k6] == 251) {
					if (k >= activeWaves.length) {
						activeWaves = ArrayUtil.resize(activeWaves, activeWaves.length + 1, true);
					}
					activeWaves[k][0] = i6;
					activeWaves[k][1] = k6;
					mapFrames[i6][k6] = 0;
					k++;

				}
		}

		activeWaves = ArrayUtil.trim(activeWaves, k);
		gridWidth = distanceSteps.length;
		gridHeight = distanceSteps[0].length;
		// Final pass: cells holding tile 65 become 0, cells that isCellClear rejects become
		// 100000, all others keep their earlier value, and every path entry is cleared.
		for (int j6 = 0; j6 < distanceSteps.length; j6++) {
			for (int l6 = 0; l6 < distanceSteps[0].length; l6++) {
				if (mapFrames[j6][l6] == 65) {
					distanceSteps[j6][l6] = 0;
				} else if (!isCellClear(j6, l6, 0)) {
					distanceSteps[j6][l6] = 100000;
				}
				path[j6][l6] = 0;
			}

		}

	}

	// ---- Minimap buffer -----------------------------------------------------

	/** Allocates the minimap pixel buffer so the map fits into about 3/8 of the screen. */
	private final void initTileBuffer() {

		// Grows the per-cell pixel size while the map still fits in 3/8 of each screen side. A
		// 40x30 map on a 240x320 screen has limits of 90 and 120: size 2 fits (80, 60), size 3
		// does not (120 > 90), so cellSize is 2 and the buffer holds 40*30*4 = 4800 values. Size 1
		// is used even when the map is larger than the limit.
		cellWidth = mapFrames.length;
		cellHeight = mapFrames[0].length;
		cellSize = 1;
		while ((cellSize + 1) * cellWidth <= (screenWidth >> 2) + (screenWidth >> 3)
				&& (cellSize + 1) * cellHeight <= (screenHeight >> 2) + (screenHeight >> 3)) {
			cellSize++;

		}
		tileToXy = new int[cellWidth * cellHeight * cellSize * cellSize];
		for (int j = 0; j < tileToXy.length; j++) {
			tileToXy[j] = tmpAdd;
		}

	}

	// ---- Asset loading ------------------------------------------------------

	/**
	 * Loads the unit and tile tables using the unit tile size; the current tile size is
	 * restored afterwards. With keepLoaded set, tables already present are kept.
	 */
	final void loadSpriteSheets(boolean keepLoaded) {
		int i;
		int j;
		// The tables are converted while the static tile size holds the unit tile size. Callers
		// get their own size back at the end.
		i = tileWidth;
		j = tileHeight;
		tileWidth = unitTileWidth;
		tileHeight = unitTileHeight;
		if (!keepLoaded)
			animFrames = null;
		if (animFrames == null) {
			animFrames = renderer.loadTable("mua.png", true);
			// Copies column 1 over every later column, so all entries share the first entry's
			// values.
			if (usePlainReplacement) {
				for (int k = 2; k < animFrames[0].length; k++)
					for (int l = 0; l < animFrames.length; l++)
						animFrames[l][k] = animFrames[l][1];

			}
			convertTable(animFrames, 1, true);
			convertTable(animFrames, 2, false);
			artFrames = renderer.loadTable("ca.png", false);
			// Each pass inserts a row at i1, so the table grows during the loop. The two rows
			// before each new row are converted; rows 0 and 1 first, then the next i1 is 5.
			for (int i1 = 2; i1 < artFrames.length; i1 += 3) {
				artFrames = ArrayUtil.insertRow(artFrames, i1);
				convertTable(artFrames, i1 - 2, true);
				convertTable(artFrames, i1 - 1, false);
			}

			artFiles = renderer.loadTable("cu2.png", false);
			// For mode 2 rows 4 and 5 are converted inside the loop on every pass. Modes 1 and 4
			// convert them once after the four rows are inserted, and other modes do not convert
			// them.
			for (int j1 = 0; j1 < 4; j1++) {
				artFiles = ArrayUtil.insertRow(artFiles, j1);
				if (screenMode == 2) {
					convertTable(artFiles, 4, true);
					convertTable(artFiles, 5, false);
				}
			}

			if (screenMode == 1 || screenMode == 4) {
				convertTable(artFiles, 4, true);
				convertTable(artFiles, 5, false);
			}

			// The tile properties load in the same step, so with keepLoaded and existing tables
			// they are not reloaded either.
			loadCharacterSprites();
		}
		tileWidth = i;
		tileHeight = j;
	}

	/** Loads the tile property table; tiles whose image is missing fall back to another tile. */
	private void loadCharacterSprites() {
		tileProps = renderer.loadTable("cc2_0.png", false);
		for (int j2 = 0; j2 < 4; j2++) {
			tileProps = ArrayUtil.insertRow(tileProps, j2);
			if (screenMode == 2) {
				convertTable(tileProps, 4, true);
				convertTable(tileProps, 5, false);
			}
		}
		if (screenMode == 1 || screenMode == 4) {
			convertTable(tileProps, 4, true);
			convertTable(tileProps, 5, false);
		}
		// A zero or negative size means the image file is absent, and that tile is redirected by
		// replaceTile. The checks run in a fixed order, so 19 and 20 are handled before 20 is
		// pointed at 18.
		if (GameData.resources.getSize("c3.png") <= 0)
			replaceTile(tileProps, 3, 20);
		if (GameData.resources.getSize("c4.png") <= 0)
			replaceTile(tileProps, 4, 20);
		if (GameData.resources.getSize("c16.png") <= 0)
			replaceTile(tileProps, 16, 13);
		if (GameData.resources.getSize("c17.png") <= 0)
			replaceTile(tileProps, 17, 19);
		if (GameData.resources.getSize("c19.png") <= 0)
			replaceTile(tileProps, 19, 20);
		if (GameData.resources.getSize("c20.png") <= 0)
			replaceTile(tileProps, 20, 18);
		if (GameData.resources.getSize("c21.png") <= 0)
			replaceTile(tileProps, 21, 19);
		if (GameData.resources.getSize("c22.png") <= 0)
			replaceTile(tileProps, 22, 13);

	}

	/** Opens the menu screen for the given string table. */
	private void enterState(String screenLabel) {

		// "st1" swaps the image cache and "st0" releases resources before the menu is built.
		// Setting state to 0 makes updateState drive menu scrolling.
		if (screenLabel.equals("st1")) {
			swapImageCache(true);
		}
		refreshRequired = false;
		if (screenLabel.equals("st0")) {
			releaseResources();
		}
		menu = new MenuScreen((short) screenWidth, (short) screenHeight, screenLabel, this);
		state = 0;
		// Only before entities are loaded or right after a reset: "st0" is preset to openState 1
		// with item 0 instead of calling open(), while other labels call open().
		if (!entitiesLoaded || justReset) {
			if (screenLabel.equals("st0")) {
				menu.openState = 1;
				menu.selectedItem = 0;
				return;
			}
			menu.open();
		}
	}

	// ---- Save data ----------------------------------------------------------

	/**
	 * Restores settings and progress from the saved state. The block is only valid when
	 * byte 20 is 31; the fields are read in a fixed order starting at offset 30.
	 */
	private void restoreSaveData() {
		if (GameData.savedState[20] != 31) {
			return;
		}
		try {
			levelIndex = GameData.savedState[21];
			bestStreak = GameData.savedState[22];
			hardMode3 = GameData.savedState[23] != 0;
			musicVolumeStep = GameData.savedState[24];
			// The stored step is scaled by ten, so step 7 gives volume 70.
			SoundPlayer.volume = musicVolumeStep * 10;
			SoundPlayer.apply();
			detailLevel = GameData.savedState[25];
			effectsOn = GameData.savedState[26] != 0;
			// From offset 30 renderer reads values one after another. The field order here must
			// match the order in which they were written.
			renderer.values = GameData.savedState;
			renderer.limit = 30;
			marginX = renderer.readInt();
			marginY = renderer.readInt();
			screenMode2 = renderer.readByte();
			saveData = renderer.readBytes();
			costs = renderer.readShorts();
			saveBytes = renderer.readByteRows();
		} catch (Exception e1) {
		}
	}

	// ---- Engine setup -------------------------------------------------------

	/** Allocates shared resources, the reciprocal table and the string tables. */
	private final void initResources() {
		ArrayUtil.reset();
		resetCaches();
		// reciprocalSize must be set before this call; divTable[3], for example, becomes 21845.
		divTable = new int[reciprocalSize];
		for (int i = 1; i < divTable.length; i++) { // reciprocal table for fast division
			divTable[i] = 65536 / i;
		}
		// renderer is created once and reused, and every loader below depends on it.
		if (renderer == null) {
			renderer = new ArrayUtil(this, imageSet);
		}
		try {
			String[][] strs = GameData.resources.readStringTable("tm.png");
			messages = renderer.loadStrings(strs, true);
			st1Text = renderer.loadStrings(GameData.resources.readStringTable("st1"), true);
			st0Text = renderer.loadStrings(GameData.resources.readStringTable("st0"), true);
		} catch (Exception e) {
			stringsLoaded = false;
		}
	}

	/** Loads the menu images once; if any image other than m4 is missing, none are used. */
	private void loadMenuImages() {
		// Runs at most once per instance, and only while needsImageReload is set.
		if (!needsImageReload || menuImagesLoaded) {
			return;
		}
		menuImagesLoaded = true;
		menuImages = new Image[9];
		boolean ok = true;
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = renderer.loadImage("m" + i + ".png", false);
			// Loading goes on after a failure. Only m4 may be missing, and otherwise menuImages
			// ends up null, so users must handle null.
			if (i != 4 && ok && menuImages[i] == null) {
				ok = false;
			}
		}
		if (!ok) {
			menuImages = null;
			return;
		}
	}

	/**
	 * Loads unit images. A negative index first picks up to three unit columns whose images
	 * exist, maps the remaining columns onto them and drops images that are no longer needed;
	 * -1 then loads all needed images, any other index only that image.
	 */
	private final void loadUnitImages(int newIndex) {
		// 1 when artFrames has more than three rows; then a column counts only if both images
		// named by rows length-2 and length-3 exist. Otherwise the image named by the last row is
		// enough.
		byte singleImage = (byte) (artFrames.length > 3 ? 1 : 2);
		boolean[] needed = null;
		if (newIndex < 0) {
			int[] cols = new int[animFrames[0].length];
			int count = 0;
			needed = new boolean[unitMax];
			for (int i = 0; i < needed.length; i++) {
				needed[i] = false;
			}
			int found = 0;
			// The first three tries pick random columns from 1 to n-1, and later ones walk columns
			// 1, 2, ... in order, stopping once three are found. With 5 columns, k = 4 to 7 gives
			// columns 1 to 4. A random column can be counted more than once.
			for (int k = 1; k < 3 + animFrames[0].length && found < 3; k++) {
				int col;
				if (k <= 3) {
					col = 1 + nextRandom(animFrames[0].length - 1);
				} else
					col = k - 3;
				if (singleImage == 1) {
					if (GameData.resources.getSize("u" + animFrames[animFrames.length - 2][col] + ".png") > 0
							&& GameData.resources.getSize("u" + animFrames[animFrames.length - 3][col] + ".png") > 0) {
						needed[animFrames[animFrames.length - 2][col]] = true;
						needed[animFrames[animFrames.length - 3][col]] = true;
						found++;
						cols[count] = col;
						count++;
					}
				} else {
					if (GameData.resources.getSize("u" + animFrames[animFrames.length - 1][col] + ".png") > 0) {
						needed[animFrames[animFrames.length - 1][col]] = true;
						found++;
						cols[count] = col;
						count++;
					}
				}
			}

			// Images 0, 23 and 24 are always kept. needed has unitMax entries, so every image
			// number in the table must be below unitMax.
			needed[24] = true;
			needed[23] = true;
			needed[0] = true;
			int next = 0;
			// A column l that equals none of cols[1..] gets all rows except the last three copied
			// from cols[next]. next cycles over the count columns found, so with count 2 the
			// copies alternate between cols[0] and cols[1].
			for (int l = 1; l < animFrames[0].length; l++) {
				for (int i1 = 1; i1 < cols.length; i1++)
					if (cols[i1] == l)
						break;
					else if (i1 == cols.length - 1) {
						for (int j2 = 0; j2 < animFrames.length - 3; j2++) {
							animFrames[j2][l] = animFrames[j2][cols[next]];
						}
						if (++next >= count) {
							next = 0;
						}
					}
			}

		}

		if (unitImages == null) {
			unitImages = new Image[unitMax];
		}
		// Images that are no longer needed are dropped so their memory can be freed.
		if (needed != null)
			for (int i = 0; i < unitImages.length; i++) {
				if (!needed[i])
					unitImages[i] = null;
			}
		for (int i = 0; i < unitImages.length; i++) {
			if (needed != null && !needed[i]) {
				unitImages[i] = null;
				continue;
			}
			// -1 loads every needed image and a non-negative index loads only that one. Any other
			// negative index only remaps and drops images.
			if (!(newIndex == -1 || newIndex == i)) {
				continue;
			}
			if (unitImages[i] == null) {
				unitImages[i] = renderer.loadImage("u" + i + ".png", false);
			}
			if (unitImages[i] == null) {
				unitImages[i] = renderer.loadImage("u" + i + ".png", false);
			}
		}

	}

	// ---- Level lifecycle ----------------------------------------------------

	/** Resets the per-level selection and cursor state before a level starts. */
	private void resetGameState() {
		selectedUnit = -1;
		grid = null;
		spawnRow = null;
		robbed = false;

		if (mouseSteps == null) {
			mouseSteps = new short[100][3];
		}
		mouseLast[0] = mouseLast[1] = 0;
		remainingSteps = 0;
		tileToXy = null;

		// With keepProgress both counts keep their value if it is at least 2. Otherwise they are
		// set to 2, so a count of 1 always becomes 2.
		if (ammo[0] < 2 || !keepProgress)
			ammo[0] = 2;
		if (ammo[1] < 2 || !keepProgress)
			ammo[1] = 2;

		targetUnit = -1;

		journeyCooldown = 0;
		markedCell[0] = markedCell[1] = -1;
		cursorResting = false;
		turnDone = false;
		unitMoving = false;
		resetPrevious();
		resetState(!keepProgress);
	}

	/** Per-frame update: 0 = menu, 1 = idle, 2 = playing. */
	private final void updateState() {
		// Mirrors hardMode3 into the static pathFlag each frame.
		if (hardMode3 != pathFlag) {
			pathFlag = hardMode3;
		}
		switch (state) {
			case 0 :
				menu.updateScroll();
				break;
			case 1 :
				break;
			// Playing updates the turn and then rebuilds the draw list, then falls into default
			// and returns.
			case 2 :
				updateTurn();
				buildDrawList();
			default :
				return;
		}

	}

	/** Loads the background image used as the level backdrop. */
	private final void loadBackground() {
		bgImage = renderer.loadImage("b.png", false);
	}

	/**
	 * Sends queued key releases and scrolls the view by dragging; horizontal scrolling wraps
	 * around the map width.
	 */
	private void processHeldKeys() {
		if (actionCooldown > 0) {
			actionCooldown--;
		}
		for (int i = 0; i < kBounce.length; i++) {
			if (kBounce[i] != 0) {
				keyReleased(kBounce[i]);
				kBounce[i] = 0;
			}
		}

		if (touchActive && dragEnabled) {
			// A hold anywhere on screen moves the drag anchor to maxTouchX/maxTouchY.
			if (isHoldInside(0, 0, screenWidth, screenHeight)) {
				lastX = maxTouchX;
				lastY = maxTouchY;
			}
			if (isTouchInside(0, 0, screenWidth, screenHeight)) {
				// The drag delta is scaled by 5/8 because the shift applies after the
				// multiplication, so a 16-pixel drag moves the view 10 pixels. The anchor then
				// follows the touch.
				offsetX = (lastX - minTouchX) * 5 >> 3;
				offsetX0 += offsetX;
				lastX = minTouchX;
				offsetY = (lastY - minTouchY) * 5 >> 3;
				offsetY0 += offsetY;
				lastY = minTouchY;
			} else {
				// Without a touch the last offset is passed through clampStep and keeps moving the
				// view.
				offsetX = clampStep((short) offsetX, screenMode);
				offsetX0 += offsetX;
				offsetY = clampStep((short) offsetY, screenMode);
				offsetY0 += offsetY;
			}
			// Only the horizontal position wraps, one map width per step. On a 50-column map with
			// 16-pixel tiles (800 pixels), -810 becomes -10.
			if (offsetX0 < -(distanceSteps.length * tileWidth))
				offsetX0 += distanceSteps.length * tileWidth;
			if (offsetX0 > distanceSteps.length * tileWidth)
				offsetX0 -= distanceSteps.length * tileWidth;
		}
	}

	/** Fills one map cell of the minimap buffer; drawMode 31 picks the colour from the tile's properties. */
	private void fillTileCell(int x, int y, int drawMode) {
		if (drawMode == 31) {
			int i = mapFrames[x][y], color = tmpAdd;
			// Row 7 values 1, 2 and 3 (and anything above 3) choose edge, abs or multLn colours.
			// Otherwise a non-zero row 6 chooses tmpSub, and else the background tmpAdd stays.
			switch (tileProps[7][i]) {
				case 1 :
					color = tmpEdge;
					break;
				case 2 :
					color = tmpAbs;
					break;
				case 3 :
					color = tmpMultLn;
					break;
				default :
					if (tileProps[7][i] > 3) {
						color = tmpMultLn;
						break;
					}
					if (tileProps[6][i] != 0) {
						color = tmpSub;
						break;
					}
					break;
			}

			drawMode = color;
		}
		// Writes a cellSize by cellSize block. With cellWidth 40, cellSize 2, x 3, y 1, i 1 and j
		// 0 the index is (40*2 + 3)*2 + 1 = 167, which is row 2 (of width 80) at column 7.
		for (int i = 0; i < cellSize; i++) {
			for (int j = 0; j < cellSize; j++) {
				tileToXy[(cellWidth * (cellSize * y + j) + x) * cellSize + i] = drawMode;
			}

		}
	}

	/** Tints a tile image with the level colour and updates its table entry to the new image bounds. */
	private void createSprite(int originalIndex) {
		// The last row of tileProps names the image slot that the tinted result replaces.
		short newIndex = tileProps[tileProps.length - 1][originalIndex];
		// The tint colour comes from the first column of overlaySet rows 0 to 2, or from zeros
		// when the level has no overlay set.
		int extPaint = ArrayUtil.pack(overlaySet == null ? 0 : (int) overlaySet[0][0],
				overlaySet == null ? 0 : (int) overlaySet[1][0], overlaySet == null ? 0 : (int) overlaySet[2][0]);
		hitboxVariants[newIndex] = ArrayUtil.tint(hitboxVariants[newIndex], tileProps[0][originalIndex],
				tileProps[1][originalIndex], tileProps[2][originalIndex], tileProps[3][originalIndex], tileWidth,
				tileHeight, extPaint);
		// After tinting, the entry covers the whole new image. For a 40x30 image in mode 1, row 4
		// becomes 8 and row 5 becomes -10; mode 2 gives 5 in row 4. Row 6 is set to 17, so
		// fillTileCell colours the tile tmpSub unless row 7 is 1 or more.
		tileProps[0][originalIndex] = tileProps[1][originalIndex] = 0;
		tileProps[2][originalIndex] = (short) hitboxVariants[newIndex].getWidth();
		tileProps[3][originalIndex] = (short) hitboxVariants[newIndex].getHeight();
		if (screenMode == 1 || screenMode >= 3) {
			tileProps[4][originalIndex] = (short) (hitboxVariants[newIndex].getWidth() / 5);
		}
		if (screenMode == 2) {
			tileProps[4][originalIndex] = (short) (hitboxVariants[newIndex].getWidth() / 8);
		}
		tileProps[5][originalIndex] = (short) -(hitboxVariants[newIndex].getHeight() / 3);
		tileProps[6][originalIndex] = 17;
	}

	/** Sets the menu's detail text from row 5 of the message table (null when out of range). */
	private void showText(int index, boolean highlight) {
		if (menu != null) {
			if (index >= 0 && index < messages[5].length) {
				menu.detailText = messages[5][index];
			} else {
				menu.detailText = null;
			}
			// Highlighting waits for a frame and then pauses 7 ms, so the new text can appear
			// before the caller goes on.
			if (highlight) {
				waitForFrame();
				try {
					Thread.sleep(7);
				} catch (Exception e) {
				}
			}
		}
	}

	// ---- Timing / frame limiting --------------------------------------------

	/** Sleeps in 8 ms steps until the frame time is used up; stops early when delay becomes 0. */
	private final void throttleFrame(boolean menuMode, long timeOnMenu) {
		if (!menuMode) {
			return;
		}
		// The first call only latches the frame state: it copies delay into gameTime, sets
		// frameSkip to 2 and returns without sleeping.
		if (!frameLatched) {
			gameTime = delay;
			frameLatched = true;
			frameSkip = 2;
			return;
		}

		// A budget of 0 means 50 ms.
		if (timeOnMenu == 0) {
			timeOnMenu = 50;
		}
		if (frameEndTime - frameStartTime < timeOnMenu) {
			try {
				// The shift applies after the subtraction, so the leftover time is split into 8 ms
				// sleeps. With a 50 ms budget and 18 ms used, 32 >> 3 gives 4 sleeps, and any
				// remainder under 8 ms is dropped.
				long steps = timeOnMenu - (frameEndTime - frameStartTime) >> 3;
				for (int j1 = 0; j1 < steps; j1++) {
					Thread.sleep(8);
					// delay is checked after every sleep, so setting it to 0 elsewhere ends the
					// wait within about 8 ms.
					if (delay == 0) {
						break;
					}
				}

			} catch (Exception ignored) {
			}
		}
	}

}
