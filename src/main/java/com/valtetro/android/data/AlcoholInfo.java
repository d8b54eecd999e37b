/*
 * Carries a set of alcohol ordering limits as plain ints and passes them between Android
 * components as a Parcelable, with CREATOR rebuilding instances through the package-private Parcel
 * constructor.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AlcoholInfo implements Parcelable {

    /**
     * The flag fields are ints, not booleans, and the is-named getters return them unchanged, so
     * callers decide which values mean enabled.
     */
    private int isAlcoholEnabled;
    private int isAlcoholLimitPerEventEnabled;
    /**
     * Limits are stored without range checks; setters accept any int, including negatives.
     */
    private int alcoholLimitPerEvent;
    private int isAlcoholLimitPerOrderEnabled;
    private int alcoholLimitPerOrder;

    public AlcoholInfo() {
    }

    /**
     * Package-private; code outside the package rebuilds instances through CREATOR.
     */
    AlcoholInfo(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Five ints are read in the same sequence writeToParcel writes them. Because they all
        // share one type, reordering either side still reads without error but puts values into
        // the wrong fields.
        isAlcoholEnabled = in.readInt();
        isAlcoholLimitPerEventEnabled = in.readInt();
        alcoholLimitPerEvent = in.readInt();
        isAlcoholLimitPerOrderEnabled = in.readInt();
        alcoholLimitPerOrder = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isAlcoholEnabled);
        dest.writeInt(isAlcoholLimitPerEventEnabled);
        dest.writeInt(alcoholLimitPerEvent);
        dest.writeInt(isAlcoholLimitPerOrderEnabled);
        dest.writeInt(alcoholLimitPerOrder);
    }

    @Override
    public int describeContents() {
        // Only ints are written, so no special contents flags are reported.
        return 0;
    }

    public static final Creator<AlcoholInfo> CREATOR = new Creator<AlcoholInfo>() {
        @Override
        public AlcoholInfo createFromParcel(Parcel in) {
            return new AlcoholInfo(in);
        }

        @Override
        public AlcoholInfo[] newArray(int size) {
            return new AlcoholInfo[size];
        }
    };

    public int isAlcoholEnabled() {
        return isAlcoholEnabled;
    }

    public void setIsAlcoholEnabled(int isAlcoholEnabled) {
        this.isAlcoholEnabled = isAlcoholEnabled;
    }

    public int isAlcoholLimitPerEventEnabled() {
        return isAlcoholLimitPerEventEnabled;
    }

    public void setIsAlcoholLimitPerEventEnabled(int isAlcoholLimitPerEventEnabled) {
        this.isAlcoholLimitPerEventEnabled = isAlcoholLimitPerEventEnabled;
    }

    public int getAlcoholLimitPerEvent() {
        return alcoholLimitPerEvent;
    }

    public void setAlcoholLimitPerEvent(int alcoholLimitPerEvent) {
        this.alcoholLimitPerEvent = alcoholLimitPerEvent;
    }

    public int isAlcoholLimitPerOrderEnabled() {
        return isAlcoholLimitPerOrderEnabled;
    }

    public void setIsAlcoholLimitPerOrderEnabled(int isAlcoholLimitPerOrderEnabled) {
        this.isAlcoholLimitPerOrderEnabled = isAlcoholLimitPerOrderEnabled;
    }

    public int getAlcoholLimitPerOrder() {
        return alcoholLimitPerOrder;
    }

    public void setAlcoholLimitPerOrder(int alcoholLimitPerOrder) {
        this.alcoholLimitPerOrder = alcoholLimitPerOrder;
    }
}
