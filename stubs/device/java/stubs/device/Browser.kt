/*
 * Registers a fake browser in Robolectric's package manager: an activity for http and https VIEW
 * links, and this Custom Tabs service, whose binder answers a bind with the connection intent. It
 * accepts warm-up, sessions and prefetch hints, and refuses post-message channels, messages,
 * relationships and files.
 */
package stubs.device

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the phone's web browser, not a real one: the default handler of web links, with a
 * Custom Tabs service that accepts a connection, a warm-up and a session, and shows nothing.
 */
class Browser : CustomTabsService() {
    override fun warmup(flags: Long) = true
    override fun newSession(sessionToken: CustomTabsSessionToken) = true
    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?) = true
    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = true
    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false

    companion object {
        const val PACKAGE = "com.example.browser"

        fun install(app: Application) {
            val pm = shadowOf(app.packageManager)
            pm.installPackage(PackageInfo().apply { packageName = PACKAGE; applicationInfo = ApplicationInfo().apply { packageName = PACKAGE } })
            val activity = ComponentName(PACKAGE, "$PACKAGE.BrowserActivity")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            })
            val service = ComponentName(PACKAGE, Browser::class.java.name)
            pm.addServiceIfNotPresent(service)
            pm.addIntentFilterForService(service, IntentFilter(ACTION_CUSTOM_TABS_CONNECTION))
            val connect = Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE)
            val binder = Robolectric.buildService(Browser::class.java, connect).create().get().onBind(connect)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(connect, service, binder)
        }
    }
}
