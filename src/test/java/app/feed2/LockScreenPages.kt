package app.feed2

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.hl.utils.HomeScreenUpdater
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.MainActivity
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.views.ItemView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import stubs.device.Device
import java.time.Duration

/**
 * Test glue for the pages over the lock screen: a phone whose user has signed in (on-boarding
 * done), with items liked at the backend stand-in through the app, and the lock screen showing
 * its feed; touches on the pages' views.
 */
object LockScreenPages {
    const val ARCHIVE = "b0000000-0000-4000-8000-000000000004" // the stand-in's publisher with 20 items
    /**
     * %012d pads n to twelve digits: archiveItem(7) ends in "000000000007".
     */
    fun archiveItem(n: Int) = "a1000000-0000-4000-8000-%012d".format(n)
    fun item(n: Int) = "a0000000-0000-4000-8000-%012d".format(n)

    lateinit var user: String
    private var controller: ActivityController<LockScreenActivity>? = null

    /** Boots the phone and signs a new user in; [signIn] false leaves the app signed out. */
    fun boot(signIn: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(true)
        val app = Device.boot()
        OnBoardingPage.setCompleted(true)
        // The network is validated and the storage has room: media3's downloads check both.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Registers 1 shl 22 = 4,194,304 blocks each as total, free and available.
        ShadowStatFs.registerStats(app.externalCacheDir!!, 1 shl 22, 1 shl 22, 1 shl 22)
        // Clearing the shown ids lets each test's feed start anew.
        FeedScreen.ids.clear() // the ids the feed has shown, kept for the JVM's life: each test's feed starts anew
        if (!signIn) return
        // The uuid from before is kept, so the wait below ends on the new user, not a previous
        // test's.
        val before = HomeScreenUpdater.getUserUuid()
        // nanoTime makes each boot's account token unique.
        HomeScreenUpdater.instance.setSamsungAccount("sa-token-pages-${System.nanoTime()}", "pages")
        HomeScreenUpdater.instance.login()
        check(Device.runUntil { HomeScreenUpdater.getUserUuid().let { it != null && it != before } })
        user = HomeScreenUpdater.getUserUuid()!!
    }

    /** Likes the items in this order, as the feed's like button asks the backend. */
    fun like(ids: List<String>) {
        for (id in ids) {
            // One like at a time: each request waits until no like is pending.
            check(Device.runUntil { HomeScreenUpdater.getLikeItemUuid() == null })
            HomeScreenUpdater.instance.requestLike(id)
        }
        // Done once the backend holds as many likes as were asked for. The user is new, so none
        // were there before.
        check(Device.runUntil { Device.backend.getLikedIds(user).size == ids.size })
    }

    /** The phone locks: the lock screen opens and shows the feed. */
    fun lock(waitForFeed: Boolean = true): LockScreenActivity {
        controller = Robolectric.buildActivity(LockScreenActivity::class.java).setup()
        val activity = controller!!.get()
        // Allows up to 15 s for the feed's first items.
        if (waitForFeed) check(Device.runUntil(15_000) { activity.findViewById<ViewGroup>(R.id.feedRecycler).childCount > 0 })
        return activity
    }

    /** Ends the lock screen and runs what it left queued (the bus's main-thread deliveries among it). */
    fun close() {
        // Skips an activity the test has already destroyed, so it is not destroyed twice.
        controller?.takeIf { !it.get().isDestroyed }?.pause()?.stop()?.destroy()
        controller = null
        // Runs 300 ms of queued work, since the condition never holds.
        Device.runUntil(300) { false }
    }

    /** The user leaves the lock screen for another app (a store, a mail app) and comes back. */
    fun leaveAndReturn() {
        // The lifecycle a return from another app goes through, in order.
        controller!!.pause().stop().restart().start().resume()
    }

    /**
     * Needs lock() first. Before it, or after close(), the controller is null.
     */
    fun <T : View> view(id: Int): T = controller!!.get().findViewById(id)

    /** Waits until the page's view is shown in full (its fade-in done). */
    fun shown(id: Int) = Device.runUntil { view<View>(id).let { it.isShown && it.alpha == 1f } }

    /** The thumbnail image in a grid row's slot (liked_v1.., profile_v1..). */
    fun thumbnail(row: View, slot: Int): View = row.findViewById<ViewGroup>(slot).getChildAt(0)

    /** The item a video pager shows, the one at the top of its list. */
    fun current(pager: ViewGroup) = (0 until pager.childCount).map { pager.getChildAt(it) as ItemView }.firstOrNull { it.top == 0 }

    /** A swipe up over a view, from 60 % to 20 % of its height. */
    fun swipeUp(target: View) {
        val x = target.width / 2f
        val t = SystemClock.uptimeMillis()
        // All events share the down time t, as one gesture.
        fun send(time: Long, action: Int, y: Float) = MotionEvent.obtain(t, time, action, x, y, 0).also { target.dispatchTouchEvent(it) }.recycle()
        send(t, MotionEvent.ACTION_DOWN, target.height * 0.6f)
        // Ten moves, 30 ms apart. At k = 10 the pointer is at 0.6 - 0.4 = 0.2 of the height.
        for (k in 1..10) send(t + k * 30L, MotionEvent.ACTION_MOVE, target.height * (0.6f - 0.04f * k))
        send(t + 310, MotionEvent.ACTION_UP, target.height * 0.2f)
    }

    /** A single tap in the middle of a view, confirmed once the double-tap timeout has passed. */
    fun tap(target: View) {
        val t = SystemClock.uptimeMillis()
        fun send(time: Long, action: Int) = MotionEvent.obtain(t, time, action, target.width / 2f, target.height / 2f, 0).also { target.dispatchTouchEvent(it) }.recycle()
        send(t, MotionEvent.ACTION_DOWN)
        send(t + 50, MotionEvent.ACTION_UP)
        // 400 ms outlasts the platform's default double-tap timeout of 300 ms, so the tap counts
        // as single.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** Settings, About, then the long press and eight taps on the version: the debug menu. */
    fun openDebugMenu(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.settings_about_title).performClick()
        assertTrue(Device.runUntil { main.findViewById<View>(R.id.settings_about_page).run { isShown && alpha == 1f } })
        val version = main.findViewById<View>(R.id.version)
        val down = SystemClock.uptimeMillis()
        version.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // The touch is held down five seconds before the up.
        Thread.sleep(5000)
        version.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        repeat(7) { version.performClick() }
        // Waits until the debug menu is fully shown.
        assertTrue(Device.runUntil { main.findViewById<View>(R.id.debug_menu_page).run { isShown && alpha == 1f } })
        return main
    }
}
