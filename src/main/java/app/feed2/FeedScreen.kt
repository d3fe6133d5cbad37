package app.feed2

import android.view.animation.Animation
import android.view.animation.Transformation
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.feed.TickEvent
import org.greenrobot.eventbus.EventBus
import com.google.gson.reflect.TypeToken
import java.util.TimerTask

class FeedScreen {
    // Consumes every fling so the list never fling-scrolls.
    class CanSwapFilter : RecyclerView.OnFlingListener() {
        override fun onFling(velocityX: Int, velocityY: Int): Boolean {
            return true
        }
    }

    // Captures the generic type ArrayList<String>.
    class StringListType : TypeToken<ArrayList<String>>()

    /**
     * Same captured type as StringListType.
     */
    class StringListTypeAlt : TypeToken<ArrayList<String>>()

    /**
     * Each run posts a TickEvent on the event bus, for a Timer to schedule.
     */
    class PostEventTask : TimerTask() {
        override fun run() {
            EventBus.getDefault().post(TickEvent())
        }
    }

    class MarginAnimation(private val view: RecyclerView, private val feed: FeedScreen) : Animation() {
        override fun applyTransformation(interpolationTime: Float, t: Transformation) {
            val params = view.layoutParams as ConstraintLayout.LayoutParams
            // Each margin shrinks linearly from its start value to 0 as interpolationTime goes 0
            // to 1, e.g. topOffset 200 at 0.25 gives 150; max(0, …) keeps negative start values at
            // 0.
            val topMargin = (feed.topOffset - feed.topOffset * interpolationTime).toInt()
            params.topMargin = Math.max(0, topMargin)
            val bottomMargin = (feed.itemCount - feed.itemCount * interpolationTime).toInt()
            params.bottomMargin = Math.max(0, bottomMargin)
            val marginStart = (feed.lastVisiblePos - feed.lastVisiblePos * interpolationTime).toInt()
            params.setMarginStart(Math.max(0, marginStart))
            val marginEnd = (feed.scrollOffset - feed.scrollOffset * interpolationTime).toInt()
            params.setMarginEnd(Math.max(0, marginEnd))
            view.layoutParams = params
        }
    }
}
