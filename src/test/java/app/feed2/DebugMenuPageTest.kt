/*
 * A Robolectric test that flips the debug menu's switches on a signed-in phone with on-boarding
 * done. Each switch is turned by clicking whichever toggle view its container currently shows.
 * Each effect is checked where it lands: the video-info and logs flags, the feed variant
 * AppInitializer returns, the server addresses saved in preferences, and the restart toast.
 * Finally, restart_app finishes the activity, starts LockScreenActivity and signs out of the
 * backend.
 */
package app.feed2

import android.view.View
import android.widget.TextView
import app.hl.utils.AppInitializer
import app.hl.utils.HomeScreenUpdater
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DebugMenuPageTest {
    @Test
    fun eachSwitchDoesWhatItNames() {
        val app = Device.boot { it.getSharedPreferences("MySharedPref", 0).edit().putBoolean("SSOAccount", true).putBoolean("OnBoardingCompleted", true).commit() }
        HomeScreenUpdater.instance.setSamsungAccount("sa-token-debug", "debug")
        HomeScreenUpdater.instance.login()
        assertTrue(Device.runUntil { HomeScreenUpdater.instance.getCurrentUserUuid() != null })
        val main = LockScreenPages.openDebugMenu()
        // switch(container, true) clicks toggle_off, the view of the off state, to turn the switch
        // on; false clicks toggle_on to turn it off.
        val switch = { container: Int, on: Boolean -> main.findViewById<View>(container).findViewById<View>(if (on) R.id.toggle_off else R.id.toggle_on).performClick() }
        // A switch counts as on when its toggle_on view is VISIBLE.
        val isOn = { container: Int -> main.findViewById<View>(container).findViewById<View>(R.id.toggle_on).visibility == View.VISIBLE }

        switch(R.id.videoInfoContainer, true)
        switch(R.id.logsContainer, true)
        assertTrue(BaseVideoItemView.isVideoInfoEnabled() && Global.isLogsEnabled())

        switch(R.id.feedVariantContainer, true) // the feed requests name the variant
        // Once on, the title shows the chosen variant on a second line.
        assertEquals("Feed Variant Test Config:\nv1_baseline", main.findViewById<View>(R.id.feedVariantContainer).findViewById<TextView>(R.id.toggle_title).text)
        // With the switch on, AppInitializer returns v1_baseline for the key shl_2024_test_3;
        // turned off, it returns null.
        assertEquals("v1_baseline", AppInitializer.getVariant("shl_2024_test_3"))
        switch(R.id.feedVariantContainer, false)
        assertNull(AppInitializer.getVariant("shl_2024_test_3"))

        switch(R.id.useStageServerContainer, true)
        // The server switches exclude each other: turning stage on leaves prod and dev off.
        assertTrue(isOn(R.id.useStageServerContainer) && !isOn(R.id.useProdServerContainer) && !isOn(R.id.useDevServerContainer))
        // The chosen server is stored in the app's preferences under authority_server.
        assertEquals("api-stage.backend.example", Global.getPreferences(app).getString("authority_server", null))
        assertEquals("Must restart app for server change to take effect", ShadowToast.getTextOfLatestToast())
        switch(R.id.useDevServerContainer, true)
        // Choosing dev turns stage off again and also writes config_server.
        assertTrue(isOn(R.id.useDevServerContainer) && !isOn(R.id.useStageServerContainer))
        assertEquals("https://appconfig-dev.backend.example", Global.getPreferences(app).getString("config_server", null))

        main.findViewById<View>(R.id.restart_app).performClick()
        // Waits until restart has finished the menu's activity.
        assertTrue(Device.runUntil { main.isFinishing })
        // The new lock screen is started through the application, so shadowOf(app) records it.
        assertEquals(LockScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(HomeScreenUpdater.instance.getCurrentUserUuid()) // signed out of the backend
    }
}
