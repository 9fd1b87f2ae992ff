/*
 * Launches VideoAdsActivity under Robolectric with varied metadata JSON and checks the overlay it
 * builds. start builds the activity with a fixed video URI and link, play feeds a duration and
 * position through the VideoView's shadow and advances the main looper before views are read, and
 * views are found by tag, where null means a view was removed.
 */
package com.cydevan.beacon.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsActivityTest {

    private static final String LINK = "https://example.com/offer";

    private VideoAdsActivity activity;
    private VideoView player;
    private ShadowVideoView video;

    private void start(String metaData) {
        // setup runs create, start and resume, and the VideoView is the root's child 0 because
        // onCreate adds it before the overlay.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoAdsActivity.class)
                .putExtra("video", "file:///ad.mp4").putExtra("metaData", metaData).putExtra("link", LINK);
        activity = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get();
        player = (VideoView) overlay().getChildAt(0);
        video = shadowOf(player);
    }

    /** The screen's root, holding the VideoView and the overlay. */
    private ViewGroup overlay() {
        // The content container's child is the FrameLayout given to setContentView, and its child
        // 1 is the VideoAdsUI.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View view(String tag) {
        return overlay().findViewWithTag(tag);
    }

    private void play(int durationMillis, int positionMillis) {
        video.setDuration(durationMillis);
        // Called with null because the activity's listener ignores its argument; it starts the
        // player and the overlay's timers.
        video.getOnPreparedListener().onPrepared(null);
        player.seekTo(positionMillis);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private boolean pressBack() {
        // True means the key was consumed, so the tests check isFinishing to tell whether back
        // also closed the activity.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void closableAdCountsDownThenItsSkipButtonClosesIt() {
        start("{\"userClosable\": true, \"minViewTimeSeconds\": 5}");
        assertEquals("5", ((TextView) view("skip_timer")).getText().toString());
        play(30000, 2500);
        // A 5 s minimum less 2.5 s played leaves 2.5 s, which the test expects shown as 3.
        assertEquals("3", ((TextView) view("skip_timer")).getText().toString());
        assertTrue(pressBack());
        assertFalse(activity.isFinishing());

        play(30000, 5000);
        // At 5 s the countdown is over, so the timer view is expected gone and the skip button is
        // expected to finish the activity through its skip runnable.
        assertNull(view("skip_timer"));
        assertTrue(view("skip_btn").performClick());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nonClosableAdIsNeverSkippableAndClosesWhenItEnds() {
        start("{\"userClosable\": false}");
        play(30000, 30000);
        assertFalse(view("skip_btn").isShown());
        assertTrue(pressBack());
        // Unlike the closable ad, back is consumed here even at the end of the video; only the
        // completion callback finishes it, because canSkip is false.
        assertFalse(activity.isFinishing());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkButtonOpensTheLinkUnlessDisabled() {
        start("{}");
        view("goto_btn").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LINK, opened.getDataString());

        // A second activity is started and view now searches it; the disabled link is expected to
        // leave no button.
        start("{\"linkDisabled\": true}");
        assertNull(view("goto_btn"));
    }

    @Test
    public void rewardableAdShowsTheCloseImage() {
        start("{\"userClosable\": true, \"rewardable\": true}");
        int closeImage = activity.getResources()
                .getIdentifier("cydevan_ads_close_btn_selector", "drawable", activity.getPackageName());
        assertEquals(closeImage, shadowOf(((ImageButton) view("skip_btn")).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapShowsTheToolbarWithTimeLeftAndProgress() {
        start("{}");
        // For a 60 s video at 15 s, the toolbar is expected to show 45 s left as 0:45 and progress
        // 250 for a quarter played.
        play(60000, 15000);
        overlay().getChildAt(1).performClick();
        assertTrue(view("progress_toolbar").isShown());
        assertEquals("0:45", ((TextView) view("progress_timer")).getText().toString());
        assertEquals(250, ((ProgressBar) view("progress_bar")).getProgress());

        overlay().getChildAt(1).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(view("progress_toolbar").isShown());
    }

    @Test
    public void malformedMetadataLeavesTheAdSkippableAtOnce() {
        start("not json");
        assertTrue(view("skip_btn").isShown());
        assertTrue(pressBack());
        assertTrue(activity.isFinishing());
    }
}
