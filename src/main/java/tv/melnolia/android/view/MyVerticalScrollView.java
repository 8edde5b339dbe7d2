/*
 * A ScrollView linked with a partner in the same way as the horizontal one. Positions set by the
 * user go to the partner with setScrollY, flings and touch-down events are forwarded, and guard
 * flags stop the echo. Over-scroll effects are off. setScrollingLocked makes the view refuse new
 * gestures and stop intercepting touches meant for its children.
 */
package tv.melnolia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyVerticalScrollView
        extends ScrollView {

    private boolean ignoreScrollChanges = false;

    private boolean ignoreFling = false;
    private boolean ignoreTouchEvent = false;
    private MyVerticalScrollView syncScrollView;

    private int currentScrollY;
    private ScrollListener listener;

    /**
     * While true, onTouchEvent declines ACTION_DOWN and onInterceptTouchEvent returns false; other
     * actions still pass through.
     */
    private boolean scrollingLocked = false;

    public MyVerticalScrollView(Context context) {
        super(context);
        init();
    }

    public MyVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setScrollingLocked(boolean b) {
        scrollingLocked = b;
    }

    @Override
    public void computeScroll() {
        // Movement from a running fling is not copied to the partner, which runs its own forwarded
        // fling.
        ignoreScrollChanges = true;

        super.computeScroll();

        ignoreScrollChanges = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Skips positions that arrived through setScrollY, so the partner's copy is not sent back.
        if (!ignoreScrollChanges && t != currentScrollY) {
            syncScrollView.setScrollY(t);
        }

        if (listener != null) {
            listener.onScroll(this);
        }
    }

    @Override
    public void fling(int velocityY) {
        if (!ignoreFling) {
            ignoreFling = true;
            syncScrollView.fling(velocityY);
            super.fling(velocityY);
            ignoreFling = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        if (scrollingLocked) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false for the down event means this view receives none of the rest
                    // of that gesture.
                    return false;
                default:
                    break;
            }
        }

        if (ignoreTouchEvent) return false;

        ignoreTouchEvent = true;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The partner sees the same down event; ignoreTouchEvent makes its forward back
                // return false at once.
                syncScrollView.onTouchEvent(event);
                break;
        }

        boolean res =  super.onTouchEvent(event);

        ignoreTouchEvent = false;

        return res;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return scrollingLocked ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public void setScrollY(int scrollY) {
        this.currentScrollY = scrollY;
        super.setScrollY(scrollY);
    }

    public void setSyncScrollView(MyVerticalScrollView scrollView) {
        // Ends the mutual linking after one round trip, as in the horizontal view.
        if (scrollView.equals(syncScrollView)) return;
        syncScrollView = scrollView;
        syncScrollView.setSyncScrollView(this);
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }
}
