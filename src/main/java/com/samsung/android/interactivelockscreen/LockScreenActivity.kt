/*
 * Shows itself over the keyguard and turns the screen on. It then registers on EventBus and starts
 * the network watcher, the video and image caches and FeedScreen, and onDestroy stops them again.
 * Resume, pause, back and configuration calls go through the page stack to its pages. The liked
 * and profile pages are made on first use and kept; review, update and sunset pages are made anew
 * per event. Its subscribers run on the main thread and handle what needs the activity: starting
 * intents, snack bar messages, the caption sheet, fit/fill toggling, finishing on data erase and
 * acting on the remote config.
 */
package com.samsung.android.interactivelockscreen

import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.feed.AppDataErasedEvent
import app.feed.AppPausedEvent
import app.feed.ConfigurationEvent
import app.feed.FeedRequestSettings
import app.feed.LikeEvent
import app.feed.LaunchAppearOnTopSettingsEvent
import app.feed.MessageEvent
import app.feed.PublisherSelectedEvent
import app.feed.ToggleFitFillEvent
import app.feed.VolumeKeyEvent
import app.feed2.AppReviewPage
import app.feed2.FeedScreen
import app.feed2.LikedThumbnailsPage
import app.feed2.ProfileThumbnailsPage
import app.feed2.SettingsPage
import app.feed2.SunsetPage
import app.feed2.UpdateAvailablePage
import app.feed2.UpdateRequiredPage
import app.hl.utils.ClickOrigins
import app.hl.utils.FeedAnalytics
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.ImageCache
import app.hl.utils.LockScreenService
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.NetworkStatusWatcher
import app.hl.utils.PageStack
import app.hl.utils.ScrollTester
import app.hl.utils.SnackBar
import app.hl.utils.VideoCacheManager
import com.samsung.android.interactivelockscreen.views.CaptionSheet
import feed.MoreCaptionEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shown over the keyguard when the phone locks: hosts the feed and the pages pushed over it, and
 * hands on the events that ask the host for something (start an intent, show a message, show a
 * caption, the remote config's pages).
 */
class LockScreenActivity : AppCompatActivity() {
    private val logTag = "NCD.HL.LockScreenActivity"

    /**
     * The activity has one stack, and every page built here is given it, so back, pause, resume
     * and destroy reach whichever page is on top.
     */
    internal val pageStack = PageStack()
    private lateinit var feedScreen: FeedScreen
    private lateinit var networkStatusWatcher: NetworkStatusWatcher
    // The liked videos and publisher profile pages over the feed, made when first opened and ended
    // with the activity. The liked icon over the feed opens the liked page.
    private var likedThumbnailsPage: LikedThumbnailsPage? = null
    private var profileThumbnailsPage: ProfileThumbnailsPage? = null
    /**
     * Built against lock_screen_root on first access and reused after that; the getter is public,
     * so other callers get this same instance.
     */
    val likedPage get() = likedThumbnailsPage ?: LikedThumbnailsPage(pageStack, this, findViewById(R.id.lock_screen_root)).also { likedThumbnailsPage = it }
    private var appReviewPage: AppReviewPage? = null
    private val profilePage get() = profileThumbnailsPage ?: ProfileThumbnailsPage(pageStack, this, findViewById(R.id.lock_screen_root)).also { profileThumbnailsPage = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContentView(R.layout.activity_lock_screen)
        // Screen metrics are read before the feed is built and read again in
        // onConfigurationChanged.
        NcdHlUtils.updateScreenMetrics(this)
        Global.setVideoEnabled(true)
        Global.setAudioManager(getSystemService(AudioManager::class.java)) // AudioControls reads the music volume

        // Registered before FeedScreen.start, so events posted while the feed starts already reach
        // the subscribers here.
        EventBus.getDefault().register(this)
        networkStatusWatcher = NetworkStatusWatcher(this)
        networkStatusWatcher.start()
        VideoCacheManager.init() // the feed's videos and images are cached ahead (FeedScreen starts them)
        ImageCache.init()
        feedScreen = FeedScreen(pageStack, this, findViewById<RecyclerView>(R.id.feedRecycler))
        feedScreen.start()
        findViewById<View>(R.id.liked_icon).setOnClickListener { FeedAnalytics.INSTANCE.logOpenLikedPage(); likedPage.onLikedIconSelected() }
        ScrollTester.setActivity(this) // the debug menu's auto tester swipes this feed
        // A test already marked running restarts against this activity, which setActivity has just
        // handed to the tester.
        if (ScrollTester.getRunning()) ScrollTester.startScrollTest()
        HomeScreenUpdater.instance.requestConfigIfIdle()
    }

    override fun onResume() {
        super.onResume()
        // The global paused flag is cleared before the top page resumes, and in onPause it is set
        // before the top page pauses.
        Global.setAppPaused(false)
        pageStack.onResume()
    }

    override fun onPause() {
        super.onPause()
        Global.setAppPaused(true)
        EventBus.getDefault().post(AppPausedEvent())
        pageStack.onPause()
    }

    override fun onDestroy() {
        // Closed liked and profile pages are off the stack, so pageStack.destroy would miss them;
        // open ones are on it and get destroyed there, so each page gets dispatchDestroy only
        // once.
        listOfNotNull(likedThumbnailsPage, profileThumbnailsPage).filter { !it.isOpen() }.forEach { it.dispatchDestroy() }
        // Pages are destroyed top first; the stack's destroying flag keeps each page below from
        // being resumed as the pages above it are removed.
        pageStack.destroy()
        ScrollTester.release()
        networkStatusWatcher.stop()
        VideoCacheManager.shutDown()
        ImageCache.stop()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Metrics are refreshed before the pages lay out again, so they see the new size.
        NcdHlUtils.updateScreenMetrics(this)
        pageStack.onConfigurationChanged()
    }

    @Deprecated("Back goes to the top page first")
    override fun onBackPressed() {
        // The default back handling runs only when no page takes the press, which includes an
        // empty stack.
        if (!pageStack.onBackPressed()) super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true keeps both volume keys from the system's default handling; only the
        // subscribers of VolumeKeyEvent see them, with the key code.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            EventBus.getDefault().post(VolumeKeyEvent(keyCode))
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FeedRequestSettings) {
        startActivity(event.intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // With delayMs 0 the snack bar still waits for the next pass of the main looper.
        Handler(Looper.getMainLooper()).postDelayed({
            SnackBar.show(this, findViewById<ViewGroup>(R.id.snack_bar_holder), event.message, "OK") {}
        }, event.delayMs)
    }

    // A like prompts for a review, unless the prompt is open, the user rated or sent feedback, or
    // it was shown within a day.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LikeEvent) {
        val prefs = Global.getPreferences(this)
        // The show time defaults to 0, so a prompt that was never shown passes the day check.
        // Shown at time T, a like at T plus 23 hours is skipped and a like at T plus 25 hours
        // opens the prompt.
        if (appReviewPage?.isOpen() == true || prefs.getBoolean("AppReviewProvided", false) ||
            System.currentTimeMillis() - prefs.getLong("AppReviewShowTime", 0L) < DateUtils.DAY_IN_MILLIS) return
        // A new page is made each time; the field is kept only for the isOpen check above.
        appReviewPage = AppReviewPage(pageStack, this, "like").also { it.show() }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PublisherSelectedEvent) {
        // The origin is read when the tap arrives, from whichever page category is current then.
        profilePage.onProfileThumbnailSelected(event.publisherUuid, ClickOrigins.getOrigin())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MoreCaptionEvent) {
        // A MoreCaptionEvent with isEnable false does nothing.
        if (event.isEnable) CaptionSheet(event.captionText).show(supportFragmentManager, "caption")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LaunchAppearOnTopSettingsEvent) {
        // The "package:" URI opens the overlay permission screen on this app's own entry.
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ToggleFitFillEvent) {
        // Global.fitMode: fit (true) or fill (false) mode of the videos.
        Global.setFitMode(!Global.isFitMode())
        // The item rebinds and relayouts after the flag flips, so it reads the new mode.
        event.itemView.bindView()
        event.itemView.updateLayout()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppDataErasedEvent) {
        // Finishing leads on to onDestroy, which tears down the pages, caches and subscriptions.
        finish()
    }

    // The remote config: a newer version offers or requires the update, a disabled app shows the
    // sunset page and stops the lock-screen service.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ConfigurationEvent) {
        val app = LockApplication.application
        Global.appUpdateUrl = event.updateUrl
        Global.setTablet(event.version > app.versionCode)
        Logger.info(logTag, "Config: version ${event.version}, required ${event.updateRequired}, disabled ${event.isDisabled}")
        // Disabled wins over any update: version 12 against an installed versionCode of 10 with
        // isDisabled true shows only the sunset page.
        if (event.isDisabled) {
            SettingsPage.storeAppDisabled()
            LockScreenService.stop()
            SunsetPage(pageStack, this).dismiss()
        } else if (event.version > app.versionCode) {
            if (event.updateRequired) UpdateRequiredPage(pageStack, this, event.updateUrl).showPage()
            else UpdateAvailablePage(pageStack, this, event.updateUrl).animateIn()
        }
    }
}
