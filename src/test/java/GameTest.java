import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;
import org.microemu.app.Headless;
import static org.junit.Assert.*;

/**
 * Starts NET_Lizard in MicroEmulator's headless mode and drives GameScreen through its key and
 * pointer callbacks; the other test classes use start, key, tap and waitFor. Tests run in name
 * order, as one user would go on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        boot();
        key(-5); // the sound prompt's preset answer, "Sound off"
    }

    /** Starts the MIDlet and waits for its first menu, the sound prompt. */
    static void boot() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "NET_Lizard.jad", "NET_Lizard"});
        game = NET_Lizard.gameScreen;
        waitFor("sound prompt", new Check() { boolean ok() { return game.dialog != null && game.gameState == 0; } });
    }

    static abstract class Check { abstract boolean ok(); }

    static void waitFor(String what, Check c) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (c.ok()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** A key press and release through the canvas callbacks, then two frames. */
    static void key(final int code) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                game.keyPressed(code);
                game.keyReleased(code);
            }
        });
        Thread.sleep(150);
    }

    static void onEventThread(final Runnable r) throws Exception {
        final CountDownLatch l = new CountDownLatch(1);
        Display.getDisplay(NET_Lizard.midlet).callSerially(new Runnable() {
            public void run() {
                r.run();
                l.countDown();
            }
        });
        l.await(5, TimeUnit.SECONDS);
    }

    /** A pointer press (0), drag (1) or release (2) at (x, y), then two frames. */
    static void pointer(final int kind, final int x, final int y) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                if (kind == 0) game.pointerPressed(x, y);
                if (kind == 1) game.pointerDragged(x, y);
                if (kind == 2) game.pointerReleased(x, y);
            }
        });
        Thread.sleep(150);
    }

    /** A tap at (x, y) through the canvas's pointer callbacks, then two frames. */
    static void tap(final int x, final int y) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                game.pointerPressed(x, y);
                game.pointerReleased(x, y);
            }
        });
        Thread.sleep(150);
    }

    /** New game from the title menu: its menu, level 1, yes. */
    static void newGame() throws Exception {
        key(-5);
        key(-5);
        key(-5);
    }

    /** The enemies wait (idleTimer) instead of chasing, so no contact comes between the steps of a test. */
    static void holdEnemies() {
        for (int i = 1; i < game.agents.length; i++)
            game.agents[i].idleTimer = 30000;
    }

    @Test
    public void a_soundOffLeadsToTheTitleMenu() throws Exception {
        assertEquals("st0", game.dialog.screenId);
        assertEquals(1, game.dialog.currentMenu);
        assertFalse(GameScreen.musicOn);
        assertTrue(game.dialog.items[1].length == 10);
    }

    @Test
    public void b_newGameFromTheMenuPlacesTheActorsAndPlays() throws Exception {
        newGame();
        waitFor("play", new Check() { boolean ok() { return game.gameState == 2 && game.agents != null; } });
        assertEquals(1, game.levelIndex);
        assertEquals(0, game.agents[0].team);
        assertEquals(1, game.agents[1].team);
        assertTrue(game.tileGrid[game.agents[0].tileX][game.agents[0].tileY] != 1);
    }
}
