/*
 * Resources and saved settings. The single instance in `resources` reads the game's resource
 * files from the jar; the static `data` block holds settings and progress (GameScreen writes it
 * in saveSettings and reads it in restoreSaveData) and is kept in the record store "settings"
 * by load() and save(), and written at once by flush() (GameScreen's `storage` is this reader).
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class GameEngine {

    private static final String STORE_NAME = "settings";

    /** The resource reader. */
    static final GameEngine resources = new GameEngine();

    /**
     * The settings block: [20] = 31 when valid, [21]-[26] options, from [30] margins, screen mode
     * and the per-level arrays. 2048 bytes leave room for many levels.
     */
    static byte[] data = new byte[2048];

    /** Set by the game just before load() / save(); each call consumes its request. */
    static boolean loadRequested;
    static boolean saveRequested;

    /**
     * Master switch for vibration, on; the player's own switch is GameScreen.vibrationOn. (Asking
     * the phone with Display.vibrate(0) is unreliable here: it answers false while the canvas is
     * not yet shown.)
     */
    static boolean vibrationEnabled = true;

    /** Reads the settings block from the record store, if a load was requested. */
    static void load() {
        if (!loadRequested) {
            return;
        }
        loadRequested = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                if (record != null) {
                    // Copied into the existing array: GameScreen hands this array to the renderer.
                    System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
                }
            }
        } catch (Exception e) {
        }
        close(store);
    }

    /** Writes the settings block to the record store, if a save was requested. */
    static void save() {
        if (!saveRequested) {
            return;
        }
        saveRequested = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        close(store);
    }

    /** Writes the settings block now (MenuScreen calls it after a reset and before quitting). */
    void flush() {
        saveRequested = true;
        save();
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Size of a resource in bytes; 0 when it does not exist. Sizes are cached in AssetCache. */
    int getSize(String name) {
        Integer cached = (Integer) AssetCache.sizes.get(name);
        if (cached != null) {
            return cached.intValue();
        }
        int size = 0;
        InputStream in = open(name);
        if (in != null) {
            try {
                byte[] chunk = new byte[1024];
                int count;
                while ((count = in.read(chunk)) > 0) {
                    size += count;
                }
            } catch (IOException e) {
            }
            closeStream(in);
        }
        AssetCache.sizes.put(name, new Integer(size));
        return size;
    }

    /** The bytes of a resource: all of it when limit < 0, else at most its first limit bytes; null when missing. */
    byte[] load(String name, int limit) {
        InputStream in = open(name);
        if (in == null) {
            return null;
        }
        try {
            byte[] buf = new byte[limit >= 0 ? limit : 4096];
            int len = 0;
            while (true) {
                if (len == buf.length) {
                    if (limit >= 0) {
                        break;
                    }
                    byte[] bigger = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, bigger, 0, len);
                    buf = bigger;
                }
                int read = in.read(buf, len, buf.length - len);
                if (read < 0) {
                    break;
                }
                len += read;
            }
            if (len != buf.length) {
                byte[] exact = new byte[len];
                System.arraycopy(buf, 0, exact, 0, len);
                buf = exact;
            }
            return buf;
        } catch (IOException e) {
            return null;
        } finally {
            closeStream(in);
        }
    }

    /**
     * A string table: UTF-8 text, one row per line (a trailing '\r' is dropped), cells separated
     * by TAB. Rows may differ in length. Throws IOException when the resource is missing.
     */
    String[][] readStringTable(String name) throws IOException {
        byte[] bytes = load(name, -1);
        if (bytes == null) {
            throw new IOException("missing resource " + name);
        }
        String text = new String(bytes, "UTF-8");
        // A byte-order mark is not part of the first cell.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        Vector rows = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line = line.substring(0, line.length() - 1);
            }
            rows.addElement(splitCells(line));
            start = end + 1;
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    private static String[] splitCells(String line) {
        int count = 1;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '\t') {
                count++;
            }
        }
        String[] cells = new String[count];
        int start = 0;
        for (int c = 0; c < count; c++) {
            int end = line.indexOf('\t', start);
            if (end < 0) {
                end = line.length();
            }
            cells[c] = line.substring(start, end);
            start = end + 1;
        }
        return cells;
    }

    private InputStream open(String name) {
        try {
            return getClass().getResourceAsStream("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    private static void closeStream(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
