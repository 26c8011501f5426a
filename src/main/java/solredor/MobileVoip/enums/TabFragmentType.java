/*
 * Pairs the tab kinds with integer codes, resolves a code through a SparseArray built once from
 * all constants, and gives each tab a label.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum TabFragmentType {
    Unknown(-1),
    Call(0),
    Message(1),
    MobileTopUp(2);

    private final int value;
    TabFragmentType(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    private static SparseArray<TabFragmentType> map =  new SparseArray<TabFragmentType>();
    static
    {
        for (TabFragmentType tabFragmentType : TabFragmentType.values())
        {
            map.put(tabFragmentType.value,tabFragmentType);
        }
    }

    /**
     * Codes outside -1 to 2 return null.
     */
    public static TabFragmentType valueOf(int tabFragmentType)
    {
        return (TabFragmentType) map.get(tabFragmentType);
    }

    public static String toString(TabFragmentType fragment)
    {
        if(fragment == null) return "Unknown";

        String result;
        // Labels need not equal constant names: Call gives "Dialer" and MobileTopUp gives "Top
        // Up".
        switch(fragment)
        {
            case Call:  result = "Dialer";  break;
            case Message:   result = "Message";  break;
            case MobileTopUp:   result = "Top Up";    break;
            default:        result = "Unknown";
        }
        return result;
    }
}
