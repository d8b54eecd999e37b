/*
 * Holds one seating section, with its id, its name and its list of RowCombined rows. It is bound
 * from JSON by field name and passed between Android components as a Parcelable. writeToParcel and
 * readFromParcel handle the id, then the name, then the rows, in the same order, and CREATOR
 * rebuilds instances through the Parcel constructor.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public
class SectionCombined implements Parcelable {
    @JsonProperty("section_id")
    private long section_id;

    @JsonProperty("section_name")
    private String section_name;

    @JsonProperty("rows")
    private ArrayList<RowCombined> rows;

    public SectionCombined() {

    }

    public SectionCombined(Parcel source) {
        readFromParcel(source);
    }

    public SectionCombined(long section_id, String section_name) {
        this.section_id = section_id;
        this.section_name = section_name;
    }

    public long getSectionId() {
        return section_id;
    }

    public void setSectionId(long section_id) {
        this.section_id = section_id;
    }

    public String getSectionName() {
        return section_name;
    }

    public void setSectionName(String section_name) {
        this.section_name = section_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.section_id);
        dest.writeString(this.section_name);
        dest.writeTypedList(this.rows);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A fresh list is created first
     * because readTypedList fills an existing list using RowCombined.CREATOR.
     */
    private void readFromParcel(Parcel in) {
        this.section_id = in.readLong();
        this.section_name = in.readString();
        this.rows = new ArrayList<>();
        in.readTypedList(this.rows, RowCombined.CREATOR);
    }

    public static final Parcelable.Creator<SectionCombined> CREATOR =
            new Parcelable.Creator<SectionCombined>() {
                @Override
                public SectionCombined createFromParcel(Parcel source) {
                    return new SectionCombined(source);
                }

                @Override
                public SectionCombined[] newArray(int size) {
                    return new SectionCombined[size];
                }
            };
}
