package com.samsung.android.interactivelockscreen.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.feed.CategoryAdapter
import com.samsung.android.interactivelockscreen.R

/**
 * One category chip of CategoryAdapter (R.layout.item_view_category), with the holder and position
 * it is bound to.
 */
class CategoryItemView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    lateinit var holder: CategoryAdapter.CategoryViewHolder
    /**
     * Stays -1 until the view is bound to a position.
     */
    var index: Int = -1
    lateinit var categoryTextView: TextView

    /**
     * Call this after inflation. Reading categoryTextView before it throws, as the property is
     * lateinit.
     */
    fun findCategoryTextView() {
        categoryTextView = findViewById(R.id.category_text)
    }
}
