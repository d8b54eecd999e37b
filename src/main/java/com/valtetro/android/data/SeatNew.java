/*
 * A seat with an id and a name, bound from JSON and written to a Parcel as a long then a string.
 * RowNew carries lists of these, and SeatInfo holds one as its chosen seat.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SeatNew implements Parcelable{

    /**
     * Key that callers can use to pass a seat in a Bundle or Intent; this class does not read it.
     */
    public static final String SEAT = "seat";

    public SeatNew(long seat_id, String seat_name) {
        this.seat_id = seat_id;
        this.seat_name = seat_name;
    }
    public SeatNew() {

    }
    @JsonProperty("seat_id")
    private long seat_id;

    @JsonProperty("seat_name")
    private String seat_name;

    /**
     * CREATOR calls this, and the parcel must hold a long followed by a string at its current
     * position.
     */
    public SeatNew(Parcel in) {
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

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in)
    {
        this.seat_id = in.readLong();
        this.seat_name = in.readString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(seat_id);
        dest.writeString(seat_name);
    }

    /**
     * RowNew's readList and SeatInfo's readParcelable reach this CREATOR through the class loader
     * to rebuild each seat.
     */
    public static final Parcelable.Creator<SeatNew> CREATOR = new Parcelable.Creator<SeatNew>() {
        @Override
        public SeatNew createFromParcel(Parcel source) {
            return new SeatNew(source);
        }

        @Override
        public SeatNew[] newArray(int size) {
            return new SeatNew[size];
        }
    };

}
