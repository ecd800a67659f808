/*
 * The game's own OK/cancel box over the menu, between the title bar and the soft-key bar. It
 * opens when an image is put on one of its soft keys (after setPosition): on the left for an OK
 * box, on the right for a cancel box. While it is open it is drawn instead of the frame and takes
 * every key press; fire or the soft key on its side closes it. Only GameScreen.showOkDialog and
 * showCancelDialog open it, and nothing calls those, so in this version it stays closed and lets
 * every key and frame through.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All static: one box for the one game screen. Key codes are the game's mapped ones: 20 fire, 21
 * left soft key, 22 right soft key.
 */
final class SoftKeys {
    private static GameScreen screen;
    private static int top;
    private static int height;
    private static Image image;
    private static boolean open;
    private static boolean rightSide;
    /** Set when the box took a press, so that the matching release is taken too. */
    private static boolean pressTaken;

    private SoftKeys() {
    }

    /** Keeps the screen for its size; the box starts closed. The font is not needed. */
    static void init(GameScreen game, FontRenderer font) {
        screen = game;
        open = false;
        pressTaken = false;
        image = null;
    }

    /**
     * Vertical place of the box: it starts at y = top and is height pixels tall. GameScreen passes
     * the title image's height and the room left above the soft-key bar.
     */
    static void setPosition(int top, int height) {
        SoftKeys.top = top;
        SoftKeys.height = height;
    }

    /** Opens an OK box with the image as its background; the left soft key closes it. */
    static void openOkBox(Image img) {
        show(img, false);
    }

    /** Opens a cancel box with the image as its background; the right soft key closes it. */
    static void openCancelBox(Image img) {
        show(img, true);
    }

    private static void show(Image img, boolean right) {
        image = img;
        rightSide = right;
        open = true;
    }

    /**
     * Draws the open box on black: the image centred at its top, a frame, and a marker in the
     * corner of the soft key that closes it. Returns true when it drew, so the frame ends there.
     */
    static boolean paint(Graphics g) {
        if (!open || screen == null) {
            return false;
        }
        int screenWidth = screen.screenWidth;
        int screenHeight = screen.screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, top, screenWidth, height);
        if (image != null) {
            g.drawImage(image, screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.drawRect(0, top, screenWidth - 1, height - 1);
        // A small triangle pointing down at the soft key that closes the box.
        int size = 6;
        int x = rightSide ? screenWidth - 4 - size * 2 : 4;
        int y = top + height - 4 - size;
        g.fillTriangle(x, y, x + size * 2, y, x + size, y + size);
        g.setClip(0, 0, screenWidth, screenHeight);
        return true;
    }

    /** Takes every press while open; fire or the soft key on the box's side closes it. */
    static boolean press(int gameKey) {
        if (!open) {
            return false;
        }
        if (gameKey == 20 || gameKey == (rightSide ? 22 : 21)) {
            open = false;
            image = null;
        }
        pressTaken = true;
        return true;
    }

    /** Takes the release of a press the box took; other releases reach the game. */
    static boolean release() {
        if (!pressTaken) {
            return false;
        }
        pressTaken = false;
        return true;
    }
}
