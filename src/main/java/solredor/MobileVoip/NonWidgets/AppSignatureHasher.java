/*
 * Derives short hash strings that identify this app. For each signing certificate of the running
 * package, getAppSignatures builds "packageName signature", passes it to computeHash for a SHA-256
 * digest, and collects the truncated Base64 results. A missing package yields an empty list, and a
 * certificate whose hash fails is skipped.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Generates the 11-character hash of the app's package name and signing certificates.
 */
public class AppSignatureHasher extends ContextWrapper
{
    public static final String SMS_ST_TAG = "a";

    public AppSignatureHasher(Context base)
    {
        super(base);
    }

    /**
     * Get all the app signatures for the current package
     */
    public ArrayList<String> getAppSignatures()
    {
        ArrayList<String> appCodes = new ArrayList<>();

        try
        {
            // Get all package signatures for the current package
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();

            // GET_SIGNATURES fills the signatures array of the returned PackageInfo. A
            // NameNotFoundException here skips the loop and returns what was collected, which is
            // then empty.
            Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;

            // For each signature create a compatible hash
            for (Signature signature : signatures)
            {
                String hash = computeHash(packageName, signature.toCharsString());

                // computeHash returns null on any exception, so a failed hash is left out of the
                // list rather than added as null.
                if (hash != null)
                    appCodes.add(String.format("%s", hash));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(SMS_ST_TAG, "Unable to find package to obtain hash.", e);
        }

        return appCodes;
    }

    private static String computeHash(String packageName, String signature)
    {
        String appInfo = packageName + " " + signature;

        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

            messageDigest.update(appInfo.getBytes("UTF-8"));

            byte[] hashSignature = messageDigest.digest();

            // truncate to 9 bytes
            hashSignature = Arrays.copyOfRange(hashSignature, 0, 9);

            // encode into Base64
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);

            // Nine bytes are 72 bits, which Base64 encodes as exactly 12 characters with no
            // padding. Keeping the first 11 drops the last 6-bit character: 9 digest bytes become
            // 12 characters, then 11.
            base64Hash = base64Hash.substring(0, 11);

            Log.d(SMS_ST_TAG, String.format("pkg: %s -- hash: %s", packageName, base64Hash));

            return base64Hash;
        }
        catch (Exception e)
        {
            // Catching every Exception covers both a missing SHA-256 provider and an unsupported
            // UTF-8 charset; either way null is returned.
            Log.e(SMS_ST_TAG, "hash:NoSuchAlgorithm", e);
        }

        return null;
    }
}
