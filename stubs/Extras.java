// Stand-in for the outside service behind the title menu's extras item; none is present.

/**
 * The extras item is hidden while GameScreen.extrasAvailable is false, which it stays.
 */
final class Extras {
    private Extras() {
    }

    /** Would open the extras service; there is none, so nothing happens. */
    static void start() {
    }
}
