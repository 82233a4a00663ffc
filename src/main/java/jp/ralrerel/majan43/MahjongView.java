package jp.ralrerel.majan43;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

// View that draws the mahjong table and handles the player's input.
/**
 * Table view that draws onto its SurfaceView and runs as a Runnable. Tile and meld values are
 * packed ints: bits 0xf hold the rank and bits 0xf0 the suit group (16, 32 or 48).
 */
/**
 * All drawing uses a 240 x 240 board space, and dialogs and text are centred within it.
 */
/**
 * Main view for the Majan43 game: handles the surface, game logic and menus.
 */
/*
 * ゲーム表示
 */
/**
 * Surface view for the game screen; touch handlers treat x from 0 to 240 as the play area, and in
 * menus they clamp x to 0..239.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static GameCanvas painter;
    public static boolean surfaceLost;
    private boolean isDealer;
    private int cursorX;
    private int netRankingResult;
    private boolean bannerVisible;
    private GameImage agariButtonImage;
    private boolean isIppatsu;
    private boolean menuKeyDown;
    private int cursorY;
    private int localRank;
    private int inputDelay;
    private boolean volumeUpKeyDown;
    private GameImage toggleButtonImage;
    private boolean bannerTimerStarted;
    private boolean isTsumo;
    private boolean hideCursor;
    private int alertCode;
    private int cursorWidth;
    private Random random;
    private boolean noticeStarted;
    private GameImage kanButtonImage;
    private boolean noticeVisible;
    private int infoFetchedMonth;
    private boolean volumeDownKeyDown;
    private int rankingListIndex;
    private int cursorHeight;
    private float trackballX;
    private GameImage numberButtonImage;
    private boolean noticeDone;
    private int infoNextFetchMonth;
    private int runLimit;
    private boolean isRinshan;
    private int pendingWinTile;
    private float trackballY;
    private GameImage backImage;
    private int messageIndex;
    private int firstKanSeat;
    private String inputText;
    private long countdownStart;
    private boolean trackballPressed;
    private GameImage cancelButtonImage;
    private int seatWindTile;
    private volatile boolean stopRequested;
    // Configuration Data
    public int orientation;
    private GameImage nextButtonImage;
    private int menuItemCount;
    private boolean canChi;
    private int winningTile;
    private GameCanvas graphics;
    public int savedOrientation;
    private int labelCount;
    private int savedGameState;
    private boolean canPon;
    private int meldMask;
    private byte saveInitFlag;
    private GameImage backBuffer;
    public int displayOptions;
    private String savedLabel1Text;
    private boolean canKan;
    private int waitMask;
    private byte scoreInitFlag;
    private Majan43 activity;
    public int deviceSettingMode;
    private String savedLabel2Text;
    private boolean requestPending;
    private boolean canRon;
    private byte bestScoreInitFlag;
    private int offsetX;
    private GameImage screenSnapshot;
    private boolean skipAnimation;
    private boolean canRiichi;
    private byte resumeInitFlag;
    private int dataPageIndex;
    private int offsetY;
    private boolean touchStartedInside;
    private volatile boolean menuExitRequested;
    private boolean animating;
    private GameState melody;
    private boolean isDrawing;
    private int boardWidth;
    private int hanchanWinCount;
    public int launchCount;
    private boolean calibrationResetShown;
    private boolean flag28;
    private int pendingAction;
    private GameImage majanSprites;
    private boolean hasSavedGame;
    private int dealInCount;
    private int adWidth;
    private int calibrationCount;
    private int adCounter;
    private int lastLaunchDay;
    private GameImage titleImage;
    private boolean busy;
    private int entryFee;
    private int adHeightBase;
    private int promptCounter;
    private GameImage baseGreenImage;
    private int helpPage;
    private int currentMoney;
    private int leftPanelWidth;
    private int value41;
    private GameImage baseBlueImage;
    private int recordCursor;
    private int highestMoney;
    private int rightPanelWidth;
    private boolean promptPending;
    private GameImage baseRedImage;
    private int optionCursor;
    private int wallPos;
    private int screenOffsetX;
    private int noticeBoxX;
    private GameImage baseHImage;
    private int screenOffsetY;
    private boolean keypadModeAvailable;
    private int noticeBoxY;
    private GameImage rightArrowImage;
    private int value50;
    private float screenWidth;
    private boolean exitInProgress;
    private int dragLastX;
    private int noticeBoxWidth;
    private GameImage tileImageAll;
    private int pressedSlot;
    private boolean commandBoxShown;
    private float screenHeight;
    private boolean backRequested;
    private int dragLastY;
    private int touchedMenuRow;
    private int noticeBoxHeight;
    private GameImage tileImageAllSmall;
    private boolean flag36;
    private boolean yesSelected;
    private float scale;
    private boolean clockAlwaysShown;
    private int dragDelta;
    private int pendingCallSlot;
    private boolean noticeBoxVisible;
    private GameImage handTileImage;
    private boolean tenpaiMarksShown;
    private boolean redrawRequested;
    private boolean portraitLayout;
    private boolean waitingForKey;
    private int dragVelocity;
    private boolean hasPendingCall;
    private boolean flag42;
    private boolean handOpened;
    private boolean isHandFull;
    private boolean paused2;
    private boolean confirmFlag2;
    private boolean actionLocked;
    private NoEmojiEditText nameInput;
    private boolean needsRepaint;
    private boolean repaintTop;
    private boolean justCalled;
    private boolean drawDeferred;
    private boolean buttonsFlipped;
    private GameImage splashImage;
    private String playerName;
    private boolean firstTurnBroken;
    private boolean portraitKeyMode;
    private boolean repaintAll;
    private long lastFrameTime;
    private long lastAdTime;
    private int actionTarget;
    private int frameCount;
    private GameImage handTileImageUp;
    private boolean dirty;
    private boolean autoStart;
    private boolean isEastRound;
    private boolean fireHeld;
    private int menuRowCount;
    private boolean gameOver2;
    private GameImage handTileImageTop;
    /**
    * Set after a kan replacement draw and cleared when the next command runs.
    */
    private boolean kanJustMade;
    private boolean actionDirty;
    private boolean prevFire;
    private boolean isDialogOpen;
    private int menuX;
    private GameImage handTileImageLeft;
    private boolean callsBlocked;
    private boolean orientationChangeRequested;
    private boolean canDraw2;
    private boolean backHeld;
    private int menuY;
    private boolean inKeyEvent;
    private GameImage handTileImageRight;
    private boolean negativeKeyRepeat;
    private boolean isSettingsDialog;
    private boolean addHonba;
    private boolean isAutoMode;
    private int menuWidth;
    private GameImage discardTileImage;
    private boolean highKeyRepeat;
    private boolean dealerRotates;
    private boolean orientationNotice;
    private boolean inTimerEvent;
    private int menuRowHeight;
    public int activeSlot;
    private boolean clearRiichiSticks;
    private GameImage discardTileImageS;
    private boolean graphicsPaused;
    private long deadline;
    private boolean menuHighKeyRepeat;
    private boolean compactLayout;
    private int touchStartY;
    private GameImage tilePutUSImage;
    private boolean nonDealerWon;
    private boolean bubbleActive;
    private long lastNegativeKeyTime;
    private int heldSlot;
    private boolean adReady;
    private GameImage tilePutNSImage;
    private int indicatorCount;
    private boolean riichiWinPassed;
    private boolean markFlag;
    private boolean label5Dirty;
    private long lastHighKeyTime;
    private int buttonCount;
    private boolean rewardDirty;
    private int panelX;
    private GameImage tileTurnSImage;
    /**
    * Kan replacement tiles taken so far; the next one is deadWall[9 - deadWallIndex].
    */
    private int deadWallIndex;
    private boolean alertVisible;
    private boolean menuVisible;
    private boolean label6Dirty;
    private long lastMenuKeyTime;
    private int buttonsGameState;
    private boolean isPaused;
    private int panelY;
    private GameImage tileTurnNSImage;
    /**
    * Lowered by each kan replacement. At 0 or below, calls are not offered, and in turn state 2 a
    * passed discard ends in declareExhaustiveDraw.
    */
    private int remainingTiles;
    private boolean drawPending;
    private boolean isMocoMode;
    private boolean label7Dirty;
    private long keyFilterHoldStart;
    private String statusText;
    private int panelWidth;
    private GameImage personsImage;
    private int drawnTile;
    private boolean gameInProgress;
    private boolean loadRequested;
    private boolean label8Dirty;
    private String footerText;
    private int panelHeight;
    private GameImage stringImage;
    private int selectedTile;
    private byte cpuSpeed;
    private boolean swapMiddleButtons;
    private boolean label9Dirty;
    private GameImage background;
    private boolean resultShown;
    private int dealerIndex;
    private boolean isTileSelected;
    private boolean revealNoten;
    private boolean showNotenHands;
    private GameImage andUpImage;
    private boolean autoPlay2;
    private int padX;
    private int padY;
    private int colorIndex;
    private boolean greyPanelStyle;
    private GameImage andDownImage;
    private int pairCode;
    private int keyRepeatTicks;
    private boolean drawOffer;
    private GameImage andLeftImage;
    private int[] checkedHand;
    private int musicVolume;
    private int expireCountdown;
    private int dialogResult;
    private boolean animating3;
    private GameImage andRightImage;
    private int waitPatternCount;
    private int winPoints;
    private int rankRecent;
    private int riichiSticks;
    private boolean quitPending;
    private GameImage andLabel2Image;
    private int meldDataCount;
    /**
    * 1 to 7 while a command is being chosen, and 0 once one has run, with lastCommand keeping the
    * one that ran.
    */
    private int selectedCommand;
    // The riichi state (riichiStates) of the seat that setupTable sets up, read by addCommonYaku.
    private int riichiState;
    private int bestCount;
    private int honbaCount;
    private boolean swapLastButtons;
    private GameImage andLabel3Image;
    private boolean firstRun;
    private int lastKanSeat;
    private int rankAllTime;
    private int lastCommand;
    private int roundIndex;
    private boolean chankanFlag;
    private GameImage andLabel4Image;
    private int netEntryCount;
    private boolean computerWon;
    private int netTopScore1;
    private int calledMask;
    private int titleCursor;
    private long lastActionTime;
    private boolean panelVisible;
    private GameImage andEnterImage;
    private boolean touchActive;
    private boolean hintShown;
    // A seat has just called: it takes the called tile and does not draw.
    private boolean discardClaimed;
    // Seat 0 has just called: state 105 marks the discard it took.
    private boolean markClaimedDiscard;
    private int lastRound;
    private int handMeldCount;
    private int candidateCount;
    private int bgmLevel;
    private long lastMoveTime;
    private boolean replaying;
    private GameImage leftPanel;
    private boolean finished4;
    private int netTopScore2;
    private int menuSelection;
    /**
    * Index into callCandidates. The cycling actions keep it between 0 and candidateCount - 1, and
    * it is reset whenever the command changes.
    */
    private int candidateIndex;
    private int roundMenuCursor;
    private boolean touchActionHeld;
    private GameImage rightPanel;
    private int bestPoints;
    private int netTopScore3;
    private int bestFu;
    private int currentDealer;
    private int quitMenuCursor;
    private GameImage padUpImage;
    private long lastTouchTime;
    private int bestHan;
    private boolean rankBeyondList;
    private int turnSeat;
    private GameImage padDownImage;
    private long idleSince;
    private int lastKeyCode;
    private boolean canRegisterRanking;
    private int discardingPlayer;
    private int winnerSeat;
    private GameImage padLeftImage;
    private boolean boardDirty;
    private int randomTileKind;
    private boolean isConcealed;
    private boolean blinkOn;
    private int finalRank;
    private int keyStateBits;
    private boolean backKeyDown;
    private GameImage padRightImage;
    private long noticeShownAt;
    private int alertTimer;
    /**
    * Two full-width (U+3000) spaces.
    */
    private String leftSoftKeyLabel = "\u3000\u3000";
    private String rightSoftKeyLabel = "\u3000\u3000";
    /**
    * One packed code per meld; the yaku checks below always read all four slots.
    */
    private int[] handMeldCodes = new int[4];
    private int[] doraIndicators = new int[6];
    private int[] bestYaku = new int[14];
    private int[] bestYakuHan = new int[14];
    private int[] recordScores = new int[2];
    private int[][] rankingScores;
    private int[] rankingTopScores;
    private int gameState;
    private int[] deadWall;
    private int[][] hands;
    private int[] tileKindCounts;
    private int[] wallTiles;
    private int[] winYaku;
    private int[] winYakuHan;
    private int[] handSizes;
    private int[] handValues;
    private int[] yakuCounts;
    private int[] callMeldCounts;
    private boolean[] strongHandFlags;
    private int[] discardCounts;
    private int[][] discards;
    private int[][] discardTurns;
    private int[][] callCandidates;
    private int[] meldTags;
    private int[] riichiStates;
    private String[] seatMessages;
    private int[] statistics;
    private final String[] statLabels;
    private final String[] statPageTitles;
    private boolean[] ippatsuFlags;
    private boolean[] furitenFlags;
    private int[] scores;
    private int[] scoreDeltas;
    private final String[] titleMenu;
    private final String[] continueLabels;
    private final String[] recordLabels;
    private final String[] preRoundLabels;
    private final String[] saveExitLabels;
    private int sdkVersion;
    private Thread gameThread;
    private boolean[] timerActive;
    private boolean[] timerRepeat;
    private int[] timerInterval;
    private int[] timerRemaining;
    private int lastDirection;
    private boolean[] keyPending;
    private boolean[] keyReleasePending;
    private long[] keyReleaseTimes;
    private int[] avgX;
    private int[] avgY;
    private boolean renewOnly;
    private StringBuffer label1Text;
    private StringBuffer label2Text;
    private String emptyStatusText;
    private int lastClockMinute;
    private boolean[] pointerPressed;
    private boolean[] touchMoving;
    private boolean[] touchDragged;
    private boolean[] pointerDown;
    private int[] pressedButton;
    private int[] pressedKeyCode;
    private int[] touchX;
    private int[] touchY;
    private int[] touchStartX;
    private int[] touchDownY;
    private int[] padKeyMap;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] buttonBaseX;
    private int[] buttonBaseY;
    private int[] buttonBaseWidth;
    private int[] buttonBaseHeight;
    private int[] buttonIds;
    private boolean[] buttonEnabled;
    private boolean[] buttonPressed;
    private StringBuffer[] buttonLabelTexts;
    private boolean[] entryEnabled;
    private int[] entryX;
    private int[] entryY;
    private int[] entryWidth;
    private int[] entryHeight;
    private int[] entryIds;
    private int[] entryFontHeight;
    private String[] entryLabels;
    private String[] entryHints;
    private int[] optionIds;
    private int[] calibrationOffsetX;
    private int[] calibrationOffsetY;
    private final int[][] calibrationPoints;
    private int[] configValues;
    private long[] rewardExpiry;
    private int[] rewardLimitHours;
    private int[] waitPatterns;
    private int[] meldData;
    private boolean[] seatReady;
    private int[] targetSuit;
    private int[] threatLevel;
    private int[] handValue;
    private boolean[] aimsTerminals;
    private int helpPageCount;
    private String[] noticeTexts;
    private SurfaceHolder surfaceHolder;
    private Font touchInput;
    private boolean pendingFlag;
    private int blinkFrame;
    private int heldKey;
    private boolean handCheckOnly;
    private boolean handComplete;
    private int handResult;
    private int roundWind;
    private boolean adWatched;
    private int prevGameState;
    private int hintGameState;
    private boolean tenKeyMode;
    private boolean isDiscardAllowed;
    private int rewardHours;
    private int padWidth;
    private int padHeight;

    private int pressedMenuRow() {
        // The menu row under the touch, only while pointer 0 is pressed; otherwise -1.
        if (pointerPressed[0]) {
            return touchedMenuRow;
        }
        return -1;
    }

    private void drawCenteredWithColor(String text, int y, int color) {
        painter.setColor(color);
        // Centres within 240 pixels, so text 100 wide starts at x 70. Text wider than 240 gets a
        // negative x.
        drawMultiline(text, (240 - maxLineWidth(text)) / 2, y);
    }

    private void drawTitleScreen() {
        // The background goes first, so everything after it is drawn on top.
        graphics.drawImage(titleImage, 0, 0);
        drawMoneyLines();
        drawCenteredWithColor("(C)Sample Studio Ver.2.1", 224, Color.rgb(0, 0, 0));
        drawCenteredList(titleMenu, 94, titleCursor);
        drawNotice(4, 4);
    }

    private void drawMoneyLines() {
        // Two outlined money lines, white with black outline, 16 pixels apart.
        drawOutlinedText("\u73fe\u5728\u6240\u6301\u91d1\uff1a" + currentMoney + "\u5186", 60, 188, Color.rgb(255, 255, 255),
                Color.rgb(0, 0, 0));
        drawOutlinedText("\u6700\u5927\u6240\u6301\u91d1\uff1a" + highestMoney + "\u5186", 60, 204, Color.rgb(255, 255, 255),
                Color.rgb(0, 0, 0));
    }

    private void drawCenteredLarge(String text, int y) {
        // Same 240-pixel centring, measured in the large font.
        drawLargeString(text, (240 - largeTextWidth(text)) / 2, y);
    }

    // Length of the first unbroken run of target within the first runLimit entries.
    private int countRun(int[] values, int target) {
        int count = 0;
        int inRun = 0;
        // Example: values {0, 5, 5, 2, 5} with target 5 and runLimit 5 gives 2, and no match gives
        // 0. values needs at least runLimit entries.
        for (int index = 0; index < runLimit; index++) {
            if (values[index] == target) {
                count++;
                inRun = 1;
            } else if (inRun != 0) {
                return count;
            }
        }
        return count;
    }

    // total == -1: average per divisor; otherwise count and percentage of total.
    private String formatStatistic(int index, int divisor, int total) {
        if (total == -1) {
            if (divisor > 0) {
                // A statistic of 7 with divisor 3 gives scaled 233, shown as "2.33". padLeftZeros
                // turns 205 into "2.05". Further digits are dropped, not rounded.
                int scaled = statistics[index] * 100 / divisor;
                return scaled / 100 + "." + padLeftZeros(scaled % 100, 2);
            }
            return "" + statistics[index];
        }
        // Avoids dividing by zero while still showing the count.
        if (total == 0) {
            return statistics[index] + "/--.-%";
        }
        // 7 of 30 gives permille 233, shown as "7/23.3%". The count times 1000 must fit in an int.
        int permille = statistics[index] * 1000 / total;
        return statistics[index] + "/" + permille / 10 + "." + permille % 10 + "%";
    }

    private boolean hasAdjacentTiles(int tile, int player) {
        // Holds the turn of the last discard carrying bit 0x200000, or -1 if none does.
        int markedTurn = -1;
        boolean result = false;
        for (int index = 0; index < discardCounts[player]; index++) {
            if ((discards[player][index] & 0x200000) != 0) {
                markedTurn = discardTurns[player][index];
            }
        }
        // The low four bits hold the rank. Ranks 1 to 3 need a tile three above, 7 to 9 a tile
        // three below, and 4 to 6 both. Any other rank gives false.
        switch (tile & 0xf) {
            case 1:
            case 2:
            case 3:
                return countTiles(tile + 3, player, 999, markedTurn) > 0 ? true : result;
            case 4:
            case 5:
            case 6:
                return countTiles(tile + 3, player, 999, markedTurn) > 0 && countTiles(tile - 3, player, 999, markedTurn) > 0 ? true : result;
            case 7:
            case 8:
            case 9:
                return countTiles(tile - 3, player, 999, markedTurn) > 0 ? true : result;
            default:
                return false;
        }
    }

    // action 1 runs the selected command, 2/3 cycle through the available commands,
    // 4/5 cycle through the candidates of the selected command.
    private void handleCommand(int action) {
        // Runs before every action, with the last hand slot passed as the newest tile, so
        // handSizes[0] must be at least 1.
        setupTable(handOpened, currentDealer == 0, riichiStates[0], ippatsuFlags[0], false, kanJustMade, false, handSizes[0], deadWall, roundWindTile(), seatWindOf(0), hands[0][handSizes[0] - 1]);
        if (action != 1) {
            if (action == 2 || action == 3) {
                int startCommand = this.selectedCommand;
                int available;
                // Steps through 1 to 7 with wraparound until an available command is found or the
                // selection returns to where it began. Command 1 always passes, so this also ends
                // when starting from 0 after a command has run: action 2 lands on 1 at once, and
                // action 3 lands on 7 and walks down.
                do {
                    int previous = this.selectedCommand;
                    if (action == 2) {
                        if ((this.selectedCommand = previous + 1) >= 8) {
                            this.selectedCommand = 1;
                        }
                    } else if ((this.selectedCommand = previous - 1) < 1) {
                        this.selectedCommand = 7;
                    }
                    // Each step drops the candidate chosen for the previous command.
                    this.candidateIndex = 0;
                    // Calls are offered only while riichiStates[0] is not positive, tiles remain
                    // and callsBlocked is clear.
                    if (riichiStates[0] <= 0 && remainingTiles > 0 && !callsBlocked) {
                        int command = this.selectedCommand;
                        // When this branch tests 5, 6 or 7, it stores candidateCount as a side
                        // effect, so the count left behind belongs to the command the loop stops
                        // on. Command 5 needs a kan candidate, 6 a pon candidate, and 7 a chi
                        // candidate while discardingPlayer is 3. Command 4 needs a winning hand
                        // that is not furiten.
                        if (command != 1 && (command != 4
                                ? command != 5
                                ? command != 6 ? command != 7 || (candidateCount = findSequences(hands[0], callCandidates)) < 1 || this.discardingPlayer != 3
                                : (candidateCount = findPair(hands[0], callCandidates)) < 1 : (candidateCount = findTriplets(hands[0], callCandidates, false)) < 1
                                : !canWin(hands[0], this.discards[0]) || furitenFlags[0])) {
                            available = 0;
                            continue;
                        }
                    } else {
                        int command = this.selectedCommand;
                        // Outside that state only commands 1 and 4 can be chosen, and 4 still
                        // needs a winning hand that is not furiten.
                        if (command != 1 && (command != 4 || !canWin(hands[0], this.discards[0]) || furitenFlags[0])) {
                            available = 0;
                            continue;
                        }
                    }
                    available = 1;
                } while (startCommand != this.selectedCommand && available == 0);
                return;
            }
            if (action != 4) {
                if (action == 5) {
                    int index = this.candidateIndex;
                    // With candidateCount 3, action 5 goes 0, 1, 2, 0 and action 4 goes 0, 2, 1,
                    // 0.
                    this.candidateIndex = index >= candidateCount - 1 ? 0 : index + 1;
                }
            } else {
                int index = this.candidateIndex;
                this.candidateIndex = (index <= 0 ? candidateCount : index) - 1;
            }
        } else {
            // Cleared first, so it stays true only right after the kan branch below sets it again.
            kanJustMade = false;
            int command = this.selectedCommand;
            if (command != 4) {
                if (command != 5) {
                    if (command != 6) {
                        if (command != 7) {
                            sortHand(0);
                            if (canWin(hands[0], this.discards[0]) && riichiStates[0] > 0) {
                                riichiWinPassed = true;
                            }
                            // The hand is sorted and its tenpai state recorded before the last
                            // slot is emptied. 8388608 equals the 0x800000 bit that the kan branch
                            // sets on its claimed tile.
                            hands[0][handSizes[0] - 1] = 8388608;
                            // The seats after the discarder are checked in a fixed order, wins
                            // before calls, and the first match returns. The discarder's newest
                            // discard is the tile checked, so discardCounts for that seat must be
                            // at least 1.
                            int player = this.discardingPlayer;
                            if (player != 1) {
                                if (player != 2) {
                                    if (player == 3) {
                                        if (canWinOnDiscard(1, this.discards[player][discardCounts[player] - 1])) {
                                            hideCursor();
                                            graphics.beginDraw();
                                            drawBoard();
                                            declareWin(false, 1);
                                            graphics.endDraw();
                                            return;
                                        }
                                        int discarder = this.discardingPlayer;
                                        if (canWinOnDiscard(2, this.discards[discarder][discardCounts[discarder] - 1])) {
                                            hideCursor();
                                            graphics.beginDraw();
                                            drawBoard();
                                            declareWin(false, 2);
                                            graphics.endDraw();
                                            return;
                                        }
                                    }
                                } else {
                                    if (canWinOnDiscard(1, this.discards[player][discardCounts[player] - 1])) {
                                        hideCursor();
                                        graphics.beginDraw();
                                        drawBoard();
                                        declareWin(false, 1);
                                        graphics.endDraw();
                                        return;
                                    }
                                    int discarder = this.discardingPlayer;
                                    if (tryCall(3, this.discards[discarder][discardCounts[discarder] - 1])) {
                                        hideCursor();
                                        tryAction(3, true);
                                        lastCommand = this.selectedCommand;
                                        this.selectedCommand = 0;
                                        return;
                                    }
                                }
                            } else if (tryCall(2, this.discards[player][discardCounts[player] - 1])) {
                                hideCursor();
                                tryAction(2, true);
                                lastCommand = this.selectedCommand;
                                this.selectedCommand = 0;
                                return;
                            }
                            // Nobody took the discard, so unless abortiveDrawType() is 2 play
                            // simply moves on.
                            if (abortiveDrawType() != 2) {
                                graphics.beginDraw();
                                showAbortiveDraw();
                                graphics.endDraw();
                                return;
                            }
                            // In state 2, an empty wall ends the hand in a draw. Otherwise a
                            // discarder of 3 gets a prompt and state 112, and any other seat gets
                            // state 113. turnSeat becomes 2 for discarder 1 and 3 for discarder 2,
                            // and stays unchanged for 0.
                            if (remainingTiles <= 0) {
                                declareExhaustiveDraw();
                            } else {
                                int discarder = this.discardingPlayer;
                                int nextState;
                                if (discarder != 3) {
                                    if (discarder != 1) {
                                        if (discarder == 2) {
                                            turnSeat = 3;
                                        }
                                    } else {
                                        turnSeat = 2;
                                    }
                                    hideCursor();
                                    graphics.beginDraw();
                                    drawBoard();
                                    graphics.endDraw();
                                    nextState = 113;
                                } else {
                                    hideCursor();
                                    setSoftKeyLabels("\u624b\u51fa", "\uff92\uff86\uff6d\uff70");
                                    nextState = 112;
                                }
                                gameState = nextState;
                            }
                        } else {
                            int[] hand = hands[0];
                            int[] candidate = callCandidates[this.candidateIndex];
                            int first = candidate[0];
                            int firstTile = hand[first];
                            int[] flags = meldTags;
                            // The two candidate tiles get 0x404000 and the claimed tile in the
                            // last slot gets 0x204000, each combined with meldTags[0]. 0x4000 is
                            // this branch's bit, where the pon branch uses 0x2000 and the kan
                            // branch 0x8000.
                            hand[first] = firstTile | (flags[0] | 0x404000);
                            hand[candidate[1]] |= flags[0] | 0x404000;
                            hand[handSizes[0] - 1] |= flags[0] | 0x204000;
                            finishPlayerCall();
                        }
                    } else {
                        // Which tile gets 0x100000, 0x200000 or 0x400000 depends on
                        // discardingPlayer. A discarder of 0 leaves the hand unmarked before
                        // finishPlayerCall.
                        int player = this.discardingPlayer;
                        if (player != 1) {
                            if (player != 2) {
                                if (player == 3) {
                                    int[] hand = hands[0];
                                    int[] candidate = callCandidates[this.candidateIndex];
                                    int first = candidate[0];
                                    int firstTile = hand[first];
                                    int[] flags = meldTags;
                                    hand[first] = 0x202000 | flags[0] | firstTile;
                                    hand[candidate[1]] |= flags[0] | 0x402000;
                                    hand[handSizes[0] - 1] |= 0x402000 | flags[0];
                                }
                            } else {
                                int[] hand = hands[0];
                                int[] candidate = callCandidates[this.candidateIndex];
                                int first = candidate[0];
                                int firstTile = hand[first];
                                int[] flags = meldTags;
                                hand[first] = 0x102000 | flags[0] | firstTile;
                                int second = candidate[1];
                                int secondTile = hand[second];
                                hand[second] = 0x202000 | flags[0] | secondTile;
                                hand[handSizes[0] - 1] |= 0x402000 | flags[0];
                            }
                        } else {
                            int[] hand = hands[0];
                            int[] candidate = callCandidates[this.candidateIndex];
                            int first = candidate[0];
                            int firstTile = hand[first];
                            int[] flags = meldTags;
                            hand[first] = 0x202000 | flags[0] | firstTile;
                            hand[candidate[1]] |= flags[0] | 0x102000;
                            int last = handSizes[0] - 1;
                            int lastTile = hand[last];
                            hand[last] = 0x102000 | flags[0] | lastTile;
                        }
                        finishPlayerCall();
                    }
                } else {
                    // Three hand tiles are marked with 0x8000, and their bits 0x100000, 0x200000
                    // and 0x400000 are chosen by discardingPlayer.
                    int player = this.discardingPlayer;
                    if (player != 1) {
                        if (player != 2) {
                            if (player == 3) {
                                int[] hand = hands[0];
                                int[] candidate = callCandidates[this.candidateIndex];
                                int first = candidate[0];
                                int firstTile = hand[first];
                                int[] flags = meldTags;
                                hand[first] = 0x208000 | flags[0] | firstTile;
                                hand[candidate[1]] |= flags[0] | 0x408000;
                                hand[candidate[2]] |= 0x408000 | flags[0];
                            }
                        } else {
                            int[] hand = hands[0];
                            int[] candidate = callCandidates[this.candidateIndex];
                            int first = candidate[0];
                            int firstTile = hand[first];
                            int[] flags = meldTags;
                            hand[first] = 0x108000 | flags[0] | firstTile;
                            int second = candidate[1];
                            int secondTile = hand[second];
                            hand[second] = 0x208000 | flags[0] | secondTile;
                            hand[candidate[2]] |= 0x408000 | flags[0];
                        }
                    } else {
                        int[] hand = hands[0];
                        int[] candidate = callCandidates[this.candidateIndex];
                        int first = candidate[0];
                        int firstTile = hand[first];
                        int[] flags = meldTags;
                        hand[first] = firstTile | (flags[0] | 0x108000);
                        int second = candidate[1];
                        int secondTile = hand[second];
                        hand[second] = 0x108000 | flags[0] | secondTile;
                        int third = candidate[2];
                        int thirdTile = hand[third];
                        hand[third] = 0x208000 | flags[0] | thirdTile;
                    }
                    // The claimed last slot is marked before finishPlayerCall and overwritten with
                    // the replacement tile after it.
                    hands[0][handSizes[0] - 1] |= 0x800000;
                    finishPlayerCall();
                    // Replacement tile from the dead wall
                    int last = handSizes[0] - 1;
                    int index = this.deadWallIndex;
                    // Replacements count down from deadWall[9]: the first kan takes deadWall[9] and
                    // the second deadWall[8], so deadWallIndex must stay at most 9.
                    hands[0][last] = deadWall[9 - index];
                    this.deadWallIndex = index + 1;
                    // A replacement also counts against the live tiles, and kanJustMade reaches
                    // setupTable on the next action.
                    remainingTiles--;
                    kanJustMade = true;
                    indicatorCount++;
                }
            } else {
                // The hand's value and yaku are stored first. The hand is then shown for 1.5
                // seconds with the drawn tile blanked out.
                winPoints = evaluateHand(hands[0], winYaku, winYakuHan);
                gameState = 116;
                graphics.beginDraw();
                drawBoard();
                int[] hand = hands[0];
                int size = handSizes[0];
                int drawnTile = hand[size - 1];
                hand[size - 1] = 8388608;
                drawHand(2, hand);
                drawCallBanner(4, 0);
                sleepQuietly(1500);
                graphics.endDraw();
                graphics.beginDraw();
                drawBoard();
                graphics.endDraw();
                // The drawn tile must be put back after the pause, or the hand stays one tile
                // short.
                hands[0][handSizes[0] - 1] = drawnTile;
            }
            // Commands that reach here record themselves in lastCommand and reset the selection to
            // 0.
            lastCommand = this.selectedCommand;
            this.selectedCommand = 0;
            startAlertTimer(50);
        }
    }

    private void startNewGame() {
        hasSavedGame = false;
        boardWidth = 0;
        dealInCount = 0;
        resetScores();
        initRound();
        roundMenuCursor = 0;
        // Counters and scores are reset and a round is set up before play enters state 102.
        gameState = 102;
    }

    private int multiplierFor(int player) {
        // Every seat gets 1.
        return 1;
    }

    // Redraws the clock when the minute of the day changes.
    private void updateClock() {
        boolean show = true;
        // The clock counts as shown when bit 0 of displayOptions is set or clockAlwaysShown is
        // true.
        if ((displayOptions & 1) == 0 && !clockAlwaysShown) {
            show = false;
        }
        // A lastClockMinute of 0 forces a draw even when the clock is hidden or suppressed.
        // Nothing is drawn in state -4.
        if ((!portraitLayout && show || this.lastClockMinute == 0) && gameState != -4) {
            Calendar instance = Calendar.getInstance();
            // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so 13:05 gives 785.
            int minuteOfDay = instance.get(11) * 60 + instance.get(12);
            int lastMinute = this.lastClockMinute;
            if (lastMinute != minuteOfDay || lastMinute == 0) {
                this.lastClockMinute = minuteOfDay;
                drawClock(show);
            }
        }
    }

  private void showOptionsMenu() {
    int y;

    clearScreen();
    drawCentered("オプション", 12);

    // 0
    y = 0;
    // Row numbers follow draw order and must match the optionCursor values 0–4.
    drawOptionRow("音楽", padLeftSpaces(musicVolume, 4), "音楽を鳴らすかと、鳴らす場合の音量の設定です。", y++);

    // 1
    drawOptionRow("背景色", getColorName(), "背景色です。好みに応じて変更してください。", y++);

    // 2
    drawOptionRow("CPU思考速度", padLeftSpaces(cpuSpeed, 4), "CPUの思考速度です。小さい方が速くなります。", y++);

    // 3
    drawOptionRow("不聴牌でも開く",
                showNotenHands ? "  入" : "  切",
            "流局時、CPUが不聴牌でも牌を開くかの設定です。CPUの戦略を確認したいのなら「入」にしてください。", y++);

    // 4
    drawOptionRow("データ初期化", "", "データの初期化(ダウンロード直後の状態に戻す)が可能です。", y++);
  }

  /**
   * Draws the end-of-hand screen and also applies its effects, so it must run once per result.
   * State 120 advances the round, other non-final states update honba and riichi sticks, and each
   * player panel folds pending score deltas into scores.
   */
  private void drawRoundResult() {
    restoreBackground(0, 0, 240, 240);
    drawRectOnBoard(80, 80, 80, 70, Color.rgb(0, 0, 0));
    int current = gameState;
    // The final screens (123, 124) show only the panels, without the board.
    if (current != 123 && current != 124) {
      drawBoard();
    }
    drawPlayerPanel(80, 146, 0, "");
    drawPlayerPanel(160, 72, 1, "");
    drawPlayerPanel(80, 0, 2, "");
    drawPlayerPanel(0, 72, 3, "");
    int result = gameState;
    if (result == 120) {
      drawCenteredWithColor(dealerRotates ? "親流れます" : "連荘です", 109, Color.rgb(255, 255, 255));
      // roundIndex counts dealer changes. Once it reaches 8, the dealer seat no longer moves.
      if (dealerRotates && ++roundIndex < 8) {
        currentDealer = (currentDealer + 1) % 4;
      }
    } else if (result == 123) {
      drawCenteredWithColor("半荘終了", 109, Color.rgb(255, 255, 255));
    } else if (result == 124) {
      drawCenteredWithColor("あなたは\n" + finalRank + "位でした!", 103, Color.rgb(255, 255, 255));
    } else {
      // addHonba is applied before nonDealerWon, so when both are set the count ends at zero.
      if (addHonba) {
        honbaCount++;
      }
      if (clearRiichiSticks) {
        riichiSticks = 0;
      }
      if (nonDealerWon) {
        honbaCount = 0;
      }
    }
  }

  // Number of copies of the tile that are visible on the table (melds and dora indicators).
  private int countVisibleTiles(int tile) {
    // The low 12 bits hold the tile kind; higher bits are flags such as 0x1000 and 0x200000.
    int kind = tile & 0xfff;
    int count = countSameTiles(kind, 0) + countSameTiles(kind, 1) + countSameTiles(kind, 2) + countSameTiles(kind, 3);
    for (int k = 0; k < indicatorCount; k++) {
      // Dead-wall slot 1 is never counted, even while it lies within indicatorCount.
      if (k != 1 && deadWall[k] == kind) {
        count++;
      }
    }
    return count;
  }

  // Width of the widest line of a multi-line text.
  private int maxLineWidth(String s) {
    int start = 0;
    int maxWidth = 0;
    while (true) {
      int newline = s.indexOf('\n', start);
      if (newline == -1) {
        break;
      }
      int width = graphics.stringWidth(s.substring(start, newline));
      if (width >= maxWidth) {
        maxWidth = width;
      }
      start = newline + 1;
    }
    // The text after the last newline is measured too, or all of it when there is none. A trailing
    // newline yields an empty last line of width 0.
    int width = graphics.stringWidth(s.substring(start));
    return width >= maxWidth ? width : maxWidth;
  }

  // Whether the tile is safe against a riichi player by its suji.
  private boolean isSujiSafe(int tile, int seat, int viewer) {
    // Returns false unless the seat is in riichi and has neither targetSuit above 0 nor
    // aimsTerminals set.
    int riichi = riichiStates[seat];
    boolean safe = false;
    if (riichi == 0) {
      return false;
    }
    if (targetSuit[seat] <= 0 && !aimsTerminals[seat]) {
      // Becomes the turn of the seat's last discard flagged 0x200000, or stays -1 if there is
      // none.
      int riichiTile = -1;
      for (int k = 0; k < discardCounts[seat]; k++) {
        if ((discards[seat][k] & 0x200000) != 0) {
          riichiTile = discardTurns[seat][k];
        }
      }
      // The low 4 bits give the rank. Ranks 1–3 need a blocking tile three above, 7–9 three below,
      // and 4–6 both; for example, rank 5 checks ranks 2 and 8. Any other rank returns false.
      switch (tile & 0xf) {
        case 1:
        case 2:
        case 3:
          if (countTiles(tile + 3, seat, viewer, riichiTile) > 0) {
            safe = true;
          }
          break;
        case 4:
        case 5:
        case 6:
          return countTiles(tile + 3, seat, viewer, riichiTile) > 0
                  && countTiles(tile - 3, seat, viewer, riichiTile) > 0 ? true : safe;
        case 7:
        case 8:
        case 9:
          return countTiles(tile - 3, seat, viewer, riichiTile) > 0 ? true : safe;
        default:
          return false;
      }
    }
    return safe;
  }

  private void handleActionInput(int key) {
    // This reads the last hand slot, so handSizes[0] must be at least 1.
    setupTable(handOpened, currentDealer == 0, riichiStates[0], ippatsuFlags[0], true, this.kanJustMade, false,
            handSizes[0], this.deadWall, roundWindTile(), seatWindOf(0), hands[0][handSizes[0] - 1]);
    int nextState;
    switch (key) {
      case 1:
        {
          boolean wasRinshan = this.kanJustMade;
          this.kanJustMade = false;
          ippatsuFlags[0] = false;
          if (riichiStates[0] == 0) {
            furitenFlags[0] = false;
          }
          justCalled = false;
          int action = this.selectedCommand;
          if (action != 0) {
            if (action != 2) {
              if (action != 3) {
                if (action == 5) {
                  // kan, then draw a replacement tile from the dead wall
                  int[] meld = callCandidates[this.candidateIndex];
                  // With four hand indices, the four tiles are tagged as one meld, the fourth slot
                  // is emptied and the hand shrinks by three. Otherwise the tile at meld[0] is
                  // removed and later tiles of the same kind are retagged.
                  if (meld[3] != -1) {
                    int[] hand = hands[0];
                    int first = meld[0];
                    int value = hand[first];
                    int[] tags = meldTags;
                    hand[first] = value | (tags[0] | 0x1000);
                    hand[meld[1]] |= tags[0] | 0x1000;
                    hand[meld[2]] |= tags[0] | 0x1000;
                    hand[meld[3]] = 8388608;
                    // Each such kan lowers the shared tag by 16777216 (0x1000000), so the next
                    // meld gets a different tag. The tag starts at 150994944 (0x9000000) in
                    // resetGame.
                    tags[0] -= 16777216;
                    handSizes[0] -= 3;
                  } else {
                    int first = meld[0];
                    int value = hands[0][first];
                    for (int k = first + 1; k < 14; k++) {
                      int[] hand = hands[0];
                      int tile = hand[k];
                      if ((tile & 0xfff) == value) {
                        hand[k] = tile & ~0x2000 | 0x8000 | value;
                      }
                    }
                    hands[0][first] = 8388608;
                  }
                  this.kanJustMade = true;
                  firstTurnBroken = true;
                  indicatorCount++;
                  // This is set before sorting because the replacement tile is written to the last
                  // slot after the sort, and that slot is the one preselected.
                  this.selectedTile = handSizes[0] - 1;
                  sortTiles(hands[0]);
                  int last = handSizes[0] - 1;
                  int index = this.deadWallIndex;
                  // Replacement tiles come from the dead wall from index 9 downward: 9, 8, 7 and
                  // so on.
                  hands[0][last] = deadWall[9 - index];
                  this.deadWallIndex = index + 1;
                  remainingTiles--;
                  gameState = 105;
                  // A kan cancels the other seats' ippatsu.
                  boolean[] flags = ippatsuFlags;
                  flags[1] = false;
                  flags[2] = false;
                  flags[3] = false;
                }
              } else {
                winPoints = evaluateHand(hands[0], winYaku, winYakuHan);
                gameState = 116;
                winnerSeat = 0;
              }
            } else {
              graphics.beginDraw();
              drawBoardAll();
              graphics.endDraw();
              ippatsuFlags[0] = true;
              dirty = true;
              // double riichi on the first turn before any kan
              if (!firstTurnBroken && remainingTiles >= 66 && !wasRinshan) {
                riichiStates[0] = 2;
              } else {
                riichiStates[0] = 1;
              }
              this.selectedTile = callCandidates[this.candidateIndex][0];
              gameState = 110;
              // Riichi costs the player 1000 points, held as one stick.
              riichiSticks++;
              scores[0] -= 1000;
              clearState();
            }
            int chosen = this.selectedCommand;
            // Riichi and action 1 skip the announcement. A tsumo shows the hand and passes 1500
            // instead of 400.
            if (chosen != 2 && chosen != 1) {
              graphics.beginDraw();
              drawBoardAll();
              drawCallBanner(this.selectedCommand, 0);
              int delay;
              if (this.selectedCommand == 3) {
                drawHand(2, hands[0]);
                delay = 1500;
              } else {
                delay = 400;
              }
              pauseDrawing(delay);
              drawBoardAll();
              graphics.endDraw();
            }
            this.selectedCommand = 0;
            return;
          }
          // Action 0 returns to choosing a discard (state 110).
          clearState();
          this.selectedCommand = 0;
          gameState = 110;
          return;
        }
      case 2:
      case 3:
        {
          // move to the next action that is available, wrapping around
          int start = this.selectedCommand;
          boolean available;
          // Inside this do-while, continue jumps straight to the loop test, so whatever available
          // holds at that moment decides whether the search stops.
          do {
            int current = this.selectedCommand;
            if (key == 2) {
              if ((this.selectedCommand = current + 1) >= 8) {
                this.selectedCommand = 0;
              }
            } else if ((this.selectedCommand = current - 1) < 0) {
              this.selectedCommand = 7;
            }
            this.candidateIndex = 0;
            // Under riichi the hand is locked. With a winning hand only actions 1 and 3 are
            // offered; otherwise only 0, and a kan (5) that uses the drawn tile while the wall is
            // not empty.
            if (riichiStates[0] > 0) {
              if (canWin(hands[0], discards[0])) {
                int action = this.selectedCommand;
                if (action != 1 && action != 3) {
                  available = false;
                  continue;
                }
              } else {
                int action = this.selectedCommand;
                if (action != 0) {
                  if (action == 5 && remainingTiles > 0) {
                    if ((candidateCount = findTriplets(hands[0], callCandidates, true)) >= 1) {
                      available = true;
                    } else {
                      available = false;
                    }
                    if (available && !canKanInRiichi(hands[0][handSizes[0] - 1])) {
                      available = false;
                    }
                    // Preselects the kan candidate whose first tile equals the drawn tile in the
                    // last slot.
                    for (int k = 0; k < candidateCount; k++) {
                      int[] hand = hands[0];
                      if (hand[callCandidates[k][0]] == hand[handSizes[0] - 1]) {
                        this.candidateIndex = k;
                        break;
                      }
                    }
                    continue;
                  }
                  available = false;
                  continue;
                }
              }
            } else {
              int action = this.selectedCommand;
              if (action != 0) {
                if (action != 5) {
                  if (action != 2) {
                    // A win (3) is not offered right after a call unless the tile came from a
                    // rinshan draw.
                    if (action == 3 && (!justCalled || this.kanJustMade)) {
                      available = canWin(hands[0], discards[0]);
                      continue;
                    }
                    available = false;
                    continue;
                  }
                  // Riichi (2) needs at least four tiles left in the wall and at least one
                  // candidate group.
                  if (remainingTiles < 4 || (candidateCount = countGroups(hands[0], callCandidates)) < 1) {
                    available = false;
                    continue;
                  }
                } else if (justCalled || remainingTiles <= 0 || (candidateCount = findTriplets(hands[0], callCandidates, false)) < 1) {
                  available = false;
                  continue;
                }
              }
            }
            available = true;
          } while (start != this.selectedCommand && !available);
          return;
        }
      case 4:
        {
          if (riichiStates[0] > 0) {
            return;
          }
          // Left and right cycle the candidate while one is being chosen, otherwise the selected
          // tile. Both wrap; for example, index 0 of 3 goes to 2. Both keys are ignored under
          // riichi.
          if (isBusyState()) {
            int index = this.candidateIndex;
            this.candidateIndex = (index <= 0 ? candidateCount : index) - 1;
            return;
          }
          int selected = this.selectedTile;
          this.selectedTile = (selected <= 0 ? handSizes[0] : selected) - 1;
          return;
        }
      case 5:
        {
          if (riichiStates[0] > 0) {
            return;
          }
          if (isBusyState()) {
            int index = this.candidateIndex;
            this.candidateIndex = index >= candidateCount - 1 ? 0 : index + 1;
            return;
          }
          int selected = this.selectedTile;
          this.selectedTile = selected >= handSizes[0] - 1 ? 0 : selected + 1;
          return;
        }
      case 6:
        nextState = 107;
        break;
      case 7:
        nextState = 122;
        break;
      default:
        return;
    }
    gameState = nextState;
  }

  private void resetGame() {
    wallPos = 0;
    shuffleWall();
    for (int player = 0; player < 4; player++) {
      for (int i = 0; i < 13; i++) {
        hands[player][i] = -1;
      }
    }

    for (int i = 0; i < 34; i++) {
      tileKindCounts[i] = 0;
    }

    // All 14 dead-wall slots are filled from the queue before dealing, in this fixed slot order,
    // so the deal sequence depends on it.
    deadWall[5] = nextWallTile();
    deadWall[13] = nextWallTile();
    deadWall[4] = nextWallTile();
    deadWall[12] = nextWallTile();
    deadWall[3] = nextWallTile();
    deadWall[11] = nextWallTile();
    deadWall[2] = nextWallTile();
    deadWall[10] = nextWallTile();
    deadWall[0] = nextWallTile();
    deadWall[1] = nextWallTile();
    deadWall[7] = nextWallTile();
    deadWall[6] = nextWallTile();
    deadWall[9] = nextWallTile();
    deadWall[8] = nextWallTile();
    // Three rounds of four tiles to each seat, then one more each below, gives 13 tiles.
    for (int i = 0; i < 3; i++) {
      for (int player = 0; player < 4; player++) {
        int[] hand = hands[player];
        int base = i * 4;
        hand[base] = nextWallTile();
        hands[player][base + 1] = nextWallTile();
        hands[player][base + 2] = nextWallTile();
        hands[player][base + 3] = nextWallTile();
      }
    }

    for (int player = 0; player < 4; player++) {
      hands[player][12] = nextWallTile();
    }

    // the dealer starts with a drawn tile
    hands[0][13] = currentDealer == 0 ? nextWallTile() : 8388608;
    sortTiles(hands[0]);

    // CPU hands keep slot 13 filled with 8388608, the same filler used for empty discard slots.
    for (int player = 1; player < 4; player++) {
      int[] hand = hands[player];
      hand[13] = 8388608;
      sortTiles(hand);
      handSizes[player] = 14;
      runLimit = 14;
      seatReady[player] = isReadyAfterRemove(hands[player], 14 - 1);
    }

    for (int player = 0; player < 4; player++) {
      ippatsuFlags[player] = false;
      furitenFlags[player] = false;
      riichiStates[player] = 0;
      discardCounts[player] = 0;
      meldTags[player] = 150994944;

      for (int i = 0; i < 25; i++) {
        discards[player][i] = 8388608;
        discardTurns[player][i] = 0;
      }
      handValues[player] = 0;
      yakuCounts[player] = 0;
      callMeldCounts[player] = 0;
      strongHandFlags[player] = false;
      dialogResult = 0;
      seatMessages[player] = "　";
    }

    // Two dora-indicator slots start in use, and each kan adds one. Replacement draws restart at
    // dead-wall index 9.
    indicatorCount = 2;
    this.deadWallIndex = 0;
    // A kan replacement draw lowers this. The double-riichi test requires at least 66.
    remainingTiles = 69;
    handSizes[0] = 14;
    selectedTile = 13;
    discardClaimed = false;
    selectedCommand = 0;
    handOpened = false;
    kanJustMade = false;
    riichiWinPassed = false;
    chankanFlag = false;
    justCalled = false;
    noticeBoxVisible = false;
    firstTurnBroken = false;
    dirty = false;
    computerWon = false;
    turnSeat = currentDealer;
    randomTileKind = nextRandom(34);
    roundMenuCursor = 0;
  }

  private void setMenuCursor(int value) {
    // Only these screens keep a selection; in any other state the value is dropped.
    switch (gameState) {
      case 0:
        titleCursor = value;
        break;
      case 1:
        menuSelection = value;
        break;
      case 2:
        recordCursor = value;
        break;
      case 103:
        roundMenuCursor = value;
        break;
      case 122:
        quitMenuCursor = value;
        break;
    }
  }

  // Draws the clock in the top right corner.
  private void drawClock(boolean updateTime) {
    String str;

    if (portraitLayout)
      return;

    Calendar c = Calendar.getInstance();
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);
    // The hour is padded with a space and the minute with a zero, so 9:05 becomes " 9:05".
    str = new StringBuilder()
        .append(hour < 10 ? " " + hour : "" + hour).append(":")
        .append(minute < 10 ? "0" + minute : "" + minute).toString();

    // Holds GameLocks.drawLock while drawing to the shared painter.
    synchronized (GameLocks.drawLock) {
      painter.beginDraw();
      painter.drawRegion(rightPanel, 240, 0, 0, 0, rightPanelWidth, 14);
      if (updateTime) {
        // Centers a 30-pixel-wide text in the panel right of x=240. With updateTime false, only
        // the background is redrawn.
        drawOutlinedText(clockAlwaysShown ? "*LMW*" : str,
                (rightPanelWidth - 30) / 2 + 240, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
      }
      painter.endDraw();
    }
  }

  private void drawOptionRow(String label, String value, String description, int row) {
    // Rows are 18 pixels apart starting at y=36, and the cursor row is marked 6 pixels below its
    // text. For example, row 2 has its text at 72 and its marker at 78.
    int rowY = row * 18;
    int textY = rowY + 36;

    drawShadowedText(label, 40, textY,
            Color.rgb(255, 255, 255),
            Color.rgb(0, 0, 0));

    drawTextRightAligned(value, 212,
            textY,
            Color.rgb(255, 255, 255),
            Color.rgb(0, 0, 0));

    if (optionCursor == row) {
      rowY += 42;
      drawStairs(24,
          rowY,
          Color.rgb(255, 255, 0), 1);

      drawWrappedCentered(description, 160,
              Color.rgb(255, 255, 255), 200);
    }

    // Drawing row 0 calls clearListChoices, so every options redraw runs it.
    if (row == 0)
      clearListChoices();

    // Records a 180x16 area at x=36 for this row under its row index.
    addLogEntry(36, textY, 180, 16, row, label, value);
  }

  /**
   * The delta shown is added into the score after drawing and then cleared, so the next draw shows
   * the new total with no delta.
   */
  private void drawPlayerPanel(int x, int y, int player, String msg) {
    int delta = scoreDeltas[player], score = scores[player];

    drawGradientPanel(x, y, 80, 82);
    String title = "";

    // When a message is given, it replaces both score lines.
    if (msg.compareTo("") == 0) {
      if (delta != 0) {
        drawRightText((delta > 0 ? "+" : "") + delta + "点",
            x + 64, y + 55,
                delta > 0 ? Color.rgb(128, 192, 255) : Color.rgb(255, 192, 128));
      }
      drawRightText(score + "点", x + 64, y + 67,
              Color.rgb(255, 255, 255));
    } else {
      drawLabel(msg, x + 10, y + 60, Color.rgb(255, 255, 255));
    }

    y += 4;
    drawPortrait(x + 13, y, player);

    int color = windColor(player, false);

    // seatWindOf values other than these four leave the wind label empty.
    switch (seatWindOf(player)) {
      case 778:
        title = "東";
        break;
      case 1035:
        title = "南";
        break;
      case 1292:
        title = "西";
        break;
      case 1549:
        title = "北";
        break;
    }

    drawLabel(title, x + 64, y, color);

    // apply the shown score change
    scores[player] += scoreDeltas[player];
    scoreDeltas[player] = 0;
  }

  // Number of copies of the tile known to the given seat, including its own hand.
  private int countKnownTiles(int tile, int seat) {
    int kind = tile & 0xfff;
    int k = 0;
    int count = countSameTiles(kind, 0) + countSameTiles(kind, 1) + countSameTiles(kind, 2) + countSameTiles(kind, 3);
    for (int i = 0; i < indicatorCount; i++) {
      if (i != 1 && deadWall[i] == kind) {
        count++;
      }
    }
    // Scans all 14 slots of the seat's hand, including the drawn-tile slot.
    for (; k < 14; k++) {
      if ((hands[seat][k] & 0xfff) == kind) {
        count++;
      }
    }
    return count;
  }

  private int fourConcealedTripletsType() {
    if (countConcealedTriplets() >= 4) {
      if (pairCode == winningTile) {
        return 2;
      } else {
        return 1;
      }
    }
    return 0;
  }

  // type 0: frame timer, type 1: alert timer
  private void onTick(int type) {
    if (type != 0) {
      // The alert counts down by 50 per tick. At zero or below, slot 1 is reset and the alert
      // hidden.
      if (type == 1 && (alertTimer -= 50) <= 0) {
        stopTimer(1);
        this.alertVisible = false;
      }
    } else {
      int current = gameState;
      if (current != 106) {
        if (current == 111 || current == 116) {
          graphics.beginDraw();
          // Bit 2 of blinkFrame flips every 4 frames, which drives the blink of the winner seat
          // and the cursor.
          drawSeatInfo(winnerSeat, (blinkFrame & 4) != 0);
          if (gameState == 111 || !hideCursor) {
            if ((blinkFrame & 4) != 0) {
              drawRectOnBoard(cursorX, cursorY, cursorWidth, cursorHeight, Color.rgb(255, 0, 0));
            } else {
              restoreBackground(cursorX, cursorY, cursorWidth, cursorHeight);
            }
          }
          graphics.endDraw();
        }
      } else {
        int call = this.heldKey;
        // heldKey also selects the bit tested in the countdown flags; for example, heldKey 3
        // tests the value 8.
        if (call == 2 || call == 3 || call == 4 || call == 5) {
          int flags = pollKeyState();
          int seat = this.heldKey;
          if ((flags & 1 << seat) != 0) {
            int count = keyRepeatTicks + 1;
            keyRepeatTicks = count;
            // Redraws on the third tick and from the fifth onward while the bit stays set. A clear
            // bit restarts the count.
            if (count == 3 || count >= 5) {
              busy = true;
              handleKey(seat);
            }
          } else {
            keyRepeatTicks = 0;
          }
        }
      }
      // blinkFrame is tested before it is incremented, so the blink toggles on frames 0, 5, 10 and
      // so on. Only screens 0, 3 and 5 need a redraw for it.
      if (blinkFrame++ % 5 == 0) {
        blinkOn ^= true;
        int shown = gameState;
        if (shown == 0 || shown == 3 || shown == 5) {
          busy = true;
        }
      }
    }
  }

  private void restartTimer(int index) {
    // Activating a slot restarts it at its default value.
    timerActive[index] = true;
    timerRemaining[index] = timerInterval[index];
  }

    /**
     * States 107–109 and 122 blank the hints but keep the can* flags. Any other state clears all
     * flags.
     */
    private void updateStatusText() {
        switch (gameState) {
        case 106:
            updateKeyLabels("", canRiichi ? "リーチ" : "", canKan ? "カン"
                    : "", isDrawing ? "ツモ" : "");
            break;

        case 111:
            updateKeyLabels(canChi ? "チー" : "", canPon ? "ポン" : "",
                    canKan ? "カン" : "", canRon ? "ロン" : "");
            break;

        case 107:
        case 108:
        case 109:
        case 122:
            updateKeyLabels("", "", "", "");
            break;

        default:
            canChi = false;
            canPon = false;
            canKan = false;
            canRon = false;
            isDrawing = false;
            canRiichi = false;
            updateKeyLabels("", "", "", "");
            break;
        }
    }

    private void drawItemList(String[] items, int x, int y, int selected, int width, boolean[] activeFlags)  {

        // Each row is 14 pixels plus an 11-pixel margin, so 3 items give a 53-pixel panel.
        int panelHeight = (items.length) * 14 + 11;
        drawGradientPanel(x, y, width, panelHeight);
        drawMenu(items, x, y, selected, activeFlags);
    }

    private void showAbortiveDraw() {

        gameState = 114;
        drawBoardAll();

        // Any abortiveDrawType other than 0 or 1 draws an empty line.
        String modeText = "";
        switch (abortiveDrawType()) {
        case 0:
            modeText = "四風子連打";
            break;

        case 1:
            modeText = "四人立直";
            break;
        }

        drawCenteredText(modeText, 153 + 13);
    }

    /**
     * Percent-encodes every byte, letters and digits included, using the platform default charset.
     * Bytes come out signed, so adding 256 maps -1 to 255, giving "%ff". Values below 0x10 get a
     * leading zero so each byte always takes three characters: 10 gives "%0a". Hex digits are
     * lowercase.
     */
    private String urlEncode(String s) {
        byte[] b = s.getBytes();
        String result = "";
        StringBuffer temp;
        for (int i = 0; i < b.length; i++) {
            int v = b[i];
            if (v < 0) {
                v += 256;
            }
            if (v < 0x10) {
                temp = new StringBuffer();
                temp.append(result);
                temp.append("%0");
                temp.append(Integer.toHexString(v));
            } else {
                temp = new StringBuffer();
                temp.append(result);
                temp.append("%");
                temp.append(Integer.toHexString(v));
            }

            result = temp.toString();
        }

        return result;
    }

    /**
     * Reads into one 0xffff-byte buffer and stops at 65535 bytes; anything beyond stays in the
     * stream. read returns -1 at end of stream and 0 once the buffer is full, and both end the
     * loop.
     */
    private byte[] readAllBytes(InputStream in) throws IOException {
        byte[] whole = new byte[0xffff];
        int p = 0;
        int r;
        for (;; p += r) {
            r = in.read(whole, p, 0xffff - p);
            if (r <= 0) {
                break;
            }
        }
        // Trims the result to the bytes actually read.
        byte[] out = new byte[p];
        System.arraycopy(whole, 0, out, 0, p);
        return out;
    }

    // 十分な枚数が揃っている色を返す（なければ 0）
    private int findFlushSuit(int seat) {
        int allowance = multiplierFor(seat);
        int count16 = 0;
        int excluded16 = 0;
        int count32 = 0;
        int excluded32 = 0;
        int count48 = 0;
        int excluded48 = 0;
        for (int i = 0; i < 14; i++) {
            int tile = hands[seat][i];
            int suit = tile & 0xf0;
            if (suit == 16) {
                count16++;
            } else if (suit == 32) {
                count32++;
            } else if (suit == 48) {
                count48++;
            }
            if (isExcludedTile(tile)) {
                if (suit == 16) {
                    excluded16++;
                } else if (suit == 32) {
                    excluded32++;
                } else if (suit == 48) {
                    excluded48++;
                }
            }
        }
        if (count16 >= 10 - excluded16 - allowance) {
            return 16;
        }
        if (count32 >= 10 - excluded32 - allowance) {
            return 32;
        }
        if (count48 >= 10 - excluded48 - allowance) {
            return 48;
        }
        return 0;
    }

    // ポンできるなら鳴いて true を返す
    private boolean tryChi(int seat, int tile) {
        // Only the low 12 bits of the called tile are kept, dropping any flag bits set above them.
        int called = tile & 0xfff;
        if (shouldCallTile(seat, called)) {
            int[][] patterns = (int[][]) Array.newInstance(int.class, new int[] { 14, 4 });
            int[] hand = hands[seat];
            hand[handSizes[seat] - 1] = called;
            int size = handSizes[seat];
            setupTable(size != 14, currentDealer == seat, riichiStates[seat], ippatsuFlags[seat], false, false, false,
                    size, deadWall, roundWindTile(), seatWindOf(seat), hands[seat][handSizes[seat] - 1]);
            // A pon is refused while in riichi or once the wall is empty. Only the first pattern
            // found is used.
            if (riichiStates[seat] == 0 && remainingTiles > 0 && findPair(hands[seat], patterns) > 0) {
                int[] pattern = patterns[0];
                // Which bit mask each of the three tiles gets depends on where the discarder sits
                // relative to the caller. meldTags[seat] is ORed into all three so they are
                // tagged as one meld.
                if (isChiLower(seat, discardingPlayer)) {
                    hand[pattern[0]] |= meldTags[seat] | 0x402000;
                    hand[pattern[1]] |= 0x202000 | meldTags[seat];
                    hand[handSizes[seat] - 1] |= 0x402000 | meldTags[seat];
                } else if (isOppositeSeat(seat, discardingPlayer)) {
                    hand[pattern[0]] |= 0x102000 | meldTags[seat];
                    hand[pattern[1]] |= 0x202000 | meldTags[seat];
                    hand[handSizes[seat] - 1] |= 0x402000 | meldTags[seat];
                } else if (isChiUpper(seat, discardingPlayer)) {
                    hand[pattern[0]] |= meldTags[seat] | 0x102000;
                    hand[pattern[1]] |= 0x202000 | meldTags[seat];
                    hand[handSizes[seat] - 1] |= 0x102000 | meldTags[seat];
                }
                // The pattern indices point into the unsorted hand, so the marks above must be
                // applied before sortTiles reorders it.
                turnSeat = seat;
                // Steps the marker down by 0x1000000 so the next meld from this seat gets a
                // different tag.
                meldTags[seat] -= 16777216;
                handSizes[seat] -= 3;
                discardClaimed = true;
                firstTurnBroken = true;
                // A call clears ippatsu for all four seats.
                ippatsuFlags[0] = false;
                ippatsuFlags[1] = false;
                ippatsuFlags[2] = false;
                ippatsuFlags[3] = false;
                callMeldCounts[seat]++;
                sortTiles(hands[seat]);
                int from = discardingPlayer;
                // Flags the discard as taken in the discarder's pool.
                discards[from][discardCounts[from] - 1] |= 0x100000;
                drawDiscards(from);
                drawPlayerHand(false, seat);
                drawCallBanner(6, seat);
                sleepQuietly(900);
                drawBoardAll();
                return true;
            }
        }
        hands[seat][handSizes[seat] - 1] = 8388608;
        return false;
    }

    /**
     * Replaces every non-overlapping occurrence from left to right. The inserted text is not
     * scanned again, so "a-b-c" with "-" to "+" gives "a+b+c". Recursion depth grows by one per
     * occurrence.
     */
    private String replaceAll(String text, String target, String replacement) {
        int index = text.indexOf(target);
        if (index == -1) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(text.substring(0, index) + replacement);
        // Only recurses while text remains after the match.
        if (target.length() + index < text.length()) {
            buffer.append(this.replaceAll(text.substring(index + target.length(), text.length()),
                    target, replacement));
        }
        return buffer.toString();
    }

    // 牌をツモって捨てる牌の位置を返す（ツモ和了なら -1）
    private int selectDiscard(int mode) {
        int[][] patterns = (int[][]) Array.newInstance(int.class, new int[] { 14, 4 });
        if (remainingTiles == 0) {
            remainingTiles--;
            return 0;
        }
        // After a call the caller does not draw, because the called tile has already filled the
        // hand.
        if (!discardClaimed) {
            remainingTiles--;
            int tile = drawnTile = nextWallTile();
            hands[turnSeat][handSizes[turnSeat] - 1] = tile;
            idle();
            drawPlayerHand(false, turnSeat);
            pauseForCpu();
        }
        int size = handSizes[turnSeat];
        setupTable(size != 14, currentDealer == turnSeat, riichiStates[turnSeat], ippatsuFlags[turnSeat],
                true, false, false, size, deadWall, roundWindTile(), seatWindOf(turnSeat),
                hands[turnSeat][handSizes[turnSeat] - 1]);
        int seat = turnSeat;
        // Drawing ends this seat's own ippatsu chance. The flag is only set again below if riichi
        // is declared on this turn.
        ippatsuFlags[seat] = false;
        // A win is only checked in riichi, with an open hand, with fewer than 8 tiles left, or
        // when seatReady is set.
        if (riichiStates[seat] > 0 || handSizes[seat] != 14 || remainingTiles < 8 || seatReady[seat]) {
            if (!discardClaimed && canWin(hands[seat], discards[seat])) {
                return -1;
            }
            // In riichi the drawn tile is always discarded. This happens before sortTiles, so the
            // drawn tile is still in the last slot.
            if (riichiStates[turnSeat] > 0) {
                return handSizes[turnSeat] - 1;
            }
        }
        sortTiles(hands[turnSeat]);
        int[] scoreList = new int[handSizes[turnSeat]];
        int[] waits = new int[2];
        int[] work = new int[14];
        planOtherHands(turnSeat);
        handValues[turnSeat] = 0;
        boolean tenpai = false;
        // Scores the hand once per possible discard, removing tile i each time. tenpai is only
        // recorded when a discard beats the best score so far.
        for (int i = 0; i < handSizes[turnSeat]; i++) {
            copyTiles(hands[turnSeat], work);
            work[i] = 8388608;
            sortTiles(work);
            buildWaitPatterns(work, handSizes[turnSeat], !strongHandFlags[turnSeat], false);
            int score = scoreList[i] = scoreHandShape(work, handSizes[turnSeat]);
            if (handValues[turnSeat] < score) {
                if (isReadyAfterRemove(work, handSizes[turnSeat] - 1)) {
                    tenpai = true;
                }
                handValues[turnSeat] = scoreList[i];
            }
        }
        int bestValue = -1000;
        int bestIndex = 0;
        int bestWait = 0;
        // Combines each discard's hand score with how safe the tile is. Ties keep the earlier
        // index. The wait data is captured only for the leading candidate.
        for (int i = 0; i < handSizes[turnSeat]; i++) {
            int safety = evaluateDiscard(hands[turnSeat][i], turnSeat);
            int value = weightedValue(scoreList[i], safety, tenpai);
            if (bestValue < value) {
                copyTiles(hands[turnSeat], work);
                work[i] = 8388608;
                sortTiles(work);
                buildWaitPatterns(work, handSizes[turnSeat], !strongHandFlags[turnSeat], false);
                waits[0] = waitPatterns[0];
                waits[1] = waitPatterns[1];
                bestWait = waitPatternCount;
                bestValue = value;
                bestIndex = i;
            }
        }
        int lastSeat = turnSeat;
        // handValues now holds the score of the chosen discard, not the highest hand score.
        handValues[lastSeat] = scoreList[bestIndex];
        // 条件が揃えばリーチを宣言する
        if (bestValue > 120 && remainingTiles >= 8) {
            int count = countGroups(hands[lastSeat], patterns);
            if (count > 0 && handSizes[turnSeat] == 14) {
                for (int k = 0; k < count; k++) {
                    if (patterns[k][0] == bestIndex && shouldMeld(waits, bestWait, bestIndex)) {
                        ippatsuFlags[turnSeat] = true;
                        dirty = true;
                        // State 2 only when nobody has called yet and 66 or more tiles remain;
                        // otherwise 1. Declaring costs this seat 1000 points and adds a riichi
                        // stick.
                        riichiStates[turnSeat] = !firstTurnBroken && remainingTiles >= 66 ? 2 : 1;
                        riichiSticks++;
                        scores[turnSeat] -= 1000;
                        return bestIndex;
                    }
                }
            }
        }
        return bestIndex;
    }

    /**
     * Returns false and does nothing on release. pendingAction is reset to -1 on every press, so a
     * miss leaves it at -1.
     */
    private boolean handleClick(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        this.pendingAction = -1;
        switch (this.gameState) {
        case 106:
            if (!this.isBusyState()) {
                int idx = this.handTouchIndex(x, y);
                this.pendingAction = idx;

                if (idx != -1) {
                    this.selectedTile = idx;

                    this.needsRepaint = true;
                }

                return true;
            }
            // 処理中は 111 と同じ扱い
        case 111: {
            int idx = this.handTouchIndex(x, y);
            this.pendingAction = idx;

            if (idx != -1) {
                this.candidateIndex = idx;

                this.needsRepaint = true;
            }

            return true;
        }
        }

        return false;
    }

    private void drawMenuPointer(int x, int y) {
        graphics.drawRegion(majanSprites, x, y, 10, 10, 8, 14);
    }

    private void drawBackMenu() {
        setSoftKeyLabels("", "戻る");
        graphics.drawImage(titleImage, 0, 0);
        drawCenteredList(recordLabels, 114, recordCursor);
    }

    /**
     * Searches only the first labelCount entries; returns -1 when nothing matches.
     */
    private int findIndex(int value) {
        for (int i = 0; i < labelCount; i++) {
            if (buttonIds[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private String getMenuLabel(int index, String s) {
        // A null label becomes an empty string.
        if (s == null)
            return "";
        switch (gameState) {
        case -1:
        case 0:
        case 1:
            if (s.equals("終了")) {
                // In states -1 to 1, "終了" becomes "メニュー", or is hidden once backRequested is set.
                return !this.backRequested ? "メニュー" : "";
            }
            break;
        }
        return s;
    }

    // 捨て牌で和了できるか判定する
    private boolean canWinOnDiscard(int seat, int tile) {
        // Flag bits above the low 20 are stripped before the tile is placed.
        hands[seat][handSizes[seat] - 1] = 0xfffff & tile;
        int size = handSizes[seat];
        setupTable(size != 14, currentDealer == seat, riichiStates[seat], ippatsuFlags[seat], false, false, false,
                size, deadWall, roundWindTile(), seatWindOf(seat), hands[seat][handSizes[seat] - 1]);
        // A closed hand that is neither in riichi nor seatReady never takes a win on a discard.
        if (riichiStates[seat] <= 0 && handSizes[seat] == 14 && !seatReady[seat]
                || !canWin(hands[seat], discards[seat])) {
            hands[seat][handSizes[seat] - 1] = 8388608;
            return false;
        }
        int handValue = evaluateHand(hands[seat], winYaku, winYakuHan);
        int loss = pointDifference(seat, discardingPlayer);
        // Without riichi, the win is declined when its value is below the estimated loss, unless
        // that loss is 8000 or more.
        if (riichiStates[seat] == 0 && handValue < loss && loss < 8000) {
            hands[seat][handSizes[seat] - 1] = 8388608;
            return false;
        }
        pendingWinTile = tile;
        hands[seat][handSizes[seat] - 1] = 8388608;
        return true;
    }

    void stopGame() {
        // Sets the state before notifying the activity, so it sees -4.
        gameState = -4;
        activity.closeApp();
        // Only drops this reference; the thread itself is not interrupted here.
        gameThread = null;
    }

    private boolean handleDragTouch(int x, int y, boolean pressed) {

        if (!pressed)
            return false;

        switch (gameState) {
        case 106:
        case 111:
            // While button 0 is disabled, touches in these states are consumed without any effect.
            if (touchDragged[0]) {
                return handleClick(x, y, true);
            } else {
                return true;
            }
        }

        return false;
    }

    private void drawCenteredList(String[] items, int y, int selectedIdx) {
        int maxWidth = 0;
        for (int l = 0; l < items.length; ++l) {
            if (maxWidth <= graphics.stringWidth(items[l])) {
                maxWidth = graphics.stringWidth(items[l]);
            }
        }
        // Adds 34 pixels of padding and centres the panel on a 240-wide screen: a widest label of
        // 60 gives width 94 at x = 73.
        int width = maxWidth + 34;
        drawItemList(items, (240 - width) / 2, y, selectedIdx, width, null);
    }

    // ベスト５とネットランキングを描画する
    private void drawBestScores() {
        clearScreen();
        drawCenteredText("ベスト５(" + recordLabels[recordCursor] + ")", 16, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        int mode = recordCursor;
        drawBrightText("1位", 60, 40);
        // Mode 0 lists five local scores; other modes show only first place and dashes for the
        // rest.
        if (mode == 0) {
            drawRightAligned(rankingScoreLabel(0, recordCursor), 180, 40);
            drawBrightText("2位", 60, 56);
            drawRightAligned(rankingScoreLabel(1, recordCursor), 180, 56);
            drawBrightText("3位", 60, 72);
            drawRightAligned(rankingScoreLabel(2, recordCursor), 180, 72);
            drawBrightText("4位", 60, 88);
            drawRightAligned(rankingScoreLabel(3, recordCursor), 180, 88);
            drawBrightText("5位", 60, 104);
            drawRightAligned(rankingScoreLabel(4, recordCursor), 180, 104);
        } else {
            drawRightAligned(rankingScoreLabel(0, recordCursor), 180, 40);
            drawBrightText("2位", 60, 56);
            drawRightAligned("-----", 180, 56);
            drawBrightText("3位", 60, 72);
            drawRightAligned("-----", 180, 72);
            drawBrightText("4位", 60, 88);
            drawRightAligned("-----", 180, 88);
            drawBrightText("5位", 60, 104);
            drawRightAligned("-----", 180, 104);
        }
        int state = gameState;
        // State 3 shows local ranking status; state 5 shows the network result. Any other state
        // draws only the list.
        if (state != 3) {
            if (state == 5) {
                int result = netRankingResult;
                if (result == -1) {
                    drawCenteredWithColor("エラー", 128, Color.rgb(255, 0, 0));
                    drawWrappedCentered("通信に失敗しました。電波・通信設定を確認して下さい。ﾊﾞｰｼﾞｮﾝｱｯﾌﾟが必要な可能性もあります。\n",
                            156, Color.rgb(255, 255, 255), 196);
                } else {
                    int rowY;
                    if (result == 1) {
                        drawCenteredWithColor("ネットランキング", 120, Color.rgb(255, 255, 255));
                        drawCentered("歴代：" + rankAllTime + "位" + (rankBeyondList ? "以下" : "") + "です", 136);
                        drawCentered("最新100人中" + rankRecent + "位", 220);
                        rowY = 154;
                    } else {
                        drawCenteredWithColor("ネットランキング", 128, Color.rgb(255, 255, 255));
                        rowY = 152;
                    }
                    drawBrightText("1位", 60, rowY);
                    drawRightAligned(formatScore(netTopScore1, recordCursor), 180, rowY);
                    int secondY = rowY + 16;
                    drawBrightText("2位", 60, secondY);
                    drawRightAligned(formatScore(netTopScore2, recordCursor), 180, secondY);
                    rowY += 32;
                    drawBrightText("3位", 60, rowY);
                    drawRightAligned(formatScore(netTopScore3, recordCursor), 180, rowY);
                    drawCentered("登録者数 " + netEntryCount + "人", 206);
                    if (netRankingResult == 1 && blinkOn) {
                        int rank = rankAllTime;
                        if (1 <= rank && rank <= 3) {
                            int highlightY;
                            int score;
                            if (rank == 1) {
                                // These y values match the row positions used when netRankingResult
                                // is 1: rowY starts at 154 and steps by 16.
                                highlightY = 154;
                                drawLabel("1位", 60, 154, Color.rgb(255, 255, 0));
                                score = netTopScore1;
                            } else if (rank == 2) {
                                highlightY = 170;
                                drawLabel("2位", 60, 170, Color.rgb(255, 255, 0));
                                score = netTopScore2;
                            } else if (rank == 3) {
                                highlightY = 186;
                                drawLabel("3位", 60, 186, Color.rgb(255, 255, 0));
                                score = netTopScore3;
                            } else {
                                return;
                            }
                            drawRightText(formatScore(score, recordCursor), 180, highlightY, Color.rgb(255, 255, 0));
                        }
                    }
                }
            }
        } else if (blinkOn) {
            if (canRegisterRanking) {
                drawCenteredWithColor("ネットランキング登録可能", 142, Color.rgb(255, 255, 255));
            } else {
                drawCenteredWithColor("ネットランキング見れます", 142, Color.rgb(255, 255, 255));
            }
            int rank = localRank;
            int row = rank - 1;
            if (1 <= rank && rank <= 5) {
                String label = localRank + "位";
                // Ranks 1–5 map to rows at 40, 56, 72, 88 and 104, so rank 3 gives 72.
                int rowY = row * 16 + 40;
                drawLabel(label, 60, rowY, Color.rgb(255, 255, 0));
                drawRightText(rankingScoreLabel(row, recordCursor), 180, rowY, Color.rgb(255, 255, 0));
                drawCenteredWithColor("ランキングIN!", 128, Color.rgb(255, 255, 0));
            }
        }
    }

    /**
     * Adds the remaining hours to count when the value is valid and 3 or fewer hours remain. With
     * count 24 and 2 remaining, both texts show "26時間" in place of "24時間".
     */
    private void setTimeLimit(int value, int count, String msg0, String msg1) {

        int i = count;

        if (gameState != -4) {
            if (this.isTimeValid(value) && this.getRemainingHours(value) <= 3) {
                i += this.getRemainingHours(value);
            }
        } else {
            setSoftKeyLabel(1, "");
            setSoftKeyLabel(2, "");
            flushQueuedDraws();
        }

        this.activeSlot = value;
        this.rewardHours = i;

        this.statusText = replaceAll(msg0, count + "時間", i + "時間");
        this.footerText = replaceAll(msg1, count + "時間", i + "時間");

        this.isPaused = true;
    }

    private int buttonAtIfPressed(int x, int y, int pointer) {
        // Returns -1 unless that button is currently pressed.
        if (!pointerPressed[pointer]) {
            return -1;
        }
        return hitTest(x, y, pointer);
    }

    /**
     * Scales a loss "delta" around "base" by a factor of at most 250 and at least 30 percent. The
     * dealer's rate is 90 and everyone else's is 100. With an empty wall the factor starts from
     * 250 instead. For example, a non-dealer with base 100, handValues 100, 34 tiles left and
     * delta -50 clamped to -35 gets factor 120 and a result of 100 + 42 = 142.
     */
    private int weightedValue(int base, int delta, boolean clampLoss) {
        int player = this.turnSeat;
        int rate = player == currentDealer ? 90 : 100;
        if (clampLoss && delta <= -35) {
            delta = -35;
        }
        int remaining = this.remainingTiles;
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
        for (int k = 0; k < meldDataCount; k++) {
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
                if (isTerminalOrHonor(hands[turnSeat][k])) {
                    allSimple = 0;
                }
                if (isDora(hands[turnSeat][k])) {
                    doraCount++;
                }
            }
        }
        int yakuhai = countValueTriplets(turnSeat);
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
                        int[] hand = hands[turnSeat];
                        if (countTile(hand, hand[k], 14) == 1) {
                            target = hands[turnSeat][k];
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
        if (canMakeMeld(closedWait != 0 ? (meld[1] & 0xfff) + 1 : target, skipIndex)) {
            return true;
        }
        if (canMakeMeld(pairTile, skipIndex)) {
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
            int remaining = this.remainingTiles;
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
                return nextRandom(100) < 25;
            }
            if (doraCount + allSimple + yakuhai == 2) {
                return nextRandom(100) < 75;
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
            DataOutputStream stream = FileStore.openOutput("config", 0);
            stream.writeInt(savedOrientation);
            stream.writeInt(displayOptions);
            stream.writeInt(deviceSettingMode);
            stream.writeInt(launchCount);
            stream.writeInt(lastLaunchDay);
            stream.writeInt(promptCounter);
            for (int k = 0; k < 3; k++) {
                stream.writeInt(avgX[k]);
                stream.writeInt(avgY[k]);
            }
            stream.writeUTF(getDeviceName());
            for (int k = 0; k < 15; k++) {
                stream.writeLong(rewardExpiry[k]);
            }
            for (; index < 50; index++) {
                stream.writeInt(configValues[index]);
            }
            stream.close();
            // Commit runs only after every field has been written. Any exception skips it without
            // notice.
            FileStore.commit();
        } catch (Exception e) {}
    }

    /**
     * Nothing happens unless this pointer is down. Leaving a button redraws it unpressed in a
     * partial frame and plays its release sounds before the new button is pressed.
     */
    private void updateHover(int x, int y, int pointer) {
        if (!pointerPressed[pointer]) {
            return;
        }
        if (!handleCallSelect(x, y, pointer)) {
            int button = buttonAtIfPressed(x, y, pointer);
            if (button != -1) {
                int pressed = pressedButton[pointer];
                if (button != pressed) {
                    if (pressed != -1) {
                        painter.beginDraw();
                        drawSlotPair(pressedButton[pointer], false);
                        painter.endDraw();
                        releaseDiagonalKey(pressedButton[pointer]);
                        releaseKey(pressedKeyCode[pointer]);
                    }
                    handleSelection(x, y, pointer);
                }
            } else if (pressedButton[pointer] != -1) {
                painter.beginDraw();
                drawSlotPair(pressedButton[pointer], false);
                painter.endDraw();
                releaseDiagonalKey(pressedButton[pointer]);
                releaseKey(pressedKeyCode[pointer]);
                pressedButton[pointer] = -1;
            }
        }
        // Menu and hand-tile hover are tracked for the first pointer only.
        if (pointer != 0) {
            return;
        }
        int item = menuItemAt(x, y);
        if (item != -1) {
            if (item != touchedMenuRow) {
                handleSelection(x, y, 0);
            }
        } else if (touchedMenuRow != -1) {
            needsRepaint = true;
            touchedMenuRow = -1;
        }
        int tileIndex = entryIdAt(x, y, true);
        if (tileIndex != -1) {
            int hovered = this.heldSlot;
            if (tileIndex != hovered) {
                if (hovered != -1) {
                    painter.beginDraw();
                    drawEntryById(this.heldSlot, false);
                    painter.endDraw();
                }
                handleSelection(x, y, 0);
            }
        } else if (this.heldSlot != -1) {
            painter.beginDraw();
            drawEntryById(this.heldSlot, false);
            painter.endDraw();
            this.heldSlot = -1;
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
            tapKey(1);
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
        drawGradientPanel(left, top, width, height);
        drawCentered(wrapText(text, textWidth), top + 8);
    }

    private void drawRiichiStick(int seat) {
        // Directions 0 to 3 map to bottom, right, top and left positions. Any other value draws
        // nothing.
        switch (seat) {
            case 0:
                drawHorizontalStick(108, 141);
                break;
            case 1:
                drawVerticalStick(159, 102);
                break;
            case 2:
                drawHorizontalStick(108, 81);
                break;
            case 3:
                drawVerticalStick(77, 102);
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
        painter.beginDraw();
        painter.setFontSize(12);
        showTextBoxFitted("\u52d5\u753b\u53d6\u5f97\u4e2d\u2026");
        painter.endDraw();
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
            sleepQuietly(30);
        }
        if (loaded && !current.adFailed) {
            painter.beginDraw();
            showTextBoxFitted("\u52d5\u753b\u6e96\u5099\u304c\u3067\u304d\u307e\u3057\u305f\n\u30bf\u30c3\u30c1\u3067\u52d5\u753b\u8996\u8074\u958b\u59cb");
            painter.endDraw();
            // Waits until pollKeyState returns 0 before the ad is started.
            while (pollKeyState() != 0) {
                sleepQuietly(15);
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
                sleepQuietly(30);
            }
        }
        painter.beginDraw();
        showTextBoxFitted("\u52d5\u753b\u53d6\u5f97\u304c\u3067\u304d\u307e\u305b\u3093\n\u901a\u4fe1\u74b0\u5883\u7b49\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\n\u307e\u305f\u306f\u8868\u793a\u3067\u304d\u308b\u5e83\u544a\u304c\u3042\u308a\u307e\u305b\u3093");
        painter.endDraw();
        waitKeyPress();
    }

    private int hitTest(int x, int y, int pointer) {
        // The extra button is tested first, on raw coordinates without offsetX/offsetY, so it wins
        // over any button beneath it.
        if (noticeBoxVisible) {
            int left = noticeBoxX;
            int right = left + noticeBoxWidth;
            int top = noticeBoxY;
            if (isInRect(left, right, top, top + noticeBoxHeight, x, y)) {
                return 7;
            }
        }
        int touchX = x + screenOffsetX;
        int touchY = y + screenOffsetY;
        if (panelVisible) {
            int panelLeft = this.padX;
            int panelMid = panelLeft + scaleByPercent(47);
            int panelTop = padY - scaleByPercent(20);
            int panelBase = padY - scaleByPercent(20);
            if (isInRect(panelLeft, panelMid, panelTop, scaleByPercent(134) + panelBase, touchX, touchY) && buttonEnabled[2]) {
                return 2;
            }
            int secondLeft = scaleByPercent(47) + padX;
            int secondRight = scaleByPercent(96) + padX;
            int secondTop = padY - scaleByPercent(20);
            int secondBase = padY - scaleByPercent(20);
            if (isInRect(secondLeft, secondRight, secondTop, scaleByPercent(134) + secondBase, touchX, touchY) && buttonEnabled[3]) {
                return 3;
            }
        }
        // Once a drag zone has matched, repaintTop stays set and the normal button rectangles are
        // skipped, so a sliding finger keeps its button.
        if (!repaintTop) {
            for (int k = 0; k < labelCount; k++) {
                int id = buttonIds[k];
                int topPad = -2;
                // Button 1 gets 2 units more at the top and button 0 loses 2 at the bottom; all
                // others get 8 extra below, or 2 for ids 21 to 30 in portrait.
                int bottomPad = id == 0 ? -2 : 8;
                if (id != 1) {
                    topPad = 0;
                }
                boolean horiz = portraitLayout;
                if (!horiz && 21 <= id && id <= 30) {
                    bottomPad = 2;
                }
                int rightPad;
                if (!horiz) {
                    rightPad = id == 11 ? 8 : 0;
                    // Past x 200 in portrait, buttons get a wider right margin of 24, or 6 for ids
                    // 5 and 6 in compact layout.
                    if (200 < touchX) {
                        rightPad = label7Dirty && (id == 5 || id == 6) ? 6 : 24;
                    }
                } else {
                    rightPad = 0;
                }
                int left = buttonX[k];
                int right = buttonWidth[k] + left;
                if (isInRect(left, scaleByPercent(rightPad) + right, buttonY[k] + scaleByPercent(topPad), buttonY[k] + buttonHeight[k] + scaleByPercent(bottomPad), touchX, touchY) && buttonEnabled[k]) {
                    return buttonIds[k];
                }
            }
        }
        for (int k = 0; k < labelCount; k++) {
            int id = buttonIds[k];
            boolean draggable;
            switch (id) {
                case 4:
                    draggable = !portraitLayout;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    if (!portraitLayout && buttonY[k] >= buttonOffsetY(id) + 88) {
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
            if (draggable && (!touchMoving[pointer] || pointerPressed[pointer] && id == pressedButton[pointer])) {
                int left = buttonX[k];
                int baseRight = buttonWidth[k] + left;
                int top = buttonY[k];
                int bottom = buttonHeight[k] + top;
                int right;
                // Drag zones reach past the board. In portrait a left-side button extends to the
                // screen's left edge and a right-side one to screenWidth plus a margin.
                if (portraitLayout) {
                    left -= 32;
                    right = baseRight + 32;
                    top -= 32;
                    bottom += 32;
                } else if (left < 200) {
                    left = -scaleByPercent(32);
                    right = screenOffsetX;
                    top -= scaleByPercent(16);
                    bottom += scaleByPercent(32);
                } else {
                    top -= scaleByPercent(16);
                    bottom += scaleByPercent(32);
                    left = screenOffsetX + 240;
                    right = boardWidth + scaleByPercent(32);
                }
                if (isInRect(left, right, top, bottom, touchX, touchY) && buttonEnabled[k]) {
                    repaintTop = true;
                    return buttonIds[k];
                }
            }
        }
        // Enlarged fallback zones are only reached when nothing tighter matched, so they never
        // override an exact hit.
        if (bubbleActive) {
            scaleByPercent(32);
            int reach = scaleByPercent(26);
            if (!portraitLayout && !Majan43.wideScreen) {
                int right2 = buttonX[2] + 20;
                int top2 = buttonY[2];
                if (isInRect(-8, right2, top2 - 8, top2 + buttonHeight[2] + 8, touchX, touchY) && buttonEnabled[2]) {
                    return 2;
                }
                int left3 = buttonX[3] + buttonWidth[3] - 20;
                int right3 = leftPanelWidth;
                int top3 = buttonY[3];
                if (isInRect(left3, right3, top3 - 8, top3 + buttonHeight[3] + 8, touchX, touchY) && buttonEnabled[3]) {
                    return 3;
                }
            } else {
                int left2 = buttonX[2];
                int top2 = buttonY[2];
                if (isInRect(left2 - 4, left2 + 20, top2 - 8, top2 + buttonHeight[2] + 8, touchX, touchY) && buttonEnabled[2]) {
                    return 2;
                }
                int left3 = buttonX[3];
                int width3 = buttonWidth[3];
                int top3 = buttonY[3];
                if (isInRect(left3 + width3 - 20, left3 + width3 + 4, top3 - 8, top3 + buttonHeight[3] + 8, touchX, touchY) && buttonEnabled[3]) {
                    return 3;
                }
            }
            int left0 = buttonX[0];
            int right0 = left0 + buttonWidth[0] + 8;
            int top0 = buttonY[0];
            if (isInRect(left0 - 8, right0, top0, top0 + 20, touchX, touchY) && buttonEnabled[0]) {
                return 0;
            }
            int left1 = buttonX[1];
            int right1 = left1 + buttonWidth[1] + 8;
            int top1 = buttonY[1];
            int height1 = buttonHeight[1];
            if (isInRect(left1 - 8, right1, top1 + height1 - 20, top1 + height1, touchX, touchY) && buttonEnabled[1]) {
                return 1;
            }
            int upperTop = portraitLayout ? 240 : buttonY[0] - scaleByPercent(26);
            int wideLeft0 = buttonX[0];
            if (isInRect(wideLeft0 - 24, wideLeft0 + buttonWidth[0] + 24, upperTop, buttonY[0] + reach, touchX, touchY) && buttonEnabled[0]) {
                return 0;
            }
            int wideLeft1 = buttonX[1];
            int wideRight1 = wideLeft1 + buttonWidth[1] + 24;
            int wideTop1 = buttonY[1];
            int wideHeight1 = buttonHeight[1];
            if (isInRect(wideLeft1 - 24, wideRight1, wideTop1 + wideHeight1 - reach, wideTop1 + wideHeight1 + 32, touchX, touchY) && buttonEnabled[1]) {
                return 1;
            }
            int panelLeft = scaleByPercent(40) + padX;
            int panelRight = scaleByPercent(96) + padX;
            int panelTop = padY - scaleByPercent(20);
            int panelBase = padY - scaleByPercent(20);
            if (isInRect(panelLeft, panelRight, panelTop, scaleByPercent(134) + panelBase, touchX, touchY) && buttonEnabled[3]) {
                return 3;
            }
        }
        return -1;
    }

    // subtracts a threshold interpolated between the three stored levels
    private int calibrateX(int value) {
        int offset;
        // The offset is continuous at 40, 120 and 200. For example, with avgX 10 and 30, a
        // value of 80 uses an offset of 20 and yields 60.
        if (value < 40) {
            offset = avgX[0];
        } else if (value < 120) {
            offset = (avgX[1] * (value - 40) + avgX[0] * (120 - value)) / 80;
        } else if (value >= 200) {
            offset = avgX[2];
        } else {
            offset = (avgX[1] * (200 - value) + avgX[2] * (value - 120)) / 80;
        }
        return value - offset;
    }

    private boolean shouldChi(int player, int tile) {
        if (isReadyAfterRemove(hands[player], handSizes[player] - 1)) {
            return false;
        }
        int suit = findFlushSuit(player);
        buildWaitPatterns(hands[player], handSizes[player], true, false);
        if (isTenpai(player)) {
            return false;
        }
        int value = handValues[player];
        // A strong full hand is kept closed while more than 24 tiles remain.
        if (value > 140 && handSizes[player] == 14 && remainingTiles > 24) {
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
                    count = this.waitPatternCount;
                    if (k >= count) {
                        break;
                    }
                    int pattern = waitPatterns[k];
                    if (suit == (pattern & 0xf0)) {
                        // Edge and closed shapes are called only under 54 tiles left, and
                        // two-sided shapes only under 40. Two-sided shapes accept either tile-1 or
                        // tile+2.
                        if ((pattern & 0x200000) != 0 && remainingTiles < 54) {
                            int number = pattern & 0xf;
                            if (number != 1) {
                                if (number == 8 && (pattern & 0xfff) - 1 == tile) {
                                    return true;
                                }
                            } else if ((pattern & 0xfff) + 2 == tile) {
                                return true;
                            }
                        } else if ((pattern & 0x400000) != 0 && remainingTiles < 54) {
                            if ((pattern & 0xfff) + 1 == tile) {
                                return true;
                            }
                        } else if ((pattern & 0x800000) != 0 && remainingTiles < 40 && ((pattern & 0xfff) - 1 == tile || (pattern & 0xfff) + 2 == tile)) {
                            return true;
                        }
                    }
                    k++;
                }
                if (pass != 0 || count != 1) {
                    return false;
                }
                buildWaitPatterns(hands[player], handSizes[player], true, true);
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
                    count = this.waitPatternCount;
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
                    } else if ((pattern & 0x800000) != 0 && remainingTiles < 40 && ((pattern & 0xfff) - 1 == tile || (pattern & 0xfff) + 2 == tile)) {
                        return true;
                    }
                    k++;
                }
                if (pass != 0 || count != 1) {
                    return false;
                }
                buildWaitPatterns(hands[player], handSizes[player], true, true);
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
            stream = FileStore.openOutput("0", offset);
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
            FileStore.commit();
            // Scores are reloaded from storage so the in-memory table matches what was committed.
            DataInputStream input = FileStore.openInput("0", offset);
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

    private void releaseDiagonalKey(int id) {
        // Ids 31 and 33 share sound 4, and ids 32 and 34 share sound 5. Other ids are silent.
        switch (id) {
            case 31:
            case 33:
                releaseKey(4);
                break;
            case 32:
            case 34:
                releaseKey(5);
                break;
            default:
                break;
        }
    }

    private boolean handleFling(int action, float velocityX, float velocityY, int pointer) {
        return false;
    }

    private void drawMenu(String[] labels, int x, int y, int selected, boolean[] enabled) {
        drawMenuItems(labels, x, y, selected, enabled, 0);
    }

    private void drawVerticalStick(int x, int y) {
        // Draws the 5 by 23 region at column 45 of the cursor image.
        graphics.drawRegion(majanSprites, x, y, 45, 0, 5, 23);
    }

    private boolean dispatchTouch(int action, int index, int count, float[] xs, float[] ys) {
        // Events are handled under GameLocks.drawLock. When the painter is locked the event is dropped
        // and false is returned.
        synchronized (GameLocks.drawLock) {
            int pointer = 0;
            if (!painter.isLocked()) {
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action != MotionEvent.ACTION_UP) {
                        // A move reports every pointer, while down and up act only on the pointer
                        // at index.
                        if (action == MotionEvent.ACTION_MOVE) {
                            for (; pointer < count; pointer++) {
                                handleTouchMove((int) xs[pointer], (int) ys[pointer], pointer);
                            }
                        }
                    } else {
                        handleTouchUp((int) xs[index], (int) ys[index], index);
                    }
                } else {
                    handleTouchDown((int) xs[index], (int) ys[index], index);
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
        if (Majan43.offsetButtons && !portraitLayout) {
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

  /**
   * Blends the three avgY anchors at knots 40, 120 and 200 and returns t minus the blend. Below 40
   * and from 200 up, the blend is flat. Between knots it is linear with integer truncation, e.g.
   * t=80 gives (avgY[1]*40 + avgY[0]*40)/80, the mean of the first two. The formulas meet at t=120
   * (avgY[1]), so the curve has no jump.
   */
  private int calibrateY(int value) {
    int offset;
    if(value < 40) {
      offset = this.avgY[0];
    } else if(value < 120) {
      offset = (this.avgY[1] * (value - 40) + this.avgY[0] * (120 - value)) / 80;
    } else if(value >= 200) {
      offset = this.avgY[2];
    } else {
      offset = (this.avgY[1] * (200 - value) + this.avgY[2] * (value - 120)) / 80;
    }
    return value - offset;
  }

  /**
   * AI decision on calling a discarded tile for one player. A hand that is already ready with one
   * tile removed never calls. The order of the early returns matters: the special-tile check comes
   * before the score-difference check, so it still calls when far behind.
   */
  private boolean shouldCallTile(int playerIndex, int discardedTile) {
    if(isReadyAfterRemove(this.hands[playerIndex], this.handSizes[playerIndex] - 1)) {
      return false;
    }
    // The first branch only applies when the discard matches one of five codes (two of them per
    // player) and the hand holds exactly two copies of it.
    if((discardedTile == roundWindTile() && countTile(this.hands[playerIndex], roundWindTile(), this.handSizes[playerIndex]) == 2)
     || (discardedTile == seatWindOf(playerIndex) && countTile(this.hands[playerIndex], seatWindOf(playerIndex), this.handSizes[playerIndex]) == 2)
     || (discardedTile == 1806 && countTile(this.hands[playerIndex], 1806, this.handSizes[playerIndex]) == 2)
     || (discardedTile == 2063 && countTile(this.hands[playerIndex], 2063, this.handSizes[playerIndex]) == 2)
     || (discardedTile == 2304 && countTile(this.hands[playerIndex], 2304, this.handSizes[playerIndex]) == 2)
    ) {
      if(countDoraInHand(playerIndex) >= 2 && (!this.isEastRound || (countDoraInHand(playerIndex) >= 3))) {
        return true;
      }
      if(pointDifference(playerIndex, -1) > 2000) {
        return false;
      }
      if((this.remainingTiles < 20) && !this.isEastRound) {
        return true;
      }
      // count the copies of this tile already visible in the melds and the dead wall
      int seenCopies = 0;
      // Copies are counted from the low 20 bits of each meld entry plus deadWall[0]. With at most
      // one copy seen, a full 14-tile hand declines whenever nextRandom(100) is under 90.
      for(int i = 0; i < 4; i++) {
        for(int j = 0; j < this.discardCounts[i]; j++) {
          if((this.discards[i][j] & 0xFFFFF) == discardedTile) {
            seenCopies++;
          }
        }
      }
      if(this.deadWall[0] == discardedTile) {
        seenCopies++;
      }
      if(this.handValues[playerIndex] < 85) {
        return false;
      }
      if(this.handValues[playerIndex] < 105 && this.isEastRound) {
        return false;
      }
      if((seenCopies <= 1 && this.nextRandom(100) < 90 && this.handSizes[playerIndex] == 14)) {
        return false;
      }
      if(this.handValues[playerIndex] > 140) {
        return false;
      }
      // The last gate passes when nextRandom(100) returns 30 or more.
      return this.nextRandom(100) >= 30;
    } else {
      int kind = this.findFlushSuit(playerIndex);

      this.buildWaitPatterns(this.hands[playerIndex], this.handSizes[playerIndex], false, false);

      if(this.handValues[playerIndex] > 140 && this.handSizes[playerIndex] == 14 && this.remainingTiles > 24) {
        return false;
      }
      if(this.handValues[playerIndex] < 105) {
        return false;
      }
      // When findFlushSuit gives a kind, only a flagged entry in that kind (bits 0xF0) with a
      // matching tile code (low 12 bits) counts, and only while fewer than 54 tiles remain. Either
      // way this path returns here and never reaches isHandStrong.
      if(kind > 0) {
        for(int i = 0; i < this.waitPatternCount; i++) {
          if(kind == (this.waitPatterns[i] & 0xF0) && (this.waitPatterns[i] & 0x100000) != 0 && (this.waitPatterns[i] & 0xFFF) == discardedTile) {
            if(this.remainingTiles < 54) {
              return true;
            }
            break;
          }
        }
        return false;
      } else if(this.yakuCounts[playerIndex] > 0) {
        if(this.waitPatternCount <= 1) {
          return false;
        }
        // The loop stops at the first flagged entry with a matching code, so only that entry's
        // remainingTiles test decides.
        for(int i = 0; i < this.waitPatternCount; i++) {
          if((this.waitPatterns[i] & 0x100000) != 0 && (this.waitPatterns[i] & 0xFFF) == discardedTile) {
            if(this.remainingTiles < 60) {
              return true;
            }
            break;
          }
        }
      }
      if(this.isHandStrong(playerIndex)) {
        for(int i = 0; i < this.waitPatternCount; i++) {
          if((this.waitPatterns[i] & 0x100000) != 0 && (this.waitPatterns[i] & 0xFFF) == discardedTile) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * The record is positional: the loader must read every field in exactly this order and with
   * these fixed array lengths. The lengths are 2x10 rankingScores, 55 statistics, 14 deadWall, 34
   * tileKindCounts, 136 wallTiles, 4x14 hands, and 25 interleaved discards/discardTurns pairs per
   * seat. Adding or moving a field changes the format.
   */
  private void saveGame() {
    DataOutputStream writer = null;
    try {
      writer = FileStore.openOutput("0", 0);
      // Four leading bytes of 1 open the record.
      writer.writeByte(1);
      writer.writeByte(1);
      writer.writeByte(1);
      writer.writeByte(1);
      for(int i = 0; i < 2; i++) {
        for(int j = 0; j < 10; j++) {
          writer.writeInt(this.rankingScores[i][j]);
        }
        writer.writeInt(this.rankingTopScores[i]);
        writer.writeInt(this.recordScores[i]);
      }
      writer.writeInt(this.colorIndex);
      writer.writeBoolean(this.hasSavedGame);
      writer.writeBoolean(this.showNotenHands);
      writer.writeBoolean(this.isDrawing);
      writer.writeByte(this.cpuSpeed);
      for(int i = 0; i < 4; i++) {
        writer.writeInt(this.scores[i]);
      }
      writer.writeInt(this.riichiSticks);
      writer.writeInt(this.honbaCount);
      writer.writeInt(this.roundIndex);
      writer.writeInt(this.currentDealer);
      writer.writeInt(this.musicVolume);
      writer.writeInt(this.expireCountdown);
      writer.writeInt(this.expireCountdown);
      for(int i = 0; i < 55; i++) {
        writer.writeInt(this.statistics[i]);
      }
      for(int i = 0; i < 14; i++) {
        writer.writeInt(this.deadWall[i]);
      }
      for(int i = 0; i < 34; i++) {
        writer.writeInt(this.tileKindCounts[i]);
      }
      for(int i = 0; i < 136; i++) {
        writer.writeInt(this.wallTiles[i]);
      }
      for(int i = 0; i < 4; i++) {
        for(int j = 0; j < 14; j++) {
          writer.writeInt(this.hands[i][j]);
        }
        writer.writeInt(this.handSizes[i]);
        writer.writeInt(this.handValues[i]);
        writer.writeInt(this.yakuCounts[i]);
        writer.writeInt(this.callMeldCounts[i]);
        writer.writeBoolean(this.strongHandFlags[i]);
        writer.writeInt(this.discardCounts[i]);
        for(int j = 0; j < 25; j++) {
          writer.writeInt(this.discards[i][j]);
          writer.writeInt(this.discardTurns[i][j]);
        }
        writer.writeInt(this.meldTags[i]);
        writer.writeInt(this.riichiStates[i]);
        writer.writeBoolean(this.ippatsuFlags[i]);
        writer.writeBoolean(this.furitenFlags[i]);
      }
      writer.writeInt(this.selectedTile);
      writer.writeInt(this.indicatorCount);
      writer.writeInt(this.deadWallIndex);
      writer.writeInt(this.remainingTiles);
      writer.writeInt(this.drawnTile);
      writer.writeInt(this.dialogResult);
      writer.writeInt(this.currentDealer);
      writer.writeInt(this.turnSeat);
      writer.writeInt(this.discardingPlayer);
      writer.writeInt(this.cursorX);
      writer.writeInt(this.cursorY);
      writer.writeInt(this.cursorWidth);
      writer.writeInt(this.cursorHeight);
      writer.writeInt(this.pendingWinTile);
      writer.writeInt(this.hanchanWinCount);
      writer.writeInt(this.dealInCount);
      writer.writeInt(this.currentMoney);
      writer.writeInt(this.highestMoney);
      writer.writeInt(this.wallPos);
      writer.writeBoolean(this.handOpened);
      writer.writeBoolean(this.justCalled);
      writer.writeBoolean(this.firstTurnBroken);
      writer.writeBoolean(this.isEastRound);
      writer.writeBoolean(this.kanJustMade);
      writer.writeBoolean(this.callsBlocked);
      writer.writeBoolean(this.riichiWinPassed);
      writer.writeBoolean(this.gameInProgress);
      writer.writeBoolean(this.isDrawing);
      writer.writeBoolean(this.isDrawing);
      writer.writeBoolean(this.isDrawing);
      writer.writeBoolean(this.isDrawing);
      writer.writeInt(this.infoFetchedMonth);
      writer.writeInt(this.infoNextFetchMonth);
      // writeUTF rejects a null string and any string over 65535 encoded bytes. Either failure
      // lands in the catch below, and the file is left short.
      for(int i = 0; i < 20; i++) {
        writer.writeUTF(this.noticeTexts[i]);
      }
      writer.close();
      FileStore.commit();
    } catch(Exception e) {
      try {
        writer.close();
        FileStore.commit();
      } catch(Exception e2) { ; }
    }
  }

  private boolean handleCallSelect(int x, int y, int index) {
    buttonAtIfPressed(x, y, index);
    int action = this.pressedButton[index];
    return false;
  }

  private int entryPadding(int value) {
    return 0;
  }

  /**
   * Rows are 14 px apart starting at y+7, so row i sits at y+7+14*i. A null highlightFlags draws
   * every item enabled. The selected row is drawn last, so its yellow box and black text cover the
   * normal rendering.
   */
  private void drawMenuItems(String[] items, int x, int y, int selected, boolean[] enabled, int pointerOffset) {
    int count = items.length;

    setPanelState(x + 26, y + 7, maxWidth(items), 14, count, true, true, true);
    for(int i = 0; i < count; i++) {
      if(enabled != null && !enabled[i]) {
        drawTextColored(items[i], x + 26, y + 7, false);
      } else {
        drawTextColored(items[i], x + 26, y + 7, true);
      }
      if(i == selected) {
        drawMenuPointer(x + 10 + pointerOffset, y + 7);
      }
      if(pressedMenuRow() == i) {
        drawRectOnBoard(x + 24, y + 6, maxWidth(items) + 4, graphics.getFontSize() + 2, Color.rgb(255, 255, 0));
        drawLabel(items[i], x + 26, y + 7, Color.rgb(0, 0, 0));
      }
      y += 14;
    }
  }

  private void drawHorizontalStick(int x, int y) {
    graphics.drawRegion(this.majanSprites, x, y, 22, 20, 23, 5);
  }

  private void quitApp() {
    boolean drawFlag = false;

    this.yesSelected = false;
    this.isSettingsDialog = false;
    // In states 0, 1 and -1, quitting first requires playGame() to succeed; if it returns false
    // the app stays open.
    if(this.gameState == 0 || this.gameState == 1 || this.gameState == -1) {
      drawFlag = true;
    }
    if(drawFlag && !this.backRequested) {
      this.isSettingsDialog = true;
    }
    if(drawFlag && !playGame()) {
      return;
    }

    playMusic(false);
    graphics.beginDraw();
    drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));
    drawCenteredWithColor("\u7d42\u4e86\u51e6\u7406\u4e2d...", 80, Color.rgb(255, 255, 255));
    graphics.endDraw();
    // The short sleep lets the progress screen show before the blocking save.
    try {
      Thread.sleep(100);
    } catch(Exception exception) {
    }

    saveGame();
    graphics.beginDraw();
    // Yields an even index 0..18 into the 20 noticeTexts while promptCounter+5 is not negative,
    // e.g. promptCounter 7 gives (12%10)*2 = 4. A value below -5 makes the index negative.
    this.messageIndex = (this.promptCounter + 5) % 10 * 2;
    setSoftKeyLabel(1, "\uFF71\uFF78\uFF7E\uFF7D");
    setSoftKeyLabel(2, "");
    flushQueuedDraws();
    drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));
    drawCenteredWithColor("\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3057\u305f", 80, Color.rgb(255, 255, 255));
    drawCenteredWithColor("\u30df\u30cb\u304a\u77e5\u3089\u305b", 120, Color.rgb(255, 255, 255));
    showMessageBox(noticeTexts[this.messageIndex], 150, Color.rgb(255, 255, 255));
    graphics.endDraw();
    this.gameState = -4;
    restoreScreen();
  }

  private int buttonOffsetY(int index) {
    int slot = findIndex(index);

    return buttonOffset(index, this.buttonBaseX[slot], this.buttonBaseY[slot])[1];
  }

  /**
   * The hand row starts at y 205 and has 16 px tiles from x 8, e.g. x 40 gives (40-8)/16 = 2.
   * Because division truncates toward zero, x 0..7 also maps to 0.
   */
  private int handTouchIndex(int x, int y) {
    int index = -1;

    if(205 <= y) {
      index = (x - 8) / 16;
    }
    if(index == -1) {
      return -1;
    }
    // Outside states 106 and 111 the raw column is returned unchecked. In 106 when not busy it is
    // bounded by the player's hand size. Otherwise the column is mapped to the candidate group
    // whose four tiles contain it.
    if(this.gameState != 106) {
      if(this.gameState != 111) {
        return index;
      }
    } else if(!isBusyState()) {
      if(index > this.handSizes[0] - 1) {
        return -1;
      }
      return index;
    }
    for(int i = 0; i < this.candidateCount; i++) {
      for(int j = 0; j < 4; j++) {
        if(this.callCandidates[i][j] == index) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Flagged meldData entries score 4 each plus 1 or 2 depending on yakuhaiCount. Flagged
   * melds score 2 plus 0 or 1. Kans add 4 each. At least one meldData entry or kan is required.
   * For example, two plain meldData entries and one plain meld give 8+2+2 = 12 and fail; one kan
   * more gives 16 and passes.
   */
  private boolean isHandStrong(int playerIndex) {
    int yakuhaiBonus = 0;
    int tripletCount = 0;

    for(int i = 0; i < this.meldDataCount; i++) {
      if((this.meldData[i] & 0x10000) != 0) {
        yakuhaiBonus += yakuhaiCount(this.meldData[i]) > 0 ? 2 : 1;
        tripletCount++;
      }
    }
    int pairCount = 0;
    for(int i = 0; i < this.waitPatternCount; i++) {
      if((this.waitPatterns[i] & 0x100000) != 0) {
        yakuhaiBonus += yakuhaiCount(this.waitPatterns[i]) > 0 ? 1 : 0;
        pairCount++;
      }
    }
    tripletCount += this.yakuCounts[playerIndex];
    if(tripletCount > 0 && tripletCount * 4 + pairCount * 2 + yakuhaiBonus >= 13) {
      return true;
    } else {
      return false;
    }
  }

  private void dispatchEvent(int x, int y) {
    if(handleCalibrationEvent(x, y)) {
      return;
    }
    handleEvent(x, y);
  }

  private void handleSelection(int x, int y, int index) {
    if(this.replaying) {
      return;
    }

    // Action, discard slot and held slot are cleared before rescoring, so values from an earlier
    // touch never survive.
    this.pressedButton[index] = -1;
    this.touchedMenuRow = -1;
    this.heldSlot = -1;
    this.pressedButton[index] = buttonAtIfPressed(x, y, index);
    if(this.pressedButton[index] != -1) {
      setPendingCall(this.pressedButton[index], index, true);
      this.touchActionHeld = true;
      painter.beginDraw();
      drawSlotPair(this.pressedButton[index], true);
      painter.endDraw();
      switch(this.pressedButton[index]) {
        case 13:
        case 14:
        case 15:
        case 16:
        case 18:
        case 20:
          this.pressedKeyCode[index] = 8;
          break;
        // Actions 31 to 34 each open two slots: 4 or 5, then 2 or 3, the latter also kept as the
        // bonus value.
        case 31:
          pressKey(4);
          this.pressedKeyCode[index] = 2;
          pressKey(this.pressedKeyCode[index]);
          break;
        case 32:
          pressKey(5);
          this.pressedKeyCode[index] = 2;
          pressKey(this.pressedKeyCode[index]);
          break;
        case 33:
          pressKey(4);
          this.pressedKeyCode[index] = 3;
          pressKey(this.pressedKeyCode[index]);
          break;
        case 34:
          pressKey(5);
          this.pressedKeyCode[index] = 3;
          pressKey(this.pressedKeyCode[index]);
          break;
        default:
          this.pressedKeyCode[index] = indexToCode(this.pressedButton[index]);
          pressKey(this.pressedKeyCode[index]);
          break;
      }
    }

    // Only index 0 goes on to hit-test the hand's closed and open tiles.
    if(index != 0) {
      return;
    }

    this.touchedMenuRow = menuItemAt(x, y);
    if(this.touchedMenuRow != -1) {
      setMenuCursor(this.touchedMenuRow);
      this.needsRepaint = true;
    }
    this.heldSlot = entryIdAt(x, y, true);
    if(this.heldSlot != -1) {
      painter.beginDraw();
      drawEntryById(this.heldSlot, true);
      painter.endDraw();
      int buf = this.heldSlot;
      switch(buf) {
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
          // In state 10, held slots 7..15 become choices 0..8.
          if(this.gameState == 10) {
            buf -= 7;
            this.optionCursor = buf;
            this.needsRepaint = true;
            break;
          }
          noop(buf);
          break;
        default:
          break;
      }
    }
  }

  private int scaleByPercent(int value) {
    // Multiplying before dividing keeps precision, e.g. 50 with a hand y of 210 gives 105.
    return value * zoomPercent() / 100;
  }

  /**
   * Three nested frames, each inset one pixel, surround a fill of horizontal bands.
   */
  private void drawGradientPanel(int x, int y, int width, int height) {
    int g = Color.rgb(0, 32, 0);

    drawRoundedRect(x, y, width, height, g);
    drawRoundedRect(x + 1, y + 1, width - 2, height - 2, Color.rgb(255, 255, 255));
    drawRoundedRect(x + 2, y + 2, width - 4, height - 4, g);

    // fill the inside with horizontal bands blended from startColor to endColor
    int barWidth = width - 6;
    int end = height - 8;
    // The band height keeps the count at about 40 or fewer. For example, a height of 100 gives end
    // 92, band height 3 and 30 bands. The last band then adds a filler of 100-90-8 = 2 px before
    // the bottom line.
    int barH = end / 40 + 1;
    int barCount = end / barH;
    int barX = x + 4;
    int startColor[] = {0, 0, 0};
    int endColor[] = {0, 0, 0};
    int moveY = y + 3;
    for(int i = 0; i < barCount; i++) {
      int c = Color.rgb(startColor[0] + (endColor[0] - startColor[0]) * i / barCount,
          startColor[1] + (endColor[1] - startColor[1]) * i / barCount, startColor[2] + (endColor[2] - startColor[2]) * i / barCount);
      if(i == 0) {// top line
        drawRectOnBoard(x + 5, moveY, width - 8, 1, c);
        moveY += 1;
      }
      drawRectOnBoard(barX, moveY, barWidth, barH, c);
      moveY += barH;
      if(i == barCount - 1) {// bottom line
        end = height - barCount * barH;
        if(end - 7 > 1) {
          end -= 8;
          drawRectOnBoard(barX, moveY, barWidth, end, c);
          moveY += end;
        }
        drawRectOnBoard(x + 5, moveY, width - 8, 1, c);
      }
    }
    // The corner image is drawn once per request; the flag is cleared as it is used.
    if(revealNoten) {
      revealNoten = false;
      graphics.drawRegion(rightArrowImage, x + width - 28, y, 0, 0, 22, 5);
    }

    // The panel geometry is kept for later use by other members.
    this.panelX = x;
    this.panelY = y;
    this.panelWidth = width;
    this.panelHeight = height;
  }

  private void drawFilledRect(int x, int y, int width, int height, int color) {
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }

  private void refresh() {
    stopGame();
  }

  /**
   * fixed is an output flag and must have at least one element; a branch sets fixed[0] to true when
   * it applies. The first branch returns directly, so the banner rule below only runs when that
   * branch is not taken.
   */
  private int adjustButtonX(int id, int x, int y, boolean[] fixed) {
    if(this.portraitLayout && !this.portraitKeyMode && !this.gameOver2 && (this.displayOptions & OPTION_BUTTON_LAYOUT) == 0 && hasNoKeypad()) {
      switch(id) {
        case 5:
        case 6:
          fixed[0] = true;
          if(((this.displayOptions & OPTION_FLIP_BUTTONS) != 0)) {
            return x - 140;
          }
          return x;
        case 7:
        case 8:
        case 9:
        case 10:
          fixed[0] = true;
          if(((this.displayOptions & OPTION_FLIP_BUTTONS) != 0)) {
            return x + 98;
          }
          return x;
        case 16:
        case 17:
        case 19:
        case 20:
          fixed[0] = true;
          if(((this.displayOptions & OPTION_FLIP_BUTTONS) != 0)) {
            return x + 102;
          }
          return x;
      }
      return x;
    } else if(this.adWidth > 0 && y <= this.adWidth && (this.displayOptions & 0x20) == 0 && !this.gameOver2) {
      switch(id) {
        case 5:
        case 6:
          x = 4;
          break;
        case 13:
          x = 8;
          break;
        case 14:
        case 18:
          x = 186;
          break;
        case 20:
          x = 132;
          break;
        default:
          if(7 <= id && id <= 10) {
            x = xForSlot(id, x);
          } else if(21 <= id && id <= 30) {
            x += 64;
          }
          break;
      }
      fixed[0] = true;
    }
    if(!this.menuVisible && this.portraitKeyMode && (this.displayOptions & 0x40) != 0) {
      if(id == 5) {
        fixed[0] = true;
        return 186;
      } else if(id == 6) {
        fixed[0] = true;
        return 8;
      }
    }
    return x;
  }

  private String readResponseText(String url) {
    byte byteResponse[] = null;

    // The flag is added only to URLs that already carry a query string.
    if(url.indexOf("?") >= 0) {
      url += "&android=on";
    }
    byteResponse = download(url);
    try {
      // The body is decoded as Shift_JIS with carriage returns removed. A null or undecodable
      // response throws inside the try and yields an empty string.
      return replaceAll(new String(byteResponse, 0, byteResponse.length, "SJIS"), "\r", "");
    } catch(Exception exception) {
      return "";
    }
  }

  /**
   * Edge tiles (low nibble 1..3 or 7..9) need one neighbour three codes away; middle tiles need
   * both. A one-sided match succeeds when nextRandom(100) is under 60, a two-sided one when it is
   * under 80.
   */
  private boolean canMakeMeld(int tile, int slot) {
    if(tile == -1) {
      return false;
    }

    // oneSided: a one-sided neighbour is held, bothSides: both neighbours are held
    int oneSided = 0;
    int bothSides = 0;

    switch(tile & 0xF) {
      case 1:
      case 2:
      case 3:
        oneSided = hasTileAt(tile + 3, slot) == true ? 1 : 0;
        break;
      case 7:
      case 8:
      case 9:
        oneSided = hasTileAt(tile - 3, slot) == true ? 1 : 0;
        break;
      default:
        bothSides = (hasTileAt(tile + 3, slot) && hasTileAt(tile - 3, slot)) == true ? 1 : 0;
    }
    // Exactly one of oneSided and bothSides can be set, and the && guard on each side means
    // nextRandom is drawn only for that flag, even though | evaluates both operands.
    if((oneSided != 0 || bothSides != 0)
      && (((oneSided != 0 && nextRandom(100) < 60)
      | (bothSides != 0 && nextRandom(100) < 80)) == true)) {
      return true;
    }
    return false;
  }

  /**
   * Does nothing unless pointerPressed[slot] is set. An action of -1 means nothing is pending, and
   * every code path sets it back to -1, so each action runs once.
   */
  private void applyPendingAction(int x, int y, int slot) {
    if (!this.pointerPressed[slot]) {
      return;
    }
    int action;
    int prevState;
    action = this.pressedButton[slot];
    prevState = 0;
    if (action != -1) {
      setPendingCall(action, slot, false);
      painter.beginDraw();
      drawSlotPair(this.pressedButton[slot], false);
      painter.endDraw();
      releaseDiagonalKey(this.pressedButton[slot]);
      if (this.pressedButton[slot] == 13) {
        openUrl("https://publisher.example/");
      }
      // Read again from the array instead of reusing the local, so the checks below see the value
      // as it stands after the calls above.
      action = this.pressedButton[slot];
      if (action == 14) {
        this.actionDirty = true;
        this.displayOptions ^= 0x20;
      }
      if (action == 15) {
        this.actionDirty = true;
        this.displayOptions ^= 0x40;
      }
      if (action == 16) {
        this.actionDirty = true;
        this.displayOptions ^= OPTION_FLIP_BUTTONS;
      }
      if (action == 19) {
        this.actionDirty = true;
        this.displayOptions ^= OPTION_BUTTON_LAYOUT;
      }
      if (action == 18) {
        this.actionDirty = true;
        // With a 10-key keypad, a set OPTION_TEN_KEY clears both bits, a lone OPTION_KEY_MODE is
        // cleared, and only when neither is set is OPTION_TEN_KEY set. An OPTION_KEY_MODE left by
        // the other branch is therefore dropped before OPTION_TEN_KEY can be reached.
        if (this.keypadModeAvailable) {
          // steps through none -> OPTION_TEN_KEY -> none
          if ((this.displayOptions & OPTION_TEN_KEY) != 0) {
            this.displayOptions &= ~(OPTION_TEN_KEY | OPTION_KEY_MODE);
          } else {
            if ((this.displayOptions & OPTION_KEY_MODE) != 0) {
              this.displayOptions &= ~OPTION_KEY_MODE;
            } else {
              this.displayOptions |= OPTION_TEN_KEY;
            }
          }
        } else {
          this.displayOptions ^= OPTION_KEY_MODE;
        }
        this.orientationNotice = false;
        // This notice runs 2.5 s with orientationNotice false. The orientation change below
        // runs 4 s with it true.
        this.deadline = System.currentTimeMillis() + 2500;
      }
      if (this.pressedButton[slot] == 20) {
        this.actionDirty = true;
        this.orientation = nextOrientation(this.orientation);
        this.orientationNotice = true;
        this.deadline = System.currentTimeMillis() + 4000;
      }
      this.pressedButton[slot] = -1;
      if (!canDiscardTile(this.pressedKeyCode[slot])) {
        releaseKey(this.pressedKeyCode[slot]);
      }
      if (this.keyStateBits == 0) {
        this.touchActionHeld = false;
      }
    }
    // Discard-slot and held-entry handling happen only for slot 0.
    if (slot != 0) {
      return;
    }
    if (this.touchedMenuRow != -1) {
      int level = menuConfirmKey(this.touchedMenuRow);
      // Level 0 means nothing to select. Both targets are reset only when a level is found.
      if (level != 0) {
        this.touchedMenuRow = -1;
        this.actionTarget = -1;
        tapKey(level);
      }
    }
    if (this.heldSlot != -1) {
      // While playRound's dialog is up (exitInProgress), entries 7..15 go to toggleOption as 0..8.
      // The later switch then skips its state lookup for them.
      if (this.exitInProgress) {
        switch (this.heldSlot) {
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
          toggleOption(this.heldSlot - 7);
          break;

        default:
          break;
        }
      }
      painter.beginDraw();
      drawEntryById(this.heldSlot, false);
      painter.endDraw();
      // prevState is the slot to select afterwards. 0 means select nothing, and unlisted entries
      // fall back to 1. Entries 0 and 1 record the yes/no answer in yesSelected.
      switch (this.heldSlot) {
      case 0:
        this.yesSelected = true;
        prevState = 1;
        break;

      case 1:
        this.yesSelected = false;
        prevState = 1;
        break;

      case 3:
        prevState = 4;
        break;

      case 4:
        prevState = 5;
        break;

      case 5:
        prevState = 2;
        break;

      case 6:
        prevState = 3;
        break;

      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
        if (this.exitInProgress) {
          break;
        }
        prevState = checkBackKey(this.heldSlot - 7);
        // If checkBackKey returns -1, fall back to 5 in game state 10, otherwise to
        // entryConfirmKey().
        if (prevState == -1) {
          if (this.gameState == 10) {
            prevState = 5;
          } else {
            prevState = entryConfirmKey();
          }
        }
        break;

      default:
        prevState = 1;
        break;
      }
      // Cleared before tapKey, so a nested call does not see this entry again.
      this.heldSlot = -1;
      if (prevState != 0) {
        tapKey(prevState);
      }
    }
  }

  /**
   * The selected label gets black text on yellow and the other gets white. Labels sit at x 80 and
   * 132, 20 units above the panel bottom, and get bubble ids 0 and 1.
   */
  private void drawYesNoChoice(int x, int y, int width, int height, boolean zeroSelected) {
    drawGradientPanel(x, y, width, height);
    int labelY = y + height - 20;
    if (zeroSelected) {
      drawLabelOnColor("はい", 80,
          labelY, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
      drawLabel("いいえ", 132,
          labelY, Color.rgb(255, 255, 255));
    } else {
      drawLabel("はい", 80,
          labelY, Color.rgb(255, 255, 255));
      drawLabelOnColor("いいえ", 132,
          labelY, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
    }
    clearDialogChoices();
    addBubble(80, labelY, 0);
    addBubble(132, labelY, 1);
  }

  private void drawStatusText() {
    painter.beginDraw();
    drawCenteredDialog(statusText, 0, yesSelected);
    painter.endDraw();
  }

  /**
   * Every separator ends a field. The result has one element per original separator plus 22.
   * Example: "a,b" with ',' gives 23 elements, "a", "b" and 21 empty strings.
   */
  private String[] splitString(char sep, String s) {
    int j;
    int k;
    int l;
    String as[];
    // pad with separators so that trailing empty fields are produced
    for (j = 0; j < 22; j++) {
      s += sep;
    }

    k = 0;
    l = s.indexOf(sep);
    do {
      if (l < 0) {
        break;
      }
      k++;
      l = s.indexOf(sep, l + 1);
    } while (true);
    as = new String[k];
    k = 0;
    j = 0;
    l = s.indexOf(sep);
    do {
      if (l < 0) {
        break;
      }
      as[k] = s.substring(j, l);
      k++;
      j = l + 1;
      l = s.indexOf(sep, j);
    } while (true);
    return as;
  }

  private int xForSlot(int tile, int x) {
    int offset = noTileIndex(tile);
    // noTileIndex -3 mirrors x as 190 - x. -2 or -1 shift by 136. Any other value is added as the
    // offset.
    return offset != -3 ? offset != -2 && offset != -1 ? x + noTileIndex(tile) : x + 136 : 190 - x;
  }

  /**
   * The caller must keep wallPos below wallTiles.length, or this throws
   * ArrayIndexOutOfBoundsException.
   */
  private int nextWallTile() {
    int pos = wallPos;
    int tile = wallTiles[pos];
    wallPos = pos + 1;
    return tile;
  }

  private boolean isOppositeSeat(int seat, int other) {
    // Seats 0..3. Opposite seats differ by 2: 0 with 2, 1 with 3.
    return seat <= 1 ? seat + 2 == other : seat - 2 == other;
  }

  private void restoreScreen() {
    // Skipped entirely in vertical layout with autoBanner on.
    if (!portraitLayout || !Majan43.autoBanner) {
      activity.setBannerVisible(true);
      setSoftKeyLabel(1, "");
      setSoftKeyLabel(2, "");
      flushQueuedDraws();
      // Vertical layout blacks out the screenOffsetY band above the 240-unit board, and only when a
      // top or full repaint is pending. Otherwise the left and right margins are blacked out.
      if (portraitLayout) {
        if (!repaintTop && !repaintAll) {
          return;
        }
        graphics.beginDraw();
        int h = screenOffsetY;
        drawRectOnBoard(0, -h, 240, h, Color.rgb(0, 0, 0));
      } else {
        graphics.beginDraw();
        int w = screenOffsetX;
        drawRectOnBoard(-w, 0, w, 240, Color.rgb(0, 0, 0));
        drawRectOnBoard(240, 0, rightPanelWidth, 240, Color.rgb(0, 0, 0));
      }
      graphics.endDraw();
    }
  }

  private void flushButtonRedraws() {
    if (!label7Dirty && !label8Dirty && !label9Dirty && !revealNoten) {
      return;
    }
    drawOffer = true;
    synchronized (GameLocks.drawLock) {
      if (painter.isHeldByCurrentThread()) {
        if (label7Dirty) {
          drawSlotPair(7, false);
        }
        if (label8Dirty) {
          drawSlotPair(8, false);
        }
        if (label9Dirty) {
          drawSlotPair(9, false);
        }
        if (revealNoten) {
          drawSlotPair(10, false);
        }
      } else if (painter.isLocked()) {
        // If another thread holds the painter, mark drawDeferred and return with the flags still
        // set, so a later flush redraws them. Only the game thread may begin a draw of its own on
        // the painter.
        if (Thread.currentThread().getId() != gameThread.getId()) {
          drawDeferred = true;
          return;
        }
        painter.beginDraw();
        if (label7Dirty) {
          drawSlotPair(7, false);
        }
        if (label8Dirty) {
          drawSlotPair(8, false);
        }
        if (label9Dirty) {
          drawSlotPair(9, false);
        }
        if (revealNoten) {
          drawSlotPair(10, false);
        }
        painter.endDraw();
      } else {
        painter.beginDraw();
        if (label7Dirty) {
          drawSlotPair(7, false);
        }
        if (label8Dirty) {
          drawSlotPair(8, false);
        }
        if (label9Dirty) {
          drawSlotPair(9, false);
        }
        if (revealNoten) {
          drawSlotPair(10, false);
        }
        painter.endDraw();
      }
      // Flags are cleared inside the lock, and only after a draw path has run.
      label7Dirty = false;
      label8Dirty = false;
      label9Dirty = false;
      revealNoten = false;
    }
    drawOffer = false;
  }

  private void showTextBoxFitted(String s) {
    showDialog(s, maxLineWidth(s) + 24);
  }

  /**
   * Modal yes/no step that returns the answer. The screen is copied into screenSnapshot first, and
   * the label texts are copied before they are blanked, so both can be put back afterwards.
   */
  private boolean playRound() {
    exitInProgress = true;
    yesSelected = false;
    savedLabel1Text = new String(label1Text);
    savedLabel2Text = new String(label2Text);
    screenSnapshot = GameImage.createImage(getWidth(), getHeight());
    (new GameCanvas(screenSnapshot)).drawImage(backBuffer, 0, 0);
    setSoftKeyLabel(1, "");
    setSoftKeyLabel(2, "");
    flushQueuedDraws();
    updateWarnings();
    painter.requestUpdate(12);
    drawStatusText();
    // Wait until every input is released, so the press that opened the dialog does not answer it.
    while (pollKeyState() != 0) {
      sleepQuietly(15L);
    }
    // Bit 2 confirms. Bits 16 and 32 toggle the answer, then wait for release so one press toggles
    // only once.
    while ((pollKeyState() & 2) == 0) {
      if ((pollKeyState() & 16) == 0 && (pollKeyState() & 32) == 0) {
        sleepQuietly(15L);
        continue;
      }
      yesSelected = !yesSelected;
      drawStatusText();
      while (pollKeyState() != 0) {
        sleepQuietly(15L);
      }
    }

    resetTouch();
    clearFlagArrays();
    inputDelay = 3;
    (new GameCanvas(backBuffer)).drawImage(screenSnapshot, 0, 0);
    painter.requestUpdate(3);
    // In state -4 the labels stay blank, and declining stops the game.
    if (gameState != -4) {
      setSoftKeyLabel(1, savedLabel1Text);
      setSoftKeyLabel(2, savedLabel2Text);
      flushQueuedDraws();
    } else if (!yesSelected) {
      stopGame();
    }
    exitInProgress = false;
    if (yesSelected) {
      waitForVideo();
      saveConfig();
    }
    return yesSelected;
  }

  private void drawRectOnRenderer(int x, int y, int w, int h, int color) {
    painter.setColor(color);
    painter.fillRect(x, y, w, h);
  }

  /**
   * Tests the first buttonCount buttons with a 12-unit margin on every side. The first match in
   * array order wins, and -1 means no hit.
   */
  private int findButtonAt(int x, int y) {
    int i;
    for (i = 0; i < buttonCount; i++) {
      if (entryX[i] - 12 <= x
          && x <= entryX[i] + entryWidth[i] + 12
          && entryY[i] - 12 <= y
          && y <= entryY[i] + entryHeight[i] + 12) {
        return entryIds[i];
      }
    }

    return -1;
  }

  /**
   * Returns 0 unless pairCode and all four melds pass. A meld flagged 0x20000 passes only with low
   * nibble 1 or 7. The result is 3 when no tile has 0xf00 bits set, otherwise 2.
   */
  private int outsideHandType() {
    if (!isTerminalOrHonor(pairCode)) {
      return 0;
    }
    for (int i = 0; i < 4; i++) {
      // 0x20000 marks a sequence meld
      if ((handMeldCodes[i] & 0x20000) != 0) {
        if ((handMeldCodes[i] & 0xf) != 1 && (handMeldCodes[i] & 0xf) != 7) {
          return 0;
        }
      } else if (!isTerminalOrHonor(handMeldCodes[i])) {
        return 0;
      }
    }

    if ((pairCode & 0xf00) == 0
        && (handMeldCodes[0] & 0xf00) == 0
        && (handMeldCodes[1] & 0xf00) == 0
        && (handMeldCodes[2] & 0xf00) == 0
        && (handMeldCodes[3] & 0xf00) == 0) {
      return 3;
    }
    return 2;
  }

  private boolean hasPureStraight() {
    if (countChows() < 3) {
      return false;
    }
    // Tries all four 3-of-4 combinations of slots 0..3.
    if (isPureStraight(0, 1, 2)) {
      return true;
    }
    if (isPureStraight(0, 1, 3)) {
      return true;
    }
    if (isPureStraight(0, 2, 3)) {
      return true;
    }
    if (isPureStraight(1, 2, 3)) {
      return true;
    }
    return false;
  }

  private void updateTimers() {
    // While item 13 is shown, boardDirty flips and the item text is reset every 60 s.
    if (findIndex(13) != -1 && gameState != -4) {
      if (idleSince == 0) {
        idleSince = System.currentTimeMillis();
      }
      if (System.currentTimeMillis() - idleSince >= 60000) {
        boardDirty = !boardDirty;
        idleSince = System.currentTimeMillis();
        setItemText(13, " Moco\nゲーム");
      }
    }
    if (gameState != -4) {
      if (!noticeDone && launchCount >= 3) {
        if (isSpecialCode(gameState)) {
          if (!bannerTimerStarted) {
            bannerTimerStarted = true;
            noticeShownAt = System.currentTimeMillis();
          }
        } else {
          bannerTimerStarted = false;
          bannerVisible = false;
        }
        if (pointerPressed[0]) {
          bannerTimerStarted = false;
          bannerVisible = false;
        }
        // bannerVisible turns true only after bannerTimerStarted has held for 1000 ms. Pressing
        // button 0 clears it. With autoBanner on, banner visibility follows it.
        if (bannerTimerStarted
            && System.currentTimeMillis() - noticeShownAt >= 1000) {
          bannerVisible = true;
        } else {
          bannerVisible = false;
        }
        if (Majan43.autoBanner) {
          activity.setBannerVisible(bannerVisible);
        }
      }
    }
  }

  /**
   * Same three draw paths as flushButtonRedraws: slot 6 for label6Dirty and slot 5 for label5Dirty.
   */
  private void flushQueuedDraws() {
    if (!label5Dirty && !label6Dirty) {
      return;
    }
    synchronized (GameLocks.drawLock) {
      if (painter.isHeldByCurrentThread()) {
        if (label6Dirty) {
          drawSlotPair(6, false);
        }
        if (label5Dirty) {
          drawSlotPair(5, false);
        }
      } else if (painter.isLocked()) {
        if (Thread.currentThread().getId() != gameThread.getId()) {
          drawDeferred = true;
          return;
        }
        painter.beginDraw();
        if (label6Dirty) {
          drawSlotPair(6, false);
        }
        if (label5Dirty) {
          drawSlotPair(5, false);
        }
        painter.endDraw();
      } else {
        painter.beginDraw();
        if (label6Dirty) {
          drawSlotPair(6, false);
        }
        if (label5Dirty) {
          drawSlotPair(5, false);
        }
        painter.endDraw();
      }
      label5Dirty = false;
      label6Dirty = false;
    }
  }

  private void drawBrightText(String s, int x, int y) {
    drawTextColored(s, x, y, true);
  }

  private void dealRound() {
    int readyCount;
    int payment;
    int receipt;
    int i1;
    readyCount = 0;
    payment = 0;
    receipt = 0;
    i1 = 0;
    do {
      if (i1 >= 4) {
        break;
      }
      // readyCount counts hands that are ready after dropping one tile.
      runLimit = handSizes[i1] - 1;
      seatReady[i1] = isReadyAfterRemove(hands[i1], handSizes[i1] - 1);
      if (seatReady[i1]) {
        readyCount++;
      }
      i1++;
    } while (true);

    drawBoardAll();
    if (tenpaiMarksShown) {
      drawTenpaiLabel(seatReady[0], 90, 160);
      drawTenpaiLabel(seatReady[1], 164, 106);
      drawTenpaiLabel(seatReady[2], 90, 40);
      drawTenpaiLabel(seatReady[3], 14, 106);
    }
    // Transfers always sum to zero. With one ready player, that player gets 3000 and three pay
    // 1000 each. With two, two get 1500 and two pay 1500. With three, three get 1000 and one pays
    // 3000. With none or all four, nothing moves.
    switch (readyCount) {
      case 1:
        receipt = 3000;
        payment = 1000;
      break;

      case 2:
        receipt = 1500;
        payment = 1500;
      break;

      case 3:
        receipt = 1000;
        payment = 3000;
      break;

      default:
        receipt = 0;
        payment = 0;
      break;
    }
    for (i1 = 0; i1 < 4; i1++) {
      if (seatReady[i1]) {
        // scoreDeltas holds each seat's point change, negative for payers.
        scoreDeltas[i1] = receipt;
      } else {
        scoreDeltas[i1] = -payment;
      }
    }

    clearRiichiSticks = false;
    nonDealerWon = false;
    // Set only when the dealer is not ready and the sprite id is 778.
    if (!seatReady[currentDealer]
        && roundWindTile() == 778) {
      dealerRotates = true;
    } else {
      dealerRotates = false;
    }
    addHonba = true;
  }

  private void drawRectOnBoard(int x, int y, int w, int h, int color) {
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
  }

  private int entryIndexOf(int tileId) {
    for (int i = 0; i < buttonCount; i++) {
      if (entryIds[i] == tileId) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Codes not listed return "". Code 266 yields one of two names depending on disabled.
   */
  private String yakuName(int code) {
    switch (code) {
      case 256:
        return "\u7acb\u76f4";

      case 257:
        return "\u4e00\u767a";

      case 258:
        return "\u30c9\u30e9";

      case 260:
        return "\u65ad\u516c\u4e5d";

      case 262:
        return "\u98dc\u724c";

      case 264:
        return "\u52a0\u69d3";

      case 265:
        return "\u5dba\u4e0a\u958b\u82b1";

      case 266:
        return isTsumo ? "\u6d77\u5e95\u6488\u6708" : "\u6cb3\u5e95\u6488\u9b5a";

      case 512:
        return "\u30c0\u30d6\u30eb\u7acb\u76f4";

      case 514:
        return "\u4e09\u8272\u540c\u523b";

      case 517:
        return "\u5bfe\u3005";

      case 518:
        return "\u4e09\u6697\u523b";

      case 519:
        return "\u6df7\u8001\u982d";

      case 520:
        return "\u5c0f\u4e09\u5143";

      case 521:
        return "\u4e09\u69d3\u5b50";

      case 522:
        return "\u4e03\u5bfe\u5b50";

      case 2566:
        return "\u56db\u69d3\u5b50";

      case 2567:
        return "\u5927\u4e09\u5143";

      case 2568:
        return "\u5c0f\u56db\u559c";

      case 2570:
        return "\u7dd1\u4e00\u8272";

      case 2571:
        return "\u5b57\u4e00\u8272";

      case 2572:
        return "\u6e05\u8001\u982d";

      case 2825:
        return "\u5927\u56db\u559c";

      case 4609:
        return "\u4e09\u8272\u540c\u9806";

      case 4611:
        return "\u4e00\u6c17\u901a\u8cab";

      case 4612:
        return "\u6df7\u5168\u5e2f\u516c\u4e5d";

      case 4864:
        return "\u7d14\u5168\u5e2f\u516c\u4e5d";

      case 4865:
        return "\u6df7\u4e00\u8272";

      case 5632:
        return "\u6e05\u4e00\u8272";

      case 8451:
        return "\u9580\u524d\u81ea\u6478";

      case 8453:
        return "\u5e73\u548c";

      case 8455:
        return "\u4e00\u76c3\u53e3";

      case 8962:
        return "\u4e8c\u76c3\u53e3";

      case 10752:
        return "\u56db\u6697\u523b";

      case 10754:
        return "\u56fd\u58eb\u7121\u53cc";

      case 10756:
        return "\u4e5d\u84ee\u5b9d\u71c8";

      case 10765:
        return "\u5927\u8eca\u8f2a";

      case 10766:
        return "\u4eba\u548c";

      case 10767:
        return "\u5730\u548c";

      case 10768:
        return "\u5929\u548c";

      case 11009:
        return "\u56db\u6697\u523b\u5358\u9a0e";

      case 11011:
        return "\u56fd\u58eb\u7121\u53cc13\u9762";

      case 11013:
        return "\u4e5d\u84ee\u5b9d\u71c8\u4e5d\u9762";

      default:
        return "";
    }
  }

  private boolean isPinfu() {
    int j;
    // False on any wind match, when inactive, or while reward slots are open.
    if (yakuhaiCount(pairCode) > 0 || !isConcealed) {
      return false;
    }
    if (countTriplets() != 0) {
      return false;
    }
    for (int i = 0; i < 4; i++) {
      if ((handMeldCodes[i] & 0x20000) == 0) {
        continue;
      }
      j = handMeldCodes[i] & 0xfff;
      // Only melds flagged 0x20000 are checked, by their low 12 bits j. Example: a j with low
      // nibble 7 makes j + 2 end in 9, so it is excluded from the first test.
      if (j == winningTile && ((j + 2) & 0xf) != 9
          || j + 2 == winningTile && (handMeldCodes[i] & 0xf) != 1) {
        return true;
      }
    }

    return false;
  }

  private void updateWarnings() {
    // Only ids 14..20 are acted on.
    for (int j = -1; j < 31; j++) {
      if (14 <= j && j <= 20) {
        int i = findIndex(j);
        if (i >= 0) {
          // Entries are enabled in state -10399 or 0, outside the dialog, when either buffer has
          // text. Otherwise they are disabled. A redraw happens only when the state changes.
          if ((gameState == -10399 || gameState == 0) && !exitInProgress) {
            if (!buttonEnabled[i]
                && (!label1Text.toString().equals("")
                || !label2Text.toString().equals(""))) {
              buttonEnabled[i] = true;
              synchronized (GameLocks.drawLock) {
                painter.beginDraw();
                drawSlotPair(j, false);
                painter.endDraw();
              }
            }
          } else if (buttonEnabled[i]) {
            buttonEnabled[i] = false;
            synchronized (GameLocks.drawLock) {
              painter.beginDraw();
              drawSlotPair(j, false);
              painter.endDraw();
            }
          }
        }
      }
    }
  }

  private void finishRound() {
    sleepQuietly(150L);
    applyOrientation(orientation);
    savedOrientation = orientation;
    // canDraw2 is set only when no action is pending.
    if (!actionDirty && !canDraw2) {
      canDraw2 = true;
    }
    saveConfig();
    lastClockMinute = 0;
    needsRepaint = true;
  }

  private void drawTextColored(String s, int x, int y, boolean bright) {
    int k;
    if (bright) {
      k = 255;
    } else {
      k = 170;
    }
    drawShadowedText(s, x, y, Color.rgb(k, k, k), Color.rgb(0, 0, 0));
  }

  private void declareExhaustiveDraw() {
    setSoftKeyLabel(1, "");
    setSoftKeyLabel(2, "");
    flushQueuedDraws();
    remainingTiles = -1;
    drawCallBanner(0, 0);
    pauseDrawing(1500);
    gameState = 117;
    drawBoardAll();
  }

  private void pauseForCpu() {
    graphics.endDraw();
    // Delay of cpuSpeed * 20 - 20 ms: 0 at speed 1, 40 at speed 3. The text pass is closed while
    // it runs.
    pauseFrame(cpuSpeed * 20 - 20);
    graphics.beginDraw();
  }

  private int entryIdAt(int x, int y, boolean exact) {
    int i;
    // Hits count only when gameState equals buttonsGameState and button 0 is pressed.
    if (gameState != buttonsGameState) {
      return -1;
    }
    if (!pointerPressed[0]) {
      return -1;
    }
    // The tight pass runs first, so a touch between close buttons resolves to the one actually
    // under it. With exact, a looser second pass follows.
    for (i = 0; i < buttonCount; i++) {
      if (entryX[i] - 4 <= x
          && x <= entryX[i] + entryWidth[i] + 4
          && entryY[i] <= y
          && y <= entryY[i] + entryHeight[i] + 2) {
        return entryIds[i];
      }
    }

    if (exact) {
      for (i = 0; i < buttonCount; i++) {
        if (entryX[i] - 12 <= x
            && x <= entryX[i] + entryWidth[i] + 12
            && entryY[i] - 4 <= y
            && y <= entryY[i] + entryHeight[i] + 6) {
          return entryIds[i];
        }
      }

    }
    return -1;
  }

    // 2 when the melds form two identical pairs of sequences, 1 for a single pair
    private int countPeikou() {
        if (!isConcealed) {
            return 0;
        }
        if (countChows() <= 1) {
            return 0;
        }
        int[] meldCodes = handMeldCodes;
        int first = meldCodes[0];
        if ((first & 0x20000) != 0) {
            int other = meldCodes[1];
            if ((other & 0x20000) != 0 && first == other) {
                int third = meldCodes[2];
                if ((third & 0x20000) != 0) {
                    int fourth = meldCodes[3];
                    if ((fourth & 0x20000) != 0 && third == fourth) {
                        return 2;
                    }
                }
                return 1;
            }
        }
        if ((first & 0x20000) != 0) {
            int other = meldCodes[2];
            if ((other & 0x20000) != 0 && first == other) {
                int second = meldCodes[1];
                if ((second & 0x20000) != 0) {
                    int fourth = meldCodes[3];
                    if ((fourth & 0x20000) != 0 && second == fourth) {
                        return 2;
                    }
                }
                return 1;
            }
        }
        if ((first & 0x20000) != 0) {
            int other = meldCodes[3];
            if ((other & 0x20000) != 0 && first == other) {
                int second = meldCodes[1];
                if ((second & 0x20000) != 0) {
                    int third = meldCodes[2];
                    if ((third & 0x20000) != 0 && second == third) {
                        return 2;
                    }
                }
                return 1;
            }
        }
        int second = meldCodes[1];
        if ((second & 0x20000) != 0) {
            int third = meldCodes[2];
            if ((third & 0x20000) != 0 && second == third) {
                return 1;
            }
        }
        if ((second & 0x20000) != 0) {
            int fourth = meldCodes[3];
            if ((fourth & 0x20000) != 0 && second == fourth) {
                return 1;
            }
        }
        int third = meldCodes[2];
        if ((third & 0x20000) != 0) {
            int fourth = meldCodes[3];
            if ((0x20000 & fourth) != 0 && third == fourth) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tries all four ways to pick three of the four melds.
     */
    private boolean hasThreeColorChows() {
        if (countChows() < 3) {
            return false;
        }
        if (isThreeColorChow(0, 1, 2)) {
            return true;
        }
        if (isThreeColorChow(0, 1, 3)) {
            return true;
        }
        if (isThreeColorChow(0, 2, 3)) {
            return true;
        }
        if (isThreeColorChow(1, 2, 3)) {
            return true;
        }
        return false;
    }

    /**
     * A deadline of 0 means none is set. It is cleared once reached, so the redraw is requested
     * only once.
     */
    private void checkDeadline() {
        long currentTimeMillis = System.currentTimeMillis();
        long deadline = this.deadline;
        if (currentTimeMillis >= deadline && deadline != 0L) {
            this.deadline = 0L;
            redrawRequested = true;
        }
    }

    // Waits for all keys to be released, then for the next press
    private void waitKeyPress() {
        // Without the first loop, a key still held from an earlier prompt would end the wait at
        // once.
        waitingForKey = true;
        while (pollKeyState() != 0 || pointerDown[0]) {
            sleepQuietly(15L);
        }
        while (pollKeyState() == 0 && !pointerDown[0]) {
            sleepQuietly(15L);
        }
        waitingForKey = false;
    }

    private void drawCentered(String s, int y) {
        drawCenteredText(s, y, true);
    }

    /**
     * Seats 0 and 2 use the wide box and seats 1 and 3 the tall one; any other seat draws nothing.
     */
    private void drawSeatInfo(int seat, boolean highlight) {
        if (seat != 0) {
            if (seat != 1) {
                if (seat != 2) {
                    if (seat == 3) {
                        drawSideSeatInfo(20, 52, 3, highlight);
                    }
                } else {
                    drawFlatSeatInfo(166, 20, 2, highlight);
                }
            } else {
                drawSideSeatInfo(178, 144, 1, highlight);
            }
        } else {
            drawFlatSeatInfo(20, 188, 0, highlight);
        }
    }

    /**
     * Frame count is cpuSpeed * 20 - 10 + extra, e.g. speed 2 and extra 0 give 30.
     */
    private void pauseFor(int extra) {
        graphics.endDraw();
        sleepQuietly(cpuSpeed * 20 - 10 + extra);
        graphics.beginDraw();
    }

    // Index of the enabled menu row under the touch point, or -1
    private int menuItemAt(int x, int y) {
        // Answers only in the menu state while a touch is down. The x range includes both edges,
        // and y includes the top but not the bottom.
        if (gameState == actionTarget && pointerPressed[0]) {
            if (menuX <= x && x <= menuX + menuWidth) {
                if (menuY <= y) {
                    if (y < menuRowCount * menuRowHeight + menuY) {
                        // With menuY 82, row height 30 and y 145, the row is 2; a disabled row
                        // gives -1.
                        int row = (y - menuY) / menuRowHeight;
                        if (entryEnabled[row]) {
                            return row;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Counts 1 each for the round wind and the seat wind, so a tile equal to both counts 2, plus 1
     * for each of three fixed codes. Only the low 12 bits are compared.
     */
    private int yakuhaiCount(int tile) {
        int code = tile & 0xfff;
        int count;
        if (code == roundWind) {
            count = 1;
        } else {
            count = 0;
        }
        if (code == seatWindTile) {
            count++;
        }
        return code == 1806 || code == 2063 || code == 2304 ? count + 1 : count;
    }

    private boolean hasThreeColorPungs() {
        if (countTriplets() < 3) {
            return false;
        }
        if (isThreeColorPung(0, 1, 2)) {
            return true;
        }
        if (isThreeColorPung(0, 1, 3)) {
            return true;
        }
        if (isThreeColorPung(0, 2, 3)) {
            return true;
        }
        if (isThreeColorPung(1, 2, 3)) {
            return true;
        }
        return false;
    }

    private void updateNotice() {
        // Runs before the noticeDone check, so deadlines are still serviced after the notice
        // closes.
        checkDeadline();
        if (noticeDone) {
            return;
        }
        // The notice hides itself 8000 ms after it was shown.
        if (noticeVisible && System.currentTimeMillis() - noticeShownAt >= 8000L) {
            noticeVisible = false;
            noticeDone = true;
            redrawRequested = true;
        }
        int current = gameState;
        // Outside states -10399 and 0 the notice is closed without asking for a redraw.
        if (current != -10399 && current != 0) {
            if (noticeVisible) {
                noticeVisible = false;
                noticeDone = true;
            }
        } else {
            if (pointerPressed[0] && noticeVisible) {
                int pointX = touchX[0];
                int pointY = touchY[0];
                int left = noticeBoxX;
                int right = left + noticeBoxWidth;
                int top = noticeBoxY;
                if (isInRect(left, right, top, top + noticeBoxHeight, pointX, pointY)) {
                    // A tap inside the notice box opens the entry after messageIndex in
                    // noticeTexts.
                    openUrl((new String[]{noticeTexts[messageIndex + 1]})[0]);
                }
            }
            // Any open dialog, or a menu starting at y 82 or higher up, closes the notice for
            // good.
            if ((gameState == -10399 || yesSelected) && (justCalled || autoStart || menuY <= 82)) {
                noticeVisible = false;
                noticeDone = true;
                redrawRequested = true;
            }
        }
    }

    private void waitAnyKey() {
        waitingForKey = true;
        // -1 disables the timeout.
        waitKeyWithTimeout(-1);
        resetTouch();
        waitingForKey = false;
    }

    private void drawCenteredText(String s, int y, boolean flag) {
        // Centers on a 240-pixel width, e.g. a 100-pixel string starts at x 70.
        drawTextColored(s, (240 - maxLineWidth(s)) / 2, y, flag);
    }

    private void drawSideSeatInfo(int x, int y, int seat, boolean highlight) {
        int color = windColor(seat, highlight);
        int wind = seatWindOf(seat);
        // East, South, West, North
        String label = wind != 778 ? wind != 1035 ? wind != 1292 ? wind != 1549 ? "" : "\u5317" : "\u897f" : "\u5357" : "\u6771";
        // Tall seat box, 42 by 28; the score is right-aligned at x + 40.
        drawRectOnBoard(x, y, 42, 28, Color.rgb(0, 0, 0));
        drawLabel(label, x + 3, y + 2, color);
        // Keeps the last six digits, e.g. 1234567 shows as 234567; Java's remainder keeps a
        // negative score's sign.
        drawRightText("" + scores[seat] % 1000000, x + 40, y + 14, Color.rgb(255, 255, 255));
    }

    // Maps a tile code to its 0..33 kind index
    private int tileIndex(int tile) {
        // Three ranges map to 0..26: 17..25 give 0..8, 33..41 give 9..17 and 49..57 give 18..26.
        // Seven fixed codes give 27..33, and any other code gives 0.
        int code = tile & 0xfff;
        if (code <= 25) {
            code -= 17;
            return code;
        }
        if (code <= 41) {
            code -= 24;
            return code;
        }
        if (code <= 57) {
            return code - 31;
        }
        if (code != 778) {
            if (code != 1035) {
                if (code != 1292) {
                    if (code != 1549) {
                        if (code != 1806) {
                            if (code != 2063) {
                                if (code != 2304) {
                                    return 0;
                                }
                                return 33;
                            }
                            return 32;
                        }
                        return 31;
                    }
                    return 30;
                }
                return 29;
            }
            return 28;
        }
        return 27;
    }

    private int totalYakuhai() {
        return yakuhaiCount(handMeldCodes[0]) + yakuhaiCount(handMeldCodes[1]) + yakuhaiCount(handMeldCodes[2]) + yakuhaiCount(handMeldCodes[3]);
    }

    // Sequences of one suit starting at 1, 4 and 7
    private boolean isPureStraight(int first, int second, int third) {
        int[] meldCodes = handMeldCodes;
        int meldA = meldCodes[first];
        if ((meldA & 0x20000) != 0) {
            int meldB = meldCodes[second];
            if ((meldB & 0x20000) != 0) {
                int meldC = meldCodes[third];
                // All three must be sequences of the same suit group.
                if ((meldC & 0x20000) != 0 && (meldA & 0xf0) == (meldB & 0xf0) && (meldB & 0xf0) == (meldC & 0xf0)) {
                    int rankA = meldA & 0xf;
                    int rankB = meldB & 0xf;
                    int rankC = meldC & 0xf;
                    // The six checks cover every order of ranks 1, 4 and 7 across the three melds.
                    if (rankA == 1 && rankB == 4 && rankC == 7) {
                        return true;
                    }
                    if (rankA == 1 && rankB == 7 && rankC == 4) {
                        return true;
                    }
                    if (rankA == 4 && rankB == 1 && rankC == 7) {
                        return true;
                    }
                    if (rankA == 4 && rankB == 7 && rankC == 1) {
                        return true;
                    }
                    if (rankA == 7 && rankB == 1 && rankC == 4) {
                        return true;
                    }
                    if (rankA == 7 && rankB == 4 && rankC == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // A timeout of -1 waits until a key is pressed
    private void waitKeyWithTimeout(int timeout) {
        waitingForKey = true;
        // The wait polls in 15-unit steps, e.g. a timeout of 3000 allows 200 polls.
        int ticks = timeout / 15;
        stopTimer(0);
        // Waits for bit 2 to be released first, so a held key does not end the wait.
        while ((pollKeyState() & 2) != 0) {
            sleepQuietly(15);
        }
        while ((pollKeyState() & 2) == 0) {
            sleepQuietly(15);
            if (timeout != -1 && --ticks == 0) {
                break;
            }
        }
        // Input and key and touch states are cleared afterwards, so the ending press is not seen
        // again.
        clearFlagArrays();
        stopTimer(0);
        restartTimer(0);
        resetTouch();
        waitingForKey = false;
    }

    private void drawRightAligned(String s, int x, int y) {
        drawRightAlignedText(s, x, y, true);
    }

    private void drawFlatSeatInfo(int x, int y, int seat, boolean highlight) {
        int color = windColor(seat, highlight);
        int wind = seatWindOf(seat);
        // East, South, West, North
        String label = wind != 778 ? wind != 1035 ? wind != 1292 ? wind != 1549 ? "" : "\u5317" : "\u897f" : "\u5357" : "\u6771";
        // Wide seat box, 54 by 16; the score is right-aligned at x + 52.
        drawRectOnBoard(x, y, 54, 16, Color.rgb(0, 0, 0));
        drawLabel(label, x + 3, y + 2, color);
        drawRightText("" + scores[seat] % 1000000, x + 52, y + 3, Color.rgb(255, 255, 255));
    }

    private int countKans() {
        int count = 0;
        for (int index = 0; index < 4; index++) {
            int meld = handMeldCodes[index];
            // A meld counts when it has either bit 0x1000 or bit 0x8000 set.
            if ((meld & 0x1000) != 0 || (meld & 0x8000) != 0) {
                count++;
            }
        }
        return count;
    }

    private int countValueTriplets(int seat) {
        int count;
        // Counts exactly three copies within the first 14 slots, so four copies do not count. A
        // seat wind equal to the round wind is counted twice.
        if (countTile(hands[seat], roundWindTile(), 14) == 3) {
            count = 1;
        } else {
            count = 0;
        }
        if (countTile(hands[seat], seatWindOf(seat), 14) == 3) {
            count++;
        }
        if (countTile(hands[seat], 1806, 14) == 3) {
            count++;
        }
        if (countTile(hands[seat], 2063, 14) == 3) {
            count++;
        }
        return countTile(hands[seat], 2304, 14) == 3 ? count + 1 : count;
    }

    // Same number in three different suits
    private boolean isThreeColorChow(int first, int second, int third) {
        int[] meldCodes = handMeldCodes;
        int meldA = meldCodes[first];
        if ((meldA & 0x20000) != 0) {
            int meldB = meldCodes[second];
            if ((meldB & 0x20000) != 0) {
                int meldC = meldCodes[third];
                // Same rank nibble, with the three suit groups pairwise different.
                if ((meldC & 0x20000) != 0 && (meldA & 0xf) == (meldB & 0xf) && (meldB & 0xf) == (meldC & 0xf)
                        && (meldA & 0xf0) != (meldB & 0xf0) && (meldB & 0xf0) != (meldC & 0xf0) && (meldC & 0xf0) != (meldA & 0xf0)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Chooses the hand plan of a seat and estimates its threat and value
    private void planHand(int seat) {
        targetSuit[seat] = 0;
        threatLevel[seat] = 0;
        this.handValue[seat] = 0;
        aimsTerminals[seat] = false;
        int manzuWeight = 0;
        int pinzuWeight = 0;
        int souzuWeight = 0;
        for (int slot = 0; slot < 13; slot++) {
            int tile = hands[seat][slot];
            if ((0xf000 & tile) != 0) {
                int suit = tile & 0xf0;
                if (suit != 16) {
                    if (suit != 32) {
                        if (suit == 48) {
                            souzuWeight += 3;
                        }
                    } else {
                        pinzuWeight += 3;
                    }
                } else {
                    manzuWeight += 3;
                }
            }
        }
        int limit = 14;
        int fullHandBonus = 2;
        // The suit search runs only when at most one of the three weights is positive and the seat
        // has at least 7 discards.
        if ((manzuWeight <= 0 || pinzuWeight <= 0) && this.discardCounts[seat] >= 7 && (pinzuWeight <= 0 || souzuWeight <= 0) && (souzuWeight <= 0 || manzuWeight <= 0)) {
            int index = 0;
            int honorDiscards = 0;
            int[] counts;
            int count;
            // Scans the first min(discard count, 14) discards and stops after one carrying bit
            // 0x200000; that flagged discard is still counted.
            while (true) {
                counts = this.discardCounts;
                count = counts[seat];
                if (count < 14) {
                    limit = count;
                }
                if (index >= limit) {
                    break;
                }
                int discard = discards[seat][index];
                int discardSuit = discard & 0xf0;
                if (discardSuit != 16) {
                    if (discardSuit != 32) {
                        if (discardSuit != 48) {
                            // Discards outside groups 16, 32 and 48 count toward the penalty only
                            // within the first nine, and the penalty is capped at 5 * 2 = 10.
                            if (index <= 8) {
                                honorDiscards++;
                            }
                        } else {
                            souzuWeight -= 3;
                        }
                    } else {
                        pinzuWeight -= 3;
                    }
                } else {
                    manzuWeight -= 3;
                }
                if ((discard & 0x200000) != 0) {
                    break;
                }
                index++;
                limit = 14;
            }
            int honorPenalty = (honorDiscards >= 5 ? 5 : honorDiscards) * 2;
            int cap = 11;
            // A suit becomes the target when twice its weight, minus the other two weights and the
            // penalty, exceeds twice min(discards, 11), and its weight is at least -6. With 8
            // discards the bar is 16, so four group-16 tiles (weight 12) with no other weight give
            // 24 > 16. Later suits overwrite targetSuit, but every suit that passes adds 3 to the
            // value.
            if (manzuWeight * 2 - pinzuWeight - souzuWeight - honorPenalty > (count >= 11 ? 11 : count) * 2 && manzuWeight >= -6) {
                targetSuit[seat] = 16;
                this.handValue[seat] += 3;
            }
            int pinzuLead = pinzuWeight * 2 - manzuWeight - souzuWeight - honorPenalty;
            int pinzuCount = counts[seat];
            if (pinzuLead > (pinzuCount >= 11 ? 11 : pinzuCount) * 2 && pinzuWeight >= -6) {
                targetSuit[seat] = 32;
                this.handValue[seat] += 3;
            }
            int souzuLead = souzuWeight * 2 - pinzuWeight - manzuWeight - honorPenalty;
            int souzuCount = counts[seat];
            if (souzuLead > (souzuCount < 11 ? souzuCount : cap) * 2 && souzuWeight >= -6) {
                targetSuit[seat] = 48;
                this.handValue[seat] += 3;
            }
        }
        int terminalScore = 0;
        for (int slot = 0; slot < 13; slot++) {
            int tile = hands[seat][slot];
            if ((tile & 0xf000) != 0) {
                // Tiles with bit 0x4000 score by rank 1 or 7 alone; all other tiles use
                // isTerminalOrHonor.
                if ((tile & 0x4000) != 0) {
                    int rank = tile & 0xf;
                    if (rank == 1 || rank == 7) {
                        terminalScore += 3;
                        continue;
                    }
                } else if (isTerminalOrHonor(tile)) {
                    terminalScore += 3;
                    continue;
                }
                terminalScore -= 3;
            }
        }
        // The discard pass runs only when the hand scored zero or less and there are at least 7
        // discards; it also stops after a 0x200000 discard.
        if (terminalScore <= 0 && this.discardCounts[seat] >= 7) {
            int index = 0;
            while (true) {
                int count = this.discardCounts[seat];
                if (count >= 14) {
                    count = 14;
                }
                if (index < count) {
                    if (isTerminalOrHonor(discards[seat][index])) {
                        terminalScore++;
                    } else {
                        terminalScore -= 2;
                    }
                    if ((discards[seat][index] & 0x200000) == 0) {
                        index++;
                        continue;
                    }
                }
                // aimsTerminals is set only when the score falls below minus the discard count;
                // each non-terminal discard takes 2 off.
                if (terminalScore < -this.discardCounts[seat]) {
                    aimsTerminals[seat] = true;
                    this.handValue[seat] += 3;
                }
                break;
            }
        }
        // A riichi seat gets threat 100, while the non-riichi path caps threat at 90, so riichi
        // always ranks above any computed threat.
        if (riichiStates[seat] > 0) {
            threatLevel[seat] = 100;
            int[] values = this.handValue;
            int value = values[seat] += indicatorCount + 1;
            if (ippatsuFlags[seat]) {
                values[seat] = value + 1;
            }
        } else {
            int threat = 0;
            // The first five discards are ignored.
            for (int index = 5; index < this.discardCounts[seat]; index++) {
                int[] seatDiscards = discards[seat];
                int discard = seatDiscards[index];
                if ((discard & 0x400000) != 0) {
                    int previous = seatDiscards[index - 1];
                    // A flagged discard identical to the flagged one before it lowers threat; any
                    // other flagged discard raises it.
                    if (discard == previous && (previous & 0x400000) != 0) {
                        threat -= 7;
                    } else {
                        threat += 5;
                    }
                    int risky = 0;
                    for (int other = 0; other < 4; other++) {
                        if (other != seat) {
                            int tile = discards[seat][index];
                            // Only seats whose bit (0x1000000 shifted left by the seat number) is
                            // set on the discard are tested.
                            if (((0x1000000 & tile) != 0 || other != 0) && ((0x2000000 & tile) != 0 || other != 1)
                                    && ((0x4000000 & tile) != 0 || other != 2) && ((0x8000000 & tile) != 0 || other != 3)) {
                                // Middle ranks cost more than edge ranks. A confirmed winning tile
                                // costs more than a likely wait, and ranks outside 1..9 cost 3
                                // only in the winning-tile case.
                                if (canBeSelected(tile, other, discardTurns[seat][index])) {
                                    switch (discards[seat][index] & 0xf) {
                                        case 1:
                                        case 9:
                                            threat -= 5;
                                            break;
                                        case 2:
                                        case 8:
                                            threat -= 8;
                                            break;
                                        case 3:
                                        case 7:
                                            threat -= 10;
                                            break;
                                        case 4:
                                        case 5:
                                        case 6:
                                            threat -= 12;
                                            break;
                                        default:
                                            threat -= 3;
                                            break;
                                    }
                                } else {
                                    if (!isSujiSafe(discards[seat][index], other, discardTurns[seat][index])) {
                                        // This continue moves on to the next seat, so that seat
                                        // neither adds a penalty nor marks the discard as risky.
                                        continue;
                                    }
                                    switch (discards[seat][index] & 0xf) {
                                        case 1:
                                        case 9:
                                            threat -= 3;
                                            break;
                                        case 2:
                                        case 8:
                                            threat -= 6;
                                            break;
                                        case 3:
                                        case 7:
                                            threat -= 8;
                                            break;
                                        case 4:
                                        case 5:
                                        case 6:
                                            threat -= 10;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                risky = 1;
                            }
                        }
                    }
                    // Once any seat matched, the rest of this discard's scoring is skipped, dora
                    // bonus included.
                    if (risky != 0) {
                        continue;
                    }
                    if (targetSuit[seat] == 0 && !aimsTerminals[seat]) {
                        int tile = discards[seat][index];
                        switch (tile & 0xf) {
                            case 1:
                            case 9:
                                threat++;
                                break;
                            case 2:
                            case 8:
                                threat += 4;
                                break;
                            case 3:
                            case 7:
                                threat += 7;
                                break;
                            case 4:
                            case 5:
                            case 6:
                                threat += 8;
                                break;
                            default:
                                if (yakuhaiCount(tile) == 0) {
                                    threat += 3;
                                }
                                break;
                        }
                    }
                    int suit = targetSuit[seat];
                    if (suit > 0 && (discards[seat][index] & 0xf0) == suit) {
                        threat += 16;
                    }
                    if (aimsTerminals[seat] && isTerminalOrHonor(discards[seat][index])) {
                        threat += 8;
                    }
                } else {
                    if (targetSuit[seat] == 0 && !aimsTerminals[seat] && countCalledTiles(discard, seat) > 0) {
                        int rank = discards[seat][index] & 0xf;
                        if (rank != 3) {
                            if (rank == 4 || rank == 5 || rank == 6) {
                                threat += 3;
                            } else if (rank == 7) {
                                threat += 2;
                            }
                        } else {
                            threat += 2;
                        }
                    }
                    int suit = targetSuit[seat];
                    if (suit > 0 && (discards[seat][index] & 0xf0) == suit) {
                        threat += 10;
                    }
                    if (aimsTerminals[seat] && isTerminalOrHonor(discards[seat][index])) {
                        threat += 4;
                    }
                }
                if (isDora(discards[seat][index] & 0xfffff)) {
                    threat += 6;
                }
            }
            // Each tile with a bit in 0xf000 among the first 13 slots adds 8.
            for (int slot = 0; slot < 13; slot++) {
                if ((hands[seat][slot] & 0xf000) != 0) {
                    threat += 8;
                }
            }
            this.handValue[seat] += handSizes[seat] != 14 ? 0 : fullHandBonus;
            threatLevel[seat] = threat >= 90 ? 90 : threat;
        }
        for (int slot = 0; slot < 13; slot++) {
            int tile = hands[seat][slot];
            if ((tile & 0xf000) != 0) {
                if (isDora(tile)) {
                    this.handValue[seat]++;
                }
                // After a tile that scores as yakuhai, the next two slots are skipped, so three
                // adjacent copies count once.
                if (yakuhaiCount(hands[seat][slot]) > 0) {
                    this.handValue[seat] += yakuhaiCount(hands[seat][slot]);
                    slot += 2;
                }
            }
        }
        int suit = targetSuit[seat];
        if (suit > 0) {
            // Checks every code in the target group, e.g. group 32 checks codes 33 to 41.
            for (int tile = suit + 1; tile <= targetSuit[seat] + 9; tile++) {
                if (isDora(tile)) {
                    this.handValue[seat]++;
                }
            }
        }
    }

    private boolean handlePressTouch(int x, int y, boolean pressed) {
        // Releases are ignored.
        if (!pressed) {
            return false;
        }
        int current = gameState;
        if (current != -10398) {
            if (current == STATE_CALIBRATION) {
                calibrationResetShown = false;
                int count = calibrationCount;
                // At most 9 calibration points are recorded; further touches are rejected.
                if (count >= 9) {
                    return false;
                }
                int[] point = calibrationPoints[count];
                int offsetX = x - point[0];
                int offsetY = y - point[1];
                Log.i("MyTrace", "andSetTPosTimes = " + calibrationCount + " xzure = " + offsetX + " yzure = " + offsetY);
                // Accepts a touch within 32 pixels of the target on each axis; touching (110, 95)
                // for a point at (100, 100) stores offsets 10 and -5.
                if ((offsetX > 0 ? offsetX : -offsetX) <= 32 && (offsetY > 0 ? offsetY : -offsetY) <= 32) {
                    int index = calibrationCount;
                    calibrationOffsetX[index] = offsetX;
                    calibrationOffsetY[index] = offsetY;
                    calibrationCount = index + 1;
                    needsRepaint = true;
                    return true;
                }
                return false;
            }
            if (current != 3) {
                return false;
            }
        }
        // In states -10398 and 3, a touch that hits no button outside the menu issues command 1.
        if (findButtonAt(x, y) == -1 && gameState != actionTarget) {
            tapKey(1);
            return true;
        }
        return false;
    }

    private void drawRightAlignedText(String s, int x, int y, boolean flag) {
        // x is the right edge of the text.
        drawTextColored(s, x - maxLineWidth(s), y, flag);
    }

    private void drawCursorBar() {
        int index = 0;
        int red = Color.rgb(255, 0, 0);
        // The bar sits at y 205 with 16-pixel columns from x 8, so column 3 starts at x 56.
        restoreBackground(8, 205, 224, 3);
        if (isMultiSelect()) {
            for (; index < 4; index++) {
                // Marks up to four columns of the chosen option; -1 ends the list early.
                int column = callCandidates[candidateIndex][index];
                if (column == -1) {
                    return;
                }
                drawRectOnBoard(8 + column * 16, 205, 16, 3, red);
            }
            return;
        }
        drawRectOnBoard(selectedTile * 16 + 8, 205, 16, 3, red);
    }

    /**
     * Java's % can be negative, hence the +4. For currentDealer 1 and roundIndex 3, -2 becomes seat
     * 2. Highlight overrides both colours.
     */
    private int windColor(int seat, boolean highlight) {
        int color = Color.rgb(255, 170, 175);
        int diff = (currentDealer - roundIndex) % 4;
        if (diff < 0) diff += 4;
        if (diff == seat) color = Color.rgb(170, 255, 170);
        return highlight ? Color.rgb(255, 255, 0) : color;
    }

    /**
     * The graphicsPaused guard makes graphics.pause run once per pause. The return value tells
     * whether the state changed.
     */
    private boolean pauseGame() {
        if (!graphicsPaused) {
            graphicsPaused = true;
            graphics.pause();
            return true;
        } else {
            return false;
        }
    }

    /**
     * All three entries must have bit 0x10000 set and the same low four bits.
     */
    private boolean isThreeColorPung(int a, int b, int c) {
        return (handMeldCodes[a] & 0x10000) != 0
                && (handMeldCodes[b] & 0x10000) != 0
                && (handMeldCodes[c] & 0x10000) != 0
                && (handMeldCodes[a] & 0xf) == (handMeldCodes[b] & 0xf)
                && (handMeldCodes[b] & 0xf) == (handMeldCodes[c] & 0xf);
    }

    private void setSoftKeyLabels(String leftLabel, String rightLabel) {
        leftSoftKeyLabel = leftLabel;
        rightSoftKeyLabel = rightLabel;
        setSoftKeyLabel(1, leftLabel);
        setSoftKeyLabel(2, rightLabel);
        flushQueuedDraws();
    }

    /**
     * Every seat except the given one is evaluated. A seat outside 0 to 3 means all four.
     */
    private void planOtherHands(int seat) {
        for (int i = 0; i < 4; ++i) {
            if (i != seat) planHand(i);
        }
    }

    /**
     * The elapsed time is at least 1 ms. A move within 100 ms is weighted by 100 - elapsed, so dx
     * 5 after 20 ms gives dragDelta 5 * 80 = 400. A move of 2 pixels or less keeps the previous
     * velocity, and a pause of 100 ms or more zeroes it.
     */
    private void updateDragMotion() {
        long elapsed = 1L;
        if (1L <= System.currentTimeMillis() - lastFrameTime) {
            elapsed = System.currentTimeMillis() - lastFrameTime;
        }
        if (elapsed < 100) {
            // a quick move of more than 2 pixels on either axis sets a new velocity
            int deltaX = touchX[0] - dragLastX;
            int deltaY = touchY[0] - dragLastY;
            if ((deltaX > 0 ? deltaX : -deltaX) > 2 || (deltaY > 0 ? deltaY : -deltaY) > 2) {
                int weight = 100 - (int) elapsed;
                dragDelta = deltaX * weight;
                dragVelocity = deltaY * weight;
            }
        } else {
            dragDelta = 0;
            dragVelocity = 0;
        }
        // The current point becomes the reference for the next call, whatever branch was taken.
        dragLastX = touchX[0];
        dragLastY = touchY[0];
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
        drawCentered(message, lineY);
        return lineY + (countChar(message, '\n') + 1) * 14 + 4;
    }

    private void drawPlayerNames(String east, String south, String west, String north) {
        restoreBackground(0, 0, 240, 240);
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
     * This is the counterpart of pauseGame. graphics.resume runs only if a pause is in effect.
     */
    private boolean resumeGame() {
        if (graphicsPaused) {
            graphicsPaused = false;
            graphics.resume();
            return true;
        }
        return false;
    }

    /**
     * checkedHand must hold at least 14 entries. Any terminal among them rejects the hand.
     */
    private boolean isAllSimples() {
        for (int i = 0; i < 14; ++i) {
            if (isTerminalOrHonor(checkedHand[i])) {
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
        stopRequested = false;
        if (!orientationChangeRequested) sleepQuietly(250);
        int attempts = 0;
        while (pollKeyState() != 0 && attempts++ < 50) sleepQuietly(50);
        sleepQuietly(50);
        int currentOrientation = orientation;
        if ((currentOrientation != 1 && currentOrientation != -1
                || config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                && (currentOrientation == 1 || currentOrientation == -1
                || config.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            setOrientation(currentOrientation, (int) screenWidth, (int) screenHeight);
            if (orientationChangeRequested) {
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
        while (!stopRequested) sleepQuietly(50);
        busy = true;
        label1Text = null;
        label2Text = null;
        label1Text = new StringBuffer("");
        label2Text = new StringBuffer("");
        labelCount = 0;
        keyStateBits = 0;
        pointerDown[0] = false;
        orientationChangeRequested = false;
        buildMenuItems();
        for (int j = 0; j < 31; ++j) buttonBaseX[j] = 0;
        for (int j = 0; j < 31; ++j) buttonEnabled[j] = false;
        for (int j = 0; j < 31; ++j) buttonPressed[j] = false;
        drawFrame();
    }

    /**
     * The width is the text width plus 24, a margin of 12 on each side.
     */
    private int drawCenteredDialog(String message, int height, boolean dim) {
        return drawDialog(message, height, maxLineWidth(message) + 24, dim);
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
    private int firstPressedKey() {
        for (int i = 1; i < 26; ++i) if (keyPending[i]) return i;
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
     * updateBestYakuman runs only when a nonzero count comes back.
     */
    private boolean hasYakuman() {
        int[] scratch = new int[14];
        int index = 0;
        switch (fourConcealedTripletsType()) {
            case 1:
                scratch[index++] = 10752;
                break;
            case 2:
                scratch[index++] = 11009;
                break;
            case 0:
            default:
        }

        if (countKans() >= 4) scratch[index++] = 2566;

        if (countDragonMelds() == 3) scratch[index++] = 2567;

        int nineGates = checkNineGates();
        if (nineGates == 1) scratch[index++] = 10756;
        else if (nineGates == 2) scratch[index++] = 11013;

        if (isBigWheels()) scratch[index++] = 10765;

        int honorMelds = fourWindsType();
        if (honorMelds == 1) scratch[index++] = 2568;
        else if (honorMelds == 2) scratch[index++] = 2825;

        if (addAvailableYaku(scratch, index) > 0) {
            updateBestYakuman(scratch);
            return true;
        } else return false;
    }

    /**
     * A negative index from findIndex is ignored.
     */
    private void setButtonEnabled(int id, boolean enabled) {
        int slot = findIndex(id);
        if (slot >= 0) buttonEnabled[slot] = enabled;
    }

    /**
     * The four call flags are cleared before they are recomputed. handSizes[0] must be at least 1
     * because its last tile is read. With calls made or the wall empty, only canRon is evaluated.
     * canChi also needs turnSeat 3.
     */
    private void updateTurnState() {
        canPon = false;
        canKan = false;
        canChi = false;
        canRon = false;
        setupTable(handOpened, currentDealer == 0, riichiStates[0], ippatsuFlags[0], false, kanJustMade, false, handSizes[0], deadWall, roundWindTile(), seatWindOf(0), hands[0][handSizes[0] - 1]);
        if (riichiStates[0] <= 0 && remainingTiles > 0) {
            canRon = (canWin(hands[0], discards[0]));
            canKan = (findTriplets(hands[0], callCandidates, false) >= 1);
            canPon = (findPair(hands[0], callCandidates) >= 1);
            canChi = (findSequences(hands[0], callCandidates) >= 1 && turnSeat == 3);
        } else {
            canRon = (canWin(hands[0], discards[0]));
        }
    }

    /**
     * Source and destination rectangles are equal, so this restores that part of the board from
     * the background chosen by colorIndex. Any value other than 1 to 3 uses baseGreenImage.
     */
    private void restoreBackground(int x, int y, int w, int h) {
        GameImage img;
        switch (colorIndex) {
            case 1:
                img = baseBlueImage;
                break;
            case 2:
                img = baseRedImage;
                break;
            case 3:
                img = baseHImage;
                break;
            case 0:
            default:
                img = baseGreenImage;
                break;
        }
        graphics.drawRegion(img, x, y, x, y, w, h);
    }

    private void drawCenteredText(String text, int y, int color, int shadowColor) {
        drawShadowedText(text, (240 - maxLineWidth(text)) / 2, y, color, shadowColor);
    }

    /**
     * This uses the same 1-to-25 range and -1 result as firstPressedKey.
     */
    private int firstReleasedKey() {
        for (int i = 1; i < 26; ++i) if (keyReleasePending[i]) return i;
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
                int partner = nextRandom(135);
                if (pos != partner && pos != partner + 1 && pos != partner - 1) {
                    tile = wallTiles[pos];
                    wallTiles[pos] = wallTiles[partner];
                    wallTiles[partner] = tile;
                    pos++;
                    tile = wallTiles[pos];
                    wallTiles[pos] = wallTiles[partner + 1];
                    wallTiles[partner + 1] = tile;
                    swaps++;
                    break;
                }
            }
        }
    }

    private void resetPhase() {
        pressedSlot = 3;
    }

    /**
     * Each option flips one bit and refreshes its label. Option 0 also resets lastClockMinute and
     * redraws the clock.
     */
    private void toggleOption(int index) {
        switch (optionIds[index]) {
            case 0:
                displayOptions ^= 1;
                lastClockMinute = 0;
                entryLabels[index] = clockLabel();
                drawClock((displayOptions & 1) != 0);
                break;
            case 1:
                displayOptions ^= 2;
                entryLabels[index] = getToggleLabel();
                break;
            case 2:
                displayOptions ^= 4;
                entryLabels[index] = getSideLabel();
                break;
            case 3:
                deviceSettingMode ^= 1;
                entryLabels[index] = getTerminalLabel();
                break;
            case 4:
                displayOptions ^= 0x1000;
                entryLabels[index] = getDisplayLabel();
                break;
            case 5:
                menuExitRequested = true;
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
     * When calls exist and canWin holds, isDrawing is set and canKan stays false. canRiichi needs
     * at least 4 tiles left and no calls. justCalled turns canKan off, and also turns isDrawing off
     * unless kanJustMade is set.
     */
    private void updateCallState() {
        canRiichi = false;
        canKan = false;
        isDrawing = false;
        setupTable(handOpened, currentDealer == 0, riichiStates[0], ippatsuFlags[0], true, kanJustMade, false, handSizes[0], deadWall, roundWindTile(), seatWindOf(0), hands[0][handSizes[0] - 1]);

        if (riichiStates[0] > 0) {
            if (canWin(hands[0], discards[0]))
                isDrawing = true;
            else {
                canKan = (findTriplets(hands[0], callCandidates, true) >= 1);
                // canKanInRiichi is checked on the last tile in hand, so both conditions must
                // hold.
                canKan = canKan && canKanInRiichi(hands[0][handSizes[0] - 1]);
                if (remainingTiles <= 0) {
                    canKan = false;
                }
            }
        } else {
            canRiichi = remainingTiles >= 4 && 0 == riichiStates[0] && countGroups(hands[0], callCandidates) >= 1;
            isDrawing = (canWin(hands[0], discards[0]));
            if (justCalled && !kanJustMade) {
                isDrawing = false;
            }
            canKan = (findTriplets(hands[0], callCandidates, false) >= 1);
            if (justCalled) {
                canKan = false;
            } else {
                if (remainingTiles <= 0) {
                    canKan = false;
                }
            }
        }
    }

    private void clearScreen() {
        restoreBackground(0, 0, 240, 240);
    }

    private void drawTextRightAligned(String text, int right, int y, int color, int shadowColor) {
        drawShadowedText(text, right - maxLineWidth(text), y, color, shadowColor);
    }

    /**
     * The result is the widest of the lines separated by line breaks, including the part after the
     * last one. Null measures 0.
     */
    private int maxLineWidthOrZero(String text) {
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
     * releaseDueKey runs first. When seat 0 is not automatic, a nonzero countdown is cleared 3
     * seconds after it is first seen here. A countdownStart of 0 means timing has not started.
     */
    private int pollKeyState() {
        releaseDueKey(System.currentTimeMillis());
        if (!pointerDown[0] && keyStateBits != 0) {
            if (countdownStart == 0L) {
                countdownStart = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - countdownStart >= 3000L) {
                countdownStart = 0L;
                keyStateBits = 0;
            }
        }
        return keyStateBits;
    }

    /**
     * The painter is paused and put into state 12 before the dialog is posted. The text is kept in
     * a field, so a second call before the Runnable runs replaces it.
     */
    private void showCommentDialog(String msg, int arg) {
        painter.pause();
        painter.requestUpdate(12);
        playerName = msg;
        frameCount = arg;
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                showTextInputDialog(playerName);
            }
        });
    }

    /**
     * alertTimer is offset by 100, so code 5 gives 105.
     */
    private void startAlertTimer(int code) {
        alertVisible = true;
        alertTimer = code + 100;
        stopTimer(1);
        restartTimer(1);
    }

    /**
     * Rebuilds the wall order from every tile not yet counted, keeping only the low 12 bits. With
     * deadWallIndex 1 the first loop takes deadWall[8], [7] and [6]; with 0 it takes [9] down to
     * [6]. Indices 6 to 9 are skipped in the second loop so those entries are not added twice.
     */
    private void verifyWall() {
        int[] rebuilt = new int[136];
        int pos = 0;
        for (int i = 0; i < (4 - deadWallIndex); ++i) {
            rebuilt[pos++] = deadWall[9 - i - deadWallIndex] & 0xfff;
        }
        for (int i = 0; i < 14; ++i) {
            if (i == 6 || i == 7 || i == 8 || i == 9) continue;
            rebuilt[pos++] = deadWall[i] & 0xfff;
        }
        for (int i = wallPos; i < 136; ++i) {
            rebuilt[pos++] = wallTiles[i] & 0xfff;
        }
        for (int s = 0; s < 4; ++s) {
            for (int j = 0; j < discardCounts[s]; ++j) {
                if ((discards[s][j] & 0x100000) == 0)
                    rebuilt[pos++] = discards[s][j] & 0xfff;
            }
        }

        for (int s = 0; s < 4; ++s) {
            for (int g = 0; g < 14; ++g) {
                // The last tile of the seat whose turn it is gets no entry here while no draw is
                // pending and the view is not disabled.
                if (!drawPending && turnSeat == s && !isTsumo && g == (handSizes[s] - 1)) {
                    continue;
                }
                int value = hands[s][g];
                // Entries flagged 0x1000 or 0x8000 add their tile, and at every third position a
                // second copy. Entries equal to 8388608 add nothing.
                if ((value & 0x1000) != 0 || (value & 0x8000) != 0) {
                    rebuilt[pos++] = value & 0xfff;
                    if (g % 3 == 0) rebuilt[pos++] = hands[s][g] & 0xfff;
                } else if (value != 8388608) {
                    rebuilt[pos++] = value & 0xfff;
                }
            }
        }
        for (int i = 0; i < 136; ++i) wallTiles[i] = rebuilt[i];

        // every one of the 34 tile kinds must occur exactly four times, otherwise deal anew
        for (int i = 0; i < 136; ++i) ++tileKindCounts[tileIndex(wallTiles[i])];
        boolean recheck = false;
        for (int i = 0; i < 34; ++i) {
            if (tileKindCounts[i] != 4) {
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
     * Only states 102 and 125 draw anything. An unmatched seatWindOf leaves the wind part empty.
     */
    private void showResultMessage() {
        String resultLabel = "";
        switch (gameState) {
            case 102:
                switch (seatWindOf(0)) {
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
                resultLabel = "獲得金は\n" + scores[0] + "円\nでした！";
                break;
            default:
                return;
        }
        drawCenteredWithColor(resultLabel, 97, Color.rgb(255, 255, 255));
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
    private int countConcealedTriplets() {
        int openMelds = 0;
        for (int i = 0; i < 4; ++i) {
            if ((handMeldCodes[i] & 0x10000) != 0
                    && (handMeldCodes[i] & 0x2000) == 0 && (handMeldCodes[i] & 0x8000) == 0) openMelds++;
        }
        return openMelds;
    }

    // Returns 0 when the hand is not thirteen orphans, 2 when its pair is the winning tile, else 1.
    private int checkThirteenOrphans() {
        // The hand must be sorted so that the two copies of the pair sit side by side; this value
        // only marks that no pair has been seen yet and is never a real tile.
        int pairTile = 8388608;
        int expected = 0;
        int matched = 0;
        for (int pos = 0; pos < 14; pos++) {
            if (pos < 13) {
                int[] handTiles = this.checkedHand;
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
            int tile = this.checkedHand[pos];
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
        setTimer(0, 100, true);
        setTimer(1, 50, true);
        // The settings are applied before the round reset that follows.
        loadOrInitSaveData(false);
        // A speed of 0 or below counts as unset and falls back to 3. A stored positive value is
        // kept.
        if (cpuSpeed <= 0) {
            cpuSpeed = 3;
        }
        random = new Random();
        gameState = -2;
        graphics.requestUpdate(12);
    }

    private int translateKey(int key) {
        // The remap for keys 7 and 20 applies only in state -4. All other keys go through
        // identity.
        if (gameState == -4) {
            if (key == 7) {
                return 1;
            }
            if (key == 20) {
                return 6;
            }
        }
        return identity(key);
    }

    // Returns true when the label's visible text or state changed.
    private boolean setLabelText(int id, String text) {
        boolean changed = false;
        // Null text and unknown ids are ignored and report no change.
        if (text == null) {
            return false;
        }
        int slot = findIndex(id);
        if (slot < 0) {
            return false;
        }
        if (!text.equals("")) {
            // Change is judged before the label is updated. A shown label counts as changed only
            // when its text differs or it was hidden.
            if (!buttonEnabled[slot] || !text.equals(buttonLabelTexts[slot].toString())) {
                changed = true;
            }
            setButtonEnabled(id, true);
            updateLabelText(id, text);
        } else {
            // An empty string hides the label and reports a change only if it had been visible.
            changed = buttonEnabled[slot];
            setButtonEnabled(id, false);
        }
        return changed;
    }

    private void checkSevenPairs() {
        int[] yaku = new int[14];
        int[] yakuValues = new int[14];
        for (int pos = 0; pos < 14; pos += 2) {
            int[] handTiles = this.checkedHand;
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
        if (addAvailableYaku(yaku, 0) > 0) {
            updateBestYakuman(yaku);
            return;
        }
        // Entries are appended after those from addCommonYaku. For example, count 3 puts 522 at
        // index 3, 519 at index 4 when riichi, and the blessing or haitei entry at index 5, or at
        // 4 without riichi. The hand has 14 slots.
        int count = addCommonYaku(yaku, yakuValues, 0);
        int next = count + 1;
        yaku[count] = 522;
        if (isAllTerminalsAndHonors()) {
            count += 2;
            yaku[next] = 519;
            next = count;
        }
        if (isFullFlush()) {
            yaku[next] = 5632;
        } else if (isHalfFlush()) {
            yaku[next] = 4865;
        }
        updateBest(yaku, yakuValues, false, true);
    }

    private void showConnecting() {
        showTextBoxFitted("\u901a\u4fe1\u4e2d\u2026");
        // Commit and release push the status to the screen at once, before the blocking connection
        // starts.
        graphics.endDraw();
        graphics.beginDraw();
    }

    private void showMessageBox(String text, int x, int y) {
        noticeBoxVisible = true;
        if (!waitingForKey) {
            setSoftKeyLabel(2, "\u7d42\u4e86");
            flushQueuedDraws();
        }
        int lines = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\n') {
                lines++;
            }
        }
        // The box is centered on the 240-wide screen with 12 pixels around the text. For example,
        // text 120 wide with one newline gives left 48, width 144 and height 42.
        int left = (240 - maxLineWidth(text)) / 2 - 12;
        noticeBoxX = left;
        noticeBoxY = 142;
        fillBox(left, 142, noticeBoxWidth = 240 - left * 2, noticeBoxHeight = (lines + 1) * 14 + 14);
        // The text starts 8 pixels below the box top.
        drawCenteredWithColor(text, 150, Color.rgb(255, 255, 255));
    }

    private int roundWindTile() {
        // Rounds 0 to 3 map to one wind code and every later round to the other.
        return roundIndex <= 3 ? 778 : 1035;
    }

    private int countTriplets() {
        int count = 0;
        for (int player = 0; player < 4; player++) {
            // Only bit 0x10000 of each player's state is counted.
            if ((handMeldCodes[player] & 0x10000) != 0) {
                count++;
            }
        }
        return count;
    }

    private void updateLaunchStats() {
        // Bit 0x10 of displayOptions is recomputed on every launch from reward 0, so it never
        // outlives the reward.
        if (isTimeValid(0)) {
            displayOptions |= 0x10;
            Log.i("MyTrace", "isRewardValid(REWARD_ID_NOAD) is valid!");
        } else {
            displayOptions &= ~0x10;
        }
        savedOrientation = orientation;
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
        saveConfig();
    }

    private void placeLabel(int id, int x, int y, int width, int height, boolean enabled, String text) {
        // Null text places nothing, and an existing slot keeps its old position.
        if (text == null) {
            return;
        }
        int[] offset = buttonOffset(id, x, y);
        boolean[] fixed = new boolean[1];
        int added = 0;
        int offsetLeft = x + offset[0];
        int top = y + offset[1];
        int left = adjustButtonX(id, offsetLeft, top, fixed);
        String label;
        if (portraitLayout && buttonsFlipped && !fixed[0]) {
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
                                                    if (label7Dirty) {
                                                        id = 8;
                                                    }
                                                    break;
                                                case 8:
                                                    if (label7Dirty) {
                                                        id = 7;
                                                    }
                                                    break;
                                                case 9:
                                                    if (!swapMiddleButtons) {
                                                        boolean restricted = this.isMocoMode;
                                                        // No swap happens only when isMocoMode is
                                                        // on, bit 4 of displayOptions is clear and
                                                        // swapMiddleButtons is off. In every other
                                                        // case buttons 9 and 10 trade places.
                                                        if ((!restricted || (displayOptions & 4) == 0) && restricted) {
                                                            break;
                                                        }
                                                    }
                                                    id = 10;
                                                    break;
                                                case 10:
                                                    if (!swapMiddleButtons) {
                                                        boolean restricted = this.isMocoMode;
                                                        if ((!restricted || (displayOptions & 4) == 0) && restricted) {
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
        int slot = findIndex(id);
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
        buttonBaseX[slot] = left;
        buttonBaseY[slot] = top;
        buttonBaseWidth[slot] = width;
        buttonBaseHeight[slot] = height;
        if (!portraitLayout && isScaled()) {
            if (left < 200) {
                left = left * zoomPercent() / 100;
            } else {
                int layoutRight = boardWidth;
                // Right-side buttons move from a 400-wide layout onto boardWidth and scale toward
                // its right edge. For example, with boardWidth 240, left 380 and zoom 50, 380 -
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
        int drawWidth = scaleByPercent(width);
        int drawHeight = scaleByPercent(height);
        buttonX[slot] = drawX;
        buttonY[slot] = drawY;
        buttonWidth[slot] = drawWidth;
        buttonHeight[slot] = drawHeight;
        buttonIds[slot] = id;
        buttonEnabled[slot] = enabled;
        buttonLabelTexts[slot] = new StringBuffer(label);
        if (added != 0) {
            labelCount++;
        }
    }

    private void checkFuriten(int seat) {
        int[] lastTile = new int[1];
        int[] hand = hands[seat];
        // The last tile in the hand is taken as the new one, so handSizes[seat] must be at least
        // 1. The flag is set here, never cleared.
        lastTile[0] = hand[handSizes[seat] - 1];
        if (isWinWithin(hand, lastTile, 1)) {
            furitenFlags[seat] = true;
        }
    }

    private void showBackScreen() {
        setSoftKeyLabels("", "\u623b\u308b");
        graphics.drawImage(titleImage, 0, 0);
        drawCenteredList(continueLabels, 114, menuSelection);
    }

    private void fillBox(int x, int y, int width, int height) {
        // The box is painted as rows 1 pixel high.
        for (int row = 0; row < height; row++) {
            drawRectOnBoard(x, y + row, width, 1, Color.rgb(48, 48, 48));
        }
    }

    private GameImage getButtonImage(int id) {
        boolean wide = portraitLayout;
        GameImage image = null;
        if (wide) {
            switch (id) {
                case 0:
                    image = andUpImage;
                    break;
                case 1:
                    image = andDownImage;
                    break;
                case 2:
                    image = andLeftImage;
                    break;
                case 3:
                    image = andRightImage;
                    break;
                case 4:
                    image = andEnterImage;
                    break;
                case 5:
                case 6:
                    image = portraitKeyMode ? andLabel3Image : andLabel2Image;
                    if (autoStart) {
                        image = andLabel4Image;
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    image = andLabel4Image;
                    break;
                case 11:
                case 12:
                    image = toggleButtonImage;
                    break;
                case 13:
                    image = kanButtonImage;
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
                    image = padUpImage;
                    break;
                case 1:
                    image = padDownImage;
                    break;
                case 2:
                    image = padLeftImage;
                    break;
                case 3:
                    image = padRightImage;
                    break;
                case 4:
                case 11:
                case 12:
                    image = toggleButtonImage;
                    break;
                case 5:
                case 6:
                    image = agariButtonImage;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    image = andLabel4Image;
                    break;
                case 13:
                    image = kanButtonImage;
                    break;
                default:
                    break;
            }
        }
        // Compact layout overrides ids 0 to 4 whatever portraitLayout chose.
        if (compactLayout) {
            if (id != 0) {
                if (id != 1) {
                    if (id != 2) {
                        if (id != 3) {
                            if (id == 4) {
                                image = toggleButtonImage;
                            }
                        } else {
                            image = padRightImage;
                        }
                    } else {
                        image = padLeftImage;
                    }
                } else {
                    image = padDownImage;
                }
            } else {
                image = padUpImage;
            }
        }
        if (image != null) {
            GameImage replaced = replaceButtonImage(id, image);
            // Only ids outside 0 to 3 resize their label when the image is replaced. The height is
            // again half the image height, and the drawn size is rescaled from the new base.
            if (replaced != null && (id < 0 || id > 3)) {
                int slot = findIndex(id);
                if (slot >= 0) {
                    buttonBaseWidth[slot] = replaced.getWidth();
                    buttonBaseHeight[slot] = replaced.getHeight() / 2;
                    buttonWidth[slot] = scaleByPercent(buttonBaseWidth[slot]);
                    buttonHeight[slot] = scaleByPercent(buttonBaseHeight[slot]);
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
        menuRowCount = 0;
        actionTarget = -1;
        heldSlot = 0;
        buttonsGameState = -1;
        touchStartY = -1;
        hintGameState = -1;
        hintShown = false;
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
        updateBestYakuman(yaku);
        handResult = bestPoints;
    }

    private void drawOptionRow(int index, int y) {
        String suffix = "";
        String title;
        String value;
        switch (optionIds[index]) {
            case 0:
                value = clockLabel();
                title = "\u6642\u8a08\u8868\u793a";
                break;
            case 1:
                value = getToggleLabel();
                title = "\u30b5\u30d6\u30ad\u30fc\u4f7f\u7528";
                break;
            case 2:
                value = getSideLabel();
                title = "\u30b5\u30d6\u30ad\u30fc\u4f4d\u7f6e";
                break;
            case 3:
                // The "(#)" suffix is added to the title only while repaintTop is set.
                title = new StringBuilder().append("\u753b\u9762\u30b9\u30ea\u30fc\u30d7").append(repaintTop ? "(#)" : suffix)
                        .toString();
                value = getTerminalLabel();
                break;
            case 4:
                value = getDisplayLabel();
                title = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70";
                break;
            case 5:
                title = "\u30bf\u30c3\u30c1\u4f4d\u7f6e";
                value = "\u8abf\u6574\u3059\u308b";
                break;
            case 6:
                title = rewardStatus(0) <= 20 ? "\u5e83\u544a\u975e\u8868\u793a" : "\u5e83\u544a\u975e\u8868\u793a\u4e2d";
                value = isTimeValid(0) ? "\u5f8c" + rewardRemainingText(0) : "\u3059\u308b";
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
        addLogEntryBlank(128, y, 80, 22, index, value);
    }

    private void showSplash() {
        GifDecoder splash = ImageLoader.load("AndSplash.png");
        splash.decode();
        splashImage = splash.getImage();
        painter.beginDraw();
        float width = screenWidth;
        float ratio = scale;
        int height = (int) (screenHeight / ratio);
        int left = (int) (offsetX / ratio);
        int top = (int) (offsetY / ratio);
        // The 200 by 33 splash is centered in unscaled coordinates, so the view offsets are
        // subtracted.
        painter.drawImage(splashImage, ((int) (width / ratio) - 200) / 2 - left - screenOffsetX, (height - 33) / 2 - top - screenOffsetY);
        painter.endDraw();
        // The bitmap is recycled once drawn, so splashImage must not be reused afterward.
        splashImage.recycle();
        splashImage = null;
        sleepQuietly(250L);
    }

    private byte[] download(String address) {
        String url = replaceAll(replaceAll(address, "http://android.studio.example/", "https://studio.example/sp/android/"), "http://studio.example/",
                "https://studio.example/");
        String server = System.getProperty("majan43.server");
        if (server != null) {
            url = server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
        }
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
            byte[] data = readAllBytes(inputStream);
            inputStream.close();
            connection.disconnect();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private int pointDifference(int seat, int other) {
        // The difference is computed only when roundIndex is 7. Otherwise -99999 marks "not
        // applicable".
        if (roundIndex != 7) {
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
        setupTable(handOpened, currentDealer == 0, riichiStates[0], ippatsuFlags[0], false, false, false, handSizes[0], deadWall, roundWindTile(), seatWindOf(0), hands[0][handSizes[0] - 1]);
        candidateIndex = 0;
        // A win is offered first, unless it was declined or the seat is already furiten.
        if (canWin(hands[0], discards[0]) && !riichiWinPassed && !furitenFlags[0]) {
            selectedCommand = 4;
            return true;
        }
        // Furiten is checked after the win test, so a mark set by this tile only blocks later
        // wins.
        checkFuriten(0);
        // Kan is offered only with no melds, tiles left in the wall and skipKan off. The order is
        // concealed, added, then extra (mode 3 only). A candidateCount of 1 or more means one was
        // found.
        if (riichiStates[0] <= 0 && remainingTiles > 0 && !skipKan) {
            if ((candidateCount = findTriplets(hands[0], callCandidates, false)) >= 1) {
                selectedCommand = 1;
                return true;
            }
            if ((candidateCount = findPair(hands[0], callCandidates)) >= 1) {
                selectedCommand = 1;
                return true;
            }
            if (mode == 3 && (candidateCount = findSequences(hands[0], callCandidates)) >= 1) {
                selectedCommand = 1;
                return true;
            }
        }
        return false;
    }

    private void updateLabelText(int id, String text) {
        int slot = findIndex(id);
        // An unknown id is ignored without error.
        if (slot >= 0) {
            buttonLabelTexts[slot] = new StringBuffer(text);
        }
    }

    /*
     * ボタンアイテム追加　← → ↑ ↓
     * 
     * @param x x座標
     * 
     * @param y y座標
     * 
     * @param key ボタン種別
     * 
     * @param isStar 左にスペースを入れるか
     */
    private void addArrowItem(int x, int y, int key, boolean isStar) {
        // Only items right of x 120 are shifted. The shift is made up by adding 8 to the width, so
        // the right edge stays put.
        if (isStar && x > 120) {
            // アイテム左に空白を入れる
            x -= 8;
        }

        // アイテムの矢印を決める
        String string = "";
        switch (key) {
            case 3: // ←
                string = "←";
                break;
            case 4: // →
                string = "→";
                break;
            case 5: // ↑
                string = "↑";
                break;
            case 6: // ↓
                string = "↓";
                break;
        }

        // buttonCount is the next free slot in the parallel button arrays and advances once per
        // item. A key other than 3 to 6 gets an empty label.
        entryX[buttonCount] = x;
        entryY[buttonCount] = y;
        entryLabels[buttonCount] = string;
        entryHints[buttonCount] = null;

        entryWidth[buttonCount] = painter.stringWidth(string) + 8 + (!isStar ? 0 : 8);
        entryFontHeight[buttonCount] = painter.getFontSize();
        entryHeight[buttonCount] = entryFontHeight[buttonCount] + 4
                + (isStar ? 4 : 0);
        entryIds[buttonCount] = key;

        if (key == 3 || key == 4) {
            hintGameState = gameState;
            hintShown = true;
        }

        buttonCount++;

        // Drawn highlighted when the first choice point already hits this key.
        drawEntryById(key, entryIdAt(touchX[0], touchY[0], false) == key);
    }

    /*
     * アイテムを設定する
     */
    private void setItemText(int key, String string) {
        boolean changed = true;

        int i = findIndex(key);
        if (i < 0) {
            return;
        }

        // The new text is stored even when unchanged or disabled. A redraw happens only for an
        // enabled slot whose text changed.
        if (buttonLabelTexts[i].toString().equals(string)) {
            changed = false;
        }
        buttonLabelTexts[i] = new StringBuffer(string);

        if (!changed || !buttonEnabled[i]) {
            return;
        }
        // The lock is held around begin/endDraw so the redraw does not interleave with other code
        // holding GameLocks.drawLock.
        synchronized (GameLocks.drawLock) {
            painter.beginDraw();
            drawSlotPair(key, false);
            painter.endDraw();
        }
    }

    /*
     * ディスプレイにイメージ描画
     */
    private void drawLayerTile(int x_dest, int y_dest, int w, int h) {
        GameCanvas c = painter;
        GameImage src = null;

        int x_src = x_dest;
        int y_src = y_dest;

        // In menu mode the layer is chosen by y, split at 240. Otherwise it is chosen by x, split
        // at 240. Nothing is drawn while the matching size is 0 or less.
        if (portraitLayout) {
            if (y_dest >= 240) {
                if (adHeightBase <= 0) {
                    return;
                }
                src = background;
                y_dest -= screenOffsetY;
                y_src = y_dest - 240;
            } else {
                if (adWidth <= 0) {
                    return;
                }
                src = background;
                y_dest -= screenOffsetY;
            }
            c.drawRegion(src, x_dest, y_dest, x_src, y_src, w, h);
            return;
        }

        if (x_dest >= 240) {
            src = rightPanel;
            x_dest -= screenOffsetX;
            x_src = x_dest - 240;
        } else {
            src = leftPanel;
            x_dest -= screenOffsetX;
        }

        c.drawRegion(src, x_dest, y_dest, x_src, y_src, w, h);
    }

    /*
     * データ表示
     */
    private void showDataPage() {
        setSoftKeyLabels("", "戻る");
        clearScreen();

        // タイトル表示
        drawHighlightLine("各種データ " + dataPageIndex + "/" + 6, 12, true);
        drawCentered(statPageTitles[dataPageIndex - 1], 36);

        // 表示位置Y
        int yPos = 64;
        // 表示する項目の番号
        int cursor = (dataPageIndex - 1) * 10;

        for (int row = 0; row < 10; row++) {
            drawBrightText(statLabels[cursor], 20, yPos);
            int subValue = -1;
            int baseValue = -1;
            switch (cursor) {
                case 1:
                case 2:
                case 3:
                case 4:
                    baseValue = statistics[0];
                    break;
                case 5:
                case 6:
                    subValue = statistics[0];
                    break;
                case 11:
                case 12:
                case 13:
                case 15:
                    baseValue = statistics[10];
                    break;
                case 14:
                    baseValue = statistics[13];
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    baseValue = statistics[20];
                    break;
            }

            // Rows with an empty label get no value. A value left at -1 was not set for that item.
            if (!statLabels[cursor].equals("")) {
                drawTextEndingAt(formatStatistic(cursor, subValue, baseValue), 220, yPos);
            }
            yPos += 16;
            // Page n shows items (n-1)×10 onward. The stop at 55 leaves page 6 with only items 50
            // to 54.
            if (++cursor >= 55) {
                break;
            }
        }
    }

    /*
     * 符計算
     * 
     * @param isTenpai true なら基本符のみ返す
     * 
     * @param isTsumo true なら 25 を返す
     * 
     * @return 10 単位に切り上げた符
     */
    private int computeScore(boolean isTenpai, boolean isTsumo) {
        // The tsumo case returns 25 before any base or group is counted, so the other flag is
        // ignored.
        if (isTsumo) {
            return 25;
        }

        int yaku;
        if (this.isConcealed && !this.isTsumo) {
            yaku = 30;
        } else {
            yaku = 20;
        }

        if (isTenpai) {
            return yaku;
        }

        yaku += yakuhaiCount(pairCode) * 2;
        if (this.isTsumo) {
            yaku += 2;
        }

        // Groups added by addMeld with naki true carry 0x20000 and add nothing here. The other
        // flag bits are checked in this order, so a tile carrying several of them takes the first
        // match.
        for (int i = 0; i < 4; i++) {
            int tile = handMeldCodes[i];
            if ((tile & 0x20000) != 0) {
                continue;
            }
            if ((tile & 0x2000) != 0) {
                yaku += isTerminalOrHonor(tile) ? 4 : 2;
            } else if ((tile & 0x8000) != 0) {
                yaku += isTerminalOrHonor(tile) ? 16 : 8;
            } else if ((tile & 0x1000) != 0) {
                yaku += isTerminalOrHonor(tile) ? 32 : 16;
            } else {
                yaku += isTerminalOrHonor(tile) ? 8 : 4;
            }
        }

        if (this.winningTile == this.pairCode
                || isChowable(handMeldCodes[0], this.winningTile)
                || isChowable(handMeldCodes[1], this.winningTile)
                || isChowable(handMeldCodes[2], this.winningTile)
                || isChowable(handMeldCodes[3], this.winningTile)) {
            yaku += 2;
        }

        // 点数切り上げ
        int amari = yaku % 10;
        if (amari != 0) {
            yaku = (yaku - amari) + 10;
        }

        return yaku;
    }

    /*
     * Android のキーコードをゲーム内のキー番号に変換する
     */
    private int toGameKey(int keyCode) {
        // 音量キーは扱わない
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return -1;
        }

        // A value other than -1 from noAction takes priority over every fixed mapping below.
        int mapped = noAction(keyCode);
        if (mapped != -1) {
            return mapped;
        }

        // ゲームパッドのある端末では戻るキーを決定キーとして扱う
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)
                && keyCode == KeyEvent.KEYCODE_BACK) {
            return 1;
        }

        // Only BUTTON_A, BUTTON_B, BUTTON_X and BUTTON_Y fill mapped, from padKeyMap[0] to
        // padKeyMap[3], so those four can be reassigned. The second switch returns that value for
        // them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                mapped = padKeyMap[0];
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                mapped = padKeyMap[1];
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                mapped = padKeyMap[2];
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                mapped = padKeyMap[3];
                break;
            default:
                break;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
                return 6;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CAMERA:
                return 7;
            case KeyEvent.KEYCODE_D:
                return 20;
            case KeyEvent.KEYCODE_F:
                return 21;
            case KeyEvent.KEYCODE_S:
                return 7;
            case KeyEvent.KEYCODE_V:
                return 18;
            case KeyEvent.KEYCODE_X:
                return 23;
            case KeyEvent.KEYCODE_Z:
                return 22;
            case KeyEvent.KEYCODE_SPACE:
                return 1;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_A:
                return 6;
            case KeyEvent.KEYCODE_B:
                return 19;
            case KeyEvent.KEYCODE_P:
                return 5;
            case KeyEvent.KEYCODE_Q:
                return 4;
            case KeyEvent.KEYCODE_ENVELOPE:
                return 6;
            case KeyEvent.KEYCODE_ENTER:
                return 1;
            case KeyEvent.KEYCODE_BUTTON_START:
                return 19;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return 18;
            case KeyEvent.KEYCODE_0:
                return 8;
            case KeyEvent.KEYCODE_1:
                return 9;
            case KeyEvent.KEYCODE_2:
                return 10;
            case KeyEvent.KEYCODE_3:
                return 11;
            case KeyEvent.KEYCODE_4:
                return 12;
            case KeyEvent.KEYCODE_5:
                return 13;
            case KeyEvent.KEYCODE_6:
                return 14;
            case KeyEvent.KEYCODE_7:
                return 15;
            case KeyEvent.KEYCODE_8:
                return 16;
            case KeyEvent.KEYCODE_9:
                return 17;
            case KeyEvent.KEYCODE_STAR:
                return 18;
            case KeyEvent.KEYCODE_POUND:
                return 19;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 2;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 3;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 4;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 5;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return 1;
            case KeyEvent.KEYCODE_I:
                return 2;
            case KeyEvent.KEYCODE_J:
                return 4;
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_L:
                return 5;
            case KeyEvent.KEYCODE_M:
                return 3;
            case KeyEvent.KEYCODE_PICTSYMBOLS:
                return 6;
            case KeyEvent.KEYCODE_SWITCH_CHARSET:
                return 7;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
                return mapped;
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_L2:
                return 22;
            case KeyEvent.KEYCODE_BUTTON_Z:
            case KeyEvent.KEYCODE_BUTTON_R2:
                return 23;
            case KeyEvent.KEYCODE_BUTTON_L1:
                return 20;
            case KeyEvent.KEYCODE_BUTTON_R1:
                return 21;
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F3:
                return 6;
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F4:
                return 7;
            default:
                return -1;
        }
    }

    /*
     * 状態フラグを初期化する
     */
    private void clearDialogChoices() {
        clearChoices(false);
    }

    /*
     * ボタンリストクリア
     */
    private void clearFlags() {
        canRiichi = false;
        canKan = false;
        isDrawing = false;
        canChi = false;
        canPon = false;
        canRon = false;
    }

    /**
     * 設定ダイアログまたは終了確認ダイアログを描画する
     */
    private void drawMenu() {
        if (isSettingsDialog) {
            // アプリ設定の場合
            int height = 26 * menuItemCount + 44; // ダイアログの高さ
            int top = (240 - height) / 2; // ダイアログの上端Y
            painter.beginDraw();
            drawShadowBox(10, top, 220, height);

            // Clears the choice list before items are added, so each redraw rebuilds it instead of
            // appending to it.
            clearDialogChoices();

            int y = top + 14;
            // アイテム毎に繰り返す
            for (int i = 0; i < menuItemCount; i++) {
                drawOptionRow(i, y);
                y += 26;
            }

            y += 8;
            // The four-item loop above leaves y just past the last row; this note goes 8 pixels
            // below it so it does not touch the last item.
            drawCenteredText("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
                    y, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x00, 0x00));
        } else {
            // アプリ終了の場合
            painter.beginDraw();
            drawShadowBox(10, 80, 220, 80);
            drawCenteredText("本当にアプリを終了しますか？",
                    90, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x00, 0x00));

            clearDialogChoices();
            addChoice(40, 120, 70, 26, 0);
            addChoice(130, 120, 70, 26, 1);
        }

        painter.endDraw();
    }

    /*
     * 指定した座標へテキストを描画する
     * 
     * @param text 描画対象
     * 
     * @param y y座標
     */
    private void drawCenteredText(String text, int y) {
        // The width matches drawTextBox, text plus 24. A text 100 wide gives a box of 124 at x =
        // (240 - 124) / 2 = 58.
        drawTextBox(text, (240 - (graphics.stringWidth(text) + 6 * 4)) / 2, y);
    }

    /*
     * 点数取得
     * 
     * @param yakuCodes 役
     * 
     * @param hanCounts 役ごとの値
     * 
     * @return 点数
     */
    private int calcPayout(int[] yakuCodes, int[] hanCounts, boolean isTenpai,
            boolean isTsumo) {
        int tsumoCount = sumHan(yakuCodes, hanCounts);

        int baseYaku = 0;

        if (this.isDealer) {
            baseYaku = 12000;
        } else {
            baseYaku = 8000;
        }

        // Zero counts pays nothing, and computeScore is not called for it.
        if (tsumoCount == 0) {
            return 0;
        }

        if (tsumoCount <= 4) {
            int point = computeScore(isTenpai, isTsumo);
            // Early cap: at 4 counts with 40 or more, or at 3 counts with 70 or more, the doubled
            // value would pass the base amount, so the base is returned directly.
            if (point >= 40 && tsumoCount == 4 || point >= 70 && tsumoCount == 3) {
                return baseYaku;
            }

            // A non-tenpai result of exactly 20 is raised to 30 before scaling. Tenpai keeps its
            // 20 or 30 base unchanged.
            if (!isTenpai && point == 20) {
                point = 30;
            }

            if (this.isDealer) {
                point *= 480;
            } else {
                point *= 320;
            }

            // Worked example without isDealer: point 30 and count 2 gives 30 × 320 / 20 = 480,
            // doubled twice to 1920, then rounded up to 2000. With isDealer the same hand gives
            // 720 × 4 = 2880, rounded to 2900.
            point /= 20;
            while (tsumoCount-- > 0) {
                point *= 2;
            }

            // 点数切り上げ
            int amari = point % 100;
            if (amari != 0) {
                point = (point - amari) + 100;
            }

            return point;
        }

        if (tsumoCount >= 13) {
            // Each full 13 counts one more multiple, e.g. a count of 26 with base 8000 gives 2 ×
            // 8000 × 4 = 64000.
            return (tsumoCount / 13) * baseYaku * 4;
        } else if (tsumoCount >= 11) {
            return (baseYaku * 3);
        } else if (tsumoCount >= 8) {
            return (baseYaku * 2);
        } else if (tsumoCount >= 6) {
            return (baseYaku * 3) / 2;
        } else if (tsumoCount >= 4) {
            return (baseYaku);
        }
        return 0;
    }

    /*
     * 席と親の位置から風牌コードを返す
     */
    private int seatWindOf(int seat) {
        // The code depends only on (seat - currentDealer) mod 4. A difference of 0 gives 778, 1
        // gives 1035, 2 gives 1292 and 3 gives 1549. A seat or currentDealer outside 0 to 3 falls
        // back to 778.
        switch (seat) {
            case 0:
                switch (this.currentDealer) {
                    case 0:
                        return 778;
                    case 1:
                        return 1549;
                    case 2:
                        return 1292;
                    case 3:
                        return 1035;
                }
                return 778;
            case 1:
                switch (this.currentDealer) {
                    case 0:
                        return 1035;
                    case 1:
                        return 778;
                    case 2:
                        return 1549;
                    case 3:
                        return 1292;
                }
                return 778;
            case 2:
                switch (this.currentDealer) {
                    case 0:
                        return 1292;
                    case 1:
                        return 1035;
                    case 2:
                        return 778;
                    case 3:
                        return 1549;
                }
                return 778;
            case 3:
                switch (this.currentDealer) {
                    case 0:
                        return 1549;
                    case 1:
                        return 1292;
                    case 2:
                        return 1035;
                    case 3:
                        return 778;
                }
                return 778;
        }
        return 778;
    }

    private boolean isSpecialCode(int code) {
        return code == -10399 || code == -10398 || code == 0 || code == 3;
    }

    /*
     * 期限を過ぎた最初のタイマーを解除する
     */
    private void releaseDueKey(long now) {
        // Only the first expired timer from 1 to 25 is cleared per call, so several timers due at
        // once expire over several calls. Slot 0 is never checked.
        for (int i = 1; i < 26; i++) {
            if (this.keyReleaseTimes[i] != 0 && this.keyReleaseTimes[i] <= now) {
                this.keyReleasePending[i] = true;
                this.keyReleaseTimes[i] = 0;
                // Clears bit i of keyStateBits together with the timer, so the slot flag and the
                // pending bit stay in step.
                this.keyStateBits &= ~(1 << i);
                break;
            }
        }
    }

    /*
     * ベスト点数を更新する
     * 
     * @param yakuCodes 役
     * 
     * @param hanCounts 役ごとの値（ここで設定する）
     */
    private void updateBest(int[] yakuCodes, int[] hanCounts, boolean isTenpai,
            boolean isTsumo) {

        boolean allNull = true;
        int point = 0;

        for (int i = 0; i < 14; i++) {
            int tsumo = yakuCodes[i];
            switch (tsumo) {
                case 0:
                case 258:
                    break;
                case 262:
                    allNull = false;
                    break;
                default:
                    allNull = false;
                    // Bits 8 to 11 of the tile give a value from 0 to 15, e.g. 0x0300 gives 3.
                    // Positions holding 0, 258 or 262 are not written, so they keep whatever the
                    // caller put there.
                    hanCounts[i] = (tsumo & 3840) >> 8;
                    if (!this.isConcealed && (yakuCodes[i] & 0x1000) != 0) {
                        hanCounts[i]--;
                    }
                    break;
            }
        }

        int payout = calcPayout(yakuCodes, hanCounts, isTenpai, isTsumo);
        int count = sumHan(yakuCodes, hanCounts);
        // If every position was 0 or 258, the payout is dropped and point stays 0, though the
        // count is still compared.
        if (!allNull) {
            point = payout;
        }
        // A higher count replaces the best even when its point is lower, so bestPoints can go
        // down.
        if (point > this.bestPoints || count > this.bestHan) {
            this.bestPoints = point;
            this.bestYaku = yakuCodes;
            this.bestYakuHan = hanCounts;
            this.bestHan = count;
            this.bestFu = computeScore(isTenpai, isTsumo);
        }
    }

    /*
     * 状態フラグを初期化する
     */
    private void clearChoices(boolean greyPanels) {
        this.menuRowCount = 0;
        this.actionTarget = -1;
        this.buttonCount = 0;
        this.buttonsGameState = this.gameState;

        this.greyPanelStyle = greyPanels;
        this.hintGameState = -1;
        this.hintShown = false;
    }

    /*
     * ボタンリスト初期化
     */
    private void clearFlagArrays() {
        for (int i = 1; i < 26; i++) {
            this.keyPending[i] = false;
            this.keyReleasePending[i] = false;
        }
    }

    /**
     * 設定ダイアログまたは終了確認ダイアログを表示し、入力を待つ
     * 
     * @return 終了確認で選ばれた値。設定ダイアログの場合は false
     */
    private boolean playGame() {
        if (Majan43.pauseOnDialog) {
            activity.setDialogMode(true);
        }

        this.exitInProgress = true;
        this.yesSelected = true;

        this.menuExitRequested = false;

        updateWarnings();
        this.savedLabel1Text = new String(this.label1Text);
        this.savedLabel2Text = new String(this.label2Text);

        if (isSettingsDialog) {
            setSoftKeyLabel(1, "OK");
        } else {
            setSoftKeyLabel(1, "");
        }
        setSoftKeyLabel(2, "");

        flushQueuedDraws();

        // 現在の画面を退避する
        this.screenSnapshot = GameImage.createImage(getWidth(), getHeight());
        // Copy of the current screen taken before the overlay is drawn. It is restored from
        // screenSnapshot after the dialog closes.
        new GameCanvas(this.screenSnapshot).drawImage(this.backBuffer, 0, 0);

        flushQueuedDraws();

        painter.requestUpdate(12);

        drawMenu();

        // キーが離されるまで待つ
        while (pollKeyState() != 0) {
            sleepQuietly(15L);
        }

        if (isSettingsDialog) {
            // アプリ設定の場合
            while (!this.menuExitRequested && !this.isPaused && (pollKeyState() & 64) == 0) {
                if ((pollKeyState() & 524288) != 0) {
                    deviceSettingMode ^= 1;
                    entryLabels[2] = getTerminalLabel();
                    drawMenu();
                    while (pollKeyState() != 0) {
                        sleepQuietly(15L);
                    }
                }
            }
            // Wait for bit 64 to clear so the closing key does not reach the game after the
            // dialog.
            while ((pollKeyState() & 64) != 0) {
                sleepQuietly(15L);
            }
        } else {
            // アプリ終了の場合
            while ((pollKeyState() & 2) == 0) {
                if ((pollKeyState() & 16) == 0 && (pollKeyState() & 32) == 0) {
                    sleepQuietly(15L);
                    continue;
                }
                // 選択を切り替える
                this.yesSelected ^= true;

                drawMenu();

                while (pollKeyState() != 0) {
                    sleepQuietly(15L);
                }
            }
        }

        resetTouch();
        clearFlagArrays();

        // The saved screen is copied back only when no stop was requested. A stopped settings
        // dialog ends in startCalibration instead.
        this.inputDelay = 3;
        if (!this.menuExitRequested) {
            // 退避した画面を戻す
            new GameCanvas(this.backBuffer).drawImage(this.screenSnapshot, 0, 0);
            painter.requestUpdate(3);
            setSoftKeyLabel(1, savedLabel1Text);
            setSoftKeyLabel(2, savedLabel2Text);
            flushQueuedDraws();
        }

        this.exitInProgress = false;
        saveConfig();

        if (isSettingsDialog) {
            activity.setDialogMode(false);
            saveConfig();
            if (this.menuExitRequested) {
                startCalibration();
            }
            return false;
        }

        // Dialog mode is left on when exit is confirmed, and switched off only when the user
        // stays.
        if (!this.yesSelected) {
            activity.setDialogMode(false);
        }
        saveConfig();
        return this.yesSelected;
    }

    /**
     * テキスト枠を描画する
     * 
     * @param text 文字列
     * @param x_dest x座標
     * @param y_dest y座標
     */
    private void drawTextBox(String text, int x_dest, int y_dest) {
        // 文字枠の幅
        int w = graphics.stringWidth(text) + 6 * 4;
        // 文字枠の高さ
        int h = 20;

        drawGradientPanel(x_dest, y_dest, w, h);
        // テキスト
        int x = x_dest + 6 * 2;
        int y = y_dest + 5;
        drawLabel(text, x, y, Color.rgb(255, 255, 255));
    }

    /*
     * 配列の合計値を返す
     * 
     * @param yakuCodes 役
     * 
     * @param hanCounts 合計する値
     * 
     * @return 合計値
     */
    private int sumHan(int[] yakuCodes, int[] hanCounts) {
        int count = 0;
        for (int i = 0; i < 14; i++) {
            count += hanCounts[i];
        }
        return count;
    }

    /*
     * 局の終了状態を返す
     */
    private int abortiveDrawType() {
        // Result 0 needs 66 tiles left, exactly one discard from each of the four players, and the
        // same wind code in every one. Only players 1 to 3 are masked with 0xfffff.
        if (this.remainingTiles == 66) {
            // 全員の最初の捨て牌が同じ風牌か
            if (this.discardCounts[0] == 1 && this.discardCounts[1] == 1
                    && this.discardCounts[2] == 1 && this.discardCounts[3] == 1) {
                int tiles = this.discards[0][0];
                if ((tiles == 778 || tiles == 1035 || tiles == 1292 || tiles == 1549)
                        && tiles == (this.discards[1][0] & 0xfffff)
                        && tiles == (this.discards[2][0] & 0xfffff)
                        && tiles == (this.discards[3][0] & 0xfffff)) {
                    return 0;
                }
            }
        }

        // Result 1 when all four players are in riichi. Otherwise 2.
        if (this.riichiStates[0] > 0 && this.riichiStates[1] > 0
                && this.riichiStates[2] > 0 && this.riichiStates[3] > 0) {
            return 1;
        }

        return 2;
    }

    /*
     * 指定の相手に対して条件を満たす牌があるか
     * 
     * @param meIndex 自分の席
     * 
     * @param oppIndex 相手の席
     */
    private boolean checkFlag(int meIndex, int oppIndex) {
        boolean result = false;
        int curTile = -1;
        // 印の付いた最後の捨て牌を取得
        for (int i = 0; i < this.discardCounts[oppIndex]; i++) {
            if ((this.discards[oppIndex][i] & 0x200000) != 0) {
                curTile = discardTurns[oppIndex][i];
            }
        }

        if (countTiles(meIndex, oppIndex, 999, curTile) > 0) {
            result = true;
        }

        return result;
    }

    /*
     * Webページを開く
     */
    private void openUrl(String url) {
        // An empty string returns at once. One host prefix is rewritten and the bare site root is
        // redirected to a fixed page before the view intent is started.
        if (url.length() <= 0) {
            return;
        }
        String target = url;
        target = replaceAll(target, "//portal.vendor.example/", "//apps.vendor.example/app/");
        if (target.equals("http://apps.vendor.example/")
                || target.equals("https://apps.vendor.example/")) {
            target = "https://vendor.example/";
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
    }

    /*
     * 面子を追加する
     * 
     * @param tsumo 牌
     * 
     * @param kamata 使用済みにする位置1
     * 
     * @param toimen 使用済みにする位置2
     * 
     * @param simocha 使用済みにする位置3
     * 
     * @param naki 付けるフラグの種類
     */
    private void addMeld(int tsumo, int kamata, int toimen, int simocha,
            boolean naki) {
        if (naki) {
            this.handMeldCodes[this.handMeldCount] = tsumo | 0x20000;
        } else {
            this.handMeldCodes[this.handMeldCount] = tsumo | 0x10000;
        }

        // One bit per used position. Java takes int shift counts modulo 32, so positions must stay
        // below 32 to get separate bits.
        this.calledMask |= (1 << kamata) | (1 << toimen) | (1 << simocha);

        // handMeldCount is the next free group slot in handMeldCodes, which holds 4 entries.
        this.handMeldCount++;
    }

    /*
     * 状態フラグを初期化する
     */
    private void clearListChoices() {
        clearChoices(true);
    }

    /*
     * 変数の状態をリセットする
     */
    private void clearState() {
        clearFlags();
        updateKeyLabels("", "", "", "");
    }

    /**
     * 縁取り付きの文字列を描画する
     * 
     * @param text 文字列
     * @param x 文字列を描画する x 座標
     * @param y 文字列を描画する y 座標
     * @param font 文字列の色
     * @param edgeFont 文字縁の色
     */
    private void drawOutlinedText(String text, int x, int y, int font,
            int edgeFont) {
        // Four one-pixel offsets in the edge colour. The body is drawn last so it sits on top.
        drawLabel(text, x, y + 1, edgeFont);
        drawLabel(text, x + 1, y, edgeFont);
        drawLabel(text, x, y - 1, edgeFont);
        drawLabel(text, x - 1, y, edgeFont);

        // 本体描画
        drawLabel(text, x, y, font);
    }

    /**
     * 改行付きテキストを描画する
     * 
     * @param text 描画テキスト
     * @param x x座標
     * @param y_dest y座標
     */
    private void drawMultiline(String text, int x, int y_dest) {
        int y = y_dest;
        // Moves y from the top of the line to the baseline that drawString expects. Lines then
        // advance a fixed 14 whatever the font height.
        y = y + (graphics.getFontSize() - graphics.getFontDescent());

        // 改行ごとに1行ずつ描画
        int start = 0;
        int index = 0;
        while ((index = text.indexOf('\n', start)) != -1) {
            graphics.drawString(text.substring(start, index),
                    x, y);
            start = index + 1;
            y += 14;
        }
        // Text after the last newline is drawn here, so a trailing newline ends with an empty
        // line.
        graphics.drawString(text.substring(start), x, y);
    }

    /*
     * 文字の個数を返す
     */
    private int countChar(String text, char key) {
        int a = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == key) {
                a++;
            }
        }
        return a;
    }

    // Rewrites key codes that repeat within a short interval.
    private int filterTouchX(int i) {
        long now;
        if (!portraitLayout && !Majan43.skipKeyFilter) {
            now = System.currentTimeMillis();
            // Within 1200 ms of keyFilterHoldStart the code passes through unchanged, and neither
            // repeat timestamp nor flag is updated.
            if (now - keyFilterHoldStart < 1200L) return i;
            // Captured before either flag is updated, so a streak in one range can trigger the
            // rewrite in the other range on the same call.
            boolean repeating = negativeKeyRepeat || highKeyRepeat;
            if (now - lastNegativeKeyTime < 600L) {
                if (repeating && i >= 0 && i < 20) {
                    i = -8;
                }
                // Taken from the code after the rewrite, so a rewritten -8 keeps the streak alive
                // for the next call within 600 ms.
                negativeKeyRepeat = (-128 <= i && i < 0);
            } else {
                negativeKeyRepeat = false;
            }
            // Updated on every filtered call, so the 600 ms gap is measured between consecutive
            // calls, not between codes of the same range.
            lastNegativeKeyTime = now;
            if (now - lastHighKeyTime < 600L) {
                // 248 lies inside 240..287, so a rewritten code keeps highKeyRepeat set on the
                // next line.
                if (repeating && 220 <= i && i < 240) {
                    i = 248;
                }
                highKeyRepeat = (240 <= i && i < 288);
            } else {
                highKeyRepeat = false;
            }
            lastHighKeyTime = now;
            // Any code in 24..215 restarts the 1200 ms window and suspends filtering.
            // keyFilterHoldStart is shared with filterTouchY, so this also suspends the menu
            // filter.
            if (24 <= i && i < 216) {
                keyFilterHoldStart = now;
            }
        }
        return i;
    }

    private boolean canBeSelected(int tile, int seat, int limit) {
        if (riichiStates[seat] == 0) {
            return false;
        }
        int i;
        int lastType = -1;
        for (i = 0; i < discardCounts[seat]; i++) {
            // lastType stays -1 when no meld entry has bit 0x200000. Otherwise it comes from the
            // last such entry.
            if ((discards[seat][i] & 0x200000) != 0) {
                lastType = discardTurns[seat][i];
            }
        }
        return countTiles(tile, seat, limit, lastType) > 0;
    }

    /**
     * Fields are read in a fixed order and count that the stored file must match. Any exception is
     * swallowed: fields read before it keep their new values, later ones keep their old ones. The
     * normalising below runs in every case.
     */
    private void loadConfig() {
        try {
            DataInputStream dis = FileStore.openInput("config", 0);

            orientation = dis.readInt();

            displayOptions = dis.readInt();

            deviceSettingMode = dis.readInt();

            launchCount = dis.readInt();

            lastLaunchDay = dis.readInt();

            promptCounter = dis.readInt();

            for (int i = 0; i < 3; i++) {
                avgX[i] = dis.readInt();
                avgY[i] = dis.readInt();
            }
            String deviceName = dis.readUTF();

            for (int i = 0; i < 15; i++) {
                rewardExpiry[i] = dis.readLong();
            }

            for (int i = 0; i < 50; i++) {
                configValues[i] = dis.readInt();
            }

            dis.close();

            Log.i("MyTrace", "andConfigOrient = " + orientation + " kishu = " + deviceName + " getConfigKishu() = " + getDeviceName());
            // On API 23 and above, a stored device name that is non-blank and differs from the
            // current one resets orientation and all offsets to 0.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!deviceName.equals("") && !deviceName.equals(getDeviceName())) {
                    Log.i("MyTrace", "Init Config!");
                    orientation = 0;
                    for (int i = 0; i < 3; i++) {
                        avgX[i] = 0;
                        avgY[i] = 0;
                    }
                }
            }

        } catch (Exception e) {
        }

        // Runs before the range clamp. 3, 4 and 5 fold into 2, and 7 folds into 6, each also
        // setting a displayOptions bit. Values above 8 are only clamped.
        switch (orientation) {
            case 3:
                displayOptions |= OPTION_FLIP_BUTTONS;
                orientation = 2;
                break;
            case 4:
                displayOptions |= OPTION_TEN_KEY;
                orientation = 2;
                break;
            case 5:
                displayOptions |= OPTION_KEY_MODE;
                orientation = 2;
                break;
            case 7:
                displayOptions |= OPTION_FLIP_BUTTONS;
                orientation = 6;
                break;
        }


        if (orientation >= 8) {
            orientation = 8;
        }
        if (orientation <= 0) {
            orientation = 0;
        }


        // deviceSettingMode ends as 0 or 1.
        if (deviceSettingMode >= 1) {
            deviceSettingMode = 1;
        }
        if (deviceSettingMode <= 0) {
            deviceSettingMode = 0;
        }

        // An offset whose magnitude exceeds 16 is reset to 0. Example: -17 becomes 0, and -16 is
        // kept.
        for (int k = 0; k < 3; k++) {
            int absOffset = avgX[k];
            if (absOffset <= 0) {
                absOffset = -absOffset;
            }
            if (absOffset > 16) {
                avgX[k] = 0;
            }
            absOffset = avgY[k];
            if (absOffset <= 0) {
                absOffset = -absOffset;
            }
            if (absOffset > 16) {
                avgY[k] = 0;
            }
        }

    }

    private void markRonTriplet() {
        if (isTsumo) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            int h = handMeldCodes[i];
            // Only entries with neither 0x20000 nor any 0xF000 bit are candidates. The 8192 mark
            // is itself a 0xF000 bit, so a marked entry is never picked again.
            if ((131072 & h) == 0) {
                if ((61440 & h) == 0) {
                    // Only the first candidate matching winningTile is handled. The method returns
                    // whether or not it was marked.
                    if (winningTile == (h & 65535)) {
                        if ((winningTile & 0xf00) != 0) {
                            handMeldCodes[i] = (h | 8192);
                            return;
                        }
                        // Without 0xF00 bits on winningTile, the mark is withheld when any 0x20000
                        // entry has low bits equal to winningTile, winningTile - 1 or winningTile
                        // - 2.
                        for (int j = 0; j < 4; j++) {
                            int h2 = handMeldCodes[j];
                            if ((131072 & h2) != 0 &&
                                    (winningTile == (h2 & 65535) || winningTile == (h2 & 65535) + 1 || winningTile == (h2 & 65535) + 2)) {
                                return;
                            }
                        }
                        handMeldCodes[i] = handMeldCodes[i] | 8192;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Appends at buttonCount, so every button array needs room past buttonCount. The id is stored
     * and drawn with an offset of 7.
     */
    private void addLogEntry(int x, int y, int w, int h, int id, String label, String hint) {
        id += 7;
        this.entryX[buttonCount] = x;
        entryY[buttonCount] = y;
        entryLabels[buttonCount] = label;
        entryHints[buttonCount] = hint;
        entryWidth[buttonCount] = w;
        entryFontHeight[buttonCount] = painter.getFontSize();
        entryHeight[buttonCount] = h;
        entryIds[buttonCount] = id;
        buttonCount++;


        // Highlighted when the entry under touchX[0], touchY[0] has the same offset id.
        drawEntryById(id, entryIdAt(touchX[0], touchY[0], false) == id);
    }

    private void removeMeld(int h, int s, int idx) {
        // Predecrements, so handMeldCount must be at least 1. The freed slot gets 8388608.
        handMeldCodes[--handMeldCount] = 8388608;
        // Java masks shift counts to 5 bits, so an index of 32 or more clears bit index % 32.
        calledMask &= ~(1 << h) & ~(1 << s) & ~(1 << idx);
    }

    private void drawReward() {
        if (rewardDirty) {
            Log.i("MyTrace", "drawGetReward!");


            // Cleared before drawing, so the reward text is drawn once per setting of rewardDirty.
            rewardDirty = false;
            needsRepaint = true;


            // Brackets the font size change so it does not leak into later drawing.
            painter.saveState();


            painter.setFontSize(12);


            showTextBoxFitted(footerText);
            painter.restoreState();
            // In state -4 the queue is left unflushed.
            if (gameState != -4) {
                flushQueuedDraws();
            }
        }
    }

    private void drawLabel(String text, int x, int y, int color) {
        graphics.setColor(color);
        drawMultiline(text, x, y);
    }

    /**
     * Appends codes to a from idx and returns the new end. The caller must leave room for up to
     * six more entries. Reads all 14 entries of checkedHand.
     */
    private int addAvailableYaku(int[] yakuCodes, int idx) {

        boolean allTerminals, allGreen, allHonors;


        allTerminals = allGreen = allHonors = true;
        for (int i = 0; i < 14; i++) {
            if ((checkedHand[i] & 0xf) != 1 && (checkedHand[i] & 0xf) != 9) {
                allTerminals = false;
            }
            if ((checkedHand[i] & 0xf00) == 0) {
                allHonors = false;
            }
            switch (checkedHand[i] & 0xfff) {
                case 50:
                case 51:
                case 52:
                case 54:
                case 56:
                case 2063:
                    break;
                default:
                    allGreen = false;
            }
        }


        if (allGreen) {
            yakuCodes[idx++] = 2570;
        }
        if (allTerminals) {
            yakuCodes[idx++] = 2572;
        }
        if (allHonors) {
            yakuCodes[idx++] = 2571;
        }


        // Example: seatWindTile 778 gives a threshold of 69, and 1292 gives 67. Integer division
        // truncates toward zero, so values from 522 to 1034 all give 69. When this returns early,
        // none of the last three codes is added.
        if (firstTurnBroken || remainingTiles < 69 - (seatWindTile - 778) / 257) {
            return idx;
        }
        // Exactly one of the next three codes is appended.
        if (isDealer) {
            yakuCodes[idx++] = 10768;
        }
        if (!isDealer && !isTsumo) {
            yakuCodes[idx++] = 10766;
        }
        if (!isDealer && isTsumo) {
            yakuCodes[idx++] = 10767;
        }
        return idx;
    }

    private int filterTouchY(int i) {
        long now;
        // Acts only when portraitLayout, the reverse of filterTouchX, so at most one of the two
        // filters rewrites a given code. Only the 220..239 rewrite applies here, and the streak
        // range ends at 263 inclusive.
        if (portraitLayout && !Majan43.skipKeyFilter) {
            now = System.currentTimeMillis();
            if (now - keyFilterHoldStart < 1200L) return i;
            if (now - lastMenuKeyTime < 600L) {
                if (menuHighKeyRepeat && 220 <= i && i < 240) {
                    i = 248;
                }
                menuHighKeyRepeat = (240 <= i && i <= 263);
            } else {
                menuHighKeyRepeat = false;
            }
            lastMenuKeyTime = now;
            if (24 <= i && i < 216) {
                keyFilterHoldStart = now;
            }
        }
        return i;
    }

    private boolean isInRect(int left, int right, int top, int bottom, int x, int y) {
        // Bounds are inclusive. a..b is the x range and c..d the y range.
        return left <= x && x <= right && top <= y && y <= bottom;
    }

    /**
     * Any failure abandons the remaining loads, leaving later images and effects at their previous
     * values. restartTimer(0) runs either way.
     */
    private void loadImages() {
        try {
            GifDecoder gifDecoder = ImageLoader.load("HaiAll.gif");
            gifDecoder.decode();
            tileImageAll = gifDecoder.getImage();


            GifDecoder gifDecoder2 = ImageLoader.load("HaiAllS.gif");
            gifDecoder2.decode();
            tileImageAllSmall = gifDecoder2.getImage();


            GifDecoder gifDecoder3 = ImageLoader.load("HaiPut.gif");
            gifDecoder3.decode();
            discardTileImage = gifDecoder3.getImage();


            GifDecoder gifDecoder4 = ImageLoader.load("HaiPutNS.gif");
            gifDecoder4.decode();
            tilePutNSImage = gifDecoder4.getImage();


            GifDecoder gifDecoder5 = ImageLoader.load("HaiPutS.gif");
            gifDecoder5.decode();
            discardTileImageS = gifDecoder5.getImage();


            GifDecoder gifDecoder6 = ImageLoader.load("HaiPutUS.gif");
            gifDecoder6.decode();
            tilePutUSImage = gifDecoder6.getImage();


            GifDecoder gifDecoder7 = ImageLoader.load("HaiTemochi.gif");
            gifDecoder7.decode();
            handTileImage = gifDecoder7.getImage();


            GifDecoder gifDecoder8 = ImageLoader.load("HaiTemochiLS.gif");
            gifDecoder8.decode();
            handTileImageLeft = gifDecoder8.getImage();


            GifDecoder gifDecoder9 = ImageLoader.load("HaiTemochiRS.gif");
            gifDecoder9.decode();
            handTileImageRight = gifDecoder9.getImage();


            GifDecoder gifDecoder10 = ImageLoader.load("HaiTemochiTS.gif");
            gifDecoder10.decode();
            handTileImageTop = gifDecoder10.getImage();


            GifDecoder gifDecoder11 = ImageLoader.load("HaiTemochiU.gif");
            gifDecoder11.decode();
            handTileImageUp = gifDecoder11.getImage();


            GifDecoder gifDecoder12 = ImageLoader.load("HaiTurnNS.gif");
            gifDecoder12.decode();
            tileTurnNSImage = gifDecoder12.getImage();


            GifDecoder gifDecoder13 = ImageLoader.load("HaiTurnS.gif");
            gifDecoder13.decode();
            tileTurnSImage = gifDecoder13.getImage();


            GifDecoder gifDecoder14 = ImageLoader.load("Majans.gif");
            gifDecoder14.decode();
            majanSprites = gifDecoder14.getImage();


            GifDecoder gifDecoder15 = ImageLoader.load("Persons.gif");
            gifDecoder15.decode();
            personsImage = gifDecoder15.getImage();


            GifDecoder gifDecoder16 = ImageLoader.load("String.gif");
            gifDecoder16.decode();
            stringImage = gifDecoder16.getImage();


            GifDecoder gifDecoder17 = ImageLoader.load("Title.gif");
            gifDecoder17.decode();
            titleImage = gifDecoder17.getImage();


            GifDecoder gifDecoder18 = ImageLoader.load("RightArrow.gif");
            gifDecoder18.decode();
            rightArrowImage = gifDecoder18.getImage();


            GifDecoder gifDecoder19 = ImageLoader.load("BaseG.gif");
            gifDecoder19.decode();
            baseGreenImage = gifDecoder19.getImage();

            GifDecoder gifDecoder20 = ImageLoader.load("BaseB.gif");
            gifDecoder20.decode();
            baseBlueImage = gifDecoder20.getImage();

            GifDecoder gifDecoder21 = ImageLoader.load("BaseR.gif");
            gifDecoder21.decode();
            baseRedImage = gifDecoder21.getImage();


            GifDecoder gifDecoder22 = ImageLoader.load("BaseH.gif");
            gifDecoder22.decode();
            baseHImage = gifDecoder22.getImage();

            MldFile mldFile = ImageLoader.loadMld("Main.mld");
            mldFile.parse();


            melody = GameState.getInstance();


            melody.load(mldFile);
            melody.setLoop(true);
            playMusic(true);
        } catch (Exception exception) {
        }

        restartTimer(0);
    }

    private void finishPlayerCall() {
        sortTiles(hands[0]);
        // 16777216 is 1 << 24, so this lowers the count held in bits 24 and up.
        meldTags[0] = (meldTags[0] - 16777216);
        int handSize = this.handSizes[0];
        this.handSizes[0] = (handSize - 3);
        // Taken from the old size, so selectedTile equals the new size minus 1. Example: 14 becomes
        // 11, with selectedTile 10.
        selectedTile = handSize - 4;
        this.ippatsuFlags[1] = false;
        this.ippatsuFlags[2] = false;
        this.ippatsuFlags[3] = false;
        handOpened = true;
        firstTurnBroken = true;
        markClaimedDiscard = true;
        justCalled = true;
        gameState = 105;
    }

    private void addLogEntryBlank(int x, int y, int w, int h, int id, String label) {
        id += 7;
        this.entryX[buttonCount] = x;
        entryY[buttonCount] = y;
        entryLabels[buttonCount] = label;
        entryHints[buttonCount] = null;
        entryWidth[buttonCount] = w;
        entryFontHeight[buttonCount] = painter.getFontSize();
        entryHeight[buttonCount] = h;
        entryIds[buttonCount] = id;
        buttonCount++;


        drawEntryById(id, entryIdAt(touchX[0], touchY[0], false) == id);
    }

    /**
     * Writes b zero bytes to the file named by the decimal form of a. A b of 0 or less writes
     * nothing, and failures are swallowed.
     */
    private void clearStorageFile(int a, int b, int c) {
        try {
            DataOutputStream dos = FileStore.openOutput(a + "", c);
            while (b-- > 0) {
                dos.writeByte(0);
            }
            dos.close();
            FileStore.commit();
        } catch (Exception e) {
        }
    }

    private void drawHand(int type, int[] tiles) {
        if (type == 0) {
            int[] drawTiles = new int[14];
            copyTiles(tiles, drawTiles);
            if (computerWon) {
                // Overwrites the slot at handSize - 1 of the copy with 268435456 (1 << 28) before
                // sorting. handSize must be 1..14, and the caller's array is untouched.
                drawTiles[handSizes[turnSeat] - 1] = 268435456;
            } else {
                drawTiles[handSizes[0] - 1] = 268435456;
            }
            sortTiles(drawTiles);
            drawTileRow(drawTiles, 18, 207, 5, 13);
        } else {
            restoreBackground(8, 208, 238, 28);
            if (type == 2) {
                drawTileRow(tiles, 8, 211, 5, 14);
            } else {
                drawTileRow(tiles, 8, 208, 0, 14);
            }
        }
    }

    private void drawLabelOnColor(String text, int x, int y, int color, int background) {
        graphics.setColor(background);
        // The background covers one font height, so only the first line of multi-line text gets a
        // fill.
        graphics.fillRect(x, y, maxLineWidth(text), graphics.getFontSize());
        graphics.setColor(color);
        drawMultiline(text, x, y);
    }

    private int checkNineGates() {


        if ((this.checkedHand[0] & 0xf00) != 0 || !isConcealed) {
            return 0;
        }
        for (int i = 0; i < 4; i++) {
            if ((handMeldCodes[i] & 0x1000) != 0) {
                return 0;
            }
        }


        // Every tile must share these bits with the first one; checkedHand is read as already
        // sorted.
        int type = this.checkedHand[0] & 0xf0;


        int pair = 8388608;


        int phase = 0;

        boolean ok = false;
        for (int j = 0; j < 14; j++) {

            int t = checkedHand[j];
            if ((t & 0xf0) != type) {
                return 0;
            }
            // Only indices 2..10 are checked for the extra copy, so the three 1s and three 9s at
            // the ends are never taken as it. A second duplicate returns 0. The extra copy is
            // skipped and the phase walk reads the next copy. Example: 1,1,1,2,3,4,5,5,6,7,8,9,9,9
            // stores 5 and walks thirteen tiles through phases 0..12.
            if (2 <= j && j <= 10 && t == checkedHand[j + 1]) {
                if (pair != 8388608) {
                    return 0;
                }
                pair = t;
                j++;
            }
            t = checkedHand[j] & 0xf;

            switch (phase) {
                case 0:
                case 1:
                case 2:
                    ok = (t == 1);
                    break;
                case 3:
                    ok = (t == 2);
                    break;
                case 4:
                    ok = (t == 3);
                    break;
                case 5:
                    ok = (t == 4);
                    break;
                case 6:
                    ok = (t == 5);
                    break;
                case 7:
                    ok = (t == 6);
                    break;
                case 8:
                    ok = (t == 7);
                    break;
                case 9:
                    ok = (t == 8);
                    break;
                case 10:
                case 11:
                case 12:
                    ok = (t == 9);
                    break;
            }
            if (!ok) {
                return 0;
            }
            phase++;
        }
        // 2 when the extra tile equals winningTile, otherwise 1. 0 means no match.
        return (pair == winningTile) ? 2 : 1;
    }

    private String getTableKey() {
        String key;
        key = Majan43.userKey;
        if (key == null) key = "62bw245v46";

        // Sixteen replaceAll passes, each applied to the result of the previous one. The fallback
        // literal is used when userKey is null.
        key =
                replaceAll(replaceAll(replaceAll(replaceAll(
                replaceAll(replaceAll(replaceAll(replaceAll(
                replaceAll(replaceAll(replaceAll(replaceAll(
                replaceAll(replaceAll(replaceAll(replaceAll(key, "1", "4"), "3", "0"), "5", "2"), "7", "8"), "9", "6"), "a", "z"), "c", "u"), "e", "f"), "g", "k"), "j", "b"), "l", "d"), "o", "r"), "q", "h"), "t", "i"), "v", "m"), "w", "n");


        return key;
    }

    /**
     * Nothing here is caught, so any exception from a load reaches the caller and the three flags
     * at the end stay unchanged.
     */
    private void loadAndroidImages() {
        GifDecoder gifDecoder = ImageLoader.load("AndBase.png");
        gifDecoder.decode();
        background = gifDecoder.getImage();


        GifDecoder gifDecoder2 = ImageLoader.load("AndUp.png");
        gifDecoder2.decode();
        andUpImage = gifDecoder2.getImage();


        GifDecoder gifDecoder3 = ImageLoader.load("AndDown.png");
        gifDecoder3.decode();
        andDownImage = gifDecoder3.getImage();


        GifDecoder gifDecoder4 = ImageLoader.load("AndLeft.png");
        gifDecoder4.decode();
        andLeftImage = gifDecoder4.getImage();


        GifDecoder gifDecoder5 = ImageLoader.load("AndRight.png");
        gifDecoder5.decode();
        andRightImage = gifDecoder5.getImage();


        GifDecoder gifDecoder6 = ImageLoader.load("AndType21.png");
        gifDecoder6.decode();
        backImage = gifDecoder6.getImage();


        GifDecoder gifDecoder7 = ImageLoader.load("AndType22.png");
        gifDecoder7.decode();
        cancelButtonImage = gifDecoder7.getImage();


        GifDecoder gifDecoder8 = ImageLoader.load("AndType23.png");
        gifDecoder8.decode();
        nextButtonImage = gifDecoder8.getImage();


        GifDecoder gifDecoder9 = ImageLoader.load("AndLabel2.png");
        gifDecoder9.decode();
        andLabel2Image = gifDecoder9.getImage();


        GifDecoder gifDecoder10 = ImageLoader.load("AndLabel3.png");
        gifDecoder10.decode();
        andLabel3Image = gifDecoder10.getImage();


        GifDecoder gifDecoder11 = ImageLoader.load("AndLabel4.png");
        gifDecoder11.decode();
        andLabel4Image = gifDecoder11.getImage();


        GifDecoder gifDecoder12 = ImageLoader.load("AndEnter.png");
        gifDecoder12.decode();
        andEnterImage = gifDecoder12.getImage();


        GifDecoder gifDecoder13 = ImageLoader.load("AndYBase1.png");
        gifDecoder13.decode();
        leftPanel = gifDecoder13.getImage();


        GifDecoder gifDecoder14 = ImageLoader.load("AndYBase2.png");
        gifDecoder14.decode();
        rightPanel = gifDecoder14.getImage();


        GifDecoder gifDecoder15 = ImageLoader.load("AndYUp.png");
        gifDecoder15.decode();
        padUpImage = gifDecoder15.getImage();


        GifDecoder gifDecoder16 = ImageLoader.load("AndYDown.png");
        gifDecoder16.decode();
        padDownImage = gifDecoder16.getImage();


        GifDecoder gifDecoder17 = ImageLoader.load("AndYLeft.png");
        gifDecoder17.decode();
        padLeftImage = gifDecoder17.getImage();


        GifDecoder gifDecoder18 = ImageLoader.load("AndYRight.png");
        gifDecoder18.decode();
        padRightImage = gifDecoder18.getImage();


        GifDecoder gifDecoder19 = ImageLoader.load("AndYEnter.png");
        gifDecoder19.decode();
        toggleButtonImage = gifDecoder19.getImage();


        GifDecoder gifDecoder20 = ImageLoader.load("AndYLabel2.png");
        gifDecoder20.decode();
        agariButtonImage = gifDecoder20.getImage();


        GifDecoder gifDecoder21 = ImageLoader.load("AndMGames.png");
        gifDecoder21.decode();
        kanButtonImage = gifDecoder21.getImage();


        GifDecoder gifDecoder22 = ImageLoader.load("AndYMini.png");
        gifDecoder22.decode();
        numberButtonImage = gifDecoder22.getImage();


        label8Dirty = true;
        swapMiddleButtons = true;
        revealNoten = false;
    }

    private void onIdle() {
    }

    private int checkBackKey(int keyCode) {
        if (gameState == 10) {
            // 4 is KeyEvent.KEYCODE_BACK. It is handled only in state 10, and -1 means not
            // handled.
            if (keyCode == 4) {
                return 1;
            }
        }
        return -1;
    }

    private void updateNetRanking() {
        // -1 remains when fetchRanking returns false. 1 also records the tile and saves, while 0
        // comes from the -1 query.
        netRankingResult = -1;
        stopTimer(0);
        if (canRegisterRanking) {

            if (fetchRanking(rankingScores[recordCursor][0], recordCursor)) {

                rankingTopScores[recordCursor] = rankingScores[recordCursor][0];
                saveGame();
                netRankingResult = 1;
            }
        } else if (fetchRanking(-1, recordCursor)) {

            netRankingResult = 0;
        }
        stopTimer(0);
        restartTimer(0);
    }

    private static final int TP0 = 0x0;
    
    private static final int TP1 = 0x1;
    
    private static final int TP2 = 0x2;
    
    private static final int TP3 = 0x3;
    
    private static final int TP4 = 0x4;
    
    private static final int TP5 = 0x5;
    
    private static final int TP6 = 0x6;
    
    private static final int TP7 = 0x7;
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    // Rates a tile for the given seat from its neighbours and from the number of same-suit tiles in the meld list.
    private int scoreTile(int attr, int melds) {
        // The number is the low nibble, and attr-4, attr-1, attr+1 and attr+4 are looked up in the
        // same meld list. For a 5 the base is 5, or 10 if attr-4 is found, plus 5 for each of
        // attr-1, attr+1 and attr+4 found, so 5 to 25. A low nibble of 0 or above 9 gives a flat
        // 5.
        int errorCount = 10;
        switch (attr & 0x0f) {
            case 1:
                errorCount = (countSameTiles(attr + 1, melds) <= 0 ? 5 : 10);
                errorCount += (countSameTiles(attr + 4, melds) <= 0 ? 0 : 5);
                break;
            case 2:
            case 3:
            case 4:
                errorCount = (countSameTiles(attr - 1, melds) <= 0 ? 5 : 10);
                errorCount += (countSameTiles(attr + 1, melds) <= 0 ? 0 : 5);
                errorCount += (countSameTiles(attr + 4, melds) <= 0 ? 0 : 5);
                break;
            case 5:
                errorCount = (countSameTiles(attr - 4, melds) <= 0 ? 5 : 10);
                errorCount += (countSameTiles(attr - 1, melds) <= 0 ? 0 : 5);
                errorCount += (countSameTiles(attr + 1, melds) <= 0 ? 0 : 5);
                errorCount += (countSameTiles(attr + 4, melds) <= 0 ? 0 : 5);
                break;
            case 6:
            case 7:
            case 8:
                errorCount = (countSameTiles(attr - 4, melds) <= 0 ? 5 : 10);
                errorCount += (countSameTiles(attr - 1, melds) <= 0 ? 0 : 5);
                errorCount += (countSameTiles(attr + 1, melds) <= 0 ? 0 : 5);
                break;
            case 9:
                errorCount = (countSameTiles(attr - 4, melds) <= 0 ? 5 : 10);
                errorCount += (countSameTiles(attr - 1, melds) <= 0 ? 0 : 5);
                break;
            default:
                errorCount = 5;
        }
        // Only the first five entries are checked, or fewer if the list is shorter. Each entry
        // carrying 0x400000 whose low 20 bits equal a nearby number takes 5 off: the numbers below
        // for 2 and 3, the numbers above for 7 and 8.
        for (int loop = 0; loop < (discardCounts[melds] >= 5 ? 5 : discardCounts[melds]); loop++) {
            int ch = discards[melds][loop];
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
        for (int i = 0; i < discardCounts[melds]; i++) {
            int ch = discards[melds][i];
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
    
    private boolean isBigWheels() {
        // This returns false whenever isConcealed is off, before checkedHand is read.
        if (!isConcealed)
            return false;
        // Only hands starting at 33, 34 or 35 pass, and the 14 entries must be seven pairs rising
        // by exactly one: 33,33,34,34,...,39,39 passes. A gap or a repeated pair fails. The last
        // pair has no successor, so index 14 is never read.
        switch (checkedHand[0]) {
            case 33:
            case 34:
            case 35:
                for (int i = 0; i < 7; i++) {
                    int ch = checkedHand[i * 2 + 1];
                    if (checkedHand[i * 2] != ch)
                        return false;
                    if (i != 6) {
                        ch++;
                        if (ch != checkedHand[i * 2 + 2])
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
    
    private void scoreStandardHand() {
        int next = 0;
        int score = 0;
        boolean maxedOut = false;
        int[] yakuCodes = new int[14];
        int[] hanCounts = new int[14];
        // When hasYakuman is true, nothing is collected and updateBest is not called.
        if (hasYakuman())
            return;
        // next carries the next free slot through addCommonYaku and every check below. hanCounts
        // holds a count only beside codes that need one (262 here, 258 in addCommonYaku); its other
        // slots stay 0.
        next = addCommonYaku(yakuCodes, hanCounts, next);
        if (isPinfu()) {
            yakuCodes[next] = 8453;
            next++;
            // maxedOut reaches updateBest as true only when code 8453 was added.
            maxedOut = true;
        }
        score = totalYakuhai();
        if (score != 0) {
            hanCounts[next] = score;
            yakuCodes[next] = 262;
            next++;
        }
        score = countPeikou();
        switch (score) {
            case 1:
                yakuCodes[next] = 8455;
                next++;
                break;
            case 2:
                yakuCodes[next] = 8962;
                next++;
                break;
        }
        if (hasThreeColorChows()) {
            yakuCodes[next] = 4609;
            next++;
        }
        if (hasThreeColorPungs()) {
            yakuCodes[next] = 514;
            next++;
        }
        if (hasPureStraight()) {
            yakuCodes[next] = 4611;
            next++;
        }
        // outsideHandType is consulted only when isAllTerminalsAndHonors is false, so 519 never
        // appears together with 4612 or 4864.
        if (isAllTerminalsAndHonors()) {
            yakuCodes[next] = 519;
            next++;
        } else
            switch (outsideHandType()) {
                case 2:
                    yakuCodes[next] = 4612;
                    next++;
                    break;
                case 3:
                    yakuCodes[next] = 4864;
                    next++;
                    break;
            }
        if (countTriplets() == 4) {
            yakuCodes[next] = 517;
            next++;
        }
        if (countConcealedTriplets() >= 3) {
            yakuCodes[next] = 518;
            next++;
        }
        if (isLittleThreeDragons()) {
            yakuCodes[next] = 520;
            next++;
        }
        if (countKans() >= 3) {
            yakuCodes[next] = 521;
            next++;
        }
        // The last code is stored without advancing ch. updateBest gets the whole arrays, and
        // slots never written stay 0. isFullFlush takes precedence over isHalfFlush.
        if (isFullFlush())
            yakuCodes[next] = 5632;
        else if (isHalfFlush())
            yakuCodes[next] = 4865;
        updateBest(yakuCodes, hanCounts, maxedOut, false);
    }
    
    private void noop(int endGame) {
    }
    
    // dsCode -1 and 0x800000 are special codes that carry no tile face.
    private void drawTile(int dsCode, int x, int y,
                          int type, boolean t, boolean f) {
        // Faces sit on a sheet nine to a row. Index 12 gives row 1, column 3, so a 16x22 cell
        // starts at (48,22) and a 13x17 cell at (39,17). The two special codes fall back to cell
        // (0,0).
        int ix, iy;
        if ((dsCode != -1) && (dsCode != 0x800000)) {
            ix = tileIndex(dsCode);
            iy = ix / 9;
            ix = ix % 9;
        } else
            ix = iy = 0;
        // Types 0 and 5 read 16x22 cells from tileImageAll, except type 5 with f set, which reads
        // 13x17 cells. Types 4 and 6 to 8 read 13x17 cells from tileImageAllSmall. Every
        // setRotation call is followed by setRotation(0) so later draws are upright.
        switch (type) {
            case 0:
                if (dsCode == 0x800000)
                    restoreBackground(x, y, 16, 28);
                else if (dsCode == -1)
                    graphics.drawImage(handTileImageUp, x, y);
                else {
                    graphics.drawImage(handTileImage, x, y);
                    graphics.drawRegion(tileImageAll, x, y + 6,
                            16 * ix, 22 * iy, 16, 22);
                }
                break;
            case 1:
                if (dsCode == 0x800000)
                    restoreBackground(x, y, 10, 17);
                else
                    graphics.drawImage(handTileImageTop, x, y);
                break;
            case 2:
                if (dsCode == 0x800000)
                    restoreBackground(x, y, 17, 10);
                else
                    graphics.drawImage(handTileImageLeft, x, y);
                break;
            case 3:
                if (dsCode == 0x800000)
                    restoreBackground(x, y, 17, 10);
                else
                    graphics.drawImage(handTileImageRight, x, y);
                break;
            case 4:
                if (dsCode == -1)
                    graphics.drawImage(tilePutUSImage, x, y);
                else if (f) {
                    // With f set, type 4 moves down 4 px, type 5 down 5 px and type 8 right 4 px
                    // before drawing.
                    y += 4;
                    graphics.drawImage((t) ? tileTurnNSImage : tileTurnSImage, x, y);
                    graphics.setRotation(4);
                    graphics.drawRegion(tileImageAllSmall, x, y,
                            13 * ix, 17 * iy, 13, 17);
                    graphics.setRotation(0);
                } else {
                    graphics.drawImage((t) ? tilePutNSImage : discardTileImageS, x, y);
                    graphics.drawRegion(tileImageAllSmall, x, y,
                            13 * ix, 17 * iy, 13, 17);
                }
                break;
            case 5:
                if (dsCode == 0x800000)
                    restoreBackground(x, y, 16, 28);
                else if (dsCode == -1)
                    graphics.drawImage(tilePutUSImage, x, y);
                else if (f) {
                    y += 5;
                    graphics.drawImage((t) ? tileTurnNSImage : tileTurnSImage, x, y);
                    graphics.setRotation(4);
                    graphics.drawRegion(tileImageAll, x, y,
                            13 * ix, 17 * iy, 13, 17);
                    graphics.setRotation(0);
                } else {
                    graphics.drawImage(discardTileImage, x, y);
                    graphics.drawRegion(tileImageAll, x, y + 1,
                            16 * ix, 22 * iy, 15, 22);
                }
                break;
            case 6:
                if (f) {
                    graphics.drawImage((t) ? tileTurnNSImage : tileTurnSImage, x, y);
                    graphics.setRotation(5);
                    graphics.drawRegion(tileImageAllSmall, x, y,
                            13 * ix, 17 * iy, 13, 17);
                } else {
                    graphics.drawImage((t) ? tilePutNSImage : discardTileImageS, x, y);
                    graphics.setRotation(3);
                    graphics.drawRegion(tileImageAllSmall, x, y + 1,
                            13 * ix, 17 * iy, 13, 17);
                }
                graphics.setRotation(0);
                break;
            case 7:
                if (f) {
                    graphics.drawImage((t) ? tilePutNSImage : discardTileImageS, x, y);
                    graphics.drawRegion(tileImageAllSmall, x, y + 1,
                            13 * ix, 17 * iy, 13, 17);
                } else {
                    graphics.drawImage((t) ? tileTurnNSImage : tileTurnSImage, x, y);
                    graphics.setRotation(5);
                    graphics.drawRegion(tileImageAllSmall, x, y,
                            13 * ix, 17 * iy, 13, 17);
                    graphics.setRotation(0);
                }
                break;
            case 8:
                if (f) {
                    x += 4;
                    graphics.drawImage((t) ? tilePutNSImage : discardTileImageS, x, y);
                    graphics.setRotation(3);
                    graphics.drawRegion(tileImageAllSmall, x, y + 1,
                            13 * ix, 17 * iy, 13, 17);
                } else {
                    graphics.drawImage((t) ? tileTurnNSImage : tileTurnSImage, x, y);
                    graphics.setRotation(4);
                    graphics.drawRegion(tileImageAllSmall, x, y,
                            13 * ix, 17 * iy, 13, 17);
                }
                graphics.setRotation(0);
                break;
        }
    }
    
    private void drawWrappedCentered(String text, int y, int color,
                                  int wrapWidth) {
        // The x is chosen to centre a run wrapWidth wide on the 240-wide board: wrapWidth 100 gives
        // x 70.
        drawWrappedColored(text, (240 - wrapWidth) / 2, y, color, wrapWidth);
    }
    
    private String getDisplayLabel() {
        return ((displayOptions & 0x1000) == 0) ? "有り" : "表示無し";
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
    
    private boolean isDora(int tile) {
        int code = tile & 0xfff;
        int count = 0;
        for (int loop = 0; loop < indicatorCount; loop++) {
            // Slot 1 of the hand is never compared.
            if (loop == 1)
                continue;
            if (doraOf(deadWall[loop]) == code)
                count++;
        }
        return (count > 0);
    }
    
    private void buildMenuItems() {
        // menuItemCount is reused here as the count of filled optionIds entries. Outside the menu
        // the list is TP0 then TP3 to TP7, six entries. In the menu, TP1 or TP2 is added (both
        // need displayOptions bit OPTION_BUTTON_LAYOUT, and isMocoMode picks one) before TP3 to
        // TP7, giving five or six. optionIds needs at least six slots.
        menuItemCount = 0;
        if (!portraitLayout) {
            optionIds[menuItemCount++] = TP0;
        }
        if (portraitLayout && !isMocoMode && !portraitKeyMode && !gameOver2
                && ((displayOptions & OPTION_BUTTON_LAYOUT) != 0))
            optionIds[menuItemCount++] = TP1;
        if (portraitLayout && isMocoMode && ((displayOptions & OPTION_BUTTON_LAYOUT) != 0))
            optionIds[menuItemCount++] = TP2;
        optionIds[menuItemCount] = TP3;
        optionIds[menuItemCount + 1] = TP4;
        optionIds[menuItemCount + 2] = TP5;
        optionIds[menuItemCount + 3] = TP6;
        optionIds[menuItemCount + 4] = TP7;
        menuItemCount = menuItemCount + 5;
    }
    
    // Appends the codes for the basic conditions from handScore on and returns the next free index.
    private int addCommonYaku(int[] yakuCodes, int[] hanCounts, int next) {
        // riichiState holds one of the TP values, so at most one of 256 and 512 is added. The return
        // value is the index after the last code written.
        if (riichiState == TP1) {
            yakuCodes[next] = 256;
            next++;
        }
        if (riichiState == TP2) {
            yakuCodes[next] = 512;
            next++;
        }
        if (isIppatsu) {
            yakuCodes[next] = 257;
            next++;
        }
        if (isRinshan) {
            yakuCodes[next] = 265;
            next++;
        }
        if (remainingTiles == 0) {
            yakuCodes[next] = 266;
            next++;
        }
        int doraCount = 0;
        // doraIndicators has six entries, one per pass. Their sum is stored in hanCounts beside
        // code 258, and nothing is added when the sum is zero.
        for (int loop = 0; loop < 5 + 1; loop++)
            doraCount = doraCount + countDora(doraIndicators[loop]);
        if (doraCount != 0) {
            hanCounts[next] = doraCount;
            yakuCodes[next] = 258;
            next++;
        }
        if ((isConcealed) && (isTsumo)) {
            yakuCodes[next] = 0x2103;
            next++;
        }
        if (isAllSimples()) {
            yakuCodes[next] = 260;
            next++;
        }
        return next;
    }
    
    private void addBubble(int x, int y, int dir) {
        // dir 0 is the yes bubble and 1 the no bubble; dir also becomes the button id. The box
        // starts 4 px up and left of (x, y).
        String str = (dir == 0) ? "はい" : "いいえ";
        entryX[buttonCount] = x - 4;
        entryY[buttonCount] = y - 4;
        entryLabels[buttonCount] = str;
        entryHints[buttonCount] = null;
        entryWidth[buttonCount] = painter.stringWidth(str)
                + 8 + entryPadding(8);
        entryFontHeight[buttonCount] = painter.getFontSize();
        entryHeight[buttonCount] = entryFontHeight[buttonCount]
                + 4 + entryPadding(4);
        entryIds[buttonCount] = dir;
        // The yellow frame marks yes when yesSelected is true and no when it is false.
        if ((yesSelected && (dir == 0))
                || (!yesSelected && (dir == 1))) {
            drawFilledRect(x - 5, y - 5, entryWidth[buttonCount] + 1,
                    entryHeight[buttonCount] + 1, Color.rgb(0xff, 0xff, 0));
            drawFilledRect(x - 6, y - 6, entryWidth[buttonCount] + 3,
                    entryHeight[buttonCount] + 3, Color.rgb(0xff, 0xff, 0));
        }
        // buttonCount indexes the button arrays and advances only after its slot is filled.
        buttonCount++;
        drawEntryById(dir, (entryIdAt(touchX[0], touchY[0], false) == dir));
    }
    
    private void setupSurface(int width, int height) {
        android.util.Log.i("MyTrace", "createSurface is called!");
        android.util.Log.i("MyTrace", "width = " + width + " height = "
                + height + " Majan43.isAlwaysAd = " + Majan43.isAlwaysAd + " Majan43.isAdNoVisible = " + Majan43.isAdNoVisible);
        float newScale;
        int x;
        int y;
        this.adWidth = 0;
        // These defaults hold in landscape. Portrait overrides adWidth and adHeightBase only when
        // portraitKeyMode or gameOver2 is set. this.adWidth is separate from Majan43.adWidth.
        this.adHeightBase = 128;
        this.leftPanelWidth = 100;
        this.rightPanelWidth = 60;
        String modelName = Build.MODEL;
        // On this model the passed size is replaced by the size kept from the last layout.
        if (modelName.indexOf("Kindle Fire") >= 0) {
            width = (int) screenWidth;
            height = (int) screenHeight;
        }
        // The swap forces a portrait layout while portraitLayout is set and a landscape layout
        // otherwise, whatever the surface reports.
        if ((portraitLayout && (width > height)) || ((!portraitLayout) && (width < height))) {
            int temp = width;
            width = height;
            height = temp;
        }
        if (width < height) {
            int aspect = height * 100 / width;
            int y2;
            if ((Majan43.isAlwaysAd) && ((displayOptions & 0x10) == 0)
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
                newScale = (float) width / 240.0F;
                boolean wideSet = (displayOptions & 0x10) != 0 || Majan43.isAdNoVisible;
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
                newScale = (float) fitWidth / 240.0F;
            }
            // Adding y2 back undoes whichever subtraction set it: the ad strip in the ad branch,
            // the top gap in the centring branch. The back buffer therefore always spans the full
            // portrait height, and only offsetY moves.
            height = height + y2;
            if (portraitKeyMode) {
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
            screenOffsetX = 0;
            screenOffsetY = this.adWidth;
            boardWidth = 240;
        } else {
            if (modelName.indexOf("Kindle Fire") >= 0) {
                height = height - 20;
            }
            // The landscape board is 400x240. At 1920x1080, fitWidth is 1800, x is 60 and the
            // scale is 4.5.
            int fitWidth = height * 400 / 240;
            if (fitWidth <= width) {
                newScale = (float) height / 240.0F;
                x = (width - fitWidth) / 2;
                y = 0;
            } else {
                int fitHeight = width * 240 / 400;
                y = (height - fitHeight) / 2;
                x = 0;
                newScale = (float) fitHeight / 240.0F;
            }
            screenOffsetX = 100;
            screenOffsetY = 0;
            boardWidth = 400;
        }
        android.util.Log.i("MyTrace", "Majan43.adWidth = " + Majan43.adWidth
                + " Majan43.adHeight = " + Majan43.adHeight);
        android.util.Log.i("MyTrace", "x = " + x + " y = " + y + " width = "
                + width + " height = " + height);
        offsetX = x;
        offsetY = y;
        scale = newScale;
        screenWidth = width;
        screenHeight = height;
        // painter is static, so every instance draws through the canvas created last.
        this.backBuffer = null;
        this.graphics = null;
        painter = null;
        this.backBuffer = GameImage.createImage(width, height);
        this.backBuffer.bitmap.eraseColor(Color.BLACK);
        painter = new GameCanvas(this.backBuffer, this.surfaceHolder
                );
        this.graphics = painter;
        painter.setViewport(offsetX, offsetY, screenOffsetX, screenOffsetY,
                scale);
        android.util.Log.i("MyTrace", "andOrigX = " + offsetX + " andOrigY = " +
                offsetY + " andScreenX = " + screenOffsetX + " andScreenY = " +
                screenOffsetY);
        // stopRequested is volatile and written last, so a thread that sees it true also sees the
        // new painter, graphics and backBuffer.
        this.stopRequested = true;
    }
    
    private void drawDiscards(int seat) {
        // Only ids 0 to 3 draw a row; any other id draws nothing.
        switch (seat) {
            case 0:
                drawTileRow(discards[0], 82, 148, 4, discardCounts[0]);
                break;
            case 1:
                drawTileRow(discards[1], 166, 124, 8, discardCounts[1]);
                break;
            case 2:
                drawTileRow(discards[2], 146, 59, 6, discardCounts[2]);
                break;
            case 3:
                drawTileRow(discards[3], 57, 86, 7, discardCounts[3]);
                break;
        }
    }
    
    private void drawWrapped(String text, int x, int y, int wrapWidth) {
        drawMultiline(wrapText(text, wrapWidth), x, y);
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
    
    private boolean isTerminalOrHonor(int tile) {
        boolean isTerminal = false;
        // Any bit in 0xF00 makes the value terminal regardless of its number. Otherwise only the
        // numbers 1 and 9 are terminal.
        if ((tile & 0xF00) != 0)
            isTerminal = true;
        else {
            int attr = tile & 0xf;
            isTerminal = ((attr == 1) || (attr == 9));
        }
        return isTerminal;
    }
    
    private void initButtons(int x, int y) {
        int[] offset = buttonOffset(-1, x, y);
        this.bubbleActive = true;
        this.padX = offset[0] + x;
        this.padY = offset[1] + y;
        this.padWidth = scaleByPercent(88);
        this.padHeight = scaleByPercent(88);
        // Mirrors the box on the 240-wide board, so padX 20 becomes 126.
        if (this.portraitLayout && this.buttonsFlipped) {
            this.padX = 240 - (this.padX + 94);
        }
        // The four items form a cross around (x, y): up and down at x+34, left and right at y+34.
        placeLabel(0, 34 + x, y, 20, 38, true, "");
        placeLabel(1, 34 + x, 50 + y, 20, 38, true, "");
        placeLabel(2, x, 34 + y, 38, 26, true, "");
        placeLabel(3, 50 + x, 34 + y, 38, 26, true, "");
    }

	private static final int STATE_TITLE=0;
	private static final int STATE_BEST_SCORES=3;
	private static final int STATE_Y_N=-10399;
	private static final int STATE_T_N=-10398;

	private static final int HAND_TILE_COLS=10;


	private void loadOrInitSaveData(boolean force)
	{
		int	i;

		loadGameData();

		// A full reset runs when saveInitFlag is not 1 or when b forces it. The file is cleared
		// and reloaded before defaults are set, so those defaults are what saveGame writes.
		if((saveInitFlag!=1)||(force))
		{
			clearStorageFile(0,28000,0);
			loadGameData();

			musicVolume=3;
			cpuSpeed=3;

			currentMoney=50000;
			highestMoney=50000;

			statistics[7]=25000;
			statistics[8]=25000;

			saveGame();
			// Setting scoreInitFlag to -1 makes the next block run after every full reset.
			scoreInitFlag=-1;
		}

		if(scoreInitFlag!=1)
		{
			rankingTopScores[0]=25000;
			rankingTopScores[1]=50000;
			for(i=0;i<HAND_TILE_COLS;i++)
			{
				rankingScores[0][i]=25000;
				rankingScores[1][i]=50000;
			}
			saveGame();
		}

		if(bestScoreInitFlag!=1)
		{
			if(bestScoreInitFlag==1){
				highestMoney=0;
			}
			saveGame();
		}

		if(resumeInitFlag!=1)
		{
			hasSavedGame=false;
			saveGame();
		}
	}

	private void addChoice(int x, int y, int w, int h, int idx)
	{
		String s;

		// Only idx 0 gets the first label; every other idx gets the second.
		s=(idx==0)?("\u306f\u3044"):("\u3044\u3044\u3048");
		// buttonCount is the next free slot in the parallel button arrays. The hit area is inset 2
		// px per side; x=10, w=40 gives a hit rect from 12 with width 36.
		entryX[buttonCount]=x+2;
		entryY[buttonCount]=y+2;
		entryLabels[buttonCount]=s;
		entryHints[buttonCount]=null;
		entryWidth[buttonCount]=w-4;
		entryFontHeight[buttonCount]=painter.getFontSize();
		entryHeight[buttonCount]=h-4;
		entryIds[buttonCount]=idx;

		// When yesSelected is set, choice 0 gets the yellow frame; otherwise choice 1 does.
		if(((yesSelected)&&(idx==0))
		|| ((!yesSelected)&&(idx==1)))
		{
			drawFilledRect(x+1,y+1,entryWidth[buttonCount]+1,entryHeight[buttonCount]+1,Color.rgb(255,255,0));
			drawFilledRect(x,y,entryWidth[buttonCount]+3,entryHeight[buttonCount]+3,Color.rgb(255,255,0));
		}

		buttonCount++;

		// The choice is drawn pressed when the hit test at touchX[0], touchY[0] returns this
		// idx.
		drawEntryById(idx,(entryIdAt(touchX[0],touchY[0],false)==idx));
	}

	private void drawDialog()
	{
		int	w,x,y;

		w=92;
		// The box is placed from handSizes[0] and clamped to x=4. For example, 10 gives
		// 9*16-70=74, and 5 gives -6, which becomes 4.
		x=(handSizes[0]-1)*16-70;
		if(x<4){
			x=4;
		}
		if(selectedCommand!=0)
		{
			commandBoxShown=true;
			drawGradientPanel(x,176,w,28);
			y=0;
			// Selects a 20 px row of stringImage. Values 6 and 7 map to rows 6 and 5; any unlisted
			// value uses row 0.
			switch(selectedCommand)
			{
				case 0x02:y=1;break;
				case 0x03:y=2;break;
				case 0x04:y=3;break;
				case 0x05:y=4;break;
				case 0x06:y=6;break;
				case 0x07:y=5;break;
			}

			graphics.drawRegion(stringImage,x+20,180,0,y*20,60,20);

			graphics.drawRegion(majanSprites,x+6,184,0,10,8,12);
		}
		else{
			// Once selectedCommand returns to 0, the board is redrawn a single time to erase the
			// box.
			if(commandBoxShown)
			{
				drawBoardAll();
				commandBoxShown=false;
			}
		}
	}

	private void drawRulesPage()
	{
		clearScreen();

		// The title shows helpPage out of helpPageCount. The flag is true only when there is more than
		// one page.
		drawHighlightLine("\u904a\u3073\u65b9 "+helpPage+"/"+helpPageCount,12,(helpPageCount>1));

		String s=null;

		s="";
		// A helpPage outside 1 to 6 leaves the body empty.
		switch(helpPage)
		{
			case 1:
			{
				s+="\u25a0\u5b9f\u62264\u4eba\u6253\u3061\u9ebb\u96c0\u306b\u3064\u3044\u3066\n";
				s+="\u5b9f\u62264\u4eba\u6253\u3061\u9ebb\u96c0\u306f\u3001CPU\u304c\u305d\u3053\u305d\u3053\u5f37\u304f\u4eba\u9593\u306b\u8fd1\u3044\u8003\u3048\u3092\u3059\u308b\u305f\u3081\u3001\u3088\u308a\u5b9f\u6226\u306b\u8fd1\u3044\u5f62\u306e\u9ebb\u96c0\u304c\u697d\u3057\u3081\u307e\u3059\u3002\n\n";
				s+="\u5b9f\u6226\u306b\u8fd1\u3044\u9ebb\u96c0\u3092\u697d\u3057\u3080\u305f\u3081\u3001CPU\u306e\u624b\u51fa\u3057\u724c\u3092\u8868\u793a\u3057\u305f\u308a\u3001\u6d41\u5c40\u3067\u4e0d\u8074\u724c\u6642\u306b\u3082\u724c\u3092\u958b\u304f\u3053\u3068\u304c\u53ef\u80fd\u3067\u3059\u3002\n\n";
			}
			break;
			case 2:
			{
				s+="\u25a0\u6240\u6301\u91d1\u306b\u3064\u3044\u3066\n";
				s+="\u3053\u306e\u30b2\u30fc\u30e0\u3067\u306f\u6240\u6301\u91d1\u306e\u6982\u5ff5\u304c\u3042\u308a\u307e\u3059\u3002\n\n";
				s+="\u6240\u6301\u91d1\u306f\u3001\u6700\u521d5\u4e07\u5186\u6301\u3063\u3066\u304a\u308a\u3001\u534a\u8358\u53c2\u52a0\u306b3\u4e07\u5186\uff0b\u624b\u6570\u6599\u304c\u5fc5\u8981\u3068\u306a\u308a\u307e\u3059\u3002\n\n";
				s+="\u534a\u8358\u7d42\u4e86\u5f8c\u306b\u30011\u70b91\u5186\u3068\u3057\u3066\u8cde\u91d1\u3092\u7372\u5f97\u3067\u304d\u307e\u3059\u3002\n\n";
				s+="\u534a\u8358\u306e\u53c2\u52a0\u306b\u5fc5\u8981\u306a\u624b\u6570\u6599\u306f\u3001\u6240\u6301\u91d1\u306b\u6bd4\u4f8b\u3059\u308b\u305f\u3081\u3001\u3042\u308b\u4e00\u5b9a\u4ee5\u4e0a\u306e\u6240\u6301\u91d1\u3092\u7dad\u6301\u3059\u308b\u306e\u306f\u304b\u306a\u308a\u96e3\u3057\u3044\u3067\u3059(\u30c8\u30c3\u30d7\u3092\u53d6\u308b\u3060\u3051\u3067\u306a\u304f\u3001\u5927\u52dd\u304c\u5fc5\u8981\u3068\u306a\u308b)\u3002\n\n";
			}
			break;
			case 3:
			{
				s+="\u25a0\u3053\u306e\u9ebb\u96c0\u3067\u306e\u30eb\u30fc\u30eb\n";
				s+="\u30fb\u55b0\u3044\u65ad\u3001\u5f8c\u4ed8\u3001\u81ea\u6478\u5e73\u548c\u3042\u308a\u3067\u3059\u3002\n";
				s+="\u30fb25000\u70b9\u6301\u3061\u306e30000\u70b9\u8fd4\u3057\u3067\u3059\u3002\n";
				s+="\u30fb\u30c9\u30e9\u306f\u8868\u793a\u724c\u306e\u6b21\u724c\u3067\u3059\u3002\n";
				s+="\u30fb\u88cf\u30c9\u30e9\u3042\u308a\u3001\u69d3\u30c9\u30e9\u3042\u308a\u3001\u69d3\u88cf\u306a\u3057\u3067\u3059\u3002\u30ea\u30fc\u30c1\u304b\u3051\u306a\u304f\u3066\u3082\u548c\u4e86\u308a\u753b\u9762\u3067\u88cf\u30c9\u30e9\u306f\u8868\u793a\u3055\u308c\u307e\u3059\u304c\u3001\u306e\u308a\u307e\u305b\u3093\u3002\n";
				s+="\u30fb\u6771\u5834\u306f\u89aa\u4e0d\u8074\u306f\u89aa\u6d41\u308c\u3001\u5357\u5834\u306f\u9023\u8358\u3067\u3059\u3002\n";
				s+="\u30fb\u4e8c\u98dc\u7e1b\u308a\u3001\u4e5d\u7a2e\u4e5d\u724c\u3001\u6d41\u3057\u6e80\u8cab\u3001\u5341\u4e09\u4e0d\u5854\u3001\u516b\u9023\u8358\u3001\u8cac\u4efb\u6255\u3044\u306f\u306a\u3057\u3001\u5927\u8eca\u8f2a\u3001\u767c\u7121\u3057\u7dd1\u4e00\u8272\u306f\u3042\u308a\u3067\u3059\u3002\n";
				s+="\u30fb\u4e09\u9023\u523b\u3001\u56db\u9023\u523b\u306f\u306a\u3057\u3067\u3059\u3002\n";
				s+="\u30fb\u5f62\u5f0f\u8074\u724c\u3042\u308a\u3001\u632f\u8074\u30ea\u30fc\u30c1\u53ef\u80fd\u3067\u3059\u3002\n";
			}
			break;
			case 4:
			{
				s+="\u30fb\u56db\u6697\u523b\u5358\u9a0e\u3001\u56fd\u58eb\u7121\u53cc13\u9762\u3001\u4e5d\u9023\u5b9d\u706f9\u9762\u5f85\u3061\u3001\u5927\u56db\u559c\u306f\u30c0\u30d6\u30eb\u5f79\u6e80\u3067\u3059\u3002\n";
				s+="\u30fb\u55b0\u3044\u66ff\u3048\u53ef\u80fd\u3001\u30ea\u30fc\u30c1\u306e\u4e00\u767a\u306f\u9cf4\u304b\u308c\u305f\u6642\u70b9\u3067\u306a\u304f\u306a\u308a\u307e\u3059\u3002\n";
				s+="\u30fb\u5834\u306e\u30ea\u30fc\u30c1\u68d2\u306f\u3001\u30ea\u30fc\u30c1\u3092\u304b\u3051\u3066\u548c\u4e86\u3063\u305f\u5834\u5408\u306e\u307f\u3082\u3089\u3048\u307e\u3059\u3002\u305f\u3060\u3057\u3001\u534a\u8358\u6700\u7d42\u5c40\u306e\u5834\u5408\u306f\u3001\u304b\u3051\u306a\u304f\u3066\u3082\u3082\u3089\u3048\u307e\u3059\u3002\n";
				s+="\u30fb\u897f\u5165\u306f\u306a\u3057\u3067\u3059\u3002\n";
				s+="\u30fb\u30c0\u30d6\u30ed\u30f3\u306f\u306a\u3057\u3001\u8fd1\u3044\u65b9\u306e\u3042\u304c\u308a\u306b\u306a\u308a\u307e\u3059\u3002\n";
				s+="\u30fb\u56db\u4eba\u30ea\u30fc\u30c1\u3001\u56db\u98a8\u5b50\u9023\u6253\u3001\u56db\u69d3\u3001\u30c8\u30ea\u30d7\u30eb\u30ed\u30f3\u306f\u5834\u6d41\u308c(\u3084\u308a\u306a\u304a\u3057)\u3067\u3059\u3002\n";
			}
			break;
			case 5:
			{
				s+="\u25a0\u305d\u306e\u4ed6\n";

				s+="\u25cfCPU\u306e\u601d\u8003\n";
				s+="CPU\u306f\u4e00\u822c\u306b\u77e5\u3089\u308c\u3066\u3044\u308b\u9ebb\u96c0\u306e\u6226\u8853\u3001\u4f8b\u3048\u3070\u7b4b\u3084\u30ef\u30f3\u30c1\u30e3\u30f3\u30b9\u3001\u624b\u51fa\u3057\u3068\u30c4\u30e2\u5207\u308a\u306a\u3069\u306f\u3001\u307b\u307c\u5168\u3066\u77e5\u3063\u3066\u3044\u307e\u3059(\u4f7f\u3044\u3053\u306a\u3057\u307e\u3059)\u3002\n\n";
				s+="\u25cf\u5404\u7a2e\u30c7\u30fc\u30bf\n";
				s+="\u5404\u7a2e\u30c7\u30fc\u30bf\u3088\u308a\u69d8\u3005\u306a\u30c7\u30fc\u30bf\u3092\u78ba\u8a8d\u3067\u304d\u307e\u3059\u3002\n\n";
				s+="\u25cf\u66f2\u306b\u95a2\u3057\u3066\n";
				s+="\u9234\u6728\u4e00\u90ce\u69d8\u4f5c\u6210\u306e\u697d\u66f2\u3092\u4f7f\u7528\u3057\u3066\u304a\u308a\u307e\u3059\u3002\n\n";
			}
			break;
			case 6:
			{
				s+="\u25a0\u9ebb\u96c0\u30b7\u30ea\u30fc\u30ba\u3064\u3044\u3066\n";
				s+="Acme\u30b2\u30fc\u30e0\u3067\u306f\u3001\u724c\u4ea4\u63db\u6a5f\u80fd\u3084\u5238\u6a5f\u80fd\u304c\u3042\u308a\u548c\u4e86\u308a\u3084\u3059\u3044\u9ebb\u96c0\u3082\u591a\u304f\u516c\u958b\u3057\u3066\u3044\u307e\u3059\u3002\n\n";
				s+="\u8208\u5473\u306e\u3042\u308b\u65b9\u306f\u3001\u30a2\u30af\u30bb\u30b9\u30ad\u30fc\u3067\u30a2\u30af\u30bb\u30b9\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\n";
			}
			break;
		}

		drawWrappedCentered(s,36,Color.rgb(255,255,255),216);

		return;
	}

	private void drawWrappedColored(String s, int x, int y, int color, int wrapWidth)
	{
		graphics.setColor(color);
		drawWrapped(s,x,y,wrapWidth);
	}

	private String getSideLabel()
	{
		// Bit 4 of displayOptions chooses between the two labels.
		return ((displayOptions&4)!=0)?("\u4e0b\u5074"):("\u4e0a\u5074");
	}

	private String getColorName()
	{
		String s;

		// Any colorIndex other than 1 to 3 uses the default name.
		switch(colorIndex)
		{
			case 1:s="\u3000\u9752";break;
			case 2:s="\u3000\u8d64";break;
			case 3:s="\u3000\u7070";break;
			default:
				s="\u3000\u7dd1";
				break;
		}
		return	s;
	}

	private boolean hasTileAt(int tile, int index)
	{
		// True if countSameTiles reports t for turnSeat, or if slot n of that seat's hands
		// row holds t.
		return ((countSameTiles(tile,turnSeat)>0)||(hands[turnSeat][index]==tile));
	}

	// Breaks s into lines no wider than w, keeping trailing punctuation and short numbers together.
	private String wrapText(String s, int w)
	{
		int	i,n,lineStart,lineEnd;
		int				newlineAt;
		char			c,cc;

		String	wrapped="";

		i=0;
		lineStart=0;
		while(i<s.length())
		{
			// A space at the start of a line is dropped by advancing both cursors.
			if(s.charAt(lineStart)==' '){
				lineStart++;i++;
			}

			lineEnd=s.indexOf('\n',lineStart);
			// A segment up to the next newline is kept whole only if it fits in w. Otherwise it is
			// cut by width. newlineAt holds the newline index, or -1 for a width cut.
			if((lineEnd==-1)||(graphics.stringWidth(s.substring(lineStart,lineEnd))>w))
			{
				// no newline that fits: cut before the first character that overflows w
				for(;i<s.length();i++)
				{
					if(graphics.stringWidth(s.substring(lineStart,i+1))>w){
						break;
					}
				}
				lineEnd=i;
				newlineAt=-1;
			}
			else{
				newlineAt=lineEnd;
			}

			// When the rest of s fits, lineEnd equals s.length() and there is no break character to
			// adjust.
			if(lineEnd<s.length())
			{
				c=s.charAt(lineEnd);
				switch(c)
				{
					// The halfwidth voiced marks, the ideographic comma and full stop, the
					// fullwidth question and exclamation marks and the ellipsis are kept on the
					// current line even past w, so no line starts with one.
					case 0xff9e:
					case 0xff9f:
					case 0x3001:
					case 0x3002:
					case 0xff1f:
					case 0xff01:
					case 0x2026:lineEnd++;break;
					default:
						// move up to five digits of a number onto the next line
						if(Character.isDigit(c))
						{
							// Steps lineEnd back over at most five digits before the break, so a number
							// cut by the width limit moves whole onto the next line. For example,
							// "...123456" overflowing at '6' ends the line before '2'.
							for(n=5;;n--)
							{
								cc=s.charAt(lineEnd-1);
								if((n==0)||(!Character.isDigit(cc)))break;
								lineEnd--;
							}
						}
						break;
				}
			}

			wrapped+=s.substring(lineStart,lineEnd);

			// For a real newline break, skip the '\n' itself so the next line starts after it.
			if(newlineAt!=-1)lineEnd++;

			if(newlineAt==-1){
				wrapped+="\n";
				// A width cut that lands exactly on a newline consumes it, so no empty line
				// follows.
				if((lineEnd<s.length())&&(s.charAt(lineEnd)=='\n')){
					lineStart=lineEnd+1;
					i=lineEnd+1;
					continue;
				}
			}
			else
			{
				wrapped+="\n";
			}

			lineStart=lineEnd;
			i=lineEnd;
		}

		// Every line in the result, including the last, ends with "\n".
		return	wrapped;
	}

	private void updateKeyLabels(String s0, String s1, String s2, String s3)
	{
		if((finished4)&&((portraitKeyMode)||(gameOver2)))
		{
			return;
		}

		if(gameState==-4)
		{
			return;
		}

		// In a menu with bit 2 of displayOptions set, only the four listed states may change the
		// labels.
		if((!portraitKeyMode)&&(portraitLayout)&&((displayOptions&2)!=0)&&(gameState!=STATE_Y_N)&&(gameState!=STATE_T_N)&&(gameState!=STATE_TITLE)&&(gameState!=STATE_BEST_SCORES))
		{
			return;
		}

		label7Dirty=(setLabelText(7,s0));
		label8Dirty=(setLabelText(8,s1));
		label9Dirty=(setLabelText(9,s2));
		revealNoten=(setLabelText(10,s3));
		// All four labels are updated before any pending draw is flushed.
		flushButtonRedraws();
	}

	private void drawBox(int x, int y, int w, int h, int i)
	{
		drawMarker(x,y,w,h,i,0);
	}

	private static final int xSize = 240;

	private static final int BUTTON_HEIGHT = 29;
	private static final int BUTTON_WIDTH = 46;



	private void drawScoreBoard() {
		
		restoreBackground(0, 0, 240, 240);
		
		drawGradientPanel(3, 3, 234, 234);
		
		int i;
		int yakuCode;
		int k;
		graphics.setColor(Color.rgb(255, 255, 255));
		graphics.drawLine(2, 132, xSize - 3, 132);
		int h = 0; 
		drawCenteredWithColor("和了役一覧", 10, Color.rgb(175, 255, 255));
		
		boolean hasYakuman = false; 
		for (i = 0; i < 14; i++) {
			yakuCode = winYaku[i];
			
			// A zero entry ends the list, so at most 14 entries are drawn.
			if (yakuCode == 0) break;
			// Rows step 15 px from y=30 and repeat every five entries. The first five go at x=12
			// and the rest at x=140.
			k = (i % 5) * 15 + 30;
			if (i >= 5) {
				h = 140;
			} else {
				h = 12;
			}
			
			// yakuman entries show their multiplier instead of a han count
			if ((yakuCode & 0x00f00) == 0x00a00 || (yakuCode & 0x00f00) == 0x00b00) {
				drawLabel(yakuName(yakuCode), 40, k, Color.rgb(255, 255, 255));
				drawLabel(((winYakuHan[i] == 1) ? "役満" : "二倍役満"), 140, k, Color.rgb(255, 255, 255));
				hasYakuman = true;
			} else {
				drawLabel(yakuName(yakuCode), h, k, Color.rgb(255, 255, 255));
				String str = winYakuHan[i] + "飜";
				h += 72;
				drawLabel(str, h, k, Color.rgb(255, 255, 255));
			
			}
			
			// Tallying runs only while computerWon is false.
			if (!computerWon) {
				countEvent(i);
			}
		}
		if (!computerWon)
			tallyRank();
		String scoreText;
		int color;
		if (hasYakuman) {
			
			// The multiplier is bestHan/13, so 26 shows "2倍役満". Exactly 13 shows plain "役満".
			if (this.bestHan > 13) {
				
				scoreText = (((this.bestHan / 13) + "倍役満 ") + this.winPoints + "点");
				color = Color.rgb(106, 255, 143);
			} else {
				
				scoreText = ("役満 " + this.winPoints + "点");
				color = Color.rgb(106, 255, 143);
			}
		} else {
			int fuValue = this.bestFu;
			// Fu and han are shown only below the limit. 4 han needs under 40 fu and 3 han under
			// 70 fu. For example, 4 han 30 fu shows "30符 4飜", while 4 han 40 fu falls through to
			// "満貫".
			if (this.bestHan < 5 && (this.bestHan != 4 || fuValue < 40) && (this.bestHan != 3 || fuValue < 70)) {
				scoreText = (fuValue + "符 " + this.bestHan + "飜  ");
			} else {
				scoreText = (this.bestHan+ "飜 ");
				if (this.bestHan >= 26) {
					scoreText += "二倍数え役満 ";
				} else if (this.bestHan >= 13) {
					scoreText += "数え役満 ";
				} else if (this.bestHan >= 11) {
					scoreText += "三倍満 ";
				} else if (this.bestHan >= 8) {
					scoreText += "倍満 ";
				} else if (this.bestHan >= 6) {
					scoreText += "跳満 ";
				} else {
					scoreText += "満貫 ";
				}
			}
			scoreText += this.winPoints + "点";
			color = Color.rgb(170, 255, 170);
		}
		
		drawCenteredWithColor(scoreText, 112, color);
		
		String winnerText = "";
		// A seatWindOf outside these four values draws no winner label.
		switch (seatWindOf(this.turnSeat)) {
		
		case 0x030a:
			
			winnerText = "東家の和了";
			
			drawCenteredWithColor(winnerText, 138, Color.rgb(255, 255, 170));
			break;
		case 0x040b:
			
			winnerText = "南家の和了";
			
			drawCenteredWithColor(winnerText, 138, Color.rgb(255, 255, 170));
			break;
		
		case 0x050c:
			
			winnerText = ("西家の和了");
			
			drawCenteredWithColor(winnerText, 138, Color.rgb(255, 255, 170));
			break;
		case 0x060d:
			
			winnerText = "北家の和了";
			drawCenteredWithColor(winnerText, 138, Color.rgb(255, 255, 170));
			break;
			
		}
		drawRoundLabel(10, 138);
		int payerPhrase;
		int winnerPhrase;
		// From 36000 (0x8CA0) points upward, phrase sets 3 and 2 are used instead of 1 and 0.
		if (this.winPoints >= 0x8CA0) {
			payerPhrase = 3;
			winnerPhrase = 2;
		} else {
			payerPhrase=1;
			winnerPhrase = 0;
		}                                                                                         
		if (isTsumo) {
			if (this.turnSeat == currentDealer) {
				// Tsumo by the dealer: each of the three others pays a third, rounded up to 100.
				// For example, 11600/3 = 3866 becomes 3900, and the winner gets 11700 plus 300 per
				// honbaCount.
				int amount =this.winPoints/3;
				if (amount % 100 != 0) {
					amount += 100 - (amount % 100);
				}
				int winnerGain = amount*3+honbaCount*3*100;
				for (int p = 0; p < 4; p++) {
					if (p == this.turnSeat) {
						scoreDeltas[p] = winnerGain;
						seatMessages[p] = pickPhrase(p, winnerPhrase);
						
					} else {
						scoreDeltas[p] = -amount-(honbaCount*100);
						seatMessages[p] = pickPhrase(p, payerPhrase);
						
					}
				}
			} else {
				// Non-dealer tsumo: the base is a quarter, rounded up to 100. The dealer pays
				// twice that and the others pay once, so the winner gets amount*4. For example,
				// 3900/4 = 975 becomes 1000, the dealer pays 2000, and the winner gets 4000.
				int amount =this.winPoints/4;
				if (amount % 100 != 0) {
					amount += 100 - (amount % 100);
				}
				int winnerGain = amount*4+honbaCount*3*100;
				for (int p = 0; p < 4; p++) {
					if (p == this.turnSeat) {
						scoreDeltas[p] = winnerGain;
						seatMessages[p] = pickPhrase(p, winnerPhrase);
						
					} else if (p == currentDealer){
						scoreDeltas[p] = -amount*2-(honbaCount*100);
						seatMessages[p] = pickPhrase(p, payerPhrase);
					} else {
						scoreDeltas[p] = -amount-(honbaCount*100);
						seatMessages[p] = pickPhrase(p, payerPhrase);
					}
				}
			}
		} else {
			// Ron: only the winner and discardingPlayer change. The 300 per honbaCount moves from the
			// discarder to the winner.
			scoreDeltas[this.turnSeat] = this.winPoints+(honbaCount*300);
			scoreDeltas[this.discardingPlayer] = -this.winPoints-(honbaCount*300);
			seatMessages[this.turnSeat] = pickPhrase(this.turnSeat, winnerPhrase);
			seatMessages[this.discardingPlayer] = pickPhrase(this.discardingPlayer, payerPhrase);
		}
		
		this.clearRiichiSticks = false;
		this.nonDealerWon = false;
		this.dealerRotates = false;
		// Both bonuses add riichiSticks*1000. This one goes to the winner when riichiStates is
		// positive, and the one below applies only to a non-dealer winner with roundIndex of at
		// least 7 (the last hand) who has not taken them here: the sticks are taken once.
		if (riichiStates[this.turnSeat] > 0) {
			scoreDeltas[this.turnSeat] += riichiSticks*10*100;
			
			this.clearRiichiSticks = true;
		}
		
		if (this.currentDealer == this.turnSeat) {
			this.addHonba = true;
		} else {
			this.nonDealerWon = true;
			this.addHonba = false;
			this.dealerRotates = true;
		}
		
		if (this.dealerRotates && this.roundIndex >= 7 && !this.clearRiichiSticks) {
			scores[this.turnSeat]	+= riichiSticks*10*100;
			
			this.clearRiichiSticks = true;
		}
		
		drawLabel("ドラ", 11, 183, Color.rgb(255, 255, 255));
		drawTileRow(deadWall, 3 * 13, 178, 5, this.indicatorCount);
		drawLabel((isTsumo ? "ツモ" :  "ロン"), 184, 183, Color.rgb(255, 255, 255));
		// The winner's last hand tile is drawn as the winning tile, so handSizes for that seat
		// must be at least 1.
		drawTile(hands[this.turnSeat][handSizes[this.turnSeat] -1], 212, 178, 5, false, false);

		drawHand(0, hands[this.turnSeat]);
	}
	
	/**
	 * Every path runs between beginDraw and endDraw. The branch order sets priority: tenKeyMode
	 * first, then portraitKeyMode, then autoStart, then !portraitLayout, then the in-menu layout.
	 */
	private void drawFrame() {
		painter.beginDraw();
		this.bubbleActive = false;
		swapLastButtons = true;
		
		if (tenKeyMode) {
			placeLabel(5, 8, 248, -1, -1, false, "");
			placeLabel(6, 168, 248, -1, -1, false, "");
			if (!Majan43.fixedOrientation) {
				if (getRotateLabel(orientation) != null) {
					placeLabel(20, 8, 292, BUTTON_WIDTH, BUTTON_HEIGHT, false, getRotateLabel(orientation));
					placeLabel(18, 186, 292, BUTTON_WIDTH, BUTTON_HEIGHT, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");

				}
			}
			placeLabel(7, 74, 251, -1, -1, false, "");
			placeLabel(8, 120, 251, -1, -1, false, "");
			placeLabel(9, 74, 292, -1, -1, false, "");
			placeLabel(10, 120, 292, -1, -1, false, "");
			painter.drawRegion(background,0, 240, 0, 0, 240, 128);

		} else if (portraitKeyMode) {
			placeLabel(7, 4, 6, -1, -1, false, "");
			placeLabel(8, 54, 6, -1, -1, false, "");
			placeLabel(9, 4, 44, -1, -1, false, "");
			placeLabel(10, 54, 44, -1, -1, false, "");
			placeLabel(14, 8, 46, BUTTON_WIDTH, BUTTON_HEIGHT, false, flipButtonLabel());
			placeLabel(20, 62, 46, BUTTON_WIDTH, BUTTON_HEIGHT, false, getRotateLabel(orientation));

			if (menuVisible) {
				placeLabel(5, 190, 6, -1, -1, false, "");
				placeLabel(6, 190, 44, -1, -1, false, "");
			} else {
				placeLabel(15, 64, 248 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
							flipButtonLabel());
				placeLabel(13, 186, 42, -1, -1, true, " Moco\nゲーム");
				
				placeLabel(5, 8, 246 + adWidth, -1, -1, false, "");
				placeLabel(6, 186, 246 + adWidth, -1, -1, false, "");
			}
			if (adWidth > 0) {
				painter.drawRegion(background,0, -screenOffsetY, 0, 0, 240, adWidth);
			}
			if (adHeightBase > 0) {
				painter.drawRegion(background,0, 240, 0, 0, 240, adHeightBase);
			}

		} else if (autoStart) {
			
			placeLabel(5, 2, adWidth - 44, -1, -1, false, "");
			placeLabel(8, 50, adWidth - 44, -1, -1, false, "");
			placeLabel(9, 98, adWidth - 44, -1, -1, false, "");
			placeLabel(10, 146, adWidth - 44, -1, -1, false, "");
			placeLabel(6, 194, adWidth - 44, -1, -1, false, "");
			if (adWidth > 0) {
				painter.drawRegion(background,0, -screenOffsetY, 0, 0, 240, adWidth);
			}
			if (adHeightBase > 0) {
				painter.drawRegion(background,0, 240, 0, 0, 240, adHeightBase);
			}

		} else if (!portraitLayout) {
			initButtons(4, 132);
			placeLabel(20, 27, 80 + 10, BUTTON_WIDTH, BUTTON_HEIGHT, false,
						getRotateLabel(orientation));
			placeLabel(7, 4, 28, -1, -1, false, "");
			placeLabel(8, 52, 28, -1, -1, false, "");
			placeLabel(9, 4, 66, -1, -1, false, "");
			placeLabel(10, 52, 66, -1, -1, false, "");
			if (this.isMocoMode) {
				placeLabel(5, 348, 104, -1, -1, false, "");
				placeLabel(6, 398, 104, -1, -1, false, "");
				placeLabel(4, 372, 164, -1, -1, true, "");
				placeLabel(13, 370, 18, -1, -1, true, " Moco\nゲーム");
			} else {
				placeLabel(5, 348, 54, -1, -1, false, "");
				placeLabel(6, 348, 104, -1, -1, false, "");
				placeLabel(4, 348, 164, -1, -1, true, "");
			}
			
			placeLabel(11, 9, 164, -1, -1, false, ""); 
			
			placeLabel(12, this.isMocoMode ? 398 : 348, 164, -1, -1, false, ""); 

			// The left panel is shifted left by screenOffsetX, and the right panel starts at x=240.
			painter.drawRegion(leftPanel, 0 - screenOffsetX, 0, 0, 0, leftPanelWidth, 240);
			painter.drawRegion(rightPanel, 240, 0, 0, 0, rightPanelWidth, 240);
		} else {
			placeLabel(0, 56, 248 + adWidth, -1, -1, true, "");
			placeLabel(1, 56, 328 + adWidth, -1, -1, true, "");
			placeLabel(2, 4, 288 + adWidth, -1, -1, true, "");
			placeLabel(3, 108, 288 + adWidth, -1, -1, true, "");
			placeLabel(4, 56, 288 + adWidth, -1, -1, true, "");

			placeLabel(20, 4 + 1, 328 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
						getRotateLabel(orientation));
			placeLabel(16, 108 + 1, 328 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
						flipButtonLabel());
			if (hasNoKeypad()) {
				placeLabel(19, 108 + 1, 248 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
							"ボタン\n 配置");
			}
			if (keypadModeAvailable) {
				placeLabel(18, 108 + 1, 248 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
							"10キー\n操作へ");
			}
			if (this.isMocoMode && (displayOptions & 4) == 0) {
				placeLabel(7, 4, 6, -1, -1, false, "");
				placeLabel(8, 54, 6, -1, -1, false, "");
				placeLabel(9, 4, 44, -1, -1, false, "");
				placeLabel(10, 54, 44, -1, -1, false, "");
				placeLabel(14, 8, 8, BUTTON_WIDTH, BUTTON_HEIGHT, false, flipButtonLabel());
				placeLabel(13, 186, 42, -1, -1, true, " Moco\nゲーム");

			} else {
				placeLabel(7, 4, 248 + adWidth, -1, -1, false, "");
				placeLabel(8, 108, 248 + adWidth, -1, -1, false, "");
				placeLabel(9, 4, 328 + adWidth, -1, -1, false, "");
				placeLabel(10, 108, 328 + adWidth, -1, -1, false, "");
				if (this.isMocoMode) {
					placeLabel(13, 186, 42, -1, -1, true, " Moco\nゲーム");
				}
			}
			placeLabel(11, 26, 248 + 36 +  adWidth, -1, -1, false, "");
			placeLabel(12, 108, 248 + 36 + adWidth, -1, -1, false, "");
			placeLabel(5, 172, 248 + 10 + adWidth, -1, -1, false, "");
			placeLabel(6, 172, 248 + 68 + adWidth, -1, -1, false, "");
			// When OPTION_BUTTON_LAYOUT is set, drawButtons is skipped.
			if ((displayOptions & OPTION_BUTTON_LAYOUT) == 0) {
				this.drawButtons();
			}
			if (adWidth > 0) {
				painter.drawRegion(background,0, -screenOffsetY, 0, 0, 240, adWidth);
			}
			
			if (adHeightBase > 0) {
				painter.drawRegion(background,0, 240, 0, 0, 240, adHeightBase);
			}
		}
		
		flushQueuedDraws();
		
		// These per-frame flags are reset only after the button layout is built.
		greyPanelStyle = true;
		
		this.drawOffer = false;
		this.animating3 = false;
		
		this.quitPending = false;
		
		this.chankanFlag = false;
		this.hintGameState = -1;
		
		this.finished4 = false;
		
		this.hintShown = false;
		drawSlotPair(0, false);
		drawSlotPair(1, false);
		drawSlotPair(2, false);
		drawSlotPair(3, false);
		drawSlotPair(4, false);
		
		// findIndex returns -1 when slot 13 is absent, so it is checked before buttonEnabled is
		// indexed.
		if (findIndex(13) != -1) {
			if (this.buttonEnabled[findIndex(13)]) {
				drawSlotPair(13, false);
			}
			
		}
		hitTest(-1, -1, 0);
		
		painter.requestUpdate(3);
		
		painter.endDraw();
	}

	/**
	 * x is the right edge: the text ends at x.
	 */
	private void drawTextEndingAt(String text, int right, int y) {
		drawMultiline(text, right - graphics.stringWidth(text), y);
	}
	
	private String getToggleLabel() {
		// Bit 2 of displayOptions selects "しない".
		if ((displayOptions & 2) != 0) {
			return "しない";
		} else {
			return "する";
		}
	}
	
	private String getRotateLabel(int value) {
		String label = null;
		switch (value) {
		case 6:
			label = " 向き\n(自動)";
			break;
			
		case 1:
			label = "向き\n(横)";
			break;
		case 2:
			label = "向き\n(縦)";
			break;
		default:
			label = "画面\n回転";
		}
		return label;

	}
	
	/**
	 * Only tiles whose 0xf00 bits are zero are compared, by their 0xf0 bits. With no such tile,
	 * the method returns true. It reads the 14 slots set by buildWaitPatterns.
	 */
	private boolean isHalfFlush() {
		int tile;
		int suit = -1;
		for (int i = 0; i < 14; i++) {
			tile = (checkedHand[i] & 0xf00);
			
			if (tile == 0) {
				if (suit == -1) {
					suit = (checkedHand[i] & 0xf0);
				} else {
					
					if ((checkedHand[i] & 0xf0) != suit) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Greedy split of the first c tiles, in fixed order: runs, triplets, pairs, two-tile shapes.
	 * calledMask marks indices already taken, so each pass sees only what earlier passes left, and
	 * changing the order changes the result. Indices are bits of an int, so c must stay below 32,
	 * and the copy holds 14.
	 */
	private void buildWaitPatterns(int[] tiles, int c, boolean advanced, boolean skipPairs) {
		int second;
		
		meldMask = 0;
		
		waitMask = 0;
		
		int[] thand = new int[14];
		
		copyTiles(tiles, thand);
		
		checkedHand = thand;
		this.calledMask = 0;
		
		this.waitPatternCount = 0;
		int i;
		int j;
		
		this.meldDataCount = 0;
		// complete runs
		for (i = 0; i < c; i++) {
			if ((this.calledMask & (1 << i)) != 0) {
				continue;
			}
			
			// Only ranks 1 to 7 can start a run, so x+2 stays within 9. Rank 0 is never used in
			// any sequence pass.
			if ((thand[i] & 0xf) == 0 || (thand[i] & 0xf) > 7) {
				continue;
			}
			
			second = findFreeTileAfter(thand[i] + 1, i);
			
			if (second == -1) {
				continue;
			}
			
			j = findFreeTileAfter(thand[i] + 2, second);
			
			if (j == -1) {
				continue;
			}
			
			// meldMask keeps growing across both meld passes, and each found meld is merged into
			// calledMask at once so its tiles are not reused.
			meldMask = (meldMask | (1 << i)) | (1 << second) | (1 << j);
			meldData[meldDataCount++] = 0x00020000 | thand[i];

			this.calledMask |= meldMask;
		}

		// complete triplets
		for (i = 0; i < c; i++) {
			
			if ((this.calledMask & (1 << i)) != 0) {
				continue;
			}
			
			second = findFreeTileAfter(thand[i], i);
			
			if (second == -1) {
				continue;
			}
			
			j = findFreeTileAfter(thand[i], second);
			
			if (j == -1) {
				continue;
			}
			
			meldMask = (meldMask | (1 << i)) | (1 << second) | (1 << j);
			meldData[meldDataCount++] = 0x00010000 | thand[i];
			
			this.calledMask |= meldMask;
		}
		// With skipPairs set, pairs are not taken here, and pair tiles stay free for the two-tile
		// passes below.
		if (!skipPairs) {
			// pairs
			for (i = 0; i < c; i++) {
				if ((this.calledMask & (1 << i)) != 0) {
					continue;
				}
				
				second = findFreeTileAfter(thand[i], i);
				
				if (second != -1) {
					waitMask = waitMask | (1 << i) | (1 << second);
					waitPatterns[waitPatternCount++] = 0x00100000 | thand[i];
					
					// In advanced mode only the first pair is reserved. Further pairs are
					// collected only after the adjacent-pair pass.
					if (advanced) {
						
						this.calledMask = this.calledMask | waitMask;
						
						break;
					}
				}
				this.calledMask = this.calledMask | waitMask;
			}
		}
		
		// adjacent pairs (edge or open waits)
		for (i = 0; i < c; i++) {
			if ((this.calledMask & (1 << i)) != 0) {
				continue;
			}
			if ((thand[i] & 0xf) == 0 || (thand[i] & 0xf) > 8) {
				continue;
			}
			
			second = findFreeTileAfter(thand[i] + 1, i);
			
			if (second == -1) {
				continue;
			}
			
			waitMask = (waitMask | (1 << i)) | (1 << second);
			// Rank 1 or 8 with its neighbour can be finished on one side only, so it is tagged
			// 0x00200000. Other ranks get 0x00800000.
			if ((thand[i] & 0xf) == 1 || (thand[i] & 0xf) == 8) {
				waitPatterns[waitPatternCount++] = 0x00200000 | thand[i];
			} else {
				waitPatterns[waitPatternCount++] = 0x00800000 | thand[i];
			}
			
			this.calledMask |= waitMask;
		}
		
		if (advanced) {
			
			for (i = 0; i < c; i++) {
				if ((this.calledMask & (1 << i)) != 0) {
					continue;
				}
				
				second = findFreeTileAfter(thand[i], i);
				
				if (second == -1) {
					continue;
				}
			
				waitMask = (waitMask | (1 << i)) | (1 << second);
			
				waitPatterns[waitPatternCount++] = 0x00100000 | thand[i];
				
				this.calledMask |= waitMask;
			}
			
		}
		
		// gapped pairs (middle waits)
		for (i = 0; i < c; i++) {
			if ((this.calledMask & (1 << i)) != 0) {
				continue;
			}
			if ((thand[i] & 0xf) == 0 || (thand[i] & 0xf) > 7) {
				continue;
			}
			
			second = findFreeTileAfter(thand[i] + 2, i);
			
			if (second == -1) {
				continue;
			}
		
			waitMask = (waitMask | (1 << i)) | (1 << second);
			waitPatterns[waitPatternCount++] = 0x00400000 | thand[i];
			
			this.calledMask |= waitMask;
		}
		
	}
	/**
	 * The label passes through selectText and then getMenuLabel. A null result means no change at
	 * all.
	 */
	private void setSoftKeyLabel(int key, String label) {
		
		label = selectText(key, label);
		String ilabel = getMenuLabel(key, label); 
		
		if (ilabel == null)	{
			
			return;
		}
		int id;
		switch (key) {
		case 1:
			// Identical text returns early, so label5Dirty and the slot are touched only on a real
			// change.
			if (label1Text.toString().equals(ilabel)) {
				return;
			}
			
			label1Text = new StringBuffer(ilabel);
			this.label5Dirty = true;
			
			id = 5;
			
			if (findIndex(id) >= 0) {
				// An empty label hides slot 5 instead of showing blank text.
				if (!ilabel.equals("")) {
					setButtonEnabled(id, true);
					updateLabelText(id, ilabel);
				} else {
					setButtonEnabled(id, false);
				}
			}
			break;
		case 2:
			// This case works the same way as item 1, but for label2Text, label6Dirty and slot
			// 6. Other item numbers do nothing.
			if (label2Text.toString().equals(ilabel)) {
				return;
			}
			
			label2Text = new StringBuffer(ilabel);
			this.label6Dirty = true;
			
			id = 6;
			if (findIndex(id) >= 0) {
				if (!ilabel.equals("")) {
					setButtonEnabled(id, true);
					updateLabelText(id, ilabel);
				} else {
					setButtonEnabled(id, false);
				}
			}
			break;
		}
	}

	private void drawMarker(int x, int y, int facing, int orient, int xofs, int yofs) {
		boolean activeFlag = (this.markFlag || this.portraitKeyMode || this.autoStart ? true : false);
		// In states -10398, 3 and 9, the arrow is always active.
		if (gameState == -10398 || gameState == 3 || gameState == 9) {
			activeFlag = true;
		}
		// Orientation 0 puts the arrow 20 px left of x, and 1 puts it at x. Other values draw
		// nothing.
		switch (orient) {
		
		case 0:
			
			addArrowItem(x - 20 + xofs, y - 7 + yofs, 3, activeFlag);
			break;
		case 1:
			
			addArrowItem(x + xofs, y - 7 + yofs, 4, activeFlag);

			break;
		
		}
	}
	
	private void drawControlModeNotice() {
		// A zero deadline means no box is shown.
		if (this.deadline == 0)
				return;
		
		// The caller's text size is saved here and restored at the end.
		int savedFontSize = painter.getFontSize();
		
		painter.setFontSize(12);
		
		String label = getControlModeLabel(this.orientationNotice);
		int MSG_BOX_MARGIN = 9;
		int MSG_BOX_HEIGHT = 24;
		int strWidth = maxLineWidth(label);
		
		// The box is the text width plus four margins, centred on 240. For example, text 100 px
		// wide gives a box 136 px wide at x=52, with the text drawn 18 px in.
		strWidth += MSG_BOX_MARGIN*4;
		int startX = (xSize - strWidth) / 2;
		
		int startY = 108;
		
		drawRectOnRenderer(startX, startY, strWidth, MSG_BOX_HEIGHT, Color.rgb(51, 51, 51));
		fillRectOnPainter(startX, startY, strWidth, MSG_BOX_HEIGHT, Color.rgb(255, 255, 0));
		
		drawLabel(label, startX + MSG_BOX_MARGIN *2 , startY + 6, Color.rgb(255, 255, 255));
		
		painter.setFontSize(savedFontSize);
	}

   /**
    * Only the first down event for a pointer is handled; pointerDown stays set until handleTouchUp
    * clears it, so repeated downs are ignored.
    */
   private void handleTouchDown(int rawX, int rawY, int pointer) {
      int x = this.filterTouchX(rawX);
      int y = this.filterTouchY(rawY);
      boolean clamped = this.portraitLayout;
      if (clamped) {
         if (x >= 239) {
            x = 239;
         }

         if (x <= 0) {
            x = 0;
         }
      }

      this.touchX[pointer] = x;
      this.touchY[pointer] = y;
      boolean inside;
      // When x is not clamped (outside menus), any y counts; in menus y must also lie in 0..240.
      if (x >= 0 && x <= 240 && (!clamped || y >= 0 && y <= 240)) {
         inside = true;
      } else {
         inside = false;
      }

      if (!this.pointerDown[pointer]) {
         this.pointerDown[pointer] = true;
         this.touchStartX[pointer] = this.touchX[pointer];
         this.touchDownY[pointer] = this.touchY[pointer];
         this.touchDragged[pointer] = false;
         this.touchStartedInside = false;
         this.busy = false;
         // Only pointer 0 records the drag origin, start time and whether the press began inside
         // the play area.
         if (pointer == 0) {
            this.dragLastX = this.touchX[pointer];
            this.dragLastY = this.touchY[pointer];
            this.lastFrameTime = System.currentTimeMillis();
            this.dragDelta = 0;
            this.dragVelocity = 0;
            this.touchStartedInside = inside;
         }

         // The handlers run in this order, and each one that returns true consumes the press
         // before the later ones see it.
         if (this.handlePressTouch(this.touchX[pointer], this.touchY[pointer], inside)) {
            return;
         }

         if (!this.paused2 && !this.repaintTop && !this.exitInProgress && pointer == 0 && this.handleClick(this.touchX[pointer], this.touchY[pointer], inside)) {
            return;
         }

         if (this.isWaitingForKey(x, y) && inside) {
            this.tapKey(1);
            this.busy = true;
         } else {
            // In state -4 outside menus, presses left or right of the play area are dropped
            // without marking the pointer pressed.
            if (this.gameState == -4 && !this.portraitLayout && (x < 0 || 240 <= x)) {
               return;
            }

            this.touchMoving[pointer] = false;
            this.pointerPressed[pointer] = true;
            this.handleSelection(this.touchX[pointer], this.touchY[pointer], pointer);
         }
      }

   }

   /**
    * Keeps the hand with the highest score; a tie keeps the earlier hand. bestYaku holds the
    * caller's array itself, not a copy.
    */
   private void updateBestYakuman(int[] hand) {
      int[] runs = new int[14];
      int total = 0;

      // tiles flagged 0xA00 count once, tiles flagged 0xB00 count twice
      for(int idx = 0; idx < 14; ++idx) {
         int kind = hand[idx] & 3840;
         if (kind != 2560) {
            if (kind == 2816) {
               total += 2;
               runs[idx] = 2;
            }
         } else {
            ++total;
            runs[idx] = 1;
         }
      }

      // Example: two 0xA00 tiles and one 0xB00 tile give total 4, score 128000 (192000 when
      // isDealer) and bestHan 52.
      int score = (this.isDealer ? 48000 : 32000) * total;
      if (score > this.bestPoints) {
         this.bestPoints = score;
         this.bestYaku = hand;
         this.bestYakuHan = runs;
         this.bestHan = total * 13;
      }

   }

   /**
    * Returns 75 only for ids 7 to 10, when every condition holds and the label is missing, has a
    * newline or is wider than 24; otherwise 100.
    */
   private int fontScalePercent(int id) {
      if (this.portraitLayout && !this.portraitKeyMode && !this.gameOver2 && (this.displayOptions & OPTION_BUTTON_LAYOUT) == 0 && this.hasNoKeypad()) {
         int index = this.findIndex(id);
         if (index >= 0 && this.buttonLabelTexts[index].indexOf("\n") < 0 && this.maxLineWidthOrZero(new String(this.buttonLabelTexts[index])) <= 24) {
            return 100;
         }

         if (id != 5 && id != 6) {
            switch(id) {
            case 7:
            case 8:
            case 9:
            case 10:
               return 75;
            default:
               return 100;
            }
         }

         return 100;
      } else {
         return 100;
      }
   }

   /**
    * The box is padded 12 on each side and centred in 240. Example: "a\nb" has one newline, so
    * height = 16 + 28 = 44.
    */
   private void drawMessageBox(String text, int y) {
      int lines = 0;

      for(int pos = 0; pos < text.length(); ++pos) {
         if (text.charAt(pos) == '\n') {
            ++lines;
         }
      }

      int width = this.maxLineWidthOrZero(text) + 24;
      int height = lines * 16 + 28;
      int left = (240 - width) / 2;
      this.drawShadowBox(left, y, width, height);
      this.fillRectOnPainter(left, y, width, height, Color.rgb(255, 255, 0));
      this.drawLabel(text, left + 12, y + 8, Color.rgb(255, 255, 255));
   }

   /**
    * The outline is drawn first, then the width and height shrink by 1, so the black edge stays
    * visible at the right and bottom. A height of exactly 2 makes the gradient divide by zero.
    */
   private void drawPanel(int x, int y, int width, int height, boolean selected) {
      int row;
      int shade;
      if (this.greyPanelStyle) {
         if (selected) {
            this.drawRectOnBoard(x, y, width, height, Color.rgb(255, 255, 0));
            return;
         }

         this.drawRectOnBoard(x, y, width, height, Color.rgb(0, 0, 0));
         width += -1;
         height += -1;

         for(row = 0; row < height; ++row) {
            // Grey runs from 238 at the top to 11900 / 65 = 183 at the bottom.
            shade = 11900 / (row * 15 / (height - 1) + 50);
            this.drawRectOnBoard(x, y + row, width, 1, Color.rgb(shade, shade, shade));
         }
      } else {
         if (!selected) {
            this.drawRectOnBoard(x, y, width, height, Color.rgb(0, 0, 0));
            width += -1;
            height += -1;

            for(row = 0; row < height; ++row) {
               // Shade runs from 50 to 85, so the colour fades from (80,160,255) to about
               // (47,94,150).
               shade = row * 35 / (height - 1) + 50;
               this.drawRectOnBoard(x, y + row, width, 1, Color.rgb(4000 / shade, 8000 / shade, 12750 / shade));
            }

            return;
         }

         this.drawRectOnBoard(x, y, width, height, Color.rgb(255, 255, 0));
      }

   }

   private void drawPlayerHand(boolean sort, int seat) {
      this.drawHandSide(sort, seat, this.hands[seat]);
   }

   /**
    * Sums one score for each other seat; negative results mark discards that seat is likely to
    * want.
    */
   private int evaluateDiscard(int tile, int seat) {
      int code = tile & 4095;
      int total = 0;

      for(int other = 0; other < 4; ++other) {
         if (other != seat) {
            int meld = this.targetSuit[other];
            int score;
            if (meld > 0) {
               if ((tile & 240) == meld) {
                  score = 10;
               } else {
                  score = 0;
               }

               // The wrap to seat 0 tests turnSeat, not seat.
               if (seat + 1 == other || this.turnSeat == 3 && other == 0) {
                  score += 5;
               }

               if ((tile & 3840) != 0) {
                  score += 3;
               }
            } else if (this.aimsTerminals[other]) {
               if (this.isTerminalOrHonor(code)) {
                  score = 8;
               } else {
                  score = 0;
               }
            } else if (this.checkFlag(code, other)) {
               score = -18;
            } else if (this.hasAdjacentTiles(code, other)) {
               score = -6;
            } else if (this.hasNeighbourTile(code, seat, other, 0)) {
               score = -8;
            } else if (this.hasNeighbourTile(code, seat, other, 1)) {
               score = -4;
            } else if ((tile & 3840) != 0) {
               if (this.yakuhaiCount(code) == 0) {
                  score = -3;
               } else {
                  score = 3;
               }

               // Holding more copies of an honour-flagged tile lowers the score more: 4 copies
               // -18, 3 copies -14, 2 copies -10.
               if (this.countKnownTiles(code, seat) == 4) {
                  score -= 18;
               } else if (this.countKnownTiles(code, seat) == 3) {
                  score -= 14;
               } else if (this.countKnownTiles(code, seat) == 2) {
                  score -= 10;
               }
            } else {
               score = this.scoreTile(code, seat);
            }

            int weight = this.threatLevel[other];
            // Integer division truncates at each step, and weight is applied twice (again on the
            // next total line). Example: score -8, weight 25, chain 3 gives -4 here, then -2 added
            // to total.
            int weighted = score * weight / 50 * this.handValue[other] / 3;
            if (other == this.currentDealer) {
               weighted += 10;
            }

            total += weighted * weight / 50;
         }
      }

      return total;
   }

   /**
    * Parses the leading run of digits and signs: "42abc" gives 42, and "" or "abc" gives 0. A run
    * such as "-", "1-2" or one beyond int range makes Integer.parseInt throw
    * NumberFormatException.
    */
   private int parseLeadingInt(String text) {
      if (text.length() == 0) {
         return 0;
      } else {
         int end;
         for(end = 0; end < text.length() && ('0' <= text.charAt(end) && text.charAt(end) <= '9' || text.charAt(end) == '-' || text.charAt(end) == '+'); ++end) {
         }

         return end > 0 ? Integer.parseInt(text.substring(0, end)) : 0;
      }
   }

   private void handleTouchMove(int rawX, int rawY, int pointer) {
      int x = this.filterTouchX(rawX);
      int y = this.filterTouchY(rawY);
      if (this.portraitLayout) {
         if (x >= 239) {
            x = 239;
         }

         if (x <= 0) {
            x = 0;
         }
      }

      this.touchX[pointer] = x;
      this.touchY[pointer] = y;
      int dx = this.touchStartX[pointer] - this.touchX[pointer];
      if (dx <= 0) {
         dx = -dx;
      }

      // a move of more than 12 pixels from the touch-down point counts as a drag
      if (dx > 12) {
         this.touchDragged[pointer] = true;
      } else {
         int dy = this.touchDownY[pointer] - y;
         if (dy <= 0) {
            dy = -dy;
         }

         if (dy > 12) {
            this.touchDragged[pointer] = true;
         }
      }

      if (pointer == 0) {
         this.updateDragMotion();
      }

      // updateHover is skipped only when pointer 0's handleDragTouch consumes the move and no
      // button action is pending.
      if (this.paused2 || this.repaintTop || this.exitInProgress || pointer != 0 || !this.handleDragTouch(this.touchX[pointer], this.touchY[pointer], this.touchStartedInside) || this.pressedButton[pointer] != -1) {
         this.touchMoving[pointer] = true;
         this.updateHover(this.touchX[pointer], this.touchY[pointer], pointer);
      }

   }

   private void handleTouchUp(int rawX, int rawY, int pointer) {
      int x = this.filterTouchX(rawX);
      int y = this.filterTouchY(rawY);
      if (this.portraitLayout) {
         if (x >= 239) {
            x = 239;
         }

         if (x <= 0) {
            x = 0;
         }
      }

      this.touchX[pointer] = x;
      this.touchY[pointer] = y;
      // Clearing pointerDown lets the next down on this pointer start a new gesture.
      this.pointerDown[pointer] = false;
      this.finished4 = false;
      if (pointer == 0) {
         this.updateDragMotion();
      }

      // busy, set when the down selected a slot, forces the apply path even if a claim is
      // pending.
      if (this.paused2 || this.repaintTop || this.busy || this.exitInProgress || pointer != 0 || !this.checkCancel(this.touchX[pointer], this.touchY[pointer], this.touchStartedInside) || this.pressedButton[pointer] != -1) {
         this.applyPendingAction(this.touchX[pointer], this.touchY[pointer], pointer);
         this.touchMoving[pointer] = false;
         this.pointerPressed[pointer] = false;
         this.actionLocked = false;
      } else {
         this.pointerPressed[pointer] = false;
      }

   }

   /**
    * isDialogOpen stops a second dialog from opening. The result is passed through fields:
    * dialogResult 2 with the typed text for OK, 1 with "" for Cancel.
    */
   private void showTextInputDialog(String initialText) {
      if (!this.isDialogOpen) {
         this.isDialogOpen = true;
         this.nameInput = new NoEmojiEditText(appContext);
         this.nameInput.setText(initialText);
         AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
         builder.setTitle("内容を入力してください");
         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               MahjongView.this.isDialogOpen = false;
               MahjongView.this.dialogResult = 2;
               MahjongView.this.inputText = MahjongView.this.nameInput.getText().toString();
            }
         });
         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               MahjongView.this.isDialogOpen = false;
               MahjongView.this.dialogResult = 1;
               MahjongView.this.inputText = "";
            }
         });
         // The dialog cannot be dismissed without choosing, so dialogResult is always set.
         builder.setCancelable(false);
         builder.setView(this.nameInput);
         builder.create();
         builder.show();
      }

   }

   private int noTileIndex(int tile) {
      return -1;
   }

   private void drawShadowBox(int x, int y, int width, int height) {
      this.drawRectOnRenderer(x, y, width, height, Color.rgb(0, 0, 0));

      // Shade falls from 64 at the top to 3200 / 85 = 37 at the bottom. A height of 2 divides by
      // zero.
      for(int row = 0; row < height - 1; ++row) {
         int shade = 3200 / (row * 35 / (height - 2) + 50);
         this.drawRectOnRenderer(x, y + row, width - 1, 1, Color.rgb(shade, shade, shade));
      }

   }

   private void drawButton(String label, String hint, int x, int y, int width, int height, int fontSize, boolean selected) {
      // The caller's font size is restored at the end.
      int oldFontSize = painter.getFontSize();
      painter.setFontSize(fontSize);
      int labelWidth = this.maxLineWidthOrZero(label);
      this.drawPanel(x, y, width, height, selected);
      if (hint == null) {
         int textX = x + (width - labelWidth) / 2;
         int textY = y + (height - fontSize) / 2;
         if (selected) {
            this.drawLabel(label, textX, textY, Color.rgb(0, 0, 0));
         } else {
            this.drawOutlinedText(label, textX, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
      } else {
         // With a hint, the label is left-aligned and the hint right-aligned, each 8 pixels from
         // the panel edge.
         int hintWidth = this.maxLineWidthOrZero(hint);
         if (selected) {
            int textY = y + (height - fontSize) / 2;
            this.drawLabel(label, x + 8, textY, Color.rgb(0, 0, 0));
            this.drawLabel(hint, x + width - hintWidth - 8, textY, Color.rgb(0, 0, 0));
         } else {
            int textY = y + (height - fontSize) / 2;
            this.drawOutlinedText(label, x + 8, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            this.drawOutlinedText(hint, x + width - hintWidth - 8, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
      }

      painter.setFontSize(oldFontSize);
   }

   private void drawHandSide(boolean sort, int seat, int[] tiles) {
      // Sorting acts on hands[seat], which is the same array as tiles only when called
      // through drawPlayerHand.
      if (sort) {
         this.sortTiles(this.hands[seat]);
      }

      int offset = 24;
      if ((this.gameState != 118 || !this.seatReady[seat] && !this.showNotenHands) && (!this.computerWon || this.turnSeat != seat)) {
         // Smaller hands shift toward the centre. Example: 10 tiles give an offset of 4.
         offset = (12 - this.handSizes[seat]) * 2;
      }

      // Seat 0 is not drawn here.
      switch(seat) {
      case 1:
         this.restoreBackground(221, 10, 19, 190);
         this.drawTileRow(tiles, 240, offset + 158, 3, 14);
         break;
      case 2:
         this.restoreBackground(20, 0, 200, 19);
         this.drawTileRow(tiles, offset / 2 + 182, 0, 1, 14);
         break;
      case 3:
         this.restoreBackground(0, 10, 19, 190);
         this.drawTileRow(tiles, 0, 30 - offset, 2, 14);
      }

   }

   private int countDoraInHand(int seat) {
      int count = 0;

      for(int idx = 0; idx < this.handSizes[seat]; ++idx) {
         if (this.isDora(this.hands[seat][idx])) {
            ++count;
         }
      }

      return count;
   }

   private int countDragonMelds() {
      int count = 0;

      for(int idx = 0; idx < 4; ++idx) {
         int code = this.handMeldCodes[idx] & 4095;
         if (code == 1806 || code == 2063 || code == 2304) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Ranks 1 to 3 look at the next two tiles up and ranks 7 to 9 at the next two down; other ranks
    * always give false. slack 0 needs all 4 copies, slack 1 needs 3.
    */
   private boolean hasNeighbourTile(int tile, int seat, int otherSeat, int slack) {
      int rank = tile & 15;
      if (rank != 1 && rank != 2 && rank != 3) {
         if (rank != 7 && rank != 8 && rank != 9) {
            return false;
         }

         int needed = 4 - slack;
         return this.countKnownTiles(tile - 1, seat) >= needed || this.countKnownTiles(tile - 2, seat) >= needed;
      }

      int needed = 4 - slack;
      return this.countKnownTiles(tile + 1, seat) >= needed || this.countKnownTiles(tile + 2, seat) >= needed;
   }

   /**
    * A zero delay returns without touching the timers. An interrupt or other exception during the
    * sleep is swallowed.
    */
   private void pauseFrame(int millis) {
      if (millis == 0) {
         return;
      }

      this.stopTimer(0);

      try {
         Thread.sleep((long)millis);
      } catch (Exception e) {
      }

      this.stopTimer(0);
      this.restartTimer(0);
   }

   private boolean canDiscardTile(int tile) {
      return false;
   }

   private void fillRectOnPainter(int x, int y, int width, int height, int color) {
      painter.setColor(color);
      painter.fillRect(x, y, width, height);
   }

   private void drawEntryById(int id, boolean selected) {
      int index = this.entryIndexOf(id);
      // An unknown id is only logged, and nothing is drawn.
      if (index == -1) {
         Log.i("MyTrace", "id = " + id + " idiagEntry = " + this.buttonCount);
      } else {
         this.drawButton(this.entryLabels[index], this.entryHints[index], this.entryX[index], this.entryY[index], this.entryWidth[index], this.entryHeight[index], this.entryFontHeight[index], selected);
      }

   }

    /**
     * Plays one discard for seat and looks for a claim on it. Returns true when this call has
     * settled what comes next (a win dialog, a round reset or a new turn). Returns false when
     * tryAction must decide: it checks discardClaimed first, then moves on to the next seat.
     */
    private boolean resolveDiscard(int index, int seat) {
        turnSeat = seat;
        int old[] = new int[14];
        copyTiles(hands[turnSeat], old);
        int discardSlot = selectDiscard(index);
        drawRemainingCount();
        // Unless this turn follows a claim, the copy's last slot gets drawnTile, so the copy
        // matches the hand the discard was chosen from.
        if (!discardClaimed) {
            old[handSizes[turnSeat] - 1] = drawnTile;
        }
        // discardClaimed is cleared here, so any true value tryAction sees afterwards was set
        // during the rest of this call.
        discardClaimed = false;
        if (discardSlot == -1) {
            declareWin(isTsumo, turnSeat);
            return true;
        } else if (remainingTiles < 0) {
            declareExhaustiveDraw();
            startAlertTimer(50);
            return true;
        } else {
            int code = hands[turnSeat][discardSlot];
            // 8388608 marks a vacated slot; tileCode returns the same value for indices it does
            // not map.
            hands[turnSeat][discardSlot] = 8388608;
            pauseForCpu();
            discards[turnSeat][discardCounts[turnSeat]++] = code;
            // Finds where the discarded tile sat before the discard. If it equals drawnTile it
            // is the last slot, even when an equal tile sits earlier; otherwise it is the first
            // equal tile in the copy.
            if (code != drawnTile) {
                for (int j = 0; j < handSizes[turnSeat]; j++) {
                    if (code == old[j]) {
                        old[j] = 8388608;
                        discardSlot = j;
                        break;
                    }
                }
            } else {
                old[handSizes[turnSeat] - 1] = 8388608;
                discardSlot = handSizes[turnSeat] - 1;
            }
            // Flag bits are ORed onto the pile entry. 0x400000 is set when the tile did not come
            // from the last slot and 0x200000 under ippatsuFlags. Each of 0x1000000 to 0x8000000 is
            // set for a seat whose riichiStates is above zero.
            if (discardSlot != handSizes[turnSeat] - 1) {
                discards[turnSeat][discardCounts[turnSeat] - 1] |= 0x400000;
            }
            if (ippatsuFlags[turnSeat]) {
                discards[turnSeat][discardCounts[turnSeat] - 1] |= 0x200000;
            }
            if (riichiStates[0] > 0) {
                discards[turnSeat][discardCounts[turnSeat] - 1] |= 0x1000000;
            }
            if (riichiStates[1] > 0 && turnSeat != 1) {
                discards[turnSeat][discardCounts[turnSeat] - 1] |= 0x2000000;
            }
            if (riichiStates[2] > 0 && turnSeat != 2) {
                discards[turnSeat][discardCounts[turnSeat] - 1] |= 0x4000000;
            }
            if (riichiStates[3] > 0 && turnSeat != 3) {
                discards[turnSeat][discardCounts[turnSeat] - 1] |= 0x8000000;
            }
            // expireCountdown is one counter shared by all seats, so discardTurns stamps order
            // discards across the whole table.
            discardTurns[turnSeat][discardCounts[turnSeat] - 1] = ++expireCountdown;
            drawHandSide(false, turnSeat, old);
            drawDiscards(turnSeat);
            if (ippatsuFlags[turnSeat]) {
                drawBoard();
                drawRiichiStick(turnSeat);
                drawCallBanner(2, turnSeat);
            }
            discardingPlayer = turnSeat;
            pauseDrawing(ippatsuFlags[discardingPlayer] ? 900 : 0);
            if (ippatsuFlags[turnSeat]) {
                drawBoardAll();
            }
            drawPlayerHand(true, turnSeat);
            pauseForCpu();
            buildWaitPatterns(hands[turnSeat], handSizes[turnSeat], !strongHandFlags[turnSeat], false);
            strongHandFlags[turnSeat] = isHandStrong(turnSeat);
            if (isReadyAfterRemove(hands[turnSeat], handSizes[turnSeat] - 1)) {
                seatReady[turnSeat] = true;
            }
            // Case 1 falls through on purpose. A discard from seat 1 is offered to seat 2, then
            // seat 3; one from seat 2 goes only to seat 3. The first seat that canWinOnDiscard
            // accepts takes the turn at once.
            switch (turnSeat) {
                case 1:
                    if (canWinOnDiscard(2, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                        declareWin(false, 2);
                        return true;
                    }
                case 2:
                    if (canWinOnDiscard(3, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                        declareWin(false, 3);
                        return true;
                    }
            }
            // The discard sits in seat 0's last slot only while evaluateHand runs. It goes back to
            // 8388608 unless a branch below hands the turn to seat 0, which writes it in again.
            hands[0][handSizes[0] - 1] = code;
            selectedTile = handSizes[0] - 1;
            drawCursorBar();
            boolean playerCanWin = checkSelfActions(turnSeat, true);
            hands[0][handSizes[0] - 1] = 8388608;
            int ronSeat = -1;
            // Seats after seat 0 in turn order are checked here; for a discard from seat 3, seat 1
            // comes before seat 2. If playerCanWin is true, seat 0 takes precedence over the seat
            // found here. Example: for a discard from seat 2, seat 3 was tried above, then seat 0,
            // and seat 1 wins only if playerCanWin is false.
            switch (turnSeat) {
                case 2:
                    if (canWinOnDiscard(1, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                        ronSeat = 1;
                    }
                    break;
                case 3:
                    if (canWinOnDiscard(1, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                        ronSeat = 1;
                    } else if (canWinOnDiscard(2, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                        ronSeat = 2;
                    }
                    break;
            }
            callsBlocked = false;
            if (ronSeat != -1) {
                if (playerCanWin) {
                    callsBlocked = true;
                    drawDialog();
                    gameState = 111;
                    hands[0][handSizes[0] - 1] = code;
                    updateTurnState();
                    turnSeat = 0;
                    return true;
                }
                declareWin(false, ronSeat);
                return true;
            } else if (abortiveDrawType() == 2) {
                hands[0][handSizes[0] - 1] = code;
                if (checkSelfActions(turnSeat, false)) {
                    drawDialog();
                    gameState = 111;
                    updateTurnState();
                    turnSeat = 0;
                    return true;
                }
                hands[0][handSizes[0] - 1] = 8388608;
                // tryCall is offered only to the seat right after the discarder, so a discard from
                // seat 3 gets no tryCall here. A true result from either call returns false so
                // tryAction can see discardClaimed.
                switch (turnSeat) {
                    case 1:
                        if (tryChi(2, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                            return false;
                        }
                        if (tryChi(3, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                            return false;
                        }
                        if (tryCall(2, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                            return false;
                        }
                        break;
                    case 2:
                        if (tryChi(3, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                            return false;
                        }
                        if (tryChi(1, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                            return false;
                        }
                        if (tryCall(3, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                            return false;
                        }
                        break;
                    case 3:
                        if (tryChi(1, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                            return false;
                        }
                        if (tryChi(2, discards[discardingPlayer][discardCounts[discardingPlayer] - 1])) {
                            return false;
                        }
                        break;
                }
                // At this point zero remaining tiles already resets the round, while the check
                // before the discard reacts only below zero.
                if (remainingTiles <= 0) {
                    declareExhaustiveDraw();
                    return true;
                }
                return false;
            } else if (!playerCanWin || abortiveDrawType() != 1) {
                showAbortiveDraw();
                return true;
            } else {
                callsBlocked = true;
                drawDialog();
                gameState = 111;
                hands[0][handSizes[0] - 1] = code;
                updateTurnState();
                turnSeat = 0;
                return true;
            }
        }
    }

      /**
       * The search starts at startIndex+1, so passing -1 starts at slot 0. The first tile with any
       * 0xF000 bit set ends the search with -1. Slots whose bit is set in calledMask are skipped
       * even when equal.
       */
      private int findFreeTileAfter(int tile, int startIndex) {
          for (int i = startIndex + 1; i < 14; i++) {
              int candidate = checkedHand[i];
              if ((candidate & 61440) != 0) return -1;

              // Skip indices already marked in calledMask
              if ((calledMask & (1 << i)) == 0 && candidate == tile) {
                  return i;
              }
          }
          return -1;
      }


    /**
     * Seat 1 gets the yen suffix and every other seat the points suffix; 1000 for seat 2 gives
     * "1000点".
     */
    private String formatScore(int score, int table) {
        if (table == 1) {
            return score + "円";
        } else {
            return score + "点";
        }
    }

    /**
     * Both tiles must share the suit nibble (mask 0xF0), and prev must carry bit 0x20000; the
     * value rules follow. Example: prev value 4 accepts only cur value 5.
     */
    private boolean isChowable(int prev, int cur) {
        if ((prev & 240) != (cur & 240)) return false;
        if ((prev & 131072) == 0) return false;
        int prevVal = prev & 15;
        int curVal = cur & 15;
        if (prevVal + 1 == curVal) return true;
        if (prevVal == 1 && prevVal + 2 == curVal) return true;
        return prevVal == 7 && prevVal == curVal;
    }

     private int noAction(int seat) {
         return -1;
     }

    private void drawCalibrationScreen() {
        this.graphics.setFontSize(12);
        int i = this.calibrationCount;
        // Button 1 reads 設定 once all nine points are tapped and 初期化 before the first tap; it is
        // blank in between.
        setSoftKeyLabel(1, i >= 9 ? "設定" : i == 0 ? "初期化" : "");
        setSoftKeyLabel(2, "戻る");
        flushQueuedDraws();
        drawRectOnBoard(0, 0, 240, 240, Color.rgb(64, 64, 64));
        drawCenteredWithColor("9つの□の中心を左上から順にタップ。",
                12, Color.rgb(255, 255, 255));
        if (this.calibrationResetShown) {
            // Coordinates are written in four-times units and shifted right by 2: 608 >> 2 is 152
            // on the 240-wide board.
            drawRectOnBoard(160 >> 2, 608 >> 2, 640 >> 2, 112 >> 2, Color.rgb(0, 0, 0));
            drawCenteredWithColor("初期化しました。",
                    640 >> 2, Color.rgb(255, 255, 255));
        } else if (this.calibrationCount >= 9) {
            drawRectOnBoard(40 >> 2, 576 >> 2, 880 >> 2, 176 >> 2, Color.rgb(0, 0, 0));
            drawCenteredWithColor("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。",
                    608 >> 2, Color.rgb(255, 255, 255));
        }
        for (int c = 0; c < 9; c++) {
            int x = this.calibrationPoints[c][0];
            int y = this.calibrationPoints[c][1];
            // Points already tapped (index below calibrationCount) get a yellow outline and
            // pending ones a white filled square. Both are 10x10 and centered on the point.
            if (c >= this.calibrationCount) {
                drawFilledRect(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 255));
            } else {
                drawRectOnBoard(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 0));
            }
            drawLabel("" + (c + 1),
                    x - 3, y + 8, Color.rgb(255, 255, 255));
        }
    }

    /**
     * roundIndex 0 to 3 shows 東 and above 3 shows 南, with the number from roundIndex % 4; for
     * example, 5 gives 南二局.
     */
    private void drawRoundLabel(int x, int y) {
        String str = "";
        switch (this.roundIndex % 4) {
            case 0:
                str = "一";
                break;
            case 1:
                str = "二";
                break;
            case 2:
                str = "三";
                break;
            case 3:
                str = "四";
                break;
        }
        drawLabel((this.roundIndex > 3 ? "南" : "東") + str + "局", x, y, Color.rgb(223, 255, 143));
    }

    /**
     * When i is 0, discardCounts[0] must be at least 1, since seat 0's last pile entry is read. The
     * checks run in this order: canWinOnDiscard for seats 1 to 3, tryChi for seats 1 to 3,
     * tryCall for seat 1 only.
     */
    private void autoPlay(int i) {
        if (i != 0) {
            tryAction(i, false);
        } else if (canWinOnDiscard(1, discards[0][discardCounts[0] - 1])) {
            declareWin(false, 1);
        } else if (canWinOnDiscard(2, discards[0][discardCounts[0] - 1])) {
            declareWin(false, 2);
        } else if (canWinOnDiscard(3, discards[0][discardCounts[0] - 1])) {
            declareWin(false, 3);
        } else if (tryChi(1, discards[0][discardCounts[0] - 1])) {
            tryAction(1, true);
        } else if (tryChi(2, discards[0][discardCounts[0] - 1])) {
            tryAction(2, true);
        } else if (tryChi(3, discards[0][discardCounts[0] - 1])) {
            tryAction(3, true);
        } else if (tryCall(1, discards[0][discardCounts[0] - 1])) {
            tryAction(1, true);
        } else if (abortiveDrawType() == 2) {
            tryAction(1, false);
        } else {
            showAbortiveDraw();
        }
    }

    /**
     * Indices 0 to 26 put a suit in bits 4-7 and a value 1 to 9 in bits 0-3. For example, index 10
     * gives 34 (0x22: suit 2, value 2). isChowable compares the same fields. Indices 27 to 33 map
     * to fixed codes, and anything else gives 8388608.
     */
    private int tileCode(int index) {
        if (index <= 8) {
            return index + 17;
        }
        if (index <= 17) {
            return (index - 9) + 33;
        }
        if (index <= 26) {
            return (index - 18) + 49;
        }
        switch (index) {
            case 27:
                return 778;
            case 28:
                return 1035;
            case 29:
                return 1292;
            case 30:
                return 1549;
            case 31:
                return 1806;
            case 32:
                return 2063;
            case 33:
                return 2304;
            default:
                return 8388608;
        }
    }

     private String rankingScoreLabel(int rank, int table) {
         return formatScore(rankingScores[table][rank], table);
     }

     /**
      * Mode 0 passes the tick on only in STATE_CALIBRATION. It then redraws only if
      * handleCalibrationKey left that state in place. Mode 3 only redraws. Each beginDraw is paired
      * with endDraw.
      */
     private boolean handleCalibrationEvent(int mode, int tick) {
         switch (mode) {
             case 0:
                 boolean handled = false;
                 if (this.gameState == STATE_CALIBRATION) {
                     handleCalibrationKey(tick);
                     handled = true;
                 }
                 if (this.gameState == STATE_CALIBRATION) {
                     this.graphics.beginDraw();
                     drawCalibrationScreen();
                     this.graphics.endDraw();
                 }
                 return handled;
             case 3:
                 if (this.gameState == STATE_CALIBRATION) {
                     this.graphics.beginDraw();
                     drawCalibrationScreen();
                     this.graphics.endDraw();
                     return true;
                 }
                 return false;
             default:
                 return false;
         }
     }

     /**
      * Thread.sleep clears the interrupted status when it throws, and the exception is dropped
      * here, so callers never see the interrupt.
      */
     private void sleepQuietly(long millis) {
         try {
             java.lang.Thread.sleep(millis);
         } catch (Exception ignored) {
         }
     }

     private int identity(int value) {
         return value;
     }

    private void drawNotice(int x, int y) {
        drawControlModeNotice();
        // Shown only when noticeDone is false, launchCount is 3 or more, and neither backRequested
        // nor isPaused is set.
        if (!this.noticeDone && this.launchCount >= 3 && !this.backRequested && !this.isPaused) {
            if (!this.noticeStarted) {
                this.noticeStarted = true;
                int i = this.promptCounter;
                int lastDigit = i % 10;
                // This is the last digit of promptCounter without its sign, doubled: 27 and -27
                // both give 14. noticeTexts therefore needs at least 19 entries. noticeStarted
                // latches, so the index is picked once.
                int noticeIndex = (lastDigit <= 0 ? -(i % 10) : i % 10) * 2;
                this.messageIndex = noticeIndex;
                this.noticeShownAt = System.currentTimeMillis();
            }
            int savedFontSize = painter.getFontSize();
            painter.setFontSize(12);
            String fullTxt = this.noticeTexts[this.messageIndex];
            int lines = 0;
            for (int j = 0; j < fullTxt.length(); j++) {
                if (fullTxt.charAt(j) == '\n') {
                    lines++;
                }
            }
            int boxWidth = maxLineWidth(fullTxt) + 24;
            // Each line adds 14 to a base of 32; a message with one '\n' gives 32 + 2*14 = 60.
            int boxHeight = 32 + ((lines + 1) * 14);
            drawRectOnBoard(x, y, boxWidth, boxHeight, Color.argb(176, 0, 0, 0));
            this.noticeBoxX = x;
            this.noticeBoxY = y;
            this.noticeBoxWidth = boxWidth;
            this.noticeBoxHeight = boxHeight;
            drawLabel("ミニお知らせ", 8 + x, 6 + y, Color.rgb(255, 255, 0));
            drawLabel(this.noticeTexts[this.messageIndex],
                    12 + x, 24 + y, Color.rgb(255, 255, 255));
            // The saved font size is restored so callers keep their own setting.
            painter.setFontSize(savedFontSize);
            this.noticeVisible = true;
        }
    }

    private void drawBoardAll() {
        restoreBackground(0, 0, 240, 240);
        drawBoard();
        // State 103 draws only the board and the call icons.
        if (this.gameState != 103) {
            drawPlayerHand(false, 1);
            drawPlayerHand(false, 3);
            drawPlayerHand(false, 2);
            // Mode 2 is used on seat 0's turn in state 116, or in state 118 once seatReady[0]
            // is set; otherwise mode 1.
            drawHand(this.gameState == 116 && this.turnSeat == 0 || this.gameState == 118 && this.seatReady[0] ? 2 : 1, this.hands[0]);
            // revealNoten is true only while these four sections are drawn.
            this.revealNoten = true;
            drawDiscards(0);
            drawDiscards(1);
            drawDiscards(2);
            drawDiscards(3);
            this.revealNoten = false;
        }
        for (int i = 0; i < 4; i++) {
            if (this.riichiStates[i] > 0) {
                drawRiichiStick(i);
            }
        }
    }

    /**
     * Runs seats 1, 2 and 3 in turn order, starting at nextseat. A nextseat outside 1 to 3 goes
     * straight to playTurn. With cansketch true, -1 is passed instead of the previous seat's last
     * pile entry.
     */
    private void tryAction(int nextseat, boolean cansketch) {
        while (true) {
            if (nextseat != 1 && nextseat != 2 && nextseat != 3) {
                break;
            }
            if (nextseat == 1) {
                int tile = -1;
                if (!cansketch && discardCounts[0] > 0) {
                    tile = discards[0][discardCounts[0] - 1];
                    discardingPlayer = 0;
                }
                boolean done = resolveDiscard(tile, 1);
                // A claim restarts the loop at whichever seat turnSeat now names, with no
                // discard to answer. If that is seat 0, the loop ends in playTurn.
                if (discardClaimed) {
                    // discardClaimed was set during the discard: resume from turnSeat
                    nextseat = turnSeat;
                    cansketch = true;
                    continue;
                }
                if (done) {
                    return;
                }
            }
            // Reached when starting at 1 or 2; starting at 3 skips both earlier blocks.
            if (nextseat != 3) {
                int tile = -1;
                if (!cansketch && discardCounts[1] > 0) {
                    tile = discards[1][discardCounts[1] - 1];
                }
                boolean done = resolveDiscard(tile, 2);
                if (discardClaimed) {
                    nextseat = turnSeat;
                    cansketch = true;
                    continue;
                }
                if (done) {
                    return;
                }
            }
            int tile = -1;
            if (!cansketch && discardCounts[2] > 0) {
                tile = discards[2][discardCounts[2] - 1];
            }
            boolean done = resolveDiscard(tile, 3);
            if (discardClaimed) {
                nextseat = turnSeat;
                cansketch = true;
                continue;
            }
            if (done) {
                return;
            }
            break;
        }
        setSoftKeyLabels("手出", "\uff92\uff86\uff6d\uff70");
        playTurn();
    }

     /**
      * A pile entry matches when its low 20 bits equal the tile's low 12 bits, so the flags from
      * resolveDiscard (0x200000 and up) never block a match.
      */
     private int countSameTiles(int tile, int seat) {
         int count = 0;
         for (int idx = 0; idx < discardCounts[seat]; idx++) {
             if ((discards[seat][idx] & 1048575) == (tile & 4095)) {
                 count++;
             }
         }
         return count;
     }

     /**
      * Precedence groups this as (A && B && C) || D. A negative expiry is always valid. Otherwise
      * expiry must be now or later and less than rewardLimitHours[key] hours away; 24 allows up to
      * 86,399,999 ms. Each term reads the clock separately.
      */
     private boolean isTimeValid(int key) {
         return (this.rewardExpiry[key] - System.currentTimeMillis()) >= 0 &&
                 ((this.rewardExpiry[key] - System.currentTimeMillis()) < this.rewardLimitHours[key] * 3600000L) &&
                 System.currentTimeMillis() != 0 || this.rewardExpiry[key] < 0;
     }

    private int mapKeyToAction(int key) {
        switch (key) {
            case 20: {
                this.candidateIndex = 0;
            } break;
            case 21: {
                this.candidateIndex = 0;
            } break;
            case 22: {
                this.candidateIndex = 0;
            } break;
            case 23: {
                this.candidateIndex = 0;
            } break;
            default:
                break;
        }
        // Returns -1 when a candidate cycle consumed the key. Returns 1 after clearState settles a
        // single choice, otherwise the key unchanged.
        switch (this.gameState) {
            case 106: {
                switch (key) {
                    case 21: {
                        int found = countGroups(this.hands[0], this.callCandidates);
                        this.candidateCount = found;
                        // With at most one candidate the choice is made directly. Otherwise a
                        // press steps handleCommand until selectedCommand reaches 2, and a press
                        // while it is already 2 sets it to 0. The do-while ends only once
                        // handleCommand brings selectedCommand to 2.
                        if (found <= 1) {
                            clearState();
                            this.selectedCommand = 2;
                            key = 1;
                        } else {
                            this.needsRepaint = true;
                            if (this.selectedCommand == 2) {
                                this.selectedCommand = 0;
                            } else {
                                do {
                                    handleActionInput(2);
                                } while (this.selectedCommand != 2);
                            }
                            key = -1;
                        }
                        return key;
                    }
                    case 22: {
                        int found = findTriplets(this.hands[0], this.callCandidates, false);
                        this.candidateCount = found;
                        if (found <= 1) {
                            clearState();
                            this.selectedCommand = 5;
                            key = 1;
                        } else {
                            this.needsRepaint = true;
                            if (this.selectedCommand == 5) {
                                this.selectedCommand = 0;
                            } else {
                                do {
                                    handleActionInput(2);
                                } while (this.selectedCommand != 5);
                            }
                            key = -1;
                        }
                    } return key;
                    case 23: {
                        clearState();
                        this.selectedCommand = 3;
                        key = 1;
                    } return key;
                    default:
                } return key;
            }
            case 111: {
                switch (key) {
                    case 20: {
                        int level = findSequences(this.hands[0], this.callCandidates);
                        this.candidateCount = level;
                        if (level <= 1) {
                            clearState();
                            this.selectedCommand = 7;
                            key = 1;
                        } else {
                            this.needsRepaint = true;
                            // The same cycle as state 106, but driven by handleCommand and
                            // resetting to 1 instead of 0.
                            if (this.selectedCommand == 7) {
                                this.selectedCommand = 1;
                            } else {
                                do {
                                    handleCommand(2);
                                } while (this.selectedCommand != 7);
                            }
                            key = -1;
                        }
                    } return key;
                    case 21: {
                        clearState();
                        // The count is not kept here; the call is made for what it writes into
                        // callCandidates.
                        findPair(this.hands[0], this.callCandidates);
                        this.selectedCommand = 6;
                        key = 1;
                    } return key;
                    case 22: {
                        clearState();
                        findTriplets(this.hands[0], this.callCandidates, false);
                        this.selectedCommand = 5;
                        key = 1;
                    } return key;
                    case 23: {
                        clearState();
                        this.selectedCommand = 4;
                        key = 1;
                    } return key;
                    default:
                } return key;
            }
        }
        return key;
    }

     private void onIdle2() {
     }

     /**
      * ordinal picks a 20-pixel row of stringImage. Ordinals 6 and 7 use rows 6 and 5, and anything
      * else uses row 7 at double width. Example: width 64 gives x = 88, and seat 1 adds 68 for
      * 156.
      */
     private void drawCallBanner(int ordinal, int seat) {
         int callIndex;
         int width;
         int x;
         int y;
         switch (ordinal) {
             case 2:
                 callIndex = 1;
                 width = 64;
                 break;
             case 3:
                 callIndex = 2;
                 width = 64;
                 break;
             case 4:
                 callIndex = 3;
                 width = 64;
                 break;
             case 5:
                 callIndex = 4;
                 width = 64;
                 break;
             case 6:
                 callIndex = 6;
                 width = 64;
                 break;
             case 7:
                 callIndex = 5;
                 width = 64;
                 break;
             default:
                 callIndex = 7;
                 width = 128;
                 break;
         }
         switch (seat) {
             case 0:
                 x = (240 - width) / 2;
                 y = 164;
                 break;
             case 1:
                 x = ((240 - width) / 2) + 68;
                 y = 98;
                 break;
             case 2:
                 x = (240 - width) / 2;
                 y = 34;
                 break;
             case 3:
                 x = ((240 - width) / 2) - 68;
                 y = 98;
                 break;
             default:
                 x = 0;
                 y = 0;
                 break;
         }
         drawGradientPanel(x, y, width, 28);
         this.graphics.drawRegion(this.stringImage, x + 2, y + 4, 0, callIndex * 20, width - 4, 20);
     }

    private void drawTenpaiLabel(boolean tenpai, int x, int y) {
        drawGradientPanel(x, y, 60, 20);
        drawLabel(tenpai ? " 聴牌 " : "不聴牌", x + 12, y + 4,
                tenpai ? Color.rgb(128, 128, 255) : Color.rgb(255, 128, 128));
    }

    /**
     * Counts like countSameTiles, but only entries whose discardTurns is below limit; limit 10
     * counts discards stamped 1 to 9.
     */
    private int countDiscardedBefore(int tileCode, int seat, int limit) {
        int count = 0;
        for (int idx = 0; idx < discardCounts[seat]; idx++) {
            if ((discards[seat][idx] & 1048575) == (tileCode & 4095)) {
                if (discardTurns[seat][idx] < limit) {
                    count++;
                }
            }
        }
        return count;
    }

    // --- 入力・描画イベント --------------------------------------------------
    /**
     * 押されたキーに応じて遷移・初期化・開始処理を実行する。
     *
     * @param keyCode キーコード
     */
    private void handleKey(int keyCode) {

        // This runs on every key, before the busy check and in every state, so recordCursor must be
        // a valid index into rankingTopScores and rankingScores here.
        int postedScore = rankingTopScores[recordCursor];
        int bestScore = rankingScores[recordCursor][0];
        canRegisterRanking = postedScore < bestScore;

        // While alertVisible is set, the key is ignored and busy is cleared so the next key is
        // accepted.
        if (alertVisible) {
            busy = false;
            return;
        }

        switch (gameState) {
        case -4:
            if (keyCode == 1) {
                refresh();
            } else if (keyCode == 6) {
                // messageIndex + 1 must be a valid index into noticeTexts.
                openUrl(new String[] { noticeTexts[messageIndex + 1] }[0]);
            }
            break;
        case -3:
            stopGame();
            break;
        case 0:
            switch (keyCode) {
            case 1:
                switch (titleCursor) {
                case 0:
                    roundMenuCursor = 0;
                    if (hasSavedGame) {
                        gameState = 1;
                        menuSelection = 1;
                    } else {
                        gameState = 101;
                    }
                    break;
                case 1:
                    gameState = 126;
                    dataPageIndex = 1;
                    break;
                case 2:
                    gameState = 2;
                    break;
                case 3:
                    gameState = 9;
                    helpPage = 1;
                    break;
                case 4:
                    gameState = 10;
                    break;
                }
                break;
            case 2:
                // Wraps downward: from 0 the value becomes length and then length - 1. Example:
                // with 5 labels, 0 becomes 4.
                titleCursor =
                        (titleCursor > 0) ? titleCursor : titleMenu.length;
                titleCursor -= 1;
                break;
            case 3:

                // Wraps upward: the last index goes back to 0.
                titleCursor = (titleCursor < titleMenu.length - 1)
                        ? titleCursor + 1
                        : 0;
                break;
            case 6:
                openUrl(new String[] { "http://publisher.example/" }[0]);
                break;
            case 7:
                quitApp();
                break;
            }
            break;
        case 1:
            switch (keyCode) {
            case 1:
                switch (menuSelection) {
                case 0:
                    if (hasSavedGame) {
                        yesSelected = false;
                        gameState = 12;
                        alertCode = 2;
                    } else {
                        gameState = 101;
                    }
                    break;
                case 1:
                    hasSavedGame = false;
                    saveGame();
                    if (gameInProgress) {
                        // Clears all four name labels to a full-width space before the table is
                        // set up again.
                        seatMessages[0] = seatMessages[1] = seatMessages[2] = seatMessages[3] = "　";
                        gameState = 109;
                        // handSizes[0] must be at least 1, or the last-tile index becomes -1.
                        setupTable(handOpened, (currentDealer == 0), riichiStates[0],
                                ippatsuFlags[0], true, kanJustMade, false,
                                handSizes[0], deadWall, roundWindTile(),
                                seatWindOf(0), hands[0][handSizes[0] - 1]);
                        updateCallState();
                    } else {
                        roundMenuCursor = 0;
                        gameState = 103;
                    }
                    break;
                }
                break;
            case 2:
            case 3:
                // Keys 2 and 3 do the same thing, which flips menuSelection between 0 and 1.
                menuSelection = (menuSelection <= 0) ? 1 : menuSelection - 1;
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        case 2:
            switch (keyCode) {
            case 1:
                gameState = 3;
                break;
            case 2:
            case 3:
                // XOR with 1 keeps recordCursor at 0 or 1 as long as it starts there.
                recordCursor ^= 1;
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        case 3:
            switch (keyCode) {
            case 1:
                localRank = 0;
                gameState = 0;
                break;
            case 6:
                gameState = 12;
                alertCode = 0;
                break;
            case 7:
                localRank = 0;
                gameState = 2;
                break;
            }
            break;
        case 5:
            if (keyCode == 1 || keyCode == 7) {
                // The entry needs netRankingResult 1 and rankAllTime within 1..100, and rankAllTime
                // below 5 plus netEntryCount / 100 (integer division). Example: netEntryCount 250
                // allows rankAllTime 1 to 6.
                if (netRankingResult == 1 && (1 <= rankAllTime && rankAllTime <= 100)
                        && (rankAllTime < 5 + (netEntryCount / 100))) {
                    gameState = 12;
                    alertCode = 1;
                } else {
                    gameState = 3;
                }
            }
            break;
        case 8:
            if (keyCode == 1 || keyCode == 7) {
                gameState = 3;
            }
            break;
        case 9:
            switch (keyCode) {
            case 1:
            case 5:
                // helpPage stays within 1..helpPageCount and wraps at both ends.
                helpPage = (helpPage >= helpPageCount) ? 1 : helpPage + 1;
                break;
            case 4:
                helpPage = (helpPage <= 1) ? helpPageCount : helpPage - 1;
                break;
            case 6:
                if (helpPage == helpPageCount) {
                    openUrl(new String[] { "http://publisher.example/app/Majan.phtml" }[0]);
                }
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        case 10:
            switch (keyCode) {
            case 1:
                if (optionCursor == 4) {
                    yesSelected = false;
                    gameState = 12;
                    alertCode = 3;
                }
                break;
            case 2:
                // optionCursor runs over 0..4, and row 4 is the only one that opens the
                // confirmation.
                optionCursor = (optionCursor <= 0) ? 4 : optionCursor - 1;
                break;
            case 3:
                optionCursor = (optionCursor < 4) ? optionCursor + 1 : 0;
                break;
            case 4:
            case 5:
                switch (optionCursor) {
                case 0:
                    if (keyCode == 4) {
                        // musicVolume wraps over 0..5 and playMusic runs after each change.
                        musicVolume = (musicVolume > 0) ? musicVolume - 1 : 5;
                    } else {
                        musicVolume = (musicVolume < 5) ? musicVolume + 1 : 0;
                    }
                    playMusic(true);
                    break;
                case 1:
                    if (keyCode == 4) {
                        colorIndex = (colorIndex <= 0) ? 3 : colorIndex - 1;
                    } else {
                        colorIndex = (colorIndex < 3) ? colorIndex + 1 : 0;
                    }
                    break;
                case 2:
                    if (keyCode == 4) {
                        // cpuSpeed wraps over 1..5; the cast is needed because the arithmetic is
                        // int.
                        cpuSpeed = (byte) ((cpuSpeed > 1) ? cpuSpeed - 1 : 5);
                    } else {
                        cpuSpeed = (byte) ((cpuSpeed < 5) ? cpuSpeed + 1 : 1);
                    }
                    break;
                case 3:
                    showNotenHands ^= true;
                    break;
                }
                break;
            case 7:
                saveGame();
                gameState = 0;
                break;
            }
            break;
        // 確認ダイアログ
        case 12:
            switch (keyCode) {
            case 1:
                switch (alertCode) {
                case 0:
                    gameState = yesSelected ? 4 : 3;
                    break;
                case 1:
                    if (yesSelected) {
                        gameState = 7;
                        quitPending = true;
                    } else {
                        gameState = 3;
                    }
                    break;
                case 2:
                    gameState = yesSelected ? 101 : 1;
                    break;
                case 3:
                    // The data is reset only on yes, but both answers return to state 10 with the
                    // timer started.
                    if (yesSelected) {
                        pauseGame();
                        showTextBoxFitted("\u521d\u671f\u5316\u3057\u307e\u3057\u305f\u3002");
                        resumeGame();
                        loadOrInitSaveData(true);
                        restartMusic();
                    }
                    gameState = 10;
                    startAlertTimer(500);
                    break;
                }
                break;
            case 4:
            case 5:
                yesSelected ^= true;
                break;
            case 7:
                switch (alertCode) {
                case 0:
                case 1:
                    gameState = 3;
                    break;
                case 2:
                    gameState = 1;
                    break;
                case 3:
                    gameState = 10;
                    break;
                }
                break;
            }
            break;
        case 101:
            switch (keyCode) {
            case 1:
                // The operator binds as currentMoney -= (entryFee + 30000). Example: entryFee 1000
                // lowers currentMoney by 31000.
                currentMoney -= entryFee + 30000;
                startNewGame();
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        case 102:
            if (keyCode == 1) {
                gameState = 103;
                dealWall();
            }
            break;
        case 103:
            switch (keyCode) {
            case 1:
                switch (roundMenuCursor) {
                case 0:
                    resetGame();
                    gameState = 104;
                    break;
                case 1:
                    titleCursor = 0;
                    hasSavedGame = true;
                    gameInProgress = false;
                    saveGame();
                    gameState = 0;
                    break;
                case 2:
                    hasSavedGame = true;
                    gameInProgress = false;
                    quitApp();
                    break;
                }
                break;
            case 2:
                // Same downward wrap over preRoundLabels.
                roundMenuCursor = ((roundMenuCursor <= 0) ? preRoundLabels.length : roundMenuCursor) - 1;
                break;
            case 3:
                roundMenuCursor = (roundMenuCursor < preRoundLabels.length - 1) ? roundMenuCursor + 1 : 0;
                break;
            }
            break;
        case 106:
            handleActionInput(keyCode);
            break;
        case 107:
            gameState = 108;
            break;
        case 111:
            handleCommand(keyCode);
            break;
        case 114:
            drawPending = true;
            roundMenuCursor = 0;
            gameState = 103;
            verifyWall();
            break;
        case 115:
            gameState = 119;
            break;
        // 和了の集計
        case 116:
            drawPending = false;
            // dealInCount and statistics[15] only grow when computerWon is set, isTsumo is clear
            // and discardingPlayer is 0.
            if (computerWon && !isTsumo && discardingPlayer == 0) {
                dealInCount++;
                statistics[15]++;
            }
            if (computerWon) {
                statistics[12]++;
            } else {
                hanchanWinCount++;
                statistics[11]++;
                statistics[20]++;
                if (currentDealer == 0) {
                    statistics[21]++;
                }
                if (isTsumo) {
                    statistics[22]++;
                }
                if (handSizes[0] == 14) {
                    statistics[23]++;
                }
            }
            // statistics[10] counts every round, whichever branch ran above.
            statistics[10]++;
            gameState = 115;
            break;
        case 117:
            drawPending = true;
            statistics[10]++;
            // tenpaiMarksShown makes state 118 swallow its first key, so one extra press is needed
            // before the payments screen.
            statistics[13]++;
            tenpaiMarksShown = true;
            gameState = 118;
            break;
        case 118:
            if (tenpaiMarksShown) {
                tenpaiMarksShown = false;
                break;
            }
            if (seatReady[0]) {
                statistics[14]++;
            }
            // The payments screen (119) adds the honba that dealRound asks for, paid or not.
            gameState = 119;
            break;
        case 119:
            gameState = 120;
            break;
        case 120:
            gameState = 121;
            break;
        case 121:
            // Below 8 the game is not finished and play returns to the continue menu.
            if (roundIndex >= 8) {
                // 順位と最高得点者を求める
                finalRank = 1;
                int topScore = 0;
                int topSeat = 0;
                for (int seat = 0; seat < 4; seat++) {
                    if (seat >= 1 && scores[seat] > scores[0]) {
                        finalRank++;
                    }
                    // The strict comparison keeps the lowest seat on a tie, and if no score is
                    // above 0 the top seat stays 0.
                    if (topScore < scores[seat]) {
                        topSeat = seat;
                        topScore = scores[seat];
                    }
                }
                // 通算成績を更新する
                int games = statistics[0];
                // Running average of seat 0's final score over all games; the long cast keeps
                // average times games from overflowing int. Example: average 20000 over 3 games
                // plus a 28000 game gives (60000 + 28000) / 4 = 22000, truncated by integer
                // division.
                statistics[9] = (int) (((long) statistics[9] * games + scores[0]) / (games + 1));
                statistics[0] = games + 1;
                statistics[5] += hanchanWinCount;
                statistics[6] += dealInCount;
                statistics[7] = (statistics[7] <= scores[0]) ? scores[0] : statistics[7];
                statistics[8] = (statistics[8] < scores[0]) ? statistics[8] : scores[0];
                switch (finalRank) {
                case 1:
                    statistics[1]++;
                    break;
                case 2:
                    statistics[2]++;
                    break;
                case 3:
                    statistics[3]++;
                    break;
                case 4:
                    statistics[4]++;
                    break;
                }
                // The 20000 bonus for the top seat is added only after the totals above are
                // recorded, so the average, best and worst never include it.
                scores[topSeat] += 20000;
                gameState = 123;
            } else {
                roundMenuCursor = 0;
                gameState = 103;
                verifyWall();
            }
            break;
        case 122:
            switch (keyCode) {
            case 1:
                switch (quitMenuCursor) {
                case 0:
                    titleCursor = 0;
                    hasSavedGame = true;
                    gameInProgress = true;
                    saveGame();
                    gameState = 0;
                    break;
                case 1:
                    hasSavedGame = true;
                    gameInProgress = true;
                    quitApp();
                    break;
                }
                break;
            case 2:
                // Same downward wrap over saveExitLabels.
                quitMenuCursor = ((quitMenuCursor <= 0) ? saveExitLabels.length : quitMenuCursor) - 1;
                break;
            case 3:
                quitMenuCursor = (quitMenuCursor < saveExitLabels.length - 1) ? quitMenuCursor + 1 : 0;
                break;
            case 7:
                selectedCommand = 0;
                gameState = 109;
                break;
            }
            break;
        case 123:
            // States 123 to 125 advance only on key 7; any other key just clears busy.
            if (keyCode != 7) {
                busy = false;
                break;
            }
            gameState = 124;
            break;
        case 124:
            if (keyCode != 7) {
                busy = false;
                break;
            }
            gameState = 125;
            break;
        case 125:
            if (keyCode != 7) {
                busy = false;
                break;
            }
            hasSavedGame = false;
            titleCursor = 0;
            // scores[0] already includes the 20000 bonus if seat 0 was on top.
            currentMoney += scores[0];
            highestMoney = (currentMoney <= highestMoney) ? highestMoney : currentMoney;
            saveGame();
            localRank = saveRanking(scores[0], 0);
            saveRanking(currentMoney, 1);
            loadGameData();
            showInterstitial();
            gameState = 0;
            break;
        case 126:
            switch (keyCode) {
            case 1:
            case 5:
                // dataPageIndex stays within 1..6 and wraps at both ends.
                dataPageIndex = (dataPageIndex >= 6) ? 1 : dataPageIndex + 1;
                break;
            case 4:
                dataPageIndex = (dataPageIndex > 1) ? dataPageIndex - 1 : 6;
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        }
    }

    /**
     * Stops the activity loop and puts the view into a suspended state.
     */
    private void startCalibration() {
        activity.setRunning(false);
        calibrationCount = 0;
        // The current state is stored in savedGameState before gameState is replaced.
        savedGameState = gameState;
        calibrationResetShown = false;
        gameState = STATE_CALIBRATION;

        needsRepaint = true;
    }

    /**
     * mode is ignored and fallback is always returned.
     */
    private String selectText(int mode, String fallback) {
        return fallback;
    }

    private void showVolumeText(String text, int x, int y, int volume) {
        painter.setColor(volume);
        drawMultiline(text, x, y);
    }

    /**
     * Draws five bars 2 wide with heights 10, 8, 6, 4, 2, each centred on y. Mode 0 steps x by -2,
     * mode 1 by +2, any other mode by 0, which stacks the bars.
     */
    private void drawStairs(int x, int y, int color, int mode) {
        int step = (mode == 0) ? -2 : ((mode == 1) ? 2 : 0);
        drawRectOnBoard(x, y - 5, 2, 10, color);
        x += step;
        drawRectOnBoard(x, y - 4, 2, 8, color);
        x += step;
        drawRectOnBoard(x, y - 3, 2, 6, color);
        x += step;

        drawRectOnBoard(x, y - 2, 2, 4, color);
        x += step;

        drawRectOnBoard(x, y - 1, 2, 2, color);
    }

    /**
     * Draws the line centred and, when highlighted, yellow markers at x 40 and 200 placed 5 below
     * y.
     */
    private void drawHighlightLine(String text, int y, boolean highlight) {
        drawCentered(text, y);
        if (highlight) {
            clearListChoices();
            drawBox(40, y + 5, Color.rgb(255, 255, 0), 0, 0);
            drawBox(200, y + 5, Color.rgb(255, 255, 0), 1, 0);
        }
    }

	// counts the seat's meld entries flagged 0x400000 that match the tile
	private int countCalledTiles(int tile, int seat) {
		int count = 0;
		for (int j = 0; j < discardCounts[seat]; j++) {
			int meld = discards[seat][j];
			if ((0x400000 & meld) != 0 && (meld & 0xfffff) == (tile & 0xfff))
				count++;
		}
		return count;
	}

	private boolean fetchUpdateInfo(boolean showProgress)
	{
		int index = 2;
		int currentMonth = 0;
		Calendar rightNow = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so the value is year*100 + month, with month from 1 to 12.
		currentMonth = (rightNow.get(Calendar.YEAR)) * 100
				+ rightNow.get(Calendar.MONTH) + 1;

		// Skip the fetch if one already ran this month. When progress is shown, also skip while
		// the month value is below infoNextFetchMonth.
		if ((currentMonth == infoFetchedMonth) && (!label6Dirty))
			return true;
		else if ((currentMonth < infoNextFetchMonth) && (infoNextFetchMonth != 0) && (showProgress)
				&& (!label6Dirty))
			return true;

		if (showProgress) {
			drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));
			graphics.endDraw();
		}
		String response = readResponseText("http://android.games.example/common/getinfo.php?last="
				+ infoFetchedMonth + "&app=" + "Majan43" + "&type=" + index);

		String parts[];
		// The reply is '|'-separated. Field 0 is the status, field 1 is the next
		// infoNextFetchMonth, and fields 2 to 21 fill the 20 messages. An "OK" reply needs at least
		// 22 fields.
		parts = splitString('|', response);

		if (showProgress)
			graphics.beginDraw();

		if (parts[0].equals("OK")) {
			for (int j = 0; j < 20; j++)
				noticeTexts[j] = parts[j + 2];
			infoFetchedMonth = currentMonth;
			infoNextFetchMonth = parseLeadingInt(parts[1]);
			saveGame();
		} else {
			return false;
		}

		return true;
	}

	/**
	 * True only with exactly two triplet melds and pairCode equal to one of these three values.
	 */
	private boolean isLittleThreeDragons() {
		if ((countDragonMelds() == 2)
				&& ((pairCode == 1806) || (pairCode == 2063) || (pairCode == 2304)))
			return true;
		else
			return false;
	}

	/**
	 * Code 7 skips calibration and code 6 stores it. Both then switch to the savedGameState state
	 * and redraw. Any other code returns without changing state. calibrationResetShown stays true
	 * only when there are no samples.
	 */
	private void handleCalibrationKey(int key)
	{
		calibrationResetShown = false;
		switch (key) {
		case 7:
			break;
		case 6:
			// With no samples, the three offset pairs are zeroed and saved. The screen state is
			// left as it is.
			if (calibrationCount == 0) {
				calibrationResetShown = true;
				for (int j = 0; j < 3; j++) {
					avgX[j] = 0;
					avgY[j] = 0;
				}
				saveConfig();
				return;
			}
			// With fewer than nine samples it waits and nothing is saved. For example, samples 20,
			// 18 and 22 average to 20, which is clamped to 16.
			if (calibrationCount < 9)
				return;

			// average the nine samples and clamp the offsets to +-16
			avgX[0] = (calibrationOffsetX[0] + calibrationOffsetX[3] + calibrationOffsetX[6]) / 3;
			avgY[0] = (calibrationOffsetY[0] + calibrationOffsetY[1] + calibrationOffsetY[2]) / 3;
			avgX[1] = (calibrationOffsetX[1] + calibrationOffsetX[4] + calibrationOffsetX[7]) / 3;
			avgY[1] = (calibrationOffsetY[3] + calibrationOffsetY[4] + calibrationOffsetY[5]) / 3;
			avgX[2] = (calibrationOffsetX[2] + calibrationOffsetX[5] + calibrationOffsetX[8]) / 3;
			avgY[2] = (calibrationOffsetY[6] + calibrationOffsetY[7] + calibrationOffsetY[8]) / 3;

			for (int j = 0; j < 3; j++) {
				if (avgX[j] >= 16)
					avgX[j] = 16;
				if (avgY[j] >= 16)
					avgY[j] = 16;
				if (avgX[j] <= -16)
					avgX[j] = -16;
				if (avgY[j] <= -16)
					avgY[j] = -16;
			}
			saveConfig();
			break;
		default:
			return;
		}

		gameState = savedGameState;
		activity.setRunning(true);

		clearFlagArrays();

		inputDelay = 3;

		new GameCanvas(backBuffer).drawImage(screenSnapshot, 0, 0);

		painter.requestUpdate(3);

		setSoftKeyLabel(1, savedLabel1Text);
		setSoftKeyLabel(2, savedLabel2Text);

		flushQueuedDraws();
	}

	private void resetScores() {
		int i;

		// Every seat starts at 25000. The current seat starts as the dealer.
		for (i = 0; i < 4; i++) {
			scores[i] = 25000;
		}

		riichiSticks = 0;
		honbaCount = 0;
		roundIndex = 0;
		turnSeat = currentDealer = nextRandom(4);
	}

	public boolean canPlay() {
		return (Majan43.active && !portraitLayout);
	}

	/**
	 * Several cases fall through on purpose. -2 runs into 0, 4 into 5, 6 (after jumping to 8) into
	 * 8, 104 into 105 when seat 0 is not dealer, 105 into 106 into 111, 109 into 108, and 123/124
	 * into 119/120. Drawing always sits between beginDraw and endDraw.
	 */
	public void processState() {
		graphics.beginDraw();

		switch (gameState) {
		case -2:
			drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));

			// A failed fetch stops at -3 only when gameOver2 is set. Otherwise startup goes on to
			// the title screen.
			if (!fetchUpdateInfo(true)) {
				if (gameOver2) {
					drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));
					drawLabel("通信に失敗しました。\n"
							+ "更新情報取得の為、通信を許可して\n"
							+ "下さい。この通信は数ヶ月に1回のみ\n"
							+ "発生します。", 15, 76, Color.rgb(255, 255, 255));
					gameState = -3;
					break;
				}
			}

			drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));

			onIdle2();

			// End and restart the frame so the cleared screen shows before the state 0 drawing.
			graphics.endDraw();
			graphics.beginDraw();
			gameState = 0;

		case 0:
			setSoftKeyLabels("ｻｲﾄ", "終了");
			drawTitleScreen();
			break;

		case 1:
			showBackScreen();
			break;

		case 2:
			drawBackMenu();
			break;

		case 3:
			setSoftKeyLabel(1, (canRegisterRanking ? "登録" : "表示"));
			setSoftKeyLabel(2, "戻る");
			flushQueuedDraws();
			drawBestScores();
			break;

		case 4:
			showConnecting();
			updateNetRanking();
			gameState = gameState + 1;

		case 5:
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "戻る");
			flushQueuedDraws();
			drawBestScores();
			break;

		case 6:

			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "");

			flushQueuedDraws();

			showConnecting();

			actionTarget = (postRanking(rankingScores[0][0], rankAllTime, playerName,
					recordCursor) ? 1 : -1);
			// Jumps straight to 8 and falls through, so the post result shows in the same pass. -1
			// means it failed.
			gameState = gameState + 2;

		case 8:
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "");

			flushQueuedDraws();

			switch (actionTarget) {
			case -1:
				showTextBoxFitted("登録できませんでした");
				break;
			case 0:
				showTextBoxFitted("登録しませんでした");
				break;
			case 1:
				showTextBoxFitted("登録しました");
				break;
			}
			break;
		case 9:
			setSoftKeyLabel(1, (helpPage == helpPageCount ? "ｱｸｾｽ" : ""));
			setSoftKeyLabel(2, "戻る");

			flushQueuedDraws();

			drawRulesPage();

			break;

		case 10:
			setSoftKeyLabels("", "戻る");
			showOptionsMenu();

			break;

		case 12:
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "戻る");

			flushQueuedDraws();

			// Alert codes other than 0 to 3 show no dialog.
			switch (alertCode) {
			case 0:
				drawCenteredDialog((canRegisterRanking ? "ランキングに登録(通信)\nしますか？"
						: "ランキングを表示(通信)\nしますか？"), 0, yesSelected);
				break;
			case 1:
				drawCenteredDialog("上位なのでコメント残せます。\nコメント残しますか？\n(20文字以内 絵文字不可)",
						0, yesSelected);
				break;
			case 2:
				drawCenteredDialog("セーブデータが消えますが、\n本当に良いですか？",
						0, yesSelected);
				break;
			case 3:
				drawCenteredDialog("データ初期化しますが\n本当に良いですか？",
						0, yesSelected);
				break;
			}
			break;

		case 115:
			setSoftKeyLabels("", "");
			drawScoreBoard();
			break;

		case 101:
			showStartDialog();
			break;

		case 102:
			setSoftKeyLabels("", "");
			drawPlayerNames("やるぞ〜！", "絶対勝つ！", " ガォ〜！", " 楽しみ〜");
			break;

		case 103:

			setSoftKeyLabel(2, "");
			restoreBackground(0, 0, 240, 240);
			String seatWind = "";
			switch (seatWindOf(0)) {
			case 778:
				seatWind = "東";
				break;
			case 1035:
				seatWind = "南";
				break;

			case 1292:
				seatWind = "西";
				break;
			case 1549:
				seatWind = "北";
				break;
			}

			drawBoard();
			drawCenteredList(preRoundLabels, 164, roundMenuCursor);

			drawCenteredText("あなたは" + seatWind + "家です", 20);
			drawCenteredText("所持金：" + currentMoney + "円", 46);

			break;

		case 104:
			restoreBackground(0, 0, 240, 240);
			drawBoard();

			for (int j = 1; j < 4; j++)
				drawPlayerHand(true, j);

			if (currentDealer != 0) {
				remainingTiles++;
				drawHand(1, hands[0]);
				autoPlay(turnSeat);
				break;
			}
			gameState = 106;

		case 105:
			if (markClaimedDiscard) {
				markClaimedDiscard = false;
				// markClaimedDiscard is used once here. It sets bit 0x100000 on the seat's newest meld entry
				// before the redraw.
				discards[discardingPlayer][(discardCounts[discardingPlayer] - 1)] |= 1048576;
				drawBoardAll();
				drawCallBanner(lastCommand, 0);
				pauseDrawing(400);
				drawBoardAll();
			}

			drawHand(1, hands[0]);
			drawBoard();
			updateCallState();
			gameState = 106;

		case 106:
			setSoftKeyLabels("手出", "ﾒﾆｭｰ");

		case 111:
			drawDialog();
			drawCursorBar();
			break;

		case 107:
			setSoftKeyLabel(1, "解除");
			setSoftKeyLabel(2, "");
			flushQueuedDraws();
			drawAllDiscards();

			break;

		case 110:
			setSoftKeyLabels("", "");
			boolean keepDrawing;
			// Seat 0 keeps drawing automatically, with riichi cleared each pass, while it stays in
			// state 106 with calls and tiles left. The loop stops early on a set that uses the
			// newly drawn last tile and passes canKanInRiichi.
			do {
				dealTile();

				keepDrawing = (gameState == 106)
						&& (riichiStates[0] > 0)
						&& (selectedCommand == 0)
						&& (remainingTiles >= 0);

				if (keepDrawing) {
					ippatsuFlags[0] = false;

					pauseForCpu();

					if (findTriplets(hands[0], callCandidates, true) >= 1) {
						if (((callCandidates[0][3] == handSizes[0] - 1) || (callCandidates[1][3] == handSizes[0] - 1))
								&& (canKanInRiichi(hands[0][(handSizes[0] - 1)])))
							break;
					}
				}
			} while (keepDrawing);
			startAlertTimer(50);
			if (gameState == 106) {
				setSoftKeyLabels("手出", "ﾒﾆｭｰ");
			}
			break;

		case 109:

			restoreBackground(0, 0, 240, 240);

			for (int j = 1; j < 4; j++)
				drawPlayerHand(true, j);
			for (int j = 0; j < 4; j++) {
				if (riichiStates[j] > 0)
					drawRiichiStick(j);
			}
			drawHand(1, hands[0]);
			drawCursorBar();
		case 108:
			setSoftKeyLabels("手出", "ﾒﾆｭｰ");
			drawBoard();
			drawDiscards(0);
			drawDiscards(1);
			drawDiscards(2);
			drawDiscards(3);
			gameState = 106;
			break;

		case 112:
			playTurn();
			break;

		case 113:
			setSoftKeyLabels("", "");
			autoPlay(turnSeat);
			break;

		case 118:
			setSoftKeyLabels("", "");
			dealRound();
			break;

		case 123:
		case 124:
			setSoftKeyLabels("", "次へ");
		case 119:
		case 120:
			drawRoundResult();
			break;

		case 121:
			drawPlayerNames(seatMessages[0], seatMessages[1], seatMessages[2],
					seatMessages[3]);
			break;

		case 122:
			setSoftKeyLabels("", "戻る");
			drawCenteredList(saveExitLabels, 155, quitMenuCursor);
			break;

		case 125:

			drawPlayerNames("ありがと！", "またな〜！", " ガァ〜！", "楽しめたわ");

			break;

		case 126:
			showDataPage();
			break;

		}

		graphics.endDraw();

	}

	public void restartMusic() {

		playMusic(true);
		animating3 = false;
		stopTimer(0);
		restartTimer(0);
	}

	/**
	 * Expiry is rewardHours hours from now (3600000 ms per hour); rewardHours 2 gives now +
	 * 7200000. In state -4 it stores a negative duration instead of a time.
	 */
	public void suspendSlot() {
		rewardDirty = true;
		if (gameState != -4)
			rewardExpiry[activeSlot] = System.currentTimeMillis()
					+ rewardHours * 3600000L;
		else
			rewardExpiry[activeSlot] = rewardHours * -3600000L;
		// Only slot 0 sets rule bit 16 and locks the activity.
		if (activeSlot == 0) {
			displayOptions |= 16;
			activity.setLocked(true);
		}
		saveConfig();

	}

	/**
	 * Compares each uncalled tile with the hand's last tile, which is "match". The rank checks
	 * keep match+2 below 10 and match-2 above 0. With rank 5: a 6 looks for 7, a 3 looks for 4,
	 * and a 4 looks for 6. A later check overwrites an earlier one.
	 */
	public int findSequences(int aux_pool[], int triplets[][]) {
		if (isTsumo)
			return 0 ;

		int match = aux_pool[runLimit - 1];
		int found = 0;
		calledMask = 0;

		// Keeps the caller's array itself, not a copy.
		checkedHand = aux_pool ;

		for (int j = 0; j < runLimit; j++) {
			int current_tile = aux_pool[j];

			// stop at the first called tile or at the last slot
			if ((current_tile & 0x0f000) != 0)
				break;

			if (j == runLimit - 1)
				break;

			int sets = -1;
			if (((match & 0x00f) < 8) && (current_tile == match + 1))
				sets = findFreeTileAfter(match + 2, j);
			if (((match & 0x00f) > 2) && (current_tile == match - 2))
				sets = findFreeTileAfter(match - 1, j);
			if (current_tile == match - 1)
				sets = findFreeTileAfter(match + 1, j);

			if (sets != -1) {
				int[] melded_set = triplets[found];
				melded_set[0] = j;
				melded_set[1] = sets;
				// The third slot is -1 because the last tile completes the set.
				melded_set[2] = -1;
				found++;

				// skip the following copies of the same tile
				while (j < 13 && aux_pool[j] == aux_pool[j + 1])
					j++;
			}
		}

		return found;
	}

	// Fills triplets with four-tile sets found in the hand and returns their count.
	public int findTriplets(int aux_pool[], int triplets[][], boolean check_first) {
		int found = 0;
		int sets = 0;

		if (isTsumo) {
			for (int j = 0; j < 12; j++) {

				int first_tile = aux_pool[j];

				if ((first_tile & 0x0f000) != 0) {
					if (check_first)
						break;

					// For three matching called tiles (low 16 bits), every uncalled tile equal to
					// their low 12 bits becomes its own single-index entry. Each such entry counts
					// toward the result.
					int second_tile = aux_pool[j + 1];

					if (((first_tile & 0xffff) == (second_tile & 0xffff))
							&& ((second_tile & 0xffff) == (aux_pool[j + 2] & 0xffff))) {

						for (int k = 0;; k++) {
							int curdata = aux_pool[k];
							if ((curdata & 0x0f000) != 0)
								break;
							if (curdata != (aux_pool[j] & 0xfff))
								continue;

							int[] melded_set = triplets[sets];
							melded_set[0] = k;
							melded_set[1] = -1;
							melded_set[2] = -1;
							melded_set[3] = -1;
							sets++;
							found++;
						}
						j++;

					}
				} else {

					// Reads reach j+3, so j stops at 10.
					if (j < 11) {
						int second_tile = aux_pool[j + 1];
						int[] melded_set;

						if ((first_tile == second_tile) && (second_tile == aux_pool[j + 2])
								&& (second_tile == aux_pool[j + 3])) {
							// four of a kind in the hand
							melded_set = triplets[sets];
							melded_set[0] = j;
							melded_set[1] = j + 1;
							melded_set[2] = j + 2;
							melded_set[3] = j + 3;
							j += 3;
						} else if ((first_tile == second_tile)
								&& (second_tile == aux_pool[j + 2])
								&& (aux_pool[j + 2] == aux_pool[runLimit - 1])
								&& (j + 2 != runLimit - 1)) {
							// three of a kind in the hand plus the last tile
							melded_set = triplets[sets];
							melded_set[0] = j;
							melded_set[1] = j + 1;
							melded_set[2] = j + 2;
							melded_set[3] = runLimit - 1;
							j += 2;
						} else {
							continue;
						}
						sets++;
						found++;
					}
				}
			}


			return found;
		}

		for (int j = 0; j < runLimit - 3; j++) {
			int first_tile = aux_pool[j];
			if ((first_tile & 0x0f000) != 0)
				return found;

			if ((j == runLimit - 1))
				return found;

			int second_tile = aux_pool[j + 1];
			if ((first_tile == second_tile)
					&& (second_tile == aux_pool[j + 2])
					&& (aux_pool[j + 2] == aux_pool[runLimit - 1])) {
				sets = 0;
				int k = j + 2;

				int[] melded_set = triplets[sets];
				melded_set[0] = j;
				melded_set[1] = j + 1;
				melded_set[2] = k;
				melded_set[3] = -1;
				found = 1;
				return found;
			}
		}
		return found;
	}

	public void setHost(Majan43 homeActivity) {
		activity = homeActivity;
	}

	private static final int	 OPTION_BUTTON_LAYOUT = 0x0400;
	private static final int	 OPTION_TEN_KEY = 0x0200;
	private static final int	 OPTION_KEY_MODE = 0x0100;
	private static final int	 OPTION_FLIP_BUTTONS = 0x0080;

















	/**
	 * Looks for two equal adjacent tiles that also equal the tile at runLimit - 1; writes their
	 * indices followed by -1 into results[0] and returns 1, else 0. Stops at the first flagged
	 * tile and always returns 0 when isTsumo.
	 */
	public int findPair(int[] tiles, int[][] results) {
		if (isTsumo) {
			return 0;
		}
		int limit = runLimit - 1;

		for (int i = 0; i < limit - 1; i++) {
			int tile = tiles[i];
			int flags = tile & 61440;

			if (flags != 0 || i == limit) {
				break;
			}
			int next = tiles[i + 1];

			if (tile == next) {
				int partner = tiles[limit];

				if (next == partner) {
					int[] pair = results[0];
					pair[0] = i;
					pair[1] = i + 1;
					pair[2] = -1;
					return 1;
				}
			}
		}

		return 0;
	}

	public int countGroups(int[] tiles, int[][] groups) {
		int count = 0;
		int index = 0;

		groups[0][0] = 0;

		for (int i = 0; i < runLimit; i++) {
			if (isTsumo && isConcealed && isReadyAfterRemove(tiles, i)) {
				int[] entry = groups[index];
				entry[0] = i;
				entry[1] = -1;
				count++;
				index++;
			}

			// i < 13 keeps tiles[i + 1] inside the 14 tiles; skipping equal values tests each
			// value once.
			while (i < 13 && tiles[i] == tiles[i + 1]) {
				i++;
			}
		}

		return count;
	}

	public void setOrientation(int orientation, int width, int height) {
		Log.i("MyTrace", "orient = " + orientation + " width = " + width
				+ " height = " + height);
		// Orientation 0 with displayOptions 0x0100 gives portraitLayout, portraitKeyMode and
		// isDiscardAllowed true, tenKeyMode and buttonsFlipped false; orientation 2 with 0x0200
		// gives tenKeyMode true and isDiscardAllowed false.
		portraitLayout = orientation != 1;
		tenKeyMode = portraitLayout && (displayOptions & OPTION_TEN_KEY) != 0;
		portraitKeyMode = (!tenKeyMode) && portraitLayout && (displayOptions & OPTION_KEY_MODE) != 0;
		buttonsFlipped = portraitLayout && (!portraitKeyMode) && (displayOptions & OPTION_FLIP_BUTTONS) != 0;
		isDiscardAllowed = !tenKeyMode;
		isDiscardAllowed = isDiscardAllowed
				&& (orientation == 1
				|| portraitKeyMode
				|| portraitLayout && (!portraitKeyMode) && !gameOver2 && (displayOptions & OPTION_BUTTON_LAYOUT) == 0);
		screenWidth = width;
		screenHeight = height;
	}

	public int evaluateHand(int[] tiles, int[] outIndex, int[] outFirst) {
		int[] working = new int[14];
		maskTiles(tiles, working);
		handComplete = false;
		handCheckOnly = false;
		return computeWait(working, outIndex, outFirst);
	}

	public int computeWait(int[] src, int[] outIndex, int[] outFirst) {
		sortTiles(src);

		calledMask = 0;
		checkedHand = src;
		handResult = -1;
		handMeldCount = 0;
		for (int z = 0; z < 14; z++) {
			if ((checkedHand[z] & 61440) != 0) {
				// a flagged tile starts a fixed group of three
				handMeldCodes[handMeldCount] = checkedHand[z];
				// Bit 65536 when the first two tiles of the group match, 131072 otherwise;
				// handMeldCodes holds at most four such groups.
				handMeldCodes[handMeldCount] |= (checkedHand[z] & 65535) == (0xFFFF & checkedHand[z + 1]) ? 65536
						: 131072;
				calledMask |= (1 << z) | (1 << z + 1) | (1 << z + 2);
				z += 2;
				handMeldCount++;
			}
		}
		// Flagged tiles sort after plain ones, so the first flagged tile ends the pair search.
		// Each distinct value is tried once as the pair: its two positions are set in calledMask
		// for searchMeld, then cleared again.
		for (int i = 0; i < 13; i++) {
			if ((checkedHand[i] & 61440) == 0) {
				if (checkedHand[i] == checkedHand[i + 1]) {
					calledMask |= (1 << i) | (1 << i + 1);
					pairCode = checkedHand[i];
					searchMeld();
					calledMask &= ((1 << i) | (1 << i + 1)) ^ -1;
					// Skips the rest of a run of equal tiles so a triplet or quad value is not
					// retried as the pair.
					for (; i < 13; i++) {
						if (checkedHand[i] != checkedHand[i + 1]) {
							break;
						}
					}
				}
			} else {
				break;
			}
		}

		if (isConcealed) {
			if (handResult == -1) {
				scoreSevenPairs();
			}
			if (handResult == -1) {
				checkThirteenOrphansWin();
			}
		}

		// Copies all 14 best-result entries; the return is handResult, which stays -1 unless
		// set during the search.
		for (int i = 0; i < 14; i++) {
			outIndex[i] = bestYaku[i];
			outFirst[i] = bestYakuHan[i];
		}

		return handResult;
	}

	public void pressKey(int keyCode) {
		int slot = translateKey(keyCode);
		countdownStart = 0L;
		if (slot == -1) {
			return;
		}
		// This slot bit is cleared again in releaseKey; countdownStart resets even for
		// unmapped keys.
		keyStateBits |= 1 << slot;
		keyPending[slot] = true;
	}

	void showInterstitial() {
		// shown on the 2nd call and every 4th call after it, at most once per 10 minutes
		boolean todisp = (((adCounter + 1 == 2) || ((adCounter - 1) % 4 == 0)));
		if (todisp) {
			Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = " + (System.currentTimeMillis() - lastAdTime));
			if(System.currentTimeMillis()- lastAdTime < 10 * 60 * 1000) {
				// Returning here skips adCounter++, so the next call retries the same count.
				return;
			}
			lastAdTime = System.currentTimeMillis();
		}
		if (todisp) {
			activity.showInterstitialAd();
			graphics.beginDraw();
			drawRectOnBoard(0, 0, 240, 240, Color.rgb(0x00, 0x00, 0x00));
			graphics.endDraw();
			// Blocks this thread, polling every 30 ms, until the activity clears the flag.
			while (Majan43.interstitialShowing == true) {
				sleepQuietly(30);
			}
		}
		adCounter++;
		Log.i("MyTrace", "adInterCnt = " + adCounter + " todisp = " + todisp);
	}

	public void releaseKey(int keyCode) {
		int slot = translateKey(keyCode);
		if (slot == -1) {
			return;
		}
		// (1 << slot) ^ -1 is the bitwise complement, so only this slot's bit is cleared.
		keyStateBits &= (1 << slot) ^ (-1);
		keyReleasePending[slot] = true;
	}

	public void tapKey(int keyCode) {

		pressKey(keyCode);
		scheduleKeyRelease(keyCode);

	}

	public boolean canWin(int[] tiles, int[] extra) {
		// Unless isTsumo, returns false as soon as isWinWithin finds a result among the first 25
		// extra tiles; only otherwise is the hand itself evaluated.
		if (!isTsumo && isWinWithin(tiles, extra, 25)) {
			return false;
		}
		return evaluateHand(tiles, new int[14], new int[14]) > 0;
	}

	public void scheduleKeyRelease(int keyCode) {
		int slot = translateKey(keyCode);
		keyReleaseTimes[slot] = System.currentTimeMillis() + 100L;

	}

	public void setupTable(boolean openHand, boolean dealer, int riichi, boolean ippatsu,
			boolean tsumo, boolean rinshan, boolean flag6, int handSize, int[] indicatorTiles,
			int roundWindCode, int seatWindCode, int winTile) {
		runLimit = handSize;
		// isConcealed is the inverse of openHand; the search methods read isConcealed, isTsumo and
		// runLimit as set here.
		isConcealed = !openHand;
		isDealer = dealer;
		riichiState = riichi;
		isIppatsu = ippatsu;
		isTsumo = tsumo;
		isRinshan = rinshan;
		int n = 0;
		for (int ni = 0; ni < 6; ni++) {
			int value;
			if (ni == 1) {
				if (riichi > 0) {
					doraIndicators[n++] = indicatorTiles[ni];
					continue;
				} else {
					value = 8388608;
				}
			} else {
				// Slots at or beyond indicatorCount (the indicators in play) hold 8388608, the same
				// marker used for removed tiles; slot 1 takes indicatorTiles[1] only when riichi is positive.
				value = ni < indicatorCount ? indicatorTiles[ni] : 8388608;
			}
			doraIndicators[n++] = value;
		}

		roundWind = roundWindCode;
		seatWindTile = seatWindCode;
		winningTile = winTile;
	}

	public boolean isReadyAfterRemove(int[] tiles, int index) {
		// 1枚取り除き、34種の牌をそれぞれ補って和了形になるか調べる
		int[] outBest = new int[14];
		int[] outFirst = new int[14];
		int[] tileCounts = new int[34];
		int[] working = new int[14];
		maskTiles(tiles, working);
		working[index] = 8388608; // 1牌を取り除く
		// 各タイル枚数の抽出
		for (int k = 0; k < 34; k++) {
			int tile = tileCode(k);
			int matches = countRun(working, tile); // 手牌内の同じ牌の枚数
			tileCounts[k] = matches;
		}
		handComplete = false;
		handCheckOnly = true;
		// 各1枚取り除いた手牌にてTENPAIチェック
		for (int k2 = 0; k2 < 34; k2++) {
			// computeWait sorts its array in place, so the masked hand is rebuilt for every
			// candidate; otherwise the tile at index would no longer be the one just replaced.
			maskTiles(tiles, working);
			// 4枚使い切っている牌は待ちに含まれない
			int addedTile = tileCode(k2);
			if (tileCounts[k2] < 4) {
				// 2〜8の牌は、前後か同じ牌が手牌にある時だけ調べる
				int mod = addedTile & 15;
				boolean middleRank = 2 <= mod
						&& mod <= 8;
				if (!middleRank
						|| (tileCounts[k2 - 1] != 0
						|| tileCounts[k2] != 0 || tileCounts[k2 + 1] != 0)) {
					// 1枚追加
					working[index] = addedTile;
					// Forced on so computeWait also runs scoreSevenPairs and checkThirteenOrphansWin
					// for the trial hand; the caller's value is restored before returning or trying
					// the next tile.
					boolean savedConcealed = isConcealed;
					isConcealed = true;
					int waitResult = computeWait(working, outBest, outFirst);
					isConcealed = savedConcealed;
					// 待ちがあるか handComplete が立っていれば TRUE を返す
					if (waitResult != -1 || handComplete) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void copyTiles(int[] source, int[] destination) {
		for (int i = 0; i < 14; i++)
			destination[i] = source[i];
	}

	public void maskTiles(int[] source, int[] destination) {
		for (int i = 0; i < 14; i++) {
			// Keeps the low 20 bits; the 8388608 removed marker is bit 23, so it never survives
			// masking and must be written afterwards.
			destination[i] = source[i] & 1048575;
		}
	}

	public void handleResume() {
		// Timer 0 runs once loadImages has loaded the melody and the painter draws.
		if (timerActive[0]) {
			painter.requestUpdate(3);
			if (gameState == -4)
				return;
			restartMusic();

		}
		keyStateBits = 0;
		// Reached with gameState -4 only when timerActive[0] is false; label9Dirty is then false.
		label9Dirty = (gameState != -4 ? nonDealerWon : false);
	}

	public void stopMusic() {
		if (melody != null) {
			melody.stop();
		}
	}

	public boolean isTitleOrClosedScreen() {
		// -4 takes precedence over exitInProgress; otherwise only -10399 and 0 allow continuing.
		if (gameState == -4) {
			return true;
		}
		if (exitInProgress) {
			return false;
		}
		if (gameState == -10399 || gameState == 0) {
			return true;
		}
		return false;
	}

	public void playMusic(boolean play) {
		if (musicVolume > 0 && play) {
			// Duration is musicVolume * 20, so 5 gives 100; a non-positive musicVolume or play
			// false stops the effect.
			melody.setDuration(musicVolume * 20);
			melody.start();
		} else {
			melody.stop();
		}
	}

	public void waitForMain() {
		// wait while suspended, giving up after 172800 polls of 500 ms
		for (int counter = 0; Majan43.suspended == true; counter++) {
			// 172800 polls of 500 ms is 86,400,000 ms, 24 hours.
			if (counter < 172800) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			} else {
				stopGame();
				break;
			}
		}
	}

	public boolean isWinWithin(int[] tiles, int[] indices, int range) {
		int[] temp1 = new int[14];
		int[] temp2 = new int[14];
		handComplete = false;
		handCheckOnly = true;
		int[] working = new int[14];
		// The list ends at the first 8388608 entry or after range entries; each candidate is
		// masked and placed in the last hand slot, runLimit - 1.
		for (int i = 0; i < range && indices[i] != 8388608; i++) {
			copyTiles(tiles, working);
			working[runLimit - 1] = indices[i] & 1048575;
			int result = computeWait(working, temp1, temp2);
			// 待ちがあるか handComplete が立っていれば TRUE を返す
			if (result != -1 || handComplete) {
				return true;
			}
		}
		return false;
	}

	public int updateOrientation() {
		loadConfig();
		Configuration config = getResources().getConfiguration();
		// Taken before orientation is changed below, so idle runs only when orientation was 0
		// on entry.
		int non = (orientation == 0) ? 1 : 0;

		// Keypad Status Check-----------------------------------
		if (orientation == 0 && Majan43.isEmulator
				&& Majan43.ignoreKeyboard == false) {
			Log.i("MyTrace", "Orient: ORIENT_YOKO (Emulator)");
			orientation = 1; // for EMULATOR
		}
		if (config.keyboard == Configuration.KEYBOARD_QWERTY
				&& Majan43.ignoreKeyboard == false
				|| KeyCharacterMap.deviceHasKey(
				KeyEvent.KEYCODE_BUTTON_START))

		{
			if (orientation == 0) {
				Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
				orientation = 1;
			}
		}
		else if (config.keyboard == Configuration.KEYBOARD_12KEY) {
			keypadModeAvailable = true;
			if (orientation == 0) {
				orientation = 1;

				if (config.navigation == Configuration.NAVIGATION_DPAD) {
					displayOptions |= OPTION_TEN_KEY;
					orientation = 2;
				}
				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
			}
		} else if (orientation == 0) {
			orientation = 1;
			Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
		}

		// Config Allotment -----------------------------------

		if (((displayOptions & OPTION_TEN_KEY) != 0 && !keypadModeAvailable)) {
			displayOptions &= ~OPTION_TEN_KEY;
		}
		// OPTION_KEY_MODE and OPTION_TEN_KEY are never left set together.
		if ((displayOptions & OPTION_KEY_MODE) != 0) {
			displayOptions &= ~OPTION_TEN_KEY;
		}
		onIdle();

		if (non != 0) {
			idle();
		}

		// OR only, so bits from earlier calls stay set. With displayOptions 0x0180 and orientation
		// 1 this adds 0x10180.
		configValues[0] |= displayOptions & 0x00000FE0;
		configValues[0] |= orientation << 16;

		Log.i("MyTrace", "andConfigSts = " + displayOptions + " andConfigOrient = "
				+ orientation + " conteConfigOrient[0] = "
				+ configValues[0]);

		updateLaunchStats();
		return orientation;
	}

	public void handleEvent(int m, int no) {
		busy = false;
		// Only events 0 and 3 set busy and run processState; 1, 2 and unknown codes do not.
		switch (m) {
			case 0: {
				busy = true;
				keyRepeatTicks = 0;
				heldKey = no;
				handleKey(no);
				break;
			}
			case 1: {
				if (quitPending) {
					quitPending = false;
					showCommentDialog("", 0);
				}
				break;
			}
			case 2: {
				onTick(no);
				break;
			}
			case 3: {
				busy = true;
				break;
			}
		}
		if (busy) {
			processState();
			graphicsPaused = false;
		}
	}

	public void sortTiles(int[] tiles) {
		bubbleSort(tiles, 14);
	}

	public void onCommentResult(int msgno, String str) {
		// Names arrive only with message 1 or 2; an empty name moves to state 8 and resets
		// actionTarget, any other to state 6.
		if (msgno == 2 || msgno == 1) {
			playerName = str;
			if (!"".equals(str)) {
				gameState = 6;
			} else {
				gameState = 8;
				actionTarget = 0;
			}
			processState();
		}
	}

	/**
	 * Ascending, in place, over the first length entries only.
	 */
	public void bubbleSort(int[] array, int length) {
		for (int i = 0; i < length - 1; i++) {
			for (int i2 = length - 1; i2 > i; i2--) {
				int t;
				if (array[i2 - 1] > array[i2]) {
					t = array[i2];
					array[i2] = array[i2 - 1];
					array[i2 - 1] = t;
				}
			}
		}
	}

    private static final int PAUSE = -10341;
    private static final int RULE_USE_WOODEN_STICK = 16;
    private static final int STATE_CALIBRATION = -10340;
    private static final int STOP = -10399;

    public MahjongView(Context context) {
        super(context);
        this.rankingScores = (int[][]) Array.newInstance(Integer.TYPE, new int[]{2, 10});
        this.rankingTopScores = new int[2];
        this.gameState = PAUSE;
        this.deadWall = new int[14];
        this.hands = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 14});
        this.tileKindCounts = new int[34];
        this.wallTiles = new int[136];
        this.winYaku = new int[14];
        this.winYakuHan = new int[14];
        this.handSizes = new int[4];
        this.handValues = new int[4];
        this.yakuCounts = new int[4];
        this.callMeldCounts = new int[4];
        this.strongHandFlags = new boolean[4];
        this.discardCounts = new int[4];
        this.discards = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 25});
        this.discardTurns = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 25});
        this.callCandidates = (int[][]) Array.newInstance(Integer.TYPE, new int[]{14, 4});
        this.meldTags = new int[4];
        this.riichiStates = new int[4];
        this.seatMessages = new String[4];
        this.statistics = new int[55];
        this.statLabels = new String[]{"\u7dcf\u534a\u8358\u56de\u6570", "1\u4f4d\u56de\u6570/\u7387", "2\u4f4d\u56de\u6570/\u7387",
                "3\u4f4d\u56de\u6570/\u7387", "4\u4f4d\u56de\u6570/\u7387",
                "\u5e73\u5747\u534a\u8358\u548c\u4e86\u308a\u56de\u6570",
                "\u5e73\u5747\u534a\u8358\u632f\u8fbc\u307f\u56de\u6570",
                "\u6700\u9ad8\u5f97\u70b9(\u30c8\u30c3\u30d7\u8cde\u542b\u307e\u305a)", "\u6700\u4f4e\u5f97\u70b9",
                "\u5e73\u5747\u5f97\u70b9", "\u7dcf\u5bfe\u5c40\u56de\u6570", "\u548c\u4e86\u308a\u56de\u6570/\u7387",
                "\u4ed6\u5bb6\u548c\u4e86\u308a\u56de\u6570/\u7387", "\u6d41\u5c40\u56de\u6570/\u7387",
                "\u6d41\u5c40\u6642\u8074\u724c\u56de\u6570/\u7387", "\u632f\u8fbc\u307f\u56de\u6570/\u7387", "", "",
                "", "", "\u7dcf\u548c\u4e86\u308a\u56de\u6570", "\u89aa\u6642\u548c\u4e86\u308a\u56de\u6570/\u7387",
                "\u81ea\u6478\u548c\u4e86\u308a\u56de\u6570/\u7387",
                "\u9580\u524d\u548c\u4e86\u308a\u56de\u6570/\u7387", "\u6e80\u8cab\u672a\u6e80\u56de\u6570/\u7387",
                "\u6e80\u8cab\u56de\u6570/\u7387", "\u8df3\u6e80\u56de\u6570/\u7387", "\u500d\u6e80\u56de\u6570/\u7387",
                "\u4e09\u500d\u6e80\u56de\u6570/\u7387",
                "\u5f79\u6e80(\u6570\u3048\u542b)\u4ee5\u4e0a\u56de\u6570/\u7387",
                "\u7acb\u76f4\u30fb\u30c0\u30d6\u30eb\u7acb\u76f4", "\u30c9\u30e9", "\u9580\u524d\u81ea\u6478",
                "\u4e00\u767a", "\u98dc\u724c", "\u65ad\u516c\u4e5d", "\u5e73\u548c", "\u4e00\u76c3\u53e3",
                "\u6df7\u5168\u5e2f\u516c\u4e5d", "\u4e00\u6c17\u901a\u8cab", "\u4e09\u8272\u540c\u9806",
                "\u4e09\u8272\u540c\u523b", "\u4e09\u6697\u523b", "\u4e09\u69d3\u5b50", "\u5bfe\u3005",
                "\u4e03\u5bfe\u5b50", "\u4e8c\u76c3\u53e3", "\u5c0f\u4e09\u5143", "\u6df7\u8001\u982d",
                "\u7d14\u5168\u5e2f\u516c\u4e5d", "\u6df7\u4e00\u8272", "\u6e05\u4e00\u8272",
                "\u5dba\u4e0a\u958b\u82b1\u30fb\u6436\u69d3", "\u6d77\u5e95\u30fb\u6cb3\u5e95", "\u5f79\u6e80"};
        this.statPageTitles = new String[]{"\u534a\u8358\u30c7\u30fc\u30bf", "\u5bfe\u5c40\u30c7\u30fc\u30bf",
                "\u548c\u4e86\u308a\u30c7\u30fc\u30bf", "\u548c\u4e86\u308a\u5f79\u30c7\u30fc\u30bf1",
                "\u548c\u4e86\u308a\u5f79\u30c7\u30fc\u30bf2", "\u548c\u4e86\u308a\u5f79\u30c7\u30fc\u30bf3"};
        this.ippatsuFlags = new boolean[4];
        this.furitenFlags = new boolean[4];
        this.scores = new int[4];
        this.scoreDeltas = new int[4];
        this.titleMenu = new String[]{"\u30b2\u30fc\u30e0\u958b\u59cb", "\u5404\u7a2e\u30c7\u30fc\u30bf",
                "\u6210\u7e3e\u8868\u793a", "\u904a\u3073\u65b9", "\u30aa\u30d7\u30b7\u30e7\u30f3"};
        this.continueLabels = new String[]{"\u521d\u3081\u304b\u3089", "\u7d9a\u304d\u304b\u3089"};
        this.recordLabels = new String[]{"\u534a\u8358\u6700\u9ad8\u5f97\u70b9", "\u6700\u5927\u6240\u6301\u91d1"};
        this.preRoundLabels = new String[]{"局開始", "保存してタイトル", "保存して終了"};
        this.saveExitLabels = new String[]{"保存してタイトル", "保存して終了"};
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.gameThread = null;
        // The timer arrays are parallel and sized to match the seven-iteration loops in run.
        // Change the length and the loops together.
        this.timerActive = new boolean[7];
        this.timerRepeat = new boolean[7];
        this.timerInterval = new int[7];
        this.timerRemaining = new int[7];
        this.lastDirection = 0;
        // Pending indices from firstPressedKey and firstReleasedKey index these arrays, so slot
        // numbers must stay below 26.
        this.keyPending = new boolean[26];
        this.keyReleasePending = new boolean[26];
        this.keyReleaseTimes = new long[26];
        this.avgX = new int[3];
        this.avgY = new int[3];
        this.renewOnly = false;
        this.label1Text = new StringBuffer("");
        this.label2Text = new StringBuffer("");
        this.emptyStatusText = "";
        this.lastClockMinute = 0;
        this.pointerPressed = new boolean[4];
        this.touchMoving = new boolean[4];
        this.touchDragged = new boolean[4];
        this.pointerDown = new boolean[4];
        this.pressedButton = new int[4];
        this.pressedKeyCode = new int[4];
        this.touchX = new int[4];
        this.touchY = new int[4];
        this.touchStartX = new int[4];
        this.touchDownY = new int[4];
        this.padKeyMap = new int[]{7, 1, 6, 20};
        // The button arrays are parallel and indexed by the same slot, so keep their lengths
        // equal.
        this.buttonX = new int[31];
        this.buttonY = new int[31];
        this.buttonWidth = new int[31];
        this.buttonHeight = new int[31];
        this.buttonBaseX = new int[31];
        this.buttonBaseY = new int[31];
        this.buttonBaseWidth = new int[31];
        this.buttonBaseHeight = new int[31];
        this.buttonIds = new int[31];
        this.buttonEnabled = new boolean[31];
        this.buttonPressed = new boolean[31];
        this.buttonLabelTexts = new StringBuffer[31];
        // The window arrays are parallel and indexed by the same window.
        this.entryEnabled = new boolean[16];
        this.entryX = new int[16];
        this.entryY = new int[16];
        this.entryWidth = new int[16];
        this.entryHeight = new int[16];
        this.entryIds = new int[16];
        this.entryFontHeight = new int[16];
        this.entryLabels = new String[16];
        this.entryHints = new String[16];
        this.optionIds = new int[8];
        this.calibrationOffsetX = new int[9];
        this.calibrationOffsetY = new int[9];
        this.calibrationPoints = new int[][]{
                new int[]{40, 40},
                new int[]{120, 40},
                new int[]{200, 40},
                new int[]{40, 120},
                new int[]{120, 120},
                new int[]{200, 120},
                new int[]{40, 200},
                new int[]{120, 200},
                new int[]{200, 200}};
        this.configValues = new int[50];
        // rewardExpiry and rewardLimitHours both hold 15 entries. Keep the two lengths equal.
        this.rewardExpiry = new long[15];
        this.rewardLimitHours = new int[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
        this.waitPatterns = new int[7];
        this.meldData = new int[4];
        this.seatReady = new boolean[4];
        this.targetSuit = new int[4];
        this.threatLevel = new int[4];
        this.handValue = new int[4];
        this.aimsTerminals = new boolean[4];
        this.helpPageCount = 6;
        this.noticeTexts = new String[20];
        appContext = context;
        ImageLoader.context = context;
        FileStore.context = context;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Left null below SDK 5. onTouchEvent only uses it at that level or above.
        if (sdkVersion >= 5) {
            touchInput = new Font();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyDown = true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuKeyDown = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpKeyDown = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownKeyDown = true;
        }
        // Back asks to quit only in state STOP or 0, only when not disabled, and only from a
        // non-pad source.
        if ((gameState == STOP || gameState == 0)
                && (msg.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (msg.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            if (keyCode == KeyEvent.KEYCODE_BACK && !keypadModeAvailable) {
                backRequested = true;
            }
        }
        // lastKeyCode blocks auto-repeat of a held key until onKeyUp resets it to -1. While back
        // is requested, no slot is opened.
        if (!backRequested && this.lastKeyCode != keyCode) {
            if ((msg.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (msg.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                Log.i("MyTrace", "onKeyDown by Joystick key=" + keyCode + ",isPrevFire=" + prevFire);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    backHeld = true;
                }
                // backHeld was set just above, so a pad back press is consumed here. Only its
                // release reaches releaseKey, as button B in onKeyUp.
                if (backHeld && keyCode == KeyEvent.KEYCODE_BACK) return true;
                // The pad center button is ignored unless the previous pad press was B.
                if (!prevFire && keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        && (msg.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true;
                // back and the pad's center button act as fire button B
                if (keyCode == KeyEvent.KEYCODE_BACK
                        || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (msg.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) keyCode = KeyEvent.KEYCODE_BUTTON_B;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_BUTTON_X:
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        fireHeld = true;
                        break;
                }
                prevFire = keyCode == KeyEvent.KEYCODE_BUTTON_B;
                // Once a face button has been pressed, only d-pad, shoulder, trigger and thumb
                // keys get past this point. Other pad keys are consumed.
                if (fireHeld && !(keyCode == KeyEvent.KEYCODE_BUTTON_A
                        || keyCode == KeyEvent.KEYCODE_BUTTON_B
                        || keyCode == KeyEvent.KEYCODE_BUTTON_X
                        || keyCode == KeyEvent.KEYCODE_BUTTON_Y)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                        case KeyEvent.KEYCODE_BUTTON_L2:
                        case KeyEvent.KEYCODE_BUTTON_R2:
                        case KeyEvent.KEYCODE_BUTTON_THUMBL:
                        case KeyEvent.KEYCODE_BUTTON_THUMBR:
                            break;
                        default:
                            return true;
                    }
                }
            }
            this.lastKeyCode = keyCode;
            pressKey(toGameKey(keyCode));
        }
        // Back and menu are always consumed, so the system never acts on them.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU) ) {
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyDown = false;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuKeyDown = false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpKeyDown = false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownKeyDown = false;
        }
        // Lets the next press of the same key through the repeat check in onKeyDown.
        lastKeyCode = -1;
        // Only pad and joystick releases close a slot. Other key releases just clear the state
        // below.
        if ((msg.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (msg.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            Log.i("MyTrace", "onKeyUp by Joystick key=" + keyCode);
            if (keyCode == KeyEvent.KEYCODE_BACK) backHeld = false;
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (msg.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) keyCode = KeyEvent.KEYCODE_BUTTON_B;
            releaseKey(toGameKey(keyCode));
        }
        // Any key release clears touchedMenuRow and heldSlot. A back release also clears
        // keyStateBits.
        touchedMenuRow = -1;
        heldSlot = -1;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            keyStateBits = 0;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU) ) {
            return true;
        }
        return super.onKeyUp(keyCode, msg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // && binds before ||, so any touch while the ad is visible hides it and is consumed.
        // Otherwise only a non-UP touch with adReady set does this.
        if (motionEvent.getAction() != MotionEvent.ACTION_UP && adReady || activity.adVisible) {
            adReady = false;
            stopMusic();
            activity.hideAd();
            return true;
        }
        // Touches that arrive before the painter exists are dropped.
        if (painter == null) return true;
        if (this.deadline != 0L) {
            this.deadline = System.currentTimeMillis();
        }
        // These buffers hold four points, so the touch count used below must stay at most 4.
        float[] x = new float[4];
        float[] y = new float[4];
        int mode = motionEvent.getAction();
        x[0] = motionEvent.getX();
        y[0] = motionEvent.getY();
        int count;
        int start;
        // touchInput exists only at SDK 5 and above, matching the constructor. Older levels use
        // the raw action and a single point.
        if (sdkVersion >= 5) {
            mode = touchInput.handle(motionEvent);
            if (mode == MotionEvent.ACTION_CANCEL) return true;
            count = touchInput.getCount();
            start = touchInput.getIndex();
            touchInput.getPoints(x, y);
        } else {
            count = 1;
            start = 0;
        }
        // map screen coordinates to the game's coordinate space
        for (int i = 0; i < count; ++i) {
            // Removes both offsets and the scale. With offsetX 10, screenOffsetX 5 and scale 2, a
            // raw x of 60 maps to (60 - 10 - 10) / 2 = 20. y is shifted up a further 2 units.
            x[i] = (x[i] - (float) this.offsetX - (float) this.screenOffsetX * this.scale) / this.scale;
            y[i] = (y[i] - (float) this.offsetY - (float) this.screenOffsetY * this.scale) / this.scale - 2.0f;
            if (this.gameState != STATE_CALIBRATION) {
                x[i] = calibrateX((int) x[i]);
                y[i] = calibrateY((int) y[i]);
            }
        }
        int timer = 0;
        // Waits in 5 ms steps for the painter to unlock. After 180 tries, about 0.9 s, forceUnlock
        // is called on every further pass until the lock clears.
        while (painter.isLocked()) {
            sleepQuietly(5);
            if (timer > 180) {
                Log.i("MyTrace", "Force unlock!!!");
                painter.forceUnlock();
            }
            timer++;
        }
        int retries = 0;
        // Dispatch is tried at most four times, 25 ms apart. The event is consumed even if all
        // four attempts fail.
        while (!dispatchTouch(mode, start, count, x, y)) {
            sleepQuietly(25);
            if (retries > 2) {
                break;
            }
            retries++;
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent msg) {
        this.trackballX = msg.getX();
        this.trackballY = msg.getY();
        switch (msg.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.trackballPressed = true;
                pressKey(1);
                break;
            case MotionEvent.ACTION_UP:
                this.trackballPressed = false;
                releaseKey(1);
                break;
            case MotionEvent.ACTION_MOVE:
                // 2: up, 3: down, 4: left, 5: right
                int direction = 0;
                // The axis with the larger movement wins, and a tie goes to the vertical branch.
                // No movement leaves direction 0.
                float tx = this.trackballX > 0.0f ? this.trackballX : -this.trackballX;
                float ty = this.trackballY > 0.0f ? this.trackballY : -this.trackballY;
                if (tx > ty) {
                    if (this.trackballX > 0.0f) {
                        direction = 5;
                    } else if (this.trackballX < -0.0f) {
                        direction = 4;
                    }
                } else if (this.trackballY > 0.0f) {
                    direction = 3;
                } else if (this.trackballY < -0.0f) {
                    direction = 2;
                }
                long t = System.currentTimeMillis();
                int d = 1000;
                if (direction == this.lastDirection) {
                    d = (int) (t - this.lastMoveTime);
                }
                if (d <= 25) {
                    d = 25;
                }
                // The step grows when the ball keeps rolling the same way quickly. A new direction
                // gives 100/1000+1 = 1. The same direction 25 ms apart gives 5, 50 ms apart gives
                // 3, and over 100 ms apart gives 1. The clamp at 25 ms caps the step at 5.
                d = (100 / d) + 1;
                // When the move is not taken as a step, it falls back to selecting a slot, at most
                // once every 100 ms. lastMoveTime is refreshed either way, but lastDirection only
                // changes when one of them acts.
                if (handleFling(direction, this.trackballX, this.trackballY, d)) {
                    this.lastDirection = direction;
                    this.lastMoveTime = t;
                } else {
                    this.lastMoveTime = t;
                    if ((t - this.lastActionTime) > 100) {
                        tapKey(direction);
                        this.lastDirection = direction;
                        this.lastActionTime = t;
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void run() {
        int i;
        // The loop stays in the wait until surfaceCreated sets gameThread. Setting it to null
        // again ends the main loop.
        while (gameThread == null) {
            sleepQuietly(50);
        }

        showSplash();
        FileStore.prepare("0", 28000);
        startGame();
        buildMenuItems();
        // The wooden-stick bit of displayOptions is read once here, after startGame and
        // buildMenuItems.
        if ((displayOptions & RULE_USE_WOODEN_STICK) != 0) {
            activity.setOption(true);
        }
        loadAndroidImages();
        loadImages();
        reset();
        drawFrame();
        processState();
        int timeThreshold = 35;
        while (gameThread != null) {
            long tmBefore = System.currentTimeMillis();
            sleepQuietly(timeThreshold);
            waitForMain();
            // A full update is requested once for each change of gameState.
            if (prevGameState != gameState) {
                prevGameState = gameState;
                painter.requestUpdate(1);
            }
            updateClock();
            updateTimers();
            updateNotice();
            drawReward();
            // updateWarnings runs before updateStatusText in most states, but after it in state 0
            // or STOP.
            if (!(gameState == 0 || gameState == STOP)) updateWarnings();
            updateStatusText();
            if (gameState == 0 || gameState == STOP) updateWarnings();
            if (inputDelay > 0) {
                inputDelay--;
            }
            if (dialogResult != 0) {
                // The comment dialog has closed: the pause that showCommentDialog began ends.
                painter.resume();
                painter.requestUpdate(3);
                onCommentResult(dialogResult, inputText);
                dialogResult = 0;
            }
            // One pending press is handled per pass. Its flag is cleared even when it maps to no
            // action or inputDelay is running, so the press is dropped rather than queued.
            i = firstPressedKey();
            if (i != -1) {
                keyPending[i] = false;
                int mapping = mapKeyToAction(i);
                if (mapping != -1 && inputDelay == 0) {
                    // inKeyEvent and inTimerEvent mark where handleEvent was called from, and only
                    // for the length of that call.
                    inKeyEvent = true;
                    dispatchEvent(0, mapping);
                    inKeyEvent = false;
                }
            }
            // Releases are handled regardless of inputDelay.
            i = firstReleasedKey();
            if (i != -1) {
                keyReleasePending[i] = false;
                inKeyEvent = true;
                dispatchEvent(1, i);
                inKeyEvent = false;
            }
            // Event 3 with 0 is sent before quitApp, and the request flag is cleared only
            // afterwards.
            if (backRequested) {
                dispatchEvent(3, 0);
                quitApp();
                backRequested = false;
                redrawRequested = true;
            }

            if (this.isPaused) {
                if (this.activeSlot == 0) {
                    dispatchEvent(3, 0);
                }
                playRound();
                this.isPaused = false;
                redrawRequested = true;
            }

            if (redrawRequested || needsRepaint) {
                redrawRequested = false;
                needsRepaint = false;
                dispatchEvent(3, 0);
            }
            if (drawDeferred) {
                drawDeferred = false;
                flushQueuedDraws();
                flushButtonRedraws();
            }
            canDraw2 = false;
            if (actionDirty) {
                actionDirty = false;
                finishRound();
            }
            if (autoStart) {
                autoStart = false;
                // Holding GameLocks.drawLock keeps the three slot redraws inside one painter update.
                synchronized (GameLocks.drawLock) {
                    painter.beginDraw();
                    drawSlotPair(4, false);
                    drawSlotPair(5, false);
                    drawSlotPair(6, false);
                    painter.endDraw();
                }
            }
            long tmAfter = System.currentTimeMillis();
            long tmDiff = tmAfter - tmBefore;
            // advance the running timers, fire the expired ones and find the next wait
            int nextSleep = 35;
            // Each active timer loses the time this pass took, sleep included, since tmBefore was
            // read before the sleep. A timer fires once it has under 15 ms left rather than
            // waiting for a shorter sleep. The shortest remaining time becomes the next sleep.
            for (i = 0; i < 7; i++) {
                if (this.timerActive[i]) {
                    timerRemaining[i] = (int) (timerRemaining[i] - tmDiff);
                    if (timerRemaining[i] < 15) {
                        if (timerRepeat[i]) {
                            // A repeating timer that fell far behind is clamped to -100 so one
                            // stall can't cause a burst of catch-up firings. With interval 200 and
                            // -300 remaining, it restarts at 100, not -100.
                            if (timerRemaining[i] < -100) timerRemaining[i] = -100;
                            timerRemaining[i] += timerInterval[i];
                        } else {
                            // A one-shot timer is switched off before its handler runs, so the
                            // handler may re-arm it and it stays active.
                            this.timerActive[i] = false;
                        }
                        this.inTimerEvent = true;
                        dispatchEvent(2, i);
                        this.inTimerEvent = false;
                    }
                    if (nextSleep > timerRemaining[i]) {
                        nextSleep = timerRemaining[i];
                    }
                }
            }
            // The next sleep is kept within 15..35 ms. Timers with 120 and 40 ms left give 35. 20
            // ms left gives 20. 5 ms left gives 15.
            if (nextSleep < 15) {
                nextSleep = 15;
            }
            timeThreshold = nextSleep;
            long tmAfter2 = System.currentTimeMillis();
            long handlerTime = tmAfter2 - tmAfter;
            // Time spent inside the timer handlers is taken off too, so it is not lost before the
            // next pass measures again.
            for (i = 0; i < 7; i++) {
                if (this.timerActive[i]) {
                    timerRemaining[i] = (int) (timerRemaining[i] - handlerTime);
                }
            }
            releaseDueKey(tmAfter2);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        Log.i("MyTrace", "surfaceChanged is called!");
        // While stopRequested is set, size changes leave the current layout as it is.
        if (!stopRequested) {
            setupSurface(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("MyTrace", "surfaceCreated is called!");
        surfaceLost = false;
        // The first creation sizes the surface and starts the game thread with a 1 MiB stack.
        // Later creations only resume the painter.
        if (gameThread == null) {
            setupSurface(getWidth(), getHeight());
            gameThread = new Thread(new ThreadGroup("main"), this, "name", 1048576L);
            gameThread.start();
        } else {
            painter.resume();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("MyTrace", "surfaceDestroyed is called!");
        // Only the flag is set here. The game thread keeps running.
        surfaceLost = true;
    }

    /**
     * Copies of the tile that are safe against the seat and were discarded before turn limit: the
     * seat's own discards, and other seats' discards made after its riichi turn
     * (none while riichiTurn is -1).
     */
    private int countTiles(int tile, int seat, int limit, int riichiTurn) {
        int count = countDiscardedBefore(tile, seat, limit);
        if (riichiTurn == -1) {
            return count;
        }
        for (int other = 0; other < 4; other++) {
            if (other == seat) {
                continue;
            }
            for (int idx = 0; idx < discardCounts[other]; idx++) {
                int turn = discardTurns[other][idx];
                if ((discards[other][idx] & 1048575) == (tile & 4095) && riichiTurn < turn && turn < limit) {
                    count++;
                }
            }
        }
        return count;
    }

    // Tiles of the hand being scored (checkedHand) that the indicator makes dora; a kan is kept in
    // three slots, so its fourth tile is added from its meld code (the handMeldCount slots in use;
    // the others keep an earlier hand's melds).
    private int countDora(int indicator) {
        int dora = doraOf(indicator);
        int count = 0;
        for (int i = 0; i < 14; i++) {
            if ((checkedHand[i] & 0xfff) == dora) {
                count++;
            }
        }
        for (int k = 0; k < handMeldCount; k++) {
            if ((handMeldCodes[k] & 0x9000) != 0 && (handMeldCodes[k] & 0xfff) == dora) {
                count++;
            }
        }
        return count;
    }

    /**
     * The dora an indicator points to: the next rank of its suit (9 wraps to 1), the next wind
     * (north wraps to east) or the next dragon (2304 wraps to 1806). The 8388608 marker gives 1,
     * which matches no tile.
     */
    private int doraOf(int indicator) {
        int code = indicator & 0xfff;
        if (code == 1549) {
            return 778;
        }
        if (code == 2063) {
            return 2304;
        }
        if (code == 2304) {
            return 1806;
        }
        if ((code & 0xf00) != 0) {
            return code + 257;
        }
        return (code & 0xf) == 9 ? code - 8 : code + 1;
    }

    // Number of the first count entries equal to value.
    private int countTile(int[] tiles, int value, int count) {
        int found = 0;
        for (int i = 0; i < count; i++) {
            if (tiles[i] == value) {
                found++;
            }
        }
        return found;
    }

    // Sorts the seat's tiles before its last slot, which keeps the drawn or offered tile.
    private void sortHand(int seat) {
        bubbleSort(hands[seat], handSizes[seat] - 1);
    }

    // Whether the seat's hand has been ready this round.
    private boolean isTenpai(int seat) {
        return seatReady[seat];
    }

    // Whether the tile belongs to a called or declared meld.
    private boolean isExcludedTile(int tile) {
        return (tile & 0xf000) != 0;
    }

    // Whether other sits just before seat in turn order, so seat 3 comes before seat 0.
    private boolean isChiLower(int seat, int other) {
        return (seat + 3) % 4 == other;
    }

    // Whether other sits just after seat in turn order.
    private boolean isChiUpper(int seat, int other) {
        return (seat + 1) % 4 == other;
    }

    /**
     * Under riichi a kan on the drawn tile (the last slot of seat 0) is allowed only when three
     * more copies are held and the kan leaves the tiles that complete the hand unchanged.
     */
    private boolean canKanInRiichi(int tile) {
        int last = handSizes[0] - 1;
        int[] kanHand = new int[14];
        copyTiles(hands[0], kanHand);
        int copies = 0;
        for (int i = 0; i < last && copies < 3; i++) {
            if (kanHand[i] == tile) {
                // 0x1000 marks the three slots of a concealed kan
                kanHand[i] |= 0x1000;
                copies++;
            }
        }
        if (copies < 3) {
            return false;
        }
        int[] wait = new int[1];
        for (int k = 0; k < 34; k++) {
            wait[0] = tileCode(k);
            if (isWinWithin(hands[0], wait, 1) != isWinWithin(kanHand, wait, 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With the pair in pairCode, splits the free tiles (no calledMask bit, before the first called
     * tile) into triplets and runs, trying both for each first free tile. Every complete split is
     * scored by scoreStandardHand, after markRonTriplet has marked the triplet that a ron tile
     * completed as open, and handResult takes the best score; when only checking
     * (handCheckOnly) a complete split just sets handComplete.
     */
    private void searchMeld() {
        int first = -1;
        for (int i = 0; i < 14 && (checkedHand[i] & 0xf000) == 0; i++) {
            if ((calledMask & (1 << i)) == 0) {
                first = i;
                break;
            }
        }
        if (first == -1) {
            if (handCheckOnly) {
                handComplete = true;
                return;
            }
            // The first split scored for this hand starts the best score anew.
            if (handResult == -1) {
                bestPoints = -1;
                bestHan = -1;
            }
            markRonTriplet();
            scoreStandardHand();
            handResult = bestPoints;
            return;
        }
        int tile = checkedHand[first];
        int second = findFreeTileAfter(tile, first);
        int third = second == -1 ? -1 : findFreeTileAfter(tile, second);
        if (third != -1) {
            addMeld(tile, first, second, third, false);
            searchMeld();
            removeMeld(first, second, third);
        }
        // Only ranks 1 to 7 start a run.
        if ((tile & 0xf) != 0 && (tile & 0xf) <= 7) {
            second = findFreeTileAfter(tile + 1, first);
            third = second == -1 ? -1 : findFreeTileAfter(tile + 2, second);
            if (third != -1) {
                addMeld(tile, first, second, third, true);
                searchMeld();
                removeMeld(first, second, third);
            }
        }
    }

    // Seven pairs, tried when no split into melds was scored; a scored hand becomes the result.
    private void scoreSevenPairs() {
        bestPoints = -1;
        bestHan = -1;
        checkSevenPairs();
        if (bestPoints != -1) {
            handResult = bestPoints;
        }
    }


    // Number of sequence melds (bit 0x20000) among the four melds.
    private int countChows() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if ((handMeldCodes[i] & 0x20000) != 0) {
                count++;
            }
        }
        return count;
    }

    // 2 when all four melds are winds, 1 for three wind melds with a wind pair, otherwise 0.
    private int fourWindsType() {
        int winds = 0;
        for (int i = 0; i < 4; i++) {
            int code = handMeldCodes[i] & 0xfff;
            if (code == 778 || code == 1035 || code == 1292 || code == 1549) {
                winds++;
            }
        }
        if (winds == 4) {
            return 2;
        }
        int pair = pairCode & 0xfff;
        if (winds == 3 && (pair == 778 || pair == 1035 || pair == 1292 || pair == 1549)) {
            return 1;
        }
        return 0;
    }

    // True when every one of the 14 tiles is a terminal or an honour.
    private boolean isAllTerminalsAndHonors() {
        for (int i = 0; i < 14; i++) {
            if (!isTerminalOrHonor(checkedHand[i])) {
                return false;
            }
        }
        return true;
    }

    // True when all 14 tiles are numbered tiles of one suit.
    private boolean isFullFlush() {
        int suit = checkedHand[0] & 0xf0;
        for (int i = 0; i < 14; i++) {
            if ((checkedHand[i] & 0xf00) != 0 || (checkedHand[i] & 0xf0) != suit) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the player's win in one of statistics[24] (below mangan) to statistics[29] (yakuman
     * or more), with the same limits as the score board.
     */
    private void tallyRank() {
        int han = this.bestHan;
        int row;
        if (han >= 13) {
            row = 29;
        } else if (han >= 11) {
            row = 28;
        } else if (han >= 8) {
            row = 27;
        } else if (han >= 6) {
            row = 26;
        } else if (han < 5 && (han != 4 || bestFu < 40) && (han != 3 || bestFu < 70)) {
            row = 24;
        } else {
            row = 25;
        }
        statistics[row]++;
    }

    /**
     * A computer seat wins: by tsumo on its own draw, or by ron on the discard that
     * canWinOnDiscard accepted and kept in pendingWinTile. The caller has just set up the table
     * for this seat (selectDiscard or canWinOnDiscard), which evaluateHand reads. The result is
     * shown in state 116, and drawScoreBoard takes the winner from turnSeat.
     */
    private void declareWin(boolean tsumo, int seat) {
        if (!tsumo) {
            hands[seat][handSizes[seat] - 1] = pendingWinTile & 0xfffff;
        }
        isTsumo = tsumo;
        turnSeat = seat;
        winnerSeat = seat;
        // Set when a seat other than 0 has won, until resetGame starts the next hand; state 116
        // and the hand drawing read it.
        computerWon = seat != 0;
        winPoints = evaluateHand(hands[seat], winYaku, winYakuHan);
        gameState = 116;
        drawBoardAll();
        // Ordinal 3 is the tsumo announcement and 4 the ron announcement.
        drawCallBanner(tsumo ? 3 : 4, seat);
        pauseDrawing(1500);
        drawBoardAll();
    }

    // A computer seat calls chi on the discard when shouldChi wants it; true when it called.
    private boolean tryCall(int seat, int tile) {
        int called = tile & 0xfff;
        // Decided on the hand without the discard, like the pon check in tryChi.
        if (riichiStates[seat] != 0 || remainingTiles <= 0 || !shouldChi(seat, called)) {
            return false;
        }
        int[] hand = hands[seat];
        hand[handSizes[seat] - 1] = called;
        int size = handSizes[seat];
        setupTable(size != 14, currentDealer == seat, riichiStates[seat], ippatsuFlags[seat], false, false, false,
                size, deadWall, roundWindTile(), seatWindOf(seat), called);
        if (findSequences(hand, callCandidates) < 1) {
            hand[handSizes[seat] - 1] = 8388608;
            return false;
        }
        // Marked as seat 0's chi in handleCommand: 0x4000 tags a chi, 0x200000 the claimed tile.
        int[] candidate = callCandidates[0];
        hand[candidate[0]] |= meldTags[seat] | 0x404000;
        hand[candidate[1]] |= meldTags[seat] | 0x404000;
        hand[handSizes[seat] - 1] |= meldTags[seat] | 0x204000;
        turnSeat = seat;
        meldTags[seat] -= 16777216;
        handSizes[seat] -= 3;
        // Tells tryAction that this seat took the discard and now discards without drawing.
        discardClaimed = true;
        firstTurnBroken = true;
        ippatsuFlags[0] = false;
        ippatsuFlags[1] = false;
        ippatsuFlags[2] = false;
        ippatsuFlags[3] = false;
        callMeldCounts[seat]++;
        sortTiles(hand);
        int from = discardingPlayer;
        discards[from][discardCounts[from] - 1] |= 0x100000;
        drawDiscards(from);
        drawPlayerHand(false, seat);
        drawCallBanner(7, seat);
        pauseDrawing(900);
        drawBoardAll();
        return true;
    }

    /**
     * Seat 0 draws its tile from the wall after the computer seats have played, and its commands
     * are worked out for state 106.
     */
    private void playTurn() {
        turnSeat = 0;
        remainingTiles--;
        int tile = drawnTile = nextWallTile();
        hands[0][handSizes[0] - 1] = tile;
        selectedTile = handSizes[0] - 1;
        drawHand(1, hands[0]);
        drawBoard();
        updateCallState();
        // In riichi a winning draw is offered at once; this also stops the automatic discards of
        // state 110, which run only while no command is selected.
        if (riichiStates[0] > 0 && isDrawing) {
            selectedCommand = 3;
        }
        drawDialog();
        drawCursorBar();
        gameState = 106;
    }

    /**
     * Seat 0 discards the selected tile (state 110), marked like the computer seats' discards in
     * resolveDiscard, and the other seats answer it through autoPlay.
     */
    private void dealTile() {
        turnSeat = 0;
        int index = selectedTile;
        int code = hands[0][index];
        hands[0][index] = 8388608;
        int last = discardCounts[0]++;
        discards[0][last] = code;
        if (index != handSizes[0] - 1) {
            discards[0][last] |= 0x400000;
        }
        if (ippatsuFlags[0]) {
            discards[0][last] |= 0x200000;
        }
        if (riichiStates[0] > 0) {
            discards[0][last] |= 0x1000000;
        }
        if (riichiStates[1] > 0) {
            discards[0][last] |= 0x2000000;
        }
        if (riichiStates[2] > 0) {
            discards[0][last] |= 0x4000000;
        }
        if (riichiStates[3] > 0) {
            discards[0][last] |= 0x8000000;
        }
        discardTurns[0][last] = ++expireCountdown;
        sortTiles(hands[0]);
        discardingPlayer = 0;
        drawHand(1, hands[0]);
        drawDiscards(0);
        // A riichi declared with this discard is announced.
        if (ippatsuFlags[0]) {
            drawBoard();
            drawRiichiStick(0);
            drawCallBanner(2, 0);
            pauseDrawing(900);
            drawBoardAll();
        }
        autoPlay(0);
    }

    /**
     * State 101: the fee for a hanchan is 30000 yen plus a charge that grows with the money held
     * (a tenth of it, in whole hundreds). Key 1 pays it and starts the game.
     */
    private void showStartDialog() {
        entryFee = currentMoney / 1000 * 100;
        setSoftKeyLabels("", "\u623b\u308b");
        graphics.drawImage(titleImage, 0, 0);
        drawCenteredText("\u53c2\u52a0\u8cbb\uff1a30000\u5186\uff0b\u624b\u6570\u6599" + entryFee + "\u5186", 120);
        drawCenteredText("\u6240\u6301\u91d1\uff1a" + currentMoney + "\u5186", 146);
        drawCenteredText("\u534a\u8358\u3092\u958b\u59cb\u3057\u307e\u3059\u304b\uff1f", 172);
    }

    // A new game starts its first hand with no honba and no wins counted yet.
    private void initRound() {
        honbaCount = 0;
        hanchanWinCount = 0;
    }

    /**
     * Reads the record that saveGame writes, field by field in the same order. The four leading
     * bytes tell loadOrInitSaveData which parts hold data; a missing or short file leaves them
     * unset.
     */
    private void loadGameData() {
        try {
            DataInputStream reader = FileStore.openInput("0", 0);
            saveInitFlag = reader.readByte();
            scoreInitFlag = reader.readByte();
            bestScoreInitFlag = reader.readByte();
            resumeInitFlag = reader.readByte();
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 10; j++) {
                    rankingScores[i][j] = reader.readInt();
                }
                rankingTopScores[i] = reader.readInt();
                recordScores[i] = reader.readInt();
            }
            colorIndex = reader.readInt();
            hasSavedGame = reader.readBoolean();
            showNotenHands = reader.readBoolean();
            isDrawing = reader.readBoolean();
            cpuSpeed = reader.readByte();
            for (int i = 0; i < 4; i++) {
                scores[i] = reader.readInt();
            }
            riichiSticks = reader.readInt();
            honbaCount = reader.readInt();
            roundIndex = reader.readInt();
            currentDealer = reader.readInt();
            musicVolume = reader.readInt();
            expireCountdown = reader.readInt();
            expireCountdown = reader.readInt();
            for (int i = 0; i < 55; i++) {
                statistics[i] = reader.readInt();
            }
            for (int i = 0; i < 14; i++) {
                deadWall[i] = reader.readInt();
            }
            for (int i = 0; i < 34; i++) {
                tileKindCounts[i] = reader.readInt();
            }
            for (int i = 0; i < 136; i++) {
                wallTiles[i] = reader.readInt();
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 14; j++) {
                    hands[i][j] = reader.readInt();
                }
                handSizes[i] = reader.readInt();
                handValues[i] = reader.readInt();
                yakuCounts[i] = reader.readInt();
                callMeldCounts[i] = reader.readInt();
                strongHandFlags[i] = reader.readBoolean();
                discardCounts[i] = reader.readInt();
                for (int j = 0; j < 25; j++) {
                    discards[i][j] = reader.readInt();
                    discardTurns[i][j] = reader.readInt();
                }
                meldTags[i] = reader.readInt();
                riichiStates[i] = reader.readInt();
                ippatsuFlags[i] = reader.readBoolean();
                furitenFlags[i] = reader.readBoolean();
            }
            selectedTile = reader.readInt();
            indicatorCount = reader.readInt();
            deadWallIndex = reader.readInt();
            remainingTiles = reader.readInt();
            drawnTile = reader.readInt();
            dialogResult = reader.readInt();
            currentDealer = reader.readInt();
            turnSeat = reader.readInt();
            discardingPlayer = reader.readInt();
            cursorX = reader.readInt();
            cursorY = reader.readInt();
            cursorWidth = reader.readInt();
            cursorHeight = reader.readInt();
            pendingWinTile = reader.readInt();
            hanchanWinCount = reader.readInt();
            dealInCount = reader.readInt();
            currentMoney = reader.readInt();
            highestMoney = reader.readInt();
            wallPos = reader.readInt();
            handOpened = reader.readBoolean();
            justCalled = reader.readBoolean();
            firstTurnBroken = reader.readBoolean();
            isEastRound = reader.readBoolean();
            kanJustMade = reader.readBoolean();
            callsBlocked = reader.readBoolean();
            riichiWinPassed = reader.readBoolean();
            gameInProgress = reader.readBoolean();
            isDrawing = reader.readBoolean();
            isDrawing = reader.readBoolean();
            isDrawing = reader.readBoolean();
            isDrawing = reader.readBoolean();
            infoFetchedMonth = reader.readInt();
            infoNextFetchMonth = reader.readInt();
            for (int i = 0; i < 20; i++) {
                noticeTexts[i] = reader.readUTF();
            }
            reader.close();
        } catch (Exception e) {
        }
    }

    /**
     * The phrase a seat says on the result screen. set 0 is the winner and 1 a payer; 2 and 3 are
     * the same for a win of 36000 points or more. Each seat keeps its own character, as in the
     * greetings of states 102 and 125.
     */
    private String pickPhrase(int seat, int set) {
        String[][] phrases = {
                { "\u3084\u3063\u305f\u301c\uff01", "\u3057\u307e\u3063\u305f\uff01", "\u6700\u9ad8\u301c\uff01", "\u75db\u3059\u304e\u308b\u2026" },
                { "\u3088\u3063\u3057\u3083\uff01", "\u304f\u305d\u301c\uff01", "\u5927\u7269\u3060\u305c\uff01", "\u30de\u30b8\u304b\u3088\uff01" },
                { " \u30ac\u30a9\u301c\uff01", " \u30ac\u30a5\u2026", "\u30ac\u30aa\u30aa\u301c\uff01", " \u30ae\u30e3\u30aa\u301c" },
                { "\u3046\u308c\u3057\u3044\u308f", "\u3042\u3089\u3089\u2026", "\u3059\u3054\u3044\u308f\uff01", "\u3072\u3069\u3044\u308f\u2026" } };
        return phrases[seat][set];
    }

    // The "button layout" button and its positions take the slot of the 10-key button, so they
    // are offered only without the 10-key mode.
    private boolean hasNoKeypad() {
        return !keypadModeAvailable;
    }

    /**
     * Key pressed when a touched list row is released: the row was already selected by
     * setMenuCursor on the press, so the list screens confirm it with key 1. 0 elsewhere.
     */
    private int menuConfirmKey(int slot) {
        switch (gameState) {
            case 0:
            case 1:
            case 2:
            case 103:
            case 122:
                return 1;
        }
        return 0;
    }

    // Key for a touched entry 7 to 15 outside the options screen: it confirms, like the other
    // unlisted entries.
    private int entryConfirmKey() {
        return 1;
    }

    /**
     * Draws touch button id from its slot: the panel behind it is put back first, so a disabled
     * button disappears. Button images hold the released face above the pressed one (placeLabel
     * takes half the image height); a button without an image is drawn as a panel.
     */
    private void drawSlotPair(int id, boolean pressed) {
        int slot = findIndex(id);
        if (slot == -1) {
            return;
        }
        int width = buttonWidth[slot];
        int height = buttonHeight[slot];
        drawLayerTile(buttonX[slot], buttonY[slot], width, height);
        if (!buttonEnabled[slot]) {
            return;
        }
        // Slot positions are in layout units; the board starts screenOffsetX/Y into the layout.
        int x = buttonX[slot] - screenOffsetX;
        int y = buttonY[slot] - screenOffsetY;
        String label = buttonLabelTexts[slot].toString();
        GameImage image = getButtonImage(id);
        if (image == null) {
            // A text button keeps the panel style that drawFrame leaves, whatever choice list
            // has set since (a dialog's blue).
            boolean listStyle = greyPanelStyle;
            greyPanelStyle = true;
            drawPanel(x, y, width, height, pressed);
            greyPanelStyle = listStyle;
        } else {
            int half = image.getHeight() / 2;
            painter.drawRegion(image, x, y, 0, pressed ? half : 0, image.getWidth(), half);
        }
        // The label's lines, 14 apart, are centred on the button as drawButton centres one line,
        // and one unit lower, as the glyphs and their outline reach above a line's top; so they
        // stay inside it. They are drawn at the size fontScalePercent gives (75% for a wide
        // label of buttons 7 to 10 in portrait).
        if (label.length() > 0) {
            int size = painter.getFontSize();
            painter.setFontSize(size * fontScalePercent(id) / 100);
            int textHeight = countChar(label, '\n') * 14 + painter.getFontSize();
            drawOutlinedText(label, x + (width - maxLineWidth(label)) / 2, y + (height - textHeight) / 2 + 1,
                    Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            painter.setFontSize(size);
        }
    }

    // Draws every enabled button that placeLabel has placed.
    private void drawButtons() {
        for (int i = 0; i < labelCount; i++) {
            if (buttonEnabled[i]) {
                drawSlotPair(buttonIds[i], false);
            }
        }
    }

    // Stops timer index; it runs again once it is activated.
    private void stopTimer(int index) {
        timerActive[index] = false;
    }

    /**
     * Closes the draw so what is drawn so far shows, waits millis (0 returns at once) and opens it
     * again.
     */
    private void pauseDrawing(int millis) {
        graphics.endDraw();
        pauseFrame(millis);
        graphics.beginDraw();
    }

    // Clears the cursor bar under seat 0's hand.
    private void hideCursor() {
        graphics.beginDraw();
        restoreBackground(8, 205, 224, 3);
        graphics.endDraw();
    }

    /**
     * The centre of the table: round, honba count, tiles left and the dora indicators, then the
     * four seat boxes. deadWall[0] and deadWall[2] up to indicatorCount - 1 are the shown
     * indicators; deadWall[1] is the hidden one.
     */
    private void drawBoard() {
        drawRectOnBoard(84, 86, 72, 54, Color.rgb(0, 0, 0));
        drawRoundLabel(88, 88);
        drawLabel(honbaCount + "本", 130, 88, Color.rgb(255, 255, 255));
        // The tiles left and the indicators are the hand's: the pre-round menu (103) comes before
        // its deal, and the result (119, 120) centres its message where they stand.
        if (gameState > 103 && gameState < 119) {
            drawRemainingCount();
            int x = 88;
            for (int i = 0; i < indicatorCount; i++) {
                if (i != 1) {
                    drawTile(deadWall[i], x, 116, 4, false, false);
                    x += 13;
                }
            }
        }
        for (int seat = 0; seat < 4; seat++) {
            drawSeatInfo(seat, false);
        }
    }

    private void drawRemainingCount() {
        drawRectOnBoard(88, 102, 64, 14, Color.rgb(0, 0, 0));
        drawLabel("残" + (remainingTiles < 0 ? 0 : remainingTiles), 88, 102, Color.rgb(255, 255, 255));
    }

    /**
     * Draws count entries of tiles as one seat's row. Types 0 and 5 (seat 0's hand, open tiles)
     * run right 16 apart, 1 (seat 2's hand) left and 2 (seat 3) down 10 apart, 3 (seat 1) up 10
     * apart from its right edge x. Discards (4 seat 0, 8 seat 1, 6 seat 2, 7 seat 3) run in rows of
     * six, 13 apart or 17 for a riichi tile laid sideways (0x200000), rows 17 apart. A claimed
     * discard (0x100000), or in state 107 one discarded from the hand (0x400000), is drawn marked.
     */
    private void drawTileRow(int[] tiles, int x, int y, int type, int count) {
        int mark = gameState == 107 ? 0x400000 : 0x100000;
        int px = x;
        int py = y;
        for (int i = 0; i < count; i++) {
            int code = tiles[i];
            boolean sideways = code != -1 && (code & 0x200000) != 0;
            boolean marked = code != -1 && (code & mark) != 0;
            int face = code == -1 || code == 0x800000 ? code : code & 0xfff;
            switch (type) {
                case 0:
                case 5:
                    drawTile(face, x + i * 16, y, type, false, false);
                    break;
                case 1:
                    drawTile(face, x - (i + 1) * 10, y, type, false, false);
                    break;
                case 2:
                    drawTile(face, x, y + i * 10, type, false, false);
                    break;
                case 3:
                    drawTile(face, x - 17, y - (i + 1) * 10, type, false, false);
                    break;
                default: {
                    int step = sideways ? 17 : 13;
                    int row = i / 6;
                    if (i % 6 == 0) {
                        // A new row starts back at x, y, moved 17 per row away from the centre.
                        px = type == 4 ? x : type == 8 ? x + row * 17 : type == 7 ? x - row * 17 : x;
                        py = type == 4 ? y + row * 17 : type == 6 ? y - row * 17 : y;
                    }
                    switch (type) {
                        case 4:
                            drawTile(face, px, py, type, marked, sideways);
                            px += step;
                            break;
                        case 8:
                            py -= step;
                            drawTile(face, px, py, type, marked, sideways);
                            break;
                        case 6:
                            px -= step;
                            drawTile(face, px, py, type, marked, sideways);
                            break;
                        case 7:
                            drawTile(face, px, py, type, marked, sideways);
                            py += step;
                            break;
                    }
                    break;
                }
            }
        }
    }

    // State 107: the discard rows again, with drawTileRow marking the tiles discarded from the hand.
    private void drawAllDiscards() {
        drawDiscards(0);
        drawDiscards(1);
        drawDiscards(2);
        drawDiscards(3);
    }

    // Width of the widest of the items, as drawn on one line each.
    private int maxWidth(String[] items) {
        int maxWidth = 0;
        for (int i = 0; i < items.length; i++) {
            if (maxWidth <= graphics.stringWidth(items[i])) {
                maxWidth = graphics.stringWidth(items[i]);
            }
        }
        return maxWidth;
    }

    // x is the right edge: the text ends at x, drawn in the given colour.
    private void drawRightText(String text, int x, int y, int color) {
        graphics.setColor(color);
        drawTextEndingAt(text, x, y);
    }

    /**
     * True while a command that is given a candidate (riichi 2 or kan 5) is selected on the own
     * turn, so left and right and a touch on the hand pick among callCandidates instead of a tile.
     */
    private boolean isBusyState() {
        return this.selectedCommand == 2 || this.selectedCommand == 5;
    }

    /**
     * True when the cursor bar marks the columns of callCandidates[candidateIndex]: kan, pon and
     * chi (5 to 7) on a call, and the candidate commands of the own turn.
     */
    private boolean isMultiSelect() {
        if (gameState == 111) {
            return this.selectedCommand >= 5;
        }
        return isBusyState();
    }

    /**
     * Buttons in the landscape side panels are drawn at another size whenever the zoom is not 100
     * percent.
     */
    private boolean isScaled() {
        return zoomPercent() != 100;
    }

    /**
     * The rotate button steps landscape (1), portrait (2) and automatic (6); any other value,
     * such as 0 before a choice was made, goes to landscape.
     */
    private int nextOrientation(int current) {
        switch (current) {
            case 1:
                return 2;
            case 2:
                return 6;
            default:
                return 1;
        }
    }

    /**
     * While a key wait runs (waitingForKey), a touch on the board answers it as the fire key.
     */
    private boolean isWaitingForKey(int x, int y) {
        return waitingForKey;
    }

    // A value from 0 to bound - 1.
    private int nextRandom(int bound) {
        return random.nextInt(bound);
    }

    /**
     * Sets a timer's interval and whether it repeats; restartTimer starts it. Timer 0 drives the
     * frame ticks and timer 1 the alert countdown (onTick).
     */
    private void setTimer(int index, int interval, boolean repeat) {
        timerInterval[index] = interval;
        timerRepeat[index] = repeat;
    }

    private String clockLabel() {
        return ((displayOptions & 1) != 0) ? "する" : "しない";
    }

    /**
     * Minutes left on a reward, 0 when it is not running. A negative expiry is a duration stored
     * in state -4 (suspendSlot) and counts in full.
     */
    private int rewardStatus(int key) {
        long left = rewardExpiry[key] < 0 ? -rewardExpiry[key] : rewardExpiry[key] - System.currentTimeMillis();
        return left > 0 ? (int) (left / 60000L) : 0;
    }

    private int getRemainingHours(int key) {
        return rewardStatus(key) / 60;
    }

    // "23時間" from an hour on, "45分" below it.
    private String rewardRemainingText(int key) {
        int minutes = rewardStatus(key);
        return minutes >= 60 ? minutes / 60 + "時間" : minutes + "分";
    }

    /**
     * The rewarded video after its confirmation: the reward of activeSlot is granted only when the
     * video was started (adWatched, set by showRewardedAd).
     */
    private void waitForVideo() {
        adWatched = false;
        showRewardedAd();
        if (adWatched) {
            suspendSlot();
        }
    }

    private String versionString() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // The model name kept in the config file (kishu).
    private String getDeviceName() {
        return Build.MODEL;
    }

    // Counts the yaku at index in the win list under its statistics row (30 to 54).
    private void countEvent(int index) {
        int code = winYaku[index];
        int[] codes = {256, 512, 258, 8451, 257, 262, 260, 8453, 8455, 4612, 4611, 4609, 514, 518, 521,
                517, 522, 8962, 520, 519, 4864, 4865, 5632, 265, 264, 266};
        int[] rows = {30, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49,
                50, 51, 52, 52, 53};
        // Every yakuman (0xa00 or 0xb00) counts in the last row.
        if ((code & 0xf00) == 0xa00 || (code & 0xf00) == 0xb00) {
            statistics[54]++;
            return;
        }
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                statistics[rows[i]]++;
                return;
            }
        }
    }

    /**
     * The notice after the rotate button (true: the new orientation) or the operation button
     * (false: OPTION_TEN_KEY is the 10-key mode, OPTION_KEY_MODE the key mode, neither the touch
     * mode).
     */
    private String getControlModeLabel(boolean orientationChanged) {
        if (orientationChanged) {
            return replaceAll(getRotateLabel(orientation), "\n", "").trim();
        }
        if ((displayOptions & OPTION_TEN_KEY) != 0) {
            return "10キー操作";
        }
        return ((displayOptions & OPTION_KEY_MODE) != 0) ? "キー操作" : "タッチ操作";
    }

    /**
     * Registers score in the online ranking of table, or with -1 only reads it. The reply is
     * OK|entries|1st|2nd|3rd|all-time rank|beyond the list (0/1)|rank among the latest 100.
     */
    private boolean fetchRanking(int score, int table) {
        String[] reply = splitString('|', readResponseText("http://android.games.example/common/ranking.php?app=Majan43"
                + "&table=" + table + "&score=" + score + "&key=" + getTableKey()));
        if (!reply[0].equals("OK")) {
            return false;
        }
        netEntryCount = parseLeadingInt(reply[1]);
        netTopScore1 = parseLeadingInt(reply[2]);
        netTopScore2 = parseLeadingInt(reply[3]);
        netTopScore3 = parseLeadingInt(reply[4]);
        rankAllTime = parseLeadingInt(reply[5]);
        rankBeyondList = reply[6].equals("1");
        rankRecent = parseLeadingInt(reply[7]);
        return true;
    }

    // Sets the comment of the entry at the given all-time rank; the reply is OK or NG.
    private boolean postRanking(int score, int rank, String comment, int table) {
        String reply = readResponseText("http://android.games.example/common/comment.php?app=Majan43"
                + "&table=" + table + "&rank=" + rank + "&score=" + score + "&comment=" + urlEncode(comment)
                + "&key=" + getTableKey());
        return splitString('|', reply)[0].equals("OK");
    }

    // The large font is twice the normal 12.
    private int largeTextWidth(String text) {
        graphics.saveState();
        graphics.setFontSize(24);
        int width = graphics.stringWidth(text);
        graphics.restoreState();
        return width;
    }

    private void drawLargeString(String text, int x, int y) {
        graphics.saveState();
        graphics.setFontSize(24);
        graphics.drawString(text, x, y);
        graphics.restoreState();
    }

    // Keeps where the menu of this state stands (count rows of height h from x, y, w wide), so
    // that menuItemAt finds the row that a touch is on.
    private void setPanelState(int x, int y, int w, int h, int count, boolean a, boolean b, boolean c) {
        actionTarget = gameState;
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuRowHeight = h;
        menuRowCount = count;
        for (int i = 0; i < count; i++) {
            entryEnabled[i] = true;
        }
    }

    // Buttons are laid out for the 400-wide landscape board and shrink with a narrower one;
    // the portrait layout is never zoomed.
    private int zoomPercent() {
        return portraitLayout ? 100 : boardWidth * 100 / 400;
    }

    // No other image is known for any button: the caller keeps the one it chose.
    private GameImage replaceButtonImage(int id, GameImage image) {
        return null;
    }

    /**
     * Persons.gif holds the four players' pictures side by side, 30 by 40 each, in seat order.
     */
    private void drawPortrait(int x, int y, int player) {
        graphics.drawRegion(personsImage, x, y, player * 30, 0, 30, 40);
    }

    /**
     * AI estimate of a hand that buildWaitPatterns has just split (its meldData, waitPatterns and
     * calledMask). Complete melds, called ones included, count 30 each; the first pair 20, further
     * pairs 12; two-sided shapes 16 and edge or closed shapes 10, but only while melds and shapes
     * make fewer than four blocks. Each loose tile adds 1 to 3 by how easily it joins a shape, and
     * each dora among the first size tiles 4. A ready hand (three melds, a pair and a two-sided
     * shape) scores 126.
     */
    private int scoreHandShape(int[] tiles, int size) {
        int blocks = meldDataCount + (14 - size) / 3;
        int score = blocks * 30;
        boolean hasPair = false;
        for (int k = 0; k < waitPatternCount; k++) {
            int shape = waitPatterns[k];
            if ((shape & 0x100000) != 0 && !hasPair) {
                hasPair = true;
                score += 20;
                continue;
            }
            if (blocks >= 4) {
                continue;
            }
            blocks++;
            if ((shape & 0x100000) != 0) {
                score += 12;
            } else if ((shape & 0x800000) != 0) {
                score += 16;
            } else {
                score += 10;
            }
        }
        for (int i = 0; i < size; i++) {
            int tile = tiles[i];
            if (tile == 8388608 || (tile & 0xf000) != 0) {
                continue;
            }
            if (isDora(tile)) {
                score += 4;
            }
            if ((calledMask & (1 << i)) != 0) {
                continue;
            }
            if ((tile & 0xf00) != 0) {
                score += yakuhaiCount(tile) > 0 ? 2 : 1;
            } else {
                int rank = tile & 0xf;
                score += rank == 1 || rank == 9 ? 1 : rank == 2 || rank == 8 ? 2 : 3;
            }
        }
        return score;
    }
}
