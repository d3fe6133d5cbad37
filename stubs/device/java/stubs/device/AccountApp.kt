package stubs.device

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/**
 * Stand-in for the phone's account (sign-in) app, not the real one: it is installed with its
 * account provider, adds an account when asked to sign in, and answers the access-token request
 * with a token for that account, which the backend stand-in accepts.
 */
object AccountApp {
    private const val PACKAGE = "com.osp.app.signin"
    private const val AUTHORITY = "com.samsung.android.samsungaccount.accountmanagerprovider"
    const val SIGN_IN = "com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT"
    const val ACCESS_TOKEN = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN"

    /** The signed-in account, or null before sign-in. */
    var accountId: String? = null

    fun install(app: android.app.Application) {
        accountId = null
        val info = ApplicationInfo().apply {
            packageName = PACKAGE
            metaData = Bundle().apply { putFloat("AccountManagerProvider", 1f) }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PACKAGE; applicationInfo = info })
        Robolectric.setupContentProvider(Provider::class.java, AUTHORITY)
    }

    /** Answers the request the activity sent to the account app last; false if there is none. */
    fun answer(activity: Activity): Boolean {
        val request: ShadowActivity.IntentForResult = shadowOf(activity).nextStartedActivityForResult ?: return false
        when (request.intent.action) {
            SIGN_IN -> {
                accountId = "account-" + System.nanoTime()
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
            }
            ACCESS_TOKEN -> {
                val id = accountId
                if (id == null) {
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
                } else {
                    val data = Intent().putExtra("access_token", "sa-token-$id").putExtra("user_id", id)
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
                }
            }
            else -> return false
        }
        return true
    }

    /** The account provider: getSamsungAccountId gives the signed-in account, or "" when signed out. */
    class Provider : ContentProvider() {
        override fun onCreate() = true

        override fun call(method: String, arg: String?, extras: Bundle?): Bundle =
            Bundle().apply {
                putInt("result_code", if (method == "getSamsungAccountId") 0 else 1)
                putString("result_message", if (method == "getSamsungAccountId") accountId ?: "" else "unknown method")
            }

        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int = 0
    }
}
