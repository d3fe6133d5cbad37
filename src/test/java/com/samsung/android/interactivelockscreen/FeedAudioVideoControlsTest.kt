/*
 * Drives a signed-in feed on the lock screen and checks its sound and video controls through each
 * item view's player. One test covers the open-muted setting: the first item starts at volume 0
 * with the unmute control shown, and a click or a volume-up key brings it to 1. That unmuted state
 * carries over to later items until AudioControls.reset. The other test turns the setting off,
 * toggles play and pause with single taps, and scrubs by sending raw touch sequences to the
 * scrubber's touch area.
 */
package com.samsung.android.interactivelockscreen

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import app.feed2.SettingsPage
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

/** The sound (open muted, the unmute control, volume keys) and the video (play/pause by tap, scrub). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class FeedAudioVideoControlsTest {
    private lateinit var feed: FeedOnLock

    @After
    fun release() {
        // If signedIn threw, feed was never assigned, and reading it would throw
        // UninitializedPropertyAccessException and hide the real failure.
        if (this::feed.isInitialized) feed.release()
    }

    /**
     * A volume of 0f means muted and 1f means full sound; the !! fails fast if the view has no
     * player.
     */
    private fun volume(item: BaseVideoItemView) = item.videoView.player!!.volume

    private fun unmuteControl(item: BaseVideoItemView) = item.findViewById<View>(R.id.audioControlsContainer)

    @Test
    fun openMutedTheUnmuteControlAVolumeKeyAndMutedAgainAfterAReset() {
        feed = FeedOnLock.signedIn()
        // Stored before the lock so that the first item opens under this setting.
        SettingsPage.storeOpenFeedOnMute(true)
        AudioControls.reset() // no unmute yet (the flag lives as long as the JVM)
        feed.lock()
        val first = feed.current()
        assertEquals(0f, volume(first))
        assertEquals(View.VISIBLE, unmuteControl(first).visibility)

        unmuteControl(first).performClick()
        // The volume change lands asynchronously, so it is awaited instead of asserted at once.
        assertTrue(Device.runUntil { volume(first) == 1f })
        assertTrue(Device.runUntil { unmuteControl(first).visibility != View.VISIBLE })
        feed.swipeUp()
        assertTrue(Device.runUntil { volume(feed.current()) == 1f }) // unmuted, the next items play with sound

        AudioControls.reset() // what turning open-muted on in the settings does
        feed.swipeUp()
        val muted = feed.current()
        // The condition is never true, so the device runs for the full 500 ms; any delayed unmute
        // would have landed before the muted assertion.
        Device.runUntil(500) { false }
        assertEquals(0f, volume(muted))
        assertEquals(View.VISIBLE, unmuteControl(muted).visibility)
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        // A true return means the activity consumed the volume key instead of passing it on.
        assertTrue(feed.activity.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key))
        assertTrue(Device.runUntil { volume(muted) == 1f })
    }

    @Test
    fun soundAtOnceWithoutOpenMutedPlayPauseByTapAndScrub() {
        feed = FeedOnLock.signedIn()
        SettingsPage.storeOpenFeedOnMute(false)
        feed.lock()
        val item = feed.current()
        assertTrue(Device.runUntil { volume(item) == 1f })
        assertEquals(View.GONE, unmuteControl(item).visibility)

        feed.tap()
        // tap() idles past the double-tap timeout, so the pause is already applied when this is
        // checked.
        assertFalse(feed.playing(item))
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.play_icon).visibility)
        feed.tap()
        assertTrue(Device.runUntil { feed.playing(item) })

        // A drag along the scrubber seeks by its length: duration / width per pixel.
        val bar = item.findViewById<View>(R.id.scrubber_touch_area)
        val t = SystemClock.uptimeMillis()
        val from = item.currentPosition
        // The drag covers 300 px. With a 30000 ms clip on a 1080 px bar, that is 30000 / 1080 *
        // 300 ≈ 8333 ms past from; minOf caps the target at the clip's end.
        val target = minOf(item.duration, from + (item.duration.toFloat() / bar.width * 300f).toLong())
        for ((k, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // k = 0 is the DOWN at x = 20, and the three later events are at x = 320. All share
            // down time t and are spaced 20 ms apart.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20L, action, 20f + (if (k == 0) 0 else 300), 10f, 0))
        }
        // Guards against from already being at the end, where target would equal from and the seek
        // check would prove nothing.
        assertNotEquals(from, target)
        assertEquals(target, item.currentPosition)
        assertTrue(Device.runUntil { feed.playing(item) })

        // A scrub the system cancels ends as a release does, without its seek.
        val t2 = SystemClock.uptimeMillis()
        for ((k, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL).withIndex()) {
            // Drags from x = 320 back to 20, then cancels instead of lifting.
            bar.dispatchTouchEvent(MotionEvent.obtain(t2, t2 + k * 20L, action, 320f - (if (k == 0) 0 else 300), 10f, 0))
        }
        // The time info is hidden and the scrubbing flag is cleared, just as after a normal
        // release.
        assertEquals(View.INVISIBLE, item.findViewById<View>(R.id.videoTimeInfoContainer).visibility)
        assertFalse(Global.isScrubbing())
    }
}
