/*
 * Shows an update offer card with Update and Not now buttons over a faded-in background. Update
 * sets the category, builds a VIEW intent for updateLink and posts it on the default EventBus
 * inside a FeedRequestSettings, leaving the launch to a subscriber. It then logs analytics and
 * dismisses. Both buttons dismiss through onBackPressed, which hides the background and releases
 * the page after dismissAfter. Button listeners are attached in onResume, and margins follow the
 * same compact and centred rule as the other card pages.
 */
package app.feed2

import org.greenrobot.eventbus.EventBus
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.feed.FeedRequestSettings
import app.hl.utils.FeedAnalytics
import app.hl.utils.Logger
import app.hl.utils.PageStack
import app.hl.utils.NcdHlUtils
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.R

/**
 * updateLink is only parsed when Update is tapped.
 */
class UpdateAvailablePage(pageStack: PageStack, private var context: Context?, private var updateLink: String) : BasePage(pageStack, "UpdateAvailablePage") {
    private val logTag = "NCD.HL.UpdateAvailablePage"

    private lateinit var activity: Activity
    private lateinit var updateAvailableRoot: View
    private lateinit var updateButton: View
    private lateinit var notNowButton: View
    private lateinit var background: View
    private lateinit var updateAvailableCard: View

    private fun setUpViews() {
        activity = context as Activity

        updateAvailableRoot = activity.findViewById(R.id.update_available_page)
        updateButton = updateAvailableRoot.findViewById(R.id.update_button)
        notNowButton = updateAvailableRoot.findViewById(R.id.not_now_button)
        background = updateAvailableRoot.findViewById(R.id.background)
        updateAvailableCard = updateAvailableRoot.findViewById(R.id.update_available_card)

        updateCardMargins()
    }

    init {
            setUpViews()
    }

    /**
     * The false branch removes only the Update button's listener.
     */
    private fun setButtonListeners(on: Boolean) {
        if (on) {
            updateButton.setOnClickListener { onUpdateClicked(it) }
            notNowButton.setOnClickListener { onNotNowClicked(it) }
        } else {
            updateButton.setOnClickListener(null)
        }
    }

    override fun release() {
        super.release()
        context = null
    }

    fun animateIn() {
        showView(updateAvailableRoot)
        NcdHlUtils.fadeIn(background, 500)
    }

    override fun updateCardMargins() {
        super.updateCardMargins()

        val updateAvailableLayoutParams = updateAvailableCard.layoutParams as ConstraintLayout.LayoutParams
        val defaultDimension = context!!.resources.getDimension(R.dimen.page_card_start_margin)
        // Non-compact layouts centre the card: windowWidth 1080 and displayScale 2 give (1080 −
        // 720) / 2 = 180 per side.
        val startMargin = (if (Global.lastLayoutMode == Global.LayoutMode.COMPACT) {
            defaultDimension
        } else (Global.windowWidth - 360 * Global.displayScale) / 2).toInt()
        updateAvailableLayoutParams.setMarginStart(startMargin)
        updateAvailableLayoutParams.setMarginEnd(startMargin)
        updateAvailableCard.layoutParams = updateAvailableLayoutParams
    }

    override fun onPause(): Boolean {
        Logger.d(logTag, "handlePausePage")
        setButtonListeners(false)
        return true
    }

    override fun onResume(): Boolean {
        Logger.d(logTag, "handleResumePage")
        setButtonListeners(true)
        return true
    }

    override fun onBackPressed():Boolean {
        Logger.d(logTag, "onBackButtonPressed")
        background.visibility = View.INVISIBLE
        dismissAfter { release() }
        return true
    }

    companion object {
        private fun UpdateAvailablePage.onUpdateClicked(view: View) {
            try {
                // The category is set before the intent is built. If anything in the try throws,
                // the catch replaces it with "other".
                Global.setCategory("update")
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(updateLink)
                    putExtra("type", "cover")
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent also match apps in the stopped
                    // state, and NEW_TASK with CLEAR_TOP set how the target activity is placed in
                    // tasks.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                }
                // Nothing is started here; the intent only travels inside the posted event.
                EventBus.getDefault().post(FeedRequestSettings(intent))
            } catch (e: Exception) {
                Global.setCategory("other")
                Logger.e(logTag,"Could not launch play store for app update: ${e.message}")
            }
            // Analytics and dismissal run whether the try succeeded or failed.
            FeedAnalytics.logUpdateClientSelected("update_available")
            onBackPressed()
        }

        private fun UpdateAvailablePage.onNotNowClicked(view: View) {
            // The page is dismissed before the dismissal is logged.
            onBackPressed()
            FeedAnalytics.logUpdateClientDismissed()
        }
    }
}
