/*
 * Drives BatchUpload's singleton through its event queue. An event tracked before sign-in is
 * dropped with a log line. Once the user uuid is saved, events are kept in the
 * "Batch-Upload-Events" preference and go to the backend only when two are waiting. sent() renders
 * each received event as "name:last two uuid digits" and saved() reads the raw saved queue, so the
 * assertions compare what went out with what is still held. NcdHlUtils.clearCachedData is expected
 * to leave the saved queue as "[]".
 */
package app.hl.utils

import app.feed.ItemData
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BatchUploadQueueTest {
    private val upload get() = BatchUpload.INSTANCE

    /**
     * The number is formatted with two digits at the end of the uuid, so item(3) ends in "03",
     * which sent() trims back to "03".
     */
    private fun item(n: Int) = ItemData(JSONObject("""{"uuid":"a0000000-0000-4000-8000-0000000000%02d"}""".format(n)))

    private fun sent() = Device.backend.events.map { it.get("event_name").asString + ":" + it.get("content_item_uuid").asString.takeLast(2) }

    private fun saved() = Global.getPreferences(LockApplication.application).getString("Batch-Upload-Events", null)

    @Test
    fun eventsWaitInTheSavedQueueUntilTwoAreQueuedAndClearingDataDropsThem() {
        Device.boot()
        upload.trackLike(item(1)) // before the user is known: dropped
        assertTrue(ShadowLog.getLogsForTag("NCD.HL.BatchUpload").any { it.msg == "BatchUpload not yet initialized" })
        HomeScreenUpdater.instance.setSamsungAccount("sa-token-queue", "account-queue")
        HomeScreenUpdater.instance.login()
        // Login runs asynchronously, so the wait on the saved user uuid ensures the next trackLike
        // is queued rather than dropped.
        assertTrue(Device.runUntil { HomeScreenUpdater.getHighlightsPrefs().getString("HighlightsUserUuid", null) != null })

        upload.trackLike(item(2))
        assertTrue(saved()!!.contains(item(2).uuid))
        NcdHlUtils.clearCachedData() // erase data
        assertEquals("[]", saved())

        // A start and its stop are a batch; a second stop, or a stop of another item, adds nothing.
        upload.trackVideoStart(item(3))
        upload.trackVideoStop(item(3))
        upload.trackVideoStop(item(3))
        upload.trackVideoStop(item(4))
        upload.trackLike(item(5))
        // Only the start and first stop of item 3 make a pair; the like of item 5 is a single
        // event and stays saved.
        assertTrue(Device.runUntil { sent().size == 2 })
        // The condition is never true, so this only lets 500 ms of queued work run, giving any
        // stray send the chance to show up before the exact list is checked.
        Device.runUntil(500) { false }
        assertEquals(listOf("view:03", "watch:03"), sent())
        assertTrue(saved()!!.contains(item(5).uuid))
    }
}
