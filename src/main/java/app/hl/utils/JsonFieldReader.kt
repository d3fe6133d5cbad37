/*
 * Reads typed fields from a JSONObject and returns an empty array, false, 0, an empty object or an
 * empty string when the field is absent or JSON null. A present value is cast as it is, with no
 * conversion, so a value of another type throws ClassCastException.
 */
package app.hl.utils

import org.json.JSONArray
import org.json.JSONObject

object JsonFieldReader {
    fun getJSONArray(jsonObject: JSONObject, field: String): JSONArray {
        return if (jsonObject.has(field) && !jsonObject.isNull(field)) {
            jsonObject.get(field) as JSONArray
        } else {
            JSONArray()
        }
    }

    fun getBoolean(jsonObject: JSONObject, field: String): Boolean {
        return if (jsonObject.has(field) && !jsonObject.isNull(field)) {
            jsonObject.get(field) as Boolean
        } else {
            false
        }
    }

    fun getInt(jsonObject: JSONObject, field: String): Int {
        return if (jsonObject.has(field) && !jsonObject.isNull(field)) {
            // A number stored as Long or Double, such as 3000000000 or 1.5, fails this cast rather
            // than being narrowed.
            jsonObject.get(field) as Int
        } else {
            0
        }
    }

    fun getJSONObject(jsonObject: JSONObject, field: String): JSONObject {
        return if (jsonObject.has(field) && !jsonObject.isNull(field)) {
            jsonObject.get(field) as JSONObject
        } else {
            JSONObject()
        }
    }

    fun getString(jsonObject: JSONObject, field: String): String {
        return if (jsonObject.has(field) && !jsonObject.isNull(field)) {
            jsonObject.get(field) as String
        } else {
            ""
        }
    }
}
