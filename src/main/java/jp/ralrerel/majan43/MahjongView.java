package jp.ralrerel.majan43;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;
import java.util.Random;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static GameCanvas painter;
    public static boolean sharedFlag;
    private boolean flag01;
    private int value01;
    private int value02;
    private boolean flag02;
    private GameImage image01;
    private boolean flag03;
    private boolean flag04;
    private int value03;
    private int value04;
    private int value05;
    private boolean flag05;
    private GameImage image02;
    private boolean flag06;
    private boolean flag07;
    private boolean flag08;
    private int value06;
    private int value07;
    private Random random;
    private boolean flag09;
    private GameImage image03;
    private boolean flag10;
    private int value08;
    private boolean flag11;
    private int value09;
    private int value10;
    private float scale01;
    private GameImage image04;
    private boolean flag12;
    private int value11;
    private int runLimit;
    private boolean flag13;
    private int value12;
    private float scale02;
    private GameImage image05;
    private boolean flag14;
    private int value13;
    private int value14;
    private String text01;
    private long time01;
    private boolean flag15;
    private GameImage image06;
    private int value15;
    private volatile boolean stopRequested;
    public int value16;
    private GameImage image07;
    private int value17;
    private boolean flag16;
    private int value18;
    private GameCanvas graphics;
    public int value19;
    private int value20;
    private int value21;
    private boolean flag17;
    private int value22;
    private byte code01;
    private GameImage image08;
    public int displayOptions;
    private String text02;
    private boolean flag18;
    private int value23;
    private byte code02;
    private Majan43 activity;
    public int value24;
    private String text03;
    private boolean flag19;
    private boolean flag20;
    private byte code03;
    private int value25;
    private GameImage image09;
    private boolean flag21;
    private boolean flag22;
    private byte code04;
    private int value26;
    private int value27;
    private boolean flag23;
    private volatile boolean flag24;
    private boolean flag25;
    GameSupport support;
    private boolean flag26;
    private int value28;
    private int value29;
    public int value30;
    private boolean flag27;
    private boolean flag28;
    private int value31;
    private GameImage image10;
    private boolean flag29;
    private int value32;
    private int value33;
    private int value34;
    private int value35;
    private GameImage titleImage;
    private boolean flag30;
    private int value36;
    private int value37;
    private int value38;
    private GameImage image11;
    private int value39;
    private int currentMoney;
    private int value40;
    private int value41;
    private GameImage image12;
    private int value42;
    private int highestMoney;
    private int value43;
    private boolean flag31;
    private GameImage image13;
    private int value44;
    private int value45;
    private int value46;
    private int value47;
    private GameImage image14;
    private int value48;
    private boolean flag32;
    private int value49;
    private GameImage image15;
    private int value50;
    private float scale03;
    private boolean flag33;
    private int value51;
    private int value52;
    private GameImage image16;
    private int value53;
    private boolean flag34;
    private float scale04;
    private boolean flag35;
    private int value54;
    private int featureValue;
    private int value55;
    private GameImage image17;
    private boolean flag36;
    private boolean flag37;
    private float scale05;
    private boolean clockAlwaysShown;
    private int value56;
    private int value57;
    private boolean flag38;
    private GameImage image18;
    private boolean flag39;
    private boolean clockSuppressed;
    private boolean flag40;
    private int value58;
    private boolean flag41;
    private boolean flag42;
    private boolean setupFlag;
    private boolean flag43;
    private boolean flag44;
    private boolean flag45;
    private boolean flag46;
    private NoEmojiEditText nameInput;
    private boolean flag47;
    private boolean flag48;
    private boolean flag49;
    private boolean flag50;
    private GameImage image19;
    private String text04;
    private boolean flag51;
    private boolean flag52;
    private boolean flag53;
    private long time02;
    private int value59;
    private int value60;
    private GameImage image20;
    private boolean flag54;
    private boolean flag55;
    private boolean flag56;
    private boolean flag57;
    private int value61;
    private boolean flag58;
    private GameImage image21;
    /**
     * Set after a kan replacement draw and cleared when the next command runs.
     */
    private boolean kanJustMade;
    private boolean flag59;
    private boolean flag60;
    private boolean flag61;
    private int value62;
    private GameImage image22;
    private boolean callsBlocked;
    private boolean flag62;
    private boolean flag63;
    private boolean flag64;
    private int value63;
    private boolean flag65;
    private GameImage image23;
    private boolean flag66;
    private boolean flag67;
    private boolean flag68;
    private boolean flag69;
    private int value64;
    private GameImage image24;
    private boolean flag70;
    private boolean flag71;
    private boolean flag72;
    private boolean flag73;
    private int value65;
    public int value66;
    private boolean flag74;
    private GameImage image25;
    private boolean flag75;
    private long time03;
    private boolean flag76;
    private int value67;
    private GameImage image26;
    private boolean flag77;
    private boolean flag78;
    private long time04;
    private int value68;
    private boolean flag79;
    private GameImage image27;
    private int kanCount;
    private boolean tenpaiOnDiscard;
    private boolean flag80;
    private boolean flag81;
    private long time05;
    private int value69;
    private boolean flag82;
    private int value70;
    private GameImage image28;
    /**
     * Kan replacement tiles taken so far; the next one is wall[9 - deadWallIndex].
     */
    private int deadWallIndex;
    private boolean flag83;
    private boolean flag84;
    private boolean flag85;
    private long time06;
    private int value71;
    private boolean flag86;
    private int value72;
    private GameImage image29;
    /**
     * Lowered by each kan replacement. At 0 or below, calls are not offered, and in turn state 2 a
     * passed discard ends in exhaustiveDraw.
     */
    private int remainingTiles;
    private boolean flag87;
    private boolean flag88;
    private boolean flag89;
    private long time07;
    private String text05;
    private int value73;
    private GameImage image30;
    private int value74;
    private boolean flag90;
    private boolean flag91;
    private boolean flag92;
    private String text06;
    private int value75;
    private GameImage image31;
    private int value76;
    private byte code05;
    private boolean flag93;
    private boolean flag94;
    private GameImage image32;
    private boolean flag95;
    private int value77;
    private boolean flag96;
    private boolean flag97;
    private boolean flag98;
    private GameImage image33;
    private boolean flag99;
    private int value78;
    private int value79;
    private int value80;
    private boolean flag100;
    private GameImage image34;
    private int value81;
    private int value82;
    private boolean flag101;
    private GameImage image35;
    private int[] table01;
    private int value83;
    private int value84;
    private int value85;
    private boolean flag102;
    private GameImage image36;
    private int value86;
    private int value87;
    private int waitCount;
    private int value88;
    private int value89;
    private boolean flag103;
    private GameImage image37;
    private int value90;
    /**
     * 1 to 7 while a command is being chosen, and 0 once one has run, with lastCommand keeping the
     * one that ran.
     */
    private int selectedCommand;
    private int value91;
    private int value92;
    private boolean flag104;
    private GameImage image38;
    private boolean flag105;
    private int value93;
    private int value94;
    private int lastCommand;
    private int value95;
    private String text07;
    private boolean flag106;
    private GameImage image39;
    private int value96;
    private boolean flag107;
    private int value97;
    private int value98;
    private int titleCursor;
    private long time08;
    private boolean flag108;
    private GameImage image40;
    private boolean flag109;
    private boolean flag110;
    private int value99;
    private int value100;
    private int candidateCount;
    private int value101;
    private long time09;
    private boolean flag111;
    private GameImage image41;
    private boolean flag112;
    private int value102;
    private int value103;
    /**
     * Index into callCandidates. The cycling actions keep it between 0 and candidateCount - 1, and
     * it is reset whenever the command changes.
     */
    private int candidateIndex;
    private int value104;
    private boolean flag113;
    private GameImage image42;
    private int value105;
    private int value106;
    private int value107;
    private int currentPlayer;
    private int value108;
    private GameImage image43;
    private long time10;
    private int value109;
    private boolean flag114;
    private int callType;
    private GameImage image44;
    private long time11;
    private int value110;
    private boolean flag115;
    private int discardingPlayer;
    private int value111;
    private GameImage image45;
    private boolean flag116;
    private int value112;
    private boolean flag117;
    private boolean flag118;
    private int value113;
    private int value114;
    private boolean flag119;
    private GameImage image46;
    private long time12;
    private int value115;
    private String text08 = "\u3000\u3000";
    private String text09 = "\u3000\u3000";
    private int[] table02 = new int[4];
    private int[] table03 = new int[6];
    private int[] table04 = new int[14];
    private int[] table05 = new int[14];
    private int[] table06 = new int[2];
    private int[][] grid01;
    private int[] table07;
    private int gameState;
    private int[] wall;
    private int[][] hands;
    private int[] table08;
    private int[] table09;
    private int[] waitTiles;
    private int[] waitTileCounts;
    private int[] handSizes;
    private int[] table10;
    private int[] table11;
    private int[] table12;
    private boolean[] flags01;
    private int[] discardCounts;
    private int[][] discards;
    private int[][] discardTurns;
    private int[][] callCandidates;
    private int[] seatFlags;
    private int[] playerStates;
    private String[] labels01;
    private int[] statistics;
    final String[] labels02;
    final String[] labels03;
    private boolean[] flags02;
    private boolean[] riichiDeclared;
    private int[] table13;
    private int[] table14;
    final String[] titleMenu;
    final String[] labels04;
    final String[] labels05;
    final String[] labels06;
    final String[] labels07;
    private int value116;
    private Thread gameThread;
    private boolean[] flags03;
    private boolean[] flags04;
    private int[] table15;
    private int[] table16;
    private int value117;
    private boolean[] flags05;
    private boolean[] flags06;
    private long[] times01;
    private int[] table17;
    private int[] table18;
    private boolean flag120;
    private StringBuffer buffer01;
    private StringBuffer buffer02;
    private String text10;
    private int lastClockMinute;
    private boolean[] featureEnabled;
    private boolean[] flags07;
    private boolean[] flags08;
    private boolean[] flags09;
    private int[] table19;
    private int[] table20;
    private int[] table21;
    private int[] table22;
    private int[] table23;
    private int[] table24;
    int[] table25;
    private int[] table26;
    private int[] table27;
    private int[] table28;
    private int[] table29;
    private int[] table30;
    private int[] table31;
    private int[] table32;
    private int[] table33;
    private int[] table34;
    private boolean[] flags10;
    private boolean[] flags11;
    private StringBuffer[] buffers01;
    private boolean[] flags12;
    private int[] table35;
    private int[] table36;
    private int[] table37;
    private int[] table38;
    private int[] table39;
    private int[] table40;
    private String[] labels08;
    private String[] labels09;
    private int[] table41;
    private int[] table42;
    private int[] table43;
    final int[][] grid02;
    private int[] table44;
    private long[] times02;
    private int[] table45;
    private int[] table46;
    private int[] table47;
    private boolean[] flags13;
    private int[] table48;
    private int[] table49;
    private int[] table50;
    private boolean[] flags14;
    private int value118;
    private String[] labels10;
    private SurfaceHolder surfaceHolder;
    private GameStore store;

    private int getFeatureValue() {
        // -1 means the feature is off; featureValue is returned only when featureEnabled[0] is
        // set.
        if (featureEnabled[0]) {
            return featureValue;
        }
        return -1;
    }

    private void drawCenteredWithColor(String text, int y, int color) {
        painter.setColor(color);
        // Centres within 240 pixels, so text 100 wide starts at x 70. Text wider than 240 gets a
        // negative x.
        drawString(text, (240 - textWidth(text)) / 2, y);
    }

    private void drawTitleScreen() {
        // The background goes first, so everything after it is drawn on top.
        graphics.drawImage(titleImage, 0, 0);
        f1Text();
        drawCenteredString("(C)Sample Studio Ver.2.1", 224, Color.rgb(0, 0, 0));
        drawMenu(titleMenu, 94, titleCursor);
        drawSoftKeys(4, 4);
    }

    private void f1Text() {
        // Two outlined money lines, white with black outline, 16 pixels apart.
        drawOutlinedText("\u73fe\u5728\u6240\u6301\u91d1\uff1a" + currentMoney + "\u5186", 60, 188, Color.rgb(255, 255, 255),
                Color.rgb(0, 0, 0));
        drawOutlinedText("\u6700\u5927\u6240\u6301\u91d1\uff1a" + highestMoney + "\u5186", 60, 204, Color.rgb(255, 255, 255),
                Color.rgb(0, 0, 0));
    }

    private void drawCenteredLarge(String text, int y) {
        // Same 240-pixel centring, measured in the large font.
        drawLargeString(text, (240 - largeTextWidth(text)) / 2, y);
    }

    // Length of the first unbroken run of target within the first runLimit entries.
    private int countRun(int[] values, int target) {
        int count = 0;
        int inRun = 0;
        // Example: values {0, 5, 5, 2, 5} with target 5 and runLimit 5 gives 2, and no match gives
        // 0. values needs at least runLimit entries.
        for (int index = 0; index < runLimit; index++) {
            if (values[index] == target) {
                count++;
                inRun = 1;
            } else if (inRun != 0) {
                return count;
            }
        }
        return count;
    }

    // total == -1: average per divisor; otherwise count and percentage of total.
    private String formatStatistic(int index, int divisor, int total) {
        if (total == -1) {
            if (divisor > 0) {
                // A statistic of 7 with divisor 3 gives scaled 233, shown as "2.33". zeroPad turns
                // 205 into "2.05". Further digits are dropped, not rounded.
                int scaled = statistics[index] * 100 / divisor;
                return scaled / 100 + "." + zeroPad(scaled % 100, 2);
            }
            return "" + statistics[index];
        }
        // Avoids dividing by zero while still showing the count.
        if (total == 0) {
            return statistics[index] + "/--.-%";
        }
        // 7 of 30 gives permille 233, shown as "7/23.3%". The count times 1000 must fit in an int.
        int permille = statistics[index] * 1000 / total;
        return statistics[index] + "/" + permille / 10 + "." + permille % 10 + "%";
    }

    private boolean hasAdjacentTiles(int tile, int player) {
        // Holds the turn of the last discard carrying bit 0x200000, or -1 if none does.
        int markedTurn = -1;
        boolean result = false;
        for (int index = 0; index < discardCounts[player]; index++) {
            if ((discards[player][index] & 0x200000) != 0) {
                markedTurn = discardTurns[player][index];
            }
        }
        // The low four bits hold the rank. Ranks 1 to 3 need a tile three above, 7 to 9 a tile
        // three below, and 4 to 6 both. Any other rank gives false.
        switch (tile & 0xf) {
            case 1:
            case 2:
            case 3:
                return countTiles(tile + 3, player, 999, markedTurn) > 0 ? true : result;
            case 4:
            case 5:
            case 6:
                return countTiles(tile + 3, player, 999, markedTurn) > 0 && countTiles(tile - 3, player, 999, markedTurn) > 0 ? true : result;
            case 7:
            case 8:
            case 9:
                return countTiles(tile - 3, player, 999, markedTurn) > 0 ? true : result;
            default:
                return false;
        }
    }

    // action 1 runs the selected command, 2/3 cycle through the available commands,
    // 4/5 cycle through the candidates of the selected command.
    private void handleCommand(int action) {
        // Runs before every action, with the last hand slot passed as the newest tile, so
        // handSizes[0] must be at least 1.
        setupTable(setupFlag, currentPlayer == 0, playerStates[0], flags02[0], false, kanJustMade, false, handSizes[0], wall, wallPosition(), seatValue(0), hands[0][handSizes[0] - 1]);
        if (action != 1) {
            if (action == 2 || action == 3) {
                int startCommand = this.selectedCommand;
                int available;
                // Steps through 1 to 7 with wraparound until an available command is found or the
                // selection returns to where it began. Command 1 always passes, so this also ends
                // when starting from 0 after a command has run: action 2 lands on 1 at once, and
                // action 3 lands on 7 and walks down.
                do {
                    int previous = this.selectedCommand;
                    if (action == 2) {
                        if ((this.selectedCommand = previous + 1) >= 8) {
                            this.selectedCommand = 1;
                        }
                    } else if ((this.selectedCommand = previous - 1) < 1) {
                        this.selectedCommand = 7;
                    }
                    // Each step drops the candidate chosen for the previous command.
                    this.candidateIndex = 0;
                    // Calls are offered only while playerStates[0] is not positive, tiles remain
                    // and callsBlocked is clear.
                    if (playerStates[0] <= 0 && remainingTiles > 0 && !callsBlocked) {
                        int command = this.selectedCommand;
                        // When this branch tests 5, 6 or 7, it stores candidateCount as a side
                        // effect, so the count left behind belongs to the command the loop stops
                        // on. Command 5 needs a kan candidate, 6 a pon candidate, and 7 a chi
                        // candidate while discardingPlayer is 3. Command 4 needs a tenpai hand and
                        // no riichi declared yet.
                        if (command != 1 && (command != 4
                                ? command != 5
                                ? command != 6 ? command != 7 || (candidateCount = findChiCandidates(hands[0], callCandidates)) < 1 || this.discardingPlayer != 3
                                : (candidateCount = findPonCandidates(hands[0], callCandidates)) < 1 : (candidateCount = findKanCandidates(hands[0], callCandidates, false)) < 1
                                : !isTenpai(hands[0], this.discards[0]) || riichiDeclared[0])) {
                            available = 0;
                            continue;
                        }
                    } else {
                        int command = this.selectedCommand;
                        // Outside that state only commands 1 and 4 can be chosen, and 4 still
                        // needs tenpai without riichi.
                        if (command != 1 && (command != 4 || !isTenpai(hands[0], this.discards[0]) || riichiDeclared[0])) {
                            available = 0;
                            continue;
                        }
                    }
                    available = 1;
                } while (startCommand != this.selectedCommand && available == 0);
                return;
            }
            if (action != 4) {
                if (action == 5) {
                    int index = this.candidateIndex;
                    // With candidateCount 3, action 5 goes 0, 1, 2, 0 and action 4 goes 0, 2, 1,
                    // 0.
                    this.candidateIndex = index >= candidateCount - 1 ? 0 : index + 1;
                }
            } else {
                int index = this.candidateIndex;
                this.candidateIndex = (index <= 0 ? candidateCount : index) - 1;
            }
        } else {
            // Cleared first, so it stays true only right after the kan branch below sets it again.
            kanJustMade = false;
            int command = this.selectedCommand;
            if (command != 4) {
                if (command != 5) {
                    if (command != 6) {
                        if (command != 7) {
                            sortHand(0);
                            if (isTenpai(hands[0], this.discards[0]) && playerStates[0] > 0) {
                                tenpaiOnDiscard = true;
                            }
                            // The hand is sorted and its tenpai state recorded before the last
                            // slot is emptied. 8388608 equals the 0x800000 bit that the kan branch
                            // sets on its claimed tile.
                            hands[0][handSizes[0] - 1] = 8388608;
                            // The seats after the discarder are checked in a fixed order, wins
                            // before calls, and the first match returns. The discarder's newest
                            // discard is the tile checked, so discardCounts for that seat must be
                            // at least 1.
                            int player = this.discardingPlayer;
                            if (player != 1) {
                                if (player != 2) {
                                    if (player == 3) {
                                        if (canRon(1, this.discards[player][discardCounts[player] - 1])) {
                                            hideCursor();
                                            graphics.beginDraw();
                                            drawBoard();
                                            declareWin(false, 1);
                                            graphics.endDraw();
                                            return;
                                        }
                                        int[][] discards = this.discards;
                                        int discarder = this.discardingPlayer;
                                        if (canRon(2, discards[discarder][discardCounts[discarder] - 1])) {
                                            hideCursor();
                                            graphics.beginDraw();
                                            drawBoard();
                                            declareWin(false, 2);
                                            graphics.endDraw();
                                            return;
                                        }
                                    }
                                } else {
                                    if (canRon(1, this.discards[player][discardCounts[player] - 1])) {
                                        hideCursor();
                                        graphics.beginDraw();
                                        drawBoard();
                                        declareWin(false, 1);
                                        graphics.endDraw();
                                        return;
                                    }
                                    int[][] discards = this.discards;
                                    int discarder = this.discardingPlayer;
                                    if (canCall(3, discards[discarder][discardCounts[discarder] - 1])) {
                                        hideCursor();
                                        handleCall(3, true);
                                        lastCommand = this.selectedCommand;
                                        this.selectedCommand = 0;
                                        return;
                                    }
                                }
                            } else if (canCall(2, this.discards[player][discardCounts[player] - 1])) {
                                hideCursor();
                                handleCall(2, true);
                                lastCommand = this.selectedCommand;
                                this.selectedCommand = 0;
                                return;
                            }
                            // Nobody took the discard, so unless turnState() is 2 play simply
                            // moves on.
                            if (turnState() != 2) {
                                graphics.beginDraw();
                                nextTurn();
                                graphics.endDraw();
                                return;
                            }
                            // In state 2, an empty wall ends the hand in a draw. Otherwise a
                            // discarder of 3 gets a prompt and state 112, and any other seat gets
                            // state 113. callType becomes 2 for discarder 1 and 3 for discarder 2,
                            // and stays unchanged for 0.
                            if (remainingTiles <= 0) {
                                exhaustiveDraw();
                            } else {
                                int discarder = this.discardingPlayer;
                                int nextState;
                                if (discarder != 3) {
                                    if (discarder != 1) {
                                        if (discarder == 2) {
                                            callType = 3;
                                        }
                                    } else {
                                        callType = 2;
                                    }
                                    hideCursor();
                                    graphics.beginDraw();
                                    drawBoard();
                                    graphics.endDraw();
                                    nextState = 113;
                                } else {
                                    hideCursor();
                                    showPrompt("\u624b\u51fa", "\uff92\uff86\uff6d\uff70");
                                    nextState = 112;
                                }
                                gameState = nextState;
                            }
                        } else {
                            int[] hand = hands[0];
                            int[] candidate = callCandidates[this.candidateIndex];
                            int first = candidate[0];
                            int firstTile = hand[first];
                            int[] flags = seatFlags;
                            // The two candidate tiles get 0x404000 and the claimed tile in the
                            // last slot gets 0x204000, each combined with seatFlags[0]. 0x4000 is
                            // this branch's bit, where the pon branch uses 0x2000 and the kan
                            // branch 0x8000.
                            hand[first] = firstTile | (flags[0] | 0x404000);
                            hand[candidate[1]] |= flags[0] | 0x404000;
                            hand[handSizes[0] - 1] |= flags[0] | 0x204000;
                            applyMeld();
                        }
                    } else {
                        // Which tile gets 0x100000, 0x200000 or 0x400000 depends on
                        // discardingPlayer. A discarder of 0 leaves the hand unmarked before
                        // applyMeld.
                        int player = this.discardingPlayer;
                        if (player != 1) {
                            if (player != 2) {
                                if (player == 3) {
                                    int[] hand = hands[0];
                                    int[] candidate = callCandidates[this.candidateIndex];
                                    int first = candidate[0];
                                    int firstTile = hand[first];
                                    int[] flags = seatFlags;
                                    hand[first] = 0x202000 | flags[0] | firstTile;
                                    hand[candidate[1]] |= flags[0] | 0x402000;
                                    hand[handSizes[0] - 1] |= 0x402000 | flags[0];
                                }
                            } else {
                                int[] hand = hands[0];
                                int[] candidate = callCandidates[this.candidateIndex];
                                int first = candidate[0];
                                int firstTile = hand[first];
                                int[] flags = seatFlags;
                                hand[first] = 0x102000 | flags[0] | firstTile;
                                int second = candidate[1];
                                int secondTile = hand[second];
                                hand[second] = 0x202000 | flags[0] | secondTile;
                                hand[handSizes[0] - 1] |= 0x402000 | flags[0];
                            }
                        } else {
                            int[] hand = hands[0];
                            int[] candidate = callCandidates[this.candidateIndex];
                            int first = candidate[0];
                            int firstTile = hand[first];
                            int[] flags = seatFlags;
                            hand[first] = 0x202000 | flags[0] | firstTile;
                            hand[candidate[1]] |= flags[0] | 0x102000;
                            int last = handSizes[0] - 1;
                            int lastTile = hand[last];
                            hand[last] = 0x102000 | flags[0] | lastTile;
                        }
                        applyMeld();
                    }
                } else {
                    // Three hand tiles are marked with 0x8000, and their bits 0x100000, 0x200000
                    // and 0x400000 are chosen by discardingPlayer.
                    int player = this.discardingPlayer;
                    if (player != 1) {
                        if (player != 2) {
                            if (player == 3) {
                                int[] hand = hands[0];
                                int[] candidate = callCandidates[this.candidateIndex];
                                int first = candidate[0];
                                int firstTile = hand[first];
                                int[] flags = seatFlags;
                                hand[first] = 0x208000 | flags[0] | firstTile;
                                hand[candidate[1]] |= flags[0] | 0x408000;
                                hand[candidate[2]] |= 0x408000 | flags[0];
                            }
                        } else {
                            int[] hand = hands[0];
                            int[] candidate = callCandidates[this.candidateIndex];
                            int first = candidate[0];
                            int firstTile = hand[first];
                            int[] flags = seatFlags;
                            hand[first] = 0x108000 | flags[0] | firstTile;
                            int second = candidate[1];
                            int secondTile = hand[second];
                            hand[second] = 0x208000 | flags[0] | secondTile;
                            hand[candidate[2]] |= 0x408000 | flags[0];
                        }
                    } else {
                        int[] hand = hands[0];
                        int[] candidate = callCandidates[this.candidateIndex];
                        int first = candidate[0];
                        int firstTile = hand[first];
                        int[] flags = seatFlags;
                        hand[first] = firstTile | (flags[0] | 0x108000);
                        int second = candidate[1];
                        int secondTile = hand[second];
                        hand[second] = 0x108000 | flags[0] | secondTile;
                        int third = candidate[2];
                        int thirdTile = hand[third];
                        hand[third] = 0x208000 | flags[0] | thirdTile;
                    }
                    // The claimed last slot is marked before applyMeld and overwritten with the
                    // replacement tile after it.
                    hands[0][handSizes[0] - 1] |= 0x800000;
                    applyMeld();
                    // Replacement tile from the dead wall
                    int[] hand = hands[0];
                    int last = handSizes[0] - 1;
                    int[] wallTiles = wall;
                    int index = this.deadWallIndex;
                    // Replacements count down from wall[9]: the first kan takes wall[9] and the
                    // second wall[8], so deadWallIndex must stay at most 9.
                    hand[last] = wallTiles[9 - index];
                    this.deadWallIndex = index + 1;
                    // A replacement also counts against the live tiles, and kanJustMade reaches
                    // setupTable on the next action.
                    remainingTiles--;
                    kanJustMade = true;
                    kanCount++;
                }
            } else {
                // The waits are stored first. The hand is then shown for 1.5 seconds with the
                // drawn tile blanked out.
                waitCount = findWaits(hands[0], waitTiles, waitTileCounts);
                gameState = 116;
                graphics.beginDraw();
                drawBoard();
                int[] hand = hands[0];
                int size = handSizes[0];
                int drawnTile = hand[size - 1];
                hand[size - 1] = 8388608;
                drawHand(2, hand);
                drawMessage(4, 0);
                waitMillis(1500);
                graphics.endDraw();
                graphics.beginDraw();
                drawBoard();
                graphics.endDraw();
                // The drawn tile must be put back after the pause, or the hand stays one tile
                // short.
                hands[0][handSizes[0] - 1] = drawnTile;
            }
            // Commands that reach here record themselves in lastCommand and reset the selection to
            // 0.
            lastCommand = this.selectedCommand;
            this.selectedCommand = 0;
            settleInput(50);
        }
    }

    private void startNewGame() {
        flag29 = false;
        value28 = 0;
        value32 = 0;
        resetScores();
        initRound();
        value104 = 0;
        // Counters and scores are reset and a round is set up before play enters state 102.
        gameState = 102;
    }

    private int multiplierFor(int player) {
        // Every seat gets 1.
        return 1;
    }

    // Redraws the clock when the minute of the day changes.
    private void updateClock() {
        int options = displayOptions;
        boolean show = true;
        // The clock counts as shown when bit 0 of displayOptions is set or clockAlwaysShown is
        // true.
        if ((options & 1) == 0 && !clockAlwaysShown) {
            show = false;
        }
        // A lastClockMinute of 0 forces a draw even when the clock is hidden or suppressed.
        // Nothing is drawn in state -4.
        if ((!clockSuppressed && show || this.lastClockMinute == 0) && gameState != -4) {
            Calendar instance = Calendar.getInstance();
            // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so 13:05 gives 785.
            int minuteOfDay = instance.get(11) * 60 + instance.get(12);
            int lastMinute = this.lastClockMinute;
            if (lastMinute != minuteOfDay || lastMinute == 0) {
                this.lastClockMinute = minuteOfDay;
                drawClock(show);
            }
        }
    }
}
