package shared.contacts;

import java.util.ArrayList;

/**
 * The phone book as a list of names with one number each, for the account's server contact list.
 */
public interface ContactSource {
    /**
     * Appends each contact's number and name and returns how many were added.
     */
    int loadContacts(ArrayList<String> numbers, ArrayList<String> names);
}
