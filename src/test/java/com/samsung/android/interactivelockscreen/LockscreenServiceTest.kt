package com.samsung.android.interactivelockscreen

import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.media.AudioManager
import app.feed.ScreenOffEvent
import app.feed.ScreenOnEvent
import app.feed2.OnBoardingPage
import app.hl.utils.LockScreenService
import com.samsung.android.interactivelockscreen.utils.LockscreenService
import com.samsung.android.interactivelockscreen.utils.PersistentJobService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSettings
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LockscreenServiceTest {
    private lateinit var app: Application
    private var running: ServiceController<LockscreenService>? = null
    private val keyguard get() = shadowOf(app.getSystemService(KeyguardManager::class.java))

    // App start with the lock screen on and on-boarding done; the service the app starts is run as Android would.
    // [restart]: the start command of a sticky service the system made again, without an intent.
    private fun startService(restart: Boolean = false): ServiceController<LockscreenService> {
        ShadowSettings.setCanDrawOverlays(true)
        app = Device.boot {
            Global.getPreferences(it).edit().putBoolean("SSOAccount", true).putBoolean("OnBoardingCompleted", true).commit()
        }
        val intent = serviceStarts().single()
        val service = Robolectric.buildService(LockscreenService::class.java, intent).create().also { running = it }
        return if (restart) service.also { it.get().onStartCommand(null, 0, 1) } else service.startCommand(0, 1)
    }

    // Firebase binds its measurement service too, which Robolectric also lists as started.
    private fun serviceStarts() = shadowOf(app).allStartedServices.filter { it.component?.className == LockscreenService::class.java.name }

    @After
    fun stopWatcher() {
        running?.destroy()
    }

    private fun nextLockScreenActivity(timeoutMs: Long = 2000): Intent? {
        var next: Intent? = null
        Device.runUntil(timeoutMs) { next = shadowOf(app).nextStartedActivity; next != null }
        return next?.takeIf { it.component?.className == LockScreenActivity::class.java.name }
    }

    @Test
    fun lockOpensTheFeedOncePerLock() {
        startService()
        keyguard.setKeyguardLocked(true)
        val open = nextLockScreenActivity()!!
        assertTrue(open.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(nextLockScreenActivity(1000))

        keyguard.setKeyguardLocked(false)
        assertTrue(Device.runUntil(2000) { Global.isDeviceUnlocked() })
        keyguard.setKeyguardLocked(true)
        assertTrue(nextLockScreenActivity() != null)
    }

    @Test
    fun aLockAfterTheSystemRestartedTheServiceOpensTheFeed() {
        startService(restart = true)
        assertTrue(Device.runUntil(2000) { Global.isDeviceUnlocked() }) // the watcher has seen the phone unlocked
        keyguard.setKeyguardLocked(true)
        assertTrue(nextLockScreenActivity() != null)
    }

    @Test
    fun lockDuringACallOrRingingOrBeforeOnBoardingIsDoneDoesNotOpenTheFeed() {
        startService()
        fun lockedWithoutFeed() {
            keyguard.setKeyguardLocked(false)
            assertTrue(Device.runUntil(2000) { Global.isDeviceUnlocked() })
            keyguard.setKeyguardLocked(true)
            assertTrue(Device.runUntil(2000) { !Global.isDeviceUnlocked() })
            assertNull(nextLockScreenActivity(500))
        }
        val audio = app.getSystemService(AudioManager::class.java)
        for (mode in listOf(AudioManager.MODE_IN_CALL, AudioManager.MODE_RINGTONE)) {
            audio.mode = mode
            lockedWithoutFeed()
        }
        audio.mode = AudioManager.MODE_NORMAL
        OnBoardingPage.resetCompleted()
        lockedWithoutFeed()
    }

    @Test
    fun foregroundNotificationScreenEventsAndStop() {
        val service = startService()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_channel_id), notification.channelId)
        assertEquals(app.getString(R.string.notification_service_running), shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.allNotifications.size)

        val received = ArrayList<Any>()
        val subscriber = object {
            @Subscribe fun on(event: ScreenOnEvent) { received.add(event) }
            @Subscribe fun off(event: ScreenOffEvent) { received.add(event) }
        }
        EventBus.getDefault().register(subscriber)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        Device.runUntil(1000) { received.size == 2 }
        assertEquals(listOf(ScreenOffEvent::class.java, ScreenOnEvent::class.java), received.map { it.javaClass })

        LockScreenService.stop()
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy() // what Android does on stopService
        running = null
        assertEquals(0, notifications.allNotifications.size)
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver.javaClass.name.contains("LockscreenService") })
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        Device.runUntil(300) { false }
        assertEquals(2, received.size)
        EventBus.getDefault().unregister(subscriber)
    }

    @Test
    fun persistentJobStartsTheServiceAndReschedules() {
        startService()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        val job = scheduler.allPendingJobs.single()
        assertEquals(0, job.id)
        assertTrue(job.isPersisted)
        assertEquals(3000, job.minLatencyMillis)
        scheduler.cancelAll()

        Robolectric.buildService(PersistentJobService::class.java).create().get().onStartJob(null)
        assertEquals(2, serviceStarts().size)
        assertEquals(PersistentJobService::class.java.name, scheduler.allPendingJobs.single().service.className)
    }
}
