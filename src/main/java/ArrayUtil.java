/*
 * Renderer and utility class of the game: loads images, tables and strings, reads and writes the
 * settings block, steps the small animation arrays, draws images, soft keys, texts and menu parts,
 * and finds paths for the agents. One instance lives in GameScreen.renderer; most helpers are
 * static.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArrayUtil {
    /** Cost grid values from this one up are walls. */
    static final int WALL = 100000;

    /** The screen this renderer draws for. */
    private final GameScreen owner;
    /** The default font. */
    private final FontRenderer font;

    /** The Graphics of the current paint; GameScreen sets it at the start of every paint. */
    Graphics graphics;
    /** The byte block the read and write methods work on. */
    byte[] buffer;
    /** Read and write position in buffer. */
    int position;
    /** True once drawPanel has drawn frameLimit frames since it was last started fresh. */
    boolean panelDone;

    /** Frames drawn by drawPanel since it was last started fresh. */
    private int panelFrame;

    /** Alpha blending support: 0 not asked yet, 1 supported, 2 not supported. */
    private static byte alphaState;
    /** Search queue and came-from directions of findPath, one entry per map cell. */
    private static int[] queue;
    private static byte[] cameFrom;

    /** Step of each heading 1..4 (right, down, left, up); index 0 is unused. */
    private static final int[] STEP_X = { 0, 1, 0, -1, 0 };
    private static final int[] STEP_Y = { 0, 0, 1, 0, -1 };

    ArrayUtil(GameScreen owner, FontRenderer font) {
        this.owner = owner;
        this.font = font;
    }

    // ---- Loading ------------------------------------------------------------

    /** Loads "/name" as an image; null when it is missing or cannot be decoded. */
    Image loadImage(String name, boolean flag) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads "/name" multiplied by the colour rgb; 0xFFFFFFFF loads it unchanged. */
    Image loadImage(String name, int rgb) {
        Image image = loadImage(name, false);
        if (image == null || rgb == 0xFFFFFFFF) {
            return image;
        }
        return tint(image, (short) 0, (short) 0, (short) image.getWidth(), (short) image.getHeight(),
                image.getWidth(), image.getHeight(), rgb);
    }

    /** Loads a menu image; null when it is missing. */
    Image loadMenuImage(String name, boolean flag) {
        return loadImage(name, false);
    }

    /**
     * Reads a table resource: u16 outer length, u16 inner length, then outer * inner signed 16-bit
     * values, all big-endian, outer index first. Null when the resource is missing or short.
     */
    short[][] loadTable(String name, boolean flag) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            DataInputStream data = new DataInputStream(in);
            int outer = data.readUnsignedShort();
            int inner = data.readUnsignedShort();
            short[][] table = new short[outer][inner];
            for (int i = 0; i < outer; i++) {
                for (int j = 0; j < inner; j++) {
                    table[i][j] = data.readShort();
                }
            }
            return table;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns a raw string table into display texts: "\n" written as backslash-n becomes a line
     * break and a trailing carriage return is dropped. Throws on a null table, as the caller
     * expects a failed read to abort.
     */
    String[][] loadStrings(String[][] raw, boolean flag) {
        String[][] out = new String[raw.length][];
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == null) {
                out[i] = new String[0];
                continue;
            }
            out[i] = new String[raw[i].length];
            for (int j = 0; j < raw[i].length; j++) {
                String s = raw[i][j] == null ? "" : raw[i][j];
                if (s.endsWith("\r")) {
                    s = s.substring(0, s.length() - 1);
                }
                out[i][j] = replace(s, "\\n", "\n");
            }
        }
        return out;
    }

    // ---- Settings block -----------------------------------------------------

    /** Reads the signed 16-bit value writeShort wrote. */
    int readShort() {
        int v = (short) (((buffer[position] & 0xFF) << 8) | (buffer[position + 1] & 0xFF));
        position += 2;
        return v;
    }

    void writeShort(short v) {
        buffer[position] = (byte) (v >> 8);
        buffer[position + 1] = (byte) v;
        position += 2;
    }

    byte readByte() {
        return buffer[position++];
    }

    void writeByte(byte v) {
        buffer[position++] = v;
    }

    /** A 16-bit length (-1 for null) followed by the bytes. */
    byte[] readBytes() {
        int n = readShort();
        if (n < 0) {
            return null;
        }
        byte[] a = new byte[n];
        System.arraycopy(buffer, position, a, 0, n);
        position += n;
        return a;
    }

    void writeBytes(byte[] a) {
        if (a == null) {
            writeShort((short) -1);
            return;
        }
        writeShort((short) a.length);
        System.arraycopy(a, 0, buffer, position, a.length);
        position += a.length;
    }

    /** A 16-bit length (-1 for null) followed by 16-bit values. */
    short[] readShorts() {
        int n = readShort();
        if (n < 0) {
            return null;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = (short) readShort();
        }
        return a;
    }

    void writeShorts(short[] a) {
        if (a == null) {
            writeShort((short) -1);
            return;
        }
        writeShort((short) a.length);
        for (int i = 0; i < a.length; i++) {
            writeShort(a[i]);
        }
    }

    /** A 16-bit row count (-1 for null) followed by each row as writeBytes writes it. */
    byte[][] readByteRows() {
        int n = readShort();
        if (n < 0) {
            return null;
        }
        byte[][] a = new byte[n][];
        for (int i = 0; i < n; i++) {
            a[i] = readBytes();
        }
        return a;
    }

    void writeByteRows(byte[][] a) {
        if (a == null) {
            writeShort((short) -1);
            return;
        }
        writeShort((short) a.length);
        for (int i = 0; i < a.length; i++) {
            writeBytes(a[i]);
        }
    }

    /** The current date and time as {day, month, year - 2000, hour, minute, 1}. */
    byte[] timestamp() {
        Calendar now = Calendar.getInstance();
        return new byte[] { (byte) now.get(Calendar.DAY_OF_MONTH), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) (now.get(Calendar.YEAR) - 2000), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), 1 };
    }

    /** A timestamp as "dd.mm.yy"; "" for null or a row that was never set. */
    static String formatDate(byte[] stamp) {
        if (stamp == null || stamp.length < 3 || stamp[0] == 0) {
            return "";
        }
        return twoDigits(stamp[0]) + "." + twoDigits(stamp[1]) + "." + twoDigits(stamp[2]);
    }

    private static String twoDigits(int v) {
        return (v < 10 ? "0" : "") + v;
    }

    // ---- Numbers and arrays -------------------------------------------------

    /** value * to / from; throws ArithmeticException when from is 0. */
    int scale(int value, int from, int to) {
        return value * to / from;
    }

    /** An index in 0..n-1 for the level. */
    int indexFor(int n, byte level) {
        return Math.abs(level) % n;
    }

    /**
     * Makes the current paint Graphics untranslated and clipped to the screen, and clears the
     * screen to color, so a frame of the results screen does not draw over the last one.
     */
    void prepare(int color) {
        if (graphics != null) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, owner.screenWidth, owner.screenHeight);
            graphics.setColor(color);
            graphics.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
        }
    }

    /** Clears the static caches at engine set-up. */
    static void reset() {
        alphaState = 0;
        queue = null;
        cameFrom = null;
    }

    /** Frees the static caches at shutdown. */
    static void release() {
        reset();
    }

    /** a copied into an array of the given length; with alloc, new rows get the width of a[0]. */
    static short[][] grow(short[][] a, int rows, boolean alloc) {
        short[][] b = new short[rows][];
        int n = Math.min(a.length, rows);
        System.arraycopy(a, 0, b, 0, n);
        if (alloc) {
            int width = a.length > 0 && a[0] != null ? a[0].length : 0;
            for (int i = n; i < rows; i++) {
                b[i] = new short[width];
            }
        }
        return b;
    }

    /** int[][] version of grow. */
    static int[][] grow(int[][] a, int rows, boolean alloc) {
        int[][] b = new int[rows][];
        int n = Math.min(a.length, rows);
        System.arraycopy(a, 0, b, 0, n);
        if (alloc) {
            int width = a.length > 0 && a[0] != null ? a[0].length : 0;
            for (int i = n; i < rows; i++) {
                b[i] = new int[width];
            }
        }
        return b;
    }

    /** a copied into a byte[] of length n. */
    static byte[] grow(byte[] a, int n) {
        byte[] b = new byte[n];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
        return b;
    }

    /** The first n rows of a. */
    static int[][] trim(int[][] a, int n) {
        int[][] b = new int[n][];
        System.arraycopy(a, 0, b, 0, n);
        return b;
    }

    /**
     * Returns table unchanged: the table files ship in the full in-memory layout, so the row the
     * loaders "insert" at index is already in the file.
     */
    static short[][] insertRow(short[][] table, int index) {
        return table;
    }

    static boolean contains(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    static boolean containsByte(byte[] a, byte v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    static boolean containsFlag(boolean[] a, boolean v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /** table[r][dst] = table[r][src] for every row. */
    static void copyColumn(short[][] table, int src, int dst) {
        for (int r = 0; r < table.length; r++) {
            table[r][dst] = table[r][src];
        }
    }

    /** Sorts the first n rows by column 0, ascending; equal rows keep their order. */
    static void sortRows(int[][] rows, int n) {
        for (int i = 1; i < n; i++) {
            int[] row = rows[i];
            int j = i - 1;
            while (j >= 0 && rows[j][0] > row[0]) {
                rows[j + 1] = rows[j];
                j--;
            }
            rows[j + 1] = row;
        }
    }

    /** Integer square root; 0 for values below 1. */
    static int isqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = (int) Math.sqrt(value);
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    /** An opaque 0xFFRRGGBB colour. */
    static int rgb(int r, int g, int b) {
        return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    /**
     * The frame (sx, sy, w, h) of src as a new image, each pixel multiplied by the colour rgb. A
     * frame size of 0 takes the tile size; the frame is clipped to src. Null when src is null.
     */
    static Image tint(Image src, short sx, short sy, short w, short h, int tileW, int tileH, int rgb) {
        if (src == null) {
            return null;
        }
        int x = Math.max(0, Math.min(sx, src.getWidth() - 1));
        int y = Math.max(0, Math.min(sy, src.getHeight() - 1));
        int width = Math.min(w > 0 ? w : tileW, src.getWidth() - x);
        int height = Math.min(h > 0 ? h : tileH, src.getHeight() - y);
        if (width <= 0 || height <= 0) {
            return src;
        }
        int[] px = new int[width * height];
        src.getRGB(px, 0, width, x, y, width, height);
        int tr = (rgb >> 16) & 0xFF;
        int tg = (rgb >> 8) & 0xFF;
        int tb = rgb & 0xFF;
        for (int i = 0; i < px.length; i++) {
            int pixel = px[i];
            px[i] = (pixel & 0xFF000000) | (((pixel >> 16) & 0xFF) * tr / 255) << 16
                    | (((pixel >> 8) & 0xFF) * tg / 255) << 8 | (pixel & 0xFF) * tb / 255;
        }
        return Image.createRGBImage(px, width, height, true);
    }

    /** Whether the display blends more than two alpha levels. */
    static boolean supportsAlpha() {
        if (alphaState == 0) {
            try {
                alphaState = (byte) (Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2 ? 1 : 2);
            } catch (Exception e) {
                return false;
            }
        }
        return alphaState == 1;
    }

    // ---- Animation arrays ---------------------------------------------------

    /**
     * A slide: [0] starts at from and eases to 0 by updateSlide, a quarter of the distance per
     * step (at least 1), at most maxStep per step when maxStep is positive. [1] holds maxStep.
     */
    short[] createSlide(int from, int maxStep) {
        return new short[] { (short) from, (short) maxStep };
    }

    /** A slide from offset to 0 without a step limit. */
    short[] createSlide(int offset) {
        return createSlide(offset, 0);
    }

    /** One step of a slide towards 0. */
    static void updateSlide(short[] s) {
        if (s == null || s[0] == 0) {
            return;
        }
        int step = Math.max(1, Math.abs(s[0]) >> 2);
        if (s[1] > 0 && step > s[1]) {
            step = s[1];
        }
        s[0] = (short) (s[0] > 0 ? Math.max(0, s[0] - step) : Math.min(0, s[0] + step));
    }

    /** Moves a slide by delta; it eases back to 0 from there. */
    static void shift(short[] s, int delta) {
        s[0] = (short) (s[0] + delta);
    }

    /**
     * A pulse: [0] runs from min to max by step every framesPerStep frames, then back down to min
     * (or restarts at min when wrap is set), resting holdFrames extra frames at each end.
     * Layout: value, min, max, framesPerStep, step, wrap, frame counter, direction, holdFrames.
     */
    static byte[] createPulse(int min, int max, int framesPerStep, int step, boolean wrap, int holdFrames) {
        max = Math.min(max, 127);
        return new byte[] { (byte) min, (byte) min, (byte) max, (byte) Math.max(1, framesPerStep),
                (byte) Math.max(1, step), (byte) (wrap ? 1 : 0), 0, 1, (byte) holdFrames };
    }

    /** One frame of a pulse. */
    static void updatePulse(byte[] p) {
        if (++p[6] < p[3]) {
            return;
        }
        p[6] = 0;
        int value;
        if (p[5] != 0 && p[0] >= p[2]) {
            value = p[1];
        } else {
            value = p[0] + p[7] * p[4];
            if (value >= p[2]) {
                value = p[2];
                p[7] = (byte) (p[5] != 0 ? 1 : -1);
                p[6] = (byte) -p[8];
            } else if (value <= p[1]) {
                value = p[1];
                p[7] = 1;
                p[6] = (byte) -p[8];
            }
        }
        p[0] = (byte) value;
    }

    /**
     * A scroller: [0] position, [1] lowest position, [2] highest position (below [1] when the
     * content fits, then [0] stays at [1]), [3] momentum in pixels per frame, [4] and [5] the
     * momentum limits, [6] how much the momentum loses per frame.
     */
    static short[] createScroller(int pos, int low, int high, int momentum, int minSpeed, int maxSpeed, int friction) {
        return new short[] { (short) pos, (short) low, (short) high, (short) momentum, (short) minSpeed,
                (short) maxSpeed, (short) Math.max(1, friction) };
    }

    /** Gives the scroller a push of half its top speed in dir and keeps it in range. */
    static void moveScroller(short[] s, int dir) {
        s[3] = (short) Math.max(s[4], Math.min(s[5], s[3] + dir * (Math.abs(s[5]) >> 1)));
        clampScroller(s);
    }

    /** One frame: when free, the position moves by the momentum, which then slows down. */
    static void updateScroller(short[] s, boolean free) {
        if (free) {
            s[0] = (short) (s[0] + s[3]);
            if (s[3] > 0) {
                s[3] = (short) Math.max(0, s[3] - s[6]);
            } else if (s[3] < 0) {
                s[3] = (short) Math.min(0, s[3] + s[6]);
            }
        }
        clampScroller(s);
    }

    private static void clampScroller(short[] s) {
        int high = Math.max(s[1], s[2]);
        if (s[0] < s[1]) {
            s[0] = s[1];
            s[3] = 0;
        } else if (s[0] > high) {
            s[0] = (short) high;
            s[3] = 0;
        }
    }

    /**
     * Scroll bar layout: [0] width taken from the right screen edge (widest image plus gap, or a
     * plain 3-pixel bar), [1] top, [2] bottom margin, [3] gap.
     */
    short[] createScrollBar(Image track, Image thumb, Image cap, int a, int top, int bottom, boolean b, int gap) {
        int width = 0;
        if (track != null) width = Math.max(width, track.getWidth());
        if (thumb != null) width = Math.max(width, thumb.getWidth());
        if (cap != null) width = Math.max(width, cap.getWidth());
        if (width == 0) width = 3;
        return new short[] { (short) (width + gap), (short) top, (short) bottom, (short) gap };
    }

    static int barWidth(short[] bar) {
        return bar[0];
    }

    // ---- Drawing ------------------------------------------------------------

    /** Height of the soft key bar: the taller of the two images (null counts as 0). */
    short softBarHeight(Image left, Image right) {
        return (short) Math.max(left == null ? 0 : left.getHeight(), right == null ? 0 : right.getHeight());
    }

    /** Graphics anchor of a keypad anchor 1..9; other values are taken as Graphics anchors. */
    private static int anchorOf(int keypad) {
        if (keypad < 1 || keypad > 9) {
            return keypad;
        }
        int col = (keypad - 1) % 3;
        int row = (keypad - 1) / 3;
        return (col == 0 ? Graphics.LEFT : col == 1 ? Graphics.HCENTER : Graphics.RIGHT)
                | (row == 0 ? Graphics.TOP : row == 1 ? Graphics.VCENTER : Graphics.BOTTOM);
    }

    /** Draws img at (x, y) with a keypad anchor (1 top-left … 9 bottom-right); null draws nothing. */
    void drawImage(Graphics g, Image img, int x, int y, int anchor, boolean flag) {
        if (img != null) {
            g.drawImage(img, x, y, anchorOf(anchor));
        }
    }

    /** Draws soft key image `which` (0 left, 1 right) at a corner with a keypad anchor. */
    void drawSoftKey(Graphics g, Image img, int x, int y, int anchor, boolean flag, int which) {
        drawImage(g, img, x, y, anchor, flag);
    }

    /** Draws s wrapped to w and centred in the box (x, y, w, h). */
    void drawTextBox(Graphics g, FontRenderer f, String s, int x, int y, int w, int h) {
        if (s == null || f == null) {
            return;
        }
        String[] lines = wrap(s, f, w);
        int lineH = f.getHeight();
        int top = y + ((h - lines.length * lineH) >> 1);
        for (int i = 0; i < lines.length; i++) {
            f.drawString(g, lines[i], x + ((w - f.stringWidth(lines[i])) >> 1), top + i * lineH,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws s wrapped to min(w - 2 * pad, maxWidth) and centred in the box (x, y, w, h); with box
     * set, a panel of colour rgb and the given alpha (solid without alpha support) lies behind
     * the text, pad pixels larger on every side.
     */
    void drawText(Graphics g, FontRenderer f, String s, int x, int y, int w, int h, boolean box, int rgb,
            int alpha, int pad, int maxWidth) {
        if (s == null || f == null) {
            return;
        }
        String[] lines = wrap(s, f, Math.min(w - pad * 2, maxWidth));
        int lineH = f.getHeight();
        int blockH = lines.length * lineH;
        int top = y + ((h - blockH) >> 1);
        if (box) {
            int widest = 0;
            for (int i = 0; i < lines.length; i++) {
                widest = Math.max(widest, f.stringWidth(lines[i]));
            }
            int bx = x + ((w - widest) >> 1) - pad;
            int by = top - pad;
            if (supportsAlpha()) {
                BaseScreen.drawOverlay(g, bx, by, widest + pad * 2, blockH + pad * 2, rgb & 0xFFFFFF, alpha);
            } else {
                g.setColor(rgb & 0xFFFFFF);
                g.fillRect(bx, by, widest + pad * 2, blockH + pad * 2);
            }
        }
        for (int i = 0; i < lines.length; i++) {
            f.drawString(g, lines[i], x + ((w - f.stringWidth(lines[i])) >> 1), top + i * lineH,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Normalises a text before wrapping: "\r\n" and "\r" become "\n", a written backslash-n
     * becomes "\n", tabs become spaces.
     */
    String formatText(String s, FontRenderer f, int style) {
        if (s == null) {
            return "";
        }
        s = replace(s, "\r\n", "\n");
        s = replace(s, "\r", "\n");
        s = replace(s, "\\n", "\n");
        return s.replace('\t', ' ');
    }

    /** Wrapped lines without the spaces left at their ends by the wrap; null lines become "". */
    String[] formatLines(FontRenderer f, String[] lines, int style) {
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            out[i] = lines[i] == null ? "" : lines[i].trim();
        }
        return out;
    }

    /**
     * Draws the text screen lines in (x, y, w, h) scrolled up by scroller[0], one font height
     * each; style bit 0 centres them. A token "{n}" draws icons[n] inline with iconGap pixels on
     * each side.
     */
    void drawTextLines(Graphics g, FontRenderer f, int iconGap, String[] lines, int x, int y, int w, int h,
            short[] scroller, int style, Image[] icons) {
        if (lines == null || f == null) {
            return;
        }
        int lineH = f.getHeight();
        int top = y - (scroller == null ? 0 : scroller[0]);
        for (int i = 0; i < lines.length; i++) {
            int ly = top + i * lineH;
            if (ly + lineH < y || ly > y + h) {
                continue;
            }
            int lx = x;
            if ((style & 1) != 0) {
                lx += (w - lineWidth(f, lines[i], icons, iconGap)) >> 1;
            }
            drawLine(g, f, lines[i], lx, ly, lineH, icons, iconGap);
        }
    }

    /** Draws one line, text and "{n}" icons, from (x, y). */
    private static void drawLine(Graphics g, FontRenderer f, String s, int x, int y, int lineH, Image[] icons,
            int iconGap) {
        int start = 0;
        while (start < s.length()) {
            int open = s.indexOf('{', start);
            int close = open < 0 ? -1 : s.indexOf('}', open);
            int icon = close < 0 ? -1 : iconIndex(s.substring(open + 1, close));
            if (icon < 0) {
                // no icon token (left): draw up to and including the next '{'
                int end = open < 0 ? s.length() : open + 1;
                String part = s.substring(start, end);
                f.drawString(g, part, x, y, Graphics.TOP | Graphics.LEFT);
                x += f.stringWidth(part);
                start = end;
                continue;
            }
            if (open > start) {
                String part = s.substring(start, open);
                f.drawString(g, part, x, y, Graphics.TOP | Graphics.LEFT);
                x += f.stringWidth(part);
            }
            Image img = icons != null && icon < icons.length ? icons[icon] : null;
            if (img != null) {
                g.drawImage(img, x + iconGap, y + (lineH >> 1), Graphics.LEFT | Graphics.VCENTER);
                x += img.getWidth() + iconGap * 2;
            }
            start = close + 1;
        }
    }

    /** Width of a line as drawLine draws it. */
    private static int lineWidth(FontRenderer f, String s, Image[] icons, int iconGap) {
        int width = 0;
        int start = 0;
        while (start < s.length()) {
            int open = s.indexOf('{', start);
            int close = open < 0 ? -1 : s.indexOf('}', open);
            int icon = close < 0 ? -1 : iconIndex(s.substring(open + 1, close));
            if (icon < 0) {
                int end = open < 0 ? s.length() : open + 1;
                width += f.stringWidth(s.substring(start, end));
                start = end;
                continue;
            }
            width += f.stringWidth(s.substring(start, open));
            Image img = icons != null && icon < icons.length ? icons[icon] : null;
            if (img != null) {
                width += img.getWidth() + iconGap * 2;
            }
            start = close + 1;
        }
        return width;
    }

    /** The number in an icon token, or -1 when it is not a plain number. */
    private static int iconIndex(String digits) {
        if (digits.length() == 0 || digits.length() > 3) {
            return -1;
        }
        for (int i = 0; i < digits.length(); i++) {
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                return -1;
            }
        }
        return Integer.parseInt(digits);
    }

    /**
     * Draws the text screen's scroll bar at the right edge: the track image repeated down the
     * bar, a cap image at each end and the thumb at the scroller's position. Missing images are
     * replaced by plain lines.
     */
    void drawScrollBar(Graphics g, Image track, Image thumb, Image cap, short[] scroller, short[] bar) {
        int left = owner.screenWidth - bar[0] + bar[3];
        int width = bar[0] - bar[3];
        int cx = left + (width >> 1);
        int top = bar[1];
        int bottom = owner.screenHeight - bar[2];
        int capH = cap == null ? 0 : cap.getHeight();
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.setClip(left, top + capH, width, bottom - top - capH * 2);
        if (track != null) {
            for (int y = top + capH; y < bottom - capH; y += track.getHeight()) {
                g.drawImage(track, cx, y, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            g.setColor(0x808080);
            g.drawLine(cx, top + capH, cx, bottom - capH);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (cap != null) {
            g.drawImage(cap, cx, top, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(cap, cx, bottom, Graphics.BOTTOM | Graphics.HCENTER);
        }
        int thumbH = thumb == null ? Math.max(4, width) : thumb.getHeight();
        int travel = bottom - top - capH * 2 - thumbH;
        int range = scroller[2] - scroller[1];
        int thumbY = top + capH + (range > 0 && travel > 0 ? (scroller[0] - scroller[1]) * travel / range : 0);
        if (thumb != null) {
            g.drawImage(thumb, cx, thumbY, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(cx - 1, thumbY, 3, thumbH);
        }
    }

    /** Darkens the screen behind the in-game menu with black lines on every other row. */
    void drawBackground(Graphics g) {
        g.setColor(0);
        for (int y = 0; y < owner.screenHeight; y += 2) {
            g.drawLine(0, y, owner.screenWidth, y);
        }
    }

    /**
     * A marker in colour rgb: dir 2 an arrow pointing up with its tip at (x, y), 8 one pointing
     * down with its tip at (x, y), size pixels high; other dirs (4, 6) a dot of size pixels with
     * its top-left corner at (x, y).
     */
    static void drawMarker(Graphics g, int x, int y, int rgb, int size, int dir) {
        g.setColor(rgb);
        if (dir == 2) {
            g.fillTriangle(x, y, x - size, y + size, x + size, y + size);
        } else if (dir == 8) {
            g.fillTriangle(x, y, x - size, y - size, x + size, y - size);
        } else {
            g.fillRect(x, y, Math.max(1, size), Math.max(1, size));
        }
    }

    /** The selected menu item: s at (x, y) on a dark bar that widens and narrows with pulse[0]. */
    void drawSelected(Graphics g, FontRenderer f, String s, int x, int y, byte[] pulse) {
        int grow = 2 + (pulse == null ? 0 : pulse[0]);
        g.setColor(0x403A00);
        g.fillRect(x - grow, y - 1, f.stringWidth(s) + grow * 2, f.getHeight() + 2);
        f.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The panel shown while the game is idle: bg and overlay centred, then the labels centred one
     * per lineH, one more label every speed frames (all at once when speed <= 0), a score line
     * when score is non-zero and a minutes line when timer is positive. fresh restarts the frame
     * count; panelDone is set once frameLimit frames have been drawn.
     */
    void drawPanel(Graphics g, boolean fresh, FontRenderer f, Image bg, Image overlay, String[] labels, short timer,
            int lineH, int score, int speed, int frameLimit, short frame) {
        if (fresh) {
            panelFrame = 0;
            panelDone = false;
        }
        int w = owner.screenWidth;
        int h = owner.screenHeight;
        g.setClip(0, 0, w, h);
        if (bg != null) {
            g.drawImage(bg, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        if (overlay != null) {
            g.drawImage(overlay, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        Vector shown = new Vector();
        if (labels != null) {
            int n = speed <= 0 ? labels.length : Math.min(labels.length, panelFrame / speed + 1);
            for (int i = 0; i < n; i++) {
                shown.addElement(labels[i] == null ? "" : labels[i]);
            }
        }
        if (score != 0) {
            shown.addElement(String.valueOf(score));
        }
        if (timer > 0) {
            shown.addElement(timer + "'");
        }
        if (f != null) {
            lineH = Math.max(lineH, f.getHeight());
            int top = (h - shown.size() * lineH) >> 1;
            for (int i = 0; i < shown.size(); i++) {
                String s = (String) shown.elementAt(i);
                f.drawString(g, s, (w - f.stringWidth(s)) >> 1, top + i * lineH + ((lineH - f.getHeight()) >> 1),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        panelFrame++;
        if (panelFrame >= frameLimit) {
            panelDone = true;
        }
    }

    /**
     * The loading bar: a bar of width w and height thickness at (x, y) filled with the second
     * colour, framed border pixels wide in the first colour, with a one-pixel line in the third
     * colour under it.
     */
    void drawProgressBar(Graphics g, int x, int y, int w, int border, int thickness, int r1, int g1, int b1,
            int r2, int g2, int b2, int r3, int g3, int b3, int c, int d) {
        if (w <= 0) {
            return;
        }
        g.setColor(r1, g1, b1);
        g.fillRect(x - border, y - border, w + border * 2, thickness + border * 2);
        g.setColor(r2, g2, b2);
        g.fillRect(x, y, w, thickness);
        g.setColor(r3, g3, b3);
        g.drawLine(x - border, y + thickness + border, x + w + border - 1, y + thickness + border);
    }

    // ---- Text helpers -------------------------------------------------------

    /** s with every from replaced by to. */
    private static String replace(String s, String from, String to) {
        int found = s.indexOf(from);
        if (found < 0) {
            return s;
        }
        StringBuffer result = new StringBuffer();
        int start = 0;
        while (found >= 0) {
            result.append(s.substring(start, found)).append(to);
            start = found + from.length();
            found = s.indexOf(from, start);
        }
        return result.append(s.substring(start)).toString();
    }

    /** s broken at "\n" and between words so that each line fits width; long words are split. */
    static String[] wrap(String s, FontRenderer f, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= s.length()) {
            int nl = s.indexOf('\n', start);
            String para = s.substring(start, nl < 0 ? s.length() : nl);
            wrapParagraph(para, f, width, lines);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static void wrapParagraph(String paragraph, FontRenderer f, int width, Vector lines) {
        if (f.stringWidth(paragraph) <= width || paragraph.length() <= 1) {
            lines.addElement(paragraph);
            return;
        }
        String line = "";
        int i = 0;
        while (i < paragraph.length()) {
            int space = paragraph.indexOf(' ', i);
            String word = paragraph.substring(i, space < 0 ? paragraph.length() : space);
            i = space < 0 ? paragraph.length() : space + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (f.stringWidth(joined) <= width) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            // a word wider than the line is split by characters
            while (word.length() > 1 && f.stringWidth(word) > width) {
                int cut = word.length() - 1;
                while (cut > 1 && f.stringWidth(word.substring(0, cut)) > width) {
                    cut--;
                }
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        lines.addElement(line);
    }

    // ---- Path finding -------------------------------------------------------

    /** With two players, whether an agent of this kind goes after the second one. */
    static boolean prefersSecond(byte kind) {
        return (kind & 1) != 0;
    }

    /**
     * Breadth-first search on the cost grid (cost[x][y] >= 100000 is a wall; x wraps around the
     * map) from (fromX, fromY) towards (toX, toY), expanding at most budget cells. Returns the
     * path as x, y pairs, [0], [1] being the next tile, to the target or, when the budget runs out
     * or the target cannot be reached, to the reached cell nearest to it; null when no step is
     * possible or the agent is already there. A step across the left or right edge keeps the
     * coordinates adjacent (x = -1 or x = width). Neighbours are tried in the current heading
     * first (1 right, 2 down, 3 left, 4 up). With avoidMarked, cells marked in block are not
     * entered; with chase, the cells of the path found are marked in block.
     */
    short[] findPath(int[][] cost, byte[][] block, int fromX, int fromY, int toX, int toY, int heading,
            boolean avoidMarked, boolean chase, int budget) {
        if (cost == null || cost.length == 0) {
            return null;
        }
        int w = cost.length;
        int h = cost[0].length;
        fromX = (fromX % w + w) % w;
        toX = (toX % w + w) % w;
        if (fromY < 0 || fromY >= h || (fromX == toX && fromY == toY)) {
            return null;
        }
        if (queue == null || queue.length < w * h) {
            queue = new int[w * h];
            cameFrom = new byte[w * h];
        }
        int[] dirs = new int[4];
        int first = heading >= 1 && heading <= 4 ? heading : 1;
        dirs[0] = first;
        dirs[1] = first % 4 + 1;
        dirs[2] = (first + 2) % 4 + 1;
        dirs[3] = (first + 1) % 4 + 1;

        int start = fromX * h + fromY;
        int target = toX * h + toY;
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        cameFrom[start] = 5;
        int best = start;
        int bestDistance = distance(fromX, fromY, toX, toY, w);
        int expanded = 0;
        while (head < tail && expanded < budget && best != target) {
            int cell = queue[head++];
            expanded++;
            int x = cell / h;
            int y = cell % h;
            for (int k = 0; k < 4; k++) {
                int dir = dirs[k];
                int nx = x + STEP_X[dir];
                int ny = y + STEP_Y[dir];
                if (ny < 0 || ny >= h) {
                    continue;
                }
                nx = (nx + w) % w;
                int next = nx * h + ny;
                if (cameFrom[next] != 0 || cost[nx][ny] >= WALL) {
                    continue;
                }
                if (avoidMarked && block != null && block[nx][ny] != 0 && next != target) {
                    continue;
                }
                cameFrom[next] = (byte) dir;
                queue[tail++] = next;
                int dist = distance(nx, ny, toX, toY, w);
                if (dist < bestDistance) {
                    best = next;
                    bestDistance = dist;
                    if (next == target) {
                        break;
                    }
                }
            }
        }

        short[] path = null;
        if (best != start) {
            // count the steps back to the start, then lay them out forwards
            int steps = 0;
            for (int cell = best; cell != start; steps++) {
                int dir = cameFrom[cell];
                cell = ((cell / h - STEP_X[dir] + w) % w) * h + (cell % h - STEP_Y[dir]);
            }
            byte[] moves = new byte[steps];
            int cell = best;
            for (int i = steps - 1; i >= 0; i--) {
                int dir = cameFrom[cell];
                moves[i] = (byte) dir;
                cell = ((cell / h - STEP_X[dir] + w) % w) * h + (cell % h - STEP_Y[dir]);
            }
            path = new short[steps * 2];
            int x = fromX;
            int y = fromY;
            for (int i = 0; i < steps; i++) {
                x += STEP_X[moves[i]];
                y += STEP_Y[moves[i]];
                path[i * 2] = (short) x;
                path[i * 2 + 1] = (short) y;
                if (chase && block != null) {
                    block[(x % w + w) % w][y] = 1;
                }
            }
        }
        for (int i = 0; i < tail; i++) {
            cameFrom[queue[i]] = 0;
        }
        return path;
    }

    /** Steps between two cells when x wraps around width w. */
    private static int distance(int x1, int y1, int x2, int y2, int w) {
        int dx = Math.abs(x1 - x2);
        return Math.min(dx, w - dx) + Math.abs(y1 - y2);
    }
}
