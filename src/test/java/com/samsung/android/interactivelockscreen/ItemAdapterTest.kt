/*
 * Tests ItemAdapter outside the feed, in a plain AppCompatActivity with a RecyclerView and
 * VideoLayoutManager, fed JSON items built by item(). The first test sets showAll and checks that
 * itemCount is Int.MAX_VALUE. It also checks that each position binds item position % 3, with that
 * item's view class and title. The second test binds one holder twice, first to an installed
 * package and then to an absent one. It checks that the rebound view offers Install and opens the
 * store for the second package. Each test ends with shutDown.
 */
package com.samsung.android.interactivelockscreen

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.interactivelockscreen.views.BasicVideoItemView
import com.samsung.android.interactivelockscreen.views.GameVideoItemView
import com.samsung.android.interactivelockscreen.views.SponsoredVideoItemView
import app.hl.utils.ImageCache
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device
import android.os.Looper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo

/** The endless list (showAll): every position binds the item at position modulo the item count, with that item's view type. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ItemAdapterTest {
    /**
     * A minimal item: uuid, type, share url, like status, a video url on loopback and the cta
     * text, which is read back as the title "Item n".
     */
    private fun item(n: Int, type: String) = JSONObject()
        .put("uuid", "item-$n").put("type", type).put("share_url", "https://example.com/$n").put("like_status", false)
        .put("playback_video", JSONObject().put("url", "https://127.0.0.1/media/clip1.mp4"))
        .put("call_to_action", JSONObject().put("cta_text", "Item $n"))

    @Test
    fun aPositionBindsTheItemAtPositionModuloTheCount() {
        Device.boot()
        ImageCache.init() // as the feed, the adapter's host, does
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = VideoLayoutManager(activity) }
        activity.setContentView(list)
        val adapter = ItemAdapter(activity, "HighlightsMainPage", true)
        adapter.items = JSONArray(listOf(item(0, "basic"), item(1, "sponsored_app"), item(2, "instant_play_game")))
        adapter.showAll = true
        adapter.attachRecyclerView(list)
        list.adapter = adapter
        // With showAll the adapter reports Int.MAX_VALUE positions, so scrolling to any index is
        // valid.
        assertEquals(Int.MAX_VALUE, adapter.itemCount)

        // Worked example: 7 % 3 = 1 gives sponsored_app, 9 % 3 = 0 gives basic, and 11 % 3 = 2
        // gives instant_play_game.
        for ((position, type) in listOf(7 to SponsoredVideoItemView::class.java, 9 to BasicVideoItemView::class.java, 11 to GameVideoItemView::class.java)) {
            list.scrollToPosition(position)
            // Idling the main looper lets the scroll and layout finish. Without it,
            // findViewHolderForAdapterPosition can return null and the cast fails.
            shadowOf(Looper.getMainLooper()).idle()
            val holder = list.findViewHolderForAdapterPosition(position) as ItemAdapter.ViewHolder
            assertEquals(type, holder.itemView.javaClass)
            assertEquals("item-${position % 3}", holder.itemData.uuid)
            assertEquals("Item ${position % 3}", holder.itemView.findViewById<TextView>(R.id.title).text.toString())
        }
        adapter.shutDown()
    }

    @Test
    fun aRecycledSponsoredViewReboundToAnAppNotInstalledOffersTheStore() {
        val app = Device.boot()
        ImageCache.init()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.installed"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.installed"; processName = "com.example.installed" }
        })
        // Adds a created_at time and the app package, with play as the target store, to a
        // sponsored item.
        fun sponsored(n: Int, app: String) = item(n, "sponsored_app").put("created_at", "2024-06-04T10:00:00Z").apply {
            getJSONObject("call_to_action").put("cta_app_package", app).put("cta_app_target_store", "play")
        }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = VideoLayoutManager(activity) }
        val adapter = ItemAdapter(activity, "HighlightsMainPage")
        adapter.items = JSONArray(listOf(sponsored(0, "com.example.installed"), sponsored(1, "com.example.absent")))
        adapter.attachRecyclerView(list)
        // The holder is made for position 0's view type; both items are sponsored_app, so one
        // holder can bind both.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        // Rebinding the same view checks that state from the installed item, such as its action
        // text, does not carry over.
        adapter.bindViewHolder(holder, 1) // the view, recycled, shows the next sponsored item
        val view = holder.itemView as SponsoredVideoItemView
        assertEquals("Install", view.actionText.text.toString())
        view.actionButton.performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // For target store play, the link carries the absent package as the id query parameter.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.absent", store.dataString)
        adapter.shutDown()
    }
}
