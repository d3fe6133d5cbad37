package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;
import U5.c_2;
import app.feed.CategoriesSentEvent;

import java.io.IOException;

/**
 * The result is posted at once. On 401 the preferences are not sent again after the refresh, so
 * the caller must send them again.
 */
public final class SendUserCategoriesCallback implements f_2
{
    final String requestName;

    SendUserCategoriesCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        c_2.c().l(new CategoriesSentEvent(false));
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
        c_2.c().l(new CategoriesSentEvent(success));
        if (!success) {
            if (responseCode == 401) {
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            }
        }

    }
}
