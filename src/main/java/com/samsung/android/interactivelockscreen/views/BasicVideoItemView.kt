package com.samsung.android.interactivelockscreen.views

import android.content.Context
import android.util.AttributeSet

/**
 * The plain video item of the feed (R.layout.item_video); everything it shows is BaseVideoItemView's.
 */
open class BasicVideoItemView(context: Context, attrs: AttributeSet) : BaseVideoItemView(context, attrs)
