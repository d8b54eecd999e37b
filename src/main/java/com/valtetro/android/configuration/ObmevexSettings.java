/*
 * Holds the SDK settings bound by Jackson from the "settings" object of the configuration JSON.
 * Every boolean field is annotated to use MyBooleanDeserializer, so values such as "y", "1" or 0
 * are accepted as well as true and false. A key missing from the JSON leaves the Java default:
 * false, 0 or null. After binding, ConfigurationManager overwrites the token and staging flag
 * through setApiKey and setUsingStageServer, so those two always reflect initialization rather
 * than the JSON. The KEY constants and mAvailableParams are plain strings; binding goes by field
 * and getter names.
 */
package com.valtetro.android.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class ObmevexSettings {

    /**
     * Filled by setApiKey with the token given to initConfigurator.
     */
    private String apiToken;
    /**
     * Bound from JSON, then replaced by setUsingStageServer with the flag given to
     * initConfigurator.
     */
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean useStagingServer;
    /**
     * Annotated like every other boolean, so lenient strings and integers are accepted.
     */
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean beaconPaymentAtCounterEnabled;

    /**
     * Controls use of custom Obmevex login as opposed to the
     * login associated with the hosting app. Obmevex login is used if the value is "true".
     */
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldUseObmevexLoginOnCheckout;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldShowUserNameOnCheckoutButton;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldPreSelectDefaultTip;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldShowLogoutButtonAtCheckout;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean itemsOfflineModeEnabled;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean itemsImagesOfflinePreDownloadEnabled;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean obmevexLogEnabled;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldShowEmailButtonOnConfirmationScreen;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldAmexCardReduceFee;
    /**
     * Stays 0 when the key is absent, because the primitive keeps its default.
     */
    private long venueIdentifier;
    /**
     * String fields stay null when their key is absent.
     */
    private String sourceJSONParameter;
    private String sponsorTermsOfServiceFooterTextForBundlesOffer;
    private String sponsorTermsOfServiceUrlStringForBundlesOffer;
    private String alcoholLimitReachedDialogText;
    private String alcoholPerEventLimitReachedDialogText;
    private String alcoholPerOrderLimitReachedDialogText;
    private String loginButtonText;
    /**
     * Annotated booleans stay false when their key is absent.
     */
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean showChaseBanners;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldShowConfirmationScreenHeader;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean showVendorTypeSelector;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean circularRevolvingImage;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean loginScreenLogoVisible;
    /**
     * Has no KEY constant and is not listed in mAvailableParams.
     */
    private String alcoholRestrictionsDialogText;

    /**
     * JSON key names for the settings; some differ in letter case from the matching field names.
     */
    public static final String API_TOKEN_KEY = "apiToken";
    public static final String VENUE_IDENTIFIER_KEY ="venueIdentifier";
    public static final String USE_STAGING_SERVER_KEY = "useStagingServer";
    public static final String BEACON_PAYMENT_AT_COUNTER_ENABLED_KEY = "beaconPaymentAtCounterEnabled";
    public static final String SHOULD_USE_OBMEVEX_LOGIN_ON_CHECKOUT_KEY = "shouldUseObmevexLoginOnCheckout";
    public static final String ITEMS_OFFLINE_MODE_ENABLED_KEY = "itemsOfflineModeEnabled";
    public static final String ITEMS_IMAGE_OFFLINE_PRE_DOWNLOAD_ENABLED_KEY = "itemsImagesOfflinePreDownloadEnabled";
    public static final String SHOULD_SHOW_EMAIL_BUTTON_ON_CONFIRMATION_SCREEN_KEY = "shouldShowEmailButtonOnConfirmationScreen";
    /**
     * Spelled "Username", while the field is shouldShowUserNameOnCheckoutButton.
     */
    public static final String SHOULD_SHOW_USERNAME_ON_CHECKOUT_BUTTON_KEY = "shouldShowUsernameOnCheckoutButton";
    public static final String SHOULD_SHOW_LOGOUT_BUTTON_AT_CHECKOUT_KEY = "shouldShowLogoutButtonAtCheckout";
    public static final String OBMEVEX_LOG_ENABLED_KEY  = "obmevexLogEnabled";
    public static final String SPONSOR_TERMS_OF_SERVICE_FOOTER_TEXT_FOR_BUNDLES_OFFER_KEY = "sponsorTermsOfServiceFooterTextForBundlesOffer";
    public static final String SPONSOR_TERMS_OF_SERVICE_URL_STRING_FOR_BUNDLES_OFFER_KEY = "sponsorTermsOfServiceUrlStringForBundlesOffer";
    public static final String SOURCE_JSON_PARAMETER_KEY = "sourceJSONParameter";
    public static final String ALCOHOL_PER_ORDER_LIMIT_REACHED_DIALOG_TEXT_KEY = "alcoholPerOrderLimitReachedDialogText";
    public static final String ALCOHOL_PER_EVENT_LIMIT_REACHED_DIALOG_TEXT_KEY = "alcoholPerEventLimitReachedDialogText";
    public static final String ALCOHOL_LIMIT_REACHED_DIALOG_TEXT_KEY = "alcoholLimitReachedDialogText";
    /**
     * Spelled "Preselect", while the field is shouldPreSelectDefaultTip.
     */
    public static final String SHOULD_PRESELECT_DEFAULT_TIP_KEY = "shouldPreselectDefaultTip";
    public static final String SHOULD_AMEX_CARD_REDUCE_FEE_KEY = "shouldAmexCardReduceFee";
    public static final String SHOULD_SHOW_CONFIRMATION_SCREEN_HEADER_KEY = "shouldShowConfirmationScreenHeader";
    public static final String LOGIN_BUTTON_TEXT_KEY = "loginButtonText";
    public static final String SHOW_CHASE_BANNERS_KEY = "showChaseBanners";
    public static final String SHOW_VENDOR_TYPE_SELECTOR_KEY = "showVendorTypeSelector";
    public static final String CIRCULAR_REVOLVING_IMAGE_KEY = "circularRevolvingImage";
    /**
     * Private, unlike the other keys, so outside this class it is reachable only through
     * mAvailableParams.
     */
    private static final String LOGIN_SCREEN_LOGO_VISIBLE_KEY = "loginScreenLogoVisible";

    /**
     * Package-visible, non-final array of the key constants above; its elements can be reassigned
     * by code in the same package.
     */
    static String[] mAvailableParams = new String[]{API_TOKEN_KEY, VENUE_IDENTIFIER_KEY, USE_STAGING_SERVER_KEY,
            BEACON_PAYMENT_AT_COUNTER_ENABLED_KEY,SHOULD_USE_OBMEVEX_LOGIN_ON_CHECKOUT_KEY, ITEMS_OFFLINE_MODE_ENABLED_KEY,
            ITEMS_IMAGE_OFFLINE_PRE_DOWNLOAD_ENABLED_KEY, SHOULD_SHOW_EMAIL_BUTTON_ON_CONFIRMATION_SCREEN_KEY,
            SHOULD_SHOW_USERNAME_ON_CHECKOUT_BUTTON_KEY, SHOULD_SHOW_LOGOUT_BUTTON_AT_CHECKOUT_KEY,
            OBMEVEX_LOG_ENABLED_KEY, SPONSOR_TERMS_OF_SERVICE_FOOTER_TEXT_FOR_BUNDLES_OFFER_KEY,
            SPONSOR_TERMS_OF_SERVICE_URL_STRING_FOR_BUNDLES_OFFER_KEY, SOURCE_JSON_PARAMETER_KEY,
            ALCOHOL_PER_ORDER_LIMIT_REACHED_DIALOG_TEXT_KEY,ALCOHOL_PER_EVENT_LIMIT_REACHED_DIALOG_TEXT_KEY, ALCOHOL_LIMIT_REACHED_DIALOG_TEXT_KEY,
            SHOW_CHASE_BANNERS_KEY, SHOULD_PRESELECT_DEFAULT_TIP_KEY, SHOULD_AMEX_CARD_REDUCE_FEE_KEY,
            SHOULD_SHOW_CONFIRMATION_SCREEN_HEADER_KEY, LOGIN_BUTTON_TEXT_KEY, SHOW_VENDOR_TYPE_SELECTOR_KEY,
            CIRCULAR_REVOLVING_IMAGE_KEY, LOGIN_SCREEN_LOGO_VISIBLE_KEY
    };

    /**
     * Named apiKey but writes apiToken; ConfigurationManager calls it right after binding.
     */
    public void setApiKey(String apiToken) {
        this.apiToken = apiToken;
    }

    /**
     * Overrides the staging flag read from JSON with the value chosen at initialization.
     */
    public void setUsingStageServer(boolean usingStagerServer) {
        this.useStagingServer = usingStagerServer;
    }

    /**
     * Returns the token set after parsing, or null if none was set.
     */
    public String getAPIToken() {
        return apiToken;
    }

    public boolean getItemsOfflineModeEnabled() {
        return itemsOfflineModeEnabled;
    }

    public boolean getItemsImagesOfflinePreDownloadEnabled() {
        return itemsImagesOfflinePreDownloadEnabled;
    }

    /**
     * Returns 0 when the configuration carried no venueIdentifier.
     */
    public long getVenueIdentifier() {
        return venueIdentifier;
    }

    public boolean getObmevexLogEnabled() {
        return obmevexLogEnabled;
    }

    public String getSourceJSONParameter() {
        return sourceJSONParameter;
    }

    public boolean getShouldPreSelectDefaultTip() {
        return shouldPreSelectDefaultTip;
    }

    public boolean getShouldShowLogoutButtonAtCheckout() {
        return shouldShowLogoutButtonAtCheckout;
    }

    public boolean getShouldShowEmailButtonOnConfirmationScreen() {
        return shouldShowEmailButtonOnConfirmationScreen;
    }

    public boolean getShouldAmexCardReduceFee() {
        return shouldAmexCardReduceFee;
    }

    /**
     * Returns the initialization flag, not the JSON value, for instances built by
     * ConfigurationManager.
     */
    public boolean getUseStagingServer() {
        return useStagingServer;
    }

    public boolean getBeaconPaymentAtCounterEnabled() {
        return beaconPaymentAtCounterEnabled;
    }

    /**
     * False when the configuration omits this flag or gives it as null.
     */
    public boolean getShouldShowUserNameOnCheckoutButton() {
        return shouldShowUserNameOnCheckoutButton;
    }

    public boolean getShouldUseObmevexLoginOnCheckout() {
        return shouldUseObmevexLoginOnCheckout;
    }

    /**
     * Null when the sponsor footer text is absent.
     */
    public String getSponsorTermsOfServiceFooterTextForBundlesOffer() {
        return sponsorTermsOfServiceFooterTextForBundlesOffer;
    }

    public String getSponsorTermsOfServiceUrlStringForBundlesOffer() {
        return sponsorTermsOfServiceUrlStringForBundlesOffer;
    }

    public String getAlcoholPerOrderLimitReachedDialogText() {
        return alcoholPerOrderLimitReachedDialogText;
    }

    public String getAlcoholPerEventLimitReachedDialogText() {
        return alcoholPerEventLimitReachedDialogText;
    }

    public String getAlcoholLimitReachedDialogText() {
        return alcoholLimitReachedDialogText;
    }

    public boolean getShowChaseBanners() {
        return showChaseBanners;
    }

    public boolean getShouldShowConfirmationScreenHeader() {
        return shouldShowConfirmationScreenHeader;
    }

    /**
     * Null unless the JSON provided it or setLoginButtonText was called.
     */
    public String getLoginButtonText() {
        return loginButtonText;
    }

    /**
     * Changes made through setters last only for this instance; each parse builds a new
     * ObmevexSettings from JSON.
     */
    public void setLoginButtonText(String loginButtonText) {
        this.loginButtonText = loginButtonText;
    }

    public boolean getShowVendorTypeSelector() {
        return showVendorTypeSelector;
    }

    /**
     * Changes only this object, the one the session holds, until the next parse replaces it.
     */
    public void setShowVendorTypeSelector(boolean showVendorTypeSelector) {
        this.showVendorTypeSelector = showVendorTypeSelector;
    }

    public boolean getCircularRevolvingImage() {
        return circularRevolvingImage;
    }

    public void setCircularRevolvingImage(boolean circularRevolvingImage) {
        this.circularRevolvingImage = circularRevolvingImage;
    }

    /**
     * False when the key is absent, since the field is not initialised otherwise.
     */
    public boolean getLoginScreenLogoVisible() {
        return loginScreenLogoVisible;
    }

    /**
     * Null when the JSON has no alcoholRestrictionsDialogText.
     */
    public String getAlcoholRestrictionsDialogText() {
        return alcoholRestrictionsDialogText;
    }
}
