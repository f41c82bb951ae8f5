package com.almevio.txt;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that explicitly detaches the adapter on {@link #onDetachedFromWindow}.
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

    /*
     * Drop the adapter and recycle its views once this view is detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Super runs first so RecyclerView completes its own detach; afterwards no adapter
        // remains, so a reattached view shows nothing until an adapter is set again.
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}
