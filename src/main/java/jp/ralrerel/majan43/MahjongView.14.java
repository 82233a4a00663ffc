package jp.ralrerel.majan43;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback , Runnable
{

	private static final int xSize = 240;

	private static final int BUTTON_HEIGHT = 29;
	private static final int BUTTON_WIDTH = 46;

	private static final int RFLAG_5_5 = 0x400;

	public static GameCanvas painter;
	private boolean hadError;
	private boolean doraEnabled;
	private GameImage backgroundImage;
	public int orientation;
	private GameCanvas drawer;
	private int meldMask;
	public int ruleFlags;
	private int joystickKeyCode;
	private int adWidth;
	private int adHeightBase;
	private int leftPanelWidth;
	private int rightPanelWidth;
	private int offsetX2;
	private int offsetY2;
	private boolean isHandFull;
	private boolean gameOver;
	private boolean inMenu;
	private boolean debugMode;
	private boolean menuOverlay;
	private int frameIndex;
	private boolean dialogOpen;
	private boolean gameStarted;
	private boolean autoPlay2;
	private boolean chiAllowed;
	private boolean isCursorMoved;
	private boolean ended2;
	private long deadline;
	private boolean gameOver3;
	private boolean bubbleActive;
	private int handSize3;
	private boolean isInitialized;
	private boolean isKeyHeld;
	private int tileGap;
	private int actionIndex;
	private boolean gameActive;
	private boolean dirty6;
	private boolean paused3;
	private long lastMoveTime;
	private int result4;
	private GameImage eventTile2;
	private boolean drawPending;
	private boolean isMocoMode;
	private int result5;
	private GameImage background;
	private int cursorX;
	private int curTile;
	private int actionPhase;
	private boolean isLocked;
	private GameImage backTile;
	private int handIndex;
	private boolean drawOffer;
	private int[] handTiles5;
	private int dealerSeat;
	private boolean autoDiscard;
	private int meldCount;
	private int animTarget;
	private int dealerSeat4;
	private boolean isQuitPending;
	private int dangerCount;
	private int doraCount2;
	private boolean isFlipped;
	private int eventTile;
	private int bubbleCount;
	private int dealerCount;
	private boolean flushing;
	private int eventCount;
	private boolean gameOver2;
	private int calledMask;
	private boolean hintShown;
	private int eventCheck;
	private long lastFrameTime2;
	private GameImage leftPanel;
	private boolean finished4;
	private int readyMask;
	private GameImage rightPanel;
	private int bestTotal;
	private int dealerIndex;
	private int bestCount;
	private int currentSeat;
	private int activeSeat;
	private boolean isZoomed;
	private boolean bonusFlag;
	private int[] buttonId = new int[6];
	private int[] outcomeFlags = new int[14];
	private int[] awayCount = new int[14];
	private int gameState;
	private int[] handTiles2;
	private int[][] handTiles3;
	private int[] discardPool;
	private int[] bestValues;
	private int[] handSizes;
	private int[][] meldTable;
	private int[] callCounts;
	private String[] nameLabels;
	private int[] turnCount;
	private int[] lastTiles;
	private StringBuffer logBuffer;
	private StringBuffer messageBuffer;
	private int lastHandSize;
	private int[] diffCount;
	private boolean[] buttonEnabled2;
	private int[] configCopy;
	private int[] meldTiles;
	private int[] displayScores;
	private int[] meldTiles2;
	private int[] bufferSeq;
	private GameData gameData;

	private void drawScoreBoard() {
		
		drawPanel(0, 0, 240, 240);
		
		drawFramedBox(3, 3, 234, 234);
		
		int i;
		int j;
		int k;
		drawer.setColor(Color.rgb(255, 255, 255));
		drawer.drawLine(2, 132, xSize - 3, 132);
		int h = 0; 
		drawCenteredTextAt("和了役一覧", 10, Color.rgb(175, 255, 255));
		
		boolean all_yaku = false; 
		for (i = 0; i < 14; i++) {
			j = discardPool[i];
			
			// A zero entry ends the list, so at most 14 entries are drawn.
			if (j == 0) break;
			// Rows step 15 px from y=30 and repeat every five entries. The first five go at x=12
			// and the rest at x=140.
			k = (i % 5) * 15 + 30;
			if (i >= 5) {
				h = 140;
			} else {
				h = 12;
			}
			
			// yakuman entries show their multiplier instead of a han count
			if ((j & 0x00f00) == 0x00a00 || (j & 0x00f00) == 0x00b00) {
				drawLabel(yakuName(j), 40, k, Color.rgb(255, 255, 255));
				drawLabel(((bestValues[i] == 1) ? "役満" : "二倍役満"), 140, k, Color.rgb(255, 255, 255));
				all_yaku = true;
			} else {
				drawLabel(yakuName(j), h, k, Color.rgb(255, 255, 255));
				String str = bestValues[i] + "飜";
				h += 72;
				drawLabel(str, h, k, Color.rgb(255, 255, 255));
			
			}
			
			// Tallying runs only while gameOver2 is false.
			if (!gameOver2) {
				countEvent(i);
			}
		}
		if (!gameOver2)
			tallyRank();
		String str2;
		int color;
		if (all_yaku) {
			
			// The multiplier is bestCount/13, so 26 shows "2倍役満". Exactly 13 shows plain "役満".
			if (this.bestCount > 13) {
				
				str2 = (((this.bestCount / 13) + "倍役満 ") + this.animTarget + "点");
				color = Color.rgb(106, 255, 143);
			} else {
				
				str2 = ("役満 " + this.animTarget + "点");
				color = Color.rgb(106, 255, 143);
			}
		} else {
			int tmp_score = this.bestTotal;
			// Fu and han are shown only below the limit. 4 han needs under 40 fu and 3 han under
			// 70 fu. For example, 4 han 30 fu shows "30符 4飜", while 4 han 40 fu falls through to
			// "満貫".
			if (this.bestCount < 5 && (this.bestCount != 4 || tmp_score < 40) && (this.bestCount != 3 || tmp_score < 70)) {
				str2 = (tmp_score + "符 " + this.bestCount + "飜  ");
			} else {
				str2 = (this.bestCount+ "飜 ");
				if (this.bestCount >= 26) {
					str2 += "二倍数え役満 ";
				} else if (this.bestCount >= 13) {
					str2 += "数え役満 ";
				} else if (this.bestCount >= 11) {
					str2 += "三倍満 ";
				} else if (this.bestCount >= 8) {
					str2 += "倍満 ";
				} else if (this.bestCount >= 6) {
					str2 += "跳満 ";
				} else {
					str2 += "満貫 ";
				}
			}
			str2 += this.animTarget + "点";
			color = Color.rgb(170, 255, 170);
		}
		
		drawCenteredTextAt(str2, 112, color);
		
		String str0 = "";
		// A windScore outside these four values draws no winner label.
		switch (windScore(this.currentSeat)) {
		
		case 0x030a:
			
			str0 = "東家の和了";
			
			drawCenteredTextAt(str0, 138, Color.rgb(255, 255, 170));
			break;
		case 0x040b:
			
			str0 = "南家の和了";
			
			drawCenteredTextAt(str0, 138, Color.rgb(255, 255, 170));
			break;
		
		case 0x050c:
			
			str0 = ("西家の和了");
			
			drawCenteredTextAt(str0, 138, Color.rgb(255, 255, 170));
			break;
		case 0x060d:
			
			str0 = "北家の和了";
			drawCenteredTextAt(str0, 138, Color.rgb(255, 255, 170));
			break;
			
		}
		drawRoundLabel(10, 138);
		int mark;
		int aaf;
		// From 36000 (0x8CA0) points upward, phrase sets 3 and 2 are used instead of 1 and 0.
		if (this.animTarget >= 0x8CA0) {
			mark = 3;
			aaf = 2;
		} else {
			mark=1;
			aaf = 0;
		}                                                                                         
		if (doraEnabled) {
			if (this.currentSeat == dealerIndex) {
				// Tsumo by the dealer: each of the three others pays a third, rounded up to 100.
				// For example, 11600/3 = 3866 becomes 3900, and the winner gets 11700 plus 300 per
				// doraCount2.
				int amount =this.animTarget/3;
				if (amount % 100 != 0) {
					amount += 100 - (amount % 100);
				}
				int poms = amount*3+doraCount2*3*100;
				for (int p = 0; p < 4; p++) {
					if (p == this.currentSeat) {
						lastTiles[p] = poms;
						nameLabels[p] = pickPhrase(p, aaf);
						
					} else {
						lastTiles[p] = -amount-(doraCount2*100);
						nameLabels[p] = pickPhrase(p, mark);
						
					}
				}
			} else {
				// Non-dealer tsumo: the base is a quarter, rounded up to 100. The dealer pays
				// twice that and the others pay once, so the winner gets amount*4. For example,
				// 3900/4 = 975 becomes 1000, the dealer pays 2000, and the winner gets 4000.
				int amount =this.animTarget/4;
				if (amount % 100 != 0) {
					amount += 100 - (amount % 100);
				}
				int poms = amount*4+doraCount2*3*100;
				for (int p = 0; p < 4; p++) {
					if (p == this.currentSeat) {
						lastTiles[p] = poms;
						nameLabels[p] = pickPhrase(p, aaf);
						
					} else if (p == dealerIndex){
						lastTiles[p] = -amount*2-(doraCount2*100);
						nameLabels[p] = pickPhrase(p, mark);
					} else {
						lastTiles[p] = -amount-(doraCount2*100);
						nameLabels[p] = pickPhrase(p, mark);
					}
				}
			}
		} else {
			// Ron: only the winner and activeSeat change. The 300 per doraCount2 moves from the
			// discarder to the winner.
			lastTiles[this.currentSeat] = this.animTarget+(doraCount2*300);
			lastTiles[this.activeSeat] = -this.animTarget-(doraCount2*300);
			nameLabels[this.currentSeat] = pickPhrase(this.currentSeat, aaf);
			nameLabels[this.activeSeat] = pickPhrase(this.activeSeat, mark);
		}
		
		this.ended2 = false;
		this.gameOver3 = false;
		this.chiAllowed = false;
		// Both bonuses add dealerSeat4*1000. This one goes to the winner when callCounts is
		// positive, and the one below applies only to a non-dealer winner with dealerCount of at
		// least 7.
		if (callCounts[this.currentSeat] > 0) {
			lastTiles[this.currentSeat] += dealerSeat4*10*100;
			
			this.ended2 = true;
		}
		
		if (this.dealerIndex == this.currentSeat) {
			this.autoPlay2 = true;
		} else {
			this.gameOver3 = true;
			this.autoPlay2 = false;
			this.chiAllowed = true;
		}
		
		if (this.chiAllowed && this.dealerCount >= 7) {
			turnCount[this.currentSeat]	+= dealerSeat4*10*100;
			
			this.ended2 = true;
		}
		
		drawLabel("ドラ", 11, 183, Color.rgb(255, 255, 255));
		drawTileRow(handTiles2, 3 * 13, 178, 5, this.handSize3);
		drawLabel((doraEnabled ? "ツモ" :  "ロン"), 184, 183, Color.rgb(255, 255, 255));
		// The winner's last hand tile is drawn as the winning tile, so handSizes for that seat
		// must be at least 1.
		drawTile(handTiles3[this.currentSeat][handSizes[this.currentSeat] -1], 212, 178, 5, false, false);

		drawHand(0, handTiles3[this.currentSeat]);
	}
	
	/**
	 * Every path runs between beginDraw and endDraw. The branch order sets priority: debugMode
	 * first, then menuOverlay, then dialogOpen, then !inMenu, then the in-menu layout.
	 */
	private void drawFrame() {
		painter.beginDraw();
		this.bubbleActive = false;
		isFlipped = true;
		
		if (debugMode) {
			drawLabeledItem(5, 8, 248, -1, -1, false, "");
			drawLabeledItem(6, 168, 248, -1, -1, false, "");
			if (!Majan43.fixedOrientation) {
				if (getRotateLabel(orientation) != null) {
					drawLabeledItem(20, 8, 292, BUTTON_WIDTH, BUTTON_HEIGHT, false, getRotateLabel(orientation));
					drawLabeledItem(18, 186, 292, BUTTON_WIDTH, BUTTON_HEIGHT, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");

				}
			}
			drawLabeledItem(7, 74, 251, -1, -1, false, "");
			drawLabeledItem(8, 120, 251, -1, -1, false, "");
			drawLabeledItem(9, 74, 292, -1, -1, false, "");
			drawLabeledItem(10, 120, 292, -1, -1, false, "");
			painter.drawRegion(background,0, 240, 0, 0, 240, 128);

		} else if (menuOverlay) {
			drawLabeledItem(7, 4, 6, -1, -1, false, "");
			drawLabeledItem(8, 54, 6, -1, -1, false, "");
			drawLabeledItem(9, 4, 44, -1, -1, false, "");
			drawLabeledItem(10, 54, 44, -1, -1, false, "");
			drawLabeledItem(14, 8, 46, BUTTON_WIDTH, BUTTON_HEIGHT, false, getButtonText());
			drawLabeledItem(20, 62, 46, BUTTON_WIDTH, BUTTON_HEIGHT, false, getRotateLabel(orientation));

			if (dirty6) {
				drawLabeledItem(5, 190, 6, -1, -1, false, "");
				drawLabeledItem(6, 190, 44, -1, -1, false, "");
			} else {
				drawLabeledItem(15, 64, 248 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
							getButtonText());
				drawLabeledItem(13, 186, 42, -1, -1, true, " Moco\nゲーム");
				
				drawLabeledItem(5, 8, 246 + adWidth, -1, -1, false, "");
				drawLabeledItem(6, 186, 246 + adWidth, -1, -1, false, "");
			}
			if (adWidth > 0) {
				painter.drawRegion(background,0, -offsetY2, 0, 0, 240, adWidth);
			}
			if (adHeightBase > 0) {
				painter.drawRegion(background,0, 240, 0, 0, 240, adHeightBase);
			}

		} else if (dialogOpen) {
			
			drawLabeledItem(5, 2, adWidth - 44, -1, -1, false, "");
			drawLabeledItem(8, 50, adWidth - 44, -1, -1, false, "");
			drawLabeledItem(9, 98, adWidth - 44, -1, -1, false, "");
			drawLabeledItem(10, 146, adWidth - 44, -1, -1, false, "");
			drawLabeledItem(6, 194, adWidth - 44, -1, -1, false, "");
			if (adWidth > 0) {
				painter.drawRegion(background,0, -offsetY2, 0, 0, 240, adWidth);
			}
			if (adHeightBase > 0) {
				painter.drawRegion(background,0, 240, 0, 0, 240, adHeightBase);
			}

		} else if (!inMenu) {
			initButtons(4, 132);
			drawLabeledItem(20, 27, 80 + 10, BUTTON_WIDTH, BUTTON_HEIGHT, false,
						getRotateLabel(orientation));
			drawLabeledItem(7, 4, 28, -1, -1, false, "");
			drawLabeledItem(8, 52, 28, -1, -1, false, "");
			drawLabeledItem(9, 4, 66, -1, -1, false, "");
			drawLabeledItem(10, 52, 66, -1, -1, false, "");
			if (this.isMocoMode) {
				drawLabeledItem(5, 348, 104, -1, -1, false, "");
				drawLabeledItem(6, 398, 104, -1, -1, false, "");
				drawLabeledItem(4, 372, 164, -1, -1, true, "");
				drawLabeledItem(13, 370, 18, -1, -1, true, " Moco\nゲーム");
			} else {
				drawLabeledItem(5, 348, 54, -1, -1, false, "");
				drawLabeledItem(6, 348, 104, -1, -1, false, "");
				drawLabeledItem(4, 348, 164, -1, -1, true, "");
			}
			
			drawLabeledItem(11, 9, 164, -1, -1, false, ""); 
			
			drawLabeledItem(12, this.isMocoMode ? 398 : 348, 164, -1, -1, false, ""); 

			// The left panel is shifted left by offsetX2, and the right panel starts at x=240.
			painter.drawRegion(leftPanel, 0 - offsetX2, 0, 0, 0, leftPanelWidth, 240);
			painter.drawRegion(rightPanel, 240, 0, 0, 0, rightPanelWidth, 240);
		} else {
			drawLabeledItem(0, 56, 248 + adWidth, -1, -1, true, "");
			drawLabeledItem(1, 56, 328 + adWidth, -1, -1, true, "");
			drawLabeledItem(2, 4, 288 + adWidth, -1, -1, true, "");
			drawLabeledItem(3, 108, 288 + adWidth, -1, -1, true, "");
			drawLabeledItem(4, 56, 288 + adWidth, -1, -1, true, "");

			drawLabeledItem(20, 4 + 1, 328 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
						getRotateLabel(orientation));
			drawLabeledItem(16, 108 + 1, 328 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
						getButtonText());
			if (canContinue()) {
				drawLabeledItem(19, 108 + 1, 248 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
							"ボタン\n 配置");
			}
			if (isHandFull) {
				drawLabeledItem(18, 108 + 1, 248 + adWidth, BUTTON_WIDTH, BUTTON_HEIGHT, false,
							"10キー\n操作へ");
			}
			if (this.isMocoMode && (ruleFlags & 4) == 0) {
				drawLabeledItem(7, 4, 6, -1, -1, false, "");
				drawLabeledItem(8, 54, 6, -1, -1, false, "");
				drawLabeledItem(9, 4, 44, -1, -1, false, "");
				drawLabeledItem(10, 54, 44, -1, -1, false, "");
				drawLabeledItem(14, 8, 8, BUTTON_WIDTH, BUTTON_HEIGHT, false, getButtonText());
				drawLabeledItem(13, 186, 42, -1, -1, true, " Moco\nゲーム");

			} else {
				drawLabeledItem(7, 4, 248 + adWidth, -1, -1, false, "");
				drawLabeledItem(8, 108, 248 + adWidth, -1, -1, false, "");
				drawLabeledItem(9, 4, 328 + adWidth, -1, -1, false, "");
				drawLabeledItem(10, 108, 328 + adWidth, -1, -1, false, "");
				if (this.isMocoMode) {
					drawLabeledItem(13, 186, 42, -1, -1, true, " Moco\nゲーム");
				}
			}
			drawLabeledItem(11, 26, 248 + 36 +  adWidth, -1, -1, false, "");
			drawLabeledItem(12, 108, 248 + 36 + adWidth, -1, -1, false, "");
			drawLabeledItem(5, 172, 248 + 10 + adWidth, -1, -1, false, "");
			drawLabeledItem(6, 172, 248 + 68 + adWidth, -1, -1, false, "");
			// When RFLAG_5_5 is set, drawButtons is skipped.
			if ((ruleFlags & RFLAG_5_5) == 0) {
				this.drawButtons();
			}
			if (adWidth > 0) {
				painter.drawRegion(background,0, -offsetY2, 0, 0, 240, adWidth);
			}
			
			if (adHeightBase > 0) {
				painter.drawRegion(background,0, 240, 0, 0, 240, adHeightBase);
			}
		}
		
		refreshButtons();
		
		// These per-frame flags are reset only after the button layout is built.
		isLocked = true;
		
		this.drawOffer = false;
		this.autoDiscard = false;
		
		this.isQuitPending = false;
		
		this.flushing = false;
		this.eventCount = -1;
		
		this.finished4 = false;
		
		this.hintShown = false;
		drawSlotPair(0, false);
		drawSlotPair(1, false);
		drawSlotPair(2, false);
		drawSlotPair(3, false);
		drawSlotPair(4, false);
		
		// findIndex returns -1 when slot 13 is absent, so it is checked before buttonEnabled2 is
		// indexed.
		if (findIndex(13) != -1) {
			if (this.buttonEnabled2[findIndex(13)]) {
				drawSlotPair(13, false);
			}
			
		}
		hitTestButton(-1, -1, 0);
		
		painter.setMode(3);
		
		painter.endDraw();
	}

	/**
	 * x is the right edge: the text ends at x.
	 */
	private void drawTextCentered2(String str, int x, int y) {
		int len = drawer.stringWidth(str);
		drawMultiline(str, x-len, y);
	}
	
	private String getToggleLabel() {
		// Bit 2 of ruleFlags selects "しない".
		if ((ruleFlags & 2) != 0) {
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
	private boolean isSingleSuit2() {
		int tile;
		int suit = -1;
		for (int i = 0; i < 14; i++) {
			tile = (handTiles5[i] & 0xf00);
			
			if (tile == 0) {
				if (suit == -1) {
					suit = (handTiles5[i] & 0xf0);
				} else {
					
					if ((handTiles5[i] & 0xf0) != suit) {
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
	private void buildWaitPatterns(int[] tiles, int c, boolean advanced, boolean four5) {
		int nadeshiko;
		
		meldMask = 0;
		
		joystickKeyCode = 0;
		
		int[] thand = new int[14];
		
		copyTiles(tiles, thand);
		
		handTiles5 = thand;
		this.calledMask = 0;
		
		this.meldCount = 0;
		int i;
		int j;
		
		this.dangerCount = 0;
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
			
			nadeshiko = findTileIndex2(thand[i] + 1, i);
			
			if (nadeshiko == -1) {
				continue;
			}
			
			j = findTileIndex2(thand[i] + 2, nadeshiko);
			
			if (j == -1) {
				continue;
			}
			
			// meldMask keeps growing across both meld passes, and each found meld is merged into
			// calledMask at once so its tiles are not reused.
			meldMask = (meldMask | (1 << i)) | (1 << nadeshiko) | (1 << j);
			bufferSeq[dangerCount++] = 0x00020000 | thand[i];

			this.calledMask |= meldMask;
		}

		// complete triplets
		for (i = 0; i < c; i++) {
			
			if ((this.calledMask & (1 << i)) != 0) {
				continue;
			}
			
			nadeshiko = findTileIndex2(thand[i], i);
			
			if (nadeshiko == -1) {
				continue;
			}
			
			j = findTileIndex2(thand[i], nadeshiko);
			
			if (j == -1) {
				continue;
			}
			
			meldMask = (meldMask | (1 << i)) | (1 << nadeshiko) | (1 << j);
			bufferSeq[dangerCount++] = 0x00010000 | thand[i];
			
			this.calledMask |= meldMask;
		}
		// With four5 set, pairs are not taken here, and pair tiles stay free for the two-tile
		// passes below.
		if (!four5) {
			// pairs
			for (i = 0; i < c; i++) {
				if ((this.calledMask & (1 << i)) != 0) {
					continue;
				}
				
				nadeshiko = findTileIndex2(thand[i], i);
				
				if (nadeshiko != -1) {
					joystickKeyCode = joystickKeyCode | (1 << i) | (1 << nadeshiko);
					meldTiles2[meldCount++] = 0x00100000 | thand[i];
					
					// In advanced mode only the first pair is reserved. Further pairs are
					// collected only after the adjacent-pair pass.
					if (advanced) {
						
						this.calledMask = this.calledMask | joystickKeyCode;
						
						break;
					}
				}
				this.calledMask = this.calledMask | joystickKeyCode;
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
			
			nadeshiko = findTileIndex2(thand[i] + 1, i);
			
			if (nadeshiko == -1) {
				continue;
			}
			
			joystickKeyCode = (joystickKeyCode | (1 << i)) | (1 << nadeshiko);
			// Rank 1 or 8 with its neighbour can be finished on one side only, so it is tagged
			// 0x00200000. Other ranks get 0x00800000.
			if ((thand[i] & 0xf) == 1 || (thand[i] & 0xf) == 8) {
				meldTiles2[meldCount++] = 0x00200000 | thand[i];
			} else {
				meldTiles2[meldCount++] = 0x00800000 | thand[i];
			}
			
			this.calledMask |= joystickKeyCode;
		}
		
		if (advanced) {
			
			for (i = 0; i < c; i++) {
				if ((this.calledMask & (1 << i)) != 0) {
					continue;
				}
				
				nadeshiko = findTileIndex2(thand[i], i);
				
				if (nadeshiko == -1) {
					continue;
				}
			
				joystickKeyCode = (joystickKeyCode | (1 << i)) | (1 << nadeshiko);
			
				meldTiles2[meldCount++] = 0x00100000 | thand[i];
				
				this.calledMask |= joystickKeyCode;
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
			
			nadeshiko = findTileIndex2(thand[i] + 2, i);
			
			if (nadeshiko == -1) {
				continue;
			}
		
			joystickKeyCode = (joystickKeyCode | (1 << i)) | (1 << nadeshiko);
			meldTiles2[meldCount++] = 0x00400000 | thand[i];
			
			this.calledMask |= joystickKeyCode;
		}
		
	}
	/**
	 * The label passes through pickLabel and then getMenuLabel. A null result means no change at
	 * all.
	 */
	private void updateLabel2(int info_item, String label) {
		
		label = pickLabel(info_item, label);
		String ilabel = getMenuLabel(info_item, label); 
		
		if (ilabel == null)	{
			
			return;
		}
		int id;
		switch (info_item) {
		case 1:
			// Identical text returns early, so isKeyHeld and the slot are touched only on a real
			// change.
			if (logBuffer.toString().equals(ilabel)) {
				return;
			}
			
			logBuffer = new StringBuffer(ilabel);
			this.isKeyHeld = true;
			
			id = 5;
			
			if (findIndex(id) >= 0) {
				// An empty label hides slot 5 instead of showing blank text.
				if (!ilabel.equals("")) {
					setSeatFlag(id, true);
					setSlotLabel(id, ilabel);
				} else {
					setSeatFlag(id, false);
				}
			}
			break;
		case 2:
			// This case works the same way as item 1, but for messageBuffer, paused3 and slot 6.
			// Other item numbers do nothing.
			if (messageBuffer.toString().equals(ilabel)) {
				return;
			}
			
			messageBuffer = new StringBuffer(ilabel);
			this.paused3 = true;
			
			id = 6;
			if (findIndex(id) >= 0) {
				if (!ilabel.equals("")) {
					setSeatFlag(id, true);
					setSlotLabel(id, ilabel);
				} else {
					setSeatFlag(id, false);
				}
			}
			break;
		}
	}

	private void drawMarker(int x, int y, int facing, int orient, int xofs, int yofs) {
		boolean activeFlag = (this.isInitialized || this.menuOverlay || this.dialogOpen ? true : false);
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
	
	private void drawMessageBox() {
		// A zero deadline means no box is shown.
		if (this.deadline == 0)
				return;
		
		// The caller's text size is saved here and restored at the end.
		int tmp_align = painter.getTextSize();
		
		painter.setTextSize(12);
		
		String str2 = getControlModeLabel(this.isCursorMoved);
		int MSG_BOX_MARGIN = 9;
		int MSG_BOX_HEIGHT = 24;
		int strWidth = measureTextWidth(str2);
		
		// The box is the text width plus four margins, centred on 240. For example, text 100 px
		// wide gives a box 136 px wide at x=52, with the text drawn 18 px in.
		strWidth += MSG_BOX_MARGIN*4;
		int startX = (xSize - strWidth) / 2;
		
		int startY = 108;
		
		drawRectOnRenderer(startX, startY, strWidth, MSG_BOX_HEIGHT, Color.rgb(51, 51, 51));
		drawFilledRect2(startX, startY, strWidth, MSG_BOX_HEIGHT, Color.rgb(255, 255, 0));
		
		drawTextColored(str2, startX + MSG_BOX_MARGIN *2 , startY + 6, Color.rgb(255, 255, 255));
		
		painter.setTextSize(tmp_align);
	}
	
}
