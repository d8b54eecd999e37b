/*
 * Shows one counter's detail screen: a map marker at its campus coordinates, the address, and
 * opening hours for each weekday. The counter comes from the fragment arguments under "counter",
 * which createInstance writes and both onViewCreated and onMapReady read back. OpenHoursParser
 * turns the server's weekly open ranges, set in the Los Angeles zone, into one text per Calendar
 * weekday and fills the "open now" view while parsing. parseOpenHours must run before
 * updateOpenText, because the weekday map is only assigned at the end of a parse. The marker image
 * loader is created in onViewCreated, used in onMapReady and released in onDestroyView.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtetro.android.R;
import com.valtetro.android.data.CampusInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.MapMarkerImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Transformation;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class RestaurantInfoFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
    /**
     * All open-hour weekday and hour fields are set in calendars of this zone, so the server's
     * hours mean wall-clock times there.
     */
    private static final String SERVER_TIME_ZONE = "America/Los_Angeles";

    /**
     * Created in onViewCreated, used by onMapReady to replace the pin icon, and released in
     * onDestroyView.
     */
    private MapMarkerImageLoader mMarkerImageLoader;


    /**
     * The counter is stored under "counter"; both onViewCreated and onMapReady read it back from
     * this key and call methods on it directly.
     */
    public static RestaurantInfoFragment createInstance(Counter counter) {
        RestaurantInfoFragment fragment = new RestaurantInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("counter", counter);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurant_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map view receives the saved state, then getMapAsync registers this fragment so that
        // onMapReady is invoked once the map is available.
        MapView mGoogleMapView =
                (MapView) view.findViewById(R.id.restaurant_info_map);
        mGoogleMapView.onCreate(savedInstanceState);
        mGoogleMapView.getMapAsync(this);

        // We setup image loader for the marker
        MImageLoader.CircleTransformation transformation = new MImageLoader.CircleTransformation();
        // The circle transformation crops the counter image to a circle before it becomes the
        // marker icon.
        mMarkerImageLoader = new MapMarkerImageLoader(getActivity(), Arrays.<Transformation>asList(transformation));

        // Assumes the fragment was built with createInstance; a missing argument fails at
        // getCampus_info.
        Counter counter = getArguments().getParcelable("counter");

        CampusInfo campusInfo = counter.getCampus_info();
        // Without campus info, the weekday, open-now and address views keep their layout defaults.
        if (campusInfo != null) {
            // The parser is given the open-now view so it can set that text during parseOpenHours;
            // the updateOpenText calls below rely on that parse having run.
            OpenHoursParser openHoursParser = new OpenHoursParser(getActivity(), (TextView) view.findViewById(R.id.restaurant_info_open_now));
            openHoursParser.parseOpenHours(campusInfo.getOpenHours());
            // Each view is filled from the parsed map by its Calendar weekday constant; a weekday
            // with no range gets the "closed" template.
            openHoursParser.updateOpenText((TextView) view.findViewById(R.id.restaurant_info_monday), Calendar.MONDAY);
            openHoursParser.updateOpenText((TextView) view.findViewById(R.id.restaurant_info_tuesday), Calendar.TUESDAY);
            openHoursParser.updateOpenText((TextView) view.findViewById(R.id.restaurant_info_wednesday), Calendar.WEDNESDAY);
            openHoursParser.updateOpenText((TextView) view.findViewById(R.id.restaurant_info_thursday), Calendar.THURSDAY);
            openHoursParser.updateOpenText((TextView) view.findViewById(R.id.restaurant_info_friday), Calendar.FRIDAY);
            openHoursParser.updateOpenText((TextView) view.findViewById(R.id.restaurant_info_saturday), Calendar.SATURDAY);
            openHoursParser.updateOpenText((TextView) view.findViewById(R.id.restaurant_info_sunday), Calendar.SUNDAY);

            ((TextView) view.findViewById(R.id.restaurant_info_place)).setText(campusInfo.getAddress());
        }
    }

    @Override
    public void onDestroyView() {
        // The loader is released before the view hierarchy goes away.
        mMarkerImageLoader.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The toolbar is hidden, and map clicks are routed to onMapClick, which does nothing.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnMapClickListener(this);

        Counter counter = getArguments().getParcelable("counter");
        CampusInfo campusInfo = counter.getCampus_info();
        // A (0, 0) coordinate counts as no location, so no marker is added and the camera is not
        // moved.
        if (campusInfo != null && !(campusInfo.getLatitude() == 0 && campusInfo.getLongitude() == 0)) {
            LatLng counterLocation = new LatLng(campusInfo.getLatitude(), campusInfo.getLongitude());

            // The white pin is shown at once; if the counter has an image URL, the loader replaces
            // the icon and is given the same pin resource.
            Marker m = googleMap.addMarker(new MarkerOptions().position(counterLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_white)));
            if (! TextUtils.isEmpty(counter.getImage_url())) {
                mMarkerImageLoader.setupMarkerIcon(m, counter.getImage_url(), R.drawable.ic_pin_white);
            }

            // newLatLng centres the camera on the counter without changing the zoom.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(counterLocation));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // nothing to do
    }

    /**
     * Parses weekly open ranges into per-weekday display strings and tracks whether one of the
     * ranges contains the moment the parser was built.
     */
    public static class OpenHoursParser {
        /**
         * A day is counted as a fixed 24 hours; the day-walking loop in parseOpenHours adds a
         * one-hour correction when a daylight-saving change lies between two instants.
         */
        private static final long HOUR_IN_MS = 60 * 60 * 1000;
        private static final long DAY_IN_MS = 24 * HOUR_IN_MS;

        /**
         * Keyed by Calendar.DAY_OF_WEEK (SUNDAY = 1 to SATURDAY = 7). It stays null until
         * parseOpenHours runs, and a later put for the same weekday replaces the earlier text.
         */
        private SortedMap<Integer, CharSequence> parsedData;
        /**
         * Taken once in the constructor, so every open-now check uses that moment, including
         * checks made by later parses with the same parser.
         */
        private final Calendar today;
        private final Locale locale;
        private final Context context;
        private final DateFormat timeFormat;
        private final TimeZone userTimeZone;
        private final TimeZone serverTimeZone;
        private final TextView nowOpenTextView;
        private boolean nowOpen;
        /**
         * Added to instants before they are formatted in the device zone, so the text shows the
         * server's wall-clock time. Example: 09:00 in LA (17:00 UTC) formats as 18:00 on a UTC+1
         * device; adding -9h gives 09:00.
         */
        private final int timezoneOffset;

        /**
         * With no view, showOpenNow skips the text, but isNowOpen still reports the result.
         */
        public OpenHoursParser(Context context) {
            this(context, null);
        }

        public OpenHoursParser(Context context, TextView nowOpenTextView) {
            this.context = context;
            this.nowOpenTextView = nowOpenTextView;
            this.serverTimeZone = TimeZone.getTimeZone(SERVER_TIME_ZONE);
            this.userTimeZone = TimeZone.getDefault();
            // Offsets are taken at the current moment, so daylight saving is included. Example:
            // server -8h, device at UTC+1 gives -8 - 1 = -9h.
            this.timezoneOffset = serverTimeZone.getOffset(System.currentTimeMillis()) - userTimeZone.getOffset(System.currentTimeMillis()); // this value is used to transform value of server time to device time zone
            // Calendar before and after compare instants, so the zone of today does not affect the
            // open-now checks.
            this.today = Calendar.getInstance(userTimeZone);
            locale = Locale.getDefault();
            // A short, locale-dependent time format that formats in the device's default zone.
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        }

        /**
         * Fills the open-hours template with the day name and both formatted times.
         */
        private CharSequence createOpenText(String dayName, Calendar start, Calendar end, DateFormat dateFormat) {
            return context.getString(R.string.info_open_hours_template, dayName, dateFormat.format(start.getTime()), dateFormat.format(end.getTime()));
        }

        private void showOpenNow(TextView tv, Calendar start, Calendar end, DateFormat dateFormat) {
            if (tv != null) {
                tv.setText(createOpenText(context.getString(R.string.info_open_hours_open_now), start, end, dateFormat));
            }
        }

        /**
         * For each range, builds start and end calendars in the server zone within the current
         * week. It pushes the end one week later when the end falls before the start, and tests
         * whether now lies inside the range. Ranges of 24 hours or more are split into a first day
         * (start to midnight), whole middle days, and a last day (midnight to end). Shorter ranges
         * produce one entry under the start weekday. A null list leaves an empty map and nowOpen
         * false.
         */
        public void parseOpenHours(CampusInfo.OpenHours[] openHoursList) {
            SortedMap<Integer, CharSequence> parsedData = new TreeMap<>();
            nowOpen = false;

            if (openHoursList != null) {
                // these instances are used for display
                Calendar startTimeDisplay = Calendar.getInstance(serverTimeZone, Locale.US); // so we use locale to avoid weird date formats
                Calendar endTimeDisplay = Calendar.getInstance(serverTimeZone, Locale.US);
                Calendar nexTimeDisplay = Calendar.getInstance(serverTimeZone, Locale.US);
                Calendar prevTimeDisplay = Calendar.getInstance(serverTimeZone, Locale.US);
                Calendar serverToday = Calendar.getInstance(serverTimeZone, Locale.US);
                // The current moment seen in the server zone, used to pick which day's segment
                // becomes the "open now" text.
                serverToday.setTimeInMillis(today.getTimeInMillis());
                int todayWeekday = serverToday.get(Calendar.DAY_OF_WEEK);
                // Catches ranges whose end was pushed into next week. Example: Saturday 20:00 to
                // Sunday 02:00 ends the following Sunday; at Sunday 01:00 of the current week,
                // today is before the start, but today plus 7 days lies inside the range.
                Calendar todayNextWeek = (Calendar) today.clone();
                todayNextWeek.add(Calendar.DATE, 7);

                for (int i = 0; i < openHoursList.length; i++) {
                    CampusInfo.OpenHours openHour = openHoursList[i];

                    // The calendar starts at the current moment, so setting DAY_OF_WEEK moves it
                    // within the current Locale.US week, which starts on Sunday; milliseconds keep
                    // the current value until they are cleared below.
                    Calendar startTimeCalendar = Calendar.getInstance(serverTimeZone, Locale.US); // so we use locale to avoid weird date formats
                    startTimeCalendar.set(Calendar.DAY_OF_WEEK, openHour.getOpenWeekday() + 1); // we must plus 1 because server api counts from 0
                    startTimeCalendar.set(Calendar.HOUR_OF_DAY, openHour.getOpenHour());
                    startTimeCalendar.set(Calendar.MINUTE, openHour.getOpenMinute());
                    startTimeCalendar.set(Calendar.SECOND, 0);


                    Calendar endTimeCalendar = Calendar.getInstance(serverTimeZone, Locale.US); // so we use locale to avoid weird date formats
                    endTimeCalendar.set(Calendar.DAY_OF_WEEK, openHour.getCloseWeekday() + 1); // we must plus 1 because server api counts from 0
                    endTimeCalendar.set(Calendar.HOUR_OF_DAY, openHour.getCloseHour());
                    endTimeCalendar.set(Calendar.MINUTE, openHour.getCloseMinute());
                    endTimeCalendar.set(Calendar.SECOND, 0);

                    // we check if end time is before the start time,
                    // this means that next open range will be on next week
                    if (endTimeCalendar.before(startTimeCalendar)) {
                        endTimeCalendar.add(Calendar.DATE, 7);
                    }

                    // The comparisons are strict, so the exact start or end instant does not count
                    // as open.
                    boolean isNowOpen = (today.after(startTimeCalendar) && today.before(endTimeCalendar))
                            || (todayNextWeek.after(startTimeCalendar) && todayNextWeek.before(endTimeCalendar));

                    // With milliseconds zeroed, the range length is whole minutes, and the later
                    // compareTo against the midnight calendar nextDay can be exactly equal.
                    startTimeCalendar.set(Calendar.MILLISECOND, 0);
                    endTimeCalendar.set(Calendar.MILLISECOND, 0);

                    // the following code will be used to show text with same timezone date representation as setup by owner
                    startTimeDisplay.setTimeInMillis(startTimeCalendar.getTimeInMillis());
                    endTimeDisplay.setTimeInMillis(endTimeCalendar.getTimeInMillis());
                    startTimeDisplay.add(Calendar.MILLISECOND, timezoneOffset);
                    endTimeDisplay.add(Calendar.MILLISECOND, timezoneOffset);

                    // check if the range spans one or more days
                    long endDateStartDateDifference = endTimeCalendar.getTimeInMillis() - startTimeCalendar.getTimeInMillis();
                    // Example: Friday 22:00 to Saturday 02:00 is 4h, giving 0 and a single Friday
                    // entry "22:00–02:00"; Monday 08:00 to Wednesday 12:00 is 52h, giving 2.
                    int dayDifference = (int) (endDateStartDateDifference / DAY_IN_MS);

                    if (dayDifference > 0) {
                        // nextDay becomes the midnight after the start day, in the server zone.
                        Calendar nextDay = Calendar.getInstance(serverTimeZone, Locale.US);
                        nextDay.setTimeInMillis(startTimeCalendar.getTimeInMillis()); // we use the service time zone calendar
                        nextDay.add(Calendar.DATE, 1); // add one day to start already known
                        nextDay.set(Calendar.HOUR_OF_DAY, 0); // we set H:M:S:MS to 0
                        nextDay.set(Calendar.MINUTE, 0);
                        nextDay.set(Calendar.SECOND, 0);
                        nextDay.set(Calendar.MILLISECOND, 0);

                        nexTimeDisplay.setTimeInMillis(nextDay.getTimeInMillis());
                        nexTimeDisplay.add(Calendar.MILLISECOND, timezoneOffset);

                        // The first segment (start to midnight) becomes the open-now text only
                        // when today's server weekday is the start weekday.
                        if (isNowOpen && todayWeekday == startTimeCalendar.get(Calendar.DAY_OF_WEEK)) {
                            nowOpen = true;
                            showOpenNow(nowOpenTextView, startTimeDisplay, nexTimeDisplay, timeFormat);
                        }
                        // we add entry for the same day
                        CharSequence text = createOpenText(startTimeCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale),
                                startTimeDisplay,
                                nexTimeDisplay,
                                timeFormat);

                        parsedData.put(startTimeCalendar.get(Calendar.DAY_OF_WEEK), text);


                        // now we check for days between start and end with an
                        // assertion that start always has earlier time than end
                        long millisUntilEnd;
                        // Walks midnight by midnight and emits a full-day entry while at least 24
                        // hours remain before the end. Example: for Monday 08:00 to Wednesday
                        // 12:00, Tuesday 00:00 leaves 36h and gets a Tuesday entry; Wednesday
                        // 00:00 leaves 12h and ends the loop.
                        do {
                            // we check if end date is daylight active and start date is not and reverse of this equation
                            Date time1 = nextDay.getTime();
                            Date time2 = endTimeCalendar.getTime();
                            // Across a daylight-saving change, the time between two midnights is
                            // 23 or 25 hours; adding or subtracting an hour keeps the division by
                            // DAY_IN_MS counting calendar days.
                            long dstCorrection = (serverTimeZone.inDaylightTime(time1) && !serverTimeZone.inDaylightTime(time2)) ? -HOUR_IN_MS : ((!serverTimeZone.inDaylightTime(time1) && serverTimeZone.inDaylightTime(time2)) ? HOUR_IN_MS : 0);
                            millisUntilEnd = endTimeCalendar.getTimeInMillis() - nextDay.getTimeInMillis() + dstCorrection;

                            int nextDayDifference = (int) (millisUntilEnd / DAY_IN_MS);

                            // stop once no full day remains before the end
                            if (nextDayDifference <= 0) {
                                break;
                            }



                            // start to next day start entry
                            Calendar afterNextDay = Calendar.getInstance(serverTimeZone, Locale.US);
                            afterNextDay.setTimeInMillis(nextDay.getTimeInMillis()); // we use the service time zone calendar
                            afterNextDay.add(Calendar.DATE, 1); // add one day to start already known


                            // In this loop, nexTimeDisplay holds the day's midnight start and
                            // prevTimeDisplay the following midnight as its end.
                            nexTimeDisplay.setTimeInMillis(nextDay.getTimeInMillis());
                            nexTimeDisplay.add(Calendar.MILLISECOND, timezoneOffset);

                            prevTimeDisplay.setTimeInMillis(afterNextDay.getTimeInMillis());
                            prevTimeDisplay.add(Calendar.MILLISECOND, timezoneOffset);



                            if (isNowOpen && todayWeekday == nextDay.get(Calendar.DAY_OF_WEEK)) {
                                nowOpen = true;
                                showOpenNow(nowOpenTextView, nexTimeDisplay, prevTimeDisplay, timeFormat);
                            }

                            // we add entry for the days between two dates
                            text = createOpenText(nextDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale),
                                    nexTimeDisplay,
                                    prevTimeDisplay,
                                    timeFormat);

                            parsedData.put(nextDay.get(Calendar.DAY_OF_WEEK), text);

                            // The following midnight becomes the day to test on the next pass.
                            nextDay = afterNextDay;

                        } while (true);

                        // we check if we have end entry
                        if (nextDay.compareTo(endTimeCalendar) != 0) {
                            prevTimeDisplay.setTimeInMillis(nextDay.getTimeInMillis());
                            prevTimeDisplay.add(Calendar.MILLISECOND, timezoneOffset);

                            if (isNowOpen && todayWeekday == endTimeCalendar.get(Calendar.DAY_OF_WEEK)) {
                                nowOpen = true;
                                // endTimeDisplay already holds the offset end time set before the
                                // split.
                                showOpenNow(nowOpenTextView, prevTimeDisplay, endTimeDisplay, timeFormat);
                            }

                            CharSequence nextDayHours = createOpenText(nextDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale),
                                    prevTimeDisplay,
                                    endTimeDisplay,
                                    timeFormat);
                            parsedData.put(nextDay.get(Calendar.DAY_OF_WEEK), nextDayHours);
                        }
                    } else {
                        // Ranges shorter than 24 hours set the open-now text without a weekday
                        // check, showing the whole range even when it crosses midnight.
                        if (isNowOpen){
                            nowOpen = true;
                            showOpenNow(nowOpenTextView, startTimeDisplay ,endTimeDisplay, timeFormat);
                        }
                        // we just add the start hour of this day and continue to next pair
                        CharSequence newOpenHoursText = createOpenText(startTimeCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale),
                                startTimeDisplay,
                                endTimeDisplay,
                                timeFormat);

                        // Stored under the start weekday only, so a range such as Friday 22:00 to
                        // 02:00 appears only on Friday.
                        parsedData.put(startTimeCalendar.get(Calendar.DAY_OF_WEEK), newOpenHoursText);
                    }
                }


            }

            this.parsedData = parsedData;
        }

        /**
         * day is a Calendar weekday constant; the parser needs a prior parseOpenHours call,
         * because parsedData is read directly.
         */
        public void updateOpenText(TextView textView, int day) {
            CharSequence openHoursText = parsedData.get(day);

            if (openHoursText == null) {
                // This calendar only supplies the localized weekday name for the "closed" text.
                Calendar c = Calendar.getInstance(serverTimeZone, Locale.US);
                c.set(Calendar.DAY_OF_WEEK, day);
                textView.setText(context.getString(R.string.info_open_hours_closed, c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));
            } else {
                textView.setText(openHoursText);
            }
        }

        /**
         * Reflects the most recent parseOpenHours call, and false before any parse.
         */
        public boolean isNowOpen() {
            return nowOpen;
        }

    }
}
