package app.hl.utils

/**
 * Where the current user interaction comes from, as the batch upload events report it:
 * "liked_videos", "publisher_profile", "user_feed" or "lockscreen".
 */
object ClickOrigins {
    fun getOrigin(): String {
        // Read at each call, so it reports the page current at that moment.
        return NcdHlUtils.getCurrentPageCategory()
    }
}
