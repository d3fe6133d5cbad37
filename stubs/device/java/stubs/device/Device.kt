package stubs.device

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.runner.lifecycle.ApplicationLifecycleCallback
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.provider.FirebaseInitProvider
import com.samsung.android.interactivelockscreen.downloadservice.OfflineVideoDownloadService
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.android.controller.ServiceController
import stubs.backend.BackendServer
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Host glue for runs and tests under Robolectric (a stand-in for the phone, not app code): starts
 * the backend stand-in, makes this JVM trust its certificate, stores the app's server settings
 * (authority_server, config_server) in the app's preferences before it starts, gives the phone fake
 * H.264/AAC decoders and the account app, then creates the application. Callers run with
 * @LazyApplication(LazyLoad.ON), so that the application starts only here. Before the app's onCreate
 * it does what a phone does there (permissions, Firebase's init provider and measurement service, a
 * browser, storage, a Wi-Fi network); while a test waits (runUntil) it runs the started download
 * service and tells network callbacks of the network, as Android would.
 */
object Device {
    val backend: BackendServer by lazy {
        // The server writes its certificate to this trust store as it starts, before any TLS
        // set-up in this JVM reads the store.
        val trustStore = File(System.getProperty("java.io.tmpdir"), "backend-trust-${ProcessHandle.current().pid()}.jks")
        trustStore.deleteOnExit()
        System.setProperty("backend.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        // The app builds the feed's URL with Uri.Builder.authority(), which would encode a ":port",
        // so the stand-in takes the https port itself, on 127.0.0.1.
        BackendServer.start(Integer.getInteger("backend.port", 443))
    }

    /** [beforeStart] runs after the phone's own part, just before LockApplication.onCreate (e.g. to store a saved session). */
    fun boot(beforeStart: (Application) -> Unit = {}): Application {
        check(backend.port == 443) { "the backend stand-in needs port 443" }
        val prefs = File(RuntimeEnvironment.getTempDirectory()
            .createIfNotExists("com.samsung.android.interactivelockscreen-dataDir").toFile(), "shared_prefs")
        prefs.mkdirs()
        File(prefs, "MySharedPref.xml").writeText(
            "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" +
                "    <string name=\"authority_server\">127.0.0.1</string>\n" +
                "    <string name=\"config_server\">https://127.0.0.1</string>\n</map>\n")
        MediaCodecUtil.clearDecoderInfoCache()
        addFakeDecoder("fake.video.avc", MimeTypes.VIDEO_H264, true)
        addFakeDecoder("fake.audio.aac", MimeTypes.AUDIO_AAC, false)
        downloadService?.destroy() // an earlier test's service: media3 lets one attach at a time
        downloadService = null
        servicesSeen.clear()
        callbacksSeen.clear()
        // The monitor holds its callbacks weakly: this one stays referenced until the application is created.
        val beforeOnCreate = ApplicationLifecycleCallback { app, stage ->
            if (stage == ApplicationStage.PRE_ON_CREATE) {
                beforeAppCreate(app)
                beforeStart(app)
            }
        }
        ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback(beforeOnCreate)
        val app = RuntimeEnvironment.getApplication()
        ApplicationLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(beforeOnCreate)
        AccountApp.install(app)
        return app
    }

    /**
     * A login at the backend stand-in made by an earlier run of the app (for a saved session): the
     * access token, the refresh token and the user uuid, with the given lifetimes in seconds.
     */
    fun earlierLogin(saToken: String, accessSeconds: Long, refreshSeconds: Long): List<String> {
        backend.setTokenLifetimes(accessSeconds, refreshSeconds)
        val body = "{\"sa_access_token\":\"$saToken\",\"terms_accepted\":true}".toRequestBody()
        val request = Request.Builder().url("https://127.0.0.1/api/v1/app/me/login").post(body).build()
        val data = OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
        backend.setTokenLifetimes(3600, 30 * 86400)
        return listOf(data.getString("access_token"), data.getString("refresh_token"), data.getString("user_uuid"))
    }

    /** Runs the main looper in small steps until [done] or the wall-clock timeout. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            runStartedServices()
            tellNetworkCallbacks()
            // Looper time moves 10 ms per step, and each step takes at least 2 ms of wall clock,
            // so app time can run up to 5 times faster than on a phone. The default 10 s timeout
            // allows up to 50 s of app time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return true
    }

    /**
     * What a phone does before the app's onCreate: it grants the permissions the manifest asks for (INTERNET,
     * ACCESS_NETWORK_STATE and WAKE_LOCK are granted at install), runs the FirebaseInitProvider the manifest declares
     * (Robolectric runs no manifest provider), binds Firebase's AppMeasurementService for real (Robolectric would hand
     * out a null binder), has a browser with a Custom Tabs service, storage with room, and a Wi-Fi
     * network (Robolectric's network has no capabilities).
     */
    private fun beforeAppCreate(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)
        FirebaseInitProvider().attachInfo(app, ProviderInfo().apply { authority = "${app.packageName}.firebaseinitprovider" })
        val measurement = Intent("com.google.android.gms.measurement.START").setClassName(app, AppMeasurementService::class.java.name)
        val service = Robolectric.buildService(AppMeasurementService::class.java, measurement).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AppMeasurementService::class.java), service.onBind(measurement))
        Browser.install(app)
        ShadowStatFs.registerStats("/", 8_000_000, 4_000_000, 4_000_000) // 32 GB, 16 GB of it free
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private val callbacksSeen: MutableSet<ConnectivityManager.NetworkCallback> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * The phone's network: Wi-Fi (unmetered), cellular (metered) or none (null). The network
     * callbacks the app registered hear of the change as Android tells them.
     */
    fun setNetwork(transport: Int?) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Android gives Wi-Fi and cellular separate Network objects. Here the one active network
        // only changes its capabilities, so callbacks see the same network before and after a
        // switch.
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (transport != null) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) // media3's downloads wait for it
            shadowOf(caps).addTransportType(transport)
            if (transport == NetworkCapabilities.TRANSPORT_WIFI) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // Android calls them on its own thread, not on the app's main thread.
        Thread {
            for (callback in shadowOf(cm).networkCallbacks) {
                if (transport == null) callback.onLost(network) else callback.onAvailable(network)
                if (transport != null) callback.onCapabilitiesChanged(network, caps)
            }
        }.apply { start(); join() }
    }

    /**
     * Android tells a newly registered network callback the network's capabilities. (It also calls
     * onAvailable, which NetworkStatusWatcher.start() does itself, so that is left out here.)
     */
    private fun tellNetworkCallbacks() {
        val cm = RuntimeEnvironment.application?.getSystemService(ConnectivityManager::class.java) ?: return
        val network = cm.activeNetwork ?: return
        val caps = cm.getNetworkCapabilities(network) ?: return
        for (callback in shadowOf(cm).networkCallbacks) {
            if (callbacksSeen.add(callback) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                callback.onCapabilitiesChanged(network, caps)
            }
        }
    }

    private var downloadService: ServiceController<OfflineVideoDownloadService>? = null
    private val servicesSeen: MutableSet<Intent> = Collections.newSetFromMap(IdentityHashMap())

    /** Android runs a started service; Robolectric only records the start. Each start of the download service runs here. */
    private fun runStartedServices() {
        val app = RuntimeEnvironment.application ?: return
        for (intent in shadowOf(app).allStartedServices) {
            if (!servicesSeen.add(intent) || intent.component?.className != OfflineVideoDownloadService::class.java.name) continue
            val controller = downloadService ?: Robolectric.buildService(OfflineVideoDownloadService::class.java, intent).create()
            downloadService = controller
            // Android numbers each service's start ids from 1 upward. Here the id is the count of
            // all service starts seen, so it can skip numbers.
            controller.withIntent(intent).startCommand(0, servicesSeen.size)
        }
    }

    // A decoder the phone lists and that "decodes" by passing its input on (video) or taking it (audio).
    private fun addFakeDecoder(name: String, mime: String, isVideo: Boolean) {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
        if (isVideo) {
            caps.setProfileLevels(arrayOf(CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel62
            }))
            caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps.build()).build())
        val bufferSize = if (isVideo) 250_000 else 20_000
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(bufferSize, bufferSize) { input, output ->
            if (isVideo) output.put(input) else input.position(input.limit())
        })
    }
}
