/*
 * Pairs the call detail kinds with integer codes, looks a code up through a SparseArray built once
 * in the static block, and turns a kind into a name string.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum CallDetailType {
    Unknown(-1),
    ActiveCall(0),
    CallBack(1);

    private final int value;
    CallDetailType(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    private static SparseArray<CallDetailType> map =  new SparseArray<CallDetailType>();
    static
    {
        for (CallDetailType callDetailType : CallDetailType.values())
        {
            map.put(callDetailType.value,callDetailType);
        }
    }

    /**
     * Codes other than -1, 0 and 1 give null rather than Unknown.
     */
    public static CallDetailType valueOf(int callDetailType)
    {
        return (CallDetailType) map.get(callDetailType);
    }

    public static String toString(CallDetailType callDetailType)
    {
        // A null kind reads as "Unknown", the same as the Unknown constant.
        if(callDetailType == null) return "Unknown";

        String result;
        switch(callDetailType)
        {
            case ActiveCall:    result = "ActiveCall";  break;
            case CallBack:      result = "CallBack";    break;
            default:            result = "Unknown";
        }
        return result;
    }
}
