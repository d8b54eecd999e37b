/*
 * Loads the food types offered at one venue, attaches them to that Venue object, then has Picasso
 * prefetch each type's category icon. The Call is built in the constructor from the venue id and
 * the session's API token. enhanceWithFoodTypes enqueues it with this object as the callback, and
 * success writes the result back. Venue and context are held weakly, so a result that arrives
 * after either is gone is dropped.
 */
package com.valtetro.android.rest.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.data.FoodType;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class FoodTypesLoadingHelper extends RestCallback<ArrayList<FoodType>> {
    private static final String TAG = "FoodTypesLoadingHelper";
    private final Call<ArrayList<FoodType>> call;
    private final WeakReference<Venue> venue;
    private final WeakReference<Context> context;

    public FoodTypesLoadingHelper(Context context, Venue enhancedVenue) {
        String venueId = enhancedVenue.getId() + "";
        this.call = RestClient.getVenueApi(context)
                .getAvailableFoodTypesForCampus(venueId, ObmevexSession.getInstance(context).getObmevexSettings().getAPIToken());
        this.venue = new WeakReference<>(enhancedVenue);
        this.context = new WeakReference<>(context);
    }

    @Override
    public void failure(String restErrors, boolean networkError) {

    }

    public void enhanceWithFoodTypes() {
        Log.d(TAG, "enhanceWithFoodTypes: loading data from " + this.call.request().url());
        // A Retrofit Call can be enqueued only once, so this works once per helper; a second call
        // throws IllegalStateException.
        this.call.enqueue(this);
    }

    @Override
    public void success(ArrayList<FoodType> result, Response<ArrayList<FoodType>> response) {
        Log.d(TAG, "success: " + result);
        Venue v = this.venue.get();
        // No update when the venue is no longer referenced elsewhere or the server answered with a
        // non-2xx status.
        if (v == null || !response.isSuccessful()) {
            return;
        }
        v.setAvailableFoodTypes(result);

        // Prefetch category icons so they are cached before being displayed
        Context c = this.context.get();
        if (result != null && c != null) {
            for(FoodType foodType : result) {
                // Entries without an image URL are skipped. fetch loads each image at the
                // food-type icon size into Picasso's cache without displaying it.
                if (!TextUtils.isEmpty(foodType.getCategoryImage())) {
                    Picasso.with(c)
                            .load(foodType.getCategoryImage())
                            .resizeDimen(R.dimen.food_type_option_icon_width, R.dimen.food_type_option_icon_height)
                            .fetch();
                }
            }
        }

    }
}
