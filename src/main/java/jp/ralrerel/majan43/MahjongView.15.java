package jp.ralrerel.majan43;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view for the game screen; touch handlers treat x from 0 to 240 as the play area, and in
 * menus they clamp x to 0..239.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
   static Context appContext;
   public static GameCanvas painter;
   private boolean paused;
   private GameImage altTileSprite;
   private int countdownTicks;
   private GameImage background;
   private int delayTimer;
   private int currentPlayer;
   public int orientation;
   private int actionIndex;
   private boolean hintShown;
   private int calledMask;
   public int ruleFlags;
   private Majan43 activity;
   private boolean canClaim;
   private boolean isCallable;
   private boolean canPon;
   private boolean dirty3;
   private int barPos;
   private int playerCount;
   private int unitSize;
   private GameImage bottomIcon;
   private boolean finished3;
   private int cancelTimer;
   private GameImage dragIcon;
   private int downY;
   private int dragY;
   private boolean inMenu;
   private int lastAction;
   private boolean isZoomed;
   private boolean allowAll;
   private boolean actionLocked;
   private NoEmojiEditText nameInput;
   private boolean clearScreen;
   private boolean doraEnabled;
   private long lastFrameTime;
   private boolean gameOver2;
   private boolean isDialogOpen;
   private int candidateCount;
   private boolean bonusEnabled;
   private boolean bonusFlag;
   private int altTimer;
   private int frameCount2;
   private boolean hasOverlayButtons;
   private boolean hasPendingCall2;
   private long lastActionTime;
   private int dora;
   private boolean isPaused;
   private boolean flushing;
   private GameImage backgroundImage;
   private boolean hasSelection;
   private int meldMask;
   private int dialogResult;
   private GameImage backgroundImages;
   private boolean hasWinner;
   private int era;
   private int chiCount3;
   private int downX;
   private int eventCount;
   private String inputText;
   private boolean canSelfKan;
   private int adWidth;
   private boolean ended2;
   private int adHeightBase;
   private int hanCount;
   private int curTile;
   private long lastTouchTime;
   private boolean canRiichi;
   private GameImage buttonAgari;
   private boolean paused3;
   private boolean screenLocked;
   private int lastRound;
   private int dealerCount;
   private int dealerSeat2;
   private boolean isPaused2;
   private int bestScore3;
   private int dealerIndex;
   private int bestCount;
   private int currentSeat;
   private boolean textDirty;
   private int[] handTiles4 = new int[4];
   private int[] bestHand = new int[14];
   private int[] bestRuns = new int[14];
   private int gameState;
   private int[] handTiles2;
   private int[][] handTiles3;
   private int[] handSizes;
   private int[][] candidateTiles;
   private boolean[] claimedSlots;
   private boolean[] buttonPressed;
   private boolean isFlipping[];
   private boolean[] buttonEnabled;
   private boolean[] isAutoSeat;
   private int[] buttonActions;
   private int[] choiceX;
   private int[] choiceY;
   private int[] chiCount2;
   private int[] pairCounts;
   int[] bonusFlags;
   private StringBuffer[] slotLabels;
   private int[] buttonX3;
   private int[] buttonY4;
   private int[] buttonW;
   private int[] buttonH2;
   private int[] buttonState;
   private String[] buttonLabels2;
   private String[] buttonHint;
   private boolean[] calledThisTurn;
   private int[] bestMeld;
   private int[] fieldIds;
   private int[] chainTiles;
   private boolean[] isBackVisible;

   /**
    * Only the first down event for a pointer is handled; isAutoSeat stays set until handleTouchUp
    * clears it, so repeated downs are ignored.
    */
   private void handleTouchDown(int rawX, int rawY, int pointer) {
      int x = this.filterKeyInput(rawX);
      int y = this.filterKeyInputAlt(rawY);
      boolean clamped = this.inMenu;
      if (clamped) {
         if (x >= 239) {
            x = 239;
         }

         if (x <= 0) {
            x = 0;
         }
      }

      this.choiceX[pointer] = x;
      this.choiceY[pointer] = y;
      boolean inside;
      // When x is not clamped (outside menus), any y counts; in menus y must also lie in 0..240.
      if (x >= 0 && x <= 240 && (!clamped || y >= 0 && y <= 240)) {
         inside = true;
      } else {
         inside = false;
      }

      if (!this.isAutoSeat[pointer]) {
         this.isAutoSeat[pointer] = true;
         this.chiCount2[pointer] = this.choiceX[pointer];
         this.pairCounts[pointer] = this.choiceY[pointer];
         this.buttonEnabled[pointer] = false;
         this.isCallable = false;
         this.dirty3 = false;
         // Only pointer 0 records the drag origin, start time and whether the press began inside
         // the play area.
         if (pointer == 0) {
            this.cancelTimer = this.choiceX[pointer];
            this.downY = this.choiceY[pointer];
            this.lastFrameTime = System.currentTimeMillis();
            this.dragY = 0;
            this.lastAction = 0;
            this.isCallable = inside;
         }

         // The handlers run in this order, and each one that returns true consumes the press
         // before the later ones see it.
         if (this.handleTouch2(this.choiceX[pointer], this.choiceY[pointer], inside)) {
            return;
         }

         if (!this.allowAll && !this.clearScreen && !this.finished3 && pointer == 0 && this.handleClick(this.choiceX[pointer], this.choiceY[pointer], inside)) {
            return;
         }

         if (this.isClickAllowed(x, y) && inside) {
            this.selectSlot(1);
            this.dirty3 = true;
         } else {
            // In state -4 outside menus, presses left or right of the play area are dropped
            // without marking the pointer pressed.
            if (this.gameState == -4 && !this.inMenu && (x < 0 || 240 <= x)) {
               return;
            }

            this.isFlipping[pointer] = false;
            this.buttonPressed[pointer] = true;
            this.handleSelection(this.choiceX[pointer], this.choiceY[pointer], pointer);
         }
      }

   }

   /**
    * Keeps the hand with the highest score; a tie keeps the earlier hand. bestHand holds the
    * caller's array itself, not a copy.
    */
   private void selectHandShape(int[] hand) {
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
      // paused) and bestCount 52.
      int score = (this.paused ? 48000 : 32000) * total;
      if (score > this.bestScore3) {
         this.bestScore3 = score;
         this.bestHand = hand;
         this.bestRuns = runs;
         this.bestCount = total * 13;
      }

   }

   /**
    * Returns 75 only for ids 7 to 10, when every condition holds and the label is missing, has a
    * newline or is wider than 24; otherwise 100.
    */
   private int getDiscountPercent(int id) {
      if (this.inMenu && !this.doraEnabled && !this.gameOver2 && (this.ruleFlags & 1024) == 0 && this.canContinue()) {
         int index = this.findIndex(id);
         if (index >= 0 && this.slotLabels[index].indexOf("\n") < 0 && this.measureTextWidth2(new String(this.slotLabels[index])) <= 24) {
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

      int width = this.measureTextWidth2(text) + 24;
      int height = lines * 16 + 28;
      int left = (240 - width) / 2;
      this.drawShadowBox(left, y, width, height);
      this.drawFilledRect2(left, y, width, height, Color.rgb(255, 255, 0));
      this.drawMultilineText(text, left + 12, y + 8, Color.rgb(255, 255, 255));
   }

   /**
    * The outline is drawn first, then the width and height shrink by 1, so the black edge stays
    * visible at the right and bottom. A height of exactly 2 makes the gradient divide by zero.
    */
   private void drawPanel(int x, int y, int width, int height, boolean selected) {
      int row;
      int shade;
      if (this.hasWinner) {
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
      this.drawHandSide(sort, seat, this.handTiles3[seat]);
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
            int meld = this.bestMeld[other];
            int score;
            if (meld > 0) {
               if ((tile & 240) == meld) {
                  score = 10;
               } else {
                  score = 0;
               }

               // The wrap to seat 0 tests currentSeat, not seat.
               if (seat + 1 == other || this.currentSeat == 3 && other == 0) {
                  score += 5;
               }

               if ((tile & 3840) != 0) {
                  score += 3;
               }
            } else if (this.isBackVisible[other]) {
               if (this.isTerminal(code)) {
                  score = 8;
               } else {
                  score = 0;
               }
            } else if (this.checkFlag(code, other)) {
               score = -18;
            } else if (this.isWaitingForTile(code, other)) {
               score = -6;
            } else if (this.hasNeighbourTile(code, seat, other, 0)) {
               score = -8;
            } else if (this.hasNeighbourTile(code, seat, other, 1)) {
               score = -4;
            } else if ((tile & 3840) != 0) {
               if (this.countWindMatches(code) == 0) {
                  score = -3;
               } else {
                  score = 3;
               }

               // Holding more copies of an honour-flagged tile lowers the score more: 4 copies
               // -18, 3 copies -14, 2 copies -10.
               if (this.countTileInHand(code, seat) == 4) {
                  score -= 18;
               } else if (this.countTileInHand(code, seat) == 3) {
                  score -= 14;
               } else if (this.countTileInHand(code, seat) == 2) {
                  score -= 10;
               }
            } else {
               score = this.scoreTile(code, seat);
            }

            int weight = this.fieldIds[other];
            // Integer division truncates at each step, and weight is applied twice (again on the
            // next total line). Example: score -8, weight 25, chain 3 gives -4 here, then -2 added
            // to total.
            int weighted = score * weight / 50 * this.chainTiles[other] / 3;
            if (other == this.dealerIndex) {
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
      int x = this.filterKeyInput(rawX);
      int y = this.filterKeyInputAlt(rawY);
      if (this.inMenu) {
         if (x >= 239) {
            x = 239;
         }

         if (x <= 0) {
            x = 0;
         }
      }

      this.choiceX[pointer] = x;
      this.choiceY[pointer] = y;
      int dx = this.chiCount2[pointer] - this.choiceX[pointer];
      if (dx <= 0) {
         dx = -dx;
      }

      // a move of more than 12 pixels from the touch-down point counts as a drag
      if (dx > 12) {
         this.buttonEnabled[pointer] = true;
      } else {
         int dy = this.pairCounts[pointer] - y;
         if (dy <= 0) {
            dy = -dy;
         }

         if (dy > 12) {
            this.buttonEnabled[pointer] = true;
         }
      }

      if (pointer == 0) {
         this.updateDragMotion();
      }

      // updateSlot is skipped only when pointer 0's handleTouch consumes the move and no button
      // action is pending.
      if (this.allowAll || this.clearScreen || this.finished3 || pointer != 0 || !this.handleTouch(this.choiceX[pointer], this.choiceY[pointer], this.isCallable) || this.buttonActions[pointer] != -1) {
         this.isFlipping[pointer] = true;
         this.updateSlot(this.choiceX[pointer], this.choiceY[pointer], pointer);
      }

   }

   private void handleTouchUp(int rawX, int rawY, int pointer) {
      int x = this.filterKeyInput(rawX);
      int y = this.filterKeyInputAlt(rawY);
      if (this.inMenu) {
         if (x >= 239) {
            x = 239;
         }

         if (x <= 0) {
            x = 0;
         }
      }

      this.choiceX[pointer] = x;
      this.choiceY[pointer] = y;
      // Clearing isAutoSeat lets the next down on this pointer start a new gesture.
      this.isAutoSeat[pointer] = false;
      this.isPaused2 = false;
      if (pointer == 0) {
         this.updateDragMotion();
      }

      // dirty3, set when the down selected a slot, forces the apply path even if a claim is
      // pending.
      if (this.allowAll || this.clearScreen || this.dirty3 || this.finished3 || pointer != 0 || !this.checkPendingClaim(this.choiceX[pointer], this.choiceY[pointer], this.isCallable) || this.buttonActions[pointer] != -1) {
         this.applyPendingAction(this.choiceX[pointer], this.choiceY[pointer], pointer);
         this.isFlipping[pointer] = false;
         this.buttonPressed[pointer] = false;
         this.actionLocked = false;
      } else {
         this.buttonPressed[pointer] = false;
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
      int labelWidth = this.measureTextWidth2(label);
      this.drawPanel(x, y, width, height, selected);
      if (hint == null) {
         int textX = x + (width - labelWidth) / 2;
         int textY = y + (height - fontSize) / 2;
         if (selected) {
            this.drawLabel(label, textX, textY, Color.rgb(0, 0, 0));
         } else {
            this.drawOutlinedText2(label, textX, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
      } else {
         // With a hint, the label is left-aligned and the hint right-aligned, each 8 pixels from
         // the panel edge.
         int hintWidth = this.measureTextWidth2(hint);
         if (selected) {
            int textY = y + (height - fontSize) / 2;
            this.drawLabel(label, x + 8, textY, Color.rgb(0, 0, 0));
            this.drawLabel(hint, x + width - hintWidth - 8, textY, Color.rgb(0, 0, 0));
         } else {
            int textY = y + (height - fontSize) / 2;
            this.drawOutlinedText2(label, x + 8, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            this.drawOutlinedText2(hint, x + width - hintWidth - 8, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
      }

      painter.setFontSize(oldFontSize);
   }

   private void drawHandSide(boolean sort, int seat, int[] tiles) {
      // Sorting acts on handTiles3[seat], which is the same array as tiles only when called
      // through drawPlayerHand.
      if (sort) {
         this.sortTiles(this.handTiles3[seat]);
      }

      int offset = 24;
      if ((this.gameState != 118 || !this.calledThisTurn[seat] && !this.hasSelection) && (!this.ended2 || this.currentSeat != seat)) {
         // Smaller hands shift toward the centre. Example: 10 tiles give an offset of 4.
         offset = (12 - this.handSizes[seat]) * 2;
      }

      // Seat 0 is not drawn here.
      switch(seat) {
      case 1:
         this.drawHandFrame(221, 10, 19, 190);
         this.drawTileRow(tiles, 240, offset + 158, 3, 14);
         break;
      case 2:
         this.drawHandFrame(20, 0, 200, 19);
         this.drawTileRow(tiles, offset / 2 + 182, 0, 1, 14);
         break;
      case 3:
         this.drawHandFrame(0, 10, 19, 190);
         this.drawTileRow(tiles, 0, 30 - offset, 2, 14);
      }

   }

   private int countSpecialTiles(int seat) {
      int count = 0;

      for(int idx = 0; idx < this.handSizes[seat]; ++idx) {
         if (this.hasMatchingTile(this.handTiles3[seat][idx])) {
            ++count;
         }
      }

      return count;
   }

   private int countTripletMelds() {
      int count = 0;

      for(int idx = 0; idx < 4; ++idx) {
         int code = this.handTiles4[idx] & 4095;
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
         return this.countTileInHand(tile - 1, seat) >= needed || this.countTileInHand(tile - 2, seat) >= needed;
      }

      int needed = 4 - slack;
      return this.countTileInHand(tile + 1, seat) >= needed || this.countTileInHand(tile + 2, seat) >= needed;
   }

   /**
    * A zero delay returns without touching the timers. An interrupt or other exception during the
    * sleep is swallowed.
    */
   private void pauseFrame(int millis) {
      if (millis == 0) {
         return;
      }

      this.updateDelay(0);

      try {
         Thread.sleep((long)millis);
      } catch (Exception e) {
      }

      this.updateDelay(0);
      this.updateCountdown(0);
   }

   private boolean canDiscardTile(int tile) {
      return false;
   }

   private void drawFilledRect2(int x, int y, int width, int height, int color) {
      painter.setColor(color);
      painter.drawRect(x, y, width, height);
   }

   private void drawEntryById(int id, boolean selected) {
      int index = this.indexOfTile(id);
      // An unknown id is only logged, and nothing is drawn.
      if (index == -1) {
         Log.i("MyTrace", "id = " + id + " idiagEntry = " + this.altTimer);
      } else {
         this.drawButton(this.buttonLabels2[index], this.buttonHint[index], this.buttonX3[index], this.buttonY4[index], this.buttonW[index], this.buttonH2[index], this.buttonState[index], selected);
      }

   }
}
