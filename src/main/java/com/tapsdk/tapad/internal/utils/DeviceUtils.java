/*
 * Static helpers that read device, locale, app and carrier facts from Build, Locale, Settings,
 * resources and system services. Each call reads afresh and nothing is cached. Most take a
 * Context, but getPhysicalMemory reads TapAdContext.appContext, so that must be set before it is
 * called. orEmpty turns the platform's nulls into "".
 */
package com.tapsdk.tapad.internal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.TapAdContext;
import com.tapsdk.tapad.TapAdConfig;

import java.util.Locale;

/**
 * What the device tells of itself. Text values are "" where the device has none or refuses them.
 */
public class DeviceUtils {

    public static String getAndroidId(Context context, TapAdConfig config) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getLanguage() {
        // Gives the default locale's language code, such as "en". getCountry can be "" when the
        // locale names no country.
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isPad(Context context) {
        // screenLayout packs several fields. The mask keeps only the size bits, so LARGE and
        // XLARGE screens count as a pad, and SMALL and NORMAL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDeviceName() {
        return orEmpty(Build.DEVICE);
    }

    /**
     * Returns the total memory in bytes.
     */
    public static long getPhysicalMemory() {
        // This reads the global context, not a parameter, so a null TapAdContext.appContext throws
        // NullPointerException here.
        ActivityManager manager = (ActivityManager) TapAdContext.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem;
    }

    public static String getAppVersion(Context context) {
        try {
            // NameNotFoundException and a null versionName both end as "".
            return orEmpty(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getCarrier(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony service gives null here, which becomes "" rather than an
        // exception.
        return telephony == null ? "" : orEmpty(telephony.getNetworkOperatorName());
    }

    public static String getOsVersion() {
        return orEmpty(Build.VERSION.RELEASE);
    }

    public static String getModel() {
        return orEmpty(Build.MODEL);
    }

    public static String getBrand() {
        return orEmpty(Build.BRAND);
    }

    /**
     * Returns {width, height} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static String getImei(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei needs READ_PHONE_STATE. Without it, the SecurityException is caught and ""
            // returns, as it does for a missing TelephonyManager.
            return orEmpty(telephony.getImei());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Used on every platform String that may be null, so callers never need to check for null.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
