package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;

import java.io.IOException;

/**
 * Logout retries on network and server errors. A 401 refreshes the tokens, and
 * RefreshTokenCallback sends the logout again while loggingOut is set.
 */
public final class LogoutCallback implements f_2
{
    final String requestName;

    LogoutCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.retryLogoutStatic(HomeScreenUpdater.instance);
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
        if (success) {
            HomeScreenUpdater.setLoggingOut(false);
            // On success the flag is cleared before the local wipe so the refresh callback does
            // not send the logout again.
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
