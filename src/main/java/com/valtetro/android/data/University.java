/*
 * Models a campus entry with an id, a name and an icon URL, bound from JSON, and builds such
 * entries from venues. universitiesFromVenuesList scans a venue list and converts only campus-type
 * venues, keeping their input order.
 */
package com.valtetro.android.data;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class University {
    @JsonProperty("image_url")
    private String iconUrl;

    @JsonProperty("id")
    private long id;

    @JsonProperty("name")
    private String name;

    public University(String iconUrl, long id, String name) {
        this.iconUrl = iconUrl;
        this.id = id;
        this.name = name;
    }

    public University() {

    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Loops over every venue and skips all but those whose type equals Venue.CAMPUS_TYPE; an empty
     * input yields an empty list. The icon prefers the campus icon URL and falls back to the
     * venue's image URL when the campus icon is null or empty.
     */
    public static List<University> universitiesFromVenuesList(List<Venue> venuesList) {
        List<University> universities = new ArrayList<>();
        for (Venue venue: venuesList) {
            //parse only campus venue types
            if ( Venue.CAMPUS_TYPE == venue.getType() ) {
                University university =
                        new University(TextUtils.isEmpty(venue.getCampusIconUrl()) ? venue
                                .getImageUrl() : venue.getCampusIconUrl(), venue.getId(),
                                venue.getName());
                universities.add(university);
            }
        }
        return universities;
    }
}
