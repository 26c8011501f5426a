package solredor.MobileVoip.account;

import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import shared.MobileVoip.MobileApplication;
import shared.contacts.ContactEntry;

/**
 * The user's VoIP contacts as the server delivers them (IUserAccountVoipClientContact, one
 * contact per callback, keyed by the contact key). Listeners hear of every change.
 */
public class VoipContacts {

	public interface ContactsListener {
		void onDataChanged(VoipContacts dataSource);
	}

	/**
	 * Answer to a contact (name and avatar) lookup of a phone number.
	 */
	public interface LookupListener {
		void onAvatarResolved(LookupRequest req, LookupResult[] results);
	}

	public static class LookupRequest {
		private final String number;

		public LookupRequest(String number) {
			this.number = number;
		}

		public String getNumber() {
			return number;
		}
	}

	public static class LookupResult {
		public String name;
		public Bitmap smallAvatar;
		public Bitmap largeAvatar;
	}

	public static class Contact {
		public static class Number {
			public final String number;
			public final UserAccount.PhoneNumberType type;

			Number(String number, UserAccount.PhoneNumberType type) {
				this.number = number;
				this.type = type;
			}
		}

		public final String firstName;
		public final String middleName = "";
		public final String lastName;
		public final Number[] numbers;
		private final String displayName;

		Contact(String displayName, String firstName, String lastName, Number[] numbers) {
			this.displayName = displayName;
			this.firstName = firstName;
			this.lastName = lastName;
			this.numbers = numbers;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * The display name in keypad digits, so that typing 266 matches "Ann".
		 */
		public String getDialableName() {
			return ContactEntry.toDialableNumber(PhoneNumberUtils.convertKeypadLettersToDigits(displayName));
		}
	}

	private final LinkedHashMap<String, Contact> contacts = new LinkedHashMap<String, Contact>();
	private final ArrayList<ContactsListener> listeners = new ArrayList<ContactsListener>();

	public VoipContacts(Context context, MobileApplication application) {
	}

	public synchronized void addListener(ContactsListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(ContactsListener listener) {
		listeners.remove(listener);
	}

	public synchronized Contact[] getContacts() {
		return contacts.values().toArray(new Contact[contacts.size()]);
	}

	/**
	 * Drops every contact (the user logged off or the connection is gone).
	 */
	public void reset() {
		synchronized (this) {
			contacts.clear();
		}
		notifyListeners();
	}

	/**
	 * Adds the contact, or replaces the one with the same key.
	 */
	public void onVoipClientContact(String name, String contactKey, String firstName, String lastName, int type,
									String[] phoneNumbers, int[] phoneNumberTypes) {
		Contact.Number[] numbers = new Contact.Number[phoneNumbers.length];
		for (int i = 0; i < phoneNumbers.length; i++) {
			numbers[i] = new Contact.Number(phoneNumbers[i], UserAccount.PhoneNumberType.parse(phoneNumberTypes[i]));
		}
		synchronized (this) {
			contacts.put(contactKey, new Contact(name, firstName, lastName, numbers));
		}
		notifyListeners();
	}

	private void notifyListeners() {
		ContactsListener[] snapshot;
		synchronized (this) {
			snapshot = listeners.toArray(new ContactsListener[listeners.size()]);
		}
		for (ContactsListener listener : snapshot) {
			listener.onDataChanged(this);
		}
	}
}
