package jp.ralrerel.majan43;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import jp.ralrerel.majan43.stub.GameServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// The tests' shared helpers: the game servers' stand-in up around each test (unless the start
// command names a server), Majan43 launched and its surface given as the host would, finished with
// its game thread, keys, waits, fields and methods by reflection.
abstract class GameTestBase {
    ActivityController<Majan43> controller;
    MahjongView view;
    private boolean ownServer;

    @Before
    public void startServer() throws Exception {
        ownServer = System.getProperty("majan43.server") == null;
        if (ownServer) {
            GameServer.start(0);
            System.setProperty("majan43.server", GameServer.url());
        }
    }

    @After
    public void finishAndStopServer() throws Exception {
        if (controller != null) {
            finish();
        }
        if (ownServer) {
            GameServer.stop();
            System.clearProperty("majan43.server");
        }
    }

    // The activity created, without the surface: the game thread does not run.
    void createActivity() {
        controller = Robolectric.buildActivity(Majan43.class).setup();
        view = controller.get().view;
    }

    void launch() throws Exception {
        createActivity();
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
    }

    void finish() throws Exception {
        Thread game = (Thread) field("gameThread");
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        if (game != null) {
            game.join(5000);
        }
    }

    void press(int code) {
        press(code, 0);
    }

    // A key pressed and released on the input device source (0 a keyboard's).
    void press(int code, int source) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            controller.get().dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, 0, 0, 0, source));
        }
    }

    // From the title, the entry'th menu entry is chosen and its screen (state) awaited.
    void openTitleEntry(int entry, int state) throws Exception {
        assertTrue("title reached", waitFor(() -> (int) field("gameState") == 0));
        for (int i = 1; i <= entry; i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
            int expected = i;
            assertTrue(waitFor(() -> (int) field("titleCursor") == expected));
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("screen of entry " + entry, waitFor(() -> (int) field("gameState") == state));
    }

    // Presses the key until the game is in the state, at most tries times, each followed by up to
    // steps waits (a key that comes while the game thread is busy is dropped); true if it got there.
    boolean pressUntil(int code, int state, int tries, int steps) throws Exception {
        for (int i = 0; i < tries && (int) field("gameState") != state; i++) {
            press(code);
            waitFor(() -> (int) field("gameState") == state, steps);
        }
        return (int) field("gameState") == state;
    }

    // A touch (down, then up) at the screen's pixel, on the 1280x720 buffer that the view draws.
    void touch(float x, float y) throws Exception {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            waitFor(() -> false, 5);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    boolean waitFor(Check check) throws Exception {
        return waitFor(check, 1500);
    }

    boolean waitFor(Check check, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return false;
    }

    Object field(String name) throws Exception {
        return field(view, name);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    void set(String name, Object value) throws Exception {
        Field f = MahjongView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(view, value);
    }

    // The view's method of that name and argument count, called with the arguments.
    Object call(String name, Object... args) throws Exception {
        for (Method m : MahjongView.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(view, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
