/*
 * Carries the outcome of a checkout as one immutable Parcelable value: cart info, card type and
 * last four digits, voucher amount text, original and final subtotals, confirmation code, order id
 * and wait time. Every field is final and set once, either by the public constructor or by the
 * Parcel constructor that CREATOR calls, and only getters read it back. writeToParcel and the
 * Parcel constructor share a field order that differs from the constructor's parameter order, so
 * both must be edited together.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class OrderCheckoutSummary implements Parcelable {


    public static final String EXTRA_ORDER_CHECKOUT_SUMMARY = "com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY";

    private final CartInfo cart;
    private final String checkoutCardType;
    private final String checkoutResponseCardLastFour;
    private final String checkoutResponseChaseVoucherAmountString;
    private final BigDecimal checkoutResponseOriginalSubtotal;
    private final BigDecimal checkoutResponseSubtotal;
    private final String savedConfirmationCode;
    private final String savedOrderId;
    private final String waitTime;

    /**
     * Stores each argument as given with no checks, so any value, including null, may reach the
     * getters; cart and the BigDecimals are kept by reference.
     */
    public OrderCheckoutSummary(CartInfo cart, String checkoutCardType, String checkoutResponseCardLastFour, String checkoutResponseChaseVoucherAmountString,
            BigDecimal checkoutResponseOriginalSubtotal, BigDecimal checkoutResponseSubtotal, String savedConfirmationCode, String savedOrderId, String waitTime) {
        this.cart = cart;
        this.checkoutCardType = checkoutCardType;
        this.checkoutResponseCardLastFour = checkoutResponseCardLastFour;
        this.checkoutResponseChaseVoucherAmountString = checkoutResponseChaseVoucherAmountString;
        this.checkoutResponseOriginalSubtotal = checkoutResponseOriginalSubtotal;
        this.checkoutResponseSubtotal = checkoutResponseSubtotal;
        this.savedConfirmationCode = savedConfirmationCode;
        this.savedOrderId = savedOrderId;
        this.waitTime = waitTime;
    }

    /**
     * Reads cart first, then the six strings, then the two BigDecimals, the same sequence
     * writeToParcel uses. A read out of step would assign one field's data to another.
     */
    protected OrderCheckoutSummary(Parcel in) {
        cart = in.readParcelable(CartInfo.class.getClassLoader());
        checkoutResponseCardLastFour = in.readString();
        checkoutResponseChaseVoucherAmountString = in.readString();
        checkoutCardType = in.readString();
        waitTime = in.readString();
        savedConfirmationCode = in.readString();
        savedOrderId = in.readString();
        // BigDecimal is not Parcelable, so it travels through readValue and writeValue, which
        // handle it as a Serializable value; a null subtotal comes back as null.
        checkoutResponseOriginalSubtotal = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        checkoutResponseSubtotal = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
    }

    /**
     * Rebuilds a summary through the protected Parcel constructor; newArray only allocates.
     */
    public static final Creator<OrderCheckoutSummary> CREATOR = new Creator<OrderCheckoutSummary>() {
        @Override
        public OrderCheckoutSummary createFromParcel(Parcel in) {
            return new OrderCheckoutSummary(in);
        }

        @Override
        public OrderCheckoutSummary[] newArray(int size) {
            return new OrderCheckoutSummary[size];
        }
    };

    public CartInfo getCart() {
        return cart;
    }

    public String getCheckoutCardType() {
        return checkoutCardType;
    }

    public String getCheckoutResponseCardLastFour() {
        return checkoutResponseCardLastFour;
    }

    public String getCheckoutResponseChaseVoucherAmountString() {
        return checkoutResponseChaseVoucherAmountString;
    }

    public BigDecimal getCheckoutResponseOriginalSubtotal() {
        return checkoutResponseOriginalSubtotal;
    }

    public BigDecimal getCheckoutResponseSubtotal() {
        return checkoutResponseSubtotal;
    }

    public String getSavedConfirmationCode() {
        return savedConfirmationCode;
    }

    public String getSavedOrderId() {
        return savedOrderId;
    }

    public String getWaitTime() {
        return waitTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must keep the same order as the Parcel constructor; cart goes through writeParcelable, which
     * also records a null cart.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(cart, flags);
        dest.writeString(checkoutResponseCardLastFour);
        dest.writeString(checkoutResponseChaseVoucherAmountString);
        dest.writeString(checkoutCardType);
        dest.writeString(waitTime);
        dest.writeString(savedConfirmationCode);
        dest.writeString(savedOrderId);
        dest.writeValue(checkoutResponseOriginalSubtotal);
        dest.writeValue(checkoutResponseSubtotal);
    }
}
