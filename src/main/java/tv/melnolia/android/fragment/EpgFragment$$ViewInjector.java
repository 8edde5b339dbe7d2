/*
 * Binds the EPG fragment's layout views to its fields and wires the retry button, then clears
 * those fields again on reset. inject looks up each view by id in source through the Finder and
 * casts it to the field's type. reset nulls every field that inject assigns, so the fragment keeps
 * no views once its view is gone. The text passed with each lookup names the field or method it is
 * for, which the Finder uses to describe a required view that is absent.
 */
package tv.melnolia.android.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.melnolia.android.R;
import tv.melnolia.android.grid.GridView;
import tv.melnolia.android.view.EpgGridView;
import tv.melnolia.android.view.MyHorizontalScrollView;
import tv.melnolia.android.view.MyVerticalScrollView;
import tv.melnolia.android.view.TimelineGridView;

public class EpgFragment$$ViewInjector {
    /**
     * Every lookup goes through findRequiredView, so each id must be present in source. A cast
     * fails if the layout gives an id a different view class from the field's.
     */
    public static void inject(ButterKnife.Finder finder, final EpgFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.epg, "field 'epgView'");
        target.epgView = view;
        view = finder.findRequiredView(source, R.id.loading, "field 'loadingView'");
        target.loadingView = view;
        view = finder.findRequiredView(source, R.id.error, "field 'errorView'");
        target.errorView = view;
        view = finder.findRequiredView(source, R.id.vertical_grid_scrollview, "field 'verticalGridScrollView'");
        target.verticalGridScrollView = (MyVerticalScrollView) view;
        view = finder.findRequiredView(source, R.id.channel_scrollview, "field 'channelScrollView'");
        target.channelScrollView = (MyVerticalScrollView) view;
        view = finder.findRequiredView(source, R.id.channel_grid, "field 'channelGrid'");
        target.channelGrid = (GridView) view;
        view = finder.findRequiredView(source, R.id.timeline_scrollview, "field 'timelineScrollView'");
        target.timelineScrollView = (MyHorizontalScrollView) view;
        view = finder.findRequiredView(source, R.id.timeline_grid, "field 'timelineGrid'");
        target.timelineGrid = (TimelineGridView) view;
        view = finder.findRequiredView(source, R.id.horizontal_grid_scrollview, "field 'horizontalGridScrollView'");
        target.horizontalGridScrollView = (MyHorizontalScrollView) view;
        view = finder.findRequiredView(source, R.id.grid, "field 'epgGrid'");
        target.epgGrid = (EpgGridView) view;
        view = finder.findRequiredView(source, R.id.detail_pager, "field 'detailPager'");
        target.detailPager = (ViewPager) view;
        view = finder.findRequiredView(source, R.id.detail_pager_glass, "field 'detailPagerGlass'");
        target.detailPagerGlass = view;
        view = finder.findRequiredView(source, R.id.selected_day, "field 'selectedDay'");
        target.selectedDay = (TextView) view;
        view = finder.findRequiredView(source, R.id.calendar_layout, "field 'calendarLayout'");
        target.calendarLayout = (LinearLayout) view;
        // The retry button is not kept in a field; only its click listener is set, and it calls
        // back into the fragment, which is why target is final here.
        view = finder.findRequiredView(source, R.id.error_try_again, "method 'onReloadPressed'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0
                    ) {
                        target.onReloadPressed();
                    }
                });
    }

    /**
     * Clears exactly the fourteen fields that inject assigns; the click listener stays on the
     * button view itself.
     */
    public static void reset(EpgFragment target) {
        target.epgView = null;
        target.loadingView = null;
        target.errorView = null;
        target.verticalGridScrollView = null;
        target.channelScrollView = null;
        target.channelGrid = null;
        target.timelineScrollView = null;
        target.timelineGrid = null;
        target.horizontalGridScrollView = null;
        target.epgGrid = null;
        target.detailPager = null;
        target.detailPagerGlass = null;
        target.selectedDay = null;
        target.calendarLayout = null;
    }
}
