// Stand-in for Play Services' GoogleApiAvailability, which needs the Play Services app:
// SUCCESS when the package com.google.android.gms is installed, else SERVICE_MISSING.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {
    /**
     * Checks only that the package is present, whereas the library also reports outdated or
     * disabled Play Services.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    companion object {
        @JvmStatic
        fun getInstance() = GoogleApiAvailability()
    }
}
