/*
 * Binds one row of liked-video thumbnails from holder.items into up to five slot views, each
 * holding an ImageView as its first child. The owner sets holder and index, calls
 * updateVisibleCount, and then calls bindVideos. On its first run bindVideos collects the slots,
 * and on every run it loads each present item's thumbnail with Glide, hides slots that have no
 * item, and makes a tap post LikedVideoThumbnailSelectedEvent with a position flattened across
 * rows. Slots are collected only once, with the count in effect at that moment, so the count must
 * be set before the first bind.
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
import app.feed.ContentItems
import app.feed.LikedVideoThumbnailSelectedEvent

class LikedVideosItemView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    @Suppress("unused")
    private val logTag = "NCD.HL.LikedVideosItemView"

    private var slots = mutableListOf<ViewGroup>()
    private var loaded: Boolean = false
    /**
     * Row number used to turn a slot into a flat position. It is read when a thumbnail is tapped,
     * not when the row is bound.
     */
    var index: Int = -1
    private var visibleCount: Int = 1
    lateinit var holder: ContentItems.Holder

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
        // Each slot's first child must be an ImageView, otherwise this cast throws.
        return slot.getChildAt(0) as ImageView
    }

    /**
     * Positions past 4 map to 0, which loadSlots skips, so a row never has more than five slots.
     */
    private fun getSlotId(position: Int): Int {
        return when (position) {
            0 -> {R.id.liked_v1}
            1 -> {R.id.liked_v2}
            2 -> {R.id.liked_v3}
            3 -> {R.id.liked_v4}
            4 -> {R.id.liked_v5}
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
                    // Example: a path ending in /v/a.jpg becomes /v/270x480/a.jpg. Non-JPEG names
                    // and URLs without a path segment load unchanged.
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
        EventBus.getDefault().post(LikedVideoThumbnailSelectedEvent(position))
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
                // INVISIBLE keeps the slot's space, so the remaining thumbnails stay in their
                // columns.
                slot?.visibility = View.INVISIBLE
            }

            getSlotImage(i)?.setOnClickListener {
                // Example: with row index 2 and three visible slots, slot 1 posts position 7.
                postVideoSelected(index * visibleCount + i)
            }
        }
    }
}
