package jp.ralrerel.majan43;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameCanvas painter;
    public static boolean isRunning;
    private boolean waitingInput;
    public int baseRule;
    private GameCanvas drawer;
    public int rule;
    private int buttonCount;
    private int messageTimer;
    private boolean repaintRequested;
    private int frameTick;
    private byte keyUp;
    private GameImage bufferImage;
    public int soundMode;
    private String messageText;
    private boolean vibrationOn;
    private int animationFrame;
    private byte keyDown;
    private Majan43 activity;
    public int viewMode;
    private boolean autoPlay;
    private byte keyLeft;
    private boolean skipAnimation;
    private boolean initialized;
    private byte keyRight;
    private int screenWidth;
    public int speedMode;
    private int pendingAction;
    private GameImage cursorImage;
    private int levelMode;
    private int touchMode;
    private int touchRight;
    private int roundNumber;
    private int waitFrames;
    private boolean demoMode;
    private int offsetX;
    private int extraButtonX;
    private int offsetY;
    private int extraButtonY;
    private int extraButtonWidth;
    private int hoverMenuItem;
    private int extraButtonHeight;
    private boolean extraButtonVisible;
    private boolean horizontal;
    private boolean menuDirty;
    private boolean dragLocked;
    private int selectX;
    private int selectY;
    private long lastTime;
    private boolean sideButtons;
    private long startTime;
    private int hoverTile;
    private boolean adWatched;
    private long pauseTime;
    private int gameMode;
    private int roundPhase;
    private boolean riichiDeclared;
    private boolean furiten;
    private boolean autoDraw;
    private long elapsedTime;
    private int roundWind;
    private boolean paused;
    private int wallRemaining;
    private boolean compactButtons;
    private int turnCount;
    private GameImage sheetImage;
    private int panelX;
    private int panelY;
    private int lastDiscard;
    private boolean riichiAllowed;
    private int patternCount;
    private int meldCount;
    private boolean soundOn;
    private int score;
    private boolean panelVisible;
    private boolean touchActive;
    private boolean touchReleased;
    private int winner;
    private int dealerSeat;
    private int currentPlayer;
    private boolean running;
    private int[] rankCounts = new int[6];
    private int[] touchPoint = new int[2];
    private int[][] rankingScores;
    private int gameState;
    private int[][] hands;
    private int[] handSizes;
    private int[] handValues;
    private int[] yakuCounts;
    private int[] playerScores;
    final String[] tileNames;
    final String[] yakuNames;
    private boolean[] seatFlags;
    private int[] thresholds;
    private int[] levelRecords;
    private boolean[] pointerDown;
    private boolean[] pointerCaptured;
    private int[] pressedButton;
    private int[] pressSound;
    private int[] seatWinds;
    int[] doraTiles;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] buttonIds;
    private boolean[] buttonEnabled;
    private int[] discardCounts;
    private int[] riverTiles;
    private int[] statistics;
    private long[] timeRecords;
    private int[] waitPatterns;
    private int[] meldData;

    /**
     * Scales a loss "delta" around "base" by a factor of at most 250 and at least 30 percent. The
     * dealer's rate is 90 and everyone else's is 100. With an empty wall the factor starts from
     * 250 instead. For example, a non-dealer with base 100, handValues 100, 34 tiles left and
     * delta -50 clamped to -35 gets factor 120 and a result of 100 + 42 = 142.
     */
    private int weightedValue(int base, int delta, boolean clampLoss) {
        int player = this.currentPlayer;
        int rate = player == dealerSeat ? 90 : 100;
        if (clampLoss && delta <= -35) {
            delta = -35;
        }
        int remaining = this.wallRemaining;
        int factor = 250;
        // A larger wall with handValues above base lowers the factor, and a wall under 34 tiles
        // raises it by 1.5 per missing tile.
        int computed = (remaining <= 0 ? 250 : rate) + (120 - base) - (handValues[player] - base) * remaining / 69 + (34 - remaining) * 3 / 2;
        if (computed < 250) {
            factor = computed;
        }
        return base - delta * (factor <= 30 ? 30 : factor) / 100;
    }

    /**
     * Decides whether the current player takes a meld. Three or more meldData entries carrying the
     * 0x10000 flag always refuse. In meld entries the low 12 bits are the tile, the low 4 bits its
     * number, and bits 0x100000, 0x200000 and 0x400000 mark the pair, edge and closed shapes.
     */
    private boolean shouldMeld(int[] meld, int type, int skipIndex) {
        int flagged = 0;
        for (int k = 0; k < meldCount; k++) {
            if ((meldData[k] & 0x10000) != 0) {
                flagged++;
            }
        }
        if (flagged >= 3) {
            return false;
        }
        int doraCount = 0;
        int allSimple = 1;
        for (int k = 0; k < 14; k++) {
            if (k != skipIndex) {
                if (isYaochu(hands[currentPlayer][k])) {
                    allSimple = 0;
                }
                if (isDora(hands[currentPlayer][k])) {
                    doraCount++;
                }
            }
        }
        int yakuhai = countYakuhai(currentPlayer);
        int plainType;
        if (type != 0 && type != 6) {
            plainType = 0;
        } else {
            plainType = 1;
        }
        int pairWait;
        if (type == 2 && (meld[0] & 0x100000) != 0 && (meld[1] & 0x100000) != 0) {
            pairWait = 1;
        } else {
            pairWait = 0;
        }
        int edgeWait;
        int closedWait;
        if (type == 2) {
            int second = meld[1];
            if ((second & 0x200000) != 0) {
                edgeWait = 1;
            } else {
                edgeWait = 0;
            }
            if ((second & 0x400000) != 0) {
                closedWait = 1;
            } else {
                closedWait = 0;
            }
        } else {
            closedWait = 0;
            edgeWait = 0;
        }
        int target;
        findSingle: {
            if (type == 6) {
                // look for a tile held only once in the hand
                for (int k = 0; k < 14; k++) {
                    if (k != skipIndex) {
                        int[] hand = hands[currentPlayer];
                        if (countTile(hand, hand[k], 14) == 1) {
                            target = hands[currentPlayer][k];
                            break findSingle;
                        }
                    }
                }
            }
            target = -1;
        }
        int pairTile;
        if (pairWait != 0) {
            int second = meld[1];
            pairTile = second & 0xfff;
            target = second & 0xfff;
        } else {
            pairTile = -1;
        }
        if (edgeWait != 0) {
            int second = meld[1];
            int tile = second & 0xfff;
            // For an edge shape the missing tile is tile+2 when the number is 1, otherwise tile-1.
            target = (second & 0xf) == 1 ? tile + 2 : tile - 1;
        }
        // A closed shape waits on its middle tile, tile+1, which takes precedence over any target
        // found above.
        if (wantsTile(closedWait != 0 ? (meld[1] & 0xfff) + 1 : target, skipIndex)) {
            return true;
        }
        if (wantsTile(pairTile, skipIndex)) {
            return true;
        }
        // Type 6 only melds for a wanted tile, so it never reaches the random checks.
        if (type == 6) {
            return false;
        }
        if (allSimple == 0 && yakuhai == 0) {
            if (plainType != 0) {
                return false;
            }
            int remaining = this.wallRemaining;
            // Plain hands hold pair and closed shapes while the wall exceeds 26 plus 4 per dora
            // (34 tiles with 2 dora). They hold edge shapes while it exceeds 34 plus 8 per dora
            // (50 with 2 dora).
            int limit = doraCount * 4 + 26;
            if (remaining > limit && (meld[0] & 0x100000) != 0 && (meld[1] & 0x100000) != 0) {
                return false;
            }
            if (remaining > doraCount * 8 + 34 && edgeWait != 0) {
                return false;
            }
            if (remaining > limit && closedWait != 0) {
                return false;
            }
        } else {
            if (plainType != 0) {
                return false;
            }
            if (pairWait != 0) {
                return false;
            }
            if (edgeWait != 0) {
                return false;
            }
            if (closedWait != 0) {
                return false;
            }
        }
        // With two of dora, allSimple and yakuhai the meld happens 75% of the time, and with three
        // or more only 25%.
        if (allSimple != 0 || yakuhai > 0) {
            if (doraCount + allSimple + yakuhai >= 3) {
                return random(100) < 25;
            }
            if (doraCount + allSimple + yakuhai == 2) {
                return random(100) < 75;
            }
        }
        return true;
    }

    /**
     * The write order defines the config layout: rule, sound, view, speed, level, touch, then
     * three threshold/record pairs, the name, 15 longs and 50 ints. The reader must match it
     * exactly.
     */
    private void saveConfig() {
        try {
            int index = 0;
            DataOutputStream stream = Storage.openOutput("config", 0);
            int sound = soundMode;
            int current = rule;
            int base = baseRule;
            stream.writeInt(current == base ? base : current);
            stream.writeInt(sound);
            stream.writeInt(viewMode);
            stream.writeInt(speedMode);
            stream.writeInt(levelMode);
            stream.writeInt(touchMode);
            for (int k = 0; k < 3; k++) {
                stream.writeInt(thresholds[k]);
                stream.writeInt(levelRecords[k]);
            }
            stream.writeUTF(getPlayerName());
            for (int k = 0; k < 15; k++) {
                stream.writeLong(timeRecords[k]);
            }
            for (; index < 50; index++) {
                stream.writeInt(statistics[index]);
            }
            stream.close();
            // Commit runs only after every field has been written. Any exception skips it without
            // notice.
            Storage.commit();
        } catch (Exception e) {}
    }

    /**
     * Nothing happens unless this pointer is down. Leaving a button redraws it unpressed in a
     * partial frame and plays its release sounds before the new button is pressed.
     */
    private void updateHover(int x, int y, int pointer) {
        if (!pointerDown[pointer]) {
            return;
        }
        if (!checkSlide(x, y, pointer)) {
            int button = findButton(x, y, pointer);
            if (button != -1) {
                int pressed = pressedButton[pointer];
                if (button != pressed) {
                    if (pressed != -1) {
                        painter.beginPartial();
                        drawButton(pressedButton[pointer], false);
                        painter.endPartial();
                        playReleaseSound(pressedButton[pointer]);
                        playSound(pressSound[pointer]);
                    }
                    pressButton(x, y, pointer);
                }
            } else if (pressedButton[pointer] != -1) {
                painter.beginPartial();
                drawButton(pressedButton[pointer], false);
                painter.endPartial();
                playReleaseSound(pressedButton[pointer]);
                playSound(pressSound[pointer]);
                pressedButton[pointer] = -1;
            }
        }
        // Menu and hand-tile hover are tracked for the first pointer only.
        if (pointer != 0) {
            return;
        }
        int item = menuItemAt(x, y);
        if (item != -1) {
            if (item != hoverMenuItem) {
                pressButton(x, y, 0);
            }
        } else if (hoverMenuItem != -1) {
            menuDirty = true;
            hoverMenuItem = -1;
        }
        int tileIndex = tileAt(x, y, true);
        if (tileIndex != -1) {
            int hovered = this.hoverTile;
            if (tileIndex != hovered) {
                if (hovered != -1) {
                    painter.beginPartial();
                    drawHandTile(this.hoverTile, false);
                    painter.endPartial();
                }
                pressButton(x, y, 0);
            }
        } else if (this.hoverTile != -1) {
            painter.beginPartial();
            drawHandTile(this.hoverTile, false);
            painter.endPartial();
            this.hoverTile = -1;
        }
    }

    private boolean checkCancel(int x, int y, boolean released) {
        if (!released) {
            return false;
        }
        int state = gameState;
        // Only states 106 and 111 take a release as cancel. The touch is consumed even when no
        // action is pending.
        if (state != 106 && state != 111) {
            return false;
        }
        if (pendingAction != -1) {
            pushKey(1);
        }
        return true;
    }

    private void showDialog(String text, int width) {
        // Centred in a 240-unit square with 12 units of padding each side. Every line break adds
        // 14 to the height, so a text with two breaks is 41 high and starts at top 99.
        int left = (240 - width) / 2;
        int textWidth = width - 24;
        int height = countChar(wrapText(text, textWidth), '\n') * 14 + 13;
        int top = (240 - height) / 2;
        drawBox(left, top, width, height);
        drawCenteredText(wrapText(text, textWidth), top + 8);
    }

    private void drawCursor(int direction) {
        // Directions 0 to 3 map to bottom, right, top and left positions. Any other value draws
        // nothing.
        switch (direction) {
            case 0:
                drawVerticalCursor(108, 141);
                break;
            case 1:
                drawHorizontalCursor(159, 102);
                break;
            case 2:
                drawVerticalCursor(108, 81);
                break;
            case 3:
                drawHorizontalCursor(77, 102);
                break;
            default:
                break;
        }
    }

    private void showRewardedAd() {
        Majan43 majan = activity;
        majan.adLoaded = false;
        majan.adFailed = false;
        majan.adRequested = true;
        painter.beginFrame();
        painter.setFontSize(12);
        showMessage("\u52d5\u753b\u53d6\u5f97\u4e2d\u2026");
        painter.endFrame();
        Majan43 current;
        boolean loaded;
        // Blocks this thread until the activity sets adLoaded or adFailed. The flags are cleared
        // first so a previous result is not taken for this request.
        while (true) {
            current = activity;
            loaded = current.adLoaded;
            if (loaded || current.adFailed) {
                break;
            }
            sleep(30);
        }
        if (loaded && !current.adFailed) {
            painter.beginFrame();
            showMessage("\u52d5\u753b\u6e96\u5099\u304c\u3067\u304d\u307e\u3057\u305f\n\u30bf\u30c3\u30c1\u3067\u52d5\u753b\u8996\u8074\u958b\u59cb");
            painter.endFrame();
            // Waits until pollTouch returns 0 before the ad is started.
            while (pollTouch() != 0) {
                sleep(15);
            }
            // adWatched is set before the ad plays, even if it later fails.
            adWatched = true;
            activity.adShowing = true;
            // Blocks again until the activity clears adShowing or reports failure.
            while (true) {
                Majan43 showing = activity;
                if (!showing.adShowing || showing.adFailed) {
                    return;
                }
                sleep(30);
            }
        }
        painter.beginFrame();
        showMessage("\u52d5\u753b\u53d6\u5f97\u304c\u3067\u304d\u307e\u305b\u3093\n\u901a\u4fe1\u74b0\u5883\u7b49\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\n\u307e\u305f\u306f\u8868\u793a\u3067\u304d\u308b\u5e83\u544a\u304c\u3042\u308a\u307e\u305b\u3093");
        painter.endFrame();
        waitForTouch();
    }

    private int hitTest(int x, int y, int pointer) {
        // The extra button is tested first, on raw coordinates without offsetX/offsetY, so it wins
        // over any button beneath it.
        if (extraButtonVisible) {
            int left = extraButtonX;
            int right = left + extraButtonWidth;
            int top = extraButtonY;
            if (inRect(left, right, top, top + extraButtonHeight, x, y)) {
                return 7;
            }
        }
        int touchX = x + offsetX;
        int touchY = y + offsetY;
        if (panelVisible) {
            int panelLeft = this.panelX;
            int panelMid = panelLeft + scale(47);
            int panelTop = panelY - scale(20);
            int panelBase = panelY - scale(20);
            if (inRect(panelLeft, panelMid, panelTop, scale(134) + panelBase, touchX, touchY) && buttonEnabled[2]) {
                return 2;
            }
            int leftBase = this.panelX;
            int secondLeft = scale(47) + leftBase;
            int rightBase = this.panelX;
            int secondRight = scale(96) + rightBase;
            int secondTop = panelY - scale(20);
            int secondBase = panelY - scale(20);
            if (inRect(secondLeft, secondRight, secondTop, scale(134) + secondBase, touchX, touchY) && buttonEnabled[3]) {
                return 3;
            }
        }
        // Once a drag zone has matched, dragLocked stays set and the normal button rectangles are
        // skipped, so a sliding finger keeps its button.
        if (!dragLocked) {
            for (int k = 0; k < buttonCount; k++) {
                int id = buttonIds[k];
                int topPad = -2;
                // Button 1 gets 2 units more at the top and button 0 loses 2 at the bottom; all
                // others get 8 extra below, or 2 for ids 21 to 30 in portrait.
                int bottomPad = id == 0 ? -2 : 8;
                if (id != 1) {
                    topPad = 0;
                }
                boolean horiz = horizontal;
                if (!horiz && 21 <= id && id <= 30) {
                    bottomPad = 2;
                }
                int rightPad;
                if (!horiz) {
                    rightPad = id == 11 ? 8 : 0;
                    // Past x 200 in portrait, buttons get a wider right margin of 24, or 6 for ids
                    // 5 and 6 in compact layout.
                    if (200 < touchX) {
                        rightPad = compactButtons && (id == 5 || id == 6) ? 6 : 24;
                    }
                } else {
                    rightPad = 0;
                }
                int left = buttonX[k];
                int right = buttonWidth[k] + left;
                if (inRect(left, scale(rightPad) + right, buttonY[k] + scale(topPad), buttonY[k] + buttonHeight[k] + scale(bottomPad), touchX, touchY) && buttonEnabled[k]) {
                    return buttonIds[k];
                }
            }
        }
        for (int k = 0; k < buttonCount; k++) {
            int id = buttonIds[k];
            boolean draggable;
            switch (id) {
                case 4:
                    draggable = !horizontal;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    if (!horizontal && buttonY[k] >= buttonBaseY(id) + 88) {
                        draggable = true;
                        break;
                    }
                    draggable = false;
                    break;
                case 11:
                case 12:
                    draggable = true;
                    break;
                default:
                    draggable = false;
                    break;
            }
            // A captured pointer may only re-hit the button it is already pressing, so a second
            // finger cannot steal a drag.
            if (draggable && (!pointerCaptured[pointer] || pointerDown[pointer] && id == pressedButton[pointer])) {
                int left = buttonX[k];
                int baseRight = buttonWidth[k] + left;
                int top = buttonY[k];
                int bottom = buttonHeight[k] + top;
                int right;
                // Drag zones reach past the board. In portrait a left-side button extends to the
                // screen's left edge and a right-side one to screenWidth plus a margin.
                if (horizontal) {
                    left -= 32;
                    right = baseRight + 32;
                    top -= 32;
                    bottom += 32;
                } else if (left < 200) {
                    left = -scale(32);
                    right = offsetX;
                    top -= scale(16);
                    bottom += scale(32);
                } else {
                    top -= scale(16);
                    bottom += scale(32);
                    left = offsetX + 240;
                    right = screenWidth + scale(32);
                }
                if (inRect(left, right, top, bottom, touchX, touchY) && buttonEnabled[k]) {
                    dragLocked = true;
                    return buttonIds[k];
                }
            }
        }
        // Enlarged fallback zones are only reached when nothing tighter matched, so they never
        // override an exact hit.
        if (sideButtons) {
            scale(32);
            int reach = scale(26);
            if (!horizontal && !Majan43.wideScreen) {
                int right2 = buttonX[2] + 20;
                int top2 = buttonY[2];
                if (inRect(-8, right2, top2 - 8, top2 + buttonHeight[2] + 8, touchX, touchY) && buttonEnabled[2]) {
                    return 2;
                }
                int left3 = buttonX[3] + buttonWidth[3] - 20;
                int right3 = touchRight;
                int top3 = buttonY[3];
                if (inRect(left3, right3, top3 - 8, top3 + buttonHeight[3] + 8, touchX, touchY) && buttonEnabled[3]) {
                    return 3;
                }
            } else {
                int left2 = buttonX[2];
                int top2 = buttonY[2];
                if (inRect(left2 - 4, left2 + 20, top2 - 8, top2 + buttonHeight[2] + 8, touchX, touchY) && buttonEnabled[2]) {
                    return 2;
                }
                int left3 = buttonX[3];
                int width3 = buttonWidth[3];
                int top3 = buttonY[3];
                if (inRect(left3 + width3 - 20, left3 + width3 + 4, top3 - 8, top3 + buttonHeight[3] + 8, touchX, touchY) && buttonEnabled[3]) {
                    return 3;
                }
            }
            int left0 = buttonX[0];
            int right0 = left0 + buttonWidth[0] + 8;
            int top0 = buttonY[0];
            if (inRect(left0 - 8, right0, top0, top0 + 20, touchX, touchY) && buttonEnabled[0]) {
                return 0;
            }
            int left1 = buttonX[1];
            int right1 = left1 + buttonWidth[1] + 8;
            int top1 = buttonY[1];
            int height1 = buttonHeight[1];
            if (inRect(left1 - 8, right1, top1 + height1 - 20, top1 + height1, touchX, touchY) && buttonEnabled[1]) {
                return 1;
            }
            int upperTop = horizontal ? 240 : buttonY[0] - scale(26);
            int wideLeft0 = buttonX[0];
            if (inRect(wideLeft0 - 24, wideLeft0 + buttonWidth[0] + 24, upperTop, buttonY[0] + reach, touchX, touchY) && buttonEnabled[0]) {
                return 0;
            }
            int wideLeft1 = buttonX[1];
            int wideRight1 = wideLeft1 + buttonWidth[1] + 24;
            int wideTop1 = buttonY[1];
            int wideHeight1 = buttonHeight[1];
            if (inRect(wideLeft1 - 24, wideRight1, wideTop1 + wideHeight1 - reach, wideTop1 + wideHeight1 + 32, touchX, touchY) && buttonEnabled[1]) {
                return 1;
            }
            int leftBase = this.panelX;
            int panelLeft = scale(40) + leftBase;
            int rightBase = this.panelX;
            int panelRight = scale(96) + rightBase;
            int panelTop = panelY - scale(20);
            int panelBase = panelY - scale(20);
            if (inRect(panelLeft, panelRight, panelTop, scale(134) + panelBase, touchX, touchY) && buttonEnabled[3]) {
                return 3;
            }
        }
        return -1;
    }

    // subtracts a threshold interpolated between the three stored levels
    private int levelAdjusted(int value) {
        int offset;
        // The offset is continuous at 40, 120 and 200. For example, with thresholds 10 and 30, a
        // value of 80 uses an offset of 20 and yields 60.
        if (value < 40) {
            offset = thresholds[0];
        } else if (value < 120) {
            offset = (thresholds[1] * (value - 40) + thresholds[0] * (120 - value)) / 80;
        } else if (value >= 200) {
            offset = thresholds[2];
        } else {
            offset = (thresholds[1] * (200 - value) + thresholds[2] * (value - 120)) / 80;
        }
        return value - offset;
    }

    private boolean shouldChi(int player, int tile) {
        if (isComplete(hands[player], handSizes[player] - 1)) {
            return false;
        }
        int suit = flushSuit(player);
        analyzeHand(hands[player], handSizes[player], true, false);
        if (isTenpai(player)) {
            return false;
        }
        int value = handValues[player];
        // A strong full hand is kept closed while more than 24 tiles remain.
        if (value > 140 && handSizes[player] == 14 && wallRemaining > 24) {
            return false;
        }
        if (value < 110) {
            return false;
        }
        if (suit > 0) {
            // The second pass runs only when the first pass saw exactly one pattern, re-analysing
            // the hand with the last flag set. Any other count ends the check.
            for (int pass = 0; pass < 2; pass++) {
                int k = 0;
                int count;
                while (true) {
                    count = this.patternCount;
                    if (k >= count) {
                        break;
                    }
                    int pattern = waitPatterns[k];
                    if (suit == (pattern & 0xf0)) {
                        // Edge and closed shapes are called only under 54 tiles left, and
                        // two-sided shapes only under 40. Two-sided shapes accept either tile-1 or
                        // tile+2.
                        if ((pattern & 0x200000) != 0 && wallRemaining < 54) {
                            int number = pattern & 0xf;
                            if (number != 1) {
                                if (number == 8 && (pattern & 0xfff) - 1 == tile) {
                                    return true;
                                }
                            } else if ((pattern & 0xfff) + 2 == tile) {
                                return true;
                            }
                        } else if ((pattern & 0x400000) != 0 && wallRemaining < 54) {
                            if ((pattern & 0xfff) + 1 == tile) {
                                return true;
                            }
                        } else if ((pattern & 0x800000) != 0 && wallRemaining < 40 && ((pattern & 0xfff) - 1 == tile || (pattern & 0xfff) + 2 == tile)) {
                            return true;
                        }
                    }
                    k++;
                }
                if (pass != 0 || count != 1) {
                    return false;
                }
                analyzeHand(hands[player], handSizes[player], true, true);
            }
            return false;
        }
        // Without a flush suit, chi needs at least one yaku, and edge and closed shapes are then
        // taken at any wall count.
        if (yakuCounts[player] > 0) {
            for (int pass = 0; pass < 2; pass++) {
                int k = 0;
                int count;
                while (true) {
                    count = this.patternCount;
                    if (k >= count) {
                        break;
                    }
                    int pattern = waitPatterns[k];
                    if ((pattern & 0x200000) != 0) {
                        int number = pattern & 0xf;
                        if (number != 1) {
                            if (number == 8 && (pattern & 0xfff) - 1 == tile) {
                                return true;
                            }
                        } else if ((pattern & 0xfff) + 2 == tile) {
                            return true;
                        }
                    } else if ((pattern & 0x400000) != 0) {
                        if ((pattern & 0xfff) + 1 == tile) {
                            return true;
                        }
                    } else if ((pattern & 0x800000) != 0 && wallRemaining < 40 && ((pattern & 0xfff) - 1 == tile || (pattern & 0xfff) + 2 == tile)) {
                        return true;
                    }
                    k++;
                }
                if (pass != 0 || count != 1) {
                    return false;
                }
                analyzeHand(hands[player], handSizes[player], true, true);
            }
        }
        return false;
    }

    // inserts the score into the ranking table and returns its rank (0 if not ranked)
    private int saveRanking(int newScore, int table) {
        // Each table occupies 48 bytes after a 4-byte header, and its ten ints fill the first 40.
        // Table 1 starts at byte 52.
        int offset = table * 48 + 4;
        DataOutputStream stream;
        try {
            stream = Storage.openOutput("0", offset);
        } catch (Exception e) {
            // If the ranking file cannot be opened, nothing is written and the result reads as
            // unranked.
            return 0;
        }
        int rank = 0;
        try {
            boolean inserted = false;
            int source = 0;
            for (int index = 0; index < 10; index++) {
                int[] scores = rankingScores[table];
                // A tie is placed above the existing score. Once inserted, the source index lags
                // one behind, so the old lowest score drops off the end.
                if (newScore >= scores[index] && !inserted) {
                    stream.writeInt(newScore);
                    rank = index + 1;
                    inserted = true;
                } else {
                    stream.writeInt(scores[source]);
                    source++;
                }
            }
            stream.close();
            Storage.commit();
            // Scores are reloaded from storage so the in-memory table matches what was committed.
            DataInputStream input = Storage.openInput("0", offset);
            for (int index = 0; index < 10; index++) {
                rankingScores[table][index] = input.readInt();
            }
            input.close();
            return rank;
        } catch (Exception e) {
            // The rank is still returned if the re-read fails after a successful write.
            return rank;
        }
    }

    private void playReleaseSound(int id) {
        // Ids 31 and 33 share sound 4, and ids 32 and 34 share sound 5. Other ids are silent.
        switch (id) {
            case 31:
            case 33:
                playSound(4);
                break;
            case 32:
            case 34:
                playSound(5);
                break;
            default:
                break;
        }
    }

    private boolean handleFling(int action, float velocityX, float velocityY, int pointer) {
        return false;
    }

    private void drawMenu(String[] labels, int x, int y, int selected, boolean[] enabled) {
        drawMenuAt(labels, x, y, selected, enabled, 0);
    }

    private void drawHorizontalCursor(int x, int y) {
        // Draws the 5 by 23 region at column 45 of the cursor image.
        drawer.drawRegion(cursorImage, x, y, 45, 0, 5, 23);
    }

    private boolean dispatchTouch(int action, int index, int count, float[] xs, float[] ys) {
        // Events are handled under SyncLock.lock. When the painter is locked the event is dropped
        // and false is returned.
        synchronized (SyncLock.lock) {
            boolean busy = painter.isLocked();
            int pointer = 0;
            if (!busy) {
                if (action != 0) {
                    if (action != 1) {
                        // A move reports every pointer, while down and up act only on the pointer
                        // at index.
                        if (action == 2) {
                            for (; pointer < count; pointer++) {
                                onTouchMove((int) xs[pointer], (int) ys[pointer], pointer);
                            }
                        }
                    } else {
                        onTouchUp((int) xs[index], (int) ys[index], index);
                    }
                } else {
                    onTouchDown((int) xs[index], (int) ys[index], index);
                }
                return true;
            }
        }
        return false;
    }

    private int[] buttonOffset(int id, int position, int pointer) {
        // A fresh array is returned each call, so callers may modify it. Only ids 7 to 10 at
        // positions 4 or 52 in portrait get a 6-unit downward shift.
        int[] offset = new int[2];
        if (id == -1) {
            return offset;
        }
        if (Majan43.offsetButtons && !horizontal) {
            switch (id) {
                case 7:
                case 8:
                case 9:
                case 10:
                    if (position != 4 && position != 52) {
                        break;
                    }
                    offset[1] = 6;
                    break;
                default:
                    break;
            }
        }
        return offset;
    }
}
