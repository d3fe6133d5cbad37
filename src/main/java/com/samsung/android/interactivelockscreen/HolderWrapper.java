package com.samsung.android.interactivelockscreen;

import k5.l_2;

/**
 * Holds a non-null view holder so that it can be passed around as a single value.
 */
public final class HolderWrapper
{
    private final ItemAdapter.ViewHolder holder;

    public HolderWrapper(ItemAdapter.ViewHolder holder) {
        l_2.e(holder, "holder");
        this.holder = holder;
    }

    public final ItemAdapter.ViewHolder getHolder() {
        return holder;
    }
}
