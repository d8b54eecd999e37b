/*
 * Collects a name, email and password to create an account, or signs the user in through a
 * Facebook authentication handler held by the session, then stores the returned user and closes
 * with RESULT_OK. onCreate reads the checkout extra, applies session colors to the fields and
 * button, sets up the action bar and then wires the screen. The form path (validateParams, then
 * signupNormal) and the Facebook path both show a progress dialog in the shared mPg field and
 * dismiss it in their response handler. On success each path saves the user, sends a local login
 * broadcast and finishes. onActivityResult forwards every result to the Facebook handler so its
 * login flow can complete.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valtetro.android.data.User;
import com.valtetro.android.facebook.FacebookAuthenticationListener;
import com.valtetro.android.widget.ProgressDialog;

public class SignupActivity extends BaseActivity {
	public static final int SIGNUP_REQUEST_CODE = 3432;

	/**
	 * Set from the CHECKOUT_IN_PROCESS extra in onCreate; it stays false when the intent lacks
	 * that extra.
	 */
	private boolean mCheckout = false;
	/**
	 * Progress dialog for the request in flight, shared by both sign-up paths; each handler
	 * dismisses it only when it is non-null and still showing.
	 */
	private Dialog mPg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the color and screen setup below, since both look up views
		// by id in it.
		setContentView(R.layout.signup);
		mCheckout = getIntent().getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);
		setViewColorsFromColorConfigurator();
		initActionBar();
		initScreen();
	}

	/**
	 * Reads colors from the session's color configurator on each lookup. The three input fields
	 * get the login text color and the login background color, and the sign-up button gets the
	 * shared button background and the basic button text color.
	 */
	private void setViewColorsFromColorConfigurator() {
		((EditText)findViewById(R.id.edit_name)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator()
				.getLogin().getLoginFieldsTextColor());
		((EditText)findViewById(R.id.edit_email)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator()
				.getLogin().getLoginFieldsTextColor());
		((EditText)findViewById(R.id.edit_password)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator()
				.getLogin().getLoginFieldsTextColor());
		
		AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_signup), this);
		((Button)findViewById(R.id.btn_signup)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral()
				.getBasicButtonTextColor());
		
		findViewById(R.id.edit_email).setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getLogin()
				.getLoginFieldsBackgroundColor());
		findViewById(R.id.edit_password).setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getLogin()
				.getLoginFieldsBackgroundColor());
		findViewById(R.id.edit_name).setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getLogin()	
				.getLoginFieldsBackgroundColor());
	}

	private void initScreen() {
		EditText password = (EditText) findViewById(R.id.edit_password);

		password.setTypeface(Typeface.DEFAULT);
		// The typeface is set explicitly next to the masking, so the masked field uses the default
		// font rather than whatever the layout gave it.
		password.setTransformationMethod(new PasswordTransformationMethod());

		((EditText) findViewById(R.id.edit_name)).addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(final Editable s) {

			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			// Clears the whole field whenever its text begins with a space, so a name cannot start
			// with one. Typing or pasting " Ann" empties the field; the setText("") call fires
			// this listener again with empty text, which fails the length check and stops there.
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				final String str = s.toString();
				if (str.length() > 0 && str.startsWith(" ")) {
					((EditText) findViewById(R.id.edit_name)).setText("");
				}
			}

		});

		((EditText) findViewById(R.id.edit_email)).addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(final Editable s) {

			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			// Same rule for the email: a leading space wipes the entire entry, not just the space.
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				final String str = s.toString();
				if (str.length() > 0 && str.startsWith(" ")) {
					((EditText) findViewById(R.id.edit_email)).setText("");
				}
			}

		});

		// Sign-up runs only through validateParams, which calls signupNormal once every field
		// passes.
		findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				validateParams();
			}
		});
		
		// The logo is shown only when the session settings enable it for the login screen.
		if (ObmevexSession.getInstance(this).getObmevexSettings().getLoginScreenLogoVisible()) {
			findViewById(R.id.logo).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.logo).setVisibility(View.GONE);
		}

		Button loginWithFacebookButton = (Button) findViewById(R.id.btn_login_with_facebook);
		loginWithFacebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing when the session has no Facebook handler; the button is also hidden
				// in that case further down.
				if (ObmevexSession.getInstance(SignupActivity.this).getFacebookAuthenticationHandler() != null) {
					ObmevexSession.getInstance(SignupActivity.this).getFacebookAuthenticationHandler().startFacebookAuthentication(SignupActivity.this,
							new FacebookAuthenticationListener() {

								@Override
								public void onFailure(String content) {
									if (mPg != null && mPg.isShowing()) mPg.dismiss();
									AppUtil.showErrorDialog(content, SignupActivity.this);
								}

								@Override
								public void onSuccess(final String email, final String name, final String pictureUrl) {
									// The password sent is computed from the email alone, as
									// AppUtil.md5 of the email written twice, so the same Facebook
									// email always yields the same value for the login-or-register
									// call.
									final String password = AppUtil.md5(email + email);

									// mPg is created only after Facebook succeeds, so the
									// onFailure handler above may find it null and skip the
									// dismiss.
									mPg = ProgressDialog.show(SignupActivity.this,
											getResources().getString(R.string.please_wait));
									ObmevexSession.loginOrRegisterUserWithEmail(email, password, pictureUrl, name, SignupActivity.this, new User.UserLoginResponseHandler() {

										@Override
										public void onFailure(final Throwable e, final String content) {
											if(mPg != null && mPg.isShowing()){
												mPg.dismiss();
											}
											AppUtil.showErrorDialog(content, SignupActivity.this);
										}
										
										@Override
										public void onSuccess(final User user) {
											if(mPg != null && mPg.isShowing()){
												mPg.dismiss();
											}
											// The Facebook flag and picture URL are set on the
											// returned user before save, so the stored copy
											// carries both.
											user.setIsFacebookUser(true);
											user.setProfile_photo(pictureUrl);
											user.save(SignupActivity.this);
											
											// The broadcast, result and finish come after save, so
											// listeners and the caller see the stored user.
											sendLoginBroadcast();
											SignupActivity.this.setResult(RESULT_OK);
											finish();
										}
									});
								}
							});
				}
			}
		});
		
		if (ObmevexSession.getInstance(this).getFacebookAuthenticationHandler() != null) {
			loginWithFacebookButton.setVisibility(View.VISIBLE);
		}
		else {
			loginWithFacebookButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
		// Hands every activity result to the Facebook handler, whose authentication flow was
		// started from this activity.
		ObmevexSession.getInstance(this).getFacebookAuthenticationHandler().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks the fields in order and shows only the first failure: empty name, empty email, empty
	 * password, then a password shorter than Preferences.SIGNUP_MIN_CHARACTER_COUNT. For example,
	 * with a minimum of 6, "abc" gets the short-password message with 6 formatted into it.
	 */
	private void validateParams() {

		final EditText eName = (EditText) findViewById(R.id.edit_name);
		final EditText eEmail = (EditText) findViewById(R.id.edit_email);
		final EditText ePassword = (EditText) findViewById(R.id.edit_password);
		final String name = eName.getText().toString();
		final String email = eEmail.getText().toString();
		final String password = ePassword.getText().toString();

		if (name == null || name.length() == 0) {
			AppUtil.showErrorDialog(getString(R.string.msg_fields_not_empty), this);
		}
		else {
			if (email == null || email.length() == 0) {
				AppUtil.showErrorDialog(getString(R.string.email_not_empty), this);
			}
			else {
				if (password == null || password.length() == 0) {
					AppUtil.showErrorDialog(getString(R.string.valid_password), this);

				}
				else {
					if (password.length() < Preferences.SIGNUP_MIN_CHARACTER_COUNT) {
						AppUtil.showErrorDialog(String.format(getString(R.string.short_pswd), Preferences.SIGNUP_MIN_CHARACTER_COUNT), this);
					}
					else {
						signupNormal(name, email, password);
					}
				}

			}
		}
	}

	/**
	 * Registers with a null picture URL. On success it saves the user, sends the login broadcast
	 * and finishes with RESULT_OK. On failure it dismisses the dialog and shows the returned
	 * content in an error dialog, leaving the form open for another try.
	 */
	private void signupNormal(final String name, final String email, final String password) {
		mPg = ProgressDialog.show(this, getString(R.string.please_wait));
		ObmevexSession.registerUserWithParameters(email, password, null, name, this, new User.UserLoginResponseHandler() {

			@Override
			public void onFailure(final Throwable e, final String content) {
				if(mPg != null && mPg.isShowing()){
					mPg.dismiss();
				}
				AppUtil.showErrorDialog(content, SignupActivity.this);
			}

			@Override
			public void onSuccess(final User user) {
				if(mPg != null && mPg.isShowing()){
					mPg.dismiss();
				}
				user.save(SignupActivity.this);
				
				sendLoginBroadcast();
				SignupActivity.this.setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void initActionBar() {
		actionBarSetupHelper.showBack();
		actionBarSetupHelper.showAppLogo();
		
		setupActionBarButtonColorsIfTheyExist();
	}
	
	/**
	 * Sends the login action through LocalBroadcastManager, so only receivers registered inside
	 * this app's process get it.
	 */
	private void sendLoginBroadcast() {
		Intent intent = new Intent("com.valberen.android.login");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
