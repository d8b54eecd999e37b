/*
 * Holds one process-wide session object that carries the SDK settings, UI proxies and callbacks.
 * It exposes the entry points that open each SDK screen, sign users in or up, and reuse cached
 * venue, counter, seat and item data. getInstance keeps the first Context it receives, and
 * setObmevexSettings must run before the cache checks, login helpers and seat lookup, because they
 * read the settings without a null test. Every open...Module method runs the same checks in the
 * same order: REST APIs present, API token present, then settings. It then starts its activity,
 * defers to the configuration download screen when settings are absent, or shows one generic error
 * dialog. Login and sign-up go through RestClient callbacks that normalize the returned user, save
 * it and report to a completion handler, while cached data in shared preferences counts only while
 * fresh and saved from the same server kind.
 */
package com.valtetro.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.valtetro.android.configuration.ObmevexException;
import com.valtetro.android.configuration.ObmevexSettings;
import com.valtetro.android.configuration.ColorConfigurator;
import com.valtetro.android.configuration.ConfigurationManager;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.facebook.FacebookAuthenticationHandler;
import com.valtetro.android.proxy.CustomNavigationProxy;
import com.valtetro.android.proxy.MenuProxy;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class ObmevexSession {

    /**
     * Module keys. When settings have not been loaded yet, each open method passes its own key to
     * the configuration download screen under the MODULE_TYPE extra name.
     */
    public static final String VENUES_MODULE = "venues_module";
    public static final String EVENTS_MODULE = "events_module";
    public static final String LOGIN_MODULE = "login_module";
    public static final String RECENT_ORDERS_MODULE = "recent_orders_module";
    public static final String SIGNUP_MODULE = "signup_module";
    public static final String PAYMENT_PROFILE_MODULE = "payment_profile_module";
    public static final String ACCOUNT_INFO_MODULE = "account_info_module";
    public static final String MODULE_TYPE = "module_type";

    /**
     * Selects which contact field setUserInfoStoringType writes and getUserInfoStoringType reads:
     * the email preference or the mobile preference.
     */
    public enum UserInfoStoringTypes {
        UserEmailStoringType(0),
        UserMobileStoringType(1);

        private final int mValue;

        UserInfoStoringTypes(int mValue) {
            this.mValue = mValue;
        }
    }

    private String mPromoId;
    /**
     * Set only when AppUtil.isClientApp accepts it. While it is null, signoutCurrentUser skips the
     * Facebook logout.
     */
    private FacebookAuthenticationHandler mFacebookAuthenticationHandler;
    /**
     * The Context captured when the singleton was first built. The cache checks, the seat lookup
     * and signout use it whatever Context later callers pass.
     */
    private final Context mContext;
    /**
     * Null until setObmevexSettings is called. The open methods treat null as a reason to download
     * configuration first, and most other methods dereference it directly.
     */
    private ObmevexSettings mObmevexSettings;
    private MenuProxy mMenuProxy;
    private CustomNavigationProxy mOnBackProxy;
    /**
     * The single shared instance, created lazily by getInstance and never reassigned afterwards in
     * this class.
     */
    private static ObmevexSession mSession = null;
    private ColorConfigurator mColorConfigurator;
    /**
     * Free-text seat hint. It starts empty and is reset to empty once the server resolves it to a
     * seat with a positive id.
     */
    private String mSuggestedSeatString = "";
    private CheckoutObserver mCheckoutObserver;

    /**
     * Private, so instances come only from getInstance. initSession has an empty body, so
     * construction only stores the context.
     */
    private ObmevexSession(final Context context){

        mContext = context;
        initSession();

    }

    /**
     * Returns the shared session, creating it on the first call with that call's Context. Later
     * calls ignore their argument, so mContext stays the first Context passed.
     */
    public static ObmevexSession getInstance(Context context) {

        if(mSession == null) {

            mSession = new ObmevexSession(context);

        }

        return mSession;
    }

    /**
     * Forwards to ConfigurationManager.initConfigurator. When RestClient returns no API or
     * ConfigurationManager has no token, the open methods throw with a message telling the caller
     * to run this first.
     */
    public static void initObmevex(Context context, String localApiToken, boolean useStageServer){

        ConfigurationManager.initConfigurator(context, localApiToken, useStageServer);

    }

    /**
     * Rebuilds the last cached items, venue, counter and seat from JSON in preferences and opens
     * MainActivity with whatever could be parsed.
     */
    void launchMainActivityOffline(Context context){

        // Preferences are read through the session's stored Context, while the activity below
        // starts from the caller's context. Any absent key yields null, and its object stays null.
        String jsItemList = SharedPreferencesUtil.getSharedPreferencesString(mContext, "offline_items_json_list", null);
        String jsVenueObject = SharedPreferencesUtil.getSharedPreferencesString(mContext, "stored_venue_json", null);
        String jsCounterObject = SharedPreferencesUtil.getSharedPreferencesString(mContext, "stored_counter_json", null);
        String jsSeatObject = SharedPreferencesUtil.getSharedPreferencesString(mContext, "stored_seat_json", null);
        ArrayList<Item> tmpList=null;
        Venue tmpVenue=null;
        Counter tmpCounter=null;
        SeatInfo tmpSeat=null;

        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON fields are skipped, so cached JSON with extra properties still parses
        // instead of throwing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Each payload is parsed on its own. A parse failure is logged and leaves only that object
        // null, and the other objects still load.
        if (jsItemList != null) {
            try {
                // The anonymous TypeReference keeps the ArrayList<Item> element type, so Jackson
                // builds Item objects rather than generic maps.
                tmpList = objectMapper.readValue(
                        jsItemList, new TypeReference<ArrayList<Item>>() {
                        });
            } catch (IOException e) {
                Log.w("ERR","Exception occured: "+e.getClass().getSimpleName(),e);
            }
        }

        if (jsVenueObject != null) {
            try {
                tmpVenue = objectMapper.readValue(jsVenueObject, Venue.class);
            } catch (IOException e) {
                Log.w("ERR","Exception occured: "+e.getClass().getSimpleName(),e);
            }
        }

        if (jsCounterObject != null) {
            try {
                tmpCounter = objectMapper.readValue(jsCounterObject, Counter.class);
            } catch (IOException e) {
                Log.w("ERR","Exception occured: "+e.getClass().getSimpleName(),e);
            }
        }


        if (jsSeatObject != null) {
            try {
                tmpSeat = objectMapper.readValue(jsSeatObject, SeatInfo.class);
            } catch (IOException e) {
                Log.w("ERR","Exception occured: "+e.getClass().getSimpleName(),e);
            }
        }

        // All four values are added as extras even when null, so MainActivity receives any
        // combination of present and missing objects.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("stadium", tmpVenue);
        intent.putExtra("counter", tmpCounter);
        intent.putExtra("seat_info", tmpSeat);
        intent.putParcelableArrayListExtra("item", tmpList);
        context.startActivity(intent);

    }

    /**
     * Stores a contact value only when it passes a light check: an email must be non-empty and
     * contain '@', a mobile value only non-empty. Rejected values and a null type leave
     * preferences unchanged with no error. For example, 'user@x' under the email type is written
     * to secondary_email, while 'userx' is dropped.
     */
    public void setUserInfoStoringType(Context context, UserInfoStoringTypes userInfoStoringTypes, String typeValue){

        if(userInfoStoringTypes == UserInfoStoringTypes.UserEmailStoringType){

            if(typeValue != null && typeValue.length() > 0 && typeValue.contains("@")){

                SharedPreferencesUtil.putSharedPreferencesString(context, "secondary_email", typeValue);

            }

        }
        else if(userInfoStoringTypes == UserInfoStoringTypes.UserMobileStoringType){

            if(typeValue != null && typeValue.length() > 0){

                SharedPreferencesUtil.putSharedPreferencesString(context, "mobile", typeValue);

            }

        }

    }

    /**
     * Flattens the current settings into string pairs. Boolean and numeric getters go through
     * String.valueOf, so true becomes "true" and a venue identifier of 5 becomes "5". String
     * getters are put as they are, so a null text setting appears as a null map value. Each call
     * builds a new map, and the map is empty when no settings are set.
     */
    public Map<String,String> getMapFromObmevexSettings(){

        Map<String,String> m = new HashMap<>();

        if(mObmevexSettings != null){

            m.put("venueIdentifier",String.valueOf(mObmevexSettings.getVenueIdentifier()));
            m.put("apiToken",mObmevexSettings.getAPIToken());
            m.put("sourceJSONParameter", mObmevexSettings.getSourceJSONParameter());
            m.put("useStagingServer", String.valueOf(mObmevexSettings.getUseStagingServer()));
            m.put("showChaseBanners", String.valueOf(mObmevexSettings.getShowChaseBanners()));
            m.put("obmevexLogEnabled", String.valueOf(mObmevexSettings.getObmevexLogEnabled()));
            m.put("beaconPaymentAtCounterEnabled", String.valueOf(mObmevexSettings.getBeaconPaymentAtCounterEnabled()));
            m.put("shouldPreselectDefaultTip", String.valueOf(mObmevexSettings.getShouldPreSelectDefaultTip()));
            m.put("shouldUseObmevexLoginOnCheckout", String.valueOf(mObmevexSettings.getShouldUseObmevexLoginOnCheckout()));
            m.put("itemsOfflineModeEnabled", String.valueOf(mObmevexSettings.getItemsOfflineModeEnabled()));
            m.put("itemsImagesOfflinePreDownloadEnabled", String.valueOf(mObmevexSettings.getItemsImagesOfflinePreDownloadEnabled()));
            m.put("sponsorTermsOfServiceUrlStringForBundlesOffer", mObmevexSettings.getSponsorTermsOfServiceUrlStringForBundlesOffer());
            m.put("sponsorTermsOfServiceFooterTextForBundlesOffer", mObmevexSettings.getSponsorTermsOfServiceFooterTextForBundlesOffer());
            m.put("alcoholPerOrderLimitReachedDialogText", mObmevexSettings.getAlcoholPerOrderLimitReachedDialogText());
            m.put("alcoholLimitReachedDialogText", mObmevexSettings.getAlcoholLimitReachedDialogText());
            m.put("alcoholPerEventLimitReachedDialogText", mObmevexSettings.getAlcoholPerEventLimitReachedDialogText());
            m.put("shouldShowEmailButtonOnConfirmationScreen", String.valueOf(mObmevexSettings.getShouldShowEmailButtonOnConfirmationScreen()));
            m.put("shouldShowUsernameOnCheckoutButton", String.valueOf(mObmevexSettings.getShouldShowUserNameOnCheckoutButton()));
            m.put("shouldShowLogoutButtonAtCheckout", String.valueOf(mObmevexSettings.getShouldShowLogoutButtonAtCheckout()));
            m.put("shouldAmexCardReduceFee", String.valueOf(mObmevexSettings.getShouldAmexCardReduceFee()));

        }

        return m;

    }

    public String getUserInfoStoringType(Context context, UserInfoStoringTypes userInfoStoringTypes){

        String storedValue = null;

        // Any type other than the email one, including null, reads the mobile preference in the
        // final else.
        if(userInfoStoringTypes == UserInfoStoringTypes.UserEmailStoringType){

            // For a logged-in user, the account's own email wins if it contains '@', then the
            // account's secondary email if non-empty, and only then the value saved by
            // setUserInfoStoringType. For example, account email 'guest' with no '@' and an empty
            // secondary email falls through to the preference.
            if(User.isUserLoggedIn(context)){

                User tmpLoggedUser = new User(context);

                if(tmpLoggedUser.getEmail() != null && tmpLoggedUser.getEmail().contains("@")){

                    storedValue = tmpLoggedUser.getEmail();

                }
                else if(tmpLoggedUser.getSecondaryEmail() != null && tmpLoggedUser.getSecondaryEmail().length() > 0){

                    storedValue = tmpLoggedUser.getSecondaryEmail();

                }
                else{

                    storedValue = SharedPreferencesUtil.getSharedPreferencesString(context, "secondary_email", null);

                }

            }
            else {

                // When signed out, only the preference is consulted, and the result is null when
                // nothing was stored.
                storedValue = SharedPreferencesUtil.getSharedPreferencesString(context, "secondary_email", null);
            }

        }
        else {

            storedValue = SharedPreferencesUtil.getSharedPreferencesString(context, "mobile", null);

        }

        return storedValue;
    }

    /**
     * Decides whether the cached venue may be reused. A saved venue must exist, its save time must
     * be inside the freshness window, and its stage flag must match the current server kind.
     * mObmevexSettings must already be set.
     */
    private boolean isStoredVenueAvailable(){

        Venue tmpSavedVenue = AppUtil.getSavedVenue(mContext);
        // The stage flag defaults to -1 when it was never written. -1 fails the match below, so a
        // venue saved without the flag is never reused.
        int tmpIsStage = SharedPreferencesUtil.getSharedPreferencesInt(mContext, "stored_venue_is_stage", -1);
        long tmpLocalStoreTime = SharedPreferencesUtil.getSharedPreferencesLong(mContext, "stored_venue_last_saved", -1L);

        // The window is in milliseconds because it is compared against Date.getTime differences:
        // 180000 ms is three minutes on the staging server, and 21600000 ms is six hours
        // otherwise.
        long tmpTimeFrame = 0;
        if(mObmevexSettings.getUseStagingServer()){
            tmpTimeFrame = 180000L;
        }
        else {
            tmpTimeFrame = 21600000L;
        }

        // A missing save time (default -1) counts as not expired. Only a stored non-negative time
        // is aged.
        boolean tmpCheckOne = tmpLocalStoreTime < 0;

        // Example on staging: saved at 1,000,000 with now at 1,150,000 gives an age of 150,000 ms,
        // under 180,000, so it is fresh. At 1,200,000 the age of 200,000 ms expires it.
        boolean tmpCheckTwo = tmpLocalStoreTime >= 0 && (new Date().getTime() - tmpLocalStoreTime) < tmpTimeFrame;

        // true when the stored data has not expired
        boolean tmpCheckThree = tmpCheckOne || tmpCheckTwo;
        // The flag must be 1 on staging or 0 on production. Any other stored value matches neither
        // side.
        boolean tmpCheckFour = (tmpIsStage == 1 && mObmevexSettings.getUseStagingServer()) || (tmpIsStage == 0 && !mObmevexSettings.getUseStagingServer());
        boolean tmpCheckFive = (tmpIsStage >= 0 && tmpCheckFour);

        return (tmpSavedVenue != null && tmpCheckThree && tmpCheckFive);

    }

    /**
     * Applies the venue check's rules to the cached counter, using its own save-time and stage
     * keys. Unlike the venue and seat checks, this one is public.
     */
    public boolean isStoredCounterAvailable(){

        Counter tmpSavedCounter = AppUtil.getSavedCounter(mContext);
        // Each cached object has separate keys, so a counter can be stale while the venue is still
        // fresh.
        int tmpIsStage = SharedPreferencesUtil.getSharedPreferencesInt(mContext, "stored_counter_is_stage", -1);
        long tmpLocalStoreTime = SharedPreferencesUtil.getSharedPreferencesLong(mContext, "stored_counter_last_saved", -1L);

        long tmpTimeFrame = 0;
        if(mObmevexSettings.getUseStagingServer()){
            tmpTimeFrame = 180000L;
        }
        else {
            tmpTimeFrame = 21600000L;
        }

        boolean tmpCheckOne = tmpLocalStoreTime < 0;

        // On production an age of 21,599,999 ms is still fresh and 21,600,000 ms is not, because
        // the comparison is strict.
        boolean tmpCheckTwo = tmpLocalStoreTime >= 0 && (new Date().getTime() - tmpLocalStoreTime) < tmpTimeFrame;

        // true when the stored data has not expired
        boolean tmpCheckThree = tmpCheckOne || tmpCheckTwo;
        boolean tmpCheckFour = (tmpIsStage == 1 && mObmevexSettings.getUseStagingServer()) || (tmpIsStage == 0 && !mObmevexSettings.getUseStagingServer());
        boolean tmpCheckFive = (tmpIsStage >= 0 && tmpCheckFour);

        return (tmpSavedCounter != null && tmpCheckThree && tmpCheckFive);

    }

    /**
     * Applies the same freshness and stage rules to the cached seat. launchObmevexVenuesModule
     * needs this to be true before it can bypass the venue list.
     */
    private boolean isStoredSeatInfoAvailable(){

        SeatInfo tmpSavedSeatInfo = AppUtil.getSavedSeatInfo(mContext);
        int tmpIsStage = SharedPreferencesUtil.getSharedPreferencesInt(mContext, "stored_seat_is_stage", -1);
        long tmpLocalStoreTime = SharedPreferencesUtil.getSharedPreferencesLong(mContext, "stored_seat_last_saved", -1L);

        long tmpTimeFrame = 0;
        if(mObmevexSettings.getUseStagingServer()){
            tmpTimeFrame = 180000L;
        }
        else {
            tmpTimeFrame = 21600000L;
        }

        boolean tmpCheckOne = tmpLocalStoreTime < 0;

        boolean tmpCheckTwo = tmpLocalStoreTime >= 0 && (new Date().getTime() - tmpLocalStoreTime) < tmpTimeFrame;

        // true when the stored data has not expired
        boolean tmpCheckThree = tmpCheckOne || tmpCheckTwo;
        boolean tmpCheckFour = (tmpIsStage == 1 && mObmevexSettings.getUseStagingServer()) || (tmpIsStage == 0 && !mObmevexSettings.getUseStagingServer());
        boolean tmpCheckFive = (tmpIsStage >= 0 && tmpCheckFour);

        return (tmpSavedSeatInfo != null && tmpCheckThree && tmpCheckFive);

    }

    /**
     * Null unless a handler was accepted by the setter.
     */
    public FacebookAuthenticationHandler getFacebookAuthenticationHandler() {
        return mFacebookAuthenticationHandler;
    }

    /**
     * Ignored unless AppUtil.isClientApp reports true for the session Context. A rejected handler
     * leaves any previously stored one in place.
     */
    public void setFacebookAuthenticationHandler(FacebookAuthenticationHandler facebookAuthenticationHandler) {

        if(AppUtil.isClientApp(mContext)){
            this.mFacebookAuthenticationHandler = facebookAuthenticationHandler;
        }


    }

    /**
     * Venue-only form. Passing -1 for the counter and seat ids skips those two comparisons,
     * because only positive ids are compared.
     */
    public boolean isOfflineItemsAvailable(long venueID){

        return isOfflineItemsAvailable(venueID, -1L, -1L);

    }

    /**
     * Reports whether the cached offline item list can serve the requested venue, counter and
     * seat. It is false whenever offline item mode is off in settings.
     */
    public boolean isOfflineItemsAvailable(long venueID, long venueCounterId, long venueSeatId){

        if(mObmevexSettings.getItemsOfflineModeEnabled()){

            // Stored ids default to 0, and like any non-positive id that disables the matching
            // comparison.
            long tmpStoredVenueId =  SharedPreferencesUtil.getSharedPreferencesLong(mContext, "offline_items_venue_id", 0L);
            long tmpStoredCounterId = SharedPreferencesUtil.getSharedPreferencesLong(mContext, "offline_items_counter_id", 0L);
            long tmpStoredSeatId = SharedPreferencesUtil.getSharedPreferencesLong(mContext, "offline_items_seat_id", 0L);
            String tmpStoredJSItemList = SharedPreferencesUtil.getSharedPreferencesString(mContext, "offline_items_json_list", null);
            long tmpStoredLastSaved = SharedPreferencesUtil.getSharedPreferencesLong(mContext, "offline_items_last_saved", -1L);
            int tmpIsStage = SharedPreferencesUtil.getSharedPreferencesInt(mContext, "offline_items_is_stage", -1);

            long tmpTimeFrame = 0;
            if(mObmevexSettings.getUseStagingServer()){
                tmpTimeFrame = 180000L;
            }
            else {
                tmpTimeFrame = 21600000L;
            }

            // Unlike the venue, counter and seat checks, a missing save time (-1) or 0 fails here.
            // The list must carry a positive timestamp inside the window.
            boolean tmpCheckOne = tmpStoredLastSaved > 0 && (new Date().getTime() - tmpStoredLastSaved) < tmpTimeFrame;
            boolean tmpCheckTwo = (tmpIsStage == 1 && mObmevexSettings.getUseStagingServer()) || (tmpIsStage == 0 && !mObmevexSettings.getUseStagingServer());
            boolean tmpCheckThree = (tmpIsStage >= 0 && tmpCheckTwo);

            // An absent or empty JSON string means nothing is cached. This is checked before the
            // ids.
            if(tmpStoredJSItemList == null || tmpStoredJSItemList.length() <= 0){

                return false;

            }

            // A mismatch rejects only when both the requested and the stored id are positive. For
            // example, requested venue 12 against stored 0 passes, but against stored 15 it fails.
            if(venueID > 0 && tmpStoredVenueId > 0 && venueID != tmpStoredVenueId){

                return false;

            }

            if(venueCounterId > 0 && tmpStoredCounterId > 0 && venueCounterId != tmpStoredCounterId){

                return false;

            }

            if(venueSeatId > 0 && tmpStoredSeatId > 0 && venueSeatId != tmpStoredSeatId){

                return false;

            }

            // Once the ids pass, both freshness and a matching stage flag are still required.
            return tmpCheckOne && tmpCheckThree;

        }

        return false;

    }



    /**
     * Convenience form that always falls back to registration when login fails and passes "0" as
     * the venue identifier. Because "0" is non-empty, it is sent as it is and the settings venue
     * identifier is not consulted.
     */
    public static void loginOrRegisterUserWithEmail(
            String email,
            String passwordOrNil,
            String deviceIdentifierOrNil,
            String fullNameOrNil,
            final Context context,
            final User.UserLoginResponseHandler completionHandler){

        loginOrRegisterUserWithEmail("0",
                email,
                passwordOrNil,
                deviceIdentifierOrNil,
                fullNameOrNil,
                true ,
                context,
                completionHandler);

    }

    /**
     * Attempts a login through RestClient. On any failure, when shouldRegisterIfLoginFails is
     * true, it registers with the same email, password, device id and name instead. Results reach
     * completionHandler asynchronously from the callback.
     */
    public static void loginOrRegisterUserWithEmail(
            String venueIdentifier,
            final String email,
            String passwordOrNil,
            final String deviceIdentifierOrNil,
            final String fullNameOrNil,
            final boolean shouldRegisterIfLoginFails,
            final Context context,
            final User.UserLoginResponseHandler completionHandler){

        String tmpPassword = null;
        // Without a password, one is derived by hashing the email joined to itself through
        // User.md5. Repeated passwordless calls for the same email therefore always send the same
        // value.
        if(passwordOrNil != null){
            tmpPassword = passwordOrNil;
        }
        else{
            tmpPassword = User.md5(email + email);
        }

        // A final copy captured so the anonymous callback can pass this same password to
        // registration.
        final String tmpRegistrationPassword = tmpPassword;

        String fullnameToSet = "MSG User";
        // Null, empty or whitespace-only names fall back to the fixed default name. For example, "
        // " has a trimmed length of 0 and is replaced.
        if(fullNameOrNil != null && fullNameOrNil.length() > 0 && TextUtils.getTrimmedLength(fullNameOrNil) > 0){

            fullnameToSet = fullNameOrNil;
        }

        final String finalFullName = fullnameToSet;

        // Venue id order of precedence: the explicit argument if non-empty, else the settings
        // identifier when positive, else null.
        String venueId = null;
        if(venueIdentifier != null && venueIdentifier.length() > 0){

            venueId = venueIdentifier;

        }
        else if(ObmevexSession.getInstance(context).getObmevexSettings().getVenueIdentifier() > 0){

            venueId = String.valueOf(ObmevexSession.getInstance(context).getObmevexSettings().getVenueIdentifier());

        }

        // The API token sent with the request is taken from the session settings, not from
        // ConfigurationManager.
        RestClient.getUserApi(context).login(email,
                tmpPassword,
                deviceIdentifierOrNil,
                venueId,
                ObmevexSession.getInstance(context).getObmevexSettings().getAPIToken())
                .enqueue(new RestCallback<User>() {
                    @Override
                    public void failure(String restErrors, boolean networkError) {

                        // Registration follows whether the failure was a network error or a server
                        // rejection.
                        if(shouldRegisterIfLoginFails){

                            ObmevexSession.registerUserWithParameters(email, tmpRegistrationPassword , deviceIdentifierOrNil,  finalFullName, context, completionHandler);

                        }
                        else{

                            if (ObmevexSession.getInstance(context).getObmevexSettings().getObmevexLogEnabled()) {
                                Log.d("OBMEVEX_SDK_LOG", "Login unsuccessful with email " + email);
                            }

                            // completionHandler is called here without a null test, so callers
                            // need to pass one.
                            completionHandler.onFailure(null, restErrors);

                        }

                    }

                    @Override
                    public void success(User user, Response response) {

                        if(user != null){

                            if (ObmevexSession.getInstance(context).getObmevexSettings().getObmevexLogEnabled()) {
                                Log.d("OBMEVEX_SDK_LOG", "Login successful with email " + user.getEmail());
                            }

                            // A card value equal to the text "false", in any letter case, is
                            // normalized to null before the user is saved.
                            if(user.getCreditCard() != null && user.getCreditCard().equalsIgnoreCase("false"))
                                user.setCreditCard(null);

                            // If saving locally fails, the user is dropped, so the handler
                            // receives the registration error string instead of success.
                            if(user.save(context) != true){
                                user = null;
                            }

                        }
                        else {
                            if (ObmevexSession.getInstance(context).getObmevexSettings().getObmevexLogEnabled()) {
                                Log.d("OBMEVEX_SDK_LOG", "Login unsuccessful with email " + email);
                            }
                        }

                        // On success, User.removeStoredUserLoginAndPassword runs first, then the
                        // handler if present. Then a LocalBroadcastManager broadcast with a fixed
                        // action notifies in-process receivers, and it is sent even when there is
                        // no handler.
                        if(user != null) {

                            User.removeStoredUserLoginAndPassword(context);

                            if (completionHandler != null)
                                completionHandler.onSuccess(user);

                            Intent intent = new Intent("com.valberen.android.login");

                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                        else if (completionHandler != null) {
                            completionHandler.onFailure(null, context.getString(R.string.user_registration_error));
                        }
                    }
                })  ;

    }

    /**
     * Logs out of Facebook first when a handler was accepted, then signs the user out through User
     * using the session Context.
     */
    public void signoutCurrentUser(){

        if(mFacebookAuthenticationHandler != null){

            mFacebookAuthenticationHandler.logoutCurrentFacebookUser();

        }

        User.signoutCurrentUser(mContext);

    }

    /**
     * Signs up a new account. The venue id comes only from settings (a positive value, else null).
     * A null or empty name becomes the fixed default, but whitespace-only names pass through
     * unchanged here.
     */
    public static void registerUserWithParameters(String email,
                                            String password,
                                            String deviceIdentifierOrNil,
                                            String fullNameOrNil,
                                            final Context context,
                                            final User.UserLoginResponseHandler completionHandler){
        String venueId = null;
        if (ObmevexSession.getInstance(context).getObmevexSettings().getVenueIdentifier() > 0){

            venueId = String.valueOf(ObmevexSession.getInstance(context).getObmevexSettings().getVenueIdentifier());

        }

        String fullnameToSet = "MSG User";
        if(fullNameOrNil != null && fullNameOrNil.length() > 0){

            fullnameToSet = fullNameOrNil;

        }

        // The sixth argument is sent as an empty string here, while guestSignupWithParameters
        // sends null and also omits the name and device id.
        RestClient.getUserApi(context).signUp(fullnameToSet,
                venueId,
                email,
                password,
                deviceIdentifierOrNil,
                "",
                ObmevexSession.getInstance(context).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<User>() {
                    @Override
                    public void failure(String restErrors, boolean networkError) {
                        if (ObmevexSession.getInstance(context).getObmevexSettings().getObmevexLogEnabled()) {
                            Log.d("OBMEVEX_SDK_LOG", "Registration unsuccessful");
                        }
                        // Reports failure with the server error text. completionHandler must be
                        // non-null on this path.
                        completionHandler.onFailure(null,restErrors);

                    }

                    @Override
                    public void success(User user, Response response) {
                        if(user != null) {

                            if (ObmevexSession.getInstance(context).getObmevexSettings().getObmevexLogEnabled()) {
                                Log.d("OBMEVEX_SDK_LOG", "Registration successful with email " + user.getEmail());
                            }

                            // Success handling mirrors login: the card text is normalized, the
                            // user saved, and a save failure turned into the registration error.
                            // Then come the stored-login cleanup, the handler and the local login
                            // broadcast.
                            if(user.getCreditCard() != null && user.getCreditCard().equalsIgnoreCase("false"))
                                user.setCreditCard(null);

                            if(user.save(context) != true){
                                user = null;
                            }

                        }
                        else {
                            if (ObmevexSession.getInstance(context).getObmevexSettings().getObmevexLogEnabled()) {
                                Log.d("OBMEVEX_SDK_LOG", "Registration unsuccessful");
                            }
                        }

                        if(user != null) {

                            User.removeStoredUserLoginAndPassword(context);

                            if (completionHandler != null)
                                completionHandler.onSuccess(user);

                            Intent intent = new Intent("com.valberen.android.login");

                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                        else if (completionHandler != null) {
                            completionHandler.onFailure(null, context.getString(R.string.user_registration_error));
                        }
                    }
                });
    }

    /**
     * Creates an account from only the email, password and settings venue id. Unlike the other two
     * flows, success neither calls the stored-login cleanup nor sends the login broadcast, and
     * completionHandler is invoked on every path without a null test.
     */
    public static void guestSignupWithParameters(Context context, String email, String password,
                                                 final User.UserLoginResponseHandler completionHandler) {
        String venueId = null;

        if (ObmevexSession.getInstance(context).getObmevexSettings().getVenueIdentifier() > 0)
            venueId = String.valueOf(ObmevexSession.getInstance(context).getObmevexSettings().getVenueIdentifier());

        RestClient.getUserApi(context).signUp(null,
                venueId,
                email,
                password,
                null,
                null,
                ObmevexSession.getInstance(context).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<User>() {
            @Override
            public void failure(String restErrors, boolean networkError) {

                completionHandler.onFailure(null,restErrors);

            }

            @Override
            public void success(User user, Response response) {
                if(user != null) {
                    if(user.getCreditCard() != null && user.getCreditCard().equalsIgnoreCase("false"))
                        user.setCreditCard(null);

                    // A failed local save is reported as the registration error even though the
                    // server accepted the sign-up.
                    if(user.save(context) != true)
                        completionHandler.onFailure(null,context.getString(R.string.user_registration_error));
                    else
                        completionHandler.onSuccess(user);
                }
                else {

                    completionHandler.onFailure(null,context.getString(R.string.user_registration_error));

                }
            }
        });
    }

    private void initSession(){

    }

    public String getPromoId() {
        return mPromoId;
    }

    public void setPromoId(String mPromoId) {
        this.mPromoId = mPromoId;
    }

    /**
     * Replaces the settings read by every cache check, login helper and open method. Nothing is
     * validated here; the open methods check identifier and source later.
     */
    public void setObmevexSettings(ObmevexSettings obmevexSettings) {
        this.mObmevexSettings = obmevexSettings;
    }

    public ObmevexSettings getObmevexSettings() {

        return mObmevexSettings;
    }

    /**
     * Stored as given and returned by getMenuProxy; passing null clears it.
     */
    public void setMenuProxy(MenuProxy menuProxy) {

        mMenuProxy = menuProxy;

    }

    public MenuProxy getMenuProxy() {

        return mMenuProxy;
    }

    /**
     * Stored in the field that getOnBackProxy returns; the setter and getter names differ.
     */
    public void setCustomNavigationProxy(CustomNavigationProxy onBackProxy) {

        mOnBackProxy = onBackProxy;

    }

    public CustomNavigationProxy getOnBackProxy() {

        return mOnBackProxy;
    }

    /**
     * Starts the configuration download screen with the requested module key under MODULE_TYPE.
     * Each open method calls this when settings are still null.
     */
    private void launchConfigurationDownloadActivity(Context context, String moduleType){

        Intent tmpIntent = new Intent(context, ConfigurationDownloadActivity.class);
        tmpIntent.putExtra(MODULE_TYPE, moduleType);

        context.startActivity(tmpIntent);

    }

    /**
     * Chooses between the venue list and the stored venue's seat screen off the main thread, then
     * starts the chosen activity in onPostExecute, which runs on the main thread.
     */
    private void launchObmevexVenuesModule(final Context context){

        AsyncTask<Void, Void, Void> mDataBaseOperationsAsyncTask = new AsyncTask<Void, Void, Void>() {
            Intent mIntent = null;
            @Override
            protected Void doInBackground(Void... voids) {

                // Case one: a fresh stored venue whose id equals a positive configured identifier.
                // getId is reached only after isStoredVenueAvailable has returned true earlier in
                // the same expression.
                boolean tmpCheckStorageStatusOne = false;
                if(isStoredVenueAvailable() && mObmevexSettings.getVenueIdentifier() > 0 && AppUtil.getSavedVenue(context).getId() == mObmevexSettings.getVenueIdentifier())
                    tmpCheckStorageStatusOne = true;

                // Case two: no usable stored venue, but a positive configured identifier.
                boolean tmpCheckStorageStatusTwo = !isStoredVenueAvailable() && mObmevexSettings.getVenueIdentifier() > 0;

                // Case three: a usable stored venue and no positive configured identifier.
                // Example: configured 7 with a fresh stored venue of id 9 meets none of the three
                // cases, so the venue list opens.
                boolean tmpCheckStorageStatusThree =  isStoredVenueAvailable() && mObmevexSettings.getVenueIdentifier() <= 0;

                boolean tmpCheckStorageStatus = tmpCheckStorageStatusOne || tmpCheckStorageStatusTwo || tmpCheckStorageStatusThree;

                // The stored path also needs fresh seat info; without it the venue list is shown.
                if(isStoredSeatInfoAvailable() && tmpCheckStorageStatus){

                    Venue tmpSavedVenue = AppUtil.getSavedVenue(context);

                    // Campus venues always go to the venue list even with a stored seat. A null
                    // saved venue, possible in case two, takes the else branch and is passed as a
                    // null extra.
                    if(tmpSavedVenue != null && tmpSavedVenue.getType() == Venue.CAMPUS_TYPE){

                        mIntent = new Intent(context, VenuesActivity.class);

                    }
                    else {

                        mIntent = new Intent(context, StoredVenueVendorSeatActivity.class);
                        mIntent.putExtra("stadium", tmpSavedVenue);
                        mIntent.putExtra("seat_info", AppUtil.getSavedSeatInfo(context));

                    }

                }
                else{

                    mIntent = new Intent(context, VenuesActivity.class);

                }

                return null;

            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // mIntent is always non-null here, because every branch in doInBackground assigns
                // it.
                context.startActivity(mIntent);

            }
        };

        // Each call builds and runs a new task, so repeated calls each start their own activity.
        mDataBaseOperationsAsyncTask.execute();

    }

    /**
     * Validates the SDK setup and opens the events screen. The checks run in order, and the first
     * failing one stops the rest.
     */
    public void openObmevexEventsModule(Context context) {

        try {

            if (RestClient.getVenueApi(context) == null) {

                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");

            }

            if (RestClient.getUserApi(context) == null) {

                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");

            }

            // An API token that is null or empty means the configuration was never given a token.
            if (ConfigurationManager.getInstance(context).getAPIToken() == null || ConfigurationManager.getInstance(context).getAPIToken().length() == 0) {

                throw new ObmevexException("No API Token was defined. Initialize Obmevex Configuration with valid API Token  to make use of Obmevex SDK Library.");

            }

            // Null settings are not an error here: the configuration download screen is started
            // with the events key instead.
            if (getInstance(context).getObmevexSettings() != null) {

                // Only negative identifiers are rejected; 0 passes and the screen opens.
                if (getInstance(context).getObmevexSettings().getVenueIdentifier() < 0) {

                    throw new ObmevexException("No venue identifier was defined. Initialize Obmevex Configuration with valid venue identifier to make use of Obmevex SDK Library.");

                } else if (getInstance(context).getObmevexSettings().getSourceJSONParameter() == null || getInstance(context).getObmevexSettings().getSourceJSONParameter().length() == 0) {

                    throw new ObmevexException("No source parameter was defined. Initialize Obmevex Configuration with valid source parameter to make use of Obmevex SDK Library.");

                } else {

                    final Intent tmpIntent = new Intent(context,EventsActivity.class);
                    context.startActivity(tmpIntent);

                }

            } else {

                launchConfigurationDownloadActivity(context, EVENTS_MODULE);

            }

        }
        catch(ObmevexException e){

            // Every ObmevexException, whatever its message, ends in this same generic dialog. The
            // specific message is not shown, and the click listener is empty.
            DialogUtil.showErrorDialog(context, "Misconfigured settings on server. Please try again later.", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        }
    }

    /**
     * Same validation as the events entry point. On success it hands over to
     * launchObmevexVenuesModule instead of starting an activity directly.
     */
    public void openObmevexVenuesModule(Context context) {

        try {

            if (RestClient.getVenueApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (RestClient.getUserApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (ConfigurationManager.getInstance(context).getAPIToken() == null || ConfigurationManager.getInstance(context).getAPIToken().length() == 0) {
                throw new ObmevexException("No API Token was defined. Initialize Obmevex Configuration with valid API Token  to make use of Obmevex SDK Library.");
            }
            else {
                if (getInstance(context).getObmevexSettings() != null) {

                    if (getInstance(context).getObmevexSettings().getVenueIdentifier() < 0) {
                        throw new ObmevexException("No venue identifier was defined. Initialize Obmevex Configuration with valid venue identifier to make use of Obmevex SDK Library.");
                    }
                    else if (getInstance(context).getObmevexSettings().getSourceJSONParameter() == null || getInstance(context).getObmevexSettings().getSourceJSONParameter().length() == 0) {
                        throw new ObmevexException("No source parameter was defined. Initialize Obmevex Configuration with valid source parameter to make use of Obmevex SDK Library.");
                    }
                    else{

                        // The stored venue, seat and configured identifier decide, inside the
                        // background task, which screen actually opens.
                        launchObmevexVenuesModule(context);

                    }
                } else {
                    launchConfigurationDownloadActivity(context, VENUES_MODULE);
                }
            }
        }
        catch(ObmevexException e){

            DialogUtil.showErrorDialog(context, "Misconfigured settings on server. Please try again later.", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        }
    }

    /**
     * Same checks in the same order. Opens RecentOrdersActivity, or the download screen with
     * RECENT_ORDERS_MODULE when settings are null.
     */
    public void openObmevexRecentOrdersModule(Context context) {

        try {

            if (RestClient.getVenueApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (RestClient.getUserApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (ConfigurationManager.getInstance(context).getAPIToken() == null || ConfigurationManager.getInstance(context).getAPIToken().length() == 0) {
                throw new ObmevexException("No API Token was defined. Initialize Obmevex Configuration with valid API Token  to make use of Obmevex SDK Library.");
            }
            else {
                if (getInstance(context).getObmevexSettings() != null) {

                    if (getInstance(context).getObmevexSettings().getVenueIdentifier() < 0) {
                        throw new ObmevexException("No venue identifier was defined. Initialize Obmevex Configuration with valid venue identifier to make use of Obmevex SDK Library.");
                    }
                    else if (getInstance(context).getObmevexSettings().getSourceJSONParameter() == null || getInstance(context).getObmevexSettings().getSourceJSONParameter().length() == 0) {
                        throw new ObmevexException("No source parameter was defined. Initialize Obmevex Configuration with valid source parameter to make use of Obmevex SDK Library.");
                    }
                    else{

                        final Intent tmpIntent = new Intent(context,RecentOrdersActivity.class);
                        context.startActivity(tmpIntent);

                    }
                } else {
                    launchConfigurationDownloadActivity(context, RECENT_ORDERS_MODULE);
                }
            }
        }
        catch(ObmevexException e){

            DialogUtil.showErrorDialog(context, "Misconfigured settings on server. Please try again later.", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        }

     }

     /**
      * Same checks in the same order. Opens AccountInfoActivity, or the download screen with
      * ACCOUNT_INFO_MODULE when settings are null.
      */
     public void openAccountInfoModule(Context context){

         try {

             if (RestClient.getVenueApi(context) == null) {
                 throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
             }

             if (RestClient.getUserApi(context) == null) {
                 throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
             }

             if (ConfigurationManager.getInstance(context).getAPIToken() == null || ConfigurationManager.getInstance(context).getAPIToken().length() == 0) {
                 throw new ObmevexException("No API Token was defined. Initialize Obmevex Configuration with valid API Token  to make use of Obmevex SDK Library.");
             }
             else {
                 if (getInstance(context).getObmevexSettings() != null) {

                     if (getInstance(context).getObmevexSettings().getVenueIdentifier() < 0) {
                         throw new ObmevexException("No venue identifier was defined. Initialize Obmevex Configuration with valid venue identifier to make use of Obmevex SDK Library.");
                     }
                     else if (getInstance(context).getObmevexSettings().getSourceJSONParameter() == null || getInstance(context).getObmevexSettings().getSourceJSONParameter().length() == 0) {
                         throw new ObmevexException("No source parameter was defined. Initialize Obmevex Configuration with valid source parameter to make use of Obmevex SDK Library.");
                     }
                     else{

                         final Intent tmpIntent = new Intent(context,AccountInfoActivity.class);
                         context.startActivity(tmpIntent);

                     }
                 } else {
                     launchConfigurationDownloadActivity(context, ACCOUNT_INFO_MODULE);
                 }
             }
         }
         catch(ObmevexException e){

             DialogUtil.showErrorDialog(context, "Misconfigured settings on server. Please try again later.", new DialogInterface.OnClickListener() {

                 @Override
                 public void onClick(DialogInterface dialog, int which) {

                 }
             });

         }

     }

    /**
     * Same checks in the same order. Opens LoginActivity, or the download screen with LOGIN_MODULE
     * when settings are null.
     */
    public void openSigninModule(Context context) {

        try {

            if (RestClient.getVenueApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (RestClient.getUserApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (ConfigurationManager.getInstance(context).getAPIToken() == null || ConfigurationManager.getInstance(context).getAPIToken().length() == 0) {
                throw new ObmevexException("No API Token was defined. Initialize Obmevex Configuration with valid API Token  to make use of Obmevex SDK Library.");
            }
            else {
                if (getInstance(context).getObmevexSettings() != null) {

                    if (getInstance(context).getObmevexSettings().getVenueIdentifier() < 0) {
                        throw new ObmevexException("No venue identifier was defined. Initialize Obmevex Configuration with valid venue identifier to make use of Obmevex SDK Library.");
                    }
                    else if (getInstance(context).getObmevexSettings().getSourceJSONParameter() == null || getInstance(context).getObmevexSettings().getSourceJSONParameter().length() == 0) {
                        throw new ObmevexException("No source parameter was defined. Initialize Obmevex Configuration with valid source parameter to make use of Obmevex SDK Library.");
                    }
                    else{

                        final Intent tmpIntent = new Intent(context,LoginActivity.class);
                        context.startActivity(tmpIntent);

                    }
                } else {
                    launchConfigurationDownloadActivity(context, LOGIN_MODULE);
                }
            }
        }
        catch(ObmevexException e){

            DialogUtil.showErrorDialog(context, "Misconfigured settings on server. Please try again later.", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        }

    }

    /**
     * Same checks in the same order. Opens SignupActivity, or the download screen with
     * SIGNUP_MODULE when settings are null.
     */
    public void openSignupModule(Context context){

        try {

            if (RestClient.getVenueApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (RestClient.getUserApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (ConfigurationManager.getInstance(context).getAPIToken() == null || ConfigurationManager.getInstance(context).getAPIToken().length() == 0) {
                throw new ObmevexException("No API Token was defined. Initialize Obmevex Configuration with valid API Token  to make use of Obmevex SDK Library.");
            }
            else {
                if (getInstance(context).getObmevexSettings() != null) {

                    if (getInstance(context).getObmevexSettings().getVenueIdentifier() < 0) {
                        throw new ObmevexException("No venue identifier was defined. Initialize Obmevex Configuration with valid venue identifier to make use of Obmevex SDK Library.");
                    }
                    else if (getInstance(context).getObmevexSettings().getSourceJSONParameter() == null || getInstance(context).getObmevexSettings().getSourceJSONParameter().length() == 0) {
                        throw new ObmevexException("No source parameter was defined. Initialize Obmevex Configuration with valid source parameter to make use of Obmevex SDK Library.");
                    }
                    else{

                        final Intent tmpIntent = new Intent(context,SignupActivity.class);
                        context.startActivity(tmpIntent);

                    }
                } else {
                    launchConfigurationDownloadActivity(context, SIGNUP_MODULE);
                }
            }
        }
        catch(ObmevexException e){

            DialogUtil.showErrorDialog(context, "Misconfigured settings on server. Please try again later.", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        }

    }

    /**
     * Same checks in the same order. Opens PaymentProfileActivity, or the download screen with
     * PAYMENT_PROFILE_MODULE when settings are null.
     */
    public void openPaymentSettingsModule(Context context) {

        try {

            if (RestClient.getVenueApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (RestClient.getUserApi(context) == null) {
                throw new  ObmevexException("You haven't called initObmevex(Context context,String apiToken, boolean usingStageServer) method. You have to call it before using Obmevex SDK. ");
            }

            if (ConfigurationManager.getInstance(context).getAPIToken() == null || ConfigurationManager.getInstance(context).getAPIToken().length() == 0) {
                throw new ObmevexException("No API Token was defined. Initialize Obmevex Configuration with valid API Token  to make use of Obmevex SDK Library.");
            }
            else {
                if (getInstance(context).getObmevexSettings() != null) {

                    if (getInstance(context).getObmevexSettings().getVenueIdentifier() < 0) {
                        throw new ObmevexException("No venue identifier was defined. Initialize Obmevex Configuration with valid venue identifier to make use of Obmevex SDK Library.");
                    }
                    else if (getInstance(context).getObmevexSettings().getSourceJSONParameter() == null || getInstance(context).getObmevexSettings().getSourceJSONParameter().length() == 0) {
                        throw new ObmevexException("No source parameter was defined. Initialize Obmevex Configuration with valid source parameter to make use of Obmevex SDK Library.");
                    }
                    else{

                        final Intent tmpIntent = new Intent(context,PaymentProfileActivity.class);
                        context.startActivity(tmpIntent);

                    }
                } else {
                    launchConfigurationDownloadActivity(context, PAYMENT_PROFILE_MODULE);
                }
            }
        }
        catch(ObmevexException e){

            DialogUtil.showErrorDialog(context, "Misconfigured settings on server. Please try again later.", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        }

    }

    public ColorConfigurator getColorConfigurator() {

        return mColorConfigurator;
    }

    public void setColorConfigurator(ColorConfigurator colorConfigurator) {

        mColorConfigurator = colorConfigurator;

    }

    /**
     * Returns the raw hint until an asynchronous lookup succeeds, and an empty string after that.
     */
    public String getSuggestedSeatString() {

        return mSuggestedSeatString;

    }

    /**
     * Stores the hint and immediately starts a server lookup, so settings and the venue REST API
     * must already be initialized.
     */
    public void setSuggestedSeatString(String mSuggestedSeatString) {

        this.mSuggestedSeatString = mSuggestedSeatString;

        getSeatObjectFromGivenText();
    }

    /**
     * Resolves the hint text to a seat for the configured venue. Failures are ignored and leave
     * the hint in place, and a result counts only when its seat id is positive.
     */
    private void getSeatObjectFromGivenText(){

        // The venue identifier, hint and token are read when the request is built, so later
        // changes do not affect a request already sent.
        RestClient.getVenueApi(mContext).getSeatObjectFromSuggestedSeatText(String.valueOf(mObmevexSettings.getVenueIdentifier()),
                mSuggestedSeatString,
                getInstance(mContext).getObmevexSettings().getAPIToken()).
                enqueue(new RestCallback<SeatInfo>() {
                    @Override
                    public void failure(String errorMessage, boolean retry) {

                    }

                    @Override
                    public void success(SeatInfo seatInfo, Response response) {

                        if(seatInfo != null && seatInfo.getSeatId() > 0){

                            // The venue id is taken from settings when the callback runs. The hint
                            // is then cleared and the seat handed to AppUtil.saveSeatInfo.
                            seatInfo.setVenueId(mObmevexSettings.getVenueIdentifier());
                            mSuggestedSeatString = "";
                            AppUtil.saveSeatInfo(mContext, seatInfo);

                        }

                    }
                });

    }

    /**
     * Returns whatever observer was last set; it is null by default.
     */
    public CheckoutObserver getCheckoutObserver() {
        return mCheckoutObserver;
    }

    public void setCheckoutObserver(CheckoutObserver checkoutObserver) {
        this.mCheckoutObserver = checkoutObserver;
    }

}
