/*
 * Delivers an Ajax result to a fragment only while that fragment is resumed. Otherwise it parks
 * the callback on MyAQuery, which replays it through startCallbackOnResume. Each async call raises
 * a shared Espresso counter, and each callback lowers it, so tests see the app as idle only when
 * no response is pending. A replay raises the counter first, because callback lowers it again.
 */
package tv.melnolia.android.aquery;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.apps.common.testing.ui.espresso.contrib.CountingIdlingResource;

import java.lang.ref.WeakReference;

import tv.melnolia.android.Config;

//CHECKSTYLE:OFF
public abstract class FragmentAjaxCallback<T>  extends  AjaxCallback<T>{
    private static final String TAG = "FragmentAjaxCallback";
    private String progressDialogFragmentTag;
    /**
     * Weak references keep a pending request from holding the fragment or its AQuery alive.
     */
    private WeakReference<Fragment> fragment;
    private WeakReference<MyAQuery> myAQuery;
    /**
     * Static and shared by every instance; while null, the counting steps do nothing.
     */
    private static CountingIdlingResource espressoCounter;

    public FragmentAjaxCallback(Fragment gFragment, MyAQuery gMyAQuery) {
        fragment = new WeakReference<Fragment>(gFragment);
        myAQuery = new WeakReference<MyAQuery>(gMyAQuery);
    }

    @Override
    public final void callback(String url, T object, AjaxStatus status) {
        try {
            Fragment f = fragment.get();
            if (f != null) {
                // A resumed fragment gets the result at once. A paused one has the callback
                // queued. If the fragment was collected, the response is dropped.
                if (f.isResumed()) {
                    dismissProgressDialog();
                    fragmentCallback(url, object, status);
                } else {
                    MyAQuery aQuery = myAQuery.get();
                    if (aQuery != null) {
                        aQuery.addCallbackToStartOnResume(this);
                    }
                }
            }
            //callback is returned, so idle state
            decrementEspressoCounter();

        } catch(RuntimeException e) {
            if (Config.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void fragmentCallback(String url, T object, AjaxStatus status);

    protected Fragment getFragment() {
        return fragment.get();
    }

    private void dismissProgressDialog() {
        Fragment fragment = getFragment();
        if (fragment != null) {
            // The cast expects the fragment under this tag to be a DialogFragment.
            DialogFragment df = (DialogFragment) fragment.getFragmentManager()
                    .findFragmentByTag(progressDialogFragmentTag);
            if (df != null ) {
                df.dismiss();
                Log.d(TAG, "Dialog dismissed");

            }
        }
    }
    public void startCallbackOnResume() {
        // callback counts the answer down, which it did already when the answer came.
        incrementEspressoCounter();
        // Replays using the inherited result and status fields.
        callback(getUrl(), result, status);
    }

    @Override
    public void async(Activity act) {
        // The counter is raised only after the request has been handed to AQuery.
        super.async(act);
        //remote call is executed, so non idle state, increment counter
        incrementEspressoCounter();
    }

    @Override
    public void async(final Context context) {
        super.async(context);
        //remote call is executed, so non idle state, increment counter
        incrementEspressoCounter();
    }
    private void incrementEspressoCounter() {
        if(espressoCounter != null) {
            espressoCounter.increment();
        }
    }
    private void decrementEspressoCounter() {
        if(espressoCounter != null) {
            espressoCounter.decrement();
        }
    }
    public static void setEspressoCounter(CountingIdlingResource gResource) {
        espressoCounter = gResource;
    }
}
