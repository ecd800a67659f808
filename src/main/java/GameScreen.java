/*
 * A game screen, run on its own thread, that keeps the play state in fields and drives items,
 * bonuses, ripples, lives and the strip of collected items from a per-frame tick. Each normal call
 * to updateTick first advances animations: collected-item offsets, the pulse and the ripple list.
 * While gameState is 2 and play isn't frozen, it also counts down the two effect slots and
 * advances spawnTick. It then places item and bonus tiles into free slots of tileGrid, counts
 * their lifetimes down and clears them again. computeSpriteSizes must run before addSprite,
 * drawSprites, containsSprite or stepSprites, because it allocates the collected-item arrays that
 * clearSprites later drops.
 */
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state lives in instance and static fields shared by the methods below. The
 * constructor creates a Thread with this object as its Runnable but does not start it.
 */
public final class GameScreen extends BaseScreen implements Runnable {
    int spawnTick;
    int bonusTick;
    int spawnIndex;
    static int randomStep;
    GameCore partnerLink;
    byte[] packet;
    boolean isHeld;
    int linkState;
    final int screenHeight;
    int cancelKey;
    int[] heldKeys;
    int selectedIndex;
    int[] randomTable;
    static int randomCount;
    static int randomIndex;
    String overlayMessage;
    byte localSide;
    final int screenWidth;
    static int accumulator;
    static int zeroDivisor;
    static boolean touchActive;
    byte cameraLookAhead;
    short gameState;
    int offsetX;
    int offsetY;
    byte unlockCodeStep;
    byte frameTimeCodeStep;
    byte cheatCodeStep;
    byte disconnectStage;
    byte firstPlayerInput;
    byte secondPlayerInput;
    boolean aliveFlag;
    String message;
    boolean soundsBlocked;
    Image linkIcon;
    byte linkIconBlink;
    byte linkIconSlide;
    byte linkIconStyle;
    boolean awaitingPartner;
    long exchangeStartTime;
    short blinkPhase;
    byte pulse;
    byte pulseDir;
    /**
     * Each entry is {x, y, age, radius}, newest at index 0; only the first rippleCount entries are
     * live.
     */
    short[][] ripples;
    short rippleCount;
    byte pulseSize;
    /**
     * One countdown per entry of itemSlots: it starts at itemLifetime, the item is removed at 0,
     * and the slot stays blocked until the timer reaches -(itemLifetime >> 2).
     */
    short[] itemTimers;
    short itemLifetime;
    short bonusLifetime;
    short[] bonusTimers;
    /**
     * Indexed [row][entry][0 for x, 1 for y], each holding an animated offset array made by
     * renderer.createSlide and stepped by stepSprites.
     */
    short[][][][] collectedAnim;
    short[] collectedCount;
    int collectedMax;
    short[][] collectedIds;
    short maxItemWidth;
    short maxItemHeight;
    int[] actionParams;
    short[] actionTimers;
    /**
     * Holds the spawnTick value at which the current item wait began; 0 or less means a new wait
     * must be started.
     */
    long lastItemSpawn;
    int itemSpawnDelay;
    int bonusSpawnDelay;
    long lastBonusSpawn;
    byte[] effectTypes;
    static byte lastKey;
    boolean busy;
    short[][] animParts;
    short[][] tileProps;
    boolean cheatKeysOn;
    boolean restarting;
    boolean running;
    boolean menuPending;
    short[][] unitProps;
    boolean overlayEnabled;
    static byte menuCursor = 0;
    static byte optionCursor = 0;
    boolean hasOverlayMessage;
    boolean fastForward;
    boolean effectsOn;
    boolean colorsDimmed;
    boolean frameReady;
    static boolean assetsLoaded;
    boolean showFrameTime;
    static boolean twoPlayer;
    boolean drawingSprites;
    boolean layered;
    boolean maxDetail;
    boolean alphaEffects;
    boolean detailEffects;
    boolean moved;
    boolean needsRepaint;
    boolean waitingRelease;
    boolean forceWait;
    boolean searchBudgetSpent;
    boolean frameLatched;
    long lastRepaint;
    boolean newRecord;
    FontRenderer textFont;
    FontRenderer font;
    short slideAnimFrame;
    Graphics graphics;
    short[] spawnTypes;
    /**
     * Each entry is a {row, col} pair into tileGrid where items may appear.
     */
    int[][] itemSlots;
    int[][] bonusSlots;
    int[][] enemyStarts;
    int[][] spawnablePoints;
    short[][] layers;
    short[][] bgColor;
    short[][] floorTiles;
    short[][] secondLayer;
    short[][] tileGrid;
    static int[][] distanceSteps;
    static byte[][] path;
    byte[] history;
    byte historyCount;
    boolean actorsFrozen;
    boolean dragActive;
    boolean enemiesHidden;
    int cameraX;
    int cameraY;
    static GameScreen instance;
    static int levelNumber;
    byte detailLevel;
    byte detailLevelCount;
    final short horizonY;
    int activeCount;
    Image[] tileImages;
    final byte[] keepFlags;
    final byte[] tilePalette;
    byte[] loadedIndices;
    final byte[] swappableImages;
    byte[] savedIndices;
    Image subtitleImage;
    Image bgImage;
    boolean[] cellVisible;
    boolean[] pendingLoadFlags;
    Image bgOverlay;
    int cornerCountdown;
    final byte[] pickupTiles;
    Image[] menuImages;
    Image[] unitImages;
    int unitMax;
    final int borderSize;
    boolean inputPending;
    boolean keyHandlingAllowed;
    int pressedKey;
    int lastPaintedKey;
    boolean keyConsumed;
    boolean released;
    static int musicStart;
    static byte language = 0;
    static int bufferSize;
    byte levelIndex;
    static byte levelCount;
    static String[] labels;
    byte levelReached;
    byte playedLevel;
    byte[] lives;
    byte[] lifeFlashTicks;
    byte lifeFlashDir;
    int maxLives;
    String blinkText;
    byte blinkCounter;
    boolean dataChanged;
    int loadProgress;
    Image[] buttonImages;
    boolean[] buttonPressed;
    boolean menuImagesLoaded;
    short animFrame;
    short timerMinutes;
    int frameLimit;
    boolean startPending;
    String[] labels2;
    long labelTime;
    int displayedScore;
    Image titleImage;
    int fadeLevel;
    int fadeColor;
    String titleText;
    short scrollPos;
    int[] minimapPixels;
    short minimapSize;
    short minimapSlide;
    boolean minimapVisible;
    int colorHigh;
    int spawnColor;
    int colorLow;
    int colorGreen;
    int emptyColor;
    int colorMid;
    int colorHighlight;
    int colorShade;
    int cellRows;
    int minimapScale;
    byte minimapMoveDir;
    byte minimapCorner;
    int cellCols;
    final int[] persistentImages;
    byte[] imageFlags;
    boolean inputLocked;
    byte alertCount;
    byte frameSkip;
    int[] diagonal;
    static boolean initialized;
    short[][] animFrames;
    boolean pathReady;
    byte[] dotCount;
    Image cmImage;
    short[][] sprites;
    int levelTotal;
    boolean redraw;
    static int[] fixedScale;
    short fixedScaleSize;
    int inverseTileWidth;
    int inverseTileHeight;
    private Random random;
    short inputMask;
    MenuScreen dialog;
    byte flashFrames;
    int flashColor;
    static String backgroundName;
    int[] endSequenceState;
    boolean keepProgress;
    boolean reloadRequested;
    byte inputKeepFrames;
    byte cooldown;
    static boolean touchConsumed;
    ArrayUtil renderer;
    Image scrollImage;
    int cursorFrame;
    short[] scrollOffsets;
    short[][] drawList;
    int drawCount;
    Agent[] agents;
    static boolean touchSeen;
    static boolean pressPending;
    static boolean touchReleased;
    static boolean quietMode;
    static int sessionCount = 0;
    byte speedFactor;
    boolean countdown;
    boolean fullScreen;
    static boolean releasePending;
    boolean pauseRequested;
    boolean backRequested;
    boolean retryRequested;
    boolean keyActive;
    int lastInputCode;
    boolean menuRequested;
    boolean nextRequested;
    boolean quitRequested;
    byte idleTicks;
    int lastX;
    static int tileCellWidth;
    int lastY;
    static int tileCellHeight;
    int[] scores;
    int[] pendingScores;
    byte[] levelPlays;
    short timeBonus;
    short[][] popups;
    short popupCount;
    int[] nextLifeScore;
    static short[] bestScores;
    static byte[][] recordDates;
    Image offImage;
    int bufferMode;
    boolean freeLook;
    int scrollStepX;
    int scrollStepY;
    byte eliminatedPlayer;
    static boolean overlayAvailable;
    static int screenMode;
    static int touchOffsetY;
    static boolean musicOn;
    boolean soundOn;
    boolean quietModeSetting;
    short[] pendingSounds;
    boolean stopped;
    int musicVolumeStep;
    byte forcedJumps;
    boolean panelFresh;
    int marginX;
    int marginY;
    boolean shakeActive;
    boolean infiniteLives;
    long lastFrameDelta;
    String messageText;
    short[][] scrollVec;
    boolean roundOver;
    boolean promptAllowed = true;
    byte sceneRefresh;
    String[][] st0Text;
    String[][] st1Text;
    Thread thread;
    long frameStartTime;
    long frameEndTime;
    long updateStart;
    long updateEnd;
    long paintStart;
    long loopEnd;
    long launchTime;
    static long pressTime;
    static long releaseTime;
    String[][] strings;
    boolean resumedLate;
    static boolean touchUsed;
    boolean pointerSupported;
    int deviceQuirk;
    int actionCooldown;
    boolean vibrateMedium;
    boolean vibrateShort;
    boolean vibrateTap;
    boolean vibrateLong;
    static boolean vibrationOn;
    byte playerRippleCount;
    final short viewOffsetX;
    boolean loading;
    int mapWidth;
    short bonusStreak;
    static int touchX;
    static int pressX;
    static int tileWidth;
    static int iconHeight;
    static int rowShear;
    int scanColumns;
    int scanRows;
    int mapHeight;
    static int touchY;
    static int pressY;
    static int tileHeight;
    // Read by MenuScreen to show or hide title menu items, and by Agent.
    boolean promoVisible = true;
    boolean centerText;
    boolean subMenuItemAvailable;
    boolean subMenuAvailable;
    boolean storageAvailable = true;
    boolean levelsLocked;
    boolean extrasAvailable;
    boolean extrasStarted;
    boolean linkAvailable;
    boolean mixerAvailable = true;
    boolean audioAvailable = true;
    static boolean soundAvailable = true;
    boolean demoMode;
    boolean iconsEnabled;
    boolean detailMode;
    boolean speedBoost;
    int textStyle;
    int restartMode;
    String linkUrl;
    GameEngine storage;

    static {
        // Class-wide defaults shared by every instance; musicStart set here sizes pendingSounds in
        // the constructor.
        initialized = false;
        bufferSize = 512;
        backgroundName = "bkg1";
        accumulator = 0;
        zeroDivisor = 0;
        overlayAvailable = false;
        twoPlayer = false;
        lastKey = -1;
        assetsLoaded = true;
        quietMode = true;
        levelCount = 0;
        distanceSteps = null;
        path = null;
        screenMode = 0;
        rowShear = 12;
        tileWidth = 32;
        tileHeight = 24;
        tileCellWidth = 32;
        tileCellHeight = 24;
        iconHeight = 12;
        levelNumber = 1;
        labels = null;
        musicStart = 11;
        musicOn = true;
        vibrationOn = true;
        touchUsed = false;
        touchActive = false;
        touchConsumed = false;
        releasePending = false;
        pressPending = false;
        touchReleased = false;
        touchSeen = false;
    }

    public GameScreen() {
        random = new Random();
        // screenWidth and screenHeight are final and must be read before viewOffsetX, horizonY and
        // borderSize are derived from them.
        screenWidth = getWidth();
        screenHeight = getHeight();
        tileImages = new Image[16];
        message = null;
        menuPending = false;
        needsRepaint = true;
        hasOverlayMessage = true;
        detailLevel = 2;
        detailLevelCount = 3;
        layered = true;
        alphaEffects = true;
        drawingSprites = true;
        maxDetail = false;
        pickupTiles = new byte[]{3, 16, 17, 19, 20, 21, 22, 8, 4};
        keepFlags = new byte[]{2};
        tilePalette = new byte[]{13, 18, 19, 20, 21, 22};
        // A halving shift, so a 320-pixel-high screen gives horizonY 160.
        horizonY = (short) (screenHeight >> 1);
        viewOffsetX = (short) (screenWidth >> 1);
        gameState = -1;
        fixedScaleSize = 250;
        fullScreen = false;
        marginX = 0;
        marginY = 0;
        borderSize = computeScaleLevel();
        loading = false;
        idleTicks = 0;
        flashFrames = 0;
        flashColor = 16777215;
        deviceQuirk = -1;
        bufferMode = -1;
        offImage = null;
        graphics = null;
        panelFresh = true;
        diagonal = null;
        showFrameTime = false;
        persistentImages = new int[]{5, 6, 9, 10, 12, 13, 14};
        overlayEnabled = false;
        frameReady = true;
        aliveFlag = false;
        running = true;
        forceWait = false;
        lastRepaint = 0L;
        countdown = false;
        startPending = false;
        busy = false;
        pointerSupported = false;
        restarting = false;
        resumedLate = false;
        fastForward = false;
        frameLatched = false;
        keyActive = false;
        lastInputCode = -1000;
        backRequested = false;
        nextRequested = false;
        quitRequested = false;
        retryRequested = false;
        pauseRequested = false;
        menuRequested = false;
        effectsOn = true;
        cooldown = 0;
        searchBudgetSpent = false;
        inputLocked = false;
        lastPaintedKey = 0;
        alertCount = 0;
        linkIconSlide = 0;
        linkIconBlink = 0;
        linkIconStyle = 0;
        soundsBlocked = false;
        localSide = 0;
        packet = new byte[4];
        isHeld = false;
        waitingRelease = false;
        quietModeSetting = false;
        stopped = false;
        // Integer division, so a startVolume below 10 gives a musicVolumeStep of 0.
        musicVolumeStep = Config.startVolume / 10;
        soundOn = true;
        savedIndices = null;
        byte[] levelIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
        swappableImages = new byte[]{6, 10, 13, 14};
        loadedIndices = null;
        displayedScore = 0;
        loadProgress = 0;
        frameLimit = 0;
        bonusStreak = 0;
        slideAnimFrame = 0;
        moved = false;
        labelTime = 0L;
        levelIndex = 1;
        playedLevel = 1;
        timerMinutes = 0;
        animFrame = 0;
        levelReached = 0;
        buttonImages = null;
        dataChanged = false;
        keepProgress = false;
        pathReady = false;
        unitMax = 25;
        cornerCountdown = 24;
        agents = null;
        layers = null;
        secondLayer = null;
        tileGrid = null;
        history = new byte[30];
        historyCount = 0;
        inverseTileWidth = 0;
        inverseTileHeight = 0;
        scanColumns = 0;
        scanRows = 0;
        minimapPixels = null;
        minimapMoveDir = 0;
        minimapCorner = 0;
        minimapScale = 4;
        spawnColor = 9109248;
        colorHighlight = 16777215;
        colorHigh = 55551;
        emptyColor = 0;
        colorShade = 480773;
        colorMid = 16635393;
        colorLow = 16711680;
        colorGreen = 15831441;
        colorsDimmed = false;
        cmImage = null;
        redraw = false;
        levelTotal = 0;
        sceneRefresh = 0;
        nextLifeScore = new int[]{0, 0};
        scores = new int[]{0, 0};
        pendingScores = new int[]{0, 0};
        popups = new short[5][4];
        popupCount = 0;
        timeBonus = 0;
        cameraX = 0;
        cameraY = 0;
        cameraLookAhead = 1;
        activeCount = 0;
        endSequenceState = new int[]{-1, -1};
        reloadRequested = false;
        actorsFrozen = false;
        enemiesHidden = false;
        dragActive = false;
        // Both players start with two lives; adjustLife stops gains at maxLives but doesn't cap
        // losses.
        lives = new byte[]{2, 2};
        maxLives = 5;
        eliminatedPlayer = -1;
        detailEffects = false;
        forcedJumps = -1;
        drawList = new short[100][3];
        drawCount = 0;
        minimapSize = 0;
        minimapSlide = 0;
        minimapVisible = true;
        lifeFlashTicks = new byte[]{0, 0};
        lifeFlashDir = 0;
        maxItemWidth = 0;
        maxItemHeight = 0;
        collectedMax = 6;
        rippleCount = 0;
        pulse = 0;
        pulseDir = 0;
        pulseSize = 0;
        lastBonusSpawn = 0L;
        // Item and bonus waits start at 100 ticks and their tiles last 150 ticks, until updateTick
        // draws new random waits.
        bonusSpawnDelay = 100;
        bonusLifetime = 150;
        bonusTick = 100;
        lastItemSpawn = 0L;
        itemSpawnDelay = 100;
        itemLifetime = 150;
        spawnTick = 100;
        actionTimers = new short[]{0, 0};
        effectTypes = new byte[]{0, 0};
        actionParams = new int[]{0, 0};
        blinkPhase = 0;
        spawnIndex = 0;
        speedFactor = 1;
        freeLook = false;
        scrollStepX = tileWidth;
        scrollStepY = tileHeight;
        infiniteLives = false;
        cheatCodeStep = -1;
        unlockCodeStep = -1;
        frameTimeCodeStep = -1;
        inputKeepFrames = 0;
        firstPlayerInput = 0;
        secondPlayerInput = 0;
        shakeActive = false;
        cancelKey = KEY_POUND;
        keyHandlingAllowed = false;
        inputPending = false;
        pressedKey = 0;
        inputMask = 0;
        exchangeStartTime = 0L;
        awaitingPartner = true;
        disconnectStage = 0;
        keyConsumed = true;
        released = false;
        scrollPos = 2;
        fadeLevel = 0;
        fadeColor = 0;
        launchTime = 0L;
        blinkCounter = 0;
        playerRippleCount = 0;
        pendingSounds = new short[musicStart];
        newRecord = false;
        selectedIndex = -1;
        menuImagesLoaded = false;
        heldKeys = new int[10];
        actionCooldown = 0;
        lastX = 0;
        lastY = 0;
        offsetX = 0;
        offsetY = 0;
        // The thread only exists here; nothing in this constructor starts it.
        thread = new Thread(this);
    }

    // Inserts a new ripple {x, y, age, radius} at the front of the list (at most 16).
    final void addRipple(int x, int y, int size, int owner) {
        // A count above 15 blocks new entries, so at most 16 ripples are live.
        if (rippleCount > 15) {
            return;
        }
        // When the array is full, ArrayUtil.grow is called with room for five more entries.
        if (rippleCount >= ripples.length) {
            ripples = ArrayUtil.grow(ripples, rippleCount + 5, false);
        }
        short[] ripple;
        (ripple = new short[4])[0] = (short) x;
        ripple[1] = (short) y;
        ripple[2] = 0;
        // The radius is size times twice pulseSize: size 3 with pulseSize 4 gives 24.
        ripple[3] = (short) (size * (pulseSize + pulseSize));
        ripples[rippleCount] = null;
        // Entries move one place back so the newest sits at index 0. updateTick cuts the list at
        // the first ripple whose radius is spent, and the entries behind it are all older.
        for (int i = rippleCount; i > 0; i--) {
            ripples[i] = ripples[i - 1];
        }
        ripples[0] = ripple;
        rippleCount++;
        // Only ripples made by the player whose turn it currently is are counted separately.
        if (owner == getTurnIndex()) {
            playerRippleCount++;
        }
    }

    /**
     * Puts the same type, spawnTypes[spawnIndex], into every item slot, paints each cell in
     * spawnColor and gives each a full lifetime. spawnIndex wraps to 0 when it has run past
     * spawnTypes.
     */
    private void refreshFlashTimers() {
        int index = this.spawnIndex;
        for (int i = 0; i < itemTimers.length; i++) {
            itemTimers[i] = itemLifetime;
        }
        if (index >= spawnTypes.length) {
            index = 0;
        }
        this.spawnIndex = index;
        for (int i = 0; i < itemTimers.length; i++) {
            int row = itemSlots[i][0];
            int col = itemSlots[i][1];
            short type = spawnTypes[index];
            tileGrid[row][col] = type;
            fillTileCell(row, col, spawnColor);
            itemTimers[i] = itemLifetime;
        }
    }

    /**
     * A gain is applied only below maxLives, so with 5 of 5 lives a delta of +1 does nothing. A
     * loss is always applied and first shows a -300 popup at that player's position. Both start a
     * 25-tick flash, with direction -1 for a gain and 1 otherwise.
     */
    private void adjustLife(int delta, int player) {
        if (lives[player] < maxLives || delta < 0) {
            if (delta < 0) {
                addPopup(agents[player].tileX, agents[player].tileY, -300, player);
            }
            lives[player] += delta;
            lifeFlashTicks[player] = 25;
            lifeFlashDir = (byte) (1 * (delta > 0 ? -1 : 1));
        }
    }

    /**
     * Returns how far value lies beyond plus or minus |limit|, keeping its sign. For value 7 and
     * limit -5 the result is 7 - 5 = 2; for -8 and 5 it is -8 + 5 = -3; for 3 and 5 it is 3 - 3 =
     * 0. Either argument being 0 gives 0.
     */
    private static short clampStep(int value, int limit) {
        if (value != 0 && limit != 0) {
            int abs = Math.abs(limit);
            return (short) (value - (Math.abs(value) > abs ? value > 0 ? abs : -abs : value));
        }
        return 0;
    }

    /**
     * Stops and closes partnerLink, then clears GameCore.connection and disconnectStage. Any exception,
     * including a null partnerLink, is swallowed, and then the later two steps don't run.
     */
    private void closeLink() {
        try {
            partnerLink.stop();
            partnerLink.close();
            GameCore.connection = null;
            disconnectStage = 0;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sleeps about 7 ms, ignoring interruption. Only when pressedKey equals cancelKey
     * does it act: the first call hands over to advanceBudget, and any other call closes
     * the link.
     */
    private void waitFrame(boolean firstCall) {
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
        if (pressedKey == cancelKey) {
            if (firstCall) {
                advanceBudget();
                return;
            }
            closeLink();
        }
    }

    // Closes the link once an exchange has waited for more than two seconds.
    private void checkExchangeTimeout() {
        // exchangeStartTime is set by setExchangeTimer(true); it never times out while awaitingPartner.
        if (exchangeStartTime != 0L && !awaitingPartner) {
            if (-exchangeStartTime + System.currentTimeMillis() > 2000L) {
                closeLink();
                // Resetting the stamp makes the close happen once per exchange.
                exchangeStartTime = 0L;
            }
            return;
        }
    }

    /**
     * A value of 0 means no exchange is waiting, which is what checkExchangeTimeout tests for.
     */
    private void setExchangeTimer(boolean starting) {
        if (starting) {
            exchangeStartTime = System.currentTimeMillis();
            return;
        }
        exchangeStartTime = 0L;
    }

    /**
     * Either flag forces an item or bonus spawn at once and skips the per-frame animation and
     * timer work.
     */
    private void updateTick(boolean forceItem, boolean forceBonus) {
        if (!forceBonus && !forceItem) {
            stepSprites();
            blinkPhase++;
            // blinkPhase cycles through 0 to 4.
            if (blinkPhase > 4) {
                blinkPhase = 0;
            }
            pulse += pulseDir;
            // The pulse bounces between 0 and a ceiling. At screenMode 3 or more the ceiling is
            // pulseSize; below that it is six eighths of it, so pulseSize 8 gives 6.
            if (pulse > (screenMode >= 3 ? pulseSize : pulseSize * 6 >> 3)) {
                pulseDir = -1;
            }
            if (pulse <= 0) {
                pulseDir = 1;
            }
            // A ripple ages one step per tick and, after age 5, shrinks by 2 per tick. The first
            // one found with no radius left truncates the list at its index.
            for (int i = 0; i < rippleCount; i++) {
                if (ripples[i][3] > 0) {
                    ripples[i][2]++;
                    if (ripples[i][2] > 5) {
                        ripples[i][3] -= 2;
                    }
                } else if (rippleCount > i) {
                    rippleCount = (short) i;
                }
            }
            // On a normal tick the method ends here unless play is in state 2 and not frozen, so
            // no item or bonus spawns then.
            if (gameState != 2 || freeLook) {
                return;
            }
            // Each of the two effect slots counts down; at 0 its type and value are cleared.
            if (actionTimers[0] > 0) {
                actionTimers[0]--;
            } else {
                effectTypes[0] = 0;
                actionParams[0] = 0;
            }
            if (actionTimers[1] > 0) {
                actionTimers[1]--;
            } else {
                effectTypes[1] = 0;
                actionParams[1] = 0;
            }
            // spawnTick and bonusTick only advance on this path and are the clocks that item and
            // bonus waits are measured against.
            spawnTick++;
            bonusTick++;
        }
        if (itemSlots.length >= 1) {
            // A wait counts as elapsed once itemSpawnDelay ticks have passed since lastItemSpawn;
            // either that or forceItem triggers a spawn and restarts the wait.
            if (forceItem || lastItemSpawn > 0L && lastItemSpawn + itemSpawnDelay <= spawnTick) {
                lastItemSpawn = 0L;
                forceItem = true;
            }
            if (lastItemSpawn <= 0L) {
                lastItemSpawn = spawnTick;
                if (itemTimers == null) {
                    itemTimers = new short[itemSlots.length];
                }
                // itemSlots.length is at least 1 here, so the division is safe. With 3 slots, span
                // is 100 and the wait is 50 plus nextRandom(100).
                int span = 300 / itemSlots.length;
                itemSpawnDelay = span - (span >> 1) + nextRandom(span);
            }
            if (forceItem) {
                int slot = 0;
                int row = itemSlots[0][0];
                int col = itemSlots[0][1];
                if (itemSlots.length >= 1) {
                    int tries = 0;
                    // pick random slots until a free one is found or every try is used
                    for (; (itemTimers[slot] > -(itemLifetime >> 2) || tries == 0) && tries < itemSlots.length; slot = nextRandom(itemSlots.length), tries++) {}
                    row = itemSlots[slot][0];
                    col = itemSlots[slot][1];
                }
                // If every try hit a busy slot, nothing spawns this time.
                if (itemTimers[slot] <= -(itemLifetime >> 2)) {
                    short type = spawnTypes[0];
                    int typeCount;
                    try {
                        // The number of eligible types grows with levelIndex; if the scaling
                        // throws, every entry of spawnTypes is allowed.
                        typeCount = 2 + renderer.scale(Math.min(levelIndex, levelCount >> 2), levelCount >> 2, spawnTypes.length - 2);
                    } catch (Exception e) {
                        typeCount = spawnTypes.length;
                    }
                    if (typeCount > 1) {
                        int pick = nextRandom(typeCount);
                        // prefer a type that is not already collected
                        for (int tries = 0; containsSprite(spawnTypes[pick]) && tries < typeCount; tries++) {
                            if (++pick >= typeCount) {
                                pick = 0;
                            }
                        }
                        type = spawnTypes[pick];
                    }
                    tileGrid[row][col] = type;
                    fillTileCell(row, col, spawnColor);
                    itemTimers[slot] = itemLifetime;
                    queueSound(7);
                }
            }
            // A timer is removed from the board when it reaches exactly 0 and keeps counting until
            // the cooldown floor, where it stops.
            for (int i = 0; i < itemTimers.length; i++) {
                if (itemTimers[i] > -(itemLifetime >> 2)) {
                    itemTimers[i]--;
                    if (itemTimers[i] == 0 && itemTimers[i] > -3) {
                        tileGrid[itemSlots[i][0]][itemSlots[i][1]] = 0;
                        fillTileCell(itemSlots[i][0], itemSlots[i][1], emptyColor);
                    }
                }
            }
        }
        if (bonusSlots.length >= 1) {
            // Bonuses follow the item scheme but are measured against bonusTick and use tile 67.
            if (forceBonus || lastBonusSpawn > 0L && lastBonusSpawn + bonusSpawnDelay <= bonusTick) {
                lastBonusSpawn = 0L;
                forceBonus = true;
            }
            if (lastBonusSpawn <= 0L) {
                lastBonusSpawn = bonusTick;
                if (bonusTimers == null) {
                    bonusTimers = new short[bonusSlots.length];
                }
                // New bonus waits are 450 plus nextRandom(900) ticks.
                bonusSpawnDelay = 450 + nextRandom(900);
            }
            if (forceBonus) {
                int slot = 0;
                int row = bonusSlots[0][0];
                int col = bonusSlots[0][1];
                if (bonusSlots.length >= 1) {
                    int tries = 0;
                    // pick random slots until a free one is found or every try is used
                    for (; (bonusTimers[slot] > -(bonusLifetime >> 2) || tries == 0) && tries < bonusSlots.length; slot = nextRandom(bonusSlots.length), tries++) {}
                    row = bonusSlots[slot][0];
                    col = bonusSlots[slot][1];
                }
                if (bonusTimers[slot] <= -(bonusLifetime >> 2)) {
                    tileGrid[row][col] = 67;
                    fillTileCell(row, col, spawnColor);
                    bonusTimers[slot] = bonusLifetime;
                }
            }
            for (int i = 0; i < bonusTimers.length; i++) {
                if (bonusTimers[i] > -(bonusLifetime >> 2)) {
                    bonusTimers[i]--;
                    if (bonusTimers[i] == 0 && bonusTimers[i] > -3) {
                        tileGrid[bonusSlots[i][0]][bonusSlots[i][1]] = 0;
                        fillTileCell(bonusSlots[i][0], bonusSlots[i][1], emptyColor);
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws each collected entry centred on its place in the strip. For example, with margin 4 and
     * maxItemHeight 20, entry 2 sits at x = 4 + 48 - 10 = 42 before its animated offset.
     */
    private final void drawSprites(Graphics g) {
        for (int row = 0; row < collectedCount.length; row++) {
            for (int i = 0; i < collectedCount[row]; i++) {
                // 1 when this row is drawn on the upper line
                int raised = !twoPlayer && row > 0 || twoPlayer && localSide == row ? 1 : 0;
                short type = collectedIds[row][i];
                int x = borderSize + (maxItemHeight + borderSize) * i - (maxItemHeight >> 1) + (raised == 0 && twoPlayer ? 0 : collectedAnim[row][i][0][0]);
                // The lower line sits half an item above the bottom margin; a raised row moves up
                // by one item height plus margin.
                int y = screenHeight - borderSize - (maxItemHeight >> 1) - (raised != 0 ? maxItemHeight + borderSize : 0) + (raised == 0 && twoPlayer ? 0 : collectedAnim[row][i][1][0]);
                // tileProps rows 2 and 3 are the ones computeSpriteSizes takes maxima of; half
                // of each centres the sprite. Rows 4 and 5 and the icon bar height shift the draw
                // origin further.
                int left = x - (tileProps[2][type] >> 1);
                int top = y - (tileProps[3][type] >> 1);
                int barHeight = menuImages == null ? 0 : menuImages[0].getHeight();
                drawSprite(g, type, left - tileProps[4][type], top - barHeight - tileProps[5][type]);
            }
        }
    }

    private final void addSprite(int type, int x, int y, int row) {
        // For local player 1 in two-player mode, any nonzero row maps to row 1.
        if (twoPlayer && localSide == 1) {
            row = row == 0 ? 0 : 1;
        }
        // A full row drops its oldest entry by moving every later entry one place forward. The x
        // offsets it moves are shifted by half an item height plus margin.
        if (collectedCount[row] == collectedMax) {
            collectedCount[row]--;
            for (int i = 0; i < collectedCount[row]; i++) {
                collectedAnim[row][i][0] = collectedAnim[row][i + 1][0];
                collectedAnim[row][i][1] = collectedAnim[row][i + 1][1];
                ArrayUtil.shift(collectedAnim[row][i][0], (maxItemHeight >> 1) + borderSize);
                collectedIds[row][i] = collectedIds[row][i + 1];
            }
        }
        // The new entry's offsets are the pickup point minus its resting place in the strip, which
        // drawSprites adds back.
        int startOffsetY = y - (screenHeight - (maxItemHeight >> 1) - borderSize);
        int startOffsetX = x + ((maxItemHeight >> 1) - (borderSize + (maxItemHeight + borderSize) * collectedCount[row]));
        collectedAnim[row][collectedCount[row]][0] = null;
        collectedAnim[row][collectedCount[row]][0] = renderer.createSlide(startOffsetX);
        collectedAnim[row][collectedCount[row]][1] = null;
        collectedAnim[row][collectedCount[row]][1] = renderer.createSlide(startOffsetY);
        collectedIds[row][collectedCount[row]] = (short) type;
        collectedCount[row]++;
    }

    /**
     * All three are nulled together, so the next computeSpriteSizes call allocates fresh arrays.
     */
    private final void clearSprites() {
        collectedAnim = null;
        collectedIds = null;
        collectedCount = null;
    }

    private final void computeSpriteSizes() {
        maxItemWidth = 0;
        maxItemHeight = 0;
        for (int i = 0; i < spawnTypes.length; i++) {
            if (tileProps[2][spawnTypes[i]] > maxItemWidth) {
                maxItemWidth = tileProps[2][spawnTypes[i]];
            }
            if (tileProps[3][spawnTypes[i]] > maxItemHeight) {
                maxItemHeight = tileProps[3][spawnTypes[i]];
            }
        }
        // maxItemWidth must be positive or this integer division throws ArithmeticException. A
        // 240-pixel-wide screen with widest item 20 gives 120 / 20 + 1 = 7 entries per row.
        collectedMax = (screenWidth >> 1) / maxItemWidth + 1;
        int rows = twoPlayer ? 2 : 1;
        // Allocation happens only when an array is missing; existing rows and their counts are
        // kept otherwise.
        if (collectedAnim == null || collectedIds == null || collectedCount == null) {
            collectedAnim = new short[rows][collectedMax][2][];
            collectedIds = new short[rows][collectedMax];
            collectedCount = new short[rows];
            for (int r = 0; r < rows; r++) {
                collectedAnim[r][0][0] = renderer.createSlide(0);
                collectedAnim[r][0][1] = renderer.createSlide(0);
                // Each row starts with one entry at zero offset whose id is the default 0.
                collectedCount[r] = 1;
            }
            return;
        }
    }

    /**
     * Scans every live entry of every row and stops at the first match.
     */
    private final boolean containsSprite(int id) {
        boolean found = false;
        for (int row = 0; !found && row < collectedCount.length; row++) {
            for (int i = 0; !found && i < collectedCount[row]; i++) {
                if (collectedIds[row][i] == id) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Steps every live animation array once; updateTick calls this on each normal tick.
     */
    private final void stepSprites() {
        for (int row = 0; row < collectedAnim.length; row++) {
            for (int i = 0; i < collectedCount[row]; i++) {
                for (int k = 0; k < collectedAnim[row][i].length; k++) {
                    ArrayUtil.updateSlide(collectedAnim[row][i][k]);
                }
            }
        }
    }

    private void runPendingMenu() {
        // cmdBack runs once per request, since the flag is cleared right after.
        if (menuPending) {
            cmdBack();
            menuPending = false;
        }
    }

    /*
     * Runs the game screen. Key and pointer input becomes either menu navigation or camera scrolling,
     * decided by gameState (0 in menus, 2 in play) and by freeLook. Menu actions come back from
     * dialog as command strings that cmdSelect and handleCommand act on. During play,
     * updateCamera eases the camera towards the actor whose turn it is, and triggerTile consumes map
     * tiles, scores them through addPopup, changes actors and starts per-actor timed actions. The
     * shared map, actors and timer arrays are read and changed by both input handlers and update code,
     * and connectLink and syncLink set up a two-device link before play.
     */

    /**
     * Index 0 of per-actor arrays is the first player; in twoPlayer mode index 1 is the second player,
     * and every later index is treated as a non-player actor by triggerTile's loops.
     */

    // Moves the camera towards the current actor, or wraps it horizontally in free-look mode.
    private void updateCamera(boolean snap) {
        // The camera may rise up to two tile widths plus the HUD height above the map top.
        int minY = -(tileWidth * 2 + marginY);
        int viewHeight = screenHeight - marginY;
        int turn = getTurnIndex();
        // The actor can force an immediate jump even when the caller asked for easing.
        if (agents[turn].boosted) {
            snap = true;
        }
        short spriteWidth = animFrames[1][0];
        short spriteHeight = animFrames[2][0];
        int x = scaleX(agents[turn].posX);
        int y = scaleY(agents[turn].posY);
        if (!freeLook) {
            // Picks a scroll direction only while none is set. With viewHeight 240 the thresholds
            // are 180 and 150; an actor at drawY 160 meets both, and the later test wins, giving
            // 1.
            if (minimapMoveDir == 0 && minimapVisible) {
                if (agents[turn].drawY < viewHeight - (viewHeight >> 2)) {
                    minimapMoveDir = -1;
                }
                if (agents[turn].drawY > (viewHeight >> 1) + (viewHeight >> 3)) {
                    minimapMoveDir = 1;
                }
            }
            if (snap) {
                // Jump target: the sprite's centre placed at the view offset, with x sheared by
                // rowShear * y * fixedScale[tileHeight] >> 16.
                cameraX = -(viewOffsetX - (spriteWidth >> 1) - (x - (rowShear * y * fixedScale[tileHeight] >> 16)));
                cameraY = -(horizonY + (spriteHeight >> 1) * 4 - y);
            }
            if (!snap) {
                // look ahead in the direction of movement
                int leadX = agents[turn].deltaX * (4 + cameraLookAhead * 4);
                int leadY = agents[turn].deltaY * (4 + cameraLookAhead * 4);
                if (cameraLookAhead == 0) {
                    leadX >>= 1;
                    leadY >>= 1;
                }
                if (endSequenceState[turn] >= 0) {
                    leadX = 0;
                    leadY = 0;
                }
                // Same target as the jump case plus the lead. When cameraLookAhead is above 0, half
                // the vertical lead, carrying its sign, is also taken off the x offset.
                int deltaX = leadX - Math.abs(leadY >> 1) * (leadY < 0 ? -1 : 1) * (cameraLookAhead <= 0 ? 0 : 1) - cameraX
                        - (viewOffsetX - (spriteWidth >> 1) - (x - (rowShear * y * fixedScale[tileHeight] >> 16)));
                int deltaY = leadY - cameraY - (horizonY + (spriteHeight >> 1) * 4 - y);
                // The zero case goes to 1, but the distX and distY guards below skip any move at
                // distance 0.
                int dirX = deltaX < 0 ? -1 : 1;
                int distX = Math.abs(deltaX);
                int dirY = deltaY < 0 ? -1 : 1;
                int distY = Math.abs(deltaY);
                if (distX > 0) {
                    if (distX >> 2 != 0) {
                        // Eases by a quarter of the gap, capped at a third of a tile when more
                        // than two tiles away, else a quarter tile. With tileWidth 32, a gap of
                        // 100 moves 10, a gap of 40 moves 8, and a gap under 4 moves 1.
                        cameraX += Math.min(distX >> 2, tileWidth / (distX > tileWidth * 2 ? 3 : 4)) * dirX;
                    } else {
                        cameraX += dirX;
                    }
                }
                if (distY > 0) {
                    if (distY >> 2 != 0) {
                        cameraY += Math.min(distY >> 2, tileHeight / (distY > tileHeight * 2 ? 3 : 4)) * dirY;
                    } else {
                        cameraY += dirY;
                    }
                }
            }
        } else {
            // Free look wraps cameraX by one world width per call, keeping it within about plus or
            // minus the world width.
            int worldWidth = mapWidth * tileWidth;
            if (cameraX < -worldWidth) {
                cameraX += worldWidth;
            }
            if (cameraX > worldWidth) {
                cameraX -= worldWidth;
            }
        }
        // The bottom clamp runs last, so on a map shorter than the view it wins over minY.
        if (cameraY < minY) {
            cameraY = minY;
        }
        if (cameraY > (mapHeight - 1) * tileHeight - viewHeight) {
            cameraY = (mapHeight - 1) * tileHeight - viewHeight;
        }
    }

    // A cell is free unless an active marker or flash sits on it.
    private boolean isCellFree(int x, int y) {
        // itemTimers and bonusTimers must be non-null here; clearRoundState sets both to null.
        for (int i = 0; i < itemSlots.length; i++) {
            if (itemTimers[i] < itemLifetime >> 2 && x == itemSlots[i][0] && y == itemSlots[i][1]) {
                return false;
            }
        }
        for (int i = 0; i < bonusSlots.length; i++) {
            if (bonusTimers[i] < bonusLifetime >> 2 && x == bonusSlots[i][0] && y == bonusSlots[i][1]) {
                return false;
            }
        }
        return true;
    }

    // Compares the random tables of both linked devices and settles the roles.
    private final void syncLink() {
        // Only the low byte of entries 1 to 3 is sent, and the comparison below also truncates to
        // a byte.
        for (int i = 1; i < 4; i++) {
            packet[i] = (byte) randomTable[i];
        }
        // Each exchange waits until GameCore reports the previous transfer done.
        while (!GameCore.linked) {
            waitFrame(true);
        }
        // After this exchange, the loop below compares the received bytes with the local table.
        exchangeWithLink();
        int match = 1;
        for (int i = 1; i < 4; i++) {
            if (packet[i] != (byte) randomTable[i]) {
                match = -1;
                break;
            }
        }
        // The second round sends this side's verdict, 1 for a match or -1 for a mismatch, in slot
        // 1.
        packet[1] = (byte) match;
        while (!GameCore.linked) {
            waitFrame(true);
        }
        exchangeWithLink();
        // Role 0 decides. If both sides saw a mismatch it answers 0 and both disconnect. If only
        // the partner did, it becomes role 1 and answers -1, and the partner, on reading -1,
        // becomes role 0. Otherwise it answers 1 and the roles stay.
        switch (localSide) {
            case 0:
                {
                    int answer = 1;
                    if (packet[1] < 0) {
                        if (match < 0) {
                            answer = 0;
                        } else {
                            localSide = 1;
                            answer = -1;
                        }
                    }
                    packet[1] = (byte) answer;
                    while (!GameCore.linked) {
                        waitFrame(true);
                    }
                    exchangeWithLink();
                    if (answer == 0) {
                        closeLink();
                        return;
                    }
                    break;
                }
            case 1:
                while (!GameCore.linked) {
                    waitFrame(true);
                }
                exchangeWithLink();
                if (packet[1] < 0) {
                    localSide = 0;
                }
                if (packet[1] == 0) {
                    closeLink();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets scores, time counters, both action slots and the players. Because itemTimers and
     * bonusTimers become null, isCellFree cannot run until they are set again.
     */
    private void clearRoundState(boolean flag) {
        itemTimers = null;
        bonusTimers = null;
        lastBonusSpawn = 0L;
        lastItemSpawn = 0L;
        spawnTick = 0;
        bonusTick = 0;
        resetAction(0);
        resetAction(1);
        resetPlayers();
    }

    private void resetAction(int slot) {
        actionTimers[slot] = 0;
        effectTypes[slot] = 0;
        actionParams[slot] = 0;
    }

    private void releaseMenuImages() {
        tileImages[6] = null;
        tileImages[10] = null;
        tileImages[13] = null;
    }

    /**
     * Frees per-level data; images whose index appears in persistentImages survive. distanceSteps
     * and path are static, so they are cleared for every instance.
     */
    private void releaseLevel() {
        minimapPixels = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (!ArrayUtil.contains(persistentImages, i)) {
                    tileImages[i] = null;
                }
            }
        }
        agents = null;
        layers = null;
        secondLayer = null;
        tileGrid = null;
        distanceSteps = null;
        path = null;
    }

    private void resetScores() {
        scores[1] = 0;
        scores[0] = 0;
        pendingScores[1] = 0;
        pendingScores[0] = 0;
        timeBonus = 0;
        nextLifeScore[1] = 0;
        nextLifeScore[0] = 0;
    }

    /**
     * Toggles minimapVisible, and only while in play.
     */
    private synchronized void toggleMinimap() {
        if (gameState == 2) {
            minimapVisible = !minimapVisible;
        }
    }

    /**
     * In play, an open dialog takes the key as confirmation. In free look, menuUp and menuLeft
     * run together, moving the camera up and left by one scroll step each.
     */
    private final synchronized void keyUpLeft() {
        switch (gameState) {
            case 0:
                return;
            case 2:
                if (cheatKeysOn) {
                    confirmDialog();
                    return;
                }
                if (freeLook) {
                    menuUp();
                    menuLeft();
                }
                break;
            default:
                break;
        }
    }

    /**
     * An open dialog advances spawnIndex and marks the screen for redraw. In free look the camera
     * moves up and right.
     */
    private final void keyUpRight() {
        switch (gameState) {
            case 0:
                return;
            case 2:
                if (cheatKeysOn) {
                    searchBudgetSpent = true;
                    spawnIndex++;
                    return;
                }
                if (freeLook) {
                    menuUp();
                    cmdRight();
                }
                break;
            default:
                break;
        }
    }

    /**
     * After a round, this restarts the turn and zeroes the first actor's wait. Otherwise in free
     * look the camera moves down and left.
     */
    private final void keyDownLeft() {
        switch (gameState) {
            case 0:
                return;
            case 2:
                if (roundOver) {
                    restartTurn();
                    endSequenceState[0] = 0;
                    return;
                }
                if (freeLook) {
                    menuDown();
                    menuLeft();
                }
                break;
            default:
                break;
        }
    }

    /**
     * After a round, this sets both players' lives to -100 and zeroes the first actor's wait.
     * Otherwise in free look the camera moves down and right.
     */
    private final void keyDownRight() {
        switch (gameState) {
            case 0:
                return;
            case 2:
                if (roundOver) {
                    lives[1] = -100;
                    lives[0] = -100;
                    endSequenceState[0] = 0;
                    return;
                }
                if (freeLook) {
                    menuDown();
                    cmdRight();
                }
                break;
            default:
                break;
        }
    }

    private final void menuDown() {
        switch (gameState) {
            case 0:
                {
                    // The sound plays only when the selection actually changed, so pressing at the
                    // end of the list is silent.
                    short before = dialog.cursor;
                    dialog.moveDown();
                    if (before != dialog.cursor) {
                        playSound(10);
                        return;
                    }
                    break;
                }
            case 2:
                if (freeLook) {
                    cameraY += scrollStepY;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * With no menu open and no free look, applyMenuState is called with only its last flag set.
     * With a menu, any non-empty fire command clicks, and "SelectedEnter" is handed on to
     * cmdSelect.
     */
    private final void cmdBack() {
        if (gameState == 110) {
            return;
        }
        if (dialog == null) {
            if (!freeLook) {
                applyMenuState(false, false, false, false, false, false, true);
            }
            return;
        }
        String command;
        if (!(command = dialog.onBack()).equals("")) {
            playSound(10);
        }
        if (command == "SelectedEnter") {
            cmdSelect();
        }
    }

    private final void cmdSelect() {
        // In free look, select opens the pause menu instead of acting on a menu item.
        if (freeLook) {
            openPauseMenu();
            return;
        }
        switch (gameState) {
            case 0:
                {
                    searchBudgetSpent = true;
                    String command;
                    if (!(command = dialog.select()).equals("")) {
                        playSound(10);
                    }
                    // Records the focused item as confirmed before the command runs, so every
                    // branch below sees it confirmed.
                    dialog.savedCursor = dialog.cursor;
                    if (command == "Sound_global_on_of") {
                        soundOn = !soundOn;
                        return;
                    }
                    // Moves the selection to item 1 and runs select again on it.
                    if (command == "sel_fire") {
                        dialog.cursor = 1;
                        cmdSelect();
                        return;
                    }
                    if (command == "UpDown") {
                        menuDown();
                        menuUp();
                    }
                    if (command == "exit_menu") {
                        applyMenuState(false, false, false, false, true, false, false);
                        return;
                    }
                    if (command == "open_start_menu") {
                        applyMenuState(false, true, false, false, false, false, false);
                        return;
                    }
                    if (command == "continue") {
                        applyMenuState(false, false, true, false, false, false, false);
                        return;
                    }
                    if (command == "start_game") {
                        applyMenuState(false, false, true, false, false, false, false);
                        return;
                    }
                    if (command == "start_game_blue") {
                        if (hasOverlayMessage) {
                            levelIndex = 1;
                        }
                        reloadRequested = true;
                        return;
                    }
                    // "end" leaves the game but does not return, so handleCommand still receives
                    // it.
                    if (command == "end") {
                        applyMenuState(false, false, false, false, false, true, false);
                        running = false;
                    }
                    handleCommand(command);
                    // Turning music off stops it. Turning it on starts menu music for
                    // "muz_on_of_m", the current track for "muz_on_of", and nothing for
                    // "muz_on_of_s".
                    if (command == "muz_on_of" || command == "muz_on_of_m" || command == "muz_on_of_s") {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopSounds();
                        } else if (command == "muz_on_of_m") {
                            playMusic();
                        } else if (command == "muz_on_of") {
                            playSound(levelIndex, true);
                        }
                    }
                    if (command == "vibrator_on_of") {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrateShort = true;
                        }
                    }
                    // Cycles cameraLookAhead through 0, 1 and 2; updateCamera scales its look-ahead by
                    // this value.
                    if (command == "acs_scr") {
                        cameraLookAhead++;
                        if (cameraLookAhead >= 3) {
                            cameraLookAhead = 0;
                        }
                    }
                    if (dialog != null && dialog.screenId.equals("st0") && dialog.currentMenu == 3) {
                        menuUp();
                        menuDown();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * In menus, handleCommand receives the left command and clicks if it is non-empty. In free
     * look during play, the camera moves left by scrollStepX.
     */
    private final void menuLeft() {
        switch (gameState) {
            case 0:
                {
                    String command;
                    if (!(command = dialog.onLeft()).equals("")) {
                        playSound(10);
                    }
                    if (handleCommand(command)) {
                        return;
                    }
                    break;
                }
            case 2:
                if (freeLook) {
                    cameraX -= scrollStepX;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mirror of menuLeft: the right command in menus, or a camera move right by scrollStepX in
     * free look.
     */
    private final void cmdRight() {
        switch (gameState) {
            case 0:
                {
                    String command;
                    if (!(command = dialog.onRight()).equals("")) {
                        playSound(10);
                    }
                    if (handleCommand(command)) {
                        return;
                    }
                    break;
                }
            case 2:
                if (freeLook) {
                    cameraX += scrollStepX;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private final void openPauseMenu() {
        switch (gameState) {
            case 0:
                return;
            case 2:
                applyMenuState(false, false, false, true, false, false, false);
                break;
            default:
                break;
        }
    }

    private final void menuUp() {
        switch (gameState) {
            case 0:
                {
                    short before = dialog.cursor;
                    dialog.moveUp();
                    if (before != dialog.cursor) {
                        playSound(10);
                        return;
                    }
                    break;
                }
            case 2:
                if (freeLook) {
                    cameraY -= scrollStepY;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Waits for a link partner; returns false when cancelled or when the link fails.
    private boolean connectLink() {
        // Polls every 77 ms through linkState: 0 searches, 1 stops accepting and resets status, 2
        // restarts a search that ended without a connection, and 3 waits for a non-zero link
        // status.
        showText(1, false);
        pressedKey = 0;
        boolean connected = true;
        this.linkState = 0;
        GameCore.connection = null;
        partnerLink.listening = true;
        GameCore.searching = true;
        partnerLink.update();
        int done = 0;
        while (done == 0) {
            try {
                Thread.sleep(77L);
            } catch (Exception e) {}
            switch (this.linkState) {
                case 0:
                    if (GameCore.connection != null) {
                        this.linkState = 1;
                        break;
                    }
                    if (GameCore.searching) {
                        break;
                    }
                    // Any key other than cancel is cleared, so only the cancel key survives to the
                    // check after the switch.
                    if (pressedKey != cancelKey) {
                        pressedKey = 0;
                    }
                    if (pressedKey != cancelKey) {
                        pressedKey = 0;
                    }
                    if (GameCore.connection == null) {
                        this.linkState = 2;
                        break;
                    }
                    this.linkState = 1;
                    break;
                case 1:
                    GameCore.accepting = false;
                    partnerLink.status = 0;
                    partnerLink.update();
                    this.linkState = 3;
                    break;
                case 2:
                    this.linkState = 0;
                    if (pressedKey != cancelKey) {
                        pressedKey = 0;
                    }
                    connected = true;
                    this.linkState = 0;
                    partnerLink.listening = true;
                    GameCore.searching = true;
                    partnerLink.update();
                    break;
                case 3:
                    // Status 2, or a lost connection, ends the wait as a failure; any other
                    // non-zero status with a connection ends it as success.
                    if (partnerLink.status != 0) {
                        done = 1;
                        if (GameCore.connection != null && partnerLink.status != 2) {
                            break;
                        }
                        connected = false;
                    }
                    break;
                default:
                    break;
            }
            // Cancel is checked on every poll, in every state, and ends the loop as a failure.
            if (pressedKey == cancelKey) {
                connected = false;
                break;
            }
            flushPaint();
        }
        pressedKey = 0;
        pressedKey = 0;
        pressedKey = 0;
        return connected;
    }

    final void triggerTile(int tileX, int tileY, byte actor, boolean isEnemy) {
        // Wraps by one width only. With mapWidth 20, -1 becomes 19 and 20 becomes 0, so tileX must
        // lie in [-mapWidth, 2 * mapWidth).
        if (tileX < 0) {
            tileX += this.mapWidth;
        } else {
            if (tileX >= this.mapWidth) {
                tileX -= this.mapWidth;
            }
        }

        // In two-player mode, the player currently equal to eliminatedPlayer triggers nothing, neither
        // the tile nor enemy contact.
        if (twoPlayer && eliminatedPlayer >= 0 && actor <= 1 && actor == eliminatedPlayer) {
            return;
        }
        Agent[] actors = this.agents;

        // Only positive, known tile ids whose tileProps[7] category is not 4 are consumed; the cell
        // is emptied before its effects run.
        if ((this.tileGrid[tileX][tileY] > 0) && (this.tileGrid[tileX][tileY] < tileProps[0].length) && (tileProps[7][this.tileGrid[tileX][tileY]] != 4)) {
            short tile = this.tileGrid[tileX][tileY];
            this.tileGrid[tileX][tileY] = 0;
            // A positive tileProps[8] scores ten times its value, so 5 gives 50. Otherwise a fixed
            // per-id table gives the points, and zero points show no popup.
            if (tileProps[8][tile] > 0) {
                addPopup(tileX, tileY, tileProps[8][tile] * 10, actor);
            } else {
                int points = 0;
                switch (tile) {
                    case 39:
                        points = -320;
                        break;
                    case 42:
                        points = -130;
                        break;
                    case 45:
                        points = 780;
                        break;
                    case 48:
                        points = -180;
                        break;
                    case 50:
                        points = 720;
                        break;
                    case 52:
                        points = 850;
                        break;
                    case 55:
                        points = -380;
                        break;
                    case 57:
                        points = -330;
                        break;
                    case 58:
                        points = 760;
                        break;
                    case 59:
                        points = -230;
                        break;
                    case 60:
                        points = -140;
                        break;
                    case 61:
                        points = 0;
                        break;
                    case 62:
                        points = -160;
                        break;
                    case 63:
                        points = 620;
                        break;
                    case 64:
                        points = -520;
                        break;
                    case 66:
                        points = -830;
                        break;
                    default:
                        break;
                }
                if (points != 0) {
                    addPopup(tileX, tileY, points, actor);
                }
            }

            // The tile's category from tileProps[7] chooses every effect below.
            int category = tileProps[7][tile];

            if (category == 2) {
                this.tileGrid[tileX][tileY] = 0;

                // Starts after the players, at 1 or 2, so only non-player actors return to state
                // 0.
                for (int i = 1 + ((twoPlayer) ? 1 : 0); i < actors.length; i++) {
                    actors[i].setState(0);
                }
            }
            if ((category == 18) || (category == 20)) {
                for (int i = 0; i < actors.length; i++) {

                    if (actors[i].team != 0) {
                        actors[i].respawn();
                    }
                }
            }

            // Categories 10 and above first clear the actor's action slot; category 11 and above
            // may then set a new one below.
            if (category >= 10) {
                playSound(9);
                this.actionTimers[actor] = 0;
                this.effectTypes[actor] = 0;
                this.actionParams[actor] = 0;
            } else if (category == 2) {
                playSound(6);
            } else if (category == 3) {
                playSound(8);
            }

            if (category >= 10) {
                if (category == 11) {
                    adjustLife(1, actor);
                } else if (category == 13) {
                    // Refills every cell with fillTileCell, exactly as a single consumed cell is
                    // refilled at the end.
                    for (int i = 0; i < this.mapWidth; i++) {

                        for (int k = 0; k < this.mapHeight; k++) {
                            fillTileCell(i, k, 31);
                        }
                    }
                } else if ((category == 21) || (category == 22) || (category == 23)) {
                    // Category 22 always scans forward from the top-left corner. 21 and 23 pick
                    // forward or backward when nextRandom(100) is at least 50 or below it.
                    int dir = (category == 22 || nextRandom(100) >= 50) ? 1 : -1;
                    short x = this.agents[actor].tileX;
                    short y = this.agents[actor].tileY;
                    // Cells must lie within Manhattan distance under 5 of the actor, or under 6
                    // for category 23, must be reachable in distanceSteps, and must have tileProps[6]
                    // of 0 or less.
                    int attackRange = 5 + (category == 23 ? 1 : 0);

                    for (int i = 0; i < 2; i++) {
                        for (int k = (dir > 0) ? 0 : (this.mapHeight - 1); ((i < 2) && (((dir > 0) && (k < this.mapHeight)) || ((dir < 0) && (k >= 0)))); k += dir) {
                            for (int l = (dir > 0) ? 0 : (this.mapWidth - 1); ((i < 2) && (((dir > 0) && (l < this.mapWidth)) || ((dir < 0) && (l >= 0)))); l += dir) {
                                if ((distanceSteps[l][k] < ArrayUtil.WALL) && (tileProps[6][this.tileGrid[l][k]] <= 0) && ((Math.abs(l - x) + Math.abs(k - y)) < attackRange)) {
                                    if (category == 21) {
                                        if (this.tileGrid[l][k] == 0) {
                                            this.tileGrid[l][k] = 23;
                                        }
                                    } else if (category == 22) {
                                        if ((this.tileGrid[l][k] == 0) && (nextRandom(100) <= 20)) {
                                            this.tileGrid[l][k] = 24;
                                            // Each placement bumps i. Since the loop conditions
                                            // require i < 2, category 22 makes at most two
                                            // placements over at most two passes.
                                            i++;
                                        }
                                    } else if (category == 23 && this.tileGrid[l][k] == 23) {
                                        this.tileGrid[l][k] = 0;
                                    }
                                }
                            }
                        }

                        if (category != 22) {
                            // Categories 21 and 23 stop after one pass.
                            i = 3;
                        }
                    }
                } else if (category == 24) {
                    for (int i = 0; i < actors.length; i++) {

                        if (actors[i].team != 0) {
                            actors[i].setState(1);
                        }
                    }
                } else if (category >= 10) {
                    // Remaining categories start a timed action lasting |tileProps[8]| * 10,
                    // storing the category and the tile id.
                    actionTimers[actor] = (short) Math.abs(tileProps[8][tile] * 10);
                    effectTypes[actor] = (byte) category;
                    actionParams[actor] = tile;
                }
            }

            if (category >= 3) {
                // Categories 3 and above show the tile as a sprite at the actor's screen position.
                addSprite(tile, actors[actor].drawX, actors[actor].drawY, actor);
            }

            fillTileCell(tileX, tileY, 31);
        }

        // Contact with other actors is checked only when isEnemy is true, whether or not a tile
        // was consumed.
        if (!isEnemy) {
            return;
        }

        int actorX = actors[actor].posX;
        int actorY = actors[actor].posY;

        for (int i = 1 + ((twoPlayer) ? 1 : 0); i < actors.length; i++) {
            // Contact uses a box of 16 world units horizontally and 12 vertically around the
            // actor.
            if ((Math.abs(actorX - actors[i].posX) <= 16) && (Math.abs(actorY - actors[i].posY) <= 12)) {
                // Touching an actor whose health is 0 or less costs the triggering actor a life
                // and resets its wait. The sound plays only for the turn actor with non-negative
                // lives.
                if (actors[i].frightTimer <= 0) {
                    endSequenceState[actor] = 0;
                    adjustLife(-1, actor);

                    if ((actor == getTurnIndex()) && (lives[actor] >= 0)) {
                        playSound(5);
                    }

                    vibrateMedium = true;
                } else if (!actors[i].returningHome) {
                    actors[i].setState(1);
                    // Points are row 5 times row 6 for the hit actor's kind, plus a quarter when
                    // its health is under 32, so 40 * 5 = 200 becomes 250.
                    int points = animFrames[5][actors[i].team] * animFrames[6][actors[i].team];

                    if (actors[i].frightTimer < 32) {
                        points += points >> 2;
                    }
                    addPopup(actors[actor].tileX, actors[actor].tileY, points, actor);
                    playSound(1);
                }
            }
        }
    }

    /**
     * Rescales the given row of the table in place, truncating each result to short; scaling again would
     * shrink the values again.
     */
    private static void convertTable(short[][] table, int row, boolean isHorizontal) {
        for (int j = 0; j < table[0].length; j++) {
            if (isHorizontal) {
                table[row][j] = (short) scaleX(table[row][j]);
            } else {
                table[row][j] = (short) scaleY(table[row][j]);
            }
        }
    }

    /**
     * Rescales from the 32-unit base width. Mode 1 halves by shifting, so -7 becomes 4 in
     * magnitude and then -4. Other modes multiply by tileWidth and fixedScale[32], then shift by
     * 16; the product must fit in an int.
     */
    static final int scaleX(int value) {
        if (tileWidth == 32) {
            return value;
        }

        if (screenMode == 1) {
            return Math.abs(value >> 1) * ((value > 0) ? 1 : -1);
        } else {
            return Math.abs((value * tileWidth * fixedScale[32]) >> 16) * ((value > 0) ? 1 : -1);
        }
    }

    /**
     * Same scheme as scaleX with 24 as the base height; zero stays zero in both.
     */
    static final int scaleY(int y) {
        if (tileHeight == 24) {
            return y;
        }

        if (screenMode == 1) {
            return Math.abs(y >> 1) * ((y > 0) ? 1 : -1);
        } else {
            return Math.abs((y * tileHeight * fixedScale[24]) >> 16) * ((y > 0) ? 1 : -1);
        }
    }

    /**
     * Copies one column across every row of the table.
     */
    private static void copyColumn(short[][] table, int srcCol, int destCol) {
        for (int i = 0; i < table.length; i++) {
            table[i][destCol] = table[i][srcCol];
        }
    }

    /**
     * The table's last row acts as the column key: every column whose key equals previousTile is
     * overwritten with column changedTile.
     */
    private void replaceTile(short[][] table, int previousTile, int changedTile) {
        for (int i = 0; i < table[0].length; i++) {
            if (table[table.length - 1][i] == previousTile) {
                copyColumn(table, changedTile, i);
            }
        }
    }

    // Reads the table as little-endian 32-bit values.
    private final void loadRandomTable() {
        byte[] data = GameEngine.resources.load("rnd.png", -1);
        // Four bytes per entry; trailing bytes beyond a multiple of four are ignored.
        randomCount = data.length >> 2;
        this.randomTable = new int[randomCount];
        int pos = 0;

        for (int i = 0; i < randomCount; i++) {
            int byte0 = data[pos];
            pos++;

            // Bytes are signed, so adding 256 maps -1 to 255 and keeps each byte in 0 to 255.
            if (byte0 < 0) {
                byte0 += 256;
            }

            int byte1 = data[pos];
            pos++;

            if (byte1 < 0) {
                byte1 += 256;
            }

            int byte2 = data[pos];
            pos++;

            if (byte2 < 0) {
                byte2 += 256;
            }

            int byte3 = data[pos];
            pos++;

            if (byte3 < 0) {
                byte3 += 256;
            }
            // byte3 << 24 can set the sign bit, so entries may be negative.
            this.randomTable[i] = byte0 + (byte1 << 8) + (byte2 << 16) + (byte3 << 24);
        }
        // Seeds are computed only after the whole table is filled.
        computeSeeds();
    }

    public final void addKey(int keyCode) {
        // While input is locked, keys are discarded rather than queued.
        if (this.actionCooldown > 0) {
            return;
        }

        // A key already held is not recorded or pressed again.
        for (int i = 0; i < this.heldKeys.length; i++) {
            if (this.heldKeys[i] == keyCode) {
                return;
            }
        }

        // The first zero-valued slot receives the key, and keyPressed runs once.
        for (int i = 0; i < this.heldKeys.length; i++) {

            if (this.heldKeys[i] == 0) {
                this.heldKeys[i] = keyCode;
                keyPressed(keyCode);
                return;
            }
        }
    }

    /*
     * Runs one screen of a tile-map game: it holds the map layers, the actor sprites, the camera and
     * the per-player turn state, and it turns these into draw calls. updateTurn advances one turn and
     * runs a small per-player state machine in endSequenceState. That machine ends the level with either a
     * loss path or a level-advance path. buildDrawList walks the visible map cells and queues tiles,
     * overlays and actors into drawList as rows of id, x and y. paintFrame then reads those rows in
     * order and draws clipped images, so buildDrawList must run first and must leave drawCount
     * matching the filled rows.
     */

	/**
	 * Sets both fonts' charSpacing to minus a quarter of the width of "."; screens 240 or more
	 * pixels wide subtract one more. With a dot 4 pixels wide the result is -1, or -2 on a
	 * 240-pixel screen.
	 */
	private void setFontSpacing() {
		textFont.charSpacing = 0;
		textFont.charSpacing -= (textFont.stringWidth(".") / 4);
		if ( screenWidth >= 240 )
			textFont.charSpacing--;
		font.charSpacing = 0;
		font.charSpacing -= (font.stringWidth(".") / 4);
		if ( screenWidth >= 240 )
			font.charSpacing--;
	}

        /**
         * Clears pressedKey and sleeps in 7 ms steps for as long as it reads non-zero, then
         * calls advanceBudget.
         */
        private final void waitForIdle() {
                pressedKey = 0;
                while (pressedKey != 0)
                        try { Thread.sleep(7); } catch (Exception e) { }
                advanceBudget();
        }

        /**
         * Advances one turn: it resets the per-turn data, lets the sprites act, updates the
         * camera, effects and collisions, and then steps each player's endSequenceState state, which may
         * end the level.
         */
        private final void updateTurn() {
                searchBudgetSpent = false;
                Agent[] actors = agents;

                // Only values below 100000 are reset, so the larger values survive from turn to
                // turn.
                for (int y = 0; y < distanceSteps.length; ++y)
                        for (int x = 0; x < distanceSteps[0].length; ++x)
                                if ( distanceSteps[y][x] < ArrayUtil.WALL)
                                        distanceSteps[y][x] = 0;

                // Every sprite's moves are reset before any sprite thinks, so no sprite acts on
                // the previous turn's moves.
                for (int i = 0; i < actors.length; ++i)
                        actors[i].advanceFrame();

                // Sprite AI and the tile count are skipped while a menu is open or the cursor is
                // held, so activeCount keeps its last value then.
                if ( !freeLook && !actorsFrozen) {
                        for (int i = 0; i < actors.length; ++i)
                                actors[i].update();

                        activeCount = 0;

                        // Counts grid tiles flagged 1 in row 7 of tileProps; ids beyond that row's
                        // length are skipped instead of throwing.
                        for (int x = 0; x < tileGrid[0].length; ++x)
                                for (int y = 0; y < tileGrid.length; ++y)
                                        if ( tileGrid[y][x] < tileProps[7].length && tileProps[7][tileGrid[y][x]] == 1)
                                                activeCount++;

                        // With no flagged tiles left, both players restart at state 0, which
                        // begins the end-of-level sequence.
                        if ( activeCount == 0)
                                endSequenceState[0] = endSequenceState[1] =  0;
                }

                // While the cursor is held and a target is set, the player sprites are paused; the
                // second is paused only in two-player mode.
                if ( actorsFrozen &&  forcedJumps >= 0) {
                        actors[0].updateJump();
                        if ( twoPlayer)
                                actors[1].updateJump();
                }

        	// The camera, effects, tick and collisions are updated before the state machine below,
        	// so it reads this turn's results.
        	updateCamera(false);
        	updateEffects(true);
                updateTick(false, false);
                resolveCollisions();

                // Only players with a non-negative state are stepped; a state of -1 drops a player
                // out for good.
                for ( int i = 0; i < endSequenceState.length; i++)
                        if ( endSequenceState[i] >= 0) {
                                // With infiniteLives, a player whose lives are 1 or less gets adjustLife(1,
                                // i) on every turn it is still active.
                                if ( infiniteLives &&  lives[i] <= 1)
                                        adjustLife(1, i);

                                // Each case sets the next state and continues to the next player;
                                // only a break from state 14 reaches the level-end code below the
                                // switch.
                                switch ( endSequenceState[i]) {
                                // State 0 holds the cursor and the selection, and moves on to
                                // state 1 on the next turn.
                                case 0:
                                        actorsFrozen = true;
                                        enemiesHidden = true;
                                        endSequenceState[i]++;
                                        continue;

                                // With flagged tiles remaining, the sprite gets a 15-tick delay
                                // and waits in state 13. Otherwise the increment is overwritten:
                                // the state becomes 15 and forcedJumps becomes 3, or 6 in
                                // two-player mode.
                                case 1:
                                        if (activeCount  <= 0) {
                                                endSequenceState[i]++;
                                        } else {
                                                actors[i].setFacing(15);
                                                endSequenceState[i] = 13;
                                                continue;
                                        }

                                        endSequenceState[i] = 15;
                                        forcedJumps = (byte) (3 * (twoPlayer ? 2 : 1));
                                        continue;

                                // Once the sprite's delay reaches 0, this state falls through into
                                // state 14 on the same turn.
                                case 13:
                                        if ( actors[i].frame == 0)
                                                endSequenceState[i]++;
                                        else
                                                continue;

                                // The outcome is decided only while flagged tiles remain, some
                                // player still has non-negative lives, and, in single-player mode,
                                // player 0 does; if any of these fails, the break below runs the
                                // level-end code.
                                case 14:
                                        if (activeCount > 0 &&  (lives[0] >= 0 || lives[1] >= 0) &&
                                        		(twoPlayer ||  lives[0] >= 0)) {
                                                // A player with lives left ends the turn of every sprite
                                                // except the other human player. A player without
                                                // lives is only recorded in eliminatedPlayer.
                                                if ( lives[i] >= 0) {
                                                        for (int j = 0; j < actors.length; ++j) {
                                                                if (twoPlayer && j <= 1 &&  j != i)
                                                                        continue;
                                                                actors[j].respawn();
                                                        }

                                                        updateCamera(true);
                                                } else {
                                                        eliminatedPlayer = (byte) i;
                                                }

                                                resetAction(i);
                                                // The cursor and the selection are released only
                                                // when the other player has finished (-1) or its
                                                // counter has reached 24 or more, so a player still
                                                // mid-sequence keeps them held.
                                                int otherWait = endSequenceState[i == 1 ? 0 : 1];
                                                if ( otherWait < 0 || otherWait >= 24) {
                                                        actorsFrozen = false;
                                                        enemiesHidden = false;
                                                }

                                                actors[i].resetFacing();
                                                endSequenceState[i] = -1;
                                                continue;
                                        }
                                        break;

                                case 15:
                                	// Because + binds tighter than ?:, the localSide term is added
                                	// only when eliminatedPlayer is negative. Then watched is 1 in
                                	// two-player mode with localSide 1 and 0 otherwise; with a
                                	// selected unit it is the other unit.
                                	int watched = eliminatedPlayer >= 0 ? (eliminatedPlayer == 0 ? 1 : 0) : 0
                                			+ (twoPlayer && localSide == 1 ? 1 : 0);
                                        // The state moves to 2 once forcedJumps is 0 and the
                                        // watched sprite has no pending steps; from 2 the default
                                        // case counts up.
                                        if (forcedJumps == 0 && agents[watched].jumpHeight <= 0)
                                                endSequenceState[i] = 2;
                                        continue;

                                // Counters stop growing at 100; these values are what the 24 check
                                // in state 14 reads.
                                default:
                                        if ( endSequenceState[i] < 100)
                                                endSequenceState[i]++;

                                        continue;
                                }

                                // Both players out of lives (negative; player 1 counts only in
                                // two-player mode) takes the loss path: it records the hit, raises
                                // alertCount and saves settings without loading a new level.
                                if ( lives[0] < 0 &&  (!twoPlayer || lives[1] < 0)) {
                                	queueSound(4);
                                        alertCount++;
                                        playQueuedSounds();
                                        awardLevelBonuses(false, playedLevel);
                                        saveSettings();
                                } else {
                                        newRecord = true;
                                        queueSound(3);
                                        playQueuedSounds();
                                        // levelIndex moves on only when it equals playedLevel,
                                        // and it wraps to 1 after levelCount: with
                                        // levelCount 10, level 4 becomes 5 and level 10 becomes
                                        // 1. The level is then reloaded.
                                        if ( levelIndex == playedLevel) {
                                                if (levelIndex == playedLevel)
                                                        levelIndex = (byte) (levelIndex < levelCount ? levelIndex + 1 : 1);

                                                if ( levelIndex > levelReached)
                                                        levelReached = levelIndex;

                                                awardLevelBonuses(true, playedLevel);
                                                saveSettings();
                                                releaseMenuImages();
                                                loadLevel(false);
                                        }

                                        inputKeepFrames = 1;
                                }

                                // Set on both the loss path and the success path. The level
                                // ends once a turn, whichever players reached state 14.
                                reloadRequested = true;
                                return;
                        }
	}

	/**
	 * Widths below 176 give 1, widths from 176 to 220 give 2, and wider screens give 3; a
	 * 240-pixel screen gives 3.
	 */
	private byte computeScaleLevel() {
		return (byte) (screenWidth < 176 
			? 1 : screenWidth <= 220 ? 2 : 3);
	}

        /**
         * Draws one frame from the drawList that buildDrawList filled, then draws the popups, the
         * menu text and the HUD on top.
         */
        private final void paintFrame(Graphics g) {
                drawingSprites = false;

                short[][] itemDef = unitProps;
                short[][] spriteDef = tileProps;

                // The whole screen is cleared to black whenever a door layer or tile grid exists;
                // the margins stay black after this.
                if (secondLayer != null || tileGrid != null) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                }

                // Without layering, the area inside the margins is filled with the background
                // colour; a 240-pixel-wide screen with marginX 8 gets a 224-pixel fill.
                if ( !layered &&  bgColor != null) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(bgColor[0][0], bgColor[1][0], bgColor[2][0]);
                	g.fillRect(marginX, marginY,  screenWidth - (marginX * 2), screenHeight - (marginY * 2));
                }

                try {
                        // Rows are drawn in list order, so later rows cover earlier ones. Positive
                        // ids use tileProps and tileImages, other ids use unitProps and
                        // unitImages, always indexed by the absolute value.
                        for (int i = 0; i < drawCount; ++i)
                                if ( drawList[i][0] < 1000) {
                                        short spriteId = drawList[i][0];
                                        short px = drawList[i][1];
                                        short py = drawList[i][2];
                                        short[][] animDef = spriteId > 0 ? spriteDef : itemDef;
                                        Image[] images = spriteId > 0 ?  tileImages : unitImages;

                                        // negative image index: the entry is composed of other sprites
                                        if (animDef[animDef.length - 1][Math.abs(spriteId)] <= -1) {
                                                // drawingSprites is cleared around the nested
                                                // drawSprite calls and set again afterwards; the
                                                // second component is drawn only in layered mode.
                                                drawingSprites = false;
                                                drawSprite(g, animDef[0][Math.abs(spriteId)], px, py);
                                                if (layered)
                                                        drawSprite(g, animDef[1][Math.abs(spriteId)], px, py);

                                                drawingSprites = true;
                                        } else if ( !(Math.abs(spriteId) >= animDef[0].length || px + animDef[4][Math.abs(spriteId)] > screenWidth || px + animDef[2][Math.abs(spriteId)] + animDef[4][Math.abs(spriteId)] < 0 ||
                                                                py + animDef[5][Math.abs(spriteId)] > screenHeight || py + animDef[3][Math.abs(spriteId)] + animDef[5][Math.abs(spriteId)] < 0)) {
                                                // Reached only for ids inside the table whose offset
                                                // box, from rows 4 and 5 and rows 2 and 3, overlaps
                                                // the screen; other rows are culled.
                                                try {
                                                        // The clip window is the screen inset by marginX and
                                                        // marginY on every side.
                                                        int left = marginX;
                                                        int top = marginY;
                                                        int right = screenWidth - left;
                                                        int bottom = screenHeight - top;
                                                        // The image index from the last row must fall inside
                                                        // the image array; null image slots are skipped.
                                                        if ( (Math.abs(spriteId) < animDef[0].length && animDef[animDef.length - 1][Math.abs(spriteId)] < images.length)) {
                                                                Image image = images[animDef[animDef.length - 1][Math.abs(spriteId)]];
                                                                if (image != null) {
                                                                        int imageX = px + animDef[4][Math.abs(spriteId)];
                                                                        int imageY = py + animDef[5][Math.abs(spriteId)];
                                                                        // clipRight and clipBottom start as the far edges of
                                                                        // the frame's box on screen.
                                                                        short clipRight = (short) (imageX + animDef[2][Math.abs(spriteId)]);
                                                                        short clipBottom = (short) (imageY + animDef[3][Math.abs(spriteId)]);
                                                                        if (imageX > screenWidth || imageY > screenHeight || clipRight < 0 || clipBottom < 0)
                                                                                continue;

                                                                        if (clipRight > right)
                                                                                clipRight = (short) right;

                                                                        if (clipBottom > bottom)
                                                                                clipBottom = (short) bottom;

                                                                        short clipX = (short) imageX;
                                                                        short clipY = (short) imageY;
                                                                        // A box starting left of the margin is trimmed: with
                                                                        // imageX 2, width 20 and left 8, clipRight goes from
                                                                        // 22 to 16 and the clip becomes x 8, width 14, which
                                                                        // still ends at 22.
                                                                        if (clipX < left) {
                                                                                clipRight = (short) (clipRight + (clipX - left));
                                                                                clipX = (short) left;
                                                                        }

                                                                        if (clipY < top) {
                                                                                clipBottom = (short) (clipBottom + (clipY - top));
                                                                                clipY = (short) top;
                                                                        }

                                                                        // The clip width and height are measured from imageX
                                                                        // and imageY, not from the trimmed clipX and clipY,
                                                                        // which is why the left and top trims lower
                                                                        // clipRight and clipBottom.
                                                                        if (clipRight - imageX != 0 || clipBottom - imageY != 0) {
                                                                        	g.setClip(clipX, clipY, clipRight - imageX, clipBottom - imageY);
                                                                                // The image is shifted back by the source offset in
                                                                                // rows 0 and 1, so only that frame of a larger image
                                                                                // shows through the clip.
                                                                                g.drawImage(image, imageX - animDef[0][Math.abs(spriteId)],
                                                                                									imageY - animDef[1][Math.abs(spriteId)], Graphics.TOP | Graphics.LEFT);
                                                                        }
                                                                }
                                                        }
                                                } catch (Exception ex) { }
                                        }
                                } else if (drawList[i][0] == 1000) {
                                	// two-row entry: tile, x / y, lift
                                	drawShadow(g, drawList[i][1], drawList[i][2], drawList[i + 1][0], drawList[i + 1][1]);
                                        // Skips the second row, which the stacked tile call has
                                        // already consumed.
                                        ++i;
                                }
                } catch (Exception ex) { }

            // An exception leaves the rest of the list undrawn, but the popups and the HUD below
            // still draw.
            drawingSprites = true;
	    drawPopups(g);

            // The menu text fills the whole screen only when no dialog is open and blinkPhase is below
            // 2.
            if (freeLook && dialog == null &&  blinkPhase < 2)
            	renderer.drawTextBox(g, font, strings[4][1], 0, 0, screenWidth, screenHeight);

            drawHud(g);
	    // In two-player mode with a selected unit, the message goes in the lower half when the
	    // other side differs from the index that localSide gives (1 for localSide 1, else 0).
	    if (twoPlayer && eliminatedPlayer >= 0) {
	    	byte otherSide = (byte) (eliminatedPlayer == 0 ? 1 : 0);

	        if (otherSide != 0 + (twoPlayer && localSide == 1 ? 1 : 0))
	        	renderer.drawTextBox(g, font, strings[4][0], borderSize, screenHeight >> 1,
	                    (screenWidth - (borderSize * 2)), (screenHeight >> 1) - borderSize);
	        }

        }

        /**
         * Rebuilds drawList from the camera. A background pass adds floorTiles, layers and door tiles. A
         * second pass adds game tiles, overlays and, when detailLevel is non-zero, the actors
         * standing on each cell. With detailLevel 0, a third pass adds all actors after all tiles.
         */
        private final void buildDrawList() {
                // Tiles with a non-zero row 7 are nudged per screenMode: mode 1 moves them one
                // pixel left, and mode 2 moves them right and up by about half of scaleY(24). If
                // scaleY(24) were 24, that would be +11 in x and -13 in y.
                int wallShiftX = 0;
                if (screenMode == 1)
                        wallShiftX = -1;
                else if (screenMode == 2)
                        wallShiftX = (scaleY(24) >> 1) - 1;

                int wallShiftY = 0;
                if (screenMode == 2)
                        wallShiftY = -(scaleY(24) >> 1) - 1;

                int overlayShiftX = screenMode == 1 ? -1 : 0;
                int overlayShiftY = screenMode == 2 ? 2 : 0;

                int cellW = tileWidth;
                int cellH = tileHeight;
                // Cells are kept while within about one and a half cells of the screen. With cellW
                // 24 and marginX 8, rangeX is 36 - 8 = 28; the margin is halved when layered with
                // layers.
                int rangeX = cellW + (cellW >> 1) - (marginX >> (layers != null && layered ? 1 : 0));
                int rangeY = cellH + (cellH >> 1) - marginY;
                drawCount = 0;
                boolean drawExtra = blinkPhase > 2;
                short p1X = agents[0].tileX;
                short p1Y = agents[0].tileY;
                short p2X = agents[1].tileX;
                short p2Y = agents[1].tileY;

                short[][] props = tileProps;
                short[][] tiles = floorTiles;
                short[][] bg = layers;
                short[][] doorDefs = secondLayer;
                short[][] gameLayer = tileGrid;

                // A positive cameraY, scaled by the 16.16 factor for the cell height, is
                // multiplied by rowShear into a sideways shift applied to every cell.
                int scrollOffset = cameraY > 0 ? Math.abs(cameraY) * fixedScale[cellH] >> 16 : 0;
                scrollOffset *= rowShear;

                int cols = gameLayer.length;
                Agent[] actors = agents;
                // Converts the camera into the first visible column and row, starting one column
                // early; scanColumns and scanRows give how many columns and rows are scanned.
                int drawX = (cameraX * inverseTileWidth >> 16) - 1;
                int drawY = cameraY * inverseTileHeight >> 16;
                int drawMaxX = drawX + scanColumns;
                int drawMaxY = drawY + scanRows;
                // Rows are clamped to the map because the rows do not wrap; the columns wrap below
                // instead.
                if (drawY < 0) {
                        drawY = 0;
                }

                if ( drawMaxY >= gameLayer[0].length) {
                        drawMaxY = gameLayer[0].length;
                }

                // rows shift sideways by scrollOffset; extraCols widens the scan to cover it
                int rowOffset = 0;
                int extraCols = 0;
                int slant = -scrollOffset;
                // Each full cell of sideways shift widens the scan by one column at both ends. A
                // scrollOffset of 60 with cellW 24 goes -60, -36, -12, giving extraCols 2.
                while (slant < -cellW) {
                        slant += cellW;
                        extraCols++;
                }

                short bgTile = 0;

                try {
                        if ((layered ||  doorDefs != null ||  bg != null) && (doorDefs != null || bg != null || tiles != null)) {
                                // The background pass starts two rows early when floorTiles is
                                // present, so tall item tiles above the view are still queued.
                                for (int row = drawY - (tiles != null ? 2 : 0); row < drawMaxY; ++row) {
                                        for (int col = drawX - extraCols; col < drawMaxX + extraCols; ++col) {
                                                try {
                                                        // The list grows by 20 rows whenever fewer than 10
                                                        // remain free, leaving room for the up to three rows
                                                        // a cell can add.
                                                        if (drawCount + 10 >= drawList.length) {
                                                                drawList = ArrayUtil.grow(drawList, drawList.length + 20, true);
                                                        }

                                                        // Columns wrap around the map width: with 30
                                                        // columns, column -1 maps to 29 and column 31 maps
                                                        // to 1.
                                                        int wrapped = col < 0 ? col + cols : (col >= cols ? col - cols : col);
                                                        int mapX = wrapped < 0 ? wrapped + cols : (wrapped >= cols ? wrapped - cols : wrapped);
                                                        if (bg != null) {
                                                                bgTile = bg[mapX][row];
                                                        }

                                                        int cellX;
                                                        int cellY;
                                                        // tiles[0][0] is one tile id drawn in every
                                                        // cell, raised by its row 3 height and twice its row
                                                        // 5 offset.
                                                        if (tiles != null && tiles[0][0] != 0) {
                                                                cellX = col * cellW - cameraX + rowOffset - scrollOffset;
                                                                cellY = row * cellH - cameraY - props[3][tiles[0][0]]
                                                                                - props[5][tiles[0][0]] * 2;
                                                                if (cellX > -rangeX && cellY > -rangeY
                                                                                && cellX < screenWidth + rangeX
                                                                                && cellY < screenHeight + rangeY) {
                                                                        drawList[drawCount][0] = tiles[0][0];
                                                                        drawList[drawCount][1] = (short) cellX;
                                                                        drawList[drawCount][2] = (short) cellY;
                                                                        ++drawCount;
                                                                }
                                                        }

                                                        // Tiles of layers sit one row higher and use a wider
                                                        // left cull (twice rangeX); id 0 and ids beyond the
                                                        // table are skipped.
                                                        if (layered && bg != null && bg.length > 3
                                                                        && props[3].length > bgTile && bgTile != 0) {
                                                                cellX = col * cellW - cameraX + rowOffset - scrollOffset;
                                                                cellY = (row - 1) * cellH - cameraY - props[5][bgTile] * 2;
                                                                if (cellX > -rangeX * 2 && cellY > -rangeY
                                                                                && cellX < screenWidth + rangeX
                                                                                && cellY < screenHeight + rangeY) {
                                                                        drawList[drawCount][0] = bgTile;
                                                                        drawList[drawCount][1] = (short) cellX;
                                                                        drawList[drawCount][2] = (short) cellY;
                                                                        ++drawCount;
                                                                }
                                                        }

                                                        if (doorDefs != null && doorDefs.length > 3
                                                                        && props[3].length > doorDefs[mapX][row]
                                                                        && doorDefs[mapX][row] != 0) {
                                                                cellX = col * cellW - cameraX + rowOffset - scrollOffset;
                                                                cellY = (row - 1) * cellH - cameraY - props[5][doorDefs[mapX][row]] * 2;
                                                                if (cellX > -rangeX && cellY > -rangeY
                                                                                && cellX < screenWidth + rangeX
                                                                                && cellY < screenHeight + rangeY) {
                                                                        drawList[drawCount][0] = doorDefs[mapX][row];
                                                                        drawList[drawCount][1] = (short) cellX;
                                                                        drawList[drawCount][2] = (short) cellY;
                                                                        ++drawCount;
                                                                }
                                                        }
                                                } catch (Exception e) {
                                                }
                                        }

                                        // Each later row shifts further left by rowShear, and the
                                        // accumulated slant adds a column whenever it passes
                                        // another full cell.
                                        rowOffset -= rowShear;
                                        if ((slant -= rowShear) < -cellW) {
                                                slant += cellW;
                                                ++extraCols;
                                        }
                                }
                        }

                        // The shift and the widening are recomputed from the start for the
                        // game-layer pass, since the background pass consumed them.
                        rowOffset = 0;
                        extraCols = 0;
                        slant = -scrollOffset;
                        while (slant < -cellW) {
                                slant += cellW;
                                extraCols++;
                        }

                        int mapPixelWidth = cols * cellW;
                        // Holds depth and actor-index pairs for the actors on one cell; sortRows
                        // orders them so that drawing follows depth.
                        int[][] order = new int[agents.length][2];

                        for (int row = drawY; row < drawMaxY; ++row) {
                                for (int col = drawX - extraCols; col < drawMaxX + extraCols; ++col) {
                                        try {
                                                if (drawCount + 20 >= drawList.length) {
                                                        drawList = ArrayUtil.grow(drawList, drawList.length + 40, true);
                                                }

                                                int wrapped = col < 0 ? col + cols : (col >= cols ? col - cols : col);
                                                int mapX = wrapped < 0 ? wrapped + cols : (wrapped >= cols ? wrapped - cols : wrapped);
                                                short tile = gameLayer[mapX][row];
                                                int cellX = col * cellW - cameraX + rowOffset - scrollOffset
                                                                + (props[7][tile] != 0 ? wallShiftX : 0);
                                                int cellY;
                                                // Tiles whose row 6 is 17 are anchored one full cell
                                                // above their row; others rise by their height and
                                                // twice their row 5 offset.
                                                if (props[6][tile] == 17) {
                                                        cellY = row * cellH - cameraY - cellH;
                                                } else {
                                                        cellY = row * cellH - cameraY - props[3][tile] - props[5][tile] * 2
                                                                        + (props[7][tile] != 0 ? wallShiftY : 0);
                                                }

                                                // Cells within Manhattan distance 4 of a player get
                                                // fillTileCell(…, 31); with player 1 at (10, 5),
                                                // cell (12, 7) qualifies and (13, 7) does not. The
                                                // second player counts only in two-player mode.
                                                if (Math.abs(mapX - p1X) + Math.abs(row - p1Y) < 5
                                                                || twoPlayer && Math.abs(mapX - p2X) + Math.abs(row - p2Y) < 5) {
                                                        fillTileCell(mapX, row, 31);
                                                }

                                                short tileLift = 0;
                                                if (props[3].length > tile) {
                                                        boolean visible = true;
                                                        // With maxDetail, a row 7 tile is visible only if
                                                        // blinkPhase exceeds 2 or its row 7 is at most 1. Its
                                                        // lift comes from rippleHeightAt when row 7 is 1 and from
                                                        // pulse otherwise.
                                                        if ( maxDetail &&  props[7][tile] != 0) {
                                                                visible = drawExtra || props[7][tile] <= 1;
                                                                tileLift = props[7][tile] == 1 ? rippleHeightAt(mapX, row) : (short) pulse;
                                                                int overlayX = cellX;
                                                                int overlayY = cellY - (props[7][tile] <= 2 ? 0 : props[2][tile] >> 1);
                                                                if (detailEffects
                                                                		&& overlayX > -rangeX * 2
                                                                                && overlayY > -rangeY * 2
                                                                                && overlayX < screenWidth + rangeX
                                                                                && overlayY < screenHeight + rangeY) {
                                                                        // These two rows must match how paintFrame reads a
                                                                        // 1000 entry: [1000, tile, x] and then [y, lift].
                                                                        drawList[drawCount][0] = 1000;
                                                                        drawList[drawCount][1] = tile;
                                                                        drawList[drawCount][2] = (short) (overlayX + overlayShiftX);
                                                                        ++drawCount;
                                                                        drawList[drawCount][0] = (short) (overlayY + overlayShiftY);
                                                                        drawList[drawCount][1] = tileLift;
                                                                        ++drawCount;
                                                                }
                                                        }

                                                        // A hidden tile is still drawn when isCellFree
                                                        // reports its cell free.
                                                        if ( !visible) {
                                                                visible = isCellFree(mapX, row);
                                                        }

                                                        if (visible && tile != 0) {
                                                                int liftedY = cellY - tileLift;
                                                                if (cellX > -rangeX && liftedY > -rangeY
                                                                                && cellX < screenWidth + rangeX
                                                                                && liftedY < screenHeight + rangeY) {
                                                                        drawList[drawCount][0] = tile;
                                                                        drawList[drawCount][1] = (short) cellX;
                                                                        drawList[drawCount][2] = (short) (cellY - tileLift);
                                                                        ++drawCount;
                                                                }
                                                        }
                                                }

                                                // Actors are queued only on cells whose row 6 is 0,
                                                // or on tile 54; on tile 65 only actors with a
                                                // positive height are queued.
                                                if (detailLevel != 0 && (props[6][tile] == 0 || tile == 54)) {
                                                        boolean grounded = tile != 65;
                                                        int found = 0;

                                                        // The guard ends the loop outright: nothing is
                                                        // queued while dragActive, and while a selection is
                                                        // made only actor 0 is checked, or actors 0 and 1 in
                                                        // two-player mode.
                                                        for (byte n = 0; !dragActive && n < actors.length
                                                                        && (!enemiesHidden || (twoPlayer || n <= 0) && (!twoPlayer || n <= 1)); ++n) {
                                                                if (actors[n].tileX == mapX && actors[n].tileY == row
                                                                                && (grounded || actors[n].jumpHeight > 0)) {
                                                                        order[found][0] = agents[n].posY;
                                                                        order[found][1] = n;
                                                                        ++found;
                                                                }
                                                        }

                                                        // Actors on a cell without an overlay lift use
                                                        // rippleHeightAt instead, so they follow the cell's height.
                                                        if (tileLift == 0) {
                                                                tileLift = rippleHeightAt(mapX, row);
                                                        }

                                                        if (found > 1) {
                                                                ArrayUtil.sortRows(order, found);
                                                        }

                                                        for (int n = 0; n < found; ++n) {
                                                                // Bouncing actors rise by the lift times 3 while
                                                                // jumping and times 2 otherwise, scaled by 6/8
                                                                // outside screenMode 3; a lift of 4 while jumping
                                                                // gives 12, then 9.
                                                                int stackOffset = agents[order[n][1]].jumpHeight == 0 ? 0
                                                                                : tileLift * (actors[order[n][1]].jumpSpeed > 0 ? 3 : 2);

                                                                if (screenMode != 3) {
                                                                        stackOffset = stackOffset * 6 >> 3;
                                                                }

                                                                // Actors on a wrapped column are offset by a full
                                                                // map width, so they appear on the copy of the map
                                                                // being shown. addDrawRows returns the new row
                                                                // count.
                                                                drawCount = actors[order[n][1]].addDrawRows(drawList, drawCount,
                                                                                rowOffset + (col < mapX ? -mapPixelWidth : col > mapX ? mapPixelWidth : 0)
                                                                                                - scrollOffset,
                                                                                stackOffset);
                                                        }
                                                }
                                        } catch (Exception e) {
                                        }
                                }

                                rowOffset -= rowShear;
                                if ((slant -= rowShear) < -cellW) {
                                        slant += cellW;
                                        ++extraCols;
                                }
                        }

                        // With detailLevel 0 the actors are queued only after every tile, so they
                        // always cover the tiles instead of being sorted in among them.
                        if (detailLevel == 0) {
                                rowOffset = 0;
                                extraCols = 0;
                                slant = -scrollOffset;
                                while (slant < -cellW) {
                                        slant += cellW;
                                        extraCols++;
                                }

                                for (int row = drawY; row < drawMaxY; ++row) {
                                        for (int col = drawX - extraCols; col < drawMaxX + extraCols; ++col) {
                                                try {
                                                        if (drawCount + 20 >= drawList.length) {
                                                        	drawList = ArrayUtil.grow(drawList, drawList.length + 40, true);
                                                        }

                                                        int wrapped = col < 0 ? col + cols : (col >= cols ? col - cols : col);
                                                        int mapX = wrapped < 0 ? wrapped + cols : (wrapped >= cols ? wrapped - cols : wrapped);
                                                        short tile = gameLayer[mapX][row];
                                                        boolean grounded = tile != 65;
                                                        if (props[6][tile] == 0 || tile == 54) {
                                                                int found = 0;
                                                                for (byte n = 0; !dragActive && n < actors.length
                                                                                && (!enemiesHidden || (twoPlayer || n <= 0) && (!twoPlayer || n <= 1)); ++n) {
                                                                        if (actors[n].tileX == mapX && actors[n].tileY == row
                                                                                        && (grounded || actors[n].jumpHeight > 0)) {
                                                                                order[found][0] = agents[n].posY;
                                                                                order[found][1] = n;
                                                                                ++found;
                                                                        }
                                                                }

                                                                // Lift always comes from rippleHeightAt here because this
                                                                // pass queues no overlays.
                                                                short tileLift = rippleHeightAt(mapX, row);
                                                                if (found > 1) {
                                                                        ArrayUtil.sortRows(order, found);
                                                                }

                                                                for (int n = 0; n < found; ++n) {
                                                                        int stackOffset = agents[order[n][1]].jumpHeight == 0 ? 0
                                                                                        : tileLift * (actors[order[n][1]].jumpSpeed > 0 ? 3 : 2);

                                                                        if (screenMode != 3) {
                                                                                stackOffset = stackOffset * 6 >> 3;
                                                                        }

                                                                        drawCount = actors[order[n][1]].addDrawRows(drawList, drawCount,
                                                                                        rowOffset + (col < mapX ? -mapPixelWidth : col > mapX ? mapPixelWidth : 0)
                                                                                                        - scrollOffset,
                                                                                        stackOffset);
                                                                }
                                                        }
                                                } catch (Exception e) {
                                                }
                                        }

                                        rowOffset -= rowShear;
                                        if ((slant -= rowShear) < -cellW) {
                                        		slant += cellW;
                                                ++extraCols;
                                        }
                                }
                        }
                } catch (Exception e) {
                }

        }
        
	/**
	 * Clears flags and empties the history when the history is empty, holds more than 7 entries or
	 * already contains tileId, or when tileId is negative; otherwise nothing changes, and no id is
	 * added here.
	 */
	final void resetFlagsFor(int tileId) {
		boolean needReset = (historyCount <= 0
				|| historyCount > 7
				|| tileId < 0);
		
		for (int i = 0; !needReset && i < historyCount; ++i)
			 if (tileId == history[i])
				 needReset = true;
			
		if ( needReset) {
			historyCount = 0;
			
			for (int y = 0; y < distanceSteps.length; ++y)
				for (int x = 0; x < distanceSteps[0].length; ++x)
					path[y][x] = 0;
		}

	}

        /**
         * Removes every tile 23 from the grid and zeroes activeCount, so updateTurn recounts the
         * flagged tiles on its next pass.
         */
        private void clearMarkers() {
                for (int x = 0; x < tileGrid.length; ++x)
                	for (int y = 0; y < tileGrid[0].length; ++y)
                		if (tileGrid[x][y] == 23)
                                        tileGrid[x][y] = 0;
                                
                activeCount = 0;
        }


    /*
     * Builds and runs one game level on a Java ME (MIDP) screen. loadLevelMap reads the level tables
     * through renderer, rewrites tiles by rule, fills a distance grid and collects marker positions.
     * initTileBuffer and fillTileCell turn the map into a scaled minimap pixel buffer. Asset loaders
     * fill the unit and tile tables and images, substituting fallbacks when files are missing.
     * initResources must run first because it creates renderer, and the map must be loaded before the
     * minimap buffer, which reads tileGrid and tileProps. The static tileWidth/tileHeight are shared
     * and are temporarily swapped while sprite tables are converted.
     */

	// ---- Level loading ------------------------------------------------------

	/** Loads map layers, collects the marker points and computes the distance map. */
	private void loadLevelMap() {
		minimapMoveDir = 0;
		minimapCorner = 0;
		// File names are built from levelIndex; level 3, for example, reads "l3-0.png", "l3-1.png"
		// and then "l3-2.png".
		layers = renderer.loadTable("l" + levelIndex + "-0.png", true);
		secondLayer = renderer.loadTable("l" + levelIndex + "-1.png", true);
		bgColor = null;
		floorTiles = null;
		// A three-row first table is treated as the overlay set, whose first column supplies the
		// colour used by tintTile. Nulling layers means only one of the two fields holds it.
		if (layers != null && layers.length == 3) {
			bgColor = layers;
			layers = null;
		}
		if (secondLayer != null && secondLayer.length == 1) {
			floorTiles = secondLayer;
			secondLayer = null;
		}
		// tileWidth and tileHeight must be non-zero here. With tileWidth 16 the reciprocal is
		// 4096.
		inverseTileWidth = 65536 / tileWidth;
		inverseTileHeight = 65536 / tileHeight;
		// Rounds the screen up to the next whole tile and adds spare columns; an exact multiple
		// still gains a full tile. With width 240 and tile 16: (240 + 16) / 16 + 3 = 19. The row
		// count adds 2 spares instead.
		scanColumns = (short) ((screenWidth + (tileWidth - screenWidth % tileWidth)) / tileWidth + 3);
		scanRows = (short) ((screenHeight + (tileHeight - screenHeight % tileHeight)) / tileHeight + 2);

		// tileGrid is indexed [x][y]. The first index runs over tileGrid.length, which becomes
		// mapWidth and cellCols.
		tileGrid = renderer.loadTable("l" + levelIndex + "-2.png", true);
		// Apply the neighbourhood replacement rules from cc_z.png (two columns per rule).
		short[][] rules;
		// In each rule pair, column ruleCol lists the tile values that match, ending at the first value
		// <= 0. Row 0 of column ruleCol+1 holds a direction code (2, 4, 6 or 8), and row 1 holds the
		// replacement tile.
		if ((rules = renderer.loadTable("cc_z.png", false)) != null) {
			byte found;
			for (int ruleCol = 0; ruleCol < rules[0].length; ruleCol += 2) {
				// Does this rule's tile appear anywhere on the map?
				found = 0;
				// found in the loop conditions stops the scan at the first map cell holding any
				// listed value, so rules whose tiles are absent are skipped cheaply.
				for (int x = 0; found == 0 && x < tileGrid.length; x++)
					for (int y = 0; found == 0 && y < tileGrid[0].length; y++)
						for (int row = 0; row < rules.length; row++) {
							if (rules[row][ruleCol] <= 0) {
								break;
							}
							if (rules[row][ruleCol] == tileGrid[x][y]) {
								found = 1;
								break;
							}
						}
				if (found != 0) {
					// Apply the rule's replacement where its neighborhood condition holds.
					for (int x = 0; x < tileGrid.length; x++) {
						// The second index runs from 1 to length-2, so y-1 and y+1 stay inside
						// the row.
						for (int y = 1; y < tileGrid[0].length - 1; y++) {
							if (hasMatchingTile(tileGrid, x, y, rules, ruleCol)) {
								// Each code replaces the cell only if none of five neighbours
								// match. Code 2 checks the three cells at y-1 plus x-1 and x+1.
								// Code 4 checks the three at x-1 plus y-1 and y+1. Code 6 checks
								// the three at x+1 plus y±1, and code 8 checks the three at y+1
								// plus x±1. Replacements are written in place, so later cells see
								// already-rewritten neighbours and the scan order affects the
								// result.
								switch (rules[0][ruleCol + 1]) {
									case 2:
										if (!hasMatchingTile(tileGrid, x - 1, y, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x - 1, y - 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x, y - 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x + 1, y, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x + 1, y - 1, rules, ruleCol)) {
											tileGrid[x][y] = rules[1][ruleCol + 1];
										}
										break;
									case 4:
										if (!hasMatchingTile(tileGrid, x, y - 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x - 1, y - 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x - 1, y, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x, y + 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x - 1, y + 1, rules, ruleCol)) {
											tileGrid[x][y] = rules[1][ruleCol + 1];
										}
										break;
									case 6:
										if (!hasMatchingTile(tileGrid, x, y - 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x + 1, y - 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x + 1, y, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x, y + 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x + 1, y + 1, rules, ruleCol)) {
											tileGrid[x][y] = rules[1][ruleCol + 1];
										}
										break;
									case 8:
										if (!hasMatchingTile(tileGrid, x - 1, y, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x - 1, y + 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x, y + 1, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x + 1, y, rules, ruleCol)
												&& !hasMatchingTile(tileGrid, x + 1, y + 1, rules, ruleCol)) {
											tileGrid[x][y] = rules[1][ruleCol + 1];
										}
										break;
								}
							}
						}
					}
				}
			}
		}
		// Propagate markers (>= 251) and tiles 23/24 into adjacent empty tiles as 23.
		int count;
		// Repeats full passes until one adds nothing. Cells filled right or down are revisited in
		// the same pass and spread at once, while spreading left or up needs another pass. In the
		// end every 0 cell that is four-way connected to a seed becomes 23, and the loop stops
		// because each pass uses up 0 cells.
		for (count = 1; count > 0;) {
			count = 0;
			for (int x = 0; x < tileGrid.length; x++)
				for (int y = 0; y < tileGrid[0].length; y++)
					if (tileGrid[x][y] >= 251 || tileGrid[x][y] == 23 || tileGrid[x][y] == 24) {
						if (y + 1 < tileGrid[0].length && tileGrid[x][y + 1] == 0) {
							tileGrid[x][y + 1] = 23;
							count++;
						}
						if (x + 1 < tileGrid.length && tileGrid[x + 1][y] == 0) {
							tileGrid[x + 1][y] = 23;
							count++;
						}
						if (y - 1 >= 0 && tileGrid[x][y - 1] == 0) {
							tileGrid[x][y - 1] = 23;
							count++;
						}
						if (x - 1 >= 0 && tileGrid[x - 1][y] == 0) {
							tileGrid[x - 1][y] = 23;
							count++;
						}
					}
		}

		// Both grids are static and recreated at the map's size, so any earlier level's data is
		// dropped here.
		path = null;
		path = new byte[tileGrid.length][tileGrid[0].length];
		distanceSteps = null;
		distanceSteps = new int[tileGrid.length][tileGrid[0].length];
		// Only cells still 0 after the fill start at 100000. Markers are cleared to 0 only later,
		// so marker cells start at 0.
		for (int x = 0; x < distanceSteps.length; x++) {
			for (int y = 0; y < distanceSteps[0].length; y++) {
				distanceSteps[x][y] = 0;
				if (tileGrid[x][y] == 0)
					distanceSteps[x][y] = ArrayUtil.WALL;
			}

		}
		// Each 254 marker is stored as an {x, y} pair and its cell cleared. The array grows one
		// row at a time, and with no such marker it keeps its one initial row of zeros.
		spawnablePoints = new int[1][2];
		count = 0;
		for (int x = 0; x < tileGrid.length; x++) { // marker 254
			for (int y = 0; y < tileGrid[0].length; y++) {
				if (tileGrid[x][y] == 254) {
					if (count >= spawnablePoints.length) {
						spawnablePoints = ArrayUtil.grow(spawnablePoints, spawnablePoints.length + 1, true);
					}
					spawnablePoints[count][0] = x;
					spawnablePoints[count][1] = y;
					tileGrid[x][y] = 0;
					count++;
				}
			}

		}
		enemyStarts = new int[1][2];
		count = 0;
		// Marker 253 cells end up as tile 65, which the final pass below turns into distance 0.
		for (int x = 0; x < tileGrid.length; x++) { // marker 253, becomes tile 65
			for (int y = 0; y < tileGrid[0].length; y++) {
				if (tileGrid[x][y] == 253) {
					if (count >= enemyStarts.length) {
						enemyStarts = ArrayUtil.grow(enemyStarts, enemyStarts.length + 1, true);
					}
					enemyStarts[count][0] = x;
					enemyStarts[count][1] = y;
					tileGrid[x][y] = 0;
					tileGrid[x][y] = 65;
					count++;
				}
			}

		}
		// Shrinks the list to the count points actually found; the same is done for markers 252 and
		// 251.
		enemyStarts = ArrayUtil.trim(enemyStarts, count);
		itemSlots = new int[1][2];
		count = 0;
		for (int x = 0; x < tileGrid.length; x++) { // marker 252
			for (int y = 0; y < tileGrid[0].length; y++) {
				if (tileGrid[x][y] == 252) {
					if (count >= itemSlots.length) {
						itemSlots = ArrayUtil.grow(itemSlots, itemSlots.length + 1, true);
					}
					itemSlots[count][0] = x;
					itemSlots[count][1] = y;
					tileGrid[x][y] = 0;
					count++;
				}
			}

		}
		itemSlots = ArrayUtil.trim(itemSlots, count);
		bonusSlots = new int[1][2];
		count = 0;
		for (int x = 0; x < tileGrid.length; x++) { // marker 251
			for (int y = 0; y < tileGrid[0].length; y++)
				if (tileGrid[x][y] == 251) {
					if (count >= bonusSlots.length) {
						bonusSlots = ArrayUtil.grow(bonusSlots, bonusSlots.length + 1, true);
					}
					bonusSlots[count][0] = x;
					bonusSlots[count][1] = y;
					tileGrid[x][y] = 0;
					count++;

				}
		}

		bonusSlots = ArrayUtil.trim(bonusSlots, count);
		mapWidth = distanceSteps.length;
		mapHeight = distanceSteps[0].length;
		// Final pass: cells holding tile 65 become 0, cells that isCellClear rejects become
		// 100000, all others keep their earlier value, and every path entry is cleared.
		for (int x = 0; x < distanceSteps.length; x++) {
			for (int y = 0; y < distanceSteps[0].length; y++) {
				if (tileGrid[x][y] == 65) {
					distanceSteps[x][y] = 0;
				} else if (!isCellClear(x, y, 0)) {
					distanceSteps[x][y] = ArrayUtil.WALL;
				}
				path[x][y] = 0;
			}

		}

	}

	// ---- Minimap buffer -----------------------------------------------------

	/** Allocates the minimap pixel buffer so the map fits into about 3/8 of the screen. */
	private final void initTileBuffer() {

		// Grows the per-cell pixel size while the map still fits in 3/8 of each screen side. A
		// 40x30 map on a 240x320 screen has limits of 90 and 120: size 2 fits (80, 60), size 3
		// does not (120 > 90), so minimapScale is 2 and the buffer holds 40*30*4 = 4800 values. Size 1
		// is used even when the map is larger than the limit.
		cellCols = tileGrid.length;
		cellRows = tileGrid[0].length;
		minimapScale = 1;
		while ((minimapScale + 1) * cellCols <= (screenWidth >> 2) + (screenWidth >> 3)
				&& (minimapScale + 1) * cellRows <= (screenHeight >> 2) + (screenHeight >> 3)) {
			minimapScale++;

		}
		minimapPixels = new int[cellCols * cellRows * minimapScale * minimapScale];
		for (int j = 0; j < minimapPixels.length; j++) {
			minimapPixels[j] = emptyColor;
		}

	}

	// ---- Asset loading ------------------------------------------------------

	/**
	 * Loads the unit and tile tables using the unit tile size; the current tile size is
	 * restored afterwards. With keepLoaded set, tables already present are kept.
	 */
	final void loadSpriteSheets(boolean keepLoaded) {
		int savedWidth;
		int savedHeight;
		// The tables are converted while the static tile size holds the unit tile size. Callers
		// get their own size back at the end.
		savedWidth = tileWidth;
		savedHeight = tileHeight;
		tileWidth = tileCellWidth;
		tileHeight = tileCellHeight;
		if (!keepLoaded)
			animFrames = null;
		if (animFrames == null) {
			animFrames = renderer.loadTable("mua.png", true);
			// Copies column 1 over every later column, so all entries share the first entry's
			// values.
			if (pathReady) {
				for (int k = 2; k < animFrames[0].length; k++)
					for (int row = 0; row < animFrames.length; row++)
						animFrames[row][k] = animFrames[row][1];

			}
			convertTable(animFrames, 1, true);
			convertTable(animFrames, 2, false);
			animParts = renderer.loadTable("ca.png", false);
			// Each pass inserts a row at index row, so the table grows during the loop. The two rows
			// before each new row are converted; rows 0 and 1 first, then the next row is 5.
			for (int row = 2; row < animParts.length; row += 3) {
				animParts = ArrayUtil.insertRow(animParts, row);
				convertTable(animParts, row - 2, true);
				convertTable(animParts, row - 1, false);
			}

			unitProps = renderer.loadTable("cu2.png", false);
			// For mode 2 rows 4 and 5 are converted inside the loop on every pass. Modes 1 and 4
			// convert them once after the four rows are inserted, and other modes do not convert
			// them.
			for (int row = 0; row < 4; row++) {
				unitProps = ArrayUtil.insertRow(unitProps, row);
				if (screenMode == 2) {
					convertTable(unitProps, 4, true);
					convertTable(unitProps, 5, false);
				}
			}

			if (screenMode == 1 || screenMode == 4) {
				convertTable(unitProps, 4, true);
				convertTable(unitProps, 5, false);
			}

			// The tile properties load in the same step, so with keepLoaded and existing tables
			// they are not reloaded either.
			loadTileProps();
		}
		tileWidth = savedWidth;
		tileHeight = savedHeight;
	}

	/** Loads the tile property table; tiles whose image is missing fall back to another tile. */
	private void loadTileProps() {
		tileProps = renderer.loadTable("cc2_0.png", false);
		for (int row = 0; row < 4; row++) {
			tileProps = ArrayUtil.insertRow(tileProps, row);
			if (screenMode == 2) {
				convertTable(tileProps, 4, true);
				convertTable(tileProps, 5, false);
			}
		}
		if (screenMode == 1 || screenMode == 4) {
			convertTable(tileProps, 4, true);
			convertTable(tileProps, 5, false);
		}
		// A zero or negative size means the image file is absent, and that tile is redirected by
		// replaceTile. The checks run in a fixed order, so 19 and 20 are handled before 20 is
		// pointed at 18.
		if (GameEngine.resources.getSize("c3.png") <= 0)
			replaceTile(tileProps, 3, 20);
		if (GameEngine.resources.getSize("c4.png") <= 0)
			replaceTile(tileProps, 4, 20);
		if (GameEngine.resources.getSize("c16.png") <= 0)
			replaceTile(tileProps, 16, 13);
		if (GameEngine.resources.getSize("c17.png") <= 0)
			replaceTile(tileProps, 17, 19);
		if (GameEngine.resources.getSize("c19.png") <= 0)
			replaceTile(tileProps, 19, 20);
		if (GameEngine.resources.getSize("c20.png") <= 0)
			replaceTile(tileProps, 20, 18);
		if (GameEngine.resources.getSize("c21.png") <= 0)
			replaceTile(tileProps, 21, 19);
		if (GameEngine.resources.getSize("c22.png") <= 0)
			replaceTile(tileProps, 22, 13);

	}

	/** Opens the menu screen for the given string table. */
	private void enterState(String screenLabel) {

		// "st1" swaps the image cache and "st0" releases resources before the menu is built.
		// Setting state to 0 makes updateState drive menu scrolling.
		if (screenLabel.equals("st1")) {
			swapImageCache(true);
		}
		soundsBlocked = false;
		if (screenLabel.equals("st0")) {
			releaseLevel();
		}
		dialog = new MenuScreen((short) screenWidth, (short) screenHeight, screenLabel, this);
		gameState = 0;
		// Only before entities are loaded or right after a reset: "st0" is preset to currentMenu 1
		// with cursor 0 instead of calling buildItems(), while other labels call buildItems().
		if (!assetsLoaded || fastForward) {
			if (screenLabel.equals("st0")) {
				dialog.currentMenu = 1;
				dialog.cursor = 0;
				return;
			}
			dialog.buildItems();
		}
	}

	// ---- Save data ----------------------------------------------------------

	/**
	 * Restores settings and progress from the saved state. The block is only valid when
	 * byte 20 is 31; the fields are read in a fixed order starting at offset 30.
	 */
	private void restoreSaveData() {
		if (GameEngine.data[20] != 31) {
			return;
		}
		try {
			levelIndex = GameEngine.data[21];
			levelReached = GameEngine.data[22];
			quietModeSetting = GameEngine.data[23] != 0;
			musicVolumeStep = GameEngine.data[24];
			// The stored step is scaled by ten, so step 7 gives volume 70.
			SoundPlayer.volume = musicVolumeStep * 10;
			SoundPlayer.apply();
			detailLevel = GameEngine.data[25];
			effectsOn = GameEngine.data[26] != 0;
			// From offset 30 renderer reads values one after another. The field order here must
			// match the order in which they were written.
			renderer.buffer = GameEngine.data;
			renderer.position = 30;
			marginX = renderer.readShort();
			marginY = renderer.readShort();
			cameraLookAhead = renderer.readByte();
			levelPlays = renderer.readBytes();
			bestScores = renderer.readShorts();
			recordDates = renderer.readByteRows();
		} catch (Exception e) {
		}
	}

	// ---- Engine setup -------------------------------------------------------

	/** Allocates shared resources, the reciprocal table and the string tables. */
	private final void initResources() {
		ArrayUtil.reset();
		resetCaches();
		// fixedScaleSize must be set before this call; fixedScale[3], for example, becomes 21845.
		fixedScale = new int[fixedScaleSize];
		for (int i = 1; i < fixedScale.length; i++) { // reciprocal table for fast division
			fixedScale[i] = 65536 / i;
		}
		// renderer is created once and reused, and every loader below depends on it.
		if (renderer == null) {
			renderer = new ArrayUtil(this, textFont);
		}
		try {
			strings = renderer.loadStrings(GameEngine.resources.readStringTable("tm.png"), true);
			st1Text = renderer.loadStrings(GameEngine.resources.readStringTable("st1"), true);
			st0Text = renderer.loadStrings(GameEngine.resources.readStringTable("st0"), true);
		} catch (Exception e) {
			restarting = false;
		}
	}

	/** Loads the menu images once; if any image other than m4 is missing, none are used. */
	private void loadMenuImages() {
		// Runs at most once per instance, and only while touchUsed is set.
		if (!touchUsed || menuImagesLoaded) {
			return;
		}
		menuImagesLoaded = true;
		menuImages = new Image[9];
		boolean ok = true;
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = renderer.loadImage("m" + i + ".png", false);
			// Loading goes on after a failure. Only m4 may be missing, and otherwise menuImages
			// ends up null, so users must handle null.
			if (i != 4 && ok && menuImages[i] == null) {
				ok = false;
			}
		}
		if (!ok) {
			menuImages = null;
			return;
		}
	}

	/**
	 * Loads unit images. A negative index first picks up to three unit columns whose images
	 * exist, maps the remaining columns onto them and drops images that are no longer needed;
	 * -1 then loads all needed images, any other index only that image.
	 */
	private final void loadUnitImages(int newIndex) {
		// 1 when animParts has more than three rows; then a column counts only if both images
		// named by rows length-2 and length-3 exist. Otherwise the image named by the last row is
		// enough.
		byte imageMode = (byte) (animParts.length > 3 ? 1 : 2);
		boolean[] needed = null;
		if (newIndex < 0) {
			int[] cols = new int[animFrames[0].length];
			int count = 0;
			needed = new boolean[unitMax];
			for (int i = 0; i < needed.length; i++) {
				needed[i] = false;
			}
			int found = 0;
			// The first three tries pick random columns from 1 to n-1, and later ones walk columns
			// 1, 2, ... in order, stopping once three are found. With 5 columns, k = 4 to 7 gives
			// columns 1 to 4. A random column can be counted more than once.
			for (int k = 1; k < 3 + animFrames[0].length && found < 3; k++) {
				int col;
				if (k <= 3) {
					col = 1 + nextRandom(animFrames[0].length - 1);
				} else
					col = k - 3;
				if (imageMode == 1) {
					if (GameEngine.resources.getSize("u" + animFrames[animFrames.length - 2][col] + ".png") > 0
							&& GameEngine.resources.getSize("u" + animFrames[animFrames.length - 3][col] + ".png") > 0) {
						needed[animFrames[animFrames.length - 2][col]] = true;
						needed[animFrames[animFrames.length - 3][col]] = true;
						found++;
						cols[count] = col;
						count++;
					}
				} else {
					if (GameEngine.resources.getSize("u" + animFrames[animFrames.length - 1][col] + ".png") > 0) {
						needed[animFrames[animFrames.length - 1][col]] = true;
						found++;
						cols[count] = col;
						count++;
					}
				}
			}

			// Images 0, 23 and 24 are always kept. needed has unitMax entries, so every image
			// number in the table must be below unitMax.
			needed[24] = true;
			needed[23] = true;
			needed[0] = true;
			int next = 0;
			// A column col that equals none of cols[1..] gets all rows except the last three copied
			// from cols[next]. next cycles over the count columns found, so with count 2 the
			// copies alternate between cols[0] and cols[1].
			for (int col = 1; col < animFrames[0].length; col++) {
				for (int slot = 1; slot < cols.length; slot++)
					if (cols[slot] == col)
						break;
					else if (slot == cols.length - 1) {
						for (int row = 0; row < animFrames.length - 3; row++) {
							animFrames[row][col] = animFrames[row][cols[next]];
						}
						if (++next >= count) {
							next = 0;
						}
					}
			}

		}

		if (unitImages == null) {
			unitImages = new Image[unitMax];
		}
		// Images that are no longer needed are dropped so their memory can be freed.
		if (needed != null)
			for (int i = 0; i < unitImages.length; i++) {
				if (!needed[i])
					unitImages[i] = null;
			}
		for (int i = 0; i < unitImages.length; i++) {
			if (needed != null && !needed[i]) {
				unitImages[i] = null;
				continue;
			}
			// -1 loads every needed image and a non-negative index loads only that one. Any other
			// negative index only remaps and drops images.
			if (!(newIndex == -1 || newIndex == i)) {
				continue;
			}
			if (unitImages[i] == null) {
				unitImages[i] = renderer.loadImage("u" + i + ".png", false);
			}
			if (unitImages[i] == null) {
				unitImages[i] = renderer.loadImage("u" + i + ".png", false);
			}
		}

	}

	// ---- Level lifecycle ----------------------------------------------------

	/** Resets the per-level selection and cursor state before a level starts. */
	private void resetGameState() {
		forcedJumps = -1;
		savedIndices = null;
		loadedIndices = null;
		newRecord = false;

		if (drawList == null) {
			drawList = new short[100][3];
		}
		lifeFlashTicks[0] = lifeFlashTicks[1] = 0;
		minimapSize = 0;
		minimapPixels = null;

		// With reloadRequested both counts keep their value if it is at least 2. Otherwise they
		// are set to 2, so a count of 1 always becomes 2.
		if (lives[0] < 2 || !reloadRequested)
			lives[0] = 2;
		if (lives[1] < 2 || !reloadRequested)
			lives[1] = 2;

		eliminatedPlayer = -1;

		activeCount = 0;
		endSequenceState[0] = endSequenceState[1] = -1;
		actorsFrozen = false;
		enemiesHidden = false;
		dragActive = false;
		resetScores();
		clearRoundState(!reloadRequested);
	}

	/** Per-frame update: 0 = menu, 1 = idle, 2 = playing. */
	private final void updateState() {
		// Mirrors quietModeSetting into the static quietMode each frame.
		if (quietModeSetting != quietMode) {
			quietMode = quietModeSetting;
		}
		switch (gameState) {
			case 0 :
				dialog.updateScroll();
				break;
			case 1 :
				break;
			// Playing updates the turn and then rebuilds the draw list, then falls into default
			// and returns.
			case 2 :
				updateTurn();
				buildDrawList();
			default :
				return;
		}

	}

	/** Loads the background image used as the level backdrop. */
	private final void loadBackground() {
		linkIcon = renderer.loadImage("b.png", false);
	}

	/**
	 * Sends queued key releases and scrolls the view by dragging; horizontal scrolling wraps
	 * around the map width.
	 */
	private void processHeldKeys() {
		if (actionCooldown > 0) {
			actionCooldown--;
		}
		for (int i = 0; i < heldKeys.length; i++) {
			if (heldKeys[i] != 0) {
				keyReleased(heldKeys[i]);
				heldKeys[i] = 0;
			}
		}

		if (pointerSupported && freeLook) {
			// A hold anywhere on screen moves the drag anchor to pressX/pressY.
			if (isPressedIn(0, 0, screenWidth, screenHeight)) {
				lastX = pressX;
				lastY = pressY;
			}
			if (isTouchIn(0, 0, screenWidth, screenHeight)) {
				// The drag delta is scaled by 5/8 because the shift applies after the
				// multiplication, so a 16-pixel drag moves the view 10 pixels. The anchor then
				// follows the touch.
				offsetX = (lastX - touchX) * 5 >> 3;
				cameraX += offsetX;
				lastX = touchX;
				offsetY = (lastY - touchY) * 5 >> 3;
				cameraY += offsetY;
				lastY = touchY;
			} else {
				// Without a touch the last offset is passed through clampStep and keeps moving the
				// view.
				offsetX = clampStep((short) offsetX, screenMode);
				cameraX += offsetX;
				offsetY = clampStep((short) offsetY, screenMode);
				cameraY += offsetY;
			}
			// Only the horizontal position wraps, one map width per step. On a 50-column map with
			// 16-pixel tiles (800 pixels), -810 becomes -10.
			if (cameraX < -(distanceSteps.length * tileWidth))
				cameraX += distanceSteps.length * tileWidth;
			if (cameraX > distanceSteps.length * tileWidth)
				cameraX -= distanceSteps.length * tileWidth;
		}
	}

	/** Fills one map cell of the minimap buffer; drawMode 31 picks the colour from the tile's properties. */
	private void fillTileCell(int x, int y, int drawMode) {
		if (drawMode == 31) {
			int tile = tileGrid[x][y], color = emptyColor;
			// Row 7 values 1, 2 and 3 (and anything above 3) choose colorMid, colorHigh or spawnColor.
			// Otherwise a non-zero row 6 chooses colorShade, and else the background emptyColor stays.
			switch (tileProps[7][tile]) {
				case 1 :
					color = colorMid;
					break;
				case 2 :
					color = colorHigh;
					break;
				case 3 :
					color = spawnColor;
					break;
				default :
					if (tileProps[7][tile] > 3) {
						color = spawnColor;
						break;
					}
					if (tileProps[6][tile] != 0) {
						color = colorShade;
						break;
					}
					break;
			}

			drawMode = color;
		}
		// Writes a minimapScale by minimapScale block. With cellCols 40, minimapScale 2, x 3, y 1, i 1 and j
		// 0 the index is (40*2 + 3)*2 + 1 = 167, which is row 2 (of width 80) at column 7.
		for (int i = 0; i < minimapScale; i++) {
			for (int j = 0; j < minimapScale; j++) {
				minimapPixels[(cellCols * (minimapScale * y + j) + x) * minimapScale + i] = drawMode;
			}

		}
	}

	/** Tints a tile image with the level colour and updates its table entry to the new image bounds. */
	private void tintTile(int originalIndex) {
		// The last row of tileProps names the image slot that the tinted result replaces.
		short newIndex = tileProps[tileProps.length - 1][originalIndex];
		// The tint colour comes from the first column of bgColor rows 0 to 2, or from zeros
		// when the level has no overlay set.
		int tintColor = ArrayUtil.rgb(bgColor == null ? 0 : (int) bgColor[0][0],
				bgColor == null ? 0 : (int) bgColor[1][0], bgColor == null ? 0 : (int) bgColor[2][0]);
		tileImages[newIndex] = ArrayUtil.tint(tileImages[newIndex], tileProps[0][originalIndex],
				tileProps[1][originalIndex], tileProps[2][originalIndex], tileProps[3][originalIndex], tileWidth,
				tileHeight, tintColor);
		// After tinting, the entry covers the whole new image. For a 40x30 image in mode 1, row 4
		// becomes 8 and row 5 becomes -10; mode 2 gives 5 in row 4. Row 6 is set to 17, so
		// fillTileCell colours the tile colorShade unless row 7 is 1 or more.
		tileProps[0][originalIndex] = tileProps[1][originalIndex] = 0;
		tileProps[2][originalIndex] = (short) tileImages[newIndex].getWidth();
		tileProps[3][originalIndex] = (short) tileImages[newIndex].getHeight();
		if (screenMode == 1 || screenMode >= 3) {
			tileProps[4][originalIndex] = (short) (tileImages[newIndex].getWidth() / 5);
		}
		if (screenMode == 2) {
			tileProps[4][originalIndex] = (short) (tileImages[newIndex].getWidth() / 8);
		}
		tileProps[5][originalIndex] = (short) -(tileImages[newIndex].getHeight() / 3);
		tileProps[6][originalIndex] = 17;
	}

	/** Sets the menu's detail text from row 5 of the message table (null when out of range). */
	private void showText(int index, boolean highlight) {
		if (dialog != null) {
			if (index >= 0 && index < strings[5].length) {
				dialog.detailText = strings[5][index];
			} else {
				dialog.detailText = null;
			}
			// Highlighting waits for a frame and then pauses 7 ms, so the new text can appear
			// before the caller goes on.
			if (highlight) {
				waitForFrame();
				try {
					Thread.sleep(7);
				} catch (Exception e) {
				}
			}
		}
	}

	// ---- Timing / frame limiting --------------------------------------------

	/** Sleeps in 8 ms steps until the frame time is used up; stops early when pressedKey becomes 0. */
	private final void throttleFrame(boolean menuMode, long frameBudget) {
		if (!menuMode) {
			return;
		}
		// The first call only latches the frame state: it copies pressedKey into lastPaintedKey, sets
		// frameSkip to 2 and returns without sleeping.
		if (!frameLatched) {
			lastPaintedKey = pressedKey;
			frameLatched = true;
			frameSkip = 2;
			return;
		}

		// A budget of 0 means 50 ms.
		if (frameBudget == 0) {
			frameBudget = 50;
		}
		if (frameEndTime - frameStartTime < frameBudget) {
			try {
				// The shift applies after the subtraction, so the leftover time is split into 8 ms
				// sleeps. With a 50 ms budget and 18 ms used, 32 >> 3 gives 4 sleeps, and any
				// remainder under 8 ms is dropped.
				long steps = frameBudget - (frameEndTime - frameStartTime) >> 3;
				for (int i = 0; i < steps; i++) {
					Thread.sleep(8);
					// pressedKey is checked after every sleep, so setting it to 0 elsewhere ends the
					// wait within about 8 ms.
					if (pressedKey == 0) {
						break;
					}
				}

			} catch (Exception ignored) {
			}
		}
	}


    /*
     * Runs a game screen's drawing and input work: timed waves of animated sprites read from resource
     * tables, a heads-up display with counters, life icons and a sliding mini map, touch button
     * overlays, and a menu frame whose corner images slide away. Touches and holds inside screen
     * regions become key codes through addKey. loadLevel shares state with the per-frame drawing code
     * through the sprites, dotCount and redraw fields. It keeps loading the next wave until a frame
     * leaves redraw false, meaning no moving sprite is still on screen. Image slots can be released
     * and later reloaded through a recorded index list.
     */

	/**
	 * Returns true only while cooldown was positive, taking one off per call; a reset call zeroes
	 * cooldown and selectedIndex first, so it always returns false.
	 */
	private final boolean tickCountdown(boolean reset) {
		boolean counting = false;
		if (reset) {
			cooldown = 0;
			selectedIndex = 0;
		}
		if (cooldown > 0) {
			cooldown--;
			counting = true;
		}
		return counting;
	}

	// When collecting, records the indexed images that are loaded and releases them;
	// otherwise reloads the recorded images.
	private void processImageSlots(boolean collect,
			Image[] images, byte[] indices,
			boolean fullReload) {
		if (images != null) {
			int i;
			if (collect) {
				// The first collect call counts matching loaded slots and then fills an array of
				// exactly that size; later collect calls only release slots without recording them
				// again.
				if (loadedIndices == null) {
					int loadedCount = 0;
					for (i = 0; i < images.length; i++) {
						for (int k = 0; k < indices.length; k++)
							if ((images[i] != null)
									&& (i == indices[k]))
								loadedCount++;
					}
					loadedIndices = new byte[loadedCount];
					int recorded = 0;
					for (i = 0; i < images.length; i++) {
						for (int k = 0; k < indices.length; k++)
							if ((images[i] != null)
									&& (i == indices[k])) {
								loadedIndices[(recorded++)] = ((byte) i);
								images[i] = null;
							}
					}
				} else {
					for (i = 0; i < images.length; i++) {
						for (int k = 0; k < indices.length; k++)
							if ((images[i] != null)
									&& (i == indices[k])) {
								images[i] = null;
							}
					}
				}
			} else {
				// The reload branch walks loadedIndices, so it needs an earlier collect call to
				// have set it; it also drops the current dialog.
				dialog = null;
				for (i = 0; i < loadedIndices.length; i++)
					if (fullReload)
						preload(loadedIndices[i]);
					else
						loadUnitImages(loadedIndices[i]);
			}
		}
	}

	private void swapImageCache(boolean collect) {
		// Lends savedIndices to processImageSlots as its record, then stores the result back and
		// clears loadedIndices so other callers start without a record.
		loadedIndices = savedIndices;
		processImageSlots(collect, tileImages, swappableImages, true);
		savedIndices = loadedIndices;
		loadedIndices = null;
	}

	private final void playQueuedSounds() {
		// soundsBlocked is kept only in state 2 or while a dialog other than "st0" is shown.
		if ((gameState != 2)
				&& ((dialog == null) || (dialog.screenId.equals("st0"))))
			soundsBlocked = false;
		int triggered = 0;
		// Scans from the highest index down, and only the first positive entry met may call
		// playSound. Entries 3 and 4 always may; others need both 3 and 4 empty. Example: only
		// pendingSounds[5] = 1 gives playSound(5).
		for (int j = pendingSounds.length - 1; j >= 0; j--) {
			if (pendingSounds[j] <= 0)
				continue;
			if ((!(soundsBlocked)) && (musicOn) && (triggered == 0)
					&& ((!(quietMode)) || (j == 3) || (j == 4))) {
				if ((j == 3) || (j == 4) || ((pendingSounds[3] == 0) && (pendingSounds[4] == 0)))
					if ((j != 10) || (dialog == null)
							|| (dialog.screenId.equals("st1")))
						playSound(j);
				// Triggering entry 3 or 4 sets soundsBlocked, which blocks further triggers until it is
				// cleared at the top of a later call.
				if ((j == 3) || (j == 4))
					soundsBlocked = true;
				triggered = 1;
			}
			pendingSounds[j] = 0;
		}
		if (alertCount > 0) {
			if (vibrationOn)
				requestLongVibration();
			alertCount = 0;
		}
	}

	/**
	 * Switches gameState to 3 for the whole loading loop and restores the previous value
	 * afterwards, even when an exception is swallowed.
	 */
	private void loadLevel(boolean withUnits) {
		tileWidth = tileCellWidth;
		tileHeight = tileCellHeight;
		byte level = levelIndex;
		int wave = 0;
		redraw = true;
		short previousState = gameState;
		gameState = 3;
		try {
			cmImage = renderer.loadImage("cm1.png", false);
			if (loadLevelSprites(level, 0)) {
				if (withUnits) {
					loadSpriteSheets(true);
					loadUnitImages(0);
					loadUnitImages(1);
					loadUnitImages(2);
				}
				pressedKey = 0;
				// With cancelKey 0 this loop never runs. Otherwise it resets pressedKey and
				// waits a frame each pass, and only ends when pressedKey equals cancelKey at
				// the recheck, or when the waves run out.
				while ((redraw) && (pressedKey != cancelKey)) {
					pressedKey = 0;
					try {
						Thread.sleep(7L);
					} catch (Exception e) {
					}
					waitForFrame();
					// A frame that left redraw false means every moving sprite has left the
					// screen. Once the dot counter is also down to 1, the next wave is loaded; a
					// missing wave ends the loop.
					if ((!(redraw)) && (dotCount[0] <= 1)) {
						wave++;
						if (loadLevelSprites(level, wave) == false)
							break;
					} else {
						redraw = true;
					}
				}
			}
		} catch (Exception e) {
		}
		// Releases the wave data and image, so drawLoadingScreen must not run after this returns.
		pressedKey = 0;
		gameState = previousState;
		sprites = null;
		redraw = false;
		dotCount = null;
		cmImage = null;
	}

	private boolean loadLevelSprites(int level, int wave) {
		short[][] table;
		// The count of tables is probed once and cached: names from "ll0.png" upward are counted
		// until one has size 1 or less, up to 20.
		if (levelTotal == 0) {
			for (int i = 0; (i < 20)
					&& (GameEngine.resources.getSize(new StringBuffer()
							.append("ll")
							.append(i)
							.append(".png").toString()) > 1); i++)
				levelTotal += 1;
		}
		if (levelTotal <= 0)
			return false;
		// Wraps the level by repeated subtraction; with 3 tables, level 7 becomes 4 and then 1.
		while (level >= levelTotal)
			level -= levelTotal;
		if ((table = renderer.loadTable(new StringBuffer().append("ll")
				.append(level).append(".png").toString(), false)) == null)
			return false;
		short lastWave = 0;
		// Row 9 holds each entry's wave number. Only that wave's entries have their positions
		// scaled by 30 and 10 and their jitter ranges by 10.
		for (int k = 0; k < table[0].length; k++)
			if (wave == table[9][k]) {
				table[0][k] *= 30;
				table[1][k] *= 10;
				table[4][k] *= 10;
				table[5][k] *= 10;
				if (table[9][k] > lastWave)
					lastWave = table[9][k];
			}
		// No entry matched a positive wave; wave 0 always passes this test.
		if (lastWave < wave)
			return false;
		redraw = true;
		int spriteCount = 0;
		// Row 3 is the copy count of each entry, summed over all entries to size the sprite array.
		for (int n = 0; n < table[3].length; n++)
			spriteCount += table[3][n];
		sprites = new short[spriteCount][10];
		int spriteIndex = 0;
		for (int entry = 0; entry < table[0].length; entry++) {
			if (wave != table[9][entry])
				continue;
			for (int copy = 0; copy < table[3][entry]; copy++) {
				// Each copy gets the base position plus a jitter of randomInt(range) minus half
				// the range, centred on the base. The result is converted from a 240 by 320 layout
				// to the screen by renderer.scale.
				sprites[spriteIndex][0] = ((short) renderer.scale(table[0][entry]
						+ ((table[4][entry] <= 0) ? 0 : randomInt(table[4][entry])
								- (table[4][entry] >> 1)), 240, screenWidth));
				sprites[spriteIndex][1] = ((short) renderer.scale(table[1][entry]
						+ ((table[5][entry] <= 0) ? 0 : randomInt(table[5][entry])
								- (table[5][entry] >> 1)), 320,
						screenHeight));
				sprites[spriteIndex][2] = 0;
				sprites[spriteIndex][3] = table[10][entry];
				sprites[spriteIndex][4] = 0;
				sprites[spriteIndex][5] = table[2][entry];
				sprites[spriteIndex][6] = 0;
				// A zero in row 8 takes row 7 as a fixed bounce velocity; otherwise a random value
				// below it is used, or 0 when row 7 is not positive.
				sprites[spriteIndex][7] = ((short) scaleY((table[8][entry] == 0) ? table[7][entry]
						: (table[7][entry] <= 0) ? 0 : randomInt(table[7][entry])));
				sprites[spriteIndex][8] = table[6][entry];
				sprites[spriteIndex][9] = 1;
				spriteIndex++;
			}
		}
		// Passes the number of "." glyphs that fit in half the screen width to the counter that
		// drawLoadingScreen steps.
		dotCount = ArrayUtil.createPulse(1,
				(screenWidth >> 1) / font.stringWidth("."), 2, 1, false, 1);
		return true;
	}

	private void animateSprite(Graphics g, int index) {
		int offsetX = 0;
		int offsetY = 0;
		// Both offsets are always zero here, so the camera is reset and the offset terms drop out
		// of the positions below.
		this.cameraX = offsetX;
		this.cameraY = offsetY;
		short track = sprites[index][3];
		short anim = sprites[index][5];
		// The column into animParts is the animation's base plus the track start plus the current
		// frame. Column entries come in triples of dx, dy and sprite id, ending at a zero id.
		int column = animFrames[0][anim] + animFrames[(track + 0)][anim]
				+ sprites[index][4];
		short frameCount = animFrames[(track + 1)][anim];
		for (int i = 0; (i < animParts.length)
				&& (animParts[(i + 2)][column] != 0); i += 3) {
			int drawX = sprites[index][0] + animParts[(i + 0)][column] - this.cameraX
					+ offsetX + (Math.abs(offsetY) >> 1) * -1 + offsetX;
			int drawY = sprites[index][1] - animParts[(i + 1)][column]
					- this.cameraY + offsetY - sprites[index][2];
			drawSprite(g, -animParts[(i + 2)][column], drawX, drawY);
		}
		sprites[index][4]++;
		if (sprites[index][4] >= frameCount)
			sprites[index][4] = 0;
		// Moves horizontally by the animation's step times the sprite's multiplier every frame.
		sprites[index][0] += animFrames[3][sprites[index][5]]
				* sprites[index][8];
		// vertical bounce
		if (sprites[index][7] != 0) {
			int liftStep = tileHeight >> 3;
			if (sprites[index][2] == 0) {
				sprites[index][2] = 1;
				sprites[index][9] = sprites[index][7];
			}
			if ((sprites[index][2] == 0) && (sprites[index][9] < -2)) {
				sprites[index][2] = 1;
				sprites[index][9] = ((short) (-1 + (Math
						.abs(sprites[index][9]) >> 1)));
			}
			if (sprites[index][2] != 0) {
				// Lift rises by velocity times tileHeight/8 while velocity drops by one, and it is
				// clamped at 0 so the next call starts a new bounce. Example: velocity 3 with
				// tileHeight 16 gives lifts 6, 10, 12, 12, 10, 6, 0.
				sprites[index][2] += sprites[index][9] * liftStep;
				sprites[index][9]--;
				if (sprites[index][2] < 0)
					sprites[index][2] = 0;
			}
		}
		// Returns without setting redraw once the sprite has passed the edge it is moving toward.
		// A zero multiplier also returns, so a stationary sprite never keeps loading going.
		if (((sprites[index][8] <= 0)
				|| (sprites[index][0] - animFrames[1][anim] >= screenWidth))
				&& ((sprites[index][8] >= 0)
						|| (sprites[index][0] + animFrames[1][anim] <= 0)))
			return;
		redraw = true;
	}

	private void drawLoadingScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		ArrayUtil.updatePulse(dotCount);
		String dots = "";
		for (int i = 0; i < dotCount[0] - 1; i++)
			dots = new StringBuffer().append(dots).append(".").toString();
		font.drawString(g, dots, (screenWidth >> 1) - (font.stringWidth(dots) >> 1),
				screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		font.drawString(g, dots, (screenWidth >> 1) - (font.stringWidth(dots) >> 1), 0
				- font.getHeight() + font.glyphMetrics[font.glyphIndex(46)][3], Graphics.TOP | Graphics.LEFT);
		// Cleared before the sprites are drawn, so it ends true only if some moving sprite is
		// still on screen.
		redraw = false;
		for (int i = 0; i < sprites.length; i++)
			animateSprite(g, i);
		renderer.drawSoftKey(g, cmImage, screenWidth, screenHeight, 9, true,
				1);
		if (isPressedIn(0, 0, screenWidth, screenHeight))
			addKey(22);
	}

	private int getPlayerIndex() {
		return 0 + ((twoPlayer) && (localSide == 1) ? 1 : 0);
	}

	private int getTurnIndex() {
		if (eliminatedPlayer >= 0)
			return eliminatedPlayer == 0 ? 1 : 0;
		return 0 + ((twoPlayer) && (localSide == 1) ? 1 : 0);
	}

	private final void drawSlideImage(Graphics g) {
		if ((partnerLink == null) || ((!(awaitingPartner)) && (linkIconSlide <= 0)))
			return;
		if (linkIconStyle == 0)
			linkIconStyle = 1;
		// linkIconBlink cycles 0 to 4, one step per call.
		if (linkIconBlink < 4)
			linkIconBlink += 1;
		else
			linkIconBlink = 0;
		if ((linkIcon == null) || (linkIconStyle <= 0))
			return;
		int clipX = screenWidth - linkIconSlide;
		// Style 1 shows the left half of linkIcon, other styles the right half.
		// Style 2 switches back to the left half for two of every five calls.
		int sourceX = linkIconStyle == 1 ? 0 : linkIcon.getWidth() >> 1;
		if ((linkIconStyle == 2) && (linkIconBlink < 2))
			sourceX -= linkIcon.getWidth() >> 1;
		// The clip is at most half the image wide and slides in from the right edge by linkIconSlide
		// pixels. Example: linkIconSlide 10 places it at screenWidth - 10, 10 pixels wide.
		g.setClip(clipX, 0, Math.min(linkIcon.getWidth() >> 1,
				linkIconSlide), linkIcon.getHeight());
		g.drawImage(linkIcon, clipX - sourceX, 0, Graphics.TOP | Graphics.LEFT);
		// linkIconSlide grows by one per call while active, up to half the image width, and shrinks back
		// to 0 when inactive.
		if (awaitingPartner) {
			if (linkIconSlide < linkIcon.getWidth() >> 1)
				linkIconSlide += 1;
		} else if (linkIconSlide > 0)
			linkIconSlide -= 1;
	}

	// Draws a shadow sprite (74 downwards) sized to the sprite and its lift.
	private void drawShadow(Graphics g, int index, int x, int y, int lift) {
		short[][] metrics = tileProps;
		int left = x + metrics[4][index];
		int top = y + metrics[5][index];
		int bottom = top + metrics[2][index];
		int radius;
		// Radius is half the sprite width less half the lift, at least 1, so a higher sprite casts
		// a smaller shadow.
		if ((radius = (metrics[2][index] - 1 >> 1) - (lift >> 1)) < 1)
			radius = 1;
		if ((left < -radius) || (left > screenWidth + radius) || (bottom < -radius)
				|| (bottom > screenHeight + radius))
			return;
		int centerX = left + (metrics[2][index] >> 1);
		int centerY = bottom + (metrics[3][index] >> 1);
		if (metrics[7][index] > 1)
			radius -= radius >> 1;
		if (radius < 1)
			return;
		int size = radius * 3;
		int shadow = 74;
		int step = 1;
		// Picks the first shadow id from 74 downward whose width reaches three radii, stopping at
		// 70. Example: size 12 with widths 8 at 74 and 12 at 73 picks 73.
		for (; (step < 6) && (metrics[2][shadow] < size); shadow = 74 - (step - 1), step++) {
		}
		drawSprite(g, shadow, centerX, centerY);
	}

	private void drawFrameTime(Graphics g) {
		// Shows lastFrameDelta only while showFrameTime is set, and any drawing failure is ignored.
		if (showFrameTime)
			try {
				g.setClip(0, 0, screenWidth, screenHeight);
				font
						.drawString(g, new StringBuffer().append("")
								.append(lastFrameDelta).toString(), 0, font.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
			}
	}

	private short drawAnimatedCell(Graphics g, int anim,
			int track, int frame, int x, int y) {
		int base = animFrames[0][anim] + animFrames[track][anim]
				+ frame;
		for (int i = 0; (i < animParts.length)
				&& (animParts[(i + 2)][base] != 0); i += 3) {
			short spriteId = animParts[(i + 2)][base];
			// Same triple walk as animateSprite, with each part also shifted by its unitProps
			// offsets and half its unitProps height.
			drawSprite(g, -spriteId, x + animParts[(i + 0)][base]
					- unitProps[4][spriteId], y - animParts[(i + 1)][base]
					+ (unitProps[3][spriteId] >> 1) - unitProps[5][spriteId]);
		}
		// Returns the next frame, wrapped at the track length, for the caller to store.
		frame++;
		if (frame >= animFrames[(track + 1)][anim])
			frame = 0;
		return ((short) frame);
	}

	private final void drawHud(Graphics g) {
		// Per-slot counters, decremented each frame until they reach 0; while positive they add
		// lifeFlashDir icons below.
		for (int i = 0; i < lifeFlashTicks.length; i++)
			if (lifeFlashTicks[i] > 0)
				lifeFlashTicks[i] = (byte) (lifeFlashTicks[i] - 1);
		g.setClip(0, 0, screenWidth, screenHeight);
		// localSide 0 makes slot 0 the local player's, any other value slot 1; the local count is
		// drawn at the top right and the other one below it.
		font.drawString(g, new StringBuffer().append("")
				.append(scores[(localSide == 0 ? 0 : 1)]).toString(), screenWidth
				- font.stringWidth(new StringBuffer().append("")
						.append(scores[(localSide == 0 ? 0 : 1)]).toString())
				- borderSize, borderSize, Graphics.TOP | Graphics.LEFT);
		if (twoPlayer)
			font.drawString(g, new StringBuffer().append("")
					.append(scores[(localSide == 0 ? 1 : 0)]).toString(), screenWidth
					- font.stringWidth(new StringBuffer().append("")
							.append(scores[(localSide == 0 ? 1 : 0)]).toString())
					- borderSize, borderSize + font.getHeight(), Graphics.TOP | Graphics.LEFT);
		drawSprites(g);
		// Vertical start of the second player's life column: own lives plus two, times half the
		// height of sprite 56.
		int secondColumnY = (lives[(localSide == 0 ? 0 : 1)] + 2) * (tileProps[3][56] >> 1);
		int own;
		if ((actionTimers[(localSide == 0 ? 0 : 1)] > 0)
				&& ((actionTimers[(localSide == 0 ? 0 : 1)] > 25)
						|| (blinkPhase > blinkPhase >> 1))
				&& ((own = actionParams[(localSide == 0 ? 0 : 1)]) > 0))
			drawSprite(g, own, borderSize * 2
					- tileProps[4][own] + tileProps[2][56],
					borderSize - tileProps[5][own]);
		int other;
		if ((actionTimers[(localSide == 0 ? 1 : 0)] > 0)
				&& ((other = actionParams[(localSide == 0 ? 1 : 0)]) > 0))
			drawSprite(g, other, borderSize * 2
					- tileProps[4][other] + tileProps[2][56], secondColumnY
					+ borderSize - tileProps[5][other]);
		for (int k = 0; k < lives[(localSide == 0 ? 0
				: 1)]
				+ ((lifeFlashTicks[(localSide == 0 ? 0 : 1)] > 0) && (blinkPhase < 2) ? lifeFlashDir
						: (byte) 0); k++)
			drawSprite(g, 56, borderSize - tileProps[4][56],
					borderSize + k * (tileProps[3][56] >> 1)
							- tileProps[5][56]);
		if (twoPlayer)
			for (int k = 0; k < lives[(localSide == 0 ? 1
					: 0)]
					+ ((lifeFlashTicks[(localSide == 0 ? 1 : 0)] > 0) && (blinkPhase < 2) ? lifeFlashDir
							: (byte) 0); k++)
				drawSprite(g, 56, borderSize - tileProps[4][56],
						borderSize + k * (tileProps[3][56] >> 1) + secondColumnY
								- tileProps[5][56]);
		// slide the mini map in or out
		if ((minimapVisible) || (minimapSlide <= minimapSize)) {
			// Lazily set to the map's larger side in pixels; minimapSlide beyond it means the map is
			// fully off screen.
			if (minimapSize == 0)
				minimapSize = ((short) Math.max(cellCols * minimapScale, cellRows
						* minimapScale));
			// minimapSlide grows by half itself plus 3 each frame while hiding (0, 3, 7, 13, 22) and
			// shrinks the same way while showing, clamped at 0.
			minimapSlide += ((minimapSlide >> 1) + 3) * (minimapVisible ? -1 : 1);
			if (minimapSlide < 0)
				minimapSlide = 0;
		}
		if (minimapSlide <= minimapSize) {
			int mapX = screenWidth - cellCols * minimapScale;
			// Pointer states above 2 put the map at the top right, others at the bottom right;
			// minimapSlide moves it diagonally.
			int mapY = minimapCorner > 2 ? 0 : screenHeight - cellRows * minimapScale;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawRGB(minimapPixels, 0, cellCols * minimapScale, mapX
					+ minimapSlide, mapY + minimapSlide, cellCols * minimapScale, cellRows
					* minimapScale, alphaEffects);
			Agent[] units = agents;
			for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
				if (eliminatedPlayer == unitIndex)
					continue;
				g.setColor(units[unitIndex].team == 0 ? colorHigh
						: units[unitIndex].frightTimer > 0 ? colorMid : colorLow);
				g.fillRect(mapX + units[unitIndex].tileX * minimapScale
						+ minimapSlide, mapY + units[unitIndex].tileY * minimapScale + minimapSlide,
						minimapScale, minimapScale);
			}
		}
		if (minimapMoveDir != 0) {
			// States 0 and 4 are rest positions and 1 and 3 are moving between them. Case 0 falls
			// into 1 and case 4 into 3. Once the map is fully hidden, the side flips and it slides
			// back in.
			if (((minimapMoveDir <= 0) || (minimapCorner != 4))
					&& ((minimapMoveDir >= 0) || (minimapCorner != 0)))
				switch (minimapCorner) {
				case 0:
					minimapCorner = 1;
					minimapVisible = false;
				case 1:
					if (minimapSlide > minimapSize) {
						minimapVisible = true;
						minimapCorner = 4;
						minimapMoveDir = 0;
					}
					break;
				case 4:
					minimapCorner = 3;
					minimapVisible = false;
				case 3:
					if (minimapSlide > minimapSize) {
						minimapVisible = true;
						minimapCorner = 0;
						minimapMoveDir = 0;
					}
					break;
				case 2:
				}
			else if ((minimapCorner == 4) || (minimapCorner == 0))
				minimapMoveDir = 0;
		}
	}

	private void drawOverlay(Graphics g) {
		renderer.drawPanel(g, panelFresh, font, bgImage, bgOverlay, labels2,
				timerMinutes, screenHeight >> 3, displayedScore, loadProgress,
				frameLimit, animFrame);
		if ((buttonPressed != null) && (buttonPressed[0])) {
			renderer.drawSoftKey(g, buttonImages[0], 0, screenHeight, 7,
					true, 0);
			// The left button's touch area is a quarter of the screen wide and one and a half
			// times the taller button high.
			int touchHeight = (renderer.softBarHeight(buttonImages[0], buttonImages[1]) >> 1) * 3;
			if (isTappedIn(0, screenHeight - touchHeight, screenWidth >> 2, touchHeight))
				addKey(21);
		}
		if ((buttonPressed != null) && (buttonPressed[1])) {
			renderer.drawSoftKey(g, buttonImages[1], screenWidth, screenHeight,
					9, true, 1);
			if (isTappedIn(screenWidth - (screenWidth >> 2), screenHeight
					- (screenHeight >> 2), screenWidth >> 2,
					screenHeight >> 2)) {
				addKey(22);
				actionCooldown = 7;
			}
		}
		// Cleared after every draw, so drawPanel sees it true for one frame only.
		panelFresh = false;
	}

	// Returns true once the sliding cell has passed the centre of the area.
	public final boolean animateSlide(Graphics g, int x,
			int y, int width, int height, int step,
			int margin) {
		boolean done = false;
		int frameX = margin;
		// Draws a frame at every step position from margin up to screenWidth - margin, skipping
		// positions the moving cell has passed; step must be positive or this never ends.
		do {
			if (frameX > screenWidth - margin)
				break;
			if (frameX > scrollPos)
				drawSlideFrame(g, frameX, y, width, height);
			frameX += step;
		} while (true);
		g.setClip(x, y, width, height);
		int centerX = x + (width >> 1);
		int centerY = y + (height >> 1);
		slideAnimFrame = drawAnimatedCell(g, 0, 7, slideAnimFrame, scrollPos, centerY);
		// Advances by a quarter tile, at least 1 pixel, until twice the screen width is reached.
		if (scrollPos < screenWidth * 2)
			scrollPos += Math.max(tileWidth >> 2, 1);
		if (scrollPos >= centerX)
			done = true;
		return done;
	}

	private void drawSlideFrame(Graphics g, int x,
			int y, int width, int height) {
		g.setClip(x, y, width, height);
		int centerX = x + (width >> 1);
		int centerY = y + (height >> 1);
		// A frame is drawn only while its centre lies ahead of scrollPos, so the moving cell
		// clears frames as it passes them.
		if (centerX > scrollPos)
			drawSprite(g, 23,
					centerX - (tileProps[2][23] >> 1) - tileProps[4][23],
					centerY - (tileProps[3][23] >> 1) - tileProps[5][23]);
	}

	private void drawMenu(Graphics g) {
		// The first call only loads the images and draws nothing.
		if (menuImages == null) {
			loadMenuImages();
			return;
		}
		if ((cornerCountdown == -1) || (freeLook))
			cornerCountdown = 225;
		if (cornerCountdown > 0)
			cornerCountdown -= 1;
		g.setClip(0, 0, screenWidth, screenHeight);
		renderer.drawImage(g, menuImages[0], 0, screenHeight, 7, false);
		if (!(freeLook)) {
			renderer.drawImage(g, menuImages[5], screenWidth >> 1, 0
					+ marginY, 2, false);
			renderer.drawImage(g, menuImages[6], screenWidth >> 1,
					screenHeight - marginY - (menuImages[6].getHeight() >> 1),
					8, false);
			renderer.drawImage(g, menuImages[7], 0 + marginX,
					screenHeight >> 1, 4, false);
			renderer.drawImage(g, menuImages[8], screenWidth - marginX,
					screenHeight >> 1, 6, false);
		}
		int cornerShift = 0;
		// Once the countdown falls below the height of image 0, the corner images move outward by
		// the difference. Example: height 50 and cornerCountdown 30 pushes them 20 pixels past each edge; at
		// 0 they are not drawn.
		if (cornerCountdown < menuImages[0].getHeight())
			cornerShift = menuImages[0].getHeight() - cornerCountdown;
		if (cornerCountdown != 0) {
			renderer.drawImage(g, menuImages[1], 0 - cornerShift, 0 - cornerShift, 1, false);
			renderer.drawImage(g, menuImages[2], screenWidth + cornerShift, 0 - cornerShift, 3,
					false);
			if (!(freeLook)) {
				renderer.drawImage(g, menuImages[3], screenWidth + cornerShift,
						screenHeight + cornerShift, 9, false);
				// Edge images are drawn again after the corners, so they stay on top while the
				// corners move.
				renderer.drawImage(g, menuImages[5], screenWidth >> 1,
						0 + marginY, 2, false);
				renderer
						.drawImage(g, menuImages[6], screenWidth >> 1,
								screenHeight - marginY
										- (menuImages[6].getHeight() >> 1), 8, false);
				renderer.drawImage(g, menuImages[7], 0 + marginX,
						screenHeight >> 1, 4, false);
				renderer.drawImage(g, menuImages[8], screenWidth - marginX,
						screenHeight >> 1, 6, false);
			}
		}
		int zoneSize = MenuScreen.touchZoneSize;
		int markerWidth = zoneSize;
		int markerHeight = zoneSize;
		if ((isTouchIn(0, 0, screenWidth, screenHeight))
				|| (isTappedIn(0, 0, screenWidth, screenHeight))) {
			if (!(freeLook)) {
				if (isTouchIn(0, screenHeight - markerHeight * 2, zoneSize * 2, markerHeight * 2))
					addKey(21);
				else {
					int player = getPlayerIndex();
					int tapX = agents[player].drawX - tileWidth - (zoneSize >> 1);
					int tapY = agents[player].drawY - (zoneSize >> 1) - (agents[player].jumpHeight >> 1);
					// The double tap near the player is skipped only when its square lies in the
					// top-left or bottom-right corner zone.
					if (((tapX > zoneSize) || (tapY > zoneSize))
							&& ((tapX + zoneSize < screenWidth - zoneSize) || (tapY + zoneSize < screenHeight
									- zoneSize))
							&& (isTappedIn(tapX, tapY, zoneSize,
									zoneSize)))
						addKey(21);
				}
			} else if (isTappedIn(0, screenHeight - markerHeight, zoneSize, markerHeight))
				addKey(21);
			if (isTappedIn(0, 0, markerWidth, zoneSize)) {
				addKey(KEY_STAR);
				// Setting -1 restarts the corner countdown at 225 on the next frame.
				cornerCountdown = -1;
			}
			if (isTappedIn(screenWidth - markerWidth, 0, markerWidth, zoneSize)) {
				addKey(KEY_NUM0);
				cornerCountdown = -1;
			}
			if (isTappedIn(screenWidth - markerWidth, screenHeight - zoneSize, markerWidth, zoneSize))
				addKey(22);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}


    /*
     * Runs the in-game screen. Each frame, key state is packed into flag bytes; in two-player mode
     * those bytes are swapped with the other side through a four-byte packet, and the resulting
     * requests become back, pause, next, quit, retry or menu actions. Score popups rise and expire
     * while pending points drain into scores, and every 1000 points gives an extra life. Option
     * commands change volume, detail level and view margins, which reload tinted or untinted tile
     * images and rebuild the draw list. Settings are packed into GameEngine.data at fixed offsets, and
     * each frame is paced to a 57 ms budget.
     */

  /**
   * Wraps x only once, so mapWidth 40 maps -1 to 39 and 41 to 1, while -50 stays at -10 and fails
   * the bounds check. A cell is clear when minValue reaches the threshold for its tile type in
   * tileProps row 6.
   */
  public final boolean isCellClear(int x, int y, int minValue) {
    // Wrap x once around the map width
    int tx = x < 0 ? x + mapWidth : (x >= mapWidth ? x - mapWidth : x);
    
    if (tx < 0 || y < 0 || tx >= tileGrid.length || y >= tileGrid[0].length) return false;
    
    // Get the tile type ID
    int tileType = tileGrid[tx][y];
    
    // Compare against the tile type's threshold in row 6
    return minValue >= tileProps[6][tileType];
  }
  
  /**
   * On alpha-capable displays, entering compact layout lowers the alpha byte of every colour by
   * 0x6A (0xFF000000 becomes 0x95000000), and leaving it adds 0x6A back. The early return keeps
   * the two shifts paired so repeated calls do not stack.
   */
  void setLowDetail(boolean isLow) {
    if (isLow == colorsDimmed) return;
    colorsDimmed = isLow;
    
    if (ArrayUtil.supportsAlpha()) {
      if (colorsDimmed) {
        spawnColor -= 0x6A000000;
        colorHighlight -= 0x6A000000;
        colorHigh -= 0x6A000000;
        emptyColor -= 0x6A000000;
        colorShade -= 0x6A000000;
        colorMid -= 0x6A000000;
        colorLow -= 0x6A000000;
        colorGreen -= 0x6A000000;
      } else {
        spawnColor -= -0x6A000000;
        colorHighlight -= -0x6A000000;
        colorHigh -= -0x6A000000;
        emptyColor -= -0x6A000000;
        colorShade -= -0x6A000000;
        colorMid -= -0x6A000000;
        colorLow -= -0x6A000000;
        colorGreen -= -0x6A000000;
      }
    }
  }

  /**
   * Centres the current player's coin count, shifted by scrollVec, and queues key 21 on a hold
   * anywhere on screen or on a double tap in the left quarter of the soft-key bar.
   */
  private final void drawCoins(Graphics graphics) {
    renderer.prepare(0);
    String coinText = "" + scores[getPlayerIndex()];
    font.drawString(graphics, coinText, (screenWidth >> 1) - (font.stringWidth(coinText) >> 1) + scrollVec[0][0], (screenHeight >> 1) - font.getHeight() + scrollVec[1][0], Graphics.TOP | Graphics.LEFT);
    // The clip is reset so the wrapped message and the bottom image are not cut by the clip the
    // font drawing left behind.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (messageText != null && messageText.length() > 0) {
      renderer.drawTextBox(graphics, font, messageText, screenWidth >> 4, horizonY, screenWidth - (screenWidth >> 4) * 2, horizonY);
    }
    renderer.drawSoftKey(graphics, cmImage, 0, screenHeight, 7, true, 0);
    if (isPressedIn(0, 0, screenWidth, screenHeight)) {
      addKey(21);
    }
    short softKeyHeight = renderer.softBarHeight(buttonImages[0], buttonImages[1]);
    if (isTappedIn(0, screenHeight - softKeyHeight, screenWidth >> 2, softKeyHeight))
    {
      addKey(21);
    }
  }

  /**
   * The plain ++ and -- commands clamp their value and return true. The "(-)" variants wrap around
   * and then fall through to return false. disp_size++ calls resizeView(-1), which shrinks the
   * margins and so enlarges the view.
   */
  private boolean handleCommand(String cmd)
  {
      if (cmd == "muz++")
      {
        if (musicVolumeStep < 10) musicVolumeStep++;
        SoundPlayer.volume = musicVolumeStep * 10; if (SoundPlayer.volume > 100) SoundPlayer.volume = 100;
        SoundPlayer.apply();
        return true;
      }

      if (cmd == "graph++")
      {
        if (detailLevel < detailLevelCount - 1) detailLevel++;
        setDetailLevel(detailLevel, null);
        return true;
      }

      if (cmd == "acs_scr++")
      {
        // Capped at 2, so a step from 2 goes to 3 and is set back to 2.
        cameraLookAhead++;
        if (cameraLookAhead >= 3) cameraLookAhead = 2;
        return true;
      }

      if (cmd == "disp_size++")
      {
        resizeView(-1);
        return true;
      }

      if (cmd == "muz--")
      {
        if (musicVolumeStep > 1) musicVolumeStep--;
        SoundPlayer.volume = musicVolumeStep * 10; if (SoundPlayer.volume > 100) SoundPlayer.volume = 100;
        SoundPlayer.apply();
        return true;
      }

      if (cmd == "graph--")
      {
        if (detailLevel > 0) detailLevel--;
        setDetailLevel(detailLevel, null);
        return true;
      }

      if (cmd == "acs_scr--")
      {
        cameraLookAhead--;
        if (cameraLookAhead < 0) cameraLookAhead = 0;
        return true;
      }

      if (cmd == "disp_size--")
      {
        resizeView(1);
        return true;
      }

      if (cmd == "graph++(-)")
      {
        detailLevel++;
        if (detailLevel >= detailLevelCount) detailLevel = 0;
        setDetailLevel(detailLevel, null);
      }

      if (cmd == "disp_size++") resizeView(-1);

      if (cmd == "disp_size--") resizeView(1);

      if (cmd == "muz++(-)")
      {
        // Wraps from 10 back to 1, so the volume cycles 10, 20 … 100, 10.
        if (musicVolumeStep < 10) musicVolumeStep++;
        else musicVolumeStep = 1;
        SoundPlayer.volume = musicVolumeStep * 10; if (SoundPlayer.volume > 100) SoundPlayer.volume = 100;
        SoundPlayer.apply();
      }

      return false;
    }

  /**
   * repaint followed by serviceRepaints paints the frame before timing is taken. If the frame took
   * 20 ms, the thread sleeps the remaining 37 ms of the 57 ms budget; no sleep happens while
   * titleImage is set. lastFrameDelta keeps the time before the sleep.
   */
  private final void waitForFrame()
  {
    vibrate();
    repaint();
    serviceRepaints();
    frameEndTime = System.currentTimeMillis();
    lastFrameDelta = frameEndTime - frameStartTime;
    long frameBudget = 57L;
    if (frameEndTime - frameStartTime < frameBudget && titleImage == null) try
    {
      Thread.sleep(frameBudget - (frameEndTime - frameStartTime));
    }
    catch (Exception ignored)
    {
    }
    // The start time is taken after the sleep, so the next measurement covers only the next
    // frame's work.
    frameStartTime = System.currentTimeMillis();
  }

  /**
   * Requests are handled in priority order (back or pause, then next, quit, retry, menu), and only
   * the first match acts. When applyAction is false, only the request flags and message are
   * updated.
   */
  private final void applyMenuState(boolean applyAction, boolean isBackPressed, boolean isNextPressed, boolean isQuitPressed, boolean isRetryPressed, boolean isPausePressed, boolean isMenuPressed)
  {
    if (isBackPressed || isPausePressed)
    {
      message = null;
      disconnectStage = 0;
      if (isBackPressed) backRequested = true;
      // Pause only records the request and applies nothing else.
      if (isPausePressed) { pauseRequested = true; return; }
      if (!applyAction) return;
      twoPlayer = false;
      if (partnerLink != null) partnerLink.stop();
      resetBanner();

      releaseLevel();
      if (levelReached == 0) levelReached = 1;
      dialog = null;
      enterState("st0");
      // dialog is written right after enterState, so enterState must leave a non-null dialog.
      dialog.currentMenu = 1; dialog.cursor = 0;

      return;
    }

    if (isNextPressed)
    {
      message = null;
      disconnectStage = 0;
      nextRequested = true;
      if (applyAction) { if (hasOverlayMessage) levelIndex = 1; reloadRequested = true; }
      return;
    }

    if (isQuitPressed)
    {
      message = null;
      disconnectStage = 0;
      quitRequested = true;
      // Toggles the in-game menu and puts its cursor at the centre of one tile.
      if (applyAction) { freeLook = !freeLook; scrollStepX = tileWidth >> 1; scrollStepY = tileHeight >> 1; }

      return;
    }
    if (isRetryPressed)
    {
      message = null;
      disconnectStage = 0;
      retryRequested = true;
      if (applyAction) { gameState = 2; dialog = null; startLevel(false); }

      return;
    }
    if (isMenuPressed)
    {
      menuRequested = true;
      if (applyAction) enterState("st1");

    }
  }

  /**
   * keyActive marks that a nonzero screen code was processed this frame. After a move, a new code is
   * stored in lastInputCode and clears keyHandlingAllowed. A zero code sets keyHandlingAllowed and the sentinel
   * -1000, so the next nonzero code counts as new and gets processed.
   */
  private void updateInputState()
  {
    keyActive = false;
    if (aliveFlag && pressedKey != KEY_POUND) { aliveFlag = false; moved = false; pressedKey = 0; }
    else if (pressedKey != 0) { if ((inputPending) || (keyHandlingAllowed)) { processInput(); inputPending = false; }
      keyActive = true; } else { needsRepaint = false;
    }

    if (!moved) return;
    if (keyActive)
    {
      if (pressedKey != lastInputCode) { lastInputCode = pressedKey; keyHandlingAllowed = false; return; }
      keyHandlingAllowed = false;
    }
    else
    {
      keyHandlingAllowed = true;
      lastInputCode = -1000;
    }
  }

  /**
   * All request flags are cleared first, so a request lasts only for the frame in which it is
   * raised or received.
   */
  private void syncPlayerState()
  {
    nextRequested = (retryRequested = (backRequested = (quitRequested = (pauseRequested = (menuRequested = false)))));
    runPendingMenu();
    firstPlayerInput = (byte)((inputMask & 0x40) > 0 ? 16 : 0);
    secondPlayerInput = 0;
    updateInputState();
    if ((firstPlayerInput & 0x10) <= 0)
      firstPlayerInput = (byte)(firstPlayerInput + ((inputMask & 0x40) > 0 ? 16 : 0));
    if ((gameState == 2) || (twoPlayer))
    {
      if (!twoPlayer)
      {
        // Example: inputMask 0x09 gives fire flags 1 + 8 = 9.
        firstPlayerInput = (byte)(((inputMask & 0x8) != 0 ? 1 : 0) + ((inputMask & 0x2) != 0 ? 2 : 0) + ((inputMask & 0x4) != 0 ? 4 : 0) + ((inputMask & 0x1) != 0 ? 8 : 0) + ((inputMask & 0x40) != 0 ? 16 : 0));
      } else {
        byte remoteFlags = 0;

        // Local request bits sent to the other player
        byte myFlags = (byte)(
          (dialog != null ? 1 : 0) + (backRequested ? 2 : 0) + (nextRequested ? 4 : 0) + (quitRequested ? 8 : 0)
          + (retryRequested ? 16 : 0) + (pauseRequested ? 32 : 0) + (menuRequested ? 64 : 0));
        // remoteStage and remoteCheck stay 0 if the exchange throws, so the check after the try
        // also fails for a lost packet.
        byte remoteStage = 0;
        byte remoteCheck = 0;
        
        try
        {
          setExchangeTimer(true);
          // The two sides use opposite orders, so one side's send meets the other's receive. Side
          // 0 ends with its own input in firstPlayerInput, and side 1 swaps them, so agents[0] always
          // gets side 0's input and agents[1] side 1's.
          if (localSide == 0)
          {
            packet[0] = firstPlayerInput;
            packet[1] = myFlags;
            packet[2] = (byte)randomIndex;
            packet[3] = 31;
            sendPacket();

            receivePacket();
            secondPlayerInput = packet[0];
            remoteFlags = packet[1];
            remoteStage = packet[2];
            remoteCheck = packet[3];
          }
          if (localSide == 1)
          {
            secondPlayerInput = firstPlayerInput;
            receivePacket();
            firstPlayerInput = packet[0];
            remoteFlags = packet[1];
            remoteStage = packet[2];
            remoteCheck = packet[3];
            packet[0] = secondPlayerInput;
            packet[1] = myFlags;
            packet[2] = (byte)randomIndex;
            packet[3] = 31;
            sendPacket();
          }
          setExchangeTimer(false);
          if (dataChanged) { disconnectStage = 0; dataChanged = false; }
          awaitingPartner = false;
        }
        catch (Exception ex)
        {
          advanceBudget();
        }
        // A peer on a different randomIndex, or a packet without the check value 31, is handled the
        // same way as a failed exchange.
        if ((remoteStage != (byte)randomIndex) || (remoteCheck != 31)) advanceBudget();

        boolean localMenuRequested = (myFlags & 0x40) > 0;
        boolean remoteMenuRequested = (remoteFlags & 0x40) > 0;

        // If both players ask for the menu in the same frame, the requests cancel and neither
        // opens it.
        if (localMenuRequested && remoteMenuRequested) { remoteMenuRequested = false; localMenuRequested = false; }

        if (localMenuRequested || remoteMenuRequested)
        {
          menuRequested = true;

          if (remoteMenuRequested)
          {
            message = strings[4][2];
            disconnectStage = 2;
          }

        }

        // Request bits are ORed, so a request from either player applies on both sides.
        byte combined = (byte)(myFlags | remoteFlags);

        backRequested = (combined & 0x2) > 0;

        if (!nextRequested) nextRequested = (combined & 0x4) > 0;

        quitRequested = (combined & 0x8) > 0;

        retryRequested = (combined & 0x10) > 0;

        pauseRequested = (combined & 0x20) > 0;

        // An open dialog blocks quit, and the in-game menu or a quit blocks the menu request and
        // its message.
        if (dialog != null) quitRequested = false;
        if ((freeLook) || (quitRequested)) { menuRequested = false; message = null; disconnectStage = 0; }
      }
      if (gameState == 2)
      {
        agents[0].setMoveInput((firstPlayerInput & 0x1) != 0, (firstPlayerInput & 0x2) != 0, (firstPlayerInput & 0x4) != 0, (firstPlayerInput & 0x8) != 0, (firstPlayerInput & 0x10) != 0);

        if (twoPlayer)
        {
          agents[1].setMoveInput((secondPlayerInput & 0x1) != 0, (secondPlayerInput & 0x2) != 0, (secondPlayerInput & 0x4) != 0, (secondPlayerInput & 0x8) != 0, (secondPlayerInput & 0x10) != 0);
        }
      }

    }

    applyMenuState(true, backRequested, nextRequested, quitRequested, retryRequested, pauseRequested, menuRequested);
  }
  
  /**
   * Layout: offset 20 holds the marker 31 and offsets 21–26 hold single-byte options. From offset
   * 30 come marginX and marginY as shorts, cameraLookAhead, then the arrays. Exceptions are swallowed,
   * so a failure can leave a partly written record.
   */
  public final void saveSettings() {
    try {
      if (GameEngine.data[20] != (byte)31) GameEngine.data[20] = (byte)31;
      
      GameEngine.data[21] = levelIndex;
      GameEngine.data[22] = levelReached;
      GameEngine.data[23] = (byte)(quietModeSetting ? 1 : 0);
      GameEngine.data[24] = (byte)musicVolumeStep;
      GameEngine.data[25] = detailLevel;
      GameEngine.data[26] = (byte)(effectsOn ? 1 : 0);
      renderer.buffer = GameEngine.data;
      renderer.position = 30;
      renderer.writeShort((short)marginX);
      renderer.writeShort((short)marginY);
      renderer.writeByte(cameraLookAhead);
      renderer.writeBytes(levelPlays);
      renderer.writeShorts(bestScores);
      renderer.writeByteRows(recordDates);
    } catch (Exception ex) {}
  }

  /**
   * Zero values are ignored. The array grows by 5 when the next slot would reach its end, but only
   * while popupCount is under 20. The value is also queued in pendingScores, where updateEffects moves
   * it into scores.
   */
  private void addPopup(int x, int y, int val, int playerIndex) {
    if (val == 0) return;
    if ((popupCount < 20) && (popupCount + 1 >= popups.length))
      popups = ArrayUtil.grow(popups, popups.length + 5, true);
    popups[popupCount][0] = (short)x;
    popups[popupCount][1] = (short)y;
    popups[popupCount][2] = 0;
    popups[popupCount][3] = (short)val;
    popupCount += 1;
    pendingScores[playerIndex] += val;
  }

  /**
   * Lazily sizes the per-level arrays to levelCount + 1. The completion count for
   * levelIndex stops rising after reaching 11, and a 2000 time bonus countdown starts.
   */
  private void initLevelRecords() {
    if (levelPlays == null) levelPlays = new byte[levelCount + 1];
    if (bestScores == null) bestScores = new short[levelCount + 1];
    if (recordDates == null) recordDates = new byte[levelCount + 1][6];
    if (levelPlays[levelIndex] <= 10) levelPlays[levelIndex] += 1;
    timeBonus = 2000;
  }

  /**
   * level is used as a difficulty index. Up to three awards can stack, and each later one replaces
   * messageText: the remaining time bonus, a completion bonus for counts below 10, and a new
   * record. In two-player mode, levelUp comes only from the sign of this side's lives.
   */
  private boolean awardLevelBonuses(boolean levelUp, int level) {
    awaitingPartner = true;
    boolean levelUpSucceeded = false;
    byte playerIndex = twoPlayer ? localSide : 0;
    if (twoPlayer) {
      levelUp = lives[playerIndex] >= 0;
    }
    if (levelUp) {
      boolean noMoneyMessage = true;
      if (timeBonus > 0){
        noMoneyMessage = false;
        messageText = strings[6][0] + timeBonus + strings[6][1];
        addPopup(screenWidth >> 1, screenHeight >> 1, timeBonus, playerIndex);
        playIntroAnim(3);
      } if ((levelUp) && (levelPlays[level] < 10)) {
        noMoneyMessage = false;
        // Completion count 1 gives 5000 and count 3 gives 5000 - 1000 = 4000; each further
        // completion lowers it by 500.
        int completionBonus = 5000 - 500 * (levelPlays[level] - 1);
        messageText = strings[7][0] + levelPlays[level] + strings[7][1] + completionBonus + strings[7][2];
        addPopup(screenWidth >> 1, screenHeight >> 1, completionBonus, playerIndex);
        playIntroAnim(9);
      } if (bestScores[level] * 10 < scores[playerIndex]) {
        noMoneyMessage = false;
        messageText = strings[8][0] + (strings[8].length >= 2 ? !strings[8][1].equals("") ? new StringBuffer().append(bestScores[level] * 10).append(strings[8][1]).toString() : "" : "");
        if (levelUp) {
          bestScores[level] = (short)(scores[playerIndex] / 10);
          recordDates[level] = renderer.timestamp();
          levelUpSucceeded = true;
        }
        playIntroAnim(7);
        if (!levelUp) {
          messageText = strings[10][0];
          playIntroAnim(7);
        }
      }
      if (noMoneyMessage) {
        messageText = strings[9][0] + scores[playerIndex] + strings[9][1];
        playIntroAnim(1);
      }
    }
    // Both players' scores are zeroed whatever the outcome, and inputKeepFrames 1 is set.
    scores[1] = 0;
    scores[0] = 0;
    inputKeepFrames = 1;
    return levelUpSucceeded;
  }

  /**
   * Each call moves half of every pending score into scores, and at least 1, so 7 moves in steps
   * of 3, 2, 1, 1. When updatePopups is set, each 1000 points past nextLifeScore gives one extra life.
   */
  private void updateEffects(boolean updatePopups) {
    for (int i = 0; i < pendingScores.length; i++) {
      if (pendingScores[i] != 0) {
        int amount = pendingScores[i] / 2;
        if (amount == 0) amount = pendingScores[i] > 0 ? 1 : -1;
        pendingScores[i] -= amount;
        scores[i] += amount;
        if ((updatePopups) && (nextLifeScore[i] + 1000 <= scores[i])) {
          // logic for extra life
          nextLifeScore[i] += 1000;
          adjustLife(1, i);
        }
      }
    }
    if (popupCount > 0) {
      int droppedCount = 0;
      // Each popup ages by one. Those whose age reaches tileHeight are dropped, and survivors
      // shift down in place by the number already dropped, which keeps their order.
      for (int i = 0; i < popupCount; i++) {
        popups[i][2] += 1;
        if (popups[i][2] >= tileHeight) droppedCount++; else {
          popups[(i - droppedCount)][0] = popups[i][0];
          popups[(i - droppedCount)][1] = popups[i][1];
          popups[(i - droppedCount)][2] = popups[i][2];
          popups[(i - droppedCount)][3] = popups[i][3];
        }
      }
      popupCount -= droppedCount;
      if (popupCount < 0) popupCount = 0;
    }
    // The time bonus counts down by 10 per update only while minimapVisible is on.
    if ((minimapVisible) && (timeBonus > 0)) timeBonus = (short)(timeBonus - 10);
  }

  private void drawPopups(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int baseX = agents[0].offsetX;
    int baseY = agents[0].offsetY;
    for (int i = 0; i < popupCount; i++) {
      // Tile coordinates become screen coordinates relative to the first sprite, skewed left by
      // rowShear per row. The age lifts the text so it rises as it ages.
      int drawX = popups[i][0] * tileWidth + baseX - rowShear * popups[i][1] - cameraX;
      int drawY = popups[i][1] * tileHeight + baseY - popups[i][2] - cameraY;
      font.drawString(graphics, "" + popups[i][3], drawX - (font.stringWidth("" + popups[i][3]) >> 1), drawY - font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Starts the background load and polls GameCore.ready every 77 ms, redrawing while it waits. A
   * cancel key clears the text and returns false; readiness returns true.
   */
  private final boolean runLoadingLoop() {
    pressedKey = 0;
    GameCore.active = true;
    partnerLink.start();
    showText(0, false);
    while (!GameCore.ready) {
      try {
        Thread.sleep(77L);
      }
      catch (Exception ignored)
      {
      }
      if (pressedKey == cancelKey) {
        showText(-1, false);
        flushPaint();
        pressedKey = 0;
        return false;
      }
      flushPaint();
    }return true;
  }
  
  /**
   * A negative delta shrinks both margins by 5 and so enlarges the view. A positive delta grows
   * only the margin on the axis with more room, or both when the two differ by under 5, and never
   * past a quarter of the screen. Example: on 240x320 with zero margins, only marginY grows, to 5.
   */
  private void resizeView(int deltaScale) {
    int viewWidth = screenWidth - marginX * 2;
    int viewHeight = screenHeight - marginY * 2;
    boolean adjustWidth = true;
    boolean adjustHeight = true;

    if (deltaScale > 0) {
      adjustWidth = false;
      adjustHeight = false;
      if (Math.abs(viewWidth - viewHeight) < 5) {
        viewWidth = viewHeight;
      }
      if (viewWidth >= viewHeight) {
        adjustWidth = true;
      }
      if (viewHeight >= viewWidth) {
        adjustHeight = true;
      }
    }
    if ((adjustWidth) && ((marginX < screenWidth >> 2) || (deltaScale < 0))) {
      marginX += deltaScale * 5;
    }
    if ((adjustHeight) && ((marginY < screenHeight >> 2) || (deltaScale < 0))) {
      marginY += deltaScale * 5;
    }
    if (marginX < 0) marginX = 0;
    if (marginY < 0) marginY = 0;
    updateCamera(true);
    buildDrawList();
  }

  /**
   * The level also selects tinting in loadTileImages: level 0 tints the images with the background
   * colour, higher levels load them untinted. Level 0 also hides the minimap, level 1 or more
   * enables detailed effects and sprites, and level 2 sets maxDetail.
   */
  private void setDetailLevel(int level, boolean[] preloadArray)
  {
    if (level == 0) minimapVisible = false;

    maxDetail = false;
    detailEffects = false;
    layered = false;
    alphaEffects = false;
    if (level >= 1) {
      alphaEffects = ArrayUtil.supportsAlpha();
      layered = true;
      detailEffects = true;
    }
    loadTileImages(level, preloadArray);
    if (level == 2) maxDetail = true;
    updateCamera(true);
    detailLevel = (byte)level;
    // The draw list is rebuilt only during play with no dialog, or under the "st1" dialog.
    if ((dialog == null) && (gameState == 2) || ((dialog != null) && (dialog.screenId.equals("st1")))) buildDrawList();
  }

  private final void computeSeeds()
  {
    randomIndex = randomInt(randomCount);
    randomStep = randomInt(randomCount - 1);
    // Force the value to be odd
    randomStep |= 1;
  }

  /**
   * Loads the tile images "c&lt;n&gt;.png".
   * When preloadFlags is given, it supplies the visibility flags and records
   * which images were unloaded or loaded.
   *
   * @param colorAdjust zero to tint the images with the background colour, nonzero to load them untinted.
   * @param preloadFlags optional per-image flags.
   * @return true if image 8 is marked visible, in which case nothing is loaded.
   */   
  private boolean loadTileImages(int colorAdjust, boolean[] preloadFlags) {

    // The banner is reset only when the caller supplies no flags.
    if (preloadFlags == null)
    {
      resetBanner();
    
    }
    // Flags are built only on the first call, while cellVisible is still unset.
    boolean firstCall = (cellVisible == null);

    // Take the visibility flags from the caller if given
    if (preloadFlags != null)
    {
      cellVisible = new boolean[preloadFlags.length];
      System.arraycopy(preloadFlags, 0, cellVisible, 0, cellVisible.length);
    }

    if (cellVisible == null)
      cellVisible = new boolean[tileImages.length];
    if (pendingLoadFlags == null)
      pendingLoadFlags = new boolean[tileImages.length];

    if (firstCall) {
      for (byte i = 0; i < cellVisible.length; i++)
        // Visible if the image is present (or flagged) and listed in pickupTiles
        cellVisible[i] =
          ((preloadFlags == null ? tileImages[i] != null : preloadFlags[i]) && ArrayUtil.containsByte(pickupTiles, i));
      for (byte i = 0; i < pendingLoadFlags.length; i++)
        pendingLoadFlags[i] = ArrayUtil.containsByte(keepFlags, i);
    }

    if (cellVisible[8]) {
      return true;
    }
    else if (!firstCall)
      loadTileProps();

    if (ArrayUtil.containsFlag(cellVisible, true)) {
      // With colorAdjust nonzero, pendingLoadFlags images are unloaded and visible ones are
      // loaded; with colorAdjust zero, the roles swap.
      for (int k = 0; k < pendingLoadFlags.length; k++)  // Pass 1: unload
        if (colorAdjust != 0 ? pendingLoadFlags[k] : cellVisible[k]) {
          tileImages[k] = null;
          if (preloadFlags != null)
            preloadFlags[k] = false;
        }
        
      for (int k = 0; k < pendingLoadFlags.length; k++)  // Pass 2: load
        if (colorAdjust == 0 ? pendingLoadFlags[k] : cellVisible[k]) {
          tileImages[k] = null;
          // The tint comes from the first column of bgColor and falls back to black when bgColor
          // is null; untinted loads use opaque white.
          int tint = ArrayUtil.rgb(bgColor == null ? 0 : (int) bgColor[0][0], bgColor == null ? 0 : (int) bgColor[1][0], bgColor == null ? 0 : (int) bgColor[2][0]);
          if (colorAdjust != 0) tint = 0xffFFffff;
          tileImages[k] = renderer.loadImage("c" + k + ".png", tint);
          if (preloadFlags != null)
            preloadFlags[k] = true;
        }

      // Columns whose last-row sprite type is a visible image have their values copied from the
      // palette column that levelIndex selects.
      if (colorAdjust == 0 && ArrayUtil.containsFlag(cellVisible, true)) {
        byte paletteIdx = 
            tilePalette[renderer.indexFor(tilePalette.length, levelIndex)];
        int lastRow = tileProps.length - 1;
        for (int col = 0; col < tileProps[0].length; col++) {
          if ((tileProps[lastRow][col] >= 0) &&
            (tileProps[lastRow][col] < cellVisible.length) &&
            (cellVisible[tileProps[lastRow][col]]))
            ArrayUtil.copyColumn(tileProps, paletteIdx, col);
        }
      }
    } // Otherwise reload only the images listed in keepFlags
    else {
      // No image is visible, so only the kept images that are present or flagged are reloaded.
      for (int k = 0; k < cellVisible.length; k++)
        if ((ArrayUtil.containsByte(keepFlags, (byte)k)) && (preloadFlags == null ? tileImages[k] != null : preloadFlags[k])) {
          tileImages[k] = null;

          int tint = ArrayUtil.rgb(bgColor == null ? 0 : (int) bgColor[0][0], bgColor == null ? 0 : (int) bgColor[1][0], bgColor == null ? 0 : (int) bgColor[2][0]);

          if (colorAdjust != 0) tint = 0xffFFffff;
          tileImages[k] = renderer.loadImage("c" + k + ".png", tint);
        }
    }

    if (colorAdjust == 0)
    {
      // Finds the first non-empty cell whose sprite type is in keepFlags, creates its sprite, and
      // copies its column to every other type that shares the sprite type.
      for (int k = 0; k < tileGrid.length; k++)
        for (int col = 0; col < tileGrid[0].length; col++) {
          int cellType;
          if ((
            (cellType = tileGrid[k][col]) != 0) && 
            (
            ArrayUtil.containsByte(keepFlags, 
            (byte)tileProps[
            (tileProps.length - 1)][cellType]))) {
            tintTile(cellType);

            short spriteType = tileProps[(tileProps.length - 1)][cellType];
            for (int m = 0; m < tileProps[0].length; m++) {
              if ((m != cellType) && 
                (tileProps[(tileProps.length - 1)][m] == spriteType)) {
                ArrayUtil.copyColumn(tileProps, cellType, m);
              }

            }

            // Stop after the first matching tile
            k = tileGrid.length;
            // Pushing both indices past their limits ends both loops after the first match.
            col = tileGrid[0].length;
          }
        }

    }

    return false;
  }
  

    /*
     * Runs the game's main canvas and frame thread. Key callbacks turn raw codes into one pending key
     * code (pressedKey) plus a bitmask of held keys (inputMask); handleKeyAction and the animation
     * loops read these and clear them. Two linked devices exchange four-byte packets in a fixed order
     * that depends on localSide, either over the raw link or through the GameCore handshake. Painting
     * draws either straight to the screen or through an offscreen image. After each frame, resetFlags
     * clears the one-frame flags. showOnDisplay must run before the loop thread starts.
     */

    /**
     * Acts both as the displayed canvas and as the body of thread. Key callbacks mostly record
     * state in fields, which the thread's loops later read and reset.
     */

    /**
     * Swaps the first four imageFlags with the peer over the raw link. The role fixes the order,
     * so one side sends while the other receives. Each flag that differs from the peer's drops one
     * cached tile image.
     */
    private void syncNetwork() {
        // Starts all zero, so if the exchange throws, every nonzero local flag counts as
        // differing.
        byte[] received = new byte[4];
        try {
            if (this.localSide == 0) {
                // Copied in before sendPacket because send and receive share the packet buffer.
                this.packet[0] = this.imageFlags[0];
                this.packet[1] = this.imageFlags[1];
                this.packet[2] = this.imageFlags[2];
                this.packet[3] = this.imageFlags[3];
                sendPacket();
                receivePacket();
                // Copied out at once, before packet is reused.
                received[0] = this.packet[0];
                received[1] = this.packet[1];
                received[2] = this.packet[2];
                received[3] = this.packet[3];
            }
            if (this.localSide == 1) {
                // The receiving side takes the peer's flags before overwriting packet with its
                // own.
                receivePacket();
                received[0] = this.packet[0];
                received[1] = this.packet[1];
                received[2] = this.packet[2];
                received[3] = this.packet[3];
                this.packet[0] = this.imageFlags[0];
                this.packet[1] = this.imageFlags[1];
                this.packet[2] = this.imageFlags[2];
                this.packet[3] = this.imageFlags[3];
                sendPacket();
            }
        } catch (Exception e) {
            advanceBudget();
        }
        for (int i = 0; i < this.imageFlags.length; i++) {
            if (this.imageFlags[i] != received[i]) {
                // Index 0 clears tileImages[6], 1 clears [10], 2 clears [13] and 3 clears [14].
                this.tileImages[i != 0 ? i == 1 ? 10 : i == 2 ? 13 : 14 : 6] = null;
            }
        }
    }

    /**
     * Increments pendingSounds[id] for ids 3, 4 and 5 at any time, and for other ids only when
     * forcedJumps is positive or when both player states and forcedJumps are negative.
     */
    final void queueSound(int id) {
        // Id 10 is ignored while the open dialog's screen is "st0".
        if (id == 10 && this.dialog != null && this.dialog.screenId.equals("st0")) {
            return;
        }
        if (this.endSequenceState[0] < 0 && this.endSequenceState[1] < 0 && this.forcedJumps < 0 || this.forcedJumps > 0
                || id == 5 || id == 3 || id == 4) {
            // Both bounds are checked, so an out-of-range id is dropped rather than thrown. With
            // musicStart 11, id 10 counts only if pendingSounds has at least 11 entries.
            if (id < musicStart && id < this.pendingSounds.length) {
                this.pendingSounds[id]++;
            }
        }
    }

    /**
     * Restores static defaults: a 12 by 12 grid of 32 by 24 tiles, musicStart 11, cached colour and
     * map tables cleared, and no current instance.
     */
    private static void resetStatics() {
        fixedScale = null;
        twoPlayer = false;
        assetsLoaded = false;
        quietMode = true;
        distanceSteps = null;
        path = null;
        rowShear = 12;
        tileWidth = 32;
        tileHeight = 24;
        iconHeight = 12;
        musicStart = 11;
        musicOn = true;
        vibrationOn = true;
        instance = null;
    }

    /**
     * Paces a label frame. It sleeps until about 500 ms have passed since the previous call, with
     * a minimum of 16 ms, then pumps frames until renderer.panelDone is set. Example: a call 200
     * ms after the last one sleeps 300 ms; a call 600 ms after gets -100, which is raised to 16.
     */
    private void waitFrame(int frameCount) {
        long now = System.currentTimeMillis();
        this.frameLimit = frameCount;
        long delay = 500 - (now - this.labelTime);
        if (delay < 16) {
            delay = 16;
        }
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
        this.labelTime = now;
        // Discards any key pressed before this call so it cannot skip the wait.
        this.pressedKey = 0;
        while (true) {
            waitForFrame();
            // on the last frame, keep waiting until a key is pressed
            if (frameCount == this.animFrame - 1 && this.pressedKey == 0) {
                continue;
            }
            // Tested only after the last-frame key wait has been passed.
            if (this.renderer.panelDone) {
                this.pressedKey = 0;
                // Held-key bits are cleared too, so the key that ended the wait does not leak into
                // the next step.
                this.inputMask = 0;
                return;
            }
            try {
                Thread.sleep(7);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Shares level, randomIndex and randomStep across the link. partnerLink.ready is false for the whole
     * exchange. Role 0 packs its values and sends them; role 1 adopts what arrives. Bytes travel
     * signed, so values 128 to 255 arrive negative and are restored by adding 256.
     */
    private void exchangeState() {
        this.partnerLink.ready = false;
        switch (this.localSide) {
            case 0:
                computeSeeds();
                this.packet[1] = this.levelIndex;
                this.packet[2] = (byte) randomIndex;
                this.packet[3] = (byte) randomStep;
                // waitFrame keeps frames running while the link is down.
                while (!GameCore.linked) {
                    waitFrame(true);
                }
                exchangeWithLink();
                break;
            case 1:
                while (!GameCore.linked) {
                    waitFrame(true);
                }
                exchangeWithLink();
                this.levelIndex = this.packet[1];
                // A level index above levelCount calls advanceBudget but is still kept.
                if (this.levelIndex > levelCount) {
                    advanceBudget();
                }
                randomIndex = this.packet[2];
                // Example: stage 200 is sent as (byte) -56 and restored here as 200.
                if (randomIndex < 0) {
                    randomIndex += 256;
                }
                randomStep = this.packet[3];
                if (randomStep < 0) {
                    randomStep += 256;
                }
                break;
            default:
                break;
        }
        this.partnerLink.ready = true;
    }

    /**
     * Slides an overlay in from the given direction. x starts at minus half the width for 1 or 7,
     * at zero for 2, 8 or 5, and at plus half otherwise. y starts at minus half the height for 1
     * or 3, at zero for 4, 6 or 5. Example: direction = 1 starts at (-w/2, -h/2); direction = 5
     * starts centred. Both offsets decay every frame.
     */
    private void playIntroAnim(int direction) {
        int playerIndex = getPlayerIndex();
        short savedState = this.gameState;
        this.gameState = (short) 4;
        int signX = (direction == 1 || direction == 7) ? -1 : 1;
        int scaleX = (direction == 2 || direction == 8 || direction == 5) ? 0 : 1;
        int signY = (direction == 1 || direction == 3) ? -1 : 1;
        int scaleY = (direction == 4 || direction == 6 || direction == 5) ? 0 : 1;
        try {
            this.cmImage = this.renderer.loadImage("cm0.png", false);
            this.scrollVec = new short[2][];
            this.scrollVec[0] = this.renderer.createSlide((this.screenWidth >> 1) * signX * scaleX, 1000);
            this.scrollVec[1] = this.renderer.createSlide((this.screenHeight >> 1) * signY * scaleY, 1000);
            int steps = 50;
            this.pressedKey = 0;
            // 53 is the fire code, which keyPressed also assigns to 20 and 21, so fire ends the
            // animation early.
            while (steps > 0 && this.pressedKey != KEY_NUM5) {
                this.pressedKey = 0;
                try {
                    Thread.sleep(7);
                } catch (Exception e) {
                }
                waitForFrame();
                // Steps count only once both offsets lie within an eighth of the width; the y
                // offset is also measured against screenWidth.
                if (Math.abs(this.scrollVec[0][0]) <= this.screenWidth >> 3
                        && Math.abs(this.scrollVec[1][0]) <= this.screenWidth >> 3) {
                    // Steps above 20 are spent freely. The last 20 are spent only while
                    // pendingScores[playerIndex] is zero, so the effects started at 20 get time to
                    // drain.
                    if (steps > 20 || this.pendingScores[playerIndex] == 0 && steps > 0) {
                        steps--;
                    }
                    if (steps <= 20) {
                        updateEffects(false);
                    }
                }
                ArrayUtil.updateSlide(this.scrollVec[0]);
                ArrayUtil.updateSlide(this.scrollVec[1]);
            }
        } catch (Exception e2) {
        }
        int tries = 0;
        // Capped at 1000 calls, so the method returns even if the counter never reaches zero.
        while (this.pendingScores[playerIndex] != 0 && tries < 1000) {
            updateEffects(false);
            tries++;
        }
        this.cmImage = null;
        this.messageText = null;
        this.scrollVec = null;
        this.pressedKey = 0;
        this.gameState = savedState;
    }

    /**
     * Places the soft keys below the height of dialog image 5 (0 if that image is absent) and
     * above the measured size of images 0 and 1. Example: height 20, screenHeight 320 and measure
     * 30 give setPosition(20, 270). It then lays out the dialog and puts image 6 on the left soft
     * key.
     */
    final void showOkDialog() {
        this.sceneRefresh = (byte) 1;
        int height = this.dialog.images[5] == null ? 0 : this.dialog.images[5].getHeight();
        short measure = this.renderer.softBarHeight(this.dialog.images[0], this.dialog.images[1]);
        try {
            SoftKeys.setPosition(height, (this.screenHeight - height) - measure);
        } catch (Exception e) {
        }
        this.dialog.setupLayout(true, false);
        SoftKeys.openOkBox(this.dialog.images[6]);
    }

    /**
     * Same layout as showOkDialog, but image 6 goes on the right soft key.
     */
    final void showCancelDialog() {
        this.sceneRefresh = (byte) 1;
        int height = this.dialog.images[5] == null ? 0 : this.dialog.images[5].getHeight();
        short measure = this.renderer.softBarHeight(this.dialog.images[0], this.dialog.images[1]);
        try {
            SoftKeys.setPosition(height, (this.screenHeight - height) - measure);
        } catch (Exception e) {
        }
        this.dialog.setupLayout(true, false);
        SoftKeys.openCancelBox(this.dialog.images[6]);
    }

    /**
     * Raises loading while one frame is drawn, then releases the banner and resets idleTicks.
     * flushBanner does the same through flushPaint.
     */
    private void resetBanner() {
        this.loading = true;
        waitForFrame();
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
        this.subtitleImage = null;
        this.loading = false;
        this.idleTicks = (byte) 0;
    }

    final void flushBanner() {
        this.loading = true;
        flushPaint();
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
        this.subtitleImage = null;
        this.loading = false;
        this.idleTicks = (byte) 0;
    }

    /**
     * Handshake through GameCore. It waits for synced, posts marker 2 with packet[1..3], then
     * waits for a new sync with a nonzero incoming marker and copies the peer's bytes back. Each
     * pass with the link down calls advanceBudget and keeps waiting.
     */
    private final void exchangeWithLink() {
        while (true) {
            if (GameCore.synced) {
                break;
            }
            if (!GameCore.linked) {
                advanceBudget();
            }
            waitFrame(true);
        }
        this.partnerLink.outgoing[0] = (byte) 2;
        for (int i = 1; i < 4; i++) {
            this.partnerLink.outgoing[i] = this.packet[i];
        }
        // Cleared before flushing, so the second loop needs synced to be set again after this
        // send.
        GameCore.synced = false;
        this.partnerLink.flush();
        while (true) {
            if (GameCore.synced && this.partnerLink.incoming[0] != 0) {
                break;
            }
            if (!GameCore.linked) {
                advanceBudget();
            }
            waitFrame(true);
        }
        for (int i = 1; i < 4; i++) {
            this.packet[i] = this.partnerLink.incoming[i];
        }
        // The peer's marker byte becomes lastKey.
        lastKey = this.partnerLink.incoming[0];
        // Both marker bytes are zeroed, so the next exchange waits for fresh data instead of
        // reusing this reply.
        this.partnerLink.incoming[0] = 0;
        this.partnerLink.outgoing[0] = 0;
    }

    /**
     * Sums gains from the first rippleCount ripples. An entry counts when |dx²+dy² −
     * ripples[2][0]²| ≤ ripples[k][2]². Its gain is ripples[k][3] − 2·|ripples[k][2] − isqrt(dx²)|,
     * floored at 0. Example: ripples[k][3] = 10, ripples[k][2] = 5 and dx = 3 give 10 − 2·2 = 6.
     * The total is narrowed to short at each addition.
     */
    private short rippleHeightAt(int x, int y) {
        if (this.rippleCount == 0) {
            return 0;
        }
        short total = 0;
        int k = 0;
        while (true) {
            if (k >= this.rippleCount) {
                break;
            }
            int dx = Math.abs(this.ripples[k][0] - x);
            int dxSquared = dx * dx;
            int dy = Math.abs(this.ripples[k][1] - y);
            if (Math.abs((dxSquared + (dy * dy)) - (this.ripples[2][0] * this.ripples[2][0])) <= this.ripples[k][2] * this.ripples[k][2]) {
                int root = ArrayUtil.isqrt(dxSquared);
                int value = this.ripples[k][3] - (Math.abs(this.ripples[k][2] - root) * 2);
                short gain = 0;
                if (value >= 0) {
                    gain = (short) value;
                }
                total = (short) (total + gain);
            }
            k++;
        }
        return total;
    }

    /**
     * Among moving sprites (current position differs from target), pairs of the same kind that
     * share a lane or row and lie within 1 unit on both axes get one member delayed by 5. Slot 0,
     * or slots 0 and 1 in two-player mode, are skipped.
     */
    private void resolveCollisions() {
        Agent target = null;
        Agent[] agents = this.agents;
        int first;
        if (twoPlayer) {
            first = 2;
        } else {
            first = 1;
        }
        for (int i = first; i < agents.length; i++) {
            if (agents[i].tileX != agents[i].goalX || agents[i].tileY != agents[i].goalY) {
                for (int j = first; j < agents.length; j++) {
                    if (j != i && agents[i].facing == agents[j].facing && (agents[j].tileX != agents[j].goalX || agents[j].tileY != agents[j].goalY)) {
                        if (agents[i].posX == agents[j].posX || agents[i].posY == agents[j].posY) {
                            if (Math.abs(agents[i].tileX - agents[j].tileX) < 2 && Math.abs(agents[i].tileY - agents[j].tileY) < 2) {
                                int baseKind = agents[i].facing;
                                // Example: kind 27 becomes 17, then 7.
                                while (baseKind >= 17) {
                                    baseKind -= 10;
                                }
                                // Base kinds 7 and 11 on the same row: 7 delays the lower lane, 11
                                // the higher. Base kinds 9 and 13 on the same lane: 9 delays the
                                // lower row, 13 the higher. Other kinds are left alone. Because
                                // the choice depends only on ordering, visiting the pair in
                                // reverse picks the same sprite.
                                if (baseKind != 7 && baseKind != 11 || agents[i].posY != agents[j].posY) {
                                    if ((baseKind == 9 || baseKind == 13) && agents[i].posX == agents[j].posX) {
                                        boolean firstLower = agents[i].posY < agents[j].posY;
                                        if (baseKind == 9) {
                                            target = firstLower ? agents[i] : agents[j];
                                        } else {
                                            target = !firstLower ? agents[i] : agents[j];
                                        }
                                    }
                                } else {
                                    boolean firstLower = agents[i].posX < agents[j].posX;
                                    if (baseKind == 7) {
                                        target = firstLower ? agents[i] : agents[j];
                                    } else {
                                        target = !firstLower ? agents[i] : agents[j];
                                    }
                                }
                                if (target != null) {
                                    target.idleTimer = 5;
                                }
                                // Reset so the next pair starts with no choice made.
                                target = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: -1 maps to 255 and 127 stays 127.
     */
    private static int unsignedByte(byte value) {
        return value < 0 ? value + 256 : value;
    }

    /**
     * A failed receive drops the link and calls advanceBudget; the exception does not reach the
     * caller, and packet keeps its previous contents.
     */
    private final void receivePacket() {
        try {
            this.partnerLink.link.receive(this.packet);
        } catch (Exception e) {
            this.partnerLink.dropLink();
            advanceBudget();
        }
    }

    /**
     * A failed send is handled the same way as a failed receive.
     */
    private final void sendPacket() {
        try {
            this.partnerLink.link.send(this.packet);
        } catch (Exception e) {
            this.partnerLink.dropLink();
            advanceBudget();
        }
    }

    /**
     * With ignoreCase set, also matches an ASCII letter against its other case, and a character in
     * 1040–1071 against the one 32 higher in 1072–1103, in either direction. Example: 'A' and 'a'
     * both sit at offset 0 and match; 'A' and 'b' do not.
     */
    private static boolean charsMatch(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        if (first < 'A' || first > 'Z' || second < 'a' || second > 'z' || first - 'A' != second - 'a') {
            if (first < 'a' || first > 'z' || second < 'A' || second > 'Z' || first - 'a' != second - 'A') {
                if (first < 1040 || first > 1071 || second < 1072 || second > 1103 || first - 1040 != second - 1072) {
                    if (first < 1072 || first > 1103 || second < 1040 || second > 1071 || first - 1072 != second - 1040) {
                        return false;
                    }
                    return true;
                }
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * Grows accumulator by accumulator/zeroDivisor, using integer division, and returns the increment.
     * zeroDivisor stays 0, so the division throws an ArithmeticException.
     */
    private static int advanceBudget() {
        int increment = accumulator / zeroDivisor;
        accumulator += increment;
        return increment;
    }

    /**
     * The display is switched and instance set before the thread starts, so both are in place when
     * it runs. A Thread can be started only once, so this method can succeed only once per screen.
     */
    final void showOnDisplay() {
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
        instance = NET_Lizard.gameScreen;
        this.thread.start();
    }

    /**
     * Stops the sounds when the canvas is hidden and, during state 2, sets menuPending; any
     * exception is swallowed so hiding never fails.
     */
    public final void hideNotify() {
        super.hideNotify();
        try {
            stopSounds();
            if (this.gameState == 2) {
                this.menuPending = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Indices are offset by one: getRecordDate(0) formats recordDates[1].
     */
    static final String getRecordDate(int index) {
        return ArrayUtil.formatDate(recordDates[index + 1]);
    }

    /**
     * Example: with bestScores[3] = 5, getBestScore(2) returns 50.
     */
    static final int getBestScore(int index) {
        return bestScores[index + 1] * 10;
    }

    /**
     * Example: 200 becomes -56, the inverse of unsignedByte.
     */
    private static byte toSignedByte(int value) {
        if (value > 127) {
            value -= 256;
        }
        return (byte) value;
    }

    /**
     * When disconnectStage is positive, key 22 advances it. At 2 the store is closed and the key
     * becomes 0. OverlayManager and then SoftKeys get the first chance at the key; if either takes
     * it, nothing else changes. Otherwise direction aliases 1, 6, 2 and 5 become 50, 56, 52 and 54,
     * 20 and 21 become fire (53), and 22 becomes cancelKey before the bit is set.
     */
    protected final void keyPressed(int keyCode) {
        if (this.disconnectStage > 0 && keyCode == 22) {
            if (this.disconnectStage < 2) {
                this.disconnectStage = (byte) (this.disconnectStage + 1);
            } else {
                closeLink();
                keyCode = 0;
            }
        }
        checkExchangeTimeout();
        int mapKey = BaseScreen.mapKey(keyCode);
        if (!OverlayManager.press(mapKey)) {
            if (!SoftKeys.press(mapKey)) {
                if (mapKey == 1) {
                    mapKey = KEY_NUM2;
                }
                if (mapKey == 6) {
                    mapKey = KEY_NUM8;
                }
                if (mapKey == 2) {
                    mapKey = KEY_NUM4;
                }
                if (mapKey == 5) {
                    mapKey = KEY_NUM6;
                }
                if (mapKey == 21 || mapKey == 20) {
                    mapKey = KEY_NUM5;
                }
                if (mapKey == 22) {
                    mapKey = this.cancelKey;
                }
                if (mapKey == KEY_NUM2) {
                    this.inputMask = (short) (this.inputMask | 1);
                }
                if (mapKey == KEY_NUM8) {
                    this.inputMask = (short) (this.inputMask | 2);
                }
                if (mapKey == KEY_NUM4) {
                    this.inputMask = (short) (this.inputMask | 4);
                }
                if (mapKey == KEY_NUM6) {
                    this.inputMask = (short) (this.inputMask | 8);
                }
                if (mapKey == KEY_NUM1) {
                    this.inputMask = (short) (this.inputMask | 16);
                }
                if (mapKey == KEY_NUM3) {
                    this.inputMask = (short) (this.inputMask | 32);
                }
                if (mapKey == KEY_NUM5) {
                    this.inputMask = (short) (this.inputMask | 64);
                }
                if (mapKey == KEY_NUM7) {
                    this.inputMask = (short) (this.inputMask | 128);
                }
                if (mapKey == KEY_NUM9) {
                    this.inputMask = (short) (this.inputMask | 256);
                }
                // Star (42) and 0 (48) set inputPending; every other key sets keyHandlingAllowed. The two
                // flags are always opposite after a press.
                if (mapKey != KEY_STAR && mapKey != KEY_NUM0) {
                    this.keyHandlingAllowed = true;
                    this.inputPending = false;
                } else {
                    this.inputPending = true;
                    this.keyHandlingAllowed = false;
                }
                this.keyConsumed = false;
                this.pressedKey = mapKey;
            }
        }
    }

    /**
     * Clears the released key's bit in inputMask. The pending key is cleared now if it was already
     * handled; otherwise released defers the clear to processInput, so a quick tap is still acted
     * on once.
     */
    protected final void keyReleased(int keyCode) {
        int mapKey = BaseScreen.mapKey(keyCode);
        if (!OverlayManager.release()) {
            if (!SoftKeys.release()) {
                if (this.keyConsumed) {
                    this.pressedKey = 0;
                } else {
                    this.released = true;
                }
                switch (mapKey) {
                    case 1:
                    case KEY_NUM2:
                        // Each mask keeps the nine key bits except one. Here 0x1fe drops bit 1
                        // (up); 0xff at the end drops bit 256 (key 9).
                        this.inputMask = (short) (this.inputMask & 0x1fe);
                        return;
                    case 2:
                    case KEY_NUM4:
                        this.inputMask = (short) (this.inputMask & 0x1fb);
                        return;
                    case 5:
                    case KEY_NUM6:
                        this.inputMask = (short) (this.inputMask & 0x1f7);
                        return;
                    case 6:
                    case KEY_NUM8:
                        this.inputMask = (short) (this.inputMask & 0x1fd);
                        return;
                    case 20:
                    case 21:
                    case KEY_NUM5:
                        this.inputMask = (short) (this.inputMask & 0x1bf);
                        return;
                    case KEY_NUM1:
                        this.inputMask = (short) (this.inputMask & 0x1ef);
                        return;
                    case KEY_NUM3:
                        this.inputMask = (short) (this.inputMask & 0x1df);
                        return;
                    case KEY_NUM7:
                        this.inputMask = (short) (this.inputMask & 0x17f);
                        return;
                    case KEY_NUM9:
                        this.inputMask = (short) (this.inputMask & 0xff);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private final void clearKeyState() {
        this.pressedKey = 0;
        this.released = false;
        this.keyConsumed = true;
    }

    /**
     * Acts on the pending key unless the state is 22 or tickCountdown takes the frame. While
     * cooldown or inputLocked holds, the key stays pending for a later frame. State 21 discards it.
     */
    private final void handleKeyAction() {
        if (this.gameState == 22) {
            return;
        }
        if (tickCountdown(false)) {
            return;
        }
        if (this.cooldown <= 0 && !this.inputLocked) {
            if (this.gameState == 21) {
                this.pressedKey = 0;
                return;
            }
            this.lastRepaint = 0L;
            this.moved = false;
            this.keyConsumed = true;
            if (this.gameState == 2 && !this.freeLook) {
                // Packs held keys into firstPlayerInput: right 1, down 2, left 4, up 8, fire 16. Example:
                // up and fire together give 24.
                this.firstPlayerInput = (byte) ((((this.inputMask & 8) != 0 ? 1 : 0) + ((this.inputMask & 2) != 0 ? 2 : 0) + ((this.inputMask & 4) != 0 ? 4 : 0) + ((this.inputMask & 1) != 0 ? 8 : 0) + ((this.inputMask & 64) != 0 ? 16 : 0)));
            }
            boolean leftKey = false;
            boolean rightKey = false;
            boolean upKey = false;
            boolean downKey = false;
            boolean poundKey = false;
            boolean fireKey = false;
            boolean starKey = false;
            boolean key7 = false;
            boolean key9 = false;
            boolean key3 = false;
            boolean key1 = false;
            boolean key0 = false;
            // Star cases fall through into the pound case, and starKey blocks poundKey, so at most
            // one key flag is set per call.
            switch (this.pressedKey) {
                case -8:
                case KEY_STAR:
                    starKey = true;
                case 22:
                case KEY_POUND:
                    if (!starKey) {
                        poundKey = true;
                    }
                    break;
                case 1:
                case KEY_NUM2:
                    upKey = true;
                    break;
                case 2:
                case KEY_NUM4:
                    leftKey = true;
                    break;
                case 5:
                case KEY_NUM6:
                    rightKey = true;
                    break;
                case 6:
                case KEY_NUM8:
                    downKey = true;
                    break;
                case 20:
                case 21:
                case KEY_NUM5:
                    fireKey = true;
                    break;
                case KEY_NUM0:
                    key0 = true;
                    break;
                case KEY_NUM1:
                    key1 = true;
                    break;
                case KEY_NUM3:
                    key3 = true;
                    break;
                case KEY_NUM7:
                    key7 = true;
                    break;
                case KEY_NUM9:
                    key9 = true;
                    break;
                default:
                    break;
            }
            // Three sequences: pound, up, fire starts the flash (flashFrames) and rebuilds the dialog items;
            // pound, 7, fire sets showFrameTime; pound, down, fire sets cheatKeysOn and infiniteLives. Only one
            // key flag is true, so a key advances each sequence by at most one step. A sequence
            // reset to -1 is armed again only by the kind 30 "cr" dialog.
            if (this.dialog != null && this.restarting) {
                byte prevMoveDirX = this.frameTimeCodeStep;
                byte prevActionCode = this.unlockCodeStep;
                byte prevMoveDirY = this.cheatCodeStep;
                if (this.dialog.currentMenu == 30 && this.dialog.textKey == "cr") {
                    if (this.unlockCodeStep == -1) {
                        this.unlockCodeStep = (byte) 0;
                    }
                    if (this.cheatCodeStep == -1) {
                        this.cheatCodeStep = (byte) 0;
                    }
                    if (this.frameTimeCodeStep == -1) {
                        this.frameTimeCodeStep = (byte) 0;
                    }
                }
                if (this.unlockCodeStep == 0 && poundKey) {
                    this.moved = true;
                    this.unlockCodeStep = (byte) 1;
                }
                if (this.unlockCodeStep == 1 && upKey) {
                    this.moved = true;
                    this.unlockCodeStep = (byte) 2;
                }
                if (this.unlockCodeStep == 2 && fireKey) {
                    this.moved = true;
                    this.unlockCodeStep = (byte) -1;
                    this.flashFrames = (byte) 5;
                    this.effectsOn = false;
                    this.levelReached = levelCount;
                    this.dialog.buildItems();
                    queueSound(0);
                }
                if (this.frameTimeCodeStep == 0 && poundKey) {
                    this.moved = true;
                    this.frameTimeCodeStep = (byte) 1;
                }
                if (this.frameTimeCodeStep == 1 && key7) {
                    this.moved = true;
                    this.frameTimeCodeStep = (byte) 2;
                }
                if (this.frameTimeCodeStep == 2 && fireKey) {
                    this.frameTimeCodeStep = (byte) -1;
                    this.moved = true;
                    this.showFrameTime = true;
                    this.flashFrames = (byte) 5;
                    queueSound(0);
                }
                if (this.cheatCodeStep == 0 && poundKey) {
                    this.moved = true;
                    this.cheatCodeStep = (byte) 1;
                }
                if (this.cheatCodeStep == 1 && downKey) {
                    this.moved = true;
                    this.cheatCodeStep = (byte) 2;
                }
                if (this.cheatCodeStep == 2 && fireKey) {
                    this.flashFrames = (byte) 5;
                    this.moved = true;
                    this.cheatCodeStep = (byte) -1;
                    this.cheatKeysOn = true;
                    this.infiniteLives = true;
                    queueSound(0);
                }
                // a sequence that did not advance starts over
                if (prevActionCode == this.unlockCodeStep) {
                    this.unlockCodeStep = (byte) -1;
                }
                if (prevMoveDirY == this.cheatCodeStep) {
                    this.cheatCodeStep = (byte) -1;
                }
                if (prevMoveDirX == this.frameTimeCodeStep) {
                    this.frameTimeCodeStep = (byte) -1;
                }
            }
            // Normal handlers run after the sequence check, so a key that advances a sequence
            // still performs its usual action.
            if (key0) {
                toggleMinimap();
            }
            if (key1) {
                keyUpLeft();
            }
            if (key3) {
                keyUpRight();
            }
            if (key7) {
                keyDownLeft();
            }
            if (key9) {
                keyDownRight();
            }
            if (starKey) {
                openPauseMenu();
            }
            if (poundKey) {
                cmdBack();
            }
            if (rightKey) {
                cmdRight();
            }
            if (leftKey) {
                menuLeft();
            }
            if (upKey) {
                menuUp();
            }
            if (downKey) {
                menuDown();
            }
            if (fireKey) {
                cmdSelect();
            }
        }
    }

    /**
     * A release that arrived before handling clears the key only after handleKeyAction has used
     * it.
     */
    private final void processInput() {
        handleKeyAction();
        if (this.released) {
            this.pressedKey = 0;
            this.released = false;
        }
    }

    static final int getLevelCount() {
        return levelCount;
    }

    /**
     * Fonts are created once. The second set is loaded from resource "1" only when both "cf1" and
     * "fnt1" are present; otherwise it shares the default renderer. Scales and label layout are
     * recomputed on every call.
     */
    private void initHud() {
        if (this.font == null) {
            this.font = FontRenderer.create();
            if (GameEngine.resources.getSize("cf1") > 0 && GameEngine.resources.getSize("fnt1") > 0) {
                this.textFont = FontRenderer.load("1", "1");
            } else {
                this.textFont = this.font;
            }
        }
        this.textFont.scale = computeScaleLevel() + 1;
        this.font.scale = computeScaleLevel() + 1;
        setFontSpacing();
    }

    public static final void playMusic() {
        playSound(musicStart, true);
    }

    /**
     * Returns an empty string until labels are loaded.
     */
    static final String getLabel(int index) {
        if (labels == null) {
            return "";
        }
        return labels[index];
    }

    /**
     * Clears one-frame flags after every frame. touchSeen is cleared only on a frame where
     * touchReleased was set, and touchActive only while releasePending is set.
     */
    private static void resetFlags() {
        if (touchReleased) {
            touchSeen = false;
        }
        pressPending = false;
        touchReleased = false;
        touchConsumed = true;
        if (releasePending) {
            touchActive = false;
        }
    }

    /**
     * Chooses the buffering mode on the first paint: offscreen when isQuirkDevice holds and the
     * canvas is not double buffered. The offscreen image and its Graphics are created once and
     * reused. Exceptions are swallowed so a failed frame does not escape paint.
     */
    public final void paint(Graphics graphics) {
        if (this.shakeActive) {
            return;
        }
        try {
            if (this.bufferMode < 0) {
                this.bufferMode = 0;
                if (isQuirkDevice() && !isDoubleBuffered()) {
                    this.bufferMode = 1;
                }
            }
            if (this.bufferMode > 0) {
                if (this.offImage == null) {
                    this.offImage = Image.createImage(this.screenWidth, this.screenHeight);
                }
                if (this.graphics == null) {
                    this.graphics = this.offImage.getGraphics();
                }
                renderFrame(this.graphics);
                graphics.drawImage(this.offImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            renderFrame(graphics);
        } catch (Exception e) {
        }
    }

    /**
     * Held keys are processed before drawing, and one-frame flags are reset only after the frame
     * has used them.
     */
    private void renderFrame(Graphics graphics) {
        processHeldKeys();
        paintScreen(graphics);
        resetFlags();
    }

    /*
     * Runs the game's main thread and draws its frames. run() sets up the display, overlay, popup,
     * settings, sounds and resources. It then loops about every 7 ms: it reads input, updates, and
     * repaints until running is cleared, then saves settings and releases everything. paintScreen
     * draws whichever view gameState selects and, in some modes, turns touches into actions. The
     * pointer callbacks fill static touch state (position, press, release and their times), which
     * isTouchIn, isPressedIn and isTappedIn read. Sound helpers wrap SoundPlayer; vibration requests
     * are flags gathered during a frame and issued once by flushPaint.
     */

    /**
     * Main game canvas: runs the game loop, paints the current screen and handles
     * pointer input, sound and vibration.
     */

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
        if (SoftKeys.paint(graphics)) {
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
            // The message drawn is strings[0][idleTicks], so idleTicks must lie within that
            // row.
            if (loading) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (textFont != null && strings != null) {
                    graphics.setColor(0, 180, 0);
                    renderer.drawText(graphics, font, strings[0][idleTicks], 0, horizonY, screenWidth, horizonY,
                            true, 4980484, 120, borderSize, 100);
                }
                return;
            }
        } catch (Exception ignored) {}
        if (gameState == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintFrame(graphics);
            drawForeground(graphics);
            drawMenu(graphics);
            // A touch counts only when free mode is off and it lies on the screen outside the four
            // corner squares of side border: the three tests are the inner area, a full-width
            // band and a full-height band.
            int border = MenuScreen.touchZoneSize;
            if (isTouchIn(0, 0, screenWidth, screenHeight) && !freeLook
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
                            addKey(5);
                            return;
                        }
                        addKey(1);
                    } else {
                        if (diagonal[touchY] < screenWidth - touchX) {
                            addKey(2);
                            return;
                        }
                        addKey(6);
                    }
                }
            }
            return;
        }
        try {
            if (gameState == 1) {
                drawOverlay(graphics);
                // In the menu, any fresh press anywhere raises action 21.
                if (isPressedIn(0, 0, screenWidth, screenHeight)) {
                    addKey(21);
                }
                return;
            }
            if (!running) {
                return;
            }
            switch (gameState) {
                case -1:
                    try {
                        if (isPressedIn(0, 0, screenWidth, screenHeight)) {
                            addKey(21);
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // While progress is below the screen width the loading view is drawn;
                        // otherwise the title, scrolling image and blinking prompt.
                        if (scrollPos < screenWidth) {
                            // The title is centred horizontally with its centre near three
                            // eighths of the height, e.g. (320>>3)*3 = 120 on a 320-pixel screen.
                            graphics.drawImage(titleImage, (screenWidth >> 1) - (titleImage.getWidth() >> 1),
                                    (screenHeight >> 3) * 3 - (titleImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            if (subtitleImage != null) {
                                graphics.drawImage(subtitleImage, (screenWidth >> 1) - (subtitleImage.getWidth() >> 1),
                                        screenHeight - (screenHeight >> 3) - (subtitleImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            }
                            // While fading, the fade overlay replaces the progress bar and is
                            // drawn only where ArrayUtil reports alpha support.
                            if (fadeLevel > 0) {
                                if (ArrayUtil.supportsAlpha()) {
                                    BaseScreen.drawOverlay(graphics, 0, 0, screenWidth, screenHeight, fadeColor, fadeLevel);
                                }
                                break;
                            }
                            int barY = screenHeight - (screenHeight >> 4);
                            // The bar grows outwards from the centre: x is half the width minus
                            // 2*progress and the width is 4*progress, so progress 10 on a 240-wide
                            // screen covers 100 to 140.
                            renderer.drawProgressBar(graphics, (screenWidth >> 1) - scrollPos * 2, barY, scrollPos * 4, 1, 1,
                                    25, 24, 19, 185, 171, 151, 25, 24, 19, 46, 50);
                            break;
                        }
                        if (titleImage != null) {
                            graphics.drawImage(titleImage, (screenWidth >> 1) - (titleImage.getWidth() >> 1),
                                    screenHeight - titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                        if (scrollImage != null) {
                            try {
                                // The image rises as scrollOffsets[0] grows.
                                graphics.drawImage(scrollImage, (screenWidth >> 1) + cursorFrame, -scrollOffsets[0], Graphics.TOP | Graphics.HCENTER);
                            } catch (Exception ignored) {}
                        }
                        if (fadeLevel > 0) {
                            if (ArrayUtil.supportsAlpha()) {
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
                            renderer.drawText(graphics, font, blinkText, 0, 0, screenWidth, screenHeight, true,
                                    1200086, 130, borderSize, screenWidth);
                        }
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                case 0:
                case 2:
                    // The background is drawn only with no scene or in state "st1"; in mode 0 the
                    // scene and HUD follow it.
                    if (dialog == null || dialog.screenId.equals("st1")) {
                        try {
                            paintFrame(graphics);
                        } catch (Exception ignored) {}
                    }
                    if (gameState != 0) {
                        break;
                    }
                    try {
                        dialog.paint(graphics);
                        drawHud(graphics);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                case 3:
                    try {
                        drawLoadingScreen(graphics);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                case 4:
                    try {
                        drawCoins(graphics);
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
        if (!NET_Lizard.gameScreen.soundOn) {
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
        instance.renderer.drawImage(graphics, instance.dialog.images[5], instance.screenWidth >> 1,
                0 - instance.dialog.topBarOffset[0], 2, true);
        instance.renderer.drawSoftKey(graphics, instance.dialog.images[0], 0,
                instance.screenHeight - instance.dialog.leftSoftPos[0], 7, true, 0);
        ArrayUtil.updateSlide(instance.dialog.topBarOffset);
        ArrayUtil.updateSlide(instance.dialog.leftSoftPos);
    }

    // Positive frames come from the normal table, others from the mirrored one;
    // a frame whose image index is negative is made of two other frames.
    private void drawSprite(Graphics graphics, int frame, int x, int y) {
        // Outside full-screen mode, drawing is confined by the insets: left and top are the
        // insets, and the right and bottom limits mirror them.
        int left = !fullScreen ? marginX : 0;
        int top = !fullScreen ? marginY : 0;
        int maxRight = this.screenWidth - left;
        int maxBottom = screenHeight - top;
        short[][] table = frame > 0 ? tileProps : unitProps;
        // Per-frame rows: 0 and 1 are source offsets in the image, 2 and 3 the size, 4 and 5 the
        // draw offset, the last row the image slot; for a composite, rows 0 and 1 hold two part
        // frames whose own signs pick their tables.
        if (table[table.length - 1][Math.abs(frame)] <= -1) {
            drawSprite(graphics, table[0][Math.abs(frame)], x, y);
            if (layered) {
                drawSprite(graphics, table[1][Math.abs(frame)], x, y);
            }
            return;
        }
        Image[] images = frame > 0 ? tileImages : unitImages;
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
                graphics.drawImage(image, drawX - table[0][index], drawY - table[1][index], Graphics.TOP | Graphics.LEFT);
                return;
            }
            return;
        }
    }

    // Uses the precomputed table unless in free mode, then the Random.
    public final int nextRandom(int bound) {
        // Example: table size 100, index 95, step 7 gives 102, wrapped to 2. The result lies in
        // 0..bound-1, and bound must not be zero.
        if (!freeLook && randomTable != null) {
            randomIndex += randomStep;
            if (randomIndex >= randomCount) {
                randomIndex -= randomCount;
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
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    /**
     * Results above 32767 fold back to negative, so if unsignedByte yields 255 for both bytes,
     * 65535 becomes -1, undoing toBytes.
     */
    static final int fromBytes(byte high, byte low) {
        int value;
        if ((value = 256 * unsignedByte(high) + unsignedByte(low)) > 32767) {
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
            marginY = 60;
        }
        stopped = false;
        touchUsed = checkPointerEvents();
        busy = false;
        running = true;
        initHud();
        OverlayManager.init(this, font);
        // Overlay state is settled before settings load; an enabled overlay turns promptAllowed
        // off.
        this.overlayEnabled = OverlayManager.resolveEnabled(this.overlayEnabled);
        overlayMessage = OverlayManager.getMessage();
        overlayAvailable = OverlayManager.isAvailable();
        OverlayManager.pointerSupported = checkPointerEvents();
        SoftKeys.init(this, font);
        if (this.overlayEnabled) {
            promptAllowed = false;
        }
        waitingRelease = this.overlayEnabled;
        hasOverlayMessage = overlayMessage != null;
        loadSettings();
        if (running) {
            initResources();
        }
        GameEngine.loadRequested = true;
        GameEngine.load();
        initSounds();
        // Key 0 held at start resets GameEngine.data[20] to 0 after settings load.
        if (pressedKey == KEY_NUM0) {
            GameEngine.data[20] = 0;
        }
        if (renderer == null) {
            renderer = new ArrayUtil(this, textFont);
        }
        restoreSaveData();
        // If more than 300 ms have passed since launchTime, the splash is skipped and resumedLate
        // is set.
        if (launchTime != 0L) {
            long now = System.currentTimeMillis();
            resumedLate = false;
            if (-launchTime + now > 300L) {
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
            long now = System.currentTimeMillis();
            // Example: 120 ms after launch, the thread sleeps the remaining 180 ms.
            if (-launchTime + now < 300L) {
                try {
                    Thread.sleep(300L - (now - launchTime));
                } catch (Exception ignored) {}
            }
        }
        // Stage 0 with startPending makes the first loop pass enter state "st0".
        pressedKey = 0;
        startPending = true;
        while (running) {
            try {
                while (running) {
                    // While an overlay shows, the loop only repaints every 7 ms and skips input
                    // and updates.
                    if (this.overlayEnabled
                            && OverlayManager.update(!busy && dialog != null && dialog.screenId.equals("st0"))) {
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
                        enterState("st0");
                        // The start-up view is over: its title image goes, and frames are paced.
                        titleImage = null;
                    }
                    if (reloadRequested) {
                        reload();
                    }
                    try {
                        Thread.sleep(7L);
                    } catch (Exception ignored) {}
                    syncPlayerState();
                    if (OverlayManager.consumesFrame()) {
                        continue;
                    }
                    // The update is timed by updateStart and updateEnd; painting is timed by
                    // paintStart and loopEnd.
                    updateStart = System.currentTimeMillis();
                    updateState();
                    updateEnd = System.currentTimeMillis();
                    playQueuedSounds();
                    if (sceneRefresh == 2) {
                        dialog.setupLayout(false, true);
                        sceneRefresh = 0;
                    }
                    // While inputKeepFrames counts down, the handled key is kept for those frames. The
                    // touch flags are reset by renderFrame after the paint that reads them.
                    if (inputKeepFrames > 0) {
                        inputKeepFrames--;
                    } else {
                        refreshInput();
                    }
                    paintStart = System.currentTimeMillis();
                    // A frame waits via throttleFrame only after the first frame, outside mode 2,
                    // and when speedFactor is 1 or a wait was forced; otherwise it redraws at once.
                    if (gameState != 2 && frameReady && (speedFactor == 1 || forceWait)) {
                        throttleFrame(keyActive, lastRepaint);
                    } else {
                        redraw(true);
                    }
                    // A second redraw follows on stage 0 or when the stage differs from the last
                    // drawn one.
                    if (pressedKey == 0 || pressedKey != lastPaintedKey) {
                        redraw(true);
                    }
                    forceWait = false;
                    frameReady = true;
                    // Quit or reload leaves the inner loop; the outer loop enters it again while
                    // running stays true.
                    if (countdown || reloadRequested) {
                        break;
                    }
                    loopEnd = System.currentTimeMillis();
                }
            } catch (Exception ignored) {
                actionCooldown = 10;
                pressedKey = 0;
                disconnectStage = 0;
                reloadRequested = false;
                message = null;
                fastForward = true;
                reloadRequested = false;
                startPending = true;
                closeLink();
                twoPlayer = false;
            }
        }
        // After the loop, settings are saved before the renderer, cache and resources are released
        // and the application quits.
        saveSettings();
        GameEngine.saveRequested = true;
        GameEngine.save();
        ArrayUtil.release();
        AssetCache.clear();
        releaseLevel();
        if (isHeld && partnerLink != null) {
            closeLink();
            partnerLink = null;
        }
        closeSound();
        resetStatics();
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
                if (charsMatch(text.charAt(pos), part.charAt(matched), ignoreCase)) {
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
            resetFlags();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // Sounds below musicStart are effects; music always plays slot musicStart.
    private static void playSound(int sound, boolean music) {
        // Effects need musicVolumeStep of at least 1; sounds at or above musicStart play only when
        // music is requested.
        if (NET_Lizard.gameScreen.musicVolumeStep < 1 && sound < musicStart) {
            return;
        }
        if (!music && sound >= musicStart) {
            return;
        }
        // On first use, other media is released if assetsLoaded before the player is created and
        // sounds loaded.
        if (SoundPlayer.player == null) {
            if (assetsLoaded) {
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

    static void playSound(int sound) {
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
        if (vibrationOn) {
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
            if (GameEngine.vibrationEnabled && vibrationOn) {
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

    // ---- Start-up, frame and level set-up ----

    /**
     * Reads the settings the phone gives the MIDlet (the address of the game's web link) and
     * counts the levels shipped.
     */
    private void loadSettings() {
        linkUrl = NET_Lizard.midlet.getAppProperty("Link-URL");
        linkAvailable = linkUrl != null;
        storage = GameEngine.resources;
        // One level for every map table shipped: "l1-2.png", "l2-2.png" and so on.
        while (GameEngine.resources.getSize("l" + (levelCount + 1) + "-2.png") > 0) {
            levelCount++;
        }
    }

    /** Prepares the player and the sound set for the loaded settings. */
    private void initSounds() {
        SoundPlayer.init(this);
        SoundPlayer.loadSounds();
    }

    /** Ends the start-up view at once: the bar is full and the fade is over. */
    private void skipSplash() {
        scrollPos = (short) screenWidth;
        fadeLevel = 0;
    }

    /**
     * Loads tile image "c&lt;index&gt;.png" into its slot, untinted, and moves the start-up bar on
     * by one step; the start-up view gets its title image first.
     */
    private void preload(int index) {
        if (titleImage == null && gameState == -1) {
            titleImage = renderer.loadImage("tl.png", false);
        }
        if (tileImages[index] == null) {
            tileImages[index] = renderer.loadImage("c" + index + ".png", 0xFFFFFFFF);
        }
        scrollPos += screenWidth >> 4;
        flushPaint();
    }

    /**
     * Ends the frame's input: a key the frame has handled is cleared; one that came after the
     * input step waits for the next frame.
     */
    private void refreshInput() {
        if (keyConsumed) {
            clearKeyState();
        }
    }

    /**
     * Paints one frame now and records the stage it shows. The loop's first paint after paintStart
     * waits out the frame budget; a second one in the same pass paints at once.
     */
    private void redraw(boolean now) {
        if (now && frameStartTime < paintStart) {
            waitForFrame();
        } else if (now) {
            flushPaint();
        }
        lastPaintedKey = pressedKey;
    }

    /** Stops the other media before the first sound player is made. */
    void releaseMedia() {
        stopSounds();
        assetsLoaded = false;
    }

    /**
     * Loads the level at levelIndex and starts it; a game lost in play (no life left) goes back
     * to the title menu instead. reloadRequested stays set until then, so resetGameState keeps
     * the lives.
     */
    private void reload() {
        if (gameState == 2 && lives[0] < 0 && (!twoPlayer || lives[1] < 0)) {
            applyMenuState(true, true, false, false, false, false, false);
        } else {
            startLevel(true);
        }
        reloadRequested = false;
    }

    /** Drops the cached resource sizes, so a new start measures the resources again. */
    private void resetCaches() {
        AssetCache.clear();
    }

    /** Puts every actor back on its start cell. */
    private void resetPlayers() {
        if (agents == null) {
            return;
        }
        for (int i = 0; i < agents.length; i++) {
            agents[i].respawn();
        }
    }

    /** Starts the turn again after a round: the actors go back to their start cells. */
    private void restartTurn() {
        roundOver = false;
        resetPlayers();
    }

    /** Closes the in-play dialog. */
    private void confirmDialog() {
        cheatKeysOn = false;
        searchBudgetSpent = true;
    }

    /** Shows the overlay's frame at once. */
    private void showOverlay() {
        repaint();
        serviceRepaints();
    }

    /** Overlays drawn over every screen: the link indicator and the frame timer. */
    private void drawForeground(Graphics g) {
        drawSlideImage(g);
        drawFrameTime(g);
    }

    /** The alert of a lost level: a long vibration. */
    private void requestLongVibration() {
        vibrateLong = true;
    }

    /**
     * True when map[x][y] is one of the values in column col of rules, read down to the first
     * value of 0 or less. Cells outside the map never match.
     */
    private static boolean hasMatchingTile(short[][] map, int x, int y, short[][] rules, int col) {
        if (x < 0 || x >= map.length || y < 0 || y >= map[0].length) {
            return false;
        }
        for (int r = 0; r < rules.length && rules[r][col] > 0; r++) {
            if (map[x][y] == rules[r][col]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up the level at levelIndex when load is set: its map, slots, draw tables and actors,
     * the player on the start marker and the enemies at home. Then play starts. Either way the
     * kept images (persistentImages) that a text screen, "st1" or a cleared level freed come back
     * first.
     */
    private void startLevel(boolean load) {
        for (int i = 0; i < persistentImages.length; i++) {
            preload(persistentImages[i]);
        }
        if (load) {
            // The level played; updateTurn advances levelIndex only while it still equals this.
            playedLevel = levelIndex;
            gameState = 0;
            releaseLevel();
            loadLevel(true);
            loadSpriteSheets(true);
            resetGameState();
            loadLevelMap();
            initTileBuffer();
            if (spawnTypes == null) {
                spawnTypes = new short[] {45, 50, 52};
            }
            ripples = new short[16][];
            rippleCount = 0;
            clearSprites();
            computeSpriteSizes();
            loadBackground();
            initLevelRecords();
            int players = twoPlayer ? 2 : 1;
            agents = new Agent[players + 4];
            for (int i = 0; i < agents.length; i++) {
                int[] cell = i < players ? spawnablePoints[i % spawnablePoints.length]
                        : enemyStarts.length > 0 ? enemyStarts[i % enemyStarts.length] : spawnablePoints[0];
                agents[i] = new Agent(this, cell[0], cell[1], tileWidth >> 3, tileHeight >> 3,
                        i < players ? 0 : 1, i);
            }
        }
        dialog = null;
        gameState = 2;
        setDetailLevel(detailLevel, null);
        updateCamera(true);
    }

    /** Reloads the images the text screen can show in its lines. */
    void loadIcons() {
        preload(10);
    }

    /** Frees one tile image; preload brings it back. */
    void unloadImage(int index) {
        tileImages[index] = null;
    }

    /** A restart of the saved game is possible once a level has been reached. */
    boolean canStartBlue() {
        return levelReached > 0;
    }

    /** Ends the game in play: its score starts afresh, and the progress reached is saved. */
    void resetGame() {
        resetScores();
        saveSettings();
    }
}
