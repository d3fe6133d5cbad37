/*
 * Builds a debug settings page from toggle rows that already exist in the activity layout. Each
 * row shows one of two views, an "on" view or an "off" view, and runs a task when the user
 * switches it. The rows change logging, a per-video info overlay, an automatic list scroller, a
 * feed variant override kept in the companion object, and which backend hosts are used. A restart
 * button deletes the feed file and, only when the network is connected, relaunches the lock screen
 * activity after a short timer.
 */
package app.feed2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.feed.AppDataErasedEvent
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.LockScreenActivity
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.views.BaseVideoItemView
import app.hl.utils.AppInitializer
import app.hl.utils.ScrollTester
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import org.greenrobot.eventbus.EventBus
import java.util.Timer
import java.util.TimerTask

/**
 * The page is wired up once, from the constructor, and is shown later through show(); the context
 * passed in must be the hosting Activity.
 */
class DebugMenuPage(pageStack: PageStack, context: Context?) : BasePage(pageStack, "DebugMenuPage") {

    private val logTag = "NCD.HL.DebugMenuPage"
    /**
     * Cleared in onDetach; restartAfterDelay dereferences it with !!, so a restart that runs after
     * the page has been detached would throw.
     */
    private var context: Context? = context
    private lateinit var activity: Activity

    private lateinit var pageRoot: View

    init {
        initialize()
    }

    private fun initialize()
    {
        // A null or non-Activity context makes this cast throw, so the page cannot be built
        // without an Activity.
        activity = context as Activity
        pageRoot = activity.findViewById(R.id.debug_menu_page)

        // Every add* call looks up its row inside pageRoot, so pageRoot has to be assigned before
        // any of them run.
        addLogsToggle()
        addVideoInfoToggle()
        addAutoTesterToggle()
        addFeedVariantToggle()
        addServerToggles()
    }

    fun show()
    {
        showPage(pageRoot)
    }

    override fun onDetach() {
        super.onDetach()
        context = null

    }

    override fun onBackPressed(): Boolean {
        Logger.log(logTag, "onBackButtonPressed")
        // Returns true after starting the close animation, so the back press is treated as
        // consumed by this page.
        super.onBackPressed()

        exitPage()

        return true
    }

    private fun exitPage()
    {
        // onDetach runs from the closePage callback, which clears the context once the close has
        // been requested.
        closePage(Runnable {
            onDetach()
        })

    }

    /**
     * Fills in a row's title and description and shows the start state. Clicking the visible "on"
     * view switches to "off" and runs offStateTask, while clicking the "off" view switches to "on"
     * and runs onStateTask. The row root is returned so that callers can reach its two views.
     */
    private fun addToggle(toggleRootViewId: Int, titleText: String, descriptionText: String, startState: Boolean, onStateTask: Runnable? = null, offStateTask: Runnable? = null): View {
        val toggleRootView: View = pageRoot.findViewById(toggleRootViewId)

        val titleTextView: TextView = toggleRootView.findViewById(R.id.toggle_title)
        val descriptionTextView: TextView = toggleRootView.findViewById(R.id.toggle_description)

        titleTextView.setText(titleText)

        descriptionTextView.setText(descriptionText)

        // Rows given an empty description, such as the server rows, hide the description line
        // completely.
        if (descriptionText.length == 0) {
            descriptionTextView.visibility = View.GONE
        }

        val toggleOn: View = toggleRootView.findViewById(R.id.toggle_on)
        val toggleOff: View = toggleRootView.findViewById(R.id.toggle_off)

        setToggleState(startState, toggleOn, toggleOff)

        // The lambda ignores its view argument; the two handlers differ only in which view they
        // hide and which task they run.
        toggleOn.setOnClickListener { view -> onToggleOnClicked(toggleOn, toggleOff, offStateTask, view) }
        toggleOff.setOnClickListener { view -> onToggleOffClicked(toggleOff, toggleOn, onStateTask, view) }

        return toggleRootView
    }

    private fun onToggleOnClicked(toggleOn: View, toggleOff: View, runnable: Runnable?, view: View?)
    {
        toggleOn.visibility = View.INVISIBLE
        toggleOff.visibility = View.VISIBLE

        if (runnable != null) {
            runnable.run()
        }
    }

    private fun onToggleOffClicked(toggleOff: View, toggleOn: View, runnable: Runnable?, view: View?)
    {
        toggleOff.visibility = View.INVISIBLE
        toggleOn.visibility = View.VISIBLE

        if (runnable != null)
            runnable.run()
    }

    /**
     * Exactly one of the two views is visible: true shows "on", and false shows "off".
     */
    private fun setToggleState(state: Boolean, toggleOn: View, toggleOff: View) {
        toggleOn.visibility = if (state) View.VISIBLE else View.INVISIBLE
        toggleOff.visibility = if (state) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Updates only the title text and leaves the row's visible state as it is.
     */
    private fun setToggleTitle(toggleRootViewId: Int, titleText: String) {
        val toggleRootView: View = pageRoot.findViewById(toggleRootViewId)
        val titleTextView: TextView = toggleRootView.findViewById(R.id.toggle_title)
        titleTextView.setText(titleText)
    }

    //
    // individual debug menu item implementations
    //
    private fun addAutoTesterToggle() {
        // The start state is read from ScrollTester, so reopening the page shows whether a scroll
        // test is already running.
        addToggle(
                R.id.autoTesterContainer,
                "Enable AutoTester",
                "AutoScrolling lists",
                ScrollTester.getRunning(),
                Runnable{
                    ScrollTester.setRunning(true)
                    ScrollTester.startScrollTest()
                },
                Runnable{
                    ScrollTester.setRunning(false)
                    ScrollTester.stopScrollTest()
                })
    }

    private fun addVideoInfoToggle() {
        addToggle(
                R.id.videoInfoContainer,
                "Show Video Info",
                "Show resolution, buffering overlaying each video",
                BaseVideoItemView.isVideoInfoEnabled(),
                Runnable{
                    BaseVideoItemView.setVideoInfoEnabled(true)
                },
                Runnable{
                    BaseVideoItemView.setVideoInfoEnabled(false)
                })
    }

    private fun addLogsToggle() {
        addToggle(
                R.id.logsContainer,
                "Generate Logs",
                "Enable logs output for Release build",
                Global.isLogsEnabled(),
                Runnable{
                    Global.setLogsEnabled(true)
                },
                Runnable{
                    Global.setLogsEnabled(false)
                })
    }

    //
    // SHL-2024-test-3 special debug menu section:
    //   implement toggles for the possible variant/config options
    //

    // for the SHL-2024-test-3 experiment, define the variant names expected to be found
    // on the server for this test variant set
    companion object FeedVariant {

        /**
         * Stored in the companion object, so it is shared by every page instance and lasts as long
         * as the process; none of this code writes it to preferences.
         */
        private var overrideEnabled: Boolean = false

        private val variantNames = arrayOf<String>(
                "v1_baseline",
                "v1_personalize_custom"
        )

        /**
         * A value of -1 means no variant has been picked yet. The first switch to "on" raises it
         * to 0 before it is ever used as an index.
         */
        private var variantIndex: Int = -1

        fun currentVariant(): String
        {
            if (isOverrideEnabled())
                return variantNames[variantIndex]

            return variantNames[0]
        }

        fun isOverrideEnabled(): Boolean
        {
            return overrideEnabled
        }

        fun setOverrideEnabled(enabled: Boolean)
        {
            overrideEnabled = enabled
        }

    }

    // turning the toggle on rolls through the variant options
    private fun addFeedVariantToggle() {

        val description = buildVariantSummary()

        addToggle(
                R.id.feedVariantContainer,
                description,
                "Set feed variant to use.  Turn off/on to cycle through variants.  Restart app to apply changes.",
                overrideEnabled,
                Runnable{
                    // The variant cycle advances the index and wraps it to zero. For example, -1
                    // becomes 0 (v1_baseline), then 1 (v1_personalize_custom), then 2 wraps to 0.
                    // Switching off leaves the index as it is, so the next switch on moves to the
                    // variant after the one last chosen.
                    FeedVariant.setOverrideEnabled(true)

                    // rotate to next variant
                    variantIndex = variantIndex + 1

                    // roll over
                    if (variantIndex == variantNames.size)
                        variantIndex = 0

                    // update the menu selection summary
                    val description = buildVariantSummary()
                    setToggleTitle(R.id.feedVariantContainer, description)

                    Global.setPortrait(true)
                },
                // use this as sort of a reset for the fake SHL-2024-test-3 experiment;
                // instead of either on or off, use it as reset to the specific variant the
                // server would have assigned
                Runnable{
                    // Turning the row off does not clear variantIndex. It only makes the summary
                    // and currentVariant fall back to the server group or the first entry.
                    FeedVariant.setOverrideEnabled(false)

                    val description = buildVariantSummary()
                    setToggleTitle(R.id.feedVariantContainer, description)

                    Global.setPortrait(true)
                })
    }

    private fun buildVariantSummary(): String {
        // With the override on, this gives the header line followed by the chosen name, such as
        // "v1_baseline". With it off, it asks AppInitializer for the experiment group and appends
        // " (from server)".
        val description = "Feed Variant Test Config:\n" + if (FeedVariant.isOverrideEnabled()) {
            FeedVariant.currentVariant()
        } else {
            val serverVariant = AppInitializer.getExperimentGroup(
                    "shl_2024_test_3"
            )
            "$serverVariant (from server)"
        }
        return description
    }

    private fun addServerToggles() {

        var prefs = Global.getPreferences(LockApplication.getAppContext())
        var currentServer = prefs.getString("authority_server", null)
        // A missing authority_server preference is treated the same as the production host.
        if (currentServer == null)
            currentServer = "api.backend.example"

        // At most one of these three flags is true. A stored host that matches none of them leaves
        // all three rows off.
        val useProductionServer: Boolean = (currentServer == "api.backend.example")
        val stageServer: Boolean = (currentServer == "api-stage.backend.example")
        val devServer: Boolean = (currentServer == "api-dev.backend.example")

        // No tasks are passed here, because the click handling for these rows is replaced further
        // down.
        val prodToggleRoot = addToggle(R.id.useProdServerContainer, "Use Prod Server", "", useProductionServer)
        val prodToggleOn: View = prodToggleRoot.findViewById(R.id.toggle_on)
        val prodToggleOff: View = prodToggleRoot.findViewById(R.id.toggle_off)

        val stageToggleRoot = addToggle(R.id.useStageServerContainer, "Use Stage Server", "", stageServer)
        val stageToggleOn: View = stageToggleRoot.findViewById(R.id.toggle_on)
        val stageToggleOff: View = stageToggleRoot.findViewById(R.id.toggle_off)

        val devToggleRoot = addToggle(R.id.useDevServerContainer, "Use Dev Server", "", devServer)
        val devToggleOn: View = devToggleRoot.findViewById(R.id.toggle_on)
        val devToggleOff: View = devToggleRoot.findViewById(R.id.toggle_off)

        // Each "off" listener that addToggle set is replaced, so picking a host updates all three
        // rows together. The "on" views keep the generic handler, which has no task.
        prodToggleOff.setOnClickListener { view -> selectProdServer(prodToggleOn, prodToggleOff, stageToggleOn, stageToggleOff, devToggleOn, devToggleOff, view) }
        stageToggleOff.setOnClickListener { view -> selectStageServer(prodToggleOn, prodToggleOff, stageToggleOn, stageToggleOff, devToggleOn, devToggleOff, view) }
        devToggleOff.setOnClickListener { view -> selectDevServer(prodToggleOn, prodToggleOff, stageToggleOn, stageToggleOff, devToggleOn, devToggleOff, view) }

        // The restart button lives directly in pageRoot rather than inside a toggle row.
        val restartButton: View = pageRoot.findViewById(R.id.restart_app)
        restartButton.setOnClickListener { view -> restartApp(view) }
    }


    /**
     * Exactly one server toggle ends up on. The new hosts are stored through HomeScreenUpdater, and
     * the toast says they apply only after a restart.
     */
    private fun selectProdServer(prodToggleOn: View, prodToggleOff: View, stageToggleOn: View, stageToggleOff: View, devToggleOn: View, devToggleOff: View, view: View?)
    {
        setToggleState(true, prodToggleOn, prodToggleOff)
        setToggleState(false, stageToggleOn, stageToggleOff)
        setToggleState(false, devToggleOn, devToggleOff)

        // The authority host and the config URL are changed together so that they always point at
        // the same environment.
        HomeScreenUpdater.instance.setAuthorityServer("api.backend.example")
        HomeScreenUpdater.instance.setConfigServer("https://appconfig.backend.example")

        showRestartToast()
    }

    private fun showRestartToast()
    {
        // Uses the page context, so it expects the page not to be detached yet.
        Toast.makeText(context, "Must restart app for server change to take effect", Toast.LENGTH_SHORT).show()
    }

    private fun selectStageServer(prodToggleOn: View, prodToggleOff: View, stageToggleOn: View, stageToggleOff: View, devToggleOn: View, devToggleOff: View, view: View?)
    {
        setToggleState(false, prodToggleOn, prodToggleOff)
        setToggleState(true, stageToggleOn, stageToggleOff)
        setToggleState(false, devToggleOn, devToggleOff)

        HomeScreenUpdater.instance.setAuthorityServer("api-stage.backend.example")
        HomeScreenUpdater.instance.setConfigServer("https://appconfig-stage.backend.example")

        showRestartToast()
    }

    private fun selectDevServer(prodToggleOn: View, prodToggleOff: View, stageToggleOn: View, stageToggleOff: View, devToggleOn: View, devToggleOff: View, view: View?)
    {
        setToggleState(false, prodToggleOn, prodToggleOff)
        setToggleState(false, stageToggleOn, stageToggleOff)
        setToggleState(true, devToggleOn, devToggleOff)

        HomeScreenUpdater.instance.setAuthorityServer("api-dev.backend.example")
        HomeScreenUpdater.instance.setConfigServer("https://appconfig-dev.backend.example")

        showRestartToast()
    }

    private fun restartApp(view: View?)
    {
        // The feed file is deleted before the network check, so it is removed even when no
        // relaunch follows.
        NcdHlUtils.deleteFeedFile()
        val handler = Handler(Looper.getMainLooper())
        // Posting to the main looper defers the relaunch until the current click handling has
        // finished.
        handler.post {
            restartAfterDelay()
        }
    }

    private fun restartAfterDelay()
    {
        // Without a network connection nothing more happens: tokens are kept and the app is not
        // relaunched.
        if (NcdHlUtils.isNetworkConnected())
        {
            // The activity is captured here, so the timer task still has it even if the field is
            // cleared later.
            val activity = context!! as Activity
            HomeScreenUpdater.instance.resetTokens()

            EventBus.getDefault().post(AppDataErasedEvent())

            // The timer waits 100 ms after the AppDataErasedEvent is posted, then runs its task
            // once.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel() // one run: its thread ends
                    // NEW_TASK starts the lock screen activity in a new task; the current activity
                    // is finished right after.
                    val intent = Intent(context, LockScreenActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    activity.finish()
                }
            }, 100L)
        }
    }
}
