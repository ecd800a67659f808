/*
 * The full-screen LCDUI canvas GameScreen is built on. It maps device key codes to the game's
 * key codes and draws translucent rectangles; GameScreen supplies paint and the input callbacks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Canvas {

    // Game key codes produced by mapKey for the non-digit keys.
    private static final int KEY_UP = 1;
    private static final int KEY_LEFT = 2;
    private static final int KEY_RIGHT = 5;
    private static final int KEY_DOWN = 6;
    private static final int KEY_FIRE = 20;
    private static final int KEY_SOFT_LEFT = 21;
    private static final int KEY_SOFT_RIGHT = 22;

    // One ARGB row reused by drawOverlay while width and colour stay the same.
    private static int[] overlayRow;

    /** Full-screen mode is set before GameScreen reads getWidth() and getHeight(). */
    protected BaseScreen() {
        setFullScreenMode(true);
    }

    /**
     * Turns a device key code into the game's code: '0'-'9', '*' and '#' stay as they are; the
     * arrow keys give 1 (up), 2 (left), 5 (right), 6 (down), fire gives 20, the left and right
     * soft keys 21 and 22. The raw codes are the common ones (Nokia, Sony Ericsson, MicroEmulator);
     * any other code is returned unchanged.
     */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case -1:
                return KEY_UP;
            case -2:
                return KEY_DOWN;
            case -3:
                return KEY_LEFT;
            case -4:
                return KEY_RIGHT;
            case -5:
                return KEY_FIRE;
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
            default:
                return keyCode;
        }
    }

    /** Fills the rectangle with rgb at the given alpha (0 transparent .. 255 opaque). */
    public static void drawOverlay(Graphics g, int x, int y, int width, int height, int rgb, int alpha) {
        if (width <= 0 || height <= 0 || alpha <= 0) {
            return;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        int argb = (alpha << 24) | (rgb & 0xFFFFFF);
        int[] row = overlayRow;
        if (row == null || row.length != width || row[0] != argb) {
            row = new int[width];
            for (int i = 0; i < width; i++) {
                row[i] = argb;
            }
            overlayRow = row;
        }
        for (int j = 0; j < height; j++) {
            g.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }
}
