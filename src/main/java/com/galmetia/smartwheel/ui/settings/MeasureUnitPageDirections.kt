/*
 * Builds the navigation action from the measure-unit page to the weight editor. The outer class
 * cannot be instantiated, so callers use the companion factory, which returns the private data
 * class typed as NavDirections. Its getArguments packs title, buttonText and buttonState into a
 * Bundle under those exact key names.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class MeasureUnitPageDirections private constructor() {
    private data class ActionMeasureUnitToWeightEdit(
        val title: String,
        val buttonText: String,
        val buttonState: Int
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_measureUnit_to_weightEdit

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("title", this.title)
            result.putString("buttonText", this.buttonText)
            result.putInt("buttonState", this.buttonState)
            return result
        }
    }

    companion object {
        fun actionMeasureUnitToWeightEdit(
            title: String,
            buttonText: String,
            buttonState: Int
        ): NavDirections =
                ActionMeasureUnitToWeightEdit(title, buttonText, buttonState)
    }
}
