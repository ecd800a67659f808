/*
 * Builds, draws and drives the game's menus: a title menu when the id is "st0" and an in-game menu
 * when it is "st1", plus a scrolling text page kept as menu 30. The constructor copies the item
 * strings through buildItems, marks unavailable entries "!!!", and derives the row layout from the
 * font, the border size and the images. Each frame the game calls paint, which draws the current
 * menu and turns taps and drags into key codes through game.addKey or into cursor and scroll
 * changes. The key methods moveUp, moveDown, onLeft, onRight, onBack and select change cursor,
 * firstVisible and currentMenu, and select returns an action string for the game, with "" meaning
 * nothing to do. Before a submenu opens, the cursor and scroll of the menu being left are saved
 * per menu, and they are restored when a menu is entered on the way back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Menu screen: the title menu ("st0") and the in-game menu ("st1"), including the scrolling text screen (menu 30). */
public final class MenuScreen {
    /** Size of the tap zone in the bottom-right corner of the message screen. */
    static int touchZoneSize = 0;

    /** Menu images cm0..cm6: soft keys (0, 1), scroll bar parts (2-4), title bar (5) and background (6). */
    Image[] images;
    /** Screen size given to the menu. */
    private short screenWidth,
    /** Screen size given to the menu. */
    screenHeight;
    /** Layout metrics in pixels. */
    private short lineHeight,
    /** Layout metrics in pixels. */
    padding,
    /** Layout metrics in pixels. */
    listTop,
    /** Layout metrics in pixels. */
    contentWidth;
    /** Slide-in offsets of the left and right soft keys. */
    short[] leftSoftPos,
    /** Slide-in offsets of the left and right soft keys. */
    rightSoftPos,
    /** Slide-in offset of the title bar. */
    topBarOffset;
    /** Scroll bar layout of the text screen. */
    short[] scrollBar,
    /** Scroll state of the text screen. */
    textScroller;
    /** First visible item index in the list. */
    short firstVisible = 0,
    /** Highest value of firstVisible before hidden items are taken into account. */
    maxScroll,
    /** Number of list rows that fit on the screen. */
    visibleRows = 10;
    /** Index into items[currentMenu][] of the selected item. */
    public short cursor,
    /** Index of the menu being shown. */
    currentMenu;
    /** First item drawn in the current frame. */
    short scrollTop,
    /** Item under the pointer (-1 = none). */
    hoverIndex = -1;
    /** Number of shown items in the first menu. */
    private short visibleCount;
    /** All menu item strings: [menu][item]. "!!!" marks a hidden item, "!" a header line. */
    String[][] items;
    /** Font for the menu items. */
    private FontRenderer font;
    /** The game the menu belongs to. */
    private GameScreen game;
    /** Drawing helper. */
    ArrayUtil renderer;
    /** Pulse used to animate the selected item and the arrows. */
    byte[] pulse,
    /** Cursor position remembered per menu. */
    savedSelections,
    /** Scroll position remembered per menu. */
    savedScrollPositions;
    /** Set once the menu hands control back to the game. */
    boolean exiting = false,
    /** Whether the text screen pads its lines to center them vertically. */
    centered = false,
    /** Whether the level selection was opened from the "continue" path. */
    openedFromContinue = false,
    /** Set by every paint; the next key press resets a soft key animation. */
    paintedSinceKey = false,
    /** Whether the cursor before the current pointer drag is remembered. */
    cursorSaved = false;
    /** Whether the pointer was pressed on a list item in the last frame. */
    boolean pointerPressed = false;
    /** Cursor position before the current pointer drag. */
    int savedCursor = 0;
    /** Horizontal offset of the selected item, grows on wide screens. */
    private byte selectedIndent = 0;
    /** Wrapped lines of the text screen. */
    private String[] wrappedLines;
    /** Menu identifier: "st0" (title menu) or "st1" (in-game menu). */
    public String screenId;
    /** Vertical text offset for the screen profile (-2, -1 or 0). */
    final int fontAdjust;
    /** Message shown instead of the menu. */
    String message = null;
    /** Text screen layout: top of the text area. */
    int contentTop = 0,
    /** Text screen layout: height of the soft key bar. */
    bottomOffset = 0,
    /** Text screen layout: side margin. */
    margin = 0,
    /** Text screen layout: width of the scroll bar. */
    scrollBarWidth = 0,
    /** Height of the title bar plus the soft key bar. */
    headerHeight = 0;
    /** Item and menu that opened the confirmation dialog. */
    byte savedItem = 0,
    /** Item and menu that opened the confirmation dialog. */
    savedScreen = 0;
    /** Horizontal shake offset, decays towards 0. */
    int scrollOffset = 0;
    /** Frame counter. */
    byte frame = 0,
    /** Direction of the last tap on the selected item (-5 left, 5 right), decays towards 0. */
    tapDirection = 0;
    /** Text shown while the game is in detail mode. */
    String detailText = null,
    /** Key of the text shown on the text screen. */
    textKey;
    /** Title of the current submenu. */
    private String title;
    /** Countdown started when the menu is created. */
    short flashTimer = 7;
    /** Last pointer Y while dragging the text screen. */
    int lastDragY = 0;
    /** Whether the text screen may scroll on its own. */
    boolean scrollerFree = false;
    /** Image drawn at the bottom of the title menu. */
    Image promoImage;
    /** Offset of the whole list. */
    short offsetX = 0,
    /** Offset of the whole list. */
    offsetY = 0;

    /**
     * Builds the items and loads the menu images.
     */
    public MenuScreen(short screenWidth, short screenHeight, String id, GameScreen owner) {
        // Screen mode 1 gives -2, mode 2 gives -1 and any other mode 0. paint adds this to the y
        // of every item it draws.
        fontAdjust = GameScreen.screenMode == 1 ? -2 : GameScreen.screenMode == 2 ? -1 : 0;
        screenId = id;
        game = owner;
        game.lastKey = -1;
        this.renderer = game.renderer;
        // The pulse parameters depend on screen width: 176 pixels and wider gets one set, narrower
        // screens the other. pulse[0] later shifts the selected item, its dots and the scroll
        // arrows.
        if (game.screenWidth >= 176) {
            this.pulse = ArrayUtil.createPulse(-1, 1, 2, 1, false, 2);
        } else {
            this.pulse = ArrayUtil.createPulse(0, 1, 1, 1, false, 2);
        }
        // The message is read once here. While it is non-null, paint shows only the message, and
        // moveUp, moveDown, select, onLeft and onRight do nothing.
        message = game.message;
        this.font = game.font;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // buildItems runs after the font is set, because it measures item widths with it. It also
        // runs before savedSelections and visibleCount are built, because both take their sizes
        // from items. At this point visibleRows still holds its default of 10.
        buildItems();
        images = new Image[7];
        // Only the title menu loads the promo image. If nl.png is missing, game.promoVisible is
        // turned off.
        if (screenId.equals("st0")) {
            promoImage = renderer.loadImage("nl.png", false);
            if (promoImage == null) {
                game.promoVisible = false;
            }
        }
        // The in-game menu loads only cm0 and cm1, the soft keys, and leaves slots 2 to 6 null.
        // This is why the layout code checks images[5] for null before using it.
        for (int k = 0; k < this.images.length; k++) {
            if (screenId.equals("st0") || k < 2) {
                this.images[k] = renderer.loadMenuImage("cm" + k + ".png", false);
            }
        }
        // There is one byte per menu. storeOrRestoreCursor casts the cursor and scroll to byte, so
        // values above 127 do not survive a store and restore.
        this.savedSelections = new byte[this.items.length];
        this.savedScrollPositions = new byte[this.items.length];
        this.cursor = 0;
        this.currentMenu = 0;
        this.scrollTop = 0;
        // Clamped at 0, so the row pitch (padding + lineHeight) is never reduced by a negative
        // font height.
        lineHeight = (short) Math.max(font.getHeight(), 0);
        // The test compares references, so this branch runs only when id is the same String
        // instance as the literal "st1". visibleCount is the number of entries in menu 0 that are
        // not "!!!".
        if (this.screenId == "st1") {
            this.offsetX = 0;
            this.visibleCount = (short) this.items[0].length;
            byte i = 0;
            for (; i < this.items[0].length; i++) {
                if (this.items[0][i].equals("!!!")) {
                    this.visibleCount--;
                }
            }
        } else {
            // The title menu starts with cursor 1 and takes its visibleCount from menu 1 rather
            // than menu 0.
            this.cursor = 1;
            this.visibleCount = (short) this.items[1].length;
            byte i = 0;
            for (; i < this.items[1].length; i++) {
                if (this.items[1][i].equals("!!!")) {
                    this.visibleCount--;
                }
            }
        }
        // headerHeight is the title bar height (0 without cm5) plus the soft bar height. It is the
        // vertical space the list must leave free.
        this.headerHeight = (this.images[5] != null ? this.images[5].getHeight() : 0) +
                renderer.softBarHeight(this.images[0], this.images[1]);
        // Example: borderSize 2, font height 12, pointer input present → 2 + (12 >> 2) = 5. On a
        // screen 360 or more pixels wide, the next step adds 12 more, giving 17.
        padding = (short) (game.borderSize + (game.checkPointerEvents() ? this.font.getHeight() >> 2
                : 0));
        if (game.screenWidth >= 360) {
            padding += this.font.getHeight();
        }
        // Rows are first limited to 5/8 of the screen height divided by the row pitch, then to
        // what fits below the header, minus one. Example: height 320, font 12, padding 5, header
        // 40 → (160 + 40) / 17 = 11, then (320 − 5 − 40) / 17 − 1 = 15, so 11 rows.
        this.visibleRows = (short) (((game.screenHeight >> 1) + (game.screenHeight >> 3))
                / (this.font.getHeight() + padding));
        this.visibleRows = (short
                ) Math.min(this.visibleRows, (screenHeight - padding - headerHeight)
                / (padding + lineHeight) - 1);
        // The subtraction binds tighter than >> 1, so the whole leftover height is halved to
        // centre the block of rows. Example: (320 − 40 − 55 − 132) >> 1 = 46, to which the title
        // bar height is added next.
        this.listTop = (short
                ) (this.screenHeight - headerHeight - padding * this.visibleRows
                - lineHeight * this.visibleRows >> 1);
        this.listTop += this.images[5] != null ? this.images[5].getHeight() : 0;
        // Both ends of the title bar slide are the bar height. paint draws the bar at
        // −topBarOffset[0].
        this.topBarOffset = renderer.createSlide(this.images[
                5] != null ? this.images[5].getHeight() : 0,
                this.images[5] != null ? this.images[5].getHeight() : 0);
        short barHeight = renderer.softBarHeight(this.images[0], this.images[1]);
        // Both soft key slides run from 0 to the soft bar height. paint draws each key at
        // screenHeight − pos[0].
        this.leftSoftPos = renderer.createSlide(0, barHeight);
        this.rightSoftPos = renderer.createSlide(0, barHeight);
        offsetX = 0;
        offsetY = 0;
        // centered decides whether loadText pads the text with blank lines at the top and bottom.
        centered = game.centerText;
        // The title menu builds its text screen layout at once, so scrollBar and textScroller
        // exist before any text is opened. With wrappedLines still null, the scroller is sized for
        // 10 lines.
        if (this.screenId.equals("st0")) {
            setupLayout(false, false);
        }
    }

    /**
     * paint grows selectedIndent by one step per frame on wide screens, so clearing it on each
     * move makes the indent build up again.
     */
    private final void resetSelectedIndent() {
        this.selectedIndent = 0;
    }

    /**
     * Lays out the text screen (text area, soft key slide and scroll bar).
     * @param textScreen true to load the text screen background first
     * @param restore true to only reload the menu background
     */
    final void setupLayout(boolean textScreen, boolean restore) {
        // The restore path is used when the text screen closes. It only brings back the plain cm6
        // background, and the layout fields keep their values.
        if (restore) {
            this.images[6] = null;
            this.images[6] = renderer.loadMenuImage("cm6.png", false);
            return;
        }
        if (textScreen) {
            // The text screen uses cm6r as its background instead.
            this.images[6] = null;
            this.images[6] = renderer.loadMenuImage("cm6r.png", false);
        }
        // The right soft key slide is rebuilt, so the key slides in again each time the text
        // screen is laid out.
        short barHeight = renderer.softBarHeight(this.images[0], this.images[1]);
        this.rightSoftPos = renderer.createSlide(0, barHeight);
        // The text area starts one font line plus the border below the top, with 2 more pixels in
        // screen mode 1. The title is drawn in the band above it.
        this.contentTop = font.getHeight() + game.borderSize + (GameScreen.screenMode == 1 ? 2 : 0);
        this.bottomOffset = renderer.softBarHeight(this.images[0], this.images[1]);
        this.margin = game.borderSize * 2;
        // The scroll bar is built from images 4, 3 and 2 and spans the text area between
        // contentTop and bottomOffset.
        this.scrollBar = renderer.createScrollBar(this.images[4], this.images[3],
                this.images[2], 1, contentTop, bottomOffset, true, game.borderSize);
        // Example: 40 wrapped lines of a 14-pixel text font is 560 pixels. With a screen height of
        // 320, contentTop 20 and bottomOffset 30, the zone is 270, so the scroller's end value is
        // 290. Because of this, loadText must run before this method for the range to match the
        // text.
        int totalHeight = (wrappedLines == null ? 10 : wrappedLines.length) * game.textFont.getHeight();
        int zone = game.screenHeight - contentTop - bottomOffset;
        this.textScroller = ArrayUtil.createScroller(0, 0, totalHeight - zone, 0, -15, 15, 1);
        // scrollBarWidth is subtracted from the text width both here and in loadText, so the lines
        // never run under the bar.
        this.scrollBarWidth = ArrayUtil.barWidth(scrollBar);
    }

    /**
     * Copies the item texts for this menu and hides the items that are not available.
     */
    public final void buildItems() {
        // The test compares references: any screenId that is not the "st1" instance reads st0Text.
        String[][] source = screenId == "st1" ? game.st1Text : game.st0Text;
        // Each row gets a new array, so writing "!!!" into items does not change the game's
        // st0Text or st1Text arrays. Only the String references are shared.
        items = new String[source.length][];

        for (int i = 0; i < source.length; i++) {
            items[i] = new String[source[i].length];
            for (int j = 0; j < source[i].length; j++) {
                items[i][j] = source[i][j];
            }
        }

        // maxScroll starts as the length of menu 0 minus the visible rows, and loses one for
        // several hidden entries below. paint recomputes it for the current menu every frame.
        maxScroll = (short) (items[0].length - visibleRows);

        if (screenId == "st0") {
            // one entry per unlocked level, followed by the last original entry
            String levelLabel = items[3][0];
            String backLabel = items[3][1];

            items[3] = null;
            // Example: levelReached 3 gives ["<label> 1", "<label> 2", "<label> 3", backLabel].
            // levelReached 0 leaves only backLabel.
            items[3] = new String[game.levelReached + 1];
            for (byte level = 1; level < game.levelReached + 1; level++) {
                items[3][level - 1] = levelLabel + " " + (level);
            }
            items[3][game.levelReached] = backLabel;

            // The shared labels cover every level up to levelCount, reached or not, and use the
            // same "<label> n" format.
            GameScreen.labels = null;
            GameScreen.labels = new String[GameScreen.levelCount];
            for (int i = 0; i < GameScreen.levelCount; i++) {
                GameScreen.labels[i] = levelLabel + " " + (i + 1);
            }
        }

        if (screenId == "st0") {
            // Entry 2 of menu 17 is shown only when c13.png can be loaded.
            Image image = renderer.loadImage("c13.png", false);
            if (image == null) items[17][2] = "!!!";

            if (!GameScreen.overlayAvailable) {
                items[1][4] = "!!!";
                maxScroll--;
            }
            // items[1][1] is hidden in demo mode and also when storage is missing (the next
            // lines).
            if (game.demoMode) {
                items[1][1] = "!!!";
            }

            if (!game.subMenuItemAvailable) items[16][2] = "!!!";
            if (!game.subMenuAvailable) items[1][5] = "!!!";
            if (!game.storageAvailable) items[1][1] = "!!!";

            if (game.demoMode) {
                items[14][1] = "!!!";
                items[14][2] = "!!!";
            }
            // With no level reached, or with levels locked, both entries 1 and 2 of menu 14 are
            // hidden. Each one lowers maxScroll.
            if (game.levelReached <= 0 || game.levelsLocked) {
                items[14][1] = "!!!";
                maxScroll--;
            }
            if (game.levelReached <= 0 || game.levelsLocked) {
                items[14][2] = "!!!";
                maxScroll--;
            }
            if (!game.extrasAvailable) {
                items[1][2] = "!!!";
                maxScroll--;
            }
            if (!game.linkAvailable) {
                items[1][3] = "!!!";
                maxScroll--;
            }

            // Entry 2 of menu 2 needs both the mixer and audio. Without sound, entries 0 to 2 are
            // all hidden.
            if (!game.mixerAvailable || !game.audioAvailable) items[2][2] = "!!!";
            if (!GameScreen.soundAvailable) {
                items[2][0] = "!!!";
                items[2][1] = "!!!";
                items[2][2] = "!!!";
            }
            // hide the settings entry when all its options are hidden
            boolean allHidden = true;
            // The last entry of menu 2 is left out of the check, so only entries 0 to length − 2
            // decide whether settings entry 1.6 is hidden.
            for (int k = 0; k < items[2].length - 1; k++) {
                if (!items[2][k].equals("!!!")) {
                    allHidden = false;
                    break;
                }
            }
            if (allHidden) {
                items[1][6] = "!!!";
            }
        } else {
            // For the in-game menu, entry 4 is hidden when there are one or no detail levels,
            // entry 1 is hidden without sound, and entry 3 is always hidden.
            if (game.detailLevelCount <= 1) {
                items[0][4] = "!!!";
            }
            if (game.detailLevelCount <= 1)
                items[0][4] = "!!!";
            if (!GameScreen.soundAvailable)
                items[0][1] = "!!!";
            if (game.detailLevelCount == 0)
                items[0][4] = "!!!";
            items[0][3] = "!!!";
        }

        // contentWidth is the widest string across every menu, hidden "!!!" entries included, plus
        // 2 × borderSize of side gaps.
        final short sideGaps = (short) (game.borderSize * 2);
        contentWidth = screenWidth;
        short widest = 0;
        for (byte j = 0; j < items.length; j++) {
            for (byte k = 0; k < items[j].length; k++) {
                if (this.font.stringWidth(items[j][k]) + sideGaps + 0 > widest) {
                    widest = (short) (this.font.stringWidth(items[j][k]) + sideGaps + 0);
                }
            }
        }
        contentWidth = widest;

        // The title menu adds the width of "?", and the in-game menu adds the width of the "вкл"
        // string. The branch test compares references.
        if (screenId != "st1")
            contentWidth += this.font.stringWidth("?");
        else
            contentWidth += this.font.stringWidth("вкл");
    }

    /**
     * Loads and wraps the text for the text screen.
     * @param givenText the text, or "" to look it up by textKey
     */
    private final void loadText(String givenText) {
        // Only the title menu switches the game to low detail while a text is open.
        if (!screenId.equals("st1"))
            game.setLowDetail(true);
        String text;
        // Compared by reference. A caller must pass the literal "" to get the lookup by textKey.
        if (givenText != "") {
            text = givenText;
        } else {
            text = Texts.shared.getText(this.textKey);
            // The text under key "hb" has the game's link appended. textKey is assigned from a
            // literal in select, so this reference test matches that assignment.
            if (this.textKey == "hb") {
                text += game.linkUrl;
            }
        }
        text = renderer.formatText(text, game.textFont, game.textStyle);
        // Example: screen 240, margin 4, scroll bar 8, charSpacing −1 → 240 − 4 − 8 − 1 = 227
        // pixels. A positive charSpacing does not widen the text.
        int wrapWidth = game.screenWidth - this.margin - this.scrollBarWidth + (this.font.charSpacing < 0 ? this.font.charSpacing : 0);
        String[] lines = Texts.shared.wrap(text, game.textFont, wrapWidth, true);
        // pad is the text area height multiplied by the fixedScale entry for the font height,
        // shifted right by 16 bits. That many blank " " lines go before and after the text.
        // Example: 3 lines with pad 2 → 7 entries, with the text at indices 2 to 4.
        if (this.centered) {
            int pad = (game.screenHeight - this.contentTop
                    - this.bottomOffset) * GameScreen.fixedScale[this.font.getHeight()] >> 16;
            this.wrappedLines = new String[lines.length + pad * 2];
            for (short i = 0; i < pad; i++) {
                this.wrappedLines[i] = new String(" ");
            }
            for (int i = pad; i < this.wrappedLines.length - pad; i++) {
                this.wrappedLines[i] = new String(lines[i - pad]);
            }
            for (int i = this.wrappedLines.length - pad; i < this.wrappedLines.length; i++) {
                this.wrappedLines[i] = new String(" ");
            }
        } else {
            this.wrappedLines = new String[lines.length];
            for (short i = 0; i < this.wrappedLines.length; i++) {
                this.wrappedLines[i] = new String(lines[i]);
            }
        }
        // The lines are formatted once more with the text style after padding, so the blank
        // padding lines pass through the same formatting.
        this.wrappedLines = renderer.formatLines(game.textFont, this.wrappedLines, game.textStyle);
        // For the title menu, icons are loaded when enabled and tileImages[10] is empty. paint
        // passes game.tileImages to drawTextLines for this text.
        if (!screenId.equals("st1")) {
            if (game.iconsEnabled) {
                if (game.tileImages[10] == null)
                    game.loadIcons();
            }

            game.unloadImage(5);
            game.unloadImage(6);
            game.unloadImage(9);
            game.unloadImage(10);
            game.unloadImage(12);
            game.unloadImage(13);
            game.unloadImage(14);
        }
    }

    /**
     * Only the text screen scrolls on its own. scrollerFree, cleared while the pointer drags, pauses that while the pointer
     * drags.
     */
    final void updateScroll() {
        if (this.currentMenu == 30) {
            ArrayUtil.updateScroller(this.textScroller, this.scrollerFree);
        }
    }

    /**
     * Draws the menu or the text screen and handles pointer input on it.
     */
    public final void paint(Graphics g) {
        // touchZoneSize is static. The first paint of any MenuScreen sets it to one row pitch, and
        // later instances keep that value.
        if (touchZoneSize == 0) {
            touchZoneSize = lineHeight + padding;
        }
        // A tap sets tapDirection to ±5, and each paint moves it one step toward 0. select reads
        // only its sign, so a tap counts for about five frames.
        if (tapDirection > 0) tapDirection--;
        if (tapDirection < 0) tapDirection++;
        // Once select has returned a game-starting or ending action, nothing more is drawn.
        if (exiting) {
            return;
        }
        // Each frame frees the text scroller again. Only an active drag on the text screen clears
        // it below.
        scrollerFree = true;
        final boolean detail = game.detailMode;
        // select and onBack restart a soft key slide only when this flag is set, so each key press
        // between two paints restarts it at most once.
        paintedSinceKey = true;
        // For menus 0 to 2, the cursor is moved forward past hidden entries. It does not wrap, so
        // it stops on the first shown entry at or after the cursor.
        if (currentMenu <= 2 && currentMenu < items.length
                && cursor < items[currentMenu].length) {
            while (this.items[currentMenu][cursor].equals("!!!")) cursor++;
        }
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        g.setColor(0);
        // Only the title menu clears to black. The in-game menu draws over the game frame with an
        // overlay or background further down.
        if (screenId.equals("st0")) g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        // The offset decays by one per frame toward 0 and is clamped to ± one font height.
        if (scrollOffset != 0) {
            if (scrollOffset > 0) scrollOffset--;
            if (scrollOffset < 0) scrollOffset++;
            if (scrollOffset > font.getHeight()) scrollOffset = font.getHeight();
            if (scrollOffset < -font.getHeight()) scrollOffset = -font.getHeight();
        }
        if (flashTimer > 0) flashTimer--;
        // The text screen draws its background, then its title in the band above contentTop
        // shifted by the title bar slide, then the lines clipped to the area between title, soft
        // keys and scroll bar.
        if (currentMenu == 30) {
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            this.renderer.drawImage(g, this.images[6],
                game.screenWidth >> 1, 0, 2, false);
            this.renderer.drawTextBox(g, this.font, this.title,
                0, 0, game.screenWidth, this.contentTop
                - this.topBarOffset[0]);
            g.setClip(this.margin, this.contentTop,
                game.screenWidth - this.margin
                - this.scrollBarWidth,
                game.screenHeight - this.bottomOffset
                - this.contentTop);
            this.renderer.drawTextLines(g, game.textFont, 4, this.wrappedLines,
                this.margin, this.contentTop,
                game.screenWidth - this.margin
                - this.scrollBarWidth,
                game.screenHeight - this.bottomOffset
                - this.contentTop, this.textScroller, game.textStyle, game.tileImages);
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            // The zone is 1.5 times the soft bar height. Example: bar 30 → (30 >> 1) × 3 = 45.
            int softKeyZone = (renderer.softBarHeight(this.images[0], this.images[1]) >> 1)
                * 3;
            // On the text screen, a tap anywhere posts key 21.
            if (GameScreen.isTappedIn(0, 0, game.screenWidth, game.screenHeight)) game.addKey(21);
            // dragging above the soft key bar scrolls the text
            if (GameScreen.isTouchIn(0, 0, game.screenWidth, game.screenHeight - softKeyZone - 5)) {
                // Example: pressed at y 200 and now at 180 → delta 20, so the position grows by 20
                // and textScroller[3] becomes 10. The next frame measures from 180, so every frame
                // adds only the movement since the last one.
                if (lastDragY == 0) lastDragY = GameScreen.pressY;
                scrollerFree = false;
                int delta = lastDragY - GameScreen.touchY;
                this.textScroller[0] += delta;
                ArrayUtil.moveScroller(this.textScroller, -1);
                ArrayUtil.moveScroller(this.textScroller, 1);
                ArrayUtil.updateScroller(this.textScroller, false);
                this.textScroller[3] = (short) (delta >> 1);
                lastDragY = GameScreen.touchY;
            } else {
                // Releasing or leaving the drag area clears lastDragY, so the next drag measures
                // from its own pressY.
                lastDragY = 0;
            }
            renderer.drawSoftKey(g, this.images[1], 0,
                game.screenHeight - this.leftSoftPos[0],
                7, false, 1);
            renderer.drawScrollBar(g, this.images[4], this.images[3], this.images[2],
                this.textScroller, this.scrollBar);
            // The slides are advanced after drawing, so every paint moves them one step.
            ArrayUtil.updateSlide(topBarOffset);
            ArrayUtil.updateSlide(rightSoftPos);
            ArrayUtil.updateSlide(leftSoftPos);
            return;
        }
        // Half the character spacing is added to each x, so text with positive or negative spacing
        // stays centred.
        int textShift = this.font.charSpacing / 2;
        // frame cycles from 0 up to borderSize and back to 0.
        if (frame < game.borderSize) {
            frame++;
        } else {
            frame = 0;
        }
        // maxScroll is recomputed for the current menu every frame from its full length, hidden
        // entries included. The down-arrow test corrects for hidden entries.
        this.maxScroll = (short) (items[currentMenu].length - this.visibleRows);
        // On screens 240 or more pixels wide, the selected indent grows by one per frame up to 2 ×
        // borderSize. Each move resets it to 0.
        if (game.screenWidth >= 240 && selectedIndent < game.borderSize * 2) {
            selectedIndent++;
        }
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (screenId != "st1") {
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                this.renderer.drawImage(g, this.images[6],
                    game.screenWidth >> 1, 0, 2, false);
                this.renderer.drawImage(g, this.images[5],
                    game.screenWidth >> 1, 0 - this.topBarOffset[0], 2, false);
                ArrayUtil.updateSlide(this.topBarOffset);
            } else {
                if (ArrayUtil.supportsAlpha()) GameScreen.drawOverlay(g, 0, 0, screenWidth, screenHeight, 0, 50);
                else renderer.drawBackground(g);
            }
            // Message mode leaves an eighth of the width free on each side. Example: width 240 → x
            // 30, width 180. A tap in the bottom-right square of touchZoneSize posts key 22, and
            // the list is not drawn.
            if (message != null) {
                renderer.drawTextBox(g, game.textFont, message,
                    0 + (game.screenWidth >> 3), 0, game.screenWidth - (game.screenWidth >> 3) * 2, game.screenHeight);
                if (GameScreen.isTappedIn(game.screenWidth - touchZoneSize,
                        game.screenHeight - touchZoneSize, touchZoneSize, touchZoneSize))
                    game.addKey(22);
                // The soft key in message mode is drawn only when the device reports pointer
                // events.
                if (game.checkPointerEvents()) renderer.drawSoftKey(g, this.images[1],
                    game.screenWidth,
                    game.screenHeight - this.rightSoftPos[0], 9, true, 1);
                return;
            }

            // The promo image sits centred at the bottom, over a tinted strip when alpha is
            // supported. Any exception from this block is ignored, so the list is still drawn.
            if (screenId != "st1" && this.promoImage != null) {
                try {
                    g.setClip(0, 0, game.screenWidth, game.screenHeight);

                    if (ArrayUtil.supportsAlpha()) {
                        GameScreen.drawOverlay(g, 0,
                            screenHeight - promoImage.getHeight() - game.borderSize, screenWidth, screenHeight,
                            12582810, 80);
                    }
                    g.drawImage(this.promoImage,
                        (screenWidth >> 1) - (this.promoImage.getWidth() >> 1),
                        screenHeight - this.promoImage.getHeight()
                        - (game.borderSize >> 1), Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
            }
            // A tap in the right quarter of the bottom zone posts key 22. The left quarter posts
            // key 21 and draws the left soft key only when detail mode is off.
            int softKeyZone = (renderer.softBarHeight(this.images[0], this.images[1]) >> 1) * 3;
            if (GameScreen.isTappedIn(game.screenWidth - (game.screenWidth >> 2),
                    game.screenHeight - softKeyZone, game.screenWidth >> 2, softKeyZone))
                game.addKey(22);
            if (!detail) {
                if (GameScreen.isTappedIn(0, game.screenHeight - softKeyZone, game.screenWidth >> 2, softKeyZone))
                    game.addKey(21);
                renderer.drawSoftKey(g, this.images[0], 0,
                    game.screenHeight - this.leftSoftPos[0], 7, false, 0);
            }
            renderer.drawSoftKey(g, this.images[1],
                game.screenWidth, game.screenHeight - rightSoftPos[0], 9, false, 1);

            ArrayUtil.updateSlide(leftSoftPos);
            ArrayUtil.updateSlide(rightSoftPos);
            // In detail mode, detailText fills the space from listTop to the soft bar, and the
            // method returns before drawing the list.
            if (detail && this.detailText != null) {
                renderer.drawTextBox(g, game.textFont, this.detailText, 0,
                    this.listTop, game.screenWidth, screenHeight
                    - this.listTop
                    - renderer.softBarHeight(this.images[0], this.images[1]));
            }
            if (detail) return;
            // numVisible is the total length minus the hidden entries at or after firstVisible.
            // Example: 10 entries, firstVisible 2, one hidden at index 5 → 9. rows is then the
            // smaller of visibleRows and 9.
            int numVisible = items[currentMenu].length;
            for (int i = firstVisible; i < items[currentMenu].length; i++) {
                if (items[currentMenu][i].equals("!!!")) {
                    numVisible--;
                }
            }
            final short rows = (short) (visibleRows < numVisible ? visibleRows : numVisible);
            // listTop uses the same formula as the constructor but with this frame's row count, so
            // a short menu is centred on its real number of rows.
            listTop = (short) (screenHeight - headerHeight - padding * rows - lineHeight * rows >> 1);
            listTop += this.images[5] != null ? this.images[5].getHeight() : 0;
            int scrollDelta = 0;
            g.setClip(offsetX, 0, screenWidth, screenHeight);
            // scrollTop starts at firstVisible and is advanced past hidden entries while the rows
            // are drawn. scrollDelta counts those steps so the end of paint can put scrollTop
            // back.
            this.scrollTop = firstVisible;
            ArrayUtil.updatePulse(pulse);
            // These track the top of the first drawn row and the bottom of the last one. The taps
            // above and below the list are measured from them.
            int firstItemY = game.screenHeight, lastItemY = 0;
            boolean scrolledThisFrame = false;
            // dragging across the items scrolls the list one step per frame
            if (pointerPressed) {
                // The cursor at the start of a press is kept. hoverIndex from the previous frame
                // is compared with it: an item after the saved cursor calls scrollBy(-1), an item
                // before it calls scrollBy(1). scrolledThisFrame then stops the same frame from
                // also moving the cursor.
                if (!cursorSaved) {
                    savedCursor = cursor;
                    cursorSaved = true;
                }
                if (hoverIndex >= 0 && savedCursor < hoverIndex) {
                    hoverIndex = cursor;
                    scrollBy(-1);
                    scrolledThisFrame = true;
                }
                if (hoverIndex >= 0 && savedCursor > hoverIndex) {
                    hoverIndex = cursor;
                    scrollBy(1);
                    scrolledThisFrame = true;
                }
            } else {
                cursorSaved = false;
            }
            // Both flags are cleared here. The row loop sets them again if the pointer is still on
            // an item, which is how the next frame sees a continuing drag.
            hoverIndex = -1;
            pointerPressed = false;
            for (short i = 0; i < rows; i++) {
                // Hidden entries take no row. scrollTop moves past them, so row i shows the i-th
                // shown entry counted from firstVisible.
                while (items[currentMenu][this.scrollTop + i].equals(
                        "!!!")) {
                    if (items[currentMenu].length
                            > this.scrollTop + i) {
                        this.scrollTop++;
                        scrollDelta++;
                    } else break;
                }
                // Some rows get a value after the name. In the in-game menu 0, entries 1, 2, 4 and
                // 6 take it from items[2] (by flag) or items[6] (by index). In the title menu 2,
                // entries 0 to 3 take it from items[5], items[12] or items[13]. The tests use the
                // entry index, not the row index.
                String label = "";
                if (screenId == "st1") {
                    if (currentMenu == 0) {
                        if (this.scrollTop + i == 1)
                            label += ("" + items[2][GameScreen.musicOn ? 0
                                    : 1]);
                        if (this.scrollTop + i == 2)
                            label += ("" + items[2][GameScreen.vibrationOn ? 0
                                    : 1]);
                        if (this.scrollTop + i == 4)
                            label += ("" + items[6][game.detailLevel]);
                        if (this.scrollTop + i == 6)
                            label += ("" + items[6][game.cameraLookAhead]);
                    }
                } else {
                    if (currentMenu == 2) {
                        if (this.scrollTop + i == 2)
                            label += ("" + items[13][game.soundOn ? 0
                                    : 1]);
                        if (this.scrollTop + i == 3)
                            label += ("" + items[5][GameScreen.vibrationOn ? 0
                                    : 1]);
                        // musicVolumeStep is 1-based and indexes items[12] from 0, so volume 1 shows
                        // items[12][0].
                        if (this.scrollTop + i == 1)
                            label += ("" + items[12][game.musicVolumeStep - 1]);
                        if (this.scrollTop + i == 0)
                            label += ("" + items[5][GameScreen.musicOn ? 0
                                    : 1]);
                    }
                }
                // After any append, label is a new String object, so this reference test is true.
                // The equals check then leaves out the items[4][0] separator if the appended value
                // was empty. Example: entry 1 with music on → items[0][1] + items[4][0] +
                // items[2][0].
                if (label != "") {
                    label = (items[currentMenu][this.scrollTop
                            + i]) + (label.equals("") ? ""
                            : (items[4][0]) + label);
                } else {
                    label = items[currentMenu][this.scrollTop
                            + i];
                }
                // Example: listTop 46, padding 5, lineHeight 12, font 12, row 2, no offset → 2 +
                // 46 + 34 + 6 − 6 = 82. Each row is one pitch lower, and the font is centred
                // inside lineHeight.
                final short x = (short) (offsetX + (game.screenWidth >> 1) - (this.font.stringWidth(label) >> 1));
                final short y = (short) (offsetY + (padding >> 1) + this.listTop
                    + (padding + this.lineHeight) * i
                    + (this.lineHeight >> 1) - (this.font.getHeight() >> 1));
                // An up arrow is drawn above the first row whenever entries are scrolled off the
                // top. Its distance moves with the pulse.
                if (i == 0 && firstVisible > 0) {
                    short arrowY = (short) (y + (this.font.getHeight() >> 1));
                    int arrowDy = game.borderSize * 2;
                    g.setClip(0, 0, game.screenWidth, game.screenHeight);
                    ArrayUtil.drawMarker(g, game.screenWidth >> 1,
                        arrowY - (this.font.getHeight() >> 1) - arrowDy - pulse[0],
                        16771584, arrowDy, 2);
                }
                // hiddenBelow counts hidden entries from firstVisible, and the loop bound shrinks
                // by one for each entry it finds. Example: 12 entries, visibleRows 8 → maxScroll
                // 4. With one hidden entry, the down arrow shows while firstVisible < 3.
                int hiddenBelow = 0;
                for (int t = firstVisible; t < items[currentMenu].length &&
                        t < this.maxScroll + this.visibleRows
                        - hiddenBelow; t++) {
                    if (items[currentMenu][t].equals("!!!")) {
                        hiddenBelow++;
                    }
                }
                // The test uses visibleRows, not rows, so the down arrow appears only when the
                // menu fills every visible row.
                if (i == this.visibleRows - 1
                        && firstVisible < this.maxScroll - hiddenBelow) {
                    short arrowY = (short) (y + this.font.getHeight() - (this.font.getHeight() >> 1));
                    int arrowDy = game.borderSize * 2;
                    g.setClip(0, 0, game.screenWidth, game.screenHeight);
                    ArrayUtil.drawMarker(g, game.screenWidth >> 1,
                        arrowY + (this.font.getHeight() >> 1) + arrowDy
                        + pulse[0], 16771584,
                        arrowDy, 8);
                }

                // An entry of length 1, such as the "!" marker, is drawn as a heading: the current
                // title plus items[5][0] in-game or items[10][0] on the title menu. It gets no hit
                // box.
                if (items[currentMenu][this.scrollTop + i].length() != 1) {
                    // The hit box of each row spans the full screen width and one pitch in height,
                    // starting half a padding above the text.
                    int rowTop = y - (padding >> 1);
                    if (firstItemY > rowTop) firstItemY = rowTop;
                    if (lastItemY < rowTop + this.lineHeight)
                        lastItemY = rowTop + this.lineHeight;
                    int rowHeight = this.lineHeight + padding;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if ((scrollTop + i) == cursor) {
                        // A tap on the selected row activates it. The tap side sets tapDirection, so
                        // settings change down on the left half and up on the right.
                        if (GameScreen.isTappedIn(0, rowTop, game.screenWidth, rowHeight)) {
                            if (GameScreen.touchX < game.screenWidth >> 1) { tapDirection = -5; } else { tapDirection = +5; }
                            game.addKey(21);
                        }
                        // The selected label is drawn by drawSelected with the pulse, shifted by
                        // textShift and fontAdjust like every other row.
                        this.renderer.drawSelected(g, this.font, label, x + textShift,
                            y + fontAdjust, pulse);

                        // dotted lines left and right of the selected item
                        int charW = this.font.stringWidth(".") >> 1;
                        int dotY = y + (this.font.getHeight()
                                - game.borderSize * 2 >> 1);
                        int dotX = x - charW * 2 - pulse[0];
                        while (dotX > -charW * 3 + textShift) {
                            ArrayUtil.drawMarker(g, dotX, dotY, 16771584, charW, 6);
                            dotX -= charW * 3;
                        }
                        dotX = x + this.font.stringWidth(label)
                                + charW * 3 + pulse[0]
                                + this.font.charSpacing + textShift;
                        while (dotX < game.screenWidth + charW * 2) {
                            ArrayUtil.drawMarker(g, dotX, dotY, 16771584, charW, 4);
                            dotX += charW * 3;
                        }
                    } else {
                        // pressing an item selects it
                        if (!scrolledThisFrame && GameScreen.isTouchIn(0, rowTop,
                                game.screenWidth, rowHeight)) {
                            // The cursor follows the press only when no drag started earlier.
                            // hoverIndex records the entry for the next frame's drag comparison.
                            if (!cursorSaved) cursor = (short) (this.scrollTop + i);
                            hoverIndex = (short) (this.scrollTop + i);
                        }
                        this.font.drawString(g, label,
                            x + textShift + ((this.scrollTop + i) == cursor ? selectedIndent : 0), y + fontAdjust, Graphics.TOP | Graphics.LEFT);
                    }
                    // Any row under the pointer, selected or not, marks the press, so the next
                    // frame treats it as a drag.
                    if (GameScreen.isTouchIn(0, rowTop, game.screenWidth, rowHeight)) pointerPressed = true;
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    String heading = this.title
                        + (this.screenId == "st1"
                            ? (this.items[5][0])
                            : (items[10][0]));
                    int headingWidth = this.font.stringWidth(heading);
                    this.font.drawString(g, heading,
                        offsetX + (game.screenWidth >> 1) + textShift - (headingWidth >> 1), y + fontAdjust, Graphics.TOP | Graphics.LEFT);
                }
            }
            // taps above and below the list are passed on as key codes 1 and 6
            if (GameScreen.isTappedIn(game.screenWidth >> 2, firstItemY >> 2, game.screenWidth >> 1,
                    (firstItemY >> 2) * 3)) game.addKey(1);

            if (GameScreen.isTappedIn(game.screenWidth >> 2,
                    lastItemY, game.screenWidth >> 1,
                    game.screenHeight - lastItemY
                    - ((game.screenHeight - lastItemY) >> 2)))
                game.addKey(6);
            // This returns scrollTop to firstVisible, so hidden-entry skipping never carries over
            // to the next frame.
            scrollTop = (short) (scrollTop - scrollDelta);
            return;
        } catch (final Exception e) {
        }
    }

    /** Scrolls the list by one shown item in the given direction. */
    private void scrollBy(int direction) {
        // Walking back from the end, end stops at the first entry of the last full page of shown
        // entries. firstVisible then moves forward one shown entry at most and never past end.
        // Example: entries [A, hidden, B, C, D] with 2 rows → end 3. The first call moves
        // firstVisible to 1, and the second to 3.
        if (direction > 0) {
            int end = items[currentMenu].length;
            int remaining = visibleRows;
            while (remaining > 0 && end > 0) {
                end--;
                if (!items[currentMenu][end].equals("!!!")) remaining--;
            }
            boolean searching = true;
            for (int i = firstVisible; searching && i < end; i++) {
                if (!items[currentMenu][firstVisible].equals("!!!"))
                    searching = false;
                firstVisible++;
            }
        }
        // Steps back until firstVisible lands on a shown entry or reaches 0.
        if (direction < 0) {
            boolean searching = true;
            for (int i = firstVisible; searching && i > 0; i--) {
                firstVisible--;
                if (!items[currentMenu][firstVisible].equals("!!!"))
                    searching = false;
            }
        }
    }

    /** Moves firstVisible so that the cursor is inside the shown rows. */
    private void clampScroll() {
        // First the view moves up to the cursor, or down until the cursor is within visibleRows,
        // counting the down steps. Each hidden entry found walking back from the cursor then
        // undoes one step, because hidden entries take no row.
        int newScroll = 0;
        for (; cursor < firstVisible; firstVisible--);
        for (; cursor >= firstVisible + visibleRows; firstVisible++) {
            newScroll++;
        }
        int index = cursor;
        if (newScroll > 0) {
            // Example: 4 rows, cursor 5, entry 2 hidden → firstVisible 2 after two steps. Finding
            // entry 2 hidden gives firstVisible 1, so rows show 1, 3, 4 and 5, with the cursor on
            // the last row.
            while (index >= firstVisible && firstVisible > 0 && newScroll > 0) {
                if (items[currentMenu][index].equals("!!!")) {
                    firstVisible--;
                    newScroll--;
                }
                index--;
            }
        }
    }

    /** Selects the next item, or scrolls the text screen down. */
    public final void moveDown() {
        // While a message is shown, the key is ignored.
        if (message != null) return;
        // On the text screen, the key scrolls the text one step and hides the game's minimap.
        if (currentMenu == 30) {
            game.minimapVisible = false;
            ArrayUtil.moveScroller(textScroller, 1);
            return;
        }
        resetSelectedIndent();
        // shown uses visibleCount, which the constructor counted from menu 0 (in-game) or menu 1
        // (title), capped by the current menu's length.
        short shown = (short) (visibleCount < items[currentMenu].length
                ? visibleCount
                : items[currentMenu].length);
        // The cursor wraps from the last entry back to 0, then moves forward past hidden entries.
        cursor = (short) (cursor + 1 == items[currentMenu].length ? 0 : cursor + 1);
        byte hiddenBefore = 0;
        while (items[currentMenu][cursor].equals("!!!")) {
            if (items[currentMenu].length > cursor) cursor++;
            else break;
        }
        for (byte i = 0; i < cursor; i++) {
            if (items[currentMenu][i].equals("!!!")) hiddenBefore++;
        }
        // hiddenBefore counts hidden items before the cursor, so the visible row number is
        // cursor - hiddenBefore.
        if (cursor == 0) scrollTop = 0;
        else if (cursor - hiddenBefore > scrollTop + (shown - 1))
            scrollTop = (short) (cursor - hiddenBefore - (shown - 1));
        // A "!" heading is skipped by one more step. clampScroll then sets firstVisible, which
        // paint copies into scrollTop, so the scrollTop set here lasts only until the next paint
        // or store.
        if (items[currentMenu][cursor].equals("!")) cursor++;
        clampScroll();
    }

    /**
     * Activates the selected item: changes menus or returns the action for the game to perform.
     */
    public final String select() {
        // A shown message blocks every selection.
        if (this.message != null) return "";
        if (paintedSinceKey) {
            paintedSinceKey = false;
            this.leftSoftPos = renderer.createSlide(0,
                renderer.softBarHeight(this.images[0], this.images[1]));
        }
        // Same forward skip as paint, in case select runs before a paint has corrected the cursor.
        if (currentMenu <= 2 && currentMenu < items.length
                && cursor < items[currentMenu].length) {
            while (this.items[currentMenu][cursor].equals("!!!")) cursor++;
        }
        try {
            // If the cursor still sits on a hidden entry, moveUp moves it to the previous shown
            // one. Any exception here is ignored.
            if (currentMenu < items.length
                    && cursor < items[currentMenu].length) {
                if (items[currentMenu][cursor] != null
                        && items[currentMenu][cursor].startsWith("!!!"))
                    moveUp();
            }
        } catch (final Exception e) {
        }
        // scrollTop is set to the live scroll, so storeOrRestoreCursor(true) below saves what is
        // on screen.
        scrollTop = firstVisible;
        game.searchBudgetSpent = true;
        // The title menu branch is chosen by reference comparison. Any return of "" means the game
        // has nothing to do.
        if (screenId == "st0") {
            resetSelectedIndent();
            switch (this.currentMenu) {
                // Leaving menu 0 always turns music on. Entry 1 returns "muz_on_of_s" without
                // starting music, and any other entry starts it and returns "".
                case 0:
                    this.currentMenu = 1;
                    GameScreen.musicOn = true;

                    String action = cursor == 1 ? "muz_on_of_s" : "";
                    if (action == "") GameScreen.playMusic();
                    cursor = 0;
                    return action;

                case 1: { // Меню
                    // Each submenu opened from menu 1 stores menu 1's cursor first, so coming back
                    // restores it. Begin opens menu 14, preselecting entry 1 when it is shown.
                    if (cursor == 0) {  // Begin
                        openedFromContinue = false;
                        storeOrRestoreCursor(true);
                        this.scrollTop = 0;
                        this.currentMenu = 14;
                        this.cursor = 0;
                        if (!items[14][1].equals("!!!"))
                            this.cursor = 1;

                        return "";
                    }
                    if (cursor == 1) { // continue
                        // openedFromContinue later decides whether the level list returns to menu
                        // 9 or 14, and whether picking a level starts at once.
                        openedFromContinue = true;
                        storeOrRestoreCursor(true);
                        this.scrollTop = 0;
                        this.currentMenu = 9;
                        this.cursor = 0;

                        return "";
                    }
                    if (cursor == 2) {
                        startExtras();
                        return "";
                    }
                    if (cursor == 4) {
                        return "";
                    }
                    // Settings opens menu 2 and returns "UpDown" when sound is unavailable.
                    if (cursor == 6) { // Настройки
                        storeOrRestoreCursor(true);
                        this.scrollTop = 0;
                        this.currentMenu = 2;
                        this.cursor = 0;
                        if (!GameScreen.soundAvailable)
                            return "UpDown";
                        return "";
                    }

                    // Entry 5 opens menu 16 only when that menu's entry 2 is shown. Otherwise the
                    // game shows its OK dialog.
                    if (cursor == 5) {
                        if (!items[16][2].equals("!!!")) {
                            title = items[1][5];
                            storeOrRestoreCursor(true);
                            this.scrollTop = 0;
                            this.currentMenu = 16;
                            this.cursor = 0;
                            return "";
                        } else {
                            game.showOkDialog();
                            return "";
                        }
                    }
                    if (cursor == 7) {
                        title = items[1][7];
                        storeOrRestoreCursor(true);
                        this.scrollTop = 0;
                        this.currentMenu = 17;
                        this.cursor = 0;
                        return "";
                    }
                    if (cursor == 8 || cursor == 3) {
                        if (cursor == 8) {
                            textKey = "cr";
                            title = items[1][8];
                        }
                        // openPlatformLink returns false when the request went through. In that
                        // case select returns "" here, and the "hb" text screen opens only when
                        // the request threw.
                        if (cursor == 3) {
                            if (!openPlatformLink()) return "";
                            textKey = "hb";
                            title = items[1][3];
                        }

                        // The cursor is stored while currentMenu is still 1. The text is loaded
                        // before setupLayout, so the scroller is sized from the real line count.
                        storeOrRestoreCursor(true);
                        loadText("");
                        this.scrollTop = 0;
                        this.currentMenu = 30;
                        setupLayout(true,
                            false);

                        return "";
                    }

                    // Entry 9 opens confirmation menu 7 on entry 2. savedItem 9 and savedScreen 1
                    // make its entry 1 return "end".
                    if (cursor == 9) {
                        storeOrRestoreCursor(true);
                        title = items[currentMenu][cursor];
                        this.scrollTop = 0;
                        savedItem = (byte) (cursor);
                        savedScreen = (byte) (currentMenu);
                        this.currentMenu = 7;
                        this.cursor = 2;

                        return "";
                    }
                    break;
                }
                case 2: { // Настройки
                    switch (cursor) {
                        case 0: { // Музыка вкл
                            return "muz_on_of_m";
                        }
                        case 1: { // Эффекты громкость
                            // Tap direction picks the step. With no tap, "muz++(-)" is returned
                            // for the game to decide. Without a return the case would fall
                            // through, but every value of tapDirection returns.
                            if (tapDirection < 0) return "muz--";
                            if (tapDirection > 0) return "muz++";
                            if (tapDirection == 0) return "muz++(-)";
                        }
                        case 2: { // sound global
                            return "Sound_global_on_of";
                        }
                        case 3: { // Вибровызов вкл
                            return "vibrator_on_of";
                        }
                        // Back from settings: the restore replaces the cursor 0 set above with the
                        // cursor saved for menu 1.
                        case 4:
                            scrollTop = 0;
                            currentMenu = 1;
                            this.cursor = 0;
                            storeOrRestoreCursor(false);
                            return "";
                    }

                    return "";
                }
                case 3: { // Количество уровней
                    // Every entry but the last picks level cursor + 1. Example: levelReached 3 → 4
                    // entries, where cursor 2 picks level 3 and cursor 3 goes back. From Begin it
                    // starts at once. From continue it starts "blue" when the game allows it, and
                    // otherwise falls back to menu 9.
                    if (((cursor + 1) < items[3].length)) {
                        this.game.levelIndex = (byte) (cursor + 1);
                        if (!openedFromContinue) {
                            return "start_game";
                        }
                        if (game.canStartBlue()) {
                            return "start_game_blue";
                        }

                        currentMenu = 9;
                    } else {
                        if (openedFromContinue) currentMenu = 9;
                        else
                            currentMenu = 14;
                    }
                    // The target menu is set first, so the restore loads that menu's saved cursor
                    // and scroll.
                    scrollTop = 0;
                    cursor = 0;
                    title = null;
                    storeOrRestoreCursor(false);
                    return "";
                }

                case 4: {
                    switch (cursor) {
                        case 0: {
                            return "";
                        }
                        // Entry 2 of menu 4 opens the level list at its saved cursor, and
                        // clampScroll keeps that entry on screen.
                        case 2: {
                            scrollTop = 0;
                            this.currentMenu = 3;
                            this.cursor = 0;
                            storeOrRestoreCursor(false);
                            clampScroll();
                            return "";
                        }
                    }
                    return "";
                }

                case 7: { // all questions
                    switch (cursor) {
                        // Entry 1 confirms whichever entry opened the dialog. (0, 14) starts level
                        // 1, raising levelReached to at least 1. (1, 14) continues, at level 1 in
                        // demo mode. (9, 1) returns "end". savedScreen 20 goes back to menu 4.
                        case 1:
                            title = null;
                            if ((savedItem == 0 && savedScreen == 14)) {
                                game.levelIndex = 1;
                                if (game.levelIndex > game.levelReached)
                                    game.levelReached = game.levelIndex;
                                exiting = true;
                                return "start_game";
                            } else {
                                if (savedItem == 1 && savedScreen == 14) {
                                    if (game.demoMode)
                                        game.levelIndex = 1;
                                    exiting = true;
                                    return "continue";
                                } else {
                                    // на главной Выход
                                    if (savedItem == 9 && savedScreen == 1) {
                                        exiting = true;
                                        return "end";
                                    } else {
                                        if (savedScreen == 20) {
                                            title = null;
                                            this.scrollTop = 0;
                                            this.currentMenu = 4;
                                            this.cursor = 2;
                                            storeOrRestoreCursor(false);
                                        }
                                    }
                                }
                            }
                            return "";

                        case 2:
                            // Entry 2 cancels back to the menu that opened the dialog, at its
                            // saved cursor.
                            scrollTop = 0;
                            this.currentMenu = savedScreen;
                            this.cursor = 0;
                            title = null;
                            storeOrRestoreCursor(false);
                            return "";

                        default:
                            break;
                    }

                    // Any other entry of menu 7 is handled as if it were the same index in menu
                    // 14.
                    return newGameAction();
                }
                case 9: { // меню уровня
                    switch (cursor) {
                        case 0: // продолжить
                        case 1: { // рестарт
                            // Entry 0 sets restartMode 0 and opens the level list at the current
                            // level. Entry 1 sets restartMode 1 and starts "blue" if allowed, and
                            // otherwise drops to the return to menu 1 below, as entry 2 does.
                            if (cursor == 0) {
                                game.restartMode = 0;
                            } else {
                                game.restartMode = 1;
                            }
                            if (cursor == 1) {
                                if (game.canStartBlue()) {
                                    exiting = true;
                                    return "start_game_blue";
                                }
                                break;
                            }
                            storeOrRestoreCursor(true);
                            this.scrollTop = 0;
                            this.currentMenu = 3;
                            this.cursor = (byte) (game.levelIndex - 1);
                            clampScroll();
                            return "";
                        }
                        case 2:
                            break;
                        default:
                            return "";
                    }

                    scrollTop = 0;
                    this.currentMenu = 1;
                    this.cursor = 0;
                    storeOrRestoreCursor(false);
                    return "";
                }
                case 14: { // novaya igra
                    return newGameAction();
                }
                case 15:
                    // Menu 15: every entry but the last opens the level list at levelIndex.
                    if (cursor < items[currentMenu].length
                            - 1) {
                        storeOrRestoreCursor(true);
                        this.scrollTop = 0;
                        this.currentMenu = 3;
                        this.cursor = (short
                                ) (game.levelIndex - 1);
                        clampScroll();
                        return "UpDown";
                    }
                    // The last entry of menu 15 returns to menu 9 at its saved cursor.
                    scrollTop = 0;
                    this.currentMenu = 9;
                    storeOrRestoreCursor(false);
                    return "";
                case 16: {
                    // Entries 0 and 1 show the game's OK and cancel dialogs without leaving the
                    // menu, and entry 2 returns to menu 1.
                    if (cursor == 0) {
                        game.showOkDialog();
                    }

                    if (cursor == 1) {
                        game.showCancelDialog();
                    }

                    if (cursor == 2) {
                        scrollTop = 0;
                        currentMenu = 1;
                        this.cursor = 0;
                        storeOrRestoreCursor(false);
                    }
                    return "";
                }
                case 17: { // спр
                    // Entries 0 to 2 open help texts "hl1" to "hl3" under the title items[1][7].
                    // Entries 3 and 4 return to menu 1.
                    if ((cursor < 0) || (cursor > 2)) {
                        if (cursor == 3) {
                            scrollTop = 0;
                            currentMenu = 1;
                            this.cursor = 0;
                            storeOrRestoreCursor(false);
                            return "";
                        }
                        if (cursor == 4) {
                            scrollTop = 0;
                            currentMenu = 1;
                            this.cursor = 0;
                            storeOrRestoreCursor(false);
                        }
                    } else {
                        textKey = "hl" + (cursor + 1);

                        title = items[1][7];
                        storeOrRestoreCursor(true);
                        loadText("");
                        this.scrollTop = 0;
                        this.currentMenu = 30;
                        setupLayout(true,
                            false);
                        return "";
                    }
                    return "";
                }
                case 20: {
                    // Menu 20 treats select like the right key. onRight has no menu 20 case, so
                    // this returns "".
                    return this.onRight();
                }
                case 30: { // спр
                    // Closing the text screen returns to menu 17 for help texts and to menu 1
                    // otherwise. Centering is cleared both here and in the game, and the plain
                    // background comes back through the restore path of setupLayout.
                    game.searchBudgetSpent = true;
                    scrollTop = 0;
                    this.wrappedLines = null;
                    this.currentMenu = (byte) (textKey.startsWith("hl") ? 17 : 1);
                    this.cursor = 0;
                    this.title = null;
                    storeOrRestoreCursor(false);
                    centered = false;
                    game.centerText = false;
                    resetSelectedIndent();
                    setupLayout(false,
                        true);

                    return "";
                }
            }
            return "";
        }
        // The in-game menu 0 maps entries to actions. Entries 3 to 6 choose a step from the last
        // tap side. Entries 7 to 9 open confirmation menu 3 on entry 2, recording which entry
        // asked.
        if (currentMenu == 0) {
            if (cursor == 0) {
                return "exit_menu";
            }
            if (cursor == 1) {
                return "muz_on_of";
            }
            if (cursor == 2) {
                return "vibrator_on_of";
            }

            if (cursor == 3) {
                if (tapDirection < 0) return "dialog--";
                if (tapDirection > 0) return "dialog++";
                if (tapDirection == 0) return "dialog++(-)";
            }

            if (cursor == 4) {
                if (tapDirection < 0) return "graph--";
                if (tapDirection > 0) return "graph++";
                if (tapDirection == 0) return "graph++(-)";
            }

            if (cursor == 5) {
                if (tapDirection < 0) return "disp_size--";
                if (tapDirection > 0) return "disp_size++";
                if (tapDirection == 0) return "disp_size++";
            }
            if (cursor == 6) {
                if (tapDirection < 0) return "acs_scr--";
                if (tapDirection > 0) return "acs_scr++";
                if (tapDirection == 0) return "acs_scr";
            }
            if (cursor == 7) {
                storeOrRestoreCursor(true);
                title = items[currentMenu][cursor];
                scrollTop = 0;
                savedScreen = (byte) (currentMenu);
                this.currentMenu = 3;
                savedItem = (byte) (cursor);
                this.cursor = 2;
                return "";
            }
            if (cursor == 8) {
                storeOrRestoreCursor(true);
                title = items[currentMenu][cursor];
                scrollTop = 0;
                savedScreen = (byte) (currentMenu);
                this.currentMenu = 3;
                savedItem = (byte) (cursor);
                this.cursor = 2;
                return "";
            }
            if (cursor == 9) {
                storeOrRestoreCursor(true);
                title = items[currentMenu][cursor];
                scrollTop = 0;
                savedScreen = (byte) (currentMenu);
                this.currentMenu = 3;
                savedItem = (byte) (cursor);
                this.cursor = 2;
                return "";
            }
        } else {
            // Entry 1 checks which of the last three entries of menu 0 opened the dialog. Example:
            // 10 entries → 8 resets the game and returns "open_start_menu", 7 returns
            // "start_game", 9 returns "end". With no match, case 1 has no return and runs on into
            // case 2.
            if (currentMenu == 3) {
                switch (cursor) {
                    case 1:
                        if ((savedItem == (items[savedScreen].length - 2)
                                && savedScreen == 0)) {
                            storeOrRestoreCursor(false);

                            // Before the reset, music restarts if it is on. The storage is flushed
                            // when present.
                            if (GameScreen.musicOn)
                                GameScreen.playMusic();
                            game.resetGame();
                            if (game.storageAvailable)
                                game.storage.flush();

                            return "open_start_menu";
                        } else {
                            if (savedItem == (items[savedScreen].length - 3)
                                    && savedScreen == 0) {
                                storeOrRestoreCursor(false);
                                exiting = true;
                                return "start_game";
                            } else {
                                if (savedItem == (items[savedScreen].length - 1)
                                        && savedScreen == 0) {
                                    storeOrRestoreCursor(false);
                                    exiting = true;
                                    if (game.storageAvailable)
                                        game.storage.flush();
                                    return "end";
                                }
                            }
                        }
                    // Entry 2, and any unmatched entry 1, returns to the menu that opened the
                    // dialog.
                    case 2:
                        scrollTop = 0;
                        this.currentMenu = savedScreen;
                        this.cursor = 0;
                        storeOrRestoreCursor(false);
                        return "";
                }
            }
        }
        return "";
    }

    /**
     * Handles the new game menu (14); the confirmation dialog (7) ends up here for items it does not handle itself.
     */
    private String newGameAction() {
        // Entry 0 opens confirmation menu 7. It preselects entry 2 when usable progress exists (a
        // level reached, not locked, not demo) and entry 1 otherwise. savedItem and savedScreen
        // tell case 7 what to confirm.
        if (cursor == 0) {
            storeOrRestoreCursor(true);
            title = items[currentMenu][cursor];
            this.scrollTop = 0;
            savedItem = (byte) (cursor);
            savedScreen = (byte) (currentMenu);
            this.currentMenu = 7;
            this.cursor = 1;
            if (game.levelReached > 0 && !game.levelsLocked && !game.demoMode)
                this.cursor = 2;
            return "";
        }
        if (cursor == 1) {
            storeOrRestoreCursor(true);
            title = items[currentMenu][cursor];
            this.scrollTop = 0;
            savedItem = (byte) (cursor);
            savedScreen = (byte) (currentMenu);
            this.currentMenu = 7;
            this.cursor = 1;
            return "";
        }
        // Entry 2 opens the level list at the current level and returns "UpDown". clampScroll
        // scrolls that entry into view.
        if (cursor == 2) {
            storeOrRestoreCursor(true);
            this.scrollTop = 0;
            this.currentMenu = 3;
            this.cursor = (byte) (game.levelIndex - 1);
            clampScroll();
            return "UpDown";
        }
        // Entry 3 returns to menu 1 at its saved cursor.
        if (cursor == 3) {
            scrollTop = 0;
            this.currentMenu = 1;
            storeOrRestoreCursor(false);
            return "";
        }
        return "";
    }

    /**
     * Back key: jumps to the last item of the menu, or opens the confirmation dialog.
     */
    public final String onBack() {

        // The right soft key slide restarts at most once between paints, as in select.
        if (paintedSinceKey) {
            paintedSinceKey = false;
            this.rightSoftPos = renderer.createSlide(0, renderer.softBarHeight(this.images[1], this.images[0]));
        }

        switch (currentMenu) {
            case 0: {
                // In menu 0, the title menu puts the cursor on its last entry and the in-game menu
                // on entry 0. Both return "SelectedEnter".
                if (screenId == "st0")
                    cursor = (short
                        ) (this.items[0].length - 1);
                else cursor = 0;
                return "SelectedEnter";
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 14:
            case 15:
            case 16:
            case 17: {
                // When the last entry is shown, moveUp followed by moveDown leaves the cursor on
                // it, with both moves' scroll updates applied, so it comes into view.
                cursor = (short
                    ) (this.items[currentMenu].length - 1);
                moveUp();
                moveDown();
                return "SelectedEnter";
            }
            case 20: {
                // Back in menu 20 opens confirmation menu 7 titled items[8][0]. savedScreen 20
                // makes confirming go to menu 4.
                title = this.items[8][0];
                scrollTop = 0;
                this.savedScreen = (byte) (currentMenu);
                this.currentMenu = 7;
                this.cursor = 1;
                return "";
            }
            case 30: {
                // The text screen ignores back. It is closed through select.
                return "";
            }
        }
        return "";
    }

    /** Left key: lowers the selected setting, or pages the text screen up. */
    public final String onLeft() {
        if (message != null) return "";
        switch (currentMenu) {
            // Left lowers only in-game rows 3 to 6 and the title menu's music volume row. Every
            // other row returns "".
            case 0:
                if (cursor == 4 && screenId == "st1")
                    return "graph--";
                if (cursor == 6 && screenId == "st1")
                    return "acs_scr--";
                if (cursor == 3 && screenId == "st1")
                    return "dialog--";
                if (cursor == 5 && screenId == "st1")
                    return "disp_size--";
                break;
            case 2:
                if (cursor == 1 && screenId == "st0") return "muz--";
                break;
            // On the text screen, left moves the text up by three scroll steps.
            case 30:
                moveUp();
                moveUp();
                moveUp();
                break;
        }
        return "";
    }

    /** Right key: raises the selected setting, or pages the text screen down. */
    public final String onRight() {
        if (message != null) return "";
        switch (currentMenu) {
            // Right mirrors onLeft, raising the same rows.
            case 0:
                if (cursor == 4 && screenId == "st1")
                    return "graph++";
                if (cursor == 6 && screenId == "st1")
                    return "acs_scr++";
                if (cursor == 3 && screenId == "st1")
                    return "dialog++";
                if (cursor == 5 && screenId == "st1")
                    return "disp_size++";
                break;
            case 2:
                if (cursor == 1 && screenId == "st0") return "muz++";
                break;
            case 30:
                // On the text screen, right moves the text down by three scroll steps.
                moveDown();
                moveDown();
                moveDown();
                break;
        }
        return "";
    }

    /** Selects the previous item, or scrolls the text screen up. */
    public final void moveUp() {
        // While a message is shown, the key is ignored. On the text screen it scrolls one step
        // back instead.
        if (message != null) return;
        if (currentMenu == 30) {
            game.minimapVisible = false;
            ArrayUtil.moveScroller(textScroller, -1);
            return;
        }
        resetSelectedIndent();
        short shown = (short) (visibleCount < items[currentMenu].length
                ? visibleCount
                : items[currentMenu].length);
        // When entry 0 is a "!" heading, wrapping happens from entry 1, so the heading is never
        // selected by moving up.
        if (items[currentMenu][0].equals("!"))
            cursor = (short) (cursor == 1 ? items[currentMenu].length
                - 1 : cursor - 1);

        else
            cursor = (short) (cursor == 0 ? items[currentMenu].length
                - 1 : cursor - 1);

        // Hidden entries are skipped backward, wrapping from below 0 to the last entry.
        while (items[currentMenu][cursor].equals("!!!"))
            if (items[currentMenu].length > cursor) {
                cursor--;
                if (cursor < 0) cursor = (short) (items[currentMenu].length - 1);
            } else break;
        byte hiddenBefore = 0;
        for (byte i = 0; i < cursor; i++)
            if (items[currentMenu][i].equals("!!!")) hiddenBefore++;
        // Wrapping to the last entry shows the final page. Example: 12 entries, 8 shown, 1 hidden
        // before → scrollTop 3. clampScroll then fixes firstVisible.
        if (cursor == items[currentMenu].length - 1) scrollTop = (short) (items[currentMenu].length - shown - hiddenBefore);
        else if (cursor < scrollTop) scrollTop = cursor;
        clampScroll();
    }

    /**
     * Save or restore cursor position and scroll offset of the current menu.
     */
    private void storeOrRestoreCursor(boolean store) {
        // Only menus numbered below items.length have a saved slot. Other menus are neither stored
        // nor restored.
        if (this.currentMenu < this.items.length) {
            if (store) {
                this.savedSelections[currentMenu] = (byte) (cursor);
                this.savedScrollPositions[currentMenu] = (byte) (scrollTop);
            } else {
                // The restore replaces any cursor and scroll the caller set just before. A menu
                // that was never stored gets 0 for both.
                this.cursor = this.savedSelections[currentMenu];
                this.scrollTop = this.savedScrollPositions[currentMenu];
            }
        }
    }

    private final void startExtras() {
        Extras.start();
        game.extrasStarted = true;
    }

    /** Opens the game's link; returns true if that failed. */
    private final boolean openPlatformLink() {
        // platformRequest is called on the MIDlet with the game's link. When it returns normally
        // the promo is hidden, and any exception makes the method return true.
        try {
            NET_Lizard.midlet.
                platformRequest(game.
                                linkUrl);
            game.promoVisible = false;
        } catch (final Exception e) {

            return true;
        }
        return false;
    }
}
