/*
 * Builds and drives the settings screen for the lock-screen feed. At construction it binds views
 * from the host Activity, wires click handlers and renders the toggles from stored preferences.
 * Each toggle handler writes a preference through the SettingsPrefs companion, may start or stop
 * LockScreenService, logs analytics or posts EventBus events, and then re-renders with
 * updatePageUI. The page registers on EventBus when built and unregisters in onDestroy. It opens a
 * lazily created SettingsCategoriesPage, and closing that page refreshes the category count. The
 * companion object keeps every setting in the shared preferences returned by Global.getPreferences
 * and builds the feedback email intent.
 */
package app.feed2

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.card.MaterialCardView
import com.samsung.android.interactivelockscreen.AudioControls
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.R

import app.feed.AppDataErasedEvent
import app.feed.AppEvent
import app.feed.AudioUnmutedEvent
import app.feed.CachingEvent
import app.feed.CategoriesChangedEvent
import app.feed.CategoriesSelectedEvent
import app.feed.LaunchAppearOnTopSettingsEvent
import app.feed.LockScreenResetEvent

import app.hl.utils.AppLaunchHelper
import app.hl.utils.FeedAnalytics
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.LockScreenService
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import app.hl.utils.UserCategories

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * context must be an Activity, because bindViews casts it during construction. onDestroy sets it
 * to null, after which every context!! access throws. When openCategoriesOnStart is true, the
 * categories page opens 250 ms after construction.
 */
class SettingsPage(pageStack: PageStack, private var context: Context?, private var openCategoriesOnStart: Boolean) : BasePage(pageStack, "SettingsPage") {
    private val logTag = "NCD.HL.SettingsPage"
    /**
     * Fade duration in milliseconds for the page and the erase dialog. Back navigation hides the
     * dialog in half of it, 80 ms.
     */
    private val animationDuration = 160L

    /**
     * Main-looper handler used only for the delayed categories open; onDestroy removes its
     * callbacks.
     */
    private var handler = Handler(Looper.getMainLooper())

    /**
     * Set by setOpenFeedOnMute and consumed by onBackButtonPressed, so the mute analytics and
     * events fire once when leaving the page rather than on each tap.
     */
    private var openMuteChanged: Boolean = false
    /**
     * Blocks a second About page while one is opening; handleResumePage clears it when this page
     * is shown again.
     */
    private var aboutOpening: Boolean = false

    /**
     * Created on the first categories tap and cleared in onChildPageClosed, so a later tap builds
     * a fresh page.
     */
    private var categoriesPage: SettingsCategoriesPage? = null

    /**
     * All of these are assigned in bindViews during construction. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    private lateinit var settingsRoot: View
    private lateinit var requirePermissionCardView: View
    /**
     * Each toggle is a pair of knobs with one shown at a time. The visible knob shows the current
     * state, and tapping it switches to the other state.
     */
    private lateinit var showOnLockscreenOnKnobContainer: View
    private lateinit var showOnLockscreenOnKnob: View
    private lateinit var showOnLockscreenOffKnob: View
    private lateinit var wifiDownloadOnKnob: View
    private lateinit var wifiDownloadOffKnob: View
    private lateinit var openMuteOnKnob: View
    private lateinit var openMuteOffKnob: View

    private lateinit var categoriesArea: View
    private lateinit var numberOfCategoriesTextView: TextView
    private lateinit var eraseDialog: View
    private lateinit var eraseDialogCard: MaterialCardView
    private lateinit var settingsBodyContainer: ConstraintLayout

    /**
     * Re-reads overlay permission and all four preferences on each call and derives knob
     * visibility from them, so it can run after any change or on resume.
     */
    private fun updatePageUI() {
        val canDraw = NcdHlUtils.canDrawOverlays()

        val showOnLockscreenOn = SettingsPrefs.isShowOnLockscreen()
        val wifiDownloadOn = SettingsPrefs.isWifiDownload()
        val openMuteOn = SettingsPrefs.isOpenFeedOnMute()
        val appDisabled = SettingsPrefs.isAppDisabled()

        // Dims the show-on-lockscreen toggle to 40% when that switch cannot take effect.
        val enabled = if (canDraw && !appDisabled) 1.0f else 0.4f

        Logger.log(logTag, "updatePageUI -")
        Logger.log(logTag, "   appearOnTopActive $canDraw")
        Logger.log(logTag, "   showOnLockscreenActive $showOnLockscreenOn")
        Logger.log(logTag, "   wifiDownload: $wifiDownloadOn")
        Logger.log(logTag, "   openFeedOnMute: $openMuteOn")
        Logger.log(logTag, "   appDisabled: $appDisabled")

        // The show-on-lockscreen switch renders as off whenever permission is missing or the app
        // is disabled, even if the stored value is true. Example: canDraw false with a stored true
        // gives the off knob, a container at 0.4 alpha and a visible permission card.
        requirePermissionCardView.visibility = if (canDraw) View.GONE else View.VISIBLE
        showOnLockscreenOnKnob.visibility = if (canDraw && showOnLockscreenOn && !appDisabled) View.VISIBLE else View.GONE
        showOnLockscreenOffKnob.visibility = if (!canDraw || !showOnLockscreenOn || appDisabled) View.VISIBLE else View.GONE

        showOnLockscreenOnKnobContainer.alpha = enabled

        // The Wi-Fi and mute toggles depend only on their own preference, not on permission or the
        // disabled flag.
        wifiDownloadOnKnob.visibility = if (wifiDownloadOn) View.VISIBLE else View.GONE
        wifiDownloadOffKnob.visibility = if (!wifiDownloadOn) View.VISIBLE else View.GONE

        openMuteOnKnob.visibility = if (openMuteOn) View.VISIBLE else View.GONE
        openMuteOffKnob.visibility = if (!openMuteOn) View.VISIBLE else View.GONE
    }

    init {
        bindViews()
    }

    /**
     * Without overlay permission, or while the app is disabled, this is a no-op: the preference
     * keeps its value and the UI is not refreshed.
     */
    private fun toggleShowOnLockscreen(value: Boolean) {
        if (NcdHlUtils.canDrawOverlays() && !SettingsPrefs.isAppDisabled()) {
            SettingsPrefs.storeShowOnLockscreen(value)
            if (value) {
                Logger.log(logTag, "Activating service for show on lockscreen enable")
                LockScreenService.start()
                FeedAnalytics.logShowOnLockscreenEnabled()
            } else {
                LockScreenService.stop()
                FeedAnalytics.logShowOnLockscreenDisabled()
            }
            updatePageUI()
        }
    }

    private fun bindViews() {
        // Throws ClassCastException if the context is not an Activity. Views are looked up in that
        // activity's existing content, not inflated here.
        activity = context as Activity

        settingsRoot = activity.findViewById(R.id.settings_page)
        // Lets the window lay out beyond the screen decor limits; onDestroy clears the same flag.
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // Category data is prepared before updateCategoriesCount reads it further down.
        UserCategories.init()

        val isOnboardingDone = OnBoardingPage.isOnboardingDone()

        // After onboarding the page appears at once; during onboarding it fades in.
        if (isOnboardingDone) {
            settingsRoot.visibility = View.VISIBLE
        } else {
            NcdHlUtils.fadeIn(settingsRoot, animationDuration)
        }

        settingsRoot.findViewById<View>(R.id.settings_back_area).setOnClickListener {
            onBackButtonClicked(it)
        }
        settingsRoot.findViewById<View>(R.id.settings_about_title).setOnClickListener {
            onAboutClicked(it)
        }
        settingsRoot.findViewById<View>(R.id.settings_send_feedback_title).setOnClickListener {
            onSendFeedbackClicked(it)
        }
        settingsRoot.findViewById<View>(R.id.settings_copy_id_title).setOnClickListener {
            onCopyIdClicked(it)
        }
        settingsRoot.findViewById<View>(R.id.settings_goto_appear_on_top_title).setOnClickListener {
            onAppearOnTopClicked(it)
        }

        requirePermissionCardView = settingsRoot.findViewById(R.id.settings_permission_card)

        val showOnLockscreenToggleCard = settingsRoot.findViewById<MaterialCardView>(R.id.settings_general_show_on_lockscreen_toggle_card)

        showOnLockscreenOnKnobContainer = showOnLockscreenToggleCard.findViewById(R.id.settings_show_on_lockscreen_container)
        showOnLockscreenOnKnob = showOnLockscreenToggleCard.findViewById(R.id.settings_show_on_lockscreen_toggle_on)
        showOnLockscreenOffKnob = showOnLockscreenToggleCard.findViewById(R.id.settings_show_on_lockscreen_toggle_off)

        // The on knob is visible while the setting is on, so tapping it turns the setting off. The
        // off knob works the other way round.
        showOnLockscreenOnKnob.setOnClickListener {
            onShowOnLockscreenOnClicked(it)
        }
        showOnLockscreenOffKnob.setOnClickListener {
            onShowOnLockscreenOffClicked(it)
        }

        // Shared by the categories area, the count text and the delayed start-up open, so all
        // three reuse one lazily created page.
        val goToCategoriesPage = {
            Logger.log(logTag, "Go to CategoriesPage")
            if (categoriesPage == null) {
                categoriesPage = SettingsCategoriesPage(pageStack, context!!)
            }
            categoriesPage?.loadCategoriesAsync()
            FeedAnalytics.setCurrentPage("settings_lockscreen_category_preferences")
        }

        categoriesArea = settingsRoot.findViewById(R.id.settings_general_categories_main_container)
        categoriesArea.setOnClickListener {
            onCategoriesClicked(goToCategoriesPage, it)
        }

        numberOfCategoriesTextView = settingsRoot.findViewById(R.id.settings_general_categories_text_view)
        numberOfCategoriesTextView.setOnClickListener {
            onCategoriesCountClicked(goToCategoriesPage, it)
        }
        // Needs numberOfCategoriesTextView bound just above.
        updateCategoriesCount()

        val downloadAndMuteToggleCard = settingsRoot.findViewById<MaterialCardView>(R.id.settings_general_download_toggle_card)

        wifiDownloadOnKnob = downloadAndMuteToggleCard.findViewById(R.id.settings_wifi_download_toggle_on)
        wifiDownloadOffKnob = downloadAndMuteToggleCard.findViewById(R.id.settings_wifi_download_toggle_off)

        wifiDownloadOnKnob.setOnClickListener {
            onWifiDownloadOnClicked(it)
        }
        wifiDownloadOffKnob.setOnClickListener {
            onWifiDownloadOffClicked(it)
        }

        openMuteOnKnob = downloadAndMuteToggleCard.findViewById(R.id.settings_mute_toggle_on)
        openMuteOffKnob = downloadAndMuteToggleCard.findViewById(R.id.settings_mute_toggle_off)
        openMuteOnKnob.setOnClickListener {
            onOpenMuteOnClicked(it)
        }
        openMuteOffKnob.setOnClickListener {
            onOpenMuteOffClicked(it)
        }

        // Unlike most views here, the erase dialog and its card are looked up on the activity, not
        // under settingsRoot.
        eraseDialog = activity.findViewById(R.id.settings_erase_data_dialog)
        eraseDialogCard = activity.findViewById(R.id.settings_erase_dialog_data_card)

        settingsRoot.findViewById<View>((R.id.settings_erase_data_card)).setOnClickListener {
            onEraseDataClicked(it)
        }

        settingsBodyContainer = settingsRoot.findViewById(R.id.settings_body_container)

        // Runs only after every view is bound, because both layout and rendering read the fields
        // set above.
        adjustMargins()
        updatePageUI()

        // Starts the lock-screen service on each page creation when the switch is effectively on.
        // This uses the same test updatePageUI applies to the on knob.
        val canDraw = NcdHlUtils.canDrawOverlays()
        if (canDraw && SettingsPrefs.isShowOnLockscreen() && !SettingsPrefs.isAppDisabled()) {
            Logger.log(logTag, "Activating service for page init")
            LockScreenService.start()
        }

        // Required for onMessageEvent to receive CategoriesSelectedEvent; onDestroy unregisters.
        EventBus.getDefault().register(this)

        if (openCategoriesOnStart) {
            // Drops any earlier pending callback so only one delayed open is queued.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ goToCategoriesPage() }, 250)
        }
    }

    private fun onBackButtonClicked(view: View) {
        Logger.log(logTag, "backButton pressed")
        // onBackButtonPressed returns true only when it has just closed the erase dialog; in every
        // other case the activity is finished.
        if (!onBackButtonPressed()) {
            (context!! as Activity).finish()
        }
    }

    private fun onAboutClicked(view: View) {
        // Ignores repeated taps until handleResumePage clears the flag.
        if (aboutOpening)
            return

        aboutOpening = true
        val aboutPage = SettingsAboutPage(pageStack, context)

        FeedAnalytics.logAboutSelected()

        aboutPage.show()
    }

    /**
     * Tapping the visible off knob enables Wi-Fi download.
     */
    private fun onWifiDownloadOffClicked(view: View) {
        AppLaunchHelper.onSwitchClick(context!!)
        setWifiDownload(true)
    }

    /**
     * Only stores the value; analytics and events for this setting wait for onBackButtonPressed.
     */
    private fun onOpenMuteOnClicked(view: View) {
        AppLaunchHelper.onSwitchClick(context!!)
        setOpenFeedOnMute(false)
    }

    private fun onOpenMuteOffClicked(view: View) {
        AppLaunchHelper.onSwitchClick(context!!)
        setOpenFeedOnMute(true)
    }

    private fun onEraseDataClicked(view: View) {
        Logger.log(logTag, "erase")

        // The network test runs before the dialog opens. When offline, the user sees a toast and
        // nothing is erased.
        if (NcdHlUtils.isNetworkConnected()) {
            // Swallow touches so they don't reach the page below the dialog
            eraseDialog.setOnTouchListener { v: View, event: MotionEvent -> true }
            NcdHlUtils.fadeIn(eraseDialog, animationDuration)

            // These listeners are set again each time the dialog opens, and the new ones replace
            // the old.
            eraseDialog.findViewById<View>(R.id.settings_erase_dialog_erase).setOnClickListener {
                onEraseConfirmed(it)
            }
            eraseDialog.findViewById<View>(R.id.settings_erase_dialog_cancel).setOnClickListener {
                onEraseCancelled(it)
            }
        } else {
            Toast.makeText(context!!, context!!.resources.getString(R.string.require_network_connection_for_deleting), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Clears every key in the shared preferences, including all SettingsPrefs values, so they fall
     * back to their defaults. It then requests user deletion, clears cached data, notifies
     * subscribers, stops the service and closes the activity.
     */
    private fun onEraseConfirmed(view: View) {
        val activity = context!! as Activity
        val preferences: SharedPreferences = Global.getPreferences(context!!)
        preferences.edit().clear().apply()

        FeedAnalytics.logErasePersonalData(HomeScreenUpdater.instance.getCurrentUserUuid())

        HomeScreenUpdater.instance.startDeleteUser()

        NcdHlUtils.clearCachedData()

        EventBus.getDefault().post(AppDataErasedEvent())

        LockScreenService.stop()

        activity.finish()
    }

    private fun onEraseCancelled(view: View) {
        // Cancel only hides the dialog; no preference is touched.
        NcdHlUtils.fadeOutAndHide(eraseDialog, animationDuration)
    }

    private fun onSendFeedbackClicked(view: View) {
        // The category is set before the launch and changed to other only when the launch throws,
        // for example when no activity handles the intent.
        try {
            Global.setCategory("feedback")
            val intent = SettingsPrefs.getSendFeedbackIntent(context!!)
            // A null intent means there is no user ID yet or no email client; in the second case
            // getSendFeedbackIntent has already shown a toast.
            if (intent != null) {
                context!!.startActivity(intent)
            }
        } catch (exception: Exception) {
            Global.setCategory("other")
            Toast.makeText(context!!, "There is no email client configured.", Toast.LENGTH_SHORT).show()
        }
        // Logged on every tap, whether or not an email app opened.
        FeedAnalytics.logSendFeedbackSelected("settings")
    }

    private fun onCopyIdClicked(view: View) {
        val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the current user UUID as plain text with the label text.
        val clip = ClipData.newPlainText("text", HomeScreenUpdater.instance.getCurrentUserUuid())
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context!!, "User ID copied to clipboard", Toast.LENGTH_LONG).show()
    }

    private fun onAppearOnTopClicked(view: View) {
        // Only posts the event; this page opens no screen itself.
        EventBus.getDefault().post(LaunchAppearOnTopSettingsEvent())
    }

    private fun onShowOnLockscreenOnClicked(view: View) {
        AppLaunchHelper.onSwitchClick(context!!)
        toggleShowOnLockscreen(false)
    }

    private fun onShowOnLockscreenOffClicked(view: View) {
        AppLaunchHelper.onSwitchClick(context!!)
        toggleShowOnLockscreen(true)
    }

    /**
     * The tapped view is unused; both category targets run the same lambda.
     */
    private fun onCategoriesClicked(goToCategoriesPage: () -> Unit, view: View) {
        goToCategoriesPage()
    }

    private fun onCategoriesCountClicked(goToCategoriesPage: () -> Unit, view: View) {
        goToCategoriesPage()
    }

    private fun onWifiDownloadOnClicked(view: View) {
        AppLaunchHelper.onSwitchClick(context!!)
        setWifiDownload(false)
    }

    private fun setOpenFeedOnMute(value: Boolean) {
        SettingsPrefs.storeOpenFeedOnMute(value)
        openMuteChanged = true
        updatePageUI()
    }

    /**
     * Posts AppEvent when enabling and CachingEvent when disabling, then re-renders.
     */
    private fun setWifiDownload(value: Boolean) {
        SettingsPrefs.storeWifiDownload(value)
        if (value) {
            FeedAnalytics.logWifiDownloadEnabled()
            EventBus.getDefault().post(AppEvent())
        } else {
            FeedAnalytics.logWifiDownloadDisabled()
            EventBus.getDefault().post(CachingEvent())
        }
        updatePageUI()
    }

    /**
     * Shows a count only when selections exist and the parsed list is non-empty. Example: three
     * parsed categories with selections gives 3 followed by the select_categories string. Zero
     * categories, or no selections, gives the fixed prompt.
     */
    private fun updateCategoriesCount() {
        val categoriesSelections = UserCategories.getCategorySelections()
        val categories = UserCategories.parseSelectedCategories(categoriesSelections)
        val hasSelections = UserCategories.hasSelections()
        val currentNumberOfCategories = categories.length()
        val numberOfCategories = if (currentNumberOfCategories != 0 && hasSelections) currentNumberOfCategories else 0
        if (numberOfCategories != 0) {
            numberOfCategoriesTextView.text = "$numberOfCategories " + context!!.resources.getString(R.string.select_categories)
        } else {
            numberOfCategoriesTextView.text = "Set your preferred categories"
        }
    }

    /**
     * Clears the window flag set in bindViews before the base teardown, then drops the context and
     * any pending handler callbacks.
     */
    public override fun onDestroy() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        super.onDestroy()

        // After this point any handler that reaches context!! throws, so the delayed categories
        // open is dropped.
        context = null
        handler.removeCallbacksAndMessages(null)

        // Destroys a categories page that is still open together with this one.
        categoriesPage?.onDestroy()
        categoriesPage = null

        // Matches the register call in bindViews so the bus keeps no reference to this page.
        EventBus.getDefault().unregister(this)
    }

    override fun adjustMargins() {
        super.adjustMargins()

        // Example with window width 1000 px and display scale 2. The body margin is 1000 * 0.14 /
        // 2 = 70 px per side. The erase dialog margin is (1000 - 720) / 2 = 140 px per side. In
        // compact mode the body margin is 0 and the dialog keeps page_side_padding.
        val lp = settingsBodyContainer.layoutParams as FrameLayout.LayoutParams
        var dialogSideMargin: Int = activity.resources.getDimension(R.dimen.page_side_padding).toInt()
        val isCompact = Global.getLastLayoutMode() == Global.LayoutMode.COMPACT
        val bodyMargin: Int
        if (!isCompact) {
            // 14% of the window width, split over both sides
            val indent: Float = Global.getWindowWidth() * 0.14F
            bodyMargin = (indent / 2).toInt()
            // Whatever is left beside a 360 dp wide dialog, split over both sides
            dialogSideMargin = ((Global.getWindowWidth() - 360 * Global.getDisplayScale()) / 2).toInt()
        } else {
            bodyMargin = 0
        }
        // Assigning layoutParams back is what makes each view apply the new margins.
        lp.marginStart = bodyMargin
        lp.marginEnd = bodyMargin
        settingsBodyContainer.layoutParams = lp

        val dialogLp: ConstraintLayout.LayoutParams = eraseDialogCard.layoutParams as ConstraintLayout.LayoutParams
        dialogLp.marginStart = dialogSideMargin
        dialogLp.marginEnd = dialogSideMargin
        eraseDialogCard.layoutParams = dialogLp
    }

    override fun handlePausePage(): Boolean {
        Logger.log(logTag, "handlePausePage")
        return true
    }

    /**
     * Re-renders on resume so a permission granted on another screen, such as the appear-on-top
     * settings, shows up at once.
     */
    override fun handleResumePage(): Boolean {
        Logger.log(logTag, "handleResumePage")
        aboutOpening = false
        updatePageUI()
        return true
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CategoriesSelectedEvent) {
        Logger.log(logTag, "*** onMessageEvent: SelectedCategoriesReceived")

        updateCategoriesCount()

        // Deletes the stored feed file before posting CategoriesChangedEvent.
        NcdHlUtils.deleteFeedFile()

        EventBus.getDefault().post(CategoriesChangedEvent())
    }

    override fun onBackButtonPressed(): Boolean {
        Logger.log(logTag, "onBackButtonPressed")

        // Applies the deferred mute result once. Enabling resets AudioControls and posts
        // LockScreenResetEvent, while disabling posts AudioUnmutedEvent.
        if (openMuteChanged) {
            if (SettingsPrefs.isOpenFeedOnMute()) {
                FeedAnalytics.logOpenFeedOnMuteEnabled()
                AudioControls.reset()
                EventBus.getDefault().post(LockScreenResetEvent())
            } else {
                FeedAnalytics.logOpenFeedOnMuteDisabled()
                EventBus.getDefault().post(AudioUnmutedEvent())
            }
            openMuteChanged = false
        }

        // With the erase dialog open, back only hides it and reports the press as handled.
        if (eraseDialog.visibility == View.VISIBLE) {
            NcdHlUtils.fadeOutAndHide(eraseDialog, animationDuration / 2)
            return true
        }

        // After onboarding, leaving settings turns monitoring off and relaunches
        // LockScreenActivity in a new task before this activity finishes.
        if (OnBoardingPage.isOnboardingDone()) {
            Global.setMonitoring(false)
            val intent = Intent(context!!, LockScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context!!.startActivity(intent)
        }
        (context!! as Activity).finish()
        return false
    }

    override fun onChildPageClosed(page: BasePage) {
        // Only the categories child refreshes the count; other closed children are ignored.
        if (page == categoriesPage) {
            updateCategoriesCount()
            categoriesPage = null
        }
    }

    /**
     * Every accessor reads or writes the shared preferences from Global.getPreferences with the
     * application context, so no page instance is needed. Defaults are true for show on lockscreen
     * and false for app disabled, Wi-Fi download and open feed on mute.
     */
    companion object SettingsPrefs {
        @JvmField val Companion = this // Java callers reach the companion as SettingsPage.Companion
        fun getSnackBarCategoryIds(): String? {
            return Global.getPreferences(LockApplication.getAppContext()).getString("SnackBarCategoryIds", "")
        }

        fun storeSnackBarCategoryIds(categories: String) {
            Global.getPreferences(LockApplication.getAppContext()).edit().putString("SnackBarCategoryIds", categories).apply()
        }

        /**
         * True when at least one activity accepts ACTION_SEND with type text/html.
         */
        private fun hasEmailClient(context: Context): Boolean {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/html"
            val packageManager = context.packageManager
            val list = packageManager.queryIntentActivities(intent, 0)
            return list.size != 0
        }

        /**
         * Returns null when there is no non-empty user ID. It also returns null, after showing a
         * toast, when no email client is found.
         */
        fun getSendFeedbackIntent(context: Context): Intent? {
            val userId: String? = HomeScreenUpdater.instance.getCurrentUserUuid()
            if (userId == null || userId.isEmpty()) {
                Logger.log("SettingsPage", "getSendFeedbackIntent -- userid has not been created")
                return null
            }

            // Check if email client is configured
            if (!hasEmailClient(context)) {
                Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show()
                return null
            }

            var body = ""
            body += "User ID: $userId"
            body += "\n"
            body += "Device Model: ${Build.MODEL}"
            body += "\n"
            body += "App Version: 1.2.19"
            body += "\n\n"
            body += "Please enter your thoughts here..."

            // The ACTION_SENDTO selector with a mailto URI limits the chooser to email apps, while
            // the ACTION_SEND intent carries the recipient, subject and body.
            val selectorIntent = Intent(Intent.ACTION_SENDTO)
            selectorIntent.data = Uri.parse("mailto:")

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.selector = selectorIntent
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@app.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Feedback")
            emailIntent.putExtra(Intent.EXTRA_TEXT, body)

            // Needed because the caller's context may not be an Activity.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            Logger.log("SettingsPage", "email body:\n$body")

            return emailIntent
        }

        fun storeShowOnLockscreen(value: Boolean) {
            Global.getPreferences(LockApplication.getAppContext()).edit().putBoolean("Show_On_Lockscreen", value).apply()
            // The read-back already sees the new value, since apply updates the in-memory
            // preferences at once.
            Logger.log("SettingsPage", "storeShowOnLockscreen " + isShowOnLockscreen())
        }

        fun isShowOnLockscreen(): Boolean {
            return Global.getPreferences(LockApplication.getAppContext()).getBoolean("Show_On_Lockscreen", true)
        }

        /**
         * Turning the app off also clears show on lockscreen, so updatePageUI shows that switch as
         * off and dimmed.
         */
        fun storeAppDisabled() {
            val prefs = Global.getPreferences(LockApplication.getAppContext())
            prefs.edit().putBoolean("AppDisabled", true).apply()
            prefs.edit().putBoolean("Show_On_Lockscreen", false).apply()

            Logger.log("SettingsPage", "storeAppDisabled true")
        }

        fun isAppDisabled(): Boolean {
            return Global.getPreferences(LockApplication.getAppContext()).getBoolean("AppDisabled", false)
        }

        fun storeWifiDownload(value: Boolean) {
            Global.getPreferences(LockApplication.getAppContext()).edit().putBoolean("WiFi_Download", value).apply()
            Logger.log("SettingsPage", "storeWifiDownload  " + isWifiDownload())
        }

        fun isWifiDownload(): Boolean {
            return Global.getPreferences(LockApplication.getAppContext()).getBoolean("WiFi_Download", false)
        }

        fun storeOpenFeedOnMute(value: Boolean) {
            Global.getPreferences(LockApplication.getAppContext()).edit().putBoolean("OpenFeedOnMute", value).apply()
            Logger.log("SettingsPage", "storeOpenFeedOnMute  " + isOpenFeedOnMute())
        }

        fun isOpenFeedOnMute(): Boolean {
            return Global.getPreferences(LockApplication.getAppContext()).getBoolean("OpenFeedOnMute", false)
        }
    }
}
