/*
 * Holds a welcome text and a list of venues bound from JSON by Jackson, with value-based equality.
 * The JsonProperty annotations map the fields to the keys "welcome_text" and "venues", and the
 * no-argument constructor lets Jackson create an empty instance before filling it. equals and
 * hashCode use both fields, with nulls handled explicitly.
 */
package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class CombineAuthStadium {
    @JsonProperty("welcome_text")
    private String welcome_text;
    @JsonProperty("venues")
    private ArrayList<Venue> venues;

    /**
     * Jackson needs this to build an instance before setting the annotated fields.
     */
    public CombineAuthStadium() {
        super();
    }

    public CombineAuthStadium(String welcome_text, ArrayList<Venue> venues) {
        super();
        this.welcome_text = welcome_text;
        this.venues = venues;
    }

    public String getWelcomeText() {
        return welcome_text;
    }

    public void setWelcomeText(String welcome_text) {
        this.welcome_text = welcome_text;
    }

    public ArrayList<Venue> getVenues() {
        return venues;
    }

    public void setVenues(ArrayList<Venue> venues) {
        this.venues = venues;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // ArrayList.hashCode depends on element order, so the same venues in another order usually
        // hash differently; with both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((venues == null) ? 0 : venues.hashCode());
        result = prime * result
                + ((welcome_text == null) ? 0 : welcome_text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CombineAuthStadium other = (CombineAuthStadium) obj;
        // Lists compare element by element in order, so the same venues reordered are not equal.
        if (venues == null) {
            if (other.venues != null)
                return false;
        } else if (!venues.equals(other.venues))
            return false;
        if (welcome_text == null) {
            if (other.welcome_text != null)
                return false;
        } else if (!welcome_text.equals(other.welcome_text))
            return false;
        return true;
    }

}
