/*
 * Shows and hides the unmute control drawn over each video item, and handles the user unmuting,
 * either by tapping that control or by pressing a volume key. Each instance belongs to one
 * BaseVideoItemView and receives events from the default EventBus between onVideoItemActive and
 * onVideoItemInactive. Every instance shares two static flags. volumeKeyPressed makes
 * updateVisibility hide both controls, and controlsVisible records that the wide control has
 * already been shrunk into the small one. updateVisibility sets the views from those flags and the
 * settings, and scheduleAutoHide queues the shrink. Events posted by one instance make the other
 * registered instances redraw.
 */
package com.samsung.android.interactivelockscreen;

import app.feed.AudioControlsVisibleEvent;
import app.feed.AudioUnmutedEvent;
import app.feed.CurrentIndexEvent;
import app.feed.LockScreenResetEvent;
import app.feed.MuteStateEvent;
import app.feed.VolumeKeyEvent;

import app.feed2.SettingsPage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.hl.utils.FeedAnalytics;
import app.hl.utils.Logger;
import app.hl.utils.NcdHlUtils;
import app.hl.utils.VisibilityAnimator;

import com.samsung.android.interactivelockscreen.views.BaseVideoItemView;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.ThreadMode;

public final class AudioControls
{
    private final String tag;


    /**
     * The item whose layout holds the controls. Its index is compared with each CurrentIndexEvent,
     * and its audio state is refreshed after an unmute.
     */
    private final BaseVideoItemView videoItem;


    public static final Companion Companion = new Companion(null);


    /**
     * Fade length in ms (120) used when the controls are hidden after an unmute.
     */
    private final long animDuration;

    /**
     * 300 ms, used twice: as the length of the shrink animation and text fade, and as the wait
     * before the small control replaces the wide one.
     */
    private final long unmuteDelay;

    /**
     * How long, in ms (5000), the wide control stays before it is shrunk.
     */
    private final long autoHideDelay;

    /**
     * The wide control that holds the unmute text. A click on it, or on the small container,
     * unmutes.
     */
    private final View audioControlsContainer;

    private final View audioControlsContainerSmall;

    private final View unmuteTextView;

    /**
     * Read from a dimension resource in pixels and truncated to int, as is compactWidth.
     */
    private final int expandedSize;

    private final int compactWidth;

    /**
     * Carries only the queued auto-hide, so removeCallbacksAndMessages(null) on this handler
     * cancels that and nothing else.
     */
    private final Handler mainHandler;

    /**
     * A separate handler for the 300 ms swap to the small control, so cancelling the auto-hide on
     * mainHandler cannot drop a swap that has already started.
     */
    private final Handler unmuteHandler;

    /**
     * Static, so one unmute on any item hides the controls of every item that redraws afterwards.
     * Only resetUi or setVolumeKeyPressed change it back.
     */
    private static boolean volumeKeyPressed;

    /**
     * Static. It becomes true once any item has shrunk its wide control. From then on, each item
     * that redraws shows the small control, and scheduleAutoHide queues nothing.
     */
    private static boolean controlsVisible;

    /** The sound follows the volume once the user has unmuted or pressed a volume key. */
    public static boolean isVolumeControlEnabled() {
        return volumeKeyPressed;
    }

    public static void reset() {
        Companion.reset();
    }


    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final boolean isVolumeKeyActive() {
            return volumeKeyPressed;
        }

        public final void reset() {
            resetUi();
        }

        /**
         * Clears both shared flags so the next updateVisibility shows the wide control again.
         * LockScreenResetEvent is posted only while isOpenFeedOnMute is on, and each registered
         * instance answers it by redrawing and queueing the auto-hide.
         */
        public final void resetUi() {
            Logger.INSTANCE.info("AudioControls", "updateUI reset");
            volumeKeyPressed = false;
            controlsVisible = false;
            if (SettingsPage.Companion.isOpenFeedOnMute()) {
                EventBus.getDefault().post(
                        new LockScreenResetEvent()
                );
            }
        }

    }

    /**
     * Looks up the three views in the item's layout, so the item must already be inflated. Each
     * container gets its own unmute click listener. Event registration waits for
     * onVideoItemActive.
     */
    public AudioControls(BaseVideoItemView baseVideoItem) {
        Intrinsics.checkNotNullParameter(baseVideoItem, "baseVideoItem");
        tag = "NCD.HL.AudioControls";
        videoItem = baseVideoItem;
        animDuration = 120L;
        unmuteDelay = 300L;
        autoHideDelay = 5000L;
        this.audioControlsContainer = baseVideoItem.findViewById(R.id.audioControlsContainer);
        this.audioControlsContainerSmall = baseVideoItem.findViewById(R.id.audioControlsContainerSmall);
        this.unmuteTextView = baseVideoItem.findViewById(R.id.unmuteTextView);
        this.expandedSize = (int) baseVideoItem.getResources().getDimension(R.dimen.audio_controls_expanded_size);
        this.compactWidth = (int) baseVideoItem.getResources().getDimension(R.dimen.audio_controls_compact_width);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.unmuteHandler = new Handler(Looper.getMainLooper());
        Logger.INSTANCE.info("NCD.HL.AudioControls", "AudioControls::Init");
        this.audioControlsContainer.setOnClickListener(new AudioControlsClickListener());
        this.audioControlsContainerSmall.setOnClickListener(new AudioControlsClickListener());
    }

    /**
     * Cancels any queued auto-hide first, so repeated calls restart the 5000 ms wait instead of
     * stacking runnables. Once controlsVisible is set, nothing is queued because the control is
     * already small.
     */
    private final void scheduleAutoHide() {
        this.mainHandler.removeCallbacksAndMessages(null);
        if (!controlsVisible) {
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUnmuteControls(AudioControls.this);
                }
            }, this.autoHideDelay);
        }
    }

    /**
     * Runs autoHideDelay (5000 ms) after scheduling. It turns the wide control into the compact
     * one, but only when it is on screen and the app is not paused.
     */
    private final void showUnmuteControls(AudioControls this$0) {
        // Leaves early when the wide control is off screen or the app is paused. controlsVisible
        // then stays false, so a later refresh can queue the shrink again.
        if (!NcdHlUtils.INSTANCE.isViewVisibleOnScreen(this$0.audioControlsContainer)) {
            return;
        }
        if (Global.INSTANCE.isAppPaused()) {
            return;
        }
        VisibilityAnimator.INSTANCE.animateWidth(this$0.audioControlsContainer, this$0.unmuteDelay, this$0.compactWidth, this$0.expandedSize, true, new android.view.animation.AccelerateInterpolator());
        NcdHlUtils.INSTANCE.fadeOut(this$0.unmuteTextView, this$0.unmuteDelay, null);
        // The shared flag is set before the event goes out, so the other instances, when they run
        // updateVisibility, switch to their small control.
        controlsVisible = true;
        EventBus eventBus = EventBus.getDefault();
        View audioControlsContainer = this$0.audioControlsContainer;
        Intrinsics.checkNotNullExpressionValue(audioControlsContainer, "audioControlsContainer");
        // Receivers compare the carried view with their own container and redraw only when it
        // differs. The sender therefore does not reset the alpha of its own control in the middle
        // of the animation.
        eventBus.post(
                new AudioControlsVisibleEvent(audioControlsContainer)
        );
        // Once the 300 ms animation has finished, the small control replaces the wide one.
        this$0.unmuteHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSmallControls(AudioControls.this);
            }
        }, this$0.unmuteDelay);
    }

    private final void showSmallControls(AudioControls this$0) {
        this$0.audioControlsContainerSmall.setVisibility(View.VISIBLE);
        this$0.audioControlsContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels the auto-hide, then hides both controls unless video is enabled, isOpenFeedOnMute is
     * on and no unmute has happened yet. Otherwise exactly one control is shown: the small one
     * when controlsVisible is true, else the wide one. Example: after a tap sets volumeKeyPressed,
     * every instance that receives AudioUnmutedEvent ends at the early return with both views
     * GONE.
     */
    private final void updateVisibility() {
        this.mainHandler.removeCallbacksAndMessages(null);
        if (!Global.INSTANCE.isVideoEnabled() || !SettingsPage.Companion.isOpenFeedOnMute() || volumeKeyPressed) {
            this.audioControlsContainer.setVisibility(View.GONE);
            this.audioControlsContainerSmall.setVisibility(View.GONE);
            return;
        }
        // The wide control is set back to compactWidth before it is shown. requestLayout is needed
        // because editing the layout params alone does not relayout the view.
        if (!controlsVisible && this.audioControlsContainer.getLayoutParams().width != this.compactWidth) {
            this.audioControlsContainer.getLayoutParams().width = this.compactWidth;
            this.audioControlsContainer.requestLayout();
        }
        // Alpha goes back to 1 on all three views, so a view faded during an earlier hide or
        // shrink shows fully again.
        this.unmuteTextView.setAlpha(1.0f);
        this.audioControlsContainer.setAlpha(1.0f);
        this.audioControlsContainerSmall.setAlpha(1.0f);
        this.audioControlsContainer.setVisibility(controlsVisible ? View.INVISIBLE : View.VISIBLE);
        this.audioControlsContainerSmall.setVisibility(controlsVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only the item at the current index shows its controls and starts the 5000 ms wait. Every
     * other item just drops its queued auto-hide, so an item that has been scrolled away never
     * shrinks its control.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(CurrentIndexEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (event.getIndex() == videoItem.getIndex()) {
            updateVisibility();
            scheduleAutoHide();
        } else {
            this.mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Another instance has shrunk its control and set controlsVisible, so this one redraws to show
     * its small control too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(AudioControlsVisibleEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!Intrinsics.areEqual(event.getView(), this.audioControlsContainer)) {
            updateVisibility();
        }
    }

    /**
     * Counts as an unmute only for volume up or volume down, and only while video is enabled and
     * isOpenFeedOnMute is on; other keys do nothing. Both controls fade out over 120 ms, the
     * shared flag is set, the item's audio is updated and MuteStateEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(VolumeKeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        Logger logger = Logger.INSTANCE;
        String logTag = this.tag;
        logger.info(logTag, "onMessageEvent: OnKeyEvent");
        if (Global.INSTANCE.isVideoEnabled() && SettingsPage.Companion.isOpenFeedOnMute() && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
            // getVolume goes through Global.getAudioManager, which throws if setAudioManager has
            // not run.
            logger.info(logTag, "volume: " + getVolume() + " -- isMuted: " + isMuted());
            NcdHlUtils.fadeOutAndHide(this.audioControlsContainer, this.animDuration);
            NcdHlUtils.fadeOutAndHide(this.audioControlsContainerSmall, this.animDuration);
            volumeKeyPressed = true;
            this.videoItem.updateAudioState();
            EventBus.getDefault().post(
                    new MuteStateEvent()
            );
        }
    }

    /**
     * Registers only when not yet registered, because EventBus rejects a second registration of
     * the same subscriber. After redrawing, the shrink is queued only if the wide control ended up
     * visible and not yet shrunk.
     */
    public final void onVideoItemActive() {
        Logger.INSTANCE.info(this.tag, "onVideoItemActive isOpenFeedOnMute() " + SettingsPage.Companion.isOpenFeedOnMute() + " -- " + this.videoItem.getHolder().getItemCtaText());
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateVisibility();
        if (SettingsPage.Companion.isOpenFeedOnMute() && this.audioControlsContainer.getVisibility() == View.VISIBLE && !controlsVisible) {
            scheduleAutoHide();
        }
    }

    /**
     * After unregistering, this item no longer receives index, unmute, volume-key or reset events.
     */
    public final void onVideoItemInactive() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Posted after a tap on any instance. volumeKeyPressed is already true by then, so
     * updateVisibility hides both controls here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(AudioUnmutedEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        updateVisibility();
    }

    /**
     * Does the same redraw and conditional auto-hide as onVideoItemActive, without touching
     * EventBus registration.
     */
    public final void refreshVisibility() {
        updateVisibility();
        if (SettingsPage.Companion.isOpenFeedOnMute() && this.audioControlsContainer.getVisibility() == View.VISIBLE && !controlsVisible) {
            scheduleAutoHide();
        }
    }

    /**
     * Follows resetUi, which has cleared both flags, so the wide control comes back and its 5000
     * ms wait starts again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(LockScreenResetEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        updateVisibility();
        scheduleAutoHide();
    }


    /**
     * Tapping either control unmutes. The flag is set before AudioUnmutedEvent is posted, so every
     * registered receiver, this instance included, hides both controls.
     */
    public final class AudioControlsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Logger logger = Logger.INSTANCE;
            logger.info(AudioControls.getTag(AudioControls.this), "onClick isMuted: " + AudioControls.isViewMuted(AudioControls.this) + " -- " + AudioControls.getVideoItem(AudioControls.this).getHolder().getItemCtaText());
            String logTag = AudioControls.getTag(AudioControls.this);
            logger.info(logTag, "unmuting");
            AudioControls.setVolumeKeyPressed(true);
            // Only the wide container is faded here. The small one is hidden by updateVisibility
            // when this instance receives its own AudioUnmutedEvent.
            NcdHlUtils.fadeOutAndHide(AudioControls.getAudioControlsContainer(AudioControls.this), AudioControls.getAnimDuration(AudioControls.this));
            FeedAnalytics.INSTANCE.logVideoUnmuted(AudioControls.getVideoItem(AudioControls.this).getHolder().getItemData(), AudioControls.getVideoItem(AudioControls.this).getHolder().getItemView().getIndex());
            EventBus.getDefault().post(new AudioUnmutedEvent());
            AudioControls.getVideoItem(AudioControls.this).updateAudioState();
            EventBus.getDefault().post(
                    new MuteStateEvent()
            );
        }
    }

    /**
     * These static accessors take the outer instance as a parameter, which lets the inner listener
     * reach its private fields.
     */
    public static final BaseVideoItemView getVideoItem(AudioControls this$0) {
        return this$0.videoItem;
    }

    public static final void setVolumeKeyPressed(boolean pressed) {
        volumeKeyPressed = pressed;
    }

    public static final boolean isViewMuted(AudioControls this$0) {
        return this$0.isMuted();
    }

    public static final String getTag(AudioControls this$0) {
        return this$0.tag;
    }

    public static final long getAnimDuration(AudioControls this$0) {
        return this$0.animDuration;
    }

    public static final View getAudioControlsContainer(AudioControls this$0) {
        return this$0.audioControlsContainer;
    }

    public static final void setControlsVisible(boolean visible) {
        controlsVisible = visible;
    }

    /**
     * Reads the current music-stream volume through Global's shared AudioManager.
     */
    private final int getVolume() {
        AudioManager audioManager = Global.INSTANCE.getAudioManager();
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return volume;
    }

    /**
     * A music-stream volume of exactly 0 counts as muted. Any other level, however low, counts as
     * not muted.
     */
    private final boolean isMuted() {
        boolean muted = getVolume() == 0;
        return muted;
    }
}
