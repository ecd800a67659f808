/*
 * Runs a game screen's drawing and input work: timed waves of animated sprites read from resource
 * tables, a heads-up display with counters, ammo icons and a sliding mini map, touch button
 * overlays, and a menu frame whose corner images slide away. Touches and holds inside screen
 * regions become key codes through addKey. loadLevel shares state with the per-frame drawing code
 * through the sprites, dotCount and redraw fields. It keeps loading the next wave until a frame
 * leaves redraw false, meaning no moving sprite is still on screen. Image slots can be released
 * and later reloaded through a recorded index list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Runnable {
	int targetScreen;
	final byte[] baseIndices;
	int phase;
	int colorLow;
	int colorMid;
	int colorHigh;
	int currentScreen;
	final int borderSize;
	FontRenderer font;
	Image cmImage;
	int tickCount;
	byte screenMode2;
	Image[] tileImages;
	byte[] loadedIndices;
	byte[] savedIndices;
	int marginX;
	int marginY;
	final int screenWidth;
	final int screenHeight;
	Image bgImage;
	Image bgOverlay;
	byte levelIndex;
	short gameState;
	/**
	 * Frame countdown for drawMenu: -1 or inMenu restarts it at 225, and it drops by one per frame
	 * to 0.
	 */
	int mode;
	int labelIndex;
	int scrollSpeed;
	int frameLimit;
	short animFrame;
	byte facing;
	Image backBuffer;
	byte difficulty;
	int delay;
	byte dialogMode;
	boolean inGame;
	int cameraX;
	int cameraY;
	int levelTotal;
	boolean autoScroll;
	short shakeX;
	short selectedTile;
	int[] rgbBuffer;
	int cellSize2;
	int cellCols;
	int cellRows;
	byte alertCount;
	boolean redraw;
	boolean exiting;
	static boolean hasKeys;
	boolean hasSavedGame;
	boolean inMenu;
	short scrollPos;
	short scrollX;
	short scrollX2;
	boolean fireHeld;
	boolean active;
	byte reloadAmount;
	long lastFrameDelta;
	GameCore dataStore;
	Sprite[] sprites2;
	MenuScreen dialog;
	short[][][][] mapLayers;
	ArrayUtil renderer;
	static boolean twoPlayer;
	short[] actionTimers;
	int[] actionParams;
	short bonusTimer;
	/**
	 * Per-index pending counts read by handleKeyInput; every positive entry is zeroed when
	 * scanned, whether or not it triggered a stage.
	 */
	short[] hitTally;
	/**
	 * One row of 10 per loaded sprite: x, y, lift above the baseline, animation track, current
	 * frame, animation id, unused, bounce start velocity, horizontal speed multiplier, current
	 * vertical velocity.
	 */
	short[][] sprites;
	Image[] menuImages;
	Image[] buttonImages;
	String[] labels2;
	short bonus;
	byte cooldown;
	byte[] cursorOwner;
	static int tileHeight;
	static int tileWidth;
	short[][] animFrames;
	byte pointerX;
	byte pointerY;
	boolean[] buttonPressed;
	byte[] dotCount;
	byte selectedUnit;
	byte[] ammo;
	int actionCooldown;
	static boolean pendingAlert;
	int[] coins;
	boolean ready;
	static int globalState;
	byte subState;
	long timestamp;
	byte loginMode;
	short[][] bufferA;
	short[][] bufferB;
	short[][] bufferC;
	static boolean cheatEnabled;
	static int savedLives;
	static int savedSpeed;

	/**
	 * Returns true only while cooldown was positive, taking one off per call; a reset call zeroes
	 * cooldown and delay first, so it always returns false.
	 */
	private final boolean tickCountdown(boolean reset) {
		boolean counting = false;
		if (reset) {
			cooldown = 0;
			delay = 0;
		}
		if (cooldown > 0) {
			cooldown--;
			counting = true;
		}
		return counting;
	}

	// When collecting, records the indexed images that are loaded and releases them;
	// otherwise reloads the recorded images.
	private void processImageSlots(boolean collect,
			Image[] images, byte[] indices,
			boolean fullReload) {
		if (images != null) {
			int i;
			if (collect) {
				// The first collect call counts matching loaded slots and then fills an array of
				// exactly that size; later collect calls only release slots without recording them
				// again.
				if (loadedIndices == null) {
					int j = 0;
					for (i = 0; i < images.length; i++) {
						for (int k = 0; k < indices.length; k++)
							if ((images[i] != null)
									&& (i == indices[k]))
								j++;
					}
					loadedIndices = new byte[j];
					int m = 0;
					for (i = 0; i < images.length; i++) {
						for (int n = 0; n < indices.length; n++)
							if ((images[i] != null)
									&& (i == indices[n])) {
								loadedIndices[(m++)] = ((byte) i);
								images[i] = null;
							}
					}
				} else {
					for (i = 0; i < images.length; i++) {
						for (int i1 = 0; i1 < indices.length; i1++)
							if ((images[i] != null)
									&& (i == indices[i1])) {
								images[i] = null;
							}
					}
				}
			} else {
				// The reload branch walks loadedIndices, so it needs an earlier collect call to
				// have set it; it also drops the current dialog.
				dialog = null;
				for (i = 0; i < loadedIndices.length; i++)
					if (fullReload)
						loadImages(loadedIndices[i]);
					else
						loadUnitImages(loadedIndices[i]);
			}
		}
	}

	private void swapImageCache(boolean collect) {
		// Lends savedIndices to processImageSlots as its record, then stores the result back and
		// clears loadedIndices so other callers start without a record.
		loadedIndices = savedIndices;
		processImageSlots(collect, tileImages, baseIndices, true);
		savedIndices = loadedIndices;
		loadedIndices = null;
	}

	private final void handleKeyInput() {
		// fireHeld is kept only in state 2 or while a dialog other than "st0" is shown.
		if ((gameState != 2)
				&& ((dialog == null) || (dialog.screenId.equals("st0"))))
			fireHeld = false;
		int i = 0;
		// Scans from the highest index down, and only the first positive entry met may call
		// enterStage. Entries 3 and 4 always may; others need both 3 and 4 empty. Example: only
		// hitTally[5] = 1 gives enterStage(5).
		for (int j = hitTally.length - 1; j >= 0; j--) {
			if (hitTally[j] <= 0)
				continue;
			if ((!(fireHeld)) && (hasKeys) && (i == 0)
					&& ((!(cheatEnabled)) || (j == 3) || (j == 4))) {
				if ((j == 3) || (j == 4) || ((hitTally[3] == 0) && (hitTally[4] == 0)))
					if ((j != 10) || (dialog == null)
							|| (dialog.screenId.equals("st1")))
						enterStage(j);
				// Triggering entry 3 or 4 sets fireHeld, which blocks further triggers until it is
				// cleared at the top of a later call.
				if ((j == 3) || (j == 4))
					fireHeld = true;
				i = 1;
			}
			hitTally[j] = 0;
		}
		if (alertCount > 0) {
			if (pendingAlert)
				flushRecords();
			alertCount = 0;
		}
	}

	/**
	 * Switches gameState to 3 for the whole loading loop and restores the previous value
	 * afterwards, even when an exception is swallowed.
	 */
	private void loadLevel(boolean withUnits) {
		tileWidth = savedLives;
		tileHeight = savedSpeed;
		byte level = levelIndex;
		int wave = 0;
		redraw = true;
		short previousState = gameState;
		gameState = 3;
		try {
			cmImage = renderer.loadImage("cm1.png", false);
			if (loadLevelSprites(level, 0)) {
				if (withUnits) {
					loadSpriteSheets(true);
					loadUnitImages(0);
					loadUnitImages(1);
					loadUnitImages(2);
				}
				currentScreen = 0;
				// With targetScreen 0 this loop never runs. Otherwise it resets currentScreen and
				// waits a frame each pass, and only ends when currentScreen equals targetScreen at
				// the recheck, or when the waves run out.
				while ((redraw) && (currentScreen != targetScreen)) {
					currentScreen = 0;
					try {
						Thread.sleep(7L);
					} catch (Exception e) {
					}
					waitForFrame();
					// A frame that left redraw false means every moving sprite has left the
					// screen. Once the dot counter is also down to 1, the next wave is loaded; a
					// missing wave ends the loop.
					if ((!(redraw)) && (dotCount[0] <= 1)) {
						wave++;
						if (loadLevelSprites(level, wave) == false)
							break;
					} else {
						redraw = true;
					}
				}
			}
		} catch (Exception e) {
		}
		// Releases the wave data and image, so drawLoadingScreen must not run after this returns.
		currentScreen = 0;
		gameState = previousState;
		sprites = null;
		redraw = false;
		dotCount = null;
		cmImage = null;
	}

	private boolean loadLevelSprites(int level, int wave) {
		short[][] table;
		// The count of tables is probed once and cached: names from "ll0.png" upward are counted
		// until one has size 1 or less, up to 20.
		if (levelTotal == 0) {
			for (int i = 0; (i < 20)
					&& (GameEngine.resources.sizeOf(new StringBuffer()
							.append("ll")
							.append(i)
							.append(".png").toString()) > 1); i++)
				levelTotal += 1;
		}
		if (levelTotal <= 0)
			return false;
		// Wraps the level by repeated subtraction; with 3 tables, level 7 becomes 4 and then 1.
		while (level >= levelTotal)
			level -= levelTotal;
		if ((table = renderer.loadTable(new StringBuffer().append("ll")
				.append(level).append(".png").toString(), false)) == null)
			return false;
		short lastWave = 0;
		// Row 9 holds each entry's wave number. Only that wave's entries have their positions
		// scaled by 30 and 10 and their jitter ranges by 10.
		for (int k = 0; k < table[0].length; k++)
			if (wave == table[9][k]) {
				table[0][k] *= 30;
				table[1][k] *= 10;
				table[4][k] *= 10;
				table[5][k] *= 10;
				if (table[9][k] > lastWave)
					lastWave = table[9][k];
			}
		// No entry matched a positive wave; wave 0 always passes this test.
		if (lastWave < wave)
			return false;
		redraw = true;
		int m = 0;
		// Row 3 is the copy count of each entry, summed over all entries to size the sprite array.
		for (int n = 0; n < table[3].length; n++)
			m += table[3][n];
		sprites = new short[m][10];
		int i1 = 0;
		for (int i2 = 0; i2 < table[0].length; i2++) {
			if (wave != table[9][i2])
				continue;
			for (int i3 = 0; i3 < table[3][i2]; i3++) {
				// Each copy gets the base position plus a jitter of randomInt(range) minus half
				// the range, centred on the base. The result is converted from a 240 by 320 layout
				// to the screen by renderer.scale.
				sprites[i1][0] = ((short) renderer.scale(table[0][i2]
						+ ((table[4][i2] <= 0) ? 0 : randomInt(table[4][i2])
								- (table[4][i2] >> 1)), 240, screenWidth));
				sprites[i1][1] = ((short) renderer.scale(table[1][i2]
						+ ((table[5][i2] <= 0) ? 0 : randomInt(table[5][i2])
								- (table[5][i2] >> 1)), 320,
						screenHeight));
				sprites[i1][2] = 0;
				sprites[i1][3] = table[10][i2];
				sprites[i1][4] = 0;
				sprites[i1][5] = table[2][i2];
				sprites[i1][6] = 0;
				// A zero in row 8 takes row 7 as a fixed bounce velocity; otherwise a random value
				// below it is used, or 0 when row 7 is not positive.
				sprites[i1][7] = ((short) scaleY((table[8][i2] == 0) ? table[7][i2]
						: (table[7][i2] <= 0) ? 0 : randomInt(table[7][i2])));
				sprites[i1][8] = table[6][i2];
				sprites[i1][9] = 1;
				i1++;
			}
		}
		// Passes the number of "." glyphs that fit in half the screen width to the counter that
		// drawLoadingScreen steps.
		dotCount = ArrayUtil.createCounter(1,
				(screenWidth >> 1) / font.stringWidth("."), 2, 1, false, 1);
		return true;
	}

	private void animateSprite(Graphics g, int index) {
		int offsetX = 0;
		int offsetY = 0;
		// Both offsets are always zero here, so the camera is reset and the offset terms drop out
		// of the positions below.
		this.cameraX = offsetX;
		this.cameraY = offsetY;
		short i6 = sprites[index][3];
		short i7 = sprites[index][5];
		// The column into bufferA is the animation's base plus the track start plus the current
		// frame. Column entries come in triples of dx, dy and sprite id, ending at a zero id.
		int i8 = animFrames[0][i7] + animFrames[(i6 + 0)][i7]
				+ sprites[index][4];
		short i9 = animFrames[(i6 + 1)][i7];
		for (int i = 0; (i < bufferA.length)
				&& (bufferA[(i + 2)][i8] != 0); i += 3) {
			int i10 = sprites[index][0] + bufferA[(i + 0)][i8] - this.cameraX
					+ offsetX + (Math.abs(offsetY) >> 1) * -1 + offsetX;
			int i11 = sprites[index][1] - bufferA[(i + 1)][i8]
					- this.cameraY + offsetY - sprites[index][2];
			drawSprite(g, -bufferA[(i + 2)][i8], i10, i11);
		}
		sprites[index][4]++;
		if (sprites[index][4] >= i9)
			sprites[index][4] = 0;
		// Moves horizontally by the animation's step times the sprite's multiplier every frame.
		sprites[index][0] += animFrames[3][sprites[index][5]]
				* sprites[index][8];
		// vertical bounce
		if (sprites[index][7] != 0) {
			int i = tileHeight >> 3;
			if (sprites[index][2] == 0) {
				sprites[index][2] = 1;
				sprites[index][9] = sprites[index][7];
			}
			if ((sprites[index][2] == 0) && (sprites[index][9] < -2)) {
				sprites[index][2] = 1;
				sprites[index][9] = ((short) (-1 + (Math
						.abs(sprites[index][9]) >> 1)));
			}
			if (sprites[index][2] != 0) {
				// Lift rises by velocity times tileHeight/8 while velocity drops by one, and it is
				// clamped at 0 so the next call starts a new bounce. Example: velocity 3 with
				// tileHeight 16 gives lifts 6, 10, 12, 12, 10, 6, 0.
				sprites[index][2] += sprites[index][9] * i;
				sprites[index][9]--;
				if (sprites[index][2] < 0)
					sprites[index][2] = 0;
			}
		}
		// Returns without setting redraw once the sprite has passed the edge it is moving toward.
		// A zero multiplier also returns, so a stationary sprite never keeps loading going.
		if (((sprites[index][8] <= 0)
				|| (sprites[index][0] - animFrames[1][i7] >= screenWidth))
				&& ((sprites[index][8] >= 0)
						|| (sprites[index][0] + animFrames[1][i7] <= 0)))
			return;
		redraw = true;
	}

	private void drawLoadingScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		ArrayUtil.stepCounter(dotCount);
		String str = "";
		for (int i = 0; i < dotCount[0] - 1; i++)
			str = new StringBuffer().append(str).append(".").toString();
		font.drawString(g, str, (screenWidth >> 1) - (font.stringWidth(str) >> 1),
				screenHeight - font.getHeight(), 20);
		font.drawString(g, str, (screenWidth >> 1) - (font.stringWidth(str) >> 1), 0
				- font.getHeight() + font.glyphMetrics[font.glyphIndex(46)][3], 20);
		// Cleared before the sprites are drawn, so it ends true only if some moving sprite is
		// still on screen.
		redraw = false;
		for (int i = 0; i < sprites.length; i++)
			animateSprite(g, i);
		renderer.drawCornerImage(g, cmImage, screenWidth, screenHeight, 9, true,
				1);
		if (isHoldInside(0, 0, screenWidth, screenHeight))
			addKey(22);
	}

	private int getPlayerIndex() {
		return 0 + ((twoPlayer) && (loginMode == 1) ? 1 : 0);
	}

	private int getTurnIndex() {
		if (selectedUnit >= 0)
			return selectedUnit == 0 ? 1 : 0;
		return 0 + ((twoPlayer) && (loginMode == 1) ? 1 : 0);
	}

	private final void drawSlideImage(Graphics g) {
		if ((dataStore == null) || ((!(active)) && (facing <= 0)))
			return;
		if (difficulty == 0)
			difficulty = 1;
		// dialogMode cycles 0 to 4, one step per call.
		if (dialogMode < 4)
			dialogMode += 1;
		else
			dialogMode = 0;
		if ((backBuffer == null) || (difficulty <= 0))
			return;
		int i = screenWidth - facing;
		// Difficulty 1 shows the left half of backBuffer, other levels the right half. Difficulty
		// 2 switches back to the left half for two of every five calls.
		int j = difficulty == 1 ? 0 : backBuffer.getWidth() >> 1;
		if ((difficulty == 2) && (dialogMode < 2))
			j -= backBuffer.getWidth() >> 1;
		// The clip is at most half the image wide and slides in from the right edge by facing
		// pixels. Example: facing 10 places it at screenWidth - 10, 10 pixels wide.
		g.setClip(i, 0, Math.min(backBuffer.getWidth() >> 1,
				facing), backBuffer.getHeight());
		g.drawImage(backBuffer, i - j, 0, 20);
		// facing grows by one per call while active, up to half the image width, and shrinks back
		// to 0 when inactive.
		if (active) {
			if (facing < backBuffer.getWidth() >> 1)
				facing += 1;
		} else if (facing > 0)
			facing -= 1;
	}

	// Draws a shadow sprite (74 downwards) sized to the sprite and its lift.
	private void drawShadow(Graphics g, int index, int x, int y, int lift) {
		short[][] metrics = bufferB;
		int left = x + metrics[4][index];
		int top = y + metrics[5][index];
		int bottom = top + metrics[2][index];
		int radius;
		// Radius is half the sprite width less half the lift, at least 1, so a higher sprite casts
		// a smaller shadow.
		if ((radius = (metrics[2][index] - 1 >> 1) - (lift >> 1)) < 1)
			radius = 1;
		if ((left < radius) || (left > screenWidth + radius) || (bottom < -radius)
				|| (bottom > screenHeight + radius))
			return;
		int centerX = left + (metrics[2][index] >> 1);
		int centerY = bottom + (metrics[3][index] >> 1);
		if (metrics[7][index] > 1)
			radius -= radius >> 1;
		if (radius < 1)
			return;
		int size = radius * 3;
		int shadow = 74;
		int step = 1;
		// Picks the first shadow id from 74 downward whose width reaches three radii, stopping at
		// 70. Example: size 12 with widths 8 at 74 and 12 at 73 picks 73.
		for (; (step < 6) && (metrics[2][shadow] < size); shadow = 74 - (step - 1), step++) {
		}
		drawSprite(g, shadow, centerX, centerY);
	}

	private void drawTimer(Graphics g) {
		// Shows lastFrameDelta only while exiting, and any drawing failure is ignored.
		if (exiting)
			try {
				g.setClip(0, 0, screenWidth, screenHeight);
				font
						.drawString(g, new StringBuffer().append("")
								.append(lastFrameDelta).toString(), 0, font.getHeight() * 2, 20);
			} catch (Exception e) {
			}
	}

	private short drawAnimatedCell(Graphics g, int anim,
			int track, int frame, int x, int y) {
		int base = animFrames[0][anim] + animFrames[track][anim]
				+ frame;
		for (int i = 0; (i < bufferA.length)
				&& (bufferA[(i + 2)][base] != 0); i += 3) {
			short s = bufferA[(i + 2)][base];
			// Same triple walk as animateSprite, with each part also shifted by its bufferC
			// offsets and half its bufferC height.
			drawSprite(g, -s, x + bufferA[(i + 0)][base]
					- bufferC[4][s], y - bufferA[(i + 1)][base]
					+ (bufferC[3][s] >> 1) - bufferC[5][s]);
		}
		// Returns the next frame, wrapped at the track length, for the caller to store.
		frame++;
		if (frame >= animFrames[(track + 1)][anim])
			frame = 0;
		return ((short) frame);
	}

	private final void drawHud(Graphics g) {
		// Per-slot counters, decremented each frame until they reach 0; while positive they add
		// reloadAmount icons below.
		for (int i = 0; i < cursorOwner.length; i++)
			if (cursorOwner[i] > 0)
				cursorOwner[i] = (byte) (cursorOwner[i] - 1);
		g.setClip(0, 0, screenWidth, screenHeight);
		// loginMode 0 makes slot 0 the local player's, any other value slot 1; the local count is
		// drawn at the top right and the other one below it.
		font.drawString(g, new StringBuffer().append("")
				.append(coins[(loginMode == 0 ? 0 : 1)]).toString(), screenWidth
				- font.stringWidth(new StringBuffer().append("")
						.append(coins[(loginMode == 0 ? 0 : 1)]).toString())
				- borderSize, borderSize, 20);
		if (twoPlayer)
			font.drawString(g, new StringBuffer().append("")
					.append(coins[(loginMode == 0 ? 1 : 0)]).toString(), screenWidth
					- font.stringWidth(new StringBuffer().append("")
							.append(coins[(loginMode == 0 ? 1 : 0)]).toString())
					- borderSize, borderSize + font.getHeight(), 20);
		drawSprites(g);
		// Vertical start of the second player's ammo column: own ammo plus two, times half the
		// height of sprite 56.
		int i = (ammo[(loginMode == 0 ? 0 : 1)] + 2) * (bufferB[3][56] >> 1);
		int own;
		if ((actionTimers[(loginMode == 0 ? 0 : 1)] > 0)
				&& ((actionTimers[(loginMode == 0 ? 0 : 1)] > 25)
						|| (bonus > bonus >> 1))
				&& ((own = actionParams[(loginMode == 0 ? 0 : 1)]) > 0))
			drawSprite(g, own, borderSize * 2
					- bufferB[4][own] + bufferB[2][56],
					borderSize - bufferB[5][own]);
		int other;
		if ((actionTimers[(loginMode == 0 ? 1 : 0)] > 0)
				&& ((other = actionParams[(loginMode == 0 ? 1 : 0)]) > 0))
			drawSprite(g, other, borderSize * 2
					- bufferB[4][other] + bufferB[2][56], i
					+ borderSize - bufferB[5][other]);
		for (int k = 0; k < ammo[(loginMode == 0 ? 0
				: 1)]
				+ ((cursorOwner[(loginMode == 0 ? 0 : 1)] > 0) && (bonus < 2) ? reloadAmount
						: (byte) 0); k++)
			drawSprite(g, 56, borderSize - bufferB[4][56],
					borderSize + k * (bufferB[3][56] >> 1)
							- bufferB[5][56]);
		if (twoPlayer)
			for (int k = 0; k < ammo[(loginMode == 0 ? 1
					: 0)]
					+ ((cursorOwner[(loginMode == 0 ? 1 : 0)] > 0) && (bonus < 2) ? reloadAmount
							: (byte) 0); k++)
				drawSprite(g, 56, borderSize - bufferB[4][56],
						borderSize + k * (bufferB[3][56] >> 1) + i
								- bufferB[5][56]);
		// slide the mini map in or out
		if ((autoScroll) || (shakeX <= selectedTile)) {
			// Lazily set to the map's larger side in pixels; shakeX beyond it means the map is
			// fully off screen.
			if (selectedTile == 0)
				selectedTile = ((short) Math.max(cellCols * cellSize2, cellRows
						* cellSize2));
			// shakeX grows by half itself plus 3 each frame while hiding (0, 3, 7, 13, 22) and
			// shrinks the same way while showing, clamped at 0.
			shakeX += ((shakeX >> 1) + 3) * (autoScroll ? -1 : 1);
			if (shakeX < 0)
				shakeX = 0;
		}
		if (shakeX <= selectedTile) {
			int m = screenWidth - cellCols * cellSize2;
			// Pointer states above 2 put the map at the top right, others at the bottom right;
			// shakeX moves it diagonally.
			int k = pointerX > 2 ? 0 : screenHeight - cellRows * cellSize2;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawRGB(rgbBuffer, 0, cellCols * cellSize2, m
					+ shakeX, k + shakeX, cellCols * cellSize2, cellRows
					* cellSize2, hasSavedGame);
			Sprite[] units = sprites2;
			for (int i1 = 0; i1 < units.length; i1++) {
				if (selectedUnit == i1)
					continue;
				g.setColor(units[i1].kind == 0 ? colorHigh
						: units[i1].charge > 0 ? colorMid : colorLow);
				g.fillRect(m + units[i1].mapCol * cellSize2
						+ shakeX, k + units[i1].mapRow * cellSize2 + shakeX,
						cellSize2, cellSize2);
			}
		}
		if (pointerY != 0) {
			// States 0 and 4 are rest positions and 1 and 3 are moving between them. Case 0 falls
			// into 1 and case 4 into 3. Once the map is fully hidden, the side flips and it slides
			// back in.
			if (((pointerY <= 0) || (pointerX != 4))
					&& ((pointerY >= 0) || (pointerX != 0)))
				switch (pointerX) {
				case 0:
					pointerX = 1;
					autoScroll = false;
				case 1:
					if (shakeX > selectedTile) {
						autoScroll = true;
						pointerX = 4;
						pointerY = 0;
					}
					break;
				case 4:
					pointerX = 3;
					autoScroll = false;
				case 3:
					if (shakeX > selectedTile) {
						autoScroll = true;
						pointerX = 0;
						pointerY = 0;
					}
					break;
				case 2:
				}
			else if ((pointerX == 4) || (pointerX == 0))
				pointerY = 0;
		}
	}

	private void drawOverlay(Graphics g) {
		renderer.drawPanel(g, inGame, font, bgImage, bgOverlay, labels2,
				bonusTimer, screenHeight >> 3, labelIndex, scrollSpeed,
				frameLimit, animFrame);
		if ((buttonPressed != null) && (buttonPressed[0])) {
			renderer.drawCornerImage(g, buttonImages[0], 0, screenHeight, 7,
					true, 0);
			// The left button's touch area is a quarter of the screen wide and one and a half
			// times the taller button high.
			int i = (renderer.maxHeight(buttonImages[0], buttonImages[1]) >> 1) * 3;
			if (isDoubleTap(0, screenHeight - i, screenWidth >> 2, i))
				addKey(21);
		}
		if ((buttonPressed != null) && (buttonPressed[1])) {
			renderer.drawCornerImage(g, buttonImages[1], screenWidth, screenHeight,
					9, true, 1);
			if (isDoubleTap(screenWidth - (screenWidth >> 2), screenHeight
					- (screenHeight >> 2), screenWidth >> 2,
					screenHeight >> 2)) {
				addKey(22);
				actionCooldown = 7;
			}
		}
		// Cleared after every draw, so drawPanel sees it true for one frame only.
		inGame = false;
	}

	// Returns true once the sliding cell has passed the centre of the area.
	public final boolean animateSlide(Graphics g, int x,
			int y, int width, int height, int step,
			int margin) {
		boolean done = false;
		int i = margin;
		// Draws a frame at every step position from margin up to screenWidth - margin, skipping
		// positions the moving cell has passed; step must be positive or this never ends.
		do {
			if (i > screenWidth - margin)
				break;
			if (i > scrollPos)
				drawSlideFrame(g, i, y, width, height);
			i += step;
		} while (true);
		g.setClip(x, y, width, height);
		int j = x + (width >> 1);
		int k = y + (height >> 1);
		scrollX = drawAnimatedCell(g, 0, 7, scrollX, scrollPos, k);
		// Advances by a quarter tile, at least 1 pixel, until twice the screen width is reached.
		if (scrollPos < screenWidth * 2)
			scrollPos += Math.max(tileWidth >> 2, 1);
		if (scrollPos >= j)
			done = true;
		return done;
	}

	private void drawSlideFrame(Graphics g, int x,
			int y, int width, int height) {
		g.setClip(x, y, width, height);
		int i = x + (width >> 1);
		int j = y + (height >> 1);
		// A frame is drawn only while its centre lies ahead of scrollPos, so the moving cell
		// clears frames as it passes them.
		if (i > scrollPos)
			drawSprite(g, 23,
					i - (bufferB[2][23] >> 1) - bufferB[4][23],
					j - (bufferB[3][23] >> 1) - bufferB[5][23]);
	}

	private void drawMenu(Graphics g) {
		// The first call only loads the images and draws nothing.
		if (menuImages == null) {
			loadMenuImages();
			return;
		}
		if ((mode == -1) || (inMenu))
			mode = 225;
		if (mode > 0)
			mode -= 1;
		g.setClip(0, 0, screenWidth, screenHeight);
		renderer.drawImageAt(g, menuImages[0], 0, screenHeight, 7, false);
		if (!(inMenu)) {
			renderer.drawImageAt(g, menuImages[5], screenWidth >> 1, 0
					+ marginY, 2, false);
			renderer.drawImageAt(g, menuImages[6], screenWidth >> 1,
					screenHeight - marginY - (menuImages[6].getHeight() >> 1),
					8, false);
			renderer.drawImageAt(g, menuImages[7], 0 + marginX,
					screenHeight >> 1, 4, false);
			renderer.drawImageAt(g, menuImages[8], screenWidth - marginX,
					screenHeight >> 1, 6, false);
		}
		int i = 0;
		// Once the countdown falls below the height of image 0, the corner images move outward by
		// the difference. Example: height 50 and mode 30 pushes them 20 pixels past each edge; at
		// 0 they are not drawn.
		if (mode < menuImages[0].getHeight())
			i = menuImages[0].getHeight() - mode;
		if (mode != 0) {
			renderer.drawImageAt(g, menuImages[1], 0 - i, 0 - i, 1, false);
			renderer.drawImageAt(g, menuImages[2], screenWidth + i, 0 - i, 3,
					false);
			if (!(inMenu)) {
				renderer.drawImageAt(g, menuImages[3], screenWidth + i,
						screenHeight + i, 9, false);
				// Edge images are drawn again after the corners, so they stay on top while the
				// corners move.
				renderer.drawImageAt(g, menuImages[5], screenWidth >> 1,
						0 + marginY, 2, false);
				renderer
						.drawImageAt(g, menuImages[6], screenWidth >> 1,
								screenHeight - marginY
										- (menuImages[6].getHeight() >> 1), 8, false);
				renderer.drawImageAt(g, menuImages[7], 0 + marginX,
						screenHeight >> 1, 4, false);
				renderer.drawImageAt(g, menuImages[8], screenWidth - marginX,
						screenHeight >> 1, 6, false);
			}
		}
		int j = MenuScreen.markerSize;
		int k = j;
		int m = j;
		if ((isTouchInside(0, 0, screenWidth, screenHeight))
				|| (isDoubleTap(0, 0, screenWidth, screenHeight))) {
			if (!(inMenu)) {
				if (isTouchInside(0, screenHeight - m * 2, j * 2, m * 2))
					addKey(21);
				else {
					int player = getPlayerIndex();
					int tapX = sprites2[player].x - tileWidth - (j >> 1);
					int tapY = sprites2[player].y - (j >> 1) - (sprites2[player].height >> 1);
					// The double tap near the player is skipped only when its square lies in the
					// top-left or bottom-right corner zone.
					if (((tapX > j) || (tapY > j))
							&& ((tapX + j < screenWidth - j) || (tapY + j < screenHeight
									- j))
							&& (isDoubleTap(tapX, tapY, j,
									j)))
						addKey(21);
				}
			} else if (isDoubleTap(0, screenHeight - m, j, m))
				addKey(21);
			if (isDoubleTap(0, 0, k, j)) {
				addKey(42);
				// Setting -1 restarts the corner countdown at 225 on the next frame.
				mode = -1;
			}
			if (isDoubleTap(screenWidth - k, 0, k, j)) {
				addKey(48);
				mode = -1;
			}
			if (isDoubleTap(screenWidth - k, screenHeight - j, k, j))
				addKey(22);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

}
