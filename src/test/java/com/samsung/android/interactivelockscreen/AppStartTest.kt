package com.samsung.android.interactivelockscreen

import android.app.job.JobScheduler
import com.samsung.android.interactivelockscreen.utils.LockscreenService
import com.samsung.android.interactivelockscreen.utils.PersistentJobService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSettings
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    @Test
    fun samsungStartSchedulesTheJobAndStartsTheEnabledService() {
        ShadowSettings.setCanDrawOverlays(true)
        val app = Device.boot()

        assertNotNull(LockApplication.application)
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(PersistentJobService::class.java.name, job.service.className)
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
