/*
 * Maps Android's active network to the SDK's one-digit network code. getNetworkType chooses by
 * transport type and passes mobile networks to mobileType, which chooses by cellular subtype. A
 * missing ConnectivityManager, no active network, or one not yet connected all give "0".
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * Returns the active network as text: "1" ethernet, "2" wifi, "3" mobile of unknown
     * generation, "4" to "7" 2G to 5G, "0" none or unknown.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // isConnected matters: an active network that is still connecting also yields "0".
        if (info == null || !info.isConnected()) {
            return "0";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return "1";
            case ConnectivityManager.TYPE_WIFI:
                return "2";
            case ConnectivityManager.TYPE_MOBILE:
                // Only mobile networks look at the subtype. For example, TYPE_MOBILE with
                // NETWORK_TYPE_HSPA gives "5", and with NETWORK_TYPE_LTE gives "6".
                return mobileType(info.getSubtype());
            default:
                // Other transports, such as Bluetooth or VPN, fall back to "0", not "3".
                return "0";
        }
    }

    private static String mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "4";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "5";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, cellular service carried over Wi-Fi, is counted with LTE as "6".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "6";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "7";
            default:
                // Any subtype not listed, including NETWORK_TYPE_UNKNOWN, counts as mobile of
                // unknown generation, "3".
                return "3";
        }
    }
}
