/*
 * Collects a guest's card number, expiry month and year, and email, then creates a guest account
 * and checks out the cart passed in by the launching screen. Text watchers on each field keep four
 * validity flags, and every change feeds them to notifyDataChanged, which enables the continue
 * button and switches the email keyboard action. Submitting (button or the Done key) validates,
 * shows one shared progress dialog, calls guest signup, and on success runs the cart checkout with
 * the stored card and expiry. A successful checkout returns the user, card type, cart and order
 * summary to the caller and finishes. Failures show an error dialog whose OK button retries the
 * failed step.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.ProgressDialog;

import java.util.regex.Pattern;

public class GuestPaymentActivity extends BaseActivity {
	private static final String EMAIL_REGULAR_EXPRESSION = "^\\S+@\\S+$";
	/**
	 * Used with Pattern.matches, which needs the whole text to match, so it accepts 1 to 9, 01 to
	 * 09, 10, 11 and 12; a lone "0" or "13" is rejected.
	 */
	private static final String MONTH_REGULAR_EXPRESSION = "^(0?[1-9])|(1[0-2])$";

	/**
	 * mCard (spaces removed) and mExpiry ("MM/YY") are written by tryGuestSignup and read later by
	 * checkout, so checkout must only run after a submit.
	 */
	private String mExpiry, mCard, mNonce;
	private Venue mStadium;
	private User mUser;
	private CartInfo mCartInfo = null;
	private CartCheckoutController cartController;
	private SeatInfo mSeatInfo;
	private Counter mCounter;

	/**
	 * Each flag is set by its field's watcher; the continue button is enabled only while all four
	 * are true.
	 */
	private boolean validCardNumber = false;
	private boolean validMonth = false, validYear = false;
	private boolean validEmail = false;
	private View saveBtn;

	private EditText editEmail;

	/**
	 * initScreen must run before setViewColorsFromColorConfigurator, because that method uses
	 * editEmail, which initScreen assigns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guest_payment);

		mCounter = getIntent().getParcelableExtra("counter");
		mStadium = getIntent().getParcelableExtra("stadium");
		mSeatInfo = getIntent().getParcelableExtra("seat_info");
		mCartInfo = getIntent().getParcelableExtra("cart_info");

		cartController = new CartCheckoutController(this, mCartInfo);

		initActionBar();
		initScreen();
		setViewColorsFromColorConfigurator();
	}

	/**
	 * Applies the configured payment text color to the four inputs and the configured button
	 * background and text color to the continue button.
	 */
	private void setViewColorsFromColorConfigurator() {
		editEmail.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getPayment()
				.getEditPaymentProfileTextColor());

		EditText ccEt = (EditText) findViewById(R.id.edit_card_number);
		ccEt.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getPayment()
				.getEditPaymentProfileTextColor());

		EditText expMonthEt = (EditText) findViewById(R.id.edit_exp_month);
		expMonthEt.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getPayment()
				.getEditPaymentProfileTextColor());

		EditText expYearEt = (EditText) findViewById(R.id.edit_exp_year);
		expYearEt.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getPayment()
				.getEditPaymentProfileTextColor());

		AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_continue), this);

		((Button) findViewById(R.id.btn_continue)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator()
				.getGeneral().getBasicButtonTextColor());

	}

	private void initActionBar() {
		actionBarSetupHelper.showBack();
		actionBarSetupHelper.showAppLogo();
		setupActionBarButtonColorsIfTheyExist();
	}

	/**
	 * Changing IME options alone does not refresh a keyboard that is already showing, so the input
	 * type is set to TYPE_NULL and back to make the keyboard pick up the new action. The cursor
	 * position is saved first and restored after the reset.
	 */
	private void updateImeForEmailTextView(boolean valid) {
		int inputType = editEmail.getInputType();
		int selectionStart = editEmail.getSelectionStart();
		editEmail.setInputType(InputType.TYPE_NULL);
		if (valid) {
			editEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else {
			editEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}

		editEmail.setInputType(inputType);
		editEmail.setSelection(selectionStart);
	}

	/**
	 * Called after every field change: when all four fields are valid the email keyboard shows
	 * Done (which submits), otherwise Next, and the continue button's enabled state follows the
	 * same condition.
	 */
	private void notifyDataChanged() {
		updateImeForEmailTextView(validCardNumber && validMonth && validYear && validEmail);
		saveBtn.setEnabled(validCardNumber && validMonth && validYear && validEmail);
	}

	private void initScreen() {
		final EditText edit_credit_card = (EditText) findViewById(R.id.edit_card_number);
		final EditText editExpMonth = (EditText) findViewById(R.id.edit_exp_month);
		final EditText editExpYear = (EditText) findViewById(R.id.edit_exp_year);
		editEmail = (EditText) findViewById(R.id.edit_email);

		TextWatcher ccTextWatcher = getCreditCardNumberTextWatcher(editExpMonth, edit_credit_card);
		edit_credit_card.addTextChangedListener(ccTextWatcher);

		// Keeps the usual two-character limit, and when that filter accepts the edit unchanged
		// (returns null), it builds the text as it would look after the edit and checks it.
		// Returning "" drops the typed characters. Example: with "1" in the field, typing "3"
		// gives "13" and is dropped, while typing "2" gives "12" and is kept.
		editExpMonth.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				CharSequence lenFilter = super.filter(source, start, end, dest, dstart, dend);
				if (lenFilter == null) {
					String candidate = dest.toString();
					candidate = candidate.substring(0, dstart).concat(source.subSequence(start, end).toString())
							.concat(candidate.substring(dend));
					// Allows the empty field, a single digit, 01 to 09, and 10 to 12, so every
					// prefix of a valid month can be typed but "00" or "13" cannot.
					if (Pattern.matches("^(0[1-9])|(1[0-2])|([0-9]?)$", candidate)) {
						lenFilter = null;
					} else {
						lenFilter = "";
					}
				}
				return lenFilter;
			}
		} });

		editExpMonth.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Focus jumps to the year only on an insertion that fills both characters, so
				// deleting back to two characters does not move focus.
				if (count > 0 && s.length() == 2)
					editExpYear.requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validMonth = Pattern.matches(MONTH_REGULAR_EXPRESSION, s);
				notifyDataChanged();
			}
		});

		editExpYear.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the length is checked: any two characters count as a valid year.
				validYear = s.length() == 2;
				notifyDataChanged();
			}
		});

		editEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validEmail = Pattern.matches(GuestPaymentActivity.EMAIL_REGULAR_EXPRESSION, s);
				notifyDataChanged();
			}
		});

		// Done submits the form and consumes the event. Other actions return false, so the
		// system's default handling (such as Next moving focus) still applies.
		editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (EditorInfo.IME_ACTION_DONE == actionId) {
					tryGuestSignup();
					handled = true;
				}
				return handled;
			}
		});

		if (ObmevexSession.getInstance(this).getObmevexSettings().getShowChaseBanners()) {
			findViewById(R.id.banner_logo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.banner_logo).setVisibility(View.GONE);
		}

		// saveBtn is assigned before the cached email is set below, because setText fires the
		// email watcher, and notifyDataChanged dereferences saveBtn.
		saveBtn = findViewById(R.id.btn_continue);
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tryGuestSignup();
			}
		});

		// prefill the email of a previously made guest account
		String cachedEmail = ObmevexSession.getInstance(this).getUserInfoStoringType(this,
				ObmevexSession.UserInfoStoringTypes.UserEmailStoringType);
		if (cachedEmail != null && cachedEmail.length() > 0) {
			editEmail.setText(cachedEmail);
		}
	}

	/**
	 * mExpiry always contains "/" so it is never empty. The toast path is therefore taken when the
	 * card number or email is blank.
	 */
	private void tryGuestSignup() {
		final String email = editEmail.getText().toString();
		mCard = ((EditText) findViewById(R.id.edit_card_number)).getText().toString().replaceAll(" ", "");
		final String expiry_month = ((EditText) findViewById(R.id.edit_exp_month)).getText().toString();
		final String expiry_year = ((EditText) findViewById(R.id.edit_exp_year)).getText().toString();
		mExpiry = expiry_month + "/" + expiry_year;

		boolean invalid = TextUtils.isEmpty(mCard) || TextUtils.isEmpty(mExpiry);
		if (invalid || email.length() == 0) {
			Toast.makeText(GuestPaymentActivity.this, getString(R.string.msg_all_compulsory), Toast.LENGTH_SHORT).show();
			return;
		}

		guestSignup(email);
	}

	/**
	 * Formats the card number with spaces as the user types, updates the brand styling, moves
	 * focus to the expiry month when the number is complete, and maintains validCardNumber.
	 */
	private TextWatcher getCreditCardNumberTextWatcher(final View nextFocusedView, final EditText edit_credit_card) {
		return new TextWatcher() {
			// setText inside onTextChanged fires this watcher again. The flag makes that nested
			// onTextChanged return at once, so the reformatted text is not processed a second
			// time.
			private boolean skipProcessing = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (skipProcessing)
					return;

				// The type is looked up from the raw text, spaces included, and the view is
				// restyled on every change, deletions too.
				AppUtil.CreditCardType ccType = AppUtil.CreditCardType.getCardType(s.toString());
				updateViewOnCCType(ccType);

				int send_start = start;
				// Reformatting runs only when characters were inserted (count > 0). A deletion
				// leaves the existing spacing as it is.
				if (count > 0) {
					String ccNumber = s.toString().replaceAll("[^0-9]", "");
					skipProcessing = true;
					// AMEX numbers are grouped 4-6-5: a space after the fourth digit, then one at
					// index 11 of the spaced string, which is 4 + 1 + 6. For example, fifteen
					// digits "123456789012345" become "1234 567890 12345".
					if (ccType != null && ccType.equals(AppUtil.CreditCardType.AMEX)) {
						if (ccNumber.length() == AppUtil.CreditCardType.AMEX.getLength() && nextFocusedView != null)
							nextFocusedView.requestFocus();
						if (ccNumber.length() > 4) {
							// If the insert began exactly where a space is being added, the cursor
							// start moves one place right to step past that space.
							if (start == 4)
								send_start += 1;
							ccNumber = ccNumber.substring(0, 4).concat(" ").concat(ccNumber.substring(4));
						}
						if (ccNumber.length() > 11) {
							if (start == 11)
								send_start += 1;
							ccNumber = ccNumber.substring(0, 11).concat(" ").concat(ccNumber.substring(11));
						}
					} else {
						// Focus moves on when the digit count equals the detected type's length,
						// or the VISA length when no type is detected.
						if (((ccType != null && ccNumber.length() == ccType.getLength()) || ccNumber.length() == AppUtil.CreditCardType.VISA
								.getLength()) && nextFocusedView != null)
							nextFocusedView.requestFocus();
						// Other numbers are grouped in fours, with spaces at indexes 4, 9 and 14
						// of the spaced string. For example, "1234567890123456" becomes "1234 5678
						// 9012 3456".
						if (ccNumber.length() > 4) {
							if (start == 4)
								send_start += 1;
							ccNumber = ccNumber.substring(0, 4).concat(" ").concat(ccNumber.substring(4));
						}
						if (ccNumber.length() > 9) {
							if (start == 9)
								send_start += 1;
							ccNumber = ccNumber.substring(0, 9).concat(" ").concat(ccNumber.substring(9));
						}
						if (ccNumber.length() > 14) {
							if (start == 14)
								send_start += 1;
							ccNumber = ccNumber.substring(0, 14).concat(" ").concat(ccNumber.substring(14));
						}
					}
					edit_credit_card.setText(ccNumber);
					// The cursor goes after the inserted text, shifted for added spaces and capped
					// at the new length. Example: "1234" plus "5" typed at start 4 gives "1234 5";
					// send_start becomes 5, and the selection is min(6, 5 + 1) = 6.
					edit_credit_card.setSelection(Math.min(ccNumber.length(), send_start + count));
				}

				skipProcessing = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Spaces and other non-digits are stripped before the check, so formatting does
				// not affect the length comparison.
				String ccNumber = s.toString().replaceAll("[^0-9]", "");
				AppUtil.CreditCardType ccType = AppUtil.CreditCardType.getCardType(ccNumber);
				validCardNumber = (ccType != null && ccNumber.length() == ccType.getLength()) || ccNumber.length() == AppUtil.CreditCardType.VISA
						.getLength();
				notifyDataChanged();
			}
		};
	}

	/**
	 * Builds a new rounded drawable filled with the given color for each call, so each input gets
	 * its own background.
	 */
	private GradientDrawable getShapeDrawableWithColorForInput(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(getResources().getDimension(R.dimen.bg_drawable_corner_radius_small));
		return drawable;
	}

	/**
	 * Recognised brands give the panel a brand background and logo, tint the three inputs
	 * translucent gray and hide the generic label. An unrecognised or null type restores the gray
	 * panel, hides the logo, shows the label and uses the configured input color.
	 */
	private void updateViewOnCCType(final AppUtil.CreditCardType ccType) {

		if (AppUtil.CreditCardType.VISA.equals(ccType)) {

			findViewById(R.id.edit_card_number).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));

			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_visa_blue);
			((ImageView) findViewById(R.id.image_payment_type)).setImageResource(R.drawable.visa_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);

		} else if (AppUtil.CreditCardType.MASTERCARD.equals(ccType)) {

			findViewById(R.id.edit_card_number).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));

			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_master_yellow);
			((ImageView) findViewById(R.id.image_payment_type)).setImageResource(R.drawable.mastercard_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		} else if (AppUtil.CreditCardType.AMEX.equals(ccType)) {

			findViewById(R.id.edit_card_number).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));

			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_amex_blue);
			((ImageView) findViewById(R.id.image_payment_type)).setImageResource(R.drawable.amex_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		} else if (AppUtil.CreditCardType.DISCOVER.equals(ccType)) {

			findViewById(R.id.edit_card_number).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));

			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_discover_orange);
			((ImageView) findViewById(R.id.image_payment_type)).setImageResource(R.drawable.discover_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_gray_bg);
			findViewById(R.id.image_payment_type).setVisibility(View.GONE);
			findViewById(R.id.label_payment_details).setVisibility(View.VISIBLE);
			findViewById(R.id.edit_card_number).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(ObmevexSession.getInstance(this).getColorConfigurator()
							.getPayment().getCreditCardInputColor()));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(ObmevexSession.getInstance(this).getColorConfigurator()
							.getPayment().getCreditCardInputColor()));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(ObmevexSession.getInstance(this).getColorConfigurator()
							.getPayment().getCreditCardInputColor()));
		}
		TextView thanksAmexLabel = ((TextView) findViewById(R.id.amex_thanks_label));
		// The AMEX note appears only for an AMEX number and only when the settings enable the AMEX
		// fee reduction. Otherwise it is hidden, including after switching away from AMEX.
		if (AppUtil.CreditCardType.AMEX.equals(ccType)
				&& ObmevexSession.getInstance(this).getObmevexSettings().getShouldAmexCardReduceFee()) {
			thanksAmexLabel.setVisibility(View.VISIBLE);
		} else {
			thanksAmexLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * One progress dialog shared by signup, checkout and their retries. Each step shows it only if
	 * it is not already showing and dismisses it on completion, so overlapping dialogs are
	 * avoided.
	 */
	private Dialog mPg;

	/**
	 * On success the user is stored and checkout starts while the progress dialog stays up. On
	 * failure the dialog is dismissed and an error is shown; OK repeats the signup with the same
	 * email, and Cancel leaves the user on the form.
	 */
	private void guestSignup(final String email) {
		if (mPg == null || (mPg != null && !mPg.isShowing()))
			mPg = ProgressDialog.show(this, getResources().getString(R.string.please_wait));

		ObmevexSession.guestSignupWithParameters(this, email, null, new User.UserLoginResponseHandler() {

			@Override
			public void onSuccess(final User user) {
				GuestPaymentActivity.this.mUser = user;
				checkout();
			}

			@Override
			public void onFailure(Throwable e, String content) {
				if (mPg != null && mPg.isShowing())
					mPg.dismiss();

				AppUtil.showErrorDialog(content, GuestPaymentActivity.this, new AppUtil.DialogListener() {

					@Override
					public void onOkClick() {
						guestSignup(email);
					}

					@Override
					public void onCancelClick() {
					}
				});
			}

		});
	}

	/**
	 * Card type is derived from the stored card number and may be null for an unrecognised number.
	 * It is passed to the controller and returned to the caller as "card_type".
	 */
	private void checkout() {
		String cardType = null;
		if (AppUtil.CreditCardType.getCardType(mCard) != null)
			cardType = AppUtil.CreditCardType.getCardType(mCard).toString();
		final String finalCardType = cardType;
		cartController.checkout(GuestPaymentActivity.this, mCard, mExpiry, cardType, new CartInfo.CartResponseHandler() {

			@Override
			public void onSuccess() {
				if (mPg != null && mPg.isShowing())
					mPg.dismiss();

				// The result carries the signed-up guest, card type, cart and the controller's
				// order summary. Closing with no transition animation hands control straight back
				// to the caller.
				Intent data = new Intent();
				data.putExtra("USER", mUser);
				data.putExtra("card_type", finalCardType);
				data.putExtra("cart_info", mCartInfo);
				data.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY",
						cartController.getOrderSummary());
				setResult(RESULT_OK, data);

				finish();
				overridePendingTransition(0, 0);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				if (mPg != null && mPg.isShowing())
					mPg.dismiss();

				AppUtil.showErrorDialog(content, GuestPaymentActivity.this, new AppUtil.DialogListener() {

					// Retrying repeats only checkout, not signup, because mUser is already set.
					// The dialog is shown again first, since the failure path dismissed it.
					@Override
					public void onOkClick() {
						if (mPg == null || !mPg.isShowing())
							mPg = ProgressDialog.show(GuestPaymentActivity.this, getResources().getString(R.string.please_wait));
						checkout();
					}

					@Override
					public void onCancelClick() {
					}
				});
			}
		});
	}

	/**
	 * Empties the cart, clears stored data for a guest user (registered users are kept), and sends
	 * a local checkout-complete broadcast carrying the cart.
	 */
	private void sendCheckoutCompleteBroadcast() {
		cartController.clearCart();
		if ((mUser != null) && (mUser.getUserType() == User.GUEST)) {
			mUser.clear(this);
		}
		Intent intent = new Intent("com.valberen.android.checkout_complete");
		intent.putExtra("cart_info", mCartInfo);
		LocalBroadcastManager.getInstance(GuestPaymentActivity.this).sendBroadcast(intent);
	}
}
