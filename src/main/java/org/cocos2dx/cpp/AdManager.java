/*
 * Wraps the MoPub SDK's interstitial and rewarded ads behind one shared AdManager and reports each
 * ad event to AppActivity.advertisementCallback as a string. init configures the mediated
 * networks, starts the SDK and registers the rewarded listener. Once initialization finishes, it
 * reports completion and loads both ad types. After failures, shows and dismissals, ads are
 * reloaded through Handler delays. Interstitial retries back off and stop after repeated failures,
 * and the rewardedCompleted flag carries the reward result from the completion callback to the
 * close callback.
 */
package org.cocos2dx.cpp;

import android.os.Handler;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.AdColonyAdapterConfiguration;
import com.mopub.mobileads.AppLovinAdapterConfiguration;
import com.mopub.mobileads.ChartboostAdapterConfiguration;
import com.mopub.mobileads.FacebookAdapterConfiguration;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.mopub.mobileads.InMobiAdapterConfiguration;
import com.mopub.mobileads.IronSourceAdapterConfiguration;
import com.mopub.mobileads.MintegralAdapterConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;
import com.mopub.mobileads.PangleAdapterConfiguration;
import com.mopub.mobileads.TapjoyAdapterConfiguration;
import com.mopub.mobileads.UnityAdsAdapterConfiguration;
import com.mopub.mobileads.VungleAdapterConfiguration;

import java.util.HashMap;
import java.util.Set;

/**
 * Obtained through getInstance; it is also the listener of every MoPubInterstitial that
 * loadInterstitial creates, so interstitial callbacks arrive here.
 */
public class AdManager
        implements MoPubInterstitial.InterstitialAdListener
{
    /**
     * Current interstitial; null before the first load and after destroy, and replaced by each
     * loadInterstitial call.
     */
    MoPubInterstitial mInterstitial = null;

    public void loadRewarded()
    {
        MoPubRewardedAds.loadRewardedAd(REWARDED_ID);
    }

    /**
     * Loading stops once more than 60 consecutive failures are counted; onInterstitialLoaded
     * resets the count, so one success allows retries again.
     */
    public void loadInterstitial()
    {
        if (interstitialLoadFailCount > 60)
            return;

        // Release the previous ad first, so it no longer holds the activity and the listener.
        destroy();
        mInterstitial = new MoPubInterstitial(AppManager.getInstance().appActivity, INTERSTITIAL_ID);
        mInterstitial.setInterstitialAdListener(this);
        mInterstitial.load();
    }

    public boolean hasRewarded()
    {
        return MoPubRewardedAds.hasRewardedAd(REWARDED_ID);
    }

    /**
     * Returns false before the first load and after destroy, so showInterstitial never touches a
     * null mInterstitial.
     */
    public boolean hasInterstitial()
    {
        return mInterstitial != null && mInterstitial.isReady();
    }

    public void showRewarded()
    {
        // Runs on the UI thread, so callers on other threads can call this method.
        AppManager.getInstance().appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (!hasRewarded())
                {
                    // With no ad ready, the caller still gets an outcome event right away instead
                    // of waiting for a callback that will not come.
                    AppActivity.advertisementCallback("rewarded_skipped");
                    return;
                }

                // Reset before each show so a reward from an earlier show cannot mark this one
                // completed; onRewardedAdCompleted sets it and onRewardedAdClosed reads it.
                rewardedCompleted = false;
                MoPubRewardedAds.showRewardedAd(REWARDED_ID);
            }
        });
    }

    public void showInterstitial()
    {
        AppManager.getInstance().appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // With nothing ready, no event is sent.
                if (!hasInterstitial())
                    return;

                // A show that returns false is handled as a dismissal: interstitial_dismissed is
                // reported and a reload is scheduled 3 s later.
                if (!mInterstitial.show())
                    onInterstitialDismissed(mInterstitial);
            }
        });
    }

    /**
     * Call once before any load or show; the ad loads begin only from the initialization callback
     * below.
     */
    public void init()
    {
        final HashMap<String, String> emptyOptions = new HashMap<>();
        final HashMap<String, String> npaOptions = new HashMap<>();
        // This options map goes only to the Google Play Services adapter; the networks that take
        // no options share one empty map.
        npaOptions.put("npa", "0");

        final HashMap<String, String> applovinConfiguration = new HashMap<>();
        applovinConfiguration.put("sdk_key", "YOUR_APPLOVIN_SDK_KEY");

        final HashMap<String, String> pangleConfiguration = new HashMap<>();
        pangleConfiguration.put("app_id", "YOUR_PANGLE_APP_ID");

        final HashMap<String, String> mintegralConfiguration = new HashMap<>();
        mintegralConfiguration.put("appId", "YOUR_MINTEGRAL_APP_ID");
        mintegralConfiguration.put("appKey", "YOUR_MINTEGRAL_APP_KEY");

        // Each call registers an adapter configuration class by name with its options map; the
        // builder is keyed by the rewarded ad unit id.
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(REWARDED_ID)
                .withMediatedNetworkConfiguration(GooglePlayServicesAdapterConfiguration.class.getName(), npaOptions)
                .withMediatedNetworkConfiguration(AppLovinAdapterConfiguration.class.getName(), applovinConfiguration)
                .withMediatedNetworkConfiguration(UnityAdsAdapterConfiguration.class.getName(), emptyOptions)
                .withMediatedNetworkConfiguration(FacebookAdapterConfiguration.class.getName(), emptyOptions)
                .withMediatedNetworkConfiguration(ChartboostAdapterConfiguration.class.getName(), emptyOptions)
                .withMediatedNetworkConfiguration(AdColonyAdapterConfiguration.class.getName(), emptyOptions)
                .withMediatedNetworkConfiguration(IronSourceAdapterConfiguration.class.getName(), emptyOptions)
                .withMediatedNetworkConfiguration(TapjoyAdapterConfiguration.class.getName(), emptyOptions)
                .withMediatedNetworkConfiguration(VungleAdapterConfiguration.class.getName(), emptyOptions)
                .withMediatedNetworkConfiguration(InMobiAdapterConfiguration.class.getName(), emptyOptions)
                .withMediatedNetworkConfiguration(PangleAdapterConfiguration.class.getName(), pangleConfiguration)
                .withMediatedNetworkConfiguration(MintegralAdapterConfiguration.class.getName(), mintegralConfiguration)
                .build();

        MoPub.initializeSdk(AppManager.getInstance().appActivity, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished()
            {
                // The native callback may not be linked yet; such failures are ignored
                try {
                    // The event name tells the caller whether GDPR applies; a NullPointerException
                    // falls back to the plain completion event.
                    if (MoPub.getPersonalInformationManager() != null && MoPub.getPersonalInformationManager().gdprApplies())
                        AppActivity.advertisementCallback("mopub_init_complete_gdpr");
                    else
                        AppActivity.advertisementCallback("mopub_init_complete");
                }
                catch (NullPointerException e)
                {
                    try {
                        AppActivity.advertisementCallback("mopub_init_complete");
                    }
                    catch (UnsatisfiedLinkError linkError) {}
                }
                catch (UnsatisfiedLinkError e) {}

                // Loading waits until the SDK has finished initializing, and it still runs when
                // the callback above throws and is caught.
                loadInterstitial();
                loadRewarded();
            }
        });

        // One listener serves every rewarded ad unit and is set after initializeSdk is called.
        MoPubRewardedAds.setRewardedAdListener(new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(String adUnitId)
            {
            }

            @Override
            public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode)
            {
                // Load failures retry after a fixed 3 s with no counter, unlike interstitials, so
                // retries continue as long as loads fail.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        loadRewarded();
                    }
                }, 3000);
            }

            @Override
            public void onRewardedAdStarted(String adUnitId)
            {
                AppActivity.advertisementCallback("rewarded_showed");
            }

            @Override
            public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode)
            {
                // The caller is told the ad was skipped, and a new ad is requested 1 s later.
                AppActivity.advertisementCallback("rewarded_skipped");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        loadRewarded();
                    }
                }, 1000);
            }

            @Override
            public void onRewardedAdClicked(String adUnitId)
            {
            }

            @Override
            public void onRewardedAdClosed(String adUnitId)
            {
                // Reports completed only if onRewardedAdCompleted fired between showRewarded and
                // this close.
                if (rewardedCompleted)
                    AppActivity.advertisementCallback("rewarded_completed");
                else
                    AppActivity.advertisementCallback("rewarded_skipped");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        loadRewarded();
                    }
                }, 1000);
            }

            @Override
            public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward)
            {
                rewardedCompleted = true;
            }
        });
    }

    /**
     * Releases the current interstitial and clears the field; when the field is already null,
     * nothing happens.
     */
    public void destroy()
    {
        if (mInterstitial != null)
        {
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {
        // Success clears the back-off, so the next failure again waits 3 s.
        interstitialLoadFailCount = 0;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {
        // The delay uses the count before this failure's increment: count 0 waits 3000 ms, count 5
        // waits 8000 ms, count 60 waits 63000 ms. The runnable then increments the count, and
        // loadInterstitial stops once the count reaches 61.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialLoadFailCount += 1;
                loadInterstitial();
            }
        }, 3000 + interstitialLoadFailCount * 1000);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {}

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
        // The caller is notified first; the next ad is then requested 3 s later.
        AppActivity.advertisementCallback("interstitial_dismissed");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadInterstitial();
            }
        }, 3000);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {}


    /**
     * Created lazily on first use; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized AdManager getInstance()
    {
        if (_instance == null)
            _instance = new AdManager();
        return _instance;
    }
    private final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private final String REWARDED_ID = "YOUR_REWARDED_AD_UNIT_ID";
    private static AdManager _instance;

    /**
     * Consecutive interstitial load failures; it sets the retry delay and the cutoff in
     * loadInterstitial.
     */
    private int interstitialLoadFailCount = 0;
    /**
     * Set by onRewardedAdCompleted, read by onRewardedAdClosed and reset by showRewarded.
     */
    private boolean rewardedCompleted = false;
}
