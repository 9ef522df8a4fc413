/*
 * Builds an in-memory SQLite schema in onCreate: a raw_contacts table, a data table keyed by
 * contact_id, and views whose column names query passes straight to SQLite, so a projection naming
 * a column that a view lacks fails in SQLite. query checks the caller's permission first, then
 * maps the matched URI to a view name. For single-contact and lookup URIs it also adds a WHERE
 * clause and an argument to whatever selection the caller gave. Each new provider instance seeds
 * the same two contacts, and insert, update and delete throw.
 */
package net.cysadex.start;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks:
 * an SQLite database of contacts and their data rows (phones, emails), read through the URIs the app
 * queries (Contacts, Contacts/id, Phone, Email, PhoneLookup filter). Like the real one, it needs
 * READ_CONTACTS. AppRun.launch() registers it; it holds a couple of sample contacts.
 */
public class DeviceContacts extends ContentProvider {

    public static final String AUTHORITY = "com.android.contacts";

    /**
     * Codes UriMatcher returns for the registered paths; query switches on them, and NO_MATCH (-1)
     * falls to its default branch.
     */
    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int PHONES = 3;
    private static final int EMAILS = 4;
    private static final int LOOKUP = 5;

    /**
     * SQL expression for data1 without dashes, spaces, parentheses or plus signs: "(514) 555-0102"
     * loses '-' to "(514) 5550102", then ' ' and the parentheses to "5145550102". The phones view
     * exposes it as data4, which phone_lookup renames normalized_number.
     */
    private static final String DIGITS = "replace(replace(replace(replace(replace(data1, '-', ''), ' ', ''), '(', ''), ')', ''), '+', '')";

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(AUTHORITY, "contacts/#", CONTACT);
        matcher.addURI(AUTHORITY, "data/phones", PHONES);
        matcher.addURI(AUTHORITY, "data/emails", EMAILS);
        matcher.addURI(AUTHORITY, "phone_lookup/*", LOOKUP);
        // A null path gives an in-memory database that lasts only as long as this provider object.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
        // has_phone_number is computed per contact as 1 or 0 from whether any phone-type data row
        // exists, so it follows the data table without being stored; both seeded contacts give 1.
        db.execSQL("CREATE VIEW contacts AS SELECT c.*, EXISTS (SELECT 1 FROM data d WHERE d.contact_id = c._id AND d.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts c");
        db.execSQL("CREATE VIEW phones AS SELECT d._id, contact_id, display_name, data1, data2, data3, " + DIGITS + " AS data4"
                + " FROM data d JOIN raw_contacts c ON c._id = d.contact_id WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW emails AS SELECT d._id, contact_id, display_name, data1, data2, data3"
                + " FROM data d JOIN raw_contacts c ON c._id = d.contact_id WHERE mimetype = '" + Email.CONTENT_ITEM_TYPE + "'");
        // Here _id is the contact id, not the data row id, so Diane's two numbers give two rows
        // with the same _id.
        db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, contact_id, display_name, data1 AS number, data2 AS type,"
                + " data3 AS label, data4 AS normalized_number FROM phones");
        long bob = add("Bob Tremblay", 1);
        add(bob, Phone.CONTENT_ITEM_TYPE, "(514) 555-0102", Phone.TYPE_MOBILE);
        add(bob, Email.CONTENT_ITEM_TYPE, "bob.tremblay@example.com", Email.TYPE_WORK);
        long diane = add("Diane Lavoie", 0);
        ContentValues photo = new ContentValues();
        // The path contacts/ID/photo is not registered with the matcher, so a query on this photo
        // URI returns null.
        photo.put("photo_uri", "content://" + AUTHORITY + "/contacts/" + diane + "/photo");
        db.update("raw_contacts", photo, "_id = ?", new String[]{String.valueOf(diane)});
        add(diane, Phone.CONTENT_ITEM_TYPE, "514-555-0177", Phone.TYPE_HOME);
        add(diane, Phone.CONTENT_ITEM_TYPE, "438-555-0178", Phone.TYPE_WORK);
        return true;
    }

    /**
     * Returns the row id from insert (-1 on failure), which the other add then uses as contact_id.
     */
    private long add(String name, int starred) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("starred", starred);
        return db.insert("raw_contacts", null, values);
    }

    /**
     * data3 is never set, so the label columns read as NULL for every seeded row.
     */
    private void add(long contactId, String mimetype, String value, int type) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimetype);
        values.put("data1", value);
        values.put("data2", type);
        db.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The check runs before URI matching, so without READ_CONTACTS even an unmatched URI
        // throws SecurityException instead of returning null.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading " + AUTHORITY + " requires " + Manifest.permission.READ_CONTACTS);
        }
        String table;
        switch (matcher.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT:
                table = "contacts";
                // concatenateWhere joins the two conditions as "(caller) AND (_id = ?)", and
                // appendSelectionArgs puts the id after the caller's arguments, matching the order
                // of the placeholders.
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            case PHONES:
                table = "phones";
                break;
            case EMAILS:
                table = "emails";
                break;
            case LOOKUP:
                // Numbers match on their last ten digits, as the phone compares them loosely.
                table = "phone_lookup";
                // substr(x, -10) takes the last ten characters: looking up "+1 (514) 555-0102"
                // leaves "15145550102", whose last ten, "5145550102", equal Bob's normalized
                // number. A value shorter than ten characters is compared whole.
                selection = DatabaseUtils.concatenateWhere(selection, "substr(normalized_number, -10) = substr(?, -10)");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getLastPathSegment().replaceAll("[^0-9]", "")});
                break;
            default:
                return null;   // photos and the rest: nothing stored
        }
        // The caller's projection, selection and sort order go to SQLite unchanged; a null
        // projection returns every column of the view.
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the returned cursor observe change notifications sent for the queried URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type can be learned from this provider.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
