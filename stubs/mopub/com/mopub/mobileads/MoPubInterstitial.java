// Stand-in for the MoPub SDK's interstitial ad: it fills once the SDK has finished initializing,
// and its ad closes as soon as it is shown. Callbacks come on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;

public class MoPubInterstitial {

    public interface InterstitialAdListener {

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean ready = false;

    /**
     * Both arguments are ignored here, whereas the MoPub SDK uses the ad unit ID to request ads
     * for that unit.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        listener = interstitialAdListener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A destroyed ad reports nothing more.
                if (listener == null) {
                    return;
                }
                // Here a load fails only before initialization, whereas the SDK's loads can also
                // fail for no fill or network errors.
                if (MoPub.getPersonalInformationManager() == null) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.SDK_NOT_INITIALIZED);
                    return;
                }
                ready = true;
                listener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
