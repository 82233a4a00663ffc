/*
 * Checks that fetchUpdateInfo stores the server's messages and months on success, makes no request
 * when the fetched month equals the current one, and on failure returns false and keeps the old
 * fetched month. Each test first creates a fresh activity.
 */
package jp.ralrerel.majan43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import jp.ralrerel.majan43.stub.GameServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The monthly update-info fetch (state -2) against the game servers' stand-in: a reply taken, a
// fetch skipped in a month that already had one, and a failed fetch.
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest extends GameTestBase {
    /**
     * Calendar.MONTH counts from zero, hence the +1, giving the yyyymm form that infoFetchedMonth
     * holds.
     */
    private final int month = Calendar.getInstance().get(Calendar.YEAR) * 100
            + Calendar.getInstance().get(Calendar.MONTH) + 1;

    @Before
    public void start() throws Exception {
        createActivity();
    }

    @Test
    public void replyTaken() throws Exception {
        GameServer.setInfo(month + 2, "お知らせ", "http://publisher.example/");
        assertTrue(fetch());
        assertEquals("お知らせ", ((String[]) field("noticeTexts"))[0]);
        assertEquals("http://publisher.example/", ((String[]) field("noticeTexts"))[1]);
        assertEquals(month, field("infoFetchedMonth"));
        // The reply's next delay is stored unchanged as the next month to fetch.
        assertEquals(month + 2, field("infoNextFetchMonth"));
    }

    @Test
    public void skippedThisMonthAndFailed() throws Exception {
        set("infoFetchedMonth", month);
        // The server stops before the first fetch, so its true result shows no request was made.
        GameServer.stop();
        assertTrue("no request in a month that had one", fetch());
        set("infoFetchedMonth", month - 1);
        // An earlier fetched month forces a request, which fails against the stopped server.
        assertFalse("server gone", fetch());
        assertEquals(month - 1, field("infoFetchedMonth"));
    }

    private boolean fetch() throws Exception {
        // True when the fetch succeeded or was not needed this month.
        return (boolean) call("fetchUpdateInfo", false);
    }
}
