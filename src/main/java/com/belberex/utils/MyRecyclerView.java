/*
 * RecyclerView that notifies a listener when a downward scroll leaves the last item in view. Each
 * constructor registers the same scroll listener, which reads the layout manager's counts on every
 * scroll event.
 */
package com.belberex.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class MyRecyclerView extends RecyclerView {
    public OnBottomReachedListener bottomReachedListener;
    public OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only downward scrolls (positive dy) are checked, so scrolling up near the end never
            // fires the listener.
            if (dy > 0) {
                int visibleItemCount = Objects.requireNonNull(getLayoutManager()).getChildCount();
                int totalItemCount = getLayoutManager().getItemCount();
                // The cast requires a LinearLayoutManager or a subclass of it.
                int pastVisibleItems = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                // Example: with 10 items, first visible position 6 and 4 children laid out, 4 + 6
                // = 10 reaches the total, so the listener fires; it may fire again on each further
                // downward scroll event while the end stays in view.
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    if (bottomReachedListener != null) {
                        bottomReachedListener.onBottomReached(recyclerView);
                    }
                }
            }
        }
    };

    public OnBottomReachedListener getOnBottomReachedListener() {
        return bottomReachedListener;
    }


    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.bottomReachedListener = onBottomReachedListener;
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addOnScrollListener(scrollListener);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(scrollListener);
    }

    public MyRecyclerView(Context context) {
        super(context);
        addOnScrollListener(scrollListener);
    }

    public interface OnBottomReachedListener {
        /**
         * Callback method to be invoked when the RecyclerView has been scrolled to the bottom.
         */
        void onBottomReached(RecyclerView recyclerView);
    }


}
