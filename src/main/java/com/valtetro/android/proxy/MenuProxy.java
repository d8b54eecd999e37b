package com.valtetro.android.proxy;

import android.app.Activity;

/**
 * Host app hook that wraps the SDK screens in its own navigation drawer and hears login changes.
 */
public interface MenuProxy {

    void onLogin(Activity activity);

    void onLogout(Activity activity);

    void handleNavigationDrawer(Activity activity);

    void setContentViewWithNavigation(Activity activity, int layoutResId);
}
