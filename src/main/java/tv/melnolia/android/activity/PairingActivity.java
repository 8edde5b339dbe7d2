/*
 * Hosts the pairing screen: onCreate lays out the container and adds a PairingFragment only on
 * first creation, and start opens the screen from any activity, as MainActivity does when no
 * secure pairing code is stored.
 */
package tv.melnolia.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tv.melnolia.android.R;
import tv.melnolia.android.fragment.PairingFragment;

public class PairingActivity extends BaseActivity implements PairingFragment.PairingFragmentListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The second argument, true, selects BaseActivity's own two-argument onCreate; what the
		// flag changes is decided there.
		super.onCreate(savedInstanceState, true);

		setContentView(R.layout.activity_pairing);

		// After recreation the fragment manager restores the retained fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, PairingFragment.newInstance()).commit();
		}
	}

	/**
	 * Starts the pairing screen.
	 */
	public static void start(Activity gActivity) {
		// The intent carries no extras, because the pairing screen needs nothing from its caller.
		Intent intent = new Intent(gActivity, PairingActivity.class);
		gActivity.startActivity(intent);
	}
}
