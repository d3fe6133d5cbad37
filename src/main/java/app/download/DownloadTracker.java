/*
 * Keeps an in-memory map from media URI to the latest Download snapshot and passes each state
 * change on to registered DownloadListener callbacks. The map is seeded from the DownloadManager's
 * index at construction and then updated by a DownloadManager.Listener. Each callback receives the
 * URI string and the request's data decoded as UTF-8. New downloads go through DownloadStarter,
 * which prepares a DownloadHelper, picks tracks and hands the request to
 * OfflineVideoDownloadService. Pause, resume and remove also go through service intents rather
 * than calling the manager directly, and the query methods count or filter the same map, so they
 * reflect the index snapshot plus later manager events.
 */
package app.download;

import app.hl.utils.Logger;
import app.hl.utils.VideoCacheManager;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import com.google.common.base.Preconditions;
import com.samsung.android.interactivelockscreen.LockApplication;
import com.samsung.android.interactivelockscreen.downloadservice.OfflineVideoDownloadService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

/**
 * DownloadTracker class to track downloads and their states.
 * It listens to DownloadManager for state changes and updates internal state.
 * It also notifies listeners of download events.
 */
public final class DownloadTracker {

    /**
     * Callbacks receive the request URI as a string and the request data decoded as UTF-8; for
     * downloads started by requestDownload that data is the title. onDownloadActive differs:
     * notifyDownloading passes the request id as its first argument.
     */
    public interface DownloadListener {
        void onDownloadCompleted(String url, String dataString);

        void onDownloadProgress(String url, String dataString);

        void onDownloadQueued(String url, String dataString);

        void onDownloadActive(String url, String dataString);

        void onDownloadRemoved(String url, String dataString);

        void onDownloadStopped(String url, String dataString);

        void onDownloadFailed(String url, String dataString);

        void onDownloadRestarting(String url, String dataString);
    }

    /**
     * Used to send intents to OfflineVideoDownloadService for add, pause, resume and remove.
     */
    private final Context context;
    /**
     * Read once, at construction, to seed the downloads map.
     */
    private final DownloadIndex downloadIndex;
    /**
     * Upstream factory handed to every DownloadHelper built in requestDownload.
     */
    private final DataSource.Factory dataSourceFactory;
    /**
     * Holds DownloadListener instances; the copy-on-write set lets a callback add or remove
     * listeners while an event is being delivered without a ConcurrentModificationException, and
     * ignores duplicate registrations.
     */
    private final CopyOnWriteArraySet listeners;
    /**
     * Maps request Uri to the latest Download; Uri equality compares string forms, so lookups need
     * the exact URL text used when the download was requested.
     */
    private final HashMap downloads;
    private final String tag = "NCD.HL.DownloadTracker";

    public DownloadTracker(Context context,
                           DataSource.Factory dataSourceFactory,
                           DownloadManager downloadManager) {
        Logger.INSTANCE.debug(tag, "init");

        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.listeners = new CopyOnWriteArraySet();
        this.downloads = new HashMap();


        DownloadIndex downloadIndex = downloadManager.getDownloadIndex();
        this.downloadIndex = downloadIndex;
        // Every later state change and removal reaches the map through this listener.
        downloadManager.addListener(new DownloadChangeListener());
        // Seeds the map with downloads already stored in the index, so they are visible right
        // after construction.
        this.loadDownloads();
    }

    /**
     * Returns null when the URI was never seen or has been removed.
     */
    private Download getDownload(Uri uri) {
        return (Download) downloads.get(uri);
    }

    /**
     * Copies every row of the index into the map, keyed by request URI; an IOException from the
     * index is logged and leaves the map with whatever rows were read before it.
     */
    private void loadDownloads() {
        try {
            DownloadCursor loadedDownloads = this.downloadIndex.getDownloads();
            try {
                while(loadedDownloads.moveToNext()) {
                    Download download = loadedDownloads.getDownload();
                    Map map = this.downloads;
                    Uri uri = download.request.uri;
                    // A later row with the same URI replaces an earlier one.
                    map.put(uri, download);
                }
            } catch (Throwable cause) {
                try {
                    throw cause;
                } catch (Throwable thrown) {
                    // Close the cursor; a failure while closing is attached to the original error
                    CloseableKt.closeFinally(loadedDownloads, cause);
                    throw thrown;
                }
            }

            CloseableKt.closeFinally(loadedDownloads, null);
            // A second cursor just to count rows, closed after the count.
            DownloadCursor countCursor = this.downloadIndex.getDownloads();
            Logger.INSTANCE.debug(this.tag, "loadDownloads: " + countCursor.getCount());
            countCursor.close();
        } catch (IOException e) {
            // Only IOException is caught here; any other Throwable rethrown from the loop leaves
            // the constructor after the cursor is closed.
            Logger.INSTANCE.error(this.tag, "Failed to query downloads " + e);
        }

    }

    /**
     * Keeps the map in step with the DownloadManager and translates each state into at most one
     * DownloadListener callback.
     */
    private  final  class DownloadChangeListener implements DownloadManager.Listener {
        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            // Only drops the entry; listeners learn of removal through the STATE_REMOVING branch
            // of onDownloadChanged, not here.
            DownloadTracker.this.downloads.remove(download.request.uri);

        }

        @Override
        public void onDownloadChanged(DownloadManager downloadManager,
                      Download download,
                      Exception finalException) {
            Download download2 = download;

            // The map is updated before any listener runs, so a listener that queries the tracker
            // already sees the new state.
            Map map = DownloadTracker.this.downloads;
            Uri uri = download2.request.uri;
            map.put(uri, download2);
            String url = download2.request.uri.toString();
            // Decoded from request.data; for downloads started by this class it is the title.
            String dataString = getDataString(download2);
            Logger logger;
            // One listener method is chosen by state; finalException is not passed on to
            // listeners.
            switch(download2.state) {
                case Download.STATE_QUEUED:
                    logger = Logger.INSTANCE;
                    logger.debug(DownloadTracker.this.tag, "onDownloadChanged quequed -- " + dataString);
                    Iterator queuedIterator = DownloadTracker.this.listeners.iterator();

                    while(queuedIterator.hasNext()) {
                        ((DownloadListener)queuedIterator.next()).onDownloadQueued(url, dataString);
                    }
                    break;
                case Download.STATE_STOPPED:
                    logger = Logger.INSTANCE;
                    // Stopped and downloading events log bytes, percent and wall-clock time so
                    // progress between events can be compared.
                    StringBuilder stoppedMessage = (new StringBuilder()).append("*** onDownloadChanged stopped -- ").append(dataString).append(" -- size: ").append(download2.getBytesDownloaded());
                    stoppedMessage.append("bytes/").append(download2.getPercentDownloaded()).append("% -- time: ").append(System.currentTimeMillis());
                    logger.debug(DownloadTracker.this.tag, stoppedMessage.toString());
                    Iterator stoppedIterator = DownloadTracker.this.listeners.iterator();

                    while(stoppedIterator.hasNext()) {
                        DownloadListener stoppedListener = (DownloadListener)stoppedIterator.next();
                        stoppedListener.onDownloadStopped(url, dataString);
                    }
                    break;
                case Download.STATE_DOWNLOADING:
                    logger = Logger.INSTANCE;
                    StringBuilder downloadingMessage = (new StringBuilder()).append("YYY onDownloadChanged downloading -- ").append(dataString).append(" -- size: ").append(download2.getBytesDownloaded());
                    downloadingMessage.append("bytes/").append(download2.getPercentDownloaded()).append("% -- time: ").append(System.currentTimeMillis());
                    logger.debug(DownloadTracker.this.tag, downloadingMessage.toString());
                     Iterator  listeners = DownloadTracker.this.listeners.iterator();

                    while(listeners.hasNext()) {
                        DownloadListener listener = (DownloadListener)listeners.next();
                        // Called for each change the manager reports while the download is in the
                        // downloading state.
                        listener.onDownloadProgress(url, dataString);
                    }
                    break;
                case Download.STATE_COMPLETED:
                    logger = Logger.INSTANCE;
                    StringBuilder completedMessage = (new StringBuilder()).append("onDownloadChanged completed -- ").append(dataString).append(" -- size: ").append(download2.getBytesDownloaded());
                    completedMessage.append("bytes/").append(download2.getPercentDownloaded()).append("%");
                    logger.debug(DownloadTracker.this.tag, completedMessage.toString());
                    Iterator completedIterator = DownloadTracker.this.listeners.iterator();

                    while(completedIterator.hasNext()) {
                        DownloadListener completedListener = (DownloadListener)completedIterator.next();
                        completedListener.onDownloadCompleted(url, dataString);
                    }
                    break;
                case Download.STATE_FAILED:
                    logger = Logger.INSTANCE;
                    logger.debug(DownloadTracker.this.tag, "onDownloadChanged failed -- " + dataString);
                    Iterator failedIterator = DownloadTracker.this.listeners.iterator();

                    while(failedIterator.hasNext()) {
                        DownloadListener failedListener = (DownloadListener)failedIterator.next();
                        failedListener.onDownloadFailed(url, dataString);
                    }
                    break;
                case Download.STATE_REMOVING:
                    logger = Logger.INSTANCE;
                    logger.debug(DownloadTracker.this.tag, "onDownloadChanged removed -- " + dataString);
                    Iterator removedIterator = DownloadTracker.this.listeners.iterator();

                    while(removedIterator.hasNext()) {
                        DownloadListener removedListener = (DownloadListener)removedIterator.next();
                        removedListener.onDownloadRemoved(url, dataString);
                    }
                    break;
                // Any state without its own branch is only logged; listeners hear nothing about
                // it.
                case 6:
                case 8:
                default:
                    logger = Logger.INSTANCE;
                    logger.debug(DownloadTracker.this.tag, "*** onDownloadChanged unknown-state: " + download2.state + " -- " + dataString);
                    break;
                // STATE_RESTARTING has its own label, so it matches here even though the label
                // comes after default.
                case Download.STATE_RESTARTING:
                    logger = Logger.INSTANCE;
                    logger.debug(DownloadTracker.this.tag, "onDownloadChanged restarting -- " + dataString);
                    Iterator restartingIterator = DownloadTracker.this.listeners.iterator();

                    while(restartingIterator.hasNext()) {
                        DownloadListener restartingListener = (DownloadListener)restartingIterator.next();
                        restartingListener.onDownloadRestarting(url, dataString);
                    }
            }

        }

    }

    /**
     * Single-use callback that owns one DownloadHelper from preparation to release; its
     * constructor starts preparation, so creating an instance is enough to begin the flow.
     */
    private  final class DownloadStarter implements DownloadHelper.Callback {

        private final DownloadHelper helper;
        private final MediaItem mediaItem;
        private final boolean forLockscreen;
        private long startTimeMillis;

        public DownloadStarter(DownloadHelper downloadHelper, MediaItem mediaItem, boolean forLockscreen) {
            this.helper = downloadHelper;
            this.mediaItem = mediaItem;
            this.forLockscreen = forLockscreen;
            this.startTimeMillis = System.currentTimeMillis();
            // The fields are assigned before this call because the prepare callbacks read them.
            downloadHelper.prepare(this);
        }

        @Override
        public void onPrepared( DownloadHelper helper, boolean tracksInfoAvailable) {
            // The request is built while the helper is still prepared; release follows either way,
            // since prepareAndStart catches its own exceptions.
            this.prepareAndStart(helper);
            this.release();

        }

        @Override
        public void onPrepareError( DownloadHelper helper,  IOException e) {
            // String.valueOf turns a missing title or URI into the text "null" instead of
            // throwing.
            String title = String.valueOf(this.mediaItem.mediaMetadata.title);
            MediaItem.LocalConfiguration localConfiguration = this.mediaItem.localConfiguration;
            String url = String.valueOf(localConfiguration != null?localConfiguration.uri:null);
            Logger logger = Logger.INSTANCE;
            logger.error(DownloadTracker.this.tag, "onPrepareError videoUrl: " + title + " -- " + url);

            try {
                String message ;
                // Only the log text differs by cause; listeners get onDownloadFailed either way,
                // with the title as the data argument.
                if (e instanceof DownloadHelper.LiveContentUnsupportedException) {
                    message  = "Downloading live content unsupported";
                } else {
                    message  = "Failed to start download";
                }

                logger.warn(DownloadTracker.this.tag, message + ": " + e);
                Iterator  iterator = DownloadTracker.this.listeners.iterator();

                while(iterator.hasNext()) {
                    DownloadListener listener = (DownloadListener)iterator.next();
                    listener.onDownloadFailed(url, title);
                }
            } catch (Exception failure) {
                Logger.INSTANCE.warn(DownloadTracker.this.tag, "onPrepareError: " + failure);
            }

            this.release();
        }

        /**
         * Picks a track-selection policy, applies it, builds the request and sends it to the
         * service; any exception is logged and the download is not started, with no listener
         * callback.
         */
        private void prepareAndStart( DownloadHelper downloadHelper) {
            try {
                    // Built from the application context rather than from this tracker's context.
                    TrackSelectionParameters.Builder selectBuilder = new TrackSelectionParameters.Builder(LockApplication.Companion.getAppContext());
                    if (this.forLockscreen) {
                        Logger.INSTANCE.debug(DownloadTracker.this.tag, "Video is for lockscreen, using highest variant");
                        // Lockscreen videos take the highest bitrate the device supports.
                        selectBuilder.setForceHighestSupportedBitrate(true);
                    } else {
                        Logger.INSTANCE.debug(DownloadTracker.this.tag, "Video is not for lockscreen, limiting to 720p");
                        // Other videos are capped at 720 pixels wide and 1280 high, so a 720x1280
                        // variant fits while a 1080x1920 one is over the limit.
                        selectBuilder.setMaxVideoSize(720, 1280);
                    }

                    TrackSelectionParameters selectBuilderParam = selectBuilder.build();
                    // Replaces the selections for period index 0 only; the request built next
                    // carries the tracks chosen there.
                    this.helper.replaceTrackSelections(0, selectBuilderParam);
                    DownloadRequest request = this.buildDownloadRequest();
                    Logger logger = Logger.INSTANCE;
                    logger.debug(DownloadTracker.this.tag, "onDownloadPrepared -- " + this.mediaItem.mediaMetadata.title + " -- " + request.id);
                    this.startService(request);
            } catch (Exception failure) {
                failure.printStackTrace();
                String dataString = String.valueOf(this.mediaItem.mediaMetadata.title);
                Logger logger = Logger.INSTANCE;
                String logTag = DownloadTracker.this.tag;
                StringBuilder message = (new StringBuilder()).append("onDownloadPrepared failed: ").append(dataString).append(" -- ");
                MediaItem.LocalConfiguration localConfiguration = this.mediaItem.localConfiguration;
                logger.debug(logTag, message.append(localConfiguration != null?localConfiguration.uri:null).toString());
            }

        }

        private void startService( DownloadRequest request) {
            // Passing false means the service is not started in the foreground; the
            // DownloadManager behind the service does the actual download.
            DownloadService.sendAddDownload(context, OfflineVideoDownloadService.class, request, false);
        }

        private DownloadRequest buildDownloadRequest() {
            // The request data is the UTF-8 title, which getDataString later decodes; a null title
            // becomes the string "null". The key set id is cleared so that no stored DRM keys are
            // attached to the request.
            return this.helper.getDownloadRequest(Util.getUtf8Bytes(Preconditions.checkNotNull(String.valueOf(this.mediaItem.mediaMetadata.title)))).copyWithKeySetId(null);
        }

        public void release() {
            this.helper.release();
        }
    }

    /**
     * Rejects null with a NullPointerException; adding the same listener twice has no effect.
     */
    public void addListener(DownloadListener listener) {
        this.listeners.add(Preconditions.checkNotNull(listener));
    }

    /**
     * Returns null both for unknown URLs and when parsing or lookup throws, so callers can't tell
     * a bad URL from a missing download.
     */
    public Download getDownloadByUrl(String videoUrl) {
        try {
            Uri url = Uri.parse(videoUrl);
            return this.getDownload(url);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the live key view of the map, not a copy, so it changes as events arrive.
     */
    public Set getDownloadUrls() {
        return this.downloads.keySet();
    }

    /**
     * Failed downloads are treated like missing ones and yield null, as do unknown URIs.
     */
    public DownloadRequest getRequest(Uri uri) {
        Download download = this.getDownload(uri);
        return download != null && download.state != Download.STATE_FAILED?download.request:null;
    }

    /**
     * Only a download currently in STATE_DOWNLOADING is paused; queued, stopped and other states
     * are logged and left alone.
     */
    public void pauseDownload(String videoUrl) {
        Download download = this.getDownloadByUrl(videoUrl);
        if (download == null) {
            Logger.INSTANCE.debug(this.tag, "pauseDownload -- download not found: " + videoUrl);
        } else {
            if (download.state != Download.STATE_DOWNLOADING) {
                Logger.INSTANCE.debug(this.tag, "pauseDownload -- download is not in downloading state: " + videoUrl);
            } else {
                Logger.INSTANCE.debug(this.tag, "pauseDownload -- " + this.getDataString(download) + " -- " + download.request.id);

                try {

                    // Any stop reason other than STOP_REASON_NONE makes the DownloadManager stop
                    // the download; resumeDownload clears it again.
                    DownloadService.sendSetStopReason(context,
                            OfflineVideoDownloadService.class, download.request.id,
                            1, false);
                } catch (Exception e) {
                    Logger.INSTANCE.error(this.tag, "pauseDownload: " + e.getMessage() + " -- " + this.getDataString(download) + " -- " + download.request.id);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works in any state. The manager moves the download to STATE_REMOVING, which reaches
     * listeners as onDownloadRemoved, and then it is dropped from the map.
     */
    public void removeDownload(String url) {
        Download download = this.getDownloadByUrl(url);
        if (download == null) {
            Logger.INSTANCE.debug(this.tag, "removeDownload -- not found: " + url);
        } else {
            try {
                DownloadService.sendRemoveDownload(this.context, OfflineVideoDownloadService.class, download.request.id, false);
            } catch (Exception e) {
                Logger.INSTANCE.error(this.tag, "removeDownload: " + e.getMessage() + " -- " + this.getDataString(download) + " -- " + url);
                e.printStackTrace();
            }

        }
    }

    public void removeListener(DownloadListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * The URL serves as both URI and media id, and the title goes into the metadata so it can
     * become the request data; the actual start happens later in DownloadStarter's callbacks.
     */
    public void requestDownload(String videoUrl, String title, boolean forLockScreenVideo) {
        Logger.INSTANCE.debug(this.tag, "requestDownload: " + title + " -- " + videoUrl);

        MediaItem mediaItem = (new MediaItem.Builder()).setUri(videoUrl).setMediaId(videoUrl).setMediaMetadata((new MediaMetadata.Builder()).setTitle(title).build()).build();

        // The helper uses these renderers to judge which tracks this device can play.
        RenderersFactory renderersFactory = DownloadUtil.INSTANCE.getRenderersFactory(this.context);
        DownloadHelper downloadHelper = DownloadHelper.forMediaItem(this.context,
                mediaItem, renderersFactory, this.dataSourceFactory);
        // The instance is not stored; its constructor starts preparation.
        new DownloadStarter(downloadHelper, mediaItem, forLockScreenVideo);
    }

    /**
     * Only a STATE_STOPPED download is resumed, and the returned object is the snapshot from
     * before resuming, so it still shows STATE_STOPPED. Returns null when the download is not
     * found, is not stopped, or the intent fails.
     */
    public Download resumeDownload(String videoUrl) {
        Download download = this.getDownloadByUrl(videoUrl);
        if (download == null) {
            Logger.INSTANCE.debug(this.tag, "resumeDownload -- download not found: " + videoUrl);
            return null;
        } else {
            if (download.state == Download.STATE_STOPPED) {
                Logger.INSTANCE.debug(this.tag, "YYY resumeDownload: " + download.getPercentDownloaded() + "%/" + download.getBytesDownloaded() + "bytes -- " + this.getDataString(download) + " -- time: " + System.currentTimeMillis());

                try {
                    DownloadService.sendSetStopReason(this.context, OfflineVideoDownloadService.class, download.request.id, Download.STOP_REASON_NONE, false);
                } catch (Exception e) {
                    Logger.INSTANCE.error(tag, "resumeDownload: " + e.getMessage() + " -- " + getDataString(download) + " -- " + download.request.id);
                    e.printStackTrace();
                    download = null;
                }
                return download;
            }
            return null;
        }
    }

    public  int getDownloadingCount() {
        return this.countDownloads(Download.STATE_DOWNLOADING);
    }

    public  int getQueuedCount() {
        return this.countDownloads(Download.STATE_QUEUED);
    }

    public  int getStoppedCount() {
        return this.countDownloads(Download.STATE_STOPPED);
    }

    public  int getCompletedCount() {
        return this.countDownloads(Download.STATE_COMPLETED);
    }

    /**
     * Builds a new list on each call by scanning every entry; the order follows the HashMap and is
     * unspecified.
     */
    public  List<Download> getDownloadsByState(int state) {
        List downloadsList = new ArrayList();
        Set keySet = this.downloads.keySet();
        Iterator  iterator = keySet.iterator();

        while(iterator.hasNext()) {
            Uri key = (Uri)iterator.next();
            Download download = (Download) this.downloads.get(key);
            if (download != null && download.state == state) {
                downloadsList.add(download);
            }
        }

        return downloadsList;
    }

    /**
     * Linear scan of the map; with two downloading entries and one queued entry,
     * countDownloads(STATE_DOWNLOADING) returns 2.
     */
    public int countDownloads(int state) {
        int count = 0;
        Set keySet = this.downloads.keySet();
        Iterator  iterator = keySet.iterator();

        while(iterator.hasNext()) {
            Uri key = (Uri)iterator.next();
            Download download = (Download)this.downloads.get(key);
            if (download != null && download.state == state) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Expects request.data to be non-null; for requests built here it holds the UTF-8 title, so a
     * title "Clip" comes back as "Clip".
     */
    public  String getDataString(Download download) {
        return new String(download.request.data, Charsets.UTF_8);
    }

    /**
     * Calls onDownloadActive for each download that is in STATE_DOWNLOADING and for which
     * VideoCacheManager.hasEnoughCache returns true; other entries are skipped without a callback.
     */
    public void notifyDownloading() {
        Set urls = this.downloads.keySet();
        Iterator  urlIterator = urls.iterator();

        while (true) {
            Uri key;
            Download value;
            do {
                while (true) {
                    do {
                        do {
                            if (!urlIterator.hasNext()) {
                                return;
                            }

                            key = (Uri)urlIterator.next();
                            value = (Download)this.downloads.get(key);
                        } while (value == null);
                    } while (value.state != Download.STATE_DOWNLOADING);

                    // The nested loops only skip entries; reaching the notification needs a
                    // non-null value, the downloading state and enough cache.
                    if (VideoCacheManager.INSTANCE.hasEnoughCache(value)) {
                        break;
                    }
                }
            } while (value.state != Download.STATE_DOWNLOADING);

            // Unlike the other callbacks, this one passes the request id rather than the URI
            // string.
            String videoUrl = value.request.id;
            String dataString = this.getDataString(value);
            Iterator  iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                DownloadListener listener = (DownloadListener)iterator.next();
                listener.onDownloadActive(videoUrl, dataString);
            }
        }
    }
}
