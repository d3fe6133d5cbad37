/*
 * Handles the reply to requestLikedItems. The 401 branch is reached only when the reply has a
 * body; a 401 with no body is reported as "No data", and the pending flag is cleared.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import org.greenrobot.eventbus.EventBus;
import app.feed.LikedDataFailedEvent;
import app.feed.LikedDataAvailableEvent;

import java.io.IOException;

/**
 * Posts either LikedDataAvailableEvent or LikedDataFailedEvent and clears the pending flag. On 401 the
 * flag stays set so the refresh can fetch the page again.
 */
public final class LikedItemsCallback implements Callback
{
    /**
     * Used only in log lines.
     */
    final String requestName;

    LikedItemsCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.setLikedRequestPending(false);
        EventBus.getDefault().post(new LikedDataFailedEvent(message));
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
        // A null body counts as a failure whatever the status.
        if (data != null) {
            if (success) {
                HomeScreenUpdater.setLikedRequestPending(false);
                EventBus.getDefault().post(new LikedDataAvailableEvent(data));
            } else if (responseCode == 401) {
                // No event is posted here; RefreshTokenCallback or LoginCallback fetches the page
                // again because likedRequestPending is still set.
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                // The event carries the developer message from the error body, or the parse
                // exception's text when the body has a different shape.
                String errorMessage = HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
                EventBus.getDefault().post(new LikedDataFailedEvent(errorMessage));
                HomeScreenUpdater.setLikedRequestPending(false);
            }
        } else {
            Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
            EventBus.getDefault().post(new LikedDataFailedEvent("No data"));
            HomeScreenUpdater.setLikedRequestPending(false);
        }

    }
}
