package app.feed

import org.json.JSONObject

/**
 * One category of the category groupings response (an entry of its "data" array), read for its
 * name and id. Not a view, despite the name.
 */
class BaseItemView(private val category: JSONObject) {
    /**
     * getString throws JSONException when the key is missing.
     */
    fun getName(): String = category.getString("category_grouping_name")

    /**
     * Same rule: throws JSONException when "uuid" is missing.
     */
    fun getId(): String = category.getString("uuid")
}
