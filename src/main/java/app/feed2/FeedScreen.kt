package app.feed2

import android.app.Activity
import android.net.Uri
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.FeedDataAvailableEvent
import app.feed.FeedDataFailedEvent
import app.feed.ItemData
import app.feed.MuteStateEvent
import app.feed.PlayPauseTouchArea
import app.feed.TickEvent
import app.hl.utils.BatchUpload
import app.hl.utils.ClickThroughHintController
import app.hl.utils.FeedAnalytics
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.ImageCache
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import app.hl.utils.VideoCacheManager
import app.hl.utils.WebUtils
import com.airbnb.lottie.LottieAnimationView
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.ItemAdapter
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.VideoLayoutManager
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView
import com.samsung.android.interactivelockscreen.views.ItemView
import org.greenrobot.eventbus.EventBus
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

/**
 * The main feed page ("HighlightsMainPage"), the bottom page of the lock screen's page stack: an
 * endless vertical list of the feed's items, one item a screen. The feed comes from the backend,
 * is saved to feed_data.json and shown from it at the next start.
 */
class FeedScreen(pageStack: PageStack, private val activity: Activity, private val recyclerView: RecyclerView) :
    BasePage(pageStack, "HighlightsMainPage"), BaseVideoItemView.MediaReadyListener {
    private val logTag = "NCD.HL.FeedScreen"

    // The list's margins when the feed opens; MarginAnimation shrinks them to 0.
    var topOffset = 0
    var bottomOffset = 0
    var startOffset = 0
    var endOffset = 0

    val itemAdapter = ItemAdapter(activity, "HighlightsMainPage", true)
    private val layoutManager = VideoLayoutManager(activity)
    private var currentIndex = 0
    private var tickTimer: Timer? = null
    private val swipeThreshold = activity.resources.getDimension(R.dimen.video_item_height_drag_trigger)
    private val likeAnimation = activity.findViewById<LottieAnimationView>(R.id.feed_like_animation)
    private val hints = HashMap<View, ClickThroughHintController>()

    // A single tap plays or pauses the current item, a double tap likes it (with the like
    // animation), a swipe to the left opens its call to action ("Swipe to open").
    private val gestureDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val item = itemAdapter.getItemViewAt(currentIndex)
            if (item != null && PlayPauseTouchArea.contains(e.x.toInt(), e.y.toInt())) {
                if (item.isPaused()) item.startMedia(false, Global.isVideoEnabled()) else item.pauseMedia(true, true)
            }
            return false
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (PlayPauseTouchArea.contains(e.x.toInt(), e.y.toInt())) {
                itemAdapter.getItemViewAt(currentIndex)?.likeVideo("double-tap")
                NcdHlUtils.positionLikeAnimation(e, likeAnimation)
            }
            return false
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (-velocityX > Math.abs(velocityY)) openCallToAction()
            return false
        }
    })

    fun start() {
        pageStack.push(this)
        EventBus.getDefault().register(this)
        layoutManager.setExtraSpace(activity.resources.displayMetrics.widthPixels)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = itemAdapter
        itemAdapter.showAll = true
        itemAdapter.attachRecyclerView(recyclerView)
        recyclerView.onFlingListener = CanSwapFilter()
        recyclerView.setOnTouchListener { _, e ->
            gestureDetector.onTouchEvent(e)
            // A consumed fling leaves the list dragging, so the release snaps it.
            if (e.action == MotionEvent.ACTION_UP) recyclerView.post { if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) snapToItem() }
            false
        }
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                hints.getOrPut(view) { ClickThroughHintController(activity, view as BaseVideoItemView) }.register()
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                hints[view]?.unregister()
            }
        })
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                // Binds and attaches queued while the list moved are handled once it rests.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { PlayPauseTouchArea.onScrollIdle(); itemAdapter.rebindAll(); snapToItem() }
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) PlayPauseTouchArea.onScrollFling()
            }
        })
        val params = recyclerView.layoutParams as ConstraintLayout.LayoutParams
        topOffset = params.topMargin
        bottomOffset = params.bottomMargin
        startOffset = params.marginStart
        endOffset = params.marginEnd
        recyclerView.startAnimation(MarginAnimation(recyclerView, this).apply { duration = 300 })
        ImageCache.init()
        VideoCacheManager.init()
        NcdHlUtils.readFeedData()?.let { showFeed(it) }
        HomeScreenUpdater.instance.requestDataFeed("L0L1")
        tickTimer = Timer().apply { schedule(PostEventTask(), 1000, 1000) }
    }

    // Fling is consumed (CanSwapFilter): when a drag comes to rest the list moves on by one item
    // if the current one was dragged at least video_item_height_drag_trigger, else back to it,
    // and that item becomes current.
    private fun snapToItem() {
        val position = layoutManager.findFirstVisibleItemPosition()
        val view = layoutManager.findViewByPosition(position) ?: return
        if (view.top != 0) {
            val dy = if (position == currentIndex) view.top else view.bottom
            recyclerView.smoothScrollToPosition(currentIndex + if (dy <= -swipeThreshold) 1 else if (dy >= swipeThreshold) -1 else 0)
            return
        }
        selectItem(position)
    }

    private fun selectItem(position: Int) {
        val count = itemAdapter.getDataCount()
        if (count == 0) return
        if (position != currentIndex) itemAdapter.getItemViewAt(currentIndex)?.pauseMedia(false, false)
        currentIndex = position
        itemAdapter.postPositionChanged(position)
        val item = itemAdapter.getItemViewAt(position)
        item?.startMedia(false, Global.isVideoEnabled())
        // An item whose media is not ready yet (still caching) plays once it is.
        if (item is BaseVideoItemView && !item.mediaReady) item.mediaReadyListener = this
        val uuid = ItemData(itemAdapter.items!![position % count] as JSONObject).getUuid()
        if (!ids.contains(uuid)) {
            ids.add(uuid)
            Global.getPreferences(activity).edit().putString("PreviousFeedIds", ids.joinToString(",")).apply()
        }
    }

    private fun showFeed(data: String): Boolean {
        val items = try {
            JSONObject(data).getJSONObject("data").getJSONArray("items")
        } catch (e: Exception) {
            Logger.error(logTag, "Feed data could not be read: ${e.message}")
            return false
        }
        VideoCacheManager.startCaching(items)
        ImageCache.start(items)
        if (items.length() == 0) return false
        itemAdapter.items = items
        itemAdapter.resetDeferredFlags()
        itemAdapter.notifyDataSetChanged()
        layoutManager.scrollToPositionWithOffset(0, 0)
        recyclerView.post { selectItem(0) }
        return true
    }

    override fun onMediaReady(mediaView: BaseVideoItemView) {
        mediaView.mediaReadyListener = null
        if (mediaView.index == currentIndex) mediaView.startMedia(false, Global.isVideoEnabled())
    }

    // Sound is allowed now (open muted is off, or the user unmuted): the current item fades it in.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MuteStateEvent) {
        if (isTop()) itemAdapter.getItemViewAt(currentIndex)?.unmuteAudio()
    }

    // A url item opens its link in a custom tab; sponsored app and game items open through their
    // action button.
    private fun openCallToAction() {
        val view = itemAdapter.getItemViewAt(currentIndex) ?: return
        if (view.findViewById<View>(R.id.action_button)?.performClick() == true) return
        val item = view.holder.itemData
        WebUtils.INSTANCE.openCustomTab(Uri.parse(item.getCtaUrl() ?: return), null, activity)
        FeedAnalytics.INSTANCE.logUrlLaunched(item, currentIndex)
        BatchUpload.INSTANCE.trackContentUrlClick(item)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FeedDataAvailableEvent) {
        Logger.info(logTag, "Feed data available: ${event.data.length} characters")
        if (showFeed(event.data)) NcdHlUtils.saveFeedData(event.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FeedDataFailedEvent) {
        Logger.warn(logTag, "Feed request failed: ${event.message}")
        if (itemAdapter.getDataCount() == 0) {
            Toast.makeText(activity, event.message, Toast.LENGTH_LONG).show()
        }
        // Asked again; HomeScreenUpdater spaces the attempts out with its back-off.
        HomeScreenUpdater.instance.requestDataFeed("L0L1")
    }

    override fun handlePause(): Boolean {
        itemAdapter.onPause()
        itemAdapter.releaseAllMedia(false)
        return true
    }

    override fun handleResume(): Boolean {
        itemAdapter.rebindAll()
        // The pause released the players: each attached item is bound and prepared again as at an attach, the current one as the first.
        for (i in 0 until recyclerView.childCount) (recyclerView.getChildAt(i) as ItemView).apply { bindView(); onVisibilityChanged(index == currentIndex) }
        if (itemAdapter.getDataCount() > 0) selectItem(currentIndex)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        tickTimer?.cancel()
        hints.values.forEach { it.unregister() }
        EventBus.getDefault().unregister(this)
        itemAdapter.shutDown()
    }

    // Consumes every fling so the list never fling-scrolls.
    class CanSwapFilter : RecyclerView.OnFlingListener() {
        override fun onFling(velocityX: Int, velocityY: Int): Boolean {
            return true
        }
    }

    // Captures the generic type ArrayList<String>.
    class StringListType : TypeToken<ArrayList<String>>()

    /**
     * Same captured type as StringListType.
     */
    class StringListTypeAlt : TypeToken<ArrayList<String>>()

    /**
     * Each run posts a TickEvent on the event bus, for a Timer to schedule.
     */
    class PostEventTask : TimerTask() {
        override fun run() {
            EventBus.getDefault().post(TickEvent())
        }
    }

    class MarginAnimation(private val view: RecyclerView, private val feed: FeedScreen) : Animation() {
        override fun applyTransformation(interpolationTime: Float, t: Transformation) {
            val params = view.layoutParams as ConstraintLayout.LayoutParams
            // Each margin shrinks linearly from its start value to 0 as interpolationTime goes 0
            // to 1, e.g. topOffset 200 at 0.25 gives 150; max(0, …) keeps negative start values at
            // 0.
            val topMargin = (feed.topOffset - feed.topOffset * interpolationTime).toInt()
            params.topMargin = Math.max(0, topMargin)
            val bottomMargin = (feed.bottomOffset - feed.bottomOffset * interpolationTime).toInt()
            params.bottomMargin = Math.max(0, bottomMargin)
            val marginStart = (feed.startOffset - feed.startOffset * interpolationTime).toInt()
            params.setMarginStart(Math.max(0, marginStart))
            val marginEnd = (feed.endOffset - feed.endOffset * interpolationTime).toInt()
            params.setMarginEnd(Math.max(0, marginEnd))
            view.layoutParams = params
        }
    }

    companion object {
        // The feed is the general one unless a publisher is set; then it is that publisher's.
        var publisherUuid = ""
        var publisherName = ""

        // The ids of the items shown, sent with the next request so the server leaves them out.
        val ids = ArrayList<String>()

        fun hasPublisher(): Boolean = publisherUuid.isNotEmpty()

        val currentTab: String
            get() = if (hasPublisher()) publisherName else "main"
    }
}
