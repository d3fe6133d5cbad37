package com.samsung.android.interactivelockscreen

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import app.hl.utils.HomeScreenUpdater
import com.airbnb.lottie.LottieAnimationView
import com.samsung.android.interactivelockscreen.views.CaptionSheet
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import stubs.device.Device

/** Like and unlike, share, the caption sheet and fit/fill on the feed's current item. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, for the caption's ellipsis
@Config(qualifiers = "w360dp-h720dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first sees the stand-in's feed from its start (a long caption first)
class FeedItemActionsTest {
    private lateinit var feed: FeedOnLock

    @After
    fun release() {
        if (this::feed.isInitialized) feed.release()
    }

    // The backend's liked list, once no like or unlike is in flight (one at a time: another one is dropped).
    private fun liked(): List<String> {
        // The runUntil result is ignored: on a timeout the backend list is read anyway, and the
        // caller's own runUntil polls again.
        Device.runUntil { HomeScreenUpdater.getLikeItemUuid() == null && HomeScreenUpdater.getUnlikeItemUuid() == null }
        return Device.backend.getLikedIds(HomeScreenUpdater.getUserUuid())
    }

    /**
     * createdFromResId is the resource the current drawable came from, so icon states compare as
     * resource ids.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun bTheLikeButtonAndADoubleTapLikeATapOnTheButtonUnlikes() {
        feed = FeedOnLock.signedIn().lock()
        val item = feed.current()
        val id = feed.data(0).uuid
        val like = item.findViewById<ImageView>(R.id.like)

        like.performClick()
        assertEquals(R.drawable.heart_1_fill, icon(like))
        assertTrue(Device.runUntil { id in liked() })

        like.performClick()
        assertEquals(R.drawable.heart_1, icon(like))
        assertTrue(Device.runUntil { id !in liked() })

        val animation = feed.activity.get().findViewById<LottieAnimationView>(R.id.feed_like_animation)
        assertEquals(0f, animation.progress)
        // The two taps are 150 ms apart, inside the double-tap timeout, so they count as a double
        // tap and like the item.
        feed.tap(second = true)
        assertTrue(animation.progress > 0f) // the like animation played
        assertEquals(R.drawable.heart_1_fill, icon(like))
        assertTrue(Device.runUntil { id in liked() })
        assertTrue(feed.playing(item)) // a double tap is no single tap: the video plays on
    }

    @Test
    fun aShareMoreAndFitFill() {
        feed = FeedOnLock.signedIn().lock()
        val item = feed.current()
        val data = feed.data(0)

        item.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(feed.activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(data.getShareUrl(), share.getStringExtra(Intent.EXTRA_TEXT))

        // The long caption is cut at two lines; "more" opens the sheet with all of it.
        val more = item.findViewById<TextView>(R.id.more)
        assertTrue(Device.runUntil { more.visibility == View.VISIBLE })
        more.performClick()
        // The sheet is found by its "caption" tag; it and its dialog show later than the click, so
        // both are polled.
        assertTrue(Device.runUntil { (feed.activity.get().supportFragmentManager.findFragmentByTag("caption") as CaptionSheet?)?.dialog?.isShowing == true })
        val sheet = feed.activity.get().supportFragmentManager.findFragmentByTag("caption") as CaptionSheet
        assertEquals(data.ctaText, sheet.dialog!!.findViewById<TextView>(R.id.caption).text.toString())

        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, item.videoView.resizeMode)
        item.findViewById<View>(R.id.fit_fill).performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, item.videoView.resizeMode)
        assertEquals(R.drawable.fullscreen, icon(item.findViewById(R.id.fit_fill)))
        item.findViewById<View>(R.id.fit_fill).performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, item.videoView.resizeMode)
        // The fit/fill toggles must leave the lock-screen activity running.
        assertFalse(feed.activity.get().isFinishing)

        // recreate builds a new activity, so the sheet is looked up again by tag rather than by
        // reusing sheet.
        feed.activity.recreate() // a rotation: the sheet is made again with its caption
        val again = feed.activity.get().supportFragmentManager.findFragmentByTag("caption") as CaptionSheet
        assertTrue(Device.runUntil { again.dialog?.isShowing == true })
        assertEquals(data.ctaText, again.dialog!!.findViewById<TextView>(R.id.caption).text.toString())
    }
}
