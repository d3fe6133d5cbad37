/*
 * Helpers around ExoPlayer: create a muted player with short buffers, prepare a URL or media
 * source paused and looping, stop and release it, and fade its volume in steps on the main thread.
 * Fade-in and fade-out run on separate main-looper handlers, and starting either cancels the
 * other's pending steps so only one fade runs at a time. Separately it keeps running totals of
 * watched seconds and watched videos in shared preferences, which persist across restarts.
 */
package app.hl.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

import com.samsung.android.interactivelockscreen.Global;
import com.samsung.android.interactivelockscreen.LockApplication;

import kotlin.jvm.internal.Intrinsics;

public final class VideoUtils {
    private static final String TAG = "NCD.HL.VideoUtil";
    public static final VideoUtils INSTANCE = new VideoUtils();
    private static final SharedPreferences prefs;
    /**
     * Two handlers, so that each fade can drop every pending step of the other with
     * removeCallbacksAndMessages(null).
     */
    private static final Handler fadeInHandler;
    private static final Handler fadeOutHandler;
    /**
     * Volume change per step, about one thirtieth, so a full fade takes about 30 steps of at least
     * 16 ms each, roughly half a second.
     */
    private static final float FADE_STEP = 0.033333335f;

    private VideoUtils() {
    }

    static {
        Global global = Global.INSTANCE;
        Context appContext = LockApplication.Companion.getAppContext();
        prefs = global.getPreferences(appContext);
        fadeInHandler = new Handler(Looper.getMainLooper());
        fadeOutHandler = new Handler(Looper.getMainLooper());
    }

    public float getTotalViewTime() {
        return prefs.getFloat("TotalVideoViewTime", 0.0F);
    }

    /**
     * Reads the stored total and writes back the sum, so 12.5 stored plus 3.0 gives 15.5; apply
     * does the write in the background.
     */
    public void addViewTime(float addedTime) {
        float viewTime = prefs.getFloat("TotalVideoViewTime", 0.0F) + addedTime;
        (prefs.edit().putFloat("TotalVideoViewTime", viewTime)).apply();
    }

    public long getNumVideosWatched() {
        return prefs.getLong("NumVideosWatched", 0L);
    }

    /**
     * Same read, add and write pattern as addViewTime, adding one.
     */
    public void incrementVideosWatched() {
        long numVideos = prefs.getLong("NumVideosWatched", 0L) + 1;
        (prefs.edit().putLong("NumVideosWatched", numVideos)).apply();
    }

    /**
     * Tall means the height is at least 2.23 times the width: a window 1080 wide and 2400 high
     * gives 2.22 and is not tall, while 1080 by 2560 gives 2.37 and is.
     */
    public static boolean isTallScreen() {
        Global global = Global.INSTANCE;
        // Integer division is avoided by casting before dividing; a window width of zero gives
        // Infinity or NaN, and NaN compares false, so that case reports not tall.
        float ratio = (float) global.getWindowHeight() / global.getWindowWidth();
        return ratio >= 2.23;
    }

    /**
     * Buffers between 1000 and 3000 ms and starts or resumes playback once 500 ms are buffered.
     * The player starts muted, and passing false to setAudioAttributes leaves audio focus
     * unhandled.
     */
    public static ExoPlayer createVideoPlayer(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        long start = System.currentTimeMillis();
        int minBufferMs = 1000;
        int maxBufferMs = 3000;
        int REBUFFER_BUFFER_MS = 500;
        DefaultLoadControl loadControl = (new DefaultLoadControl.Builder())
                .setBufferDurationsMs(minBufferMs, maxBufferMs, REBUFFER_BUFFER_MS, REBUFFER_BUFFER_MS)
                .build();
        Intrinsics.checkNotNullExpressionValue(loadControl, "Builder()\n            .s… kPlayBufferSize).build()");
        ExoPlayer player = (new ExoPlayer.Builder(context))
                .setLoadControl(loadControl)
                .build();
        Intrinsics.checkNotNullExpressionValue(player, "Builder(context).setLoad…trol(loadControl).build()");
        Logger.INSTANCE.d(TAG, "VideoUtils.createVideoPlayer: " +
                (System.currentTimeMillis() - start) + "ms");
        AudioAttributes audioAttributes = (new AudioAttributes
                .Builder())
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        Intrinsics.checkNotNullExpressionValue(audioAttributes, "Builder()\n            .s…VIE)\n            .build()");
        player.setVolume(0.0F);
        player.setAudioAttributes(audioAttributes, false);
        return player;
    }

    /**
     * Returns true once the item is set and prepare has been called; loading then proceeds inside
     * the player, so load errors surface later through the player, not here. On an exception the
     * player is released and must not be reused.
     */
    public boolean prepareVideo(ExoPlayer player, String videoURL) {
        Intrinsics.checkNotNullParameter(player, "player");
        Intrinsics.checkNotNullParameter(videoURL, "videoURL");
        try {
            long start = System.currentTimeMillis();
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoURL));
            Intrinsics.checkNotNullExpressionValue(mediaItem, "fromUri(videoUri)");
            player.setMediaItem(mediaItem);
            Logger.INSTANCE.d(TAG, "VideoUtils.prepareVideo: setMediaItem: " +
                    (System.currentTimeMillis() - start) + "ms");
            start = System.currentTimeMillis();
            player.setPlayWhenReady(false);
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            setVolume(player, 0.0F);
            player.prepare();
            Logger.INSTANCE.d(TAG, "VideoUtils.prepareVideo: player.prepare: " +
                    (System.currentTimeMillis() - start) + "ms");
            return true;
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "prepareVideo -- video Error : " + e);
            player.clearMediaItems();
            player.release();
            return false;
        }
    }

    /**
     * Same sequence as prepareVideo for a caller-built MediaSource, with the same release on
     * failure.
     */
    public static boolean prepareVideoMediaSource(ExoPlayer player, MediaSource mediaSource) {
        Intrinsics.checkNotNullParameter(player, "player");
        Intrinsics.checkNotNullParameter(mediaSource, "mediaSource");
        try {
            long start = System.currentTimeMillis();
            player.setMediaSource(mediaSource);
            Logger.INSTANCE.d(TAG, "prepareVideoMediaSource: setMediaItem: " +
                    (System.currentTimeMillis() - start) + "ms");
            start = System.currentTimeMillis();
            player.setPlayWhenReady(false);
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            setVolume(player, 0.0F);
            player.prepare();
            Logger.INSTANCE.d(TAG, "prepareVideoMediaSource: " +
                    (System.currentTimeMillis() - start) + "ms");
            return true;
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "prepareVideoMediaSource -- video Error : " + e);
            player.clearMediaItems();
            player.release();
            return false;
        }
    }

    /**
     * Stops first so playback ends before the playlist is emptied; the player stays usable for new
     * media.
     */
    public static void clearPlayer(Player player) {
        Intrinsics.checkNotNullParameter(player, "player");
        player.stop();
        long start = System.currentTimeMillis();
        player.clearMediaItems();
        Logger.INSTANCE.d(TAG, "VideoUtils.clearMediaItems: " +
                (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Clears before releasing; after release the player cannot be used again.
     */
    public static void releasePlayer(Player player) {
        Intrinsics.checkNotNullParameter(player, "player");
        clearPlayer(player);
        long start = System.currentTimeMillis();
        player.release();
        Logger.INSTANCE.d(TAG, "VideoUtils.releasePlayer: " +
                (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Skips the player call when the level already matches.
     */
    public static void setVolume(ExoPlayer player, float to) {
        Intrinsics.checkNotNullParameter(player, "player");
        if (player.getVolume() != to) {
            player.setVolume(to);
        }
    }

    /**
     * Cancels any fade-out, then schedules the first step 16 ms later; each step reschedules
     * itself through this method until the volume reaches 1.
     */
    public static void fadeIn(Player player) {
        Intrinsics.checkNotNullParameter(player, "player");
        fadeOutHandler.removeCallbacksAndMessages(null);
        fadeInHandler.postDelayed(() -> stepFadeIn(player), 16L);
    }

    public static void fadeOut(Player player) {
        Intrinsics.checkNotNullParameter(player, "player");
        fadeInHandler.removeCallbacksAndMessages(null);
        fadeOutHandler.postDelayed(() -> stepFadeOut(player), 16L);
    }

    /**
     * Raises the volume one step, capped at 1.0 by Math.min, so the loop ends exactly at full
     * volume; the cast requires the player to be an ExoPlayer.
     */
    private static void stepFadeIn(Player player) {
        Intrinsics.checkNotNullParameter(player, "$player");
        float newVolume = Math.min(1.0F, player.getVolume() + FADE_STEP);
        INSTANCE.setVolume((ExoPlayer) player, newVolume);
        if (newVolume < 1.0F) {
            INSTANCE.fadeIn(player);
        }
    }

    /**
     * Mirror of stepFadeIn: lowers the volume one step, floored at 0.0, and stops rescheduling
     * once silent.
     */
    private static void stepFadeOut(Player player) {
        Intrinsics.checkNotNullParameter(player, "$player");
        float newVolume = Math.max(0.0F, player.getVolume() - FADE_STEP);
        INSTANCE.setVolume((ExoPlayer) player, newVolume);
        if (newVolume > 0.0F) {
            INSTANCE.fadeOut(player);
        }
    }
}
