package jp.ralrerel.majan43;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameCanvas painter;
	private GameCanvas drawer;
	static Context appContext;
	private GameImage buttonKan, buttonHome, background, backBitmap,
			backBuffer, cacheBitmap, downSprite, overlayImage;
	private Thread gameThread;
	public int ruleFlags;
	private Majan43 activity;
	private int boardWidth;

	private int activeSeat;
	private boolean backKeyDown;
	private int phase, pendingCommand;
	private int gameState;
	private int alertCode;
	private int chiCount3;
	private int currentSeat;
	private int dealerCount;
	private int dealerIndex;
	private int dealerSeat, dealerSeat3, dealerSeat4;
	private int actionIndex;
	private int countdownValue, countdown;
	private int callCounts[];
	private boolean canReach;
	private int doraCount2;
	private byte cpuSpeed;
	private int delayTimer;
	private int dataBlock[];

	private int[] wallTiles, menuCursor, handSizes, meldSizes;
	private int discardPool[], discardRiver[];
	private int avgX[], avgY[];
	private int handTiles5[], gridY[];
	private int meldTiles[][], handTiles[][], handTiles3[][], candidateTiles[][];
	public int activeSlot;

	private String playerName;
	private String messages[];
	private String nameLabels[];
	private long lastFrameTime, lastTickTime;

	final String actionLabels[];
	final String backLabels[];
	private long lastMoveTime;

	private int cursorX, cursorY, cursorX2, cursorX3, actionSeq;
	private int helpPage;
	private int cellWidth;
	private boolean checkedFlag;
	private int calledMask, handSize, callIndex;
	private int activeSeat3, countdownTicks;
	private boolean riichiFlags[], isFuriten[];
	private boolean autoDiscard, handLocked;
	private boolean doubleDraw;
	private int bgColor;
	private boolean confirmFlag, confirmed, canEnter, isCallable, finished,
			isTsumo, hasSelection;
	private boolean inMenu;
	private boolean isPaused, canRon, disabled, exitRequested, canDraw;
	private int boxTop;
	private int emptySeat, levelIndex, bannerWidth;
	private int frameTimer, frameCount2, cpuThinkSpeed;
	private boolean confirmation;
	private int bet, calibrationCount;
	private int offsetX2, offsetY2;
	private int bonusPoints[], hintTiles[], batchIds[];
	private long expiryTimes[];
	private String statusText, label, inputText;
	private int fieldOrder[];
	private boolean bonusFlag, hasOverlayButtons, gameOver, dirty5,
			animating3, dirty;
	private boolean started, hasStarted, isStarted;
	private volatile boolean running, stopRequested;
	private boolean actionLocked, animating;
	private int frameCount, doraCount, handSize3, labelCursor,
			bufferSeq[], curTile;
	private int era;
	private int animOffset, remainingTiles;
	private int lastTiles[];

	// counts the seat's meld entries flagged 0x400000 that match the tile
	private int countCalledTiles(int tile, int seat) {
		int count = 0;
		for (int j = 0; j < meldSizes[seat]; j++) {
			int meld = meldTiles[seat][j];
			if ((0x400000 & meld) != 0 && (meld & 0xfffff) == (tile & 0xfff))
				count++;
		}
		return count;
	}

	private boolean fetchUpdateInfo(boolean showProgress)
	{
		int index = 2;
		int curdate = 0;
		Calendar rightNow = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so the value is year*100 + month, with month from 1 to 12.
		curdate = (rightNow.get(Calendar.YEAR)) * 100
				+ rightNow.get(Calendar.MONTH) + 1;

		// Skip the fetch if one already ran this month. When progress is shown, also skip while
		// the month value is below delayTimer.
		if ((curdate == countdownTicks) && (!doubleDraw))
			return true;
		else if ((curdate < delayTimer) && (delayTimer != 0) && (showProgress)
				&& (!doubleDraw))
			return true;

		if (showProgress) {
			drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));
			drawer.endDraw();
		}
		String dataSoruce = readResponseText("http://android.games.example/common/getinfo.php?last="
				+ countdownTicks + "&app=" + "Majan43" + "&type=" + index);

		String loginString[];
		// The reply is '|'-separated. Field 0 is the status, field 1 is the next delayTimer, and
		// fields 2 to 21 fill the 20 messages. An "OK" reply needs at least 22 fields.
		loginString = splitString('|', dataSoruce);

		if (showProgress)
			drawer.beginDraw();

		if (loginString[0].equals("OK")) {
			for (int j = 0; j < 20; j++)
				messages[j] = loginString[j + 2];
			countdownTicks = curdate;
			delayTimer = parseLeadingInt(loginString[1]);
			saveGame();
		} else {
			return false;
		}

		return true;
	}

	/**
	 * True only with exactly two triplet melds and curTile equal to one of these three values.
	 */
	private boolean isSpecialTable() {
		if ((countTripletMelds() == 2)
				&& ((curTile == 1806) || (curTile == 2063) || (curTile == 2304)))
			return true;
		else
			return false;
	}

	/**
	 * Code 7 skips calibration and code 6 stores it. Both then switch to the frameCount state and
	 * redraw. Any other code returns without changing state. handLocked stays true only when there
	 * are no samples.
	 */
	private void handleTimerTick(int arg1)
	{
		handLocked = false;
		switch (arg1) {
		case 7:
			break;
		case 6:
			// With no samples, the three offset pairs are zeroed and saved. The screen state is
			// left as it is.
			if (calibrationCount == 0) {
				handLocked = true;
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
			avgX[0] = (fieldOrder[0] + fieldOrder[3] + fieldOrder[6]) / 3;
			avgY[0] = (gridY[0] + gridY[1] + gridY[2]) / 3;
			avgX[1] = (fieldOrder[1] + fieldOrder[4] + fieldOrder[7]) / 3;
			avgY[1] = (gridY[3] + gridY[4] + gridY[5]) / 3;
			avgX[2] = (fieldOrder[2] + fieldOrder[5] + fieldOrder[8]) / 3;
			avgY[2] = (gridY[6] + gridY[7] + gridY[8]) / 3;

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

		gameState = frameCount;

		clearFlagArrays();

		phase = 3;

		new GameCanvas(backBuffer).drawImage(buttonHome, 0, 0);

		painter.setMode(3);

		updateLabel2(1, statusText);
		updateLabel2(2, label);

		flushQueuedDraws();
	}

	private void resetScores() {
		int i;

		// Every seat starts at 25000. The current seat starts as the dealer.
		for (i = 0; i < 4; i++) {
			menuCursor[i] = 25000;
		}

		dealerSeat4 = 0;
		doraCount2 = 0;
		dealerCount = 0;
		currentSeat = dealerIndex = nextRandom(4);
	}

	public boolean canPlay() {
		return (Majan43.active && !inMenu);
	}

	/**
	 * Several cases fall through on purpose. -2 runs into 0, 4 into 5, 6 (after jumping to 8) into
	 * 8, 104 into 105 when seat 0 is not dealer, 105 into 106 into 111, 109 into 108, and 123/124
	 * into 119/120. Drawing always sits between beginDraw and endDraw.
	 */
	public void processState() {
		drawer.beginDraw();

		switch (gameState) {
		case -2:
			drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));

			// A failed fetch stops at -3 only when gameOver is set. Otherwise startup goes on to
			// the title screen.
			if (!fetchUpdateInfo(true)) {
				if (gameOver) {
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
			drawer.endDraw();
			drawer.beginDraw();
			gameState = 0;

		case 0:
			setPlayerNames("ｻｲﾄ", "終了");
			drawMoneyStatus();
			break;

		case 1:
			drawMainMenu();
			break;

		case 2:
			drawSubMenu();
			break;

		case 3:
			showStatusText(1, (canEnter ? "登録" : "表示"));
			showStatusText(2, "戻る");
			drawRankingScreen();
			break;

		case 4:
			showConnecting();
			resetTileSelection();
			gameState = gameState + 1;

		case 5:
			updateLabel2(1, "");
			updateLabel2(2, "戻る");
			flushQueuedDraws();
			drawRankingScreen();
			break;

		case 6:

			updateLabel2(1, "");
			updateLabel2(2, "");

			flushQueuedDraws();

			showConnecting();

			pendingCommand = (postRanking(handTiles[0][0], era, playerName,
					cursorX2) ? 1 : -1);
			// Jumps straight to 8 and falls through, so the post result shows in the same pass. -1
			// means it failed.
			gameState = gameState + 2;

		case 8:
			updateLabel2(1, "");
			updateLabel2(2, "");

			flushQueuedDraws();

			switch (pendingCommand) {
			case -1:
				showMessage("登録できませんでした");
				break;
			case 0:
				showMessage("登録しませんでした");
				break;
			case 1:
				showMessage("登録しました");
				break;
			}
			break;
		case 9:
			updateLabel2(1, (helpPage == emptySeat ? "ｱｸｾｽ" : ""));
			updateLabel2(2, "戻る");

			flushQueuedDraws();

			drawRulesPage();

			break;

		case 10:
			setPlayerNames("", "戻る");
			drawDialog();

			break;

		case 12:
			updateLabel2(1, "");
			updateLabel2(2, "戻る");

			flushQueuedDraws();

			// Alert codes other than 0 to 3 show no dialog.
			switch (alertCode) {
			case 0:
				showConfirmDialog((canEnter ? "ランキングに登録(通信)\nしますか？"
						: "ランキングを表示(通信)\nしますか？"), confirmation);
				break;
			case 1:
				showConfirmDialog("上位なのでコメント残せます。\nコメント残しますか？\n(20文字以内 絵文字不可)",
						confirmation);
				break;
			case 2:
				showConfirmDialog("セーブデータが消えますが、\n本当に良いですか？",
						confirmation);
				break;
			case 3:
				showConfirmDialog("データ初期化しますが\n本当に良いですか？",
						confirmation);
				break;
			}
			break;

		case 115:
			setPlayerNames("", "");
			drawEndScreen();
			break;

		case 101:
			showStartDialog();
			break;

		case 102:
			String tempStr1;
			String tempStr2;
			String tempStr3;
			String tempStr4;

			setPlayerNames("", "");
			tempStr1 = " ガォ〜！";
			tempStr2 = " 楽しみ〜";
			tempStr3 = "やるぞ〜！";
			tempStr4 = "絶対勝つ！";

			drawPlayerNames(tempStr3, tempStr4, tempStr1, tempStr2);
			break;

		case 103:

			showStatusText(2, "");
			drawPanel(0, 0, 240, 240);
			String ba = "";
			int windScore = windScore(0);
			switch (windScore) {
			case 778:
				ba = "東";
				break;
			case 1035:
				ba = "南";
				break;

			case 1292:
				ba = "西";
				break;
			case 1549:
				ba = "北";
				break;
			}

			drawBoard();
			drawCenteredList(actionLabels, 164, cursorX3);

			drawCenteredText("あなたは" + ba + "家です", 20);
			drawCenteredText("所持金：" + actionSeq + "円", 46);

			break;

		case 104:
			drawPanel(0, 0, 240, 240);
			drawBoard();

			for (int j = 1; j < 4; j++)
				drawPlayerHand(true, j);

			if (dealerIndex != 0) {
				remainingTiles++;
				drawHand(1, handTiles3[0]);
				autoPlay(currentSeat);
				break;
			}
			gameState = 106;

		case 105:
			if (canReach) {
				canReach = false;
				// canReach is used once here. It sets bit 0x100000 on the seat's newest meld entry
				// before the redraw.
				meldTiles[activeSeat][(meldSizes[activeSeat] - 1)] |= 1048576;
				drawBoardAll();
				drawCallButton(chiCount3, 0);
				drawTileAt(400);
				drawBoardAll();
			}

			drawHand(1, handTiles3[0]);
			drawBoard();
			updateCallState();
			gameState = 106;

		case 106:
			setPlayerNames("手出", "ﾒﾆｭｰ");

		case 111:
			drawPlayerStatus();
			drawTurnIndicator();
			break;

		case 107:
			updateLabel2(1, "解除");
			updateLabel2(2, "");
			flushQueuedDraws();
			drawRiichiMessage();

			break;

		case 110:
			setPlayerNames("", "");
			boolean flag2;
			// Seat 0 keeps drawing automatically, with riichi cleared each pass, while it stays in
			// state 106 with calls and tiles left. The loop stops early on a set that uses the
			// newly drawn last tile and passes canMakeTriplet.
			do {
				dealTile();

				flag2 = (gameState == 106)
						&& (callCounts[0] > 0)
						&& (animOffset == 0)
						&& (remainingTiles >= 0);

				if (flag2) {
					riichiFlags[0] = false;

					refreshHand();

					if (findTriplets(handTiles3[0], candidateTiles, true) >= 1) {
						if (((candidateTiles[0][3] == handSizes[0] - 1) || (candidateTiles[1][3] == handSizes[0] - 1))
								&& (canMakeTriplet(handTiles3[0][(handSizes[0] - 1)])))
							break;
					}
				}
			} while (flag2);
			startTimer(50);
			if (gameState == 106) {
				setPlayerNames("手出", "ﾒﾆｭｰ");
			}
			break;

		case 109:

			drawPanel(0, 0, 240, 240);

			for (int j = 1; j < 4; j++)
				drawPlayerHand(true, j);
			for (int j = 0; j < 4; j++) {
				if (callCounts[j] > 0)
					drawMenuIcon(j);
			}
			drawHand(1, handTiles3[0]);
			drawTurnIndicator();
		case 108:
			setPlayerNames("手出", "ﾒﾆｭｰ");
			drawBoard();
			drawSection(0);
			drawSection(1);
			drawSection(2);
			drawSection(3);
			gameState = 106;
			break;

		case 112:
			playTurn();
			break;

		case 113:
			setPlayerNames("", "");
			autoPlay(currentSeat);
			break;

		case 118:
			setPlayerNames("", "");
			dealRound();
			break;

		case 123:
		case 124:
			setPlayerNames("", "次へ");
		case 119:
		case 120:
			drawRoundInfo();
			break;

		case 121:
			drawPlayerNames(nameLabels[0], nameLabels[1], nameLabels[2],
					nameLabels[3]);
			break;

		case 122:
			setPlayerNames("", "戻る");
			drawCenteredList(backLabels, 155, cpuThinkSpeed);
			break;

		case 125:
			String tempStr5;
			String tempStr6;
			String tempStr7;
			String tempStr8;

			tempStr5 = " ガァ〜！";
			tempStr6 = "楽しめたわ";
			tempStr7 = "ありがと！";
			tempStr8 = "またな〜！";

			drawPlayerNames(tempStr7, tempStr8, tempStr5, tempStr6);

			break;

		case 126:
			showDataPage();
			break;

		}

		drawer.endDraw();

	}

	public void resetGame2() {

		playEffect(true);
		animating3 = false;
		resetSlot(0);
		markRevealed(0);
	}

	/**
	 * Expiry is bgColor hours from now (3600000 ms per hour); bgColor 2 gives now + 7200000. In
	 * state -4 it stores a negative duration instead of a time.
	 */
	public void suspendSlot() {
		dirty5 = true;
		if (gameState != -4)
			expiryTimes[activeSlot] = System.currentTimeMillis()
					+ bgColor * 3600000L;
		else
			expiryTimes[activeSlot] = bgColor * -3600000L;
		// Only slot 0 sets rule bit 16 and locks the activity.
		if (activeSlot == 0) {
			ruleFlags |= 16;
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
		if (disabled)
			return 0 ;

		int match = aux_pool[handSize - 1];
		int found = 0;
		calledMask = 0;

		// Keeps the caller's array itself, not a copy.
		handTiles5 = aux_pool ;

		for (int j = 0; j < handSize; j++) {
			int current_tile = aux_pool[j];

			// stop at the first called tile or at the last slot
			if ((current_tile & 0x0f000) != 0)
				break;

			if (j == handSize - 1)
				break;

			int sets = -1;
			if (((match & 0x00f) < 8) && (current_tile == match + 1))
				sets = findTileIndex2(match + 2, j);
			if (((match & 0x00f) > 2) && (current_tile == match - 2))
				sets = findTileIndex2(match - 1, j);
			if (current_tile == match - 1)
				sets = findTileIndex2(match + 1, j);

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

		if (disabled) {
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
								&& (aux_pool[j + 2] == aux_pool[handSize - 1])
								&& (j + 2 != handSize - 1)) {
							// three of a kind in the hand plus the last tile
							melded_set = triplets[sets];
							melded_set[0] = j;
							melded_set[1] = j + 1;
							melded_set[2] = j + 2;
							melded_set[3] = handSize - 1;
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

		for (int j = 0; j < handSize - 3; j++) {
			int first_tile = aux_pool[j];
			if ((first_tile & 0x0f000) != 0)
				return found;

			if ((j == handSize - 1))
				return found;

			int second_tile = aux_pool[j + 1];
			if ((first_tile == second_tile)
					&& (second_tile == aux_pool[j + 2])
					&& (aux_pool[j + 2] == aux_pool[handSize - 1])) {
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

}
