/*
 * Feeds a RecyclerView from a JSON array of items, choosing one of three item view classes per
 * entry and passing bind, attach, detach, recycle, network and media calls to the ItemView inside
 * each holder. The caller hands over the list with attachRecyclerView, which also inflates one
 * basic video view for the next basic create to reuse. Binds, attaches and detaches are handled at
 * once until their process step has run. After that they are queued until rebindAll drains them
 * again, and onPause or resetDeferredFlags returns them to immediate handling. The adapter
 * registers itself with the default EventBus when constructed and unregisters only in shutDown.
 */
package com.samsung.android.interactivelockscreen

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.feed.CurrentIndexEvent
import app.feed.ItemData
import app.feed.NetworkAvailableEvent
import app.feed.NetworkConnectionLostEvent
import app.hl.utils.Logger
import com.samsung.android.interactivelockscreen.views.BasicVideoItemView
import com.samsung.android.interactivelockscreen.views.GameVideoItemView
import com.samsung.android.interactivelockscreen.views.ItemView
import com.samsung.android.interactivelockscreen.views.SponsoredVideoItemView
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * owner is copied into every inflated item view and into each posted CurrentIndexEvent.
 * _eventBusEnabled only controls the first-attach post, since registration happens either way.
 */
class ItemAdapter(context: Context?, val owner: String, _eventBusEnabled: Boolean = false)
    : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {

    /**
     * The feed entries, each read as a JSONObject; null makes getItemCount and getDataCount return
     * 0.
     */
    var items: JSONArray? = null
    /**
     * Set only by attachRecyclerView. Until then the network handlers, updateLayouts and
     * releaseAllMedia do nothing, and getItemViewAt returns null.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * A basic video view inflated ahead of time; the flag tells onCreateViewHolder it is unused
     * and may be handed out once.
     */
    private lateinit var basicVideoItemView: BasicVideoItemView
    private var basicVideoItemPrepared = false

    /**
     * Same hand-out-once pairing as the basic view, for the sponsored and game layouts.
     */
    private lateinit var sponsoredVideoItemView: SponsoredVideoItemView
    private var sponsoredVideoItemPrepared = false

    private lateinit var gameVideoItemView: GameVideoItemView
    private var gameVideoItemPrepared = false

    /**
     * When true, the matching callback queues its holder instead of handling it. Each flag becomes
     * true once its process step has drained its queue, and resetDeferredFlags clears all three.
     */
    private var bindingsDeferred = false
    private var attachesDeferred = false
    private var detachesDeferred = false

    private val lifecycleScope: LifecycleCoroutineScope

    private val eventBusEnabled: Boolean = _eventBusEnabled

    /**
     * When true, getItemCount reports Int.MAX_VALUE and positions wrap around the data with
     * position % count, giving an endless list.
     */
    var showAll = false

    /**
     * False until the first holder attaches after construction or onPause. That attach gets
     * onVisibilityChanged(true) and, with the bus enabled, posts a HolderWrapper.
     */
    private var firstAttachDone = false

    private var context: Context?

    private val logTag = "NCD.HL.ItemAdapter"

    /**
     * Queues filled while the matching flag is set; each keeps holders in arrival order and is
     * emptied by its process step.
     */
    private val justBoundHolders = ArrayList<ViewHolder>()
    private val delayedAttachedViews = ArrayList<ViewHolder>()
    private val delayedDetachedViews = ArrayList<ViewHolder>()

    /**
     * Only the ordinal reaches RecyclerView, as the view type returned by getItemViewType and
     * matched in onCreateViewHolder.
     */
    private enum class ViewType {
        BASIC_VIDEO,
        SPONSORED_VIDEO,
        GAME_VIDEO,
    }

    /**
     * itemData and itemCtaText are set in onBindViewHolder; reading either before the first bind
     * throws UninitializedPropertyAccessException.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        lateinit var itemData: ItemData
        lateinit var itemCtaText: String

        /**
         * Every view made in onCreateViewHolder is one of the ItemView subclasses, so this cast
         * holds for holders created here.
         */
        fun getItemView(): ItemView {
            return itemView as ItemView
        }

        // The bound item under the names the item views, video controls and Java callers use.
        val videoItem get() = itemData
        val feedItem get() = itemData
        fun getItem() = itemData

        // One line describing the holder for the logs.
        fun describe() = "index: ${getItemView().index} -- $itemCtaText"
        fun label() = describe()
        fun toDebugString() = describe()
    }

    /**
     * The context must be an AppCompatActivity, because its lifecycleScope runs the recycle step;
     * a null or other context throws here. Registration is skipped if this instance is already on
     * the bus.
     */
    init {
        this.context = context
        this.lifecycleScope = (context as AppCompatActivity).lifecycleScope
        Logger.d("NCD.HL.ItemAdapter", "init ($owner)")
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }else {
            Logger.w(logTag, "$logTag already registered with EventBus")
        }

    }

    /**
     * Tells each child currently in the list that the network is back; holders sitting in the
     * recycled pool are not reached. Runs on the main thread, where view calls belong.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkAvailableEvent) {
        Logger.d(logTag, "onMessageEvent: NetworkConnectionAvailable")
        val recyclerView = recyclerView ?: return

        for (i in 0..recyclerView.childCount-1) {
            val it = recyclerView.getChildAt(i)
            (recyclerView.getChildViewHolder(it).itemView as ItemView).onNetworkAvailable()
        }
    }

    /**
     * Same walk over the attached children as the available event, calling onNetworkLost instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkConnectionLostEvent) {
        Logger.d(logTag, "onMessageEvent: NetworkConnectionLost")
        val recyclerView = recyclerView ?: return

        for (i in 0..recyclerView.childCount-1) {
            val it = recyclerView.getChildAt(i)
            (recyclerView.getChildViewHolder(it).itemView as ItemView).onNetworkLost()
        }
    }

    private fun getVisibleItemCount() : Int {
        return recyclerView?.childCount ?: 0
    }

    /**
     * Runs the view's actual data binding and logs how long it took in milliseconds.
     */
    private fun bindHolder(holder: ViewHolder, position : Int) {
        val bindStart = System.currentTimeMillis()
        holder.getItemView().bindView()
        val bindEnd = System.currentTimeMillis()
        Logger.d(logTag, "handleBindViewHolder -- index: $position -- ${bindEnd-bindStart}ms")
    }

    /**
     * The value passed to onVisibilityChanged is true only for the first attach since construction
     * or onPause. updateLayout follows on every attach.
     */
    private fun onHolderAttached(holder: ViewHolder) {
        Logger.d(logTag, "onViewAttachedToWindow -- index: ${holder.getItemView().index} -- ${holder.itemCtaText}")
        holder.getItemView().onVisibilityChanged(!firstAttachDone)
        holder.getItemView().updateLayout()

        if(!firstAttachDone && eventBusEnabled) {
            EventBus.getDefault().post(HolderWrapper(holder))
        }

        firstAttachDone = true
    }

    /**
     * Detach only clears the image; releaseMedia is called by releaseAllMedia instead.
     */
    private fun onHolderDetached(holder: ViewHolder) {
        Logger.d(logTag, "onViewDetachedFromWindow -- ${holder.getItemView().index} -- ${holder.itemCtaText}")
        val startTime = System.currentTimeMillis()
        holder.getItemView().clearImage()

        val endTime = System.currentTimeMillis()
        Logger.d(logTag, "onViewDetachedFromWindow: releaseMedia: ${endTime - startTime}ms")
    }

    private fun onHolderRecycled(holder: ViewHolder) {
    }

    /**
     * Replays queued attaches in arrival order, then sets attachesDeferred so later attaches queue
     * until the next drain or reset.
     */
    private fun processDelayedAttaches() {
        Logger.d(logTag, "processDelayedAttachedViews: ${delayedAttachedViews.size}")

        for (holder in delayedAttachedViews) {
            onHolderAttached(holder)
        }
        delayedAttachedViews.clear()

        attachesDeferred = true
    }

    /**
     * Binds each queued holder with the index its view got at bind time; a holder bound twice
     * while queued is bound twice here, both times with its latest data.
     */
    private fun processJustBoundHolders() {
        Logger.d(logTag, "processjustBoundedHolders: ${justBoundHolders.size}")

        for (holder in justBoundHolders) {
            bindHolder(holder, holder.getItemView().index)
        }
        justBoundHolders.clear()

        bindingsDeferred = true
    }

    private fun processDelayedDetaches() {
        Logger.d(logTag, "processDelayedDetachedViews: ${delayedDetachedViews.size}")

        for (holder in delayedDetachedViews) {
            onHolderDetached(holder)
        }
        delayedDetachedViews.clear()

        detachesDeferred = true
    }

    /**
     * Returns the three callbacks to immediate handling; anything already queued stays queued
     * until the next process step.
     */
    fun resetDeferredFlags() {
        bindingsDeferred = false
        attachesDeferred = false
        detachesDeferred = false
    }

    /**
     * Stores the list and, if no prepared basic view is waiting, inflates one tagged with owner.
     * Once onCreateViewHolder has taken that view, the next call prepares a fresh one, which
     * rebindAll relies on.
     */
    fun attachRecyclerView(recyclerView : RecyclerView) {
        this.recyclerView = recyclerView

        val startTime = System.currentTimeMillis()

        // Pre-inflate one basic video item so the first holder can reuse it
        if (!basicVideoItemPrepared) {
            basicVideoItemView =
                LayoutInflater.from(context).inflate(R.layout.item_video, recyclerView, false) as BasicVideoItemView
            basicVideoItemView.owner = owner
            basicVideoItemPrepared = true
            val endTime = System.currentTimeMillis()
            Logger.d(logTag, "Item view creation time: ${endTime - startTime}ms")
        }
    }

    /**
     * Null when no list is attached or no laid-out holder sits at that adapter position.
     */
    fun getItemViewAt(index : Int) : ItemView? {
        val holder = recyclerView?.findViewHolderForAdapterPosition(index)
        return (holder as ViewHolder?)?.getItemView()
    }

    fun getDataCount() : Int {
        val it = items ?: return 0
        return it.length()
    }

    /**
     * Drains queued binds first, then detaches, then attaches, so a holder is bound before its
     * attach handling runs. Afterwards all three flags are true and later callbacks queue. It ends
     * by preparing a new basic view if the last one was used.
     */
    fun rebindAll() {
        processJustBoundHolders()
        processDelayedDetaches()
        processDelayedAttaches()

        val rv = recyclerView
        if (rv != null) {
            attachRecyclerView(rv)
        }
    }

    /**
     * Callbacks go back to immediate handling, and the next attach counts as the first again.
     */
    fun onPause() {
        resetDeferredFlags()
        this.firstAttachDone = false
    }

    fun updateLayouts() {
        val rv = recyclerView ?: return
        for (i in 0..rv.childCount-1) {
            val it = rv.getChildAt(i)
            (rv.getChildViewHolder(it).itemView as ItemView).updateLayout()
        }
    }

    /**
     * Wraps each entry in a new ItemData and stops at the first uuid match. With no items the
     * range 0..-1 is empty, so items!! is never reached.
     */
    @Throws(JSONException::class)
    fun setItemLiked(id: String) {
        val count = getDataCount()
        for(i in 0..count-1) {
            val thisItemData = ItemData(items!![i] as JSONObject)
            if (thisItemData.getUuid() == id) {
                thisItemData.setLikeStatus(true)
                break
            }
        }
    }

    /**
     * Mirror of setItemLiked with false; later entries sharing the uuid are left unchanged.
     */
    @Throws(JSONException::class)
    fun clearItemLiked(id: String) {
        for(i in 0..getDataCount()-1) {
            val thisItemData = ItemData(items!![i] as JSONObject)
            if (thisItemData.getUuid() == id) {
                thisItemData.setLikeStatus(false)
                break
            }
        }
    }

    /**
     * Releases media of the attached children, drops the context and leaves the bus, so no further
     * network events arrive.
     */
    fun shutDown() {
        Logger.d(logTag, "shutDown ($owner)")
        releaseAllMedia(true)
        context = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * Posts the position together with owner, so subscribers can tell which adapter it came from.
     */
    fun postPositionChanged(pos : Int) {
        EventBus.getDefault().post(CurrentIndexEvent(pos, owner))
    }

    /**
     * Looks up the entry by position % count, stores its data on the holder and the position on
     * the view, and finds view references once per view. With 4 items and showAll, position 9
     * binds entry 1. The bind itself runs now or is queued while bindingsDeferred is set.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val count = getDataCount()

        val thisItem = items!![position % count] as JSONObject
        val thisItemData = ItemData(thisItem)
        holder.itemData = thisItemData
        // A null CTA text becomes "Unavailable", so the logs and describe always have text.
        holder.itemCtaText = thisItemData.getCtaText() ?: "Unavailable"

        val itemView = holder.getItemView()

        itemView.holder = holder
        itemView.index = position

        Logger.d(logTag, "onBindViewHolder -- ${holder.itemCtaText}")

        val startTime = System.currentTimeMillis()
        if (!itemView.doneFindViewReferences) {
            itemView.findViewReferences()
            itemView.doneFindViewReferences = true

            val endTime = System.currentTimeMillis()
            Logger.d(logTag, "onBindViewHolder -- findViewReferences: ${endTime - startTime}ms")
        }

        if (bindingsDeferred) {
            justBoundHolders.add(holder)
            Logger.d(
                logTag,
                "***Added holder.index: ${holder.getItemView().index} to justBoundedHolders size: ${justBoundHolders.size}"
            )
        } else {
            bindHolder(holder, position)
        }
    }

    override fun getItemCount(): Int {
        items ?: return 0
        return if (showAll) Int.MAX_VALUE else items!!.length()
    }

    /**
     * Picks the layout from the view type. A prepared view of that kind is returned once and its
     * flag cleared; otherwise a new one is inflated into parent without attaching and tagged with
     * owner. Any type other than sponsored or game takes the basic branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Logger.d(logTag, "onCreateViewHolder--viewType: $viewType")
        val startTime = System.currentTimeMillis()
        val itemView =
            if (viewType == ViewType.SPONSORED_VIDEO.ordinal) {
                if (!sponsoredVideoItemPrepared) {
                    Logger.d(logTag,"Creating sponsored item")
                    val ciView = LayoutInflater.from(context).inflate(
                        R.layout.item_video_sponsored,
                        parent,
                        false
                    )

                    val crView = ciView as SponsoredVideoItemView
                    crView.owner = owner
                    crView
                } else {
                    Logger.d(logTag, "Using pre-created sponsored item")
                    sponsoredVideoItemPrepared = false
                    sponsoredVideoItemView
                }
            } else if (viewType == ViewType.GAME_VIDEO.ordinal) {
                if (!gameVideoItemPrepared) {
                    Logger.d(logTag, "Creating game item")
                    val givView = LayoutInflater.from(context).inflate(
                        R.layout.item_game_video,
                        parent,
                        false
                    )

                    val civView = givView as GameVideoItemView
                    civView.owner = owner
                    civView
                } else {
                    Logger.d(logTag, "Using pre-created game item")
                    gameVideoItemPrepared = false
                    gameVideoItemView
                }
            } else if (!basicVideoItemPrepared) {
                Logger.d(logTag, "Creating basic video item")
                val cView = LayoutInflater.from(context).inflate(
                    R.layout.item_video,
                    parent,
                    false
                )

                val crView = cView as BasicVideoItemView
                crView.owner = owner
                crView
            } else {
                Logger.d(logTag, "Using pre-created basic video item")
                basicVideoItemPrepared = false
                basicVideoItemView
            }

        val endTime = System.currentTimeMillis()
        Logger.d(logTag, "onCreateViewHolder: ${endTime-startTime}ms")

        return ViewHolder(itemView)
    }

    /**
     * Attach handling runs now or is queued while attachesDeferred is set.
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        Logger.d(logTag, "onViewAttachedToWindow: ${holder.itemCtaText}")
        if (attachesDeferred) {
            delayedAttachedViews.add(holder)
        } else {
            onHolderAttached(holder)
        }
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        // onDeactivated runs right away even when the rest of the detach handling is queued.
        holder.getItemView().onDeactivated()
        if (detachesDeferred) {
            delayedDetachedViews.add(holder)
        } else {
            onHolderDetached(holder)
        }
    }

    /**
     * onDetachedFromList runs at once, while the recycle hook is launched on the activity's
     * lifecycleScope rather than run inline.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        (holder.itemView as ItemView).onDetachedFromList()
        lifecycleScope.launch { onHolderRecycled(holder) }
    }

    /**
     * Calls releaseMedia only on children currently laid out in the list; it does nothing before
     * attachRecyclerView.
     */
    fun releaseAllMedia(release : Boolean) {
        val rv = recyclerView ?: return

        val visibleCount = getVisibleItemCount()
        for(i in 0..visibleCount-1) {
            val it = rv.getChildAt(i)
            (rv.getChildViewHolder(it).itemView as ItemView).releaseMedia()
        }
        Logger.d(logTag, "Released $visibleCount media players ($owner)")
    }

    /**
     * Maps the entry's type string to a view type: sponsored_app gives SPONSORED_VIDEO and
     * instant_play_game gives GAME_VIDEO. Anything else, null included, gives BASIC_VIDEO.
     * Positions wrap with position % count, as in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val it = items ?: return ViewType.BASIC_VIDEO.ordinal
        val count = it.length()
        val thisItem = items!![position % count] as JSONObject
        val thisItemData = ItemData(thisItem)
        val itemType = thisItemData.getType()
        if (itemType == "sponsored_app") {
            return ViewType.SPONSORED_VIDEO.ordinal
        } else if (itemType == "instant_play_game") {
            return ViewType.GAME_VIDEO.ordinal
        } else {
            return ViewType.BASIC_VIDEO.ordinal
        }
    }
}
