/*
 * Base activity built on SlidingActivity. onCreate sets an empty behind view, locks small devices
 * to portrait and configures a right-side sliding menu that touch cannot open. Subclasses call the
 * ActionBarSetupHelper setters during onCreate. onPostCreate then applies them once to the toolbar
 * with id actionBar, taking colors from the session's GeneralStyle. The helper keeps a bitmask of
 * the parts to show, plus one click listener shared by the close, back and hamburger buttons.
 */
package com.valtetro.android;

import android.content.pm.ActivityInfo;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valtetro.android.configuration.styles.GeneralStyle;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.widget.MImageLoader;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

public class BaseActivity extends SlidingActivity {

    /**
     * Holds the runtime subclass's simple name, so log lines name the concrete activity.
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected final ActionBarSetupHelper actionBarSetupHelper = new ActionBarSetupHelper();

    public static final String EXTRA_CHECKOUT_IN_PROCESS =
            "com.valtetro.android.extra.CHECKOUT_IN_PROCESS";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Gives the sliding menu an empty behind view before initViews configures the menu.
        setBehindContentView(R.layout.empty_layout);
        initViews();
    }

    private void initViews(){

        if(AppUtil.isSmallDevice(this))
            lockActivityToPortrait();

        // The menu opens on the right and TOUCHMODE_NONE stops swipes on the content from opening
        // it, so only code such as the cart button opens it.
        getSlidingMenu().setMode(SlidingMenu.RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so helper settings made there are applied. Settings
        // made later are not applied by this call.
        actionBarSetupHelper.setupActionBarLayout();
    }

    public void lockActivityToPortrait(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The second request replaces the first. Sensor portrait allows either portrait direction.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public void setupActionBarButtonColorsIfTheyExist() {}

    protected class ActionBarSetupHelper implements ActionBarSettings {

        /**
         * Each flag is its own bit (1, 2, 4, 8, 16, 32, 64, 128, 256), so they combine with |. For
         * example, showBack then showCart gives 64 | 128 = 192.
         */
        private static final int FLAG_SHOW_TITLE_TEXT        = 1; // 00000001
        private static final int FLAG_SHOW_TITLE_IMAGE       = 2; // 00000010
        private static final int FLAG_TITLE_CUSTOM_FONT_SIZE = 4; // 00000100
        private static final int FLAG_TITLE_CUSTOM_FONT_TYPE = 8; // 00001000
        private static final int FLAG_SHOW_CLOSE             = 32; // 00100000
        private static final int FLAG_SHOW_BACK				 = 64;
        private static final int FLAG_SHOW_CART 			 = 128;
        private static final int FLAG_ACTION_BAR_TRANSPARENT      = 128 * 2;
        private static final int FLAG_SHOW_HAMBURGER_MENU = 16;

        private final View.OnClickListener finishSelfListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };

        private final View.OnClickListener toggleLeftMenu = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getSlidingMenu().toggle();
            }
        };

        /**
         * Starts with nothing shown. Subclasses add to it through the setters below.
         */
        private int actionBarSetupFlags = 0; // 00000000
        private String actionBarTitle;
        private float actionBarTitleFontSize;
        private String actionBarTitleCustomFont;
        private int actionBarImageRes;
        /**
         * Defaults to closing the activity. The showX calls replace it, and it is shared by
         * whichever navigation button is shown.
         */
        private View.OnClickListener menuListener = finishSelfListener;

        @Override
        public final void setActionBarTitle(String title) {
            // Title text and title image exclude each other, so the last setter called decides
            // which one appears.
            actionBarSetupFlags |= FLAG_SHOW_TITLE_TEXT;
            actionBarSetupFlags &= ~FLAG_SHOW_TITLE_IMAGE;
            actionBarTitle = title;
        }

        @Override
        public final void setActionBarTitleFontFromAssets(String fileName) {
            actionBarTitleCustomFont = fileName;
            actionBarSetupFlags |= FLAG_TITLE_CUSTOM_FONT_TYPE | FLAG_SHOW_TITLE_TEXT;
            actionBarSetupFlags &= ~FLAG_SHOW_TITLE_IMAGE;
        }

        @Override
        public final void setActionBarTitleFontSize(float sizeSp) {
            actionBarTitleFontSize = sizeSp;
            actionBarSetupFlags |= FLAG_TITLE_CUSTOM_FONT_SIZE | FLAG_SHOW_TITLE_TEXT;
            actionBarSetupFlags &= ~FLAG_SHOW_TITLE_IMAGE;
        }

        @Override
        public final void setActionBarImageResource(int resId) {
            actionBarImageRes = resId;
            actionBarSetupFlags |= FLAG_SHOW_TITLE_IMAGE;
            actionBarSetupFlags &= ~FLAG_SHOW_TITLE_TEXT;
        }

        public final void setActionBarTitle(int title){
            setActionBarTitle(getString(title));
        }

        public final void showAppLogo(){
            actionBarSetupFlags |= FLAG_SHOW_TITLE_IMAGE;
            actionBarSetupFlags &= ~FLAG_SHOW_TITLE_TEXT;
        }

        /**
         * Hamburger, close and back exclude each other. Hamburger switches the listener to the
         * menu toggle; close and back switch it to finish.
         */
        public final void showHamburgerMenu(){
            actionBarSetupFlags |= FLAG_SHOW_HAMBURGER_MENU;
            actionBarSetupFlags &= ~FLAG_SHOW_CLOSE;
            actionBarSetupFlags &= ~FLAG_SHOW_BACK;
            menuListener = toggleLeftMenu;
        }

        public final void showClose(){
            actionBarSetupFlags |= FLAG_SHOW_CLOSE;
            actionBarSetupFlags &= ~FLAG_SHOW_HAMBURGER_MENU;
            actionBarSetupFlags &= ~FLAG_SHOW_BACK;
            menuListener = finishSelfListener;
        }

        public final void showBack(){
            actionBarSetupFlags |= FLAG_SHOW_BACK;
            actionBarSetupFlags &= ~FLAG_SHOW_HAMBURGER_MENU;
            actionBarSetupFlags &= ~FLAG_SHOW_CLOSE;
            menuListener = finishSelfListener;
        }

        /**
         * Call this after any showX method, since those overwrite the listener. A null listener
         * makes each button fall back to its own default.
         */
        public final void setLeftMenuClickListener(View.OnClickListener clickListener){
            menuListener = clickListener;
        }

        public final void showCart(){
            actionBarSetupFlags |= FLAG_SHOW_CART;
        }
 
        public final void setActionBarTransparent(){
            actionBarSetupFlags |= FLAG_ACTION_BAR_TRANSPARENT;
        }

        private void setupActionBarLayout() {

            // Get the toolbar view inside the activity layout
            Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
            // If the layout has no toolbar with this id, no action bar setup happens at all.
            if (toolbar != null) {
                // Sets the Toolbar to act as the ActionBar for this Activity window.
                // Make sure the toolbar exists in the activity and is not null
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().show();

                final GeneralStyle general = ObmevexSession.getInstance(BaseActivity.this).getColorConfigurator().getGeneral();
                /*
                 * Show obmevex logo
                 */
                if ((actionBarSetupFlags & FLAG_SHOW_TITLE_IMAGE) > 0) {
                    final View imageView = toolbar.findViewById(R.id.blacklogo);
                    imageView.setVisibility(View.VISIBLE);
                    if(actionBarImageRes != 0)
                    {
                        imageView.setBackgroundResource(actionBarImageRes);
                    }
                    else if(general.getShouldUseObmevexNavigationBarLogo()){
                        if(general.getShouldNavigationBarLogoImageBeDark())
                            imageView.setBackgroundResource(R.drawable.obmevex_logo_black_small);
                        else
                            imageView.setBackgroundResource(R.drawable.obmevex_logo_white_small);
                    }
                    else if(!TextUtils.isEmpty(general.getNavigationBarLogoImage())){

                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        // WRAP_CONTENT lets the downloaded logo set its own size instead of the
                        // layout's fixed size.
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        imageView.setLayoutParams(params);

                            MImageLoader.loadImage(BaseActivity.this, general.getNavigationBarLogoImage(),
                                0, new MImageLoader.ViewBackgroundTarget(imageView));
                    } else {
                        Log.i(TAG, "setupActionBarLayout: displaying default activity label...");
                        // Sets the text flag and clears the image flag. Because the text block is
                        // checked next, the activity label from getTitle is shown.
                        setActionBarTitle(null);
                    }

                }
                /*
                 * Set action bar title
                 */
                if ((actionBarSetupFlags & FLAG_SHOW_TITLE_TEXT) > 0) {
                    TextView title = (TextView) toolbar.findViewById(R.id.label_title);
                    title.setVisibility(View.VISIBLE);

                    if((actionBarSetupFlags & FLAG_TITLE_CUSTOM_FONT_TYPE) > 0) {
                        // The font is loaded from the assets file named by
                        // setActionBarTitleFontFromAssets.
                        Typeface customFont = Typeface.createFromAsset(getAssets(), actionBarTitleCustomFont);
                        if (customFont != null)
                            title.setTypeface(customFont);
                    }

                    if((actionBarSetupFlags & FLAG_TITLE_CUSTOM_FONT_SIZE) > 0) {
                        // The size is read as scaled pixels, so it follows the user's font-size
                        // setting.
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, actionBarTitleFontSize);
                    }

                    // A null title, including the fallback above, shows the activity's own label.
                    if (actionBarTitle == null) 
                        title.setText(getTitle());
                    else
                        title.setText(actionBarTitle);
                    title.setTextColor(general.getActionBarTextColor());
                }

                /*
                 * Show Close button
                 */
                if ((actionBarSetupFlags & FLAG_SHOW_CLOSE) > 0) {
                    Button btn_close = (Button) toolbar.findViewById(R.id.btn_custom_close);
                    btn_close.setVisibility(View.VISIBLE);
                    btn_close.setTextColor(general.getCloseButtonTextColor());

                    // A null listener from setLeftMenuClickListener falls back to finishing the
                    // activity.
                    if (menuListener != null) {
                        btn_close.setOnClickListener(menuListener);
                    } else
                        btn_close.setOnClickListener(finishSelfListener);
                }

                /*
                 * Add listener to Back button
                */
				if ((actionBarSetupFlags & FLAG_SHOW_BACK) > 0) {
                    ImageButton btn_back = (ImageButton) toolbar.findViewById(
                            R.id.btn_back_action_bar);
					btn_back.setVisibility(View.VISIBLE);

					// Tints the back arrow with the close-button text color so the navigation
					// icons match.
					btn_back.getDrawable().setColorFilter(AppUtil.getColorFilterWithColor(general.getCloseButtonTextColor()));

					if(menuListener != null){
						btn_back.setOnClickListener(menuListener);
					}
					else
						btn_back.setOnClickListener(finishSelfListener);
                }

                /*
                 * Show Menu button
                 */
                if ((actionBarSetupFlags & FLAG_SHOW_HAMBURGER_MENU) > 0) {
                    ImageButton hamburgerMenuImageButton = (ImageButton)toolbar.findViewById(R.id.btn_actionbar_menu);
                    hamburgerMenuImageButton.setVisibility(View.VISIBLE);
                    hamburgerMenuImageButton.getDrawable().setColorFilter(AppUtil.getColorFilterWithColor(general.getCloseButtonTextColor()));
                    // Uses the shared listener. If it is null, the button falls back to toggling
                    // the menu.
                    if (menuListener != null) {
                        hamburgerMenuImageButton.setOnClickListener(menuListener);
                    } else
                        hamburgerMenuImageButton.setOnClickListener(toggleLeftMenu);
                }

				if ((actionBarSetupFlags & FLAG_SHOW_CART) > 0) {
					final TextView cartButton = (TextView) toolbar.findViewById(R.id.btn_actionbar_cart);
					cartButton.setVisibility(View.VISIBLE);

					final Drawable[] drawables = cartButton.getCompoundDrawables();
					final int cartColor = general.getCartButtonColor();
					final ColorFilter filter = AppUtil.getColorFilterWithColor(cartColor);
					for(Drawable d : drawables){
						if(d != null)
							d.setColorFilter(filter);
					}				
					
					cartButton.setTextColor(cartColor);

					cartButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// The cart opens and closes the secondary (right) menu.
							if (getSlidingMenu().isSecondaryMenuShowing()) {
								getSlidingMenu().toggle(true);
							} else
								getSlidingMenu().showSecondaryMenu(true);
						}
					});
					// With the cart shown, client apps get menus on both sides, and other apps
					// enable sliding in the RIGHT mode set earlier. Without the cart, client apps
					// keep only the left menu, and other apps disable sliding.
					if (AppUtil.isClientApp(BaseActivity.this))
						getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
					else
						getSlidingMenu().setSlidingEnabled(true);
				} else {
					if (AppUtil.isClientApp(BaseActivity.this))
						getSlidingMenu().setMode(SlidingMenu.LEFT);
					else
						getSlidingMenu().setSlidingEnabled(false);
				}

                // The transparent flag clears the toolbar background. Otherwise it uses the
                // configured action bar color.
                if((actionBarSetupFlags & FLAG_ACTION_BAR_TRANSPARENT) > 0){
                    View view = toolbar.findViewById(R.id.main_root);
                    view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } else{
                    View view = toolbar.findViewById(R.id.main_root);
                    view.setBackgroundColor(general.getActionBarColor());
                }
            }
        }
    }
}
