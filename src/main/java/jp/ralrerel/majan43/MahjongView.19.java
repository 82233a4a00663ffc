package jp.ralrerel.majan43;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	public static GameEngine painter;

	private Majan43 activity;
	private GameEngine drawer;

	private int adCounter;

	private static final int	 RULE_ZIMO_AGARI = 0x0400;
	private static final int	 RULE_2D = 0x0200;
	private static final int	 RULE_DORA = 0x0100;
	private static final int	 RULE_PINHU = 0x0080;

	private GameImage backTile;
	private GameImage imageBanner;
	private GameImage rightPanel;
	private GameImage imageLoseBg;
	private GameImage imageSkyNight;
	private GameImage discardSprite;

	// Configuration Data
	public int orientation;
	public int ruleFlags;

	private boolean active;

	private boolean boardDirty;
	private boolean isDialogOpen;
	private boolean canRon;
	private boolean canCallKan;
	private boolean canDraw;
	private boolean allowAll;
	private boolean inMenu;
	private boolean canDraw2;
	private boolean pendingCommandFlag;
	private boolean finished4;
	private boolean buttonYes2;
	private boolean backHeld;
	private boolean bigButton;

	private boolean[] buttonEnabled3;
	private boolean[] calledFlags;
	private boolean[] buttonYes4;
	private boolean[] slotFlags;
	private String[] buttonLabels2;
	private String[] buttonHint;

	private long[] keyTimes;

	private int[] bestMeld = new int[14];
	private int[] bestRuns = new int[14];

	private String lastMessage;
	private String playerName;

	private boolean paused;
	private boolean isPaused;
	private boolean isAutoMode;
	private boolean isDiscardAllowed;
	private boolean finished3;
	private boolean gameOver2;
	private boolean isHandFull;
	private boolean ended;
	private boolean endRequested;
	private boolean messagePending;
	private boolean redrawPending;
	private boolean disabled;
	private boolean dirty;
	private boolean doraEnabled;
	private boolean bonusEnabled;
	private boolean normalMode;
	private boolean autoStart;
	private boolean gameOver3;
	private boolean busy;
	private volatile boolean running;

	GameState effects;

	private int handSize;
	private int frameCounter;
	private int dora;
	private int dealerSeat2;
	private int dealerSeat3;
	private int countdown;
	private int countdownValue;
	private int calledMask;
	private int pendingCommand;
	private int curTile;
	private int handSize3;
	private int slotLimit;
	private int cursor;
	private int gameSize;
	private int gameState;
	private int nameIndex;

	private int gameState2;
	private int bestScore3;
	private int barPos;
	private int buttonY3;
	private int unitSize;
	private int scoreBoost2;
	private int currentTile3;
	private int levelIndex;
	private int playerScore2;
	private int frameIndex;
	private int handCount2;
	private int frameTimer;
	private int fitSize;

	private long countdownStart;
	private long lastAdTime;
	private long idleSince;
	private long lastFrameTime;
	private long startTime;
	private long lastFrameTime2;

	private float screenWidth;
	private float screenHeight;
	private float scale;

	private int[] handTiles5;
	private int handTiles4[] = new int[4];
	private int counts[] = new int[6];
	private int[][] tileTable;
	private int[] chainTiles;
	private int[] conteConfigOrient;
	private int[] fieldIds;
	private int[] lastTiles;
	private int[] meldTiles;

	private boolean[] claimedSlots;
	private boolean[] discardedSlots;

	/**
	 * Looks for two equal adjacent tiles that also equal the tile at handSize - 1; writes their
	 * indices followed by -1 into results[0] and returns 1, else 0. Stops at the first flagged
	 * tile and always returns 0 when disabled.
	 */
	public int findPair(int[] tiles, int[][] results) {
		if (disabled) {
			return 0;
		}
		int limit = handSize - 1;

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

		for (int i = 0; i < handSize; i++) {
			if (disabled && active && isReadyAfterRemove(tiles, i)) {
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
		// Orientation 0 with ruleFlags 0x0100 gives normalMode, doraEnabled and isDiscardAllowed
		// true, isPaused and bonusEnabled false; orientation 2 with 0x0200 gives isPaused true and
		// isDiscardAllowed false.
		normalMode = orientation != 1;
		isPaused = normalMode && (ruleFlags & RULE_2D) != 0;
		doraEnabled = (!isPaused) && normalMode && (ruleFlags & RULE_DORA) != 0;
		bonusEnabled = normalMode && (!doraEnabled) && (ruleFlags & RULE_PINHU) != 0;
		isDiscardAllowed = !isPaused;
		isDiscardAllowed = isDiscardAllowed
				&& (orientation == 1
				|| doraEnabled
				|| normalMode && (!doraEnabled) && !gameOver2 && (ruleFlags & RULE_ZIMO_AGARI) == 0);
		screenWidth = width;
		screenHeight = height;
	}

	public int evaluateHand(int[] tiles, int[] outIndex, int[] outFirst) {
		int[] working = new int[14];
		maskTiles(tiles, working);
		ended = false;
		endRequested = false;
		return computeWait(working, outIndex, outFirst);
	}

	public int computeWait(int[] src, int[] outIndex, int[] outFirst) {
		sortTiles(src);

		calledMask = 0;
		handTiles5 = src;
		pendingCommand = -1;
		handSize3 = 0;
		for (int z = 0; z < 14; z++) {
			if ((handTiles5[z] & 61440) != 0) {
				// a flagged tile starts a fixed group of three
				handTiles4[handSize3] = handTiles5[z];
				// Bit 65536 when the first two tiles of the group match, 131072 otherwise;
				// handTiles4 holds at most four such groups.
				handTiles4[handSize3] |= (handTiles5[z] & 65535) == (0xFFFF & handTiles5[z + 1]) ? 65536
						: 131072;
				calledMask |= (1 << z) | (1 << z + 1) | (1 << z + 2);
				z += 2;
				handSize3++;
			}
		}
		// Flagged tiles sort after plain ones, so the first flagged tile ends the pair search.
		// Each distinct value is tried once as the pair: its two positions are set in calledMask
		// for searchMeld, then cleared again.
		for (int i = 0; i < 13; i++) {
			if ((handTiles5[i] & 61440) == 0) {
				if (handTiles5[i] == handTiles5[i + 1]) {
					calledMask |= (1 << i) | (1 << i + 1);
					curTile = handTiles5[i];
					searchMeld();
					calledMask &= ((1 << i) | (1 << i + 1)) ^ -1;
					// Skips the rest of a run of equal tiles so a triplet or quad value is not
					// retried as the pair.
					for (; i < 13; i++) {
						if (handTiles5[i] != handTiles5[i + 1]) {
							break;
						}
					}
				}
			} else {
				break;
			}
		}

		if (active) {
			if (pendingCommand == -1) {
				checkRiichi();
			}
			if (pendingCommand == -1) {
				applyRonSequence();
			}
		}

		// Copies all 14 best-result entries; the return is pendingCommand, which stays -1 unless
		// set during the search.
		for (int i = 0; i < 14; i++) {
			outIndex[i] = bestMeld[i];
			outFirst[i] = bestRuns[i];
		}

		return pendingCommand;
	}

	public void markSlotOpen(int keyCode) {
		int slot = mapKeyCode(keyCode);
		countdownStart = 0L;
		if (slot == -1) {
			return;
		}
		// This slot bit is cleared again in markSlotClosed; countdownStart resets even for
		// unmapped keys.
		countdownValue |= 1 << slot;
		claimedSlots[slot] = true;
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
			drawer.beginDraw();
			drawRectOnBoard(0, 0, 240, 240, Color.rgb(0x00, 0x00, 0x00));
			drawer.endDraw();
			// Blocks this thread, polling every 30 ms, until the activity clears the flag.
			while (Majan43.interstitialShowing == true) {
				sleepQuietly(30);
			}
		}
		adCounter++;
		Log.i("MyTrace", "adInterCnt = " + adCounter + " todisp = " + todisp);
	}

	public void markSlotClosed(int keyCode) {
		int slot = mapKeyCode(keyCode);
		if (slot == -1) {
			return;
		}
		// (1 << slot) ^ -1 is the bitwise complement, so only this slot's bit is cleared.
		countdownValue &= (1 << slot) ^ (-1);
		discardedSlots[slot] = true;
	}

	public void selectSlot(int keyCode) {

		markSlotOpen(keyCode);
		holdSlot(keyCode);

	}

	public boolean canWin(int[] tiles, int[] extra) {
		// Unless disabled, returns false as soon as isWinWithin finds a result among the first 25
		// extra tiles; only otherwise is the hand itself evaluated.
		if (!disabled && isWinWithin(tiles, extra, 25)) {
			return false;
		}
		return evaluateHand(tiles, new int[14], new int[14]) > 0;
	}

	public void holdSlot(int keyCode) {
		int slot = mapKeyCode(keyCode);
		keyTimes[slot] = System.currentTimeMillis() + 100L;

	}

	public void setupTable(boolean flag1, boolean flag2, int pos, boolean flag3,
			boolean flag4, boolean flag5, boolean flag6, int size, int[] data,
			int frame, int doraType, int dealerSeat) {
		handSize = size;
		// active is the inverse of flag1; the search methods read active, disabled and handSize as
		// set here.
		active = !flag1;
		paused = flag2;
		cursor = pos;
		isAutoMode = flag3;
		disabled = flag4;
		dirty = flag5;
		int n = 0;
		for (int ni = 0; ni < 6; ni++) {
			int value;
			if (ni == 1) {
				if (pos > 0) {
					counts[n++] = data[ni];
					continue;
				} else {
					value = 8388608;
				}
			} else {
				// Slots at or beyond slotLimit hold 8388608, the same marker used for removed
				// tiles; slot 1 takes data[1] only when pos is positive.
				value = ni < slotLimit ? data[ni] : 8388608;
			}
			counts[n++] = value;
		}

		frameCounter = frame;
		dora = doraType;
		dealerSeat2 = dealerSeat;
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
			int matches = countTileOccurrences(working, tile); // 手牌内の同じ牌の枚数
			tileCounts[k] = matches;
		}
		ended = false;
		endRequested = true;
		// 各1枚取り除いた手牌にてTENPAIチェック
		for (int k2 = 0; k2 < 34; k2++) {
			// computeWait sorts its array in place, so the masked hand is rebuilt for every
			// candidate; otherwise the tile at index would no longer be the one just replaced.
			maskTiles(tiles, working);
			// 4枚使い切っている牌は待ちに含まれない
			int tileIdx = tileCode(k2);
			if (tileCounts[k2] < 4) {
				// 2〜8の牌は、前後か同じ牌が手牌にある時だけ調べる
				int mod = tileIdx & 15;
				boolean noneChecks = 2 <= mod
						&& mod <= 8;
				if (!noneChecks
						|| (tileCounts[k2 - 1] != 0
						|| tileCounts[k2] != 0 || tileCounts[k2 + 1] != 0)) {
					// 1枚追加
					working[index] = tileIdx;
					// Forced on so computeWait also runs checkRiichi and applyRonSequence for the
					// trial hand; the caller's value is restored before returning or trying the
					// next tile.
					boolean backupCheckedFlag = active;
					active = true;
					int tempPause = computeWait(working, outBest, outFirst);
					active = backupCheckedFlag;
					// 待ちがあるか ended が立っていれば TRUE を返す
					if (tempPause != -1 || ended) {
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

	public void resetRound4() {
		if (calledFlags[0]) {
			painter.signal(3);
			if (gameState == -4)
				return;
			resetGame2();

		}
		countdownValue = 0;
		// Reached with gameState -4 only when calledFlags[0] is false; autoStart is then false.
		autoStart = (gameState != -4 ? gameOver3 : false);
	}

	public void releaseAd() {
		if (effects != null) {
			effects.stop();
		}
	}

	public boolean canContinue2() {
		// -4 takes precedence over finished3; otherwise only -10399 and 0 allow continuing.
		if (gameState == -4) {
			return true;
		}
		if (finished3) {
			return false;
		}
		if (gameState == -10399 || gameState == 0) {
			return true;
		}
		return false;
	}

	public void playEffect(boolean play) {
		if (gameSize > 0 && play) {
			// Duration is gameSize * 20, so 5 gives 100; a non-positive gameSize or play false
			// stops the effect.
			effects.setDuration(gameSize * 20);
			effects.start();
		} else {
			effects.stop();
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
		ended = false;
		endRequested = true;
		int[] working = new int[14];
		// The list ends at the first 8388608 entry or after range entries; each candidate is
		// masked and placed in the last hand slot, handSize - 1.
		for (int i = 0; i < range && indices[i] != 8388608; i++) {
			copyTiles(tiles, working);
			working[handSize - 1] = indices[i] & 1048575;
			int result = computeWait(working, temp1, temp2);
			// 待ちがあるか ended が立っていれば TRUE を返す
			if (result != -1 || ended) {
				return true;
			}
		}
		return false;
	}

	public int updateOrientation() {
		loadConfig();
		Configuration config = getResources().getConfiguration();
		// Taken before orientation is changed below, so noopHook runs only when orientation was 0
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
			isHandFull = true;
			if (orientation == 0) {
				orientation = 1;

				if (config.navigation == Configuration.NAVIGATION_DPAD) {
					ruleFlags |= RULE_2D;
					orientation = 2;
				}
				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
			}
		} else if (orientation == 0) {
			orientation = 1;
			Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
		}

		// Config Allotment -----------------------------------

		if (((ruleFlags & RULE_2D) != 0 && !isHandFull)) {
			ruleFlags &= ~RULE_2D;
		}
		// RULE_DORA and RULE_2D are never left set together.
		if ((ruleFlags & RULE_DORA) != 0) {
			ruleFlags &= ~RULE_2D;
		}
		onIdle();

		if (non != 0) {
			noopHook();
		}

		// OR only, so bits from earlier calls stay set. With ruleFlags 0x0180 and orientation 1
		// this adds 0x10180.
		conteConfigOrient[0] |= ruleFlags & 0x00000FE0;
		conteConfigOrient[0] |= orientation << 16;

		Log.i("MyTrace", "andConfigSts = " + ruleFlags + " andConfigOrient = "
				+ orientation + " conteConfigOrient[0] = "
				+ conteConfigOrient[0]);

		refreshRewardState();
		return orientation;
	}

	public void handleEvent(int m, int no) {
		busy = false;
		// Only events 0 and 3 set busy and run processState; 1, 2 and unknown codes do not.
		switch (m) {
			case 0: {
				busy = true;
				countdown = 0;
				dealerSeat3 = no;
				startEvent(no);
				break;
			}
			case 1: {
				if (messagePending) {
					messagePending = false;
					showMessage("", 0);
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
			redrawPending = false;
		}
	}

	public void sortTiles(int[] newtileorder) {
		bubbleSort(newtileorder, 14);
	}

	public void setMessage(int msgno, String str) {
		// Names arrive only with message 1 or 2; an empty name moves to state 8 and resets
		// nameIndex, any other to state 6.
		if (msgno == 2 || msgno == 1) {
			playerName = str;
			if (!"".equals(str)) {
				gameState = 6;
			} else {
				gameState = 8;
				nameIndex = 0;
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

}
