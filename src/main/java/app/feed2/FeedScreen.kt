package app.feed2

import android.app.Activity
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.FeedDataAvailableEvent
import app.feed.FeedDataFailedEvent
import app.feed.ItemData
import app.feed.TickEvent
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.ItemAdapter
import com.samsung.android.interactivelockscreen.VideoLayoutManager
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
    BasePage(pageStack, "HighlightsMainPage") {
    private val logTag = "NCD.HL.FeedScreen"

    // The list's margins when the feed opens; MarginAnimation shrinks them to 0.
    var topOffset = 0
    var itemCount = 0
    var lastVisiblePos = 0
    var scrollOffset = 0

    val itemAdapter = ItemAdapter(activity, "HighlightsMainPage", true)
    private val layoutManager = VideoLayoutManager(activity)
    private var currentIndex = 0
    private var tickTimer: Timer? = null

    fun start() {
        pageStack.push(this)
        EventBus.getDefault().register(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = itemAdapter
        itemAdapter.showAll = true
        itemAdapter.attachRecyclerView(recyclerView)
        recyclerView.onFlingListener = CanSwapFilter()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) snapToItem()
            }
        })
        val params = recyclerView.layoutParams as ConstraintLayout.LayoutParams
        topOffset = params.topMargin
        itemCount = params.bottomMargin
        lastVisiblePos = params.marginStart
        scrollOffset = params.marginEnd
        recyclerView.startAnimation(MarginAnimation(recyclerView, this).apply { duration = 300 })
        NcdHlUtils.readFeedData()?.let { showFeed(it) }
        HomeScreenUpdater.instance.requestDataFeed("L0L1")
        tickTimer = Timer().apply { schedule(PostEventTask(), 1000, 1000) }
    }

    // Fling is consumed (CanSwapFilter): when a drag comes to rest the list moves on to the item
    // that covers most of the screen, and that item becomes current.
    private fun snapToItem() {
        val position = layoutManager.findFirstVisibleItemPosition()
        val view = layoutManager.findViewByPosition(position) ?: return
        if (view.top != 0) {
            recyclerView.smoothScrollToPosition(if (-view.top > view.height / 2) position + 1 else position)
            return
        }
        selectItem(position)
    }

    private fun selectItem(position: Int) {
        val count = itemAdapter.getDataCount()
        if (count == 0) return
        currentIndex = position
        itemAdapter.postPositionChanged(position)
        itemAdapter.getItemViewAt(position)?.onScrollStateChanged(false, Global.isVideoEnabled())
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
        if (items.length() == 0) return false
        itemAdapter.items = items
        itemAdapter.notifyDataSetChanged()
        layoutManager.scrollToPositionWithOffset(0, 0)
        recyclerView.post { selectItem(0) }
        return true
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
        if (itemAdapter.getDataCount() > 0) selectItem(currentIndex)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        tickTimer?.cancel()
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
            val bottomMargin = (feed.itemCount - feed.itemCount * interpolationTime).toInt()
            params.bottomMargin = Math.max(0, bottomMargin)
            val marginStart = (feed.lastVisiblePos - feed.lastVisiblePos * interpolationTime).toInt()
            params.setMarginStart(Math.max(0, marginStart))
            val marginEnd = (feed.scrollOffset - feed.scrollOffset * interpolationTime).toInt()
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
