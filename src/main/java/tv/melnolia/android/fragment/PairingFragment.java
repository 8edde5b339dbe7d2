/*
 * Runs the device pairing screen in one of two modes, picked by the pairing_login boolean
 * resource: a single code field, or a name and password form. Pressing submit, or Enter or Done in
 * the password field, sends a request through getAQ with a random secret code, and setState locks
 * the button while it runs. On success the secret code is saved as the pairing code, MainActivity
 * is started and the activity finished. Otherwise an alert is shown and the button is re-enabled.
 */
package tv.melnolia.android.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.androidquery.callback.AjaxStatus;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.math.BigInteger;
import java.security.SecureRandom;

import tv.melnolia.android.MyApplication;
import tv.melnolia.android.R;
import tv.melnolia.android.activity.MainActivity;
import tv.melnolia.android.aquery.FragmentAjaxCallback;
import tv.melnolia.android.aquery.UrlHelper;
import tv.melnolia.android.utils.PairingModel;

public class PairingFragment extends BaseFragment {
	
	/**
	 * Button states handled by setState; any other value leaves the button unchanged.
	 */
	private static final int VERIFICATION_IN_PROGRESS_STATE = 1;
	private static final int NORMAL_STATE = 2;
	private static final int DONE_STATE = 3;
	private static final String SECRET_CODE_INSTANCE = "secret_code";
	/**
	 * The plain-text reply the code-only request must return to succeed. Any other non-null text
	 * is treated as an invalid code.
	 */
	private static final String PAIRING_RESULT_SUCCESS = "true";
	private static final String PAIRING_RESULT_ERROR = "false";

  public static PairingFragment newInstance() {
      PairingFragment fragment = new PairingFragment();
      return fragment;
  }

  /**
   * Found by id rather than injected because which fields exist depends on the layout. In
   * code-only mode nameEditText stays null and is not read, since sendNewPairing runs only in the
   * other mode.
   */
  protected EditText nameEditText;
  protected EditText passEditText;
  
  @InjectView(R.id.submit_button) protected Button submitButton;
  @InjectView(R.id.where_to_find_code) protected TextView whereToFindCode;
  /**
   * Created lazily by getSecretCode and sent with each pairing request.
   */
  private String secretCode = null;
  private PairingFragmentListener mListener;
  /**
   * Read from resources in each onCreateView and used by onSendPressed to choose the request.
   */
  private boolean oldPairing;

  public PairingFragment() {
      // Required empty public constructor
  }
  
  public interface PairingFragmentListener {

  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	// The retained instance keeps secretCode across configuration changes, and the saved state
  	// restores it when the fragment is created anew.
  	setRetainInstance(true);
  	if( savedInstanceState != null ) {
  		 secretCode = savedInstanceState.getString(SECRET_CODE_INSTANCE);
  	}
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  	oldPairing = getResources().getBoolean(R.bool.pairing_login);
  	View view = null;
  	if(oldPairing) {
  		view = inflater.inflate(R.layout.fragment_old_pairing, container, false);
  		// Code-only layout: the code field is held in passEditText, so the editor listener below
  		// and sendOldPairing both use it.
  		passEditText = (EditText) view.findViewById(R.id.code_edit);
  	} else {
  		view = inflater.inflate(R.layout.fragment_pairing, container, false);
  		nameEditText = (EditText) view.findViewById(R.id.name_edit);
  		passEditText = (EditText) view.findViewById(R.id.pass_edit);
  	}
  	
  	ButterKnife.inject(this, view);

  	whereToFindCode.setMovementMethod(LinkMovementMethod.getInstance());
  	// Enter key or IME Done submits, only while the button is enabled. Returning false leaves the
  	// default editor handling in place.
  	passEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
  		@Override
  		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
  			if(submitButton.isEnabled() && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
  					|| actionId == EditorInfo.IME_ACTION_DONE)) {
  				onSendPressed();
  			}
  			return false;
  		}
  	});
  	return view;
  }

// Keeps secretCode when the fragment is recreated
  @Override
  public void onSaveInstanceState(Bundle outState) {
  	super.onSaveInstanceState(outState);
  	outState.putString(SECRET_CODE_INSTANCE, secretCode);
  }

  @OnClick(R.id.submit_button)
  public void onSendPressed() {
  	if(oldPairing) {
  		sendOldPairing();
  	} else {
  		sendNewPairing();
  	}
  }
  
  private void sendOldPairing(){
  	String userCode = passEditText.getText().toString();
  	// An empty code is rejected before any request is made or the button state changes.
  	if(TextUtils.isEmpty(userCode)) {
  		Crouton.showText(getActivity(), R.string.pairing_please_type_your_code, Style.ALERT);
  		return;
  	}
  	
  	// Disables the button, and with it the editor shortcut, until the callback resets the state,
  	// so a second request cannot start meanwhile.
  	setState(VERIFICATION_IN_PROGRESS_STATE);
  	
  	getAQ().ajax(UrlHelper.getOldPairingUrl(userCode, getSecretCode()), String.class, new FragmentAjaxCallback<String>(this, getAQ()) {

  		@Override
  		protected void fragmentCallback(String url, String result, AjaxStatus status) {
  			// A null result means the request itself failed and is shown as a network error. A
  			// non-null reply other than "true" means the code was refused.
  			if(result != null) {
  				if (TextUtils.equals(result, PAIRING_RESULT_SUCCESS)) {
  					setState(DONE_STATE);
  					// The same secret that went into the request URL is stored, so the saved value
  					// matches the one sent.
  					MyApplication.getInstance().getConf().setSecurePairingCode(getSecretCode());
  					MainActivity.start(getActivity());
  					getActivity().finish();
  				} else {
  					Crouton.showText(getActivity(), R.string.pairing_invalid_code, Style.ALERT);
  					setState(NORMAL_STATE);
  				}
  			} else {
  				Crouton.showText(getActivity(), R.string.pairing_network_error, Style.ALERT);
  				setState(NORMAL_STATE);
  			}
  		};
  	});
  }
  
  private void sendNewPairing(){
  	String userName = nameEditText.getText().toString();
  	String pass = passEditText.getText().toString();
  	
  	// Unlike the code-only path, empty name or password fields are sent without a local check.
  	setState(VERIFICATION_IN_PROGRESS_STATE);
  	
  	getAQ().ajax(UrlHelper.getPairingUrl(userName, pass, Build.MODEL, getSecretCode()), PairingModel.class, new FragmentAjaxCallback<PairingModel>(this, getAQ()) {

  		@Override
  		protected void fragmentCallback(String url, PairingModel result, AjaxStatus status) {
  			if(result != null) {
  				// status 1 is success. Otherwise msgcode picks one of six specific alert strings,
  				// with pairing_error00 for any other code, and every failure re-enables the
  				// button.
  				if(result.status == 1) {
  					setState(DONE_STATE);
  					MyApplication.getInstance().getConf().setSecurePairingCode(getSecretCode());
  					MainActivity.start(getActivity());
  					getActivity().finish();
  				} else {
  					if(result.msgcode.equals("e01")) {
  						Crouton.showText(getActivity(), R.string.pairing_error01, Style.ALERT);
  						setState(NORMAL_STATE);
  					} else if(result.msgcode.equals("e02")) {
  						Crouton.showText(getActivity(), R.string.pairing_error02, Style.ALERT);
  						setState(NORMAL_STATE);
  					} else if(result.msgcode.equals("e03")) {
  						Crouton.showText(getActivity(), R.string.pairing_error03, Style.ALERT);
  						setState(NORMAL_STATE);
  					} else if(result.msgcode.equals("e04")) {
  						Crouton.showText(getActivity(), R.string.pairing_error04, Style.ALERT);
  						setState(NORMAL_STATE);
  					} else if(result.msgcode.equals("e05")) {
  						Crouton.showText(getActivity(), R.string.pairing_error05, Style.ALERT);
  						setState(NORMAL_STATE);
  					} else if(result.msgcode.equals("e06")) {
  						Crouton.showText(getActivity(), R.string.pairing_error06, Style.ALERT);
  						setState(NORMAL_STATE);
  					} else {
  						Crouton.showText(getActivity(), R.string.pairing_error00, Style.ALERT);
  						setState(NORMAL_STATE);
  					}
  				}
  			} else {
  				Crouton.showText(getActivity(), R.string.pairing_network_error, Style.ALERT);
  				setState(NORMAL_STATE);
  			}
  		};
  	});
  }
  
  /**
   * 130 random bits written in base 32 give up to 26 digits, of which the first 19 are kept. The
   * value is made once and then reused, also across recreation, so retries and the stored pairing
   * code agree.
   */
  private String getSecretCode() {
  	if(secretCode == null) {
  		SecureRandom random = new SecureRandom();
  		secretCode = new BigInteger(130, random).toString(32).substring(0, 19);
  	}

  	return secretCode;
  }
  
  /**
   * Maps each state to a button label and enabled flag; only NORMAL_STATE enables the button.
   */
  private void setState(int gState) {
  	switch (gState) {
  	case VERIFICATION_IN_PROGRESS_STATE:
  		submitButton.setText(R.string.pairing_confirm_button_progress);
  		submitButton.setEnabled(false);
  		break;

  	case NORMAL_STATE:
  		submitButton.setText(R.string.pairing_confirm_button);
  		submitButton.setEnabled(true);
  		break;

  	case DONE_STATE:
  		submitButton.setText(R.string.pairing_confirm_button_done);
  		submitButton.setEnabled(false);
  		break;

  	default:
  		break;
  	}
  }

  @Override
  public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
          // The host activity must implement PairingFragmentListener; otherwise attaching fails
          // with a ClassCastException naming the activity.
          mListener = (PairingFragmentListener) activity;
      } catch (ClassCastException e) {
          throw new ClassCastException(activity.toString()
                  + " must implement PairingFragmentListener");
      }
  }

  @Override
  public void onDetach() {
      super.onDetach();
      // Drops the activity reference so the fragment does not hold it after detaching.
      mListener = null;
  }

}
