/*
 * Shows a page telling the user an update is needed, with one button that opens updateLink.
 * showPage reveals the root view and then sets the system bar colours and icon appearance. Pause
 * removes the button listener; resume adds it back and reapplies the bar styling. Back presses are
 * consumed without action, so the page cannot be left that way.
 */
package app.feed2

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.view.Window
import androidx.core.view.WindowInsetsControllerCompat
import app.feed.FeedRequestSettings
import app.hl.utils.FeedAnalytics
import app.hl.utils.Logger
import app.hl.utils.PageStack
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.R
import org.greenrobot.eventbus.EventBus

/**
 * context must be an Activity whose layout contains update_required_page. bindViews casts it at
 * construction.
 */
class UpdateRequiredPage(pageStack: PageStack, private var context: Context?, private val updateLink: String) : BasePage(pageStack, "UpdateRequiredPage") {
    private val logTag = "NCD.HL.UpdateRequiredPage"

    private lateinit var activity: Activity
    private lateinit var updateRequiredRoot: View
    private lateinit var updateButton: View

    private lateinit var window: Window
    /**
     * Switches the status and navigation bar icons between light and dark on the activity's
     * window.
     */
    private lateinit var controllerCompat: WindowInsetsControllerCompat

    init {
        bindViews()
    }

    private fun bindViews() {
        activity = context as Activity
        updateRequiredRoot = activity.findViewById(R.id.update_required_page)

        updateButton = updateRequiredRoot.findViewById(R.id.update_button)

        window = activity.window
        controllerCompat = WindowInsetsControllerCompat(window, window.decorView)
    }

    override fun onClose() {
        super.onClose()
        context = null
    }

    override fun handlePause(): Boolean {
        Logger.debug(logTag, "handlePausePage")
        setUpdateListener(false)
        return true
    }

    override fun handleResume(): Boolean {
        Logger.debug(logTag, "handleResumePage")
        setUpdateListener(true)
        updateNavBar()
        return true
    }

    override fun onBackPressed(): Boolean {
        Logger.debug(logTag, "onBackButtonPressed")
        // Returning true with no other action keeps the page on screen.
        return true
    }

    private fun updateNavBar() {
        Logger.debug(logTag, "setNavStatusBar")
        // Only the night bits of uiMode are compared. An undefined night mode matches neither
        // branch and leaves the icon appearance as it was. The bar colours below are set in every
        // case.
        val nightMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        when (nightMode) {
            Configuration.UI_MODE_NIGHT_YES -> {
                controllerCompat.setAppearanceLightNavigationBars(false)
                controllerCompat.setAppearanceLightStatusBars(false)
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                controllerCompat.setAppearanceLightNavigationBars(true)
                controllerCompat.setAppearanceLightStatusBars(true)
            }
        }

        window.statusBarColor = context!!.getColor(R.color.feed3_battery_status_bar)
        window.navigationBarColor = context!!.getColor(R.color.feed3_battery_status_bar)
    }

    private fun setUpdateListener(enable: Boolean) {
        if (enable) {
            // A new listener lambda is attached at each resume.
            updateButton.setOnClickListener { v ->
                onUpdateClick(v)
            }
        } else {
            updateButton.setOnClickListener(null)
        }
    }

    fun showPage() {
        // updateNavBar runs as the callback passed to showView.
        showView(updateRequiredRoot) {
            this.updateNavBar()
        }
    }

    private fun onUpdateClick(view: View) {
        try {
            // Category "update" is set first. Any exception resets it to "other" and is only
            // logged. The analytics event is logged in either case.
            Global.setCategory("update")

            val intent = Intent("android.intent.action.VIEW")
            intent.data = Uri.parse(updateLink)
            intent.putExtra("type", "cover")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_INCLUDE_STOPPED_PACKAGES)

            val keyguardManager = context?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // While the keyguard is locked, the intent is posted as a FeedRequestSettings event.
            // Otherwise it is started directly from context.
            if (keyguardManager.isKeyguardLocked) {
                val messageEvent = FeedRequestSettings(intent)
                EventBus.getDefault().post(messageEvent)
            } else {
                context?.startActivity(intent)
            }
        } catch (e: Exception) {
            Global.setCategory("other")
            Logger.error(logTag, "Could not launch play store for app update: " + e.message)
        }

        FeedAnalytics.logUpdateClientSelected("update_required")
    }
}
