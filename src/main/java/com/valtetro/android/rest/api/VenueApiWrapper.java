/*
 * Implements VenueApi by forwarding each request to a delegate VenueApi and returning the
 * delegate's Call as is, with one exception. For getVenues it wraps the delegate's Call. Once a
 * venue list arrives, the universities derived from those venues are built on a fresh background
 * thread and stored in VenueApiCache. Callers get the same response the delegate would give, and
 * the university cache is refreshed as a side effect of loading venues, with no separate request.
 */
package com.valtetro.android.rest.api;

import com.valtetro.android.data.CombineAuthStadium;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Dorm;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.EventDetail;
import com.valtetro.android.data.FoodType;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.Level;
import com.valtetro.android.data.LevelParent;
import com.valtetro.android.data.LevelParentCombined;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.SectionSeatRowParent;
import com.valtetro.android.data.University;
import com.valtetro.android.data.Venue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class VenueApiWrapper implements VenueApi {

    /**
     * All requests are made by this delegate; the wrapper keeps no other state.
     */
    private final VenueApi delegate;

    public VenueApiWrapper(VenueApi delegate) {
        this.delegate = delegate;
    }

    @GET("/venues/{venue_id}/vendors/{vendor_id}/all_items")
    @Override
    public Call<ArrayList<Item>> getAllItemsWithoutSeat(@retrofit2.http.Path("venue_id") String venue_id, @retrofit2.http.Path("vendor_id") String vendor_id, @Query("api_key") String api_key)
    {
        // Like every method except getVenues, this returns the delegate's Call unchanged, so the
        // URL, parameters and response handling are those the delegate builds.
        return this.delegate.getAllItemsWithoutSeat(venue_id, vendor_id, api_key);
    }

    @GET("/venues/{venue_id}/levels/{level_id}/sections/{section_id}/rows/{row_id}/vendors/{vendor_id}/all_items")
    @Override
    public Call<ArrayList<Item>> getAllItemsWithSeat(@retrofit2.http.Path("venue_id") String venue_id, @retrofit2.http.Path("level_id") String level_id, @retrofit2.http.Path("section_id") String section_id, @retrofit2.http.Path("row_id") String row_id, @retrofit2.http.Path("vendor_id") String vendor_id, @Query("api_key") String api_key)
    {
        return this.delegate.getAllItemsWithSeat(venue_id, level_id, section_id, row_id, vendor_id, api_key);
    }

    @GET("/venues/{venue_id}/dorms")
    @Override
    public Call<ArrayList<Dorm>> getDormitoriesForCampus(@Path("venue_id") String campusId, @Query("api_key") String api_key) {
        return this.delegate.getDormitoriesForCampus(campusId, api_key);
    }
    @Override
    public Call<ArrayList<FoodType>> getAvailableFoodTypesForCampus(@Path("venue_id") String campusId, @Query("api_key") String api_key) {
        return this.delegate.getAvailableFoodTypesForCampus(campusId, api_key);
    }

    @GET("/eventdetails/{event_id}")
    @Override
    public Call<EventDetail> getEventDetail(@retrofit2.http.Path("event_id") int event_id, @Query("api_key") String api_key)
    {
        return this.delegate.getEventDetail(event_id, api_key);
    }

    @GET("/eventwelcome")
    @Override
    public Call<ArrayList<Event>> getEvents(@Query("venue_id") String venue_id, @Query("api_key") String api_key, @Query("latitude") String latitude, @Query("longitude") String longitude)
    {
        return this.delegate.getEvents(venue_id, api_key, latitude, longitude);
    }

    @GET("/venues/{venue_id}/levels")
    @Override
    public Call<LevelParent> getLevels(@retrofit2.http.Path("venue_id") String venue_id, @Query("api_key") String api_key)
    {
        // getLevels and getLevelsV3 are separate delegate calls with different response types, so
        // callers choose the shape they expect.
        return this.delegate.getLevels(venue_id, api_key);
    }

    @GET("/venues/{venue_id}/vendors/{vendor_id}/seats")
    @Override
    public Call<LevelParentCombined> getLevelsForVendor(@retrofit2.http.Path("venue_id") String venue_id, @retrofit2.http.Path("vendor_id") String vendor_id, @retrofit2.http.Query("api_key") String api_key)
    {
        return this.delegate.getLevelsForVendor(venue_id, vendor_id, api_key);
    }

    @GET("/venues/{venue_id}/levels")
    @Override
    public Call<ArrayList<Level>> getLevelsV3(@retrofit2.http.Path("venue_id") String venue_id, @Query("api_key") String api_key)
    {
        return this.delegate.getLevelsV3(venue_id, api_key);
    }

    @GET("/venues/{venue_id}/seats")
    @Override
    public Call<SeatInfo> getSeatObjectFromSuggestedSeatText(@retrofit2.http.Path("venue_id") String venue_id, @Query("seat_text") String seat_text, @Query("api_key") String api_key)
    {
        return this.delegate.getSeatObjectFromSuggestedSeatText(venue_id, seat_text, api_key);
    }

    @GET("/venues/{venue_id}/levels/{level_id}/seats")
    @Override
    public Call<SectionSeatRowParent> getSectionSeatRow(@retrofit2.http.Path("venue_id") String venue_id, @retrofit2.http.Path("level_id") String level_id, @retrofit2.http.Query("api_key") String api_key)
    {
        return this.delegate.getSectionSeatRow(venue_id, level_id, api_key);
    }

    @GET("/venues/{venue_id}/vendors/{vendor_id}/seats")
    @Override
    public Call<ArrayList<Level>> getSectionSeatRowForVendor(@retrofit2.http.Path("venue_id") String venue_id, @retrofit2.http.Path("vendor_id") String vendor_id, @retrofit2.http.Query("api_key") String api_key)
    {
        return this.delegate.getSectionSeatRowForVendor(venue_id, vendor_id, api_key);
    }

    @GET("/venues/{path}/vendors")
    @Override
    public Call<ArrayList<Counter>> getVendorsWithoutSeat(@retrofit2.http.Path("path") String venueId, @Query("api_key") String api_key)
    {
        return this.delegate.getVendorsWithoutSeat(venueId, api_key);
    }

    @GET("/venues/{venue_id}/levels/{level_id}/sections/{section_id}/rows/{row_id}/vendors")
    @Override
    public Call<ArrayList<Counter>> getVendorsWithSeat(@retrofit2.http.Path("venue_id") String venue_id, @retrofit2.http.Path("level_id") String level_id, @retrofit2.http.Path("section_id") String section_id, @retrofit2.http.Path("row_id") String row_id, @Query("api_key") String api_key)
    {
        return this.delegate.getVendorsWithSeat(venue_id, level_id, section_id, row_id, api_key);
    }

    @GET("/venues/{venue_id}/vendors/{vendor_id}")
    @Override
    public Call<Counter> getVendorWithoutSeats(@Path("venue_id") String venue_id, @Path("vendor_id") String vendor_id, @Query("api_key") String api_key)
    {
        return this.delegate.getVendorWithoutSeats(venue_id, vendor_id, api_key);
    }

    @GET("/venues/{venue_id}")
    @Override
    public Call<Venue> getVenue(@Path("venue_id") String venue_id, @Query("api_key") String api_key)
    {
        return this.delegate.getVenue(venue_id, api_key);
    }

    @GET("/welcome")
    @Override
    public Call<CombineAuthStadium> getVenues(@Query("api_key") String api_key, @Query("latitude") String latitude, @Query("longitude") String longitude)
    {
        // The delegate's Call is created as soon as getVenues is invoked; the wrapper below only
        // decides what happens around its execution.
        final Call<CombineAuthStadium> origin = this.delegate.getVenues(api_key, latitude, longitude);
        // Wraps the call so that the university cache is refreshed whenever venues are loaded
        return new Call<CombineAuthStadium>() {
            @Override
            public Response<CombineAuthStadium> execute() throws IOException {
                // Blocks the calling thread until the response arrives. The cache update that
                // follows runs asynchronously, so execute returns without waiting for it.
                Response<CombineAuthStadium> response = origin.execute();
                // Unlike enqueue, this path does not check isSuccessful. An unsuccessful Retrofit
                // response has a null body, which parseUniversities ignores.
                parseUniversities(response.body());
                return response;
            }

            @Override
            public void enqueue(final Callback<CombineAuthStadium> callback) {
                origin.enqueue(new Callback<CombineAuthStadium>() {
                    @Override
                    public void onResponse(Call<CombineAuthStadium> call, Response<CombineAuthStadium> response) {
                        // The caller's callback runs first, so at that moment VenueApiCache may
                        // still hold the previous list, or null on the first load.
                        callback.onResponse(call, response);

                        // Only a 2xx response feeds the cache; an error response leaves the
                        // previous list in place.
                        if(response.isSuccessful()) {
                            parseUniversities(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<CombineAuthStadium> call, Throwable t) {
                        // Network failures are passed straight through and never touch the cache.
                        callback.onFailure(call, t);
                    }
                });
            }

            @Override
            public boolean isExecuted() {
                // Execution and cancellation state come from the delegate's Call, since that is
                // the one actually run.
                return origin.isExecuted();
            }

            @Override
            public void cancel() {
                origin.cancel();
            }

            @Override
            public boolean isCanceled() {
                return origin.isCanceled();
            }

            @Override
            public Call<CombineAuthStadium> clone() {
                // The clone is the delegate's own Call, not a wrapped one, so executing or
                // enqueuing it returns venues without refreshing the university cache.
                return origin.clone();
            }

            @Override
            public Request request() {
                return origin.request();
            }

            private void parseUniversities(final CombineAuthStadium data) {
                // There is nothing to cache when the body is missing, for example after an
                // unsuccessful execute.
                if (data == null) {
                    return;
                }
                // A new single-thread executor for each response keeps the conversion off the
                // thread that executed the call or delivered the callback.
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Builds the list from the venues in the response; the cache setter then
                        // sorts this same list in place.
                        final List<University> universities = University.universitiesFromVenuesList(data.getVenues());
                        // If two venue loads finish close together, whichever task reaches the
                        // synchronized setter last decides the stored list.
                        VenueApiCache.INSTANCE.setCachedUniversities(universities);
                    }
                });
                // shutdown still lets the one submitted task run to completion, then lets the
                // executor's thread end instead of staying idle.
                executor.shutdown();
            }
        };
    }
}
