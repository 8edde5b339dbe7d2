/*
 * Full-screen host for EpgFragment that hides the title and action bar, adds the fragment on first
 * creation or recovers it after recreation, and lets it intercept the back key.
 */
package tv.melnolia.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import tv.melnolia.android.R;
import tv.melnolia.android.fragment.EpgFragment;

public class EpgActivity extends BaseActivity implements EpgFragment.EpgFragmentListener {

	EpgFragment epgFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, whose getActionBar call sets up the window decor, after
		// which window features can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, true);

		if (getActionBar() != null)
			getActionBar().hide();

		setContentView(R.layout.activity_epg);

		// After a restore, the fragment manager has already re-added the fragment, so adding it
		// again would create a duplicate.
		if (savedInstanceState == null) {
			epgFragment = EpgFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, epgFragment).commit();
		} else {
			epgFragment = (EpgFragment) getSupportFragmentManager()
					.findFragmentById(R.id.container);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the back press first; a false return means it did not consume it.
		if (!epgFragment.onBackPressed())
			super.onBackPressed();
	}

	/**
	 * Starts the EPG screen.
	 */
	public static void start(Activity gActivity) {
		Intent intent = new Intent(gActivity, EpgActivity.class);
		gActivity.startActivity(intent);
	}
}
