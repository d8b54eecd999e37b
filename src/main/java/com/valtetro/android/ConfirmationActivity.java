/*
 * Shows the order confirmation after checkout. onCreate reads the counter, venue, seat, card type,
 * order summary and user from intent extras, wraps the summary's cart in a CartCheckoutController,
 * and then fills the views. initScreen writes the confirmation code and card logo. It shows
 * delivery or pickup text depending on the counter's fast pass lane, a fee-waived note, a
 * struck-through pre-promo subtotal, bundle savings and the total. Button and banner visibility
 * follow the ObmevexSession settings, and cart items are bound to the list through ConfirmAdapter.
 * Colors come from the session's color configurator. The Done button and Back both close the
 * screen without a transition animation.
 */
package com.valtetro.android;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.OrderCheckoutSummary;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.MImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;

public class ConfirmationActivity extends BaseActivity {

    private String mCardType;
    private ListView mList;
    private ConfirmAdapter mConfirmAdapter;
    private CartInfo mCartInfo = null;
    private Counter mCounter;
    private Venue mStadium;
    private User mUser;
    private SeatInfo mSeatInfo;
    private OrderCheckoutSummary mOrderSummary;
    /**
     * Supplies the cart total shown on screen and compared against the pre-promo subtotal.
     */
    private CartCheckoutController cartController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation);

        mCounter = getIntent().getParcelableExtra("counter");
        mStadium = getIntent().getParcelableExtra("stadium");
        mSeatInfo = getIntent().getParcelableExtra("seat_info");
        mCardType = getIntent().getStringExtra("card_type");
        mOrderSummary = getIntent().getParcelableExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY");
        // The order summary extra must be present; its cart feeds both the controller and the list
        // adapter.
        mCartInfo = mOrderSummary.getCart();
        cartController = new CartCheckoutController(this, mCartInfo);
        mUser = getIntent().getParcelableExtra("USER");

        initActionBar();
        initScreen();
        // Must run after initScreen, because it colors mList, which is assigned only at the end of
        // initScreen.
        setViewColorsFromColorConfigurator();
    }

    private void setViewColorsFromColorConfigurator(){
        // The root and bottom layouts share the confirmation background color so the screen reads
        // as one surface.
        findViewById(R.id.rootConfirm).setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getConfirmation().getOrderConfirmationBackgroundColor());
        findViewById(R.id.bottom_layout).setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getConfirmation().getOrderConfirmationBackgroundColor());


        ((TextView) findViewById(R.id.orderId)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getConfirmation().getOrderConfirmationTextColor());
        ((TextView) findViewById(R.id.deliveryTime)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getConfirmation().getOrderConfirmationTextColor());
        ((TextView) findViewById(R.id.seat)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getConfirmation().getOrderConfirmationTextColor());
        ((TextView) findViewById(R.id.pickup_info)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getConfirmation().getOrderConfirmationTextColor());


        AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.layout_done),this);
        ((TextView)findViewById(R.id.btn_done)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());

        AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.layout_send_email_btn),this);
        ((TextView)findViewById(R.id.btn_send_email)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());

        mList.setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getConfirmation().getOrderConfirmationListBackgroundColor());
    }




    private void initScreen() {

        // Both branches use event_stub as the placeholder; a null or empty URL passes null instead
        // of the URL.
        if (mStadium.getImageUrl() != null && mStadium.getImageUrl().length() > 0) {
            MImageLoader.displayImage(this,
                    mStadium.getImageUrl(),
                    (ImageView) findViewById(R.id.venue_image),
                    R.drawable.event_stub);
        } else {
            //show default image
            MImageLoader.displayImage(this,
                    null,
                    (ImageView) findViewById(R.id.venue_image),
                    R.drawable.event_stub);
        }


        // The header block can be hidden as a whole by a session setting.
        if(ObmevexSession.getInstance(this).getObmevexSettings().getShouldShowConfirmationScreenHeader()) {
            findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.top_layout).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.orderId)).setText(mOrderSummary.getSavedConfirmationCode());
        ((TextView) findViewById(R.id.card_number)).setText("" + mOrderSummary.getCheckoutResponseCardLastFour());

        showCCLogo();

        // Only a lane value of 0 takes the delivery branch; any other value is treated as pickup.
        if(mCounter.getFast_pass_lane()==0){
            //Non fast pass selected
            if(mOrderSummary.getWaitTime()!=null){
                //delivery time is known
                ((TextView) findViewById(R.id.deliveryTime)).setText(getString(R.string.label_order_info_delivery, mOrderSummary.getWaitTime()));
            }else{
                //delivery time is not known
                ((TextView) findViewById(R.id.deliveryTime)).setText("Delivering to");
            }

            findViewById(R.id.seat).setVisibility(View.VISIBLE);
            // The seat is shown as level/section/row/seat, for example "Upper/112/C/14".
            if (mSeatInfo != null) {
                ((TextView) findViewById(R.id.seat)).setText(mSeatInfo.getLevelName() + "/" + mSeatInfo.getSectionName() + "/"
                        + mSeatInfo.getRowName() + "/" + mSeatInfo.getSeatName());
            }else{
                //without seat info, show the delivery label only when the wait time is known
                if(mOrderSummary.getWaitTime()!=null){
                    findViewById(R.id.deliveryTime).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.deliveryTime).setVisibility(View.GONE);
                }
            }

            findViewById(R.id.pickup_info).setVisibility(View.GONE);

        } else {
            //Fast pass selected
            findViewById(R.id.pickup_info).setVisibility(View.VISIBLE);
            // With no pickup location, the pickup label stays visible but keeps whatever text the
            // layout gives it.
            if (mCounter.getPickup_location() != null && mCounter.getPickup_location().length() > 0) {
                ((TextView) findViewById(R.id.pickup_info)).setText("Pickup at: "+mCounter.getPickup_location());
            }
            findViewById(R.id.deliveryTime).setVisibility(View.GONE);
            findViewById(R.id.seat).setVisibility(View.GONE);
        }

        boolean amexCardUsedForCheckout = AppUtil.CreditCardType.isAmex(mOrderSummary.getCheckoutCardType());


        // The fee-waived note needs both the session setting and a checkout card type accepted by
        // isAmex.
        if(ObmevexSession.getInstance(this).getObmevexSettings().getShouldAmexCardReduceFee()
                && amexCardUsedForCheckout) {
            findViewById(R.id.amex_thanks_layout).setVisibility(View.VISIBLE);
            // A fee_in_percent of 1 formats the fee as a whole percentage, truncating the value:
            // 3.0 gives "3%". Any other value formats it as dollars: 2.5 gives "$2.50".
            if(mCounter.getFee_in_percent() == 1 ){
                ((TextView)findViewById(R.id.fee_waived_value)).setText(String.format(getString(R.string.amex_fee_waived_string) ,String.valueOf((int)mCounter.getConvince_fee()) + "%") );
            } else {
                ((TextView)findViewById(R.id.fee_waived_value)).setText(String.format(getString(R.string.amex_fee_waived_string) ,String.format("$%.2f", mCounter.getConvince_fee())) );
            }
        }else {
            findViewById(R.id.amex_thanks_layout).setVisibility(View.GONE);
        }

        // Stays null when there is no promo response, the key is absent or JSON null, or getString
        // throws.
        String original_subtotal = null;

        if(mCartInfo.getCartResponseJSONAfterApplyingPromoCode()!=null){
            if(!mCartInfo.getCartResponseJSONAfterApplyingPromoCode().isNull("original_subtotal")) {
                try {
                    original_subtotal = mCartInfo.getCartResponseJSONAfterApplyingPromoCode().getString("original_subtotal");
                } catch (JSONException e) {
                    Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                }
            }
        }

        if(original_subtotal!=null){
            // The value must be a plain decimal string, or the BigDecimal constructor throws.
            BigDecimal originalSubtotalBigDecimal = new BigDecimal(original_subtotal);
            // The old amount appears only when it is strictly above the current total. For
            // example, "25.00" against a total of 20.00 shows "$25.00" struck through, while equal
            // amounts hide it.
            if(originalSubtotalBigDecimal.compareTo(cartController.getTotal())>0) {
                TextView totalAmountBeforePromo = ((TextView) findViewById(R.id.total_amount_before_promo));
                totalAmountBeforePromo.setVisibility(View.VISIBLE);

                totalAmountBeforePromo.setText("$" + String.format("%.2f", (originalSubtotalBigDecimal)));
                // OR-ing the flag keeps the paint flags already on the view.
                totalAmountBeforePromo.setPaintFlags(totalAmountBeforePromo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                findViewById(R.id.total_amount_before_promo).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.total_amount_before_promo).setVisibility(View.GONE);
        }



        // The savings line appears whenever the bundle list is non-null, so an empty list still
        // shows "You have saved $0.00".
        if(mCartInfo.getBundleItems()!=null) {
            findViewById(R.id.saved_amount_value).setVisibility(View.VISIBLE);
            ArrayList<ItemCart> bundleItems= mCartInfo.getBundleItems();
            double total=0.0f;

            for(ItemCart i:bundleItems){
                // Savings per bundle item are the original bundle cost minus the cart item cost,
                // clamped at zero and not multiplied by quantity. For example, 12.00 - 9.50 adds
                // 2.50, while 8.00 - 9.00 adds 0.
                double totalBundleDiff =  i.item.getOriginalBundleCost()- i.getCartItemCost();
                if(totalBundleDiff < 0){
                    totalBundleDiff = 0;
                }
                total = total + totalBundleDiff;
            }

            ((TextView)findViewById(R.id.saved_amount_value)).setText("You have saved $" + String.format("%.2f", total));
        }else{
            findViewById(R.id.saved_amount_value).setVisibility(View.GONE);
        }


        // The card type is given to the controller before the total is formatted with two decimals
        // for display.
        cartController.setCardType(mCardType);
        ((TextView) findViewById(R.id.total_value)).setText("$" + String.format("%.2f", cartController.getTotal().doubleValue()));
        ((TextView) findViewById(R.id.total_value)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getConfirmation().getTotalTextConfirmationScreenColor());
        ((TextView) findViewById(R.id.label_total)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getConfirmation().getTotalTextConfirmationScreenColor());


        findViewById(R.id.layout_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Passing 0 for both animations closes the screen without a transition.
                overridePendingTransition(0, 0);
            }
        });

        // The email button gets its click listener only when it is shown.
        if(ObmevexSession.getInstance(this).getObmevexSettings().getShouldShowEmailButtonOnConfirmationScreen()){
            findViewById(R.id.layout_send_email_btn).setVisibility(View.VISIBLE);
            initSendEmail();
        }else{
            findViewById(R.id.layout_send_email_btn).setVisibility(View.GONE);
        }

        if(ObmevexSession.getInstance(this).getObmevexSettings().getShowChaseBanners()){
            findViewById(R.id.banner_logo).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.banner_logo).setVisibility(View.GONE);
        }




        // mList is assigned here, which is why color setup must follow initScreen.
        mList = (ListView) findViewById(R.id.list);
        mConfirmAdapter = new ConfirmAdapter(this, mCartInfo.getCartItems());
        mList.setAdapter(mConfirmAdapter);
    }


    /**
     * Maps the checkout card type to a logo drawable, comparing case-insensitively; a null, empty
     * or unrecognised type hides the logo.
     */
    private void showCCLogo(){
        String cc_type = mOrderSummary.getCheckoutCardType();
        View cardLogo = findViewById(R.id.card_logo);

        if (cc_type != null && cc_type.length() > 0) {
            cardLogo.setVisibility(View.VISIBLE);
            // The literal "MASTER" is accepted as a second spelling for the same logo.
            if (cc_type.equalsIgnoreCase(AppUtil.CreditCardType.MASTERCARD.toString()) || cc_type.equalsIgnoreCase("MASTER")) {
                cardLogo.setBackgroundResource(R.drawable.mastercard);
            } else if (AppUtil.CreditCardType.isAmex(cc_type)) {
                cardLogo.setBackgroundResource(R.drawable.amex);
            } else if (cc_type.equalsIgnoreCase(AppUtil.CreditCardType.VISA.toString())) {
                cardLogo.setBackgroundResource(R.drawable.visa);
            } else if (cc_type.equalsIgnoreCase(AppUtil.CreditCardType.DINERS_CLUB.toString())) {
                cardLogo.setBackgroundResource(R.drawable.diners_club);
            } else if (cc_type.equalsIgnoreCase(AppUtil.CreditCardType.DISCOVER.toString())) {
                cardLogo.setBackgroundResource(R.drawable.discover);
            } else if (cc_type.equalsIgnoreCase(AppUtil.CreditCardType.JCB.toString())) {
                cardLogo.setBackgroundResource(R.drawable.jcb);
            } else {
                cardLogo.setVisibility(View.GONE);
            }
        } else {
            cardLogo.setVisibility(View.GONE);
        }
    }

    private void initSendEmail() {
        findViewById(R.id.layout_send_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the saved order id and the user passed in the intent.
                DialogUtil.showSendEmailDialog(ConfirmationActivity.this, mOrderSummary.getSavedOrderId(), mUser);
            }
        });
    }

    private void initActionBar() {
        findViewById(R.id.label_order_confirmation).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.label_order_confirmation)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral().getActionBarTextColor());

        setupActionBarButtonColorsIfTheyExist();

    }



    /**
     * Uses the view holder pattern: the row is inflated and its child views looked up only when no
     * recycled row is supplied, and the holder travels in the row's tag.
     */
    private class ConfirmAdapter extends ArrayAdapter<ItemCart> {
        private final Context context;
        private final LayoutInflater mInflater;

        public ConfirmAdapter(Context context, ArrayList<ItemCart> cart) {
            super(context, 0, cart);
            this.context = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder sampleViewHolder;

            if (row == null) {
                row = mInflater.inflate(R.layout.row_confirm_cart_item, parent, false);
                // The background is set only when a row is inflated, since a recycled row keeps
                // it.
                row.setBackgroundColor(ObmevexSession.getInstance(ConfirmationActivity.this).getColorConfigurator().getConfirmation().getOrderConfirmationListBackgroundColor());
                sampleViewHolder = new ViewHolder(row);
                row.setTag(sampleViewHolder);
            } else {
                sampleViewHolder = (ViewHolder) row.getTag();
            }


            sampleViewHolder.item_name.setTextColor(ObmevexSession.getInstance(ConfirmationActivity.this).getColorConfigurator().getConfirmation().getConfirmItemTextColor());

            // The main line holds the item name plus its mixers; the second line holds the
            // additional items, and is hidden when there are none.
            sampleViewHolder.item_name.setText(buildCartItemTitle(getItem(position), true));

            String additionalText = buildCartItemTitle(getItem(position), false);
            if (additionalText != null && additionalText.length() > 0) {
                sampleViewHolder.additional_item_info.setVisibility(View.VISIBLE);
                sampleViewHolder.additional_item_info.setText(additionalText);
                sampleViewHolder.additional_item_info.setTextColor(ObmevexSession.getInstance(ConfirmationActivity.this).getColorConfigurator().getConfirmation().getConfirmItemTextColor());

            } else {
                sampleViewHolder.additional_item_info.setVisibility(View.GONE);
            }

            // The line cost is unit cost times quantity, for example 4.50 × 2 shown as "$9.00".
            double cost = getItem(position).getCartItemCost() * getItem(position).getInCart();
            sampleViewHolder.item_cost.setText("$" + String.format("%.2f", cost));
            sampleViewHolder.item_cost.setTextColor(ObmevexSession.getInstance(ConfirmationActivity.this).getColorConfigurator().getConfirmation().getConfirmItemTextColor());

            sampleViewHolder.item_count.setText("" + getItem(position).getInCart());

            MImageLoader.displayIconForItem(ConfirmationActivity.this,sampleViewHolder.item_image,getItem(position).item);
            return row;
        }

        private class ViewHolder {
            public final TextView item_name;
            public final TextView item_cost;
            public final TextView item_count;
            public final TextView additional_item_info;
            public final ImageView item_image;

            public ViewHolder(View row) {
                this.item_name = (TextView) row.findViewById(R.id.item_name);
                this.item_cost = (TextView) row.findViewById(R.id.item_cost);
                this.item_count = (TextView) row.findViewById(R.id.item_count);
                this.additional_item_info = (TextView) row.findViewById(R.id.additional_items);
                this.item_image = (ImageView) row.findViewById(R.id.item_image);
            }
        }

    }


    /**
     * Joins the names of the selected extras with ", ", treating null and empty lists alike. The
     * main title adds mixers, as in "Cola and Lime, Ice". The secondary title prefixes additional
     * items with "with", as in "with Salt, Lemon".
     */
    private String buildCartItemTitle(ItemCart cartItem, boolean isMainTitle) {
        StringBuilder additionalItemsString = new StringBuilder();
        StringBuilder mixerItemsString = new StringBuilder();

        String addItemStr = null;
        String addMixerItemStr = null;

        if (cartItem.selectedAdditionalItem != null && cartItem.selectedAdditionalItem.size() > 0) {
            for (int i = 0; i < cartItem.selectedAdditionalItem.size(); i++) {
                AdditionalItem additionalItem = cartItem.selectedAdditionalItem.get(i);
                additionalItemsString.append(additionalItem.getName());

                if (i < cartItem.selectedAdditionalItem.size() - 1) {
                    additionalItemsString.append(", ");
                }
            }

            addItemStr = additionalItemsString.toString();

        }

        if (cartItem.selectedMixerItems != null && cartItem.selectedMixerItems.size() > 0) {
            for (int i = 0; i < cartItem.selectedMixerItems.size(); i++) {
                Item mixerItem = cartItem.selectedMixerItems.get(i);
                mixerItemsString.append(mixerItem.getName());

                if (i < cartItem.selectedMixerItems.size() - 1) {
                    mixerItemsString.append(", ");
                }
            }
            addMixerItemStr = mixerItemsString.toString();
        }

        if (isMainTitle) {
            if (addMixerItemStr != null) {
                return cartItem.item.getName() + " and " + addMixerItemStr;
            } else {
                return cartItem.item.getName();
            }
        } else {
            //display the additional items
            if (addItemStr != null) {
                return "with " + addItemStr;
            }
        }

        // Returned only for the secondary title when there are no additional items; the adapter
        // hides that line in this case.
        return null;
    }




    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back also suppresses the closing animation, matching the Done button.
        overridePendingTransition(0, 0);
    }
}
