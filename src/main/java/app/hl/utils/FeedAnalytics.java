/*
 * Builds analytics events as JSON objects and forwards each one to every registered listener, with
 * session, test-group and server fields added. Until initialize has run, events are dropped with a
 * warning. Most public methods fill in item, position, tab and mode fields, often through
 * addItemFields, and pass the result to the private log; instance methods are reached through
 * INSTANCE, static ones on the class, and both share the same static state. Some calls must pair
 * up: setCurrentPage before logPageExit, logOpenPublisherPage before the publisher link and close
 * events, logOpenWebView before the web view close and error events, and logVideoStart before
 * logVideoStop, which derives the watch time passed to VideoUtils. Methods that declare
 * JSONException let it propagate, and the rest rethrow any failure unchanged through sneakyThrow.
 */
package app.hl.utils;

import app.feed.ItemData;

import app.feed2.FeedScreen;

import android.app.Application;
import android.os.SystemClock;

import com.samsung.android.interactivelockscreen.Global;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedAnalytics {
    /**
     * Instance methods are reached through this singleton; the constructor is private, so no other
     * instance exists.
     */
    public static final FeedAnalytics INSTANCE = new FeedAnalytics();
    private static final String TAG = "NCD.HL.AnalyticsUtil";

    /**
     * Set by setCurrentPage and subtracted by logPageExit to get page_view_time; it stays 0 until
     * the first setCurrentPage.
     */
    private static long pageStartTime;     // wall clock
    /**
     * Name of the page being timed; logPageExit uses it as the event name itself rather than as a
     * field.
     */
    private static String currentPage = "";
    /**
     * Sum of closed pause spans for the current video; logVideoStart resets it and logVideoStop
     * subtracts it from the elapsed time.
     */
    private static long totalPausedTime;   // in ms
    /**
     * Start of the pause that is currently open; it means something only while videoPaused is
     * true.
     */
    private static long pauseStartTime;    // elapsed realtime
    /**
     * Set by logVideoPause and cleared by logVideoResume and logVideoStart; logVideoStop reads it
     * but leaves it as it is.
     */
    private static boolean videoPaused;
    /**
     * Nonzero only from logVideoStart until the matching logVideoStop, which treats a value of 0
     * or less as no video in progress.
     */
    private static long videoStartTime;    // elapsed realtime
    /**
     * Counts logVideoTransition calls since the last logVideoStart; logVideoStop sends it as
     * number_loops and also uses it to average view time when the item has no duration.
     */
    private static int loopCount;
    /**
     * Id recorded by logVideoStart; logVideoStop only proceeds for an item with this id, then
     * clears it.
     */
    private static String videoId = "";
    /**
     * Page category captured in logVideoStart, so later video events report where playback began
     * even if the page has changed since.
     */
    private static String origin = "";
    /**
     * Tab captured in logVideoStart; logContentOpened and logContentClosed also use the captured
     * origin, but they read the tab live.
     */
    private static String currentTab = "";
    /**
     * Last reported appear-on-top state; it starts false, so logAppearOnTopDisabled does nothing
     * until an enable has been recorded.
     */
    private static boolean appearOnTop;
    /**
     * Set only by initialize; while it is false, log discards every event.
     */
    private static boolean initialized;
    /**
     * Item whose publisher page is open; logOpenPublisherPage sets it and logClosePublisherPage
     * clears it.
     */
    private static ItemData publisherItem;
    /**
     * Url of the open web view; logOpenWebView sets it and logCloseWebView clears it, and null
     * means no web view is being tracked.
     */
    private static String webViewUrl;
    /**
     * Every event and the initialize call go to these listeners in array order; one default
     * listener is registered here.
     */
    private static AnalyticsListener[] listeners = new AnalyticsListener[]{new DefaultAnalyticsListener()};

    private FeedAnalytics() {}

    /**
     * Copies the item's fields into the passed object under fixed keys, changing that object in
     * place. Android's JSONObject.put removes a key when given a null object value, so a getter
     * that returns null leaves its key out rather than storing a null.
     */
    private static final void addItemFields(JSONObject fields, ItemData itemData) throws JSONException {
        fields.put("id", itemData.getId());
        fields.put("type", itemData.getType());
        fields.put("publisher", itemData.getPublisher());
        fields.put("publisher_id", itemData.getPublisherId());
        fields.put("image_url", itemData.getImageUrl());
        fields.put("video_url", itemData.getVideoUrl());
        fields.put("hls_url", itemData.getHlsUrl());
        fields.put("like_status", itemData.getLikeStatus());
        fields.put("share_link", itemData.getShareLink());
        fields.put("insert_timestamp", itemData.getInsertTimestamp());
        fields.put("categories", itemData.getCategories());
        // areEqual accepts a null status, so the flag is false unless the status is exactly that
        // literal.
        fields.put("lockscreen_approved", Intrinsics.areEqual(itemData.getApprovalStatus(), "LOCKSCREEN_APPROVED"));
        fields.put("feed_uuid", itemData.getFeedUuid());
        fields.put("feed_variant", itemData.getFeedVariant());

        // Only the url and app CTA types add target fields; any other type, null included, carries
        // just cta_type and cta_text.
        final String ctaType = itemData.getCtaType();
        fields.put("cta_type", ctaType);
        fields.put("cta_text", itemData.getCtaText());
        if (Intrinsics.areEqual(ctaType, "url")) {
            fields.put("cta_url", itemData.getCtaUrl());
        } else if (Intrinsics.areEqual(ctaType, "app")) {
            fields.put("cta_app_package", itemData.getCtaAppPackage());
            fields.put("cta_app_target_store", itemData.getCtaAppTargetStore());
        }
    }

    /**
     * Joins the array's entries with commas and no spaces, turning each into text by string
     * concatenation; for example ["a", "b", 7] gives a,b,7 and an empty array gives an empty
     * result. The liked and publisher tile events share it.
     */
    private static final String joinContentIds(JSONArray contentIds) throws JSONException {
        int length = contentIds.length();
        String joined = "";
        for (int i = 0; i < length; i++) {
            // The separator goes before every entry but the first, so the result never ends in a
            // comma.
            if (i > 0) {
                joined = joined + ',';
            }
            joined = joined + contentIds.get(i);
        }
        return joined;
    }

    /**
     * Every event passes through here. When initialized, it adds session_id, test_group and server
     * to the caller's params object, writes a debug line, then calls trackEvent on each listener
     * in turn. Otherwise it only warns, and the event is lost rather than queued.
     */
    private static final void log(final String eventName, JSONObject params) {
        try {
            if (initialized) {
                // These keys are put after the caller's fields, so they overwrite any caller field
                // with the same name.
                params.put("session_id", Global.INSTANCE.getAccountId());
                params.put("test_group", AppInitializer.INSTANCE.getTestGroup());
                params.put("server", HomeScreenUpdater.instance.getServerEnvironment());
                Logger.INSTANCE.debug(TAG, eventName + ": " + params);
                // A listener that throws ends the loop, so later listeners miss that event, and
                // the throwable reaches the caller through sneakyThrow.
                for (final AnalyticsListener analyticsListener : listeners) {
                    analyticsListener.trackEvent(eventName, params);
                }
                return;
            }
            // Before initialize, nothing is added to the params and nothing is forwarded; the
            // event cannot be recovered later.
            Logger.INSTANCE.warn(TAG, "Not logging " + eventName + ". Analytics not yet initialized");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts timing a page by storing its name and the wall-clock time that logPageExit subtracts.
     * Calling it again restarts the timer and replaces the name.
     */
    public static final void setCurrentPage(String page) {
        currentPage = page;
        pageStartTime = System.currentTimeMillis();
    }

    /**
     * numItems is an Integer, so a null count goes through put's object form and leaves
     * items_count out of the event.
     */
    public final void logInvalidCategoryFeed(String category, String feedId, Integer numItems) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("category", category);
        params.put("feed_id", feedId);
        params.put("items_count", numItems);
        log("invalid_category_feed", params);
    }

    /**
     * Joins the user's selected names with commas, so [news, sports] gives news,sports, and sends
     * their count alongside both item totals.
     */
    public final void logInvalidFeed(String feedId, Integer numLockscreenItems, Integer numItems) throws JSONException {
        List<String> selectedItemNames = NcdHlUtils.INSTANCE.getSelectedItemNames();
        int size = selectedItemNames.size();
        String selectedCategories = "";
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                selectedCategories = selectedCategories + ',';
            }
            selectedCategories = selectedCategories + selectedItemNames.get(i);
        }
        JSONObject params = new JSONObject();
        params.put("feed_id", feedId);
        params.put("lockscreen_items_count", numLockscreenItems);
        params.put("items_count", numItems);
        params.put("num_categories_selected", selectedItemNames.size());
        params.put("selected_categories", selectedCategories);
        log("invalid_feed", params);
    }

    public final void logKeyguardDismissCancelled() {
        log("keyguard_dismiss_cancelled", new JSONObject());
    }

    public final void logKeyguardDismissError() {
        log("keyguard_dismiss_error", new JSONObject());
    }

    public final void logKeyguardDismissSucceeded() {
        log("keyguard_dismiss_succeeded", new JSONObject());
    }

    public final void logL0ItemsAppended(int numItems) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("item_count", numItems);
        log("l0_items_appended", params);
    }

    /**
     * position is the list size the caller passes in; the tab is read live from FeedScreen when
     * the call is made.
     */
    public final void logL1ItemsAppended(int countAppended, int currentSize) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("item_count", countAppended);
        params.put("position", currentSize);
        params.put("current_tab", FeedScreen.Companion.getCurrentTab());
        log("l1_items_appended", params);
    }

    /**
     * Page category and tab are read live when the call is made, unlike the video events, which
     * use the values captured in logVideoStart; video_mode depends on fit mode alone.
     */
    public static final void logLike(ItemData itemData, int position, String method) {
        try {
            JSONObject params = new JSONObject();
            params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            params.put("position", position);
            params.put("method", method);
            params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
            addItemFields(params, itemData);
            log("like", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Row, position and count values are sent as strings rather than numbers, unlike the numeric
     * position of the feed events, and the visible tile ids go in as one comma-joined string.
     * JSONException is declared rather than rethrown.
     */
    public static final void logLikedTileClicked(
            String previousPage,
            int firstVisibleRow,
            int lastVisibleRow,
            int itemsPerRow,
            JSONArray contentIds,
            int row,
            int position,
            ItemData itemData
    ) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("previous_page", previousPage);
        params.put("first_visible_row", String.valueOf(firstVisibleRow));
        params.put("last_visible_row", String.valueOf(lastVisibleRow));
        params.put("items_per_row", String.valueOf(itemsPerRow));
        params.put("content_ids", joinContentIds(contentIds));
        params.put("tile_row", String.valueOf(row));
        params.put("tile_position", String.valueOf(position));

        addItemFields(params, itemData);
        log("liked_tile_clicked", params);
    }

    /**
     * Uses the same layout as logLikedTileClicked but without the clicked tile or item fields, and
     * failures are rethrown through sneakyThrow rather than declared.
     */
    public static final void logLikedTileImpression(
            String previousPage,
            int firstVisibleRow,
            int lastVisibleRow,
            int itemsPerRow,
            JSONArray contentIds
    ) {
        try {
            JSONObject params = new JSONObject();
            params.put("previous_page", previousPage);
            params.put("first_visible_row", String.valueOf(firstVisibleRow));
            params.put("last_visible_row", String.valueOf(lastVisibleRow));
            params.put("items_per_row", String.valueOf(itemsPerRow));
            params.put("content_ids", joinContentIds(contentIds));
            log("liked_tile_impression", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same fields as logShare and logUnlike, with origin and tab read live when the call is made.
     */
    public static final void logMoreCaption(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            params.put("position", position);
            params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
            addItemFields(params, itemData);
            log("more_caption", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logOpenFeedOnMuteDisabled() {
        log("open_feed_on_mute_disabled", new JSONObject());
    }

    public static final void logOpenFeedOnMuteEnabled() {
        log("open_feed_on_mute_enabled", new JSONObject());
    }

    /**
     * Sends only the live page category and tab; logCloseLikedPage sends the same pair.
     */
    public final void logOpenLikedPage() {
        try {
            JSONObject params = new JSONObject();
            params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            log("open_liked_page", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The item is stored before logging, so logClickPublisherLink and logClosePublisherPage can
     * report its publisher even if this event was dropped before initialize.
     */
    public final void logOpenPublisherPage(ItemData itemData, int position) {
        try {
            publisherItem = itemData;
            JSONObject params = new JSONObject();
            params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            params.put("position", position);
            addItemFields(params, itemData);
            log("open_publisher_page", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Records the url for logWebViewError and logCloseWebView before logging; a second open
     * replaces the earlier url.
     */
    public final void logOpenWebView(String url) {
        try {
            webViewUrl = url;
            JSONObject params = new JSONObject();
            params.put("url", url);
            log("open_web_view", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logPrivacyPolicySelected() {
        log("privacy_policy_selected", new JSONObject());
    }

    /**
     * Uses the same field layout as logLikedTileClicked; only the event name differs.
     */
    public final void logPublisherTileClicked(String previousPage, int firstVisibleRow, int lastVisibleRow, int itemsPerRow, JSONArray contentIds, int row, int position, ItemData itemData) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("previous_page", previousPage);
        params.put("first_visible_row", String.valueOf(firstVisibleRow));
        params.put("last_visible_row", String.valueOf(lastVisibleRow));
        params.put("items_per_row", String.valueOf(itemsPerRow));
        params.put("content_ids", joinContentIds(contentIds));
        params.put("tile_row", String.valueOf(row));
        params.put("tile_position", String.valueOf(position));
        addItemFields(params, itemData);
        log("publisher_tile_clicked", params);
    }

    /**
     * The publisher name and id come from the caller here, not from publisherItem.
     */
    public static final void logPublisherTileImpression(String previousPage, String publisherName, String publisherUuid, int firstVisibleRow, int lastVisibleRow, int itemsPerRow, JSONArray contentIds) {
        try {
            JSONObject params = new JSONObject();
            params.put("previous_page", previousPage);
            params.put("publisher", publisherName);
            params.put("publisher_id", publisherUuid);
            params.put("first_visible_row", String.valueOf(firstVisibleRow));
            params.put("last_visible_row", String.valueOf(lastVisibleRow));
            params.put("items_per_row", String.valueOf(itemsPerRow));
            params.put("content_ids", joinContentIds(contentIds));
            log("publisher_tile_impression", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void logRequestKeyguardDismiss() {
        log("request_keyguard_dismiss", new JSONObject());
    }

    public static final void logReviewShown(int instance, String action) {
        try {
            JSONObject params = new JSONObject();
            params.put("instance", instance);
            params.put("previous_action", action);
            log("review_prompt_dialog_shown", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends the same two fields as logSaFailure, but wraps failures through sneakyThrow, while
     * logSaFailure declares JSONException.
     */
    public static final void logSaException(int buildVersion, String message) {
        try {
            JSONObject params = new JSONObject();
            params.put("build_version", buildVersion);
            params.put("message", message);
            log("sa_exception", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Lets a JSONException from put propagate to the caller as a checked exception.
     */
    public static final void logSaFailure(int buildVersion, String message) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("build_version", buildVersion);
        params.put("message", message);
        log("sa_failure", params);
    }

    public final void logSaIdMismatch(String current_id, String stored_id) {
        try {
            JSONObject params = new JSONObject();
            params.put("current_id", current_id);
            params.put("stored_id", stored_id);
            log("sa_id_mismatch", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void logSaLogoutReceived() {
        log("sa_logout_received", new JSONObject());
    }

    /**
     * Sends only the build version the caller passes in.
     */
    public static final void logSaNotSupported(int buildVersion) {
        try {
            JSONObject params = new JSONObject();
            params.put("build_version", buildVersion);
            log("sa_not_supported", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logSendFeedbackSelected(String source) {
        try {
            JSONObject params = new JSONObject();
            params.put("source", source);
            log("send_feedback_selected", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * total_categories is the number of groupings in CategoryRepository, and the selected names
     * are joined with commas as in logInvalidFeed.
     */
    public static final void logSetLockscreenCategoryPreferences() {
        try {
            List<String> selectedItemNames = NcdHlUtils.INSTANCE.getSelectedItemNames();
            int size = selectedItemNames.size();
            String selectedCategories = "";
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    selectedCategories = selectedCategories + ',';
                }
                selectedCategories = selectedCategories + selectedItemNames.get(i);
            }
            JSONObject params = new JSONObject();
            params.put("total_categories", CategoryRepository.INSTANCE.getGroupings().size());
            params.put("num_categories_selected", selectedItemNames.size());
            params.put("selected_categories", selectedCategories);
            log("set_lockscreen_category_preferences", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Initializes every listener with the application and user id, then sets initialized, which
     * lets log forward events. If a listener throws, initialized stays false and later events keep
     * being dropped. Events logged before this call are not replayed.
     */
    public final void initialize(Application application, String userUuid) {
        for (final AnalyticsListener analyticsListener : listeners) {
            analyticsListener.initialize(application, userUuid);
        }
        initialized = true;
        Logger.INSTANCE.debug(TAG, "Analytics initialized");
    }

    /**
     * All four settings are sent as JSON booleans under their own keys.
     */
    public final void logSettingsViewed(boolean appearOnTopEnabled, boolean showOnLockscreenEnabled, boolean downloadWifiOnly, boolean muteFeedEnabled) {
        try {
            JSONObject params = new JSONObject();
            params.put("appear_on_top_enabled", appearOnTopEnabled);
            params.put("lockscreen_enabled", showOnLockscreenEnabled);
            params.put("download_wifi_only", downloadWifiOnly);
            params.put("mute_feed_enabled", muteFeedEnabled);
            log("settings_viewed", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logAboutSelected() {
        log("about_selected", new JSONObject());
    }

    public static final void logShare(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            params.put("position", position);
            params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
            addItemFields(params, itemData);
            log("share", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Carries only position and the item fields, with no origin, tab or video mode.
     */
    public final void logAppInstall(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("position", position);
            addItemFields(params, itemData);
            log("app_install", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logShowOnLockscreenDisabled() {
        log("show_on_lockscreen_disabled", new JSONObject());
    }

    /**
     * Sends only the package name the caller passes in.
     */
    public final void logAppLaunched(String packageName) {
        try {
            JSONObject params = new JSONObject();
            params.put("package_name", packageName);
            log("app_launched", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logShowOnLockscreenEnabled() {
        log("show_on_lockscreen_enabled", new JSONObject());
    }

    /**
     * current_page here is the page argument, not the currentPage field used by logPageExit.
     */
    public static final void logReviewDismissed(int instance, String page, String action) {
        try {
            JSONObject params = new JSONObject();
            params.put("instance", instance);
            params.put("current_page", page);
            params.put("action", action);
            log("app_review_dialog_dismissed", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logReviewRateClicked(int instance) {
        try {
            JSONObject params = new JSONObject();
            params.put("instance", instance);
            log("submit_review_selected", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Logs only when the recorded state changes from enabled to disabled. The flag is cleared
     * after log returns, even when log dropped the event because analytics was not initialized,
     * but not when log threw.
     */
    public final void logAppearOnTopDisabled() {
        if (appearOnTop) {
            log("appear_on_top_disabled", new JSONObject());
            appearOnTop = false;
        }
    }

    public static final void logSunsettingDialogDismissed() {
        log("sunsetting_dialog_dismissed", new JSONObject());
    }

    /**
     * Works like logAppearOnTopDisabled in reverse: repeated enable calls log once until a disable
     * is recorded.
     */
    public final void logAppearOnTopEnabled() {
        if (!appearOnTop) {
            log("appear_on_top_enabled", new JSONObject());
            appearOnTop = true;
        }
    }

    public static final void logTermsConditionsSelected() {
        log("terms_conditions_selected", new JSONObject());
    }

    public final void logAppearOnTopSettingsAccessed() {
        log("appear_on_top_settings_accessed", new JSONObject());
    }

    /**
     * Same fields as logLike except that no method field is sent.
     */
    public static final void logUnlike(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            params.put("position", position);
            params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
            addItemFields(params, itemData);
            log("unlike", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends the category and the exit action as the caller gives them.
     */
    public final void logCategoriesClosed(String category, String exitAction) {
        try {
            JSONObject params = new JSONObject();
            params.put("current_category", category);
            params.put("exit_action", exitAction);
            log("categories_closed", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logUpdateClientDismissed() {
        log("update_client_dismissed", new JSONObject());
    }

    public final void logCategoriesOpened(String category) {
        try {
            JSONObject params = new JSONObject();
            params.put("current_category", category);
            log("categories_opened", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logUpdateClientSelected(String source) {
        try {
            JSONObject params = new JSONObject();
            params.put("source", source);
            log("update_client_selected", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the name set by setCurrentPage as the event name and reports the seconds since that
     * call. For example, a page set at 1,000,000 ms and exited at 1,002,500 ms gives 2500 * 0.001
     * = 2.5. The start time is not reset, so a second exit for the same page reports the longer
     * span.
     */
    public static final void logPageExit(String exitAction) {
        try {
            JSONObject params = new JSONObject();
            params.put("exit_action", exitAction);
            // The long difference times a float yields a float, so very long spans lose precision
            // in their last digits.
            params.put(
                    "page_view_time",
                    Float.valueOf((System.currentTimeMillis() - pageStartTime) * 0.001F));
            log(currentPage, params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Origin and tab are read live when the call is made, not taken from the values captured for
     * video playback.
     */
    public final void logUrlLaunched(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            params.put("position", position);
            params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
            addItemFields(params, itemData);
            log("url_launched", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void logCategorySelected(String category, String selectedItemUuid) {
        try {
            JSONObject params = new JSONObject();
            params.put("category", category);
            params.put("uuid", selectedItemUuid);
            log("category_selected", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The videoStartTime parameter hides the static field, so start_time is whatever the caller
     * passes, while end_time is the current time. Both are elapsed-realtime milliseconds scaled to
     * seconds as doubles, so 12345 becomes 12.345.
     */
    public static final void logVideoBw(ItemData itemData, long videoStartTime, int position) {
        try {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            JSONObject params = new JSONObject();
            params.put("origin", origin);
            params.put("current_tab", currentTab);
            params.put("start_time", videoStartTime * 0.001);
            params.put("end_time", elapsedRealtime * 0.001);
            params.put("position", position);
            params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
            addItemFields(params, itemData);
            log("video_bw", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Does nothing unless a publisher page is open. Unlike logClosePublisherPage, it keeps
     * publisherItem, so every link click on the same page is logged.
     */
    public static final void logClickPublisherLink(String publisherUrl) {
        try {
            if (publisherItem != null) {
                JSONObject params = new JSONObject();
                ItemData itemData = publisherItem;
                // Checks again, on the local copy, the null test already made on the field.
                Intrinsics.checkNotNull(itemData);
                params.put("publisher", itemData.getPublisher());
                params.put("publisher_id", itemData.getPublisherId());
                params.put("publisher_url", publisherUrl);
                log("click_publisher_link", params);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Origin and tab come from the values captured in logVideoStart.
     */
    public static final void logVideoError(ItemData itemData, int errorCode, String name, String message) {
        try {
            Global global = Global.INSTANCE;
            // Here "fit" requires both video enabled and fit mode. Most other events check fit mode
            // alone.
            String videoMode = global.isVideoEnabled() && global.isFitMode() ? "fit" : "fill";
            JSONObject params = new JSONObject();
            params.put("origin", origin);
            params.put("current_tab", currentTab);
            params.put("error_code", errorCode);
            params.put("error_name", name);
            params.put("error_message", message);
            params.put("video_mode", videoMode);
            addItemFields(params, itemData);
            log("video_error", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends the same two live fields as logOpenLikedPage.
     */
    public static final void logCloseLikedPage() {
        try {
            JSONObject params = new JSONObject();
            params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            log("close_liked_page", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the same timing fields as logVideoBw, and its videoStartTime parameter likewise hides
     * the static field.
     */
    public static final void logVideoFf(ItemData itemData, long videoStartTime, int position) {
        try {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            JSONObject params = new JSONObject();
            params.put("origin", origin);
            params.put("current_tab", currentTab);
            params.put("start_time", videoStartTime * 0.001);
            params.put("end_time", elapsedRealtime * 0.001);
            params.put("position", position);
            params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
            addItemFields(params, itemData);
            log("video_ff", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Skips when no publisher page is tracked, and clears publisherItem after logging so a
     * repeated close logs nothing.
     */
    public static final void logClosePublisherPage() {
        try {
            if (publisherItem != null) {
                JSONObject params = new JSONObject();
                params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
                params.put("current_tab", FeedScreen.Companion.getCurrentTab());
                ItemData itemData = publisherItem;
                Intrinsics.checkNotNull(itemData);
                params.put("publisher", itemData.getPublisher());
                params.put("publisher_id", itemData.getPublisherId());
                log("close_publisher_page", params);
                // Cleared only after log returns; if log throws, the item stays set.
                publisherItem = null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only counts. logVideoStop reads the count as number_loops and as the divisor for the average
     * view time, and logVideoStart resets it.
     */
    public final void logVideoTransition() {
        loopCount++;
    }

    /**
     * Logs once per open web view: the url is cleared afterward, so later close or error calls are
     * skipped until logOpenWebView runs again.
     */
    public final void logCloseWebView() {
        try {
            if (webViewUrl != null) {
                JSONObject params = new JSONObject();
                params.put("url", webViewUrl);
                log("close_web_view", params);
                webViewUrl = null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fit mode is read when the call is made, so the event carries the mode in effect at that
     * moment, with origin and tab also read live.
     */
    public static final void logVideoModeChange(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("origin", NcdHlUtils.INSTANCE.getCurrentPageCategory());
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            params.put("position", position);
            params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
            addItemFields(params, itemData);
            log("video_mode_change", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * origin is the value captured at the last logVideoStart while the tab is read live, so the
     * two can refer to different places.
     */
    public final void logContentClosed(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            params.put("position", position);
            params.put("origin", origin);

            addItemFields(params, itemData);
            log("content_closed", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Opens a pause span by recording the elapsed-realtime clock. A second pause before a resume
     * records it again, so only the span from the latest pause is counted.
     */
    public static final void logVideoPause(ItemData itemData, int position) throws JSONException {
        pauseStartTime = SystemClock.elapsedRealtime();
        videoPaused = true;

        JSONObject params = new JSONObject();
        params.put("origin", origin);
        params.put("current_tab", currentTab);
        params.put("position", position);
        params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
        addItemFields(params, itemData);
        log("video_pause", params);
    }

    /**
     * Mixes the captured origin and the live tab in the same way as logContentClosed.
     */
    public final void logContentOpened(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("current_tab", FeedScreen.Companion.getCurrentTab());
            params.put("position", position);
            params.put("origin", origin);

            addItemFields(params, itemData);
            log("content_opened", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logVideoResume(ItemData itemData, int position) throws JSONException {
        // Adds the span since the last pause to the paused total, only while a pause is open.
        if (videoPaused) {
            long duration = SystemClock.elapsedRealtime() - pauseStartTime;
            totalPausedTime += duration;
        }
        // Cleared even when no pause was open, so a resume without a pause leaves the totals
        // unchanged.
        videoPaused = false;

        JSONObject params = new JSONObject();
        params.put("origin", origin);
        params.put("current_tab", currentTab);
        params.put("position", position);
        params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
        addItemFields(params, itemData);
        log("video_resume", params);
    }

    public static final void logErasePersonalData(String userUuid) {
        try {
            JSONObject params = new JSONObject();
            params.put("user_uuid", userUuid);
            log("erase_personal_data", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Begins tracking one video. It records the start on the elapsed-realtime clock, remembers the
     * id that logVideoStop must match, captures page category and tab for later video events, and
     * resets the loop count and pause state. Calling it again for another video discards the
     * earlier video's figures without a stop event.
     */
    public static final void logVideoStart(ItemData itemData, int position) throws JSONException {
        videoStartTime = SystemClock.elapsedRealtime();
        videoId = itemData.getId();
        origin = NcdHlUtils.INSTANCE.getCurrentPageCategory();
        currentTab = FeedScreen.Companion.getCurrentTab();
        loopCount = 0;
        totalPausedTime = 0L;
        videoPaused = false;

        Global global = Global.INSTANCE;
        String videoMode = global.isVideoEnabled() && global.isFitMode() ? "fit" : "fill";
        JSONObject params = new JSONObject();
        params.put("origin", origin);
        params.put("current_tab", currentTab);
        params.put("position", position);
        params.put("video_mode", videoMode);
        addItemFields(params, itemData);
        log("video_start", params);
    }

    public final void logError(String message) {
        try {
            JSONObject params = new JSONObject();
            params.put("message", message);
            log("error", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reports the watch time of the video begun by logVideoStart and adds it to VideoUtils. It
     * returns without logging when no video is in progress or when the item id differs from the
     * recorded one.
     */
    public static final void logVideoStop(ItemData itemData, int position) throws JSONException {
        if (videoStartTime <= 0 || !Intrinsics.areEqual(itemData.getId(), videoId)) {
            return;
        }

        // Account for a pause that is still in progress.
        if (videoPaused) {
            long duration = SystemClock.elapsedRealtime() - pauseStartTime;
            totalPausedTime += duration;
        }

        // For example, start at 10000 ms, pause at 14000, resume at 16000 and stop at 20000 gives
        // 2000 ms paused and (20000 - 10000 - 2000) * 0.001 = 8.0 seconds.
        final float viewTime = (SystemClock.elapsedRealtime() - videoStartTime - totalPausedTime) * 0.001F;
        // Resetting these here makes a repeated stop for the same item return early, so VideoUtils
        // receives the time once per start.
        videoStartTime = 0L;
        videoId = "";

        // Log the overall view time.
        Global global = Global.INSTANCE;
        String viewTimeStr = String.valueOf(viewTime);
        String videoMode = global.isVideoEnabled() && global.isFitMode() ? "fit" : "fill";
        JSONObject params = new JSONObject();
        params.put("origin", origin);
        params.put("current_tab", currentTab);
        params.put("position", position);
        // view_time is sent as the float's string form, such as 8.0, while number_loops stays
        // numeric.
        params.put("view_time", viewTimeStr);
        // This counts calls to logVideoTransition since the last logVideoStart.
        params.put("number_loops", loopCount);
        params.put("video_mode", videoMode);
        addItemFields(params, itemData);
        log("video_stop", params);

        // Add stats on watch time.
        float videoTimeSeconds = viewTime;
        // With a duration, the time is capped: 8.0 s viewed of a 6.0 s item counts as 6.0. Without
        // a duration and with two loops, 8.0 s counts as 4.0.
        Float duration = itemData.getDuration();
        if (duration != null) {
            // If the view time is more than video duration, don't count extra.
            videoTimeSeconds = viewTime > duration ? duration : viewTime;
        } else {
            // If we didn't loop, leave as is.
            if (loopCount > 0) {
                // If we looped, get average.
                videoTimeSeconds = viewTime / loopCount;
            }
        }

        // VideoUtils accumulates this adjusted value, not the raw view_time that was logged.
        VideoUtils.INSTANCE.addViewTime(videoTimeSeconds);

        // Count if video was watched for more than 3 seconds.
        if (videoTimeSeconds > 3) {
            VideoUtils.INSTANCE.incrementVideosWatched();
        }
    }

    /**
     * Origin and tab are the values captured in logVideoStart; fit mode is read live.
     */
    public final void logVideoUnmuted(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("origin", origin);
            params.put("current_tab", currentTab);
            params.put("position", position);
            params.put("video_mode", Global.INSTANCE.isFitMode() ? "fit" : "fill");
            addItemFields(params, itemData);
            log("video_unmuted", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The int cast truncates toward zero, so 12.9 is sent as the string 12.
     */
    public final void logExitHighlights(float duration, String entryAction, String entryPoint, String exitAction, String exitPoint) {
        try {
            JSONObject params = new JSONObject();
            params.put("duration", String.valueOf((int) duration));
            params.put("entry_action", entryAction);
            params.put("entry_point", entryPoint);
            params.put("exit_action", exitAction);
            params.put("exit_point", exitPoint);
            log("exit_highlights", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Skips unless a web view url is tracked; the url is kept, so several errors can be reported
     * before the close.
     */
    public final void logWebViewError(String error) {
        try {
            if (webViewUrl != null) {
                JSONObject params = new JSONObject();
                params.put("url", webViewUrl);
                params.put("error", error);
                log("web_view_error", params);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logReviewDeclined(int instance, String page) {
        try {
            JSONObject params = new JSONObject();
            params.put("instance", instance);
            params.put("previous_page", page);
            log("feedback_dialog_shown", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logWifiDownloadDisabled() {
        log("wifi_download_disabled", new JSONObject());
    }

    /**
     * Carries only position and the item fields, like logAppInstall.
     */
    public final void logGameStart(ItemData itemData, int position) {
        try {
            JSONObject params = new JSONObject();
            params.put("position", position);

            addItemFields(params, itemData);
            log("game_start", params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void logWifiDownloadEnabled() {
        log("wifi_download_enabled", new JSONObject());
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type inference makes T a RuntimeException at each call site, so callers need no throws
        // clause. The cast is erased and does nothing at run time, so the original throwable,
        // checked or not, propagates unchanged. The RuntimeException return type only lets callers
        // write throw sneakyThrow(...) so the compiler sees the catch block end.
        throw (T) thrown;
    }
}
