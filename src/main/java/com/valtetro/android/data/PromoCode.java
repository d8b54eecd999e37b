/*
 * Holds the result of applying a promo code to an order: the subtotal after and before the promo,
 * the code itself, whether it was applied, a message and a promo id. Jackson binds JSON keys to
 * the fields through JsonProperty. The same object is written to and rebuilt from an Android
 * Parcel. readFromParcel must consume values in exactly the order writeToParcel emits them,
 * because a Parcel carries no field names.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PromoCode implements Parcelable {
    @JsonProperty("subtotal")
    private double subtotal;
    @JsonProperty("original_subtotal")
    private double original_subtotal;
    @JsonProperty("promo_code")
    private String promo_code;
    /**
     * Filled by JSON binding, by setPromoId or from a Parcel; the five-argument constructor leaves
     * it null.
     */
    @JsonProperty("promo_id")
    private String promoId;
    @JsonProperty("promo_code_applied")
    private boolean promo_code_applied;
    @JsonProperty("promo_code_message")
    private String promo_code_message;

    public PromoCode() {
    }

    /**
     * CREATOR calls this to rebuild an instance, and the parcel must be positioned at data that
     * writeToParcel produced.
     */
    public PromoCode(Parcel in) {
        readFromParcel(in);
    }

    public PromoCode(double subtotal, double original_subtotal, String promo_code, boolean promo_code_applied, String promo_code_message) {
        this.subtotal = subtotal;
        this.original_subtotal = original_subtotal;
        this.promo_code = promo_code;
        this.promo_code_applied = promo_code_applied;
        this.promo_code_message = promo_code_message;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(double subtotal) {
        this.subtotal = subtotal;
    }

    public double getOriginal_subtotal() {
        return original_subtotal;
    }

    public void setOriginal_subtotal(double original_subtotal) {
        this.original_subtotal = original_subtotal;
    }

    public String getPromo_code() {
        return promo_code;
    }

    public void setPromo_code(String promo_code) {
        this.promo_code = promo_code;
    }

    public boolean getPromo_code_applied() {
        return promo_code_applied;
    }

    public void setPromo_code_applied(boolean promo_code_applied) {
        this.promo_code_applied = promo_code_applied;
    }

    public String getPromo_code_message() {
        return promo_code_message;
    }

    public void setPromo_code_message(String promo_code_message) {
        this.promo_code_message = promo_code_message;
    }

    /**
     * Order is fixed: two doubles, the code, the applied flag, the message, and promoId last.
     */
    private void readFromParcel(Parcel in) {
        subtotal = in.readDouble();
        original_subtotal = in.readDouble();
        promo_code = in.readString();
        // The boolean travels as an int, so any non-zero value reads back as true and zero as
        // false.
        promo_code_applied = in.readInt() != 0;
        promo_code_message = in.readString();
        promoId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(subtotal);
        dest.writeDouble(original_subtotal);
        dest.writeString(promo_code);
        // Writes true as 1 and false as 0, which matches the non-zero test in readFromParcel.
        dest.writeInt(promo_code_applied ? 1 : 0);
        dest.writeString(promo_code_message);
        // promoId comes after the message in both directions, so moving this write requires moving
        // the matching read.
        dest.writeString(promoId);
    }

    public static final Parcelable.Creator<PromoCode> CREATOR = new Parcelable.Creator<PromoCode>() {
        @Override
        public PromoCode createFromParcel(Parcel source) {
            return new PromoCode(source);
        }

        @Override
        public PromoCode[] newArray(int size) {
            return new PromoCode[size];
        }
    };

    public String getPromoId() {
        return promoId;
    }

    public void setPromoId(String promoId) {
        this.promoId = promoId;
    }
}
