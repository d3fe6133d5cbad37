/*
 * Installs a package with a launcher activity into the shadow package manager before the lock, so
 * the sponsored item bound later finds it installed. The test then swipes up to the first
 * sponsored item and checks that the action text is the open string. It expects a left swipe to
 * start exactly that launcher component.
 */
package com.samsung.android.interactivelockscreen

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

/** Click-through on a sponsored app item whose app is installed: the button says "Open" and opens the app. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class FeedSponsoredAppTest {
    private lateinit var feed: FeedOnLock

    @After
    fun release() {
        if (this::feed.isInitialized) feed.release()
    }

    @Test
    fun anInstalledSponsoredAppOpens() {
        feed = FeedOnLock.signedIn()
        // Must equal the cta_app_package of the first sponsored item the feed serves; the
        // assertion below checks this.
        val app = "com.example.app9" // the stand-in's first sponsored item
        val pm = shadowOf(feed.app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = app
            applicationInfo = ApplicationInfo().apply { packageName = app; processName = app }
        })
        val main = ComponentName(app, "$app.Main")
        pm.addActivityIfNotPresent(main)
        // The MAIN/LAUNCHER filter lets a launcher intent for the package resolve to main.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        feed.lock()
        // Up to six swipes, stopping once the current item is a sponsored app.
        repeat(6) { if (feed.data(feed.shownIndexes.last()).getType() != "sponsored_app") feed.swipeUp() }
        assertEquals(app, feed.data(feed.shownIndexes.last()).getCtaAppPackage())
        assertEquals(feed.app.getString(R.string.open), feed.current().findViewById<TextView>(R.id.action_text).text.toString())

        feed.swipeLeft() // the swipe to the left opens a sponsored item through its action
        var next: Intent? = null
        // The result is not checked here: if nothing starts, next stays null and the assertEquals
        // below fails.
        Device.runUntil { next = shadowOf(feed.app).nextStartedActivity; next != null }
        assertEquals(main, next?.component)
    }
}
