/*
 * Binds and unbinds the view fields of DetailPageFragment. inject looks up six required views by
 * id inside source, casts each to its field's type and stores it on target. reset sets the same
 * six fields back to null.
 */
package tv.melnolia.android.fragment;

import android.view.View;

import butterknife.ButterKnife;

import tv.melnolia.android.R;

public class DetailPageFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final tv.melnolia.android.fragment.DetailPageFragment target, Object source) {
    View view;
    // findRequiredView fails with the quoted description in its message when the id is absent, so
    // a layout lacking any of these views fails here instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.tv_detail_title, "field 'title'");
    target.title = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.tv_detail_text, "field 'text'");
    target.text = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.tv_detail_time, "field 'time'");
    target.time = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.detail_progress, "field 'progressBar'");
    target.progressBar = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, R.id.rl_detail, "field 'rlDetail'");
    target.rlDetail = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rl_detail_main, "field 'rlDetailMain'");
    target.rlDetailMain = (android.widget.RelativeLayout) view;
  }

  public static void reset(tv.melnolia.android.fragment.DetailPageFragment target) {
    target.title = null;
    target.text = null;
    target.time = null;
    target.progressBar = null;
    target.rlDetail = null;
    target.rlDetailMain = null;
  }
}
