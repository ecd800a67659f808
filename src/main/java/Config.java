/*
 * Build-time settings the game reads once. GameScreen's constructor turns startVolume into the
 * starting volume step (musicVolumeStep = startVolume / 10, used as volume = step * 10 percent),
 * so 100 starts at step 10, full volume. It must stay between 10 and 109: step 0 breaks the
 * settings menu, which shows items[12][step - 1].
 */
public final class Config {

    static int startVolume = 100;
}
