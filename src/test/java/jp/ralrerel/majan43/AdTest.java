package jp.ralrerel.majan43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import jp.ralrerel.majan43.ads.AdStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The rewarded video of the title's settings (SOFT_RIGHT, row 広告非表示, yes) through the ad
// stand-in: no ad gives its message and no reward; a delivered ad gives 24 hours without ads.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdTest extends GameTestBase {
    @Before
    public void start() throws Exception {
        launch();
    }

    @After
    public void stop() throws Exception {
        AdStub.deliver(AdStub.REWARDED, false);
        AdStub.deliver(AdStub.INTERSTITIAL, false);
    }

    @Test
    public void noAdGivesMessageAndNoReward() throws Exception {
        askForVideo();
        assertTrue("no ad", waitFor(() -> controller.get().adFailed && (boolean) field("waitingForKey")
                && (int) field("keyStateBits") == 0));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("message closed", waitFor(() -> !(boolean) field("isPaused")));
        assertEquals(0L, ((long[]) field("rewardExpiry"))[0]);
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    @Test
    public void deliveredAdGivesTimeWithoutAdsUntilItRunsOut() throws Exception {
        AdStub.deliver(AdStub.REWARDED, true);
        askForVideo();
        assertTrue("video shown", waitFor(() -> controller.get().adVisible));
        touch(640, 360);
        assertTrue("reward", waitFor(() -> ((long[]) field("rewardExpiry"))[0] > 0));
        long left = ((long[]) field("rewardExpiry"))[0] - System.currentTimeMillis();
        assertTrue(left > 23 * 3600000L && left <= 24 * 3600000L);
        assertTrue("no banner", waitFor(() -> banner().getVisibility() == View.GONE));
        finish();
        launch();
        assertTrue("still no banner after a restart", waitFor(() -> banner().getVisibility() == View.GONE));
        // The settings row tells the time left; the time is made to run out in 1 s and kept.
        openSettings();
        assertTrue(((String[]) field("entryLabels"))[4].startsWith("\u5f8c23\u6642\u9593"));
        ((long[]) field("rewardExpiry"))[0] = System.currentTimeMillis() + 1000;
        assertTrue(waitFor(() -> (int) field("keyStateBits") == 0));
        press(KeyEvent.KEYCODE_MENU);
        assertTrue("settings closed", waitFor(() -> !(boolean) field("exitInProgress")));
        waitFor(() -> false, 60);
        finish();
        launch();
        assertTrue("title", waitFor(() -> (int) field("gameState") == 0));
        assertEquals(0L, ((long[]) field("rewardExpiry"))[0]);
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    // The interstitial comes at the second game's end (state 125), though the screen was touched
    // just before; a touch closes it.
    @Test
    public void interstitialAtSecondGameEnd() throws Exception {
        AdStub.deliver(AdStub.INTERSTITIAL, true);
        assertTrue("title reached", waitFor(() -> (int) field("gameState") == 0));
        touch(640, 700);
        for (int game = 1; game <= 2; game++) {
            set("gameState", 125);
            press(KeyEvent.KEYCODE_BACK);
            assertTrue("title", waitFor(() -> (int) field("gameState") == 0 || controller.get().adVisible));
            assertEquals(game == 2, controller.get().adVisible);
        }
        touch(640, 360);
        assertTrue("closed", waitFor(() -> !Majan43.interstitialShowing));
    }

    // From the title: the settings, their 広告非表示 row (row 5 of 6), and yes to its question.
    private void askForVideo() throws Exception {
        openSettings();
        touch(843, 443);
        assertTrue("asks", waitFor(() -> (boolean) field("isPaused") && (int) field("buttonCount") == 2
                && (int) field("keyStateBits") == 0));
        touch(613, 443);
    }

    private void openSettings() throws Exception {
        assertTrue("title reached", waitFor(() -> (int) field("gameState") == 0));
        press(KeyEvent.KEYCODE_SOFT_RIGHT);
        assertTrue("settings", waitFor(() -> (boolean) field("exitInProgress") && (int) field("buttonCount") == 6));
    }

    private View banner() throws Exception {
        return (View) field(controller.get(), "banner");
    }
}
