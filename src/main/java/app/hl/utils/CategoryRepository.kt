/*
 * Keeps an in-memory list of category groupings parsed from a JSON response, seeded from a string
 * saved in shared preferences and refreshed once per initialize cycle. initialize parses the saved
 * string, registers on the default EventBus and asks HomeScreenUpdater for fresh data. The first
 * DataUpdateEvent that arrives on the main thread ends the cycle: it parses and saves the new
 * string only when that string is non-empty and differs from the saved one, then unregisters and
 * clears the flag so a later initialize can repeat the cycle. Each parse that completes rebuilds
 * the list and the comma-joined id string and posts CategoryGroupingsAvailableEvent.
 */
package app.hl.utils

import android.content.SharedPreferences
import app.feed.CategoryGroupingsAvailableEvent
import app.feed.DataUpdateEvent
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

object CategoryRepository {
    private val tag = "NCD.HL.CategoryGroupings"
    private var initialized = false

    /**
     * getGroupings hands out this same mutable list, so callers see later clears and additions
     * rather than a snapshot.
     */
    private val groupings: MutableList<CategoryGrouping> = ArrayList()
    /**
     * Uuids joined by commas in response order, e.g. "a,b,c"; it stays empty until a parse reaches
     * the loop.
     */
    private var groupingIds = ""

    fun getGroupingIds(): String {
        return groupingIds
    }

    fun getGroupings(): List<CategoryGrouping> {
        return groupings
    }

    class CategoryGrouping(val uuid: String, val title: String, val imageUrl: String)

    fun initialize() {
        Logger.debug(tag, "initialized: $initialized")
        if (!initialized) {
            initialized = true

            // get any saved state
            var savedResponse = loadSavedGroupings()
            if (savedResponse.length > 0) {
                parseGroupings(savedResponse)
            }

            // Registration comes before the request, so a reply posted after the request can reach
            // onMessageEvent.
            EventBus.getDefault().register(this)
            HomeScreenUpdater.instance.requestCategoryGroupings()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DataUpdateEvent) {
        Logger.debug(tag, "*** onMessageEvent: CategoryGroupings - " + event.data)

        // parse new but don't refresh list
        var freshResponse = event.data
        var savedResponse = loadSavedGroupings()
        // Null or empty data keeps the current list, and data equal to the saved string is not
        // reparsed, so no duplicate availability event is posted.
        if ((freshResponse != null) && (freshResponse.length > 0) && (freshResponse != savedResponse)) {
            parseGroupings(freshResponse)
            saveGroupings(freshResponse)
        }

        // Runs for every event, whatever its content, so only one DataUpdateEvent is handled per
        // initialize.
        EventBus.getDefault().unregister(this)
        initialized = false
    }

    private fun loadSavedGroupings(): String {
        val prefs: SharedPreferences = Global.getPreferences(LockApplication.appContext)
        return prefs.getString("category_groupings_key", "")!!
    }

    private fun saveGroupings(data: String) {
        val prefs: SharedPreferences = Global.getPreferences(LockApplication.appContext)
        val edit: SharedPreferences.Editor = prefs.edit()
        edit.putString("category_groupings_key", data)
        // apply writes to disk asynchronously; the in-memory preferences see the value at once.
        edit.apply()
    }

    private fun parseGroupings(freshResponse: String) {
        try {
            // The list is cleared before parsing, so if parsing throws partway the list keeps only
            // the entries added before the failure, and no event is posted.
            groupings.clear()

            val groupingsResponse = JSONObject(freshResponse)
            val array = groupingsResponse.getJSONArray("data")

            groupingIds = ""
            for (i in 0 until array.length()) {
                val next = array.get(i) as JSONObject
                val uuid = next.get("uuid") as String
                val title = next.get("category_grouping_name") as String
                var imageUrl = ""
                // image is optional (absent or null) and falls back to an empty string. A missing
                // or non-string uuid or category_grouping_name throws and is caught below.
                if (!next.isNull("image")) {
                    imageUrl = next.get("image") as String
                } else {
                    Logger.debug(
                        tag,
                        "onCategoryGroupingsAvailable missing 'image' url for '${title}'"
                    )
                }

                groupings.add(CategoryGrouping(uuid, title, imageUrl))

                // Puts a comma before every uuid except the first: uuids x and y give "x,y".
                if (i != 0) {
                    groupingIds += ","
                }
                groupingIds += uuid
            }

            // Reached only when every array element parsed without throwing.
            EventBus.getDefault().post(CategoryGroupingsAvailableEvent())
        } catch (ex: Exception) {
            Logger.error(tag, "onCategoryGroupingsAvailable -- ${ex.message}")
        }
    }
}
