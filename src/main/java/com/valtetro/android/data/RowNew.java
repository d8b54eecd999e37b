/*
 * Has the same shape as RowCombined (a row id, a name and a list of seats, here SeatNew), but adds
 * seat accessors and a key constant. It parcels the list with writeList and readList, which tag
 * each element with its class, so a class loader is needed to read it back.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class RowNew implements Parcelable{

    /**
     * Key that callers can use to store a row in a Bundle or Intent; this class does not read it.
     */
    public static final String ROW = "row";

    public RowNew(long row_id, String row_name) {
        this.row_id = row_id;
        this.row_name = row_name;
    }
    public RowNew() {

    }
    @JsonProperty("row_id")
    private long row_id;

    @JsonProperty("row_name")
    private String row_name;
    @JsonProperty("seats")
    private ArrayList<SeatNew> seats;
    public RowNew(Parcel in) {
        readFromParcel(in);
    }

    public long getRowId() {
        return row_id;
    }

    public void setRowId(long row_id) {
        this.row_id = row_id;
    }

    public String getRowName() {
        return row_name;
    }

    public void setRowName(String row_name) {
        this.row_name = row_name;
    }

    /**
     * Returns the held list itself, so changes a caller makes to it change this row.
     */
    public ArrayList<SeatNew> getSeats() {
        return seats;
    }

    public void setSeats(ArrayList<SeatNew> seats) {
        this.seats = seats;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in)
    {

        this.row_id = in.readLong();
        this.row_name = in.readString();
        this.seats = new ArrayList<SeatNew>();
        // readList needs SeatNew's class loader to create the elements that writeList tagged with
        // their class names.
        in.readList(this.seats, SeatNew.class.getClassLoader());
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(row_id);
        dest.writeString(row_name);
        // Written in the order readFromParcel reads: id, name, then the list.
        dest.writeList(seats);
    }
    public static final Parcelable.Creator<RowNew> CREATOR = new Parcelable.Creator<RowNew>() {
        @Override
        public RowNew createFromParcel(Parcel source) {
            return new RowNew(source);
        }

        @Override
        public RowNew[] newArray(int size) {
            return new RowNew[size];
        }
    };
}
