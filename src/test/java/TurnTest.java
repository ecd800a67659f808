import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * A lost life and a lost game, cleared levels and the next ones, the extra life every 1000 points,
 * the minimap and the camera, through one game started from the title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest {
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        GameTest.start();
        game = GameTest.game;
        GameTest.newGame();
        waitForPlay();
    }

    static void waitForPlay() throws Exception {
        GameTest.waitFor("play", new GameTest.Check() { boolean ok() {
            return game.gameState == 2 && game.dialog == null && game.agents != null && game.endSequenceState[0] == -1; } });
    }

    /** The last enemy (the one that leaves home last) is put on the player: a contact. */
    static Agent touchPlayer() {
        Agent p = game.agents[0], e = game.agents[game.agents.length - 1];
        e.posX = p.posX;
        e.posY = p.posY;
        e.tileX = p.tileX;
        e.tileY = p.tileY;
        return e;
    }

    /** Every dot eaten at once. */
    static void eatAllDots() {
        short[][] m = game.tileGrid;
        for (int x = 0; x < m.length; x++)
            for (int y = 0; y < m[0].length; y++)
                if (m[x][y] > 0 && m[x][y] < game.tileProps[7].length && game.tileProps[7][m[x][y]] == 1)
                    m[x][y] = 0;
    }

    @Test
    public void a_aContactWithALifeLeftCostsItAndEveryActorStartsAgain() throws Exception {
        final Agent e = touchPlayer();
        GameTest.waitFor("the life lost and play going on", new GameTest.Check() { boolean ok() {
            return game.lives[0] == 1 && game.endSequenceState[0] == -1; } });
        assertEquals(e.homeX, e.tileX);
        assertEquals(e.homeY, e.tileY);
        assertFalse(game.actorsFrozen);
        assertEquals(7, game.agents[0].facing);
        assertEquals(2, game.gameState);
    }

    @Test
    public void b_every1000CoinsGiveALife() throws Exception {
        GameTest.key(42); // paused (free look), so no enemy comes, while the score still counts
        GameTest.waitFor("the -300 of the lost life counted", new GameTest.Check() { boolean ok() { return game.pendingScores[0] == 0; } });
        game.pendingScores[0] += 1000 - game.scores[0];
        GameTest.waitFor("the extra life", new GameTest.Check() { boolean ok() { return game.lives[0] == 2; } });
        assertEquals(1000, game.nextLifeScore[0]);
    }

    @Test
    public void c_key0TurnsTheMinimapOffAndOn() throws Exception {
        // The camera centres the player at its start, high on the screen, so the map stays at the
        // bottom right corner (minimapCorner 0).
        GameTest.waitFor("the minimap shown at the bottom", new GameTest.Check() { boolean ok() {
            return game.minimapVisible && game.minimapSlide == 0 && game.minimapCorner == 0; } });
        GameTest.key(48);
        GameTest.waitFor("the minimap hidden", new GameTest.Check() { boolean ok() {
            return !game.minimapVisible && game.minimapSlide > game.minimapSize; } });
        GameTest.key(48);
        GameTest.waitFor("the minimap shown", new GameTest.Check() { boolean ok() {
            return game.minimapVisible && game.minimapSlide == 0; } });
        // The cells around the player are coloured in.
        int coloured = 0;
        for (int i = 0; i < game.minimapPixels.length; i++)
            if (game.minimapPixels[i] != game.emptyColor)
                coloured++;
        assertTrue(coloured > 0);
    }

    @Test
    public void d_freeLookAndCameraModeMoveTheCamera() throws Exception {
        assertTrue(game.freeLook); // still paused since b
        int x = game.cameraX;
        GameTest.key(55); // 7: down and left
        assertEquals(x - game.scrollStepX, game.cameraX);
        GameTest.pointer(0, 100, 100);
        x = game.cameraX;
        GameTest.pointer(1, 60, 100);
        assertEquals(x + 25, game.cameraX); // 5/8 of the drag
        GameTest.holdEnemies();
        GameTest.key(42);
        assertFalse(game.freeLook);

        GameTest.key(35); // the in-game menu; its item 6 is the camera mode
        GameTest.waitFor("the in-game menu", new GameTest.Check() { boolean ok() { return game.dialog != null && game.gameState == 0; } });
        for (int i = 0; i < 10 && game.dialog.cursor != 6; i++)
            GameTest.key(-2);
        GameTest.key(-4);
        assertEquals(2, game.cameraLookAhead);
        GameTest.key(35);
        waitForPlay();
    }

    @Test
    public void e_aClearedLevelShowsTheResultsAndTheNextOnePlays() throws Exception {
        game.pendingScores[0] += 2000;
        GameTest.waitFor("two lives more", new GameTest.Check() { boolean ok() { return game.lives[0] == 4; } });
        for (final int next : new int[] {2, 3, 1}) {
            eatAllDots();
            GameTest.waitFor("the results with the bonus", new GameTest.Check() { boolean ok() {
                return game.gameState == 4 && game.scores[0] >= 5000; } });
            GameTest.waitFor("level " + next, new GameTest.Check() { boolean ok() {
                return game.levelIndex == next && game.gameState == 2 && game.activeCount > 0; } });
            assertEquals(4, game.lives[0]); // the lives earned are kept
            assertNotNull(game.tileImages[13]); // freed at the clear, back for the level
        }
        assertEquals(3, game.levelReached);
        assertEquals(1, GameEngine.data[21]);
        assertEquals(3, GameEngine.data[22]);
    }

    @Test
    public void f_aContactWithNoLifeLeftEndsTheGameAtTheTitleMenu() throws Exception {
        waitForPlay();
        game.lives[0] = 0;
        touchPlayer();
        GameTest.waitFor("the title menu", new GameTest.Check() { boolean ok() {
            return game.gameState == 0 && game.dialog != null && game.dialog.screenId.equals("st0"); } });
        assertEquals(1, game.dialog.currentMenu);
        assertNull(game.agents);
        assertEquals(-1, game.lives[0]);
        GameTest.newGame();
        waitForPlay();
        assertEquals(2, game.lives[0]); // a new game starts with 2
    }
}
