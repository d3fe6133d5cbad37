package stubs.device

import android.app.Application
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.backend.BackendServer
import java.io.File
import java.time.Duration

/**
 * Host glue for runs and tests under Robolectric (a stand-in for the phone, not app code): starts
 * the backend stand-in, makes this JVM trust its certificate, stores the app's server settings
 * (authority_server, config_server) in the app's preferences before it starts, gives the phone fake
 * H.264/AAC decoders and the account app, then creates the application. Callers run with
 * @LazyApplication(LazyLoad.ON), so that the application starts only here.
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

    fun boot(): Application {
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
        val app = RuntimeEnvironment.getApplication()
        AccountApp.install(app)
        return app
    }

    /** Runs the main looper in small steps until [done] or the wall-clock timeout. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return true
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
