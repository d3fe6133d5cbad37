/*
 * Reports the outcome of sendUserCategoryPreferences as a CategoriesSentEvent, which is true only
 * for a 2xx reply. The event is posted before any error handling, so on a 401 subscribers see
 * false while the token refresh runs; this callback does not resend the preferences afterwards.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import org.greenrobot.eventbus.EventBus;
import app.feed.CategoriesSentEvent;

import java.io.IOException;

public final class SendUserCategoriesCallback implements Callback
{
    final String requestName;

    SendUserCategoriesCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        EventBus.getDefault().post(new CategoriesSentEvent(false));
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
        // Posted for every reply, with or without a body, since the event carries only the success
        // flag.
        EventBus.getDefault().post(new CategoriesSentEvent(success));
        if (!success) {
            if (responseCode == 401) {
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            }
        }

    }
}
