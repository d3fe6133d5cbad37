/*
 * Gathers shared helpers for the lock screen app: view animations built on ViewPropertyAnimator,
 * screen metrics written into Global fields, page names mapped to analytics labels, an account ID
 * lookup, bitmap cropping, job scheduling and handling of the cached feed JSON file. In this file,
 * updateScreenMetrics is the only writer of windowWidth, windowHeight and the layout fields.
 * positionLikeAnimation and isViewVisibleOnScreen read those fields, so they give correct results
 * only after the metrics have been computed for the current window. readFeedData, saveFeedData,
 * deleteFeedFile and clearCachedData all build the same feed_data.json path under the external
 * cache directory.
 */
package app.hl.utils

import android.accounts.AccountManager
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.StatFs
import android.provider.Settings
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator

import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.TextUtilsCompat

import com.airbnb.lottie.LottieAnimationView
import com.samsung.android.interactivelockscreen.Global.LayoutMode
import com.samsung.android.interactivelockscreen.Global.apiKey
import com.samsung.android.interactivelockscreen.Global.windowHeight
import com.samsung.android.interactivelockscreen.Global.displayScale
import com.samsung.android.interactivelockscreen.Global.lastLayoutMode
import com.samsung.android.interactivelockscreen.Global.layoutMode
import com.samsung.android.interactivelockscreen.Global.navBarHeight
import com.samsung.android.interactivelockscreen.Global.letterboxHeight
import com.samsung.android.interactivelockscreen.Global.letterboxWidth
import com.samsung.android.interactivelockscreen.Global.windowWidth
import com.samsung.android.interactivelockscreen.Global.statusBarHeight
import com.samsung.android.interactivelockscreen.Global.videoEnabled
import com.samsung.android.interactivelockscreen.Global.videoTopOffset
import com.samsung.android.interactivelockscreen.Global.visiblePage
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.utils.PersistentJobService

import java.io.File
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import org.json.JSONException

import window.ScreenMetricsCalculator

/******************************************************
 ** @Purpose NCD Utilities
 ******************************************************/
object NcdHlUtils {
    private const val TAG = "NCD.HL.Utils"
    @JvmStatic
    val tag: String
        get() = TAG

    // Fade out the view and set visibility to GONE
    @JvmStatic
    fun fadeOutAndHide(view: View, duration: Long) {
        // fadeOut runs this block as its end action, so the view leaves the layout only once its
        // alpha reaches 0. If the animation is cancelled, the end action does not run and the view
        // stays in place.
        fadeOut(view, duration) {
            view.visibility = View.GONE
            // getResourceName throws for a view without an id, so such a view logs NO_ID.
            Logger.debug(tag, "fadeOutAndHide: ${if (view.id == View.NO_ID) view.id else view.resources.getResourceName(view.id)}")
        }
    }

    // Set the position of the like animation based on the motion event and play the animation
    fun positionLikeAnimation(event: MotionEvent, likeAnimation: LottieAnimationView) {
        // These are the touch offsets from the window centre, in pixels. For example, windowWidth
        // 1080 and event.x 740 give clickX 200, so the start margin becomes 400.
        val clickX = event.x - (windowWidth / 2)
        val clickY = event.y - (windowHeight / 2)
        val layoutParams = likeAnimation.layoutParams as ConstraintLayout.LayoutParams
        // The horizontal offset goes on the start margin for LTR locales and on the end margin for
        // RTL locales.
        when (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())) {
            View.LAYOUT_DIRECTION_RTL -> layoutParams.marginEnd = (clickX * 2).toInt()
            View.LAYOUT_DIRECTION_LTR -> layoutParams.marginStart = (clickX * 2).toInt()
        }
        layoutParams.topMargin = (clickY * 2).toInt()
        // The params are assigned back so the view requests a new layout with the margins before
        // the animation plays.
        likeAnimation.layoutParams = layoutParams
        likeAnimation.playAnimation()
    }

    // Clear all cached data
    fun clearCachedData() {
        // Clear image cache
        ImageCache.apply {
            init()
            clearCache()
        }

        // Clear video cache
        VideoCacheManager.apply {
            init()
            resetDownloads()
        }

        // Clear event queue
        BatchUpload.INSTANCE.clearEvents()

        // Remove cached feed_data.json file
        try {
            (LockApplication.application.externalCacheDir!!.absolutePath + "/feed_data.json").also {
                // A missing file, or a directory at that path, is skipped. A null externalCacheDir
                // throws at !!, and the catch below only logs it.
                if (File(it).run { exists() && isFile }) {
                    File(it).delete()
                }
            }
        } catch (e: Exception) {
            Logger.debug(tag, "Failed to delete feed_data.json file")
        }
    }

    // Samsung Account - Request access token
    fun requestSamsungAccessToken(tag: String, resultHandler: ActivityResultLauncher<Intent>) {
        Logger.debug(tag, "Requesting SA access token")
        // The token is not returned here. It arrives in the result callback of the caller's
        // launcher, and the extra array asks for user_id and login_id along with it.
        Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN").apply {
            val additionalArr = arrayOf("user_id", "login_id")
            putExtra("client_id", apiKey)
            putExtra("additional", additionalArr)
            resultHandler.launch(this)
        }
    }

    // Samsung Account - Request sign-in
    fun requestSamsungSignIn(tag: String, resultHandler: ActivityResultLauncher<Intent>) {
        Logger.debug(tag, "Requesting SA sign in")
        // As with the token request, the outcome reaches the caller only through the launcher's
        // result callback.
        Intent("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT").apply {
            putExtra("client_id", apiKey)
            resultHandler.launch(this)
        }
    }

    // Screen metrics
    fun updateScreenMetrics(activity: Activity) {
        // The bounds are in pixels. Dividing by density gives dp, which is the unit
        // toWindowSizeClass and the letterbox maths below expect.
        val metrics = ScreenMetricsCalculator.getInstance().computeMetrics(activity)
        val deviceHeight = metrics.bounds.height() / activity.resources.displayMetrics.density
        val deviceWidth = metrics.bounds.width() / activity.resources.displayMetrics.density

        // The full window width and height in pixels. Other methods in this file treat them as
        // the screen bounds, so changing them here changes the like-animation offset and the
        // visibility test.
        windowWidth = metrics.bounds.width()
        windowHeight = metrics.bounds.height()
        displayScale = activity.resources.displayMetrics.density
        // lastLayoutMode uses the width alone, while layoutMode uses the shorter side. A landscape
        // window 900 dp wide and 400 dp tall therefore gets EXPANDED for lastLayoutMode but
        // COMPACT for layoutMode.
        lastLayoutMode = toWindowSizeClass(deviceWidth)
        layoutMode = toWindowSizeClass(min(deviceWidth, deviceHeight))
        // This is half the spare width left after fitting a 9:16 area (height / 1.7778) into the
        // window, converted back to pixels and clamped at 0. For 400 x 600 dp at density 2: (400 -
        // 337.5) / 2 * 2 = 62.5, which truncates to 62 px.
        letterboxWidth = max(0, ((deviceWidth - deviceHeight / 1.7778) / 2 * activity.resources.displayMetrics.density).toInt())
        // This is the vertical counterpart: 360 x 800 dp at density 3 gives (800 - 640.0) / 2 * 3,
        // which truncates to 239 px. For any window size at most one of the two letterbox values
        // is positive.
        letterboxHeight = max(0, ((deviceHeight - deviceWidth * 1.7778) / 2 * activity.resources.displayMetrics.density).toInt())
        // getIdentifier returns 0 when the resource does not exist, and getDimensionPixelSize then
        // throws Resources.NotFoundException.
        statusBarHeight = activity.resources.getIdentifier("status_bar_height", "dimen", "android").run { activity.resources.getDimensionPixelSize(this) }

        if (VideoUtils.isTallScreen()) {
            // Adds 16 dp, converted with displayScale, to the status bar height. It is set only on
            // tall screens, so on other screens the previous value stays in place.
            videoTopOffset = (statusBarHeight + (16 * displayScale)).toInt()
            // Space left below the 16:9 video and above the status bar, in pixels.
            // windowWidth * 1.7778 is the video height.
            navBarHeight = (windowHeight - statusBarHeight - (windowWidth * 1.7778)).toInt()
        }
    }

    // Get the width category based on the device width
    fun toWindowSizeClass(dp: Float): LayoutMode {
        // The boundaries are exclusive below, so exactly 600 dp is MEDIUM and exactly 840 dp is
        // EXPANDED.
        return when {
            dp < 600 -> LayoutMode.COMPACT
            dp < 840 -> LayoutMode.MEDIUM
            else -> LayoutMode.EXPANDED
        }
    }

    // Get the current page type
    fun getCurrentPageType(): String {
        // With no visible page, the result matches HighlightsMainPage and depends only on
        // videoEnabled. Any page name not listed below reports "other".
        return if (visiblePage == null)
            if (videoEnabled) "user_feed" else "lockscreen"
        else
            when (visiblePage) {
                "ProfileVideosPage" -> "profile_videos"
                "HighlightsMainPage" -> if (videoEnabled) "user_feed" else "lockscreen"
                "UpdateAvailablePage" -> "update_available"
                "UpdateRequiredPage" -> "update_required"
                "SettingsCategoriesPage" -> "lockscreen_categories"
                "AppReviewPage" -> "app_review"
                "SettingsAboutPage" -> "settings_about"
                "SettingsPage" -> "settings"
                "LikedVideosPage" -> "liked_videos"
                "OnBoardingPage" -> "on_boarding"
                "LikedPage" -> "liked"
                "ProfilePage" -> "profile"
                else -> { "other" }
            }
    }

    // Get the current page category
    fun getCurrentPageCategory(): String {
        // The substring checks run in order, so a name containing both Liked and Profile reports
        // liked_videos. A null page falls through to the video flag.
        return if (visiblePage?.contains("Liked") == true)
            "liked_videos"
        else if (visiblePage?.contains("Profile") == true)
            "publisher_profile"
        else if (videoEnabled)
            "user_feed"
        else
            "lockscreen"
    }

    // Get the Samsung account ID
    fun getSamsungAccountId(context: Context): String? {
        Logger.debug(tag, "getSamsungAccountId()")
        // Below API 31 the ID is the name of an account of the package's type, read from
        // AccountManager. From API 31 on, the lookup goes through a content provider call, but
        // only if the metadata check passes.
        return if (SDK_INT < Build.VERSION_CODES.S) {
            val accounts = AccountManager.get(context).getAccountsByType("com.osp.app.signin")
            if (accounts.isNotEmpty()) {
                // When several accounts exist, only the first is used.
                accounts[0].name
            } else {
                Logger.warn(tag, "Not signed into Samsung Account")
                null
            }
        } else {

            if (isAccountManagerProviderAvailable(context)) {
                val contentResolver = context.contentResolver
                var saAccount: String? = null

                try {
                    // apiKey is passed as the call argument. The reply Bundle carries result_code
                    // and result_message.
                    val result = contentResolver.call(Uri.parse("content://com.samsung.android.samsungaccount.accountmanagerprovider"), "getSamsungAccountId", apiKey, null)
                    if (result != null) {
                        // A missing result_code defaults to 1, which is treated as failure. On
                        // success, the message itself is the account ID, so an empty message means
                        // no signed-in account.
                        val resultCode: Int = result.getInt("result_code", 1)
                        val resultMessage = result.getString("result_message", "")

                        if (resultCode ==  0) { // RESULT_SUCCESS
                            if (TextUtils.isEmpty(resultMessage)) {
                                Logger.warn(tag, "Not signed into Samsung Account")
                                saAccount = null
                            } else {
                                Logger.debug(tag, "Signed into Samsung Account")
                                saAccount = resultMessage
                            }
                        } else {
                            // Each failure branch returns null and reports the SDK level and
                            // reason through FeedAnalytics, so callers only need to handle null.
                            Logger.error(tag, "Samsung Account failure: $resultMessage")
                            FeedAnalytics.logSaFailure(SDK_INT, resultMessage)
                            saAccount = null
                        }
                    } else {
                        Logger.error(tag, "Samsung Account failure: No result")
                        FeedAnalytics.logSaFailure(SDK_INT, "No result")
                        saAccount = null
                    }

                } catch (e: Exception) {
                    // Any exception from the provider call is logged, reported and turned into a
                    // null result instead of reaching the caller.
                    saAccount = null
                    Logger.error(tag, "Samsung account exception: ${e.message}")
                    FeedAnalytics.logSaException(SDK_INT, e.message.toString())
                }

                saAccount

            } else {
                Logger.error(tag, "Samsung Account is not supported on this device")
                FeedAnalytics.logSaNotSupported(SDK_INT)
                null
            }
        }
    }

    private fun isAccountManagerProviderAvailable(context: Context): Boolean {
        return try {
            // API 33 added the ApplicationInfoFlags overload. Older versions use the deprecated
            // int-flag form.
            val targetApplicationInfo: ApplicationInfo = if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo("com.osp.app.signin", PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getApplicationInfo("com.osp.app.signin", PackageManager.GET_META_DATA)

            }
            ((targetApplicationInfo.metaData?.getFloat("AccountManagerProvider", 0f)) ?: 0f) > 0f
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that is not installed gives false instead of propagating the exception.
            false
        }
    }

    // Crop the bitmap to fill the target width and height
    fun centerCropBitmap(source: Bitmap, height: Int, width: Int): Bitmap {
        // The parameters arrive as height, then width, so callers passing width first get a
        // transposed result.
        val dstWidth = width
        val dstHeight = height
        val srcWidth = source.width
        val srcHeight = source.height

        // The larger scale is taken so the image covers both target dimensions, and the overflow
        // is centred and cut off. For a 200x100 source into 100x100: scaleX 0.5, scaleY 1, scale
        // 1, left -50, so 50 px are lost on each side.
        val scaleX = dstWidth / srcWidth.toFloat()
        val scaleY = dstHeight / srcHeight.toFloat()
        val scaleFactor = max(scaleX, scaleY)

        val scaledWidth = scaleFactor * srcWidth
        val scaledHeight = scaleFactor * srcHeight
        val left = (dstWidth - scaledWidth) / 2
        val top = (dstHeight - scaledHeight) / 2

        val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
        // The output uses the source's config. Drawing with a null source rect scales the whole
        // bitmap into targetRect, and the canvas clips whatever lies outside the destination.
        val dstBmp = Bitmap.createBitmap(dstWidth, dstHeight, source.config)
        val canvas = Canvas(dstBmp)
        canvas.drawBitmap(source, null, targetRect, null)
        return dstBmp
    }

    // Schedule the persistent job service
    fun schedulePersistentJob(context: Context) {
        val componentName = ComponentName(context, PersistentJobService::class.java)
        // Job ID 0 is fixed, so scheduling again replaces any pending job with that ID instead of
        // adding a second one.
        val builder = JobInfo.Builder(0, componentName)
        // Together with the override deadline, this makes the job run no sooner than 3 s and no
        // later than 5 s after scheduling.
        builder.setMinimumLatency(3000)
        builder.setOverrideDeadline(5000)
        builder.setRequiresDeviceIdle(false)
        builder.setRequiresCharging(false)
        // A persisted job survives reboots. The app must hold RECEIVE_BOOT_COMPLETED, or schedule
        // throws.
        builder.setPersisted(true)
        context.getSystemService(JobScheduler::class.java).schedule(builder.build())
    }

    // Get the application info by process name
    fun getApplicationInfoByProcessName(processName: String?): ApplicationInfo? {
        // A null process name skips the scan and returns null.
        processName?.let {
            val applicationInfos: List<ApplicationInfo> = if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    LockApplication.application.packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0L))
                } else {
                    @Suppress("DEPRECATION")
                    LockApplication.application.packageManager.getInstalledApplications(0)
                }

            // The first installed package whose processName equals the argument wins. If none
            // match, the result is null.
            for (appInfo in applicationInfos) {
                if (processName == appInfo.processName) {
                    return appInfo
                }
            }
        }
        return null
    }

    /**
     * The view slides down by its own height from its current translation. It is made visible
     * first and is not hidden at the end, so any hiding must happen in action.
     */
    fun slideOutView(view: View, duration: Long, action: Runnable? = null) {
        view.visibility = View.VISIBLE
        view.animate().apply {
            interpolator = AccelerateInterpolator()
            setDuration(duration)
            translationY(view.height.toFloat())
            withEndAction(action)
            start()
        }
    }

    /**
     * The view is placed one height below its resting spot, fully opaque, and translation animates
     * back to 0. A view not yet laid out has height 0, so it appears without sliding.
     */
    fun slideUpView(view: View, duration: Long, action: Runnable) {
        view.run {
            visibility = View.VISIBLE
            alpha = 1.0f
            translationY = view.height.toFloat()
        }
        view.animate().apply {
            interpolator = AccelerateInterpolator()
            setDuration(duration)
            translationY(0F)
            withEndAction(action)
            start()
        }
    }

    // Fade the view to the target alpha
    fun fadeTo(view: View, duration: Long, toAlpha: Float, action: Runnable? = null) {
        // Alpha is reset to 0 before the animation, so the fade always starts from invisible, even
        // if the view was already partly shown.
        view.animate().apply {
            view.alpha = 0.0f
            view.visibility = View.VISIBLE
            interpolator = AccelerateInterpolator()
            setDuration(duration)
            alpha(toAlpha)
            withEndAction(action)
            // view.animate() returns the same animator each time, so the delay is reset here to
            // clear any delay a previous caller left on it.
            startDelay = 0
            start()
        }
    }

    // Fade in the view to 1.0 alpha
    fun fadeIn(view: View, duration: Long, action: Runnable? = null) {
        // This behaves like fadeTo with a target alpha of 1.0.
        view.animate().apply {
            view.alpha = 0.0f
            view.visibility = View.VISIBLE
            interpolator = AccelerateInterpolator()
            setDuration(duration)
            alpha(1.0f)
            withEndAction(action)
            startDelay = 0
            start()
        }
    }

    // Fade out the view to 0.0 alpha
    fun fadeOut(view: View, duration: Long, action: Runnable? = null) {
        // Unlike fadeIn, this starts from the current alpha and leaves visibility unchanged, so
        // the view still takes up layout space unless action or fadeOutAndHide changes that.
        view.animate().apply {
            interpolator = AccelerateInterpolator()
            setDuration(duration)
            alpha(0.0f)
            startDelay = 0
            withEndAction(action)
            start()
        }
    }

    // Get the names of the selected items
    @Throws(JSONException::class)
    fun getSelectedItemNames(): List<String> {
        // Names come out in the order of the stored selections, not the groupings. IDs with no
        // matching grouping are dropped, duplicate IDs give duplicate names, and an empty grouping
        // list skips parsing.
        val selectedItemNames: MutableList<String> = mutableListOf()
        val categories = CategoryRepository.getGroupings()
        if (categories.isNotEmpty()) {
            val selections = UserCategories.parseSelectedCategories(UserCategories.getCategorySelections())
            for (i in 0 until selections.length()) {
                val selectedID = selections[i]
                for (category in categories) {
                    // The IDs are compared with equals, and break stops at the first grouping with
                    // a matching uuid.
                    if (selectedID == category.uuid) {
                        selectedItemNames.add(category.title)
                        break
                    }
                }
            }
        }
        return selectedItemNames
    }

    // Check if the network is connected and the capabilities are available
    fun isNetworkConnected(): Boolean {
        val cm = LockApplication.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, gives false. NET_CAPABILITY_INTERNET means
        // the network claims internet access, not that access has been validated.
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Check if the app can draw overlays
    fun canDrawOverlays(): Boolean {
        return try {
            // Any exception from the settings check is read as no overlay permission.
            Settings.canDrawOverlays(LockApplication.application)
        } catch (e: Exception) {
            false
        }
    }

    // Check if the view is visible on the screen
    fun isViewVisibleOnScreen(view: View): Boolean {
        // Only this view's own visibility flag is checked. The result then depends on the rect
        // that getGlobalVisibleRect fills.
        if (view.visibility == View.VISIBLE) {
            val location = Rect()
            view.getGlobalVisibleRect(location)
            // intersect modifies location. The result is true only if part of the view lies within
            // the window bounds stored in windowWidth and windowHeight.
            return location.intersect(Rect(0, 0, windowWidth, windowHeight))
        }
        return false
    }

    fun getAvailableStorageBytes(path: String): Long {
        val stat = StatFs(path)
        // availableBlocks counts the blocks usable by the app. The product is computed in Long, so
        // large volumes do not overflow.
        val blockSizeBytes = stat.blockSizeLong
        val freeBlocks = stat.availableBlocksLong
        return blockSizeBytes * freeBlocks
    }

    // Delete files in a folder
    fun deleteFilesInFolder(folder: File, deleteFolder: Boolean) {
        // Only files directly inside the folder are deleted and subfolders are left. File.delete
        // does not remove a folder that still has contents.
        if (folder.exists()) {
            folder.listFiles().forEach {
                if (it.isFile) {
                    it.delete()
                    Logger.debug(tag, "${it.absolutePath} deleted")
                }
            }
            if (deleteFolder) {
                folder.delete()
            }
        }
    }

    fun readFeedData(): String? {
        return try {
            // The whole file is read as UTF-8 text. A missing file or a null cache directory
            // returns null after a warning.
            File(LockApplication.application.externalCacheDir!!.absolutePath + "/feed_data.json").readText()
        } catch (e: Exception) {
            Logger.warn(tag, "Exception reading data feed file: ${e.message}")
            null
        }
    }

    fun saveFeedData(feedData: String) {
        val startTime = System.currentTimeMillis()
        try {
            // writeText replaces any earlier contents and writes in UTF-8. The logged time covers
            // only this write.
            File(LockApplication.application.externalCacheDir!!.absolutePath + "/feed_data.json").writeText(feedData)
            Logger.debug(tag, "storeDataFeed - length: ${feedData.length}, write time: ${System.currentTimeMillis() - startTime}ms")
        } catch (e: Exception) {
            Logger.error(tag, "Exception writing data feed to file: ${e.message}")
        }
    }

    fun deleteFeedFile() {
        try {
            // This is the same path that readFeedData, saveFeedData and clearCachedData use.
            // Deleting it makes the next readFeedData return null.
            val feedFile = File(LockApplication.application.externalCacheDir!!.absolutePath + "/feed_data.json")
            if (feedFile.run { exists() && isFile }) {
                Logger.debug(tag, "Deleting feed")
                feedFile.delete()
            }
        } catch (e: Exception) {
            Logger.error(tag, "Exception deleting data feed: ${e.message}")
        }
    }

    fun getSystemFontScale(context: Context): Float {
        // The result is the user's text size multiplier from system settings, above 1 for larger
        // text.
        return try {
            // The default of 1.0 is used when the setting has never been written.
            Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE)
        } catch (e: Settings.SettingNotFoundException) {
            Logger.warn(tag, "getSystemFontScale: $e")
            1.0f
        }
    }
}
