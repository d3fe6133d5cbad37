/*
 * Runs the feed's main path on a signed-in lock. The first item is bound, playing, reported as
 * viewed and saved to feed_data.json in the external cache. A listener on its player counts repeat
 * transitions as loops, and swiping away ends the view with a watch event carrying that count. The
 * test then swipes until all three item view classes have been seen. Finally it stops and restarts
 * the activity to check that playback resumes and a further swipe still works.
 */
package com.samsung.android.interactivelockscreen

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.samsung.android.interactivelockscreen.views.BasicVideoItemView
import com.samsung.android.interactivelockscreen.views.GameVideoItemView
import com.samsung.android.interactivelockscreen.views.SponsoredVideoItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class FeedTest {
    private lateinit var feed: FeedOnLock

    @After
    fun release() {
        if (this::feed.isInitialized) feed.release()
    }

    @Test
    fun aLockShowsTheFeedWhichPlaysSwipesReportsViewsAndCountsLoops() {
        feed = FeedOnLock.signedIn().lock()
        val first = feed.itemAt(0)!!
        val firstId = feed.data(0).uuid
        assertEquals(feed.data(0).ctaText, FeedOnLock.title(first))
        assertNotNull(first.imageView.drawable)
        assertTrue(feed.playing(first))
        // The most recent view report must be for the first item.
        assertEquals(firstId, Device.backend.viewedIds.last())
        assertTrue(File(feed.app.externalCacheDir, "feed_data.json").readText().contains(firstId))
        var loops = 0
        first.videoView.player!!.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // Only repeat transitions are counted; a transition to another media item is not.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) loops++
            }
        })
        assertTrue(Device.runUntil { loops >= 1 }) // the 1.5 s clip loops

        feed.swipeUp()
        // shownIndexes records every CurrentIndexEvent, so [0, 1] also means no extra index event
        // was posted.
        assertEquals(listOf(0, 1), feed.shownIndexes)
        assertFalse(feed.playing(first))
        assertEquals(feed.data(1).uuid, Device.backend.viewedIds.last())
        // Leaving the first item ends its view, with the loops it played.
        val watch = Device.backend.events.last { it.get("event_name").asString == "watch" }
        assertEquals(firstId, watch.get("content_item_uuid").asString)
        assertTrue(watch.getAsJsonObject("attributes").get("number_loops").asInt >= 1)

        // Each item type shows its title and its own parts.
        val seen = HashSet<Class<*>>()
        // Six swipes bound the loop; it stops as soon as three classes are seen, and the assertion
        // below fails otherwise.
        for (swipe in 1..6) {
            if (seen.size == 3) break
            val item = feed.current()
            val data = feed.data(feed.shownIndexes.last())
            assertEquals(data.ctaText, FeedOnLock.title(item))
            when (data.getType()) {
                "sponsored_app" -> assertEquals("Install", (item as SponsoredVideoItemView).actionText.text.toString())
                "instant_play_game" -> {
                    assertEquals(data.getStarRating().toString(), (item as GameVideoItemView).starsText.text.toString())
                    assertEquals(data.getInstantPlayCategory(), item.categoryText.text.toString())
                }
                else -> assertEquals(BasicVideoItemView::class.java, item.javaClass)
            }
            seen.add(item.javaClass)
            feed.swipeUp()
        }
        assertEquals(3, seen.size)

        // The screen goes off and on again over the feed: the current item plays on, and so does the next.
        feed.activity.pause().stop()
        feed.activity.restart().start().resume()
        assertTrue(Device.runUntil { feed.playing(feed.current()) })
        // swipeUp throws if the next item never plays after the restart.
        feed.swipeUp()
    }
}
