package tv.melnolia.android.aquery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public class MyAQuery extends AQuery {
    private List<FragmentAjaxCallback<?>> callbackToStartOnResume = new ArrayList<FragmentAjaxCallback<?>>();

    public MyAQuery(final View view) {
        super(view);
    }

    public void addCallbackToStartOnResume(FragmentAjaxCallback<?> gCallback) {
        callbackToStartOnResume.add(gCallback);
    }

    public void onFragmentResume() {
        // A callback that finds its fragment away again is kept in the new list.
        List<FragmentAjaxCallback<?>> callbacks = callbackToStartOnResume;
        callbackToStartOnResume = new ArrayList<FragmentAjaxCallback<?>>();
        for (FragmentAjaxCallback<?> callback : callbacks) {
            callback.startCallbackOnResume();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onFragmentPause(final Activity gActivity) {
        if (    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            &&  gActivity != null
            &&  gActivity.isFinishing()
            && !gActivity.isChangingConfigurations()) {

            ajaxCancel();
        }
    }

    /** recycle the instance with the view of the given fragment.
     */
    public void recycle(Fragment gFragment){
        recycle(gFragment.getView());
    }

    /** release views set in this AQuery instance.
     */
    public void releaseView(){
        recycle((View) null);
    }
}
