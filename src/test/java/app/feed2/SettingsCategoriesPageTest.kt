/*
 * Tests the settings categories page. It checks which groupings show and which are chosen, that
 * done sends the choice, how a done without network and a cancel behave, a choice changed on the
 * backend from elsewhere, and a choice whose send failed. signIn boots with the account and
 * on-boarding flags set, logs in a fresh account and waits for its user uuid. Each settings call
 * builds a new MainActivity, so a test can check what a later page reads from the backend. Tiles
 * are found by row and slot, two to a row, and a tile counts as chosen while its selected icon is
 * visible.
 */
package app.feed2

import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.hl.utils.HomeScreenUpdater
import com.samsung.android.interactivelockscreen.MainActivity
import com.samsung.android.interactivelockscreen.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsCategoriesPageTest {
    private fun settings() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // A start after on-boarding, signed in with a new account that has chosen no categories.
    private fun signIn() {
        Device.boot { it.getSharedPreferences("MySharedPref", 0).edit().putBoolean("SSOAccount", true).putBoolean("OnBoardingCompleted", true).commit() }
        // The nanoTime suffix gives each call its own token, so no earlier choice carries over.
        HomeScreenUpdater.instance.setSamsungAccount("sa-token-" + System.nanoTime(), "categories")
        HomeScreenUpdater.instance.login()
        // Both conditions are needed: the login has finished and a uuid is set.
        assertTrue(Device.runUntil { !HomeScreenUpdater.isLoggingIn() && HomeScreenUpdater.instance.getCurrentUserUuid() != null })
    }

    private fun MainActivity.tiles(): List<View> {
        val rows = findViewById<ViewGroup>(R.id.category_rows_container)
        // Two rows give indices 0 to 3: 0 is row 0 slot 1, 1 is row 0 slot 2, 2 is row 1 slot 1
        // and 3 is row 1 slot 2.
        return (0 until rows.childCount * 2).map { rows.getChildAt(it / 2).findViewById<View>(if (it % 2 == 0) R.id.category_item_1 else R.id.category_item_2) }
    }

    private fun MainActivity.openCategories(): List<View> {
        findViewById<View>(R.id.settings_general_categories_main_container).performClick()
        // The page counts as open only once it has faded fully in, so the tiles are read after
        // layout.
        assertTrue(Device.runUntil { findViewById<View>(R.id.categoriesPagePlaceholder).run { isShown && alpha == 1f } })
        return tiles()
    }

    private fun List<View>.chosen() = filter { it.findViewById<View>(R.id.selected_icon).visibility == View.VISIBLE }
        .map { it.findViewById<TextView>(R.id.category_item_tv).text.toString() }

    private fun MainActivity.close(button: Int) {
        findViewById<View>(button).performClick()
        // Waits for the page to hide, which happens after done or cancel has been handled.
        assertTrue(Device.runUntil { !findViewById<View>(R.id.categoriesPagePlaceholder).isShown })
    }

    /**
     * The summary line on the settings page, for example "3 " followed by the select_categories
     * string.
     */
    private fun MainActivity.count() = findViewById<TextView>(R.id.settings_general_categories_text_view).text.toString()

    @Test
    fun theChoiceComesFromTheBackendAndDoneSendsIt() {
        signIn()
        val main = settings()
        var tiles = main.openCategories()
        // The order follows the tiles, left to right and row by row.
        assertEquals(listOf("News", "Sports", "Games", "Travel"), tiles.map { it.findViewById<TextView>(R.id.category_item_tv).text.toString() })
        assertEquals(emptyList<String>(), tiles.chosen())
        // The first three tiles: News, Sports and Games.
        tiles.take(3).forEach { it.findViewById<View>(R.id.background_card).performClick() }
        assertEquals(listOf("News", "Sports", "Games"), tiles.chosen())
        main.close(R.id.categories_done)
        val uuid = HomeScreenUpdater.instance.getCurrentUserUuid()
        // The backend now holds the three that were sent.
        assertEquals(3, Device.backend.getCategoryPreferences(uuid).size)
        assertEquals("3 " + main.getString(R.string.select_categories), main.count())

        // A fourth one, offline: done says so and the page stays; cancel discards the change.
        tiles = main.openCategories()
        tiles[3].findViewById<View>(R.id.background_card).performClick()
        // null removes the network, so the done below cannot send.
        Device.setNetwork(null)
        main.findViewById<View>(R.id.categories_done).performClick()
        assertEquals(main.getString(R.string.no_network), ShadowToast.getTextOfLatestToast())
        // The page stays open after the failed done, keeping the unsent pick.
        assertTrue(main.findViewById<View>(R.id.categoriesPagePlaceholder).isShown)
        Device.setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        // The network is restored before cancel, so the reopen below reads the backend.
        main.close(R.id.categories_cancel)
        assertEquals(3, Device.backend.getCategoryPreferences(uuid).size)
        // Cancel dropped the fourth: the reopened page shows the backend's three.
        assertEquals(listOf("News", "Sports", "Games"), main.openCategories().chosen())
        main.close(R.id.categories_cancel)

        // The choice changed elsewhere (another device): the next settings page shows the backend's.
        HomeScreenUpdater.instance.sendUserCategoryPreferences("{\"category_grouping_uuids\":[\"c0000000-0000-4000-8000-000000000004\"]}")
        assertTrue(Device.runUntil { Device.backend.getCategoryPreferences(uuid).size == 1 })
        val next = settings()
        // The new page's summary shows a count of 1, read from the backend.
        assertTrue(Device.runUntil { next.count().startsWith("1 ") })
        assertEquals(listOf("Travel"), next.openCategories().chosen())
    }

    // Three picks whose send fails; then the next settings page, which takes the backend's choice (none).
    private fun failToSend(): MainActivity {
        // A first lifetime of 2, together with the 2100 ms sleep below, lets the access token
        // lapse before done; the lifetimes go back to 3600 before the tap.
        Device.backend.setTokenLifetimes(2, 3600)
        signIn()
        val main = settings()
        val tiles = main.openCategories()
        // Indices 0, 1 and 3 pick News, Sports and Travel.
        listOf(0, 1, 3).forEach { tiles[it].findViewById<View>(R.id.background_card).performClick() }
        Thread.sleep(2100) // the access token expires: the backend refuses the choice (401)
        Device.backend.setTokenLifetimes(3600, 3600)
        main.close(R.id.categories_done)
        assertEquals(main.getString(R.string.sending_failed), ShadowToast.getTextOfLatestToast())
        // Nothing was stored, so the backend's choice stays empty.
        assertEquals(0, Device.backend.getCategoryPreferences(HomeScreenUpdater.instance.getCurrentUserUuid()).size)
        val next = settings()
        // The summary shows no count, because the backend holds no categories.
        assertTrue(Device.runUntil { next.count() == "Set your preferred categories" })
        return next
    }

    @Test
    fun aChoiceThatFailedToSendIsShownTheNextTime() {
        // The categories page still shows the unsent choice, once.
        val next = failToSend()
        assertEquals(listOf("News", "Sports", "Travel"), next.openCategories().chosen())
        next.close(R.id.categories_cancel)
        // Cancel drops the unsent choice, and the page then shows the backend's empty one.
        assertEquals(emptyList<String>(), next.openCategories().chosen())
    }

    @Test
    fun doneSendsTheUnsentChoiceAsShown() {
        val next = failToSend()
        assertEquals(listOf("News", "Sports", "Travel"), next.openCategories().chosen())
        next.close(R.id.categories_done)
        // Done sends the three shown, and the backend ends up holding all of them.
        assertTrue(Device.runUntil { Device.backend.getCategoryPreferences(HomeScreenUpdater.instance.getCurrentUserUuid()).size == 3 })
    }
}
