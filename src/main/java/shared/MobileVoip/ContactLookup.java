/*
 * For each lookup, a new thread queries the PhoneLookup filter for the number and builds one
 * result per matching contact, with its name and both photo sizes from loadPhoto. The results go
 * to the listener together with a fresh LookupRequest for the number. Any Throwable is logged, and
 * the results gathered up to that point are still delivered.
 */
package shared.MobileVoip;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import solredor.MobileVoip.account.VoipContacts;
import solredor.MobileVoip.trace.Log2;

/**
 * Finds the phone's contacts with a number, with their names and photos. Each lookup runs on its
 * own thread and always answers, with an empty array when nothing is found.
 */
public class ContactLookup {
    public static final ContactLookup instance = new ContactLookup();

    /**
     * Returns at once; the listener is then called on the new thread, not the caller's.
     */
    public void lookup(final VoipContacts.LookupListener listener, final String number) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<VoipContacts.LookupResult> results = new ArrayList<>();
                try {
                    ContentResolver resolver = MobileApplication.instance.getContentResolver();
                    // Uri.encode keeps characters such as + or # from breaking the path segment.
                    // The projection puts the contact id at column 0 and the display name at
                    // column 1, and the loop reads them by those indexes.
                    Cursor cursor = resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                            new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                    // The query may return null; then the result list stays empty.
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                // Builds a Contacts URI from the id, which is the form
                                // openContactPhotoInputStream expects.
                                Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursor.getString(0));
                                VoipContacts.LookupResult result = new VoipContacts.LookupResult();
                                result.name = cursor.getString(1);
                                // Two photo reads per contact: false asks for the thumbnail and
                                // true prefers the high-resolution photo. Either may be null.
                                result.smallAvatar = loadPhoto(resolver, contact, false);
                                result.largeAvatar = loadPhoto(resolver, contact, true);
                                results.add(result);
                            }
                        } finally {
                            // Runs in finally, so the cursor is released even when getString or
                            // loadPhoto throws.
                            cursor.close();
                        }
                    }
                } catch (Throwable t) {
                    // A failure partway through keeps the earlier contacts: if two are found and
                    // the third throws, two results are delivered.
                    Log2.logDebugWithError("ContactLookup", "lookup " + number, t);
                }
                // Sits outside the try, so it runs whether or not the lookup failed.
                listener.onAvatarResolved(new VoipContacts.LookupRequest(number), results.toArray(new VoipContacts.LookupResult[0]));
            }
        }).start();
    }

    /**
     * Returns null when the contact has no photo stream. Otherwise it returns what decodeStream
     * gives, which is null for data that cannot be decoded.
     */
    private static Bitmap loadPhoto(ContentResolver resolver, Uri contact, boolean large) {
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact, large);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            // Closes the stream whether decoding succeeds or throws; a close failure is ignored so
            // it cannot replace the decode result or exception.
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
