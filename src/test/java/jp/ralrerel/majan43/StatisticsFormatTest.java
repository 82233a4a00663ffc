package jp.ralrerel.majan43;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The statistics pages' figures: a count with its rate of a total, or an average per game.
@RunWith(RobolectricTestRunner.class)
public class StatisticsFormatTest {
    @Test
    public void ratesAndAverages() throws Exception {
        MahjongView view = Robolectric.buildActivity(Majan43.class).setup().get().view;
        Field f = MahjongView.class.getDeclaredField("statistics");
        f.setAccessible(true);
        int[] statistics = (int[]) f.get(view);
        statistics[1] = 7;
        statistics[5] = 7;
        statistics[6] = 41;
        Method format = MahjongView.class.getDeclaredMethod("formatStatistic", int.class, int.class, int.class);
        format.setAccessible(true);
        assertEquals("7/23.3%", format.invoke(view, 1, 0, 30));
        assertEquals("7/--.-%", format.invoke(view, 1, 0, 0));
        assertEquals("2.33", format.invoke(view, 5, 3, -1));
        assertEquals("2.05", format.invoke(view, 6, 20, -1));
        assertEquals("41", format.invoke(view, 6, 0, -1));
    }
}
