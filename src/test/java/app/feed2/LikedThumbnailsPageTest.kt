/*
 * Robolectric tests of the liked-videos pages opened from the lock screen's liked icon: a grid
 * with three thumbnails per row, and a player that pages through the same list. Most tests like
 * the 20 archive items in order through the app. They then check the grid's latest-first order and
 * paging, the player's mapping from index to item, pause on tap, unliking and the grid's scroll on
 * close. The last test covers having no likes and a load that fails. close runs after each test
 * and ends the lock screen.
 */
package app.feed2

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.ContentItems
import app.feed2.LockScreenPages.archiveItem
import app.feed2.LockScreenPages.current
import app.feed2.LockScreenPages.shown
import app.feed2.LockScreenPages.thumbnail
import app.feed2.LockScreenPages.view
import app.hl.utils.HomeScreenUpdater
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class LikedThumbnailsPageTest {
    /**
     * A getter, so each read finds the grid in the lock screen that is current.
     */
    private val grid get() = view<RecyclerView>(R.id.liked_recyclerView)

    @After
    fun close() = LockScreenPages.close()

    // The 20 items of the archive liked in order: the page lists the latest first, 18 (6 rows of 3) at first.
    private fun openWithTwentyLiked() {
        LockScreenPages.boot()
        // archiveItem(1) is liked first and archiveItem(20) last.
        LockScreenPages.like((1..20).map(::archiveItem))
        LockScreenPages.lock().findViewById<View>(R.id.liked_icon).performClick() // the liked icon over the feed
        assertTrue(shown(R.id.liked_page))
        assertTrue(Device.runUntil { grid.childCount > 0 })
    }

    /**
     * Reads the uuid in one slot of a grid row's holder; a slot past the last item gives null.
     */
    private fun uuidAt(row: Int, slot: Int) = (grid.findViewHolderForAdapterPosition(row) as ContentItems.Holder).items.getItem(slot)?.getString("uuid")

    @Test
    fun theGridOpensThePlayerWhichPagesUnlikesAndScrollsTheGridToItsRowOnClose() {
        openWithTwentyLiked()
        assertEquals("20 liked videos", view<TextView>(R.id.video_count).text.toString())
        assertEquals(7, grid.adapter!!.itemCount) // 6 rows and the end row
        // Latest first: row 0, slot 0 holds the last item liked, archiveItem(20).
        assertEquals(archiveItem(20), uuidAt(0, 0))
        val lm = grid.layoutManager as LinearLayoutManager
        // Rows 0 to 3 fit the 720dp-high screen set in Config.
        assertEquals(3, lm.findLastVisibleItemPosition())

        // liked_v3 is the third slot, so row 3 maps to list index 3 * 3 + 2 = 11.
        thumbnail(grid.findViewHolderForAdapterPosition(3)!!.itemView, R.id.liked_v3).performClick() // index 11, row 3
        assertTrue(shown(R.id.liked_videos_page))
        val pager = view<RecyclerView>(R.id.liked_videos_recyclerView)
        // Waits until the player is at index 11 and its media is ready.
        assertTrue(Device.runUntil { current(pager)?.index == 11 && (current(pager) as BaseVideoItemView).mediaReady })
        // With latest first, index 11 holds archiveItem(20 - 11) = archiveItem(9).
        assertEquals(archiveItem(9), current(pager)!!.holder.itemData.uuid)

        // One swipe up moves the player on by one item.
        LockScreenPages.swipeUp(pager)
        assertTrue(Device.runUntil { current(pager)?.index == 12 })
        // Index 12 holds archiveItem(20 - 12) = archiveItem(8).
        assertEquals(archiveItem(8), current(pager)!!.holder.itemData.uuid)
        // Clicking like on an item already liked removes the like at the backend.
        current(pager)!!.findViewById<View>(R.id.like).performClick()
        assertTrue(Device.runUntil { archiveItem(8) !in Device.backend.getLikedIds(LockScreenPages.user) })
        // 20 - 1 = 19 likes remain.
        assertEquals(19, Device.backend.getLikedIds(LockScreenPages.user).size)

        // Back closes the player; the grid scrolls to the row of its last item (index 12, row 4).
        view<View>(R.id.liked_videos_back_area).performClick()
        assertTrue(Device.runUntil { !view<View>(R.id.liked_videos_page).isShown && lm.findLastVisibleItemPosition() >= 4 })
        assertTrue(view<View>(R.id.liked_page).isShown)
        // Back on the grid closes the liked page too.
        view<View>(R.id.liked_back_area).performClick()
        assertTrue(Device.runUntil { view<View>(R.id.liked_page).visibility == View.GONE })
    }

    @Test
    fun aTapOnThePlayerPausesItAndTheNextTapPlaysItAgain() {
        openWithTwentyLiked()
        // Slot liked_v1 of row 0 opens the player at index 0, archiveItem(20).
        thumbnail(grid.findViewHolderForAdapterPosition(0)!!.itemView, R.id.liked_v1).performClick()
        assertTrue(shown(R.id.liked_videos_page))
        val pager = view<RecyclerView>(R.id.liked_videos_recyclerView)
        // Waits for the media to be ready and playing before the first tap.
        assertTrue(Device.runUntil { (current(pager) as? BaseVideoItemView)?.let { it.mediaReady && !it.isPaused() } == true })
        val video = current(pager) as BaseVideoItemView
        // tap waits past the double-tap timeout, so the player handles a single tap.
        LockScreenPages.tap(pager)
        assertTrue(Device.runUntil { video.isPaused() })
        LockScreenPages.tap(pager)
        assertTrue(Device.runUntil { !video.isPaused() })
    }

    @Test
    fun scrollingToTheEndLoadsTheRestFromTheNextOffset() {
        openWithTwentyLiked()
        // Reaching position 6, the end row, triggers loading the next items.
        grid.smoothScrollToPosition(6)
        // The end row asks for min(6 rows, 20 - 18) = 2 items from offset 18: the two liked first.
        assertTrue(Device.runUntil { grid.adapter!!.itemCount == 8 })
        // Waits until the new row is laid out, so its holder can be read.
        assertTrue(Device.runUntil { grid.findViewHolderForAdapterPosition(6) != null })
        // The oldest likes come last: slot 0 holds archiveItem(2), slot 1 holds archiveItem(1),
        // and slot 2 stays empty.
        assertEquals(archiveItem(2), uuidAt(6, 0))
        assertEquals(archiveItem(1), uuidAt(6, 1))
        assertEquals(null, uuidAt(6, 2))
    }

    @Test
    fun noLikesShowTheEmptyMessageAndAFailedLoadAnError() {
        LockScreenPages.boot()
        val lock = LockScreenPages.lock()
        lock.findViewById<View>(R.id.liked_icon).performClick()
        // With no likes, the page shows the empty message instead of the grid.
        assertTrue(Device.runUntil { view<View>(R.id.no_liked_videos_message).isShown })
        assertEquals("0 liked videos", view<TextView>(R.id.video_count).text.toString())
        lock.onBackPressed()
        assertTrue(Device.runUntil { view<View>(R.id.liked_page).visibility == View.GONE })

        HomeScreenUpdater.instance.setAuthorityServer("127.0.0.1:9") // nothing listens there
        // finally restores the authority server, so a failed assertion does not leave it on the
        // unreachable port for later tests.
        try {
            lock.findViewById<View>(R.id.liked_icon).performClick()
            assertTrue(Device.runUntil { ShadowToast.getTextOfLatestToast() == "Could not load your liked videos." })
        } finally {
            HomeScreenUpdater.instance.setAuthorityServer("127.0.0.1")
        }
    }
}
