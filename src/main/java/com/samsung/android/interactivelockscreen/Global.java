/*
 * Holds process-wide state in static fields: device, user and account identity, screen and layout
 * measurements, playback and network flags, and shared services. The getters and setters only read
 * and write those fields. Setters for non-null String and enum fields throw on null, but the
 * fields are public and can also be assigned directly. The static initializer builds one
 * OkHttpClient with fixed timeouts. Two SharedPreferences stores are handed out: a plain one, and
 * an encrypted one created on first use. INSTANCE holds no state of its own, so calls made through
 * it reach the same statics.
 */
package com.samsung.android.interactivelockscreen;

import okhttp3.OkHttpClient;

import app.hl.utils.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class Global
{
    /**
     * Built once in the static block and returned to every caller of getHttpClient.
     */
    private static final OkHttpClient httpClient;

    private static final String tag;


    /**
     * The only instance, since the constructor is private. Calls made through it reach the static
     * members.
     */
    public static final Global INSTANCE = new Global();

    public static String apiKey = "YOUR_API_KEY";

    public static String deviceName = "";

    public static String userName = "";

    public static String deviceId = "";

    /**
     * Starts as "other" until setCategory replaces it.
     */
    public static String category = "other";

    /**
     * Null until set, and setAccountId accepts null as well.
     */
    public static String accountId;

    public static long lastSyncTime;
    public static int cachedStreamCount;

    /**
     * Null until setAudioManager runs. getAudioManager throws instead of returning that null.
     */
    public static AudioManager audioManager;
    public static int currentIndex;

    public static int remoteStreamCount;
    /**
     * reset sets it back to 0.
     */
    public static int requestCount;

    public static int letterboxWidth;
    public static int letterboxHeight;
    public static int statusBarHeight;

    public static int navBarHeight;

    public static int windowWidth;

    public static int windowHeight;

    public static boolean configured;

    public static boolean unmeteredNetwork;

    /**
     * Starts true, as do portrait and fitMode. Every other boolean field here starts false.
     */
    public static boolean deviceUnlocked = true;

    public static boolean tablet;

    public static boolean fullScreen;

    public static boolean scrubbing;

    public static boolean logsEnabled;

    public static boolean portrait = true;

    /**
     * While this is true, AudioControls does not shrink its control. reset clears it.
     */
    public static boolean appPaused;

    public static boolean networkAvailable;
    public static boolean monitoring;

    public static boolean autoLock;

    public static boolean screenOn;

    /**
     * While this is false, AudioControls hides both controls and ignores volume keys. reset clears
     * it.
     */
    public static boolean videoEnabled;

    public static float displayScale;

    public static String userId;

    public static boolean fitMode = true;


    /**
     * Set to COMPACT in the static block, like lastLayoutMode.
     */
    public static LayoutMode layoutMode;

    public static LayoutMode lastLayoutMode;
    /**
     * Null until setVisiblePage is first called.
     */
    public static String visiblePage;

    // The store link of the newest version, from the remote config.
    public static String appUpdateUrl = "";
    public static int videoTopOffset;
    public static int extraBottomMargin;
    public static boolean useAlternateMargin;

    /**
     * Filled by the first successful getEncryptedPreferences call and reused after that.
     */
    private static SharedPreferences encryptedPrefs;


    /**
     * The three layout sizes that layoutMode and lastLayoutMode can hold.
     */
    public static enum LayoutMode {
        COMPACT,
        MEDIUM,
        EXPANDED
    }

    private Global() {
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    /**
     * Like the other String and enum setters here, it throws on null through
     * checkNotNullParameter, so the field keeps its old value.
     */
    public static void setDeviceName(String name){
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        deviceName = name;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name){
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        userName = name;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String id){
        Intrinsics.checkNotNullParameter(id, "<set-?>");
        deviceId = id;
    }

    public static String getCategory() {
        return category;
    }

    public static void setCategory(String category){
        Intrinsics.checkNotNullParameter(category, "<set-?>");
        Global.category = category;
    }

    public static String getAccountId() {
        return accountId;
    }

    /**
     * Unlike the other String setters, this one accepts null.
     */
    public static void setAccountId(String id){
        accountId = id;
    }


    public static long getLastSyncTime() {
        return lastSyncTime;
    }

    public static void setLastSyncTime(long time){
        lastSyncTime = time;
    }

    /**
     * Opens the app-private store named MySharedPref. Android returns the same instance for the
     * same name, so repeated calls share one store. LockApplication reads its SSOAccount flag from
     * this store.
     */
    public static SharedPreferences getPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026f\", Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public static boolean isConfigured() {
        return configured;
    }

    public static void setConfigured(boolean value){
        configured = value;
    }

    public static void setCurrentIndex(int index){
        currentIndex = index;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static int getRemoteStreamCount() {
        return remoteStreamCount;
    }

    public static void setRemoteStreamCount(int count){
        remoteStreamCount = count;
    }

    /**
     * Calls before setAudioManager fail through Intrinsics.throwUninitializedPropertyAccessException instead of returning null;
     * AudioControls.getVolume relies on it having been set.
     */
    public static AudioManager getAudioManager() {
        AudioManager audioManager = Global.audioManager;
        if(audioManager!=null){
            return audioManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("audioManager");
        return null;
    }

    /**
     * Must run before anything calls getAudioManager, including the volume checks in
     * AudioControls.
     */
    public static void setAudioManager(AudioManager audioManager){
        Intrinsics.checkNotNullParameter(audioManager, "<set-?>");
        Global.audioManager = audioManager;
    }

    public static int getLetterboxWidth() {
        return letterboxWidth;
    }

    public static void setLetterboxWidth(int width){
        letterboxWidth = width;
    }

    public static int getLetterboxHeight() {
        return letterboxHeight;
    }

    public static void setLetterboxHeight(int height){
        letterboxHeight = height;
    }

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    public static void setStatusBarHeight(int height){
        statusBarHeight = height;
    }

    public static int getNavBarHeight() {
        return navBarHeight;
    }

    public static void setNavBarHeight(int height){
        navBarHeight = height;
    }

    public static int getWindowWidth() {
        return windowWidth;
    }

    public static void setWindowWidth(int width){
        windowWidth = width;
    }

    public static int getWindowHeight() {
        return windowHeight;
    }

    public static void setWindowHeight(int height){
        windowHeight = height;
    }

    public static boolean isTablet() {
        return tablet;
    }

    public static void setTablet(boolean value){
        tablet = value;
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static void setFullScreen(boolean value){
        fullScreen = value;
    }

    public static boolean isUnmeteredNetwork() {
        return unmeteredNetwork;
    }

    public static void setUnmeteredNetwork(boolean value){
        unmeteredNetwork = value;
    }

    public static boolean isScrubbing() {
        return scrubbing;
    }

    public static void setScrubbing(boolean value){
        scrubbing = value;
    }

    public static boolean isLogsEnabled() {
        return logsEnabled;
    }

    public static void setLogsEnabled(boolean value){
        logsEnabled = value;
    }


    public static boolean isPortrait() {
        return portrait;
    }

    public static void setPortrait(boolean value){
        portrait = value;
    }

    public static boolean isAppPaused() {
        return appPaused;
    }

    public static void setAppPaused(boolean value){
        appPaused = value;
    }

    public static boolean isDeviceUnlocked() {
        return deviceUnlocked;
    }

    public static void setDeviceUnlocked(boolean value){
        deviceUnlocked = value;
    }

    public static boolean isMonitoring() {
        return monitoring;
    }

    public static void setMonitoring(boolean value){
        monitoring = value;
    }

    public static int getCachedStreamCount() {
        return cachedStreamCount;
    }

    public static void setCachedStreamCount(int count){
        cachedStreamCount = count;
    }

    public static boolean isAutoLock() {
        return autoLock;
    }

    public static void setAutoLock(boolean value){
        autoLock = value;
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    public static void setScreenOn(boolean value){
        screenOn = value;
    }

    public static boolean isVideoEnabled() {
        return videoEnabled;
    }

    public static void setVideoEnabled(boolean value){
        videoEnabled = value;
    }

    public static boolean isFitMode() {
        return fitMode;
    }

    public static void setFitMode(boolean fit){
        fitMode = fit;
    }

    public static LayoutMode getLayoutMode() {
        return layoutMode;
    }

    /**
     * Rejects null. lastLayoutMode is not updated here and has to be set on its own.
     */
    public static void setLayoutMode(LayoutMode layoutMode){
        Intrinsics.checkNotNullParameter(layoutMode, "<set-?>");
        Global.layoutMode = layoutMode;
    }

    public static LayoutMode getLastLayoutMode() {
        return lastLayoutMode;
    }

    public static void setLastLayoutMode(LayoutMode layoutMode){
        Intrinsics.checkNotNullParameter(layoutMode, "<set-?>");
        lastLayoutMode = layoutMode;
    }

    public static boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public static void setNetworkAvailable(boolean value){
        networkAvailable = value;
    }

    public static float getDisplayScale() {
        return displayScale;
    }

    /**
     * Stays 0 until set.
     */
    public static void setDisplayScale(float scale){
        displayScale = scale;
    }

    /**
     * Clears only the video, app-paused and request-count state; layout, account and user fields are
     * kept.
     */
    public static void reset(){
        Logger.INSTANCE.info(tag, "Global::Reset");
        videoEnabled = false;
        appPaused = false;
        requestCount = 0;
    }


    public static void setUserId(String userId){
        Intrinsics.checkNotNullParameter(userId, "<set-?>");
        Global.userId = userId;
    }


    /**
     * Creates the encrypted store on the first call. It uses a master key with the AES256_GCM
     * scheme, encrypts preference names with AES256_SIV and values with AES256_GCM, and stores
     * them in the file EncryptedPrefs. Security and I/O failures are rethrown as
     * IllegalStateException and leave the cache null, so the next call tries again. Once the store
     * exists, later calls return it and use the context only for the null check.
     */
    public static SharedPreferences getEncryptedPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Global.encryptedPrefs == null) {
            try {
            MasterKey masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            Intrinsics.checkNotNullExpressionValue(masterKey, "Builder(context)\n       \u2026\n                .build()");
            Global.encryptedPrefs = EncryptedSharedPreferences.create(context, "EncryptedPrefs", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (java.security.GeneralSecurityException | java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        SharedPreferences sharedPreferences1 = Global.encryptedPrefs;
        Intrinsics.checkNotNull(sharedPreferences1);
        return sharedPreferences1;
    }

    public static String getAppUpdateUrl() {
        return appUpdateUrl;
    }

    public static String getVisiblePage() {
        return visiblePage;
    }

    /**
     * Rejects null and logs every change of page.
     */
    public static void setVisiblePage(String page) {
        Intrinsics.checkNotNullParameter(page, "page");
        visiblePage = page;
        Logger.INSTANCE.info(tag, "visiblePage: " + visiblePage);
    }

    static {
        tag = "NCD.HL.Global";
        // Connect, write and read each time out after 10 s. A whole call, from connecting to
        // reading the last byte, is capped at 30 s.
        httpClient = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).callTimeout(30L, TimeUnit.SECONDS).build();
        // Both layout modes start as COMPACT, so their getters return COMPACT until a mode is set.
        layoutMode = LayoutMode.COMPACT;
        lastLayoutMode = LayoutMode.COMPACT;
    }
}
