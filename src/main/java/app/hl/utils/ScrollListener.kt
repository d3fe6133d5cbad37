package app.hl.utils

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent

/**
 * Feeds the auto tester's swipe to the activity as touch events: one down, moves, and one up,
 * which share the down's time so they make one gesture.
 */
class ScrollListener {
    /**
     * Zero until the first down; moves sent before any down carry it.
     */
    private var downTime = 0L

    fun dispatchTouchDown(activity: Activity, x: Int, y: Int) {
        // The moves and the up reuse this time, which ties them to this down.
        downTime = SystemClock.uptimeMillis()
        dispatch(activity, MotionEvent.ACTION_DOWN, x, y)
    }

    fun dispatchTouchMove(activity: Activity, x: Int, y: Int) {
        dispatch(activity, MotionEvent.ACTION_MOVE, x, y)
    }

    fun dispatchTouchUp(activity: Activity, x: Int, y: Int) {
        dispatch(activity, MotionEvent.ACTION_UP, x, y)
    }

    private fun dispatch(activity: Activity, action: Int, x: Int, y: Int) {
        // A meta state of zero means no modifier keys.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0)
        activity.dispatchTouchEvent(event)
        // obtain takes the event from a pool, and dispatch is synchronous, so it is returned once
        // dispatched.
        event.recycle()
    }
}
