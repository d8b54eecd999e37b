/*
 * Retrofit declarations of the GET calls for venues, events, levels, seats, vendors and their
 * items. Each method only describes a request: Retrofit fills every {name} segment from the
 * matching @Path argument and appends the @Query arguments, so nothing is sent until the returned
 * Call is executed or enqueued. Every call carries api_key as a query parameter. Some paths are
 * declared twice with different result types, so the type a caller picks decides how the same
 * response body is parsed.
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
import com.valtetro.android.data.Venue;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Venue, event, seat, vendor and item calls (paths as VenueApiWrapper repeats them).
 */
public interface VenueApi {

    /**
     * The leading slash makes Retrofit resolve the path from the host root, so any path segment in
     * the base URL is dropped.
     */
    @GET("/venues/{venue_id}/vendors/{vendor_id}/all_items")
    Call<ArrayList<Item>> getAllItemsWithoutSeat(@Path("venue_id") String venue_id, @Path("vendor_id") String vendor_id, @Query("api_key") String api_key);

    /**
     * The four seat identifiers go in the path from outermost to innermost (venue, level, section,
     * row), then the vendor.
     */
    @GET("/venues/{venue_id}/levels/{level_id}/sections/{section_id}/rows/{row_id}/vendors/{vendor_id}/all_items")
    Call<ArrayList<Item>> getAllItemsWithSeat(@Path("venue_id") String venue_id, @Path("level_id") String level_id, @Path("section_id") String section_id, @Path("row_id") String row_id, @Path("vendor_id") String vendor_id, @Query("api_key") String api_key);

    /**
     * The Java parameter is named campusId, but it fills the venue_id segment, so a campus is
     * addressed as a venue.
     */
    @GET("/venues/{venue_id}/dorms")
    Call<ArrayList<Dorm>> getDormitoriesForCampus(@Path("venue_id") String campusId, @Query("api_key") String api_key);

    @GET("/venues/{venue_id}/food_types")
    Call<ArrayList<FoodType>> getAvailableFoodTypesForCampus(@Path("venue_id") String campusId, @Query("api_key") String api_key);

    /**
     * Retrofit turns the int id into its decimal text for the path, for example 42 becomes
     * /eventdetails/42.
     */
    @GET("/eventdetails/{event_id}")
    Call<EventDetail> getEventDetail(@Path("event_id") int event_id, @Query("api_key") String api_key);

    @GET("/eventwelcome")
    Call<ArrayList<Event>> getEvents(@Query("venue_id") String venue_id, @Query("api_key") String api_key, @Query("latitude") String latitude, @Query("longitude") String longitude);

    /**
     * Same path as getLevelsV3; this one parses the body as a single LevelParent object, not a
     * list.
     */
    @GET("/venues/{venue_id}/levels")
    Call<LevelParent> getLevels(@Path("venue_id") String venue_id, @Query("api_key") String api_key);

    /**
     * Same path as getSectionSeatRowForVendor, but parsed as a LevelParentCombined instead of a
     * list of Level.
     */
    @GET("/venues/{venue_id}/vendors/{vendor_id}/seats")
    Call<LevelParentCombined> getLevelsForVendor(@Path("venue_id") String venue_id, @Path("vendor_id") String vendor_id, @Query("api_key") String api_key);

    @GET("/venues/{venue_id}/levels")
    Call<ArrayList<Level>> getLevelsV3(@Path("venue_id") String venue_id, @Query("api_key") String api_key);

    /**
     * The free seat text goes in the query string and is URL-encoded, and the answer is read as
     * one SeatInfo.
     */
    @GET("/venues/{venue_id}/seats")
    Call<SeatInfo> getSeatObjectFromSuggestedSeatText(@Path("venue_id") String venue_id, @Query("seat_text") String seat_text, @Query("api_key") String api_key);

    @GET("/venues/{venue_id}/levels/{level_id}/seats")
    Call<SectionSeatRowParent> getSectionSeatRow(@Path("venue_id") String venue_id, @Path("level_id") String level_id, @Query("api_key") String api_key);

    @GET("/venues/{venue_id}/vendors/{vendor_id}/seats")
    Call<ArrayList<Level>> getSectionSeatRowForVendor(@Path("venue_id") String venue_id, @Path("vendor_id") String vendor_id, @Query("api_key") String api_key);

    /**
     * The placeholder is named path, not venue_id, and it receives the venue id.
     */
    @GET("/venues/{path}/vendors")
    Call<ArrayList<Counter>> getVendorsWithoutSeat(@Path("path") String venueId, @Query("api_key") String api_key);

    @GET("/venues/{venue_id}/levels/{level_id}/sections/{section_id}/rows/{row_id}/vendors")
    Call<ArrayList<Counter>> getVendorsWithSeat(@Path("venue_id") String venue_id, @Path("level_id") String level_id, @Path("section_id") String section_id, @Path("row_id") String row_id, @Query("api_key") String api_key);

    @GET("/venues/{venue_id}/vendors/{vendor_id}")
    Call<Counter> getVendorWithoutSeats(@Path("venue_id") String venue_id, @Path("vendor_id") String vendor_id, @Query("api_key") String api_key);

    @GET("/venues/{venue_id}")
    Call<Venue> getVenue(@Path("venue_id") String venue_id, @Query("api_key") String api_key);

    /**
     * Unlike getEvents, this takes no venue id; the optional coordinates are the only context sent
     * with it.
     */
    @GET("/welcome")
    Call<CombineAuthStadium> getVenues(@Query("api_key") String api_key, @Query("latitude") String latitude, @Query("longitude") String longitude);
}
