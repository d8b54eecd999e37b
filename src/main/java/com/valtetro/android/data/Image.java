/*
 * Wraps one image URL string, bound by Jackson from the key image and parcelled as a single
 * string. Equality and hash follow that string, so two entries with the same URL are equal.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Image URL entry of an item, additional item or event, bound from JSON and parcelled with them.
 */
public class Image implements Parcelable {

    @JsonProperty("image")
    private String image;

    public Image() {
    }

    public Image(Parcel in) {
        image = in.readString();
    }

    public String getImage() {
        return image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Image that = (Image) o;
        // Null-safe: two Images with null URLs are equal, while a null URL and a non-null URL are
        // not.
        return image != null ? image.equals(that.image) : that.image == null;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null URL, matching equals, which treats all Images with null URLs as
        // equal.
        return image != null ? image.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
