package jp.ralrerel.majan43;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Table view that draws onto its SurfaceView and runs as a Runnable. Tile and meld values are
 * packed ints: bits 0xf hold the rank and bits 0xf0 the suit group (16, 32 or 48).
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static boolean activeFlag;
    private boolean layoutReady;
    private GameImage backImage;
    private int comboCount;
    private boolean noticeVisible;
    private int phase;
    private boolean noticeDone;
    private int noticeIndex;
    private int roundWindTile;
    private int seatWindTile;
    private GameHost host;
    private boolean calibrating;
    private int cursorIndex;
    private int calibrationCount;
    private int selectedIndex;
    private int dealer;
    private int honba;
    private int depositSticks;
    private int roundNumber;
    private boolean roundOver;
    private int turn;
    private int drawnTile;
    private int noticeX;
    private boolean showHint;
    private int noticeY;
    private GameImage tileImage;
    private int wallCount;
    private boolean riichiPending;
    private int noticeWidth;
    private int noticeHeight;
    private boolean skipNotice;
    private boolean autoPlay;
    private boolean redrawRequested;
    private boolean waitingForKey;
    private boolean calibrationChanged;
    private boolean dialogOpen;
    private boolean gameOver;
    private int menuScreenState;
    private boolean subDialogOpen;
    private int menuItemCount;
    private int menuLeft;
    private int menuTop;
    private boolean doraRevealed;
    private int menuWidth;
    private int menuRowHeight;
    private long deadline;
    private boolean kanDeclared;
    private boolean soundOn;
    private long startTime;
    private int aiLevel;
    private int score;
    private boolean ronFlag;
    private boolean tsumoFlag;
    private boolean riichiFlag;
    private long lastTick;
    private int frameCount;
    private boolean vibrationOn;
    private int handCursor;
    private byte gameSpeed;
    private GameImage fontImage;
    private boolean running;
    private int meldChoice;
    private int winner;
    private GameImage overlayImage;
    private boolean concealed;
    private long noticeShownAt;
    /**
     * One packed code per meld; the yaku checks below always read all four slots.
     */
    private int[] melds = new int[4];
    private int state;
    private int[] wall;
    private int[][] hands;
    private int[] handCounts;
    private int[] discardCounts;
    private int[][] discards;
    private int[][] discardTurns;
    private int[][] meldOptions;
    private int[] riichiTurns;
    private boolean[] ippatsuFlags;
    private boolean[] furitenFlags;
    private int[] scores;
    private boolean[] tenpaiFlags;
    private boolean[] menzenFlags;
    private boolean showDora;
    private boolean[] touchDown;
    private boolean[] tapped;
    private int[] touchX;
    private int[] touchY;
    private int[] releaseX;
    private int[] releaseY;
    int[] doraTiles;
    private int[] animX;
    private int[] animY;
    private boolean[] animActive;
    private boolean[] animDone;
    private StringBuffer[] messageLines;
    private boolean[] menuEnabled;
    private int[] calibrationOffsetX;
    private int[] calibrationOffsetY;
    final int[][] calibrationPoints;
    private int[] targetSuit;
    private int[] threatLevel;
    private int[] handValue;
    private boolean[] aimsTerminals;
    private String[] noticeTexts;

    // 2 when the melds form two identical pairs of sequences, 1 for a single pair
    private int countPeikou() {
        if (!concealed) {
            return 0;
        }
        if (countChows() <= 1) {
            return 0;
        }
        int[] meldCodes = melds;
        int first = meldCodes[0];
        if ((first & 0x20000) != 0) {
            int other = meldCodes[1];
            if ((other & 0x20000) != 0 && first == other) {
                int third = meldCodes[2];
                if ((third & 0x20000) != 0) {
                    int fourth = meldCodes[3];
                    if ((fourth & 0x20000) != 0 && third == fourth) {
                        return 2;
                    }
                }
                return 1;
            }
        }
        if ((first & 0x20000) != 0) {
            int other = meldCodes[2];
            if ((other & 0x20000) != 0 && first == other) {
                int second = meldCodes[1];
                if ((second & 0x20000) != 0) {
                    int fourth = meldCodes[3];
                    if ((fourth & 0x20000) != 0 && second == fourth) {
                        return 2;
                    }
                }
                return 1;
            }
        }
        if ((first & 0x20000) != 0) {
            int other = meldCodes[3];
            if ((other & 0x20000) != 0 && first == other) {
                int second = meldCodes[1];
                if ((second & 0x20000) != 0) {
                    int third = meldCodes[2];
                    if ((third & 0x20000) != 0 && second == third) {
                        return 2;
                    }
                }
                return 1;
            }
        }
        int second = meldCodes[1];
        if ((second & 0x20000) != 0) {
            int third = meldCodes[2];
            if ((third & 0x20000) != 0 && second == third) {
                return 1;
            }
        }
        if ((second & 0x20000) != 0) {
            int fourth = meldCodes[3];
            if ((fourth & 0x20000) != 0 && second == fourth) {
                return 1;
            }
        }
        int third = meldCodes[2];
        if ((third & 0x20000) != 0) {
            int fourth = meldCodes[3];
            if ((0x20000 & fourth) != 0 && third == fourth) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tries all four ways to pick three of the four melds.
     */
    private boolean hasThreeColorChows() {
        if (countChows() < 3) {
            return false;
        }
        if (isThreeColorChow(0, 1, 2)) {
            return true;
        }
        if (isThreeColorChow(0, 1, 3)) {
            return true;
        }
        if (isThreeColorChow(0, 2, 3)) {
            return true;
        }
        if (isThreeColorChow(1, 2, 3)) {
            return true;
        }
        return false;
    }

    /**
     * A deadline of 0 means none is set. It is cleared once reached, so the redraw is requested
     * only once.
     */
    private void checkDeadline() {
        long currentTimeMillis = System.currentTimeMillis();
        long deadline = this.deadline;
        if (currentTimeMillis >= deadline && deadline != 0L) {
            this.deadline = 0L;
            redrawRequested = true;
        }
    }

    // Waits for all keys to be released, then for the next press
    private void waitKeyPress() {
        // Without the first loop, a key still held from an earlier prompt would end the wait at
        // once.
        waitingForKey = true;
        while (readKeys() != 0 || tapped[0]) {
            sleepFor(15L);
        }
        while (readKeys() == 0 && !tapped[0]) {
            sleepFor(15L);
        }
        waitingForKey = false;
    }

    private void drawCentered(String s, int y) {
        drawCenteredText(s, y, true);
    }

    /**
     * Seats 0 and 2 use the wide box and seats 1 and 3 the tall one; any other seat draws nothing.
     */
    private void drawSeatInfo(int seat, boolean highlight) {
        if (seat != 0) {
            if (seat != 1) {
                if (seat != 2) {
                    if (seat == 3) {
                        drawSideSeatInfo(20, 52, 3, highlight);
                    }
                } else {
                    drawFlatSeatInfo(166, 20, 2, highlight);
                }
            } else {
                drawSideSeatInfo(178, 144, 1, highlight);
            }
        } else {
            drawFlatSeatInfo(20, 188, 0, highlight);
        }
    }

    /**
     * Frame count is gameSpeed * 20 - 10 + extra, e.g. speed 2 and extra 0 give 30.
     */
    private void pauseFor(int extra) {
        host.beginPause();
        waitFrames(gameSpeed * 20 - 10 + extra);
        host.endPause();
    }

    // Index of the enabled menu row under the touch point, or -1
    private int menuItemAt(int x, int y) {
        // Answers only in the menu state while a touch is down. The x range includes both edges,
        // and y includes the top but not the bottom.
        if (state == menuScreenState && touchDown[0]) {
            int menuLeft = this.menuLeft;
            if (menuLeft <= x && x <= menuLeft + menuWidth) {
                int menuTop = this.menuTop;
                if (menuTop <= y) {
                    int menuItemCount = this.menuItemCount;
                    int menuRowHeight = this.menuRowHeight;
                    if (y < menuItemCount * menuRowHeight + menuTop) {
                        // With menuTop 82, row height 30 and y 145, the row is 2; a disabled row
                        // gives -1.
                        int row = (y - menuTop) / menuRowHeight;
                        if (menuEnabled[row]) {
                            return row;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Counts 1 each for the round wind and the seat wind, so a tile equal to both counts 2, plus 1
     * for each of three fixed codes. Only the low 12 bits are compared.
     */
    private int yakuhaiCount(int tile) {
        int code = tile & 0xfff;
        int count;
        if (code == roundWindTile) {
            count = 1;
        } else {
            count = 0;
        }
        if (code == seatWindTile) {
            count++;
        }
        return code == 1806 || code == 2063 || code == 2304 ? count + 1 : count;
    }

    private boolean hasThreeColorPungs() {
        if (countPungs() < 3) {
            return false;
        }
        if (isThreeColorPung(0, 1, 2)) {
            return true;
        }
        if (isThreeColorPung(0, 1, 3)) {
            return true;
        }
        if (isThreeColorPung(0, 2, 3)) {
            return true;
        }
        if (isThreeColorPung(1, 2, 3)) {
            return true;
        }
        return false;
    }

    private void updateNotice() {
        // Runs before the noticeDone check, so deadlines are still serviced after the notice
        // closes.
        checkDeadline();
        if (noticeDone) {
            return;
        }
        // The notice hides itself 8000 ms after it was shown.
        if (noticeVisible && System.currentTimeMillis() - noticeShownAt >= 8000L) {
            noticeVisible = false;
            noticeDone = true;
            redrawRequested = true;
        }
        int current = state;
        // Outside states -10399 and 0 the notice is closed without asking for a redraw.
        if (current != -10399 && current != 0) {
            if (noticeVisible) {
                noticeVisible = false;
                noticeDone = true;
            }
        } else {
            if (touchDown[0] && noticeVisible) {
                int pointX = touchX[0];
                int pointY = touchY[0];
                int left = noticeX;
                int right = left + noticeWidth;
                int top = noticeY;
                if (isInRect(left, right, top, top + noticeHeight, pointX, pointY)) {
                    // A tap inside the notice box opens the entry after noticeIndex in
                    // noticeTexts.
                    openLink((new String[]{noticeTexts[noticeIndex + 1]})[0]);
                }
            }
            // Any open dialog, or a menu starting at y 82 or higher up, closes the notice for
            // good.
            if ((state == -10399 || skipNotice) && (dialogOpen || subDialogOpen || menuTop <= 82)) {
                noticeVisible = false;
                noticeDone = true;
                redrawRequested = true;
            }
        }
    }

    private void waitAnyKey() {
        waitingForKey = true;
        // -1 disables the timeout.
        waitKeyWithTimeout(-1);
        refresh();
        waitingForKey = false;
    }

    private void drawCenteredText(String s, int y, boolean flag) {
        // Centers on a 240-pixel width, e.g. a 100-pixel string starts at x 70.
        drawText(s, (240 - textWidth(s)) / 2, y, flag);
    }

    private void drawSideSeatInfo(int x, int y, int seat, boolean highlight) {
        int color = seatColor(seat, highlight);
        int wind = seatWind(seat);
        // East, South, West, North
        String label = wind != 778 ? wind != 1035 ? wind != 1292 ? wind != 1549 ? "" : "\u5317" : "\u897f" : "\u5357" : "\u6771";
        // Tall seat box, 42 by 28; the score is right-aligned at x + 40.
        fillRect(x, y, 42, 28, Color.rgb(0, 0, 0));
        drawColoredText(label, x + 3, y + 2, color);
        // Keeps the last six digits, e.g. 1234567 shows as 234567; Java's remainder keeps a
        // negative score's sign.
        drawRightText("" + scores[seat] % 1000000, x + 40, y + 14, Color.rgb(255, 255, 255));
    }

    // Maps a tile code to its 0..33 kind index
    private int tileIndex(int tile) {
        // Three ranges map to 0..26: 17..25 give 0..8, 33..41 give 9..17 and 49..57 give 18..26.
        // Seven fixed codes give 27..33, and any other code gives 0.
        int code = tile & 0xfff;
        if (code <= 25) {
            code -= 17;
            return code;
        }
        if (code <= 41) {
            code -= 24;
            return code;
        }
        if (code <= 57) {
            return code - 31;
        }
        if (code != 778) {
            if (code != 1035) {
                if (code != 1292) {
                    if (code != 1549) {
                        if (code != 1806) {
                            if (code != 2063) {
                                if (code != 2304) {
                                    return 0;
                                }
                                return 33;
                            }
                            return 32;
                        }
                        return 31;
                    }
                    return 30;
                }
                return 29;
            }
            return 28;
        }
        return 27;
    }

    private int totalYakuhai() {
        return yakuhaiCount(melds[0]) + yakuhaiCount(melds[1]) + yakuhaiCount(melds[2]) + yakuhaiCount(melds[3]);
    }

    // Sequences of one suit starting at 1, 4 and 7
    private boolean isPureStraight(int first, int second, int third) {
        int[] meldCodes = melds;
        int meldA = meldCodes[first];
        if ((meldA & 0x20000) != 0) {
            int meldB = meldCodes[second];
            if ((meldB & 0x20000) != 0) {
                int meldC = meldCodes[third];
                // All three must be sequences of the same suit group.
                if ((meldC & 0x20000) != 0 && (meldA & 0xf0) == (meldB & 0xf0) && (meldB & 0xf0) == (meldC & 0xf0)) {
                    int rankA = meldA & 0xf;
                    int rankB = meldB & 0xf;
                    int rankC = meldC & 0xf;
                    // The six checks cover every order of ranks 1, 4 and 7 across the three melds.
                    if (rankA == 1 && rankB == 4 && rankC == 7) {
                        return true;
                    }
                    if (rankA == 1 && rankB == 7 && rankC == 4) {
                        return true;
                    }
                    if (rankA == 4 && rankB == 1 && rankC == 7) {
                        return true;
                    }
                    if (rankA == 4 && rankB == 7 && rankC == 1) {
                        return true;
                    }
                    if (rankA == 7 && rankB == 1 && rankC == 4) {
                        return true;
                    }
                    if (rankA == 7 && rankB == 4 && rankC == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void onIdle() {}

    // A timeout of -1 waits until a key is pressed
    private void waitKeyWithTimeout(int timeout) {
        waitingForKey = true;
        // The wait polls in 15-unit steps, e.g. a timeout of 3000 allows 200 polls.
        int ticks = timeout / 15;
        setKeyState(0);
        // Waits for bit 2 to be released first, so a held key does not end the wait.
        while ((readKeys() & 2) != 0) {
            waitFrames(15);
        }
        while ((readKeys() & 2) == 0) {
            waitFrames(15);
            if (timeout != -1 && --ticks == 0) {
                break;
            }
        }
        // Input and key and touch states are cleared afterwards, so the ending press is not seen
        // again.
        clearInput();
        setKeyState(0);
        setTouchState(0);
        refresh();
        waitingForKey = false;
    }

    private void drawRightAligned(String s, int x, int y) {
        drawRightAlignedText(s, x, y, true);
    }

    private void drawFlatSeatInfo(int x, int y, int seat, boolean highlight) {
        int color = seatColor(seat, highlight);
        int wind = seatWind(seat);
        // East, South, West, North
        String label = wind != 778 ? wind != 1035 ? wind != 1292 ? wind != 1549 ? "" : "\u5317" : "\u897f" : "\u5357" : "\u6771";
        // Wide seat box, 54 by 16; the score is right-aligned at x + 52.
        fillRect(x, y, 54, 16, Color.rgb(0, 0, 0));
        drawColoredText(label, x + 3, y + 2, color);
        drawRightText("" + scores[seat] % 1000000, x + 52, y + 3, Color.rgb(255, 255, 255));
    }

    private int countFlaggedMelds() {
        int count = 0;
        for (int index = 0; index < 4; index++) {
            int meld = melds[index];
            // A meld counts when it has either bit 0x1000 or bit 0x8000 set.
            if ((meld & 0x1000) != 0 || (meld & 0x8000) != 0) {
                count++;
            }
        }
        return count;
    }

    private int countValueTriplets(int seat) {
        int count;
        // Counts exactly three copies within the first 14 slots, so four copies do not count. A
        // seat wind equal to the round wind is counted twice.
        if (countTile(hands[seat], roundWind(), 14) == 3) {
            count = 1;
        } else {
            count = 0;
        }
        if (countTile(hands[seat], seatWind(seat), 14) == 3) {
            count++;
        }
        if (countTile(hands[seat], 1806, 14) == 3) {
            count++;
        }
        if (countTile(hands[seat], 2063, 14) == 3) {
            count++;
        }
        return countTile(hands[seat], 2304, 14) == 3 ? count + 1 : count;
    }

    // Same number in three different suits
    private boolean isThreeColorChow(int first, int second, int third) {
        int[] meldCodes = melds;
        int meldA = meldCodes[first];
        if ((meldA & 0x20000) != 0) {
            int meldB = meldCodes[second];
            if ((meldB & 0x20000) != 0) {
                int meldC = meldCodes[third];
                // Same rank nibble, with the three suit groups pairwise different.
                if ((meldC & 0x20000) != 0 && (meldA & 0xf) == (meldB & 0xf) && (meldB & 0xf) == (meldC & 0xf)
                        && (meldA & 0xf0) != (meldB & 0xf0) && (meldB & 0xf0) != (meldC & 0xf0) && (meldC & 0xf0) != (meldA & 0xf0)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Chooses the hand plan of a seat and estimates its threat and value
    private void planHand(int seat) {
        targetSuit[seat] = 0;
        threatLevel[seat] = 0;
        this.handValue[seat] = 0;
        aimsTerminals[seat] = false;
        int manzuWeight = 0;
        int pinzuWeight = 0;
        int souzuWeight = 0;
        for (int slot = 0; slot < 13; slot++) {
            int tile = hands[seat][slot];
            if ((0xf000 & tile) != 0) {
                int suit = tile & 0xf0;
                if (suit != 16) {
                    if (suit != 32) {
                        if (suit == 48) {
                            souzuWeight += 3;
                        }
                    } else {
                        pinzuWeight += 3;
                    }
                } else {
                    manzuWeight += 3;
                }
            }
        }
        int limit = 14;
        int fullHandBonus = 2;
        // The suit search runs only when at most one of the three weights is positive and the seat
        // has at least 7 discards.
        if ((manzuWeight <= 0 || pinzuWeight <= 0) && this.discardCounts[seat] >= 7 && (pinzuWeight <= 0 || souzuWeight <= 0) && (souzuWeight <= 0 || manzuWeight <= 0)) {
            int index = 0;
            int honorDiscards = 0;
            int[] counts;
            int count;
            // Scans the first min(discard count, 14) discards and stops after one carrying bit
            // 0x200000; that flagged discard is still counted.
            while (true) {
                counts = this.discardCounts;
                count = counts[seat];
                if (count < 14) {
                    limit = count;
                }
                if (index >= limit) {
                    break;
                }
                int discard = discards[seat][index];
                int discardSuit = discard & 0xf0;
                if (discardSuit != 16) {
                    if (discardSuit != 32) {
                        if (discardSuit != 48) {
                            // Discards outside groups 16, 32 and 48 count toward the penalty only
                            // within the first nine, and the penalty is capped at 5 * 2 = 10.
                            if (index <= 8) {
                                honorDiscards++;
                            }
                        } else {
                            souzuWeight -= 3;
                        }
                    } else {
                        pinzuWeight -= 3;
                    }
                } else {
                    manzuWeight -= 3;
                }
                if ((discard & 0x200000) != 0) {
                    break;
                }
                index++;
                limit = 14;
            }
            int honorPenalty = (honorDiscards >= 5 ? 5 : honorDiscards) * 2;
            int cap = 11;
            // A suit becomes the target when twice its weight, minus the other two weights and the
            // penalty, exceeds twice min(discards, 11), and its weight is at least -6. With 8
            // discards the bar is 16, so four group-16 tiles (weight 12) with no other weight give
            // 24 > 16. Later suits overwrite targetSuit, but every suit that passes adds 3 to the
            // value.
            if (manzuWeight * 2 - pinzuWeight - souzuWeight - honorPenalty > (count >= 11 ? 11 : count) * 2 && manzuWeight >= -6) {
                targetSuit[seat] = 16;
                this.handValue[seat] += 3;
            }
            int pinzuLead = pinzuWeight * 2 - manzuWeight - souzuWeight - honorPenalty;
            int pinzuCount = counts[seat];
            if (pinzuLead > (pinzuCount >= 11 ? 11 : pinzuCount) * 2 && pinzuWeight >= -6) {
                targetSuit[seat] = 32;
                this.handValue[seat] += 3;
            }
            int souzuLead = souzuWeight * 2 - pinzuWeight - manzuWeight - honorPenalty;
            int souzuCount = counts[seat];
            if (souzuLead > (souzuCount < 11 ? souzuCount : cap) * 2 && souzuWeight >= -6) {
                targetSuit[seat] = 48;
                this.handValue[seat] += 3;
            }
        }
        int terminalScore = 0;
        for (int slot = 0; slot < 13; slot++) {
            int tile = hands[seat][slot];
            if ((tile & 0xf000) != 0) {
                // Tiles with bit 0x4000 score by rank 1 or 7 alone; all other tiles use
                // isTerminalOrHonor.
                if ((tile & 0x4000) != 0) {
                    int rank = tile & 0xf;
                    if (rank == 1 || rank == 7) {
                        terminalScore += 3;
                        continue;
                    }
                } else if (isTerminalOrHonor(tile)) {
                    terminalScore += 3;
                    continue;
                }
                terminalScore -= 3;
            }
        }
        // The discard pass runs only when the hand scored zero or less and there are at least 7
        // discards; it also stops after a 0x200000 discard.
        if (terminalScore <= 0 && this.discardCounts[seat] >= 7) {
            int index = 0;
            while (true) {
                int count = this.discardCounts[seat];
                if (count >= 14) {
                    count = 14;
                }
                if (index < count) {
                    if (isTerminalOrHonor(discards[seat][index])) {
                        terminalScore++;
                    } else {
                        terminalScore -= 2;
                    }
                    if ((discards[seat][index] & 0x200000) == 0) {
                        index++;
                        continue;
                    }
                }
                // aimsTerminals is set only when the score falls below minus the discard count;
                // each non-terminal discard takes 2 off.
                if (terminalScore < -this.discardCounts[seat]) {
                    aimsTerminals[seat] = true;
                    this.handValue[seat] += 3;
                }
                break;
            }
        }
        // A riichi seat gets threat 100, while the non-riichi path caps threat at 90, so riichi
        // always ranks above any computed threat.
        if (riichiTurns[seat] > 0) {
            threatLevel[seat] = 100;
            int[] values = this.handValue;
            int value = values[seat] += aiLevel + 1;
            if (ippatsuFlags[seat]) {
                values[seat] = value + 1;
            }
        } else {
            int threat = 0;
            // The first five discards are ignored.
            for (int index = 5; index < this.discardCounts[seat]; index++) {
                int[] seatDiscards = discards[seat];
                int discard = seatDiscards[index];
                if ((discard & 0x400000) != 0) {
                    int previous = seatDiscards[index - 1];
                    // A flagged discard identical to the flagged one before it lowers threat; any
                    // other flagged discard raises it.
                    if (discard == previous && (previous & 0x400000) != 0) {
                        threat -= 7;
                    } else {
                        threat += 5;
                    }
                    int risky = 0;
                    for (int other = 0; other < 4; other++) {
                        if (other != seat) {
                            int tile = discards[seat][index];
                            // Only seats whose bit (0x1000000 shifted left by the seat number) is
                            // set on the discard are tested.
                            if (((0x1000000 & tile) != 0 || other != 0) && ((0x2000000 & tile) != 0 || other != 1)
                                    && ((0x4000000 & tile) != 0 || other != 2) && ((0x8000000 & tile) != 0 || other != 3)) {
                                // Middle ranks cost more than edge ranks. A confirmed winning tile
                                // costs more than a likely wait, and ranks outside 1..9 cost 3
                                // only in the winning-tile case.
                                if (isWinningTileFor(tile, other, discardTurns[seat][index])) {
                                    switch (discards[seat][index] & 0xf) {
                                        case 1:
                                        case 9:
                                            threat -= 5;
                                            break;
                                        case 2:
                                        case 8:
                                            threat -= 8;
                                            break;
                                        case 3:
                                        case 7:
                                            threat -= 10;
                                            break;
                                        case 4:
                                        case 5:
                                        case 6:
                                            threat -= 12;
                                            break;
                                        default:
                                            threat -= 3;
                                            break;
                                    }
                                } else {
                                    if (!isLikelyWaitFor(discards[seat][index], other, discardTurns[seat][index])) {
                                        // This continue moves on to the next seat, so that seat
                                        // neither adds a penalty nor marks the discard as risky.
                                        continue;
                                    }
                                    switch (discards[seat][index] & 0xf) {
                                        case 1:
                                        case 9:
                                            threat -= 3;
                                            break;
                                        case 2:
                                        case 8:
                                            threat -= 6;
                                            break;
                                        case 3:
                                        case 7:
                                            threat -= 8;
                                            break;
                                        case 4:
                                        case 5:
                                        case 6:
                                            threat -= 10;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                risky = 1;
                            }
                        }
                    }
                    // Once any seat matched, the rest of this discard's scoring is skipped, dora
                    // bonus included.
                    if (risky != 0) {
                        continue;
                    }
                    if (targetSuit[seat] == 0 && !aimsTerminals[seat]) {
                        int tile = discards[seat][index];
                        switch (tile & 0xf) {
                            case 1:
                            case 9:
                                threat++;
                                break;
                            case 2:
                            case 8:
                                threat += 4;
                                break;
                            case 3:
                            case 7:
                                threat += 7;
                                break;
                            case 4:
                            case 5:
                            case 6:
                                threat += 8;
                                break;
                            default:
                                if (yakuhaiCount(tile) == 0) {
                                    threat += 3;
                                }
                                break;
                        }
                    }
                    int suit = targetSuit[seat];
                    if (suit > 0 && (discards[seat][index] & 0xf0) == suit) {
                        threat += 16;
                    }
                    if (aimsTerminals[seat] && isTerminalOrHonor(discards[seat][index])) {
                        threat += 8;
                    }
                } else {
                    if (targetSuit[seat] == 0 && !aimsTerminals[seat] && usefulness(discard, seat) > 0) {
                        int rank = discards[seat][index] & 0xf;
                        if (rank != 3) {
                            if (rank == 4 || rank == 5 || rank == 6) {
                                threat += 3;
                            } else if (rank == 7) {
                                threat += 2;
                            }
                        } else {
                            threat += 2;
                        }
                    }
                    int suit = targetSuit[seat];
                    if (suit > 0 && (discards[seat][index] & 0xf0) == suit) {
                        threat += 10;
                    }
                    if (aimsTerminals[seat] && isTerminalOrHonor(discards[seat][index])) {
                        threat += 4;
                    }
                }
                if (isDora(discards[seat][index] & 0xfffff)) {
                    threat += 6;
                }
            }
            // Each tile with a bit in 0xf000 among the first 13 slots adds 8.
            for (int slot = 0; slot < 13; slot++) {
                if ((hands[seat][slot] & 0xf000) != 0) {
                    threat += 8;
                }
            }
            this.handValue[seat] += handCounts[seat] != 14 ? 0 : fullHandBonus;
            threatLevel[seat] = threat >= 90 ? 90 : threat;
        }
        for (int slot = 0; slot < 13; slot++) {
            int tile = hands[seat][slot];
            if ((tile & 0xf000) != 0) {
                if (isDora(tile)) {
                    this.handValue[seat]++;
                }
                // After a tile that scores as yakuhai, the next two slots are skipped, so three
                // adjacent copies count once.
                if (yakuhaiCount(hands[seat][slot]) > 0) {
                    this.handValue[seat] += yakuhaiCount(hands[seat][slot]);
                    slot += 2;
                }
            }
        }
        int suit = targetSuit[seat];
        if (suit > 0) {
            // Checks every code in the target group, e.g. group 32 checks codes 33 to 41.
            for (int tile = suit + 1; tile <= targetSuit[seat] + 9; tile++) {
                if (isDora(tile)) {
                    this.handValue[seat]++;
                }
            }
        }
    }

    private boolean handleTouch(int x, int y, boolean pressed) {
        // Releases are ignored.
        if (!pressed) {
            return false;
        }
        int current = state;
        if (current != -10398) {
            if (current == -10340) {
                calibrating = false;
                int count = calibrationCount;
                // At most 9 calibration points are recorded; further touches are rejected.
                if (count >= 9) {
                    return false;
                }
                int[] point = calibrationPoints[count];
                int offsetX = x - point[0];
                int offsetY = y - point[1];
                Log.i("MyTrace", "andSetTPosTimes = " + calibrationCount + " xzure = " + offsetX + " yzure = " + offsetY);
                // Accepts a touch within 32 pixels of the target on each axis; touching (110, 95)
                // for a point at (100, 100) stores offsets 10 and -5.
                if ((offsetX > 0 ? offsetX : -offsetX) <= 32 && (offsetY > 0 ? offsetY : -offsetY) <= 32) {
                    int[] offsetsX = calibrationOffsetX;
                    int index = calibrationCount;
                    offsetsX[index] = offsetX;
                    calibrationOffsetY[index] = offsetY;
                    calibrationCount = index + 1;
                    calibrationChanged = true;
                    return true;
                }
                return false;
            }
            if (current != 3) {
                return false;
            }
        }
        // In states -10398 and 3, a touch that hits no button outside the menu issues command 1.
        if (buttonAt(x, y) == -1 && state != menuScreenState) {
            handleCommand(1);
            return true;
        }
        return false;
    }

    private void drawRightAlignedText(String s, int x, int y, boolean flag) {
        // x is the right edge of the text.
        drawText(s, x - textWidth(s), y, flag);
    }

    private void drawCursorBar() {
        int index = 0;
        int red = Color.rgb(255, 0, 0);
        // The bar sits at y 205 with 16-pixel columns from x 8, so column 3 starts at x 56.
        drawFrame(8, 205, 224, 3);
        if (isMultiSelect()) {
            for (; index < 4; index++) {
                // Marks up to four columns of the chosen option; -1 ends the list early.
                int column = meldOptions[meldChoice][index];
                if (column == -1) {
                    return;
                }
                fillRect(8 + column * 16, 205, 16, 3, red);
            }
            return;
        }
        fillRect(handCursor * 16 + 8, 205, 16, 3, red);
    }
}
