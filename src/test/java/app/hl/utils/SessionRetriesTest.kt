/*
 * Exercises HomeScreenUpdater's account operations against the backend and against an unreachable
 * authority server. A logout with an expired token refreshes and is sent again, and a deletion
 * removes exactly one user. Login, deletion and logout each give up after five tries spaced by
 * growing delays. requests() counts matching log lines, and accountCleared() is the end state of a
 * logout or a successful deletion. The last test restores the authority server and unregisters its
 * subscriber in finally, so a failed assertion leaves the shared singleton usable.
 */
package app.hl.utils

import android.os.SystemClock
import app.feed.FeedDataFailedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SessionRetriesTest {
    private val api get() = HomeScreenUpdater.instance

    // Each request logs "<name> request <id>" as it is sent.
    private fun requests(name: String) = ShadowLog.getLogsForTag("NCD.HL.DataFeed").count { it.msg.matches(Regex("$name request [-0-9a-f]+")) }

    /**
     * Cleared means no user uuid in memory, login awaited, and neither the access token nor the
     * user uuid saved.
     */
    private fun accountCleared() = api.currentUserUuid == null && api.isAwaitingLogin &&
        HomeScreenUpdater.getHighlightsPrefs().getString("HighlightsAccessToken", null) == null &&
        HomeScreenUpdater.getHighlightsPrefs().getString("HighlightsUserUuid", null) == null

    @Test
    fun logoutRejectedForAnExpiredTokenRefreshesRetriesAndClearsTheAccount() {
        Device.boot()
        // The access token expired a minute ago and the refresh token lasts an hour, so the first
        // logout is rejected.
        val (access, refresh, uuid) = Device.earlierLogin("sa-token-logout", -60, 3600)
        HomeScreenUpdater.setAccessToken(access)
        HomeScreenUpdater.setRefreshToken(refresh)
        HomeScreenUpdater.setUserUuid(uuid)
        api.startLogout()

        assertTrue(Device.runUntil { !HomeScreenUpdater.isLoggingOut() && accountCleared() })
        // One refresh and two logouts: the rejected one and the retry with the new token.
        assertEquals(1, requests("RefreshToken"))
        assertEquals(2, requests("LogoutUser"))
    }

    @Test
    fun deleteUserRemovesTheUserAndClearsTheAccount() {
        Device.boot()
        api.setSamsungAccount("sa-token-delete", "account-delete")
        api.login()
        assertTrue(Device.runUntil { HomeScreenUpdater.getHighlightsPrefs().getString("HighlightsUserUuid", null) != null })
        // The count is taken before the deletion, so the check below shows exactly one user
        // removed.
        val users = Device.backend.userCount
        api.startDeleteUser()

        assertTrue(Device.runUntil { !HomeScreenUpdater.isDeletingUser() && accountCleared() })
        assertEquals(users - 1, Device.backend.userCount)
    }

    @Test
    fun loginLogoutAndDeleteMakeFiveTriesWithBackOff() {
        Device.boot()
        val failed = ArrayList<FeedDataFailedEvent>()
        val subscriber = object {
            @Subscribe fun on(event: FeedDataFailedEvent) { failed.add(event) }
        }
        EventBus.getDefault().register(subscriber)
        // Every try fails to connect, so each operation runs through all its retries.
        api.setAuthorityServer("127.0.0.1:1") // nothing listens there
        try {
            // Login: five tries, then the feed waiting for it fails.
            api.setSamsungAccount("sa-token-retries", "account-retries")
            var start = SystemClock.uptimeMillis()
            api.login()
            api.requestDataFeed("L0L1")
            assertTrue(Device.runUntil(30_000) { !HomeScreenUpdater.isLoggingIn() })
            // Five tries means four waits between them.
            assertEquals(5, requests("LoginUser"))
            assertTrue(SystemClock.uptimeMillis() - start >= 9500) // 0.5 + 1 + 3 + 5 s between the tries
            // The result is ignored; the next assertion reports a missing or different failure.
            Device.runUntil(1000) { failed.isNotEmpty() }
            assertEquals(listOf("Log in failed"), failed.map { it.message })

            // Delete: five tries, then the account is kept.
            HomeScreenUpdater.setUserUuid("user-kept")
            start = SystemClock.uptimeMillis()
            api.startDeleteUser()
            assertTrue(Device.runUntil(30_000) { !HomeScreenUpdater.isDeletingUser() })
            assertEquals(5, requests("DeleteUser"))
            assertTrue(SystemClock.uptimeMillis() - start >= 9500)
            assertEquals("user-kept", api.currentUserUuid)

            // Logout: five tries, then the account is cleared all the same.
            start = SystemClock.uptimeMillis()
            api.startLogout()
            assertTrue(Device.runUntil(30_000) { !HomeScreenUpdater.isLoggingOut() && accountCleared() })
            assertEquals(5, requests("LogoutUser"))
            assertTrue(SystemClock.uptimeMillis() - start >= 9500)
        } finally {
            // Restored because the updater is a singleton and keeps this server for the rest of
            // the JVM.
            api.setAuthorityServer("127.0.0.1")
            EventBus.getDefault().unregister(subscriber)
        }
    }
}
