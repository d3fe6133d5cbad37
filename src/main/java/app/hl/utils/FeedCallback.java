package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;
import U5.c_2;
import com.samsung.android.interactivelockscreen.Global;
import app.feed.FeedDataAvailableEvent;
import app.feed.FeedDataFailedEvent;

import java.io.IOException;

/**
 * Results are delivered only while a feed is still pending. A late reply to a request that was
 * replaced after 30 seconds, or cancelled, is dropped.
 */
public final class FeedCallback implements f_2
{
    final String requestName;
    final int attempt;

    FeedCallback(String requestName, int attempt) {
        this.requestName = requestName;
        this.attempt = attempt;
    }

    @Override
    public void a(e_2 call, IOException e) {
        // Clears the HTTP client's connection pool after a network failure so the next attempt
        // does not reuse a broken connection.
        Global.INSTANCE.getHttpClient().o().a();
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.warn(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message + " -- attempt: " + this.attempt);
        if (HomeScreenUpdater.isFeedPending()) {
            HomeScreenUpdater.setFeedPending(false);
            c_2.c().l(new FeedDataFailedEvent(message));
        }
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
        Logger.INSTANCE.info(HomeScreenUpdater.getTag(), this.requestName + " response code: " + responseCode + " -- attempt: " + this.attempt);
        if (HomeScreenUpdater.isFeedPending()) {
            // A successful response with no body falls through to the error branch, not to the 401
            // branch.
            if (success && data != null) {
                // The back-off is reset only on success, so repeated failures make each following
                // feed request wait longer.
                HomeScreenUpdater.setFeedAttempts(0);
                HomeScreenUpdater.setFeedPending(false);
                c_2.c().l(new FeedDataAvailableEvent(data));
            } else if (responseCode == 401) {
                Logger.INSTANCE.info(HomeScreenUpdater.getTag(), this.requestName + " failed for authorization");
                // feedRequested stays set, so the refresh callback sends the feed again.
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                String errorMessage = HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
                HomeScreenUpdater.setFeedPending(false);
                c_2.c().l(new FeedDataFailedEvent(errorMessage));
            }
        }
    }
}
