/*
 * Runs media3's DownloadService on DownloadUtil's shared DownloadManager. Because it passes
 * FOREGROUND_NOTIFICATION_ID_NONE, the service is not started as a foreground service, and with no
 * Scheduler nothing restarts it when download requirements are met again.
 */
package com.samsung.android.interactivelockscreen.downloadservice

import android.app.Notification
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import app.download.DownloadUtil
import com.samsung.android.interactivelockscreen.R

/** media3's download service over DownloadUtil's download manager: pre-caches the feed's videos. */
@UnstableApi
class OfflineVideoDownloadService : DownloadService(FOREGROUND_NOTIFICATION_ID_NONE) {
    override fun getDownloadManager(): DownloadManager = DownloadUtil.INSTANCE.getDownloadManager(this)

    /**
     * Null means no scheduler restarts the service once a requirement such as the network returns.
     */
    override fun getScheduler(): Scheduler? = null

    /**
     * Builds DownloadUtil's progress notification with the launcher icon and no content intent or
     * message.
     */
    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        DownloadUtil.INSTANCE.getNotificationHelper(this)
            .buildProgressNotification(this, R.mipmap.ic_launcher_lock_icon, null, null, downloads, notMetRequirements)
}
