/*
 * Runs the game screen. Key and pointer input becomes either menu navigation or camera scrolling,
 * decided by gameState (0 in menus, 2 in play) and by freeLook. Menu actions come back from
 * sceneContainer as command strings that cmdSelect and handleCommand act on. During play,
 * updateCamera eases the camera towards the actor whose turn it is, and triggerTile consumes map
 * tiles, scores them through addPopup, changes actors and starts per-actor timed actions. The
 * shared map, actors and timer arrays are read and changed by both input handlers and update code,
 * and connectLink and syncLink set up a two-device link before play.
 */
import javax.microedition.lcdui.Image;

/**
 * Index 0 of per-actor arrays is the first player; in twoPlayer mode index 1 is the second player,
 * and every later index is treated as a non-player actor by triggerTile's loops.
 */
public final class GameScreen extends BaseScreen implements Runnable {
    int playerOneScore;
    int playerTwoScore;
    int dialogStep;
    GameCore link;
    byte[] linkBuffer;
    boolean running;
    int linkState;
    final int screenHeight;
    int cancelKey;
    /**
     * A slot holding zero is empty; addKey fills slots and ignores a key code already present.
     */
    int[] heldKeys;
    int state;
    /**
     * Filled by loadRandomTable; entries 1 to 3 are compared byte by byte with the partner device
     * in syncLink.
     */
    int[] randomTable;
    static int randomCount;
    String message;
    /**
     * Either 0 or 1 in syncLink; the handshake can swap it to the other value.
     */
    byte linkRole;
    final int screenWidth;
    static int frameTime;
    static int frameDelay;
    static boolean suspended;
    byte screenMode2;
    /**
     * 0 selects menu behaviour and 2 selects in-play behaviour in the input handlers; cmdFire does
     * nothing at all while it is 110.
     */
    short gameState;
    int pointerX;
    int pointerY;
    byte actionCode;
    byte moveDirX;
    byte moveDirY;
    byte comboCount;
    byte detailLevel;
    byte attackFlag;
    boolean levelComplete;
    String statusText;
    Image backgroundImage;
    byte dialogMode;
    byte menuPage;
    boolean fireReleased;
    byte sceneIndex;
    /**
     * Paired index for index with markerPositions; isCellFree treats a marker as blocking only
     * while its timer is below a quarter of markerDuration.
     */
    short[] markerTimers;
    short markerDuration;
    short flashDuration;
    /**
     * Paired with flashPositions and flashDuration the same way markerTimers pairs with
     * markerPositions.
     */
    short[] flashTimers;
    /**
     * actionParams, actionTimers and actionTypes form one action slot per actor index; resetAction
     * and triggerTile clear or set all three together.
     */
    int[] actionParams;
    short[] actionTimers;
    long startTime;
    long elapsedTime;
    byte[] actionTypes;
    static byte currentLevel;
    short[][] tileInfo;
    boolean dialogOpen;
    boolean ready;
    boolean inGame;
    boolean blueTheme;
    boolean loaded;
    static boolean musicReady;
    static boolean twoPlayer;
    boolean dirty;
    int[][] markerPositions;
    int[][] flashPositions;
    short[][] baseMap;
    short[][] overlayMap;
    /**
     * Indexed [x][y] with tile ids; 0 is an empty cell, and triggerTile writes 0 when it consumes
     * a tile.
     */
    short[][] map;
    /**
     * triggerTile treats a cell as reachable only when its value here is below 100000.
     */
    static int[][] distanceMap;
    static byte[][] pathMap;
    int cameraX;
    int cameraY;
    byte loadStep;
    final short viewOffsetY;
    Image[] images;
    int lastKey;
    byte trackIndex;
    /**
     * One entry per player; keyDown sets both to -100 after a round, and triggerTile plays the
     * hurt sound only while the turn player's entry is non-negative.
     */
    byte[] ammo;
    int[] pixelBuffer;
    boolean autoScroll;
    byte scrollDir;
    /**
     * Image indices that releaseLevel keeps loaded.
     */
    final int[] persistentImages;
    /**
     * Indexed [row][kind]; row 1 and row 2 give the sprite width and height used by updateCamera,
     * and rows 5 and 6 are multiplied for hit points.
     */
    short[][] spriteInfo;
    /**
     * Multiplied into a value and shifted right by 16, so each entry acts as a 16.16 fixed-point
     * factor for the dimension used as index.
     */
    static int[] fixedScale;
    MenuScreen sceneContainer;
    /**
     * Per actor; while an entry is non-negative, updateCamera drops the look-ahead lead for that
     * actor.
     */
    int[] enemyWait;
    boolean startRequested;
    Checkpoint[] actors;
    int[] dragStart;
    int[] dragCurrent;
    short dragTime;
    int[] dragOffset;
    /**
     * When true, direction keys move the camera by scrollStepX and scrollStepY instead of
     * following the turn actor, and the camera wraps horizontally.
     */
    boolean freeLook;
    int scrollStepX;
    int scrollStepY;
    byte selectedUnit;
    static int screenMode;
    static boolean musicOn;
    boolean soundOn;
    int hudHeight;
    boolean roundOver;
    /**
     * addKey discards every key while this is positive.
     */
    int inputLock;
    static boolean vibrationOn;
    byte vibratePulses;
    final short viewOffsetX;
    /**
     * Tile x coordinates wrap around this width in triggerTile, and the camera wraps around
     * mapWidth * tileWidth in free look.
     */
    int mapWidth;
    /**
     * 32 is the unscaled width; scaleX returns values unchanged only at that width. Likewise 24
     * for tileHeight in scaleY.
     */
    static int tileWidth;
    /**
     * Shears the camera's x target by the actor's y, so the view follows a slanted map.
     */
    static int tiltFactor;
    int mapHeight;
    static int tileHeight;

    // Moves the camera towards the current actor, or wraps it horizontally in free-look mode.
    private void updateCamera(boolean snap) {
        // The camera may rise up to two tile widths plus the HUD height above the map top.
        int minY = -(tileWidth * 2 + hudHeight);
        int viewHeight = screenHeight - hudHeight;
        int turn = getTurnIndex();
        // The actor can force an immediate jump even when the caller asked for easing.
        if (actors[turn].snapCamera) {
            snap = true;
        }
        short spriteWidth = spriteInfo[1][0];
        short spriteHeight = spriteInfo[2][0];
        int x = scaleX(actors[turn].worldX);
        int y = scaleY(actors[turn].worldY);
        if (!freeLook) {
            // Picks a scroll direction only while none is set. With viewHeight 240 the thresholds
            // are 180 and 150; an actor at screenY 160 meets both, and the later test wins, giving
            // 1.
            if (scrollDir == 0 && autoScroll) {
                if (actors[turn].screenY < viewHeight - (viewHeight >> 2)) {
                    scrollDir = -1;
                }
                if (actors[turn].screenY > (viewHeight >> 1) + (viewHeight >> 3)) {
                    scrollDir = 1;
                }
            }
            if (snap) {
                // Jump target: the sprite's centre placed at the view offset, with x sheared by
                // tiltFactor * y * fixedScale[tileHeight] >> 16.
                cameraX = -(viewOffsetX - (spriteWidth >> 1) - (x - (tiltFactor * y * fixedScale[tileHeight] >> 16)));
                cameraY = -(viewOffsetY + (spriteHeight >> 1) * 4 - y);
            }
            if (!snap) {
                // look ahead in the direction of movement
                int leadX = actors[turn].velX * (4 + screenMode2 * 4);
                int leadY = actors[turn].velY * (4 + screenMode2 * 4);
                if (screenMode2 == 0) {
                    leadX >>= 1;
                    leadY >>= 1;
                }
                if (enemyWait[turn] >= 0) {
                    leadX = 0;
                    leadY = 0;
                }
                // Same target as the jump case plus the lead. When screenMode2 is above 0, half
                // the vertical lead, carrying its sign, is also taken off the x offset.
                int deltaX = leadX - Math.abs(leadY >> 1) * (leadY < 0 ? -1 : 1) * (screenMode2 <= 0 ? 0 : 1) - cameraX
                        - (viewOffsetX - (spriteWidth >> 1) - (x - (tiltFactor * y * fixedScale[tileHeight] >> 16)));
                int deltaY = leadY - cameraY - (viewOffsetY + (spriteHeight >> 1) * 4 - y);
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
        // markerTimers and flashTimers must be non-null here; clearRoundState sets both to null.
        for (int i = 0; i < markerPositions.length; i++) {
            if (markerTimers[i] < markerDuration >> 2 && x == markerPositions[i][0] && y == markerPositions[i][1]) {
                return false;
            }
        }
        for (int i = 0; i < flashPositions.length; i++) {
            if (flashTimers[i] < flashDuration >> 2 && x == flashPositions[i][0] && y == flashPositions[i][1]) {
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
            linkBuffer[i] = (byte) randomTable[i];
        }
        // Each exchange waits until GameCore reports the previous transfer done.
        while (!GameCore.transferDone) {
            waitStep(true);
        }
        // After this exchange, the loop below compares the received bytes with the local table.
        exchangeWithLink();
        int match = 1;
        for (int i = 1; i < 4; i++) {
            if (linkBuffer[i] != (byte) randomTable[i]) {
                match = -1;
                break;
            }
        }
        // The second round sends this side's verdict, 1 for a match or -1 for a mismatch, in slot
        // 1.
        linkBuffer[1] = (byte) match;
        while (!GameCore.transferDone) {
            waitStep(true);
        }
        exchangeWithLink();
        // Role 0 decides. If both sides saw a mismatch it answers 0 and both disconnect. If only
        // the partner did, it becomes role 1 and answers -1, and the partner, on reading -1,
        // becomes role 0. Otherwise it answers 1 and the roles stay.
        switch (linkRole) {
            case 0:
                {
                    int answer = 1;
                    if (linkBuffer[1] < 0) {
                        if (match < 0) {
                            answer = 0;
                        } else {
                            linkRole = 1;
                            answer = -1;
                        }
                    }
                    linkBuffer[1] = (byte) answer;
                    while (!GameCore.transferDone) {
                        waitStep(true);
                    }
                    exchangeWithLink();
                    if (answer == 0) {
                        disconnect();
                        return;
                    }
                    break;
                }
            case 1:
                while (!GameCore.transferDone) {
                    waitStep(true);
                }
                exchangeWithLink();
                if (linkBuffer[1] < 0) {
                    linkRole = 0;
                }
                if (linkBuffer[1] == 0) {
                    disconnect();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets scores, time counters, both action slots and the players. Because the marker and
     * flash timers become null, isCellFree cannot run until they are set again.
     */
    private void clearRoundState(boolean flag) {
        markerTimers = null;
        flashTimers = null;
        elapsedTime = 0L;
        startTime = 0L;
        playerOneScore = 0;
        playerTwoScore = 0;
        resetAction(0);
        resetAction(1);
        resetPlayers();
    }

    private void resetAction(int slot) {
        actionTimers[slot] = 0;
        actionTypes[slot] = 0;
        actionParams[slot] = 0;
    }

    private void releaseMenuImages() {
        images[6] = null;
        images[10] = null;
        images[13] = null;
    }

    /**
     * Frees per-level data; images whose index appears in persistentImages survive. distanceMap
     * and pathMap are static, so they are cleared for every instance.
     */
    private void releaseLevel() {
        pixelBuffer = null;
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (!ArrayUtil.contains(persistentImages, i)) {
                    images[i] = null;
                }
            }
        }
        actors = null;
        baseMap = null;
        overlayMap = null;
        map = null;
        distanceMap = null;
        pathMap = null;
    }

    private void resetDrag() {
        dragStart[1] = 0;
        dragStart[0] = 0;
        dragCurrent[1] = 0;
        dragCurrent[0] = 0;
        dragTime = 0;
        dragOffset[1] = 0;
        dragOffset[0] = 0;
    }

    /**
     * Toggles autoScroll, and only while in play.
     */
    private synchronized void checkAutoLoad() {
        if (gameState == 2) {
            autoScroll = !autoScroll;
        }
    }

    /**
     * In play, an open dialog takes the key as confirmation. In free look, menuUp and moveBlock
     * run together, moving the camera up and left by one scroll step each.
     */
    private final synchronized void scrollUp() {
        switch (gameState) {
            case 0:
                return;
            case 2:
                if (dialogOpen) {
                    confirmDialog();
                    return;
                }
                if (freeLook) {
                    menuUp();
                    moveBlock();
                }
                break;
            default:
                break;
        }
    }

    /**
     * An open dialog advances dialogStep and marks the screen for redraw. In free look the camera
     * moves up and right.
     */
    private final void keyUpRight() {
        switch (gameState) {
            case 0:
                return;
            case 2:
                if (dialogOpen) {
                    dirty = true;
                    dialogStep++;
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
                    enemyWait[0] = 0;
                    return;
                }
                if (freeLook) {
                    menuDown();
                    moveBlock();
                }
                break;
            default:
                break;
        }
    }

    /**
     * After a round, this sets both players' ammo to -100 and zeroes the first actor's wait.
     * Otherwise in free look the camera moves down and right.
     */
    private final void keyDown() {
        switch (gameState) {
            case 0:
                return;
            case 2:
                if (roundOver) {
                    ammo[1] = -100;
                    ammo[0] = -100;
                    enemyWait[0] = 0;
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
                    short before = sceneContainer.selectedItem;
                    sceneContainer.moveDown();
                    if (before != sceneContainer.selectedItem) {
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
    private final void cmdFire() {
        if (gameState == 110) {
            return;
        }
        if (sceneContainer == null) {
            if (!freeLook) {
                applyMenuState(false, false, false, false, false, false, true);
            }
            return;
        }
        String command;
        if (!(command = sceneContainer.fireCommand()).equals("")) {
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
                    dirty = true;
                    String command;
                    if (!(command = sceneContainer.selectCommand()).equals("")) {
                        playSound(10);
                    }
                    // Records the focused item as confirmed before the command runs, so every
                    // branch below sees it confirmed.
                    sceneContainer.confirmedItem = sceneContainer.focusedItem;
                    if (command == "Sound_global_on_of") {
                        soundOn = !soundOn;
                        return;
                    }
                    // Moves the selection to item 1 and runs select again on it.
                    if (command == "sel_fire") {
                        sceneContainer.selectedItem = 1;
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
                        if (blueTheme) {
                            trackIndex = 1;
                        }
                        startRequested = true;
                        return;
                    }
                    // "end" leaves the game but does not return, so handleCommand still receives
                    // it.
                    if (command == "end") {
                        applyMenuState(false, false, false, false, false, true, false);
                        inGame = false;
                    }
                    handleCommand(command);
                    // Turning music off stops it. Turning it on starts menu music for
                    // "muz_on_of_m", the current track for "muz_on_of", and nothing for
                    // "muz_on_of_s".
                    if (command == "muz_on_of" || command == "muz_on_of_m" || command == "muz_on_of_s") {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopBackgroundMusic();
                        } else if (command == "muz_on_of_m") {
                            playMenuMusic();
                        } else if (command == "muz_on_of") {
                            playMusic(trackIndex);
                        }
                    }
                    if (command == "vibrator_on_of") {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibratePulses++;
                        }
                    }
                    // Cycles screenMode2 through 0, 1 and 2; updateCamera scales its look-ahead by
                    // this value.
                    if (command == "acs_scr") {
                        screenMode2++;
                        if (screenMode2 >= 3) {
                            screenMode2 = 0;
                        }
                    }
                    if (sceneContainer != null && sceneContainer.screenId.equals("st0") && sceneContainer.selectedIndex == 3) {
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
    private final void moveBlock() {
        switch (gameState) {
            case 0:
                {
                    String command;
                    if (!(command = sceneContainer.leftCommand()).equals("")) {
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
     * Mirror of moveBlock: the right command in menus, or a camera move right by scrollStepX in
     * free look.
     */
    private final void cmdRight() {
        switch (gameState) {
            case 0:
                {
                    String command;
                    if (!(command = sceneContainer.rightCommand()).equals("")) {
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
                    short before = sceneContainer.selectedItem;
                    sceneContainer.moveUp();
                    if (before != sceneContainer.selectedItem) {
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
        lastKey = 0;
        boolean connected = true;
        this.linkState = 0;
        GameCore.connection = null;
        link.listening = true;
        GameCore.searching = true;
        link.update();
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
                    if (lastKey != cancelKey) {
                        lastKey = 0;
                    }
                    if (lastKey != cancelKey) {
                        lastKey = 0;
                    }
                    if (GameCore.connection == null) {
                        this.linkState = 2;
                        break;
                    }
                    this.linkState = 1;
                    break;
                case 1:
                    GameCore.accepting = false;
                    link.status = 0;
                    link.update();
                    this.linkState = 3;
                    break;
                case 2:
                    this.linkState = 0;
                    if (lastKey != cancelKey) {
                        lastKey = 0;
                    }
                    connected = true;
                    this.linkState = 0;
                    link.listening = true;
                    GameCore.searching = true;
                    link.update();
                    break;
                case 3:
                    // Status 2, or a lost connection, ends the wait as a failure; any other
                    // non-zero status with a connection ends it as success.
                    if (link.status != 0) {
                        done = 1;
                        if (GameCore.connection != null && link.status != 2) {
                            break;
                        }
                        connected = false;
                    }
                    break;
                default:
                    break;
            }
            // Cancel is checked on every poll, in every state, and ends the loop as a failure.
            if (lastKey == cancelKey) {
                connected = false;
                break;
            }
            idleStep();
        }
        lastKey = 0;
        lastKey = 0;
        lastKey = 0;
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

        // In two-player mode, the player currently equal to selectedUnit triggers nothing, neither
        // the tile nor enemy contact.
        if (twoPlayer && selectedUnit >= 0 && actor <= 1 && actor == selectedUnit) {
            return;
        }
        Checkpoint[] enemyArray = this.actors;

        // Only positive, known tile ids whose tileInfo[7] category is not 4 are consumed; the cell
        // is emptied before its effects run.
        if ((this.map[tileX][tileY] > 0) && (this.map[tileX][tileY] < tileInfo[0].length) && (tileInfo[7][this.map[tileX][tileY]] != 4)) {
            short tile = this.map[tileX][tileY];
            this.map[tileX][tileY] = 0;
            // A positive tileInfo[8] scores ten times its value, so 5 gives 50. Otherwise a fixed
            // per-id table gives the points, and zero points show no popup.
            if (tileInfo[8][tile] > 0) {
                addPopup(tileX, tileY, tileInfo[8][tile] * 10, actor);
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

            // The tile's category from tileInfo[7] chooses every effect below.
            int i45 = tileInfo[7][tile];

            if (i45 == 2) {
                this.map[tileX][tileY] = 0;

                // Starts after the players, at 1 or 2, so only non-player actors return to state
                // 0.
                for (int i = 1 + ((twoPlayer) ? 1 : 0); i < enemyArray.length; i++) {
                    enemyArray[i].setState(0);
                }
            }
            if ((i45 == 18) || (i45 == 20)) {
                for (int i = 0; i < enemyArray.length; i++) {

                    if (enemyArray[i].kind != 0) {
                        enemyArray[i].reset();
                    }
                }
            }

            // Categories 10 and above first clear the actor's action slot; category 11 and above
            // may then set a new one below.
            if (i45 >= 10) {
                playSound(9);
                this.actionTimers[actor] = 0;
                this.actionTypes[actor] = 0;
                this.actionParams[actor] = 0;
            } else if (i45 == 2) {
                playSound(6);
            } else if (i45 == 3) {
                playSound(8);
            }

            if (i45 >= 10) {
                if (i45 == 11) {
                    adjustLife(1, actor);
                } else if (i45 == 13) {
                    // Refills every cell with fillTileCell, exactly as a single consumed cell is
                    // refilled at the end.
                    for (int i = 0; i < this.mapWidth; i++) {

                        for (int k = 0; k < this.mapHeight; k++) {
                            fillTileCell(i, k, 31);
                        }
                    }
                } else if ((i45 == 21) || (i45 == 22) || (i45 == 23)) {
                    // Category 22 always scans forward from the top-left corner. 21 and 23 pick
                    // forward or backward when nextRandom(100) is at least 50 or below it.
                    int dir = (i45 == 22 || nextRandom(100) >= 50) ? 1 : -1;
                    short x = this.actors[actor].tileX;
                    short y = this.actors[actor].tileY;
                    // Cells must lie within Manhattan distance under 5 of the actor, or under 6
                    // for category 23, must be reachable in distanceMap, and must have tileInfo[6]
                    // of 0 or less.
                    int attackRange = 5 + (i45 == 23 ? 1 : 0);

                    for (int i = 0; i < 2; i++) {
                        for (int k = (dir > 0) ? 0 : (this.mapHeight - 1); ((i < 2) && (((dir > 0) && (k < this.mapHeight)) || ((dir < 0) && (k >= 0)))); k += dir) {
                            for (int l = (dir > 0) ? 0 : (this.mapWidth - 1); ((i < 2) && (((dir > 0) && (l < this.mapWidth)) || ((dir < 0) && (l >= 0)))); l += dir) {
                                if ((distanceMap[l][k] < 100000) && (tileInfo[6][this.map[l][k]] <= 0) && ((java.lang.Math.abs(l - x) + java.lang.Math.abs(k - y)) < attackRange)) {
                                    if (i45 == 21) {
                                        if (this.map[l][k] == 0) {
                                            this.map[l][k] = 23;
                                        }
                                    } else if (i45 == 22) {
                                        if ((this.map[l][k] == 0) && (nextRandom(100) <= 20)) {
                                            this.map[l][k] = 24;
                                            // Each placement bumps i. Since the loop conditions
                                            // require i < 2, category 22 makes at most two
                                            // placements over at most two passes.
                                            i++;
                                        }
                                    } else if (i45 == 23 && this.map[l][k] == 23) {
                                        this.map[l][k] = 0;
                                    }
                                }
                            }
                        }

                        if (i45 != 22) {
                            // Categories 21 and 23 stop after one pass.
                            i = 3;
                        }
                    }
                } else if (i45 == 24) {
                    for (int i = 0; i < enemyArray.length; i++) {

                        if (enemyArray[i].kind != 0) {
                            enemyArray[i].setState(1);
                        }
                    }
                } else if (i45 >= 10) {
                    // Remaining categories start a timed action lasting |tileInfo[8]| * 10,
                    // storing the category and the tile id.
                    actionTimers[actor] = (short) java.lang.Math.abs(tileInfo[8][tile] * 10);
                    actionTypes[actor] = (byte) i45;
                    actionParams[actor] = tile;
                }
            }

            if (i45 >= 3) {
                // Categories 3 and above show the tile as a sprite at the actor's screen position.
                addSprite(tile, enemyArray[actor].screenX, enemyArray[actor].screenY, actor);
            }

            fillTileCell(tileX, tileY, 31);
        }

        // Contact with other actors is checked only when isEnemy is true, whether or not a tile
        // was consumed.
        if (!isEnemy) {
            return;
        }

        int enemyX = enemyArray[actor].worldX;
        int enemyY = enemyArray[actor].worldY;

        for (int i = 1 + ((twoPlayer) ? 1 : 0); i < enemyArray.length; i++) {
            // Contact uses a box of 16 world units horizontally and 12 vertically around the
            // actor.
            if ((java.lang.Math.abs(enemyX - enemyArray[i].worldX) <= 16) && (java.lang.Math.abs(enemyY - enemyArray[i].worldY) <= 12)) {
                // Touching an actor whose health is 0 or less costs the triggering actor a life
                // and resets its wait. The sound plays only for the turn actor with non-negative
                // ammo.
                if (enemyArray[i].health <= 0) {
                    enemyWait[actor] = 0;
                    adjustLife(-1, actor);

                    if ((actor == getTurnIndex()) && (ammo[actor] >= 0)) {
                        playSound(5);
                    }

                    vibratePulses++;
                } else if (!enemyArray[i].hit) {
                    enemyArray[i].setState(1);
                    // Points are row 5 times row 6 for the hit actor's kind, plus a quarter when
                    // its health is under 32, so 40 * 5 = 200 becomes 250.
                    int points = spriteInfo[5][enemyArray[i].kind] * spriteInfo[6][enemyArray[i].kind];

                    if (enemyArray[i].health < 32) {
                        points += points >> 2;
                    }
                    addPopup(enemyArray[actor].tileX, enemyArray[actor].tileY, points, actor);
                    playSound(1);
                }
            }
        }
    }

    /**
     * Rescales row i of the table in place, truncating each result to short; scaling again would
     * shrink the values again.
     */
    private static void convertTable(short[][] table, int i, boolean isHorizontal) {
        for (int j = 0; j < table[0].length; j++) {
            if (isHorizontal) {
                table[i][j] = (short) scaleX(table[i][j]);
            } else {
                table[i][j] = (short) scaleY(table[i][j]);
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
            return java.lang.Math.abs(value >> 1) * ((value > 0) ? 1 : -1);
        } else {
            return java.lang.Math.abs((value * tileWidth * fixedScale[32]) >> 16) * ((value > 0) ? 1 : -1);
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
            return java.lang.Math.abs(y >> 1) * ((y > 0) ? 1 : -1);
        } else {
            return java.lang.Math.abs((y * tileHeight * fixedScale[24]) >> 16) * ((y > 0) ? 1 : -1);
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
        byte[] tables = GameEngine.resources.load("rnd.png", -1);
        // Four bytes per entry; trailing bytes beyond a multiple of four are ignored.
        randomCount = tables.length >> 2;
        this.randomTable = new int[randomCount];
        int pos = 0;

        for (int i = 0; i < randomCount; i++) {
            int b0 = tables[pos];
            pos++;

            // Bytes are signed, so adding 256 maps -1 to 255 and keeps each byte in 0 to 255.
            if (b0 < 0) {
                b0 += 256;
            }

            int b1 = tables[pos];
            pos++;

            if (b1 < 0) {
                b1 += 256;
            }

            int b2 = tables[pos];
            pos++;

            if (b2 < 0) {
                b2 += 256;
            }

            int b3 = tables[pos];
            pos++;

            if (b3 < 0) {
                b3 += 256;
            }
            // b3 << 24 can set the sign bit, so entries may be negative.
            this.randomTable[i] = b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
        }
        // Seeds are computed only after the whole table is filled.
        computeSeeds();
    }

    public final void addKey(int keyCode) {
        // While input is locked, keys are discarded rather than queued.
        if (this.inputLock > 0) {
            return;
        }

        // A key already held is not recorded or pressed again.
        for (int i = 0; i < this.heldKeys.length; i++) {
            if (this.heldKeys[i] == keyCode) {
                return;
            }
        }

        // Zero-valued slots receive the key, and keyPressed runs for each slot filled.
        for (int i = 0; i < this.heldKeys.length; i++) {

            if (this.heldKeys[i] == 0) {
                this.heldKeys[i] = keyCode;
                keyPressed(keyCode);
            }
        }
    }
}
