package app.feed

import android.graphics.Rect
import com.samsung.android.interactivelockscreen.Global

/**
 * Where a single tap on the video list plays or pauses and a double tap likes: the window, whose
 * width and height Global.windowWidth and Global.windowHeight hold. Taps do not count while the
 * list flings, only again once it has come to rest.
 */
object PlayPauseTouchArea {
    /**
     * Starts false, so taps count before any scroll.
     */
    private var flinging = false

    fun contains(x: Int, y: Int): Boolean {
        // Rect.contains excludes the right and bottom edges, so x equal to windowWidth is outside.
        return !flinging && Rect(0, 0, Global.windowWidth, Global.windowHeight).contains(x, y)
    }

    fun onScrollIdle() {
        flinging = false
    }

    fun onScrollFling() {
        flinging = true
    }
}
