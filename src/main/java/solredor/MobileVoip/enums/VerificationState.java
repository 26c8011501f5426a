/*
 * Assigns integer codes to the verification states, looks a code up through a SparseArray filled
 * once from every constant, and turns each state into a name.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum VerificationState {
    unknown(-1),
    addCallerId(0),
    verificationSelectMethod(1),
    verificationEnterCode(2);

    private final int value;
    VerificationState(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    private static SparseArray<VerificationState> map =  new SparseArray<VerificationState>();
    static
    {
        for (VerificationState verificationState : VerificationState.values())
        {
            map.put(verificationState.value,verificationState);
        }
    }

    /**
     * Unmapped codes such as 3 return null; -1 returns unknown.
     */
    public static VerificationState valueOf(int verificationState)
    {
        return (VerificationState) map.get(verificationState);
    }

    public static String toString(VerificationState verificationState)
    {
        if(verificationState == null) return "Unknown";

        String result;
        // Names start with a capital letter although the constants do not, so addCallerId gives
        // "AddCallerId"; null and unknown both give "Unknown".
        switch(verificationState)
        {
            case addCallerId:               result = "AddCallerId";     break;
            case verificationSelectMethod:  result = "VerificationSelectMethod";   break;
            case verificationEnterCode:     result = "VerificationEnterCode";   break;
            default:                        result = "Unknown";
        }
        return result;
    }

}
