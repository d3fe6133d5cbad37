/*
 * Checks how HomeScreenUpdater's feed request uses the "PreviousFeedIds" preference. The test
 * writes the list directly, asks for a feed, and records each answer's first item uuid through an
 * EventBus subscriber. A well-formed list is sent, so the backend answers with a different first
 * item. A list with an empty entry is removed and the answer is the same as with no list. The
 * subscriber is registered after Device.boot and unregistered in @After.
 */
package app.hl.utils

import app.feed.FeedDataAvailableEvent
import com.samsung.android.interactivelockscreen.Global
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

/** The feed request sends the ids already shown (saved by the feed); a saved list holding ",," is dropped unsent. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PreviousFeedIdsTest {
    /**
     * One uuid per FeedDataAvailableEvent, in arrival order, so index i holds the answer to the
     * i-th request.
     */
    private val firsts = ArrayList<String>()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeedDataAvailableEvent) {
        firsts.add(JSONObject(event.data).getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("uuid"))
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    @Test
    fun theIdsShownAreSentACorruptListIsRemovedAndNothingSent() {
        val app = Device.boot()
        EventBus.getDefault().register(this)
        HomeScreenUpdater.instance.setSamsungAccount("sa-token-ids", "ids-account")
        HomeScreenUpdater.instance.login()
        // Waits for the login to finish, not only for the uuid, so the requests below are sent at
        // once rather than held as pending.
        check(Device.runUntil { HomeScreenUpdater.getUserUuid() != null && !HomeScreenUpdater.isLoggingIn() })
        val (newest, next) = listOf("a0000000-0000-4000-8000-000000000012", "a0000000-0000-4000-8000-000000000011")
        val prefs = Global.getPreferences(app)

        // commit writes synchronously, so the request right after reads the new list.
        prefs.edit().putString("PreviousFeedIds", "$newest,$next").commit()
        HomeScreenUpdater.instance.requestDataFeed("L0L1")
        assertTrue(Device.runUntil { firsts.size == 1 })
        assertEquals("a0000000-0000-4000-8000-000000000010", firsts[0]) // the stand-in puts the ids sent last

        prefs.edit().putString("PreviousFeedIds", "$newest,,$next").commit()
        HomeScreenUpdater.instance.requestDataFeed("L0L1")
        assertTrue(Device.runUntil { firsts.size == 2 })
        // With the corrupt list dropped, the newest item leads again, as if nothing had been
        // shown.
        assertEquals(newest, firsts[1])
        assertFalse(prefs.contains("PreviousFeedIds"))
    }
}
