/*
 * Downloads images for a JSON list of feed items into a cache folder, one at a time, and keeps the
 * ids of cached images in shared preferences under "Cached-Images". init loads that id list,
 * creates the folder and subscribes to EventBus; start then hands over the items and calls
 * cacheNextImage, which checks onboarding, network, the wifi-only setting and free storage before
 * taking the next item. Each download runs on its own thread and then calls cacheNextImage again,
 * while skipped items are retried through a main-thread handler after 100 ms. The event handlers,
 * the handler and the download threads share the enabled, caching and nextIndex flags.
 */
package app.hl.utils

import app.feed.AppEvent
import app.feed.CachingEvent
import app.feed.ItemData
import app.feed.NetworkAvailableEvent
import app.feed.NetworkConnectionLostEvent
import app.feed2.OnBoardingPage
import app.feed2.SettingsPage
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection

object ImageCache {
    private const val TAG = "NCD.HL.ImageCache"
    /**
     * Items of the current run; replaced by each accepted start and read in order through
     * nextIndex.
     */
    private lateinit var imageItems: JSONArray
    /**
     * Ids of images already on disk, in the order they were added; loaded by init and written back
     * by saveCachedImages, with its lock guarding adds and removals from download threads.
     */
    private lateinit var cachedImages: JSONArray
    private var prefs: SharedPreferences = Global.getPreferences(LockApplication.appContext)
    /**
     * Stays null until init finds external storage; getImageFile then gets a null parent and
     * resolves the plain file name.
     */
    private var cacheDir: File? = null
    private var initialized = false
    /**
     * Delayed retries for skipped items run on the main thread through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Index into imageItems of the next item to check; reset to 0 on every start or resume.
     */
    private var nextIndex = 0
    /**
     * True while a run is in progress, so start and the event handlers do not begin a second run.
     */
    private var caching = false
    /**
     * Set by start and cleared by stop; the event handlers resume caching only while it is true.
     */
    private var enabled = false
    // Counts stop() calls, so a download thread started before a stop ends its chain.
    private var chain = 0

    fun init() {
        // Runs once until stop resets initialized; with no external cache dir, initialized stays
        // false and start is then ignored.
        if (!initialized) {
            val cachedImageJSON = prefs.getString("Cached-Images", "[]")
            cachedImages = JSONArray(cachedImageJSON)
            Logger.info(TAG, "init - existing cachedImages: ${cachedImages.length()}")
            // images cached on the external cache-dir
            val extDir = LockApplication.appContext.externalCacheDir
            if (extDir != null) {
                cacheDir = File("${extDir.absolutePath}/cached_images")
                if (!cacheDir!!.exists()) cacheDir!!.mkdir()
                // A repeated registration is logged as a warning instead of being attempted again.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                } else {
                    Logger.warning(TAG, "$TAG already registered with EventBus")
                }
                initialized = true
            } else {
                Logger.error(TAG, "Unable to create image cache directory")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkAvailableEvent) {
        Logger.info(TAG, "*** onMessageEvent: NetworkConnectionAvailable")
        // A run stopped for lack of network restarts here from index 0; items already cached are
        // skipped through isCached, so finished downloads are not repeated.
        if (enabled && !caching) {
            Logger.info(TAG, "Network Available - Resuming caching")
            nextIndex = 0
            caching = true
            cacheNextImage()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkConnectionLostEvent) {
        Logger.info(TAG, "onMessageEvent: NetworkConnectionLost")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CachingEvent) {
        // Same restart rule as the network-available handler, triggered by a caching event.
        if (enabled && !caching) {
            nextIndex = 0
            caching = true
            cacheNextImage()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppEvent) {
    }

    fun isCached(uuid: String): Boolean {
        // Linear scan of the id list, comparing each element with uuid.
        for (i in 0 until cachedImages.length()) {
            if (cachedImages[i] == uuid) return true
        }
        return false
    }

    @Synchronized
    fun stop() {
        Logger.info(TAG, "shutDown")
        // After stop, init must run again before start is accepted.
        initialized = false
        EventBus.getDefault().unregister(this)
        enabled = false;
        caching = false;
        chain++
        handler.removeCallbacksAndMessages(null)
    }

    fun start(items: JSONArray) {
        // While a run is active only enabled is set and items is dropped, so the current list
        // keeps being used.
        if (initialized) {
            enabled = true;
            if (!caching) {
                Logger.info(TAG, "Start image caching")
                imageItems = items
                nextIndex = 0
                caching = true
                cacheNextImage()
            } else {
                Logger.warning(TAG, "Ignoring start - caching in progress")
            }
        } else {
            Logger.warning(TAG, "Ignoring start - not initialized")
        }
    }

    private fun cacheNextImage() {
        // Without completed onboarding, all cached files and ids are wiped and the empty list is
        // saved.
        if (!OnBoardingPage.isOnBoardingCompleted()) {
            Logger.warning(TAG, "On boarding not completed -- image-caching stopped")
            clearCache()
            saveCachedImages()
            caching = false
            return
        }
        if (!Global.isNetworkAvailable()) {
            Logger.warning(TAG, "No network connection -- image-caching stopped")
            caching = false
            return
        }
        // With the wifi-only setting on, caching proceeds only on an unmetered network (unmeteredNetwork
        // holds NOT_METERED, set by NetworkStatusWatcher).
        if (SettingsPage.isWifiDownload() && !Global.isUnmeteredNetwork()) {
            Logger.warning(TAG, "Downloads limited to wifi - image-caching stopped")
            caching = false
            return
        }
        // External storage can go away after init; the storage check then reads the internal
        // cache dir.
        val cacheDir = LockApplication.appContext.externalCacheDir ?: LockApplication.appContext.cacheDir
        val cachePath = cacheDir.getAbsolutePath()
        val avail = NcdHlUtils.getAvailableStorageBytes(cachePath)
        // Example: 512 MB free gives 0.5 GB, below the one-GB floor, so the run ends with caching
        // false.
        if (avail < 1024*1024*1024) { // one GB
            val availGB = avail.toFloat()/(1024*1024*1024)
            Logger.warning(TAG, "cacheNextImage: Low storage space: ${availGB}GB -- image caching ignored")
            caching = false
            return
        }
        // The lock object can change because start may replace imageItems, so concurrent callers
        // on old and new arrays do not exclude each other.
        synchronized(imageItems) {
            if (nextIndex < imageItems.length()) {
                val item: JSONObject = imageItems.get(nextIndex++) as JSONObject
                val itemData = ItemData(item)
                val uuid = itemData.uuid
                val mediaURL = itemData.imageUrl
                // Items with no image URL or an id already cached are skipped; removing pending
                // callbacks first keeps at most one delayed step queued.
                if (mediaURL != null && mediaURL.isNotEmpty() && !ImageCache.isCached(uuid)) {
                    startDownload(mediaURL, uuid)
                } else { // IGNORE ITEM --
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({ cacheNextImage() }, 100)
                }
            } else {
                // Reaching the end of the list ends the run; the next network or caching event
                // starts over from index 0.
                Logger.info(TAG, "Image caching completed")
                caching = false;
            }
        }
    }

    private fun downloadMedia(urlPath: String, uuid: String) {
        try {
            val imageFile = getImageFile(uuid)
            Logger.info(TAG, "downloadMediaFromURL: ${imageFile.absolutePath} from $urlPath")
            val url = URL(urlPath)
            // This connection supplies contentLength; the bytes are read from the stream that
            // url.openStream() opens on a new connection.
            val conn: URLConnection = url.openConnection()
            conn.connectTimeout = 5*1000
            conn.connect()
            var lastPC = 0
            val bufferSize = 20480
            val totalSize: Long = conn.contentLength.toLong()
            val input: InputStream = BufferedInputStream(url.openStream(), bufferSize)
            val output: OutputStream = FileOutputStream(imageFile)
            val data = ByteArray(bufferSize)
            val startTime = System.currentTimeMillis()
            var total = 0L
            var count = 0
            var done = false
            while (!done) {
                count = input.read(data)
                if (count == -1) done = true
                else {
                    total += count
                    // Percent of the reported length. Example: 50000 bytes read in 20480-byte
                    // chunks gives totals 20480, 40960 and 50000, so 40, 81 and 100.
                    val pc = (total * 100 / totalSize).toInt()
                    if (lastPC != pc) {
                        lastPC = pc
                    }
                    // The loop ends at end of stream or at 100 percent; the chunk that reaches 100
                    // is still written because the write follows.
                    done = lastPC == 100
                    output.write(data, 0, count)
                    Thread.sleep(1)
                }
            }
            val sizeInMB = imageFile.length()/1048576f
            val endTime = System.currentTimeMillis()
            val dT = endTime - startTime
            val mbps = sizeInMB/(0.001f*dT)
            Logger.info(TAG, "${imageFile.getName()} downloaded: ${sizeInMB}MB -- dt: ${dT}ms -- rate: $mbps")
            output.flush()
            output.close()
            input.close()
            // The id is recorded only after the file is written and closed; an exception earlier
            // leaves it out, so a later run tries the item again.
            synchronized(cachedImages) {
                if (!isCached(uuid)) {
                    cachedImages.put(uuid)
                }
            }
            saveCachedImages()
        } catch (e: Exception) {
            Logger.error(TAG, "$e")
        }
    }

    /**
     * Each entry of array is an item object whose ItemData uuid is compared.
     */
    private fun containsId(array: JSONArray, uuid: String): Boolean {
        val N = array.length()
        for (i in 0 until N) {
            val item: JSONObject = array.get(i) as JSONObject
            val id = ItemData(item).uuid
            if (uuid == id) {
                return true
            }
        }
        return false
    }

    private fun startDownload(mediaURL: String, uuid: String) {
        // Captures the stop counter; the check after the download holds the same object monitor as
        // the synchronized stop, so a thread finishing after stop sees a changed value.
        val startChain = chain
        val thread = Thread {
            downloadMedia(mediaURL, uuid)
            // Runs on the download thread, so the next step begins whether or not this download
            // succeeded, unless stop() ran meanwhile.
            synchronized(this) { if (startChain == chain) cacheNextImage() }
        }
        thread.start()
    }

    private fun saveCachedImages() {
        synchronized(cachedImages) {
            val imagesJSON = cachedImages.toString()
            Logger.info(TAG, "cached-images: ${cachedImages.length()}")
            // commit writes synchronously and may run on a download thread.
            prefs.edit().putString("Cached-Images", imagesJSON).commit()
        }
    }

    /**
     * Deletes the folder's files and drops every id but saves nothing; the caller persists the
     * empty list.
     */
    fun clearCache() {
        val cDir = cacheDir
        if (cDir != null) {
            NcdHlUtils.deleteFilesInFolder(cDir, false)
        }
        cachedImages = JSONArray()
    }

    fun removeOldImages(allItems: JSONArray) {
        var countRemoved = 0;
        // Walks backwards so removing an entry does not shift the indexes still to be visited.
        // Holds the list's lock, as a download thread adds to it.
        synchronized(cachedImages) {
            for (index in cachedImages.length() - 1 downTo 0) {
                val uuid = cachedImages[index] as String
                // Only ids missing from allItems whose file still exists are removed; an id with
                // no file on disk stays in the list.
                if (!containsId(allItems, uuid)) {
                    val imageFile = getImageFile(uuid)
                    if (imageFile.exists()) {
                        imageFile.delete()
                        cachedImages.remove(index)
                        countRemoved += 1;
                    }
                }
            }
        }
        if (countRemoved > 0) {
            Logger.info(TAG, "Deleted ${countRemoved} old images")
            saveCachedImages()
        } else {
            Logger.info(TAG, "No old images detected")
        }
    }

    /**
     * Each image is stored as the id plus ".jpg" inside the cache folder.
     */
    fun getImageFile(uuid: String): File {
        return File(cacheDir, "${uuid}.jpg")
    }
}
