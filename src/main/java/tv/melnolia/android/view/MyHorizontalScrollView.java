/*
 * A HorizontalScrollView linked with a partner so both move together. Positions set by the user
 * are copied to the partner with setScrollX, flings and touch-down events are forwarded, and guard
 * flags stop each forward from bouncing back. It also reports every scroll, the end of scrolling,
 * and a drag of more than OVERSCROLL_SIZE past either edge. The end of a fling is found in
 * computeScroll by measuring speed between frames. A partner must be set before the view scrolls
 * or is touched, since those paths call it directly.
 */
package tv.melnolia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import tv.melnolia.android.utils.Units;

public class MyHorizontalScrollView
        extends HorizontalScrollView {

    private int OVERSCROLL_SIZE = Units.toPx(50);


    /**
     * True during computeScroll, so movement from a fling is not copied to the partner, which runs
     * its own forwarded fling.
     */
    private boolean ignoreScrollChanges = false;

    /**
     * ignoreFling and ignoreTouchEvent are set while forwarding to the partner, so the partner's
     * forward back to this view returns at once.
     */
    private boolean ignoreFling = false;
    private boolean ignoreTouchEvent = false;
    private MyHorizontalScrollView syncScrollView;

    /**
     * X of the first move of a gesture, or -1 between gestures; overscrollFired allows one
     * overscroll report per gesture.
     */
    private int lastFingerDownX = -1;
    /**
     * Last value given to setScrollX, usually by the partner; onScrollChanged does not copy that
     * position back.
     */
    private int currentScrollX;
    private boolean overscrollFired = false;

    private ScrollListener scrollListener;
    private ScrollEndListener scrollEndListener;
    private OverscrollListener overscrollListener;

    private boolean isFling;
    private Runnable scrollEnd = new Runnable() {
        @Override
        public void run() {
            isFling = false;
            if (scrollEndListener != null) {
                scrollEndListener.onScrollEnd();
            }
        }
    };

    private long lastScrollTime;
    private int lastScrollX;

    public MyHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    public void computeScroll() {
        ignoreScrollChanges = true;

        super.computeScroll();

        if (isFling) {
            // костыль для распознавания окончания прокрутки
            float velocity = computeVelocity(lastScrollTime, lastScrollX, System.currentTimeMillis(), getScrollX());

            // если скорость больше 0.1 или не вычислена (-1), то выставляем через 100мс таймаут до остановки скролла
            // иначе завершаем сразу
            removeCallbacks(scrollEnd);
            // Velocity is in pixels per ms: 30 px over 16 ms gives about 1.9 and postpones the
            // end, while 1 px over 20 ms gives 0.05 and ends now. Each frame removes the pending
            // end first, so it fires 100 ms after the last fast or unmeasured frame.
            if (velocity > 0.1 || velocity < 0) {
                postDelayed(scrollEnd, 100);
            } else {
                scrollEnd.run();
            }

            // если скорость вычислена, обновляем позицию и время
            if (velocity >= 0) {
                // A frame with no movement keeps the old sample, so the next measurement spans the
                // longer interval.
                lastScrollX = getScrollX();
                lastScrollTime = System.currentTimeMillis();
            }
        }


        ignoreScrollChanges = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // A position equal to currentScrollX came through setScrollX, often as the partner's copy,
        // and is not sent back, so the two views do not copy to each other without end.
        if (!ignoreScrollChanges && l != currentScrollX) {
            syncScrollView.setScrollX(l);
        }

        if (scrollListener != null) {
            scrollListener.onScroll(this);
        }
    }

    private float computeVelocity(long oldTime, int oldX, long time, int x) {
        float xd = Math.abs(oldX - x);
        float t = Math.abs(oldTime - time);

        // -1 marks a speed that cannot be measured because there was no movement or no elapsed
        // time; computeScroll treats it as still moving.
        if (xd == 0 || t == 0) return -1;

        return xd / t;
    }

    @Override
    public void fling(int velocityX) {
        if (!ignoreFling) {
            ignoreFling = true;
            syncScrollView.fling(velocityX);

            super.fling(velocityX);

            isFling = true;
            ignoreFling = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ignoreTouchEvent) return false;

        ignoreTouchEvent = true;

        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                syncScrollView.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (overscrollFired) break;
                if (lastFingerDownX < 0) lastFingerDownX = (int)event.getX();
                int dragX = (int)event.getX() - lastFingerDownX;
                // An overscroll counts only at an edge: a rightward drag at 0, or a leftward drag
                // at getMaxScroll. With OVERSCROLL_SIZE of 100 px, a first move at x 200 and a
                // later move at x 320 give dragX 120 and fire onOverscrollLeft once.
                if (getScrollX() == 0) {
                    if (dragX > OVERSCROLL_SIZE) {
                        if (overscrollListener != null) {
                            overscrollListener.onOverscrollLeft();
                        }
                        overscrollFired = true;
                    }
                } else if (getScrollX() == getMaxScroll()) {
                    if (dragX < -OVERSCROLL_SIZE) {
                        if (overscrollListener != null) {
                            overscrollListener.onOverscrollRight();
                        }
                        overscrollFired = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                lastFingerDownX = -1;
                overscrollFired = false;
                break;
        }

        boolean res =  super.onTouchEvent(event);

        ignoreTouchEvent = false;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // super.onTouchEvent calls fling on a fast release, which sets isFling. Without a
                // fling the scroll ends now; with one, the first velocity sample is taken here.
                if (!isFling) {
                    scrollEnd.run();
                } else {
                    lastScrollTime = System.currentTimeMillis();
                    lastScrollX = getScrollX();
                }
                break;
        }

        return res;
    }

    public int getMaxScroll() {
        View v = getChildAt(0);
        return v.getWidth() - getWidth();
    }

    @Override
    public void setScrollX(int scrollX) {
        this.currentScrollX = scrollX;
        super.setScrollX(scrollX);
    }

    public int getScrollXWithOverScroll() {
        return currentScrollX;
    }

    public void setSyncScrollView(MyHorizontalScrollView scrollView) {
        // The equals check ends the mutual call: A.setSyncScrollView(B) links B back to A, and A's
        // second call then returns.
        if (scrollView.equals(syncScrollView)) return;
        syncScrollView = scrollView;
        syncScrollView.setSyncScrollView(this);
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setScrollEndListener(ScrollEndListener listener) {
        this.scrollEndListener = listener;
    }

    public void setOverscrollListener(OverscrollListener overscrollListener) {
        this.overscrollListener = overscrollListener;
    }
}
