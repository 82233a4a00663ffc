package jp.ralrerel.majan43;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

/**
 * All drawing uses a 240 x 240 board space, and dialogs and text are centred within it.
 */
class MahjongView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static GameCanvas painter;
    private boolean isFinished;
    private boolean disabled;
    private int countdownTicks;
    private Random random;
    private boolean finished2;
    private int frameCount2;
    private float scale;
    private int frameTick;
    private int frameIndex;
    private long countdownStart;
    private volatile boolean running;
    public int orientation;
    private boolean canRon;
    private GameCanvas drawer;
    private int discardCount;
    private boolean canPon;
    public int ruleFlags;
    private boolean canChi;
    private Majan43 activity;
    public int extraFlags;
    private boolean canKan;
    private boolean finished3;
    private boolean canSelfKan;
    private volatile boolean exitRequested;
    private boolean canRiichi;
    private boolean ended;
    private boolean busy;
    private int confirmFlag;
    private GameImage imageTile;
    private GameImage imageHand;
    private int gamePhase;
    private GameImage imageMeld;
    private int columnOffset;
    private int countdownValue2;
    private GameImage imageYaku;
    private int cursorX2;
    private boolean ended2;
    private float screenWidth;
    private boolean dirty6;
    private int cancelTimer;
    private int cursorX3;
    private GameImage background;
    private int drawCount;
    private boolean dialogOpen2;
    private float screenHeight;
    private boolean bonusEnabled;
    private int downY;
    private int buttonWidth2;
    private int offsetX2;
    private GameImage bottomIcon;
    private boolean debugMode;
    private boolean finished;
    private boolean paused3;
    private int dragY;
    private int pendingCallSlot;
    private boolean isTileSelected;
    private GameImage imageCursor;
    private boolean busy2;
    private boolean dirty;
    private int lastAction;
    private boolean hasPendingCall;
    private boolean backRequested;
    private boolean canHora;
    private boolean isHandFull;
    private boolean paused2;
    private boolean confirmFlag2;
    private boolean ended3;
    private NoEmojiEditText inputField;
    private boolean canAgari;
    private boolean doraIndex;
    private String message;
    private boolean bubbleActive;
    private long lastFrameTime;
    private int bubbleCount;
    private boolean dialogOpen4;
    private boolean allowAll;
    private boolean animating2;
    private boolean backHeld;
    private int offsetY2;
    private int adHeightBase;
    private boolean isDirty2;
    private long frameStart;
    private boolean isChankan;
    private boolean autoDiscard;
    private int discardSlot;
    private int actionIndex;
    private boolean animating3;
    private boolean startDiscard;
    private boolean hasRon;
    private long deadline;
    private int actionCode5;
    private boolean flipFlag;
    private int remainingTiles;
    private boolean drawPending;
    private long lastUpdateTime;
    private boolean doraEnabled;
    private GameImage downSprite;
    private boolean animating3b;
    private GameImage backImage2;
    private boolean dialogOpen;
    private int colorIndex;
    private int actionCode7;
    private int bannerHeight;
    private int[] handTiles5;
    private boolean dialogOpen3;
    private GameImage imageTile3;
    private int dealerCount;
    private boolean canReach;
    private boolean confirmFlag3;
    private int dealerIndex;
    private int currentSeat;
    private int countdownValue;
    private int alertCode;
    private String indentText = "　　";
    private String indentText2 = "　　";
    private int[] handTiles4 = new int[4];
    private int[] bestRuns2 = new int[14];
    private int gameState;
    private int[] handTiles2;
    private int[][] handTiles3;
    private int[] discardTiles;
    private int[] wallTiles;
    private int[] handSizes;
    private int[] meldSizes;
    private int[][] meldTiles;
    private int[][] candidateTiles;
    private int[] callCounts;
    private boolean[] riichiFlags;
    private int[] menuCursor;
    final String[] buttonLabels;
    private boolean[] isOpened;
    private boolean[] claimedSlots;
    private boolean[] discardedSlots;
    private boolean animating3a;
    private StringBuffer logBuffer, messageBuffer;
    private int countdownValue3;
    private boolean[] isAutoSeat;
    private int[] choiceX;
    private int[] choiceY;
    private int[] buttonIds;
    private boolean[] buttonEnabled2;
    private boolean[] isAgariState;
    private StringBuffer[] slotLabels;
    private int[] chatCursor;
    private String[] optionLabels;
    private int[] optionIds;
    private int[] buttonY4;
    private boolean[] calledThisTurn;
    private int[] bestRuns;

    /**
     * Java's % can be negative, hence the +4. For dealerIndex 1 and dealerCount 3, -2 becomes seat
     * 2. Highlight overrides both colours.
     */
    private int windColor(int seat, boolean highlight) {
        int color = Color.rgb(255, 170, 175);
        int diff = (dealerIndex - dealerCount) % 4;
        if (diff < 0) diff += 4;
        if (diff == seat) color = Color.rgb(170, 255, 170);
        return highlight ? Color.rgb(255, 255, 0) : color;
    }

    /**
     * The isDirty2 guard makes drawer.pause run once per pause. The return value tells whether the
     * state changed.
     */
    private boolean pauseGame() {
        if (!isDirty2) {
            isDirty2 = true;
            drawer.pause();
            return true;
        } else {
            return false;
        }
    }

    /**
     * All three entries must have bit 0x10000 set and the same low four bits.
     */
    private boolean isTriplet(int a, int b, int c) {
        return (handTiles4[a] & 0x10000) != 0
                && (handTiles4[b] & 0x10000) != 0
                && (handTiles4[c] & 0x10000) != 0
                && (handTiles4[a] & 0xf) == (handTiles4[b] & 0xf)
                && (handTiles4[b] & 0xf) == (handTiles4[c] & 0xf);
    }

    private void setPlayerNames(String name1, String name2) {
        indentText = name1;
        indentText2 = name2;
        updateLabel2(1, name1);
        updateLabel2(2, name2);
        flushQueuedDraws();
    }

    /**
     * Every seat except the given one is evaluated. A seat outside 0 to 3 means all four.
     */
    private void clearOthers(int seat) {
        for (int i = 0; i < 4; ++i) {
            if (i != seat) evaluateHandScore(i);
        }
    }

    /**
     * The elapsed time is at least 1 ms. A move within 100 ms is weighted by 100 - elapsed, so dx
     * 5 after 20 ms gives dragY 5 * 80 = 400. A move of 2 pixels or less keeps the previous
     * velocity, and a pause of 100 ms or more zeroes it.
     */
    private void updateDragMotion() {
        long elapsed = 1L;
        if (1L <= System.currentTimeMillis() - lastFrameTime) {
            elapsed = System.currentTimeMillis() - lastFrameTime;
        }
        if (elapsed < 100) {
            // a quick move of more than 2 pixels on either axis sets a new velocity
            int deltaX = choiceX[0] - cancelTimer;
            int deltaY = choiceY[0] - downY;
            if ((deltaX > 0 ? deltaX : -deltaX) > 2 || (deltaY > 0 ? deltaY : -deltaY) > 2) {
                int weight = 100 - (int) elapsed;
                dragY = deltaX * weight;
                lastAction = deltaY * weight;
            }
        } else {
            dragY = 0;
            lastAction = 0;
        }
        // The current point becomes the reference for the next call, whatever branch was taken.
        cancelTimer = choiceX[0];
        downY = choiceY[0];
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * The height is 14 per line break plus 48 plus the extra height, centred on the 240 x 240
     * board. With two line breaks and height 10: 86 high, y = 77. The returned y of 131 is the
     * first line below the text.
     */
    private int drawDialog(String message, int height, int width, boolean dim) {
        int totalHeight = countChar(message, '\n') * 14 + 48 + height;
        int x = (240 - width) / 2;
        int y = (240 - totalHeight) / 2;
        drawYesNoChoice(x, y, width, totalHeight, dim);
        int lineY = y + 8;
        drawCenteredTextDefault(message, lineY);
        return lineY + (countChar(message, '\n') + 1) * 14 + 4;
    }

    private void drawPlayerNames(String east, String south, String west, String north) {
        drawPanel(0, 0, 240, 240);
        drawRectOnBoard(80, 80, 80, 70, Color.rgb(0, 0, 0));
        showResultMessage();
        drawPlayerPanel(80, 146, 0, east);
        drawPlayerPanel(160, 72, 1, south);
        drawPlayerPanel(80, 0, 2, west);
        drawPlayerPanel(0, 72, 3, north);
    }

    /**
     * Indices 13 to 20 and above 30 have no code and give -1. The mapping is not ordered: index 4
     * gives 1.
     */
    private int indexToCode(int index) {
        int code;
        switch (index) {
            case 0:
                code = 2;
                break;
            case 1:
                code = 3;
                break;
            case 2:
                code = 4;
                break;
            case 3:
                code = 5;
                break;
            case 4:
                code = 1;
                break;
            case 5:
                code = 6;
                break;
            case 6:
                code = 7;
                break;
            case 7:
                code = 20;
                break;
            case 8:
                code = 21;
                break;
            case 9:
                code = 22;
                break;
            case 10:
                code = 23;
                break;
            case 11:
                code = 24;
                break;
            case 12:
                code = 25;
                break;
            case 21:
                code = 8;
                break;
            case 22:
                code = 9;
                break;
            case 23:
                code = 10;
                break;
            case 24:
                code = 11;
                break;
            case 25:
                code = 12;
                break;
            case 26:
                code = 13;
                break;
            case 27:
                code = 14;
                break;
            case 28:
                code = 15;
                break;
            case 29:
                code = 16;
                break;
            case 30:
                code = 17;
                break;
            default:
                code = -1;
                break;
        }
        return code;
    }

    /**
     * This is the counterpart of pauseGame. drawer.resume runs only if a pause is in effect.
     */
    private boolean resumeGame() {
        if (isDirty2) {
            isDirty2 = false;
            drawer.resume();
            return true;
        }
        return false;
    }

    /**
     * handTiles5 must hold at least 14 entries. Any terminal among them rejects the hand.
     */
    private boolean isHandAllowed() {
        for (int i = 0; i < 14; ++i) {
            if (isTerminal(handTiles5[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops the render loop, waits up to 50 rounds of 50 ms for the countdown to reach zero, and
     * only then changes orientation. The outer branch is taken when the request (1 or -1 on one
     * side, anything else on the other) already agrees with whether the configuration is
     * landscape. In that case it only resizes the surface. Otherwise it asks the activity to
     * rotate.
     */
    private void applyOrientation(int i) {
        Log.i("MyTrace", "orient = " + i + " andConfigOrient = " + orientation);
        Configuration config = this.getResources().getConfiguration();
        orientation = i;
        running = false;
        if (!animating2) sleepQuietly(250);
        int attempts = 0;
        while (updateCountdown() != 0 && attempts++ < 50) sleepQuietly(50);
        sleepQuietly(50);
        int currentOrientation = orientation;
        if ((currentOrientation != 1 && currentOrientation != -1
                || config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                && (currentOrientation == 1 || currentOrientation == -1
                || config.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            setOrientation(currentOrientation, (int) screenWidth, (int) screenHeight);
            if (animating2) {
                Majan43.orientationPending = true;
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.setScreenOrientation(orientation);
                    }
                });
                // Blocks this thread until the Runnable posted to the activity handler has run and
                // Majan43.orientationPending has been cleared.
                while (Majan43.orientationPending) {
                    sleepQuietly(50);
                }
            }
            setupSurface(getWidth(), getHeight());
        } else {
            orientation = i;
            if (i != -1 && i != 1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setOrientation(orientation, (int) (screenWidth), (int) (screenHeight));
        }
        while (!running) sleepQuietly(50);
        busy = true;
        logBuffer = null;
        messageBuffer = null;
        logBuffer = new StringBuffer("");
        messageBuffer = new StringBuffer("");
        discardCount = 0;
        countdownValue = 0;
        isAutoSeat[0] = false;
        animating2 = false;
        buildMenuItems();
        for (int j = 0; j < 31; ++j) buttonIds[j] = 0;
        for (int j = 0; j < 31; ++j) buttonEnabled2[j] = false;
        for (int j = 0; j < 31; ++j) isAgariState[j] = false;
        drawFrame();
    }

    /**
     * The width is the text width plus 24, a margin of 12 on each side.
     */
    private int drawCenteredDialog(String message, int height, boolean dim) {
        return drawDialog(message, height, measureTextWidth(message) + 24, dim);
    }

    /**
     * The shadow is drawn one pixel down and right first, so the text lies on top.
     */
    private void drawShadowedText(String text, int x, int y, int color, int shadowColor) {
        drawLabel(text, x + 1, y + 1, shadowColor);
        drawLabel(text, x, y, color);
    }

    /**
     * Slot 0 is never examined. -1 means no slot from 1 to 25 is set.
     */
    private int firstPendingCall() {
        for (int i = 1; i < 26; ++i) if (claimedSlots[i]) return i;
        return -1;
    }

    /**
     * The first swapCount / 2 swaps exchange two neighbouring pairs. The neighbour check keeps
     * (first, first + 1) and (second, second + 1) from overlapping. The remaining swaps exchange
     * two different single slots.
     */
    private void shuffleWall() {
        int swapCount = nextRandom(20) + 32;
        int swaps = 0;
        int temp;
        // the first half swaps pairs of neighbouring tiles, the rest single tiles
        while (swaps < swapCount / 2) {
            int first = nextRandom(135);
            while (true) {
                int second = nextRandom(135);
                if (first != second && first != second + 1 && first != second - 1) {
                    temp = wallTiles[first];
                    wallTiles[first] = wallTiles[second];
                    wallTiles[second] = temp;
                    first++;
                    temp = wallTiles[first];
                    wallTiles[first] = wallTiles[second + 1];
                    wallTiles[second + 1] = temp;
                    swaps++;
                    break;
                }
            }
        }
        for (; swaps < swapCount; ++swaps) {
            int first = nextRandom(136);
            int second;
            do {
                second = nextRandom(136);
            } while (first == second);
            temp = wallTiles[first];
            wallTiles[first] = wallTiles[second];
            wallTiles[second] = temp;
        }
    }

    /**
     * Entries are gathered into a 14-slot array and handed to addAvailableYaku with their count.
     * selectHandShape runs only when a nonzero count comes back.
     */
    private boolean hasYaku() {
        int[] scratch = new int[14];
        int index = 0;
        switch (getResultCode()) {
            case 1:
                scratch[index++] = 10752;
                break;
            case 2:
                scratch[index++] = 11009;
                break;
            case 0:
            default:
        }

        if (countSpecialTiles() >= 4) scratch[index++] = 2566;

        if (countTripletMelds() == 3) scratch[index++] = 2567;

        int nineGates = checkNineGates();
        if (nineGates == 1) scratch[index++] = 10756;
        else if (nineGates == 2) scratch[index++] = 11013;

        if (isPairsOnly()) scratch[index++] = 10765;

        int honorMelds = countSpecialMelds();
        if (honorMelds == 1) scratch[index++] = 2568;
        else if (honorMelds == 2) scratch[index++] = 2825;

        int count = addAvailableYaku(scratch, index);
        if (count > 0) {
            selectHandShape(scratch);
            return true;
        } else return false;
    }

    /**
     * A negative index from findIndex is ignored.
     */
    private void setSeatFlag(int pos, boolean value) {
        int slot = findIndex(pos);
        if (slot >= 0) buttonEnabled2[slot] = value;
    }

    /**
     * The four call flags are cleared before they are recomputed. handSizes[0] must be at least 1
     * because its last tile is read. With calls made or the wall empty, only canKan is evaluated.
     * canRon also needs currentSeat 3.
     */
    private void updateTurnState() {
        canPon = false;
        canChi = false;
        canRon = false;
        canKan = false;
        setupTable(canHora, dealerIndex == 0, callCounts[0], riichiFlags[0], false, dialogOpen4, false, handSizes[0], handTiles2, getTileSpriteId(), windScore(0), handTiles3[0][handSizes[0] - 1]);
        if (callCounts[0] <= 0 && remainingTiles > 0) {
            canKan = (canWin(handTiles3[0], meldTiles[0]));
            canChi = (findTriplets(handTiles3[0], candidateTiles, false) >= 1);
            canPon = (findPair(handTiles3[0], candidateTiles) >= 1);
            canRon = (findSequences(handTiles3[0], candidateTiles) >= 1 && currentSeat == 3);
        } else {
            canKan = (canWin(handTiles3[0], meldTiles[0]));
        }
    }

    /**
     * Source and destination rectangles are equal, so this restores that part of the board from
     * the background chosen by colorIndex. Any value other than 1 to 3 uses imageTile.
     */
    private void drawPanel(int x, int y, int w, int h) {
        GameImage img;
        switch (colorIndex) {
            case 1:
                img = imageHand;
                break;
            case 2:
                img = imageMeld;
                break;
            case 3:
                img = imageYaku;
                break;
            case 0:
            default:
                img = imageTile;
                break;
        }
        drawer.drawImage(img, x, y, x, y, w, h);
    }

    private void drawCenteredText(String text, int y, int color, int shadowColor) {
        int width = measureTextWidth(text);
        int x = (240 - width) / 2;
        drawShadowedText(text, x, y, color, shadowColor);
    }

    /**
     * This uses the same 1-to-25 range and -1 result as firstPendingCall.
     */
    private int firstPendingWin() {
        for (int i = 1; i < 26; ++i) if (discardedSlots[i]) return i;
        return -1;
    }

    /**
     * Fills the 136 slots with four copies of each of the 34 kinds, starting at a random kind.
     * With offset 5, slots 0 to 3 get tileCode(5) and slots 132 to 135 get tileCode(4). Fifteen
     * non-overlapping pair swaps follow.
     */
    private void dealWall() {
        int offset = nextRandom(34);
        int tile;
        for (int i = 0; i < 34; ++i) {
            tile = (i + offset) % 34;
            wallTiles[i * 4] = tileCode(tile);
            wallTiles[i * 4 + 1] = tileCode(tile);
            wallTiles[i * 4 + 2] = tileCode(tile);
            wallTiles[i * 4 + 3] = tileCode(tile);
        }
        int swaps = 0;
        while (swaps < 15) {
            int pos = nextRandom(135);
            while (true) {
                int sw = nextRandom(135);
                if (pos != sw && pos != sw + 1 && pos != sw - 1) {
                    tile = wallTiles[pos];
                    wallTiles[pos] = wallTiles[sw];
                    wallTiles[sw] = tile;
                    pos++;
                    tile = wallTiles[pos];
                    wallTiles[pos] = wallTiles[sw + 1];
                    wallTiles[sw + 1] = tile;
                    swaps++;
                    break;
                }
            }
        }
    }

    private void resetPhase() {
        drawCount = 3;
    }

    /**
     * Each option flips one bit and refreshes its label. Option 0 also resets countdownValue3 and
     * redraws the clock.
     */
    private void toggleOption(int index) {
        switch (optionIds[index]) {
            case 0:
                ruleFlags ^= 1;
                countdownValue3 = 0;
                optionLabels[index] = timerOptionLabel();
                drawClock((ruleFlags & 1) != 0);
                break;
            case 1:
                ruleFlags ^= 2;
                optionLabels[index] = option2Label();
                break;
            case 2:
                ruleFlags ^= 4;
                optionLabels[index] = option4Label();
                break;
            case 3:
                extraFlags ^= 1;
                optionLabels[index] = extraOptionLabel();
                break;
            case 4:
                ruleFlags ^= 0x1000;
                optionLabels[index] = option1000Label();
                break;
            case 5:
                exitRequested = true;
                break;
            case 6:
                setTimeLimit(0, 24,
                        "\u5e83\u544a\u52d5\u753b\u3092\u6700\u5f8c\u307e\u3067\u8996\u8074\u3057\u3001\u4eca\u304b\u3089\n\u901a\u5e38\u5e83\u544a\u309224\u6642\u9593\u975e\u8868\u793a\u306b\u3057\u307e\u3059\u304b\uff1f\n\u975e\u8868\u793a\u4e2d\u306f\u5e83\u544a\u901a\u4fe1\u3082\u884c\u3044\u307e\u305b\u3093\u3002\n\uff08\u975e\u8868\u793a\u4e2d\u306e\u5834\u5408\u6642\u9593\u5ef6\u9577\uff09",
                        "\u4eca\u304b\u308924\u6642\u9593\u5e83\u544a\u304c\n\u975e\u8868\u793a\u3068\u306a\u308a\u307e\u3059");
                break;
            case 7:
                openUrl("https://app-maker.example/privacy.phtml?app=Majan43");
                break;
            default:
                break;
        }
    }

    /**
     * When calls exist and canWin holds, canRiichi is set and canChi stays false. canSelfKan needs
     * at least 4 tiles left and no calls. canAgari turns canChi off, and also turns canRiichi off
     * unless dialogOpen4 is set.
     */
    private void updateCallState() {
        canSelfKan = false;
        canChi = false;
        canRiichi = false;
        setupTable(canHora, dealerIndex == 0, callCounts[0], riichiFlags[0], true, dialogOpen4, false, handSizes[0], handTiles2, getTileSpriteId(), windScore(0), handTiles3[0][handSizes[0] - 1]);

        if (callCounts[0] > 0) {
            if (canWin(handTiles3[0], meldTiles[0]))
                canRiichi = true;
            else {
                canChi = (findTriplets(handTiles3[0], candidateTiles, true) >= 1);
                // canMakeTriplet is checked on the last tile in hand, so both conditions must
                // hold.
                canChi = canChi && canMakeTriplet(handTiles3[0][handSizes[0] - 1]);
                if (remainingTiles <= 0) {
                    canChi = false;
                }
            }
        } else {
            canSelfKan = remainingTiles >= 4 && 0 == callCounts[0] && countGroups(handTiles3[0], candidateTiles) >= 1;
            canRiichi = (canWin(handTiles3[0], meldTiles[0]));
            if (canAgari && !dialogOpen4) {
                canRiichi = false;
            }
            canChi = (findTriplets(handTiles3[0], candidateTiles, false) >= 1);
            if (canAgari) {
                canChi = false;
            } else {
                if (remainingTiles <= 0) {
                    canChi = false;
                }
            }
        }
    }

    private void clearScreen() {
        drawPanel(0, 0, 240, 240);
    }

    private void drawTextRightAligned(String text, int right, int y, int color, int shadowColor) {
        int width = measureTextWidth(text);
        drawShadowedText(text, right - width, y, color, shadowColor);
    }

    /**
     * The result is the widest of the lines separated by line breaks, including the part after the
     * last one. Null measures 0.
     */
    private int measureTextWidth2(String text) {
        if (text == null) return 0;
        int maxWidth = 0;
        int start = 0;
        int newlineIndex;
        while ((newlineIndex = text.indexOf('\n', start)) != -1) {
            String line = text.substring(start, newlineIndex);
            int w = painter.stringWidth(line);
            if (w >= maxWidth) maxWidth = w;
            start = newlineIndex + 1;
        }
        int restWidth = painter.stringWidth(text.substring(start));
        return restWidth >= maxWidth ? restWidth : maxWidth;
    }

    /**
     * expireTimer runs first. When seat 0 is not automatic, a nonzero countdown is cleared 3
     * seconds after it is first seen here. A countdownStart of 0 means timing has not started.
     */
    private int updateCountdown() {
        expireTimer(System.currentTimeMillis());
        if (!isAutoSeat[0] && countdownValue != 0) {
            if (countdownStart == 0L) {
                countdownStart = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - countdownStart >= 3000L) {
                countdownStart = 0L;
                countdownValue = 0;
            }
        }
        return countdownValue;
    }

    /**
     * The painter is paused and put into state 12 before the dialog is posted. The text is kept in
     * a field, so a second call before the Runnable runs replaces it.
     */
    private void showMessage(String msg, int arg) {
        painter.pause();
        painter.setState(12);
        message = msg;
        bubbleCount = arg;
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                showTextInputDialog(message);
            }
        });
    }

    /**
     * alertCode is offset by 100, so code 5 gives 105.
     */
    private void startTimer(int code) {
        animating3 = true;
        alertCode = code + 100;
        resetSlot(1);
        markRevealed(1);
    }

    /**
     * Rebuilds the wall order from every tile not yet counted, keeping only the low 12 bits. With
     * actionIndex 1 the first loop takes handTiles2[8], [7] and [6]; with 0 it takes [9] down to
     * [6]. Indices 6 to 9 are skipped in the second loop so those entries are not added twice.
     */
    private void verifyWall() {
        int[] rebuilt = new int[136];
        int pos = 0;
        for (int i = 0; i < (4 - actionIndex); ++i) {
            rebuilt[pos++] = handTiles2[9 - i - actionIndex] & 0xfff;
        }
        for (int i = 0; i < 14; ++i) {
            if (i == 6 || i == 7 || i == 8 || i == 9) continue;
            rebuilt[pos++] = handTiles2[i] & 0xfff;
        }
        for (int i = columnOffset; i < 136; ++i) {
            rebuilt[pos++] = wallTiles[i] & 0xfff;
        }
        for (int s = 0; s < 4; ++s) {
            for (int j = 0; j < meldSizes[s]; ++j) {
                if ((meldTiles[s][j] & 0x100000) == 0)
                    rebuilt[pos++] = meldTiles[s][j] & 0xfff;
            }
        }

        for (int s = 0; s < 4; ++s) {
            for (int g = 0; g < 14; ++g) {
                // The last tile of the seat whose turn it is gets no entry here while no draw is
                // pending and the view is not disabled.
                if (!drawPending && currentSeat == s && !disabled && g == (handSizes[s] - 1)) {
                    continue;
                }
                int value = handTiles3[s][g];
                // Entries flagged 0x1000 or 0x8000 add their tile, and at every third position a
                // second copy. Entries equal to 8388608 add nothing.
                if ((value & 0x1000) != 0 || (value & 0x8000) != 0) {
                    rebuilt[pos++] = value & 0xfff;
                    if (g % 3 == 0) rebuilt[pos++] = handTiles3[s][g] & 0xfff;
                } else if (value != 8388608) {
                    rebuilt[pos++] = value & 0xfff;
                }
            }
        }
        for (int i = 0; i < 136; ++i) wallTiles[i] = rebuilt[i];

        // every one of the 34 tile kinds must occur exactly four times, otherwise deal anew
        for (int i = 0; i < 136; ++i) ++discardTiles[tileToIndex(wallTiles[i])];
        boolean recheck = false;
        for (int i = 0; i < 34; ++i) {
            if (discardTiles[i] != 4) {
                recheck = true;
            }
        }
        if (recheck) {
            dealWall();
        }
    }

    /**
     * Only the eight listed values can enable a pending call. Any other value leaves the current
     * state untouched, while enable false always clears it.
     */
    private void setPendingCall(int pendingHonor, int slotIndex, boolean enable) {
        if (enable) {
            if (pendingHonor == 0 || pendingHonor == 1 || pendingHonor == 2 || pendingHonor == 3
                    || pendingHonor == 31 || pendingHonor == 32 || pendingHonor == 33
                    || pendingHonor == 34) {
                hasPendingCall = true;
                pendingCallSlot = slotIndex;
            } else return;
        } else hasPendingCall = false;
    }

    /**
     * Only states 102 and 125 draw anything. An unmatched windScore leaves the wind part empty.
     */
    private void showResultMessage() {
        String resultLabel = "";
        switch (gameState) {
            case 102:
                int score = windScore(0);
                switch (score) {
                    case 778:
                        resultLabel = "東";
                        break;
                    case 1035:
                        resultLabel = "南";
                        break;
                    case 1292:
                        resultLabel = "西";
                        break;
                    case 1549:
                        resultLabel = "北";
                        break;
                }
                resultLabel = "あなたは\n" + resultLabel + "家から\n開始です。";
                break;
            case 125:
                resultLabel = "獲得金は\n" + menuCursor[0] + "円\nでした！";
                break;
            default:
                return;
        }
        drawCenteredTextAt(resultLabel, 97, Color.rgb(255, 255, 255));
    }

    /**
     * The first and last rows start two pixels in and are shorter, leaving the corner pixels
     * unpainted.
     */
    private void drawRoundedRect(int left, int top, int width, int height, int color) {
        drawRectOnBoard(left + 2, top, width - 2, 1, color);
        drawRectOnBoard(left + 1, top + 1, width, height - 2, color);
        drawRectOnBoard(left + 2, top + height - 1, width - 2, 1, color);
    }

    /**
     * An entry counts only with 0x10000 set and neither 0x2000 nor 0x8000.
     */
    private int countOpenMelds() {
        int openMelds = 0;
        for (int i = 0; i < 4; ++i) {
            if ((handTiles4[i] & 0x10000) != 0
                    && (handTiles4[i] & 0x2000) == 0 && (handTiles4[i] & 0x8000) == 0) openMelds++;
        }
        return openMelds;
    }
}
