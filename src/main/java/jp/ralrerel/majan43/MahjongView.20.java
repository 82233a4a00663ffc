package jp.ralrerel.majan43;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.lang.reflect.Array;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final int PAUSE = -10341;
    private static final int RULE_USE_WOODEN_STICK = 16;
    private static final int RUNNING = -10340;
    private static final int STOP = -10399;
    static Context appContext;
    public static GameCanvas painter;
    public static boolean surfaceLost;
    private boolean menuKeyDown;
    private int animStep;
    private int inputDelay;
    private boolean volumeUpDown;
    private boolean volumeDownDown;
    private float trackballX;
    private float trackballY;
    private int barPos;
    private boolean trackballPressed;
    private volatile boolean layoutLocked;
    public int ruleFlags;
    private int bestCount;
    private Majan43 activity;
    private int offsetX;
    private GameImage chipIcon;
    private int offsetY;
    private int calibrationCount;
    private int choseIndex;
    private int emptySeat;
    private int prevGameState;
    private int offsetX2;
    private int offsetY2;
    private boolean backDisabled;
    private boolean backRequested;
    private int discardSlot;
    private float scale;
    private boolean animating;
    private boolean dialogOpen;
    private boolean needsRedraw;
    private boolean isDirty;
    private boolean finished;
    private boolean drawQueued;
    private int frameCount;
    private boolean autoStart;
    private boolean fireHeld;
    private int frameCounter;
    private boolean ready;
    private boolean actionDirty;
    private boolean prevFire;
    private int frameTick;
    private boolean busy;
    private boolean backHeld;
    private boolean inKeyEvent;
    private int frameIndex;
    private boolean inTimerEvent;
    public int activeSlot;
    private boolean doraMode;
    private long lastTouchTime;
    private int heldSlot;
    private boolean adReady;
    private int subState;
    private int kanCount;
    private int pendingAction;
    private boolean shockMode;
    private boolean doraAdded;
    private boolean isFinished;
    private long lastFrameTime;
    private int cellSize;
    private boolean isPaused;
    private int levelIndex;
    private GameImage buttonHome;
    private int lastAction;
    private int expireCountdown;
    private int dialogResult;
    private String inputText;
    private long lastActionTime;
    private long lastMoveTime;
    private int choseCode;
    private long idleSince;
    private int lastKeyCode;
    private int countdownValue;
    private boolean backKeyDown;
    private int[][] handTiles;
    private int[] discardRiver;
    private int gameState;
    private int[] handBuffer;
    private int[][] playerHands;
    private int[] tileCounts;
    private int[] wallTiles;
    private int[] sortedHand;
    private int[] handWork;
    private int[] playerPoints;
    private int[] playerRanks;
    private int[] playerWinds;
    private int[] pointDiffs;
    private boolean[] riichiFlags;
    private int[] meldCounts;
    private int[][] discards;
    private int[][] discardFlags;
    private int[][] meldTiles;
    private int[] ponCounts;
    private int[] kanCounts;
    private String[] playerNames;
    private int[] statValues;
    final String[] statLabels;
    final String[] statPageTitles;
    private boolean[] seatActive;
    private boolean[] seatDone;
    private int[] seatValues;
    private int[] seatBonus;
    final String[] titleMenuLabels;
    final String[] continueLabels;
    final String[] recordLabels;
    final String[] actionLabels;
    final String[] backLabels;
    private int sdkVersion;
    private Thread gameThread;
    private boolean[] timerActive;
    private boolean[] timerRepeat;
    private int[] timerInterval;
    private int[] timerRemaining;
    private int lastDirection;
    private boolean[] keyPending;
    private boolean[] keyReleasePending;
    private long[] keyPressTimes;
    private int[] scrollValues;
    private int[] scrollTargets;
    private boolean renewOnly;
    private StringBuffer logBuffer;
    private StringBuffer textBuffer;
    private String statusText;
    private int altTimer;
    private boolean[] flipFlags;
    private boolean[] backVisible;
    private boolean[] pressFlags;
    private boolean[] releaseFlags;
    private int[] seatPoints;
    private int[] seatPointDiffs;
    private int[] seatRanks;
    private int[] seatOrder;
    private int[] seatChips;
    private int[] seatTotals;
    int[] defaultSettings;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonW;
    private int[] buttonH;
    private int[] buttonIds;
    private int[] buttonActions;
    private int[] buttonStates;
    private int[] buttonColors;
    private int[] buttonValues;
    private boolean[] buttonEnabled;
    private boolean[] buttonPressed;
    private StringBuffer[] slotLabels;
    private boolean[] windowVisible;
    private int[] windowX;
    private int[] windowY;
    private int[] windowW;
    private int[] windowH;
    private int[] windowIds;
    private int[] windowStates;
    private String[] windowTitles;
    private String[] windowTexts;
    private int[] cursorCells;
    private int[] fieldOrder;
    private int[] gridY;
    final int[][] gridCells;
    private int[] configFlags;
    private long[] messageDeadlines;
    private int[] lineHeights;
    private int[] counters;
    private int[] bufferSeq;
    private boolean[] seatReady;
    private int[] seatX;
    private int[] seatY;
    private int[] seatState;
    private boolean[] seatVisible;
    private int itemCount;
    private String[] messages;
    private SurfaceHolder surfaceHolder;
    private Font touchInput;

    public MahjongView(Context context) {
        super(context);
        this.handTiles = (int[][]) Array.newInstance(Integer.TYPE, new int[]{2, 10});
        this.discardRiver = new int[2];
        this.gameState = PAUSE;
        this.handBuffer = new int[14];
        this.playerHands = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 14});
        this.tileCounts = new int[34];
        this.wallTiles = new int[136];
        this.sortedHand = new int[14];
        this.handWork = new int[14];
        this.playerPoints = new int[4];
        this.playerRanks = new int[4];
        this.playerWinds = new int[4];
        this.pointDiffs = new int[4];
        this.riichiFlags = new boolean[4];
        this.meldCounts = new int[4];
        this.discards = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 25});
        this.discardFlags = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 25});
        this.meldTiles = (int[][]) Array.newInstance(Integer.TYPE, new int[]{14, 4});
        this.ponCounts = new int[4];
        this.kanCounts = new int[4];
        this.playerNames = new String[4];
        this.statValues = new int[55];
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
        this.seatActive = new boolean[4];
        this.seatDone = new boolean[4];
        this.seatValues = new int[4];
        this.seatBonus = new int[4];
        this.titleMenuLabels = new String[]{"\u30b2\u30fc\u30e0\u958b\u59cb", "\u5404\u7a2e\u30c7\u30fc\u30bf",
                "\u6210\u7e3e\u8868\u793a", "\u904a\u3073\u65b9", "\u30aa\u30d7\u30b7\u30e7\u30f3"};
        this.continueLabels = new String[]{"\u521d\u3081\u304b\u3089", "\u7d9a\u304d\u304b\u3089"};
        this.recordLabels = new String[]{"\u534a\u8358\u6700\u9ad8\u5f97\u70b9", "\u6700\u5927\u6240\u6301\u91d1"};
        this.actionLabels = new String[]{"局開始", "保存してタイトル", "保存して終了"};
        this.backLabels = new String[]{"保存してタイトル", "保存して終了"};
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.gameThread = null;
        // The timer arrays are parallel and sized to match the seven-iteration loops in run.
        // Change the length and the loops together.
        this.timerActive = new boolean[7];
        this.timerRepeat = new boolean[7];
        this.timerInterval = new int[7];
        this.timerRemaining = new int[7];
        this.lastDirection = 0;
        // Pending indices from firstPendingCall and firstPendingWin index these arrays, so slot
        // numbers must stay below 26.
        this.keyPending = new boolean[26];
        this.keyReleasePending = new boolean[26];
        this.keyPressTimes = new long[26];
        this.scrollValues = new int[3];
        this.scrollTargets = new int[3];
        this.renewOnly = false;
        this.logBuffer = new StringBuffer("");
        this.textBuffer = new StringBuffer("");
        this.statusText = "";
        this.altTimer = 0;
        this.flipFlags = new boolean[4];
        this.backVisible = new boolean[4];
        this.pressFlags = new boolean[4];
        this.releaseFlags = new boolean[4];
        this.seatPoints = new int[4];
        this.seatPointDiffs = new int[4];
        this.seatRanks = new int[4];
        this.seatOrder = new int[4];
        this.seatChips = new int[4];
        this.seatTotals = new int[4];
        this.defaultSettings = new int[]{7, 1, 6, 20};
        // The button arrays are parallel and indexed by the same slot, so keep their lengths
        // equal.
        this.buttonX = new int[31];
        this.buttonY = new int[31];
        this.buttonW = new int[31];
        this.buttonH = new int[31];
        this.buttonIds = new int[31];
        this.buttonActions = new int[31];
        this.buttonStates = new int[31];
        this.buttonColors = new int[31];
        this.buttonValues = new int[31];
        this.buttonEnabled = new boolean[31];
        this.buttonPressed = new boolean[31];
        this.slotLabels = new StringBuffer[31];
        // The window arrays are parallel and indexed by the same window.
        this.windowVisible = new boolean[16];
        this.windowX = new int[16];
        this.windowY = new int[16];
        this.windowW = new int[16];
        this.windowH = new int[16];
        this.windowIds = new int[16];
        this.windowStates = new int[16];
        this.windowTitles = new String[16];
        this.windowTexts = new String[16];
        this.cursorCells = new int[8];
        this.fieldOrder = new int[9];
        this.gridY = new int[9];
        this.gridCells = new int[][]{
                new int[]{40, 40},
                new int[]{120, 40},
                new int[]{200, 40},
                new int[]{40, 120},
                new int[]{120, 120},
                new int[]{200, 120},
                new int[]{40, 200},
                new int[]{120, 200},
                new int[]{200, 200}};
        this.configFlags = new int[50];
        // messageDeadlines and lineHeights both hold 15 entries. Keep the two lengths equal.
        this.messageDeadlines = new long[15];
        this.lineHeights = new int[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
        this.counters = new int[7];
        this.bufferSeq = new int[4];
        this.seatReady = new boolean[4];
        this.seatX = new int[4];
        this.seatY = new int[4];
        this.seatState = new int[4];
        this.seatVisible = new boolean[4];
        this.itemCount = 6;
        this.messages = new String[20];
        appContext = context;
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
            volumeUpDown = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownDown = true;
        }
        // Back asks to quit only in state STOP or 0, only when not disabled, and only from a
        // non-pad source.
        if ((gameState == STOP || gameState == 0)
                && (msg.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (msg.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            if (keyCode == KeyEvent.KEYCODE_BACK && !backDisabled) {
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
                // release reaches markSlotClosed, as button B in onKeyUp.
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
            int d = mapKeyCode(keyCode);
            markSlotOpen(d);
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
            volumeUpDown = false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownDown = false;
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
            markSlotClosed(mapKeyCode(keyCode));
        }
        // Any key release clears discardSlot and heldSlot. A back release also clears
        // countdownValue.
        discardSlot = -1;
        heldSlot = -1;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            countdownValue = 0;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU) ) {
            return true;
        }
        return super.onKeyUp(keyCode, msg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent widget) {
        // && binds before ||, so any touch while the ad is visible hides it and is consumed.
        // Otherwise only a non-UP touch with adReady set does this.
        if (widget.getAction() != MotionEvent.ACTION_UP && adReady || activity.adVisible) {
            adReady = false;
            releaseAd();
            activity.hideAd();
            return true;
        }
        // Touches that arrive before the painter exists are dropped.
        if (painter == null) return true;
        if (this.lastTouchTime != 0L) {
            this.lastTouchTime = System.currentTimeMillis();
        }
        // These buffers hold four points, so the touch count used below must stay at most 4.
        float[] x = new float[4];
        float[] y = new float[4];
        int mode = widget.getAction();
        x[0] = widget.getX();
        y[0] = widget.getY();
        int count;
        int start;
        // touchInput exists only at SDK 5 and above, matching the constructor. Older levels use
        // the raw action and a single point.
        if (sdkVersion >= 5) {
            mode = touchInput.handle(widget);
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
            // Removes both offsets and the scale. With offsetX 10, offsetX2 5 and scale 2, a raw x
            // of 60 maps to (60 - 10 - 10) / 2 = 20. y is shifted up a further 2 units.
            x[i] = (x[i] - (float) this.offsetX - (float) this.offsetX2 * this.scale) / this.scale;
            y[i] = (y[i] - (float) this.offsetY - (float) this.offsetY2 * this.scale) / this.scale - 2.0f;
            if (this.gameState != RUNNING) {
                x[i] = convertX((int) x[i]);
                y[i] = convertY((int) y[i]);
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
        int timer2 = 0;
        // Dispatch is tried at most four times, 25 ms apart. The event is consumed even if all
        // four attempts fail.
        while (!dispatchTouchEvents(mode, start, count, x, y)) {
            sleepQuietly(25);
            if (timer2 > 2) {
                break;
            }
            timer2++;
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent msg) {
        this.trackballX = msg.getX();
        this.trackballY = msg.getY();
        int act = msg.getAction();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                this.trackballPressed = true;
                markSlotOpen(1);
                break;
            case MotionEvent.ACTION_UP:
                this.trackballPressed = false;
                markSlotClosed(1);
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
                if (handleTrackballMove(direction, this.trackballX, this.trackballY, d)) {
                    this.lastDirection = direction;
                    this.lastMoveTime = t;
                } else {
                    this.lastMoveTime = t;
                    if ((t - this.lastActionTime) > 100) {
                        selectSlot(direction);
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

        drawSplash();
        FileStore.prepare("0", 28000);
        initGame();
        buildMenuItems();
        // The wooden-stick bit of ruleFlags is read once here, after initGame and buildMenuItems.
        if ((ruleFlags & RULE_USE_WOODEN_STICK) != 0) {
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
            checkRonTimeout();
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
                painter.requestUpdate(3);
                setMessage(dialogResult, inputText);
                dialogResult = 0;
            }
            // One pending press is handled per pass. Its flag is cleared even when it maps to no
            // action or inputDelay is running, so the press is dropped rather than queued.
            i = firstPendingCall();
            if (i != -1) {
                keyPending[i] = false;
                int mapping = mapKeyToAction(i);
                if (mapping != -1 && inputDelay == 0) {
                    // inKeyEvent and inTimerEvent mark where handleEvent was called from, and only
                    // for the length of that call.
                    inKeyEvent = true;
                    handleEvent(0, mapping);
                    inKeyEvent = false;
                }
            }
            // Releases are handled regardless of inputDelay.
            i = firstPendingWin();
            if (i != -1) {
                keyReleasePending[i] = false;
                inKeyEvent = true;
                handleEvent(1, i);
                inKeyEvent = false;
            }
            // Event 3 with 0 is sent before quitApp, and the request flag is cleared only
            // afterwards.
            if (backRequested) {
                handleEvent(3, 0);
                quitApp();
                backRequested = false;
                needsRedraw = true;
            }

            if (this.isPaused) {
                if (this.activeSlot == 0) {
                    handleEvent(3, 0);
                }
                playRound();
                this.isPaused = false;
                needsRedraw = true;
            }

            if (needsRedraw || isDirty) {
                needsRedraw = false;
                isDirty = false;
                handleEvent(3, 0);
            }
            if (drawQueued) {
                drawQueued = false;
                flushQueuedDraws();
                flushPendingDraws();
            }
            busy = false;
            if (actionDirty) {
                actionDirty = false;
                finishRound();
            }
            if (autoStart) {
                autoStart = false;
                // Holding DrawLock.lock keeps the three slot redraws inside one painter update.
                synchronized (DrawLock.lock) {
                    painter.beginUpdate();
                    drawSlotPair(4, false);
                    drawSlotPair(5, false);
                    drawSlotPair(6, false);
                    painter.endUpdate();
                }
            }
            long tmAfter = System.currentTimeMillis();
            long tmDiff = tmAfter - tmBefore;
            // advance the running timers, fire the expired ones and find the next wait
            int interval2 = 35;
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
                        handleEvent(2, i);
                        this.inTimerEvent = false;
                    }
                    if (interval2 > timerRemaining[i]) {
                        interval2 = timerRemaining[i];
                    }
                }
            }
            // The next sleep is kept within 15..35 ms. Timers with 120 and 40 ms left give 35. 20
            // ms left gives 20. 5 ms left gives 15.
            if (interval2 < 15) {
                interval2 = 15;
            }
            timeThreshold = interval2;
            long tmAfter2 = System.currentTimeMillis();
            long tmDiff2 = tmAfter2 - tmAfter;
            // Time spent inside the timer handlers is taken off too, so it is not lost before the
            // next pass measures again.
            for (i = 0; i < 7; i++) {
                if (this.timerActive[i]) {
                    timerRemaining[i] = (int) (timerRemaining[i] - tmDiff2);
                }
            }
            expireTimer(tmAfter2);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        Log.i("MyTrace", "surfaceChanged is called!");
        // While layoutLocked is set, size changes leave the current layout as it is.
        if (!layoutLocked) {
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
}
