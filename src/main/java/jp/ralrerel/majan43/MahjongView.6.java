package jp.ralrerel.majan43;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView
    implements SurfaceHolder.Callback, Runnable {
  static Context appContext;
  public static GameCanvas painter;
  private boolean autoDiscardArmed;
  private boolean busy;
  private int phase;
  private boolean inMenu;
  private boolean menuOpen;
  private boolean disabled;
  private int candidateCount;
  private boolean checkedFlag;
  private int handSize;
  public int orientation;
  private boolean gameOver;
  private int dealerSeat2;
  private GameCanvas drawer;
  public int bestScore;
  private int gameSpeed;
  private byte dealPhase;
  private GameImage backBuffer;
  public int ruleFlags;
  private String statusText;
  private boolean claimPending;
  private Majan43 activity;
  private String label;
  private GameImage buttonHome;
  private byte pendingFlag;
  private boolean animating;
  private boolean doraEnabled;
  private int remainingWalls;
  private int levelValue;
  public int dayCounter;
  private boolean actionUpdated;
  private boolean canClaim;
  private int roundIndex;
  private boolean canRon;
  private int bonusCount;
  private int calibrationCount;
  private int kanCount;
  private int discardCount;
  private boolean paused2;
  private int meldCount;
  private int boxTop;
  private int wallCount;
  private int pointsA;
  private int riichiIndex;
  private int actionSeq;
  private int handTileCount;
  private int marginRight;
  private int wallPos;
  private int marginLeft;
  private int marginTop;
  private boolean isHandFull;
  private boolean finished3;
  private int discardSlot;
  private GameImage imageCursor;
  private boolean confirmFlag;
  private boolean isKanDraw;
  private boolean verticalLayout;
  private boolean facedown;
  private boolean canCallKan;
  private boolean repaintTop;
  private boolean drawDeferred;
  private boolean repaintAll;
  private int actionTarget;
  private boolean actionDirty;
  private int selectedIndex;
  private GameImage imageOpponent;
  private boolean busy2;
  private boolean autoPlay2;
  private boolean isAutoMode;
  private GameImage cacheBitmap;
  private boolean chiAllowed;
  private boolean isCursorMoved;
  private int bubbleCount;
  private boolean roundFlag;
  private long deadline;
  private boolean bonusFlag;
  private int heldSlot;
  private boolean selectionMade;
  private boolean isKeyHeld;
  private long startTime;
  private int altTimer;
  private int offsetX;
  private int tileSpacing;
  private boolean isLeftPressed;
  private boolean pauseAfterDraw;
  private boolean paused3;
  private long keyHeldAt;
  private int frameCount2;
  private boolean cursorAtHome;
  private int offsetY;
  private int remainingTiles;
  private boolean pendingRedraw7;
  private String statusText2;
  private boolean pendingRedraw8;
  private int tileUnitSize;
  private byte cpuSpeed;
  private boolean pendingRedraw9;
  private GameImage background;
  private boolean pendingRedraw10;
  private int frameIndex;
  private int keyDirection;
  private int duration;
  private int curTile;
  private boolean flushingRedraws;
  private boolean paused;
  private int animTarget;
  private int animStep;
  private boolean isTileDragging;
  private int dealerIndex;
  private int animOffset;
  private long idleSince;
  private int frameDelay;
  private boolean boardDirty;
  private boolean active;
  private int countdownValue;
  private long lastFrameTime3;
  private int[] handTiles4 = new int[4];
  private int gameState;
  private int[][] handTiles3;
  private int[] wallTiles;
  private int[] handSizes;
  private int[][] meldTiles;
  private int[] lastTiles;
  final String[] messages;
  private Thread gameThread;
  private StringBuffer logBuffer;
  private StringBuffer messageBuffer;
  private int frameTick;
  private boolean[] buttonPressed;
  private int[] buttonActions;
  private int[] bonusPoints;
  private int[] choiceY;
  private int[] fieldIds;
  private int[] fieldOrder;
  private int[] lastActions;
  private boolean[] buttonEnabled2;
  private int[] buttonX3;
  private int[] buttonY4;
  private int[] buttonW;
  private int[] buttonH2;
  private int[] buttonId;
  private int[] bonusPoints3;
  private int[] buttonX2;
  private boolean[] calledThisTurn;
  private int[] buttonY2;

  /**
   * Does nothing unless buttonPressed[slot] is set. An action of -1 means nothing is pending, and
   * every code path sets it back to -1, so each action runs once.
   */
  private void applyPendingAction(int x, int y, int slot) {
    if (!this.buttonPressed[slot]) {
      return;
    }
    int action;
    int prevState;
    action = this.buttonActions[slot];
    prevState = 0;
    if (action != -1) {
      setPendingCall(action, slot, false);
      painter.beginDraw();
      drawSlotPair(this.buttonActions[slot], false);
      painter.endDraw();
      updateActionFromCode(this.buttonActions[slot]);
      if (this.buttonActions[slot] == 13) {
        openUrl("https://publisher.example/");
      }
      // Read again from the array instead of reusing the local, so the checks below see the value
      // as it stands after the calls above.
      action = this.buttonActions[slot];
      if (action == 14) {
        this.actionDirty = true;
        this.ruleFlags ^= 0x20;
      }
      if (action == 15) {
        this.actionDirty = true;
        this.ruleFlags ^= 0x40;
      }
      if (action == 16) {
        this.actionDirty = true;
        this.ruleFlags ^= 0x80;
      }
      if (action == 19) {
        this.actionDirty = true;
        this.ruleFlags ^= 0x400;
      }
      if (action == 18) {
        this.actionDirty = true;
        // With a full hand, a set 0x200 clears both bits, a lone 0x100 is cleared, and only when
        // neither is set is 0x200 set. A 0x100 left by the other branch is therefore dropped
        // before 0x200 can be reached.
        if (this.isHandFull) {
          // steps through none -> 0x200 -> 0x300 -> none
          if ((this.ruleFlags & 0x200) != 0) {
            this.ruleFlags &= ~0x300;
          } else {
            if ((this.ruleFlags & 0x100) != 0) {
              this.ruleFlags &= ~0x100;
            } else {
              this.ruleFlags |= 0x200;
            }
          }
        } else {
          this.ruleFlags ^= 0x100;
        }
        this.isCursorMoved = false;
        // This notice runs 2.5 s with isCursorMoved false. The orientation change below runs 4 s
        // with it true.
        this.deadline = System.currentTimeMillis() + 2500;
      }
      if (this.buttonActions[slot] == 20) {
        this.actionDirty = true;
        this.orientation = nextOrientation(this.orientation);
        this.isCursorMoved = true;
        this.deadline = System.currentTimeMillis() + 4000;
      }
      this.buttonActions[slot] = -1;
      if (!canDiscardTile(this.bonusPoints[slot])) {
        markSlotClosed(this.bonusPoints[slot]);
      }
      if (this.countdownValue == 0) {
        this.isTileDragging = false;
      }
    }
    // Discard-slot and held-entry handling happen only for slot 0.
    if (slot != 0) {
      return;
    }
    if (this.discardSlot != -1) {
      int level = getLevel(this.discardSlot);
      // Level 0 means nothing to select. Both targets are reset only when a level is found.
      if (level != 0) {
        this.discardSlot = -1;
        this.actionTarget = -1;
        selectSlot(level);
      }
    }
    if (this.heldSlot != -1) {
      // While playRound's dialog is up (finished3), entries 7..15 go to handleMenuItem as 0..8.
      // The later switch then skips its state lookup for them.
      if (this.finished3) {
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
          handleMenuItem(this.heldSlot - 7);
          break;

        default:
          break;
        }
      }
      painter.beginDraw();
      drawEntryById(this.heldSlot, false);
      painter.endDraw();
      // prevState is the slot to select afterwards. 0 means select nothing, and unlisted entries
      // fall back to 1. Entries 0 and 1 record the yes/no answer in confirmFlag.
      switch (this.heldSlot) {
      case 0:
        this.confirmFlag = true;
        prevState = 1;
        break;

      case 1:
        this.confirmFlag = false;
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
        if (this.finished3) {
          break;
        }
        prevState = checkBackKey(this.heldSlot - 7);
        // If checkBackKey returns -1, fall back to 5 in game state 10, otherwise to
        // getMinPlayers().
        if (prevState == -1) {
          if (this.gameState == 10) {
            prevState = 5;
          } else {
            prevState = getMinPlayers();
          }
        }
        break;

      default:
        prevState = 1;
        break;
      }
      // Cleared before selectSlot, so a nested call does not see this entry again.
      this.heldSlot = -1;
      if (prevState != 0) {
        selectSlot(prevState);
      }
    }
  }

  /**
   * The selected label gets black text on yellow and the other gets white. Labels sit at x 80 and
   * 132, 20 units above the panel bottom, and get bubble ids 0 and 1.
   */
  private void drawYesNoChoice(int handX, int handY, int handW, int handH, boolean zeroSelected) {
    drawGradientPanel(handX, handY, handW, handH);
    int handY2 = handY + handH - 20;
    if (zeroSelected) {
      drawLabelCentered("はい", 80,
          handY2, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
      drawLabel("いいえ", 132,
          handY2, Color.rgb(255, 255, 255));
    } else {
      drawLabel("はい", 80,
          handY2, Color.rgb(255, 255, 255));
      drawLabelCentered("いいえ", 132,
          handY2, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
    }
    resetState2();
    addBubble(80, handY2, 0);
    addBubble(132, handY2, 1);
  }

  private void drawStatusText() {
    painter.beginText();
    showDialog(statusText2);
    painter.endText();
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
    int offset = slotOffset(tile);
    // slotOffset -3 mirrors x as 190 - x. -2 or -1 shift by 136. Any other value is added as the
    // offset.
    return offset != -3 ? offset != -2 && offset != -1 ? x + slotOffset(tile) : x + 136 : 190 - x;
  }

  /**
   * The caller must keep wallPos below wallTiles.length, or this throws
   * ArrayIndexOutOfBoundsException.
   */
  private int nextWallTile() {
    int[] tiles = wallTiles;
    int pos = wallPos;
    int tile = tiles[pos];
    wallPos = pos + 1;
    return tile;
  }

  private boolean isOppositeSeat(int seat, int other) {
    // Seats 0..3. Opposite seats differ by 2: 0 with 2, 1 with 3.
    return seat <= 1 ? seat + 2 == other : seat - 2 == other;
  }

  private void restoreScreen() {
    // Skipped entirely in vertical layout with autoBanner on.
    if (!verticalLayout || !Majan43.autoBanner) {
      activity.setBannerVisible(true);
      updateLabel2(1, "");
      updateLabel2(2, "");
      flushQueuedDraws();
      // Vertical layout blacks out the marginTop band above the 240-unit board, and only when a
      // top or full repaint is pending. Otherwise the left and right margins are blacked out.
      if (verticalLayout) {
        if (!repaintTop && !repaintAll) {
          return;
        }
        drawer.beginDraw();
        int h = marginTop;
        drawRectOnBoard(0, -h, 240, h, Color.rgb(0, 0, 0));
      } else {
        drawer.beginDraw();
        int w = marginLeft;
        drawRectOnBoard(-w, 0, w, 240, Color.rgb(0, 0, 0));
        drawRectOnBoard(240, 0, marginRight, 240, Color.rgb(0, 0, 0));
      }
      drawer.endDraw();
    }
  }

  private void flushButtonRedraws() {
    if (!pendingRedraw7 && !pendingRedraw8 && !pendingRedraw9 && !pendingRedraw10) {
      return;
    }
    flushingRedraws = true;
    synchronized (GameLocks.lock) {
      if (painter.isMainThread()) {
        if (pendingRedraw7) {
          redrawSlot(7);
        }
        if (pendingRedraw8) {
          redrawSlot(8);
        }
        if (pendingRedraw9) {
          redrawSlot(9);
        }
        if (pendingRedraw10) {
          redrawSlot(10);
        }
      } else if (painter.isLocked()) {
        // If another thread holds the painter, mark drawDeferred and return with the flags still
        // set, so a later flush redraws them. Only the game thread may suspend the painter and
        // draw.
        if (Thread.currentThread().getId() != gameThread.getId()) {
          drawDeferred = true;
          return;
        }
        if (!painter.isSuspended()) {
          painter.suspend();
        }
        if (pendingRedraw7) {
          redrawSlot(7);
        }
        if (pendingRedraw8) {
          redrawSlot(8);
        }
        if (pendingRedraw9) {
          redrawSlot(9);
        }
        if (pendingRedraw10) {
          redrawSlot(10);
        }
        if (!painter.isSuspended()) {
          painter.resume();
        }
      } else {
        painter.beginDraw();
        if (pendingRedraw7) {
          redrawSlot(7);
        }
        if (pendingRedraw8) {
          redrawSlot(8);
        }
        if (pendingRedraw9) {
          redrawSlot(9);
        }
        if (pendingRedraw10) {
          redrawSlot(10);
        }
        painter.endDraw();
      }
      // Flags are cleared inside the lock, and only after a draw path has run.
      pendingRedraw7 = false;
      pendingRedraw8 = false;
      pendingRedraw9 = false;
      pendingRedraw10 = false;
    }
    flushingRedraws = false;
  }

  private void showTextBoxFitted(String s) {
    showTextBox(s, measureText(s) + 24);
  }

  /**
   * Modal yes/no step that returns the answer. The screen is copied into buttonHome first, and the
   * label texts are copied before they are blanked, so both can be put back afterwards.
   */
  private boolean playRound() {
    finished3 = true;
    confirmFlag = false;
    statusText = new String(logBuffer);
    label = new String(messageBuffer);
    buttonHome = GameImage.create(getWidth(), getHeight());
    (new GameCanvas(buttonHome)).drawImage(backBuffer, 0, 0);
    updateLabel2(1, "");
    updateLabel2(2, "");
    flushQueuedDraws();
    updateWarnings();
    painter.setMode(12);
    drawStatusText();
    // Wait until every input is released, so the press that opened the dialog does not answer it.
    while (updateCountdown() != 0) {
      sleepMillis(15L);
    }
    // Bit 2 confirms. Bits 16 and 32 toggle the answer, then wait for release so one press toggles
    // only once.
    while ((updateCountdown() & 2) == 0) {
      if ((updateCountdown() & 16) == 0 && (updateCountdown() & 32) == 0) {
        sleepMillis(15L);
        continue;
      }
      confirmFlag = !confirmFlag;
      drawStatusText();
      while (updateCountdown() != 0) {
        sleepMillis(15L);
      }
    }

    resetState();
    clearFlagArrays();
    phase = 3;
    (new GameCanvas(backBuffer)).drawImage(buttonHome, 0, 0);
    painter.setLayer(3);
    // In state -4 the labels stay blank, and declining stops the game.
    if (gameState != -4) {
      updateLabel2(1, statusText);
      updateLabel2(2, label);
      flushQueuedDraws();
    } else if (!confirmFlag) {
      stopGame();
    }
    finished3 = false;
    if (confirmFlag) {
      waitForVideo();
      saveConfig();
    }
    return confirmFlag;
  }

  private void drawRectOnRenderer(int x, int y, int w, int h, int color) {
    painter.setColor(color);
    painter.drawRect(x, y, w, h);
  }

  /**
   * Tests the first altTimer buttons with a 12-unit margin on every side. The first match in array
   * order wins, and -1 means no hit.
   */
  private int findButtonAt(int x, int y) {
    int i;
    for (i = 0; i < altTimer; i++) {
      if (buttonX3[i] - 12 <= x
          && x <= buttonX3[i] + buttonW[i] + 12
          && buttonY4[i] - 12 <= y
          && y <= buttonY4[i] + buttonH2[i] + 12) {
        return buttonId[i];
      }
    }

    return -1;
  }

  /**
   * Returns 0 unless curTile and all four melds pass. A meld flagged 0x20000 passes only with low
   * nibble 1 or 7. The result is 3 when no tile has 0xf00 bits set, otherwise 2.
   */
  private int classifyHand() {
    if (!isTerminal(curTile)) {
      return 0;
    }
    for (int i = 0; i < 4; i++) {
      // 0x20000 marks a sequence meld
      if ((handTiles4[i] & 0x20000) != 0) {
        if ((handTiles4[i] & 0xf) != 1 && (handTiles4[i] & 0xf) != 7) {
          return 0;
        }
      } else if (!isTerminal(handTiles4[i])) {
        return 0;
      }
    }

    if ((curTile & 0xf00) == 0
        && (handTiles4[0] & 0xf00) == 0
        && (handTiles4[1] & 0xf00) == 0
        && (handTiles4[2] & 0xf00) == 0
        && (handTiles4[3] & 0xf00) == 0) {
      return 3;
    }
    return 2;
  }

  private boolean hasSequenceSet() {
    if (countFlaggedSlots() < 3) {
      return false;
    }
    // Tries all four 3-of-4 combinations of slots 0..3.
    if (isWindSequence(0, 1, 2)) {
      return true;
    }
    if (isWindSequence(0, 1, 3)) {
      return true;
    }
    if (isWindSequence(0, 2, 3)) {
      return true;
    }
    if (isWindSequence(1, 2, 3)) {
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
      if (!checkedFlag && dayCounter >= 3) {
        if (isSpecialCode(gameState)) {
          if (!menuOpen) {
            menuOpen = true;
            lastFrameTime3 = System.currentTimeMillis();
          }
        } else {
          menuOpen = false;
          autoDiscardArmed = false;
        }
        if (buttonPressed[0]) {
          menuOpen = false;
          autoDiscardArmed = false;
        }
        // autoDiscardArmed turns true only after menuOpen has held for 1000 ms. Pressing button 0
        // clears it. With autoBanner on, banner visibility follows it.
        if (menuOpen
            && System.currentTimeMillis() - lastFrameTime3 >= 1000) {
          autoDiscardArmed = true;
        } else {
          autoDiscardArmed = false;
        }
        if (Majan43.autoBanner) {
          activity.setBannerVisible(autoDiscardArmed);
        }
      }
    }
  }

  /**
   * Same three draw paths as flushButtonRedraws: slot 6 for paused3 and slot 5 for isKeyHeld.
   */
  private void flushQueuedDraws() {
    if (!isKeyHeld && !paused3) {
      return;
    }
    synchronized (GameLocks.lock) {
      if (painter.isMainThread()) {
        if (paused3) {
          redrawSlot(6);
        }
        if (isKeyHeld) {
          redrawSlot(5);
        }
      } else if (painter.isLocked()) {
        if (Thread.currentThread().getId() != gameThread.getId()) {
          drawDeferred = true;
          return;
        }
        if (!painter.isSuspended()) {
          painter.suspend();
        }
        if (paused3) {
          redrawSlot(6);
        }
        if (isKeyHeld) {
          redrawSlot(5);
        }
        if (!painter.isSuspended()) {
          painter.resume();
        }
      } else {
        painter.beginDraw();
        if (paused3) {
          redrawSlot(6);
        }
        if (isKeyHeld) {
          redrawSlot(5);
        }
        painter.endDraw();
      }
      isKeyHeld = false;
      paused3 = false;
    }
  }

  private void drawTextCentered(String s, int i, int j) {
    drawTextColored(s, i, j, true);
  }

  private void dealRound() {
    int j;
    int k;
    int l;
    int i1;
    j = 0;
    k = 0;
    l = 0;
    i1 = 0;
    do {
      if (i1 >= 4) {
        break;
      }
      // j counts hands that are ready after dropping one tile.
      handSize = handSizes[i1] - 1;
      calledThisTurn[i1] = isReadyAfterRemove(handTiles3[i1], handSizes[i1] - 1);
      if (calledThisTurn[i1]) {
        j++;
      }
      i1++;
    } while (true);

    drawBoardAll();
    if (isKanDraw) {
      drawReadyMark(calledThisTurn[0], 90, 160);
      drawReadyMark(calledThisTurn[1], 164, 106);
      drawReadyMark(calledThisTurn[2], 90, 40);
      drawReadyMark(calledThisTurn[3], 14, 106);
    }
    // Transfers always sum to zero. With one ready player, that player gets 3000 and three pay
    // 1000 each. With two, two get 1500 and two pay 1500. With three, three get 1000 and one pays
    // 3000. With none or all four, nothing moves.
    switch (j) {
      case 1:
        l = 3000;
        k = 1000;
      break;

      case 2:
        l = 1500;
        k = 1500;
      break;

      case 3:
        l = 1000;
        k = 3000;
      break;

      default:
        l = 0;
        k = 0;
      break;
    }
    for (i1 = 0; i1 < 4; i1++) {
      if (calledThisTurn[i1]) {
        // lastTiles holds each seat's point change, negative for payers.
        lastTiles[i1] = l;
      } else {
        lastTiles[i1] = -k;
      }
    }

    roundFlag = false;
    bonusFlag = false;
    // Set only when the dealer is not ready and the sprite id is 778.
    if (!calledThisTurn[dealerIndex]
        && getTileSpriteId() == 778) {
      chiAllowed = true;
    } else {
      chiAllowed = false;
    }
    autoPlay2 = true;
  }

  private void drawRectOnBoard(int x, int y, int w, int h, int color) {
    drawer.setColor(color);
    drawer.drawRect(x, y, w, h);
  }

  private int indexOfTile(int tileId) {
    for (int i = 0; i < altTimer; i++) {
      if (buttonId[i] == tileId) {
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
        return disabled ? "\u6d77\u5e95\u6488\u6708" : "\u6cb3\u5e95\u6488\u9b5a";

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

  private boolean canCallRon() {
    int j;
    // False on any wind match, when inactive, or while reward slots are open.
    if (countWindMatches(curTile) > 0 || !active) {
      return false;
    }
    if (countRewardSlots() != 0) {
      return false;
    }
    for (int i = 0; i < 4; i++) {
      if ((handTiles4[i] & 0x20000) == 0) {
        continue;
      }
      j = handTiles4[i] & 0xfff;
      // Only melds flagged 0x20000 are checked, by their low 12 bits j. Example: a j with low
      // nibble 7 makes j + 2 end in 9, so it is excluded from the first test.
      if (j == dealerSeat2 && ((j + 2) & 0xf) != 9
          || j + 2 == dealerSeat2 && (handTiles4[i] & 0xf) != 1) {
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
          if ((gameState == -10399 || gameState == 0) && !finished3) {
            if (!buttonEnabled2[i]
                && (!logBuffer.toString().equals("")
                || !messageBuffer.toString().equals(""))) {
              buttonEnabled2[i] = true;
              synchronized (GameLocks.lock) {
                painter.beginDraw();
                updateTileAt(j, false);
                painter.endDraw();
              }
            }
          } else if (buttonEnabled2[i]) {
            buttonEnabled2[i] = false;
            synchronized (GameLocks.lock) {
              painter.beginDraw();
              updateTileAt(j, false);
              painter.endDraw();
            }
          }
        }
      }
    }
  }

  private void finishRound() {
    sleepMillis(150L);
    applyOrientation(orientation);
    bestScore = orientation;
    // busy2 is set only when no action is pending.
    if (!actionDirty && !busy2) {
      busy2 = true;
    }
    saveConfig();
    frameTick = 0;
    canCallKan = true;
  }

  private void drawTextColored(String s, int i, int j, boolean flag) {
    int k;
    if (flag) {
      k = 255;
    } else {
      k = 170;
    }
    drawShadowedText(s, i, j, Color.rgb(k, k, k), Color.rgb(0, 0, 0));
  }

  private void resetRound2() {
    updateLabel2(1, "");
    updateLabel2(2, "");
    flushQueuedDraws();
    remainingTiles = -1;
    drawCallButton(0, 0);
    drawTileAt(1500);
    gameState = 117;
    drawBoardAll();
  }

  private void drawHand() {
    drawer.endText();
    // Delay of cpuSpeed * 20 - 20 ms: 0 at speed 1, 40 at speed 3. The text pass is closed while
    // it runs.
    pauseFrame(cpuSpeed * 20 - 20);
    drawer.beginText();
  }

  private int findTileAt(int x, int y, boolean exact) {
    int i;
    // Hits count only when gameState equals frameCount2 and button 0 is pressed.
    if (gameState != frameCount2) {
      return -1;
    }
    if (!buttonPressed[0]) {
      return -1;
    }
    // The tight pass runs first, so a touch between close buttons resolves to the one actually
    // under it. With exact, a looser second pass follows.
    for (i = 0; i < altTimer; i++) {
      if (buttonX3[i] - 4 <= x
          && x <= buttonX3[i] + buttonW[i] + 4
          && buttonY4[i] <= y
          && y <= buttonY4[i] + buttonH2[i] + 2) {
        return buttonId[i];
      }
    }

    if (exact) {
      for (i = 0; i < altTimer; i++) {
        if (buttonX3[i] - 12 <= x
            && x <= buttonX3[i] + buttonW[i] + 12
            && buttonY4[i] - 4 <= y
            && y <= buttonY4[i] + buttonH2[i] + 6) {
          return buttonId[i];
        }
      }

    }
    return -1;
  }
}
