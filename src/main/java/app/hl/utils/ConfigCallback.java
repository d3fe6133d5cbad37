package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;
import U5.c_2;
import app.feed.ConfigurationEvent;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Handles the response to the config request. Every path ends by clearing configLoading so
 * requestConfigIfIdle can send again.
 */
public final class ConfigCallback implements f_2
{
    final String requestName;

    ConfigCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.setConfigLoading(false);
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
                try {
                    JSONObject returnedJson = new JSONObject(data);
                    JSONObject version = returnedJson.getJSONObject("latest_version");
                    int versionNumber = version.getInt("version");
                    boolean updateRequired = version.getBoolean("is_required");
                    String updateUrl = version.getString("app_store_url");
                    // Read through JsonFieldReader instead of getBoolean, so this field can be
                    // handled differently from the required fields above.
                    boolean isDisabled = JsonFieldReader.INSTANCE.getBoolean(version, "app_disabled");
                    c_2.c().l(new ConfigurationEvent(versionNumber, updateRequired, updateUrl, isDisabled));
                } catch (Exception e) {
                    Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "Exception parsing " + this.requestName + " - data: " + data + ", exception: " + e);
                }
            } else {
                HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            }
        } else {
            Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
        }

        HomeScreenUpdater.setConfigLoading(false);
    }
}
