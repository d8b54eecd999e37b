/*
 * Lets a signed-in user enter, view or replace a payment card, and either hands the entered card
 * back to the calling screen during checkout or saves it to the server. onCreate builds the layout
 * and action bar, then initScreen attaches text watchers that format the card number and set three
 * validity flags. notifyDataChanged turns those flags into the save button's enabled state and the
 * year field's keyboard action. Saving outside checkout runs createPaymentProfile, which may fetch
 * the venue, may obtain a Braintree nonce, and ends in updateCreditCard. Each network step shares
 * the mPg progress dialog, replacing it on start and dismissing it in its callbacks.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtetro.android.AppUtil.CreditCardType;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CreditCardInfo;
import com.valtetro.android.data.PaymentToken;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.ProgressDialog;
import com.braintreepayments.api.APCBraintree;
import com.braintreepayments.api.models.APCCardBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import retrofit2.Response;

/**
 * Implements ActionBarSettings, but most of those setters have empty bodies here; only
 * closeSlidingMenu acts.
 */
public class PaymentProfileActivity extends MenuBaseActivity implements ActionBarSettings {

	/**
	 * Last payment profile returned by the server, assigned in the success callback of
	 * updateCreditCardData.
	 */
	private CreditCardInfo mCreditCardInfo;
	/**
	 * Read from the launching intent and true when the extra is absent; when true, initScreen
	 * fetches the stored card from the server instead of showing the locally cached one.
	 */
	private boolean mGetCard = true;
	
	/**
	 * Shared progress dialog. Each network step assigns a new one, and each callback dismisses it
	 * only if it is still showing, so a repeated dismiss does nothing.
	 */
	private Dialog mPg;

	private EditText editExpYear;
	/**
	 * When true, saving returns the typed card to the caller instead of calling the server, the
	 * save button reads "place order", and the banner may be shown.
	 */
	private boolean mCheckout;
	/**
	 * Set by the text watchers. notifyDataChanged enables saving only when all three are true.
	 */
	private boolean validCardNumber = false;
	private boolean validMonth = false;
	private boolean validYear = false;
	/**
	 * Assigned in initScreen; setViewColorsFromColorConfigurator styles it, so that call must come
	 * after initScreen.
	 */
	private Button saveBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Client apps, and screens without a menu proxy, use the plain layout; otherwise the proxy
		// wraps the same layout with its navigation.
		if (AppUtil.isClientApp(this) || mMenuProxy == null) {
			setContentView(R.layout.add_payment);
		} else {
			mMenuProxy.setContentViewWithNavigation(this, R.layout.add_payment);
		}

		mGetCard = getIntent().getBooleanExtra("com.valberen.android.intent_get_card", true);
		mCheckout = getIntent().getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);

		initActionBar();
		// A missing user, a missing id or an id of 0 or less shows an alert that closes the screen
		// on OK. The return skips initScreen, so no fields, watchers or save button are set up.
		if (mUser == null || mUser.getId() == null || Long.valueOf( mUser.getId()) <= 0) {
			AppUtil.showAlertWithOkButton(getString(R.string.please_sign_in_to_edit_profile_settings), this, new AppUtil.DialogOKListener() {

				@Override
				public void onOkClick() {
					finish();
				}
			});
			return;
		}

		// Order matters: initScreen assigns saveBtn, and the colour setup below dereferences it.
		initScreen();
        setViewColorsFromColorConfigurator();
	}
    /**
     * Applies the session colour configurator to the three inputs and both buttons; it looks each
     * view up by id every time.
     */
    private void setViewColorsFromColorConfigurator(){
        ((EditText)findViewById(R.id.edit_card_number)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
        ((EditText)findViewById(R.id.edit_exp_month)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
        ((EditText)findViewById(R.id.edit_exp_year)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
        AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_modify), this);
        ((Button)findViewById(R.id.btn_modify)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
        AppUtil.setBtnBackgroundProgramatically(saveBtn, this);
        saveBtn.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());

    }
	private void initActionBar() {

		// The sliding menu defaults to the right side with swiping disabled; client apps switch it
		// to the left side with full-screen swiping.
		getSlidingMenu().setMode(SlidingMenu.RIGHT);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		if (AppUtil.isClientApp(this)) {
			getSlidingMenu().setMode(SlidingMenu.LEFT);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}

		actionBarSetupHelper.showAppLogo();
		actionBarSetupHelper.showHamburgerMenu();

		if (!AppUtil.isClientApp(this))
			initActionBarBasedOnProxy();

        setupActionBarButtonColorsIfTheyExist();
	}

	/**
	 * Has three outcomes. With a menu proxy, the hamburger opens that proxy's drawer. With only a
	 * back proxy, a close button is shown and its press is passed to the proxy. With neither, the
	 * action bar view is hidden.
	 */
	private void initActionBarBasedOnProxy(){
		if (mMenuProxy != null) {

			actionBarSetupHelper.showHamburgerMenu();

			actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mMenuProxy.handleNavigationDrawer(PaymentProfileActivity.this);
				}
			});

		}else if (mOnBackProxy != null)
		{
			actionBarSetupHelper.showClose();

			mOnBackProxy.setupActionBar(actionBarSetupHelper);

			actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mOnBackProxy.onNavigationPress(PaymentProfileActivity.this);
				}
			});
		}else{
			findViewById(R.id.actionBar).setVisibility(View.GONE);
		}

	}
	private void initScreen() {

		EditText editCreditCard = (EditText) findViewById(R.id.edit_card_number);
		final EditText editExpMonth = (EditText) findViewById(R.id.edit_exp_month);
		editExpYear = (EditText) findViewById(R.id.edit_exp_year);
		

		// The month field is passed as the view to focus once the card number reaches a complete
		// length.
		TextWatcher ccTextWatcher = getCreditCardNumberTextWatcher(editExpMonth,editCreditCard);
		
		editCreditCard.addTextChangedListener(ccTextWatcher);

		// The length filter runs first. A null result means the length was accepted, and the text
		// that would result is then built by splicing the new characters into the current text at
		// dstart..dend.
		editExpMonth.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) {
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				CharSequence lenFilter = super.filter(source, start, end, dest, dstart, dend);
				if(lenFilter == null) {
					// length is accepted, check the resulting text against the month pattern
					String candidate = dest.toString();
					candidate = candidate.substring(0, dstart).concat(source.subSequence(start, end).toString()).concat(candidate.substring(dend));
					// Pattern.matches must match the whole string, so the candidate may be empty,
					// a single digit, 01–09 or 10–12. For example, with "1" already typed, typing
					// "3" gives "13", which fits none of these, so "" is returned and the
					// keystroke is dropped; typing "2" gives "12", which passes.
					if(Pattern.matches("^(0[1-9])|(1[0-2])|([0-9]?)$", candidate)) {
						lenFilter = null; // accept
					}
					else {
						lenFilter = ""; //reject
					}
				}
				return lenFilter;
			}
		} });

		editExpMonth.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count > 0 means characters were inserted, so deleting back down to two
				// characters does not jump focus; only typing the second character moves the
				// cursor to the year field.
				if(count > 0 && s.length() == 2) {
					// skip to next EditText
					editExpYear.requestFocus();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The month is valid for "1"–"9", "01"–"09" and "10"–"12", so a lone "5" counts
				// but "0" does not.
				validMonth = Pattern.matches(MONTH_REGULAR_EXPRESSION, s);
				notifyDataChanged();
			}
		});

		editExpYear.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only the length is checked: any two-character entry, such as "27", sets the
				// flag.
				validYear = s.length() == 2;
				notifyDataChanged();
			}
		});

		
		// The Done action saves directly. It is offered only when all three flags are true (see
		// updateImeForYearTextView); any other action returns false so the system handles it.
		editExpYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (EditorInfo.IME_ACTION_DONE == actionId) {
					saveCardData();
					handled = true;
				}
				
				return handled;
			}
		});

		// The banner appears only during checkout and only when the session setting enables it.
		if (mCheckout && ObmevexSession.getInstance(this).getObmevexSettings().getShowChaseBanners()) {
			findViewById(R.id.banner_logo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.banner_logo).setVisibility(View.GONE);
		}

		updateActionBarTotal();


		saveBtn = (Button) findViewById(R.id.btn_save);
		if (mCheckout) {
			saveBtn.setText(R.string.place_order);
		} else {
			saveBtn.setText(R.string.save);
		}
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveCardData();
			}
		});

		// A server fetch ends in showCreditCardInfo on success. Without a fetch, the cached card
		// is shown only outside checkout, so a checkout with the fetch disabled starts with empty
		// fields.
		if (mGetCard) {
			updateCreditCardData();
		} else if (!mCheckout){
			showCreditCardInfo();
		}
	}
	
	/**
	 * Checks only that the fields are non-empty, not the validity flags. In checkout, the result
	 * carries the card with its spaces removed and an expiry joined as month/year, e.g. month "3"
	 * and year "27" give "3/27".
	 */
	private void saveCardData() {
		if(isAllRequiredFieldNonEmpty()) {
			if(!mCheckout){
				createPaymentProfile();
			}else {
				String card = ((EditText) findViewById(R.id.edit_card_number)).getText().toString().replaceAll(" ", "");
				String expiry_month = ((EditText) findViewById(R.id.edit_exp_month)).getText().toString();
				String expiry_year =  editExpYear.getText().toString();
				String expiry = expiry_month + "/" + expiry_year;

				Intent intent = new Intent();
				intent.putExtra("creditCard", card);
				intent.putExtra("expiration_date", expiry);
				setResult(RESULT_OK, intent);

				finish();
			}
		}else {
			DialogUtil.showErrorDialog(PaymentProfileActivity.this,"Please fill empty fields to proceed.");
		}
		
	}

	/**
	 * Cycling the input type through TYPE_NULL and back re-applies the field's editor settings so
	 * the new IME action takes effect; the cursor position is saved first and restored afterwards.
	 */
	private void updateImeForYearTextView(boolean valid) {
		int inputType = editExpYear.getInputType();
		int selectionStart = editExpYear.getSelectionStart();
		editExpYear.setInputType(InputType.TYPE_NULL);
		if (valid) {
			editExpYear.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		else {
			editExpYear.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		
		editExpYear.setInputType(inputType);
		editExpYear.setSelection(selectionStart);
	}
	
	/**
	 * Called from each watcher's afterTextChanged, so the button and the keyboard action always
	 * reflect the latest combination of the three flags.
	 */
	private void notifyDataChanged() {
		updateImeForYearTextView(validCardNumber && validMonth && validYear);
		saveBtn.setEnabled(validCardNumber && validMonth && validYear);
	}
	
	private boolean isAllRequiredFieldNonEmpty() {
		// Spaces inserted by the card formatter are removed before the emptiness check, so a field
		// holding only spaces counts as empty.
		String card = ((EditText) findViewById(R.id.edit_card_number)).getText().toString().replaceAll(" ", "");
		String expiry_month = ((EditText) findViewById(R.id.edit_exp_month)).getText().toString();
		String expiry_year = ((EditText) findViewById(R.id.edit_exp_year)).getText().toString();

		return card != null && card.length() > 0 && expiry_month != null && expiry_month.length() > 0 && expiry_year != null && expiry_year.length() > 0;
	}
	
	private void updateCreditCardData() {
		// Does nothing for a signed-out user. A new progress dialog is created only if none is
		// showing, so overlapping calls do not stack dialogs.
		if (!User.isUserLoggedIn(this)) return;

		if (mPg == null || (mPg != null && !mPg.isShowing()))
			mPg = ProgressDialog.show(this, "Please wait");

		RestClient.getUserApi(this).getPaymentProfile(mUser.getId(), String.valueOf( ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier()), ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<CreditCardInfo>() {
			public void failure(String restErrors, boolean networkError) {
				if (mPg != null && mPg.isShowing())
					mPg.dismiss();

				DialogUtil.showErrorDialog(PaymentProfileActivity.this, restErrors);
			}
			public void success(CreditCardInfo creditCardInfo, Response response) {
				if (mPg != null && mPg.isShowing())
					mPg.dismiss();

				// A null body leaves the form untouched. Otherwise each non-empty field is copied
				// to the user, the user is persisted, and the card is displayed.
				if (creditCardInfo != null) {
					mCreditCardInfo = creditCardInfo;

					if (creditCardInfo.getCardNumber() != null && creditCardInfo.getCardNumber().length() > 0) {
						mUser.setCreditCard(creditCardInfo.getCardNumber());
					}
					if (creditCardInfo.getExpirationDate() != null && creditCardInfo.getExpirationDate().length() > 0) {
						mUser.setExpiration_date(creditCardInfo.getExpirationDate());
					}
					if (creditCardInfo.getCardType() != null && creditCardInfo.getCardType().length() > 0) {
						mUser.setCard_type(creditCardInfo.getCardType());
					}

					mUser.save(PaymentProfileActivity.this);
					showCreditCardInfo();
				}
			}
		});
	}

	private void showCreditCardInfo() {
		// The read-only view is used only when the card type, number and expiry are all non-empty;
		// otherwise the form stays editable and empty.
		if (!User.isUserLoggedIn(this)) return;

		if (mUser.getCard_type() != null && mUser.getCard_type().length() > 0 && mUser.getCreditCard() != null && mUser.getCreditCard().length() > 0 && mUser.getExpiration_date() != null && mUser.getExpiration_date().length() > 0) {
			((TextView) findViewById(R.id.sub_title)).setText(getString(R.string.modify_payment_method));
			findViewById(R.id.layout_btn).setVisibility(View.VISIBLE);
			saveBtn.setVisibility(View.GONE);
			
			// The field is disabled before setText so the card watcher's onTextChanged, which
			// skips disabled fields, leaves the stored value unformatted.
			findViewById(R.id.edit_card_number).setEnabled(false);
			((EditText) findViewById(R.id.edit_card_number)).setText(mUser.getCreditCard());

			String cardType = mUser.getCard_type();
			if (cardType != null) {
				// Type names are compared case-insensitively to the enum names, with "MASTER" also
				// accepted for Mastercard. An unrecognised type leaves the styling unchanged;
				// Diners Club and JCB reach updateViewOnCCType but get its default grey styling.
				if (cardType.toUpperCase().equals(CreditCardType.MASTERCARD.toString()) || cardType.toUpperCase().equals("MASTER")) {
					updateViewOnCCType(CreditCardType.MASTERCARD);
				} else if (cardType.toUpperCase().equals(CreditCardType.VISA.toString())) {
					updateViewOnCCType(CreditCardType.VISA);
				} else if (CreditCardType.isAmex(cardType)) {
					updateViewOnCCType(CreditCardType.AMEX);
				} else if (cardType.toUpperCase().equals(CreditCardType.DINERS_CLUB.toString())) {
					updateViewOnCCType(CreditCardType.DINERS_CLUB);
				} else if (cardType.toUpperCase().equals(CreditCardType.DISCOVER.toString())) {
					updateViewOnCCType(CreditCardType.DISCOVER);
				} else if (cardType.toUpperCase().equals(CreditCardType.JCB.toString())) {
					updateViewOnCCType(CreditCardType.JCB);
				}
			}

			// The stored expiry must contain "/" with at least two characters after it. For
			// example, "03/2027" shows "03" in the month field and the last two year characters,
			// "27".
			String[] expiryParts = mUser.getExpiration_date().split("/");
			findViewById(R.id.edit_exp_month).setEnabled(false);
			((EditText) findViewById(R.id.edit_exp_month)).setText(expiryParts[0]);

			findViewById(R.id.edit_exp_year).setEnabled(false);			
			((EditText) findViewById(R.id.edit_exp_year)).setText(expiryParts[1].substring(expiryParts[1].length() - 2));
			
			// Modify re-enables and clears all three fields. The clearing fires the watchers,
			// which reset the flags and disable saving, and then the save button replaces the
			// modify row and the keyboard is raised on the card field.
			findViewById(R.id.btn_modify).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					findViewById(R.id.edit_exp_month).setEnabled(true);
					((EditText) findViewById(R.id.edit_exp_month)).setText("");
					
					findViewById(R.id.edit_exp_year).setEnabled(true);
					((EditText) findViewById(R.id.edit_exp_year)).setText("");
					
					findViewById(R.id.edit_card_number).setEnabled(true);
					((EditText) findViewById(R.id.edit_card_number)).setText("");
					findViewById(R.id.edit_card_number).requestFocus();
					
					findViewById(R.id.layout_btn).setVisibility(View.GONE);
					saveBtn.setVisibility(View.VISIBLE);
					InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(findViewById(R.id.edit_card_number), 0);
				}
			});
		}
	}

	//--------------------------------------
	//handle cart info update
	//--------------------------------------
	public void updateActionBarTotal() {
		// Formats the cart controller's total with the shared price format and writes it into the
		// action bar's cart button.
		BigDecimal total = cartController.getTotal();
		
		String totalString = Money.FORMAT_PRICE.format(total);

		((TextView)findViewById(R.id.btn_actionbar_cart)).setText(totalString);
	}

	//--------------
	//credit card data manipulation
	//--------------

	private final static String MONTH_REGULAR_EXPRESSION = "^(0?[1-9])|(1[0-2])$";

	/**
	 * setText inside onTextChanged fires this watcher again, so skipProcessing suppresses the
	 * nested call; it is reset at the end so the next user edit is processed. Disabled fields,
	 * such as a displayed stored card, are not reformatted.
	 */
	private TextWatcher getCreditCardNumberTextWatcher(final View nextFocusedView, final EditText edit_credit_card) {
		return new TextWatcher() {
			private boolean skipProcessing = false;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!skipProcessing && edit_credit_card.isEnabled()) {
					CreditCardType ccType = CreditCardType.getCardType(s.toString());
					updateViewOnCCType(ccType);
					if(count > 0) {
						// Every non-digit, including earlier spaces, is removed, and the grouping
						// is rebuilt from scratch on each insertion.
						String ccNumber = s.toString().replaceAll("[^0-9]", "");
						skipProcessing = true;
						// For Amex, spaces go at string positions 4 and 11, giving groups of 4, 6
						// and the rest, e.g. 15 digits become "dddd dddddd ddddd". When the edit
						// began exactly where a space is inserted, start is advanced so the cursor
						// lands after the space.
						if (ccType != null && ccType.equals(CreditCardType.AMEX)) {
							if(ccNumber.length() == ((CreditCardType.AMEX.getLength())) && nextFocusedView != null) {
								nextFocusedView.requestFocus();
							}		
							if (ccNumber.length() > 4) {
								if (start == 4) {
									start++;
								}
								ccNumber = ccNumber.substring(0, 4).concat(" ").concat(ccNumber.substring(4));
							}
							if (ccNumber.length() > 11) {
								if (start == 11) {
									start++;
								}
								ccNumber = ccNumber.substring(0, 11).concat(" ").concat(ccNumber.substring(11));
							}
						} else {
							// The month field takes focus when the digit count equals the detected
							// type's length, or the Visa length even when no type is detected.
							if((ccType != null && ccNumber.length() == ((ccType.getLength()))) || (ccNumber.length() == ((CreditCardType.VISA.getLength())))) {
								if(nextFocusedView != null) {
									nextFocusedView.requestFocus();
								}
							}
							// For other types, spaces go at positions 4, 9 and 14, the second and
							// third positions already counting the earlier spaces; 16 digits
							// become "dddd dddd dddd dddd".
							if (ccNumber.length() > 4) {
								if (start == 4) {
									start++;
								}
								ccNumber = ccNumber.substring(0, 4).concat(" ").concat(ccNumber.substring(4));
							}
							if (ccNumber.length() > 9) {
								if (start == 9) {
									start++;
								}
								ccNumber = ccNumber.substring(0, 9).concat(" ").concat(ccNumber.substring(9));
							}
							if (ccNumber.length() > 14) {
								if (start == 14) {
									start++;
								}
								ccNumber = ccNumber.substring(0, 14).concat(" ").concat(ccNumber.substring(14));
							}
						}

						edit_credit_card.setText(ccNumber);
		                // The cursor is placed after the inserted text, clamped to the new length,
		                // because setText resets the selection.
		                edit_credit_card.setSelection(Math.min(ccNumber.length(), start + count));

					}
					skipProcessing = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String ccNumber = s.toString().replaceAll("[^0-9]", "");
				CreditCardType ccType = CreditCardType.getCardType(ccNumber);
				// Uses the same length rule as the focus jump: either the detected type's length
				// or the Visa length marks the number as valid.
				validCardNumber = (ccType != null && ccNumber.length() == ccType.getLength()) || ccNumber.length() == CreditCardType.VISA.getLength();
				notifyDataChanged();
			}
		};
	}
	
	/**
	 * The venue id comes from mStadium, else from the session setting if positive, else 0. A known
	 * id without a loaded venue triggers a venue fetch first, because the gateway choice depends
	 * on the venue's fields.
	 */
	private void createPaymentProfile() {
		final String card = ((EditText) findViewById(R.id.edit_card_number)).getText().toString().replaceAll(" ", "");
		String expiry_month = ((EditText) findViewById(R.id.edit_exp_month)).getText().toString();
		String expiry_year = ((EditText) findViewById(R.id.edit_exp_year)).getText().toString();
		final String expiry = expiry_month + "/" + expiry_year;

		long venue_id = 0;
		if (mStadium != null)
			venue_id = mStadium.getId();
		else if (ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier() > 0)
			venue_id = ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier();
		final long finalVenueId = venue_id;

		if (venue_id > 0 && mStadium == null) {
			mPg = ProgressDialog.show(this, getString(R.string.loading));
			RestClient.getVenueApi(this).getVenue(String.valueOf(venue_id), ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<Venue>() {

				public void failure(String restErrors, boolean networkError) {
					if (mPg != null && mPg.isShowing())
						mPg.dismiss();

					DialogUtil.showErrorDialog(PaymentProfileActivity.this, restErrors);
				}
				public void success(Venue venue, Response response) {
					if (mPg != null && mPg.isShowing())
						mPg.dismiss();

					if (venue != null) {
						mStadium = venue;
						// When the venue uses Braintree and is not a sandbox gateway, the card
						// goes through the token and nonce flow. When it uses Braintree through a
						// sandbox gateway, the raw card is sent as the gateway token with no card
						// or expiry fields. In all other cases, card and expiry are sent directly,
						// with a null venue id when none is known.
						if (mStadium.getUseBraintree() == 1) {
							if (!mStadium.usesSandboxGateway()) {
								getGatewayTokenWithGivenVenueId(String.valueOf(mStadium.getId()), card, expiry);
							} else {
								updateCreditCard(String.valueOf(mStadium.getId()), null, null, card);
							}
						} else {
							if (finalVenueId > 0) {
								updateCreditCard(String.valueOf(finalVenueId), card, expiry, null);
							} else {
								updateCreditCard(null, card, expiry, null);
							}
						}
					} else {
						if (mPg != null && mPg.isShowing())
							mPg.dismiss();

						DialogUtil.showErrorDialog(PaymentProfileActivity.this, "Error during retrieving venue info. Please try again.");
					}
				}
			});
		} else {
			// Same gateway decision as the success callback above, applied without a fetch when
			// the venue is already loaded or no venue id is known.
			if (mStadium != null && mStadium.getUseBraintree() == 1) {
				if (!mStadium.usesSandboxGateway()) {
					getGatewayTokenWithGivenVenueId(String.valueOf(mStadium.getId()), card, expiry);
				} else {
					updateCreditCard(String.valueOf(mStadium.getId()), null, null, card);
				}
			} else {
				if (finalVenueId > 0) {
					updateCreditCard(String.valueOf(finalVenueId), card, expiry, null);
				} else {
					updateCreditCard(null, card, expiry, null);
				}
			}
		}

	}

	/**
	 * Fetches a client token for this user and venue. Only a response whose success flag is set
	 * continues to braintreeSetup; otherwise an error dialog ends the flow.
	 */
	private void getGatewayTokenWithGivenVenueId(final String venueId, final String card, final String expiry) {
		mPg = ProgressDialog.show(this, getString(R.string.loading));

		RestClient.getUserApi(this).getBraintreeToken(mUser.getId(), venueId, ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<PaymentToken>() {

			@Override
			public void failure(String restErrors, boolean networkError) {
				if (mPg != null && mPg.isShowing())
					mPg.dismiss();

				DialogUtil.showErrorDialog(PaymentProfileActivity.this, restErrors);
			}

			@Override
			public void success(PaymentToken paymentToken, Response response) {
				if (mPg != null && mPg.isShowing())
					mPg.dismiss();

				if (paymentToken.getSuccess()) {
					braintreeSetup(venueId, card, expiry, paymentToken.getClientToken());
				} else {
					if (mPg != null && mPg.isShowing())
						mPg.dismiss();

					DialogUtil.showErrorDialog(PaymentProfileActivity.this, "Error during retrieving payment token");
				}

			}
		});
	}
	
	/**
	 * Sets up the Braintree client with the token. On success, the nonce listener is registered
	 * before tokenize is called, so the callback is in place when the nonce arrives. The nonce is
	 * then saved through updateCreditCard without the raw card or expiry.
	 */
	private void braintreeSetup(final String venue_id, final String card, final String expiry, final String client_token) {
		mPg = ProgressDialog.show(this, "Please wait.");

		APCBraintree.setup(PaymentProfileActivity.this, client_token, new APCBraintree.BraintreeSetupFinishedListener() {
			@Override
			public void onBraintreeSetupFinished(boolean setupSuccessful, APCBraintree braintree, String errorMessage, Exception exception) {
				if (setupSuccessful) {
					
					if (mPg != null && mPg.isShowing())
						mPg.dismiss();
					
					APCCardBuilder builder = new APCCardBuilder().cardNumber(card).expirationDate(expiry);
					braintree.addListener(new APCBraintree.PaymentMethodNonceListener() {

						@Override
						public void onPaymentMethodNonce(String paymentMethodNonce) {
							updateCreditCard(venue_id, null, null, paymentMethodNonce);
						}
					});
					braintree.tokenize(builder);
				} else {
					if (mPg != null && mPg.isShowing())
						mPg.dismiss();

					DialogUtil.showErrorDialog(PaymentProfileActivity.this, "Error during retrieving payment token");
				}
			}
		});
	}
	
	/**
	 * The payment type "braintree" is sent only when a gateway token is present; direct saves send
	 * null for it.
	 */
	private void updateCreditCard(String venue_id, final String card, final String expiry, String gateway_token) {
		mPg = ProgressDialog.show(this, getString(R.string.loading));

		RestClient.getUserApi(this).savePaymentMethod(mUser.getId(), venue_id, ((gateway_token != null) ? "braintree" : null), gateway_token, card, expiry, ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<Object>() {

			public void failure(String restErrors, boolean networkError) {
				if (mPg != null && mPg.isShowing())
					mPg.dismiss();
                if (ObmevexSession.getInstance(PaymentProfileActivity.this).getObmevexSettings().getObmevexLogEnabled())
                    Log.d("OBMEVEX_SDK_LOG", "Update payment unsuccessful with email");
				DialogUtil.showErrorDialog(PaymentProfileActivity.this, restErrors);
			}
			public void success(Object result, Response response) {
				if (mPg != null && mPg.isShowing())
					mPg.dismiss();

				// The saved values are re-read from the fields, with spaces kept. The user then
				// stores only the last four digits with an "XXXX" prefix, e.g. "4111 1111 1111
				// 1234" becomes "XXXX1234".
				String card = ((EditText) findViewById(R.id.edit_card_number)).getText().toString();
				String expMonth = ((EditText) findViewById(R.id.edit_exp_month)).getText().toString();
				String expYear= ((EditText) findViewById(R.id.edit_exp_year)).getText().toString();
				String expiry = expMonth + "/" + expYear;
                if (ObmevexSession.getInstance(PaymentProfileActivity.this).getObmevexSettings().getObmevexLogEnabled())
				    Log.d("OBMEVEX_SDK_LOG", "Update payment successful with card XXXX" + card.substring(card.length() - 4));


				if (card != null && card.length() > 4) {
					mUser.setCreditCard("XXXX" + card.substring(card.length() - 4));
				}
				// The shortest expiry the fields allow, such as "1/25", is 4 characters, so any
				// typed expiry passes this check.
				if (expiry != null && expiry.length() >= 4) {
					mUser.setExpiration_date(expiry);
				}
				CreditCardType creditCardType = CreditCardType.getCardType(card);
				if (creditCardType != null) {
					mUser.setCard_type(creditCardType.toString());
				}
				// The user is persisted before the broadcast so listeners read the updated card,
				// and the user is returned to the caller under "USER".
				mUser.save(PaymentProfileActivity.this);
				sendUpdateUserBroadcast();

				Intent data = new Intent();
				data.putExtra("USER", mUser);
				setResult(RESULT_OK, data);
				finish();
			}

		});
	}


	/**
	 * Sends an in-process broadcast that the user record changed; only receivers registered with
	 * the local broadcast manager get it.
	 */
	private void sendUpdateUserBroadcast() {
		Intent intent = new Intent("com.valberen.android.user_updated");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Builds a solid, rounded background of the given colour, used for all three input fields.
	 */
	private GradientDrawable getShapeDrawableWithColorForInput(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(getResources().getDimension(R.dimen.bg_drawable_corner_radius_small));
		
		return drawable;
	}
	
	/**
	 * Visa, Mastercard, Amex and Discover get a brand background, a logo and translucent grey
	 * inputs. Any other value, including null, Diners Club and JCB, gets the grey layout, hides
	 * the logo and colours the inputs from the configurator.
	 */
	private void updateViewOnCCType(CreditCardType ccType) {
		if(CreditCardType.VISA.equals(ccType)) {
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_visa_blue);
			((ImageView)findViewById(R.id.image_payment_type)).setImageResource(R.drawable.visa_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		} else if(CreditCardType.MASTERCARD.equals(ccType)) {
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_master_yellow);
			((ImageView)findViewById(R.id.image_payment_type)).setImageResource(R.drawable.mastercard_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		} else if(CreditCardType.AMEX.equals(ccType)) {
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_amex_blue);
			((ImageView)findViewById(R.id.image_payment_type)).setImageResource(R.drawable.amex_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		}
		else if(CreditCardType.DISCOVER.equals(ccType)) {
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_discover_orange);
			((ImageView)findViewById(R.id.image_payment_type)).setImageResource(R.drawable.discover_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_gray_bg);
			findViewById(R.id.image_payment_type).setVisibility(View.GONE);
			findViewById(R.id.label_payment_details).setVisibility(View.VISIBLE);
			
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(ObmevexSession.getInstance(this).getColorConfigurator().getPayment().getCreditCardInputColor()));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(ObmevexSession.getInstance(this).getColorConfigurator().getPayment().getCreditCardInputColor()));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(ObmevexSession.getInstance(this).getColorConfigurator().getPayment().getCreditCardInputColor()));
		}
		TextView subtitleTextView = (TextView) findViewById(R.id.sub_title);
		// The Amex thank-you subtitle appears only when the session setting is on; every other
		// case restores the default subtitle text, colour and weight.
		if (ObmevexSession.getInstance(this).getObmevexSettings().getShouldAmexCardReduceFee() && CreditCardType.AMEX.equals(ccType)) {
			subtitleTextView.setText(R.string.amex_card_thanks_string);
			subtitleTextView.setTextColor(getResources().getColor(R.color.amex_thank_text_color_payment_profile));
			subtitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		else {
			subtitleTextView.setText(R.string.add_payment_method);
			subtitleTextView.setTextColor(getResources().getColor(R.color.transaprent_gray));
			subtitleTextView.setTypeface(Typeface.DEFAULT);
		}
	}

	//------------------------MenuBaseActivity Hooks--------------------------
	@Override
	protected void onLogout(){
		// Closes without a transition animation, because the screen needs a signed-in user.
		finish();
		overridePendingTransition(0, 0);
	}
	@Override
	protected void onLogin(){
	}
	@Override
	protected void stopAdavertisingBeacon(){
	}
	@Override
	protected void onUpdateCartInfo(CartInfo cartinfo){
		// Only stores the cart info; the action bar total is not refreshed here.
		this.mCartInfo=cartinfo;
	}

	@Override
	public void updateCartInfoOnly(CartInfo cartinfo) {
		this.mCartInfo=cartinfo;
	}

	@Override
	protected void onUpdateSeatInfo(SeatInfo seatInfo){
		mSeatInfo = seatInfo;
	}
	//------------------------ActionBarSettings----------------------------------

	@Override
	public void setActionBarTitle(String title) {

	}

	/**
	 * Like setActionBarTitle above, this and the following ActionBarSettings setters have empty
	 * bodies, so calls to them change nothing on this screen.
	 */
	@Override
	public void setActionBarTitleFontFromAssets(String font) {

	}

	@Override
	public void setActionBarTitleFontSize(float size) {

	}

	@Override
	public void setActionBarImageResource(int resId) {

	}

	@Override
	public void closeSlidingMenu() {
		// Toggles the menu only when the secondary menu is open, so a closed menu is never opened
		// by this call.
		if (getSlidingMenu().isSecondaryMenuShowing())
			getSlidingMenu().toggle();
	}
}
