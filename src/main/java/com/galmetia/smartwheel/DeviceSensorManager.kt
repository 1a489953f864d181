/*
 * Wraps the system SensorManager for a single callback. init fetches the service from App.context
 * once. startMonitor registers one shared listener for the default sensors of types 10 and 9 at
 * game rate and stores the callback, and stopMonitor clears the callback and unregisters both
 * sensors. Each event is passed unchanged to the stored ISensorChange. The isInitiated and
 * isStarted flags turn repeated calls into no-ops. init has to run before startMonitor, because a
 * null sensorManager makes registration do nothing while the manager is still marked started.
 */
package com.galmetia.smartwheel

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L

object DeviceSensorManager {
    private const val TAG = "DeviceSensorManager"

    private val context: Context? = App.context
    private var sensorManager: SensorManager? = null

    private var isInitiated = false
    private var isStarted = false

    private var sensorChange: ISensorChange? = null
    fun init() {
        try {
            if (isInitiated) {
                L.w(TAG, "init: skip (mIsInitiated is true)")
                return
            }
            L.d(TAG, "init")
            // If this throws, isInitiated stays false, so a later init call can try again.
            sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            isInitiated = true
        } catch (e: Exception) {
            L.e(TAG, " init:$e,${Utils.getStackTrace(e)}")
        }
    }

    fun startMonitor(sensorChange: ISensorChange) {
        try {
            // A second start while running is ignored, so the first callback stays in place and
            // the new one is dropped.
            if (isStarted) {
                L.w(TAG, "startMonitor() skip(mIsStarted is true)")
                return
            }
            sensorManager?.registerListener(
                mSensorEventListener,
                sensorManager?.getDefaultSensor(10),
                SensorManager.SENSOR_DELAY_GAME
            )
            sensorManager?.registerListener(
                mSensorEventListener,
                sensorManager?.getDefaultSensor(9),
                SensorManager.SENSOR_DELAY_GAME
            )
            this.sensorChange = sensorChange
            isStarted = true
        } catch (e: Exception) {
            L.e(TAG, " startMonitor:$e,${Utils.getStackTrace(e)}")
        }
    }

    /*** Stop monitoring devices with sensors  */
    fun stopMonitor() {
        try {
            L.d(TAG, "stopMonitor $isStarted")
            if (!isStarted) {
                L.w(TAG, "stopMonitor() skip(mIsStarted is false)")
                return
            }
            // Cleared before unregistering, so events that still reach the listener during
            // unregistration are not forwarded.
            sensorChange = null
            sensorManager?.unregisterListener(
                mSensorEventListener,
                sensorManager?.getDefaultSensor(10)
            )
            sensorManager?.unregisterListener(
                mSensorEventListener,
                sensorManager?.getDefaultSensor(9)
            )
            isStarted = false
        } catch (e: Exception) {
            L.e(TAG, " stopMonitor:$e,${Utils.getStackTrace(e)}")
        }
    }

    private val mSensorEventListener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            try {
                val values = event.values
                val sensor = event.sensor
                sensor.type
                // The callback is read when each event arrives, so after stopMonitor the null
                // check drops events.
                sensorChange?.onSensorChange(event)
            } catch (e: Exception) {
                L.w(TAG, "onSensorChanged()${e},${Utils.getStackTrace(e)}")
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            L.w(TAG, "onAccuracyChanged()$sensor,$accuracy")
        }
    }

    /**
     * Passed to startMonitor; it receives each raw SensorEvent from either registered sensor.
     */
    interface ISensorChange {
        fun onSensorChange(event: SensorEvent)
    }
}
