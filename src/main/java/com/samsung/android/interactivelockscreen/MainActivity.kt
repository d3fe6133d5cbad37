/*
 * Runs the launcher screen on one PageStack. onCreate prepares screen metrics and the category
 * repository, registers for EventBus events, then shows either the settings directly, when
 * on-boarding was completed before, or on-boarding, whose completion callback pushes the settings.
 * The activity passes its resume, pause, destroy and back calls on to the stack, so every page
 * follows the activity's lifecycle.
 */
package com.samsung.android.interactivelockscreen

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import app.feed.LaunchAppearOnTopSettingsEvent
import app.feed2.OnBoardingPage
import app.feed2.SettingsPage
import app.hl.utils.CategoryRepository
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** The launcher: on-boarding until it is completed, then the settings. */
class MainActivity : AppCompatActivity() {
    private val pageStack = PageStack()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        NcdHlUtils.updateScreenMetrics(this)
        CategoryRepository.initialize()
        // Paired with the unregister in onDestroy: onMessageEvent receives events only between the
        // two calls.
        EventBus.getDefault().register(this)
        if (OnBoardingPage.isCompleted()) {
            showSettings()
        } else {
            OnBoardingPage(pageStack, this) { showSettings() }.show()
        }
    }

    private fun showSettings() {
        pageStack.push(SettingsPage(pageStack, this, false))
    }

    override fun onResume() {
        super.onResume()
        pageStack.onResume()
    }

    override fun onPause() {
        super.onPause()
        pageStack.onPause()
    }

    override fun onDestroy() {
        // Pages are torn down before the bus registration ends and before the superclass destroys
        // the activity.
        pageStack.destroy()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    // The settings' appear-on-top entry: the overlay permission screen for this app.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LaunchAppearOnTopSettingsEvent) {
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }

    @Deprecated("Back goes to the top page first")
    override fun onBackPressed() {
        // The stack returns whether it consumed back; only when it did not does the default back
        // handling run.
        if (!pageStack.onBackPressed()) super.onBackPressed()
    }
}
