/*
 * A media3 Player listener tied to one video item that passes playback events on to the item's
 * views and to analytics. Each error is logged, sent to analytics at most once per listener, and
 * forwarded to the ItemView. Buffering and ready states are forwarded to the ItemView. Size
 * changes with a nonzero width and height store the new size and relayout the video. A repeat
 * transition counts as a loop for the view, for analytics and for batch upload.
 */
package com.samsung.android.interactivelockscreen;

import app.feed.ItemData;

import app.hl.utils.BatchUpload;
import app.hl.utils.FeedAnalytics;
import app.hl.utils.Logger;

import androidx.media3.common.VideoSize;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.samsung.android.interactivelockscreen.views.BaseVideoItemView;
import com.samsung.android.interactivelockscreen.views.ItemView;

import kotlin.jvm.internal.Intrinsics;

public final class VideoListener
    implements Player.Listener
{

    private final ItemAdapter.ViewHolder holder;

    private final BaseVideoItemView videoItemView;

    private final String tag;
    /**
     * Set after the first analytics report and never cleared, so later errors on this listener are
     * only logged and forwarded to the view.
     */
    private boolean errorReported;


    public VideoListener(BaseVideoItemView baseVideoItemView, ItemAdapter.ViewHolder holder) {
        Intrinsics.checkNotNullParameter(baseVideoItemView, "baseVideoItemView");
        Intrinsics.checkNotNullParameter(holder, "holder");
        this.videoItemView = baseVideoItemView;
        this.holder = holder;
        this.tag = "NCD.HL.VideoListener";
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        Logger logger = Logger.INSTANCE;
        logger.error(this.tag, "Video error " + error.errorCode + " - " + error.getErrorCodeName() + " - " + error.getMessage());
        if (!this.errorReported) {
            FeedAnalytics feedAnalytics = FeedAnalytics.INSTANCE;
            ItemData itemData = this.holder.getItemData();
            int errorCode = error.errorCode;
            String errorCodeName = error.getErrorCodeName();
            Intrinsics.checkNotNullExpressionValue(errorCodeName, "error.errorCodeName");
            String message = error.getMessage();
            // A null message is sent as "No message", so the report always carries text.
            if (message == null) {
                message = "No message";
            }
            feedAnalytics.logVideoError(itemData, errorCode, errorCodeName, message);
            this.errorReported = true;
        }
        ItemView view = this.holder.getItemView();
        String errorCodeName2 = error.getErrorCodeName();
        Intrinsics.checkNotNullExpressionValue(errorCodeName2, "error.errorCodeName");
        // Reached on every error, whether or not analytics was told.
        view.onError(errorCodeName2);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Intrinsics.checkNotNullParameter(videoSize, "videoSize");
        Player.Listener.super.onVideoSizeChanged(videoSize);
        // A size with zero width or zero height is ignored, so no layout is computed from an empty
        // size.
        if (videoSize.width == 0 || videoSize.height == 0) {
            return;
        }
        this.videoItemView.setVideoSize(videoSize);
        this.videoItemView.updateVideoLayout();
        Logger.INSTANCE.info(this.tag, "videoSize: (" + videoSize.width + "x" + videoSize.height + ") -- " + this.holder.getItemCtaText());
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Player.Listener.super.onPlaybackStateChanged(state);
        Logger logger = Logger.INSTANCE;
        String info = "video " + this.holder.getItemView().getIndex() + " - " + this.holder.getItemCtaText();

        // IDLE and ENDED are only logged. BUFFERING and READY also call onMediaBuffering and
        // onMediaReady on the ItemView.
        if (state == Player.STATE_IDLE) {
            logger.info(this.tag, info + " IDLE");
        } else if (state == Player.STATE_BUFFERING) {
            logger.info(this.tag, info + " BUFFERING");
            this.holder.getItemView().onMediaBuffering();
        } else if (state == Player.STATE_READY) {
            logger.info(this.tag, info + " READY");
            this.holder.getItemView().onMediaReady();
        } else if (state == Player.STATE_ENDED) {
            logger.info(this.tag, "VideoItemExoPlayerListener::onPlayerStateChanged -- STATE_ENDED");
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem item, int reason) {
        Player.Listener.super.onMediaItemTransition(item, reason);
        // Only REPEAT counts as a loop. Automatic, seek and playlist-change transitions are
        // ignored here.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
            videoItemView.onVideoLooping();
            FeedAnalytics.INSTANCE.logVideoTransition();
            BatchUpload.INSTANCE.onVideoTransition();
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }
}
