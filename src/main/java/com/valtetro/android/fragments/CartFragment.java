/*
 * Drives the cart drawer: it shows cart items, tax, fee, tip, promo discount and total, lets the
 * user change item counts in a temporary edit mode, and runs checkout through a chain of dialogs
 * and activities. Cart state is a CartInfo taken from the fragment arguments; the fragment changes
 * it only through a CartCheckoutController built around it, then refreshes its views and informs
 * the host through CartFragmentCallbacks and local broadcasts. Checkout starts in
 * checkSeatBeforeCheckout. From there it goes to seat selection, to the campus path that ends in
 * doMiniCheckout, or to doCheckout, which collects a phone number and then signs in, signs up a
 * guest or asks for a card before checkoutCart. Replies from launched screens return through
 * onActivityResult, keyed by the request-code constants. The fragment also receives its own
 * checkout-complete broadcast and empties the cart when it arrives.
 */
package com.valtetro.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.CampusDeliveryOptionActivity;
import com.valtetro.android.CheckoutObserver;
import com.valtetro.android.ConfirmationActivity;
import com.valtetro.android.GuestPaymentActivity;
import com.valtetro.android.LevelActivity;
import com.valtetro.android.LoginActivity;
import com.valtetro.android.MenuBaseActivity;
import com.valtetro.android.OrderConfirmationActivity;
import com.valtetro.android.PaymentProfileActivity;
import com.valtetro.android.R;
import com.valtetro.android.SelectMultipleCardsActivity;
import com.valtetro.android.SharedPreferencesUtil;
import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CheckoutEventDescriptor;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.OrderCheckoutSummary;
import com.valtetro.android.data.PaymentMethod;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Also implements OnRefreshItemsListener, so a venue refresh empties the cart. The host activity
 * is expected to implement CartFragmentCallbacks, and may implement ItemsRefreshable; onCreateView
 * casts the activity to each interface only when it matches.
 */
public class CartFragment extends Fragment implements OnRefreshItemsListener {
    /**
     * Request code for PaymentProfileActivity. onActivityResult compares requestCode against these
     * constants and MenuBaseActivity.LOGIN, so each value must stay distinct or one branch would
     * take another screen's reply.
     */
    public static final int ADD_PAYMENT_RESPONSE = 1001;
    /**
     * Request code for GuestPaymentActivity. A RESULT_OK reply carries the user, card type, cart
     * and order summary that are passed on to the confirmation screen.
     */
    public static final int GUEST_PAYMENT_RESPONSE = 2002;
    /**
     * Request code for LevelActivity when a seat must be chosen or changed during checkout. The
     * reply holds seat_info and possibly a different counter.
     */
    public static final int RESULT_SEAT_CHECKOUT = 200;
    /**
     * Log tag, used only by the campus payment-method path.
     */
    private static final String TAG = "CartFragment";
    /**
     * Request code for the "delivery options" activity used within "cart" flow in Campus feature
     */
    private static final int REQUEST_CHOOSE_DELIVERY_OPTIONS = 56026;
    /**
     * Request code for SelectMultipleCardsActivity on the campus path. Its reply is handled by
     * processPaymentMethodsSelection.
     */
    private static final int REQUEST_SELECT_PAYMENT_METHODS = 6682;

    /**
     * Inflated layout root. Every view lookup goes through it, so all view-updating methods depend
     * on onCreateView having run first.
     */
    private View mRoot;
    /**
     * Hosting activity, captured in onCreateView and used for dialogs, intents, resources and
     * session lookups.
     */
    private Context mContext;
    /**
     * Current user. It is replaced on login, logout, successful sign-in, guest signup and a guest
     * payment result. Checkout reads it for the user type, the saved card, the email and the id.
     */
    private User mUser;
    /**
     * Progress dialog shared by every network step. Each step shows it only when it is not already
     * showing and dismisses it on success or failure, so chained steps reuse one dialog.
     */
    private Dialog mPg;
    /**
     * Venue from the arguments. It decides campus handling, seat rules, promo and tip visibility
     * when there is no counter, and the venue id sent to login.
     */
    private Venue mStadium;
    /**
     * Counter from the arguments. Its flags control the tip, promo, tax, fee, login and seat
     * confirmation. It can be replaced after a seat is chosen at another counter.
     */
    private Counter mCounter;
    /**
     * Seat chosen for delivery. It may be null, and it is updated from LevelActivity results.
     */
    private SeatInfo mSeatInfo;
    /**
     * Cart model from the arguments, handed to the controller at creation. After each controller
     * call, the fragment reads items, tip, promo and flags from this object.
     */
    private CartInfo mCartInfo;
    /**
     * Null when the host does not implement the interface. Some paths check for null before using
     * it and others call it directly.
     */
    private CartFragmentCallbacks mCartFragmentCallbacks;
    /**
     * Optional host hook that reloads the menu items after the user switches counters.
     */
    private ItemsRefreshable mRefreshHandler;
    /**
     * Created only when arguments are present. Every cart mutation, price calculation and checkout
     * request goes through it.
     */
    private CartCheckoutController cartController;
    /**
     * True from the edit tap until update or cancel. CartAdapter reads it in getView to show or
     * hide the add/remove controls on each row.
     */
    private boolean mIsEditingCart = false;
    /**
     * List view bound in initList. onCheckoutComplete and onRefreshItems rebind it to a fresh
     * adapter.
     */
    private ListView mCartList;
    /**
     * Adapter over the cart item list. Refreshed after each count change so rows show current
     * counts and costs.
     */
    private CartAdapter mCartAdapter;
    /**
     * Filled by the order-option radio group while editing and applied to the controller in
     * onEditCartDoneAndUpdate. It stays null if no radio is checked during the session.
     */
    private String mSelectedDeliveryType;
    /**
     * Binds the host interfaces and argument state first. initScreen, updateAmountViews and
     * updateFeeCovenienceView all read mCartInfo, mCounter and cartController, so they must run
     * after this setup.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.cart_fragment,container,false);
        mContext = getActivity();
        if (getActivity() instanceof CartFragmentCallbacks) {
            mCartFragmentCallbacks = (CartFragmentCallbacks) getActivity();
        }
        if (getActivity() instanceof ItemsRefreshable) {
            mRefreshHandler = (ItemsRefreshable) getActivity();
        }
        Bundle args = getArguments();
        if (args != null) {
            // These keys must match the ones the launching code used when it built the arguments
            // Bundle.
            mCounter = args.getParcelable("counter");
            mStadium = args.getParcelable("stadium");
            mCartInfo = args.getParcelable("cart_info");
            mSeatInfo = args.getParcelable("seat_info");
            mUser = args.getParcelable("USER");
            // The controller wraps the same CartInfo instance the fragment keeps in mCartInfo.
            cartController = new CartCheckoutController(getActivity(), mCartInfo);
        }

        // Colours come from the session's colour configurator. They are applied before initScreen
        // attaches listeners and adds its own styling.
        setViewColorsFromColorConfigurator();
        initScreen();
        updateAmountViews();
        updateFeeCovenienceView();

        return mRoot;
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        // Same action string that sendCheckoutCompleteBroadcast sends, so a checkout from this
        // fragment also reaches this receiver.
        intentFilter.addAction("com.valberen.android.checkout_complete");
        bManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Applies configured text and button colours to the promo field, the promo and login buttons,
     * and the checkout button with its two labels.
     */
    private void setViewColorsFromColorConfigurator() {

        ((EditText) mRoot.findViewById(R.id.promo_edit_text)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getCart().getPromoCodeTextColor());
        ((EditText) mRoot.findViewById(R.id.promo_edit_text)).setHintTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getCart().getPromoCodeTextColor());
        // Gives the apply-promo button the shared programmatic button background; its text colour
        // comes from the general basic-button setting.
        AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.apply_promo_btn), mContext);
        ((Button)mRoot.findViewById(R.id.apply_promo_btn)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBasicButtonTextColor());
        AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.btn_login), mContext);
        ((Button)mRoot.findViewById(R.id.btn_login)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBasicButtonTextColor());
        // The checkout button gets a rounded solid fill in the configured checkout colour. Its
        // corner radius comes from a dimension resource shared with other buttons.
        GradientDrawable gdCheckout = new GradientDrawable();
        gdCheckout.setColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getCart().getCheckoutButtonColor());
        gdCheckout.setCornerRadius(getResources().getDimension(R.dimen.bg_drawable_corner_radius_default));
        mRoot.findViewById(R.id.btn_checkout).setBackgroundDrawable(gdCheckout);

        ((TextView) mRoot.findViewById(R.id.checkout_label)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBasicButtonTextColor());
        ((TextView) mRoot.findViewById(R.id.checkout_email_label)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBasicButtonTextColor());
    }

    @Override
    public void onResume() {
        // Re-syncs the tip selection, promo field and seat line on every resume, since other
        // screens can change them while the cart is out of view.
        super.onResume();
        updateTipView();
        updatePromos();
        updateSeatText();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        bManager.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Listens only for the checkout-complete action and ignores any other intent delivered to it.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valberen.android.checkout_complete".equals(action)) {
                // The controller empties the cart first, then onCheckoutComplete rebinds the list
                // and recomputes totals from the emptied state.
                cartController.clearCart();
                updateEditCartButtonsView();
                onCheckoutComplete();
            }
        }
    };

    /**
     * Wires every button, applies remaining colours and picks venue-specific sections. It ends by
     * initialising the login buttons, promo, tip and list. initList runs last, so mCartList is
     * only set once this method finishes.
     */
    private void initScreen() {

        // Entering edit mode starts a temporary count in the controller, shown by each row's
        // label_count. The summary, promo and rule views hide, the edit panel appears with the
        // running total, and dividers grow to 6 so rows with buttons stand apart.
        mRoot.findViewById(R.id.edit_cart_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CartFragment.this.mIsEditingCart = true;

                // Must come before the adapter refresh below, so rows can read their temporary
                // counts while in edit mode.
                cartController.turnOnTempEditMode();

                CartFragment.this.mRoot.findViewById(R.id.edit_cart_layout).setVisibility(View.GONE);
                CartFragment.this.mRoot.findViewById(R.id.rule).setVisibility(View.GONE);
                CartFragment.this.mRoot.findViewById(R.id.promo_layout).setVisibility(View.GONE);
                CartFragment.this.mRoot.findViewById(R.id.before_editing_cart).setVisibility(View.GONE);
                CartFragment.this.mRoot.findViewById(R.id.on_editing_cart).setVisibility(View.VISIBLE);
                // Fills the edit-panel total. The row buttons keep it current while edits are in
                // progress.
                String total = CartFragment.this.retrieveTotalValueText();
                ((TextView) CartFragment.this.mRoot.findViewById(R.id.total_on_edit)).setText(total);
                CartFragment.this.mCartList.setDivider(new ColorDrawable(CartFragment.this.mContext.getResources().getColor(R.color.light_gray)));
                CartFragment.this.mCartList.setDividerHeight(6);

                // Redraws the rows so getView sees mIsEditingCart as true and shows the add/remove
                // controls.
                CartFragment.this.mCartAdapter.notifyDataSetChanged();
                // Only campus counters show the order-option panel. If the cart has no delivery,
                // the pickup/delivery choice is hidden. Otherwise the radio for the stored order
                // type is checked; any stored value other than PICKUP checks delivery. Checking a
                // radio fires the group listener, which fills mSelectedDeliveryType.
                if (mCounter != null && mCounter.getCampus_info() != null) {
                    CartFragment.this.mRoot.findViewById(R.id.order_option_frame).setVisibility(View.VISIBLE);
                    if (!mCartInfo.isDelivery())
                        CartFragment.this.mRoot.findViewById(R.id.order_option_choose).setVisibility(View.GONE);
                    else if (mCartInfo.getCampusSelectedOrderType() != null) {
                        if ("PICKUP".equals(mCartInfo.getCampusSelectedOrderType()))
                            ((RadioButton)CartFragment.this.mRoot.findViewById(R.id.order_option_pickup)).setChecked(true);
                        else
                            ((RadioButton)CartFragment.this.mRoot.findViewById(R.id.order_option_delivery)).setChecked(true);
                    }
                    ((TextView)CartFragment.this.mRoot.findViewById(R.id.order_option_restaurant_name)).setText(mCounter.getName());
                    ((TextView)CartFragment.this.mRoot.findViewById(R.id.order_option_restaurant_address)).setText(mCounter.getCampus_info().getAddress());
                }
            }
        });

        // Update and cancel in the edit panel share the programmatic button background and the
        // basic-button text colour.
        AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.update_cart_layout), getActivity());
        AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.cancel_cart_layout), getActivity());
        ((TextView)mRoot.findViewById(R.id.btn_cancel)).setTextColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getGeneral().getBasicButtonTextColor());
        ((TextView)mRoot.findViewById(R.id.btn_update)).setTextColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getGeneral().getBasicButtonTextColor());
        Drawable dr;
        // API 22 and up use getDrawable with a theme argument; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dr = getResources().getDrawable(R.drawable.checkmark, null);
        } else {
            dr = getResources().getDrawable(R.drawable.checkmark);
        }
        // Tints the checkmark icon to the button text colour so it matches the label beside it.
        dr.setColorFilter(AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getGeneral().getBasicButtonTextColor()));
        ((TextView) mRoot.findViewById(R.id.btn_update)).setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dr = getResources().getDrawable(R.drawable.cancel, null);
        } else {
            // Same version split for the cancel icon, tinted the same way before it is placed on
            // btn_cancel.
            dr = getResources().getDrawable(R.drawable.cancel);
        }
        dr.setColorFilter(AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getGeneral().getBasicButtonTextColor()));
        ((TextView) mRoot.findViewById(R.id.btn_cancel)).setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);

        // Stadium type 4 is a campus venue, which has no seat delivery frame
        if (mStadium != null && Venue.CAMPUS_TYPE == mStadium.getType()) {
            mRoot.findViewById(R.id.order_delivery_frame).setVisibility(View.GONE);
        } else {
            // The seat-delivery frame and its text colours apply only to non-campus venues,
            // including when mStadium is null.
            mRoot.findViewById(R.id.order_delivery_frame).setVisibility(View.VISIBLE);
            ((TextView)mRoot.findViewById(R.id.label_order_delivery)).setTextColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getCart().getCartDeliveryPickupSeatTextColor());
            ((TextView)mRoot.findViewById(R.id.seat)).setTextColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getCart().getCartDeliveryPickupSeatTextColor());
        }

        // Confirms the edits. A promo is cleared first, then the controller leaves edit mode with
        // true, and the layout and host are refreshed.
        mRoot.findViewById(R.id.update_cart_layout).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mIsEditingCart = false;
                // New counts drop an applied promo, as adding or removing from the menus does.
                if (mCartInfo.hasAppliedPromoCode()) {
                    cartController.clearPromoCodeInfo();
                    updatePromos();
                }
                // Update passes true and cancel passes false; this flag is the only difference
                // between the two exits from edit mode.
                cartController.turnOffTempEditMode(true);

                onEditCartDoneAndUpdate();
            }
        });

        // Leaves edit mode with false, so the controller receives the cancel variant, then
        // restores the normal layout.
        mRoot.findViewById(R.id.cancel_cart_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mIsEditingCart = false;
                cartController.turnOffTempEditMode(false);
                closeEditCartView();
            }
        });

        // An empty cart shows an error dialog instead of starting the checkout chain.
        mRoot.findViewById(R.id.btn_checkout).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(!mCartInfo.isCartEmpty()) {
                    checkSeatBeforeCheckout();
                } else {
                    DialogUtil.showErrorDialog(mContext, getString(R.string.error_cart_empty));
                }
            }
        });

        // When logged in, this button signs the user out and refreshes the buttons and amounts in
        // place. Otherwise it opens LoginActivity with the venue id and the checkout flag. A
        // RESULT_OK reply resumes checkout in onActivityResult.
        mRoot.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (User.isUserLoggedIn(getActivity())) {
                    ObmevexSession.getInstance(getActivity()).signoutCurrentUser();
                    updateLoginCheckoutButtons();
                    updateThanksUsingAmexLabel();
                    updateAmountViews();
                } else {
                    Intent login = new Intent(mContext, LoginActivity.class);
                    // The venue id is sent as a String extra.
                    login.putExtra("venue_id", String.valueOf(mStadium.getId()));
                    login.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
                    startActivityForResult(login, MenuBaseActivity.LOGIN);
                }
            }
        });
        ((RadioGroup) mRoot.findViewById(R.id.order_option_choose)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the delivery radio maps to PICKUP.
                mSelectedDeliveryType = (checkedId == R.id.order_option_delivery) ? "DELIVERY" : "PICKUP";
            }
        });

        // The initial state is set after the listeners are attached, so the first render matches
        // the current login and cart state.
        updateEditCartButtonsView();
        updateLoginCheckoutButtons();
        updateThanksUsingAmexLabel();
        initPromoLayout();
        initTipLayout();
        initList();
    }

    /**
     * Public hook for the host when the cart closes. It discards pending edits exactly like the
     * cancel button.
     */
    public void onCloseCartFragment() {
        mIsEditingCart = false;
        cartController.turnOffTempEditMode(false);
        closeEditCartView();
    }

    private void updateEditCartButtonsView() {
    }

    /**
     * Rebuilds mUser with new User(mContext), then refreshes the checkout label, the thanks label
     * and the amounts, which depend on the login state.
     */
    public void onLogin() {
        mUser = new User(mContext);
        updateLoginCheckoutButtons();
        updateThanksUsingAmexLabel();
        updateAmountViews();
    }
    /**
     * Same refresh as onLogin, because a sign-out changes the same views.
     */
    public void onLogout() {
        mUser = new User(mContext);
        updateLoginCheckoutButtons();
        updateThanksUsingAmexLabel();
        updateAmountViews();
    }

    /**
     * Depends only on a session setting, not on the card the user picks.
     */
    private boolean shouldAmexThanksLabel() {
        return ObmevexSession.getInstance(getActivity()).getObmevexSettings().getShouldAmexCardReduceFee();
    }

    /**
     * Shows or hides the thanks label according to that session setting.
     */
    public void updateThanksUsingAmexLabel() {
        if (shouldAmexThanksLabel()) {
            mRoot.findViewById(R.id.amex_thanks_label).setVisibility(View.VISIBLE);
        } else {
            mRoot.findViewById(R.id.amex_thanks_label).setVisibility(View.GONE);
        }
    }

    /**
     * Java groups the condition as (seat present and selected and seat-required level 2) or (level
     * not 2). With level 2 and no selected seat, the else branch opens LevelActivity. Any other
     * level, for example 1, passes whatever mSeatInfo holds. A login-required counter then blocks
     * a user who is not logged in.
     */
    private void checkSeatBeforeCheckout() {
        if(mSeatInfo != null && mSeatInfo.isSeatSelected() && mStadium.getSeatRequired() == 2 || mStadium.getSeatRequired() != 2) {
            if(mCounter.getLogin_required() == 1 && !User.isUserLoggedIn(getActivity())) {
                DialogUtil.showErrorDialog(getActivity(), "No user logged in. Please log in.");
            } else {
                // Skip seat confirmation dialog only for "Campus" feature
                if (Venue.CAMPUS_TYPE == mStadium.getType()) {
                    // DELIVERY carts go to the delivery-options screen first. All other carts are
                    // fixed to PICKUP and go straight to payment method selection. Both routes end
                    // in doMiniCheckout, not doCheckout.
                    if ("DELIVERY".equals(mCartInfo.getDeliveryType()))
                        showSelectDeliveryOptionsActivity();
                    else {
                        cartController.setCampusSelectedOrderType("PICKUP");
                        showSelectPaymentMethods();
                    }
                } else {
                    // Seat-required level 0 checks out without a dialog. For other levels, a
                    // counter with seat_confirmation set shows the seat confirmation dialog: its
                    // first button checks out, its second reopens LevelActivity with the checkout
                    // flag so the seat can be changed. A counter with seat_confirmation 0 checks
                    // out directly.
                    if(mStadium.getSeatRequired() != 0)
                        if (mCounter.getSeat_confirmation() != 0 || (mStadium.getSeatRequired() == 0)) {
                            DialogUtil.showSeatConfirmationDialog(mContext, mSeatInfo, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    doCheckout();
                                }
                            }, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(mContext, LevelActivity.class);
                                    i.putExtra("stadium", mStadium);
                                    i.putExtra("counter", mCounter);
                                    i.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
                                    // The reply returns under RESULT_SEAT_CHECKOUT. A same-counter
                                    // seat then continues into doCheckout through
                                    // processSeatSelection.
                                    startActivityForResult(i, RESULT_SEAT_CHECKOUT);
                                }
                            });
                        } else {
                            doCheckout();
                        }
                    else
                        doCheckout();
                }
            }
        } else {
            // Reached when seat-required is 2 and no seat is selected. The user must pick one
            // before checkout can continue.
            Intent i = new Intent(mContext, LevelActivity.class);
            i.putExtra("stadium", mStadium);
            i.putExtra("counter", mCounter);
            i.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
            startActivityForResult(i, RESULT_SEAT_CHECKOUT);
        }
    }

    private void doCheckout() {
        // The host activity goes to the phone dialog when it implements
        // OnRequestPermissionListener; otherwise null is passed.
        final DialogUtil.OnRequestPermissionListener onRequestPermissionListener;
        if (getActivity() instanceof DialogUtil.OnRequestPermissionListener) {
            onRequestPermissionListener = (DialogUtil.OnRequestPermissionListener) getActivity();
        } else {
            onRequestPermissionListener = null;
        }

        // With a null cart nothing happens and no dialog appears.
        if (mCartInfo != null) {
            DialogUtil.showPhoneNumberStoringDialog(
                    getActivity(),
                    new DialogUtil.CustomerPhoneNumberDialogHandler() {
                @Override
                public void onDialogClosed(String phone) {
                    // Only a non-empty number is stored in the session as the mobile value.
                    // Checkout continues by user type in every case, including a null or empty
                    // answer.
                    if (phone != null && phone.length() > 0) {
                        ObmevexSession.getInstance(mContext)
                            .setUserInfoStoringType(mContext, ObmevexSession.UserInfoStoringTypes.UserMobileStoringType, phone);
                    }
                    checkoutBasedOnUserType();
                }
            }, onRequestPermissionListener
            );

        }
    }

    private void checkoutBasedOnUserType() {
        // Unregistered and guest users both try the stored signup credentials. Members go straight
        // to the saved-card check. Any other type ends the flow silently.
        switch (mUser.getUserType()) {
            case User.UNREGISTERED:
                tryToSignInAndCheckoutWithStoredEmailAndPassword();
                break;
            case User.GUEST:
                tryToSignInAndCheckoutWithStoredEmailAndPassword();
                break;
            case User.MEMBER:
                checkCreditCard();
                break;
            default:
                break;
        }
    }

    private void tryToSignInAndCheckoutWithStoredEmailAndPassword() {
        // Both stored values must be non-empty to try a sign-in. If either is missing, the user is
        // sent to GuestPaymentActivity to pay as a guest.
        String storedEmail = User.storedLoginForSignup(mContext);
        String storedPassword = User.storedPasswordForSignup(mContext);

        if (!TextUtils.isEmpty(storedEmail) && !TextUtils.isEmpty(storedPassword)) {
            // Reuses the dialog when a previous step left it showing.
            if (mPg == null || !mPg.isShowing()) {
                mPg = ProgressDialog.show(mContext, getResources().getString(R.string.please_wait));
            }
            ObmevexSession.loginOrRegisterUserWithEmail(
                User.storedLoginForSignup(mContext),
                User.storedPasswordForSignup(mContext),
                null,
                "name",
                mContext, new User.UserLoginResponseHandler() {
                @Override
                public void onSuccess(User user) {
                    // The signed-in user replaces mUser before checkCreditCard reads the saved
                    // card from it.
                    mUser = user;

                    if (mCartFragmentCallbacks != null) {
                        mCartFragmentCallbacks.updateUser(user);
                    }
                    checkCreditCard();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // The progress dialog stays up here; guestSignupAndCheckout dismisses it in
                    // both of its callbacks.
                    guestSignupAndCheckout();
                }
            });
        } else {
            Intent intent = new Intent(mContext, GuestPaymentActivity.class);
            intent.putExtra("stadium", mStadium);
            intent.putExtra("counter", mCounter);
            intent.putExtra("seat_info", mSeatInfo);
            intent.putExtra("cart_info", mCartInfo);
            startActivityForResult(intent, GUEST_PAYMENT_RESPONSE);
        }
    }

    /**
     * Publishes the edited cart on the edit_cart action for any listener in the app.
     */
    private void sendEditCartBroadcast() {
        Intent intent = new Intent("com.valberen.android.edit_cart");
        intent.putExtra("cart_info", mCartInfo);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Reverses the edit-mode layout. Promo visibility is recomputed from the counter or venue
     * rather than simply shown, dividers return to height 1, and the campus order-option panel
     * hides.
     */
    private void closeEditCartView() {
        mRoot.findViewById(R.id.edit_cart_layout).setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.rule).setVisibility(View.VISIBLE);
        updatePromoLayoutVisibility();
        mRoot.findViewById(R.id.before_editing_cart).setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.on_editing_cart).setVisibility(View.GONE);
        mCartList.setDivider(new ColorDrawable(mContext.getResources().getColor(R.color.light_gray)));
        mCartList.setDividerHeight(1);
        mCartAdapter.notifyDataSetChanged();
        mRoot.findViewById(R.id.order_option_frame).setVisibility(View.GONE);
    }

    /**
     * Applies the chosen order type first, so the broadcast and host callback below carry it. If
     * no adapter exists yet one is created, otherwise the rows are refreshed.
     */
    private void onEditCartDoneAndUpdate() {
        cartController.setCampusSelectedOrderType(mSelectedDeliveryType);
        closeEditCartView();
        sendEditCartBroadcast();
        if(mCartAdapter == null) {
            mCartAdapter = new CartAdapter(mContext, mCartInfo.getCartItems());
            mCartList.setAdapter(mCartAdapter);
        } else {
            mCartAdapter.notifyDataSetChanged();
        }
        updateEditCartButtonsView();
        updateAmountViews();
        if (mCartFragmentCallbacks != null) {
            mCartFragmentCallbacks.updateCartInfo(mCartInfo);
        }
    }

    /**
     * Binds the list to an adapter over the cart's current item list.
     */
    private void initList() {
        mCartList = (ListView)mRoot.findViewById(R.id.cart_list);
        mCartAdapter = new CartAdapter(mContext, mCartInfo.getCartItems());
        mCartList.setAdapter(mCartAdapter);
    }

    /**
     * Does nothing without a counter. Counters with fast_pass_lane 0 show the delivery label and a
     * seat line built from level, section, row and seat names, or "-" without a seat. Other
     * counters clear the label and show the counter's pickup location, or the generic pickup text
     * when it is null or empty.
     */
    private void updateSeatText() {
        if(mCounter != null) {
            int fast = mCounter.getFast_pass_lane();
            if(fast == 0) {
                ((TextView)mRoot.findViewById(R.id.label_order_delivery)).setText(mContext.getResources().getString(R.string.label_order_delivery));
                if(mSeatInfo != null)
                    ((TextView) mRoot.findViewById(R.id.seat)).setText(String.format(getString(R.string.label_seat_format), mSeatInfo.getLevelName(), mSeatInfo.getSectionName(), mSeatInfo.getRowName(), mSeatInfo.getSeatName()));
                else
                    ((TextView) mRoot.findViewById(R.id.seat)).setText("-");
            } else {
                String text = mCounter.getPickup_location();
                if(text == null || text.length() == 0)
                    text = mContext.getResources().getString(R.string.label_pickup);
                ((TextView)mRoot.findViewById(R.id.label_order_delivery)).setText("");
                ((TextView) mRoot.findViewById(R.id.seat)).setText(text);
            }
        }
    }

    /**
     * The counter setting wins over the venue setting, and only promo_enabled == 1 shows the
     * layout. Example: counter 0 and venue 1 hides it, because the venue is read only when there
     * is no counter. With neither object it stays hidden.
     */
    private void updatePromoLayoutVisibility () {
        if (mCounter != null) {
            if (mCounter.getPromo_enabled() == 1) {
                mRoot.findViewById(R.id.promo_layout).setVisibility(View.VISIBLE);
            } else {
                mRoot.findViewById(R.id.promo_layout).setVisibility(View.GONE);
            }
        } else if (mStadium != null) {
            if(mStadium.getPromo_enabled() == 1) {
                mRoot.findViewById(R.id.promo_layout).setVisibility(View.VISIBLE);
            } else {
                mRoot.findViewById(R.id.promo_layout).setVisibility(View.GONE);
            }
        } else {
            mRoot.findViewById(R.id.promo_layout).setVisibility(View.GONE);
        }
    }

    private void initPromoLayout() {
        updatePromoLayoutVisibility();
        ((EditText) mRoot.findViewById(R.id.promo_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String promoText = s.toString();
                if (promoText.length() > 0) {
                    CartFragment.this.mRoot.findViewById(R.id.apply_promo_btn).setVisibility(View.VISIBLE);
                } else {
                    CartFragment.this.mRoot.findViewById(R.id.apply_promo_btn).setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mRoot.findViewById(R.id.apply_promo_btn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Needs a non-null item list with at least one entry; otherwise an error dialog
                // asks the user to add items.
                if (mCartInfo != null && mCartInfo.getCartItems() != null && mCartInfo.getCartItems().size() > 0) {
                    applyOrResetPromoCode();
                } else {
                    DialogUtil.showErrorDialog(getActivity(), "There are no items in cart. Please add some items to use promo code");
                }
            }
        });
    }

    /**
     * Builds one active and one inactive rounded outline, each stroked in its configured colour,
     * and wraps them in three StateListDrawables keyed on state_selected. updateTipView toggles
     * that state. Each button gets its own StateListDrawable; the two GradientDrawables are shared
     * among them.
     */
    private void initTipLayoutColors() {

        GradientDrawable gdActiveTipButton = new GradientDrawable();
        Resources r = getResources();
        int strokeWidth = r.getDimensionPixelSize(R.dimen.btn_image_rectangle_stroke_default);
        float cornerRadius = getResources().getDimension(R.dimen.bg_drawable_corner_radius_default);
        gdActiveTipButton.setStroke(strokeWidth, ObmevexSession.getInstance(getActivity()).getColorConfigurator().getCart().getTipButtonActiveColor());
        gdActiveTipButton.setCornerRadius(cornerRadius);

        GradientDrawable gdInactiveTipButton = new GradientDrawable();

        gdInactiveTipButton.setStroke(strokeWidth, ObmevexSession.getInstance(getActivity()).getColorConfigurator().getCart().getTipButtonInactiveColor());
        gdInactiveTipButton.setCornerRadius(cornerRadius);

        StateListDrawable tipStates10 = new StateListDrawable();
        // The negative attribute matches when the view is not selected, so every view falls into
        // one of the two states.
        tipStates10.addState(new int[]{android.R.attr.state_selected}, gdActiveTipButton);
        tipStates10.addState(new int[]{-android.R.attr.state_selected}, gdInactiveTipButton);

        StateListDrawable tipStates15 = new StateListDrawable();
        tipStates15.addState(new int[] {android.R.attr.state_selected}, gdActiveTipButton);
        tipStates15.addState(new int[] {-android.R.attr.state_selected}, gdInactiveTipButton);

        StateListDrawable tipStates20 = new StateListDrawable();
        tipStates20.addState(new int[] {android.R.attr.state_selected}, gdActiveTipButton);
        tipStates20.addState(new int[] {-android.R.attr.state_selected}, gdInactiveTipButton);

        mRoot.findViewById(R.id.layout_btn_tip_10).setBackgroundDrawable(tipStates10);
        mRoot.findViewById(R.id.layout_btn_tip_15).setBackgroundDrawable(tipStates15);
        mRoot.findViewById(R.id.layout_btn_tip_20).setBackgroundDrawable(tipStates20);

        // ColorStateList takes the first matching state, so the selected entry must come before
        // the empty set, which matches everything.
        int states[][] = {{android.R.attr.state_selected}, {}};

        int colors[] = {ObmevexSession.getInstance(getActivity()).getColorConfigurator().getCart().getTipButtonSelectedTextColor(), ObmevexSession.getInstance(getActivity()).getColorConfigurator().getCart().getTipButtonTextColor()};

        ColorStateList tipTextColors = new ColorStateList(states, colors);
        ((TextView)mRoot.findViewById(R.id.btn_tip_10)).setTextColor(tipTextColors);
        ((TextView)mRoot.findViewById(R.id.actual_tip_1)).setTextColor(tipTextColors);
        ((TextView)mRoot.findViewById(R.id.btn_tip_15)).setTextColor(tipTextColors);
        ((TextView)mRoot.findViewById(R.id.actual_tip_2)).setTextColor(tipTextColors);
        ((TextView)mRoot.findViewById(R.id.btn_tip_20)).setTextColor(tipTextColors);
        ((TextView)mRoot.findViewById(R.id.actual_tip_3)).setTextColor(tipTextColors);

    }

    private void initTipLayout() {
        // Tips show when the counter has tip_enabled 1, or, with no counter, when the venue's tip
        // status is anything other than DISABLE.
        boolean onCounter = ((mCounter != null) && (mCounter.getTip_enabled() == 1));
        boolean onStadium = ((mCounter == null) && (mStadium != null) && !mStadium.getTipStatus().equals("DISABLE"));
        if (onCounter || onStadium) {
            mRoot.findViewById(R.id.tip_btn_layout).setVisibility(View.VISIBLE);

            initTipLayoutColors();

            // When the session setting is on, each run of initTipLayout sets the tip to TEN,
            // replacing any tip already held in the cart.
            if(ObmevexSession.getInstance(mContext).getObmevexSettings().getShouldPreSelectDefaultTip()) {
                cartController.setEnumTip(CartInfo.Tip.TEN);
            }

            mRoot.findViewById(R.id.layout_btn_tip_10).setOnClickListener(new TipButtonOnClickListener(CartInfo.Tip.TEN));
            mRoot.findViewById(R.id.layout_btn_tip_15).setOnClickListener(new TipButtonOnClickListener(CartInfo.Tip.FIFTEEN));
            mRoot.findViewById(R.id.layout_btn_tip_20).setOnClickListener(new TipButtonOnClickListener(CartInfo.Tip.TWENTY));
            // Marks the preselected tip, if any, before the first render.
            updateTipView();
        } else {
            mRoot.findViewById(R.id.tip_btn_layout).setVisibility(View.GONE);
        }
    }

    /**
     * One listener per tip button, each bound to its own tip value.
     */
    private class TipButtonOnClickListener implements View.OnClickListener {
        private final CartInfo.Tip expectedTip;
        public TipButtonOnClickListener(CartInfo.Tip tip) {
            expectedTip = tip;
        }

        @Override
        public void onClick(View view) {
            // Tapping the selected tip again clears it, and tapping another tip replaces it.
            // Example: with TEN held, tapping 15 sets FIFTEEN, and tapping 15 again sets
            // NOT_SELECTED.
            if(!mCartInfo.getEnumTip().equals(expectedTip)) {
                cartController.setEnumTip(expectedTip);
            } else {
                cartController.setEnumTip(CartInfo.Tip.NOT_SELECTED);
            }
            // Refreshes selection and totals locally, broadcasts the tip change, then calls
            // updateCartInfoOnly on the host when present.
            updateTipView();
            updateAmountViews();
            sendUpdateTipViewBroadcast();
            if (mCartFragmentCallbacks != null) {
                mCartFragmentCallbacks.updateCartInfoOnly(mCartInfo);
            }
        }
    }

    /**
     * For each tip, the frame, percentage label and amount label all take that tip's selected
     * state. At most one tip can match; NOT_SELECTED leaves all three groups unselected.
     */
    private void updateTipView() {
        boolean temp = mCartInfo.getEnumTip().equals(CartInfo.Tip.TEN);
        mRoot.findViewById(R.id.layout_btn_tip_10).setSelected(temp);
        mRoot.findViewById(R.id.btn_tip_10).setSelected(temp);
        mRoot.findViewById(R.id.actual_tip_1).setSelected(temp);
        temp = mCartInfo.getEnumTip().equals(CartInfo.Tip.FIFTEEN);
        mRoot.findViewById(R.id.layout_btn_tip_15).setSelected(temp);
        mRoot.findViewById(R.id.btn_tip_15).setSelected(temp);
        mRoot.findViewById(R.id.actual_tip_2).setSelected(temp);
        temp = mCartInfo.getEnumTip().equals(CartInfo.Tip.TWENTY);
        mRoot.findViewById(R.id.layout_btn_tip_20).setSelected(temp);
        mRoot.findViewById(R.id.btn_tip_20).setSelected(temp);
        mRoot.findViewById(R.id.actual_tip_3).setSelected(temp);
    }

    /**
     * Broadcasts the cart together with the controller's current order summary, so listeners get
     * totals without recomputing them.
     */
    private void sendCartUpdateBroadcast() {
        Intent intent = new Intent("com.valberen.android.update_cart");
        intent.putExtra("cart_info", mCartInfo);
        intent.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY", cartController.getOrderSummary());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Broadcasts the new seat after a seat change from LevelActivity.
     */
    private void sendUpdateSeatInfoBroadcast() {
        Intent intent = new Intent("com.valberen.android.update_seat_info");
        intent.putExtra("seat_info", mSeatInfo);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Broadcasts the cart after a tip change.
     */
    private void sendUpdateTipViewBroadcast() {
        Intent intent = new Intent("com.valberen.android.tip_view");
        intent.putExtra("cart_info", mCartInfo);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Visible: weight 1, with a left margin from AppUtil.getPxValue(8, …) when the
     * login-on-checkout setting is on or the counter does not require login; otherwise no margin.
     * Hidden: weight 0 and no margin, applied with setLayoutParams.
     */
    private void updateCheckoutButtonVisibility(boolean visibility) {
        if (visibility) {
            LinearLayout btnCheckout = (LinearLayout) mRoot.findViewById(R.id.btn_checkout);
            LinearLayout.LayoutParams lpCheckoutBtnParams = (LinearLayout.LayoutParams) btnCheckout.getLayoutParams();
            btnCheckout.setVisibility(View.VISIBLE);
            lpCheckoutBtnParams.weight = 1;
            if(ObmevexSession.getInstance(getActivity()).getObmevexSettings().getShouldUseObmevexLoginOnCheckout() || (mCounter != null && mCounter.getLogin_required() == 0)) {
                lpCheckoutBtnParams.leftMargin = AppUtil.getPxValue(8, getActivity());
            } else {
                lpCheckoutBtnParams.leftMargin = 0;
            }
        } else {
            LinearLayout btnCheckout = (LinearLayout) mRoot.findViewById(R.id.btn_checkout);
            LinearLayout.LayoutParams lpCheckoutBtnParams = (LinearLayout.LayoutParams) btnCheckout.getLayoutParams();
            btnCheckout.setVisibility(View.GONE);
            lpCheckoutBtnParams.weight = 0;
            lpCheckoutBtnParams.leftMargin = 0;
            btnCheckout.setLayoutParams(lpCheckoutBtnParams);
        }
    }

    /**
     * Sign-out and sign-in share the btn_login view and differ only in text. The click handler
     * decides its action from the login state, not from this text.
     */
    private void updateLogoutButtonVisibility(boolean visibility) {
        updateButtonLoginVisibilityWithText(visibility, R.string.signout);
    }

    private void updateLoginButtonVisibility(boolean visibility) {
        updateButtonLoginVisibilityWithText(visibility, R.string.signin);
    }

    /**
     * Sets the text before toggling visibility, so a hidden button already carries the right label
     * when it is shown again.
     */
    private void updateButtonLoginVisibilityWithText(boolean visibility, int textResourceId) {
        Button btnLogin = (Button) mRoot.findViewById(R.id.btn_login);
        btnLogin.setText(textResourceId);
        if (visibility) {
            btnLogin.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lpLoginBtnParams = (LinearLayout.LayoutParams) btnLogin.getLayoutParams();
            lpLoginBtnParams.weight = 1;
            btnLogin.setLayoutParams(lpLoginBtnParams);
        } else {
            btnLogin.setVisibility(View.GONE);
        }
    }

    /**
     * Starts with checkout shown and login hidden. Further changes happen only when the
     * login-on-checkout setting is on. Then a logged-in user may get a sign-out button, and a
     * logged-out user at a login-required counter sees only sign-in. Example: setting on, logged
     * out, login_required 1 gives sign-in shown and checkout hidden.
     */
    public void updateLoginCheckoutButtons() {

        // With the setting on, a logged-in user sees "checkout as" followed by the email from
        // mUser.
        if (User.isUserLoggedIn(getActivity()) && ObmevexSession.getInstance(getActivity()).getObmevexSettings().getShouldShowUserNameOnCheckoutButton()) {
            ((TextView) mRoot.findViewById(R.id.checkout_label)).setText(R.string.label_checkout_as);
            mRoot.findViewById(R.id.checkout_email_label).setVisibility(View.VISIBLE);
            ((TextView) mRoot.findViewById(R.id.checkout_email_label)).setText(mUser.getEmail());
        } else {
            ((TextView) mRoot.findViewById(R.id.checkout_label)).setText(R.string.label_checkout);
            mRoot.findViewById(R.id.checkout_email_label).setVisibility(View.GONE);
        }

        updateCheckoutButtonVisibility(true);
        updateLoginButtonVisibility(false);

        if(!ObmevexSession.getInstance(getActivity()).getObmevexSettings().getShouldUseObmevexLoginOnCheckout()) {
            return;
        }

        if (User.isUserLoggedIn(getActivity())) {
            if(ObmevexSession.getInstance(getActivity()).getObmevexSettings().getShouldShowLogoutButtonAtCheckout()) {
                updateLogoutButtonVisibility(true);
            }
        } else if (mCounter != null && mCounter.getLogin_required() == 1){
            updateLoginButtonVisibility(true);
            updateCheckoutButtonVisibility(false);
        }
    }

    /**
     * Dismisses any progress left by sign-in. A non-empty saved card goes to the confirmation
     * dialog; otherwise the user enters a card in PaymentProfileActivity.
     */
    private void checkCreditCard() {
        if (mPg != null) {
            mPg.dismiss();
        }
        if (!TextUtils.isEmpty(mUser.getCreditCard())) {
            showSavedCreditCardDialog(mUser.getCreditCard());
        } else {
            editPayment();
        }
    }

    /**
     * Opens the payment screen with intent_get_card false and the checkout flag. A RESULT_OK reply
     * carrying creditCard and expiration_date continues into checkoutCart through
     * onActivityResult.
     */
    private void editPayment() {
        Intent intent = new Intent(mContext, PaymentProfileActivity.class);
        intent.putExtra("stadium", mStadium);
        intent.putExtra("counter", mCounter);
        intent.putExtra("seat_info", mSeatInfo);
        intent.putExtra("cart_info", mCartInfo);
        intent.putExtra("com.valberen.android.intent_get_card", false);
        intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
        startActivityForResult(intent, ADD_PAYMENT_RESPONSE);
    }

    /**
     * Yes checks out with no card arguments, using the no-argument overload. No opens the payment
     * screen for another card.
     */
    private void showSavedCreditCardDialog(String creditCard) {
        DialogUtil.showSavedCreditCardDialog(
                mContext,
                creditCard,
            new DialogUtil.SavedCreditCardDialogHandler() {
                @Override
                public void onYes() {
                    checkoutCart();
                }
                @Override
                public void onNo() {
                    editPayment();
                }
        });
    }

    /**
     * The no-argument overload passes nulls after the saved-card dialog. creditCardType stays null
     * unless a non-empty number maps to a known card type.
     */
    private void checkoutCart(final String creditCard, final String expirationDate) {
        if (mPg == null || (!mPg.isShowing())) {
            mPg = ProgressDialog.show(mContext, getString(R.string.please_wait));
        }

        String creditCardType = null;
        if (creditCard != null && creditCard.length() > 0 && AppUtil.CreditCardType.getCardType(creditCard) != null) {
            creditCardType = AppUtil.CreditCardType.getCardType(creditCard).toString();
        }
        // The four-argument failure retries by enqueueing the given call with its callback. The
        // two-argument failure reruns checkoutCart with the same card values. Cancelling either
        // error dialog closes the sliding menu.
        cartController.checkout(mContext, creditCard, expirationDate, creditCardType, new CartInfo.ExtendedCartResponseHandler(){

            @Override
            public void onSuccess(Bundle orderResultBundle) {
            }

            @Override
            public void onFailure(Throwable error, String content, final Call<ResponseBody> checkoutCall, final RestCallback<ResponseBody> checkoutCallback) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                DialogUtil.showErrorDialog(mContext, content,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mPg == null || (!mPg.isShowing())) {
                            mPg = ProgressDialog.show(mContext, getString(R.string.please_wait));
                        }
                        // The progress dialog is shown again before the retry, since it was
                        // dismissed when the failure arrived.
                        checkoutCall.enqueue(checkoutCallback);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mCartFragmentCallbacks.closeSlidingMenu();
                    }

                });
            }

            @Override
            public void onSuccess() {
                // On success: dismiss progress, report to the observer, clear the stored promo,
                // update and save the user's card and contact details, open the confirmation
                // screen, broadcast completion, then close the drawer.
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                notifyCheckoutObserver();

                // Clearing the stored promo keeps updatePromos from prefilling a used code on the
                // next cart.
                SharedPreferencesUtil.putSharedPreferencesString(mContext, "promo_code", "");
                Intent intent = new Intent(mContext, ConfirmationActivity.class);

                if (creditCard != null && creditCard.length() > 0) {
                    if (AppUtil.CreditCardType.getCardType(creditCard) != null) {
                        mUser.setCard_type(AppUtil.CreditCardType.getCardType(creditCard).toString());
                    }
                    // Only the last four digits are kept with a fixed prefix. Example:
                    // 1234567812345678 becomes XXXX5678.
                    mUser.setCreditCard("XXXX" + creditCard.substring(creditCard.length()-4));
                }
                if (expirationDate!=null && expirationDate.length() > 0) {
                    mUser.setExpiration_date(expirationDate);
                }

                // Email and mobile values cached in the session, such as the number from the phone
                // dialog, are copied to the user when non-empty.
                String cachedMail = ObmevexSession.getInstance(mContext).getUserInfoStoringType(mContext, ObmevexSession.UserInfoStoringTypes.UserEmailStoringType);
                String cachedMobileNumber = ObmevexSession.getInstance(mContext).getUserInfoStoringType(mContext, ObmevexSession.UserInfoStoringTypes.UserMobileStoringType);

                if (cachedMail != null && cachedMail.length() > 0) {
                    mUser.setSecondaryEmail(cachedMail);
                }

                if (cachedMobileNumber != null && cachedMobileNumber.length() > 0) {
                    mUser.setMobile(cachedMobileNumber);
                }

                // Saves the updated user before the confirmation screen opens, and the same object
                // is also sent in the USER extra.
                mUser.save(getActivity());

                intent.putExtra("stadium", mStadium);
                intent.putExtra("counter", mCounter);
                intent.putExtra("seat_info", mSeatInfo);
                intent.putExtra("cart_info", mCartInfo);
                intent.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY", cartController.getOrderSummary());
                intent.putExtra("USER", mUser);
                startActivity(intent);
                // The confirmation screen is started before the broadcast, whose receiver in this
                // fragment then empties the cart.
                sendCheckoutCompleteBroadcast();
                mCartFragmentCallbacks.closeCartDrawer();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                DialogUtil.showErrorDialog(mContext, content,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkoutCart(creditCard, expirationDate);
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            mCartFragmentCallbacks.closeSlidingMenu();
                        }
                    }
                );
            }
        });

    }

    /**
     * Runs only when the session has an observer. It reports the controller total as a double, the
     * user id wrapped with Long.valueOf, the counter id and a UTC timestamp.
     */
    private void notifyCheckoutObserver() {

        CheckoutObserver obs = ObmevexSession.getInstance(mContext).getCheckoutObserver();

        if (obs != null) {
            CheckoutEventDescriptor ced = new CheckoutEventDescriptor();
            ced.setTotalAmount(cartController.getTotal().doubleValue());
            ced.setUserId(Long.valueOf(mUser.getId()));
            ced.setVendorId(mCounter.getId());

            Date d = new Date();
            // The Z is a quoted literal, not a zone pattern. The format is set to UTC, so the
            // time matches the literal.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat utcFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = utcFormat.format(d);

            ced.setTimestamp(date);

            obs.obmevexCheckoutDidOccur(ced);
        }

    }

    private void checkoutCart() {
        // Checks out with no card number or expiration date.
        checkoutCart(null, null);
    }

    private void sendCheckoutCompleteBroadcast() {
        // A guest user is cleared with mUser.clear before the broadcast; other user types are
        // kept.
        if (mUser != null && User.GUEST == mUser.getUserType()) {
            mUser.clear(mContext);
        }
        Intent intent = new Intent("com.valberen.android.checkout_complete");
        intent.putExtra("cart_info", mCartInfo);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Rebinds the list to a new adapter over the current item list, then refreshes totals and
     * passes the cart to the host when present.
     */
    private void onCheckoutComplete() {
        mCartAdapter = new CartAdapter(getActivity(), mCartInfo.getCartItems());
        mCartList.setAdapter(mCartAdapter);
        mCartAdapter.notifyDataSetChanged();
        updateAmountViews();
        if (mCartFragmentCallbacks != null) {
            mCartFragmentCallbacks.updateCartInfo(mCartInfo);
        }
    }

    private void guestSignupAndCheckout() {
        // Re-reads the stored credentials. When both are present, a guest signup runs with them;
        // otherwise the user goes to GuestPaymentActivity.
        String storedEmail = User.storedLoginForSignup(mContext);
        String storedPassword = User.storedPasswordForSignup(mContext);
        if (!TextUtils.isEmpty(storedEmail) && !TextUtils.isEmpty(storedPassword)) {
            ObmevexSession.guestSignupWithParameters(mContext, storedEmail, storedPassword, new User.UserLoginResponseHandler() {
                @Override
                public void onSuccess(User user) {
                    if (mPg != null && mPg.isShowing()) {
                        mPg.dismiss();
                    }
                    // The new guest becomes mUser, and the user goes straight to card entry rather
                    // than the saved-card dialog.
                    mUser = user;
                    if (mCartFragmentCallbacks != null) {
                        mCartFragmentCallbacks.updateUser(user);
                    }
                    editPayment();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (mPg != null && mPg.isShowing()) {
                        mPg.dismiss();
                    }
                    // The failure text from the server is inserted into the localized
                    // guest-login-failure format.
                    String msg = String.format(mContext.getResources().getString(R.string.obmevex_quest_login_failed_at_checkout_message_format), content);
                    DialogUtil.showErrorDialog(
                        mContext, msg,
                        new DialogInterface.OnClickListener() {
                            // OK only closes the dialog and does not retry.
                            @Override
                            public void onClick(
                                DialogInterface dialogInterface, int i) {

                            }
                        }, null
                    );
                }
            });
        } else {
            Intent intent = new Intent(mContext, GuestPaymentActivity.class);
            intent.putExtra("stadium", mStadium);
            intent.putExtra("counter", mCounter);
            intent.putExtra("seat_info", mSeatInfo);
            intent.putExtra("cart_info", mCartInfo);
            startActivityForResult(intent, GUEST_PAYMENT_RESPONSE);
        }
    }

    /**
     * Host entry point for adding from the menus. An applied promo is cleared first and the promo
     * views reset, then the item is added and the rows and totals refresh.
     */
    public void onAddItemToCart(ItemCart itemCart) {
        if (mCartInfo.hasAppliedPromoCode()) {
            cartController.clearPromoCodeInfo();
            updatePromos();
        }
        cartController.addCartItem(itemCart);
        mCartAdapter.notifyDataSetChanged();
        updateEditCartButtonsView();
        updateAmountViews();
    }
    /**
     * Same promo reset as adding, followed by removal of the item.
     */
    public void onRemoveItemFromCart(ItemCart itemCart) {
        if (mCartInfo.hasAppliedPromoCode()) {
            cartController.clearPromoCodeInfo();
            updatePromos();
        }
        cartController.removeCartItem(itemCart);
        mCartAdapter.notifyDataSetChanged();
        updateEditCartButtonsView();
        updateAmountViews();
    }

    /**
     * Same promo reset, using the controller's mixer-item add.
     */
    public void onAddMixerItemtoCart(ItemCart itemCart) {
        if (mCartInfo.hasAppliedPromoCode()) {
            cartController.clearPromoCodeInfo();
            updatePromos();
        }
        cartController.addMixerCartItem(itemCart);
        mCartAdapter.notifyDataSetChanged();
        updateEditCartButtonsView();
        updateAmountViews();
    }

    /**
     * Joins the item name with its mixers. Example: item "Rum" with mixers "Cola" and "Lime" gives
     * "Rum and Cola, Lime". A null or empty mixer list gives the name alone.
     */
    private static String buildCartItemMainTitle(ItemCart itemCart) {
        StringBuilder resultTitleBuilder = new StringBuilder();
        resultTitleBuilder.append(itemCart.item.getName());
        if (itemCart.selectedMixerItems != null && itemCart.selectedMixerItems.size() > 0) {
            resultTitleBuilder.append(" and ");
            final int mixersCount = itemCart.selectedMixerItems.size();
            for (int i = 0; i < mixersCount; ++i) {
                Item mixerItem = itemCart.selectedMixerItems.get(i);
                resultTitleBuilder.append(mixerItem.getName());
                if (i < mixersCount - 1) {
                    resultTitleBuilder.append(", ");
                }
            }
        }
        return resultTitleBuilder.toString();
    }

    /**
     * Returns null when there are no additional items, and the adapter hides the line for null.
     * Example: "Cheese" and "Bacon" give "with Cheese, Bacon".
     */
    private static String buildCartItemSubtitle(ItemCart cartItem) {
        String additionalItemText = null;
        if (cartItem.selectedAdditionalItem != null && cartItem.selectedAdditionalItem.size() > 0) {
            StringBuilder builder = new StringBuilder("with ");
            for (int i = 0; i < cartItem.selectedAdditionalItem.size(); ++i) {
                AdditionalItem additionalItem = cartItem.selectedAdditionalItem.get(i);
                builder.append(additionalItem.getName());
                if (i < cartItem.selectedAdditionalItem.size() - 1) {
                    builder.append(", ");
                }
            }
            additionalItemText = builder.toString();
        }
        return additionalItemText;
    }

    /**
     * Recomputes every money view from the controller and sends the same formatted total to the
     * host's action bar when a callback exists.
     */
    private void updateAmountViews() {
        updateTaxValueTextView();
        updateFeeValueTextView();
        String totalText = retrieveTotalValueText();
        ((TextView)mRoot.findViewById(R.id.total)).setText(totalText);
        updateTipValuesTextViews();
        if (mCartFragmentCallbacks != null) {
            mCartFragmentCallbacks.updateActionBarTotal(totalText);
        }

    }

    /**
     * Fills the amount under each tip button from the controller's values for the ten, fifteen and
     * twenty tips.
     */
    private void updateTipValuesTextViews() {
        ((TextView)mRoot.findViewById(R.id.actual_tip_1)).setText(Money.FORMAT_PRICE.format(cartController.getTipForTen()));
        ((TextView)mRoot.findViewById(R.id.actual_tip_2)).setText(Money.FORMAT_PRICE.format(cartController.getTipForFifteen()));
        ((TextView)mRoot.findViewById(R.id.actual_tip_3)).setText(Money.FORMAT_PRICE.format(cartController.getTipForTwenty()));
    }

    /**
     * Formats the controller total with the shared price format; used for both the summary and the
     * edit-panel totals.
     */
    private String retrieveTotalValueText() {
        BigDecimal total = cartController.getTotal();
        return Money.FORMAT_PRICE.format(total);
    }

    private void updateTaxValueTextView() {
        // Tax shows only with a counter whose collected_tax_rate is above zero.
        if (mCounter != null && mCounter.getCollected_tax_rate() > 0) {
            mRoot.findViewById(R.id.tax_layout).setVisibility(View.VISIBLE);
            ((TextView)mRoot.findViewById(R.id.tax)).setText(Money.FORMAT_PRICE.format(cartController.getTax()));
        } else {
            mRoot.findViewById(R.id.tax_layout).setVisibility(View.GONE);
        }
    }

    private void updateFeeValueTextView() {
        // The fee line needs a counter with fee flag 1 and convince_fee above zero.
        if (mCounter != null && mCounter.getFee() == 1 && mCounter.getConvince_fee() > 0) {
            mRoot.findViewById(R.id.fee_layout).setVisibility(View.VISIBLE);
            ((TextView)mRoot.findViewById(R.id.fee)).setText(Money.FORMAT_PRICE.format(cartController.getFees()));
        } else {
            mRoot.findViewById(R.id.fee_layout).setVisibility(View.GONE);
        }
    }

    /**
     * At most one fraction digit and a literal percent sign. Example: 2.5 gives "2.5%" and 3.0
     * gives "3%".
     */
    private static final DecimalFormat FORMAT_PERCENT = new DecimalFormat("#.#'%'");
    /**
     * With fee flag 1 the view shows. A non-empty custom fee text wins; otherwise fee_in_percent 1
     * chooses the percent string, and anything else chooses the dollar string with the unformatted
     * String.valueOf value. A zero fee leaves the view visible with its text unchanged. Without a
     * counter nothing changes.
     */
    private void updateFeeCovenienceView() {
        if (mCounter != null) {
            TextView feeConvenienceTextView = (TextView)mRoot.findViewById(R.id.convenience);
            if (mCounter.getFee() == 1) {
                feeConvenienceTextView.setVisibility(View.VISIBLE);
                if (mCounter.getConvince_fee() > 0) {
                    if ((mCounter.getFee_text() != null) && (mCounter.getFee_text().length() > 0)) {
                        feeConvenienceTextView.setText(mCounter.getFee_text());
                    } else {
                        if (mCounter.getFee_in_percent() == 1) {
                            String s = mContext.getString(R.string.convenience_percent, FORMAT_PERCENT.format(mCounter.getConvince_fee()));
                            feeConvenienceTextView.setText(s);
                        } else {
                            String s = mContext.getString(R.string.convenience_dollar, String.valueOf(mCounter.getConvince_fee()));
                            feeConvenienceTextView.setText(s);
                        }
                    }
                }
            } else {
                feeConvenienceTextView.setVisibility(View.GONE);
            }
        }
    }

    private void applyOrResetPromoCode() {
        // An applied code is cleared and the views refresh without a network call. Otherwise the
        // code in the field is sent to the controller.
        if (hasAppliedPromoCode()) {
            cartController.clearPromoCodeInfo();

            sendCartUpdateBroadcast();
            updatePromos();
            updateEditCartButtonsView();
            updateCart();
        } else {
            // An empty field gets a toast instead of a request.
            if (((EditText)mRoot.findViewById(R.id.promo_edit_text)).getText().length() == 0) {
                Toast.makeText(mContext, R.string.promo_code_applying_empty_warning, Toast.LENGTH_LONG).show();
            } else {
                // The inline spinner replaces the progress dialog for promo requests and is hidden
                // in both callbacks.
                mRoot.findViewById(R.id.loading).setVisibility(View.VISIBLE);

                cartController.applyPromoCode(
                    ((EditText)mRoot.findViewById(R.id.promo_edit_text)).getText().toString(),
                    new CartInfo.CartResponseHandler() {
                    @Override
                    public void onSuccess() {
                        mRoot.findViewById(R.id.loading).setVisibility(View.GONE);
                        // After success the cart is broadcast, the promo views switch to the clear
                        // state, and the host and totals are updated.
                        sendCartUpdateBroadcast();
                        updatePromos();
                        updateEditCartButtonsView();
                        updateCart();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Failure refreshes the same views as success, so the screen matches
                        // whatever promo state the cart now holds. OK on the error dialog retries
                        // with the code that failed.
                        final String failedCode = ((EditText) mRoot.findViewById(R.id.promo_edit_text)).getText().toString();
                        mRoot.findViewById(R.id.loading).setVisibility(View.GONE);
                        sendCartUpdateBroadcast();
                        updatePromos();
                        updateEditCartButtonsView();
                        updateCart();
                        DialogUtil.showErrorDialog(
                                mContext, content,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                        ((EditText) mRoot.findViewById(R.id.promo_edit_text)).setText(failedCode);
                                        // The field is restored first because updatePromos above
                                        // overwrote it with the cart's code or a stored one.
                                        applyOrResetPromoCode();
                                    }
                                }, null
                        );
                    }
                });

            }
        }

    }

    /**
     * False when there is no cart, so callers can use it before the cart exists.
     */
    private boolean hasAppliedPromoCode() {
        return mCartInfo != null && mCartInfo.hasAppliedPromoCode();
    }

    /**
     * Starts by showing the cart's code. Applied: the field locks, the button reads clear, and the
     * discount shows. Not applied: a logged-in user gets the stored promo_code preference or else
     * the session promo id; a logged-out user gets the session promo id. The button then reads
     * apply and the discount hides.
     */
    private void updatePromos() {
        EditText promoTextView = (EditText)mRoot.findViewById(R.id.promo_edit_text);
        // Setting the text triggers the TextWatcher, which shows or hides the apply button to
        // match.
        promoTextView.setText(mCartInfo.getPromoCode());
        if (hasAppliedPromoCode()) {
            promoTextView.setEnabled(false);
            ((Button)mRoot.findViewById(R.id.apply_promo_btn)).setText(R.string.promo_code_clear_button_text);

            mRoot.findViewById(R.id.discount).setVisibility(View.VISIBLE);
            updateDiscountValue();
        } else {
            promoTextView.setEnabled(true);
            if (User.isUserLoggedIn(mContext)) {
                String promo = SharedPreferencesUtil.getSharedPreferencesString(mContext, "promo_code", "");
                if(promo != null && promo.length() > 0) {
                    promoTextView.setText(promo);
                } else if (ObmevexSession.getInstance(mContext).getPromoId() != null && ObmevexSession.getInstance(mContext).getPromoId().length() > 0) {
                    promoTextView.setText(ObmevexSession.getInstance(mContext).getPromoId());
                }
            } else if (ObmevexSession.getInstance(mContext).getPromoId() != null && ObmevexSession.getInstance(mContext).getPromoId().length() > 0) {
                promoTextView.setText(ObmevexSession.getInstance(mContext).getPromoId());
            }
            ((Button)mRoot.findViewById(R.id.apply_promo_btn)).setText(R.string.promo_code_apply_button_text);
            mRoot.findViewById(R.id.discount).setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateDiscountValue() {
        // A null discount leaves the text as just "-".
        String distcountValueText = "";
        BigDecimal difference = cartController.getDiscount();
        if (difference != null) {
            distcountValueText = Money.FORMAT_PRICE.format(difference);
        }
        ((TextView)mRoot.findViewById(R.id.discount)).setText("-" + distcountValueText);
    }

    /**
     * Hands the cart to the host when present, then recomputes all amount views.
     */
    private void updateCart() {
        if (mCartFragmentCallbacks != null) {
            mCartFragmentCallbacks.updateCartInfo(mCartInfo);
        }
        updateAmountViews();
    }

    /**
     * Reloads mUser without refreshing any views; callers refresh what they need.
     */
    public void updateUser() {
        mUser = new User(mContext);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Campus request codes are handled before the null-data check. The other codes run only
        // with non-null data, except LOGIN, which enters even with null data.
        if (requestCode == REQUEST_CHOOSE_DELIVERY_OPTIONS) {
            processOrderTypeSelection(resultCode, data);
        } else if (requestCode == REQUEST_SELECT_PAYMENT_METHODS) {
            processPaymentMethodsSelection(resultCode, data);
        } else if (data != null || requestCode == MenuBaseActivity.LOGIN) {
            if (requestCode == ADD_PAYMENT_RESPONSE && resultCode == Activity.RESULT_OK) {
                String creditCard = data.getStringExtra("creditCard");
                String expirationDate = data.getStringExtra("expiration_date");
                updateLoginCheckoutButtons();
                updateThanksUsingAmexLabel();
                updateAmountViews();
                // Views refresh before checkoutCart, so the amounts reflect any login that
                // happened on the payment screen.
                checkoutCart(creditCard, expirationDate);
            } else if (requestCode == RESULT_SEAT_CHECKOUT && resultCode == Activity.RESULT_OK) {
                final SeatInfo seatInfo = data.getParcelableExtra("seat_info");
                final Counter counter = data.getParcelableExtra("counter");
                // A different counter id asks before switching. Accepting adopts the new counter
                // and seat, saves the seat, and notifies listeners, the controller and the host,
                // then reloads items; it does not resume checkout. Declining only closes the
                // dialog and keeps the old counter and seat.
                if(counter != null && (counter.getId() != mCounter.getId())) {
                    DialogUtil.showChangeCounterDialog(getActivity(),
                    new DialogInterface.OnClickListener(){

                        public void onClick(DialogInterface dialog, int which) {
                            mCounter = counter;
                            mSeatInfo = seatInfo;

                            AppUtil.saveSeatInfo(getActivity(), seatInfo);
                            sendUpdateSeatInfoBroadcast();
                            cartController.setCounter(mCounter);
                            cartController.setSeatInfo(mSeatInfo);

                            updateSeatText();

                            mCartFragmentCallbacks.updateCounter(mCounter);
                            mCartFragmentCallbacks.updateSeatInfo(seatInfo);

                            if(mRefreshHandler != null)
                                mRefreshHandler.refreshItems();
                        }
                    },
                    new DialogInterface.OnClickListener(){

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Same counter: the new seat is saved and broadcast, and checkout resumes
                    // through processSeatSelection.
                    mSeatInfo = seatInfo;

                    AppUtil.saveSeatInfo(getActivity(), seatInfo);
                    sendUpdateSeatInfoBroadcast();
                    cartController.setSeatInfo(mSeatInfo);

                    processSeatSelection();
                }
            } else if (requestCode == GUEST_PAYMENT_RESPONSE && resultCode == Activity.RESULT_OK) {
                // The confirmation uses the cart and summary returned by the guest screen, not
                // mCartInfo.
                mUser = data.getParcelableExtra("USER");
                String cardType = data.getStringExtra("card_type");
                CartInfo cartInfo = data.getParcelableExtra("cart_info");
                OrderCheckoutSummary orderCheckoutSummary = data.getParcelableExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY");
                Intent intent = new Intent(mContext, ConfirmationActivity.class);
                intent.putExtra("stadium", mStadium);
                intent.putExtra("counter", mCounter);
                intent.putExtra("seat_info", mSeatInfo);
                intent.putExtra("cart_info", cartInfo);
                intent.putExtra("card_type", cardType);
                intent.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY", orderCheckoutSummary);
                intent.putExtra("USER", mUser);
                startActivity(intent);
                sendCheckoutCompleteBroadcast();
                // Unlike checkoutCart, this path closes the sliding menu rather than the cart
                // drawer.
                mCartFragmentCallbacks.closeSlidingMenu();
            } else if (requestCode == MenuBaseActivity.LOGIN && resultCode == Activity.RESULT_OK) {
                // After login the buttons and amounts refresh, and checkout restarts from the seat
                // check when the cart has items.
                updateLoginCheckoutButtons();
                updateThanksUsingAmexLabel();
                updateAmountViews();
                if (mCartInfo != null && !mCartInfo.isCartEmpty()) {
                    checkSeatBeforeCheckout();
                }
            }
        }
        // Called after every branch, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefreshItems(Venue venue, ArrayList<Item> allItems) {
        // A new venue replaces mStadium and empties the cart. The list is then rebound to a fresh
        // adapter and the host is told before totals refresh.
        mStadium = venue;
        cartController.clearCart();
        mCartAdapter = new CartAdapter(getActivity(), mCartInfo.getCartItems());
        mCartList.setAdapter(mCartAdapter);
        mCartFragmentCallbacks.updateCartInfo(mCartInfo);
        updateAmountViews();
    }

    private void processSeatSelection() {
        // A confirmed seat continues the standard checkout with the phone dialog and user-type
        // branch.
        doCheckout();
    }

    /**
     * Delegate the work to a specific Activity for selecting type of an order from an end user.
     */
    private void showSelectDeliveryOptionsActivity() {
        // The reply returns under REQUEST_CHOOSE_DELIVERY_OPTIONS to processOrderTypeSelection.
        Intent showDeliveryOptionActivity = new Intent(getActivity(), CampusDeliveryOptionActivity.class);
        showDeliveryOptionActivity.putExtra("cart_info", mCartInfo);
        showDeliveryOptionActivity.putExtra("counter", mCounter);
        showDeliveryOptionActivity.putExtra("stadium", mStadium);
        startActivityForResult(showDeliveryOptionActivity, REQUEST_CHOOSE_DELIVERY_OPTIONS);
    }

    private void showSelectPaymentMethods() {
        // Requests single-method mode from the cards screen. The reply goes to
        // processPaymentMethodsSelection.
        Intent selectPaymentMethod = new Intent(getActivity(), SelectMultipleCardsActivity.class);
        selectPaymentMethod.putExtra("stadium", mStadium);
        selectPaymentMethod.putExtra("cart_info", mCartInfo);
        selectPaymentMethod.putExtra("com.valtetro.android.SelectMultipleCardsActivity.EXTRA_REQUEST_SINGLE_METHOD", true);

        startActivityForResult(selectPaymentMethod, REQUEST_SELECT_PAYMENT_METHODS);
    }

    private void processOrderTypeSelection(int nResultCode, Intent data) {
        // Only RESULT_OK stores the returned order type and address bundle and moves on to payment
        // methods. Any other result ends the flow without a message.
        if(Activity.RESULT_OK == nResultCode) {
            cartController.setCampusSelectedOrderType(data.getStringExtra("CampusDeliveryOptionActivity.EXTRA_DELIVERY_TYPE"));
            cartController.setCampusSelectedDeliveryAddressData(data.getBundleExtra("CampusDeliveryOptionActivity.EXTRA_DELIVERY_ADDRESS"));

            showSelectPaymentMethods();
        }
    }

    private void processPaymentMethodsSelection(int nResultCode, Intent data) {
        // RESULT_OK passes the returned list straight to doMiniCheckout; any other result is only
        // logged.
        if(Activity.RESULT_OK == nResultCode) {
            ArrayList<PaymentMethod> selectedPaymentMethods = data.getParcelableArrayListExtra("com.valtetro.android.SelectMultipleCardsActivity.EXTRA_SELECTED_PAYMENT_METHODS");

            doMiniCheckout(selectedPaymentMethods);
        } else {
            Log.i(TAG, "processPaymentMethodsSelection: selection canceled");
        }
    }

    /**
     * Campus checkout with the chosen payment methods. The Bundle onSuccess opens
     * OrderConfirmationActivity with the result extras and the venue. The no-argument onSuccess
     * dismisses progress, notifies the observer, broadcasts completion and closes the drawer. The
     * failures mirror checkoutCart: the four-argument one re-enqueues the given call, and the
     * two-argument one reruns doMiniCheckout.
     */
    private void doMiniCheckout(final ArrayList<PaymentMethod> selectedPaymentMethods) {
        Log.d(TAG, "doMiniCheckout: selected: " + selectedPaymentMethods);
        if (mPg == null || (!mPg.isShowing())) {
            mPg = ProgressDialog.show(mContext, getString(R.string.please_wait));
        }

        final CartInfo.CartResponseHandler responseHandler = new CartInfo.ExtendedCartResponseHandler() {
            @Override
            public void onSuccess(Bundle orderResultBundle) {
                Intent orderConfirmation = new Intent(mContext, OrderConfirmationActivity.class);
                orderConfirmation.putExtras(orderResultBundle);
                orderConfirmation.putExtra("stadium", mStadium);
                // Started from the activity context held in mContext.
                mContext.startActivity(orderConfirmation);
            }

            @Override
            public void onFailure(
                    Throwable error, String content,
                    final Call<ResponseBody> checkoutCall,
                    final RestCallback<ResponseBody> checkoutCallback
            ) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                DialogUtil.showErrorDialog(mContext, content,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mPg == null || (!mPg.isShowing())) {
                                mPg = ProgressDialog.show(mContext, getString(R.string.please_wait));
                            }
                            // The progress dialog is shown again before re-enqueueing, because the
                            // failure dismissed it.
                            checkoutCall.enqueue(checkoutCallback);
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            mCartFragmentCallbacks.closeSlidingMenu();
                        }

                    });
            }

            @Override
            public void onSuccess() {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                notifyCheckoutObserver();

                sendCheckoutCompleteBroadcast();
                mCartFragmentCallbacks.closeCartDrawer();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                DialogUtil.showErrorDialog(mContext, content,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Reruns the whole mini checkout with the same payment method list.
                            doMiniCheckout(selectedPaymentMethods);
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            mCartFragmentCallbacks.closeSlidingMenu();
                        }
                    }
                );
            }
        };

        // The handler is fully built before the request is sent through the controller.
        cartController.miniCheckout(selectedPaymentMethods, responseHandler);
    }

    /**
     * Holds the list reference it is given rather than a copy, so rows show whatever that list
     * contains at the next notifyDataSetChanged.
     */
    private class CartAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Context context;
        private final ArrayList<ItemCart> cartItems;

        public CartAdapter(Context context, ArrayList<ItemCart> objects) {

            this.context = context;
            cartItems = objects;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // A null list counts as empty.
            return cartItems!=null ? cartItems.size() : 0;
        }

        public Object getItem(int index) {
            return cartItems!=null ? cartItems.get(index) : null;
        }

        public long getItemId(int index) {
            // Rows have no stable ids; the position is used as the id.
            return index;
        }

        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            if (row == null) {
                row = mInflater.inflate(R.layout.row_cart_item, parent, false);
                holder  = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.item_name.setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getItems().getRowItemTextColor());

            final ItemCart itemCart = cartItems.get(position);
            final Item item = itemCart.item;

            holder.item_name.setText(CartFragment.buildCartItemMainTitle(itemCart));

            String additionalText = CartFragment.buildCartItemSubtitle(itemCart);
            if (TextUtils.isEmpty(additionalText)) {
                holder.additional_item_info.setVisibility(View.GONE);
            } else {
                holder.additional_item_info.setVisibility(View.VISIBLE);
                holder.additional_item_info.setText(additionalText);
            }

            // Line cost is unit cost times committed count. Example: 4.50 × 3 shows 13.50.
            double cost = itemCart.getCartItemCost()*itemCart.getInCart();
            holder.item_cost.setText(Money.FORMAT_PRICE.format(cost));

            // item_count shows the committed count, and label_count shows the temporary count that
            // edit mode changes.
            holder.item_count.setText(""+itemCart.getInCart());
            holder.item_count.setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getCart().getCartItemCountColor());
            holder.label_count.setText(""+itemCart.getTempInCart());

            MImageLoader.displayIconForItem(context,holder.item_image, item);

            // The divider view and the add/remove buttons show only while editing.
            if(mIsEditingCart) {
                holder.view11.setVisibility(View.VISIBLE);
                holder.add_remove_btns.setVisibility(View.VISIBLE);
            } else {
                holder.view11.setVisibility(View.GONE);
                holder.add_remove_btns.setVisibility(View.GONE);
            }

            final TextView edit_count = holder.label_count;

            // Drinks, meaning MIXER_BUILT items or items with is_alcohol 1, are first checked
            // against the counter's drink limit. When the limit is reached a dialog explains it
            // and the count stays. Otherwise the item is added and only the row label and the edit
            // total refresh, not the whole list.
            holder.list_btn_add.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                public void onClick(View view) {
                    boolean modifyItemCount;
                    boolean isDrink;

                    isDrink = "MIXER_BUILT".equals(item.getType()) || item.getIs_alcohol() == 1;
                    if (isDrink && AppUtil.isDrinkLimitReached(context, mCounter, cartItems, true)) {
                        modifyItemCount = false;
                        DialogUtil.showDrinkLimitDialog(context, mCounter, cartItems, true);
                    } else {
                        modifyItemCount = true;
                    }

                    if (modifyItemCount) {
                        cartController.addCartItem(itemCart);
                        edit_count.setText("" + itemCart.getTempInCart());
                        String total = retrieveTotalValueText();
                        ((TextView)mRoot.findViewById(R.id.total_on_edit)).setText(total);
                    }
                }
            });

            // Removal has no limit check. It updates the row's temporary count and the edit-panel
            // total.
            holder.list_btn_remove.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                public void onClick(View view) {
                    cartController.removeCartItem(itemCart);
                    edit_count.setText("" + itemCart.getTempInCart());
                    String total = retrieveTotalValueText();
                    ((TextView)mRoot.findViewById(R.id.total_on_edit)).setText(total);
                }
            });


            return row;
        }

        /**
         * Caches the row's child views so getView does not look them up on every bind.
         */
        private class ViewHolder {
            public final TextView item_name;
            public final TextView item_cost;
            public final TextView item_count;
            public final TextView additional_item_info;
            public final ImageView item_image;
            public final View view11;
            public final LinearLayout add_remove_btns;
            public final ImageButton list_btn_add;
            public final ImageButton list_btn_remove;
            public final TextView label_count;

            public ViewHolder(View root) {
                item_name = (TextView) root.findViewById(R.id.item_name);
                item_cost = (TextView) root.findViewById(R.id.item_cost);
                item_count = (TextView) root.findViewById(R.id.item_count);
                additional_item_info = (TextView)root.findViewById(R.id.additional_items);
                item_image = (ImageView) root.findViewById(R.id.item_image);
                view11 = root.findViewById(R.id.view11);
                add_remove_btns = (LinearLayout) root.findViewById(R.id.add_remove_btns);
                list_btn_add = (ImageButton)root.findViewById(R.id.list_btn_add);
                list_btn_remove = (ImageButton)root.findViewById(R.id.list_btn_remove);
                label_count = (TextView)root.findViewById(R.id.label_count);
            }
        }
    }
    /**
     * Hooks the host activity provides. updateCartInfoOnly follows tip changes, updateCartInfo
     * follows item, promo, edit and checkout changes, and updateActionBarTotal receives each
     * recomputed total.
     */
    public interface CartFragmentCallbacks {
        /**
         * Called after a successful card or campus checkout.
         */
        void closeCartDrawer();
        /**
         * Called when the user accepts switching to another counter after a seat choice.
         */
        void updateCounter(Counter counter);
        void updateSeatInfo(SeatInfo seatInfo);
        void updateCartInfoOnly(CartInfo cartInfo);
        void updateCartInfo(CartInfo cartInfo);
        /**
         * Receives the same formatted text shown in the total view.
         */
        void updateActionBarTotal(String totalText);
        /**
         * Called after a sign-in or guest signup during checkout replaces mUser.
         */
        void updateUser(User user);
        /**
         * Called when an error dialog is cancelled and after a guest payment succeeds.
         */
        void closeSlidingMenu();
    }

}
