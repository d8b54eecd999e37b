/*
 * Describes a food type bound by Jackson from id, name and category_image, and parcelled as a long
 * and two strings in that order. compareTo orders by name and then by id. equals and hashCode use
 * only the id, so hashed collections treat entries with the same id as one.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Food category of a campus venue or item; equal by id, sorted by name.
 */
public class FoodType implements Comparable<FoodType>, Parcelable {

    @JsonProperty("id")
    private long id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("category_image")
    private String categoryImage;

    public FoodType() {
    }

    public FoodType(Parcel in) {
        id = in.readLong();
        name = in.readString();
        categoryImage = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategoryImage() {
        return categoryImage;
    }

    @Override
    public int compareTo(FoodType another) {
        if (another == null) return 1;
        // Null names compare as the empty string, so they sort before any non-empty name. For
        // example, a null name against "Pizza" gives "".compareTo("Pizza") = -5. Equal names fall
        // through to the id, with the smaller id first.
        int result = (name == null ? "" : name).compareTo(another.name == null ? "" : another.name);
        return result != 0 ? result : (id < another.id ? -1 : (id == another.id ? 0 : 1));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((FoodType) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its high and low halves, as Long.hashCode
        // does. For example, id 4294967301 (2^32 + 5) gives 5 ^ 1 = 4.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(categoryImage);
    }

    public static final Creator<FoodType> CREATOR = new Creator<FoodType>() {
        @Override
        public FoodType createFromParcel(Parcel source) {
            return new FoodType(source);
        }

        @Override
        public FoodType[] newArray(int size) {
            return new FoodType[size];
        }
    };
}
