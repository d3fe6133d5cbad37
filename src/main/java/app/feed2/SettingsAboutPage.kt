package app.feed2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.R
import app.hl.utils.FeedAnalytics
import app.hl.utils.Logger
import app.hl.utils.PageStack
import app.hl.utils.VideoCacheManager
import app.hl.utils.WebUtils

class SettingsAboutPage(pageStack: PageStack, private var context:Context?) :
    BasePage(pageStack, "SettingsAboutPage") {

    private lateinit var settingsAboutRoot: View
    private lateinit var updateAppButton: View
    private lateinit var versionTextView: TextView
    private lateinit var newVersionAvailView: View
    private lateinit var termsConditions: View
    private lateinit var privacyNotice: View

    private val logTag = "NCD.HL.SettingsAboutPage"
    private val displayDelay = 160L

    private var versionTapCount = 0
    private var tapWindowStart: Long = 0
    private var versionLongPressed = false

    init {
        bindViews()
    }

    ////////////////////////////////////////////////////////////////////
    // hyperlinks to the Privacy Notice and Terms of Service web pages
    ////////////////////////////////////////////////////////////////////

    private fun setLinkListeners(enable: Boolean) {
        if (enable) {
            termsConditions.setOnClickListener { openTermsPage(it) }
            privacyNotice.setOnClickListener { openPrivacyPage(it) }

        } else {
            termsConditions.setOnClickListener(null)
            privacyNotice.setOnClickListener(null)
        }
    }

    private fun openTermsPage(view: View) {
        FeedAnalytics.logTermsConditionsSelected()
        Global.setCategory("browser_terms_of_service")
        WebUtils.INSTANCE.openCustomTab(Uri.parse("https://feed.example/terms.html"), null, context)
    }

    private fun openPrivacyPage(view: View) {
        FeedAnalytics.logPrivacyPolicySelected()
        Global.setCategory("browser_privacy_notice")
        WebUtils.INSTANCE.openCustomTab(Uri.parse("https://feed.example/privacy.html"), null, context)
    }


    ////////////////////////////////////////////////////////////////////
    // general controls
    ////////////////////////////////////////////////////////////////////

    private fun bindViews() {
        settingsAboutRoot = (context as Activity).findViewById(R.id.settings_about_page)
        // Consumes every touch that reaches the page root so it does not fall through to views
        // underneath.
        settingsAboutRoot.setOnTouchListener { _, _ ->
            // true: sink touch event
            // false: pass it on
            true
        }
        // back button
        val backButton = settingsAboutRoot.findViewById<View>(R.id.settings_about_back_area)
        backButton.setOnClickListener {
            Logger.info(logTag, "backButton pressed")
            onBackPressed()
        }

        // about section buttons
        newVersionAvailView = settingsAboutRoot.findViewById(R.id.settings_about_update_available)
        updateAppButton = settingsAboutRoot.findViewById(R.id.settings_about_update_card)
        versionTextView = settingsAboutRoot.findViewById(R.id.version)
        // Requires a live context, so this must run before release() clears it.
        versionTextView.text = "${context!!.resources.getString(R.string.version_text)} 1.2.19"

        // OPEN DEBUG MENU
        // visible if the version was long-pressed and then tapped 8 times within 7 seconds, when allowed
        versionTextView.setOnClickListener {
            // Starts the 7-second window on the first tap of a sequence; later taps are measured
            // against this start, not against the previous tap.
            if (versionTapCount == 0) tapWindowStart = SystemClock.elapsedRealtime()

            versionTapCount++

            val timePassed = SystemClock.elapsedRealtime() - tapWindowStart

            // restart counting when the taps take longer than 7 seconds
            if (timePassed > 7000L) {
                // A tap arriving after the window expires counts as the first tap of a new
                // sequence, so it sets the count to 1 rather than 0.
                versionTapCount = 1
                tapWindowStart = SystemClock.elapsedRealtime()
            }

            // All three conditions must hold at the same tap: the eighth tap inside the window, a
            // long-press seen earlier, and permission. Taps past eight keep counting without
            // opening the menu until the window expires and the count restarts.
            if (versionTapCount == 8
                && versionLongPressed
                && isDebugMenuAllowed()
            ) {
                // Resetting here means another eight taps are needed to open the menu again; the
                // long-press flag stays set.
                versionTapCount = 0
                // The debug menu view is a sibling of this page, so it is looked up in the parent
                // container and not under settingsAboutRoot.
                val rootContainer = settingsAboutRoot.parent as ViewGroup
                val debugMenuRoot = rootContainer.findViewById<View>(R.id.debug_menu_root)
                debugMenuRoot.visibility = View.VISIBLE
                DebugMenuPage(pageStack, context).show()
            }
        }
        // Held outside the listener so the ACTION_DOWN time survives until the matching ACTION_UP.
        var pressStart: Long = 0
        versionTextView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    pressStart = System.currentTimeMillis()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    val dt = System.currentTimeMillis() - pressStart
                    // Once set, the flag stays true for the life of this page; a press of 5000 ms
                    // or more counts, for example a release 5200 ms after the press.
                    versionLongPressed = (versionLongPressed || dt >= 5000)
                    Logger.info(
                        logTag,
                        "dt: $dt -- versionLongPressed: $versionLongPressed"
                    )
                }
                // Returning false lets the click listener above still receive the tap, so one
                // touch can feed both the long-press check and the tap count.
                return false
            }
        })

        // update app button
        updateAppButton.setOnClickListener {
            Logger.info(logTag, "updateAppButton")
            if (Global.isTablet()) {
                try {
                    Global.setCategory("update")
                    val updateIntent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(Global.getAppUpdateUrl())
                        putExtra("type", "cover")
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    or Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                        )
                    }

                    // With a null context the intent is silently not started, but the category is
                    // still set and the analytics event still logged.
                    context?.startActivity(updateIntent)
                } catch (ex: Exception) {
                    // Sets the category back when the launch throws, so the "update" category does
                    // not remain.
                    Global.setCategory("other")
                    Logger.error(logTag, "Could not launch play store for app update: ${ex.message}")
                }

                // Logged on every tablet click, including when the launch failed.
                FeedAnalytics.logUpdateClientSelected("settings")
            }
        }

        // made a method so updateUpdateUi can be called again when the page comes to foreground
        updateUpdateUi()

        // hyperlinks to the Privacy Notice and Terms of Service web pages
        privacyNotice = settingsAboutRoot.findViewById(R.id.button_privacy_notice)
        termsConditions = settingsAboutRoot.findViewById(R.id.button_terms_conditions)
    }


    // releases the context held by the page
    override fun release() {
        super.release()

        context = null
    }

    ////////////////////////////////////////////////////////////////////
    fun show(): Unit {
        showView(settingsAboutRoot)

        VideoCacheManager.logDownloadStatus(true)
        Logger.info(logTag, "VideoCache: cachedStreamCount ${Global.getCachedStreamCount()}, remoteStreamCount ${Global.getRemoteStreamCount()}")
    }


    ////////////////////////////////////////////////////////////////////
    // BasePage call-ins
    ////////////////////////////////////////////////////////////////////

    override fun handlePause(): Boolean {
        Logger.info(logTag, "handlePausePage")
        // Link listeners are removed while paused and added again on resume, so links only respond
        // while the page is in the foreground.
        setLinkListeners(false)
        return true
    }

    override fun handleResume(): Boolean {
        Logger.info(logTag, "handleResumePage")
        updateUpdateUi()
        setLinkListeners(true)
        return true
    }

    override fun onBackPressed(): Boolean {
        Logger.info(logTag, "onBackButtonPressed")
        // Release is deferred through fadeOutThen instead of running at once; after it runs the
        // context is null, and the version text and update launch no longer work.
        fadeOutThen({ release() })
        return true
    }

    // The hidden gesture is the gate (the menu's own "Enable logs output for Release build" is for
    // builds that are not debuggable); the menu needs the activity, which release() lets go.
    private fun isDebugMenuAllowed(): Boolean = context != null

    private fun updateUpdateUi() {
        // update about listing
        newVersionAvailView.visibility =
            if (Global.isTablet()) View.VISIBLE else View.INVISIBLE

        // hide or show update client button based on whether client has update ready
        updateAppButton.alpha = if (Global.isTablet()) 1.0F else 0.4F
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        updateAppButton.visibility =
            if (Global.isTablet()) View.VISIBLE else View.INVISIBLE
    }

}
