package jp.ralrerel.majan43;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;

// This file is one section of the MahjongView class, the sixth of twenty-four. The other sections
// hold the rest of the class, so a member that looks unset, unused or undeclared here may be set,
// used or declared in another section. Members this section uses but declares elsewhere:
//   private int getSelectedIndex()
//   private void setStateValue(int value)
//   private void setPanelState(int x, int y, int w, int h, int count, boolean a, boolean b, boolean c)
//   private int countTile(int[] tiles, int value, int count)
//   private boolean canContinue()
//   private int maxWidth(String[] items)
//   private int getHandY()
//   private String replaceAll(String s, String from, String to)
//   private int chooseTileKind(int seat)
//   private void drawBackButton(int x, int y)
//   private int findIndex(int index)
//   private void stopGame()
//   private int scoreOf(int x, int y, int slot)
//   private int[] getTileSpriteFlags(int a, int b, int c)
//   private int scoreForTile(int kind, int value)
//   private void drawSideBoard()
//   private void flushQueuedDraws()
//   private void drawRectOnBoard(int x, int y, int w, int h, int color)
//   private void drawTextColored(String text, int x, int y, boolean enabled)
//   private int findOpenTileAt(int x, int y, boolean held)
//   private int findClosedTileAt(int x, int y)
//   private int countWindMatches(int code)
//   private int mapTileCode(int code)
//   private void setPendingCall(int action, int slot, boolean flag)
//   private void drawFrame(int x, int y, int w, int h, int color)
//   private void showMessageDialog(String text, int y, int color)
//   private int getTileSpriteId()
//   private byte[] fetchUrl(String url)
//   private int calcScoreDiff(int a, int b)
//   private int windScore(int seat)
//   private boolean playGame()
//   private void drawLabel(String text, int x, int y, int color)
//   private void drawCenteredTextAt(String text, int y, int color)
//   private void noop(int value)
//   private boolean hasTileAt(int tile, int seat)
//   private void buildWaitPatterns(int[] tiles, int count, boolean a, boolean b)
//   private void updateLabel2(int index, String text)
//   private void drawSlotPair(int slot, boolean flag)
//   private int nextRandom(int bound)
//   private int countSpecialTiles(int seat)
//   private void drawEntryById(int id, boolean flag)
//   private boolean handleCancel(int x, int y)
//   private boolean isBusyState()
//   public void markSlotOpen(int slot)
//   public boolean isReadyAfterRemove(int[] tiles, int count)
//   public void playEffect(boolean flag)
//   public void handleEvent(int x, int y)
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
  static Context appContext;
  public static Painter sharedPainter;
  private boolean readyFlag;
  private int cursorX;
  private int cursorY;
  private boolean touchActive;
  private int cursorWidth;
  private int countdownTicks;
  private boolean keyHeld;
  private int cursorHeight;
  private GameImage tileImage;
  private int delayTimer;
  private int scrollOffset;
  private int pendingDiscard;
  private float scaleFactor;
  private int messageIndex;
  private boolean soundEnabled;
  public int displayWidth;
  private boolean gameFinished;
  private Painter painter;
  public int displayHeight;
  public int ruleFlags;
  public int dayCounter;
  private String statusText;
  private boolean requestPending;
  private boolean keyPressed;
  private byte seed1;
  private int touchX;
  private GameImage tileSheet;
  private boolean isResumed;
  private boolean isLoaded;
  private byte seed2;
  private int touchY;
  private int dragStartX;
  private boolean autoPlay;
  private boolean isDrawing;
  private int pointsA;
  public int orientation;
  private boolean isSuspended;
  private GameImage backButton;
  private boolean canRon2;
  private int kanCount;
  private int adWidth;
  private int dragStartY;
  private int hanCount;
  private int frameState;
  private int actionSeq;
  private int gameStateRaw;
  private int bestScore2;
  private boolean hintShown;
  private int pendingChoice;
  private int columnOffset;
  private GameImage backgroundImages;
  private boolean backRequested;
  private int discardSlot;
  private boolean confirmFlag;
  private boolean inMenu;
  private boolean canHora;
  private boolean canCallKan;
  private boolean canAgari;
  private boolean canChi2;
  private boolean doraEnabled;
  private int effectDelay;
  private boolean isEastRound;
  private boolean gameOver2;
  private boolean dialogOpen2;
  private boolean menuOpen;
  private boolean bonusFlag;
  private boolean isTsumo;
  private boolean isDiscardShown;
  private boolean canNaki;
  private boolean canRon3;
  private int heldSlot;
  private int handSize;
  private boolean roundFlag;
  private long lastTickTime;
  private int frameIndex;
  private int actionIndex;
  private boolean saveRequested;
  private boolean dirty6;
  private boolean layoutDirty;
  private long startTime;
  private int effectDelay2;
  private int boardWidth2;
  private int remainingTiles;
  private boolean dialogVisible;
  private int boardHeight;
  private int lastDiscard;
  private boolean dirty7;
  private int cellSize;
  private int levelIndex;
  private byte cpuSpeed;
  private boolean isNeedRepaint;
  private boolean hasSelection;
  private GameImage tileBackImage;
  private int colorIndex;
  private int gameSize;
  private int currentPlayer;
  private int animStep;
  private boolean messageShown;
  private int meldCount;
  private int dealerSeat4;
  private int dangerCount;
  private int doraCount2;
  private int dealerCount;
  private long lastFrameTime;
  private int candidateCount;
  private boolean isPaused2;
  private boolean soundPlaying;
  private boolean isTileDragging;
  private int dragIndex;
  private int dealerIndex;
  private long lastTouchTime;
  private int currentSeat;
  private int activeSeat;
  private GameImage cursorImage;
  private boolean isRunning;
  private int[] scores = new int[2];
  private int[][] handTiles;
  private int[] discardRiver;
  private int gameState;
  private int[] deadWall;
  private int[][] handTiles3;
  private int[] discardTiles;
  private int[] wallTiles;
  private int[] handSizes;
  private int[] bestScores;
  private int[] kanCounts;
  private int[] ponCounts;
  private boolean[] declaredFlags;
  private int[] meldSizes;
  private int[][] meldTiles;
  private int[][] discardOrder;
  private int[][] candidateTiles;
  private int[] doraCount;
  private int[] callCounts;
  private int[] dataBlock;
  final String[] itemLabels;
  private boolean[] riichiFlags;
  private boolean[] isFuriten;
  private int[] menuCursor;
  private boolean[] isReachLocked;
  private int[] levelScores;
  private int[] avgY;
  private boolean[] buttonEnabled;
  private boolean[] isRedTiles;
  private int[] buttonActions;
  private int[] bonusPoints;
  private int[] timeStamps;
  private int[] buttonX;
  private int[] buttonY;
  private int[] buttonW;
  private int[] buttonH;
  private int[] buttonId;
  private int[] meldTiles2;
  private int[] bufferSeq;
  private String[] messages;

  /**
   * Blends the three avgY anchors at knots 40, 120 and 200 and returns t minus the blend. Below 40
   * and from 200 up, the blend is flat. Between knots it is linear with integer truncation, e.g.
   * t=80 gives (avgY[1]*40 + avgY[0]*40)/80, the mean of the first two. The formulas meet at t=120
   * (avgY[1]), so the curve has no jump.
   */
  private int interpolateWeight(int t) {
    int a;
    if(t < 40) {
      a = this.avgY[0];
    } else if(t < 120) {
      a = (this.avgY[1] * (t - 40) + this.avgY[0] * (120 - t)) / 80;
    } else if(t >= 200) {
      a = this.avgY[2];
    } else {
      a = (this.avgY[1] * (200 - t) + this.avgY[2] * (t - 120)) / 80;
    }
    return t - a;
  }

  /**
   * AI decision on calling a discarded tile for one player. A hand that is already ready with one
   * tile removed never calls. The order of the early returns matters: the special-tile check comes
   * before the score-difference check, so it still calls when far behind.
   */
  private boolean shouldCallTile(int playerIndex, int discardedTile) {
    if(isReadyAfterRemove(this.handTiles3[playerIndex], this.handSizes[playerIndex] - 1)) {
      return false;
    }
    // The first branch only applies when the discard matches one of five codes (two of them per
    // player) and the hand holds exactly two copies of it.
    if((discardedTile == getTileSpriteId() && countTile(this.handTiles3[playerIndex], getTileSpriteId(), this.handSizes[playerIndex]) == 2)
     || (discardedTile == windScore(playerIndex) && countTile(this.handTiles3[playerIndex], windScore(playerIndex), this.handSizes[playerIndex]) == 2)
     || (discardedTile == 1806 && countTile(this.handTiles3[playerIndex], 1806, this.handSizes[playerIndex]) == 2)
     || (discardedTile == 2063 && countTile(this.handTiles3[playerIndex], 2063, this.handSizes[playerIndex]) == 2)
     || (discardedTile == 2304 && countTile(this.handTiles3[playerIndex], 2304, this.handSizes[playerIndex]) == 2)
    ) {
      if(countSpecialTiles(playerIndex) >= 2 && (!this.isEastRound || (countSpecialTiles(playerIndex) >= 3))) {
        return true;
      }
      if(calcScoreDiff(playerIndex, -1) > 2000) {
        return false;
      }
      if((this.remainingTiles < 20) && !this.isEastRound) {
        return true;
      }
      // count the copies of this tile already visible in the melds and the dead wall
      int arg = 0;
      // Copies are counted from the low 20 bits of each meld entry plus deadWall[0]. With at most
      // one copy seen, a full 14-tile hand declines whenever nextRandom(100) is under 90.
      for(int i = 0; i < 4; i++) {
        for(int j = 0; j < this.meldSizes[i]; j++) {
          if((this.meldTiles[i][j] & 0xFFFFF) == discardedTile) {
            arg++;
          }
        }
      }
      if(this.deadWall[0] == discardedTile) {
        arg++;
      }
      if(this.bestScores[playerIndex] < 85) {
        return false;
      }
      if(this.bestScores[playerIndex] < 105 && this.isEastRound) {
        return false;
      }
      if((arg <= 1 && this.nextRandom(100) < 90 && this.handSizes[playerIndex] == 14)) {
        return false;
      }
      if(this.bestScores[playerIndex] > 140) {
        return false;
      }
      // The last gate passes when nextRandom(100) returns 30 or more.
      return this.nextRandom(100) >= 30;
    } else {
      int kind = this.chooseTileKind(playerIndex);

      this.buildWaitPatterns(this.handTiles3[playerIndex], this.handSizes[playerIndex], false, false);

      if(this.bestScores[playerIndex] > 140 && this.handSizes[playerIndex] == 14 && this.remainingTiles > 24) {
        return false;
      }
      if(this.bestScores[playerIndex] < 105) {
        return false;
      }
      // When chooseTileKind gives a kind, only a flagged entry in that kind (bits 0xF0) with a
      // matching tile code (low 12 bits) counts, and only while fewer than 54 tiles remain. Either
      // way this path returns here and never reaches isHandStrong.
      if(kind > 0) {
        for(int i = 0; i < this.meldCount; i++) {
          if(kind == (this.meldTiles2[i] & 0xF0) && (this.meldTiles2[i] & 0x100000) != 0 && (this.meldTiles2[i] & 0xFFF) == discardedTile) {
            if(this.remainingTiles < 54) {
              return true;
            }
            break;
          }
        }
        return false;
      } else if(this.kanCounts[playerIndex] > 0) {
        if(this.meldCount <= 1) {
          return false;
        }
        // The loop stops at the first flagged entry with a matching code, so only that entry's
        // remainingTiles test decides.
        for(int i = 0; i < this.meldCount; i++) {
          if((this.meldTiles2[i] & 0x100000) != 0 && (this.meldTiles2[i] & 0xFFF) == discardedTile) {
            if(this.remainingTiles < 60) {
              return true;
            }
            break;
          }
        }
      }
      if(this.isHandStrong(playerIndex)) {
        for(int i = 0; i < this.meldCount; i++) {
          if((this.meldTiles2[i] & 0x100000) != 0 && (this.meldTiles2[i] & 0xFFF) == discardedTile) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * The record is positional: the loader must read every field in exactly this order and with
   * these fixed array lengths. The lengths are 2x10 handTiles, 55 dataBlock, 14 deadWall, 34
   * discardTiles, 136 wallTiles, 4x14 hands, and 25 interleaved meldTiles/discardOrder pairs per
   * seat. Adding or moving a field changes the format.
   */
  private void saveGame() {
    DataOutputStream writer = null;
    try {
      writer = FileStore.open("0", 0);
      // Four leading bytes of 1 open the record.
      writer.writeByte(1);
      writer.writeByte(1);
      writer.writeByte(1);
      writer.writeByte(1);
      for(int i = 0; i < 2; i++) {
        for(int j = 0; j < 10; j++) {
          writer.writeInt(this.handTiles[i][j]);
        }
        writer.writeInt(this.discardRiver[i]);
        writer.writeInt(this.scores[i]);
      }
      writer.writeInt(this.colorIndex);
      writer.writeBoolean(this.canRon2);
      writer.writeBoolean(this.hasSelection);
      writer.writeBoolean(this.isDrawing);
      writer.writeByte(this.cpuSpeed);
      for(int i = 0; i < 4; i++) {
        writer.writeInt(this.menuCursor[i]);
      }
      writer.writeInt(this.dealerSeat4);
      writer.writeInt(this.doraCount2);
      writer.writeInt(this.dealerCount);
      writer.writeInt(this.dealerIndex);
      writer.writeInt(this.gameSize);
      writer.writeInt(this.currentPlayer);
      writer.writeInt(this.currentPlayer);
      for(int i = 0; i < 55; i++) {
        writer.writeInt(this.dataBlock[i]);
      }
      for(int i = 0; i < 14; i++) {
        writer.writeInt(this.deadWall[i]);
      }
      for(int i = 0; i < 34; i++) {
        writer.writeInt(this.discardTiles[i]);
      }
      for(int i = 0; i < 136; i++) {
        writer.writeInt(this.wallTiles[i]);
      }
      for(int i = 0; i < 4; i++) {
        for(int j = 0; j < 14; j++) {
          writer.writeInt(this.handTiles3[i][j]);
        }
        writer.writeInt(this.handSizes[i]);
        writer.writeInt(this.bestScores[i]);
        writer.writeInt(this.kanCounts[i]);
        writer.writeInt(this.ponCounts[i]);
        writer.writeBoolean(this.declaredFlags[i]);
        writer.writeInt(this.meldSizes[i]);
        for(int j = 0; j < 25; j++) {
          writer.writeInt(this.meldTiles[i][j]);
          writer.writeInt(this.discardOrder[i][j]);
        }
        writer.writeInt(this.doraCount[i]);
        writer.writeInt(this.callCounts[i]);
        writer.writeBoolean(this.riichiFlags[i]);
        writer.writeBoolean(this.isFuriten[i]);
      }
      writer.writeInt(this.levelIndex);
      writer.writeInt(this.handSize);
      writer.writeInt(this.actionIndex);
      writer.writeInt(this.remainingTiles);
      writer.writeInt(this.lastDiscard);
      writer.writeInt(this.animStep);
      writer.writeInt(this.dealerIndex);
      writer.writeInt(this.currentSeat);
      writer.writeInt(this.activeSeat);
      writer.writeInt(this.cursorX);
      writer.writeInt(this.cursorY);
      writer.writeInt(this.cursorWidth);
      writer.writeInt(this.cursorHeight);
      writer.writeInt(this.pendingDiscard);
      writer.writeInt(this.pointsA);
      writer.writeInt(this.kanCount);
      writer.writeInt(this.actionSeq);
      writer.writeInt(this.bestScore2);
      writer.writeInt(this.columnOffset);
      writer.writeBoolean(this.canHora);
      writer.writeBoolean(this.canAgari);
      writer.writeBoolean(this.canChi2);
      writer.writeBoolean(this.isEastRound);
      writer.writeBoolean(this.dialogOpen2);
      writer.writeBoolean(this.isTsumo);
      writer.writeBoolean(this.roundFlag);
      writer.writeBoolean(this.dirty7);
      writer.writeBoolean(this.isDrawing);
      writer.writeBoolean(this.isDrawing);
      writer.writeBoolean(this.isDrawing);
      writer.writeBoolean(this.isDrawing);
      writer.writeInt(this.countdownTicks);
      writer.writeInt(this.delayTimer);
      // writeUTF rejects a null string and any string over 65535 encoded bytes. Either failure
      // lands in the catch below, and the file is left short.
      for(int i = 0; i < 20; i++) {
        writer.writeUTF(this.messages[i]);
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
    scoreOf(x, y, index);
    int action = this.buttonActions[index];
    return false;
  }

  private int getUnusedValue(int value) {
    return 0;
  }

  /**
   * Rows are 14 px apart starting at y+7, so row i sits at y+7+14*i. A null highlightFlags draws
   * every item enabled. The selected row is drawn last, so its yellow box and black text cover the
   * normal rendering.
   */
  private void drawMenuItems(String[] items, int x, int y, int highlight1, boolean[] highlightFlags, int highlight2) {
    int count = items.length;

    setPanelState(x + 26, y + 7, maxWidth(items), 14, count, true, true, true);
    for(int i = 0; i < count; i++) {
      if(highlightFlags != null && !highlightFlags[i]) {
        drawTextColored(items[i], x + 26, y + 7, false);
      } else {
        drawTextColored(items[i], x + 26, y + 7, true);
      }
      if(i == highlight1) {
        drawBackButton(x + 10 + highlight2, y + 7);
      }
      if(getSelectedIndex() == i) {
        drawRectOnBoard(x + 24, y + 6, maxWidth(items) + 4, painter.getTextHeight() + 2, Color.rgb(255, 255, 0));
        drawLabel(items[i], x + 26, y + 7, Color.rgb(0, 0, 0));
      }
      y += 14;
    }
  }

  private void drawBoardImage(int x, int y) {
    painter.drawImage(this.backButton, x, y, 22, 20, 23, 5);
  }

  private void quitApp() {
    boolean drawFlag = false;

    this.confirmFlag = false;
    this.isDiscardShown = false;
    // In states 0, 1 and -1, quitting first requires playGame() to succeed; if it returns false
    // the app stays open.
    if(this.gameState == 0 || this.gameState == 1 || this.gameState == -1) {
      drawFlag = true;
    }
    if(drawFlag && !this.backRequested) {
      this.isDiscardShown = true;
    }
    if(drawFlag && !playGame()) {
      return;
    }

    playEffect(false);
    painter.beginDraw();
    drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));
    drawCenteredTextAt("\u7d42\u4e86\u51e6\u7406\u4e2d...", 80, Color.rgb(255, 255, 255));
    painter.endDraw();
    // The short sleep lets the progress screen show before the blocking save.
    try {
      Thread.sleep(100);
    } catch(Exception exception) {
    }

    saveGame();
    painter.beginDraw();
    // Yields an even index 0..18 into the 20 messages while hanCount+5 is not negative, e.g.
    // hanCount 7 gives (12%10)*2 = 4. A value below -5 makes the index negative.
    this.messageIndex = (this.hanCount + 5) % 10 * 2;
    updateLabel2(1, "\uFF71\uFF78\uFF7E\uFF7D");
    updateLabel2(2, "");
    flushQueuedDraws();
    drawRectOnBoard(0, 0, 240, 240, Color.rgb(0, 0, 0));
    drawCenteredTextAt("\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3057\u305f", 80, Color.rgb(255, 255, 255));
    drawCenteredTextAt("\u30df\u30cb\u304a\u77e5\u3089\u305b", 120, Color.rgb(255, 255, 255));
    showMessageDialog(messages[this.messageIndex], 150, Color.rgb(255, 255, 255));
    painter.endDraw();
    this.gameState = -4;
    drawSideBoard();
  }

  private int getTileScore(int index) {
    int arg = findIndex(index);

    return getTileSpriteFlags(index, this.buttonX[arg], this.buttonY[arg])[1];
  }

  /**
   * The hand row starts at y 205 and has 16 px tiles from x 8, e.g. x 40 gives (40-8)/16 = 2.
   * Because division truncates toward zero, x 0..7 also maps to 0.
   */
  private int findTileIndex(int x, int y) {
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
        if(this.candidateTiles[i][j] == index) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Flagged bufferSeq entries score 4 each plus 1 or 2 depending on countWindMatches. Flagged
   * melds score 2 plus 0 or 1. Kans add 4 each. At least one bufferSeq entry or kan is required.
   * For example, two plain bufferSeq entries and one plain meld give 8+2+2 = 12 and fail; one kan
   * more gives 16 and passes.
   */
  private boolean isHandStrong(int playerIndex) {
    boolean blnRet = false;
    int mp1 = 0;
    int arg = 0;

    for(int i = 0; i < this.dangerCount; i++) {
      if((this.bufferSeq[i] & 0x10000) != 0) {
        mp1 += countWindMatches(this.bufferSeq[i]) > 0 ? 2 : 1;
        arg++;
      }
    }
    int arg2 = 0;
    for(int i = 0; i < this.meldCount; i++) {
      if((this.meldTiles2[i] & 0x100000) != 0) {
        mp1 += countWindMatches(this.meldTiles2[i]) > 0 ? 1 : 0;
        arg2++;
      }
    }
    arg += this.kanCounts[playerIndex];
    if(arg > 0 && arg * 4 + arg2 * 2 + mp1 >= 13) {
      return true;
    } else {
      return blnRet;
    }
  }

  private void updateTileAt(int x, int y) {
    if(handleCancel(x, y)) {
      return;
    }
    handleEvent(x, y);
  }

  private void handleSelection(int x, int y, int index) {
    if(this.isPaused2) {
      return;
    }

    // Action, discard slot and held slot are cleared before rescoring, so values from an earlier
    // touch never survive.
    this.buttonActions[index] = -1;
    this.discardSlot = -1;
    this.heldSlot = -1;
    this.buttonActions[index] = scoreOf(x, y, index);
    if(this.buttonActions[index] != -1) {
      setPendingCall(this.buttonActions[index], index, true);
      this.isTileDragging = true;
      sharedPainter.beginUpdate();
      drawSlotPair(this.buttonActions[index], true);
      sharedPainter.endUpdate();
      switch(this.buttonActions[index]) {
        case 13:
        case 14:
        case 15:
        case 16:
        case 18:
        case 20:
          this.bonusPoints[index] = 8;
          break;
        // Actions 31 to 34 each open two slots: 4 or 5, then 2 or 3, the latter also kept as the
        // bonus value.
        case 31:
          markSlotOpen(4);
          this.bonusPoints[index] = 2;
          markSlotOpen(this.bonusPoints[index]);
          break;
        case 32:
          markSlotOpen(5);
          this.bonusPoints[index] = 2;
          markSlotOpen(this.bonusPoints[index]);
          break;
        case 33:
          markSlotOpen(4);
          this.bonusPoints[index] = 3;
          markSlotOpen(this.bonusPoints[index]);
          break;
        case 34:
          markSlotOpen(5);
          this.bonusPoints[index] = 3;
          markSlotOpen(this.bonusPoints[index]);
          break;
        default:
          this.bonusPoints[index] = mapTileCode(this.buttonActions[index]);
          markSlotOpen(this.bonusPoints[index]);
          break;
      }
    }

    // Only index 0 goes on to hit-test the hand's closed and open tiles.
    if(index != 0) {
      return;
    }

    this.discardSlot = findClosedTileAt(x, y);
    if(this.discardSlot != -1) {
      setStateValue(this.discardSlot);
      this.canCallKan = true;
    }
    this.heldSlot = findOpenTileAt(x, y, true);
    if(this.heldSlot != -1) {
      sharedPainter.beginUpdate();
      drawEntryById(this.heldSlot, true);
      sharedPainter.endUpdate();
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
            this.pendingChoice = buf;
            this.canCallKan = true;
            break;
          }
          noop(buf);
          break;
        default:
          break;
      }
    }
  }

  private int scaleByPercent(int arg) {
    // Multiplying before dividing keeps precision, e.g. 50 with a hand y of 210 gives 105.
    return arg * getHandY() / 100;
  }

  /**
   * Three nested frames, each inset one pixel, surround a fill of horizontal bands.
   */
  private void drawGradientPanel(int arg, int arg2, int arg3, int arg4) {
    int g = Color.rgb(0, 32, 0);

    drawFrame(arg, arg2, arg3, arg4, g);
    drawFrame(arg + 1, arg2 + 1, arg3 - 2, arg4 - 2, Color.rgb(255, 255, 255));
    drawFrame(arg + 2, arg2 + 2, arg3 - 4, arg4 - 4, g);

    // fill the inside with horizontal bands blended from startColor to endColor
    int start = arg3 - 6;
    int end = arg4 - 8;
    // The band height keeps the count at about 40 or fewer. For example, a height of 100 gives end
    // 92, band height 3 and 30 bands. The last band then adds a filler of 100-90-8 = 2 px before
    // the bottom line.
    int barH = end / 40 + 1;
    int barCount = end / barH;
    int bar0 = arg + 4;
    int startColor[] = {0, 0, 0};
    int endColor[] = {0, 0, 0};
    int moveY = arg2 + 3;
    for(int i = 0; i < barCount; i++) {
      int c = Color.rgb(startColor[0] + (endColor[0] - startColor[0]) * i / barCount,
          startColor[1] + (endColor[1] - startColor[1]) * i / barCount, startColor[2] + (endColor[2] - startColor[2]) * i / barCount);
      if(i == 0) {// top line
        drawRectOnBoard(arg + 5, moveY, arg3 - 8, 1, c);
        moveY += 1;
      }
      drawRectOnBoard(bar0, moveY, start, barH, c);
      moveY += barH;
      if(i == barCount - 1) {// bottom line
        end = arg4 - barCount * barH;
        if(end - 7 > 1) {
          end -= 8;
          drawRectOnBoard(bar0, moveY, start, end, c);
          moveY += end;
        }
        drawRectOnBoard(arg + 5, moveY, arg3 - 8, 1, c);
      }
    }
    // The corner image is drawn once per request; the flag is cleared as it is used.
    if(isNeedRepaint) {
      isNeedRepaint = false;
      painter.drawImage(backgroundImages, arg + arg3 - 28, arg2, 0, 0, 22, 5);
    }

    // The panel geometry is kept for later use by other members.
    this.frameIndex = arg;
    this.boardWidth2 = arg2;
    this.boardHeight = arg3;
    this.cellSize = arg4;
  }

  private void drawFilledRect(int arg, int arg2, int arg3, int arg4, int arg5) {
    painter.setColor(arg5);
    painter.fillRect(arg, arg2, arg3, arg4);
  }

  private void refresh() {
    stopGame();
  }

  /**
   * arg4 is an output flag and must have at least one element; a branch sets arg4[0] to true when
   * it applies. The first branch returns directly, so the dora rule below only runs when that
   * branch is not taken.
   */
  private int adjustTileValue(int arg1, int arg2, int arg3, boolean[] arg4) {
    if(this.inMenu && !this.doraEnabled && !this.gameOver2 && (this.ruleFlags & 0x400) == 0 && canContinue()) {
      switch(arg1) {
        case 5:
        case 6:
          arg4[0] = true;
          if(((this.ruleFlags & 0x80) != 0)) {
            return arg2 - 140;
          }
          return arg2;
        case 7:
        case 8:
        case 9:
        case 10:
          arg4[0] = true;
          if(((this.ruleFlags & 0x80) != 0)) {
            return arg2 + 98;
          }
          return arg2;
        case 16:
        case 17:
        case 19:
        case 20:
          arg4[0] = true;
          if(((this.ruleFlags & 0x80) != 0)) {
            return arg2 + 102;
          }
          return arg2;
      }
      return arg2;
    } else if(this.adWidth > 0 && arg3 <= this.adWidth && (this.ruleFlags & 0x20) == 0 && !this.gameOver2) {
      switch(arg1) {
        case 5:
        case 6:
          arg2 = 4;
          break;
        case 13:
          arg2 = 8;
          break;
        case 14:
        case 18:
          arg2 = 186;
          break;
        case 20:
          arg2 = 132;
          break;
        default:
          if(7 <= arg1 && arg1 <= 10) {
            arg2 = scoreForTile(arg1, arg2);
          } else if(21 <= arg1 && arg1 <= 30) {
            arg2 += 64;
          }
          break;
      }
      arg4[0] = true;
    }
    if(!this.dirty6 && this.doraEnabled && (this.ruleFlags & 0x40) != 0) {
      if(arg1 == 5) {
        arg4[0] = true;
        return 186;
      } else if(arg1 == 6) {
        arg4[0] = true;
        return 8;
      }
    }
    return arg2;
  }

  private String readResponseText(String url) {
    byte byteResponse[] = null;

    // The flag is added only to URLs that already carry a query string.
    if(url.indexOf("?") >= 0) {
      url += "&android=on";
    }
    byteResponse = fetchUrl(url);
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

    // flag1: a one-sided neighbour is held, flag2: both neighbours are held
    int flag1 = 0;
    int flag2 = 0;

    switch(tile & 0xF) {
      case 1:
      case 2:
      case 3:
        flag1 = hasTileAt(tile + 3, slot) == true ? 1 : 0;
        break;
      case 7:
      case 8:
      case 9:
        flag1 = hasTileAt(tile - 3, slot) == true ? 1 : 0;
        break;
      default:
        flag2 = (hasTileAt(tile + 3, slot) && hasTileAt(tile - 3, slot)) == true ? 1 : 0;
    }
    // Exactly one of flag1 and flag2 can be set, and the && guard on each side means nextRandom is
    // drawn only for that flag, even though | evaluates both operands.
    if((flag1 != 0 || flag2 != 0)
      && (((flag1 != 0 && nextRandom(100) < 60)
      | (flag2 != 0 && nextRandom(100) < 80)) == true)) {
      return true;
    }
    return false;
  }
}
