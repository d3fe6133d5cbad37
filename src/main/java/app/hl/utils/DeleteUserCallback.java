/*
 * Handles the reply to the account DELETE sent by HomeScreenUpdater.requestDeleteUser. A 2xx reply
 * ends the deletion flow and wipes tokens and account data. A 401 starts a token refresh, and
 * RefreshTokenCallback resends the delete while deletingUser is still set. Any other failure,
 * including a transport error, goes through retryDeleteUser's back-off, which gives up once
 * deleteAttempts reaches five.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

public final class DeleteUserCallback implements Callback
{
    final String requestName;

    DeleteUserCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.retryDeleteUserStatic(HomeScreenUpdater.instance);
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
            // The flag is cleared first so that no refresh or login callback resends the delete
            // after the data is gone.
            HomeScreenUpdater.setDeletingUser(false);
            HomeScreenUpdater.instance.clearAccountData();
        } else if (responseCode == 401) {
            // deletingUser stays true and deleteAttempts is not incremented, so the resend after
            // the refresh does not count as a retry.
            HomeScreenUpdater.instance.refreshTokens();
        } else {
            HomeScreenUpdater updater = HomeScreenUpdater.instance;
            HomeScreenUpdater.parseErrorStatic(updater, this.requestName, data);
            HomeScreenUpdater.retryDeleteUserStatic(updater);
        }

    }
}
