/*
 * Starts the app with an access token four minutes from expiry and checks that start-up refreshes
 * it, replacing both saved tokens. It then sets an already-expired access token and checks that a
 * feed request rejected for it triggers a refresh and is sent once more. The helpers count and
 * match "NCD.HL.DataFeed" log lines. The request counts therefore include the start-up refresh as
 * well as the one caused by the rejection.
 */
package app.hl.utils

import app.feed.FeedDataAvailableEvent
import com.samsung.android.interactivelockscreen.Global
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SessionRefreshAtStartTest {
    @Test
    fun accessTokenWithinFiveMinutesOfExpiryIsRefreshedAtStartAndARejectedRequestIsReplayedAfterRefresh() {
        // The saved access token still has four minutes, less than the five-minute margin.
        val (access, refresh, uuid) = Device.earlierLogin("sa-token-refresh", 240, 3600)
        val app = Device.boot {
            Global.getEncryptedPreferences(it).edit().putString("HighlightsAccessToken", access)
                .putString("HighlightsRefreshToken", refresh).putString("HighlightsUserUuid", uuid).commit()
        }
        assertTrue(logged("Access token expired. Refreshing tokens."))
        assertFalse(HomeScreenUpdater.instance.isAwaitingLogin)
        val prefs = Global.getEncryptedPreferences(app)
        // Waits until the saved access token is present and differs from the seeded one.
        assertTrue(Device.runUntil { prefs.getString("HighlightsAccessToken", null) !in listOf(null, access) })
        // A missing value falls back to the old token, so absence also fails the check.
        assertNotEquals(refresh, prefs.getString("HighlightsRefreshToken", refresh))

        // A feed request the backend rejects (its token has expired) waits for a refresh and is then sent again.
        val feeds = ArrayList<FeedDataAvailableEvent>()
        val subscriber = object {
            @Subscribe fun on(event: FeedDataAvailableEvent) { feeds.add(event) }
        }
        EventBus.getDefault().register(subscriber)
        // Index 0 is the access token, expired a minute ago, while its refresh token is valid for
        // an hour.
        HomeScreenUpdater.setAccessToken(Device.earlierLogin("sa-token-refresh", -60, 3600)[0])
        HomeScreenUpdater.instance.requestDataFeed("L0L1")
        assertTrue(Device.runUntil { feeds.isNotEmpty() })
        // Two refreshes: one at start-up, one after the rejected feed request.
        assertEquals(2, requests("RefreshToken request "))
        // Two attempts: the rejected one and the one replayed after the refresh.
        assertEquals(2, requests(" - attempt: "))
        EventBus.getDefault().unregister(subscriber)
    }

    /**
     * Lines with "response" or "failed" are skipped, so each request is counted once, as sent.
     */
    private fun requests(text: String) = ShadowLog.getLogsForTag("NCD.HL.DataFeed").count { text in it.msg && !it.msg.contains("response") && !it.msg.contains("failed") }

    private fun logged(text: String) = ShadowLog.getLogsForTag("NCD.HL.DataFeed").any { it.msg == text }
}
