/*
 * Checks ImageCache with a locked feed. With the wifi-only setting on a cellular network, no image
 * is fetched. Switching to wifi downloads each listed item's image once, and a second lock reuses
 * those files. A second test closes the screen during a caching pass and expects no further
 * completion. downloads() counts "downloadMediaFromURL" log lines, so every download check is a
 * count of log entries.
 */
package app.hl.utils

import android.net.NetworkCapabilities
import app.feed.ItemData
import app.feed2.SettingsPage
import com.samsung.android.interactivelockscreen.FeedOnLock
import com.samsung.android.interactivelockscreen.ItemAdapter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ImageCacheTest {
    private lateinit var feed: FeedOnLock

    @After
    fun release() {
        // A test that fails before assigning feed would otherwise throw here and hide its own
        // failure.
        if (this::feed.isInitialized) feed.release()
    }

    private fun downloads() = ShadowLog.getLogsForTag("NCD.HL.ImageCache").count { it.msg.startsWith("downloadMediaFromURL") }

    @Test
    fun imagesWaitForWifiWhenWifiOnlyIsOnThenAreCachedAndReused() {
        feed = FeedOnLock.signedIn()
        SettingsPage.storeWifiDownload(true)
        Device.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        feed.lock()
        // The expected uuids come from the adapter's data count, so the later download count must
        // equal the number of items shown, one per item.
        val uuids = (0 until (feed.list.adapter as ItemAdapter).getDataCount()).map {
            ItemData((feed.list.adapter as ItemAdapter).items!![it] as JSONObject).uuid
        }
        // A never-true condition only advances the looper for a second, long enough for caching to
        // reach its wifi check.
        Device.runUntil(1000) { false }
        assertTrue(ShadowLog.getLogsForTag("NCD.HL.ImageCache").any { it.msg == "Downloads limited to wifi - image-caching stopped" })
        assertEquals(0, downloads())

        Device.setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(Device.runUntil(20_000) { uuids.all { ImageCache.isCached(it) } })
        assertTrue(uuids.all { ImageCache.getImageFile(it).length() > 0 })
        val downloaded = downloads()
        // Exactly one download per item, so no image was fetched twice.
        assertEquals(uuids.size, downloaded)

        // The next lock shows the same items from the cached files.
        feed.close()
        feed.lock()
        Device.runUntil(1000) { false }
        // An unchanged count shows the reopened feed read every image from the cache.
        assertEquals(downloaded, downloads())
        assertTrue(uuids.all { ImageCache.isCached(it) })
    }

    @Test
    fun closingTheScreenStopsImageCaching() {
        // A lambda, so each call reads the log afresh.
        val completions = { ShadowLog.getLogsForTag("NCD.HL.ImageCache").count { it.msg == "Image caching completed" } }
        feed = FeedOnLock.signedIn()
        feed.lock()
        // check rather than assert, since a first completed pass is a precondition here and not
        // the behaviour under test.
        check(Device.runUntil(20_000) { completions() > 0 })
        feed.close()
        // Every image is cached: the next pass steps over them one each 100 ms, and the screen closes meanwhile.
        feed.lock(untilPlaying = false)
        val completed = completions()
        feed.close()
        Device.runUntil(3000) { false }
        // Three seconds cover far more than one 100 ms step per item, so any completion after
        // close would have been counted.
        assertEquals(completed, completions())
    }
}
