/*
 * Lets the user choose pickup or campus delivery for a cart and, for delivery, a dorm from a
 * server-loaded list plus a room number, then returns the choice to the caller as the activity
 * result. The radio group, dorm spinner and room field all route changes through validateData,
 * which enables or disables Save. Dorms are fetched in onStart while the list is empty; once they
 * arrive, updateDeliveryAddressFields preselects the cart's address or the last one saved here.
 * Separately, the user's location and a bound route travel time service are awaited, and whichever
 * arrives last triggers the travel time shown in the header.
 */
package com.valtetro.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valtetro.android.configuration.styles.GeneralStyle;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Dorm;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.util.RegexpPatternInputFilter;
import com.valtetro.android.util.RouteTravelTimeCalculator;
import com.valtetro.android.util.RouteTravelTimeService;
import com.valtetro.android.widget.MImageLoader;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CampusDeliveryOptionActivity extends BaseActivity implements ServiceConnection {

    /**
     * Result extra holding a Bundle with the dorm id, dorm name and room keys, or a null Bundle
     * when pickup was chosen.
     */
    public static final String EXTRA_DELIVERY_ADDRESS = "CampusDeliveryOptionActivity.EXTRA_DELIVERY_ADDRESS";
    /**
     * Result extra holding either "PICKUP" or "DELIVERY".
     */
    public static final String EXTRA_DELIVERY_TYPE = "CampusDeliveryOptionActivity.EXTRA_DELIVERY_TYPE";


    private RadioGroup mDeliveryOptionsGroup;
    private View mDeliveryAddressFrame;
    private Spinner mDormSpinner;
    private EditText mRoomEditText;
    private View mSaveButton;
    private ProgressBar mProgressBar;

    /**
     * Hides the address fields for pickup and re-validates, since pickup alone is enough to enable
     * Save.
     */
    private final RadioGroup.OnCheckedChangeListener mOnDeliveryOptionChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.order_option_delivery) {
                mDeliveryAddressFrame.setVisibility(View.VISIBLE);
            } else {
                mDeliveryAddressFrame.setVisibility(View.GONE);
            }
            validateData();
        }
    };

    private final TextWatcher mRoomEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Empty.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty.
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only this callback reacts, so Save is re-checked once per completed edit of the room
            // field.
            validateData();
        }
    };

    private final AdapterView.OnItemSelectedListener mDormSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Re-validates on selection changes; onNothingSelected also covers the dorm list
            // becoming empty.
            validateData();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            validateData();
        }
    };

    /**
     * Cart from the "cart_info" extra; it supplies the preselected order type and address and the
     * campus coordinates used for the travel time.
     */
    private CartInfo cartInfo;

    private final View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any checked button other than pickup counts as delivery. Save is only enabled by
            // validateData with a dorm selected, so the spinner item read below is expected to be
            // present.
            boolean pickup = mDeliveryOptionsGroup.getCheckedRadioButtonId() == R.id.order_option_pickup;
            Intent data = new Intent();
            data.putExtra(EXTRA_DELIVERY_TYPE, pickup ? "PICKUP" : "DELIVERY");
            if (pickup) {
                // The address extra is set explicitly to a null Bundle so the caller receives the
                // key even for pickup.
                data.putExtra(EXTRA_DELIVERY_ADDRESS, (Bundle) null);
            } else {
                Bundle dormInfoData = new Bundle();

                // Getting dorm and room info data.
                Dorm selectedDorm = (Dorm) mDormSpinner.getSelectedItem();
                String roomNumber = mRoomEditText.getText().toString();

                // Storing dorm and room info data in extra.
                dormInfoData.putLong("CartInfo.CampusDeliveryAddress.DORM_ID", selectedDorm.getId());
                dormInfoData.putString("CartInfo.CampusDeliveryAddress.DORM_NAME", selectedDorm.getName());
                dormInfoData.putString("CartInfo.CampusDeliveryAddress.DORM_ROOM",roomNumber);
                data.putExtra(EXTRA_DELIVERY_ADDRESS, dormInfoData);

                // Remember the latest saved dorm.
                getPreferences(MODE_PRIVATE).edit()
                        .putLong("CartInfo.CampusDeliveryAddress.DORM_ID", selectedDorm.getId())
                        .putString("CartInfo.CampusDeliveryAddress.DORM_ROOM", roomNumber)
                        .apply();
            }

            setResult(Activity.RESULT_OK, data);
            finish();
        }
    };
    private MyLocation myLocation;
    /**
     * Filled by the location callback; together with timeTravelCalculator it may arrive in either
     * order, and tryUpdateTimeTravelInfo needs both.
     */
    private Location userLocation;
    private RouteTravelTimeCalculator timeTravelCalculator;
    /**
     * Holds the result of bindService so onDestroy unbinds only after a successful bind request.
     */
    private boolean serviceBound;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_delivery_option);
        mDeliveryOptionsGroup = (RadioGroup) findViewById(R.id.order_option_choose);
        mDeliveryAddressFrame = findViewById(R.id.delivery_address_data_frame);
        mDormSpinner = (Spinner) findViewById(R.id.delivery_address_dorm);
        mRoomEditText = (EditText) findViewById(R.id.delivery_address_room_number);
        mSaveButton = findViewById(R.id.btn_save);

        mDeliveryOptionsGroup.setOnCheckedChangeListener(mOnDeliveryOptionChangeListener);
        mRoomEditText.setFilters(new InputFilter[]{new DigitsKeyListener()});
        mRoomEditText.addTextChangedListener(mRoomEditTextWatcher);
        // The room field accepts only text matching the regular expression from resources.
        mRoomEditText.setFilters(new InputFilter[]{new RegexpPatternInputFilter(getString(R.string.regular_expression_dorm_room_number))});
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The adapter starts empty and is filled by loadDorms.
        DormsAdapter dormsAdapter = new DormsAdapter(getResources().getColor(R.color.darker_gray));
        mDormSpinner.setAdapter(dormsAdapter);
        mDormSpinner.setOnItemSelectedListener(mDormSelectedListener);
        mSaveButton.setOnClickListener(mSaveListener);

        // Both extras must be present; their fields are read straight away for the header.
        Venue campus = getIntent().getParcelableExtra("stadium");
        Counter restaurant = getIntent().getParcelableExtra("counter");

        ((TextView) findViewById(R.id.restaurant_name)).setText(restaurant.getName());

        // If the restaurant's image is not specified -> use campus picture.
        String imageUrl;
        // A null or empty restaurant image URL falls back to the campus image, e.g. "" uses
        // campus.getImageUrl().
        if (TextUtils.isEmpty(restaurant.getImage_url())) {
            imageUrl = campus.getImageUrl();
        }else {
            imageUrl = restaurant.getImage_url();
        }
        // Setting image tint for header image.
        Transformation transformation = new MImageLoader.ColorTintTransformation(getResources().getColor(R.color.venue_bg));
        MImageLoader.displayImage(this, imageUrl, (ImageView) findViewById(R.id.restaurant_image), R.drawable.event_stub, null, transformation);

        cartInfo = getIntent().getParcelableExtra("cart_info");
        // Any order type other than "PICKUP", including null, preselects delivery. On first
        // creation the dorm list is still empty, so this preselection finds nothing; the effective
        // one runs after the dorms load.
        if (cartInfo.getCampusSelectedOrderType() == null || !"PICKUP".equals(cartInfo.getCampusSelectedOrderType())) {
            mDeliveryOptionsGroup.check(R.id.order_option_delivery);
            updateDeliveryAddressFields();
        } else {
            mDeliveryOptionsGroup.check(R.id.order_option_pickup);
        }
        validateData();

        GeneralStyle generalStyle = ObmevexSession.getInstance(this).getColorConfigurator().getGeneral();
        // The first matching state wins: selected or pressed use the enabled button color, and the
        // empty state set matches every other state, which gets the action bar color.
        ColorStateList buttonBackgroundTint = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, new int[]{}}
                ,new int[]{generalStyle.getDefaultButtonEnabledColor(), generalStyle.getDefaultButtonEnabledColor(), generalStyle.getActionBarColor()});
        ViewCompat.setBackgroundTintList(mDormSpinner, buttonBackgroundTint);
        ViewCompat.setBackgroundTintList(mRoomEditText, buttonBackgroundTint);


        initActionBar();


        // Only the location fix is used; the connection result is ignored.
        myLocation = new MyLocation(this, new MyLocation.LocationResult() {
            @Override
            public void onServiceConnectionFinished(boolean connectionSuccessful) {

            }

            @Override
            public void gotLocation(Location location) {
                userLocation = location;
                tryUpdateTimeTravelInfo();
            }
        });
        myLocation.initLocationServices();
        // BIND_AUTO_CREATE starts the service if needed; the calculator arrives later in
        // onServiceConnected.
        serviceBound = bindService(new Intent(this, RouteTravelTimeService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind whenever the bind request succeeded, even if the calculator has not arrived yet.
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
            // Dropping the reference stops tryUpdateTimeTravelInfo from using the calculator after
            // unbinding.
            timeTravelCalculator = null;
        }
    }

    /**
     * True before onStart and after onStop; the REST callbacks check it so the UI is not touched
     * while the screen is not started.
     */
    private boolean stopped = true;

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;

        // Loads only while the list is empty, so returning after a successful load does not
        // refetch, while an earlier failure is retried on the next start.
        if (mDormSpinner.getAdapter().getCount() == 0) {
            Venue campus = getIntent().getParcelableExtra("stadium");
            loadDorms(campus.getId());
        }
    }

    /**
     * Takes the address from the cart first, else from the preferences written by Save. It changes
     * the fields only when a dorm with the saved id is in the current list. Example: saved id 12
     * and room "304", with id 12 at position 2, selects position 2 and fills "304"; with an empty
     * list the loop does nothing.
     */
    private void updateDeliveryAddressFields() {
        Bundle deliveryAddressData = cartInfo.getCampusSelectedDeliveryAddressData();
        if (deliveryAddressData == null) {
            deliveryAddressData = new Bundle();
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs.contains("CartInfo.CampusDeliveryAddress.DORM_ID")) {
                deliveryAddressData.putLong("CartInfo.CampusDeliveryAddress.DORM_ID", prefs.getLong("CartInfo.CampusDeliveryAddress.DORM_ID", -1));
                deliveryAddressData.putString("CartInfo.CampusDeliveryAddress.DORM_ROOM", prefs.getString("CartInfo.CampusDeliveryAddress.DORM_ROOM", null));
            }
        }

        // An empty bundle means neither the cart nor the preferences held a dorm, so the fields
        // stay untouched.
        if (!deliveryAddressData.isEmpty()) {
            long dormId = deliveryAddressData.getLong("CartInfo.CampusDeliveryAddress.DORM_ID");
            SpinnerAdapter dormAdapter = mDormSpinner.getAdapter();
            for (int i = 0; i < dormAdapter.getCount(); ++i) {
                Dorm dorm = (Dorm) dormAdapter.getItem(i);
                if (dorm.getId() == dormId) {
                    mDormSpinner.setSelection(i);
                    mRoomEditText.setText(deliveryAddressData.getString("CartInfo.CampusDeliveryAddress.DORM_ROOM"));
                    break;
                }
            }
        }
    }

    private void loadDorms(long campusId) {
        // Inputs stay disabled until a load succeeds; the failure path hides the progress bar
        // without enabling them.
        mProgressBar.setVisibility(View.VISIBLE);
        mRoomEditText.setEnabled(false);
        mDormSpinner.setEnabled(false);
        // The campus id is sent as a string together with the API token from the SDK settings.
        Call<ArrayList<Dorm>> call = RestClient.getVenueApi(this).getDormitoriesForCampus(String.valueOf(campusId) , com.valtetro.android.ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken());
        call.enqueue(new RestCallback<ArrayList<Dorm>>() {
            @Override
            public void failure(String restErrors, boolean networkError) {
                if (!stopped) {
                    mProgressBar.setVisibility(View.GONE);
                    AppUtil.showErrorDialog(restErrors,CampusDeliveryOptionActivity.this);
                }
            }

            @Override
            public void success(ArrayList<Dorm> dorms, Response<ArrayList<Dorm>> response) {
                if (!stopped) {
                    mProgressBar.setVisibility(View.GONE);

                    DormsAdapter adapter = (DormsAdapter) mDormSpinner.getAdapter();
                    // Replaces the whole list with only the dorms whose active flag is non-zero;
                    // flags 1, 0 and 2 give two entries.
                    adapter.dorms = new ArrayList<>(dorms.size());
                    for (Dorm dorm : dorms) {
                        if(dorm.getIsActive() !=0){
                            adapter.dorms.add(dorm);
                        }
                    }
                    adapter.notifyDataSetChanged();

                    // Runs after the list is filled so the saved dorm can be found, and only then
                    // are the inputs re-enabled.
                    updateDeliveryAddressFields();
                    mRoomEditText.setEnabled(true);
                    mDormSpinner.setEnabled(true);
                }
            }
        });
    }

    private void validateData() {
        // && binds tighter than ||: valid for pickup, or for delivery with a real spinner position
        // (INVALID_POSITION is -1) and a non-empty room. Example: delivery, position 0 and room ""
        // stays disabled.
        boolean valid = mDeliveryOptionsGroup.getCheckedRadioButtonId() == R.id.order_option_pickup ||
                mDormSpinner.getSelectedItemPosition() > AdapterView.INVALID_POSITION &&
                        !TextUtils.isEmpty(mRoomEditText.getText());
        mSaveButton.setEnabled(valid);
    }

    /**
     * Spinner adapter over the list that loadDorms replaces; item ids are positions, not dorm ids.
     */
    private class DormsAdapter extends BaseAdapter {

        private final LayoutInflater inflater = getLayoutInflater();
        private List<Dorm> dorms = new ArrayList<>();
        private final int textColor;

        private DormsAdapter(int textColor) {
            this.textColor = textColor;
        }

        @Override
        public int getCount() {
            return dorms.size();
        }

        @Override
        public Object getItem(int position) {
            return dorms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                // The text color is applied only when inflating; recycled views already carry it.
                view.setTextColor(textColor);
            }
            view.setText(dorms.get(position).getName());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            view.setText(dorms.get(position).getName());
            return view;
        }
    }

    private void initActionBar() {
        // Shows the back button and this screen's title, then applies configured button colors
        // where present.
        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTitle(R.string.title_checkout_select_delivery_option);
        setupActionBarButtonColorsIfTheyExist();
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Expects the service's binder to implement RouteTravelTimeCalculator, then tries the
        // update in case the location is already known.
        this.timeTravelCalculator = (RouteTravelTimeCalculator) service;
        tryUpdateTimeTravelInfo();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private void tryUpdateTimeTravelInfo() {
        // Runs only once location, calculator and campus info are all present, and again for each
        // new location. The copy keeps the user location's other fields while latitude and
        // longitude are replaced by the campus coordinates from the cart, not the "stadium" extra.
        if(userLocation != null && timeTravelCalculator != null && cartInfo.getCounter().getCampus_info() != null) {
            Location restaurantLocation = new Location(userLocation);
            restaurantLocation.setLatitude(cartInfo.getCounter().getCampus_info().getLatitude());
            restaurantLocation.setLongitude(cartInfo.getCounter().getCampus_info().getLongitude());
            timeTravelCalculator.requestTimeTravel(userLocation, restaurantLocation, new RouteTravelTimeCalculator.Callback() {
                @Override
                public void onTimeTravelObtained(CharSequence formattedTimeTravel) {
                    ((TextView) findViewById(R.id.restaurant_distance)).setText(formattedTimeTravel);
                }
            });
        }
    }
}
