/*
 * Defines the only navigation action from the release note screen: a move to the uploading screen
 * by action id, carrying no arguments.
 */
package com.galmetia.smartwheel.ui.settings.fota

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class FotaReleaseNotePageDirections private constructor() {
    companion object {
        fun actionFotaReleaseNoteToFotaUploading(): NavDirections = ActionOnlyNavDirections(R.id.action_fotaReleaseNote_to_fotaUploading)
    }
}
