package com.samsung.android.interactivelockscreen.views

import org.greenrobot.eventbus.EventBus
import interpolator.EaseInterpolator
import app.feed.FeedRequestSettings
import app.feed.ItemData
import app.feed.LikeEvent
import app.feed.PublisherSelectedEvent
import feed.MoreCaptionEvent
import app.feed.ToggleFitFillEvent
import app.feed.UnlikeEvent
import app.hl.utils.AppLaunchHelper
import app.hl.utils.BatchUpload
import app.hl.utils.VideoUtils
import app.hl.utils.FeedAnalytics
import app.hl.utils.ImageCache
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import com.bumptech.glide.Glide
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.ItemAdapter
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.R
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline

/**
 * Base view for a single item in the lock screen highlights feed.
 *
 * Shows the item's image and an information overlay (title, publisher icon,
 * action buttons), handles the like, share and fit/fill actions, and shows
 * the "more" text when the title is ellipsized.
 */
open class ItemView : ConstraintLayout, EllipsisTextView.EllipsisListener {

    private val logTag = "NCD.HL.ItemView"
    var owner: String = ""
    private lateinit var infoContainer: View
    lateinit var imageView: ImageView
    private lateinit var titleView: EllipsisTextView
    private lateinit var likeButton: ImageView
    private lateinit var shareButton: ImageView
    private lateinit var fitFillButton: ImageView
    lateinit var titleHolder: View
    private lateinit var publisherIconContainer: View
    private lateinit var lowerGradient: View
    private lateinit var captionArea: View
    lateinit var layoutGuideline: Guideline
    lateinit var videoTopGuideline: Guideline
    lateinit var videoBottomGuideline: Guideline
    private lateinit var moreText: TextView
    lateinit var holder: ItemAdapter.ViewHolder
    var index: Int = -1
    var doneFindViewReferences: Boolean = false

    private val handler = Handler(Looper.getMainLooper())

    fun likeVideo(method: String) {

        AppLaunchHelper.onButtonClick(context)
        shrinkView(likeButton)

        // Only like if not already liked
        if (!holder.itemData.likeStatus) {

            // The local flag and icon change before the request is sent, so the UI does not wait
            // on the network, and nothing here reverts them if the request fails.
            holder.itemData.likeStatus = true
            updateLikeButton(true)

            val videoId = holder.itemData.uuid

            HomeScreenUpdater.instance.requestLike(videoId)
            EventBus.getDefault().post(LikeEvent(videoId = videoId))

            // Passes the index of the holder's item view, which may differ from this view's own
            // index field when the method is called on another view.
            FeedAnalytics.logLike(holder.itemData, holder.getItemView().index, method)
            BatchUpload.INSTANCE.trackLike(holder.itemData)

        }

    }

    /**
     * Animates view with shrink effect (scale down).
     * Used as visual feedback for user interactions (like, share, fit/fill).
     *
     * @param view - View to animate
     */
    private fun shrinkView(view: View) {

        // Apply scaling with an elastic bounce effect
        val viewPropertyAnimator = view.animate()
        viewPropertyAnimator.setInterpolator(AccelerateInterpolator())
        viewPropertyAnimator.setDuration(150)
        viewPropertyAnimator.scaleX(0.8f)
        viewPropertyAnimator.scaleY(0.8f)
        // Resets the delay explicitly, since the animator object belongs to the view and may still
        // carry a delay set by another animation on the same view.
        viewPropertyAnimator.setStartDelay(0)
        // Chains the three stages on a single animator: 150 ms down to 0.8, then 150 ms up to
        // 1.05, then 150 ms back to 1.0, about 450 ms in all. Each stage sets its own end action,
        // so a new shrink on the same view replaces the pending chain.
        viewPropertyAnimator.withEndAction { growView(viewPropertyAnimator) }
        viewPropertyAnimator.start()

    }

    /**
     * Animates view with grow effect (scale up with bounce).
     * Second stage of shrink/grow animation sequence.
     *
     * @param viewPropertyAnimator - Animator (reused from shrink)
     */
    private fun growView(viewPropertyAnimator: ViewPropertyAnimator) {

        viewPropertyAnimator.scaleX(1.05f)
        viewPropertyAnimator.scaleY(1.05f)
        viewPropertyAnimator.setDuration(150)
        viewPropertyAnimator.withEndAction(Runnable { settleView(viewPropertyAnimator) })
        viewPropertyAnimator.start()

    }

    /**
     * Animates view back to final scale (settle to 1.0).
     * Final stage of shrink/grow animation sequence.
     *
     * @param viewPropertyAnimator - Animator (reused from shrink)
     */
    private fun settleView(viewPropertyAnimator: ViewPropertyAnimator) {

        viewPropertyAnimator.scaleX(1f)
        viewPropertyAnimator.scaleY(1f)
        viewPropertyAnimator.setDuration(150)
        viewPropertyAnimator.start()

    }

    private fun ItemView.setMoreTextVisible(itemView: ItemView, visible: Boolean) {
        itemView.moreText.visibility =
            if (visible) View.VISIBLE else View.GONE

    }

    override fun onEllipsisChanged(
        isEllipsized: Boolean
    ) {

        val title = titleView.text.toString()
        Logger.d(logTag, "${holder.layoutPosition} - ${title.take(40)} - Ellipsized: $isEllipsized")

        // Drops any pending "more" visibility update before posting a new one, so a burst of
        // ellipsis changes ends with the latest state only. The null token clears every callback
        // and message on this handler, not just the ones posted here.
        handler.removeCallbacksAndMessages(null)

        val itemView = this

        // Posted to the main looper instead of applied inline, because this callback can arrive
        // during the title's layout pass; changing visibility there would ask for another layout
        // in the middle of the current one.
        handler.post {
            setMoreTextVisible(itemView, isEllipsized)
        }

    }


    /**
     * Resolves image URL to use (prefers cached file).
     *
     * @param item - ItemData containing image URL and UUID
     * @return String - File path if cached, image URL otherwise
     */
    private fun resolveImage(item: ItemData): String? {

        // Use cached image file if present
        if (ImageCache.isCached(item.uuid)) {
            val file = ImageCache.getImageFile(item.uuid)
            // Checks the file as well as the cache index, because an entry can outlive its file;
            // in that case the remote URL is used instead.
            if (file.exists()) {
                return file.absolutePath
            }
        }

        // Fallback to image URL
        return item.imageUrl

    }

    /**
     * Calculates the margin for the title view based on layout mode and settings.
     *
     * @return Int - Margin in pixels
     */
    private fun getTitleMargin(): Int {

        var margin: Int =
            context.getResources().getDimension(R.dimen.default_layout_margin).toInt()

        // Compact mode on a tall screen replaces the default margin with the tall variant instead
        // of adding to it.
        if (Global.lastLayoutMode == Global.LayoutMode.COMPACT) {
            if (VideoUtils.isTallScreen()) {
                margin =
                    context.getResources().getDimension(R.dimen.default_layout_margin_tall).toInt()
            }
        } else {
            // Outside compact mode in fit mode, the margin grows by the side margin of the 16:9
            // frame (Global.letterboxWidth, 0 on screens narrower than 16:9), keeping the title over the video.
            if (Global.fitMode) {
                margin += Global.letterboxWidth
            }
        }

        return margin
    }

    /**
     * Updates image layout (margins and scale type) and loads the item image.
     */
    private fun updateImageLayout() {

        if (Global.videoEnabled && Global.fitMode) {

            // The image keeps top and bottom margins only for the compact, tall-screen,
            // video-in-fit-mode case. Every other branch clears the margins so the image fills the
            // view.
            if (Global.lastLayoutMode == Global.LayoutMode.COMPACT && VideoUtils.isTallScreen()) {

                // Vertical gap for compact layout: the video's top offset on tall screens
                val gap: Float = Global.videoTopOffset.toFloat()

                // The bottom margin is what remains of the window height after the gap, less the
                // window width times 1.7778. A negative result becomes a negative margin after
                // toInt().
                val bottom: Double =
                    ((Global.windowHeight -
                            gap) - Global.windowWidth * 1.7778)

                val imageParams = imageView.layoutParams as ConstraintLayout.LayoutParams
                imageParams.setMargins(
                    0, gap.toInt(), 0, bottom.toInt()
                )

                // Reassigning the params is what makes the view request a new layout; changing the
                // margins in place does not.
                imageView.layoutParams = imageParams

            } else {

                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                val imageParams = imageView.layoutParams as ConstraintLayout.LayoutParams
                imageParams.setMargins(
                    0, 0, 0, 0
                )

                imageView.layoutParams = imageParams

            }

        } else {

            val imageParams = imageView.layoutParams as ConstraintLayout.LayoutParams
            imageParams.setMargins(0, 0, 0, 0)
            imageView.layoutParams = imageParams

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)

        }

        // The image is loaded on every layout update, using the cached file path when present.
        val image = resolveImage(holder.itemData)

        Glide.with(context).load(image).into(imageView)

    }

    /**
     * Hides the information container (set to invisible).
     */
    fun hideInfoContainer() {
        infoContainer.setVisibility(View.INVISIBLE)
    }

    /**
     * Updates the like button icon for the given liked state.
     *
     * @param liked - True if the item is liked
     */
    private fun updateLikeButton(liked: Boolean) {

        if (liked) {
            likeButton.setBackgroundResource(R.drawable.circle_button_bg_selected)
            likeButton.setImageResource(R.drawable.heart_1_fill)
        } else {
            likeButton.setBackgroundResource(R.drawable.circle_button_bg_selected)
            likeButton.setImageResource(R.drawable.heart_1)
        }

    }

    private fun onFitFillClicked(itemView: ItemView, v: View) {

        AppLaunchHelper.onButtonClick(itemView.context)
        itemView.shrinkView(itemView.fitFillButton)

        // The event passes this view itself; the receiver is expected to toggle the mode and call
        // back into the view to refresh it.
        EventBus.getDefault().post(
            ToggleFitFillEvent(itemView)
        )

        FeedAnalytics.logVideoModeChange(itemView.holder.itemData, itemView.holder.getItemView().index)

    }

    private fun onMoreClicked(itemView: ItemView, v: View) {

        Logger.d(itemView.logTag, "More button clicked")

        EventBus.getDefault().post(
            MoreCaptionEvent(
                captionText = itemView.titleView.text.toString(),
                isEnable = !itemView.isExpanded()

            )
        )

        FeedAnalytics.logMoreCaption(itemView.holder.itemData, itemView.holder.getItemView().index)

    }

    // Opens the publisher's profile; the analytics calls keep the item for the publisher link events.
    private fun onPublisherClicked(itemView: ItemView) {
        FeedAnalytics.INSTANCE.logOpenPublisherPage(itemView.holder.itemData, itemView.holder.getItemView().index)
        BatchUpload.INSTANCE.trackPublisherProfileClick(itemView.holder.itemData)
        EventBus.getDefault().post(PublisherSelectedEvent(itemView.holder.itemData.getPublisherUuid()))
    }

    private fun onShareClicked(
        itemView: ItemView,
        v: View
    ) {

        // Animate the share button
        AppLaunchHelper.onButtonClick(itemView.context)
        itemView.shrinkView(itemView.shareButton)

        try {

            // Create share intent
            val sendIntent = Intent()
            sendIntent.setAction(Intent.ACTION_SEND)
            sendIntent.putExtra(Intent.EXTRA_TEXT, itemView.holder.itemData.getShareUrl())
            sendIntent.setType("text/plain")

            // Set global state
            Global.category = "share"
            // Global category and full-screen state are set before the chooser event is posted, so
            // any receiver reading them sees the share context.
            Global.fullScreen = true

            // Create chooser and launch
            val eventBusIntent = Intent.createChooser(sendIntent, null)
            // The chooser is launched from a non-activity context, so it needs a new task flag.
            eventBusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            EventBus.getDefault().post(
                FeedRequestSettings(eventBusIntent)
            )

        } catch (e: Exception) {

            Logger.e(itemView.logTag, "Exception attempting to share: " + e.message)

        }

        FeedAnalytics.logShare(itemView.holder.itemData, itemView.holder.getItemView().index)
        BatchUpload.INSTANCE.trackShare(itemView.holder.itemData)

    }

    private fun onLikeClicked(itemView: ItemView, v: View) {

        // Liked items are unliked here; otherwise the like path is shared with other triggers and
        // tagged "icon" for analytics.
        if (itemView.holder.itemData.likeStatus) {
            AppLaunchHelper.onButtonClick(itemView.context)
            itemView.shrinkView(itemView.likeButton)

            itemView.holder.itemData.likeStatus = false
            itemView.updateLikeButton(false)

            val videoId = itemView.holder.itemData.uuid

            HomeScreenUpdater.instance.requestUnlike(videoId)
            EventBus.getDefault().post(UnlikeEvent(videoId = videoId))

            FeedAnalytics.logUnlike(itemView.holder.itemData, itemView.holder.getItemView().index)
            BatchUpload.INSTANCE.trackUnlike(itemView.holder.itemData)
        } else {
            itemView.likeVideo("icon")
        }


    }

    constructor (
        context: Context,
        attrs: AttributeSet
    ) : super(
        context,
        attrs
    ) {

    }

    /**
     * Forwards to prepareMedia.
     *
     * @param isShowing - Visibility state
     */
    open fun onVisibilityChanged(isShowing: Boolean) {
        // The default treats being shown as being selected, so subclasses that override only
        // prepareMedia get visibility changes too.
        prepareMedia(isShowing)
    }

    /**
     * Checks if the extra info panel is currently visible.
     * Subclasses should override to provide actual extra info state.
     *
     * @return boolean - True if extra info panel is expanded
     */
    open fun hasExtraInfo(): Boolean {
        return false
    }

    /**
     * Animates the information container out.
     *
     * @param duration - Animation duration in milliseconds
     */
    fun hideItem(duration: Long) {
        NcdHlUtils.fadeOut(infoContainer, duration)
    }

    /**
     * Animates the information container in and slides the caption area into place.
     *
     * @param duration - Animation duration in milliseconds
     */
    fun showItem(duration: Long) {

        NcdHlUtils.slideUpView(infoContainer, duration) {}

        // The caption starts 30 density-scaled units below its place and eases back to zero over
        // the same duration as the container.
        captionArea.translationY =
            30 *
                    Global.displayScale

        val viewPropertyAnimator = captionArea.animate()
        viewPropertyAnimator.setInterpolator(EaseInterpolator())
        viewPropertyAnimator.setDuration(duration)
        viewPropertyAnimator.translationY(0f)
        viewPropertyAnimator.setStartDelay(0)
        viewPropertyAnimator.start()

    }

    /**
     * Displays the information container (set to visible, fully opaque).
     */
    fun showInfoContainer() {
        infoContainer.setVisibility(View.VISIBLE)
        infoContainer.setAlpha(1f)
    }

    /**
     * Looks up all child view references from the layout and
     * registers this view as the title's ellipsis listener.
     */
    open fun findViewReferences() {
        infoContainer =
            findViewById(R.id.info_container)
        imageView =
            findViewById(R.id.video_image)
        titleView =
            findViewById(R.id.title)
        likeButton =
            findViewById(R.id.like)
        shareButton =
            findViewById(R.id.share)
        fitFillButton =
            findViewById(R.id.fit_fill)
        titleHolder =
            findViewById(R.id.title_holder)
        publisherIconContainer =
            findViewById(R.id.publisher_icon_container)
        lowerGradient =
            findViewById(R.id.lower_gradient)
        captionArea =
            findViewById(R.id.caption_area)
        moreText =
            findViewById(R.id.more)

        layoutGuideline =
            findViewById(R.id.layout_guideline)

        videoBottomGuideline =
            findViewById(R.id.video_bottom_guideline)

        videoTopGuideline =
            findViewById(R.id.video_top_guideline)

        titleView.addEllipsisListener(this@ItemView)

    }

    /**
     * Applies title margins, image layout, gradient height and caption
     * constraints for the current layout mode and navigation mode.
     * Does nothing until the view references have been found.
     */
    open fun updateLayout() {
        // The lateinit views are unassigned until the references are found, so any earlier call
        // does nothing instead of throwing.
        if (doneFindViewReferences) {
            val titleParams = titleHolder.layoutParams as ConstraintLayout.LayoutParams
            // A navigation mode of 0 is the value used when the setting is absent, and it keeps
            // the default bottom margin in every branch below.
            val navigationMode = Settings.Secure.getInt(
                LockApplication.appContext.getContentResolver(),
                "navigation_mode",
                0
            )
            val defaultMargin = resources.getDimension(R.dimen.default_layout_margin)
            var bottomMargin = resources.getDimension(R.dimen.title_bottom_margin)
            val navigationBarMargin = resources.getDimension(R.dimen.title_bottom_margin_nav_bar)
            val alternateNavigationMargin = resources.getDimension(R.dimen.title_bottom_margin_alt_nav)
            val expandedMargin = resources.getDimension(R.dimen.title_bottom_margin_expanded)

            when (Global.lastLayoutMode) {
                Global.LayoutMode.COMPACT ->
                    if (VideoUtils.isTallScreen()) {
                        if (navigationMode != 0) {
                            bottomMargin = navigationBarMargin
                        }
                    } else {
                        bottomMargin = defaultMargin +
                                (if (Global.windowHeight.toFloat() / Global.windowWidth > 1.7778)
                                    Global.extraBottomMargin.toFloat()
                                else 0f)
                    }

                Global.LayoutMode.MEDIUM ->
                    if (Global.useAlternateMargin) {
                        if (navigationMode != 0) {
                            bottomMargin = alternateNavigationMargin
                        }
                    } else if (navigationMode != 0) {
                        bottomMargin = navigationBarMargin
                    }

                Global.LayoutMode.EXPANDED ->
                    if (Global.useAlternateMargin) {
                        // The alternate margin replaces the bottom margin only when the navigation
                        // mode is non-zero. Otherwise the first margin read above is kept.
                        if (navigationMode != 0) {
                            bottomMargin = alternateNavigationMargin
                        }
                    } else {
                        bottomMargin = expandedMargin
                    }
            }

            val titleMargin = getTitleMargin()
            titleParams.marginStart = titleMargin
            titleParams.marginEnd = titleMargin
            titleParams.bottomMargin = bottomMargin.toInt()
            titleParams.topMargin = resources.getDimension(R.dimen.default_layout_margin).toInt()
            titleHolder.layoutParams = titleParams

            updateImageLayout()

            // The constraint set is cloned from the caption area, so the title and publisher icon
            // ids used below have to be children of that layout.
            val layout = findViewById<ConstraintLayout>(R.id.caption_area)
            val constraintSet = ConstraintSet()
            constraintSet.clone(layout)

            val gradientHeight: Int
            val sideMargin: Int
            if (Global.lastLayoutMode == Global.LayoutMode.COMPACT && VideoUtils.isTallScreen()) {
                gradientHeight = context.getResources().getDimension(R.dimen.lower_gradient_height_tall).toInt()
                sideMargin = context.getResources().getDimension(R.dimen.side_margin_tall).toInt()
            } else {
                gradientHeight = context.getResources().getDimension(R.dimen.lower_gradient_height).toInt()
                sideMargin = 0
            }

            val gradientParams = lowerGradient.layoutParams
            gradientParams.height = gradientHeight
            lowerGradient.layoutParams = gradientParams

            val publisherParams = publisherIconContainer.layoutParams as ConstraintLayout.LayoutParams
            publisherParams.marginStart = sideMargin
            publisherIconContainer.layoutParams = publisherParams

            val shareParams = shareButton.layoutParams as ConstraintLayout.LayoutParams
            shareParams.marginEnd = sideMargin
            shareButton.layoutParams = shareParams

            if (Global.lastLayoutMode == Global.LayoutMode.COMPACT &&
                VideoUtils.isTallScreen() &&
                Global.fitMode
            ) {
                // Title sits below the layout guideline
                constraintSet.connect(
                    publisherIconContainer.id, ConstraintSet.BOTTOM,
                    layoutGuideline.id, ConstraintSet.TOP
                )
                constraintSet.connect(
                    titleHolder.id, ConstraintSet.TOP,
                    layoutGuideline.id, ConstraintSet.BOTTOM
                )
                // One vertical anchor is cleared whenever the other is connected, so the title is
                // never pulled by both top and bottom constraints.
                constraintSet.clear(titleHolder.id, ConstraintSet.BOTTOM)
            } else {
                // Title is anchored to the bottom of the parent
                constraintSet.connect(
                    publisherIconContainer.id, ConstraintSet.BOTTOM,
                    titleHolder.id, ConstraintSet.TOP
                )
                constraintSet.connect(
                    titleHolder.id, ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
                )
                constraintSet.clear(titleHolder.id, ConstraintSet.TOP)
            }

            // The constraint set affects nothing until it is applied, and the later steps assume
            // the new constraints are already in place.
            constraintSet.applyTo(layout)
            // The fit/fill icon depends on the fit mode, which can change between binds, so it
            // is refreshed along with the layout.
            updateFitFillButton()
        }
    }

    open fun onAttached() {
    }

    open fun onDetached() {
    }

    open fun muteAudio() {
    }

    open fun onMediaReady() {
    }

    open fun onMediaBuffering() {}
    open fun onDetachedFromList() {}
    open fun onDeactivated() {}
    open fun isPaused(): Boolean = false

    open fun onNetworkAvailable() {
    }

    open fun onNetworkLost() {
    }

    open fun releaseMedia() {
    }

    /**
     * Called when an error occurs. Subclasses may override.
     *
     * @param error - Error message describing the issue
     */
    open fun onError(error: String) {
    }

    open fun pauseMedia(userInitiated: Boolean, showOverlay: Boolean) {
    }

    open fun prepareMedia(showImage: Boolean) {
    }

    open fun startMedia(
        rewindToStart: Boolean,
        fadeInVolume: Boolean
    ) {
    }

    open fun isExpanded(): Boolean {
        return false
    }

    open fun unmuteAudio() {}


    open fun getBitmap(): Bitmap? {
        return null
    }

    open fun clearImage() {

        imageView.setImageDrawable(null)

    }

    open fun bindView() {

        if (!Global.videoEnabled) {

            // With video off, only the item at index 0 starts with its overlay hidden. Every other
            // item, and every item when video is on, shows it.
            if (index > 0) {
                showInfoContainer()
            } else {
                hideInfoContainer()
            }


        } else {
            showInfoContainer()
        }

        titleView.text = holder.itemCtaText
        // A layout is requested after setting the text, so that the ellipsis state, and with it
        // the "more" label, is worked out again for the new title.
        titleView.requestLayout()

        // Update like button with current state
        updateLikeButton(holder.itemData.likeStatus)

      // Listeners are set again on every bind and replace the earlier ones, so a recycled view
      // never acts on the item it held before.
      val itemView= this@ItemView
        // Wire up button click listeners
        likeButton.setOnClickListener { onLikeClicked(itemView, it) }
        shareButton.setOnClickListener { onShareClicked(itemView, it) }
        moreText.setOnClickListener { onMoreClicked(itemView, it) }
        publisherIconContainer.setOnClickListener { onPublisherClicked(itemView) }

        // Update fit/fill button icon and wire it up
        updateFitFillButton()
        fitFillButton.setOnClickListener { onFitFillClicked(itemView, it) }


    }

    fun refreshLikeButton() {
        updateLikeButton(holder.itemData.likeStatus)
    }

    /**
     * Updates the fit/fill button icon based on current mode.
     */
    private fun updateFitFillButton() {
        if (Global.fitMode) {
            fitFillButton.setBackgroundResource(R.drawable.circle_button_bg_selected)
            fitFillButton.setImageResource(R.drawable.fullscreen_exit)
        } else {
            fitFillButton.setBackgroundResource(R.drawable.circle_button_bg_selected)
            fitFillButton.setImageResource(R.drawable.fullscreen)
        }
    }
}
