package shared.contacts;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact as the contact lists show it: a phone book contact or a VoIP contact, with its
 * numbers. Sorting orders by name, ignoring case.
 */
public class ContactEntry implements Comparable<ContactEntry> {
    private ContactType type = ContactType.Unknown;
    private String name = "";
    private String dialableName = "";
    private String contactId;
    private boolean favorite;
    private boolean national;
    private Bitmap avatar;
    private Bitmap largePhoto;
    private final ArrayList<ContactNumber> numbers = new ArrayList<>();

    public void setType(ContactType type) {
        this.type = type;
    }

    public ContactType getContactType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The name in keypad digits, "" when not set.
     */
    public void setDialableName(String dialableName) {
        this.dialableName = dialableName;
    }

    public String getDialableName() {
        return dialableName;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setNational(boolean national) {
        this.national = national;
    }

    public ContactNumber addNumber(String number, String label) {
        ContactNumber contactNumber = new ContactNumber(number, label);
        numbers.add(contactNumber);
        return contactNumber;
    }

    public ContactNumber[] getNumbers() {
        return numbers.toArray(new ContactNumber[0]);
    }

    /**
     * The numbers in the order of getNumbers.
     */
    public List<String> getNumberValues() {
        ArrayList<String> values = new ArrayList<>();
        for (ContactNumber number : numbers) {
            values.add(number.number);
        }
        return values;
    }

    public boolean hasAvatar() {
        return avatar != null;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public boolean hasLargePhoto() {
        return largePhoto != null;
    }

    public void setLargePhoto(Bitmap largePhoto) {
        this.largePhoto = largePhoto;
    }

    public Bitmap getLargePhoto() {
        return largePhoto;
    }

    @Override
    public int compareTo(ContactEntry other) {
        return name.compareToIgnoreCase(other.name);
    }

    /**
     * Keypad digits of a typed filter: with convertLetters the letters become their keypad digits
     * ("Ann" gives "266"); everything else but digits is dropped. Null gives "".
     */
    public static String toDialable(String filter, boolean convertLetters) {
        if (filter == null) {
            return "";
        }
        return toDialableNumber(convertLetters ? PhoneNumberUtils.convertKeypadLettersToDigits(filter) : filter);
    }

    /**
     * The digits of a number: "+31 (20) 123" gives "3120123".
     */
    public static String toDialableNumber(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    public enum ContactType {
        Unknown(0),
        Phone(1),
        Voip(2);

        private final int value;

        ContactType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown for a value no type has.
         */
        public static ContactType fromValue(int value) {
            for (ContactType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    public static class ContactNumber {
        public final String number;
        public final String label;
        /**
         * The number's digits only.
         */
        public final String dialableNumber;

        public ContactNumber(String number, String label) {
            this.number = number;
            this.label = label;
            this.dialableNumber = toDialableNumber(number);
        }
    }
}
