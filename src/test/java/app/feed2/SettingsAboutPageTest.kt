/*
 * Covers the settings about page: its version label, the store, terms and privacy links, an update
 * card offered once the lock screen has learned of a newer version, closing and reopening, and a
 * hidden debug menu. boot sets the account and on-boarding flags in shared preferences before the
 * app starts, so MainActivity opens straight on settings. about opens the page, waits until it has
 * faded fully in and then drains the started activities, so each later tap reads only its own
 * intent. The debug test uses the paused main looper's idleFor to move the clock past the tap
 * window.
 */
package app.feed2

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.MainActivity
import com.samsung.android.interactivelockscreen.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSettings
import stubs.device.Device
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsAboutPageTest {
    /**
     * The flags are written in boot's callback so they are in place before the app first reads
     * them.
     */
    private fun boot() = Device.boot { it.getSharedPreferences("MySharedPref", 0).edit().putBoolean("SSOAccount", true).putBoolean("OnBoardingCompleted", true).commit() }

    private fun about(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.settings_about_title).performClick()
        // Waiting for alpha 1 as well as isShown lets the taps land after the fade-in has
        // finished.
        assertTrue(Device.runUntil { main.findViewById<View>(R.id.settings_about_page).run { isShown && alpha == 1f } })
        while (shadowOf(main).nextStartedActivity != null) continue
        return main
    }

    /**
     * Returns the activity intent the tap started, or null when it started none.
     */
    private fun MainActivity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun aboutShowsTheVersionOpensTheLinksAndOffersTheUpdate() {
        ShadowSettings.setCanDrawOverlays(true)
        Device.backend.setConfig(1963, false, false)
        boot()
        // The lock screen learns of the newer version from the config.
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        // The long wait leaves room for the config fetch; the about page's update card relies on
        // what the lock screen learned here.
        assertTrue(Device.runUntil(30_000) { lock.findViewById<View>(R.id.update_available_page).isShown })
        val main = about()

        assertEquals(main.getString(R.string.version_text) + " 1.2.19", main.findViewById<TextView>(R.id.version).text)
        assertTrue(main.findViewById<View>(R.id.settings_about_update_card).isShown)
        // The card is shown only because of the newer version seen above, and it opens the same
        // store address as the lock screen's button.
        assertEquals("https://example.com/store/lockfeed", main.tap(R.id.settings_about_update_card)!!.dataString)
        assertEquals("https://feed.example/terms.html", main.tap(R.id.button_terms_conditions)!!.dataString)
        assertEquals("https://feed.example/privacy.html", main.tap(R.id.button_privacy_notice)!!.dataString)

        // The back tap starts no activity; its return value is ignored.
        main.tap(R.id.settings_about_back_area)
        assertTrue(Device.runUntil { !main.findViewById<View>(R.id.settings_about_page).isShown })
        main.tap(R.id.settings_about_title)
        // Reopening after back shows the page again.
        assertTrue(Device.runUntil { main.findViewById<View>(R.id.settings_about_page).isShown })
    }

    @Test
    fun theDebugMenuOpensAfterTheLongPressAndEightTapsWithinSevenSeconds() {
        boot()
        val main = about()
        val version = main.findViewById<View>(R.id.version)
        val menuShown = { main.findViewById<View>(R.id.debug_menu_page).isShown }
        val wait = { ms: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

        // Eight taps alone are not enough, because the count needs a long press first.
        repeat(8) { version.performClick() }
        assertFalse(menuShown()) // no long press yet

        // 7100 ms is past the seven-second window, so the eight taps above no longer count.
        wait(7100)
        val down = SystemClock.uptimeMillis()
        version.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        Thread.sleep(5000) // held for five seconds; the release is the first tap
        version.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        wait(100)
        // The release plus these six make seven taps within the window, one short of eight.
        repeat(6) { version.performClick() }
        // Again past seven seconds, so the seven taps lapse.
        wait(7100)
        version.performClick() // the eighth comes too late: counting starts again
        assertFalse(menuShown())

        repeat(7) { version.performClick() }
        assertTrue(Device.runUntil { menuShown() })
    }
}
