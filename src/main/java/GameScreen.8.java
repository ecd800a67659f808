/*
 * Runs the game's main thread and draws its frames. run() sets up the display, overlay, popup,
 * settings, sounds and resources. It then loops about every 7 ms: it reads input, updates, and
 * repaints until running is cleared, then saves settings and releases everything. paintScreen
 * draws whichever view screenMode selects and, in some modes, turns touches into actions. The
 * pointer callbacks fill static touch state (position, press, release and their times), which
 * isTouchIn, isPressedIn and isTappedIn read. Sound helpers wrap SoundPlayer; vibration requests
 * are flags gathered during a frame and issued once by flushPaint.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: runs the game loop, paints the current screen and handles
 * pointer input, sound and vibration.
 */
public final class GameScreen extends BaseScreen implements Runnable {
    int mode;
    /**
     * Added to randomIndex on every table draw in nextRandom; the index wraps by one subtraction
     * of randomTableSize, so the step must stay below the table size to keep the index in range.
     */
    static int randomStep;
    Session session;
    boolean sessionOpen;
    int selection;
    final int screenHeight;
    int amount;
    int[] randomTable;
    static int randomTableSize;
    static int randomIndex;
    String overlayMessage;
    final int screenWidth;
    static int timer;
    static int ticks;
    static boolean touchActive;
    byte phase;
    /**
     * Selects what paintScreen draws: 2 the touch-steering view, 1 the menu, -1 the title or
     * loading view, 0 a scene with HUD, 3 the map, 4 the ending.
     */
    short screenMode;
    byte pendingAction;
    String pendingText;
    long startTime;
    byte loadStep;
    short offsetX;
    short offsetY;
    short[] params;
    int counter;
    short delay;
    long lastTime;
    int frameCount;
    boolean busy;
    short[][] extraFrames;
    short[][] frames;
    boolean running;
    short[][] mirroredFrames;
    boolean overlayEnabled;
    boolean hasOverlayMessage;
    boolean needsReload;
    boolean paused;
    boolean frameReady;
    static boolean mediaActive;
    boolean dirty;
    static boolean loading;
    boolean visible;
    boolean drawSecondLayer;
    boolean overlayShown;
    boolean forceWait;
    long frameDelay;
    GameFont largeFont;
    GameFont smallFont;
    static GameScreen instance;
    byte soundState;
    final short textTop;
    Image[] frameImages;
    Image subtitleImage;
    Image[] mirroredImages;
    final int textWidth;
    int stage;
    int drawnStage;
    static int musicStart;
    String blinkText;
    byte blinkCounter;
    boolean startPending;
    Image titleImage;
    int fadeLevel;
    int fadeColor;
    short progress;
    /**
     * Built lazily by paintScreen, one entry per screen row, holding the x of the top-left to
     * bottom-right diagonal at that row.
     */
    int[] diagonal;
    private Random random;
    Scene scene;
    /**
     * Frames still to be filled with flashColor instead of the normal view; each painted frame
     * uses one.
     */
    byte flashFrames;
    int flashColor;
    boolean reloadRequested;
    byte paintDelay;
    static boolean touchConsumed;
    Renderer renderer;
    Image scrollImage;
    int scrollX;
    short[] scrollOffsets;
    static boolean touchSeen;
    static boolean pressPending;
    static boolean touchReleased;
    static boolean quietMode;
    byte waitMode;
    boolean quitRequested;
    boolean fullScreen;
    static boolean releasePending;
    boolean preciseWait;
    byte messageIndex;
    boolean freeMode;
    static boolean overlayAvailable;
    /**
     * Added to every raw pointer y; handlePointer shifts it so touchY stays on screen, and the
     * shift persists for later events.
     */
    static int touchOffsetY;
    boolean stopped;
    int insetX;
    int insetY;
    boolean promptAllowed = true;
    /**
     * 1 makes paintScreen skip one frame and advance to 2; the loop in run then calls
     * scene.refresh and sets it back to 0.
     */
    byte sceneRefresh;
    long updateStart;
    long updateEnd;
    long paintStart;
    long loopEnd;
    long launchTime;
    static long pressTime;
    static long releaseTime;
    String[][] messages;
    boolean resumedLate;
    static boolean touchUsed;
    boolean pointerSupported;
    /**
     * A negative value means not yet checked; isQuirkDevice then caches 0 or 1 here.
     */
    int deviceQuirk;
    int errorCooldown;
    /**
     * These flags are set during a frame and cleared by vibrate after one pulse, where the longest
     * requested duration wins.
     */
    boolean vibrateMedium;
    boolean vibrateShort;
    boolean vibrateTap;
    boolean vibrateLong;
    static boolean vibrationSupported;
    boolean showingMessage;
    static int touchX;
    static int pressX;
    static int touchY;
    static int pressY;

    /**
     * Overlay and popup layers take precedence and end the frame when they draw. Touches are also
     * turned into actions here for modes 2, 1 and -1, so actions can be raised during a paint.
     */
    private void paintScreen(Graphics graphics) {
        if (renderer == null) {
            return;
        }
        // The renderer's drawing helpers use this field, so it must be set before any drawText or
        // drawImage call.
        renderer.graphics = graphics;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (OverlayManager.paint(graphics)) {
            return;
        }
        if (Popup.paint(graphics)) {
            return;
        }
        // A first refresh request costs one frame with nothing drawn; run performs the actual
        // scene refresh once this reaches 2.
        if (sceneRefresh == 1) {
            sceneRefresh = 2;
            return;
        }
        try {
            // full-screen colour flash
            if (flashFrames > 0) {
                flashFrames--;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(flashColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            // The message drawn is messages[0][messageIndex], so messageIndex must lie within that
            // row.
            if (showingMessage) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (largeFont != null && messages != null) {
                    graphics.setColor(0, 180, 0);
                    renderer.drawText(graphics, smallFont, messages[0][messageIndex], 0, textTop, screenWidth, textTop,
                            true, 4980484, 120, textWidth, 100);
                }
                return;
            }
        } catch (Exception ignored) {}
        if (screenMode == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);
            drawForeground(graphics);
            drawTouchControls(graphics);
            // A touch counts only when free mode is off and it lies on the screen outside the four
            // corner squares of side touchBorder: the three tests are the inner area, a full-width
            // band and a full-height band.
            int border = Scene.touchBorder;
            if (isTouchIn(0, 0, screenWidth, screenHeight) && !freeMode
                    && (isTouchIn(border, border, screenWidth - border * 2, screenHeight - border * 2)
                            || isTouchIn(0, border, screenWidth, screenHeight - border * 2)
                            || isTouchIn(border, 0, screenWidth - border * 2, screenHeight))) {
                if (diagonal == null) {
                    diagonal = new int[screenHeight];
                    for (int y = 0; y < screenHeight; y++) {
                        diagonal[y] = y * screenWidth / screenHeight;
                    }
                }
                // pick a direction by the screen diagonal the touch lies beyond
                if (touchY >= 0 && touchY < screenHeight && touchX >= 0 && touchX < screenWidth) {
                    if (diagonal[touchY] < touchX) {
                        if (diagonal[touchY] >= screenWidth - touchX) {
                            processAction(5);
                            return;
                        }
                        processAction(1);
                    } else {
                        if (diagonal[touchX] < screenHeight - touchY) {
                            processAction(2);
                            return;
                        }
                        processAction(6);
                    }
                }
            }
            return;
        }
        try {
            if (screenMode == 1) {
                drawMenu(graphics);
                // In the menu, any fresh press anywhere raises action 21.
                if (isPressedIn(0, 0, screenWidth, screenHeight)) {
                    processAction(21);
                }
                return;
            }
            if (!running) {
                return;
            }
            switch (screenMode) {
                case -1:
                    try {
                        if (isPressedIn(0, 0, screenWidth, screenHeight)) {
                            processAction(21);
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // While progress is below the screen width the loading view is drawn;
                        // otherwise the title, scrolling image and blinking prompt.
                        if (progress < screenWidth) {
                            // Anchor 20 is Graphics.TOP|LEFT; the title is centred horizontally
                            // with its centre near three eighths of the height, e.g. (320>>3)*3 =
                            // 120 on a 320-pixel screen.
                            graphics.drawImage(titleImage, (screenWidth >> 1) - (titleImage.getWidth() >> 1),
                                    (screenHeight >> 3) * 3 - (titleImage.getHeight() >> 1), 20);
                            if (subtitleImage != null) {
                                graphics.drawImage(subtitleImage, (screenWidth >> 1) - (subtitleImage.getWidth() >> 1),
                                        screenHeight - (screenHeight >> 3) - (subtitleImage.getHeight() >> 1), 20);
                            }
                            // While fading, the fade overlay replaces the progress bar and is
                            // drawn only where Renderer reports alpha support.
                            if (fadeLevel > 0) {
                                if (Renderer.supportsAlpha()) {
                                    BaseScreen.drawOverlay(graphics, 0, 0, screenWidth, screenHeight, fadeColor, fadeLevel);
                                }
                                break;
                            }
                            int barY = screenHeight - (screenHeight >> 4);
                            // The bar grows outwards from the centre: x is half the width minus
                            // 2*progress and the width is 4*progress, so progress 10 on a 240-wide
                            // screen covers 100 to 140.
                            renderer.drawProgressBar(graphics, (screenWidth >> 1) - progress * 2, barY, progress * 4, 1, 1,
                                    25, 24, 19, 185, 171, 151, 25, 24, 19, 46, 50);
                            break;
                        }
                        if (titleImage != null) {
                            graphics.drawImage(titleImage, (screenWidth >> 1) - (titleImage.getWidth() >> 1),
                                    screenHeight - titleImage.getHeight(), 20);
                        }
                        if (scrollImage != null) {
                            try {
                                // Anchor 17 is TOP|HCENTER; the image rises as scrollOffsets[0]
                                // grows.
                                graphics.drawImage(scrollImage, (screenWidth >> 1) + scrollX, -scrollOffsets[0], 17);
                            } catch (Exception ignored) {}
                        }
                        if (fadeLevel > 0) {
                            if (Renderer.supportsAlpha()) {
                                BaseScreen.drawOverlay(graphics, 0, 0, screenWidth, screenHeight, fadeColor, fadeLevel);
                            }
                            break;
                        }
                        // blink: text shown two frames out of three
                        if (blinkCounter < 2) {
                            blinkCounter++;
                        } else {
                            blinkCounter = 0;
                        }
                        if (blinkText != null && blinkCounter <= 1) {
                            renderer.drawText(graphics, smallFont, blinkText, 0, 0, screenWidth, screenHeight, true,
                                    1200086, 130, textWidth, screenWidth);
                        }
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                case 0:
                case 2:
                    // The background is drawn only with no scene or in state "st1"; in mode 0 the
                    // scene and HUD follow it.
                    if (scene == null || scene.stateId.equals("st1")) {
                        try {
                            drawBackground(graphics);
                        } catch (Exception ignored) {}
                    }
                    if (screenMode != 0) {
                        break;
                    }
                    try {
                        scene.paint(graphics);
                        drawHud(graphics);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                case 3:
                    try {
                        drawMap(graphics);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                case 4:
                    try {
                        drawEnding(graphics);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                default:
                    break;
            }
            // The foreground is drawn for every mode that reaches the switch, including after
            // exceptions caught inside a case.
            drawForeground(graphics);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Plays an effect only when effects are enabled, creating the player and loading the sound set
     * on first use.
     */
    private static void playSample(int sound) {
        if (!Settings.effectsEnabled) {
            return;
        }
        if (SoundPlayer.player == null) {
            SoundPlayer.init(NET_Lizard.gameScreen);
            if (SoundPlayer.sounds == null) {
                SoundPlayer.loadSounds();
            }
        }
        SoundPlayer.playSample(sound);
    }

    /**
     * Drags update the position only; a drag with no earlier touch is promoted to a press in
     * handlePointer.
     */
    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, false, false, true);
    }

    protected final void pointerPressed(int x, int y) {
        // Only a press marks the touch screen as used.
        handlePointer(x, y, true, false, false);
        touchUsed = true;
    }

    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }

    /**
     * Draws scene image 5 at top centre and image 0 at bottom left, shifted by their current
     * offsets, then resets both offset arrays; instance and its scene must be set.
     */
    static final void drawBanners(Graphics graphics) {
        instance.renderer.drawImage(graphics, instance.scene.images[5], instance.screenWidth >> 1,
                0 - instance.scene.topOffsets[0], 2, true);
        instance.renderer.drawImage(graphics, instance.scene.images[0], 0,
                instance.screenHeight - instance.scene.bottomOffsets[0], 7, true, 0);
        Renderer.clearOffsets(instance.scene.topOffsets);
        Renderer.clearOffsets(instance.scene.bottomOffsets);
    }

    // Positive frames come from the normal table, others from the mirrored one;
    // a frame whose image index is negative is made of two other frames.
    private void drawSprite(Graphics graphics, int frame, int x, int y) {
        // Outside full-screen mode, drawing is confined by the insets: left and top are the
        // insets, and the right and bottom limits mirror them.
        int left = !fullScreen ? insetX : 0;
        int top = !fullScreen ? insetY : 0;
        int maxRight = this.screenWidth - left;
        int maxBottom = screenHeight - top;
        short[][] table = frame > 0 ? frames : mirroredFrames;
        // Per-frame rows: 0 and 1 are source offsets in the image, 2 and 3 the size, 4 and 5 the
        // draw offset, the last row the image slot; for a composite, rows 0 and 1 hold two part
        // frames whose own signs pick their tables.
        if (table[table.length - 1][Math.abs(frame)] <= -1) {
            drawSprite(graphics, table[0][Math.abs(frame)], x, y);
            if (drawSecondLayer) {
                drawSprite(graphics, table[1][Math.abs(frame)], x, y);
            }
            return;
        }
        Image[] images = frame > 0 ? frameImages : mirroredImages;
        int index = Math.abs(frame);
        // Frames with an index or image slot out of range, or a null image, are skipped without
        // drawing.
        if (index < table[0].length && table[table.length - 1][index] < images.length) {
            Image image = images[table[table.length - 1][index]];
            if (image == null) {
                return;
            }
            int drawX = x + table[4][index];
            int drawY = y + table[5][index];
            short right = (short) (drawX + table[2][index]);
            short bottom = (short) (drawY + table[3][index]);
            // Only sprites overlapping the screen are drawn; the right and bottom edges are
            // clamped to the inset limits before clipping.
            if (drawX <= this.screenWidth && drawY <= screenHeight && right >= 0 && bottom >= 0) {
                if (right > maxRight) {
                    right = (short) maxRight;
                }
                if (bottom > maxBottom) {
                    bottom = (short) maxBottom;
                }
                short clipX = (short) drawX;
                short clipY = (short) drawY;
                if (clipX < left) {
                    right += clipX - left;
                    clipX = (short) left;
                }
                if (clipY < top) {
                    bottom += clipY - top;
                    clipY = (short) top;
                }
                if (right - drawX == 0 && bottom - drawY == 0) {
                    return;
                }
                graphics.setClip(clipX, clipY, right - drawX, bottom - drawY);
                // The image is shifted left and up by the source offsets, so the clip window shows
                // the frame's region of a larger image.
                graphics.drawImage(image, drawX - table[0][index], drawY - table[1][index], 20);
                return;
            }
            return;
        }
    }

    // Uses the precomputed table unless in free mode, then the Random.
    public final int nextRandom(int bound) {
        // Example: table size 100, index 95, step 7 gives 102, wrapped to 2. The result lies in
        // 0..bound-1, and bound must not be zero.
        if (!freeMode && randomTable != null) {
            randomIndex += randomStep;
            if (randomIndex >= randomTableSize) {
                randomIndex -= randomTableSize;
            }
            return Math.abs(randomTable[randomIndex] % bound);
        }
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Always draws from Random, whatever the mode.
     */
    private int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Negative values are taken as 16-bit two's complement: -1 becomes 65535, giving high 255 and
     * low 255. Values outside -32768..65535 do not fit two bytes.
     */
    static final byte[] toBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        bytes[0] = toByte(high);
        bytes[1] = toByte(low);
        return bytes;
    }

    /**
     * Results above 32767 fold back to negative, so if toUnsigned yields 255 for both bytes, 65535
     * becomes -1, undoing toBytes.
     */
    static final int fromBytes(byte high, byte low) {
        int value;
        if ((value = 256 * toUnsigned(high) + toUnsigned(low)) > 32767) {
            value -= 65536;
        }
        return value;
    }

    /**
     * Issues any pending vibration, then requests a repaint and waits for it, so the frame is
     * painted before returning.
     */
    private final void flushPaint() {
        vibrate();
        repaint();
        serviceRepaints();
    }

    public final void run() {
        // A 360x640 screen gets a 60-pixel top inset, which drawSprite honours outside full-screen
        // mode.
        if (screenWidth == 360 && screenHeight == 640) {
            insetY = 60;
        }
        stopped = false;
        touchUsed = checkPointerEvents();
        busy = false;
        running = true;
        initDisplay();
        OverlayManager.init(this, smallFont);
        // Overlay state is settled before settings load; an enabled overlay turns promptAllowed
        // off.
        this.overlayEnabled = OverlayManager.resolveEnabled(this.overlayEnabled);
        overlayMessage = OverlayManager.getMessage();
        overlayAvailable = OverlayManager.isAvailable();
        OverlayManager.pointerSupported = checkPointerEvents();
        Popup.init(this, smallFont);
        if (this.overlayEnabled) {
            promptAllowed = false;
        }
        overlayShown = this.overlayEnabled;
        hasOverlayMessage = overlayMessage != null;
        loadSettings();
        if (running) {
            loadResources();
        }
        Settings.loadRequested = true;
        Settings.load();
        initSounds();
        // Stage 48 resets Settings.values[20] to 0 after settings load.
        if (stage == 48) {
            Settings.values[20] = 0;
        }
        if (renderer == null) {
            renderer = new Renderer(this, largeFont);
        }
        initData();
        // If more than 300 ms have passed since launchTime, the splash is skipped and resumedLate
        // is set.
        if (launchTime != 0L) {
            long currentTimeMillis = System.currentTimeMillis();
            resumedLate = false;
            if (-launchTime + currentTimeMillis > 300L) {
                skipSplash();
                resumedLate = true;
            }
        }
        preload(5);
        preload(6);
        preload(9);
        preload(10);
        preload(12);
        preload(13);
        preload(14);
        // keep the start-up screen for at least 300 ms
        if (launchTime != 0L) {
            long currentTimeMillis = System.currentTimeMillis();
            // Example: 120 ms after launch, the thread sleeps the remaining 180 ms.
            if (-launchTime + currentTimeMillis < 300L) {
                try {
                    Thread.sleep(300L - (currentTimeMillis - launchTime));
                } catch (Exception ignored) {}
            }
        }
        // Stage 0 with startPending makes the first loop pass enter state "st0".
        stage = 0;
        startPending = true;
        while (running) {
            try {
                while (running) {
                    // While an overlay shows, the loop only repaints every 7 ms and skips input
                    // and updates.
                    if (this.overlayEnabled
                            && OverlayManager.update(!busy && scene != null && scene.stateId.equals("st0"))) {
                        showOverlay();
                    }
                    if (OverlayManager.isShowing()) {
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(7L);
                        } catch (Exception ignored) {}
                        continue;
                    }
                    busy = false;
                    if (startPending) {
                        startPending = false;
                        setState("st0");
                    }
                    if (reloadRequested) {
                        reload();
                    }
                    try {
                        Thread.sleep(7L);
                    } catch (Exception ignored) {}
                    processInput();
                    if (OverlayManager.consumesFrame()) {
                        continue;
                    }
                    // The update is timed by updateStart and updateEnd; painting is timed by
                    // paintStart and loopEnd.
                    updateStart = System.currentTimeMillis();
                    update();
                    updateEnd = System.currentTimeMillis();
                    updateAnimations();
                    if (sceneRefresh == 2) {
                        scene.refresh(false, true);
                        sceneRefresh = 0;
                    }
                    // While paintDelay counts down, refreshInput is skipped for those frames.
                    if (paintDelay > 0) {
                        paintDelay--;
                    } else {
                        refreshInput();
                    }
                    paintStart = System.currentTimeMillis();
                    // A frame waits via waitFrame only after the first frame, outside mode 2, and
                    // when waitMode is 1 or a wait was forced; otherwise it redraws at once.
                    if (screenMode != 2 && frameReady && (waitMode == 1 || forceWait)) {
                        waitFrame(preciseWait, frameDelay);
                    } else {
                        redraw(true);
                    }
                    // A second redraw follows on stage 0 or when the stage differs from the last
                    // drawn one.
                    if (stage == 0 || stage != drawnStage) {
                        redraw(true);
                    }
                    forceWait = false;
                    frameReady = true;
                    // Quit or reload leaves the inner loop; the outer loop enters it again while
                    // running stays true.
                    if (quitRequested || reloadRequested) {
                        break;
                    }
                    loopEnd = System.currentTimeMillis();
                }
            } catch (Exception ignored) {
                errorCooldown = 10;
                stage = 0;
                pendingAction = 0;
                reloadRequested = false;
                pendingText = null;
                needsReload = true;
                reloadRequested = false;
                startPending = true;
                reset();
                loading = false;
            }
        }
        // After the loop, settings are saved before the renderer, cache and resources are released
        // and the application quits.
        shutdown();
        Settings.saveRequested = true;
        Settings.save();
        Renderer.release();
        AssetCache.clear();
        releaseResources();
        if (sessionOpen && session != null) {
            reset();
            session = null;
        }
        closeSound();
        NET_Lizard.quit();
    }

    // True if text contains part; characters are compared by charsMatch.
    private static boolean contains(String text, String part, boolean ignoreCase) {
        // Null input or a part longer than the text gives false. On a mismatch, pos steps back by
        // the matched count and the loop retries one past the previous start: "aab" in "aaab"
        // fails at index 2, restarts at 1 and matches.
        if (text != null && part != null) {
            if (text.length() < part.length()) {
                return false;
            }
            int matched = 0;
            for (int pos = 0; pos < text.length() && matched < part.length(); pos++) {
                boolean same;
                if (same = charsMatch(text.charAt(pos), part.charAt(matched), ignoreCase)) {
                    matched++;
                    if (matched >= part.length()) {
                        return true;
                    }
                } else {
                    pos -= matched;
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }

    public final void showNotify() {
        super.showNotify();
        // Input state is refreshed when the screen becomes visible again; any failure is ignored.
        try {
            refreshInput();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // Sounds below musicStart are effects; music always plays slot musicStart.
    private static void playSound(int sound, boolean music) {
        // Effects need soundVolume of at least 1; sounds at or above musicStart play only when
        // music is requested.
        if (Settings.soundVolume < 1 && sound < musicStart) {
            return;
        }
        if (!music && sound >= musicStart) {
            return;
        }
        // On first use, other media is released if mediaActive before the player is created and
        // sounds loaded.
        if (SoundPlayer.player == null) {
            if (mediaActive) {
                instance.releaseMedia();
            }
            SoundPlayer.init(NET_Lizard.gameScreen);
            if (SoundPlayer.sounds == null) {
                SoundPlayer.loadSounds();
            }
        }
        // loopCount is set on every call: 0 in quiet mode, -1 otherwise.
        if (quietMode) {
            SoundPlayer.loopCount = 0;
        } else {
            SoundPlayer.loopCount = -1;
        }
        if (music) {
            sound = musicStart;
        }
        // The music slot is loaded lazily: all sounds are stopped and slot 0 freed before loading
        // it.
        if (sound == musicStart && SoundPlayer.sounds != null && SoundPlayer.sounds[sound] == null) {
            try {
                stopSounds();
                SoundPlayer.free(0);
                SoundPlayer.load(sound);
            } catch (Exception ignored) {}
        }
        SoundPlayer.play(sound);
    }

    private static void playSound(int sound) {
        // In quiet mode only effects 0, 3 and 4 and sounds in the music range get through.
        if (quietMode && sound != 0 && sound != 3 && sound != 4 && sound < musicStart) {
            return;
        }
        playSound(sound, false);
    }

    private static void closeSound() {
        SoundPlayer.close();
    }

    private static void stopSounds() {
        SoundPlayer.stopAll();
    }

    /**
     * The device check runs once when deviceQuirk is negative, and its 0 or 1 result is cached; a
     * quirk device never vibrates.
     */
    private boolean isQuirkDevice() {
        if (deviceQuirk < 0) {
            deviceQuirk = 0;
            if (contains("Motorola_240x320_2", "Fly", false)) {
                deviceQuirk = 1;
            }
        }
        if (deviceQuirk > 0) {
            return true;
        }
        return false;
    }

    static final boolean isTouchIn(int x, int y, int width, int height) {
        // The test is half-open: x is inclusive and x+width exclusive, likewise for y, and it
        // holds only while a touch is active.
        if (touchActive && touchX >= x && touchX < x + width && touchY >= y && touchY < y + height) {
            return true;
        }
        return false;
    }

    // A tap: pressed and released inside the area, moved at most 10 px, within 410 ms.
    static final boolean isTappedIn(int x, int y, int width, int height) {
        // Both the press point and the current point must be inside. Example: press (50,50) and
        // release (58,55) after 300 ms is a tap; a 12-pixel move or 420 ms is not.
        if (touchReleased && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && touchX >= x
                && touchX < x + width && touchY >= y && touchY < y + height && Math.abs(touchX - pressX) <= 10
                && Math.abs(touchY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }

    static final boolean isPressedIn(int x, int y, int width, int height) {
        // True only for a press not yet handled, tested at the press position rather than the
        // current one.
        if (touchActive && pressPending && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
            return true;
        }
        return false;
    }

    /**
     * Any Throwable from hasPointerEvents counts as no pointer support; the result is cached in
     * pointerSupported.
     */
    final boolean checkPointerEvents() {
        try {
            try {
                return pointerSupported = hasPointerEvents();
            } catch (Exception ignored) {
                pointerSupported = false;
                return false;
            }
        } catch (Throwable ignored) {
            pointerSupported = false;
            return false;
        }
    }

    /**
     * Keeps one static touch state for the whole application. A release normally sets
     * releasePending for later handling, but ends the touch at once if it was already consumed.
     */
    private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
        if (pressed || dragged) {
            if (!touchSeen) {
                pressed = true;
            }
            touchSeen = true;
            touchX = x;
            touchY = y + touchOffsetY;
            // keep the vertical touch position inside the screen
            if (touchY < 0) {
                touchOffsetY += -touchY;
                touchY = y + touchOffsetY;
            }
            try {
                int maxY;
                // Example on a 320-high screen: raw y 330 with offset 0 gives touchY 330, so the
                // offset becomes -11 and touchY 319.
                if ((maxY = NET_Lizard.gameScreen.screenHeight - 1) > 0 && touchY > maxY) {
                    touchOffsetY -= touchY - maxY;
                    touchY = y + touchOffsetY;
                }
            } catch (Exception ignored) {}
            if (pressed) {
                touchActive = true;
                touchConsumed = false;
                releasePending = false;
                pressPending = true;
            }
            if (pressed) {
                pressX = touchX;
                pressY = touchY;
                pressTime = System.currentTimeMillis();
            }
        }
        if (released) {
            touchReleased = true;
            releaseTime = System.currentTimeMillis();
            if (touchConsumed) {
                touchActive = false;
            } else {
                releasePending = true;
            }
        }
        if (pressed) {
            // Every press, including a drag promoted to one, requests a tap vibration.
            NET_Lizard.gameScreen.vibrateTap = true;
        }
    }

    private static void stopVibration() {
        // Does nothing when vibration is unsupported; errors from stopping it are ignored.
        if (vibrationSupported) {
            try {
                SoundPlayer.stopVibration();
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private void vibrate() {
        if (isQuirkDevice()) {
            return;
        }
        // Durations: 36 ms for tap or short, 77 for medium, 130 for long, with the longest flag
        // winning. Flags are cleared even when vibration is off, so requests never carry over to a
        // later frame.
        if (vibrateTap || vibrateShort || vibrateMedium || vibrateLong) {
            int duration = 36;
            if (vibrateMedium) {
                duration = 77;
            }
            if (vibrateLong) {
                duration = 130;
            }
            if (Settings.vibrationEnabled && vibrationSupported) {
                try {
                    SoundPlayer.vibrate(duration);
                } catch (Exception ignored) {}
            }
            vibrateLong = false;
            vibrateMedium = false;
            vibrateShort = false;
            vibrateTap = false;
        }
    }
}
