// Stand-in for an outside advertising/promotion service over the title menu; none is present.
import javax.microedition.lcdui.Graphics;

/**
 * Never available and never showing: every key, frame and paint passes through to the game.
 */
final class OverlayManager {
    /** Written by GameScreen at start; unused here. */
    static boolean pointerSupported;

    private OverlayManager() {
    }

    static void init(GameScreen game, FontRenderer font) {
    }

    /** The overlay is never enabled. */
    static boolean resolveEnabled(boolean current) {
        return false;
    }

    static String getMessage() {
        return null;
    }

    static boolean isAvailable() {
        return false;
    }

    static boolean update(boolean onTitle) {
        return false;
    }

    static boolean isShowing() {
        return false;
    }

    static boolean consumesFrame() {
        return false;
    }

    static boolean paint(Graphics g) {
        return false;
    }

    static boolean press(int gameKey) {
        return false;
    }

    static boolean release() {
        return false;
    }
}
