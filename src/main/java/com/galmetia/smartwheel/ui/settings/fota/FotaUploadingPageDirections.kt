/*
 * Defines the only navigation action from the uploading screen: a move to the success screen by
 * action id, carrying no arguments.
 */
package com.galmetia.smartwheel.ui.settings.fota

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class FotaUploadingPageDirections private constructor() {
    companion object {
        fun actionFotaUploadingToFotaSuccess(): NavDirections = ActionOnlyNavDirections(R.id.action_fotaUploading_to_fotaSuccess)
    }
}
