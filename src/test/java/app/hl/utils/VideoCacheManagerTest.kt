/*
 * Checks VideoCacheManager with a locked feed. While offline, no video is cached and
 * OfflineVideoDownloadService is not started. Back on wifi, the playback urls of the first six
 * items are downloaded through that service, and the next item plays from the cache.
 * NcdHlUtils.clearCachedData then removes the ".exo" files under "downloads", the downloaded-video
 * state and the files in "cached_images". A second test replaces LockApplication.appContext with a
 * context that has no external cache dir, and expects caching and clearing to still work.
 */
package app.hl.utils

import android.content.ContextWrapper
import android.net.NetworkCapabilities
import app.feed.ItemData
import com.samsung.android.interactivelockscreen.FeedOnLock
import com.samsung.android.interactivelockscreen.ItemAdapter
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.downloadservice.OfflineVideoDownloadService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import stubs.device.Device
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class VideoCacheManagerTest {
    private lateinit var feed: FeedOnLock

    @After
    fun release() {
        if (this::feed.isInitialized) feed.release()
    }

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Test
    fun upcomingVideosAreDownloadedOnceOnlineAndPlayedFromTheCacheAndClearingEmptiesIt() {
        feed = FeedOnLock.signedIn()
        Device.setNetwork(null) // the phone is offline when it locks
        feed.lock()
        val items = (feed.list.adapter as ItemAdapter).items!!
        // distinct because items may share a url, so the list can be shorter than six.
        val urls = (0..5).map { ItemData(items[it] as JSONObject).playbackUrl!! }.distinct()
        Device.runUntil(1000) { false }
        assertTrue(logged("NCD.HL.VideoCache", "No network connection -- video-caching stopped"))
        assertFalse(urls.any { VideoCacheManager.isVideoDownloaded(it) })
        val downloadService = OfflineVideoDownloadService::class.java.name
        // Started services are matched by class name, since the recorded intents are not compared
        // as objects.
        assertFalse(shadowOf(feed.app).allStartedServices.any { it.component?.className == downloadService })

        Device.setNetwork(NetworkCapabilities.TRANSPORT_WIFI) // back online: caching resumes
        assertTrue(Device.runUntil(20_000) { urls.all { VideoCacheManager.isVideoDownloaded(it) } })
        assertTrue(shadowOf(feed.app).allStartedServices.any { it.component?.className == downloadService })
        feed.swipeUp()
        // Index 1 is the item the swipe brought up.
        assertTrue(logged("NCD.HL.BaseVideoItemView", "Creating cached media source for index: 1"))

        NcdHlUtils.clearCachedData()
        // A lambda, so each call walks the directory tree again, subdirectories included.
        val media = { File(feed.app.externalCacheDir, "downloads").walk().filter { it.isFile && it.name.endsWith(".exo") }.toList() }
        // Deletion may finish after clearCachedData returns, so this waits and the assertion then
        // lists any file left.
        Device.runUntil { media().isEmpty() }
        assertEquals(emptyList<File>(), media())
        assertFalse(urls.any { VideoCacheManager.isVideoDownloaded(it) })
        // The !! requires "cached_images" to still exist: it is emptied, not removed.
        assertEquals(emptyList<File>(), File(feed.app.externalCacheDir, "cached_images").listFiles()!!.toList())
    }

    @Test
    fun videosAreCachedWithoutExternalStorage() {
        feed = FeedOnLock.signedIn()
        // External storage unmounted: the app's context has no external cache dir.
        LockApplication.appContext = object : ContextWrapper(feed.app) { override fun getExternalCacheDir(): File? = null }
        feed.lock()
        val urls = (0..2).map { feed.data(it).playbackUrl!! }.distinct()
        assertTrue(Device.runUntil(20_000) { urls.all { VideoCacheManager.isVideoDownloaded(it) } })
        // The screen is closed first, so clearing does not race with playback.
        feed.close()
        NcdHlUtils.clearCachedData()
        assertTrue(Device.runUntil { urls.none { VideoCacheManager.isVideoDownloaded(it) } })
    }
}
