/*
 * Account screen for a signed-in user: it shows name, email, profile photo, promo code and a list
 * of payment methods, and sends every edit to the server through RestClient with the session's API
 * token. Edits to the name, email or photo first get a password through askForPassword, which uses
 * a value built from the email for Facebook users and a dialog otherwise. Adding a promo code is a
 * chain of calls (getActivePromoList, then redeemPromoBeforeAdding if an active promo exists, then
 * addPromoCode) that shares mPromoToBeAdded and the progress dialog mPg. The payment list is
 * rebuilt by initPaymentMethodsList whenever card data changes, including after the card screens
 * return through onActivityResult.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valtetro.android.data.CampusCardsStorage;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CreditCardInfo;
import com.valtetro.android.data.PromoItem;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Success;
import com.valtetro.android.data.User;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;
import com.kbeanie.imagechooser.api.ImageChooserActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * The ActionBarSettings title methods are empty overrides, so callers that use that interface
 * leave this screen's action bar unchanged.
 */
public class AccountInfoActivity extends MenuBaseActivity implements ActionBarSettings {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * choose how to handle each returned result.
     */
    private static final int CHANGE_IMAGE = 1001;
    private static final int ACTION_ADD_CREDIT_CARD = 1043;
    private static final int ACTION_ADD_CAMPUS_CARD = 1044;

    /**
     * Keys of the per-method map that loadPaymentMethods builds and that is stored as each payment
     * button's tag; TYPE holds one of the two PAYMENT_METHOD_* values below.
     */
    private static final String PAYMENT_METHOD_NAME = "PAYMENT_METHOD_NAME";
    private static final String PAYMENT_METHOD_IMAGE = "PAYMENT_METHOD_IMAGE";
    private static final String PAYMENT_METHOD_TYPE = "PAYMENT_METHOD_TYPE";
    private static final String PAYMENT_METHOD_CREDIT_CARD = "CREDIT_CARD";
    private static final String PAYMENT_METHOD_CAMPUS_CARD = "CAMPUS_CARD";

    /**
     * Set from the image chooser's result and cleared only after the photo upload succeeds, so it
     * stays set while a failed upload is retried.
     */
    private String mSelectedImagePath = null;
    /**
     * Shared by the promo chain: set from a deep link or the promo dialog, sent by addPromoCode,
     * and saved to preferences and shown on success.
     */
    private String mPromoToBeAdded;
    /**
     * Progress dialog shared by the payment-profile fetch and the promo chain; it is reused when
     * already showing, so two overlapping requests don't stack two spinners.
     */
    private Dialog mPg;

    /**
     * One listener serves every payment button; a null tag marks the "Add new" button, while a
     * card button's tag is its map from loadPaymentMethods.
     */
    private final View.OnClickListener cardButtonOnClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            final Map<String,Object> paymentMethodData = (Map<String,Object>) v.getTag();
            if (paymentMethodData == null) {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AccountInfoActivity.this);
                alertBuilder.setTitle(R.string.add_payment_method);
                alertBuilder.setItems(R.array.new_payment_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {   // credit card
                            showCreditCardEditScreen(null);
                        } else {      // campus card
                            showCampusCardEditScreen(null);
                        }
                    }
                });
                // A second setItems call replaces the first list on the builder, so with a saved
                // credit card the dialog offers only the shorter list, and any choice opens the
                // campus card screen.
                if (!TextUtils.isEmpty(mUser.getCreditCard())) {
                    // already have a credit card, so hide the add credit card option
                    alertBuilder.setItems(R.array.new_payment_options_no_credit_card, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCampusCardEditScreen(null);
                        }
                    });
                }
                // Only a button with a map tag reaches the branches below, where TYPE picks the
                // edit screen and NAME is the card number or campus card id.
                alertBuilder.show();
            } else if (paymentMethodData.get(PAYMENT_METHOD_TYPE).equals(PAYMENT_METHOD_CREDIT_CARD)) {
                // edit credit card
                showCreditCardEditScreen(paymentMethodData.get(PAYMENT_METHOD_NAME).toString());
            } else {
                // edit campus card
                showCampusCardEditScreen(paymentMethodData.get(PAYMENT_METHOD_NAME).toString());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-client app with a menu proxy wraps the layout in the proxy's navigation view;
        // otherwise the plain layout is used.
        if (!AppUtil.isClientApp(AccountInfoActivity.this) && mMenuProxy != null) {
            mMenuProxy.setContentViewWithNavigation(AccountInfoActivity.this, R.layout.account_info);
        } else {
            setContentView(R.layout.account_info);
        }

        initActionBar();

        // The screen is filled, and a deep-linked promo handled, only for a signed-in user;
        // otherwise the fields are hidden and closing the alert closes the activity.
        if (User.isUserLoggedIn(this)) {
            initScreen();
            fetchPromoCodeFromIntent();
        }
        else {
            findViewById(R.id.name).setVisibility(View.INVISIBLE);
            findViewById(R.id.email).setVisibility(View.INVISIBLE);
            AppUtil.showAlertWithOkButton(
                    getString(R.string.please_sign_in_to_edit_settings),
                    AccountInfoActivity.this,
                    new AppUtil.DialogOKListener() {
                @Override
                public void onOkClick() {
                    finish();
                }
            });
        }
    }

    /**
     * Handles a VIEW intent carrying a "promocode" query parameter: a non-empty code starts the
     * promo chain with no dialog to close, and an empty or missing one shows a toast.
     */
    private void fetchPromoCodeFromIntent() {
        Intent intent = getIntent();
        if(intent == null) return;

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                mPromoToBeAdded = data.getQueryParameter("promocode");
                if (mPromoToBeAdded != null && mPromoToBeAdded.length() > 0) {
                    // A promo is added only when the user has a positive id; otherwise the user is
                    // told to sign in, and the activity closes on OK.
                    if (mUser != null && mUser.getId() != null && Long.valueOf(mUser.getId()) > 0) {
                        getActivePromoList(null);
                    } else {
                        AppUtil.showAlertWithOkButton(getString(R.string.please_sign_in_for_promo),
                                AccountInfoActivity.this,
                                new AppUtil.DialogOKListener(){
                            @Override
                            public void onOkClick() {
                                finish();
                            }
                        });
                    }
                } else {
                    Toast.makeText(this, "Promo not found in link!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * First step of the promo chain. The dialog argument is the promo entry dialog to close on
     * success, or null when started from a deep link. On success mPg stays up for the next step;
     * only a failure dismisses it here.
     */
    private void getActivePromoList(final Dialog dialog) {
        // The spinner is shown only if none is already showing, so a deep link that arrives while
        // the payment profile loads reuses the same dialog.
        if (mPg == null || !mPg.isShowing()) mPg = ProgressDialog.show(AccountInfoActivity.this, getString(R.string.loading));
        String token = ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken();
        RestClient.getUserApi(this).getActivePromoList(mUser.getId(), false, token).enqueue(new RestCallback<ArrayList<PromoItem>>() {
            @Override
            public void failure(String restError, boolean isNetworkError) {
                if (mPg != null && mPg.isShowing()) mPg.dismiss();
                AppUtil.showErrorDialog(restError, AccountInfoActivity.this);
            }

            @Override
            public void success(ArrayList<PromoItem> promoItems, Response<ArrayList<PromoItem>> response) {
                // A non-empty active list must be redeemed before a new code is added; an empty or
                // null list goes straight to addPromoCode.
                if (promoItems != null && promoItems.size() > 0) {
                    redeemPromoBeforeAdding(promoItems, dialog);
                } else {
                    addPromoCode(dialog);
                }
            }
        });
    }

    /**
     * Redeems only the first active promo in the list, and on success continues to addPromoCode
     * with the same dialog.
     */
    private void redeemPromoBeforeAdding(ArrayList<PromoItem> promoItems, final Dialog dialog) {
        String token = ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken();
        RestClient.getUserApi(this).redeemActivePromo(mUser.getId(), String.valueOf(promoItems.get(0).getPromo_id()), token).enqueue(new RestCallback<Success>() {
            @Override
            public void failure(String restError, boolean isNetworkError) {
                if (mPg != null && mPg.isShowing()) mPg.dismiss();
                AppUtil.showErrorDialog(restError, AccountInfoActivity.this);
            }

            @Override
            public void success(Success success, Response response) {
                // A reply with success false ends the chain, so the spinner is dismissed here and
                // the server's error text is shown.
                if (success.isSuccess()){
                    addPromoCode(dialog);
                } else {
                    if (mPg != null && mPg.isShowing()) mPg.dismiss();
                    AppUtil.showErrorDialog(success.getError(), AccountInfoActivity.this);
                }
            }
        });
    }

    /**
     * Sets up the sliding menu and the action bar, then starts the payment profile fetch, which
     * runs only for a signed-in user.
     */
    private void initActionBar() {
        // menu on the right, no touch gestures
        getSlidingMenu().setMode(SlidingMenu.RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // Client apps override the defaults set just above: the menu moves to the left and opens
        // with a swipe anywhere on the screen.
        if (AppUtil.isClientApp(AccountInfoActivity.this)) {
            // menu on the left, fullscreen touch
            getSlidingMenu().setMode(SlidingMenu.LEFT);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }

        actionBarSetupHelper.showAppLogo();
        actionBarSetupHelper.showHamburgerMenu();

        // The cart button shows the cart total formatted as a price, and is left unchanged when
        // there is no cart.
        if (mCartInfo != null) {
            BigDecimal total = cartController.getTotal();
            String totalString = Money.FORMAT_PRICE.format(total);

            ((TextView) findViewById(R.id.btn_actionbar_cart)).setText(totalString);
        }

        if (!AppUtil.isClientApp(AccountInfoActivity.this)) {
            initActionBarBasedOnProxy();
        }

        // The request here is asynchronous, so its success callback rebuilds the payment list
        // after initScreen has already built it once from the saved user data.
        updateCreditCardData();
    }

    /**
     * Picks the left action bar button by proxy: a menu proxy opens its navigation drawer, a back
     * proxy shows a close button that it handles, and with neither proxy the whole action bar is
     * hidden.
     */
    private void initActionBarBasedOnProxy() {
        if (mMenuProxy != null) {
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMenuProxy.handleNavigationDrawer(AccountInfoActivity.this);
                }
            });
        }
        else if (mOnBackProxy != null) {
            actionBarSetupHelper.showClose();
            mOnBackProxy.setupActionBar(actionBarSetupHelper);
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnBackProxy.onNavigationPress(AccountInfoActivity.this);
                }
            });
        } else {
            findViewById(R.id.actionBar).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the profile views from mUser, builds the payment list, and wires each tap to its edit
     * dialog or chooser. It runs only for a signed-in user.
     */
    private void initScreen() {
        // Fill the textviews

        // name
        final TextView nameTV = (TextView) findViewById(R.id.name);
        nameTV.setText(mUser.getName());

        // email
        final TextView emailTV = (TextView) findViewById(R.id.email);
        emailTV.setText(mUser.getEmail());

        initPaymentMethodsList();

        nameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showEditBoxDialog(AccountInfoActivity.this, getString(R.string.edit_name),
                        getString(R.string.name), getString(R.string.save),
                        EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS, mUser.getName(),
                        new DialogUtil.EditBoxDialogHandler() {
                    @Override
                    public void onSave(Dialog dialog, String text) {
                        // The name dialog sends the current email unchanged, because editProfile
                        // always sends both the name and the email.
                        showPasswordDialog(dialog, text, mUser.getEmail());
                    }
                });
            }
        });

        emailTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showEditBoxDialog(AccountInfoActivity.this, getString(R.string.edit_email),
                        getString(R.string.email_address), getString(R.string.save),
                        EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, mUser.getEmail(),
                        new DialogUtil.EditBoxDialogHandler() {
                    @Override
                    public void onSave(Dialog dialog, String text) {
                        // Likewise, the email dialog sends the current name with the new email.
                        showPasswordDialog(dialog, mUser.getName(), text);
                    }
                });
            }
        });

        // Facebook users can't see or edit their email here when a Facebook authentication handler
        // is set.
        if (ObmevexSession.getInstance(this).getFacebookAuthenticationHandler() != null &&
                mUser.isFacebookUser()) {
            emailTV.setVisibility(View.GONE);
        } else {
            emailTV.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.promo_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showEditBoxDialog(AccountInfoActivity.this, getString(R.string.add_promo_code),
                        "Add Promo Code", getString(R.string.confirm_code),
                        EditorInfo.TYPE_CLASS_TEXT, null,
                        new DialogUtil.EditBoxDialogHandler() {
                    @Override
                    public void onSave(Dialog dialog, String newText) {
                        // The entered text is stored first, because every later step of the promo
                        // chain reads mPromoToBeAdded rather than a parameter.
                        mPromoToBeAdded = newText;
                        validatePromoCode(dialog);
                    }
                });
            }
        });

        // change password
        final Button changePasswordBtn = (Button) findViewById(R.id.btn_change_password);
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showChangePasswordDialog(AccountInfoActivity.this,
                        new DialogUtil.ChangePasswordDialogHandler() {
                    @Override
                    public void onChangePassword(Dialog dialog, String oldPassword, String newPassword) {
                        changePassword(dialog, oldPassword, newPassword);
                    }
                });
            }
        });

        LinearLayout bottomBtnLayout  = (LinearLayout) findViewById(R.id.layout_btn);

        // logout
        final Button logoutBtn = (Button) findViewById(R.id.btn_logout);

        // For Facebook users the change password button is hidden, and the logout button gets a
        // fixed width and height and is centred to fill the row alone.
        if (ObmevexSession.getInstance(this).getFacebookAuthenticationHandler() != null &&
                mUser.isFacebookUser()) {
            changePasswordBtn.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.activity_account_info_button_max_width),
                    getResources().getDimensionPixelOffset(R.dimen.activity_account_info_button_height));
            logoutBtn.setLayoutParams(params);
            bottomBtnLayout.setGravity(Gravity.CENTER);
        }

        findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageChooserActivity();
            }
        });

        // logout() runs before finish(), so the session is ended before the screen closes.
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                finish();
            }
        });

        // With no photo URL the placeholder is set directly; otherwise the image loader shows the
        // same placeholder while it loads.
        String url = mUser.getProfile_photo();
        ImageView userImage = (ImageView) findViewById(R.id.user_image);
        if (url != null && url.length() > 0) {
            MImageLoader.displayImage(this, url, userImage, R.drawable.profile_image_placeholder);
        } else {
            userImage.setImageResource(R.drawable.profile_image_placeholder);
        }
    }

    /**
     * Rebuilds the payment buttons from scratch: an "Add new" button first, then one button per
     * method from loadPaymentMethods. It is called again whenever card data changes.
     */
    private void initPaymentMethodsList() {
        final ViewGroup paymentMethodsLayout = (ViewGroup) findViewById(R.id.layout_payment_methods);
        // Clearing first keeps repeated calls from adding duplicate buttons.
        paymentMethodsLayout.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(this);

        Button addNewButton = (Button) inflater.inflate(
                R.layout.account_info_payment_method_button, paymentMethodsLayout, false);
        // A fixed id for the "Add new" button; it is given no tag, which is what routes its taps
        // to the add-payment dialog.
        addNewButton.setId(android.R.id.button1);
        addNewButton.setText(R.string.add_new);
        addNewButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_user_info, 0, 0, 0);
        addNewButton.setOnClickListener(cardButtonOnClickListener);
        paymentMethodsLayout.addView(addNewButton);

        // hack, executor to draw the button again after it has loaded the campus card icon from file
        final ExecutorService iconLoader = Executors.newCachedThreadPool();

        // Campus card buttons first get the default icon from the map, and a background task then
        // swaps in the stored icon when one exists.
        List<Map<String,Object>> paymentMethods = loadPaymentMethods();
        for (final Map<String,Object> paymentMethod : paymentMethods) {
            final Button paymentButton = (Button) inflater.inflate(R.layout.account_info_payment_method_button,
                    paymentMethodsLayout, false);
            paymentButton.setOnClickListener(cardButtonOnClickListener);
            paymentButton.setText(paymentMethod.get(PAYMENT_METHOD_NAME).toString());
            // PAYMENT_METHOD_IMAGE always holds a drawable resource id, boxed as an Integer in the
            // map.
            paymentButton.setCompoundDrawablesWithIntrinsicBounds((Integer) paymentMethod.get(PAYMENT_METHOD_IMAGE), 0, 0, 0);
            if (PAYMENT_METHOD_CAMPUS_CARD.equals(paymentMethod.get(PAYMENT_METHOD_TYPE))) {
                // Reading and decoding the icon runs on the pool thread so file access and bitmap
                // decoding stay off the UI thread.
                iconLoader.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Looks up the stored card data by user id and card id, then reads that
                        // card's icon bytes; null bytes keep the default icon.
                        final byte[] iconData =
                                CampusCardsStorage.readCampusCardIcon(AccountInfoActivity.this,
                                        CampusCardsStorage.readCampusCardDataForId(AccountInfoActivity.this,
                                                mUser.getId(), (String) paymentMethod.get(PAYMENT_METHOD_NAME)))
                                        .getIconData();
                        if (iconData != null) {
                            final BitmapDrawable iconDrawable = new BitmapDrawable(getResources(),
                                    BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
                            // A view may only be changed on the UI thread, so the decoded icon is
                            // posted back there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    paymentButton.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                                }
                            });
                        }
                    }
                });
            }
            // The tag carries the method's map so the shared click listener knows the type and the
            // id to edit.
            paymentButton.setTag(paymentMethod);
            paymentMethodsLayout.addView(paymentButton);
        }
    }

    /**
     * Returns the credit card (if any) followed by the campus cards, each as a map with TYPE, NAME
     * and IMAGE keys; for a signed-out user the list is empty.
     */
    private List<Map<String,Object>> loadPaymentMethods() {
        final List<Map<String,Object>> paymentMethods = new ArrayList<Map<String,Object>>();
        if (User.isUserLoggedIn(this)) {
            // first load credit card
            if (mUser.getCreditCard() != null && mUser.getCreditCard().length() > 0) {
                final Map<String,Object> cardInfo = new HashMap<String, Object>();
                cardInfo.put(PAYMENT_METHOD_TYPE, PAYMENT_METHOD_CREDIT_CARD);
                cardInfo.put(PAYMENT_METHOD_NAME, mUser.getCreditCard());
                cardInfo.put(PAYMENT_METHOD_IMAGE,
                        AppUtil.CreditCardType.getIconForCardType(
                                AppUtil.CreditCardType.forName(mUser.getCard_type())));
                paymentMethods.add(cardInfo);
            }
            // load campus cards
            final Set<CampusCardsStorage.CampusCardDataWrapper> campusCards = new TreeSet<CampusCardsStorage.CampusCardDataWrapper>(
                    CampusCardsStorage.getCampusCardIdsForUser(this, mUser.getId()));
            for (CampusCardsStorage.CampusCardDataWrapper campusCardData : campusCards) {
                final Map<String,Object> cardInfo = new HashMap<String, Object>();
                cardInfo.put(PAYMENT_METHOD_TYPE, PAYMENT_METHOD_CAMPUS_CARD);
                cardInfo.put(PAYMENT_METHOD_NAME, campusCardData.getCardId());
                // Campus cards start with the generic card icon, which initPaymentMethodsList may
                // replace with a stored one.
                cardInfo.put(PAYMENT_METHOD_IMAGE, R.drawable.credit_card);
                paymentMethods.add(cardInfo);
            }
        }
        return paymentMethods;
    }

    /**
     * Opens the payment profile screen with the current stadium, seat, counter and cart passed
     * along; the result comes back as ACTION_ADD_CREDIT_CARD.
     */
    private void showCreditCardEditScreen(String cardNo) {
        final Intent creditCardEditIntent = new Intent(this, PaymentProfileActivity.class);
        creditCardEditIntent.putExtra("stadium", mStadium);
        creditCardEditIntent.putExtra("seat_info", mSeatInfo);
        creditCardEditIntent.putExtra("counter", mCounter);
        creditCardEditIntent.putExtra("cart_info", mCartInfo);

        // The extra is set to false for this screen.
        creditCardEditIntent.putExtra("com.valberen.android.intent_get_card", false);
        startActivityForResult(creditCardEditIntent, ACTION_ADD_CREDIT_CARD);
        overridePendingTransition(0,0);
    }

    /**
     * Opens the campus card screen, in edit mode when a card id is given and in add mode when it
     * is null or empty.
     */
    private void showCampusCardEditScreen(String cardNo) {
        final Intent campusCardEditIntent = new Intent(this, EditCampusCardActivity.class);
        if (!TextUtils.isEmpty(cardNo))
            campusCardEditIntent.putExtra("EditCampusCardActivity.EXTRA_CAMPUS_CARD", cardNo);

        startActivityForResult(campusCardEditIntent, ACTION_ADD_CAMPUS_CARD);
        overridePendingTransition(0,0);
    }

    /**
     * Fetches the stored payment profile for the user and venue, copies each non-empty field into
     * mUser, saves it, and rebuilds the payment list.
     */
    private void updateCreditCardData() {
        if (User.isUserLoggedIn(this)) {
            // Opens a new progress dialog only when none exists or the existing one is hidden.
            if (mPg == null || (mPg != null && !mPg.isShowing())) {
                mPg = ProgressDialog.show(this, "Please wait");
            } 

            // The venue comes from the current stadium when there is one, else from the session
            // settings.
            long venueId;
            if (mStadium != null) {
                venueId = mStadium.getId();
            } else {
                venueId = ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier();
            }

            String token = ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken();
            RestClient.getUserApi(this).getPaymentProfile(mUser.getId(), String.valueOf(venueId), token).enqueue(new RestCallback<CreditCardInfo>() {
                @Override
                public void failure(String restError, boolean isNetworkError) {
                    if (mPg != null && mPg.isShowing()) mPg.dismiss();
                    DialogUtil.showErrorDialog(AccountInfoActivity.this, restError);
                }

                @Override
                public void success(CreditCardInfo data, Response response) {
                    if (mPg != null && mPg.isShowing()) mPg.dismiss();

                    // Empty fields in the reply keep the old values, so a partial profile doesn't
                    // wipe saved card data.
                    if (data != null) {
                        if (data.getCardNumber() != null && data.getCardNumber().length() > 0) {
                            mUser.setCreditCard(data.getCardNumber());
                        }
                        if (data.getExpirationDate() != null && data.getExpirationDate().length() > 0) {
                            mUser.setExpiration_date(data.getExpirationDate());
                        }
                        if (data.getCardType() != null && data.getCardType().length() > 0) {
                            mUser.setCard_type(data.getCardType());
                        }
                        mUser.save(AccountInfoActivity.this);
                        initPaymentMethodsList();
                    }
                }
            });
        }
    }

    /**
     * An empty or null code stops here with a toast and no request.
     */
    private void validatePromoCode(Dialog dialog)
    {
        if (mPromoToBeAdded != null && mPromoToBeAdded.length() > 0) {
            getActivePromoList(dialog);
        } else {
            Toast.makeText(AccountInfoActivity.this, "Promo code can not be empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Last step of the promo chain: it always dismisses mPg, and only on success closes the entry
     * dialog, saves the code under "promo_code" and shows it in the promo field.
     */
    private void addPromoCode(final Dialog dialog) {
        String token = ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken();
        RestClient.getUserApi(this).addPromoCode(String.valueOf(mUser.getId()), mPromoToBeAdded, token).enqueue(new RestCallback<Success>() {
            @Override
            public void failure(String restError, boolean isNetworkError) {
                if (mPg != null && mPg.isShowing()) mPg.dismiss();
                AppUtil.showErrorDialog(restError, AccountInfoActivity.this);
            }

            @Override
            public void success(Success success, Response response) {
                if (mPg != null && mPg.isShowing()) mPg.dismiss();
                if (success.isSuccess()) {
                    // On a success false reply the entry dialog stays open so the user can correct
                    // the code.
                    if (dialog != null) dialog.dismiss();
                    SharedPreferencesUtil.putSharedPreferencesString(AccountInfoActivity.this, "promo_code", mPromoToBeAdded);
                    ((TextView) findViewById(R.id.promo_code)).setText(mPromoToBeAdded);
                } else {
                    AppUtil.showErrorDialog(success.getError(), AccountInfoActivity.this);
                }
            }
        });
    }

    private void showImageChooserActivity(){
        Intent intent = new Intent(this, ImageChooserActivity.class);
        startActivityForResult(intent, CHANGE_IMAGE);
    }

    /**
     * Gets a password, then saves the name and email. For a Facebook user with a non-empty email,
     * md5 of the email written twice goes as the extra value; otherwise that value is null.
     */
    private void showPasswordDialog(final Dialog dialog, final String name, final String email) {
        askForPassword(new DialogUtil.AskPasswordDialogHandler() {
            @Override
            public void onPassword(String password) {
                if (mUser.isFacebookUser() && email != null && email.length() > 0) {
                    editProfile(dialog, name, email, password, AppUtil.md5(email + email));
                } else {
                    editProfile(dialog, name, email, password, null);
                }
            }
        });
    }

    /**
     * Facebook users are never prompted: the handler is called at once with md5 of the stored
     * email written twice. Other users get a password dialog that calls the handler.
     */
    private void askForPassword(DialogUtil.AskPasswordDialogHandler passwordDialogHandler) {
        if (mUser.isFacebookUser()) {
            passwordDialogHandler.onPassword(AppUtil.md5(mUser.getEmail() + mUser.getEmail()));
        } else {
            DialogUtil.askPasswordDialog(this, passwordDialogHandler);
        }
    }

    /**
     * Same as the overload above but without a dialog to close, and with a retry listener that
     * replaces the default retry on failure.
     */
    private void showPasswordDialog(final String name, final String email,
            final OnRetryClickListener onRetryClickListener) {
        askForPassword(new DialogUtil.AskPasswordDialogHandler() {
            @Override
            public void onPassword(String password) {
                if (mUser.isFacebookUser() && email != null && email.length() > 0) {
                    editProfile(null, name, email, password, AppUtil.md5(email + email), onRetryClickListener);
                } else {
                    editProfile(null, name, email, password, null, onRetryClickListener);
                }
            }
        });
    }

    /**
     * The shorter overloads fill the missing trailing arguments with null: no new_password and no
     * retry listener.
     */
    private void editProfile(Dialog dialog, String name, String email, String password) {
        editProfile(dialog, name, email, password, null);
    }

    private void editProfile(Dialog dialog, String name, String email, String password,
            String new_password) {
        editProfile(dialog, name, email, password, new_password, null);
    }

    /**
     * Sends the profile edit. On success it updates mUser, the saved user and both text views,
     * then closes the edit dialog. On failure it shows an error whose button retries.
     */
    private void editProfile(final Dialog dialog, final String name, final String email,
            final String password, final String new_password,
            final OnRetryClickListener onRetryClickListener) {

        // Each call opens its own progress dialog, dismissed by whichever callback runs.
        final Dialog dlg = ProgressDialog.show(this, getString(R.string.please_wait));

        final ImageView view = (ImageView) findViewById(R.id.user_image);

        String token = ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken();
        RestClient.getUserApi(this).editProfile(
                mUser.getId(), name, email, password, new_password, token)
                .enqueue(new RestCallback<Success>() {
            @Override
            public void failure(String restError, boolean isNetworkError) {
                if (dlg != null && dlg.isShowing()) dlg.dismiss();

                DialogUtil.showErrorDialog(AccountInfoActivity.this, restError,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        if (onRetryClickListener != null) {
                            onRetryClickListener.onRetryClick();
                        } else {
                            // The default retry calls the five-argument overload, so the same
                            // values, including new_password, are sent again with no retry
                            // listener.
                            editProfile(dialog, name, email, password, new_password);
                        }
                    }
                }, null);
            }

            @Override
            public void success(Success success, Response response) {
                if (dlg != null && dlg.isShowing()) dlg.dismiss();

                // mUser is changed only after the server accepts the edit, so a failed request
                // leaves the local name and email as they were.
                mUser.setName(name);
                mUser.setEmail(email);
                mUser.save(AccountInfoActivity.this);
                ((TextView) findViewById(R.id.email)).setText(email);
                ((TextView) findViewById(R.id.name)).setText(name);

                Toast.makeText(AccountInfoActivity.this, getString(R.string.profile_updated),
                        Toast.LENGTH_SHORT).show();
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    /**
     * Sends the password change. On success it closes the progress and the change-password dialog.
     * On failure the error's button sends the same passwords again.
     */
    private void changePassword(final Dialog dialog, final String oldPassword, final String newPassword) {
        final Dialog pg = ProgressDialog.show(this, getString(R.string.please_wait));
        String token = ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken();
        RestClient.getUserApi(this).changePassword(mUser.getId(), oldPassword, newPassword, token).enqueue(new RestCallback<Object>() {
            @Override
            public void failure(String restError, boolean isNetworkError) {
                pg.dismiss();
                DialogUtil.showErrorDialog(AccountInfoActivity.this, restError,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        changePassword(dialog, oldPassword, newPassword);
                    }
                }, null);
            }

            @Override
            public void success(Object data, Response response) {
                pg.dismiss();
                // The dialog must be non-null; the only caller passes the dialog created by
                // showChangePasswordDialog.
                dialog.dismiss();
                Toast.makeText(AccountInfoActivity.this, getString(R.string.password_changed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Gets a password, scales the image down, and uploads it as Base64 JPEG together with the
     * current name and email. On success it saves the returned photo URL and redisplays the image.
     */
    private void sendProfilePhoto(final @NonNull String selectedImagePath) {
        askForPassword(new DialogUtil.AskPasswordDialogHandler() {
            @Override
            public void onPassword(String password) {
                final Dialog dlg = ProgressDialog.show(AccountInfoActivity.this,
                        getString(R.string.please_wait));

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                File file = new File(selectedImagePath);
                // The 200 by 200 target gives a bitmap no smaller than that on both sides when the
                // source is at least that large (see getBitmapFromFile), keeping the upload small.
                Bitmap bitmap = getBitmapFromFile(file, 200, 200);
                // JPEG at quality 75 keeps the encoded string small before Base64 grows it by
                // about a third.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
                String profileImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(),
                        Base64.DEFAULT);

                String token = ObmevexSession.getInstance(AccountInfoActivity.this).getObmevexSettings().getAPIToken();
                RestClient.getUserApi(AccountInfoActivity.this).updatePhoto(mUser.getId(), mUser.getName(),
                        mUser.getEmail(), password, profileImage, token)
                        .enqueue(new RestCallback<Success>() {
                    @Override
                    public void failure(String restError, boolean isNetworkError) {
                        if (dlg != null && dlg.isShowing()) dlg.dismiss();
                        DialogUtil.showErrorDialog(AccountInfoActivity.this,restError,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A retry calls this method again, so a non-Facebook user is asked
                                // for the password once more.
                                sendProfilePhoto(selectedImagePath);
                            }
                        }, null);
                    }

                    @Override
                    public void success(Success success, Response response) {
                        if (dlg != null && dlg.isShowing()) dlg.dismiss();

                        // With no URL in the reply, the old photo URL is kept and reloaded.
                        if(success.getProfile_url() != null)
                            mUser.setProfile_photo(success.getProfile_url());

                        mUser.save(AccountInfoActivity.this);
                        mSelectedImagePath = null;
                        MImageLoader.displayImage(AccountInfoActivity.this,
                                mUser.getProfile_photo(), (ImageView)findViewById(R.id.user_image),
                                R.drawable.user_stub);
                        Toast.makeText(AccountInfoActivity.this, getString(R.string.profile_updated),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Decodes the image at the largest power-of-two reduction that keeps both sides at or above
     * the given size. It returns null if the file can't be opened.
     */
    private Bitmap getBitmapFromFile(File f, int width, int height) {
        Bitmap bitmap = null;
        FileInputStream in = null;
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the image's size, without allocating the pixels.
            o.inJustDecodeBounds = true;
            in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            // A second stream is opened for the real decode, because the first one has already
            // been read to its end.
            closeQuietly(in);

            int scale = 1;
            // With integer division, a 1000 by 800 image and a 200 by 200 target give scale 2 (500
            // and 400 both reach 200), then 4 (250 and 200 still do), then stop, since 1000/4/2 is
            // 125. The result is about 250 by 200.
            while (o.outWidth/scale / 2 >= width && o.outHeight/scale / 2 >= height) {
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize makes the decoder keep one pixel in every scale along each side.
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in, null, o2);
        } catch (FileNotFoundException ignored) {
        } finally {
            closeQuietly(in);
        }
        return bitmap;
    }

    /**
     * A null stream is ignored, so the finally block can call this even when opening the file
     * failed.
     */
    private static void closeQuietly(FileInputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {}
    }

    /**
     * The transition override right after finish() closes the screen without an exit animation.
     */
    @Override
    protected void onLogout() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onLogin() {

    }

    @Override
    protected void stopAdavertisingBeacon() {}

    /**
     * Both cart updates only store the new cart; the total in the action bar is set in
     * initActionBar and is not redrawn here.
     */
    @Override
    protected void onUpdateCartInfo(CartInfo cartInfo) {
        mCartInfo = cartInfo;
    }

    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {
        mCartInfo = cartInfo;
    }

    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {
        mSeatInfo = seatInfo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chooser returns a thumbnail path; a missing path does nothing, and a present one
        // starts the upload at once.
        if(requestCode == CHANGE_IMAGE && resultCode == RESULT_OK) {
            mSelectedImagePath = data.getStringExtra("intent_image_thumbnail_path");
            if (mSelectedImagePath != null) sendProfilePhoto(mSelectedImagePath);
        }

        if(requestCode == ACTION_ADD_CREDIT_CARD && resultCode == RESULT_OK) {
            // The user is rebuilt from saved data so the payment list shows the card saved by the
            // payment profile screen.
            mUser = new User(this);
            initPaymentMethodsList();
        }

        // The campus card screen may return RESULT_OK or RESULT_FIRST_USER, and both refresh the
        // list.
        if (requestCode == ACTION_ADD_CAMPUS_CARD
                && (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER)) {
            initPaymentMethodsList();
        }

        // The base class still gets every result after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    public void setActionBarTitle(String title) {

    }

    @Override
    public void setActionBarTitleFontFromAssets(String fontName) {

    }

    @Override
    public void setActionBarTitleFontSize(float fontSize) {

    }

    @Override
    public void setActionBarImageResource(int resId) {

    }

    /**
     * Toggles only when the secondary menu is open, so this never opens a closed menu.
     */
    @Override
    public void closeSlidingMenu() {
        if (getSlidingMenu().isSecondaryMenuShowing())
            getSlidingMenu().toggle();
    }

    /**
     * A retry hook for profile edits; when given, it replaces editProfile's default of resending
     * the same values.
     */
    public interface OnRetryClickListener {
        void onRetryClick();
    }
}
