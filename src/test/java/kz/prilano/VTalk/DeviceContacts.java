/*
 * Stands in for the device's contacts provider in tests, backed by one in-memory SQLite table
 * shaped like the Data table. install registers a fresh provider under the contacts authority, and
 * add goes through the content resolver so that entries arrive through insert. query answers two
 * kinds of request: phone lookups, which match numbers by their digits alone, and Data queries,
 * which can be narrowed to a single row by the id at the end of the URI. Every inserted row
 * becomes its own contact.
 */
package kz.prilano.VTalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's contacts provider (authority com.android.contacts) as the tests' phone book: a Data
 * table in memory answering Data queries and phone lookups; entries are added as the contacts app would.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * The database is created in onCreate and lives in memory only, so each install starts with an
     * empty phone book.
     */
    private SQLiteDatabase db;

    /** Registers a new, empty phone book for this test. */
    public static void install() {
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one mobile number, as the device's contacts screen saves it. */
    public static void add(String name, String number) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        v.put(Phone.DISPLAY_NAME, name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        // Passing a null factory to create gives an in-memory database with no file behind it.
        db = SQLiteDatabase.create(null);
        // Phone.NUMBER is stored in data1 and Phone.TYPE in data2; the lookup in query reads
        // contact_id and data1.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT,"
                + " data3 TEXT, data4 TEXT, display_name TEXT, photo_thumb_uri TEXT, photo_uri TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            MatrixCursor found = new MatrixCursor(projection);
            // Only digits are compared, so "+7 701 000-0999" and "+77010000999" both reduce to
            // "77010000999".
            String digits = uri.getLastPathSegment().replaceAll("\\D", "");
            try (Cursor c = db.rawQuery("SELECT contact_id, data1 FROM data WHERE mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE})) {
                while (c.moveToNext())
                    if (c.getString(1).replaceAll("\\D", "").equals(digits)) {
                        // The row holds just contact_id, so the caller's projection must have
                        // exactly one column, or MatrixCursor rejects the row. Only the first
                        // matching number is returned.
                        found.addRow(new Object[]{c.getLong(0)});
                        break;
                    }
            }
            return found;
        }
        // The caller's selection is ANDed with "_id = ?", and the id from the URI is appended to
        // its arguments.
        if (uri.getPathSegments().size() > 1) { // content://com.android.contacts/data/<id>: that row alone
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()});
        }
        // An empty order string is turned into null, so no ORDER BY clause is added.
        return db.query("data", projection, selection, args, null, null, order == null || order.isEmpty() ? null : order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row is inserted first and then updated so that contact_id equals its own _id. The
        // first add gets 1/1 and the second 2/2, and the returned URI ends in that id.
        long id = db.insert("data", null, values);
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Data.CONTACT_ID, id);
        db.update("data", contact, "_id = ?", new String[]{String.valueOf(id)});
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The URI is ignored, so deletes and updates act on the whole data table, filtered only by
        // the selection.
        return db.delete("data", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("data", values, selection, args);
    }
}
