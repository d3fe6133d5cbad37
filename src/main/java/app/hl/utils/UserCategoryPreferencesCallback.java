package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;
import U5.c_2;
import app.feed.CategoryPreferencesDataEvent;

import java.io.IOException;

/**
 * Posts the event before checking for errors, so listeners always receive exactly one event per
 * response. A failed request carries null.
 */
public final class UserCategoryPreferencesCallback implements f_2
{
    final String requestName;

    UserCategoryPreferencesCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        c_2.c().l(new CategoryPreferencesDataEvent((String)null));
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
        c_2.c().l(new CategoryPreferencesDataEvent(success ? data : null));
        if (!success) {
            if (responseCode == 401) {
                // The preferences are not fetched again after the refresh; the caller has already
                // received null.
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            }
        }

    }
}
