/*
 * Holds the end item of a liked-items list: a layout that carries a feed holder, a position index
 * and a busy spinner that is looked up only on demand. The index is -1 until setIndex is called.
 * The holder getter throws until setHolder has run. getBusySpinner returns null until
 * initBusySpinner has been called.
 */
package com.samsung.android.interactivelockscreen.views;

import app.feed.ContentItems;

import com.samsung.android.interactivelockscreen.R;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;

public final class LikedEndItemView extends ConstraintLayout {
    private int index;
    public ContentItems.Holder holder;
    /**
     * Guards the spinner lookup so findViewById runs at most once per view instance.
     */
    private boolean spinnerFound;
    private final String logTag = "NCD.HL.LikedEndItemView";
    private LottieAnimationView busySpinner;

    public LikedEndItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.index = -1;
    }

    private final void findBusySpinner() {
        if (this.spinnerFound) {
            return;
        }
        
        // The flag is set before the lookup, so every later call returns at once even if this
        // lookup throws.
        this.spinnerFound = true;
        View findViewById = findViewById(R.id.end_padding_spinner);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.end_padding_spinner)");
        this.busySpinner = (LottieAnimationView) findViewById;
    }
    
    public final void initBusySpinner() {
        findBusySpinner();
    }

    /**
     * Returns the spinner typed as a plain View; it is null until initBusySpinner has found it.
     */
    public final View getBusySpinner() {
        return this.busySpinner;
    }

    /**
     * Throws an uninitialized-property exception when setHolder was never called; setHolder itself
     * rejects null.
     */
    public final ContentItems.Holder getHolder() {
        ContentItems.Holder holder = this.holder;
        if (holder != null) {
            return holder;
        }
        Intrinsics.throwUninitializedPropertyAccessException("holder");
        return null;
    }
    public final void setHolder(ContentItems.Holder holder) {
        Intrinsics.checkNotNullParameter(holder, "<set-?>");
        this.holder = holder;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int i) {
        this.index = i;
    }
}
