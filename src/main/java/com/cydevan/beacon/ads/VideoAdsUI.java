/*
 * Overlay drawn over a VideoView with a skip or close button, an optional link button and a fading
 * toolbar that shows remaining time and progress. The constructor reads JSON metadata into a skip
 * interval in milliseconds: -1 means never skippable, 0 means skippable at once. It then inflates
 * a layout looked up by name and finds its children by tag. startTimers starts a self-reposting
 * runnable that polls the player position, counts down the skip label and refreshes the toolbar.
 * The link and skip actions come from setOnLinkRunnable and setOnSkipRunnable, and the back key
 * runs the skip action once the skip button is visible.
 */
package com.cydevan.beacon.ads;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;

class VideoAdsUI extends RelativeLayout {

    private final VideoView m_player;

    private final View m_toolbar;
    private final TextView m_timerLabel;
    private final ProgressBar m_progressBar;

    private final ImageButton m_skipButton;
    private TextView m_skipLabel;

    /**
     * Milliseconds before skipping is allowed; -1 when the ad is not user-closable.
     */
    private int m_skipInterval;
    /**
     * Remaining milliseconds until skip, recomputed from the playback position on each update
     * tick.
     */
    private int m_skipTimer;

    private Runnable m_linkClickRunnable;
    private Runnable m_skipClickRunnable;

    private final Runnable m_updateRunnable;

    /**
     * Flipped at the start of changeVisibility, so it holds the target state of the current fade
     * rather than what is on screen.
     */
    private boolean m_toolbarHidden = true;
    private AlphaAnimation m_toolbarAnimation = null;

    VideoAdsUI(final Context context, VideoView player, String metaData) {

        super(context);
        m_player = player;

        boolean userClosable = false;
        boolean rewardable = false;
        boolean linkDisabled = false;
        m_skipInterval = 0;
        // Missing keys keep their false defaults; unparseable metadata also leaves m_skipInterval
        // at 0, so skip is enabled at once below.
        try {
            JSONObject metaJson = new JSONObject(metaData);
            userClosable = metaJson.has("userClosable") ? metaJson.getBoolean("userClosable") : false;
            linkDisabled = metaJson.has("linkDisabled") ? metaJson.getBoolean("linkDisabled") : false;
            if (userClosable) {
                if (metaJson.has("minViewTimeSeconds")) {
                    // For example, a value of 5 becomes 5000 ms.
                    m_skipInterval = metaJson.getInt("minViewTimeSeconds") * 1000; // to ms
                }
            } else {
                m_skipInterval = -1; //ad will never be skipped
            }
            rewardable = metaJson.has("rewardable") ? metaJson.getBoolean("rewardable") : false;
        } catch (JSONException e) {

        }

        m_skipTimer = m_skipInterval;

        Resources resources = getContext().getResources();
        int layoutId = resources.getIdentifier("cydevan_ads_video_layout", "layout", getContext().getPackageName());
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);

        ImageButton linkButton = findViewWithTag("goto_btn");
        if (!linkDisabled) {
            linkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_linkClickRunnable != null) {
                        m_linkClickRunnable.run();
                    }
                }
            });
        } else {
            // Removed from the layout, not just hidden, so nothing can trigger the link action.
            linkButton.setVisibility(View.GONE);
            removeView(linkButton);
        }
        m_toolbar = findViewWithTag("progress_toolbar");
        m_timerLabel = m_toolbar.findViewWithTag("progress_timer");
        m_progressBar = m_toolbar.findViewWithTag("progress_bar");

        m_skipButton = findViewWithTag("skip_btn");
        m_skipLabel = findViewWithTag("skip_timer");

        if (rewardable) {
            m_skipButton.setImageResource(resources.getIdentifier("cydevan_ads_close_btn_selector", "drawable", getContext().getPackageName()));
        }
        // When the ad is not closable, the countdown label is removed and set to null, which turns
        // off the countdown in the update runnable and makes enableSkip a no-op.
        if (m_skipInterval >= 0) {
            m_skipButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_skipClickRunnable != null) {
                        m_skipClickRunnable.run();
                    }
                }
            });
        } else {
            m_skipLabel.setVisibility(View.GONE);
            removeView(m_skipLabel);
            m_skipLabel = null;
        }

        // Example: interval 5000 and position 1200 give a timer of 3800, and the label shows 4.
        // Once the position reaches 5000, the timer is 0 or less and skip is enabled.
        m_updateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    int currentTime = m_player.getCurrentPosition();

                    if (m_skipLabel != null) {
                        m_skipTimer = m_skipInterval - currentTime;
                        if (m_skipTimer <= 0) {
                            enableSkip();
                        }
                        updateSkipLabel();
                    }

                    updateTimer();

                    // Reposts itself; it stops only when onDetachedFromWindow removes it or the
                    // player throws.
                    postDelayed(m_updateRunnable, getUpdateRate());
                } catch (IllegalStateException e) {
                    //Most likely video ad already completed and media player released
                    setVisibility(View.GONE);
                }
            }
        };

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // Shows the initial count before playback; an interval of 0 reveals the skip button
        // immediately.
        if (m_skipInterval > 0) {
            updateSkipLabel();
        } else if (m_skipInterval == 0) {
            enableSkip();
        }
    }

    public void startTimers() {
        // Clamps the wait to the video length, so a 30000 ms interval on a 15000 ms video becomes
        // 15000. Call it once the player reports its duration.
        m_skipInterval = Math.min(m_player.getDuration(), m_skipInterval);
        m_skipTimer = m_skipInterval;
        if (m_skipInterval > 0) {
            updateSkipLabel();
        }
        postDelayed(m_updateRunnable, getUpdateRate());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it cannot dismiss the ad before skipping is allowed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canSkip()) {
                if (m_skipClickRunnable != null) {
                    m_skipClickRunnable.run();
                }
            }
            //Let's make sure the event does not propagate.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(m_updateRunnable);
    }

    private void updateSkipLabel() {
        if (m_skipLabel != null && m_skipTimer > 0) {
            // Rounds up to whole seconds: 3800 gives 3799/1000 = 3, plus 1 = 4, and exactly 3000
            // gives 3.
            int seconds = m_skipTimer - 1;
            seconds /= 1000;
            seconds += 1;
            m_skipLabel.setText(Integer.toString(seconds));
        }
    }

    /**
     * Polls faster while the toolbar is showing so the timer and progress bar update smoothly.
     */
    private int getUpdateRate() {
        if (m_toolbar.getVisibility() == View.VISIBLE) {
            return 50;
        }
        return 100;
    }

    private void updateTimer() {
        if (m_toolbar.getVisibility() != View.VISIBLE) {
            return;
        }
        int duration = m_player.getDuration();
        if (duration <= 0) {
            return;
        }
        int curPos = m_player.getCurrentPosition();
        // Remaining seconds round down: duration 95000 and position 10500 give 84, shown as
        // "1:24".
        int currentSeconds = ( duration - curPos ) / 1000;
        int min = currentSeconds / 60;
        int sec = currentSeconds % 60;

        String strTime = String.format("%d:%02d", min, sec);
        m_timerLabel.setText(strTime);
        // Progress in thousandths; 10500/95000 gives 110.
        m_progressBar.setProgress((int)(((double)curPos / duration) * 1000));
    }

    /**
     * A null skip label marks that the countdown is over or never existed, so repeated calls do
     * nothing.
     */
    void enableSkip() {
        if (m_skipLabel == null) {
            return;
        }
        m_skipLabel.setVisibility(View.GONE);
        removeView(m_skipLabel);
        m_skipLabel = null;
        m_skipButton.setVisibility(View.VISIBLE);
    }

    void changeVisibility(){
        if (m_toolbarHidden) {
            // Showing needs a known duration for the timer; hiding is always allowed.
            if (m_player.getDuration() <= 0) {
                return;
            }
        }
        float fromAlpha;
        float toAlpha;
        if (m_toolbarHidden) {
            fromAlpha = 0.0f;
            toAlpha = 1.0f;
            m_toolbarHidden = false;
        } else {
            fromAlpha = 1.0f;
            toAlpha = 0.0f;
            m_toolbarHidden = true;
        }
        // If a fade is still running, the new one starts from its current alpha to avoid a jump.
        // The old listener is cleared so its end callback cannot hide the toolbar or null the new
        // animation.
        if (m_toolbarAnimation != null) {
            m_toolbarAnimation.setAnimationListener(null);
            Transformation result = new Transformation();
            m_toolbarAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), result);
            fromAlpha = result.getAlpha();
            m_toolbarAnimation.cancel();
        }
        AlphaAnimation fadeAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        fadeAnimation.setDuration(200);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (m_toolbarHidden) {
                    m_toolbar.setVisibility(View.INVISIBLE);
                }
                m_toolbarAnimation = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        m_toolbarAnimation = fadeAnimation;

        // Made visible and refreshed before fading in; when fading out, the view stays visible
        // until onAnimationEnd sets it INVISIBLE.
        if (!m_toolbarHidden) {
            m_toolbar.setVisibility(View.VISIBLE);
            updateTimer();
        }

        m_toolbar.startAnimation(fadeAnimation);
    }

    boolean canSkip(){
        // The skip button's visibility is the only record of whether skipping is allowed.
        return m_skipButton.getVisibility() == View.VISIBLE;
    }

    void setOnLinkRunnable(Runnable runnable) {
        m_linkClickRunnable = runnable;
    }

    void setOnSkipRunnable(Runnable runnable) {
        m_skipClickRunnable = runnable;
    }
}
