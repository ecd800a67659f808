/*
 * Drives the one booted game through pause, the in-game menu "st1", restart, return to the title
 * and exit, using GameTest's key and tap helpers and polling with waitFor. The tests share that
 * game and run in name order: each leaves the game back in play, ready for the next, except the
 * last, which ends it. PLAY and MENU are the two states the tests wait for between steps. Key
 * codes are the canvas ones: -5 fire, -7 right soft key, -1 up, -2 down, -3 left, 35 '#', 42 '*'.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;
import static org.junit.Assert.*;

/** Pause, the in-game menu "st1" and its items, and the pause when the phone hides the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static GameScreen game;

    /**
     * Play means state 2 with no dialog open and the level's agents loaded.
     */
    static final GameTest.Check PLAY = new GameTest.Check() {
        boolean ok() { return game.gameState == 2 && game.dialog == null && game.agents != null; }
    };
    static final GameTest.Check MENU = new GameTest.Check() {
        boolean ok() { return game.dialog != null && game.dialog.screenId.equals("st1") && game.gameState == 0; }
    };

    @BeforeClass
    public static void start() throws Exception {
        // GameTest.start boots the MIDlet and answers the sound prompt, so newGame begins from the
        // title menu.
        GameTest.start();
        game = GameTest.game;
        GameTest.newGame();
        GameTest.waitFor("play", PLAY);
    }

    /** Moves the in-game menu's cursor down to item n. */
    static void item(int n) throws Exception {
        // The loop is capped at 12 presses, so a cursor that never reaches n fails the assertion
        // instead of hanging.
        for (int i = 0; i < 12 && game.dialog.cursor != n; i++) GameTest.key(-2);
        assertEquals(n, game.dialog.cursor);
    }

    /**
     * Flattens every agent's position into x,y pairs so one array comparison covers them all; two
     * agents give {x0, y0, x1, y1}.
     */
    static int[] positions() {
        int[] p = new int[game.agents.length * 2];
        for (int i = 0; i < game.agents.length; i++) {
            p[i * 2] = game.agents[i].posX;
            p[i * 2 + 1] = game.agents[i].posY;
        }
        return p;
    }

    @Test
    public void a_starPausesPlayAndTheTopLeftCornerResumesIt() throws Exception {
        GameTest.key(42);
        assertTrue(game.freeLook);
        int[] before = positions();
        // Half a second spans several frames (each key waits 150 ms for two), so any movement
        // during the pause would show up.
        Thread.sleep(500);
        assertArrayEquals("agents stand still while paused", before, positions());
        GameTest.tap(2, 2);
        GameTest.waitFor("resume", new GameTest.Check() { boolean ok() { return !game.freeLook; } });
        assertEquals(2, game.gameState);
    }

    @Test
    public void b_poundOpensTheMenuOverTheLevelAndContinueReturnsToPlay() throws Exception {
        // Held enemies cannot touch the player while the test switches between menu and play.
        GameTest.holdEnemies();
        GameTest.key(35);
        GameTest.waitFor("in-game menu", MENU);
        assertEquals(0, game.dialog.currentMenu);
        assertNull("the menu swaps level images out", game.tileImages[6]);
        GameTest.key(-5); // Continue
        GameTest.waitFor("play", PLAY);
        assertNotNull("and they come back", game.tileImages[6]);
        assertNotNull(game.tileImages[14]);
        GameTest.key(-7); // right soft key: the menu
        GameTest.waitFor("in-game menu", MENU);
        GameTest.key(-7); // and back to play
        GameTest.waitFor("play", PLAY);
    }

    @Test
    public void c_menuItemsChangeMusicVibrationGraphicsViewAndCamera() throws Exception {
        GameTest.key(35);
        GameTest.waitFor("in-game menu", MENU);
        boolean music = GameScreen.musicOn, vibration = GameScreen.vibrationOn;
        // The values before the changes, so each assertion checks one step away from them.
        int detail = game.detailLevel, margins = game.marginX + game.marginY, camera = game.cameraLookAhead;
        item(1);
        GameTest.key(-5);
        assertEquals(!music, GameScreen.musicOn);
        item(2);
        GameTest.key(-5);
        assertEquals(!vibration, GameScreen.vibrationOn);
        item(4);
        GameTest.key(-3); // graphics lower
        // The level stays at 0 when it is already at the bottom.
        assertEquals(Math.max(detail - 1, 0), game.detailLevel);
        item(5);
        GameTest.key(-3); // view smaller: wider margins
        assertTrue(game.marginX + game.marginY > margins);
        item(6);
        GameTest.key(-5); // camera mode cycles
        // The mode goes round three values; 2 goes back to 0.
        assertEquals((camera + 1) % 3, game.cameraLookAhead);
        assertTrue(MENU.ok());
        GameTest.key(-7);
        GameTest.waitFor("play", PLAY);
    }

    @Test
    public void d_restartAsksAndThenLoadsTheLevelAgain() throws Exception {
        // Restarting replaces the agents, so the wait below tells the new level from the old by
        // identity.
        Agent player = game.agents[0];
        GameTest.key(35);
        GameTest.waitFor("in-game menu", MENU);
        item(7);
        GameTest.key(-5);
        // The first fire opens the confirmation, and the fire that follows answers it with the
        // cursor's "no".
        assertEquals(3, game.dialog.currentMenu); // the yes/no dialog, cursor on "no"
        GameTest.key(-5);
        assertEquals(0, game.dialog.currentMenu); // no: back in the menu
        GameTest.key(-5);
        GameTest.key(-1); // yes
        GameTest.key(-5);
        GameTest.waitFor("play", new GameTest.Check() { boolean ok() { return PLAY.ok() && game.agents[0] != player; } });
        // The enemies of the new level need holding again.
        GameTest.holdEnemies();
        assertEquals(1, game.levelIndex);
        assertNotNull(game.tileImages[6]);
    }

    @Test
    public void e_hidingTheGameOpensTheMenuAndItStaysOnShow() throws Exception {
        // Called on the event thread, where the platform would deliver it.
        GameTest.onEventThread(new Runnable() { public void run() { game.hideNotify(); } });
        GameTest.waitFor("in-game menu", MENU);
        GameTest.onEventThread(new Runnable() { public void run() { game.showNotify(); } });
        // Gives showNotify some frames; the menu must still be up, so only Continue returns to
        // play.
        Thread.sleep(300);
        assertTrue(MENU.ok());
        GameTest.key(-5);
        GameTest.waitFor("play", PLAY);
    }

    @Test
    public void f_mainMenuGoesToTheTitleAndANewGamePlays() throws Exception {
        GameTest.key(35);
        GameTest.waitFor("in-game menu", MENU);
        item(8);
        GameTest.key(-5);
        GameTest.key(-1); // yes
        GameTest.key(-5);
        GameTest.waitFor("title menu", new GameTest.Check() {
            boolean ok() { return game.dialog != null && game.dialog.screenId.equals("st0") && game.dialog.currentMenu == 1; }
        });
        assertNull(game.agents);
        // Row 7 of the title menu is Help.
        for (int i = 0; i < 10 && game.dialog.cursor != 7; i++)
            GameTest.key(-2);
        GameTest.key(-5); // Help
        GameTest.key(-5); // Rules: its text screen frees the kept images
        assertEquals(30, game.dialog.currentMenu);
        assertNull(game.tileImages[5]);
        GameTest.key(-5);
        GameTest.key(35); // back to the main menu
        // Row 0 is the first row, the one newGame's fire presses start from.
        for (int i = 0; i < 10 && game.dialog.cursor != 0; i++)
            GameTest.key(-1);
        GameTest.newGame();
        GameTest.waitFor("play", PLAY);
        GameTest.holdEnemies();
        assertEquals(1, game.levelIndex);
        for (int i = 0; i < game.persistentImages.length; i++)
            assertNotNull(game.tileImages[game.persistentImages[i]]); // the maze's images are back
    }

    @Test
    public void z_exitEndsTheGame() throws Exception {
        GameTest.key(35);
        GameTest.waitFor("in-game menu", MENU);
        item(9);
        GameTest.key(-5);
        GameTest.key(-1); // yes
        GameTest.key(-5);
        // The game's run loop has stopped once running is false.
        GameTest.waitFor("the end", new GameTest.Check() { boolean ok() { return !game.running; } });
    }
}
