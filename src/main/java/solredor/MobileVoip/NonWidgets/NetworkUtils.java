/*
 * Static helpers that read connectivity, telephony and Wi-Fi facts from Android system services.
 * Each method returns a neutral default, false or an empty string, when given a null context, and
 * otherwise returns what the service reports without caching.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class NetworkUtils
{
    //==============================================================================
    public static boolean isNetworkAvailable(Context context)
    {
        if (context == null) {
            return false;
        }
        NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Any active network counts, even one whose NetworkInfo says it is not yet connected; a
        // null result means there is no default network.
        return netInfo != null;
    }

    //==============================================================================
    public static String getNetworkCountryIso2(Context context)
    {
        // Returns the lowercase two-letter ISO country code of the registered network, which can
        // be empty when no network is registered.
        return context != null ? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso() : "";
    }

    //------------------------------------------------------------------------------
    public static String getNetworkOperator2(Context context)
    {
        // The operator string is the MCC followed by the MNC, so five or six digits when known.
        return context != null ? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator() : "";
    }

    //------------------------------------------------------------------------------
    public static String getSimCountryIso2(Context context)
    {
        return context != null ? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso() : "";
    }

    //------------------------------------------------------------------------------
    public static String getSimOperator2(Context context)
    {
        return context != null ? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator() : "";
    }

    //------------------------------------------------------------------------------
    public static boolean isNetworkRoaming2(Context context)
    {
        return context != null ? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming() : false;
    }

    //------------------------------------------------------------------------------
    public static String getWifiSsid(Context context)
    {
        // Stays empty when the context is null or Wi-Fi is switched off; only an enabled radio is
        // queried for its connection.
        String ssid = "";
        if (context != null) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (manager.isWifiEnabled()) {
                ssid = manager.getConnectionInfo().getSSID();

                if (ssid != null) {
                    // Android reports a UTF-8 SSID wrapped in double quotes, so "\"HomeNet\""
                    // becomes HomeNet. Any quote inside the name is removed too.
                    ssid = ssid.replace("\"", "");
                }
            }
        }
        return ssid;
    }

    //------------------------------------------------------------------------------
    public static String getWifiBssid(Context context)
    {
        String bssid = "";
        if (context != null) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (manager.isWifiEnabled()) {
                // Unlike the SSID, the BSSID is returned as reported and may be null when no
                // access point is connected.
                bssid = manager.getConnectionInfo().getBSSID();
            }
        }
        return bssid;
    }
}
