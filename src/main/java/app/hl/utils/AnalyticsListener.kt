package app.hl.utils

import android.app.Application
import org.json.JSONObject

/**
 * A sink for the events FeedAnalytics logs; DefaultAnalyticsListener sends them to Firebase.
 */
interface AnalyticsListener {
    /**
     * Receives the user's uuid along with the application.
     */
    fun initialize(application: Application, userUuid: String)

    /**
     * Each event is a type name plus a JSON object of properties.
     */
    fun trackEvent(eventType: String, eventProperties: JSONObject)
}
