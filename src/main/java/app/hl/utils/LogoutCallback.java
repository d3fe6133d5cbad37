/*
 * Handles the reply to logoutUser. Success ends the logout and wipes the local account data. A 401
 * starts a token refresh, after which RefreshTokenCallback resends the logout or, if the refresh
 * token is also rejected, wipes the data itself. Transport failures and other error statuses go
 * through retryLogout, which clears the data anyway once its counter reaches five.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

public final class LogoutCallback implements Callback
{
    final String requestName;

    LogoutCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.retryLogoutStatic(HomeScreenUpdater.instance);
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
            // The flag is cleared first so that no refresh callback resends the logout after the
            // data is gone.
            HomeScreenUpdater.setLoggingOut(false);
            HomeScreenUpdater.instance.clearAccountData();
        } else if (responseCode == 401) {
            HomeScreenUpdater.instance.refreshTokens();
        } else {
            HomeScreenUpdater updater = HomeScreenUpdater.instance;
            HomeScreenUpdater.parseErrorStatic(updater, this.requestName, data);
            HomeScreenUpdater.retryLogoutStatic(updater);
        }

    }
}
