/*
 * Handles the reply to the unlike DELETE. unlikedItemUuid is cleared on success, on a transport
 * failure and on any non-401 error status, which releases hasPendingRequest. On a 401 it stays
 * set, so RefreshTokenCallback or LoginCallback resends the unlike with the new tokens. No event
 * is posted.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

public final class UnlikeCallback implements Callback
{
    final String requestName;

    UnlikeCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.setUnlikeItemUuid(null);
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
            HomeScreenUpdater.setUnlikeItemUuid(null);
        } else if (responseCode == 401) {
            HomeScreenUpdater.instance.refreshTokens();
        } else {
            // Only logs the server's message; the unlike is not retried.
            HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            HomeScreenUpdater.setUnlikeItemUuid(null);
        }

    }
}
