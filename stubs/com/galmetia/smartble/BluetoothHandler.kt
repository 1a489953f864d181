// Stand-in for the maker's heart-rate accessory library (com.galmetia.smartble.BluetoothHandler),
// which is not served. A scan finds one stand-in heart-rate peripheral and connects to it; the
// status codes go to the registered main handler (1000 scanning, 1001 discovered, 1002 connected
// with the peripheral as obj), and while connected a measurement is broadcast every second as
// Intent "HeartRateMeasurement" with the HeartRateMeasurement under the extra "HeartRate".
package com.galmetia.smartble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galmetia.smartble.data.HeartRateMeasurement

class BluetoothHandler private constructor(private val context: Context) {
    private val looperHandler = Handler(Looper.getMainLooper())
    private var mainHandler: Handler? = null
    private var peripheral: BluetoothPeripheral? = null
    private var count = 0

    private val measure = object : Runnable {
        override fun run() {
            // A resting pulse that moves a little from one reading to the next: 70, 71, ... 74.
            val measurement = HeartRateMeasurement(70 + count++ % 5)
            context.sendBroadcast(Intent("HeartRateMeasurement").putExtra("HeartRate", measurement))
            looperHandler.postDelayed(this, MEASUREMENT_INTERVAL_MS)
        }
    }

    fun setMainHandler(handler: Handler) {
        mainHandler = handler
    }

    fun scanHeartRate() {
        looperHandler.removeCallbacks(measure)
        val found = BluetoothPeripheral("HRM Stand-in", "00:11:22:33:44:55",
            BluetoothProfile.STATE_DISCONNECTED, BluetoothDevice.DEVICE_TYPE_LE)
        peripheral = found
        send(SCANNING, null)
        looperHandler.postDelayed({ send(DISCOVERED, found) }, 500)
        looperHandler.postDelayed({
            found.state = BluetoothProfile.STATE_CONNECTED
            send(CONNECTED, found)
            looperHandler.post(measure)
        }, 1000)
    }

    /**
     * Drops the page's handler; the connected peripheral keeps sending its measurements.
     */
    fun release() {
        mainHandler = null
    }

    private fun send(what: Int, obj: Any?) {
        mainHandler?.let { it.sendMessage(it.obtainMessage(what, obj)) }
    }

    companion object {
        private const val SCANNING = 1000
        private const val DISCOVERED = 1001
        private const val CONNECTED = 1002
        private const val MEASUREMENT_INTERVAL_MS = 1000L

        private var instance: BluetoothHandler? = null

        @JvmStatic
        fun getInstance(context: Context): BluetoothHandler {
            return instance ?: BluetoothHandler(context.applicationContext).also { instance = it }
        }
    }
}
