package app.feed

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gives row-relative access to a flat video array; rowIndex is the row number and perRow the
 * column count.
 */
class ProfileVideosData(
    private val videosArray: JSONArray,
    private val perRow: Int,
    private val rowIndex: Int
) {
    private val tag = "NCD.HL.ProfileVideosData"

    fun getThumbnailUrl(indexInRow: Int): String? {
        val videoObj = getVideoObject(indexInRow) ?: return null

        // Throws if the entry has no "fullscreen_image" object with a string "url". Only an index
        // past the end gives null.
        val imageObj = videoObj["fullscreen_image"] as JSONObject
        val url = imageObj["url"] as String
        return url
    }

    // The names the thumbnail rows use.
    fun getUrl(indexInRow: Int) = getThumbnailUrl(indexInRow)
    fun getItem(indexInRow: Int) = getVideoObject(indexInRow)

    fun getVideoObject(indexInRow: Int): JSONObject? {
        // Row 2 with 3 per row maps indexInRow 1 to entry 7. A negative result is not checked
        // here.
        val index = rowIndex*perRow+indexInRow
        if (index >= videosArray.length()) return null

        return videosArray.get(index) as JSONObject
    }
}
