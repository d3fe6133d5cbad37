/*
 * Shows a publisher's profile as a header plus a grid of video thumbnail rows, and opens a full
 * video list over it when a thumbnail is tapped. Data arrives through EventBus. The first
 * ProfileDataAvailableEvent after onProfileThumbnailSelected builds the grid through showProfile,
 * and later ones, while loadingMore is set, append the pages that loadMoreVideos requests as the
 * grid scrolls. Scrolling also drives the header fade and status bar tint through
 * updateHeaderFade, and schedules delayed impression analytics that any new drag cancels.
 * applyStatusAndNavBarColors saves the system bar settings before changing them and
 * restoreSystemBars puts them back, so the two must run in that order. closePage fades the page
 * out, then releases media and the thumbnail adapter and restores the cache state saved when the
 * profile was first shown.
 */
package app.feed2

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.ItemData
import app.feed.NetworkAvailableEvent
import app.feed.PageClosedEvent
import app.feed.ProfileDataAvailableEvent
import app.feed.ProfileDataFailedEvent
import app.feed.ProfileHeaderReadyEvent
import app.feed.ProfileThumbnailsAdapter
import app.feed.ProfileVideoThumbnailSelectedEvent
import app.feed.ResumePageEvent
import app.hl.utils.BatchUpload
import app.hl.utils.FeedAnalytics
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.JsonFieldReader
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import app.hl.utils.VideoCacheManager
import app.hl.utils.WebUtils
import com.bumptech.glide.Glide
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.ItemAdapter
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.VideoLayoutManager
import com.samsung.android.interactivelockscreen.views.ProfileVideosItemView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

class ProfileThumbnailsPage(
    pageStack: PageStack,
    private val context: Context,
    private val rootView: ViewGroup
) : BasePage(pageStack, "ProfileThumbnailsPage") {

    private val logTag = "NCD.HL.ProfileThumbnailsPage"

    /**
     * Also used as the fade-in duration of the main busy spinner in showPage.
     */
    private val fadeOutDuration = 150L
    /**
     * Serves as the delay before an impression is logged and as the delay before the main busy
     * spinner appears in showPage.
     */
    private val impressionDelayMs = 500L
    /**
     * Header fade alpha at or above which the status bar is tinted, and below which its saved
     * color is put back.
     */
    private val fadeThreshold = 0.85

    private val profileRoot: View = rootView.findViewById(R.id.profile_page)

    private val profileRecycler: RecyclerView =
        profileRoot.findViewById(R.id.profile_recyclerView)
    private val backArrow: View =
        profileRoot.findViewById(R.id.profile_back_arrow)

    private val videosContainer: View = profileRoot.findViewById(R.id.profile_videos_page)
    private val videosRecycler: RecyclerView = profileRoot.findViewById(R.id.profile_videos_recyclerView)
    private val collapsedTitle: TextView = profileRoot.findViewById(R.id.profile_title_collapsed)
    private val titleBar: View = profileRoot.findViewById(R.id.profile_title_bar)

    /**
     * Backs the full-screen video list that opens over the grid; it is built once and reused for
     * every thumbnail selection.
     */
    private val videoItemAdapter = ItemAdapter(context, "ProfileVideosPage")

    private val activity: Activity = context as Activity
    private val window: Window = activity.window
    private val insetsController: WindowInsetsControllerCompat = WindowInsetsControllerCompat(window, window.decorView)
    private val mainBusySpinner: View = activity.findViewById(R.id.main_busy_spinner)

    private lateinit var profileBanner: ImageView
    private lateinit var publisherIcon: ImageView
    private lateinit var publisherNameView: TextView
    private lateinit var publisherSubtitle: TextView
    private lateinit var publisherLink: TextView

    /**
     * True between showProfile and closePage; scroll-idle, network and configuration handlers do
     * nothing while it is false.
     */
    private var profileShown = false
    /**
     * Set when a header view is bound and cleared the first time the header fades in, so the
     * collapsed title text is written once per binding.
     */
    private var headerReady = false
    /**
     * Cached banner height; it stays 0 until the banner has been laid out, and updateHeaderFade
     * keeps re-reading it until then.
     */
    private var bannerHeight = 0f
    private var scrollOffset = 0f
    /**
     * These saved values are filled by applyStatusAndNavBarColors and read back by
     * restoreSystemBars and updateHeaderFade.
     */
    private var savedSystemBarsBehavior = 0
    private var savedNavBarColor = 0
    private var savedStatusBarColor = 0
    private var savedLightAppearance = false
    /**
     * True while the first page load is outstanding; the delayed spinner in showPage only appears
     * if this is still set.
     */
    private var spinnerPending = false
    /**
     * Counts load-more requests since the last onProfileThumbnailSelected; each request asks for
     * six more rows than the one before.
     */
    private var fetchRound = 0
    /**
     * Busy spinner inside the grid's end row, taken from the end holder when a load-more request
     * is made.
     */
    private var loadMoreSpinner: View? = null
    /**
     * Tracks whether updateHeaderFade has tinted the status bar, so the tint is applied or removed
     * only when alpha crosses fadeThreshold.
     */
    private var statusBarDimmed = false
    private var thumbnailAdapter: ProfileThumbnailsAdapter? = null
    private var headerView: View? = null
    private var videoListPage: LikedVideosPage? = null
    /**
     * Set when the video list opens and cleared on resume; while it is set, appended pages are
     * also pushed into the video list adapter.
     */
    private var videosVisible = false
    private lateinit var videosJson: JSONArray
    private lateinit var publisherJson: JSONObject
    private val impressionHandler: Handler
    private val spinnerHandler: Handler
    private var origin = ""

    val isVideosPageVisible: Boolean
        get() = videosContainer.visibility == View.VISIBLE

    val videoListAdapter: ItemAdapter
        get() = videoItemAdapter

    val videosRecyclerView: RecyclerView
        get() = videosRecycler

    /**
     * The status bar is restored only if updateHeaderFade tinted it; the navigation bar is always
     * restored. One saved light-appearance flag serves both bars.
     */
    private fun restoreSystemBars() {
        insetsController.setSystemBarsBehavior(savedSystemBarsBehavior)
        window.navigationBarColor = savedNavBarColor
        insetsController.setAppearanceLightNavigationBars(savedLightAppearance)
        if (statusBarDimmed) {
            window.statusBarColor = savedStatusBarColor
            insetsController.setAppearanceLightStatusBars(savedLightAppearance)
        }
    }

    init {
        Logger.info(logTag, "Init")

        // Registered before any views are set up, and unregistered in onDestroy.
        EventBus.getDefault().register(this)

        // Must run before the scroll-state listener below is added, because setupRecyclerViews
        // clears all scroll listeners on profileRecycler first.
        setupRecyclerViews()

        val closeButton: View = profileRoot.findViewById(R.id.profile_back)
        // Ignored while the page is closed or already fading out, so a double tap does not start
        // closePage twice.
        closeButton.setOnClickListener { if (isPageOpen() && !isPageClosing()) closePage() }

        val gridLayout = VideoLayoutManager(context)
        // Extra layout space is one screen width.
        gridLayout.setExtraSpace(context.resources.displayMetrics.widthPixels)
        gridLayout.setOrientation(RecyclerView.VERTICAL)
        videosRecycler.layoutManager = gridLayout

        videosRecycler.setHasFixedSize(true)
        // A cache size of 0 keeps no detached item views for the video list.
        videosRecycler.setItemViewCacheSize(0)
        videosRecycler.adapter = videoItemAdapter
        videoItemAdapter.showAll = false
        videoItemAdapter.attachRecyclerView(videosRecycler)

        val touchBlocker: View = profileRoot.findViewById(R.id.profile_touch_guard_layout)
        // Consumes every touch on this layer, so nothing reaches the views beneath the profile
        // page.
        touchBlocker.setOnTouchListener { _, _ -> true }

        // Both layouts share the same params, pushed below the top inset
        val headerBar = profileRoot.findViewById<View>(R.id.header_bar_layout) as ConstraintLayout
        val headerBarLayoutParams = headerBar.layoutParams as ConstraintLayout.LayoutParams
        // Global.currentIndex is used here as the top margin in pixels.
        headerBarLayoutParams.setMargins(0, Global.currentIndex, 0, 0)
        headerBar.layoutParams = headerBarLayoutParams

        val thumbArea = profileRoot.findViewById<View>(R.id.profile_thumbs_area) as ConstraintLayout
        (thumbArea.layoutParams as ConstraintLayout.LayoutParams).topMargin = Global.currentIndex

        profileRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    // Once scrolling stops, the grid may need another page, and an impression is
                    // logged after impressionDelayMs unless a new drag starts first.
                    RecyclerView.SCROLL_STATE_IDLE -> if (profileShown) {
                        loadMoreVideos()
                        scheduleImpression()
                    }
                    // Dragging or settling drops the pending impression, so only resting positions
                    // are logged.
                    RecyclerView.SCROLL_STATE_DRAGGING -> cancelPendingCallbacks()
                    RecyclerView.SCROLL_STATE_SETTLING -> cancelPendingCallbacks()
                }
            }
        })

        // Both handlers post to the main thread; they are created last, which works because the
        // listeners that use them only fire after init has finished.
        spinnerHandler = Handler(Looper.getMainLooper())
        impressionHandler = Handler(Looper.getMainLooper())
    }

    companion object {
        /**
         * Kept in the companion, so the value is shared by every instance and survives closing the
         * page. The data handler reads it to tell an appended page from a first load.
         */
        var loadingMore = false
        var totalVideos = 0
            /**
             * Readable from outside, but only showProfile sets it.
             */
            private set

        var publisherUuid: String = ""
            private set
        private var publisherName: String = ""
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkAvailableEvent) {
        Logger.info(logTag, "onMessageEvent: NetworkConnectionAvailable")
        // Retries a load-more that was skipped while Global.networkAvailable was false.
        if (profileShown) {
            loadMoreVideos()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProfileDataAvailableEvent) {
        Logger.info(logTag, "onMessageEvent: ProfileDataAvailable")
        // A reply that comes after the page and the video list are both gone is dropped.
        // loadingMore is reset so a later scroll can request again.
        if (!isPageOpen() && !videosVisible) {
            Logger.warn(logTag, "Profile data received after page closed")
            loadingMore = false
            return
        }
        // The reply arrived, so the delayed end-row spinner must not appear, and it is hidden if
        // it has already shown.
        spinnerHandler.removeCallbacksAndMessages(null)
        loadMoreSpinner?.visibility = View.INVISIBLE
        if (loadingMore) {
            val result = JSONObject(event.json)
            val data = JsonFieldReader.getJSONObject(result, "data")
            val thumbnailsJson = JsonFieldReader.getJSONArray(data, "items")
            // Index of the first appended video, such as 20 when 20 were already loaded.
            val position = videosJson.length()
            for (i in 0 until thumbnailsJson.length()) {
                videosJson.put(thumbnailsJson[i])
            }
            Logger.info(logTag, "Appended ${thumbnailsJson.length()} items position $position")
            Logger.info(logTag, "New profile items length: ${videosJson.length()}")
            // Adapter positions are rows, with the header at position 0. This notification uses
            // video indices, while the partly filled row is rebound just below.
            thumbnailAdapter!!.notifyItemRangeInserted(position, thumbnailsJson.length())
            val columns = context.resources.getInteger(R.integer.profile_num_columns)
            // The previously last row was only partly filled, so it has to be set up again
            if (position % columns > 0) {
                // With 3 columns and position 20, 20 % 3 is 2, so row 20 / 3 + 1 = 7 (videos 18 to
                // 20) gains new videos and its views are rebound.
                val row = position / columns + 1
                Logger.info(logTag, "Re-setup row $row")
                val holder = thumbnailAdapter!!.findHolderByPosition(row)
                // The holder is null when that row is off screen; it gets bound normally once it
                // scrolls into view.
                if (holder != null) {
                    val videosItemView = holder.videosItemView
                    videosItemView?.bindVideos()
                }
            }
            // The open video list shares videosJson, so it is told about the new items and caching
            // restarts over the longer array. Its current position is posted again.
            if (videoListPage != null && videosVisible) {
                Logger.info(logTag, "Updating videoItemAdapter")
                videoItemAdapter.resetDeferredFlags()
                videoItemAdapter.notifyItemRangeInserted(position, thumbnailsJson.length())
                VideoCacheManager.startCaching(videosJson)
                videoItemAdapter.postPositionChanged(videoListPage!!.currentItemIndex)
            }
            loadingMore = false
        } else {
            spinnerPending = false
            NcdHlUtils.fadeOutAndHide(mainBusySpinner, fadeOutDuration)
            showProfile(event.json)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProfileDataFailedEvent) {
        Logger.info(logTag, "onMessageEvent: ProfileDataFailed ${event.message}")
        // Only acts while the page is open, so a failure after closing shows no toast.
        if (!isPageOpen()) return
        loadingMore = false
        spinnerHandler.removeCallbacksAndMessages(null)
        loadMoreSpinner?.visibility = View.INVISIBLE
        spinnerPending = false
        NcdHlUtils.fadeOutAndHide(mainBusySpinner, fadeOutDuration)
        Toast.makeText(
            context,
            context.resources.getString(R.string.error_loading_data),
            Toast.LENGTH_LONG
        ).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProfileHeaderReadyEvent) {
        Logger.info(logTag, "onMessageEvent: ProfileHeaderReady")
        headerReady = true
        // The header view is supplied by the event; its fields are filled from publisherJson,
        // which showProfile must already have set.
        bindProfileHeader(event.view)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PageClosedEvent) {
        Logger.info(logTag, "onMessageEvent: ProfileVideoListScrolled -- videoIndex ${event.videoIndex}")
        // Scroll the thumbnail grid to the row of the video shown in the video list
        val columnCount = context.resources.getInteger(R.integer.profile_num_columns)
        // Ceiling division: with 3 columns and videoIndex 7 this gives (7 + 2) / 3 = 3. The next
        // line adds 1 for the header (giving 4) and wraps by the adapter's item count.
        var row = (event.videoIndex + columnCount - 1) / columnCount
        row = (row + 1) % thumbnailAdapter!!.itemCount
        // Rows 0 to 2 sit near the top, so the grid simply scrolls back to the header.
        if (row <= 2) row = 0
        val layoutManager = profileRecycler.layoutManager as LinearLayoutManager
        layoutManager.smoothScrollToPosition(profileRecycler, RecyclerView.State(), row)
        // The header fade is recomputed at once, as a smooth scroll does not update it
        // immediately.
        updateHeaderFade()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProfileVideoThumbnailSelectedEvent) {
        Logger.info(logTag, "onMessageEvent: ProfileVideoThumbnailSelected")
        // Taps are ignored while the page is closed or fading out.
        if (isPageOpen() && !isPageClosing()) {
            val index = event.index
            // Opens the video list at the tapped video, logs the click using the grid's current
            // visible range, then moves the list adapter to that index.
            setupVideosRecycleView(index)
            sendVideoClickEvent(index)
            videoItemAdapter.postPositionChanged(index)
        }
    }

    private fun scheduleImpression() {
        // Each call posts a new callback without removing earlier ones; cancelPendingCallbacks
        // clears all of them.
        impressionHandler.postDelayed({
            sendImpressionEvent()
        }, impressionDelayMs)
    }

    private fun bindProfileHeader(profileHeaderView: View) {
        headerView = profileHeaderView
        profileBanner = profileHeaderView.findViewById(R.id.profile_banner)
        publisherIcon = profileHeaderView.findViewById(R.id.profile_icon)
        publisherNameView = profileHeaderView.findViewById(R.id.profile_name)
        publisherSubtitle = profileHeaderView.findViewById(R.id.profile_subtitle)
        publisherLink = profileHeaderView.findViewById(R.id.profile_link)

        // publisherName is the companion value set by showProfile.
        publisherNameView.text = publisherName

        val publisherIconJson = JsonFieldReader.getJSONObject(publisherJson, "publisher_icon")
        val iconUrl = JsonFieldReader.getString(publisherIconJson, "url")
        // Images are loaded only when a URL is given, so an empty URL leaves the view's existing
        // image.
        if (iconUrl.isNotEmpty()) {
            val glide = Glide.with(context)
            glide.load(iconUrl).into(publisherIcon)
        }

        val profileLink = JsonFieldReader.getJSONObject(publisherJson, "profile_link")
        val publisherUrl = JsonFieldReader.getString(profileLink, "link_url")
        var linkText = JsonFieldReader.getString(profileLink, "link_description")
        // Without a description, the link shows the URL's host. If java.net.URL cannot parse it,
        // for example with no scheme, the raw URL string is shown instead.
        if (linkText.isEmpty()) {
            try {
                linkText = URL(publisherUrl).host
            } catch (e: Exception) {
                linkText = publisherUrl
            }
        }
        publisherLink.text = linkText

        val profileDescriptionRaw = JsonFieldReader.getString(publisherJson, "profile_description")
        // Trimmed so leading or trailing whitespace or newlines from the data do not show.
        val profileDescription = profileDescriptionRaw.trim()
        publisherSubtitle.text = profileDescription

        val profileBannerJson = JsonFieldReader.getJSONObject(publisherJson, "profile_banner")
        val bannerUrl = JsonFieldReader.getString(profileBannerJson, "url")
        if (bannerUrl.isNotEmpty()) {
            val glide = Glide.with(context)
            glide.load(bannerUrl).into(profileBanner)
        }

        publisherLink.setOnClickListener {
            FeedAnalytics.logClickPublisherLink(publisherUrl)
            BatchUpload.INSTANCE.trackPublisherLinkClick(publisherUrl)
            // Global.category is set before the custom tab opens.
            Global.category = "browser_publisher_click"

            val parsedUrl = Uri.parse(publisherUrl)
            WebUtils.INSTANCE.openCustomTab(parsedUrl, null, null)
        }
    }

    /**
     * Builds a fresh adapter over the given array; the column count is read from resources, so it
     * follows the current configuration.
     */
    private fun setupThumbnails(videosJson: JSONArray) {
        Logger.info(logTag, "setupVideosContents -- videos: ${videosJson.length()}")
        val columnCount = context.resources.getInteger(R.integer.profile_num_columns)
        thumbnailAdapter = ProfileThumbnailsAdapter(context, columnCount, videosJson)
        profileRecycler.adapter = thumbnailAdapter
    }

    private fun setupVideosRecycleView(startVideoIndex: Int) {
        Logger.info(logTag, "setupVideosRecycleView startVideoIndex $startVideoIndex")
        // A new LikedVideosPage is created for each selection and shares videosRecycler and its
        // adapter.
        videoListPage = LikedVideosPage(pageStack, context, videosRecycler, true)
        // The adapter is paused before its items are replaced, so playback of the previous list
        // stops before the rebind.
        videoItemAdapter.onPause()
        videoItemAdapter.items = videosJson
        videoItemAdapter.notifyDataSetChanged()
        videoListPage!!.setCurrentIndex(startVideoIndex)
        // Playback starts only after the container has faded in.
        videoListPage!!.fadeInView(videosContainer) {
            Logger.info(logTag, "VideoItem playvideo after fadein")
            videoListPage!!.playCurrentVideo(true, true)
        }
        // The video list shows with the bars as they were before the profile changed them.
        // handleResumePage applies the profile colors again on return.
        restoreSystemBars()
        videosVisible = true
        EventBus.getDefault().post(ResumePageEvent())
    }

    private fun setupRecyclerViews() {
        // Keeps up to 10 off-screen rows bound, so short scrolls back do not rebind thumbnails.
        profileRecycler.setItemViewCacheSize(10)

        val layoutManager = LinearLayoutManager(context)
        layoutManager.setOrientation(RecyclerView.VERTICAL)
        profileRecycler.layoutManager = layoutManager
        // Clears any earlier listeners so repeated setup never stacks duplicate fade listeners.
        profileRecycler.clearOnScrollListeners()

        profileRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateHeaderFade()
            }
        })

        profileRecycler.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                // Returning true consumes the touch, which blocks scrolling while the page is
                // closed or fading out.
                return !isPageOpen() || isPageClosing()
            }
        })
    }

    fun onProfileThumbnailSelected(publisherUuid: String, origin: String) {
        Logger.info(logTag, "onProfileThumbnailSelected")
        val columnCount = context.resources.getInteger(R.integer.profile_num_columns)
        // The first request asks for six rows of videos starting at offset 0, such as 18 with 3
        // columns.
        HomeScreenUpdater.instance.requestPublisherProfile(publisherUuid, columnCount * 6, 0)
        this.origin = origin
        // Resets the growth of later load-more requests for the new publisher.
        fetchRound = 0
        showPage()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        videoItemAdapter.shutDown()
        clearThumbnails()
    }

    fun showPage() {
        // The back arrow starts fully shown and the collapsed title bar hidden; the bar colors are
        // saved and changed once the fade-in ends.
        fadeInView(profileRoot) {
            backArrow.alpha = 1f
            titleBar.alpha = 0f
            applyStatusAndNavBarColors()
        }

        // If no data event has cleared spinnerPending after impressionDelayMs, the main spinner
        // fades in.
        spinnerPending = true
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel() // one run: its thread ends
                if (spinnerPending) {
                    activity.runOnUiThread {
                        // Checked again on the UI thread, because the data or failure handler may
                        // clear the flag between the timer check and this post.
                        if (spinnerPending) {
                            NcdHlUtils.fadeIn(mainBusySpinner, fadeOutDuration)
                        }
                    }
                }
            }
        }, impressionDelayMs)
    }

    override fun onConfigurationChanged() {
        Logger.info(logTag, "*** handleConfigurationChange")
        super.onConfigurationChanged()
        // Rebuilding before showProfile has run would have no items to show.
        if (profileShown) {
            thumbnailAdapter?.let { adapter ->
                setupThumbnails(adapter.itemsList)
                thumbnailAdapter!!.notifyDataSetChanged()
                if (isPageOpen()) {
                    scheduleImpression()
                }
            }
        } else {
            Logger.warn(logTag, "showProfile not yet called. Ignoring config change.")
        }
    }

    override fun handlePausePage(): Boolean {
        Logger.info(logTag, "handlePausePage")
        // Pausing drops any pending impression, so none is logged while the page is in the
        // background.
        cancelPendingCallbacks()
        return true
    }

    override fun handleResumePage(): Boolean {
        Logger.info(logTag, "handleResumePage")
        // Coming back from the video list: setupVideosRecycleView restored the original bars, so
        // they are saved again and the profile colors are reapplied, along with the tint if the
        // header had faded that far.
        if (videosVisible) {
            applyStatusAndNavBarColors()
            if (statusBarDimmed) applyStatusBarColor()
            videosVisible = false
        }
        if (profileShown) {
            scheduleImpression()
        }
        return true
    }

    override fun onBackButtonPressed(): Boolean {
        Logger.info(logTag, "onBackButtonPressed")
        // Back is always consumed, even while the page is closing, so it never falls through to an
        // underlying page.
        if (isPageOpen() && !isPageClosing()) closePage()
        return true
    }

    private fun showProfile(json: String) {
        Logger.info(logTag, "showProfile")
        // Only the first reply builds the grid; a repeated first-page reply is ignored until
        // closePage resets the flag.
        if (profileShown) return
        val result = JSONObject(json)
        val data = JsonFieldReader.getJSONObject(result, "data")
        videosJson = JsonFieldReader.getJSONArray(data, "items")
        // The total on the server limits how far loadMoreVideos keeps requesting.
        totalVideos = JsonFieldReader.getInt(data, "total")
        publisherJson = JsonFieldReader.getJSONObject(data, "publisher")
        publisherUuid = JsonFieldReader.getString(publisherJson, "uuid")
        publisherName = JsonFieldReader.getString(publisherJson, "publisher_name")
        Logger.info(logTag, "publisherJson:\n $publisherJson")

        setupThumbnails(videosJson)

        // Saved here and restored in closePage, so caching for this publisher's videos does not
        // keep the feed's cache state.
        VideoCacheManager.saveCacheState()
        VideoCacheManager.startCaching(videosJson)

        profileShown = true
        scheduleImpression()
    }

    /**
     * Relies on bindProfileHeader having set profileBanner and publisherNameView.
     */
    private fun updateHeaderFade() {
        scrollOffset = computeScrollOffset()
        if (bannerHeight == 0f) {
            bannerHeight = profileBanner.height.toFloat()
        }
        // Fading starts only once the scroll passes the banner, and reaches full alpha after twice
        // the name view's height. With a banner of 300, a name of 50 and an offset of 370, alpha =
        // 70 / 100 = 0.7.
        val overlayTop = Math.max(0f, scrollOffset - bannerHeight)
        val alpha = Math.min(1f, overlayTop / (2 * publisherNameView.height.toFloat()))
        // Fills the collapsed title the first time it becomes visible after a header binding.
        if (alpha > 0 && headerReady) {
            collapsedTitle.text = publisherName
            headerReady = false
        }
        titleBar.alpha = alpha
        // The back arrow fades out as the title bar fades in, so their alphas always add up to 1.
        backArrow.alpha = 1f - alpha

        // Acting only when alpha crosses the threshold avoids resetting the window colors on every
        // scroll frame.
        if (!statusBarDimmed && alpha >= fadeThreshold) {
            applyStatusBarColor()
            statusBarDimmed = true
        } else if (statusBarDimmed && alpha < fadeThreshold) {
            window.statusBarColor = savedStatusBarColor
            insetsController.setAppearanceLightStatusBars(savedLightAppearance)
            statusBarDimmed = false
        }
    }

    /**
     * Returns how far the grid has scrolled, in pixels, measured from the top of the header.
     */
    private fun computeScrollOffset(): Float {
        val layoutManager = profileRecycler.layoutManager!!
        if (profileRecycler.childCount == 0) return 0f
        val topView = layoutManager.getChildAt(0) ?: return 0f
        if (topView == headerView) {
            // With the header on top, the offset is how far it has moved above the recycler's top.
            return -topView.y
        }
        val itemView = topView as ProfileVideosItemView
        val rowIndex = itemView.index
        val itemHeight = itemView.height
        // Below the header, the offset is the header height plus the height of the rows above this
        // one, plus how far this row has moved up. This assumes every grid row has the same
        // height.
        return (headerView!!.height + (rowIndex * itemHeight) + -topView.y)
    }

    private fun cancelPendingCallbacks() {
        // Only impression callbacks are removed; the spinner handler is cleared separately when
        // data or a failure arrives.
        impressionHandler.removeCallbacksAndMessages(null)
    }

    private fun applyStatusAndNavBarColors() {
        // Current values are saved before anything changes, since restoreSystemBars puts these
        // exact values back.
        savedSystemBarsBehavior = insetsController.systemBarsBehavior
        savedNavBarColor = window.navigationBarColor
        savedStatusBarColor = window.statusBarColor
        // Content is drawn behind the system bars; the top margins set in init keep the header bar
        // and thumbnail area below the top inset.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        insetsController.show(WindowInsetsCompat.Type.statusBars())
        savedLightAppearance = insetsController.isAppearanceLightNavigationBars
        window.navigationBarColor = context.getColor(R.color.blackColor10)
        // Light bar icons in night mode and dark icons in day mode. Any other night-mode value
        // leaves the appearance unchanged.
        when (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> insetsController.setAppearanceLightNavigationBars(true)
            Configuration.UI_MODE_NIGHT_YES -> insetsController.setAppearanceLightNavigationBars(false)
        }
    }

    private fun applyStatusBarColor() {
        window.statusBarColor = context.getColor(R.color.blackColor10)
        when (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> insetsController.setAppearanceLightStatusBars(true)
            Configuration.UI_MODE_NIGHT_YES -> insetsController.setAppearanceLightStatusBars(false)
        }
    }

    /**
     * Called on scroll idle and when the network returns. A request is sent only when fewer than
     * the total are loaded, the visible rows reach past the loaded videos, no request is pending
     * and the network is up.
     */
    private fun loadMoreVideos() {
        val layoutManager = profileRecycler.layoutManager as LinearLayoutManager
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // A rough count of videos up to the last visible row. With 3 columns and last visible row
        // 7 this gives 21, which exceeds 20 loaded videos.
        val visibleVideos = lastVisible * context.resources.getInteger(R.integer.profile_num_columns)
        if (videosJson.length() < totalVideos) {
            if (visibleVideos > videosJson.length()) {
                if (!loadingMore && Global.networkAvailable && thumbnailAdapter != null) {
                    loadingMore = true
                    val columnCount = context.resources.getInteger(R.integer.profile_num_columns)
                    // Pad the request so the last partly filled row gets completed
                    val remainder = videosJson.length() % columnCount
                    val padding = if (remainder > 0) columnCount - remainder else 0
                    // With 3 columns, 20 loaded and fetchRound 0, the remainder is 2 and the
                    // padding 1, so delta = 18 × 1 + 1 = 19; the next round asks for 36 plus
                    // padding.
                    val delta = (6 * columnCount) * (++fetchRound) + padding
                    // Never asks for more than remain on the server. With a total of 100 and 20
                    // loaded, 19 is below 80, so 19 is requested.
                    val fetchCount = Math.min(delta, totalVideos - videosJson.length())
                    Logger.info(logTag, "Requesting $fetchCount more items")
                    HomeScreenUpdater.instance.requestPublisherProfile(publisherUuid, fetchCount, videosJson.length())
                    val rowCount = thumbnailAdapter!!.itemCount
                    // The adapter's last position is the end row that holds the load-more spinner;
                    // it is null when that row is off screen.
                    val endHolder = thumbnailAdapter!!.findHolderByPosition(rowCount - 1)
                    if (endHolder != null) {
                        val endViewHolder = endHolder as ProfileThumbnailsAdapter.EndViewHolder
                        loadMoreSpinner = endViewHolder.endView?.busySpinner
                        // The spinner shows only if no reply arrives within one second, so fast
                        // replies never flash it.
                        spinnerHandler.postDelayed({ showBusySpinnerDelayed() }, 1000L)
                    } else {
                        Logger.error(logTag, "End item is null - row count $rowCount")
                    }
                }
            }
        }
    }

    private fun showBusySpinnerDelayed() {
        loadMoreSpinner?.visibility = View.VISIBLE
    }

    private fun clearThumbnails() {
        if (thumbnailAdapter != null) {
            Logger.info(logTag, "Clearing recycler view and thumbnail adapter")
            // The count is read before markCleared empties the list, so the remove notice covers
            // every old row.
            val itemCount = profileRecycler.adapter!!.itemCount
            // markCleared empties the adapter's list before the removal is announced.
            thumbnailAdapter!!.markCleared()
            profileRecycler.adapter!!.notifyItemRangeRemoved(0, itemCount)
            profileRecycler.removeAllViewsInLayout()
            thumbnailAdapter = null
        }
    }

    private fun closePage() {
        Logger.info(logTag, "closePage")
        // Cleared first, so scroll-idle and network events stop requesting pages while the page
        // fades out.
        profileShown = false
        // The bars are restored at once rather than after the fade, so the screen below sees its
        // own colors.
        restoreSystemBars()
        loadingMore = false
        // Media, adapter and spinner cleanup wait for the fade-out to finish, so the grid stays
        // drawn while it fades.
        fadeOutThen {
            videoItemAdapter.releaseAllMedia(false)
            Logger.info(logTag, "cleanup done")
            clearThumbnails()
            FeedAnalytics.logClosePublisherPage()
            spinnerPending = false
            NcdHlUtils.fadeOutAndHide(mainBusySpinner, fadeOutDuration)
            Logger.info(logTag, "closePage end")
        }

        // Runs right away and is paired with saveCacheState in showProfile.
        VideoCacheManager.restoreCacheState()
        cancelPendingCallbacks()
    }

    private fun sendVideoClickEvent(index: Int) {
        val layoutManager = profileRecycler.layoutManager as LinearLayoutManager
        // Nothing is logged until the grid has laid out at least one position.
        if (profileShown && thumbnailAdapter != null && layoutManager.findFirstVisibleItemPosition() != -1) {
            val columnCount = context.resources.getInteger(R.integer.profile_num_columns)
            // Row and position are 1-based: index 7 with 3 columns gives row 3, position 2.
            val row = index / columnCount + 1
            val position = index % columnCount + 1
            Logger.info(logTag, "Generating click event row: $row, position: $position")
            val range = computeVisibleRange(columnCount)
            val videoJson = videosJson[index] as JSONObject
            val itemData = ItemData(videoJson)
            FeedAnalytics.logLikedTileClicked(origin, range.firstRow, range.lastRow, columnCount, range.visibleVideos, row, position, itemData)
            BatchUpload.INSTANCE.trackImpressionClick(itemData, range.visibleVideos)
        }
    }

    private fun sendImpressionEvent() {
        val layoutManager = profileRecycler.layoutManager as LinearLayoutManager
        if (profileShown && thumbnailAdapter != null && layoutManager.findFirstVisibleItemPosition() != -1) {
            Logger.info(logTag, "Generating impression event")
            val columnCount = context.resources.getInteger(R.integer.profile_num_columns)
            val range = computeVisibleRange(columnCount)
            FeedAnalytics.logPublisherTileImpression(origin, publisherName, publisherUuid, range.firstRow, range.lastRow, columnCount, range.visibleVideos)
        }
    }

    /**
     * Rows are adapter positions, where 0 is the header, so video rows start at 1. A row counts
     * only if it is not hidden under the header or cut off at the bottom of the screen.
     */
    private fun computeVisibleRange(columnCount: Int): VisibleRange {
        val layoutManager = profileRecycler.layoutManager as LinearLayoutManager
        var firstRow = layoutManager.findFirstVisibleItemPosition()
        var lastRow = layoutManager.findLastVisibleItemPosition()
        // Rows hidden under the header or below the screen bottom don't count as visible
        if (firstRow != 0) {
            val headerOffset = context.resources.getDimension(R.dimen.profile_header_offset) + Global.currentIndex
            // This assumes the first visible row's holder is still attached, which holds while the
            // row is on screen.
            val firstHolder = thumbnailAdapter!!.findHolderByPosition(firstRow)
            var location = IntArray(2)
            firstHolder!!.view.getLocationOnScreen(location)
            val bottom = location[1] + firstHolder.view.height
            // A row whose bottom edge is above the header's bottom sits wholly behind it.
            if (bottom < headerOffset) {
                firstRow++
            }
        } else {
            // The header at position 0 holds no videos, so counting starts at row 1.
            firstRow++
        }
        val holderMargin = context.resources.getDimension(R.dimen.profile_recycler_holder_margin)
        val lastHolder = thumbnailAdapter!!.findHolderByPosition(lastRow)
        var location = IntArray(2)
        lastHolder!!.view.getLocationOnScreen(location)
        val top = location[1]
        // The last row is dropped if its top starts within holderMargin of the window's bottom.
        if (top > Global.windowHeight - holderMargin) {
            lastRow--
        }
        // Rows map to video indices: firstRow 2 and lastRow 4 with 3 columns give indices 3 to 11.
        val startIndex = (firstRow - 1) * columnCount
        val endIndex = lastRow * columnCount - 1
        // The last row may be partly filled, so indices stop at the last loaded video.
        val endIndexLimit = Math.min(endIndex, videosJson.length() - 1)
        val visibleVideos = JSONArray()
        for (i in startIndex..endIndexLimit) {
            val videoJson = videosJson[i] as JSONObject
            val itemData = ItemData(videoJson)
            visibleVideos.put(itemData.uuid)
        }
        // The end spinner row holds no videos, so the reported last row moves back one. This
        // happens after the uuid list is built, and the cap above has already limited the indices.
        if (lastRow == thumbnailAdapter!!.itemCount - 1) {
            lastRow--
        }
        Logger.info(logTag, "first visible row: $firstRow, last visible row: $lastRow, items per row: $columnCount, indexes: $startIndex - $endIndexLimit")
        return VisibleRange(firstRow, lastRow, visibleVideos)
    }

    /**
     * Row numbers are adapter positions, and visibleVideos holds the uuids of the videos in those
     * rows.
     */
    class VisibleRange(val firstRow: Int, val lastRow: Int, val visibleVideos: JSONArray)
}
