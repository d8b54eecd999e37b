package com.valtetro.android;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestClient;

import kankan.wheel.widget.WheelView;

/** Steps shared by the seat, vendor and item tests: server look-ups, wheel turns and list taps. */
final class Seats {

    private Seats() {
    }

    static String token(Context context) {
        return ObmevexSession.getInstance(context).getObmevexSettings().getAPIToken();
    }

    static Venue venue(Context context, long id) throws Exception {
        return RestClient.getVenueApi(context).getVenue(String.valueOf(id), token(context)).execute().body();
    }

    /** The seat the server finds for a text such as "Field 114 A 10", as ObmevexSession's suggested seat. */
    static SeatInfo seat(Context context, long venueId, String text) throws Exception {
        return RestClient.getVenueApi(context).getSeatObjectFromSuggestedSeatText(String.valueOf(venueId), text, token(context))
                .execute().body();
    }

    /** Level section/row/seat names, then level/section/row/seat ids. */
    static String describe(SeatInfo s) {
        return s.getLevelName() + " " + s.getSectionName() + "/" + s.getRowName() + "/" + s.getSeatName() + " "
                + s.getLevel_id() + "/" + s.getSection_id() + "/" + s.getRow_id() + "/" + s.getSeatId();
    }

    /** Taps the wheel's item with this text (the wheel turns to it). */
    static void turn(WheelView wheel, String text) {
        for (int i = 0; i < wheel.getChildCount(); i++) {
            if (((TextView) wheel.getChildAt(i)).getText().toString().equals(text)) {
                wheel.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " on the wheel: " + TestApp.texts(wheel));
    }

    /** The text of the wheel's current (centre) item. */
    static String shown(WheelView wheel) {
        return ((TextView) wheel.getChildAt(wheel.getChildCount() / 2)).getText().toString();
    }

    /** The rows the list shows, one "name | subtitle | ..." text a row, joined by newlines. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            sb.append(TestApp.texts(adapter.getView(i, null, list))).append("\n");
        }
        return sb.toString();
    }

    /** Taps the vendor row with this name. */
    static void tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Counter) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + name + " in " + rows(list));
    }
}
