/*
 * Static holder for the application Context that other code reads; null until assigned.
 */
package com.tapsdk.tapad;

import android.content.Context;

public class TapAdContext {

    public static Context appContext;
}
