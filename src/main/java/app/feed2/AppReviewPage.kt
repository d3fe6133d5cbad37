/*
 * Shows a two-step prompt: a review card asking the user to rate the app, then a feedback card if
 * they decline. The constructor binds the views and sets the card margins. show() fades in the
 * background and records the showing in shared preferences. Clicks switch mode between REVIEW and
 * FEEDBACK and move the listeners to that card's buttons. The rate and send-feedback handlers post
 * FeedRequestSettings events and set flags that handleResume reads when the page comes back.
 * handleResume then either re-arms the buttons or shows a thanks message, stores AppReviewProvided
 * and dismisses the page.
 */
package app.feed2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.feed.FeedRequestSettings
import app.feed.MessageEvent
import app.hl.utils.FeedAnalytics
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.R
import features.FeatureToggles
import org.greenrobot.eventbus.EventBus

/**
 * context must be an Activity whose layout contains app_review_page, because bindViews casts it
 * during construction. action is used only in the analytics event logged by show().
 */
class AppReviewPage(pageStack: PageStack, private var context: Context?, private val action: String) : BasePage(pageStack, "AppReviewPage") {
    private val logTag = "NCD.HL.AppReviewPage"

    private val prefs: SharedPreferences
    /**
     * Set by onRateClick and by a sent feedback intent respectively. handleResume reads both flags
     * and then clears them.
     */
    private var providedReview = false
    private var sentFeedback = false
    /**
     * Stays 0 until show() runs. Every analytics call on this page passes it.
     */
    private var shownCount = 0

    private lateinit var activity: Activity
    private lateinit var appReviewRoot: View
    private lateinit var background: View

    private lateinit var reviewCard: View
    private lateinit var reviewNegativeButton: View
    private lateinit var reviewPositiveButton: View

    private lateinit var feedbackCard: View
    private lateinit var feedbackNegativeButton: View
    private lateinit var feedbackPositiveButton: View

    /**
     * Decides which pair of buttons setButtonListeners arms and what the back button does.
     */
    private var mode = ReviewStep.REVIEW

    init {
        this.prefs = Global.getPreferences(LockApplication.getAppContext())

        bindViews()
    }

    private fun bindViews() {
        // The cast fails if context is null or is not an Activity.
        activity = context as Activity
        appReviewRoot = activity.findViewById(R.id.app_review_page)

        background = appReviewRoot.findViewById(R.id.background)

        reviewCard = appReviewRoot.findViewById(R.id.app_review_card)
        reviewNegativeButton = appReviewRoot.findViewById(R.id.app_review_negative)
        reviewPositiveButton = appReviewRoot.findViewById(R.id.app_review_positive)

        feedbackCard = appReviewRoot.findViewById(R.id.app_feedback_card)
        feedbackNegativeButton = appReviewRoot.findViewById(R.id.app_feedback_negative)
        feedbackPositiveButton = appReviewRoot.findViewById(R.id.app_feedback_positive)

        // The page starts on the review card, fully opaque. The feedback card is hidden at alpha
        // 0, so later fadeIn/fadeOut calls can swap the two cards.
        reviewCard.visibility = View.VISIBLE
        reviewCard.alpha = 1.0f

        feedbackCard.visibility = View.INVISIBLE
        feedbackCard.alpha = 0.0f

        updateCardLayout()
    }

    fun show() {
        showView(appReviewRoot)
        NcdHlUtils.fadeIn(background, 500L)

        // The count persists across showings: a stored 2 becomes 3 and is written back along with
        // the current time.
        shownCount = prefs.getInt("NumTimesAppReviewShown", 0) + 1

        val editor = prefs.edit()
        editor.putLong("AppReviewShowTime", System.currentTimeMillis())
        editor.putInt("NumTimesAppReviewShown", shownCount)
        editor.apply()

        FeedAnalytics.logReviewShown(shownCount, this.action)
    }

    override fun updateCardLayout() {
        super.updateCardLayout()

        // Compact layout uses the dimension margin. Otherwise a card 360 scaled units wide is
        // centred, e.g. windowWidth 1080 and displayScale 2 give a card width of 720 and 180 on
        // each side.
        var sidePadding = context!!.resources.getDimension(R.dimen.feed3_app_rating_card_margin)
        if (Global.lastLayoutMode != Global.LayoutMode.COMPACT) {
            val cardWidth = (360 * Global.displayScale).toFloat()
            sidePadding = (Global.windowWidth - cardWidth) / 2
        }

        // Both cards get the same side margins, so they occupy the same place when they
        // cross-fade.
        val rateWrapper = reviewCard.layoutParams as ConstraintLayout.LayoutParams
        rateWrapper.setMarginStart(sidePadding.toInt())
        rateWrapper.setMarginEnd(sidePadding.toInt())
        reviewCard.layoutParams = rateWrapper

        val feedbackWrapper = feedbackCard.layoutParams as ConstraintLayout.LayoutParams
        feedbackWrapper.setMarginStart(sidePadding.toInt())
        feedbackWrapper.setMarginEnd(sidePadding.toInt())
        feedbackCard.layoutParams = feedbackWrapper
    }

    override fun onClose() {
        super.onClose()
        // Any later use of context!! on this page would throw.
        context = null
    }

    override fun handlePause(): Boolean {
        Logger.debug(logTag, "handlePausePage")
        // No button reacts while the page is paused. handleResume re-arms only the pair for the
        // current mode.
        setButtonListeners(false)
        return true
    }

    override fun handleResume(): Boolean {
        Logger.debug(logTag, "handleResumePage")

        // Listeners are re-armed when nothing was done on the other screen, or when the device is
        // locked; only a resume after a rate or feedback action on an unlocked device shows the
        // thanks message and closes the page.
        if ((!this.providedReview && !this.sentFeedback) || !Global.isDeviceUnlocked()) {
            setButtonListeners(true)
        } else {
            // If the user both rated and sent feedback, the review text wins.
            val message = if (this.providedReview) context!!.resources.getString(R.string.sample_txt_for_review)
            else context!!.resources.getString(R.string.feedback_thanks)
            EventBus.getDefault().post(MessageEvent(message, 0L, 4000L))

            val editor = prefs.edit()
            // Stored for either action, rating or feedback.
            editor.putBoolean("AppReviewProvided", true)
            editor.apply()

            dismissPage()
        }

        // Cleared in both branches, so each action is acted on at one resume only.
        this.providedReview = false
        this.sentFeedback = false

        return true
    }

    override fun onBackPressed(): Boolean {
        Logger.debug(logTag, "onBackButtonPressed")

        // From REVIEW, back closes the page. From FEEDBACK, back returns to the review card,
        // re-arms its buttons and logs a new showing without changing shownCount.
        when (mode) {
            ReviewStep.REVIEW -> {
                dismissPage()
                FeedAnalytics.logReviewDismissed(shownCount, "review_page", "back_button")
            }
            ReviewStep.FEEDBACK -> {
                NcdHlUtils.fadeIn(reviewCard, 160L)
                NcdHlUtils.fadeOut(feedbackCard, 160L)

                feedbackNegativeButton.setOnClickListener(null)
                feedbackPositiveButton.setOnClickListener(null)
                reviewNegativeButton.setOnClickListener(reviewNegativeListener)
                reviewPositiveButton.setOnClickListener(reviewPositiveListener)

                mode = ReviewStep.REVIEW

                FeedAnalytics.logReviewShown(shownCount, "back_from_feedback_dialog")
            }
        }

        return true
    }

    /**
     * Enabling arms only the current mode's two buttons. Disabling clears all four.
     */
    private fun setButtonListeners(enable: Boolean) {
        if (enable) {
            when (mode) {
                ReviewStep.FEEDBACK -> {
                    feedbackNegativeButton.setOnClickListener(feedbackNegativeListener)
                    feedbackPositiveButton.setOnClickListener(feedbackPositiveListener)
                }
                ReviewStep.REVIEW -> {
                    reviewNegativeButton.setOnClickListener(reviewNegativeListener)
                    reviewPositiveButton.setOnClickListener(reviewPositiveListener)
                }
            }
        } else {
            reviewNegativeButton.setOnClickListener(null)
            reviewPositiveButton.setOnClickListener(null)

            feedbackNegativeButton.setOnClickListener(null)
            feedbackPositiveButton.setOnClickListener(null)
        }
    }

    fun dismissPage() {
        // The background is hidden at once. The rest of the page goes through hidePage, whose
        // callback runs onClose.
        background.visibility = View.INVISIBLE
        hidePage({
            this.onClose()
        })
    }

    /**
     * The review buttons are cleared before the feedback buttons are armed, so only the visible
     * card responds.
     */
    private fun onShowFeedbackClick(view: View) {
        NcdHlUtils.fadeIn(feedbackCard, 160L)
        NcdHlUtils.fadeOut(reviewCard, 160L)

        reviewNegativeButton.setOnClickListener(null)
        reviewPositiveButton.setOnClickListener(null)

        feedbackNegativeButton.setOnClickListener(feedbackNegativeListener)
        feedbackPositiveButton.setOnClickListener(feedbackPositiveListener)

        mode = ReviewStep.FEEDBACK

        FeedAnalytics.logReviewDeclined(shownCount, "review_page")
    }

    private fun onRateClick(view: View) {
        // The rating intent is not started here. It is posted as a FeedRequestSettings event for
        // its subscriber to handle.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("samsungapps://AppRating/com.samsung.android.interactivelockscreen")
        intent.putExtra("type", "cover")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_INCLUDE_STOPPED_PACKAGES)

        EventBus.getDefault().post(FeedRequestSettings(intent))

        // Makes the next handleResume show the review thanks text and close the page.
        this.providedReview = true
        FeedAnalytics.logReviewRateClicked(shownCount)
    }

    private fun onCancelFeedbackClick(view: View) {
        dismissPage()

        FeedAnalytics.logReviewDismissed(shownCount, "feedback_page", "cancel_feedback")
    }

    /**
     * Category "feedback" is set first. Any exception resets it to "other" and shows a toast
     * instead. The analytics event is logged whatever the outcome.
     */
    private fun onSendFeedbackClick(view: View) {
        try {
            Global.setCategory("feedback")
            val sendFeedbackIntent =
                FeatureToggles.MailIntentBuilder.buildSendFeedbackIntent(context!!)

            // A null intent is skipped silently, with no toast, and counts as nothing sent.
            if (sendFeedbackIntent != null) {
                EventBus.getDefault().post(FeedRequestSettings(sendFeedbackIntent))
                sentFeedback = true
            }
        } catch (e: Exception) {
            Global.setCategory("other")
            Toast.makeText(context!!, "There is no email client configured.", Toast.LENGTH_SHORT).show()
        }

        FeedAnalytics.logSendFeedbackSelected("app_review")
    }

    /**
     * The listeners are kept as fields, so the same instances are re-attached on every mode switch
     * and resume.
     */
    private val reviewPositiveListener = View.OnClickListener { v ->
        onRateClick(v)
    }

    private val reviewNegativeListener = View.OnClickListener { v ->
        onShowFeedbackClick(v)
    }

    private val feedbackNegativeListener = View.OnClickListener { v ->
        onCancelFeedbackClick(v)
    }

    private val feedbackPositiveListener = View.OnClickListener { v ->
        onSendFeedbackClick(v)
    }

    enum class ReviewStep {
        REVIEW, FEEDBACK
    }
}
