package com.samsung.android.interactivelockscreen.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that tells its listeners, from its layout pass, when its text becomes or stops being
 * cut short with an ellipsis.
 */
class EllipsisTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    interface EllipsisListener {
        fun onEllipsisChanged(isEllipsized: Boolean)
    }

    private val listeners = ArrayList<EllipsisListener>()
    /**
     * Starts false, so text that is never cut short notifies nobody.
     */
    private var ellipsized = false

    fun addEllipsisListener(listener: EllipsisListener) {
        // Nothing removes a listener.
        listeners.add(listener)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Before the text has a layout, the state stays as it was.
        val textLayout = layout ?: return
        // Only the last line shows an ellipsis when the text runs past maxLines.
        val nowEllipsized = textLayout.lineCount > 0 && textLayout.getEllipsisCount(textLayout.lineCount - 1) > 0
        // Listeners hear only changes, not every layout pass.
        if (nowEllipsized != ellipsized) {
            ellipsized = nowEllipsized
            for (listener in listeners) listener.onEllipsisChanged(nowEllipsized)
        }
    }
}
