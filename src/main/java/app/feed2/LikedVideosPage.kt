/*
 * Runs a full-screen video list that pages vertically over a RecyclerView with an ItemAdapter,
 * showing liked videos or, when profile is true, a publisher's videos. Touches on the list go to
 * the inner SwipeHandler, which follows the drag, previews the neighbouring item, waits until that
 * item's media is ready and then smooth-scrolls to it. FlingListener swallows the list's own
 * fling. A chosen target is stored in _pendingIndex and becomes _currentItemIndex only when the
 * scroll listener sees the list at rest, which also runs the deferred rebind, play and load-more
 * steps. Bus events are received only between onStartPage and onStopPage, and onPageDestroy
 * detaches the list's scroll, touch and fling listeners.
 */
package app.feed2

import app.feed.LikeEvent
import app.feed.MessageEvent
import app.feed.NetworkAvailableEvent
import app.feed.PageClosedEvent
import app.feed.PausePageEvent
import app.feed.PlayPauseTouchArea
import app.feed.ResumePageEvent
import app.feed.UnlikeEvent
import app.feed.VideoErrorEvent
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import app.hl.utils.VideoUtils
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.ItemAdapter
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView
import com.samsung.android.interactivelockscreen.views.ItemView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Page showing the liked highlight videos, paged vertically by swiping
 * through the items of the given RecyclerView.
 */
class LikedVideosPage(
    pageStack: PageStack,
    private var context: Context?,
    private val recyclerView: RecyclerView,
    private val profile: Boolean = false    // the publisher profile's player, ProfileVideosPage
) : BasePage(pageStack, if (profile) "ProfileVideosPage" else "LikedVideosPage") {

    private val logTag = "NCD.HL.LikedVideosPage"

    // Data / state
    val currentItemIndex: Int
        get() = _currentItemIndex

    /**
     * Index of the item shown at rest; a swipe changes it only through _pendingIndex when
     * scrolling goes idle, and setCurrentIndex changes it directly.
     */
    private var _currentItemIndex = 0
    /**
     * Target of the last animateToItemIndex; it is copied into _currentItemIndex on
     * SCROLL_STATE_IDLE, so during a scroll the two can differ.
     */
    private var _pendingIndex = 0
    /**
     * Set by animateToItemIndex when it moves to a different item; the idle handler then rebinds,
     * plays the new item, posts the position change, checks for more items and clears the flag.
     */
    private var _delayedCallbacks = false
    /**
     * Captured in handlePausePage and read in handleResumePage to decide whether playback
     * restarts.
     */
    private var wasPlaying = false

    // Swipe handling
    private val loadMoreDistance = 5
    /**
     * Created in findViews and installed as the list's touch listener; the page also forwards
     * video errors and pause requests to it.
     */
    private var swipeHandler: SwipeHandler? = null

    // Views
    private lateinit var rootView: View
    /**
     * Container whose top margin updateHeader sets from the layout mode.
     */
    private lateinit var headerFrame: ConstraintLayout
    /**
     * Animation view that a double tap inside the play/pause area positions at the tap point.
     */
    private lateinit var likeAnimation: LottieAnimationView
    /**
     * Its absolute value is passed to animateOut when the page closes.
     */
    private var yOffset: Float = 0f

    /**
     * Built in init after findViews, and fed every touch by SwipeHandler.onTouch before the drag
     * logic runs.
     */
    private val gestureDetector: GestureDetector
    /**
     * The cast requires the list to already carry a LinearLayoutManager when the page is built;
     * otherwise construction throws.
     */
    private val layoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
    /**
     * Minimum drag, in pixels from a dimension resource, for a release to count as a swipe to a
     * neighbour; at either end of the list, twice this distance closes the page.
     */
    private val swipeThreshold = LockApplication.application.resources.getDimension(R.dimen.video_item_height_drag_trigger)
    /**
     * One tracker serves the whole page: it is cleared after each gesture in resetDragState and
     * recycled in onPageDestroy.
     */
    private val velocityTracker: VelocityTracker = VelocityTracker.obtain()

    /**
     * findViews must run first, because it fills the lateinit views that the tap handlers use and
     * installs the SwipeHandler.
     */
    init {
        findViews()
        // Both callbacks return false, and SwipeHandler ignores the detector's result, so taps
        // never stop the drag handling of the same events.
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (PlayPauseTouchArea.contains(e.x.toInt(), e.y.toInt())) {
                    Logger.debug(logTag, "onDoubleTap inside play/pause area")
                    likeCurrentItem("double-tap")
                    NcdHlUtils.positionLikeAnimation(e, likeAnimation)
                } else {
                    Logger.debug(logTag, "onDoubleTap outside play/pause area")
                }
                return false
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (PlayPauseTouchArea.contains(e.x.toInt(), e.y.toInt())) {
                    Logger.debug(logTag, "onSingleTap VideoItem ${_currentItemIndex}")
                    // A paused item resumes without rewinding and with a volume fade-in, and a
                    // playing item is paused as user-initiated with the overlay shown. An item
                    // that is neither, or is not among the visible children, is left alone.
                    if (currentItemPaused) {
                        playCurrentVideo(false, true)
                    } else if (isCurrentItemPlaying) {
                        pauseCurrentVideo(true, true)
                    }
                } else {
                    Logger.debug(logTag, "onSingleTap outside play/pause area")
                }
                return false
            }
        })
    }

    /**
     * Runs on the main thread. It marks the link as liked in the adapter and refreshes the like
     * button of the current item only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LikeEvent) {
        val link = event.link
        Logger.debug(logTag, "onMessageEvent: Like $link")
        itemAdapter.setItemLiked(link)
        val holder = itemAdapter.getItemViewAt(_currentItemIndex)
        holder?.refreshLikeButton()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UnlikeEvent) {
        val link = event.link
        Logger.debug(logTag, "onMessageEvent: Unlike $link")
        itemAdapter.clearItemLiked(link)
        val holder = itemAdapter.getItemViewAt(_currentItemIndex)
        holder?.refreshLikeButton()
    }

    /**
     * A list that stopped short of the total while offline resumes loading from here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkAvailableEvent) {
        Logger.debug(logTag, "onMessageEvent: NetworkConnectionAvailable")
        loadMoreIfNeeded()
    }

    /**
     * The swipe handler first gets a chance to drop a pending wait on a neighbour. A message is
     * posted only for the current item, while the page is not paused and the network is up, so
     * errors from preloaded neighbours or offline failures stay silent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: VideoErrorEvent) {
        Logger.debug(logTag, "onMessageEvent: VideoErrorEncountered - ${event.videoUrl} -- ${event.error}")
        swipeHandler?.onVideoError(event.videoUrl)
        if (!isPaused() && event.index == _currentItemIndex && context != null && Global.isNetworkAvailable()) {
            val msg = context!!.resources.getString(R.string.issue_encountered)
            EventBus.getDefault().post(MessageEvent(msg, 1000L, 2000L))
        }
    }

    /**
     * Playing is read from hasExtraInfo on the item's view; an item that is not among the visible
     * children counts as not playing.
     */
    private val isCurrentItemPlaying: Boolean
        get() = isCurrentItemPlaying(_currentItemIndex)

    /**
     * False when the current item is not among the visible children, so a tap then cannot resume
     * it.
     */
    val currentItemPaused: Boolean
        get() = isPausedAt(_currentItemIndex)

    private fun isCurrentItemPlaying(index: Int): Boolean {
        val holder = itemViewAt(index) ?: return false
        return holder.hasExtraInfo()
    }

    /**
     * The profile flag selects which counters and loader are used: the profile page's counters
     * with requestPublisherProfile, or the liked page's counters with loadLikedItems.
     */
    private fun loadMoreIfNeeded() {
        val itemCount = itemAdapter.getItemCount()
        val totalCount = if (profile) ProfileThumbnailsPage.totalVideos else LikedThumbnailsPage.totalCount
        // More is requested only while the server holds more items than are loaded, the view is
        // within loadMoreDistance (5) of the end, and no request is already in flight.
        if (itemCount < totalCount && _currentItemIndex >= itemCount - loadMoreDistance && !(if (profile) ProfileThumbnailsPage.loadingMore else LikedThumbnailsPage.isLoadingMore)) {
            // Offline, nothing is requested and the loading flag stays unset, so
            // NetworkAvailableEvent can retry later.
            if (Global.isNetworkAvailable()) {
                // The batch is the page-size resource times six, capped by what remains. For
                // example, a page size of 4 gives 24, and with 30 in total and 20 loaded only 10
                // are requested, from offset 20.
                val pageSize = context!!.resources.getInteger(R.integer.highlights_videos_page_size) * 6
                val remaining = totalCount - itemAdapter.getItemCount()
                val loadCount = Math.min(pageSize, remaining)
                Logger.debug(logTag, "Requesting $loadCount more items")
                // The flag is set before the request, so later calls do nothing until it is
                // cleared again.
                if (profile) ProfileThumbnailsPage.loadingMore = true else LikedThumbnailsPage.isLoadingMore = true
                if (profile) HomeScreenUpdater.instance.requestPublisherProfile(ProfileThumbnailsPage.publisherUuid, loadCount, itemCount)
                else HomeScreenUpdater.instance.loadLikedItems(loadCount, itemCount)
            }
        }
    }

    /**
     * Cast on every access, so the list's adapter must be an ItemAdapter whenever this is read.
     */
    private val itemAdapter: ItemAdapter
        get() = recyclerView.adapter as ItemAdapter

    /**
     * Searches only the list's attached children and matches each ItemView's own index field. It
     * returns null when the item is scrolled out or not laid out, and every child must be an
     * ItemView or the cast throws.
     */
    private fun itemViewAt(position: Int): ItemView? {
        var holder: ItemView? = null
        val count = recyclerView.childCount
        for (i in 0 until count) {
            val child = recyclerView.getChildAt(i)
            val vh = child as ItemView
            if (vh.index == position) {
                holder = vh
                break
            }
        }
        return holder
    }

    /**
     * The context must be an Activity or the cast throws. The list's parent is taken as the page
     * root that holds the header, the like animation and the back area.
     */
    private fun findViews() {
        val activity = context as Activity
        val page = recyclerView.parent as View
        rootView = page
        headerFrame = page.findViewById(R.id.liked_videos_header_container)
        likeAnimation = page.findViewById(R.id.liked_like_animation)
        // Needs headerFrame, which is assigned just above.
        updateHeader()

        // Track the current item once scrolling comes to rest
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Only the idle and settling states are handled; dragging changes nothing here.
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        Logger.debug(logTag, "SCROLL_STATE_IDLE indexchange: $_currentItemIndex --> $_pendingIndex")
                        // The index is committed only at rest, so touches during the scroll still
                        // work against the old item.
                        _currentItemIndex = _pendingIndex
                        PlayPauseTouchArea.onScrollIdle()
                        // Deferred work from animateToItemIndex runs once the new index is in
                        // place. The new item starts without rewinding, and fades in its volume
                        // only when video is globally enabled. The position change and the
                        // load-more check both use the new index.
                        if (_delayedCallbacks) {
                            Logger.debug(logTag, "processDelayedCallbacks - scroll idle")
                            itemAdapter.rebindAll()
                            val canPlay = Global.isVideoEnabled()
                            playVideoAt(_currentItemIndex, false, canPlay)
                            _delayedCallbacks = false
                            itemAdapter.postPositionChanged(_currentItemIndex)
                            loadMoreIfNeeded()
                        }
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        Logger.debug(logTag, "SCROLL_STATE_FLING")
                        PlayPauseTouchArea.onScrollFling()
                    }
                }
            }
        })

        // Swipe/preload handling; the default fling behaviour is consumed
        swipeHandler = SwipeHandler()
        // Every touch on the list now goes through SwipeHandler.onTouch first.
        recyclerView.setOnTouchListener(swipeHandler)
        // Returning true from onFling cancels the list's own fling, so only SwipeHandler moves
        // between items.
        recyclerView.setOnFlingListener(FlingListener())

        // Back area closes the page
        val backArea = page.findViewById<View>(R.id.liked_videos_back_area)
        // Ignored while a scrub is in progress.
        backArea.setOnClickListener {
            if (!Global.isScrubbing()) {
                onBackButtonPressed()
            }
        }
    }

    private fun isPausedAt(index: Int): Boolean {
        val holder = itemViewAt(index) ?: return false
        return holder.isPaused()
    }

    private fun likeCurrentItem(reason: String) {
        likeItemAt(_currentItemIndex, reason)
    }

    /**
     * Does nothing when the item is not among the visible children.
     */
    private fun likeItemAt(index: Int, reason: String) {
        val holder = itemViewAt(index) ?: return
        holder.likeVideo(reason)
    }

    /**
     * An item that is not visible is only logged as an error; nothing plays.
     */
    private fun playVideoAt(index: Int, rewindToStart: Boolean, fadeInVolume: Boolean) {
        Logger.debug(logTag, "playVideoAt $index/$rewindToStart/$fadeInVolume")
        val holder = itemViewAt(index)
        if (holder == null) {
            Logger.error(logTag, "playVideoAt no item at $index")
        } else {
            holder.startMedia(rewindToStart, fadeInVolume)
        }
    }

    /**
     * Sets the top margin. In COMPACT mode on a tall screen it is getCurrentIndex() plus 16 times
     * the display scale, and in COMPACT mode on other screens it is the letterbox height.
     * Otherwise it is getCurrentIndex() alone. For example, 40 with a scale of 2.5 on a tall
     * compact screen gives 80. The bottom margin is kept.
     */
    private fun updateHeader() {
        if (context == null) return
        val lp = headerFrame.layoutParams as ConstraintLayout.LayoutParams
        val margin = if (Global.getLastLayoutMode() == Global.LayoutMode.COMPACT) {
            if (VideoUtils.isTallScreen()) {
                Global.getCurrentIndex() + 16 * Global.getDisplayScale()
            } else {
                Global.getLetterboxHeight()
            }
        } else {
            Global.getCurrentIndex()
        }
        lp.setMargins(0, margin.toInt(), 0, lp.bottomMargin)
        headerFrame.layoutParams = lp
    }

    /**
     * Places the current item with its top offsetY pixels below the list's start; 0 aligns it
     * exactly.
     */
    private fun setItemOffsetY(offsetY: Int) {
        Logger.debug(logTag, "setCurrentItemOffsetY: $offsetY -- index: $_currentItemIndex")
        layoutManager.scrollToPositionWithOffset(_currentItemIndex, offsetY)
    }

    private fun unmuteItemAt(index: Int) {
        Logger.debug(logTag, "unmuteVideoAudio")
        val holder = itemViewAt(index) ?: return
        holder.unmuteAudio()
    }

    private fun refreshItemAt(index: Int) {
        val holder = itemViewAt(index) ?: return
        holder.refreshLikeButton()
    }

    // -- BasePage lifecycle -----------------------------------------------

    override fun onPageDestroy() {
        // It also runs from the close callback in onBackButtonPressed.
        super.onPageDestroy()
        // Detaching these stops later scrolls and touches from reaching this page.
        recyclerView.clearOnScrollListeners()
        recyclerView.setOnTouchListener(null)
        recyclerView.setOnFlingListener(null)
        if (context != null) velocityTracker.recycle() // once: context is cleared below
        context = null
    }

    /**
     * The current item's audio is unmuted whenever the page becomes active.
     */
    override fun onPageActivated(): Boolean {
        unmuteItemAt(_currentItemIndex)
        return true
    }

    /**
     * Realigns the current item to offset 0, reapplies the item layouts and recomputes the header
     * margin from the current layout mode.
     */
    override fun onPageShown() {
        super.onPageShown()
        setItemOffsetY(0)
        itemAdapter.updateLayouts()
        updateHeader()
    }

    override fun handlePausePage(): Boolean {
        Logger.debug(logTag, "handlePausePage")
        // Resume starts playback again only when the video was not paused here.
        wasPlaying = !currentItemPaused
        pauseItemAt(_currentItemIndex)
        // If a drag was in progress, the list would be left between items; this snaps it back to
        // the current item.
        swipeHandler?.applyPendingAnimation()
        EventBus.getDefault().post(PausePageEvent())
        return true
    }

    override fun handleResumePage(): Boolean {
        Logger.debug(logTag, "handleResumePage")
        if (wasPlaying) {
            // Resumes without rewinding and with a volume fade-in.
            playCurrentVideo(false, true)
        }
        EventBus.getDefault().post(ResumePageEvent())
        return true
    }

    /**
     * Does nothing when the item is not among the visible children.
     */
    fun pauseItemAt(index: Int, userInitiated: Boolean = false, showOverlay: Boolean = false) {
        val holder = itemViewAt(index) ?: return
        holder.pauseMedia(userInitiated, showOverlay)
    }

    /**
     * Acts only when this page is on top and not busy. It pauses the item, starts animateOut and
     * posts PausePageEvent straight away, while PageClosedEvent and onPageDestroy run in the
     * callback given to animateOut. It returns true even when it does nothing.
     */
    override fun onBackButtonPressed(): Boolean {
        Logger.debug(logTag, "onBackButtonPressed: istop: ${isTop()}, busy: ${isBusy()}")
        if (isTop() && !isBusy()) {
            pauseItemAt(_currentItemIndex)
            animateOut({
                EventBus.getDefault().post(PageClosedEvent(currentItemIndex))
                onPageDestroy()
            }, abs(yOffset))
            EventBus.getDefault().post(PausePageEvent())
        }
        return true
    }

    override fun onStartPage() {
        super.onStartPage()
        // The Subscribe handlers above run only while the page is registered here.
        EventBus.getDefault().register(this)
    }

    override fun onStopPage() {
        super.onStopPage()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Both indices are set together so the next idle scroll does not switch back to the old
     * pending index. It then aligns the item and checks whether more should be fetched.
     */
    fun setCurrentIndex(index: Int) {
        _currentItemIndex = index
        _pendingIndex = index
        setItemOffsetY(0)
        loadMoreIfNeeded()
    }

    override fun pauseCurrentVideo(userInitiated: Boolean, showOverlay: Boolean) {
        pauseItemAt(_currentItemIndex, userInitiated, showOverlay)
    }

    override fun playCurrentVideo(rewindToStart: Boolean, fadeInVolume: Boolean) {
        playVideoAt(_currentItemIndex, rewindToStart, fadeInVolume)
    }

    /**
     * Consumes every fling so the list never pages by itself.
     */
    private inner class FlingListener : RecyclerView.OnFlingListener() {
        override fun onFling(velocityX: Int, velocityY: Int): Boolean {
            return true
        }
    }

    /**
     * Implements the paging gesture. A non-zero flingDeltaY means the list is held limit pixels
     * from the current item while a release waits for a neighbour's media, with a negative value
     * for the next item and a positive one for the previous. As MediaReadyListener it finishes
     * that wait. The views and ready flags for the neighbours live for one gesture and are reset
     * in resetDragState.
     */
    inner class SwipeHandler : View.OnTouchListener, BaseVideoItemView.MediaReadyListener {
        private var dragging = false
        private var atStart = false
        private var atEnd = false
        private var startYDrag = 0f
        private var flingDeltaY = 0f
        /**
         * Filled lazily by prefetchNeighbors from the adapter and cleared after each gesture.
         */
        private var nextVideo: BaseVideoItemView? = null
        private var previousVideo: BaseVideoItemView? = null
        /**
         * Latches true once the neighbour's media has been seen ready during the gesture, so a
         * later flicker does not undo it.
         */
        private var nextVideoReady = false
        private var previousVideoReady = false
        /**
         * Set by resolveTargetIndex when the release velocity runs against the drag direction.
         */
        private var flinging = false
        /**
         * Start time that continueFling uses to measure elapsed time.
         */
        private var flingStartTimeMs = 0L

        /**
         * Added to collapsedHeightValue to give limit: 64 + 80 = 144, times the display scale, for
         * example 288 px at a scale of 2.
         */
        private val expandedHeightValue = 64
        private val collapsedHeightValue = 80

        /**
         * Runs both the fling steps and the delayed smooth scroll;
         * removeCallbacksAndMessages(null) cancels both kinds.
         */
        private val handler = Handler(Looper.getMainLooper())

        // Drag distance at which a neighbouring item is previewed
        private val limit: Float = Global.getDisplayScale() * (expandedHeightValue + collapsedHeightValue)

        /**
         * The listener is removed first so it fires once. The sign of flingDeltaY picks the
         * direction: negative (an upward drag) goes to the next item, and positive goes to the
         * previous one.
         */
        override fun onMediaReady(view: BaseVideoItemView) {
            Logger.debug(logTag, "onMediaReady -- ${view.holder.label()}")
            view.mediaReadyListener = null
            val index = _currentItemIndex + if (flingDeltaY < 0) 1 else -1
            flingDeltaY = 0f
            animateToItemIndex(index)
        }

        fun onVideoError(link: String) {
            // A wait on a neighbour is dropped, and the list snaps back to the current item, only
            // when that neighbour exists in the adapter.
            if (flingDeltaY < 0 && getVideoItemAt(_currentItemIndex + 1) != null) {
                animateToItemIndex(_currentItemIndex)
                flingDeltaY = 0f
            } else if (flingDeltaY > 0 && getVideoItemAt(_currentItemIndex - 1) != null) {
                animateToItemIndex(_currentItemIndex)
                flingDeltaY = 0f
            }
        }

        /**
         * While the page is not on top or is busy, touches are consumed and ignored. MOVE and UP
         * return false so the list also scrolls with the finger, except during an end pull, while
         * DOWN, CANCEL and other actions return true.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (!isTop() || isBusy()) {
                return true
            }

            gestureDetector.onTouchEvent(event)

            var x = event.x
            var y = event.y

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    Logger.debug(logTag, "ACTION_DOWN $y -- draggedY: $flingDeltaY")
                    dragging = true
                    // If the list is still held at ±limit by a waiting release, the start point is
                    // shifted so dy continues from that offset. For example, with flingDeltaY
                    // below 0, the finger at 500 and a limit of 288, startYDrag is 788 and dy
                    // starts at -288.
                    startYDrag = if (flingDeltaY != 0f) {
                        if (flingDeltaY < 0) y + limit else y - limit
                    } else {
                        y
                    }
                    Logger.debug(logTag, "processDelayedCallbacks - action down")
                    // A new touch rebinds the items and fetches the neighbours. Clearing their
                    // listeners cancels any wait left from the previous release.
                    itemAdapter.rebindAll()
                    prefetchNeighbors()
                    previousVideo?.mediaReadyListener = null
                    nextVideo?.mediaReadyListener = null
                }

                MotionEvent.ACTION_MOVE -> {
                    // The velocity tracker gets a copy of the event, which is recycled right after
                    // it is added.
                    val relativeEvent = MotionEvent.obtain(
                        event.downTime,
                        event.eventTime,
                        event.action,
                        x,
                        y,
                        event.metaState
                    )
                    velocityTracker.addMovement(relativeEvent)
                    relativeEvent.recycle()

                    var dy: Float
                    if (dragging) {
                        dy = y - startYDrag
                    } else {
                        Logger.error(logTag, "ACTION_MOVE without ACTION_DOWN")
                        startYDrag = y
                        dragging = true
                        if (flingDeltaY != 0f) {
                            y = if (flingDeltaY < 0) y + limit else y - limit
                        }
                        startYDrag = y
                        dy = 0f
                    }

                    // End checks cover only the first and last items. Dragging down on the first
                    // or up on the last moves the whole page by a fifth of the drag, for example
                    // 60 px for a 300 px pull, and returns true so the list itself stays put.
                    if (_currentItemIndex == 0) {
                        atStart = dy > 0
                    } else if (_currentItemIndex == itemAdapter.getDataCount() - 1) {
                        atEnd = dy < 0
                    }

                    if (atStart) {
                        rootView.translationY = max(0f, dy / 5)
                        return true
                    } else if (atEnd) {
                        rootView.translationY = min(0f, dy / 5)
                        return true
                    }

                    prefetchNeighbors()
                    previousVideo?.mediaReadyListener = null
                    nextVideo?.mediaReadyListener = null

                    // Once a neighbour's media is ready and the drag passes limit in its
                    // direction, the rest of the way is flown automatically from ±limit. Because
                    // the ready flags latch just below, this starts at most once per gesture.
                    if (!nextVideoReady && nextVideo?.mediaReady == true && dy < -limit) {
                        Logger.debug(logTag, "******* nextVideoReady")
                        flingDeltaY = -limit
                        startFling(dy)
                    }

                    if (!previousVideoReady && previousVideo?.mediaReady == true && dy > limit) {
                        Logger.debug(logTag, "******* previousVideoReady")
                        flingDeltaY = limit
                        startFling(dy)
                    }

                    nextVideoReady = nextVideoReady || nextVideo?.mediaReady == true
                    previousVideoReady = previousVideoReady || previousVideo?.mediaReady == true

                    // A neighbour that is not ready holds the list at limit pixels with a spinner,
                    // so dragging further reveals no more of it.
                    if (!nextVideoReady && dy <= -limit) {
                        nextVideo?.showTopSpinner()
                        layoutManager.scrollToPositionWithOffset(_currentItemIndex, -limit.toInt())
                    } else if (!previousVideoReady && dy >= limit) {
                        previousVideo?.showBottomSpinner()
                        Logger.debug(logTag, "dy/limit: $dy/$limit")
                        layoutManager.scrollToPositionWithOffset(_currentItemIndex, limit.toInt())
                    }

                    return false
                }

                MotionEvent.ACTION_UP -> {
                    var dy: Float
                    if (dragging) {
                        dy = y - startYDrag
                    } else {
                        Logger.error(logTag, "ACTION_UP without ACTION_DOWN")
                        startYDrag = y
                        dragging = true
                        dy = 0f
                    }

                    nextVideoReady = nextVideoReady || nextVideo?.mediaReady == true
                    previousVideoReady = previousVideoReady || previousVideo?.mediaReady == true
                    // Any earlier wait ends with this release; the branches below may start a new
                    // one.
                    flingDeltaY = 0f

                    // A unit of 1 gives pixels per millisecond, the scale on which
                    // resolveTargetIndex treats less than 3 as no velocity.
                    velocityTracker.computeCurrentVelocity(1)
                    val velocityY = velocityTracker.getYVelocity(0)
                    val targetIndex = resolveTargetIndex(velocityY, dy)

                    dragging = false
                    // With the first item pulled down, no item change is made; the end pull is
                    // handled below.
                    if (!atStart) {
                        // A different target scrolls there, and a release against its own drag
                        // snaps back. A long enough drag toward a neighbour that is not ready
                        // holds the list at ±limit with a spinner and waits for onMediaReady,
                        // keeping dy in flingDeltaY. When offline, or after a short drag, the list
                        // snaps back.
                        if (targetIndex != _currentItemIndex) {
                            animateToItemIndex(targetIndex)
                            itemAdapter.postPositionChanged(targetIndex)
                        } else if (flinging) {
                            animateToItemIndex(_currentItemIndex)
                        } else if (abs(dy) >= swipeThreshold) {
                            if (Global.isNetworkAvailable()) {
                                if (dy < 0) {
                                    nextVideo?.mediaReadyListener = this
                                    nextVideo?.showTopSpinner()
                                    layoutManager.scrollToPositionWithOffset(_currentItemIndex, -limit.toInt())
                                } else {
                                    previousVideo?.mediaReadyListener = this
                                    previousVideo?.showBottomSpinner()
                                    layoutManager.scrollToPositionWithOffset(_currentItemIndex, limit.toInt())
                                }
                                flingDeltaY = dy
                            } else {
                                animateToItemIndex(_currentItemIndex)
                            }
                        } else {
                            animateToItemIndex(_currentItemIndex)
                        }
                    }

                    // An end pull of at least twice the swipe threshold closes the page; a smaller
                    // one springs back over 60 ms.
                    if ((atEnd || atStart) && abs(dy) >= swipeThreshold * 2) {
                        onBackButtonPressed()
                    } else if (rootView.translationY != 0f) {
                        Logger.debug(logTag, "ty: ${rootView.translationY}")
                        rootView.animate().apply {
                            setInterpolator(AccelerateInterpolator())
                            duration = 60L
                            translationY(0f)
                            start()
                        }
                    }

                    // flingDeltaY and flinging are left as they are, so a wait started above
                    // outlives the gesture.
                    resetDragState()
                    return false
                }

                // A gesture taken over by a parent ends where it started: back to the current item.
                MotionEvent.ACTION_CANCEL -> {
                    // The page offset is reset at once, without the spring-back animation used on
                    // release.
                    dragging = false
                    flingDeltaY = 0f
                    rootView.translationY = 0f
                    animateToItemIndex(_currentItemIndex)
                    resetDragState()
                }
            }

            return true
        }

        private fun startFling(dy: Float) {
            // For example, a window height of 40 gives a speed of 100 px per second, with its
            // sign taken from the drag direction.
            val speed = Global.getWindowHeight() / 0.4f
            var targetVelocity = speed
            if (dy < 0) {
                targetVelocity = -speed
            }
            flingStartTimeMs = System.currentTimeMillis()
            // Pending steps and delayed scrolls are cancelled so only one fling runs.
            handler.removeCallbacksAndMessages(null)
            continueFling(targetVelocity, dy)
        }

        /**
         * Clamps the index to 0..dataCount-1, so 12 with 10 items becomes 9. Moving to another
         * item pauses the current one and defers the index change to scroll idle. The smooth
         * scroll is posted 16 ms later, after cancelling any pending fling step or scroll.
         */
        private fun animateToItemIndex(itemIndex: Int) {
            Logger.debug(logTag, "animateToItemIndex: $itemIndex")
            // With no attached children there is nothing to scroll, and the index is not changed.
            if (recyclerView.childCount == 0) {
                return
            }
            val upperBound = itemAdapter.getDataCount() - 1
            val targetIndex = max(0, min(itemIndex, upperBound))
            if (targetIndex != _currentItemIndex) {
                pauseItemAt(_currentItemIndex, false, false)
                _pendingIndex = targetIndex
                _delayedCallbacks = true
                Logger.debug(logTag, "currentItemIndex: $_currentItemIndex")
                refreshItemAt(targetIndex)
            }

            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ layoutManager.smoothScrollToPosition(recyclerView, RecyclerView.State(), targetIndex) }, 16L)
        }

        /**
         * flingDeltaY and flinging are not reset here.
         */
        private fun resetDragState() {
            atStart = false
            atEnd = false
            velocityTracker.clear()
            nextVideo = null
            previousVideo = null
            nextVideoReady = false
            previousVideoReady = false
        }

        /**
         * When the speed is below 3 px/ms, or the velocity runs with the drag, the distance
         * decides. A velocity against the drag keeps the current index and sets flinging, so the
         * release snaps back. For example, dy -400 with velocity 5 keeps the index.
         */
        private fun resolveTargetIndex(velocity: Float, dy: Float): Int {
            val targetIndex: Int
            flinging = false
            if (abs(velocity) < 3) {
                targetIndex = computeIndexFromDistance(dy)
            } else if (dy > 0 && velocity > 0 || dy < 0 && velocity < 0) {
                targetIndex = computeIndexFromDistance(dy)
            } else {
                targetIndex = _currentItemIndex
                flinging = true
            }
            return targetIndex
        }

        private fun getVideoItemAt(index: Int): BaseVideoItemView? {
            return itemAdapter.getItemViewAt(index) as BaseVideoItemView?
        }

        /**
         * Past the swipe threshold, the index moves one step in the drag's direction only if that
         * neighbour's media was seen ready. A negative dy means an upward drag and the next item.
         * For example, with a threshold of 200, dy -250 and the next item ready, the result is
         * index + 1.
         */
        private fun computeIndexFromDistance(dy: Float): Int {
            var targetIndex = _currentItemIndex
            if (abs(dy) >= swipeThreshold) {
                if (dy < 0) {
                    if (nextVideoReady) {
                        targetIndex++
                    }
                } else if (dy > 0 && previousVideoReady) {
                    targetIndex--
                }
            }
            return targetIndex
        }

        /**
         * Looks the neighbours up through the adapter rather than the visible children, and keeps
         * a view already found during the gesture.
         */
        private fun prefetchNeighbors() {
            if (nextVideo == null) {
                nextVideo = getVideoItemAt(_currentItemIndex + 1)
            }
            if (previousVideo == null) {
                previousVideo = getVideoItemAt(_currentItemIndex - 1)
            }
        }

        /**
         * Each step computes the offset from the total elapsed time, not from per-step deltas, so
         * skipped frames do not slow the fling. At 100 px/s after 200 ms the offset is flingDeltaY
         * + 20. Steps repeat every 16 ms until |flingDeltaY + step| reaches |range|, the dy at the
         * start.
         */
        private fun continueFling(velocityPx: Float, range: Float) {
            val elapsedMs = System.currentTimeMillis() - flingStartTimeMs
            val stepPx = velocityPx * (elapsedMs * 0.001f)
            val targetOffsetY = flingDeltaY.toInt() + stepPx.toInt()
            layoutManager.scrollToPositionWithOffset(_currentItemIndex, targetOffsetY)
            val absFlingDeltaY = abs(flingDeltaY + stepPx)
            val absFlingLimit = abs(range)
            if (absFlingDeltaY < absFlingLimit) {
                handler.postDelayed({ continueFling(velocityPx, range) }, 16L)
            }
        }

        /**
         * Called when the page pauses; a drag in progress is ended by snapping back to the current
         * item.
         */
        fun applyPendingAnimation() {
            if (dragging) {
                animateToItemIndex(_currentItemIndex)
            }
        }
    }
}
