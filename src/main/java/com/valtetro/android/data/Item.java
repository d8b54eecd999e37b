/*
 * Holds one menu entry, decoded from JSON by Jackson through the annotated fields and carried
 * between Android components as a Parcelable. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so the two must always change together. Besides plain
 * accessors, it derives answers from its fields. canShowDetails and hasAddItems inspect the add-on
 * list, the is* checks compare the type string, and getCostIncludingSelectedAdditionalItems totals
 * the base cost with whichever AdditionalItem entries report themselves selected. Ordering is by
 * name, while equality and hashing are keyed on id.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Item implements Comparable<Item>,Parcelable {

    public static final String ITEM = "item";
    public static final String SINGLE_ITEM = "single_item";
    public static final String MIXER_ITEM = "mixer_item";
    public static final String CLICKED_ITEM = "clicked_item";
    public static final String SELECTED_ITEM = "selected_item";

    /**
     * Type codes that isFood, isDrink and isMerch compare case-insensitively against the type
     * field, so values such as food or Food also match.
     */
    public static final String FOOD_ITEM= "FOOD";
    public static final String DRINK_ITEM= "DRINK";
    public static final String MERCH_ITEM= "MERCH";

    @JsonProperty("item_group")
    private FoodType foodType;
    @JsonProperty("id")
    private long id;

    @JsonProperty("inCart")
    public int inCart;
    @JsonProperty("vendor_id")
    private long vendor_id;

    /**
     * Boxed so it can hold null. It starts at -1 for objects built through the no-argument
     * constructor, and stays -1 when Jackson decodes JSON that lacks group_id.
     */
    @JsonProperty("group_id")
    private Integer group_id = -1;

    @JsonProperty("category_group_id")
    private String category_group_id;

    @JsonProperty("category_name")
    private String category_name;
    @JsonProperty("name")
    private String name;
    @JsonProperty("image")
    private String image;
    @JsonProperty("mixer_icon_url")
    private String mixer_icon_url;
    @JsonProperty("image_url")
    public String image_url;

    @JsonProperty("description")
    private String description;
    @JsonProperty("show_desc")
    private int show_desc;
    @JsonProperty("cost")
    private double cost;
    @JsonProperty("type")
    private String type;
    @JsonProperty("is_alcohol")
    private int is_alcohol;
    @JsonProperty("status")
    private int status;
    @JsonProperty("_sold_out")
    private int _sold_out;
    @JsonProperty("show_in_browse")
    private boolean show_in_browse;
    @JsonProperty("is_clickable")
    private int is_clickable;
    @JsonProperty("require_additional")
    private int require_additional;
    @JsonProperty("add_price_override")
    private int add_price_override;
    @JsonProperty("restrict_single_modifier")
    private int restrict_single_modifier;

    @JsonProperty("additional_items")
    private ArrayList<AdditionalItem> additional_items;
    @JsonProperty("original_bundle_cost")
    private double original_bundle_cost;

    public double getOriginalBundleCost() {
        return original_bundle_cost;
    }

    public void setOriginalBundleCost(double original_bundle_cost) {
        this.original_bundle_cost = original_bundle_cost;
    }

    @JsonProperty("images")
    private ArrayList<Image> images;

    /**
     * Not Jackson-mapped; it is set only through setAdditionalItemCount or when restored from a
     * Parcel.
     */
    private int additionalItemCount;

    public Item() {
    }

    /**
     * Copies each argument straight into its field. foodType, image_url, restrict_single_modifier,
     * original_bundle_cost and additionalItemCount are not parameters, so they keep their defaults
     * (null or zero).
     */
    public Item(long id, long vendor_id, String category_group_id, String category_name, String name, String image, String mixer_icon_url,
                String description, int show_desc, double cost,
                String type, int is_alcohol, int status, int _sold_out, boolean show_in_browse, int is_clickable,
                int require_additional, int add_price_override, ArrayList<AdditionalItem> additional_items,
                ArrayList<Image> images, Integer group_id, int inCart,ArrayList<CategoryGroupLevel> category_groups_level_1) {
        this.id = id;
        this.vendor_id = vendor_id;
        this.category_group_id = category_group_id;
        this.category_name = category_name;
        this.name = name;
        this.image = image;
        this.mixer_icon_url = mixer_icon_url;
        this.description = description;
        this.show_desc = show_desc;
        this.cost = cost;
        this.type = type;
        this.is_alcohol = is_alcohol;
        this.status = status;
        this._sold_out = _sold_out;
        this.show_in_browse = show_in_browse;
        this.is_clickable = is_clickable;
        this.require_additional = require_additional;
        this.add_price_override = add_price_override;
        this.additional_items = additional_items;
        this.images = images;
        this.group_id = group_id;
        this.inCart = inCart;
        this.category_groups_level_1 = category_groups_level_1;
    }

    /**
     * Rebuilds an Item by reading in the same order writeToParcel used; one read out of order or
     * of the wrong type shifts every later read. The boolean travels as a byte, with 1 meaning
     * true, and foodType is read with this class's loader.
     */
    protected Item(Parcel in) {
        id = in.readLong();
        vendor_id = in.readLong();
        category_group_id = in.readString();
        category_name = in.readString();
        name = in.readString();
        image = in.readString();
        mixer_icon_url = in.readString();
        description = in.readString();
        show_desc = in.readInt();
        cost = in.readDouble();
        type = in.readString();
        is_alcohol = in.readInt();
        status = in.readInt();
        _sold_out = in.readInt();
        show_in_browse = in.readByte() != 0;
        is_clickable = in.readInt();
        require_additional = in.readInt();
        add_price_override = in.readInt();
        // createTypedArrayList returns null when the list was written as null, so a null add-on or
        // image list stays null after the round trip.
        additional_items = in.createTypedArrayList(AdditionalItem.CREATOR);
        images = in.createTypedArrayList(Image.CREATOR);
        inCart = in.readInt();
        additionalItemCount = in.readInt();
        image_url = in.readString();
        restrict_single_modifier = in.readInt();
        original_bundle_cost = in.readDouble();
        category_groups_level_1 = in.createTypedArrayList(CategoryGroupLevel.CREATOR);
        foodType  = in.readParcelable(getClass().getClassLoader());

    }

    /**
     * This write order is the wire format for the Parcel constructor. A new field must be appended
     * at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(vendor_id);
        dest.writeString(category_group_id);
        dest.writeString(category_name);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(mixer_icon_url);
        dest.writeString(description);
        dest.writeInt(show_desc);
        dest.writeDouble(cost);
        dest.writeString(type);
        dest.writeInt(is_alcohol);
        dest.writeInt(status);
        dest.writeInt(_sold_out);
        dest.writeByte((byte) (show_in_browse ? 1 : 0));
        dest.writeInt(is_clickable);
        dest.writeInt(require_additional);
        dest.writeInt(add_price_override);
        dest.writeTypedList(additional_items);
        dest.writeTypedList(images);
        dest.writeInt(inCart);
        dest.writeInt(additionalItemCount);
        dest.writeString(image_url);
        dest.writeInt(restrict_single_modifier);
        dest.writeDouble(original_bundle_cost);
        dest.writeTypedList(category_groups_level_1);
        dest.writeParcelable(foodType,flags);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this to rebuild Items, including those nested inside an ItemCart through
     * readParcelable and readList.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(long vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getCategory_group_id() {
        return category_group_id;
    }

    public void setCategory_group_id(String category_group_id) {
        this.category_group_id = category_group_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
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

    public String getMixer_icon_url() {
        return mixer_icon_url;
    }

    public void setMixer_icon_url(String mixer_icon_url) {
        this.mixer_icon_url = mixer_icon_url;
    }

    public void setRestrictSingleModifier(int restrict_single_modifier) {
        this.restrict_single_modifier = restrict_single_modifier;
    }

    public int getRestrictSingleModifier() {
        return restrict_single_modifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getShow_desc() {
        return show_desc;
    }

    public void setShow_desc(int show_desc) {
        this.show_desc = show_desc;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIs_alcohol() {
        return is_alcohol;
    }

    public void setIs_alcohol(int is_alcohol) {
        this.is_alcohol = is_alcohol;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int get_sold_out() {
        return _sold_out;
    }

    public void set_sold_out(int _sold_out) {
        this._sold_out = _sold_out;
    }

    public boolean isShow_in_browse() {
        return show_in_browse;
    }

    public void setShow_in_browse(boolean show_in_browse) {
        this.show_in_browse = show_in_browse;
    }

    public int getIs_clickable() {
        return is_clickable;
    }

    public void setIs_clickable(int is_clickable) {
        this.is_clickable = is_clickable;
    }

    public int getRequire_additional() {
        return require_additional;
    }

    public void setRequire_additional(int require_additional) {
        this.require_additional = require_additional;
    }

    public int getAdd_price_override() {
        return add_price_override;
    }

    public void setAdd_price_override(int add_price_override) {
        this.add_price_override = add_price_override;
    }

    public ArrayList<AdditionalItem> getAdditional_items() {
        return additional_items;
    }

    public void setAdditional_items(ArrayList<AdditionalItem> additional_items) {
        this.additional_items = additional_items;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public int getInCart() {
        return inCart;
    }

    public void setInCart(int inCart) {
        this.inCart = inCart;
    }

    /**
     * True only when is_clickable is 1 and the item has at least one add-on or show_desc is 1. The
     * add-on list must be non-null, because size() is called on it directly; hasAddItems is the
     * null-tolerant check.
     */
    public boolean canShowDetails(){
        return getIs_clickable()==1 && (getAdditional_items().size()>0 || getShow_desc()==1);
    }
    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public boolean hasAddItems() {
        return (additional_items!=null && additional_items.size()>0);
    }

    /**
     * Each type check calls equalsIgnoreCase on the type field, so type must be non-null before
     * any of them is called.
     */
    public boolean isFood(){
        return this.type.equalsIgnoreCase(FOOD_ITEM);
    }

    public boolean isDrink(){
        return this.type.equalsIgnoreCase(DRINK_ITEM);
    }

    public boolean isMerch(){
        return this.type.equalsIgnoreCase(MERCH_ITEM);
    }

    /**
     * Matches the literal MIXER_BUILT, ignoring case, rather than one of the class constants.
     */
    public boolean isPreBuilt(){
        return this.type.equalsIgnoreCase("MIXER_BUILT");
    }

    public ArrayList<CategoryGroupLevel> getCategory_groups_level_1() {
        return category_groups_level_1;
    }

    public void setCategory_groups_level_1(ArrayList<CategoryGroupLevel> category_groups_level_1) {
        this.category_groups_level_1 = category_groups_level_1;
    }

    /**
     * Compares the other item's name against this one's, which reverses the usual order. For this
     * Burger and another Wings, Wings compareTo Burger is positive, so sorting puts Wings first. A
     * null argument makes this item compare greater. Both names must be non-null.
     */
    @Override
    public int compareTo(Item another) {
        return another == null ? 1 : another.name.compareTo(this.name);
    }

    /**
     * Two items are equal when id, name and type all match, where a null name or type equals only
     * null. Because every equal pair shares an id, hashCode can use id alone and stay consistent
     * with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Item item = (Item) o;

        if (id != item.id) return false;
        if (name != null ? !name.equals(item.name) : item.name != null) return false;
        return type != null ? type.equals(item.type) : item.type == null;

    }

    /**
     * Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half. For example, id
     * 5 gives 5, and id 4294967297 (2^32 + 1) gives 1 ^ 1 = 0 in the low bits.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Declared here rather than with the other fields, but it is still Jackson-mapped and parceled
     * last among the lists, after original_bundle_cost.
     */
    @JsonProperty("category_groups_level_1")
    private ArrayList<CategoryGroupLevel> category_groups_level_1;

    public void setAdditionalItemCount(int additionalItemCount) {
        this.additionalItemCount = additionalItemCount;
    }


    /**
     * Sums in BigDecimal, starting from BigDecimal.valueOf(cost). With add_price_override 0,
     * selected add-ons are added on top: cost 5.00 with selected add-ons of 1.50 and 2.00 gives
     * 8.50. Otherwise the selected add-ons replace the base cost, giving 3.50. The add-on list
     * must be non-null.
     */
    public BigDecimal getCostIncludingSelectedAdditionalItems() {
        BigDecimal itemCost = BigDecimal.valueOf(getCost());
        if (add_price_override == 0) {
            for (AdditionalItem additionalItem : getAdditional_items()) {
                if (additionalItem.isSelected()) {
                    itemCost = itemCost.add(additionalItem.getCostBigDecimal());
                }
            }
        } else {
            // Records whether any add-on was selected, so that an empty selection falls back to
            // the base cost instead of returning zero.
            boolean isAdded = false;
            itemCost = BigDecimal.ZERO;
            for (AdditionalItem additionalItem : getAdditional_items()) {
                if (additionalItem.isSelected()) {
                    isAdded = true;
                    BigDecimal addCost = additionalItem.getCostBigDecimal();
                    itemCost = itemCost.add(addCost);
                }
            }
            if (!isAdded) {
                itemCost = BigDecimal.valueOf(getCost());
            }
        }
        return itemCost;
    }

    public FoodType getFoodType() {
        return foodType;
    }

    public void setFoodType(FoodType foodType) {
        this.foodType = foodType;
    }
}
