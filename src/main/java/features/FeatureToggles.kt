package features

import android.content.Context
import android.content.Intent
import app.feed2.SettingsPage

/**
 * Feature switches. The feature is opening the feed muted (the settings' "open muted"): while it
 * is on, a far scroll unmutes only once the user has used the volume control.
 */
object FeatureToggles {
    /**
     * Read from the settings on each call, not kept here.
     */
    fun isFeatureEnabled(): Boolean {
        return SettingsPage.isOpenFeedOnMute()
    }

    /**
     * The feedback mail, the same one the settings page sends.
     */
    object MailIntentBuilder {
        /**
         * Passes on SettingsPage's result, null included.
         */
        fun buildSendFeedbackIntent(context: Context): Intent? {
            return SettingsPage.getSendFeedbackIntent(context)
        }
    }
}
