/*
 * Lays a flat JSON array of videos out as a RecyclerView list: one header, then rows of columns
 * thumbnails each, then one end item. getItemViewType and getItemCount fix that shape, and
 * onCreateViewHolder builds and records the matching holder subclass. onBindViewHolder gives each
 * row a ProfileVideosData window onto the array. The header is not filled here: binding position 0
 * posts its view in a ProfileHeaderReadyEvent. markCleared makes the list report no items.
 */
package app.feed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.hl.utils.Logger
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.views.ProfileEndItemView
import com.samsung.android.interactivelockscreen.views.ProfileVideosItemView
import org.json.JSONArray

class ProfileThumbnailsAdapter(
    private val context: Context,
    private val columns: Int,
    val itemsList: JSONArray
) : RecyclerView.Adapter<ProfileThumbnailsAdapter.ProfileViewHolder>() {
    private val tag = "NCD.HL.ProfileThumbnailsAdapter"

    private val headerType = 0
    private val videosType = 1
    private val endType = 2

    /**
     * Assigned only when a header holder is created, which happens before position 0 can be bound.
     */
    private lateinit var profileHeaderView: View
    private var cleared = false
    /**
     * Every holder created is added and none is removed; findHolderByPosition searches this list.
     */
    private val holders = ArrayList<ProfileViewHolder>()

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        Logger.debug(tag, "onBindViewHolder: pos: $position")

        holder.boundPosition = position
        if (position == 0) {
            val bus = org.greenrobot.eventbus.EventBus.getDefault()
            bus.post(ProfileHeaderReadyEvent(profileHeaderView))

        } else if (position == itemCount-1) {
            // These casts rely on getItemViewType giving the last position endType and middle
            // positions videosType, so onCreateViewHolder built the matching subclass.
            holder.endView!!.holder = holder as EndViewHolder
            // The end item's index is one past the last row's: with rows at positions 1 to 3, the
            // end sits at 4 and gets index 3.
            holder.endView!!.index = position-1
            holder.endView!!.initBusySpinner()

        } else {
            // Profile videos page.
            val thumbnailsIndex = position-1
            // A new window is made on each bind; position 2 becomes row 1, covering array entries
            // columns to 2*columns-1.
            holder.videosData = ProfileVideosData(itemsList, columns, thumbnailsIndex)
            holder.videosItemView!!.holder = holder as VideosViewHolder
            holder.videosItemView!!.index = thumbnailsIndex
            holder.videosItemView!!.bindVideos()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ProfileViewHolder {
        var holder: ProfileViewHolder

        if (type == headerType) {
            Logger.debug(tag, "creating Profile header")
            profileHeaderView  = LayoutInflater.from(context).inflate(R.layout.item_view_profile_header, parent, false)
            holder = HeaderViewHolder(profileHeaderView)
        } else if (type == endType) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_view_profile_end, parent, false) as ProfileEndItemView
            holder = EndViewHolder(view)
        } else {
            Logger.debug(tag, "creating Profile videos row")
            val profileRowView = LayoutInflater.from(context).inflate(R.layout.item_view_profile_videos, parent, false) as ProfileVideosItemView
            profileRowView.updateVisibleCount(columns)
            holder = VideosViewHolder(profileRowView)
        }

        holders.add(holder)
        return holder
    }

    override fun onViewAttachedToWindow(holder: ProfileViewHolder) {
        Logger.debug(tag, "onViewAttachedToWindow -- ${holder.videosItemView?.index}")
    }

    override fun onViewDetachedFromWindow(holder: ProfileViewHolder) {
        Logger.debug(tag, "onViewDetachedFromWindow -- ${holder.videosItemView?.index}")
    }

    override fun onViewRecycled(holder: ProfileViewHolder) {
        Logger.debug(tag, "onViewRecycled ${holder.videosItemView?.index}")
    }

    override fun getItemCount(): Int {
        if (cleared) {
            return 0
        }

        val itemCount = itemsList.length()
        // Rounds up: 7 videos at 3 columns give (7+2)/3 = 3 rows, so 5 positions; an empty array
        // still gives 2, the header and the end.
        val rowCount = (itemCount+columns-1)/columns
        return (2 + rowCount)
    }

    override fun getItemViewType(position: Int): Int {
       // Every position from itemCount-1 on is endType, matching the last-position test in
       // onBindViewHolder.
       return if (position == 0) headerType
            else if (position >= itemCount-1) endType
            else videosType
    }

    abstract inner class ProfileViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Assigned only for rows in onBindViewHolder; reading it or items on a header or end
         * holder throws, because the lateinit was never set.
         */
        lateinit var videosData: ProfileVideosData
        val items get() = videosData
        var boundPosition: Int = -1

        open val videosItemView: ProfileVideosItemView? get() { return null }
        open val endView: ProfileEndItemView? get() { return null }
    }

    inner class HeaderViewHolder(view: View) : ProfileViewHolder(view) {

    }

    inner class VideosViewHolder(view: View) : ProfileViewHolder(view) {
        override val videosItemView: ProfileVideosItemView? get() { return view as ProfileVideosItemView }
    }

    inner class EndViewHolder(view: View) : ProfileViewHolder(view) {
        override val endView: ProfileEndItemView? get() { return view as ProfileEndItemView }
    }

    fun markCleared() {
        cleared = true
    }

    /**
     * Linear search over every holder ever created; only the one the list lays out at that
     * position matches, not a recycled holder that still carries it.
     */
    fun findHolderByPosition(position: Int): ProfileViewHolder? {
        for (i in holders.indices) {
            if (holders[i].boundPosition == position && holders[i].layoutPosition == position) {
                return holders[i]
            }
        }

        return null
    }
}
