/*
 * Supplies navigation actions without arguments from the debug page to four destinations; each
 * call wraps a navigation graph action id in ActionOnlyNavDirections for a NavController to
 * follow.
 */
package com.galmetia.smartwheel.debug

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galmetia.smartwheel.R

/**
 * The constructor is private, so callers use only the companion functions.
 */
class DebugPageDirections private constructor() {
    companion object {
        fun actionDebugToOobeTutorial(): NavDirections =
            ActionOnlyNavDirections(R.id.action_debug_to_oobeTutorial)

        fun actionDebugToOobeComplete(): NavDirections =
            ActionOnlyNavDirections(R.id.action_debug_to_oobeComplete)

        fun actionDebugToUnpairSuccess(): NavDirections =
            ActionOnlyNavDirections(R.id.action_debug_to_unpairSuccess)

        fun actionDebugToFotaSuccess(): NavDirections =
            ActionOnlyNavDirections(R.id.action_debug_to_fotaSuccess)
    }
}
