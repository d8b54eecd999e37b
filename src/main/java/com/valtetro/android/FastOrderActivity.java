/*
 * Shows a quick-order list of alcoholic drink items that need no extra choices, lets the user
 * change per-item counts, and pays for the whole cart in one tap. The venue, counter, seat and
 * items arrive as intent extras in onCreate. A CartInfo built from them is shared by this activity
 * and its CartCheckoutController, which keeps the total and runs the checkout. Add and remove taps
 * go through addToCart and changeTotal, which update the item's inCart count and the controller
 * and then refresh the total label. The order button routes by login and stored-card state to
 * login, card entry or a stored-card prompt, then to a phone-number dialog, then to checkout;
 * login and card entry resume this path from onActivityResult.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CheckoutEventDescriptor;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FastOrderActivity extends BaseActivity implements DialogUtil.OnRequestPermissionListener {

    /**
     * Request code for the card-entry screen; onActivityResult matches it to read back the entered
     * card number and expiry and continue checkout.
     */
    public static final int ADD_PAYMENT_RESPONSE = 35;
    /**
     * Request code for the READ_PHONE_STATE prompt, matched in onRequestPermissionsResult to
     * answer the pending phone-number listener.
     */
    private static final int REQUEST_READ_PHONE_STATE = 77;
    private ListView mList;
    private Button mLogoutButton;
    private TextView mTotalLabel;
    private ImageView mBanerImage;
    private ProgressBar mBannerImageSpinner;
    private LinearLayout mInstantOrderButton;
    private ImageView mFlashIcon;
    private TextView mInstantOrderText;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Venue from the "stadium" extra, forwarded to the cart, the item refresh, the login screen
     * and every outgoing checkout intent.
     */
    private Venue mStadium;

    /**
     * Counter from the intent; it supplies the banner image, the fee flag, the drink-limit checks
     * and the vendor id in checkout events.
     */
    private Counter mCounter;

    private SeatInfo mSeatInfo;
    /**
     * Cart state shared with cartController and passed into outgoing intents and the completion
     * broadcast, so every screen sees the same cart object.
     */
    private CartInfo mCartInfo;

    /**
     * Progress dialog held while a checkout request runs; both checkout callbacks dismiss it only
     * if it is still showing.
     */
    private Dialog mPg;

    /**
     * Rows shown by the adapter, with each item's inCart field as its count. After initViews it
     * holds only the filtered quick-order items, or null when none qualify.
     */
    private ArrayList<Item> mAllItems;
    private FastItemAdapter mAdapter;

    private CartCheckoutController cartController;

    /**
     * Reads the extras before building the cart, since CartInfo takes the venue, counter and seat;
     * with no extras bundle these stay null. initViews runs last because it reads the controller's
     * total.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fast_order);

        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            mAllItems = b.getParcelableArrayList("item");
            mStadium = b.getParcelable("stadium");
            mCounter = b.getParcelable("counter");
            mSeatInfo = b.getParcelable("seat_info");
        }

        //intialize the cart info
        mCartInfo = new CartInfo(CartInfo.Tip.NOT_SELECTED,0, mStadium, mCounter, mSeatInfo);
        //instatiate the controller for the cart
        cartController = new CartCheckoutController(this, mCartInfo);

        initViews();
    }

    /**
     * Shows the logo and back button, then tints whichever action bar buttons exist; called from
     * initViews once the layout is set.
     */
    private void initActionBar(){
        actionBarSetupHelper.showAppLogo();
        actionBarSetupHelper.showBack();

        setupActionBarButtonColorsIfTheyExist();
    }

    /**
     * Leaves at once when the cart is missing or empty. Otherwise it asks for confirmation and
     * finishes only on OK, so cancelling keeps the screen and its cart.
     */
    @Override
    public void onBackPressed() {
        if ((mCartInfo == null) || (mCartInfo.getCartItems().size() <= 0)) {
            super.onBackPressed();
            return;
        }

        //if the cart is not empty show a dialog asking the user
        AppUtil.showAlertDialog(getString(R.string.items_in_the_cart), this, new AppUtil.DialogListener() {
            @Override
            public void onOkClick() {
                FastOrderActivity.this.finish();
            }

            @Override
            public void onCancelClick() {
            }
        });
    }

    /**
     * Applies quick-order colors from the session's color configurator. It writes mFlashIcon and
     * mInstantOrderText, so initViews must bind those views before calling it.
     */
    private void initColorsFromColorConigurator() {
        findViewById(R.id.main_layout).setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getQuickOrder().getQuickOrderBackgroundColor());
        ((TextView) findViewById(R.id.total_text)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getQuickOrder().getQuickOrderTotalTextColor());

        Drawable drawable;

        // Levels below LOLLIPOP_MR1 use the one-argument getDrawable; newer levels pass a null
        // theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            drawable = getResources().getDrawable(R.drawable.flash);
        } else {
            drawable = getResources().getDrawable(R.drawable.flash, null);
        }

        // Tints the flash icon with the general button text color so it matches the order button
        // label colored just below.
        drawable.setColorFilter(AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor()));


        mFlashIcon.setImageDrawable(drawable);

        mInstantOrderText.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
    }

    /**
     * Binds views, filters the items and attaches the adapter, wires the refresh, order and logout
     * handlers, styles the two buttons and starts the banner load. The filter runs before the
     * adapter is created so the first layout already shows only quick-order items.
     */
    private void initViews() {
        mList = (ListView) findViewById(R.id.fast_item_list);
        mInstantOrderButton = (LinearLayout) findViewById(R.id.btn_instant_order);
        mLogoutButton = (Button) findViewById(R.id.btn_logout);
        mTotalLabel = (TextView) findViewById(R.id.total_text);
        mBanerImage = (ImageView) findViewById(R.id.banner_logo);
        mBannerImageSpinner = (ProgressBar) findViewById(R.id.spinner);
        mFlashIcon = (ImageView) findViewById(R.id.flash_icon);
        mInstantOrderText = (TextView) findViewById(R.id.instant_order_text);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        initActionBar();

        initColorsFromColorConigurator();
        // Replaces the full intent list with the quick-order subset; the unfiltered list is not
        // kept anywhere.
        mAllItems = filterForQuickOrderView();

        this.mAdapter = new FastItemAdapter();
        mList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The sliding menu opens from the right, and touches on the content never drag it open.
        getSlidingMenu().setMode(SlidingMenu.RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // Pull-to-refresh fetches a new item list for the same venue, counter and seat. Both
        // outcomes stop the refresh spinner before handling the result.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppUtil.getItems(FastOrderActivity.this, true, mStadium, mCounter, mSeatInfo, new AppUtil.OnItemsGetListener() {
                    @Override
                    public void onSuccess(ArrayList<Item> items) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        refreshItemsSuccess(items);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        refreshItemsFailure(errorMessage);
                    }
                });
            }
        });

        mInstantOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                instantCheckout();
            }
        });

        mLogoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After sign-out the logout button is hidden and the total label is rebuilt from
                // the current user state.
                ObmevexSession.getInstance(FastOrderActivity.this).signoutCurrentUser();
                updateLogoutButton();
                updateTotalText();
            }

        });

        // Rounded backgrounds are built in code so their fill comes from the color configurator:
        // the logout button uses the quick-order logout color and the order button the cart
        // checkout color.
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setColor(ObmevexSession.getInstance(this).getColorConfigurator().getQuickOrder().getQuickOrderLogoutButtonColor());
        bgShape.setCornerRadius(getResources().getDimension(R.dimen.bg_drawable_corner_radius_default));
        mLogoutButton.setBackgroundDrawable(bgShape);

        GradientDrawable payButtonShape = new GradientDrawable();
        payButtonShape.setColor(ObmevexSession.getInstance(this).getColorConfigurator().getCart().getCheckoutButtonColor());
        payButtonShape.setCornerRadius(getResources().getDimension(R.dimen.bg_drawable_corner_radius_default));
        mInstantOrderButton.setBackgroundDrawable(payButtonShape);

        // The spinner stays visible until the banner load ends and HideOnFinishCallback hides it;
        // the account-info background is the placeholder image.
        mBannerImageSpinner.setVisibility(View.VISIBLE);
        MImageLoader.displayImage(this, mCounter.getQuick_order_image(), mBanerImage, R.drawable.account_info_background, new MImageLoader.HideOnFinishCallback(mBannerImageSpinner));

        // Sets the starting button and label state; with an empty cart the order button is
        // disabled and the total is hidden.
        updateLogoutButton();

        updateTotalText();
    }

    /**
     * Stores the fetched list and then filters it as at start-up. mAllItems must be assigned first
     * because the filter reads that field, not the parameter.
     */
    private void refreshItemsSuccess(ArrayList<Item> items) {
        mAllItems = items;
        mAllItems = filterForQuickOrderView();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the refresh error in a dialog; the list already on screen is left as it was.
     */
    private void refreshItemsFailure(String errorMessage) {
        DialogUtil.showErrorDialog(FastOrderActivity.this, errorMessage);
    }

    /**
     * Asks whether to pay with the user's saved card. Yes goes to checkoutWithStoredCard, which
     * passes a null card and expiry; no opens card entry.
     */
    private void showSavedCreditCardDialog() {
        User user = new User(this);
        DialogUtil.showSavedCreditCardDialog(this, user.getCreditCard(), new DialogUtil.SavedCreditCardDialogHandler() {
            @Override
            public void onYes() {
                checkoutWithStoredCard();
            }

            @Override
            public void onNo() {
                showCreditCardScreen();
            }
        });
    }

    /**
     * Keeps items whose type is DRINK in any letter case, with is_alcohol 1 and require_additional
     * 0, in their original order. The list is created on the first match, so the result is null
     * when nothing qualifies, and getCount then reports zero rows. Example: a DRINK with alcohol 1
     * and additional 0, a FOOD item, and a DRINK with alcohol 1 and additional 1 yield a one-item
     * list.
     */
    private ArrayList<Item> filterForQuickOrderView() {

        ArrayList<Item> filteredArray = null;

        for (Item item : mAllItems) {
            if (item.getType().equalsIgnoreCase("DRINK")) {
                if (item.getIs_alcohol() == 1 && item.getRequire_additional() == 0) {

                    if (filteredArray == null) {
                        filteredArray = new ArrayList<Item>();
                    }

                    filteredArray.add(item);
                }
            }
        }

        return filteredArray;
    }

    /**
     * Entry point of the order button, and of a successful login return through onActivityResult.
     */
    private void instantCheckout() {
        checkoutBasedOnUserStatus();
    }

    /**
     * Not logged in opens login. Logged in with valid saved card data shows the saved-card prompt,
     * and any other logged-in state opens card entry. Login and card entry return through
     * onActivityResult, which resumes this path.
     */
    private void checkoutBasedOnUserStatus() {
        if (User.isUserLoggedIn(this)) {
            // Credit Info Exists
            if (isCreditDataValid()) {
                // Display the credit card dialog
                showSavedCreditCardDialog();
            } else {
                // Don't have valid credit info, display creditcard entry screen
                showCreditCardScreen();
            }
        } else {
            // Not logged in, go to signup or login
            showLoginSignupScreen();
        }
    }

    /**
     * Runs the controller checkout with the given card and expiry, both null for the saved card.
     * On success the user record is updated and saved, the confirmation screen opens and the cart
     * is cleared. On failure, confirming the error dialog retries through checkoutWithCard.
     */
    private void checkout(final String card, final String expiry){
        mPg = ProgressDialog.show(this, getString(R.string.please_wait));
        String cardType = null;
        // The card type stays null for a null card or a number getCardType does not recognise.
        if (card != null && AppUtil.CreditCardType.getCardType(card) != null) {
            cardType = AppUtil.CreditCardType.getCardType(card).toString();
        }
        final User user = new User(this);

        cartController.checkout(this, card, expiry, cardType, new CartInfo.CartResponseHandler() {

            @Override
            public void onSuccess() {

                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                // notify checkout observer which is set from the SDK if any
                setCheckoutObserver();

                // reset promo code
                SharedPreferencesUtil.putSharedPreferencesString(FastOrderActivity.this, "promo_code", "");

                // For a newly entered card the user keeps only the last four digits behind XXXX,
                // so a number ending 1234 is saved as XXXX1234. A null or empty card leaves the
                // saved card fields unchanged.
                Intent intent = new Intent(FastOrderActivity.this, ConfirmationActivity.class);
                if (card != null && card.length() > 0) {
                    if (AppUtil.CreditCardType.getCardType(card) != null) {
                        user.setCard_type(AppUtil.CreditCardType.getCardType(card).toString());
                    }
                    user.setCreditCard("XXXX" + card.substring(card.length() - 4));
                }
                if (expiry != null && expiry.length() > 0) {
                    user.setExpiration_date(expiry);
                }

                // Email and mobile kept in the session overwrite the user's fields only when
                // non-empty; the mobile may be the number just entered in the phone dialog.
                String secondaryMail = ObmevexSession.getInstance(FastOrderActivity.this).getUserInfoStoringType(FastOrderActivity.this, ObmevexSession.UserInfoStoringTypes.UserEmailStoringType);
                String mobile = ObmevexSession.getInstance(FastOrderActivity.this).getUserInfoStoringType(FastOrderActivity.this, ObmevexSession.UserInfoStoringTypes.UserMobileStoringType);

                if (secondaryMail != null && secondaryMail.length() > 0) {
                    user.setSecondaryEmail(secondaryMail);
                }

                if (mobile != null && mobile.length() > 0) {
                    user.setMobile(mobile);
                }

                user.save(FastOrderActivity.this);

                // The confirmation screen gets the same venue, counter, seat and cart, plus the
                // controller's order summary and the updated user. The summary is read before the
                // cart is cleared below.
                intent.putExtra("stadium", mStadium);
                intent.putExtra("counter", mCounter);
                intent.putExtra("seat_info", mSeatInfo);
                intent.putExtra("cart_info", mCartInfo);
                intent.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY", cartController.getOrderSummary());
                intent.putExtra("USER", user);
                startActivity(intent);

                // send complete broadcast
                sendCheckoutCompleteBroadcast();

                // clear the cart for further shopping
                clearCart();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                // Confirming the error retries the whole payment step, including the phone-number
                // prompt. Cancelling does nothing and leaves the cart and counts as they were.
                DialogUtil.showErrorDialog(FastOrderActivity.this, content, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkoutWithCard(card, expiry);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });
            }
        });
    }

    /**
     * Passing no card details makes the success path skip the card fields, so the saved card data
     * stays as it was.
     */
    private void checkoutWithStoredCard() {
        checkoutWithCard(null, null);
    }

    /**
     * Every checkout passes through this phone-number dialog first. A non-empty entry is saved to
     * the session as the user's mobile before checkout runs; a null or empty entry still proceeds.
     * The activity is passed as the permission listener so the dialog can request READ_PHONE_STATE
     * through onRequestPermission.
     */
    private void checkoutWithCard(final String cardNumber, final String expiryDate) {
        // Ask for and store the phone number
        DialogUtil.showPhoneNumberStoringDialog(FastOrderActivity.this, new DialogUtil.CustomerPhoneNumberDialogHandler() {

            @Override
            public void onDialogClosed(String enteredPhoneNumber) {
                if (enteredPhoneNumber != null && enteredPhoneNumber.length() > 0) {
                    ObmevexSession.getInstance(FastOrderActivity.this).setUserInfoStoringType(FastOrderActivity.this, ObmevexSession.UserInfoStoringTypes.UserMobileStoringType, enteredPhoneNumber);
                }

                checkout(cardNumber, expiryDate);
            }
        }, FastOrderActivity.this);
    }

    /**
     * Zeroes every row's count and clears the controller. It then refreshes the total, which hides
     * the label and disables the order button once the total is zero, and redraws the list.
     */
    private void clearCart() {
        for (Item item : mAllItems) {
            item.setInCart(0);
        }
        cartController.clearCart();
        updateTotalText();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens card entry with the cart context and the checkout-in-progress flag; the entered card
     * and expiry come back in onActivityResult under ADD_PAYMENT_RESPONSE.
     */
    private void showCreditCardScreen() {
        Intent intent = new Intent(FastOrderActivity.this, PaymentProfileActivity.class);

        intent.putExtra("stadium", mStadium);
        intent.putExtra("counter", mCounter);
        intent.putExtra("seat_info", mSeatInfo);
        intent.putExtra("cart_info", mCartInfo);
        intent.putExtra("com.valberen.android.intent_get_card", false);
        intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
        startActivityForResult(intent, ADD_PAYMENT_RESPONSE);
    }

    /**
     * Opens login for this venue's id with the checkout flag set. A RESULT_OK under
     * MenuBaseActivity.LOGIN reruns instantCheckout.
     */
    private void showLoginSignupScreen() {
        Intent intent = new Intent(FastOrderActivity.this, LoginActivity.class);
        intent.putExtra("venue_id", String.valueOf(mStadium.getId()));

        intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
        startActivityForResult(intent, MenuBaseActivity.LOGIN);
    }

    /**
     * Reports the order to an observer registered on the session, if there is one, with the total,
     * user id, counter id and the current time. It runs before the cart is cleared, so the total
     * is still the amount just paid.
     */
    private void setCheckoutObserver()
    {
        CheckoutObserver obs = ObmevexSession.getInstance(this).getCheckoutObserver();

        if(obs != null)
        {
            User user = new User(this);

            CheckoutEventDescriptor ced = new CheckoutEventDescriptor();

            ced.setTotalAmount(cartController.getTotal().doubleValue());
            ced.setUserId(Long.valueOf(user.getId()));
            ced.setVendorId(mCounter.getId());

            Date d = new Date();

            // The timestamp is UTC with a literal Z suffix; a moment at 14:05:09 UTC formats with
            // T14:05:09Z at its end.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = sdf.format(d);

            ced.setTimestamp(date);

            obs.obmevexCheckoutDidOccur(ced);
        }
    }

    /**
     * Clears the controller's cart and wipes a guest user's stored data. It then sends the
     * completion broadcast with the cart info through LocalBroadcastManager, so only receivers in
     * this app process get it.
     */
    private void sendCheckoutCompleteBroadcast() {
        // clear the cart for further shopping
        cartController.clearCart();

        User user = new User(this);
        // Only guest accounts are cleared; other user types keep their saved details for the next
        // order.
        if (user != null && user.getUserType() == User.GUEST) {
            user.clear(FastOrderActivity.this);
        }
        Intent intent = new Intent("com.valberen.android.checkout_complete");
        intent.putExtra("cart_info", mCartInfo);

        LocalBroadcastManager.getInstance(FastOrderActivity.this).sendBroadcast(intent);
    }

    /**
     * Only RESULT_OK continues checkout, so a cancelled login or card entry leaves the screen as
     * it was. After login the whole routing runs again from instantCheckout. A card entry goes
     * straight to the phone dialog and checkout with the returned card and expiry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == MenuBaseActivity.LOGIN) {
                updateTotalText();
                updateLogoutButton();
                instantCheckout();
            } else if (requestCode == ADD_PAYMENT_RESPONSE) {

                String creditcard = data.getStringExtra("creditCard");
                String expirationDate = data.getStringExtra("expiration_date");

                updateTotalText();
                updateLogoutButton();
                checkoutWithCard(creditcard, expirationDate);
            }
        }
    }

    /**
     * Listener of the pending phone-permission request. It is set in onRequestPermission and
     * cleared once answered, so a later result cannot call it again.
     */
    private DialogUtil.OnRequestPhoneNumberPermissionResultListener mOnRequestPhoneNumberPermissionResultListener;

    /**
     * Called when the PhoneNumberDialog needs a new permission to read Phone number.
     * Android M and above does not allow app to read phone number without **dangerous** permission.
     *
     * @param listener Callback to notify the requester class
     */
    @Override
    public void onRequestPermission(DialogUtil.OnRequestPhoneNumberPermissionResultListener listener) {
        mOnRequestPhoneNumberPermissionResultListener = listener;

        // The answer arrives in onRequestPermissionsResult under REQUEST_READ_PHONE_STATE.
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.READ_PHONE_STATE},
                REQUEST_READ_PHONE_STATE);
    }

    /*
    Called by the android system when a permission request has been handled by user
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the current grant state rather than grantResults, then reads the line-1 number if
        // granted. On denial the listener gets an empty string, so the phone dialog still goes on.
        // Results with no pending listener are ignored.
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE: {
                if (mOnRequestPhoneNumberPermissionResultListener != null) {

                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager tMgr =(TelephonyManager)this.getSystemService(this.TELEPHONY_SERVICE);
                        String phoneString = tMgr.getLine1Number();

                        // if granted, proceed to the callback with the phone number
                        mOnRequestPhoneNumberPermissionResultListener.onRequestPhoneNumber(phoneString);
                    } else {
                        // if denied, proceed with nothing
                        mOnRequestPhoneNumberPermissionResultListener.onRequestPhoneNumber("");
                    }

                    mOnRequestPhoneNumberPermissionResultListener = null;
                }
            }
        }
    }

    /**
     * Adapter over mAllItems; each row shows the price, the current count and the item image, with
     * add and remove buttons that change the cart through the activity. Tinted drawables are built
     * once in the constructor and shared by all rows.
     */
    private class FastItemAdapter extends BaseAdapter {

        private final Drawable mDrawableAddButton;
        private final Drawable mDrawableAddButtonBackground;
        private final Drawable mDrawableRemoveDisabled;
        private final Drawable mDrawableRemoveDisabledBackground;
        private final Drawable mDrawableRemoveEnabled;
        private final Drawable mDrawableRemoveEnabledBackground;

        /**
         * Loads each drawable and tints it from the configurator: the add icon and background with
         * the add color, the disabled remove icon and background with the disabled color, the
         * enabled remove icon and background with the enabled color. The enabled remove background
         * reuses the add background resource but gets its own tint.
         */
        public FastItemAdapter()
        {
            ColorFilter cfAdd = AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderAddButtonColor());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableAddButton = getResources().getDrawable(R.drawable.ic_list_add,null);
            } else {
                mDrawableAddButton = getResources().getDrawable(R.drawable.ic_list_add);
            }

            mDrawableAddButton.setColorFilter(cfAdd);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableAddButtonBackground = getResources().getDrawable(R.drawable.add_background_fast_beer, null);
            } else {
                mDrawableAddButtonBackground = getResources().getDrawable(R.drawable.add_background_fast_beer);
            }
            mDrawableAddButtonBackground.setColorFilter(cfAdd);

            ColorFilter cfRemoveDisabled = AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderRemoveButtonDisabledColor());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableRemoveDisabled = getResources().getDrawable(R.drawable.minus_red,null);
            } else {
                mDrawableRemoveDisabled = getResources().getDrawable(R.drawable.minus_red);
            }

            mDrawableRemoveDisabled.setColorFilter(cfRemoveDisabled);

            ColorFilter cfRemoveDisabledBackground = AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderRemoveButtonDisabledColor());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableRemoveDisabledBackground = getResources().getDrawable(R.drawable.remove_background_fast_beer, null);
            } else {
                mDrawableRemoveDisabledBackground = getResources().getDrawable(R.drawable.remove_background_fast_beer);
            }

            mDrawableRemoveDisabledBackground.setColorFilter(cfRemoveDisabledBackground);

            ColorFilter cfRemoveEnabled = AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderRemoveButtonEnabledColor());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableRemoveEnabled = getResources().getDrawable(R.drawable.minus,null);
            } else {
                mDrawableRemoveEnabled = getResources().getDrawable(R.drawable.minus);
            }

            mDrawableRemoveEnabled.setColorFilter(cfRemoveEnabled);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableRemoveEnabledBackground = getResources().getDrawable(R.drawable.add_background_fast_beer, null);
            } else {
                mDrawableRemoveEnabledBackground = getResources().getDrawable(R.drawable.add_background_fast_beer);
            }

            mDrawableRemoveEnabledBackground.setColorFilter(cfRemoveEnabled);

        }

        @Override
        public int getCount() {
            // Reports zero rows when the filter found nothing and left the list null.
            return (mAllItems != null) ? mAllItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mAllItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids do not stay stable across refreshes.
            return position;
        }

        /**
         * Inflates and colors a row only when no recycled view is given, caching its child views
         * in a ViewHolder tag. Listeners, texts, colors and the remove-button state are set on
         * every call, because a recycled row still carries another position's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View theRow = convertView;
            ViewHolder holder;
            if (theRow == null) {
                theRow = LayoutInflater.from(FastOrderActivity.this).inflate(R.layout.fast_item_row, parent, false);

                theRow.setBackgroundColor(ObmevexSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderCellBackgroundColor());

                holder = new ViewHolder(theRow);

                holder.btnAdd.setImageDrawable(mDrawableAddButton);

                theRow.setTag(holder);
            } else {
                holder = (ViewHolder) theRow.getTag();
            }

            // The listeners capture this position and holder; both are rebound on each call, so a
            // recycled row never acts on an old position.
            final ViewHolder finalHolder = holder;

            holder.btnAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Add passes the sold-out, age and drink-limit checks in addToCart; the remove
                    // button is updated at once rather than waiting for the redraw.
                    addToCart(mAllItems.get(position));
                    updateButtonState(position, finalHolder.btnRemove);
                }
            });
            holder.btnRemove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Remove skips those checks and goes straight to changeTotal with add set to
                    // false.
                    changeTotal(false, mAllItems.get(position));
                    updateButtonState(position, finalHolder.btnRemove);
                }
            });
            // Prices always use a dollar sign, two decimals and English formatting, so a cost of
            // 7.5 shows as $7.50.
            holder.itemPrice.setText(String.format(Locale.ENGLISH, "$%.2f", mAllItems.get(position).getCost()));
            holder.itemCount.setText(String.valueOf(mAllItems.get(position).getInCart()));

            holder.itemCount.setTextColor(ObmevexSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderItemCountAndPriceColor());
            holder.itemPrice.setTextColor(ObmevexSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderItemCountAndPriceColor());
            holder.divider.setBackgroundColor(ObmevexSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderCellDividerColor());

            // The last row hides its divider; every other row shows it.
            if (position != (mAllItems.size() - 1)) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            updateButtonState(position, holder.btnRemove);

            // The spinner shows while the item icon loads and hides on success or error;
            // icon_default is the placeholder.
            finalHolder.spinner.setVisibility(View.VISIBLE);
            MImageLoader.displayIconForItem(FastOrderActivity.this, holder.image, mAllItems.get(position), R.drawable.icon_default, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    finalHolder.spinner.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    finalHolder.spinner.setVisibility(View.GONE);
                }
            });
            return theRow;
        }

        /**
         * Enables the remove button only when the row's count is above zero and swaps in the
         * matching tinted icon and background. setBackground needs JELLY_BEAN, so older levels use
         * setBackgroundDrawable.
         */
        private void updateButtonState(int position, ImageButton btn) {
            if (mAllItems.get(position).getInCart() > 0) {
                btn.setEnabled(true);
                btn.setImageDrawable(mDrawableRemoveEnabled);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    btn.setBackgroundDrawable(mDrawableRemoveEnabledBackground);
                } else {
                    btn.setBackground(mDrawableRemoveEnabledBackground);
                }
            } else {
                btn.setEnabled(false);
                btn.setImageDrawable(mDrawableRemoveDisabled);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    btn.setBackgroundDrawable(mDrawableRemoveDisabledBackground);
                } else {
                    btn.setBackground(mDrawableRemoveDisabledBackground);
                }
            }
        }

        /**
         * Caches a row's child views so a recycled row skips findViewById; it is built once per
         * inflated row.
         */
        public class ViewHolder {

            final ImageButton btnAdd;
            final ImageButton btnRemove;
            final TextView itemCount;
            final ImageView image;
            final TextView itemPrice;
            final View divider;
            final ProgressBar spinner;

            public ViewHolder(View theRow) {
                btnAdd = (ImageButton) theRow.findViewById(R.id.btn_add);
                btnRemove = (ImageButton) theRow.findViewById(R.id.btn_remove);
                itemCount = (TextView) theRow.findViewById(R.id.item_count);
                image = (ImageView) theRow.findViewById(R.id.item_image);
                itemPrice = (TextView) theRow.findViewById(R.id.item_price);
                divider = theRow.findViewById(R.id.divider);
                spinner = (ProgressBar) theRow.findViewById(R.id.spinner);
            }
        }
    }

    /**
     * Sold-out items are refused with a toast. MIXER_BUILT items (exact case) and any alcoholic
     * item need the adult flag and must be under the counter's drink limit. Without the flag,
     * confirming the restriction dialog saves consent and adds the item only if the save succeeds.
     * Every row from the filter has is_alcohol 1, so taps here take the age branch unless the item
     * is sold out.
     */
    private void addToCart(final Item item) {
        if (item.get_sold_out() == 1) {
            Toast.makeText(this, R.string.item_soldout, Toast.LENGTH_SHORT).show();
        } else if ("MIXER_BUILT".equals(item.getType()) || item.getIs_alcohol() == 1) {
            if (AppUtil.isAdult(FastOrderActivity.this)) {
                if (!AppUtil.isDrinkLimitReached(FastOrderActivity.this, mCounter, mCartInfo)) {
                    changeTotal(true, item);
                } else {
                    DialogUtil.showDrinkLimitDialog(this, mCounter, mCartInfo);
                }
            } else {
                DialogUtil.showAlcoholRestrictionDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AppUtil.saveConsent(FastOrderActivity.this)) {

                            changeTotal(true, item);
                        }
                    }
                });
            }
        } else {
            changeTotal(true, item);
        }
    }

    /**
     * When add is true, one unit is added, but only if the item status is 1. When it is
     * false, one unit is removed and the count is clamped at zero, so 1 becomes 0 and 0 stays 0. A
     * remove still reaches the cart controller even when the count was already zero.
     */
    private void changeTotal(boolean add, Item item) {
        // The count is read from and written to the field directly; a new ItemCart is built for
        // the controller on each tap.
        int count = item.inCart;

        if (add) {
            if (item.getStatus() == 1) {
                item.inCart = count + 1;
                onAddItem(new ItemCart(item, 1, null, null, null));
            } else {
                Toast.makeText(this, R.string.item_unavailable, Toast.LENGTH_SHORT).show();
            }
        } else {
            if ((count - 1) <= 0) {
                item.inCart = 0;
            } else {
                item.inCart = count - 1;
            }
            onRemoveItem(new ItemCart(item, 1, null, null, null));
        }

        // Redraws all rows so the counts and remove buttons match, even when an add was refused.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The controller is updated before the label refresh so updateTotalText reads the new total.
     */
    private void onAddItem(ItemCart item) {
        cartController.addCartItem(item);
        updateTotalText();
    }

    private void onRemoveItem(ItemCart item) {
        cartController.removeCartItem(item);
        updateTotalText();
    }

    /**
     * Valid means a non-empty card type and a saved card string of at least four characters, which
     * getTotalText needs to take the last four.
     */
    private boolean isCreditDataValid() {
        User user = new User(this);
        return (user != null) && (user.getCard_type() != null) && (user.getCard_type().length() > 0) && (user.getCreditCard() != null) && (user.getCreditCard().length() >= 4);
    }

    /**
     * Builds the label from the controller total. The fee wording is used only when the counter's
     * fee flag is 1 and the controller reports fees above zero. With valid saved card data, the
     * card type and last four characters are appended. String.format uses the default locale here,
     * so the decimal separator can differ from the row prices.
     */
    private String getTotalText() {
        BigDecimal total = cartController.getTotal();
        String creditInfo = null;
        User user = new User(this);
        if (isCreditDataValid()) {
            creditInfo = user.getCard_type() + " " + user.getCreditCard().substring(user.getCreditCard().length() - 4);
        }
        String total_txt;

        if(mCounter != null && mCounter.getFee() == 1 && cartController.getFees().compareTo(BigDecimal.ZERO) > 0){
            // Example: a total of 12.5 with fees and a saved card type VISA ending 1234 gives
            // "Total with fee of 12.50 will be billed instantly to VISA 1234".
            total_txt = String.format("Total with fee of %.2f", total);
        } else{
            total_txt = String.format("Total of %.2f", total);
        }

        if (creditInfo != null && creditInfo.length() > 0) {
            total_txt += " will be billed instantly to " + creditInfo;
        }
        return total_txt;
    }

    /**
     * The logout button shows only while a user is logged in; otherwise it is GONE and takes no
     * space.
     */
    private void updateLogoutButton() {
        if (User.isUserLoggedIn(this)) {
            // User is logged in Display Logout
            mLogoutButton.setVisibility(View.VISIBLE);
        } else {
            mLogoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * Enables the order button and shows the label only when the total is above zero. Otherwise
     * the label is INVISIBLE, so it keeps its space in the layout.
     */
    private void updateTotalText() {
        BigDecimal total = cartController.getTotal();
        if (total.compareTo(BigDecimal.ZERO) > 0) {
            mInstantOrderButton.setEnabled(true);
            mTotalLabel.setVisibility(View.VISIBLE);
            mTotalLabel.setText(getTotalText());
        } else {
            mInstantOrderButton.setEnabled(false);
            mTotalLabel.setVisibility(View.INVISIBLE);
        }
    }
}
