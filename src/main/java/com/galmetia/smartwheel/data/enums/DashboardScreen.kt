/*
 * Names the three dashboard positions and links each one to its own Config field. Reading or
 * writing display goes straight through to that stored option.
 */
package com.galmetia.smartwheel.data.enums

import androidx.annotation.StringRes
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.model.Config

enum class DashboardScreen(@StringRes val textId: Int) {
  CENTER(R.string.dashboard_center),
  LEFT(R.string.dashboard_left),
  RIGHT(R.string.dashboard_right),

  ;

  /**
   * Each position reads and writes only its own Config field. For example, LEFT.display = CALORIES
   * changes Config.dashboardLeft and leaves the other two untouched.
   */
  var display: DashboardOption
    get() = when (this) {
      CENTER -> Config.dashboardCenter
      LEFT -> Config.dashboardLeft
      RIGHT -> Config.dashboardRight
    }
    set(display) {
      when (this) {
        CENTER -> Config.dashboardCenter = display
        LEFT -> Config.dashboardLeft = display
        RIGHT -> Config.dashboardRight = display
      }
    }

  companion object {

    private const val TAG = "DashboardScreen"

    /**
     * A name that matches no position, including a lowercase one, falls back to CENTER.
     */
    fun fromName(name: String): DashboardScreen {
      return values().firstOrNull { it.name == name } ?: CENTER
    }
  }
}
