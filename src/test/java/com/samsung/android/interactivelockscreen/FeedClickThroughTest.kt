package com.samsung.android.interactivelockscreen

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import com.samsung.android.interactivelockscreen.views.SponsoredVideoItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

/** Click-through: a url item's link in a custom tab, a game's play url, a sponsored app's store or the app; the hint. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class FeedClickThroughTest {
    private lateinit var feed: FeedOnLock

    @After
    fun release() {
        if (this::feed.isInitialized) feed.release()
    }

    private fun nextStarted(): Intent {
        var next: Intent? = null
        check(Device.runUntil { next = shadowOf(feed.app).nextStartedActivity; next != null })
        return next!!
    }

    private fun hintCard(index: Int) = feed.itemAt(index)!!.findViewById<View>(R.id.click_thru_arrow_hint_card).alpha

    private fun swipeToType(type: String) {
        while (feed.data(feed.shownIndexes.last()).getType() != type) feed.swipeUp()
    }

    @Test
    fun aUrlItemOpensItsLinkAGameItsPlayUrlAndTheHintShowsAndHides() {
        feed = FeedOnLock.signedIn().lock()
        val url = feed.data(0)
        assertEquals("url", url.getCtaType())
        feed.swipeLeft()
        val tab = nextStarted()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse(url.getCtaUrl()), tab.data)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        swipeToType("instant_play_game")
        val index = feed.shownIndexes.last()
        val game = feed.data(index)
        // The current item's hint comes 6 s after it is shown: the arrow slides and lights, the card shows.
        assertEquals(0f, hintCard(index))
        Device.runUntil(8500) { false }
        assertTrue(hintCard(index) > 0f)
        assertEquals(1f, feed.itemAt(index)!!.findViewById<View>(R.id.click_thru_arrow).alpha)
        feed.swipeLeft()
        val play = nextStarted()
        assertEquals(Uri.parse(game.getPlayUrl()), play.data)
        assertTrue(play.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        feed.swipeUp(back = true)
        assertEquals(0f, hintCard(index)) // hidden again once another item is current
    }

    @Test
    fun aSponsoredItemOpensItsStoreOrTheAppOnceInstalled() {
        feed = FeedOnLock.signedIn().lock()
        swipeToType("sponsored_app")
        var index = feed.shownIndexes.last()
        val sponsored = feed.data(index)
        assertEquals("galaxy", sponsored.getCtaAppTargetStore())
        feed.current().findViewById<View>(R.id.action_button).performClick()
        assertEquals("samsungapps://ProductDetail/${sponsored.getCtaAppPackage()}/?source=${feed.app.getString(R.string.product_source)}",
            nextStarted().dataString)

        // The app installed, the next lock shows "Open" and opens it.
        val app = sponsored.getCtaAppPackage()!!
        shadowOf(feed.app.packageManager).installPackage(PackageInfo().apply {
            packageName = app
            applicationInfo = ApplicationInfo().apply { packageName = app; processName = app }
        })
        val main = ComponentName(app, "$app.Main")
        shadowOf(feed.app.packageManager).addActivityIfNotPresent(main)
        shadowOf(feed.app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        feed.close()
        feed.lock()
        swipeToType("sponsored_app")
        index = feed.shownIndexes.last()
        assertEquals(app, feed.data(index).getCtaAppPackage())
        val item = feed.current() as SponsoredVideoItemView
        assertEquals(feed.app.getString(R.string.open), item.findViewById<TextView>(R.id.action_text).text.toString())
        feed.swipeLeft() // the swipe opens a sponsored item through its action
        assertEquals(main, nextStarted().component)
    }
}
