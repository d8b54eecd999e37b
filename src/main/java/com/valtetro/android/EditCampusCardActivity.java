/*
 * Lets the user add a campus card or edit a saved one, by entering a school, ID number, email and
 * card number. To save, the four values are written as UTF strings, encrypted through
 * SecureStorageManager and stored by CampusCardsStorage on a background task. To edit, a stored
 * record is read, decrypted and split back into the fields in the same order. Both reading and
 * saving first call authenticateManager; when it returns true the work is deferred, and
 * onActivityResult reruns the load or the save once authentication succeeds. Schools come from
 * VenueApiCache or from the venue API, can be narrowed to one campus id, and feed
 * SchoolHintAdapter for case-insensitive suggestions.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.data.CampusCardsStorage;
import com.valtetro.android.data.CombineAuthStadium;
import com.valtetro.android.data.University;
import com.valtetro.android.data.User;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.rest.api.VenueApiCache;
import com.valtetro.android.security.SecureStorageManager;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import retrofit2.Response;

/** <p>Activity for adding/editing campus card.</p> */
public class EditCampusCardActivity extends BaseActivity {
    /** The card number is shown masked starting with those characters. */
    private static final String CAMPUS_CARD_NUMBER_MASK_PREFIX = "XXXX";

    /**
     * Extra holding the id of a stored card to edit; the same key carries the saved card's id back
     * in the RESULT_OK intent from SaveDataAsyncTask.
     */
    public static final String EXTRA_CAMPUS_CARD = "EditCampusCardActivity.EXTRA_CAMPUS_CARD";
    /**
     * Long extra naming the one university to offer; it is read only when no card id is passed, so
     * when editing the full list is shown.
     */
    public static final String EXTRA_CAMPUS_ID = "EditCampusCardActivity.EXTRA_CAMPUS_ID";

    /** If person starts to edit campus card then the data should be loaded again on
     *  decryption initialization.*/
    private boolean mRepeatLoadingCampusCardData = false;

    /**
     * Created in onCreate and shared with SaveDataAsyncTask, which generates the key and encrypts
     * with it.
     */
    private SecureStorageManager mSecurityManager;

    /**
     * Input fields; their order of serialization is fixed by storeCampusCardData and must match
     * loadCampusCardData.
     */
    private AutoCompleteTextView mSchool;
    private TextView mIDNumber;
    private TextView mEmail;
    private TextView mCardNumber;

    /**
     * Supplies school suggestions; its mUniversities list is also read directly by the validator
     * and by storeCampusCardData.
     */
    private SchoolHintAdapter adapter;

    /**
     * Progress dialog set by SaveDataAsyncTask.handleMessage and cancelled and cleared in
     * onPostExecute.
     */
    private Dialog dialog;

    /**
     * A value of -1 means every loaded university is offered; any other value keeps only the
     * university with that id.
     */
    private long campusId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mSecurityManager == null) {
            mSecurityManager = new SecureStorageManager(this);
        }

        setContentView(R.layout.activity_edit_campus_card);

        mSchool = (AutoCompleteTextView) findViewById(R.id.campus_card_school);
        adapter = new SchoolHintAdapter(this);
        mSchool.setAdapter(adapter);
        // isValid accepts only text equal, ignoring case, to a loaded name; fixText swaps invalid
        // text for the single substring match, or null when there are zero or several, so "tech"
        // with only "North Tech" loaded becomes "North Tech".
        mSchool.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                String name = text.toString();
                for (University university : adapter.mUniversities) {
                    if (university.getName().equalsIgnoreCase(name))
                        return true;
                }
                return false;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                List<University> filterResults = adapter.getFilteredResults(invalidText);
                return filterResults.size() == 1 ? filterResults.get(0).getName() : null;
            }
        });
        mIDNumber = (TextView) findViewById(R.id.campus_card_id_number);
        mEmail = (TextView) findViewById(R.id.campus_card_email);
        mCardNumber = (TextView) findViewById(R.id.campus_card_number);

        // allow only digits in ID number
        InputFilter[] digitsOnlyFilter = new InputFilter[] {new DigitsKeyListener()};
        // DigitsKeyListener used as a filter drops any non-digit character typed or pasted.
        mIDNumber.setFilters(digitsOnlyFilter);

        // limit campus card number characters to 16
        InputFilter[] cardNumberFilter = {new DigitsKeyListener(), new InputFilter.LengthFilter(16)};
        // Up to 16 digits; storeCampusCardData later requires at least 5.
        mCardNumber.setFilters(cardNumberFilter);

        findViewById(R.id.campus_card_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeCampusCardData();
            }
        });

        // A non-empty card id means edit mode; otherwise a new card is created, optionally limited
        // to one campus.
        String campusCardId = getIntent().getStringExtra(EXTRA_CAMPUS_CARD);
        // Cleared first because loadCampusCardData sets it to true when it has to wait for
        // authentication.
        mRepeatLoadingCampusCardData = false;
        if (!TextUtils.isEmpty(campusCardId)) {
            loadCampusCardData(campusCardId);
        } else {
            campusId = getIntent().getLongExtra(EXTRA_CAMPUS_ID, -1);
        }

        initActionBar();
        // The school list is loaded in both modes, since saving needs a loaded university whose
        // name matches the field.
        obtainUniversitiesData();
    }

    private void obtainUniversitiesData() {
        final View universitiesLoadingIndicator = findViewById(R.id.campus_card_school_loading);
        // Only for a new card: focuses the school field, shows the keyboard and opens the
        // suggestion drop-down.
        final Runnable focusRequestRunnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_CAMPUS_CARD))) {
                    mSchool.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(mSchool, InputMethodManager.SHOW_IMPLICIT);
                    mSchool.showDropDown();
                }
            }
        };
        // A null result means nothing is cached yet, so the list is fetched from the venue API.
        List<University> universities = VenueApiCache.INSTANCE.getUniversities();
        if (universities == null) {
            universitiesLoadingIndicator.setVisibility(View.VISIBLE);
            // Requests venues with the session's API token; the two null arguments are passed as
            // they stand.
            RestClient.getVenueApi(this).getVenues(ObmevexSession.getInstance(this)
                    .getObmevexSettings().getAPIToken(), null, null).enqueue(new RestCallback<CombineAuthStadium>() {

                @Override
                public void failure(String restErrors, boolean networkError) {
                    universitiesLoadingIndicator.setVisibility(View.GONE);
                }

                @Override
                public void success(CombineAuthStadium combineAuthStadium, Response response) {
                    universitiesLoadingIndicator.setVisibility(View.GONE);
                    // Turns venues into universities and applies the campus filter before handing
                    // them to the adapter.
                    List<University> universities = University.universitiesFromVenuesList(combineAuthStadium.getVenues());
                    universities = filterUniversitiesByCampus(universities);
                    adapter.setUniversities(universities);
                    // Posted so focus and the drop-down come after the adapter update; the cached
                    // path below waits 200 ms instead.
                    mSchool.post(focusRequestRunnable);
                }
            });
        } else {
            universitiesLoadingIndicator.setVisibility(View.GONE);
            universities = filterUniversitiesByCampus(universities);
            adapter.setUniversities(universities);
            mSchool.postDelayed(focusRequestRunnable, 200);
        }
    }

    /**
     * Returns the same list when campusId is -1; otherwise a new list holding only matching ids,
     * which may be empty.
     */
    private List<University> filterUniversitiesByCampus(List<University> universities) {
        if (campusId != -1) {
            List<University> temp = new ArrayList<>();
            for (University university : universities) {
                if (university.getId() == campusId) {
                    temp.add(university);
                }
            }
            universities = temp;
        }
        return universities;
    }

    /** Loads campus card data from storage and displays it on UI. */
    private void loadCampusCardData(String campusCardId) {
        // First, read encrypted data
        if (!mSecurityManager.authenticateManager(getString(R.string.title_authorization_request),
                getString(R.string.label_authorization_request_for_reading_reasoning))) {

            mRepeatLoadingCampusCardData = false;

            // Get the user from our system that would be used in scope of storing campus card data.
            User user = new User(this);

            // Records are looked up by user id plus card id.
            final CampusCardsStorage.CampusCardDataWrapper campusCardDataWrapper =
                    CampusCardsStorage.readCampusCardDataForId(this, user.getId(), campusCardId);
            // A null payload means no card with this id; a toast is shown and the form stays
            // empty.
            byte[] campusCardData = campusCardDataWrapper.getEncodedCardData();

            // Check if campus card with specified name is found
            if (campusCardData == null) {
                Toast.makeText(this, R.string.campus_card_not_found_message, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Decrypt read data
                campusCardData = mSecurityManager.decryptData(campusCardData);

                // parse campus card data
                DataInputStream campusCardDataInput = new DataInputStream(new ByteArrayInputStream(campusCardData));

                // Fields are read in the order written by storeCampusCardData: school, ID number,
                // email, card number.
                try {
                    mSchool.setText(campusCardDataInput.readUTF());
                    mIDNumber.setText(campusCardDataInput.readUTF());
                    mEmail.setText(campusCardDataInput.readUTF());
                    mCardNumber.setText(campusCardDataInput.readUTF());
                    // The card number is locked because the stored card id is built from its last
                    // four digits.
                    mCardNumber.setEnabled(false);
                    mCardNumber.setTextColor(getResources().getColor(R.color.gray_user_info));
                } catch (IOException e) {
                    // A parse error is only logged, and any fields read before it stay filled.
                    Log.e(TAG, "loadCampusCardData: ", e);
                } finally {
                    try {
                        campusCardDataInput.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (CertificateException | UnrecoverableEntryException | NoSuchAlgorithmException
                    | KeyStoreException | InvalidAlgorithmParameterException
                    | NoSuchPaddingException | IOException | RuntimeException
                    | IllegalBlockSizeException | InvalidKeyException | BadPaddingException e) {

                // Any key, cipher or parse failure in decryption is treated as corrupted data.
                Log.w(TAG, "loadCampusCardData: Error reading data", e);

                // Pressing OK or dismissing the dialog removes the stored record, reports
                // RESULT_FIRST_USER to the caller and closes the screen.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.dialog_corrupted_campus_card_data_message)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CampusCardsStorage.removeCampusCard(EditCampusCardActivity.this,
                                        campusCardDataWrapper);
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CampusCardsStorage.removeCampusCard(EditCampusCardActivity.this,
                                        campusCardDataWrapper);
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }
                        })
                        .show();
            }
        } else {
            // Remember that we need to load data again later.
            mRepeatLoadingCampusCardData = true;
        }
    }

    /**
     * Action bar shows the app logo and a back control.
     */
    private void initActionBar() {
        actionBarSetupHelper.showAppLogo();
        actionBarSetupHelper.showBack();
    }

    /**
     * Validates the card number and school, then serializes the four fields and hands them to
     * SaveDataAsyncTask.
     */
    private void storeCampusCardData() {
        String campusNumber = mCardNumber.getText().toString();

        // At least 5 digits are required, which also keeps the last-four substring below in range;
        // "1234567890123456" gives the id "XXXX3456".
        if (campusNumber.length() < 5) {
            Toast.makeText(this, R.string.campus_card_number_too_short_message,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Unlike the validator, this match is case-sensitive, so the field must equal a loaded
        // name exactly.
        University selectedUniversity = null;
        String universityName = mSchool.getText().toString();
        for (University university : adapter.mUniversities) {
            if (university.getName().equals(universityName)) {
                selectedUniversity = university;
                break;
            }
        }
        if (selectedUniversity == null) {
            Toast.makeText(this, R.string.campus_card_school_not_selected, Toast.LENGTH_LONG).show();
            return;
        }

        // When this returns true, mRepeatLoadingCampusCardData stays false, so onActivityResult
        // calls this method again after authentication.
        if (!mSecurityManager.authenticateManager(getString(R.string.title_authorization_request),
                getString(R.string.label_authorization_request_for_saving_reasoning))) {
            // The plaintext is built in memory: four writeUTF entries, each with a two-byte length
            // prefix.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream cardDataOutput = new DataOutputStream(byteArrayOutputStream);

            // campus card id to be associated with data
            String campusCardId = CAMPUS_CARD_NUMBER_MASK_PREFIX + campusNumber
                    .substring(campusNumber.length() - 4);

            try {
                // The school is written as typed text, which at this point exactly equals the
                // selected university's name.
                cardDataOutput.writeUTF(universityName);
                cardDataOutput.writeUTF(mIDNumber.getText().toString());
                cardDataOutput.writeUTF(mEmail.getText().toString());
                cardDataOutput.writeUTF(campusNumber);
                // Closing flushes the stream before toByteArray; the second close in finally has
                // no further effect.
                cardDataOutput.close();

                byte[] data = byteArrayOutputStream.toByteArray();

                // A null icon URL makes the task skip the icon download and store the card without
                // an image.
                String iconUrl = selectedUniversity.getIconUrl();

                // store campus card
                new SaveDataAsyncTask(this, mSecurityManager, campusCardId,
                        selectedUniversity.getId(), iconUrl).execute(data);
            } catch (IOException e) {
                // Serialization errors are only logged and no save task is started.
                Log.e(TAG, "storeCampusCardData: ", e);
            } finally {
                if (cardDataOutput != null) {
                    try {
                        cardDataOutput.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Completes a deferred load or save after the authentication screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If authentication was successfully done
        if (mSecurityManager.onActivityResult(requestCode, resultCode, data)) {
            // The flag set in loadCampusCardData tells an edit load apart from a save.
            if (mRepeatLoadingCampusCardData) {
                // start loading again...
                loadCampusCardData(getIntent().getStringExtra(EXTRA_CAMPUS_CARD));
            } else {
                // Save data
                storeCampusCardData();
            }
        } else {
            // On failed authentication the dialog closes the activity, whether it is confirmed or
            // dismissed.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_authorization_failed)
                    .setMessage(R.string.label_authorization_failed)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Encrypts and stores the card on a worker thread and returns null on success or the caught
     * exception. It holds the activity weakly, and as a Handler.Callback it shows a progress
     * dialog only when saving takes longer than 250 ms.
     */
    private static class SaveDataAsyncTask extends AsyncTask<byte[], Void, Exception>
            implements Handler.Callback {

        /**
         * The only message code sent to mHandler.
         */
        private static final int SHOW_PROGRESS = 0x01;

        /**
         * A weak reference lets the activity be released while the task runs; each use checks it
         * for null.
         */
        private final WeakReference<EditCampusCardActivity> mActivity;
        /**
         * Created in onPreExecute on the UI thread, so handleMessage runs there too.
         */
        private Handler mHandler;

        private final SecureStorageManager mSecurityManager;
        private final String mCampusCardId;
        private final String mUniversityIconUrl;
        private final long mUniversityId;

        SaveDataAsyncTask(@NonNull EditCampusCardActivity activity,
                          @NonNull SecureStorageManager manager,
                          @NonNull String campusCardId,
                          long universityId,
                          @NonNull String universityIconUrl) {
            mSecurityManager = manager;
            mActivity = new WeakReference<>(activity);
            mCampusCardId = campusCardId;
            mUniversityIconUrl = universityIconUrl;
            mUniversityId = universityId;
        }

        @Override
        protected Exception doInBackground(byte[]... params) {
            try {
                // A key is generated before each encryption; only params[0] is encrypted.
                mSecurityManager.generateKey();
                byte[] encrypted = mSecurityManager.encryptData(params[0]);

                // obtain university image
                EditCampusCardActivity activity = mActivity.get();
                // Stays null when the activity is gone or there is no icon URL, and is then stored
                // as null.
                byte[] campusCardIcon = null;
                if (activity != null && mUniversityIconUrl != null) {
                    // Picasso's get() blocks, which is allowed here because this runs off the UI
                    // thread; the image is center-cropped to a square of the card icon size.
                    Bitmap icon = Picasso.with(activity).load(mUniversityIconUrl)
                            .resizeDimen(R.dimen.account_info_btn_card_icon_size, R.dimen.account_info_btn_card_icon_size)
                            .centerCrop()
                            .get();
                    ByteArrayOutputStream iconOS = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 80 has no effect.
                    icon.compress(Bitmap.CompressFormat.PNG, 80, iconOS);
                    campusCardIcon = iconOS.toByteArray();
                    iconOS.close();
                }

                // Read again because the download can take time; if the activity is gone, nothing
                // is stored but null is still returned.
                EditCampusCardActivity currentActivity = mActivity.get();
                if (currentActivity != null) {
                    // Get the user from our system that would be used in scope of storing campus card data.
                    User user = new User(currentActivity);

                    // Store data in private storage
                    CampusCardsStorage.storeCampusCardData(currentActivity, user.getId(), mCampusCardId,
                            mUniversityId, encrypted, campusCardIcon);
                }
                return null;
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
                    | NoSuchProviderException | InvalidAlgorithmParameterException
                    | NoSuchPaddingException | UnrecoverableEntryException
                    | InvalidKeyException | BadPaddingException
                    | IllegalBlockSizeException | IOException e) {
                // Checked failures are returned instead of thrown so onPostExecute can report them
                // on the UI thread.
                return e;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog
            mHandler = new Handler(this);
            // The 250 ms delay keeps quick saves from flashing a dialog.
            mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 250);
        }

        @Override
        protected void onPostExecute(Exception e) {
            // Removing the pending message stops a late dialog; one already shown is cancelled
            // just below.
            mHandler.removeMessages(SHOW_PROGRESS);
            EditCampusCardActivity activity = mActivity.get();
            if (activity != null && activity.dialog != null) {
                activity.dialog.cancel();
                activity.dialog = null;
            }
            super.onPostExecute(e);

            // On success the caller receives RESULT_OK with the card id; on failure an alert is
            // shown and the form stays open.
            if (e == null) {
                if (activity != null) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_CAMPUS_CARD, mCampusCardId);
                    activity.setResult(RESULT_OK, data);
                    activity.finish();
                }
            } else {
                if (activity != null) {
                    // Inform user that saving failed
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.encryption_failure_message)
                            .setTitle(R.string.error)
                            .show();
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Puts the dialog in the activity's field so onPostExecute can cancel it; returning
            // true marks the message as handled.
            EditCampusCardActivity activity = mActivity.get();
            if (activity != null) {
                // Show progress dialog
                String message = activity.getString(R.string.dialog_saving_campus_card);
                activity.dialog = ProgressDialog.show(activity, message);
            }
            return true;
        }
    }

    /**
     * mUniversities holds every loaded university, and mShownUniversities holds the subset matching
     * the current text.
     */
    private static class SchoolHintAdapter extends BaseAdapter implements Filterable {
        /**
         * Holds every loaded university in mUniversities and shows the subset matching the typed
         * text.
         */
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;

        /**
         * Replaced as a whole by setUniversities; read by the activity for validation and
         * selection.
         */
        protected List<University> mUniversities = new ArrayList<>();
        /**
         * The visible rows; getCount, getItem and getView all index into this list.
         */
        private List<University> mShownUniversities = new ArrayList<>();

        /**
         * Built on first request and reused afterwards.
         */
        private Filter mInnerFilter;

        private SchoolHintAdapter(Context context) {
            super();
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mShownUniversities.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the name string, which the text view uses as the text of a chosen
            // suggestion.
            return mShownUniversities.get(position).getName();
        }

        @Override
        public long getItemId(int position) {
            // Position ids change whenever filtering changes the shown list, which is why
            // hasStableIds returns false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reused rows keep their ViewHolder in the tag, so the child lookups happen only once
            // per inflated row.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.simple_text_with_image_dropdown_item_1line, parent, false);
                holder.schoolName = (TextView) convertView.findViewById(android.R.id.text1);
                holder.schoolImage = (ImageView) convertView.findViewById(android.R.id.icon);
                convertView.setTag(holder);
            }
            University university = mShownUniversities.get(position);
            String name = university.getName();
            String iconUrl = university.getIconUrl();
            holder.schoolName.setText(name);
            // With a URL the icon is loaded and cropped square; without one only the placeholder
            // is shown.
            if (iconUrl != null) {
                MImageLoader.displayImage(mContext, iconUrl, holder.schoolImage, R.drawable.school_placeholder,
                        null, new MImageLoader.CropSquareTransformation());
            } else {
                MImageLoader.displayImage(mContext, null, holder.schoolImage, R.drawable.school_placeholder);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            if (mInnerFilter == null) {
                mInnerFilter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        // Filter runs performFiltering on a worker thread, so the results are
                        // built into a new list.
                        List<University> filterResults = getFilteredResults(constraint);
                        FilterResults results = new FilterResults();
                        results.count = filterResults.size();
                        results.values = filterResults;
                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // publishResults runs on the UI thread and swaps in the new list before
                        // refreshing the drop-down.
                        mShownUniversities = (List<University>) results.values;
                        notifyDataSetChanged();
                    }
                };
            }
            return mInnerFilter;
        }

        /**
         * An empty constraint returns a copy of every university; otherwise it keeps names
         * containing the lowercased text, so "tech" matches "North Tech" but not "Northern
         * College".
         */
        private List<University> getFilteredResults(CharSequence constraint) {
            List<University> filterResults = new ArrayList<>();
            if (TextUtils.isEmpty(constraint)) {
                filterResults.addAll(mUniversities);
            } else {
                constraint = constraint.toString().toLowerCase();
                for (University university : mUniversities) {
                    if (university.getName().toLowerCase().contains(constraint))
                        filterResults.add(university);
                }
            }
            return filterResults;
        }

        /**
         * Keeps a reference to the given list, while the shown list is a fresh copy so filtering
         * never changes it.
         */
        public void setUniversities(List<University> universities) {
            mUniversities = universities;
            mShownUniversities = new ArrayList<>(mUniversities);
            notifyDataSetChanged();
        }

        /**
         * Caches a row's icon and name views between getView calls.
         */
        private static class ViewHolder {
            public ImageView schoolImage;
            private TextView schoolName;
        }
    }
}
