/*
 * Exercises the publisher profile page, which opens when a PublisherSelectedEvent is posted on
 * EventBus. It checks the header fields against the publishers data file, the thumbnail grid, the
 * video player opened from a thumbnail, the loading of further items from both grid and player,
 * the status bar colour and an unknown publisher's error toast. LockScreenPages supplies boot,
 * lock, view lookup and close, and close runs after every test. The helpers openProfile, play and
 * back pair each UI action with a Device.runUntil poll, because every load and page change
 * completes asynchronously.
 */
package app.feed2

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.ProfileThumbnailsAdapter
import app.feed.PublisherSelectedEvent
import app.feed2.LockScreenPages.ARCHIVE
import app.feed2.LockScreenPages.archiveItem
import app.feed2.LockScreenPages.current
import app.feed2.LockScreenPages.shown
import app.feed2.LockScreenPages.thumbnail
import app.feed2.LockScreenPages.view
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.ItemAdapter
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.views.ItemView
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONArray
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import stubs.device.Device
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ProfileThumbnailsPageTest {
    /**
     * Getters, so each use looks the view up again in the current lock screen instead of keeping
     * one from a closed page.
     */
    private val grid get() = view<RecyclerView>(R.id.profile_recyclerView)
    private val pager get() = view<RecyclerView>(R.id.profile_videos_recyclerView)

    @After
    fun close() = LockScreenPages.close()

    private fun openProfile(publisher: String) {
        EventBus.getDefault().post(PublisherSelectedEvent(publisher)) // as the publisher icon's tap
        assertTrue(shown(R.id.profile_page))
        // More than one child means that at least one row has been laid out below the header.
        assertTrue(Device.runUntil { grid.childCount > 1 })
    }

    // Opens the player at the thumbnail in the grid's adapter [position] (0 is the header) and [slot].
    private fun play(position: Int, slot: Int) {
        // The scroll comes first because findViewHolderForAdapterPosition returns null for a
        // position that has not been laid out.
        grid.scrollToPosition(position)
        assertTrue(Device.runUntil { grid.findViewHolderForAdapterPosition(position) != null })
        thumbnail(grid.findViewHolderForAdapterPosition(position)!!.itemView, slot).performClick()
        assertTrue(shown(R.id.profile_videos_page))
    }

    private fun back(page: Int) {
        // Each page has its own back view: profile_back on the profile, liked_videos_back_area on
        // the player page.
        view<View>(page).findViewById<View>(if (page == R.id.profile_page) R.id.profile_back else R.id.liked_videos_back_area).performClick()
        assertTrue(Device.runUntil { view<View>(page).visibility == View.GONE })
    }

    @Test
    fun aPublisherTapOpensTheProfileWithItsPlayerAndLink() {
        LockScreenPages.boot()
        val lock = LockScreenPages.lock()
        val feedItem = view<ViewGroup>(R.id.feedRecycler).getChildAt(0) as ItemView
        feedItem.findViewById<View>(R.id.publisher_icon_container).performClick()
        // The uuid is read from the tapped item, so the expected header comes from the same
        // publisher's entry.
        val publisher = feedItem.holder.itemData.getPublisherUuid()
        // The file is read relative to the working directory; first throws if no entry has that
        // uuid.
        val expected = JSONArray(File("stubs/backend/data/publishers.json").readText()).let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("uuid") == publisher }
        }
        assertTrue(shown(R.id.profile_page))
        assertTrue(Device.runUntil { lock.findViewById<TextView>(R.id.profile_name)?.text?.toString() == expected.getString("publisher_name") })
        assertEquals(expected.getString("profile_description"), view<TextView>(R.id.profile_subtitle).text.toString())
        assertEquals("example.com", view<TextView>(R.id.profile_link).text.toString())
        assertTrue(Device.runUntil { view<ImageView>(R.id.profile_banner).drawable != null && view<ImageView>(R.id.profile_icon).drawable != null })
        assertEquals(4, grid.adapter!!.itemCount) // the header, 2 rows of 3 for the 4 items, the end row

        // Position 1 is the first row of thumbnails; item 1 is its second slot, the one profile_v2
        // shows.
        val second = (grid.findViewHolderForAdapterPosition(1) as ProfileThumbnailsAdapter.ProfileViewHolder).items.getItem(1)!!.getString("uuid")
        play(1, R.id.profile_v2) // index 1: the second newest
        // The player must settle on index 1, the same item as the thumbnail that was tapped.
        assertTrue(Device.runUntil { current(pager)?.index == 1 })
        assertEquals(second, current(pager)!!.holder.itemData.uuid)
        assertEquals("ProfileVideosPage", Global.getVisiblePage())
        back(R.id.profile_videos_page)
        assertTrue(view<View>(R.id.profile_page).isShown)

        view<View>(R.id.profile_link).performClick()
        // nextStartedActivity takes the intent off the queue, so each started activity is read
        // once.
        val tab = shadowOf(lock).nextStartedActivity
        assertEquals(expected.getJSONObject("profile_link").getString("link_url"), tab.dataString)
        // The Custom Tabs session extra shows the link opens in a custom tab rather than a plain
        // view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        back(R.id.profile_page)
    }

    @Test
    fun theGridAndThePlayerLoadTheRestAndAnUnknownPublisherFails() {
        LockScreenPages.boot()
        val window = LockScreenPages.lock().window
        val statusBar = window.statusBarColor
        openProfile(ARCHIVE)
        // 18 items at 3 a row make 6 rows; with the header and the end row that gives 8 adapter
        // items.
        assertEquals(8, grid.adapter!!.itemCount) // 18 of 20 items: 6 rows
        // No link description: the link shows the address's host.
        assertEquals("example.com", view<TextView>(R.id.profile_link).text.toString())

        // The player, 5 or fewer from the end of what is loaded (index 15 of 18), asks for the other 2.
        play(6, R.id.profile_v1)
        // Position 6 is the sixth row and slot v1 its first item, index (6-1)*3 = 15. Loading 2
        // more gives the pager 20 items and the grid 7 rows (the last holding 2), plus header and
        // end row, which makes 9.
        assertTrue(Device.runUntil { pager.adapter!!.itemCount == 20 && grid.adapter!!.itemCount == 9 })
        // The appended items land at the end: index 19, the last, is archiveItem(1).
        assertEquals(archiveItem(1), (pager.adapter as ItemAdapter).items!!.getJSONObject(19).getString("uuid"))
        back(R.id.profile_videos_page)
        back(R.id.profile_page)

        // Opened again it loads 18; scrolled to the end the grid asks for the other 2. The header
        // scrolled out dims the status bar; closing gives back the lock screen's colour.
        openProfile(ARCHIVE)
        assertEquals(8, grid.adapter!!.itemCount)
        // Position 7 is the last of the 8, the end row; reaching it is what asks for the remaining
        // items.
        grid.smoothScrollToPosition(7)
        assertTrue(Device.runUntil { grid.adapter!!.itemCount == 9 })
        // Read while the grid is scrolled down, with the header out of view.
        assertEquals(window.context.getColor(R.color.blackColor10), window.statusBarColor)
        back(R.id.profile_page)
        // statusBar was captured before the first profile opened, so this is the lock screen's own
        // colour.
        assertEquals(statusBar, window.statusBarColor)

        // The load for this uuid is expected to fail, and the failure shows only as the toast
        // below.
        EventBus.getDefault().post(PublisherSelectedEvent("b0000000-0000-4000-8000-0000000000ff"))
        assertTrue(Device.runUntil { ShadowToast.getTextOfLatestToast() == "Could not load this page. Please try again." })
    }
}
