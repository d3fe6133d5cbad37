package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;
import U5.c_2;
import app.feed.FeedDataFailedEvent;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Handles the token refresh response. A 401 means the refresh token was rejected: a logout in
 * progress ends by wiping local data, and anything else falls back to a full login.
 */
public final class RefreshTokenCallback implements f_2
{
    final String requestName;

    RefreshTokenCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        if (HomeScreenUpdater.isFeedPending()) {
            HomeScreenUpdater.setFeedPending(false);
            c_2.c().l(new FeedDataFailedEvent("Token refresh failed"));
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

    @Override
    public void b(e_2 call, B_2 response) throws IOException {
        boolean success = response.U();
        C_2 responseBody = response.b();
        String data = null;
        if (responseBody != null) {
            data = responseBody.m();
        }

        int responseCode = response.m();
        Logger.INSTANCE.info(HomeScreenUpdater.getTag(), this.requestName + " response code: " + responseCode);
        if (responseCode == 401) {
            if (HomeScreenUpdater.isLoggingOut()) {
                Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "Failed to logout user - refresh token expired");
                HomeScreenUpdater.setLoggingOut(false);
                HomeScreenUpdater.instance.clearAccountData();
            } else {
                // If no Samsung account token is held, login returns without doing anything, so
                // requests waiting on this refresh stay pending.
                HomeScreenUpdater.loginStatic(HomeScreenUpdater.instance);
            }
        } else {
            if (data != null) {
                try {
                    JSONObject dataJson = new JSONObject(data).getJSONObject("data");
                    if (success) {
                        // The new tokens are saved before any replay so every replayed request
                        // sends the new access token.
                        HomeScreenUpdater.setAccessToken(dataJson.getString("access_token"));
                        HomeScreenUpdater.setRefreshToken(dataJson.getString("refresh_token"));
                        HomeScreenUpdater.saveTokensStatic(HomeScreenUpdater.instance);
                        if (HomeScreenUpdater.isDeletingUser()) {
                            HomeScreenUpdater.requestDeleteUserStatic(HomeScreenUpdater.instance);
                            return;
                        }

                        // Logout is replayed alone and skips the feed and item replays.
                        if (HomeScreenUpdater.isLoggingOut()) {
                            HomeScreenUpdater.logoutStatic(HomeScreenUpdater.instance);
                            return;
                        }

                        if (HomeScreenUpdater.isFeedPending()) {
                            HomeScreenUpdater.requestFeedStatic(HomeScreenUpdater.instance);
                        }

                        // Only one of these is replayed, matching the rule that only one is ever
                        // in flight.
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

                    JSONObject messageJson = dataJson.getJSONObject("message");
                    String errorMsg = messageJson.getString("developer");
                    Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " error - " + errorMsg);
                } catch (Exception e) {
                    Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "Exception parsing " + this.requestName + " - data: " + data + ", exception: " + e);
                }
            } else {
                Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
            }

            // Server errors, parse failures and empty bodies give up the same way as a network
            // failure.
            if (HomeScreenUpdater.isFeedPending()) {
                HomeScreenUpdater.setFeedPending(false);
                c_2.c().l(new FeedDataFailedEvent("Token refresh failed"));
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
