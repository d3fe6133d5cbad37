/*
 * Shows a two-column grid of category cards, lets the user pick at least three, and sends the
 * picks when Done is tapped. setupLayout builds one CategoryItem per grouping from
 * CategoryRepository. loadCategoriesAsync then binds them to the stored picks, preferring picks
 * whose earlier send failed, and applySelections records the first selection as a baseline. Each
 * card tap toggles its item and re-checks the Done button through the shared listener. Confirming
 * compares the current JSON with that baseline, sends any change through HomeScreenUpdater and
 * waits for a CategoriesSentEvent on the EventBus, with back blocked meanwhile; the page then
 * closes, and on failure it keeps the picks as unsent.
 */
package app.feed2

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.feed.CategoriesChangedEvent
import app.feed.CategoriesSentEvent
import app.feed.CategoryGroupingsAvailableEvent
import app.hl.utils.FeedAnalytics
import app.hl.utils.FeedConfig
import app.hl.utils.HomeScreenUpdater
import app.hl.utils.CategoryRepository
import app.hl.utils.Logger
import app.hl.utils.NcdHlUtils
import app.hl.utils.PageStack
import app.hl.utils.UserCategories
import app.hl.utils.VideoUtils
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.samsung.android.interactivelockscreen.Global
import com.samsung.android.interactivelockscreen.LockApplication
import com.samsung.android.interactivelockscreen.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page is registered on the EventBus from initialize until onDestroy. The context passed in
 * must be an Activity, because initialize casts it to one.
 */
open class SettingsCategoriesPage(pageStack: PageStack, context: Context) : BasePage(pageStack, "SettingsCategoriesPage") {
    private lateinit var activity: Activity
    private val tag = "NCD.HL.SettingsCategoriesPage"
    /**
     * Result name reported when the page closes through onBackPressed; the cancel button sets it
     * to "cancel", and otherwise "back" is used.
     */
    private var pendingAction: String? = null

    /**
     * JSON of the selection as first shown, captured once, or "unsent" when the picks of a failed
     * send are shown. Confirming compares against it to decide whether anything must be sent.
     */
    private var initialSelection = ""

    /**
     * Shared by every CategoryItem, so each toggle re-counts the picks and enables or dims Done.
     */
    private val itemListener: CategoryItemListener = object : CategoryItemListener {
        override fun onItemSelectionChanged(item: CategoryItem, isSelectedNow: Boolean) {
            Logger.log(tag, "itemSelectionChanged ${isSelectedNow}")
            updateDoneButton()
        }
    }

    /**
     * Done stays disabled while fewer than this many cards are selected.
     */
    private val minSelectionCount = 3
    var context: Context? = null
        private set

    /**
     * One entry per shown card, in the same order as CategoryRepository.getGroupings();
     * applySelections relies on that order to pair items with groupings by index.
     */
    private val categoryItems = ArrayList<CategoryItem>()
    /**
     * Main-thread handler for the delayed Done refresh and the spinner post;
     * removeCallbacksAndMessages(null) on it clears both.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * True from the moment a changed selection is sent until CategoriesSentEvent arrives; while
     * set, it blocks back and repeat sends.
     */
    private var submitting = false

    lateinit var categoriesRoot : View
    lateinit var categoriesPagePlaceholder: ConstraintLayout
    protected lateinit var cancelButton: MaterialCardView
    protected lateinit var cancelText: TextView
    lateinit var doneButton: MaterialCardView
    protected lateinit var nextBusySpinner: View

    init {
        this.context = context
        initialize()
    }

    private fun closeWithResult(result: String) {
        fadeOutThen({
            invokeAction {
                onDestroy()
            }
        })
        // The exit result is logged as soon as fadeOutThen has been called, with onDestroy handed
        // to it as the callback.
        FeedAnalytics.logPageExit(result)
    }

    private fun computeSideMarginPx(): Int {
        val screenWidthDp = Global.windowWidth / Global.displayScale
        // The screen width is taken in dp. If at least 380dp is available (360 plus 10 on each
        // side), the 360dp card is centered. For example, 400dp gives (400-360)/2 = 20dp per side.
        // Narrower screens get a fixed 10dp.
        val dp = when (screenWidthDp >= 360.0f + 2.0f * 10.0f) {
            true -> (screenWidthDp - 360.0f) / 2.0f
            false -> 10.0f
        }
        return (dp * Global.displayScale).toInt()
    }

    private fun countSelected(): Int {
        return categoryItems.count { it.isSelected }
    }

    /**
     * Builds {"category_grouping_uuids": [...]} with the selected ids in card order. For example,
     * cards A, B and C with A and C picked give ["A","C"]. Because the order follows the
     * groupings, equal selections give equal strings, which confirmSelection compares.
     */
    private fun buildSelectedJson(): JSONObject {
        val json = JSONObject()
        val ids = JSONArray()
        json.put("category_grouping_uuids", ids)
        for (item in categoryItems) {
            if (item.isSelected) {
                ids.put(item.groupUuid)
            }
        }
        return json
    }

    private fun initialize() {
        // From here until onDestroy the page receives both @Subscribe events below.
        EventBus.getDefault().register(this)
        super.setBusy(false)
        // Throws ClassCastException if the context is not an Activity.
        activity = context as Activity
        Logger.log(tag, "*** isThinDisplay: ${VideoUtils.isTallScreen()}")
        Logger.log(tag, "*** screenW/H: ${Global.windowWidth}x${Global.windowHeight}")
        categoriesPagePlaceholder = activity.findViewById(R.id.categoriesPagePlaceholder)
        // Hidden here; showPageContent later passes it to showContent.
        categoriesPagePlaceholder.visibility = View.INVISIBLE
        setupLayout()
    }

    /**
     * Only visible cells become CategoryItems. A hidden cell, such as the empty second slot of an
     * odd last row, is set INVISIBLE, which unlike GONE still takes up layout space.
     */
    private fun setupCategoryItem(parent: ViewGroup, resId: Int, visible: Boolean = true) {
        val item = parent.findViewById<ConstraintLayout>(resId)
        // On screens wider than 320dp each card gets a fixed 138:86 width-to-height ratio; narrow
        // screens keep the layout's own sizing.
        if (!isNarrowScreen()) {
            val params = item.layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "138:86"
            item.layoutParams = params
        }
        if (visible) {
            categoryItems.add(CategoryItem(item, itemListener))
        } else {
            item.visibility = View.INVISIBLE
        }
    }

    /**
     * Binds the i-th item to the i-th grouping and marks it selected if its uuid is in the array.
     * The baseline is captured only while initialSelection is still empty, so later calls after a
     * configuration change leave it alone.
     */
    private fun applySelections(selectedJSONArray: JSONArray) {
        val categories = CategoryRepository.getGroupings()
        var index = 0
        for (item in categoryItems) {
            if (index < categories.size) {
                item.bind(categories[index], selectedJSONArray)
                index += 1
            }
        }
        if (initialSelection.isEmpty()) {
            initialSelection = buildSelectedJson().toString()
        }
    }

    private fun isNarrowScreen(): Boolean {
        // Narrow means at most 320dp wide; for example, 720px at scale 2.25 is exactly 320dp and
        // counts as narrow.
        if (Global.windowWidth / Global.displayScale <= 320.0f) {
            return true
        }
        return false
    }

    protected fun confirmSelection() {
        // Returns silently once the page is destroyed (context is null) or while it is not active.
        if (!isPageActive() || (context == null)) {
            return
        }
        Logger.log(tag, "handleSelectionConfirmed")
        // Unchanged picks close the page without any network call, but the selectable list is
        // still refreshed from the current groupings.
        if (initialSelection == buildSelectedJson().toString()) {
            Logger.log(tag, "handleSelectionConfirmed: no preference changes made")
            closeWithResult("done")
            UserCategories.setSelectableCategories(CategoryRepository.getGroupingIds())
            return
        }

        // Changes need the network; without it a toast is shown and the page stays open.
        if (!NcdHlUtils.isNetworkConnected()) {
            Toast.makeText(context!!, context!!.resources.getString(R.string.no_network), Toast.LENGTH_LONG).show()
            return
        }

        // A second tap while a send is pending, or fewer than three picks, does nothing.
        if (!submitting && hasMinimumSelection()) {
            val selectedJson = buildSelectedJson().toString()
            Logger.log(tag, "categoryselectionJsonString: $selectedJson")

            HomeScreenUpdater.instance.sendUserCategoryPreferences(selectedJson)
            // The picks are stored locally and the user is marked as having chosen before the
            // server replies; a failed reply only adds the unsent copy.
            UserCategories.setCategorySelections(selectedJson)
            UserCategories.setSelectableCategories(CategoryRepository.getGroupingIds())
            UserCategories.markSelected()

            submitting = true

            // This also drops the pending Done refresh. The spinner appears only if no reply
            // arrives within 1 s, and the reply handler removes this post.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                showBusySpinner(this)
            }, 1000)

            FeedAnalytics.logSetLockscreenCategoryPreferences()
        }
    }

    protected fun hasMinimumSelection(): Boolean {
        return countSelected() >= minSelectionCount
    }

    protected open fun updateDoneButton() {
        // Below three picks, Done is dimmed to 40% and ignores taps.
        if (hasMinimumSelection()) {
            doneButton.isClickable = true
            doneButton.alpha = 1.0f
        } else {
            doneButton.isClickable = false
            doneButton.alpha = 0.4f
        }
    }

    override fun onConfigurationChanged() {
        Logger.log(tag, "handleConfigurationChange")
        super.onConfigurationChanged()
        // The current picks are read before setupLayout discards the items, then re-applied to the
        // rebuilt ones.
        val selectedJSONArray = buildSelectedJson().getJSONArray("category_grouping_uuids")
        setupLayout()
        applySelections(selectedJSONArray)
    }

    /**
     * Rebuilds from scratch, so it can run again: old views and items are dropped first. Each row
     * holds two cards. For 5 groupings, rows start at index 0, 2 and 4, and the last row's second
     * card is hidden because 5 < 5 is false.
     */
    protected open fun setupLayout() {
        Logger.log(tag, "*** setupLayout")
        categoriesPagePlaceholder.removeAllViews()
        categoryItems.clear()
        Logger.log(tag, "*** load settings_categories_page2x3")
        LayoutInflater.from(context).inflate(R.layout.settings_categories_page2x3, categoriesPagePlaceholder)
        categoriesRoot = activity.findViewById(R.id.settings_categories_page)
        val container = categoriesRoot.findViewById<LinearLayout>(R.id.category_rows_container)
        val categories = CategoryRepository.getGroupings()
        bindCategoryGroups(categories)
        val count = categories.size
        val step = 2
        var index = 0
        while (index < count) {
            // Inflated without a parent, so addView gives it LinearLayout params from the
            // container, which the cast below expects.
            val rowLayout = LayoutInflater.from(context).inflate(R.layout.settings_categories_item_row2, null) as ViewGroup
            container.addView(rowLayout)
            // Rows after the first get double the item spacing on top, and the last row (index + 2
            // >= count) also gets the edge spacing below.
            if (index > 0) {
                val layoutParams = rowLayout.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = context!!.resources.getDimension(R.dimen.category_spaceing_between_items).toInt() * 2
                if (index + 2 >= count) {
                    layoutParams.bottomMargin = context!!.resources.getDimension(R.dimen.category_spaceing_from_edge).toInt()
                }
                rowLayout.layoutParams = layoutParams
            }
            setupCategoryItem(rowLayout, R.id.category_item_1)
            setupCategoryItem(rowLayout, R.id.category_item_2, index + 1 < count)
            index += step
        }
        adjustCardMargins()
        // Returning true consumes every touch on the page root.
        categoriesRoot.setOnTouchListener { _, _ -> true }
        cancelButton = categoriesRoot.findViewById(R.id.categories_cancel)
        cancelButton.setOnClickListener {
            // Cancel takes the same path as back, only with a different result name.
            pendingAction = "cancel"
            onBackPressed()
        }
        cancelText = categoriesRoot.findViewById(R.id.categories_cancel_text)

        doneButton = categoriesRoot.findViewById(R.id.categories_done)
        doneButton.setOnClickListener {
            confirmSelection()
        }
        nextBusySpinner = categoriesRoot.findViewById(R.id.next_busy_iv)
        // The Done button state is refreshed 250 ms after layout, on the main thread.
        handler.postDelayed({
            updateDoneButton()
        }, 250)
    }

    private fun adjustCardMargins() {
        // Applies the side margins from computeSideMarginPx to the bottom card.
        val bottomCard = categoriesRoot.findViewById<MaterialCardView>(R.id.bottom_card_2x3)
        val layoutParams = bottomCard.layoutParams as ConstraintLayout.LayoutParams
        val sideMargin = computeSideMarginPx()
        layoutParams.marginStart = sideMargin
        layoutParams.marginEnd = sideMargin
        bottomCard.layoutParams = layoutParams
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CategoriesSentEvent) {
        Logger.log(tag, "onMessageEvent: UserCategoryPreferencesSent - successful: ${event.isSuccessful()}")
        submitting = false
        nextBusySpinner.visibility = View.INVISIBLE
        handler.removeCallbacksAndMessages(null)
        if (event.isSuccessful()) {
            NcdHlUtils.deleteFeedFile()
            EventBus.getDefault().post(CategoriesChangedEvent())
        } else {
            Toast.makeText(context!!, context!!.resources.getString(R.string.sending_failed), Toast.LENGTH_LONG).show()
            val selectedJson = buildSelectedJson().toString()
            FeedConfig.saveUnsentCategories(selectedJson)
        }
        closeWithResult("done")
    }

    // Groupings that arrive after the page was built (on-boarding opens it right after login is
    // requested) are laid out as after a configuration change, keeping the picks made so far.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CategoryGroupingsAvailableEvent) = onConfigurationChanged()

    /**
     * Always reports the press as handled. An inactive page ignores it, and during a send the
     * press is swallowed so the page cannot close before the reply arrives.
     */
    override fun onBackPressed(): Boolean {
        if (!isPageActive()) {
            return true
        }

        // disable back button while sending category selection
        if (submitting) {
            return true
        }

        Logger.log(tag, "onBackButtonPressed")
        super.onBackPressed()
        val result = pendingAction ?: "back"
        closeWithResult(result)
        return true
    }

    /**
     * After this, confirmSelection returns early because context is null, and no further events
     * are delivered.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        context = null
    }

    open fun loadCategoriesAsync() {
        // Posted through a new main-thread Handler, so clearing the handler field's callbacks does
        // not cancel it.
        Handler(Looper.getMainLooper()).post(Runnable {
            showPageContent(this)
        })
    }

    companion object {
        private fun invokeAction(action: () -> Unit) {
            action.invoke()
        }

        private fun showPageContent(page: SettingsCategoriesPage) {
            // Unsent picks from a failed send take priority over the last sent ones. They are
            // cleared once shown, so they are offered again only if the next send fails too.
            var selectedCategories = FeedConfig.unsentCategories()
            if (selectedCategories.isEmpty()) {
              selectedCategories = UserCategories.getCategorySelections()
                Logger.log(page.tag, "Show using sent-data")
            } else {
                Logger.log(page.tag, "Show using unsent-data")
                // The unsent picks still have to be sent, so no selection matches their baseline.
                page.initialSelection = "unsent"
            }
            val selectedJSONArray = UserCategories.parseSelectedCategories(selectedCategories)
            page.applySelections(selectedJSONArray)
            page.showContent(page.categoriesPagePlaceholder)
            FeedConfig.clearUnsentCategories()
        }

        private fun showBusySpinner(page: SettingsCategoriesPage) {
            page.nextBusySpinner.visibility = View.VISIBLE
        }
    }

    /**
     * Wraps one card view. Tapping its background card toggles isSelected, swaps the selected and
     * unselected badges, and reports the change to the listener.
     */
    class CategoryItem(private val itemRootView: View, private val listener: CategoryItemListener) {
        private val unselectedBadge: View = itemRootView.findViewById(R.id.not_selected_icon)
        private val selectedBadge: View = itemRootView.findViewById(R.id.selected_icon)
        private val iconView: ImageView = itemRootView.findViewById(R.id.category_item_iv)
        private val labelView: TextView = itemRootView.findViewById(R.id.category_item_tv)

        var isSelected = false
            private set

        var groupUuid = ""
            private set

        init {
            itemRootView.findViewById<MaterialCardView>(R.id.background_card).setOnClickListener {
                onItemClicked(this, it)
            }
        }

        private fun setSelectedState(selected: Boolean) {
            isSelected = selected
            unselectedBadge.visibility = when (!isSelected) {
                true -> View.VISIBLE
                false -> View.INVISIBLE
            }
            selectedBadge.visibility = when (isSelected) {
                true -> View.VISIBLE
                false -> View.INVISIBLE
            }
        }

        private fun applyPressState(pressed: Boolean) {
            // Selected cards are drawn shrunk to 95% with the icon at 65% alpha; this sets that
            // look immediately.
            val scale = if (pressed) 0.95f else 1.00f
            val iconAlpha = if (pressed) 0.65f else 1.00f
            itemRootView.scaleX = scale
            itemRootView.scaleY = scale
            iconView.alpha = iconAlpha
        }

        private fun animatePress() {
            // Gives the same look as applyPressState, but animated over 50 ms and chosen from the
            // new isSelected.
            val scale = if (isSelected) 0.95f else 1.00f
            val iconAlpha = if (isSelected) 0.65f else 1.00f
            itemRootView.animate().scaleX(scale).scaleY(scale).setInterpolator(AccelerateInterpolator()).setDuration(50L)
            iconView.animate().alpha(iconAlpha).setInterpolator(AccelerateInterpolator()).setDuration(50L)
        }

        /**
         * Binding only ever selects, never deselects. Fresh items from setupLayout start
         * unselected, so after a rebuild only the listed ids end up selected. The listener is not
         * called here, and the icon is loaded only when an image URL is present.
         */
        fun bind(categoryGroup: CategoryRepository.CategoryGrouping, selectedIds: JSONArray) {
            val iconUrl = categoryGroup.imageUrl
            if (iconUrl.isNotEmpty()) {
                Glide.with(LockApplication.appContext).load(iconUrl).into(iconView)
            }
            labelView.text = categoryGroup.title
            groupUuid = categoryGroup.uuid
            for (i in 0 until selectedIds.length()) {
                // Compares with ==, so only entries equal to the uuid string match.
                if (selectedIds.get(i) == groupUuid) {
                    setSelectedState(true)
                    applyPressState(true)
                    break
                }
            }
        }

        companion object {
            private fun onItemClicked(item: CategoryItem, view: View) {
                // State changes first, so the listener sees the new count and the animation uses
                // the new state.
                item.setSelectedState(!item.isSelected)
                item.listener.onItemSelectionChanged(item, item.isSelected)
                item.animatePress()
            }
        }
    }

    /**
     * Implemented once per page, by itemListener.
     */
    interface CategoryItemListener {
        fun onItemSelectionChanged(item: CategoryItem, isSelectedNow: Boolean)
    }

    /**
     * Hook that setupLayout calls with the groupings before the rows are built; it does nothing
     * here.
     */
    protected open fun bindCategoryGroups(categories: List<CategoryRepository.CategoryGrouping>) {
    }
}
