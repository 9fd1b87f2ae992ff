// Stand-in for the MoPub SDK's rewarded ads: an ad unit fills once the SDK has finished
// initializing, and its ad plays through and closes at once. Callbacks come on the main looper.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedAds {

    private static final Set<String> loadedAdUnitIds = new HashSet<>();
    private static MoPubRewardedAdListener listener;

    public static void setRewardedAdListener(MoPubRewardedAdListener rewardedAdListener) {
        listener = rewardedAdListener;
    }

    /**
     * Requests nothing here, whereas the SDK asks its ad server for the unit and can fail for no
     * fill.
     */
    public static void loadRewardedAd(final String adUnitId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MoPub.getPersonalInformationManager() == null) {
                    listener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.SDK_NOT_INITIALIZED);
                    return;
                }
                loadedAdUnitIds.add(adUnitId);
                listener.onRewardedAdLoadSuccess(adUnitId);
            }
        });
    }

    public static boolean hasRewardedAd(String adUnitId) {
        return loadedAdUnitIds.contains(adUnitId);
    }

    public static void showRewardedAd(final String adUnitId) {
        final boolean ready = loadedAdUnitIds.remove(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onRewardedAdShowError(adUnitId, MoPubErrorCode.AD_NOT_READY);
                    return;
                }
                listener.onRewardedAdStarted(adUnitId);
                // The reward is empty here, whereas the SDK's reward carries a label and an
                // amount.
                listener.onRewardedAdCompleted(Collections.singleton(adUnitId), new MoPubReward());
                listener.onRewardedAdClosed(adUnitId);
            }
        });
    }
}
