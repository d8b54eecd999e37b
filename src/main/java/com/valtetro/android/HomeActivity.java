/*
 * Base screen that resets adult data on every resume and reduces location permission results to
 * one granted/not-granted flag for subclasses. That flag comes from two paths: the runtime
 * permission callback and activity results for location resolution. initActionBar sets up the
 * hamburger menu, client-app sliding menu mode, button colours and, outside the client app,
 * proxy-driven navigation. Stopping the beacon also resets two shared-preference flags. Cart,
 * seat, title and login hooks are left empty here.
 */
package com.valtetro.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.util.MyLocation;

abstract class HomeActivity extends MenuBaseActivity implements ActionBarSettings {

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each return to the foreground, so whatever AppUtil.clearAdultData resets is
		// reset every time, not only on first launch.
		AppUtil.clearAdultData(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the client app reacts to a new intent for an existing instance. It closes an open
		// sliding menu with toggle(false), so no animation plays.
		if (AppUtil.isClientApp(this))
			if (getSlidingMenu().isMenuShowing()) {
				getSlidingMenu().toggle(false);
			}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 43 is handled, and grantResults is ignored. Permission state is
		// re-read so this path reports the same way as the activity-result path.
		switch (requestCode) {
		case 43:
			onLocationPermissionResult(areLocationServicesPermissionsGranted());
			break;
		default:
			break;
		}
	}

	/**
	 * Below API 23 permissions are granted at install, so this returns true. On newer versions
	 * both fine and coarse must be granted; fine granted with coarse denied gives false.
	 */
	private boolean areLocationServicesPermissionsGranted() {
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int locFine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
			int locCoarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
			permissionGranted = (locFine == PackageManager.PERMISSION_GRANTED && locCoarse == PackageManager.PERMISSION_GRANTED);
		}
		return permissionGranted;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 53 and MyLocation.RESOLUTION_REQUEST_CODE share one branch. resultCode is not
		// consulted, so a cancelled resolution is still reported from the current permission
		// state.
		switch (requestCode) {
		case 53:
		case MyLocation.RESOLUTION_REQUEST_CODE:
			onLocationPermissionResult(areLocationServicesPermissionsGranted());
			break;
		default:
			break;
		}
	}

	abstract protected void onLocationPermissionResult(boolean permissionGranted);

	/**
	 * Order matters: the hamburger is shown first, then the proxy setup may replace the left
	 * button with a close button. Button colours are applied last so they cover whichever buttons
	 * ended up visible.
	 */
	protected void initActionBar() {
		actionBarSetupHelper.showHamburgerMenu();
		if (AppUtil.isClientApp(this)) {
			getSlidingMenu().setMode(SlidingMenu.LEFT);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			findViewById(R.id.actionbar_tabs_layout).setVisibility(View.GONE);
		}
		initSelectorsForViews();
		setViewColorsFromColorConfigurator();

		if (!AppUtil.isClientApp(this)) {
			initActionBarBasedOnProxy();
		}
		setupActionBarButtonColorsIfTheyExist();
	}

	private void initSelectorsForViews() {
		int colorSelected = AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorSelected);
		int colorUnselected = AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorDeSelected);
		AppUtil.setBtnTextColorDrawable((Button) findViewById(R.id.btn_first), colorSelected, colorUnselected);
		AppUtil.setBtnTextColorDrawable((Button) findViewById(R.id.btn_second), colorSelected, colorUnselected);

		colorSelected = AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorSelected);
		int colorDivider = AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsDividerColorDeSelected);
		AppUtil.setBtnDrawableForView(findViewById(R.id.sep01), colorSelected, colorDivider);
		AppUtil.setBtnDrawableForView(findViewById(R.id.sep02), colorSelected, colorDivider);
	}

	private void setViewColorsFromColorConfigurator() {}

	/**
	 * Precedence is menu proxy, then back proxy, then neither. With neither, the whole action bar
	 * is hidden.
	 */
	private void initActionBarBasedOnProxy() {
		if (mMenuProxy != null) {
			actionBarSetupHelper.showHamburgerMenu();
			actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMenuProxy.handleNavigationDrawer(HomeActivity.this);
				}
			});
		} else if (mOnBackProxy != null) {
			actionBarSetupHelper.showClose();
			mOnBackProxy.setupActionBar(actionBarSetupHelper);
			actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnBackProxy.onNavigationPress(HomeActivity.this);
				}
			});
		} else {
			findViewById(R.id.actionBar).setVisibility(View.GONE);
		}
	}

	protected void showActionBarLogo() {
		actionBarSetupHelper.showAppLogo();
	}

	@Override
	public void setActionBarTitle(String title) {

	}

	@Override
	public void setActionBarTitleFontFromAssets(String font) {
	}

	@Override
	public void setActionBarTitleFontSize(float dp) {
	}

	@Override
	public void setActionBarImageResource(int resId) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Zero animations make back navigation switch screens without a transition.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onLogout() {}

	@Override
	protected void onLogin() {}

	/**
	 * After stopping the beacon, "first_time" is set back to true and "is_beacon_advertising" to
	 * false.
	 */
	@Override
	protected void stopAdavertisingBeacon() {
		ClientBeaconManager.getBeaconManager(this).stopBeacon();
		SharedPreferencesUtil.putSharedPreferencesBoolean(this, "first_time", true);
		SharedPreferencesUtil.putSharedPreferencesBoolean(this, "is_beacon_advertising", false);
	}

	@Override
	protected void onUpdateCartInfo(CartInfo cartinfo) {
	}

	@Override
	public void updateCartInfoOnly(CartInfo cartinfo) {

	}

	/**
	 * Acts only when the secondary menu is open, and toggle() closes it. An open primary menu is
	 * left as it is.
	 */
	@Override
	public void closeSlidingMenu() {
		if (getSlidingMenu().isSecondaryMenuShowing()) {
			getSlidingMenu().toggle();
		}
	}

	@Override
	protected void onUpdateSeatInfo(SeatInfo seatInfo) {
	}

}
