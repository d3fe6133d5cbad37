/*
 * Runs first-run on-boarding end to end. It boots the device, opens MainActivity, taps sign-in and
 * answers both account prompts while the backend lock is held. Once the category rows fill, it
 * taps three tiles, waits for a user uuid, drains the services started so far and taps done. It
 * then checks that the settings page shows, on-boarding is marked complete, three preferences
 * reached the backend, the lock-screen service was started and the on-boarding page is gone.
 */
package app.feed2

import android.view.View
import android.view.ViewGroup
import app.hl.utils.HomeScreenUpdater
import com.samsung.android.interactivelockscreen.MainActivity
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.utils.LockscreenService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSettings
import stubs.device.AccountApp
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class OnBoardingPageTest {
    @Test
    fun signInLoginAndCategoryChoiceCompleteOnBoarding() {
        ShadowSettings.setCanDrawOverlays(true)
        // The returned application is what shadowOf reads the started services from below.
        val app = Device.boot()
        // While its lock is held the backend answers nothing (a slow network), so the categories
        // page opens before the category groupings have arrived.
        val main = synchronized(Device.backend) {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.findViewById<View>(R.id.onboarding_sign_in).performClick()
            assertTrue(AccountApp.answer(main)) // sign-in
            assertTrue(AccountApp.answer(main)) // access token
            // The activity is returned out of the block, so the backend lock is released before
            // the wait for tiles; holding it any longer would keep the groupings from ever
            // arriving.
            main
        }
        // A lambda, so each poll of runUntil reads the row count afresh.
        val tiles = { main.findViewById<ViewGroup>(R.id.category_rows_container).childCount }
        assertTrue(Device.runUntil { tiles() == 2 }) // four groupings, two a row
        val rows = main.findViewById<ViewGroup>(R.id.category_rows_container)
        // Tiles sit two to a row: i=0 is row 0 slot 1, i=1 is row 0 slot 2, i=2 is row 1 slot 1,
        // so the first three groupings are picked.
        for (i in 0..2) rows.getChildAt(i / 2).findViewById<ViewGroup>(if (i % 2 == 0) R.id.category_item_1 else R.id.category_item_2)
            .findViewById<View>(R.id.background_card).performClick()
        // The preferences are stored under this uuid, so it must exist before done is tapped.
        assertTrue(Device.runUntil { HomeScreenUpdater.instance.getCurrentUserUuid() != null })
        while (shadowOf(app).nextStartedService != null) continue
        main.findViewById<View>(R.id.categories_done).performClick()

        assertTrue(Device.runUntil { main.findViewById<View>(R.id.settings_page).isShown })
        assertTrue(OnBoardingPage.isCompleted())
        // Three, one for each tile tapped above.
        assertEquals(3, Device.backend.getCategoryPreferences(HomeScreenUpdater.instance.getCurrentUserUuid()).size)
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(View.GONE, main.findViewById<View>(R.id.onboarding_page).visibility)
    }
}
