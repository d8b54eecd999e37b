/*
 * Describes one cart line as strings: food id, venue, group, name, quantity, cost, a
 * fast_pass_lane value and a list of strings for extras, plus an alcohol flag. It has no
 * Parcelable support and no logic beyond accessors. equals, hashCode and toString all cover the
 * same nine fields, so instances can be deduplicated or used as keys in hash-based collections.
 * That holds only as long as an instance is not changed while it is stored.
 */
package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class BasicCartItem {

    /**
     * Only this field and its setter carry a JSON name; the other fields have none here.
     */
    @JsonProperty("additional_item")
    private ArrayList<String> additional_item;

    private String venue_id;
    /**
     * Quantity and cost are kept as text, so equality is textual: "2" and "02", or "1.5" and
     * "1.50", count as different.
     */
    private String quantity;
    private String name;
    private String fast_pass_lane;
    private String food_id;
    private String cost;
    private String group_id;
    private boolean is_alcohol;

    public BasicCartItem() {
    }

    /**
     * food_id comes before fastPassLane in this parameter list, unlike the field order, and both
     * are Strings, so swapped arguments still compile.
     */
    public BasicCartItem(ArrayList<String> additionalItems, String venue_id, String quantity, String name,
                         String food_id, String fastPassLane, String cost, String group_id, boolean is_alcohol) {
        this.additional_item = additionalItems;
        this.venue_id = venue_id;
        this.quantity = quantity;
        this.name = name;
        this.fast_pass_lane = fastPassLane;
        this.food_id = food_id;
        this.cost = cost;
        this.group_id = group_id;
        this.is_alcohol = is_alcohol;
    }

    public boolean isIsalcohol() {
        return is_alcohol;
    }

    public void setIsalcohol(boolean is_alcohol) {
        this.is_alcohol = is_alcohol;
    }

    public ArrayList<String> getAdditionalItems() {
        return additional_item;
    }

    @JsonProperty("additional_item")
    public void setAdditionalItems(ArrayList<String> additionalItems) {
        this.additional_item = additionalItems;
    }

    public String getVenueId() {
        return venue_id;
    }

    public void setVenueId(String venueId) {
        this.venue_id = venueId;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getFoodId() {
        return food_id;
    }

    public void setFoodId(String food_id) {
        this.food_id = food_id;
    }

    public String getFastPassLane() {
        return fast_pass_lane;
    }

    public void setFastPassLane(String fastPassLane) {
        this.fast_pass_lane = fastPassLane;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getGroupId() {
        return group_id;
    }

    public void setGroupId(String group_id) {
        this.group_id = group_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BasicCartItem that = (BasicCartItem) o;

        // Each field of this object, the list included, is dereferenced without a null check, so
        // all must be set before equals runs or it throws NullPointerException. The list
        // comparison goes element by element and depends on order.
        if (is_alcohol != that.is_alcohol) return false;
        if (!additional_item.equals(that.additional_item)) return false;
        if (!venue_id.equals(that.venue_id)) return false;
        if (!quantity.equals(that.quantity)) return false;
        if (!food_id.equals(that.food_id)) return false;
        if (!name.equals(that.name)) return false;
        if (!cost.equals(that.cost)) return false;
        if (!fast_pass_lane.equals(that.fast_pass_lane)) return false;
        return group_id.equals(that.group_id);

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiply-by-31 chain, so equal items
        // hash alike, and a null field throws here too. A setter call changes the hash, so an item
        // should not be modified while it sits in a HashSet or serves as a HashMap key.
        int result = additional_item.hashCode();
        result = 31 * result + venue_id.hashCode();
        result = 31 * result + quantity.hashCode();
        result = 31 * result + food_id.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + cost.hashCode();
        result = 31 * result + fast_pass_lane.hashCode();
        result = 31 * result + group_id.hashCode();
        result = 31 * result + (is_alcohol ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the raw extras list, in a fixed format. Unlike equals, it
        // accepts null fields and prints them as null.
        return "BasicCartItem{" +
                "additional_item=" + additional_item +
                ", venue_id='" + venue_id + '\'' +
                ", quantity='" + quantity + '\'' +
                ", food_id='" + food_id + '\'' +
                ", name='" + name + '\'' +
                ", cost='" + cost + '\'' +
                ", fast_pass_lane='" + fast_pass_lane + '\'' +
                ", group_id='" + group_id + '\'' +
                ", is_alcohol=" + is_alcohol +
                '}';
    }
}
