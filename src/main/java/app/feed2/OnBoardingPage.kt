/*
 * Runs the first-start sign-in. The sign-in button asks the account app to sign in only when the
 * phone has no account id, otherwise it requests the access token directly; both launchers report
 * back through activity results. A token stores the account with HomeScreenUpdater, logs in and
 * opens the categories page. When a child page closes, the stack calls onChildPageClosed, which
 * marks on-boarding completed, starts the lock-screen service and fades this page out before
 * onDone. A cancel or missing token only hides the spinner and shows a message, leaving the button
 * for another try.
 */
package app.feed2

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.LockScreenService
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.R

/**
 * First start: sign in with the phone's account app and get its access token, log in to the
 * backend with it, then choose categories. When the categories page closes, on-boarding is
 * completed and the lock-screen service starts; onDone then hands on to the settings.
 */
class OnBoardingPage(pageStack: PageStack, private val activity: ComponentActivity, private val onDone: () -> Unit) :
    BasePage(pageStack, "OnBoardingPage") {
    private val logTag = "NCD.HL.OnBoardingPage"

    private val onBoardingRoot: View = activity.findViewById(R.id.onboarding_page)
    private val messageView: TextView = onBoardingRoot.findViewById(R.id.onboarding_message)
    private val busySpinner: View = onBoardingRoot.findViewById(R.id.onboarding_busy_spinner)

    /**
     * The AndroidX Activity Result API rejects registration once the activity has reached the
     * STARTED state, so this page must be constructed while the activity is being created.
     */
    private val accessTokenLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onAccessToken(it) }
    private val signInLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) NcdHlUtils.requestSamsungAccessToken(logTag, accessTokenLauncher) else showMessage("Sign-in was cancelled.")
    }

    init {
        onBoardingRoot.findViewById<View>(R.id.onboarding_sign_in).setOnClickListener { signIn() }
    }

    fun show() = showView(onBoardingRoot)

    private fun signIn() {
        busySpinner.visibility = View.VISIBLE
        if (NcdHlUtils.getSamsungAccountId(activity) == null) {
            NcdHlUtils.requestSamsungSignIn(logTag, signInLauncher)
        } else {
            NcdHlUtils.requestSamsungAccessToken(logTag, accessTokenLauncher)
        }
    }

    private fun onAccessToken(result: ActivityResult) {
        val token = result.data?.getStringExtra("access_token")
        // A result with RESULT_OK but no "access_token" extra fails the same way as a cancel.
        if (result.resultCode != Activity.RESULT_OK || token == null) {
            showMessage("The account app gave no access token.")
            return
        }
        // The phone's account id takes precedence over the result's "user_id"; with neither
        // present, an empty string is stored.
        val accountId = NcdHlUtils.getSamsungAccountId(activity) ?: result.data?.getStringExtra("user_id")
        Logger.info(logTag, "Access token received for account $accountId")
        Global.getPreferences(activity).edit().putBoolean("SSOAccount", true).apply()
        HomeScreenUpdater.instance.setSamsungAccount(token, accountId ?: "")
        HomeScreenUpdater.instance.login()
        busySpinner.visibility = View.GONE
        // The categories page is not kept here; this page learns that it closed only through
        // PageStack.remove, which calls onChildPageClosed on the page left on top.
        SettingsCategoriesPage(pageStack, activity).loadCategoriesAsync()
    }

    private fun showMessage(message: String) {
        busySpinner.visibility = View.GONE
        messageView.text = message
    }

    override fun onChildPageClosed(page: BasePage) {
        // Any child page closing counts, whatever page it was.
        OnBoardingState.setCompleted(true)
        LockScreenService.start()
        hidePage { onDone() }
    }

    /**
     * Kotlin callers reach these as OnBoardingPage.isCompleted(); the Companion field also lets
     * Java code reach the object as OnBoardingPage.Companion.
     */
    companion object OnBoardingState {
        private const val KEY = "OnBoardingCompleted"

        @JvmField
        val Companion = OnBoardingState

        /**
         * False until setCompleted(true) has been stored; it reads through the application
         * context, so no activity is needed.
         */
        fun isCompleted(): Boolean = Global.getPreferences(LockApplication.getAppContext()).getBoolean(KEY, false)
        fun isOnboardingDone(): Boolean = isCompleted()
        fun isOnBoardingCompleted(): Boolean = isCompleted()

        fun setCompleted(completed: Boolean) {
            Global.getPreferences(LockApplication.getAppContext()).edit().putBoolean(KEY, completed).apply()
        }

        /**
         * Clearing the flag also makes LockScreenService.isReady return false.
         */
        fun resetCompleted() = setCompleted(false)
    }
}
