package app.hl.utils

import com.samsung.android.interactivelockscreen.FeedOnLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class BatchUploadTest {
    /**
     * Each sent event as "name:NN", where NN is the last two uuid digits of its item.
     */
    private fun sent() = Device.backend.events.map { it.get("event_name").asString + ":" + it.get("content_item_uuid").asString.takeLast(2) }

    @Test
    fun feedEventsAreBatchedAndSentToTheBackend() {
        // Signed in and locked, the feed is showing its first item.
        val feed = FeedOnLock.signedIn().lock()
        // The first item's start is one event: it waits in the queue.
        Device.runUntil(500) { false }
        assertEquals(emptyList<String>(), sent())

        feed.tap(second = true) // a double tap likes it: two events go out together
        assertTrue(Device.runUntil { sent().size == 2 })
        assertEquals(listOf("view:12", "like:12"), sent())
        // Every event carries the signed-in user's uuid.
        assertTrue(Device.backend.events.all { it.get("user_uuid").asString == HomeScreenUpdater.getUserUuid() })

        Device.runUntil(2500) { false } // the 1.5 s clip loops
        feed.swipeUp() // its watch ends with the loops, the next item starts
        assertTrue(Device.runUntil { sent().size == 4 })
        assertEquals(listOf("view:12", "like:12", "watch:12", "view:11"), sent())
        // The third event is the watch, which counts at least one loop of the clip in 2.5 s.
        assertTrue(Device.backend.events[2].getAsJsonObject("attributes").get("number_loops").asInt >= 1)
    }
}
