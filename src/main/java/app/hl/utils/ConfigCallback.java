/*
 * Reads the config.json reply fetched by HomeScreenUpdater.requestConfig. When it parses, it posts
 * a ConfigurationEvent with the latest version number, whether the update is required, the store
 * URL and the disabled flag. Both callbacks end by clearing the updater's configLoading flag,
 * which requestConfigIfIdle sets, so another config request can start. Parse errors and error
 * statuses are only logged and post no event.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import org.greenrobot.eventbus.EventBus;
import app.feed.ConfigurationEvent;

import java.io.IOException;

import org.json.JSONObject;

public final class ConfigCallback implements Callback
{
    final String requestName;

    ConfigCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        // Without this reset, a network failure would leave requestConfigIfIdle refusing every
        // later call.
        HomeScreenUpdater.setConfigLoading(false);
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
        if (data != null) {
            if (success) {
                try {
                    // The fields sit under a latest_version object; a missing object or key throws
                    // JSONException, which the catch below logs together with the raw body instead
                    // of posting an event.
                    JSONObject returnedJson = new JSONObject(data);
                    JSONObject version = returnedJson.getJSONObject("latest_version");
                    int versionNumber = version.getInt("version");
                    boolean updateRequired = version.getBoolean("is_required");
                    String updateUrl = version.getString("app_store_url");
                    // Unlike the three fields above, app_disabled is read through JsonFieldReader
                    // rather than with JSONObject.getBoolean.
                    boolean isDisabled = JsonFieldReader.INSTANCE.getBoolean(version, "app_disabled");
                    EventBus.getDefault().post(new ConfigurationEvent(versionNumber, updateRequired, updateUrl, isDisabled));
                } catch (Exception e) {
                    Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "Exception parsing " + this.requestName + " - data: " + data + ", exception: " + e);
                }
            } else {
                HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            }
        } else {
            Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
        }

        // Reached after every branch above, because the catch does not rethrow.
        HomeScreenUpdater.setConfigLoading(false);
    }
}
