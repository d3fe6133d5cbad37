package com.samsung.android.interactivelockscreen

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainActivityTest {
    @Test
    fun aStartAfterOnBoardingGoesStraightToTheSettings() {
        Device.boot { it.getSharedPreferences("MySharedPref", 0).edit().putBoolean("SSOAccount", true).putBoolean("OnBoardingCompleted", true).commit() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(main.findViewById<View>(R.id.settings_page).isShown)
        assertEquals(View.GONE, main.findViewById<View>(R.id.onboarding_page).visibility)
    }
}
