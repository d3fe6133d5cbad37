package app.hl.utils;

import F5.B_2;
import F5.C_2;
import F5.e_2;
import F5.f_2;
import U5.c_2;
import events.CategoryGroupingsEvent;

import java.io.IOException;

/**
 * Always posts one CategoryGroupingsEvent, carrying null on any failure. This request sends no
 * token, so there is no 401 handling.
 */
public final class CategoryGroupingsCallback implements f_2
{
    final String requestName;

    CategoryGroupingsCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void a(e_2 call, IOException e) {
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }

        Logger.INSTANCE.error(HomeScreenUpdater.getTag(), this.requestName + " failed: " + message);
        c_2.c().l(new CategoryGroupingsEvent((String)null));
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
            // A successful response with no body also posts null, the same as a failure.
            c_2.c().l(new CategoryGroupingsEvent(data));
        } else {
            HomeScreenUpdater.parseErrorStatic(HomeScreenUpdater.instance, this.requestName, data);
            c_2.c().l(new CategoryGroupingsEvent((String)null));
        }

    }
}
