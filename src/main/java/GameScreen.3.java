/*
 * Runs one screen of a tile-map game: it holds the map layers, the actor sprites, the camera and
 * the per-player turn state, and it turns these into draw calls. updateTurn advances one turn and
 * runs a small per-player state machine in enemyWait. That machine ends the level with either a
 * loss path or a level-advance path. buildDrawList walks the visible map cells and queues tiles,
 * overlays and actors into drawList as rows of id, x and y. paintFrame then reads those rows in
 * order and draws clipped images, so buildDrawList must run first and must leave drawCount
 * matching the filled rows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Runnable {

	short bonus;
	int marginX, marginY;
	static int colCount, tileWidth, tileHeight;
	/**
	 * Row 0, 1 and 2, at column 0, give the red, green and blue parts of the inner fill colour
	 * used by paintFrame.
	 */
	short[][] bgColor;
	Sprite[] sprites2;
	boolean bonusEnabled;
	static boolean twoPlayer;
	int cameraX, cameraY;
	byte detailLevel;
	/**
	 * Tile ids checked by resetFlagsFor; only the first historyCount entries are compared, and a
	 * count above 7 forces a reset.
	 */
	byte[] history;
	byte historyCount;
	short[][] tileGrid;
	/**
	 * Read with flags by row, then column; updateTurn zeroes every entry below 100000 each turn,
	 * so values at or above 100000 carry over between turns.
	 */
	static int[][] distanceMap;
	/**
	 * Cleared by resetFlagsFor using distanceMap's bounds, so it must be at least as large as
	 * distanceMap in both dimensions.
	 */
	static byte[][] flags;
	/**
	 * Definition table indexed [row][id]: rows 0 and 1 give the source offset inside the image,
	 * rows 2 and 3 the frame width and height, rows 4 and 5 the screen offset, rows 6 and 7 kind
	 * values, and the last row the image index; a negative image index makes rows 0 and 1 hold
	 * component ids instead.
	 */
	short[][] bufferB;
	final int screenWidth, screenHeight;
	ArrayUtil renderer;
	boolean inMenu, autoPlay, active;
	Image backBuffer;
	int phase;
	byte currentStreak, bestStreak;
	boolean levelComplete;
	MenuScreen dialog;
	/**
	 * One state per player: -1 means finished, 0, 1, 13, 14 and 15 are named states, and any other
	 * value counts up each turn until it reaches 100.
	 */
	int enemyWait[];
	int currentScreen;
	static int screenMode;
	String[][] strings;
	byte alertCount, defaultOffset;
	boolean cursorMoved;
	final int borderSize;
	byte nextPhase;
	boolean exitRequested;
	static byte maxDifficulty;
	/**
	 * 16.16 fixed-point factors that turn camera coordinates into tile indices in buildDrawList.
	 */
	int scaleX, scaleY;
	int tickCount;
	int activeCount;
	/**
	 * Rows of [id, x, y] in drawing order; an id of 1000 starts a two-row entry whose second row
	 * holds y and a lift value.
	 */
	short[][] drawList;
	int drawCount;
	/**
	 * tileImages serves positive ids from bufferB, altSpriteImages serves zero and negative ids
	 * from bufferC.
	 */
	Image[] tileImages, altSpriteImages;
	boolean canDrawOverlay;
	byte loginMode, levelIndex;
	byte selectedUnit, targetUnit;
	byte[] ammo;
	byte facing, difficulty;
	int extraX, extraY;
	short[][] bufferC;
	FontRenderer imageSet, font;
	boolean needsRedraw;
	boolean layered;
	int cycle;
	/**
	 * Indexed by cell height and used as a 16.16 multiplier, so its length must exceed tileHeight.
	 */
	static int[] fixedScale;
	boolean cursorHeld;
	boolean dragActive;
	boolean selectionMade;
	byte distanceThreshold;
	short scrollX2;
	boolean hasExtras;
	String message;
	short[][] layerA, itemTiles, doorTiles;
	boolean paused;
	boolean drawingSprites;
	boolean ready;

	/**
	 * Sets both fonts' playerLevel to minus a quarter of the width of "."; screens 240 or more
	 * pixels wide subtract one more. With a dot 4 pixels wide the result is -1, or -2 on a
	 * 240-pixel screen.
	 */
	private void layoutLabels() {
		imageSet.playerLevel = 0;
		imageSet.playerLevel -= (imageSet.stringWidth(".") / 4);
		if ( screenWidth >= 240 )
			imageSet.playerLevel--;
		font.playerLevel = 0;
		font.playerLevel -= (font.stringWidth(".") / 4);
		if ( screenWidth >= 240 )
			font.playerLevel--;
	}

        /**
         * Clears currentScreen and sleeps in 7 ms steps for as long as it reads non-zero, then
         * calls advanceBudget.
         */
        private final void waitForIdle() {
                currentScreen = 0;
                while (currentScreen != 0)
                        try { Thread.sleep(7); } catch (Exception e) { }
                advanceBudget();
        }

        /**
         * Advances one turn: it resets the per-turn data, lets the sprites act, updates the
         * camera, effects and collisions, and then steps each player's enemyWait state, which may
         * end the level.
         */
        private final void updateTurn() {
                needsRedraw = false;
                Sprite[] sp = sprites2;

                // Only values below 100000 are reset, so the larger values survive from turn to
                // turn.
                for (int y = 0; y < distanceMap.length; ++y)
                        for (int x = 0; x < distanceMap[0].length; ++x)
                                if ( distanceMap[y][x] < 100000)
                                        distanceMap[y][x] = 0;

                // Every sprite's moves are reset before any sprite thinks, so no sprite acts on
                // the previous turn's moves.
                for (int i = 0; i < sp.length; ++i)
                        sp[i].resetMoves();

                // Sprite AI and the tile count are skipped while a menu is open or the cursor is
                // held, so activeCount keeps its last value then.
                if ( !inMenu && !cursorHeld) {
                        for (int i = 0; i < sp.length; ++i)
                                sp[i].think();

                        activeCount = 0;

                        // Counts grid tiles flagged 1 in row 7 of bufferB; ids beyond that row's
                        // length are skipped instead of throwing.
                        for (int x = 0; x < tileGrid[0].length; ++x)
                                for (int y = 0; y < tileGrid.length; ++y)
                                        if ( tileGrid[y][x] < bufferB[7].length && bufferB[7][tileGrid[y][x]] == 1)
                                                activeCount++;

                        // With no flagged tiles left, both players restart at state 0, which
                        // begins the end-of-level sequence.
                        if ( activeCount == 0)
                                enemyWait[0] = enemyWait[1] =  0;
                }

                // While the cursor is held and a target is set, the player sprites are paused; the
                // second is paused only in two-player mode.
                if ( cursorHeld &&  targetUnit >= 0) {
                        sp[0].pause();
                        if ( twoPlayer)
                                sp[1].pause();
                }

        	// The camera, effects, tick and collisions are updated before the state machine below,
        	// so it reads this turn's results.
        	adjustCamera(false);
        	updateEffects(true);
                updateTick(false, false);
                resolveCollisions();

                // Only players with a non-negative state are stepped; a state of -1 drops a player
                // out for good.
                for ( int i = 0; i < enemyWait.length; i++)
                        if ( enemyWait[i] >= 0) {
                                // In autoPlay, a player whose ammo is 1 or less gets adjustLife(1,
                                // i) on every turn it is still active.
                                if ( autoPlay &&  ammo[i] <= 1)
                                        adjustLife(1, i);

                                // Each case sets the next state and continues to the next player;
                                // only a break from state 14 reaches the level-end code below the
                                // switch.
                                switch ( enemyWait[i]) {
                                // State 0 holds the cursor and the selection, and moves on to
                                // state 1 on the next turn.
                                case 0:
                                        cursorHeld = true;
                                        selectionMade = true;
                                        enemyWait[i]++;
                                        continue;

                                // With flagged tiles remaining, the sprite gets a 15-tick delay
                                // and waits in state 13. Otherwise the increment is overwritten:
                                // the state becomes 15 and targetUnit becomes 3, or 6 in
                                // two-player mode.
                                case 1:
                                        if (activeCount  <= 0) {
                                                enemyWait[i]++;
                                        } else {
                                                sp[i].startDelay(15);
                                                enemyWait[i] = 13;
                                                continue;
                                        }

                                        enemyWait[i] = 15;
                                        targetUnit = (byte) (3 * (twoPlayer ? 2 : 1));
                                        continue;

                                // Once the sprite's delay reaches 0, this state falls through into
                                // state 14 on the same turn.
                                case 13:
                                        if ( sp[i].delay == 0)
                                                enemyWait[i]++;
                                        else
                                                continue;

                                // The outcome is decided only while flagged tiles remain, some
                                // player still has non-negative ammo, and, in single-player mode,
                                // player 0 does; if any of these fails, the break below runs the
                                // level-end code.
                                case 14:
                                        if (activeCount > 0 &&  (ammo[0] >= 0 || ammo[1] >= 0) &&
                                        		(twoPlayer ||  ammo[0] >= 0)) {
                                                // A player with ammo ends the turn of every sprite
                                                // except the other human player. A player without
                                                // ammo is only recorded in selectedUnit.
                                                if ( ammo[i] >= 0) {
                                                        for (int j = 0; j < sp.length; ++j) {
                                                                if (twoPlayer && j <= 1 &&  j != i)
                                                                        continue;
                                                                sp[j].endTurn();
                                                        }

                                                        adjustCamera(true);
                                                } else {
                                                        selectedUnit = (byte) i;
                                                }

                                                clearActionSlot(i);
                                                // The cursor and the selection are released only
                                                // when the other player has finished (-1) or its
                                                // counter has reached 24 or more, so a player still
                                                // mid-sequence keeps them held.
                                                int otherWait = enemyWait[i == 1 ? 0 : 1];
                                                if ( otherWait < 0 || otherWait >= 24) {
                                                        cursorHeld = false;
                                                        selectionMade = false;
                                                }

                                                sp[i].finishTurn();
                                                enemyWait[i] = -1;
                                                continue;
                                        }
                                        break;

                                case 15:
                                	// Because + binds tighter than ?:, the loginMode term is added
                                	// only when selectedUnit is negative. Then watched is 1 in
                                	// two-player mode with loginMode 1 and 0 otherwise; with a
                                	// selected unit it is the other unit.
                                	int watched = selectedUnit >= 0 ? (selectedUnit == 0 ? 1 : 0) : 0
                                			+ (twoPlayer && loginMode == 1 ? 1 : 0);
                                        // The state moves to 2 once targetUnit is 0 and the
                                        // watched sprite has no pending steps; from 2 the default
                                        // case counts up.
                                        if (targetUnit == 0 && sprites2[watched].pendingSteps <= 0)
                                                enemyWait[i] = 2;
                                        continue;

                                // Counters stop growing at 100; these values are what the 24 check
                                // in state 14 reads.
                                default:
                                        if ( enemyWait[i] < 100)
                                                enemyWait[i]++;

                                        continue;
                                }

                                // Both players out of ammo (negative; player 1 counts only in
                                // two-player mode) takes the loss path: it records the hit, raises
                                // alertCount and saves settings without loading a new level.
                                if ( ammo[0] < 0 &&  (!twoPlayer || ammo[1] < 0)) {
                                	countHit(4);
                                        alertCount++;
                                        handleKeyInput();
                                        purchaseUpgrade(false, currentStreak);
                                        saveSettings();
                                } else {
                                        cursorMoved = true;
                                        countHit(3);
                                        handleKeyInput();
                                        // levelIndex moves on only when it equals currentStreak,
                                        // and it wraps to 1 after maxDifficulty: with
                                        // maxDifficulty 10, level 4 becomes 5 and level 10 becomes
                                        // 1. The level is then reloaded.
                                        if ( levelIndex == currentStreak) {
                                                if (levelIndex == currentStreak)
                                                        levelIndex = (byte) (levelIndex < maxDifficulty ? levelIndex + 1 : 1);

                                                if ( levelIndex > bestStreak)
                                                        bestStreak = levelIndex;

                                                purchaseUpgrade(true, currentStreak);
                                                saveSettings();
                                                clearImages();
                                                loadLevel(false);
                                        }

                                        nextPhase = 1;
                                }

                                // Set on both the loss path and the success path.
                                levelComplete = true;
                        }
	}

	/**
	 * Widths below 176 give 1, widths from 176 to 220 give 2, and wider screens give 3; a
	 * 240-pixel screen gives 3.
	 */
	private byte computeScaleLevel() {
		return (byte) (screenWidth < 176 
			? 1 : screenWidth <= 220 ? 2 : 3);
	}

        /**
         * Draws one frame from the drawList that buildDrawList filled, then draws the popups, the
         * menu text and the HUD on top.
         */
        private final void paintFrame(Graphics g) {
                drawingSprites = false;

                short[][] itemDef = bufferC;
                short[][] spriteDef = bufferB;

                // The whole screen is cleared to black whenever a door layer or tile grid exists;
                // the margins stay black after this.
                if (doorTiles != null || tileGrid != null) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                }

                // Without layering, the area inside the margins is filled with the background
                // colour; a 240-pixel-wide screen with marginX 8 gets a 224-pixel fill.
                if ( !layered &&  bgColor != null) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(bgColor[0][0], bgColor[1][0], bgColor[2][0]);
                	g.fillRect(marginX, marginY,  screenWidth - (marginX * 2), screenHeight - (marginY * 2));
                }

                try {
                        // Rows are drawn in list order, so later rows cover earlier ones. Positive
                        // ids use bufferB and tileImages, other ids use bufferC and
                        // altSpriteImages, always indexed by the absolute value.
                        for (int i = 0; i < drawCount; ++i)
                                if ( drawList[i][0] < 1000) {
                                        short spriteId = drawList[i][0];
                                        short px = drawList[i][1];
                                        short py = drawList[i][2];
                                        short[][] animDef = spriteId > 0 ? spriteDef : itemDef;
                                        Image[] sprites = spriteId > 0 ?  tileImages : altSpriteImages;

                                        // negative image index: the entry is composed of other sprites
                                        if (animDef[animDef.length - 1][Math.abs(spriteId)] <= -1) {
                                                // drawingSprites is cleared around the nested
                                                // drawSprite calls and set again afterwards; the
                                                // second component is drawn only in layered mode.
                                                drawingSprites = false;
                                                drawSprite(g, animDef[0][Math.abs(spriteId)], px, py);
                                                if (layered)
                                                        drawSprite(g, animDef[1][Math.abs(spriteId)], px, py);

                                                drawingSprites = true;
                                        } else if ( !(Math.abs(spriteId) >= animDef[0].length || px + animDef[4][Math.abs(spriteId)] > screenWidth || px + animDef[2][Math.abs(spriteId)] + animDef[4][Math.abs(spriteId)] < 0 ||
                                                                py + animDef[5][Math.abs(spriteId)] > screenHeight || py + animDef[3][Math.abs(spriteId)] + animDef[5][Math.abs(spriteId)] < 0)) {
                                                // Reached only for ids inside the table whose offset
                                                // box, from rows 4 and 5 and rows 2 and 3, overlaps
                                                // the screen; other rows are culled.
                                                try {
                                                        // The clip window is the screen inset by marginX and
                                                        // marginY on every side.
                                                        int left = marginX;
                                                        int top = marginY;
                                                        int right = screenWidth - left;
                                                        int bottom = screenHeight - top;
                                                        // The image index from the last row must fall inside
                                                        // the image array; null image slots are skipped.
                                                        if ( (Math.abs(spriteId) < animDef[0].length && animDef[animDef.length - 1][Math.abs(spriteId)] < sprites.length)) {
                                                                Image image = sprites[animDef[animDef.length - 1][Math.abs(spriteId)]];
                                                                if (image != null) {
                                                                        int imageX = px + animDef[4][Math.abs(spriteId)];
                                                                        int imageY = py + animDef[5][Math.abs(spriteId)];
                                                                        // clipRight and clipBottom start as the far edges of
                                                                        // the frame's box on screen.
                                                                        short clipRight = (short) (imageX + animDef[2][Math.abs(spriteId)]);
                                                                        short clipBottom = (short) (imageY + animDef[3][Math.abs(spriteId)]);
                                                                        if (imageX > screenWidth || imageY > screenHeight || clipRight < 0 || clipBottom < 0)
                                                                                continue;

                                                                        if (clipRight > right)
                                                                                clipRight = (short) right;

                                                                        if (clipBottom > bottom)
                                                                                clipBottom = (short) bottom;

                                                                        short clipX = (short) imageX;
                                                                        short clipY = (short) imageY;
                                                                        // A box starting left of the margin is trimmed: with
                                                                        // imageX 2, width 20 and left 8, clipRight goes from
                                                                        // 22 to 16 and the clip becomes x 8, width 14, which
                                                                        // still ends at 22.
                                                                        if (clipX < left) {
                                                                                clipRight = (short) (clipRight + (clipX - left));
                                                                                clipX = (short) left;
                                                                        }

                                                                        if (clipY < top) {
                                                                                clipBottom = (short) (clipBottom + (clipY - top));
                                                                                clipY = (short) top;
                                                                        }

                                                                        // The clip width and height are measured from imageX
                                                                        // and imageY, not from the trimmed clipX and clipY,
                                                                        // which is why the left and top trims lower
                                                                        // clipRight and clipBottom.
                                                                        if (clipRight - imageX != 0 || clipBottom - imageY != 0) {
                                                                        	g.setClip(clipX, clipY, clipRight - imageX, clipBottom - imageY);
                                                                                // The image is shifted back by the source offset in
                                                                                // rows 0 and 1, so only that frame of a larger image
                                                                                // shows through the clip.
                                                                                g.drawImage(image, imageX - animDef[0][Math.abs(spriteId)],
                                                                                									imageY - animDef[1][Math.abs(spriteId)], Graphics.TOP | Graphics.LEFT);
                                                                        }
                                                                }
                                                        }
                                                } catch (Exception ex) { }
                                        }
                                } else if (drawList[i][0] == 1000) {
                                	// two-row entry: tile, x / y, lift
                                	drawStackedTile(g, drawList[i][1], drawList[i][2], drawList[i + 1][0], drawList[i + 1][1]);
                                        // Skips the second row, which the stacked tile call has
                                        // already consumed.
                                        ++i;
                                }
                } catch (Exception ex) { }

            // An exception leaves the rest of the list undrawn, but the popups and the HUD below
            // still draw.
            drawingSprites = true;
	    drawPopups(g);

            // The menu text fills the whole screen only when no dialog is open and bonus is below
            // 2.
            if (inMenu && dialog == null &&  bonus < 2)
            	renderer.drawText(g, font, strings[4][1], 0, 0, screenWidth, screenHeight);

            drawHud(g);
	    // In two-player mode with a selected unit, the message goes in the lower half when the
	    // other side differs from the index that loginMode gives (1 for loginMode 1, else 0).
	    if (twoPlayer && selectedUnit >= 0) {
	    	byte otherSide = (byte) (selectedUnit == 0 ? 1 : 0);

	        if (otherSide != 0 + (twoPlayer && loginMode == 1 ? 1 : 0))
	        	renderer.drawText(g, font, strings[4][0], borderSize, screenHeight >> 1,
	                    (screenWidth - (borderSize * 2)), (screenHeight >> 1) - borderSize);
	        }

        }

        /**
         * Rebuilds drawList from the camera. A background pass adds item, layerA and door tiles. A
         * second pass adds game tiles, overlays and, when detailLevel is non-zero, the actors
         * standing on each cell. With detailLevel 0, a third pass adds all actors after all tiles.
         */
        private final void buildDrawList() {
                // Tiles with a non-zero row 7 are nudged per screenMode: mode 1 moves them one
                // pixel left, and mode 2 moves them right and up by about half of scaled(24). If
                // scaled(24) were 24, that would be +11 in x and -13 in y.
                int wallShiftX = 0;
                if (screenMode == 1)
                        wallShiftX = -1;
                else if (screenMode == 2)
                        wallShiftX = (scaled(24) >> 1) - 1;

                int wallShiftY = 0;
                if (screenMode == 2)
                        wallShiftY = -(scaled(24) >> 1) - 1;

                int overlayShiftX = screenMode == 1 ? -1 : 0;
                int overlayShiftY = screenMode == 2 ? 2 : 0;

                int cellW = tileWidth;
                int cellH = tileHeight;
                // Cells are kept while within about one and a half cells of the screen. With cellW
                // 24 and marginX 8, rangeX is 36 - 8 = 28; the margin is halved when layered with
                // layerA.
                int rangeX = cellW + (cellW >> 1) - (marginX >> (layerA != null && layered ? 1 : 0));
                int rangeY = cellH + (cellH >> 1) - marginY;
                drawCount = 0;
                boolean drawExtra = bonus > 2;
                short p1X = sprites2[0].tileX;
                short p1Y = sprites2[0].tileY;
                short p2X = sprites2[1].tileX;
                short p2Y = sprites2[1].tileY;

                short[][] sprites = bufferB;
                short[][] tiles = itemTiles;
                short[][] bg = layerA;
                short[][] doorDefs = doorTiles;
                short[][] gameLayer = tileGrid;

                // A positive cameraY, scaled by the 16.16 factor for the cell height, is
                // multiplied by colCount into a sideways shift applied to every cell.
                int scrollOffset = cameraY > 0 ? Math.abs(cameraY) * fixedScale[cellH] >> 16 : 0;
                scrollOffset *= colCount;

                int cols = gameLayer.length;
                Sprite[] actors = sprites2;
                // Converts the camera into the first visible column and row, starting one column
                // early; extraX and extraY give how many columns and rows are scanned.
                int drawX = (cameraX * scaleX >> 16) - 1;
                int drawY = cameraY * scaleY >> 16;
                int drawMaxX = drawX + extraX;
                int drawMaxY = drawY + extraY;
                // Rows are clamped to the map because the rows do not wrap; the columns wrap below
                // instead.
                if (drawY < 0) {
                        drawY = 0;
                }

                if ( drawMaxY >= gameLayer[0].length) {
                        drawMaxY = gameLayer[0].length;
                }

                // rows shift sideways by scrollOffset; extraCols widens the scan to cover it
                int rowOffset = 0;
                int extraCols = 0;
                int slant = -scrollOffset;
                // Each full cell of sideways shift widens the scan by one column at both ends. A
                // scrollOffset of 60 with cellW 24 goes -60, -36, -12, giving extraCols 2.
                while (slant < -cellW) {
                        slant += cellW;
                        extraCols++;
                }

                short bgTile = 0;

                try {
                        if ((layered ||  doorDefs != null ||  bg != null) && (doorDefs != null || bg != null || tiles != null)) {
                                // The background pass starts two rows early when itemTiles is
                                // present, so tall item tiles above the view are still queued.
                                for (int row = drawY - (tiles != null ? 2 : 0); row < drawMaxY; ++row) {
                                        for (int col = drawX - extraCols; col < drawMaxX + extraCols; ++col) {
                                                try {
                                                        // The list grows by 20 rows whenever fewer than 10
                                                        // remain free, leaving room for the up to three rows
                                                        // a cell can add.
                                                        if (drawCount + 10 >= drawList.length) {
                                                                drawList = ArrayUtil.growArray(drawList, drawList.length + 20, true);
                                                        }

                                                        // Columns wrap around the map width: with 30
                                                        // columns, column -1 maps to 29 and column 31 maps
                                                        // to 1.
                                                        int wrapped = col < 0 ? col + cols : (col >= cols ? col - cols : col);
                                                        int mapX = wrapped < 0 ? wrapped + cols : (wrapped >= cols ? wrapped - cols : wrapped);
                                                        if (bg != null) {
                                                                bgTile = bg[mapX][row];
                                                        }

                                                        int cellX;
                                                        int cellY;
                                                        // itemTiles[0][0] is one tile id drawn in every
                                                        // cell, raised by its row 3 height and twice its row
                                                        // 5 offset.
                                                        if (tiles != null && tiles[0][0] != 0) {
                                                                cellX = col * cellW - cameraX + rowOffset - scrollOffset;
                                                                cellY = row * cellH - cameraY - sprites[3][tiles[0][0]]
                                                                                - sprites[5][tiles[0][0]] * 2;
                                                                if (cellX > -rangeX && cellY > -rangeY
                                                                                && cellX < screenWidth + rangeX
                                                                                && cellY < screenHeight + rangeY) {
                                                                        drawList[drawCount][0] = tiles[0][0];
                                                                        drawList[drawCount][1] = (short) cellX;
                                                                        drawList[drawCount][2] = (short) cellY;
                                                                        ++drawCount;
                                                                }
                                                        }

                                                        // layerA tiles sit one row higher and use a wider
                                                        // left cull (twice rangeX); id 0 and ids beyond the
                                                        // table are skipped.
                                                        if (layered && bg != null && bg.length > 3
                                                                        && sprites[3].length > bgTile && bgTile != 0) {
                                                                cellX = col * cellW - cameraX + rowOffset - scrollOffset;
                                                                cellY = (row - 1) * cellH - cameraY - sprites[5][bgTile] * 2;
                                                                if (cellX > -rangeX * 2 && cellY > -rangeY
                                                                                && cellX < screenWidth + rangeX
                                                                                && cellY < screenHeight + rangeY) {
                                                                        drawList[drawCount][0] = bgTile;
                                                                        drawList[drawCount][1] = (short) cellX;
                                                                        drawList[drawCount][2] = (short) cellY;
                                                                        ++drawCount;
                                                                }
                                                        }

                                                        if (doorDefs != null && doorDefs.length > 3
                                                                        && sprites[3].length > doorDefs[mapX][row]
                                                                        && doorDefs[mapX][row] != 0) {
                                                                cellX = col * cellW - cameraX + rowOffset - scrollOffset;
                                                                cellY = (row - 1) * cellH - cameraY - sprites[5][doorDefs[mapX][row]] * 2;
                                                                if (cellX > -rangeX && cellY > -rangeY
                                                                                && cellX < screenWidth + rangeX
                                                                                && cellY < screenHeight + rangeY) {
                                                                        drawList[drawCount][0] = doorDefs[mapX][row];
                                                                        drawList[drawCount][1] = (short) cellX;
                                                                        drawList[drawCount][2] = (short) cellY;
                                                                        ++drawCount;
                                                                }
                                                        }
                                                } catch (Exception e) {
                                                }
                                        }

                                        // Each later row shifts further left by colCount, and the
                                        // accumulated slant adds a column whenever it passes
                                        // another full cell.
                                        rowOffset -= colCount;
                                        if ((slant -= colCount) < -cellW) {
                                                slant += cellW;
                                                ++extraCols;
                                        }
                                }
                        }

                        // The shift and the widening are recomputed from the start for the
                        // game-layer pass, since the background pass consumed them.
                        rowOffset = 0;
                        extraCols = 0;
                        slant = -scrollOffset;
                        while (slant < -cellW) {
                                slant += cellW;
                                extraCols++;
                        }

                        int mapWidth = cols * cellW;
                        // Holds depth and actor-index pairs for the actors on one cell; sortRows
                        // orders them so that drawing follows depth.
                        int[][] order = new int[sprites2.length][2];

                        for (int row = drawY; row < drawMaxY; ++row) {
                                for (int col = drawX - extraCols; col < drawMaxX + extraCols; ++col) {
                                        try {
                                                if (drawCount + 20 >= drawList.length) {
                                                        drawList = ArrayUtil.growArray(drawList, drawList.length + 40, true);
                                                }

                                                int wrapped = col < 0 ? col + cols : (col >= cols ? col - cols : col);
                                                int mapX = wrapped < 0 ? wrapped + cols : (wrapped >= cols ? wrapped - cols : wrapped);
                                                short tile = gameLayer[mapX][row];
                                                int cellX = col * cellW - cameraX + rowOffset - scrollOffset
                                                                + (sprites[7][tile] != 0 ? wallShiftX : 0);
                                                int cellY;
                                                // Tiles whose row 6 is 17 are anchored one full cell
                                                // above their row; others rise by their height and
                                                // twice their row 5 offset.
                                                if (sprites[6][tile] == 17) {
                                                        cellY = row * cellH - cameraY - cellH;
                                                } else {
                                                        cellY = row * cellH - cameraY - sprites[3][tile] - sprites[5][tile] * 2
                                                                        + (sprites[7][tile] != 0 ? wallShiftY : 0);
                                                }

                                                // Cells within Manhattan distance 4 of a player get
                                                // fillTileCell(…, 31); with player 1 at (10, 5),
                                                // cell (12, 7) qualifies and (13, 7) does not. The
                                                // second player counts only in two-player mode.
                                                if (Math.abs(mapX - p1X) + Math.abs(row - p1Y) < 5
                                                                || twoPlayer && Math.abs(mapX - p2X) + Math.abs(row - p2Y) < 5) {
                                                        fillTileCell(mapX, row, 31);
                                                }

                                                short tileLift = 0;
                                                if (sprites[3].length > tile) {
                                                        boolean visible = true;
                                                        // With hasExtras, a row 7 tile is visible only if
                                                        // bonus exceeds 2 or its row 7 is at most 1. Its
                                                        // lift comes from scoreAt when row 7 is 1 and from
                                                        // defaultOffset otherwise.
                                                        if ( hasExtras &&  sprites[7][tile] != 0) {
                                                                visible = drawExtra || sprites[7][tile] <= 1;
                                                                tileLift = sprites[7][tile] == 1 ? scoreAt(mapX, row) : (short) defaultOffset;
                                                                int overlayX = cellX;
                                                                int overlayY = cellY - (sprites[7][tile] <= 2 ? 0 : sprites[2][tile] >> 1);
                                                                if (canDrawOverlay
                                                                		&& overlayX > -rangeX * 2
                                                                                && overlayY > -rangeY * 2
                                                                                && overlayX < screenWidth + rangeX
                                                                                && overlayY < screenHeight + rangeY) {
                                                                        // These two rows must match how paintFrame reads a
                                                                        // 1000 entry: [1000, tile, x] and then [y, lift].
                                                                        drawList[drawCount][0] = 1000;
                                                                        drawList[drawCount][1] = tile;
                                                                        drawList[drawCount][2] = (short) (overlayX + overlayShiftX);
                                                                        ++drawCount;
                                                                        drawList[drawCount][0] = (short) (overlayY + overlayShiftY);
                                                                        drawList[drawCount][1] = tileLift;
                                                                        ++drawCount;
                                                                }
                                                        }

                                                        // A hidden tile is still drawn when isFreeTile
                                                        // reports its cell free.
                                                        if ( !visible) {
                                                                visible = isFreeTile(mapX, row);
                                                        }

                                                        if (visible && tile != 0) {
                                                                int liftedY = cellY - tileLift;
                                                                if (cellX > -rangeX && liftedY > -rangeY
                                                                                && cellX < screenWidth + rangeX
                                                                                && liftedY < screenHeight + rangeY) {
                                                                        drawList[drawCount][0] = tile;
                                                                        drawList[drawCount][1] = (short) cellX;
                                                                        drawList[drawCount][2] = (short) (cellY - tileLift);
                                                                        ++drawCount;
                                                                }
                                                        }
                                                }

                                                // Actors are queued only on cells whose row 6 is 0,
                                                // or on tile 54; on tile 65 only actors with a
                                                // positive height are queued.
                                                if (detailLevel != 0 && (sprites[6][tile] == 0 || tile == 54)) {
                                                        boolean grounded = tile != 65;
                                                        int found = 0;

                                                        // The guard ends the loop outright: nothing is
                                                        // queued while dragActive, and while a selection is
                                                        // made only actor 0 is checked, or actors 0 and 1 in
                                                        // two-player mode.
                                                        for (byte n = 0; !dragActive && n < actors.length
                                                                        && (!selectionMade || (twoPlayer || n <= 0) && (!twoPlayer || n <= 1)); ++n) {
                                                                if (actors[n].tileX == mapX && actors[n].tileY == row
                                                                                && (grounded || actors[n].height > 0)) {
                                                                        order[found][0] = sprites2[n].depth;
                                                                        order[found][1] = n;
                                                                        ++found;
                                                                }
                                                        }

                                                        // Actors on a cell without an overlay lift use
                                                        // scoreAt instead, so they follow the cell's height.
                                                        if (tileLift == 0) {
                                                                tileLift = scoreAt(mapX, row);
                                                        }

                                                        if (found > 1) {
                                                                ArrayUtil.sortRows(order, found);
                                                        }

                                                        for (int n = 0; n < found; ++n) {
                                                                // Bouncing actors rise by the lift times 3 while
                                                                // jumping and times 2 otherwise, scaled by 6/8
                                                                // outside screenMode 3; a lift of 4 while jumping
                                                                // gives 12, then 9.
                                                                int stackOffset = sprites2[order[n][1]].bounce == 0 ? 0
                                                                                : tileLift * (actors[order[n][1]].jumpTime > 0 ? 3 : 2);

                                                                if (screenMode != 3) {
                                                                        stackOffset = stackOffset * 6 >> 3;
                                                                }

                                                                // Actors on a wrapped column are offset by a full
                                                                // map width, so they appear on the copy of the map
                                                                // being shown. addToDrawList returns the new row
                                                                // count.
                                                                drawCount = actors[order[n][1]].addToDrawList(drawList, drawCount,
                                                                                rowOffset + (col < mapX ? -mapWidth : col > mapX ? mapWidth : 0)
                                                                                                - scrollOffset,
                                                                                stackOffset);
                                                        }
                                                }
                                        } catch (Exception e) {
                                        }
                                }

                                rowOffset -= colCount;
                                if ((slant -= colCount) < -cellW) {
                                        slant += cellW;
                                        ++extraCols;
                                }
                        }

                        // With detailLevel 0 the actors are queued only after every tile, so they
                        // always cover the tiles instead of being sorted in among them.
                        if (detailLevel == 0) {
                                rowOffset = 0;
                                extraCols = 0;
                                slant = -scrollOffset;
                                while (slant < -cellW) {
                                        slant += cellW;
                                        extraCols++;
                                }

                                for (int row = drawY; row < drawMaxY; ++row) {
                                        for (int col = drawX - extraCols; col < drawMaxX + extraCols; ++col) {
                                                try {
                                                        if (drawCount + 20 >= drawList.length) {
                                                        	drawList = ArrayUtil.growArray(drawList, drawList.length + 40, true);
                                                        }

                                                        int wrapped = col < 0 ? col + cols : (col >= cols ? col - cols : col);
                                                        int mapX = wrapped < 0 ? wrapped + cols : (wrapped >= cols ? wrapped - cols : wrapped);
                                                        short tile = gameLayer[mapX][row];
                                                        boolean grounded = tile != 65;
                                                        if (sprites[6][tile] == 0 || tile == 54) {
                                                                int found = 0;
                                                                for (byte n = 0; !dragActive && n < actors.length
                                                                                && (!selectionMade || (twoPlayer || n <= 0) && (!twoPlayer || n <= 1)); ++n) {
                                                                        if (actors[n].tileX == mapX && actors[n].tileY == row
                                                                                        && (grounded || actors[n].height > 0)) {
                                                                                order[found][0] = sprites2[n].depth;
                                                                                order[found][1] = n;
                                                                                ++found;
                                                                        }
                                                                }

                                                                // Lift always comes from scoreAt here because this
                                                                // pass queues no overlays.
                                                                short tileLift = scoreAt(mapX, row);
                                                                if (found > 1) {
                                                                        ArrayUtil.sortRows(order, found);
                                                                }

                                                                for (int n = 0; n < found; ++n) {
                                                                        int stackOffset = sprites2[order[n][1]].bounce == 0 ? 0
                                                                                        : tileLift * (actors[order[n][1]].jumpTime > 0 ? 3 : 2);

                                                                        if (screenMode != 3) {
                                                                                stackOffset = stackOffset * 6 >> 3;
                                                                        }

                                                                        drawCount = actors[order[n][1]].addToDrawList(drawList, drawCount,
                                                                                        rowOffset + (col < mapX ? -mapWidth : col > mapX ? mapWidth : 0)
                                                                                                        - scrollOffset,
                                                                                        stackOffset);
                                                                }
                                                        }
                                                } catch (Exception e) {
                                                }
                                        }

                                        rowOffset -= colCount;
                                        if ((slant -= colCount) < -cellW) {
                                        		slant += cellW;
                                                ++extraCols;
                                        }
                                }
                        }
                } catch (Exception e) {
                }

        }
        
	/**
	 * Clears flags and empties the history when the history is empty, holds more than 7 entries or
	 * already contains tileId, or when tileId is negative; otherwise nothing changes, and no id is
	 * added here.
	 */
	final void resetFlagsFor(int tileId) {
		boolean needReset = (historyCount <= 0
				|| historyCount > 7
				|| tileId < 0);
		
		for (int i = 0; !needReset && i < historyCount; ++i)
			 if (tileId == history[i])
				 needReset = true;
			
		if ( needReset) {
			historyCount = 0;
			
			for (int y = 0; y < distanceMap.length; ++y)
				for (int x = 0; x < distanceMap[0].length; ++x)
					flags[y][x] = 0;
		}

	}

        /**
         * Removes every tile 23 from the grid and zeroes activeCount, so updateTurn recounts the
         * flagged tiles on its next pass.
         */
        private void clearMarkers() {
                for (int x = 0; x < tileGrid.length; ++x)
                	for (int y = 0; y < tileGrid[0].length; ++y)
                		if (tileGrid[x][y] == 23)
                                        tileGrid[x][y] = 0;
                                
                activeCount = 0;
        }


}
