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

/**
 * Process-wide state held in static fields. None of it is synchronised, so it should be reached
 * from one thread, normally the main one.
 */
public final class Global
{
    private static final OkHttpClient httpClient;

    private static final String tag;


    public static final Global INSTANCE = new Global();

    /**
     * This key is never changed by the code shown here; nothing in Global writes to it.
     */
    private static String apiKey = "YOUR_API_KEY";

    private static String deviceName = "";

    private static String userName = "";

    private static String deviceId = "";

    private static String category = "other";

    /**
     * accountId and visiblePage start as null, unlike the string fields that start empty, so
     * callers have to allow for null.
     */
    private static String accountId;

    private static long lastSyncTime;
    private static int itemCount;

    public static AudioManager audioManager;
    private static int currentIndex;

    private static int retryCount;
    private static int requestCount;

    private static int screenWidth;
    private static int screenHeight;
    private static int statusBarHeight;

    private static int navBarHeight;

    private static int sidePadding;

    private static int bottomPadding;

    private static boolean configured;

    private static boolean helpShown;

    private static boolean autoPlay = true;

    private static boolean tablet;

    private static boolean fullScreen;

    private static boolean premium;

    private static boolean darkMode;

    private static boolean portrait = true;

    private static boolean ready;

    private static boolean running;
    private static boolean monitoring;

    private static boolean autoLock;

    private static boolean screenOn;

    private static boolean videoEnabled;

    private static float displayScale;

    public static String userId;

    private static boolean soundEnabled = true;


    private static LayoutMode layoutMode;

    private static LayoutMode lastLayoutMode;
    private static String visiblePage;

    private static SharedPreferences encryptedPrefs;


    public static enum LayoutMode {
        COMPACT,
        MEDIUM,
        EXPANDED
    }

    private Global() {
    }

    public final OkHttpClient getHttpClient() {
        return httpClient;
    }

    public final String getApiKey() {
        return apiKey;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final void setDeviceName(String name){
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        deviceName = name;
    }

    public final String getUserName() {
        return userName;
    }

    public final void setUserName(String name){
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        userName = name;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String id){
        Intrinsics.checkNotNullParameter(id, "<set-?>");
        deviceId = id;
    }

    public final String getCategory() {
        return category;
    }

    public final void setCategory(String category){
        Intrinsics.checkNotNullParameter(category, "<set-?>");
        Global.category = category;
    }

    public final String getAccountId() {
        return accountId;
    }

    public final void setAccountId(String id){
        accountId = id;
    }


    public final long getLastSyncTime() {
        return lastSyncTime;
    }

    public final void setLastSyncTime(long time){
        lastSyncTime = time;
    }

    /**
     * Plain private preferences file "MySharedPref" (mode 0 is MODE_PRIVATE); a new handle is
     * fetched on each call.
     */
    public final SharedPreferences getPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026f\", Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public final boolean isConfigured() {
        return configured;
    }

    public final void setConfigured(boolean value){
        configured = value;
    }

    public final void setCurrentIndex(int index){
        currentIndex = index;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int count){
        retryCount = count;
    }

    /**
     * Calls before setAudioManager fail through Intrinsics.throwUninitializedPropertyAccessException instead of returning null;
     * AudioControls.getVolume relies on it having been set.
     */
    public final AudioManager getAudioManager() {
        AudioManager audioManager = Global.audioManager;
        if(audioManager!=null){
            return audioManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("audioManager");
        return null;
    }

    public final void setAudioManager(AudioManager audioManager){
        Intrinsics.checkNotNullParameter(audioManager, "<set-?>");
        Global.audioManager = audioManager;
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final void setScreenWidth(int width){
        screenWidth = width;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    public final void setScreenHeight(int height){
        screenHeight = height;
    }

    public final int getStatusBarHeight() {
        return statusBarHeight;
    }

    public final void setStatusBarHeight(int height){
        statusBarHeight = height;
    }

    public final int getNavBarHeight() {
        return navBarHeight;
    }

    public final void setNavBarHeight(int height){
        navBarHeight = height;
    }

    public final int getSidePadding() {
        return sidePadding;
    }

    public final void setSidePadding(int padding){
        sidePadding = padding;
    }

    public final int getBottomPadding() {
        return bottomPadding;
    }

    public final void setBottomPadding(int padding){
        bottomPadding = padding;
    }

    public final boolean isTablet() {
        return tablet;
    }

    public final void setTablet(boolean value){
        tablet = value;
    }

    public final boolean isFullScreen() {
        return fullScreen;
    }

    public final void setFullScreen(boolean value){
        fullScreen = value;
    }

    public final boolean isHelpShown() {
        return helpShown;
    }

    public final void setHelpShown(boolean value){
        helpShown = value;
    }

    public final boolean isPremium() {
        return premium;
    }

    public final void setPremium(boolean value){
        premium = value;
    }

    public final boolean isDarkMode() {
        return darkMode;
    }

    public final void setDarkMode(boolean value){
        darkMode = value;
    }


    public final boolean isPortrait() {
        return portrait;
    }

    public final void setPortrait(boolean value){
        portrait = value;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean value){
        ready = value;
    }

    public final boolean isAutoPlay() {
        return autoPlay;
    }

    public final void setAutoPlay(boolean value){
        autoPlay = value;
    }

    public final boolean isMonitoring() {
        return monitoring;
    }

    public final void setMonitoring(boolean value){
        monitoring = value;
    }

    public final int getItemCount() {
        return itemCount;
    }

    public final void setItemCount(int count){
        itemCount = count;
    }

    public final boolean isAutoLock() {
        return autoLock;
    }

    public final void setAutoLock(boolean value){
        autoLock = value;
    }

    public final boolean isScreenOn() {
        return screenOn;
    }

    public final void setScreenOn(boolean value){
        screenOn = value;
    }

    public final boolean isVideoEnabled() {
        return videoEnabled;
    }

    public final void setVideoEnabled(boolean value){
        videoEnabled = value;
    }

    public final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public final void setSoundEnabled(boolean enabled){
        soundEnabled = enabled;
    }

    public final LayoutMode getLayoutMode() {
        return layoutMode;
    }

    public final void setLayoutMode(LayoutMode layoutMode){
        Intrinsics.checkNotNullParameter(layoutMode, "<set-?>");
        Global.layoutMode = layoutMode;
    }

    public final LayoutMode getLastLayoutMode() {
        return lastLayoutMode;
    }

    public final void setLastLayoutMode(LayoutMode layoutMode){
        Intrinsics.checkNotNullParameter(layoutMode, "<set-?>");
        lastLayoutMode = layoutMode;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void setRunning(boolean value){
        running = value;
    }

    public final float getDisplayScale() {
        return displayScale;
    }

    public final void setDisplayScale(float scale){
        displayScale = scale;
    }

    /**
     * Clears only the video, ready and request-count state; layout, account and user fields are
     * kept.
     */
    public final void reset(){
        Logger.INSTANCE.info(tag, "Global::Reset");
        videoEnabled = false;
        ready = false;
        requestCount = 0;
    }


    public final void setUserId(String userId){
        Intrinsics.checkNotNullParameter(userId, "<set-?>");
        Global.userId = userId;
    }


    /**
     * Created lazily and cached after that. The check-then-create is not synchronised, so two
     * threads calling at the same time could each build an instance.
     */
    public final SharedPreferences getEncryptedPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Global.encryptedPrefs == null) {
            // The master key uses AES256-GCM; key names are encrypted with AES256-SIV and values
            // with AES256-GCM.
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

    public final String getVisiblePage() {
        return visiblePage;
    }

    public final void setVisiblePage(String page) {
        Intrinsics.checkNotNullParameter(page, "page");
        visiblePage = page;
        Logger.INSTANCE.info(tag, "visiblePage: " + visiblePage);
    }

    static {
        tag = "NCD.HL.Global";
        // The client has 10 s connect, read and write timeouts and a 30 s limit for a whole call.
        httpClient = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).callTimeout(30L, TimeUnit.SECONDS).build();
        layoutMode = LayoutMode.COMPACT;
        lastLayoutMode = LayoutMode.COMPACT;
    }
}
