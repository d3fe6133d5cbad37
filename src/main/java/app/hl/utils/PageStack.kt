package app.hl.utils

import app.feed2.BasePage
import com.samsung.android.interactivelockscreen.Global

/**
 * The pages shown over a host activity, the top one last. The activity hands its back, pause,
 * resume, configuration and destroy calls to the top page through here.
 */
class PageStack {
    private val pages = ArrayList<BasePage>()
    private var destroying = false

    /**
     * Null when the stack is empty.
     */
    fun top(): BasePage? = pages.lastOrNull()

    fun isEmpty(): Boolean = pages.isEmpty()

    fun push(page: BasePage) {
        // A page already on the stack is neither moved nor started again.
        if (pages.contains(page)) return
        val below = top()
        // The page below is paused before the new one is added, while it is still top.
        below?.dispatchPause()
        pages.add(page)
        Global.setVisiblePage(page.pageName)
        page.onStartPage()
        // A page shown over another is the resumed one, as the top page is after the activity's
        // onResume (the pages set their listeners there); the one below resumes when it is back on top.
        if (below != null) page.dispatchResume()
    }

    // Takes the page off the stack and tells the page below that its child has closed (not while
    // the host is destroying them all).
    fun remove(page: BasePage) {
        // A page not on the stack is ignored, so a second remove does nothing.
        if (!pages.remove(page)) return
        // Runs even while destroying; only the parent notifications are skipped.
        page.onStopPage()
        if (destroying) return
        val parent = top() ?: return
        Global.setVisiblePage(parent.pageName)
        parent.onChildPageClosed(page)
        // The parent learns of the close, is activated, then resumed, in that order.
        parent.onPageActivated()
        parent.dispatchResume()
    }

    fun onBackPressed(): Boolean = top()?.dispatchBackPressed() ?: false

    fun onPause() { top()?.dispatchPause() }

    fun onResume() { top()?.dispatchResume() }

    /**
     * A copy, so a page that changes the stack while handling this does not break the loop.
     */
    fun onConfigurationChanged() { pages.toList().forEach { it.dispatchConfigurationChanged() } }

    fun destroy() {
        // Never reset, so after destroy no removal notifies a parent.
        destroying = true
        // The top page goes first. The copy is needed because each dispatchDestroy removes its
        // page from pages.
        pages.toList().asReversed().forEach { it.dispatchDestroy() }
    }
}
