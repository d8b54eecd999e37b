/*
 * Describes one level of a venue, decoded from JSON or passed between components as a Parcelable.
 * readFromParcel reads the eight fields in exactly the order writeToParcel writes them, so a field
 * added to one must be added at the same position in the other. Ordering compares names with the
 * arguments reversed.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Level implements Comparable<Level>, Parcelable {

    public static final String LEVEL = "level";
    public static final String LEVEL_ID = "level_id";

    @JsonProperty("id")
    private long id;
    @JsonProperty("venue_id")
    private long venue_id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("default_rows")
    private int default_rows;
    @JsonProperty("default_seats")
    private int default_seats;
    @JsonProperty("status")
    private int status;
    @JsonProperty("status_description")
    private String status_description;
    @JsonProperty("welcome_text")
    private String welcome_text;

    public Level() {
    }

    public Level(Parcel in) {
        readFromParcel(in);
    }

    public Level(long id, long venue_id, String name, int default_rows, int default_seats, int status,
                 String status_description, String welcome_text) {
        this.id = id;
        this.venue_id = venue_id;
        this.name = name;
        this.default_rows = default_rows;
        this.default_seats = default_seats;
        this.status = status;
        this.status_description = status_description;
        this.welcome_text = welcome_text;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Both the getter and the setter act on the venue_id field.
     */
    public long getStadiumId() {
        return venue_id;
    }

    public void setStadiumId(long venue_id) {
        this.venue_id = venue_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultRows() {
        return default_rows;
    }

    public void setDefaultRows(int default_rows) {
        this.default_rows = default_rows;
    }

    public int getDefaultSeats() {
        return default_seats;
    }

    public void setDefaultSeats(int default_seats) {
        this.default_seats = default_seats;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return status_description;
    }

    public void setStatusDescription(String status_description) {
        this.status_description = status_description;
    }

    public String getWelcomeText() {
        return welcome_text;
    }

    public void setWelcomeText(String welcome_text) {
        this.welcome_text = welcome_text;
    }

    /**
     * Reverses the usual argument order, so sorting lists levels by name in descending order:
     * Upper sorts before Lower. A null argument makes this level compare greater, and both names
     * must be non-null.
     */
    @Override
    public int compareTo(Level another) {
        return another == null ? 1 : another.name.compareTo(this.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format shared with readFromParcel; the two strings are read back with
     * readString in the same positions.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(id);
        dest.writeLong(venue_id);
        dest.writeString(name);
        dest.writeInt(default_rows);
        dest.writeInt(default_seats);
        dest.writeInt(status);
        dest.writeString(status_description);
        dest.writeString(welcome_text);
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readLong();
        this.venue_id = in.readLong();
        this.name = in.readString();
        this.default_rows = in.readInt();
        this.default_seats = in.readInt();
        this.status = in.readInt();
        this.status_description = in.readString();
        this.welcome_text = in.readString();
    }

    /**
     * Parcel, and LevelParent's readList, rebuild Level instances through this creator, which uses
     * the Parcel constructor.
     */
    public static final Creator<Level> CREATOR = new Creator<Level>() {
        @Override
        public Level createFromParcel(Parcel source) {
            return new Level(source);
        }

        @Override
        public Level[] newArray(int size) {
            return new Level[size];
        }
    };


}
