/*
 * Builds the dashboard's display strings: unit labels, hints, value text and a font-size keyword.
 * Daily figures come from a BikeState when one is given and has the field. Otherwise they come
 * from running totals in Config, so the same call works before any state arrives. Text is
 * localized through the application context, which is read when the object is first used.
 */
package com.galmetia.smartwheel.ui

import android.content.Context
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.BikeState
import com.galmetia.smartwheel.data.enums.DashboardOption
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.model.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DashboardUtil {
    val context: Context = App.context

    private fun unitDistance() = Config.measureUnit.unitDistance

    private fun unitSpeed() = Config.measureUnit.unitSpeed

    /**
     * Counts characters minus one for a decimal point. For example, "12.5" counts 3 and gives
     * "medium", "99" gives "large" and "1234" gives "small". Only one point is discounted.
     */
    fun ballFontSize(string: String): String {
        var length = string.length
        if (string.contains('.')) length--

        return when {
            length <= 2 -> "large"
            length <= 3 -> "medium"
            else -> "small"
        }
    }

    /**
     * Speed and distance hints follow the configured measure unit, and duration has no hint at
     * all.
     */
    fun stringHint(option: DashboardOption): String {
        return when (option) {
            DashboardOption.SPEED -> unitSpeed()
            DashboardOption.DISTANCE -> unitDistance()
            DashboardOption.DURATION -> ""
            else -> context.getString(option.hintId)
        }
    }

    fun stringUnit(option: DashboardOption): String {
        return when (option) {
            DashboardOption.SPEED -> unitSpeed()
            DashboardOption.DISTANCE -> unitDistance()
            else -> context.getString(option.unitId)
        }
    }

    /**
     * Each daily figure prefers the state's field. When the state or that field is null, it adds
     * the stored daily total to the current ride's share. TIME ignores state and shows the clock.
     * Any other option shows the state's speed or the option's default.
     */
    fun stringValue(option: DashboardOption, state: BikeState? = null): String {
        return when (option) {
            DashboardOption.DURATION -> {
                state?.dailyDuration?.let { stringDuration(it) }
                    ?: (Config.dailyRide.duration + Config.currentRide.totalDuration + Config.currentRide.activeDuration).let { stringDuration(it) }
            }
            DashboardOption.DISTANCE -> {
                state?.dailyDistance?.let { stringDistance(it) }
                    ?: (Config.dailyRide.distance + Config.currentRide.adjustedDistance).let { stringDistance(it) }
            }
            DashboardOption.CALORIES -> {
                state?.dailyCalories?.let { stringCalories(it) }
                    ?: (Config.dailyRide.calories + Config.currentRide.calories).let { stringCalories(it) }
            }
            DashboardOption.TIME -> {
                stringTime(Date().time)
            }
            else -> {
                state?.speed?.toString() ?: run { option.defaultValue }
            }
        }
    }

    private fun stringCalories(dailyCalories: Double) = dailyCalories.toInt().toString()

    private fun stringDistance(dailyDistance: Int) = context.getString(R.string.dashboard_distance_format, Utils.getDistanceByMeter(dailyDistance))

    /**
     * minute holds total minutes, so the hour branch subtracts whole hours. For example, 3725 s
     * gives 1 h, 2 min, 5 s, and 125 s gives 2 min, 5 s.
     */
    private fun stringDuration(dailyDuration: Int): String {
        val duration = dailyDuration
        val hour = duration / 3600
        val minute = duration / 60
        val second = duration % 60

        return if (hour == 0) {
            context.getString(R.string.dashboard_duration_ms, minute, second)
        } else {
            context.getString(R.string.dashboard_duration_hms, hour, minute - hour * 60, second)
        }
    }

    /**
     * A new formatter is built on each call, using the default locale and 24-hour hours.
     */
    private fun stringTime(timestamp: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))
}
