package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Campus dormitory offered for delivery; only active ones (is_active != 0) are listed.
 */
public class Dorm {

    @JsonProperty("id")
    private long id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("is_active")
    private int isActive;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIsActive() {
        return isActive;
    }
}
