/*
 * Boots the device with preferences left from an earlier run, then checks what the application's
 * start did, using logs, Robolectric shadows and the job scheduler. It expects analytics and batch
 * upload to be initialized, the on-boarding flag cleared, the lock-screen service started, exactly
 * one persistent job pending and a custom-tabs client bound. The preferences are written inside
 * the boot block so they exist before the app starts.
 */
package com.samsung.android.interactivelockscreen

import android.app.job.JobScheduler
import app.feed2.OnBoardingPage
import app.hl.utils.WebUtils
import com.samsung.android.interactivelockscreen.utils.LockscreenService
import com.samsung.android.interactivelockscreen.utils.PersistentJobService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    @Test
    fun samsungStartSetsUpAnalyticsResetsOnBoardingStartsTheServiceSchedulesTheJobAndBindsCustomTabs() {
        ShadowSettings.setCanDrawOverlays(true)
        // A user id from an earlier run, and an on-boarding that was completed without an SSO account.
        val app = Device.boot {
            // Stored in the encrypted preferences under the user-id key, so start-up finds an
            // existing user.
            Global.getEncryptedPreferences(it).edit().putString("HighlightsUserUuid", "user-from-last-run").commit()
            Global.getPreferences(it).edit().putBoolean("OnBoardingCompleted", true).commit()
        }

        assertNotNull(LockApplication.application)
        assertTrue(logged("NCD.HL.AnalyticsUtil", "Analytics initialized"))
        assertTrue(logged("NCD.HL.BatchUpload", "Initialized"))
        assertFalse(OnBoardingPage.isCompleted())
        assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == LockscreenService::class.java.name })
        // single() throws if no job or more than one job is pending, so a duplicate schedule also
        // fails the test.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(PersistentJobService::class.java.name, job.service.className)
        // The client is bound asynchronously, so it is polled for rather than read at once.
        assertTrue(Device.runUntil { WebUtils.getClient() != null })
    }

    /**
     * A prefix match, so a message with details after the expected text still counts.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(text) }
}
