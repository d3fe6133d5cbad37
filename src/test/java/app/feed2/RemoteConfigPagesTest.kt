/*
 * Checks how the lock screen reacts to the remote config's version, required flag and disabled
 * flag. A newer optional version shows an update page that the store button or "not now" closes,
 * and a required one shows a page that back cannot close. The current version shows no page, and a
 * disabled app shows a sunset page. lockWith boots without sign-in, sets the backend config and
 * only then opens the lock screen without waiting for the feed, so the config is in place when the
 * activity asks for it. After each test the pages close and the config goes back to version 1 with
 * both flags off, below 1962, so it asks for nothing.
 */
package app.feed2

import android.app.KeyguardManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.feed2.LockScreenPages.shown
import app.feed2.LockScreenPages.view
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.utils.LockscreenService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

// The remote config (the stand-in's config.json) against the app's version code, 1962.
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class RemoteConfigPagesTest {
    /**
     * The store address that both update buttons are expected to open and that
     * Global.getAppUpdateUrl should return.
     */
    private val store = "https://example.com/store/lockfeed"

    @After
    fun close() {
        LockScreenPages.close()
        Device.backend.setConfig(1, false, false)
    }

    private fun lockWith(version: Int, required: Boolean, disabled: Boolean): LockScreenActivity {
        // The order matters: boot, then set the config, then lock, so the first config fetch
        // already sees these values.
        LockScreenPages.boot(signIn = false)
        Device.backend.setConfig(version, required, disabled)
        return LockScreenPages.lock(waitForFeed = false)
    }

    private fun button(page: Int, id: Int) = view<View>(page).findViewById<View>(id)

    @Test
    fun aNewerVersionOffersTheUpdateWhichOpensTheStoreOrIsPutOff() {
        // 1963 is one above the app's version code and not required, which selects the optional
        // update page.
        val lock = lockWith(1963, false, false)
        assertTrue(shown(R.id.update_available_page))
        button(R.id.update_available_page, R.id.update_button).performClick()
        assertEquals(store, shadowOf(lock).nextStartedActivity.dataString)
        assertTrue(Device.runUntil { view<View>(R.id.update_available_page).visibility == View.GONE })
        LockScreenPages.close()

        // A second lock after the store tap offers the update again, so the earlier tap was not
        // remembered as a dismissal.
        val again = LockScreenPages.lock(waitForFeed = false) // the next lock offers it again
        assertTrue(shown(R.id.update_available_page))
        button(R.id.update_available_page, R.id.not_now_button).performClick()
        assertTrue(Device.runUntil { view<View>(R.id.update_available_page).visibility == View.GONE })
        // "Not now" only hides the page; no activity starts.
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun aRequiredUpdateCannotBeDismissed() {
        val lock = lockWith(1963, true, false)
        assertTrue(shown(R.id.update_required_page))
        lock.onBackPressed()
        // A predicate that never holds makes runUntil just let 500 ms pass, giving the back press
        // time to act before the checks.
        Device.runUntil(500) { false }
        assertTrue(view<View>(R.id.update_required_page).isShown)
        assertFalse(lock.isFinishing)
        button(R.id.update_required_page, R.id.update_button).performClick()
        assertEquals(store, shadowOf(lock).nextStartedActivity.dataString)
        // Unlike the optional page, this one stays after the store opens.
        assertTrue(view<View>(R.id.update_required_page).isShown)
    }

    @Test
    fun theSameVersionShowsNoPage() {
        // Cleared so that the wait below passes only once the fetched config has set the address.
        Global.appUpdateUrl = ""
        // The required flag is on, but the version equals 1962, so neither update page should
        // appear.
        lockWith(1962, true, false)
        assertTrue(Device.runUntil { Global.getAppUpdateUrl() == store }) // the config has come
        Device.runUntil(500) { false }
        assertEquals(View.GONE, view<View>(R.id.update_required_page).visibility)
        assertEquals(View.GONE, view<View>(R.id.update_available_page).visibility)
        assertFalse(Global.isTablet()) // the about page's update card stays off
    }

    @Test
    fun aDisabledAppShowsTheSunsetPageAndStopsUntilASwipeUnlocks() {
        LockScreenPages.boot(signIn = false)
        val app = RuntimeEnvironment.getApplication()
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // The keyguard is locked before the lock screen opens, so back is ignored and finishing
        // waits for the unlock.
        keyguard.setKeyguardLocked(true)
        Device.backend.setConfig(1963, false, true) // disabled wins over a newer version
        val lock = LockScreenPages.lock(waitForFeed = false)
        assertTrue(shown(R.id.sunset_page))
        assertEquals(View.GONE, view<View>(R.id.update_available_page).visibility)
        assertTrue(SettingsPage.isAppDisabled())
        assertFalse(SettingsPage.isShowOnLockscreen())
        // Disabling stops the lock-screen service along with the on-lock-screen setting.
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        assertTrue(Device.runUntil { view<View>(R.id.swipe_to_unlock).isShown })
        lock.onBackPressed() // locked: back does nothing
        assertFalse(lock.isFinishing)
        val page = view<View>(R.id.sunset_page)
        val t = SystemClock.uptimeMillis()
        // The down event at y=1000 and the up event 200 ms later at y=600 make an upward swipe of
        // 400 px across the sunset page.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 1000f, 0))
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 300f, 600f, 0))
        keyguard.setKeyguardLocked(false) // the user unlocks
        // Finishing is checked only after the keyguard reads unlocked, following the swipe.
        assertTrue(lock.isFinishing)
    }
}
