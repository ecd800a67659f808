/*
 * Sound and vibration. Slot i holds the bytes of resource "s<i>.wav"; slots below
 * GameScreen.musicStart are effects, slot musicStart is the music. Every play creates a fresh
 * Player from the slot's bytes (MicroEmulator's wav player closes itself when it stops, so a
 * player cannot be replayed). One effect and the music can sound at the same time. A missing or
 * unplayable sound leaves its slot null and stays silent.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    /**
     * The player started last (effect or music), kept after it stops; null until a sound has
     * played and again after close(), which makes GameScreen call init and loadSounds again.
     */
    static Player player;

    /** Wav bytes per slot; null slot = not loaded or missing. */
    static byte[][] sounds;

    /** Repeats for the next music play: -1 forever, 0 play once, n play n + 1 times. */
    static int loopCount;

    /** Volume in percent, 0..100. */
    static int volume = Config.startVolume / 10 * 10;

    // The screen whose soundOn switch turns effects off.
    private static GameScreen game;
    // The music player and the effect player currently sounding.
    private static Player music;
    private static Player effect;

    /** Ties playback to the game screen (its soundOn switch gates effects). */
    static void init(GameScreen screen) {
        game = screen;
    }

    /** Allocates the slots and loads every effect; the music slot is loaded when first played. */
    static void loadSounds() {
        sounds = new byte[GameScreen.musicStart + 1][];
        for (int i = 0; i < GameScreen.musicStart; i++) {
            load(i);
        }
    }

    /** Loads slot i from "s<i>.wav"; leaves it null when the file is missing. */
    static void load(int i) {
        if (sounds == null || i < 0 || i >= sounds.length) {
            return;
        }
        try {
            sounds[i] = GameEngine.resources.load("s" + i + ".wav", -1);
        } catch (Exception e) {
            sounds[i] = null;
        }
    }

    /** Drops slot i. */
    static void free(int i) {
        if (sounds != null && i >= 0 && i < sounds.length) {
            sounds[i] = null;
        }
    }

    /**
     * Plays slot i. Music (i >= GameScreen.musicStart) replaces the running music and repeats per
     * loopCount; an effect replaces the running effect and plays once.
     */
    static void play(int i) {
        if (sounds == null || i < 0 || i >= sounds.length || sounds[i] == null) {
            return;
        }
        boolean isMusic = i >= GameScreen.musicStart;
        if (!isMusic && game != null && !game.soundOn) {
            return;
        }
        if (isMusic) {
            music = stop(music);
        } else {
            effect = stop(effect);
        }
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[i]), "audio/x-wav");
            if (p == null) {
                return;
            }
            p.realize();
            p.prefetch();
            setVolume(p);
            // A Player plays once by default; setLoopCount(1) is left out on purpose, because
            // MicroEmulator passes the count to Clip.loop, where 1 means one extra repeat.
            if (isMusic && loopCount != 0) {
                p.setLoopCount(loopCount < 0 ? -1 : loopCount + 1);
            }
            p.start();
            if (isMusic) {
                music = p;
            } else {
                effect = p;
            }
            player = p;
        } catch (Exception e) {
        }
    }

    /** Plays a short effect. */
    static void playSample(int i) {
        if (i >= 0 && i < GameScreen.musicStart) {
            play(i);
        }
    }

    /** Stops the music and the effect. */
    static void stopAll() {
        music = stop(music);
        effect = stop(effect);
    }

    /** Releases all audio; the next sound loads everything again. */
    static void close() {
        stopAll();
        player = null;
        sounds = null;
    }

    /** Applies volume to the sounding players (new players get it when they start). */
    static void apply() {
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }
        setVolume(music);
        setVolume(effect);
    }

    private static void setVolume(Player p) {
        if (p == null) {
            return;
        }
        try {
            Control control = p.getControl("VolumeControl");
            if (control != null) {
                ((VolumeControl) control).setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    // Stops and closes p; returns null for the caller to store.
    private static Player stop(Player p) {
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
            }
            try {
                p.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /** Vibrates for ms milliseconds. */
    static void vibrate(int ms) {
        Display.getDisplay(NET_Lizard.midlet).vibrate(ms);
    }

    static void stopVibration() {
        Display.getDisplay(NET_Lizard.midlet).vibrate(0);
    }
}
