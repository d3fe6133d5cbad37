/*
 * A text view that freezes its size: the first measurement taken after a text layout exists is
 * recorded, and every later measure reports it again, so changing the text does not resize the
 * view.
 */
package com.samsung.android.interactivelockscreen.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public final class NoResizeTextView extends AppCompatTextView {
    /**
     * -1 means the size is not yet captured. Passing -1 to setFirstWidth makes the next measure
     * record a new width.
     */
    private int firstWidth;
    private int firstHeight;

    public NoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.firstWidth = -1;
        this.firstHeight = -1;
    }

    public final int getFirstHeight() {
        return this.firstHeight;
    }

    public final int getFirstWidth() {
        return this.firstWidth;
    }

    // Keeps the size measured once a layout exists
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Before a layout exists, the normal measurement stands and nothing is recorded. Example:
        // with 200 by 48 pixels captured, a later pass that measures 260 by 48 for longer text
        // still reports 200 by 48.
        if (getLayout() != null) {
            if (this.firstWidth == -1) {
                this.firstWidth = getMeasuredWidth();
            }
            if (this.firstHeight == -1) {
                this.firstHeight = getMeasuredHeight();
            }
            setMeasuredDimension(this.firstWidth, this.firstHeight);
        }
    }

    public final void setFirstHeight(int i) {
        this.firstHeight = i;
    }

    public final void setFirstWidth(int i) {
        this.firstWidth = i;
    }
}
