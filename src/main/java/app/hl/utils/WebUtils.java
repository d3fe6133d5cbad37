package app.hl.utils;

import app.feed.FeedRequestSettings;

import org.greenrobot.eventbus.EventBus;

import kotlin.jvm.internal.Intrinsics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public final class WebUtils {
    private static final CustomTabsCallback callback;
    private static CustomTabsSession session;
    public static final WebUtils INSTANCE = new WebUtils();
    /**
     * The URL of the most recently opened tab; the navigation callback reports this value rather
     * than the page actually shown.
     */
    private static String currentUrl = "";
    private static CustomTabsClient client;
    private static final CustomTabsServiceConnection serviceConnection;

    private WebUtils() {
    }

    /**
     * The callback is attached to the session when the service connects and logs analytics for
     * each navigation event.
     */
    public static final CustomTabsCallback getCallback() {
        return callback;
    }

    public static final CustomTabsClient getClient() {
        return client;
    }

    public static final void setClient(final CustomTabsClient newClient) {
        client = newClient;
    }

    public static final void setSession(final CustomTabsSession newSession) {
        session = newSession;
    }

    public static final String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * The session may still be null if the service is not connected yet; the tab is then built
     * without a session and its events are not reported.
     */
    public final void openCustomTab(Uri uri, Integer color, Context context) {
        Intrinsics.checkNotNullParameter(uri, "uri");

        String url = uri.toString();
        Intrinsics.checkNotNullExpressionValue(url, "uri.toString()");
        currentUrl = url;

        CustomTabsIntent.Builder customTabsBuilder = (new CustomTabsIntent.Builder(session))
                .setShowTitle(true);
        if (color != null) {
            // The same color is used for both color-scheme fields.
            CustomTabColorSchemeParams params = (new CustomTabColorSchemeParams
                    .Builder())
                    .setToolbarColor(color)
                    .setNavigationBarColor(color)
                    .build();
            Intrinsics.checkNotNullExpressionValue(params, "Builder()\n              …                 .build()");
            customTabsBuilder.setDefaultColorSchemeParams(params);
        }

        CustomTabsIntent customTabsIntent = customTabsBuilder.build();
        Intrinsics.checkNotNullExpressionValue(customTabsIntent, "customTabsBuilder.build()");
        customTabsIntent.intent.setData(uri);
        // With no context, the tab cannot be started here, so the intent is posted on the EventBus
        // for a subscriber to launch.
        if (context == null) {
            EventBus eventBus = EventBus.getDefault();
            Intent intent = customTabsIntent.intent;
            Intrinsics.checkNotNullExpressionValue(intent, "customTabsIntent.intent");
            eventBus.post(new FeedRequestSettings(intent));
        } else {
            customTabsIntent.launchUrl(context, uri);
        }

    }

    /**
     * Kotlin default-argument bridge: mask bit 2 defaults color and bit 4 defaults context to
     * null; the uri is always required.
     */
    public static /* synthetic */ void openCustomTab$default(WebUtils webUtils, Uri uri, Integer color, Context context, int mask, Object handler) {
        if ((mask & 2) != 0) {
            color = null;
        }
        if ((mask & 4) != 0) {
            context = null;
        }
        webUtils.openCustomTab(uri, color, context);
    }

    public final void bindService(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Logger.INSTANCE.d("NCD.HL.WebUtils", "setupWebService called from " + context);
        // A non-null client means a connection already exists, so a second bind is skipped. The
        // client is cleared again on disconnect.
        if (client != null) {
            Logger.INSTANCE.w("NCD.HL.WebUtils", "Service already connected");
        } else {
            String packageName = CustomTabsClient.getPackageName(context, null);
            // A null package means no browser supporting Custom Tabs is chosen, so no binding is
            // attempted and tabs open without a session.
            if (packageName == null) {
                Logger.INSTANCE.w("NCD.HL.WebUtils", "No default browser package selected. Not binding service.");
            } else {
                Logger.INSTANCE.d("NCD.HL.WebUtils", "Binding to " + packageName);
                boolean success = CustomTabsClient.bindCustomTabsService(context, packageName, serviceConnection);
                Logger.INSTANCE.d("NCD.HL.WebUtils", "Binding was successful? " + success);
            }
        }
    }

    static {
        callback = new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                // Only three navigation event codes are logged; all others only reach the
                // superclass.
                switch (navigationEvent) {
                    case 3:
                        FeedAnalytics.INSTANCE.logWebViewError("NAVIGATION_FAILED");
                        break;
                    case 5:
                        FeedAnalytics.INSTANCE.logOpenWebView(WebUtils.getCurrentUrl());
                        break;
                    case 6:
                        FeedAnalytics.INSTANCE.logCloseWebView();
                }

                super.onNavigationEvent(navigationEvent, extras);
            }
        };
        serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                Intrinsics.checkNotNullParameter(componentName, "n");
                Intrinsics.checkNotNullParameter(customTabsClient, "c");
                Logger.INSTANCE.d("NCD.HL.WebUtils", "Service connected");
                WebUtils.setClient(customTabsClient);
                CustomTabsClient connectedClient = WebUtils.getClient();
                Intrinsics.checkNotNull(connectedClient);
                // The browser is warmed up first, then a session is created with the shared
                // callback so later tabs report their events.
                connectedClient.warmup(0L);
                connectedClient = WebUtils.getClient();
                Intrinsics.checkNotNull(connectedClient);
                WebUtils.setSession(connectedClient.newSession(WebUtils.getCallback()));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.INSTANCE.d("NCD.HL.WebUtils", "Service disconnected");
                // Both are cleared so the next bindService call reconnects and openCustomTab falls
                // back to having no session.
                WebUtils.setClient((CustomTabsClient) null);
                WebUtils.setSession((CustomTabsSession) null);
            }
        };
    }
}
