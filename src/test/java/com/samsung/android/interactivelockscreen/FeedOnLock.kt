package com.samsung.android.interactivelockscreen

import android.app.Application
import android.app.KeyguardManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.recyclerview.widget.RecyclerView
import app.feed.CurrentIndexEvent
import app.feed.ItemData
import app.feed2.FeedScreen
import app.hl.utils.HomeScreenUpdater
import com.samsung.android.interactivelockscreen.utils.LockscreenService
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import stubs.device.Device
import java.time.Duration

/**
 * Test glue for the feed on the lock screen: a signed-in phone whose app runs its lock-screen
 * service, a lock that opens LockScreenActivity, and touches on the feed's views.
 */
class FeedOnLock private constructor(val app: Application, private val service: ServiceController<LockscreenService>) {
    /**
     * Set by lock(); release() checks it before closing, as a test may fail before any lock.
     */
    lateinit var activity: ActivityController<LockScreenActivity>
    val list: RecyclerView get() = activity.get().findViewById(R.id.feedRecycler)
    /**
     * Every current index in order, from CurrentIndexEvent; last() is the current item, so
     * current() needs lock() first.
     */
    val shownIndexes = ArrayList<Int>()
    private val keyguard get() = shadowOf(app.getSystemService(KeyguardManager::class.java))

    @Subscribe
    fun onEvent(event: CurrentIndexEvent) {
        shownIndexes.add(event.index)
    }

    /** Locks the phone; the lock-screen service opens LockScreenActivity, which shows the feed. */
    fun lock(untilPlaying: Boolean = true): FeedOnLock {
        // Unlocked, then locked 1.5 s later, so every lock is a change from unlocked, even when
        // the keyguard was already locked.
        keyguard.setKeyguardLocked(false)
        Device.runUntil(1500) { false }
        keyguard.setKeyguardLocked(true)
        var next: android.content.Intent? = null
        // The activity is built from the intent the service started, so it receives the same
        // extras.
        check(Device.runUntil { next = shadowOf(app).nextStartedActivity; next?.component?.className == LockScreenActivity::class.java.name })
        activity = Robolectric.buildActivity(LockScreenActivity::class.java, next).setup()
        // In touch mode no view takes focus and scrolls the list to itself.
        check(list.isInTouchMode)
        // Up to 20 s for item 0's media to load and start playing.
        if (untilPlaying) check(Device.runUntil(20_000) { itemAt(0)?.let { it.mediaReady && !it.isPaused() } == true })
        return this
    }

    fun close() {
        activity.pause().stop().destroy()
    }

    /** Ends the feed, the lock-screen service (its watcher thread would outlive the test) and the bus subscription. */
    fun release() {
        // close() only if lock() ran and the activity is not destroyed yet, since FeedNextLockTest
        // closes it itself.
        if (this::activity.isInitialized && !activity.get().isDestroyed) close()
        service.destroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Null when the position has no view holder: it is off screen or not laid out yet.
     */
    fun itemAt(index: Int) = (list.findViewHolderForAdapterPosition(index)?.itemView as BaseVideoItemView?)

    fun current() = itemAt(shownIndexes.last())!!

    /** The feed item at a list position, as the app holds it (the endless list repeats the items). */
    fun data(index: Int) = (list.adapter as ItemAdapter).let { ItemData(it.items!![index % it.getDataCount()] as JSONObject) }

    fun playing(item: BaseVideoItemView) = item.videoView.player?.isPlaying == true

    /** A swipe up (down: back) over the list, as the debug menu's auto tester makes it; waits until that item plays. */
    fun swipeUp(back: Boolean = false) {
        // The upward drag goes from 60% to 20% of the height; back reverses it, so the target
        // index is one up or one down.
        val next = shownIndexes.last() + if (back) -1 else 1
        drag(list.width / 2f, list.height * (if (back) 0.2f else 0.6f), list.width / 2f, list.height * (if (back) 0.6f else 0.2f))
        check(Device.runUntil(15_000) { shownIndexes.last() == next && itemAt(next)?.let { playing(it) } == true }) {
            "swipe to $next: shown $shownIndexes, state ${list.scrollState}, " + (0 until list.childCount).map { list.getChildAt(it).let { c -> "${(c as BaseVideoItemView).index}@${c.top}:${c.videoView.player?.playbackState}/${c.videoView.player?.isPlaying}" } }
        }
    }

    fun drag(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 10) {
        val t = SystemClock.uptimeMillis()
        send(t, t, MotionEvent.ACTION_DOWN, x0, y0)
        // Example: 10 moves 30 ms apart after the down at t; the up follows at t + 310 ms.
        for (k in 1..steps) send(t, t + k * 30L, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / steps, y0 + (y1 - y0) * k / steps)
        send(t, t + steps * 30L + 10, MotionEvent.ACTION_UP, x1, y1)
    }

    /** A swipe to the left over the list. */
    fun swipeLeft() {
        drag(list.width * 0.8f, list.height / 2f, list.width * 0.2f, list.height / 2f, steps = 5)
        // A swipe to the left raises no index event to wait on, so 300 ms of idling let its
        // click-through start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** A tap in the middle of the list; [second] makes it a double tap. */
    fun tap(second: Boolean = false) {
        val x = list.width / 2f
        val y = list.height / 2f
        val t = SystemClock.uptimeMillis()
        send(t, t, MotionEvent.ACTION_DOWN, x, y)
        send(t, t + 50, MotionEvent.ACTION_UP, x, y)
        if (second) {
            send(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y)
            send(t + 150, t + 200, MotionEvent.ACTION_UP, x, y)
        }
        // Both the single tap and the double tap settle before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) // past the double-tap timeout
    }

    private fun send(down: Long, time: Long, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(down, time, action, x, y, 0)
        list.dispatchTouchEvent(event)
        // The event is recycled once dispatched; the list handles it synchronously.
        event.recycle()
    }

    companion object {
        fun title(item: View) = item.findViewById<TextView>(R.id.title).text.toString()

        /** Boots a phone whose user has signed in (on-boarding done) and whose app runs its lock-screen service. */
        fun signedIn(): FeedOnLock {
            ShadowSettings.setCanDrawOverlays(true)
            val app = Device.boot {
                // This user has rated the app already: no review prompt (AppReviewPageTest) comes over the feed on a like.
                Global.getPreferences(it).edit().putBoolean("SSOAccount", true).putBoolean("OnBoardingCompleted", true).putBoolean("AppReviewProvided", true).commit()
            }
            // A phone used by touch is in touch mode (no view takes focus and scrolls the list to it).
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            FeedScreen.ids.clear() // the ids shown, kept by the feed for the JVM's life
            // An account is set before login, and login is polled until a user uuid exists and no
            // login is running.
            HomeScreenUpdater.instance.setSamsungAccount("sa-token-feed", "feed-account")
            HomeScreenUpdater.instance.login()
            check(Device.runUntil { HomeScreenUpdater.getUserUuid() != null && !HomeScreenUpdater.isLoggingIn() })
            // The service the app started at boot is run by hand: create, then startCommand with
            // flags 0 and start id 1.
            val service = shadowOf(app).allStartedServices.first { it.component?.className == LockscreenService::class.java.name }
            val watcher = Robolectric.buildService(LockscreenService::class.java, service).create().startCommand(0, 1)
            // Registered so CurrentIndexEvent reaches onEvent; release() unregisters it.
            return FeedOnLock(app, watcher).also { EventBus.getDefault().register(it) }
        }
    }
}
