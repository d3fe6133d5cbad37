package app.feed

import android.content.Intent
import android.view.View
import com.samsung.android.interactivelockscreen.views.ItemView

// The events the app posts and subscribes on org.greenrobot.eventbus.EventBus, each with only the
// members its posters and subscribers use.

// App, settings and host activity
class AppDataErasedEvent
class AppEvent                          // Wi-Fi-only download switched on: caching pauses
class CachingEvent                      // Wi-Fi-only download switched off: caching resumes
class AppPausedEvent
class LaunchAppearOnTopSettingsEvent
class FeedRequestSettings(val intent: Intent)   // asks the host activity to start this intent
/**
 * LockScreenActivity shows the message delayMs after the event arrives.
 */
class MessageEvent(val message: String, val delayMs: Long, val durationMs: Long)
/**
 * LockScreenActivity compares version with the app's versionCode. Only a greater one offers or
 * requires an update, and isDisabled is checked before either.
 */
class ConfigurationEvent(val version: Int, val updateRequired: Boolean, val updateUrl: String, val isDisabled: Boolean)
class ScreenOffEvent
class ScreenOnEvent
class TickEvent
class NetworkAvailableEvent
class NetworkConnectionLostEvent

// Feed
class FeedDataAvailableEvent(val data: String)
class FeedDataFailedEvent(val message: String)
class CurrentIndexEvent(val index: Int, val owner: String)
/**
 * link returns the same value as videoId.
 */
class LikeEvent(val videoId: String) { val link get() = videoId }
/**
 * As in LikeEvent, link returns videoId.
 */
class UnlikeEvent(val videoId: String) { val link get() = videoId }
class VideoErrorEvent(val index: Int, val videoUrl: String, val error: String)
class VideoStopEvent
/**
 * LockScreenActivity flips the fit mode, then rebinds and lays out this view.
 */
class ToggleFitFillEvent(val itemView: ItemView)
class CaptionDismissedEvent

// Audio
class AudioControlsVisibleEvent(val view: View)
class AudioUnmutedEvent
class MuteStateEvent
class LockScreenResetEvent
/**
 * Posted instead of letting the system change the volume; LockScreenActivity consumes the key.
 */
class VolumeKeyEvent(val keyCode: Int)

// Liked videos and publisher profile pages
class LikedDataAvailableEvent(val json: String)
class LikedDataFailedEvent(val reason: String)
class LikedVideoThumbnailSelectedEvent(val index: Int)
class ProfileDataAvailableEvent(val json: String)
class ProfileDataFailedEvent(val message: String)
class ProfileHeaderReadyEvent(val view: View)
class ProfileVideoThumbnailSelectedEvent(val index: Int)
class PageClosedEvent(val videoIndex: Int)
class PublisherSelectedEvent(val publisherUuid: String)   // the publisher of a feed item was tapped
class PausePageEvent
class ResumePageEvent

// Categories
class CategoryGroupingsAvailableEvent
class DataUpdateEvent(val data: String?)        // the category groupings response, null on failure
class CategoryPreferencesDataEvent(val data: String?)
class CategorySelectedEvent(val name: String, val id: String)
class CategoriesSelectedEvent
class CategoriesChangedEvent
class CategoriesSentEvent(private val success: Boolean) { fun isSuccessful() = success }
