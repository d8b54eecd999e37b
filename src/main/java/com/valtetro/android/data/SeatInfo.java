/*
 * Describes one chosen seat in a venue in two forms: flat ids and names bound from JSON, and
 * nested Level, SectionNew, RowNew and SeatNew objects. It also holds four title strings that have
 * no JSON mapping. It moves as an Android Parcel: writeToParcel emits the seat id, eight strings,
 * four nested Parcelables, then three ids, and readFromParcel consumes them in that order. clear
 * sets the fields the long constructor assigns back to zero or null. isSeatSelected checks for the
 * nested section, row and seat. equals and hashCode compare only the five numeric ids.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SeatInfo implements Parcelable {
    /**
     * Key for storing a SeatInfo in a Bundle or Intent; nothing in this class reads it.
     */
    public static final String SEAT_INFO = "seat_info";

    @JsonProperty("seat_id")
    private long seat_id;
    @JsonProperty("venue_id")
    private long venue_id;
    @JsonProperty("level_name")
    private String level_name;
    @JsonProperty("section_name")
    private String section_name;
    @JsonProperty("row_name")
    private String row_name;
    @JsonProperty("seat_name")
    private String seat_name;
    /**
     * These four titles have no JsonProperty and no accessors, so within this class they are set
     * only by the long constructor or from a Parcel.
     */
    private String level_title;
    private String section_title;
    private String row_title;
    private String seat_title;
    /**
     * The nested objects may arrive from JSON alongside the flat ids, and nothing here keeps the
     * two forms in agreement.
     */
    @JsonProperty("level")
    private Level level;
    @JsonProperty("section")
    private SectionNew section;
    @JsonProperty("row")
    private RowNew row;
    @JsonProperty("seat")
    private SeatNew seat;
    @JsonProperty("level_id")
    private long level_id;
    @JsonProperty("section_id")
    private long section_id;
    @JsonProperty("row_id")
    private long row_id;

    public SeatInfo() {

    }

    public SeatInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * venue_id is not a parameter, so it stays 0 until setVenueId or JSON binding sets it.
     */
    public SeatInfo(long seat_id, String level_name, String section_name, String row_name,
                    String seat_name, String level_title, String section_title, String row_title,
                    String seat_title, Level level, SectionNew section, RowNew row, SeatNew seat,
                    long level_id, long section_id, long row_id) {
        this.seat_id = seat_id;
        this.level_name = level_name;
        this.section_name = section_name;
        this.row_name = row_name;
        this.seat_name = seat_name;
        this.level_title = level_title;
        this.section_title = section_title;
        this.row_title = row_title;
        this.seat_title = seat_title;
        this.level = level;
        this.section = section;
        this.row = row;
        this.seat = seat;
        this.level_id = level_id;
        this.section_id = section_id;
        this.row_id = row_id;
    }

    /**
     * Afterwards isSeatSelected returns false; venue_id is not touched, so a cleared object keeps
     * its venue.
     */
    public void clear() {
        this.seat_id = 0;
        this.level_name = null;
        this.section_name = null;
        this.row_name = null;
        this.seat_name = null;
        this.level_title = null;
        this.section_title = null;
        this.row_title = null;
        this.seat_title = null;
        this.level = null;
        this.section = null;
        this.row = null;
        this.seat = null;
        this.level_id = 0;
        this.section_id = 0;
        this.row_id = 0;
    }

    public long getSeatId() {
        return seat_id;
    }

    public void setSeatId(long seat_id) {
        this.seat_id = seat_id;
    }

    public String getLevelName() {
        return level_name;
    }

    public void setLevelName(String level_name) {
        this.level_name = level_name;
    }

    public String getSectionName() {
        return section_name;
    }

    public void setSectionName(String section_name) {
        this.section_name = section_name;
    }

    public String getRowName() {
        return row_name;
    }

    public void setRowName(String row_name) {
        this.row_name = row_name;
    }

    public String getSeatName() {
        return seat_name;
    }

    public void setSeatName(String seat_name) {
        this.seat_name = seat_name;
    }

    public long getVenueId() {
        return venue_id;
    }

    public void setVenueId(long venue_id) {
        this.venue_id = venue_id;
    }

    /**
     * Only the nested section, row and seat objects count, so an object whose flat ids are set but
     * whose nested objects are null reads as not selected; level is not checked.
     */
    public boolean isSeatSelected() {
        return section != null && row != null && seat != null;
    }

    public long getLevel_id() {
        return level_id;
    }

    public void setLevel_id(long level_id) {
        this.level_id = level_id;
    }

    public long getSection_id() {
        return section_id;
    }

    public void setSection_id(long section_id) {
        this.section_id = section_id;
    }

    public long getRow_id() {
        return row_id;
    }

    public void setRow_id(long row_id) {
        this.row_id = row_id;
    }


    private void readFromParcel(Parcel in) {
        this.seat_id = in.readLong();
        this.level_name = in.readString();
        this.section_name = in.readString();
        this.row_name = in.readString();
        this.seat_name = in.readString();
        this.level_title = in.readString();
        this.section_title = in.readString();
        this.row_title = in.readString();
        this.seat_title = in.readString();
        // readParcelable uses each nested type's class loader to find its CREATOR, and a null that
        // writeParcelable stored reads back as null.
        this.level = in.readParcelable(Level.class.getClassLoader());
        this.section = in.readParcelable(SectionNew.class.getClassLoader());
        this.row = in.readParcelable(RowNew.class.getClassLoader());
        this.seat = in.readParcelable(SeatNew.class.getClassLoader());
        this.level_id = in.readLong();
        this.section_id = in.readLong();
        this.row_id = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(seat_id);
        dest.writeString(level_name);
        dest.writeString(section_name);
        dest.writeString(row_name);
        dest.writeString(seat_name);
        dest.writeString(level_title);
        dest.writeString(section_title);
        dest.writeString(row_title);
        dest.writeString(seat_title);
        // writeParcelable records the class name before the data, which allows null nested objects
        // and lets the reader rebuild the right type.
        dest.writeParcelable(level, flags);
        dest.writeParcelable(section, flags);
        dest.writeParcelable(row, flags);
        dest.writeParcelable(seat, flags);
        // The three ids follow the four Parcelables, and readFromParcel expects them in that same
        // position.
        dest.writeLong(level_id);
        dest.writeLong(section_id);
        dest.writeLong(row_id);
    }

    public static final Parcelable.Creator<SeatInfo> CREATOR = new Parcelable.Creator<SeatInfo>() {
        @Override
        public SeatInfo createFromParcel(Parcel source) {
            return new SeatInfo(source);
        }

        @Override
        public SeatInfo[] newArray(int size) {
            return new SeatInfo[size];
        }
    };

    @Override
    public String toString() {
        return "{" +
                "seat_id=" + seat_id +
                ", level_name='" + level_name + '\'' +
                ", section_name='" + section_name + '\'' +
                ", row_name='" + row_name + '\'' +
                ", seat_name='" + seat_name + '\'' +
                ", level_title='" + level_title + '\'' +
                ", section_title='" + section_title + '\'' +
                ", row_title='" + row_title + '\'' +
                ", seat_title='" + seat_title + '\'' +
                ", level=" + level +
                ", section=" + section +
                ", row=" + row +
                ", seat=" + seat +
                ", level_id=" + level_id +
                ", section_id=" + section_id +
                ", row_id=" + row_id +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SeatInfo seatInfo = (SeatInfo) o;

        // Equality rests on the five ids alone, so two objects for the same seat with different
        // names, titles or nested objects are equal.
        return venue_id == seatInfo.venue_id &&
                seat_id == seatInfo.seat_id &&
                level_id == seatInfo.level_id &&
                section_id == seatInfo.section_id &&
                row_id == seatInfo.row_id;

    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its high and low halves, then the results are
        // chained with 31; for example, venue_id 5 gives 5, then seat_id 12 gives 31*5+12 = 167.
        int result = (int) (venue_id ^ (venue_id >>> 32));
        result = 31 * result + (int) (seat_id ^ (seat_id >>> 32));
        result = 31 * result + (int) (level_id ^ (level_id >>> 32));
        result = 31 * result + (int) (section_id ^ (section_id >>> 32));
        result = 31 * result + (int) (row_id ^ (row_id >>> 32));
        return result;
    }
}
