/*
 * Seeds the encrypted preferences with a saved session before the app starts and checks what
 * HomeScreenUpdater makes of it. An access token with six minutes left is kept as saved and no
 * refresh is sent. When both tokens have expired, the app awaits login, the tokens and the user
 * uuid are removed, and the account id is kept. Device.earlierLogin returns access token, refresh
 * token and user uuid; its second and third arguments are their lifetimes in seconds. The boot
 * block runs before the app reads the preferences, which is why the values are written there.
 */
package app.hl.utils

import com.samsung.android.interactivelockscreen.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import stubs.device.Device

// Each test starts the app once; HomeScreenUpdater reads the saved session in its static set-up, so
// the two starts are in two classes (each class runs in its own JVM).
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SessionAtStartTest {
    @Test
    fun accessTokenWithMoreThanFiveMinutesLeftIsUsedAsSaved() {
        // 360 s is six minutes, above the five-minute margin, and the refresh token lasts an hour.
        val (access, refresh, uuid) = Device.earlierLogin("sa-token-valid", 360, 3600)
        Device.boot {
            Global.getEncryptedPreferences(it).edit().putString("HighlightsAccessToken", access)
                .putString("HighlightsRefreshToken", refresh).putString("HighlightsUserUuid", uuid).commit()
        }

        assertTrue(ShadowLog.getLogsForTag("NCD.HL.DataFeed").any { it.msg == "Access token valid" })
        assertFalse(HomeScreenUpdater.instance.isAwaitingLogin)
        assertEquals(uuid, HomeScreenUpdater.instance.currentUserUuid)
        // Runs a second so any refresh that had been scheduled would have logged its request.
        Device.runUntil(1000) { false }
        assertFalse(ShadowLog.getLogsForTag("NCD.HL.DataFeed").any { it.msg.startsWith("RefreshToken request") })
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SessionExpiredAtStartTest {
    @Test
    fun bothTokensExpiredRequiresLoginAndDropsTheSavedSession() {
        // -60 and -30 mean both tokens expired before the start.
        val (access, refresh, uuid) = Device.earlierLogin("sa-token-expired", -60, -30)
        val app = Device.boot {
            Global.getEncryptedPreferences(it).edit().putString("HighlightsAccessToken", access)
                .putString("HighlightsRefreshToken", refresh).putString("HighlightsUserUuid", uuid)
                .putString("SamsungAccountID", "account-1").commit()
        }

        assertTrue(HomeScreenUpdater.instance.isAwaitingLogin)
        assertNull(HomeScreenUpdater.instance.currentUserUuid)
        val prefs = Global.getEncryptedPreferences(app)
        assertNull(prefs.getString("HighlightsAccessToken", null))
        assertNull(prefs.getString("HighlightsRefreshToken", null))
        assertNull(prefs.getString("HighlightsUserUuid", null))
        // Only the session is dropped; the account id survives for the next login.
        assertEquals("account-1", prefs.getString("SamsungAccountID", null))
        // While login is awaited, a feed request is not sent and only logs "Awaiting login".
        HomeScreenUpdater.instance.requestDataFeed("L0L1")
        assertTrue(ShadowLog.getLogsForTag("NCD.HL.DataFeed").any { it.msg == "Awaiting login" })
    }
}
