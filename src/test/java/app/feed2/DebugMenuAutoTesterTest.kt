/*
 * One Robolectric test that switches on the debug menu's auto tester and checks that it drives the
 * lock-screen feed. It marks the account as SSO and on-boarding as done, signs in and waits for a
 * user UUID, then opens the debug menu and turns the switch on. It backs out three times until
 * LockScreenActivity is started, builds that activity from the recorded intent, and waits for the
 * first fully visible feed item to move from position 0 to 1.
 */
package app.feed2

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.hl.utils.HomeScreenUpdater
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.R
import org.junit.Assert.assertEquals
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
class DebugMenuAutoTesterTest {
    @Test
    fun theAutoTesterSwipesTheLockScreenFeed() {
        // Grants the overlay permission, as LockScreenPages.boot does.
        ShadowSettings.setCanDrawOverlays(true)
        Device.boot { it.getSharedPreferences("MySharedPref", 0).edit().putBoolean("SSOAccount", true).putBoolean("OnBoardingCompleted", true).commit() }
        HomeScreenUpdater.instance.setSamsungAccount("sa-token-autotester", "autotester")
        HomeScreenUpdater.instance.login()
        assertTrue(Device.runUntil { HomeScreenUpdater.instance.getCurrentUserUuid() != null })
        val main = LockScreenPages.openDebugMenu()
        // toggle_off is the view shown while the switch is off; clicking it turns the switch on.
        main.findViewById<View>(R.id.autoTesterContainer).findViewById<View>(R.id.toggle_off).performClick()

        // Back out of the menu, About and the settings: the lock screen opens, and its feed is swiped.
        main.onBackPressed()
        // Lets queued work run for 1000 ms between backs.
        Device.runUntil(1000) { false }
        main.onBackPressed()
        Device.runUntil(1000) { false }
        main.onBackPressed()
        // The third back starts LockScreenActivity; Robolectric records it as the next started
        // activity.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LockScreenActivity::class.java.name, intent.component!!.className)
        // Built from the recorded intent, so whatever that intent carries reaches the lock screen.
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java, intent).setup().get()
        val feed = lock.findViewById<RecyclerView>(R.id.feedRecycler)
        val first = { (feed.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() }
        // Waits up to 30 s for the feed to lay out with item 0 fully visible.
        assertTrue(Device.runUntil(30_000) { feed.childCount > 0 && first() == 0 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) // the first swipe comes after five
        // Position 1 fully visible means one swipe happened.
        assertTrue(Device.runUntil(30_000) { first() == 1 })
    }
}
