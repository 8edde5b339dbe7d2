/*
 * Binds EpgDetailFragment's five view fields from source by id and clears them again in reset. The
 * play button also gets a click listener that calls onArchiveButtonClicked on the target.
 */
package tv.melnolia.android.fragment;

import android.view.View;

import butterknife.ButterKnife;

import tv.melnolia.android.R;

public class EpgDetailFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final tv.melnolia.android.fragment.EpgDetailFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.duration, "field 'duration'");
    target.duration = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text, "field 'text'");
    target.text = (android.widget.TextView) view;
    // target is final so the anonymous listener can call it later. Each click forwards to
    // onArchiveButtonClicked, and a missing view fails with the quoted description.
    view = finder.findRequiredView(source, R.id.play_button, "field 'playButton' and method 'onArchiveButtonClicked'");
    target.playButton = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onArchiveButtonClicked();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.play_button_arrow, "field 'playButtonArrow'");
    target.playButtonArrow = view;
  }

  public static void reset(tv.melnolia.android.fragment.EpgDetailFragment target) {
    target.name = null;
    target.duration = null;
    target.text = null;
    target.playButton = null;
    target.playButtonArrow = null;
  }
}
