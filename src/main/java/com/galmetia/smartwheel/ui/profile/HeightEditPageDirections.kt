/*
 * Supplies the single navigation action from the height page to the root destination; the class
 * itself cannot be instantiated.
 */
package com.galmetia.smartwheel.ui.profile

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galmetia.smartwheel.R

class HeightEditPageDirections private constructor() {
    companion object {
        fun actionHeightEditToRoot(): NavDirections = ActionOnlyNavDirections(R.id.action_heightEdit_to_root)
    }
}
