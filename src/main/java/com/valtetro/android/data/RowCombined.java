/*
 * A named row of seats that Jackson fills from JSON and that crosses an Android Parcel along with
 * its SeatCombined children. Only the id and name have accessors; the seat list is reached through
 * JSON binding and parceling.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class RowCombined implements Parcelable {
    public RowCombined(long row_id, String row_name) {
        this.row_id = row_id;
        this.row_name = row_name;
    }
    public RowCombined() {

    }
    @JsonProperty("row_id")
    private long row_id;

    @JsonProperty("row_name")
    private String row_name;

    /**
     * The two value-taking constructors leave this null; JSON binding or a Parcel fills it.
     */
    @JsonProperty("seats")
    private ArrayList<SeatCombined> seats;

    public RowCombined(Parcel in) {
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


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(row_id);
        dest.writeString(row_name);
        // writeTypedList writes each seat through SeatCombined's own writeToParcel without class
        // names, so the reader must supply the element type's CREATOR.
        dest.writeTypedList(seats);
    }
    private void readFromParcel(Parcel in)
    {
        this.row_id = in.readLong();
        this.row_name = in.readString();
        // readTypedList fills a list the caller passes in rather than returning one, so the list
        // has to exist before the call.
        this.seats = new ArrayList<SeatCombined>();
        in.readTypedList(this.seats, SeatCombined.CREATOR);
    }

    public static final Parcelable.Creator<RowCombined> CREATOR = new Parcelable.Creator<RowCombined>() {
        @Override
        public RowCombined createFromParcel(Parcel source) {
            return new RowCombined(source);
        }

        @Override
        public RowCombined[] newArray(int size) {
            return new RowCombined[size];
        }
    };
}
