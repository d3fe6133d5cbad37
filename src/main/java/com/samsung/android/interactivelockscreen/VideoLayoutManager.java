/*
 * A LinearLayoutManager that scrolls smoothly at a speed set by how far the target item is, and
 * lays out extra space beyond the viewport. smoothScrollToPosition works out scrollMsPerInch from
 * the target view's y offset and the screen height. The LinearSmoothScroller it starts reads that
 * field to get its speed per pixel. setExtraSpace stores a pixel amount that
 * calculateExtraLayoutSpace applies at both ends.
 */
package com.samsung.android.interactivelockscreen;

import app.hl.utils.Logger;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

import kotlin.jvm.internal.Intrinsics;

public final class VideoLayoutManager
    extends LinearLayoutManager
{
    private final String tag;

    private final float baseMsPerInch;
    private final float minMsPerInch;
    private final float decelerationFactor;
    private float scrollMsPerInch;
    private int extraSpace;
    /**
     * Read once in the constructor and never updated afterwards.
     */
    private int screenHeight;

    public VideoLayoutManager(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        tag = "NCD.HL.VideoLayoutManager";
        baseMsPerInch = 120.0f;
        minMsPerInch = 10.0f;
        decelerationFactor = 0.65f;
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics;
        // 2500 px stands in when no display metrics are available, which keeps the division in smoothScrollToPosition
        // away from zero.
        this.screenHeight = (resources == null || (displayMetrics = resources.getDisplayMetrics()) == null) ? 2500 : displayMetrics.heightPixels;
    }

    /**
     * Picks a speed from the target's offset, then starts a new LinearSmoothScroller toward
     * position i. Any exception along the way is logged and no scroll starts.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int i) {
        float targetY;
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        try {
            View targetView = findViewByPosition(i);
            if (targetView != null) {
                targetY = targetView.getY();
            } else {
                // A target with no laid-out view counts as a full screen away. That gives a
                // distance factor of 0, so the speed falls to the 10 ms floor.
                targetY = screenHeight;
            }
            // Time per inch shrinks with the target's distance, bounded below by minMsPerInch
            float distanceFactor = (screenHeight - Math.abs(targetY)) / ((float) screenHeight);
            // Example with screenHeight 2000 and target y 1000: factor 0.5, then 120 × 0.5 = 60,
            // times 0.35 gives 21, and max(21, 10) = 21 ms per inch. A target beyond one screen
            // gives a negative factor and takes the floor of 10.
            float calculatedMsPerInch = baseMsPerInch * distanceFactor;
            float deceleratedMsPerInch = calculatedMsPerInch * (1f - decelerationFactor);
            scrollMsPerInch = Math.max(deceleratedMsPerInch, minMsPerInch);
            Logger.INSTANCE.info(tag, "target: " + i + ", dy: " + targetY + ", scrollMsPerInch: " + scrollMsPerInch);
            RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    Intrinsics.checkNotNullParameter(displayMetrics, "displayMetrics");
                    // Dividing by densityDpi turns ms per inch into ms per pixel. The field is
                    // read when the scroller asks for it, so it uses the value set just before the
                    // scroll started.
                    return scrollMsPerInch / displayMetrics.densityDpi;
                }
            };
            scroller.setTargetPosition(i);
            startSmoothScroll(scroller);
        } catch (Exception e) {
            Logger.INSTANCE.warn(tag, "smoothScrollToPosition exception: " + e.getMessage());
        }
    }

    public final void setExtraSpace(int i) {
        this.extraSpace = i;
    }

    /**
     * Both the start and end slots get the same extraSpace in pixels, which is 0 until
     * setExtraSpace is called.
     */
    @Override
    protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(extraLayoutSpace, "extraLayoutSpace");
        extraLayoutSpace[0] = this.extraSpace;
        extraLayoutSpace[1] = this.extraSpace;
    }
}
