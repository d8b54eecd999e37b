/*
 * Lets a checked-out user pick one saved payment card, or split the cart total across several, and
 * returns the choice as a list of PaymentMethod extras. onCreate reads the preselection and the
 * cart, works out the total in cents, then either loads the user's cards or sends them to login
 * first. Rows live in CardsAdapter.data as ListDataHolder objects, and the tab listener, the row
 * click listener and the amount watchers all change those objects and then call updateRemaining to
 * update the accept button. On accept, prepareDataAndReturn may stop to ask for secure-storage
 * access; onActivityResult then calls it again once access is granted.
 */
package com.valtetro.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.configuration.styles.SegmentedControlStyle;
import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CampusCardsStorage;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.PaymentMethod;
import com.valtetro.android.data.User;
import com.valtetro.android.security.SecureStorageManager;
import com.valtetro.android.util.Money;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Single mode needs exactly one checked card. Multi mode needs the per-card amounts of the checked
 * cards to reach mTotal before the accept button is enabled.
 */
public class SelectMultipleCardsActivity extends BaseActivity {

    /**
     * Used both ways: the caller's preselection arrives under this key, and the final selection
     * goes back under it with RESULT_OK.
     */
    public static final String EXTRA_SELECTED_PAYMENT_METHODS = "com.valtetro.android.SelectMultipleCardsActivity.EXTRA_SELECTED_PAYMENT_METHODS";
    /**
     * When true, the tab bar is hidden and the screen stays in single-card mode whatever the
     * preselection holds.
     */
    public static final String EXTRA_REQUEST_SINGLE_METHOD = "com.valtetro.android.SelectMultipleCardsActivity.EXTRA_REQUEST_SINGLE_METHOD";
    /**
     * The three request codes are told apart in onActivityResult, but only while no secure-storage
     * request is pending.
     */
    private static final int LOGIN_REQUEST_CODE = 0xbbcc;
    private static final int ACTION_ADD_CREDIT_CARD = 0xabba;
    private static final int ACTION_ADD_CAMPUS_CARD = 0xabbb;

    /**
     * Cart total in cents, so it can be compared directly with the summed ListDataHolder.amount
     * values, which are also in cents.
     */
    private long mTotal;

    private TextView mRemainingLabel;
    private CardsAdapter mCardsAdapter;
    private View mAcceptButton;

    private Drawable campusCardDrawable;
    private Drawable creditCardDrawable;
    private User mUser;

    /**
     * Preselected methods from the caller, never null after onCreate. They are only matched
     * against rows when the list is built, so later changes to the rows do not write back into
     * this list.
     */
    private ArrayList<PaymentMethod> selectedMethods;
    private CartInfo cartInfo;
    private TabLayout tabBar;

    /**
     * Set when prepareDataAndReturn has handed control to the security manager. While it is set,
     * onActivityResult sends every result to that manager instead of the add-card and login
     * branches.
     */
    private boolean mWaitingForAccess;
    /**
     * Created in onCreate before any row can be accepted. It is used both to ask for access and to
     * decrypt stored campus card data.
     */
    private SecureStorageManager mSecurityManager;

    /**
     * Tab 0 is single-card mode and tab 1 is multi-card mode. Switching tabs changes the mode and
     * rewrites the row flags to fit it.
     */
    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Any position above 0 means the second tab, so multiselectMode tracks which tab is
            // selected.
            multiselectMode = tab.getPosition() > 0;
            if (!multiselectMode) {
                // Leaving multi mode clears every check and collapses every amount field, so the
                // single mode never starts with several rows checked.
                for (int i = 0; i < mCardsAdapter.data.size(); i++) {
                    final ListDataHolder dataHolder = mCardsAdapter.data.get(i);
                    dataHolder.expanded = false;
                    dataHolder.checked = false;
                    mCardsAdapter.notifyItemChanged(i, dataHolder);
                }
            } else {
                // Entering multi mode keeps the existing check (at most one from single mode) and
                // opens its amount field, which starts at its last stored amount.
                for (int i = 0; i < mCardsAdapter.data.size(); i++) {
                    final ListDataHolder dataHolder = mCardsAdapter.data.get(i);
                    if (dataHolder.checked) {
                        dataHolder.expanded = true;
                        mCardsAdapter.notifyItemChanged(i, dataHolder);
                    }
                }
            }
            // Refreshes the accept button and the remaining label for the new mode, since the same
            // checks mean different things in each mode.
            updateRemaining();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Receives clicks and amount edits from the row view holders, which pass the adapter position
     * they hold at the time of the event.
     */
    private final OnCardListItemChangeListener mOnCardListItemChangeListener = new OnCardListItemChangeListener() {
        @Override
        public void onItemClickedListener(View itemView, int position) {
            // Header rows match neither branch below, so clicking them does nothing.
            final ListDataHolder dataHolder = mCardsAdapter.data.get(position);
            if (dataHolder.type == ListDataHolder.DataType.CARD) {
                // In multi mode a click toggles the row, and the amount field opens or closes with
                // the check.
                if (multiselectMode) {
                    dataHolder.checked = !dataHolder.checked;
                    dataHolder.expanded = dataHolder.checked;
                    mCardsAdapter.notifyItemChanged(position, dataHolder);
                } else if (!dataHolder.checked) {
                    for (int i = 0; i < mCardsAdapter.data.size(); i++) {
                        mCardsAdapter.data.get(i).checked = false;
                        mCardsAdapter.notifyItemChanged(i, mCardsAdapter.data.get(i));
                    }
                    dataHolder.checked = true;
                    mCardsAdapter.notifyItemChanged(position, dataHolder);
                }
                updateRemaining();
            } else if (dataHolder.type == ListDataHolder.DataType.ADD_NEW_BUTTON) {
                // The first item list offers a credit card (index 0) or a campus card (any other
                // index).
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SelectMultipleCardsActivity.this);
                alertBuilder.setTitle(R.string.add_payment_method);
                alertBuilder.setItems(R.array.new_payment_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showCreditCardEditScreen();
                        } else {
                            showCampusCardEditScreen();
                        }
                    }
                });
                // When the user already has a credit card, this second setItems replaces the list
                // above, so every choice in the dialog opens the campus card screen.
                if (!TextUtils.isEmpty(mUser.getCreditCard())) {
                    alertBuilder.setItems(R.array.new_payment_options_no_credit_card, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showCampusCardEditScreen();
                        }
                    });
                }
                alertBuilder.show();
            }
        }

        @Override
        public void onItemAmountChanged(View itemView, int position) {
            updateRemaining();
        }
    };
    /**
     * False means one card is chosen and no amounts are shown. True means several cards are
     * checked, each with its own amount in cents.
     */
    private boolean multiselectMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_multiple_cards);

        // The preselection must be read before the tabs are set up, because its size decides which
        // tab starts selected.
        selectedMethods = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED_PAYMENT_METHODS);
        if (selectedMethods == null) {
            selectedMethods = new ArrayList<>();
        }

        // More than one preselected method starts the screen in multi mode. For example, two
        // methods select the second tab and one method selects the first.
        if (!getIntent().getBooleanExtra(EXTRA_REQUEST_SINGLE_METHOD, false)) { // default mode
            multiselectMode = selectedMethods.size() > 1;
            tabBar = (TabLayout) findViewById(R.id.tabBar);
            // Tabs are added with their selected flag before the listener is attached, so building
            // them does not fire onTabSelected against the still-empty adapter.
            tabBar.addTab(tabBar.newTab().setText(R.string.label_select_single_card), !multiselectMode);
            tabBar.addTab(tabBar.newTab().setText(R.string.label_select_multiple_cards), multiselectMode);
            tabBar.setOnTabSelectedListener(onTabSelectedListener);
        } else {
            multiselectMode = false;
            findViewById(R.id.tabBar).setVisibility(View.GONE);
        }

        initActionBar();

        RecyclerView mCardsRecyclerView = (RecyclerView) findViewById(R.id.cardsListView);
        mCardsAdapter = new CardsAdapter(getLayoutInflater(), mOnCardListItemChangeListener);
        mCardsRecyclerView.setAdapter(mCardsAdapter);
        mCardsRecyclerView.addItemDecoration(new CardsListItemDecoration(this));

        campusCardDrawable = ContextCompat.getDrawable(this, R.drawable.school_placeholder);
        creditCardDrawable = ContextCompat.getDrawable(this, R.drawable.credit_card);

        // The cart must be read here before any login redirect, because requestLoginScreen and the
        // campus card screen both take the venue id from it.
        cartInfo = getIntent().getParcelableExtra("cart_info");
        CartCheckoutController cartController = new CartCheckoutController(this, cartInfo);
        BigDecimal total = cartController.getTotal();
        // The rounded total is scaled to cents and truncated to a long. For example, a rounded
        // total of 12.34 gives mTotal 1234.
        mTotal = Money.rounded(total).multiply(new BigDecimal(100)).longValue();

        mRemainingLabel = (TextView) findViewById(R.id.amount_remaining);
        mAcceptButton = findViewById(R.id.confirm_button);
        // The adapter has no rows yet, so this first call leaves the accept button disabled until
        // cards are loaded.
        updateRemaining();

        mSecurityManager = new SecureStorageManager(this);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareDataAndReturn();
            }
        });

        // Cards can only be loaded for a known user id. Otherwise the list stays empty until login
        // returns RESULT_OK to onActivityResult.
        if (User.isUserLoggedIn(this)) {
            mUser = new User(this);
            loadCardsData();
        } else {
            requestLoginScreen();
        }
    }

    private void requestLoginScreen() {
        final Intent requestLogin = new Intent(this, LoginActivity.class);
        requestLogin.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
        // The venue id is passed as a string built by concatenation with an empty literal.
        requestLogin.putExtra("venue_id", "" + cartInfo.getCounter().getVenue_id());
        startActivityForResult(requestLogin, LOGIN_REQUEST_CODE);
    }

    /**
     * Derives the accept button state, and in multi mode the remaining-amount label, from the
     * checked rows only. In single mode any checked row enables accept.
     */
    private void updateRemaining() {
        if (!multiselectMode) {
            mRemainingLabel.setVisibility(View.GONE);
            mAcceptButton.setEnabled(false);
            for (ListDataHolder dataHolder : mCardsAdapter.data) {
                if (dataHolder.checked) {
                    mAcceptButton.setEnabled(true);
                    break;
                }
            }
        } else {
            // Sums the cents of checked rows only; unchecked rows keep their amount but do not
            // count.
            long sum = 0;
            for (ListDataHolder dataHolder : mCardsAdapter.data) {
                if (dataHolder.checked) {
                    sum += dataHolder.amount;
                }
            }
            // Paying more than the total also enables accept. For example, with mTotal 1500 and
            // checked amounts 1000 and 300 the sum is 1300, so the label shows 2.0 formatted as a
            // price and accept stays disabled.
            if (sum >= mTotal) {
                mRemainingLabel.setVisibility(View.GONE);
                mAcceptButton.setEnabled(true);
            } else {
                mRemainingLabel.setVisibility(View.VISIBLE);
                // The shortfall is converted back from cents to units by multiplying by 0.01
                // before formatting.
                mRemainingLabel.setText(String.format(getString(R.string.label_remaining_amount), Money.FORMAT_PRICE.format((mTotal - sum) * 0.01)));
                mAcceptButton.setEnabled(false);
            }
        }
    }

    /**
     * Builds a fresh row list off screen and swaps it into the adapter in one step, re-checking
     * the rows that match the preselected methods.
     */
    private void loadCardsData() {
        final List<ListDataHolder> temp = new ArrayList<>();
        // A new pool is made for each load, and each matching campus card gets its own icon task
        // on it.
        final ExecutorService iconLoadingExecutor = Executors.newCachedThreadPool();

        // The TreeSet sorts the stored campus cards by the wrapper's own ordering and drops
        // duplicates before rows are made.
        final Set<CampusCardsStorage.CampusCardDataWrapper> campusCardIds = new TreeSet<>(
                CampusCardsStorage.getCampusCardIdsForUser(this, mUser.getId()));

        if (!campusCardIds.isEmpty()) {
            boolean noCampusCardsHeaderYet = true;
            for (final CampusCardsStorage.CampusCardDataWrapper campusCard : campusCardIds) {
                // Only campus cards whose university id equals the cart's venue id are listed. The
                // header is added once, before the first matching card.
                if (cartInfo.getCounter().getVenue_id() == campusCard.getUniversityId()) {
                    if (noCampusCardsHeaderYet) {
                        temp.add(ListDataHolder.createHeader(getString(R.string.label_campus_cards)));
                        noCampusCardsHeaderYet = false;
                    }
                    final ListDataHolder holder = ListDataHolder.createCard(campusCardDrawable, campusCard.getCardId());
                    // Taken before the holder is added, so it is the holder's index in temp, and
                    // later its index in the adapter, as long as nothing is inserted above it.
                    final int listSize = temp.size();
                    holder.methodType = PaymentMethod.PaymentMethodType.CAMPUS_CARD;
                    // The placeholder icon is shown at first. The background task writes the
                    // decoded icon into the holder, then notifies the row on the UI thread so it
                    // is redrawn; when a card has no icon data it keeps the placeholder.
                    iconLoadingExecutor.execute(new Runnable() {
                        public void run() {
                            byte[] iconData = CampusCardsStorage.readCampusCardIcon(SelectMultipleCardsActivity.this, campusCard).getIconData();
                            if (iconData != null) {
                                holder.mIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mCardsAdapter.notifyItemChanged(listSize);
                                    }
                                });
                            }
                        }
                    });
                    temp.add(holder);
                }
            }
        }

        // The user has at most one stored credit card, so this section adds one header and one
        // card row. The card number is the row label.
        if (!TextUtils.isEmpty(mUser.getCreditCard())) {
            temp.add(ListDataHolder.createHeader(getString(R.string.label_credit_debit_cards)));
            final ListDataHolder holder = ListDataHolder.createCard(creditCardDrawable, mUser.getCreditCard());
            String cardType = mUser.getCard_type();
            holder.methodType = PaymentMethod.PaymentMethodType.CREDIT_CARD;
            holder.mIcon = ContextCompat.getDrawable(this, AppUtil.CreditCardType.getIconForCardType(AppUtil.CreditCardType.forName(cardType)));
            holder.extraData.putString("expiration_date", mUser.getExpiration_date());
            holder.extraData.putString("card_type", cardType);
            temp.add(holder);
        }

        // A row is re-checked when both the method type and the payment item id match its label.
        // It is expanded only in multi mode, matching how the tab listener treats checked rows.
        for (PaymentMethod selectedMethod : selectedMethods) {
            for (ListDataHolder dataHolder : temp) {
                if (selectedMethod.getMethodType() == dataHolder.methodType
                        && selectedMethod.getPaymentItemId().equals(dataHolder.mLabel)) {
                    dataHolder.checked = true;
                    dataHolder.expanded = multiselectMode;
                    if (selectedMethod.getAmount() != null) {
                        // Preselected amounts are stored in cents, rounded to the nearest cent. For
                        // example, 12.5 becomes 1250 and 1.15 becomes 115.
                        dataHolder.amount = Math.round(selectedMethod.getAmount() * 100);
                    }
                }
            }
        }

        // The add button is appended last in every load, which the credit card insertion in
        // onActivityResult relies on.
        final Drawable addDrawable = ContextCompat.getDrawable(this, R.drawable.plus);
        temp.add(ListDataHolder.createAddButton(addDrawable, getString(R.string.label_add_new_payment_method)));

        // The list is replaced as a whole. Its order is campus header and cards, then the credit
        // header and card, then the add button, which is always last. The re-checked rows count
        // towards the remaining amount at once.
        mCardsAdapter.data = temp;
        mCardsAdapter.notifyDataSetChanged();
        updateRemaining();
    }

    private void initActionBar() {
        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTitle(R.string.title_select_multiple_cards);

        // tabBar stays null in single-method mode, so the segmented colours are only applied when
        // the tabs exist.
        if (tabBar != null) {
            SegmentedControlStyle segmentedControlStyle = ObmevexSession.getInstance(this).getColorConfigurator().getSegmentedControl();
            tabBar.setTabTextColors(segmentedControlStyle.getMenuSectionNormalColor(), segmentedControlStyle.getMenuSectionSelectedColor());
            tabBar.setSelectedTabIndicatorColor(segmentedControlStyle.getMenuSectionSelectedColor());
        }
    }

    private void prepareDataAndReturn() {
        // Reset on each pass, so a retry after access is granted does not stay in the waiting
        // state unless access is asked for again.
        mWaitingForAccess = false;
        final ArrayList<PaymentMethod> selectedPaymentMethods = new ArrayList<>();
        for (ListDataHolder dataHolder : mCardsAdapter.data) {
            if (dataHolder.checked) {
                // Every checked campus card row is decrypted here so its card number can be sent
                // back in the row's extra data.
                if (dataHolder.methodType == PaymentMethod.PaymentMethodType.CAMPUS_CARD) {
                    // A true result means access has to be confirmed first. The method returns at
                    // once and is run again in full from onActivityResult once access is granted,
                    // with nothing collected so far returned.
                    if (mSecurityManager.authenticateManager(
                            getString(R.string.dialog_authorize_access_secure_title),
                            getString(R.string.dialog_authorize_access_secure_message))) {
                        mWaitingForAccess = true;
                        return;
                    } else {
                        // The card is looked up by a freshly read user id and the row label, which
                        // holds the campus card id.
                        final CampusCardsStorage.CampusCardDataWrapper cardDataWrapper = CampusCardsStorage.readCampusCardDataForId(
                                this, new User(this).getId(), dataHolder.mLabel);
                        byte[] campusCardData = cardDataWrapper.getEncodedCardData();
                        if (campusCardData != null) {
                            DataInputStream campusCardDataInput = null;
                            try {
                                // Any decryption or key store failure, and any runtime error while
                                // reading, falls to the corruption dialog below instead of
                                // returning a partial selection.
                                campusCardData = mSecurityManager.decryptData(campusCardData);
                                campusCardDataInput = new DataInputStream(new ByteArrayInputStream(campusCardData));
                                try {
                                    // the card number is the fourth field
                                    campusCardDataInput.readUTF();
                                    // Each readUTF reads a length-prefixed string. A short or
                                    // malformed stream throws IOException, which is only logged,
                                    // so the row is still returned without a card number.
                                    campusCardDataInput.readUTF();
                                    campusCardDataInput.readUTF();
                                    dataHolder.extraData.putString("cardNumber", campusCardDataInput.readUTF());
                                } catch (IOException e) {
                                    Log.e("SelectMultipleCards", "loadCampusCardData: ", e);
                                }
                            } catch (CertificateException | UnrecoverableEntryException | NoSuchAlgorithmException
                                    | KeyStoreException | InvalidAlgorithmParameterException | NoSuchPaddingException
                                    | IOException | IllegalBlockSizeException | InvalidKeyException
                                    | BadPaddingException | RuntimeException ce) {
                                // Both the OK button and any dismissal delete the stored card and
                                // close the screen without setting a result.
                                new AlertDialog.Builder(this).setTitle(R.string.error)
                                        .setMessage(R.string.dialog_corrupted_campus_card_data_message)
                                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                CampusCardsStorage.removeCampusCard(SelectMultipleCardsActivity.this, cardDataWrapper);
                                                finish();
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {
                                                CampusCardsStorage.removeCampusCard(SelectMultipleCardsActivity.this, cardDataWrapper);
                                                finish();
                                            }
                                        })
                                        .show();
                                return;
                            } finally {
                                if (campusCardDataInput != null) {
                                    try {
                                        campusCardDataInput.close();
                                    } catch (IOException ex) {
                                        // Ignore
                                    }
                                }
                            }
                        } else {
                            // With no stored data the toast is shown, but the row is still added
                            // below without a card number.
                            Toast.makeText(this, R.string.campus_card_not_found_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Multi mode returns each amount converted from cents to units, for example 1250
                // becomes 12.5. Single mode returns the method without an amount.
                if (multiselectMode) {
                    selectedPaymentMethods.add(new PaymentMethod(dataHolder.methodType, dataHolder.mLabel, dataHolder.amount * 0.01, dataHolder.extraData));
                } else {
                    selectedPaymentMethods.add(new PaymentMethod(dataHolder.methodType, dataHolder.mLabel, dataHolder.extraData));
                }
            }
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_SELECTED_PAYMENT_METHODS, selectedPaymentMethods);
        setResult(RESULT_OK, result);
        finish();
    }

    private void showCreditCardEditScreen() {
        final Intent intent = new Intent(this, PaymentProfileActivity.class);
        // The stadium extra is passed through unchanged from this screen's own intent.
        intent.putExtra("stadium", (Parcelable) getIntent().getParcelableExtra("stadium"));
        intent.putExtra("cart_info", cartInfo);
        intent.putExtra("com.valberen.android.intent_get_card", false);
        intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);
        startActivityForResult(intent, ACTION_ADD_CREDIT_CARD);
        // Passing 0 for both animations turns off the window transition.
        overridePendingTransition(0, 0);
    }

    private void showCampusCardEditScreen() {
        final Intent intent = new Intent(this, EditCampusCardActivity.class);
        intent.putExtra("EditCampusCardActivity.EXTRA_CAMPUS_ID", cartInfo.getCounter().getVenue_id());
        startActivityForResult(intent, ACTION_ADD_CAMPUS_CARD);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // While access is pending, every result goes to the security manager. A refusal offers a
        // retry that asks again through prepareDataAndReturn.
        if (mWaitingForAccess) {
            if (mSecurityManager.onActivityResult(requestCode, resultCode, data)) {
                prepareDataAndReturn();
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.error)
                        .setMessage(R.string.dialog_wrong_password_message).setCancelable(true)
                        .setPositiveButton(R.string.retry,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        prepareDataAndReturn();
                                    }
                                }).show();
            }
        } else {
            // A failed or cancelled login cancels this screen too, since no cards can be shown
            // without a user.
            if (requestCode == LOGIN_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    mUser = new User(this);
                    loadCardsData();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            // Successful results are handled by request code. Anything other than the two add-card
            // codes, including a successful login, rebuilds the whole list.
            if (resultCode == RESULT_OK) {
                if (requestCode == ACTION_ADD_CAMPUS_CARD) {
                    // Scans from the end for the last campus card row so the new card goes
                    // straight after it. For example, with header, C1, C2, credit header, credit
                    // card and add button, the last campus card is at 2 and the new card goes to
                    // 3.
                    int index = mCardsAdapter.data.size() - 1;
                    boolean campusCardFound = false;
                    for (; index >= 0; index--) {
                        ListDataHolder holder = mCardsAdapter.data.get(index);
                        if (holder.type == ListDataHolder.DataType.CARD
                                && holder.methodType == PaymentMethod.PaymentMethodType.CAMPUS_CARD) {
                            campusCardFound = true;
                            // Moves the index one past the found card so the insert lands after
                            // it, not before it.
                            index++;
                            break;
                        }
                    }
                    // With no campus card row the loop ends at -1, so a campus header is put at
                    // the top and the new card goes at index 1 under it.
                    if (!campusCardFound) {
                        mCardsAdapter.data.add(0, ListDataHolder.createHeader(getString(R.string.label_campus_cards)));
                        mCardsAdapter.notifyItemInserted(0);
                        index = 1;
                    }

                    // The new card's id comes back from the edit screen and becomes the row label,
                    // as in loadCardsData.
                    final String newCampusCardId = data.getStringExtra("EditCampusCardActivity.EXTRA_CAMPUS_CARD");
                    final ListDataHolder newCardDataHolder = ListDataHolder.createCard(campusCardDrawable, newCampusCardId);
                    newCardDataHolder.methodType = PaymentMethod.PaymentMethodType.CAMPUS_CARD;
                    mCardsAdapter.data.add(index, newCardDataHolder);
                    mCardsAdapter.notifyItemInserted(index);
                    final int holderIndex = index;

                    // Loads the new card's icon off the UI thread and stores it at the index
                    // captured at insertion. If there is no icon data the placeholder stays.
                    new AsyncTask<String, Void, BitmapDrawable>() {
                        @Override
                        protected BitmapDrawable doInBackground(String... params) {
                            final String cardId = params[0];
                            final byte[] iconData = CampusCardsStorage.readCampusCardDataForId(
                                    SelectMultipleCardsActivity.this, mUser.getId(), cardId).getIconData();
                            return iconData != null
                                    ? new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(iconData, 0, iconData.length))
                                    : null;
                        }

                        @Override
                        protected void onPostExecute(BitmapDrawable bitmapDrawable) {
                            super.onPostExecute(bitmapDrawable);
                            if (bitmapDrawable != null) {
                                newCardDataHolder.mIcon = bitmapDrawable;
                                mCardsAdapter.notifyItemChanged(holderIndex);
                            }
                        }
                    }.execute(newCampusCardId);
                } else if (requestCode == ACTION_ADD_CREDIT_CARD) {
                    // getItemCount() - 1 is the add button's index, so inserting there puts the
                    // new card just before the button, which stays last.
                    final int newCardPosition = mCardsAdapter.getItemCount() - 1;
                    User user = data.getParcelableExtra("USER");
                    String creditCardNumber = user.getCreditCard();
                    String creditCardExpirationDate = user.getExpiration_date();
                    AppUtil.CreditCardType creditCardType = AppUtil.CreditCardType.forName(user.getCard_type());
                    int cardDrawable = AppUtil.CreditCardType.getIconForCardType(creditCardType);
                    final ListDataHolder newCardDataHolder =
                            ListDataHolder.createCard(ContextCompat.getDrawable(this, cardDrawable), creditCardNumber);
                    newCardDataHolder.methodType = PaymentMethod.PaymentMethodType.CREDIT_CARD;
                    newCardDataHolder.extraData.putString("expiration_date", creditCardExpirationDate);
                    // Only the expiration date is stored in the new row's extra data.
                    // loadCardsData also stores the card type.
                    mCardsAdapter.data.add(newCardPosition, newCardDataHolder);
                    mCardsAdapter.notifyItemInserted(newCardPosition);
                    boolean headerFound = false;
                    // Walks upwards from the row above the new card and stops at the first header
                    // or campus card. Index 0 is never examined because the loop runs only while
                    // index is above 0.
                    int index = newCardPosition - 1;
                    if (newCardPosition > 0) {
                        // For example, with campus header, C1 and add button the new card goes to
                        // 2. The walk stops at C1 (index 1) with no header, so a credit header is
                        // put at 2, above the card.
                        for (; index > 0; index--) {
                            ListDataHolder holder = mCardsAdapter.data.get(index);
                            if (holder.type == ListDataHolder.DataType.HEADER) {
                                headerFound = true;
                                break;
                            } else if (holder.type == ListDataHolder.DataType.CARD
                                    && holder.methodType == PaymentMethod.PaymentMethodType.CAMPUS_CARD) {
                                break;
                            }
                        }
                    }
                    // When the list held only the add button, newCardPosition is 0 and index is
                    // -1, so the header goes to index 0 above the new card.
                    if (!headerFound) {
                        mCardsAdapter.data.add(index + 1, ListDataHolder.createHeader(getString(R.string.label_credit_debit_cards)));
                        mCardsAdapter.notifyItemInserted(index + 1);
                    }
                    // The user is read again so later credit card checks, such as the add dialog's
                    // item list, see the new card.
                    mUser = new User(this);
                } else {
                    // A successful login and any other successful request rebuild the list from
                    // storage.
                    loadCardsData();
                }
            }
        }
    }

    /**
     * The view type of each row is the ordinal of its DataType, so DataType order and
     * createHolderForType must stay in step. data is replaced as a whole by loadCardsData and
     * edited in place by onActivityResult.
     */
    private static class CardsAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private List<ListDataHolder> data = new ArrayList<>();
        private final LayoutInflater inflater;
        private final OnCardListItemChangeListener listener;

        private CardsAdapter(LayoutInflater inflater, OnCardListItemChangeListener listener) {
            this.inflater = inflater;
            this.listener = listener;
        }

        /**
         * Returning the ordinal lets the RecyclerView keep a separate pool of recycled holders for
         * each DataType.
         */
        @Override
        public int getItemViewType(int position) {
            return data.get(position).type.ordinal();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return BaseViewHolder.createHolderForType(inflater, parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(data.get(position), listener);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private static abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        protected BaseViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(android.R.id.text1);
        }

        /**
         * Turns the view type back into a DataType by ordinal. CARD and the add button share the
         * same row layout but get different holders, and any other ordinal is treated as a card.
         */
        private static BaseViewHolder createHolderForType(LayoutInflater inflater, ViewGroup parent, int viewType) {
            ListDataHolder.DataType dataType = ListDataHolder.DataType.values()[viewType];
            BaseViewHolder holder;
            switch (dataType) {
                case HEADER:
                    holder = new HeaderViewHolder(inflater.inflate(R.layout.simple_centered_list_item, parent, false));
                    break;
                case ADD_NEW_BUTTON:
                    holder = new AddNewButtonViewHolder(inflater.inflate(R.layout.row_select_card_item, parent, false));
                    break;
                default:
                    holder = new CardViewHolder(inflater.inflate(R.layout.row_select_card_item, parent, false));
                    break;
            }
            return holder;
        }

        /**
         * Every layout used here must contain android.R.id.text1, since the base holder looks it
         * up in its constructor and sets the label on each bind.
         */
        void bindData(final ListDataHolder dataHolder, final OnCardListItemChangeListener listener) {
            textView.setText(dataHolder.mLabel);
        }
    }

    private static class HeaderViewHolder extends BaseViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows the card icon, the check state and, when expanded, an amount field whose edits are
     * written back into the bound ListDataHolder in cents.
     */
    private static class CardViewHolder extends BaseViewHolder {

        private final ImageView iconView;
        private final Checkable checkbox;
        private final View chargeFrame;
        private final EditText charge;
        private TextWatcher amountChangeWatcher;

        private CardViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.card_logo);
            checkbox = (Checkable) itemView.findViewById(R.id.checkbox);
            chargeFrame = itemView.findViewById(R.id.card_charge_frame);
            charge = (EditText) itemView.findViewById(R.id.card_charge);
        }

        /**
         * Runs on every bind and recycle, so the amount listener, the field text and the click
         * listener are all set up again for the current holder.
         */
        @Override
        void bindData(final ListDataHolder dataHolder, final OnCardListItemChangeListener listener) {
            super.bindData(dataHolder, listener);
            iconView.setImageDrawable(dataHolder.mIcon);
            checkbox.setChecked(dataHolder.checked);
            // Amounts are shown in units. For example, 1250 cents is formatted from 12.5 using
            // FORMAT_AMOUNT.
            if (dataHolder.expanded) {
                chargeFrame.setVisibility(View.VISIBLE);
                // Holders are recycled between rows, so the previous row's watcher is removed
                // before the text is set. That way only one watcher per field writes into a data
                // holder, and never the previous row's.
                if (amountChangeWatcher != null) {
                    charge.removeTextChangedListener(amountChangeWatcher);
                }
                charge.setText(Money.FORMAT_AMOUNT.format(dataHolder.amount * 0.01));
                charge.setFilters(new InputFilter[]{new Money.AmountInputFilter()});
                amountChangeWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    // Parses the typed text back into cents and tells the activity so the
                    // remaining amount is recalculated. For example, 12.50 becomes 1250.
                    public void afterTextChanged(Editable s) {
                        String amountText = charge.getText().toString();
                        // An empty field counts as zero rather than keeping the old amount.
                        if (TextUtils.isEmpty(amountText)) {
                            dataHolder.amount = 0;
                            listener.onItemAmountChanged(itemView, getAdapterPosition());
                        } else {
                            try {
                                // Text that cannot be parsed leaves the amount at its last parsed
                                // value, and no update is sent.
                                Number amount = Money.FORMAT_AMOUNT.parse(amountText);
                                dataHolder.amount = Math.round(amount.doubleValue() * 100);
                                listener.onItemAmountChanged(itemView, getAdapterPosition());
                            } catch (ParseException pe) {
                                // Ignore
                            }
                        }
                    }
                };
                charge.addTextChangedListener(amountChangeWatcher);
            } else {
                // A collapsed row drops its watcher so its hidden field can no longer change the
                // holder's amount.
                chargeFrame.setVisibility(View.GONE);
                if (amountChangeWatcher != null) {
                    charge.removeTextChangedListener(amountChangeWatcher);
                    amountChangeWatcher = null;
                }
            }
            // The position is read at click time, not bind time, so inserts above the row do not
            // send a stale index.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClickedListener(itemView, getAdapterPosition());
                }
            });
        }
    }

    private static class AddNewButtonViewHolder extends BaseViewHolder {

        private final ImageView iconView;

        private AddNewButtonViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.card_logo);
        }

        @Override
        void bindData(final ListDataHolder dataHolder, final OnCardListItemChangeListener listener) {
            super.bindData(dataHolder, listener);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClickedListener(itemView, getAdapterPosition());
                }
            });
            iconView.setImageDrawable(dataHolder.mIcon);
        }
    }


    /**
     * Spaces rows by type and paints a light grey bar of one spacing height in the gap above each
     * header except the first row.
     */
    private static class CardsListItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;
        private final Paint separatorPaint;
        private final Rect tempRect;

        private CardsListItemDecoration(Context context) {
            spacing = context.getResources().getDimensionPixelOffset(R.dimen.select_card_item_spacing);
            separatorPaint  = new Paint();
            separatorPaint.setColor(ContextCompat.getColor(context, R.color.light_gray));
            tempRect = new Rect();
        }

        /**
         * Cards get one spacing above and below, the add button four spacings on each side, and
         * headers one spacing on top only, which is the gap the separator fills.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildAdapterPosition(view);
            final ListDataHolder.DataType type = ListDataHolder.DataType.values()[parent.getAdapter().getItemViewType(position)];
            if (ListDataHolder.DataType.CARD == type) {
                outRect.top = spacing;
                outRect.bottom = spacing;
            } else if (ListDataHolder.DataType.ADD_NEW_BUTTON == type) {
                outRect.top = spacing * 4;
                outRect.bottom = spacing * 4;
            } else {
                outRect.top = spacing;
            }
        }

        /**
         * Draws after the children so the separator bar sits on top, within the list's horizontal
         * padding and the child's own padding.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < parent.getChildCount(); i++) {
                final View child = parent.getChildAt(i);
                final int position = parent.getChildAdapterPosition(child);
                // Position 0 gets no bar, and the check also skips children with no adapter
                // position (-1), for example during removal animations.
                if (position > 0) {
                    boolean draw = parent.getAdapter().getItemViewType(position) == ListDataHolder.DataType.HEADER.ordinal();
                    if (draw) {
                        final RecyclerView.LayoutParams childParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                        // The bar ends at the child's top, so with spacing 8 and no top margin it
                        // covers the 8 pixels of header offset above the child.
                        final int top = child.getTop() - spacing + childParams.topMargin;
                        final int bottom = top + spacing;
                        tempRect.set(child.getPaddingLeft() + left, top, right - child.getPaddingRight(), bottom);
                        c.drawRect(tempRect, separatorPaint);
                    }
                }
            }
        }
    }

    /**
     * One row of the list. For card rows the label is the card id or number that becomes the
     * PaymentMethod item id, and methodType tells campus cards from credit cards.
     */
    private static final class ListDataHolder {

        private Drawable mIcon;
        private String mLabel;
        private boolean checked;
        private boolean expanded;
        private DataType type;
        /**
         * Amount in cents for multi mode. It starts at 0, is restored from the preselection, and
         * is written by the amount field watcher.
         */
        private long amount = 0;
        private PaymentMethod.PaymentMethodType methodType;
        /**
         * Extra values passed straight into the returned PaymentMethod, such as the credit card
         * expiration date and the decrypted campus card number.
         */
        private final Bundle extraData = new Bundle();

        private static ListDataHolder createHeader(String label) {
            ListDataHolder header = new ListDataHolder();
            header.type = DataType.HEADER;
            header.mLabel = label;
            return header;
        }

        private static ListDataHolder createAddButton(Drawable icon, String label) {
            ListDataHolder addButton = new ListDataHolder();
            addButton.type = DataType.ADD_NEW_BUTTON;
            addButton.mLabel = label;
            addButton.mIcon = icon;
            return addButton;
        }

        private static ListDataHolder createCard(Drawable icon, String label) {
            ListDataHolder item = new ListDataHolder();
            item.type = DataType.CARD;
            item.mLabel = label;
            item.mIcon = icon;
            return item;
        }

        private boolean isCheckable() {
            return DataType.CARD.equals(type);
        }

        /**
         * Ordinals are used as RecyclerView view types and are turned back into values by index in
         * createHolderForType and the item decoration.
         */
        private enum DataType {
            HEADER, CARD, ADD_NEW_BUTTON
        }
    }

    /**
     * Implemented by the activity. Both callbacks pass the adapter position, which the activity
     * uses to index CardsAdapter.data.
     */
    private interface OnCardListItemChangeListener {
        void onItemClickedListener(View itemView, int position);
        void onItemAmountChanged(View itemView, int position);
    }
}
