package jp.ralrerel.majan43;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The statistics pages' figures: a count with its rate of a total, or an average per game.
@RunWith(RobolectricTestRunner.class)
public class StatisticsFormatTest extends GameTestBase {
    @Test
    public void ratesAndAverages() throws Exception {
        createActivity();
        int[] statistics = (int[]) field("statistics");
        statistics[1] = 7;
        statistics[5] = 7;
        statistics[6] = 41;
        assertEquals("7/23.3%", call("formatStatistic", 1, 0, 30));
        assertEquals("7/--.-%", call("formatStatistic", 1, 0, 0));
        assertEquals("2.33", call("formatStatistic", 5, 3, -1));
        assertEquals("2.05", call("formatStatistic", 6, 20, -1));
        assertEquals("41", call("formatStatistic", 6, 0, -1));
    }
}
