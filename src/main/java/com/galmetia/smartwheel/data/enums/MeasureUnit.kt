package com.galmetia.smartwheel.data.enums

import androidx.annotation.StringRes
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R

/**
 * value is the number stored in the user settings and profile; paramValue is the name passed to
 * the dashboard page and to analytics.
 */
enum class MeasureUnit(
    val value: Int,
    @StringRes val resId: Int,
    val paramValue: String,
    @StringRes private val distanceId: Int,
    @StringRes private val speedId: Int
) {
    METRIC(0, R.string.measure_unit_metric, "metric", R.string.dashboard_preview_kilometers, R.string.dashboard_preview_kmh),
    IMPERIAL(1, R.string.measure_unit_imperial, "imperial", R.string.dashboard_preview_miles, R.string.dashboard_preview_mph);

    val unitDistance: String
        get() = App.context.getString(distanceId)

    val unitSpeed: String
        get() = App.context.getString(speedId)

    companion object {
        @JvmStatic
        fun fromValue(value: Int): MeasureUnit {
            // An unknown number falls back to METRIC.
            return values().find { it.value == value } ?: METRIC
        }
    }
}
