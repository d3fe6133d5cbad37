/*
 * Drives the seek bar laid over a video item: it finds the bar's views in the item, places the
 * touch area for the current layout mode, and keeps the fill, thumb and time label in step with
 * playback through a 16 ms loop on the main thread. A horizontal drag past the slop becomes a
 * scrub. The scrub stores its target in scrubPosition, raises the bar, fades out the info views
 * and swallows touches on the container. Lifting the finger seeks the player and logs a forward or
 * backward event, while cancel restores the views without seeking. An app-paused event, received
 * only after registerBus, also ends a scrub without seeking, and release stops the loop and
 * unregisters.
 */
package com.samsung.android.interactivelockscreen

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.feed.AppPausedEvent
import app.feed.VideoStopEvent
import app.hl.utils.FeedAnalytics
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.VideoUtils
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds

/**
 * Built once per video item view; every view field below is looked up from that item or from views
 * inside it.
 */
class VideoControls(baseVideoItem: BaseVideoItemView) {

    private val videoItem = baseVideoItem
    private val tag = "NCD.HL.VideoControls"

    /**
     * Length in milliseconds of every thumb, bar and alpha animation here.
     */
    private val animDuration = 150L
    private val scrubberContainer = baseVideoItem.findViewById<View>(R.id.scrubber_container)
    private val scrubberTouchArea = scrubberContainer.findViewById<View>(R.id.scrubber_touch_area)
    private val scrubberBarCard = scrubberTouchArea.findViewById<View>(R.id.scrubber_bar_card)
    private val scrubberThumb = scrubberTouchArea.findViewById<View>(R.id.scrubber_thumb)
    private val scrubberProgress = scrubberTouchArea.findViewById<View>(R.id.scrubber_bar_progress)

    private val videoTimeInfoContainer = baseVideoItem.findViewById<View>(R.id.videoTimeInfoContainer)
    private val timeText = videoTimeInfoContainer.findViewById<TextView>(R.id.video_time_duration_text)

    private val videoView = baseVideoItem.findViewById<View>(R.id.video)
    private val infoContainer = baseVideoItem.findViewById<View>(R.id.layout_info_container)
    private val controlsContainer = baseVideoItem.findViewById<View>(R.id.controlsContainer)

    /**
     * Runs the progress loop; removeCallbacksAndMessages(null) clears all of its pending posts at
     * once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * -1 means no scrub is in progress; otherwise it holds the target in milliseconds, clamped to
     * 0..duration, and isScrubbing reads it.
     */
    private var scrubPosition = -1L
    /**
     * The bar's resting scale and offset, captured in init and animated back to by
     * finishScrubbing.
     */
    private var baseScaleY = 1f
    private var baseTranslationY = 1f

    /**
     * The bar's own start inset, added to the thumb's margin so the thumb sits at the end of the
     * fill.
     */
    private var startMargin = 0
    /**
     * Original side margins of the touch area, put back by the compact branch and the non-fit
     * default branch of layoutScrubber.
     */
    private var touchStartMargin = 0
    private var touchEndMargin = 0
    /**
     * elapsedRealtime at the moment a drag turned into a scrub, passed to the analytics calls.
     */
    private var lastTouchTime = 0L

    init {
        scrubberTouchArea.setOnTouchListener(ScrubTouchListener())

        baseScaleY = scrubberBarCard.scaleY
        baseTranslationY = scrubberBarCard.translationY

        // Margins read as 0 when a view's layout params carry no margins.
        startMargin = (scrubberBarCard.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0
        touchStartMargin = (scrubberTouchArea.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0
        touchEndMargin = (scrubberTouchArea.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0

        resetProgress()

        // Sizes are only valid after a layout pass, so this lays out now if one is complete and
        // otherwise waits for the first one, detaching the listener so it runs once.
        if (scrubberTouchArea.isLaidOut && !scrubberTouchArea.isLayoutRequested) {
            layoutScrubber()
        } else {
            scrubberTouchArea.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?, l: Int, t: Int, r: Int, b: Int,
                    oldL: Int, oldT: Int, oldR: Int, oldB: Int
                ) {
                    v?.removeOnLayoutChangeListener(this)
                    layoutScrubber()
                }
            })
        }

        updateThumbScaleAndAlpha()
        // Hidden even when layoutScrubber already ran above; the one-shot listener it adds shows
        // the bar after the next layout pass.
        setScrubberVisible(false)
    }

    /**
     * The check keeps a second call from registering the same subscriber twice.
     */
    fun registerBus() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * Stops the progress loop and puts the thumb and touch area back to their idle look; it does
     * not end a scrub in progress.
     */
    fun release() {
        handler.removeCallbacksAndMessages(null)
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        scrubberTouchArea.alpha = 0.4f
        scrubberThumb.scaleX = 1f
        scrubberThumb.scaleY = 1f
    }

    /**
     * Redraws once for the new position without restarting the loop.
     */
    fun refreshAfterSeek() {
        animateTouchArea(false)
        animateThumbScale()
        updateTimeLabel()
    }

    fun restartProgress() {
        animateTouchArea(false)
        animateThumbScale()
        scheduleProgressUpdate()
    }

    /**
     * INVISIBLE keeps the container's space in the layout, so measured widths stay usable while
     * hidden.
     */
    fun setScrubberVisible(visible: Boolean) {
        scrubberContainer.visibility = if (visible) View.VISIBLE else View.INVISIBLE

        if (visible) {
            scheduleProgressUpdate()
        }
    }

    /**
     * A pause in mid-drag ends the scrub without seeking, so the touch block and Global.scrubbing
     * are cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(ev: AppPausedEvent) {
        Logger.log(tag, "onMessageEvent: AppPaused -- isScrubbing: ${isScrubbing()} -- ${videoItem.holder.describe()}")
        if (isScrubbing()) finishScrubbing(false)
    }

    private fun animateThumbScale() {
        // Target scale: 0 hides the thumb while scrubbing, 2 when the item is expanded, 1
        // otherwise.
        var pos: Float = if (isVideoPlaying()) 2f else 1f
        if (isScrubbing()) pos = 0f

        scrubberThumb.animate().apply {
            interpolator = AccelerateInterpolator()
            duration = animDuration
            scaleX(pos)
            scaleY(pos)
            start()
        }
    }

    private fun animateBarCard(scaleY: Float, translationY: Float) {
        scrubberBarCard.animate().apply {
            interpolator = AccelerateInterpolator()
            duration = animDuration
            scaleY(scaleY)
            translationY(translationY)
            start()
        }
    }

    /**
     * Minutes are whole minutes with no hour part, so 75 000 ms gives "1:15" and 3 723 000 ms
     * gives "62:03".
     */
    private fun formatTime(millis: Long): String {
        val t = millis.milliseconds
        return t.toComponents { minutes, seconds, _ -> "%01d:%02d".format(minutes, seconds) }
    }

    private fun unblockTouch() {
        scrubberContainer.setOnTouchListener(null)
        Logger.log(tag, "unblockTouchToOtherComponents")
    }

    /**
     * Instant form of the thumb and touch-area animations; init uses it because no animation is
     * wanted there.
     */
    private fun updateThumbScaleAndAlpha() {
        val thumbPos = if (isVideoPlaying()) 2f else 1f
        val alpha = if (isVideoPlaying() || isScrubbing()) 0.8f else 0.4f

        scrubberThumb.scaleX = thumbPos
        scrubberThumb.scaleY = thumbPos
        scrubberTouchArea.alpha = alpha
    }

    private fun updateTimeLabel() {
        // Before the media is ready, the label and bar keep their last values.
        if (!videoItem.mediaReady) return

        val duration = videoItem.duration
        // A zero duration shows 0:00 on both sides and returns before the division below.
        if (duration == 0L) {
            timeText.text = LockApplication.getAppContext().getString(R.string.video_time_placeholder, formatTime(0), formatTime(0))
            return
        }

        val current = if (isScrubbing()) scrubPosition else videoItem.currentPosition
        // Pixel offset = position × bar width / duration, with the multiplication done in Long
        // first: 30 000 ms of 60 000 on a 600 px bar gives 300 px.
        setProgressPosition((current * scrubberBarCard.width / duration).toInt())

        // The label is only shown while scrubbing, so normal playback moves the bar and leaves the
        // text alone.
        if (videoTimeInfoContainer.visibility == View.VISIBLE) {
            timeText.text = LockApplication.getAppContext().getString(R.string.video_time_placeholder, formatTime(current), formatTime(duration))
        }
    }

    /**
     * The fill is shifted by the offset and the thumb by the bar's inset plus the same offset;
     * reassigning the params triggers a new layout.
     */
    private fun setProgressPosition(position: Int) {
        val progressParams = scrubberProgress.layoutParams as ConstraintLayout.LayoutParams
        progressParams.marginStart = position
        scrubberProgress.layoutParams = progressParams

        val thumbParams = scrubberThumb.layoutParams as ConstraintLayout.LayoutParams
        thumbParams.marginStart = startMargin + position
        scrubberThumb.layoutParams = thumbParams
    }

    /**
     * Updates once now, then clears pending posts so only one loop runs. It reposts every 16 ms
     * while the touch area is visible and the item is collapsed or a scrub is active.
     */
    private fun scheduleProgressUpdate() {
        updateTimeLabel()
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            if (scrubberTouchArea.visibility == View.VISIBLE && (!videoItem.isExpanded() || isScrubbing())) {
                scheduleProgressUpdate()
            }
        }, 16)
    }

    // consumes every touch on the container while scrubbing
    private fun blockTouch() {
        scrubberContainer.setOnTouchListener { v, event -> true }
        Logger.log(tag, "blockTouchToOtherComponents")
    }

    private fun setTimeInfoVisible(visible: Boolean) {
        videoTimeInfoContainer.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun animateTouchArea(visible: Boolean) {
        // The touch area is dimmed to 0.4 when the caller asks for the resting look or the item is
        // idle, and brightened to 0.8 otherwise.
        val alpha = if (visible || (!isVideoPlaying() && !isScrubbing())) 0.4f else 0.8f

        scrubberTouchArea.animate().apply {
            interpolator = AccelerateInterpolator()
            duration = animDuration
            alpha(alpha)
            start()
        }
    }

    private fun finishScrubbing(doSeek: Boolean) {
        if (isScrubbing()) {
            // Read before the seek so the analytics below can tell which way the scrub went.
            val currentPosition = videoItem.currentPosition
            if (doSeek) {
                // Playback resumes at the chosen position even if the player was paused.
                videoItem.videoView.player?.setPlayWhenReady(true)
                videoItem.videoView.player?.seekTo(scrubPosition)
            }
            setTimeInfoVisible(false)
            animateBarCard(baseScaleY, baseTranslationY)
            animateTouchArea(true)
            animateThumbScale()

            if (Global.videoEnabled) NcdHlUtils.fadeIn(infoContainer, animDuration)

            val cc = videoItem.holder.feedItem
            val index = videoItem.index
            if (doSeek) {
                // Only a target strictly beyond the old position counts as forward; an equal
                // target is logged as backward.
                if (currentPosition < scrubPosition) {
                    FeedAnalytics.logVideoFf(cc, lastTouchTime, index)
                } else {
                    FeedAnalytics.logVideoBw(videoItem.holder.feedItem, lastTouchTime, index)
                }
            }

            // Only after this does isScrubbing turn false. Then other views hear a VideoStopEvent,
            // the container passes touches on again and the parent may intercept gestures once
            // more.
            scrubPosition = -1L
            Global.scrubbing = false
            EventBus.getDefault().post(VideoStopEvent())
            unblockTouch()
            scrubberTouchArea.parent.requestDisallowInterceptTouchEvent(false)
        }
    }

    /**
     * Puts the fill and thumb back at the start and hides the time text.
     */
    fun resetProgress() {
        setProgressPosition(0)
        setTimeInfoVisible(false)
    }

    fun showScrubber(duration: Long) {
        NcdHlUtils.fadeIn(scrubberContainer, duration)
    }

    fun hideScrubber(duration: Long) {
        NcdHlUtils.fadeOut(scrubberContainer, duration)
    }

    fun layoutScrubber() {
        if (Global.videoEnabled) {
            // Compact fit mode on a tall screen moves the touch area up by the video's bottom
            // margin, so it centres on the video's lower edge less 1.5 display-scale units; the
            // time label gets no offset.
            if (Global.lastLayoutMode == Global.LayoutMode.COMPACT && VideoUtils.isTallScreen() && Global.fitMode) {
                val videoViewParams = videoView.layoutParams as ConstraintLayout.LayoutParams
                val showControlsMargin = videoViewParams.bottomMargin
                val touchAreaVerticalPosition = -showControlsMargin + scrubberTouchArea.height/2f -1.5f*Global.displayScale
                scrubberTouchArea.translationY = touchAreaVerticalPosition
                val sPos = scrubberTouchArea.layoutParams as ConstraintLayout.LayoutParams
                sPos.leftMargin = touchStartMargin
                sPos.rightMargin = touchEndMargin
                scrubberTouchArea.layoutParams = sPos
                videoTimeInfoContainer.translationY = 0f
            } else if (Global.windowHeight.toFloat()/Global.windowWidth > 1.7778 && Global.fitMode) {
                // taller than 16:9: offset by half of the height left over by a 16:9 area
                val screenAR = 1.7778
                // Example: width 1080 gives a 16:9 height of 1920.0, so a 2400 px window leaves
                // topDiff 240. A 48 px touch area then moves by -240 + 24 - 1.5 × displayScale.
                val availableHeight = Global.windowWidth * screenAR
                val topDiff = (Global.windowHeight - availableHeight)/2
                scrubberTouchArea.translationY = -topDiff.toFloat() + scrubberTouchArea.height/2 -1.5f*Global.displayScale
                videoTimeInfoContainer.translationY = scrubberTouchArea.translationY
            } else {
                // Default branch: the controls are lifted by the controls height plus the bar's
                // minimum height, and the touch area moves up by that minimum height plus half its
                // own height.
                val showControlsMargin = scrubberTouchArea.resources.getDimension(R.dimen.controls_height)
                val minHeight = scrubberTouchArea.resources.getDimension(R.dimen.scrubber_min_height)

                (controlsContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    bottomMargin = (showControlsMargin + minHeight).toInt()
                    controlsContainer.layoutParams = this
                }

                scrubberTouchArea.translationY = -(minHeight + scrubberTouchArea.resources.getDimension(R.dimen.scrubber_touch_area_height)/2)
                videoTimeInfoContainer.translationY =  scrubberTouchArea.translationY

                (scrubberTouchArea.layoutParams as ConstraintLayout.LayoutParams).apply {
                    // In fit mode, the bar is inset by the side margin of the 16:9 frame
                    // (Global.letterboxWidth, 0 on screens narrower than 16:9).
                    leftMargin = if (Global.fitMode) Global.letterboxWidth else touchStartMargin
                    rightMargin = if (Global.fitMode) Global.letterboxWidth else touchEndMargin
                    scrubberTouchArea.layoutParams = this
                }
            }

            // One-shot listener that shows the scrubber only after the changes above have been laid
            // out. The layout pass is asked for after the current one (this may run inside the first
            // layout callback, and the tall-aspect branch changes no layout parameters).
            scrubberTouchArea.post { scrubberTouchArea.requestLayout() }
            scrubberTouchArea.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v?.removeOnLayoutChangeListener(this)
                    setScrubberVisible(true)
                }
            })
        } else {
            // With video turned off the bar stays hidden and no layout listener is added.
            setScrubberVisible(false)
        }
    }

    fun isScrubbing() = scrubPosition >= 0

    /**
     * Expanded state is what counts as playing for the thumb and alpha choices.
     */
    private fun isVideoPlaying() = videoItem.isExpanded()

    inner class ScrubTouchListener : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var downPosition = 0L
        // Measured in raw screen pixels, with no density scaling.
        private val touchSlop = 10

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val current = event.rawX
            val currentY = event.rawY
            // Returning false lets other views handle the touch while nothing can be scrubbed, and
            // also keeps the later division by the bar's width tied to a known duration.
            if (!videoItem.mediaReady) return false

            val duration = videoItem.duration
            if (duration == 0L) return false

            // Distance from where the finger went down, not from the previous move.
            val deltaX = current - downX

            if (event.action == MotionEvent.ACTION_DOWN) {
                downX = current
                downY = currentY
                downPosition = videoItem.currentPosition
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                // Time per pixel is kept as a fraction: 1 500 ms over a 700 px bar moves about
                // 2.14 ms per pixel.
                val movePositionDelta = (duration.toFloat() / scrubberTouchArea.width * deltaX).toLong()

                val wasScrubbing = isScrubbing()
                // Before a scrub starts, the finger must travel more than 10 px; after that every
                // move updates. Example: down at 20 000 ms with a delta of -25 000 ms clamps to 0.
                if (wasScrubbing || abs(deltaX) > touchSlop) {
                    scrubPosition = min(duration, max(0L, downPosition + movePositionDelta))

                    if (!wasScrubbing) {
                        lastTouchTime = SystemClock.elapsedRealtime()
                        // Stops the parent from taking over the gesture, for example a scrolling
                        // list.
                        scrubberTouchArea.parent.requestDisallowInterceptTouchEvent(true)
                        animateBarCard(1f, -12f)
                        animateTouchArea(false)
                        animateThumbScale()
                        setTimeInfoVisible(true)
                        NcdHlUtils.fadeOut(infoContainer, animDuration)
                        Global.scrubbing = true
                        // From here until finishScrubbing, the container consumes every touch.
                        blockTouch()
                    }

                    scheduleProgressUpdate()
                }
            } else if (event.action == MotionEvent.ACTION_UP) {
                finishScrubbing(true)
            } else if (event.action == MotionEvent.ACTION_CANCEL) {
                finishScrubbing(false)
            }

            // Once media is ready, every event is consumed so the same view keeps receiving the
            // rest of the gesture.
            return true
        }
    }
}
