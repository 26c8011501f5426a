/*
 * Builds one phone-book ContactSource on the first request. The source reads the contacts view's
 * headless list and keeps one number per contact. Later calls return the same source and ignore
 * their listener and context. The first call also registers a contacts observer, which passes each
 * change to the first listener on the main thread.
 */
package shared.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

/**
 * Makes the phone book's ContactSource, read through the contacts view's PhoneDataManager. The
 * source is made once; from then on each change of the phone book is told to its listener.
 */
public class ContactSourceFactory {
    private static final ContactSourceFactory instance = new ContactSourceFactory();
    private ContactSource source;

    public static ContactSourceFactory getInstance() {
        return instance;
    }

    public synchronized ContactSource createSource(final ContactsListener listener, Context context) {
        if (source == null) {
            source = new ContactSource() {
                @Override
                public int loadContacts(ArrayList<String> numbers, ArrayList<String> names) {
                    ArrayList<ContactEntry> contacts = MobileApplication.instance.contactsView.loadContactsHeadless2();
                    for (ContactEntry contact : contacts) {
                        // Only each contact's first number is kept, so the numbers and names lists
                        // stay paired index by index.
                        numbers.add(contact.getNumberValues().get(0));
                        names.add(contact.getName());
                    }
                    return contacts.size();
                }
            };
            // With notifyForDescendants set to true, a change under any contact URI below the
            // contacts URI also triggers the listener.
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    listener.onContactListUpdate(source);
                }
            });
        }
        return source;
    }
}
