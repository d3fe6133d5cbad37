/*
 * Runs as a sticky foreground service that launches LockScreenActivity each time the device goes
 * from unlocked to locked, and relays screen on and off broadcasts to the default EventBus as
 * ScreenOnEvent and ScreenOffEvent. onCreate fetches the system managers that the later methods
 * rely on. onStartCommand registers the screen receiver and starts a timer that polls the keyguard
 * every 100 ms, and it posts an ongoing notification only when it gets a real intent. The poller
 * and Global's unlocked flag together make each lock trigger once. onDestroy unregisters the
 * receiver, cancels the notification, stops the timer and writes LockActive as false.
 */
package com.samsung.android.interactivelockscreen.utils

import org.greenrobot.eventbus.EventBus
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.feed.ScreenOffEvent
import app.feed.ScreenOnEvent
import app.hl.utils.LockScreenService
import app.hl.utils.Logger
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.MainActivity
import com.samsung.android.interactivelockscreen.R
import java.util.Timer
import java.util.TimerTask

class LockscreenService : Service() {

    private val logTag = "NCD.HL.LockscreenService"

    /**
     * Set to the service itself in onCreate, and startLockScreenActivity builds its intent with
     * it.
     */
    private lateinit var context: Context
    private lateinit var sharedPrefs: SharedPreferences

    private lateinit var notificationManager: NotificationManager
    private lateinit var audioManager: AudioManager
    private lateinit var keyguardManager: KeyguardManager

    private var startId = 0
    /**
     * Non-null only while the lock watcher runs. This lets startLockWatcher ignore repeat calls
     * and lets stopLockWatcher know there is something to cancel.
     */
    private var timer: Timer? = null
    /**
     * Guards against registering the receiver twice and against unregistering one that was never
     * registered, which the platform rejects with an exception.
     */
    private var receiverRegistered: Boolean = false

    /**
     * Returning null means clients cannot bind, so the service is driven only through start
     * commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        Logger.log(logTag, "onCreate")
        super.onCreate()

        context = this
        sharedPrefs = Global.getPreferences(this)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    }

    override fun onDestroy() {
        Logger.log(logTag, "onDestroy")
        setScreenReceiverEnabled(false)
        val app = this.application as LockApplication
        // This is the same id that onStartCommand passed to startForeground, so the call removes
        // that notification.
        notificationManager.cancel(app.versionCode)
        stopLockWatcher()

        val editor = sharedPrefs.edit()
        editor.putBoolean("LockActive", false)
        editor.apply()

    }

    /**
     * Stores startId, then sets up the receiver and watcher on both paths. Both setup calls
     * tolerate repeats, since onStartCommand can run many times for one service instance.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log(logTag, "onStartCommand - intent: $intent")
        this.startId = startId

        // A null intent means the system restarted the sticky service. In that case no
        // notification is posted; the screen receiver and lock watcher start again.
        if (intent != null) {
            Logger.log(logTag, "Calling startForeground()")

            setScreenReceiverEnabled(true)
            val notificationIntent = Intent(this, MainActivity::class.java)
            // Tapping the notification opens MainActivity, and recent Android versions require
            // FLAG_IMMUTABLE or FLAG_MUTABLE on pending intents.
            val pendingIntent = PendingIntent.getActivity(
                this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE
            )

            val channel = NotificationChannel(
                resources.getString(R.string.notification_channel_id),
                resources.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Creating a channel whose id already exists does not add a second channel, so
            // repeating this on every start command adds nothing.
            notificationManager.createNotificationChannel(channel)

            val notification: Notification = NotificationCompat.Builder(
                this,
                resources.getString(R.string.notification_channel_id)
            )
                .setSmallIcon(R.mipmap.ic_launcher_lock_icon)
                .setContentTitle("Active")
                .setWhen(System.currentTimeMillis())
                .setContentText(this.getText(R.string.notification_service_running))
                .setTicker("Active")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build()

            val app = this.application as LockApplication
            this.startForeground(app.versionCode, notification)
            // If the timer already exists, startLockWatcher returns at once, so a second start
            // command keeps the poller that is already running.
            startLockWatcher()

        } else {
            Logger.warn(
                logTag,
                "Detected system re-starting service. Not calling startForeground()."
            )
            setScreenReceiverEnabled(true)
            startLockWatcher()
        }

        // This will call onStartCommand() if the service is destroyed by the system
        // due to memory constraints.
        return START_STICKY
    }

    /**
     * Turns the two screen broadcasts into EventBus events, and ignores other actions and a null
     * context. These broadcasts reach only receivers registered at runtime, which is why
     * setScreenReceiverEnabled registers this one in code.
     */
    private class ScreenStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {

            context?.let {
                when (intent.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        EventBus.getDefault().post(ScreenOffEvent())
                    }
                    Intent.ACTION_SCREEN_ON -> {
                        EventBus.getDefault().post(ScreenOnEvent())
                    }
                }
            }
        }
    }

    /**
     * There is a single instance, so unregisterReceiver receives the same object that was
     * registered.
     */
    private val screenReceiver: BroadcastReceiver = ScreenStateReceiver()

    private fun setScreenReceiverEnabled(enabled: Boolean) {
        if (enabled) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            // Registered once, so a later start command does not deliver each broadcast twice.
            if (!receiverRegistered) registerReceiver(screenReceiver, filter)
            receiverRegistered = true
        } else {
            if (receiverRegistered) {
                unregisterReceiver(screenReceiver)
            } else {
                Logger.warn(logTag, "Receiver not registered" )
            }
        }
    }

    private fun startLockWatcher() {
        if (timer != null) {
            return;
        }

        timer = Timer().also {

            // Polls every 100 ms after a 100 ms delay, on the Timer's own background thread rather
            // than the main thread.
            it.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {

                        // Global.isDeviceUnlocked acts as a "last seen unlocked" flag. It is cleared on
                        // the first tick that finds the keyguard locked and set again after an
                        // unlock, so the activity launches once per lock, not on every tick.
                        val seenUnlocked = Global.isDeviceUnlocked()
                        if (seenUnlocked) {
                            if (keyguardManager.isKeyguardLocked) {
                                Logger.log(logTag, "Transition to locked detected")
                                Global.setDeviceUnlocked(false)
                                // By this point the flag is already cleared. A lock that happens
                                // while the phone is ringing or in a call therefore shows no lock
                                // screen, even after the call ends, until the next unlock and
                                // lock.
                                if (audioManager.mode == AudioManager.MODE_RINGTONE
                                    || audioManager.mode == AudioManager.MODE_IN_CALL) {
                                    Logger.log(logTag, "Ignoring screen off. Call in progress")
                                }
                                else {
                                    startLockScreenActivity()
                                }
                            }
                        } else {
                            // Example: with the flag true and the keyguard locked, the tick clears
                            // the flag and launches once. Later ticks see the flag false and the
                            // keyguard locked, so they do nothing. The first tick after an unlock
                            // sets the flag true again.
                            if (!keyguardManager.isKeyguardLocked) {
                                Logger.log(logTag, "Transition to unlocked detected")
                                Global.setDeviceUnlocked(true)
                            }
                        }
                    }
                }, 100, 100
            )
        }
    }

    /**
     * Cancelling stops further ticks. Clearing the field lets a later startLockWatcher create a
     * fresh Timer, since a cancelled Timer cannot be scheduled again.
     */
    private fun stopLockWatcher() {
        timer?.let {
            it.cancel();
            timer = null;
        }
    }

    /**
     * Launches only when LockScreenService.isReady() is true, and otherwise this lock is skipped
     * because the timer has already cleared the unlocked flag. FLAG_ACTIVITY_NEW_TASK is required
     * when starting an activity from a service context.
     */
    private fun startLockScreenActivity() {
        if (LockScreenService.isReady()) {
            Logger.log(logTag, "Starting LockScreenActivity")
            val intent = Intent(context, LockScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }
}
