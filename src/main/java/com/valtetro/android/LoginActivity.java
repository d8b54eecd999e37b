/*
 * Shows a sign-in screen whose fields, buttons, logo and login label are styled from the shared
 * ObmevexSession settings, and sends the user to email login, Facebook sign-in, registration, or a
 * password-reset page in the browser. Email login and Facebook sign-in both end in
 * ObmevexSession.loginOrRegisterUserWithEmail; on success the returned user is saved, a local
 * login broadcast is sent, and the activity finishes with RESULT_OK. Registration runs
 * SignupActivity for a result, and an OK result from it also finishes this screen with RESULT_OK.
 * The field mPg holds the current progress dialog so each callback can dismiss it before reporting
 * the outcome.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valtetro.android.data.Success;
import com.valtetro.android.data.User;
import com.valtetro.android.facebook.FacebookAuthenticationHandler;
import com.valtetro.android.facebook.FacebookAuthenticationListener;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.ProgressDialog;

import retrofit2.Response;

public class LoginActivity extends BaseActivity {

	/**
	 * Reassigned each time a request starts; callbacks check it for null and isShowing before
	 * dismissing, because on some paths no dialog was ever shown.
	 */
	private Dialog mPg;
	private boolean mCheckout = false;
	/**
	 * Taken from the "venue_id" extra; when that is absent or empty, login() fills it from the
	 * settings' venue identifier and keeps that value for later attempts.
	 */
	private String mVenueId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView must run before the init methods below, since every findViewById they
		// call would otherwise return null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Both extras fall back to defaults when the starting intent lacks them: false for the
		// boolean, null for the venue.
		mCheckout = getIntent().getBooleanExtra(
				"com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);
		mVenueId = getIntent().getStringExtra("venue_id");
		
		initViewsColorsFromColorConfigurator();
		
		initActionBar();
		initScreen();
	}

	
	/**
	 * Login fields get text and background colors from the login section of the color
	 * configurator, while both buttons get the general button text color plus a background from
	 * AppUtil.
	 */
	private void initViewsColorsFromColorConfigurator() {
		
		((EditText)findViewById(R.id.edit_email)).setTextColor(ObmevexSession.getInstance(LoginActivity.this).getColorConfigurator().getLogin().getLoginFieldsTextColor());
		((EditText)findViewById(R.id.edit_password)).setTextColor(ObmevexSession.getInstance(LoginActivity.this).getColorConfigurator().getLogin().getLoginFieldsTextColor());

		AppUtil.setBtnBackgroundProgramatically( findViewById(R.id.btn_login),this);
		((Button)findViewById(R.id.btn_login)).setTextColor(ObmevexSession.getInstance(LoginActivity.this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
		AppUtil.setBtnBackgroundProgramatically( findViewById(R.id.btn_register),this);
		((Button)findViewById(R.id.btn_register)).setTextColor(ObmevexSession.getInstance(LoginActivity.this).getColorConfigurator().getGeneral().getBasicButtonTextColor());


		findViewById(R.id.edit_email)
		.setBackgroundColor(
				ObmevexSession.getInstance(LoginActivity.this)
				.getColorConfigurator().getLogin()
				.getLoginFieldsBackgroundColor());

		findViewById(R.id.edit_password)
		.setBackgroundColor(
				ObmevexSession.getInstance(LoginActivity.this)
				.getColorConfigurator().getLogin()
				.getLoginFieldsBackgroundColor());
	


	}

	private void initScreen() {
		EditText password = (EditText) findViewById(R.id.edit_password);
		// Set the password font so that password symbols appear small and neat
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());

		Button button = (Button) findViewById(R.id.btn_login);
		String loginButtonText = ObmevexSession.getInstance(this).getObmevexSettings().getLoginButtonText();
		// The custom label is used only when it is non-null and non-empty; an empty string, for
		// example, falls back to R.string.login.
		if(loginButtonText != null && loginButtonText.length() > 0) {
			button.setText(ObmevexSession.getInstance(this).getObmevexSettings().getLoginButtonText());
		} else {
			button.setText(R.string.login);
		}
		

		findViewById(R.id.btn_login).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						validateLogin();
					}
				});

		findViewById(R.id.btn_register).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showRegister();
					}
				});
		
		findViewById(R.id.btn_forgot).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showEmailControllerInBrowser();
					}
				});

		// GONE rather than INVISIBLE, so a hidden logo takes no layout space.
		if (ObmevexSession.getInstance(this).getObmevexSettings()
				.getLoginScreenLogoVisible()) {
			findViewById(R.id.logo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.logo).setVisibility(View.GONE);
		}

		Button loginWithFacebookButton = (Button) findViewById(R.id.btn_login_with_facebook);
		loginWithFacebookButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler is looked up again at click time instead of relying on the
				// visibility decided once at the end of initScreen.
				if (ObmevexSession.getInstance(LoginActivity.this)
						.getFacebookAuthenticationHandler() != null) {
					ObmevexSession
							.getInstance(LoginActivity.this)
							.getFacebookAuthenticationHandler()
							.startFacebookAuthentication(
									LoginActivity.this,
									new FacebookAuthenticationListener() {

										@Override
										public void onSuccess(String email,
												String firstName,
												String profilePicUrl) {
											String password = AppUtil.md5(email
													+ email);

											// The progress dialog appears only after Facebook
											// reports success, covering the server login that
											// follows.
											mPg = ProgressDialog.show(
													LoginActivity.this,
													getResources()
															.getString(
																	R.string.please_wait));
											ObmevexSession
													.loginOrRegisterUserWithEmail(
															email, password,
															profilePicUrl,
															firstName,
															LoginActivity.this,
															new User.UserLoginResponseHandler() {

																@Override
																public void onSuccess(
																		User user) {
																	if (mPg != null
																			&& mPg.isShowing()) {
																		mPg.dismiss();
																	}
																	// The Facebook flag and the Facebook photo URL are
																	// set on the returned user before save, so the
																	// stored record carries them.
																	user.setIsFacebookUser(true);
																	user.setProfile_photo(profilePicUrl);
																	user.save(LoginActivity.this);
																	sendLoginBroadcast();
																	setResult(RESULT_OK);
																	finish();
																}

																@Override
																public void onFailure(
																		Throwable error,
																		String content) {
																	if (mPg != null
																			&& mPg.isShowing()) {
																		mPg.dismiss();
																	}
																	AppUtil.showErrorDialog(
																			content,
																			LoginActivity.this);
																}
															});

										}

										@Override
										public void onFailure(String message) {
											// On this path mPg was never assigned by the Facebook
											// flow, so it may be null or an earlier, already
											// dismissed dialog; the checks prevent a crash either
											// way.
											if (mPg != null
													&& mPg.isShowing()) {
												mPg.dismiss();
											}
											AppUtil.showErrorDialog(message,
													LoginActivity.this);
										}
									});
				}

			}
		});

		
		// The button is shown only when the session has a Facebook handler; otherwise it is
		// removed from the layout.
		if (ObmevexSession.getInstance(this)
				.getFacebookAuthenticationHandler() != null) {
			loginWithFacebookButton.setVisibility(View.VISIBLE);
		} else {
			loginWithFacebookButton.setVisibility(View.GONE);
		}
	}

	
	private void showEmailControllerInBrowser() {
		String url;
		// The staging flag in settings picks which reset page opens; ACTION_VIEW lets the system
		// choose an app to show the URL.
		if(ObmevexSession.getInstance(this).getObmevexSettings().getUseStagingServer()) {
 			url = "https://connect.stg.vendor.example/login/reset_password";
		} else {
			url = "https://connect.vendor.example/login/reset_password";
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	
	private void showEmailDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_email);
		((EditText)dialog.findViewById(R.id.edit_email)).setTextColor(ObmevexSession.getInstance(LoginActivity.this).getColorConfigurator().getLogin().getLoginFieldsTextColor());
		
		AppUtil.setBtnBackgroundProgramatically( dialog.findViewById(R.id.btn_cancel),this);
		((Button)dialog.findViewById(R.id.btn_cancel)).setTextColor(ObmevexSession.getInstance(LoginActivity.this).getColorConfigurator().getGeneral().getBasicButtonTextColor());

		AppUtil.setBtnBackgroundProgramatically( dialog.findViewById(R.id.btn_ok),this);
		((Button)dialog.findViewById(R.id.btn_ok)).setTextColor(ObmevexSession.getInstance(LoginActivity.this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
		
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(dialog.findViewById(R.id.edit_email).getWindowToken(), 0);
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(dialog.findViewById(R.id.edit_email).getWindowToken(), 0);
						String email = ((EditText)dialog.findViewById(R.id.edit_email)).getText().toString();
						if(AppUtil.isEmailValid(email)) {
							dialog.dismiss();
							forgotPassword(email);
						} else {
							Toast.makeText(LoginActivity.this, "Please enter valid email!", Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialog.show();
	}
	
	private void forgotPassword(final String email) {
		mPg = ProgressDialog.show(this, getString(R.string.please_wait));
		
		RestClient.getUserApi(this).forgotPassword(email, "a", ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<Success>() {

			@Override
			public void failure(String restErrors, boolean networkError) {
				if (mPg != null && mPg.isShowing()) {
					mPg.dismiss();
				}
				AppUtil.showErrorDialog(restErrors, LoginActivity.this);
			}

			@Override
			public void success(Success success, Response response) {
				if (mPg != null && mPg.isShowing()) {
					mPg.dismiss();
				}
				AppUtil.showDialogWithMessage(LoginActivity.this, getString(R.string.forgot_password_msg), false);
			}
		});
		
	}
	
	/**
	 * The result comes back to onActivityResult under SIGNUP_REQUEST_CODE.
	 */
	private void showRegister() {
		Intent intent = new Intent(this, SignupActivity.class);
		startActivityForResult(intent, SignupActivity.SIGNUP_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result goes to the Facebook handler first, because the Facebook sign-in started
		// from this activity reports back through onActivityResult; the handler receives all
		// request codes, including the signup one.
		FacebookAuthenticationHandler fbHandler = ObmevexSession.getInstance(
				this).getFacebookAuthenticationHandler();
		if (fbHandler != null) {
			fbHandler.onActivityResult(requestCode, resultCode, data);
		}

		// Any signup result other than RESULT_OK leaves this screen open so the user can still log
		// in.
		if (requestCode == SignupActivity.SIGNUP_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Validate user login
	 */
	private void validateLogin() {

		// The email is checked first, so with both fields empty only the valid_email error
		// appears. Only emptiness is tested here: " " counts as an entered email and goes to the
		// server.
		EditText lEmail = (EditText) findViewById(R.id.edit_email), lPassword = (EditText) findViewById(R.id.edit_password);

		String email = lEmail.getText().toString();
		String password = lPassword.getText().toString();

		if (email != null && email.length() > 0) {
			if (password.length() > 0) {
				login(email, password);
			} else {
				DialogUtil.showErrorDialog(LoginActivity.this, getResources().getString(R.string.valid_password));
			}
		} else {
			DialogUtil.showErrorDialog(LoginActivity.this, getResources().getString(R.string.valid_email));
		}

	}

	/**
	 * Call API for user login
	 * 
	 * @param email
	 *            user email
	 * @param password
	 *            user password
	 */
	private void login(String email, String password) {

		// The dialog is shown before the venue fallback and the request, and each callback
		// dismisses it.
		mPg = ProgressDialog.show(this, getString(R.string.please_wait));

		// For example, a missing extra leaves mVenueId null, so it becomes the settings'
		// identifier converted by String.valueOf; a non-empty extra is used as given.
		if (mVenueId == null || mVenueId.length() == 0) {
			mVenueId = String.valueOf(ObmevexSession.getInstance(this)
					.getObmevexSettings().getVenueIdentifier());
		}

		// Both callbacks dismiss the dialog first; failure shows the content string from the
		// handler in an error dialog and leaves the screen open for another try.
		ObmevexSession.loginOrRegisterUserWithEmail(mVenueId, email, password,
				null, null, false, LoginActivity.this,
				new User.UserLoginResponseHandler() {

					@Override
					public void onSuccess(User user) {
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}
						// The user is saved before the broadcast and finish, so it is already
						// stored when listeners hear about the login.
						user.save(LoginActivity.this);
						sendLoginBroadcast();
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFailure(Throwable error, String content) {
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}
						AppUtil.showErrorDialog(content, LoginActivity.this);
					}
				});
	}

	private void initActionBar() {
		// actionBarSetupHelper is inherited from BaseActivity; the color setup runs after the logo
		// and back button are added so it can apply to them.
		actionBarSetupHelper.showAppLogo();
		actionBarSetupHelper.showBack();
		setupActionBarButtonColorsIfTheyExist();
	}
	
	private void sendLoginBroadcast() {
		// LocalBroadcastManager delivers only inside this app's process, and receivers must
		// register this exact action string to hear about the login.
		Intent intent = new Intent("com.valberen.android.login");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
