/*
 * Runs connectivity checks against the system ConnectivityManager, reached through App.context.
 * isNetworkAvailable judges the active network by its transports on Android Q and later, and by
 * the older NetworkInfo below that. isUploadAvailable adds the cellular-data setting in Config on
 * top of it.
 */
package com.galmetia.smartwheel.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config

object NetworkHelper {
    const val TAG = "NetworkHelper"

    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val cm = App.context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val network = cm.activeNetwork
        // No active network means false at once, with no log line.
        if (network != null) {
            // From Q on, only Wi-Fi, cellular or Ethernet count, and this branch returns without
            // logging.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val networkCapabilities = cm.getNetworkCapabilities(network)
                return networkCapabilities != null && (networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    ) || networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) || networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET
                    ))
            }
            // Any exception while reading NetworkInfo is logged and treated as no network.
            try {
                val networkInfo = cm.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnected) {
                    L.i(TAG, "Network is available : true")
                    return true
                }
            } catch (e: Exception) {
                L.i(TAG, "" + e.message)
            }
            L.i(TAG, "Network is available : FALSE ")
        }
        return false
    }

    @JvmStatic
    fun isUploadAvailable(): Boolean {
        // Example: on cellular only, with Config.isUsingCellularData() false, isWifiAvailable is
        // false, so uploads are refused.
        return isNetworkAvailable() && (Config.isUsingCellularData() || isWifiAvailable())
    }

    /**
     * Checks only the active network for a Wi-Fi transport, on every API level.
     */
    private fun isWifiAvailable(): Boolean {
        val cm = App.context.getSystemService(
           Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val network = cm.activeNetwork
        val hasWifi: Boolean
        if (network != null) {
            val networkCapabilities = cm.getNetworkCapabilities(network)
            hasWifi = (networkCapabilities != null
                    && networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI
            ))
        } else {
            hasWifi = false
        }
        return hasWifi
    }
}
