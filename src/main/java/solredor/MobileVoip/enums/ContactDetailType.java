/*
 * Links the contact detail kinds to integer codes and back, using a SparseArray filled from every
 * constant in the static block, and names a kind as a string.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum ContactDetailType {
    Unknown(-1),
    Contact(0),
    History(1);

    private final int value;
    ContactDetailType(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    private static SparseArray<ContactDetailType> map =  new SparseArray<ContactDetailType>();
    static
    {
        for (ContactDetailType contactDetailType : ContactDetailType.values())
        {
            map.put(contactDetailType.value,contactDetailType);
        }
    }

    /**
     * Returns null for an unmapped code such as 2; -1 returns Unknown.
     */
    public static ContactDetailType valueOf(int contactDetailType)
    {
        return (ContactDetailType) map.get(contactDetailType);
    }

    public static String toString(ContactDetailType contactDetailType){

        // Null input and the Unknown constant both produce "Unknown".
        if(contactDetailType == null) return "Unknown";
        String result;
        switch(contactDetailType)
        {
            case Contact: result = "Contact";   break;
            case History: result = "History";   break;
            default: result = "Unknown";
        }
        return result;
    }

}
