/*
 * Collects analytics events as JSON objects in one in-memory array, mirrors that array into shared
 * preferences, and hands it to HomeScreenUpdater as a single JSON string. Each public track method
 * builds an event with buildEvent, adds its own attributes and passes it to enqueue, which
 * discards it with a warning until initialize has stored the user id. After each accepted event,
 * flushEvents sends and clears the queue when two or more events wait or ten minutes have passed
 * since the last send, and otherwise saves the queue so it survives a restart. trackVideoStart and
 * trackVideoStop bracket one video, and the pause, resume and onVideoTransition calls feed the
 * watch event that stop emits.
 */
package app.hl.utils;

import app.feed.ItemData;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.interactivelockscreen.Global;
import com.samsung.android.interactivelockscreen.LockApplication;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BatchUpload {
    private static final String TAG = "NCD.HL.BatchUpload";
    /**
     * Loops of the current video; zeroed by trackVideoStart, raised by onVideoTransition and sent
     * as number_loops in the watch event.
     */
    private static int loopCount = 0;
    /**
     * Item of the last publisher-profile click; trackPublisherLinkClick reports against it and
     * records nothing while it is null.
     */
    private static ItemData lastPublisherItem = null;
    /**
     * Milliseconds at trackVideoStart, turned into seconds by trackVideoStop just before sending,
     * then reset to 0, which marks that no video is being timed.
     */
    private static long videoStartTime = 0L;
    private static long videoStopTime = 0L;
    /**
     * Seconds actually watched, computed by trackVideoStop and read by sendWatchEvent.
     */
    private static float viewTime;
    private static boolean paused = false;
    private static long pauseStartTime = 0L;
    /**
     * Milliseconds spent paused since trackVideoStart, subtracted from the watch time.
     */
    private static long pausedTotal = 0L;
    private static boolean initialized = false;
    /**
     * Uuid of the timed video; a stop for any other item is ignored.
     */
    private static String currentVideoId = "";
    /**
     * Pending events; clearEvents swaps in a new array rather than emptying this one.
     */
    private static JSONArray events;
    /**
     * Null until initialize runs; enqueue refuses events before then.
     */
    private static String userUuid;
    /**
     * Origin captured at trackVideoStart, so the later watch event carries the origin of the view
     * rather than that of the stop.
     */
    private static String origin;
    /**
     * Milliseconds of the last send, starting at class load; flushEvents measures the ten-minute
     * limit from it.
     */
    private static long lastFlushTime;
    private static final SharedPreferences prefs;
    public static final BatchUpload INSTANCE = new BatchUpload();

    private BatchUpload() {
    }

    static {
        origin = "";
        Global global = Global.INSTANCE;
        Context appContext = LockApplication.Companion.getAppContext();
        prefs = global.getPreferences(appContext);
        // Restores events left unsent by an earlier run; a missing entry gives an empty array,
        // while a malformed one rethrows the JSONException unchecked and fails class
        // initialization.
        String savedEvents = prefs.getString("Batch-Upload-Events", "[]");
        try {
            events = new JSONArray(savedEvents);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        lastFlushTime = System.currentTimeMillis();
    }

    /**
     * Copies the item's identifiers onto each event built by buildEvent.
     */
    private void addItemFields(JSONObject json, ItemData itemData) throws JSONException {
        json.put("content_item_uuid", itemData.getUuid());
        json.put("publisher_uuid", itemData.getPublisherUuid());
        json.put("feed_uuid", itemData.getFeedUuid());
        json.put("variant", itemData.getVariant());
    }

    /**
     * Writes the same whole-second instant as both start and end; sendWatchEvent overwrites both
     * with the video's own times.
     */
    private void addTimestamps(JSONObject json) throws JSONException {
        long ts = System.currentTimeMillis() / 1000L;
        json.put("start_time", ts);
        json.put("end_time", ts);
    }

    /**
     * Sends when at least two events wait or more than 600000 ms have passed since the last send,
     * else persists the queue. For example, a lone event 11 minutes after the last send gives
     * 660000 > 600000 and goes out alone, while the same event after 5 minutes is only saved. This
     * check runs only from enqueue, so a waiting event leaves only when another event arrives.
     */
    private void flushEvents() throws JSONException {
        long currentTime = System.currentTimeMillis();
        boolean overdue = currentTime - lastFlushTime > 600000L;
        if (events.length() >= 2 || overdue) {
            String batch = events.toString();
            Intrinsics.checkNotNullExpressionValue(batch, "events.toString()");
            Logger.INSTANCE.d(TAG, "Sending " + events.length() + " events size " + batch.length() + " to service");
            HomeScreenUpdater.instance.submitEvents(batch);
            // Clears the persisted copy too, so sent events are not restored after a restart.
            clearEvents();
            lastFlushTime = System.currentTimeMillis();
        } else {
            saveEvents();
        }
    }

    /**
     * The origin parameter hides the field of the same name; attributes starts empty and callers
     * replace it. client_timestamp is in milliseconds, unlike the second-based start and end
     * times.
     */
    private JSONObject buildEvent(String eventName, ItemData itemData, String origin) {
        try {
            JSONObject json = new JSONObject();
            json.put("event_name", eventName);
            json.put("user_uuid", userUuid);
            json.put("origin", origin);
            json.put("attributes", new JSONObject());
            json.put("client_timestamp", System.currentTimeMillis());
            this.addTimestamps(json);
            this.addItemFields(json, itemData);
            return json;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Starts from a plain event and replaces its times with the video's start and stop, which
     * trackVideoStop has already turned into seconds.
     */
    private void sendWatchEvent(ItemData itemData) throws JSONException {
        JSONObject json = buildEvent("watch", itemData, origin);
        json.put("start_time", videoStartTime);
        json.put("end_time", videoStopTime);
        json.put("view_time", Float.valueOf(viewTime));
        json.put("video_duration", itemData.getVideoDuration());
        JSONObject attributes = new JSONObject();
        attributes.put("number_loops", loopCount);
        json.put("attributes", attributes);
        this.enqueue(json);
    }

    /**
     * Appending and flushing both happen under this monitor; clearEvents is synchronized on the
     * same object, and the reentrant lock lets flushEvents call it from inside.
     */
    private void enqueue(JSONObject event) {
        try {
            if (!initialized) {
                Logger.INSTANCE.w(TAG, "BatchUpload not yet initialized");
            } else {
                Logger.INSTANCE.d(TAG, event.getString("event_name") + " event for " + event.getString("content_item_uuid"));
                // Locks on this object, not on the array that clearEvents replaces.
                synchronized (this) {
                    events.put(event);
                    INSTANCE.flushEvents();
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * commit writes synchronously, so the queue is stored before enqueue returns.
     */
    private void saveEvents() {
        String batch = events.toString();
        Intrinsics.checkNotNullExpressionValue(batch, "events.toString()");
        Logger.INSTANCE.d(TAG, "Saving " + events.length() + " events");
        prefs.edit().putString("Batch-Upload-Events", batch).commit();
    }

    public synchronized void clearEvents() {
        events = new JSONArray();
        String batch = events.toString();
        Intrinsics.checkNotNullExpressionValue(batch, "events.toString()");
        Logger.INSTANCE.d(TAG, "Clearing saved events");
        prefs.edit().putString("Batch-Upload-Events", batch).commit();
    }

    /**
     * An empty impression list logs an error and records no click.
     */
    public void trackImpressionClick(ItemData itemData, JSONArray impressions) throws JSONException {
        String origin;
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        Intrinsics.checkNotNullParameter(impressions, "impressions");
        if (impressions.length() > 0) {
            origin = ClickOrigins.INSTANCE.getOrigin();
            JSONObject json = buildEvent("click", itemData, origin);
            json.put("impressions", impressions);
            this.enqueue(json);
        } else {
            Logger.INSTANCE.e(TAG, "Empty impression list detected");
        }

    }

    public void trackContentUrlClick(ItemData itemData) {
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        try {
            String origin = ClickOrigins.INSTANCE.getOrigin();
            JSONObject json = buildEvent("click_content_url", itemData, origin);
            JSONObject attributes = new JSONObject();
            attributes.put("cta_url", itemData.getCtaUrl());
            json.put("attributes", attributes);
            this.enqueue(json);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Must run before any track call for events to be kept; events restored from an earlier run
     * stay queued and go out with the next flush.
     */
    public void initialize(String userUuid) {
        Intrinsics.checkNotNullParameter(userUuid, "userUuid");
        BatchUpload.userUuid = userUuid;
        Logger.INSTANCE.d(TAG, "Initialized - Saved event count: " + events.length());
        initialized = true;
    }

    public void trackLike(ItemData itemData) {
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        String origin = ClickOrigins.INSTANCE.getOrigin();
        JSONObject json = buildEvent("like", itemData, origin);
        this.enqueue(json);
    }

    public void trackFeedEntry(ItemData itemData) {
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        String origin = ClickOrigins.INSTANCE.getOrigin();
        JSONObject json = buildEvent("lockscreen_into_feed", itemData, origin);
        this.enqueue(json);
    }

    public void trackPublisherProfileClick(ItemData itemData) {
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        lastPublisherItem = itemData;
        String origin = ClickOrigins.INSTANCE.getOrigin();
        JSONObject json = this.buildEvent("click_publisher_profile", itemData, origin);
        this.enqueue(json);
    }

    /**
     * Attributes the link to the item of the last publisher-profile click; with none, nothing is
     * recorded.
     */
    public void trackPublisherLinkClick(String publisherUrl) {
        Intrinsics.checkNotNullParameter(publisherUrl, "publisherUrl");
        try {
            ItemData item = lastPublisherItem;
            if (item != null) {
                Intrinsics.checkNotNull(item);
                String origin = ClickOrigins.INSTANCE.getOrigin();
                JSONObject json = this.buildEvent("click_publisher_profile_link_url", item, origin);
                JSONObject attributes = new JSONObject();
                attributes.put("link_url", publisherUrl);
                json.put("attributes", attributes);
                this.enqueue(json);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }

    }

    public void trackShare(ItemData itemData) {
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        try {
            String origin = ClickOrigins.INSTANCE.getOrigin();
            JSONObject json = buildEvent("shared_content", itemData, origin);
            JSONObject attributes = new JSONObject();
            attributes.put("share_url", itemData.getShareUrl());
            json.put("attributes", attributes);
            this.enqueue(json);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public void trackUnlike(ItemData itemData) {
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        String origin = ClickOrigins.INSTANCE.getOrigin();
        JSONObject json = this.buildEvent("unlike", itemData, origin);
        this.enqueue(json);
    }

    public void onVideoTransition() {
        loopCount++;
    }

    /**
     * A second call before resume moves the pause start later, so only the later part of that
     * pause is subtracted.
     */
    public void pauseViewTimer() {
        pauseStartTime = System.currentTimeMillis();
        paused = true;
    }

    /**
     * Adds the time since pauseViewTimer to the paused total; it expects a preceding pause call.
     */
    public void resumeViewTimer() {
        long resume = System.currentTimeMillis();
        pausedTotal += resume - pauseStartTime;
        paused = false;
    }

    /**
     * Resets all timing state for a new video and emits a view event at once.
     */
    public void trackVideoStart(ItemData itemData) {
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        currentVideoId = itemData.getUuid();
        videoStartTime = System.currentTimeMillis();
        loopCount = 0;
        paused = false;
        pausedTotal = 0L;
        Logger.INSTANCE.d(TAG, "video start: " + currentVideoId);
        origin = ClickOrigins.INSTANCE.getOrigin();
        JSONObject json = buildEvent("view", itemData, origin);
        this.enqueue(json);
    }

    /**
     * Ignored unless a start is in progress for the same item. Example: start at 10000 ms, stop at
     * 25000 ms and 3000 ms paused give (25000 - 10000 - 3000) * 0.001 = 12.0 seconds.
     */
    public void trackVideoStop(ItemData itemData) throws JSONException {
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        if (videoStartTime > 0L && Intrinsics.areEqual(itemData.getUuid(), currentVideoId)) {
            Logger.INSTANCE.d(TAG, "video stop: " + currentVideoId);
            videoStopTime = System.currentTimeMillis();
            // A video stopped while still paused has its open pause counted too.
            if (paused) {
                long resume = System.currentTimeMillis();
                pausedTotal += resume - pauseStartTime;
            }

            viewTime = (videoStopTime - videoStartTime - pausedTotal) * 0.001f;
            Logger.INSTANCE.w(TAG, "videoViewTime: " + viewTime);
            // Integer division truncates to whole seconds, so 25999 ms becomes 25.
            videoStartTime /= 1000L;
            videoStopTime /= 1000L;
            this.sendWatchEvent(itemData);
            // Clearing these makes a repeated stop for the same item a no-op.
            videoStartTime = 0L;
            currentVideoId = "";
        }

    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
