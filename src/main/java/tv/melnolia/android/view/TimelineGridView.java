/*
 * Grid view that draws a thin horizontal bar along its top, filled from the left edge up to the
 * pixel matching the current time. The time scale comes from EpgFragment.GRID_SECONDS_PER_PIXEL,
 * and the left edge is the timestamp given to setStartTimestamp. That timestamp should be set
 * before drawing.
 */
package tv.melnolia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import tv.melnolia.android.R;
import tv.melnolia.android.fragment.EpgFragment;
import tv.melnolia.android.grid.GridView;
import tv.melnolia.android.utils.Units;

public class TimelineGridView extends GridView {

	private static final int LINE_TOP;
    private static final int LINE_BOTTOM;
    
    static {
    	LINE_TOP = Units.toPx(25);
    	LINE_BOTTOM = LINE_TOP + Units.toPx(2);    	
    }

	private long startTimestamp;
	private Paint linePaint;

	public TimelineGridView(Context context) {
		this(context, null, 0);
	}

	public TimelineGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimelineGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		linePaint = new Paint();
		linePaint.setColor(context.getResources().getColor(R.color.epg_timeline_divider_light));
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long now = System.currentTimeMillis();
		// The end is the start plus the width converted to milliseconds: at 6 seconds per pixel, a
		// 600-pixel width covers 3,600,000 ms.
		long endTimeStamp = startTimestamp + getWidth() * EpgFragment.GRID_SECONDS_PER_PIXEL  * 1000;
		// If the current time is before the start, no bar is drawn.
		if (now >= startTimestamp) {
			if (now > endTimeStamp) {
				// Once the current time is past the end, the bar spans the full width.
				canvas.drawRect(0, LINE_TOP, getWidth(), LINE_BOTTOM, linePaint);
			} else {
				// Elapsed milliseconds divided by milliseconds per pixel, truncated: 90,000 ms
				// elapsed at 6 seconds per pixel gives 15 pixels.
				int progress = (int)((now - this.startTimestamp) / ((EpgFragment.GRID_SECONDS_PER_PIXEL) * 1000));
				canvas.drawRect(0, LINE_TOP, progress, LINE_BOTTOM, linePaint);
			}

		}
	}
}
