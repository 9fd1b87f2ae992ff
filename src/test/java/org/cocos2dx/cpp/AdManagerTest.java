/*
 * Drives AdManager through startup and both ad types under Robolectric, reading what it reports to
 * the game from ShadowAppActivity's event list. The MoPub classes used here fill any ad once
 * initialization has finished and call back through the main looper. The tests therefore advance
 * the looper's clock with idleFor to let callbacks and scheduled reloads run, and use
 * millisToNextTask to see how far off the next task is.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubRewardedAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * A static list shared by every test, which is why it is cleared before each one.
     */
    private final List<String> events = ShadowAppActivity.events;

    @Before
    public void forgetEarlierGames() {
        // Robolectric keeps the game's singletons, the ad SDK's state and the native side's events
        // from one test to the next.
        events.clear();
        // A null instance makes getInstance build a fresh AdManager, and a null manager makes
        // MoPub count as not initialized.
        ReflectionHelpers.setStaticField(AdManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(MoPub.class, "personalInformationManager", null);
        ReflectionHelpers.<Set<String>>getStaticField(MoPubRewardedAds.class, "loadedAdUnitIds").clear();
    }

    private static AdManager startGame() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Runs the tasks due now, which the tests expect to cover initialization and both first
        // loads.
        idleFor(0);
        return AdManager.getInstance();
    }

    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static long millisToNextTask() {
        // Both times are in uptime milliseconds, so the difference is the delay still to wait.
        return shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void startReportsTheSdkReadyAndLoadsBothAds() {
        AdManager ads = startGame();
        assertEquals(List.of("mopub_init_complete"), events);
        assertTrue(ads.hasInterstitial());
        assertTrue(ads.hasRewarded());
    }

    @Test
    public void startReportsGdprWhereTheStoredConsentSaysItApplies() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("IABTCF_gdprApplies", 1).commit();
        startGame();
        assertEquals(List.of("mopub_init_complete_gdpr"), events);
    }

    @Test
    public void interstitialIsDismissedThenReloadedThreeSecondsLater() {
        AdManager ads = startGame();
        ads.showInterstitial();
        idleFor(0);
        assertEquals(List.of("mopub_init_complete", "interstitial_dismissed"), events);
        // The reload is due exactly 3000 ms after the dismissal: it has not happened at 2999 ms
        // but has at 3000.
        idleFor(2999);
        assertFalse(ads.hasInterstitial());
        idleFor(1);
        assertTrue(ads.hasInterstitial());
    }

    @Test
    public void destroyDropsTheInterstitialSoNothingShows() {
        AdManager ads = startGame();
        // destroy clears the listener and the ready flag, so showInterstitial is expected to show
        // and report nothing.
        ads.destroy();
        assertFalse(ads.hasInterstitial());
        ads.showInterstitial();
        idleFor(5000);
        assertEquals(List.of("mopub_init_complete"), events);
    }

    @Test
    public void interstitialLoadsRetryLaterEachTimeAndStopPastSixtyFailures() {
        // The activity never starts, so the ad SDK never finishes initializing and every load fails.
        AppManager.getInstance().appActivity = Robolectric.buildActivity(AppActivity.class).get();
        AdManager.getInstance().loadInterstitial();
        idleFor(0);
        assertEquals(3000, millisToNextTask());
        idleFor(3000);
        assertEquals(4000, millisToNextTask());
        // If each delay is 1000 ms longer than the last, sixty of them take 60×3000 +
        // 1000×(0+…+59) = 1,950,000 ms, about 32.5 minutes, which fits inside this hour; an empty
        // queue afterwards means the retries stopped.
        idleFor(Duration.ofHours(1).toMillis());
        assertTrue(shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void rewardedIsShownAndCompletedThenReloadedASecondLater() {
        AdManager ads = startGame();
        ads.showRewarded();
        idleFor(0);
        assertEquals(List.of("mopub_init_complete", "rewarded_showed", "rewarded_completed"), events);
        assertFalse(ads.hasRewarded());
        idleFor(1000);
        assertTrue(ads.hasRewarded());
    }

    @Test
    public void rewardedWithNoneReadyIsSkipped() {
        AdManager ads = startGame();
        ads.showRewarded();
        ads.showRewarded();
        // No idling follows, so the first show's callbacks are still queued; the skipped event
        // comes from the second call, after the first call already took the unit out of the loaded
        // set.
        assertEquals(List.of("mopub_init_complete", "rewarded_skipped"), events);
    }
}
