package com.valtetro.android.fragments;

/** Host activity that reloads the items when a fragment asks for a refresh. */
public interface ItemsRefreshable {
    void refreshItems();
}
