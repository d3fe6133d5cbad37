/*
 * Handles the reply to fetchProfile and reports it as a ProfileDataAvailableEvent with the raw
 * JSON or a ProfileDataFailedEvent with a message. publisherUuid, which marks the request pending,
 * is cleared on every outcome except a 401 with a body; there it stays set so that
 * RefreshTokenCallback or LoginCallback can resend the same page. A null body counts as a failure
 * whatever the status.
 */
package app.hl.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import org.greenrobot.eventbus.EventBus;
import app.feed.ProfileDataAvailableEvent;
import app.feed.ProfileDataFailedEvent;

import java.io.IOException;

public final class ProfileCallback implements Callback
{
    final String requestName;

    ProfileCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        // Clearing the uuid releases the hasPendingRequest guard for the next item request.
        HomeScreenUpdater.setProfileUuid(null);
        EventBus.getDefault().post(new ProfileDataFailedEvent(message));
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
                HomeScreenUpdater.setProfileUuid(null);
                EventBus.getDefault().post(new ProfileDataAvailableEvent(data));
            } else if (responseCode == 401) {
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                // The message is the developer text from the error body, or the parse exception's
                // text.
                String errorMessage = HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
                EventBus.getDefault().post(new ProfileDataFailedEvent(errorMessage));
                HomeScreenUpdater.setProfileUuid(null);
            }
        } else {
            Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
            EventBus.getDefault().post(new ProfileDataFailedEvent("No data"));
            HomeScreenUpdater.setProfileUuid(null);
        }

    }
}
