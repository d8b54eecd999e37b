/*
 * Stores campus cards per user in a local SQLite database and reads them back as
 * CampusCardDataWrapper objects. Every public static method first calls initInstance, which lazily
 * builds one shared CampusCardsDatabaseHelper, and then works on its database. Card rows live in
 * one table keyed by masked number plus user id. University icons live in a second table keyed by
 * university id, and reads go through a view that left-joins the two so each card carries its
 * university's icon. storeCampusCardData writes the card and rewrites the icon only when its
 * content hash changes, while removeCampusCard deletes the card and then removes icons no
 * remaining card refers to.
 */
package com.valtetro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Static-only facade: the private constructor together with currentInstance keeps a single shared
 * database helper behind all public methods.
 */
public final class CampusCardsStorage {

    /**
     * Snapshot of one card row plus its joined icon bytes. The private constructor means only the
     * outer class creates it and sets its fields, and instances are ordered by card id.
     */
    public static final class CampusCardDataWrapper implements Comparable<CampusCardDataWrapper> {

        private String cardId;
        private byte[] encodedCardData;
        private byte[] iconData;
        private long universityId;
        private String userId;

        private CampusCardDataWrapper() {

        }

        public String getCardId() {
            return cardId;
        }

        public byte[] getEncodedCardData() {
            return encodedCardData;
        }

        public byte[] getIconData() {
            return iconData;
        }

        public long getUniversityId() {
            return universityId;
        }

        @Override
        public int compareTo(final CampusCardDataWrapper another) {
            // A null argument sorts before this one, so a positive value is returned instead of
            // throwing.
            if (another == null) {
                return 1;
            } else {
                return cardId.compareTo(another.cardId);
            }
        }

        public String getUserId() {
            return userId;
        }
    }

    /**
     * Owns the schema: two tables and a view, created together in onCreate the first time the
     * database is opened.
     */
    private static final class CampusCardsDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Column names and cursor positions for the joined view. Queries project exactly
         * ALL_COLUMNS, so each *_COLUMN_INDEX must equal that name's position in the array; for
         * example ICON_CONTENT is the fifth entry, so its index is 4.
         */
        private interface CampusCardsDataView {
            String VIEW_NAME = "campus_cards_view";
            /**
             * The view aliases each column to its source column name, so these reuse the table
             * constants.
             */
            String MASKED_NUMBER = CampusCardsTableColumns.MASKED_NUMBER;
            int MASKED_NUMBER_COLUMN_INDEX = 0;
            String ENCRYPTED_DATA = CampusCardsTableColumns.ENCRYPTED_DATA;
            int ENCRYPTED_DATA_COLUMN_INDEX = 1;
            String UNIVERSITY_ID = CampusCardsTableColumns.UNIVERSITY_ID;
            int UNIVERSITY_ID_COLUMN_INDEX = 2;
            String USER_ID = CampusCardsTableColumns.USER_ID;
            int USER_ID_COLUMN_INDEX = 3;
            String ICON_CONTENT = UniversityIconsColumns.ICON_CONTENT;
            int ICON_CONTENT_COLUMN_INDEX = 4;
            String[] ALL_COLUMNS = new String[]{MASKED_NUMBER, ENCRYPTED_DATA,
                    UNIVERSITY_ID, USER_ID, ICON_CONTENT};
        }

        private interface CampusCardsTableColumns {
            String TABLE_NAME = "campus_cards";
            String MASKED_NUMBER = "masked_number";
            String ENCRYPTED_DATA = "encrypted_data";
            String UNIVERSITY_ID = "university_id";
            String USER_ID = "user_id";
        }

        private interface UniversityIconsColumns {
            String TABLE_NAME = "university_icons";
            String UNIVERSITY_ID = "university_id";
            String ICON_CONTENT = "content";
            String ICON_CONTENT_HASH = "hash";
        }

        private static final String CAMPUS_CARDS_DATABASE_NAME = "CampusCards";
        private static final int CAMPUS_CARDS_DATABASE_VERION = 1;

        private CampusCardsDatabaseHelper(final Context context) {
            super(context, CAMPUS_CARDS_DATABASE_NAME, null, CAMPUS_CARDS_DATABASE_VERION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // A card is identified by masked number and user id together. ON CONFLICT REPLACE
            // makes a second insert of the same pair overwrite the old row, while the same masked
            // number can still exist under several users.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + CampusCardsTableColumns.TABLE_NAME
                            + "(" + CampusCardsTableColumns.MASKED_NUMBER + " TEXT NOT NULL, "
                            + CampusCardsTableColumns.ENCRYPTED_DATA + " BLOB, "
                            + CampusCardsTableColumns.UNIVERSITY_ID + " INTEGER, "
                            + CampusCardsTableColumns.USER_ID + " TEXT NOT NULL, "
                            + "PRIMARY KEY (" + CampusCardsTableColumns.MASKED_NUMBER + ", "
                            + CampusCardsTableColumns.USER_ID + " ) ON CONFLICT REPLACE"
                            + " );"
            );
            // UNIQUE on university id allows one icon row per university, and the hash column lets
            // storeCampusCardData skip rewriting an unchanged icon blob.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + UniversityIconsColumns.TABLE_NAME
                            + "(" + UniversityIconsColumns.UNIVERSITY_ID + " INTEGER UNIQUE, "
                            + UniversityIconsColumns.ICON_CONTENT + " BLOB, "
                            + UniversityIconsColumns.ICON_CONTENT_HASH + " INTEGER"
                            + ");"
            );

            // LEFT OUTER JOIN keeps cards whose university has no icon row, giving them a null
            // icon. Because university ids are unique in the icons table, each card appears at
            // most once in the view.
            db.execSQL(
                    "CREATE VIEW IF NOT EXISTS " + CampusCardsDataView.VIEW_NAME + " AS "
                            + "SELECT " + CampusCardsTableColumns.TABLE_NAME + '.' + CampusCardsTableColumns.MASKED_NUMBER
                            + " AS " + CampusCardsDataView.MASKED_NUMBER + ", "
                            + CampusCardsTableColumns.TABLE_NAME + '.' + CampusCardsTableColumns.ENCRYPTED_DATA
                            + " AS " + CampusCardsDataView.ENCRYPTED_DATA + ", "
                            + CampusCardsTableColumns.TABLE_NAME + '.' + CampusCardsTableColumns.UNIVERSITY_ID
                            + " AS " + CampusCardsDataView.UNIVERSITY_ID + ", "
                            + CampusCardsTableColumns.TABLE_NAME + '.' + CampusCardsTableColumns.USER_ID
                            + " AS " + CampusCardsDataView.USER_ID + ", "
                            + UniversityIconsColumns.TABLE_NAME + '.' + UniversityIconsColumns.ICON_CONTENT
                            + " AS " + CampusCardsDataView.ICON_CONTENT + " "
                            + "FROM " +
                            CampusCardsTableColumns.TABLE_NAME + " LEFT OUTER JOIN " + UniversityIconsColumns.TABLE_NAME
                            + " ON " + CampusCardsTableColumns.TABLE_NAME + '.' + CampusCardsTableColumns.UNIVERSITY_ID
                            + " = "
                            + UniversityIconsColumns.TABLE_NAME + '.' + UniversityIconsColumns.UNIVERSITY_ID
                            + ";"
            );
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        }
    }

    private static final String TAG = "CampusCardStorage";

    private static final String CAMPUS_CARDS_STORAGE_NAME = "com.valtetro.android.data.CAMPUS_CARDS";
    private static final String CAMPUS_CARD_DATA_PREFIX = "com.valtetro.android.data.CARD_DATA";
    private static final String CAMPUS_CARD_ICON_PREFIX = "com.valtetro.android.data.CARD_ICON";
    private static final String CAMPUS_CARD_UNIVERSITY_ID_PREFIX = "com.valtetro.android.data.CARD_UNIVERSITY_ID";
    private static final String CARD_IDS_PREFIX = "com.valtetro.android.data.CARD_IDS";

    /**
     * Shared instance created by initInstance. Each public method that touches it calls
     * initInstance first.
     */
    private static CampusCardsStorage currentInstance = null;

    private final CampusCardsDatabaseHelper databaseHelper;

    private CampusCardsStorage(final Context context) {

        databaseHelper = new CampusCardsDatabaseHelper(context.getApplicationContext());
    }

    /**
     * Double-checked lazy creation under the class lock. Opening the writable database straight
     * away makes onCreate build the schema before any read happens. Only the application context
     * is handed to the helper, not the caller's context.
     */
    private static void initInstance(final Context context) {
        if (currentInstance == null) {
            synchronized (CampusCardsStorage.class) {
                if (currentInstance == null) {
                    currentInstance = new CampusCardsStorage(context);
                    currentInstance.databaseHelper.getWritableDatabase();
                }
            }
        }
    }

    ///////////////////////////////////
    // PUBLIC INTERFACE
    ///////////////////////////////////

    public static Set<CampusCardDataWrapper> getCampusCardIdsForUser(
            @NonNull final Context context, @NonNull final String userId) {
        // Explicit checks back up the @NonNull annotations, which are not enforced at run time.
        if (userId == null) {
            throw new NullPointerException("User id cannot be null");
        }
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("User id cannot be empty");
        }
        initInstance(context);

        final SQLiteDatabase database = currentInstance.databaseHelper.getReadableDatabase();

        // The user id is passed as a bound argument rather than being concatenated into the SQL.
        Cursor campusCardsCursor = database.query(
                CampusCardsDatabaseHelper.CampusCardsDataView.VIEW_NAME,
                CampusCardsDatabaseHelper.CampusCardsDataView.ALL_COLUMNS,
                CampusCardsDatabaseHelper.CampusCardsDataView.USER_ID + " = ?", new String[]{userId},
                null, null, null);

        // The wrapper does not override equals or hashCode, so this set keeps one element per row
        // read rather than merging equal-looking cards.
        final Set<CampusCardDataWrapper> campusCardDataWrapperSet = new HashSet<>();

        if (campusCardsCursor != null) {
            // The finally block closes the cursor even if reading a column throws.
            try {
                if (campusCardsCursor.moveToFirst()) {
                    do {
                        final CampusCardDataWrapper cardDataWrapper = new CampusCardDataWrapper();
                        cardDataWrapper.cardId = campusCardsCursor.getString(
                                CampusCardsDatabaseHelper.CampusCardsDataView.MASKED_NUMBER_COLUMN_INDEX);
                        cardDataWrapper.universityId = campusCardsCursor.getLong(
                                CampusCardsDatabaseHelper.CampusCardsDataView.UNIVERSITY_ID_COLUMN_INDEX);
                        cardDataWrapper.encodedCardData = campusCardsCursor.getBlob(
                                CampusCardsDatabaseHelper.CampusCardsDataView.ENCRYPTED_DATA_COLUMN_INDEX);
                        cardDataWrapper.iconData = campusCardsCursor.getBlob(
                                CampusCardsDatabaseHelper.CampusCardsDataView.ICON_CONTENT_COLUMN_INDEX);
                        cardDataWrapper.userId = campusCardsCursor.getString(
                                CampusCardsDatabaseHelper.CampusCardsDataView.USER_ID_COLUMN_INDEX);

                        campusCardDataWrapperSet.add(cardDataWrapper);
                    } while (campusCardsCursor.moveToNext());
                }
            } finally {
                campusCardsCursor.close();
            }
        }

        return campusCardDataWrapperSet;
    }

    public static CampusCardDataWrapper readCampusCardDataForId(@NonNull final Context context,
                                                                @NonNull final String userId,
                                                                @NonNull final String campusCardId) {
        if (campusCardId == null) {
            throw new NullPointerException("Campus card id cannot be null");
        }
        if (TextUtils.isEmpty(campusCardId)) {
            throw new IllegalArgumentException("Campus card id cannot be empty");
        }
        // Builds a wrapper holding only the two ids and delegates, so both overloads share one
        // query.
        CampusCardDataWrapper cardDataWrapper = new CampusCardDataWrapper();
        cardDataWrapper.cardId = campusCardId;
        cardDataWrapper.userId = userId;
        return readCampusCardDataForId(context, cardDataWrapper);
    }

    /**
     * Looks the card up by the wrapper's card id and user id. It returns a new, fully populated
     * wrapper, or null when no row matches, and leaves the passed wrapper unchanged.
     */
    public static CampusCardDataWrapper readCampusCardDataForId(
            @NonNull final Context context, @NonNull final CampusCardDataWrapper campusCardDataWrapper) {
        if (campusCardDataWrapper == null) {
            throw new NullPointerException("Campus card wrapper cannot be null");
        }

        initInstance(context);

        final SQLiteDatabase database = currentInstance.databaseHelper.getReadableDatabase();

        Cursor campusCardsCursor = database.query(
                CampusCardsDatabaseHelper.CampusCardsDataView.VIEW_NAME,
                CampusCardsDatabaseHelper.CampusCardsDataView.ALL_COLUMNS,
                CampusCardsDatabaseHelper.CampusCardsDataView.MASKED_NUMBER + " = ?"
                        + " AND " + CampusCardsDatabaseHelper.CampusCardsDataView.USER_ID + " = ?",
                new String[]{campusCardDataWrapper.cardId, campusCardDataWrapper.userId},
                null, null, null);
        if (campusCardsCursor != null) {
            try {
                // The card id and user id form the table key, so at most one row can match and
                // only the first row is read.
                if (campusCardsCursor.moveToFirst()) {
                    CampusCardDataWrapper cardDataWrapper = new CampusCardDataWrapper();
                    cardDataWrapper.cardId = campusCardsCursor.getString(
                            CampusCardsDatabaseHelper.CampusCardsDataView.MASKED_NUMBER_COLUMN_INDEX);
                    cardDataWrapper.universityId = campusCardsCursor.getLong(
                            CampusCardsDatabaseHelper.CampusCardsDataView.UNIVERSITY_ID_COLUMN_INDEX);
                    cardDataWrapper.encodedCardData = campusCardsCursor.getBlob(
                            CampusCardsDatabaseHelper.CampusCardsDataView.ENCRYPTED_DATA_COLUMN_INDEX);
                    cardDataWrapper.iconData = campusCardsCursor.getBlob(
                            CampusCardsDatabaseHelper.CampusCardsDataView.ICON_CONTENT_COLUMN_INDEX);
                    cardDataWrapper.userId = campusCardsCursor.getString(
                            CampusCardsDatabaseHelper.CampusCardsDataView.USER_ID_COLUMN_INDEX);

                    // Returning inside the try block still runs the finally block, so the cursor
                    // is closed on this path too.
                    return cardDataWrapper;
                }
            } finally {
                campusCardsCursor.close();
            }
        }

        return null;
    }


    /**
     * Upserts the card row, then brings the university's icon row into line. Nothing is written
     * when the stored hash equals the new icon's hash. An existing row is updated when the hash
     * differs, and a row is inserted when none exists yet.
     */
    public static void storeCampusCardData(@NonNull final Context context,
                                           @NonNull final String userId,
                                           @NonNull final String campusCardId,
                                           final long universityId,
                                           @NonNull final byte[] campusCardData,
                                           @NonNull final byte[] campusCardIcon) {
        if (campusCardData == null) {
            throw new NullPointerException("Campus card data cannot be null");
        }

        initInstance(context);

        final SQLiteDatabase writeableDB = currentInstance.databaseHelper.getWritableDatabase();

        final ContentValues contentValues = new ContentValues();
        contentValues.put(CampusCardsDatabaseHelper.CampusCardsTableColumns.MASKED_NUMBER, campusCardId);
        contentValues.put(CampusCardsDatabaseHelper.CampusCardsTableColumns.USER_ID, userId);
        contentValues.put(CampusCardsDatabaseHelper.CampusCardsTableColumns.UNIVERSITY_ID, universityId);
        contentValues.put(CampusCardsDatabaseHelper.CampusCardsTableColumns.ENCRYPTED_DATA, campusCardData);

        // CONFLICT_REPLACE matches the table's ON CONFLICT REPLACE, so storing a card again
        // overwrites its data and university id.
        writeableDB.insertWithOnConflict(CampusCardsDatabaseHelper.CampusCardsTableColumns.TABLE_NAME, null,
                contentValues, SQLiteDatabase.CONFLICT_REPLACE);

        // Content hash of the icon bytes. Equal arrays give equal hashes, so storing the same icon
        // again for a university leaves its row untouched.
        final int iconHash = Arrays.hashCode(campusCardIcon);
        final Cursor iconHashCheck = writeableDB.query(
                CampusCardsDatabaseHelper.UniversityIconsColumns.TABLE_NAME,
                new String[]{CampusCardsDatabaseHelper.UniversityIconsColumns.ICON_CONTENT_HASH},
                CampusCardsDatabaseHelper.UniversityIconsColumns.UNIVERSITY_ID + " = ?",
                new String[]{Long.toString(universityId)},
                null, null, null);
        // newIcon means a write is needed, and updateIcon chooses update over insert. For example,
        // a stored hash of 17 against a new hash of 42 leaves newIcon true and sets updateIcon, so
        // the row is updated. With no stored row, updateIcon stays false and a row is inserted.
        boolean newIcon = true;
        boolean updateIcon = false;
        if (iconHashCheck != null) {
            try {
                if (iconHashCheck.moveToFirst()) {
                    if (iconHash == iconHashCheck.getInt(0)) {
                        newIcon = false;
                    } else {
                        updateIcon = true;
                    }
                }
            } finally {
                iconHashCheck.close();
            }
        }
        if (newIcon) {
            final ContentValues iconContentValues = new ContentValues();
            iconContentValues.put(CampusCardsDatabaseHelper.UniversityIconsColumns.ICON_CONTENT, campusCardIcon);
            iconContentValues.put(CampusCardsDatabaseHelper.UniversityIconsColumns.ICON_CONTENT_HASH, iconHash);
            if (updateIcon) {
                writeableDB.update(
                        CampusCardsDatabaseHelper.UniversityIconsColumns.TABLE_NAME,
                        iconContentValues,
                        CampusCardsDatabaseHelper.UniversityIconsColumns.UNIVERSITY_ID + " = ?",
                        new String[]{Long.toString(universityId)}
                );
            } else {
                // University id goes into the values only on insert; the update path finds the row
                // by it in the WHERE clause instead.
                iconContentValues.put(CampusCardsDatabaseHelper.UniversityIconsColumns.UNIVERSITY_ID, universityId);
                writeableDB.insert(
                        CampusCardsDatabaseHelper.UniversityIconsColumns.TABLE_NAME,
                        null,
                        iconContentValues
                );
            }
        }
    }


    /**
     * Convenience overload that takes the user id and card id from a wrapper, such as one returned
     * by a read.
     */
    public static void removeCampusCard(@NonNull final Context context,
                                        @NonNull final CampusCardDataWrapper campusCardDataWrapper) {
        removeCampusCard(context, campusCardDataWrapper.userId, campusCardDataWrapper.cardId);
    }

    /**
     * Deletes the one card row matching this user and card id, then removes orphaned icons.
     */
    public static void removeCampusCard(@NonNull final Context context,
                                        @NonNull final String userId,
                                        @NonNull final String campusCardId) {
        if (campusCardId == null) {
            throw new NullPointerException("Campus card id cannot be null");
        }
        if (TextUtils.isEmpty(campusCardId)) {
            throw new IllegalArgumentException("Campus card id cannot be empty");
        }

        initInstance(context);

        final SQLiteDatabase writeableDB = currentInstance.databaseHelper.getWritableDatabase();


        writeableDB.delete(
                CampusCardsDatabaseHelper.CampusCardsTableColumns.TABLE_NAME,
                CampusCardsDatabaseHelper.CampusCardsTableColumns.USER_ID + " = ?"
                        + " AND " + CampusCardsDatabaseHelper.CampusCardsTableColumns.MASKED_NUMBER
                        + " = ?",
                new String[]{userId, campusCardId});
        // Removes icon rows for universities that no remaining card refers to. This must run after
        // the card delete so that the card just removed no longer counts.
        writeableDB.delete(CampusCardsDatabaseHelper.UniversityIconsColumns.TABLE_NAME,
                CampusCardsDatabaseHelper.UniversityIconsColumns.UNIVERSITY_ID + " NOT IN ("
                        + "SELECT DISTINCT " + CampusCardsDatabaseHelper.CampusCardsTableColumns.UNIVERSITY_ID
                        + " FROM " + CampusCardsDatabaseHelper.CampusCardsTableColumns.TABLE_NAME
                        + ")",
                null);
    }


    /**
     * Returns the wrapper itself when it already carries icon bytes. Otherwise it reloads the card
     * from the database, and the result can still have a null icon, or be null when the card no
     * longer exists.
     */
    public static CampusCardDataWrapper readCampusCardIcon(@NonNull final Context context,
                                                           @NonNull final CampusCardDataWrapper campusCardDataWrapper) {
        if (campusCardDataWrapper == null) {
            throw new NullPointerException("Campus card id cannot be null");
        }
        return campusCardDataWrapper.iconData == null
                ? readCampusCardDataForId(context, campusCardDataWrapper)
                : campusCardDataWrapper;
    }
}
