import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

/**
 * The title menu by keys and by touch: the sound prompt, settings, help and credits texts, the
 * web link and exit. Rows of menu 1 on the 240x320 screen: the n-th shown row is centred at
 * y = 98 + 21 * n.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        GameTest.boot();
        game = GameTest.game;
    }

    static void waitMenu(final int menu) throws Exception {
        GameTest.waitFor("menu " + menu, new GameTest.Check() { boolean ok() { return game.dialog.currentMenu == menu; } });
    }

    @Test
    public void a_soundPromptAndMenuByKeys() throws Exception {
        // The first menu after the start-up view is the sound prompt.
        assertEquals(0, game.dialog.currentMenu);
        assertEquals(1, game.dialog.cursor);
        GameTest.key(-1); // up: "Sound on"
        GameTest.key(-6); // left soft key selects
        waitMenu(1);
        assertTrue(GameScreen.musicOn);
        GameTest.key(-2); // down
        GameTest.key(-2);
        assertEquals(3, game.dialog.cursor); // hidden item 2 is skipped
        GameTest.key(-1);
        assertEquals(1, game.dialog.cursor);
        GameTest.key(-7); // right soft key: back jumps to Exit and asks
        assertEquals(7, game.dialog.currentMenu);
        assertEquals(2, game.dialog.cursor); // on "No"
        GameTest.key(35); // '#' there answers "No": back to the main menu on Exit
        assertEquals(1, game.dialog.currentMenu);
        assertEquals(9, game.dialog.cursor);
        GameTest.key(-5); // fire on Exit asks again
        assertEquals(7, game.dialog.currentMenu);
        GameTest.key(35);
        assertEquals(1, game.dialog.currentMenu);
    }

    @Test
    public void b_menuByTouch() throws Exception {
        GameTest.tap(120, 182); // the 5th shown row: Help
        assertEquals(7, game.dialog.cursor);
        GameTest.tap(120, 182); // tapping the selected row selects it
        assertEquals(17, game.dialog.currentMenu);
        GameTest.tap(230, 315); // right soft-key corner: back to the main menu on Help
        assertEquals(1, game.dialog.currentMenu);
        assertEquals(7, game.dialog.cursor);
        GameTest.tap(120, 60); // above the list: up
        assertEquals(6, game.dialog.cursor);
        GameTest.tap(10, 315); // left soft-key corner selects: Settings
        assertEquals(2, game.dialog.currentMenu);
        GameTest.tap(230, 315);
        assertEquals(1, game.dialog.currentMenu);
    }

    @Test
    public void c_settingsChangeTheirValues() throws Exception {
        GameTest.key(-5); // Settings
        assertEquals(2, game.dialog.currentMenu);
        boolean music = GameScreen.musicOn;
        GameTest.key(-5); // Music
        assertEquals(!music, GameScreen.musicOn);
        GameTest.key(-2); // Volume, 1..10
        game.musicVolumeStep = 10;
        GameTest.key(-4); // right at the top end stays
        assertEquals(10, game.musicVolumeStep);
        GameTest.key(-3);
        assertEquals(9, game.musicVolumeStep);
        assertEquals(90, SoundPlayer.volume);
        GameTest.key(-5); // select steps up and wraps from 10 to 1
        GameTest.key(-5);
        assertEquals(1, game.musicVolumeStep);
        GameTest.key(-3); // left at the bottom end stays
        assertEquals(1, game.musicVolumeStep);
        GameTest.tap(200, 140); // right half of the selected row: up
        assertEquals(2, game.musicVolumeStep);
        boolean sound = game.soundOn;
        GameTest.key(-2); // Sound
        GameTest.key(-5);
        assertEquals(!sound, game.soundOn);
        boolean vibration = GameScreen.vibrationOn;
        GameTest.key(-2); // Vibration
        GameTest.key(-5);
        assertEquals(!vibration, GameScreen.vibrationOn);
        GameTest.key(35); // back: the main menu on Settings
        assertEquals(1, game.dialog.currentMenu);
        assertEquals(6, game.dialog.cursor);
    }

    @Test
    public void d_helpTextScrollsAndGoesBack() throws Exception {
        GameTest.key(-2); // Help
        GameTest.key(-5);
        assertEquals(17, game.dialog.currentMenu);
        GameTest.key(-2); // Controls
        GameTest.key(-5);
        assertEquals(30, game.dialog.currentMenu);
        assertEquals("hl2", game.dialog.textKey);
        game.dialog.textScroller[2] = 300; // as long as a text that does not fit
        GameTest.pointer(0, 120, 200); // drag up by 100 pixels
        GameTest.pointer(1, 120, 150);
        GameTest.pointer(1, 120, 100);
        GameTest.pointer(2, 120, 100);
        int dragged = game.dialog.textScroller[0];
        assertTrue(dragged >= 100);
        GameTest.key(-1); // up scrolls back
        assertTrue(game.dialog.textScroller[0] < dragged);
        GameTest.key(-5); // select closes: the help menu on Controls
        assertEquals(17, game.dialog.currentMenu);
        assertEquals(1, game.dialog.cursor);
    }

    @Test
    public void e_creditsAndWebLink() throws Exception {
        GameTest.key(35); // back: the main menu on Help
        GameTest.key(-2); // About
        GameTest.key(-5);
        assertEquals(30, game.dialog.currentMenu);
        assertEquals("cr", game.dialog.textKey);
        GameTest.tap(120, 150); // a tap closes it
        assertEquals(1, game.dialog.currentMenu);
        assertEquals(8, game.dialog.cursor);
        GameTest.key(-1);
        GameTest.key(-1);
        GameTest.key(-1); // Website
        assertEquals(3, game.dialog.cursor);
        GameTest.key(-5);
        assertEquals(1, game.dialog.currentMenu);
        assertFalse(game.promoVisible);
    }

    @Test
    public void z_exitEndsTheGame() throws Exception {
        GameTest.key(35); // back on the main menu: Exit, asked
        assertEquals(7, game.dialog.currentMenu);
        GameTest.key(-1); // Yes
        GameTest.key(-5);
        // run() leaves its loop, saves, releases and quits: the thread ends, the MIDlet is gone.
        game.thread.join(5000);
        assertFalse(game.thread.isAlive());
        assertNotSame(NET_Lizard.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
