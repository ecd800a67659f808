/*
 * Runs the game's main canvas and frame thread. Key callbacks turn raw codes into one pending key
 * code (currentScreen) plus a bitmask of held keys (inputMask); handleKeyAction and the animation
 * loops read these and clear them. Two linked devices exchange four-byte packets in a fixed order
 * that depends on loginMode, either over the raw link or through the GameCore handshake. Painting
 * draws either straight to the screen or through an offscreen image. After each frame, resetFlags
 * clears the one-frame flags. showOnDisplay must run before the loop thread starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the displayed canvas and as the body of gameThread. Key callbacks mostly record
 * state in fields, which the thread's loops later read and reset.
 */
public final class GameScreen extends BaseScreen implements Runnable {
    int baseValue;
    static int playerLevel;
    GameCore dataStore;
    /**
     * Four-byte buffer shared by the raw send/receive path and by exchangeWithLink. Only indices 1
     * to 3 travel through exchangeWithLink; index 0 is used only by syncNetwork.
     */
    byte[] packet;
    boolean shown;
    int counter;
    final int screenHeight;
    int cancelCode;
    int menuIndex;
    static int stageIndex;
    /**
     * Link role. 0 sends its values first, 1 receives first, and any other value skips both
     * exchanges.
     */
    byte loginMode;
    final int screenWidth;
    static int accumulator;
    static int rate;
    static boolean debugFlag;
    byte selection;
    /**
     * States tested in this file are 2, 4, 21 and 22. playIntroAnim sets 4 for its duration and
     * then restores the previous state.
     */
    short gameState;
    int originY;
    int depth;
    byte actionCode;
    /**
     * moveDirX, moveDirY and actionCode track progress through three-key sequences: -1 idle, 0
     * armed, 1 and 2 part way.
     */
    byte moveDirX;
    byte moveDirY;
    byte comboCount;
    byte fireFlag;
    byte lastDirection;
    boolean initialized;
    byte layer;
    short[][] grid;
    short hitCount;
    short delayTicks;
    long lastTick;
    static byte currentLevel;
    boolean soundOn;
    short[][] routes;
    short[][] waypoints;
    boolean gameOver;
    boolean loadRequested;
    boolean scrolling;
    boolean pendingStop;
    short[][] trails;
    boolean vibration;
    static byte menuLevel = 0;
    static byte menuItem = 0;
    boolean flashOn;
    boolean blinkOn;
    boolean effectsOn;
    boolean redraw;
    static boolean assetsLoaded;
    boolean exiting;
    static boolean twoPlayer;
    boolean moved;
    long lastInput;
    FontRenderer imageSet;
    FontRenderer font;
    Graphics graphics;
    static int[][] distanceMap;
    static byte[][] flags;
    static GameScreen instance;
    byte bonus;
    Image[] tileImages;
    Image banner;
    boolean inputPending;
    boolean fireHeld2;
    /**
     * Holds the mapped code of the most recent key press, or 0 when no key is pending. Loops clear
     * it before they wait and test it afterwards, so only presses made during the wait count.
     */
    int currentScreen;
    /**
     * keyConsumed records that the pending key was already handled. released records a key-up that
     * arrived before handling, so the key is cleared only after it has been acted on once.
     */
    boolean keyConsumed;
    boolean released;
    static int maxLevel;
    byte levelIndex;
    static byte maxDifficulty;
    static String[] labels;
    byte bestStreak;
    short animFrame;
    int frameLimit;
    /**
     * Time of the previous waitFrame call, used to space label frames about 500 ms apart.
     */
    long labelTime;
    /**
     * Local flags compared with the peer's in syncNetwork; the first four entries are exchanged.
     */
    byte[] imageFlags;
    boolean busy;
    Image cmImage;
    static int[] cachedColors;
    /**
     * Bitmask of held keys, by the names handleKeyAction uses: 1 up (50), 2 down (56), 4 left
     * (52), 8 right (54), 16 key 1 (49), 32 key 3 (51), 64 fire (53), 128 key 7 (55), 256 key 9
     * (57).
     */
    short inputMask;
    MenuScreen dialog;
    byte transition;
    int[] playerStates;
    byte cooldown;
    static boolean cleared;
    ArrayUtil renderer;
    Sprite[] sprites2;
    static boolean hardMode2;
    static boolean paletteSwap;
    static boolean introDone;
    static boolean cheatEnabled;
    static boolean useAlt;
    byte idleTicks;
    int[] counters;
    static short[] costs;
    static byte[][] saveBytes;
    Image offImage;
    /**
     * Negative until the first paint decides a mode. 0 draws directly to the screen; a positive
     * value draws through offImage.
     */
    int bufferMode;
    boolean inMenu;
    static boolean hasKeys;
    short[] hitTally;
    byte matchResult;
    boolean destroyed;
    boolean autoPlay;
    String messageText;
    short[][] scrollVec;
    byte phaseA;
    Thread gameThread;
    static boolean pendingAlert;
    boolean loading;
    static int tileWidth;
    static int rowCount;
    static int colCount;
    static int tileHeight;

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
            if (this.loginMode == 0) {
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
            if (this.loginMode == 1) {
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
     * Increments hitTally[i] for ids 3, 4 and 5 at any time, and for other ids only when
     * matchResult is positive or when both player states and matchResult are negative.
     */
    final void countHit(int i) {
        // Id 10 is ignored while the open dialog's screen is "st0".
        if (i == 10 && this.dialog != null && this.dialog.screenId.equals("st0")) {
            return;
        }
        if (this.playerStates[0] < 0 && this.playerStates[1] < 0 && this.matchResult < 0 || this.matchResult > 0
                || i == 5 || i == 3 || i == 4) {
            // Both bounds are checked, so an out-of-range id is dropped rather than thrown. With
            // maxLevel 11, id 10 counts only if hitTally has at least 11 entries.
            if (i < maxLevel && i < this.hitTally.length) {
                this.hitTally[i]++;
            }
        }
    }

    /**
     * Restores static defaults: a 12 by 12 grid of 32 by 24 tiles, maxLevel 11, cached colour and
     * map tables cleared, and no current instance.
     */
    private static void resetStatics() {
        cachedColors = null;
        twoPlayer = false;
        assetsLoaded = false;
        cheatEnabled = true;
        distanceMap = null;
        flags = null;
        colCount = 12;
        tileWidth = 32;
        tileHeight = 24;
        rowCount = 12;
        maxLevel = 11;
        hasKeys = true;
        pendingAlert = true;
        instance = null;
    }

    /**
     * Paces a label frame. It sleeps until about 500 ms have passed since the previous call, with
     * a minimum of 16 ms, then pumps frames until the renderer reports done. Example: a call 200
     * ms after the last one sleeps 300 ms; a call 600 ms after gets -100, which is raised to 16.
     */
    private void waitFrame(int i) {
        long currentTimeMillis = System.currentTimeMillis();
        this.frameLimit = i;
        long delay = 500 - (currentTimeMillis - this.labelTime);
        if (delay < 16) {
            delay = 16;
        }
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
        this.labelTime = currentTimeMillis;
        // Discards any key pressed before this call so it cannot skip the wait.
        this.currentScreen = 0;
        while (true) {
            waitForFrame();
            // on the last frame, keep waiting until a key is pressed
            if (i == this.animFrame - 1 && this.currentScreen == 0) {
                continue;
            }
            // Tested only after the last-frame key wait has been passed.
            if (this.renderer.done) {
                this.currentScreen = 0;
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
     * Shares level, stage and player level across the link. dataStore.ready is false for the whole
     * exchange. Role 0 packs its values and sends them; role 1 adopts what arrives. Bytes travel
     * signed, so values 128 to 255 arrive negative and are restored by adding 256.
     */
    private void exchangeState() {
        this.dataStore.ready = false;
        switch (this.loginMode) {
            case 0:
                computeSeeds();
                this.packet[1] = this.levelIndex;
                this.packet[2] = (byte) stageIndex;
                this.packet[3] = (byte) playerLevel;
                // idleStep keeps frames running while the link is down.
                while (!GameCore.linked) {
                    idleStep(true);
                }
                exchangeWithLink();
                break;
            case 1:
                while (!GameCore.linked) {
                    idleStep(true);
                }
                exchangeWithLink();
                this.levelIndex = this.packet[1];
                // A level index above maxDifficulty calls advanceBudget but is still kept.
                if (this.levelIndex > maxDifficulty) {
                    advanceBudget();
                }
                stageIndex = this.packet[2];
                // Example: stage 200 is sent as (byte) -56 and restored here as 200.
                if (stageIndex < 0) {
                    stageIndex += 256;
                }
                playerLevel = this.packet[3];
                if (playerLevel < 0) {
                    playerLevel += 256;
                }
                break;
            default:
                break;
        }
        this.dataStore.ready = true;
    }

    /**
     * Slides an overlay in from the direction given by i. x starts at minus half the width for 1
     * or 7, at zero for 2, 8 or 5, and at plus half otherwise. y starts at minus half the height
     * for 1 or 3, at zero for 4, 6 or 5. Example: i = 1 starts at (-w/2, -h/2); i = 5 starts
     * centred. Both offsets decay every frame.
     */
    private void playIntroAnim(int i) {
        int playerIndex = getPlayerIndex();
        short savedState = this.gameState;
        this.gameState = (short) 4;
        int signX = (i == 1 || i == 7) ? -1 : 1;
        int scaleX = (i == 2 || i == 8 || i == 5) ? 0 : 1;
        int signY = (i == 1 || i == 3) ? -1 : 1;
        int scaleY = (i == 4 || i == 6 || i == 5) ? 0 : 1;
        try {
            this.cmImage = this.renderer.loadImage("cm0.png", false);
            this.scrollVec = new short[2][];
            this.scrollVec[0] = this.renderer.generateWave((this.screenWidth >> 1) * signX * scaleX, 1000);
            this.scrollVec[1] = this.renderer.generateWave((this.screenHeight >> 1) * signY * scaleY, 1000);
            int steps = 50;
            this.currentScreen = 0;
            // 53 is the fire code, which keyPressed also assigns to 20 and 21, so fire ends the
            // animation early.
            while (steps > 0 && this.currentScreen != 53) {
                this.currentScreen = 0;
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
                    // counters[playerIndex] is zero, so the effects started at 20 get time to
                    // drain.
                    if (steps > 20 || this.counters[playerIndex] == 0 && steps > 0) {
                        steps--;
                    }
                    if (steps <= 20) {
                        updateEffects(false);
                    }
                }
                ArrayUtil.decay(this.scrollVec[0]);
                ArrayUtil.decay(this.scrollVec[1]);
            }
        } catch (Exception e2) {
        }
        int tries = 0;
        // Capped at 1000 calls, so the method returns even if the counter never reaches zero.
        while (this.counters[playerIndex] != 0 && tries < 1000) {
            updateEffects(false);
            tries++;
        }
        this.cmImage = null;
        this.messageText = null;
        this.scrollVec = null;
        this.currentScreen = 0;
        this.gameState = savedState;
    }

    /**
     * Places the soft keys below the height of dialog image 5 (0 if that image is absent) and
     * above the measured size of images 0 and 1. Example: height 20, screenHeight 320 and measure
     * 30 give setPosition(20, 270). It then lays out the dialog and puts image 6 on the left soft
     * key.
     */
    final void showOkDialog() {
        this.phaseA = (byte) 1;
        int height = this.dialog.images[5] == null ? 0 : this.dialog.images[5].getHeight();
        short measure = this.renderer.measure(this.dialog.images[0], this.dialog.images[1]);
        try {
            SoftKeys.setPosition(height, (this.screenHeight - height) - measure);
        } catch (Exception e) {
        }
        this.dialog.setupLayout(true, false);
        SoftKeys.setLeftImage(this.dialog.images[6]);
    }

    /**
     * Same layout as showOkDialog, but image 6 goes on the right soft key.
     */
    final void showCancelDialog() {
        this.phaseA = (byte) 1;
        int height = this.dialog.images[5] == null ? 0 : this.dialog.images[5].getHeight();
        short measure = this.renderer.measure(this.dialog.images[0], this.dialog.images[1]);
        try {
            SoftKeys.setPosition(height, (this.screenHeight - height) - measure);
        } catch (Exception e) {
        }
        this.dialog.setupLayout(true, false);
        SoftKeys.setRightImage(this.dialog.images[6]);
    }

    /**
     * Raises loading while one frame is drawn, then releases the banner and resets idleTicks.
     * flushBanner does the same through flushFrame.
     */
    private void resetBanner() {
        this.loading = true;
        waitForFrame();
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
        this.banner = null;
        this.loading = false;
        this.idleTicks = (byte) 0;
    }

    final void flushBanner() {
        this.loading = true;
        flushFrame();
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
        this.banner = null;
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
            idleStep(true);
        }
        this.dataStore.outgoing[0] = (byte) 2;
        for (int i = 1; i < 4; i++) {
            this.dataStore.outgoing[i] = this.packet[i];
        }
        // Cleared before flushing, so the second loop needs synced to be set again after this
        // send.
        GameCore.synced = false;
        this.dataStore.flush();
        while (true) {
            if (GameCore.synced && this.dataStore.incoming[0] != 0) {
                break;
            }
            if (!GameCore.linked) {
                advanceBudget();
            }
            idleStep(true);
        }
        for (int i2 = 1; i2 < 4; i2++) {
            this.packet[i2] = this.dataStore.incoming[i2];
        }
        // The peer's marker byte becomes currentLevel.
        currentLevel = this.dataStore.incoming[0];
        // Both marker bytes are zeroed, so the next exchange waits for fresh data instead of
        // reusing this reply.
        this.dataStore.incoming[0] = 0;
        this.dataStore.outgoing[0] = 0;
    }

    /**
     * Sums gains from the first hitCount grid entries. An entry counts when |dx²+dy² −
     * grid[2][0]²| ≤ grid[k][2]². Its gain is grid[k][3] − 2·|grid[k][2] − isqrt(dx²)|, floored at
     * 0. Example: grid[k][3] = 10, grid[k][2] = 5 and dx = 3 give 10 − 2·2 = 6. The total is
     * narrowed to short at each addition.
     */
    private short scoreAt(int i, int i2) {
        if (this.hitCount == 0) {
            return 0;
        }
        short s = 0;
        int checked = 0;
        int k = 0;
        while (true) {
            if (k >= this.hitCount) {
                break;
            }
            int dx = Math.abs(this.grid[k][0] - i);
            int dxSquared = dx * dx;
            int dy = Math.abs(this.grid[k][1] - i2);
            if (Math.abs((dxSquared + (dy * dy)) - (this.grid[2][0] * this.grid[2][0])) <= this.grid[k][2] * this.grid[k][2]) {
                int root = ArrayUtil.isqrt(dxSquared);
                int value = this.grid[k][3] - (Math.abs(this.grid[k][2] - root) * 2);
                short gain = 0;
                if (value >= 0) {
                    gain = (short) value;
                }
                s = (short) (s + gain);
            }
            k++;
        }
        return s;
    }

    /**
     * Among moving sprites (current position differs from target), pairs of the same kind that
     * share a lane or row and lie within 1 unit on both axes get one member delayed by 5. Slot 0,
     * or slots 0 and 1 in two-player mode, are skipped.
     */
    private void resolveCollisions() {
        Sprite target = null;
        Sprite[] spriteArr = this.sprites2;
        int first;
        if (twoPlayer) {
            first = 2;
        } else {
            first = 1;
        }
        for (int i2 = first; i2 < spriteArr.length; i2++) {
            if (spriteArr[i2].curX != spriteArr[i2].targetX || spriteArr[i2].curY != spriteArr[i2].targetY) {
                for (int i3 = first; i3 < spriteArr.length; i3++) {
                    if (i3 != i2 && spriteArr[i2].kind == spriteArr[i3].kind && (spriteArr[i3].curX != spriteArr[i3].targetX || spriteArr[i3].curY != spriteArr[i3].targetY)) {
                        if (spriteArr[i2].lane == spriteArr[i3].lane || spriteArr[i2].row == spriteArr[i3].row) {
                            if (Math.abs(spriteArr[i2].curX - spriteArr[i3].curX) < 2 && Math.abs(spriteArr[i2].curY - spriteArr[i3].curY) < 2) {
                                int baseKind = spriteArr[i2].kind;
                                // Example: kind 27 becomes 17, then 7.
                                while (baseKind >= 17) {
                                    baseKind -= 10;
                                }
                                // Base kinds 7 and 11 on the same row: 7 delays the lower lane, 11
                                // the higher. Base kinds 9 and 13 on the same lane: 9 delays the
                                // lower row, 13 the higher. Other kinds are left alone. Because
                                // the choice depends only on ordering, visiting the pair in
                                // reverse picks the same sprite.
                                if (baseKind != 7 && baseKind != 11 || spriteArr[i2].row != spriteArr[i3].row) {
                                    if ((baseKind == 9 || baseKind == 13) && spriteArr[i2].lane == spriteArr[i3].lane) {
                                        boolean firstLower = spriteArr[i2].row < spriteArr[i3].row;
                                        if (baseKind == 9) {
                                            target = firstLower ? spriteArr[i2] : spriteArr[i3];
                                        } else {
                                            target = !firstLower ? spriteArr[i2] : spriteArr[i3];
                                        }
                                    }
                                } else {
                                    boolean firstLower = spriteArr[i2].lane < spriteArr[i3].lane;
                                    if (baseKind == 7) {
                                        target = firstLower ? spriteArr[i2] : spriteArr[i3];
                                    } else {
                                        target = !firstLower ? spriteArr[i2] : spriteArr[i3];
                                    }
                                }
                                if (target != null) {
                                    target.delay = 5;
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
    private static int unsignedByte(byte b) {
        return b < 0 ? b + 256 : b;
    }

    /**
     * A failed receive drops the link and calls advanceBudget; the exception does not reach the
     * caller, and packet keeps its previous contents.
     */
    private final void receivePacket() {
        try {
            this.dataStore.link.receive(this.packet);
        } catch (Exception e) {
            this.dataStore.dropLink();
            advanceBudget();
        }
    }

    /**
     * A failed send is handled the same way as a failed receive.
     */
    private final void sendPacket() {
        try {
            this.dataStore.link.send(this.packet);
        } catch (Exception e) {
            this.dataStore.dropLink();
            advanceBudget();
        }
    }

    /**
     * With z set, also matches an ASCII letter against its other case, and a character in
     * 1040–1071 against the one 32 higher in 1072–1103, in either direction. Example: 'A' and 'a'
     * both sit at offset 0 and match; 'A' and 'b' do not.
     */
    private static boolean charsMatch(char c, char c2, boolean z) {
        if (c == c2) {
            return true;
        }
        if (!z) {
            return false;
        }
        if (c < 'A' || c > 'Z' || c2 < 'a' || c2 > 'z' || c - 'A' != c2 - 'a') {
            if (c < 'a' || c > 'z' || c2 < 'A' || c2 > 'Z' || c - 'a' != c2 - 'A') {
                if (c < 1040 || c > 1071 || c2 < 1072 || c2 > 1103 || c - 1040 != c2 - 1072) {
                    if (c < 1072 || c > 1103 || c2 < 1040 || c2 > 1071 || c - 1072 != c2 - 1040) {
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
     * Grows accumulator by accumulator/rate, using integer division, and returns the increment.
     * Example: 100 with rate 8 adds 12, giving 112.
     */
    private static int advanceBudget() {
        int i = accumulator / rate;
        accumulator += i;
        return i;
    }

    /**
     * The display is switched and instance set before the thread starts, so both are in place when
     * it runs. A Thread can be started only once, so this method can succeed only once per screen.
     */
    final void showOnDisplay() {
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
        instance = NET_Lizard.gameScreen;
        this.gameThread.start();
    }

    /**
     * Calls loadProgress when the canvas is hidden and, during state 2, sets pendingStop; any
     * exception is swallowed so hiding never fails.
     */
    public final void hideNotify() {
        super.hideNotify();
        try {
            loadProgress();
            if (this.gameState == 2) {
                this.pendingStop = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Indices are offset by one: getString(0) decodes saveBytes[1].
     */
    static final String getString(int i) {
        return ArrayUtil.decodeString(saveBytes[i + 1]);
    }

    /**
     * Example: with costs[3] = 5, getCost(2) returns 50.
     */
    static final int getCost(int i) {
        return costs[i + 1] * 10;
    }

    /**
     * Example: 200 becomes -56, the inverse of unsignedByte.
     */
    private static byte toSignedByte(int i) {
        if (i > 127) {
            i -= 256;
        }
        return (byte) i;
    }

    /**
     * When comboCount is positive, key 22 advances it. At 2 the store is closed and the key
     * becomes 0. KeyPad and then SoftKeys get the first chance at the key; if either takes it,
     * nothing else changes. Otherwise direction aliases 1, 6, 2 and 5 become 50, 56, 52 and 54, 20
     * and 21 become fire (53), and 22 becomes cancelCode before the bit is set.
     */
    protected final void keyPressed(int i) {
        if (this.comboCount > 0 && i == 22) {
            if (this.comboCount < 2) {
                this.comboCount = (byte) (this.comboCount + 1);
            } else {
                closeStore();
                i = 0;
            }
        }
        checkPauseTimeout();
        int mapKey = BaseScreen.mapKey(i);
        if (!KeyPad.press(mapKey)) {
            if (!SoftKeys.press(mapKey)) {
                if (mapKey == 1) {
                    mapKey = 50;
                }
                if (mapKey == 6) {
                    mapKey = 56;
                }
                if (mapKey == 2) {
                    mapKey = 52;
                }
                if (mapKey == 5) {
                    mapKey = 54;
                }
                if (mapKey == 21 || mapKey == 20) {
                    mapKey = 53;
                }
                if (mapKey == 22) {
                    mapKey = this.cancelCode;
                }
                if (mapKey == 50) {
                    this.inputMask = (short) (this.inputMask | 1);
                }
                if (mapKey == 56) {
                    this.inputMask = (short) (this.inputMask | 2);
                }
                if (mapKey == 52) {
                    this.inputMask = (short) (this.inputMask | 4);
                }
                if (mapKey == 54) {
                    this.inputMask = (short) (this.inputMask | 8);
                }
                if (mapKey == 49) {
                    this.inputMask = (short) (this.inputMask | 16);
                }
                if (mapKey == 51) {
                    this.inputMask = (short) (this.inputMask | 32);
                }
                if (mapKey == 53) {
                    this.inputMask = (short) (this.inputMask | 64);
                }
                if (mapKey == 55) {
                    this.inputMask = (short) (this.inputMask | 128);
                }
                if (mapKey == 57) {
                    this.inputMask = (short) (this.inputMask | 256);
                }
                // Star (42) and 0 (48) set inputPending; every other key sets fireHeld2. The two
                // flags are always opposite after a press.
                if (mapKey != 42 && mapKey != 48) {
                    this.fireHeld2 = true;
                    this.inputPending = false;
                } else {
                    this.inputPending = true;
                    this.fireHeld2 = false;
                }
                this.keyConsumed = false;
                this.currentScreen = mapKey;
            }
        }
    }

    /**
     * Clears the released key's bit in inputMask. The pending key is cleared now if it was already
     * handled; otherwise released defers the clear to processInput, so a quick tap is still acted
     * on once.
     */
    protected final void keyReleased(int i) {
        int mapKey = BaseScreen.mapKey(i);
        if (!KeyPad.release()) {
            if (!SoftKeys.release()) {
                if (this.keyConsumed) {
                    this.currentScreen = 0;
                } else {
                    this.released = true;
                }
                switch (mapKey) {
                    case 1:
                    case 50:
                        // Each mask keeps the nine key bits except one. Here 0x1fe drops bit 1
                        // (up); 0xff at the end drops bit 256 (key 9).
                        this.inputMask = (short) (this.inputMask & 0x1fe);
                        return;
                    case 2:
                    case 52:
                        this.inputMask = (short) (this.inputMask & 0x1fb);
                        return;
                    case 5:
                    case 54:
                        this.inputMask = (short) (this.inputMask & 0x1f7);
                        return;
                    case 6:
                    case 56:
                        this.inputMask = (short) (this.inputMask & 0x1fd);
                        return;
                    case 20:
                    case 21:
                    case 53:
                        this.inputMask = (short) (this.inputMask & 0x1bf);
                        return;
                    case 49:
                        this.inputMask = (short) (this.inputMask & 0x1ef);
                        return;
                    case 51:
                        this.inputMask = (short) (this.inputMask & 0x1df);
                        return;
                    case 55:
                        this.inputMask = (short) (this.inputMask & 0x17f);
                        return;
                    case 57:
                        this.inputMask = (short) (this.inputMask & 0xff);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private final void clearKeyState() {
        this.currentScreen = 0;
        this.released = false;
        this.keyConsumed = true;
    }

    /**
     * Acts on the pending key unless the state is 22 or tickCountdown takes the frame. While
     * cooldown or busy holds, the key stays pending for a later frame. State 21 discards it.
     */
    private final void handleKeyAction() {
        if (this.gameState == 22) {
            return;
        }
        if (tickCountdown(false)) {
            return;
        }
        if (this.cooldown <= 0 && !this.busy) {
            if (this.gameState == 21) {
                this.currentScreen = 0;
                return;
            }
            this.lastInput = 0L;
            this.moved = false;
            this.keyConsumed = true;
            if (this.gameState == 2 && !this.inMenu) {
                // Packs held keys into fireFlag: right 1, down 2, left 4, up 8, fire 16. Example:
                // up and fire together give 24.
                this.fireFlag = (byte) ((((this.inputMask & 8) != 0 ? 1 : 0) + ((this.inputMask & 2) != 0 ? 2 : 0) + ((this.inputMask & 4) != 0 ? 4 : 0) + ((this.inputMask & 1) != 0 ? 8 : 0) + ((this.inputMask & 64) != 0 ? 16 : 0)));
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
            switch (this.currentScreen) {
                case -8:
                case 42:
                    starKey = true;
                case 22:
                case 35:
                    if (!starKey) {
                        poundKey = true;
                    }
                    break;
                case 1:
                case 50:
                    upKey = true;
                    break;
                case 2:
                case 52:
                    leftKey = true;
                    break;
                case 5:
                case 54:
                    rightKey = true;
                    break;
                case 6:
                case 56:
                    downKey = true;
                    break;
                case 20:
                case 21:
                case 53:
                    fireKey = true;
                    break;
                case 48:
                    key0 = true;
                    break;
                case 49:
                    key1 = true;
                    break;
                case 51:
                    key3 = true;
                    break;
                case 55:
                    key7 = true;
                    break;
                case 57:
                    key9 = true;
                    break;
                default:
                    break;
            }
            // Three sequences: pound, up, fire arms the transition and rebuilds the dialog items;
            // pound, 7, fire sets exiting; pound, down, fire sets gameOver and autoPlay. Only one
            // key flag is true, so a key advances each sequence by at most one step. A sequence
            // reset to -1 is armed again only by the kind 30 "cr" dialog.
            if (this.dialog != null && this.loadRequested) {
                byte prevMoveDirX = this.moveDirX;
                byte prevActionCode = this.actionCode;
                byte prevMoveDirY = this.moveDirY;
                if (this.dialog.kind == 30 && this.dialog.actionKey == "cr") {
                    if (this.actionCode == -1) {
                        this.actionCode = (byte) 0;
                    }
                    if (this.moveDirY == -1) {
                        this.moveDirY = (byte) 0;
                    }
                    if (this.moveDirX == -1) {
                        this.moveDirX = (byte) 0;
                    }
                }
                if (this.actionCode == 0 && poundKey) {
                    this.moved = true;
                    this.actionCode = (byte) 1;
                }
                if (this.actionCode == 1 && upKey) {
                    this.moved = true;
                    this.actionCode = (byte) 2;
                }
                if (this.actionCode == 2 && fireKey) {
                    this.moved = true;
                    this.actionCode = (byte) -1;
                    this.transition = (byte) 5;
                    this.effectsOn = false;
                    this.bestStreak = maxDifficulty;
                    this.dialog.buildItems();
                    countHit(0);
                }
                if (this.moveDirX == 0 && poundKey) {
                    this.moved = true;
                    this.moveDirX = (byte) 1;
                }
                if (this.moveDirX == 1 && key7) {
                    this.moved = true;
                    this.moveDirX = (byte) 2;
                }
                if (this.moveDirX == 2 && fireKey) {
                    this.moveDirX = (byte) -1;
                    this.moved = true;
                    this.exiting = true;
                    this.transition = (byte) 5;
                    countHit(0);
                }
                if (this.moveDirY == 0 && poundKey) {
                    this.moved = true;
                    this.moveDirY = (byte) 1;
                }
                if (this.moveDirY == 1 && downKey) {
                    this.moved = true;
                    this.moveDirY = (byte) 2;
                }
                if (this.moveDirY == 2 && fireKey) {
                    this.transition = (byte) 5;
                    this.moved = true;
                    this.moveDirY = (byte) -1;
                    this.gameOver = true;
                    this.autoPlay = true;
                    countHit(0);
                }
                // a sequence that did not advance starts over
                if (prevActionCode == this.actionCode) {
                    this.actionCode = (byte) -1;
                }
                if (prevMoveDirY == this.moveDirY) {
                    this.moveDirY = (byte) -1;
                }
                if (prevMoveDirX == this.moveDirX) {
                    this.moveDirX = (byte) -1;
                }
            }
            // Normal handlers run after the sequence check, so a key that advances a sequence
            // still performs its usual action.
            if (key0) {
                toggleAutoScroll();
            }
            if (key1) {
                handleUp();
            }
            if (key3) {
                handleDown();
            }
            if (key7) {
                handleLeft();
            }
            if (key9) {
                handleRight();
            }
            if (starKey) {
                handleBack();
            }
            if (poundKey) {
                pollMenu();
            }
            if (rightKey) {
                handleSelect();
            }
            if (leftKey) {
                moveLeft();
            }
            if (upKey) {
                moveRight();
            }
            if (downKey) {
                scrollUp();
            }
            if (fireKey) {
                scrollDown();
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
            this.currentScreen = 0;
            this.released = false;
        }
    }

    static final int getDifficulty() {
        return maxDifficulty;
    }

    /**
     * Fonts are created once. The second set is loaded from resource "1" only when both "cf1" and
     * "fnt1" are present; otherwise it shares the default renderer. Scales and label layout are
     * recomputed on every call.
     */
    private void initHud() {
        if (this.font == null) {
            this.font = FontRenderer.create();
            if (GameEngine.core.lookupCount("cf1") > 0 && GameEngine.core.lookupCount("fnt1") > 0) {
                this.imageSet = FontRenderer.load("1", "1");
            } else {
                this.imageSet = this.font;
            }
        }
        this.imageSet.scale = computeScaleLevel() + 1;
        this.font.scale = computeScaleLevel() + 1;
        layoutLabels();
    }

    public static final void startGame2() {
        prepareStage(maxLevel, true);
    }

    /**
     * Returns an empty string until labels are loaded.
     */
    static final String getLabel(int i) {
        if (labels == null) {
            return "";
        }
        return labels[i];
    }

    /**
     * Clears one-frame flags after every frame. hardMode2 is cleared only on a frame where
     * introDone was set, and debugFlag only while useAlt is set.
     */
    private static void resetFlags() {
        if (introDone) {
            hardMode2 = false;
        }
        paletteSwap = false;
        introDone = false;
        cleared = true;
        if (useAlt) {
            debugFlag = false;
        }
    }

    /**
     * Chooses the buffering mode on the first paint: offscreen when isSpecialDevice holds and the
     * canvas is not double buffered. The offscreen image and its Graphics are created once and
     * reused. Anchor 20 is TOP|LEFT. Exceptions are swallowed so a failed frame does not escape
     * paint.
     */
    public final void paint(Graphics graphics) {
        if (this.destroyed) {
            return;
        }
        try {
            if (this.bufferMode < 0) {
                this.bufferMode = 0;
                if (isSpecialDevice() && !isDoubleBuffered()) {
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
                graphics.drawImage(this.offImage, 0, 0, 20);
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
}
