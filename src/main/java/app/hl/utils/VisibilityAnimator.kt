/*
 * Runs one-shot view animations. animateColor tints an ImageView from one ARGB color to another
 * with a multiply color filter. animateWidth resizes a view's layout width between two pixel
 * values and can hide the view when the width reaches zero. Both make the view visible first, then
 * drive a single ValueAnimator inside an AnimatorSet whose interpolator shapes the timing.
 */
package app.hl.utils

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.ImageView

object VisibilityAnimator {
    fun animateColor(imageView: ImageView, duration: Long, fromState: Int, toState: Int) {
        // set visible
        imageView.visibility = View.VISIBLE
        val animator: ValueAnimator =
            ValueAnimator.ofArgb(fromState, toState).setDuration(duration)
        animator.addUpdateListener {
            updateColorFilter(imageView, it)
        }
        val animatorSet = AnimatorSet()
        animatorSet.play(animator)
        // The color fade always decelerates; unlike animateWidth, the caller cannot choose the
        // interpolator.
        animatorSet.interpolator = DecelerateInterpolator()
        animatorSet.start()
    }

    fun animateWidth(
        view: View,
        duration: Long,
        fromState: Int,
        toState: Int,
        hideViewWhenZero: Boolean = true,
        interpolator: Interpolator = AccelerateInterpolator()
    ) {
        // set visible
        view.visibility = View.VISIBLE

        val animator: ValueAnimator =
            ValueAnimator.ofInt(fromState, toState).setDuration(duration)
        animator.addUpdateListener {
            updateViewWidth(view, hideViewWhenZero, it)
        }
        val animatorSet = AnimatorSet()
        animatorSet.play(animator)
        animatorSet.interpolator = interpolator
        animatorSet.start()
    }

    private fun updateViewWidth(
        view: View, hideViewWhenZero: Boolean, updatedAnimation: ValueAnimator
    ) {
        // The view must already have layout params, for example from being added to a parent, or
        // this dereference fails.
        val layoutParams: ViewGroup.LayoutParams = view.layoutParams
        val newSize = updatedAnimation.animatedValue as Int
        layoutParams.width = newSize
        // animateWidth(view, 200, 300, 0) ends with the view GONE; a later animateWidth call makes
        // it VISIBLE again.
        if (hideViewWhenZero && newSize == 0) {
            view.visibility = View.GONE
        }
        // Changing layoutParams alone does not resize the view; requestLayout makes the new width
        // take effect.
        view.requestLayout()
    }

    private fun updateColorFilter(
        imageView: ImageView, updatedAnimation: ValueAnimator
    ) {
        val colorValue = updatedAnimation.animatedValue as Int
        // MULTIPLY scales each pixel by the color, so opaque white leaves the image unchanged and
        // opaque black turns it black.
        imageView.setColorFilter(colorValue, PorterDuff.Mode.MULTIPLY)
    }
}
