/*
 * Small working replacement of the pull-to-refresh library's PullToRefreshBase (the library is
 * served by no registry here), written from the app's calls: a layout that holds one list or grid
 * and calls its OnRefreshListener when the user pulls down from the top of it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * This stub has only these two modes, while the library's Mode also offers PULL_FROM_END and
     * BOTH.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final int mPullDistance;
    private OnRefreshListener<T> mOnRefreshListener;
    private Mode mMode = Mode.PULL_FROM_START;
    private boolean mEnabled = true;
    private boolean mRefreshing;
    private float mDownY = -1;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Shows or hides the "refreshing" indicator. */
    protected abstract void onRefreshingChanged(boolean refreshing);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        onRefreshingChanged(false);
    }

    private boolean isReadyForPull() {
        if (!mEnabled || mMode == Mode.DISABLED || mRefreshing || mOnRefreshListener == null) {
            return false;
        }
        if (mRefreshableView instanceof AbsListView) {
            AbsListView list = (AbsListView) mRefreshableView;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return mRefreshableView.getScrollY() == 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isReadyForPull() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // The library refreshes only when the finger is lifted after pulling past its
                // header. Here the refresh starts during the move, once the finger is four touch
                // slops below where it went down (32 px with an 8 px slop).
                if (mDownY >= 0 && event.getY() - mDownY > mPullDistance && isReadyForPull()) {
                    mDownY = -1;
                    mRefreshing = true;
                    onRefreshingChanged(true);
                    mOnRefreshListener.onRefresh(this);
                    return true;
                }
                break;
            default:
                mDownY = -1;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mRefreshing || super.onTouchEvent(event);
    }
}
