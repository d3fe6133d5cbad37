/*
 * Reads the fields of one feed item from a JSON object and returns them as strings, numbers or
 * lists. The uuid, share_url, type, like_status and created_at getters call org.json directly and
 * throw when the key is missing. The other getters catch the failure and return null, a
 * placeholder text or an empty result. Image, video, publisher and call-to-action values are
 * reached by walking their nested sub-objects. The like status is the only field written, and it
 * is written back into the wrapped object.
 */
package app.feed

import app.hl.utils.Logger
import org.json.JSONObject

class ItemData(
    private val itemData: JSONObject
) {
    private val tag = "NCD.HL.ItemData"

    // Property forms of the getters below, for Kotlin callers, and the names Java callers and the
    // item views use for the same fields.
    @get:JvmName("uuid") val uuid: String get() = getUuid()
    @get:JvmName("imageUrl") val imageUrl: String? get() = getImageUrl()
    @get:JvmName("hlsUrl") val hlsUrl: String? get() = getHlsUrl()
    @get:JvmName("playbackUrl") val playbackUrl: String? get() = getPlaybackUrl()
    @get:JvmName("ctaText") val ctaText: String get() = getCtaText()
    @get:JvmName("likeStatus") @set:JvmName("likeStatus") var likeStatus: Boolean get() = getLikeStatus(); set(value) = setLikeStatus(value)
    val id: String get() = getUuid()
    val url: String? get() = getPlaybackUrl()
    val name: String get() = getCtaText()
    /**
     * These wrappers only rename; getCategories gives the comma-joined text, not the list from
     * getCategoryCodes.
     */
    fun getPublisher() = getPublisherName()
    fun getPublisherId() = getPublisherUuid()
    fun getShareLink() = getShareUrl()
    fun getInsertTimestamp() = getCreatedAt()
    fun getCategories() = getCategoryCodesText()
    fun getApprovalStatus() = getApprovedStatus()
    fun getFeedVariant() = getVariant()
    fun getDuration() = getVideoDuration()

    fun getUuid() : String {
        return itemData.getString("uuid")
    }

    /**
     * feed_uuid, variant and approved_status fall back without logging, unlike the other optional
     * getters.
     */
    fun getFeedUuid() : String? {
        return try {
            itemData.getString("feed_uuid")
        } catch (ex : Exception) {
            null
        }
    }

    fun getImageUrl() : String? {
        return try {
            // A missing fullscreen_image and a missing url both land in the catch, so null does
            // not say which level was absent.
            val fullscreenImageObject = itemData.getJSONObject("fullscreen_image")
            fullscreenImageObject.getString("url")
        } catch(ex: Exception) {
            Logger.error(tag, "Image url not found")
            null
        }
    }

    fun getVideoUrl() : String? {
        return try {
            val playBackVideo = itemData.getJSONObject("playback_video")
            playBackVideo.getString("url")
        } catch(ex: Exception) {
            Logger.error(tag, "Video url not found")
            null
        }
    }

    fun getHlsUrl() : String? {
        return try {
            val playBackVideo = itemData.getJSONObject("playback_video")
            val hlsObj = playBackVideo.getJSONObject("hls")
            hlsObj.getString("url")
        } catch(ex: Exception) {
            Logger.error(tag, "Hls url not found")
            null
        }
    }

    fun getVideoDuration(): Float? {
        return try {
            val playBackVideo = itemData.getJSONObject("playback_video")
            // The duration is read as text and parsed, so "12.5" gives 12.5f; a non-numeric value
            // throws NumberFormatException, which the catch turns into null like a missing field.
            val dur = playBackVideo.getString("duration")
            dur.toFloat()
        } catch(ex: Exception) {
            Logger.error(tag, "Video duration not found")
            null
        }
    }

    fun getShareUrl(): String {
        return itemData.getString("share_url")
    }

    fun getType(): String {
        return itemData.getString("type")
    }

    fun setLikeStatus(value: Boolean) {
        itemData.put("like_status", value)
    }

    fun getLikeStatus(): Boolean {
        // Throws JSONException when like_status is absent or cannot be read as a boolean; no
        // default is supplied.
        return itemData.getBoolean("like_status")
    }

    fun getPublisherIconUrl() : String? {
        return try {
            val publisherObj = itemData.getJSONObject("publisher")
            val fullscreenPublisherIconObj = publisherObj.getJSONObject("publisher_icon")
            fullscreenPublisherIconObj.getString("url")
        } catch(ex: Exception) {
            Logger.error(tag, "Publisher icon not found")
            null
        }
    }

    fun getPublisherName() : String {
        return try {
            val publisherObj = itemData.getJSONObject("publisher")
            // Surrounding whitespace is trimmed; on failure the caller gets the fixed text
            // "Publisher not found" instead of null.
            publisherObj.getString("publisher_name").trim().toString()
        } catch (ex: Exception) {
            Logger.error(tag, "Publisher name not found")
            "Publisher not found"
        }
    }

    fun getPublisherUuid() : String {
        return try {
            val publisherObj = itemData.getJSONObject("publisher")
            publisherObj.getString("uuid")
        } catch (ex: Exception) {
            Logger.error(tag, "Publisher UUID not found")
            "Publisher UUID not found"
        }
    }

    fun getPlaybackUrl() : String?{
        // Prefers the HLS URL and falls back to playback_video.url only when that is null. An item
        // with only a plain video logs the HLS error yet still returns the plain URL, and with
        // both missing the result is null.
        val hlsUrl = this.getHlsUrl()
        return if (hlsUrl != null) {
            hlsUrl
        } else {
            this.getVideoUrl()
        }
    }

    fun getVariant() : String? {
        return try {
             itemData.getString("variant")
        } catch (ex: Exception) {
            null
        }
    }

    fun getCreatedAt(): String {
        return itemData.getString("created_at")
    }

    fun getCategoryCodes() : ArrayList<String> {
        // Codes are added as entries are read, so if the third entry of
        // [{"short_code":"a"},{"short_code":"b"},{}] fails, the result keeps ["a","b"]; a missing
        // or non-array categories gives an empty list.
        val codes = ArrayList<String>(0)
        try {
            val categories = itemData.getJSONArray("categories")
            for (i in 0 until categories.length()) {
                val category = categories.get(i) as JSONObject
                codes.add(category.getString("short_code"))
            }
        } catch (ex: Exception) {
            Logger.error(tag, "Unexpected categories format")
        }

        return codes
    }

    /**
     * Same walk as getCategoryCodes, joined with commas and no spaces, such as "a,b"; no
     * categories gives an empty string.
     */
    fun getCategoryCodesText() : String {
        var textCodes = ""
        try {
            val categories = itemData.getJSONArray("categories")
            for (i in 0 until categories.length()) {
                if (i > 0) {
                    textCodes += ","
                }

                val category = categories.get(i) as JSONObject
                textCodes += category.getString("short_code")
            }
        } catch (ex: Exception) {
            Logger.error(tag, "Unexpected categories format")
        }

        return textCodes
    }

    fun getApprovedStatus(): String {
        return try {
            itemData.getString("approved_status")
        } catch (ex: Exception) {
            "unknown"
        }
    }

    // Call to action fields.

    fun getCtaText(): String {
        // Trimmed like the publisher name; a missing call_to_action object or cta_text gives
        // "[missing_cta_text]", which name and ctaText pass on too.
        return try {
            val ctaObj = itemData.getJSONObject("call_to_action")
            ctaObj.getString("cta_text").trim().toString()
        } catch (ex: Exception) {
            Logger.error(tag, "cta_text not found")
            "[missing_cta_text]"
        }
    }

    fun getCtaUrl(): String? {
        return try {
            val ctaObj = itemData.getJSONObject("call_to_action")
            ctaObj.getString("cta_url")
        } catch (ex: Exception) {
            Logger.error(tag, "cta_url not found")
            null
        }
    }

    /**
     * Only cta_type logs at warn level; the other call-to-action getters log errors.
     */
    fun getCtaType(): String? {
        return try {
            val ctaObj = itemData.getJSONObject("call_to_action")
            ctaObj.getString("cta_type")
        } catch (ex: Exception) {
            Logger.warn(tag, "cta_type not found")
            null
        }
    }

    fun getCtaAppPackage(): String? {
        return try {
            val ctaObj = itemData.getJSONObject("call_to_action")
            ctaObj.getString("cta_app_package")
        } catch (ex: Exception) {
            Logger.error(tag, "cta_app_package not found")
            null
        }
    }

    fun getCtaAppTargetStore(): String? {
        return try {
            val ctaObj = itemData.getJSONObject("call_to_action")
            ctaObj.getString("cta_app_target_store")
        } catch (ex: Exception) {
            Logger.error(tag, "cta_app_target_store not found")
            null
        }
    }

    // Game fields.

    fun getPlayUrl() : String? {
        return try {
            itemData.getString("play_url")
        } catch (ex: Exception) {
            Logger.error(tag, "Game url not found")
            null
        }
    }

    fun getInstantPlayCategory() : String? {
        return try {
            itemData.getString("instant_play_category")
        } catch (ex: Exception) {
            Logger.error(tag, "Game category not found")
            null
        }
    }

    fun getStarRating(): Double? {
        return try {
            // getDouble also accepts a numeric string such as "4.5"; any unreadable value gives
            // null.
            itemData.getDouble("star_rating")
        } catch (ex: Exception) {
            Logger.error(tag, "Game star rating not found")
            null
        }
    }
}
