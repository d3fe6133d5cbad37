/*
 * Prefetches a sliding window of upcoming HLS videos from a feed list through the app's download
 * tracker, driven by event-bus messages about the viewed position, the network and the caching
 * setting. A CurrentIndexEvent moves the window to span from the viewed item to five items past
 * it. scheduleCaching posts cacheNextVideoDelayed on the main looper, and cacheNextVideo handles
 * one item, advances currentIndex and reschedules itself until maxIndex is passed, then makes one
 * extra pass starting from the item before the viewed one. requestedUrls holds URLs sent to the
 * tracker that it has not yet reported back on, and the DownloadListener callbacks remove them.
 * startCaching has to run before a CurrentIndexEvent arrives, because that handler locks the
 * lateinit currentVideoItems.
 */
package app.hl.utils

import android.os.Handler
import android.os.Looper
import app.download.DownloadTracker
import app.download.DownloadUtil
import app.feed.AppEvent
import app.feed.CachingEvent
import app.feed.CurrentIndexEvent
import app.feed.ItemData
import app.feed.NetworkAvailableEvent
import app.feed.NetworkConnectionLostEvent
import app.feed2.OnBoardingPage
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject
import androidx.media3.exoplayer.offline.Download
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Stack
import kotlin.math.max
import kotlin.math.min

object VideoCacheManager : DownloadTracker.DownloadListener {

    private const val TAG = "NCD.HL.VideoCache"

    /**
     * Lets init run only once until shutDown clears it, and also gates schedulePrefetch.
     */
    private var initialized = false
    /**
     * Assigned by startCaching or restoreCacheState. The array object itself is the lock for
     * currentIndex, maxIndex and the saved index.
     */
    private lateinit var currentVideoItems: JSONArray

    private var cachingEnabled = false
    /**
     * currentIndex is the next item cacheNextVideo will handle, not the viewed item. maxIndex is
     * the inclusive end of the window: with 20 items, event index 3 gives a window of 3..8, and
     * with 6 items it gives 3..5.
     */
    private var currentIndex = 0
    private var maxIndex = 0

    /**
     * The only download URL that onDownloadActive lets keep running.
     */
    private var currentUrl: String? = null
    private var currentVideoStarted = false

    /**
     * Stays null when there is no external cache directory, and init then skips clearing the
     * folder.
     */
    private var cacheDir: File? = null

    /**
     * Every DownloadListener callback for a URL removes it again. Its size is the "fewer than 6"
     * limit checked in cacheNextVideoDelayed.
     */
    private val requestedUrls: MutableList<String> = ArrayList() // requested to queue
    private var prefs = Global.getPreferences(LockApplication.appContext)

    // previous index to check for caching once maxIndex has been reached
    private var hasSavedIndex = false
    /**
     * Set together with hasSavedIndex by each CurrentIndexEvent, and used once by cacheNextVideo
     * after the window end is reached.
     */
    private var savedIndex = 0

    /**
     * LIFO: restoreCacheState pops the state saved most recently.
     */
    private val savedStates = Stack<SavedCacheInfo>()

    /**
     * Separate handlers, so removeCallbacksAndMessages on one does not cancel the other's pending
     * runnable.
     */
    private val scheduleHandler = Handler(Looper.getMainLooper())
    private val prefetchHandler = Handler(Looper.getMainLooper())


    /**
     * Idempotent until shutDown. On each first run it empties the cached_videos folder and blanks
     * the "Cached-Videos" preference.
     */
    fun init() {
        if (!initialized) {
            Logger.info(TAG, "init()")

            LockApplication.appContext.externalCacheDir?.absolutePath?.let { dir ->
                cacheDir = File("$dir/cached_videos")
            }

            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            } else {
                Logger.warning(TAG, "$TAG already registered with EventBus")
            }

            initialized = true
            cacheDir?.let { NcdHlUtils.deleteFilesInFolder(it, false) }
            // commit() writes synchronously, so the blank value is stored before init returns.
            prefs.edit().putString("Cached-Videos", "").commit()
        }
    }

    /**
     * True only when the tracker knows the URL, the request has stream keys, and the first key's
     * streamIndex is 0. An unknown URL or an empty key list gives false.
     */
    fun isVideoPending(videoUrl: String): Boolean {
        val download = getDownloadTracker()?.getDownloadByUrl(videoUrl)
        download?.let {
            if (it.request.streamKeys.isNotEmpty())
                return it.request.streamKeys[0].streamIndex == 0
        }
        return false
    }

    private fun isCompletedDownload(download: Download?): Boolean {
        download?.let {
            return it.state == Download.STATE_COMPLETED
        }
        return false
    }

    /**
     * Completed counts as enough and removing or failed as not enough. Any other state needs more
     * than 512000 bytes: a stopped download with 600000 bytes gives true. A null download gives
     * false.
     */
    fun hasEnoughCache(download: Download?): Boolean {
        download?.let {
            val status = it.state
            if (status == Download.STATE_COMPLETED) return true
            if (status == Download.STATE_REMOVING || status == Download.STATE_FAILED)
                return false

            val length = it.bytesDownloaded
            return length > 512000
        }
        return false
    }

    fun isVideoDownloaded(videoUrl: String): Boolean {
        return isCompletedDownload(getDownloadTracker()?.getDownloadByUrl(videoUrl))
    }

    fun isVideoPartiallyCached(videoUrl: String): Boolean {
        return hasEnoughCache(getDownloadTracker()?.getDownloadByUrl(videoUrl))
    }

    /**
     * Example: index 3 with 20 items sets savedIndex 2, currentIndex 3 and maxIndex 8, so the next
     * step starts with the viewed item itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CurrentIndexEvent) {
        synchronized(currentVideoItems) {
            if (cachingEnabled) {
                currentIndex = event.index

                hasSavedIndex = true
                // Clamped at 0, so for index 0 the later extra pass revisits item 0.
                savedIndex = max(0, (currentIndex - 1))

                if (currentIndex >= 0 && currentIndex < currentVideoItems.length()) {

                    // remember the current video url
                    val videoItem = currentVideoItems[currentIndex] as JSONObject
                    val videoData = ItemData(videoItem)
                    currentUrl = videoData.playbackUrl!!
                    currentVideoStarted = true

                    // resume partial download of the current video
                    resumePartialDownload(videoData.playbackUrl!!, videoData.ctaText)
                }

                maxIndex = (currentIndex + 5)
                // Clamped to the last item. For an empty list maxIndex becomes -1, and the first
                // cacheNextVideo step ends at once.
                maxIndex = min(maxIndex, currentVideoItems.length() - 1)

                Logger.info("${TAG}", "new caching max index " + maxIndex)
            }
        }

        // Called even while caching is disabled, and cacheNextVideo then returns immediately.
        scheduleCaching()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkAvailableEvent) {

        Logger.info(TAG, "*** onMessageEvent: NetworkConnectionAvailable")

        // Restarts the chain that cacheNextVideo left unscheduled when it found no network.
        if (cachingEnabled) {
            Logger.warning(TAG, "Network Available - Resuming caching to index ${maxIndex}")
            scheduleCaching()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkConnectionLostEvent) {
        Logger.info(TAG, "onMessageEvent: NetworkConnectionLost")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CachingEvent) {
        if (cachingEnabled) {
            Logger.info(TAG, "Wifi download only disabled - Resuming caching to index ${maxIndex}")
            scheduleCaching()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppEvent) {
    }

    /**
     * Linear scan that builds an ItemData per element and compares playbackUrl. An empty array
     * gives false.
     */
    private fun containsVideo(array: JSONArray, videoUrl: String): Boolean {
        for (i in 0 until array.length()) {
            val videoItem = array[i] as JSONObject
            val videoData = ItemData(videoItem)
            if (videoUrl == videoData.playbackUrl)
                return true
        }
        return false
    }

    /**
     * Stopped downloads are not counted here, so a paused download falls through to the
     * partial-cache check in cacheNextVideo.
     */
    private fun isAlreadyCached(videoUrl: String): Boolean {
        if (requestedUrls.contains(videoUrl))
            return true

        val download = getDownloadTracker()?.getDownloadByUrl(videoUrl) ?: return false
        return (download.state == Download.STATE_DOWNLOADING
                || download.state == Download.STATE_COMPLETED
                || download.state == Download.STATE_QUEUED
                || download.state == Download.STATE_RESTARTING)
    }

    private fun logDownload(download: Download, prefix: String) {

        val videoIndex = indexOfDownload(download)
        // Rounds half up by adding 0.5 before truncating, so 9.6% logs as 10. The pad makes single
        // digits two characters wide, so 7 logs as "07".
        val progress = (download.percentDownloaded + .5f).toInt()
        val pad = if (progress < 10) "0" else ""

        // Bytes converted to MiB with two decimals: 1572864 bytes logs as 1.50.
        val lengthInMB = BigDecimal(download.bytesDownloaded.toDouble() / (1024 * 1024)).setScale(2, RoundingMode.HALF_EVEN)

        // Request data decoded with the platform default charset and cut to 40 characters for the
        // log.
        val videoTitle = getDownloadData(download).take(40)
        val downloadId = download.request.id
        Logger.info(
            TAG,
            "${prefix}($videoIndex) $pad$progress%/${lengthInMB}MB -- $videoTitle -- $downloadId"
        )
    }

    /**
     * Prints a count header only for a non-empty state, then one line per download. A null tracker
     * logs nothing.
     */
    private fun logDownloadsByState(s: Int, value: String) {

        val downloads = getDownloadTracker()?.getDownloadsByState(s)
        downloads?.let {
            if (it.isNotEmpty()) {
                Logger.info(TAG, "* $value: " + it.size)
            }
            it.forEach { download ->
                logDownload(download, "\t")
            }
        }

    }

    /**
     * Scans from the end, so duplicate URLs resolve to the highest index. Returns -1 when the URL
     * is not found.
     */
    private fun lastIndexOfVideoUrl(videoUrl: String): Int {
        for (i in (currentVideoItems.length() - 1) downTo 0) {
            val videoData = ItemData(currentVideoItems[i] as JSONObject)
            if (videoData.playbackUrl == videoUrl)
                return i
        }
        return -1
    }

    /**
     * Matches on hlsUrl and returns -1 whenever caching is disabled, for example after shutDown.
     */
    private fun indexOfVideoUrl(videoUrl: String): Int {
        if (cachingEnabled) {
            for (i in 0 until currentVideoItems.length()) {
                val videoData = ItemData(currentVideoItems[i] as JSONObject)
                if (videoData.hlsUrl == videoUrl)
                    return i
            }
        }
        return -1
    }

    private fun indexOfDownload(download: Download): Int {
        return indexOfVideoUrl(download.request.uri.toString())
    }

    /**
     * Logs the one-line status after every removal, so each listener callback also produces a
     * status line.
     */
    private fun removeRequested(videoUrl: String) {
        synchronized(requestedUrls) {
            requestedUrls.remove(videoUrl)
        }
        logDownloadStatus()
    }

    private fun resumePartialDownload(videoUrl: String, videoTitle: String) {
        if (getDownloadTracker()?.resumeDownload(videoUrl) != null) {
            synchronized(requestedUrls) {
                requestedUrls.add(videoUrl)
            }
            Logger.info(TAG, "Resuming partially downloaded video: $videoTitle")
        }
    }

    /**
     * Handles one item per call. The no-network, low-storage and disabled exits return without
     * rescheduling, so a later event or callback has to restart the chain.
     */
    private fun cacheNextVideo() {
        if(!cachingEnabled)
            return

        // While onboarding is incomplete, every existing download is deleted rather than just
        // paused.
        if (!OnBoardingPage.isCompleted()) {
            Logger.warning(TAG, "On boarding not completed -- video-caching stopped")
            resetDownloads()
            return
        }

        if (!Global.isNetworkAvailable()) {
            Logger.warning(TAG, "No network connection -- video-caching stopped")
            return
        }

        // Without external storage the downloads go to the internal cache dir (DownloadUtil).
        val path = (LockApplication.appContext.externalCacheDir ?: LockApplication.appContext.cacheDir).absolutePath
        val availableBytes = NcdHlUtils.getAvailableStorageBytes(path)
        // Caching stops while less than 1 GiB (1073741824 bytes) is free on the cache volume. The
        // step is not rescheduled, so a later event has to restart it.
        if (availableBytes < (1024 * 1024 * 1024)) {
            Logger.warning(
                TAG,
                "cacheNextVideo: Low storage space: " + availableBytes.toFloat() / (1024 * 1024 * 1024) + "GB -- video caching ignored"
            )
            return
        }

        synchronized(currentVideoItems) {

            // Snapshot taken before the increment, used in the log lines and for the priority
            // decision.
            val videoIndex = currentIndex

            // Window end: makes one detour to savedIndex. With viewed index 3, items 3..8 are
            // handled, then currentIndex jumps to 2. Item 2 is handled, items 3..8 are mostly
            // skipped as already cached, and at 9 hasSavedIndex is false, so the chain stops.
            if (currentIndex > maxIndex) {
                if (hasSavedIndex) {
                    hasSavedIndex = false
                    currentIndex = savedIndex
                    Logger.info(TAG, "checking for previous video for caching: $savedIndex")
                    scheduleCaching()
                }
                return
            }

            val videoData = ItemData(currentVideoItems[currentIndex++] as JSONObject)
            val url = videoData.playbackUrl
            val videoTitle = videoData.ctaText


            // Only URLs ending in ".m3u8" are handled. Anything else is logged and skipped, and
            // the chain still advances.
            if (url != null && url.endsWith(".m3u8")) {
                if (isAlreadyCached(url)) {
                    Logger.info(
                        TAG,
                        "cacheNextVideo skipping ${videoIndex}/${maxIndex}  $videoTitle -- already cached...caching next video"
                    )
                } else {
                    // Partly cached items (completed, or over 512000 bytes and not failed or
                    // removing) get no new request. They are resumed only when they become the
                    // current video.
                    if (!isVideoPartiallyCached(url)) {
                        Logger.warning(
                            TAG,
                            "requestDownloading ${NcdHlUtils.getCurrentPageCategory()}/${videoIndex}/${maxIndex} $videoTitle"
                        )
                        // Priority goes only to the first item on the "lockscreen" page category.
                        requestDownload(
                            url,
                            videoTitle,
                            NcdHlUtils.getCurrentPageCategory() == "lockscreen" && videoIndex == 0
                        )
                    }
                }
            } else {
                Logger.warning(
                    TAG,
                    "cacheNextVideo ${videoIndex}/${maxIndex} (not supported for caching) - $videoTitle}"
                )
            }

            // Reschedules after every handled item, so the chain walks the window one item per 50
            // ms post.
            scheduleCaching()
        }
    }

    /**
     * Synchronized on the object. Dropping pending posts keeps at most one caching step queued,
     * and repeated calls within 50 ms merge into one step.
     */
    @Synchronized
    private fun scheduleCaching() {
        scheduleHandler.removeCallbacksAndMessages(null)
        scheduleHandler.postDelayed({ cacheNextVideoDelayed() }, 50)
    }

    /**
     * A seventh outstanding request is never made: the chain stops here until something calls
     * scheduleCaching again, such as onDownloadCompleted, onDownloadActive or an event. The two
     * tracker counts are used only in the log.
     */
    private fun cacheNextVideoDelayed() {
        val downloadTracker = getDownloadTracker() ?: return

        val requestedCount = requestedUrls.size
        val inprogressCount = downloadTracker.downloadingCount
        val queuedCount = downloadTracker.queuedCount

        if (requestedCount < 6)
            cacheNextVideo()
        else {
            Logger.info(
                TAG,
                "cacheNextVideoDelayed: requestedCount $requestedCount, inprogressCount $inprogressCount, queuedCount $queuedCount"
            )
        }
    }

    /**
     * Polls every 100 ms, calling notifyDownloading each time. Polling stops once nothing is
     * requested, queued or downloading, or once shutDown clears initialized.
     */
    private fun schedulePrefetch() {
        prefetchHandler.removeCallbacksAndMessages(null)
        if (initialized)
            prefetchHandler.postDelayed({ runPrefetchCheck() }, 100)
    }

    private fun runPrefetchCheck() {

        val downloadTracker = getDownloadTracker() ?: return
        downloadTracker.notifyDownloading()

        var requestedCount = requestedUrls.size
        var queuedCount = downloadTracker.countDownloads(Download.STATE_QUEUED)
        var downloadingCount = downloadTracker.countDownloads(Download.STATE_DOWNLOADING)

        if (requestedCount > 0 || queuedCount > 0 || downloadingCount > 0) {
            schedulePrefetch()
        }
    }

    /**
     * Unknown URLs are added to requestedUrls before the tracker call, so the listener callback
     * that removes them may fire immediately. Each request also restarts prefetch polling.
     */
    private fun requestDownload(videoUrl: String, title: String, priority: Boolean) {
        if (requestedUrls.contains(videoUrl)) {
            Logger.warning(TAG, "requestDownload already requested $title -- $videoUrl")
            return
        }

        synchronized(requestedUrls) {
            requestedUrls.add(videoUrl)
        }
        getDownloadTracker()!!.requestDownload(videoUrl, title, priority)

        schedulePrefetch()
    }

    /**
     * Drops every item whose hlsUrl is null or does not end in ".m3u8", changing the caller's
     * array. It then makes that array the current list and starts a fresh window of 0..min(5,
     * size-1).
     */
    fun startCaching(currentItems: JSONArray) {

        getDownloadTracker()?.addListener(this)

        // Iterates backwards, so removing index i does not shift the items still to be checked.
        for (i in currentItems.length() - 1 downTo 0) {
            val videoItem = currentItems[i] as JSONObject
            val videoData = ItemData(videoItem)
            if (videoData.hlsUrl == null || videoData.hlsUrl!!.endsWith(".m3u8") == false) {
                Logger.warning(
                    TAG,
                    "*** (Video removed from list) Invalid HLS url: " + videoData.hlsUrl + " -- " + videoData.uuid + " -- " + videoData.ctaText
                )
                currentItems.remove(i)
            }
        }

        if (cachingEnabled) {
            // waits until a running caching step releases the current list
            synchronized(currentVideoItems) {
            }
        }

        currentVideoItems = currentItems
        cachingEnabled = true

        Logger.info(TAG, "startCaching item-count: " + currentVideoItems.length())

        synchronized(currentVideoItems) {
            currentIndex = 0
            maxIndex = min(5, (currentVideoItems.length() - 1))
            Logger.warning(TAG, "Starting caching to index $maxIndex")
            scheduleCaching()
        }


    }

    /**
     * Only forgets the pending request. Any tracker download for the URL is kept.
     */
    fun removeVideo(videoUrl: String) {
        removeRequested(videoUrl)
    }

    fun clearCacheStack() {
        if (!savedStates.isEmpty()) {
            savedStates.clear()
            Logger.info(TAG, "Cache info stack cleared")
        }
    }

    /**
     * Stores a reference to the current array, not a copy, so later in-place changes to it also
     * show in the saved state.
     */
    fun saveCacheState() {
        savedStates.push(SavedCacheInfo(currentVideoItems, currentIndex, maxIndex))
        Logger.info("${TAG}", "Cache info saved - Stack size " + savedStates.size)
    }

    /**
     * An empty stack is a no-op. Restoring changes neither cachingEnabled nor the saved index, and
     * schedules nothing.
     */
    fun restoreCacheState() {
        if (!savedStates.isEmpty()) {
            val savedCacheInfo: SavedCacheInfo = savedStates.pop()
            currentVideoItems = savedCacheInfo.items
            currentIndex = savedCacheInfo.index
            maxIndex = savedCacheInfo.max
            Logger.info("${TAG}", "Cache info restored - Stack size " + savedStates.size)
        }
    }

    /**
     * Pending handler posts still fire, but cacheNextVideo returns immediately once cachingEnabled
     * is false. savedStates is left as it is.
     */
    fun shutDown() {
        Logger.info(TAG, "shutDown")

        initialized = false

        EventBus.getDefault().unregister(this)
        getDownloadTracker()?.removeListener(this)

        cachingEnabled = false

        currentUrl = null
        requestedUrls.clear()
    }

    fun resetDownloads() {
        DownloadUtil.INSTANCE.deleteAllDownloads(LockApplication.appContext)
    }

    private fun getDownloadData(download: Download): String {
        return String(download.request.data)
    }

    /**
     * Immutable snapshot of the list reference and window bounds, pushed and popped by
     * saveCacheState and restoreCacheState.
     */
    class SavedCacheInfo internal constructor(items: JSONArray, index: Int, max: Int) {
        val items: JSONArray
        val index: Int
        val max: Int

        init {
            this.items = items
            this.index = index
            this.max = max
        }
    }

    fun deleteDownload(videoUrl: String) {
        getDownloadTracker()?.removeDownload(videoUrl)
    }

    /**
     * Removes each tracker download whose URL matches no item's playbackUrl in allItems, then logs
     * how many were removed.
     */
    fun deleteUnlistedDownloads(allItems: JSONArray) {
        val downloadTracker = getDownloadTracker() ?: return

        var unlistedCount = 0
        for (download in downloadTracker.downloadUrls) {
            val downloadUrl = download.toString()
            if (!containsVideo(allItems, downloadUrl)) {
                downloadTracker.removeDownload(downloadUrl)
                ++unlistedCount
            }
        }

        Logger.info(TAG, "Deleting ${unlistedCount} exo-downloader videos")

    }

    private fun getDownloadTracker(): DownloadTracker? {
        return DownloadUtil.INSTANCE.getDownloadTracker(LockApplication.appContext)
    }

    /**
     * Each state report removes the URL from requestedUrls, because from then on isAlreadyCached
     * reads the tracker's own state instead.
     */
    override fun onDownloadRemoved(videoUrl: String, title: String) {
        Logger.info(TAG, "downloadRemoved: $title -- $videoUrl")
        removeRequested(videoUrl)
    }

    override fun onDownloadFailed(videoUrl: String, title: String) {
        Logger.info(TAG, "downloadFailed: $title -- $videoUrl")
        removeRequested(videoUrl)
        // The failed download is also removed from the tracker, so a later pass sees no record and
        // can request it again.
        getDownloadTracker()?.removeDownload(videoUrl)
    }

    override fun onDownloadRestarting(videoUrl: String, title: String) {
        Logger.info(TAG, "downloadRestarted: $title -- $videoUrl")
        removeRequested(videoUrl)
    }

    override fun onDownloadStopped(videoUrl: String, title: String) {
        Logger.info(TAG, "downloadPaused: $title")
        removeRequested(videoUrl)
    }

    override fun onDownloadCompleted(videoUrl: String, title: String) {
        Logger.info(TAG, "downloadFinished: $title")
        removeRequested(videoUrl)
        // Completion frees a slot under the limit of 6, so the chain is restarted here.
        scheduleCaching()
        logDownloadStatus()
    }

    override fun onDownloadProgress(videoUrl: String, title: String) {
        removeRequested(videoUrl)
    }

    override fun onDownloadQueued(videoUrl: String, title: String) {
        Logger.info(TAG, "downloadQueued: $title -- $videoUrl")
        removeRequested(videoUrl)
    }

    /**
     * Any download reported active for a URL other than the current video is paused. Once paused
     * it is skipped as partly cached when over 512000 bytes, and it resumes when it becomes
     * current.
     */
    override fun onDownloadActive(videoUrl: String, title: String) {
        if (videoUrl != currentUrl) {
            Logger.info(TAG, "pausing: " + lastIndexOfVideoUrl(videoUrl) + " -- " + title)
            getDownloadTracker()?.pauseDownload(videoUrl)
            scheduleCaching()
            logDownloadStatus()
        }
    }

    /**
     * Verbose mode lists the requested URLs found in the current list, then the downloads per
     * tracker state. Otherwise it logs one line of counts, which show as null when there is no
     * tracker.
     */
    fun logDownloadStatus(verbose: Boolean = false) {
        if (verbose) {
            Logger.info(TAG, "---------Start of Download Info---------")
            if (requestedUrls.isNotEmpty()) {
                Logger.info(TAG, "* Requested: " + requestedUrls.size)
                requestedUrls.forEach { videoUrl ->
                    val videoIndex = indexOfVideoUrl(videoUrl)
                    if (videoIndex >= 0) {
                        val videoData = ItemData(currentVideoItems[videoIndex] as JSONObject)
                        Logger.info(TAG, "\t(${videoIndex}) ${videoData.ctaText} -- $videoUrl")
                    }
                }
            }
            logDownloadsByState(Download.STATE_QUEUED, "Queue")
            logDownloadsByState(Download.STATE_DOWNLOADING, "Downloading")
            logDownloadsByState(Download.STATE_STOPPED, "Paused")
            logDownloadsByState(Download.STATE_COMPLETED, "Downloaded")
            logDownloadsByState(Download.STATE_FAILED, "Failed")
            Logger.info(TAG, "---------End of Download Info---------")
        } else {
            val downloadTracker = getDownloadTracker()
            val requestList = requestedUrls.size
            val queued = downloadTracker?.queuedCount
            val downloading = downloadTracker?.downloadingCount
            val completed = downloadTracker?.completedCount
            val paused =downloadTracker?.stoppedCount
            Logger.info(
                TAG,
                "requested: $requestList, queued: ${queued}, inprogress: $downloading, downloaded: $completed, paused: $paused"
            )
        }
    }


}
