/*
 * A game screen, run on its own thread, that keeps the play state in fields and drives items,
 * bonuses, ripples, lives and the strip of collected items from a per-frame tick. Each normal call
 * to updateTick first advances animations: collected-item offsets, the pulse and the ripple list.
 * While gameState is 2 and play isn't frozen, it also counts down the two effect slots and
 * advances spawnTick. It then places item and bonus tiles into free slots of tileGrid, counts
 * their lifetimes down and clears them again. computeSpriteSizes must run before addSprite,
 * drawSprites, containsSprite or freeSprites, because it allocates the collected-item arrays that
 * clearSprites later drops.
 */
import java.util.Random;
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
    static int instanceCount;
    GameCore dataStore;
    byte[] inputFlags;
    boolean isHeld;
    int cursor;
    final int screenHeight;
    int loopLimit;
    int[] scoreDigits;
    int selectedIndex;
    int[] levelScores;
    static int globalOffsetX;
    static int globalOffsetY;
    String statusText;
    byte localPlayer;
    final int screenWidth;
    static int scrollX;
    static int scrollY;
    static boolean demoMode;
    byte difficulty;
    short gameState;
    int touchX;
    int touchY;
    byte selectedRow;
    byte selectedCol;
    byte selectedItem;
    byte soundState;
    byte menuRow;
    byte menuCol;
    boolean gameOver;
    String message;
    boolean messageVisible;
    Image backgroundImage;
    byte hintIndex;
    byte hintPage;
    byte hintTimer;
    boolean soundLooping;
    long soundStopTime;
    short animFrame;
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
     * arrayUtil.create and stepped by freeSprites.
     */
    short[][][][] collectedAnim;
    short[] collectedCount;
    int collectedMax;
    short[][] collectedIds;
    short maxItemWidth;
    short maxItemHeight;
    int[] effectValues;
    short[] effectTimers;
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
    boolean levelComplete;
    short[][] frameData;
    short[][] spriteMetrics;
    boolean vibrationEnabled;
    boolean restarting;
    boolean firstFrame;
    boolean menuPending;
    short[][] tileLayer;
    boolean shaking;
    static byte menuCursor = 0;
    static byte optionCursor = 0;
    boolean showHud;
    boolean fastForward;
    boolean showGrid;
    boolean flashActive;
    boolean allowInput;
    static boolean soundOn;
    boolean dragging;
    static boolean twoPlayerMode;
    boolean showScore;
    boolean showTimer;
    boolean showBonus;
    boolean showLives;
    boolean keyRepeat;
    boolean dialogOpen;
    boolean needsRepaint;
    boolean waitingRelease;
    boolean timeUp;
    boolean tutorialShown;
    boolean confirmQuit;
    long lastRepaint;
    boolean newRecord;
    Animation introAnimation;
    Animation outroAnimation;
    short comboCount;
    Graphics bufferGraphics;
    short[] spawnTypes;
    /**
     * Each entry is a {row, col} pair into tileGrid where items may appear.
     */
    int[][] itemSlots;
    int[][] bonusSlots;
    int[][] obstacleSlots;
    int[][] exitSlots;
    short[][] baseGrid;
    short[][] shadowGrid;
    short[][] overlayGrid;
    short[][] savedGrid;
    short[][] tileGrid;
    static int[][] highScores;
    static byte[][] levelData;
    byte[] history;
    byte historyLength;
    boolean leftPressed;
    boolean rightPressed;
    boolean firePressed;
    int cameraX;
    int cameraY;
    static GameScreen instance;
    static int levelNumber;
    byte speedLevel;
    byte maxSpeed;
    final short centerY;
    int scrollOffset;
    Image[] tileImages;
    final byte[] solidTiles;
    final byte[] hazardTiles;
    byte[] specialTiles;
    final byte[] animatedTiles;
    byte[] customTiles;
    Image logoImage;
    Image frameImage;
    boolean[] tileVisible;
    boolean[] tileLocked;
    Image fontImage;
    int tileHeight;
    final byte[] pickupTiles;
    Image[] iconImages;
    Image[] digitImages;
    int tileWidth;
    final int margin;
    boolean musicPlaying;
    boolean musicQueued;
    int loopCounter;
    int bonusScore;
    boolean canPause;
    boolean isPaused;
    static int soundCount;
    static byte language = 0;
    static int bufferSize;
    byte currentLevel;
    static byte levelCount;
    static String[] texts;
    byte stage;
    byte round;
    byte[] lives;
    byte[] lifeFlashTimers;
    byte lifeFlashDir;
    int maxLives;
    String playerName;
    byte menuSelection;
    boolean loading;
    int loadProgress;
    Image[] playerImages;
    boolean[] unlockedLevels;
    boolean soundsLoaded;
    short timerSeconds;
    short timerMinutes;
    int score;
    boolean scoreAnimating;
    String[] menuItems;
    long lastTick;
    int displayedScore;
    Image titleImage;
    int textX;
    int textY;
    String titleText;
    short scrollSpeed;
    int[] palette;
    short pointerX;
    short pointerY;
    boolean pointerVisible;
    int highlightColor;
    int spawnColor;
    int warningColor;
    int accentColor;
    int emptyColor;
    int scoreColor;
    int textColor;
    int borderColor;
    int shadowColor;
    int borderWidth;
    byte popupIndex;
    byte popupCount;
    int popupTimer;
    final int[] blockingTiles;
    byte[] keyMap;
    boolean inputLocked;
    byte inputDelay;
    int[] touchPoints;
    static boolean initialized;
    short[][] pathNodes;
    boolean pathReady;
    byte[] resourceData;
    Image snapshotImage;
    short[][] waveData;
    int waveIndex;
    boolean waveActive;
    static int[] unlockState;
    short timeLimit;
    int dragX;
    int dragY;
    private Random random;
    short frameCounter;
    Dialog dialog;
    byte dialogState;
    int dialogColor;
    static String backgroundName;
    int[] lastTouch;
    boolean touchActive;
    boolean touchMoved;
    byte transitionStep;
    byte transitionType;
    static boolean recordSaved;
    ArrayUtil arrayUtil;
    Image cursorImage;
    int cursorFrame;
    short[] queue;
    short[][] eventLog;
    int eventCount;
    Player[] players;
    static boolean vibrateOn;
    static boolean hintsOn;
    static boolean autoSave;
    static boolean showIntro;
    static int sessionCount = 0;
    byte speedFactor;
    boolean countdown;
    boolean started;
    static boolean resumeRequested;
    boolean bonusActive;
    boolean freezeActive;
    boolean doubleActive;
    boolean shieldActive;
    int shieldTime;
    boolean slowActive;
    boolean magnetActive;
    boolean turboActive;
    byte powerUp;
    int statHits;
    static int tileCellWidth;
    int statMisses;
    static int tileCellHeight;
    int[] scores;
    int[] bestScores;
    byte[] streaks;
    short comboTimer;
    short[][] comboRects;
    short comboLevel;
    int[] bonusTotals;
    static short[] soundIds;
    static byte[][] soundData;
    Image pauseImage;
    int pauseItem;
    boolean frozen;
    int cellWidth;
    int cellHeight;
    byte winner;
    static boolean gameLoaded;
    static int detailLevel;
    static int lastScore;
    static boolean firstRun;
    boolean running;
    boolean finished;
    short[] soundVolumes;
    boolean dirty;
    int frameDelay;
    byte pendingSound;
    boolean screenVisible;
    int shakeX;
    int shakeY;
    boolean shakeActive;
    boolean exitRequested;
    long exitTime;
    String errorText;
    short[][] replayData;
    boolean drawItems = true;
    boolean drawPlayers = true;
    byte transitionFrame;
    String[][] helpPages;
    String[][] creditPages;
    Thread thread;
    long frameStart;
    long frameEnd;
    long lastUpdate;
    long lastDraw;
    long lastInput;
    long pauseStart;
    long totalPause;
    static long startTime;
    static long playTime;
    String[][] levelNames;
    boolean gameWon;
    static boolean suspended;
    boolean restartPending;
    int highlightIndex;
    int bonusTimer;
    boolean keyUp;
    boolean keyDown;
    boolean keyLeft;
    boolean keyRight;
    static boolean autoRepeat;
    byte playerRippleCount;
    final short centerX;
    boolean screenReady;
    int loadStep;
    short bonusStreak;
    static int screenOffsetX;
    static int screenOffsetY;
    static int defaultCellWidth;
    static int iconHeight;
    static int iconWidth;
    int targetX;
    int targetY;
    int targetIndex;
    static int viewWidth;
    static int viewHeight;
    static int defaultCellHeight;

    static {
        // Class-wide defaults shared by every instance; soundCount set here sizes soundVolumes in
        // the constructor.
        initialized = false;
        bufferSize = 512;
        backgroundName = "bkg1";
        scrollX = 0;
        scrollY = 0;
        gameLoaded = false;
        twoPlayerMode = false;
        lastKey = -1;
        soundOn = true;
        showIntro = true;
        levelCount = 0;
        highScores = null;
        levelData = null;
        detailLevel = 0;
        iconWidth = 12;
        defaultCellWidth = 32;
        defaultCellHeight = 24;
        tileCellWidth = 32;
        tileCellHeight = 24;
        iconHeight = 12;
        levelNumber = 1;
        texts = null;
        soundCount = 11;
        firstRun = true;
        autoRepeat = true;
        suspended = false;
        demoMode = false;
        recordSaved = false;
        resumeRequested = false;
        hintsOn = false;
        autoSave = false;
        vibrateOn = false;
    }

    public GameScreen() {
        random = new Random();
        // screenWidth and screenHeight are final and must be read before centerX, centerY and
        // margin are derived from them.
        screenWidth = getWidth();
        screenHeight = getHeight();
        message = null;
        menuPending = false;
        needsRepaint = true;
        showHud = true;
        speedLevel = 2;
        maxSpeed = 3;
        showTimer = true;
        showLives = true;
        showScore = true;
        showBonus = false;
        pickupTiles = new byte[]{3, 16, 17, 19, 20, 21, 22, 8, 4};
        solidTiles = new byte[]{2};
        hazardTiles = new byte[]{13, 18, 19, 20, 21, 22};
        // A halving shift, so a 320-pixel-high screen gives centerY 160.
        centerY = (short) (screenHeight >> 1);
        centerX = (short) (screenWidth >> 1);
        gameState = -1;
        timeLimit = 250;
        started = false;
        shakeX = 0;
        shakeY = 0;
        margin = computeMargin();
        screenReady = false;
        powerUp = 0;
        dialogState = 0;
        dialogColor = 16777215;
        highlightIndex = -1;
        pauseItem = -1;
        pauseImage = null;
        bufferGraphics = null;
        screenVisible = true;
        touchPoints = null;
        dragging = false;
        blockingTiles = new int[]{5, 6, 9, 10, 12, 13, 14};
        shaking = false;
        allowInput = true;
        gameOver = false;
        firstFrame = true;
        timeUp = false;
        lastRepaint = 0L;
        countdown = false;
        scoreAnimating = false;
        levelComplete = false;
        restartPending = false;
        restarting = false;
        gameWon = false;
        fastForward = false;
        confirmQuit = false;
        shieldActive = false;
        shieldTime = -1000;
        freezeActive = false;
        magnetActive = false;
        turboActive = false;
        doubleActive = false;
        bonusActive = false;
        slowActive = false;
        showGrid = true;
        transitionType = 0;
        tutorialShown = false;
        inputLocked = false;
        bonusScore = 0;
        inputDelay = 0;
        hintPage = 0;
        hintIndex = 0;
        hintTimer = 0;
        messageVisible = false;
        localPlayer = 0;
        inputFlags = new byte[4];
        isHeld = false;
        waitingRelease = false;
        finished = false;
        dirty = false;
        // Integer division, so a tickRate below 10 gives a frameDelay of 0.
        frameDelay = Config.tickRate / 10;
        running = true;
        customTiles = null;
        byte[] levelIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
        animatedTiles = new byte[]{6, 10, 13, 14};
        specialTiles = null;
        displayedScore = 0;
        loadProgress = 0;
        score = 0;
        bonusStreak = 0;
        comboCount = 0;
        dialogOpen = false;
        lastTick = 0L;
        currentLevel = 1;
        round = 1;
        timerMinutes = 0;
        timerSeconds = 0;
        stage = 0;
        playerImages = null;
        loading = false;
        touchActive = false;
        pathReady = false;
        tileWidth = 25;
        tileHeight = 24;
        players = null;
        baseGrid = null;
        savedGrid = null;
        tileGrid = null;
        history = new byte[30];
        historyLength = 0;
        dragX = 0;
        dragY = 0;
        targetX = 0;
        targetY = 0;
        palette = null;
        popupIndex = 0;
        popupCount = 0;
        borderWidth = 4;
        spawnColor = 9109248;
        textColor = 16777215;
        highlightColor = 55551;
        emptyColor = 0;
        borderColor = 480773;
        scoreColor = 16635393;
        warningColor = 16711680;
        accentColor = 15831441;
        flashActive = false;
        snapshotImage = null;
        waveActive = false;
        waveIndex = 0;
        transitionFrame = 0;
        bonusTotals = new int[]{0, 0};
        scores = new int[]{0, 0};
        bestScores = new int[]{0, 0};
        comboRects = new short[5][4];
        comboLevel = 0;
        comboTimer = 0;
        cameraX = 0;
        cameraY = 0;
        difficulty = 1;
        scrollOffset = 0;
        lastTouch = new int[]{-1, -1};
        touchMoved = false;
        leftPressed = false;
        firePressed = false;
        rightPressed = false;
        // Both players start with two lives; adjustLife stops gains at maxLives but doesn't cap
        // losses.
        lives = new byte[]{2, 2};
        maxLives = 5;
        winner = -1;
        keyRepeat = false;
        pendingSound = -1;
        eventLog = new short[100][3];
        eventCount = 0;
        pointerX = 0;
        pointerY = 0;
        pointerVisible = true;
        lifeFlashTimers = new byte[]{0, 0};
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
        effectTimers = new short[]{0, 0};
        effectTypes = new byte[]{0, 0};
        effectValues = new int[]{0, 0};
        animFrame = 0;
        spawnIndex = 0;
        speedFactor = 1;
        frozen = false;
        cellWidth = defaultCellWidth;
        cellHeight = defaultCellHeight;
        exitRequested = false;
        selectedItem = -1;
        selectedRow = -1;
        selectedCol = -1;
        transitionStep = 0;
        menuRow = 0;
        menuCol = 0;
        shakeActive = false;
        loopLimit = 35;
        musicQueued = false;
        musicPlaying = false;
        loopCounter = 0;
        frameCounter = 0;
        soundStopTime = 0L;
        soundLooping = true;
        soundState = 0;
        canPause = true;
        isPaused = false;
        scrollSpeed = 2;
        textX = 0;
        textY = 0;
        totalPause = 0L;
        menuSelection = 0;
        playerRippleCount = 0;
        soundVolumes = new short[soundCount];
        newRecord = false;
        selectedIndex = -1;
        soundsLoaded = false;
        scoreDigits = new int[10];
        bonusTimer = 0;
        statHits = 0;
        statMisses = 0;
        touchX = 0;
        touchY = 0;
        // The thread only exists here; nothing in this constructor starts it.
        thread = new Thread(this);
    }

    // Inserts a new ripple {x, y, age, radius} at the front of the list (at most 16).
    final void pushStep(int x, int y, int size, int owner) {
        // A count above 15 blocks new entries, so at most 16 ripples are live.
        if (rippleCount > 15) {
            return;
        }
        // When the array is full, ArrayUtil.grow is called with room for five more entries.
        if (rippleCount >= ripples.length) {
            ArrayUtil.grow(ripples, rippleCount + 5, false);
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
                addPopup(players[player].posX, players[player].posY, -300, player);
            }
            lives[player] += delta;
            lifeFlashTimers[player] = 25;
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
     * Stops and closes dataStore, then clears GameCore.current and soundState. Any exception,
     * including a null dataStore, is swallowed, and then the later two steps don't run.
     */
    private void closeStore() {
        try {
            dataStore.stop();
            dataStore.close();
            GameCore.current = null;
            soundState = 0;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sleeps about 7 ms, ignoring interruption. Only when loopCounter has reached exactly
     * loopLimit does it act: the first call hands over to advanceBudget, and any other call closes
     * the store.
     */
    private void waitFrame(boolean firstCall) {
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
        if (loopCounter == loopLimit) {
            if (firstCall) {
                advanceBudget();
                return;
            }
            closeStore();
        }
    }

    // Closes the sound once it has been stopped for more than two seconds.
    private void checkPauseTimeout() {
        // soundStopTime is set by setPauseTimer(true); a looping sound never times out here.
        if (soundStopTime != 0L && !soundLooping) {
            if (-soundStopTime + System.currentTimeMillis() > 2000L) {
                closeStore();
                // Resetting the stamp makes the close happen once per stop.
                soundStopTime = 0L;
            }
            return;
        }
    }

    /**
     * A value of 0 means no stop is pending, which is what checkPauseTimeout tests for.
     */
    private void setPauseTimer(boolean isPausing) {
        if (isPausing) {
            soundStopTime = System.currentTimeMillis();
            return;
        }
        soundStopTime = 0L;
    }

    /**
     * Either flag forces an item or bonus spawn at once and skips the per-frame animation and
     * timer work.
     */
    private void updateTick(boolean force1, boolean force2) {
        if (!force2 && !force1) {
            freeSprites();
            animFrame++;
            // animFrame cycles through 0 to 4.
            if (animFrame > 4) {
                animFrame = 0;
            }
            pulse += pulseDir;
            // The pulse bounces between 0 and a ceiling. At detailLevel 3 or more the ceiling is
            // pulseSize; below that it is six eighths of it, so pulseSize 8 gives 6.
            if (pulse > (detailLevel >= 3 ? (int) pulseSize : pulseSize * 6 >> 3)) {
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
            if (gameState != 2 || frozen) {
                return;
            }
            // Each of the two effect slots counts down; at 0 its type and value are cleared.
            if (effectTimers[0] > 0) {
                effectTimers[0]--;
            } else {
                effectTypes[0] = 0;
                effectValues[0] = 0;
            }
            if (effectTimers[1] > 0) {
                effectTimers[1]--;
            } else {
                effectTypes[1] = 0;
                effectValues[1] = 0;
            }
            // spawnTick only advances on this path and is the clock that item waits are measured
            // against.
            spawnTick++;
        }
        if (itemSlots.length >= 1) {
            // A wait counts as elapsed once itemSpawnDelay ticks have passed since lastItemSpawn;
            // either that or force1 triggers a spawn and restarts the wait.
            if (force1 || lastItemSpawn > 0L && lastItemSpawn + itemSpawnDelay <= spawnTick) {
                lastItemSpawn = 0L;
                force1 = true;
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
            if (force1) {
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
                        // The number of eligible types grows with currentLevel; if the scaling
                        // throws, every entry of spawnTypes is allowed.
                        typeCount = 2 + arrayUtil.scale(Math.min(currentLevel, levelCount >> 2), levelCount >> 2, spawnTypes.length - 2);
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
                    countHit(7);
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
            if (force2 || lastBonusSpawn > 0L && lastBonusSpawn + bonusSpawnDelay <= bonusTick) {
                lastBonusSpawn = 0L;
                force2 = true;
            }
            if (lastBonusSpawn <= 0L) {
                lastBonusSpawn = bonusTick;
                if (bonusTimers == null) {
                    bonusTimers = new short[bonusSlots.length];
                }
                // New bonus waits are 450 plus nextRandom(900) ticks.
                bonusSpawnDelay = 450 + nextRandom(900);
            }
            if (force2) {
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
                int raised = !twoPlayerMode && row > 0 || twoPlayerMode && localPlayer == row ? 1 : 0;
                short type = collectedIds[row][i];
                int x = margin + (maxItemHeight + margin) * i - (maxItemHeight >> 1) + (raised == 0 && twoPlayerMode ? (short) 0 : collectedAnim[row][i][0][0]);
                // The lower line sits half an item above the bottom margin; a raised row moves up
                // by one item height plus margin.
                int y = screenHeight - margin - (maxItemHeight >> 1) - (raised != 0 ? maxItemHeight + margin : 0) + (raised == 0 && twoPlayerMode ? (short) 0 : collectedAnim[row][i][1][0]);
                // spriteMetrics rows 2 and 3 are the ones computeSpriteSizes takes maxima of; half
                // of each centres the sprite. Rows 4 and 5 and the icon bar height shift the draw
                // origin further.
                int left = x - (spriteMetrics[2][type] >> 1);
                int top = y - (spriteMetrics[3][type] >> 1);
                int barHeight = iconImages == null ? 0 : iconImages[0].getHeight();
                drawSprite(g, type, left - spriteMetrics[4][type], top - barHeight - spriteMetrics[5][type]);
            }
        }
    }

    private final void addSprite(int type, int x, int y, int row) {
        // For local player 1 in two-player mode, any nonzero row maps to row 1.
        if (twoPlayerMode && localPlayer == 1) {
            row = row == 0 ? 0 : 1;
        }
        // A full row drops its oldest entry by moving every later entry one place forward. The x
        // offsets it moves are shifted by half an item height plus margin.
        if (collectedCount[row] == collectedMax) {
            collectedCount[row]--;
            for (int i = 0; i < collectedCount[row]; i++) {
                collectedAnim[row][i][0] = collectedAnim[row][i + 1][0];
                collectedAnim[row][i][1] = collectedAnim[row][i + 1][1];
                ArrayUtil.shift(collectedAnim[row][i][0], (maxItemHeight >> 1) + margin);
                collectedIds[row][i] = collectedIds[row][i + 1];
            }
        }
        // The new entry's offsets are the pickup point minus its resting place in the strip, which
        // drawSprites adds back.
        int offsetY = y - (screenHeight - (maxItemHeight >> 1) - margin);
        int offsetX = x + (-(maxItemWidth >> 1) - (margin + maxItemWidth * collectedCount[row]));
        collectedAnim[row][collectedCount[row]][0] = null;
        collectedAnim[row][collectedCount[row]][0] = arrayUtil.create(offsetX);
        collectedAnim[row][collectedCount[row]][1] = null;
        collectedAnim[row][collectedCount[row]][1] = arrayUtil.create(offsetY);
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
            if (spriteMetrics[2][spawnTypes[i]] > maxItemWidth) {
                maxItemWidth = spriteMetrics[2][spawnTypes[i]];
            }
            if (spriteMetrics[3][spawnTypes[i]] > maxItemHeight) {
                maxItemHeight = spriteMetrics[3][spawnTypes[i]];
            }
        }
        // maxItemWidth must be positive or this integer division throws ArithmeticException. A
        // 240-pixel-wide screen with widest item 20 gives 120 / 20 + 1 = 7 entries per row.
        collectedMax = (screenWidth >> 1) / maxItemWidth + 1;
        int rows = twoPlayerMode ? 2 : 1;
        // Allocation happens only when an array is missing; existing rows and their counts are
        // kept otherwise.
        if (collectedAnim == null || collectedIds == null || collectedCount == null) {
            collectedAnim = new short[rows][collectedMax][2][];
            collectedIds = new short[rows][collectedMax];
            collectedCount = new short[rows];
            for (int r = 0; r < rows; r++) {
                collectedAnim[r][0][0] = arrayUtil.create(0);
                collectedAnim[r][0][1] = arrayUtil.create(0);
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
    private final void freeSprites() {
        for (int row = 0; row < collectedAnim.length; row++) {
            for (int i = 0; i < collectedCount[row]; i++) {
                for (int k = 0; k < collectedAnim[row][i].length; k++) {
                    ArrayUtil.advance(collectedAnim[row][i][k]);
                }
            }
        }
    }

    private void stopIfPending() {
        // pollMenu runs once per request, since the flag is cleared right after.
        if (menuPending) {
            pollMenu();
            menuPending = false;
        }
    }
}
