/*
 * Builds the navigation actions that leave the contact-us screen: one carries an integer category
 * in its argument bundle, and the other carries no arguments. The class cannot be instantiated, so
 * callers use the companion factories.
 */
package com.galmetia.smartwheel.ui.help

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class ContactUsPageDirections private constructor() {
  private data class ActionContactUsToQuestionCategory(
    val category: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_contactUs_to_questionCategory

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putInt("category", this.category)
      return result
    }
  }

  companion object {
    fun actionContactUsToQuestionCategory(category: Int): NavDirections =
        ActionContactUsToQuestionCategory(category)

    fun actionContactUsToRoot(): NavDirections =
        ActionOnlyNavDirections(R.id.action_contactUs_to_root)
  }
}
