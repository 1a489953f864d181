/*
 * Builds the navigation action from the weight page to the height page. The private constructor
 * means callers only use the companion factory, which returns the action as plain NavDirections.
 * The action carries a title, a button label and a buttonState, put into a Bundle under the keys
 * "title", "buttonText" and "buttonState".
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle

import androidx.navigation.NavDirections

import com.galmetia.smartwheel.R

class WeightEditPageDirections private constructor() {
    private data class ActionWeightEditToHeightEdit(
        val title: String,
        val buttonText: String,
        val buttonState: Int
    ) : NavDirections {
        /**
         * The action id must match an action declared in the navigation graph, or navigate cannot
         * resolve it.
         */
        override fun getActionId(): Int = R.id.action_weightEdit_to_heightEdit

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("title", this.title)
            result.putString("buttonText", this.buttonText)
            result.putInt("buttonState", this.buttonState)
            return result
        }
    }

    companion object {
        fun actionWeightEditToHeightEdit(
            title: String,
            buttonText: String,
            buttonState: Int
        ): NavDirections = ActionWeightEditToHeightEdit(title, buttonText, buttonState)
    }
}
