package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;

import java.io.IOException;

/**
 * Deleting retries on network and server errors. A 401 refreshes the tokens, and
 * RefreshTokenCallback sends the delete again while deletingUser is set.
 */
public final class DeleteUserCallback implements f_2
{
    final String requestName;

    DeleteUserCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.retryDeleteUserStatic(HomeScreenUpdater.instance);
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
            HomeScreenUpdater.setDeletingUser(false);
            // Cleared before the account data is wiped so later callbacks do not replay the
            // delete.
            HomeScreenUpdater.instance.clearAccountData();
        } else if (responseCode == 401) {
            HomeScreenUpdater.instance.refreshTokens();
        } else {
            HomeScreenUpdater updater = HomeScreenUpdater.instance;
            HomeScreenUpdater.parseErrorStatic(updater, this.requestName, data);
            HomeScreenUpdater.retryDeleteUserStatic(updater);
        }

    }
}
