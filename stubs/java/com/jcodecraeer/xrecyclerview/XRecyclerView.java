package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for XRecyclerView: a RecyclerView with a refresh/load-more listener and no header or
 * footer views. refresh() calls onRefresh; coming to rest at the end of the list calls onLoadMore
 * while load-more is enabled and nothing is loading.
 */
public class XRecyclerView extends RecyclerView {
    private LoadingListener mLoadingListener;
    private boolean mLoadingMoreEnabled = true;
    private boolean mRefreshing;
    private boolean mLoadingMore;

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    public XRecyclerView(Context context) {
        super(context);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    /**
     * No progress views are drawn, so the style is not used.
     */
    public void setRefreshProgressStyle(int style) {
    }

    public void setLoadingMoreProgressStyle(int style) {
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        mLoadingMoreEnabled = enabled;
    }

    public void refresh() {
        if (mLoadingListener != null) {
            mRefreshing = true;
            mLoadingListener.onRefresh();
        }
    }

    public void refreshComplete() {
        mRefreshing = false;
    }

    public void loadMoreComplete() {
        mLoadingMore = false;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && mLoadingListener != null && mLoadingMoreEnabled
                && !mRefreshing && !mLoadingMore && getAdapter() != null
                && getAdapter().getItemCount() > 0 && !canScrollVertically(1)) {
            mLoadingMore = true;
            mLoadingListener.onLoadMore();
        }
    }
}
