/*
 * Returns a string that identifies the device, preferring the hardware serial and otherwise
 * falling back to a hash of build fields.
 */
package com.garvitro.utils

import android.annotation.SuppressLint
import android.os.Build
import java.util.UUID

object UniqueID {

    /**
     * The hardware serial when READ_PHONE_STATE lets the app read it; otherwise an ID derived
     * from the build and hardware fields, which stays the same for this device.
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getDeviceUniqueID(): String {
        val serial = try {
            // Build.getSerial throws SecurityException without READ_PHONE_STATE, and the catch
            // turns that into null.
            if (Build.VERSION.SDK_INT >= 26) Build.getSerial() else Build.SERIAL
        } catch (e: SecurityException) {
            null
        }
        if (!serial.isNullOrEmpty() && serial != Build.UNKNOWN) {
            return serial
        }
        val buildInfo = Build.FINGERPRINT + Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE +
                Build.MANUFACTURER + Build.MODEL + Build.PRODUCT
        // nameUUIDFromBytes builds a version 3 UUID from an MD5 hash of the bytes, so equal build
        // strings always give the same ID.
        return UUID.nameUUIDFromBytes(buildInfo.toByteArray()).toString()
    }
}
