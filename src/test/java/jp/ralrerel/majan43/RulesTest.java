package jp.ralrerel.majan43;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules that play rests on, each on hands laid out here in the view's tile codes: a suit in
// bits 4-7 (m 0x10, p 0x20, s 0x30) and the rank in bits 0-3; honours 1z-7z are east, south,
// west, north and the three dragons. An empty slot holds 0x800000. Seat 0 is the player; the
// turn passes 0, 1, 2, 3, so seat 3 discards just before seat 0.
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends GameTestBase {
    private static final int EMPTY = 8388608;
    private static final int[] HONOURS = {778, 1035, 1292, 1549, 1806, 2063, 2304};

    @Before
    public void create() throws Exception {
        createActivity();
        set("remainingTiles", 40);
    }

    // "34m567m" -> tile codes, the rest of the 14 slots empty.
    private static int[] tiles(String s) {
        int[] t = new int[14];
        Arrays.fill(t, EMPTY);
        int n = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char suit = s.charAt(i);
            if (!Character.isDigit(suit)) {
                for (int j = start; j < i; j++) {
                    int rank = s.charAt(j) - '0';
                    t[n++] = suit == 'z' ? HONOURS[rank - 1] : 16 * ("mps".indexOf(suit) + 1) + rank;
                }
                start = i + 1;
            }
        }
        return t;
    }

    // The table as play sets it for a closed hand of seat 0 (south, or east as dealer), the last
    // tile the winning one; then the hand's best value as evaluateHand gives it.
    private int score(String hand, boolean dealer, boolean tsumo, int riichi) throws Exception {
        int[] t = tiles(hand);
        table(dealer, tsumo, riichi, t[13]);
        return (int) call("evaluateHand", t, new int[14], new int[14]);
    }

    private void table(boolean dealer, boolean tsumo, int riichi, int last) throws Exception {
        call("setupTable", false, dealer, riichi, false, tsumo, false, false, 14, new int[14], 778,
                dealer ? 778 : 1035, last);
    }

    // Tile kinds 0..33 that complete the 13 tiles.
    private int[] waits(String hand) throws Exception {
        int[] t = tiles(hand);
        table(false, false, 0, EMPTY);
        int[] kinds = new int[34];
        int n = 0;
        for (int k = 0; k < 34; k++) {
            if ((boolean) call("isWinWithin", t, new int[] {(int) call("tileCode", k)}, 1)) {
                kinds[n++] = k;
            }
        }
        return Arrays.copyOf(kinds, n);
    }

    // The yaku codes of the best value found, e.g. 256 riichi, 260 tanyao, 8453 pinfu.
    private int[] yaku() throws Exception {
        return Arrays.stream((int[]) field("bestYaku")).filter(c -> c != 0).sorted().toArray();
    }

    @Test
    public void winningHandsAndWaits() throws Exception {
        assertArrayEquals(new int[] {1, 4, 7}, waits("34m567m345p678s55s"));
        // Nine gates' shape waits on all nine tiles of its suit.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, waits("1112345678999m"));
        // Seven pairs: six pairs and a single; two pairs of one tile are no seven pairs.
        assertArrayEquals(new int[] {28}, waits("1133m5577p99s11z2z"));
        assertArrayEquals(new int[] {}, waits("1111m5577p99s11z2z"));
        // Thirteen orphans: one of each waits on all thirteen; with a pair, on the one missing.
        assertArrayEquals(new int[] {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33},
                waits("19m19p19s1234567z"));
        assertArrayEquals(new int[] {33}, waits("119m19p19s123456z"));
        // Tenpai: a tile can go that leaves the hand ready, and another cannot.
        int[] hand = tiles("34m567m345p678s55s7z");
        assertTrue((boolean) call("isReadyAfterRemove", hand, 13));
        assertFalse((boolean) call("isReadyAfterRemove", hand, 0));
    }

    @Test
    public void yakuAndScores() throws Exception {
        // Pinfu and tanyao, ron, 30 fu 2 han: 2000, the dealer 2900; tsumo adds menzen tsumo, 20 fu.
        assertEquals(2000, score("34m567m345p678s55s2m", false, false, 0));
        assertArrayEquals(new int[] {260, 8453}, yaku());
        assertEquals(30, (int) field("bestFu"));
        assertEquals(2900, score("34m567m345p678s55s2m", true, false, 0));
        assertEquals(2600, score("34m567m345p678s55s2m", false, true, 0));
        assertArrayEquals(new int[] {260, 8451, 8453}, yaku());
        // No yaku scores nothing; riichi on a closed wait and a concealed triplet: 40 fu 1 han
        // 1300, double riichi 2600.
        assertEquals(0, score("13m456p789p222s99s2m", false, false, 0));
        assertEquals(1300, score("13m456p789p222s99s2m", false, false, 1));
        assertArrayEquals(new int[] {256}, yaku());
        assertEquals(40, (int) field("bestFu"));
        assertEquals(2600, score("13m456p789p222s99s2m", false, false, 2));
        // Pure straight (2 han closed) with pinfu: 3900.
        assertEquals(3900, score("123456789m23p99s4p", false, false, 0));
        assertArrayEquals(new int[] {4611, 8453}, yaku());
        // Seven pairs: 25 fu 2 han, 1600.
        assertEquals(1600, score("1133m5577p99s1122z", false, false, 0));
        assertArrayEquals(new int[] {522}, yaku());
        // With 5p the indicator (6p dora), a concealed kan of 6p, kept in three slots, is four
        // dora: with menzen tsumo, mangan. Seven pairs scored after it hold no 6p, so no dora.
        set("indicatorCount", 1);
        int[] indicators = new int[14];
        indicators[0] = tiles("5p")[0];
        int[] kan = tiles("234m456m678m11s666p");
        for (int i = 11; i < 14; i++) {
            kan[i] |= 0x1000;
        }
        call("setupTable", false, false, 0, false, true, false, false, 14, indicators, 778, 1035, kan[10]);
        assertEquals(8000, (int) call("evaluateHand", kan, new int[14], new int[14]));
        int[] pairs = tiles("1133m5577p99s1122z");
        call("setupTable", false, false, 0, false, false, false, false, 14, indicators, 778, 1035, pairs[13]);
        assertEquals(1600, (int) call("evaluateHand", pairs, new int[14], new int[14]));
        // Yakuman: 32000 for a non-dealer, double on the nine-sided or thirteen-sided wait, the
        // four concealed triplets' pair wait.
        assertEquals(32000, score("1112235678999m4m", false, false, 0));
        assertArrayEquals(new int[] {10756}, yaku());
        assertEquals(64000, score("1112345678999m5m", false, false, 0));
        assertArrayEquals(new int[] {11013}, yaku());
        assertEquals(32000, score("119m19p19s123456z7z", false, false, 0));
        assertArrayEquals(new int[] {10754}, yaku());
        assertEquals(64000, score("19m19p19s1234567z1m", false, false, 0));
        assertArrayEquals(new int[] {11011}, yaku());
        assertEquals(32000, score("111m222p333s44m55z4m", false, true, 0));
        assertArrayEquals(new int[] {10752}, yaku());
        // Won by ron, the triplet that the ron tile completes counts as open (markRonTriplet):
        // three concealed triplets and all triplets, 50 fu 4 han, 8000.
        assertEquals(8000, score("111m222p333s44m55z4m", false, false, 0));
        assertArrayEquals(new int[] {517, 518}, yaku());
        assertEquals(50, (int) field("bestFu"));
        assertEquals(64000, score("111m222p333s444m5z5z", false, true, 0));
        assertArrayEquals(new int[] {11009}, yaku());
    }

    // Payments (drawScoreBoard): a ron is paid by the discarder alone, 300 a counter; a dealer's
    // tsumo a third by each, a non-dealer's a quarter, the dealer paying double, each rounded up
    // to 100; a winner in riichi takes the riichi sticks.
    @Test
    public void payments() throws Exception {
        board();
        Arrays.fill((int[]) field("handSizes"), 14);
        ((int[][]) field("hands"))[1] = tiles("34m567m345p678s55s2m");
        ((int[]) field("riichiStates"))[1] = 1;
        set("riichiSticks", 1);
        set("honbaCount", 1);
        set("discardingPlayer", 2);
        assertArrayEquals(new int[] {0, 5200, -4200, 0}, pay(1, false, 3900));
        set("honbaCount", 0);
        assertArrayEquals(new int[] {11700, -3900, -3900, -3900}, pay(0, true, 11600));
        assertArrayEquals(new int[] {-2000, -1000, 4000, -1000}, pay(2, true, 3900));
        // The last hand (roundIndex 7) won by a non-dealer in riichi: the stick on the table is
        // taken once, so the scores gain its 1000 and no more.
        set("roundIndex", 7);
        int[] scores = (int[]) field("scores");
        int before = Arrays.stream(scores).sum();
        int[] deltas = pay(1, false, 3900);
        assertEquals(1000, Arrays.stream(scores).sum() + Arrays.stream(deltas).sum() - before);
    }

    // The player's ron (command 4 in state 111) is scored into winPoints, which the yaku screen and
    // the payments read, with the dora of the indicators in play (indicatorCount slots:
    // deadWall[0], and deadWall[1] in riichi): riichi, last discard and two dora (5s shows 6s),
    // 40 fu 4 han, 8000.
    @Test
    public void playerRonScoredWithDora() throws Exception {
        board();
        set("currentDealer", 1);
        set("indicatorCount", 2);
        int[] deadWall = (int[]) field("deadWall");
        deadWall[0] = tiles("5s")[0];
        deadWall[1] = tiles("4z")[0];
        ((int[][]) field("hands"))[0] = tiles("13m456p789p222s66s2m");
        ((int[]) field("handSizes"))[0] = 14;
        ((int[]) field("riichiStates"))[0] = 1;
        set("remainingTiles", 0);
        set("discardingPlayer", 2);
        set("winPoints", 5800);
        set("selectedCommand", 4);
        call("handleCommand", 1);
        assertEquals(8000, (int) field("winPoints"));
        assertArrayEquals(new int[] {256, 258, 266}, yaku());
        assertEquals(40, (int) field("bestFu"));
    }

    // Statistics: the player's tsumo as a non-dealer, in a hand after one that a computer seat won
    // (declareWin set computerWon, resetGame deals the next), counts as the player's win (rows 11,
    // 20, 22, 23), below mangan (24) and by its yaku (menzen tsumo 32, tanyao 35, pinfu 36), not as
    // another's win (12) nor as a dealer's (21).
    @Test
    public void statisticsAfterPlayersWin() throws Exception {
        board();
        set("currentDealer", 1);
        set("computerWon", true);
        set("random", new Random(1));
        call("resetGame");
        set("turnSeat", 0);
        set("remainingTiles", 40);
        set("firstTurnBroken", true);
        ((int[]) field("deadWall"))[0] = tiles("4z")[0];
        ((int[][]) field("hands"))[0] = tiles("34m567m345p678s55s2m");
        int[] statistics = (int[]) field("statistics");
        int[] before = statistics.clone();
        set("selectedCommand", 3);
        call("handleActionInput", 1);
        call("drawScoreBoard");
        call("handleKey", 1);
        for (int row : new int[] {11, 20, 22, 23, 24, 32, 35, 36}) {
            assertEquals("row " + row, before[row] + 1, statistics[row]);
        }
        assertEquals(before[12], statistics[12]);
        assertEquals(before[21], statistics[21]);
    }

    // An exhaustive draw with all four seats noten pays nothing (dealRound) and still goes on to
    // the payments screen (state 119), which adds the honba.
    @Test
    public void drawWithoutPaymentsAddsHonba() throws Exception {
        board();
        for (int seat = 0; seat < 4; seat++) {
            ((int[][]) field("hands"))[seat] = tiles("147m258p369s1234z");
            ((int[]) field("handSizes"))[seat] = 14;
        }
        set("honbaCount", 1);
        set("gameState", 118);
        call("dealRound");
        assertArrayEquals(new int[4], (int[]) field("scoreDeltas"));
        call("handleKey", 1);
        assertEquals(119, (int) field("gameState"));
        call("drawRoundResult");
        assertEquals(2, (int) field("honbaCount"));
    }

    private int[] pay(int winner, boolean tsumo, int points) throws Exception {
        set("scoreDeltas", new int[4]);
        set("turnSeat", winner);
        set("isTsumo", tsumo);
        set("winPoints", points);
        call("drawScoreBoard");
        return (int[]) field("scoreDeltas");
    }

    // Furiten: no ron on a tile when one of the seat's own discards completes the hand (a tsumo
    // stands); a winning tile let pass marks the seat (checkFuriten), and no win is offered then,
    // nor after a win let pass in riichi (riichiWinPassed); a non-dealer's win in the hand before
    // (nonDealerWon) takes nothing away.
    @Test
    public void furiten() throws Exception {
        int[] hand = tiles("34m567m345p678s55s2m");
        table(false, false, 0, hand[13]);
        assertFalse((boolean) call("canWin", hand, tiles("9p5m")));
        assertTrue((boolean) call("canWin", hand, tiles("9p")));
        table(false, true, 0, hand[13]);
        assertTrue((boolean) call("canWin", hand, tiles("9p5m")));
        ((int[][]) field("hands"))[0] = hand;
        ((int[]) field("handSizes"))[0] = 14;
        ((int[][]) field("discards"))[0] = tiles("9p");
        set("nonDealerWon", true);
        assertTrue((boolean) call("checkSelfActions", 1, false));
        assertEquals(4, (int) field("selectedCommand"));
        set("riichiWinPassed", true);
        assertFalse((boolean) call("checkSelfActions", 1, false));
        set("riichiWinPassed", false);
        call("checkFuriten", 0);
        boolean[] marked = (boolean[]) field("furitenFlags");
        assertTrue(marked[0]);
        set("selectedCommand", 0);
        assertFalse((boolean) call("checkSelfActions", 1, false));
        marked[0] = false;
        hand[13] = tiles("9p")[0];
        call("checkFuriten", 0);
        assertFalse(marked[0]);
    }

    // Calls: seat 0 may chi only a discard of seat 3, the seat before it, and pon or kan any
    // seat's, none in riichi; a computer seat pons from any seat (tryChi).
    @Test
    public void callsOffered() throws Exception {
        ((int[][]) field("hands"))[0] = tiles("34555m19p19s1357z5m");
        ((int[]) field("handSizes"))[0] = 14;
        for (int discarder = 1; discarder <= 3; discarder++) {
            set("turnSeat", discarder);
            call("updateTurnState");
            assertEquals("chi from seat " + discarder, discarder == 3, field("canChi"));
            assertTrue((boolean) field("canPon") && (boolean) field("canKan"));
        }
        ((int[]) field("riichiStates"))[0] = 1;
        call("updateTurnState");
        assertFalse((boolean) field("canChi") || (boolean) field("canPon") || (boolean) field("canKan"));
        // Seat 2 holds two white dragons and pons the one that seat 1 discards, late in the hand.
        board();
        set("remainingTiles", 10);
        set("discardingPlayer", 1);
        ((int[]) field("discardCounts"))[1] = 1;
        ((int[][]) field("discards"))[1] = tiles("5z");
        int[] seat2 = tiles("55z19m19p19s1234z");
        ((int[][]) field("hands"))[2] = seat2;
        ((int[]) field("handSizes"))[2] = 14;
        assertTrue((boolean) call("tryChi", 2, tiles("5z")[0]));
        assertEquals(11, ((int[]) field("handSizes"))[2]);
        assertEquals(3, Arrays.stream(seat2).filter(t -> (t & 0xfff) == 1806 && (t & 0x2000) != 0).count());
    }

    // A computer seat that draws into a closed tenpai with tiles to spare declares riichi with its
    // discard: it pays its stick and stands in riichi.
    @Test
    public void computerDeclaresRiichi() throws Exception {
        board();
        set("turnSeat", 1);
        ((int[][]) field("hands"))[1] = tiles("234m567m789p34s55z");
        ((int[]) field("handSizes"))[1] = 14;
        int pos = (int) field("wallPos");
        ((int[]) field("wallTiles"))[pos] = tiles("1z")[0];
        int sticks = (int) field("riichiSticks");
        int discard = (int) call("selectDiscard", 0);
        assertEquals(tiles("1z")[0], ((int[][]) field("hands"))[1][discard] & 0xfff);
        assertEquals(1, ((int[]) field("riichiStates"))[1]);
        assertEquals(sticks + 1, (int) field("riichiSticks"));
    }

    // The board that drawing needs, set up as the game thread does before the title.
    private void board() throws Exception {
        call("setupSurface", 720, 1280);
        call("loadImages");
    }
}
