/*
 * Holds one optional extra for an item. It is filled from JSON through its @JsonProperty names and
 * passed between Android components as a Parcelable. Parcel is a plain stream with no field names,
 * so writeToParcel and readFromParcel must handle the fields in the same sequence. CREATOR is what
 * Android calls to rebuild an instance through the Parcel constructor. The cost field may be null,
 * but it is read through getCost, which turns null into 0, and parceling uses that value too.
 * equals and hashCode cover every field except selected.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AdditionalItem implements Parcelable {

    public static final String SELECTED_ADDITIONAL_ITEM = "selected_additional_items";
    public static final String UNSELECTED_ADDITIONAL_ITEM = "unselected_additional_items";

    @JsonProperty("id")
    private long id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("image")
    private String image;

    @JsonProperty("need_icon")
    private int need_icon;

    /**
     * Boxed so a JSON null or absent cost stays null here; getCost supplies the 0 fallback.
     */
    @JsonProperty("cost")
    private Double cost;

    @JsonProperty("status")
    private int status;

    @JsonProperty("images")
    private ArrayList<Image> images;

    /**
     * Parceled, but left out of equals and hashCode, so two items that differ only in selection
     * compare equal.
     */
    @JsonProperty("selected")
    private boolean selected;

    @JsonProperty("fnd_key_id")
    private long fnd_key_id;

    @JsonProperty("fnd_id")
    private long fnd_id;

    @JsonProperty("enabled")
    private boolean enabled;


    public AdditionalItem(){

    }

    public AdditionalItem(long id, String name, String image, int need_icon, Double cost, int status, ArrayList<Image> images, boolean selected, long fnd_key_id, long fnd_id, boolean enabled) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.need_icon = need_icon;
        this.cost = cost;
        this.status = status;
        this.images = images;
        this.selected = selected;
        this.fnd_key_id = fnd_key_id;
        this.fnd_id = fnd_id;
        this.enabled = enabled;
    }

    public AdditionalItem(Parcel in) {
        readFromParcel(in);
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getNeed_icon() {
        return need_icon;
    }

    public void setNeed_icon(int need_icon) {
        this.need_icon = need_icon;
    }

    /**
     * The conditional widens the int 0 to a double, so a null cost comes back as 0.0 and callers
     * never get null.
     */
    public Double getCost() {
        return cost == null ? 0 : cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    /**
     * Takes the shortest decimal form of the double, so 1.5 stays 1.5 and 0.1 stays 0.1.
     */
    public BigDecimal getCostBigDecimal(){
        // A null cost reaches here as 0.0, giving BigDecimal 0.0 with scale 1.
        return BigDecimal.valueOf(getCost());
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getFnd_key_id() {
        return fnd_key_id;
    }

    public void setFnd_key_id(long fnd_key_id) {
        this.fnd_key_id = fnd_key_id;
    }

    public long getFnd_id() {
        return fnd_id;
    }

    public void setFnd_id(long fnd_id) {
        this.fnd_id = fnd_id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Android calls createFromParcel to rebuild an item from what writeToParcel wrote; newArray
     * lets it allocate typed arrays.
     */
    public static final Creator<AdditionalItem> CREATOR = new Creator<AdditionalItem>() {
        @Override
        public AdditionalItem createFromParcel(Parcel in) {
            return new AdditionalItem(in);
        }

        @Override
        public AdditionalItem[] newArray(int size) {
            return new AdditionalItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match readFromParcel exactly: fnd_id goes before fnd_key_id here, unlike
        // the constructor order.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeInt(need_icon);
        // Written through getCost, so a null cost is stored as 0.0 and is never null after a round
        // trip.
        dest.writeDouble(getCost());
        dest.writeInt(status);
        dest.writeList(images);
        // Booleans are sent as the ints 1 or 0; readFromParcel treats only 1 as true.
        dest.writeInt(selected ? 1 : 0);
        dest.writeLong(fnd_id);
        dest.writeLong(fnd_key_id);
        dest.writeInt(enabled ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        image =  in.readString();
        need_icon = in.readInt();
        cost = in.readDouble();
        status = in.readInt();
        // readList appends into an existing list, so a new one is created first.
        images = new ArrayList<>();
        in.readList(images, Image.class.getClassLoader());
        selected = in.readInt() == 1;
        fnd_id = in.readLong();
        fnd_key_id = in.readLong();
        enabled = in.readInt() == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdditionalItem that = (AdditionalItem) o;

        if (id != that.id) return false;
        if (need_icon != that.need_icon) return false;
        if (status != that.status) return false;
        if (fnd_key_id != that.fnd_key_id) return false;
        if (fnd_id != that.fnd_id) return false;
        if (enabled != that.enabled) return false;
        // name may be null, like the other nullable fields.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (image != null ? !image.equals(that.image) : that.image != null) return false;
        // cost is compared as a boxed Double, so Double.equals rules apply: 0.0 and -0.0 differ,
        // and NaN equals NaN.
        if (cost != null ? !cost.equals(that.cost) : that.cost != null) return false;
        return images != null ? images.equals(that.images) : that.images == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half, as for the
        // fnd ids below. For example, id 0x100000001 gives 1 ^ 1 = 0. It uses the same fields as
        // equals, so equal items hash alike.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + need_icon;
        result = 31 * result + (cost != null ? cost.hashCode() : 0);
        result = 31 * result + status;
        result = 31 * result + (images != null ? images.hashCode() : 0);
        result = 31 * result + (int) (fnd_key_id ^ (fnd_key_id >>> 32));
        result = 31 * result + (int) (fnd_id ^ (fnd_id >>> 32));
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
