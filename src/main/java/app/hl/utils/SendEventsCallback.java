/*
 * Handles the reply to the events POST from submitEvents. A 2xx reply and transport failures are
 * only logged. A 401 starts a token refresh, and any other error status logs the server's
 * developer message. The events themselves are not kept here, so the refresh only renews the
 * tokens for later requests.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

public final class SendEventsCallback implements Callback
{
    /**
     * Used only in log lines.
     */
    final String requestName;

    SendEventsCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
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
        if (!success) {
            if (responseCode == 401) {
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            }
        }

    }
}
