/*
 * Shows an indeterminate progress dialog whose message and cancelability travel in the fragment
 * arguments. The arguments let both survive the fragment being recreated. The overloads all funnel
 * into the two-argument factory, and onCreateDialog reads the arguments back with defaults.
 */
package tv.melnolia.android.aquery;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tv.melnolia.android.R;

public class ProgressDialogFragment extends DialogFragment {

    private static final String STRING_ARG = "string_id";
    private static final String CANCELABLE_ARG = "cancelable";

    /**
     * The system recreates the fragment through this constructor and restores its arguments.
     */
    public ProgressDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param gStringResId - {@link #STRING_ARG} id of string which represents message under dialod
     * @param gCancelable - {@link #CANCELABLE_ARG}
     * @return progress dialog
     */
    public static ProgressDialogFragment newInstance(int gStringResId, boolean gCancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // A non-positive id is left out, so onCreateDialog falls back to R.string.loading. For
        // example, newInstance() goes to newInstance(-1), then to newInstance(-1, false), giving
        // the default message and a dialog that cannot be cancelled.
        if(gStringResId > 0) {
            args.putInt(STRING_ARG, gStringResId);
        }
        args.putBoolean(CANCELABLE_ARG, gCancelable);
        fragment.setArguments(args);
        return fragment;
    }

    public static ProgressDialogFragment newInstance() {
        return ProgressDialogFragment.newInstance(-1);
    }

    public static ProgressDialogFragment newInstance(boolean gCancelable) {
        return ProgressDialogFragment.newInstance(-1, gCancelable);
    }

    public static ProgressDialogFragment newInstance(int gStringResId) {
        return ProgressDialogFragment.newInstance(gStringResId, false);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        boolean cancelable = args.getBoolean(CANCELABLE_ARG);
        int textResId = args.getInt(STRING_ARG, R.string.loading);
        // Cancelability is set on both the fragment and the dialog, because the fragment controls
        // back-press dismissal.
        setCancelable(cancelable);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(textResId));
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        // Touches outside never dismiss the dialog, even when it is cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
