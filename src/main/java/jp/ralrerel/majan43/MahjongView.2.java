package jp.ralrerel.majan43;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;
import java.util.Random;

// View that draws the mahjong table and handles the player's input.
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
  public static GameCanvas painter;
  private int cursorX;
  private int cursorY;
  private int bonusCount;
  private boolean soundLoaded;
  private GameImage backgroundImage;
  private boolean surfaceReady;
  private boolean threadRunning;
  private boolean hideCursor;
  private int menuIndex;
  private int cursorWidth;
  private Random random;
  private boolean touchActive;
  private boolean keyHeld;
  private int keyCode;
  private int cursorHeight;
  private int touchX;
  private int handLength;
  private int touchY;
  private int firstKanSeat;
  private GameCanvas canvas;
  private boolean dataLoaded;
  private boolean needsRedraw;
  private int scrollOffset;
  private int submenuSelection;
  private int lastKey;
  private int panelWidth;
  private int optionCursor;
  private int turnCount;
  private int state;
  private int messageTimer;
  private int frameCount;
  private boolean autoPlay;
  private float scaleX;
  private boolean vibrate;
  private float scaleY;
  private boolean showMarker;
  private int screenHeight;
  private boolean firstTurnDone;
  private boolean clockHidden;
  private boolean canWinNow;
  private boolean dialogOpen;
  private boolean justCalled;
  private boolean saveDirty;
  private boolean kanDeclared;
  private boolean gameOver;
  private boolean riichiTurn;
  private boolean rinshanDraw;
  private boolean resultShown;
  private boolean cpuThinking;
  private boolean addHonba;
  private boolean soundOn;
  private boolean dealerRotates;
  private boolean paused;
  private boolean clearRiichiSticks;
  private boolean clearHonba;
  private int doraIndicatorCount;
  private boolean handEnded;
  private long lastFrameTime;
  private int frameDelay;
  private int rinshanIndex;
  private boolean alertVisible;
  private boolean menuVisible;
  private boolean helpVisible;
  private long startTime;
  private int wallRemaining;
  private boolean tsumoPending;
  private boolean ronPending;
  private boolean drawPending;
  private int selectedTile;
  private byte cpuSpeed;
  private int callType;
  private boolean revealNoten;
  private boolean exitRequested;
  private int blinkCount;
  private int musicVolume;
  private int lastScore;
  private int claimCount;
  private boolean animating;
  private GameImage tileImage;
  private int handScore;
  private int riichiSticks;
  private int actionCursor;
  private int honbaCount;
  private int lastKanSeat;
  private int roundNumber;
  private boolean chankanFlag;
  private int titleSelection;
  private boolean lastTileFlag;
  private int candidateCount;
  private int menuSelection;
  private int candidateIndex;
  private int resultSelection;
  private GameImage clockImage;
  private int dealerSeat;
  private int confirmSelection;
  private int handDealer;
  private int offsetY;
  private int winnerSeat;
  private GameImage panelImage;
  private boolean running;
  private int randomTileKind;
  private boolean touchDown;
  private boolean blinkOn;
  private int finalRank;
  private int alertTimer;
  private String blankLabel = "　　";
  private int[] deadWall;
  private int[][] hands;
  private int[] seenCounts;
  private int[] scoreWork;
  private int[] yakuWork;
  private int[] handSizes;
  private int[] bestScores;
  private int[] kanCounts;
  private int[] ponCounts;
  private boolean[] declaredFlags;
  private int[] discardCounts;
  private int[][] discards;
  private int[][] discardTurns;
  private int[][] candidates;
  private int[] meldTags;
  private int[] riichiState;
  private String[] seatMessages;
  private boolean[] ippatsuFlags;
  private boolean[] turnFlags;
  private int[] scores;
  private int[] scoreDeltas;
  final String[] messageLines;
  final String[] helpLines;
  private Thread gameThread;
  private boolean[] slotActive;
  private boolean[] slotDone;
  private int[] slotDefaults;
  private int[] slotValues;
  private boolean[] hintFlags;
  private boolean[] cpuReady;
  private int[] callCooldown;
  private int[] callPriority;
  private boolean[] callLocked;

  private void showOptionsMenu() {
    int y;

    clearScreen();
    drawCenteredLine("オプション", 12);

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
                revealNoten ? "  入" : "  切",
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
    drawPanel(0, 0, 240, 240);
    drawRectOnBoard(80, 80, 80, 70, Color.rgb(0, 0, 0));
    int current = state;
    // The final screens (123, 124) show only the panels, without the board.
    if (current != 123 && current != 124) {
      drawBoard();
    }
    drawPlayerPanel(80, 146, 0, "");
    drawPlayerPanel(160, 72, 1, "");
    drawPlayerPanel(80, 0, 2, "");
    drawPlayerPanel(0, 72, 3, "");
    int result = state;
    if (result == 120) {
      drawCenteredTextAt(dealerRotates ? "親流れます" : "連荘です", 109, Color.rgb(255, 255, 255));
      // roundNumber counts dealer changes. Once it reaches 8, the dealer seat no longer moves.
      if (dealerRotates && ++roundNumber < 8) {
        dealerSeat = (dealerSeat + 1) % 4;
      }
    } else if (result == 123) {
      drawCenteredTextAt("半荘終了", 109, Color.rgb(255, 255, 255));
    } else if (result == 124) {
      drawCenteredTextAt("あなたは\n" + finalRank + "位でした!", 103, Color.rgb(255, 255, 255));
    } else {
      // addHonba is applied before clearHonba, so when both are set the count ends at zero.
      if (addHonba) {
        honbaCount++;
      }
      if (clearRiichiSticks) {
        riichiSticks = 0;
      }
      if (clearHonba) {
        honbaCount = 0;
      }
    }
  }

  // Number of copies of the tile that are visible on the table (melds and dora indicators).
  private int countVisibleTiles(int tile) {
    // The low 12 bits hold the tile kind; higher bits are flags such as 0x1000 and 0x200000.
    int kind = tile & 0xfff;
    int count = countSameTiles(kind, 0) + countSameTiles(kind, 1) + countSameTiles(kind, 2) + countSameTiles(kind, 3);
    for (int k = 0; k < doraIndicatorCount; k++) {
      // Dead-wall slot 1 is never counted, even while it lies within doraIndicatorCount.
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
      int width = canvas.textWidth(s.substring(start, newline));
      if (width >= maxWidth) {
        maxWidth = width;
      }
      start = newline + 1;
    }
    // The text after the last newline is measured too, or all of it when there is none. A trailing
    // newline yields an empty last line of width 0.
    int width = canvas.textWidth(s.substring(start));
    return width >= maxWidth ? width : maxWidth;
  }

  // Whether the tile is safe against a riichi player by its suji.
  private boolean isSujiSafe(int tile, int seat, int viewer) {
    // Returns false unless the seat is in riichi and has neither callCooldown above 0 nor
    // callLocked set.
    int riichi = riichiState[seat];
    boolean safe = false;
    if (riichi == 0) {
      return false;
    }
    if (callCooldown[seat] <= 0 && !callLocked[seat]) {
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
          if (countBlockingTiles(tile + 3, seat, viewer, riichiTile) > 0) {
            safe = true;
          }
          break;
        case 4:
        case 5:
        case 6:
          return countBlockingTiles(tile + 3, seat, viewer, riichiTile) > 0
                  && countBlockingTiles(tile - 3, seat, viewer, riichiTile) > 0 ? true : safe;
        case 7:
        case 8:
        case 9:
          return countBlockingTiles(tile - 3, seat, viewer, riichiTile) > 0 ? true : safe;
        default:
          return false;
      }
    }
    return safe;
  }

  private void handleActionInput(int key) {
    // This reads the last hand slot, so handSizes[0] must be at least 1.
    setupTable(canWinNow, dealerSeat == 0, riichiState[0], ippatsuFlags[0], true, this.rinshanDraw, false,
            handSizes[0], deadWall, getTileSpriteId(), windScore(0), hands[0][handSizes[0] - 1]);
    int nextState;
    switch (key) {
      case 1:
        {
          boolean wasRinshan = this.rinshanDraw;
          this.rinshanDraw = false;
          ippatsuFlags[0] = false;
          if (riichiState[0] == 0) {
            turnFlags[0] = false;
          }
          justCalled = false;
          int action = this.actionCursor;
          if (action != 0) {
            if (action != 2) {
              if (action != 3) {
                if (action == 5) {
                  // kan, then draw a replacement tile from the dead wall
                  int[] meld = candidates[this.candidateIndex];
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
                  this.rinshanDraw = true;
                  kanDeclared = true;
                  doraIndicatorCount++;
                  // This is set before sorting because the replacement tile is written to the last
                  // slot after the sort, and that slot is the one preselected.
                  this.selectedTile = handSizes[0] - 1;
                  sortTiles(hands[0]);
                  int[] hand = hands[0];
                  int last = handSizes[0] - 1;
                  int[] wall = deadWall;
                  int index = this.rinshanIndex;
                  // Replacement tiles come from the dead wall from index 9 downward: 9, 8, 7 and
                  // so on.
                  hand[last] = wall[9 - index];
                  this.rinshanIndex = index + 1;
                  wallRemaining--;
                  state = 105;
                  // A kan cancels the other seats' ippatsu.
                  boolean[] flags = ippatsuFlags;
                  flags[1] = false;
                  flags[2] = false;
                  flags[3] = false;
                }
              } else {
                handScore = evaluateHand(hands[0], scoreWork, yakuWork);
                state = 116;
                winnerSeat = 0;
              }
            } else {
              canvas.beginDraw();
              drawBoardAll();
              canvas.endDraw();
              ippatsuFlags[0] = true;
              riichiTurn = true;
              // double riichi on the first turn before any kan
              if (!kanDeclared && wallRemaining >= 66 && !wasRinshan) {
                riichiState[0] = 2;
              } else {
                riichiState[0] = 1;
              }
              this.selectedTile = candidates[this.candidateIndex][0];
              state = 110;
              // Riichi costs the player 1000 points, held as one stick.
              riichiSticks++;
              scores[0] -= 1000;
              clearMessage();
            }
            int chosen = this.actionCursor;
            // Riichi and action 1 skip the announcement. A tsumo shows the hand and passes 1500
            // instead of 400.
            if (chosen != 2 && chosen != 1) {
              canvas.beginDraw();
              drawBoardAll();
              drawCallButton(this.actionCursor, 0);
              int delay;
              if (this.actionCursor == 3) {
                drawHand(2, hands[0]);
                delay = 1500;
              } else {
                delay = 400;
              }
              drawTileAt(delay);
              drawBoardAll();
              canvas.endDraw();
            }
            this.actionCursor = 0;
            return;
          }
          // Action 0 returns to choosing a discard (state 110).
          clearMessage();
          this.actionCursor = 0;
          state = 110;
          return;
        }
      case 2:
      case 3:
        {
          // move to the next action that is available, wrapping around
          int start = this.actionCursor;
          boolean available;
          // Inside this do-while, continue jumps straight to the loop test, so whatever available
          // holds at that moment decides whether the search stops.
          do {
            int current = this.actionCursor;
            if (key == 2) {
              if ((this.actionCursor = current + 1) >= 8) {
                this.actionCursor = 0;
              }
            } else if ((this.actionCursor = current - 1) < 0) {
              this.actionCursor = 7;
            }
            this.candidateIndex = 0;
            // Under riichi the hand is locked. With a winning hand only actions 1 and 3 are
            // offered; otherwise only 0, and a kan (5) that uses the drawn tile while the wall is
            // not empty.
            if (riichiState[0] > 0) {
              if (canWin(hands[0], discards[0])) {
                int action = this.actionCursor;
                if (action != 1 && action != 3) {
                  available = false;
                  continue;
                }
              } else {
                int action = this.actionCursor;
                if (action != 0) {
                  if (action == 5 && wallRemaining > 0) {
                    if ((candidateCount = findTriplets(hands[0], candidates, true)) >= 1) {
                      available = true;
                    } else {
                      available = false;
                    }
                    if (available && !canMakeTriplet(hands[0][handSizes[0] - 1])) {
                      available = false;
                    }
                    // Preselects the kan candidate whose first tile equals the drawn tile in the
                    // last slot.
                    for (int k = 0; k < candidateCount; k++) {
                      int[] hand = hands[0];
                      if (hand[candidates[k][0]] == hand[handSizes[0] - 1]) {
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
              int action = this.actionCursor;
              if (action != 0) {
                if (action != 5) {
                  if (action != 2) {
                    // A win (3) is not offered right after a call unless the tile came from a
                    // rinshan draw.
                    if (action == 3 && (!justCalled || this.rinshanDraw)) {
                      available = canWin(hands[0], discards[0]);
                      continue;
                    }
                    available = false;
                    continue;
                  }
                  // Riichi (2) needs at least four tiles left in the wall and at least one
                  // candidate group.
                  if (wallRemaining < 4 || (candidateCount = countGroups(hands[0], candidates)) < 1) {
                    available = false;
                    continue;
                  }
                } else if (justCalled || wallRemaining <= 0 || (candidateCount = findTriplets(hands[0], candidates, false)) < 1) {
                  available = false;
                  continue;
                }
              }
            }
            available = true;
          } while (start != this.actionCursor && !available);
          return;
        }
      case 4:
        {
          if (riichiState[0] > 0) {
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
          if (riichiState[0] > 0) {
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
    state = nextState;
  }

  private void resetGame() {
    turnCount = 0;
    shuffleWall();
    for (int player = 0; player < 4; player++) {
      for (int i = 0; i < 13; i++) {
        hands[player][i] = -1;
      }
    }

    for (int i = 0; i < 34; i++) {
      seenCounts[i] = 0;
    }

    // All 14 dead-wall slots are filled from the queue before dealing, in this fixed slot order,
    // so the deal sequence depends on it.
    deadWall[5] = nextTileFromQueue();
    deadWall[13] = nextTileFromQueue();
    deadWall[4] = nextTileFromQueue();
    deadWall[12] = nextTileFromQueue();
    deadWall[3] = nextTileFromQueue();
    deadWall[11] = nextTileFromQueue();
    deadWall[2] = nextTileFromQueue();
    deadWall[10] = nextTileFromQueue();
    deadWall[0] = nextTileFromQueue();
    deadWall[1] = nextTileFromQueue();
    deadWall[7] = nextTileFromQueue();
    deadWall[6] = nextTileFromQueue();
    deadWall[9] = nextTileFromQueue();
    deadWall[8] = nextTileFromQueue();
    // Three rounds of four tiles to each seat, then one more each below, gives 13 tiles.
    for (int i = 0; i < 3; i++) {
      for (int player = 0; player < 4; player++) {
        int[] hand = hands[player];
        int base = i * 4;
        hand[base] = nextTileFromQueue();
        hands[player][base + 1] = nextTileFromQueue();
        hands[player][base + 2] = nextTileFromQueue();
        hands[player][base + 3] = nextTileFromQueue();
      }
    }

    for (int player = 0; player < 4; player++) {
      hands[player][12] = nextTileFromQueue();
    }

    // the dealer starts with a drawn tile
    hands[0][13] = dealerSeat == 0 ? nextTileFromQueue() : 8388608;
    sortTiles(hands[0]);

    // CPU hands keep slot 13 filled with 8388608, the same filler used for empty discard slots.
    for (int player = 1; player < 4; player++) {
      int[] hand = hands[player];
      hand[13] = 8388608;
      sortTiles(hand);
      handSizes[player] = 14;
      handLength = 14;
      cpuReady[player] = isReadyAfterRemove(hands[player], 14 - 1);
    }

    for (int player = 0; player < 4; player++) {
      ippatsuFlags[player] = false;
      turnFlags[player] = false;
      riichiState[player] = 0;
      discardCounts[player] = 0;
      meldTags[player] = 150994944;

      for (int i = 0; i < 25; i++) {
        discards[player][i] = 8388608;
        discardTurns[player][i] = 0;
      }
      bestScores[player] = 0;
      kanCounts[player] = 0;
      ponCounts[player] = 0;
      declaredFlags[player] = false;
      claimCount = 0;
      seatMessages[player] = "　";
    }

    // Two dora-indicator slots start in use, and each kan adds one. Replacement draws restart at
    // dead-wall index 9.
    doraIndicatorCount = 2;
    this.rinshanIndex = 0;
    // A kan replacement draw lowers this. The double-riichi test requires at least 66.
    wallRemaining = 69;
    handSizes[0] = 14;
    selectedTile = 13;
    lastTileFlag = false;
    actionCursor = 0;
    canWinNow = false;
    rinshanDraw = false;
    handEnded = false;
    chankanFlag = false;
    justCalled = false;
    firstTurnDone = false;
    kanDeclared = false;
    riichiTurn = false;
    handDealer = dealerSeat;
    randomTileKind = nextRandom(34);
    resultSelection = 0;
  }

  private void setStateValue(int value) {
    // Only these screens keep a selection; in any other state the value is dropped.
    switch (state) {
      case 0:
        titleSelection = value;
        break;
      case 1:
        menuSelection = value;
        break;
      case 2:
        submenuSelection = value;
        break;
      case 103:
        resultSelection = value;
        break;
      case 122:
        confirmSelection = value;
        break;
    }
  }

  // Draws the clock in the top right corner.
  private void drawClock(boolean updateTime) {
    String str;

    if (clockHidden)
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
      painter.beginPartialDraw();
      painter.drawImage(clockImage, 240, 0, 0, 0, panelWidth, 14);
      if (updateTime) {
        // Centers a 30-pixel-wide text in the panel right of x=240. With updateTime false, only
        // the background is redrawn.
        drawOutlinedText2(showMarker ? "*LMW*" : str,
                (panelWidth - 30) / 2 + 240, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
      }
      painter.endPartialDraw();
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
      drawIndicatorAt(24,
          rowY,
          Color.rgb(255, 255, 0), 1);

      drawCenteredText2(description, 160,
              Color.rgb(255, 255, 255), 200);
    }

    // Drawing row 0 calls resetStateForced, so every options redraw runs it.
    if (row == 0)
      resetStateForced();

    // Records a 180x16 area at x=36 for this row under its row index.
    addLogEntry(36, textY, 180, 16, row, label, value);
  }

  /**
   * The delta shown is added into the score after drawing and then cleared, so the next draw shows
   * the new total with no delta.
   */
  private void drawPlayerPanel(int x, int y, int player, String msg) {
    int delta = scoreDeltas[player], score = scores[player];

    drawFramedBox(x, y, 80, 82);
    String title = "";

    // When a message is given, it replaces both score lines.
    if (msg.compareTo("") == 0) {
      if (delta != 0) {
        drawScoreText((delta > 0 ? "+" : "") + delta + "点",
            x + 64, y + 55,
                delta > 0 ? Color.rgb(128, 192, 255) : Color.rgb(255, 192, 128));
      }
      drawScoreText(score + "点", x + 64, y + 67,
              Color.rgb(255, 255, 255));
    } else {
      drawLabel(msg, x + 10, y + 60, Color.rgb(255, 255, 255));
    }

    y += 4;
    drawTile(x + 13, y, player);

    int color = windColor(player, false);

    // windScore values other than these four leave the wind label empty.
    switch (windScore(player)) {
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
    for (int i = 0; i < doraIndicatorCount; i++) {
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

  private int getResultCode() {
    int flag = countOpenMelds();
    if (flag >= 4) {
      if (firstKanSeat == lastKanSeat) {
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
        resetSlot(1);
        this.alertVisible = false;
      }
    } else {
      int current = state;
      if (current != 106) {
        if (current == 111 || current == 116) {
          canvas.beginDraw();
          // Bit 2 of frameCount flips every 4 frames, which drives the blink of the winner seat
          // and the cursor.
          drawPlayerSeat(winnerSeat, (frameCount & 4) != 0);
          if (state == 111 || !hideCursor) {
            if ((frameCount & 4) != 0) {
              drawRectOnBoard(cursorX, cursorY, cursorWidth, cursorHeight, Color.rgb(255, 0, 0));
            } else {
              drawPanel(cursorX, cursorY, cursorWidth, cursorHeight);
            }
          }
          canvas.endDraw();
        }
      } else {
        int call = this.callType;
        // callType also selects the bit tested in the countdown flags; for example, callType 3
        // tests the value 8.
        if (call == 2 || call == 3 || call == 4 || call == 5) {
          int flags = updateCountdown();
          int seat = this.callType;
          if ((flags & 1 << seat) != 0) {
            int count = blinkCount + 1;
            blinkCount = count;
            // Redraws on the third tick and from the fifth onward while the bit stays set. A clear
            // bit restarts the count.
            if (count == 3 || count >= 5) {
              needsRedraw = true;
              markBoardDirty(seat);
            }
          } else {
            blinkCount = 0;
          }
        }
      }
      // frameCount is tested before it is incremented, so the blink toggles on frames 0, 5, 10 and
      // so on. Only screens 0, 3 and 5 need a redraw for it.
      if (frameCount++ % 5 == 0) {
        blinkOn ^= true;
        int shown = state;
        if (shown == 0 || shown == 3 || shown == 5) {
          needsRedraw = true;
        }
      }
    }
  }

  private void activateSlot(int index) {
    // Activating a slot restarts it at its default value.
    slotActive[index] = true;
    slotValues[index] = slotDefaults[index];
  }
}
