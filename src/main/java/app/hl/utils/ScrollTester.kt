/*
 * Drives a repeating synthetic upward swipe through ScrollListener on a main-thread Handler.
 * setActivity must come first, because startScrollTest refuses to start without an activity.
 * Starting calls resumeScrollTest, which schedules the first cycle 5 seconds out. Each cycle then
 * sends a touch down, animated moves and a touch up, and queues the next cycle 2 seconds later.
 * pause and resume both cancel every pending callback on the shared handler before deciding
 * whether to reschedule.
 */
package app.hl.utils

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.animation.LinearInterpolator
import com.samsung.android.interactivelockscreen.Global

/**
 * This script emulates the scroll gesture that the user would
 * perform when scrolling through the video feed.
 */

object ScrollTester {
    private val tag = "NCD.HL.AutoTester"

    // screen pause between swipes
    private val restartDelay = 2000L

    // how long does the swipe take
    private val scrollDuration = 300L

    private var started = false
    private var paused = false

    /**
     * Bound to the main looper, so cycles and the animators they start run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var scrollListener: ScrollListener? = null

    private var activity: Activity? = null

    private var running = false

    /**
     * Starts at 1 and is reset to 1 by stop; each completed swipe adds one, so the first swipe
     * logs 2.
     */
    private var scrollCount: Int = 1

    fun getRunning(): Boolean {
        return running
    }

    fun setRunning(m: Boolean) {
        this.running = m
    }

    fun setActivity(act: Activity) {
        this.activity = act
    }

    fun startScrollTest() {
        // A second start while started is ignored, and nothing starts without an activity, since
        // the dispatches dereference it with !!.
        if ((started == true) || activity == null) return

        Logger.debug(tag, "startScrollTest")

        scrollListener = ScrollListener()

        started = true
        resumeScrollTest()
    }

    fun pauseScrollTest() {
        if (started == false) return

        Logger.debug(tag, "pause")

        paused = true
        // Drops every pending cycle on this handler; a swipe animation already running still plays
        // to its end.
        handler.removeCallbacksAndMessages(null)
    }

    fun resumeScrollTest() {
        if (started == false) return

        Logger.debug(tag, "resume")

        paused = false
        handler.removeCallbacksAndMessages(null)
        // Resuming always waits 5 seconds before the first swipe, even if a cycle was almost due.
        scheduleRestart(5 * 1000L)
    }

    fun stopScrollTest() {
        if (started == false) return

        started = false
        Logger.debug(tag, "stopScrollTest")

        scrollListener = null

        scrollCount = 1
    }

    fun release() {
        stopScrollTest()

        activity = null
    }

    private fun scheduleRestart(delay: Long) {
        handler.postDelayed({ restartCycle() }, delay)
    }

    private fun restartCycle() {
        startScrollCycle()
        // Scheduled right after the swipe starts, so swipes begin every 2000 ms and the 300 ms
        // swipe leaves about 1700 ms of pause.
        scheduleRestart(restartDelay)
    }

    private fun startScrollCycle(initialDelay: Long = 0) {
        // With video disabled the swipe is skipped, but restartCycle still reschedules, so the
        // check repeats every 2 seconds.
        if ((Global.isVideoEnabled() == false)) return

        var from = Global.windowWidth
        // Swipes up from 3/5 to 1/5 of the height at the horizontal centre: height 2000 and width
        // 1080 give y from 1200 to 400 at x 540.
        var fromScroll = (Global.windowHeight * 3) / 5
        var toScroll = (Global.windowHeight / 5)

        val animator: ValueAnimator =
            ValueAnimator.ofInt(fromScroll, toScroll).setDuration(scrollDuration)
        val x = from / 2
        animator.addUpdateListener {
            onScrollUpdate(x, toScroll, it)
        }

        scrollListener?.dispatchTouchDown(activity!!, x, fromScroll)

        val animatorSet = AnimatorSet()
        animatorSet.play(animator)
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.start()
    }


    private fun onScrollUpdate(
        fromX: Int, toScroll: Int, updatedAnimation: ValueAnimator
    ) {
        val fromY = updatedAnimation.animatedValue as Int
        scrollListener?.dispatchTouchMove(activity!!, fromX, fromY)

        // The animator's last frame reports exactly toScroll, so the touch up is sent once, at the
        // end of the swipe.
        if (fromY == toScroll) {
            scrollListener?.dispatchTouchUp(activity!!, fromX, fromY)

            scrollCount++
            Logger.debug(tag, "dispatchTouchUp $fromX, $fromY -- scroll-count: $scrollCount")
        }
    }
}
