package com.galmetia.smartwheel.helper

import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.utils.getSpeed

object EeyoFormula {

    // Range of a full battery, in meters
    private const val FULL_BATTERY_RANGE_METER = 40_000
    // Used when the profile has no weight yet
    private const val DEFAULT_WEIGHT_KG = 70f
    // Riding along without pedalling
    private const val COASTING_MET = 2.0
    // One sample covers 100 ms; the caller scales it by the time between samples
    private const val SAMPLE_HOURS = 0.1 / 3600

    /**
     * Battery percentage (0..100) from the wheel's raw level; -1 while the reading is not valid yet.
     */
    @JvmStatic
    fun calculateBattery(rawBattery: Int): Int =
        if (rawBattery in 0..100) rawBattery else -1

    /**
     * Meters left on the battery, in proportion to the battery percentage; -1 while the battery
     * is unknown. The estimate does not vary with rawBattery or avgSpeed.
     */
    @JvmStatic
    fun rangeEstimateMeter(adjustBattery: Int, rawBattery: Int, avgSpeed: Float): Int =
        if (adjustBattery < 0) -1 else FULL_BATTERY_RANGE_METER * adjustBattery / 100

    /**
     * Kilocalories of one 100 ms sample: the cycling MET of the current speed (or coasting, when
     * the rider puts no torque in) times the rider's weight. 0 when the wheel stands still.
     */
    @JvmStatic
    fun calculateCalories(inputTorque: Int, rpm: Int): Double {
        if (rpm <= 0)
            return 0.0
        val speed = getSpeed(rpm)
        val met = when {
            inputTorque <= 0 -> COASTING_MET
            speed < 16 -> 4.0
            speed < 20 -> 6.8
            speed < 23 -> 8.0
            speed < 26 -> 10.0
            else -> 12.0
        }
        val weight = Config.userProfile?.weight?.takeIf { it > 0f } ?: DEFAULT_WEIGHT_KG
        return met * weight * SAMPLE_HOURS
    }
}
