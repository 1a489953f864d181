/*
 * Builds the navigation action that leaves the body-data page for root; it takes no arguments, and
 * both of that page's buttons use it.
 */
package com.galmetia.smartwheel.ui.oobe

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class BodyDataPageDirections private constructor() {
    companion object {
        fun actionBodyDataToRoot(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_bodyData_to_root)
        }
    }
}
