/*
 * A GridView that marks the current time. Each draw converts the time elapsed since startTimestamp
 * into a horizontal pixel offset, draws a marker whose right edge sits at that offset, and fills
 * the item spanning that offset with a light background.
 */
package tv.melnolia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import tv.melnolia.android.R;
import tv.melnolia.android.epg.EpgGridAdapter;
import tv.melnolia.android.fragment.EpgFragment;
import tv.melnolia.android.grid.GridAdapter;
import tv.melnolia.android.grid.GridItem;
import tv.melnolia.android.grid.GridLine;
import tv.melnolia.android.grid.GridView;
import tv.melnolia.android.utils.Units;

public class EpgGridView extends GridView {

    /**
     * Marker width; the marker covers this many pixels to the left of the current-time offset.
     */
    private static int CURRENT_TIME_WIDTH = Units.toPx(34);

    private long startTimestamp;
    private Drawable currentTimeDrawable;

    private EpgGridAdapter adapter;
    private Paint currentItemPaint;

    public EpgGridView(Context context) {
        this(context, null);
    }

    public EpgGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EpgGridView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        currentTimeDrawable = getResources().getDrawable(R.drawable.epg_current_time);

        currentItemPaint = new Paint();
        currentItemPaint.setColor(getResources().getColor(R.color.background_light));
    }

    public void setStartTimestamp(long timestamp) {
        startTimestamp = timestamp;
    }

    int progress;

    @Override
    public void onDraw(Canvas canvas) {

        long time = System.currentTimeMillis();
        // Pixels since startTimestamp at GRID_SECONDS_PER_PIXEL seconds per pixel; for example, 30
        // minutes at 10 seconds per pixel gives 1800000 / 10000 = 180. It is computed before
        // super.onDraw, and onDrawItem reads the same field.
        progress = (int)((time - startTimestamp) / (EpgFragment.GRID_SECONDS_PER_PIXEL * 1000));


        super.onDraw(canvas);

        currentTimeDrawable.setBounds(progress - CURRENT_TIME_WIDTH, 0, progress, getHeight());
        // Drawn after super.onDraw, so the marker lies over the grid.
        currentTimeDrawable.draw(canvas);
    }

    @Override
    public void setAdapter(GridAdapter adapter) {
        // The cast requires an EpgGridAdapter; any other GridAdapter throws ClassCastException.
        this.adapter = (EpgGridAdapter)adapter;

        super.setAdapter(adapter);
    }

    public EpgGridAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onDrawItem(Canvas canvas, GridLine line, GridItem item) {
        super.onDrawItem(canvas, line, item);

        // Strict bounds, so an item whose edge falls exactly on the offset is not filled; the
        // rectangle is inset by DIVIDER_WIDTH on the left and top.
        if (item.left < progress && progress < item.right) {
            canvas.drawRect(item.left + DIVIDER_WIDTH, line.getTop() + DIVIDER_WIDTH, item.right,
                            line.getBottom(), currentItemPaint);
        }
    }
}
