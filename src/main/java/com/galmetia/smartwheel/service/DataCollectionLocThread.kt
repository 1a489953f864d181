/*
 * Owns a background looper that turns fused location updates on and off. The public methods only
 * post messages, so requesting and removing updates happen on this thread, in the order posted.
 * Fixes are delivered to locationCallback on the main looper, and it forwards only those with an
 * accuracy of 50 m or better. isCollecting keeps startCollectLocation from queuing a start while
 * updates are already running.
 */
package com.galmetia.smartwheel.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.core.content.ContextCompat
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

class DataCollectionLocThread(val context: Context, val callback: IDataCollectionLocCallBack) : HandlerThread("DataCollectionLocThread") {

    companion object {
        const val TAG = "DataCollectionLocThread"
        const val MSG_QUIT = -1
        const val MSG_START_LOCATION_UPDATES = 11001
        const val MSG_STOP_LOCATION_UPDATES = 11002
    }

    interface IDataCollectionLocCallBack {
        fun onLocationCallBack(lc: Location?)
    }

    private val handler: Handler
    private val fusedLocationClient: FusedLocationProviderClient
    private val locationCallback: LocationCallback
    /**
     * This flag is written on this thread when updates start or stop. startCollectLocation reads
     * it on the caller's thread.
     */
    private var isCollecting: Boolean = false
    private val locker = Object()

    init {
        start()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context.applicationContext)
        handler = object : Handler(looper) {
            override fun handleMessage(msg: Message) {
                try {
                    when (msg.what) {
                        MSG_QUIT -> quit()
                        MSG_START_LOCATION_UPDATES -> startLocationUpdates()
                        MSG_STOP_LOCATION_UPDATES -> stopLocationUpdates()
                        else -> super.handleMessage(msg)
                    }
                } catch (e: Exception) {
                    L.e(TAG, "handleMessage:$e,${Utils.getStackTrace(e)}")

                }
            }
        }

        // This callback runs on the main looper, which is passed to requestLocationUpdates, not on
        // this thread.
        locationCallback = object : LocationCallback() {
            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                super.onLocationAvailability(locationAvailability)
                L.d(TAG, "onLocationAvailability ${locationAvailability.isLocationAvailable}")
            }

            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                val location = locationResult.lastLocation
                if (location != null) {
                    L.d(TAG, " onLocationResult locationResult > latitude:" + location.latitude + ", longitude: " + location.longitude + ", altitude: " + location.altitude)
                    // Accuracy is a radius in meters. A 35 m fix reaches the callback, while an 80
                    // m fix is only logged.
                    if (location.accuracy > 50) {
                        L.d(TAG, "[BTColl] acc is more than 50 DoSaveLastRiding")

                    } else {
                        callback.onLocationCallBack(location)
                    }
                } else {
                    L.d(TAG, "onLocationResult locationResult is null")
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        isCollecting = true
        L.d(TAG, "getLocationData: requestLocationUpdates+")
        try {
            // Requests a fix about every 5 s at high accuracy, and accepts fixes as often as every
            // 3 s.
            val mLocationRequest = LocationRequest()
            mLocationRequest.interval = 5000
            mLocationRequest.fastestInterval = 3000
            mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest)
            // Without fine location permission no updates are requested, but isCollecting is
            // already true. Later startCollectLocation calls then post nothing until
            // stopLocationUpdates clears it.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper())
            } else {
                L.e(TAG, "getLocationData: skip (ACCESS_FINE_LOCATION deny)")
            }
        } catch (e: Exception) {
            L.e(TAG, "getLocationData:$e,${Utils.getStackTrace(e)}")

        } finally {
            L.d(TAG, "getLocationData: requestLocationUpdates-")
        }
    }

    private fun stopLocationUpdates() {
        isCollecting = false
        // Removing by the same callback object that was registered is what stops delivery.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    fun release() {
        // Stop is queued ahead of quit so updates are removed before the looper ends. Quit also
        // drops any pending delayed start.
        handler.sendEmptyMessage(MSG_STOP_LOCATION_UPDATES)
        handler.sendEmptyMessage(MSG_QUIT)
    }
    fun startCollectLocation() {
        // isCollecting only turns true when the start message runs. Calls made within the 10 s
        // delay replace the pending start instead of adding another.
        if (!isCollecting) {
            handler.removeMessages(MSG_START_LOCATION_UPDATES)
            handler.sendEmptyMessageDelayed(MSG_START_LOCATION_UPDATES, 10000L)
        }
    }
    fun stopCollectLocation() {
        // Cancelling a pending start first keeps it from running after this stop.
        handler.removeMessages(MSG_START_LOCATION_UPDATES)
        handler.sendEmptyMessage(MSG_STOP_LOCATION_UPDATES)
    }
}
