package com.valtetro.android.proxy;

import android.app.Activity;

/**
 * Host app hook that customises the action bar title and handles the close/back press.
 */
public interface CustomNavigationProxy {

    void setupActionBar(ActionBarSettings actionBarSettings);

    void onNavigationPress(Activity activity);
}
