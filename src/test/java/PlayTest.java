import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Starting play from the title menu (new game, continue, level list, menu 9) and playing level 1:
 * steering, eating, the enemies' chase, frightening and contact, then the rules these rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        GameTest.start();
        game = GameTest.game;
    }

    /** Presses a key, waits until c holds, then releases it. */
    static void hold(final int code, String what, GameTest.Check c) throws Exception {
        GameTest.onEventThread(new Runnable() { public void run() { game.keyPressed(code); } });
        try {
            GameTest.waitFor(what, c);
        } finally {
            GameTest.onEventThread(new Runnable() { public void run() { game.keyReleased(code); } });
        }
    }

    /** Touches (x, y) until c holds, then lifts the finger. */
    static void touch(final int x, final int y, String what, GameTest.Check c) throws Exception {
        GameTest.onEventThread(new Runnable() { public void run() { game.pointerPressed(x, y); } });
        try {
            GameTest.waitFor(what, c);
        } finally {
            GameTest.onEventThread(new Runnable() { public void run() { game.pointerReleased(x, y); } });
        }
    }

    static Agent player() { return game.agents[0]; }

    /** Parks the enemies in the corner wall (0, 0), out of reach, waiting (idleTimer) instead of thinking. */
    static void parkEnemies() {
        for (int i = 1; i < game.agents.length; i++) {
            park(game.agents[i]);
        }
    }

    static void park(Agent enemy) {
        enemy.idleTimer = 30000;
        enemy.posX = Agent.tileWidth >> 1;
        enemy.posY = Agent.tileHeight >> 1;
    }

    /** Puts the enemy where the player is. */
    static void runInto(Agent enemy) {
        enemy.tileX = player().tileX;
        enemy.tileY = player().tileY;
        enemy.posX = player().posX;
        enemy.posY = player().posY;
    }

    /** The score once the pending points have drained into it. */
    static int score() throws Exception {
        GameTest.waitFor("points drained", new GameTest.Check() { boolean ok() { return game.pendingScores[0] == 0; } });
        return game.scores[0];
    }

    @Test
    public void a_newGamePutsTheGameInPlayWithTheActorsPlaced() throws Exception {
        GameTest.key(-5); // New game: its menu
        GameTest.key(-5); // New game: the confirmation
        GameTest.key(-5); // Yes
        GameTest.waitFor("play", new GameTest.Check() { boolean ok() { return game.gameState == 2 && game.agents != null; } });
        assertEquals(1, game.levelIndex);
        assertEquals(5, game.agents.length);
        assertEquals(5, player().homeX); // the start marker 254 of l1-2.png
        assertEquals(7, player().homeY);
        // The maze is taller than the view, so the camera centres the player, clear of the touch controls.
        GameTest.waitFor("the player drawn", new GameTest.Check() { boolean ok() { return player().drawY > 0; } });
        assertTrue(Math.abs(player().drawY - (game.screenHeight >> 1)) < game.screenHeight >> 2);
        for (int i = 1; i < 5; i++) {
            assertEquals(1, game.agents[i].team);
            assertEquals(65, game.tileGrid[game.agents[i].homeX][game.agents[i].homeY]); // the home
        }
        parkEnemies();
        // Play keeps to the frame budget: about one update (loopEnd) per 57 ms, 35 in 2 s.
        long start = System.currentTimeMillis(), last = game.loopEnd;
        int updates = 0;
        while (System.currentTimeMillis() - start < 2000) {
            if (game.loopEnd != last) {
                last = game.loopEnd;
                updates++;
            }
            Thread.sleep(1);
        }
        assertTrue(updates + " updates in 2 s", updates >= 28 && updates <= 40);
    }

    @Test
    public void b_aDirectionKeyMovesThePlayerThatWayAndTheCameraFollows() throws Exception {
        final int cameraX = game.cameraX;
        hold(-4, "the player two tiles right", new GameTest.Check() { boolean ok() { return player().tileX >= 7; } });
        assertEquals(7, player().tileY);
        GameTest.waitFor("the camera", new GameTest.Check() { boolean ok() { return game.cameraX > cameraX; } });
    }

    @Test
    public void c_eatingADotAddsItsPoints() throws Exception {
        GameTest.waitFor("the wall", new GameTest.Check() { boolean ok() { return player().tileX == 9; } });
        int before = score();
        assertEquals(23, game.tileGrid[4][7]);
        hold(-3, "the dot eaten", new GameTest.Check() { boolean ok() { return game.tileGrid[4][7] == 0; } });
        GameTest.waitFor("the wall", new GameTest.Check() { boolean ok() { return player().tileX == 1; } });
        assertEquals(before + 4 * 10, score()); // the dots of 4, 3, 2 and 1 (5 is the start)
    }

    @Test
    public void d_anEnemysSearchHeadsForThePlayer() throws Exception {
        final Agent enemy = game.agents[1];
        enemy.respawn();
        enemy.skipCount = 0;
        enemy.idleTimer = 0;
        GameTest.waitFor("the enemy near the player", new GameTest.Check() { boolean ok() {
            return Math.abs(enemy.tileX - player().tileX) + Math.abs(enemy.tileY - player().tileY) <= 2; } });
        park(enemy);
    }

    @Test
    public void e_aFrighteningTileMakesTheEnemiesRunAndOneIsEaten() throws Exception {
        final Agent enemy = game.agents[1];
        int before = score();
        game.tileGrid[player().tileX][player().tileY] = 24; // a big dot where the player stands
        GameTest.waitFor("the enemies frightened", new GameTest.Check() { boolean ok() { return enemy.frightTimer > 100; } });
        assertEquals(before + 50, score());
        for (int i = 1; i < 5; i++) {
            assertTrue(game.agents[i].frightTimer > 0);
        }
        runInto(enemy);
        GameTest.waitFor("the enemy eaten", new GameTest.Check() { boolean ok() { return enemy.returningHome; } });
        assertEquals(before + 50 + 40 * 5, score()); // mua.png rows 5 and 6 of the enemy kind
        enemy.idleTimer = 0;
        GameTest.waitFor("the enemy back home", new GameTest.Check() { boolean ok() { return !enemy.returningHome; } });
        assertEquals(enemy.homeX, enemy.tileX);
        assertEquals(enemy.homeY, enemy.tileY);
        park(enemy);
    }

    @Test
    public void f_touchingANormalEnemyCostsALife() throws Exception {
        final Agent enemy = game.agents[1];
        final int lives = game.lives[0];
        assertEquals(0, enemy.frightTimer);
        runInto(enemy);
        GameTest.waitFor("a life lost", new GameTest.Check() { boolean ok() { return game.lives[0] == lives - 1; } });
        GameTest.waitFor("play again", new GameTest.Check() { boolean ok() { return game.endSequenceState[0] == -1; } });
    }

    @Test
    public void g_touchSteersByTheScreenDiagonals() throws Exception {
        parkEnemies(); // the respawn after the lost life let them go again
        steer(230, 160, 1); // right of both diagonals: +x
        steer(120, 10, 8); // above both: -y
        steer(10, 160, 4); // left of both: -x
        steer(100, 200, 2); // below both: +y
        // The fire square at the bottom left steers too: fire and -x from one touch.
        touch(2, 322 - 2 * MenuScreen.touchZoneSize, "fire and -x", new GameTest.Check() { boolean ok() { return player().inputMask == (0x10 | 4); } });
        player().respawn(); // standing at the start again: the last steer left it running down a corridor
    }

    /** Touches (x, y) until the player's held direction bits are bits. */
    static void steer(int x, int y, final int bits) throws Exception {
        touch(x, y, "direction " + bits, new GameTest.Check() { boolean ok() { return player().inputMask == bits; } });
    }

    /** Puts tile on (x, y) and lets the player's visit of that cell run. */
    static void visit(int x, int y, int tile) {
        game.tileGrid[x][y] = (short) tile;
        game.triggerTile(x, y, (byte) 0, false);
    }

    @Test
    public void h_triggerTileCategories() throws Exception {
        int before = score();
        visit(5, 4, 65); // category 4, the enemies' home: stays
        assertEquals(65, game.tileGrid[5][4]);
        int collected = game.collectedCount[0];
        visit(1, 1, 45); // category 3, an item: a fixed 780 and a place in the strip
        assertEquals(0, game.tileGrid[1][1]);
        assertEquals(45, game.collectedIds[0][collected]);
        assertEquals(before += 780, score());
        int lives = game.lives[0];
        visit(1, 1, 30); // category 11: an extra life and 100 points
        assertEquals(lives + 1, game.lives[0]);
        assertEquals(before += 100, score());
        visit(1, 1, 39); // category 17: reversed controls for 300 ticks, a fixed -320
        assertEquals(17, game.effectTypes[0]);
        assertTrue(game.actionTimers[0] > 290);
        assertEquals(39, game.actionParams[0]);
        assertEquals(before - 320, score());
    }

    @Test
    public void i_theTimedEffectCountsDownAndTheAgentReadsIt() throws Exception {
        final int ticks = game.actionTimers[0];
        GameTest.waitFor("the countdown", new GameTest.Check() { boolean ok() { return game.actionTimers[0] < ticks; } });
        player().respawn(); // at the start (5, 7), standing
        hold(-4, "the player going left for right", new GameTest.Check() { boolean ok() { return player().tileX < 5; } });
        game.actionTimers[0] = 1;
        GameTest.waitFor("the effect over", new GameTest.Check() { boolean ok() { return game.effectTypes[0] == 0; } });
        assertEquals(0, game.actionParams[0]);
    }

    @Test
    public void j_updateTickSpawnsItemsAndBonusesThatExpire() throws Exception {
        final int[] item = game.itemSlots[0];
        final int[] bonus = game.bonusSlots[0];
        GameTest.waitFor("free slots", new GameTest.Check() { boolean ok() {
            return game.itemTimers[0] <= -(game.itemLifetime >> 2) && game.bonusTimers[0] <= -(game.bonusLifetime >> 2); } });
        game.itemSpawnDelay = 2; // the waits run out now
        game.lastItemSpawn = game.spawnTick;
        game.bonusSpawnDelay = 2;
        game.lastBonusSpawn = game.bonusTick;
        GameTest.waitFor("an item", new GameTest.Check() { boolean ok() { return game.tileGrid[item[0]][item[1]] != 0; } });
        assertTrue(java.util.Arrays.toString(game.spawnTypes).indexOf("" + game.tileGrid[item[0]][item[1]]) >= 0);
        GameTest.waitFor("a bonus", new GameTest.Check() { boolean ok() { return game.tileGrid[bonus[0]][bonus[1]] == 67; } });
        GameTest.waitFor("both gone", new GameTest.Check() { boolean ok() {
            return game.tileGrid[item[0]][item[1]] == 0 && game.tileGrid[bonus[0]][bonus[1]] == 0; } });
    }

    @Test
    public void k_findPathKeepsToItsBudgetAndAvoidsBlockedCells() throws Exception {
        int[][] corridor = new int[1][10]; // x 0, y 0..9
        assertArrayEquals(new short[] {0, 1, 0, 2, 0, 3},
                game.renderer.findPath(corridor, null, 0, 0, 0, 9, 2, false, false, 3)); // nearest reached
        assertEquals(18, game.renderer.findPath(corridor, null, 0, 0, 0, 9, 2, false, false, 100).length);
        int[][] room = new int[5][3]; // 4 x 3 floor, x 4 a wall so nothing wraps
        room[4] = new int[] {100000, 100000, 100000};
        byte[][] block = new byte[5][3];
        assertArrayEquals(new short[] {1, 1, 2, 1}, game.renderer.findPath(room, block, 0, 1, 2, 1, 1, true, false, 100));
        block[1][1] = 1;
        assertEquals(8, game.renderer.findPath(room, block, 0, 1, 2, 1, 1, true, false, 100).length); // around it
        assertEquals(4, game.renderer.findPath(room, block, 0, 1, 2, 1, 1, false, true, 100).length); // through it
        assertEquals(1, block[2][1]); // a chase marks its path
        room[1] = new int[] {100000, 100000, 100000};
        assertNull(game.renderer.findPath(room, null, 0, 1, 2, 1, 1, false, false, 100)); // walled off
    }

    /** Moves the menu cursor down to item and selects it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 12 && game.dialog.cursor != item; i++) {
            GameTest.key(-2);
        }
        GameTest.key(-5);
    }

    /** From play back to the title menu: # opens the in-game menu, then Main menu and Yes. */
    static void toTitle() throws Exception {
        GameTest.key(35);
        choose(8);
        choose(1);
        GameTest.waitFor("the title menu", new GameTest.Check() { boolean ok() { return game.dialog != null && game.dialog.screenId == "st0"; } });
    }

    /** Waits for play at level, with its map loaded, and parks the enemies. */
    static void plays(final int level, int mapWidth) throws Exception {
        GameTest.waitFor("play at level " + level, new GameTest.Check() { boolean ok() {
            return game.gameState == 2 && game.agents != null && game.levelIndex == level; } });
        assertEquals(mapWidth, game.mapWidth);
        parkEnemies();
    }

    /**
     * Quitting to the title forgets the progress (resetGame); this puts back a saved game at level
     * with best levels open, as restoreSaveData leaves it, and rebuilds the title menu's lists.
     */
    static void savedGame(int level, int best) {
        game.levelIndex = (byte) level;
        game.levelReached = (byte) best;
        game.dialog.buildItems();
    }

    @Test
    public void l_theLevelListAndContinueStartTheChosenLevel() throws Exception {
        toTitle();
        savedGame(1, 3);
        choose(0); // New game
        choose(2); // Choose level
        assertEquals(4, game.dialog.items[3].length);
        choose(2); // Level 3
        plays(3, 15);
        toTitle();
        savedGame(3, 3);
        choose(0); // New game
        choose(1); // Continue
        choose(1); // Yes
        plays(3, 15);
    }

    @Test
    public void m_menu9ContinuesAtAChosenLevelOrRestarts() throws Exception {
        toTitle();
        savedGame(1, 3);
        choose(1); // Continue: menu 9
        choose(0); // Continue: the level list
        choose(1); // Level 2
        plays(2, 13);
        toTitle();
        savedGame(2, 3);
        choose(1); // Continue: menu 9
        choose(1); // Restart
        plays(2, 13);
    }

    @Test
    public void n_theLoaderReadsTheMarkers() throws Exception {
        // l2-2.png: the start 254 at (6, 7), homes 253 at (6, 4) and (6, 5), an item slot 252 at
        // (1, 3), a bonus slot 251 at (11, 3), big dots 24 in the corners, power-ups 30 and 31
        assertArrayEquals(new int[][] {{6, 7}}, game.spawnablePoints);
        assertArrayEquals(new int[][] {{6, 4}, {6, 5}}, game.enemyStarts);
        assertArrayEquals(new int[][] {{1, 3}}, game.itemSlots);
        assertArrayEquals(new int[][] {{11, 3}}, game.bonusSlots);
        assertEquals(65, game.tileGrid[6][4]); // a home
        assertEquals(0, GameScreen.distanceSteps[6][4]);
        assertEquals(100000, GameScreen.distanceSteps[0][0]); // a wall
        assertEquals(24, game.tileGrid[1][1]);
        assertEquals(23, game.tileGrid[2][1]); // the floor the seeds reach is filled with dots
        assertEquals(30, game.tileGrid[6][3]);
        assertEquals(5, game.agents[1].homeY); // the enemies take the homes in turn
        assertEquals(4, game.agents[2].homeY);
    }
}
