/*
 * Drops its adapter each time the view leaves the window, recycling the existing item views, so a
 * detached list no longer holds on to its adapter or the views that adapter bound.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that removes its adapter when it is detached.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true removes and recycles the current child
        // views rather than keeping them for a later adapter.
        swapAdapter(null, true);
    }
}
