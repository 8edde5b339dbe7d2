/*
 * Shows a large grid of lines of variable-width items, creating child views only for items inside
 * the rectangle visible through two external scroll views. Scroll listeners and layout feed
 * onScroll, which turns scroll offsets into a visible rectangle; onVisibleRectChanged then updates
 * the band of shown lines vertically and the shown items horizontally, recycling views of items
 * that leave through per-type pools. The adapter creates and fills views, so setAdapter is needed
 * before any line can be shown. onDraw paints dividers and a fading highlight over the shown
 * items.
 */
package tv.melnolia.android.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.List;

import tv.melnolia.android.utils.Units;
import tv.melnolia.android.view.MyHorizontalScrollView;
import tv.melnolia.android.view.MyVerticalScrollView;
import tv.melnolia.android.view.ScrollListener;

public class GridView extends FrameLayout {

    /**
     * One unit converted to pixels by Units.toPx; used as the thickness of every divider and as
     * the inset of the highlight.
     */
    public static final float DIVIDER_WIDTH = Units.toPx(1);

    private List<GridLine> lines;
    private GridAdapter adapter;
    /**
     * Recycled item views keyed by item view type; pooled views stay attached as children, hidden
     * with GONE.
     */
    private SparseArray<ArrayDeque<View>> viewPool = new SparseArray<>();
    /**
     * Last visible rectangle received, in grid coordinates; new values are compared against it to
     * decide which axis changed.
     */
    private Rect visibleRect = new Rect(0, 0, 0, 0);
    /**
     * Inclusive range of lines whose items are currently shown, both -1 before anything is shown.
     */
    private int firstVisibleLineIndex = -1;
    private int lastVisibleLineIndex = -1;
    /**
     * Index of the line that setLineShift keeps fixed; only lines after it are moved.
     */
    private int lineShiftPivot;
    private boolean ignoreLayoutRequests = false;
    private boolean ignoreVisibleRectChanges = false;
    private MyHorizontalScrollView horizontalScrollView;
    private MyVerticalScrollView verticalScrollView;
    private OnGridItemClickedListener onGridItemClickedListener;
    private int dividerColor = 0;
    private Paint dividerPaint = null;
    private boolean verticalDividerEnabled = true;
    private boolean horizontalDividerEnabled = true;

    private int firstVisibleColor = 0;
    private Paint firstVisiblePaint = null;

    public GridView(Context context) {
        this(context, null, 0);
    }

    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Reports the size that updateSize stored in the layout params, the full content size,
     * ignoring the parent's measure specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams params = getLayoutParams();
        setMeasuredDimension(params.width, params.height);
    }

    /**
     * Children are positioned one by one in showItem, so a layout pass only recomputes the visible
     * rectangle.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        onScroll();
    }

    public void setDividerColor(int gDividerColor) {
        this.dividerColor = gDividerColor;
        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing to draw before there are lines, or while none is in the visible rectangle.
        if (lines == null || firstVisibleLineIndex < 0) {
            return;
        }
        int lastLineIndex = lines.size() - 1;
        for (int line = firstVisibleLineIndex; line <= lastVisibleLineIndex; line++) {
            GridLine gridLine = lines.get(line);
            float bottom = gridLine.getBottom();
            float top = gridLine.getTop();
            List<GridItem> items = gridLine.getItems();
            // Each shown line gets a divider along its bottom edge, except the grid's last line.
            if (horizontalDividerEnabled && dividerPaint != null && lastLineIndex != line) {
                canvas.drawRect(0, bottom, getWidth(), bottom + DIVIDER_WIDTH, dividerPaint);
            }
            if (gridLine.firstVisibleItemIndex >= 0 || gridLine.lastVisibleItemIndex >= 0) {
                for (int item = gridLine.firstVisibleItemIndex; item <= gridLine.lastVisibleItemIndex; item++) {
                    GridItem gridItem = items.get(item);
                    // Dividers are drawn at both edges of each item, so neighbours sharing an edge
                    // overlap on one divider.
                    if (verticalDividerEnabled && dividerPaint != null) {
                        canvas.drawRect(gridItem.left, top, gridItem.left + DIVIDER_WIDTH, bottom, dividerPaint);
                        canvas.drawRect(gridItem.right, top, gridItem.right + DIVIDER_WIDTH, bottom, dividerPaint);
                    }
                    // Selection is cleared on every draw and set again below only for the
                    // highlighted item.
                    gridItem.view.setSelected(false);
                    onDrawItem(canvas, gridLine, gridItem);
                }
            }
        }

        if (firstVisibleColor == 0 || horizontalScrollView == null || verticalScrollView == null) {
            return;
        }

        // Highlight the item at the left edge of the topmost line, fading into the next one while scrolling
        int top = verticalScrollView.getScrollY() + getScrollY();

        GridLine horizontalLine = null;
        GridItem horizontalItem = null;

        // Picks the first shown line whose top is at or below the top edge; if none is, the loop
        // leaves the last shown line.
        for (int line = firstVisibleLineIndex; line <= lastVisibleLineIndex; line++) {
            horizontalLine = lines.get(line);
            if (horizontalLine.getTop() >= top) {
                break;
            }
        }

        // Picks the shown item containing the left edge, overscroll included; if none contains it,
        // the last shown item is used.
        int left = horizontalScrollView.getScrollXWithOverScroll();
        int index = -1;
        for (int i = horizontalLine.firstVisibleItemIndex; i <= horizontalLine.lastVisibleItemIndex; i++) {
            horizontalItem = horizontalLine.getItems().get(i);
            index = i;
            if (horizontalItem.left <= left && left < horizontalItem.right) {
                break;
            }
        }

        // A line with no shown items leaves horizontalItem null.
        if (horizontalItem == null) {
            return;
        }

        // Fraction of the item still right of the left edge: for an item from 0 to 200 and left
        // 50, percent is 0.75, so alpha is 191 here and 63 on the next item.
        float percent = (float) (horizontalItem.right - left) / (float) (horizontalItem.right - horizontalItem.left);
        firstVisiblePaint.setAlpha((int) (255 * percent));
        canvas.drawRect(horizontalItem.left + DIVIDER_WIDTH, horizontalLine.getTop(),
                horizontalItem.right, horizontalLine.getBottom(), firstVisiblePaint);

        // The item is marked selected only while more than 95% of it remains.
        if (percent > 0.95) {
            horizontalItem.view.setSelected(true);
        }

        // The next item gets the complementary alpha, so the highlight slides across as scrolling
        // proceeds.
        if (index + 1 < horizontalLine.getItems().size()) {
            horizontalItem = horizontalLine.getItems().get(index + 1);

            firstVisiblePaint.setAlpha((int) (255 * (1f - percent)));
            canvas.drawRect(horizontalItem.left + DIVIDER_WIDTH, horizontalLine.getTop(),
                    horizontalItem.right, horizontalLine.getBottom(), firstVisiblePaint);
        }
    }

    /**
     * Hook called for each shown item after its dividers, drawing on the grid's canvas; does
     * nothing by default.
     */
    protected void onDrawItem(Canvas canvas, GridLine line, GridItem item) {

    }

    /**
     * Either scroll view may be null; one shared listener routes both to onScroll, which also runs
     * at once so the current position is applied.
     */
    public void setScrollViews(MyHorizontalScrollView gHorizontal, MyVerticalScrollView gVertical) {
        this.horizontalScrollView = gHorizontal;
        this.verticalScrollView = gVertical;

        ScrollListener listener = new ScrollListener() {
            @Override
            public void onScroll(View gScrollView) {
                GridView.this.onScroll();
            }
        };

        if (horizontalScrollView != null) {
            horizontalScrollView.setScrollListener(listener);
        }
        if (verticalScrollView != null) {
            verticalScrollView.setScrollListener(listener);
        }
        onScroll();
    }

    /**
     * Converts scroll offsets into a visible rectangle in grid coordinates. Without a vertical
     * scroll view the rectangle starts at top 0 and is as tall as the horizontal one; without a
     * horizontal one it starts at left 0 and is as wide as the vertical one.
     */
    private void onScroll() {
        if (verticalScrollView == null && horizontalScrollView == null) {
            return;
        }

        int top = 0, bottom = 0;
        if (verticalScrollView != null) {
            top = verticalScrollView.getScrollY();
            bottom = top + verticalScrollView.getHeight();
        }
        else {
            bottom = horizontalScrollView.getHeight();
        }

        int left = 0, right = 0;
        if (horizontalScrollView != null) {
            left = horizontalScrollView.getScrollX();
            right = left + horizontalScrollView.getWidth();
        }
        else {
            right = verticalScrollView.getWidth();
        }

        onVisibleRectChanged(top, left, right, bottom);
    }

    /**
     * While ignoreLayoutRequests is set, requests from adding, filling or hiding item views are
     * dropped, so showing items does not start a layout pass that would re-run onScroll
     * mid-update.
     */
    @Override
    public void requestLayout() {
        if (!ignoreLayoutRequests) {
            super.requestLayout();
        }
    }

    /**
     * Public so a rectangle can also be fed directly; an all-zero one is ignored. A vertical
     * change runs updateLines and a horizontal change runs updateItems, each only when that extent
     * is positive; lines are updated first, so updateItems iterates over the new band.
     */
    public void onVisibleRectChanged(int gTop, int gLeft, int gRight, int gBottom) {
        boolean zeroRect = gTop == 0 && gLeft == 0 && gRight == 0 && gBottom == 0;
        if (ignoreVisibleRectChanges || zeroRect) {
            return;
        }

        if ((gTop != visibleRect.top || gBottom != visibleRect.bottom) && gBottom - gTop > 0) {
            updateLines(gTop, gLeft, gRight, gBottom);
        }

        if ((gRight != visibleRect.right || gLeft != visibleRect.left) && gRight - gLeft > 0) {
            updateItems(gTop, gLeft, gRight, gBottom);
        }

        // Stored even when an axis was skipped for zero extent, so that axis is refreshed only
        // once its values change again.
        visibleRect.top = gTop;
        visibleRect.left = gLeft;
        visibleRect.right = gRight;
        visibleRect.bottom = gBottom;
    }

    /**
     * Re-scans every item of each shown line against the new horizontal range, showing items that
     * entered and recycling ones that left; for items [0,100], [100,200], [200,300] and range 150
     * to 250, item 0 is hidden and the shown range becomes 1 to 2.
     */
    private void updateItems(int gTop, int gLeft, int gRight, int gBottom) {
        if (lines == null || lines.size() < 1 || firstVisibleLineIndex == -1) {
            return;
        }

        for (int line = firstVisibleLineIndex; line <= lastVisibleLineIndex; line++) {
            GridLine gridLine = lines.get(line);
            List<GridItem> items = gridLine.getItems();
            gridLine.firstVisibleItemIndex = -1;
            gridLine.lastVisibleItemIndex = -1;

            for (int item = 0; item < items.size(); item++) {
                GridItem gridItem = items.get(item);
                // Overlap test with exclusive edges: an item ending exactly at gLeft or starting
                // exactly at gRight counts as outside.
                if (gridItem.right > gLeft && gridItem.left < gRight) {
                    if (gridItem.view == null) {
                        showItem(gridLine, gridItem, line, item);
                    }
                    if (gridLine.firstVisibleItemIndex == -1) {
                        gridLine.firstVisibleItemIndex = item;
                    }
                }
                else {
                    if (gridItem.view != null) {
                        hideItem(gridItem);
                    }
                    // The first outside item after a run of shown ones closes the range.
                    if (gridLine.firstVisibleItemIndex != -1 && gridLine.lastVisibleItemIndex == -1) {
                        gridLine.lastVisibleItemIndex = item - 1;
                    }
                }
            }
            if (gridLine.firstVisibleItemIndex != -1 && gridLine.lastVisibleItemIndex == -1) {
                gridLine.lastVisibleItemIndex = items.size() - 1;
            }
        }
    }

    private void updateLines(int gTop, int gLeft, int gRight, int gBottom) {
        if (lines == null) {
            return;
        }
        int lineCount = lines.size();
        if (lineCount < 1) {
            return;
        }
        int top = firstVisibleLineIndex >= 0 ? lines.get(firstVisibleLineIndex).getTop() : 0;
        int bottom = lastVisibleLineIndex >= 0 ? lines.get(lastVisibleLineIndex).getBottom() : 0;

        int i;
        if (gTop < top && firstVisibleLineIndex > 0) {
            i = firstVisibleLineIndex - 1;
            for (; i >= 0; i--) {
                GridLine gridLine = lines.get(i);
                showLine(gridLine, i, gLeft, gRight);

                if (lastVisibleLineIndex < 0) {
                    lastVisibleLineIndex = i;
                }

                if (gTop >= gridLine.getTop() || i == 0) {
                    firstVisibleLineIndex = i;
                    break;
                }
            }
        }
        else if (firstVisibleLineIndex >= 0) {
            // Otherwise drop lines from the top of the band that end at or above gTop, never the
            // grid's last line; lines past the band are passed over, since hideLine returns at
            // once for lines showing nothing.
            for (i = firstVisibleLineIndex; i < lineCount; i++) {
                GridLine gridLine = lines.get(i);
                if (gTop < gridLine.getBottom() || i == lineCount - 1) {
                    break;
                }
                hideLine(gridLine);
            }
            firstVisibleLineIndex = i;
        }

        // The viewport bottom moved below the band: show lines downward until one reaches gBottom
        // or the grid ends.
        if (gBottom > bottom) {
            // After a jump past the shown band, showing starts at the new first line.
            i = Math.max(lastVisibleLineIndex + 1, firstVisibleLineIndex);
            for (; i < lineCount; i++) {
                if (lines == null) {
                    return;
                }
                GridLine gridLine = lines.get(i);
                showLine(gridLine, i, gLeft, gRight);

                // From an empty band, the first line shown also becomes the first visible line.
                if (firstVisibleLineIndex < 0) {
                    firstVisibleLineIndex = i;
                }

                if (gBottom <= gridLine.getBottom() || i == lineCount - 1) {
                    lastVisibleLineIndex = i;
                    break;
                }
            }
        }
        else if (lastVisibleLineIndex >= 0) {
            i = lastVisibleLineIndex;
            for (; i >= 0; i--) {
                GridLine gridLine = lines.get(i);
                if (gBottom > gridLine.getTop() || i == 0) {
                    break;
                }
                hideLine(gridLine);
            }
            lastVisibleLineIndex = i;
        }
    }

    /**
     * Recycles the views of a line's shown items and marks the line as showing nothing; a line
     * already showing nothing is left as is.
     */
    private void hideLine(GridLine gLine) {
        List<GridItem> items = gLine.getItems();
        if (gLine.firstVisibleItemIndex == -1) {
            return;
        }
        for (int item = gLine.firstVisibleItemIndex; item <= gLine.lastVisibleItemIndex; item++) {
            GridItem gridItem = items.get(item);
            hideItem(gridItem);
        }
        gLine.firstVisibleItemIndex = -1;
        gLine.lastVisibleItemIndex = -1;
    }

    /**
     * Hides the view, returns it to the pool for its item's view type, creating that pool on first
     * use, and clears the item's view so the item is shown again when it re-enters.
     */
    private void hideItem(GridItem gItem) {
        ignoreLayoutRequests = true;
        gItem.view.setVisibility(GONE);

        ArrayDeque<View> pool = viewPool.get(gItem.viewType);
        if (pool == null) {
            pool = new ArrayDeque<View>();
            viewPool.put(gItem.viewType, pool);
        }
        pool.add(gItem.view);
        gItem.view = null;
        ignoreLayoutRequests = false;
    }

    /**
     * Shows every item overlapping gLeft to gRight, stopping at the first item that starts at or
     * past gRight, which relies on items sorted by left edge. Items ending at or before gLeft are
     * skipped without being hidden, so the line should show nothing when this is called.
     */
    private void showLine(GridLine gLine, int gLineIndex, int gLeft, int gRight) {
        List<GridItem> items = gLine.getItems();
        gLine.firstVisibleItemIndex = -1;
        gLine.lastVisibleItemIndex = -1;
        for (int item = 0; item < items.size(); item++) {
            GridItem gridItem = items.get(item);
            if (gridItem.right > gLeft && gridItem.left < gRight) {
                if (gLine.firstVisibleItemIndex == -1) {
                    gLine.firstVisibleItemIndex = item;
                }
                showItem(gLine, gridItem, gLineIndex, item);
            }
            else {
                if (gridItem.left >= gRight) {
                    if (gLine.firstVisibleItemIndex != -1) {
                        gLine.lastVisibleItemIndex = item - 1;
                    }
                    break;
                }
            }
        }

        if (gLine.firstVisibleItemIndex != -1 && gLine.lastVisibleItemIndex == -1) {
            gLine.lastVisibleItemIndex = items.size() - 1;
        }
    }

    /**
     * Takes a pooled or new view of the item's type, attaches it only if it has no parent yet,
     * lets the adapter fill it, then measures and lays it out exactly over the item's box within
     * the line.
     */
    private void showItem(GridLine gLine, GridItem gItem, int gLineIndex, int gItemIndex) {
        ignoreLayoutRequests = true;
        View view = getView(gItem.viewType);
        if (view.getParent() == null) {
            addView(view);
        }
        adapter.fillView(gItem.id, gItem.viewType, view);
        int width = MeasureSpec.makeMeasureSpec(gItem.right - gItem.left, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(gLine.getHeight(), MeasureSpec.EXACTLY);
        view.measure(width, height);
        // A recycled view may still carry a translation from setLineShift's setY, so it is reset
        // before layout.
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.layout(gItem.left, gLine.getTop(), gItem.right, gLine.getBottom());
        view.setVisibility(VISIBLE);
        gItem.view = view;

        view.setClickable(true);
        // A recycled view would keep the indices of its previous item, so each show installs a new
        // listener for this line and item.
        ItemOnClickListener onClickListener = new ItemOnClickListener(this);
        onClickListener.gridItem = gItem;
        onClickListener.line = gLineIndex;
        onClickListener.item = gItemIndex;
        view.setOnClickListener(onClickListener);
        ignoreLayoutRequests = false;
    }

    /**
     * Hides the old list's shown lines first, because the band indices point into it, then sizes
     * the grid to the new lines and shows them for the last visible rectangle; while that
     * rectangle is still all zero, nothing is shown until the next scroll or layout.
     */
    public void setLines(List<GridLine> gLines) {
        if (firstVisibleLineIndex != -1 && lastVisibleLineIndex != -1) {
            for (int i = firstVisibleLineIndex; i <= lastVisibleLineIndex; i++) {
                hideLine(lines.get(i));
            }
            firstVisibleLineIndex = -1;
            lastVisibleLineIndex = -1;
        }
        lines = gLines;
        updateSize();
        updateLines(visibleRect.top, visibleRect.left, visibleRect.right, visibleRect.bottom);
    }

    public List<GridLine> getLines() {
        return lines;
    }

    public void setFirstVisibleColor(int gColor) {
        firstVisibleColor = gColor;
        firstVisiblePaint = new Paint();
        firstVisiblePaint.setColor(firstVisibleColor);
    }

    /**
     * The content size is the widest line and the sum of line heights; line tops and dividers play
     * no part. It writes the layout params that onMeasure reports, so the grid must already have
     * layout params.
     */
    private void updateSize() {
        int width = 0, height = 0;
        for (GridLine gridLine : lines) {
            width = Math.max(width, gridLine.getWidth());
            height += gridLine.getHeight();
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    /**
     * poll returns null on an empty pool, so both a missing and a drained pool fall through to the
     * adapter.
     */
    private View getView(int gType) {
        View view = null;
        ArrayDeque<View> pool = viewPool.get(gType);
        if (pool != null) {
            view = pool.poll();
        }
        if (view == null) {
            view = adapter.createView(gType, this);
        }
        return view;
    }

    public void setAdapter(GridAdapter gAdapter) {
        adapter = gAdapter;
    }

    public void setLineShiftPivot(int gLineIndex) {
        lineShiftPivot = gLineIndex;
    }

    /**
     * Restacks every line after the pivot directly under it, the first one gShiftY below the
     * pivot's bottom: with the pivot ending at 300, a shift of 50 and heights of 100, the next
     * tops are 350 and 450. The pivot is not moved, so repeated calls with the same shift give the
     * same layout. Tops are rewritten in the lines themselves; only shown item views are moved,
     * and others take the new top when shown.
     */
    public void setLineShift(int gShiftY) {
        int size = lines.size();

        int top = lines.get(lineShiftPivot).getBottom() + gShiftY;
        for (int i = lineShiftPivot + 1; i < size; i++) {
            GridLine gridLine = lines.get(i);
            gridLine.setTop(top);
            if (firstVisibleLineIndex <= i && i <= lastVisibleLineIndex && gridLine.firstVisibleItemIndex >= 0) {
                List<GridItem> gridItems = gridLine.getItems();

                for (int index = gridLine.firstVisibleItemIndex; index <= gridLine.lastVisibleItemIndex; index++) {
                    GridItem gridItem = gridItems.get(index);
                    gridItem.view.setY(top);
                }
            }
            top += gridLine.getHeight();
        }

        // invalidate redraws dividers and highlight at the moved positions.
        invalidate();
    }

    public OnGridItemClickedListener getOnGridItemClickedListener() {
        return onGridItemClickedListener;
    }

    public void setOnGridItemClickedListener(OnGridItemClickedListener gListener) {
        onGridItemClickedListener = gListener;
    }

    public boolean isVerticalDividerEnabled() {
        return verticalDividerEnabled;
    }

    public void setVerticalDividerEnabled(boolean verticalDividerEnabled) {
        this.verticalDividerEnabled = verticalDividerEnabled;
    }

    public boolean isHorizontalDividerEnabled() {
        return horizontalDividerEnabled;
    }

    public void setHorizontalDividerEnabled(boolean horizontalDividerEnabled) {
        this.horizontalDividerEnabled = horizontalDividerEnabled;
    }

    /**
     * Reports the line and item indices captured when the view was shown, through whatever
     * listener the grid holds at click time.
     */
    private static class ItemOnClickListener implements OnClickListener {

        private GridView gridView;

        public GridItem gridItem;
        public int line;
        public int item;

        public ItemOnClickListener(GridView gGridView) {
            this.gridView = gGridView;
        }

        @Override
        public void onClick(View gView) {
            OnGridItemClickedListener listener = gridView.getOnGridItemClickedListener();
            if (listener != null) {
                listener.onGridItemClicked(line, item);
            }
        }
    }
}
