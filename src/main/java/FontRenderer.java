/*
 * The game's text font. No bitmap font ships, so it wraps a system Font: `scale` (2..4, set by
 * GameScreen from the screen width) picks the size, `charSpacing` adds pixels between characters,
 * and text is drawn in the font's own colour (white with a dark shadow), as a bitmap font would,
 * so callers need not set a colour first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    private static final int COLOR = 0xFFFFFF;
    private static final int SHADOW = 0x000000;

    // Glyph slots: 0..255 are Latin-1, 256..351 the Cyrillic block U+0400..U+045F; slot 0 also
    // stands for every other character.
    private static final int GLYPH_COUNT = 352;

    /** Extra pixels after each character (negative values tighten the text). */
    int charSpacing;

    /** Size level 2..4; 4 and up selects the medium system font, below that the small one. */
    int scale;

    /**
     * Per glyph {advance width, ink top, ink height, extent}, in pixels from the top of the line;
     * extent ([3]) is the height from the glyph's ink top to the bottom of the line. A row is
     * measured when glyphIndex first returns its slot, so read it as glyphMetrics[glyphIndex(c)].
     */
    short[][] glyphMetrics = new short[GLYPH_COUNT][];

    private Font font;
    private int fontScale = -1;

    private FontRenderer() {
    }

    /** The default font. */
    static FontRenderer create() {
        return new FontRenderer();
    }

    /** A bitmap font from resources would go here; none ships, so it is the default font. */
    static FontRenderer load(String glyphs, String metrics) {
        return create();
    }

    /** Width in pixels, charSpacing included after every character; at least 1 for non-empty text. */
    int stringWidth(String text) {
        Font f = systemFont();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += f.charWidth(text.charAt(i)) + charSpacing;
        }
        // Callers divide by the width of ".", which negative spacing could bring to 0.
        if (width < 1 && text.length() > 0) {
            width = 1;
        }
        return width;
    }

    int getHeight() {
        return systemFont().getHeight();
    }

    /** Draws text; the anchor is a Graphics anchor (the game always passes TOP | LEFT). */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        Font f = systemFont();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(f);
        g.setColor(SHADOW);
        drawChars(g, f, text, x + 1, y + 1);
        g.setColor(COLOR);
        drawChars(g, f, text, x, y);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    private void drawChars(Graphics g, Font f, String text, int x, int y) {
        if (charSpacing == 0) {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += f.charWidth(c) + charSpacing;
        }
    }

    /** The glyphMetrics slot of a character, measuring the glyph on first use. */
    int glyphIndex(int ch) {
        int index = 0;
        if (ch >= 0 && ch < 256) {
            index = ch;
        } else if (ch >= 0x400 && ch < 0x460) {
            index = 256 + ch - 0x400;
        }
        Font f = systemFont();
        if (glyphMetrics[index] == null) {
            glyphMetrics[index] = measure(f, (char) ch);
        }
        return index;
    }

    /** Finds the rows a glyph inks by drawing it into a small image. */
    private static short[] measure(Font f, char c) {
        int width = Math.max(f.charWidth(c), 1);
        int height = f.getHeight();
        int top = height;
        int bottom = 0;
        try {
            Image img = Image.createImage(width, height);
            Graphics g = img.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            g.setFont(f);
            g.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                img.getRGB(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
                        if (y < top) {
                            top = y;
                        }
                        bottom = y + 1;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            top = 0;
            bottom = height;
        }
        if (bottom <= top) {
            // No ink (a space): treat the glyph as sitting on the baseline.
            top = f.getBaselinePosition();
            bottom = top;
        }
        return new short[] {(short) f.charWidth(c), (short) top, (short) (bottom - top), (short) (height - top)};
    }

    /** The system font for the current scale; a change of scale drops the measured glyphs. */
    private Font systemFont() {
        if (font == null || fontScale != scale) {
            fontScale = scale;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    scale >= 4 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
            for (int i = 0; i < glyphMetrics.length; i++) {
                glyphMetrics[i] = null;
            }
        }
        return font;
    }
}
