/*
 * Delivers the category preferences fetched by requestUserCategoryPreferences as a
 * CategoryPreferencesDataEvent: the raw body on a 2xx reply, and null on a transport failure or an
 * error status. On a 401 the null event goes out first and a token refresh follows; this callback
 * does not request the preferences again.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import org.greenrobot.eventbus.EventBus;
import app.feed.CategoryPreferencesDataEvent;

import java.io.IOException;

public final class UserCategoryPreferencesCallback implements Callback
{
    final String requestName;

    UserCategoryPreferencesCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        EventBus.getDefault().post(new CategoryPreferencesDataEvent(null));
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
        // A 2xx reply without a body also yields null.
        EventBus.getDefault().post(new CategoryPreferencesDataEvent(success ? data : null));
        if (!success) {
            if (responseCode == 401) {
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            }
        }

    }
}
