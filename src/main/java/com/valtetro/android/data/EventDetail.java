package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Event details bound from JSON: name, start date and time, images and the venue to order from.
 */
public class EventDetail {

    @JsonProperty("name")
    private String name;
    @JsonProperty("datetime")
    private String datetime;
    @JsonProperty("image_url")
    private List<Image> imageUrl;
    @JsonProperty("venue")
    private Venue venue;

    public String getName() {
        return name;
    }

    public String getDatetime() {
        return datetime;
    }

    public List<Image> getImageUrl() {
        return imageUrl;
    }

    public Venue getVenue() {
        return venue;
    }
}
