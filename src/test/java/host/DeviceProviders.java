/*
 * Serves contact, call-log and SMS URIs from one in-memory SQLite database. install builds the
 * tables and a joined view once per application object and registers one provider instance for the
 * three authorities; the static helpers and the provider methods all go through install, so the
 * first use of any of them sets everything up. target maps a URI to a table or the data_view join,
 * with an optional fixed filter that where combines with the caller's selection. Each write then
 * calls changed to notify the URIs the app observes, and phone_lookup queries are answered apart,
 * by comparing numbers in Java.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's contacts (com.android.contacts), call-log (call_log) and SMS (sms) providers, which
 * Robolectric lacks: one in-memory SQLite database, registered for the three authorities of the
 * current test's application on first use. Use, before or after the app starts:
 * <pre>
 *   long id = DeviceProviders.addContact("Ann Lee", "+31201234567", "0612345678"); // mobile numbers
 *   DeviceProviders.setStarred(id);                       // a favourite
 *   DeviceProviders.setPhoto(id, jpegOrPngBytes);         // the contact's photo (small and display photo)
 *   DeviceProviders.addCall("+31201234567", "Ann Lee", millis, CallLog.Calls.OUTGOING_TYPE, 60);
 *   DeviceProviders.addSms("+31201234567", "hi", millis, Telephony.Sms.MESSAGE_TYPE_INBOX);
 *   DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER); // read back a column
 *   DeviceProviders.install();                            // just the (empty) providers
 * </pre>
 * Changes are told to observers of contacts / raw_contacts / data, calls, and sms, as the device's
 * providers do; the call log is read only with READ_CALL_LOG granted, as on a device.
 */
public class DeviceProviders extends ContentProvider {
    /**
     * Shared by all instances and static helpers; replaced whenever install sees a new
     * application.
     */
    private static SQLiteDatabase db;
    /**
     * Compared by identity with the current application, so each test, which gets its own
     * application, starts with empty tables.
     */
    private static Object installedFor;

    /** Registers fresh, empty providers for this test's application (once per test). */
    public static synchronized SQLiteDatabase install() {
        if (installedFor != RuntimeEnvironment.getApplication()) {
            installedFor = RuntimeEnvironment.getApplication();
            // A null path gives a database held only in memory, dropped when replaced.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT, account_type TEXT)");
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
            // Inner joins give each data row its contact_id, display_name and starred; a data row
            // whose raw contact or contact is missing does not appear in the view.
            db.execSQL("CREATE VIEW data_view AS SELECT data.*, contact_id, display_name, starred FROM data"
                    + " JOIN raw_contacts ON raw_contact_id = raw_contacts._id JOIN contacts ON contact_id = contacts._id");
            db.execSQL("CREATE TABLE settings(account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
            db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, type INTEGER, duration INTEGER, new INTEGER)");
            db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER, body TEXT, type INTEGER, status INTEGER DEFAULT -1, read INTEGER DEFAULT 0)");
            // One instance, created for the contacts authority and registered again for call_log
            // and sms, so all three reach the same database.
            DeviceProviders provider = Robolectric.buildContentProvider(DeviceProviders.class).create(ContactsContract.AUTHORITY).get();
            ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider);
            ShadowContentResolver.registerProviderInternal("sms", provider);
        }
        return db;
    }

    /** A phone-book contact with these (mobile) numbers; returns its contact id. */
    public static long addContact(String name, String... numbers) {
        // One contact, one raw contact under it, then one mobile Phone row per number; rows go
        // straight into the database, so only the single changed call at the end notifies. With no
        // numbers the contact has no phone rows and phone_lookup never finds it.
        install();
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        long contactId = db.insert("contacts", null, v);
        v = new ContentValues();
        v.put("contact_id", contactId);
        long rawId = db.insert("raw_contacts", null, v);
        for (String number : numbers) {
            v = new ContentValues();
            v.put("raw_contact_id", rawId);
            v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, number);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            db.insert("data", null, v);
        }
        changed(ContactsContract.AUTHORITY_URI);
        return contactId;
    }

    public static void setStarred(long contactId) {
        install().execSQL("UPDATE contacts SET starred = 1 WHERE _id = ?", new Object[]{contactId});
        changed(ContactsContract.AUTHORITY_URI);
    }

    public static void setPhoto(long contactId, byte[] photo) {
        // The photo row hangs on the contact's lowest raw contact id; with no raw contact the
        // subquery gives null and the row joins nothing in data_view.
        install().execSQL("INSERT INTO data(raw_contact_id, mimetype, data15) VALUES ((SELECT MIN(_id) FROM raw_contacts WHERE contact_id = ?), ?, ?)",
                new Object[]{contactId, Photo.CONTENT_ITEM_TYPE, photo});
        changed(ContactsContract.AUTHORITY_URI);
    }

    /** A call-log row; type is CallLog.Calls.*_TYPE, duration in seconds. */
    public static long addCall(String number, String name, long date, int type, long duration) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.CACHED_NAME, name);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DURATION, duration);
        // Goes through insert so observers of the calls URI are told; insert returns the URI with
        // the new id appended, which parseId reads back.
        return ContentUris.parseId(insertRow(CallLog.Calls.CONTENT_URI, v));
    }

    /** An SMS; type is Telephony.Sms.MESSAGE_TYPE_*. The thread is the address's, as on a device. */
    public static long addSms(String address, String body, long date, int type) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, address);
        v.put(Telephony.Sms.BODY, body);
        v.put(Telephony.Sms.DATE, date);
        v.put(Telephony.Sms.TYPE, type);
        // Through insert, which picks the thread id.
        return ContentUris.parseId(insertRow(Telephony.Sms.CONTENT_URI, v));
    }

    /** The values of one column of the rows the provider gives for this uri, in its order. */
    public static List<String> column(Uri uri, String column) {
        install();
        List<String> out = new ArrayList<>();
        // query only uses static state, so a fresh instance serves; its READ_CALL_LOG check
        // applies here too, so reading a calls column needs that permission.
        try (Cursor c = new DeviceProviders().query(uri, new String[]{column}, null, null, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    private static Uri insertRow(Uri uri, ContentValues values) {
        install();
        return new DeviceProviders().insert(uri, values);
    }

    /** Tells the app's observers of the changed store, as the device's providers do. */
    private static void changed(Uri uri) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A change under the contacts authority notifies the three contact URIs whichever one was
        // written, so an observer of any of them hears it.
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            resolver.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
            resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null);
        } else {
            resolver.notifyChange(uri, null);
        }
    }

    /** Which table or view a uri reads, with the rows it is limited to. */
    private static String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String first = s.isEmpty() ? "" : s.get(0);
        // Every sms URI reads the whole sms table; its path is not looked at.
        if ("sms".equals(uri.getAuthority())) return new String[]{"sms", null};
        // Any three-segment contacts path, such as contacts/7/photo, becomes the photo rows of
        // contact 7; the middle segment must be a number or parseLong throws.
        if (first.equals("contacts") && s.size() == 3)
            return new String[]{"data_view", "mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND contact_id = " + Long.parseLong(s.get(1))};
        // data alone reads every data row; a longer path such as data/phones keeps only Phone
        // rows.
        if (first.equals("data"))
            return new String[]{"data_view", s.size() > 1 ? "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" : null};
        // Otherwise the first segment is the table name, e.g. calls or raw_contacts.
        return new String[]{first, null};
    }

    /**
     * A null fixed filter passes the caller's selection through as is; the parentheses keep an OR
     * in the selection inside the fixed filter, e.g. "contact_id = 7" and "a OR b" give
     * "contact_id = 7 AND (a OR b)".
     */
    private static String where(String fixed, String selection) {
        if (fixed == null) return selection;
        return selection == null ? fixed : fixed + " AND (" + selection + ")";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // phone_lookup/<number> is answered in Java because numbers must be compared as phone
        // numbers, not as text.
        if (uri.getPathSegments().size() == 2 && uri.getPathSegments().get(0).equals("phone_lookup")) {
            return lookup(uri.getLastPathSegment(), projection);
        }
        String[] t = target(uri);
        // Only the calls table checks a permission; contacts and sms are read without one.
        if (t[0].equals("calls") && RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(android.Manifest.permission.READ_CALL_LOG) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("READ_CALL_LOG not granted");
        }
        return install().query(t[0], projection, where(t[1], selection), args, null, null, sortOrder);
    }

    /** PhoneLookup: the contacts with a number equal to the given one, as the phone compares them. */
    private Cursor lookup(String number, String[] projection) {
        // Without a projection, rows carry only the id and display name.
        if (projection == null) projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};
        MatrixCursor out = new MatrixCursor(projection);
        List<Long> seen = new ArrayList<>();
        try (Cursor c = install().rawQuery("SELECT contact_id, display_name, data1 FROM data_view WHERE mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                // PhoneNumberUtils.compare allows for formatting differences; a contact with
                // several matching numbers appears once, with the values of its first matching
                // row.
                if (!PhoneNumberUtils.compare(c.getString(2), number) || seen.contains(c.getLong(0))) continue;
                seen.add(c.getLong(0));
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Asked-for columns other than id, name and number come back null.
                    row[i] = projection[i].equals(ContactsContract.PhoneLookup._ID) ? c.getLong(0)
                            : projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? c.getString(1)
                            : projection[i].equals(ContactsContract.PhoneLookup.NUMBER) ? c.getString(2) : null;
                }
                out.addRow(row);
            }
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = target(uri)[0];
        // A copy, so the thread id or contact id added below does not change the caller's values.
        values = new ContentValues(values);
        if (table.equals("sms")) {
            String address = values.getAsString(Telephony.Sms.ADDRESS);
            // An address already in sms reuses its thread; a new one gets the highest thread id
            // plus one, e.g. 3 when threads 1 and 2 exist, and 1 in an empty table.
            values.put(Telephony.Sms.THREAD_ID, longFor("SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ?),"
                    + " (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))", address));
        } else if (table.equals("raw_contacts")) {
            // Each new raw contact gets a new empty contact of its own; naming display_name as the
            // null column lets SQLite insert a row with no values.
            values.put("contact_id", install().insert("contacts", "display_name", new ContentValues()));
        } else if (table.equals("data_view")) {
            // Writes through data_view land in the data table.
            table = "data";
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                // the device joins a raw contact to the contact of the same name, else names its own contact
                Object[] args = {values.getAsString("data1"), values.getAsLong("raw_contact_id")};
                // If a contact already has this name, the raw contact moves to the lowest such
                // one; that contact then takes the name and contacts left without raw contacts are
                // deleted. E.g. raw contact 5 made with contact 9 and named like contact 2 moves
                // to 2, and 9 goes.
                install().execSQL("UPDATE raw_contacts SET contact_id = IFNULL((SELECT MIN(_id) FROM contacts WHERE display_name = ?), contact_id) WHERE _id = ?", args);
                db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", args);
                db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
            }
        }
        // The data row is stored after the joining, with all the given values.
        long id = install().insert(table, null, values);
        changed(uri);
        // E.g. an insert at the calls URI that gets id 12 returns that URI with /12 appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = target(uri)[0];
        int count;
        // Joins two raw contacts; the count is 1 whatever rows changed.
        if (table.equals("aggregation_exceptions")) {
            // TYPE_KEEP_TOGETHER: the second raw contact joins the first one's contact.
            install().execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                    new Object[]{values.getAsLong("raw_contact_id1"), values.getAsLong("raw_contact_id2")});
            // The second raw contact's old contact is deleted once no raw contact points to it.
            db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
            count = 1;
        } else {
            // Updates through data_view go to data, so the selection may name only data columns.
            count = install().update(table.equals("data_view") ? "data" : table, values, selection, args);
        }
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        int count;
        if (t[0].equals("data_view")) {
            // Picks rows by the view's filter and the caller's selection, then deletes those ids
            // from data; a null selection becomes "1", so every row under the fixed filter goes.
            count = install().delete("data", "_id IN (SELECT _id FROM data_view WHERE " + where(t[1], selection == null ? "1" : selection) + ")", args);
        } else {
            count = install().delete(t[0], selection, args);
            // Deleting raw contacts also deletes their data rows and any contact left without a
            // raw contact.
            if (t[0].equals("raw_contacts")) {
                db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
                db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
            }
        }
        // Observers are told even when no row matched.
        changed(uri);
        return count;
    }

    /** The display photo (contacts/#/display_photo), as a file the app opens. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] photo = null;
        // The second path segment is the contact id, read back through query's photo case; the
        // first photo row found is used.
        try (Cursor c = query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, uri.getPathSegments().get(1) + "/photo"),
                new String[]{Photo.PHOTO}, null, null, null)) {
            if (c.moveToNext()) photo = c.getBlob(0);
        }
        // A contact without a photo gives FileNotFoundException.
        if (photo == null) throw new FileNotFoundException(uri.toString());
        try {
            // The bytes go into a temp file that is opened read-only, whatever mode was asked for.
            File file = File.createTempFile("display_photo", ".img");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * The query must give at least one row; the first column of the first row comes back as a
     * long.
     */
    private static long longFor(String sql, String arg) {
        try (Cursor c = install().rawQuery(sql, new String[]{arg})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
