package jp.ralrerel.majan43.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * STAND-IN for the ad network, which this build does not include. It has no ad to give: every
 * request (banner, interstitial, rewarded video) fails at once. Only a test's own call to
 * deliver(kind, true) makes the requests of that kind deliver an ad, a plain grey view, until the
 * test turns it off again.
 */
public final class AdStub {
    public static final int BANNER = 0;
    public static final int INTERSTITIAL = 1;
    public static final int REWARDED = 2;

    /** Hears the outcome of a request, at once and on the requesting thread. */
    public interface Listener {
        void onAdLoaded(int kind, View ad);

        void onAdFailed(int kind);
    }

    private static final boolean[] delivering = new boolean[3];

    private AdStub() {
    }

    /** For tests only: later requests of this kind deliver an ad (true) or fail (false). */
    public static void deliver(int kind, boolean on) {
        delivering[kind] = on;
    }

    public static void request(Context context, int kind, Listener listener) {
        if (!delivering[kind]) {
            listener.onAdFailed(kind);
            return;
        }
        View ad = new View(context);
        ad.setBackgroundColor(Color.GRAY);
        listener.onAdLoaded(kind, ad);
    }
}
