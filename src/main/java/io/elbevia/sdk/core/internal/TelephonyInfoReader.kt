/*
 * Reads device and SIM identifiers through TelephonyManager, returning null when READ_PHONE_STATE
 * is not granted or any read throws. From API 26 imei and meid are read separately; below it, the
 * single deviceId value fills both fields.
 */
package io.elbevia.sdk.core.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

object TelephonyInfoReader {

    fun readTelephonyInfo(context: Context): TelephonyInfo? {

        // The cast runs outside the try block, so a failure here reaches the caller instead of
        // becoming null.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        return try {

            //  Check READ_PHONE_STATE permission before accessing
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
            ) return null

            // Get IMEI (API-specific)
            val imei = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telephonyManager.imei
            } else {
                @Suppress("DEPRECATION") telephonyManager.deviceId
            }

            val meid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telephonyManager.meid
            } else {
                @Suppress("DEPRECATION") telephonyManager.deviceId
            }

            //Get SIM serial number
            val simSerial = telephonyManager.simSerialNumber

            TelephonyInfo(
                imei = imei,
                simSerialNumber = simSerial,
                meid = meid
            )
        } catch (e: Throwable) {
            // Throwable is caught, so a SecurityException from any identifier read also ends in
            // null rather than reaching the caller.
            WTLogger.debug("Cannot get imei info: $e")
            null
        }
    }
}
