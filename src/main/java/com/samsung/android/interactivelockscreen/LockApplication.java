/*
 * Sets up the application when onCreate runs, but only when Build.MANUFACTURER equals one fixed
 * string; on any other value it only logs a warning. In the matching case it stores the
 * application and its context in static fields, which the Companion getters read. Those getters
 * throw until the fields are set, so on other devices getAppContext fails. Startup then runs in
 * order: analytics and batch upload when a user UUID is already known, an on-boarding reset for
 * accounts without the SSOAccount flag, the lock screen service if enabled, and finally a
 * persistent job and a web service binding.
 */
package com.samsung.android.interactivelockscreen;

import app.feed2.OnBoardingPage;

import app.hl.utils.BatchUpload;
import app.hl.utils.FeedAnalytics;
import app.hl.utils.HomeScreenUpdater;
import app.hl.utils.Logger;
import app.hl.utils.LockScreenService;
import app.hl.utils.NcdHlUtils;
import app.hl.utils.WebUtils;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LockApplication
    extends Application
{

    private final String tag = "NCD.HL.LockApplication";

    public static final Companion Companion = new Companion(null);
    public int versionCode = 1962;
    /**
     * Null before onCreate sets it, and it stays null when the manufacturer check fails.
     */
    public static LockApplication application;
    public static Context appContext;

    public static Context getAppContext() {
        return Companion.getAppContext();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * The getter treats null as an error through throwUninitializedPropertyAccessException, so reading it before onCreate has
         * stored the instance fails rather than returning null.
         */
        public final LockApplication getApplication() {
            LockApplication application2 = application;
            if (application2 != null) {
                return application2;
            }
            Intrinsics.throwUninitializedPropertyAccessException("application");
            return null;
        }

        public final void setApplication(LockApplication lockApplication) {
            Intrinsics.checkNotNullParameter(lockApplication, "<set-?>");
            LockApplication.application = lockApplication;
        }

        public final Context getAppContext() {
            Context context = LockApplication.appContext;
            if (context != null) {
                return context;
            }
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
            return null;
        }

        public final void setAppContext(Context context) {
            Intrinsics.checkNotNullParameter(context, "<set-?>");
            LockApplication.appContext = context;
        }

    }

    @Override
    public void onCreate() {
        Logger logger = Logger.INSTANCE;
        String tag2 = this.tag;
        logger.info(tag2, "onCreate");
        super.onCreate();
        // The comparison is exact and case-sensitive, so any other spelling of the manufacturer
        // takes the warning path.
        if (Intrinsics.areEqual(Build.MANUFACTURER, "samsung")){
            // The statics are stored first because Companion.getApplication and getAppContext,
            // both called below, throw until they are set.
            Companion.setApplication(this);
            Companion.setAppContext(getApplicationContext());
            String uuid = HomeScreenUpdater.instance.getCurrentUserUuid();
            // Without a UUID, analytics and batch upload are not initialized during this onCreate.
            if (uuid != null) {
                logger.info(tag2, "User UUID: " + uuid);
                FeedAnalytics.INSTANCE.initialize(Companion.getApplication(), uuid);
                BatchUpload.INSTANCE.initialize(uuid);
            } else {
                logger.info(tag2, "User UUID not yet available");
            }
            // A missing SSOAccount key reads as false. A store without the key is therefore
            // treated as non-SSO, and a completed on-boarding is reset so it runs again.
            if (!Global.INSTANCE.getPreferences(Companion.getAppContext()).getBoolean("SSOAccount",false )){
                logger.warn(tag2, "Non-SSO account. On-boarding required.");
                OnBoardingPage.OnBoardingState onBoardingState = OnBoardingPage.Companion;
                if (onBoardingState.isCompleted()){
                    onBoardingState.resetCompleted();
                }
            }
            LockScreenService lockScreenService = LockScreenService.INSTANCE;
            if (lockScreenService.isEnabled()){
                logger.info(tag2, "Starting lock screen service");
                lockScreenService.start();
            }else {
                logger.info(tag2, "Not starting lock screen service");
            }
            NcdHlUtils ncdHlUtils = NcdHlUtils.INSTANCE;
            Context applicationContext = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
            // Scheduled whether or not the lock screen service was started.
            ncdHlUtils.schedulePersistentJob(applicationContext);
            WebUtils webUtils = WebUtils.INSTANCE;
            Context applicationContext2 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext2, "applicationContext");
            webUtils.bindService(applicationContext2);
            return;
        }
        logger.warn(tag2, "Non-Samsung device detected");
    }
}
