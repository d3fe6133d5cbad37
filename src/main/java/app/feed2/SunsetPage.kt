/*
 * Shows a full-screen lock-screen page that swallows touches and, once the keyguard is locked,
 * lets a long swipe ask the system to dismiss it. On each resume it styles the system bars for the
 * current night mode, hides the swipe hint and makes the root consume touches. 250 ms later it
 * checks the keyguard: if it is locked, the hint appears and SwipeToUnlockListener replaces the
 * touch-eating listener. One dismiss callback is built in setUpViews and shared by every request.
 * It finishes the activity on success or error and leaves the page up on cancel.
 */
package app.feed2

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.hl.utils.Logger
import app.hl.utils.PageStack
import com.samsung.android.interactivelockscreen.R
import kotlin.math.abs

class SunsetPage(pageStack: PageStack, private var context: Context?) : BasePage(pageStack, "SunsetPage") {
    private val logTag = "NCD.HL.SunsetPage"

    /**
     * All these are set in setUpViews from init, so the context passed in must be an Activity
     * whose layout already holds sunset_page.
     */
    private lateinit var activity: Activity
    private lateinit var sunsetRoot: View
    private lateinit var swipeToUnlock: View
    private lateinit var window: Window
    private lateinit var controllerCompat: WindowInsetsControllerCompat
    private lateinit var keyguardManager: KeyguardManager
    /**
     * Built once and reused by every swipe that requests dismissal.
     */
    private lateinit var keyguardDismissCallback: KeyguardManager.KeyguardDismissCallback

    private fun setUpViews() {
        activity = context as Activity
        sunsetRoot = activity.findViewById(R.id.sunset_page)

        swipeToUnlock = sunsetRoot.findViewById(R.id.swipe_to_unlock)

        window = activity.window
        controllerCompat = WindowInsetsControllerCompat(window, window.decorView)
        keyguardManager = (context as Activity).getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        setInteractive(false)

        keyguardDismissCallback = object : KeyguardManager.KeyguardDismissCallback() {
            // Error finishes the activity just like success, while cancel keeps the page showing
            // so the user can swipe again.
            override fun onDismissError() {
                Logger.d(logTag, "Keyguard onDismissError")
                (context as Activity).finish()
            }

            override fun onDismissSucceeded() {
                Logger.d(logTag, "Keyguard onDismissSucceeded")
                (context as Activity).finish()
            }

            override fun onDismissCancelled() {
                Logger.d(logTag, "Keyguard onDismissCancelled")
            }
        }
    }

    init {
        setUpViews()
    }

    private fun setNavStatusBar() {
        Logger.d(logTag, "setNavStatusBar")
        // Content draws behind the system bars, and the bars take the page background colour set
        // at the end of this method.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        controllerCompat.show(WindowInsetsCompat.Type.navigationBars())

        activity.resources.configuration.run {
            // Only the night bits of uiMode are compared. Day mode asks for dark bar icons and
            // night mode for light ones. An undefined night value matches neither branch and
            // leaves the appearance as it was.
            when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    controllerCompat.setAppearanceLightNavigationBars(true)
                    controllerCompat.setAppearanceLightStatusBars(true)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    controllerCompat.setAppearanceLightNavigationBars(false)
                    controllerCompat.setAppearanceLightStatusBars(false)
                }
            }
        }

        // The !! throws once release has set context to null, so this must not run after release.
        window.statusBarColor = context?.getColor(R.color.page_background)!!
        window.navigationBarColor = context?.getColor(R.color.page_background)!!
    }

    override fun release() {
        super.release()
        context = null
    }

    /**
     * Shows the root through BasePage.showView and hands it a callback that reapplies
     * setNavStatusBar.
     */
    fun dismiss() = showView(sunsetRoot) { refreshNavBar() }

    override fun onPause(): Boolean {
        Logger.d(logTag, "handlePausePage")
        return true
    }

    override fun onResume(): Boolean {
        Logger.d(logTag, "handleResumePage")
        setNavStatusBar()

        // Every resume first resets to the no-swipe state, so an unlocked device never shows the
        // hint. checkKeyguardLocked may change this state 250 ms later.
        swipeToUnlock.visibility = View.GONE
        sunsetRoot.setOnTouchListener { view, motionEvent -> consumeTouch(view, motionEvent) }

        // Each resume posts one more delayed check on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({ checkKeyguardLocked() }, 250)
        return true
    }

    override fun onBackPressed():Boolean {
        Logger.d(logTag, "onBackButtonPressed")
        // Back only closes the activity while the device is unlocked, and it returns true either
        // way so the event counts as handled.
        if (!keyguardManager.isKeyguardLocked) (context as Activity).finish()

        return true
    }

    // a long enough swipe asks the system to dismiss the keyguard
    inner class SwipeToUnlockListener: View.OnTouchListener {
        /**
         * Raw screen coordinates of the last ACTION_DOWN, used as the start point of the gesture.
         */
        private var downX: Float = 0F
        private var downY: Float = 0F

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            val newX: Float = motionEvent.rawX
            val newY: Float = motionEvent.rawY
            // Deltas are computed for every event but read only on ACTION_UP.
            val deltaX: Float = newX - downX
            val deltaY: Float = newY - downY

            when(motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = newX
                    downY = newY
                }
                MotionEvent.ACTION_MOVE -> {
                }
                MotionEvent.ACTION_UP -> {
                    Logger.i(logTag, "dx $deltaX dy $deltaY")
                    // A swipe of more than 250 raw pixels on either axis triggers the request.
                    // Down at (100, 800) and up at (120, 500) give dx 20 and dy -300, and |dy| >
                    // 250 requests dismissal.
                    if (abs(deltaX) > 250 || abs(deltaY) > 250) {
                        keyguardManager.requestDismissKeyguard(context as Activity, keyguardDismissCallback)
                    }
                }
            }

            // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
            return true
        }
    }

    companion object {
        private fun consumeTouch(view: View, motionEvent: MotionEvent): Boolean {
            //touch event consumed
            return true
        }

        /**
         * Written as an extension inside the companion so it can reach the page's private fields.
         */
        private fun SunsetPage.checkKeyguardLocked() {
            if (keyguardManager.isKeyguardLocked) {
                Logger.d(logTag, "lock detected")
                swipeToUnlock.visibility = View.VISIBLE
                // Swaps out the consumeTouch listener set in onResume.
                sunsetRoot.setOnTouchListener(SwipeToUnlockListener())
            }
        }

        private fun SunsetPage.refreshNavBar() {
            setNavStatusBar()
        }
    }
}
