/*
 * Common base for the app's activities. It blanks the action bar title and shows the logo,
 * optionally tints the status and navigation bars with the headline colour, and on destruction
 * cancels pending Crouton messages and trims the AQuery disk cache. Subclasses choose tinting by
 * calling the two-argument onCreate; the plain override turns it on.
 */
package tv.melnolia.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.androidquery.util.AQUtility;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import tv.melnolia.android.R;
import tv.melnolia.android.utils.TintManager;

public class BaseActivity extends FragmentActivity {

    private boolean barsTintEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, true);
    }

    protected void onCreate(Bundle savedInstanceState, boolean gBarsTintEnabled) {
        super.onCreate(savedInstanceState);

        barsTintEnabled = gBarsTintEnabled;

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle("");
            ab.setIcon(R.drawable.actionbar_logo);
        }

        if (barsTintEnabled) {

            TintManager tintManager = new TintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(getResources().getColor(R.color.headline_bcg));

        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        // Runs here, after the subclass's onCreate has set the content view, so the root child
        // exists; fitting system windows pads it clear of the tinted bars.
        if (barsTintEnabled) {
            ((ViewGroup)getWindow()
                    .getDecorView()
                    .findViewById(android.R.id.content))
                    .getChildAt(0)
                    .setFitsSystemWindows(true);
        }

        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crouton.cancelAllCroutons();

        // Only trim the disk cache when the last activity of the task is destroyed
        if (this.isTaskRoot()) {

            // Cleanup starts once the cache exceeds 3,000,000 bytes and trims it back to
            // 2,000,000.
            long triggerSize = 3000000L;
            long targetSize = 2000000L;
            AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
        }
    }

}
