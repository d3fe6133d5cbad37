/*
 * Locks a signed-in feed and checks where each click-through leads by reading the next activity
 * the application started. A left swipe on the first item, whose cta type is url, opens a custom
 * tab with its link. swipeToType then moves to a game item, where the hint's delay is measured and
 * a left swipe opens the play url. Finally it moves to a sponsored app, whose action button opens
 * a store link built from the package. Item types are searched for by swiping rather than reached
 * by a fixed index.
 */
package com.samsung.android.interactivelockscreen

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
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

/** Click-through: a url item's link in a custom tab, a game's play url, a sponsored app's store; the hint. */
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
        // check throws if nothing starts within runUntil's limit, so the !! below never meets
        // null.
        check(Device.runUntil { next = shadowOf(feed.app).nextStartedActivity; next != null })
        return next!!
    }

    /**
     * Reads the hint card's alpha directly: 0f means hidden and anything above means showing. The
     * !! needs the item's view to still be laid out.
     */
    private fun hintCard(index: Int) = feed.itemAt(index)!!.findViewById<View>(R.id.click_thru_arrow_hint_card).alpha

    private fun swipeToType(type: String) {
        // At most six swipes; if the type never turns up, the assertEquals below fails.
        repeat(6) {
            if (feed.data(feed.shownIndexes.last()).getType() != type) {
                // Waiting for the next item's media before swiping keeps swipeUp's wait for
                // playback from timing out.
                check(Device.runUntil { feed.itemAt(feed.shownIndexes.last() + 1)?.mediaReady == true }) // cached, ready when shown
                feed.swipeUp()
            }
        }
        assertEquals(type, feed.data(feed.shownIndexes.last()).getType())
    }

    @Test
    fun aUrlItemOpensItsLinkAGameItsPlayUrlASponsoredAppItsStoreAndTheHintShowsAndHides() {
        feed = FeedOnLock.signedIn().lock()
        val url = feed.data(0)
        assertEquals("url", url.getCtaType())
        feed.swipeLeft()
        val tab = nextStarted()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse(url.getCtaUrl()), tab.data)
        // The session extra shows the tab was built with the bound custom-tabs session.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        swipeToType("instant_play_game")
        val index = feed.shownIndexes.last()
        val game = feed.data(index)
        // The current item's hint comes 6 s after it is shown: the arrow slides and lights, the card shows.
        assertEquals(0f, hintCard(index))
        val shownAt = SystemClock.uptimeMillis()
        assertTrue(Device.runUntil(20_000) { hintCard(index) > 0f })
        // Measured on the device clock, so at least 6000 ms of device time must have passed before
        // the card showed.
        assertTrue(SystemClock.uptimeMillis() - shownAt >= 6000)
        assertTrue(Device.runUntil { feed.itemAt(index)!!.findViewById<View>(R.id.click_thru_arrow).alpha == 1f })
        feed.swipeLeft()
        val play = nextStarted()
        assertEquals(Uri.parse(game.getPlayUrl()), play.data)
        assertTrue(play.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        feed.swipeUp(back = true)
        assertEquals(0f, hintCard(index)) // hidden again once another item is current

        // A sponsored app that is not installed opens its store (the Galaxy Store here).
        swipeToType("sponsored_app")
        val sponsored = feed.data(feed.shownIndexes.last())
        assertEquals("galaxy", sponsored.getCtaAppTargetStore())
        feed.current().findViewById<View>(R.id.action_button).performClick()
        // The expected link is built from the item's package and the product_source string
        // resource.
        assertEquals("samsungapps://ProductDetail/${sponsored.getCtaAppPackage()}/?source=${feed.app.getString(R.string.product_source)}",
            nextStarted().dataString)
    }
}
