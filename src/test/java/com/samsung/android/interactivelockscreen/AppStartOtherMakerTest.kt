/*
 * Starts the app with the device manufacturer property set to another maker and checks that
 * start-up only logs the manufacturer warning. LockApplication.application stays null,
 * LockscreenService is not started and no job is pending, even though overlay permission is
 * granted.
 */
package com.samsung.android.interactivelockscreen

import android.app.job.JobScheduler
import com.samsung.android.interactivelockscreen.utils.LockscreenService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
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
class AppStartOtherMakerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun otherMaker() {
            // Set in @BeforeClass so it is in place before Device.boot. As a JVM system property,
            // it stays set for the rest of the JVM.
            System.setProperty("device.manufacturer", "google")
        }
    }

    @Test
    fun otherMakerOnlyLogsTheWarning() {
        // Granting the overlay permission rules it out as the reason the service stays stopped.
        ShadowSettings.setCanDrawOverlays(true)
        val app = Device.boot()

        assertTrue(ShadowLog.getLogsForTag("NCD.HL.LockApplication").any { it.msg == "Non-Samsung device detected" })
        assertNull(LockApplication.application)
        assertTrue(shadowOf(app).allStartedServices.none { it.component?.className == LockscreenService::class.java.name })
        // No pending job shows start-up scheduled no background work either.
        assertEquals(0, app.getSystemService(JobScheduler::class.java).allPendingJobs.size)
    }
}
