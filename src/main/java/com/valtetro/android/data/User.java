/*
 * Represents the signed-in account: it is mapped from JSON, passed between components as a
 * Parcelable, and persisted to the app's default SharedPreferences. save writes the profile to
 * preferences, the Context constructor reads it back, and clear or signoutCurrentUser remove it.
 * isUserLoggedIn rebuilds a User from those preferences and checks getUserType. All of these
 * methods must use the same preference keys, and some keys differ from the JSON names, such as zip
 * stored as zip_code and card stored as creditCard. A separate pair of keys holds a login and
 * password for sign-up, and md5 is a helper that returns a hex digest.
 */
package com.valtetro.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("ALL")
public class User implements Parcelable {

    public static final String USER = "USER";

    @JsonProperty("id")
    private String id;

    @JsonProperty("auth_token")
    private String auth_token;

    @JsonProperty("name")
    private String name;

    @JsonProperty("zip")
    private String zip;

    @JsonProperty("state")
    private String state;

    @JsonProperty("email")
    private String email;

    @JsonProperty("address")
    private String address;

    @JsonProperty("instructions")
    private String instructions;

    @JsonProperty("customerProfileId")
    private String customerProfileId;

    @JsonProperty("card")
    private String card;

    @JsonProperty("secondary_email")
    private String secondary_email;

    @JsonProperty("mobile")
    private String mobile;

    /**
     * Mapped from JSON and parcelled, but save does not keep it in preferences.
     */
    @JsonProperty("password")
    private String password;

    @JsonProperty("token_expiration_date")
    private String token_expiration_date;

    @JsonProperty("fb_id")
    private String fb_id;

    @JsonProperty("card_type")
    private String card_type;

    @JsonProperty("profile_photo")
    private String profile_photo;

    @JsonProperty("expiration_date")
    private String expiration_date;

    /**
     * Excluded from JSON, so it is set only through the constructors, setIsFacebookUser,
     * preferences or a parcel.
     */
    @JsonIgnore
    private boolean is_facebook_user;

    /**
     * Values returned by getUserType: no id gives UNREGISTERED, a name other than guest gives
     * MEMBER, and otherwise the result is GUEST.
     */
    public final static int UNREGISTERED = 0;
    public final static int GUEST = 1;
    public final static int MEMBER = 2;

    /**
     * Preference keys for the stored sign-up credentials. They are kept apart from the profile
     * keys, so clear and signoutCurrentUser leave them in place.
     */
    private final static String USER_PARAM_LOGIN = "login";
    private final static String USER_PARAM_PASS = "pass";

    public static final int LOGGED_OUT = 0;
    public static final int LOGGED_IN = 1;

    /**
     * Callback pair for a login request: onSuccess receives the resulting user, and onFailure
     * receives the error and a message.
     */
    public interface UserLoginResponseHandler{
        void onSuccess(final User user);
        void onFailure(final Throwable error, String message);
    }

    public User() {

    }

    public User(Parcel source) {
        readFromParcel(source);
    }

    /**
     * The creditCard and phone parameters go into the card and mobile fields. auth_token and
     * token_expiration_date stay null here.
     */
    public User(String id, String name, String email, String password, String profile_photo,
                String zip, String state, String address, String instructions,
                String card_type, String expiration_date,
                String customerProfileId, String creditCard,
                String fb_id, String phone, String secondary_email, boolean isFacebookUser){
        this.id = id;
        this.name = name;
        this.email = email;
        this.password = password;
        this.profile_photo = profile_photo;
        this.zip = zip;
        this.state = state;
        this.address = address;
        this.instructions = instructions;
        this.customerProfileId = customerProfileId;
        this.card = creditCard;
        this.fb_id = fb_id;
        this.card_type = card_type;
        this.expiration_date = expiration_date;
        this.mobile = phone;
        this.secondary_email = secondary_email;
        this.is_facebook_user = isFacebookUser;
    }

    /**
     * Restores the profile from default preferences only when an id key exists; otherwise every
     * field keeps its default (null strings and a false flag). Password, auth_token and
     * token_expiration_date are never read here, so a User built this way has them null.
     */
    public User(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains("id")) {

            id = prefs.getString("id", null);
            name = prefs.getString("name", null);
            email = prefs.getString("email", null);
            profile_photo = prefs.getString("profile_photo", null);
            zip = prefs.getString("zip_code", null);
            state = prefs.getString("state", null);
            address = prefs.getString("address", null);
            instructions = prefs.getString("instructions", null);
            customerProfileId = prefs.getString("customerProfileId", null);
            card = prefs.getString("creditCard", null);
            card_type = prefs.getString("card_type", null);
            expiration_date = prefs.getString("expiration_date", null);
            fb_id = prefs.getString("fb_id", null);
            mobile = prefs.getString("mobile", null);
            secondary_email = prefs.getString("secondary_email", null);
            is_facebook_user = prefs.getBoolean("is_facebook_user", false);
        }
    }

    /**
     * Builds a User from preferences and reports true only for MEMBER type with a non-empty id.
     * Example: a stored id 7 with name Guest gives GUEST, so the result is false.
     */
    public static boolean isUserLoggedIn(Context context) {
        User tmpUser = new User(context);
        return tmpUser != null && tmpUser.getUserType() == User.MEMBER 
                && tmpUser.getId() != null && tmpUser.getId().length() > 0;
    }

    /**
     * Writes the profile with commit, which blocks until the write finishes and returns whether it
     * succeeded. Mobile and secondary email are written only when non-empty, and the card only
     * when non-null, so an empty value leaves any earlier stored value untouched. Password and
     * auth token are not saved.
     */
    public boolean save(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString("id", id);
        editor.putString("name", name);
        editor.putString("email", email);
        editor.putString("profile_photo", profile_photo);
        editor.putString("zip_code", zip);
        editor.putString("state", state);
        editor.putString("address", address);
        editor.putString("instructions", instructions);
        editor.putString("customerProfileId", customerProfileId);
        editor.putString("card_type", card_type);
        editor.putString("expiration_date", expiration_date);
        editor.putString("fb_id", fb_id);

        if(mobile != null && mobile.length() > 0)
            editor.putString("mobile", mobile);

        if(secondary_email != null && secondary_email.length() > 0)
            editor.putString("secondary_email", secondary_email);

        if (card != null) {
            editor.putString("creditCard", card);
        }

        editor.putBoolean("is_facebook_user", is_facebook_user);

        return editor.commit();
    }

    /**
     * Removes the profile keys and nulls the in-memory fields, leaving the stored sign-up login
     * and password pair in place.
     */
    public boolean clear(Context c) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("id");
        editor.remove("name");
        editor.remove("email");
        editor.remove("zip_code");
        editor.remove("state");
        editor.remove("address");
        editor.remove("instructions");
        editor.remove("customerProfileId");
        editor.remove("profile_photo");
        editor.remove("creditCard");
        editor.remove("fb_id");
        editor.remove("card_type");
        editor.remove("expiration_date");
        editor.remove("is_facebook_user");

        this.id = null;
        this.name = null;
        this.email = null;
        this.zip = null;
        this.state = null;
        this.address = null;
        this.instructions = null;
        this.card = null;
        this.customerProfileId = null;
        this.fb_id = null;
        this.profile_photo = null;
        this.card_type = null;
        this.expiration_date = null;
        this.mobile = null;
        this.secondary_email = null;

        // The removals queued on the editor take effect only here, and the method returns false if
        // the write fails.
        return editor.commit();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthToken() {
        return auth_token;
    }

    public void setAuthToken(String auth_token) {
        this.auth_token = auth_token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Follows the same rule as mobile: save skips it when it is null or empty.
     */
    public String getSecondaryEmail() {
        return secondary_email;
    }

    public void setSecondaryEmail(String secondary_email) {
        this.secondary_email = secondary_email;
    }

    /**
     * Saved under the mobile key only when non-empty, so setting it to empty and saving does not
     * erase a stored number.
     */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInstructions() {
        return instructions;
    }
     
    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getCustomerProfileId() {
        return customerProfileId;
    }

    public void setCustomerProfileId(String customerProfileId) {
        this.customerProfileId = customerProfileId;
    }

    /**
     * Backed by the card field, which preferences keep under the creditCard key.
     */
    public String getCreditCard() {
        return card;
    }

    public void setCreditCard(String creditCard) {
        this.card = creditCard;
    }

    /**
     * The token expiry travels only through JSON and parcels; save and the Context constructor
     * ignore it.
     */
    public String getTokenExpirationDate() {
        return token_expiration_date;
    }

    public void setTokenExpirationDate(String tok) {
        this.token_expiration_date = tok;
    }

    public String getFbId() {
        return fb_id;
    }

    public void setFbId(String id) {
        this.fb_id = id;
    }
    
    public String getProfile_photo() {
        return this.profile_photo;
    }

    public void setProfile_photo(String profile_photo) {
        this.profile_photo = profile_photo;
    }


    public String getExpiration_date() {
        return this.expiration_date;
    }

    public void setExpiration_date(String expiration_date) {
        this.expiration_date = expiration_date;
    }

    /**
     * Derives the type from id and name. An empty or null id gives UNREGISTERED. Otherwise a
     * non-null name that is not guest in any letter case gives MEMBER, and a null name or guest
     * gives GUEST. Example: id 12 with name GUEST lowercases to guest, so the result is GUEST.
     */
    public int getUserType() {
        return TextUtils.isEmpty(getId()) ? UNREGISTERED
                : (getName() != null && !"guest".equals(getName().toLowerCase()) ? MEMBER : GUEST);
    }

    public String getCard_type() {
        return this.card_type;
    }

    public void setCard_type(String type) {
        this.card_type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, including password and auth token, in a fixed order that readFromParcel
     * must mirror. The boolean is written as an int: 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.auth_token);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.password);
        dest.writeString(this.profile_photo);
        dest.writeString(this.zip);
        dest.writeString(this.state);
        dest.writeString(this.address);
        dest.writeString(this.instructions);
        dest.writeString(this.customerProfileId);
        dest.writeString(this.card);
        dest.writeString(this.card_type);
        dest.writeString(this.expiration_date);
        dest.writeString(this.token_expiration_date);
        dest.writeString(this.fb_id);
        dest.writeString(this.mobile);
        dest.writeString(this.secondary_email);
        dest.writeInt(this.is_facebook_user ? 1 : 0);
    }

    /**
     * Reads in the same order writeToParcel writes, and any nonzero int restores is_facebook_user
     * as true.
     */
    private void readFromParcel(Parcel source) {
        this.id = source.readString();
        this.auth_token = source.readString();
        this.name = source.readString();
        this.email = source.readString();
        this.password = source.readString();
        this.profile_photo = source.readString();
        this.zip = source.readString();
        this.state = source.readString();
        this.address = source.readString();
        this.instructions = source.readString();
        this.customerProfileId = source.readString();
        this.card = source.readString();
        this.card_type = source.readString();
        this.expiration_date = source.readString();
        this.token_expiration_date = source.readString();
        this.fb_id = source.readString();
        this.mobile = source.readString();
        this.secondary_email = source.readString();
        this.is_facebook_user = source.readInt() != 0;
    }

    /**
     * Lets Parcel and Intent extras rebuild Users through the Parcel constructor; newArray only
     * allocates.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public void setIsFacebookUser(boolean is_facebook_user) {
        this.is_facebook_user = is_facebook_user;
    }

    public boolean isFacebookUser() {
        return is_facebook_user;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the digest as
     * lowercase hex, two characters per byte, so 16 bytes give 32 characters. A null argument
     * throws. If MD5 is unavailable, a warning is logged and an empty string is returned.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String result = null;
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into a value from 0 to 255 before
                // formatting, so byte -1 becomes ff instead of ffffffff.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values, so byte 0x0a gives 0a rather than a, keeping every
                // byte exactly two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // Logs under the ERR tag with the exception's class name before falling back to an
            // empty result.
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            result = "";
        }
        return result;
    }

    /**
     * Removes the profile keys from preferences without touching any User object in memory, sends
     * a local logout broadcast for in-process receivers, then commits and returns the result. The
     * stored sign-up login and password pair is kept.
     */
    public static boolean signoutCurrentUser( Context context ) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("id");
        editor.remove("name");
        editor.remove("email");
        editor.remove("zip_code");
        editor.remove("state");
        editor.remove("address");
        editor.remove("instructions");
        editor.remove("customerProfileId");
        editor.remove("creditCard");
        editor.remove("fb_id");
        editor.remove("profile_photo");
        editor.remove("card_type");
        editor.remove("expiration_date");

        Intent logout = new Intent("com.valberen.android.logout");
        LocalBroadcastManager.getInstance(context).sendBroadcast(logout);

        return editor.commit();
    }

    /**
     * Stores the sign-up login and password under their own keys and returns the commit result;
     * removeStoredUserLoginAndPassword undoes this.
     */
    public static boolean saveUserLoginAndPassword( Context context, final String login, final String pass ) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_PARAM_LOGIN, login);
        editor.putString(USER_PARAM_PASS, pass);

        return editor.commit();
    }

    public static boolean removeStoredUserLoginAndPassword( Context context ) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(USER_PARAM_LOGIN);
        editor.remove(USER_PARAM_PASS);

        return editor.commit();
    }

    /**
     * Returns the stored sign-up login, or an empty string when none was saved.
     */
    public static String storedLoginForSignup( Context context ) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(USER_PARAM_LOGIN, "");
    }

    /**
     * Returns the stored sign-up password, or an empty string when none was saved.
     */
    public static String storedPasswordForSignup( Context context ) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(USER_PARAM_PASS, "");
    }

}
