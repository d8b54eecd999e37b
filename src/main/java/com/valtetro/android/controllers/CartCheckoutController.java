/*
 * Keeps a cart's money figures (subtotal, tip, fee, tax, total) in step with edits, and places
 * orders through the user API. The subtotal comes from a stored promo-code server response when
 * there is one. Otherwise it is summed from item costs and counts, and fees, tax and total are
 * then derived from it and the counter's flags whenever recalculateCart or
 * recalculateFeesTaxAndTotal runs. Card checkout runs from checkout, through an optional Braintree
 * token and tokenize step, to processCheckout, then getCart when no promo response is stored, and
 * ends in checkoutWithCart, which fetches a request id before posting the order. miniCheckout
 * takes the same request-id-then-post path for a list of payment methods. Results reach callers
 * only through CartResponseHandler callbacks, and the card details, trackData, mCheckoutRequestId
 * and the temp-edit flag live in instance fields shared by all these calls on one controller.
 */
package com.valtetro.android.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.SharedPreferencesUtil;
import com.valtetro.android.configuration.ObmevexSettings;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CartInfoSetterDelegate;
import com.valtetro.android.data.CheckoutRequestId;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.OrderCheckoutSummary;
import com.valtetro.android.data.PaymentMethod;
import com.valtetro.android.data.PaymentToken;
import com.valtetro.android.data.PromoCode;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.rest.api.UserApi;
import com.valtetro.android.security.EncryptUtils;
import com.valtetro.android.util.Money;
import com.braintreepayments.api.APCBraintree;
import com.braintreepayments.api.models.APCCardBuilder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Edits the CartInfo passed to the constructor in place, both directly and through a
 * CartInfoSetterDelegate wrapping that same object, so callers holding the cart see every change.
 */
public class CartCheckoutController {

    /**
     * Read once from settings and sent unchanged as a parameter of every card checkout request.
     */
    private final String sourceJSONParameter;
    /**
     * Set from the "original_subtotal" and "subtotal" fields of a successful checkout or mini
     * checkout response, then handed to the OrderCheckoutSummary built for that order.
     */
    private BigDecimal checkoutResponseOriginalSubtotal;
    private BigDecimal checkoutResponseSubtotal;
    /**
     * -1 means no request id is held. A successful getRequestId call stores the server's id, both
     * checkout paths send it, and only a successful mini checkout response resets it to -1.
     */
    private long mCheckoutRequestId = -1;

    /**
     * One order line in the form miniCheckout posts: Jackson writes it as JSON through the
     * getters, and the same objects go into the confirmation Bundle as Parcelables.
     */
    public static class MiniCartItem implements Parcelable {
        private final String cost;
        private String fastPassLane = "DELIVERY";
        private final String foodId;
        private final String quantity;
        private final String unitCost;
        private final String xSubmitDate;

        @JsonIgnore
        private Item item;

        /**
         * Ids of the selected add-on items, written under the JSON name additional_item; null when
         * the line has no add-ons.
         */
        @JsonProperty("additional_item")
        private ArrayList<Long> additionalItems;

        /**
         * Reads fields in exactly the order writeToParcel writes them: six strings, the item, a
         * flag byte, then a length and a long array when the flag is set. Changing one side
         * without the other misreads every field that follows.
         */
        protected MiniCartItem(Parcel in) {
            cost = in.readString();
            fastPassLane = in.readString();
            foodId = in.readString();
            quantity = in.readString();
            unitCost = in.readString();
            xSubmitDate = in.readString();
            item = in.readParcelable(MiniCartItem.class.getClassLoader());
            // A zero flag leaves additionalItems null, so a null list survives the round trip
            // instead of coming back as an empty one.
            byte flag = in.readByte();
            if(flag > 0) {
                int length = in.readInt();
                // readLongArray fills an existing array whose size must match what was written, so
                // the stored length is read first and the array sized to it.
                long[] additionalItemsArray = new long[length];
                in.readLongArray(additionalItemsArray);
                additionalItems = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    additionalItems.add(additionalItemsArray[i]);
                }
            }
        }

        public MiniCartItem(String cost, String fastPassLane, String foodId, String quantity, String unitCost, String xSubmitDate) {
            this.cost = cost;
            this.fastPassLane = fastPassLane;
            this.foodId = foodId;
            this.quantity = quantity;
            this.unitCost = unitCost;
            this.xSubmitDate = xSubmitDate;
        }

        public String getCost() {
            return cost;
        }

        public String getFastPassLane() {
            return fastPassLane;
        }

        public String getFoodId() {
            return foodId;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getUnitCost() {
            return unitCost;
        }

        public String getxSubmitDate() {
            return xSubmitDate;
        }

        public Item getItem() {
            return item;
        }

        public void setItem(Item item) {
            this.item = item;
        }

        /**
         * Parcelable requires this static CREATOR to rebuild instances from a Parcel, for example
         * when the confirmation Bundle is unpacked.
         */
        public static final Creator<MiniCartItem> CREATOR = new Creator<MiniCartItem>() {
            @Override
            public MiniCartItem createFromParcel(Parcel in) {
                return new MiniCartItem(in);
            }

            @Override
            public MiniCartItem[] newArray(int size) {
                return new MiniCartItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here is the read order of the Parcel constructor above; the item is
         * written with the same flags the caller passes in.
         */
        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(cost);
            dest.writeString(fastPassLane);
            dest.writeString(foodId);
            dest.writeString(quantity);
            dest.writeString(unitCost);
            dest.writeString(xSubmitDate);
            dest.writeParcelable(item, flags);
            if(additionalItems != null) {
                dest.writeByte((byte) 1);

                // Parcel writes primitive long arrays, so the boxed list is copied element by
                // element; a null element would throw NullPointerException on unboxing.
                long[] additionalItemsArray = new long[additionalItems.size()];
                for (int i = 0; i < additionalItemsArray.length; i++) {
                    additionalItemsArray[i] = additionalItems.get(i);
                }

                dest.writeInt(additionalItemsArray.length);
                dest.writeLongArray(additionalItemsArray);
            } else {
                dest.writeByte((byte) 0);
            }
        }

        public ArrayList<Long> getAdditionalItems() {
            return additionalItems;
        }

        public void setAdditionalItems(ArrayList<Long> additionalItems) {
            this.additionalItems = additionalItems;
        }
    }

    /**
     * One payment entry in the payments JSON of miniCheckout. Jackson reads it through the getters
     * with snake_case naming, so cardEncoded becomes card_encoded and paymentIndex becomes
     * payment_index.
     */
    public static class PaymentInfo {
        private final String amount;
        private final int cardEncoded;
        private final String cardholderFullname;
        private final String cardNumber;
        private final String encryptionType;

        public PaymentInfo(String amount, int cardEncoded, String cardholderFullname, String cardNumber, String encryptionType, String expDate, int paymentIndex, String paymentType, int savePaymentInfo, String subpaymentType) {
            this.amount = amount;
            this.cardEncoded = cardEncoded;
            this.cardholderFullname = cardholderFullname;
            this.cardNumber = cardNumber;
            this.encryptionType = encryptionType;
            this.paymentIndex = paymentIndex;
            this.paymentType = paymentType;
            this.savePaymentInfo = savePaymentInfo;
            this.subpaymentType = subpaymentType;
        }

        private final int paymentIndex;

        public String getAmount() {
            return amount;
        }

        public int getCardEncoded() {
            return cardEncoded;
        }

        public String getCardholderFullname() {
            return cardholderFullname;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getEncryptionType() {
            return encryptionType;
        }

        public int getPaymentIndex() {
            return paymentIndex;
        }

        public String getPaymentType() {
            return paymentType;
        }

        public int getSavePaymentInfo() {
            return savePaymentInfo;
        }

        public String getSubpaymentType() {
            return subpaymentType;
        }

        private final String paymentType;
        private final int savePaymentInfo;
        private final String subpaymentType;
    }

    /**
     * The one cart this controller prices and orders. cartWrapper sets values on this same object,
     * and nothing in this class replaces it.
     */
    private final CartInfo cart;
    private final CartInfoSetterDelegate cartWrapper;

    /**
     * Cached figures, written only by recalculateCart, recalculateFeesTaxAndTotal, addCartItem and
     * removeCartItem. Their getters return these stored values without recomputing them.
     */
    private BigDecimal subTotal;
    private BigDecimal total;
    private BigDecimal fees;
    private BigDecimal tax;

    /**
     * Card type given to the last checkout call; processCheckout checks it for the Amex fee rule.
     */
    private String creditCardType;

    /**
     * Card details held between checkout and the asynchronous order post. Braintree tokenizing
     * reads them, and they are set to null once the checkout request returns an HTTP success.
     */
    private String customCreditCardExpDate;
    private String customCreditCardNumber;

    private final Context context;

    private final UserApi userApi;
    /**
     * Setting read once at construction; when false, Amex cards never remove the fee.
     */
    private final boolean shouldAmexReduceFee;

    /**
     * Filled only when a card checkout returns an order id and a confirmation code. The mini
     * checkout path hands its summary over in a Bundle instead.
     */
    private OrderCheckoutSummary orderSummary;

    /**
     * When the cart is non-null, its tip percentage is copied from the enum into the numeric tip
     * value and all figures are computed. With a null cart nothing is computed and the money
     * fields stay null.
     */
    public CartCheckoutController(@NonNull final Context context, @NonNull final UserApi userApi, @NonNull ObmevexSettings obmevexSettings, final @NonNull CartInfo cart) {

        this.context = context;
        this.userApi = userApi;
        this.cart = cart;
        this.cartWrapper = new CartInfoSetterDelegate(this.cart);

        shouldAmexReduceFee = obmevexSettings.getShouldAmexCardReduceFee();

        // Sent as a parameter with every API call this controller makes.
        apiToken = obmevexSettings.getAPIToken();
        sourceJSONParameter = obmevexSettings.getSourceJSONParameter();

        if (cart != null) {
            cartWrapper.setTipValue(cart.getEnumTip().getTipPercentage());
            recalculateCart();
        }
    }

    /**
     * Takes the user API from RestClient and the settings from the session singleton, then
     * delegates to the main constructor.
     */
    public CartCheckoutController(@NonNull final Context context, final @NonNull CartInfo cart) {
        this(context, RestClient.getUserApi(context),
                        ObmevexSession.getInstance(context).getObmevexSettings(), cart);
    }

    /**
     * Builds a new CartInfo with the same tip, stadium, counter and seat, and a new list holding
     * the same ItemCart objects. Adding or removing lines in the live cart therefore leaves the
     * copy's list unchanged, but changes to an item's own fields show in both. The promo code,
     * promo response and campus order data are copied too.
     */
    private static CartInfo cloneCart(CartInfo cartInfo) {
        final CartInfo newCartInfo = new CartInfo(cartInfo.getEnumTip(), cartInfo.getTipValue(),
                cartInfo.getStadium(), cartInfo.getCounter(), cartInfo.getSeatInfo());
        final CartInfoSetterDelegate wrapper = new CartInfoSetterDelegate(newCartInfo);
        wrapper.setCartItems(new ArrayList<>(cartInfo.getCartItems()));
        wrapper.setJsonResponseStringAfterApplyingPromoCode(cartInfo.getJsonResponseStringAfterApplyingPromoCode());
        wrapper.setPromoCode(cartInfo.getPromoCode());

        // fill campus parameters
        wrapper.setCampusSelectedOrderType(cartInfo.getCampusSelectedOrderType());
        wrapper.setCampusSelectedDeliveryAddressData(cartInfo.getCampusSelectedDeliveryAddressData());

        return newCartInfo;
    }

    /**
     * Braintree payment nonce, or the raw card number when the stadium uses the sandbox gateway.
     * While it is non-null, checkoutWithCart sends it with the "braintree" gateway and leaves out
     * the plain card number and expiry.
     */
    private String trackData;

    /**
     * The subtotal must be computed first, because tip, percentage fees and tax are all derived
     * from subTotal.
     */
    private void recalculateCart() {
        calculateSubtotal();
        total = recalculateFeesTaxAndTotal();
    }

    public BigDecimal getSubtotal() {
        return subTotal;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public BigDecimal getFees() {
        return fees;
    }

    public BigDecimal getTax() {
        return tax;
    }

    /**
     * Increments the first line that isSameItem matches, or appends the item as a new line. In
     * temp edit mode the staged tempInCart count changes instead of inCart. The subtotal is then
     * moved by one unit cost rather than re-summed: with subtotal 10.00 and an item cost of 2.25
     * it becomes 12.25, and fees, tax and total follow.
     */
    public void addCartItem(ItemCart cartItem) {
        boolean found = false;

        // The size is read once before the loop; the list is appended to only after the loop has
        // ended.
        final int cartItemsSize = cart.getCartItems().size();
        for (int i = 0; i < cartItemsSize; i++) {
            final ItemCart originalCartItem = cart.getCartItems().get(i);

            if (originalCartItem.isSameItem(cartItem)) {
                found = true;

                if (inTempEditMode) {
                    originalCartItem.setTempInCart(originalCartItem
                            .getTempInCart() + 1);
                } else {
                    originalCartItem.setInCart(originalCartItem.getInCart() + 1d);
                }
                break;
            }
        }

        if (!found) {
            if (inTempEditMode) {
                // A new line that already carries a count of 1 or more keeps it, and only counts
                // below 1 are raised to 1.
                if (cartItem.getTempInCart() < 1) {
                    cartItem.setTempInCart(1);
                }
            } else {
                if (cartItem.getInCart() < 1) {
                    cartItem.setInCart(1d);
                }
            }

            cart.getCartItems().add(cartItem);
        }

        subTotal = subTotal.add(Money.asBigDecimal(cartItem.getCartItemCost()));
        total = recalculateFeesTaxAndTotal();
    }

    /**
     * Decrements the first matching line and lowers the subtotal by one unit cost; with no match
     * nothing changes. Outside temp edit mode a line whose count drops to 0 or below is removed.
     * In temp mode lines stay with their staged count until turnOffTempEditMode prunes them.
     */
    public void removeCartItem(ItemCart cartItem) {
        final int cartItemsSize = cart.getCartItems().size();
        for (int i = 0; i < cartItemsSize; i++) {

            final ItemCart existingItem = cart.getCartItems().get(i);

            if (existingItem.isSameItem(cartItem)) {

                if (inTempEditMode) {
                    existingItem.setTempInCart(existingItem.getTempInCart() - 1);
                } else {
                    existingItem.setInCart(existingItem.getInCart() - 1d);
                    if (existingItem.getInCart() <= 0) {
                        // Removing shifts later elements down, which is why the method returns
                        // straight after this instead of carrying on with the index loop.
                        cart.getCartItems().remove(i);
                    }
                }

                subTotal = subTotal.subtract(Money.asBigDecimal(cartItem.getCartItemCost()));
                total = recalculateFeesTaxAndTotal();
                return;
            }
        }
    }

    /**
     * -1 means not yet computed. The first new mixer line takes the value from
     * calculateNextMixerGroupId, and each later new line takes the next number up.
     */
    private int nextMixerGroupId = -1;

    /**
     * Applies to lines that have selected mixer items and whose item type is not "MIXER_BUILT". A
     * line not yet in the cart gets a fresh group id, while a matching line keeps its own id and
     * only has its count raised by addCartItem. For example, with existing mixer groups 0 and 2,
     * new lines get 3 and then 4.
     */
    public void addMixerCartItem(ItemCart itemCart) {
        if (!itemCart.item.getType().equals("MIXER_BUILT") &&
                itemCart.selectedMixerItems != null && itemCart.selectedMixerItems.size() > 0) {

            boolean alreadyExist = false;

            for (int i = 0, cartItemsSize = cart.getCartItems().size(); i < cartItemsSize; i++) {
                final ItemCart existingItem = cart.getCartItems().get(i);

                if (existingItem.isSameItem(itemCart)) {
                    alreadyExist = true;
                    break;
                }
            }

            if (!alreadyExist) {
                if (nextMixerGroupId < 0) {
                    nextMixerGroupId = calculateNextMixerGroupId();
                }
                itemCart.group_id = nextMixerGroupId;
                nextMixerGroupId++;
            }
        }

        addCartItem(itemCart);
    }

    /**
     * Returns one more than the highest group id among mixer lines in the cart, or 0 when there
     * are none; ids 1 and 4 give 5.
     */
    private int calculateNextMixerGroupId() {
        int id = 0;
        for (ItemCart itemCart : cart.getCartItems()) {
            if (!itemCart.item.getType().equals("MIXER_BUILT") &&
                    itemCart.selectedMixerItems != null && itemCart.selectedMixerItems.size() > 0) {
                if (itemCart.group_id >= id) {
                    id = itemCart.group_id + 1;
                }
            }
        }
        return id;
    }

    /**
     * While true, add, remove and subtotal work on each line's tempInCart, so edits can be staged
     * and later kept or dropped.
     */
    private boolean inTempEditMode = false;

    /**
     * Copies every line's inCart into tempInCart so staged edits start from the current counts; a
     * second call while already on does nothing.
     */
    public void turnOnTempEditMode() {
        if (!inTempEditMode) {
            for (ItemCart ic : cart.getCartItems()) {
                ic.setTempInCart(ic.getInCart());
            }

            inTempEditMode = true;
            recalculateCart();
        }
    }

    /**
     * With saveTempValues, staged counts are copied into inCart; without it, staged changes are
     * dropped and inCart stays as it was. In both cases lines whose inCart is 0 or below are
     * removed, and the figures are recomputed with temp mode off.
     */
    public void turnOffTempEditMode(final boolean saveTempValues) {
        if (inTempEditMode) {

            if (saveTempValues) {
                for (ItemCart ic : cart.getCartItems()) {
                    ic.setInCart(ic.getTempInCart());
                }
            }

            // Lines are collected first and removed after the loop, because removing from the list
            // inside a for-each over it throws ConcurrentModificationException.
            Set<ItemCart> removedSet = new HashSet<ItemCart>();

            for (ItemCart cartItem : cart.getCartItems()) {
                if (cartItem.getInCart() <= 0) {
                    removedSet.add(cartItem);
                }
            }

            cart.getCartItems().removeAll(removedSet);

            inTempEditMode = false;

            recalculateCart();
        }
    }

    /**
     * Fees must be set before tax, because calculateTax reads getFees() for tax on the fee. The
     * total is subtotal plus tip plus tax plus fees: 20.00 + 3.00 + 1.84 + 1.00 gives 25.84.
     */
    private BigDecimal recalculateFeesTaxAndTotal() {

        final BigDecimal tip = getTip();

        fees = calculateFees();

        tax = calculateTax();

        total = subTotal.add(tip).add(tax).add(fees);

        return total;
    }

    /**
     * With a stored promo response, the server's "tax" is used, plus tax on the tip when the
     * counter's tax_on_tip flag is 1. Without one, the counter's rate is applied separately to the
     * subtotal, the fee and the tip according to its three flags. With no response and no counter
     * the result is 0.00.
     */
    private BigDecimal calculateTax() {
        BigDecimal tax = new BigDecimal("0.00");

        if (cart.getJsonResponseStringAfterApplyingPromoCode() != null
                && cart.getJsonResponseStringAfterApplyingPromoCode().length() > 0) {
            try {
                tax = Money.asBigDecimal(
                        cart.getCartResponseJSONAfterApplyingPromoCode().getDouble("tax"));

                // Any failure in this block is caught below. If reading "tax" fails, the result
                // stays 0.00; if only the tip part fails, the server tax is kept.
                if (cart.getCounter().getTax_on_tip() == 1) {
                    double taxPercentage = cart.getCounter().getCollected_tax_rate();
                    BigDecimal percentage = Money.asBigDecimal(taxPercentage);
                    BigDecimal taxOnTip = Money.getPercentage(getTip(),
                        percentage);
                    tax = tax.add(taxOnTip);
                }
            } catch (Exception e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        } else if (cart.getCounter() != null){
            // The three parts start at zero, so a flag left clear adds nothing. For example, with
            // tax_on_total and tax_on_tip set and tax_on_fee clear, parts of 1.60 on the subtotal
            // and 0.24 on the tip give 1.84.
            double taxPercentage = cart.getCounter().getCollected_tax_rate();
            BigDecimal percentage = Money.asBigDecimal(taxPercentage);

            BigDecimal taxOnTip = BigDecimal.ZERO;
            BigDecimal taxOnFee = BigDecimal.ZERO;
            BigDecimal taxOnTotal = BigDecimal.ZERO;

            if (cart.getCounter().getTax_on_tip() == 1) {
                taxOnTip = Money.getPercentage(getTip(), percentage);
            }

            if (cart.getCounter().getTax_on_fee() == 1) {
                // getFees() returns the stored fee, which recalculateFeesTaxAndTotal has just set
                // for the current subtotal.
                taxOnFee = Money.getPercentage(getFees(), percentage);
            }

            if (cart.getCounter().getTax_on_total() == 1) {
                taxOnTotal = Money.getPercentage(subTotal, percentage);
            }

            tax = taxOnTotal.add(taxOnFee).add(taxOnTip);
        }

        return tax;
    }

    /**
     * null until a card type is set, in which case the Amex fee rule can only be met through the
     * user's stored card.
     */
    private String cardType = null;

    /**
     * The fee can depend on the card type, so every change recomputes all figures.
     */
    public void setCardType(String cardType){
        this.cardType = cardType;
        recalculateCart();
    }

    /**
     * True only when the Amex setting is on and either the logged-in user's stored card or the
     * given card type is Amex.
     */
    private boolean shouldReduceFeeByUsingAmex(final String cardType) {
        if (shouldAmexReduceFee && (shouldReduceFeeByUsingAmexForUserWithStoredCard() || (cardType != null && AppUtil.CreditCardType.isAmex(cardType)))) {
            return true;
        }

        return false;
    }

    /**
     * Builds the stored user fresh on each call. It requires a logged-in user with a non-empty
     * stored card number and a card type that AppUtil reports as Amex.
     */
    private boolean shouldReduceFeeByUsingAmexForUserWithStoredCard() {
        final User user = new User(context);

        return User.isUserLoggedIn(context) && user.getCreditCard() != null
                && user.getCreditCard().length() > 0 && user.getCard_type() != null
                && AppUtil.CreditCardType.isAmex(user.getCard_type());
    }

    /**
     * With a stored promo response, the server's "fee" is used as is, and the Amex rule is not
     * applied here; processCheckout sets that fee to 0.00 instead. Otherwise a fee is charged only
     * when the counter's fee flag is 1 and the Amex rule does not apply. It is then either a
     * percentage of the subtotal or the flat convince_fee, and the flat fee is charged only when
     * the cart has lines. With convince_fee 1.5 and two lines the fee is 1.50; with an empty cart
     * it is 0.0.
     */
    private BigDecimal calculateFees() {
        BigDecimal fee = new BigDecimal("0.00");
        if (cart.getJsonResponseStringAfterApplyingPromoCode() != null
                && cart.getJsonResponseStringAfterApplyingPromoCode().length() > 0) {
            try {
                fee = Money.asBigDecimal(cart.getCartResponseJSONAfterApplyingPromoCode()
                        .getDouble("fee"));
            } catch (Exception e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        } else if (cart.getCounter() != null && cart.getCounter().getFee() == 1) {
            if(!shouldReduceFeeByUsingAmex(cardType)) {
                if (cart.getCounter().getFee_in_percent() == 1) {
                    final double conveniencePercentage = cart.getCounter().getConvince_fee();
                    final BigDecimal percentage = Money.asBigDecimal(conveniencePercentage);

                    fee = Money.getPercentage(subTotal, percentage);
                } else {
                    fee = cart.getCartItems() != null
                            && cart.getCartItems().size() > 0 ? Money.asBigDecimal(cart.getCounter().getConvince_fee())
                            : new BigDecimal("0.0");
                }
            }
        }
        return fee;
    }

    /**
     * These three tip choices are worked out from the subtotal alone, whatever tip is currently
     * selected.
     */
    public BigDecimal getTipForTen() {
        return Money.getPercentage(subTotal, new BigDecimal(CartInfo.Tip.TEN.getTipPercentage()));
    }

    public BigDecimal getTipForFifteen() {
        return Money.getPercentage(subTotal, new BigDecimal(CartInfo.Tip.FIFTEEN.getTipPercentage()));
    }

    public BigDecimal getTipForTwenty() {
        return Money.getPercentage(subTotal, new BigDecimal(CartInfo.Tip.TWENTY.getTipPercentage()));
    }

    /**
     * Returns the server's "subtotal" from the stored promo response, or null when there is no
     * response or it cannot be read; null tells calculateSubtotal to sum the lines itself.
     */
    private BigDecimal getSubtotalAfterDiscountOrNull() {
        BigDecimal subtotal = null;

        if (cart.getJsonResponseStringAfterApplyingPromoCode() != null
                && cart.getJsonResponseStringAfterApplyingPromoCode().length() > 0) {
            try {
                subtotal = Money.asBigDecimal(cart.getCartResponseJSONAfterApplyingPromoCode()
                        .getDouble("subtotal"));

            } catch (Exception e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }

        return subtotal;
    }

    /**
     * A server subtotal, when present, replaces the local sum. Otherwise each line with a positive
     * count adds unit cost times count, using tempInCart in temp edit mode and inCart outside it.
     * For example, lines of 3.50 × 2 and 1.25 × 1 give 8.25.
     */
    private void calculateSubtotal() {
        subTotal = getSubtotalAfterDiscountOrNull();

        if (subTotal == null) {
            subTotal = new BigDecimal("0.00");

            for (int i = 0, cartItemsSize = cart.getCartItems().size(); i < cartItemsSize; i++) {
                final ItemCart c = cart.getCartItems().get(i);

                if (inTempEditMode) {
                    if (c.getTempInCart() > 0) {
                        // The unit cost is converted by its decimal form and then multiplied, so no
                        // binary rounding carries into subTotal.
                        subTotal = subTotal.add(Money.getProduct(Money.asBigDecimal(c.getCartItemCost()), c.getTempInCart()));
                    }
                } else {
                    if (c.getInCart() > 0) {
                        subTotal = subTotal.add(Money.getProduct(Money.asBigDecimal(c.getCartItemCost()), c.getInCart()));
                    }
                }
            }
        }
    }

    /**
     * Clears the promo code, the promo id and the stored server response without recomputing.
     * Dropping the response switches subtotal, fee and tax back to local calculation, so every
     * caller recomputes afterwards.
     */
    private void doClearPromoCodeInfo() {
        cartWrapper.setPromoCode("");

        cartWrapper.setPromoId(null);

        cartWrapper.setJsonResponseStringAfterApplyingPromoCode(null);
    }

    public void clearPromoCodeInfo() {
        doClearPromoCodeInfo();
        recalculateCart();
    }

    /**
     * Drops any promo and replaces the line list with a new empty list, then recomputes. The
     * subtotal becomes 0.00, which makes the tip and any percentage fee zero, and a flat fee is
     * 0.0 with no lines.
     */
    public void clearCart() {
        doClearPromoCodeInfo();

        // Clear cart items
        if (cart.getCartItems() != null) {
            cartWrapper.setCartItems(new ArrayList<ItemCart>());
        }

        recalculateCart();
    }

    /**
     * Returns original_subtotal minus subtotal from the stored promo response, so 25.00 and 20.00
     * give 5.00. It returns zero when there is no response or either field is missing, since the
     * exception is swallowed.
     */
    public BigDecimal getDiscount() {
        BigDecimal discount = BigDecimal.ZERO;
        JSONObject jsonObject = cart.getCartResponseJSONAfterApplyingPromoCode();

        if (jsonObject != null) {
            try {
                final double subtotal = jsonObject.getDouble("subtotal");
                final double originalSubtotal = jsonObject.getDouble("original_subtotal");

                discount = Money.asBigDecimal(originalSubtotal).subtract(Money.asBigDecimal(subtotal));

            } catch (Exception e) {

            }
        }
        return discount;
    }

    /**
     * Any previous promo is dropped first, so the fee and tax sent are the figures without a
     * promo. If the server reports the code as applied, the raw response and promo id are stored
     * and the recomputed figures come from the server from then on. If the code is rejected or the
     * request fails, promo data is cleared and the handler gets the server message, or a localized
     * fallback when the message is empty.
     */
    public void applyPromoCode(final String promoCodeString,
                               final CartInfo.CartResponseHandler responseHandler) {

        if (cart.hasAppliedPromoCode()) {
            clearPromoCodeInfo();
            recalculateCart();
        }

        cartWrapper.setPromoCode(promoCodeString);

        // The cart JSON is built from the current lines, with delivery mode and stadium id, and
        // sent with the vendor id, the seat id and the counter's tax_charge_after_discount flag;
        // seat, vendor and tax flag are null when there is no seat or counter.
        final String jsonCart = AppUtil.buildCart(cart.isDelivery(), String.valueOf(cart.getStadium()
                .getId()), cart.getCartItems());

        String seatId = null;

        if (cart.getSeatInfo() != null) {
            seatId = String.valueOf(cart.getSeatInfo().getSeatId());
        }

        final String userId = getUserId(context);

        String vendor_id = null;
        String taxChargeAfterDiscount = null;

        if (cart.getCounter() != null) {
            vendor_id = String.valueOf(cart.getCounter().getId());
            taxChargeAfterDiscount = String.valueOf(cart.getCounter().getTax_charge_after_discount());
        }

        userApi.applyPromoCode(userId, jsonCart, vendor_id, promoCodeString, String.valueOf(getFees()), String.valueOf(getTax()),
                taxChargeAfterDiscount, seatId, apiToken)
                .enqueue(new RestCallback<ResponseBody>() {

                    @Override
                    public void failure(String restErrors, boolean networkError) {
                        clearPromoCodeInfo();
                        recalculateCart();
                        responseHandler.onFailure(null, restErrors);
                    }

                    @Override
                    public void success(ResponseBody body, Response<ResponseBody> response) {
                        String jsonBody = AppUtil.getJsonStringFromResponse(response);

                        // Unknown fields in the response are ignored, so extra server fields do
                        // not make parsing into PromoCode fail.
                        ObjectMapper objectMapper = new ObjectMapper();
                        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                        try {
                            PromoCode promoCode = objectMapper.readValue(jsonBody, PromoCode.class);

                            boolean success = promoCode.getPromo_code_applied();

                            if (success) {
                                cartWrapper.setJsonResponseStringAfterApplyingPromoCode(jsonBody);
                                cartWrapper.setPromoId(promoCode.getPromoId());
                                recalculateCart();
                                responseHandler.onSuccess();
                            } else {
                                clearPromoCodeInfo();
                                recalculateCart();
                                String promoErrorString = promoCode.getPromo_code_message();

                                if(promoErrorString == null || promoErrorString.length() == 0) {
                                    promoErrorString = context.getString(R.string.promo_code_applying_unknown_error);
                                }

                                responseHandler.onFailure(null, promoErrorString);
                            }
                        } catch (IOException e) {
                            Log.w("CCC", e);
                            responseHandler.onFailure(e, "Fail to read response");
                        }
                    }
                });
    }

    /**
     * Asks the server for a Braintree client token for this user and stadium. A successful token
     * goes on to braintreeSetup; a failed call or a token flagged as unsuccessful is reported to
     * the handler when one is given.
     */
    private void getGatewayToken(final Context context, final CartInfo.CartResponseHandler responseHandler) {
        final User user = new User(context);

        userApi.getBraintreeToken(user.getId(), String.valueOf(cart.getStadium().getId()), apiToken)
                .enqueue(new RestCallback<PaymentToken>() {

                    @Override
                    public void failure(String restErrors, boolean networkError) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(null, restErrors);
                        }
                    }

                    @Override
                    public void success(PaymentToken paymentToken, retrofit2.Response<PaymentToken> response) {
                        if (paymentToken.getSuccess()) {
                            braintreeSetup(context, paymentToken.getClientToken(), responseHandler);
                        } else {
                            if (responseHandler != null) {
                                responseHandler.onFailure(null, "Error during retrieving payment token");
                            }
                        }
                    }
                });
    }

    /**
     * Sets up Braintree with the client token, then registers the nonce listener before asking it
     * to tokenize the held card number and expiry. The nonce is stored in trackData and checkout
     * continues in processCheckout; if setup fails, the handler gets an error.
     */
    private void braintreeSetup(final Context context, String clientToken, final CartInfo.CartResponseHandler responseHandler) {
        APCBraintree.setup(context, clientToken, new APCBraintree.BraintreeSetupFinishedListener() {
            @Override
            public void onBraintreeSetupFinished(boolean setupSuccessful, APCBraintree cachedBraintree, String errorMessage, Exception error) {
                if (setupSuccessful) {
                    APCCardBuilder cardBuilder = new APCCardBuilder()
                            .cardNumber(customCreditCardNumber)
                            .expirationDate(customCreditCardExpDate);


                    cachedBraintree.addListener(new APCBraintree.PaymentMethodNonceListener() {
                        @Override
                        public void onPaymentMethodNonce(String paymentMethodNonce) {
                            trackData = paymentMethodNonce;
                            processCheckout(context, responseHandler);
                        }
                    });

                    cachedBraintree.tokenize(cardBuilder);
                } else {
                    if (responseHandler != null) {
                        responseHandler.onFailure(null, "Error during retrieving payment token");
                    }
                }
            }
        });
    }

    /**
     * Stores the card details and card type, then recomputes, since the card type can change the
     * fee. When both card fields are present and the stadium uses Braintree, the sandbox gateway
     * uses the card number itself as trackData, while the live gateway fetches a token first. In
     * any other case the order goes straight to processCheckout with the plain card fields, which
     * may be null.
     */
    public void checkout(final Context context, String creditCardNumber, String creditCardExpDate, String cardType, final CartInfo.CartResponseHandler responseHandler) {
        customCreditCardNumber = creditCardNumber;
        customCreditCardExpDate = creditCardExpDate;
        // A token or sandbox number from an earlier checkout must not stand in for this card.
        trackData = null;
        creditCardType = cardType;
        setCardType(cardType);

        if (customCreditCardExpDate != null && customCreditCardNumber != null && cart.getStadium().getUseBraintree() == 1) {
            final boolean useSandboxGateway = cart.getStadium().usesSandboxGateway();
            if (useSandboxGateway) {
                trackData = creditCardNumber;
                processCheckout(context, responseHandler);
            } else {
                getGatewayToken(context, responseHandler);
            }
        } else {
            processCheckout(context, responseHandler);
        }
    }

    /**
     * API token from settings, sent with every request.
     */
    private final String apiToken;

    /**
     * Filled from a successful card checkout response and passed into the OrderCheckoutSummary for
     * that order.
     */
    private String checkoutResponseChaseVoucherAmountString;
    private String checkoutCardType;
    private String checkoutResponseCardLastFour;

    /**
     * With an applied promo and a readable stored response, that response is reused as the cart
     * JSON; without one, getCart asks the server to price the cart first. When the Amex rule
     * applies, the response's fee becomes "0.00" and its tax becomes the locally computed tax. The
     * edited JSON is written back as the stored string so later readings of the fee and tax see
     * the new values.
     */
    private void processCheckout(Context context, final CartInfo.CartResponseHandler responseHandler) {
        JSONObject cartResponse = cart.getCartResponseJSONAfterApplyingPromoCode();

        if (cart.hasAppliedPromoCode() && cartResponse != null) {

            if (shouldReduceFeeByUsingAmex(creditCardType)) {
                BigDecimal tax = getTax();

                try {
                    cartResponse.remove("tax");
                    cartResponse.remove("fee");
                    cartResponse.put("tax", String.valueOf(tax));
                    cartResponse.put("fee", "0.00");
                } catch (JSONException e) {
                    Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                }
            }

            cartWrapper.setJsonResponseStringAfterApplyingPromoCode(cartResponse.toString());

            checkoutWithCart(context, cart.getJsonResponseStringAfterApplyingPromoCode(), responseHandler);
        } else {
            getCart(context, responseHandler);
        }
    }

    /**
     * A null cart JSON fails at once with the payment error. Otherwise a request id is fetched
     * first, and the order is posted with it, together with the current subtotal, tip, fee and
     * tax. The plain card number and expiry are sent only when trackData is null; otherwise the
     * gateway name "braintree" and trackData are sent in their place.
     */
    private void checkoutWithCart(final Context context, final String jsonCart,
                                  final CartInfo.CartResponseHandler responseHandler) {
        if (jsonCart != null) {
            final String userId = getUserId(context);

            String seatId = null;
            if (cart.getSeatInfo() != null) {
                seatId = String.valueOf(cart.getSeatInfo().getSeatId());
            }

            String counterId = null;
            if (cart.getCounter() != null) {
                counterId = String.valueOf(cart.getCounter().getId());
            }

            final String deliveryModeName = cart.getDeliveryType();
            String mobile = ObmevexSession.getInstance(context).getUserInfoStoringType(context, ObmevexSession.UserInfoStoringTypes.UserMobileStoringType);
            String secondary_email = ObmevexSession.getInstance(context).getUserInfoStoringType(context, ObmevexSession.UserInfoStoringTypes.UserEmailStoringType);

            final String finalCounterId = counterId;
            final String finalSeatId = seatId;

            // Long.parseLong throws NumberFormatException when the stored user id is null or not a
            // whole number.
            Call<CheckoutRequestId> checkoutRequestIdCall = userApi.getRequestId(apiToken, Long.parseLong(userId));

            // The order call is created later, inside the success callback. A one-element array
            // lets the failure callback, which must capture a final variable, reach that call to
            // clone it.
            final Call<ResponseBody>[] checkoutCallHolder = new Call[]{null};

            checkoutRequestIdCall
                    .enqueue(new RestCallback<CheckoutRequestId>() {
                        @Override
                        public void failure(String restErrors, boolean networkError) {
                            responseHandler.onFailure(null, restErrors);
                        }

                        @Override
                        public void success(CheckoutRequestId result, retrofit2.Response<CheckoutRequestId> response) {
                            mCheckoutRequestId = result.getRequestId();

                            checkoutCallHolder[0] = userApi.checkout(jsonCart,
                                    userId, String.valueOf(cart.getStadium().getId()), finalCounterId, String.valueOf(subTotal), String.valueOf(getTip()), String.valueOf(getFees()),
                                    String.valueOf(getTax()), deliveryModeName, "sdk_client_android", sourceJSONParameter,
                                    trackData == null ? customCreditCardNumber : null, "1", trackData == null ? customCreditCardExpDate : null,
                                    trackData != null ? "braintree" : null, trackData,
                                    finalSeatId, mobile, secondary_email, "2.5", apiToken, mCheckoutRequestId);

                            checkoutCallHolder[0].enqueue(new RestCallback<ResponseBody>() {
                                @Override
                                public void success(ResponseBody body, retrofit2.Response<ResponseBody> responseObject) {

                                    // Card details are dropped as soon as the server answers with
                                    // an HTTP success, whether or not the order itself succeeded.
                                    customCreditCardExpDate = null;
                                    customCreditCardNumber = null;

                                    String confirmationCode = null;
                                    String orderId = null;
                                    String response = AppUtil.getJsonStringFromResponse(responseObject);
                                    String waitTime = null;

                                    try {
                                        JSONObject responseJSON = new JSONObject(response);

                                        // optBoolean gives false when "success" is missing or the
                                        // body is not the expected shape, so such responses go to
                                        // the error branch below.
                                        if (responseJSON.optBoolean("success")) {
                                            orderId = responseJSON.getString("order_id");
                                            confirmationCode = responseJSON.getString("confirmation_code");

                                            try {
                                                waitTime = responseJSON.getJSONArray("items").getJSONObject(0).getString("waittime");
                                            } catch (JSONException e) {
                                                // Server didn't provide 'WaitTime', we will use value from Counter class
                                            }

                                            // Order id and confirmation code are read before these
                                            // fields, so if one of these is missing the exception
                                            // is logged and the order still counts as placed
                                            // below.
                                            checkoutResponseOriginalSubtotal = new BigDecimal(responseJSON.getString("original_subtotal"));
                                            checkoutResponseSubtotal = new BigDecimal(responseJSON.getString("subtotal"));
                                            checkoutResponseCardLastFour = responseJSON.getString("card_number_last_four");
                                            checkoutCardType = responseJSON.getString("card_type");

                                            checkoutResponseChaseVoucherAmountString = responseJSON.getString("chase_merch_voucher_earned_amount");
                                        }

                                    } catch (JSONException e) {
                                        Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                                    }
                                    // Falls back to the counter's wait time when the response gave
                                    // none or could not be read.
                                    if(waitTime == null) {
                                        waitTime = cart.getCounter().getWaitTime(context);
                                    }

                                    // Both values present means the order was placed. The summary
                                    // is built from a clone before clearCart empties the cart, and
                                    // the drink limit is counted before clearing because it reads
                                    // the lines. onSuccess runs last, when getOrderSummary already
                                    // returns the new summary.
                                    if (confirmationCode != null && orderId != null) {

                                        orderSummary = new OrderCheckoutSummary(cloneCart(cart),
                                                checkoutCardType, checkoutResponseCardLastFour,
                                                checkoutResponseChaseVoucherAmountString,
                                                checkoutResponseOriginalSubtotal, checkoutResponseSubtotal,
                                                confirmationCode, orderId, waitTime);

                                        if (cart.getCounter() != null && cart.getCounter().getAlcohol() != null && cart.getCounter().getAlcohol().isAlcoholLimitPerEventEnabled() == 1) {
                                            processPerEventDrinkLimit(context);
                                        }

                                        clearCart();

                                        responseHandler.onSuccess();
                                    } else {
                                        // The body is parsed again for "error"; a missing field or
                                        // a body that is not JSON reaches the handler as that
                                        // exception's message.
                                        try {
                                            JSONObject errorJson = new JSONObject(response);
                                            responseHandler.onFailure(null, errorJson.getString("error"));
                                        } catch (JSONException e) {
                                            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                                            responseHandler.onFailure(e, e.getLocalizedMessage());
                                        }
                                    }
                                }

                                @Override
                                public void failure(String restErrors, boolean networkError) {
                                    // A Retrofit call can run only once, so extended handlers get
                                    // a clone of the order call and this callback, which lets them
                                    // send the same request again.
                                    if (responseHandler instanceof CartInfo.ExtendedCartResponseHandler) {
                                        ((CartInfo.ExtendedCartResponseHandler) responseHandler).onFailure(null, restErrors, checkoutCallHolder[0].clone(), this);
                                    } else {
                                        responseHandler.onFailure(null, restErrors);
                                    }
                                }
                            });
                        }
                    });

        } else {
            responseHandler.onFailure(null, context.getString(R.string.error_payment));
        }
    }

    /**
     * Clears the session's promo id when the cart's promo code equals it and a promo response is
     * stored; other cases leave the session unchanged.
     */
    private void clearInjectedPromoCode(Context context) {

        boolean promoInjected = cart.getPromoCode() != null
                && ObmevexSession.getInstance(context).getPromoId() != null
                && cart.getPromoCode().equals(ObmevexSession.getInstance(context).getPromoId());

        if (cart.getCartResponseJSONAfterApplyingPromoCode() != null && promoInjected) {
            ObmevexSession.getInstance(context).setPromoId("");
        }

    }

    /**
     * Counts alcoholic units: each line whose item has is_alcohol 1 adds one per loop step while j
     * is below its count, so a count of 1.5 adds 2. The total is added to the stored per-event
     * quantity, for example 3 on top of 4 gives 7. When the stored quantity was 0, the current
     * time is also saved as the last alcohol order.
     */
    private void processPerEventDrinkLimit(Context context) {
        int alcohol_count = 0;

        if(cart.getCartItems() != null && cart.getCartItems().size() > 0){
            for(int i = 0; i < cart.getCartItems().size(); i++){
                for(int j = 0; j < cart.getCartItems().get(i).getInCart(); j++){
                    if(cart.getCartItems().get(i).item.getIs_alcohol() == 1) {
                        alcohol_count++;
                    }
                }
            }
        }

        if(alcohol_count > 0) {
            int perEventQuantityBefore = SharedPreferencesUtil.getSharedPreferencesInt(context, "per_event_drink_limit_quantity", 0);

            if(perEventQuantityBefore == 0){
                SharedPreferencesUtil.putSharedPreferencesLong(context, "per_event_drink_limit_last_alcohol_order", new Date().getTime());
            }
            SharedPreferencesUtil.putSharedPreferencesInt(context, "per_event_drink_limit_quantity", alcohol_count + perEventQuantityBefore);
        }
    }

    /**
     * Asks the server to price the current cart with its promo code string, and passes the raw
     * response body to checkoutWithCart as the cart JSON. A failed request goes straight to the
     * handler.
     */
    private void getCart(final Context context, final CartInfo.CartResponseHandler responseHandler) {

        final String jsonCart = AppUtil
                .buildCart(cart.isDelivery(), String.valueOf(cart.getStadium().getId()), cart.getCartItems());

        final String userId = getUserId(context);

        String vendorId = null;

        if (cart.getCounter() != null) {
            vendorId = String.valueOf(cart.getCounter().getId());
        }

        String seatId = null;
        if (cart.getSeatInfo() != null) {
            seatId = String.valueOf(cart.getSeatInfo().getSeatId());
        }

        userApi.getCart(jsonCart, userId, vendorId, cart.getPromoCode(), seatId, apiToken)
                .enqueue(
                        new RestCallback<ResponseBody>() {

                            @Override
                            public void failure(String restErrors, boolean networkError) {
                                responseHandler.onFailure(null, restErrors);
                            }

                            @Override
                            public void success(ResponseBody body, retrofit2.Response<ResponseBody> responseObject) {
                                String response = AppUtil.getJsonStringFromResponse(responseObject);

                                Log.i("CartCheckoutCtrl", "JSON cart from server: " + response);

                                checkoutWithCart(context, response, responseHandler);
                            }
                        });
    }

    /**
     * Bundle keys for the confirmation data that miniCheckout passes to
     * ExtendedCartResponseHandler.onSuccess.
     */
    public interface MiniCheckoutDataConstants {
        String EXTRA_MINI_CART_LIST = "com.valtetro.android.MiniCheckoutDataConstants.MINI_CART_LIST";
        String EXTRA_PAYMENTS = "com.valtetro.android.MiniCheckoutDataConstants.PAYMENTS";
        String EXTRA_TOTAL = "com.valtetro.android.MiniCheckoutDataConstants.TOTAL";
        String EXTRA_COUNTER = "counter";
        String EXTRA_ORDER_CHECKOUT_SUMMARY = "com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY";
    }

    /**
     * Fetches a request id first and runs the Runnable defined below only from that call's success
     * callback; a failed id request goes straight to the handler. The Runnable builds the payments
     * and item lines as JSON and posts them with the tip, fee, tax, venue, counter and user.
     */
    public final void miniCheckout(final ArrayList<PaymentMethod> selectedPaymentMethods, final CartInfo.CartResponseHandler responseHandler) {
        final Runnable miniCheckout = new Runnable() {
            @Override
            public void run() {
                Log.d("MiniCheckoutRun" + this.hashCode(), "run()");
                User user = new User(context);
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                EncryptUtils encryptUtils = EncryptUtils.newInstance(context);

                PaymentInfo[] paymentInfos = new PaymentInfo[selectedPaymentMethods.size()];

                for (int i = 0; i < selectedPaymentMethods.size(); i++) {
                    PaymentMethod paymentMethod = selectedPaymentMethods.get(i);

                    // Campus card entries carry the encrypted card number, card_encoded 1, payment
                    // type "11" and subtype "6". Other methods send an empty number, 0, "1" and a
                    // null subtype. Each amount is the method's own amount, or the full total when
                    // that amount is null.
                    boolean campusCard = paymentMethod.getMethodType() == PaymentMethod.PaymentMethodType.CAMPUS_CARD;

                    paymentInfos[i] = new PaymentInfo(Money.FORMAT_AMOUNT.format(paymentMethod.getAmount() == null ? getTotal() : paymentMethod.getAmount()), campusCard ? 1 : 0,
                            user.getName(), campusCard ? encryptUtils.encryptString(paymentMethod.getExtraData().getString("cardNumber")) : "",
                            "cnp", "", i, campusCard ? "11" : "1",
                            0, campusCard ? "6" : null);
                }

                // One MiniCartItem per cart line, built from inCart (not the staged count). The
                // campus order type goes in as fastPassLane, and the current time, formatted as
                // yyyy-MM-dd'T'HH:mm:ss in the US locale, is encrypted into xSubmitDate.
                ArrayList<MiniCartItem> miniCartItems = new ArrayList<MiniCartItem>(cart.getCartItems().size());
                for (int i = 0; i < cart.getCartItems().size(); i++) {
                    ItemCart itemCart = cart.getCartItems().get(i);

                    MiniCartItem miniCartItem = new MiniCartItem(String.valueOf(itemCart.getCartItemCost()),
                            cart.getCampusSelectedOrderType(), String.valueOf(itemCart.item.getId()),
                            String.valueOf(itemCart.getInCart()), String.valueOf(itemCart.item.getCost()),
                            encryptUtils.encryptString(dateFormat.format(new Date())));

                    miniCartItem.setItem(itemCart.item);

                    // Add-on ids are collected only when the line has add-ons; otherwise the list
                    // stays null and the Parcel writes flag 0.
                    if (itemCart.selectedAdditionalItem != null && itemCart.selectedAdditionalItem.size() > 0) {
                        ArrayList<Long> addItems = new ArrayList<>();
                        for (int j = 0; j < itemCart.selectedAdditionalItem.size(); j++) {
                            addItems.add(Long.valueOf(itemCart.selectedAdditionalItem.get(j).getId()));
                        }

                        miniCartItem.setAdditionalItems(addItems);
                    }

                    miniCartItems.add(miniCartItem);
                }

                ObjectMapper mapper = new ObjectMapper();

                try {
                    // Snake_case naming turns camelCase getters into names such as unit_cost and
                    // payment_index. The explicit additional_item name is kept as given.
                    mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
                    String payments = mapper.writeValueAsString(paymentInfos);
                    String miniCart = mapper.writeValueAsString(miniCartItems);

                    String dormId = null;
                    String roomNumber = null;

                    final Bundle deliveryAddress = cart.getCampusSelectedDeliveryAddressData();

                    // Dorm id and room are sent only when the campus delivery bundle holds data.
                    // Bundle.getLong gives 0 when its key is missing.
                    if (deliveryAddress != null && !deliveryAddress.isEmpty()) {
                        dormId = String.valueOf(deliveryAddress.getLong("CartInfo.CampusDeliveryAddress.DORM_ID"));
                        roomNumber = deliveryAddress.getString("CartInfo.CampusDeliveryAddress.DORM_ROOM");
                    }

                    String promoInfo = null;

                    // Promo JSON, written as promo_id through the same naming strategy, is sent
                    // only when the cart has a non-empty promo id; otherwise the parameter is
                    // null.
                    if (!TextUtils.isEmpty(cart.getPromoId())) {
                        PromoInfo info = new PromoInfo();
                        info.setPromoId(cart.getPromoId());
                        promoInfo = mapper.writeValueAsString(info);
                    }

                    final retrofit2.Call<ResponseBody> call = userApi.miniCheckout(apiToken, miniCart, payments, String.valueOf(getTip()), dormId, roomNumber,
                            cart.getCounter().getVenue_id(), cart.getCounter().getId(), Long.valueOf(user.getId()),
                            encryptUtils.encryptString(dateFormat.format(new Date())), promoInfo, "sdk_client_android", mCheckoutRequestId, String.valueOf(getFees()), String.valueOf(getTax()));

                    call.enqueue(new RestCallback<ResponseBody>() {
                        @Override
                        public void failure(String restErrors, boolean networkError) {
                            Log.w("CartCheckout", "failure: " + restErrors, null);
                            if (responseHandler instanceof CartInfo.ExtendedCartResponseHandler) {
                                ((CartInfo.ExtendedCartResponseHandler) responseHandler).onFailure(null, restErrors, call.clone(), this);
                            } else {
                                responseHandler.onFailure(null, restErrors);
                            }
                        }

                        @Override
                        public void success(ResponseBody body, retrofit2.Response<ResponseBody> response) {
                            Log.i("CartCheckout", "success: " + body);

                            // Any HTTP success marks the request id as used, whether or not the
                            // order succeeded.
                            mCheckoutRequestId = -1;

                            try {
                                final JSONObject jsonResponse = new JSONObject(AppUtil.getJsonStringFromResponse(response));

                                if (jsonResponse.optBoolean("success", false)) {

                                    final String orderId = jsonResponse.getString("order_id");
                                    final String confirmationCode = jsonResponse.getString("confirmation_code");

                                    String waitTime = null;

                                    try {
                                        waitTime = jsonResponse.getJSONArray("items").getJSONObject(0).getString("waittime");
                                    } catch (JSONException e) {
                                        // Server didn't provide 'WaitTime', we will use value from Counter class
                                    }

                                    checkoutResponseOriginalSubtotal = new BigDecimal(jsonResponse.getString("original_subtotal"));
                                    checkoutResponseSubtotal = new BigDecimal(jsonResponse.getString("subtotal"));

                                    if (waitTime == null) {
                                        waitTime = cart.getCounter().getWaitTime(context);
                                    }

                                    // Mini checkout summaries carry null card type, last four and
                                    // voucher amount, and only the subtotals and order details
                                    // from the response.
                                    OrderCheckoutSummary orderCheckoutSummary = new OrderCheckoutSummary(cloneCart(cart), null, null,
                                            null, checkoutResponseOriginalSubtotal, checkoutResponseSubtotal, confirmationCode, orderId, waitTime);

                                    // The total is read into the Bundle here, before clearCart
                                    // below resets the figures; moving clearCart earlier would
                                    // send the emptied cart's total instead.
                                    Bundle orderConfirmationData = new Bundle();
                                    orderConfirmationData.putParcelable(MiniCheckoutDataConstants.EXTRA_COUNTER, cart.getCounter());
                                    orderConfirmationData.putParcelableArrayList(MiniCheckoutDataConstants.EXTRA_MINI_CART_LIST, miniCartItems);
                                    orderConfirmationData.putParcelableArrayList(MiniCheckoutDataConstants.EXTRA_PAYMENTS, selectedPaymentMethods);
                                    orderConfirmationData.putDouble(MiniCheckoutDataConstants.EXTRA_TOTAL, getTotal().doubleValue());
                                    orderConfirmationData.putParcelable(MiniCheckoutDataConstants.EXTRA_ORDER_CHECKOUT_SUMMARY, orderCheckoutSummary);

                                    if (cart.getCounter() != null && cart.getCounter().getAlcohol() != null && cart.getCounter().getAlcohol().isAlcoholLimitPerEventEnabled() == 1) {
                                        processPerEventDrinkLimit(context);
                                    }

                                    // The plain onSuccess runs first, then extended handlers also
                                    // receive the Bundle. The cart is cleared only after both, so
                                    // handlers still see its lines and figures.
                                    responseHandler.onSuccess();
                                    if (responseHandler instanceof CartInfo.ExtendedCartResponseHandler) {
                                        ((CartInfo.ExtendedCartResponseHandler) responseHandler).onSuccess(orderConfirmationData);
                                    }

                                    clearCart();
                                } else {
                                    // A missing "error" field throws JSONException, which reaches
                                    // the handler as that exception's message.
                                    responseHandler.onFailure(null, jsonResponse.getString("error"));
                                }
                            } catch (JSONException e) {
                                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                                responseHandler.onFailure(e, e.getLocalizedMessage());
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                    responseHandler.onFailure(e, e.getLocalizedMessage());
                }
            }
        };

        // Runs before the Runnable; the stored user id must parse as a long, or
        // NumberFormatException is thrown here.
        User user = new User(context);

        Call<CheckoutRequestId> checkoutRequestIdCall = userApi.getRequestId(apiToken, Long.parseLong(user.getId()));

        checkoutRequestIdCall
                .enqueue(new RestCallback<CheckoutRequestId>() {
                    @Override
                    public void failure(String restErrors, boolean networkError) {
                        responseHandler.onFailure(null, restErrors);
                    }

                    @Override
                    public void success(CheckoutRequestId result, retrofit2.Response<CheckoutRequestId> response) {

                        mCheckoutRequestId = result.getRequestId();

                        miniCheckout.run();
                    }
                });
    }

    /**
     * Written by Jackson as a JSON object holding the promo id, and sent as the promo info
     * parameter of miniCheckout.
     */
    public static class PromoInfo {
        private String promoId;

        public String getPromoId() {
            return promoId;
        }

        public void setPromoId(String promoId) {
            this.promoId = promoId;
        }
    }

    /**
     * Recomputed on each call from the current subtotal and the cart's numeric tip value, unlike
     * fees and tax, which are stored.
     */
    public BigDecimal getTip() {
        return Money.getPercentage(subTotal, Money.asBigDecimal(cart.getTipValue()));
    }

    /**
     * Builds the stored user from the context on each call and returns its id as stored.
     */
    public String getUserId(Context context) {
        return new User(context).getId();
    }

    /**
     * Sets the new counter, then clears the cart and promo when it compares as different from the
     * previous one. When they compare equal, nothing is recomputed, so fee and tax keep the
     * earlier values until the next recalculation.
     */
    public void setCounter(final com.valtetro.android.data.Counter counter) {
        final com.valtetro.android.data.Counter currentCounter = cart.getCounter();
        cartWrapper.setCounter(counter);
        if (counter.compareTo(currentCounter) != 0) {
            clearCart();
        }
    }

    /**
     * Neither this nor the next setter recomputes the figures; they change only on the next
     * recalculation.
     */
    public void setPromoCode(String promo_code) {
        cartWrapper.setPromoCode(promo_code);
    }

    public void setJsonResponseStringAfterApplyingPromoCode(
            String jsonResponseStringAfterApplyingPromoCode) {
        cartWrapper.setJsonResponseStringAfterApplyingPromoCode(jsonResponseStringAfterApplyingPromoCode);
    }

    /**
     * Keeps the enum and the numeric tip value in step, then recomputes so the tip and total
     * reflect it.
     */
    public void setEnumTip(CartInfo.Tip enum_tip) {
        cartWrapper.setEnumTip(enum_tip);
        cartWrapper.setTipValue(enum_tip.getTipPercentage());
        recalculateCart();
    }

    public void setSeatInfo(SeatInfo seatInfo) {
        cartWrapper.setSeatInfo(seatInfo);
    }

    public OrderCheckoutSummary getOrderSummary() {
        return orderSummary;
    }

    /**
     * Becomes each mini checkout line's fastPassLane, and is copied by cloneCart into order
     * summaries.
     */
    public void setCampusSelectedOrderType(String orderType) {
        cartWrapper.setCampusSelectedOrderType(orderType);
    }

    /**
     * miniCheckout reads the dorm id and room from this Bundle; a null or empty Bundle sends
     * neither.
     */
    public void setCampusSelectedDeliveryAddressData(Bundle selectedDeliveryAddressData) {
        cartWrapper.setCampusSelectedDeliveryAddressData(selectedDeliveryAddressData);
    }
}
