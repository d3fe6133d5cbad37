package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;

import java.io.IOException;

/**
 * Clears likeItemUuid on every end state except 401. On 401 the id is kept so the like can be sent
 * again after the token refresh.
 */
public final class LikeCallback implements f_2
{
    final String requestName;

    LikeCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        HomeScreenUpdater.setLikeItemUuid(null);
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
        if (success) {
            HomeScreenUpdater.setLikeItemUuid(null);
        } else if (responseCode == 401) {
            HomeScreenUpdater.instance.refreshTokens();
        } else {
            HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            HomeScreenUpdater.setLikeItemUuid(null);
        }

    }
}
