/*
 * Cache of resource lookups. GameEngine.getSize keeps every size it measured here, because the
 * game probes the same names ("c3.png", "u12.png", "ll0.png"...) again on every level load;
 * clear() drops them at shutdown.
 */
import java.util.Hashtable;

public final class AssetCache {

    // Resource name -> Integer size in bytes (0 for a missing resource).
    static final Hashtable sizes = new Hashtable();

    static void clear() {
        sizes.clear();
    }
}
