package com.valtetro.android.fragments;

import com.valtetro.android.data.Venue;
import com.valtetro.android.data.Item;

import java.util.ArrayList;

/** Fragment that takes the venue and items the host reloaded. */
public interface OnRefreshItemsListener {
    void onRefreshItems(Venue venue, ArrayList<Item> allItems);
}
