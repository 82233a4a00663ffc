package jp.ralrerel.majan43;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    private int rankingResult;
    private int localRank;
    private int winTile;
    private int settingValue;
    private int frameCount;
    private String inputText;
    private long startTime;
    private boolean active;
    private GameImage buttonNext;
    private int lastX;
    public int orientation;
    private GameImage buttonCancel;
    private boolean canRon;
    private int playerCount;
    private GameCanvas drawer;
    public int viewWidth;
    private int entryCount;
    private boolean canPon;
    public int viewHeight;
    private boolean canChi;
    private byte lastKey;
    private Majan43 activity;
    private boolean canKan;
    private boolean canSelfKan;
    private byte gameMode;
    private boolean canReach;
    private boolean backHeld;
    private int pendingAction;
    private GameImage backTile;
    private GameImage bannerSprite;
    private int lastKey2;
    private int cursorX2;
    private int boxTop;
    private float scale;
    private int colorIndex;
    private float screenWidth;
    private boolean backRequested;
    private float screenHeight;
    private boolean doraEnabled;
    private boolean animating2;
    private boolean anyCallMade;
    private boolean bonusFlag;
    private boolean riichiDeclared;
    private boolean isZoomed;
    private boolean isEastRound;
    private boolean dirty2;
    private boolean dirty3;
    public int activeSlot;
    private boolean dirty6;
    private int limitHours;
    private boolean dirty7;
    private long lastFrameTime;
    private int era;
    private int lastHandSize;
    private boolean isPaused2;
    private boolean isPaused3;
    private boolean paused3;
    private long countdownStart;
    private int bonus;
    private boolean isPaused;
    private GameImage exitButton;
    private int remainingTiles;
    private boolean isFlipped;
    private String statusText;
    private int drawnTile;
    private boolean isTileDragging;
    private String footerText;
    private int curTile;
    private boolean animating3;
    private int meldCount;
    private int waitValue;
    private int rankRecent;
    private int riichiStickCount;
    private GameImage adSprite;
    private boolean firstRun;
    private int selectedIndex;
    private int rankAllTime;
    private int dealerCount;
    private String playerName;
    private int registeredCount;
    private boolean justCalled;
    private int topScore1;
    private boolean canCallKan;
    private int topScore2;
    private int handIndex;
    private boolean canEnter;
    private int topScore3;
    private int dealerIndex;
    private GameImage alternateSprite;
    private boolean rankBeyondList;
    private int currentSeat;
    private GameImage backButton;
    private boolean netRegistrable;
    private int discarderSeat;
    private GameImage buttonSprite;
    private boolean autoPlay;
    private boolean netRankingEnabled;
    private int[][] tileGrid;
    private int[] bestValues;
    private int gameState;
    private int[] doraTiles;
    private int[][] handTiles3;
    private int[] yakuList;
    private int[] yakuValues;
    private int[] handSizes;
    private int[] bestScores;
    private int[] callCounts;
    private boolean[] declaredFlags;
    private int[] discardCounts;
    private int[][] discardPool;
    private int[] callMarkers;
    private int[] riichiStates;
    private String[] nameLabels;
    private boolean[] ippatsuFlags;
    private int[] scores;
    final String[] labels2;
    private Thread gameThread;
    private long[] keyTimes;
    private boolean[] buttonPressed;
    private boolean[] buttonEnabled;
    private boolean[] isAutoSeat;
    private int[] cursorCells;
    int[] bonusFlags;
    private int[] kanCounts;
    private int[] kanTiles;
    private int[] entryIds;
    private int[] pairCounts;
    private int[] menuCursor;
    private int[] meldTiles2;
    private boolean[] winReady;
    private int[] chainTiles;
    private String[] commands;
    private SurfaceHolder surfaceHolder;
    private GameModule gameModule;

    /**
     * States 107–109 and 122 blank the hints but keep the can* flags. Any other state clears all
     * flags.
     */
    private void updateStatusText() {
        switch (gameState) {
        case 106:
            loadHintFlags("", canSelfKan ? "リーチ" : "", canChi ? "カン"
                    : "", canReach ? "ツモ" : "");
            break;

        case 111:
            loadHintFlags(canRon ? "チー" : "", canPon ? "ポン" : "",
                    canChi ? "カン" : "", canKan ? "ロン" : "");
            break;

        case 107:
        case 108:
        case 109:
        case 122:
            loadHintFlags("", "", "", "");
            break;

        default:
            canRon = false;
            canPon = false;
            canChi = false;
            canKan = false;
            canReach = false;
            canSelfKan = false;
            loadHintFlags("", "", "", "");
            break;
        }
    }

    private void drawItemList(String[] items, int x, int y, int selected, int width, boolean[] activeFlags)  {

        // Each row is 14 pixels plus an 11-pixel margin, so 3 items give a 53-pixel panel.
        int panelHeight = (items.length) * 14 + 11;
        drawGradientPanel(x, y, width, panelHeight);
        drawTextRows(items, x, y, selected, activeFlags);
    }

    private void showModeMenu() {

        gameState = 114;
        drawBoardAll();

        // Any resultStatus other than 0 or 1 draws an empty line.
        String modeText = "";
        switch (resultStatus()) {
        case 0:
            modeText = "四風子連打";
            break;

        case 1:
            modeText = "四人立直";
            break;
        }

        drawCenteredText(modeText, 153 + 13);
    }

    /**
     * Percent-encodes every byte, letters and digits included, using the platform default charset.
     * Bytes come out signed, so adding 256 maps -1 to 255, giving "%ff". Values below 0x10 get a
     * leading zero so each byte always takes three characters: 10 gives "%0a". Hex digits are
     * lowercase.
     */
    private String urlEncode(String s) {
        byte[] b = s.getBytes();
        String result = "";
        StringBuffer temp;
        for (int i = 0; i < b.length; i++) {
            int v = b[i];
            if (v < 0) {
                v += 256;
            }
            if (v < 0x10) {
                temp = new StringBuffer();
                temp.append(result);
                temp.append("%0");
                temp.append(Integer.toHexString(v));
            } else {
                temp = new StringBuffer();
                temp.append(result);
                temp.append("%");
                temp.append(Integer.toHexString(v));
            }

            result = temp.toString();
        }

        return result;
    }

    /**
     * Reads into one 0xffff-byte buffer and stops at 65535 bytes; anything beyond stays in the
     * stream. read returns -1 at end of stream and 0 once the buffer is full, and both end the
     * loop.
     */
    private byte[] readAllBytes(InputStream in) throws IOException {
        byte[] whole = new byte[0xffff];
        int p = 0;
        int r;
        for (;; p += r) {
            r = in.read(whole, p, 0xffff - p);
            if (r <= 0) {
                break;
            }
        }
        // Trims the result to the bytes actually read.
        byte[] out = new byte[p];
        System.arraycopy(whole, 0, out, 0, p);
        return out;
    }

    // 十分な枚数が揃っている色を返す（なければ 0）
    private int findFlushSuit(int seat) {
        int allowance = getSuitAllowance(seat);
        int count16 = 0;
        int excluded16 = 0;
        int count32 = 0;
        int excluded32 = 0;
        int count48 = 0;
        int excluded48 = 0;
        for (int i = 0; i < 14; i++) {
            int tile = handTiles3[seat][i];
            int suit = tile & 0xf0;
            if (suit == 16) {
                count16++;
            } else if (suit == 32) {
                count32++;
            } else if (suit == 48) {
                count48++;
            }
            if (isExcludedTile(tile)) {
                if (suit == 16) {
                    excluded16++;
                } else if (suit == 32) {
                    excluded32++;
                } else if (suit == 48) {
                    excluded48++;
                }
            }
        }
        if (count16 >= 10 - excluded16 - allowance) {
            return 16;
        }
        if (count32 >= 10 - excluded32 - allowance) {
            return 32;
        }
        if (count48 >= 10 - excluded48 - allowance) {
            return 48;
        }
        return 0;
    }

    // チーできるなら鳴いて true を返す
    private boolean tryChi(int seat, int tile) {
        // Only the low 12 bits of the called tile are kept, dropping any flag bits set above them.
        int called = tile & 0xfff;
        if (canCallChi(seat, called)) {
            int[][] patterns = (int[][]) Array.newInstance(int.class, new int[] { 14, 4 });
            int[] hand = handTiles3[seat];
            hand[handSizes[seat] - 1] = called;
            int size = handSizes[seat];
            updateHandInfo(size != 14, dealerIndex == seat, riichiStates[seat], ippatsuFlags[seat], false, false, false,
                    size, doraTiles, getRoundInfo(), getSeatInfo(seat), handTiles3[seat][handSizes[seat] - 1]);
            // Chi is refused while in riichi or once the wall is empty. Only the first pattern
            // found is used.
            if (riichiStates[seat] == 0 && remainingTiles > 0 && findChiPatterns(handTiles3[seat], patterns) > 0) {
                int[] pattern = patterns[0];
                // Which bit mask each of the three tiles gets depends on where the discarder sits
                // relative to the caller. callMarkers[seat] is ORed into all three so they are
                // tagged as one meld.
                if (isChiLower(seat, discarderSeat)) {
                    hand[pattern[0]] |= callMarkers[seat] | 0x402000;
                    hand[pattern[1]] |= 0x202000 | callMarkers[seat];
                    hand[handSizes[seat] - 1] |= 0x402000 | callMarkers[seat];
                } else if (isChiMiddle(seat, discarderSeat)) {
                    hand[pattern[0]] |= 0x102000 | callMarkers[seat];
                    hand[pattern[1]] |= 0x202000 | callMarkers[seat];
                    hand[handSizes[seat] - 1] |= 0x402000 | callMarkers[seat];
                } else if (isChiUpper(seat, discarderSeat)) {
                    hand[pattern[0]] |= callMarkers[seat] | 0x102000;
                    hand[pattern[1]] |= 0x202000 | callMarkers[seat];
                    hand[handSizes[seat] - 1] |= 0x102000 | callMarkers[seat];
                }
                // The pattern indices point into the unsorted hand, so the marks above must be
                // applied before sortTiles reorders it.
                currentSeat = seat;
                // Steps the marker down by 0x1000000 so the next meld from this seat gets a
                // different tag.
                callMarkers[seat] -= 16777216;
                handSizes[seat] -= 3;
                justCalled = true;
                anyCallMade = true;
                // A call clears ippatsu for all four seats.
                ippatsuFlags[0] = false;
                ippatsuFlags[1] = false;
                ippatsuFlags[2] = false;
                ippatsuFlags[3] = false;
                callCounts[seat]++;
                sortTiles(handTiles3[seat]);
                int from = discarderSeat;
                // Flags the discard as taken in the discarder's pool.
                discardPool[from][discardCounts[from] - 1] |= 0x100000;
                onDiscardTaken(from);
                drawPlayerHand(false, seat);
                playCallAnimation(6, seat);
                delay(900);
                drawBoardAll();
                return true;
            }
        }
        handTiles3[seat][handSizes[seat] - 1] = 8388608;
        return false;
    }

    /**
     * Replaces every non-overlapping occurrence from left to right. The inserted text is not
     * scanned again, so "a-b-c" with "-" to "+" gives "a+b+c". Recursion depth grows by one per
     * occurrence.
     */
    private String replaceAll(String text, String target, String replacement) {
        int index = text.indexOf(target);
        if (index == -1) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(text.substring(0, index) + replacement);
        // Only recurses while text remains after the match.
        if (target.length() + index < text.length()) {
            buffer.append(this.replaceAll(text.substring(index + target.length(), text.length()),
                    target, replacement));
        }
        return buffer.toString();
    }

    // 牌をツモって捨てる牌の位置を返す（ツモ和了なら -1）
    private int selectDiscard(int mode) {
        int[][] patterns = (int[][]) Array.newInstance(int.class, new int[] { 14, 4 });
        if (remainingTiles == 0) {
            remainingTiles--;
            return 0;
        }
        // After a call the caller does not draw, because the called tile has already filled the
        // hand.
        if (!justCalled) {
            remainingTiles--;
            int tile = drawnTile = drawTile();
            handTiles3[currentSeat][handSizes[currentSeat] - 1] = tile;
            recordDraw();
            drawPlayerHand(false, currentSeat);
            onTileDrawn();
        }
        int size = handSizes[currentSeat];
        updateHandInfo(size != 14, dealerIndex == currentSeat, riichiStates[currentSeat], ippatsuFlags[currentSeat],
                true, false, false, size, doraTiles, getRoundInfo(), getSeatInfo(currentSeat),
                handTiles3[currentSeat][handSizes[currentSeat] - 1]);
        int seat = currentSeat;
        // Drawing ends this seat's own ippatsu chance. The flag is only set again below if riichi
        // is declared on this turn.
        ippatsuFlags[seat] = false;
        // A win is only checked in riichi, with an open hand, with fewer than 8 tiles left, or
        // when winReady is set.
        if (riichiStates[seat] > 0 || handSizes[seat] != 14 || remainingTiles < 8 || winReady[seat]) {
            if (!justCalled && canWin(handTiles3[seat], discardPool[seat])) {
                return -1;
            }
            // In riichi the drawn tile is always discarded. This happens before sortTiles, so the
            // drawn tile is still in the last slot.
            if (riichiStates[currentSeat] > 0) {
                return handSizes[currentSeat] - 1;
            }
        }
        sortTiles(handTiles3[currentSeat]);
        int[] scoreList = new int[handSizes[currentSeat]];
        int[] waits = new int[2];
        int[] work = new int[14];
        prepareAnalysis(currentSeat);
        bestScores[currentSeat] = 0;
        boolean tenpai = false;
        // Scores the hand once per possible discard, removing tile i each time. tenpai is only
        // recorded when a discard beats the best score so far.
        for (int i = 0; i < handSizes[currentSeat]; i++) {
            handCopy(handTiles3[currentSeat], work);
            work[i] = 8388608;
            sortTiles(work);
            buildWaitPatterns(work, handSizes[currentSeat], !declaredFlags[currentSeat], false);
            int score = scoreList[i] = evaluateHand(work, handSizes[currentSeat]);
            if (bestScores[currentSeat] < score) {
                if (isTenpai(work, handSizes[currentSeat] - 1)) {
                    tenpai = true;
                }
                bestScores[currentSeat] = scoreList[i];
            }
        }
        int bestValue = -1000;
        int bestIndex = 0;
        int bestWait = 0;
        // Combines each discard's hand score with how safe the tile is. Ties keep the earlier
        // index. The wait data is captured only for the leading candidate.
        for (int i = 0; i < handSizes[currentSeat]; i++) {
            int safety = getDiscardSafety(handTiles3[currentSeat][i], currentSeat);
            int value = combineScore(scoreList[i], safety, tenpai);
            if (bestValue < value) {
                handCopy(handTiles3[currentSeat], work);
                work[i] = 8388608;
                sortTiles(work);
                buildWaitPatterns(work, handSizes[currentSeat], !declaredFlags[currentSeat], false);
                waits[0] = meldTiles2[0];
                waits[1] = meldTiles2[1];
                bestWait = waitValue;
                bestValue = value;
                bestIndex = i;
            }
        }
        int lastSeat = currentSeat;
        // bestScores now holds the score of the chosen discard, not the highest hand score.
        bestScores[lastSeat] = scoreList[bestIndex];
        // 条件が揃えばリーチを宣言する
        if (bestValue > 120 && remainingTiles >= 8) {
            int count = findRiichiDiscards(handTiles3[lastSeat], patterns);
            if (count > 0 && handSizes[currentSeat] == 14) {
                for (int k = 0; k < count; k++) {
                    if (patterns[k][0] == bestIndex && shouldRiichi(waits, bestWait, bestIndex)) {
                        ippatsuFlags[currentSeat] = true;
                        riichiDeclared = true;
                        // State 2 only when nobody has called yet and 66 or more tiles remain;
                        // otherwise 1. Declaring costs this seat 1000 points and adds a riichi
                        // stick.
                        riichiStates[currentSeat] = !anyCallMade && remainingTiles >= 66 ? 2 : 1;
                        riichiStickCount++;
                        scores[currentSeat] -= 1000;
                        return bestIndex;
                    }
                }
            }
        }
        return bestIndex;
    }

    /**
     * Returns false and does nothing on release. pendingAction is reset to -1 on every press, so a
     * miss leaves it at -1.
     */
    private boolean handleClick(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        this.pendingAction = -1;
        switch (this.gameState) {
        case 106:
            if (!this.isBusyState()) {
                int idx = this.findTileIndex(x, y);
                this.pendingAction = idx;

                if (idx != -1) {
                    this.curTile = idx;

                    this.animating2 = true;
                }

                return true;
            }
            // 処理中は 111 と同じ扱い
        case 111: {
            int idx = this.findTileIndex(x, y);
            this.pendingAction = idx;

            if (idx != -1) {
                this.handIndex = idx;

                this.animating2 = true;
            }

            return true;
        }
        }

        return false;
    }

    private void drawTileBack(int x, int y) {
        drawer.drawRegion(backTile, x, y, 10, 10, 8, 14);
    }

    private void drawBackMenu() {
        setPlayerNames("", "戻る");
        drawer.drawImage(bannerSprite, 0, 0);
        drawCenteredList(labels2, 114, cursorX2);
    }

    /**
     * Searches only the first entryCount entries; returns -1 when nothing matches.
     */
    private int findIndex(int value) {
        for (int i = 0; i < entryCount; i++) {
            if (entryIds[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private String getMenuLabel(int index, String s) {
        // A null label becomes an empty string.
        if (s == null)
            return "";
        switch (gameState) {
        case -1:
        case 0:
        case 1:
            if (s.equals("終了")) {
                // In states -1 to 1, "終了" becomes "メニュー", or is hidden once backRequested is set.
                return !this.backRequested ? "メニュー" : "";
            }
            break;
        }
        return s;
    }

    // 捨て牌で和了できるか判定する
    private boolean canWinOnDiscard(int seat, int tile) {
        // Flag bits above the low 20 are stripped before the tile is placed.
        handTiles3[seat][handSizes[seat] - 1] = 0xfffff & tile;
        int size = handSizes[seat];
        updateHandInfo(size != 14, dealerIndex == seat, riichiStates[seat], ippatsuFlags[seat], false, false, false,
                size, doraTiles, getRoundInfo(), getSeatInfo(seat), handTiles3[seat][handSizes[seat] - 1]);
        // A closed hand that is neither in riichi nor winReady never takes a win on a discard.
        if (riichiStates[seat] <= 0 && handSizes[seat] == 14 && !winReady[seat]
                || !canWin(handTiles3[seat], discardPool[seat])) {
            handTiles3[seat][handSizes[seat] - 1] = 8388608;
            return false;
        }
        int handValue = calcHandValue(handTiles3[seat], yakuList, yakuValues);
        int loss = estimateLoss(seat, discarderSeat);
        // Without riichi, the win is declined when its value is below the estimated loss, unless
        // that loss is 8000 or more.
        if (riichiStates[seat] == 0 && handValue < loss && loss < 8000) {
            handTiles3[seat][handSizes[seat] - 1] = 8388608;
            return false;
        }
        winTile = tile;
        handTiles3[seat][handSizes[seat] - 1] = 8388608;
        return true;
    }

    private void stopGame() {
        // Sets the state before notifying the activity, so it sees -4.
        gameState = -4;
        activity.updateStatusText();
        // Only drops this reference; the thread itself is not interrupted here.
        gameThread = null;
    }

    private boolean handleTouch(int x, int y, boolean pressed) {

        if (!pressed)
            return false;

        switch (gameState) {
        case 106:
        case 111:
            // While button 0 is disabled, touches in these states are consumed without any effect.
            if (buttonEnabled[0]) {
                return handleClick(x, y, true);
            } else {
                return true;
            }
        }

        return false;
    }

    private void drawCenteredList(String[] items, int y, int selectedIdx) {
        int maxWidth = 0;
        for (int l = 0; l < items.length; ++l) {
            if (maxWidth <= drawer.stringWidth(items[l])) {
                maxWidth = drawer.stringWidth(items[l]);
            }
        }
        // Adds 34 pixels of padding and centres the panel on a 240-wide screen: a widest label of
        // 60 gives width 94 at x = 73.
        int width = maxWidth + 34;
        drawItemList(items, (240 - width) / 2, y, selectedIdx, width, null);
    }

    // ベスト５とネットランキングを描画する
    private void drawBestScores() {
        clearScreen();
        drawTitle("ベスト５(" + labels2[cursorX2] + ")", 16, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        int mode = cursorX2;
        drawTextLeft("1位", 60, 40);
        // Mode 0 lists five local scores; other modes show only first place and dashes for the
        // rest.
        if (mode == 0) {
            drawTextRight(getLocalScoreText(0, cursorX2), 180, 40);
            drawTextLeft("2位", 60, 56);
            drawTextRight(getLocalScoreText(1, cursorX2), 180, 56);
            drawTextLeft("3位", 60, 72);
            drawTextRight(getLocalScoreText(2, cursorX2), 180, 72);
            drawTextLeft("4位", 60, 88);
            drawTextRight(getLocalScoreText(3, cursorX2), 180, 88);
            drawTextLeft("5位", 60, 104);
            drawTextRight(getLocalScoreText(4, cursorX2), 180, 104);
        } else {
            drawTextRight(getLocalScoreText(0, cursorX2), 180, 40);
            drawTextLeft("2位", 60, 56);
            drawTextRight("-----", 180, 56);
            drawTextLeft("3位", 60, 72);
            drawTextRight("-----", 180, 72);
            drawTextLeft("4位", 60, 88);
            drawTextRight("-----", 180, 88);
            drawTextLeft("5位", 60, 104);
            drawTextRight("-----", 180, 104);
        }
        int state = gameState;
        // State 3 shows local ranking status; state 5 shows the network result. Any other state
        // draws only the list.
        if (state != 3) {
            if (state == 5) {
                int result = rankingResult;
                if (result == -1) {
                    drawCenteredColored("エラー", 128, Color.rgb(255, 0, 0));
                    drawWrappedText("通信に失敗しました。電波・通信設定を確認して下さい。ﾊﾞｰｼﾞｮﾝｱｯﾌﾟが必要な可能性もあります。\n",
                            156, Color.rgb(255, 255, 255), 196);
                } else {
                    int rowY;
                    if (result == 1) {
                        drawCenteredColored("ネットランキング", 120, Color.rgb(255, 255, 255));
                        drawCaption("歴代：" + rankAllTime + "位" + (rankBeyondList ? "以下" : "") + "です", 136);
                        drawCaption("最新100人中" + rankRecent + "位", 220);
                        rowY = 154;
                    } else {
                        drawCenteredColored("ネットランキング", 128, Color.rgb(255, 255, 255));
                        rowY = 152;
                    }
                    drawTextLeft("1位", 60, rowY);
                    drawTextRight(formatScore(topScore1, cursorX2), 180, rowY);
                    int secondY = rowY + 16;
                    drawTextLeft("2位", 60, secondY);
                    drawTextRight(formatScore(topScore2, cursorX2), 180, secondY);
                    rowY += 32;
                    drawTextLeft("3位", 60, rowY);
                    drawTextRight(formatScore(topScore3, cursorX2), 180, rowY);
                    drawCaption("登録者数 " + registeredCount + "人", 206);
                    if (rankingResult == 1 && netRankingEnabled) {
                        int rank = rankAllTime;
                        if (1 <= rank && rank <= 3) {
                            int highlightY;
                            int score;
                            if (rank == 1) {
                                // These y values match the row positions used when rankingResult
                                // is 1: rowY starts at 154 and steps by 16.
                                highlightY = 154;
                                drawTextLeftColored("1位", 60, 154, Color.rgb(255, 255, 0));
                                score = topScore1;
                            } else if (rank == 2) {
                                highlightY = 170;
                                drawTextLeftColored("2位", 60, 170, Color.rgb(255, 255, 0));
                                score = topScore2;
                            } else if (rank == 3) {
                                highlightY = 186;
                                drawTextLeftColored("3位", 60, 186, Color.rgb(255, 255, 0));
                                score = topScore3;
                            } else {
                                return;
                            }
                            drawTextRightColored(formatScore(score, cursorX2), 180, highlightY, Color.rgb(255, 255, 0));
                        }
                    }
                }
            }
        } else if (netRankingEnabled) {
            if (netRegistrable) {
                drawCenteredColored("ネットランキング登録可能", 142, Color.rgb(255, 255, 255));
            } else {
                drawCenteredColored("ネットランキング見れます", 142, Color.rgb(255, 255, 255));
            }
            int rank = localRank;
            int row = rank - 1;
            if (1 <= rank && rank <= 5) {
                String label = localRank + "位";
                // Ranks 1–5 map to rows at 40, 56, 72, 88 and 104, so rank 3 gives 72.
                int rowY = row * 16 + 40;
                drawTextLeftColored(label, 60, rowY, Color.rgb(255, 255, 0));
                drawTextRightColored(getLocalScoreText(row, cursorX2), 180, rowY, Color.rgb(255, 255, 0));
                drawCenteredColored("ランキングIN!", 128, Color.rgb(255, 255, 0));
            }
        }
    }

    /**
     * Adds the remaining hours to count when the value is valid and 3 or fewer hours remain. With
     * count 24 and 2 remaining, both texts show "26時間" in place of "24時間".
     */
    private void setTimeLimit(int value, int count, String msg0, String msg1) {

        int i = count;

        if (gameState != -4) {
            if (this.isTimeValid(value) && this.getRemainingHours(value) <= 3) {
                i += this.getRemainingHours(value);
            }
        } else {
            storeString(1, "");
            storeString(2, "");
            commitStrings();
        }

        this.activeSlot = value;
        this.limitHours = i;

        this.statusText = replaceText(msg0, count + "時間", i + "時間");
        this.footerText = replaceText(msg1, count + "時間", i + "時間");

        this.isPaused = true;
    }

    private int scoreOf(int score, int seatIndex, int flag) {
        // Returns -1 unless that button is currently pressed.
        if (!buttonPressed[flag]) {
            return -1;
        }
        return hitTestButton(score, seatIndex, flag);
    }
}
