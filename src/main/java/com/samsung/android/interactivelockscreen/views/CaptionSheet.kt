package com.samsung.android.interactivelockscreen.views

import org.greenrobot.eventbus.EventBus
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.R
import app.feed.CaptionDismissedEvent

/**
 * Bottom sheet showing the given caption. Dismissing it sends CaptionDismissedEvent. The caption is
 * kept in the arguments, so the sheet the system makes again (no-argument constructor) shows it too.
 */
class CaptionSheet() : BottomSheetDialogFragment() {

    constructor(caption: String) : this() {
        arguments = Bundle().apply { putString("caption", caption) }
    }

    private val caption get() = requireArguments().getString("caption")

    companion object

    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val behavior = (dialog as BottomSheetDialog).behavior

        if (Global.getLastLayoutMode() == Global.LayoutMode.COMPACT) {
            // This is 20 times the display scale, truncated. A scale of 2.625 gives 52, so a side
            // window width of 100 passes 48 to setMaxWidth.
            val horizontalPaddingFraction = (20 * Global.getDisplayScale()).toInt()
            behavior.setMaxWidth(Global.getWindowWidth() - horizontalPaddingFraction)
        }
        return dialog;
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        EventBus.getDefault().post(CaptionDismissedEvent())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.layout_text_sheet, container, false).apply {
            val textView = findViewById<TextView>(R.id.caption)
            textView.text = caption

            val scrollView = findViewById<ScrollView>(R.id.scrollView)
            // Keep the sheet from taking over the gesture while the caption is scrolled
            scrollView.setOnTouchListener { _, event ->
                if (event.action === MotionEvent.ACTION_DOWN) {
                    // The request lasts only for the current gesture, so it is repeated on every
                    // ACTION_DOWN. At scrollY 0 the sheet may still intercept, so dragging down
                    // from the top moves the sheet.
                    if (scrollView.scrollY !== 0) (this as ViewGroup).requestDisallowInterceptTouchEvent(true)
                }

                // Returning false lets the ScrollView handle the touch itself.
                return@setOnTouchListener false;
            }

        }
}
