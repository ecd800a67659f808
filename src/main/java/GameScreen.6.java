/*
 * Runs the in-game screen. Each frame, key state is packed into flag bytes; in two-player mode
 * those bytes are swapped with the other side through a four-byte packet, and the resulting
 * requests become back, pause, next, quit, retry or menu actions. Score popups rise and expire
 * while pending counter amounts drain into coins, and every 1000 coins gives an extra life. Option
 * commands change volume, detail level and view margins, which reload tinted or untinted tile
 * images and rebuild the draw list. Settings are packed into Settings.data at fixed offsets, and
 * each frame is paced to a 57 ms budget.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Runnable {

  int phase;
  static int playerLevel;
  GameCore dataStore;
  /**
   * Four-byte exchange buffer: index 0 is input flags, 1 is request flags, 2 is loadStage and 3 is
   * the check value 31.
   */
  byte[] packet;
  boolean running;
  int frameCount;
  final int screenHeight;
  /**
   * The currentScreen value that makes runLoadingLoop give up and return false.
   */
  int cancelCode;
  static int randomCount;
  static int loadStage;
  String title;
  byte loginMode;
  final int screenWidth;
  static int seed;
  byte screenMode2;
  short gameState;
  byte comboCount;
  byte fireFlag;
  byte attackFlag;
  boolean aliveFlag;
  String message;
  byte menuIndex;
  boolean dirty;
  short timer;
  int[] scoreTable;
  long startTime;
  int scrollX;
  int scrollY;
  long lastTime;
  byte[] levelData;
  static byte levelCount;
  /**
   * Row 6 holds each tile type's passability threshold, and the last row holds each column's
   * sprite type, which loadTileImages matches against keepFlags.
   */
  short[][] bufferB;
  boolean loaded;
  boolean started;
  short[][] bufferA;
  boolean bonusEnabled;
  boolean soundOn;
  boolean effectsOn;
  boolean compactLayout;
  static boolean twoPlayer;
  boolean detailSprites;
  boolean maxDetail;
  boolean alphaEffects;
  boolean detailEffects;
  boolean moved;
  boolean frameStarted;
  BitmapFont font;
  short[][] bgColor;
  /**
   * Tile type ids indexed as [x][y]; zero means no sprite is created for the cell.
   */
  short[][] tileGrid;
  int cameraX;
  int cameraY;
  byte detailLevel;
  byte detailLevelCount;
  final short horizonY;
  Image[] tileImages;
  final byte[] keepFlags;
  final byte[] tilePalette;
  boolean[] cellVisible;
  boolean[] pendingLoadFlags;
  final byte[] requiredImageFlags;
  boolean inputPending;
  boolean fireHeld2;
  int currentScreen;
  byte levelIndex;
  static byte maxDifficulty;
  byte bestStreak;
  byte[] ammo;
  boolean dataChanged;
  Image[] buttonImages;
  Image frameImage;
  boolean autoScroll;
  int colorHigh;
  int colorRed;
  int colorLow;
  int colorGreen;
  int defaultColor;
  int colorMid;
  int colorHighlight;
  int colorShade;
  Image cmImage;
  /**
   * Key bits: 0x8, 0x2, 0x4 and 0x1 become fire-flag bits 1, 2, 4 and 8, and 0x40 becomes 16.
   */
  short inputMask;
  Dialog dialog;
  boolean levelComplete;
  byte nextPhase;
  Renderer renderer;
  Sprite[] sprites2;
  boolean pauseRequested;
  boolean backRequested;
  boolean retryRequested;
  boolean busy2;
  int lastInputCode;
  boolean menuRequested;
  boolean nextRequested;
  boolean quitRequested;
  int[] coins;
  /**
   * Per-player amounts still waiting to be moved into coins by updateEffects.
   */
  int[] counters;
  byte[] saveData;
  short countdownMs;
  /**
   * Each row holds x, y, age and value; rows past popupCount are unused.
   */
  short[][] popups;
  short popupCount;
  /**
   * Per-player coin mark of the last extra life, raised by 1000 each time one is awarded.
   */
  int[] prevZ;
  static short[] costs;
  static byte[][] saveBytes;
  boolean inMenu;
  int centerX;
  int centerY;
  boolean hardMode3;
  /**
   * Volume step, kept in 1..10 by the option commands; Sound.volume is ten times this value.
   */
  int musicVolumeStep;
  /**
   * View margins in pixels, changed in steps of 5 by resizeView and saved as shorts from offset
   * 30.
   */
  int marginX;
  int marginY;
  long lastFrameDelta;
  String messageText;
  /**
   * Row 0 is the x offset and row 1 the y offset added to the coin text position.
   */
  short[][] scrollVec;
  /**
   * Holds System.currentTimeMillis readings bracketing one frame.
   */
  long frameStartNanos;
  long frameEndNanos;
  String[][] strings;
  int mapWidth;
  static int tileWidth;
  static int colCount;
  static int tileHeight;

  /**
   * Wraps x only once, so mapWidth 40 maps -1 to 39 and 41 to 1, while -50 stays at -10 and fails
   * the bounds check. A cell is clear when minValue reaches the threshold for its tile type in
   * bufferB row 6.
   */
  public final boolean isCellClear(int x, int y, int minValue) {
    // Wrap x once around the map width
    int tx = x < 0 ? x + mapWidth : (x >= mapWidth ? x - mapWidth : x);
    
    if (tx < 0 || y < 0 || tx >= tileGrid.length || y >= tileGrid[0].length) return false;
    
    // Get the tile type ID
    int tileType = tileGrid[tx][y];
    
    // Compare against the tile type's threshold in row 6
    return minValue >= bufferB[6][tileType];
  }
  
  /**
   * On alpha-capable displays, entering compact layout lowers the alpha byte of every colour by
   * 0x6A (0xFF000000 becomes 0x95000000), and leaving it adds 0x6A back. The early return keeps
   * the two shifts paired so repeated calls do not stack.
   */
  private void setLowDetail(boolean isLow) {
    if (isLow == compactLayout) return;
    compactLayout = isLow;
    
    if (Renderer.hasAlpha()) {
      if (compactLayout) {
        colorRed -= 0x6A000000;
        colorHighlight -= 0x6A000000;
        colorHigh -= 0x6A000000;
        defaultColor -= 0x6A000000;
        colorShade -= 0x6A000000;
        colorMid -= 0x6A000000;
        colorLow -= 0x6A000000;
        colorGreen -= 0x6A000000;
      } else {
        colorRed -= -0x6A000000;
        colorHighlight -= -0x6A000000;
        colorHigh -= -0x6A000000;
        defaultColor -= -0x6A000000;
        colorShade -= -0x6A000000;
        colorMid -= -0x6A000000;
        colorLow -= -0x6A000000;
        colorGreen -= -0x6A000000;
      }
    }
  }

  /**
   * Centres the current player's coin count, shifted by scrollVec, and queues key 21 on a hold
   * anywhere on screen or on a double tap in the left quarter of the soft-key bar. Anchor 20 is
   * Graphics.TOP | Graphics.LEFT.
   */
  private final void drawCoins(Graphics graphics) {
    renderer.prepare(0);
    String valStr = "" + coins[getPlayerIndex()];
    font.drawString(graphics, valStr, (screenWidth >> 1) - (font.stringWidth(valStr) >> 1) + scrollVec[0][0], (screenHeight >> 1) - font.getHeight() + scrollVec[1][0], 20);
    // The clip is reset so the wrapped message and the bottom image are not cut by the clip the
    // font drawing left behind.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (messageText != null && messageText.length() > 0) {
      renderer.drawWrappedText(graphics, font, messageText, screenWidth >> 4, horizonY, screenWidth - (screenWidth >> 4) * 2, horizonY);
    }
    renderer.drawImage(graphics, cmImage, 0, screenHeight, 7, true, 0);
    if (isHoldInside(0, 0, screenWidth, screenHeight)) {
      addKey(21);
    }
    short softKeyHeight = renderer.barHeight(buttonImages[0], buttonImages[1]);
    if (isDoubleTap(0, screenHeight - softKeyHeight, screenWidth >> 2, softKeyHeight))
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
        Sound.volume = musicVolumeStep * 10; if (Sound.volume > 100) Sound.volume = 100;
        Sound.applyVolume();
        return true;
      }

      if (cmd == "graph++")
      {
        if (detailLevel < detailLevelCount - 1) detailLevel++;
        setLevel(detailLevel, null);
        return true;
      }

      if (cmd == "acs_scr++")
      {
        // Capped at 2, so a step from 2 goes to 3 and is set back to 2.
        screenMode2++;
        if (screenMode2 >= 3) screenMode2 = 2;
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
        Sound.volume = musicVolumeStep * 10; if (Sound.volume > 100) Sound.volume = 100;
        Sound.applyVolume();
        return true;
      }

      if (cmd == "graph--")
      {
        if (detailLevel > 0) detailLevel--;
        setLevel(detailLevel, null);
        return true;
      }

      if (cmd == "acs_scr--")
      {
        screenMode2--;
        if (screenMode2 < 0) screenMode2 = 0;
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
        setLevel(detailLevel, null);
      }


      if (cmd == "disp_size++") resizeView(-1);

      if (cmd == "disp_size--") resizeView(1);

      if (cmd == "muz++(-)")
      {
        // Wraps from 10 back to 1, so the volume cycles 10, 20 … 100, 10.
        if (musicVolumeStep < 10) musicVolumeStep++;
        else musicVolumeStep = 1;
        Sound.volume = musicVolumeStep * 10; if (Sound.volume > 100) Sound.volume = 100;
        Sound.applyVolume();
      }

      return false;
    }

  /**
   * repaint followed by serviceRepaints paints the frame before timing is taken. If the frame took
   * 20 ms, the thread sleeps the remaining 37 ms of the 57 ms budget; no sleep happens while
   * frameImage is set. lastFrameDelta keeps the time before the sleep.
   */
  private final void waitForFrame()
  {
    playFeedback();
    repaint();
    serviceRepaints();
    frameEndNanos = System.currentTimeMillis();
    lastFrameDelta = frameEndNanos - frameStartNanos;
    long frameBudget = 57L;
    if (frameEndNanos - frameStartNanos < frameBudget && frameImage == null) try
    {
      Thread.sleep(frameBudget - (frameEndNanos - frameStartNanos));
    }
    catch (Exception ignored)
    {
    }
    // The start time is taken after the sleep, so the next measurement covers only the next
    // frame's work.
    frameStartNanos = System.currentTimeMillis();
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
      comboCount = 0;
      if (isBackPressed) backRequested = true;
      // Pause only records the request and applies nothing else.
      if (isPausePressed) { pauseRequested = true; return; }
      if (!applyAction) return;
      twoPlayer = false;
      if (dataStore != null) dataStore.stop();
      resetBanner();

      releaseResources();
      if (bestStreak == 0) bestStreak = 1;
      dialog = null;
      enterState("st0");
      // dialog is written right after enterState, so enterState must leave a non-null dialog.
      dialog.mode = 1; dialog.cursor = 0;

      return;
    }

    if (isNextPressed)
    {
      message = null;
      comboCount = 0;
      nextRequested = true;
      if (applyAction) { if (bonusEnabled) levelIndex = 1; levelComplete = true; }
      return;
    }

    if (isQuitPressed)
    {
      message = null;
      comboCount = 0;
      quitRequested = true;
      // Toggles the in-game menu and puts its cursor at the centre of one tile.
      if (applyAction) { inMenu = !inMenu; centerX = tileWidth >> 1; centerY = tileHeight >> 1; }

      return;
    }
    if (isRetryPressed)
    {
      message = null;
      comboCount = 0;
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
   * busy2 marks that a nonzero screen code was processed this frame. After a move, a new code is
   * stored in lastInputCode and clears fireHeld2. A zero code sets fireHeld2 and the sentinel
   * -1000, so the next nonzero code counts as new and gets processed.
   */
  private void updateInputState()
  {
    busy2 = false;
    if (aliveFlag && currentScreen != 35) { aliveFlag = false; moved = false; currentScreen = 0; }
    else if (currentScreen != 0) { if ((inputPending) || (fireHeld2)) { processInput(); inputPending = false; }
      busy2 = true; } else { frameStarted = false;
    }

    if (!moved) return;
    if (busy2)
    {
      if (currentScreen != lastInputCode) { lastInputCode = currentScreen; fireHeld2 = false; return; }
      fireHeld2 = false;
    }
    else
    {
      fireHeld2 = true;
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
    stopIfPending();
    fireFlag = (byte)((inputMask & 0x40) > 0 ? 16 : 0);
    attackFlag = 0;
    updateInputState();
    if ((fireFlag & 0x10) <= 0)
      fireFlag = (byte)(fireFlag + ((inputMask & 0x40) > 0 ? 16 : 0));
    if ((gameState == 2) || (twoPlayer))
    {
      if (!twoPlayer)
      {
        // Example: inputMask 0x09 gives fire flags 1 + 8 = 9.
        fireFlag = (byte)(((inputMask & 0x8) != 0 ? 1 : 0) + ((inputMask & 0x2) != 0 ? 2 : 0) + ((inputMask & 0x4) != 0 ? 4 : 0) + ((inputMask & 0x1) != 0 ? 8 : 0) + ((inputMask & 0x40) != 0 ? 16 : 0));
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
          setPauseTimer(true);
          // The two sides use opposite orders, so one side's send meets the other's receive. Side
          // 0 ends with its own input in fireFlag, and side 1 swaps them, so sprites2[0] always
          // gets side 0's input and sprites2[1] side 1's.
          if (loginMode == 0)
          {
            packet[0] = fireFlag;
            packet[1] = myFlags;
            packet[2] = (byte)loadStage;
            packet[3] = 31;
            sendPacket();

            receivePacket();
            attackFlag = packet[0];
            remoteFlags = packet[1];
            remoteStage = packet[2];
            remoteCheck = packet[3];
          }
          if (loginMode == 1)
          {
            attackFlag = fireFlag;
            receivePacket();
            fireFlag = packet[0];
            remoteFlags = packet[1];
            remoteStage = packet[2];
            remoteCheck = packet[3];
            packet[0] = attackFlag;
            packet[1] = myFlags;
            packet[2] = (byte)loadStage;
            packet[3] = 31;
            sendPacket();
          }
          setPauseTimer(false);
          if (dataChanged) { comboCount = 0; dataChanged = false; }
          dirty = false;
        }
        catch (Exception ex)
        {
          advanceBudget();
        }
        // A peer on a different loadStage, or a packet without the check value 31, is handled the
        // same way as a failed exchange.
        if ((remoteStage != (byte)loadStage) || (remoteCheck != 31)) advanceBudget();

        boolean localMenu = (myFlags & 0x40) > 0;
        boolean remoteMenu = (remoteFlags & 0x40) > 0;

        // If both players ask for the menu in the same frame, the requests cancel and neither
        // opens it.
        if (localMenu && remoteMenu) { remoteMenu = false; localMenu = false; }

        if (localMenu || remoteMenu)
        {
          menuRequested = true;

          if (remoteMenu)
          {
            message = strings[4][2];
            comboCount = 2;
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
        if ((inMenu) || (quitRequested)) { menuRequested = false; message = null; comboCount = 0; }
      }
      if (gameState == 2)
      {
        sprites2[0].setInput((fireFlag & 0x1) != 0, (fireFlag & 0x2) != 0, (fireFlag & 0x4) != 0, (fireFlag & 0x8) != 0, (fireFlag & 0x10) != 0);

        if (twoPlayer)
        {
          sprites2[1].setInput((attackFlag & 0x1) != 0, (attackFlag & 0x2) != 0, (attackFlag & 0x4) != 0, (attackFlag & 0x8) != 0, (attackFlag & 0x10) != 0);
        }
      }

    }

    applyMenuState(true, backRequested, nextRequested, quitRequested, retryRequested, pauseRequested, menuRequested);
  }
  
  /**
   * Layout: offset 20 holds the marker 31 and offsets 21–26 hold single-byte options. From offset
   * 30 come marginX and marginY as shorts, screenMode2, then the arrays. Exceptions are swallowed,
   * so a failure can leave a partly written record.
   */
  public final void saveSettings() {
    try {
      if (Settings.data[20] != (byte)31) Settings.data[20] = (byte)31;
      
      Settings.data[21] = levelIndex;
      Settings.data[22] = bestStreak;
      Settings.data[23] = (byte)(hardMode3 ? 1 : 0);
      Settings.data[24] = (byte)musicVolumeStep;
      Settings.data[25] = detailLevel;
      Settings.data[26] = (byte)(effectsOn ? 1 : 0);
      renderer.buffer = Settings.data;
      renderer.position = 30;
      renderer.writeShort((short)marginX);
      renderer.writeShort((short)marginY);
      renderer.writeByte(screenMode2);
      renderer.writeBytes(saveData);
      renderer.writeShorts(costs);
      renderer.writeByteRows(saveBytes);
    } catch (Exception ex) {}
  }

  /**
   * Zero values are ignored. The array grows by 5 when the next slot would reach its end, but only
   * while popupCount is under 20. The value is also queued in counters, where updateEffects moves
   * it into coins.
   */
  private void addPopup(int x, int y, int val, int pIdx) {
    if (val == 0) return;
    if ((popupCount < 20) && (popupCount + 1 >= popups.length))
      popups = Renderer.grow(popups, popups.length + 5, true);
    popups[popupCount][0] = (short)x;
    popups[popupCount][1] = (short)y;
    popups[popupCount][2] = 0;
    popups[popupCount][3] = (short)val;
    popupCount += 1;
    int[] arr = counters;
    arr[pIdx] += val;
  }

  /**
   * Lazily sizes the per-difficulty arrays to maxDifficulty + 1. The completion count for
   * levelIndex stops rising after reaching 11, and a 2000 time bonus countdown starts.
   */
  private void initUpgradeData() {
    if (saveData == null) saveData = new byte[maxDifficulty + 1];
    if (costs == null) costs = new short[maxDifficulty + 1];
    if (saveBytes == null) saveBytes = new byte[maxDifficulty + 1][6];
    if (saveData[levelIndex] <= 10) saveData[levelIndex] += 1;
    countdownMs = 2000;
  }

  /**
   * cost is used as a difficulty index. Up to three awards can stack, and each later one replaces
   * messageText: the remaining time bonus, a completion bonus for counts below 10, and a new
   * record. In two-player mode, levelUp comes only from the sign of this side's ammo.
   */
  private boolean purchaseUpgrade(boolean levelUp, int cost) {
    dirty = true;
    boolean levelUpSucceeded = false;
    byte pIdx = (byte)(twoPlayer ? loginMode : 0);
    if (twoPlayer) {
      levelUp = ammo[pIdx] >= 0;
    }
    if (levelUp) {
      boolean noMoneyMessage = true;
      if (countdownMs > 0){
        noMoneyMessage = false;
        messageText = strings[6][0] + countdownMs + strings[6][1];
        addPopup(screenWidth >> 1, screenHeight >> 1, countdownMs, pIdx);
        playIntroAnim(3);
      } if ((levelUp) && (saveData[cost] < 10)) {
        noMoneyMessage = false;
        // Completion count 1 gives 5000 and count 3 gives 5000 - 1000 = 4000; each further
        // completion lowers it by 500.
        int bonus = 5000 - 500 * (saveData[cost] - 1);
        messageText = strings[7][0] + saveData[cost] + strings[7][1] + bonus + strings[7][2];
        addPopup(screenWidth >> 1, screenHeight >> 1, bonus, pIdx);
        playIntroAnim(9);
      } if (costs[cost] * 10 < coins[pIdx]) {
        noMoneyMessage = false;
        messageText = strings[8][0] + (strings[8].length >= 2 ? !strings[8][1].equals("") ? new StringBuffer().append(costs[cost] * 10).append(strings[8][1]).toString() : "" : "");
        if (levelUp) {
          costs[cost] = (short)(coins[pIdx] / 10);
          saveBytes[cost] = renderer.timestamp();
          levelUpSucceeded = true;
        }
        playIntroAnim(7);
        if (!levelUp) {
          messageText = strings[10][0];
          playIntroAnim(7);
        }
      }
      if (noMoneyMessage) {
        messageText = strings[9][0] + coins[pIdx] + strings[9][1];
        playIntroAnim(1);
      }
    }
    // Both players' coins are zeroed whatever the outcome, and nextPhase 1 is set.
    int[] arr = coins;
    arr[1] = 0;
    arr[0] = 0;
    nextPhase = 1;
    return levelUpSucceeded;
  }

  /**
   * Each call moves half of every pending counter into coins, and at least 1, so 7 moves in steps
   * of 3, 2, 1, 1. When updatePopups is set, each 1000 coins past prevZ gives one extra life.
   */
  private void updateEffects(boolean updatePopups) {
    for (int i = 0; i < counters.length; i++) {
      if (counters[i] != 0) {
        int nextCoins = counters[i] / 2;
        if (nextCoins == 0) nextCoins = counters[i] > 0 ? 1 : -1;
        counters[i] -= nextCoins;
        coins[i] += nextCoins;
        if ((updatePopups) && (prevZ[i] + 1000 <= coins[i])) {
          // logic for extra life
          prevZ[i] += 1000;
          adjustLife(1, i);
        }
      }
    }
    if (popupCount > 0) {
      int decreasePopupCount = 0;
      // Each popup ages by one. Those whose age reaches tileHeight are dropped, and survivors
      // shift down in place by the number already dropped, which keeps their order.
      for (int i = 0; i < popupCount; i++) {
        popups[i][2] += 1;
        if (popups[i][2] >= tileHeight) decreasePopupCount++; else {
          popups[(i - decreasePopupCount)][0] = popups[i][0];
          popups[(i - decreasePopupCount)][1] = popups[i][1];
          popups[(i - decreasePopupCount)][2] = popups[i][2];
          popups[(i - decreasePopupCount)][3] = popups[i][3];
        }
      }
      popupCount -= decreasePopupCount;
      if (popupCount < 0) popupCount = 0;
    }
    // The time bonus counts down by 10 per update only while autoScroll is on.
    if ((autoScroll) && (countdownMs > 0)) countdownMs = (short)(countdownMs - 10);
  }

  private void drawPopups(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int baseX = sprites2[0].posX;
    int baseY = sprites2[0].posY;
    for (int i = 0; i < popupCount; i++) {
      // Tile coordinates become screen coordinates relative to the first sprite, skewed left by
      // colCount per row. The age lifts the text so it rises as it ages.
      int drawX = popups[i][0] * tileWidth + baseX - colCount * popups[i][1] - cameraX;
      int drawY = popups[i][1] * tileHeight + baseY - popups[i][2] - cameraY;
      font.drawString(graphics, "" + popups[i][3], drawX - (font.stringWidth("" + popups[i][3]) >> 1), drawY - font.getHeight(), 20);
    }
  }
  
  /**
   * Starts the background load and polls GameCore.ready every 77 ms, redrawing while it waits. A
   * cancel key clears the text and returns false; readiness returns true.
   */
  private final boolean runLoadingLoop() {
    currentScreen = 0;
    GameCore.active = true;
    dataStore.start();
    showText(0, false);
    while (!GameCore.ready) {
      try {
        Thread.sleep(77L);
      }
      catch (Exception ignored)
      {
      }
      if (currentScreen == cancelCode) {
        showText(-1, false);
        flushFrame();
        currentScreen = 0;
        return false;
      }
      flushFrame();
    }return true;
  }
  
  /**
   * A negative delta shrinks both margins by 5 and so enlarges the view. A positive delta grows
   * only the margin on the axis with more room, or both when the two differ by under 5, and never
   * past a quarter of the screen. Example: on 240x320 with zero margins, only marginY grows, to 5.
   */
  private void resizeView(int deltaScale) {
    int horizontalPadding = screenWidth - marginX * 2;
    int verticalPadding = screenHeight - marginY * 2;
    boolean adjustWidth = true;
    boolean adjustHeight = true;

    if (deltaScale > 0) {
      adjustWidth = false;
      adjustHeight = false;
      if (Math.abs(horizontalPadding - verticalPadding) < 5) {
        horizontalPadding = verticalPadding;
      }
      if (horizontalPadding >= verticalPadding) {
        adjustWidth = true;
      }
      if (verticalPadding >= horizontalPadding) {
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
    adjustCamera(true);
    buildDrawList();
  }

  /**
   * The level also selects tinting in loadTileImages: level 0 tints the images with the background
   * colour, higher levels load them untinted. Level 0 also stops autoScroll, level 1 or more
   * enables detailed effects and sprites, and level 2 sets maxDetail.
   */
  private void setLevel(int level, boolean[] preloadArray)
  {
    if (level == 0) autoScroll = false;

    maxDetail = false;
    detailEffects = false;
    detailSprites = false;
    alphaEffects = false;
    if (level >= 1) {
      alphaEffects = Renderer.hasAlpha();
      detailSprites = true;
      detailEffects = true;
    }
    loadTileImages(level, preloadArray);
    if (level == 2) maxDetail = true;
    adjustCamera(true);
    detailLevel = (byte)level;
    // The draw list is rebuilt only during play with no dialog, or under the "st1" dialog.
    if ((dialog == null) && (gameState == 2) || ((dialog != null) && (dialog.screenId.equals("st1")))) buildDrawList();
  }

  private final void computeSeeds()
  {
    loadStage = randomInt(randomCount);
    playerLevel = randomInt(randomCount - 1);
    // Force the value to be odd
    playerLevel |= 1;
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
    boolean initLevels = (cellVisible == null);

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

    if (initLevels) {
      for (byte i = 0; i < cellVisible.length; i++)
        // Visible if the image is present (or flagged) and listed in requiredImageFlags
        cellVisible[i] =
          ((preloadFlags == null ? tileImages[i] != null : preloadFlags[i]) && Renderer.containsByte(requiredImageFlags, i));
      for (byte i = 0; i < pendingLoadFlags.length; i++)
        pendingLoadFlags[i] = Renderer.containsByte(keepFlags, i);
    }

    if (cellVisible[8]) {
      return true;
    }
    else if (!initLevels)
      loadCharacterSprites();

    if (Renderer.containsFlag(cellVisible, true)) {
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
          int tint = Renderer.rgb(bgColor == null ? 0 : (int) bgColor[0][0], bgColor == null ? 0 : (int) bgColor[1][0], bgColor == null ? 0 : (int) bgColor[2][0]);
          if (colorAdjust != 0) tint = 0xffFFffff;
          tileImages[k] = renderer.loadImage("c" + k + ".png", tint);
          if (preloadFlags != null)
            preloadFlags[k] = true;
        }

      // Columns whose last-row sprite type is a visible image have their values copied from the
      // palette column that levelIndex selects.
      if (colorAdjust == 0 && Renderer.containsFlag(cellVisible, true)) {
        byte paletteIdx = 
            tilePalette[renderer.indexFor(tilePalette.length, levelIndex)];
        int j = bufferB.length - 1;
        for (int col = 0; col < bufferB[0].length; col++) {
          if ((bufferB[j][col] >= 0) &&
            (bufferB[j][col] < cellVisible.length) &&
            (cellVisible[bufferB[j][col]]))
            Renderer.copyColumn(bufferB, paletteIdx, col);
        }
      }
    } // Otherwise reload only the images listed in keepFlags
    else {
      // No image is visible, so only the kept images that are present or flagged are reloaded.
      for (int k = 0; k < cellVisible.length; k++)
        if ((Renderer.containsByte(keepFlags, (byte)k)) && (preloadFlags == null ? tileImages[k] != null : preloadFlags[k])) {
          tileImages[k] = null;

          int tint = Renderer.rgb(bgColor == null ? 0 : (int) bgColor[0][0], bgColor == null ? 0 : (int) bgColor[1][0], bgColor == null ? 0 : (int) bgColor[2][0]);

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
          int tk;
          if ((
            (tk = tileGrid[k][col]) != 0) && 
            (
            Renderer.containsByte(keepFlags, 
            (byte)bufferB[
            (bufferB.length - 1)][tk]))) {
            createSprite(tk);

            short spriteType = bufferB[(bufferB.length - 1)][tk];
            for (int m = 0; m < bufferB[0].length; m++) {
              if ((m != tk) && 
                (bufferB[(bufferB.length - 1)][m] == spriteType)) {
                Renderer.copyColumn(bufferB, tk, m);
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
  
}
