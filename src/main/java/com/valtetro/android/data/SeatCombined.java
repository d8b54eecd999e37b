/*
 * A seat with a numeric id and a name, bound from JSON through JsonProperty and parceled as a long
 * followed by a string. RowCombined reads and writes lists of these through CREATOR.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SeatCombined implements Parcelable {

    public SeatCombined(long seat_id, String seat_name) {
        this.seat_id = seat_id;
        this.seat_name = seat_name;
    }
    public SeatCombined() {

    }
    @JsonProperty("seat_id")
    private long seat_id;

    @JsonProperty("seat_name")
    private String seat_name;

    /**
     * CREATOR calls this; it reads back what writeToParcel wrote, in the same order.
     */
    public SeatCombined(Parcel in) {
        readFromParcel(in);
    }

    public long getSeatId() {
        return seat_id;
    }

    public void setSeatId(long seat_id) {
        this.seat_id = seat_id;
    }

    public String getSeatName() {
        return seat_name;
    }

    public void setSeatName(String seat_name) {
        this.seat_name = seat_name;
    }

    /**
     * The id comes first and the name second, so changing one side without the other would misread
     * every seat after it in a list.
     */
    private void readFromParcel(Parcel in)
    {
        this.seat_id = in.readLong();
        this.seat_name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(seat_id);
        dest.writeString(seat_name);
    }

    /**
     * RowCombined's readTypedList uses this CREATOR to build each seat in turn.
     */
    public static final Parcelable.Creator<SeatCombined> CREATOR = new Parcelable.Creator<SeatCombined>() {
        @Override
        public SeatCombined createFromParcel(Parcel source) {
            return new SeatCombined(source);
        }

        @Override
        public SeatCombined[] newArray(int size) {
            return new SeatCombined[size];
        }
    };
}
