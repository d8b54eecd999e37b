/*
 * Records one promo code held by a user: the user and promo ids, the code, a redeemed value and
 * two date strings. Jackson binds JSON keys to the fields through JsonProperty. The class also
 * travels through Android Parcels: writeToParcel writes the six fields, and the Parcel constructor
 * reads them back in the same order.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PromoItem implements Parcelable {
    @JsonProperty("user_id")
    private long user_id;
    @JsonProperty("promo_id")
    private long promo_id;
    @JsonProperty("promo_code")
    private String promo_code;
    /**
     * Kept as the plain int received; this class gives no meaning to particular values.
     */
    @JsonProperty("redeemed")
    private int redeemed;
    /**
     * Dates stay as the raw strings from JSON, and nothing here parses or checks them.
     */
    @JsonProperty("date_added")
    private String date_added;
    @JsonProperty("date_redeemed")
    private String date_redeemed;

    public PromoItem() {
    }

    /**
     * CREATOR calls this, and it delegates to readFromParcel so that the read order is defined in
     * one place.
     */
    public PromoItem(Parcel in) {
        readFromParcel(in);
    }

    public PromoItem(long user_id, long promo_id, String promo_code, int redeemed, String date_added, String date_redeemed) {
        this.user_id = user_id;
        this.promo_id = promo_id;
        this.promo_code = promo_code;
        this.redeemed = redeemed;
        this.date_added = date_added;
        this.date_redeemed = date_redeemed;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public long getPromo_id() {
        return promo_id;
    }

    public void setPromo_id(long promo_id) {
        this.promo_id = promo_id;
    }

    public String getPromo_code() {
        return promo_code;
    }

    public void setPromo_code(String promo_code) {
        this.promo_code = promo_code;
    }

    public int getRedeemed() {
        return redeemed;
    }

    public void setRedeemed(int redeemed) {
        this.redeemed = redeemed;
    }

    public String getDate_added() {
        return date_added;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public String getDate_redeemed() {
        return date_redeemed;
    }

    public void setDate_redeemed(String date_redeemed) {
        this.date_redeemed = date_redeemed;
    }

    /**
     * Must mirror writeToParcel: two longs, the code, the redeemed int, then the two dates.
     */
    private void readFromParcel(Parcel in) {
        user_id = in.readLong();
        promo_id = in.readLong();
        promo_code = in.readString();
        redeemed = in.readInt();
        date_added = in.readString();
        date_redeemed = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings may be null, because Parcel's writeString and readString carry null through,
        // so missing dates come back as null.
        dest.writeLong(user_id);
        dest.writeLong(promo_id);
        dest.writeString(promo_code);
        dest.writeInt(redeemed);
        dest.writeString(date_added);
        dest.writeString(date_redeemed);
    }

    public static final Parcelable.Creator<PromoItem> CREATOR = new Parcelable.Creator<PromoItem>() {
        @Override
        public PromoItem createFromParcel(Parcel source) {
            return new PromoItem(source);
        }

        @Override
        public PromoItem[] newArray(int size) {
            return new PromoItem[size];
        }
    };
}
