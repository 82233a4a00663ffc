package jp.ralrerel.majan43;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Orientation, touch, keys, trackball, the clock and the melody, through Majan43 on a landscape
// screen (1280x720), the host turning it when the activity asks.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class InputTest extends GameTestBase {
    @Before
    public void start() throws Exception {
        launch();
    }

    @Override
    void launch() throws Exception {
        super.launch();
        assertTrue("title reached", waitFor(() -> (int) field("gameState") == 0));
        waitFor(() -> false, 25);
    }

    // A hand played by touch: the title menu's first row, the enter button through the start
    // dialogs, then a touch on the first tile of the hand discards that tile.
    @Test
    public void touchDiscardsTile() throws Exception {
        int side = (int) field("screenOffsetX");
        tap((int) field("menuX") + 8 + side, (int) field("menuY") + 7);
        assertTrue("start dialog", waitFor(() -> (int) field("gameState") == 101));
        for (int state : new int[] {102, 103, 104}) {
            waitFor(() -> false, 25);
            tap(372, 186);
            assertTrue("state " + state, waitFor(() -> (int) field("gameState") >= state));
        }
        // The own turn; a call offered on the way (state 111) is passed.
        assertTrue("own turn", waitFor(() -> {
            if ((int) field("gameState") == 111) {
                press(KeyEvent.KEYCODE_DPAD_CENTER);
                waitFor(() -> (int) field("gameState") != 111, 100);
            }
            return (int) field("gameState") == 106;
        }));
        waitFor(() -> false, 50);
        int tile = ((int[][]) field("hands"))[0][0];
        tap(16 + side, 220);
        assertTrue("discarded", waitFor(() -> ((int[]) field("discardCounts"))[0] == 1));
        assertEquals(tile & 0xfffff, ((int[][]) field("discards"))[0][0] & 0xfffff);
    }

    // The rotate button turns the screen to portrait and lays the board out again; the hand-end
    // flag that passes the dealer is not touched. A 12-key keypad offers the 10-key mode there.
    // The app started again asks for portrait at once.
    @Test
    @Config(qualifiers = "+12key")
    public void rotateLaysOutPortrait() throws Exception {
        set("dealerRotates", false);
        turnToPortrait();
        // The rotate button moves under the portrait board; the 10-key button is beside it.
        assertTrue("laid out again", waitFor(() -> labelY(20) >= 240 && labelY(18) >= 240));
        Bitmap screen = (Bitmap) field(field("backBuffer"), "bitmap");
        assertTrue(screen.getHeight() > screen.getWidth());
        assertEquals(2, view.orientation);
        assertEquals(240, (int) field("boardWidth"));
        assertFalse((boolean) field("dealerRotates"));
        finish();
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
    }

    // With the key operation set (0x100, as a saved setting can give it), portrait has its own
    // layout: the board moves down and the rotate and flip buttons stand in the strip above it.
    @Test
    public void keyOperationLayout() throws Exception {
        set("displayOptions", (int) field("displayOptions") | 0x100);
        turnToPortrait();
        assertTrue("laid out again", waitFor(() -> labelY(15) >= 240));
        assertTrue(labelY(20) >= 0 && labelY(20) < (int) field("screenOffsetY"));
    }

    // With the buttons flipped (0x80, the flip button's setting), portrait mirrors the arrows'
    // cross across the board: the up arrow placed at 56 stands at 240 - 56 - its width.
    @Test
    public void flippedLayout() throws Exception {
        set("displayOptions", (int) field("displayOptions") | 0x80);
        turnToPortrait();
        assertTrue("laid out again", waitFor(() -> labelY(0) >= 240));
        assertEquals(240 - 56 - ((GameImage) field("andUpImage")).getWidth(), label(0, "buttonX"));
    }

    // In portrait (0x400 clear) a hint button's label wider than 24 is drawn at the 75% that
    // fontScalePercent gives: the riichi offer's リーチ on button 8 spans about 24 units, not 31.
    @Test
    public void portraitHintLabelAtItsSize() throws Exception {
        turnToPortrait();
        assertTrue("laid out again", waitFor(() -> labelY(8) >= 240));
        for (int state : new int[] {101, 102, 103}) {
            assertTrue("state " + state, pressUntil(KeyEvent.KEYCODE_DPAD_CENTER, state, 5, 100));
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("own turn", waitFor(() -> {
            if ((int) field("gameState") == 111) {
                pressUntil(KeyEvent.KEYCODE_DPAD_CENTER, 106, 1, 100);
            }
            return (int) field("gameState") == 106;
        }));
        set("canRiichi", true);
        Bitmap screen = (Bitmap) field(field("backBuffer"), "bitmap");
        float scale = (float) field("scale");
        int left = (int) ((int) field("offsetX") + label(8, "buttonX") * scale);
        int top = (int) ((int) field("offsetY") + labelY(8) * scale);
        int right = left + (int) (label(8, "buttonWidth") * scale);
        int bottom = top + (int) (label(8, "buttonHeight") * scale);
        int[] span = new int[1];
        assertTrue("label drawn", waitFor(() -> {
            int first = right;
            int last = left;
            for (int x = left; x < right; x++) {
                for (int y = top; y < bottom; y++) {
                    if (screen.getPixel(x, y) == 0xffffffff) {
                        first = Math.min(first, x);
                        last = x;
                    }
                }
            }
            span[0] = last - first;
            return span[0] > 0;
        }));
        assertTrue("span " + span[0], span[0] < 28 * scale);
    }

    // The menu's clock row, by touch: the clock shows the time at the top right.
    @Test
    public void clockOnScreen() throws Exception {
        touchMenuRow(42);
        assertTrue("clock on", waitFor(() -> ((int) field("displayOptions") & 1) != 0));
        tap(372, 70);
        assertTrue("menu closed", waitFor(() -> !(boolean) field("exitInProgress")));
        waitFor(() -> false, 25);
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        assertTrue(Math.abs(minute - (int) field("lastClockMinute")) <= 1);
        Bitmap screen = (Bitmap) field(field("backBuffer"), "bitmap");
        int white = 0;
        for (int x = 1100; x < 1200; x++) {
            for (int y = 0; y < 40; y++) {
                white += screen.getPixel(x, y) == 0xffffffff ? 1 : 0;
            }
        }
        assertTrue("time drawn", white > 20);
    }

    // The melody loops at the music volume (20 a step); volume 0 in the options stops it.
    @Test
    public void melodyFollowsVolume() throws Exception {
        GameState sound = GameState.getInstance();
        assertTrue((boolean) field(sound, "loop"));
        assertTrue((boolean) field(sound, "playing"));
        int volume = (int) field("musicVolume");
        assertEquals(volume * 20, (int) field(sound, "duration"));
        openTitleEntry(4, 10);
        for (int v = volume - 1; v >= 0; v--) {
            press(KeyEvent.KEYCODE_DPAD_LEFT);
            int expected = v;
            assertTrue(waitFor(() -> (int) field("musicVolume") == expected));
        }
        assertTrue(waitFor(() -> !(boolean) field(sound, "playing")));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(waitFor(() -> (boolean) field(sound, "playing")));
        assertEquals(20, (int) field(sound, "duration"));
    }

    // The app paused (the home key) and resumed with the melody on: the melody stops while it is
    // away and plays again when it is back, and the title takes keys as before.
    @Test
    public void pauseStopsMelody() throws Exception {
        GameState sound = GameState.getInstance();
        assertTrue((boolean) field(sound, "playing"));
        controller.pause();
        assertFalse("stopped while paused", (boolean) field(sound, "playing"));
        controller.resume();
        assertTrue("playing again", (boolean) field(sound, "playing"));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(waitFor(() -> (int) field("titleCursor") == 1));
        assertEquals(0, (int) field("gameState"));
    }

    // The menu's タッチ位置 row: the calibration's nine points touched 5 right of and 3 above each,
    // each marked; 設定 brings the title back with the activity's loop running, and the offsets,
    // kept after a restart, are taken off a later touch.
    @Test
    public void touchCalibration() throws Exception {
        touchMenuRow(120);
        assertTrue("calibration", waitFor(() -> (int) field("gameState") == -10340));
        for (int[] point : (int[][]) field("calibrationPoints")) {
            tap(point[0] + 100 + 5, point[1] - 3);
        }
        assertEquals(9, (int) field("calibrationCount"));
        Bitmap screen = (Bitmap) field(field("backBuffer"), "bitmap");
        assertTrue("last point marked", waitFor(() -> screen.getPixel(940, 600) == 0xffffff00));
        tap(372, 70);
        assertTrue("title again", waitFor(() -> (int) field("gameState") == 0));
        assertTrue(controller.get().handler.hasCallbacks((Runnable) field(controller.get(), "adLoop")));
        finish();
        launch();
        assertArrayEquals(new int[] {5, 5, 5}, (int[]) field("avgX"));
        assertArrayEquals(new int[] {-3, -3, -3}, (int[]) field("avgY"));
        tap(140 + 5, 40 - 3);
        assertEquals(40, ((int[]) field("touchX"))[0]);
        assertEquals(40, ((int[]) field("touchY"))[0]);
    }

    // Keys: a gamepad's D-pad and B choose, its A goes back; the volume keys are left to the
    // system, back and menu are kept; the trackball rolls the cursor and its press chooses.
    @Test
    public void keyAndTrackballMapping() throws Exception {
        press(KeyEvent.KEYCODE_DPAD_DOWN, InputDevice.SOURCE_GAMEPAD);
        assertTrue(waitFor(() -> (int) field("titleCursor") == 1));
        press(KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD);
        assertTrue("data pages", waitFor(() -> (int) field("gameState") == 126));
        press(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        assertTrue("back to the title", waitFor(() -> (int) field("gameState") == 0));
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(view.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertEquals(0, (int) field("keyStateBits"));
        roll(MotionEvent.ACTION_MOVE, 0, 1);
        assertTrue("rolled down", waitFor(() -> (int) field("titleCursor") == 2));
        waitFor(() -> false, 10);
        roll(MotionEvent.ACTION_MOVE, -2, 1);
        waitFor(() -> false, 10);
        assertEquals("the wider roll, left, moves no title row", 2, (int) field("titleCursor"));
        roll(MotionEvent.ACTION_MOVE, 1, -2);
        assertTrue("rolled up", waitFor(() -> (int) field("titleCursor") == 1));
        roll(MotionEvent.ACTION_DOWN, 0, 0);
        roll(MotionEvent.ACTION_UP, 0, 0);
        assertTrue("data pages", waitFor(() -> (int) field("gameState") == 126));
    }

    // A touch at (x, y) where the landscape buttons are placed (the board's x is 100 more),
    // mapped to the screen as onTouchEvent maps it back.
    private void tap(int x, int y) throws Exception {
        float scale = (float) field("scale");
        float sx = (int) field("offsetX") + x * scale;
        float sy = (int) field("offsetY") + (y + 2) * scale;
        touch(sx, sy);
    }

    // The title's メニュー soft key opens the settings dialog; then its row at y is touched.
    private void touchMenuRow(int y) throws Exception {
        tap(372, 126);
        assertTrue("menu", waitFor(() -> (boolean) field("isSettingsDialog")));
        waitFor(() -> false, 25);
        tap(167 + 100, y);
    }

    // The rotate button asks for portrait; the host turns the screen and tells the surface.
    private void turnToPortrait() throws Exception {
        tap(50, 104);
        assertTrue("portrait asked", waitFor(() -> controller.get().getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
    }

    // The y of the touch button id, -1 while it is not laid out.
    private int labelY(int id) throws Exception {
        return label(id, "buttonY");
    }

    private int label(int id, String place) throws Exception {
        int[] ids = (int[]) field("buttonIds");
        for (int k = 0; k < (int) field("labelCount"); k++) {
            if (ids[k] == id) {
                return ((int[]) field(place))[k];
            }
        }
        return -1;
    }

    private void roll(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTrackballEvent(event);
        event.recycle();
    }
}
