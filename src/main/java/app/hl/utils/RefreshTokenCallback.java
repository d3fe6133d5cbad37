/*
 * Handles the reply to refreshTokens and decides what the new tokens are used for. On success it
 * stores and persists them, then resends a pending delete or logout and returns; otherwise it
 * resends a pending feed and at most one queued item request. A 401 means the refresh token itself
 * was rejected: an ongoing logout is abandoned and the local data is wiped, while anything else
 * falls back to a full login. All other outcomes fail the pending feed, drop the queued item
 * requests and hand a pending delete or logout to its retry method.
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

public final class RefreshTokenCallback implements Callback
{
    final String requestName;

    RefreshTokenCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        // Clearing the flag along with the event means FeedCallback ignores any feed reply that
        // still arrives.
        if (HomeScreenUpdater.isFeedPending()) {
            HomeScreenUpdater.setFeedPending(false);
            EventBus.getDefault().post(new FeedDataFailedEvent("Token refresh failed"));
        }

        // Dropping these releases hasPendingRequest; the screens that asked for them receive no
        // failure event here.
        HomeScreenUpdater.setLikeItemUuid(null);
        HomeScreenUpdater.setUnlikeItemUuid(null);
        HomeScreenUpdater.setProfileUuid(null);
        HomeScreenUpdater.setLikedRequestPending(false);
        // The delete is checked before the logout, so only one of them is retried when both flags
        // are set.
        if (HomeScreenUpdater.isDeletingUser()) {
            HomeScreenUpdater.retryDeleteUserStatic(HomeScreenUpdater.instance);
        } else if (HomeScreenUpdater.isLoggingOut()) {
            HomeScreenUpdater.retryLogoutStatic(HomeScreenUpdater.instance);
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
        if (responseCode == 401) {
            if (HomeScreenUpdater.isLoggingOut()) {
                Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "Failed to logout user - refresh token expired");
                HomeScreenUpdater.setLoggingOut(false);
                HomeScreenUpdater.instance.clearAccountData();
            } else {
                // Calls loginUser directly rather than login(), so loggingIn and loginAttempts are
                // not reset and LoginCallback's failure path does not retry the login. With no SA
                // token held, loginUser only logs, and the pending flags stay set.
                HomeScreenUpdater.loginStatic(HomeScreenUpdater.instance);
            }
        } else {
            if (data != null) {
                try {
                    // The data wrapper is read before the status check because error bodies use it
                    // too.
                    JSONObject dataJson = new JSONObject(data).getJSONObject("data");
                    if (success) {
                        HomeScreenUpdater.setAccessToken(dataJson.getString("access_token"));
                        HomeScreenUpdater.setRefreshToken(dataJson.getString("refresh_token"));
                        HomeScreenUpdater.saveTokensStatic(HomeScreenUpdater.instance);
                        if (HomeScreenUpdater.isDeletingUser()) {
                            HomeScreenUpdater.requestDeleteUserStatic(HomeScreenUpdater.instance);
                            // Returning here leaves any pending feed or item requests flagged and
                            // unsent.
                            return;
                        }

                        if (HomeScreenUpdater.isLoggingOut()) {
                            HomeScreenUpdater.logoutStatic(HomeScreenUpdater.instance);
                            // The same applies to a pending logout: only the logout is resent with
                            // the new tokens.
                            return;
                        }

                        if (HomeScreenUpdater.isFeedPending()) {
                            HomeScreenUpdater.requestFeedStatic(HomeScreenUpdater.instance);
                        }

                        // The order is like, unlike, profile, then liked items, and only the first
                        // one found is resent; unlike in LoginCallback, no user fetch follows.
                        if (HomeScreenUpdater.getLikeItemUuid() != null) {
                            HomeScreenUpdater.likeItemStatic(HomeScreenUpdater.instance);
                        } else if (HomeScreenUpdater.getUnlikeItemUuid() != null) {
                            HomeScreenUpdater.unlikeItemStatic(HomeScreenUpdater.instance);
                        } else if (HomeScreenUpdater.getProfileUuid() != null) {
                            HomeScreenUpdater.fetchProfileStatic(HomeScreenUpdater.instance);
                        } else if (HomeScreenUpdater.isLikedRequestPending()) {
                            HomeScreenUpdater.requestLikedItemsStatic(HomeScreenUpdater.instance);
                        }

                        return;
                    }

                    // Only a non-2xx reply with a parsable body gets here; after logging, control
                    // falls through to the failure handling below.
                    JSONObject messageJson = dataJson.getJSONObject("message");
                    String errorMsg = messageJson.getString("developer");
                    Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " error - " + errorMsg);
                } catch (Exception e) {
                    Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "Exception parsing " + this.requestName + " - data: " + data + ", exception: " + e);
                }
            } else {
                Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
            }

            // Runs for every non-401 outcome that did not return above: parse errors, error
            // statuses and a missing body.
            if (HomeScreenUpdater.isFeedPending()) {
                HomeScreenUpdater.setFeedPending(false);
                EventBus.getDefault().post(new FeedDataFailedEvent("Token refresh failed"));
            }

            HomeScreenUpdater.setLikeItemUuid(null);
            HomeScreenUpdater.setUnlikeItemUuid(null);
            HomeScreenUpdater.setProfileUuid(null);
            HomeScreenUpdater.setLikedRequestPending(false);
            if (HomeScreenUpdater.isDeletingUser()) {
                HomeScreenUpdater.retryDeleteUserStatic(HomeScreenUpdater.instance);
            } else if (HomeScreenUpdater.isLoggingOut()) {
                HomeScreenUpdater.retryLogoutStatic(HomeScreenUpdater.instance);
            }
        }

    }
}
