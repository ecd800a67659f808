/*
 * The long texts of the text screens (credits "cr", link page "hb", help "hl1".."hl3") and the
 * word wrap that lays them out. The texts come from the string table resource "tx": one text per
 * row, the key in the first cell; the following cells are paragraphs, and "\n" inside a cell is
 * a line break as well.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Texts {

    static final Texts shared = new Texts();

    private static final String TABLE = "tx";

    // Key -> text, read from TABLE on first use.
    private Hashtable texts;

    private Texts() {
    }

    /** The text for key; "" when the table or the key is missing. */
    String getText(String key) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                String[][] rows = GameEngine.resources.readStringTable(TABLE);
                for (int i = 0; i < rows.length; i++) {
                    if (rows[i].length < 2) {
                        continue;
                    }
                    StringBuffer text = new StringBuffer();
                    for (int c = 1; c < rows[i].length; c++) {
                        if (c > 1) {
                            text.append('\n');
                        }
                        text.append(unescape(rows[i][c]));
                    }
                    texts.put(rows[i][0], text.toString());
                }
            } catch (Exception e) {
            }
        }
        String text = (String) texts.get(key);
        return text != null ? text : "";
    }

    // Turns the two characters '\' 'n' into a line break.
    private static String unescape(String s) {
        int at = s.indexOf("\\n");
        if (at < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        while (at >= 0) {
            out.append(s.substring(start, at)).append('\n');
            start = at + 2;
            at = s.indexOf("\\n", start);
        }
        return out.append(s.substring(start)).toString();
    }

    /**
     * Splits text into lines no wider than width in font f. '\n' always ends a line. With
     * wordWrap, lines break at spaces and only a word wider than a whole line is cut; without it,
     * lines break at any character. Every line holds at least one character, so a width smaller
     * than one character still ends.
     */
    String[] wrap(String text, FontRenderer f, int width, boolean wordWrap) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (start <= length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            String paragraph = text.substring(start, end);
            if (paragraph.length() > 0 && paragraph.charAt(paragraph.length() - 1) == '\r') {
                paragraph = paragraph.substring(0, paragraph.length() - 1);
            }
            wrapParagraph(paragraph, f, width, wordWrap, lines);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String paragraph, FontRenderer f, int width, boolean wordWrap, Vector lines) {
        if (paragraph.length() == 0) {
            lines.addElement("");
            return;
        }
        int pos = 0;
        while (pos < paragraph.length()) {
            // The longest piece from pos that fits, at least one character.
            int fit = pos + 1;
            while (fit < paragraph.length() && f.stringWidth(paragraph.substring(pos, fit + 1)) <= width) {
                fit++;
            }
            int end = fit;
            if (wordWrap && fit < paragraph.length() && paragraph.charAt(fit) != ' ') {
                // Back up to the last space inside the piece, if there is one.
                int space = paragraph.lastIndexOf(' ', fit - 1);
                if (space > pos) {
                    end = space;
                }
            }
            String line = paragraph.substring(pos, end);
            // Trailing spaces take no room at the end of a line.
            int cut = line.length();
            while (cut > 0 && line.charAt(cut - 1) == ' ') {
                cut--;
            }
            lines.addElement(cut > 0 ? line.substring(0, cut) : line);
            pos = end;
            // The spaces at a break are dropped.
            if (wordWrap) {
                while (pos < paragraph.length() && paragraph.charAt(pos) == ' ') {
                    pos++;
                }
            }
        }
    }
}
