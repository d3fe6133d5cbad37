package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;
import U5.c_2;
import events.LikedItemsErrorEvent;
import events.LikedItemsEvent;

import java.io.IOException;

/**
 * Posts either LikedItemsEvent or LikedItemsErrorEvent and clears the pending flag. On 401 the
 * flag stays set so the refresh can fetch the page again.
 */
public final class LikedItemsCallback implements f_2
{
    final String requestName;

    LikedItemsCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.setLikedRequestPending(false);
        c_2.c().l(new LikedItemsErrorEvent(message));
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
        if (data != null) {
            if (success) {
                HomeScreenUpdater.setLikedRequestPending(false);
                c_2.c().l(new LikedItemsEvent(data));
            } else if (responseCode == 401) {
                // No event is posted here; the listener hears back only after the fetch is sent
                // again following the refresh.
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                String errorMessage = HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
                c_2.c().l(new LikedItemsErrorEvent(errorMessage));
                HomeScreenUpdater.setLikedRequestPending(false);
            }
        } else {
            Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
            c_2.c().l(new LikedItemsErrorEvent("No data"));
            HomeScreenUpdater.setLikedRequestPending(false);
        }

    }
}
