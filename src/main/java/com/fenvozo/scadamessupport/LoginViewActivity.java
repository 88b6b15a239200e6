/*
 * Collects a username and password, checks them locally, and passes them to
 * LoginHelper.attemptAuth together with mHandler and this activity as the AuthenticateLoginHandler
 * whose onAuthenticationResult receives the JSON reply. onCreate prefills the username and the
 * keep-logged-in box from default shared preferences and keeps any launch extras in launchBundle.
 * When Login is 1 the reply records login and support state, starts SyncService, stores the
 * credentials and synced preferences, sets a result intent for either the intro or the main tab
 * screen, and finishes. Any other outcome shows an alert and puts the status area back to its idle
 * text.
 */
package com.fenvozo.scadamessupport;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.fenvozo.scadamessupport.api.AuthenticateLoginHandler;
import com.fenvozo.scadamessupport.services.SyncService;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.LoginHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via username/password.
 * 
 */
public class LoginViewActivity extends SherlockActivity implements AuthenticateLoginHandler {
	private static final String TAG = "LoginViewActivity";

	/**
	 * Extras of the launching intent, forwarded to MasterTabViewActivity after a successful login
	 * that is not the first one; stays null when the intent carried no extras.
	 */
	private Bundle launchBundle;

	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

	// UI references.
	private boolean mKeepLogin;
	private EditText mUsernameView;
	/**
	 * Filled from the form in attemptLogin and kept in fields so onAuthenticationResult can store
	 * the same values after a successful reply.
	 */
	private String mUsername;
	private CheckBox mKeepLoginView;
	private EditText mPasswordView;
	private String mPassword;
	private TextView mLoginStatusMessageView;
	private ProgressBar mLoginStatusProgress;

	/**
	 * Thread returned by LoginHelper.attemptAuth; each new attempt overwrites the previous
	 * reference.
	 */
	private Thread mAuthThread;
	/**
	 * Bound to the looper of the thread that constructs the activity, and handed to attemptAuth
	 * with each attempt.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_view);

		TextView tForgot = (TextView) findViewById(R.id.forgot_link);
		// Html.fromHtml turns the font and underline tags into styled text, so the link shows blue
		// and underlined.
		String strForgotText = "<font color='blue'><u>Forgot password</u></font>";
		tForgot.setText(Html.fromHtml(strForgotText));
		findViewById(R.id.forgot_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri
						.parse("http://www.support-portal.example/index.php?option=com_user&view=reset"));
				startActivity(i);
			}
		});

		TextView tRegister = (TextView) findViewById(R.id.register_link);
		String strRegisterText = "<font color='blue'><u>Register</u></font>";
		tRegister.setText(Html.fromHtml(strRegisterText));
		findViewById(R.id.register_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri
						.parse("http://www.support-portal.example/index.php?option=com_user&task=register"));
				startActivity(i);
			}
		});

		// Phones are locked to portrait; large tablets keep their default orientation.
		if (!CaseManagerHelper.isLargeTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Intent intent = getIntent();
		Log.i(TAG, "Intent action: " + intent.getAction());
		Bundle bundleExtras = intent.getExtras();
		if (bundleExtras != null) {
			for (String key : bundleExtras.keySet()) {
				Log.i(TAG, "Extra: " + key);
			}
			// Assigned only when extras exist, so a launch without extras leaves launchBundle
			// null.
			launchBundle = bundleExtras;
		}
		// Empty string when no username has been saved yet; a saved one lets the check further
		// down move focus straight to the password field.
		mUsername = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
				"mUsername", "");
		mUsernameView = (EditText) findViewById(R.id.username);
		mUsernameView.setText(mUsername);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						boolean handled = false;
						// Login runs when the action id is the layout's R.id.login or IME_NULL,
						// which Enter on a hardware keyboard delivers; any other action returns
						// false so default handling still runs.
						if ((id == R.id.login) || (id == EditorInfo.IME_NULL)) {
							attemptLogin();
							handled = true;
						}
						return handled;
					}
				});

		if (!TextUtils.isEmpty(mUsername))
			mPasswordView.requestFocus();

		mKeepLoginView = (CheckBox) findViewById(R.id.keep_me_logged_in_checkbox);
		// Defaults to checked when the preference has never been written.
		mKeepLoginView.setChecked(PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("keep_me_logged_in_checkbox", true));

		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
		mLoginStatusProgress = (ProgressBar) findViewById(R.id.progress_bar);
		// Stays hidden until showProgress(true) runs for a login attempt.
		mLoginStatusProgress.setVisibility(View.GONE);

		findViewById(R.id.sign_in_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});

		findViewById(R.id.forgot_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri
								.parse("http://www.support-portal.example/index.php?option=com_user&view=reset"));
						startActivity(i);
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.login_view, menu);
		return true;
	}

	/**
	 * Starts authentication only when no field failed its check. The username check runs after the
	 * password check, so when both fail focusView ends on the username field: an empty username
	 * with password "abc" sets errors on both and focuses the username.
	 */
	public void attemptLogin() {

		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);

		boolean cancel = false;
		View focusView = null;
		// With mKeepLogin set, the form values are sent without any checks.
		if (!mKeepLogin) {
			mUsername = mUsernameView.getText().toString();
			mPassword = mPasswordView.getText().toString();

			if (TextUtils.isEmpty(mPassword)) {
				mPasswordView.setError(getString(R.string.error_field_required));
				focusView = mPasswordView;
				cancel = true;
			} else if (mPassword.length() < 4) {
				mPasswordView.setError(getString(R.string.error_invalid_password));
				focusView = mPasswordView;
				cancel = true;
			}

			if (TextUtils.isEmpty(mUsername)) {
				mUsernameView.setError(getString(R.string.error_field_required));
				focusView = mUsernameView;
				cancel = true;
			}
		} else {
			// keep login - launching application
			// do no checks just set mUsername to Username and mPassword to
			// Password
			mUsername = mUsernameView.getText().toString();
			mPassword = mPasswordView.getText().toString();
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			showProgress(true);
			// The returned thread replaces any earlier one held in mAuthThread.
			mAuthThread = LoginHelper.attemptAuth(mUsername, mPassword, mHandler, this);
		}
	}

	/**
	 * Shows or hides the progress UI and updates the status message.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// Also switches the status text between signing-in and please-sign-in, so
		// showProgress(false) returns the screen to its idle state after a failure.
		mLoginStatusMessageView
				.setText(show ? R.string.login_progress_signing_in
						: R.string.login_please_sign_in);
		mLoginStatusProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onAuthenticationResult(JSONObject responseObj) {
		// Outcome depends on the integer Login key: 1 is success and any other number shows the
		// failed-login alert. A null responseObj lands in the NullPointerException branch and is
		// reported as server unreachable. A reply missing Login or Support, or holding a
		// non-integer there, raises JSONException and shows the failed-login text.
		Log.i(TAG, "onAuthenticationResult(" + responseObj + ")");
		Intent intObj = null;
		try {
			int checkNum = responseObj.getInt("Login");
			if (checkNum == 1) {
				// Success
				CaseManagerHelper.setIsUserLoggedIn(true);

				// Support equal to 1 marks the user as in support; any other value marks them as
				// not.
				int supportNum = responseObj.getInt("Support");
				CaseManagerHelper.setIsUserInSupport(supportNum == 1);

				// start the sync service
				Log.i(TAG, "starting sync service");
				startService(new Intent(LoginViewActivity.this, SyncService.class));

				// keep username and password
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.edit()
						.putBoolean("keep_me_logged_in_checkbox",
								mKeepLoginView.isChecked()).commit();
				// Credentials are stored whether or not the keep-logged-in box is checked; the box
				// state itself is saved just above.
				CaseManagerHelper.storeUsernamePassword(this.getApplicationContext(),
						mUsername, mPassword);

				// sync preferences
				LoginHelper.syncPreference(this.getApplicationContext(),
						responseObj);

				// first_time_user defaults to true, so the first successful login on a device goes
				// to the intro and clears the flag, and later ones go to MasterTabViewActivity.
				boolean mShouldShowIntro = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("first_time_user", true);
				// first-time users get the intro, others the main tab view
				if (mShouldShowIntro) {
					PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.edit()
							.putBoolean("first_time_user", false)
							.commit();

					intObj = new Intent(getApplicationContext(),
							IntroViewActivity.class);
					// The intent is only handed back as the result; this activity does not start
					// IntroViewActivity itself.
					setResult(RESULT_OK, intObj);
				} else {
					intObj = new Intent(getApplicationContext(),
							MasterTabViewActivity.class);
					// Launch extras are forwarded only to the main tab view, never to the intro.
					if (launchBundle != null)
						intObj.putExtras(launchBundle);
					setResult(RESULT_OK, intObj);
				}
				// Finishing hands the result set above to the activity that started this one for a
				// result.
				finish();
			} else {
				// Failed
				showAlert(this.getText(R.string.login_activity_loginfail_text_both));
				showProgress(false);
			}
		} catch (NullPointerException e) {
			Log.e(TAG, "jSON result null");
			showAlert(this.getText(R.string.message_FLAG_SERVER_UNREACHABLE));
			showProgress(false);
		} catch (JSONException e) {
			Log.e(TAG, "jSON result not found");
			showAlert(this.getText(R.string.login_activity_loginfail_text_both));
			showProgress(false);
		}
	}

	/**
	 * Modal alert that can only be closed with its Ok button, since cancelling by back or by
	 * touching outside is turned off.
	 */
	private void showAlert(CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage(message);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(
				"Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
