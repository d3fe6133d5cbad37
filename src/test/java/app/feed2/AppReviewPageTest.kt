/*
 * Robolectric tests of the app-review prompt over the lock-screen feed. prompt boots a signed-in
 * phone, locks it and likes the top item, then checks that the prompt shows, is counted once in
 * preferences and is logged. Each test then follows one path: rating, declining and sending
 * feedback by mail, or dismissing and liking again. Along each path it checks the started
 * activity, the analytics log lines and the stored preferences. thanksOnReturn covers coming back
 * from the other app. close runs after every test, so no lock screen outlives it.
 */
package app.feed2

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed2.LockScreenPages.shown
import app.feed2.LockScreenPages.view
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppReviewPageTest {
    /**
     * Ends the lock screen and runs its queued work, so nothing leaks into the next test's boot.
     */
    @After
    fun close() = LockScreenPages.close()

    // A like on the lock-screen feed prompts for a review.
    private fun prompt(): LockScreenActivity {
        LockScreenPages.boot()
        val lock = LockScreenPages.lock()
        like()
        assertTrue(shown(R.id.app_review_page))
        // NumTimesAppReviewShown counts prompts; 1 means this like caused the first one.
        assertEquals(1, Global.getPreferences(lock).getInt("NumTimesAppReviewShown", 0))
        assertTrue(logged("review_prompt_dialog_shown"))
        return lock
    }

    /**
     * Clicks like on the feed item whose top is at 0; the !! fails the test when no item sits
     * there.
     */
    private fun like() = LockScreenPages.current(view(R.id.feedRecycler))!!.findViewById<View>(R.id.like).performClick()

    /**
     * Analytics events appear under the tag NCD.HL.AnalyticsUtil as messages that begin with the
     * event name and a colon.
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("NCD.HL.AnalyticsUtil").any { it.msg.startsWith("$event:") }

    // Back from the other app, the prompt thanks (in the snack bar, whose OK is tapped) and closes.
    private fun thanksOnReturn(message: String) {
        // Pause, stop, restart, start and resume bring the activity back to the front, as a return
        // from another app would.
        LockScreenPages.leaveAndReturn()
        val snack = view<ViewGroup>(R.id.snack_bar_holder)
        assertTrue(Device.runUntil { snack.findViewById<TextView>(R.id.snackBarMessage)?.text?.toString() == message })
        assertTrue(Device.runUntil { view<View>(R.id.app_review_page).visibility == View.GONE })
        snack.findViewById<View>(R.id.snackBarAction).performClick()
        assertTrue(Device.runUntil { snack.findViewById<View>(R.id.snackBarMessage) == null })
    }

    @Test
    fun rateOpensTheStoreRating() {
        val lock = prompt()
        view<View>(R.id.app_review_positive).performClick()
        assertEquals("samsungapps://AppRating/com.samsung.android.interactivelockscreen", shadowOf(lock).nextStartedActivity.dataString)
        assertTrue(logged("submit_review_selected"))
        thanksOnReturn("Thanks for rating the app!")
        // The flag is read with default false, so a missing key fails the assertion.
        assertTrue(Global.getPreferences(lock).getBoolean("AppReviewProvided", false))
    }

    @Test
    fun notNowOffersFeedbackByMail() {
        val lock = prompt()
        val mailApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "Compose" } }
        // Registers a mail app for ACTION_SEND of type text/html, so the feedback offer has an
        // activity to resolve to.
        shadowOf(lock.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/html"), mailApp)
        view<View>(R.id.app_review_negative).performClick()
        assertTrue(Device.runUntil { view<View>(R.id.app_feedback_card).let { it.isShown && it.alpha == 1f } })
        assertTrue(logged("feedback_dialog_shown"))
        view<View>(R.id.app_feedback_positive).performClick()
        val mail = shadowOf(lock).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The send intent carries a mailto: selector, which limits the activities it can resolve
        // to to those handling mailto.
        assertEquals("mailto:", mail.selector!!.dataString)
        assertTrue(logged("send_feedback_selected"))
        thanksOnReturn("Thanks for your feedback!")
    }

    @Test
    fun noSecondPromptWithinADay() {
        val lock = prompt()
        // Back dismisses the prompt without rating.
        lock.onBackPressed()
        assertTrue(Device.runUntil { view<View>(R.id.app_review_page).visibility == View.GONE })
        // The item is already liked from prompt, so this click removes the like and the next click
        // adds it again.
        like() // unlike
        like()
        // Runs queued work for 1000 ms with a condition that never holds, which gives a second
        // prompt time to appear.
        Device.runUntil(1000) { false }
        assertEquals(View.GONE, view<View>(R.id.app_review_page).visibility)
        // The count stays at 1, so no second prompt was recorded.
        assertEquals(1, Global.getPreferences(lock).getInt("NumTimesAppReviewShown", 0))
    }
}
