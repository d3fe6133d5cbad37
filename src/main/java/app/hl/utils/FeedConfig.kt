package app.hl.utils

import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication

/**
 * Keeps the category selection JSON whose sending failed, so the categories page shows it the next
 * time it opens. Stored beside UserCategories' "CategorySelections".
 */
object FeedConfig {
    /**
     * Overwrites any earlier unsent selection; apply writes in the background.
     */
    fun saveUnsentCategories(categories: String) {
        Global.getPreferences(LockApplication.appContext).edit()
            .putString("UnsentCategories", categories)
            .apply()
    }

    /**
     * An empty string when nothing is kept.
     */
    fun unsentCategories(): String {
        // A non-null default is passed, so the !! does not throw.
        return Global.getPreferences(LockApplication.appContext)
            .getString("UnsentCategories", "")!!
    }

    /**
     * Afterwards unsentCategories returns an empty string.
     */
    fun clearUnsentCategories() {
        Global.getPreferences(LockApplication.appContext).edit()
            .remove("UnsentCategories")
            .apply()
    }
}
