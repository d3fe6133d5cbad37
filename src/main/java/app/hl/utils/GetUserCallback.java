/*
 * Handles the GET on the user endpoint that LoginCallback issues after a successful login. A 2xx
 * reply supplies the user's uuid. The uuid is kept in the updater, handed to FeedAnalytics and
 * BatchUpload, and stored in the encrypted preferences under HighlightsUserUuid so that
 * loadSavedTokens restores it on the next start. Every failure, whether transport, status or
 * parse, is only logged: nothing is retried and no event is posted.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import com.samsung.android.interactivelockscreen.LockApplication;

import java.io.IOException;

import org.json.JSONObject;

public final class GetUserCallback implements Callback
{
    final String requestName;

    GetUserCallback(String requestName) {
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
        if (data != null) {
            try {
                // The data object is read before the status is checked because success and error
                // bodies share this wrapper; if it is missing, the JSONException is caught below.
                JSONObject dataJson = new JSONObject(data).getJSONObject("data");
                if (success) {
                    String obtainedUuid = dataJson.getString("uuid");
                    Logger.INSTANCE.info(HomeScreenUpdater.getTag(), "Obtained user id: " + obtainedUuid);
                    // An empty uuid is rejected, so analytics never starts with a blank user id
                    // and neither the held nor the stored uuid is overwritten.
                    if (obtainedUuid != null && obtainedUuid.length() != 0) {
                        // The uuid is stored first because both initialize calls read it back
                        // through getUserUuid.
                        HomeScreenUpdater.setUserUuid(obtainedUuid);
                        FeedAnalytics analytics = FeedAnalytics.INSTANCE;
                        LockApplication application = LockApplication.Companion.getApplication();
                        String analyticsUuid = HomeScreenUpdater.getUserUuid();
                        analytics.initialize(application, analyticsUuid);
                        String uploadUuid = HomeScreenUpdater.getUserUuid();
                        BatchUpload.INSTANCE.initialize(uploadUuid);
                        // apply writes the preference asynchronously; later code reads the
                        // in-memory value set above.
                        HomeScreenUpdater.getHighlightsPrefs().edit().putString("HighlightsUserUuid", HomeScreenUpdater.getUserUuid()).apply();
                    } else {
                        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "Invalid user uuid obtained from service!");
                    }
                } else {
                    // Error bodies carry data.message.developer, the same layout that
                    // parseErrorMessage reads.
                    JSONObject messageJson = dataJson.getJSONObject("message");
                    String errorMsg = messageJson.getString("developer");
                    Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " error - " + errorMsg);
                }
            } catch (Exception e) {
                // The log line includes the whole response body, so a reply whose layout differs
                // from the one expected above can be inspected.
                Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "Exception parsing " + this.requestName + " - data: " + data + ", exception: " + e);
            }
        } else {
            Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
        }

    }
}
