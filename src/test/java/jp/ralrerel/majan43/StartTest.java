package jp.ralrerel.majan43;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The start as the start command runs it: Majan43 creates the view, the game thread reaches the
// title, a down key moves the title menu's cursor, and its second entry opens its screen.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends GameTestBase {
    @Before
    public void start() throws Exception {
        launch();
    }

    @Test
    public void reachesTitleAndMovesCursor() throws Exception {
        assertTrue("title reached", waitFor(() -> (int) field("gameState") == 0));
        Bitmap screen = (Bitmap) field(field("backBuffer"), "bitmap");
        assertTrue("title drawn", screen.getPixel(10, 10) != screen.getPixel(120, 100));
        int cursor = (int) field("titleCursor");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue("cursor moved", waitFor(() -> (int) field("titleCursor") != cursor));
        assertEquals(cursor + 1, (int) field("titleCursor"));
        // The second entry opens the statistics pages (state 126); back returns to the title.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("data pages", waitFor(() -> (int) field("gameState") == 126));
        press(KeyEvent.KEYCODE_BACK);
        assertTrue("back to the title", waitFor(() -> (int) field("gameState") == 0));
    }

    // Options (state 10): music, background colour, the computer players' speed and 不聴牌でも開く,
    // each changed on its row, are kept by the save and read back when the app starts again.
    @Test
    public void optionKeptAfterRestart() throws Exception {
        openTitleEntry(4, 10);
        String[] rows = {"musicVolume", "colorIndex", "cpuSpeed", "showNotenHands"};
        Object[] changed = new Object[rows.length];
        for (int row = 0; row < rows.length; row++) {
            int expected = row;
            assertTrue(waitFor(() -> (int) field("optionCursor") == expected));
            Object before = field(rows[row]);
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
            String name = rows[row];
            assertTrue(name + " changed", waitFor(() -> !field(name).equals(before)));
            changed[row] = field(name);
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals((byte) 4, changed[2]);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue("back to the title", waitFor(() -> (int) field("gameState") == 0));
        finish();
        launch();
        assertTrue("title again", waitFor(() -> (int) field("gameState") == 0));
        for (int row = 0; row < rows.length; row++) {
            assertEquals(rows[row], changed[row], field(rows[row]));
        }
    }

    // 不聴牌でも開く (option row 3) on: at an exhaustive draw (the wall made to end, state 118) a
    // computer player's hand is laid out open, 13 board units from its closed place, noten or not.
    @Test
    public void notenHandsOpenAtDrawWithTheRuleOn() throws Exception {
        openTitleEntry(4, 10);
        for (int row = 1; row <= 3; row++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
            int expected = row;
            assertTrue(waitFor(() -> (int) field("optionCursor") == expected));
        }
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("on", waitFor(() -> (boolean) field("showNotenHands")));
        press(KeyEvent.KEYCODE_BACK);
        assertTrue("title", waitFor(() -> (int) field("gameState") == 0));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue("game start", waitFor(() -> (int) field("titleCursor") == 0));
        toPreRoundMenu();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The player's first turn, or a call offered on a discard before it.
        assertTrue("hand started", waitFor(() -> (int) field("gameState") == 106 || (int) field("gameState") == 111));
        set("remainingTiles", 1);
        assertTrue("draw", pressUntil(KeyEvent.KEYCODE_DPAD_CENTER, 118, 5, 75));
        waitFor(() -> false, 25);
        // The top hand (seat 2) in the 1280x720 screen: open it spans x 532 to 922, closed 490 to 880.
        Bitmap screen = (Bitmap) field(field("backBuffer"), "bitmap");
        assertEquals(screen.getPixel(700, 25), screen.getPixel(900, 25));
        assertTrue(screen.getPixel(700, 25) != screen.getPixel(510, 25));
        // The tenpai marks stay drawn until the first key, which goes no further.
        assertTrue((boolean) field("tenpaiMarksShown"));
    }

    // The tiles left (残) and the dora indicators are the hand's, shown only while it is played: a
    // new game's pre-round menu (the last game's hand left 残21 and three indicators) has neither
    // below the round label, and the hand's result (state 120) has no 残 above its message.
    @Test
    public void handCountsOnlyInTheHand() throws Exception {
        assertTrue("title reached", waitFor(() -> (int) field("gameState") == 0));
        set("remainingTiles", 21);
        set("indicatorCount", 3);
        toPreRoundMenu();
        waitFor(() -> false, 25);
        assertFalse("pre-round menu", lit(101, 138));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("hand started", waitFor(() -> (int) field("gameState") == 106 || (int) field("gameState") == 111));
        assertTrue("in the hand", lit(101, 138));
        set("remainingTiles", 1);
        assertTrue("draw", pressUntil(KeyEvent.KEYCODE_DPAD_CENTER, 118, 5, 75));
        assertTrue("result", pressUntil(KeyEvent.KEYCODE_DPAD_CENTER, 120, 5, 75));
        waitFor(() -> false, 25);
        assertFalse("above the result's message", lit(100, 106));
    }

    // Whether the board's centre box (x 86 to 154) has anything but black from row top to bottom.
    private boolean lit(int top, int bottom) throws Exception {
        Bitmap screen = (Bitmap) field(field("backBuffer"), "bitmap");
        float scale = (float) field("scale");
        for (int y = (int) ((int) field("offsetY") + ((int) field("screenOffsetY") + top) * scale);
                y < (int) field("offsetY") + ((int) field("screenOffsetY") + bottom) * scale; y++) {
            for (int x = (int) ((int) field("offsetX") + ((int) field("screenOffsetX") + 86) * scale);
                    x < (int) field("offsetX") + ((int) field("screenOffsetX") + 154) * scale; x++) {
                if ((screen.getPixel(x, y) & 0xffffff) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Save and continue: "save and title" in the pre-round menu (state 103), the app started
    // again, and "continue" from game start takes the game up with the same round and money.
    @Test
    public void saveAndContinueAfterRestart() throws Exception {
        toPreRoundMenu();
        int money = (int) field("currentMoney");
        int dealer = (int) field("currentDealer");
        ((int[]) field("scores"))[0] = 31000;
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> false, 25);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("saved, title", waitFor(() -> (int) field("gameState") == 0));
        finish();
        launch();
        assertTrue("title again", waitFor(() -> (int) field("gameState") == 0));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("continue menu", waitFor(() -> (int) field("gameState") == 1));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("continued", waitFor(() -> (int) field("gameState") == 103));
        assertEquals(money, (int) field("currentMoney"));
        assertEquals(dealer, (int) field("currentDealer"));
        assertEquals(0, (int) field("roundIndex"));
        assertEquals(31000, ((int[]) field("scores"))[0]);
    }

    // Back menu (state 122) during the player's turn: save and exit shows the exit notice, whose
    // select key ends the app; started again,
    // continue takes the hand up where it was saved.
    @Test
    public void saveAndExitFromBackMenu() throws Exception {
        toPreRoundMenu();
        assertTrue("player's turn", pressUntil(KeyEvent.KEYCODE_DPAD_CENTER, 106, 20, 50));
        int left = (int) field("remainingTiles");
        int[] hand = ((int[][]) field("hands"))[0].clone();
        assertTrue("back menu", pressUntil(KeyEvent.KEYCODE_BACK, 122, 5, 100));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(waitFor(() -> (int) field("quitMenuCursor") == 1));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("exit notice", waitFor(() -> (int) field("gameState") == -4));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("app ended", waitFor(() -> controller.get().isFinishing()));
        finish();
        launch();
        assertTrue("title again", waitFor(() -> (int) field("gameState") == 0));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("continue menu", waitFor(() -> (int) field("gameState") == 1));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("continued in the hand", waitFor(() -> (int) field("gameState") == 106));
        assertEquals(left, (int) field("remainingTiles"));
        assertArrayEquals(hand, ((int[][]) field("hands"))[0]);
    }

    // A hand played to its end, each offer taken (down picks the last command that can be made,
    // select makes it): the next pre-round menu (state 103) comes once the wall checks out whole,
    // the points still add up, and the statistics count the hand as a win, another's win or a draw.
    @Test
    public void handPlayedToItsEnd() throws Exception {
        int[] statistics = (int[]) field("statistics");
        int hands = statistics[10];
        int ends = statistics[11] + statistics[12] + statistics[13];
        toPreRoundMenu();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("hand started", waitFor(() -> (int) field("gameState") != 103));
        for (int i = 0; i < 300 && (int) field("gameState") != 103; i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
            waitFor(() -> false, 8);
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            waitFor(() -> (int) field("gameState") == 103, 8);
        }
        assertEquals("next hand's menu", 103, (int) field("gameState"));
        assertEquals(hands + 1, statistics[10]);
        assertEquals(ends + 1, statistics[11] + statistics[12] + statistics[13]);
        int[] scores = (int[]) field("scores");
        assertEquals(100000, scores[0] + scores[1] + scores[2] + scores[3] + 1000 * (int) field("riichiSticks"));
    }

    private void toPreRoundMenu() throws Exception {
        assertTrue("title reached", waitFor(() -> (int) field("gameState") == 0));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("start dialog", waitFor(() -> (int) field("gameState") == 101));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("greetings", waitFor(() -> (int) field("gameState") == 102));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("pre-round menu", waitFor(() -> (int) field("gameState") == 103));
    }

    // Initialise data (option row 4) asks first (state 12): no keeps the data, yes resets it.
    // The option rows are grey panels, the question's choices blue ones (clearChoices's style).
    @Test
    public void initialiseDataNoAndYes() throws Exception {
        openTitleEntry(4, 10);
        Bitmap screen = (Bitmap) field(field("backBuffer"), "bitmap");
        assertTrue("grey row", waitFor(() -> (screen.getPixel(700, 110) & 0xffffff) == 0xeeeeee));
        int[] statistics = (int[]) field("statistics");
        statistics[0] = 9;
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(waitFor(() -> (int) field("optionCursor") == 4));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("asks", waitFor(() -> (int) field("gameState") == 12));
        assertTrue("blue choice", waitFor(() -> (screen.getPixel(575, 385) & 0xff) > (screen.getPixel(575, 385) >> 16 & 0xff) + 100));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("no", waitFor(() -> (int) field("gameState") == 10));
        assertEquals(9, ((int[]) field("statistics"))[0]);
        waitFor(() -> false, 40);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("asks again", waitFor(() -> (int) field("gameState") == 12));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(waitFor(() -> (boolean) field("yesSelected")));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("yes resets", waitFor(() -> ((int[]) field("statistics"))[0] == 0));
    }

    // A new game over a saved one asks first (state 12): no returns to the menu with the save kept,
    // yes goes on to the new game, which drops the save.
    @Test
    public void newGameOverSaveAsksFirst() throws Exception {
        toPreRoundMenu();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> false, 25);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("saved, title", waitFor(() -> (int) field("gameState") == 0 && (boolean) field("hasSavedGame")));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("continue menu", waitFor(() -> (int) field("gameState") == 1));
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(waitFor(() -> (int) field("menuSelection") == 0));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("asks", waitFor(() -> (int) field("gameState") == 12));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("no", waitFor(() -> (int) field("gameState") == 1));
        assertTrue((boolean) field("hasSavedGame"));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("asks again", waitFor(() -> (int) field("gameState") == 12));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(waitFor(() -> (boolean) field("yesSelected")));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("yes", waitFor(() -> (int) field("gameState") == 101));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("new game", waitFor(() -> (int) field("gameState") == 102));
        assertFalse((boolean) field("hasSavedGame"));
    }

    // The exit dialog answered yes by touch (keys open no slot while back is requested): the
    // closed screen (state -4) shows a notice in its box, and a touch on the box opens its link.
    @Test
    public void exitNoticeOpensLinkByTouch() throws Exception {
        assertTrue("title reached", waitFor(() -> (int) field("gameState") == 0));
        String[] notices = (String[]) field("noticeTexts");
        for (int i = 0; i < notices.length; i += 2) {
            notices[i] = "お知らせ";
            notices[i + 1] = "http://publisher.example/" + i;
        }
        press(KeyEvent.KEYCODE_BACK);
        assertTrue("exit dialog", waitFor(() -> (boolean) field("exitInProgress")));
        waitFor(() -> false, 25);
        touchBoard(74, 130);
        assertTrue("closed screen", waitFor(() -> (int) field("gameState") == -4));
        waitFor(() -> false, 25);
        touchBoard((int) field("noticeBoxX") + (int) field("noticeBoxWidth") / 2,
                (int) field("noticeBoxY") + (int) field("noticeBoxHeight") / 2);
        assertTrue("link opened", waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null));
        assertEquals(notices[(int) field("messageIndex") + 1],
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    // A touch at the board's point (x, y), mapped to the screen as onTouchEvent maps it back.
    private void touchBoard(int x, int y) throws Exception {
        float scale = (float) field("scale");
        touch((int) field("offsetX") + (x + (int) field("screenOffsetX")) * scale,
                (int) field("offsetY") + (y + 2 + (int) field("screenOffsetY")) * scale);
    }

    // How to play (state 9): pages wrap both ways, the last page's link starts the browser, back
    // returns to the title.
    @Test
    public void howToPlayPagesAndLink() throws Exception {
        openTitleEntry(3, 9);
        int pages = (int) field("helpPageCount");
        assertEquals(1, (int) field("helpPage"));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue("wraps to the last page", waitFor(() -> (int) field("helpPage") == pages));
        press(KeyEvent.KEYCODE_SOFT_LEFT);
        assertTrue("link opened", waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null));
        assertEquals("http://publisher.example/app/Majan.phtml",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        for (int page = 1; page <= pages; page++) {
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
            int expected = page;
            assertTrue("page " + page, waitFor(() -> (int) field("helpPage") == expected));
        }
        press(KeyEvent.KEYCODE_BACK);
        assertTrue("back to the title", waitFor(() -> (int) field("gameState") == 0));
    }
}
