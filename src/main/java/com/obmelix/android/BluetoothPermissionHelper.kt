/*
 * Answers Bluetooth permission and location-service questions using the device's API level.
 * requiredPermissions is the single source of the permission list, and both the all-granted check
 * and the missing-permission list are built from it, so the two always agree. The location check
 * is separate because scanning can also depend on location services being switched on, not only on
 * permission being granted.
 */
package com.obmelix.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

object BluetoothPermissionHelper {

    /**
     * On Android 12 (API 31, S) and above, the runtime Bluetooth scan, connect and advertise
     * permissions are requested along with fine location; older versions only need fine location.
     */
    fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun hasRequiredPermissions(context: Context): Boolean {
        // True only when every permission in the list is granted.
        return requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun missingPermissions(context: Context): List<String> {
        // Gives the exact subset to request again; an empty list means hasRequiredPermissions is
        // true.
        return requiredPermissions().filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
        }
    }

    fun isLocationEnabled(context: Context): Boolean {
        // Any exception while reading the location state is treated as location being disabled.
        return runCatching {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager?.isLocationEnabled == true
            } else {
                // Before API 28 the system setting is read directly; any mode other than
                // LOCATION_MODE_OFF counts as enabled.
                Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
            }
        }.getOrDefault(false)
    }
}
