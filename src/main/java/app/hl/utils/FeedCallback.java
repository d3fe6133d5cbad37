/*
 * Handles each feed GET sent by HomeScreenUpdater.requestFeed. It acts only while the updater's
 * feedRequested flag is set, so a reply that arrives after the request was already failed or
 * cleared is logged and dropped. Success posts the raw JSON in a FeedDataAvailableEvent. A 401
 * leaves the flag set and refreshes tokens so that RefreshTokenCallback can resend the feed. Other
 * outcomes clear the flag and post FeedDataFailedEvent.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import org.greenrobot.eventbus.EventBus;
import com.samsung.android.interactivelockscreen.Global;
import app.feed.FeedDataAvailableEvent;
import app.feed.FeedDataFailedEvent;

import java.io.IOException;

public final class FeedCallback implements Callback
{
    final String requestName;
    /**
     * The zero-based attempt number that requestFeed read before incrementing feedAttempts; here
     * it only appears in log lines.
     */
    final int attempt;

    FeedCallback(String requestName, int attempt) {
        this.requestName = requestName;
        this.attempt = attempt;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Drops every pooled connection of the shared client, so the next attempt opens new
        // connections rather than reusing one that just failed.
        Global.INSTANCE.getHttpClient().connectionPool().evictAll();
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.warn(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message + " -- attempt: " + this.attempt);
        if (HomeScreenUpdater.isFeedPending()) {
            HomeScreenUpdater.setFeedPending(false);
            EventBus.getDefault().post(new FeedDataFailedEvent(message));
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
        Logger.INSTANCE.info(HomeScreenUpdater.getTag(), this.requestName + " response code: " + responseCode + " -- attempt: " + this.attempt);
        if (HomeScreenUpdater.isFeedPending()) {
            if (success && data != null) {
                // Resetting the counter makes the next requestDataFeed use retryDelayMillis(0),
                // which is no delay.
                HomeScreenUpdater.setFeedAttempts(0);
                HomeScreenUpdater.setFeedPending(false);
                EventBus.getDefault().post(new FeedDataAvailableEvent(data));
            } else if (responseCode == 401) {
                Logger.INSTANCE.info(HomeScreenUpdater.getTag(), this.requestName + " failed for authorization");
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                // A 2xx reply with no body also lands here; parseErrorMessage then returns "No
                // data returned", which becomes the event's message.
                String errorMessage = HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
                HomeScreenUpdater.setFeedPending(false);
                EventBus.getDefault().post(new FeedDataFailedEvent(errorMessage));
            }
        }
    }
}
