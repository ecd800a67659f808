import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import static org.junit.Assert.*;

/**
 * Sound, vibration, and the settings block kept across starts. The test JVM has no sound device
 * and the emulator's phone does not vibrate, so a stand-in mixer (its clips count start) and a
 * wrapped device (it counts vibrate) show what the game asks for. The game keeps its record
 * stores in files here, as the emulator does between runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "240", "320",
                "--propertiesjad", "NET_Lizard.jad", "NET_Lizard"});
        GameTest.game = NET_Lizard.gameScreen;
        // The menu shows before the first update turns the start-up quiet mode (quietMode) off.
        GameTest.waitFor("title menu", new GameTest.Check() { boolean ok() {
            return GameTest.game.dialog != null && GameTest.game.gameState == 0 && GameScreen.quietMode == GameTest.game.quietModeSetting;
        } });
    }

    /** Counts calls by method name; hands them on to target, or answers with empty values. */
    static class Spy implements InvocationHandler {
        static Hashtable calls = new Hashtable();
        Object target;

        Spy(Object target) { this.target = target; }

        static int count(String name) {
            Integer n = (Integer) calls.get(name);
            return n == null ? 0 : n.intValue();
        }

        static Object make(Class type, Object target) {
            return Proxy.newProxyInstance(SaveTest.class.getClassLoader(), new Class[] {type}, new Spy(target));
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            calls.put(m.getName(), new Integer(count(m.getName()) + 1));
            if (target != null) return m.invoke(target, args);
            if (m.getName().equals("getLine")) return make(Clip.class, null);
            Class t = m.getReturnType();
            if (t == boolean.class) return Boolean.valueOf(m.getName().equals("isLineSupported"));
            if (t == int.class) return new Integer(-1);
            if (t == long.class) return new Long(0);
            return t == float.class ? new Float(0) : null;
        }
    }

    /** The stand-in sound device: one mixer whose lines are Spy clips. */
    public static class Mixers extends MixerProvider {
        static final Mixer MIXER = (Mixer) Spy.make(Mixer.class, null);
        public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {MIXER.getMixerInfo()}; }
        public Mixer getMixer(Mixer.Info info) { return MIXER; }
    }

    @Test
    public void a_effectsPlayWhileSoundIsOnAndMusicWhileMusicIsOn() throws Exception {
        File dir = Files.createTempDirectory("mixer").toFile();
        new File(dir, "META-INF/services").mkdirs();
        FileWriter w = new FileWriter(new File(dir, "META-INF/services/" + MixerProvider.class.getName()));
        w.write("SaveTest$Mixers\n");
        w.close();
        GameTest.game.thread.setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, SaveTest.class.getClassLoader()));
        assertEquals(0, GameTest.game.dialog.currentMenu); // the sound prompt
        GameTest.key(-1); // "Sound on", with a click
        final int click = Spy.count("start");
        GameTest.key(-5); // the title menu, and its music starts
        assertEquals(1, GameTest.game.dialog.currentMenu);
        GameTest.waitFor("the title music", new GameTest.Check() { boolean ok() { return Spy.count("start") == click + 1; } });
        GameTest.key(-2); // main menu: the click plays
        GameTest.waitFor("the click", new GameTest.Check() { boolean ok() { return Spy.count("start") > click + 1; } });
        GameTest.key(-2);
        GameTest.key(-2);
        GameTest.key(-5); // Settings
        GameTest.key(-2);
        GameTest.key(-2);
        GameTest.key(-5); // Sound: off
        assertFalse(GameTest.game.soundOn);
        int clicks = Spy.count("start");
        GameTest.key(-1);
        GameTest.key(-1); // Music
        assertEquals(clicks, Spy.count("start"));
        GameTest.key(-5); // Music: off
        GameTest.key(-5); // Music: on, it starts
        assertEquals(clicks + 1, Spy.count("start"));
        int closed = Spy.count("close");
        GameTest.key(-5); // Music: off, it stops
        assertEquals(closed + 1, Spy.count("close"));
    }

    @Test
    public void b_hitsVibrateWhileVibrationIsOn() throws Exception {
        DeviceFactory.setDevice((Device) Spy.make(Device.class, DeviceFactory.getDevice()));
        GameTest.key(-2);
        GameTest.key(-2);
        GameTest.key(-2);
        GameTest.key(-5); // Vibration: off
        assertEquals(0, Spy.count("vibrate"));
        GameTest.key(-5); // Vibration: on, one pulse
        assertEquals(1, Spy.count("vibrate"));
        GameTest.key(-7); // back to the main menu
        GameTest.key(-1);
        GameTest.key(-1);
        GameTest.key(-1);
        GameTest.key(-5); // New game
        GameTest.key(-5);
        GameTest.key(-5); // Yes
        GameTest.waitFor("play", new GameTest.Check() { boolean ok() { return GameTest.game.gameState == 2 && GameTest.game.agents != null; } });
        hit();
        int pulses = Spy.count("vibrate");
        assertTrue(pulses > 1);
        GameTest.key(-7); // in-game menu
        GameTest.waitFor("in-game menu", new GameTest.Check() { boolean ok() { return GameTest.game.dialog != null; } });
        GameTest.key(-2);
        GameTest.key(-2);
        GameTest.key(-5); // Vibration: off
        assertFalse(GameScreen.vibrationOn);
        GameTest.key(-7); // back to play
        hit();
        assertEquals(pulses, Spy.count("vibrate"));
    }

    // An enemy walks into the player: a life is lost. Then it goes home, so it takes no other.
    static void hit() throws Exception {
        final GameScreen g = GameTest.game;
        final int lives = g.lives[0];
        GameTest.waitFor("a lost life", new GameTest.Check() { boolean ok() {
            if (g.lives[0] < lives) return true;
            g.agents[1].posX = g.agents[0].posX;
            g.agents[1].posY = g.agents[0].posY;
            return false;
        } });
        g.agents[1].respawn();
        Thread.sleep(100);
    }

    @Test
    public void c_settingsAndProgressAreWhatTheNextStartReads() throws Exception {
        GameScreen g = GameTest.game;
        // Progress and settings as a longer game would leave them.
        g.levelIndex = 2;
        g.levelReached = 3;
        GameScreen.bestScores[2] = 45;
        g.musicVolumeStep = 4;
        g.detailLevel = 1;
        g.marginX = 6;
        g.marginY = 10;
        GameTest.key(-7); // in-game menu
        GameTest.waitFor("in-game menu", new GameTest.Check() { boolean ok() { return GameTest.game.dialog != null; } });
        for (int i = 0; i < 5; i++) GameTest.key(-2);
        int camera = (g.cameraLookAhead + 1) % 3;
        GameTest.key(-5); // camera mode: the next one
        for (int i = 0; i < 3; i++) GameTest.key(-2);
        GameTest.key(-5); // Exit
        GameTest.key(-1);
        GameTest.key(-5); // Yes
        final Thread loop = g.thread;
        GameTest.waitFor("the end", new GameTest.Check() { boolean ok() { return !loop.isAlive(); } });

        // The next start has only the record store to read from.
        Arrays.fill(GameEngine.data, (byte) 0);
        GameScreen.bestScores = null;
        NET_Lizard.gameScreen = null;
        start();
        g = GameTest.game;
        assertEquals(2, g.levelIndex);
        assertEquals(3, g.levelReached);
        assertEquals(45, GameScreen.bestScores[2]);
        assertEquals(4, g.musicVolumeStep);
        assertEquals(1, g.detailLevel);
        assertEquals(6, g.marginX);
        assertEquals(10, g.marginY);
        assertEquals(camera, g.cameraLookAhead);
    }
}
