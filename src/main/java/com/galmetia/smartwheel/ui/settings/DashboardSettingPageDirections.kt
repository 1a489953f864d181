/*
 * Builds the navigation action from the dashboard setting page to the options page, carrying the
 * chosen screen name as a string argument under the key "dashboardScreen".
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class DashboardSettingPageDirections private constructor() {
  private data class ActionDashboardSettingToDashboardOptions(
    public val dashboardScreen: String
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_dashboardSetting_to_dashboardOptions

    /**
     * A new Bundle is built on every call.
     */
    public override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("dashboardScreen", this.dashboardScreen)
        return result
      }
  }

  public companion object {
    /**
     * The data class is private, so this factory is the only way to build the action.
     */
    public fun actionDashboardSettingToDashboardOptions(dashboardScreen: String): NavDirections =
        ActionDashboardSettingToDashboardOptions(dashboardScreen)
  }
}
