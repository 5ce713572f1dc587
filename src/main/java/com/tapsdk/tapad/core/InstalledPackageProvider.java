/*
 * Process-wide singleton that lists package names through the PackageManager of
 * TapAdContext.appContext.
 */
package com.tapsdk.tapad.core;

import android.content.pm.PackageInfo;

import com.tapsdk.tapad.TapAdContext;

import java.util.List;

public class InstalledPackageProvider {

    private static final InstalledPackageProvider INSTANCE = new InstalledPackageProvider();

    public static InstalledPackageProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the names of the installed packages, or an empty array when they can't be listed.
     */
    public String[] getInstalledPackages() {
        try {
            // Flags 0 asks only for basic PackageInfo. A null appContext or a refused query lands
            // in the catch.
            List<PackageInfo> infos = TapAdContext.appContext.getPackageManager().getInstalledPackages(0);
            String[] names = new String[infos.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = infos.get(i).packageName;
            }
            return names;
        } catch (Exception e) {
            // An empty array rather than null, so callers can loop over the result without a
            // check.
            return new String[0];
        }
    }
}
