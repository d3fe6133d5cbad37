/*
 * Fades a page's root view in and out and keeps its open, closing, busy and paused flags in step
 * with the page stack. showView puts the page on the stack at once, before the fade, and only when
 * the fade ends clears busy and calls onPageShown, onPageActivated and the caller's callback. The
 * close helpers set closing, fade and slide the root, then detach hides it and takes it off the
 * stack, which resumes the page below. The stack calls the dispatch methods, which reach the
 * several names pages override for pause, resume, back, configuration changes and destroy.
 */
package app.feed2

import android.view.View
import app.hl.utils.PageStack

/**
 * A full-screen page over views of the host activity: shown by fading its root view in, which
 * puts it on the page stack, and closed by fading it out, which takes it off. The pages name the
 * same lifecycle calls in several ways; the dispatch methods reach each name a page overrides.
 */
open class BasePage(val pageStack: PageStack, val pageName: String) {
    private var pageRoot: View? = null
    private var open = false
    private var closing = false
    private var busy = false
    private var paused = false
    private var interactive = true

    // -- showing and closing ---------------------------------------------

    fun showView(view: View, onShown: (() -> Unit)? = null) {
        pageRoot = view
        open = true
        closing = false
        // The push happens before the fade starts, so the page is already on top, and push has
        // already paused the page below, while it is still transparent; isBusy stays true until
        // the fade ends.
        pageStack.push(this)
        busy = true
        // Alpha starts at 0, so a root left transparent by an earlier close, or shown for the
        // first time, fades in from nothing.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(FADE_MS).withEndAction {
            busy = false
            onPageShown()
            onPageActivated()
            onShown?.invoke()
        }.start()
    }

    fun showPage(view: View) = showView(view)
    fun showContent(view: View) = showView(view)
    fun fadeInView(view: View, action: () -> Unit) = showView(view, action)
    fun runAfterFadeIn(view: View, action: () -> Unit) = showView(view, action)

    private fun close(offset: Float, action: () -> Unit) {
        val view = pageRoot
        closing = true
        // With nothing visible to fade (a page never shown, or a root already hidden), the page
        // detaches and the action runs at once, before close returns.
        if (view == null || view.visibility != View.VISIBLE) {
            detach()
            action()
            return
        }
        busy = true
        view.animate().alpha(0f).translationY(offset).setDuration(FADE_MS).withEndAction {
            busy = false
            // The slide is undone after the fade, so the next showView, which only sets alpha,
            // starts from the rest position; alpha stays 0 until then.
            view.translationY = 0f
            detach()
            action()
        }.start()
    }

    fun hidePage(onHidden: () -> Unit) = close(0f, onHidden)
    fun closePage(onClosed: Runnable) = close(0f) { onClosed.run() }
    fun dismissAfter(action: () -> Unit) = close(0f, action)
    fun fadeOutThen(action: () -> Unit) = close(0f, action)
    fun runAfterFadeOut(action: () -> Unit) = close(0f, action)
    /**
     * The offset feeds translationY in pixels: 200f slides the root 200 px down while it fades,
     * and every other close helper passes 0f, so they only fade.
     */
    fun animateOut(onDone: () -> Unit, offset: Float) = close(offset, onDone)

    // Hides the root at once and takes the page off the stack.
    private fun detach() {
        pageRoot?.visibility = View.GONE
        open = false
        closing = false
        // PageStack.remove returns early for a page not on the stack, so repeated detaches, such
        // as the five default destroy calls in dispatchDestroy, only re-hide the root after the
        // first.
        pageStack.remove(this)
    }

    // -- state --------------------------------------------------------------

    fun isOpen(): Boolean = open
    fun isPageOpen(): Boolean = open
    /**
     * Between close() and the end of its fade, isOpen is still true but this is false.
     */
    fun isPageActive(): Boolean = open && !closing
    fun isClosing(): Boolean = closing
    fun isPageClosing(): Boolean = closing
    fun isTop(): Boolean = pageStack.top() === this
    fun isBusy(): Boolean = busy
    fun isPaused(): Boolean = paused

    open fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun setInteractive(enabled: Boolean) {
        interactive = enabled
    }

    // -- calls the pages override ---------------------------------------------

    open fun updateCardLayout() {}
    open fun updateCardMargins() {}
    open fun adjustMargins() {}
    open fun onConfigurationChanged() {}

    /**
     * In the dispatch chains below, the first of these names to return true stops the rest, so a
     * page that overrides two of them and returns true from the first never runs the second.
     */
    open fun handlePause(): Boolean = false
    open fun handlePausePage(): Boolean = false
    open fun onPause(): Boolean = false
    open fun handleResume(): Boolean = false
    open fun handleResumePage(): Boolean = false
    open fun onResume(): Boolean = false

    /**
     * If all three return false, PageStack.onBackPressed returns false and the activity falls back
     * to its default back handling.
     */
    open fun handleBackPressed(): Boolean = false
    open fun onBackButtonPressed(): Boolean = false
    open fun onBackPressed(): Boolean = false

    /**
     * Each destroy name detaches by default; an override that skips super leaves detaching to the
     * others in dispatchDestroy.
     */
    open fun release() { detach() }
    open fun onClose() { detach() }
    open fun onDetach() { detach() }
    open fun onDestroy() { detach() }
    open fun onPageDestroy() { detach() }

    open fun onStartPage() {}
    open fun onStopPage() {}
    open fun onPageShown() {}
    open fun onPageActivated(): Boolean = false
    open fun onChildPageClosed(page: BasePage) {}
    open fun pauseCurrentVideo(userInitiated: Boolean, showOverlay: Boolean) {}
    open fun playCurrentVideo(rewindToStart: Boolean, fadeInVolume: Boolean) {}

    // -- dispatch from the page stack ------------------------------------------

    fun dispatchBackPressed(): Boolean = handleBackPressed() || onBackButtonPressed() || onBackPressed()

    fun dispatchPause() {
        paused = true
        // The flag is set before the chain runs, so overrides already see isPaused true; the
        // chain's result is discarded.
        handlePause() || handlePausePage() || onPause()
    }

    fun dispatchResume() {
        paused = false
        handleResume() || handleResumePage() || onResume()
    }

    fun dispatchConfigurationChanged() {
        // The layout hooks run in this fixed order, each one whether or not a page overrides the
        // others.
        onConfigurationChanged()
        updateCardLayout()
        updateCardMargins()
        adjustMargins()
    }

    fun dispatchDestroy() {
        // Unlike the pause and resume chains, all five calls run.
        release()
        onClose()
        onDetach()
        onDestroy()
        onPageDestroy()
    }

    companion object {
        /**
         * Used for the fade in and the fade out alike.
         */
        private const val FADE_MS = 300L
    }
}
