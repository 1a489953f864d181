package com.galmetia.smartwheel.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

/**
 * Holds the navigation actions used by AppSettingsPage. One returns to the root destination after
 * sign-out and the other opens the consent settings, and neither carries arguments.
 */
class AppSettingsPageDirections private constructor() {
  companion object {
    fun actionAppSettingsToRoot(): NavDirections = ActionOnlyNavDirections(R.id.action_appSettings_to_root)

    fun actionAppSettingsToConsentSettings(): NavDirections = ActionOnlyNavDirections(R.id.action_appSettings_to_consentSettings)
  }
}
