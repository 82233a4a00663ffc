package jp.ralrerel.majan43;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command, not a test (surefire leaves it out unless -Dtest names it). It runs Majan43 as
 * Android would on a 720x1280 phone (360x640 dp, xhdpi) and plays the host's part: the surface
 * callbacks, the main looper, the keys and touches, the screen rotation that the activity asks for.
 * Input is -Dmajan43.keys (a comma list) or else standard input, one a line: a key name
 * (DPAD_DOWN, DPAD_CENTER, BACK, MENU, ...), "touch X Y" in screen pixels, "wait MS",
 * "restart" (the activity destroyed and started again; the saved files stay), or "pause" and
 * "resume" (the activity paused and resumed, the melody's state printed). The screen (the view's
 * back buffer) is written to out/NNN.png (-Dmajan43.out for another dir) at the start and after
 * each line, each line being followed by -Dmajan43.wait ms (500) for the game
 * thread. When input ends, the activity is destroyed, which ends the game thread. Unless
 * -Dmajan43.server names a server already running, the game servers' stand-in is started for the
 * run and the property pointed at it. -Dmajan43.data=DIR keeps the app's files (the save data) in DIR
 * from one run to the next: they are copied in before the start and back after the end.
 *   mvn -B -q test -Dtest=StartRun -Dmajan43.keys=DPAD_DOWN,DPAD_CENTER
 * Standard input reaches only a test run in Maven's own JVM, after a build (whose exec steps would
 * read it):
 *   mvn -B -q test-compile; mvn -B -q surefire:test -Dtest=StartRun -DforkCount=0
 *       -Drobolectric.usePreinstrumentedJars=false < keys.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun extends GameTestBase {
    private static final long STEP = Long.getLong("majan43.wait", 500);

    private Majan43 activity;
    private int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @Test
    public void run() throws Exception {
        String keys = System.getProperty("majan43.keys");
        BufferedReader in = new BufferedReader(keys != null
                ? new StringReader(keys.replace(',', '\n'))
                : new InputStreamReader(System.in, "UTF-8"));
        File out = new File(System.getProperty("majan43.out", "out"));
        out.mkdirs();
        File data = new File(System.getProperty("majan43.data", ""));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        copy(data, files);
        start();
        int shot = 0;
        save(view, new File(out, String.format("%03d.png", shot++)));
        String line;
        while (!activity.isFinishing() && (line = in.readLine()) != null) {
            String[] word = line.trim().split("\\s+");
            if (word[0].isEmpty()) {
                continue;
            }
            if (word[0].equals("touch")) {
                touch(MotionEvent.ACTION_DOWN, word);
                settle(100);
                touch(MotionEvent.ACTION_UP, word);
            } else if (word[0].equals("restart")) {
                end();
                start();
            } else if (word[0].equals("pause") || word[0].equals("resume")) {
                // The app sent away (home key) and brought back; the sound stand-in's state is printed.
                if (word[0].equals("pause")) {
                    controller.pause();
                } else {
                    controller.resume();
                }
                System.out.println("majan43: " + word[0] + ", melody "
                        + ((boolean) field(GameState.getInstance(), "playing") ? "playing" : "stopped"));
            } else if (word[0].equals("wait")) {
                settle(Long.parseLong(word[1]));
            } else if (word[0].equals("record")) {
                // What the end of a game records: saveRanking(score, table), table 1 for money.
                call("saveRanking", Integer.parseInt(word[1]), Integer.parseInt(word[2]));
            } else if (word[0].equals("text")) {
                // The dialog's text field gets the rest of the line, then its OK is pressed.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                EditText field = (EditText) shadowOf(dialog).getView();
                field.setText(line.trim().substring(4).trim());
                System.out.println("majan43: dialog " + shadowOf(dialog).getTitle() + ": " + field.getText());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else {
                int code = KeyEvent.class.getField("KEYCODE_" + word[0]).getInt(null);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                settle(100);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            settle(STEP);
            save(view, new File(out, String.format("%03d.png", shot++)));
            // The browser is the host's: the intent it would get is printed.
            android.content.Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("majan43: started " + started.getAction() + " " + started.getData());
            }
        }
        end();
        if (!data.getPath().isEmpty()) {
            data.mkdirs();
            copy(files, data);
        }
        System.out.println("majan43: " + shot + " screens in " + out);
    }

    /** Starts the activity as Android would and lets the game thread run up. */
    private void start() throws Exception {
        launch();
        activity = controller.get();
        settle(4 * STEP);
    }

    /** Destroys the activity, which ends the game thread; its saved files stay. */
    private void end() throws Exception {
        if (!activity.isFinishing()) {
            activity.finish();
        }
        finish();
        controller = null;
    }

    private void touch(int action, String[] word) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                Float.parseFloat(word[1]), Float.parseFloat(word[2]), 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets ms pass for the game thread while the main looper runs what it posts. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            rotate();
        }
    }

    /** Turns the screen as the activity asked, then tells the surface its new size. */
    private void rotate() {
        int want = activity.getRequestedOrientation();
        if (want == requested) {
            return;
        }
        requested = want;
        boolean land = want == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        boolean port = want == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        MahjongView view = activity.view;
        if (!land && !port || land == view.getWidth() > view.getHeight()) {
            return;
        }
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
    }

    private static void save(MahjongView view, File file) throws Exception {
        Bitmap bitmap = (Bitmap) field(field(view, "backBuffer"), "bitmap");
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private static void copy(File from, File to) throws Exception {
        File[] names = from.listFiles();
        for (int i = 0; names != null && i < names.length; i++) {
            Files.copy(names[i].toPath(), new File(to, names[i].getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
