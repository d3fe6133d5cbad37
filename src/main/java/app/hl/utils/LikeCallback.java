/*
 * Handles the reply to the like POST. likeItemUuid is cleared on success, on a transport failure
 * and on any error status other than 401, which lets hasPendingRequest accept the next item
 * request. On a 401 it stays set, so the refresh or login callback resends the like with the new
 * tokens. No event is posted for any outcome.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

public final class LikeCallback implements Callback
{
    final String requestName;

    LikeCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.setLikeItemUuid(null);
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
        if (success) {
            HomeScreenUpdater.setLikeItemUuid(null);
        } else if (responseCode == 401) {
            HomeScreenUpdater.instance.refreshTokens();
        } else {
            // Only logs the server's message; the like is not retried.
            HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            HomeScreenUpdater.setLikeItemUuid(null);
        }

    }
}
