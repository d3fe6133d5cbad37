package app.feed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.hl.utils.Logger
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.views.LikedEndItemView
import com.samsung.android.interactivelockscreen.views.LikedVideosItemView
import org.json.JSONArray

/**
 * The liked videos grid, laid out like ProfileThumbnailsAdapter without its header: one row per
 * group of `columns` videos, then one trailing end item whose spinner shows while the next page
 * loads. Every row holds up to `columns` entries of items.
 */
class ContentItems(
    private val context: Context,
    private val columns: Int,
    val items: JSONArray
) : RecyclerView.Adapter<ContentItems.Holder>() {
    private val tag = "NCD.HL.ContentItems"

    private val videosType = 1
    private val endType = 2

    /**
     * Once set, getItemCount reports zero so the list shows nothing, whatever items still holds.
     */
    private var cleared = false
    /**
     * Every created holder is kept here and never removed, so findRowHolder can search past and
     * present bindings.
     */
    private val holders = ArrayList<Holder>()

    override fun onBindViewHolder(holder: Holder, position: Int) {
        Logger.debug(tag, "onBindViewHolder: pos: $position")

        // Set on both branches, so findRowHolder also finds the end item's holder.
        holder.boundPosition = position
        if (position == itemCount-1) {
            holder.endView.holder = holder
            holder.endView.index = position
            holder.endView.initBusySpinner()
        } else {
            holder.items = ProfileVideosData(items, columns, position)
            // The !! holds: every position but the last has the videos type, and that type is
            // always inflated as a LikedVideosItemView.
            holder.videoItemView!!.holder = holder
            holder.videoItemView!!.index = position
            holder.videoItemView!!.bindVideos()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
        val view: View
        if (type == endType) {
            view = LayoutInflater.from(context).inflate(R.layout.item_view_liked_end, parent, false)
        } else {
            Logger.debug(tag, "creating Liked videos row")
            // The layout's root must be a LikedVideosItemView, or this cast throws
            // ClassCastException.
            val likedRowView = LayoutInflater.from(context).inflate(R.layout.item_view_liked_videos, parent, false) as LikedVideosItemView
            // The row is sized to the row count before it is ever bound.
            likedRowView.updateVisibleCount(columns)
            view = likedRowView
        }

        val holder = Holder(view)
        holders.add(holder)
        return holder
    }

    /**
     * columns must be positive; zero makes the division throw ArithmeticException.
     */
    override fun getItemCount(): Int {
        if (cleared) {
            return 0
        }

        // Ceiling division: 10 videos with 3 per row give 4 rows, so 5 items in all. An empty list
        // still yields the end item.
        return (items.length()+columns-1)/columns + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Using >= rather than == also gives the end type to any position past the last.
        return if (position >= itemCount-1) endType else videosType
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Only set when a video row is bound; reading it on an end holder, or before any bind,
         * throws UninitializedPropertyAccessException.
         */
        lateinit var items: ProfileVideosData
        /**
         * Stays -1 until first bound, which never matches a real position.
         */
        var boundPosition: Int = -1

        /**
         * Null for the end item.
         */
        val videoItemView: LikedVideosItemView? get() { return itemView as? LikedVideosItemView }
        /**
         * The end item's view; only the last position's holder has one.
         */
        val endView: LikedEndItemView get() { return itemView as LikedEndItemView }
    }

    /**
     * Nothing ever resets cleared, and no change is notified here, so the list empties only when
     * the adapter is next notified.
     */
    fun clearItems() {
        cleared = true
    }

    /**
     * Linear search over every holder ever created; only the one the list lays out at that
     * position matches, not a recycled holder that still carries it.
     */
    fun findRowHolder(position: Int): Holder? {
        for (i in holders.indices) {
            // Both must match. A recycled holder keeps its old boundPosition, but its
            // layoutPosition no longer equals it.
            if (holders[i].boundPosition == position && holders[i].layoutPosition == position) {
                return holders[i]
            }
        }

        return null
    }
}
