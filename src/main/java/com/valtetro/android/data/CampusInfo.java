/*
 * Holds a campus's location, address, rating, vote count and weekly opening periods. It is filled
 * from JSON through Jackson's @JsonProperty keys and passed between Android components as a
 * Parcelable. Each OpenHours entry is one opening period, given by weekday, hour and minute for
 * both its start and its end. Parceling writes the fields in a fixed order and the Parcel
 * constructors read them back in that same order, with the OpenHours array written as its length
 * followed by the typed elements.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CampusInfo implements Parcelable {

    /**
     * One opening period. The no-arg constructor and setters let it be built field by field, by
     * Jackson or by code.
     */
    public static class OpenHours implements Parcelable {

        /**
         * JSON keys are snake_case and are mapped onto these camelCase fields.
         */
        @JsonProperty(value = "close_hour")
        private int closeHour;

        @JsonProperty(value = "close_minute")
        private int closeMinute;

        @JsonProperty(value = "close_weekday")
        private int closeWeekday;

        @JsonProperty(value = "open_hour")
        private int openHour;

        @JsonProperty(value = "open_minute")
        private int openMinute;

        @JsonProperty(value = "open_weekday")
        private int openWeekday;

        public OpenHours() {

        }

        public OpenHours(int closeHour, int closeMinute, int closeWeekday,
                         int openHour, int openMinute, int openWeekday) {
            this.closeHour = closeHour;
            this.closeMinute = closeMinute;
            this.closeWeekday = closeWeekday;
            this.openHour = openHour;
            this.openMinute = openMinute;
            this.openWeekday = openWeekday;
        }

        public int getCloseHour() {
            return closeHour;
        }

        public void setCloseHour(int closeHour) {
            this.closeHour = closeHour;
        }

        public int getCloseMinute() {
            return closeMinute;
        }

        public void setCloseMinute(int closeMinute) {
            this.closeMinute = closeMinute;
        }

        public int getCloseWeekday() {
            return closeWeekday;
        }

        public void setCloseWeekday(int closeWeekday) {
            this.closeWeekday = closeWeekday;
        }

        public int getOpenHour() {
            return openHour;
        }

        public void setOpenHour(int openHour) {
            this.openHour = openHour;
        }

        public int getOpenMinute() {
            return openMinute;
        }

        public void setOpenMinute(int openMinute) {
            this.openMinute = openMinute;
        }

        public int getOpenWeekday() {
            return openWeekday;
        }

        public void setOpenWeekday(int openWeekday) {
            this.openWeekday = openWeekday;
        }

        /**
         * Reads the open fields before the close fields, the same order writeToParcel uses; if
         * either side's order changed alone, values would silently land in the wrong fields.
         */
        protected OpenHours(Parcel in) {
            openWeekday = in.readInt();
            openHour = in.readInt();
            openMinute = in.readInt();
            closeWeekday = in.readInt();
            closeHour = in.readInt();
            closeMinute = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(openWeekday);
            dest.writeInt(openHour);
            dest.writeInt(openMinute);
            dest.writeInt(closeWeekday);
            dest.writeInt(closeHour);
            dest.writeInt(closeMinute);
        }

        /**
         * Returns zero because no file descriptors are written into the parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<OpenHours> CREATOR = new Creator<OpenHours>() {
            @Override
            public OpenHours createFromParcel(Parcel in) {
                return new OpenHours(in);
            }

            @Override
            public OpenHours[] newArray(int size) {
                return new OpenHours[size];
            }
        };
    }

    @JsonProperty(value = "latitude")
    private double latitude;

    @JsonProperty(value = "longitude")
    private double longitude;

    @JsonProperty(value = "address")
    private String address;

    @JsonProperty(value = "ranking")
    private float ranking;

    @JsonProperty(value = "votes")
    private int votes;

    @JsonProperty(value = "open_hours")
    private OpenHours[] openHours;

    /**
     * No-arg constructor for Jackson, which then sets the annotated private fields directly
     * because this class has no setters.
     */
    public CampusInfo() {

    }

    public CampusInfo(double latitude, double longitude, String address, float ranking, int votes, OpenHours[] openHours) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.ranking = ranking;
        this.votes = votes;
        this.openHours = openHours;
    }

    protected CampusInfo(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        address = in.readString();
        ranking = in.readFloat();
        votes = in.readInt();
        // The length written by writeToParcel sizes the array before readTypedArray fills it; a
        // stored length of 3 yields three OpenHours built through OpenHours.CREATOR.
        openHours = new OpenHours[in.readInt()];
        in.readTypedArray(openHours, OpenHours.CREATOR);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public float getRanking() {
        return ranking;
    }

    public int getVotes() {
        return votes;
    }

    public OpenHours[] getOpenHours() {
        return openHours;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeFloat(ranking);
        dest.writeInt(votes);
        // Writing the length explicitly lets the reading constructor allocate the array before
        // filling it.
        dest.writeInt(openHours.length);
        dest.writeTypedArray(openHours, flags);
    }

    public static final Creator<CampusInfo> CREATOR = new Creator<CampusInfo>() {
        @Override
        public CampusInfo createFromParcel(Parcel in) {
            return new CampusInfo(in);
        }

        @Override
        public CampusInfo[] newArray(int size) {
            return new CampusInfo[size];
        }
    };
}
