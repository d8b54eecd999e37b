/*
 * Represents one cart line: an Item, a quantity, and the add-ons and mixer items chosen with it,
 * either decoded by Jackson or passed as a Parcelable. isSameItem decides whether two lines
 * describe the same configured product. getCartItemCost prices a single unit from the item's cost
 * plus every chosen add-on and mixer. Parceling writes the item, quantity, both chosen lists,
 * group_id and tempInCart in a fixed order that readFromParcel mirrors.
 */
package com.valtetro.android.data;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Hashtable;

public class ItemCart implements Parcelable {

    public static final String ITEM_CART = "item_cart";

    @JsonProperty("item")
    public Item item;

    /**
     * Stored as a double to accept the JSON quantity, but getInCart and parceling convert it to
     * int, which drops any fractional part: 2.7 becomes 2.
     */
    @JsonProperty("quantity")
    private double inCart = 0;

    public Integer group_id = -1;
    private int tempInCart = 0;


    @JsonProperty("additional_items")
    public  ArrayList<AdditionalItem> selectedAdditionalItem;

    public Hashtable<Long, Boolean> selectedMixerIds;
    public ArrayList<Item> selectedMixerItems;

    public ItemCart() {
    }


    public ItemCart(Parcel in) {
        readFromParcel(in);
    }

    public ItemCart(Item item, double inCart, ArrayList<AdditionalItem> selectedAdditionalItem,
            Hashtable<Long, Boolean> selectedMixerIds, ArrayList<Item> selectedMixerItems) {
        this.item = item;
        this.inCart = inCart;
        this.selectedAdditionalItem = selectedAdditionalItem;
        this.selectedMixerIds = selectedMixerIds;
        this.selectedMixerItems = selectedMixerItems;
    }

    /**
     * Two lines match when their item ids are equal and both their add-on and mixer lists match.
     * Two lists match when both are null or empty, or when both are non-null, the same size, and
     * this list contains every element of the other, using the elements' equals. For example, [A,
     * B] and [B, A] match, while [A] and [] or [A] and [A, B] do not. Both item references must be
     * non-null.
     */
    public boolean isSameItem(ItemCart itemCart) {
        boolean isSame = (this.item.getId() == itemCart.item.getId());
        if (isSame) {
            boolean isSameAdditionalItem = true;
            if ((selectedAdditionalItem != null && !selectedAdditionalItem.isEmpty()) ||
                    (itemCart.selectedAdditionalItem != null && !itemCart.selectedAdditionalItem.isEmpty())) {
                //if both are non null but empty equal. if both are greater than zero but are diff sizes not equal
                isSameAdditionalItem = selectedAdditionalItem != null && itemCart.selectedAdditionalItem != null && (selectedAdditionalItem.size() == itemCart.selectedAdditionalItem.size())
                        && selectedAdditionalItem.containsAll(itemCart.selectedAdditionalItem);//if any item in new itemcart is not in old one then not equal.
            }
            boolean isSameMixerItem = true;
            if ((selectedMixerItems != null && !selectedMixerItems.isEmpty()) ||
                    (itemCart.selectedMixerItems != null && !itemCart.selectedMixerItems.isEmpty())) {
                //if both are non null but empty equal. if both are greater than zero but are diff sizes not equal
                isSameMixerItem = selectedMixerItems != null && itemCart.selectedMixerItems != null && (selectedMixerItems.size() == itemCart.selectedMixerItems.size())
                        && selectedMixerItems.containsAll(itemCart.selectedMixerItems);//if any item in new itemcart is not in old one then not equal.
            }
            isSame = isSameAdditionalItem && isSameMixerItem;
        }
        return isSame;
    }


    /**
     * Prices one unit without applying the quantity. With add_price_override 1 and at least one
     * chosen add-on, the base cost drops out: cost 5.00 with add-ons of 1.50 and 2.00 gives 3.50,
     * against 8.50 with override 0. Mixer costs are added in both cases. This sums doubles and
     * counts every listed add-on without checking a selected flag.
     */
    @SuppressLint("DefaultLocale")
    public double getCartItemCost() {
        //Calculate the item price including all selected additional and mixer items:
        double originalItemPrice = this.item.getCost();
        if (this.item.getAdd_price_override() == 1
                && this.selectedAdditionalItem != null
                && this.selectedAdditionalItem.size() > 0) {
            originalItemPrice = 0;
        }
        if (this.selectedAdditionalItem != null && this.selectedAdditionalItem.size() > 0) {
            for (int i = 0; i < this.selectedAdditionalItem.size(); i++) {
                double itemCost = this.selectedAdditionalItem.get(i).getCost();
                originalItemPrice += itemCost;
            }
        }
        if (this.selectedMixerItems!=null && selectedMixerItems.size()>0){
            for (int i = 0; i < this.selectedMixerItems.size(); i++) {
                double itemCost = this.selectedMixerItems.get(i).getCost();
                originalItemPrice += itemCost;
            }
        }
        return originalItemPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in writeToParcel's order. The lists are created first because readList appends into an
     * existing list, so they come back empty rather than null even if they were written as null.
     */
    private void readFromParcel(Parcel in) {
        this.item = in.readParcelable(Item.class.getClassLoader());
        this.inCart = in.readInt();
        this.selectedAdditionalItem = new ArrayList<AdditionalItem>();
        in.readList(selectedAdditionalItem, AdditionalItem.class.getClassLoader());
        this.selectedMixerItems = new ArrayList<Item>();
        in.readList(selectedMixerItems, Item.class.getClassLoader());
        this.group_id = in.readInt();
        this.tempInCart=in.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(item, flags);
        // Truncates the quantity to int to match the readInt in readFromParcel.
        dest.writeInt((int) inCart);
        dest.writeList(selectedAdditionalItem);
        dest.writeList(selectedMixerItems);
        // group_id is unboxed here, so it must be non-null when the cart line is parceled.
        dest.writeInt(group_id);
        dest.writeInt(tempInCart);
    }

    public static final Creator<ItemCart> CREATOR = new Creator<ItemCart>() {
        @Override
        public ItemCart createFromParcel(Parcel source) {
            return new ItemCart(source);
        }

        @Override
        public ItemCart[] newArray(int size) {
            return new ItemCart[size];
        }
    };


    public int getInCart() {
        return (int) inCart;
    }

    public int getTempInCart() {
        return tempInCart;
    }

    public void setInCart(double inCart) {
        this.inCart = inCart;
    }

    public void setTempInCart(int tempInCart) {
        this.tempInCart = tempInCart;
    }
}
