package com.samsung.android.interactivelockscreen

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

/** The feed at the next lock: first the one saved (feed_data.json) while the request is retried, then one without the items shown. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class FeedNextLockTest {
    private lateinit var feed: FeedOnLock

    @After
    fun release() {
        if (this::feed.isInitialized) feed.release()
    }

    @Test
    fun theNextLockShowsTheSavedFeedThenOneWithoutTheItemsShown() {
        feed = FeedOnLock.signedIn().lock()
        feed.swipeUp()
        // The two items seen before the close; the feed at the next lock must lead with others
        // once the retry succeeds.
        val shown = listOf(feed.data(0).uuid, feed.data(1).uuid)
        feed.close()

        Device.backend.failNextFeeds(3)
        // untilPlaying = false so the feed is read as soon as the activity shows it, before a
        // retried request lands.
        feed.lock(untilPlaying = false)
        // The request failed (retried after 0.5, 1 and 3 s): the feed shown is the one saved at the last start.
        assertEquals(shown[0], feed.data(0).uuid)
        // The retry sends the ids already shown; the stand-in serves the others first.
        assertTrue(Device.runUntil { feed.data(0).uuid !in shown })
    }
}
