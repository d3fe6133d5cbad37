/*
 * Turns the reply to HomeScreenUpdater.requestCategoryGroupings into a single DataUpdateEvent on
 * the default EventBus. Subscribers receive the raw response text from a 2xx reply and null for a
 * transport failure or an error status. Every path logs through Logger under the updater's shared
 * tag, and no updater state is changed here.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import org.greenrobot.eventbus.EventBus;
import app.feed.DataUpdateEvent;

import java.io.IOException;

/**
 * Always posts one DataUpdateEvent, carrying null on any failure. This request sends no
 * token, so there is no 401 handling.
 */
public final class CategoryGroupingsCallback implements Callback
{
    /**
     * Used only as the prefix of log lines; it carries the random correlation id that the updater
     * also sends as x-correlation-id.
     */
    final String requestName;

    CategoryGroupingsCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        EventBus.getDefault().post(new DataUpdateEvent(null));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        boolean success = response.isSuccessful();
        ResponseBody responseBody = response.body();
        String data = null;
        if (responseBody != null) {
            // string() consumes the whole body, so it is read once here before the branches; a 2xx
            // reply with no body posts a null payload, just like a failure.
            data = responseBody.string();
        }

        int responseCode = response.code();
        Logger.INSTANCE.info(HomeScreenUpdater.getTag(), this.requestName + " response code: " + responseCode);
        if (success) {
            EventBus.getDefault().post(new DataUpdateEvent(data));
        } else {
            // Only logs the server's developer message; the returned text is not used, and the
            // event below carries null.
            HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            EventBus.getDefault().post(new DataUpdateEvent(null));
        }

    }
}
