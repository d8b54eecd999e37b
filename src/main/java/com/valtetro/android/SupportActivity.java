/*
 * Shows support options, where each button opens an outside activity. These are a dialer with a
 * fixed number filled in, an email chooser addressed to the support address from resources, and a
 * browser view of a URL string resource for each social or legal link. onCreate sets the layout,
 * then the action bar, which also fills the version label, and then the button listeners.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class SupportActivity extends BaseActivity {

	private boolean mCheckout = false;
	private Dialog mPg;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_screen);
		initActionBar();
		initViews();
	}

	private void initViews() {
		findViewById(R.id.btn_call_now).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call, so no call permission is needed.
				final Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:15555550100"));
				startActivity(callIntent);
			}

		});

		findViewById(R.id.btn_email_us).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				// The support address goes in EXTRA_EMAIL as a one-element array, and
				// createChooser lets the user pick which app sends the message.
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
				startActivity(Intent.createChooser(i, getString(R.string.email_us_picker_title)));
			}

		});
		findViewById(R.id.btn_fb).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Each link button parses a URL from string resources and hands it to ACTION_VIEW,
				// so whichever app handles that URL opens it.
				final Uri uri = Uri.parse(getString(R.string.fb_url));
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Uri uri = Uri.parse(getString(R.string.twitter_url));
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		findViewById(R.id.btn_google_plus).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Uri uri = Uri.parse(getString(R.string.google_plus));
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		findViewById(R.id.btn_legal_privacy).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Uri uri = Uri.parse(getString(R.string.legal_policy_url));
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	private void initActionBar() {
		actionBarSetupHelper.showBack();
		actionBarSetupHelper.showAppLogo();
		
		// The label shows "v" plus this string, giving "v2.5". The label is made visible only when
		// the string is non-null and non-empty.
		String versionNumber = "2.5";
		
		if (versionNumber != null && versionNumber.length() > 0) {
			findViewById(R.id.label_version_info).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.label_version_info)).setText("v" + versionNumber);
		}

		setupActionBarButtonColorsIfTheyExist();
	}
}
