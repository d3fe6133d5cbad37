package com.samsung.android.interactivelockscreen

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.feed2.OnBoardingPage
import app.feed2.SettingsPage
import app.hl.utils.CategoryRepository
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack

/** The launcher: on-boarding until it is completed, then the settings. */
class MainActivity : AppCompatActivity() {
    private val pageStack = PageStack()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        NcdHlUtils.updateScreenMetrics(this)
        CategoryRepository.initialize()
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
        pageStack.destroy()
        super.onDestroy()
    }

    @Deprecated("Back goes to the top page first")
    override fun onBackPressed() {
        if (!pageStack.onBackPressed()) super.onBackPressed()
    }
}
