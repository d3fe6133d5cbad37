/*
 * Drives a nudge animation on a feed item's right-side click-through arrow, triggered by event-bus
 * messages. A CurrentIndexEvent for the same owner resets the views and, if this item is current
 * with media ready and no short spinner delay, starts the sequence. After 6 s the arrow slides
 * left and springs back while the card dims and the arrow brightens. After another 6 s it slides
 * left once more and pulses back as the card fades in and the arrow is recolored. All delays share
 * one main-thread Handler, so each new step replaces any pending one, while the
 * animationsCancelled flag stops the chain. register must be called before events arrive.
 */
package app.hl.utils;

import app.feed.CurrentIndexEvent;
import app.feed.TickEvent;

import androidx.core.content.ContextCompat;

import com.samsung.android.interactivelockscreen.Global;
import com.samsung.android.interactivelockscreen.R;
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import kotlin.Unit;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.ThreadMode;

public final class ClickThroughHintController {
    private final String logTag = "NCD.HL.ClickThroughHints";

    private final Context context;
    private final BaseVideoItemView baseVideoItem;
    private final View rightArrowContainer;
    private final View rightArrowHintCard;
    private final ImageView clickThruArrow;

    /**
     * Set by every TickEvent and cleared by each matching CurrentIndexEvent. While it is true,
     * scheduleRightSideArrowAnimations schedules nothing.
     */
    private boolean hintHidden;

    /**
     * Guards startAnimations against a second start. cancelAnimations clears it so a later start
     * can run.
     */
    private boolean animationsStarted;
    /** Set by {@link #cancelAnimations()} so end-actions do not chain further animations. */
    private boolean animationsCancelled;


    /**
     * Delayed steps run on the UI thread through this handler. Every scheduling and cancel path
     * removes all its messages, so at most one step is pending.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void animateArrowStage1() {
        Logger.INSTANCE.debug(logTag, "animateArrowStage1 -- " +  baseVideoItem.getHolder().toDebugString());
        final Function0 callback = new Function0() {
            @Override
            public Object invoke() {
                ClickThroughHintController.this.animateArrowStage2();
                return Unit.INSTANCE;
            }
        };

        final ViewPropertyAnimator anim = rightArrowContainer .animate();
        // Checked before configuring, so a step still queued after resetViews cancelled the hint
        // starts no motion.
        if (animationsCancelled) return;
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(1000L);
        // The offset scales with the display factor, e.g. a factor of 3 gives -24 px.
        anim.translationX( -8f * Global.INSTANCE.getDisplayScale());

        anim.setStartDelay(0L);
        // ViewPropertyAnimator runs an end action only when the animation finishes normally.
        // cancel() therefore breaks the chain from stage 1 to stage 2.
        anim.withEndAction(() -> callback.invoke());
        anim.start();

    }

    private void animateArrowStage2() {
        final Function0 callback = new Function0() {
            @Override
            public Object invoke() {
                ClickThroughHintController.this.scheduleArrowRepeat();
                return Unit.INSTANCE;
            }
        };

        final ViewPropertyAnimator anim = rightArrowContainer.animate();
        if (animationsCancelled) return;
        anim.setInterpolator(new OvershootInterpolator(2.0f));
        anim.setDuration(800L);
        // Zero times any scale is zero, so the arrow springs back to rest, overshooting with
        // tension 2.
        anim.translationX( 0f * Global.INSTANCE.getDisplayScale());
        anim.setStartDelay(0L);
        // Only this position animation continues the sequence, by queueing the repeat 6 s later.
        // The card and arrow fades run beside it with no callbacks.
        anim.withEndAction(() -> callback.invoke());
        anim.start();

        final ViewPropertyAnimator animCard = rightArrowHintCard.animate();
        if (animationsCancelled) return;
        animCard.setInterpolator(new DecelerateInterpolator());
        animCard.setDuration(800L);
        // The card dims to 0.2 while the arrow fades to full opacity, moving emphasis from card to
        // arrow.
        animCard.alpha(0.2f);
        animCard.setStartDelay(0L);
        animCard.start();

        final ViewPropertyAnimator anim2 = clickThruArrow.animate();
        if (animationsCancelled) return;
        anim2.setInterpolator(new DecelerateInterpolator());
        anim2.setDuration(800L);
        anim2.alpha(1.0f);
        anim2.setStartDelay(0L);
        anim2.start();
    }

    private void animateArrowRepeat() {
        final Function0 callback = new Function0() {
            @Override
            public Object invoke() {
                ClickThroughHintController.this.animateArrowPulse();
                return Unit.INSTANCE;
            }
        };

        final ViewPropertyAnimator anim = rightArrowContainer .animate();
        if (animationsCancelled) return;
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(1000L);
        anim.translationX( -8f * Global.INSTANCE.getDisplayScale());
        anim.setStartDelay(0L);
        // The repeat slide ends in the pulse rather than in stage 2.
        anim.withEndAction(() -> callback.invoke());
        anim.start();
    }

    // Moves the arrow back and highlights the card and arrow.
    private void animateArrowPulse() {
        // Return to zero offset with a small overshoot
        final ViewPropertyAnimator animPosition = rightArrowContainer.animate();
        if (animationsCancelled) return;
        animPosition.setInterpolator(new OvershootInterpolator(2.0f));
        animPosition.setDuration(800L);
        animPosition.translationX(0f * Global.INSTANCE.getDisplayScale());
        animPosition.setStartDelay(0L);
        // No end action is set, so the sequence ends after the pulse. A later matching
        // CurrentIndexEvent resets the views and may start it again.
        animPosition.start();

        // Fade the card in
        final ViewPropertyAnimator animCard = rightArrowHintCard.animate();
        if (animationsCancelled) return;
        animCard.setInterpolator(new DecelerateInterpolator());
        animCard.setDuration(800L);
        animCard.alpha(0.85f);
        animCard.setStartDelay(0L);
        animCard.start();

        // Animate the arrow's color
        if (!animationsCancelled) {
            // Both colors are read from resources on each pulse and recolored over the same 800 ms
            // as the position and card animations.
            final int fillColor = ContextCompat.getColor(context, R.color.click_thru_arrow_end);
            final int startColor = ContextCompat.getColor(context, R.color.click_thru_arrow_start);
            VisibilityAnimator.INSTANCE.animateColor(
                    clickThruArrow,
                    800L,
                    fillColor,
                    startColor);
        }
    }

    private void cancelAnimations() {
        Logger.INSTANCE.debug(logTag, "cancelAnimations -- " +  baseVideoItem.getHolder().toDebugString());
        // The flag is set before the animators are cancelled, so a handler step that still fires
        // sees it and returns.
        animationsCancelled = true;
        animationsStarted = false;
        // cancel() leaves each view where it stopped. resetViews then restores translation and
        // alpha.
        rightArrowContainer.animate().cancel();
        clickThruArrow.animate().cancel();
        rightArrowHintCard.animate().cancel();
    }

    private void scheduleRightSideArrowAnimations() {
        Logger.INSTANCE.debug(logTag, "doRightSizeArrowAnimations: " + baseVideoItem.getHolder().toDebugString());
        if (!Global.INSTANCE.isVideoEnabled()) return;
        if(hintHidden) return;

        // Stage 1 begins only 6 s after the start, so a brief stop on an item never shows the
        // hint.
        runDelayed(() -> animateArrowStage1(), 6000L);
    }

    /**
     * Returns the idle look: arrow at rest, card invisible, arrow tinted with the end color at
     * half opacity. Animations are cancelled first so running animators do not overwrite these
     * values.
     */
    private void resetViews() {
        Logger.INSTANCE.debug(logTag, "resetViews -- " +  baseVideoItem.getHolder().toDebugString());
        cancelAnimations();
        rightArrowContainer.setTranslationX(0f);
        rightArrowHintCard.setAlpha( 0f);
        if(context != null) {
            final int fillColor = ContextCompat.getColor(context, R.color.click_thru_arrow_end);
            // MULTIPLY tints the arrow's pixels by the resource color.
            clickThruArrow.setColorFilter(fillColor, PorterDuff.Mode.MULTIPLY);
            clickThruArrow.setAlpha(0.5f);
        }
    }

    private void runDelayed(final Runnable r, long delayMs) {
        // Ensure only one delayed callback per ClickThroughHintController/view.
        mainHandler.removeCallbacksAndMessages(null);
        // Because all messages are removed first, queueing the repeat drops a still-pending stage
        // 1, and the reverse.
        mainHandler.postDelayed(r, delayMs);
    }

    public ClickThroughHintController(Context context, BaseVideoItemView baseVideoItem) {
        this.context = context;
        this.baseVideoItem = baseVideoItem;

        // The container is found in the item, then the card and arrow inside the container.
        // checkNotNull throws if any id is missing from the layout.
        View findViewById = baseVideoItem.findViewById(R.id.click_thru_arrow_hint_container);
        Intrinsics.checkNotNullExpressionValue(findViewById, "baseVideoItem.findViewBy…hru_arrow_hint_container)");
        this.rightArrowContainer = findViewById;
        View findViewById2 = rightArrowContainer.findViewById(R.id.click_thru_arrow_hint_card);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "rightArrowContainer.find…ick_thru_arrow_hint_card)");
        this.rightArrowHintCard = findViewById2;
        View findViewById3 = rightArrowContainer.findViewById(R.id.click_thru_arrow);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "rightArrowContainer.find…Id(R.id.click_thru_arrow)");
        this.clickThruArrow = (ImageView) findViewById3;

        // Puts the views in the idle state right away, so the hint stays hidden until an event
        // starts it.
        resetViews();

    }

    public final void register() {
        // The isRegistered checks make repeated register and unregister calls no-ops instead of
        // EventBus errors.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public final void unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Drop pending callbacks and stop running animations.
        mainHandler.removeCallbacksAndMessages(null);
        cancelAnimations();
    }

    public final void startHint() {
        startAnimations();
    }

    private void startAnimations() {
        // Repeated starts are ignored with a warning until cancelAnimations clears the flag.
        if (animationsStarted) {
            Logger.INSTANCE.warn(logTag, "startAnimations already started -- " +  baseVideoItem.getHolder().toDebugString());
            return;
        }
        // Cleared before scheduling so the stage checks treat this run as live.
        animationsCancelled = false;
        Logger.INSTANCE.debug(logTag, "startAnimations A -- " +  baseVideoItem.getHolder().toDebugString());
        animationsStarted = true;
        scheduleRightSideArrowAnimations();
    }

    private void scheduleArrowRepeat() {
        runDelayed(() -> animateArrowRepeat(), 6000L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(CurrentIndexEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        Logger.INSTANCE.debug(logTag, "onMessageEvent: FeedItemViewed -- " + event.getIndex() + ", "+ baseVideoItem.getIndex() +" -- " + baseVideoItem.getHolder().toDebugString());
        // Events for another owner leave this item's hint state untouched.
        if (!Intrinsics.areEqual(event.getOwner(), baseVideoItem.getOwner())) {
            return;
        }
        // A new current index makes the hint eligible again after a TickEvent hid it.
        hintHidden = false;
        // The hint only starts on the item whose index matches the event's current index.
        final boolean isCurrent = (event.getIndex() == baseVideoItem.getIndex());
        // Every matching event resets the views, so a non-current item stops its hint and the
        // current one restarts from idle. For example, index 3 restarts item 3 when its media is
        // ready, but only resets item 2.
        resetViews();
        if (isCurrent && baseVideoItem.getMediaReady() && !baseVideoItem.isShortSpinnerDelay()) {
            startHint();
        }    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(TickEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        Logger.INSTANCE.debug(logTag, "onMessageEvent: SwipeUpHintAnimationInProgress");
        // Every controller marks its hint hidden, so no start schedules stage 1 until the next
        // matching CurrentIndexEvent.
        hintHidden = true;
        // Only the first item stops its hint here.
        if(baseVideoItem.getIndex() == 0) {
            // Pending steps are cleared before cancelling, so no delayed stage runs afterwards.
            this.mainHandler.removeCallbacksAndMessages(null);
            cancelAnimations();
        }
    }

}
