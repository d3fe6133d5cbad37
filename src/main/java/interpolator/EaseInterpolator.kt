package interpolator

import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

/**
 * The "ease" curve, cubic Bezier (0.25, 0.1) (0.25, 1): a quick start that slows into place.
 */
class EaseInterpolator : Interpolator by PathInterpolator(0.25f, 0.1f, 0.25f, 1f)
