package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;
import U5.c_2;
import events.PublisherProfileEvent;
import events.PublisherProfileFailedEvent;

import java.io.IOException;

/**
 * Handles the publisher profile response. It clears publisherUuid on every end state except 401,
 * where the id is kept so fetchProfile can run again.
 */
public final class ProfileCallback implements f_2
{
    final String requestName;

    ProfileCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.setProfileUuid(null);
        c_2.c().l(new PublisherProfileFailedEvent(message));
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
                HomeScreenUpdater.setProfileUuid(null);
                c_2.c().l(new PublisherProfileEvent(data));
            } else if (responseCode == 401) {
                // No failure event is posted; the listener hears back only after the profile is
                // fetched again following the refresh.
                HomeScreenUpdater.instance.refreshTokens();
            } else {
                String errorMessage = HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
                c_2.c().l(new PublisherProfileFailedEvent(errorMessage));
                HomeScreenUpdater.setProfileUuid(null);
            }
        } else {
            Logger.INSTANCE.error(HomeScreenUpdater.getTag(), "No data returned for " + this.requestName);
            c_2.c().l(new PublisherProfileFailedEvent("No data"));
            HomeScreenUpdater.setProfileUuid(null);
        }

    }
}
