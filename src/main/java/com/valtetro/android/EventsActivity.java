/*
 * Hosts EventFragment in the simple_fragment container. The fragment gets the event list from the
 * launching intent's "event" extra and the BLOCK_USING_FIRST_VENUE_ON_THE_LIST flag. Afterwards
 * the fragment reports list changes through onEventList. Location permission results and activity
 * results are forwarded to it.
 */
package com.valtetro.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.valtetro.android.data.Event;
import com.valtetro.android.fragments.EventFragment;

import java.util.ArrayList;

/**
 * Shows the events list
 *
 */
public class EventsActivity extends HomeActivity implements EventFragment.UpdateEventListListener {
    /**
     * Created in showEventFragment during onCreate; the permission and activity-result callbacks
     * dereference it, so they rely on onCreate having run.
     */
    private EventFragment eventFragment;
    private ArrayList<Event> mEventList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!AppUtil.isClientApp(this) && mMenuProxy !=null) {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.activity_events);
        }else {
            setContentView(R.layout.activity_events);
        }
        initActionBar();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Stays null when the intent has no extras, and the fragment then receives a null
            // list.
            mEventList = bundle.getParcelableArrayList("event");
        }
        initActionBarTitle();

        showEventFragment();
    }

    @Override
    protected void onLocationPermissionResult(boolean permitted) {
        // With permission, getEvents() is called; without it, the two-argument overload is called
        // with two nulls.
        if(permitted){
            eventFragment.getEvents();
        }
        else{
            eventFragment.getEvents(null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded to the fragment before the base class handles it.
        eventFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initActionBarTitle(){
        // The menu proxy shows the app logo and the back proxy shows the events title; with
        // neither, the bar is left as initActionBar set it.
        if(mMenuProxy!=null)
        {
            actionBarSetupHelper.showAppLogo();
        }
        else if(mOnBackProxy!=null)
        {
            actionBarSetupHelper.setActionBarTitle(R.string.events);
        }
    }
    @Override
    public void onEventList(ArrayList<Event> eventList) {
        // Only stored; it is put into the arguments if showEventFragment runs again.
        mEventList = eventList;
    }

    /**
     * show the events fragment
     */
    protected void showEventFragment() {

        showActionBarLogo();
        // init the fragment
        eventFragment = new EventFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList("event", mEventList);
        // The flag is copied from the launching intent and defaults to false when absent.
        b.putBoolean(EventFragment.BLOCK_USING_FIRST_VENUE_ON_THE_LIST, getIntent().getBooleanExtra(EventFragment.BLOCK_USING_FIRST_VENUE_ON_THE_LIST, false));
        eventFragment.setArguments(b);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace swaps out any fragment already in the container, tagged with the fragment's
        // simple class name.
        ft.replace(R.id.simple_fragment, eventFragment, EventFragment.class.getSimpleName());
        ft.commit();
    }
}
