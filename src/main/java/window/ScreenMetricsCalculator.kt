package window

import android.app.Activity
import android.view.WindowMetrics

/**
 * The current window's metrics (its bounds in pixels), as the platform's WindowManager reports
 * them for an activity.
 */
class ScreenMetricsCalculator private constructor() {
    /**
     * Needs API 30. This is the window's size, which can be smaller than the display's.
     */
    fun computeMetrics(activity: Activity): WindowMetrics = activity.windowManager.currentWindowMetrics

    companion object {
        /**
         * One instance, created with the companion.
         */
        private val instance = ScreenMetricsCalculator()

        fun getInstance(): ScreenMetricsCalculator = instance
    }
}
