/*
 * Maps fragment kinds to fixed integer codes and back, and gives display strings for them. A
 * static SparseArray, filled once from every constant, serves the int lookup, while toString names
 * only some of the kinds.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum BodyFragmentType {

    Unknown(-1),
    ActiveCall(1),
    Contacts(2),
    Dialer(3),
    History(4),
    Message(5),
    MobileTopUp(6),
    DebugSettings(7),
    EventList(8),
    Overview(9);

    private final int value;
    BodyFragmentType(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Filled by the static block below, which runs after all constants exist, so each code maps to
     * its own constant.
     */
    private static SparseArray<BodyFragmentType> map =  new SparseArray<BodyFragmentType>();
    static
    {
        for (BodyFragmentType bodyFragment : BodyFragmentType.values())
        {
            map.put(bodyFragment.value,bodyFragment);
        }
    }

    /**
     * Returns null, not Unknown, for a code with no constant, such as 10; valueOf(-1) gives
     * Unknown.
     */
    public static BodyFragmentType valueOf(int bodyFragmentType)
    {
        return (BodyFragmentType) map.get(bodyFragmentType);
    }

    public static String toString(BodyFragmentType fragment)
    {
        if(fragment == null) return "Unknown";

        String result;
        // Only ActiveCall, Contacts, Dialer and History get their own names; Message, Overview and
        // the rest fall to "Unknown".
        switch(fragment)
        {
            case ActiveCall:    result = "ActiveCall";  break;
            case Contacts:      result = "Contacts";    break;
            case Dialer:        result = "Dialer";      break;
            case History:       result = "History";     break;
            default:            result = "Unknown";
        }
        return result;
    }
}
