/*
 * Binds ChanelListFragment's views from a source object. Each id is looked up as required through
 * the finder, the list and the three state views are stored in the target's fields, and item
 * clicks and both retry buttons are wired to the fragment's handlers. inject has to run before the
 * fragment reads those fields. reset nulls only the four fields; the listeners set here stay on
 * their views.
 */
package tv.melnolia.android.fragment;

import butterknife.ButterKnife;

import tv.melnolia.android.R;

public class ChanelListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final tv.melnolia.android.fragment.ChanelListFragment target, Object source) {
    android.view.View view;
    // The description string names the binding that fails when the id is missing from the source.
    view = finder.findRequiredView(source, R.id.list, "field 'list' and method 'onItemClick'");
    target.list = (android.widget.ListView) view;
    ((android.widget.AdapterView<?>)view).setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(android.widget.AdapterView<?> p0, android.view.View p1, int p2, long p3) {
        // Only the clicked position reaches the fragment; the view and row id arguments are
        // dropped.
        target.onItemClick(p2);
      }
    });
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingView'");
    target.loadingView = view;
    view = finder.findRequiredView(source, R.id.error, "field 'errorView'");
    target.errorView = view;
    view = finder.findRequiredView(source, R.id.empty, "field 'emptyView'");
    target.emptyView = view;
    // Both retry ids lead to the same onReloadPressed handler. Neither view is kept in a field, so
    // reset has nothing of theirs to clear.
    view = finder.findRequiredView(source, R.id.empty_try_again, "method 'onReloadPressed'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onReloadPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.error_try_again, "method 'onReloadPressed'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onReloadPressed();
        }
      });
  }
  public static void reset(tv.melnolia.android.fragment.ChanelListFragment target) {
    target.list = null;
    target.loadingView = null;
    target.errorView = null;
    target.emptyView = null;
  }
}
