/*
 * Lazily builds and caches one process-wide set of media3 download objects: a database provider, a
 * SimpleCache in a downloads folder, an HTTP data source factory with a default cookie handler, a
 * DownloadManager and the DownloadTracker attached to it. All state is static and is created on
 * first use under the INSTANCE lock. The context from the call that builds an object is the one
 * that object keeps, and later context arguments are ignored. Playback reads downloaded data back
 * through getCacheDataSourceFactory, which shares the same cache instance.
 */
package app.download;

import app.hl.utils.Logger;

import android.content.Context;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DownloadUtil {
    private static final String TAG = "NCD.HL.ExoDownloadUtil";
    public static final DownloadUtil INSTANCE = new DownloadUtil();
    /**
     * Shared by the cache and the DownloadManager so both use the same database.
     */
    private static DatabaseProvider databaseProvider;

    /**
     * SimpleCache allows only one instance per folder, hence this single static instance.
     */
    private static Cache downloadCache;

    private static DownloadManager downloadManager;
    private static DownloadNotificationHelper notificationHelper;
    private static DataSource.Factory cacheDataSourceFactory;
    private static DataSource.Factory httpDataSourceFactory;
    private static DownloadTracker downloadTracker;

    private DownloadUtil() {
    }

    /**
     * With no cache write sink, the resulting source only reads from the cache and fetches misses
     * from upstream without storing them. FLAG_IGNORE_CACHE_ON_ERROR sends later reads upstream
     * after a cache read error.
     */
    private final CacheDataSource.Factory createCacheFactory(DataSource.Factory upstreamFactory, Cache downloadCache) {
        CacheDataSource.Factory factory = new CacheDataSource.Factory();
        factory = factory.setCache(downloadCache).setUpstreamDataSourceFactory(upstreamFactory).setCacheWriteDataSinkFactory(null).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        return factory;
    }

    private final synchronized void initDownloadManager(Context context) {
        if (DownloadUtil.downloadManager == null) {
            DatabaseProvider provider = getDatabaseProvider(context);
            Cache cache = getDownloadCache(context);
            DataSource.Factory upstreamFactory = getHttpDataSourceFactory(context);
            // Five worker threads match the limit of five parallel downloads set on the next line.
            ExecutorService executor = Executors.newFixedThreadPool(5);
            (DownloadUtil.downloadManager = new DownloadManager(context, provider, cache, upstreamFactory, executor)).setMaxParallelDownloads(5);

            // Returns the same cached factory instance the manager received.
            DataSource.Factory trackerFactory = getHttpDataSourceFactory(context);
            DownloadManager manager = DownloadUtil.downloadManager;
            // Created only together with the manager, so the tracker listens to this manager.
            downloadTracker = new DownloadTracker(context, trackerFactory, manager);
        }
    }

    private final synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (DownloadUtil.databaseProvider == null) {
            DownloadUtil.databaseProvider = new StandaloneDatabaseProvider(context);
        }

        return DownloadUtil.databaseProvider;
    }

    private final synchronized Cache getDownloadCache(Context context) {
        if (DownloadUtil.downloadCache == null) {
            // getExternalCacheDir returns null when external storage is unavailable; the app's
            // internal cache dir is used then.
            File cacheDir = context.getExternalCacheDir();
            // Falls back to internal storage so cacheDir is never null here.
            if (cacheDir == null) cacheDir = context.getCacheDir();
            String contentDirectory = cacheDir.getAbsolutePath();
            File downloadContentDirectory = new File(contentDirectory, "downloads");
            Logger.INSTANCE.debug(TAG, "downloadContentDirectory: " + downloadContentDirectory.getAbsolutePath());
            // No eviction: files stay until their download is removed.
            NoOpCacheEvictor evictor = new NoOpCacheEvictor();
            DatabaseProvider provider = getDatabaseProvider(context);

            DownloadUtil.downloadCache = new SimpleCache(downloadContentDirectory, evictor, provider);
        }
        return DownloadUtil.downloadCache;
    }

    public final RenderersFactory getRenderersFactory(Context context) {
        // Extension renderers are off, so only built-in decoders count when DownloadHelper judges
        // which tracks are supported.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context.getApplicationContext()).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        return renderersFactory;
    }

    public void deleteAllDownloads(Context context) {
        Logger.INSTANCE.debug(TAG, "deleteAllDownloads");
        // Builds the manager first if needed, so this also works before any other call.
        this.initDownloadManager(context);
        DownloadManager manager = downloadManager;
        if (manager != null) {
            manager.removeAllDownloads();
        }

    }

    public synchronized DataSource.Factory getCacheDataSourceFactory(Context context) {
        if (DownloadUtil.cacheDataSourceFactory == null) {
            DataSource.Factory httpFactory = this.getHttpDataSourceFactory(context);

            DownloadUtil.cacheDataSourceFactory = this.createCacheFactory(new DefaultDataSource.Factory(context, httpFactory), this.getDownloadCache(context));
        }

        return DownloadUtil.cacheDataSourceFactory;
    }

    public synchronized DownloadManager getDownloadManager(Context context) {
        this.initDownloadManager(context);
        return DownloadUtil.downloadManager;
    }

    public synchronized DownloadNotificationHelper getNotificationHelper(Context context) {
        if (DownloadUtil.notificationHelper == null) {
            // Channel id used for the notifications this helper builds.
            notificationHelper = new DownloadNotificationHelper(context, "download_channel");
        }

        return DownloadUtil.notificationHelper;
    }

    public synchronized DownloadTracker getDownloadTracker(Context context) {
        this.initDownloadManager(context);
        return DownloadUtil.downloadTracker;
    }

    public synchronized DataSource.Factory getHttpDataSourceFactory(Context context) {
        if (DownloadUtil.httpDataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            // Sets the default cookie handler for the whole process, which HttpURLConnection-based
            // sources such as DefaultHttpDataSource consult; only cookies from the server that set
            // them are accepted.
            CookieHandler.setDefault(cookieManager);
            DownloadUtil.httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        }

        return DownloadUtil.httpDataSourceFactory;
    }
}
