/*
 * Drives all traffic with the feed backend. Each request method builds an OkHttp request with a
 * fresh random correlation id, enqueues it on the shared client and hands the reply to a dedicated
 * callback class. All state is static and is shared with those callbacks through getters, setters
 * and the *Static bridges. Flags such as feedRequested, loggingIn, loggingOut and deletingUser,
 * together with the pending item uuids, tell the login and refresh callbacks which work to resend
 * once new tokens arrive. Tokens and the user uuid persist in an encrypted preference store and
 * are checked for expiry when the class loads. Login, logout and delete retries follow
 * retryDelayMillis and stop when their counter reaches five.
 */
package app.hl.utils;

import okhttp3.RequestBody;
import okhttp3.Request;
import org.greenrobot.eventbus.EventBus;
import com.auth0.android.jwt.JWT;
import kotlin.collections.CollectionsKt;
import app.feed.FeedDataFailedEvent;
import app.feed2.FeedScreen;
import kotlin.text.StringsKt;

import com.samsung.android.interactivelockscreen.Global;
import com.samsung.android.interactivelockscreen.LockApplication;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class HomeScreenUpdater {
    /**
     * Every field is static, so this single instance serves only as the receiver for the instance
     * methods, the *Static bridge methods and the retry Runnables.
     */
    public static final HomeScreenUpdater instance = new HomeScreenUpdater();

    /**
     * Bearer token for every authenticated request; it is null until a login or refresh succeeds,
     * and requestFeedIfReady holds the feed back while it is null.
     */
    private static String accessToken;
    private static String apiHost;
    private static String baseUrl;
    private static String categoryFeedPath;
    /**
     * Set by requestConfigIfIdle and cleared by ConfigCallback; while it is true, further config
     * requests are skipped rather than queued.
     */
    private static boolean configLoading;
    /**
     * Wall-clock millis of the last accepted requestDataFeed call, used by its 30-second duplicate
     * guard.
     */
    private static long feedRequestTime;
    private static String feedPath;
    private static String feedUsage;
    /**
     * Counts feed sends since the last success and selects the back-off in requestDataFeed;
     * FeedCallback resets it to zero on success.
     */
    private static int feedAttempts;
    /**
     * True when no usable tokens exist and a login is needed; while it is set, requestFeedIfReady
     * sends nothing and only logs.
     */
    private static boolean awaitingLogin;
    /**
     * Shared with the callbacks as "feed pending". requestDataFeed sets it; it is cleared when
     * data or a FeedDataFailedEvent is posted. LoginCallback and RefreshTokenCallback read it to
     * decide whether to resend the feed.
     */
    private static boolean feedRequested;
    private static String configHost;

    /**
     * Together with likeItemUuid, unlikedItemUuid and publisherUuid, this marks an item request in
     * flight; hasPendingRequest reads all four, and the callbacks clear them when the request
     * ends.
     */
    private static boolean likedRequestPending;
    /**
     * likedCount and likedOffset, like publisherCount and publisherOffset below, keep the page
     * size and start index so the request can be rebuilt after a token refresh or login.
     */
    private static int likedCount;
    private static int likedOffset;

    /**
     * True from login() until LoginCallback succeeds or retryLogin gives up; it routes login
     * failures to retryLogin and makes markViewed skip sending.
     */
    private static boolean loggingIn;
    /**
     * Each attempt counter is reset to zero when its flow starts and incremented before each
     * retry; the flow gives up once the counter reaches five.
     */
    private static int loginAttempts;

    /**
     * True from startLogout until the logout succeeds or is abandoned; RefreshTokenCallback reads
     * it to resend or abandon the logout.
     */
    private static boolean loggingOut;
    private static int logoutAttempts;

    private static String publisherUuid;
    private static int publisherCount;
    private static int publisherOffset;

    private static String likeItemUuid;
    private static String refreshToken;
    /**
     * True from startDeleteUser until DeleteUserCallback succeeds or retryDeleteUser gives up;
     * while it is set, the login and refresh callbacks resend the delete before any other work.
     */
    private static boolean deletingUser;
    private static int deleteAttempts;

    /**
     * Samsung account token, sent only in the login body; it is held in memory only, because
     * setSamsungAccount persists just the account id.
     */
    private static String saAccessToken;
    private static String samsungAccountId;
    private static String userUuid;
    private static String unlikedItemUuid;

    /**
     * Log tag that every callback shares through getTag.
     */
    private static final String TAG;

    /**
     * Encrypted store for the tokens, user uuid and account id; settingsPrefs is the plain store
     * that holds PreviousFeedIds.
     */
    private static final SharedPreferences highlightsPrefs;
    private static final SharedPreferences settingsPrefs;

    static {
        // Static initialisers run in textual order, so instance is already built when its methods
        // are called here, and the preferences must be assigned before loadSavedTokens reads them;
        // loadSavedTokens may also enqueue a token refresh while the class is loading.
        TAG = "NCD.HL.DataFeed";
        Global global = Global.INSTANCE;
        LockApplication.Companion companion = LockApplication.Companion;
        highlightsPrefs = global.getEncryptedPreferences(companion.getAppContext());
        settingsPrefs = global.getPreferences(companion.getAppContext());
        feedPath = "api/v1/app/feed";
        categoryFeedPath = "api/v1/app/feed/category-grouping";
        // apiHost must be resolved before baseUrl is built from it; a non-production host also
        // shows a Toast at this point.
        apiHost = instance.resolveAuthorityServer();
        baseUrl = "https://" + apiHost;
        configHost = instance.resolveConfigServer();
        awaitingLogin = true;
        // The same default usage that requestDataFeed$default supplies.
        feedUsage = "L0L1";
        instance.loadSavedTokens();
    }

    /**
     * The *Static methods below let the callback classes reach the private methods through the
     * shared instance.
     */
    public static final void requestFeedStatic(HomeScreenUpdater updater) {
        updater.requestFeed();
    }

    public static final String parseErrorStatic(HomeScreenUpdater updater, String requestName, String data) {
        return updater.parseErrorMessage(requestName, data);
    }

    public static final void retryDeleteUserStatic(HomeScreenUpdater updater) {
        updater.retryDeleteUser();
    }

    public static final void retryLogoutStatic(HomeScreenUpdater updater) {
        updater.retryLogout();
    }

    public static final void saveTokensStatic(HomeScreenUpdater updater) {
        updater.saveTokens();
    }

    public static final void loginStatic(HomeScreenUpdater updater) {
        updater.loginUser();
    }

    public static final void retryLoginStatic(HomeScreenUpdater updater) {
        updater.retryLogin();
    }

    public static final void requestDeleteUserStatic(HomeScreenUpdater updater) {
        updater.requestDeleteUser();
    }

    public final void startDeleteUser() {
        deletingUser = true;
        deleteAttempts = 0;
        requestDeleteUser();
    }

    /**
     * Bit 0 of mask marks usage as omitted, and "L0L1" is substituted; marker is ignored. With
     * mask 1 the request uses "L0L1"; with mask 0 the passed usage is kept.
     */
    public static void requestDataFeed$default(HomeScreenUpdater updater, String usage, int mask, Object marker) {
        if ((mask & 1) != 0) {
            usage = "L0L1";
        }

        updater.requestDataFeed(usage);
    }

    public static final void likeItemStatic(HomeScreenUpdater updater) {
        updater.likeRequest();
    }

    public static final void requestLikedItemsStatic(HomeScreenUpdater updater) {
        updater.requestLikedItems();
    }

    public static final void fetchProfileStatic(HomeScreenUpdater updater) {
        updater.fetchProfile();
    }

    public static final void fetchUserStatic(HomeScreenUpdater updater) {
        updater.requestUser();
    }

    public static final void logoutStatic(HomeScreenUpdater updater) {
        updater.logoutUser();
    }

    public static final void unlikeItemStatic(HomeScreenUpdater updater) {
        updater.unlikeItem();
    }

    private HomeScreenUpdater() {
    }

    // A token counts as expired five minutes before its expiry time.
    private final boolean isTokenExpired(String tokenType, String token) {
        // For an expiry of 12:00:00 the check returns true from 11:55:00 on, because 300000 ms is
        // subtracted from the expiry first.
        Date expiresAt = new JWT(token).getExpiresAt();
        return expiresAt.getTime() - 300000L < System.currentTimeMillis();
    }

    /**
     * Restores the tokens, user uuid and account id from the encrypted store and sets
     * awaitingLogin. With no access token, a login is needed. A valid token is used as is. An
     * expired one is dropped, and either a refresh is started or, if the refresh token has also
     * expired, the refresh token and user uuid are cleared too. Called from the static block and
     * from resetTokens.
     */
    private final void loadSavedTokens() {
        accessToken = highlightsPrefs.getString("HighlightsAccessToken", null);
        refreshToken = highlightsPrefs.getString("HighlightsRefreshToken", null);
        userUuid = highlightsPrefs.getString("HighlightsUserUuid", null);
        samsungAccountId = highlightsPrefs.getString("SamsungAccountID", null);
        String token = accessToken;
        if (token == null) {
            Logger.INSTANCE.warn(TAG, "No access token. Login required.");
            awaitingLogin = true;
        } else {
            boolean expired = isTokenExpired("access", token);
            if (!expired) {
                Logger.INSTANCE.info(TAG, "Access token valid");
                awaitingLogin = false;
            } else {
                accessToken = null;
                highlightsPrefs.edit().remove("HighlightsAccessToken").apply();
                String refresh = refreshToken;
                if (isTokenExpired("refresh", refresh)) {
                    Logger.INSTANCE.warn(TAG, "Access/Refresh tokens expired. Login required.");
                    awaitingLogin = true;
                    refreshToken = null;
                    userUuid = null;
                    SharedPreferences.Editor editor = highlightsPrefs.edit();
                    editor.remove("HighlightsRefreshToken");
                    editor.remove("HighlightsUserUuid");
                    editor.apply();
                } else {
                    Logger.INSTANCE.warn(TAG, "Access token expired. Refreshing tokens.");
                    // awaitingLogin is false while accessToken is null, so feed requests wait with
                    // "Waiting for token refresh" until RefreshTokenCallback stores new tokens and
                    // resends the feed.
                    awaitingLogin = false;
                    refreshTokens();
                }
            }
        }

    }

    /**
     * Reads an override host from the plain preferences and falls back to the production host;
     * because it runs from the static block, the toast for an override appears when the class
     * first loads.
     */
    private final String resolveAuthorityServer() {
        Global global = Global.INSTANCE;
        LockApplication.Companion companion = LockApplication.Companion;
        String server = global.getPreferences(companion.getAppContext()).getString("authority_server", null);
        if (server == null) {
            server = "backend.lockfeed.example";
        }

        if (!"backend.lockfeed.example".equals(server)) {
            Toast.makeText(companion.getAppContext(), "Using non-Prod server: " + server, Toast.LENGTH_SHORT).show();
        }

        return server;
    }

    private final String resolveConfigServer() {
        String server = Global.INSTANCE.getPreferences(LockApplication.Companion.getAppContext())
                .getString("config_server", null);
        // Unlike the authority host, this value includes the scheme, so configUrl appends only the
        // path.
        if (server == null) {
            server = "https://config.lockfeed.example";
        }

        return server;
    }

    // Back-off delay before the given attempt.
    private final long retryDelayMillis(int attempt) {
        long delay;
        // Attempt 2 waits 1000 ms and attempt 4 waits 5000 ms; attempt 5 or higher, or any
        // negative value, takes the 10000 ms default.
        switch(attempt) {
            case 0:
                delay = 0L;
                break;
            case 1:
                delay = 500L;
                break;
            case 2:
                delay = 1000L;
                break;
            case 3:
                delay = 3000L;
                break;
            case 4:
                delay = 5000L;
                break;
            default:
                delay = 10000L;
        }

        return delay;
    }

    private final String categoryGroupingsUrl() {
        // Every helper below builds on baseUrl at call time, so a setAuthorityServer change
        // applies to the next request.
        return baseUrl + "/api/v1/app/category-groupings";
    }

    private final String configUrl() {
        return configHost + "/config.json";
    }

    private final String eventsUrl() {
        return baseUrl + "/api/v1/app/me/events/all";
    }

    private final String categoryPreferencesUrl() {
        return baseUrl + "/api/v1/app/me/category/category-preferences";
    }

    private final String sendCategoryPreferencesUrl() {
        return baseUrl + "/api/v1/app/me/category/category-preferences";
    }

    private final String likeUrl() {
        return baseUrl + "/api/v1/app/me/like";
    }

    private final String likedItemsUrl() {
        // The <offset> and <count> markers are replaced textually in requestLikedItems;
        // publisherUrl and unlikeItemUrl use the same approach with <uuid>.
        return baseUrl + "/api/v1/app/feed/liked-items?offset=<offset>&count=<count>&order=desc&sort_by=liked_at";
    }

    private final String loginUrl() {
        return baseUrl + "/api/v1/app/me/login";
    }

    private final String logoutUrl() {
        return baseUrl + "/api/v1/app/me/logout";
    }

    private final String publisherUrl() {
        return baseUrl + "/api/v1/app/feed/publisher/<uuid>?offset=<offset>&count=<count>&sort_by=created_at&order=desc";
    }

    private final String refreshTokenUrl() {
        return baseUrl + "/api/v1/app/me/token/refresh";
    }

    private final String unlikeItemUrl() {
        return baseUrl + "/api/v1/app/me/like/<uuid>";
    }

    private final String userUrl() {
        return baseUrl + "/api/v1/app/me";
    }

    private final String viewUrl() {
        return baseUrl + "/api/v1/app/me/view";
    }

    public final boolean isAwaitingLogin() {
        return awaitingLogin;
    }

    /**
     * Exchanges the refresh token for a new token pair. It is called by loadSavedTokens and by
     * each callback on a 401; RefreshTokenCallback then stores the tokens and resends whatever
     * work the shared flags mark as waiting.
     */
    public final void refreshTokens() {
        String requestId = UUID.randomUUID().toString();
        String requestName = "RefreshToken request " + requestId;
        Logger.INSTANCE.info(TAG, requestName);
        String url = refreshTokenUrl();
        // An empty body with no media type, since OkHttp's post takes a non-null body; the
        // Content-Type header is set explicitly instead.
        RequestBody body = RequestBody.create(new byte[0], null);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + refreshToken)
                .post(body)
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new RefreshTokenCallback(requestName));
    }

    /**
     * Pulls data.message.developer from an error body and logs it. It returns that text, the
     * exception's toString when the body has a different shape, or "No data returned" for a null
     * body. FeedCallback, LikedItemsCallback and ProfileCallback forward the result in their
     * failure events.
     */
    private final String parseErrorMessage(String requestName, String data) {
        String message;

        if (data != null) {
            try {
                JSONObject dataJson = new JSONObject(data).getJSONObject("data");
                JSONObject messageJson = dataJson.getJSONObject("message");

                message = messageJson.getString("developer");
                Logger.INSTANCE.error(TAG, requestName + " error - " + message);
            } catch (Exception e) {
                Logger.INSTANCE.error(TAG, "Exception parsing " + requestName + " - data: " + data + ", exception: " + e);
                message = e.toString();
            }
        } else {
            Logger.INSTANCE.error(TAG, "No data returned for " + requestName);
            message = "No data returned";
        }

        return message;
    }

    /**
     * Only one config request runs at a time; ConfigCallback clears configLoading when it
     * finishes.
     */
    public final void requestConfigIfIdle() {
        if (!configLoading) {
            configLoading = true;
            requestConfig();
        } else {
            Logger.INSTANCE.info(TAG, "Config request in progress");
        }

    }

    /**
     * Records a feed request and sends it after the back-off for feedAttempts. A call made while
     * an earlier request is pending is dropped unless that request is at least 30 s old: if a
     * request has been pending since t, a call at t+10 s returns, while one at t+31 s goes ahead.
     * With feedAttempts at 3, the send waits 3000 ms. feedRequested is set even when the send is
     * deferred, so the login and refresh callbacks can send it later.
     */
    public final void requestDataFeed(final String usage) {
        if (feedRequested) {
            long elapsed = System.currentTimeMillis() - feedRequestTime;
            if (elapsed < 30000L) {
                Logger.INSTANCE.warn(TAG, "requestDataFeed -- waitingForResponse for previous request");
                return;
            }

            Logger.INSTANCE.warn(TAG, "Previous feed request did not complete in 30 seconds");
        }

        feedUsage = usage;
        feedRequested = true;
        feedRequestTime = System.currentTimeMillis();
        long delay = retryDelayMillis(feedAttempts);
        Logger.INSTANCE.info(TAG, "delay: " + delay);
        if (delay > 0L) {
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                public final void run() {
                    instance.requestFeedIfReady();
                }
            }, delay);
        } else {
            requestFeedIfReady();
        }

    }

    /**
     * Sends only when no login is awaited and an access token is held; otherwise feedRequested
     * stays set, and LoginCallback or RefreshTokenCallback sends the feed once tokens arrive.
     */
    private final void requestFeedIfReady() {
        if (!awaitingLogin) {
            if (accessToken != null) {
                requestFeed();
            } else {
                Logger.INSTANCE.info(TAG, "No access token");
                if (loggingIn) {
                    Logger.INSTANCE.warn(TAG, "Waiting for login to complete to request feed");
                } else {
                    Logger.INSTANCE.warn(TAG, "Waiting for token refresh to complete to request feed");
                }
            }
        } else {
            Logger.INSTANCE.warn(TAG, "Awaiting login");
        }

    }

    /**
     * Builds the feed URL in one of two forms. When FeedScreen has a publisher, it targets the
     * category-grouping path plus the publisher uuid and passes FeedScreen's ids as
     * previous_feed_uuids. Otherwise it uses the main feed path with the usage value and the
     * PreviousFeedIds preference. Both forms ask for 10 items and add feed_variant when one is
     * assigned.
     */
    private final void requestFeed() {
        String requestId = UUID.randomUUID().toString();
        FeedScreen.Companion feedScreen = FeedScreen.Companion;
        String requestName = feedScreen.getPublisherName() + " feed request " + requestId;
        int attempt = feedAttempts;
        // The counter is bumped before sending, so the first request logs attempt 0 and leaves
        // feedAttempts at 1, which gives a 500 ms delay on the next requestDataFeed.
        feedAttempts = attempt + 1;
        Logger.INSTANCE.info(TAG, requestName + " - attempt: " + attempt);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority(apiHost);
        if (feedScreen.hasPublisher()) {
            // appendEncodedPath keeps the slashes in the path as they are, while appendPath
            // encodes the publisher uuid as a single segment.
            Uri.Builder groupingBuilder = builder.appendEncodedPath(categoryFeedPath);
            String feedPublisherUuid = feedScreen.getPublisherUuid();
            groupingBuilder.appendPath(feedPublisherUuid);
            ArrayList feedIds = feedScreen.getIds();
            if (feedIds.size() > 0) {
                // Joins the ids with commas and no prefix or suffix; the limit of -1 means none
                // are truncated.
                builder.appendQueryParameter("previous_feed_uuids", CollectionsKt.joinToString(feedIds, ",", "", "", -1, "...", null));
            }
        } else {
            builder.appendEncodedPath(feedPath).appendQueryParameter("usage", feedUsage);
            String previousIds = settingsPrefs.getString("PreviousFeedIds", "");
            // A doubled comma marks the stored list as corrupted: a value such as "a,,b" is
            // removed from the preferences and not sent.
            if (previousIds != null && previousIds.length() != 0 && StringsKt.contains(previousIds, ",,", false)) {
                Logger.INSTANCE.error(TAG, "Removing corrupted previous feed ids");
                settingsPrefs.edit().remove("PreviousFeedIds").apply();
                previousIds = null;
            }

            if (previousIds != null && previousIds.length() != 0) {
                builder.appendQueryParameter("previous_feed_uuids", previousIds);
            }
        }

        builder.appendQueryParameter("count", "10");
        String feedVariant = AppInitializer.INSTANCE.getVariant("shl_2024_test_3", false);
        if (feedVariant != null) {
            builder.appendQueryParameter("feed_variant", feedVariant);
        }

        String url = builder.build().toString();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Authorization", "Bearer " + accessToken)
                .get()
                .build();
        Logger.INSTANCE.info(TAG, "LockscreenService attempt " + attempt + ": " + url);
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new FeedCallback(requestName, attempt));
    }

    private final void requestConfig() {
        String requestId = UUID.randomUUID().toString();
        String requestName = "Config request " + requestId;
        Logger.INSTANCE.info(TAG, requestName);
        String url = configUrl();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .get()
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new ConfigCallback(requestName));
    }

    /**
     * An unauthenticated GET, since OkHttp's builder defaults to GET; CategoryGroupingsCallback
     * has no 401 handling.
     */
    public final void requestCategoryGroupings() {
        String requestId = UUID.randomUUID().toString();
        String requestName = "CategoryGroupings request " + requestId;
        Logger.INSTANCE.info(TAG, requestName);
        String url = categoryGroupingsUrl();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new CategoryGroupingsCallback(requestName));
    }

    /**
     * The events string becomes the JSON string value of "data", not a nested object: "[1]" is
     * sent as {"data":"[1]"}.
     */
    private final void sendEvents(String events) throws JSONException {
        String requestId = UUID.randomUUID().toString();
        String requestName = "Events request " + requestId;
        Logger.INSTANCE.info(TAG, requestName);
        String url = eventsUrl();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(RequestBody.create((new JSONObject()).put("data", events).toString(), null))
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new SendEventsCallback(requestName));
    }

    private final void requestUser() {
        String requestId = UUID.randomUUID().toString();
        String requestName = "GetUser request " + requestId;
        Logger.INSTANCE.info(TAG, requestName);
        String url = userUrl();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + accessToken)
                .get()
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new GetUserCallback(requestName));
    }

    /**
     * Uses the same URL as requestUser; only the DELETE method differs.
     */
    private final void requestDeleteUser() {
        String requestId = UUID.randomUUID().toString();
        String requestName = "DeleteUser request " + requestId;
        Logger.INSTANCE.info(TAG, requestName);
        String url = userUrl();
        RequestBody body = RequestBody.create(new byte[0], null);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + accessToken)
                .delete(body)
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new DeleteUserCallback(requestName));
    }

    /**
     * Writes both tokens with separate editors, then decodes them only to log their expiry times;
     * callers set the static tokens before calling.
     */
    private final void saveTokens() {
        highlightsPrefs.edit().putString("HighlightsAccessToken", accessToken).apply();
        highlightsPrefs.edit().putString("HighlightsRefreshToken", refreshToken).apply();
        JWT accessJwt = new JWT(accessToken);
        JWT refreshJwt = new JWT(refreshToken);
        Logger.INSTANCE.info(TAG, "access token expires: " + accessJwt.getExpiresAt());
        Logger.INSTANCE.info(TAG, "refresh token expires: " + refreshJwt.getExpiresAt());
    }

    private final void logoutUser() {
        String requestId = UUID.randomUUID().toString();
        String requestName = "LogoutUser request " + requestId;
        Logger.INSTANCE.info(TAG, requestName);
        String url = logoutUrl();
        RequestBody body = RequestBody.create(new byte[0], null);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(body)
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new LogoutCallback(requestName));
    }

    /**
     * The counter is incremented before the check, so the sends after the first wait 500, 1000,
     * 3000 and 5000 ms. On the fifth failure the retries stop, and the local account data is
     * cleared anyway.
     */
    private final void retryLogout() {
        ++logoutAttempts;
        if (logoutAttempts < 5) {
            long delay = retryDelayMillis(logoutAttempts);
            if (delay > 0L) {
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    public final void run() {
                        instance.logoutUser();
                    }
                }, delay);
            } else {
                logoutUser();
            }
        } else {
            Logger.INSTANCE.error(TAG, "Failed to logout user - max attempts made");
            loggingOut = false;
            clearAccountData();
        }
    }

    /**
     * Follows the same schedule as retryLogout. When it gives up, loggingIn is cleared and a
     * pending feed is failed with "Log in failed"; awaitingLogin keeps the value that login() set.
     */
    private final void retryLogin() {
        ++loginAttempts;
        if (loginAttempts < 5) {
            long delay = retryDelayMillis(loginAttempts);
            if (delay > 0L) {
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    public final void run() {
                        instance.loginUser();
                    }
                }, delay);
            } else {
                loginUser();
            }
        } else {
            Logger.INSTANCE.error(TAG, "Failed to log in user");
            loggingIn = false;
            if (feedRequested) {
                feedRequested = false;
                EventBus.getDefault().post(new FeedDataFailedEvent("Log in failed"));
            }
        }

    }

    /**
     * Follows the same schedule; giving up only clears deletingUser, so the account data stays in
     * place.
     */
    private final void retryDeleteUser() {
        ++deleteAttempts;
        if (deleteAttempts < 5) {
            long delay = retryDelayMillis(deleteAttempts);
            if (delay > 0L) {
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    public final void run() {
                        requestDeleteUserStatic(instance);
                    }
                }, delay);
            } else {
                requestDeleteUser();
            }
        } else {
            Logger.INSTANCE.error(TAG, "Failed to delete user");
            deletingUser = false;
        }

    }

    /**
     * Substitutes unlikedItemUuid into the path; the uuid stays set until UnlikeCallback clears
     * it, which lets a resend after a refresh rebuild the same request.
     */
    private final void unlikeItem() {
        String requestId = UUID.randomUUID().toString();
        String requestName = "Unlike request " + requestId;
        Logger.INSTANCE.info(TAG, requestName + " - item: " + unlikedItemUuid);
        String template = unlikeItemUrl();
        String url = StringsKt.replace(template, "<uuid>", unlikedItemUuid, false);
        RequestBody body = RequestBody.create(new byte[0], null);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + accessToken)
                .delete(body)
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new UnlikeCallback(requestName));
    }

    /**
     * sneakyThrow rethrows the JSONException unchanged without adding it to the method signature.
     */
    private final void likeRequest() {
        try {
            String requestId = UUID.randomUUID().toString();
            String requestName = "Like request " + requestId;
            Logger.INSTANCE.info(TAG, requestName + " - item: " + likeItemUuid);
            String url = likeUrl();

            String bodyString = (new JSONObject()).put("content_item_uuid", likeItemUuid).toString();

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("accept", "application/json")
                    .addHeader("accept-language", "en-US")
                    .addHeader("x-correlation-id", requestId)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", ("Bearer " + accessToken))
                    .post(RequestBody.create(bodyString, null))
                    .build();

            Global.INSTANCE.getHttpClient().newCall(request).enqueue(new LikeCallback(requestName));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Retrieves the current list of Liked Articles.
     */
    private final void requestLikedItems() {
        // With count 20 and offset 40, the query contains offset=40&count=20.
        String requestId = UUID.randomUUID().toString();
        String countStr = String.valueOf(likedCount);
        String offsetStr = String.valueOf(likedOffset);

        String requestName = "Liked items request for " + countStr + " items offset " + offsetStr + " - " + requestId;

        Logger.INSTANCE.info(TAG, requestName);
        String url = StringsKt.replace(StringsKt.replace(likedItemsUrl(), "<count>", countStr, false), "<offset>", offsetStr, false);
        Logger.INSTANCE.warn(TAG, url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", ("Bearer " + accessToken))
                .get()
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new LikedItemsCallback(requestName));
    }

    /**
     * Requests articles by a publisher.
     */
    private final void fetchProfile() {
        String requestId = UUID.randomUUID().toString();
        String countStr = String.valueOf(publisherCount);
        String offsetStr = String.valueOf(publisherOffset);

        String requestName = "Profile request for " + countStr + " items offset " + offsetStr + " - " + requestId;
        Logger.INSTANCE.info(TAG, requestName + " - id: " + publisherUuid);
        String url = publisherUrl();
        // The uuid is substituted first, then the count and the offset.
        url = StringsKt.replace(StringsKt.replace(StringsKt.replace(url, "<uuid>", publisherUuid, false), "<count>", countStr, false),
                "<offset>", offsetStr, false);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", ("Bearer " + accessToken))
                .get()
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new ProfileCallback(requestName));
    }

    /**
     * Log in user
     *
     */
    private final void loginUser() {
        // Posts the Samsung account token with terms_accepted set to true and no Authorization
        // header. With no SA token nothing is sent, so no callback runs and every flag keeps its
        // value.
        try {
            if (saAccessToken == null) {
                Logger.INSTANCE.error(TAG, "Login attempt without SA Access Token");
                return;
            } else {
                String requestId = UUID.randomUUID().toString();
                String reqName = "LoginUser request " + requestId;
                Logger.INSTANCE.info(TAG, reqName);
                String url = loginUrl();

                // Create JSONObject for the request body
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("sa_access_token", saAccessToken);
                bodyJson.put("terms_accepted", true);
                String bodyStr = bodyJson.toString();
                // Create the request body
                RequestBody body = RequestBody.create(bodyStr, null);

                // Create the request
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("accept", "application/json")
                        .addHeader("accept-language", "en-US")
                        .addHeader("x-correlation-id", requestId)
                        .addHeader("Content-Type", "application/json")
                        .post(body)
                        .build();

                // Enqueue the request to the HTTP client with a callback for the response
                Global.INSTANCE.getHttpClient().newCall(request).enqueue(new LoginCallback(reqName));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // True while a like, unlike, profile or liked-items request is in flight.
    private final boolean hasPendingRequest() {
        // The public like, unlike, liked-items and profile entry points share this guard, so only
        // one of those requests runs at a time; requestUserCategoryPreferences and the other
        // senders do not check it.
        return likeItemUuid != null || unlikedItemUuid != null || publisherUuid != null || likedRequestPending;
    }

    /**
     * ViewCallback only logs or refreshes tokens, so a view sent with an expired token is not
     * resent.
     */
    private final void sendView(String itemUuid) throws JSONException {
        String requestId = UUID.randomUUID().toString();
        String requestName = "View request " + requestId;
        Logger.INSTANCE.info(TAG, requestName + " - item: " + itemUuid);
        String url = viewUrl();
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("content_item_uuid", itemUuid);
        String bodyString = bodyJson.toString();
        RequestBody body = RequestBody.create(bodyString, null);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(body)
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new ViewCallback(requestName));
    }

    public static final String getTag() {
        return TAG;
    }

    public static final SharedPreferences getHighlightsPrefs() {
        return highlightsPrefs;
    }

    /**
     * The setters and getters below let the callback classes read and change the shared static
     * state.
     */
    public static final void setAccessToken(String token) {
        accessToken = token;
    }

    public static final void setRefreshToken(String token) {
        refreshToken = token;
    }

    public static final void setFeedAttempts(int attempts) {
        feedAttempts = attempts;
    }

    public static final boolean isFeedPending() {
        return feedRequested;
    }

    public static final void setFeedPending(boolean pending) {
        feedRequested = pending;
    }

    public static final boolean isDeletingUser() {
        return deletingUser;
    }

    public static final void setDeletingUser(boolean deleting) {
        deletingUser = deleting;
    }

    public static final String getLikeItemUuid() {
        return likeItemUuid;
    }

    public static final void setLikeItemUuid(String uuid) {
        likeItemUuid = uuid;
    }

    public static final String getUnlikeItemUuid() {
        return unlikedItemUuid;
    }

    public static final void setUnlikeItemUuid(String uuid) {
        unlikedItemUuid = uuid;
    }

    public static final String getProfileUuid() {
        return publisherUuid;
    }

    public static final void setProfileUuid(String uuid) {
        publisherUuid = uuid;
    }

    public static final boolean isLikedRequestPending() {
        return likedRequestPending;
    }

    public static final void setLikedRequestPending(boolean pending) {
        likedRequestPending = pending;
    }

    public static final boolean isLoggingIn() {
        return loggingIn;
    }

    public static final void setLoggingIn(boolean value) {
        loggingIn = value;
    }

    public static final boolean isLoggingOut() {
        return loggingOut;
    }

    public static final void setLoggingOut(boolean value) {
        loggingOut = value;
    }

    public static final String getUserUuid() {
        return userUuid;
    }

    public static final void setUserUuid(String uuid) {
        userUuid = uuid;
    }

    public static final void setConfigLoading(boolean loading) {
        configLoading = loading;
    }

    /**
     * Wipes the tokens, account ids and user uuid from memory and from the encrypted store, and
     * cancels a pending feed without posting an event. It sets awaitingLogin, so feed requests
     * only log until login() runs again. loggingIn, the attempt counters and the pending item
     * uuids keep their values.
     */
    public final void clearAccountData() {
        Logger.INSTANCE.info(TAG, "Removing all account data");
        saAccessToken = null;
        samsungAccountId = null;
        accessToken = null;
        refreshToken = null;
        userUuid = null;
        feedRequested = false;
        SharedPreferences.Editor editor = highlightsPrefs.edit();
        editor.remove("HighlightsAccessToken");
        editor.remove("HighlightsRefreshToken");
        editor.remove("HighlightsUserUuid");
        editor.remove("SamsungAccountID");
        editor.apply();
        awaitingLogin = true;
    }

    public final void submitEvents(String data) throws JSONException {
        sendEvents(data);
    }

    public final void requestLike(String itemUuid) {
        if (hasPendingRequest()) {
            Logger.INSTANCE.warn(TAG, "Ignoring like request. Request in progress");
            return;
        }
        // The uuid is stored before sending so that, after a 401, LoginCallback or
        // RefreshTokenCallback can resend the same like.
        likeItemUuid = itemUuid;
        likeRequest();
    }

    public final void loadLikedItems(int count, int offset) {
        if (hasPendingRequest()) {
            Logger.INSTANCE.warn(TAG, "Ignoring liked items request. Request in progress");
            return;
        }
        // The request is marked pending before sending, so the shared guard blocks other item
        // requests and a resend after a refresh finds it.
        likedRequestPending = true;
        likedCount = count;
        likedOffset = offset;
        requestLikedItems();
    }

    public final void startLogout() {
        // Resetting the counter gives retryLogout a fresh set of retries.
        loggingOut = true;
        logoutAttempts = 0;
        logoutUser();
    }

    public final void requestPublisherProfile(String publisherUuid, int count, int offset) {
        if (hasPendingRequest()) {
            Logger.INSTANCE.warn(TAG, "Ignoring profile request. Request in progress");
            return;
        }
        // The parameter shadows the field, hence the class-qualified assignment.
        HomeScreenUpdater.publisherUuid = publisherUuid;
        publisherCount = count;
        publisherOffset = offset;
        fetchProfile();
    }

    public final String getServerEnvironment() {
        String host = apiHost;
        // "backend.lockfeed.example" gives "prod", "staging.lockfeed.example" gives "stage", and
        // any other host gives "dev".
        return "backend.lockfeed.example".equals(host) ? "prod" : "staging.lockfeed.example".equals(host) ? "stage" : "dev";
    }

    public final void requestUnlike(String itemUuid) {
        if (hasPendingRequest()) {
            Logger.INSTANCE.warn(TAG, "Ignoring unlike request. Request in progress");
            return;
        }
        unlikedItemUuid = itemUuid;
        unlikeItem();
    }

    /**
     * Not guarded by hasPendingRequest; a 401 here refreshes the tokens, but nothing resends this
     * request.
     */
    public final void requestUserCategoryPreferences() {
        String requestId = UUID.randomUUID().toString();
        String requestName = "UserCategoryPreferences request " + requestId;
        Logger.INSTANCE.info(TAG, requestName);
        String url = categoryPreferencesUrl();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + accessToken)
                .get()
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new UserCategoryPreferencesCallback(requestName));
    }

    public final void markViewed(String itemUuid) throws JSONException {
        // Views that arrive during a login are dropped, not queued.
        if (!loggingIn) {
            sendView(itemUuid);
        }
    }

    public final void resetFeedAttempts() {
        feedAttempts = 0;
    }

    public final void resetTokens() {
        // commit writes each removal synchronously before loadSavedTokens reads the store, which
        // then finds no access token and sets awaitingLogin. saAccessToken stays in memory, so
        // login() can follow immediately.
        highlightsPrefs.edit().remove("HighlightsAccessToken").commit();
        highlightsPrefs.edit().remove("HighlightsRefreshToken").commit();
        highlightsPrefs.edit().remove("HighlightsUserUuid").commit();
        highlightsPrefs.edit().remove("SamsungAccountID").commit();
        loadSavedTokens();
    }

    /**
     * Posts the JSON string as given; SendUserCategoriesCallback reports the outcome through
     * CategoriesSentEvent.
     */
    public final void sendUserCategoryPreferences(String jsonString) {
        String requestId = UUID.randomUUID().toString();
        String requestName = "SendUserCategoriesPreferences request " + requestId;
        Logger.INSTANCE.info(TAG, requestName + " - data: " + jsonString);
        String url = sendCategoryPreferencesUrl();
        RequestBody body = RequestBody.create(jsonString, null);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("accept-language", "en-US")
                .addHeader("x-correlation-id", requestId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(body)
                .build();
        Global.INSTANCE.getHttpClient().newCall(request).enqueue(new SendUserCategoriesCallback(requestName));
    }

    /**
     * Persists the host in the plain preferences so that resolveAuthorityServer picks it up on the
     * next start, and updates apiHost and baseUrl for the requests that follow.
     */
    public final void setAuthorityServer(String server) {
        Global.INSTANCE.getPreferences(LockApplication.Companion.getAppContext()).edit()
                .putString("authority_server", server).commit();
        apiHost = server;
        baseUrl = "https://" + server;
    }

    /**
     * The value must include the scheme, because configUrl appends only "/config.json".
     */
    public final void setConfigServer(String server) {
        Global.INSTANCE.getPreferences(LockApplication.Companion.getAppContext()).edit()
                .putString("config_server", server).commit();
        configHost = server;
    }

    public final void setSamsungAccount(String token, String id) {
        saAccessToken = token;
        samsungAccountId = id;
        // Only the account id is persisted; the token lives in memory, which is where login()
        // reads it.
        highlightsPrefs.edit().putString("SamsungAccountID", samsungAccountId).apply();
    }

    public final String getSaAccessToken() {
        return saAccessToken;
    }

    public final String getSamsungAccountId() {
        return samsungAccountId;
    }

    public final String getCurrentUserUuid() {
        return userUuid;
    }

    public final void login() {
        if (saAccessToken != null) {
            Logger.INSTANCE.info(TAG, "Logging in with SA Token");
            // awaitingLogin is cleared before sending, so a feed request made without an access
            // token while the login runs waits with "Waiting for login", and LoginCallback sends
            // it on success.
            awaitingLogin = false;
            loggingIn = true;
            loginAttempts = 0;
            loginUser();
        } else {
            Logger.INSTANCE.error(TAG, "Login called with no saved SA Access Token");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, and T is inferred as an unchecked type at the
        // call sites, so the original checked exception propagates as is; callers write throw only
        // to satisfy the compiler.
        throw (T) thrown;
    }
}
