/*
 * Carries one event listing, with fields bound by Jackson and support for Android Parcel. Jackson
 * builds it through the no-argument constructor and fills the annotated fields by their JSON keys.
 * writeToParcel flattens the same seven fields, and CREATOR rebuilds an Event through the Parcel
 * constructor, which must read them in exactly the order they were written.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Event list entry bound from JSON, passed between screens as a Parcelable and stored as JSON.
 */
public class Event implements Parcelable {

    @JsonProperty("event_id")
    private int eventId;
    @JsonProperty("event_name")
    private String eventName;
    @JsonProperty("venue_name")
    private String venueName;
    @JsonProperty("date")
    private String date;
    @JsonProperty("time")
    private String time;
    @JsonProperty("image_url")
    private List<Image> imageUrl;
    @JsonProperty("distance")
    private Double distance;

    public Event() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Reordering, or adding a field
     * on one side only, would shift every later read and corrupt the copy.
     */
    public Event(Parcel in) {
        eventId = in.readInt();
        eventName = in.readString();
        venueName = in.readString();
        date = in.readString();
        time = in.readString();
        imageUrl = in.createTypedArrayList(Image.CREATOR);
        // distance is a boxed Double, so it is restored with readValue and the Double class
        // loader, which brings null back as null. This pairs with writeValue in writeToParcel.
        distance = (Double) in.readValue(Double.class.getClassLoader());
    }

    public int getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getVenueName() {
        return venueName;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public List<Image> getImageUrl() {
        return imageUrl;
    }

    public Double getDistance() {
        return distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventId);
        dest.writeString(eventName);
        dest.writeString(venueName);
        dest.writeString(date);
        dest.writeString(time);
        // writeTypedList writes each Image through its own writeToParcel, and createTypedArrayList
        // with Image.CREATOR reads them back. A null list comes back as null.
        dest.writeTypedList(imageUrl);
        dest.writeValue(distance);
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
