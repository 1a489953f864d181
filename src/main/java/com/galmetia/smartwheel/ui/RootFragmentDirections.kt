/*
 * Builds the NavDirections for each navigation action that leaves the root screen, with one
 * factory per destination. Actions without arguments wrap only an action id. The EULA and
 * measure-unit actions each carry one value, written into the Bundle under a fixed key.
 */
package com.galmetia.smartwheel.ui

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

/**
 * The private constructor means instances come only from the companion factories.
 */
class RootFragmentDirections private constructor() {
    /**
     * As a data class, two directions with the same isFromLogin compare equal; getArguments builds
     * a new Bundle on each call.
     */
    private data class ActionRootToEula(val isFromLogin: Boolean) : NavDirections {
        override fun getActionId(): Int {
            return R.id.action_root_to_eula
        }

        override fun getArguments(): Bundle {
            return Bundle().apply {
                putBoolean("isFromLogin", this@ActionRootToEula.isFromLogin)
            }
        }
    }

    private data class ActionRootToMeasureUnit(val buttonState: Int) : NavDirections {
        override fun getActionId(): Int {
            return R.id.action_root_to_measureUnit
        }

        /**
         * The value is stored as an int under "buttonState"; RootFragment passes 2.
         */
        override fun getArguments(): Bundle {
            return Bundle().apply {
                putInt("buttonState", this@ActionRootToMeasureUnit.buttonState)
            }
        }
    }

    companion object {
        /**
         * ActionOnlyNavDirections supplies an empty argument Bundle, so these destinations receive
         * no arguments.
         */
        fun actionRootToBodyData(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_root_to_bodyData)
        }

        fun actionRootToEula(isFromLogin: Boolean): NavDirections {
            return RootFragmentDirections.ActionRootToEula(isFromLogin)
        }

        fun actionRootToLanding(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_root_to_landing)
        }

        fun actionRootToMain(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_root_to_main)
        }

        fun actionRootToMeasureUnit(buttonState: Int): NavDirections {
            return RootFragmentDirections.ActionRootToMeasureUnit(buttonState)
        }

        fun actionRootToPairingIntro(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_root_to_pairingIntro)
        }
    }
}
