package app.hl.utils

import android.os.SystemClock
import app.feed.FeedDataAvailableEvent
import app.feed.FeedDataFailedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

/** The rules the feed and the likes rest on: back-off, the 30-second guard, 401 handling, one like request at a time. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HomeScreenUpdaterFeedTest {
    private val api get() = HomeScreenUpdater.instance
    /**
     * The "data" object of each delivered feed, in order of arrival.
     */
    private val feeds = ArrayList<JSONObject>()
    private val failures = ArrayList<Long>() // main-looper time of each failure
    /**
     * When true, each failure asks for the feed again, which drives the back-off chain.
     */
    private var askAgain = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeedDataAvailableEvent) {
        feeds.add(JSONObject(event.data).getJSONObject("data"))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeedDataFailedEvent) {
        failures.add(SystemClock.uptimeMillis())
        if (askAgain) api.requestDataFeed("L0L1") // as the feed screen does
    }

    private fun boot(signIn: Boolean = true) {
        Device.boot()
        EventBus.getDefault().register(this)
        api.clearAccountData() // signed out (the session lives as long as the JVM)
        // Start with no failed attempts counted, so the first delay is zero.
        api.resetFeedAttempts()
        if (signIn) login()
    }

    private fun login() {
        api.setSamsungAccount("sa-token-rules", "rules-account")
        api.login()
        // Logged in means the uuid is saved and no login is still running.
        check(Device.runUntil { HomeScreenUpdater.getUserUuid() != null && !HomeScreenUpdater.isLoggingIn() })
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    @Test
    fun aFailedFeedIsAskedAgainAfter05_1_3_5SecondsAndASuccessResetsTheBackOff() {
        boot()
        // Four failures, then a success, make five requests in all.
        Device.backend.failNextFeeds(4)
        askAgain = true
        val start = SystemClock.uptimeMillis()
        api.requestDataFeed("L0L1")
        assertTrue(Device.runUntil(30_000) { feeds.size == 1 })
        // Time from the request to the first failure, then between failures. For example, a start
        // at 0 with failures at 120 and 700 gives 120 and 580.
        val gaps = (listOf(start) + failures).zipWithNext { a, b -> b - a }
        // Each attempt waits at least its delay, and less than the next one (the rest is the round trip).
        for ((gap, delays) in gaps.zip(listOf(0L, 500L, 1000L, 3000L, 5000L).zipWithNext())) assertTrue("$gaps", gap >= delays.first && gap < delays.second)

        Device.backend.failNextFeeds(1)
        askAgain = false
        val again = SystemClock.uptimeMillis()
        api.requestDataFeed("L0L1")
        // The four earlier failures plus this one.
        assertTrue(Device.runUntil { failures.size == 5 })
        assertTrue(failures.last() - again < 500) // the success reset the attempts: no delay
    }

    @Test
    fun aRequestWithin30SecondsOfAPendingOneIsDroppedLaterOneReplacesIt() {
        boot(signIn = false)
        api.requestDataFeed("first") // pending until the login
        api.requestDataFeed("dropped")
        Thread.sleep(30_100) // the guard reads the wall clock
        api.requestDataFeed("replacing")
        login() // the login sends the pending request
        assertTrue(Device.runUntil { feeds.isNotEmpty() })
        Device.runUntil(1000) { false }
        // Only the last request is sent. "first" was replaced, and "dropped" was never kept.
        assertEquals(listOf("replacing"), feeds.map { it.getString("usage") })
    }

    @Test
    fun onA401TheTokensAreRefreshedAndTheFeedAndTheLikeAreSentAgain() {
        // The session made at login gets an access token that lives 3 s and a refresh token that
        // lives an hour.
        Device.backend.setTokenLifetimes(3, 3600)
        boot()
        // Tokens issued by the refresh get long lifetimes, so the refreshed session lasts the
        // whole test.
        Device.backend.setTokenLifetimes(3600, 30 * 86400)
        Thread.sleep(3500) // the stand-in's clock is the real one: the access token expires
        api.requestDataFeed("L0L1")
        val item = "a0000000-0000-4000-8000-000000000001"
        api.requestLike(item)
        assertTrue(Device.runUntil { feeds.size == 1 && item in Device.backend.getLikedIds(HomeScreenUpdater.getUserUuid()) })
        // The 401 is handled inside, so no failure event reaches subscribers.
        assertTrue(failures.isEmpty())
    }

    @Test
    fun oneLikeRequestAtATimeAnotherIsDroppedNotQueued() {
        boot()
        val liked = { Device.backend.getLikedIds(HomeScreenUpdater.getUserUuid()) }
        val (a, b) = listOf("a0000000-0000-4000-8000-000000000002", "a0000000-0000-4000-8000-000000000003")
        api.requestLike(a)
        // Sent while the like of a is in flight, so it is dropped, as is the unlike after it.
        api.requestLike(b)
        api.requestUnlike(a)
        // A null like uuid means no like request is in flight.
        assertTrue(Device.runUntil { HomeScreenUpdater.getLikeItemUuid() == null })
        Device.runUntil(500) { false }
        // Only the first like landed. Neither the like of b nor the unlike was queued.
        assertTrue(a in liked() && b !in liked())

        api.requestUnlike(a) // nothing in flight now
        assertTrue(Device.runUntil { a !in liked() })
    }
}
