/*
 * Keeps the user's category choices in shared preferences and reconciles them once with a server
 * copy. init registers on the EventBus and asks HomeScreenUpdater for the preferences. The reply
 * arrives as a CategoryPreferencesDataEvent on the main thread, where the server's
 * category_grouping_uuids are compared with the stored list. If they differ and the user has
 * already made selections, the server list replaces the stored one and CategoriesSelectedEvent is
 * posted. In every case the object then unregisters and clears its flag, so a later init can run
 * the exchange again.
 */
package app.hl.utils

import app.feed.CategoriesSelectedEvent
import app.feed.CategoryPreferencesDataEvent
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

object UserCategories {
    private val tag = "NCD.HL.UserSelectedCategories"
    /**
     * Prevents registering twice while a request is pending, which EventBus would reject with an
     * exception.
     */
    private var categoriesInitialized = false;

    private fun containsCategory(category: String, categories: JSONArray): Boolean {
        for (i in 0 until categories.length()) {
            // Compares by equality with the element, so only a string element matches.
            if (category == categories[i]) {
                return true
            }
        }
        return false;
    }

    /**
     * The check ignores order: lengths must match and each arr1 entry must appear in arr2.
     * Duplicates are loose, so [a,a,b] and [a,b,b] compare equal.
     */
    private fun sameCategories(arr1: JSONArray, arr2: JSONArray): Boolean {
        if (arr1.length() != arr2.length()) {
            return false;
        }
        for (i in 0 until arr1.length()) {
            val category = arr1[i] as String;
            if (!containsCategory(category, arr2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects {"data":{"category_grouping_uuids":[...]}}; a missing key or malformed text yields
     * an empty array.
     */
    private fun parseServerCategories(categories: String): JSONArray {
        var categoryArray: JSONArray
        try {
            val jsonObject = JSONObject(categories)
            val dataObj = jsonObject.getJSONObject("data")
            categoryArray = dataObj.getJSONArray("category_grouping_uuids")
        } catch (e: Exception) {
            Logger.log(tag, "parsePreferencesJsonFromServer: ${e.message}")
            categoryArray = JSONArray()
        }
        return categoryArray;
    }

    fun hasSelections(): Boolean {
        return Global.getPreferences(LockApplication.appContext)
            .getBoolean("AreCategoriesSelected", false)
    }

    fun getSelectableCategories(): String? {
        return Global.getPreferences(LockApplication.appContext)
            .getString("SelectableCategories", "")
    }

    fun getCategorySelections(): String {
        return Global.getPreferences(LockApplication.appContext)
            .getString("CategorySelections", "")!!
    }

    /**
     * The stored form has no data wrapper: {"category_grouping_uuids":[...]}. Empty or malformed
     * text gives an empty array.
     */
    fun parseSelectedCategories(preferencesString: String): JSONArray {
        var tokens = JSONArray()
        try {
            if (preferencesString.isNotEmpty()) {
                val jsonObject = JSONObject(preferencesString)
                tokens = jsonObject.getJSONArray("category_grouping_uuids")
            }
        } catch (e: java.lang.Exception) {
            Logger.log("SettingsPage", "parseSelectedCategories: ${e.message}")
        }
        return tokens
    }

    fun init() {
        Logger.log(tag, "initialized: $categoriesInitialized")
        if (!categoriesInitialized) {
            categoriesInitialized = true
            EventBus.getDefault().register(this)
            HomeScreenUpdater.instance.requestUserCategoryPreferences()
        }
    }

    fun markSelected() {
        Global.getPreferences(LockApplication.appContext).edit()
            .putBoolean("AreCategoriesSelected", true)
            .apply()
    }

    fun setSelectableCategories(categories: String) {
        Global.getPreferences(LockApplication.appContext).edit()
            .putString("SelectableCategories", categories)
            .apply()
    }

    fun setCategorySelections(categories: String) {
        Global.getPreferences(LockApplication.appContext).edit()
            .putString("CategorySelections", categories)
            .apply()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(categoryPreferencesDataEvent: CategoryPreferencesDataEvent) {
        Logger.log(
            tag,
            "*** onMessageEvent: CategoryPreferencesData - ${categoryPreferencesDataEvent.data}"
        )
        val categoryData = categoryPreferencesDataEvent.data
        // Null or empty data ends the exchange and leaves the stored selections untouched.
        if (null == categoryData || categoryData.isEmpty()) {
            EventBus.getDefault().unregister(this)
            categoriesInitialized = false
        } else {
            val serverPreferences = parseServerCategories(categoryData)
            val storedPreferences = parseSelectedCategories(getCategorySelections())
            // The stored list is replaced only if the user has selected before; otherwise the
            // server list is not stored.
            if (!sameCategories(storedPreferences, serverPreferences)) {
                if (hasSelections()) {
                    val newJson = JSONObject();
                    // Written in the stored form, without the data wrapper, so
                    // parseSelectedCategories reads it back.
                    newJson.put("category_grouping_uuids", serverPreferences);
                    val prefs = newJson.toString()
                    setCategorySelections(prefs);
                    Logger.log(
                        tag,
                        "stored server preferences -- categories selected: " + serverPreferences.length()
                    )
                    EventBus.getDefault().post(CategoriesSelectedEvent())
                } else {
                    Logger.log(tag, "User has not yet made selections")
                }
            } else {
                Logger.log(tag, "server/stored preferences are same")
            }
            // Remove this class from the event-bus as we are done with it
            EventBus.getDefault().unregister(this)
            // Reset so the next init registers and requests again.
            categoriesInitialized = false
        }
    }
}
