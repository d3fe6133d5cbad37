package feed

// Events of package feed, posted on org.greenrobot.eventbus.EventBus.

/** Not a page: the event a video item posts each time its video loops, carrying the video's URL. */
class BasePage(val videoUrl: String)

/** Asks the host to show the item's full caption. */
class MoreCaptionEvent(val captionText: String, val isEnable: Boolean)
