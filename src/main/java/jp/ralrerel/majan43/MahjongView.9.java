package jp.ralrerel.majan43;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Main view for the Majan43 game: handles the surface, game logic and menus.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static GameCanvas painter;
    private GameImage narrowPairButtonImage;
    private boolean paused;
    private GameImage toggleButtonImage;
    private Random random;
    private GameImage button13Image;
    private GameImage numberButtonImage;
    private float scaleY;
    private long countdownStart;
    public int currentRevision;
    private int winningTile;
    private GameCanvas drawer;
    public int savedRevision;
    private int labelCount;
    private int handSize;
    public int ruleFlags;
    public int optionFlags;
    private int offsetX;
    private boolean hintShown;
    private int offsetY;
    private int layoutWidth;
    public int launchCount;
    private boolean connecting;
    private int lastLaunchDay;
    private GameImage backgroundImage;
    private int bannerWidth;
    private int promptCounter;
    private boolean promptPending;
    private int viewLeft;
    private int messageBoxX;
    private int viewTop;
    private int messageBoxY;
    private float screenWidth;
    private int messageBoxWidth;
    private float screenHeight;
    private int messageBoxHeight;
    private float scale;
    private boolean messageBoxVisible;
    private boolean wideLayout;
    private boolean endButtonShown;
    private boolean autoPlay;
    private boolean buttonsFlipped;
    private boolean keepScreenOn;
    private boolean dialogOpen;
    private boolean fireHeld;
    private GameImage splashImage;
    private String statusText;
    private boolean animating;
    private boolean altPairButton;
    private boolean drawPending;
    private long lastFrameTime;
    private int touchedIndex;
    private int eventCount;
    private GameImage panelImage;
    private boolean dirty;
    private boolean smallPairButtons;
    private boolean discardAllowed;
    private boolean bonusEnabled;
    private int scrollOffset;
    private boolean clearScreen;
    private GameImage overlayImage;
    private boolean canPon;
    private boolean canChi;
    private boolean canRon;
    private boolean canHora;
    private boolean claimPending;
    private boolean endRequested;
    private boolean debugMode;
    private boolean compactLayout;
    private int touchStartY;
    private boolean winDeclined;
    private boolean exitRequested;
    private int scrollDelta;
    private int frameCounter;
    private int tickCount;
    private boolean inMenu;
    private boolean isFlipped;
    private boolean doubleDraw;
    private long lastTapTime;
    private int pressedIndex;
    private int remainingWallTiles;
    private boolean menuLocked;
    private boolean restrictedMode;
    private boolean swapFirstButtons;
    private int level;
    private byte cpuSpeed;
    private boolean swapMiddleButtons;
    private boolean autoStart;
    private GameImage wideButtonImage0;
    private int turnCount;
    private GameImage wideButtonImage1;
    private int dealerIndex;
    private GameImage wideButtonImage2;
    private int[] handTiles;
    private int actionTarget;
    private GameImage wideButtonImage3;
    private boolean quitPending;
    private GameImage pairButtonImage;
    private int selfAction;
    private boolean swapLastButtons;
    private GameImage altPairButtonImage;
    private int roundNumber;
    private GameImage smallButtonImage;
    private int selectedSlot;
    private GameImage wideButtonImage4;
    private boolean dragging;
    private int kanTile;
    private int menuCursor;
    private int actionIndex;
    private GameImage extraButtonImage;
    private int gameMode;
    private int dealerSeat;
    private GameImage buttonImage0;
    private GameImage buttonImage1;
    private GameImage buttonImage2;
    private GameImage buttonImage3;
    private String indentText = "\u3000\u3000";
    private int[] playerStates = new int[4];
    private int[] scoreTable;
    private int gameState;
    private int[] doraTiles;
    private int[][] hands;
    private int[] discardPool;
    private int[] discardRiver;
    private int[] wallTiles;
    private int[] handCounts;
    private int[][] melds;
    private int[][] kanCandidates;
    private int[] meldCounts;
    private boolean[] riichiFlags;
    private boolean[] furitenFlags;
    private int[] scores;
    final String[] continueLabels;
    private int[] candidateTiles;
    private int[] labelX;
    private int[] labelY;
    private int[] labelWidth;
    private int[] labelHeight;
    private int[] baseX;
    private int[] baseY;
    private int[] baseWidth;
    private int[] baseHeight;
    private int[] labelIds;
    private boolean[] labelEnabled;
    private StringBuffer[] labelTexts;
    private int[] menuItems;
    private int[] optionIds;
    private int[] rewardCounts;
    private long[] rewardExpiry;
    private int[] rewardLimitHours;
    private int[] buttonIds;
    private boolean[] buttonEnabled;
    private int[] buttonState;

    // Returns 0 when the hand is not thirteen orphans, 2 when its pair is the winning tile, else 1.
    private int checkThirteenOrphans() {
        // The hand must be sorted so that the two copies of the pair sit side by side; this value
        // only marks that no pair has been seen yet and is never a real tile.
        int pairTile = 8388608;
        int expected = 0;
        int matched = 0;
        for (int pos = 0; pos < 14; pos++) {
            if (pos < 13) {
                int[] handTiles = this.handTiles;
                int tile = handTiles[pos];
                int next = pos + 1;
                // On a match the pair is recorded and pos jumps onto the second copy, so that copy
                // is checked once against the next expected code. For example, a pair at positions
                // 3 and 4 makes position 4 the fourth distinct tile checked. A second pair returns
                // 0.
                if (tile == handTiles[next]) {
                    if (pairTile != 8388608) {
                        return 0;
                    }
                    pairTile = tile;
                    pos = next;
                }
            }
            int tile = this.handTiles[pos];
            // expected counts distinct tiles, so the thirteen codes must appear in exactly this
            // ascending order. Any gap or out-of-order tile fails at once.
            switch (expected) {
                case 0:
                    if (tile == 17) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 1:
                    if (tile == 25) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 2:
                    if (tile == 33) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 3:
                    if (tile == 41) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 4:
                    if (tile == 49) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 5:
                    if (tile == 57) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 6:
                    if (tile == 778) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 7:
                    if (tile == 1035) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 8:
                    if (tile == 1292) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 9:
                    if (tile == 1549) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 10:
                    if (tile == 1806) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 11:
                    if (tile == 2063) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 12:
                    if (tile == 2304) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                default:
                    break;
            }
            if (matched == 0) {
                return 0;
            }
            expected++;
        }
        // A return of 2 leads checkThirteenOrphansWin to record 11011 instead of 10754.
        if (pairTile == winningTile) {
            return 2;
        }
        return 1;
    }

    private void startGame() {
        setSetting(0, 100, true);
        setSetting(1, 50, true);
        // The settings are applied before the round reset that follows.
        resetRound(false);
        // A speed of 0 or below counts as unset and falls back to 3. A stored positive value is
        // kept.
        if (cpuSpeed <= 0) {
            cpuSpeed = 3;
        }
        random = new Random();
        gameState = -2;
        drawer.setScene(12);
    }

    private int translateKey(int key) {
        // The remap for keys 7 and 20 applies only in state -4. All other keys go through
        // keyAction.
        if (gameState == -4) {
            if (key == 7) {
                return 1;
            }
            if (key == 20) {
                return 6;
            }
        }
        return keyAction(key);
    }

    // Returns true when the label's visible text or state changed.
    private boolean setLabelText(int id, String text) {
        boolean changed = false;
        // Null text and unknown ids are ignored and report no change.
        if (text == null) {
            return false;
        }
        int slot = findLabel(id);
        if (slot < 0) {
            return false;
        }
        if (!text.equals("")) {
            // Change is judged before the label is updated. A shown label counts as changed only
            // when its text differs or it was hidden.
            if (!labelEnabled[slot] || !text.equals(labelTexts[slot].toString())) {
                changed = true;
            }
            setLabelEnabled(id, true);
            updateLabelText(id, text);
        } else {
            // An empty string hides the label and reports a change only if it had been visible.
            changed = labelEnabled[slot];
            setLabelEnabled(id, false);
        }
        return changed;
    }

    private void checkSevenPairs() {
        int[] yaku = new int[14];
        int[] yakuValues = new int[14];
        for (int pos = 0; pos < 14; pos += 2) {
            int[] handTiles = this.handTiles;
            int first = handTiles[pos];
            int second = handTiles[pos + 1];
            if (first != second) {
                return;
            }
            // A pair may not equal the first tile of the next pair, so four of a kind never counts
            // as two pairs. pos <= 10 keeps pos + 2 inside the 14 tiles.
            if (pos <= 10 && second == handTiles[pos + 2]) {
                return;
            }
        }
        // A yakuman hand is shown alone, and the regular list is never built.
        if (findYakuman(yaku, 0) > 0) {
            showYakuman(yaku);
            return;
        }
        // Entries are appended after those from collectYaku. For example, count 3 puts 522 at
        // index 3, 519 at index 4 when riichi, and the blessing or haitei entry at index 5, or at
        // 4 without riichi. The hand has 14 slots.
        int count = collectYaku(yaku, yakuValues, 0);
        int next = count + 1;
        yaku[count] = 522;
        if (isRiichiHand()) {
            count += 2;
            yaku[next] = 519;
            next = count;
        }
        if (isBlessingHand()) {
            yaku[next] = 5632;
        } else if (isHaiteiHand()) {
            yaku[next] = 4865;
        }
        showWin(yaku, yakuValues, false, true);
    }

    private void showConnecting() {
        showStatus("\u901a\u4fe1\u4e2d\u2026");
        // Commit and release push the status to the screen at once, before the blocking connection
        // starts.
        drawer.commit();
        drawer.release();
    }

    private void showMessageBox(String text, int x, int y) {
        messageBoxVisible = true;
        if (!endButtonShown) {
            setSoftKey(2, "\u7d42\u4e86");
            refreshButtons();
        }
        int lines = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\n') {
                lines++;
            }
        }
        // The box is centered on the 240-wide screen with 12 pixels around the text. For example,
        // text 120 wide with one newline gives left 48, width 144 and height 42.
        int left = (240 - textWidth(text)) / 2 - 12;
        messageBoxX = left;
        messageBoxY = 142;
        fillBox(left, 142, messageBoxWidth = 240 - left * 2, messageBoxHeight = (lines + 1) * 14 + 14);
        // The text starts 8 pixels below the box top.
        drawCenteredText(text, 150, Color.rgb(255, 255, 255));
    }

    private int roundWindTile() {
        // Rounds 0 to 3 map to one wind code and every later round to the other.
        return roundNumber <= 3 ? 778 : 1035;
    }

    private int countMarkedPlayers() {
        int count = 0;
        for (int player = 0; player < 4; player++) {
            // Only bit 0x10000 of each player's state is counted.
            if ((playerStates[player] & 0x10000) != 0) {
                count++;
            }
        }
        return count;
    }

    private void updateLaunchStats() {
        // Bit 0x10 of ruleFlags is recomputed on every launch from reward 0, so it never outlives
        // the reward.
        if (isRewardValid(0)) {
            ruleFlags |= 0x10;
            Log.i("MyTrace", "isRewardValid(REWARD_ID_NOAD) is valid!");
        } else {
            ruleFlags &= ~0x10;
        }
        savedRevision = currentRevision;
        // Days are whole days since the epoch in UTC milliseconds. They must be compared with
        // lastLaunchDay before lastLaunchDay is overwritten below.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        int count = launchCount;
        // During the first three launches promptCounter follows launchCount - 3, giving -2, -1, 0.
        // After that it grows by one per launch. It resets and sets the prompt only when at least
        // 5 days have passed since the previous launch.
        if ((launchCount = count + 1) > 3) {
            promptCounter++;
            if (today - lastLaunchDay >= 5) {
                promptCounter = 0;
                promptPending = true;
            }
        } else {
            count -= 2;
            promptCounter = count;
        }
        // Zero means no launch has been recorded yet, so the first launch always sets the prompt.
        if (lastLaunchDay == 0) {
            promptPending = true;
        }
        lastLaunchDay = today;
        checkRewardExpiry();
        saveSettings();
    }

    private void placeLabel(int id, int x, int y, int width, int height, boolean enabled, String text) {
        // Null text places nothing, and an existing slot keeps its old position.
        if (text == null) {
            return;
        }
        int[] offset = labelOffset(id, x, y);
        boolean[] fixed = new boolean[1];
        int added = 0;
        int offsetLeft = x + offset[0];
        int top = y + offset[1];
        int left = adjustLabelX(id, offsetLeft, top, fixed);
        String label;
        if (wideLayout && buttonsFlipped && !fixed[0]) {
            GameImage image = getButtonImage(id);
            int imageWidth = image == null && width != -1 && height != -1 ? width : image.getWidth();
            if (id != 2) {
                if (id != 3) {
                    if (id != 22) {
                        if (id != 30) {
                            // The number buttons mirror in pairs, 22 with 24, 25 with 27 and 28
                            // with 30. The caller's text is replaced by the digit that belongs to
                            // the new position.
                            if (id != 24) {
                                if (id != 25) {
                                    if (id != 27) {
                                        if (id != 28) {
                                            switch (id) {
                                                case 7:
                                                    if (swapFirstButtons) {
                                                        id = 8;
                                                    }
                                                    break;
                                                case 8:
                                                    if (swapFirstButtons) {
                                                        id = 7;
                                                    }
                                                    break;
                                                case 9:
                                                    if (!swapMiddleButtons) {
                                                        boolean restricted = this.restrictedMode;
                                                        // No swap happens only when restrictedMode is on,
                                                        // bit 4 of ruleFlags is clear and swapMiddleButtons
                                                        // is off. In every other case buttons 9 and 10 trade
                                                        // places.
                                                        if ((!restricted || (ruleFlags & 4) == 0) && restricted) {
                                                            break;
                                                        }
                                                    }
                                                    id = 10;
                                                    break;
                                                case 10:
                                                    if (!swapMiddleButtons) {
                                                        boolean restricted = this.restrictedMode;
                                                        if ((!restricted || (ruleFlags & 4) == 0) && restricted) {
                                                            break;
                                                        }
                                                    }
                                                    id = 9;
                                                    break;
                                                case 11:
                                                    if (swapLastButtons) {
                                                        id = 12;
                                                    }
                                                    break;
                                                case 12:
                                                    if (swapLastButtons) {
                                                        id = 11;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            label = text;
                                        } else {
                                            label = "9";
                                            id = 30;
                                        }
                                    } else {
                                        label = "4";
                                        id = 25;
                                    }
                                } else {
                                    label = "6";
                                    id = 27;
                                }
                            } else {
                                label = "1";
                                id = 22;
                            }
                        } else {
                            label = "7";
                            id = 28;
                        }
                    } else {
                        label = "3";
                        id = 24;
                    }
                } else {
                    label = text;
                    id = 2;
                }
            } else {
                label = text;
                id = 3;
            }
            // The flipped layout mirrors the button across the 240-wide screen. For example, left
            // 10 with a 50-wide image gives 180. The width comes from the image of the id before
            // it was remapped.
            int right = left + imageWidth;
            left = 240 - right;
            if (compactLayout && (id == 0 || id == 1)) {
                left = 252 - right;
            }
        } else {
            label = text;
        }
        int slot = findLabel(id);
        // A width or height of -1 means the image supplies the size, with the height taken as half
        // the image height.
        if (width == -1 || height == -1) {
            GameImage image = getButtonImage(id);
            width = image.getWidth();
            height = image.getHeight() / 2;
        }
        // An unknown id takes the next free slot. labelCount grows only after every array for that
        // slot has been filled.
        if (slot == -1) {
            slot = labelCount;
            added = 1;
        }
        // The base values are stored before zoom and offset, so they can be rescaled later without
        // compounding.
        baseX[slot] = left;
        baseY[slot] = top;
        baseWidth[slot] = width;
        baseHeight[slot] = height;
        if (!wideLayout && isScaled()) {
            if (left < 200) {
                left = left * zoomPercent() / 100;
            } else {
                int layoutRight = layoutWidth;
                // Right-side buttons move from a 400-wide layout onto layoutWidth and scale toward
                // its right edge. For example, with layoutWidth 240, left 380 and zoom 50, 380 -
                // 160 = 220, so left becomes 240 - 20 * 50 / 100 = 230.
                left = layoutRight - (layoutRight - (left - (400 - layoutRight))) * zoomPercent() / 100;
            }
        }
        // Ids 21 to 30 are nudged 2 pixels right only when scaling is active.
        int drawX = isScaled() && 21 <= id && id <= 30 ? left + 2 : left;
        top -= 132;
        // Vertical zoom pivots on y = 132. For example, top 200 at zoom 50 gives 68 * 50 / 100 +
        // 132 = 166.
        int drawY = top * zoomPercent() / 100 + 132;
        int drawWidth = scaled(width);
        int drawHeight = scaled(height);
        labelX[slot] = drawX;
        labelY[slot] = drawY;
        labelWidth[slot] = drawWidth;
        labelHeight[slot] = drawHeight;
        labelIds[slot] = id;
        labelEnabled[slot] = enabled;
        labelTexts[slot] = new StringBuffer(label);
        if (added != 0) {
            labelCount++;
        }
    }

    private void checkFuriten(int seat) {
        int[] lastTile = new int[1];
        int[] hand = hands[seat];
        // The last tile in the hand is taken as the new one, so handCounts[seat] must be at least
        // 1. The flag is set here, never cleared.
        lastTile[0] = hand[handCounts[seat] - 1];
        if (isWaitingOn(hand, lastTile, 1)) {
            furitenFlags[seat] = true;
        }
    }

    private void showBackScreen() {
        setSoftKeys("", "\u623b\u308b");
        drawer.drawImage(backgroundImage, 0, 0);
        drawMenuList(continueLabels, 114, menuCursor);
    }

    private void fillBox(int x, int y, int width, int height) {
        // The box is painted as rows 1 pixel high.
        for (int row = 0; row < height; row++) {
            fillRect(x, y + row, width, 1, Color.rgb(48, 48, 48));
        }
    }

    private GameImage getButtonImage(int id) {
        boolean wide = wideLayout;
        GameImage image = null;
        if (wide) {
            switch (id) {
                case 0:
                    image = wideButtonImage0;
                    break;
                case 1:
                    image = wideButtonImage1;
                    break;
                case 2:
                    image = wideButtonImage2;
                    break;
                case 3:
                    image = wideButtonImage3;
                    break;
                case 4:
                    image = wideButtonImage4;
                    break;
                case 5:
                case 6:
                    image = altPairButton ? altPairButtonImage : pairButtonImage;
                    if (smallPairButtons) {
                        image = smallButtonImage;
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    image = smallButtonImage;
                    break;
                case 11:
                case 12:
                    image = toggleButtonImage;
                    break;
                case 13:
                    image = button13Image;
                    break;
                default:
                    switch (id) {
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                            image = numberButtonImage;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else {
            switch (id) {
                case 0:
                    image = buttonImage0;
                    break;
                case 1:
                    image = buttonImage1;
                    break;
                case 2:
                    image = buttonImage2;
                    break;
                case 3:
                    image = buttonImage3;
                    break;
                case 4:
                case 11:
                case 12:
                    image = toggleButtonImage;
                    break;
                case 5:
                case 6:
                    image = narrowPairButtonImage;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    image = smallButtonImage;
                    break;
                case 13:
                    image = button13Image;
                    break;
                default:
                    break;
            }
        }
        // Compact layout overrides ids 0 to 4 whatever wideLayout chose.
        if (compactLayout) {
            if (id != 0) {
                if (id != 1) {
                    if (id != 2) {
                        if (id != 3) {
                            if (id == 4) {
                                image = toggleButtonImage;
                            }
                        } else {
                            image = buttonImage3;
                        }
                    } else {
                        image = buttonImage2;
                    }
                } else {
                    image = buttonImage1;
                }
            } else {
                image = buttonImage0;
            }
        }
        if (image != null) {
            GameImage replaced = replaceButtonImage(id, image);
            // Only ids outside 0 to 3 resize their label when the image is replaced. The height is
            // again half the image height, and the drawn size is rescaled from the new base.
            if (replaced != null && (id < 0 || id > 3)) {
                int slot = findLabel(id);
                if (slot >= 0) {
                    baseWidth[slot] = replaced.getWidth();
                    baseHeight[slot] = replaced.getHeight() / 2;
                    labelWidth[slot] = scaled(baseWidth[slot]);
                    labelHeight[slot] = scaled(baseHeight[slot]);
                }
                image = replaced;
            }
        }
        return image;
    }

    private String flipButtonLabel() {
        return "\u30dc\u30bf\u30f3\n \u53cd\u8ee2";
    }

    private void checkRewardExpiry() {
        for (int reward = 0; reward < 15; reward++) {
            // An expiry further ahead than its hour limit allows is cleared. An unset expiry of 0
            // always gives a negative difference and is left alone.
            if (rewardExpiry[reward] - System.currentTimeMillis() > rewardLimitHours[reward] * 3600000L) {
                Log.i("MyTrace", "Reward time limit error!");
                rewardExpiry[reward] = 0L;
            }
            long expiry = rewardExpiry[reward];
            // Expired rewards are zeroed, so 0 always means no active reward.
            if (expiry > 0L && expiry - System.currentTimeMillis() <= 0L) {
                Log.i("MyTrace", "Reward time limit over!");
                rewardExpiry[reward] = 0L;
            }
        }
    }

    private void idle() {}

    private void resetTouch() {
        // A value of -1 means no touch, press or selection is active.
        scrollOffset = 0;
        touchedIndex = -1;
        scrollDelta = 0;
        pressedIndex = -1;
        touchStartY = -1;
        selectedSlot = -1;
        dragging = false;
    }

    private void checkThirteenOrphansWin() {
        int[] yaku = new int[14];
        int result = checkThirteenOrphans();
        if (result != 1) {
            if (result != 2) {
                return;
            }
            yaku[0] = 11011;
        } else {
            yaku[0] = 10754;
        }
        showYakuman(yaku);
    }

    private void drawOptionRow(int index, int y) {
        int option = optionIds[index];
        String suffix = "";
        String title;
        String value;
        switch (option) {
            case 0:
                value = clockLabel();
                title = "\u6642\u8a08\u8868\u793a";
                break;
            case 1:
                value = subKeyLabel();
                title = "\u30b5\u30d6\u30ad\u30fc\u4f7f\u7528";
                break;
            case 2:
                value = subKeyPositionLabel();
                title = "\u30b5\u30d6\u30ad\u30fc\u4f4d\u7f6e";
                break;
            case 3:
                // The "(#)" suffix is added to the title only while keepScreenOn is set.
                title = new StringBuilder().append("\u753b\u9762\u30b9\u30ea\u30fc\u30d7").append(keepScreenOn ? "(#)" : suffix)
                        .toString();
                value = sleepLabel();
                break;
            case 4:
                value = navigationBarLabel();
                title = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70";
                break;
            case 5:
                title = "\u30bf\u30c3\u30c1\u4f4d\u7f6e";
                value = "\u8abf\u6574\u3059\u308b";
                break;
            case 6:
                title = rewardStatus(0) <= 20 ? "\u5e83\u544a\u975e\u8868\u793a" : "\u5e83\u544a\u975e\u8868\u793a\u4e2d";
                value = isRewardValid(0) ? "\u5f8c" + rewardRemainingText(0) : "\u3059\u308b";
                break;
            case 7:
                title = "\uff8c\uff9f\uff97\uff72\uff8a\uff9e\uff7c\uff70\uff8e\uff9f\uff98\uff7c\uff70";
                value = "\u78ba\u8a8d\u3059\u308b";
                break;
            // Unknown option ids draw an empty title and an empty button.
            default:
                title = "";
                value = "";
                break;
        }
        drawOutlinedText(title, 28, y + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawButton(128, y, 80, 22, index, value);
    }

    private void showSplash() {
        ImageData splash = ImageLoader.open("AndSplash.png");
        splash.load();
        splashImage = splash.getImage();
        painter.beginFrame();
        float width = screenWidth;
        float ratio = scale;
        int height = (int) (screenHeight / ratio);
        int left = (int) (offsetX / ratio);
        int top = (int) (offsetY / ratio);
        // The 200 by 33 splash is centered in unscaled coordinates, so the view offsets are
        // subtracted.
        painter.drawImage(splashImage, ((int) (width / ratio) - 200) / 2 - left - viewLeft, (height - 33) / 2 - top - viewTop);
        painter.endFrame();
        // The bitmap is recycled once drawn, so splashImage must not be reused afterward.
        splashImage.recycle();
        splashImage = null;
        waitMillis(250L);
    }

    private byte[] download(String address) {
        String url = replace(replace(address, "http://android.studio.example/", "https://studio.example/sp/android/"), "http://studio.example/",
                "https://studio.example/");
        if (url.indexOf("?") >= 0) {
            url = url + "&android=on";
        }
        // The version is appended only to URLs that already carry a query and lack nvl. URLs
        // without a query are sent unchanged.
        String requestUrl = url.indexOf("?") >= 0 && url.indexOf("nvl=") < 0 ? url + "&nvl=" + versionString() : url;
        // Any failure returns null, including HTTP error statuses, since getInputStream throws for
        // those. Callers must handle null.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            byte[] data = readAll(inputStream);
            inputStream.close();
            connection.disconnect();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private int pointDifference(int seat, int other) {
        // The difference is computed only when roundNumber is 7. Otherwise -99999 marks "not
        // applicable".
        if (roundNumber != 7) {
            return -99999;
        }
        int leader = -1;
        int best = -1;
        for (int player = 0; player < 4; player++) {
            int score = scores[player];
            // The strict comparison gives a tie to the lower seat index.
            if (best < score) {
                leader = player;
                best = score;
            }
        }
        // The gap is halved with truncation when other is the leader. For example, 30000 against
        // 22000 gives 8000, or 4000 if other leads.
        int divisor = other == leader ? 2 : 1;
        return (best - scores[seat]) / divisor;
    }

    private boolean checkSelfActions(int mode, boolean skipKan) {
        // The status must be refreshed with the newest tile before any check reads it.
        updateStatus(autoPlay, dealerSeat == 0, meldCounts[0], riichiFlags[0], false, false, false, handCounts[0], doraTiles, roundWindTile(), seatWind(0), hands[0][handCounts[0] - 1]);
        actionIndex = 0;
        // A win is offered first, unless it was declined or the seat is already furiten.
        if (isWinningHand(hands[0], melds[0]) && !winDeclined && !furitenFlags[0]) {
            selfAction = 4;
            return true;
        }
        // Furiten is checked after the win test, so a mark set by this tile only blocks later
        // wins.
        checkFuriten(0);
        // Kan is offered only with no melds, tiles left in the wall and skipKan off. The order is
        // concealed, added, then extra (mode 3 only). A kanTile of 1 or more means one was found.
        if (meldCounts[0] <= 0 && remainingWallTiles > 0 && !skipKan) {
            if ((kanTile = findConcealedKan(hands[0], kanCandidates, false)) >= 1) {
                selfAction = 1;
                return true;
            }
            if ((kanTile = findAddedKan(hands[0], kanCandidates)) >= 1) {
                selfAction = 1;
                return true;
            }
            if (mode == 3 && (kanTile = findExtraKan(hands[0], kanCandidates)) >= 1) {
                selfAction = 1;
                return true;
            }
        }
        return false;
    }

    private void updateLabelText(int id, String text) {
        int slot = findLabel(id);
        // An unknown id is ignored without error.
        if (slot >= 0) {
            labelTexts[slot] = new StringBuffer(text);
        }
    }
}
