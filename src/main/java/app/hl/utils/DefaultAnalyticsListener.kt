/*
 * Forwards analytics to Firebase Analytics: initialize sets app and device user properties plus
 * the user id, and trackEvent converts each event's JSON properties into a Bundle and logs it
 * under the event type. initialize must run first, because trackEvent uses the lateinit analytics
 * instance.
 */
package app.hl.utils

import android.app.Application
import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.samsung.android.interactivelockscreen.R
import org.json.JSONException
import org.json.JSONObject

class DefaultAnalyticsListener : AnalyticsListener{

    private val tag = "NCD.HL.FirebaseAnalyticsIntegration"

    /**
     * Reading this before initialize assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun initialize(application: Application, userUuid: String) {
        firebaseAnalytics = Firebase.analytics

        Logger.debug(tag, "Initializing Firebase")
        firebaseAnalytics.setUserProperty("app_name", application.resources.getString(R.string.app_name))
        // The version reported here is this fixed literal, not a value read from the installed
        // package.
        firebaseAnalytics.setUserProperty("app_version", "1.2.19")
        firebaseAnalytics.setUserProperty("device_manufacturer", Build.MANUFACTURER)
        firebaseAnalytics.setUserProperty("device_model", Build.MODEL)
        firebaseAnalytics.setUserProperty("package_name", application.packageName)
        firebaseAnalytics.setUserId(userUuid)
    }

    override fun trackEvent(eventType: String, eventProperties: JSONObject) {
        val bundle: Bundle = toBundle(eventProperties)
        firebaseAnalytics.logEvent(
            eventType,
            bundle
        )
    }

    /**
     * Copies each key by the runtime type of its value; a nested JSONObject becomes a nested
     * Bundle by recursion, and any other type, such as a JSONArray, is stored as a string holding
     * its class name, e.g. "JSONArray".
     */
    private fun toBundle(jsonObject: JSONObject): Bundle {
        val bundle = Bundle()
        try {
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val name = iterator.next()
                val value = jsonObject.get(name)
                // Matches on the boxed Java class name, which is why a Kotlin Int shows up as
                // "Integer".
                when (value.javaClass.simpleName) {
                    "String" -> bundle.putString(name, value as String)
                    "Integer" -> bundle.putInt(name, value as Int)
                    "Long" -> bundle.putLong(name, value as Long)
                    "Float" -> bundle.putFloat(name, value as Float)
                    "Boolean" -> bundle.putBoolean(name, value as Boolean)
                    "JSONObject" -> bundle.putBundle(name, toBundle(value as JSONObject))
                    "Double" -> bundle.putDouble(name, value as Double)
                    else -> bundle.putString(name, value.javaClass.simpleName)
                }
            }
        } catch (e: JSONException) {
            // Keys copied before the exception stay in the bundle, and that partial bundle is
            // returned.
            e.printStackTrace()
        }
        return bundle
    }


}
