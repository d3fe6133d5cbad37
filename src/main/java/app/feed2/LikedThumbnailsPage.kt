/*
 * Shows a grid of liked-video thumbnails, loaded over EventBus in growing batches, and opens a
 * full-screen video list at the thumbnail the user picks. onLikedIconSelected requests the first
 * batch and starts the open animation. Each LikedDataAvailableEvent either builds the grid through
 * showLiked or, while isLoadingMore is set, appends to videosJson, the one array that both the
 * thumbnail grid and the video list read. When the scrolled grid comes to rest, more items may be
 * requested and an impression is logged after a delay. The window's system-bar colours and
 * appearance are saved when the page shows and are put back when it closes or when the videos
 * start.
 */
package app.feed2

import app.feed.ContentItems
import app.feed.ItemData
import app.feed.LikedDataAvailableEvent
import app.feed.LikedDataFailedEvent
import app.feed.LikedVideoThumbnailSelectedEvent
import app.feed.NetworkAvailableEvent
import app.feed.PageClosedEvent
import app.feed.ResumePageEvent
import app.hl.utils.BatchUpload
import app.hl.utils.FeedAnalytics
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.JsonFieldReader
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import app.hl.utils.VideoCacheManager
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.ItemAdapter
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.VideoLayoutManager
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself with EventBus on construction, so a built page receives the liked-data and
 * selection events until onPageDestroy unregisters it.
 */
class LikedThumbnailsPage(
    pageStack: PageStack,
    private val context: Context,
    rootView: ViewGroup,
) : BasePage(pageStack, "LikedThumbnailsPage") {

    private val tag = "NCD.HL.LikedThumbnailsPage"
    /**
     * Fade time in milliseconds, used for the busy spinner.
     */
    private val fadeDuration = 150L
    /**
     * Milliseconds after opening before the busy spinner may appear, so a quick response never
     * shows it.
     */
    private val showDelay = 500L

    private val likedRoot = rootView.findViewById<View>(R.id.liked_page)
    private val thumbnailsRecycler = likedRoot.findViewById<RecyclerView>(R.id.liked_recyclerView)

    private val videosPage = likedRoot.findViewById<View>(R.id.liked_videos_page)
    private val videosRecycler = likedRoot.findViewById<RecyclerView>(R.id.liked_videos_recyclerView)
    private val videoCountView: TextView = likedRoot.findViewById(R.id.video_count)
    private val noVideosImage = likedRoot.findViewById<View>(R.id.no_liked_videos_image)
    private val noVideosMessage = likedRoot.findViewById<View>(R.id.no_liked_videos_message)

    /**
     * Adapter for the full-screen list; setupVideosRecycleView gives it the same videosJson array
     * the grid uses.
     */
    private val videoAdapter = ItemAdapter(context, "LikedVideosPage")

    /**
     * The context must be an Activity, or this cast throws while the page is being built.
     */
    private val activity = context as Activity
    private val window = activity.window
    private val systemBarsController = WindowInsetsControllerCompat(window, window.decorView)
    private val busySpinner: View = activity.findViewById(R.id.main_busy_spinner)

    /**
     * Posts the delayed display of the end-row spinner, and every data or failure event clears it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only pending impression logs; drags, flings, pause and close clear it, so an
     * impression is logged only for a position held for its full delay.
     */
    private val delayHandler = Handler(Looper.getMainLooper())

    /**
     * Set only by showLiked. Callers guard with pageLoaded or isLoadingMore so they never read it
     * before that.
     */
    private lateinit var videosJson: JSONArray
    private var thumbnailAdapter: ContentItems? = null
    private var videoPlayer: LikedVideosPage? = null
    /**
     * Set once showLiked has built the grid and cleared by closePage. It gates loading more,
     * impressions, click logging and a second showLiked.
     */
    private var pageLoaded = false
    /**
     * Window state captured by applySystemBars and written back by restoreSystemBars.
     */
    private var savedBarsState = 0
    private var savedNavigationBarColor = 0
    private var savedStatusBarColor = 0
    private var savedLightAppearance = false
    /**
     * Cleared when data arrives, fails, or the page closes. The delayed spinner task checks it
     * first, so a late timer cannot show a stale spinner.
     */
    private var spinnerPending = false
    /**
     * Counts follow-up requests since the last open. Each later request asks for more rows than
     * the one before.
     */
    private var extraPagesLoaded = 0

    /**
     * Set when the video list opens, so handleResumePage knows to apply the page's bar styling
     * again on return.
     */
    private var videosStarted = false
    private var logItems = false            // set to true to log every liked item

    init {
        Logger.info(tag, "Init")
        EventBus.getDefault().register(this)

        setupRecyclerView()
        likedRoot.findViewById<View>(R.id.liked_back_area).setOnClickListener {
            closePage()
        }

        val videoLayoutManager = VideoLayoutManager(context).apply {
            setExtraSpace(context.resources.displayMetrics.widthPixels)
            setOrientation(RecyclerView.VERTICAL)
        }
        videosRecycler.layoutManager = videoLayoutManager
        videosRecycler.setHasFixedSize(true)
        videosRecycler.setItemViewCacheSize(0)
        videosRecycler.adapter = videoAdapter
        videoAdapter.showAll = false
        videoAdapter.attachRecyclerView(videosRecycler)

        // Any scroll listener already on the grid is removed first, so exactly one copy of this
        // handler runs.
        thumbnailsRecycler.clearOnScrollListeners()
        thumbnailsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_SETTLING -> cancelDelayedCallbacks()
                    RecyclerView.SCROLL_STATE_DRAGGING -> cancelDelayedCallbacks()
                    // Only a resting grid asks for more items or counts an impression, and only
                    // after showLiked has run.
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        if (pageLoaded) {
                            loadMoreItems()
                            scheduleImpression()
                        }
                    }
                }
            }
        })
    }

    /**
     * Ignores data for a page that is closed and not playing videos, but still clears the loading
     * flag. Otherwise it cancels the pending end-row spinner. It then either appends a follow-up
     * batch or, on the first response, builds the grid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LikedDataAvailableEvent) {
        Logger.info(tag, "onMessageEvent: LikedDataAvailable")
        if (!isOpen() && !videosStarted) {
            Logger.debug(tag, "Liked data received after page closed")
            isLoadingMore = false
            return
        }

        mainHandler.removeCallbacksAndMessages(null)
        rowSpinner?.visibility = View.INVISIBLE

        if (isLoadingMore) {
            val json = JSONObject(event.json)
            val data = JsonFieldReader.getJSONObject(json, "data")
            val items = JsonFieldReader.getJSONArray(data, "items")
            val currentLen = videosJson.length()
            // Appends in place, so the video adapter, which holds the same array, sees the new
            // items too.
            for (i in 0..<items.length()) videosJson.put(items[i])
            Logger.info(tag, "Appended ${items.length()} items position $currentLen")
            Logger.info(tag, "New liked items length: ${videosJson.length()}")
            thumbnailAdapter!!.notifyItemRangeInserted(currentLen, items.length())

            val rowCount = context.resources.getInteger(R.integer.row_item_count)
            // If the old count did not fill its last row, that row gets new items and must be
            // rebound. With 3 per row and 20 items, row 6 held items 18 and 19 and now also shows
            // 20.
            if (currentLen % rowCount > 0) {
                val row = currentLen / rowCount
                Logger.info(tag, "Re-setup row $row")
                val holder = thumbnailAdapter!!.findRowHolder(row)
                holder?.videoItemView?.bindVideos()
            }

            // When the video list is open, it is told about the new items as well. Caching
            // restarts over the grown array, and the current position is posted again.
            if (videoPlayer != null && videosStarted) {
                Logger.info(tag, "Updating videoItemAdapter")
                videoAdapter.resetDeferredFlags()
                videoAdapter.notifyItemRangeInserted(currentLen, items.length())
                VideoCacheManager.startCaching(videosJson)
                videoAdapter.postPositionChanged(videoPlayer!!.currentItemIndex)
            }
            isLoadingMore = false
        } else {
            spinnerPending = false
            NcdHlUtils.fadeOutAndHide(busySpinner, fadeDuration)
            showLiked(event.json)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LikedDataFailedEvent) {
        Logger.info(tag, "onMessageEvent: LikedDataFailed ${event.reason}")
        // A failure ends the request, so later requests are not blocked; the rest is ignored for
        // a closed page.
        isLoadingMore = false
        if (!isOpen()) return

        mainHandler.removeCallbacksAndMessages(null)
        rowSpinner?.visibility = View.INVISIBLE
        spinnerPending = false
        NcdHlUtils.fadeOutAndHide(busySpinner, fadeDuration)
        Toast.makeText(
            context,
            context.resources.getString(R.string.highlights_error_message),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Scrolls the grid so the row holding the given video index comes into view. With 3 per row
     * and index 7, (7 + 3) / 3 - 1 = 2, the third row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PageClosedEvent) {
        Logger.info(tag, "onMessageEvent: LikedVideoListScrolled -- videoIndex ${event.videoIndex}")
        val rowCount = context.resources.getInteger(R.integer.row_item_count)
        val firstVisibleRow = (event.videoIndex + rowCount) / rowCount - 1
        val lm = thumbnailsRecycler.layoutManager as LinearLayoutManager
        lm.smoothScrollToPosition(thumbnailsRecycler, RecyclerView.State(), firstVisibleRow)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LikedVideoThumbnailSelectedEvent) {
        Logger.info(tag, "onMessageEvent: LikedVideoThumbnailSelected")
        if (isOpen() && !isClosing()) {
            setupVideosRecycleView(event.index)
            sendThumbnailClickEvent(event.index)
            videoAdapter.postPositionChanged(event.index)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkAvailableEvent) {
        Logger.info(tag, "onMessageEvent: NetworkConnectionAvailable")
        // Lets a load that was skipped for lack of network try again, but only after the grid
        // exists.
        if (pageLoaded) loadMoreItems()
    }

    private fun showLiked(json: String) {
        Logger.info(tag, "showLiked")
        // A second response for an open page is dropped. The grid is rebuilt only after closePage
        // clears pageLoaded.
        if (pageLoaded) return

        val root = JSONObject(json)
        val data = JsonFieldReader.getJSONObject(root, "data")
        videosJson = JsonFieldReader.getJSONArray(data, "items")
        // The server's total, not the array length, drives the count label and the check for
        // whether more can be loaded.
        totalCount = JsonFieldReader.getInt(data, "total")

        if (logItems) {
            Logger.debug(tag, "Liked Items...")
            for (i in 0..<videosJson.length()) {
                val item = ItemData(videosJson[i] as JSONObject)
                Logger.debug(tag, "$i - ${item.ctaText.take(40)}")
            }
        }

        videoCountView.text =
            context.resources.getQuantityString(R.plurals.liked_video_count, totalCount, totalCount)
        NcdHlUtils.fadeIn(videoCountView, 100)

        if (videosJson.length() > 0) {
            noVideosImage.visibility = View.GONE
            noVideosMessage.visibility = View.GONE
            setupVideosContents(videosJson)
            // Saves the cache state before caching starts. closePage restores it afterwards.
            VideoCacheManager.saveCacheState()
            VideoCacheManager.startCaching(videosJson)
            scheduleImpression()
        } else {
            // With nothing liked, no adapter is built. thumbnailAdapter stays null, and the
            // loading and logging paths return early.
            noVideosImage.visibility = View.VISIBLE
            noVideosMessage.visibility = View.VISIBLE
        }

        pageLoaded = true
    }

    private fun startOpenAnimation() {
        // The bar styling is applied only once the fade-in has finished.
        runAfterFadeIn(likedRoot) { applySystemBars() }
        spinnerPending = true
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The task runs on the Timer thread, so the spinner is handed to the UI thread.
                timer.cancel() // one run: its thread ends
                if (spinnerPending) activity.runOnUiThread(SpinnerShowTask(this@LikedThumbnailsPage))
            }
        }, showDelay)
    }

    private fun cancelDelayedCallbacks() = delayHandler.removeCallbacksAndMessages(null)

    private fun applySystemBars() {
        // Saves the current values before changing them. A call from handleResumePage saves the
        // values restoreSystemBars put back just before.
        savedBarsState = systemBarsController.systemBarsBehavior
        savedNavigationBarColor = window.navigationBarColor
        savedStatusBarColor = window.statusBarColor
        WindowCompat.setDecorFitsSystemWindows(window, true)
        systemBarsController.show(WindowInsetsCompat.Type.statusBars())
        // Only the navigation-bar value is saved. restoreSystemBars later applies it to both bars.
        savedLightAppearance = systemBarsController.isAppearanceLightNavigationBars
        window.navigationBarColor = context.getColor(R.color.liked_backgroundImage)
        window.statusBarColor = context.getColor(R.color.liked_backgroundImage)

        // Undefined night modes match neither branch and leave the bar appearance as it was.
        when (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> {
                systemBarsController.setAppearanceLightNavigationBars(true)
                systemBarsController.setAppearanceLightStatusBars(true)
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                systemBarsController.setAppearanceLightNavigationBars(false)
                systemBarsController.setAppearanceLightStatusBars(false)
            }
        }
    }

    /**
     * The spinner inside the grid's last row, shown while a follow-up batch is loading.
     */
    private var rowSpinner: View? = null

    private fun loadMoreItems() {
        val lm = thumbnailsRecycler.layoutManager as LinearLayoutManager
        val rowCount = context.resources.getInteger(R.integer.row_item_count)
        // The number of item slots up to and including the last visible row. With 3 per row, 18
        // items and the last visible row at index 6, that is 21. This exceeds 18, so a request is
        // made. A last visible row of 5 gives 18, and nothing is requested.
        val lastVisibleIndex = (lm.findLastVisibleItemPosition() + 1) * rowCount

        if (logItems) {
            Logger.debug(tag, "Liked Items...")
            for (i in 0..<videosJson.length()) {
                val item = ItemData(videosJson[i] as JSONObject)
                Logger.debug(tag, "$i - ${item.ctaText.take(40)}")
            }
        }

        if (videosJson.length() >= totalCount) return
        // Also returns while a request is in flight, while offline, or before the grid exists.
        if (lastVisibleIndex <= videosJson.length() || isLoadingMore || !Global.isNetworkAvailable() || thumbnailAdapter == null) return

        isLoadingMore = true
        val rowSize = context.resources.getInteger(R.integer.row_item_count)
        val rowRemainder = videosJson.length() % rowSize
        var itemsNeeded = if (rowRemainder > 0) rowSize - rowRemainder else 0
        // The request first tops up a partial last row, then adds six rows per request made so
        // far. With 3 per row and 20 items on the first extra request: 1 + 18 = 19, capped at what
        // the server total still allows.
        extraPagesLoaded++
        itemsNeeded += rowSize * 6 * extraPagesLoaded
        itemsNeeded = Math.min(itemsNeeded, totalCount - videosJson.length())

        Logger.info(tag, "Requesting $itemsNeeded more items")
        // The new batch comes back as a LikedDataAvailableEvent with isLoadingMore still set.
        HomeScreenUpdater.instance.loadLikedItems(itemsNeeded, videosJson.length())

        val adapterItemCount = thumbnailAdapter!!.itemCount
        val endHolder = thumbnailAdapter!!.findRowHolder(adapterItemCount - 1)
        if (endHolder != null) {
            rowSpinner = endHolder.endView.busySpinner
            // The spinner appears only if the response takes more than a second. An arriving event
            // removes this callback.
            mainHandler.postDelayed({ rowSpinner?.visibility = View.VISIBLE }, 1000)
        } else {
            Logger.warning(tag, "End item is null - row count $adapterItemCount")
        }
    }

    private fun clearVideosAdapter() {
        // Returns when there is no adapter, so the close path and destroy can both call this.
        if (thumbnailAdapter == null) return
        Logger.info(tag, "Clearing recycler view and thumbnail adapter")
        // The count is read before clearItems, so the removal notice covers the rows that were
        // shown.
        val count = thumbnailsRecycler.adapter!!.itemCount
        thumbnailAdapter!!.clearItems()
        thumbnailsRecycler.adapter!!.notifyItemRangeRemoved(0, count)
        thumbnailsRecycler.removeAllViewsInLayout()
        thumbnailAdapter = null
    }

    private fun closePage() {
        Logger.info(tag, "closePage")
        // Cleared first, so no scroll or network event starts a load while the page fades out.
        pageLoaded = false
        restoreSystemBars()
        isLoadingMore = false
        // The video media and the grid are released only after the fade-out, so the content stays
        // visible while it animates away.
        runAfterFadeOut {
            videoAdapter.releaseAllMedia(false)
            Logger.info(tag, "cleanup done")
            clearVideosAdapter()
            FeedAnalytics.logCloseLikedPage()
            spinnerPending = false
            NcdHlUtils.fadeOutAndHide(busySpinner, fadeDuration)
            Logger.info(tag, "closePage end")
        }
        VideoCacheManager.restoreCacheState()
        cancelDelayedCallbacks()
    }

    private fun sendThumbnailClickEvent(index: Int) {
        val lm = thumbnailsRecycler.layoutManager as LinearLayoutManager
        // The row and column are one-based. With 3 per row, index 7 is row 3, column 2.
        if (!pageLoaded || thumbnailAdapter == null || lm.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION) return

        val rowCount = context.resources.getInteger(R.integer.row_item_count)
        val row = (index / rowCount) + 1
        val col = (index % rowCount) + 1
        Logger.info(tag, "Generating click event row: $row, position: $col")

        val visible = computeVisibleRange(rowCount)
        val itemJson = videosJson[index] as JSONObject
        val item = ItemData(itemJson)
        FeedAnalytics.logLikedTileClicked(
            "user_feed",
            visible.firstRow,
            visible.lastRow,
            rowCount,
            visible.visibleIds,
            row,
            col,
            item
        )
        BatchUpload.INSTANCE.trackImpressionClick(item, visible.visibleIds)
    }

    /**
     * The visible span reported to analytics: the first and last row numbers, plus the uuids of
     * the items shown in them.
     */
    class VisibleRange(val firstRow: Int, val lastRow: Int, val visibleIds: JSONArray)

    private fun sendImpressionEvent() {
        val lm = thumbnailsRecycler.layoutManager as LinearLayoutManager
        if (!pageLoaded || thumbnailAdapter == null || lm.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION) return

        Logger.info(tag, "Generating impression event")
        val rowCount = context.resources.getInteger(R.integer.row_item_count)
        val visible = computeVisibleRange(rowCount)
        FeedAnalytics.logLikedTileImpression("user_feed", visible.firstRow, visible.lastRow, rowCount, visible.visibleIds)
    }

    private fun computeVisibleRange(itemsPerRow: Int): VisibleRange {
        val lm = thumbnailsRecycler.layoutManager as LinearLayoutManager
        // The first row is one-based. The item indexes below come from the zero-based row
        // positions.
        val firstVisibleRow = lm.findFirstVisibleItemPosition() + 1
        var lastVisibleRow = lm.findLastVisibleItemPosition()
        val firstIndex = lm.findFirstVisibleItemPosition() * itemsPerRow
        val lastIndex = (lm.findLastVisibleItemPosition() + 1) * itemsPerRow - 1
        // The range is clamped to the loaded items, so a partial last row or the end row never
        // indexes past videosJson. With rows 2 to 4 visible, 3 per row and 12 items: indexes 6 to
        // 14, clamped to 6 to 11.
        val maxIndex = Math.min(lastIndex, videosJson.length() - 1)

        val ids = JSONArray()
        // Skipped when only rows with no loaded items are visible, which leaves the id list empty.
        if (firstIndex <= maxIndex) {
            for (i in firstIndex..maxIndex) {
                val itemJson = videosJson[i] as JSONObject
                ids.put(ItemData(itemJson).uuid)
            }
        }
        // The last row is reported one-based unless it is the adapter's final row
        if (lastVisibleRow + 1 != thumbnailAdapter!!.itemCount) lastVisibleRow++

        Logger.info(
            tag,
            "first visible row: $firstVisibleRow, last visible row: $lastVisibleRow, items per row: $itemsPerRow, indexes: $firstIndex - $maxIndex"
        )
        return VisibleRange(firstVisibleRow, lastVisibleRow, ids)
    }

    private fun restoreSystemBars() {
        systemBarsController.setSystemBarsBehavior(savedBarsState)
        window.navigationBarColor = savedNavigationBarColor
        window.statusBarColor = savedStatusBarColor
        // Undoes the decor-fits setting made in applySystemBars, along with the colours and
        // appearance.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        systemBarsController.setAppearanceLightNavigationBars(savedLightAppearance)
        systemBarsController.setAppearanceLightStatusBars(savedLightAppearance)
    }

    private fun scheduleImpression() {
        // The delay is 500 ms. Scroll and pause events cancel it through cancelDelayedCallbacks.
        delayHandler.postDelayed(
            { sendImpressionEvent() },
            500
        )
    }

    private fun setupVideosContents(videos: JSONArray) {
        Logger.info(tag, "setupVideosContents -- videos: ${videos.length()}")
        val rowCount = context.resources.getInteger(R.integer.row_item_count)
        // Each call builds a new adapter. It reads the row count from resources again, and the
        // recycler drops its old rows.
        thumbnailAdapter = ContentItems(context, rowCount, videos)
        thumbnailsRecycler.adapter = thumbnailAdapter
    }

    private fun setupVideosRecycleView(startVideoIndex: Int) {
        Logger.info(tag, "setupVideosRecycleView startVideoIndex $startVideoIndex")
        // A new LikedVideosPage is made on every selection. The adapter is paused before its items
        // are replaced.
        videoPlayer = LikedVideosPage(pageStack, context, videosRecycler)
        videoAdapter.onPause()
        videoAdapter.items = videosJson
        videoAdapter.notifyDataSetChanged()
        videoPlayer!!.setCurrentIndex(startVideoIndex)
        videoPlayer!!.runAfterFadeIn(videosPage) {
            Logger.info(tag, "VideoItem playvideo after fadein")
            // Playback starts only after the video page has faded in.
            videoPlayer!!.playCurrentVideo(true, true)
        }
        // The page's bar styling is undone for the video list. videosStarted makes
        // handleResumePage apply it again later.
        restoreSystemBars()
        videosStarted = true
        // Posted after videosStarted is set, so anything resuming in response sees the videos as
        // started.
        EventBus.getDefault().post(ResumePageEvent())
    }

    private fun setupRecyclerView() {
        thumbnailsRecycler.setItemViewCacheSize(10)
        val lm = LinearLayoutManager(context).apply { setOrientation(RecyclerView.VERTICAL) }
        thumbnailsRecycler.layoutManager = lm
        // Returning true consumes the touch, so the grid cannot be scrolled while the page is
        // closed or closing.
        thumbnailsRecycler.setOnTouchListener { _, _ -> !isOpen() || isClosing() }
    }

    // BasePage overrides:
    override fun onPageDestroy() {
        // Unregisters from EventBus, balancing the registration made at construction.
        super.onPageDestroy()
        EventBus.getDefault().unregister(this)
        videoAdapter.shutDown()
        clearVideosAdapter()
    }

    override fun onConfigurationChanged() {
        Logger.info(tag, "*** handleConfigurationChange")
        super.onConfigurationChanged()

        // Before showLiked there is nothing to rebuild. Afterwards the grid is rebuilt with the
        // same items, in case the row count from resources has changed.
        if (pageLoaded) {
            thumbnailAdapter?.let {
                setupVideosContents(it.items)
                thumbnailAdapter!!.notifyDataSetChanged()
                if (isOpen()) scheduleImpression()
            }
        } else {
            Logger.debug(tag, "showLiked not yet called. Ignoring config change.")
        }
    }

    override fun handlePausePage(): Boolean {
        Logger.info(tag, "handlePausePage")
        // Pending impressions are dropped. handleResumePage schedules a new one.
        cancelDelayedCallbacks()
        return true
    }

    override fun handleResumePage(): Boolean {
        Logger.info(tag, "handleResumePage")
        // Coming back from the video list puts the page's bar styling back, which was undone when
        // the videos started.
        if (videosStarted) {
            applySystemBars()
            videosStarted = false
        }
        if (pageLoaded) scheduleImpression()
        return true
    }

    fun getLikedVideosRecyclerView(): RecyclerView = videosRecycler

    override fun handleBackPressed(): Boolean {
        Logger.info(tag, "onBackButtonPressed")
        // Back is consumed on every call, even when the page is already closed or closing.
        if (isOpen() && !isClosing()) closePage()
        return true
    }

    fun onLikedIconSelected() {
        Logger.info(tag, "onLikedIconSelected")
        val rowCount = context.resources.getInteger(R.integer.row_item_count)
        // The first request is for six rows starting at offset 0. extraPagesLoaded is reset so
        // follow-up requests start small again.
        HomeScreenUpdater.instance.loadLikedItems(rowCount * 6, 0)
        extraPagesLoaded = 0
        startOpenAnimation()
    }

    fun isVideosVisible(): Boolean = videosPage.visibility == View.VISIBLE

    private class SpinnerShowTask(private val page: LikedThumbnailsPage) : Runnable {
        override fun run() {
            // spinnerPending is checked again on the UI thread, since data may have arrived after
            // the timer fired.
            if (page.spinnerPending) NcdHlUtils.fadeIn(page.busySpinner, page.fadeDuration)
        }
    }

    companion object Companion {
        /**
         * Held on the class rather than each page. It is true from a follow-up request until its
         * data or failure event arrives, or the page closes.
         */
        var isLoadingMore = false
        /**
         * Written only from inside this class, in showLiked from the server's total.
         */
        var totalCount = 0
            private set
    }
}
