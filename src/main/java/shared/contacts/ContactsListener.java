package shared.contacts;

/**
 * Told when the phone book behind a ContactSource has changed.
 */
public interface ContactsListener {
    void onContactListUpdate(ContactSource source);
}
