/*
 * Provides the navigation action from the tutorial to the root destination, as NavDirections that
 * carry no arguments.
 */
package com.galmetia.smartwheel.ui.oobe

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class OobeTutorialPageDirections private constructor() {
    companion object {
        fun actionOobeTutorialToRoot(): NavDirections = ActionOnlyNavDirections(R.id.action_oobeTutorial_to_root)
    }
}
