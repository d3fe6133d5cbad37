/*
 * Wraps one ItemAdapter.ViewHolder, rejecting null when constructed, so it can be passed around as
 * a single object and read back with getHolder.
 */
package com.samsung.android.interactivelockscreen;

import kotlin.jvm.internal.Intrinsics;

public final class HolderWrapper
{
    private final ItemAdapter.ViewHolder holder;

    public HolderWrapper(ItemAdapter.ViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        this.holder = holder;
    }

    public final ItemAdapter.ViewHolder getHolder() {
        return holder;
    }
}
