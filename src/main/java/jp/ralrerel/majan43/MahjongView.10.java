package jp.ralrerel.majan43;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/*
 * ゲーム表示
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static GameCanvas painter;
    private boolean rapidFlag;
    private boolean autoPlayEnabled;
    private int phase;
    private boolean disabled;
    public int orientation;
    private int frameTimer;
    private boolean canRon;
    private int dealerSeat2;
    private GameCanvas drawer;
    private int levelValue;
    private boolean canPon;
    private GameImage backBuffer;
    private String statusText;
    private boolean canChi;
    private Majan43 activity;
    public int handSize2;
    private String label;
    private boolean canKan;
    private GameImage buttonHome;
    private boolean canSelfKan;
    private int animationStep;
    private volatile boolean stopRequested;
    private boolean canRiichi;
    private int adWidth;
    private boolean isWin;
    private int adHeightBase;
    private int levelIndex;
    private int tileCount;
    private int offsetX2;
    private int offsetY2;
    private boolean finished3;
    private int doraIndex;
    private boolean confirmFlag;
    private boolean inMenu;
    private boolean sawDraw;
    private int gameState2;
    private int actionTarget;
    private GameImage cacheBitmap;
    private boolean dirty1;
    private boolean dirty2;
    private boolean dirty3;
    private GameImage imageDealer;
    private boolean dirty4;
    private boolean isDiscardShown;
    private boolean bestFound;
    private boolean paused;
    private int levelCount;
    private GameImage imageOpponent;
    private boolean paused2;
    private boolean paused3;
    private boolean isSelfPick;
    private boolean chiAllowed;
    private int rapidCount;
    public int activeSlot;
    private boolean firstRun;
    private GameImage bottomTiles;
    private boolean isFirstRound;
    private long deadline;
    private boolean isLeftPressed;
    private int altTimer;
    private int frameIndex;
    private int frameCount;
    private boolean isCursorMoved;
    private boolean busy;
    private boolean busy2;
    private int frameCount2;
    private boolean isPaused;
    private int remainingTiles;
    private int cursorX;
    private byte cpuSpeed;
    private boolean bonusFlag;
    private GameImage background;
    private boolean exitRequested;
    private boolean autoPlay2;
    private int cursorX2;
    private int actionIndex;
    private boolean hasWinner;
    private int curTile;
    private int eventCount;
    private int calledMask;
    private int animTarget;
    private boolean hintShown;
    private int unitSize;
    private int actionIndex2;
    private GameImage leftPanel;
    private int bestScore3;
    private GameImage rightPanel;
    private int bestTotal;
    private int dealerIndex;
    private int bestCount;
    private int dealerSeat3;
    private int activeFlag;
    private boolean active;
    private int countdownValue;
    private int[] handTiles4 = new int[4];
    private int[] bestHand = new int[14];
    private int[] bestRuns = new int[14];
    private int gameState;
    private int[][] handTiles3;
    private int[] attempts;
    private int[] candidateFlags;
    private int[] expiryDeltas;
    private int[] bestScores;
    private int[] bestValues;
    private int[] meldSizes;
    private int[][] meldTiles;
    private int[][] discardOrder;
    private int[] callCounts;
    private int[] dataBlock;
    final String[] buttonLabels;
    final String[] menuLabels;
    final String[] labels;
    private int[] kanCounts;
    private boolean[] claimedSlots;
    private boolean[] discardedSlots;
    private long[] keyTimes;
    private StringBuffer logBuffer;
    private StringBuffer messageBuffer;
    private int[] choiceX;
    private int[] choiceY;
    int[] bonusFlags;
    private boolean[] buttonEnabled2;
    private StringBuffer[] slotLabels;
    private int[] buttonX3;
    private int[] buttonY4;
    private int[] buttonW;
    private int[] buttonH2;
    private int[] buttonId;
    private int[] buttonState;
    private String[] buttonLabels2;
    private String[] buttonHint;
    private int[] ponCounts;
    private int[] claimOrder;
    private long[] timestamps;
    private int[] deltaTimes;
    private int[] candidateList;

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

        // altTimer is the next free slot in the parallel button arrays and advances once per item.
        // A key other than 3 to 6 gets an empty label.
        buttonX3[altTimer] = x;
        buttonY4[altTimer] = y;
        buttonLabels2[altTimer] = string;
        buttonHint[altTimer] = null;

        buttonW[altTimer] = painter.stringWidth(string) + 8 + (!isStar ? 0 : 8);
        buttonState[altTimer] = painter.fontHeight();
        buttonH2[altTimer] = buttonState[altTimer] + 4
                + (isStar ? 4 : 0);
        buttonId[altTimer] = key;

        if (key == 3 || key == 4) {
            eventCount = gameState;
            hintShown = true;
        }

        altTimer++;

        // Drawn highlighted when the first choice point already hits this key.
        drawEntryById(key, findTileAt(choiceX[0], choiceY[0], false) == key);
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
        if (slotLabels[i].toString().equals(string)) {
            changed = false;
        }
        slotLabels[i] = new StringBuffer(string);

        if (!changed || !buttonEnabled2[i]) {
            return;
        }
        // The lock is held around begin/endDraw so the redraw does not interleave with other code
        // holding GameLocks.lock.
        synchronized (GameLocks.lock) {
            painter.beginDraw();
            drawSlot(key, false);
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
        if (inMenu) {
            if (y_dest >= 240) {
                if (adHeightBase <= 0) {
                    return;
                }
                src = background;
                y_dest -= offsetY2;
                y_src = y_dest - 240;
            } else {
                if (adWidth <= 0) {
                    return;
                }
                src = background;
                y_dest -= offsetY2;
            }
            c.drawRegion(src, x_dest, y_dest, x_src, y_src, w, h);
            return;
        }

        if (x_dest >= 240) {
            src = rightPanel;
            x_dest -= offsetX2;
            x_src = x_dest - 240;
        } else {
            src = leftPanel;
            x_dest -= offsetX2;
        }

        c.drawRegion(src, x_dest, y_dest, x_src, y_src, w, h);
    }

    /*
     * データ表示
     */
    private void showDataPage() {
        setPlayerNames("", "戻る");
        clearScreen();

        // タイトル表示
        drawTitle("各種データ " + animationStep + "/" + 6, 12, true);
        drawCenteredTextDefault(menuLabels[animationStep - 1], 36);

        // 表示位置Y
        int yPos = 64;
        // 表示する項目の番号
        int cursor = (animationStep - 1) * 10;

        for (int row = 0; row < 10; row++) {
            drawTextCentered(buttonLabels[cursor], 20, yPos);
            int subValue = -1;
            int baseValue = -1;
            switch (cursor) {
                case 1:
                case 2:
                case 3:
                case 4:
                    baseValue = dataBlock[0];
                    break;
                case 5:
                case 6:
                    subValue = dataBlock[0];
                    break;
                case 11:
                case 12:
                case 13:
                case 15:
                    baseValue = dataBlock[10];
                    break;
                case 14:
                    baseValue = dataBlock[13];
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
                    baseValue = dataBlock[20];
                    break;
            }

            // Rows with an empty label get no value. A value left at -1 was not set for that item.
            if (!buttonLabels[cursor].equals("")) {
                drawTextCenteredAt(formatWinRate(cursor, subValue, baseValue), 220, yPos);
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
        if (this.active && !this.disabled) {
            yaku = 30;
        } else {
            yaku = 20;
        }

        if (isTenpai) {
            return yaku;
        }

        yaku += countWindMatches(curTile) * 2;
        if (this.disabled) {
            yaku += 2;
        }

        // Groups added by addEntry with naki true carry 0x20000 and add nothing here. The other
        // flag bits are checked in this order, so a tile carrying several of them takes the first
        // match.
        for (int i = 0; i < 4; i++) {
            int tile = handTiles4[i];
            if ((tile & 0x20000) != 0) {
                continue;
            }
            if ((tile & 0x2000) != 0) {
                yaku += isTerminal(tile) ? 4 : 2;
            } else if ((tile & 0x8000) != 0) {
                yaku += isTerminal(tile) ? 16 : 8;
            } else if ((tile & 0x1000) != 0) {
                yaku += isTerminal(tile) ? 32 : 16;
            } else {
                yaku += isTerminal(tile) ? 8 : 4;
            }
        }

        if (this.dealerSeat2 == this.curTile
                || isChowable(handTiles4[0], this.dealerSeat2)
                || isChowable(handTiles4[1], this.dealerSeat2)
                || isChowable(handTiles4[2], this.dealerSeat2)
                || isChowable(handTiles4[3], this.dealerSeat2)) {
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
    private int mapKeyCode2(int keyCode) {
        // 音量キーは扱わない
        if (keyCode == 24 || keyCode == 25) {
            return -1;
        }

        // A value other than -1 from noAction takes priority over every fixed mapping below.
        int keyCode2 = noAction(keyCode);
        if (keyCode2 != -1) {
            return keyCode2;
        }

        // ゲームパッドのある端末では戻るキーを決定キーとして扱う
        if (KeyCharacterMap.deviceHasKey(108) && keyCode == 4) {
            return 1;
        }

        // Only keys 96, 97, 99 and 100 fill keyCode2, from bonusFlags[0] to bonusFlags[3], so
        // those four can be reassigned. The second switch returns that value for them.
        switch (keyCode) {
            case 96:
                keyCode2 = bonusFlags[0];
                break;
            case 97:
                keyCode2 = bonusFlags[1];
                break;
            case 99:
                keyCode2 = bonusFlags[2];
                break;
            case 100:
                keyCode2 = bonusFlags[3];
                break;
            default:
                break;
        }

        switch (keyCode) {
            case 1:
                return 6;
            case 2:
            case 4:
            case 27:
                return 7;
            case 32:
                return 20;
            case 34:
                return 21;
            case 47:
                return 7;
            case 50:
                return 18;
            case 52:
                return 23;
            case 54:
                return 22;
            case 62:
                return 1;
            case 82:
            case 29:
                return 6;
            case 30:
                return 19;
            case 44:
                return 5;
            case 45:
                return 4;
            case 65:
                return 6;
            case 66:
                return 1;
            case 108:
                return 19;
            case 109:
                return 18;
            case 7:
                return 8;
            case 8:
                return 9;
            case 9:
                return 10;
            case 10:
                return 11;
            case 11:
                return 12;
            case 12:
                return 13;
            case 13:
                return 14;
            case 14:
                return 15;
            case 15:
                return 16;
            case 16:
                return 17;
            case 17:
                return 18;
            case 18:
                return 19;
            case 19:
                return 2;
            case 20:
                return 3;
            case 21:
                return 4;
            case 22:
                return 5;
            case 23:
                return 1;
            case 37:
                return 2;
            case 38:
                return 4;
            case 39:
            case 40:
                return 5;
            case 41:
                return 3;
            case 94:
                return 6;
            case 95:
                return 7;
            case 96:
            case 97:
            case 99:
            case 100:
                return keyCode2;
            case 98:
            case 104:
                return 22;
            case 101:
            case 105:
                return 23;
            case 102:
                return 20;
            case 103:
                return 21;
            case 131:
            case 133:
                return 6;
            case 132:
            case 134:
                return 7;
            default:
                return -1;
        }
    }

    /*
     * 状態フラグを初期化する
     */
    private void resetState2() {
        resetStateFlag(false);
    }

    /*
     * ボタンリストクリア
     */
    private void clearFlags() {
        canSelfKan = false;
        canChi = false;
        canRiichi = false;
        canRon = false;
        canPon = false;
        canKan = false;
    }

    /**
     * 設定ダイアログまたは終了確認ダイアログを描画する
     */
    private void drawMenu() {
        if (isDiscardShown) {
            // アプリ設定の場合
            int height = 26 * frameTimer + 44; // ダイアログの高さ
            int top = (240 - height) / 2; // ダイアログの上端Y
            painter.beginOverlay();
            drawShadowBox(10, top, 220, height);

            // Clears the choice list before items are added, so each redraw rebuilds it instead of
            // appending to it.
            resetState2();

            int y = top + 14;
            // アイテム毎に繰り返す
            for (int i = 0; i < frameTimer; i++) {
                drawMenuItem(i, y);
                y += 26;
            }

            y += 8;
            // The four-item loop above leaves y just past the last row; this note goes 8 pixels
            // below it so it does not touch the last item.
            drawCenteredLabel("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
                    y, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x00, 0x00));
        } else {
            // アプリ終了の場合
            painter.beginOverlay();
            drawShadowBox(10, 80, 220, 80);
            drawCenteredLabel("本当にアプリを終了しますか？",
                    90, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x00, 0x00));

            resetState2();
            addChoice(40, 120, 70, 26, 0);
            addChoice(130, 120, 70, 26, 1);
        }

        painter.endOverlay();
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
        drawTextBox(text, (240 - (drawer.stringWidth(text) + 6 * 4)) / 2, y);
    }

    /*
     * 点数取得
     * 
     * @param tsumos 牌
     * 
     * @param ronpais 牌ごとの値
     * 
     * @return 点数
     */
    private int calcPayout(int[] tsumos, int[] ronpais, boolean isTenpai,
            boolean isTsumo) {
        int tsumoCount = sumValues(tsumos, ronpais);

        int baseYaku = 0;

        if (this.rapidFlag) {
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

            if (this.rapidFlag) {
                point *= 480;
            } else {
                point *= 320;
            }

            // Worked example without rapidFlag: point 30 and count 2 gives 30 × 320 / 20 = 480,
            // doubled twice to 1920, then rounded up to 2000. With rapidFlag the same hand gives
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
    private int windScore(int seat) {
        // The code depends only on (seat - dealerIndex) mod 4. A difference of 0 gives 778, 1
        // gives 1035, 2 gives 1292 and 3 gives 1549. A seat or dealerIndex outside 0 to 3 falls
        // back to 778.
        switch (seat) {
            case 0:
                switch (this.dealerIndex) {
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
                switch (this.dealerIndex) {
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
                switch (this.dealerIndex) {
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
                switch (this.dealerIndex) {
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
    private void expireTimer(long now) {
        // Only the first expired timer from 1 to 25 is cleared per call, so several timers due at
        // once expire over several calls. Slot 0 is never checked.
        for (int i = 1; i < 26; i++) {
            if (this.keyTimes[i] != 0 && this.keyTimes[i] <= now) {
                this.discardedSlots[i] = true;
                this.keyTimes[i] = 0;
                // Clears bit i of countdownValue together with the timer, so the slot flag and the
                // pending bit stay in step.
                this.countdownValue &= ~(1 << i);
                break;
            }
        }
    }

    /*
     * ベスト点数を更新する
     * 
     * @param tsumos 牌
     * 
     * @param ronpais 牌ごとの値（ここで設定する）
     */
    private void updateBest(int[] tsumos, int[] ronpais, boolean isTenpai,
            boolean isTsumo) {

        boolean allNull = true;
        int point = 0;

        for (int i = 0; i < 14; i++) {
            int tsumo = tsumos[i];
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
                    ronpais[i] = (tsumo & 3840) >> 8;
                    if (!this.active && (tsumos[i] & 0x1000) != 0) {
                        ronpais[i]--;
                    }
                    break;
            }
        }

        int payout = calcPayout(tsumos, ronpais, isTenpai, isTsumo);
        int count = sumValues(tsumos, ronpais);
        // If every position was 0 or 258, the payout is dropped and point stays 0, though the
        // count is still compared.
        if (!allNull) {
            point = payout;
        }
        // A higher count replaces the best even when its point is lower, so bestScore3 can go
        // down.
        if (point > this.bestScore3 || count > this.bestCount) {
            this.bestScore3 = point;
            this.bestHand = tsumos;
            this.bestRuns = ronpais;
            this.bestCount = count;
            this.bestTotal = computeScore(isTenpai, isTsumo);
        }
    }

    /*
     * 状態フラグを初期化する
     */
    private void resetStateFlag(boolean isTenpai) {
        this.actionTarget = 0;
        this.gameState2 = -1;
        this.altTimer = 0;
        this.frameCount2 = this.gameState;

        this.hasWinner = isTenpai;
        this.eventCount = -1;
        this.hintShown = false;
    }

    /*
     * ボタンリスト初期化
     */
    private void clearFlagArrays() {
        for (int i = 1; i < 26; i++) {
            this.claimedSlots[i] = false;
            this.discardedSlots[i] = false;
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

        this.finished3 = true;
        this.confirmFlag = true;

        this.stopRequested = false;

        updateWarnings();
        this.statusText = new String(this.logBuffer);
        this.label = new String(this.messageBuffer);

        if (isDiscardShown) {
            updateLabel2(1, "OK");
        } else {
            updateLabel2(1, "");
        }
        updateLabel2(2, "");

        flushQueuedDraws();

        // 現在の画面を退避する
        this.buttonHome = GameImage.create(getWidth(), getHeight());
        // Copy of the current screen taken before the overlay is drawn. It is restored from
        // buttonHome after the dialog closes.
        new GameCanvas(this.buttonHome).drawImage(this.backBuffer, 0, 0);

        flushQueuedDraws();

        painter.enterMode(12);

        drawMenu();

        // キーが離されるまで待つ
        while (updateCountdown() != 0) {
            sleepQuietly(15L);
        }

        if (isDiscardShown) {
            // アプリ設定の場合
            while (!this.stopRequested && !this.isPaused && (updateCountdown() & 64) == 0) {
                if ((updateCountdown() & 524288) != 0) {
                    handSize2 ^= 1;
                    buttonLabels2[2] = getTerminalLabel();
                    drawMenu();
                    while (updateCountdown() != 0) {
                        sleepQuietly(15L);
                    }
                }
            }
            // Wait for bit 64 to clear so the closing key does not reach the game after the
            // dialog.
            while ((updateCountdown() & 64) != 0) {
                sleepQuietly(15L);
            }
        } else {
            // アプリ終了の場合
            while ((updateCountdown() & 2) == 0) {
                if ((updateCountdown() & 16) == 0 && (updateCountdown() & 32) == 0) {
                    sleepQuietly(15L);
                    continue;
                }
                // 選択を切り替える
                this.confirmFlag ^= true;

                drawMenu();

                while (updateCountdown() != 0) {
                    sleepQuietly(15L);
                }
            }
        }

        resetState();
        clearFlagArrays();

        // The saved screen is copied back only when no stop was requested. A stopped settings
        // dialog ends in closeGame instead.
        this.phase = 3;
        if (!this.stopRequested) {
            // 退避した画面を戻す
            new GameCanvas(this.backBuffer).drawImage(this.buttonHome, 0, 0);
            painter.leaveMode(3);
            updateLabel2(1, statusText);
            updateLabel2(2, label);
            flushQueuedDraws();
        }

        this.finished3 = false;
        saveConfig();

        if (isDiscardShown) {
            activity.setDialogMode(false);
            saveConfig();
            if (this.stopRequested) {
                closeGame();
            }
            return false;
        }

        // Dialog mode is left on when exit is confirmed, and switched off only when the user
        // stays.
        if (!this.confirmFlag) {
            activity.setDialogMode(false);
        }
        saveConfig();
        return this.confirmFlag;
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
        int w = drawer.stringWidth(text) + 6 * 4;
        // 文字枠の高さ
        int h = 20;

        drawFramedBox(x_dest, y_dest, w, h);
        // テキスト
        int x = x_dest + 6 * 2;
        int y = y_dest + 5;
        drawLabel(text, x, y, Color.rgb(255, 255, 255));
    }

    /*
     * 配列の合計値を返す
     * 
     * @param tsumos 牌
     * 
     * @param ronpais 合計する値
     * 
     * @return 合計値
     */
    private int sumValues(int[] tsumos, int[] ronpais) {
        int count = 0;
        for (int i = 0; i < 14; i++) {
            count += ronpais[i];
        }
        return count;
    }

    /*
     * 局の終了状態を返す
     */
    private int resultStatus() {
        // Result 0 needs 66 tiles left, exactly one discard from each of the four players, and the
        // same wind code in every one. Only players 1 to 3 are masked with 0xfffff.
        if (this.remainingTiles == 66) {
            // 全員の最初の捨て牌が同じ風牌か
            if (this.meldSizes[0] == 1 && this.meldSizes[1] == 1
                    && this.meldSizes[2] == 1 && this.meldSizes[3] == 1) {
                int tiles = this.meldTiles[0][0];
                if ((tiles == 778 || tiles == 1035 || tiles == 1292 || tiles == 1549)
                        && tiles == (this.meldTiles[1][0] & 0xfffff)
                        && tiles == (this.meldTiles[2][0] & 0xfffff)
                        && tiles == (this.meldTiles[3][0] & 0xfffff)) {
                    return 0;
                }
            }
        }

        // Result 1 when all four players have at least one call. Otherwise 2.
        if (this.callCounts[0] > 0 && this.callCounts[1] > 0
                && this.callCounts[2] > 0 && this.callCounts[3] > 0) {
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
        for (int i = 0; i < this.meldSizes[oppIndex]; i++) {
            if ((this.meldTiles[oppIndex][i] & 0x200000) != 0) {
                curTile = discardOrder[oppIndex][i];
            }
        }

        if (countBlockingTiles(meIndex, oppIndex, 999, curTile) > 0) {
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
        String url2 = url;
        url2 = replaceAll2(url2, "//portal.vendor.example/", "//apps.vendor.example/app/");
        if (url2.equals("http://apps.vendor.example/")
                || url2.equals("https://apps.vendor.example/")) {
            url2 = "https://vendor.example/";
        }
        Uri uri = Uri.parse(url2);
        Intent it = new Intent(android.content.Intent.ACTION_VIEW, uri);
        activity.startActivity(it);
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
    private void addEntry(int tsumo, int kamata, int toimen, int simocha,
            boolean naki) {
        if (naki) {
            this.handTiles4[this.unitSize] = tsumo | 0x20000;
        } else {
            this.handTiles4[this.unitSize] = tsumo | 0x10000;
        }

        // One bit per used position. Java takes int shift counts modulo 32, so positions must stay
        // below 32 to get separate bits.
        this.calledMask |= (1 << kamata) | (1 << toimen) | (1 << simocha);

        // unitSize is the next free group slot in handTiles4, which holds 4 entries.
        this.unitSize++;
    }

    /*
     * 状態フラグを初期化する
     */
    private void resetStateForced() {
        resetStateFlag(true);
    }

    /*
     * 変数の状態をリセットする
     */
    private void clearState() {
        clearFlags();
        loadHintFlags("", "", "", "");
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
        y = y + (drawer.fontHeight() - drawer.fontDescent());

        // 改行ごとに1行ずつ描画
        int start = 0;
        int index = 0;
        while ((index = text.indexOf('\n', start)) != -1) {
            drawer.drawString(text.substring(start, index),
                    x, y);
            start = index + 1;
            y += 14;
        }
        // Text after the last newline is drawn here, so a trailing newline ends with an empty
        // line.
        drawer.drawString(text.substring(start), x, y);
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
}
