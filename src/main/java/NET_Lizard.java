/*
 * The MIDlet. It creates the one GameScreen on the first startApp and shows it; the screen's own
 * thread then runs the game and, when the player quits, saves and calls quit().
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NET_Lizard extends MIDlet {

    /** The running MIDlet. */
    static NET_Lizard midlet;

    /** The one game screen. */
    static GameScreen gameScreen;

    public NET_Lizard() {
        midlet = this;
    }

    protected void startApp() {
        if (gameScreen == null) {
            // gameScreen is set before showOnDisplay, which copies it into GameScreen.instance.
            gameScreen = new GameScreen();
            gameScreen.showOnDisplay();
        } else {
            // Resumed after pauseApp: GameScreen.hideNotify already paused the game.
            Display.getDisplay(this).setCurrent(gameScreen);
        }
    }

    protected void pauseApp() {
        // Nothing to do: the canvas is hidden as well, and GameScreen.hideNotify pauses the game.
    }

    /**
     * Keeps the settings and progress when the platform ends the MIDlet, and releases the audio.
     * The game's own exit path has done both already when it comes through quit().
     */
    protected void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            gameScreen.saveSettings();
        }
        GameEngine.saveRequested = true;
        GameEngine.save();
        SoundPlayer.close();
    }

    /** Ends the application. */
    static void quit() {
        try {
            midlet.destroyApp(true);
        } catch (Exception e) {
        }
        midlet.notifyDestroyed();
    }
}
