/*
 * Callback interface whose single method receives the view that is scrolling.
 */
package tv.melnolia.android.view;

import android.view.View;

public interface ScrollListener {
	public void onScroll(View scrollView);
}
