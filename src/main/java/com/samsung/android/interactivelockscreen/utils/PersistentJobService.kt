package com.samsung.android.interactivelockscreen.utils

import android.app.job.JobParameters
import android.app.job.JobService
import app.hl.utils.LockScreenService
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils

/**
 * The job NcdHlUtils schedules: keeps the lock-screen service running while it is enabled, and
 * schedules itself again.
 */
class PersistentJobService : JobService() {
    private val logTag = "NCD.HL.PersistentJobService"

    override fun onStartJob(params: JobParameters?): Boolean {
        Logger.log(logTag, "onStartJob")
        if (LockScreenService.isEnabled()) {
            LockScreenService.start()
        }
        // The job schedules itself again on every run, enabled or not, so the check keeps
        // recurring.
        NcdHlUtils.schedulePersistentJob(this)
        // False: all the work is done by the time this returns.
        return false
    }

    /**
     * True asks the system to reschedule a job stopped early.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true
}
