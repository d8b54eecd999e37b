/*
 * Bundles three display titles (section, row and seat) with a list of SectionNew sections into one
 * Parcelable, with no JSON mapping. writeToParcel emits the three strings and then the list, and
 * readFromParcel consumes them in the same order. CREATOR routes unparceling through the Parcel
 * constructor. Each SectionNew in the list is parcelled in turn, so its own rows travel with it.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SectionSeatRowParent implements Parcelable {

    private String section_title;

    private String row_title;

    private String seat_title;

    /**
     * Set by reference through setSections, and getSections returns the same list, so edits made
     * through it change this object.
     */
    private ArrayList<SectionNew> sections;

    public SectionSeatRowParent() {
    }

    public SectionSeatRowParent(Parcel source) {
        readFromParcel(source);
    }

    public String getSection_title() {
        return section_title;
    }

    public void setSection_title(String section_title) {
        this.section_title = section_title;
    }

    public String getRow_title() {
        return row_title;
    }

    public void setRow_title(String row_title) {
        this.row_title = row_title;
    }

    public String getSeat_title() {
        return seat_title;
    }

    public void setSeat_title(String seat_title) {
        this.seat_title = seat_title;
    }

    public ArrayList<SectionNew> getSections() {
        return sections;
    }

    public void setSections(ArrayList<SectionNew> sections) {
        this.sections = sections;
    }

    /**
     * The order must mirror writeToParcel exactly, since Parcel fields are positional: swapping
     * two readString calls would silently swap titles. The SectionNew class loader lets readList
     * find SectionNew.CREATOR for each element, and the list is created fresh so sections is
     * non-null afterwards.
     */
    private void readFromParcel(Parcel source) {
        this.section_title = source.readString();
        this.row_title = source.readString();
        this.seat_title = source.readString();
        this.sections = new ArrayList<>();
        source.readList(this.sections, SectionNew.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.section_title);
        dest.writeString(this.row_title);
        dest.writeString(this.seat_title);
        dest.writeList(this.sections);
    }

    public static final Parcelable.Creator<SectionSeatRowParent> CREATOR =
            new Parcelable.Creator<SectionSeatRowParent>() {
                @Override
                public SectionSeatRowParent createFromParcel(Parcel source) {
                    return new SectionSeatRowParent(source);
                }

                @Override
                public SectionSeatRowParent[] newArray(int size) {
                    return new SectionSeatRowParent[size];
                }
            };
}
