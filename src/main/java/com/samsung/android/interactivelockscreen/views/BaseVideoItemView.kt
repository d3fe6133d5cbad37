/*
 * Runs one feed item's video inside an ItemView. prepareMedia chooses a cached or streamed media
 * source and creates an ExoPlayer in videoView if none exists. When no cache is in use yet, it
 * also polls every 100 ms until a partial cache appears. The overrides onMediaBuffering,
 * onMediaReady and onError move the busy spinner, poster image and play overlay, and onError saves
 * the position that onNetworkAvailable later restarts from. startMedia and pauseMedia toggle
 * playback and log start, pause, resume and stop events, keyed on the flags pausedByUser and
 * pendingCachedResume. releaseMedia and clearImage tear the player down, while bindView and
 * onVisibilityChanged recreate and start the control helpers.
 */
package com.samsung.android.interactivelockscreen.views

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.download.DownloadUtil
import feed.BasePage
import app.feed.MuteStateEvent
import app.feed.VideoErrorEvent
import features.FeatureToggles
import app.hl.utils.BatchUpload
import app.hl.utils.FeedAnalytics
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.VideoCacheManager
import utils.VideoMonitor
import app.hl.utils.VideoUtils
import com.bumptech.glide.Glide
import com.samsung.android.interactivelockscreen.AudioControls
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.VideoControls
import com.samsung.android.interactivelockscreen.VideoListener
import org.greenrobot.eventbus.EventBus

/**
 * The lateinit views are bound in findViewReferences, so any method that touches them before that
 * throws UninitializedPropertyAccessException.
 */
abstract class BaseVideoItemView(context: Context, attrs: AttributeSet) : ItemView(context, attrs) {
    private val tag = "NCD.HL.BaseVideoItemView"
    /**
     * Called from onMediaReady under this view's lock each time the media reports ready.
     */
    interface MediaReadyListener {
        fun onMediaReady(mediaView: BaseVideoItemView)
    }
    /**
     * isCached is true when the source reads a stored download request and false when it streams
     * the URL. Both kinds go through the same cache data source factory. The flag drives the
     * stream counters, the debug label and the upgrade check in switchToCachedIfExists.
     */
    class MediaSourceInfo(val mediaSource: MediaSource, val isCached: Boolean)

    /**
     * Only read by updateVideoTypeLabel for the debug resolution text. Nothing in this class
     * assigns it, so it reads 0x0 unless set from outside.
     */
    var videoSize = VideoSize(0, 0)
    lateinit var videoView: PlayerView
    /**
     * Shown by a delayed post in onMediaBuffering and at once in onError, and hidden in
     * onMediaReady.
     */
    private lateinit var busySpinner: View
    /**
     * The two not-ready spinners are shown only through showTopSpinner and showBottomSpinner, and
     * are hidden together when the media becomes ready.
     */
    private lateinit var notReadyTopBusySpinner: View
    private lateinit var notReadyBottomBusySpinner: View
    /**
     * Debug-only label, filled by updateVideoTypeLabel and cleared by resetOverlayViews.
     */
    private lateinit var videoType: TextView
    /**
     * Debug-only status letter: "B" while buffering, "E" after an error, hidden again on ready.
     */
    private lateinit var status: TextView
    /**
     * Counts as visible whenever its visibility is not GONE, which includes the 100 ms hide
     * animation.
     */
    private lateinit var playOverlay: View
    /**
     * Assigned at the start of prepareMedia, before switchSurface can create a player. Each
     * release path removes whichever instance is current.
     */
    private lateinit var videoListener: VideoListener

    /**
     * Used only for delayed spinner posts, so cancelPendingSpinner can clear all of its messages
     * without touching the ready-check poll on checkReadyHandler.
     */
    private val spinnerHandler = Handler(Looper.getMainLooper()) // Separate handler for spinner
    private val spinnerDelayMs = 1000L
    private val shortSpinnerDelayMs = 250L
    /**
     * Set by prepareMedia and cleared by the first onMediaBuffering that follows.
     */
    private var bufferingDelayed = false

    /**
     * Fade duration used when onError brings the poster image back.
     */
    private val imageFadeMs = 300L
    /**
     * True while the poster image covers the video. It starts from prepareMedia's argument,
     * onMediaReady clears it, and onError sets it again.
     */
    private var showImage = true

    private var loadAttempts = 0

    /**
     * The three helpers are created in bindView when null and set to null in releaseMedia. Every
     * call goes through ?., so after a release they do nothing until the next bindView.
     */
    private var videoMonitor: VideoMonitor? = null
    private var videoControllerHelper: VideoControls? = null
    private var audioControllerHelper: AudioControls? = null

    /**
     * The last source handed to the player. switchToCachedIfExists compares against it, the debug
     * label reads it, and clearImage clears it.
     */
    private var currentMediaSource: MediaSourceInfo? = null

    /**
     * onError sets these two fields and resolvePlayerError consumes them when the network returns.
     */
    private var hasVideoError = false
    private var resumePosition = 0L

    /**
     * True from onMediaReady until the next prepareMedia, detach or error restart.
     */
    var mediaReady = false
    /**
     * False during buffering or after an error and true once ready. It is also reported as
     * hasExtraInfo.
     */
    private var mediaPlayable = false
    override fun hasExtraInfo(): Boolean {
        return mediaPlayable
    }
    private fun isPlayOverlayVisible(): Boolean { return (playOverlay.visibility != View.GONE) }

    /**
     * Always returns false, so in buildMediaSourceInfo and switchToCachedIfExists any partial
     * cache counts as usable.
     */
    private fun isWifiOnlyDownload(): Boolean {
        return false
    }

    /**
     * Picks the source from the cache state of the item's URL. A full download or a partial cache
     * gives a source built from the stored download request. Otherwise the URL is streamed, as HLS
     * when it contains ".m3u8" and as progressive otherwise. forceRemote skips the cached branch
     * even when a cache exists. The item URL must be non-null, and on the cached branch a download
     * request must exist for it, or the !! throws.
     */
    private fun buildMediaSourceInfo(forceRemote: Boolean = false): MediaSourceInfo {

        val remoteGlobalDownloadManager = DownloadUtil.INSTANCE.getDownloadTracker(context)!!
        val cacheFactory = DownloadUtil.INSTANCE.getCacheDataSourceFactory(context)!!

        val videoUrl = holder.videoItem.url !!
        val isFullDownload = VideoCacheManager.isVideoDownloaded(videoUrl)
        // A full download also counts as cached, so isCached is true whenever isFullDownload is.
        val isCached = isFullDownload || VideoCacheManager.isVideoPartiallyCached(videoUrl)

        val isWifiOnly = isWifiOnlyDownload()
        // Example: full = false, partial = true and wifi-only = false give useCached = true. With
        // wifi-only true, only a full download would qualify.
        val useCached = isFullDownload||(!isWifiOnly && isCached)

        Logger.debug(tag, "wifi-only-download: "+ isWifiOnly + ", ful: "+ isFullDownload + ", partial: "+ isCached + ", useCache: "+ useCached)

        if (!forceRemote && useCached) {
            val downloadRequest = remoteGlobalDownloadManager.getRequest(Uri.parse(videoUrl))!!
            val mediaSource = DownloadHelper.createMediaSource(downloadRequest, cacheFactory)

            Logger.debug(tag,"getMediaSource - Creating cached media source for ${holder.describe()} - ${videoUrl}")

            return MediaSourceInfo(mediaSource, true)
        } else {
            Logger.debug(tag,"getMediaSource - Creating streamed media source for ${holder.describe()} - ${videoUrl}")
            val mediaItem = MediaItem.Builder()
                .setUri(videoUrl)
                .setMediaId(videoUrl)
                .build()

            // This is a substring test, so ".m3u8" anywhere in the URL, including a query string,
            // selects HLS.
            val mediaSource = if (videoUrl.contains(".m3u8")) {
                HlsMediaSource.Factory(cacheFactory)
                    .createMediaSource(mediaItem)
            } else { // Assume progressive format (like .mp4)
                ProgressiveMediaSource.Factory(cacheFactory)
                    .createMediaSource(mediaItem)
            }

            return MediaSourceInfo(mediaSource, false)
        }
    }

    /**
     * Besides binding views, this creates the first VideoMonitor. bindView recreates it if
     * releaseMedia has since cleared it.
     */
    override fun findViewReferences() {
        super.findViewReferences()
        videoView = findViewById(R.id.video)
        busySpinner = findViewById(R.id.video_busy_spinner)
        notReadyTopBusySpinner = findViewById(R.id.video_not_ready_top_busy_spinner)
        notReadyBottomBusySpinner = findViewById(R.id.video_not_ready_bottom_busy_spinner)
        videoType = findViewById(R.id.video_type)
        status = findViewById(R.id.status)
        playOverlay = findViewById(R.id.play_icon)

        videoMonitor = VideoMonitor(context, this)
    }

    override fun updateLayout() {
        super.updateLayout()
        // Guarded because updateLayout can run before the lateinit views are bound.
        if (doneFindViewReferences) {
            updateVideoLayout()
            videoControllerHelper?.layoutScrubber()
        }
    }

    /**
     * Sets the video's margins, guidelines and resize mode for the current mode. With video on and
     * fit mode in a compact layout on a tall screen, the video sits between the status bar and the
     * navigation bar. In any other fit-mode layout it is letterboxed. With video off or fit mode
     * off, it fills the view.
     */
    fun updateVideoLayout() {
        if (Global.videoEnabled && Global.fitMode) {
            // This branch does not set resizeMode, so the video keeps whatever mode an earlier
            // pass left.
            if (Global.getLastLayoutMode() == Global.LayoutMode.COMPACT && VideoUtils.isTallScreen()) {
                val top = Global.statusBarHeight
                val bottom = Global.navBarHeight
                val layoutParams =
                    videoView.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.setMargins(0, top, 0, bottom)
                videoView.layoutParams = layoutParams
                videoTopGuideline.setGuidelineBegin(top)
                videoBottomGuideline.setGuidelineEnd(bottom)
                layoutGuideline.setGuidelineEnd(bottom)
            } else {
                videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                val videoLayoutParams =
                    videoView.layoutParams as ConstraintLayout.LayoutParams
                // A window height/width ratio above 1.7778 (about 16:9) insets the video top and
                // bottom by letterboxHeight; otherwise the sides are inset by letterboxWidth.
                val ratio = Global.windowHeight.toFloat() / Global.windowWidth
                // Example: a 1080 x 2400 window gives 2.22, so the top and bottom are inset. A
                // 1080 x 1920 window gives 1.77777…, which is not above 1.7778, so the sides are
                // inset instead.
                if (ratio > 1.7778) {
                    videoTopGuideline.setGuidelineBegin(
                        Global.letterboxHeight
                    )
                    videoBottomGuideline.setGuidelineEnd(
                        Global.letterboxHeight
                    )
                    videoLayoutParams.setMargins(
                        0, Global.letterboxHeight,
                        0, Global.letterboxHeight
                    )
                } else {
                    videoTopGuideline.setGuidelineBegin(0)
                    videoBottomGuideline.setGuidelineEnd(0)
                    videoLayoutParams.setMargins(
                        Global.letterboxWidth,
                        0, Global.letterboxWidth, 0
                    )
                }
                videoView.layoutParams = videoLayoutParams
            }
        } else {
            // Clears any insets left by an earlier fit-mode pass.
            val videoLayoutParams =
                videoView.layoutParams as ConstraintLayout.LayoutParams
            videoLayoutParams.setMargins(0, 0, 0, 0)
            videoView.layoutParams = videoLayoutParams
            // With video off or in fill mode, the video fills the view and is cropped to cover it.
            videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            videoTopGuideline.setGuidelineBegin(0)
            videoBottomGuideline.setGuidelineEnd(0)
        }
    }

    /**
     * Starts or resumes playback. It returns early while Global.isAppPaused is set and when the player
     * is already playing. Audio is unmuted through MuteStateEvent only on a far scroll with video
     * enabled and volume control allowed; otherwise the volume is forced to 0.
     */
    override fun startMedia(rewindToStart: Boolean, fadeInVolume: Boolean) {
        // Restarts the progress indicator through the video controls, if they exist.
        fun resumeProgress() {
            videoControllerHelper?.restartProgress()
        }

        // Reports the failure to analytics with code 0 and returns the message, or "" when there
        // is none.
        fun formatException(exception: Exception): String {
            val exceptionMsg = exception.message ?: ""
            FeedAnalytics.logVideoError(this.holder.videoItem, 0, exceptionMsg, exception.toString())
            return exceptionMsg
        }
        if (Global.appPaused) {
            Logger.info(tag, "Ignoring startMedia. App is paused.")
            return
        }
        try {
            Logger.debug(tag, " startMedia ${index} rewindToStart: ${rewindToStart}, fadeInVolume: ${fadeInVolume} -- ${holder.describe()}")
            videoView.player?.let { playerView ->
                if (fadeInVolume && Global.videoEnabled && (!FeatureToggles.isFeatureEnabled() || AudioControls.isVolumeControlEnabled())) {
                    EventBus.getDefault().post(MuteStateEvent())
                } else {
                    VideoUtils.setVolume(playerView as ExoPlayer, 0f)
                }
                // Runs before the isPlaying check, so the audio control refreshes even when the
                // call returns early.
                audioControllerHelper?.refreshVisibility()
                if (playerView.isPlaying) {
                    return
                }
                // Chooses which analytics event to log. After a plain user pause, it logs a resume
                // and restarts the view timer. If pauseMedia also logged a stop after the user
                // pause (pendingCachedResume), the pause is cleared and a fresh start is logged
                // instead. With no user pause, a start is logged.
                if (pausedByUser) {
                    if (isPlayOverlayVisible())
                        hidePlayOverlay()
                    if (pendingCachedResume) {
                        pausedByUser = false
                        resumeCachedPlayback()
                    } else {
                        markCachedPlaybackStopped()
                    }
                } else {
                    resumeCachedPlayback()
                }
                // Cleared on every start that gets this far, so a stop is paired with at most one
                // fresh start.
                pendingCachedResume = false
                playerView.playWhenReady = true
                playerView.play()
                resumeProgress()
            } ?: run {
                Logger.info(tag, "No ExoPlayer set")
            }
        } catch (e: Exception) {
            val msg = formatException(e)
            Logger.error(tag, "startMedia : $msg -- $e")
        }
    }

    override fun onNetworkLost() {
    }

    /**
     * Releases the player only once views are bound, detaches the listener and clears
     * videoView.player. The helpers are then stopped and set to null, so bindView must run before
     * they work again.
     */
    override fun releaseMedia() {
        fun releaseVideoPlayer() {
            if (doneFindViewReferences) {
                videoView.player?.let { player ->
                    VideoUtils.releasePlayer(player)
                    player.removeListener(videoListener)
                    videoView.player = null
                    Logger.debug(tag, "released player")
                }
            }
        }

        releaseVideoPlayer()

        audioControllerHelper?.onVideoItemInactive()
        videoControllerHelper?.release()
        videoMonitor?.stop()

        audioControllerHelper = null
        videoControllerHelper = null
        videoMonitor = null
    }

    /**
     * Creates each helper only when missing, so calling this repeatedly keeps the existing
     * instances, and applies the current fit mode.
     */
    override fun bindView() {
        super.bindView()

        if (videoControllerHelper == null) {
            videoControllerHelper = VideoControls(this)
        }
        if (audioControllerHelper == null) {
            audioControllerHelper = AudioControls(this)
        }
        if (videoMonitor == null) {
            videoMonitor = VideoMonitor(context, this)
        }
        updateVideoLayout()
    }

    /**
     * Stops the helpers without setting them to null, unlike releaseMedia. It also cancels the
     * ready poll, so a later tick cannot re-prepare a detached item. The URL is removed from
     * VideoCacheManager, and the progress and mediaReady are reset.
     */
    override fun onDetachedFromList() {
        super.onDetachedFromList()

        audioControllerHelper?.onVideoItemInactive()
        videoControllerHelper?.release()
        videoMonitor?.stop()


        Logger.debug(tag,"cancelCheckVideoReadyForUse -- detached from list: ${holder.describe()}")
        cancelPendingReadyCheck()
        VideoCacheManager.removeVideo(holder.videoItem.url !!)
        videoControllerHelper?.resetProgress()
        mediaReady = false

        resetOverlayViews()
    }

    /**
     * Stops the helpers and clears the debug labels, but leaves the player, the cache and the
     * ready poll untouched.
     */
    override fun onDeactivated() {
        audioControllerHelper?.onVideoItemInactive()
        videoControllerHelper?.release()
        videoMonitor?.stop()
        resetOverlayViews()
    }

    /**
     * Each of these reads 0 when no player is attached.
     */
    val currentPosition: Long
        get() = videoView.player?.currentPosition ?: 0L
    /**
     * C.TIME_UNSET (duration not yet known) is reported as 0.
     */
    val duration: Long
        get() = videoView.player?.duration.takeIf { it != C.TIME_UNSET } ?: 0L
    val volume: Float
        get() = videoView.player?.volume ?: 0f

    /**
     * Passes the muted flag straight to setScrubberVisible.
     */
    fun setPlaybackMuted(muted: Boolean) {
        videoControllerHelper?.setScrubberVisible(muted)
    }

    /**
     * These two forward to showScrubber and hideScrubber with the given position, and do nothing
     * without video controls.
     */
    fun seekToPosition(positionMs: Long) {
        videoControllerHelper?.showScrubber(positionMs)
    }

    fun setPlaybackPosition(positionMs: Long) {
        videoControllerHelper?.hideScrubber(positionMs)
    }

    /**
     * Returns the controls' isScrubbing state, or false when the controls have been released.
     */
    fun isPlaybackReady(): Boolean {
        return videoControllerHelper?.isScrubbing() ?: false
    }

    /**
     * True only when a player exists and is not playing. With no player, null == false yields
     * false.
     */
    override fun isPaused(): Boolean {
        return videoView.player?.isPlaying == false
    }

    /**
     * Resets the ready state and attaches a player if there is none, then picks a path. A usable
     * cache is prepared directly and the method returns with no poll. For the lockscreen's first
     * item, a cache whose download is no longer pending is deleted instead and the remote path is
     * taken. With showImage, a size-capped remote stream is prepared. Without it, nothing is
     * prepared and only the ready poll runs.
     */
    override fun prepareMedia(showImage: Boolean) {

        // Creates a player only once per attachment, and adds the listener only at creation.
        fun switchSurface() {
            if (videoView.player == null) {
                videoView.player = VideoUtils.createVideoPlayer(context)
                videoView.player?.addListener(videoListener)
            }
        }

        var switchToRemote = false
        mediaReady = false
        Logger.debug(tag, "prepareMedia: ${holder.videoItem.name}, showImage: $showImage-- index: ${holder.getItemView().index}")

        loadAttempts = 0
        // Marks the next buffering report as the first after selection, so onMediaBuffering uses the
        // longer 1000 ms spinner delay.
        bufferingDelayed = true

        imageView.visibility = if (showImage) View.VISIBLE else View.INVISIBLE
        imageView.alpha =  1f
        this.showImage = showImage
        
        videoListener = VideoListener(this, holder)

        switchSurface()

        busySpinner.visibility = View.GONE
        titleHolder.visibility = if (showImage) View.VISIBLE else View.INVISIBLE
        val videoPlayer = videoView.player as ExoPlayer
        var mediaSourceInfo = buildMediaSourceInfo()
        // True only for item 0 on the page whose category is "lockscreen".
        val lockscreenVideo = NcdHlUtils.getCurrentPageCategory() == "lockscreen" && index == 0

        if (mediaSourceInfo.isCached) {
            if (lockscreenVideo) {
                val videoUrl = holder.videoItem.url !!
                // A download that is still pending is kept and played from cache. Only a settled
                // one is discarded.
                if (!VideoCacheManager.isVideoPending(videoUrl)) {
                    VideoCacheManager.deleteDownload(videoUrl)
                    switchToRemote = true
                }
            }
            if (!switchToRemote) {
                Logger.debug(tag, "Video cached: using cached stream -- ${holder.describe()}")
                VideoUtils.prepareVideoMediaSource(videoPlayer, mediaSourceInfo.mediaSource)
                currentMediaSource = mediaSourceInfo
                recordStreamCount(mediaSourceInfo)
                return
            }
        }
        if (showImage) {
            Logger.debug(tag, "Video not cached: using remote stream -- ${holder.describe()}")
            // The earlier info still says cached after a deletion, so the remote source is rebuilt
            // with forceRemote.
            if (mediaSourceInfo.isCached) {
                mediaSourceInfo = buildMediaSourceInfo(true) // Build remote media source if we have a cached version
            }
            // Any track overrides are dropped before applying the cap: 1080x1920 for the
            // lockscreen video, 720x1280 otherwise.
            val parametersBuilder = videoPlayer.trackSelectionParameters
                .buildUpon()
                .clearOverrides()
            if (lockscreenVideo) {
                parametersBuilder.setMaxVideoSize(1080, 1920)
            } else {
                parametersBuilder.setMaxVideoSize(720, 1280)
            }
            videoPlayer.trackSelectionParameters = parametersBuilder.build()
            VideoUtils.prepareVideoMediaSource(videoPlayer, mediaSourceInfo.mediaSource)
            currentMediaSource = mediaSourceInfo // Set the new current media source
            recordStreamCount(mediaSourceInfo)
        } else {
            Logger.info(tag,"Video not cached: startdownload/wait for partial: ${holder.videoItem.name}")
            Logger.debug(tag, "start checkVideoReadyForUse: ${holder.describe()}")
        }
        // The poll is started on every path that reaches here, including after a remote stream has
        // been prepared. That lets a partial cache replace the stream before playback begins. It is
        // not started after the lockscreen video's cache was discarded above: a cache found then
        // would be discarded again, restarting the stream in a loop.
        if (!switchToRemote) startCheckVideoReadyForUse()
    }
    
    /**
     * Runs as the end action of hidePlayOverlay, so the overlay counts as visible until the shrink
     * finishes.
     */
    private fun finishHidePlayOverlay() {
        playOverlay.visibility = View.GONE
    }

    /**
     * Starts the overlay transparent at 0.1 scale, then requests a 200 ms fade to full alpha and a
     * 150 ms grow to 1.05. The grow's end action settles the scale back to 1.0 over 100 ms.
     */
    private fun showPlayOverlay() {
        playOverlay.alpha = 0f
        playOverlay.visibility = View.VISIBLE
        playOverlay.scaleX = 0.1f
        playOverlay.scaleY = 0.1f

        val fadeInAnimator = playOverlay.animate()
        fadeInAnimator.setInterpolator(AccelerateInterpolator())
        fadeInAnimator.setDuration(200)
        fadeInAnimator.alpha(1f)
        fadeInAnimator.setStartDelay(0)
        fadeInAnimator.start()

        val growAnimator = playOverlay.animate()
        growAnimator.setInterpolator(AccelerateInterpolator())
        growAnimator.setDuration(150)
        growAnimator.scaleX(1.05f)
        growAnimator.scaleY(1.05f)
        growAnimator.setStartDelay(0)
        // The settle animation starts when the grow animation ends
        growAnimator.withEndAction {
            val settleAnimator = playOverlay.animate()
            settleAnimator.scaleX(1.0f)
            settleAnimator.scaleY(1.0f)
            settleAnimator.setDuration(100)
            settleAnimator.start()
        }
        growAnimator.start()
    }

    /**
     * Fades and shrinks the overlay to 0.1 over 100 ms, and only then sets it to GONE.
     */
    private fun hidePlayOverlay() {
        val disappearingAnimator = playOverlay.animate()
        disappearingAnimator.setInterpolator(AccelerateInterpolator())
        disappearingAnimator.setDuration(100)
        disappearingAnimator.alpha(0f)
        disappearingAnimator.scaleX(0.1f)
        disappearingAnimator.scaleY(0.1f)
        disappearingAnimator.setStartDelay(0)
        disappearingAnimator.withEndAction { finishHidePlayOverlay() }
        disappearingAnimator.start()
    }

    /**
     * Both audio methods fade through VideoUtils and do nothing without a player.
     */
    override fun unmuteAudio() {
        Logger.debug(tag, "unmuteAudio")
        videoView.player?.let { player -> VideoUtils.fadeIn(player) }
    }

    override fun muteAudio() {
        Logger.debug(tag, "muteAudio")
        videoView.player?.let { player -> VideoUtils.fadeOut(player) }
    }

    /**
     * Kept apart from spinnerHandler so cancelling the poll never drops a pending spinner post.
     */
    private val checkReadyHandler = Handler(Looper.getMainLooper())

    /**
     * Removes every queued tick, so at most one poll chain is alive after
     * startCheckVideoReadyForUse.
     */
    private fun cancelPendingReadyCheck() {
        checkReadyHandler.removeCallbacksAndMessages(null)
    }

    // Polls until the video is partially cached, then switches to the cached version if playback has not started
    private fun startCheckVideoReadyForUse() {
        // Cancelling first means repeated calls restart the chain instead of stacking parallel
        // polls.
        cancelPendingReadyCheck()
        checkReadyHandler.postDelayed({
            val videoUrl = holder.videoItem.url
            if (videoUrl != null) {
                if (VideoCacheManager.isVideoPartiallyCached(videoUrl)) {
                    Logger.info(tag, "checkVideoReadyForUse isReady: ${holder.describe()}")
                    // The switch happens only while the player is idle at position 0. Example: a
                    // player already at 3000 ms is left streaming. In that case no tick is
                    // rescheduled either, so polling ends.
                    videoView.player?.let { player ->
                        if (!player.isPlaying && player.currentPosition == 0L) {
                            Logger.info(tag, "*** switching to cached version -- ${holder.describe()}")
                            // The re-entry sees the partial cache, prepares it and returns before
                            // starting another poll.
                            prepareMedia(showImage)
                        }
                    }
                } else {
                    // Recheck after a delay if not ready
                    startCheckVideoReadyForUse()
                }
            } else {
                // A null URL ends the poll without rescheduling.
                Logger.info(tag, "checkVideoReadyForUse -- videourl is null")
            }
        }, 100)
    }

    /**
     * Starts the helpers for the now-visible item. After releaseMedia they are null and nothing
     * starts until bindView runs.
     */
    override fun onVisibilityChanged(isLargeVisible: Boolean) {
        super.onVisibilityChanged(isLargeVisible)

        audioControllerHelper?.onVideoItemActive()
        videoControllerHelper?.registerBus()
        videoMonitor?.start()
    }

    /**
     * The JVM setter is renamed so it does not clash with the explicit setMediaReadyListener
     * below.
     */
    @set:JvmName("assignMediaReadyListener") var mediaReadyListener: MediaReadyListener? = null

    /**
     * The listener is read under the same lock in onMediaReady, so swapping it cannot race with the
     * notification.
     */
    fun setMediaReadyListener(mediaReadyListener: MediaReadyListener?) {
        synchronized(this) {
            this.mediaReadyListener = mediaReadyListener
        }
    }

    /**
     * Marks the item unplayable and records the playback position. onNetworkAvailable then calls
     * resolvePlayerError, which restarts from that point.
     */
    override fun onError(error: String) {
        // Copies the current TextureView frame into imageView with Glide, so the error image
        // matches the last frame shown. Nothing is loaded when the view has no bitmap or the
        // activity is finishing. Glide failures are logged.
        fun updateImageView() {
            Logger.debug(tag,"Generating static image from video frame")
            val textureView = videoView.videoSurfaceView as TextureView
            val bitmap: Bitmap? = textureView.bitmap
            if (bitmap != null)  {
                NcdHlUtils.centerCropBitmap(
                    bitmap,
                    Global.windowHeight, Global.windowWidth - (100)
                )

                try {
                    if (! (context as Activity).isFinishing) {
                        Glide.with(context)
                            .load(bitmap)
                            .into(imageView)
                    }
                } catch (e: Exception) {
                    Logger.error(tag, "Exception loading image with glide: $e")
                }
            }
        }
        
        mediaPlayable = false
        // Resets the playable state and hides the overlay, so the error view is not covered by a
        // play icon.
        if (isPlayOverlayVisible()) hidePlayOverlay()

        hasVideoError = true
        resumePosition = videoView.player?.currentPosition!!
        Logger.debug(tag, "onVideoError: $error  -- ${holder.describe()} -- pos: ${resumePosition}")
        
        // Shown at once, with none of the buffering delay.
        busySpinner.visibility = View.VISIBLE

        if (isDebugEnabled) {
            status.text = "E"
            status.visibility = View.VISIBLE
        }

        // Applies only when the image is not already up. The frame is captured only if media was
        // ready, so a frame exists.
        if (! showImage) {
            if (mediaReady) updateImageView()
            Logger.debug(tag, "Showing image for video error")
            NcdHlUtils.fadeIn(imageView, imageFadeMs)
            // From here on, the image counts as showing, so onMediaReady hides it again once media
            // recovers.
            showImage = true    // We have made image visible
        }
        // Broadcasts the item index, URL and message on the EventBus.
        EventBus.getDefault().post(VideoErrorEvent(this.index, this.holder.videoItem.url !!, error))
    }

    /**
     * Pauses playback and logs why. A player that is already stopped is left alone, but if its
     * overlay still shows, a stop is logged and pendingCachedResume is set. A user pause may show
     * the overlay, logs a pause, holds the view timer and sets pausedByUser. Any other pause logs
     * a stop. With no player at all, the logging still runs and the pause calls do nothing.
     */
    override fun pauseMedia(userInitiated: Boolean, showOverlay: Boolean) {
        Logger.debug(tag, "pauseMedia ${holder.describe()}")
        try {
            val player = videoView.player
            if (player != null && !player.isPlaying) {
                if (isPlayOverlayVisible()) {
                    markRemotePlaybackStarted()
                }
                return
            }

            if (userInitiated) {
                if (showOverlay) {
                    showPlayOverlay()
                }
                markCachedPlaybackStarted()
            } else {
                markRemotePlaybackStarted()
            }
            videoView.player?.playWhenReady = false
            videoView.player?.pause()
            videoControllerHelper?.refreshAfterSeek()
        } catch (e: Exception) {
            val msg = e.message ?: ""
            FeedAnalytics.logVideoError(this.holder.videoItem, 0, msg, e.toString())
            Logger.error(tag, "pauseMedia : $msg -- $e")
        }
    }

    /**
     * Cancels any pending spinner and fully drops the player and current source. The next
     * prepareMedia then builds a new player through switchSurface. The overlay is hidden without
     * animation.
     */
    override fun clearImage() {
        super.clearImage()

        cancelPendingSpinner()
        videoView.player?.let { player ->
            VideoUtils.clearPlayer(player)
            VideoUtils.releasePlayer(player)
            player.removeListener(videoListener)
            videoView.player = null
        }
        currentMediaSource = null
        playOverlay.visibility = View.GONE
    }

    /**
     * Hides every spinner and the poster image, and cancels any image fade still running, such as
     * onError's fade-in. It marks the media ready and playable, fades the title in over 100 ms if
     * hidden, and then notifies the listener under the lock.
     */
    override fun onMediaReady() {
        Logger.debug(tag, "onMediaReady -- ${holder.describe()}")
        cancelPendingSpinner()
        busySpinner.visibility = View.GONE // Hide spinner immediately when video is ready
        hideNotReadySpinners()
        mediaReady = true
        mediaPlayable = true

        if (titleHolder.visibility != View.VISIBLE) NcdHlUtils.fadeIn(titleHolder, 100L)

        status.visibility = View.GONE
        if (showImage) {
            Logger.debug(tag, "Hiding image for media ready")
            holder.getItemView().imageView.animate().cancel()
            holder.getItemView().imageView.visibility = View.INVISIBLE
            showImage = false
        }

        synchronized<Unit>(this) {
            if (mediaReadyListener != null) mediaReadyListener!!.onMediaReady(this)
        }
    }

    // True while a buffering or error report keeps the spinner pending, until the media is ready
    // (onMediaReady) again; the click-through hint waits for it.
    fun isShortSpinnerDelay() = !mediaPlayable

    // After an unmute tap or a volume key the sound fades back in.
    fun updateAudioState() = unmuteAudio()

    /**
     * Clears every queued post on spinnerHandler, which only ever holds the buffering spinner.
     */
    private fun cancelPendingSpinner() {
        spinnerHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Buffering handler. The spinner is posted with a delay so short stalls never show it: 1000 ms
     * for the first buffering after selection, 250 ms afterwards. onMediaReady and clearImage cancel the
     * pending post.
     */
    override fun onMediaBuffering() {
        Logger.debug(tag, "onMediaBuffering -- ${holder.describe()} -- hasConnection: ${Global.networkAvailable}")
        // This also makes isShortSpinnerDelay true and hasExtraInfo false until the next
        // onMediaReady.
        mediaPlayable = false
        if (isPlayOverlayVisible()) hidePlayOverlay()
        cancelPendingSpinner()
        // Example: right after prepareMedia, bufferingDelayed is true, so the delay is 1000
        // ms. Every later call uses 250 ms because the flag is cleared below.
        val delay = if (bufferingDelayed) spinnerDelayMs else shortSpinnerDelayMs
        spinnerHandler.postDelayed({
            Logger.debug(tag, "Showing spinner")
            busySpinner.visibility = View.VISIBLE
        }, delay)
        bufferingDelayed = false
        if (isDebugEnabled) {
            status.text = "B"
            status.visibility = View.VISIBLE
        }
    }
    
    /**
     * Restarts playback after an error from the saved position. The error flag is cleared first,
     * so a second network callback does not restart again. The source is rebuilt from the current
     * cache state, so a cache that appeared meanwhile is used. The stream counters are not
     * touched. Without a player, only the flags change.
     */
    private fun resolvePlayerError() {
        Logger.debug(tag,"*** resolvePlayerError -- hasVideoError: $hasVideoError")
        hasVideoError = false
        mediaReady = false
        val videoPlayer = videoView.player ?: return

        val exoPlayer = videoPlayer as ExoPlayer
        exoPlayer.stop()
        val mediaSourceInfo = buildMediaSourceInfo()

        Logger.debug(tag, "*** restarting player: ${holder.describe()} -- seekto: $resumePosition -- mediaId: ${mediaSourceInfo.mediaSource.mediaItem.mediaId}")
        // The seek is set before prepare, so loading begins at resumePosition rather than at 0.
        exoPlayer.setMediaSource(mediaSourceInfo.mediaSource)
        exoPlayer.seekTo(resumePosition)
        exoPlayer.prepare()

        currentMediaSource = mediaSourceInfo
    }
    
    // Update type (streamed or cached) and resolution
    fun updateVideoTypeLabel() {
        if (!isDebugEnabled) return
        
        // Example: a cached source with videoSize 1080x1920 shows "(C) 1080x1920", and a streamed
        // one shows "(S) 1080x1920".
        val mediaInfo = currentMediaSource ?: return
        val isCached = if (mediaInfo.isCached) "(C) " else "(S) "
        videoType.text = isCached + videoSize.width.toString() + "x" + videoSize.height
        videoType.visibility = View.VISIBLE
    }

    override fun onNetworkAvailable() {
        if (hasVideoError) {
            // If we had an error, go chase it.
            resolvePlayerError()
        }
    }

    private fun hideNotReadySpinners() {
        // INVISIBLE keeps the spinners' layout space, unlike GONE.
        notReadyTopBusySpinner.visibility = View.INVISIBLE
        notReadyBottomBusySpinner.visibility = View.INVISIBLE
    }

    fun showBottomSpinner() { notReadyBottomBusySpinner.visibility = View.VISIBLE }

    fun showTopSpinner() { notReadyTopBusySpinner.visibility = View.VISIBLE }

    /**
     * Empties both debug labels and hides them.
     */
    private fun resetOverlayViews() {
        videoType.text = ""
        status.text = ""
        videoType.visibility = View.INVISIBLE
        status.visibility = View.INVISIBLE
    }

    companion object {
        /**
         * Shared by every instance, and read when each status letter or type label is set.
         */
        var isDebugEnabled = false
        // The debug menu's "video info" switch: the streamed/cached label, resolution and status letters.
        fun isVideoInfoEnabled() = isDebugEnabled
        fun setVideoInfoEnabled(enabled: Boolean) { isDebugEnabled = enabled }
    }

    /**
     * Cached starts add to Global.cachedStreamCount and streamed starts to Global.remoteStreamCount.
     */
    private fun recordStreamCount(mediaSourceInfo: MediaSourceInfo) {
            // Called once per prepared source: the cached return in prepareMedia, its remote
            // branch, and switchToCachedIfExists.
            if (mediaSourceInfo.isCached) {
            Global.cachedStreamCount += 1
        } else {
            Global.remoteStreamCount += 1
        }
        Logger.debug(tag, "cachedStreamCount ${Global.cachedStreamCount}, remoteStreamCount ${Global.remoteStreamCount}")
    }

    /**
     * pendingCachedResume is set by markRemotePlaybackStarted and cleared by every start that
     * reaches play. pausedByUser is set by a user pause and cleared on a resume or a fresh start.
     */
    private var pendingCachedResume = false
    private var pausedByUser = false

    /**
     * Logs a pause, holds the view timer and records that the user paused.
     */
    private fun markCachedPlaybackStarted() {
        FeedAnalytics.logVideoPause(holder.videoItem, index)
        BatchUpload.INSTANCE.pauseViewTimer()
        pausedByUser = true
    }

    /**
     * Logs a resume, restarts the view timer and clears the user-pause flag.
     */
    private fun markCachedPlaybackStopped() {
        FeedAnalytics.logVideoResume(holder.videoItem, index)
        BatchUpload.INSTANCE.resumeViewTimer()
        pausedByUser = false
    }

    /**
     * Logs a video start, marks the item viewed for the home screen and tells the monitor playback
     * began.
     */
    private fun resumeCachedPlayback() {
        FeedAnalytics.logVideoStart(holder.videoItem, index)
        BatchUpload.INSTANCE.trackVideoStart(holder.videoItem)
        HomeScreenUpdater.instance.markViewed(holder.videoItem.id)
        videoMonitor?.onVideoStarted()
    }

    /**
     * Logs a stop, so the next startMedia after a user pause logs a fresh start instead of a
     * resume.
     */
    private fun markRemotePlaybackStarted() {
        FeedAnalytics.logVideoStop(holder.videoItem, index)
        BatchUpload.INSTANCE.trackVideoStop(holder.videoItem)
        pendingCachedResume = true
    }

    /**
     * On a loop, swaps the player to the cache when one is usable. It stays put when the new
     * source has the same mediaId and is no upgrade. Example: current streamed, new cached, same
     * id gives !true || false = false, so it switches. Both cached returns early. The volume is
     * read before stop and restored after the re-prepare.
     */
    private fun switchToCachedIfExists() {
        videoView.player ?: return

        val url = holder.videoItem.url !!
        val cached = VideoCacheManager.isVideoDownloaded(url)
        val partlyCached = cached || VideoCacheManager.isVideoPartiallyCached(url)
        val isWifiOnly = isWifiOnlyDownload()
        val shouldUseCached = cached || (!isWifiOnly && partlyCached)

        if (!shouldUseCached) return

        val newMediaSourceInfo = buildMediaSourceInfo()
        val currentInfo = currentMediaSource

        currentInfo?.let { info ->
            if (newMediaSourceInfo.mediaSource.mediaItem.mediaId == info.mediaSource.mediaItem.mediaId && (!newMediaSourceInfo.isCached || info.isCached) ) {
                return
            }
        }
        val videoPlayer = videoView.player!! as ExoPlayer
        val volume = videoPlayer.volume
        videoPlayer.stop()
        Logger.debug(tag, "*** onLoopUseCachedIfExist switch to cached video: ${holder.describe()}")
        VideoUtils.prepareVideoMediaSource(videoPlayer, newMediaSourceInfo.mediaSource)
        currentMediaSource = newMediaSourceInfo
        VideoUtils.setVolume(videoPlayer, volume)
        recordStreamCount(newMediaSourceInfo)
    }

    /**
     * playWhenReady is set after the possible switch, so playback continues on the freshly
     * prepared source. A BasePage event carrying the URL is then posted.
     */
    fun onVideoLooping() {
        Logger.debug(tag, "onVideoLooping")
        switchToCachedIfExists()
        videoView.player?.playWhenReady = true
        EventBus.getDefault().post(BasePage( holder.videoItem.url !!))
    }
}
