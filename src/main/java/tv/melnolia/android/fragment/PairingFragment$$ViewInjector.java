/*
 * Binds PairingFragment's submit button and help text by id and wires the button's clicks to
 * onSendPressed. reset clears both fields.
 */
package tv.melnolia.android.fragment;

import android.view.View;

import butterknife.ButterKnife;

import tv.melnolia.android.R;

public class PairingFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final tv.melnolia.android.fragment.PairingFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.submit_button, "field 'submitButton' and method 'onSendPressed'");
    target.submitButton = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onSendPressed();
        }
      }
    );
    // The help text view is bound without a listener. A missing id fails with the quoted
    // description.
    view = finder.findRequiredView(source, R.id.where_to_find_code, "field 'whereToFindCode'");
    target.whereToFindCode = (android.widget.TextView) view;
  }

  public static void reset(tv.melnolia.android.fragment.PairingFragment target) {
    target.submitButton = null;
    target.whereToFindCode = null;
  }
}
