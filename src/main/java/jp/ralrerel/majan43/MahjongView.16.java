package jp.ralrerel.majan43;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context context;
    public static GameCanvas painter;
    private int curTile;
    private boolean isZoomed;
    private boolean isTileDragging;
    private boolean exitRequested;
    private boolean disabled;
    private boolean canDraw;
    private boolean checkedFlag;
    private GameImage buttonNext;
    private boolean finished;
    private int messageIndex;
    private GameImage buttonCancel;
    private GameImage backImage;
    private GameCanvas drawer;
    private int actionSeq;
    public int dayCounter;
    private boolean handLocked;
    private int calibrationCount;
    private int startTime;
    private int hanCount;
    private int candidateId;
    private int actionIndex;
    private int bonus;
    private int dealerIndex;
    private int bannerX;
    private int dealerSeat;
    private int bannerY;
    private float px;
    private int bannerWidth;
    private float py;
    private boolean backRequested;
    private int bannerHeight;
    private GameImage backTile;
    private boolean canCallKan;
    private boolean bonusFlag;
    private boolean isTsumo;
    private boolean dirty;
    private GameImage bottomTiles;
    private boolean menuOpen;
    private int timerId;
    private long frameCounter;
    private int activeKey;
    private boolean autoDiscardArmed;
    private boolean actionLocked;
    private boolean hasSelection;
    private long lastFrameTime;
    private int adCounter;
    private boolean isPaused;
    private GameImage playerTileImage;
    private int remainingTiles;
    private int lastDiscard;
    private GameImage chipIcon;
    private int levelIndex;
    private byte cpuSpeed;
    private boolean autoMode;
    private int resultData;
    private boolean firstRun;
    private int cellWidth;
    private int[] handTiles2;
    private int animStep;
    private int animOffset;
    private int bestCount;
    private int bestTotal;
    private int backColor;
    private int dealerCount;
    private int calledMask;
    private int delayFrames;
    private boolean canClaim;
    private int candidateCount;
    private int cpuThinkSpeed;
    private long lastMoveTime;
    private boolean replaying;
    private GameImage adSprite;
    private int lastX;
    private int adHeightBase;
    private int handIndex;
    private int offsetY;
    private boolean animating;
    private int adWidth;
    private int keyCode;
    private int lastLeft;
    private int screenHeight;
    private int screenWidth;
    private GameImage leftPanel;
    private int boxTop;
    private boolean isLandscape;
    private int currentSeat;
    private int activeSeat;
    private boolean dirty2;
    private long lastFrameTime3;
    private int[][] handTiles;
    private int gameState;
    private int[] dataBlock;
    private int[][] handTiles3;
    private int[] handSizes;
    private boolean[] declaredFlags;
    private int[] meldSizes;
    private int[][] meldTiles;
    private int[][] discardOrder;
    private int[][] candidateTiles;
    private int[] doraCount;
    private int[] callCounts;
    private int[] bonusCounts;
    private boolean[] riichiFlags;
    private boolean[] isFuriten;
    final String[] labels;
    private int lastSelection;
    private Thread gameThread;
    private boolean[] isOpened;
    private boolean[] dirtyFlags;
    private int[] buttonId;
    private int[] fieldIds;
    private int[] awaitReleaseTile;
    final int[][] gridCells;
    private long[] expiryTimes;
    private int[] bonusPoints2;
    private int[] awaitReleaseMask;
    private boolean[] calledThisTurn;
    private int[] bonusPoints;
    private String[] messages;

    /**
     * Plays one discard for seat and looks for a claim on it. Returns true when this call has
     * settled what comes next (a win dialog, a round reset or a new turn). Returns false when
     * tryAction must decide: it checks canClaim first, then moves on to the next seat.
     */
    private boolean resolveDiscard(int index, int seat) {
        currentSeat = seat;
        int old[] = new int[14];
        copyTiles(handTiles3[currentSeat], old);
        int index2 = chooseDiscard(index);
        drawRemainingCount();
        // Unless this turn follows a claim, the copy's last slot gets lastDiscard, so the copy
        // matches the hand the discard was chosen from.
        if (!canClaim) {
            old[handSizes[currentSeat] - 1] = lastDiscard;
        }
        // canClaim is cleared here, so any true value tryAction sees afterwards was set during the
        // rest of this call.
        canClaim = false;
        if (index2 == -1) {
            beginTurn(disabled, currentSeat);
            return true;
        } else if (remainingTiles < 0) {
            resetRound2();
            startTimer(50);
            return true;
        } else {
            int code = handTiles3[currentSeat][index2];
            // 8388608 marks a vacated slot; tileCode returns the same value for indices it does
            // not map.
            handTiles3[currentSeat][index2] = 8388608;
            drawHand();
            meldTiles[currentSeat][meldSizes[currentSeat]++] = code;
            // Finds where the discarded tile sat before the discard. If it equals lastDiscard it
            // is the last slot, even when an equal tile sits earlier; otherwise it is the first
            // equal tile in the copy.
            if (code != lastDiscard) {
                for (int j = 0; j < handSizes[currentSeat]; j++) {
                    if (code == old[j]) {
                        old[j] = 8388608;
                        index2 = j;
                        break;
                    }
                }
            } else {
                old[handSizes[currentSeat] - 1] = 8388608;
                index2 = handSizes[currentSeat] - 1;
            }
            // Flag bits are ORed onto the pile entry. 0x400000 is set when the tile did not come
            // from the last slot and 0x200000 under riichiFlags. Each of 0x1000000 to 0x8000000 is
            // set for a seat whose callCounts is above zero.
            if (index2 != handSizes[currentSeat] - 1) {
                meldTiles[currentSeat][meldSizes[currentSeat] - 1] |= 0x400000;
            }
            if (riichiFlags[currentSeat]) {
                meldTiles[currentSeat][meldSizes[currentSeat] - 1] |= 0x200000;
            }
            if (callCounts[0] > 0) {
                meldTiles[currentSeat][meldSizes[currentSeat] - 1] |= 0x1000000;
            }
            if (callCounts[1] > 0 && currentSeat != 1) {
                meldTiles[currentSeat][meldSizes[currentSeat] - 1] |= 0x2000000;
            }
            if (callCounts[2] > 0 && currentSeat != 2) {
                meldTiles[currentSeat][meldSizes[currentSeat] - 1] |= 0x4000000;
            }
            if (callCounts[3] > 0 && currentSeat != 3) {
                meldTiles[currentSeat][meldSizes[currentSeat] - 1] |= 0x8000000;
            }
            // animStep is one counter shared by all seats, so discardOrder stamps order discards
            // across the whole table.
            discardOrder[currentSeat][meldSizes[currentSeat] - 1] = ++animStep;
            drawHandSide(false, currentSeat, old);
            drawSection(currentSeat);
            if (riichiFlags[currentSeat]) {
                drawBoard();
                drawMenuIcon(currentSeat);
                drawCallButton(2, currentSeat);
            }
            activeSeat = currentSeat;
            drawTileAt(riichiFlags[activeSeat] ? 900 : 0);
            if (riichiFlags[currentSeat]) {
                drawBoardAll();
            }
            drawPlayerHand(true, currentSeat);
            drawHand();
            buildWaitPatterns(handTiles3[currentSeat], handSizes[currentSeat], !declaredFlags[currentSeat], false);
            declaredFlags[currentSeat] = isHandStrong(currentSeat);
            if (isReadyAfterRemove(handTiles3[currentSeat], handSizes[currentSeat] - 1)) {
                calledThisTurn[currentSeat] = true;
            }
            // Case 1 falls through on purpose. A discard from seat 1 is offered to seat 2, then
            // seat 3; one from seat 2 goes only to seat 3. The first seat that canDiscard accepts
            // takes the turn at once.
            switch (currentSeat) {
                case 1:
                    if (canDiscard(2, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                        beginTurn(false, 2);
                        return true;
                    }
                case 2:
                    if (canDiscard(3, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                        beginTurn(false, 3);
                        return true;
                    }
            }
            // The discard sits in seat 0's last slot only while evaluateHand runs. It goes back to
            // 8388608 unless a branch below hands the turn to seat 0, which writes it in again.
            handTiles3[0][handSizes[0] - 1] = code;
            levelIndex = handSizes[0] - 1;
            drawTurnIndicator();
            boolean flag2 = evaluateHand(currentSeat, true);
            handTiles3[0][handSizes[0] - 1] = 8388608;
            int index3 = -1;
            // Seats after seat 0 in turn order are checked here; for a discard from seat 3, seat 1
            // comes before seat 2. If flag2 is true, seat 0 takes precedence over the seat found
            // here. Example: for a discard from seat 2, seat 3 was tried above, then seat 0, and
            // seat 1 wins only if flag2 is false.
            switch (currentSeat) {
                case 2:
                    if (canDiscard(1, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                        index3 = 1;
                    }
                    break;
                case 3:
                    if (canDiscard(1, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                        index3 = 1;
                    } else if (canDiscard(2, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                        index3 = 2;
                    }
                    break;
            }
            isTsumo = false;
            if (index3 != -1) {
                if (flag2) {
                    isTsumo = true;
                    drawDialog();
                    gameState = 111;
                    handTiles3[0][handSizes[0] - 1] = code;
                    updateTurnState();
                    currentSeat = 0;
                    return true;
                }
                beginTurn(false, index3);
                return true;
            } else if (resultStatus() == 2) {
                handTiles3[0][handSizes[0] - 1] = code;
                if (evaluateHand(currentSeat, false)) {
                    drawDialog();
                    gameState = 111;
                    updateTurnState();
                    currentSeat = 0;
                    return true;
                }
                handTiles3[0][handSizes[0] - 1] = 8388608;
                // tryCall is offered only to the seat right after the discarder, so a discard from
                // seat 3 gets no tryCall here. A true result from either call returns false so
                // tryAction can see canClaim.
                switch (currentSeat) {
                    case 1:
                        if (tryDeclareKan(2, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                            return false;
                        }
                        if (tryDeclareKan(3, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                            return false;
                        }
                        if (tryCall(2, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                            return false;
                        }
                        break;
                    case 2:
                        if (tryDeclareKan(3, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                            return false;
                        }
                        if (tryDeclareKan(1, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                            return false;
                        }
                        if (tryCall(3, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                            return false;
                        }
                        break;
                    case 3:
                        if (tryDeclareKan(1, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                            return false;
                        }
                        if (tryDeclareKan(2, meldTiles[activeSeat][meldSizes[activeSeat] - 1])) {
                            return false;
                        }
                        break;
                }
                // At this point zero remaining tiles already resets the round, while the check
                // before the discard reacts only below zero.
                if (remainingTiles <= 0) {
                    resetRound2();
                    return true;
                }
                return false;
            } else if (!flag2 || resultStatus() != 1) {
                showModeMenu();
                return true;
            } else {
                isTsumo = true;
                drawDialog();
                gameState = 111;
                handTiles3[0][handSizes[0] - 1] = code;
                updateTurnState();
                currentSeat = 0;
                return true;
            }
        }
    }

      /**
       * The search starts at startIndex+1, so passing -1 starts at slot 0. The first tile with any
       * 0xF000 bit set ends the search with -1. Slots whose bit is set in calledMask are skipped
       * even when equal.
       */
      private int findTileIndex2(int tile, int startIndex) {
          for (int i = startIndex + 1; i < 14; i++) {
              int candidate = handTiles2[i];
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
    private String formatCount(int yen, int seat) {
        if (seat == 1) {
            return yen + "円";
        } else {
            return yen + "点";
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

    private void drawSetupScreen() {
        this.drawer.setFontSize(12);
        int i = this.calibrationCount;
        // Button 1 reads 設定 once all nine points are tapped and 初期化 before the first tap; it is
        // blank in between.
        updateLabel2(1, i >= 9 ? "設定" : i == 0 ? "初期化" : "");
        updateLabel2(2, "戻る");
        flushQueuedDraws();
        drawRectOnBoard(0, 0, 240, 240, Color.rgb(64, 64, 64));
        drawCenteredText("9つの□の中心を左上から順にタップ。",
                12, Color.rgb(255, 255, 255));
        if (this.handLocked) {
            // Coordinates are written in four-times units and shifted right by 2: 608 >> 2 is 152
            // on the 240-wide board.
            drawRectOnBoard(160 >> 2, 608 >> 2, 640 >> 2, 112 >> 2, Color.rgb(0, 0, 0));
            drawCenteredText("初期化しました。",
                    640 >> 2, Color.rgb(255, 255, 255));
        } else if (this.calibrationCount >= 9) {
            drawRectOnBoard(40 >> 2, 576 >> 2, 880 >> 2, 176 >> 2, Color.rgb(0, 0, 0));
            drawCenteredText("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。",
                    608 >> 2, Color.rgb(255, 255, 255));
        }
        for (int c = 0; c < 9; c++) {
            int[] ints = this.gridCells[c];
            int i2 = ints[0];
            int i3 = ints[1];
            int i4 = this.calibrationCount;
            int i5 = i2 - 5;
            int i6 = i3 - 5;
            // Points already tapped (index below calibrationCount) get a yellow outline and
            // pending ones a white filled square. Both are 10x10 and centered on the point.
            if (c >= i4) {
                drawFilledRect(i5, i6, 10, 10, Color.rgb(255, 255, 255));
            } else {
                drawRectOnBoard(i5, i6, 10, 10, Color.rgb(255, 255, 0));
            }
            drawStringAt("" + (c + 1),
                    i2 - 3, i3 + 8, Color.rgb(255, 255, 255));
        }
    }

    /**
     * dealerCount 0 to 3 shows 東 and above 3 shows 南, with the number from dealerCount % 4; for
     * example, 5 gives 南二局.
     */
    private void drawRoundLabel(int x, int y) {
        String str = "";
        switch (this.dealerCount % 4) {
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
        drawLabel((this.dealerCount > 3 ? "南" : "東") + str + "局", x, y, Color.rgb(223, 255, 143));
    }

    /**
     * When i is 0, meldSizes[0] must be at least 1, since seat 0's last pile entry is read. The
     * checks run in this order: canDiscard for seats 1 to 3, tryDeclareKan for seats 1 to 3,
     * tryCall for seat 1 only.
     */
    private void autoPlay(int i) {
        if (i != 0) {
            tryAction(i, false);
        } else if (canDiscard(1, meldTiles[0][meldSizes[0] - 1])) {
            beginTurn(false, 1);
        } else if (canDiscard(2, meldTiles[0][meldSizes[0] - 1])) {
            beginTurn(false, 2);
        } else if (canDiscard(3, meldTiles[0][meldSizes[0] - 1])) {
            beginTurn(false, 3);
        } else if (tryDeclareKan(1, meldTiles[0][meldSizes[0] - 1])) {
            tryAction(1, true);
        } else if (tryDeclareKan(2, meldTiles[0][meldSizes[0] - 1])) {
            tryAction(2, true);
        } else if (tryDeclareKan(3, meldTiles[0][meldSizes[0] - 1])) {
            tryAction(3, true);
        } else if (tryCall(1, meldTiles[0][meldSizes[0] - 1])) {
            tryAction(1, true);
        } else if (resultStatus() == 2) {
            tryAction(1, false);
        } else {
            showModeMenu();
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

     private String tileLabel(int value, int seat) {
         return formatCount(handTiles[seat][value], seat);
     }

     /**
      * Mode 0 passes the tick on only in state -10340. It then redraws only if handleTimerTick
      * left that state in place. Mode 3 only redraws. Each lockCanvas is paired with unlockCanvas.
      */
     private boolean handleCancel(int mode, int tick) {
         switch (mode) {
             case 0:
                 boolean handled = false;
                 if (this.gameState == -10340) {
                     handleTimerTick(tick);
                     handled = true;
                 }
                 if (this.gameState == -10340) {
                     this.drawer.lockCanvas();
                     drawSetupScreen();
                     this.drawer.unlockCanvas();
                 }
                 return handled;
             case 3:
                 if (this.gameState == -10340) {
                     this.drawer.lockCanvas();
                     drawSetupScreen();
                     this.drawer.unlockCanvas();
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
        drawMessageBox();
        // Shown only when finished is false, dayCounter is 3 or more, and neither backRequested
        // nor isPaused is set.
        if (!this.finished && this.dayCounter >= 3 && !this.backRequested && !this.isPaused) {
            if (!this.canDraw) {
                this.canDraw = true;
                int i = this.hanCount;
                int i2 = i % 10;
                // This is the last digit of hanCount without its sign, doubled: 27 and -27 both
                // give 14. messages therefore needs at least 19 entries. canDraw latches, so the
                // index is picked once.
                int i3 = (i2 <= 0 ? -(i % 10) : i % 10) * 2;
                this.messageIndex = i3;
                this.lastFrameTime3 = System.currentTimeMillis();
            }
            int backupFilters = painter.getFontSize();
            painter.setFontSize(12);
            String fullTxt = this.messages[this.messageIndex];
            int lines = 0;
            for (int j = 0; j < fullTxt.length(); j++) {
                if (fullTxt.charAt(j) == '\n') {
                    lines++;
                }
            }
            int boxWidth = measureTextWidth(fullTxt) + 24;
            // Each line adds 14 to a base of 32; a message with one '\n' gives 32 + 2*14 = 60.
            int boxHeight = 32 + ((lines + 1) * 14);
            drawRectOnBoard(x, y, boxWidth, boxHeight, Color.argb(176, 0, 0, 0));
            this.bannerX = x;
            this.bannerY = y;
            this.bannerWidth = boxWidth;
            this.bannerHeight = boxHeight;
            drawStringAt("ミニお知らせ", 8 + x, 6 + y, Color.rgb(255, 255, 0));
            drawStringAt(this.messages[this.messageIndex],
                    12 + x, 24 + y, Color.rgb(255, 255, 255));
            // The saved font size is restored so callers keep their own setting.
            painter.setFontSize(backupFilters);
            this.checkedFlag = true;
        }
    }

    private void drawBoardAll() {
        drawPanel(0, 0, 240, 240);
        drawBoard();
        // State 103 draws only the board and the call icons.
        if (this.gameState != 103) {
            drawPlayerHand(false, 1);
            drawPlayerHand(false, 3);
            drawPlayerHand(false, 2);
            // Mode 2 is used on seat 0's turn in state 116, or in state 118 once calledThisTurn[0]
            // is set; otherwise mode 1.
            drawHandTiles(this.gameState == 116 && this.currentSeat == 0 || this.gameState == 118 && this.calledThisTurn[0] ? 2 : 1, this.handTiles3[0]);
            // firstRun is true only while these four sections are drawn.
            this.firstRun = true;
            drawSection(0);
            drawSection(1);
            drawSection(2);
            drawSection(3);
            this.firstRun = false;
        }
        for (int i = 0; i < 4; i++) {
            if (this.callCounts[i] > 0) {
                drawMenuIcon(i);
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
                if (!cansketch && meldSizes[0] > 0) {
                    tile = meldTiles[0][meldSizes[0] - 1];
                    activeSeat = 0;
                }
                boolean done = resolveDiscard(tile, 1);
                // A claim restarts the loop at whichever seat currentSeat now names, with no
                // discard to answer. If that is seat 0, the loop ends in playTurn.
                if (canClaim) {
                    // canClaim was set during the discard: resume from currentSeat
                    nextseat = currentSeat;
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
                if (!cansketch && meldSizes[1] > 0) {
                    tile = meldTiles[1][meldSizes[1] - 1];
                }
                boolean done = resolveDiscard(tile, 2);
                if (canClaim) {
                    nextseat = currentSeat;
                    cansketch = true;
                    continue;
                }
                if (done) {
                    return;
                }
            }
            int tile = -1;
            if (!cansketch && meldSizes[2] > 0) {
                tile = meldTiles[2][meldSizes[2] - 1];
            }
            boolean done = resolveDiscard(tile, 3);
            if (canClaim) {
                nextseat = currentSeat;
                cansketch = true;
                continue;
            }
            if (done) {
                return;
            }
            break;
        }
        setPlayerNames("手出", "\uff92\uff86\uff6d\uff70");
        playTurn();
    }

     /**
      * A pile entry matches when its low 20 bits equal the tile's low 12 bits, so the flags from
      * resolveDiscard (0x200000 and up) never block a match.
      */
     private int countSameTiles(int tile, int seat) {
         int count = 0;
         for (int idx = 0; idx < meldSizes[seat]; idx++) {
             if ((meldTiles[seat][idx] & 1048575) == (tile & 4095)) {
                 count++;
             }
         }
         return count;
     }

     /**
      * Precedence groups this as (A && B && C) || D. A negative expiry is always valid. Otherwise
      * expiry must be now or later and less than bonusPoints2[key] hours away; 24 allows up to
      * 86,399,999 ms. Each term reads the clock separately.
      */
     private boolean isTimeValid(int key) {
         return (this.expiryTimes[key] - System.currentTimeMillis()) >= 0 &&
                 ((this.expiryTimes[key] - System.currentTimeMillis()) < this.bonusPoints2[key] * 3600000L) &&
                 System.currentTimeMillis() != 0 || this.expiryTimes[key] < 0;
     }

    private int mapKeyToAction(int key) {
        switch (key) {
            case 20: {
                this.handIndex = 0;
            } break;
            case 21: {
                this.handIndex = 0;
            } break;
            case 22: {
                this.handIndex = 0;
            } break;
            case 23: {
                this.handIndex = 0;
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
                        int level2 = countGroups(this.handTiles3[0], this.candidateTiles);
                        this.candidateCount = level2;
                        // With at most one candidate the choice is made directly. Otherwise a
                        // press steps handleCommand until animOffset reaches 2, and a press while
                        // it is already 2 sets it to 0. The do-while ends only once handleCommand
                        // brings animOffset to 2.
                        if (level2 <= 1) {
                            clearState();
                            this.animOffset = 2;
                            key = 1;
                        } else {
                            this.canCallKan = true;
                            if (this.animOffset == 2) {
                                this.animOffset = 0;
                            } else {
                                do {
                                    handleCommand(2);
                                } while (this.animOffset != 2);
                            }
                            key = -1;
                        }
                        return key;
                    }
                    case 22: {
                        int level2 = findTriplets(this.handTiles3[0], this.candidateTiles, false);
                        this.candidateCount = level2;
                        if (level2 <= 1) {
                            clearState();
                            this.animOffset = 5;
                            key = 1;
                        } else {
                            this.canCallKan = true;
                            if (this.animOffset == 5) {
                                this.animOffset = 0;
                            } else {
                                do {
                                    handleCommand(2);
                                } while (this.animOffset != 5);
                            }
                            key = -1;
                        }
                    } return key;
                    case 23: {
                        clearState();
                        this.animOffset = 3;
                        key = 1;
                    } return key;
                    default:
                } return key;
            }
            case 111: {
                switch (key) {
                    case 20: {
                        int level = findSequences(this.handTiles3[0], this.candidateTiles);
                        this.candidateCount = level;
                        if (level <= 1) {
                            clearState();
                            this.animOffset = 7;
                            key = 1;
                        } else {
                            this.canCallKan = true;
                            // The same cycle as state 106, but driven by moveCursor and resetting
                            // to 1 instead of 0.
                            if (this.animOffset == 7) {
                                this.animOffset = 1;
                            } else {
                                do {
                                    moveCursor(2);
                                } while (this.animOffset != 7);
                            }
                            key = -1;
                        }
                    } return key;
                    case 21: {
                        clearState();
                        // The count is not kept here; the call is made for what it writes into
                        // candidateTiles.
                        findPair(this.handTiles3[0], this.candidateTiles);
                        this.animOffset = 6;
                        key = 1;
                    } return key;
                    case 22: {
                        clearState();
                        findTriplets(this.handTiles3[0], this.candidateTiles, false);
                        this.animOffset = 5;
                        key = 1;
                    } return key;
                    case 23: {
                        clearState();
                        this.animOffset = 4;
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
      * ordinal picks a 20-pixel row of chipIcon. Ordinals 6 and 7 use rows 6 and 5, and anything
      * else uses row 7 at double width. Example: width 64 gives x = 88, and seat 1 adds 68 for
      * 156.
      */
     private void drawCallButton(int ordinal, int seat) {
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
         drawFramedBox(x, y, width, 28);
         this.drawer.drawImage(this.chipIcon, x + 2, y + 4, 0, callIndex * 20, width - 4, 20);
     }

    private void drawTenpaiLabel(boolean tenpai, int x, int y) {
        drawFramedBox(x, y, 60, 20);
        drawLabel(tenpai ? " 聴牌 " : "不聴牌", x + 12, y + 4,
                tenpai ? Color.rgb(128, 128, 255) : Color.rgb(255, 128, 128));
    }

    /**
     * Counts like countSameTiles, but only entries whose discardOrder is below limit; limit 10
     * counts discards stamped 1 to 9.
     */
    private int countDiscardedBefore(int tileCode, int seat, int limit) {
        int count = 0;
        for (int idx = 0; idx < meldSizes[seat]; idx++) {
            if ((meldTiles[seat][idx] & 1048575) == (tileCode & 4095)) {
                if (discardOrder[seat][idx] < limit) {
                    count++;
                }
            }
        }
        return count;
    }
}
