/*
 * Handles the reply to loginUser. On success it stores and persists the new tokens, clears
 * loggingIn and resumes the waiting work. A pending user deletion takes precedence and ends the
 * handler. Otherwise a pending feed is resent, then at most one queued item request in the order
 * like, unlike, profile and liked items, and finally the user record is fetched. Transport
 * failures and every unsuccessful reply share one failure path.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import org.greenrobot.eventbus.EventBus;
import app.feed.FeedDataFailedEvent;

import java.io.IOException;

import org.json.JSONObject;

public final class LoginCallback implements Callback
{
    final String requestName;

    LoginCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        // The path depends on the flow. A login started by login() retries through retryLogin. A
        // login started by RefreshTokenCallback leaves loggingIn false, so a failure during a
        // deletion retries the delete; otherwise the pending feed is failed and the queued item
        // requests are dropped.
        if (HomeScreenUpdater.isLoggingIn()) {
            HomeScreenUpdater.retryLoginStatic(HomeScreenUpdater.instance);
        } else if (HomeScreenUpdater.isDeletingUser()) {
            HomeScreenUpdater.retryDeleteUserStatic(HomeScreenUpdater.instance);
        } else {
            if (HomeScreenUpdater.isFeedPending()) {
                HomeScreenUpdater.setFeedPending(false);
                EventBus.getDefault().post(new FeedDataFailedEvent("User login failed"));
            }

            // Clearing these frees hasPendingRequest for new item requests; the screens that asked
            // for them receive no event.
            HomeScreenUpdater.setLikeItemUuid(null);
            HomeScreenUpdater.setUnlikeItemUuid(null);
            HomeScreenUpdater.setProfileUuid(null);
            HomeScreenUpdater.setLikedRequestPending(false);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        boolean success = response.isSuccessful();
        ResponseBody responseBody = response.body();
        String data = null;
        if (responseBody != null) {
            data = responseBody.string();
        }

        int responseCode = response.code();
        Logger.INSTANCE.info(HomeScreenUpdater.getTag(), this.requestName + " response code: " + responseCode);
        if (data != null) {
            try {
                // Success and error bodies share the data wrapper, so it is read before the status
                // is checked.
                JSONObject dataJson = new JSONObject(data).getJSONObject("data");
                if (success) {
                    HomeScreenUpdater.setAccessToken(dataJson.getString("access_token"));
                    HomeScreenUpdater.setRefreshToken(dataJson.getString("refresh_token"));
                    HomeScreenUpdater.setLoggingIn(false);
                    // Anything thrown from here on, whether while decoding the tokens or while
                    // building the follow-up requests, is caught below and then takes the failure
                    // path.
                    HomeScreenUpdater.saveTokensStatic(HomeScreenUpdater.instance);
                    if (HomeScreenUpdater.isDeletingUser()) {
                        HomeScreenUpdater.requestDeleteUserStatic(HomeScreenUpdater.instance);
                        // Returning here means the feed and item requests are not sent now; their
                        // flags stay set.
                        return;
                    }

                    if (HomeScreenUpdater.isFeedPending()) {
                        HomeScreenUpdater.requestFeedStatic(HomeScreenUpdater.instance);
                    }

                    // Because of the else-if order, only the first pending item request is resent,
                    // and the others stay flagged.
                    if (HomeScreenUpdater.getLikeItemUuid() != null) {
                        HomeScreenUpdater.likeItemStatic(HomeScreenUpdater.instance);
                    } else if (HomeScreenUpdater.getUnlikeItemUuid() != null) {
                        HomeScreenUpdater.unlikeItemStatic(HomeScreenUpdater.instance);
                    } else if (HomeScreenUpdater.getProfileUuid() != null) {
                        HomeScreenUpdater.fetchProfileStatic(HomeScreenUpdater.instance);
                    } else if (HomeScreenUpdater.isLikedRequestPending()) {
                        HomeScreenUpdater.requestLikedItemsStatic(HomeScreenUpdater.instance);
                    }

                    // Fetches the user so that GetUserCallback can store the uuid and start
                    // analytics.
                    HomeScreenUpdater.fetchUserStatic(HomeScreenUpdater.instance);
                    return;
                }

                // Reached only for a non-2xx reply with a parsable body; the developer message is
                // logged, and control falls through to the failure handling.
                JSONObject messageJson = dataJson.getJSONObject("message");
                String errorMsg = messageJson.getString("developer");
                Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " error - " + errorMsg);
            } catch (Exception e) {
                Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "Exception parsing " + this.requestName + " - data: " + data + ", exception: " + e);
            }
        } else {
            Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
        }

        // The same choice as in onFailure: retry the login, retry a pending delete, or fail the
        // feed and drop the queued item requests.
        if (HomeScreenUpdater.isLoggingIn()) {
            HomeScreenUpdater.retryLoginStatic(HomeScreenUpdater.instance);
        } else if (HomeScreenUpdater.isDeletingUser()) {
            HomeScreenUpdater.retryDeleteUserStatic(HomeScreenUpdater.instance);
        } else {
            if (HomeScreenUpdater.isFeedPending()) {
                HomeScreenUpdater.setFeedPending(false);
                EventBus.getDefault().post(new FeedDataFailedEvent("User login failed"));
            }

            HomeScreenUpdater.setLikeItemUuid(null);
            HomeScreenUpdater.setUnlikeItemUuid(null);
            HomeScreenUpdater.setProfileUuid(null);
            HomeScreenUpdater.setLikedRequestPending(false);
        }

    }
}
