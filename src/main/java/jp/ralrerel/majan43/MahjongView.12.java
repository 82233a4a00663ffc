package jp.ralrerel.majan43;
import android.graphics.Color;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    
    private static final int TP0 = 0x0;
    
    private static final int TP1 = 0x1;
    
    private static final int TP2 = 0x2;
    
    private static final int TP3 = 0x3;
    
    private static final int TP4 = 0x4;
    
    private static final int TP5 = 0x5;
    
    private static final int TP6 = 0x6;
    
    private static final int TP7 = 0x7;
    
    public static GameCanvas painter;
    
    private boolean isAutoMode;
    
    private boolean disabled;
    
    private boolean bonusEntryFlag;
    
    private volatile boolean running;
    
    private int frameTimer;
    
    private GameCanvas drawer;
    
    private GameImage backBuffer;
    
    public int ruleFlags;
    
    private Majan43 activity;
    
    public int deviceSettingMode;
    
    private boolean keyLocked;
    
    private int offsetX;
    
    private boolean touchLocked;
    
    private int touchX;
    
    private int offsetY;
    
    private int boardWidth;
    
    private int adWidth;
    
    private int adHeightBase;
    
    private int boxTop;
    
    private int selectedIndex;
    
    private int cellWidth;
    
    private int marginX;
    
    private int offsetY2;
    
    private boolean hintVisible;
    
    private float screenWidth;
    
    private GameImage bottomIcon;
    
    private float screenHeight;
    
    private int scrollOffset;
    
    private int scrollLimit;
    
    private GameImage imageCursor;
    
    private boolean confirmFlag;
    
    private float scale;
    
    private GameImage backImage2;
    
    private boolean inMenu;
    
    private boolean bonusEnabled;
    
    private boolean soundEnabled;
    
    private boolean doraEnabled;
    
    private boolean vibrateEnabled;
    
    private int messageTimer;
    
    private GameImage imageWinPanel;
    
    private boolean gameOver2;
    
    private GameImage imageLoseBg;
    
    private GameImage imageOpponent;
    
    private GameImage imageDealer;
    
    private GameImage tileFrame;
    
    private GameImage bottomTiles;
    
    private boolean redrawPending;
    
    private GameImage imageSky;
    
    private boolean bubbleActive;
    
    private GameImage imageLogo;
    
    private int handSize3;
    
    private int altTimer;
    
    private int gameState;
    
    private GameImage backBitmap;
    
    private int subState;
    
    private boolean dialogOpen;
    
    private boolean messageShown;
    
    private boolean waitingInput;
    
    private long lastFrameTime;
    
    private int waitCounter;
    
    private boolean resumePending;
    
    private GameImage backTile;
    
    private int remainingTiles;
    
    private boolean isMocoMode;
    
    private boolean flushPending;
    
    private long frameStart;
    
    private String statusText;
    
    private int roundIndex;
    
    private int dealerSeat;
    
    private boolean saveRequested;
    
    private boolean loadRequested;
    
    private boolean flushQueued;
    
    private String statusText2;
    
    private int turnSeat;
    
    private GameImage cacheBitmap;
    
    private int discardCount;
    
    private byte cpuSpeed;
    
    private boolean scrollActive;
    
    private boolean blinkOn;
    
    private GameImage chipIcon;
    
    private boolean resultShown;
    
    private int buttonX4;
    
    private GameImage chiSprite;
    
    private int buttonY5;
    
    private GameImage eventTile;
    
    private int[] handTiles5;
    
    private int pagesTotal;
    
    private int nextSeat;
    
    private int animFrame;
    
    private int cursor;
    
    private boolean active;
    
    private int blinkTimer;
    
    private GameImage overlayImage;
    
    private int[] counts = new int[6];
    
    private int[] handTiles2;
    
    private int[] meldSizes;
    
    private int[][] meldTiles;
    
    private boolean autoDiscard;
    
    private int[] fadeProgress;
    
    private int[] choiceX;
    
    private int[] choiceY;
    
    private int[] symbolStates;
    
    int[] kanIndexes;
    
    private int[] buttonActions;
    
    private int[] fadeProgress2;
    
    private int[] chiCount2;
    
    private int[] bonusFlags;
    
    private int[] buttonX3;
    
    private int[] buttonY4;
    
    private int[] buttonW;
    
    private int[] buttonH2;
    
    private int[] buttonId;
    
    private int[] buttonTextHeight;
    
    private String[] buttonLabels2;
    
    private String[] buttonHint;
    
    private int[] cursorCells;
    
    private long[] expiryTimes;
    
    private SurfaceHolder surfaceHolder;
    
    // Rates a tile for the given seat from its neighbours and from the number of same-suit tiles in the meld list.
    private int scoreTile(int attr, int melds) {
        // The number is the low nibble, and attr-4, attr-1, attr+1 and attr+4 are looked up in the
        // same meld list. For a 5 the base is 5, or 10 if attr-4 is found, plus 5 for each of
        // attr-1, attr+1 and attr+4 found, so 5 to 25. A low nibble of 0 or above 9 gives a flat
        // 5.
        int errorCount = 10;
        switch (attr & 0x0f) {
            case 1:
                errorCount = (countMelds(attr + 1, melds) <= 0 ? 5 : 10);
                errorCount += (countMelds(attr + 4, melds) <= 0 ? 0 : 5);
                break;
            case 2:
            case 3:
            case 4:
                errorCount = (countMelds(attr - 1, melds) <= 0 ? 5 : 10);
                errorCount += (countMelds(attr + 1, melds) <= 0 ? 0 : 5);
                errorCount += (countMelds(attr + 4, melds) <= 0 ? 0 : 5);
                break;
            case 5:
                errorCount = (countMelds(attr - 4, melds) <= 0 ? 5 : 10);
                errorCount += (countMelds(attr - 1, melds) <= 0 ? 0 : 5);
                errorCount += (countMelds(attr + 1, melds) <= 0 ? 0 : 5);
                errorCount += (countMelds(attr + 4, melds) <= 0 ? 0 : 5);
                break;
            case 6:
            case 7:
            case 8:
                errorCount = (countMelds(attr - 4, melds) <= 0 ? 5 : 10);
                errorCount += (countMelds(attr - 1, melds) <= 0 ? 0 : 5);
                errorCount += (countMelds(attr + 1, melds) <= 0 ? 0 : 5);
                break;
            case 9:
                errorCount = (countMelds(attr - 4, melds) <= 0 ? 5 : 10);
                errorCount += (countMelds(attr - 1, melds) <= 0 ? 0 : 5);
                break;
            default:
                errorCount = 5;
        }
        // Only the first five entries are checked, or fewer if the list is shorter. Each entry
        // carrying 0x400000 whose low 20 bits equal a nearby number takes 5 off: the numbers below
        // for 2 and 3, the numbers above for 7 and 8.
        for (int loop = 0; loop < (meldSizes[melds] >= 5 ? 5 : meldSizes[melds]); loop++) {
            int ch = meldTiles[melds][loop];
            if ((ch & 0x400000) == 0)
                continue;
            switch (attr & 0x0f) {
                case 2:
                    if (attr - 1 == (ch & 0xfffff))
                        errorCount -= 5;
                    break;
                case 3:
                    if (attr - 1 == (ch & 0xfffff))
                        errorCount -= 5;
                    if (attr - 2 == (ch & 0xfffff))
                        errorCount -= 5;
                    break;
                case 7:
                    if (attr + 1 == (ch & 0xfffff))
                        errorCount -= 5;
                    if (attr + 2 == (ch & 0xfffff))
                        errorCount -= 5;
                    break;
                case 8:
                    if (attr + 1 == (ch & 0xfffff))
                        errorCount -= 5;
                    break;
            }
        }
        int suit = attr & 0xf0;
        int sameSuit = 0;
        // Counting stops after the first entry carrying 0x200000, and that entry is still counted.
        for (int i = 0; i < meldSizes[melds]; i++) {
            int ch = meldTiles[melds][i];
            if (suit == (ch & 0xf0)) {
                sameSuit++;
            }
            if ((ch & 0x200000) != 0)
                break;
        }
        // Each same-suit entry past two takes 3 off, so four entries give -6. With none at all, 3
        // is added instead.
        if (sameSuit > 2) {
            errorCount -= (sameSuit - 2) * 3;
        }
        return (sameSuit != 0) ? (errorCount) : (errorCount + 3);
    }
    
    private boolean isPairsOnly() {
        // This returns false whenever active is off, before handTiles5 is read.
        if (!active)
            return false;
        // Only hands starting at 33, 34 or 35 pass, and the 14 entries must be seven pairs rising
        // by exactly one: 33,33,34,34,...,39,39 passes. A gap or a repeated pair fails. The last
        // pair has no successor, so index 14 is never read.
        switch (handTiles5[0]) {
            case 33:
            case 34:
            case 35:
                for (int i = 0; i < 7; i++) {
                    int ch = handTiles5[i * 2 + 1];
                    if (handTiles5[i * 2] != ch)
                        return false;
                    if (i != 6) {
                        ch++;
                        if (ch != handTiles5[i * 2 + 2])
                            return false;
                    }
                    
                }
                break;
            default:
                return false;
        }
        return true;
    }
    
    private void reset() {
    }
    
    private void buildDrawFlags() {
        int ch = 0;
        int score = 0;
        boolean maxedOut = false;
        int[] fontColors = new int[14];
        int[] menu = new int[14];
        // When hasYaku is true, nothing is collected and updateBest is not called.
        if (hasYaku())
            return;
        // ch carries the next free slot through buildFlags and every check below. menu holds a
        // count only beside codes that need one (262 here, 258 in buildFlags); its other slots
        // stay 0.
        ch = buildFlags(fontColors, menu, ch);
        if (canCallRon()) {
            fontColors[ch] = 8453;
            ch++;
            // maxedOut reaches updateBest as true only when code 8453 was added.
            maxedOut = true;
        }
        score = countAllWinds();
        if (score != 0) {
            menu[ch] = score;
            fontColors[ch] = 262;
            ch++;
        }
        score = countTriplets();
        switch (score) {
            case 1:
                fontColors[ch] = 8455;
                ch++;
                break;
            case 2:
                fontColors[ch] = 8962;
                ch++;
                break;
        }
        if (hasSameNumberSet()) {
            fontColors[ch] = 4609;
            ch++;
        }
        if (hasTripleSetAlt()) {
            fontColors[ch] = 514;
            ch++;
        }
        if (hasSequenceSet()) {
            fontColors[ch] = 4611;
            ch++;
        }
        // classifyHand is consulted only when isHandComplete is false, so 519 never appears
        // together with 4612 or 4864.
        if (isHandComplete()) {
            fontColors[ch] = 519;
            ch++;
        } else
            switch (classifyHand()) {
                case 2:
                    fontColors[ch] = 4612;
                    ch++;
                    break;
                case 3:
                    fontColors[ch] = 4864;
                    ch++;
                    break;
            }
        if (countRewardSlots() == 4) {
            fontColors[ch] = 517;
            ch++;
        }
        if (countOpenMelds() >= 3) {
            fontColors[ch] = 518;
            ch++;
        }
        if (isSpecialTable()) {
            fontColors[ch] = 520;
            ch++;
        }
        if (countSpecialTiles() >= 3) {
            fontColors[ch] = 521;
            ch++;
        }
        // The last code is stored without advancing ch. updateBest gets the whole arrays, and
        // slots never written stay 0. isSingleSuit takes precedence over isSingleSuit2.
        if (isSingleSuit())
            fontColors[ch] = 5632;
        else if (isSingleSuit2())
            fontColors[ch] = 4865;
        updateBest(fontColors, menu, maxedOut, false);
    }
    
    private void noop(int endGame) {
    }
    
    // dsCode -1 and 0x800000 are special codes that carry no tile face.
    private void drawTile(int dsCode, int pos, int p,
                          int type, boolean t, boolean f) {
        // Faces sit on a sheet nine to a row. Index 12 gives row 1, column 3, so a 16x22 cell
        // starts at (48,22) and a 13x17 cell at (39,17). The two special codes fall back to cell
        // (0,0).
        int ix, iy;
        if ((dsCode != -1) && (dsCode != 0x800000)) {
            ix = tileToIndex(dsCode);
            iy = ix / 9;
            ix = ix % 9;
        } else
            ix = iy = 0;
        // Types 0 and 5 read 16x22 cells from bottomIcon, except type 5 with f set, which reads
        // 13x17 cells. Types 4 and 6 to 8 read 13x17 cells from imageCursor. Every setRotation
        // call is followed by setRotation(0) so later draws are upright.
        switch (type) {
            case 0:
                if (dsCode == 0x800000)
                    drawPanel(pos, p, 16, 28);
                else if (dsCode == -1)
                    drawer.drawImage(imageWinPanel, pos, p);
                else {
                    drawer.drawImage(backImage2, pos, p);
                    drawer.drawRegion(bottomIcon, pos, p + 6,
                            16 * ix, 22 * iy, 16, 22);
                }
                break;
            case 1:
                if (dsCode == 0x800000)
                    drawPanel(pos, p, 10, 17);
                else
                    drawer.drawImage(imageLoseBg, pos, p);
                break;
            case 2:
                if (dsCode == 0x800000)
                    drawPanel(pos, p, 17, 10);
                else
                    drawer.drawImage(imageOpponent, pos, p);
                break;
            case 3:
                if (dsCode == 0x800000)
                    drawPanel(pos, p, 17, 10);
                else
                    drawer.drawImage(imageDealer, pos, p);
                break;
            case 4:
                if (dsCode == -1)
                    drawer.drawImage(imageSky, pos, p);
                else if (f) {
                    // With f set, type 4 moves down 4 px, type 5 down 5 px and type 8 right 4 px
                    // before drawing.
                    p += 4;
                    drawer.drawImage((t) ? backTile : backBitmap, pos, p);
                    drawer.setRotation(4);
                    drawer.drawRegion(imageCursor, pos, p,
                            13 * ix, 17 * iy, 13, 17);
                    drawer.setRotation(0);
                } else {
                    drawer.drawImage((t) ? imageLogo : bottomTiles, pos, p);
                    drawer.drawRegion(imageCursor, pos, p,
                            13 * ix, 17 * iy, 13, 17);
                }
                break;
            case 5:
                if (dsCode == 0x800000)
                    drawPanel(pos, p, 16, 28);
                else if (dsCode == -1)
                    drawer.drawImage(imageSky, pos, p);
                else if (f) {
                    p += 5;
                    drawer.drawImage((t) ? backTile : backBitmap, pos, p);
                    drawer.setRotation(4);
                    drawer.drawRegion(bottomIcon, pos, p,
                            13 * ix, 17 * iy, 13, 17);
                    drawer.setRotation(0);
                } else {
                    drawer.drawImage(tileFrame, pos, p);
                    drawer.drawRegion(bottomIcon, pos, p + 1,
                            16 * ix, 22 * iy, 15, 22);
                }
                break;
            case 6:
                if (f) {
                    drawer.drawImage((t) ? backTile : backBitmap, pos, p);
                    drawer.setRotation(5);
                    drawer.drawRegion(imageCursor, pos, p,
                            13 * ix, 17 * iy, 13, 17);
                } else {
                    drawer.drawImage((t) ? imageLogo : bottomTiles, pos, p);
                    drawer.setRotation(3);
                    drawer.drawRegion(imageCursor, pos, p + 1,
                            13 * ix, 17 * iy, 13, 17);
                }
                drawer.setRotation(0);
                break;
            case 7:
                if (f) {
                    drawer.drawImage((t) ? imageLogo : bottomTiles, pos, p);
                    drawer.drawRegion(imageCursor, pos, p + 1,
                            13 * ix, 17 * iy, 13, 17);
                } else {
                    drawer.drawImage((t) ? backTile : backBitmap, pos, p);
                    drawer.setRotation(5);
                    drawer.drawRegion(imageCursor, pos, p,
                            13 * ix, 17 * iy, 13, 17);
                    drawer.setRotation(0);
                }
                break;
            case 8:
                if (f) {
                    pos += 4;
                    drawer.drawImage((t) ? imageLogo : bottomTiles, pos, p);
                    drawer.setRotation(3);
                    drawer.drawRegion(imageCursor, pos, p + 1,
                            13 * ix, 17 * iy, 13, 17);
                } else {
                    drawer.drawImage((t) ? backTile : backBitmap, pos, p);
                    drawer.setRotation(4);
                    drawer.drawRegion(imageCursor, pos, p,
                            13 * ix, 17 * iy, 13, 17);
                }
                drawer.setRotation(0);
                break;
        }
    }
    
    private void drawCenteredText2(String text, int extra, int width,
                                  int title) {
        // The x is chosen to centre a run of width title on the 240-wide board: title 100 gives x
        // 70.
        drawTextLine(text, (240 - title) / 2, extra, width, title);
    }
    
    private String getDisplayLabel() {
        return ((ruleFlags & 0x1000) == 0) ? "有り" : "表示無し";
    }
    
    /**
     * padLeftSpaces(7, 3) gives "  7". A string already cnt long or longer comes back unchanged,
     * and a minus sign counts toward the length.
     */
    private String padLeftSpaces(int num, int cnt) {
        String str = "" + num;
        int pad = cnt - str.length();
        while ((pad--) > 0) {
            str = " " + str;
        }
        return str;
    }
    
    private boolean hasMatchingTile(int flag) {
        int attr = flag & 0xfff;
        int count = 0;
        for (int loop = 0; loop < handSize3; loop++) {
            // Slot 1 of the hand is never compared.
            if (loop == 1)
                continue;
            if (toTileKind(handTiles2[loop]) == attr)
                count++;
        }
        return (count > 0);
    }
    
    private void buildMenuItems() {
        // frameTimer is reused here as the count of filled cursorCells entries. Outside the menu
        // the list is TP0 then TP3 to TP7, six entries. In the menu, TP1 or TP2 is added (both
        // need ruleFlags bit 0x400, and isMocoMode picks one) before TP3 to TP7, giving five or
        // six. cursorCells needs at least six slots.
        frameTimer = 0;
        if (!inMenu) {
            cursorCells[frameTimer++] = TP0;
        }
        if (inMenu && !isMocoMode && !doraEnabled && !gameOver2
                && ((ruleFlags & 0x400) != 0))
            cursorCells[frameTimer++] = TP1;
        if (inMenu && isMocoMode && ((ruleFlags & 0x400) != 0))
            cursorCells[frameTimer++] = TP2;
        cursorCells[frameTimer] = TP3;
        cursorCells[frameTimer + 1] = TP4;
        cursorCells[frameTimer + 2] = TP5;
        cursorCells[frameTimer + 3] = TP6;
        cursorCells[frameTimer + 4] = TP7;
        frameTimer = frameTimer + 5;
    }
    
    // Appends the codes for the basic conditions from handScore on and returns the next free index.
    private int buildFlags(int[] pattern, int[] iPara, int handScore) {
        // cursor holds one of the TP values, so at most one of 256 and 512 is added. The return
        // value is the index after the last code written.
        if (cursor == TP1) {
            pattern[handScore] = 256;
            handScore++;
        }
        if (cursor == TP2) {
            pattern[handScore] = 512;
            handScore++;
        }
        if (isAutoMode) {
            pattern[handScore] = 257;
            handScore++;
        }
        if (bonusEntryFlag) {
            pattern[handScore] = 265;
            handScore++;
        }
        if (remainingTiles == 0) {
            pattern[handScore] = 266;
            handScore++;
        }
        int barIdx = 0;
        // counts has six entries, one per pass. Their sum is stored in iPara beside code 258, and
        // nothing is added when the sum is zero.
        for (int loop = 0; loop < 5 + 1; loop++)
            barIdx = barIdx + countTiles(counts[loop]);
        if (barIdx != 0) {
            iPara[handScore] = barIdx;
            pattern[handScore] = 258;
            handScore++;
        }
        if ((active) && (disabled)) {
            pattern[handScore] = 0x2103;
            handScore++;
        }
        if (isHandAllowed()) {
            pattern[handScore] = 260;
            handScore++;
        }
        return handScore;
    }
    
    private void addBubble(int n, int type, int dir) {
        // dir 0 is the yes bubble and 1 the no bubble; dir also becomes the button id. The box
        // starts 4 px up and left of (n, type).
        String str = (dir == 0) ? "はい" : "いいえ";
        buttonX3[altTimer] = n - 4;
        buttonY4[altTimer] = type - 4;
        buttonLabels2[altTimer] = str;
        buttonHint[altTimer] = null;
        buttonW[altTimer] = painter.stringWidth(str)
                + 8 + getUnusedValue(8);
        buttonTextHeight[altTimer] = painter.getFontHeight();
        buttonH2[altTimer] = buttonTextHeight[altTimer]
                + 4 + getUnusedValue(4);
        buttonId[altTimer] = dir;
        // The yellow frame marks yes when confirmFlag is true and no when it is false.
        if ((confirmFlag && (dir == 0))
                || (!confirmFlag && (dir == 1))) {
            drawFilledRect(n - 5, type - 5, buttonW[altTimer] + 1,
                    buttonH2[altTimer] + 1, Color.rgb(0xff, 0xff, 0));
            drawFilledRect(n - 6, type - 6, buttonW[altTimer] + 3,
                    buttonH2[altTimer] + 3, Color.rgb(0xff, 0xff, 0));
        }
        // altTimer indexes the button arrays and advances only after its slot is filled.
        altTimer++;
        drawEntryById(dir, (findTileAt(choiceX[0], choiceY[0], false) == dir));
    }
    
    private void setupSurface(int width, int height) {
        android.util.Log.i("MyTrace", "createSurface is called!");
        android.util.Log.i("MyTrace", "width = " + width + " height = "
                + height + " Majan43.isAlwaysAd = " + Majan43.isAlwaysAd + " Majan43.isAdNoVisible = " + Majan43.isAdNoVisible);
        float h1;
        int x;
        int y;
        this.adWidth = 0;
        // These defaults hold in landscape. Portrait overrides adWidth and adHeightBase only when
        // doraEnabled or gameOver2 is set. this.adWidth is separate from Majan43.adWidth.
        this.adHeightBase = 128;
        this.boxTop = 100;
        this.cellWidth = 60;
        String modelName = Build.MODEL;
        // On this model the passed size is replaced by the size kept from the last layout.
        if (modelName.indexOf("Kindle Fire") >= 0) {
            width = (int) screenWidth;
            height = (int) screenHeight;
        }
        // The swap forces a portrait layout while inMenu is set and a landscape layout otherwise,
        // whatever the surface reports.
        if ((inMenu && (width > height)) || ((!inMenu) && (width < height))) {
            int temp = width;
            width = height;
            height = temp;
        }
        if (width < height) {
            int aspect = height * 100 / width;
            int y2;
            if ((Majan43.isAlwaysAd) && ((ruleFlags & 0x10) == 0)
                    && !Majan43.isAdNoVisible) {
                // Worked example at 1080x2340, where aspect is 216: y = adHeight + 23 +
                // (216-178)*2340/320 = adHeight + 23 + 277.
                y = Majan43.adHeight + height / 100;
                if (aspect >= 178) {
                    y = y + (aspect - 178) * height / 320;
                }
                height = height - y;
                y2 = y;
            } else {
                y2 = 0;
                y = 0;
            }
            // The portrait board is 240x368. At width 1080, fitHeight is 1656 and the scale is
            // 4.5. If it does not fit, the board is narrowed and centred with x.
            int fitHeight = width * 368 / 240;
            if (fitHeight <= height) {
                h1 = (float) width / 240.0F;
                boolean wideSet = (ruleFlags & 0x10) != 0 || Majan43.isAdNoVisible;
                // wideSet cannot be true after the ad branch ran, because that branch needs bit
                // 0x10 clear and isAdNoVisible false. Centring only happens with no ad strip.
                if ((height * 100 / width >= 168) && wideSet) {
                    y2 = (height - fitHeight) / 2;
                    height = height - y2;
                    y = y + y2;
                }
                x = 0;
            } else {
                int fitWidth = height * 240 / 368;
                x = (width - fitWidth) / 2;
                h1 = (float) fitWidth / 240.0F;
            }
            // Adding y2 back undoes whichever subtraction set it: the ad strip in the ad branch,
            // the top gap in the centring branch. The back buffer therefore always spans the full
            // portrait height, and only offsetY moves.
            height = height + y2;
            if (doraEnabled) {
                this.adWidth = 86;
                this.adHeightBase = 42;
            } else {
                if (gameOver2) {
                    this.adWidth = 64;
                    this.adHeightBase = 64;
                }
            }
            android.util.Log.i("MyTrace", "y = " + y + " adheight = " + y2 + " height = "
                    + height);
            marginX = 0;
            offsetY2 = this.adWidth;
            boardWidth = 240;
        } else {
            if (modelName.indexOf("Kindle Fire") >= 0) {
                height = height - 20;
            }
            // The landscape board is 400x240. At 1920x1080, fitWidth is 1800, x is 60 and the
            // scale is 4.5.
            int fitWidth = height * 400 / 240;
            if (fitWidth <= width) {
                h1 = (float) height / 240.0F;
                x = (width - fitWidth) / 2;
                y = 0;
            } else {
                int fitHeight = width * 240 / 400;
                y = (height - fitHeight) / 2;
                x = 0;
                h1 = (float) fitHeight / 240.0F;
            }
            marginX = 100;
            offsetY2 = 0;
            boardWidth = 400;
        }
        android.util.Log.i("MyTrace", "Majan43.adWidth = " + Majan43.adWidth
                + " Majan43.adHeight = " + Majan43.adHeight);
        android.util.Log.i("MyTrace", "x = " + x + " y = " + y + " width = "
                + width + " height = " + height);
        offsetX = x;
        offsetY = y;
        scale = h1;
        screenWidth = width;
        screenHeight = height;
        // painter is static, so every instance draws through the canvas created last.
        this.backBuffer = null;
        this.drawer = null;
        painter = null;
        this.backBuffer = GameImage.createImage(width, height);
        this.backBuffer.bitmap.eraseColor(Color.BLACK);
        painter = new GameCanvas(this.backBuffer, this.surfaceHolder,
                this.activity);
        this.drawer = painter;
        painter.setViewport(offsetX, offsetY, marginX, offsetY2,
                scale);
        android.util.Log.i("MyTrace", "andOrigX = " + offsetX + " andOrigY = " +
                offsetY + " andScreenX = " + marginX + " andScreenY = " +
                offsetY2);
        // running is volatile and written last, so a thread that sees it true also sees the new
        // painter, drawer and backBuffer.
        this.running = true;
    }
    
    private void drawSection(int id) {
        // Only ids 0 to 3 draw a row; any other id draws nothing.
        switch (id) {
            case 0:
                drawTileRow(meldTiles[0], 82, 148, 4, meldSizes[0]);
                break;
            case 1:
                drawTileRow(meldTiles[1], 166, 124, 8, meldSizes[1]);
                break;
            case 2:
                drawTileRow(meldTiles[2], 146, 59, 6, meldSizes[2]);
                break;
            case 3:
                drawTileRow(meldTiles[3], 57, 86, 7, meldSizes[3]);
                break;
        }
    }
    
    private void drawText(String text, int width, int height, int rows) {
        drawMultiline(wrapText(text, rows), width, height);
    }
    
    private String getTerminalLabel() {
        return ((deviceSettingMode == 0) ? "端末設定" : "しない");
    }
    
    private String padLeftZeros(int num, int cnt) {
        // padLeftZeros(7, 3) gives "007", with the same length rule as padLeftSpaces.
        String str = "" + num;
        int pad = cnt - str.length();
        while ((pad--) > 0) {
            str = "0" + str;
        }
        return str;
    }
    
    private boolean isTerminal(int remaining) {
        boolean endIndicator = false;
        // Any bit in 0xF00 makes the value terminal regardless of its number. Otherwise only the
        // numbers 1 and 9 are terminal.
        if ((remaining & 0xF00) != 0)
            endIndicator = true;
        else {
            int attr = remaining & 0xf;
            endIndicator = ((attr == 1) || (attr == 9));
        }
        return endIndicator;
    }
    
    private void initButtons(int x, int y) {
        int[] sp = getTileSpriteFlags(-1, x, y);
        this.bubbleActive = true;
        this.buttonX4 = sp[0] + x;
        this.buttonY5 = sp[1] + y;
        this.pagesTotal = scaleByPercent(88);
        this.nextSeat = scaleByPercent(88);
        // Mirrors the box on the 240-wide board, so buttonX4 20 becomes 126.
        if (this.inMenu && this.bonusEnabled) {
            this.buttonX4 = 240 - (this.buttonX4 + 94);
        }
        // The four items form a cross around (x, y): up and down at x+34, left and right at y+34.
        drawLabeledItem(0, 34 + x, y, 20, 38, true, "");
        drawLabeledItem(1, 34 + x, 50 + y, 20, 38, true, "");
        drawLabeledItem(2, x, 34 + y, 38, 26, true, "");
        drawLabeledItem(3, 50 + x, 34 + y, 38, 26, true, "");
    }
    
}
