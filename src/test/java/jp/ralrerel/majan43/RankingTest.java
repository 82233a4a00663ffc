package jp.ralrerel.majan43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import java.util.List;
import jp.ralrerel.majan43.stub.GameServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// Records (states 2-8): a best score better than the one registered is registered on the online
// ranking (the server stand-in), a high entry leaves the comment typed in the dialog, and the
// ranking then shows it; the messages for registered (1), not registered (0) and failed (-1).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class RankingTest extends GameTestBase {
    @Before
    public void start() throws Exception {
        launch();
        assertTrue("title reached", waitFor(() -> (int) field("gameState") == 0));
        // The best score that a game has left, above the 25000 registered so far.
        ((int[][]) field("rankingScores"))[0][0] = 31000;
        openTitleEntry(2, 2);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("best scores", waitFor(() -> (int) field("gameState") == 3));
    }

    @Test
    public void registerWithCommentThenShow() throws Exception {
        ask();
        assertEquals(1, (int) field("netRankingResult"));
        assertEquals(1, (int) field("rankAllTime"));
        EditText comment = comment();
        assertTrue("paused under the dialog", (boolean) field(field("painter"), "paused"));
        comment.setText("一番乗り");
        assertEquals(1, answer());
        assertFalse("frames shown again", (boolean) field(field("painter"), "paused"));
        assertEquals(List.of("31000|一番乗り"), GameServer.entries(0));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(waitFor(() -> (int) field("gameState") == 3));
        // Registered: the soft key now only shows the ranking, which has the entry first.
        ask();
        assertEquals(0, (int) field("netRankingResult"));
        assertEquals(31000, (int) field("netTopScore1"));
        assertEquals(1, (int) field("netEntryCount"));
    }

    // Back in the records menu, a touch on its second row (最大所持金) opens that table; the
    // notice counter, also saved, is left alone.
    @Test
    public void touchOpensTouchedTable() throws Exception {
        assertTrue(pressUntil(KeyEvent.KEYCODE_BACK, 2, 3, 100));
        int notice = (int) field("promptCounter");
        touch(710, 418);
        assertTrue(waitFor(() -> (int) field("gameState") == 3));
        assertEquals(1, (int) field("recordCursor"));
        assertEquals(notice, (int) field("promptCounter"));
    }

    // The dialog keeps 20 characters and no emoji; a comment of emoji only is none: not registered.
    @Test
    public void commentRefused() throws Exception {
        ask();
        EditText comment = comment();
        comment.setText("😀☀abcdefghijklmnopqrstuvwxyz");
        assertEquals("abcdefghijklmnopqrst", comment.getText().toString());
        comment.setText("😀☀");
        assertEquals(0, answer());
        assertEquals(List.of("31000|"), GameServer.entries(0));
    }

    // The server gone after the registration: the comment fails, then the ranking can't be had.
    @Test
    public void serverStopped() throws Exception {
        ask();
        EditText comment = comment();
        GameServer.stop();
        comment.setText("届かない");
        assertEquals(-1, answer());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(waitFor(() -> (int) field("gameState") == 3));
        ask();
        assertEquals(-1, (int) field("netRankingResult"));
    }

    // The soft key's question (state 12) answered yes, then the ranking (state 5) awaited.
    private void ask() throws Exception {
        press(KeyEvent.KEYCODE_SOFT_LEFT);
        assertTrue("asks", waitFor(() -> (int) field("gameState") == 12));
        if (!(boolean) field("yesSelected")) {
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(waitFor(() -> (boolean) field("yesSelected")));
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("ranking", waitFor(() -> (int) field("gameState") == 5));
    }

    // From the ranking (state 5), the high entry's question answered by touching yes (a key's
    // release, which opens the dialog, comes from touches and pads): the comment dialog.
    private EditText comment() throws Exception {
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("asks for a comment", waitFor(() -> (int) field("alertCode") == 1));
        touch(614, 403);
        assertTrue("dialog", waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return (EditText) field("nameInput");
    }

    // Presses the dialog's OK; returns the result shown in state 8 (1, 0 or -1).
    private int answer() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("result", waitFor(() -> (int) field("gameState") == 8));
        return (int) field("actionTarget");
    }
}
