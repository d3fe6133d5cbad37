package app.hl.utils

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.view.View
import app.feed2.DebugMenuPage
import com.samsung.android.interactivelockscreen.MainActivity
import com.samsung.android.interactivelockscreen.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import stubs.device.Device

// Firebase keeps its app and measurement in statics: one Firebase test in this class (its own JVM).
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FeedAnalyticsTest {
    // Firebase Analytics logs each event it records under the tag "FA" (adb shell setprop log.tag.FA VERBOSE).
    private fun firebaseEvents(name: String) =
        ShadowLog.getLogsForTag("FA").filter { it.msg.startsWith("Logging event: origin=app,name=$name,") }.map { it.msg }

    @Test
    fun eventsReachFirebaseOnlyOnceInitialisedWithTheUserAndTheTestGroupAndServerFields() {
        // Firebase writes its "FA" lines only when the tag is verbose. Without this,
        // firebaseEvents finds nothing.
        ShadowLog.setLoggable("FA", Log.VERBOSE)
        val app = Device.boot()

        FeedAnalytics.logAboutSelected()
        // Before sign-in the event is dropped, not held, so only one about_selected reaches
        // Firebase below.
        assertTrue(ShadowLog.getLogsForTag("NCD.HL.AnalyticsUtil").any { it.msg == "Not logging about_selected. Analytics not yet initialized" })

        // Signing in (as on-boarding does) fetches the user, which initialises analytics with the user's id.
        HomeScreenUpdater.instance.setSamsungAccount("sa-token-analytics", "account-analytics")
        HomeScreenUpdater.instance.login()
        assertTrue(Device.runUntil { ShadowLog.getLogsForTag("NCD.HL.AnalyticsUtil").any { it.msg == "Analytics initialized" } })
        val user = HomeScreenUpdater.instance.currentUserUuid

        // The debug menu's feed variant is the test group.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DebugMenuPage(PageStack(), main)
        // Turning the feed variant off sets the test group that the next event carries,
        // v1_baseline.
        main.findViewById<View>(R.id.feedVariantContainer).findViewById<View>(R.id.toggle_off).performClick()
        FeedAnalytics.logAboutSelected()

        // Allow up to 30 s for Firebase to log the event.
        assertTrue(Device.runUntil(30_000) { firebaseEvents("about_selected").isNotEmpty() })
        val event = firebaseEvents("about_selected").single()
        assertTrue(event, "server=dev" in event)
        assertTrue(event, "test_group=v1_baseline" in event)
        // The user id and device properties are kept as user attributes in Firebase's own
        // database, which is read here directly.
        val attributes = SQLiteDatabase.openDatabase(app.getDatabasePath("google_app_measurement.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select name, value from user_attributes", null).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getString(1)) } }
        }
        // _id is the user property set from the signed-in user's uuid.
        assertEquals(user, attributes["_id"])
        assertEquals("samsung", attributes["device_manufacturer"])
    }
}
