/*
 * Fills one row of a profile's video thumbnails from holder.items, using up to five slot views
 * whose first child is an ImageView. The owner assigns holder and index, calls updateVisibleCount,
 * and then calls bindVideos. The first bind looks up the slots once using the current count, so
 * raising the count later does not add slots. Each bind loads present items through Glide, hides
 * slots without an item, and makes a tap post ProfileVideoThumbnailSelectedEvent with a position
 * flattened across rows.
 */
package com.samsung.android.interactivelockscreen.views

import org.greenrobot.eventbus.EventBus
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.samsung.android.interactivelockscreen.R
import app.feed.ProfileThumbnailsAdapter
import app.feed.ProfileVideoThumbnailSelectedEvent

class ProfileVideosItemView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    @Suppress("unused")
    private val logTag = "NCD.HL.ProfileVideosItemView"

    private var slots = mutableListOf<ViewGroup>()
    private var loaded: Boolean = false
    /**
     * Multiplied by visibleCount to offset this row's slots. The click lambda reads it at tap
     * time, so a reassigned index takes effect without rebinding.
     */
    var index: Int = -1
    private var visibleCount: Int = 1
    lateinit var holder: ProfileThumbnailsAdapter.VideosViewHolder

    private fun loadSlots() {
        if (loaded) {
            return
        }

        this.loaded = true

        for (i in 0 until this.visibleCount) {
            val id = getSlotId(i)
            if (id != 0) {
                val slot = findViewById<ViewGroup>(id)
                if (slot != null) {
                    this.slots.add(slot)
                }
            }
        }
    }

    private fun getSlot(position: Int): ViewGroup? {
        return if (position < 0 || position >= slots.size) null else slots[position]
    }

    private fun getSlotImage(position: Int): ImageView? {
        val slot = getSlot(position)
        if (slot == null) {
            return null
        }
        // The layout must give each slot an ImageView as its first child, or this cast throws.
        return slot.getChildAt(0) as ImageView
    }

    /**
     * Any position above 4 yields 0, and loadSlots ignores 0, which caps a row at five slots.
     */
    private fun getSlotId(position: Int): Int {
        return when (position) {
            0 -> {R.id.profile_v1}
            1 -> {R.id.profile_v2}
            2 -> {R.id.profile_v3}
            3 -> {R.id.profile_v4}
            4 -> {R.id.profile_v5}
            else -> {0}
        }
    }

    private fun loadThumbnail(position: Int) {
        val thumbnailUrl = holder.items.getUrl(position)
        if (thumbnailUrl != null) {
            var selectedUrl = thumbnailUrl
            val uri = Uri.parse(selectedUrl)
            val lastSegment = uri.lastPathSegment
            if (lastSegment != null) {
                // JPEG thumbnails are requested in their 270x480 variant
                if (lastSegment.endsWith(".jpg")
                    || lastSegment.endsWith(".jpeg")) {
                    // Example: a path ending in /p/b.jpeg is requested as /p/270x480/b.jpeg. Other
                    // extensions are loaded from the original URL.
                    selectedUrl = thumbnailUrl.replace(lastSegment, "270x480/$lastSegment")
                }
            }
            val imageView = getSlotImage(position)
            if (imageView != null) {
                Glide.with(this.context).load(selectedUrl).into(imageView)
            }
        }
    }

    private fun postVideoSelected(position: Int) {
        EventBus.getDefault().post(ProfileVideoThumbnailSelectedEvent(position))
    }

    fun updateVisibleCount(count: Int) {
        visibleCount = count
    }

    fun bindVideos() {

        loadSlots()

        for (i in 0 until this.visibleCount) {
            val item = holder.items.getItem(i)
            val hasItem = (item != null)
            val slot = getSlot(i)
            if (hasItem && slot != null) {
                loadThumbnail(i)
                slot.visibility = View.VISIBLE
            } else {
                // An empty slot keeps its layout space, so the filled slots do not shift.
                slot?.visibility = View.INVISIBLE
            }

            getSlotImage(i)?.setOnClickListener {
                // Example: row index 1 with four visible slots gives slot 3 the position 7.
                postVideoSelected(index * visibleCount + i)
            }
        }
    }
}
