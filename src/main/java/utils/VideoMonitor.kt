package utils

import android.content.Context
import android.os.Handler
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView

/**
 * Keeps a visible item's video info label (streamed or cached, and resolution) current: it is set
 * when the video starts and refreshed every second while the item is visible, since a loop can
 * switch the item to its cached copy. The label shows only with the debug menu's video info on.
 */
class VideoMonitor(context: Context, private val view: BaseVideoItemView) {
    /**
     * Tied to the main looper, so the label is updated on the UI thread.
     */
    private val handler = Handler(context.mainLooper)
    private val refresh = object : Runnable {
        override fun run() {
            view.updateVideoTypeLabel()
            // The runnable reposts itself each second until stop removes it.
            handler.postDelayed(this, 1000L)
        }
    }

    fun start() {
        // Removing first keeps a single refresh loop however often start is called.
        handler.removeCallbacks(refresh)
        handler.post(refresh)
    }

    fun stop() {
        handler.removeCallbacks(refresh)
    }

    fun onVideoStarted() {
        // Updates at once rather than waiting for the next tick.
        view.updateVideoTypeLabel()
    }
}
