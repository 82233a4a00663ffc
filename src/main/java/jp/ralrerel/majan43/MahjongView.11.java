package jp.ralrerel.majan43;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class MahjongView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {

    public static GameCanvas painter;
    public static boolean sharedFlag;
    private boolean paused;
    private int connectResult;
    private GameImage buttonAgari;
    private boolean optionFlag;
    private GameImage bgImage;
    private boolean disabled;
    private GameImage buttonKan;
    private int auxCounter;
    private GameImage backgroundImage;
    private int auxIndex;
    private GameImage backImage;
    private boolean stateFlag;
    private GameImage buttonCancel;
    private int frameCounter;
    public int orientation;
    private GameImage buttonNext;
    private int dealerSeat2;
    private GameCanvas drawer;
    public int ruleFlags;
    public int handSize2;
    private String auxText;
    GameState effects;
    public int dayCounter;
    private GameImage backButton;
    private int discardCount2;
    private GameImage bannerSprite;
    private int hanCount;
    private GameImage imageTile;
    private int auxPosition;
    private GameImage imageHand;
    private int cursorX2;
    private GameImage imageBaseRed;
    private GameImage imageYaku;
    private GameImage backgroundImages;
    private GameImage bottomIcon;
    private GameImage imageCursor;
    private GameImage backImage2;
    private boolean canReach;
    private boolean inMenu;
    private boolean canHora;
    private boolean canCallKan;
    private boolean canAgari;
    private boolean canChi;
    private GameImage imageWinPanel;
    private GameImage imageLoseBg;
    private GameImage imageOpponent;
    private GameImage imageDealer;
    private boolean negativeKeyRepeat;
    private GameImage cacheBitmap;
    private boolean highKeyRepeat;
    private GameImage bottomTiles;
    private boolean toggleFlag;
    private boolean isButtonPressed;
    private int auxValue;
    private GameImage imageSky;
    private boolean modeFlag;
    private boolean displayFlag;
    private long lastNegativeKeyTime;
    private int auxCount;
    private boolean requestFlag;
    private GameImage imageLogo;
    private int stepValue;
    private boolean checkFlag;
    private boolean markFlag;
    private long lastHighKeyTime;
    private boolean pendingFlag;
    private int altTimer;
    private boolean dirty5;
    private int counter;
    private GameImage backBitmap;
    private int position;
    private boolean selectFlag;
    private boolean readyFlag;
    private boolean waitFlag;
    private long lastFrameTime2;
    private int tickCount;
    private boolean doneFlag;
    private GameImage backTile;
    private int remainingTiles;
    private boolean extraFlag;
    private long frameStart;
    private GameImage imageSkyNight;
    private boolean flipFlag;
    private String footerText;
    private int limitValue;
    private GameImage chipIcon;
    private int levelIndex;
    private boolean exitRequested;
    private GameImage background;
    private boolean isTileSelected;
    private GameImage dealerIcon;
    private GameImage eventTile;
    private GameImage chiSprite;
    private int[] handTiles5;
    private GameImage downSprite;
    private GameImage alternateSprite;
    private GameImage altTileSprite;
    private int stageValue;
    private GameImage discardSprite;
    private boolean ended2;
    private int calledMask;
    private GameImage dragIcon;
    private int unitSize;
    private int slotValue;
    private GameImage leftPanel;
    private boolean switchFlag;
    private GameImage rightPanel;
    private GameImage adSprite;
    private int currentSeat;
    private GameImage exitButton;
    private boolean canEnter;
    private GameImage cancelButton;
    private boolean active;
    private GameImage imageZ;
    /**
     * Two full-width (U+3000) spaces.
     */
    private String indentText = "　　";
    private String indentText2 = "　　";
    private int[] handTiles4 = new int[4];
    private int scores[] = new int[2];
    private int[][] handTiles;
    private int[] discardRiver;
    private int gameState;
    private int[] valueTable;
    private int[][] handTiles3;
    private int[] handSizes;
    private boolean[] flagTable;
    private int[] meldSizes;
    private int[][] meldTiles;
    private int[][] discardOrder;
    private int[] doraCount;
    private int[] callCounts;
    private boolean[] riichiFlags;
    private int[] countTable;
    private int[] avgX;
    private int[] avgY;
    private StringBuffer textBuffer;
    private StringBuffer textBuffer2;
    private int[] choiceX;
    private int[] choiceY;
    private boolean[] stateTable;
    private int[] buttonX3;
    private int[] buttonY2;
    private int[] buttonW;
    private int[] buttonHeight;
    private int[] buttonId;
    private int[] buttonH;
    private String[] buttonLabels;
    private String[] buttonHints;
    private int[] indexTable;
    private int[] configCopy;
    private long[] expiryTimes;
    private int[] workTable;


    // Rewrites key codes that repeat within a short interval.
    private int filterKeyInput(int i) {
        long now;
        if (!inMenu && !Majan43.skipKeyFilter) {
            now = System.currentTimeMillis();
            // Within 1200 ms of frameStart the code passes through unchanged, and neither repeat
            // timestamp nor flag is updated.
            if (now - frameStart < 1200L) return i;
            // Captured before either flag is updated, so a streak in one range can trigger the
            // rewrite in the other range on the same call.
            boolean repeating = negativeKeyRepeat || highKeyRepeat;
            if (now - lastNegativeKeyTime < 600L) {
                if (repeating && i >= 0 && i < 20) {
                    i = -8;
                }
                // Taken from the code after the rewrite, so a rewritten -8 keeps the streak alive
                // for the next call within 600 ms.
                negativeKeyRepeat = (-128 <= i && i < 0);
            } else {
                negativeKeyRepeat = false;
            }
            // Updated on every filtered call, so the 600 ms gap is measured between consecutive
            // calls, not between codes of the same range.
            lastNegativeKeyTime = now;
            if (now - lastHighKeyTime < 600L) {
                // 248 lies inside 240..287, so a rewritten code keeps highKeyRepeat set on the
                // next line.
                if (repeating && 220 <= i && i < 240) {
                    i = 248;
                }
                highKeyRepeat = (240 <= i && i < 288);
            } else {
                highKeyRepeat = false;
            }
            lastHighKeyTime = now;
            // Any code in 24..215 restarts the 1200 ms window and suspends filtering. frameStart
            // is shared with filterKeyInputAlt, so this also suspends the menu filter.
            if (24 <= i && i < 216) {
                frameStart = now;
            }
        }
        return i;
    }

    private boolean canBeSelected(int a, int b, int c) {
        if (callCounts[b] == 0) {
            return false;
        }
        int i;
        int lastType = -1;
        for (i = 0; i < meldSizes[b]; i++) {
            // lastType stays -1 when no meld entry has bit 0x200000. Otherwise it comes from the
            // last such entry.
            if ((meldTiles[b][i] & 0x200000) != 0) {
                lastType = discardOrder[b][i];
            }
        }
        return countBlockingTiles(a, b, c, lastType) > 0;
    }

    /**
     * Fields are read in a fixed order and count that the stored file must match. Any exception is
     * swallowed: fields read before it keep their new values, later ones keep their old ones. The
     * normalising below runs in every case.
     */
    private void loadConfig() {
        try {
            DataInputStream dis = FileStore.openInput("config", 0);

            orientation = dis.readInt();

            ruleFlags = dis.readInt();

            handSize2 = dis.readInt();

            dayCounter = dis.readInt();

            discardCount2 = dis.readInt();

            hanCount = dis.readInt();

            for (int i = 0; i < 3; i++) {
                avgX[i] = dis.readInt();
                avgY[i] = dis.readInt();
            }
            String kishu = dis.readUTF();

            for (int i = 0; i < 15; i++) {
                expiryTimes[i] = dis.readLong();
            }

            for (int i = 0; i < 50; i++) {
                configCopy[i] = dis.readInt();
            }

            dis.close();

            Log.i("MyTrace", "andConfigOrient = " + orientation + " kishu = " + kishu + " getConfigKishu() = " + getDeviceName());
            // On API 23 and above, a stored device name that is non-blank and differs from the
            // current one resets orientation and all offsets to 0.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!kishu.equals("") && !kishu.equals(getDeviceName())) {
                    Log.i("MyTrace", "Init Config!");
                    orientation = 0;
                    for (int i = 0; i < 3; i++) {
                        avgX[i] = 0;
                        avgY[i] = 0;
                    }
                }
            }

        } catch (Exception e) {
        }

        // Runs before the range clamp. 3, 4 and 5 fold into 2, and 7 folds into 6, each also
        // setting a ruleFlags bit. Values above 8 are only clamped.
        switch (orientation) {
            case 3:
                ruleFlags |= 128;
                orientation = 2;
                break;
            case 4:
                ruleFlags |= 512;
                orientation = 2;
                break;
            case 5:
                ruleFlags |= 256;
                orientation = 2;
                break;
            case 7:
                ruleFlags |= 128;
                orientation = 6;
                break;
        }


        if (orientation >= 8) {
            orientation = 8;
        }
        if (orientation <= 0) {
            orientation = 0;
        }


        // handSize2 ends as 0 or 1.
        if (handSize2 >= 1) {
            handSize2 = 1;
        }
        if (handSize2 <= 0) {
            handSize2 = 0;
        }

        // An offset whose magnitude exceeds 16 is reset to 0. Example: -17 becomes 0, and -16 is
        // kept.
        for (int k = 0; k < 3; k++) {
            int inF = avgX[k];
            if (inF <= 0) {
                inF = -inF;
            }
            if (inF > 16) {
                avgX[k] = 0;
            }
            inF = avgY[k];
            if (inF <= 0) {
                inF = -inF;
            }
            if (inF > 16) {
                avgY[k] = 0;
            }
        }

    }

    private void markDangerTiles() {
        if (disabled) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            int h = handTiles4[i];
            // Only entries with neither 0x20000 nor any 0xF000 bit are candidates. The 8192 mark
            // is itself a 0xF000 bit, so a marked entry is never picked again.
            if ((131072 & h) == 0) {
                if ((61440 & h) == 0) {
                    // Only the first candidate matching dealerSeat2 is handled. The method returns
                    // whether or not it was marked.
                    if (dealerSeat2 == (h & 65535)) {
                        if ((dealerSeat2 & 0xf00) != 0) {
                            handTiles4[i] = (h | 8192);
                            return;
                        }
                        // Without 0xF00 bits on dealerSeat2, the mark is withheld when any 0x20000
                        // entry has low bits equal to dealerSeat2, dealerSeat2 - 1 or dealerSeat2
                        // - 2.
                        for (int j = 0; j < 4; j++) {
                            int h2 = handTiles4[j];
                            if ((131072 & h2) != 0 &&
                                    (dealerSeat2 == (h2 & 65535) || dealerSeat2 == (h2 & 65535) + 1 || dealerSeat2 == (h2 & 65535) + 2)) {
                                return;
                            }
                        }
                        handTiles4[i] = handTiles4[i] | 8192;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Appends at altTimer, so every button array needs room past altTimer. The id is stored and
     * drawn with an offset of 7.
     */
    private void addLogEntry(int x, int y, int w, int h, int id, String label, String hint) {
        id += 7;
        this.buttonX3[altTimer] = x;
        buttonY2[altTimer] = y;
        buttonLabels[altTimer] = label;
        buttonHints[altTimer] = hint;
        buttonW[altTimer] = w;
        buttonH[altTimer] = painter.getFontHeight();
        buttonHeight[altTimer] = h;
        buttonId[altTimer] = id;
        altTimer++;


        // Highlighted when the entry under choiceX[0], choiceY[0] has the same offset id.
        drawEntryById(id, findTileAt(choiceX[0], choiceY[0], false) == id);
    }

    private void removeTile(int h, int s, int idx) {
        // Predecrements, so unitSize must be at least 1. The freed slot gets 8388608.
        handTiles4[--unitSize] = 8388608;
        // Java masks shift counts to 5 bits, so an index of 32 or more clears bit index % 32.
        calledMask &= ~(1 << h) & ~(1 << s) & ~(1 << idx);
    }

    private void drawReward() {
        if (dirty5) {
            Log.i("MyTrace", "drawGetReward!");


            // Cleared before drawing, so the reward text is drawn once per setting of dirty5.
            dirty5 = false;
            canCallKan = true;


            // Brackets the font size change so it does not leak into later drawing.
            painter.saveState();


            painter.setFontSize(12);


            drawMultilineCentered(footerText);
            painter.restoreState();
            // In state -4 the queue is left unflushed.
            if (gameState != -4) {
                flushDrawQueue();
            }
        }
    }

    private void drawLabel(String text, int a, int b, int z) {
        drawer.setColor(z);
        drawMultiline(text, a, b);
    }

    /**
     * Appends codes to a from idx and returns the new end. The caller must leave room for up to
     * six more entries. Reads all 14 entries of handTiles5.
     */
    private int addAvailableYaku(int[] a, int idx) {

        boolean isSushi, isAllRoad, isHonroto;


        isSushi = isAllRoad = isHonroto = true;
        for (int i = 0; i < 14; i++) {
            if ((handTiles5[i] & 0xf) != 1 && (handTiles5[i] & 0xf) != 9) {
                isSushi = false;
            }
            if ((handTiles5[i] & 0xf00) == 0) {
                isHonroto = false;
            }
            switch (handTiles5[i] & 0xfff) {
                case 50:
                case 51:
                case 52:
                case 54:
                case 56:
                case 2063:
                    break;
                default:
                    isAllRoad = false;
            }
        }


        if (isAllRoad) {
            a[idx++] = 2570;
        }
        if (isSushi) {
            a[idx++] = 2572;
        }
        if (isHonroto) {
            a[idx++] = 2571;
        }


        // Example: frameCounter 778 gives a threshold of 69, and 1292 gives 67. Integer division
        // truncates toward zero, so values from 522 to 1034 all give 69. When this returns early,
        // none of the last three codes is added.
        if (canChi || remainingTiles < 69 - (frameCounter - 778) / 257) {
            return idx;
        }
        // Exactly one of the next three codes is appended.
        if (paused) {
            a[idx++] = 10768;
        }
        if (!paused && !disabled) {
            a[idx++] = 10766;
        }
        if (!paused && disabled) {
            a[idx++] = 10767;
        }
        return idx;
    }

    private int filterKeyInputAlt(int i) {
        long now;
        // Acts only when inMenu, the reverse of filterKeyInput, so at most one of the two filters
        // rewrites a given code. Only the 220..239 rewrite applies here, and the streak range ends
        // at 263 inclusive.
        if (inMenu && !Majan43.skipKeyFilter) {
            now = System.currentTimeMillis();
            if (now - frameStart < 1200L) return i;
            if (now - lastFrameTime2 < 600L) {
                if (isButtonPressed && 220 <= i && i < 240) {
                    i = 248;
                }
                isButtonPressed = (240 <= i && i <= 263);
            } else {
                isButtonPressed = false;
            }
            lastFrameTime2 = now;
            if (24 <= i && i < 216) {
                frameStart = now;
            }
        }
        return i;
    }

    private boolean isInRect(int a, int b, int c, int d, int x, int y) {
        // Bounds are inclusive. a..b is the x range and c..d the y range.
        return a <= x && x <= b && c <= y && y <= d;
    }

    /**
     * Any failure abandons the remaining loads, leaving later images and effects at their previous
     * values. markRevealed(0) runs either way.
     */
    private void loadImages() {
        try {
            GifDecoder gifDecoder = ImageLoader.load("HaiAll.gif");
            gifDecoder.decode();
            bottomIcon = gifDecoder.getImage();


            GifDecoder gifDecoder2 = ImageLoader.load("HaiAllS.gif");
            gifDecoder2.decode();
            imageCursor = gifDecoder2.getImage();


            GifDecoder gifDecoder3 = ImageLoader.load("HaiPut.gif");
            gifDecoder3.decode();
            cacheBitmap = gifDecoder3.getImage();


            GifDecoder gifDecoder4 = ImageLoader.load("HaiPutNS.gif");
            gifDecoder4.decode();
            imageLogo = gifDecoder4.getImage();


            GifDecoder gifDecoder5 = ImageLoader.load("HaiPutS.gif");
            gifDecoder5.decode();
            bottomTiles = gifDecoder5.getImage();


            GifDecoder gifDecoder6 = ImageLoader.load("HaiPutUS.gif");
            gifDecoder6.decode();
            imageSky = gifDecoder6.getImage();


            GifDecoder gifDecoder7 = ImageLoader.load("HaiTemochi.gif");
            gifDecoder7.decode();
            backImage2 = gifDecoder7.getImage();


            GifDecoder gifDecoder8 = ImageLoader.load("HaiTemochiLS.gif");
            gifDecoder8.decode();
            imageOpponent = gifDecoder8.getImage();


            GifDecoder gifDecoder9 = ImageLoader.load("HaiTemochiRS.gif");
            gifDecoder9.decode();
            imageDealer = gifDecoder9.getImage();


            GifDecoder gifDecoder10 = ImageLoader.load("HaiTemochiTS.gif");
            gifDecoder10.decode();
            imageLoseBg = gifDecoder10.getImage();


            GifDecoder gifDecoder11 = ImageLoader.load("HaiTemochiU.gif");
            gifDecoder11.decode();
            imageWinPanel = gifDecoder11.getImage();


            GifDecoder gifDecoder12 = ImageLoader.load("HaiTurnNS.gif");
            gifDecoder12.decode();
            backTile = gifDecoder12.getImage();


            GifDecoder gifDecoder13 = ImageLoader.load("HaiTurnS.gif");
            gifDecoder13.decode();
            backBitmap = gifDecoder13.getImage();


            GifDecoder gifDecoder14 = ImageLoader.load("Majans.gif");
            gifDecoder14.decode();
            backButton = gifDecoder14.getImage();


            GifDecoder gifDecoder15 = ImageLoader.load("Persons.gif");
            gifDecoder15.decode();
            imageSkyNight = gifDecoder15.getImage();


            GifDecoder gifDecoder16 = ImageLoader.load("String.gif");
            gifDecoder16.decode();
            chipIcon = gifDecoder16.getImage();


            GifDecoder gifDecoder17 = ImageLoader.load("Title.gif");
            gifDecoder17.decode();
            bannerSprite = gifDecoder17.getImage();


            GifDecoder gifDecoder18 = ImageLoader.load("RightArrow.gif");
            gifDecoder18.decode();
            backgroundImages = gifDecoder18.getImage();


            GifDecoder gifDecoder19 = ImageLoader.load("BaseG.gif");
            gifDecoder19.decode();
            imageTile = gifDecoder19.getImage();

            GifDecoder gifDecoder20 = ImageLoader.load("BaseB.gif");
            gifDecoder20.decode();
            imageHand = gifDecoder20.getImage();

            GifDecoder gifDecoder21 = ImageLoader.load("BaseR.gif");
            gifDecoder21.decode();
            imageBaseRed = gifDecoder21.getImage();


            GifDecoder gifDecoder22 = ImageLoader.load("BaseH.gif");
            gifDecoder22.decode();
            imageYaku = gifDecoder22.getImage();

            MldFile mldFile = ImageLoader.loadMld("Main.mld");
            mldFile.parse();


            effects = GameState.getInstance();


            effects.load(mldFile);
            effects.setLoop(true);
            playEffect(true);
        } catch (Exception exception) {
        }

        markRevealed(0);
    }

    private void resetRound3() {
        sortTiles(handTiles3[0]);
        // 16777216 is 1 << 24, so this lowers the count held in bits 24 and up.
        doraCount[0] = (doraCount[0] - 16777216);
        int handSize = this.handSizes[0];
        this.handSizes[0] = (handSize - 3);
        // Taken from the old size, so levelIndex equals the new size minus 1. Example: 14 becomes
        // 11, with levelIndex 10.
        levelIndex = handSize - 4;
        this.riichiFlags[1] = false;
        this.riichiFlags[2] = false;
        this.riichiFlags[3] = false;
        canHora = true;
        canChi = true;
        canReach = true;
        canAgari = true;
        gameState = 105;
    }

    private void addLogEntryBlank(int x, int y, int w, int h, int id, String label) {
        id += 7;
        this.buttonX3[altTimer] = x;
        buttonY2[altTimer] = y;
        buttonLabels[altTimer] = label;
        buttonHints[altTimer] = null;
        buttonW[altTimer] = w;
        buttonH[altTimer] = painter.getFontHeight();
        buttonHeight[altTimer] = h;
        buttonId[altTimer] = id;
        altTimer++;


        drawEntryById(id, findTileAt(choiceX[0], choiceY[0], false) == id);
    }

    /**
     * Writes b zero bytes to the file named by the decimal form of a. A b of 0 or less writes
     * nothing, and failures are swallowed.
     */
    private void clearStorageFile(int a, int b, int c) {
        try {
            DataOutputStream dos = FileStore.openOutput(a + "", c);
            while (b-- > 0) {
                dos.writeByte(0);
            }
            dos.close();
            FileStore.flush();
        } catch (Exception e) {
        }
    }

    private void drawHand(int type, int[] tiles) {
        if (type == 0) {
            int[] drawTiles = new int[14];
            copyTiles(tiles, drawTiles);
            if (ended2) {
                // Overwrites the slot at handSize - 1 of the copy with 268435456 (1 << 28) before
                // sorting. handSize must be 1..14, and the caller's array is untouched.
                drawTiles[handSizes[currentSeat] - 1] = 268435456;
            } else {
                drawTiles[handSizes[0] - 1] = 268435456;
            }
            sortTiles(drawTiles);
            drawTileRow(drawTiles, 18, 207, 5, 13);
        } else {
            drawPanel(8, 208, 238, 28);
            if (type == 2) {
                drawTileRow(tiles, 8, 211, 5, 14);
            } else {
                drawTileRow(tiles, 8, 208, 0, 14);
            }
        }
    }

    private void drawLabelCentered(String text, int a, int b, int z, int z2) {
        drawer.setColor(z2);
        // The background covers one font height, so only the first line of multi-line text gets a
        // fill.
        drawer.fillRect(a, b, measureTextWidth(text), drawer.getFontHeight());
        drawer.setColor(z);
        drawMultiline(text, a, b);
    }

    private int checkNineGates() {


        if ((this.handTiles5[0] & 0xf00) != 0 || !active) {
            return 0;
        }
        for (int i = 0; i < 4; i++) {
            if ((handTiles4[i] & 0x1000) != 0) {
                return 0;
            }
        }


        // Every tile must share these bits with the first one; handTiles5 is read as already
        // sorted.
        int type = this.handTiles5[0] & 0xf0;


        int pair = 8388608;


        int phase = 0;

        boolean ok = false;
        for (int j = 0; j < 14; j++) {

            int t = handTiles5[j];
            if ((t & 0xf0) != type) {
                return 0;
            }
            // Only indices 2..10 are checked for the extra copy, so the three 1s and three 9s at
            // the ends are never taken as it. A second duplicate returns 0. The extra copy is
            // skipped and the phase walk reads the next copy. Example: 1,1,1,2,3,4,5,5,6,7,8,9,9,9
            // stores 5 and walks thirteen tiles through phases 0..12.
            if (2 <= j && j <= 10 && t == handTiles5[j + 1]) {
                if (pair != 8388608) {
                    return 0;
                }
                pair = t;
                j++;
            }
            t = handTiles5[j] & 0xf;

            switch (phase) {
                case 0:
                case 1:
                case 2:
                    ok = (t == 1);
                    break;
                case 3:
                    ok = (t == 2);
                    break;
                case 4:
                    ok = (t == 3);
                    break;
                case 5:
                    ok = (t == 4);
                    break;
                case 6:
                    ok = (t == 5);
                    break;
                case 7:
                    ok = (t == 6);
                    break;
                case 8:
                    ok = (t == 7);
                    break;
                case 9:
                    ok = (t == 8);
                    break;
                case 10:
                case 11:
                case 12:
                    ok = (t == 9);
                    break;
            }
            if (!ok) {
                return 0;
            }
            phase++;
        }
        // 2 when the extra tile equals dealerSeat2, otherwise 1. 0 means no match.
        return (pair == dealerSeat2) ? 2 : 1;
    }

    private String getTableKey() {
        String key;
        key = Majan43.userKey;
        if (key == null) key = "62bw245v46";

        // Sixteen replaceAll2 passes, each applied to the result of the previous one. The fallback
        // literal is used when userKey is null.
        key =
                replaceAll2(replaceAll2(replaceAll2(replaceAll2(
                replaceAll2(replaceAll2(replaceAll2(replaceAll2(
                replaceAll2(replaceAll2(replaceAll2(replaceAll2(
                replaceAll2(replaceAll2(replaceAll2(replaceAll2(key, "1", "4"), "3", "0"), "5", "2"), "7", "8"), "9", "6"), "a", "z"), "c", "u"), "e", "f"), "g", "k"), "j", "b"), "l", "d"), "o", "r"), "q", "h"), "t", "i"), "v", "m"), "w", "n");


        return key;
    }

    /**
     * Nothing here is caught, so any exception from a load reaches the caller and the three flags
     * at the end stay unchanged.
     */
    private void loadAndroidImages() {
        GifDecoder gifDecoder = ImageLoader.load("AndBase.png");
        gifDecoder.decode();
        background = gifDecoder.getImage();


        GifDecoder gifDecoder2 = ImageLoader.load("AndUp.png");
        gifDecoder2.decode();
        dealerIcon = gifDecoder2.getImage();


        GifDecoder gifDecoder3 = ImageLoader.load("AndDown.png");
        gifDecoder3.decode();
        eventTile = gifDecoder3.getImage();


        GifDecoder gifDecoder4 = ImageLoader.load("AndLeft.png");
        gifDecoder4.decode();
        chiSprite = gifDecoder4.getImage();


        GifDecoder gifDecoder5 = ImageLoader.load("AndRight.png");
        gifDecoder5.decode();
        downSprite = gifDecoder5.getImage();


        GifDecoder gifDecoder6 = ImageLoader.load("AndType21.png");
        gifDecoder6.decode();
        backImage = gifDecoder6.getImage();


        GifDecoder gifDecoder7 = ImageLoader.load("AndType22.png");
        gifDecoder7.decode();
        buttonCancel = gifDecoder7.getImage();


        GifDecoder gifDecoder8 = ImageLoader.load("AndType23.png");
        gifDecoder8.decode();
        buttonNext = gifDecoder8.getImage();


        GifDecoder gifDecoder9 = ImageLoader.load("AndLabel2.png");
        gifDecoder9.decode();
        alternateSprite = gifDecoder9.getImage();


        GifDecoder gifDecoder10 = ImageLoader.load("AndLabel3.png");
        gifDecoder10.decode();
        altTileSprite = gifDecoder10.getImage();


        GifDecoder gifDecoder11 = ImageLoader.load("AndLabel4.png");
        gifDecoder11.decode();
        discardSprite = gifDecoder11.getImage();


        GifDecoder gifDecoder12 = ImageLoader.load("AndEnter.png");
        gifDecoder12.decode();
        dragIcon = gifDecoder12.getImage();


        GifDecoder gifDecoder13 = ImageLoader.load("AndYBase1.png");
        gifDecoder13.decode();
        leftPanel = gifDecoder13.getImage();


        GifDecoder gifDecoder14 = ImageLoader.load("AndYBase2.png");
        gifDecoder14.decode();
        rightPanel = gifDecoder14.getImage();


        GifDecoder gifDecoder15 = ImageLoader.load("AndYUp.png");
        gifDecoder15.decode();
        adSprite = gifDecoder15.getImage();


        GifDecoder gifDecoder16 = ImageLoader.load("AndYDown.png");
        gifDecoder16.decode();
        exitButton = gifDecoder16.getImage();


        GifDecoder gifDecoder17 = ImageLoader.load("AndYLeft.png");
        gifDecoder17.decode();
        cancelButton = gifDecoder17.getImage();


        GifDecoder gifDecoder18 = ImageLoader.load("AndYRight.png");
        gifDecoder18.decode();
        imageZ = gifDecoder18.getImage();


        GifDecoder gifDecoder19 = ImageLoader.load("AndYEnter.png");
        gifDecoder19.decode();
        bgImage = gifDecoder19.getImage();


        GifDecoder gifDecoder20 = ImageLoader.load("AndYLabel2.png");
        gifDecoder20.decode();
        buttonAgari = gifDecoder20.getImage();


        GifDecoder gifDecoder21 = ImageLoader.load("AndMGames.png");
        gifDecoder21.decode();
        buttonKan = gifDecoder21.getImage();


        GifDecoder gifDecoder22 = ImageLoader.load("AndYMini.png");
        gifDecoder22.decode();
        backgroundImage = gifDecoder22.getImage();


        flipFlag = true;
        exitRequested = true;
        isTileSelected = false;
    }

    private void onIdle() {
    }

    private int checkBackKey(int keyCode) {
        if (gameState == 10) {
            // 4 is KeyEvent.KEYCODE_BACK. It is handled only in state 10, and -1 means not
            // handled.
            if (keyCode == 4) {
                return 1;
            }
        }
        return -1;
    }

    private void resetTileSelection() {
        // -1 remains when fetchRanking returns false. 1 also records the tile and saves, while 0
        // comes from the -1 query.
        connectResult = -1;
        resetSlot(0);
        if (canEnter) {

            if (fetchRanking(handTiles[cursorX2][0], cursorX2)) {

                discardRiver[cursorX2] = handTiles[cursorX2][0];
                saveGame();
                connectResult = 1;
            }
        } else if (fetchRanking(-1, cursorX2)) {

            connectResult = 0;
        }
        resetSlot(0);
        markRevealed(0);
    }

}
