/*
 * Shows a dialog-style card with a dismiss button over a touch-consuming background. The dismiss
 * button and the back key end in the same onBackPressed path. That path hides the background,
 * dismisses the page with release as the follow-up, logs analytics and stores
 * SunsetDialogDismissed = true in the shared preferences. The click listener exists only between
 * onResume and onPause. Card margins centre a fixed-width card when the layout is not compact.
 */
package app.feed2

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import app.hl.utils.FeedAnalytics
import app.hl.utils.Logger
import app.hl.utils.PageStack
import app.hl.utils.NcdHlUtils
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.R

class SunsettingPage(pageStack: PageStack, private var context: Context?) : BasePage(pageStack, "SunsettingPage") {
    private val logTag = "NCD.HL.SunsettingPage"

    private lateinit var activity: Activity
    private lateinit var sunsettingRoot: View
    private lateinit var dismissButton: View
    private lateinit var background: View
    private lateinit var sunsettingCard: View
    private lateinit var sharedPrefs: SharedPreferences

    private fun setUpViews() {
        activity = context as Activity

        sunsettingRoot = activity.findViewById(R.id.sunsetting_page)
        dismissButton = sunsettingRoot.findViewById(R.id.dismiss_button)
        background = sunsettingRoot.findViewById(R.id.background)
        sunsettingCard = sunsettingRoot.findViewById(R.id.sunsetting_card)

        // Stored so onBackPressed can record the dismissal.
        sharedPrefs = Global.getPreferences(activity.applicationContext)
        updateCardMargins()

        // The background returns true for every touch, so taps on it are consumed there and do
        // nothing.
        background.setOnTouchListener { view, motionEvent -> consumeTouch(view, motionEvent) }

    }

    init {
            setUpViews()
    }

    private fun setDismissListener(on: Boolean) {
        if (on) {
            // The click just forwards to onBackPressed, so button and back key behave identically.
            dismissButton.setOnClickListener { onDismissClicked(it) }
        } else {
            dismissButton.setOnClickListener(null)
        }
    }

    override fun release() {
        super.release()
        // updateCardMargins uses context!!, so margins must not be recomputed after release.
        context = null
    }

    fun animateIn() {
        showView(sunsettingRoot)
        NcdHlUtils.fadeIn(background, 500)
    }

    override fun updateCardMargins() {
        super.updateCardMargins()

        val sunsettingLayoutParams = sunsettingCard.layoutParams as ConstraintLayout.LayoutParams
        val defaultDimension = context!!.resources.getDimension(R.dimen.page_card_start_margin)
        // Compact layouts use the dimension resource. Otherwise the card keeps 360 × displayScale
        // between equal margins: windowWidth 1440 and displayScale 3 give (1440 − 1080) / 2 = 180
        // per side, truncated by toInt.
        val startMargin = (if (Global.lastLayoutMode == Global.LayoutMode.COMPACT) {
            defaultDimension
        } else (Global.windowWidth - 360 * Global.displayScale) / 2).toInt()
        sunsettingLayoutParams.setMarginStart(startMargin)
        sunsettingLayoutParams.setMarginEnd(startMargin)
        sunsettingCard.layoutParams = sunsettingLayoutParams
    }

    override fun onPause(): Boolean {
        Logger.d(logTag, "handlePausePage")
        setDismissListener(on = false)
        return true
    }

    override fun onResume(): Boolean {
        Logger.d(logTag, "handleResumePage")
        setDismissListener(on = true)
        return true
    }

    override fun onBackPressed():Boolean {
        Logger.d(logTag, "onBackButtonPressed")
        // The background is hidden at once, and release runs later as the dismissAfter callback.
        background.visibility = View.INVISIBLE
        dismissAfter { release() }
        FeedAnalytics.logSunsettingDialogDismissed()
        // The core-ktx edit applies asynchronously by default.
        sharedPrefs.edit {
            putBoolean("SunsetDialogDismissed", true)
        }
        return true
    }

    companion object {
        private fun consumeTouch(view: View, motionEvent: MotionEvent): Boolean {
            //touch event consumed
            return true
        }

        private fun SunsettingPage.onDismissClicked(view: View) {
            onBackPressed()
        }
    }
}
