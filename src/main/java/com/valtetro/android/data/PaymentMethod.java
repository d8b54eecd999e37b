/*
 * Describes one way of paying: a method type and an item id, an optional amount, and a Bundle of
 * extra data. It carries these across Android Parcels. Every constructor that takes values chains
 * to the four-argument one, which puts an empty Bundle in place of a null one. writeToParcel and
 * the Parcel constructor must agree on field order: type ordinal, item id, a presence byte, the
 * amount only when that byte says so, then the Bundle. Equality and hashing use type, item id and
 * amount, and leave the extra data out.
 */
package com.valtetro.android.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PaymentMethod implements Parcelable {
    /**
     * Keys for entries that callers put in the extraData Bundle; nothing in this class reads them.
     */
    public static final String EXTRA_CARD_FULL_NUMBER = "cardNumber";
    public static final String EXTRA_CARD_EXPIRATION_DATE = "expiration_date";
    public static final String EXTRA_CARD_TYPE = "card_type";

    public enum PaymentMethodType{
        CAMPUS_CARD,
        CREDIT_CARD,
    }

    // Easy way for serving the parcelable flags through single byte. In case of having "amount" field assigned, then it's flag will be set to true.
    private static final byte HAS_AMOUNT = 1;
    /**
     * The Parcel constructor compares the byte only with HAS_AMOUNT, so any other value read back
     * leaves amount null.
     */
    private static final byte HAS_NO_AMOUNT = 0;

    private PaymentMethodType methodType;
    private String paymentItemId;
    private Double amount; // Can be null
    private Bundle extraData;

    /**
     * The cast to Double selects the overload taking an amount rather than the one taking a
     * Bundle, since a bare null would fit both.
     */
    public PaymentMethod(PaymentMethodType methodType, String paymentItemId) {
        this(methodType, paymentItemId, (Double) null);
    }

    public PaymentMethod(PaymentMethodType methodType, String paymentItemId, Double amount) {
        this(methodType, paymentItemId, amount, new Bundle());
    }

    public PaymentMethod(PaymentMethodType methodType, String paymentItemId, Bundle extraData){
        this(methodType, paymentItemId, null, extraData);
    }

    public PaymentMethod(PaymentMethodType methodType, String paymentItemId, Double amount, Bundle extraData) {
        this.methodType = methodType;
        this.paymentItemId = paymentItemId;
        this.amount = amount;
        // A null Bundle is replaced with an empty one, so objects built through these constructors
        // always return a non-null getExtraData.
        this.extraData = extraData == null ? new Bundle() : extraData;
    }

    /**
     * Leaves every field null, extraData included, until a caller or a framework fills them.
     */
    public PaymentMethod(){}

    public PaymentMethodType getMethodType() {
        return methodType;
    }

    public String getPaymentItemId() {
        return paymentItemId;
    }

    public Double getAmount() {
        return amount;
    }

    public Bundle getExtraData() {
        return extraData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum travels as its ordinal, so reordering or inserting PaymentMethodType constants
        // changes how existing parcels read back; for example, CREDIT_CARD is written as 1.
        dest.writeInt(methodType.ordinal());
        dest.writeString(paymentItemId);
        // A Parcel has no null double, so a marker byte goes first and the double follows only
        // when an amount exists.
        if(amount != null){
            dest.writeByte(HAS_AMOUNT);
            dest.writeDouble(amount);
        }else{
            dest.writeByte(HAS_NO_AMOUNT);
        }
        dest.writeBundle(extraData);
    }

    public static final Parcelable.Creator<PaymentMethod> CREATOR = new Parcelable.Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel in) {
            return new PaymentMethod(in);
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };

    protected PaymentMethod(Parcel in) {
        // Indexing values() with the stored ordinal reverses the write, and an out-of-range int
        // throws ArrayIndexOutOfBoundsException.
        methodType = PaymentMethodType.values()[in.readInt()];
        paymentItemId = in.readString();
        // When the marker is not HAS_AMOUNT, no double is read, which keeps the next read lined up
        // with the Bundle.
        if (in.readByte() == HAS_AMOUNT) {
            amount = in.readDouble();
        }
        // This class's loader is passed so that Parcelable values stored inside the Bundle can be
        // resolved when it is read.
        extraData = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if(this == o){
            return true;
        }
        if(o == null || getClass() != o.getClass()){
            return false;
        }

        PaymentMethod that = (PaymentMethod) o;
        // check main fields
        if(!(methodType == that.methodType && paymentItemId.equals(that.paymentItemId))){
            return false;
        }

        // check amounts for equality
        return amount != null ? amount.equals(that.amount) : that.amount == null;
    }

    @Override
    public int hashCode() {
        // The same three fields as equals are combined with the usual multiplier of 31, so equal
        // objects hash alike and extraData affects neither.
        int result = methodType.hashCode();
        result = 31 * result + paymentItemId.hashCode();
        result = 31 * result + (amount != null ? amount.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PaymentMethod{");
        sb.append("methodType=").append(methodType);
        sb.append(", paymentItemId='").append(paymentItemId).append('\'');
        sb.append(", amount=").append(amount);
        sb.append('}');
        return sb.toString();
    }
}
