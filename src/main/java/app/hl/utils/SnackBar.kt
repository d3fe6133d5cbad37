/*
 * Shows at most one bar with a message and an action button inside a caller-supplied parent and
 * removes it again. show inflates the bar only when none is held, positions it with
 * applyLayoutParams, adds it at alpha 0, slides and fades it in, and posts an auto-hide after 10
 * seconds on the main-looper handler. A touch-down or an action tap clears that pending hide. The
 * bar leaves in one of three ways: animateOut for timers and for an action tap while locked,
 * dragBy for a swipe past the threshold, or an immediate removal for an action tap while
 * Global.deviceUnlocked is set. Each way ends in removeView, which clears both fields so the next
 * show can build a new bar.
 */
package app.hl.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.R
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import kotlin.math.abs

object SnackBar {
    private val tag = "NCD.HL.SnackBar"
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One tracker serves the whole object and every SwipeDismissListener; it is cleared after each
     * gesture and never recycled.
     */
    private val velocityTracker: VelocityTracker = VelocityTracker.obtain()
    private var snackBarView: View? = null
    private var parentView: ViewGroup? = null
    /**
     * Read once, in pixels, when the object is first used; an upward drag longer than this
     * dismisses the bar.
     */
    private val dismissThreshold: Float =
        LockApplication.appContext.resources.getDimension(R.dimen.snack_bar_dismiss_threshold)

    private fun animateIn() {
        if (snackBarView != null) {
            Logger.log(tag, "animateIn")
            with(snackBarView!!) {
                // Starts 30 units, scaled by displayScale, above its final place, so the bar
                // slides down while it fades in.
                translationY = -30 * Global.displayScale
                animate().apply {
                    interpolator = LinearOutSlowInInterpolator()
                    duration = 150L
                    translationY(0f)
                    startDelay = 0L
                    start()
                }
                // Each start() launches what was queued since the previous start, so the slide
                // keeps its decelerating curve while this fade runs linearly beside it.
                animate().apply {
                    interpolator = LinearInterpolator()
                    duration = 150L
                    alpha(1f)
                    startDelay = 0L
                    start()
                }
            }
        }
    }

    private fun animateOut() {
        if (snackBarView != null) {
            Logger.log(tag, "animateOut")
            with(snackBarView!!) {
                animate().apply {
                    interpolator = LinearOutSlowInInterpolator()
                    duration = 150L
                    translationY(-30f)
                    startDelay = 0L
                    start()
                }
                animate().apply {
                    interpolator = LinearInterpolator()
                    duration = 150L
                    alpha(0f)
                    startDelay = 0L
                    // The end action is attached to the fade, and both animations last 150 ms, so
                    // removal happens once, after the bar is invisible.
                    withEndAction { animateOutDone() }
                    start()
                }
            }
        }
    }

    private fun animateOutDone() {
        Logger.log(tag, "animateOut done")
        removeView()
    }

    /**
     * Clearing both fields is what makes show accept a new bar; when no parent is held, the safe
     * call skips the removal.
     */
    private fun removeView() {
        parentView?.removeView(snackBarView)
        parentView = null;
        snackBarView = null;
    }

    private fun dragBy(velocity: Float) {
        if (null != snackBarView) {
            // The release velocity, in pixels per millisecond, is projected over 50 ms: from
            // translationY -120 at -2 px/ms the target is -220.
            val dismissPosition = snackBarView!!.translationY + velocity * 50f
            snackBarView!!.animate().apply {
                interpolator = LinearInterpolator()
                duration = 150L
                alpha(0f)
                translationY(dismissPosition)
                startDelay = 0L
                withEndAction { removeView() }
                start()
            }
        }
    }

    private fun applyLayoutParams() {
        if (null != snackBarView) {
            // 20 units scaled by displayScale, so 40 px at scale 2, applied to both start and end.
            var snackBarHorizontalMargin: Float =
                Global.displayScale * 20
            if (Global.lastLayoutMode != Global.LayoutMode.COMPACT) {
                // Outside compact mode the bar is pushed right by a full letterboxWidth as well as
                // the 20dp inset.
                snackBarHorizontalMargin += Global.letterboxWidth
            }
            val snackBarVertMargin =
                LockApplication.appContext.resources.getDimension(R.dimen.std_snack_bar_vert_margin)
            // Top offset for the bar: tall compact screens add 16 scaled units to currentIndex,
            // other compact screens depend on the aspect ratio, and other modes use currentIndex.
            val verticalPos = if (Global.lastLayoutMode == Global.LayoutMode.COMPACT) {
                if (VideoUtils.isTallScreen()) {
                    Global.currentIndex + (16 * Global.displayScale)
                } else {
                    // 1.7778 is 16:9. Taller ratios place the bar at letterboxHeight instead of
                    // currentIndex.
                    if ((Global.windowHeight.toFloat() / Global.windowWidth) > 1.7778) {
                        // the top and bottom margin of the 16:9 frame
                        Global.letterboxHeight
                    } else {
                        // A 1920x1080 window gives 1.77777…, which is not above 1.7778, so it
                        // lands here.
                        Global.currentIndex
                    }
                }
            } else {
                Global.currentIndex
            }

            // The bar was inflated with parent as root, so its params come from that parent; the
            // parent must be a ConstraintLayout or this cast throws. Reassigning the params makes
            // the view lay out again.
            with(snackBarView!!.layoutParams as ConstraintLayout.LayoutParams) {
                setMarginStart(snackBarHorizontalMargin.toInt())
                setMarginEnd(snackBarHorizontalMargin.toInt())
                topMargin = verticalPos.toInt() + snackBarVertMargin.toInt()
                snackBarView!!.layoutParams = this
            }
        }
    }

    /**
     * Repositions the current bar after the layout globals change; it does nothing when no bar is
     * shown.
     */
    fun updateLayout() {
        applyLayoutParams()
    }

    /**
     * Restores full opacity and zero offset after a drag released short of the threshold or
     * cancelled.
     */
    private fun resetPosition() {
        snackBarView?.let { view ->
            with(view) {
                animate().apply {
                    interpolator = LinearOutSlowInInterpolator()
                    duration = 150L
                    alpha(1f)
                    translationY(0f)
                    startDelay = 0L
                    start()
                }
            }
        }
    }

    fun show(
        context: Context,
        parent: ViewGroup,
        message: String, action: String,
        listener: View.OnClickListener
    ) {
        // While a bar exists, another show is ignored along with its message and listener.
        if (null == snackBarView) {
            Logger.log(tag, "Creating and showing snack bar")
            parentView = parent
            val inflater = LayoutInflater.from(context)
            snackBarView =
                inflater.inflate(R.layout.std_snack_bar, parent, false)
            with(snackBarView!!) {
                findViewById<TextView>(R.id.snackBarMessage).text = message
                with(findViewById<TextView>(R.id.snackBarAction)) {
                    text = action
                    setOnClickListener { view -> onActionClick(listener, view) }
                }
                // Params are set before addView so the first layout already uses the final
                // position.
                applyLayoutParams()
                alpha = 0f
                parent.addView(snackBarView)
                findViewById<View>(R.id.snackBarSwipeRegion)
                    .setOnTouchListener(SwipeDismissListener())
                animateIn()
                // Auto-hide that runs only if no touch-down or action tap removes it first.
                handler.postDelayed({ animateOutDelayed() }, 10000L)
            }
        }
    }

    private fun animateOutDelayed() {
        animateOut()
    }

    private fun onActionClick(listener: View.OnClickListener, view: View) {
        // Drops the pending hide so it cannot later run animateOut on a bar shown afterwards.
        handler.removeCallbacksAndMessages(null)
        // With deviceUnlocked the bar is removed instantly with no exit animation.
        if (Global.deviceUnlocked) {
            removeView()
        } else {
            animateOut()
        }
        // The caller's listener runs after the bar's removal or exit animation has begun.
        listener.onClick(view)
    }

    fun isShowing(): Boolean {
        return snackBarView != null
    }

    class SwipeDismissListener : View.OnTouchListener {
        /**
         * Raw screen Y at ACTION_DOWN; every later dY is measured from it.
         */
        private var startY: Float = 0f

        // Animates the snack bar out, which removes it afterwards
        private fun hideSnackBar() {
            animateOut()
        }

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Raw coordinates are used because the touched region moves with the bar, which would
            // skew view-relative positions.
            val y = event.rawY
            val x = event.rawX
            val dY = y - startY
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    handler.removeCallbacksAndMessages(null)
                    startY = y
                }

                MotionEvent.ACTION_MOVE -> {
                    // The tracker gets a copy with raw coordinates, so velocity is measured in
                    // screen space.
                    val m = MotionEvent.obtain(
                        event.downTime, event.eventTime, event.action, x, y, event.metaState
                    )
                    velocityTracker.addMovement(m)
                    // Only upward movement follows the finger, and alpha drops by five times the
                    // fraction of window height: dY -200 in a 2000 px window gives 0.5.
                    if (dY < 0f) {
                        snackBarView!!.translationY = dY
                        snackBarView!!.alpha = 1 + (dY / Global.windowHeight * 5f)
                    }
                }

                MotionEvent.ACTION_UP -> {
                    // A drag shorter than the threshold, or one going down, snaps back and re-arms
                    // a 5 second hide.
                    if ((dY < 0f) && abs(dY) > dismissThreshold) {
                        Logger.log(tag, "Dismissing snack bar")
                        velocityTracker.computeCurrentVelocity(1)
                        val velocity: Float = velocityTracker.getYVelocity(0)
                        dragBy(velocity)
                    } else {
                        resetPosition()
                        handler.postDelayed({ hideSnackBar() }, 5000L)
                    }
                    velocityTracker.clear()
                }

                MotionEvent.ACTION_CANCEL -> {
                    // A parent took the gesture: the bar snaps back and the timer is re-armed.
                    resetPosition()
                    handler.postDelayed({ hideSnackBar() }, 5000L)
                    velocityTracker.clear()
                }
            }
            // Consumes every event so this region keeps receiving the rest of the gesture.
            return true
        }
    }
}
