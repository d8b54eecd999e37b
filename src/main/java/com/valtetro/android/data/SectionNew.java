/*
 * Carries a section id, its name and its RowNew rows. It is bound from JSON by field name and
 * parcelled for passing between Android components. The rows go through the generic writeList and
 * readList, which record each element's type, so RowNew's class loader is needed to read them
 * back. Reading and writing must keep the same field order: id, name, rows.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class SectionNew implements Parcelable {

    public final static String SECTION = "section";

    @JsonProperty("section_id")
    private long section_id;

    @JsonProperty("section_name")
    private String section_name;

    @JsonProperty("rows")
    private ArrayList<RowNew> rows;

    public SectionNew(long section_id, String section_name) {
        this.section_id = section_id;
        this.section_name = section_name;
    }

    /**
     * Stores the given list by reference, so later changes by the caller show up in this section.
     */
    public SectionNew(long section_id, String section_name, ArrayList<RowNew> rows) {
        this.section_id = section_id;
        this.section_name = section_name;
        this.rows = rows;
    }

    public SectionNew() {

    }

    public SectionNew(Parcel in) {
        readFromParcel(in);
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

    public ArrayList<RowNew> getRows() {
        return rows;
    }

    public void setRows(ArrayList<RowNew> rows) {
        this.rows = rows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always replaces rows with a new list before filling it, so rows is non-null after
     * unparceling. The field order must match writeToParcel: long, string, then list.
     */
    private void readFromParcel(Parcel in) {
        this.section_id = in.readLong();
        this.section_name = in.readString();
        this.rows = new ArrayList<>();
        in.readList(this.rows, RowNew.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(section_id);
        dest.writeString(section_name);
        dest.writeList(this.rows);
    }


    public static final Parcelable.Creator<SectionNew> CREATOR = new Parcelable.Creator<SectionNew>() {
        @Override
        public SectionNew createFromParcel(Parcel source) {
            return new SectionNew(source);
        }

        @Override
        public SectionNew[] newArray(int size) {
            return new SectionNew[size];
        }
    };
}
