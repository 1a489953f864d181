/*
 * Defines the values a dashboard slot can show. Each carries its text size, the placeholder shown
 * before data arrives, a parameter name, and string resources for the label, unit and preview
 * hint.
 */
package com.galmetia.smartwheel.data.enums

import androidx.annotation.StringRes
import com.galmetia.smartwheel.R

enum class DashboardOption(
  val type: Int,
  val textSize: Float,
  val defaultValue: String,
  val paramValue: String,
  @StringRes val textId: Int,
  @StringRes val unitId: Int,
  @StringRes val hintId: Int,
) {

  /**
   * SPEED uses the same resource for its unit and its hint. It is also the fallback in fromName.
   */
  SPEED(
    0,
    80f,
    "0",
    "speed",
    R.string.dashboard_speed,
    R.string.dashboard_preview_kmh,
    R.string.dashboard_preview_kmh
  ),
  /**
   * DURATION and TIME have no unit, so unitId points to R.string.empty and the hint carries the
   * preview text instead.
   */
  DURATION(
    1,
    50f,
    "00:00",
    "duration",
    R.string.dashboard_duration,
    R.string.empty,
    R.string.dashboard_preview_duration
  ),
  DISTANCE(
    2,
    50f,
    "0.00",
    "distance",
    R.string.dashboard_distance,
    R.string.dashboard_preview_kilometers,
    R.string.dashboard_preview_kilometers
  ),
  CALORIES(
    3,
    80f,
    "0",
    "calories",
    R.string.dashboard_calories,
    R.string.dashboard_preview_kcal,
    R.string.dashboard_preview_kcal
  ),
  TIME(
    4,
    50f,
    "00:00",
    "current_time",
    R.string.dashboard_time,
    R.string.empty,
    R.string.dashboard_preview_time
  ),

  /**
   * NONE marks an empty slot, with type -1, a zero text size and an empty placeholder.
   */
  NONE(
    -1,
    0f,
    "",
    "none",
    R.string.dashboard_none,
    R.string.empty,
    R.string.empty
  ),

  ;

  companion object {

    private const val TAG = "DashboardOption"
    /**
     * Compares constant names exactly. An unknown name gives SPEED rather than NONE, so an
     * unmatched stored value shows speed.
     */
    fun fromName(name: String): DashboardOption {
      return values().firstOrNull { it.name == name } ?: SPEED
    }
  }
}
