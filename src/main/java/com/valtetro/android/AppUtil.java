/*
 * Provides static helpers for an Android ordering app. They cache venue, counter, seat, event and
 * item-list objects as JSON strings in shared preferences, build the cart JSON sent to the server,
 * check alcohol limits against cart contents and stored per-event totals, and build drawables,
 * colour lists and dialogs in code. Each save method writes a JSON string, a staging flag taken
 * from the session settings and a millisecond timestamp under one of the key groups declared
 * above; the matching getter reads only the JSON back. getItems ties these together: it serves the
 * cached item list when the session reports one available for the venue, counter and seat, and
 * otherwise calls the REST API, caching the result and optionally pre-downloading images before
 * notifying the listener. The isDrinkLimitReached overloads all funnel into one method that counts
 * alcoholic cart quantities and checks the counter's per-event and per-order limits.
 */
package com.valtetro.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.valtetro.android.data.BasicCartItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.adapters.AbstractWheelHighlightTextAdapter;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Every member is static except getJsonFromResponse, which needs an instance; no constructor is
 * declared, so the default public one applies.
 */
public class AppUtil {

    /**
     * Log tag for the debug output in getItems and showItemsPerTypeLogs, which is written only
     * when the session's log setting is on.
     */
    public static final String OBMEVEX_SDK_LOG                                      = "OBMEVEX_SDK_LOG";
    public static final String KEY_LOCATION                                           = "location";
    public static final String PREF_KEY_LOC_ENABLE                                    = "get_loc_enable";
    public static final String PREF_KEY_MY_LOC_LAT                                    = "my_loc_lat";
    public static final String PREF_KEY_MY_LOC_LNG                                    = "my_loc_lng";
    public static final String GET_LOCATION                                           = "get_location";


    /**
     * The three STORED_VENUE keys form one group written together by saveVenue: the JSON text, 1
     * or 0 for the staging-server setting at save time, and the save time in epoch milliseconds.
     * The counter, seat and event groups below follow the same pattern.
     */
    public static final String STORED_VENUE_JSON                                      = "stored_venue_json";
    public static final String STORED_VENUE_IS_STAGE                                  = "stored_venue_is_stage";
    public static final String STORED_VENUE_LAST_SAVED                                = "stored_venue_last_saved";

    public static final String STORED_COUNTER_JSON                                    = "stored_counter_json";
    public static final String STORED_COUNTER_IS_STAGE                                = "stored_counter_is_stage";
    public static final String STORED_COUNTER_LAST_SAVED                              = "stored_counter_last_saved";

    public static final String STORED_SEAT_JSON                                       = "stored_seat_json";
    public static final String STORED_SEAT_IS_STAGE                                   = "stored_seat_is_stage";
    public static final String STORED_SEAT_LAST_SAVED                                 = "stored_seat_last_saved";

    public static final String STORED_EVENT_JSON                                      = "stored_event_json";
    public static final String STORED_EVENT_IS_STAGE                                  = "stored_event_is_stage";
    public static final String STORED_EVENT_LAST_SAVED                                = "stored_event_last_saved";

    /**
     * Parses day/month/four-digit-year text for getDate; being static, one instance is shared by
     * every call.
     */
    private static final SimpleDateFormat DATE_FORMAT3 = new SimpleDateFormat("dd/MM/yyyy");

    public static final String DEFAULT_ICON                                            = "icon_default.png";

    /**
     * Preference key for a boolean flag that saveConsent writes true, clearAdultData writes false
     * and isAdult reads; it is used with the default shared preferences, not through
     * SharedPreferencesUtil.
     */
    public static final String PREF_KEY_ADULT                                         = "21";
    /**
     * Lifetimes in milliseconds: 6 * 3600 * 1000 is 21,600,000 (six hours) and 3 * 60 * 1000 is
     * 180,000 (three minutes). The products are computed in int and then widened, which fits here,
     * but an hour factor above about 596 would overflow before widening.
     */
    public static final long OFFLINE_ITEMS_EXPIRATION_INTERVAL_PROD                   = 6 * 3600 * 1000;
    public static final long OFFLINE_ITEMS_EXPIRATION_INTERVAL_STG                    = 3 * 60 * 1000;
    public static final long VENUE_COUNTER_SEATS_EXPIRATION_INTERVAL_PROD                    = 6 * 3600 * 1000;
    public static final long VENUE_COUNTER_SEATS_EXPIRATION_INTERVAL_STG                     = 3 * 60 * 1000;
    /**
     * Per-event drink window for isPerEventDrinkLimitReached: 18,000,000 ms (five hours) normally
     * and 900,000 ms (fifteen minutes) when the staging-server setting is on.
     */
    public static final long PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL_PROD           = 5 * 3600 * 1000;
    public static final long PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL_STG            = 15 * 60 * 1000;

    /**
     * Key group written by saveItemsList: the venue, counter and seat ids the list was fetched
     * for, the list JSON, the staging flag and the save time.
     */
    public static final String OFFLINE_ITEMS_VENUE_ID                                 = "offline_items_venue_id";
    public static final String OFFLINE_ITEMS_COUNTER_ID                               = "offline_items_counter_id";

    public static final String OFFLINE_ITEMS_SEAT_ID                                  = "offline_items_seat_id";
    public static final String OFFLINE_ITEMS_JSON_LIST                                = "offline_items_json_list";
    public static final String OFFLINE_ITEMS_IS_STAGE                                 = "offline_items_is_stage";
    public static final String OFFLINE_ITEMS_LAST_SAVED                               = "offline_items_last_saved";

    /**
     * Per-event alcohol state read by isPerEventDrinkLimitReached: the time of the last alcoholic
     * order, where -1 or a missing value means none, and the quantity already ordered within the
     * window.
     */
    public static final String PER_EVENT_DRINK_LIMIT_LAST_ALCOHOL_ORDER               = "per_event_drink_limit_last_alcohol_order";
    public static final String PER_EVENT_DRINK_LIMIT_QUANTITY                         = "per_event_drink_limit_quantity";
 

    /**
     * Returns true only when the running package name equals a fixed package name, compared
     * without regard to case.
     */
    public static boolean isClientApp(Context context) {
        String clientPackageName = "com.valberen.android";
        String packageName = context.getPackageName();
        return packageName.equalsIgnoreCase(clientPackageName);
    }

    /**
     * Accepts "true" or "false" in any letter case, so "TRUE" passes but "yes" or " true" with a
     * space does not; a null argument throws NullPointerException.
     */
    public static boolean isStringRepresentsValidBoolean(String string) {
        return string.equalsIgnoreCase("true") || string.equalsIgnoreCase("false");
    }

    /**
     * Reads the raw body of a Retrofit response line by line and joins the lines with no
     * separator, so line breaks in the body are dropped. On IOException it logs and returns
     * whatever was read so far.
     */
    public String getJsonFromResponse(Response response) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.raw().body().byteStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        return sb.toString();
    }

    /**
     * Returns the MD5 digest of the string's bytes in the platform default charset, as lowercase
     * hex; the 16 digest bytes always give 32 characters. If MD5 is unavailable, the empty string
     * is returned.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String result = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255 before conversion, so byte
                // -1 gives "ff" rather than "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values so each byte takes exactly two characters: 0x0A gives
                // "a", which becomes "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        return result;
    }

    /**
     * Styles a wheel adapter. Item text goes to the view with id text, and the normal and
     * highlighted colours come from the level-and-seat section of the session's colour
     * configuration. Both text sizes are fixed at 20.
     */
    public static void configHighlitedText(Context context, AbstractWheelHighlightTextAdapter mAdapter) {
        // Set text view resource for items
        mAdapter.setItemTextResource(R.id.text);
        mAdapter.setTextColor(ObmevexSession.getInstance(context).getColorConfigurator().getLevelAndSeat().getWheelOutTextColorLevelScreen());
        mAdapter.setHighlightTextColor(ObmevexSession.getInstance(context).getColorConfigurator().getLevelAndSeat().getWheelInTextColorLevelScreen());
        mAdapter.setTextSize(20);
        mAdapter.setHighLightTextSize(20);
    }

    /**
     * Stores true under PREF_KEY_ADULT with a synchronous commit and returns whether the write
     * succeeded.
     */
    public static boolean saveConsent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(PREF_KEY_ADULT, true);
        return prefsEditor.commit();
    }

    /**
     * Flattens the cart into BasicCartItem records and serialises them as a JSON array; it returns
     * null when the cart is empty or serialisation fails. For each cart entry, its selected mixers
     * are appended first and the entry itself after, so a drink with two mixers yields three array
     * elements in the order mixer, mixer, drink.
     */
    public static String buildCart(boolean delivery,String stadium_id,  ArrayList<ItemCart> cartItems) {
        String json = null;
        ArrayList<BasicCartItem> items = new ArrayList<BasicCartItem>();
        for (int i = 0; i < cartItems.size(); i++) {
            BasicCartItem basicCartItem = new BasicCartItem();
            basicCartItem.setVenueId(String.valueOf(stadium_id));
            basicCartItem.setQuantity(String.valueOf(cartItems.get(i).getInCart()));
            // The delivery flag maps to DELIVERY or PICKUP; only main entries carry this field,
            // and mixer records leave it unset.
            basicCartItem.setFastPassLane(delivery ? "DELIVERY" : "PICKUP");
            basicCartItem.setCost(String.valueOf(cartItems.get(i).item.getCost()));
            basicCartItem.setName(cartItems.get(i).item.getName());
            basicCartItem.setFoodId(String.valueOf(cartItems.get(i).item.getId()));
            // A group id of -1 means no group; the field is then left unset rather than sent as
            // "-1".
            if (cartItems.get(i).group_id != -1) {
                basicCartItem.setGroupId(String.valueOf(cartItems.get(i).group_id));
            }
            basicCartItem.setIsalcohol(cartItems.get(i).item.getIs_alcohol() == 1);
            // This call must come before items.add below, which is what puts the mixers ahead of
            // their drink in the output.
            AppUtil.addMixerItemsForSelectedItem(cartItems.get(i), String.valueOf(stadium_id), items);
            ArrayList<String> addItems = getAdditionalItems(cartItems.get(i));
            // The additional-item id list is set only when non-empty, so entries without extras
            // leave that field unset.
            if (addItems.size() > 0) {
                basicCartItem.setAdditionalItems(addItems);
            }
            items.add(basicCartItem);
        }
        // Skipping serialisation here is what makes an empty cart return null instead of "[]".
        if (!items.isEmpty()) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Property names are written in lower case with underscores, so a property venueId
                // appears as venue_id in the JSON.
                mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
                json = mapper.writeValueAsString(items);
            } catch (JsonGenerationException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            } catch (JsonMappingException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return json;
    }

    /**
     * Adds one record per selected mixer, always with quantity 1 whatever the drink's quantity.
     * Each record takes the drink's venue id and group id, and the mixer's own cost, name, id and
     * alcohol flag. Nothing is added when there are no mixers.
     */
    private static void addMixerItemsForSelectedItem(ItemCart selectedItem, String venueId, ArrayList<BasicCartItem> items) {
        if (selectedItem.selectedMixerItems != null && selectedItem.selectedMixerItems.size() > 0) {
            for (int j = 0; j < selectedItem.selectedMixerItems.size(); j++) {
                BasicCartItem basicCartItem = new BasicCartItem();
                basicCartItem.setVenueId(venueId);
                basicCartItem.setQuantity(String.valueOf(1));
                basicCartItem.setCost(String.valueOf(selectedItem.selectedMixerItems.get(j).getCost()));
                basicCartItem.setName(selectedItem.selectedMixerItems.get(j).getName());
                basicCartItem.setFoodId(String.valueOf(selectedItem.selectedMixerItems.get(j).getId()));
                if (selectedItem.group_id != -1) {
                    basicCartItem.setGroupId(String.valueOf(selectedItem.group_id));
                }
                basicCartItem.setIsalcohol(selectedItem.selectedMixerItems.get(j).getIs_alcohol() == 1);
                items.add(basicCartItem);
            }
        }
    }

    /**
     * Returns the ids of the selected additional items as strings, in selection order; the list is
     * empty, never null, when none are selected.
     */
    private static ArrayList<String> getAdditionalItems(ItemCart itemCart) {
        ArrayList<String> addItems = new ArrayList<String>();
        if (itemCart.selectedAdditionalItem != null && itemCart.selectedAdditionalItem.size() > 0) {
            for (int i = 0; i < itemCart.selectedAdditionalItem.size(); i++) {
                addItems.add(String.valueOf(itemCart.selectedAdditionalItem.get(i).getId()));
            }
        }
        return addItems;
    }

    /**
     * Builds a filter that paints every pixel in one colour while keeping its alpha. The matrix
     * zeroes the source red, green and blue and puts the colour's channels in the offset column,
     * which ColorMatrix adds on the 0..255 scale. The channels are taken by masking and dividing;
     * for red, 0x800000 / 65535 truncates to 128. The colour's own alpha is not used.
     */
    public static ColorFilter getColorFilterWithColor(int color) {
        final int mask = 0xFF0000;
        int redT = (color & mask) / 65535;
        final int mask2 = 0xFF00;
        int greenT = (color & mask2) / 255;
        final int mask3 = 0xFF;
        int blueT = (color & mask3);
        float[] mat = new float[]
                {
                        0,0,0,0,redT,
                        0,0,0,0,greenT,
                        0,0,0,0,blueT,
                        0,0,0,1,0 };
        ColorMatrix matrix = new ColorMatrix();
        matrix.set(mat);
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Serialises the venue to JSON and writes it with the current staging setting and the current
     * time. If serialisation fails, the null JSON is still passed on for storage together with a
     * fresh timestamp.
     */
    public static void saveVenue(Context context, Venue venue){
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_venue = null;
        try {
            json_venue = mapper.writeValueAsString(venue);
        } catch(IOException e){
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        SharedPreferencesUtil.putSharedPreferencesString(context, STORED_VENUE_JSON, json_venue);
        SharedPreferencesUtil.putSharedPreferencesInt(context, STORED_VENUE_IS_STAGE, ObmevexSession.getInstance(context).getObmevexSettings().getUseStagingServer() ? 1 : 0);
        Date d = new Date(); 
        SharedPreferencesUtil.putSharedPreferencesLong(context, STORED_VENUE_LAST_SAVED, d.getTime());
    }

    /**
     * Width in pixels of the display area given to the app, from Display.getSize; it can exclude
     * system decorations and follows the current orientation.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Height counterpart of getScreenWidth, with the same source and the same orientation
     * dependence.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }



    /**
     * Returns the venue stored by saveVenue, or null when nothing is stored or the JSON does not
     * parse. Unknown JSON properties are ignored, so extra fields in the text do not fail the
     * read. The stored staging flag and timestamp are not checked here.
     */
    public static Venue getSavedVenue(Context context) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_venue = SharedPreferencesUtil.getSharedPreferencesString(context, STORED_VENUE_JSON, null);
        Venue venue = null;
        if(json_venue != null){
            try {
                venue = mapper.readValue(json_venue, Venue.class);
            } catch(IOException e){
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return venue;
    }
    
    /**
     * Same write as saveVenue, under the counter key group.
     */
    public static void saveCounter(Context context, Counter counter){
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_counter = null;
        try {
            json_counter = mapper.writeValueAsString(counter);
        } catch(IOException e){
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        SharedPreferencesUtil.putSharedPreferencesString(context, STORED_COUNTER_JSON, json_counter);
        SharedPreferencesUtil.putSharedPreferencesInt(context, STORED_COUNTER_IS_STAGE, ObmevexSession.getInstance(context).getObmevexSettings().getUseStagingServer() ? 1 : 0);    
        Date d = new Date(); 
        SharedPreferencesUtil.putSharedPreferencesLong(context, STORED_COUNTER_LAST_SAVED, d.getTime());
    }
    
    /**
     * Same read as getSavedVenue for the counter keys; null when nothing is stored or parsing
     * fails.
     */
    public static Counter getSavedCounter(Context context) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_counter = SharedPreferencesUtil.getSharedPreferencesString(context, STORED_COUNTER_JSON, null);
        Counter counter = null;
        if(json_counter != null){
            try {
                counter = mapper.readValue(json_counter, Counter.class);
            } catch(IOException e){
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return counter;
    }

    /**
     * Same write as saveVenue, under the seat key group.
     */
    public static void saveSeatInfo(Context context, SeatInfo seat){
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_seat = null;
        try {
            json_seat = mapper.writeValueAsString(seat);
        } catch(IOException e){
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        SharedPreferencesUtil.putSharedPreferencesString(context, STORED_SEAT_JSON, json_seat);
        SharedPreferencesUtil.putSharedPreferencesInt(context, STORED_SEAT_IS_STAGE, ObmevexSession.getInstance(context).getObmevexSettings().getUseStagingServer() ? 1 : 0);
        Date d = new Date();
        SharedPreferencesUtil.putSharedPreferencesLong(context, STORED_SEAT_LAST_SAVED, d.getTime());
    }

    /**
     * Same read as getSavedVenue for the seat keys; null when nothing is stored or parsing fails.
     */
    public static SeatInfo getSavedSeatInfo(Context context) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_seat = SharedPreferencesUtil.getSharedPreferencesString(context, STORED_SEAT_JSON, null);
        SeatInfo seatInfo = null;
        if(json_seat != null){
            try {
                seatInfo = mapper.readValue(json_seat, SeatInfo.class);
            } catch(IOException e){
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return seatInfo;
    }

    /**
     * Same write as saveVenue, under the event key group.
     */
    public static void saveEvent(Context context, Event event){
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_event = null;
        try {
            json_event = mapper.writeValueAsString(event);
        } catch(IOException e){
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        SharedPreferencesUtil.putSharedPreferencesString(context, STORED_EVENT_JSON, json_event);
        SharedPreferencesUtil.putSharedPreferencesInt(context, STORED_EVENT_IS_STAGE, ObmevexSession.getInstance(context).getObmevexSettings().getUseStagingServer() ? 1 : 0);
        Date d = new Date();
        SharedPreferencesUtil.putSharedPreferencesLong(context, STORED_EVENT_LAST_SAVED, d.getTime());
    }

    /**
     * Same read as getSavedVenue for the event keys; null when nothing is stored or parsing fails.
     */
    public static Event getSavedEvent(Context context) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_event = SharedPreferencesUtil.getSharedPreferencesString(context, STORED_EVENT_JSON, null);
        Event event = null;
        if(json_event != null){
            try {
                event = mapper.readValue(json_event, Event.class);
            } catch(IOException e){
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return event;
    }

    /**
     * Caches the item list beside the venue, counter and seat ids it was fetched for; these are
     * the same ids getItems passes to the session's availability check. The JSON is written even
     * when it is null after a failed serialisation.
     */
    public static void saveItemsList(Context context, ArrayList<Item> items, long venue_id, long counter_id, long seat_id){
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_items = null;
        try {
            json_items = mapper.writeValueAsString(items);
        } catch(IOException e){
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        SharedPreferencesUtil.putSharedPreferencesLong(context, OFFLINE_ITEMS_VENUE_ID, venue_id);
        SharedPreferencesUtil.putSharedPreferencesLong(context, OFFLINE_ITEMS_COUNTER_ID, counter_id);
        SharedPreferencesUtil.putSharedPreferencesLong(context, OFFLINE_ITEMS_SEAT_ID, seat_id);
        SharedPreferencesUtil.putSharedPreferencesString(context, OFFLINE_ITEMS_JSON_LIST, json_items);
        SharedPreferencesUtil.putSharedPreferencesInt(context, OFFLINE_ITEMS_IS_STAGE, ObmevexSession.getInstance(context).getObmevexSettings().getUseStagingServer() ? 1 : 0);    
        Date d = new Date(); 
        SharedPreferencesUtil.putSharedPreferencesLong(context, OFFLINE_ITEMS_LAST_SAVED, d.getTime());
    }
    
    /**
     * The anonymous TypeReference subclass keeps the generic element type, which a plain class
     * literal would lose, so elements come back as Item objects rather than maps. It returns null
     * when nothing is stored or parsing fails.
     */
    public static ArrayList<Item> getSavedItems(Context context) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String json_items = SharedPreferencesUtil.getSharedPreferencesString(context, OFFLINE_ITEMS_JSON_LIST, null);
        ArrayList<Item> items = null;
        if(json_items != null){
            try {
                items = mapper.readValue(json_items, new TypeReference<ArrayList<Item>>(){});
            } catch(IOException e){
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return items;
    }
    
    /**
     * Result callback for getItems, called from onPostExecute on the main thread or from the REST
     * callback.
     */
    public static interface OnItemsGetListener {
        public void onSuccess(ArrayList<Item> items);
        public void onFailure(String errorMessage);
    }
    
    /**
     * Loads items for a venue and counter, plus the seat when the venue needs one. Unless
     * forceServerRequest is true, the cache is checked on a background thread; a non-empty cached
     * list goes straight to the listener, while a null or empty one falls through to a network
     * request. A null listener is allowed and simply receives nothing.
     */
    public static void getItems(Context context, boolean forceServerRequest, Venue venue, Counter counter, SeatInfo seat, OnItemsGetListener onItemsGetListener){
        new AsyncTask<Void, Void, ArrayList<Item>>() {
            
            @Override 
            protected ArrayList<Item> doInBackground(Void... params) {
                ArrayList<Item> items = null;
                // With no seat, 0 is passed as the seat id to the availability check.
                if(forceServerRequest == false && ObmevexSession.getInstance(context).isOfflineItemsAvailable( venue.getId(), counter.getId(), seat != null ? seat.getSeatId() : 0)){
                    items = getSavedItems(context);
                }
                return items;
            }
            
            @Override
            protected void onPostExecute(final ArrayList<Item> items) {
                // An empty cached list is treated like a miss and triggers the network request.
                if (items != null && items.size() > 0) {
                    if(onItemsGetListener != null) {
                        onItemsGetListener.onSuccess(items);
                    }
                } else {
                    RestCallback<ArrayList<Item>> callback = new RestCallback<ArrayList<Item>>() {
                        @Override
                        public void success(ArrayList<Item> items, Response<ArrayList<Item>> response) {
                            if (ObmevexSession.getInstance(context).getObmevexSettings().getObmevexLogEnabled()) {
                                if (items != null && items.size() > 0) {
                                    Log.d(OBMEVEX_SDK_LOG, "Parsed " + items.size() + " Items");
                                    showItemsPerTypeLogs(items);
                                } else {
                                    Log.d(OBMEVEX_SDK_LOG, "No Items Parsed");
                                }
                            }
                            // Results are cached only when the offline-items setting is on; when
                            // seat is null, the list is stored with seat id -1.
                            if (ObmevexSession.getInstance(context).getObmevexSettings().getItemsOfflineModeEnabled()) {
                                saveItemsList(context, items, venue.getId(), counter.getId(), seat != null ? seat.getSeatId() : -1);
                                if (ObmevexSession.getInstance(context).getObmevexSettings().getItemsImagesOfflinePreDownloadEnabled()) {
                                    // Image pre-download runs as a separate task on an array copy
                                    // of the list and does not delay the listener call below.
                                    new BackgroundImageDownloader(context).execute(items.toArray(new Item[items.size()]));
                                }
                            }
                            if(onItemsGetListener != null) {
                                onItemsGetListener.onSuccess(items);
                            }
                        }
                        @Override
                        public void failure(String restErrors, boolean networkError) {
                            if (ObmevexSession.getInstance(context).getObmevexSettings().getObmevexLogEnabled()) {
                                Log.d(OBMEVEX_SDK_LOG, "Get items failed");
                            }
                            if(onItemsGetListener != null) {
                                onItemsGetListener.onFailure(restErrors);
                            }
                        }
                    };
                    // When the venue needs a seat, the level, section and row ids are read from
                    // seat, so seat must be non-null in that case or this line throws.
                    if (venue.getSeatRequired() == 1) {
                        RestClient.getVenueApi(context).getAllItemsWithSeat(String.valueOf(venue.getId()), String.valueOf(seat.getLevel_id()), String.valueOf(seat.getSection_id()), String.valueOf(seat.getRow_id()), String.valueOf(counter.getId()), ObmevexSession.getInstance(context).getObmevexSettings().getAPIToken()).enqueue(callback);
                    } else {
                        RestClient.getVenueApi(context).getAllItemsWithoutSeat(String.valueOf(venue.getId()), String.valueOf(counter.getId()), ObmevexSession.getInstance(context).getObmevexSettings().getAPIToken()).enqueue(callback);
                    }
                }
            }
        }.execute();
    }
    
    /**
     * Blends the tint over the colour, using the tint's alpha as the weight, and keeps the
     * colour's own alpha. For opaque red (255,0,0) and blue tint at alpha 128: r = (127*255 +
     * 0*128)/255 = 127, b = (127*0 + 255*128)/255 = 128, and g stays 0. Tint alpha 0 returns the
     * colour's RGB unchanged; alpha 255 returns the tint's RGB.
     */
    public static int applyTintToColor(int color, int tint){
        int ba = Color.alpha(color);
        int br = Color.red(color);
        int bg = Color.green(color);
        int bb = Color.blue(color);
        
        int a = Color.alpha(tint);
        int r = Color.red(tint);
        int g = Color.green(tint);
        int b = Color.blue(tint);
        
        r = ((255 - a) * br + r * a) /255;
        g = ((255 - a) * bg + g * a) /255;
        b = ((255 - a) * bb + b * a) /255;
        
        return Color.argb(ba, r, g, b);
    }
    
    /**
     * Resolves a theme attribute, following references, and returns the raw data word, which for
     * colour attributes is the colour. An attribute that does not resolve leaves the new
     * TypedValue's data at 0.
     */
    public static int getColorFromThemeAttributes(Context context, int attr_name){
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr_name, typedValue, true);
        return typedValue.data;
    }

    /**
     * Gives an image button a rounded, bordered background: selectedColor while selected or
     * pressed, normalColor otherwise. Stroke width and corner radius come from dimension
     * resources.
     */
    public static void setBtnDrawableForImageButton(Context context, ImageButton btn, int selectedColor, int normalColor, int btnColorBorder) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable gdSelected = new GradientDrawable();
        GradientDrawable gdNormal = new GradientDrawable();
        Resources res = context.getResources();
        // getDimensionPixelSize rounds the stroke to whole pixels, while getDimension keeps the
        // radius's fractional value.
        int stroke = res.getDimensionPixelSize(R.dimen.btn_image_rectangle_stroke_default);
        float courner_radius = res.getDimension(R.dimen.btn_image_rectangle_courner_radius_default);

        gdSelected.setColor(selectedColor);
        gdSelected.setStroke(stroke, btnColorBorder);
        gdSelected.setCornerRadius(courner_radius);

        gdNormal.setColor(normalColor);
        gdNormal.setStroke(stroke, btnColorBorder);
        gdNormal.setCornerRadius(courner_radius);

        // StateListDrawable uses the first entry whose states match, so the empty set must come
        // last or it would hide the others.
        states.addState(new int[] {android.R.attr.state_selected},gdSelected);
        states.addState(new int[] {android.R.attr.state_pressed},gdSelected);
        states.addState(new int[] {},gdNormal);

        btn.setBackgroundDrawable(states);

    }

    /**
     * Plain-colour version for a Button: selectedColor when selected or pressed, normalColor
     * otherwise.
     */
    public static void setBtnDrawable(Button btn,int selectedColor, int normalColor){
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_selected},new ColorDrawable(selectedColor));
        states.addState(new int[] {android.R.attr.state_pressed},new ColorDrawable(selectedColor));
        states.addState(new int[] {},new ColorDrawable(normalColor));
        btn.setBackgroundDrawable(states);
    }

    public static void setBtnDrawableForView(View view,int selectedColor, int normalColor){
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_selected},new ColorDrawable(selectedColor));
        states.addState(new int[] {android.R.attr.state_pressed},new ColorDrawable(selectedColor));
        states.addState(new int[] {},new ColorDrawable(normalColor));
        view.setBackgroundDrawable(states);
    }

    /**
     * The not-enabled entry comes first, so a disabled view shows disabledColor even while
     * selected or pressed.
     */
    public static void setBtnDrawableForView(View view,int selectedColor, int normalColor, int disabledColor){
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled},new ColorDrawable(disabledColor));
        states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_selected },new ColorDrawable(selectedColor));
        states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },new ColorDrawable(selectedColor));
        states.addState(new int[] {},new ColorDrawable(normalColor));
        view.setBackgroundDrawable(states);
    }

    /**
     * Builds rounded shapes with getDefaultRoundedDrawableWithColor, reading colours from the
     * session's general colour settings at call time. Selected gets the enabled colour, pressed
     * the disabled colour, enabled the enabled colour, and the fallback the disabled colour.
     * Because selected is listed before pressed, a selected view keeps the enabled colour while
     * pressed.
     */
    public static void setBtnBackgroundProgramatically(View view, Context context){
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, getDefaultRoundedDrawableWithColor(context, ObmevexSession.getInstance(context).getColorConfigurator().getGeneral().getDefaultButtonEnabledColor()));
        states.addState(new int[]{android.R.attr.state_pressed},  getDefaultRoundedDrawableWithColor(context, ObmevexSession.getInstance(context).getColorConfigurator().getGeneral().getDefaultButtonDisabledColor()));
        states.addState(new int[]{android.R.attr.state_enabled},  getDefaultRoundedDrawableWithColor(context, ObmevexSession.getInstance(context).getColorConfigurator().getGeneral().getDefaultButtonEnabledColor()));
        states.addState(new int[]{},                              getDefaultRoundedDrawableWithColor(context, ObmevexSession.getInstance(context).getColorConfigurator().getGeneral().getDefaultButtonDisabledColor()));
        view.setBackgroundDrawable(states);
    }

    /**
     * Two-colour form; the disabled state reuses normalColor.
     */
    public static StateListDrawable createStateDrawableWithColors(Resources res, Bitmap image, int pressedColor, int normalColor){
        return createStateDrawableWithColors(res, image, pressedColor, normalColor, normalColor);
    }

    /**
     * Returns a state list of three recoloured copies of one bitmap, each painted solid through
     * getColorFilterWithColor. It shows disabledColor when not enabled, pressedColor when enabled
     * and selected or pressed, and normalColor otherwise.
     */
    public static StateListDrawable createStateDrawableWithColors(Resources res, Bitmap image, int pressedColor, int normalColor, int disabldColor){
        Drawable pressedDrawable = new BitmapDrawable(res, image);
        Drawable normalDrawable = new BitmapDrawable(res, image);
        Drawable disabledDrawable = new BitmapDrawable(res, image);
        // On API level 20 and below, the colour is drawn into new bitmaps of the same size and
        // config, so the filter is baked into the pixels. On later levels the filter is set on
        // each drawable instead, which is why three separate drawables were created above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            //color pressed drawable
            Paint paint = new Paint();
            Bitmap resultBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            Canvas c = new Canvas(resultBitmap);
            paint.setColorFilter(getColorFilterWithColor(pressedColor));
            c.drawBitmap(image, 0, 0, paint);
            pressedDrawable = new BitmapDrawable(res, resultBitmap);
            //color normal drawable
            resultBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            c = new Canvas(resultBitmap);
            paint.setColorFilter(getColorFilterWithColor(normalColor));
            c.drawBitmap(image, 0, 0, paint);
            normalDrawable = new BitmapDrawable(res, resultBitmap);
            //color disabled drawable
            resultBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            c = new Canvas(resultBitmap);
            paint.setColorFilter(getColorFilterWithColor(disabldColor));
            c.drawBitmap(image, 0, 0, paint);
            disabledDrawable = new BitmapDrawable(res, resultBitmap);
        }
        else {
            pressedDrawable.setColorFilter(getColorFilterWithColor(pressedColor));
            normalDrawable.setColorFilter(getColorFilterWithColor(normalColor));
            disabledDrawable.setColorFilter(getColorFilterWithColor(disabldColor));
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled},                               disabledDrawable);
        states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, pressedDrawable);
        states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},  pressedDrawable);
        states.addState(new int[]{},                                                            normalDrawable);
        return states;

    }

    /**
     * Fills a rectangle with one colour, using the corner radius from resources; it returns a new
     * drawable per call, so changing one does not affect another.
     */
    public static GradientDrawable getDefaultRoundedDrawableWithColor(Context context, int defaultColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.btn_rounded_drawable_with_color_courner_radius));
        shape.setColor(defaultColor);
        return shape;
    }

    /**
     * ColorStateList also picks the first matching state set: selected or pressed text takes
     * selectedColor, anything else normalColor.
     */
    public static void setBtnTextColorDrawable(Button btn,int selectedColor, int normalColor){
        int [][] states = new int[][] {
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { android.R.attr.state_pressed },  // pressed
                new int[] { } // default
        };
        int [] colors = new int[] {
                selectedColor,
                selectedColor,
                normalColor
        };
        ColorStateList myList = new ColorStateList(states, colors);
        btn.setTextColor(myList);

    }

    /**
     * Disabled is checked first, so disabledColor wins over selection; otherwise this behaves like
     * the two-colour form.
     */
    public static void setBtnTextColorDrawable(Button btn,int selectedColor, int normalColor, int disabledColor){
        int [][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] { android.R.attr.state_enabled, android.R.attr.state_selected },  // selected
                new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, // pressed
                new int[] { } // default
        };
        int [] colors = new int[] {
                disabledColor,
                selectedColor,
                selectedColor,
                normalColor
        };
        ColorStateList myList = new ColorStateList(states, colors);
        btn.setTextColor(myList);
    }

    /**
     * Order decides here too. Selected or pressed give selectedColor; after those, an enabled view
     * gets enabledColor and a disabled one disabledColor. The empty set comes last as the fallback
     * with normalColor.
     */
    public static void setBtnTextColorDrawable(Button btn,int selectedColor, int normalColor, int enabledColor, int disabledColor){
        int [][] states = new int[][] {
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { android.R.attr.state_pressed },  // pressed
                new int[] { android.R.attr.state_enabled },  // enabled
                new int[] { -android.R.attr.state_enabled }, //disabled
                new int[] { } // default
        };
        int [] colors = new int[] {
                selectedColor,
                selectedColor,
                enabledColor,
                disabledColor,
                normalColor
        };
        ColorStateList myList = new ColorStateList(states, colors);
        btn.setTextColor(myList);
    }

    /**
     * Delegates to Color.parseColor, which accepts forms such as "#RRGGBB" and "#AARRGGBB" and
     * some colour names, and throws IllegalArgumentException for text it cannot parse.
     */
    public static int  parseColorFromStringToInt(String color){
        return Color.parseColor(color);    
    }
    
    /**
     * Shows an error dialog with Retry and Cancel. Retry dismisses it and calls onOkClick; Cancel,
     * a back press or an outside touch lead to onCancelClick. The listener is called without a
     * null check, so it must be supplied.
     */
    public static void showErrorDialog(String msg, Context context, final DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                listener.onOkClick();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                listener.onCancelClick();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                listener.onCancelClick();
            }
        });
        // show throws BadTokenException when the context's window is gone, for example after its
        // activity finished; the exception is caught, so the dialog is simply not shown.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
    
    /**
     * Same layout as the error dialog, with a warning title and Yes and No buttons. show is not
     * wrapped here, so a BadTokenException reaches the caller.
     */
    public static void showAlertDialog(String msg, Context context, final DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                listener.onOkClick();
            }
        });
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                listener.onCancelClick();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                listener.onCancelClick();
            }
        });
        builder.show();
    }

    
    /**
     * Error dialog with only an OK button, which just closes it; there is no callback.
     */
    public static void showErrorDialog(String msg, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
    
    /**
     * The dialog is not cancelable, so back presses and outside touches do nothing and OK is the
     * only way out; the listener is called without a null check.
     */
    public static void showAlertWithOkButton(String msg, Context context, final DialogOKListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                listener.onOkClick();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * True only when there is an active network that reports itself connected; reading it needs
     * the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Treats a smallest width under 600dp as small, so 360 gives true and 600 or more gives false.
     * The field exists from API 13, which the lint suppression covers.
     */
    @SuppressLint("NewApi") 
    public static boolean isSmallDevice(Context context){
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp < 600;
    }
    
    /**
     * Converts dp to px using the display density and truncates the result: 16dp at density 2.0
     * gives 32px, and 10dp at 1.5 gives 15px.
     */
    public static int getDipValueInPixels(int dipValue, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Alias of getDipValueInPixels.
     */
    public static int getPxValue(int dpValue, Context context) {
        return getDipValueInPixels(dpValue, context);
    }
    
    /**
     * Requires a local part of word characters, dots or hyphens, then an @, one or more labels
     * each ending in a dot, and a final label of two to four letters, ignoring case. A five-letter
     * final label, or no dot after the @, fails. The pattern is compiled again on every call.
     */
    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Returns the drawable for an image file name via getIconRes, which falls back to the default
     * icon when no match is found.
     */
    public static Drawable getIcon(String image, Context context) {
        Resources res = context.getResources();
        int imageResource = getIconRes(image, context);
        return res.getDrawable(imageResource);
    }

    /**
     * Maps a file name to a drawable id by cutting its last four characters as the extension, so
     * "burger.png" looks up the drawable burger. Null, or a name of four characters or fewer, uses
     * DEFAULT_ICON, which maps to icon_default.
     */
    public static int getIconRes(String image, Context context) {
        if (image == null || image.length() <= 4) {
            image = DEFAULT_ICON;
        }
        // The cut takes exactly four characters, so "logo.jpeg" becomes "logo." and, failing the
        // lookup, falls back to the default.
        String image_res = image.substring(0, image.length() - 4);
        Resources res = context.getResources();
        String uri = "drawable/" + image_res;
        int imageResource = com.valtetro.android.R.drawable.icon_default;
        try {
            // getIdentifier returns 0 when no resource has that name; the default then stays.
            int found = res.getIdentifier(uri, null, context.getPackageName());
            imageResource = found != 0 ? found : imageResource;
        } catch (Resources.NotFoundException e) {
        }
        return imageResource;
    }

    /**
     * Reads the flag that saveConsent writes; it is false until consent is saved.
     */
    public static boolean isAdult(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_ADULT, false);
    }

    /**
     * Writes false rather than removing the key, and commits synchronously.
     */
    public static boolean clearAdultData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(PREF_KEY_ADULT, false);
        return prefsEditor.commit();
    }

    /**
     * Joins the body lines without separators and closes the body in finally, whether or not
     * reading failed; a response with no body throws NullPointerException.
     */
    public static String getJsonStringFromResponse(Response<ResponseBody> result) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(result.body().byteStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        } finally {
            result.body().close();
        }
        return sb.toString();
    }

    /**
     * Parses dd/MM/yyyy text with the shared format; any exception, such as one for unparsable
     * text, is logged and null is returned.
     */
    public static Date getDate(String date) {
        Date d = null;
        try {
            d = DATE_FORMAT3.parse(date);
        }catch (Exception e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        return d;
    }

    /**
     * Shows a one-button dialog. When shouldFinish is true, context must be an Activity, since it
     * is cast and finished before the dialog is dismissed.
     */
    public static void showDialogWithMessage(final Context context, String msg, final boolean shouldFinish){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(shouldFinish){
                    ((Activity) context).finish();
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Counts and logs item types. As a side effect it sets each item's additional-item count from
     * its list size, or 0 when the list is null; since getItems calls it only with logging on,
     * those counts are set only then.
     */
    private static void showItemsPerTypeLogs(ArrayList<Item> items) {
        int alcoholic = 0;
        int mixer = 0;
        int food = 0;
        int drink = 0;
        int merch = 0;
        int meals = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAdditional_items() != null) {
                items.get(i).setAdditionalItemCount(items.get(i).getAdditional_items().size());
            } else {
                items.get(i).setAdditionalItemCount(0);
            }
            // Alcohol is counted across all types, while DRINK counts only non-alcoholic items, so
            // an alcoholic DRINK is logged as alcohol and not as a drink. BUNDLE items are logged
            // as meals.
            if (items.get(i).getIs_alcohol() == 1) {
                alcoholic++;
            }
            if ("MIXER".equals(items.get(i).getType())) {
                mixer++;
            }
            if ("FOOD".equals(items.get(i).getType())) {
                food++;
            }
            if ("DRINK".equals(items.get(i).getType()) && items.get(i).getIs_alcohol() != 1) {
                drink++;
            }
            if ("MERCH".equals(items.get(i).getType())) {
                merch++;
            }
            if ("BUNDLE".equals(items.get(i).getType())) {
                meals++;
            }
        }
        Log.d(OBMEVEX_SDK_LOG, "Parsed " + food + " Food Items");
        Log.d(OBMEVEX_SDK_LOG, "Parsed " + drink + " Drink Items");
        Log.d(OBMEVEX_SDK_LOG, "Parsed " + alcoholic + " Alcohol Items");
        Log.d(OBMEVEX_SDK_LOG, "Parsed " + mixer + " Mixer Items");
        Log.d(OBMEVEX_SDK_LOG, "Parsed " + merch + " Merch Items");
        Log.d(OBMEVEX_SDK_LOG, "Parsed " + meals + " Meals Items");
    }

    /**
     * True on the first MERCH item; a null list gives false.
     */
    public static boolean isMerchOnItemList(ArrayList<Item> allItems) {
        if (allItems != null) {
            for (Item item : allItems) {
                if (item.getType().equals("MERCH"))
                    return true;
            }
        }
        return false;
    }

    /**
     * True for an alcoholic MIXER or any MIXER_BUILT item; a non-alcoholic MIXER alone does not
     * count.
     */
    public static boolean isMixerOrMixerBuiltOnItemList(ArrayList<Item> allItems) {
        if (allItems != null) {
            for (Item item : allItems) {
                if ((item.getType().equals("MIXER") && item.getIs_alcohol() == 1) || item.getType().equals("MIXER_BUILT"))
                    return true;
            }
        }
        return false;
    }

    /**
     * True when any item is FOOD, DRINK or BUNDLE; alcoholic drinks count here because only the
     * type is checked.
     */
    public static boolean isFoodOrDrinkOrAlcoholOrMealsOnTheList(ArrayList<Item> allItems) {
        if (allItems != null) {
            for (Item item : allItems) {
                if (item.getType().equals("FOOD") || item.getType().equals("DRINK") || item.getType().equals("BUNDLE"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Sums the quantities of alcoholic entries, using getTempInCart when includeTemp is true and
     * getInCart otherwise; a null or empty list gives 0. Only each entry's own alcohol flag is
     * checked, so mixers held inside an entry add nothing.
     */
    public static int getAlcoholCount(ArrayList<ItemCart> cartItems, boolean includeTemp) {
        int cartItemCount = 0;
        if (includeTemp) {
            if (cartItems != null && cartItems.size() > 0) {
                for (int i = 0; i < cartItems.size(); i++) {
                    if (cartItems.get(i).item.getIs_alcohol() == 1) {
                        cartItemCount = cartItemCount + cartItems.get(i).getTempInCart();
                    }
                }
            }
        } else {
            if (cartItems != null && cartItems.size() > 0) {
                for (int i = 0; i < cartItems.size(); i++) {
                    if (cartItems.get(i).item.getIs_alcohol() == 1) {
                        cartItemCount = cartItemCount + cartItems.get(i).getInCart();
                    }
                }
            }
        }
        return cartItemCount;
    }

    public static boolean isDrinkLimitReached(Context context, Counter counter, CartInfo cartInfo) {
        return isDrinkLimitReached(context, counter, cartInfo.getCartItems(), false);
    }

    public static boolean isDrinkLimitReached(Context context, Counter counter, ArrayList<ItemCart> cartItems) {
        return isDrinkLimitReached(context, counter, cartItems, false);
    }

    /**
     * Returns true if either enabled limit is reached. A counter without alcohol settings, or with
     * neither limit enabled, gives false. With a per-order limit of 3 and 3 alcoholic units in the
     * cart, the result is true.
     */
    public static boolean isDrinkLimitReached(Context context, Counter counter, ArrayList<ItemCart> cartItems, boolean includeTemp) {
        int cartItemCount = getAlcoholCount(cartItems, includeTemp);
        boolean isDrinkLimitReachedPerEvent = false;
        boolean isDrinkLimitPerOrderReached = false;
        if(counter.getAlcohol() != null) {
            if (counter.getAlcohol().isAlcoholLimitPerEventEnabled() == 1) {
                isDrinkLimitReachedPerEvent = isPerEventDrinkLimitReached(context, counter.getAlcohol().getAlcoholLimitPerEvent(), cartItemCount);
            }
            if (counter.getAlcohol().isAlcoholLimitPerOrderEnabled() == 1) {
                isDrinkLimitPerOrderReached = isAlcoholLimitPerOrderReached(counter.getAlcohol().getAlcoholLimitPerOrder(), cartItemCount);
            }
        }
        return isDrinkLimitReachedPerEvent || isDrinkLimitPerOrderReached;
    }

    /**
     * A limit of 0 or below means no limit. Reaching the limit exactly counts: with limit 3, a
     * count of 3 gives true and a count of 2 gives false.
     */
    public static boolean isAlcoholLimitPerOrderReached(int alcoholLimitPerOrder, int cartItemCount) {
        return alcoholLimitPerOrder > 0 && cartItemCount >= alcoholLimitPerOrder;
    }

    /**
     * Adds the quantity stored for the current window to the cart count and compares the total
     * with the event limit. Once more than the window has passed since the last stored alcoholic
     * order, the stored state is reset and this call returns false whatever the cart holds. With
     * limit 4 and 2 stored, a cart of 2 gives 4 >= 4 and true, while a cart of 1 gives false.
     */
    public static boolean isPerEventDrinkLimitReached(Context context, int alcoholLimitPerEvent, int cartItemCount) {
        boolean isReached = false;
        long now = new Date().getTime();
        long timeOfLastAlcoholOrder = SharedPreferencesUtil.getSharedPreferencesLong(context, PER_EVENT_DRINK_LIMIT_LAST_ALCOHOL_ORDER, -1);
        long PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL = ObmevexSession.getInstance(context).getObmevexSettings().getUseStagingServer() ? PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL_STG : PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL_PROD;
        // A stored time of -1 or 0 counts as no previous order, and the window never expires in
        // that case.
        if (timeOfLastAlcoholOrder > 0 && now - timeOfLastAlcoholOrder > PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL) {
            SharedPreferencesUtil.putSharedPreferencesInt(context, PER_EVENT_DRINK_LIMIT_QUANTITY, 0);
            SharedPreferencesUtil.putSharedPreferencesLong(context, PER_EVENT_DRINK_LIMIT_LAST_ALCOHOL_ORDER, -1);
        } else {
            int perEventDrinkLimitQuantity = SharedPreferencesUtil.getSharedPreferencesInt(context, PER_EVENT_DRINK_LIMIT_QUANTITY, 0);
            if (alcoholLimitPerEvent > 0 && perEventDrinkLimitQuantity + cartItemCount >= alcoholLimitPerEvent) {
                isReached = true;
            }
        }
        return isReached;
    }

    /**
     * Card brands, each with a digit-prefix pattern and a card length exposed by getLength. The
     * patterns allow any number of further digits, so a partly typed number is matched by its
     * prefix alone.
     */
    public enum CreditCardType {
        VISA("^4\\d*$", 16),
        MASTERCARD("^5[1-5]\\d*$", 16),
        AMEX("^3[47]\\d*$", 15),
        DINERS_CLUB("^3(?:0[0-5]|[68][0-9])\\d*$", 14),
        DISCOVER("^6(?:011|5[0-9]{2})\\d*$", 16),
        JCB("^(?:2131|1800|35\\d{3})\\d*$", 16);

        public final static String AMERICAN_EXPRESS = "AMERICAN EXPRESS";
        public final static String AMERICAN_EXPRESS_V2 = "AMERICAN_EXPRESS";
        public final static String MASTER = "MASTER";
        private final String pattern;
        private final int length;

        private CreditCardType(String pattern, int length) {
            this.pattern = pattern;
            this.length = length;
        }

        /**
         * Case-insensitive match of "AMEX", "AMERICAN EXPRESS" or "AMERICAN_EXPRESS"; null gives
         * false.
         */
        public static final boolean isAmex(String type) {
            return type != null && (type.toUpperCase().equalsIgnoreCase(AMEX.toString()) || type.equalsIgnoreCase(AMERICAN_EXPRESS) || type.toUpperCase().equalsIgnoreCase(AMERICAN_EXPRESS_V2));
        }

        public int getLength() {
            return length;
        }

        /**
         * Strips non-digits, then returns the first brand in declaration order whose pattern
         * matches, or null. "4111 1111" becomes "41111111" and matches VISA, "34" matches AMEX,
         * and "3612" matches DINERS_CLUB. An empty digit string matches nothing, and a null number
         * throws.
         */
        public static CreditCardType getCardType(String ccNumber) {
            CreditCardType match_type = null;
            final String s = ccNumber.replaceAll("\\D", "");
            for (CreditCardType type : CreditCardType.values()) {
                if (s.matches(type.pattern)) {
                    match_type = type;
                    break;
                }
            }
            return match_type;
        }

        /**
         * Maps a brand name to a type, ignoring case. American Express spellings go through
         * isAmex; "master", "mastercard" and "maestro" give MASTERCARD; names starting with
         * "diners" or "jcb" match by prefix; "visa" and "discover" must match exactly. Anything
         * else, or null, gives null.
         */
        public static CreditCardType forName(String formattedName) {


            if (isAmex(formattedName)) {
                return AMEX;
            } else if ("visa".equalsIgnoreCase(formattedName)) {
                return VISA;
            } else if ("master".equalsIgnoreCase(formattedName) || "mastercard".equalsIgnoreCase(formattedName) || "maestro".equalsIgnoreCase(formattedName)) {
                return MASTERCARD;
            } else if (formattedName != null && formattedName.toLowerCase().startsWith("diners")) {
                return DINERS_CLUB;
            } else if ("discover".equalsIgnoreCase(formattedName)) {
                return DISCOVER;
            } else if (formattedName != null && formattedName.toLowerCase().startsWith("jcb")) {
                return JCB;
            }
            return null;
        }

        /**
         * Returns the icon resource for the brand, or the generic card icon for null.
         */
        public static int getIconForCardType(CreditCardType type){
            if(type != null) {
                switch (type) {
                    case AMEX:
                        return R.drawable.amex;
                    case VISA:
                        return R.drawable.visa;
                    case MASTERCARD:
                        return R.drawable.mastercard;
                    case DINERS_CLUB:
                        return R.drawable.diners_club;
                    case DISCOVER:
                        return R.drawable.discover;
                    case JCB:
                        return R.drawable.jcb;
                }
            }
            return R.drawable.credit_card;
        }
    }

    /**
     * Callbacks for the two-button dialogs: onOkClick for the positive button, onCancelClick for
     * the neutral button or a cancel.
     */
    public interface DialogListener {
        public void onOkClick();
        public void onCancelClick();
    }

    /** A copy of the item, with its group id, that can be changed without changing the original. */
    public static Item copyOfItem(Item item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without rewinding, the read would
        // start past it.
        parcel.setDataPosition(0);
        Item copy = Item.CREATOR.createFromParcel(parcel);
        // Recycling returns the parcel to the pool, so it must come after the copy has been read.
        parcel.recycle();
        // The group id is set on the copy from the original after unparcelling, so the copy has it
        // whatever the parcel carries.
        copy.setGroup_id(item.getGroup_id());
        return copy;
    }

    /**
     * Callback for the single button of showAlertWithOkButton.
     */
    public interface DialogOKListener {
        public void onOkClick();
    }
}
