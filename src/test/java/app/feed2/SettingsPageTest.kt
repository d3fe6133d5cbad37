/*
 * Tests the main settings page. It covers the toggles, their stored settings and the service start
 * or stop they cause, and the lock-screen toggle greyed out without overlay permission or while
 * the app is disabled. It also covers copying the id, the feedback mail, the appear-on-top
 * permission intent, erasing data and going back to the lock screen. settings grants overlay
 * permission, boots with the account and on-boarding flags set, logs in a fresh account and
 * returns the ActivityController. A test can then pause and resume the activity so the page reads
 * the permission and disabled state again. Robolectric's shadows queue service and activity
 * starts, and each next call takes one off.
 */
package app.feed2

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.View
import app.hl.utils.HomeScreenUpdater
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.MainActivity
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.utils.LockscreenService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsPageTest {
    // A start after on-boarding, signed in with a new account.
    private fun settings(): ActivityController<MainActivity> {
        // Granted before boot, so the first setup sees the permission.
        ShadowSettings.setCanDrawOverlays(true)
        Device.boot { it.getSharedPreferences("MySharedPref", 0).edit().putBoolean("SSOAccount", true).putBoolean("OnBoardingCompleted", true).commit() }
        HomeScreenUpdater.instance.setSamsungAccount("sa-token-" + System.nanoTime(), "settings")
        HomeScreenUpdater.instance.login()
        assertTrue(Device.runUntil { HomeScreenUpdater.isLoggingIn().not() && HomeScreenUpdater.instance.getCurrentUserUuid() != null })
        // The controller is returned rather than the activity, so tests can drive pause and
        // resume.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Checks VISIBLE only, not isShown, so a parent's visibility does not count.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun togglesChangeTheirSettingAndThePage() {
        val settings = settings()
        val main = settings.get()
        val app = main.application
        // Drains the service starts from setup, so the checks below see only those caused by the
        // taps.
        while (shadowOf(app).nextStartedService != null) continue
        // The "on" view is the one shown while the setting is on; tapping it turns the setting off
        // and stops the service.
        main.tap(R.id.settings_show_on_lockscreen_toggle_on)
        assertFalse(SettingsPage.isShowOnLockscreen())
        assertTrue(main.shown(R.id.settings_show_on_lockscreen_toggle_off))
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        main.tap(R.id.settings_show_on_lockscreen_toggle_off)
        assertTrue(SettingsPage.isShowOnLockscreen() && main.shown(R.id.settings_show_on_lockscreen_toggle_on))
        // Turning it back on starts the service again.
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Tapping the "off" view turns Wi-Fi download on and swaps in the "on" view; the mute
        // toggle below works the same way.
        main.tap(R.id.settings_wifi_download_toggle_off)
        assertTrue(SettingsPage.isWifiDownload() && main.shown(R.id.settings_wifi_download_toggle_on))
        main.tap(R.id.settings_mute_toggle_off)
        assertTrue(SettingsPage.isOpenFeedOnMute() && main.shown(R.id.settings_mute_toggle_on))

        // Without overlay permission (back from elsewhere) the lock-screen toggle is greyed, shows
        // off and ignores taps.
        ShadowSettings.setCanDrawOverlays(false)
        // Pause and resume make the page read the overlay permission again.
        settings.pause().resume()
        assertTrue(main.shown(R.id.settings_permission_card) && main.shown(R.id.settings_show_on_lockscreen_toggle_off))
        // An alpha of 0.4 is the greyed-out look.
        assertEquals(0.4f, main.findViewById<View>(R.id.settings_show_on_lockscreen_container).alpha)
        main.tap(R.id.settings_show_on_lockscreen_toggle_off)
        // The stored setting is still on even though the toggle shows off, and the tap did not
        // change it.
        assertTrue(SettingsPage.isShowOnLockscreen())
        // No service starts, so the tap was ignored.
        assertNull(shadowOf(app).nextStartedService)

        // The same while the app is disabled (remote config), with the permission.
        ShadowSettings.setCanDrawOverlays(true)
        // Marks the app disabled, as the remote config would.
        SettingsPage.storeAppDisabled()
        settings.pause().resume()
        assertEquals(0.4f, main.findViewById<View>(R.id.settings_show_on_lockscreen_container).alpha)
        main.tap(R.id.settings_show_on_lockscreen_toggle_off)
        // The setting reads off here, and the tap does not turn it on.
        assertFalse(SettingsPage.isShowOnLockscreen())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun feedbackCopyIdAndAppearOnTopHandOnToTheSystem() {
        val settings = settings()
        val main = settings.get()
        val uuid = HomeScreenUpdater.instance.getCurrentUserUuid()
        main.tap(R.id.settings_copy_id_title)
        // The clipboard's first item holds the user uuid.
        assertEquals(uuid, main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        main.tap(R.id.settings_send_feedback_title)
        // No activity handles ACTION_SEND yet, so only a toast appears.
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast())
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(main.packageManager).addActivityIfNotPresent(mail)
        // Registers an activity for ACTION_SEND with text/html, so the feedback intent now finds a
        // receiver.
        shadowOf(main.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND, "text/html"))
        main.tap(R.id.settings_send_feedback_title)
        val feedback = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, feedback.action)
        // The mail body starts with the user uuid.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("User ID: $uuid"))

        ShadowSettings.setCanDrawOverlays(false)
        // Pause and resume make the page read the withdrawn permission.
        settings.pause().resume()
        main.tap(R.id.settings_goto_appear_on_top_title)
        val permission = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.action)
        // The package: URI points the system page at this app's own entry.
        assertEquals("package:${main.packageName}", permission.dataString)
    }

    @Test
    fun eraseAsksThenDeletesTheUserAndTheLocalData() {
        val main = settings().get()
        Device.setNetwork(null)
        main.tap(R.id.settings_erase_data_card)
        // Offline, erase only shows a toast and opens no dialog.
        assertEquals(main.getString(R.string.require_network_connection_for_deleting), ShadowToast.getTextOfLatestToast())
        assertFalse(main.shown(R.id.settings_erase_data_dialog))

        Device.setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        main.tap(R.id.settings_erase_data_card)
        assertTrue(main.shown(R.id.settings_erase_data_dialog))
        main.tap(R.id.settings_erase_dialog_cancel)
        assertTrue(Device.runUntil { !main.shown(R.id.settings_erase_data_dialog) })
        // The backend's user count before the erase, to check that exactly one user is deleted.
        val users = Device.backend.userCount
        main.tap(R.id.settings_erase_data_card)
        main.tap(R.id.settings_erase_dialog_erase)

        // The backend loses one user and the local uuid is cleared.
        assertTrue(Device.runUntil { Device.backend.userCount == users - 1 && HomeScreenUpdater.instance.getCurrentUserUuid() == null })
        // Erasing also resets on-boarding, stops the lock-screen service and finishes the
        // activity.
        assertFalse(OnBoardingPage.isCompleted())
        assertEquals(LockscreenService::class.java.name, shadowOf(main.application).nextStoppedService.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun backLeavesTheSettingsForTheLockScreen() {
        val main = settings().get()
        main.tap(R.id.settings_back_area)
        // Back starts the lock screen and finishes the settings activity.
        assertEquals(LockScreenActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
