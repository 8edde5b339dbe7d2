/*
 * Keeps one MyAQuery helper per fragment, tied to the view lifecycle. It is made on the first
 * onViewCreated and handed back to recycle on later ones. It gets resume and pause calls, and
 * onDestroyView asks it to release its view. Subclasses reach it through getAQ, which returns null
 * until a view has first been created.
 */
package tv.melnolia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import tv.melnolia.android.aquery.AQueryFactory;
import tv.melnolia.android.aquery.MyAQuery;

public class BaseFragment extends Fragment {
    private MyAQuery aQuery;

    public static BaseFragment newInstance(){
        BaseFragment fragment = new BaseFragment();

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // aQuery is only set in onViewCreated, so a fragment without a view has none for this hook
        // and the pause and destroy hooks.
        if (aQuery != null) {
            aQuery.onFragmentResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (aQuery != null) {
            aQuery.onFragmentPause(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the first view builds a helper through the factory; each later view reuses the same
        // instance by passing this fragment to recycle.
        if (aQuery == null) {
            aQuery = AQueryFactory.newInstance(this);
        } else {
            aQuery.recycle(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (aQuery != null) {
            aQuery.releaseView();
        }
    }

    protected MyAQuery getAQ(){
        return aQuery;
    }
}
