package jp.ralrerel.majan43;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import jp.ralrerel.majan43.ads.AdStub;

/**
 * The activity that Android starts. It shows the MahjongView with a banner strip over its top and
 * keeps the flags that the view's game thread reads in step with its lifecycle. The game thread
 * calls most methods here, so what touches a view is posted to the handler.
 */
public class Majan43 extends Activity implements AdStub.Listener {
    // Alive from onCreate until finish or onDestroy.
    static volatile boolean active;
    // Set while paused: the game thread waits in waitForMain.
    static volatile boolean suspended;
    // The view calls setDialogMode around its own dialogs only with this set.
    static boolean pauseOnDialog = true;
    static boolean skipKeyFilter;
    static boolean fixedOrientation;
    // Set by the game thread before it posts setScreenOrientation, which clears it.
    static volatile boolean orientationPending;
    // Set while an interstitial is requested or on screen; the game thread waits for it to clear.
    static volatile boolean interstitialShowing;
    static boolean isEmulator = Build.FINGERPRINT.startsWith("generic");
    static boolean ignoreKeyboard;
    static boolean wideScreen;
    static boolean offsetButtons;
    static boolean autoBanner;
    // With this set, the portrait layout leaves a strip of adHeight over the board for the banner.
    static boolean isAlwaysAd = true;
    static boolean isAdNoVisible;
    // The banner's size in pixels, 320x50 dp.
    static int adWidth;
    static int adHeight;
    static String userKey;

    final Handler handler = new Handler();
    // The rewarded video: the game thread sets adRequested (clearing adLoaded and adFailed), waits
    // for adLoaded or adFailed, then sets adShowing and waits until it is cleared.
    volatile boolean adLoaded;
    volatile boolean adFailed;
    volatile boolean adRequested;
    volatile boolean adShowing;
    // An interstitial or rewarded video is on screen; a touch on the view hides it.
    volatile boolean adVisible;

    MahjongView view;
    private FrameLayout root;
    private FrameLayout banner;
    private View shownAd;
    private View rewardAd;
    private volatile boolean bannerWanted = true;
    private volatile boolean dialogMode;
    private volatile boolean noAds;

    private final Runnable showBanner = new Runnable() {
        @Override
        public void run() {
            boolean show = bannerWanted && !dialogMode && !noAds && !isAdNoVisible;
            banner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    };

    // The activity loop: answers the view's rewarded-video flags every 100 ms while running.
    private final Runnable adLoop = new Runnable() {
        @Override
        public void run() {
            if (adRequested) {
                adRequested = false;
                rewardAd = null;
                AdStub.request(Majan43.this, AdStub.REWARDED, Majan43.this);
            }
            if (adShowing && rewardAd != null && shownAd == null) {
                showAd(rewardAd);
                rewardAd = null;
            }
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        float density = getResources().getDisplayMetrics().density;
        adWidth = (int) (320 * density);
        adHeight = (int) (50 * density);
        view = new MahjongView(this);
        view.setHost(this);
        // The saved configuration (orientation, options, touch calibration) is read here, and the
        // screen is turned to the orientation that it gives.
        int orientation = view.updateOrientation();
        view.setOrientation(orientation, getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        setScreenOrientation(orientation);
        root = new FrameLayout(this);
        root.addView(view);
        banner = new FrameLayout(this);
        root.addView(banner, new FrameLayout.LayoutParams(adWidth, adHeight,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        view.requestFocus();
        AdStub.request(this, AdStub.BANNER, this);
        showBanner.run();
    }

    @Override
    protected void onResume() {
        super.onResume();
        suspended = false;
        setRunning(true);
        // The surface's frames are shown again, the melody starts again and held keys are dropped.
        view.handleResume();
    }

    @Override
    protected void onPause() {
        suspended = true;
        setRunning(false);
        // The melody stops while the app is away.
        view.stopMusic();
        super.onPause();
    }

    @Override
    public void finish() {
        active = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        active = false;
        // The game thread leaves waitForMain and its loop ends.
        suspended = false;
        view.stopGame();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onAdLoaded(int kind, View ad) {
        if (kind == AdStub.BANNER) {
            banner.addView(ad);
        } else if (kind == AdStub.INTERSTITIAL) {
            showAd(ad);
        } else {
            rewardAd = ad;
            adLoaded = true;
        }
    }

    @Override
    public void onAdFailed(int kind) {
        if (kind == AdStub.INTERSTITIAL) {
            interstitialShowing = false;
        } else if (kind == AdStub.REWARDED) {
            adFailed = true;
        }
    }

    private void showAd(View ad) {
        root.addView(ad);
        shownAd = ad;
        adVisible = true;
    }

    /** Closes the interstitial or rewarded video on screen; the waiting game thread goes on. */
    void hideAd() {
        if (shownAd == null) {
            return;
        }
        root.removeView(shownAd);
        shownAd = null;
        adVisible = false;
        interstitialShowing = false;
        adShowing = false;
    }

    /** The game thread waits while interstitialShowing stays set. */
    void showInterstitialAd() {
        if (noAds) {
            return;
        }
        interstitialShowing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdStub.request(Majan43.this, AdStub.INTERSTITIAL, Majan43.this);
            }
        });
    }

    void setBannerVisible(boolean visible) {
        bannerWanted = visible;
        handler.post(showBanner);
    }

    /** The banner is hidden while the view shows a dialog of its own. */
    void setDialogMode(boolean on) {
        dialogMode = on;
        handler.post(showBanner);
    }

    /** With the no-ad reward in force there is no banner and no interstitial. */
    void setOption(boolean noAd) {
        noAds = noAd;
        handler.post(showBanner);
    }

    /** The no-ad reward has just been granted. */
    void setLocked(boolean locked) {
        setOption(locked);
    }

    void setRunning(boolean running) {
        handler.removeCallbacks(adLoop);
        if (running) {
            handler.post(adLoop);
        }
    }

    /** Runs on the handler: 1 (or -1) is landscape, 6 follows the sensor, others are portrait. */
    void setScreenOrientation(int orientation) {
        if (orientation == 1 || orientation == -1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 6) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        orientationPending = false;
    }

    /** The game thread has stopped (the view in state -4): the app closes. */
    void closeApp() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
