package jp.ralrerel.majan43;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static Painter painter;
    private int connectResult;
    private boolean autoDiscardArmed;
    private boolean menuOpen;
    private boolean gameOver;
    private boolean disabled;
    private int dealerSeat;
    private int selectedIndex;
    private boolean autoPlay;
    private int messageIndex;
    private boolean canRon;
    private int frameCount;
    private String statusText;
    private Majan43 activity;
    private String label;
    private int offsetX;
    private int animationStep;
    private int offsetY;
    private int pointsA;
    private boolean handLocked;
    private boolean canRon2;
    private int kanCount;
    private int calibrationCount;
    private boolean busy;
    private int bet;
    private int adHeightBase;
    private int helpPage;
    private int actionSeq;
    private int cursorX2;
    private int bestScore2;
    private int chiCount;
    private int cancelTimer;
    private int downY;
    private boolean confirmFlag;
    private boolean isKanDraw;
    private int lastAction;
    private boolean canHora;
    private boolean actionLocked;
    private NoEmojiEditText nameInput;
    private boolean isDirty;
    private boolean doraEnabled;
    private boolean dialogOpen2;
    private boolean animating2;
    private boolean doraIndex;
    private int buttonHeight;
    private boolean isDirty2;
    private int actionIndex;
    private boolean animating3;
    private boolean drawPending;
    private boolean dirty7;
    private int cellSize;
    private int levelIndex;
    private byte cpuSpeed;
    private boolean exitRequested;
    private boolean confirmed;
    private GameImage background;
    private boolean hasSelection;
    private int colorIndex;
    private int gameSize;
    private int animOffset;
    private int era;
    private int dealerCount;
    private boolean ended2;
    private int playerCount;
    private int lastRound;
    private int bgmLevel;
    private boolean finished4;
    private int cursorX3;
    private int dealerIndex;
    private int cpuThinkSpeed;
    private boolean canEnter;
    private int activeSeat;
    private boolean boardDirty;
    private int deadWallCount;
    private boolean active;
    private boolean isZoomed;
    private int drawIndicator;
    private int[] handTiles4 = new int[4];
    private int[][] handTiles;
    private int[] discardRiver;
    private int gameState;
    private int[] handTiles2;
    private int[][] handTiles3;
    private int[] bestValues;
    private int[] handSizes;
    private int[] callCounts;
    private String[] nameLabels;
    private int[] dataBlock;
    private boolean[] riichiFlags;
    private int[] finalScores;
    private int[] scoreDeltas;
    final String[] actionLabels;
    final String[] subLabels;
    final String[] continueLabels;
    final String[] backLabels;
    private int[] roundValues;
    private boolean[] winFlags;
    private int helpPageCount;
    private String[] messages;

    // --- 入力・描画イベント --------------------------------------------------
    /**
     * 押されたキーに応じて遷移・初期化・開始処理を実行する。
     *
     * @param keyCode キーコード
     */
    private void handleKey(int keyCode) {

        // This runs on every key, before the busy check and in every state, so cursorX2 must be a
        // valid index into discardRiver and handTiles here.
        int attack = discardRiver[cursorX2];
        int defence = handTiles[cursorX2][0];
        canEnter = attack < defence;

        // While animating3 is set, the key is ignored and busy is cleared so the next key is
        // accepted.
        if (animating3) {
            busy = false;
            return;
        }

        switch (gameState) {
        case -4:
            if (keyCode == 1) {
                refresh();
            } else if (keyCode == 6) {
                // messageIndex + 1 must be a valid index into messages.
                openUrl(new String[] { messages[messageIndex + 1] }[0]);
            }
            break;
        case -3:
            stopGame();
            break;
        case 0:
            switch (keyCode) {
            case 1:
                switch (lastRound) {
                case 0:
                    cursorX3 = 0;
                    if (canRon2) {
                        gameState = 1;
                        bgmLevel = 1;
                    } else {
                        gameState = 101;
                    }
                    break;
                case 1:
                    gameState = 126;
                    animationStep = 1;
                    break;
                case 2:
                    gameState = 2;
                    break;
                case 3:
                    gameState = 9;
                    helpPage = 1;
                    break;
                case 4:
                    gameState = 10;
                    break;
                }
                break;
            case 2:
                // Wraps downward: from 0 the value becomes length and then length - 1. Example:
                // with 5 labels, 0 becomes 4.
                lastRound =
                        (lastRound > 0) ? lastRound : actionLabels.length;
                lastRound -= 1;
                break;
            case 3:

                // Wraps upward: the last index goes back to 0.
                lastRound = (lastRound < actionLabels.length - 1)
                        ? lastRound + 1
                        : 0;
                break;
            case 6:
                openUrl(new String[] { "http://publisher.example/" }[0]);
                break;
            case 7:
                quitApp();
                break;
            }
            break;
        case 1:
            switch (keyCode) {
            case 1:
                switch (bgmLevel) {
                case 0:
                    if (canRon2) {
                        confirmFlag = false;
                        gameState = 12;
                        dealerSeat = 2;
                    } else {
                        gameState = 101;
                    }
                    break;
                case 1:
                    canRon2 = false;
                    saveGame();
                    if (dirty7) {
                        // Clears all four name labels to a full-width space before the table is
                        // set up again.
                        nameLabels[0] = nameLabels[1] = nameLabels[2] = nameLabels[3] = "　";
                        gameState = 109;
                        // handSizes[0] must be at least 1, or the last-tile index becomes -1.
                        setupTable(canHora, (dealerIndex == 0), callCounts[0],
                                riichiFlags[0], true, dialogOpen2, false,
                                handSizes[0], handTiles2, getTileSpriteId(),
                                windScore(0), handTiles3[0][handSizes[0] - 1]);
                        updateCallState();
                    } else {
                        cursorX3 = 0;
                        gameState = 103;
                    }
                    break;
                }
                break;
            case 2:
            case 3:
                // Keys 2 and 3 do the same thing, which flips bgmLevel between 0 and 1.
                bgmLevel = (bgmLevel <= 0) ? 1 : bgmLevel - 1;
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        case 2:
            switch (keyCode) {
            case 1:
                gameState = 3;
                break;
            case 2:
            case 3:
                // XOR with 1 keeps cursorX2 at 0 or 1 as long as it starts there.
                cursorX2 ^= 1;
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        case 3:
            switch (keyCode) {
            case 1:
                selectedIndex = 0;
                gameState = 0;
                break;
            case 6:
                gameState = 12;
                dealerSeat = 0;
                break;
            case 7:
                selectedIndex = 0;
                gameState = 2;
                break;
            }
            break;
        case 5:
            if (keyCode == 1 || keyCode == 7) {
                // The entry needs connectResult 1 and era within 1..100, and era below 5 plus
                // playerCount / 100 (integer division). Example: playerCount 250 allows era 1 to
                // 6.
                if (connectResult == 1 && (1 <= era && era <= 100)
                        && (era < 5 + (playerCount / 100))) {
                    gameState = 12;
                    dealerSeat = 1;
                } else {
                    gameState = 3;
                }
            }
            break;
        case 8:
            if (keyCode == 1 || keyCode == 7) {
                gameState = 3;
            }
            break;
        case 9:
            switch (keyCode) {
            case 1:
            case 5:
                // helpPage stays within 1..helpPageCount and wraps at both ends.
                helpPage = (helpPage >= helpPageCount) ? 1 : helpPage + 1;
                break;
            case 4:
                helpPage = (helpPage <= 1) ? helpPageCount : helpPage - 1;
                break;
            case 6:
                if (helpPage == helpPageCount) {
                    openUrl(new String[] { "http://publisher.example/app/Majan.phtml" }[0]);
                }
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        case 10:
            switch (keyCode) {
            case 1:
                if (chiCount == 4) {
                    confirmFlag = false;
                    gameState = 12;
                    dealerSeat = 3;
                }
                break;
            case 2:
                // chiCount runs over 0..4, and row 4 is the only one that opens the confirmation.
                chiCount = (chiCount <= 0) ? 4 : chiCount - 1;
                break;
            case 3:
                chiCount = (chiCount < 4) ? chiCount + 1 : 0;
                break;
            case 4:
            case 5:
                switch (chiCount) {
                case 0:
                    if (keyCode == 4) {
                        // gameSize wraps over 0..5 and playEffect runs after each change.
                        gameSize = (gameSize > 0) ? gameSize - 1 : 5;
                    } else {
                        gameSize = (gameSize < 5) ? gameSize + 1 : 0;
                    }
                    playEffect(true);
                    break;
                case 1:
                    if (keyCode == 4) {
                        colorIndex = (colorIndex <= 0) ? 3 : colorIndex - 1;
                    } else {
                        colorIndex = (colorIndex < 3) ? colorIndex + 1 : 0;
                    }
                    break;
                case 2:
                    if (keyCode == 4) {
                        // cpuSpeed wraps over 1..5; the cast is needed because the arithmetic is
                        // int.
                        cpuSpeed = (byte) ((cpuSpeed > 1) ? cpuSpeed - 1 : 5);
                    } else {
                        cpuSpeed = (byte) ((cpuSpeed < 5) ? cpuSpeed + 1 : 1);
                    }
                    break;
                case 3:
                    hasSelection ^= true;
                    break;
                }
                break;
            case 7:
                saveGame();
                gameState = 0;
                break;
            }
            break;
        // 確認ダイアログ
        case 12:
            switch (keyCode) {
            case 1:
                switch (dealerSeat) {
                case 0:
                    gameState = confirmFlag ? 4 : 3;
                    break;
                case 1:
                    if (confirmFlag) {
                        gameState = 7;
                        autoPlay = true;
                    } else {
                        gameState = 3;
                    }
                    break;
                case 2:
                    gameState = confirmFlag ? 101 : 1;
                    break;
                case 3:
                    // The data is reset only on yes, but both answers return to state 10 with the
                    // timer started.
                    if (confirmFlag) {
                        pauseGame();
                        drawCenteredText("\u521d\u671f\u5316\u3057\u307e\u3057\u305f\u3002");
                        resumeGame();
                        resetState(true);
                        finishRound2();
                    }
                    gameState = 10;
                    startTimer(500);
                    break;
                }
                break;
            case 4:
            case 5:
                confirmFlag ^= true;
                break;
            case 7:
                switch (dealerSeat) {
                case 0:
                case 1:
                    gameState = 3;
                    break;
                case 2:
                    gameState = 1;
                    break;
                case 3:
                    gameState = 10;
                    break;
                }
                break;
            }
            break;
        case 101:
            switch (keyCode) {
            case 1:
                // The operator binds as actionSeq -= (bet + 30000). Example: bet 1000 lowers
                // actionSeq by 31000.
                actionSeq -= bet + 30000;
                resetRound();
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        case 102:
            if (keyCode == 1) {
                gameState = 103;
                dealWall();
            }
            break;
        case 103:
            switch (keyCode) {
            case 1:
                switch (cursorX3) {
                case 0:
                    resetGame();
                    gameState = 104;
                    break;
                case 1:
                    lastRound = 0;
                    canRon2 = true;
                    dirty7 = false;
                    saveGame();
                    gameState = 0;
                    break;
                case 2:
                    canRon2 = true;
                    dirty7 = false;
                    quitApp();
                    break;
                }
                break;
            case 2:
                // Same downward wrap over continueLabels.
                cursorX3 = ((cursorX3 <= 0) ? continueLabels.length : cursorX3) - 1;
                break;
            case 3:
                cursorX3 = (cursorX3 < continueLabels.length - 1) ? cursorX3 + 1 : 0;
                break;
            }
            break;
        case 106:
            handleCommand(keyCode);
            break;
        case 107:
            gameState = 108;
            break;
        case 111:
            moveCursor(keyCode);
            break;
        case 114:
            drawPending = true;
            cursorX3 = 0;
            gameState = 103;
            verifyWall();
            break;
        case 115:
            gameState = 119;
            break;
        // 和了の集計
        case 116:
            drawPending = false;
            // kanCount and dataBlock[15] only grow when ended2 is set, disabled is clear and the
            // active seat is 0.
            if (ended2 && !disabled && activeSeat == 0) {
                kanCount++;
                dataBlock[15]++;
            }
            if (ended2) {
                dataBlock[12]++;
            } else {
                pointsA++;
                dataBlock[11]++;
                dataBlock[20]++;
                if (dealerIndex == 0) {
                    dataBlock[21]++;
                }
                if (disabled) {
                    dataBlock[22]++;
                }
                if (handSizes[0] == 14) {
                    dataBlock[23]++;
                }
            }
            // dataBlock[10] counts every round, whichever branch ran above.
            dataBlock[10]++;
            gameState = 115;
            break;
        case 117:
            drawPending = true;
            dataBlock[10]++;
            // isKanDraw makes state 118 swallow its first key, so one extra press is needed before
            // the score deltas are checked.
            dataBlock[13]++;
            isKanDraw = true;
            gameState = 118;
            break;
        case 118:
            if (isKanDraw) {
                isKanDraw = false;
                break;
            }
            if (winFlags[0]) {
                dataBlock[14]++;
            }
            // When all four deltas are zero, state 119 is skipped.
            gameState = (scoreDeltas[0] == 0 && scoreDeltas[1] == 0
                    && scoreDeltas[2] == 0 && scoreDeltas[3] == 0) ? 120 : 119;
            break;
        case 119:
            gameState = 120;
            break;
        case 120:
            gameState = 121;
            break;
        case 121:
            // Below 8 the game is not finished and play returns to the continue menu.
            if (dealerCount >= 8) {
                // 順位と最高得点者を求める
                drawIndicator = 1;
                int topScore = 0;
                int topSeat = 0;
                for (int seat = 0; seat < 4; seat++) {
                    if (seat >= 1 && finalScores[seat] > finalScores[0]) {
                        drawIndicator++;
                    }
                    // The strict comparison keeps the lowest seat on a tie, and if no score is
                    // above 0 the top seat stays 0.
                    if (topScore < finalScores[seat]) {
                        topSeat = seat;
                        topScore = finalScores[seat];
                    }
                }
                // 通算成績を更新する
                int games = dataBlock[0];
                // Running average of seat 0's final score over all games; the long cast keeps
                // average times games from overflowing int. Example: average 20000 over 3 games
                // plus a 28000 game gives (60000 + 28000) / 4 = 22000, truncated by integer
                // division.
                dataBlock[9] = (int) (((long) dataBlock[9] * games + finalScores[0]) / (games + 1));
                dataBlock[0] = games + 1;
                dataBlock[5] += pointsA;
                dataBlock[6] += kanCount;
                dataBlock[7] = (dataBlock[7] <= finalScores[0]) ? finalScores[0] : dataBlock[7];
                dataBlock[8] = (dataBlock[8] < finalScores[0]) ? dataBlock[8] : finalScores[0];
                switch (drawIndicator) {
                case 1:
                    dataBlock[1]++;
                    break;
                case 2:
                    dataBlock[2]++;
                    break;
                case 3:
                    dataBlock[3]++;
                    break;
                case 4:
                    dataBlock[4]++;
                    break;
                }
                // The 20000 bonus for the top seat is added only after the totals above are
                // recorded, so the average, best and worst never include it.
                finalScores[topSeat] += 20000;
                gameState = 123;
            } else {
                cursorX3 = 0;
                gameState = 103;
                verifyWall();
            }
            break;
        case 122:
            switch (keyCode) {
            case 1:
                switch (cpuThinkSpeed) {
                case 0:
                    lastRound = 0;
                    canRon2 = true;
                    dirty7 = true;
                    saveGame();
                    gameState = 0;
                    break;
                case 1:
                    canRon2 = true;
                    dirty7 = true;
                    quitApp();
                    break;
                }
                break;
            case 2:
                // Same downward wrap over backLabels.
                cpuThinkSpeed = ((cpuThinkSpeed <= 0) ? backLabels.length : cpuThinkSpeed) - 1;
                break;
            case 3:
                cpuThinkSpeed = (cpuThinkSpeed < backLabels.length - 1) ? cpuThinkSpeed + 1 : 0;
                break;
            case 7:
                animOffset = 0;
                gameState = 109;
                break;
            }
            break;
        case 123:
            // States 123 to 125 advance only on key 7; any other key just clears busy.
            if (keyCode != 7) {
                busy = false;
                break;
            }
            gameState = 124;
            break;
        case 124:
            if (keyCode != 7) {
                busy = false;
                break;
            }
            gameState = 125;
            break;
        case 125:
            if (keyCode != 7) {
                busy = false;
                break;
            }
            canRon2 = false;
            lastRound = 0;
            // finalScores[0] already includes the 20000 bonus if seat 0 was on top.
            actionSeq += finalScores[0];
            bestScore2 = (actionSeq <= bestScore2) ? bestScore2 : actionSeq;
            saveGame();
            recordScore(finalScores[0], 0);
            recordScore(actionSeq, 1);
            loadGameData();
            showInterstitial();
            gameState = 0;
            break;
        case 126:
            switch (keyCode) {
            case 1:
            case 5:
                // animationStep stays within 1..6 and wraps at both ends.
                animationStep = (animationStep >= 6) ? 1 : animationStep + 1;
                break;
            case 4:
                animationStep = (animationStep > 1) ? animationStep - 1 : 6;
                break;
            case 7:
                gameState = 0;
                break;
            }
            break;
        }
    }

    /**
     * Stops the activity loop and puts the view into a suspended state.
     */
    private void suspendGame() {
        activity.setRunning(false);
        calibrationCount = 0;
        // The current state is stored in frameCount before gameState is replaced.
        frameCount = gameState;
        handLocked = false;
        gameState = -10340;

        isDirty = true;
    }

    /**
     * mode is ignored and fallback is always returned.
     */
    private String selectText(int mode, String fallback) {
        return fallback;
    }

    private void showVolumeText(String text, int x, int y, int volume) {
        painter.setVolume(volume);
        drawWrappedText(text, x, y);
    }

    /**
     * Draws five bars 2 wide with heights 10, 8, 6, 4, 2, each centred on y. Mode 0 steps x by -2,
     * mode 1 by +2, any other mode by 0, which stacks the bars.
     */
    private void drawStairs(int x, int y, int color, int mode) {
        int mul = (mode == 0) ? -2 : ((mode == 1) ? 2 : 0);
        drawRectOnBoard(x, y - 5, 2, 10, color);
        x += mul;
        drawRectOnBoard(x, y - 4, 2, 8, color);
        x += mul;
        drawRectOnBoard(x, y - 3, 2, 6, color);
        x += mul;

        drawRectOnBoard(x, y - 2, 2, 4, color);
        x += mul;

        drawRectOnBoard(x, y - 1, 2, 2, color);
    }

    /**
     * Draws the line centred and, when highlighted, yellow markers at x 40 and 200 placed 5 below
     * y.
     */
    private void drawHighlightLine(String text, int y, boolean highlight) {
        drawCenteredLine(text, y);
        if (highlight) {
            resetStateForced();
            drawBox(40, y + 5, Color.rgb(255, 255, 0), 0, 0);
            drawBox(200, y + 5, Color.rgb(255, 255, 0), 1, 0);
        }
    }

}
