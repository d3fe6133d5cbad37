package app.hl.utils

import android.content.Intent
import app.feed2.OnBoardingPage
import app.feed2.SettingsPage
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.utils.LockscreenService

/**
 * Starts and stops the foreground service that watches the keyguard, and says whether it should
 * run and whether a lock may open the feed.
 */
object LockScreenService {
    /**
     * A new Intent for each access; start and stop name the same service class.
     */
    private val intent: Intent
        get() = Intent(LockApplication.getAppContext(), LockscreenService::class.java)

    fun start() {
        // A service started this way must call startForeground soon after, or the system stops the
        // app.
        LockApplication.getAppContext().startForegroundService(intent)
    }

    fun stop() {
        LockApplication.getAppContext().stopService(intent)
    }

    // The same three conditions under which the settings show the feature as on.
    fun isEnabled(): Boolean =
        NcdHlUtils.canDrawOverlays() && SettingsPage.isShowOnLockscreen() && !SettingsPage.isAppDisabled()

    /**
     * Unlike isEnabled, this checks neither the overlay permission nor the lock-screen setting.
     */
    fun isReady(): Boolean = OnBoardingPage.isCompleted() && !SettingsPage.isAppDisabled()
}
