package com.valtetro.android.proxy;

/**
 * Action bar title settings a host app may apply through CustomNavigationProxy.setupActionBar.
 */
public interface ActionBarSettings {

    void setActionBarTitle(String title);

    void setActionBarTitleFontFromAssets(String fileName);

    void setActionBarTitleFontSize(float sizeSp);

    void setActionBarImageResource(int resId);
}
